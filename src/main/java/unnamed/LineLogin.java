/*
 * Logs the app user in with a LINE access token and sends that token to the app's server.
 * startLineLogin either reuses the token cached in lineAccessToken or runs the LINE auth flow
 * through ClientManager, stores the new token, then calls startLineUserLogin. startLineUserLogin
 * and matchLineUser each build a JSON body from the cached token, app code, app version and
 * profile fields, and post it to the same server endpoint through HttpRequestTask. showLineError
 * turns a failed LINE auth result into an alert on the calling activity.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.twmacinta.util.MD5;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class LineLogin {

    /**
     * Shared by all methods here: it is set only in the SUCCESS branch of the auth callback and
     * read by both server requests, and null or empty means no LINE login has succeeded yet in
     * this process.
     */
    static String lineAccessToken = null;

    public static void startLineLogin(Activity acId) {
        GlobalVariables.logInfo();
        // The activity must be an ASKActivity, or this cast throws ClassCastException before
        // anything else runs.
        ASKActivity startAcId = (ASKActivity) acId;

        // ClientManager must be initialized with the activity before getInstance() is used below.
        ClientManager.initialize(acId);

        if (lineAccessToken == null || "".equals(lineAccessToken)) {

            // The flag is fixed at false, so a successful login always continues with
            // startLineUserLogin.
            final boolean isCallBackForLogin = false; // ไม่เคยลอกอินไลน์มาก่อน

            GlobalVariables.logInfo();
            // The result arrives later through the callback, once the user finishes or leaves the
            // LINE flow, so nothing after this call can rely on the token yet.
            ClientManager.getInstance().getAuthManager().login(startAcId).setCallback(new LineAuthCallback() {

                @Override
                public void onResult(LineAuthResult result) {
                    switch (result.getResponseCode()) {
                        case SUCCESS:
                            LineAccessToken lineAccessToken = result.getAccessToken();
                            // The token has to be stored in the static field before the follow-up
                            // request runs, because both request builders read it from there.
                            LineLogin.lineAccessToken = lineAccessToken.accessToken;
                            new StringBuilder("getLineAccessToken = ").append(LineLogin.lineAccessToken);
                            GlobalVariables.logInfo();
                            if (isCallBackForLogin) {
                                LineLogin.matchLineUser(startAcId);
                            } else {
                                LineLogin.startLineUserLogin(startAcId);
                            }
                            break;

                        // A cancel only closes the loading dialog and shows no message.
                        case CANCELED:
                            startAcId.dismissLoadingDialog();
                            break;

                        // Every other response code closes the dialog and reports the error.
                        default:
                            startAcId.dismissLoadingDialog();
                            showLineError(result.getError(), startAcId);
                            break;
                    }
                }
            });

        } else {
            // A cached token skips the LINE UI and goes straight to the server request.
            startLineUserLogin(startAcId);
        }

    }

    /**
     * ฟังก์ชันจับคู่ ไลน์ เข้ากับ ดีจิตอล ยูเซอร์
     *
     * @param acId
     */
    public static void matchLineUser(ASKActivity acId) {
        // Uses the same endpoint as startLineUserLogin; only rest_api_key picks the server action.
        String REST_API_URL = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
        String rest_api_key = "userMatchLineToUser";
        GlobalVariables.logWarning();

        JSONObject jsonObjSend = new JSONObject();
        // The device UUID is fetched once and cached in GlobalVariables for later calls.
        if (GlobalVariables.deviceUuid == null) {
            GlobalVariables.deviceUuid = GlobalVariables.getDeviceUuid(acId);
        }
        UUID devicUuid = GlobalVariables.deviceUuid;
        /* udid */
        MD5 md5 = new MD5();
        try {
            md5.Update(devicUuid.toString(), null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String appUniqueACId = md5.asHex();
        /* device */
        String phoneModel = Build.MODEL;
        /* app_ver */
        String version = "";
        // If the package lookup fails, version stays empty and the request still goes out.
        try {
            PackageInfo pInfo = acId.getPackageManager().getPackageInfo(acId.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // Needs GlobalVariables.userProfile to be non-null; a null profile throws
            // NullPointerException, which the JSONException catch does not handle.
            jsonObjSend.put("token", GlobalVariables.userProfile.filePath);
            // On Android, put with a null value removes the key, so a missing token is left out of
            // the body rather than sent as null.
            jsonObjSend.put("line_access_token", lineAccessToken);
            jsonObjSend.put("app_id", AppConfig.appCode);
            // Concatenation turns a null versionName into the text "null".
            jsonObjSend.put("app_ver", "" + version);
            jsonObjSend.put("app_platform", "AND");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestTask getRestfulContent = new HttpRequestTask("userMatchLineToUser", "Users", rest_api_key, jsonObjSend, acId, false);
        getRestfulContent.execute(new String[]{REST_API_URL});
    }

    /**
     * Show line error
     *
     * @param e     line error
     * @param acId activity
     */
    public static void showLineError(Throwable e, ASKActivity acId) {
        // Anything other than a LineAuthException, including null, shows no alert at all.
        if (e instanceof LineAuthException) {
            LineAuthError error = ((LineAuthException) e).error;
            new StringBuilder("handlingLineError = ").append(error.toString());
            GlobalVariables.logInfo();

            switch (error) {
                case FAILED_START_LOGIN_ACTIVITY:
                    // Failed launching LINE application or WebLoginActivity
                    // (Activity may be null)
                    acId.showAlertMessage("Failed launching LINE application or WebLoginActivity (Activity may be null)");
                    break;
                // App-to-app and web login failures show the same message.
                case FAILED_A2A_LOGIN:
                    // LINE username or password incorect
                    acId.showAlertMessage("LINE username or password incorect");
                    break;
                case FAILED_WEB_LOGIN:
                    // LINE username or password incorect
                    acId.showAlertMessage("LINE username or password incorect");
                    break;
                // Other LINE errors add the exception message to the alert text.
                default:
                    acId.showAlertMessage("Un expected error occurred : " + e.getMessage());
                    break;
            }

        }
    }

    public static void startLineUserLogin(ASKActivity startAcId) {
        String REST_API_URL = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
        String rest_api_key = "userLoginStartByLine";

        JSONObject jsonObjSend = new JSONObject();
        /* device_id */
        if (GlobalVariables.deviceUuid == null) {
            GlobalVariables.deviceUuid = GlobalVariables.getDeviceUuid(startAcId);
        }
        UUID devicUuid = GlobalVariables.deviceUuid;
        /* udid */
        MD5 md5 = new MD5();
        try {
            md5.Update(devicUuid.toString(), null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // device_id is the hex MD5 of the UUID's string form, so the raw UUID is not sent.
        String appUniqueACId = md5.asHex();
        /* device */
        String phoneModel = Build.MODEL;
        /* app_ver */
        String version = "";
        try {
            PackageInfo pInfo = startAcId.getPackageManager().getPackageInfo(startAcId.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            jsonObjSend.put("device_id", appUniqueACId);
            jsonObjSend.put("device_name", phoneModel);
            jsonObjSend.put("line_access_token", lineAccessToken);
            jsonObjSend.put("app_id", AppConfig.appCode);
            jsonObjSend.put("app_ver", "" + version);
            jsonObjSend.put("app_platform", "AND");
            // Like the profile read in matchLineUser, this needs a non-null userProfile.
            jsonObjSend.put("push_device_token", GlobalVariables.userProfile.note);
            new StringBuilder("userLoginStartByLine jsonObjSend ").append(jsonObjSend.toString(2));
            GlobalVariables.logInfo();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestTask getRestfulContent = new HttpRequestTask("userLoginStartByLine", "Users", rest_api_key, jsonObjSend, startAcId, false);
        getRestfulContent.execute(new String[]{REST_API_URL});
    }

}
