/*
 * Fetches a Facebook profile as JSON from the given url off the UI thread, then fills the
 * CreateUserActivity sign-up form with it. The background step returns the response body or null.
 * On null, onPostExecute shows an alert and finishes the activity. Otherwise it copies id, email,
 * gender, birthday and names into the activity's fields and reshapes the form, hiding the
 * password, confirm, first-name and last-name rows so that username, display name, email, birthday
 * and gender remain.
 */
package com.belroto.meb;

import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class FacebookProfileTask extends AsyncTask<Void, Void, String> {
    private CreateUserActivity activity;
    private String url;

    /**
     * str is the full address that is posted to; no parameters are added to it later.
     */
    FacebookProfileTask(CreateUserActivity self, String str) {
        super();
        this.activity = self;
        this.url = str;
    }

    @Override
    protected final String doInBackground(Void... params) {
        String request = requestFacebookProfile();
        return request;
    }

    /**
     * Returns the body only for status 200; any other status, or an IOException, gives null, which
     * onPostExecute treats as a failed Facebook connection.
     */
    private String requestFacebookProfile() {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost httppost = new HttpPost(this.url);
            HttpResponse httpResponse = client.execute(httppost);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                new StringBuilder().append("http response: ").append(response);
                GlobalVariables.stubHookO();
                return response;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return of the body, so each call shuts down
            // its own client's connections.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected final void onPostExecute(String response) {
        super.onPostExecute(response);
        if (response == null) {
            this.activity.showAlertMessage("เกิดข้อผิดพลาดขึ้นระหว่างการเชื่อมต่อ facebook กรุณาลองใหม่อีกครั้ง");
            this.activity.finish();
            return;
        }
        try {
            JSONObject job = new JSONObject(response);
            // optString with an empty default turns a missing key into an empty string, so the
            // contains and equals checks below work on a string even when Facebook leaves a field
            // out.
            this.activity.facebookId = job.optString("id", "");
            this.activity.facebookEmail = job.optString("email", "");
            String name = job.optString("username", "");
            this.activity.facebookGender = job.optString("gender", "");
            this.activity.facebookBirthday = job.optString("birthday", "");
            this.activity.facebookFirstName = job.optString("first_name", "");
            this.activity.facebookLastName = job.optString("last_name", "");
            this.activity.resetButton.setEnabled(false);
            // Username, display name and first name all take the Facebook first name, and email
            // stays enabled while both password fields are cleared and disabled.
            this.activity.usernameEditText.setText(this.activity.facebookFirstName);
            this.activity.passwordEditText.setText("");
            this.activity.confirmPasswordEditText.setText("");
            this.activity.passwordEditText.setHint("<not require>");
            this.activity.confirmPasswordEditText.setHint("<not require>");
            this.activity.passwordEditText.setEnabled(false);
            this.activity.confirmPasswordEditText.setEnabled(false);
            this.activity.displayNameEditText.setText(this.activity.facebookFirstName);
            this.activity.emailEditText.setText(this.activity.facebookEmail);
            this.activity.emailEditText.setEnabled(true);
            this.activity.firstnameEditText.setText(this.activity.facebookFirstName);
            this.activity.lastnameEditText.setText(this.activity.facebookLastName);
            this.activity.passwordLabel.setVisibility(View.GONE);
            this.activity.passwordEditText.setVisibility(View.GONE);
            this.activity.confirmPasswordLabel.setVisibility(View.GONE);
            this.activity.confirmPasswordEditText.setVisibility(View.GONE);
            this.activity.firstNameLabel.setVisibility(View.GONE);
            this.activity.firstnameEditText.setVisibility(View.GONE);
            this.activity.lastNameLabel.setVisibility(View.GONE);
            this.activity.lastnameEditText.setVisibility(View.GONE);
            // Facebook birthday format is MM/dd/yyyy
            if (this.activity.facebookBirthday.contains("/")) {
                String[] date = this.activity.facebookBirthday.split("/");
                if (date.length == 3) {
                    // DatePicker months start at 0, so the month is lowered by one: "07/25/1990"
                    // splits into 07, 25 and 1990 and becomes updateDate(1990, 6, 25). A birthday
                    // with no slash, or not in exactly three parts, leaves the picker unchanged.
                    this.activity.birthdayDatePicker.updateDate(Integer.parseInt(date[2]), Integer.parseInt(date[0]) - 1, Integer.parseInt(date[1]));
                }
            }
            // Any gender other than exactly "male" or "female", including an empty one, checks the
            // not-specified button.
            if (this.activity.facebookGender.equals("male")) {
                this.activity.maleRadioButton.setChecked(true);
            } else if (this.activity.facebookGender.equals("female")) {
                this.activity.femaleRadioButton.setChecked(true);
            } else {
                this.activity.notSpecifyRadioButton.setChecked(true);
            }
        } catch (JSONException e) {
            // Only the JSONObject constructor in this block throws JSONException, so malformed
            // JSON leaves the form untouched and shows no alert.
            e.printStackTrace();
        }
    }
}
