/*
 * Gives each test a fresh local HTTP server, started before and stopped after it, along with a way
 * to register handlers and answer them. It also supplies blank PNG bytes and a loop that drives
 * the Robolectric main looper until a callback fills a reference.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import print.io.imageloader.MyImageView;

/**
 * A local HTTP server, PNG bytes and a wait on the main looper, shared by the loader tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LoaderTestBase {

	protected static final int PLACEHOLDER = android.R.drawable.ic_delete;

	protected Context context;
	protected HttpServer server;

	@Before
	public void startServer() throws IOException {
		context = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, which serve reads back to build URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pooled executor keeps a handler that blocks, as in the held request test, from
		// stalling other exchanges.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Serves the handler at path and returns its URL. */
	protected String serve(String path, HttpHandler handler) {
		server.createContext(path, handler);
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	protected static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	protected MyImageView newView() {
		return new MyImageView(context);
	}

	protected static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Runs the main looper until the result is set, for up to ten seconds. */
	protected static <T> T await(AtomicReference<T> result) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (result.get() == null && System.currentTimeMillis() < end) {
			// Main-thread callbacks posted by loader threads only run when the paused looper is
			// idled here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Returns null if nothing was set within the limit.
		return result.get();
	}
}
