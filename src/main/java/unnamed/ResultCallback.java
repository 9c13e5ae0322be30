/*
 * Receives a decoded drawable with its sample size; the local test expects null when no path is
 * given.
 */
package unnamed;

public interface ResultCallback {
	public void onResult(SampledDrawable drawable, int sampleSize);
}
