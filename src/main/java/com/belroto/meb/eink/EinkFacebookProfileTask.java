/*
 * Fetches a Facebook profile as JSON from the given URL on a background thread and uses it to
 * prefill the activity's registration form. doInBackground returns the response body, or null on
 * any failure, and onPostExecute receives that value on the UI thread. A null result shows an
 * alert and finishes the activity. Otherwise the parsed values are stored in the activity's
 * facebook fields and copied into the form, and the password and name rows are hidden.
 */
package com.belroto.meb.eink;

import android.os.AsyncTask;
import android.view.View;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class EinkFacebookProfileTask extends AsyncTask
{
	 private EinkCreateUserActivity activity;
	 private String facebookUrl;
	 
	  EinkFacebookProfileTask(EinkCreateUserActivity activity,
			String facebookUrl) {
		
		this.activity = activity;
		this.facebookUrl = facebookUrl;
	}
	private String requestFacebookProfile(){
		// A new client is made for each call, and the finally block shuts down its connection
		// manager on every return path.
		HttpClient httpClient = new DefaultHttpClient();
		 try {
			 
				HttpPost httpPost = new HttpPost(facebookUrl);

				HttpResponse response = httpClient.execute(httpPost);

				// Any status other than 200 returns null, which is the same result as an
				// IOException.
				if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					String handledResponse = EntityUtils.toString(response.getEntity());
					new StringBuilder("http response: ").append(handledResponse);
					GlobalVariables.stubHookO();
					return handledResponse;
				}
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				httpClient.getConnectionManager().shutdown();
			} 
	 }

	@Override
	protected Object doInBackground(Object[] params) {
		 return requestFacebookProfile();
	}
	
	@Override
	protected void onPostExecute(Object result) {
		String jsonString = (String) result;
		super.onPostExecute(jsonString);

		if (jsonString == null) {
			activity.showAlertMessage("เกิดข้อผิดพลาดขึ้นระหว่างการเชื่อมต่อ facebook กรุณาลองใหม่อีกครั้ง");
			// The activity is closed right after the alert is requested.
			activity.finish();
			
		}else
		{
			//inform user about the facebook account
			try {
				JSONObject jsonObjRecv = new JSONObject(jsonString);
				
	            // optString turns each missing key into an empty string, so the checks below never
	            // see null.
	            activity.facebookId = jsonObjRecv.optString("id", "");
	            activity.facebookEmail = jsonObjRecv.optString("email", "");
	            activity.facebookUsername = jsonObjRecv.optString("username", "");
	            activity.facebookGender = jsonObjRecv.optString("gender", "");
	            activity.facebookBirthday = jsonObjRecv.optString("birthday", "");
	            activity.facebookFirstName = jsonObjRecv.optString("first_name", "");
	            activity.facebookLastName = jsonObjRecv.optString("last_name", "");
				
	            activity.resetButton.setEnabled(false);
	            // The Facebook email is used as both the username and the email.
	            activity.usernameEditText.setText(activity.facebookEmail);
	            
	            activity.passwordEditText.setText("");
	            activity.confirmPasswordEditText.setText("");
	            activity.passwordEditText.setHint("<not require>");
	            activity.confirmPasswordEditText.setHint("<not require>");
	            activity.passwordEditText.setEnabled(false);
	            activity.confirmPasswordEditText.setEnabled(false);
	            
	            activity.displayNameEditText.setText(activity.facebookUsername);
	            activity.emailEditText.setText(activity.facebookEmail);
	            activity.emailEditText.setTextColor(activity.getResources().getColor(R.color.app_theme_shelf_hint_color));
	            activity.emailEditText.setEnabled(false);
	            
	            activity.firstnameEditText.setText(activity.facebookFirstName);
	            activity.lastnameEditText.setText(activity.facebookLastName);
	            
	            // The first and last name fields were filled just above, and they keep those
	            // values while hidden.
	            activity.passwordLabel.setVisibility(View.GONE);
	            activity.passwordEditText.setVisibility(View.GONE);
	            activity.confirmPasswordLabel.setVisibility(View.GONE);
	            activity.confirmPasswordEditText.setVisibility(View.GONE);
	            
	            activity.firstNameLabel.setVisibility(View.GONE);
	            activity.firstnameEditText.setVisibility(View.GONE);
	            activity.lastNameLabel.setVisibility(View.GONE);
	            activity.lastnameEditText.setVisibility(View.GONE);
	            
	            // The birthday is expected as month/day/year, so "07/15/1990" gives
	            // updateDate(1990, 6, 15), with the month lowered by one because DatePicker months
	            // count from zero. Each part must parse as an integer.
	            if (activity.facebookBirthday.contains("/")) {
	            	String[] birthdayData = activity.facebookBirthday.split("/");
	            	if (birthdayData.length > 2) {
	            		activity.birthdayDatePicker.updateDate(Integer.parseInt(birthdayData[2]),Integer.parseInt(birthdayData[0])-1, Integer.parseInt(birthdayData[1]));
	            	}
	            }
	            
	            // Only an exact lowercase "male" or "female" matches, so an empty or any other
	            // value checks not-specified.
	            if (activity.facebookGender.equals("male")) {
	            	activity.maleRadioButton.setChecked(true);
	            }
	            else if (activity.facebookGender.equals("female")) {
	            	activity.femaleRadioButton.setChecked(true);
	            }
	            else {
	            	activity.notSpecifyRadioButton.setChecked(true);
	            }
                
			} catch (JSONException e) {
				// Only the JSONObject constructor can throw here, so a malformed body leaves the
				// fields and the form unchanged.
				e.printStackTrace();
			}
		}

	}
}
