/*
 * Builds a change-password screen and sends the request. onCreate picks a tablet or phone layout,
 * computes scale factors and, for some vendor codes, restyles labels, fields and the button. The
 * submit listener checks that all three fields are filled and that the new and confirmed passwords
 * match. It then shows a loading dialog and sends MD5-hashed passwords plus a token from the user
 * profile in a request tagged "changePassword". getASKAsyncTaskFinishedResponseString reacts to
 * that tag by parsing the status JSON, closing the dialog and either finishing the activity or
 * showing an alert per server message code, refocusing the field at fault.
 */
package com.belroto.meb;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;

public class ChangePasswordActivity extends ASKActivity {
	final static String apiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	private Typeface typeface = null;
	private RelativeLayout changePasswordLayout = null;
	private LinearLayout headerLayout = null;
	private TextView currentPasswordLabel = null;
	private TextView newPasswordLabel = null;
	private TextView confirmPasswordLabel = null;
	
	static {
		new StringBuilder("http://").append(AppConfig.serverHost).append("/private/meb/api/released/index.php");
	}
	
	/**
	 * Called with a task name and the raw response; only the "changePassword" task is handled
	 * here, and every call still reaches the superclass at the end.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(
	        String taskName, String responseString) {
	    
	    // Reloads the profile if it is missing, the same guard onCreate uses, so later requests
	    // can read the token from it.
	    if (GlobalVariables.userProfile == null) {
			LogD("ASKActivity","GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(ChangePasswordActivity.this);
		}
	    
	    JSONObject jsonObjRecv;
	    // Starts as false, so an empty response or a parse failure always takes the failure branch
	    // below.
	    Boolean success = new Boolean(false);
		String message = new String("");
		// A null or empty response counts as a timeout; for this task the final else then shows
		// "changing Password failed! : Connection timeout.".
		if (null == responseString || "".equals(responseString)) {
			message = "Connection timeout.";
		} 
		else {
			
			try {
				jsonObjRecv = new JSONObject( responseString);
				LogD("ChangePasswordActivity", (new StringBuilder("jsonObjRecv = "+jsonObjRecv.toString())).toString());
				// A missing "status" object or "message" throws JSONException, which turns the
				// message into "Data response error.". For example,
				// {"status":{"success":false,"message":"USERChangePassWrongConfirmPass"}} yields
				// success false and that message code.
				JSONObject status = jsonObjRecv.getJSONObject("status");
				message = status.getString("message");
				// The cast expects "success" to be a JSON boolean; another type such as 1 would
				// throw ClassCastException, which the JSONException catch does not cover.
				success = (Boolean) status.get("success");
				LogD("ChangePasswordActivity",(new StringBuilder("success = "+success)).toString());
				LogD("ChangePasswordActivity",(new StringBuilder("message = "+message)).toString());
			
			} catch (JSONException e) {
				e.printStackTrace();
				message = "Data response error.";
				success = false;
			}
		}
		
		if ("changePassword".equals(taskName)) {
			
			// On success the alert is shown, the loading dialog is closed and finish() leaves the
			// screen.
			if (success) {
				showAlertMessage("Changing Password is successful!");
				dismissLoadingDialog();
				finish();
			} else {
				if (message.equals("USERChangePassIncorrectOldPassword")) {
					// Captures the activity for the anonymous listener; after the alert is
					// dismissed, focus is cleared and requested again on the current-password
					// field.
					ChangePasswordActivity activity = this;
					showAlertDialog("changing Password failed!",
							"Incorrect old password. \n\n" +
							"รหัสผ่านเดิมไม่ถูกต้อง", 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									activity.passwordEditText.clearFocus();
									activity.passwordEditText.requestFocus();
								}
					});
				} else if (message.equals("USERChangePassWrongConfirmPass")) {
					ChangePasswordActivity activity = this;
					showAlertDialog("changing Password failed!", 
							"Your confirmed password is not matched."+"\n\n" +
							"ยืนยันรหัสผ่านใหม่ไม่ตรงกับรหัสผ่านใหม่",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									activity.confirmPasswordEditText.clearFocus();
									activity.confirmPasswordEditText.requestFocus();
								}
					});
				} else if (message.equals("USERChangePassInvalidToken") || message.equals("USERChangePassNotFoundUser")) {
					showAlertMessage("changing Password failed! : User's connection lost,please login again."+"\n\n "+"การเชื่อมต่อขัดข้อง กรุณา login ใหม่อีกครั้ง");
				
				} else {
					showAlertMessage("changing Password failed! : " + message);
				}
				// Reached by every failure branch, so the dialog opened on submit is always closed
				// when the request fails.
				dismissLoadingDialog();
			}
		}
	    super.getASKAsyncTaskFinishedResponseString(taskName,responseString);
	}

	/**
	 * Filled from the three fields on each submit tap, just before validation.
	 */
	String oldPassword = "";
	String newPassword = "";
	String confirmPassword = "";
	/**
	 * Scale factors set in onCreate; until then they stay at 1.
	 */
	private float baseScale = 1f;
	private float layoutScale = 1f;
	private float buttonTextScale = 1f;
	private float labelTextScale = 1f;
	private EditText passwordEditText;
	private EditText confirmPasswordEditText;
	private EditText newPasswordEditText;
	private Button submitButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if (GlobalVariables.isTablet(this)) {
			setContentView(R.layout.changepasswordlayouttablet);
		} else {
			setContentView(R.layout.changepasswordlayout);
		}
		
