/*
 * An AsyncTask that asks the API server whether it is valid. It posts a form request on a
 * background thread, reads the whole response body and treats the server as valid only when that
 * text ends with "mebok". The same result is written to GlobalVariables.isDownloading. The answer
 * is then handed to the subclass's onServerValid or onServerInvalid on the UI thread.
 */
package unnamed;

import android.os.AsyncTask;

import com.belroto.meb.GlobalVariables;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerCheckTask extends AsyncTask {

    protected abstract void onServerInvalid();

    protected abstract void onServerValid();

    public ServerCheckTask() {
    }

    private Boolean checkServer()
    {
    	// The data field carries a fixed JSON object; a failure to build it is only printed.
    	JSONObject jsonObject = new JSONObject();
    	try {
			jsonObject.put("mebtest", "input");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        String HOST = "http://" + AppConfig.serverHost;
        String url = HOST+"/private/meb/api/released/index.php";
        
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 6000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 6000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        // Both the connect timeout and the read timeout are 6000 ms, so a silent server ends the
        // request within about six seconds per phase.
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost httpPost = new HttpPost(url);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("api", "Users"));
            nameValuePairs.add(new BasicNameValuePair("method", "isServerValid"));
            nameValuePairs.add(new BasicNameValuePair("data", jsonObject.toString()));
            // The fields api, method and data are form-encoded. If encoding fails, the post is
            // sent with no body.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        
        
        // Starting from an empty string means any failure, such as a timeout, a refused connection
        // or a read error, leaves text that cannot end with "mebok", so the check reports invalid.
        String responseString = "";
		try {
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			// charset from the Content-Type header, UTF-8 when missing
			String charset = null;
			// The charset comes from the first Content-Type element; for example, "text/html;
			// charset=ISO-8859-1" decodes as ISO-8859-1.
			if (entity.getContentType() != null)
			{
				HeaderElement[] elements = entity.getContentType().getElements();
				if (elements.length > 0)
				{
					NameValuePair charsetParam = elements[0].getParameterByName("charset");
					if (charsetParam != null)
					{
						charset = charsetParam.getValue();
					}
				}
			}
			if (charset == null)
			{
				charset = "UTF-8";
			}
			BufferedReader reader =
				  new BufferedReader(new InputStreamReader(
					    		response.getEntity().getContent(), charset), 8192);
			String line = null;
			responseString = "";
			// readLine drops line breaks, so the lines are joined with no separator before the
			// suffix test.
			while ((line = reader.readLine()) != null) {
				responseString += line;
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Shutting down in finally releases the client's connections on both success and
			// failure.
			httpClient.getConnectionManager().shutdown();
		}
		if(responseString.endsWith("mebok"))
		{
			GlobalVariables.isDownloading = true;
			return true;
		}
        else{
        	GlobalVariables.isDownloading = false;
        	return false;
        }
    }

	@Override
	protected Object doInBackground(Object... params) {
		// Runs off the UI thread, and the autoboxed result reaches onPostExecute.
		return checkServer();
	}
	
    protected void dispatchResult(Boolean result) {

        // Identity comparison: the autoboxed true from checkServer is the cached Boolean.TRUE and
        // matches, while null or false goes to onServerInvalid.
        if (result == Boolean.TRUE) {
            onServerValid();
        } else {
            onServerInvalid();
        }
    }
    
    @Override
    protected void onPostExecute(Object result) {
        // onPostExecute runs on the UI thread, so both callbacks run there too.
        dispatchResult((Boolean)result);
    }
}
