/*
 * Loads bitmaps from local files, plain HTTP, HTTP with a Referer header, or an authenticated
 * request, downsampling them by powers of two toward a requested size, and shows them in a
 * MyImageView. The public load methods run on the caller's thread: they check MemoryCache first,
 * show a placeholder, then submit a decode task to a shared fixed thread pool. Network loads also
 * go through a lazily created DiskCache. Each view has at most one tracked task in loadingFutures,
 * and a new request for the same view cancels the old one. Results reach the view through a
 * Runnable posted to the main looper, which drops the view's map entry and calls the listener or
 * callback.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView.ScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import print.io.imageloader.MyImageView;
import print.io.network.RestClient;
import print.io.superactivities.SuperActivityCustomizeProduct;

public class ImageLoader {

	/**
	 * Completion hook for the view-loading methods. success is true only when a decoded image was
	 * set or found in memory, and false on failure, cancellation, a null view, an empty URL or a
	 * superseded load.
	 */
	public interface LoadListener {
		public void onFinished(boolean success);
	}

	/**
	 * Shared by every request and created on the first call to getDiskCache, so the Context passed
	 * on that first call is the one the cache is built with.
	 */
	private static DiskCache diskCache;
	private static int cpuCount = Runtime.getRuntime().availableProcessors();
	/**
	 * One thread fewer than the cores, so 4 cores give 3 worker threads. On a one-core device this
	 * is 0, which the static block below raises to 1.
	 */
	private static int threadCount = cpuCount - 1;
	static {
		// Must stay above the executor field: static initializers run in textual order, and
		// Executors.newFixedThreadPool throws IllegalArgumentException for a pool size of 0.
		if (threadCount == 0)
			threadCount = 1;
	}
	/**
	 * All background decodes share this pool, so at most threadCount images decode at once and
	 * further submissions wait in the pool's queue.
	 */
	private static ExecutorService executor = Executors
			.newFixedThreadPool(threadCount);
	/**
	 * Maps each view to its latest submitted task so a new request or cancelRequest can cancel it.
	 * An entry is removed when its result is posted, when it is replaced, or by cancelRequest.
	 * HashMap accepts a null key, so lookups with a null view do not throw.
	 */
	private static HashMap<MyImageView, Future<?>> loadingFutures = new HashMap<MyImageView, Future<?>>();

	/**
	 * Bound to the main looper, so Runnables posted here run on the UI thread, where view changes
	 * must happen.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Lazy and synchronized, so two worker threads racing on the first call still create a single
	 * DiskCache.
	 */
	public static synchronized DiskCache getDiskCache(Context context) {
		if (diskCache == null)
			diskCache = new DiskCache(context);
		return diskCache;
	}

	/**
	 * Bitmap decoding from an authenticated URL.
	 */
	private static SampledDrawable decodeAuthenticated(Context context,
			String url, int reqWidth, int reqHeight, AuthParams authParams)
			throws IOException {
		Bitmap image = null;
		BitmapFactory.Options o = null;
		InputStream is = null;

		// Fetches the image twice with the same authParams: first only to read its dimensions,
		// then to decode pixels with the computed sample size. The first response stream is
		// consumed and cannot be rewound.
		url = encodeUrl(url);

		o = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeStream returns no bitmap and only fills outWidth and
		// outHeight.
		o.inJustDecodeBounds = true;
		is = RestClient.oAuthRequest(HttpRequest.Method.GET, url, null, authParams);
		BitmapFactory.decodeStream(is, null, o);
		is.close();

		// Halves while both halves stay at or above the request, so the result is never smaller
		// than requested on a positive side. Example: a 2000x1500 image with 300 requested goes to
		// 1000x750 (scale 2), then 500x375 (scale 4), then stops since 250 < 300, giving 4. A
		// non-positive request side never stops the loop, and with both sides non-positive the
		// image decodes at full size.
		int scale = 1;
		if (reqWidth > 0 || reqHeight > 0) {
			int widthTmp = o.outWidth, heightTmp = o.outHeight;
			while (true) {
				if (widthTmp / 2 < reqWidth || heightTmp / 2 < reqHeight) {
					break;
				}
				widthTmp /= 2;
				heightTmp /= 2;
				scale *= 2;
			}
		}
		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// scale is always a power of two, which BitmapFactory applies directly as the downsampling
		// factor.
		o2.inSampleSize = scale;
		is = RestClient.oAuthRequest(HttpRequest.Method.GET, url, null, authParams);
		image = BitmapFactory.decodeStream(is, null, o2);
		is.close();
		// A null bitmap means the bytes could not be decoded; this is logged and null is returned
		// rather than thrown. SampledDrawable keeps the scale so callers can log it through
		// sampleSizeOf.
		if (image != null) {
			return new SampledDrawable(context.getResources(), image, scale);
		} else {
			AppLog.log("Bitmap is null for uri:" + url);
		}
		return null;
	}

	/**
	 * Bitmap decoding from a local file.
	 */
	private static SampledDrawable decodeLocalFile(Context context, String path,
			int reqWidth, int reqHeight) throws IOException {
		Bitmap image = null;
		BitmapFactory.Options o = null;
		FileInputStream fis = null;

		// Opens the file twice for the same reason as the network variants: the first stream is
		// consumed reading bounds, and the second decodes pixels.
		o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		fis = new FileInputStream(path);
		BitmapFactory.decodeStream(fis, null, o);
		fis.close();

		// Same power-of-two search as in decodeAuthenticated. A file that cannot be decoded leaves
		// outWidth and outHeight at -1, which halves to 0 and ends the loop at once when either
		// requested side is positive, so scale stays 1.
		int scale = 1;
		if (reqWidth > 0 || reqHeight > 0) {
			int widthTmp = o.outWidth, heightTmp = o.outHeight;
			while (true) {
				if (widthTmp / 2 < reqWidth || heightTmp / 2 < reqHeight) {
					break;
				}
				widthTmp /= 2;
				heightTmp /= 2;
				scale *= 2;
			}
		}
		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		fis = new FileInputStream(path);
		// The try/finally closes the second stream even when decoding throws, including an
		// OutOfMemoryError, which decodeLocalSafely catches.
		try {
			image = BitmapFactory.decodeStream(fis, null, o2);
		} finally {
			fis.close();
		}
		if (image != null) {
			return new SampledDrawable(context.getResources(), image, scale);
		} else {
			AppLog.log("BitmapManager", "Bitmap is null for local file:" + path);
		}
		return null;
	}

	/**
	 * Wraps decodeLocalFile so worker threads get null instead of an exception: a null path, a
	 * missing file, an I/O error or an OutOfMemoryError all yield null, and the last also triggers
	 * a garbage-collection request.
	 */
	private static SampledDrawable decodeLocalSafely(Context context,
			String path, int reqWidth, int reqHeight) {
		if (path != null) {
			try {
				return decodeLocalFile(context, path, reqWidth, reqHeight);
			} catch (FileNotFoundException e) {
				Log.e("NewBMresponse", "FileNotFound: " + e);
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("NewBMresponse", "IOException: " + e);
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				AppLog.log("OOME!");
				System.gc();
			}
		}
		return null;
	}

	/**
	 * Bitmap decoding from URI.
	 */
	private static SampledDrawable decodeHttp(Context context, String url,
			int reqWidth, int reqHeight) throws IOException {
		BitmapFactory.Options o = null;
		Bitmap image = null;
		InputStream is = null;
		// Spaces are encoded before the URL object is built, and both connections below reuse this
		// URL.
		URL uri = new URL(encodeUrl(url));
		HttpURLConnection connection;
		o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// The bounds pass and the pixel pass use separate connections, each disconnected after its
		// stream is read, so the image is downloaded twice.
		connection = (HttpURLConnection) uri.openConnection();
		connection.setDoInput(true);
		connection.connect();
		is = connection.getInputStream();
		BitmapFactory.decodeStream(is, null, o);
		is.close();
		connection.disconnect();
		int scale = 1;
		if (reqWidth > 0 || reqHeight > 0) {
			// An outWidth of -1 means the bounds pass could not decode the response. The size
			// search is then skipped and the pixel pass runs at scale 1.
			if(o.outWidth==-1){
				Log.e("NewBitmapManager", "ERROR LOADING IMAGE:"+url);
			}else{
				int widthTmp = o.outWidth, heightTmp = o.outHeight;
				while (true) {
					if (widthTmp / 2 < reqWidth || heightTmp / 2 < reqHeight) {
						break;
					}
					widthTmp /= 2;
					heightTmp /= 2;
					scale *= 2;
				}
			}
		}
		// Only logs; the decode still proceeds. A scale of 8 or more means every positive
		// requested side fits at least eight times into the source.
		if (scale > 4) {
			Log.w("NewBitmapManager", "Warning: scale is " + scale + " for url:"
					+ url);

		}
		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		connection = (HttpURLConnection) uri.openConnection();
		connection.setDoInput(true);
		connection.connect();
		is = connection.getInputStream();
		image = BitmapFactory.decodeStream(is, null, o2);
		is.close();
		connection.disconnect();
		if (image != null) {
			return new SampledDrawable(context.getResources(), image, scale);
		} else {
			AppLog.log("Bitmap is null for uri:" + url);
		}
		return null;
	}

	/**
	 * Same two-pass download and power-of-two size search as decodeHttp, without its separate
	 * check for an outWidth of -1.
	 */
	private static SampledDrawable decodeHttpWithReferer(Context context,
			String url, int reqWidth, int reqHeight) throws IOException {
		BitmapFactory.Options o = null;
		Bitmap image = null;
		InputStream is = null;
		// The Referer header is set on both connections, bounds and pixels.
		URL uri = new URL(encodeUrl(url));
		HttpURLConnection connection;
		o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		connection = (HttpURLConnection) uri.openConnection();
		// Request properties must be set before connect(), because HttpURLConnection throws
		// IllegalStateException for setRequestProperty once connected.
		connection.setRequestProperty("Referer", "*.vendor.example");

		connection.setDoInput(true);
		connection.connect();
		is = connection.getInputStream();
		BitmapFactory.decodeStream(is, null, o);
		is.close();
		connection.disconnect();
		int scale = 1;
		if (reqWidth > 0 || reqHeight > 0) {
			int widthTmp = o.outWidth, heightTmp = o.outHeight;
			while (true) {
				if (widthTmp / 2 < reqWidth || heightTmp / 2 < reqHeight) {
					break;
				}
				widthTmp /= 2;
				heightTmp /= 2;
				scale *= 2;
			}
		}
		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		connection = (HttpURLConnection) uri.openConnection();
		connection.setRequestProperty("Referer", "*.vendor.example");
		connection.setDoInput(true);
		connection.connect();
		is = connection.getInputStream();
		image = BitmapFactory.decodeStream(is, null, o2);
		is.close();
		connection.disconnect();
		if (image != null) {
			return new SampledDrawable(context.getResources(), image, scale);
		} else {
			AppLog.log("Bitmap is null for uri:" + url);
		}
		return null;
	}

	/**
	 * Convert spaces to %20 encoding, because URLs can't contain spaces
	 * 
	 * @param url
	 * @return sanitized url
	 */
	private static String encodeUrl(String url) {
		// Only spaces are replaced, and other characters pass through unchanged, so "a b.png"
		// becomes "a%20b.png". A null url throws NullPointerException, so every caller checks for
		// null first.
		return url.replace(" ", "%20");
	}

	/**
	 * Decodes the cached file at its stored size with no bounds pass, and records a sample size of
	 * 1 whatever the original download used.
	 */
	private static SampledDrawable decodeFileFromCache(Context context, File f)
			throws IOException {
		Log.i("NewBMresponse","decodeFileFromCache:"+f.getAbsolutePath());
		Bitmap bmp = null;
		FileInputStream fis = new FileInputStream(f);
		try {
			bmp = BitmapFactory.decodeStream(fis);
		} finally {
			fis.close();
		}

		if (bmp != null) {
			return new SampledDrawable(context.getResources(), bmp, 1);
		} else {
			AppLog.log("NewBMresponse","Bitmap is null from cache file:"+f.getAbsolutePath());
		}
		return null;
	}

	/*
	 * Decode image from cache or remote URL, depending wether it already exists
	 * locally.
	 * 
	 * @param reqWidth desired width, may be -1 for undefined
	 * 
	 * @param reqHeight desired height, may be -1 for undefined
	 */
	private static SampledDrawable decodeWithCache(Context context,
			String path, boolean forceFresh, int reqWidth, int reqHeight,
			boolean useDiskCache, int network, AuthParams authParams) {
		// The shared cache is fetched only when it will be used. With useDiskCache false, f stays
		// null and neither the lookup nor the write below touches it.
		if (useDiskCache)
			diskCache = getDiskCache(context);
		SampledDrawable d = null;
		if (path != null) {
			try {
				//Get disk cache file from URL
				File f = null;
				
				if (useDiskCache) {
					// getFile is given only the path, not the requested size, so later requests
					// read back whatever size the first download was sampled to. Example: a first
					// request at 200 stores a downsampled PNG, and a later request at 800 for the
					// same URL gets that smaller image.
					f = diskCache.getFile(path);
					if (f.exists()) {
						//Cache file exist, return it
						d = decodeFileFromCache(context, f);
					}
				}
				// A cache hit returns at once with no network access; a missing or undecodable
				// file falls through to a download.
				if (d != null)
					return d;
				// Network 1 selects the authenticated request with authParams, 2 the Referer
				// variant, and any other value plain HTTP. The default label sits between the
				// cases but still matches only values other than 1 and 2.
				switch (network) {
				case 1:
					d = decodeAuthenticated(context, path, reqWidth, reqHeight,
							authParams);
					break;
				default:
					d = decodeHttp(context, path, reqWidth, reqHeight);
					break;
				case 2:
					d = decodeHttpWithReferer(context, path, reqWidth,
							reqHeight);
					break;
				}
				// The downloaded, already downsampled bitmap is written as PNG, a lossless format
				// for which the quality argument 100 has no effect. If the write throws an
				// IOException, it is caught below, but d is already set, so the decoded image is
				// still returned.
				if (d!=null && useDiskCache) {
					OutputStream os = new FileOutputStream(f);
					d.getBitmap()
							.compress(CompressFormat.PNG, 100, os);
					os.close();
				}
			} catch (FileNotFoundException e) {
				Log.e("NewBMresponse", "FileNotFound: " + e);
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("NewBMresponse", "IOException: " + e);
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				AppLog.log("OOME!");
				System.gc();
			}
		}
		return d;
	}

	// ==========================================
	// Public API
	// ==========================================	

	/**
	 * Load an image from a URL.
	 * 
	 * @param path
	 *            URL of the image
	 * @param imageView
	 *            {@link ImageView} to set image on
	 * @param placeholderId
	 *            placeholderId if still loading or photo is null
	 * @param reqSize
	 *            the requested image size
	 * @param listener
	 *            the listener to handle completion
	 */
	public static void loadIntoViewSimple(final Context context,
			final String path, final MyImageView imageView,
			final int placeholderId, final int reqSize,
			final LoadListener listener) {
		// A random number from 0 to 999 used only to pair request and response log lines; it is
		// not unique.
		final int requestId = (int) (1000 * Math.random());
		Log.d("NewBMrequest", String.format("%4d - %s:%d:%s", requestId,
				"loadImageInBackground9", reqSize, path));
		// Delegates with no scale types, a square reqSize box, the disk cache on, and network 0,
		// which means plain HTTP.
		loadInBackground(context, path, false, imageView, null, placeholderId,
				null, reqSize, reqSize, true, listener, 0, null);
	}
	/**
	 * Decodes a local file on the shared pool and hands the result to resultCallback, which then
	 * runs on a pool thread rather than the UI thread. No memory or disk cache is read or written,
	 * and onResult's second argument is always 1.
	 */
	public static void loadBitmap(final Context context,
			final String path, final int reqSize,
			final ResultCallback resultCallback) {
		final int requestId = (int) (1000 * Math.random());
		Log.d("NewBMrequest", String.format("%4d - %s:%d:%s", requestId,
				"loadImageInBackgroundLocal1", reqSize, path));
		// A null path is answered at once on the caller's thread with a null result, and no task
		// is submitted.
		if(path==null){
			Log.d("NewBMresponse", String.format("%4d - %s:%s scale:%d", requestId, false, path, sampleSizeOf(null)));
			if(resultCallback!=null){
				resultCallback.onResult(null, 1);
			}
			return;
		}
		// The Future is not stored in loadingFutures, so cancelRequest cannot cancel this task.
		executor.submit(new Runnable() {
			@Override
			public void run() {
				SampledDrawable bmp = decodeLocalSafely(context, path, reqSize, reqSize);
				Log.d("NewBMresponse", String.format("%4d - %s:%s scale:%d", requestId, bmp != null, path, sampleSizeOf(bmp)));
				if(resultCallback!=null){
					resultCallback.onResult(bmp, 1);
				}
			}
		});
	}
	/**
	 * Load an image from a local file.
	 * 
	 * @param path
	 *            path to local file
	 * @param imageView
	 *            {@link ImageView} to set image on
	 * @param scaleType
	 *            the new image scale
	 * @param placeholderId
	 *            placeholderId if still loading or photo is null
	 * @param placeholderScaleType
	 *            the scale of the placeholder
	 * @param reqSize
	 *            the requested image size
	 * @param callback
	 *            the callback to handle completion
	 */
	public static void loadIntoViewWithPlaceholder(final Context context,
			final String path, final MyImageView imageView, final ScaleType scaleType,
			final int placeholderId, final ScaleType placeholderScaleType,
			final int reqSize, final SuperActivityCustomizeProduct.ImageCallback callback, final boolean useDiskCache) {
		
		
		final int requestId = (int) (1000 * Math.random());
		Log.d("NewBMrequest", String.format("%4d - %s:%d:%s", requestId,
				"loadImageInBackgroundLocalViewHolder2", reqSize, path));

		// cancel(true) interrupts the previous task if it is running, and returns false when that
		// task already finished or was cancelled. In that case the placeholder is set here so the
		// view does not keep showing the old image while the new one loads.
		Future<?> f = loadingFutures.get(imageView);
		if (f != null) {
			boolean cancelled = f.cancel(true);
			Log.d("NewBMresponse", "Future cancelled?" + cancelled);
			if (!cancelled && placeholderId != 0) {
				if (placeholderScaleType != null)
					imageView.setScaleType(placeholderScaleType);
				imageView.setImageResource(placeholderId);
			}
			loadingFutures.remove(imageView);
		}
		// A memory-cache hit is applied synchronously on the caller's thread, and the callback
		// runs before this method returns.
		SampledDrawable bmp = MemoryCache.get(path);

		if (bmp == null) {
			MemoryCache.remove(path);
		}
		if (bmp != null) {
			Log.d("NewBMresponse", String.format("%4d - %s:%s scale:%d", requestId, bmp != null, path, sampleSizeOf(bmp)));
			if (scaleType != null) {
				imageView.setScaleType(scaleType);
			}
			imageView.setImageDrawable(bmp);
			imageView.setTag(path);
			if (callback != null)
				callback.onImageLoaded(true);
			return;
		}
		
		if (placeholderId != 0) {
			if (placeholderScaleType != null)
				imageView.setScaleType(placeholderScaleType);
			imageView.setImageResource(placeholderId);
		}		

		// This Thread is never started: the executor calls its run() on a pool thread, so
		// interrupted() below reads and clears that pool thread's interrupt flag.
		Thread loadThread = new Thread() {
			@Override
			public void run() {
				final SampledDrawable loaded = ImageLoader.decodeLocalSafely(context,
						path, reqSize, reqSize);
				Log.d("NewBMresponse", String.format("%4d - %s:%s scale:%d", requestId, loaded != null, path, sampleSizeOf(loaded)));
				// The image is cached before the interrupt check, so a load cancelled mid-decode
				// still fills MemoryCache for the next request with this path.
				if (loaded != null)
					MemoryCache.put(path, loaded);
				// Future.cancel(true) sets the interrupt flag, so a task cancelled while decoding
				// reports false here and never touches the view.
				final boolean interrupted = interrupted();
				if (interrupted) {
					Log.d("NewBMresponse",
							String.format("%4d - INTERRUPTED", requestId));
					if (callback != null)
						callback.onImageLoaded(false);
					return;
				}
				if (imageView != null) {
					// Handler.post runs this object's run() on the main thread; it is never
					// started as a thread of its own.
					Thread runnable = new Thread() {
						@Override
						public void run() {
							if (interrupted) {
								Log.d("NewBMresponse",
										String.format("%4d - INTERRUPTED",
												requestId));
								if (callback != null)
									callback.onImageLoaded(false);
								return;
							}
							// A failed decode shows the placeholder again, using its scale type if
							// one was given. A successful one also tags the view with the path it
							// now shows.
							if (loaded == null) {
								if (placeholderScaleType != null)
									imageView
											.setScaleType(placeholderScaleType);
								imageView.setImageResource(placeholderId);
							} else {
								if (scaleType != null)
									imageView.setScaleType(scaleType);
								imageView.setImageDrawable(loaded);
								imageView.setTag(path);
							}
							if (callback != null)
								callback.onImageLoaded(loaded != null);

							// Removal happens on the main thread once the result is shown, so the
							// next request for this view finds no pending task.
							loadingFutures.remove(imageView);
						}
					};

					mainHandler.post(runnable);
					try {
						runnable.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					Log.e("NewBMresponse", "imageView is null");
					if (callback != null)
						callback.onImageLoaded(false);

					loadingFutures.remove(imageView);
				}
			}

		};
		// The Future replaces any earlier entry for this view, and it is what the next request or
		// cancelRequest cancels.
		loadingFutures.put(imageView, executor.submit(loadThread));
	}
	/**
	 * Load an image from a local file, using a display loading image while
	 * loading.
	 * 
	 * @param path
	 *            path to local file
	 * @param imageView
	 *            {@link ImageView} to set image on
	 * @param listener
	 *            listener to handle completion event
	 * @param placeholderId
	 *            placeholderId if still loading or photo is null
	 * @param reqSize
	 *            the requested image size
	 */
	public static void loadIntoView(final Context context,
			final String path, final MyImageView imageView,
			final int placeholderId, final int reqSize,
			final LoadListener listener) {
		// Delegates with neither scale type set, so the view keeps its current scale type for both
		// the placeholder and the image.
		loadLocalIntoView(context, path, imageView, null, placeholderId,
				null, reqSize, listener);
	}

	/**
	 * Load an image from a local file.
	 * 
	 * @param path
	 *            path to local file
	 * @param imageView
	 *            {@link ImageView} to set image on
	 * @param scaleType
	 *            the new image scale
	 * @param placeholderId
	 *            placeholderId if still loading or photo is null
	 * @param placeholderScaleType
	 *            the scale of the placeholder
	 * @param reqSize
	 *            the requested image size
	 * @param listener
	 *            the listener to handle completion
	 */
	public static void loadLocalIntoView(final Context context,
			final String path, final MyImageView imageView, final ScaleType scaleType,
			final int placeholderId, final ScaleType placeholderScaleType,
			final int reqSize, final LoadListener listener) {
		final int requestId = (int) (1000 * Math.random());
		Log.d("NewBMrequest", String.format("%4d - %s:%d:%s", requestId,
				"loadImageInBackgroundLocal3", reqSize, path));

		// Same cancel-and-replace step as in loadIntoViewWithPlaceholder, with the placeholder set
		// when the old task could not be cancelled.
		Future<?> f = loadingFutures.get(imageView);
		if (f != null) {
			boolean cancelled = f.cancel(true);
			Log.d("NewBMresponse", "Future cancelled?" + cancelled);
			if (!cancelled && placeholderId != 0) {
				if (placeholderScaleType != null)
					imageView.setScaleType(placeholderScaleType);
				imageView.setImageResource(placeholderId);
			}
			loadingFutures.remove(imageView);
		}
		// A memory hit completes synchronously, and the listener fires before this method returns.
		SampledDrawable bmp = MemoryCache.get(path);

		if (bmp == null) {
			MemoryCache.remove(path);
		}
		if (bmp != null) {
			Log.d("NewBMresponse", String.format("%4d - %s:%s scale:%d", requestId, bmp != null, path, sampleSizeOf(bmp)));
			if (scaleType != null) {
				imageView.setScaleType(scaleType);
			}
			imageView.setImageDrawable(bmp);
			imageView.setTag(path);

			if (listener != null)
				listener.onFinished(true);
			return;
		}

		if (placeholderId != 0) {
			if (placeholderScaleType != null)
				imageView.setScaleType(placeholderScaleType);
			imageView.setImageResource(placeholderId);
		}
		Thread loadThread = new Thread() {
			@Override
			public void run() {
				final SampledDrawable loaded = ImageLoader.decodeLocalSafely(context,
						path, reqSize, reqSize);
				Log.d("NewBMresponse", String.format("%4d - %s:%s scale:%d", requestId, loaded != null, path, sampleSizeOf(loaded)));
				if (loaded != null)
					MemoryCache.put(path, loaded);
				// Reads and clears the pool thread's interrupt flag, so a cancelled task reports
				// false and leaves the view alone.
				final boolean interrupted = interrupted();
				if (interrupted) {
					Log.w("NewBMresponse",
							String.format("%4d - INTERRUPTED", requestId));
					if (listener != null)
						listener.onFinished(false);
					return;
				}
				if (imageView != null) {
					Thread runnable = new Thread() {
						@Override
						public void run() {
							if (interrupted) {
								Log.w("NewBMresponse",
										String.format("%4d - INTERRUPTED",
												requestId));
								if (listener != null)
									listener.onFinished(false);
								return;
							}
							// Unlike loadIntoViewWithPlaceholder, a failed decode here sets the
							// placeholder without changing the scale type.
							if (loaded == null) {
								imageView.setImageResource(placeholderId);
							} else {
								if (scaleType != null)
									imageView.setScaleType(scaleType);
								imageView.setImageDrawable(loaded);
								imageView.setTag(path);
							}
							if (listener != null)
								listener.onFinished(loaded != null);

							loadingFutures.remove(imageView);
						}
					};

					mainHandler.post(runnable);
					try {
						runnable.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					Log.e("NewBMresponse", "imageView is null");
					if (listener != null)
						listener.onFinished(false);

					loadingFutures.remove(imageView);
				}
			}

		};
		loadingFutures.put(imageView, executor.submit(loadThread));
	}

	/**
	 * Runs through loadInBackground with network 1, which makes decodeWithCache fetch with
	 * authParams.
	 */
	public static void loadAuthenticatedIntoView(final Context context,
			final String path, final MyImageView imageView, final ScaleType scaleType,
			final int placeholderId, final ScaleType placeholderScaleType,
			final int reqSize, final AuthParams authParams,
			final LoadListener listener) {
		final int requestId = (int) (1000 * Math.random());
		Log.d("NewBMrequest", String.format("%4d - %s:%d:%s", requestId,
				"loadImageInBackgroundAuthenticated7", reqSize, path));
		loadInBackground(context, path, false, imageView, scaleType,
				placeholderId, placeholderScaleType, reqSize, reqSize, true,
				listener, 1, authParams);
	}

	/**
	 * Same as loadIntoViewDefault except for network 2, which adds the Referer header to both
	 * downloads.
	 */
	public static void loadPhotobucketIntoView(final Context context,
			final String path, final MyImageView imageView, final ScaleType scaleType,
			final int placeholderId, final ScaleType placeholderScaleType,
			final int reqSize, final LoadListener listener) {
		final int requestId = (int) (1000 * Math.random());
		Log.d("NewBMrequest", String.format("%4d - %s:%d:%s", requestId,
				"loadImageInBackgroundPhotobucket5", reqSize, path));
		loadInBackground(context, path, false, imageView, scaleType,
				placeholderId, placeholderScaleType, reqSize, reqSize, true,
				listener, 2, null);
	}

	/**
	 * Plain HTTP load with the disk cache. forceFresh is false here, as in every public caller.
	 */
	public static void loadIntoViewDefault(final Context context,
			final String path, final MyImageView imageView,
			final ScaleType scaleType, final int placeholderId,
			final ScaleType placeholderScaleType, final int reqSize,
			final LoadListener listener) {
		final int requestId = (int) (1000 * Math.random());
		Log.d("NewBMrequest", String.format("%4d - %s:%d:%s", requestId,
				"loadImageInBackground10", reqSize, path));
		loadInBackground(context, path, false, imageView, scaleType,
				placeholderId, placeholderScaleType, reqSize, reqSize, true,
				listener, 0, null);
	}

	private static void loadInBackground(final Context context,
			final String path, final boolean forceFresh,
			final MyImageView imageView, final ScaleType scaleType,
			final int placeholderId, final ScaleType placeholderScaleType,
			final int reqWidth, final int reqHeight, final boolean useDiskCache,
			final LoadListener listener, final int network,
			final AuthParams authParams) {
		// A second random id is made here, so log lines from a public method and from this one
		// carry different ids.
		final int requestId = (int) (1000 * Math.random());
		Log.d("NewBMrequest", String.format("%4d - %s:%d:%s", requestId,
				"loadImageInBackground11", reqWidth, path));
		String url = path;
		// Only one leading space is removed: " x" becomes "x", but "  x" keeps one space, which
		// encodeUrl later turns into %20.
		if (url != null && url.startsWith(" ")) {
			url = url.substring(1);
		}
		Future<?> f = loadingFutures.get(imageView);
		if (f != null) {
			boolean cancelled = f.cancel(true);
			Log.d("NewBMresponse", "Future cancelled?" + cancelled);
			if (!cancelled && placeholderId != 0) {
				if (placeholderScaleType != null)
					imageView.setScaleType(placeholderScaleType);
				imageView.setImageResource(placeholderId);
			}
			loadingFutures.remove(imageView);
		}

		if (imageView != null) {
			View loadingView = imageView.getLoadingView();

			if (url == null || url.contentEquals("http://")) {
				Log.d("NewBMresponse", String.format("%4d - %s:%s scale:%d",
						requestId, false, url, sampleSizeOf(null)));
				if (placeholderScaleType != null)
					imageView.setScaleType(placeholderScaleType);
				imageView.setImageResource(placeholderId);
				if (listener != null)
					listener.onFinished(false);
				if (loadingView != null)
					loadingView.setVisibility(View.GONE);
				return;
			}

			// If the view already shows a drawable for this same URL, that drawable is kept
			// instead of flashing the placeholder during the reload.
			boolean alreadyLoading = imageView.getTag() != null
					&& url.equals(imageView.getTag())
					&& imageView.getDrawable() != null;
			if (!alreadyLoading) {
				if (placeholderScaleType != null)
					imageView.setScaleType(placeholderScaleType);
				imageView.setImageResource(placeholderId);
			}
			if (loadingView != null)
				loadingView.setVisibility(View.VISIBLE);

			// The tag is set before the load starts. The posted Runnable compares it with
			// finalUrl, so if a later request retags the view, the stale result is not shown.
			imageView.setTag(url);

			SampledDrawable bmp = MemoryCache.get(url);

			// forceFresh drops both cache entries for the URL and ignores any memory hit, so a
			// download always follows.
			if (forceFresh) {
				MemoryCache.remove(url);
				if (useDiskCache)
					getDiskCache(context).remove(url);
				bmp = null;
			} else {
				if (bmp == null) {
					MemoryCache.remove(url);
				}
			}

			if (bmp == null) {
				// load the bmp using a different Thread
				final String finalUrl = url;
				Thread loadThread = new Thread() {
					public void run() {
						SampledDrawable loaded;
						// Values other than 1 and 2 are passed on as 0, and authParams reaches
						// decodeWithCache only for network 1. Example: network 5 loads over plain
						// HTTP.
						switch (network) {
						case 1:
							loaded = decodeWithCache(context, finalUrl,
									forceFresh, reqWidth, reqHeight,
									useDiskCache, 1, authParams);
							break;
						case 2:
							loaded = decodeWithCache(context, finalUrl,
									forceFresh, reqWidth, reqHeight,
									useDiskCache, 2, null);
							break;
						default:
							loaded = decodeWithCache(context, finalUrl,
									forceFresh, reqWidth, reqHeight,
									useDiskCache, 0, null);
							break;
						}
						Log.d("NewBMresponse",
								String.format(
										"%4d - %s:%s scale:%d",
										requestId,
										loaded != null,
										finalUrl, sampleSizeOf(loaded)));
						// As in the local loaders, the image is cached even if the task was
						// cancelled during the download.
						if (loaded != null)
							MemoryCache.put(finalUrl, loaded);
						final boolean interrupted = interrupted();
						if (interrupted) {
							Log.d("NewBMresponse",
									String.format("%4d - INTERRUPTED",
											requestId));
							if (listener != null)
								listener.onFinished(false);
							return;
						}
						if (imageView != null) {
							Thread runnable = new Thread() {
								@Override
								public void run() {
									if (interrupted) {
										Log.d("NewBMresponse",
												String.format(
														"%4d - INTERRUPTED",
														requestId));
										if (listener != null)
											listener.onFinished(false);
										return;
									}
									// The tag is read on the main thread at display time. The
									// listener gets true only when an image decoded and the view
									// still carries this URL, so a superseded load reports false.
									Object tag = imageView.getTag();
									if (null != tag && tag.equals(finalUrl)) {
										if (loaded == null) {
											if (placeholderScaleType != null)
												imageView
														.setScaleType(placeholderScaleType);
											imageView
													.setImageResource(placeholderId);
										} else {
											if (scaleType != null)
												imageView.setScaleType(scaleType);
											imageView.setImageDrawable(loaded);
										}
									}
									if (listener != null)
										listener.onFinished(loaded != null && finalUrl.equals(tag));
									// The loading indicator is hidden whether the result was shown
									// or discarded.
									View loadingView = imageView
											.getLoadingView();
									if (loadingView != null)
										loadingView.setVisibility(View.GONE);

									loadingFutures.remove(imageView);
								}
							};

							mainHandler.post(runnable);
							try {
								runnable.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

				};
				loadingFutures.put(imageView, executor.submit(loadThread));

			} else {
				// A memory hit is shown synchronously without submitting a task; the tag was
				// already set above.
				Log.d("NewBMresponse", String.format("%4d - %s:%s scale:%d",
						requestId, bmp != null, url, sampleSizeOf(bmp)));
				if (scaleType != null) {
					imageView.setScaleType(scaleType);
				}
				imageView.setImageDrawable(bmp);

				if (listener != null)
					listener.onFinished(bmp != null);

				if (loadingView != null)
					loadingView.setVisibility(View.GONE);
			}
		} else {
			// With a null view nothing is loaded or tracked, and the listener is told false at
			// once.
			Log.e("NewBMresponse", "imageView is null");
			if (listener != null)
				listener.onFinished(false);
		}
	}

	/**
	 * Removes this view's entry from the map and cancels its load. A task already running is
	 * interrupted, reports false and leaves the view alone.
	 */
	public static void cancelRequest(MyImageView imageView) {
		// Synchronizes on the view object itself, so a null view throws NullPointerException here.
		// remove returns the pending Future, if any, which is then cancelled with interruption.
		synchronized (imageView) {

			Future<?> f = loadingFutures.remove(imageView);
			if (f != null)
				f.cancel(true);
		}
	}

	/**
	 * Returns -1 for a missing drawable so log lines can still print a sample size for failed
	 * loads.
	 */
	private static int sampleSizeOf(SampledDrawable bmp) {
		return bmp != null ? bmp.getSampleSize() : -1;
	}

}
