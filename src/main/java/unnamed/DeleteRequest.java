/*
 * Sends a DELETE to the endpoint and returns the reply's result string. It returns null when the
 * status is not 200 or the body cannot be read, so unlike the other requests it never raises a
 * server error.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * DELETE リクエストを送信するREST API。
 */

public final class DeleteRequest extends BaseRequest {
	public DeleteRequest(SSLSocketFactory sslSocketFactory) {
		super(true, sslSocketFactory);
	}
	
	/**
	 * Catching Throwable turns any read or JSON failure into a null result.
	 */
	private static String parseResult(HttpURLConnection urlConnection) throws IOException {
		String result = null;

		final int statusCode = urlConnection.getResponseCode();
		if (statusCode == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject json = ResponseParser.readJson(urlConnection);
				result = json.optString("result");
			} catch (Throwable ignore) {}
		}
		
		return result;
	}
	
	@Override
	protected final String getRequestParam(ApiEndpoint endpoint) {
		// Returning null supplies no request parameter to the base request.
		return null;
	}
	
	@Override
	protected final void configureConnection(HttpURLConnection urlConnection, ApiEndpoint endpoint, ProgressState state) throws IOException {
		urlConnection.setRequestMethod("DELETE");
		urlConnection.setDoOutput(false);

		prepareConnection(urlConnection);
	}
	
	@Override
	protected final Object parseResponse(HttpURLConnection urlConnection) throws IOException {
		return parseResult(urlConnection);
	}
}
