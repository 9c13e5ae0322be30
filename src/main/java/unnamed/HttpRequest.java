/*
 * Request methods; RestClient sends the constant's name, such as GET, as the HTTP method.
 */
package unnamed;

public class HttpRequest {

	public enum Method {
		GET
	}
}
