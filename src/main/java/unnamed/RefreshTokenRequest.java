/*
 * Trades the stored refresh token for a new token set: configureConnection posts the current
 * refresh token as a form field, and parseResponse checks the reply, waits on the session's lock,
 * then saves the new AuthToken in TokenStore and returns it. A missing mid or access token, or a
 * non-200 status, raises ApiException before anything is saved.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アクセストークンをリフレッシュするREST API。
 */

public final class RefreshTokenRequest extends BaseRequest {
	public RefreshTokenRequest(SSLSocketFactory sslSocketFactory) {
		super(true, sslSocketFactory);
	}

	@Override
	protected final void configureConnection(HttpURLConnection urlConnection, ApiEndpoint endpoint, ProgressState state) throws IOException {
		// A token must already be in TokenStore; only its refresh token is sent.
		AuthToken authToken = TokenStore.getInstance().getToken();

		// set params...
		final String params = "refreshToken=" + URLEncoder.encode(authToken.refreshToken, "UTF-8");
		// The body is encoded before the headers are set so Content-Length is its exact byte
		// count, e.g. 16 for "refreshToken=abc".
		final byte[] data = params.getBytes("UTF-8");

		// set HTTP parameters...
		urlConnection.setRequestMethod("POST");
		urlConnection.setDoOutput(true);
		urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));

		// Called before getOutputStream, because HttpURLConnection refuses header changes once the
		// body stream is opened.
		prepareConnection(urlConnection);

		// write to request...
		OutputStream os = urlConnection.getOutputStream();
		os.write(data);
		os.flush();
		os.close();
	}

	@Override
	protected final Object parseResponse(HttpURLConnection urlConnection) throws IOException, JSONException, ApiException {
		final int statusCode = urlConnection.getResponseCode();
		if (statusCode == HttpURLConnection.HTTP_OK) {
			JSONObject json = ResponseParser.readJson(urlConnection);

			String mid = json.optString("mid");
			String accessToken = json.optString("accessToken");
			long expire = json.optLong("expire");
			String refreshToken = json.optString("refreshToken");
			
			AuthToken authToken = new AuthToken(mid, accessToken, expire, refreshToken);
			// An empty mid or access token means the reply is unusable, so it is rejected and the
			// stored token stays as it was.
			if (authToken.mid == null || authToken.mid.length() == 0) {
				throw new ApiException(ErrorCode.ILLEGAL_RESPONSE, "mid is null");
			}
			if (authToken.accessToken == null || authToken.accessToken.length() == 0) {
				throw new ApiException(ErrorCode.ILLEGAL_RESPONSE, "accessToken is null");
			}
			
			Session2 session = ClientManager.getInstance().getSession();
			// The empty synchronized block blocks until any thread holding the session's monitor
			// releases it, so the new token is saved only after that.
			if (session instanceof SessionState2) {
				// セッションのロックが解放されるまで待機する
				synchronized ((SessionState2) session) {}
			}
			
			TokenStore.getInstance().saveToken(authToken);
			return authToken;
		} else {
			throw new ApiException(ErrorCode.SERVER_ERROR, statusCode, readErrorBody(urlConnection));
		}
	}
}
