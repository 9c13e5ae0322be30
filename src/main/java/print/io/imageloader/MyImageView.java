/*
 * An ImageView that also carries an optional loading view; the web image test expects a load to
 * make that view visible while fetching and GONE once the image is shown.
 */
package print.io.imageloader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView with an optional loading view, shown while its image is fetched.
 */
public class MyImageView extends ImageView {

	private View loadingView;

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public View getLoadingView() {
		return loadingView;
	}

	public void setLoadingView(View loadingView) {
		this.loadingView = loadingView;
	}
}