		if (GlobalVariables.userProfile == null) {
			LogD("ChangePasswordActivity","GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(ChangePasswordActivity.this);
		}
		
		// Only the regular typeface is kept; it is applied to the title, labels, fields and button
		// in the vendor theming branch.
		typeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
		Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);
		
		// On a tablet every layout size is reduced to 80 percent.
		float tabletScale = GlobalVariables.isTablet(this) ? 0.8f : 1f;
		
		baseScale = GlobalVariables.dpToPx(1f, this);
		// For example, if dpToPx(1f) returns 2 and the width scale is 1, layoutScale is 2 on a
		// phone, so a field height of 30 becomes 60; on a tablet 2 × 0.8 gives 1.6, so the height
		// becomes 48.
		layoutScale = baseScale * FontUtil.getWidthScale(1f, this) * tabletScale;
		buttonTextScale = layoutScale * FontUtil.getSmallDensityScale(1, this);
		labelTextScale = layoutScale * FontUtil.getDensityScale(1, this);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		confirmPasswordEditText = (EditText) findViewById(R.id.confirmNewPasswordEditText);
		this.newPasswordEditText = (EditText) findViewById(R.id.newPasswordEditText);
		this.changePasswordLayout = (RelativeLayout) findViewById(R.id.changePasswordLayoutBg);
		this.headerLayout = (LinearLayout) findViewById(R.id.header);
		this.currentPasswordLabel = (TextView) findViewById(R.id.curentPasswordLabel);
		this.newPasswordLabel = (TextView) findViewById(R.id.newPasswordLabel);
		this.confirmPasswordLabel = (TextView) findViewById(R.id.confirmPasswordLabel);
		// With showCatalog on API 11 or higher, the three fields get a flat color background and
		// 10 px horizontal padding.
		if (AppConfig.showCatalog) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				(this.passwordEditText).setBackgroundResource(R.color.edittextbgcolor_on_login_bg);
				(this.passwordEditText).setPadding(10, 0, 10, 0);
				(this.confirmPasswordEditText).setBackgroundResource(R.color.edittextbgcolor_on_login_bg);
				(this.confirmPasswordEditText).setPadding(10, 0, 10, 0);
				(this.newPasswordEditText).setBackgroundResource(R.color.edittextbgcolor_on_login_bg);
				(this.newPasswordEditText).setPadding(10, 0, 10, 0);
			}
		}
		
		submitButton = (Button) findViewById(R.id.submitButton);
		final ChangePasswordActivity owner = this;
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				owner.oldPassword = owner.passwordEditText.getText().toString();
				owner.newPassword = owner.newPasswordEditText.getText().toString();
				owner.confirmPassword = owner.confirmPasswordEditText.getText().toString();
				boolean isValid = true;
				// Empty fields are checked first, so an empty field is reported even when the
				// passwords also differ.
				if (owner.newPassword.length() ==0 || owner.oldPassword.length() ==0 || owner.confirmPassword.length() ==0) 
				{
					isValid = false;
					owner.showAlertMessage("Required field is empty.");
				} else if (owner.newPassword.compareTo(owner.confirmPassword) != 0) 
				{
					isValid = false;
					owner.showAlertMessage("Your confirmed password is not matched.");
				}
				
				// send the request only for valid input
				if (isValid) {
					// This dialog is closed only in getASKAsyncTaskFinishedResponseString, on
					// success or failure.
					owner.showLoadingDialog("Change Password", "Changing password...", true, false);
					JSONObject args = new JSONObject();
					try {
						// All three passwords are sent as MD5 hex, and is_hash_password is set to
						// 1 next to them.
						args.put("current_password", GlobalVariables.md5Hex(owner.oldPassword));
						args.put("new_password", GlobalVariables.md5Hex(owner.newPassword));
						args.put("confirm_password", GlobalVariables.md5Hex(owner.confirmPassword));
						args.put("is_hash_password", 1);
						// The token is read from userProfile.filePath, which needs the profile
						// loaded; onCreate reloads it when null.
						args.put("token", GlobalVariables.userProfile.filePath);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The task name "changePassword" must match the check in
					// getASKAsyncTaskFinishedResponseString, or the response would get no alert
					// and the loading dialog would stay open.
					new HttpRequestTask("changePassword", "Users", "changePassword", args, owner, false).execute(apiUrl);
				}
			}
		});

		// The vendor theming branch: title typeface, background colors, label text and sizes, and
		// field and button styling, all scaled by layoutScale or labelTextScale.
		if ("ASK".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
			((TextView)this.findViewById(R.id.titleTextView)).setTypeface(this.typeface);
			this.changePasswordLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
			this.headerLayout.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
			this.currentPasswordLabel.setTypeface(this.typeface);
			// Label text is 28 × labelTextScale and label height is 28 × layoutScale pixels.
			this.currentPasswordLabel.setTextSize(labelTextScale * 28);
			this.currentPasswordLabel.getLayoutParams().height = (int) (28*layoutScale);
			this.currentPasswordLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			this.currentPasswordLabel.setText("รหัสผ่านปัจจุบัน*");
			(this.passwordEditText).setBackgroundResource(R.drawable.rounded_edittext);
			(this.passwordEditText).getLayoutParams().height = (int) (32*layoutScale);
			(this.passwordEditText).setGravity(Gravity.CENTER_VERTICAL);
			(this.passwordEditText).setHintTextColor(getResources().getColor(R.color.app_theme_shelf_hint_color));
			(this.passwordEditText).setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			(this.passwordEditText).setBackgroundResource(R.drawable.rounded_conor_white);
			(this.passwordEditText).getLayoutParams().height = (int) (30*layoutScale);
			(this.passwordEditText).setPadding((int)(8*layoutScale), 0, (int)(8*layoutScale), 0);
			this.newPasswordLabel.setTypeface(this.typeface);
			this.newPasswordLabel.setTextSize(labelTextScale * 28);
			this.newPasswordLabel.getLayoutParams().height = (int) (28*layoutScale);
			this.newPasswordLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			this.newPasswordLabel.setText("รหัสผ่านใหม่*");
			(this.newPasswordEditText).setBackgroundResource(R.drawable.rounded_edittext);
			this.newPasswordEditText.getLayoutParams().height = (int) (32*layoutScale);
			(this.newPasswordEditText).setGravity(Gravity.CENTER_VERTICAL);
			(this.newPasswordEditText).setHintTextColor(getResources().getColor(R.color.app_theme_shelf_hint_color));
			(this.newPasswordEditText).setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			(this.newPasswordEditText).setBackgroundResource(R.drawable.rounded_conor_white);
			// This later assignment leaves the field height at 30 × layoutScale, replacing the 32
			// × layoutScale set above, as the other two fields also end up.
			this.newPasswordEditText.getLayoutParams().height = (int) (30*layoutScale);
			(this.newPasswordEditText).setPadding((int)(8*layoutScale), 0, (int)(8*layoutScale), 0);
			this.confirmPasswordLabel.setTypeface(this.typeface);
			this.confirmPasswordLabel.setTextSize(labelTextScale * 28);
			this.confirmPasswordLabel.setGravity(Gravity.CENTER_VERTICAL);
			this.confirmPasswordLabel.getLayoutParams().height = (int) (28*layoutScale);
			this.confirmPasswordLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			this.confirmPasswordLabel.setText("ยืนยันรหัสผ่านใหม่*");
			(this.confirmPasswordEditText).setBackgroundResource(R.drawable.rounded_edittext);
			this.confirmPasswordEditText.getLayoutParams().height = (int) (32*layoutScale);
			(this.confirmPasswordEditText).setHintTextColor(getResources().getColor(R.color.app_theme_shelf_hint_color));
			(this.confirmPasswordEditText).setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			(this.confirmPasswordEditText).setBackgroundResource(R.drawable.rounded_conor_white);
			this.confirmPasswordEditText.getLayoutParams().height = (int) (30*layoutScale);
			(this.confirmPasswordEditText).setPadding((int)(8*layoutScale), 0, (int)(8*layoutScale), 0);
			
			this.submitButton.setBackgroundResource(R.drawable.button_round_corner);
			// The submit button spans its parent's width and is 40 × layoutScale tall.
			this.submitButton.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
			this.submitButton.getLayoutParams().height = (int) (40*layoutScale);
			this.submitButton.setTextSize(36 * buttonTextScale);
			this.submitButton.setTypeface(this.typeface);
			
			this.passwordEditText.setTypeface(this.typeface);
			this.newPasswordEditText.setTypeface(this.typeface);
			this.confirmPasswordEditText.setTypeface(this.typeface);
			
			// The "ONE" app code swaps the hint color of all three fields.
			if ("ONE".equals(AppConfig.appCode)) {
				this.passwordEditText.setHintTextColor(getResources().getColor(R.color.mybookedittexthintcolor));
				this.newPasswordEditText.setHintTextColor(getResources().getColor(R.color.mybookedittexthintcolor));
				this.confirmPasswordEditText.setHintTextColor(getResources().getColor(R.color.mybookedittexthintcolor));
			}
			// Mode 0 uses the Thai labels without the trailing asterisk, and mode 1 uses English
			// labels; any other mode keeps the starred Thai labels set above.
			if (GlobalVariables.getEffectiveLanguageMode() == 0) {
				this.currentPasswordLabel.setText("รหัสผ่านปัจจุบัน");
				this.newPasswordLabel.setText("รหัสผ่านใหม่");
				this.confirmPasswordLabel.setText("ยืนยันรหัสผ่านใหม่");
			} else if (GlobalVariables.getEffectiveLanguageMode() == 1) {
				this.currentPasswordLabel.setText("Current Password");
				this.newPasswordLabel.setText("New Password่");
				this.confirmPasswordLabel.setText("Confirm Password");
			}
		}
	}
}
