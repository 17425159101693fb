/*
 * Fetches the group list with a GET and maps each entry's mid, name and picture URL into a Group,
 * wrapped with the reply's paging counters in a GroupListResult. A status other than 200 becomes
 * an ApiException with the status and error body.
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
 * グループリストを取得するREST API。
 */

public final class GroupListRequest extends BaseRequest {
	public GroupListRequest(SSLSocketFactory sslSocketFactory) {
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
		// Both start and display are fixed at 0 here as well.
		sb.append("?start=").append(0).append("&display=").append(0);
		return sb.toString();
	}

	@Override
	protected final Object parseResponse(HttpURLConnection urlConnection) throws IOException, JSONException, ApiException {
		final int statusCode = urlConnection.getResponseCode();
		if (statusCode == HttpURLConnection.HTTP_OK) {
			JSONObject json = ResponseParser.readJson(urlConnection);

			// Missing counters default to 0 through optInt instead of throwing.
			int count = json.optInt("count");
			int display = json.optInt("display");
			int start = json.optInt("start");
			int total = json.optInt("total");
			List<Group> groups = new ArrayList<Group>();

			JSONArray array = json.optJSONArray("groups");
			// With no groups array, or an empty one, the result carries an empty list.
			if (array != null && array.length() > 0) {
				final int sz = array.length();
				for (int i = 0; i < sz; i++) {
					// A non-object entry throws JSONException and no partial list is returned.
					JSONObject obj = array.getJSONObject(i);

					String id = obj.optString("mid");
					String name = obj.optString("name");
					String pictureUrl = obj.optString("pictureUrl");
					
					Group group = new Group(id, name, pictureUrl);
					groups.add(group);
				}
			}
			
			// Arguments go as count, start, display, total, not in the order they were read.
			return new GroupListResult(count, start, display, total, groups);
		} else {
			throw new ApiException(ErrorCode.SERVER_ERROR, statusCode, readErrorBody(urlConnection));
		}
	}
}
