/*
 * Posts to a Facebook data url in the background, then turns the JSON reply into a sign-up for a
 * new account. onPostExecute stores the reply's fields in the activity's pending fields and builds
 * a createUserWithVerify request with a generated password and verify code. It sends that request
 * through HttpRequestTask to apiUrlHttps. A reply with no email skips sign-up and calls
 * finishLogin, while a null reply or malformed JSON ends in an alert.
 */
package com.belroto.meb;

import android.os.AsyncTask;

import com.twmacinta.util.MD5;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Crypto;
import unnamed.HttpRequestTask;
import unnamed.StringUtils;

final class FacebookSignupTask extends AsyncTask
{
    private AskbookandroidActivity activity = null;
    private String url = null;
    
    FacebookSignupTask(final AskbookandroidActivity activity, final String url) {
        this.activity = activity;
        this.url = url;
    }
    
    /**
     * Shows the loading dialog before the request. Returns the body only for status 200 and null
     * otherwise, and the finally block shuts the client down on every path.
     */
    private String postToUrl() {
        this.activity.showLoadingDialog("Meb", "Retrieving user data from facebook");
        final DefaultHttpClient client = new DefaultHttpClient();
        try {
            final HttpResponse response = client.execute(new HttpPost(this.url));
            if (response.getStatusLine().getStatusCode() == 200) {
                final String responseBody = EntityUtils.toString(response.getEntity());
                new StringBuilder("http response: ").append(responseBody);
                GlobalVariables.stubHookO();
                return responseBody;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            client.getConnectionManager().shutdown();
        }
        return null;
    }
    
    protected final Object doInBackground(final Object[] array) {
        return this.postToUrl();
    }
    
    protected final void onPostExecute(final Object o) {
        final String s = (String)o;
        super.onPostExecute(s);
        if (s == null) {
            this.activity.showAlertMessage("เกิดข้อผิดพลาดขึ้นระหว่างการเชื่อมต่อ facebook กรุณาลองใหม่อีกครั้ง");
        }
        else {
            try {
                final JSONObject jsonObject = new JSONObject(s);
                // The keys land in differently named fields: pendingEmail holds id,
                // pendingUsername email, pendingFirstName username, pendingLastName gender,
                // pendingDisplayName birthday, pendingCustomerId first_name and pendingToken
                // last_name. The code below reads them with these meanings.
                this.activity.pendingEmail = jsonObject.optString("id", "");
                this.activity.pendingUsername = jsonObject.optString("email", "");
                this.activity.pendingFirstName = jsonObject.optString("username", "");
                this.activity.pendingLastName = jsonObject.optString("gender", "");
                this.activity.pendingDisplayName = jsonObject.optString("birthday", "");
                this.activity.pendingCustomerId = jsonObject.optString("first_name", "");
                this.activity.pendingToken = jsonObject.optString("last_name", "");
                // Without a Facebook email no account is created, and finishLogin is called
                // instead.
                if (this.activity.pendingUsername == null || "".equals(this.activity.pendingUsername)) {
                    this.activity.finishLogin();
                }
                else {
                    new StringBuilder("fb_id = ").append(this.activity.pendingEmail).append("\nfb_email = ").append(this.activity.pendingUsername).append("\nfb_username = ").append(this.activity.pendingFirstName).append("\nfb_first_name = ").append(this.activity.pendingCustomerId);
                    GlobalVariables.stubHookN();
                    String string = "";
                    try {
                        // display_name is the first name followed by Crypto.encrypt of the current
                        // formatted time; if encrypt throws IOException, display_name stays an
                        // empty string.
                        string = String.valueOf(this.activity.pendingCustomerId) + Crypto.encrypt(GlobalVariables.formatDateTime(Calendar.getInstance().getTime()).getBytes());
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    final JSONObject jsonObject2 = new JSONObject();
                    try {
                        // The Facebook email is sent as both username and email.
                        jsonObject2.put("username", (Object)this.activity.pendingUsername);
                        jsonObject2.put("email", (Object)this.activity.pendingUsername);
                        jsonObject2.put("display_name", (Object)string);
                        jsonObject2.put("firstname", (Object)this.activity.pendingCustomerId);
                        jsonObject2.put("lastname", (Object)this.activity.pendingToken);
                        jsonObject2.put("news_letter", 1);
                        this.activity.facebookSignupPending = true;
                        if (this.activity.pendingEmail != null) {
                            // A missing id arrives from optString as an empty string, so
                            // facebook_id is still sent, just empty.
                            jsonObject2.put("facebook_id", (Object)this.activity.pendingEmail);
                        }
                        final Date time = new Date();
                        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                        final MD5 md5 = new MD5();
                        // the random part keeps the generated password unpredictable
                        md5.Update(String.valueOf(this.activity.pendingEmail) + "meb_fb" + simpleDateFormat.format(time) + new BigInteger(130, new SecureRandom()).toString(32));
                        // The password is the MD5 hex of id, "meb_fb", the formatted time and a
                        // random 130-bit number in base 32. Because of the random part it cannot
                        // be rebuilt, so pendingPassword below keeps the only copy.
                        final String hashedPassword = md5.asHex();
                        jsonObject2.put("password", (Object)hashedPassword);
                        // verify_code is md5Hex of the lowercased concatenation of email, hashed
                        // password and a fixed suffix; changing that order or dropping the
                        // lowercase step changes the code.
                        jsonObject2.put("verify_code", (Object)GlobalVariables.md5Hex((String.valueOf(this.activity.pendingUsername) + hashedPassword + "verify-secret-placeholder").toLowerCase()));
                        this.activity.pendingPassword = hashedPassword;
                        final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MM/dd/yyyy");
                        final SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat("yyyy-MM-dd");
                        Date parse = null;
                        try {
                            // The birthday is expected as MM/dd/yyyy, so "07/25/1990" becomes
                            // "1990-07-25". On ParseException, parse stays null and the raw string
                            // is kept.
                            parse = simpleDateFormat2.parse(this.activity.pendingDisplayName);
                        }
                        catch (ParseException e2) {
                            e2.printStackTrace();
                        }
                        new StringBuilder("before parse fb_birthday = ").append(this.activity.pendingDisplayName);
                        GlobalVariables.stubHookI();
                        if (parse != null) {
                            this.activity.pendingDisplayName = simpleDateFormat3.format(parse);
                        }
                        new StringBuilder("after parsed fb_birthday = ").append(this.activity.pendingDisplayName);
                        GlobalVariables.stubHookI();
                        // The date built here from 1986 and a padded month and day of 1 is
                        // compared with the birthday, and a birthday equal to it is left out of
                        // the request. An unparsed raw birthday does not match it and is sent as
                        // is.
                        final String string2 = "1986-" + StringUtils.padLeft(Integer.toString(1), 2, "0") + "-" + StringUtils.padLeft(Integer.toString(1), 2, "0");
                        if (!this.activity.pendingDisplayName.contentEquals(string2)) {
                            jsonObject2.put("birthday", (Object)this.activity.pendingDisplayName);
                        }
                        jsonObject2.put("gender", (Object)this.activity.pendingLastName);
                        // Sends the request to apiUrlHttps under the key "createUser" with the
                        // activity passed in. facebookSignupPending was already set to true
                        // earlier in this block, so it stays true even if a later put throws.
                        new HttpRequestTask("createUser", "Users", "createUserWithVerify", jsonObject2, this.activity, false).execute(AskbookandroidActivity.apiUrlHttps);
                    }
                    catch (JSONException e3) {
                        // A JSONException while building the body leaves the request unsent and
                        // shows no alert.
                        e3.printStackTrace();
                    }
                }
            }
            catch (JSONException e4) {
                e4.printStackTrace();
                // Of the failures handled here, malformed reply JSON is the only one that also
                // dismisses the loading dialog before the alert.
                this.activity.dismissLoadingDialog();
                this.activity.showAlertMessage("เกิดข้อผิดพลาดขึ้นระหว่างการเชื่อมต่อ facebook กรุณาลองใหม่อีกครั้ง");
            }
        }
    }
}
