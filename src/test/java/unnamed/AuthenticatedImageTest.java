/*
 * Checks that authenticated loads reach a server that wants OAuth headers. Matching credentials
 * give a sampled image, while a wrong consumer key gets a 401, leaves the placeholder and makes
 * the callback report false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import print.io.imageloader.MyImageView;

public class AuthenticatedImageTest extends LoaderTestBase {

	/** Answers 401 unless the request is OAuth-signed for consumer "app-key" and token "user-token". */
	private String serveSigned(String path) throws Exception {
		final byte[] image = png(400, 300);
		return serve(path, exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Only the header's shape and chosen values are checked, not the signature itself, so
			// any secret passes.
			boolean signed = auth != null && auth.startsWith("OAuth ")
					&& auth.contains("oauth_consumer_key=\"app-key\"")
					&& auth.contains("oauth_token=\"user-token\"")
					&& auth.contains("oauth_signature_method=\"HMAC-SHA1\"")
					&& auth.contains("oauth_signature=\"");
			answer(exchange, signed ? 200 : 401, signed ? image : new byte[0]);
		});
	}

	@Test
	public void signedRequestGivesSampledImage() throws Exception {
		String url = serveSigned("/signed.png");
		MyImageView view = newView();
		AtomicReference<Boolean> result = new AtomicReference<Boolean>();

		// A 400 by 300 image requested at 100 is expected to come back decoded at sample size 2.
		ImageLoader.loadAuthenticatedIntoView(context, url, view, null, PLACEHOLDER, null, 100,
				new AuthParams("app-key", "app-secret", "user-token", "user-secret"), result::set);

		assertTrue(await(result));
		assertEquals(2, ((SampledDrawable) view.getDrawable()).getSampleSize());
	}

	@Test
	public void refusedRequestLeavesPlaceholder() throws Exception {
		String url = serveSigned("/refused.png");
		MyImageView view = newView();
		AtomicReference<Boolean> result = new AtomicReference<Boolean>();

		// The consumer key differs from "app-key", so the server answers 401 with no body.
		ImageLoader.loadAuthenticatedIntoView(context, url, view, null, PLACEHOLDER, null, 100,
				new AuthParams("other-key", "app-secret", "user-token", "user-secret"), result::set);

		assertFalse(await(result));
		assertFalse(view.getDrawable() instanceof SampledDrawable);
	}
}
