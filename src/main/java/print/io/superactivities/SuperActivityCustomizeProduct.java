/*
 * Only holds the callback through which an image load reports whether it succeeded.
 */
package print.io.superactivities;

public class SuperActivityCustomizeProduct {

	public interface ImageCallback {
		public void onImageLoaded(boolean success);
	}
}
