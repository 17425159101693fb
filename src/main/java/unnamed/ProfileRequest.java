/*
 * Fetches one user's profile with a GET and maps the reply's mid, display name, picture URL and
 * status message into a Profile. A status other than 200 becomes an ApiException carrying the
 * status and the error body.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーのプロファイルを取得するREST API。
 */

public final class ProfileRequest extends BaseRequest {
	public ProfileRequest(SSLSocketFactory sslSocketFactory) {
		super(true, sslSocketFactory);
	}
	
	@Override
	protected final void configureConnection(HttpURLConnection urlConnection, ApiEndpoint endpoint, ProgressState state) throws IOException {
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoOutput(false);

		prepareConnection(urlConnection);
	}
	
	@Override
	protected final Object parseResponse(HttpURLConnection urlConnection) throws IOException, JSONException, ApiException {
		final int statusCode = urlConnection.getResponseCode();
		if (statusCode == HttpURLConnection.HTTP_OK) {
			JSONObject json = ResponseParser.readJson(urlConnection);

			// optString gives a default value instead of throwing for a missing field, so a
			// partial reply still yields a Profile.
			String mid = json.optString("mid");
			String displayName = json.optString("displayName");
			String pictureUrl = json.optString("pictureUrl");
			String statusMessage = json.optString("statusMessage");
			
			return new Profile(mid, displayName, pictureUrl, statusMessage);
		} else {
			throw new ApiException(ErrorCode.SERVER_ERROR, statusCode, readErrorBody(urlConnection));
		}
	}
}
