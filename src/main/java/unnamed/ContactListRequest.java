/*
 * Fetches the contact list with a GET and turns the JSON reply into a ContactListResult holding
 * the paging counters and one Contact per array entry. The base request calls configureConnection
 * to set the method, buildUrl for the address and parseResponse to read the reply. Any status
 * other than 200 becomes an ApiException carrying the status and the error body.
 */
package unnamed;

import android.support.v4.app.ActivityCompat21;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンタクトリストを取得するREST API。
 */

public final class ContactListRequest extends BaseRequest {
	/**
	 * The flag and socket factory go straight to BaseRequest; every request class here passes
	 * true.
	 */
	public ContactListRequest(SSLSocketFactory sslSocketFactory) {
		super(true, sslSocketFactory);
	}
	
	@Override
	protected final void configureConnection(HttpURLConnection urlConnection, ApiEndpoint endpoint, ProgressState state) throws IOException {
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoOutput(false);

		prepareConnection(urlConnection);
	}

	@Override
	protected final String buildUrl(ApiEndpoint endpoint) {
		StringBuilder sb = new StringBuilder();
		sb.append(ActivityCompat21.a.a(endpoint));
		// Paging is fixed: start and display are both sent as 0, so callers cannot choose a page.
		sb.append("?start=").append(0).append("&display=").append(0);
		return sb.toString();
	}

	@Override
	protected final Object parseResponse(HttpURLConnection urlConnection) throws IOException, JSONException, ApiException {
		final int statusCode = urlConnection.getResponseCode();
		if (statusCode == HttpURLConnection.HTTP_OK) {
			JSONObject json = ResponseParser.readJson(urlConnection);

			// optInt yields 0 for a missing or non-numeric field, so an incomplete reply still
			// builds a result.
			int count = json.optInt("count");
			int display = json.optInt("display");
			int start = json.optInt("start");
			int total = json.optInt("total");
			List<Contact> contacts = new ArrayList<Contact>();

			JSONArray array = json.optJSONArray("contacts");
			// A missing or empty contacts array leaves the list empty instead of failing.
			if (array != null && array.length() > 0) {
				final int sz = array.length();
				for (int i = 0; i < sz; i++) {
					// getJSONObject throws JSONException when an entry is not an object, which
					// aborts the whole parse.
					JSONObject obj = array.getJSONObject(i);

					String id = obj.optString("mid");
					String displayName = obj.optString("displayName");
					String pictureUrl = obj.optString("pictureUrl");
					String statusMessage = obj.optString("statusMessage");
					
					Contact contact = new Contact(id, displayName, pictureUrl, statusMessage);
					contacts.add(contact);
				}
			}
			
			// Arguments go as count, start, display, total, which differs from the order the
			// fields were read.
			return new ContactListResult(count, start, display, total, contacts);
		} else {
			throw new ApiException(ErrorCode.SERVER_ERROR, statusCode, readErrorBody(urlConnection));
		}
	}
}
