/*
 * Writes debug messages to the Android log, under the ImageLoader tag unless another tag is given.
 */
package unnamed;

import android.util.Log;

public class AppLog {

	private static final String TAG = "ImageLoader";

	public static void log(String message) {
		log(TAG, message);
	}

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}
}
