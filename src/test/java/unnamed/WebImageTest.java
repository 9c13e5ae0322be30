/*
 * Covers network loads against the local server. These include a first fetch that samples, shows
 * and stores the image in memory and on disk, and a second load served from disk. It also covers a
 * host that wants a Referer, bare and 404 URLs, and cancelling a request in flight.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView.ScaleType;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import print.io.imageloader.MyImageView;

public class WebImageTest extends LoaderTestBase {

	@Test
	public void webImageIsSampledShownAndKeptInBothCaches() throws Exception {
		final byte[] image = png(400, 300);
		// Counts requests so the second load can be shown not to reach the network.
		final AtomicInteger requests = new AtomicInteger();
		String url = serve("/plain.png", exchange -> {
			requests.incrementAndGet();
			answer(exchange, 200, image);
		});
		MyImageView view = newView();
		View loadingView = new View(context);
		view.setLoadingView(loadingView);
		AtomicReference<Boolean> result = new AtomicReference<Boolean>();

		ImageLoader.loadIntoViewSimple(context, url, view, PLACEHOLDER, 100, result::set);
		// Checked straight after the call, so the loading view must be shown before the fetch
		// finishes.
		assertEquals(View.VISIBLE, loadingView.getVisibility());

		assertTrue(await(result));
		SampledDrawable drawable = (SampledDrawable) view.getDrawable();
		assertEquals(2, drawable.getSampleSize());
		assertEquals(200, drawable.getBitmap().getWidth());
		// A 400 by 300 image at limit 100 is expected at sample size 2, giving 200 by 150.
		assertEquals(150, drawable.getBitmap().getHeight());
		assertEquals(View.GONE, loadingView.getVisibility());
		assertTrue(ImageLoader.getDiskCache(context).getFile(url).exists());
		int requestsForFirstLoad = requests.get();

		// Dropping the memory entry leaves only the disk file, so the second load must decode from
		// it.
		MemoryCache.remove(url);
		MyImageView second = newView();
		AtomicReference<Boolean> secondResult = new AtomicReference<Boolean>();
		ImageLoader.loadIntoViewDefault(context, url, second, ScaleType.CENTER_CROP, PLACEHOLDER,
				ScaleType.CENTER, 100, secondResult::set);

		assertTrue(await(secondResult));
		assertTrue(second.getDrawable() instanceof SampledDrawable);
		// The test expects the first ScaleType given to be applied once the image is loaded.
		assertEquals(ScaleType.CENTER_CROP, second.getScaleType());
		assertEquals(requestsForFirstLoad, requests.get());
		String cachedPath = ImageLoader.getDiskCache(context).getFile(url).getCanonicalPath();
		// No open descriptor of this process may point at the cached file, so the disk read must
		// close its stream.
		for (File descriptor : new File("/proc/self/fd").listFiles())
			assertNotEquals(cachedPath, descriptor.getCanonicalPath());
	}

	@Test
	public void refererHostGivesItsImage() throws Exception {
		final byte[] image = png(400, 300);
		String url = serve("/referer.png", exchange -> {
			// The handler only checks that a Referer header is present; without one it answers
			// 403.
			boolean hasReferer = exchange.getRequestHeaders().containsKey("Referer");
			answer(exchange, hasReferer ? 200 : 403, hasReferer ? image : new byte[0]);
		});
		MyImageView view = newView();
		AtomicReference<Boolean> result = new AtomicReference<Boolean>();

		ImageLoader.loadPhotobucketIntoView(context, url, view, null, PLACEHOLDER, null, 100,
				result::set);

		assertTrue(await(result));
		assertEquals(2, ((SampledDrawable) view.getDrawable()).getSampleSize());
	}

	@Test
	public void bareOrMissingUrlLeavesPlaceholderAndReportsFalse() throws Exception {
		String missing = serve("/missing.png", exchange -> answer(exchange, 404, new byte[0]));
		for (String url : new String[] { "http://", missing }) {
			MyImageView view = newView();
			AtomicReference<Boolean> result = new AtomicReference<Boolean>();

			ImageLoader.loadIntoViewSimple(context, url, view, PLACEHOLDER, 100, result::set);

			assertFalse(url, await(result));
			assertFalse(url, view.getDrawable() instanceof SampledDrawable);
			assertTrue(url, view.getDrawable() != null);
		}
	}

	@Test
	public void cancelledRequestReportsFalseAndKeepsPlaceholder() throws Exception {
		final byte[] image = png(400, 300);
		final CountDownLatch received = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		String url = serve("/held.png", exchange -> {
			received.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			answer(exchange, 200, image);
		});
		MyImageView view = newView();
		AtomicReference<Boolean> result = new AtomicReference<Boolean>();

		ImageLoader.loadIntoViewSimple(context, url, view, PLACEHOLDER, 100, result::set);
		// Waiting for the server to receive the request makes sure the cancel hits a fetch already
		// in flight.
		assertTrue(received.await(10, TimeUnit.SECONDS));
		ImageLoader.cancelRequest(view);
		// The image is released only after cancelling, so a true result or a sampled drawable
		// could only come from ignoring the cancel.
		release.countDown();

		assertFalse(await(result));
		assertFalse(view.getDrawable() instanceof SampledDrawable);
	}
}
