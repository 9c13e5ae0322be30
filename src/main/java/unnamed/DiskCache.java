/*
 * Maps each URL to a file under the app cache's images folder, creating the folder on first use.
 */
package unnamed;

import java.io.File;

import android.content.Context;

/**
 * Downloaded images kept as files in the app's cache folder, one file per URL.
 */
public class DiskCache {

	private File cacheDir;

	public DiskCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
	}

	/**
	 * The file that holds this URL's image. It may not exist yet.
	 */
	public File getFile(String url) {
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		// The name is the URL's hashCode in decimal, which may start with a minus sign.
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public void remove(String url) {
		getFile(url).delete();
	}
}
