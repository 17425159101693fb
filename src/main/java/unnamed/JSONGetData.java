/*
 * Runs one HTTP GET off the main thread and parses the whole response body as a single JSON
 * object. doInBackground reads the body with 10-second connect and read timeouts, and AsyncTask
 * passes its result to onPostExecute on the main thread. Any exception, including a body that is
 * not a JSON object, gives null. Subclasses supply onPostExecute.
 */
package unnamed;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with a GET in the background and hands its body, read as a JSON object, to
 * onPostExecute (null when the request or the parse fails). Callers override onPostExecute.
 */
public class JSONGetData extends AsyncTask<Void, Void, JSONObject> {

    private final String url;

    public JSONGetData(String url) {
        this.url = url;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Codes of 400 and above read the error stream, so a JSON error body (for example a
            // 404 whose body is an object) is still returned as a result.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The bytes are decoded only after the whole body is read, so a multi-byte UTF-8
            // character split across two 4096-byte reads still comes out whole.
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success, on the null return and on exceptions alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
    }
}
