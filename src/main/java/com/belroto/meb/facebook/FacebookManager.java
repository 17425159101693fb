/*
 * Connects the app's Facebook features, built on the Facebook SDK's Session API, to the app's own
 * server: logging in with a Facebook token, linking an existing account to Facebook, and sharing
 * book links or book ratings. All state is static and shared: currentAction records which
 * operation the user started, and book_id, rating, link, book_name, caller and cacheUiHelper hold
 * its inputs in case a Facebook login has to finish first. A public entry point records the action
 * and then either acts at once when a usable token exists, or opens a session whose status changes
 * arrive through callback and onSessionStateChange. The activity must pass its onActivityResult to
 * handleOnActivityResultByDefault, which replays the recorded action through resumePendingTask
 * once a login succeeds. Server calls go out either through HttpRequestTask, whose answer returns
 * to the activity under a connection key, or through the blocking
 * connectToServerSynchronousMethod.
 */
package com.belroto.meb.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.widget.FacebookDialog;
import com.twmacinta.util.MD5;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpRequestTask;
import unnamed.AppConfig;

public class FacebookManager {

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected; a null active network gives false. The active network info is fetched again for
     * each test.
     */
    public static boolean checkInternetConnection(Activity context) {
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr.getActiveNetworkInfo() == null ||
                !conMgr.getActiveNetworkInfo().isAvailable() ||
                !conMgr.getActiveNetworkInfo().isConnected()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Written by onSessionStateChange when a session reaches OPENED; getAccessToken reads the live
     * Session instead of this field.
     */
    private static String accessToken = null;

    /**
     * Codes for currentAction. Entry points set them, onSessionStateChange uses them to pick the
     * connection key for error reports, and resumePendingTask replays only SHARE_BOOK, SHARE_LINK
     * and FB_LINKING.
     */
    private static final int NOP = 0;
    private static final int SHARE_BOOK = 1;
    private static final int RATE_BOOK = 2;
    private static final int FB_LOGIN = 3;
    private static final int SHARE_LINK = 4;
    private static final int FB_LINKING= 5;

    /**
     * Reset to NOP as each share starts, so a later login result does not start the same share
     * again.
     */
    private static int currentAction = NOP;

    /**
     * handleOnActivityResultByDefault treats REQUEST_CODE_OPEN_SESSION with RESULT_OK as a
     * finished login; REQUEST_CODE_SHARE is not read in this class.
     */
    public static final int REQUEST_CODE_OPEN_SESSION = 64206;
    public static final int REQUEST_CODE_SHARE = 64207;

    /**
     * Sent as rating:scale beside rating:value, so a rating of 4 yields
     * rating%3Avalue=4&rating%3Ascale=5.
     */
    public static final int MAX_RATING_SCALE = 5;

    /**
     * Keys under which server answers and errors reach the activity; the linking key equals the
     * method name userMatchUserToFB, which doMatchWithFacebook also uses as its connection key.
     */
    public static final String FB_LOGIN_CONNECTION_KEY = "userLoginStartFB";
    public static final String FB_LINKING_CONNECTION_KEY = "userMatchUserToFB";

    /**
     * Play Store targets for the install/update prompt: the market: URI is tried first and this
     * https page is the fallback when no activity handles it.
     */
    private static String FB_GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.facebook.katana";
    private static String FB_GOOGLE_PLAY_APP_NAME = "com.facebook.katana";
    /**
     * Inputs of the pending share stored by the entry points so they can be replayed after login;
     * -1 and null mean nothing was stored.
     */
    private static int book_id = -1;
    private static int rating = -1;

    private static String link = null;
    private static String book_name = null;

    /**
     * Set only by matchWithFacebookAccount and handed to openFacebookSession when no
     * caller-supplied helper is available.
     */
    private static UiLifecycleHelper cacheUiHelper = null;
    /**
     * isLogingIn gates the token-to-server step in onSessionStateChange; caller is the activity
     * that receives results and errors, stored by loginWithFacebook and matchWithFacebookAccount.
     */
    private static boolean isLogingIn = false;
    private static boolean isCallback = false;
    private static ASKActivity caller = null;

    /**
     * An empty token from the active session becomes null, so callers test a single value for "no
     * token".
     */
    public static String getAccessToken() {
        if (Session.getActiveSession() != null && Session.getActiveSession().getAccessToken().length() > 0) {
            return Session.getActiveSession().getAccessToken();
        } else {
            return null;
        }
    }

    /**
     * Bilingual message texts for dialogs and toasts shown to the user.
     */
    public static final String TXT_FB_CONFIRM_RATE_ON_FB = "Do you also want to rate your favorite books on Facebook? \n"
            + " คุณต้องการแชร์การรีวิวหนังสือลงบน facebook ด้วยหรือไม่";

    public static final String TXT_FB_CREATE_NEW_USER = "Your facebook account never been used. Would you like to create new account linked to your facebook? \n"
            + "Facebook ของคุณยังไม่เคยถูกใช้บนระบบ, คุณต้องการสมัครสมาชิกใหม่ด้วย Facebook นี้หรือไม่?";

    public static final String TXT_FB_CONNECT_ALREADY_MATCHED = "Your account have already linked with Facebook";
    public static final String TXT_FB_CONNECT_SUCCESS = "Your account have been successfully linked with Facebook. "
            + "Now, you can login using Facebook Login feature";
    public static final String TXT_FB_CONNECT_REDUNDANT_FB_ID = "Your Facebook account was already used, Please login to other Facebook account and try again";
    public static final String TXT_FB_CONNECT_ERROR_HEADER = "Facebook Linking Problem";
    public static final String TXT_FB_HEADER = "Facebook Info.";
    public static final String TXT_FB_INVALID_TOKEN = "No Facebook Information (token) Found !";
    public static final String TOAST_TXT_FB_OPEN_SESSION_ERROR = "Facebook connection error - please try again later.\n"
            + "การติดต่อกับ facebook ขัดข้อง, กรุณาลองอีกครั้งภายหลัง";

    /**
     * Listener given to every open request built in this class; it passes an opened session on
     * once per open, and a non-open state only when it carries an exception.
     */
    public static Session.StatusCallback callback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (session.isOpened()) {
                // isCallback is cleared again whenever the session is not open, so only the first
                // opened-session notification of each open reaches onSessionStateChange. Repeated
                // opened notifications are ignored here.
                if (!isCallback) {
                    FacebookManager.onSessionStateChange(session, state, exception);
                    GlobalVariables.logWarning();
                    isCallback = true;
                }
            } else {
                isCallback = false;
                if (exception != null) {
                    FacebookManager.onSessionStateChange(session, state, exception);
                }
            }
        }
    };

    /**
     * Stops at the first element missing from superset; an empty subset returns true. For example,
     * [email] against [public_profile, email] gives true.
     */
    public static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a fresh Session and opens it for reading with the given permissions and callback when
     * it has loaded a cached token or allowLoginUI is true; otherwise it returns null and does not
     * make it active. Every call in this class passes true.
     */
    @SuppressWarnings("deprecation")
    private static Session openActiveSession(Activity activity,
                                             boolean allowLoginUI,
                                             Session.StatusCallback callback,
                                             List<String> permissions) {
        Session.OpenRequest openRequest = null;
        openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
        Session session = new Session.Builder(activity).build();
        GlobalVariables.logWarning();

        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            GlobalVariables.logWarning();
            // Made active before opening so that, when the callback fires,
            // Session.getActiveSession() in onSessionStateChange returns this session and its
            // token.
            Session.setActiveSession(session);
            session.openForRead(openRequest);
            return session;
        }
        return null;
    }

    /**
     * Runs on a worker thread: shows a loading dialog on the UI thread, posts the Graph rating URL
     * (its answer is only logged), then presents an Open Graph books.reads action for the book, or
     * offers to install or update the Facebook app. caller must be an ASKActivity, because it is
     * cast inside the thread.
     */
    private static void doShareBookOnFacebook(final Activity caller, final int book_id, final int rating, final UiLifecycleHelper uiHelper) {
        final String req_url = FacebookManager.getFacebookRatingRequestUrl(book_id, rating);
        new StringBuilder("do rate: ").append(rating).append("\n@: ").append(req_url);
        GlobalVariables.logVerbose();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ASKActivity askActivity = (ASKActivity)caller;
                caller.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        askActivity.showLoadingDialog(null,
                                "Connecting to Facebook",
                                "Connecting ... Please wait",
                                true, false);
                    }
                });
                // A failed rating POST is only printed; the share dialog below is still attempted.
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpPost post = new HttpPost(req_url);
                    HttpResponse response = client.execute(post);
                    String res = EntityUtils.toString(response.getEntity());
                    new StringBuilder("Status Code = ").append(response.getStatusLine().getStatusCode())
                            .append("\n entity = ").append(res);
                    GlobalVariables.logTrace();
                    if (response.getStatusLine().getStatusCode() == 200) {
                        new StringBuilder("http response: ").append(res);
                        GlobalVariables.logDebug();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                new StringBuilder("post Something > id = ").append(book_id);
                GlobalVariables.logTrace();
                // The action's "book" property is the book detail page, and previewPropertyName
                // names that same property, matching the "book" passed to the dialog builder.
                OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
                action.setProperty("book", AppConfig.bookDetailUrlPrefix + book_id);
                action.setProperty("previewPropertyName", "book");
                action.setType("books.reads");

                new StringBuilder("shared link = ").append(AppConfig.bookDetailUrlPrefix).append(book_id);
                GlobalVariables.logWarning();
                boolean canPresentShare = FacebookDialog.canPresentOpenGraphActionDialog(caller.getApplicationContext(),
                        FacebookDialog.OpenGraphActionDialogFeature.OG_ACTION_DIALOG);
                if (canPresentShare) {
                    FacebookDialog shareDialog = new FacebookDialog
                            .OpenGraphActionDialogBuilder(caller, action, "book")
                            .build();
                    // Tracking the dialog call lets uiHelper match the dialog's result when
                    // onActivityResult reaches it.
                    uiHelper.trackPendingDialogCall(shareDialog.present());
                } else {
                    final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                caller.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + FB_GOOGLE_PLAY_APP_NAME)), -1);
                            } catch (ActivityNotFoundException anfe) {
                                caller.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(FB_GOOGLE_PLAY_URL)), -1);
                            }
                        }
                    };
                    caller.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            askActivity.showAlertDialog("Facebook Sharing Failed!",
                                    "Your device have older version of Facebook App. or haven't installed yet." +
                                            " Do you want to install/update the Facebook Application?",
                                    okListener, null);
                        }
                    });
                }
                currentAction = NOP;
                // The loading dialog is dismissed on every path, including when the native dialog
                // could not be shown.
                caller.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        askActivity.dismissLoadingDialog();
                    }
                });
            }
        }).start();
    }

    private static String getFacebookRatingRequestUrl(int book_id, int rate) {
        String bookLink = AppConfig.bookDetailUrlPrefix + book_id;
        String link = null;
        try {
            link = URLEncoder.encode(bookLink, "utf-8");
            link = link.replace(".", "%2E");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = "https://graph.facebook.com/me/books.rates?" +
                "access_token=" + FacebookManager.getAccessToken()+"&method=POST" +
                "&rating%3Avalue=" + rate +
                "&rating%3Ascale=" + MAX_RATING_SCALE +
                "&book=" + link +
                "&scrape=true";
        return url;
    }

    /**
     * Must be called from the activity's onActivityResult. The SDK helper sees the result first so
     * it can finish the session or dialog; only an open-session result with RESULT_OK then resumes
     * currentAction with the stored fields.
     */
    public static void handleOnActivityResultByDefault(Activity activity, UiLifecycleHelper uiHelper, int requestCode, int resultCode, Intent data) {
        uiHelper.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FacebookManager.REQUEST_CODE_OPEN_SESSION && resultCode == activity.RESULT_OK) {
            FacebookManager.resumePendingTask(activity, link, book_name, book_id, rating, uiHelper);
        } // post action until granted
    }

    // default onSessionStateChange exception handler
    private static void onSessionStateChange(Session session, SessionState state, Exception exception) {
        new StringBuilder("FacebookManager.onSessionStateChange: ").append(state.toString())
                .append((Session.getActiveSession()==null)? " null" : " not null");
        GlobalVariables.logDebug();
        new StringBuilder("FacebookManager.onSessionStateChange: ").append(state.toString()).append(" token = '")
                .append(session.getAccessToken()).append("'");
        GlobalVariables.logDebug();

        // With no active session, another one is opened for the stored caller, which may still be
        // null.
        if (Session.getActiveSession() == null) {
            openFacebookSession(caller, cacheUiHelper);
        }

        // On OPENED the token is cached, and a waiting login is sent to the server once, because
        // isLogingIn is cleared right after.
        if (state.equals(SessionState.OPENED)) {
            accessToken = Session.getActiveSession().getAccessToken();
            if (isLogingIn && caller != null) {
                onAccessTokenReady(caller, accessToken);
                isLogingIn = false;
            }
        } else if (state.isClosed()){
            if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
        }

        // On an exception the session is closed and the failure reaches the activity as
        // {"status":{"success":false,"message":...}}. The key is the login or linking key when one
        // of those actions is running and "FacebookManager" otherwise, so the activity's normal
        // response handler deals with it.
        if (exception != null) {
            new StringBuilder("action ").append(currentAction).append(" >> ").append(exception.toString());
            GlobalVariables.logError();

            if (Session.getActiveSession() != null) {
                Session.getActiveSession().close();
            }
            if (caller != null) {
                try {
                    JSONObject status = new JSONObject();
                    status.put("success", false);
                    status.put("message", exception.getMessage());

                    JSONObject response = new JSONObject();
                    response.put("status", status);

                    String connectionKey = "FacebookManager";
                    if (currentAction == FB_LOGIN) {
                        connectionKey = FB_LOGIN_CONNECTION_KEY;
                    } else if (currentAction == FB_LINKING) {
                        connectionKey = FB_LINKING_CONNECTION_KEY;
                    }
                    caller.getASKAsyncTaskFinishedResponseString(connectionKey, response.toString());
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } else {
                new StringBuilder("onSessionStateChange exception when no caller:").append(exception.getMessage());
                GlobalVariables.logWarning();
            }

        }
    }

    /**
     * Sends userLoginStartFB through HttpRequestTask with device data, the Facebook token and app
     * identifiers; the answer arrives later at caller under FB_LOGIN_CONNECTION_KEY. The device
     * UUID is filled in on first use.
     */
    public static void onAccessTokenReady(ASKActivity caller, String accessToken) {
        String connection_key = FB_LOGIN_CONNECTION_KEY;
        String connection_module = "Users";
        String connection_method = "userLoginStartFB";
        String connection_string = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
        if (GlobalVariables.deviceUuid == null) {
            GlobalVariables.deviceUuid = GlobalVariables.getDeviceUuid(caller);
        }

        UUID deviceUuid = GlobalVariables.deviceUuid;
        MD5 md5 = new MD5();
        try {
            md5.a(deviceUuid.toString(), null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String device_id = md5.b();
        String device_name = android.os.Build.MODEL;

        // app_ver stays an empty string when the package lookup fails.
        String app_ver = "";
        try {
            PackageInfo pInfo = caller.getPackageManager().getPackageInfo(caller.getPackageName(), 0);
            app_ver = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        JSONObject jsonObjSend = new JSONObject();
        try {
            jsonObjSend.put("device_id",device_id);
            jsonObjSend.put("device_name",device_name);
            jsonObjSend.put("facebook_token", accessToken);
            jsonObjSend.put("app_id",AppConfig.appCode);
            jsonObjSend.put("app_type_id",AppConfig.storeType);
            jsonObjSend.put("app_ver", ""+app_ver);
            jsonObjSend.put("app_platform", "AND");
            jsonObjSend.put("push_device_token", GlobalVariables.userProfile.note);
            new StringBuilder("userLoginStartFB jsonObjSend ").append(jsonObjSend.toString(2));
            GlobalVariables.logTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        }
        // The final false argument is passed to HttpRequestTask as given; the request runs
        // asynchronously, so this method returns before the server answers.
        new HttpRequestTask(connection_key, connection_module, connection_method, jsonObjSend, caller,false).execute(connection_string);
    }

    /**
     * Stores book_id and rating first so they can be replayed. With an open session and a token it
     * shares at once. A closed session is cleared and replaced, so the share resumes through
     * handleOnActivityResultByDefault. A session that is neither open nor closed is opened with a
     * plain request that has no permissions or callback.
     */
    public static void shareBookOnFacebook(Activity activity, final int book_id, final int rating, UiLifecycleHelper uiHelper) {
        currentAction = SHARE_BOOK;
        FacebookManager.book_id = book_id;
        FacebookManager.rating = rating;
        if (Session.getActiveSession() == null) {
            GlobalVariables.logDebug();
        } else {
            new StringBuilder("share book - state = ").append(Session.getActiveSession().getState().toString())
                    .append("\ncache token = ").append(FacebookManager.getAccessToken());
            GlobalVariables.logDebug();
        }
        if (Session.getActiveSession() != null) {
            if (FacebookManager.getAccessToken() != null && Session.getActiveSession().isOpened()) {
                doShareBookOnFacebook(activity, book_id, rating, uiHelper);
            } else {
                if (Session.getActiveSession().isClosed()) {
                    Session.getActiveSession().closeAndClearTokenInformation();
                    Session.setActiveSession(null);
                    openFacebookSession(activity, uiHelper);
                } else if (!Session.getActiveSession().isOpened()) {
                    Session.getActiveSession().openForRead(new Session.OpenRequest(activity));
                }
            }
        } else {
            openFacebookSession(activity, uiHelper);
        }
    }

    /**
     * Returns false only when the session is already open but has no token; otherwise it returns
     * true and the result comes later, from the server answer or the session callback. An existing
     * token is sent to the server straight away.
     */
    public static boolean loginWithFacebook(ASKActivity caller, UiLifecycleHelper uiHelper) {
        GlobalVariables.logTrace();
        if (Session.getActiveSession() == null) {
            openFacebookSession(caller, cacheUiHelper);
        }
        currentAction = FB_LOGIN;
        String accessToken = Session.getActiveSession().getAccessToken();
        new StringBuilder("loginWithFacebook access token = ").append(accessToken);
        GlobalVariables.logInfo();
        if (accessToken == null || "".equals(accessToken)) {
            // Stored so that onSessionStateChange can report failures of this login to the same
            // activity.
            FacebookManager.caller = caller;
            if (!Session.getActiveSession().isOpened()) {
                GlobalVariables.logTrace();
                openFacebookSession(caller, uiHelper);
            } else {
                return false; // session is opened;
            }
        } else {
            onAccessTokenReady(caller, accessToken);
        }
        return true; // allow callback;
    }

    /**
     * Links the signed-in app account to Facebook. With a token it sends the request at once. A
     * closed session is cleared and reopened, and the link then resumes through the FB_LINKING
     * case of resumePendingTask. Otherwise the existing session is opened for read with the
     * callback, after caller and cacheUiHelper are stored.
     */
    public static void matchWithFacebookAccount(ASKActivity caller, UiLifecycleHelper uiHelper) {
        currentAction = FB_LINKING;
        if (Session.getActiveSession() == null) {
            openFacebookSession(caller, cacheUiHelper);
        }
        String accessToken = Session.getActiveSession().getAccessToken();
        if (accessToken == null || "".equals(accessToken)) {
            GlobalVariables.logInfo();
            if (Session.getActiveSession().isClosed()) {
                GlobalVariables.logInfo();
                if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
                Session.setActiveSession(null);
                openFacebookSession(caller, uiHelper);
            } else if (!Session.getActiveSession().isOpened()) {
                GlobalVariables.logInfo();
                GlobalVariables.logTrace();
                FacebookManager.caller = caller;
                // link is cleared so that no earlier shared link stays stored while linking runs.
                FacebookManager.link = null;
                FacebookManager.cacheUiHelper = uiHelper;
                Session.getActiveSession().openForRead(new Session.OpenRequest(FacebookManager.caller)
                        .setPermissions(Arrays.asList("user_friends", "public_profile", "email"))
                        .setCallback(callback));
                // Do nothing. waiting for access token after openning session and callback received.
            }
        } else {
            GlobalVariables.logInfo();
            doMatchWithFacebook(caller);
        }
    }

    public static JSONObject getFBUserProfile() {
        return null;
    }

    public static void rateBookOnFacebook(Activity activity, int book_id, UiLifecycleHelper uiHelper) {
        currentAction = RATE_BOOK;
    }

    /**
     * Stores the share inputs, then only checks for a token, not for an open session. Without a
     * token, a closed session is cleared and reopened, and a session that is not yet open is
     * opened with permissions and the callback. With a token it shares at once.
     */
    public static void shareLinkOnFacebook(Activity activity, String link, String book_name, int book_id, UiLifecycleHelper uiHelper) {
        currentAction = SHARE_LINK;
        FacebookManager.link = link;
        FacebookManager.book_name = book_name;
        FacebookManager.book_id = book_id;
        new StringBuilder("link shared = ").append(link).append(" Session.getActiveSession() = ")
                .append(Session.getActiveSession());
        GlobalVariables.logWarning();
        if (Session.getActiveSession() != null) {
            new StringBuilder("FacebookManager.getAccessToken() = ").append(FacebookManager.getAccessToken())
                    .append(" !Session.getActiveSession().isOpened() = ").append(!Session.getActiveSession().isOpened());
            GlobalVariables.logInfo();
            if (FacebookManager.getAccessToken() == null) {
                if (Session.getActiveSession().isClosed()) {
                    Session.getActiveSession().closeAndClearTokenInformation();
                    Session.setActiveSession(null);
                    openFacebookSession(activity, uiHelper);
                } else {
                    if (!Session.getActiveSession().isOpened()) {
                        Session.getActiveSession().openForRead(new Session.OpenRequest(activity)
                                .setPermissions(Arrays.asList("user_friends", "public_profile", "email"))
                                .setCallback(callback));
                    }
                }
            } else {
                FacebookManager.doShareLinkOnFacebook(activity, link, book_name, book_id, uiHelper);
            }
        } else {
            openFacebookSession(activity, uiHelper);
        }
    }

    /**
     * Any NullPointerException thrown while building or opening the session is treated as an
     * outdated or missing Facebook app and turns into the install/update prompt; caller must be an
     * ASKActivity for that cast.
     */
    private static void openFacebookSession(Activity caller, UiLifecycleHelper uiHelper) {
        GlobalVariables.logTrace();
        if (Session.getActiveSession() == null) {
            GlobalVariables.logInfo();
            try {
                Session session = openActiveSession(caller, true, callback, Arrays.asList("user_friends", "public_profile", "email"));
                Session.setActiveSession(session);
            } catch (NullPointerException ne) {
                new StringBuilder("old version of facebook detected: ").append(ne.toString());
                GlobalVariables.logError();
                showAlertOnOlderVersionOfFacebook((ASKActivity)caller);
            }
        }
        // This runs only when a session was already active and is not in
        // CREATED_TOKEN_LOADED. In that case a further session is built and made active.
        else if (Session.getActiveSession() != null && !Session.getActiveSession().getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            GlobalVariables.logInfo();
            try {
                Session session = openActiveSession(caller, true, callback, Arrays.asList("user_friends", "public_profile", "email"));
                Session.setActiveSession(session);
            } catch (NullPointerException ne) {
                new StringBuilder("old version of facebook detected: ").append(ne.toString());
                GlobalVariables.logError();
                showAlertOnOlderVersionOfFacebook((ASKActivity)caller);
            }
        }
    }

    /**
     * Closes the session and clears its cached token but keeps it as the active session, so later
     * checks find a closed session rather than null.
     */
    public static void clearAndRemoveActiveSession() {
        GlobalVariables.logVerbose();

        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
    }

    /**
     * Requires an active session; unlike clearAndRemoveActiveSession it does not check for null.
     */
    public static void clearFacebookSessionInformation() {
        Session.getActiveSession().closeAndClearTokenInformation();
    }

    /**
     * Sends userMatchUserToFB with the app's user token and the Facebook token; a null or empty
     * Facebook token shows the generic error dialog and sends nothing.
     */
    @SuppressWarnings("deprecation")
    private static void doMatchWithFacebook(ASKActivity caller) {
        GlobalVariables.logDebug();
        if (Session.getActiveSession() == null) {
            openFacebookSession(FacebookManager.caller, cacheUiHelper);
        }
        String connection_module = "Users";
        String connection_method = "userMatchUserToFB";
        String connection_string="https://"+AppConfig.serverHost+"/private/meb/api/released/index.php";
        String access_token = Session.getActiveSession().getAccessToken();
        if (access_token == null) {
            showDefaultErrorDialog(caller);
            return;
        } else if (access_token.length() <= 0) {
            showDefaultErrorDialog(caller);
            return;
        }
        JSONObject jsonObjSend = new JSONObject();
        try {
            // The server's "token" field is taken from GlobalVariables.userProfile.filePath and is
            // separate from facebook_token.
            jsonObjSend.put("token", GlobalVariables.userProfile.filePath);
            jsonObjSend.put("facebook_token", access_token);
            jsonObjSend.put("app_id",AppConfig.appCode);
            jsonObjSend.put("app_type_id",AppConfig.storeType);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        // The connection key passed here is the method name, which equals
        // FB_LINKING_CONNECTION_KEY, so the answer reaches the same handler as linking errors.
        new HttpRequestTask(connection_method, connection_module, connection_method, jsonObjSend, caller,false).execute(connection_string);
    }

    /**
     * Shares a link with the native share dialog when the installed Facebook app supports it;
     * otherwise it shows the install/update prompt, which requires caller to be an ASKActivity.
     * Both share branches do their network work on a new thread.
     */
    public static void doShareLinkOnFacebook(final Activity caller, final String link, final String book_name, final int book_id, final UiLifecycleHelper uiHelper) {
        FacebookDialog shareDialog;
        boolean canPresentShare = FacebookDialog.canPresentShareDialog(caller.getApplicationContext(),
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
        FacebookDialog.ShareDialogBuilder builder;
        if (canPresentShare) {
            GlobalVariables.logInfo();
            if ("NIP".equals(AppConfig.vendorCode)) {
                // resolve the redirect target of the link before sharing it
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
                            conn.setConnectTimeout(30000);
                            // Redirects are not followed automatically, so the Location header of
                            // the first response is read as the address to share.
                            conn.setInstanceFollowRedirects(false);

                            conn.connect();
                            String newUrl = conn.getHeaderField("Location");
                            conn.disconnect();
                            FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(caller)
                                    .setLink(newUrl)
                                    .setCaption(book_name)
                                    .setName(book_name)
                                    .setPicture(FacebookManager.getThumbnailUrl(book_id));
                            FacebookDialog shareDialog = builder.build();
                            uiHelper.trackPendingDialogCall(shareDialog.present());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(caller)
                                    .setLink(link)
                                    .build();
                            uiHelper.trackPendingDialogCall(shareDialog.present());
                        }
                    }
                };
                new Thread(r).start();
            } else {
                // getThumbnailUrl makes a blocking server round trip, with 30 s connect and read
                // timeouts, so it runs on its own thread and the dialog is built on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String picture = FacebookManager.getThumbnailUrl(book_id);
                        caller.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(caller)
                                        .setLink(link)
                                        .setCaption(book_name)
                                        .setName(book_name)
                                        .setPicture(picture)
                                        .build();
                                uiHelper.trackPendingDialogCall(shareDialog.present());
                            }
                        });
                    }
                }).start();
            }
        } else {
            showAlertOnOlderVersionOfFacebook((ASKActivity)caller);
        }
        // Reset right after starting. In both share branches this happens before the background
        // thread has presented the dialog.
        currentAction = NOP;
    }

    /**
     * Does nothing for a null caller. The OK button opens the store, and the negative request code
     * means no result returns to onActivityResult.
     */
    private static void showAlertOnOlderVersionOfFacebook(final ASKActivity caller) {
        if (caller != null) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            caller.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + FacebookManager.FB_GOOGLE_PLAY_APP_NAME)), -1);
                        } catch (ActivityNotFoundException anfe) {
                            caller.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(FacebookManager.FB_GOOGLE_PLAY_URL)), -1);
                        }
                    }
                };
                caller.showAlertDialog("Facebook Error!",
                        "Your device have older version of Facebook App. or haven't installed yet." +
                                " Do you want to install/update the Facebook Application?",
                        okListener, null);
        }
    }

    /**
     * Uses the two-argument showAlertDialog, which takes no click listener.
     */
    private static void showDefaultErrorDialog(ASKActivity caller) {
        ASKActivity askActivity = caller;
        askActivity.showAlertDialog("Facebook Error!","Something went wrong while connecting to facebook. Please try again later.");
    }

    /**
     * Replays the action recorded in currentAction with the given inputs; NOP, FB_LOGIN and
     * RATE_BOOK do nothing here.
     */
    public static void resumePendingTask(Activity caller, String link, String book_name, int book_id, int rating, UiLifecycleHelper uiHelper) {
        GlobalVariables.logError();
        switch (currentAction) {
            case SHARE_BOOK:
                doShareBookOnFacebook(caller, book_id, rating, uiHelper);
                break;
            case SHARE_LINK:
                doShareLinkOnFacebook(caller, link, book_name, book_id, uiHelper);
                break;
            case FB_LINKING:
                final Activity callerFinal = caller;
                // The Handler binds to the calling thread's Looper, so this must run on a thread
                // that has one, such as the main thread that delivers onActivityResult; linking
                // starts 500 ms later.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doMatchWithFacebook((ASKActivity) callerFinal);
                    }
                }, 500);
                break;
        }
    }

    /**
     * Returns the charset parameter of the first element of the Content-Type header. For example,
     * "application/json; charset=ISO-8859-1" gives "ISO-8859-1". It returns null when the header,
     * its elements or the parameter are missing, and the entity itself must not be null.
     */
    private static String getContentCharSet(final HttpEntity entity) {
        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    /**
     * Blocking POST whose form fields are api, method and data (the JSON text). timeOut, in
     * milliseconds, is used for both the connect and the read timeout. Returns the body, or "" on
     * any failure.
     */
    public static String connectToServerSynchronousMethod(String connectionString, String connectionModule, String connectionMethod, JSONObject jsonObjSend, int timeOut) {
        String result;
        InputStream inputStream = null;
        result = "";
        // Allowing everything in the thread's StrictMode policy lets this network call run on
        // whichever thread calls it, including the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        final HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
        HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpPost httppost = new HttpPost(connectionString);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("api", connectionModule));
            nameValuePairs.add(new BasicNameValuePair("method", connectionMethod));
            nameValuePairs.add(new BasicNameValuePair("data", jsonObjSend.toString()));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        try {
            HttpResponse response = httpclient.execute(httppost);
            String contentCharSet = getContentCharSet(response.getEntity());
            // UTF-8 is used when the server declares no charset.
            if (contentCharSet == null) contentCharSet = "UTF-8";
            inputStream = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, contentCharSet), 8192);
            String line = null;
            // Lines are joined without separators, so a body "{"a":" followed by "1}" becomes
            // {"a":1}.
            while ((line = reader.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new StringBuilder("exception: ").append(e.getMessage());
            GlobalVariables.logError();
            new StringBuilder("exception: ").append(e.toString());
            GlobalVariables.logError();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            // The client is built for this single call, so its connection manager is shut down on
            // every path.
            httpclient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Asks the server (MyBook, getBookThumbnailLink) for the small thumbnail of the book, waiting
     * up to 30 s. It returns the "link" value, or null when the answer is empty, is not JSON or
     * has no link.
     */
    private static String getThumbnailUrl(int book_id) {
        JSONObject jsonObjSend = new JSONObject();
        try {
            jsonObjSend.put("size", "small");
            jsonObjSend.put("book_id", book_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String res = FacebookManager.connectToServerSynchronousMethod(
                "https://"+AppConfig.serverHost+"/private/meb/api/released/index.php",
                "MyBook",
                "getBookThumbnailLink",
                jsonObjSend,
                30000);
        new StringBuilder("response: on thumb: ").append(res);
        GlobalVariables.logTrace();
        String link = null;
        try {
            JSONObject response = new JSONObject(res);
            link = response.optString("link", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new StringBuilder("link = ").append(link);
        GlobalVariables.logTrace();
        return link;
    }
}
