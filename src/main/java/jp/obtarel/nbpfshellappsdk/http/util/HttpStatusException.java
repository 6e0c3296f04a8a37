package jp.obtarel.nbpfshellappsdk.http.util;

import java.util.List;
import java.util.Map;

/**
 * Failure for a response whose status is 300 or above. It carries the status code, the status
 * message and the response headers, so a caller can read a Location header from a redirect that
 * was not followed.
 */
public class HttpStatusException extends Exception {

	private static final long serialVersionUID = 1L;

	private int statusCode;
	private Map<String, List<String>> headers;

	public HttpStatusException(int statusCode, String message, Map<String, List<String>> headers) {
		super(message);
		this.statusCode = statusCode;
		this.headers = headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}
}
