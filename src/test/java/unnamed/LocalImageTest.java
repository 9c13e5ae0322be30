/*
 * Covers loads from files in the app's files folder: sampling and memory caching, a missing file,
 * the ImageCallback variant with a placeholder, and loadBitmap's threading and null-path cases.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import print.io.imageloader.MyImageView;

public class LocalImageTest extends LoaderTestBase {

	/**
	 * Writes a blank 400 by 300 PNG and returns its absolute path, which is the key the loader is
	 * given.
	 */
	private String writePng(String name) throws Exception {
		File file = new File(context.getFilesDir(), name);
		Files.write(file.toPath(), png(400, 300));
		return file.getAbsolutePath();
	}

	@Test
	public void localFileIsSampledThenServedFromMemory() throws Exception {
		String path = writePng("local.png");
		MyImageView view = newView();
		AtomicReference<Boolean> result = new AtomicReference<Boolean>();

		ImageLoader.loadLocalIntoView(context, path, view, null, PLACEHOLDER, null, 100, result::set);

		assertTrue(await(result));
		SampledDrawable drawable = (SampledDrawable) view.getDrawable();
		// At a limit of 100 the test expects sample size 2, so the 400 wide file decodes 200 wide.
		assertEquals(2, drawable.getSampleSize());
		assertEquals(200, drawable.getBitmap().getWidth());

		MyImageView second = newView();
		AtomicReference<Boolean> secondResult = new AtomicReference<Boolean>();
		// The result is checked without await, so a memory-cache hit must report at once on the
		// calling thread and hand over the very same drawable.
		ImageLoader.loadIntoView(context, path, second, PLACEHOLDER, 100, secondResult::set);
		assertEquals(Boolean.TRUE, secondResult.get());
		assertSame(drawable, second.getDrawable());
	}

	@Test
	public void missingFileLeavesPlaceholder() throws Exception {
		MyImageView view = newView();
		AtomicReference<Boolean> result = new AtomicReference<Boolean>();

		ImageLoader.loadIntoView(context, new File(context.getFilesDir(), "none.png").getPath(),
				view, PLACEHOLDER, 100, result::set);

		// A path to a file that doesn't exist must report false and keep the placeholder rather
		// than a SampledDrawable.
		assertFalse(await(result));
		assertFalse(view.getDrawable() instanceof SampledDrawable);
	}

	@Test
	public void placeholderLoadReportsThroughImageCallback() throws Exception {
		String path = writePng("callback.png");
		MyImageView view = newView();
		AtomicReference<Boolean> result = new AtomicReference<Boolean>();

		ImageLoader.loadIntoViewWithPlaceholder(context, path, view, null, PLACEHOLDER, null, 100,
				result::set, false);

		assertTrue(await(result));
		assertTrue(view.getDrawable() instanceof SampledDrawable);
	}

	@Test
	public void loadBitmapDecodesOffTheMainThread() throws Exception {
		String path = writePng("bitmap.png");
		final AtomicReference<Thread> thread = new AtomicReference<Thread>();
		AtomicReference<SampledDrawable> result = new AtomicReference<SampledDrawable>();

		// The callback records its thread so the test can require that decoding and delivery
		// happen off the main looper's thread.
		ImageLoader.loadBitmap(context, path, 100, (drawable, sampleSize) -> {
			thread.set(Thread.currentThread());
			result.set(drawable);
		});

		assertEquals(2, await(result).getSampleSize());
		assertNotSame(Looper.getMainLooper().getThread(), thread.get());

		AtomicReference<Boolean> called = new AtomicReference<Boolean>();
		// With a null path the callback must run before loadBitmap returns, since called is read
		// without await, and it must receive a null drawable.
		ImageLoader.loadBitmap(context, null, 100, (drawable, sampleSize) -> {
			assertNull(drawable);
			called.set(true);
		});
		assertEquals(Boolean.TRUE, called.get());
	}
}
