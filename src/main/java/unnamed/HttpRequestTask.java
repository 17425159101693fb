/*
 * Posts form-encoded requests carrying api, method and JSON data fields, either synchronously
 * through postRequest or as an AsyncTask. As a task, doInBackground posts each URL given to
 * execute in turn via executePost and joins the response bodies. onPostExecute then hands the
 * text, or in stream mode the raw response stream, to whichever ASKActivity, ASKTabActivity or
 * ResultListener the chosen constructor stored. Bodies are decoded with the charset from the
 * Content-Type header, defaulting to UTF-8, and are inflated first when compressed is set.
 */
package unnamed;

import android.os.AsyncTask;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.ASKTabActivity;
import com.belroto.meb.ASKYouTubeBaseActivity;
import com.belroto.meb.GlobalVariables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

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
import org.json.JSONObject;

public final class HttpRequestTask extends AsyncTask {
    /**
     * Each constructor sets at most one of activity, tabActivity and callback; onPostExecute
     * checks them in that order.
     */
    private ASKActivity activity;
    private ResultListener callback;
    private JSONObject data;
    private String api;
    private String method;
    private InputStream stream;
    /**
     * Connection and socket timeout in milliseconds; 10000 unless a constructor is given one.
     */
    private int timeout;
    private ASKTabActivity tabActivity;
    private ASKYouTubeBaseActivity youTubeActivity;
    /**
     * When true, each response body is read through an InflaterInputStream with a default
     * Inflater, which expects zlib-wrapped data rather than raw deflate or gzip.
     */
    private final boolean compressed;
    /**
     * Must not be null: readResponses and onPostExecute unbox it, which throws
     * NullPointerException on null.
     */
    private Boolean streamMode;
    private String url;

    public HttpRequestTask(final String url, final String api, final String method, final JSONObject data, final ASKActivity activity, final Boolean streamMode) {
        this(url, api, method, data, activity, streamMode, false, 10000);
    }

    public HttpRequestTask(final String url, final String api, final String method, final JSONObject data, final ASKActivity activity, final Boolean streamMode, final int timeout) {
        this(url, api, method, data, activity, streamMode, false, timeout);
    }

    public HttpRequestTask(final String url, final String api, final String method, final JSONObject data, final ASKActivity activity, final Boolean streamMode, final boolean compressed) {
        this(url, api, method, data, activity, streamMode, compressed, 10000);
    }

    /**
     * Full constructor the ASKActivity overloads delegate to; the first timeout assignment is
     * replaced by the argument.
     */
    private HttpRequestTask(final String url, final String api, final String method, final JSONObject data, final ASKActivity activity, final Boolean streamMode, final boolean compressed, final int timeout) {
        this.timeout = 10000;
        this.url = url;
        this.api = api;
        this.method = method;
        this.data = data;
        this.activity = activity;
        this.tabActivity = null;
        this.youTubeActivity = null;
        this.callback = null;
        this.streamMode = streamMode;
        Boolean.valueOf(false);
        this.compressed = compressed;
        this.timeout = timeout;
    }

    /**
     * These ASKTabActivity overloads unbox streamMode before delegating, so a null streamMode
     * throws NullPointerException here.
     */
    public HttpRequestTask(final String url, final String api, final String method, final JSONObject data, final ASKTabActivity askTabActivity, final Boolean streamMode) {
        this(url, api, method, data, askTabActivity, streamMode.booleanValue(), false, 10000);
    }

    public HttpRequestTask(final String url, final String api, final String method, final JSONObject data, final ASKTabActivity askTabActivity, final Boolean streamMode, final int timeout) {
        this(url, api, method, data, askTabActivity, streamMode.booleanValue(), false, timeout);
    }

    public HttpRequestTask(final String url, final String api, final String method, final JSONObject data, final ASKTabActivity askTabActivity, final Boolean streamMode, final boolean compressed) {
        this(url, api, method, data, askTabActivity, streamMode.booleanValue(), compressed, 10000);
    }

    private HttpRequestTask(final String url, final String api, final String method, final JSONObject data, final ASKTabActivity tabActivity, final boolean streamMode, final boolean compressed, final int timeout) {
        this.timeout = 10000;
        this.url = url;
        this.api = api;
        this.method = method;
        this.data = data;
        this.activity = null;
        this.tabActivity = tabActivity;
        this.youTubeActivity = null;
        this.callback = null;
        this.streamMode = streamMode;
        Boolean.valueOf(false);
        this.timeout = timeout;
        this.compressed = compressed;
    }

    /**
     * With a listener, onResult is called only outside stream mode; in stream mode the task
     * finishes without notifying anyone.
     */
    public HttpRequestTask(final String url, final String api, final String method, final JSONObject data,
                           final ResultListener callback, final Boolean streamMode, final boolean compressed, final int timeout) {
        this.timeout = 10000;
        this.url = url;
        this.api = api;
        this.method = method;
        this.data = data;
        this.activity = null;
        this.tabActivity = null;
        this.youTubeActivity = null;
        this.callback = callback;
        this.streamMode = streamMode;
        Boolean.valueOf(false);
        this.compressed = compressed;
        this.timeout = timeout;
    }

