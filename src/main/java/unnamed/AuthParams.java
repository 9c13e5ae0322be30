/*
 * Immutable holder of the four OAuth values; RestClient gives the consumer key and secret to the
 * consumer, and the token with its secret to setTokenWithSecret.
 */
package unnamed;

/**
 * The OAuth 1.0a credentials of a signed-in user, handed in by the app.
 */
public class AuthParams {

	public final String consumerKey;
	public final String consumerSecret;
	public final String token;
	public final String tokenSecret;

	public AuthParams(String consumerKey, String consumerSecret, String token,
			String tokenSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.token = token;
		this.tokenSecret = tokenSecret;
	}
}
