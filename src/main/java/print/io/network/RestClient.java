/*
 * Sends an OAuth-signed request and hands back the response body. The query is built first, so its
 * parameters are part of the URL. The connection is then opened, given its method and signed, and
 * only reading the stream sends it.
 */
package print.io.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthException;
import unnamed.AuthParams;
import unnamed.HttpRequest;

public class RestClient {

	/**
	 * Opens the URL signed with OAuth 1.0a (HMAC-SHA1) and returns the response body. The params,
	 * which may be null, are added to the query. A refused or failed request throws IOException.
	 */
	public static InputStream oAuthRequest(HttpRequest.Method method,
			String url, Map<String, String> params, AuthParams authParams)
			throws IOException {
		if (params != null) {
			StringBuilder query = new StringBuilder(url);
			char separator = url.contains("?") ? '&' : '?';
			for (Map.Entry<String, String> param : params.entrySet()) {
				query.append(separator)
						.append(URLEncoder.encode(param.getKey(), "UTF-8"))
						.append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
				separator = '&';
			}
			url = query.toString();
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		connection.setRequestMethod(method.name());
		OAuthConsumer consumer = new DefaultOAuthConsumer(
				authParams.consumerKey, authParams.consumerSecret);
		consumer.setTokenWithSecret(authParams.token, authParams.tokenSecret);
		try {
			// Signing adds the Authorization header, so it must come after the method is set and
			// before the stream is opened.
			consumer.sign(connection);
		} catch (OAuthException e) {
			throw new IOException("OAuth signing failed for " + url, e);
		}
		return connection.getInputStream();
	}
}