    /**
     * Blocks the calling thread until the body is read. Returns "" when the request fails;
     * otherwise it returns the body lines joined without separators, so "a\nb" comes back as "ab".
     * On an IOException midway it returns the text read so far.
     */
    public static String postRequest(final String url, final String api, final String method, final JSONObject data, final int timeout, final boolean compressed) {
        String result = "";
        final HttpResponse response = executePost(url, api, method, data, timeout);
        if (response == null) {
            result = "";
        } else {
            String charset = getCharset(response.getEntity());
            if (charset == null) {
                charset = "UTF-8";
            }
            try {
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(compressed ? new InflaterInputStream(response.getEntity().getContent(), new Inflater(false)) : response.getEntity().getContent(), charset), 8192);
                while (true) {
                    final String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    result += line;
                }
                return result;
            } catch (IOException ex) {
                ex.printStackTrace();
                return result;
            }
        }
        return result;
    }

    /**
     * Takes the charset parameter of the first Content-Type element: "text/html;
     * charset=ISO-8859-1" gives "ISO-8859-1". Returns null when the header or the parameter is
     * missing, and both callers then use UTF-8.
     */
    private static String getCharset(final HttpEntity httpEntity) {
        String value = null;
        if (httpEntity.getContentType() != null) {
            final HeaderElement[] elements = httpEntity.getContentType().getElements();
            if (elements.length > 0) {
                final NameValuePair parameterByName = elements[0].getParameterByName("charset");
                if (parameterByName != null) {
                    value = parameterByName.getValue();
                }
            }
        }
        return value;
    }

    /**
     * URLs are posted one after another; a failed request adds nothing, and bodies are joined with
     * no separator. stream ends up holding the last response's stream, which stream mode leaves
     * unread for the activity.
     */
    private String readResponses(final String... array) {
        String str = "";
        for (int i = 0; i < array.length; ++i) {
            // Every URL is posted with the same api, method, data and timeout.
            final HttpResponse response = executePost(array[i], this.api, this.method, this.data, this.timeout);
            if (response != null) {
                String charset;
                if ((charset = getCharset(response.getEntity())) == null) {
                    charset = "UTF-8";
                }
                try {
                    if (this.compressed) {
                        this.stream = new InflaterInputStream(response.getEntity().getContent(), new Inflater(false));
                    } else {
                        this.stream = response.getEntity().getContent();
                    }
                    final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.stream, charset), 8192);
                    while (!this.streamMode) {
                        final String line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        }
                        str += line;
                    }
                } catch (IOException ex) {
                    // A read failure keeps whatever lines of this response were already appended
                    // and moves on to the next URL.
                    ex.printStackTrace();
                }
            }
        }
        return str;
    }

    /**
     * Creates a new DefaultHttpClient per call with both the connection and socket timeouts set to
     * timeout milliseconds. It posts the fields api, method and data (the JSON text), form-encoded
     * as UTF-8, and returns the response, or null if execute throws. jsonObject must not be null:
     * its toString() runs where only UnsupportedEncodingException is caught.
     */
    private static HttpResponse executePost(final String url, final String api, final String method, final JSONObject jsonObject, final int timeout) {
        final HttpResponse response = null;
        final BasicHttpParams basicHttpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(basicHttpParams, timeout);
        HttpConnectionParams.setSoTimeout(basicHttpParams, timeout);
        final DefaultHttpClient defaultHttpClient = new DefaultHttpClient(basicHttpParams);
        final HttpPost httpPost = new HttpPost(url);
        try {
            final ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>(3);
            list.add(new BasicNameValuePair("api", api));
            list.add(new BasicNameValuePair("method", method));
            list.add(new BasicNameValuePair("data", jsonObject.toString()));
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            httpPost.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
            httpPost.toString();
            GlobalVariables.stubHookN();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        try {
            return defaultHttpClient.execute(httpPost);
        } catch (Exception ex2) {
            ex2.printStackTrace();
            // response is still null here, so any failure, including a timeout, reaches callers as
            // null.
            return response;
        }
    }

    /**
     * Runs on a worker thread, and its return value is delivered to onPostExecute on the UI
     * thread. Arrays.copyOf throws ArrayStoreException if any argument is not a String.
     */
    @Override
    protected final Object doInBackground(final Object[] array) {
        // Each argument is a URL.
        // execute(url) on the raw task passes an Object[], so the URLs are copied into a String[].
        return this.readResponses(java.util.Arrays.copyOf(array, array.length, String[].class));
    }

    /**
     * Checks activity, then tabActivity, then callback, and always reports this.url from the
     * constructor rather than the URLs passed to execute. In stream mode an ASKActivity gets the
     * stream, which is null when no request succeeded or no URL was given, while an ASKTabActivity
     * only gets onDataRefresh.
     */
    @Override
    protected final void onPostExecute(final Object o) {
        // An empty string when no response arrived.
        final String s2 = (String) o;
        new StringBuilder("onPostExecute ").append(this.stream == null);
        GlobalVariables.stubHookJ();
        if (this.activity != null) {
            if (!this.streamMode) {
                this.activity.getASKAsyncTaskFinishedResponseString(this.url, s2);
            } else {
                boolean b = false;
                if (this.stream == null) {
                    b = true;
                }
                new StringBuilder("onPostExecute getASKAsyncTaskFinishedResponseStream ").append(b);
                GlobalVariables.stubHookJ();
                this.activity.getASKAsyncTaskFinishedResponseStream(this.url, this.stream);
            }
        } else if (this.tabActivity != null) {
            if (!this.streamMode) {
                this.tabActivity.onTaskFinished(this.url, s2);
            } else {
                this.tabActivity.onDataRefresh();
            }
        } else if (this.callback != null && !this.streamMode) {
            this.callback.onResult(this.url, s2);
        }
    }

    /**
     * Receives the task's constructor URL and the joined response text.
     */
    public interface ResultListener {
        void onResult(final String p0, final String p1);
    }
}
