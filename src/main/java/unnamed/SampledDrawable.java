/*
 * Pairs a decoded bitmap with the factor it was shrunk by, so callers and tests can read, for
 * example, 2 for a 400 pixel wide image decoded to 200.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that remembers the inSampleSize its bitmap was decoded with.
 */
public class SampledDrawable extends BitmapDrawable {

	private final int sampleSize;

	public SampledDrawable(Resources res, Bitmap bitmap, int sampleSize) {
		super(res, bitmap);
		this.sampleSize = sampleSize;
	}

	public int getSampleSize() {
		return sampleSize;
	}
}
