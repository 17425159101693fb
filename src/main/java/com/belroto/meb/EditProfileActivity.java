/*
 * Shows a form for viewing and editing the signed-in user's profile; it loads the profile from the
 * server and sends changes back. onCreate binds the views, computes scale factors, sends a
 * getUserInfo request with the stored token, and installs handlers for submit, reset, the
 * newsletter switch and the birthday picker. Both requests report back through
 * getASKAsyncTaskFinishedResponseString. On load it fills the form and the shared
 * GlobalVariables.userProfile; after a successful update it writes the display name to the local
 * users table and closes the screen. Reset restores the form from the userProfile fields that the
 * load filled in.
 */
package com.belroto.meb;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpRequestTask;
import unnamed.AppConfig;
import unnamed.FontUtil;
import unnamed.UserAccount;
import unnamed.StringUtils;

public class EditProfileActivity extends ASKActivity {
	
	private Button submitButton,resetButton;
	private TextView emailLabel, displayNameLabel, usernameLabel,passwordLabel, birthdayLabel, genderLabel, firstNameLabel, lastNameLabel, newsLetterLabel;
	
	private EditText usernameEditText;
	EditText emailEditText,passwordEditText, displayNameEditText;
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private DatePicker birthdayDatePicker;
	private RadioGroup genderRadioGroup;
	private RadioButton maleRadioButton;
	private RadioButton femaleRadioButton;
	private RadioButton notSpecifiedRadioButton;

	/**
	 * Endpoint for both the getUserInfo and the setUserInfoMeb requests; the action names travel
	 * as separate constructor arguments of HttpRequestTask.
	 */
	static final String apiUrl = "https://"+AppConfig.serverHost+"/private/meb/api/released/index.php" ;

	// Plain HTTP form of the API address; built but never used.
	static {
		new StringBuilder("http://").append(AppConfig.serverHost).append("/private/meb/api/released/index.php");
	}
	
	/**
	 * The date when the activity is created. The three fields below copy its year, zero-based
	 * month and day, and they serve both as the picker's start date and as the latest date it
	 * accepts.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private int currentYear = calendar.get(Calendar.YEAR);
			private int currentMonth = calendar.get(Calendar.MONTH);
			private int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
	
	/**
	 * Form values captured when submit is pressed; the success handler reads displayNameValue
	 * again to update the local database.
	 */
	String emailValue = "";
	String displayNameValue = "";
	String passwordValue = "";
	String firstNameValue = "";
	String lastNameValue = "";
	String birthdayValue = "";
	/**
	 * Gender code sent to the server: 1 is male, 2 is female, 0 is not specified. Submit always
	 * overwrites this value before sending.
	 */
	String genderValue = "1";
	
	/**
	 * State of the newsletter switch. onCreate forces it on, the getUserInfo response sets it from
	 * the server, and each tap on the switch image flips it; submit sends it as 1 or 0.
	 */
	boolean newsLetterOn = true;
	private LinearLayout newsLetterLayout;
	private ImageView newsLetterImageView;
	
	private Typeface typeface;
	/**
	 * Scale factors computed once in onCreate. Only the ASK/BS7 styling block reads them, to size
	 * and pad views.
	 */
	private float screenScale = 1.0f;
	private float uiScale = 1.0f;
	private float buttonTextScale = 1.0f;
	private float textScale = 1.0f;
	
	private LinearLayout headerLayout;


	/**
	 * Single callback for both requests, told apart by id. It first reduces any response to a
	 * success flag and a message, then runs the branch for "getUserInfo" or "setUserInfoMeb", and
	 * last passes the response on to the superclass. The loading dialog is dismissed on every path
	 * of both branches.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(String id,
			String responseString) {
		// Later lines write into and read from userProfile fields, so the profile is reloaded here
		// if it is absent.
		if (GlobalVariables.userProfile==null) {	
			LogD("ASKActivity","GlobalVariables.loadUserProfile");			
			GlobalVariables.loadUserProfile(this);		
		}
		
		String messageString;
		JSONObject jsonObjRecv = null;
		Boolean success = false;

		
		// A null or empty response is treated as a timeout. The loading dialog is closed at once,
		// and "Connection timeout." becomes the message that the failure branches show.
		if ( (responseString != null) && (! "".equals(responseString)) ) {
			try {				
				jsonObjRecv = new JSONObject(responseString);

				LogD("EditProfileActivity", "jsonObjRecv = " + jsonObjRecv.toString());
				// Expected shape is {"status":{"success":bool,"message":text},"data":{...}}. If
				// any key is missing, the JSONException catch marks the call failed with "Data
				// response error.".
				JSONObject status = jsonObjRecv.getJSONObject("status");
				messageString  = status.getString("message");
				success = (Boolean) status.get("success");
				
				LogD("EditProfileActivity", "success = " + success);
				LogD("EditProfileActivity", "message = " + messageString);			
			} catch (JSONException e) {
				success = false;
				messageString = "Data response error.";
				e.printStackTrace();
			}
		}
		else {
			dismissLoadingDialog();
			success = false;
			jsonObjRecv = null;
			messageString = "Connection timeout.";
		}
		
		if ("getUserInfo".equals(id)) {
			if (success) {
				try {
					JSONObject data = jsonObjRecv.getJSONObject("data");
					
					data.getString("user_id");
					String userType = data.getString("user_type");
					// The username is lower-cased before it is shown. The field is read-only, and
					// submit never sends it.
					String userName = data.getString("username").toLowerCase();
					String userFirstname = data.getString("user_firstname");
					String userLastname = data.getString("user_lastname");
					String userGenderStr = data.getString("user_gender");
					// org.json's getString returns the text "null" for a JSON null, so that text
					// counts as missing along with empty. A missing gender becomes "1", which
					// shows as male.
					if (userGenderStr ==null || "null".equals(userGenderStr) || "".equals(userGenderStr)) {
						LogD("EditProfileActivity", "genderStr is null");
						userGenderStr="1";
					}
					int urserGender= Integer.parseInt(userGenderStr);
					String userBirthday = data.getString("user_birthday");
					String email = data.getString("email");
					String displayName = data.getString("display_name");
					// A missing news_letter key counts as 1, so the switch stays on unless the
					// server sends 0 or another value.
					newsLetterOn = data.optInt("news_letter",1)==1;
					
					// The loaded values are kept in userProfile fields as they stand: first name
					// in coverPath, last name in description, gender in category, birthday in
					// thumbnail, email in sku, display name in displayName and user type in order.
					// The reset button reads these same fields back.
					GlobalVariables.userProfile.coverPath = userFirstname;
					GlobalVariables.userProfile.description = userLastname;
					GlobalVariables.userProfile.category = urserGender;
					GlobalVariables.userProfile.thumbnail = userBirthday;
					GlobalVariables.userProfile.sku = email;
					GlobalVariables.userProfile.displayName = displayName;
					GlobalVariables.userProfile.order = Integer.parseInt(userType);
					
					usernameEditText.setText(userName);
					// Usernames that begin with "mebuser-" are shown as "Unregistered user" rather
					// than the generated name.
					if (usernameEditText.getText().toString().startsWith("mebuser-")) {
						usernameEditText.setText("Unregistered user");	
					}
					
					emailEditText.setText(email);
					// A first or last name of "null" becomes a hint instead of text, so the field
					// stays empty and submit sends an empty string for it.
					if (userFirstname.equals("null")) {
						firstNameEditText.setHint("<non-specified>");	
					}
					else {
						firstNameEditText.setText(userFirstname);
					}
					
					
					if (userLastname.equals("null")) {
						lastNameEditText.setHint("<non-specified>");	
					}
					else {
						lastNameEditText.setText(userLastname);
					}
					
					
					// An empty display name leaves the field as it is, and submit will then refuse
					// to send until the user fills it in.
					if (displayName.length()!=0) {
						displayNameEditText.setText(displayName);
					}

					LogD("EditProfileActivity", "gender = " + urserGender);
					
					// Maps the server's gender code onto the radio buttons. Any value other than 1
					// or 2 selects "not specified", matching the 0 that submit sends for that
					// button.
					if (urserGender==1) {
						maleRadioButton.setChecked(true);
					}
					else if (urserGender==2){
						femaleRadioButton.setChecked(true);
					}
					else { // not specify
						notSpecifiedRadioButton.setChecked(true);
					}
					
					String brithdayString;			
							
					brithdayString= userBirthday;
					LogD("EditProfileActivity", "birthday = " + brithdayString);
					// A missing birthday falls back to 1986-01-01. That is the same date submit
					// treats as "no birthday" and leaves out of the request.
					if ((brithdayString=="null") || (brithdayString.equals(null)) || (brithdayString.equals(""))  ){
						LogD("EditProfileActivity", "birthday is null");
						brithdayString= "1986-01-01";
					}
				
					// The text must be at least ten characters in YYYY-MM-DD form. For example,
					// "1986-01-01" gives "1986", "01" and "01", and the month is lowered by one
					// because DatePicker months start at 0, so the call is updateDate(1986, 0, 1).
					String birthdayYear = brithdayString.substring(0, 4);
					String birthdayMonth = brithdayString.substring(5, 7);
					String birthdayDay = brithdayString.substring(8, 10);
					LogD("EditProfileActivity", "check date string = " + birthdayYear +","+birthdayMonth+","+birthdayDay);
					
					birthdayDatePicker.updateDate(Integer.parseInt(birthdayYear), Integer.parseInt(birthdayMonth)-1, Integer.parseInt(birthdayDay));
				
					// Shows the loaded newsletter state on the switch image, replacing the "on"
					// image that onCreate set.
					if (newsLetterOn) {
						newsLetterImageView.setImageResource(R.drawable.switch_on);
					}
					else {
						newsLetterImageView.setImageResource(R.drawable.switch_off);
					}
					dismissLoadingDialog();
					
				} catch (JSONException e) {
					e.printStackTrace();
					dismissLoadingDialog();
					// Any missing key in the data object lands here, and the form keeps whatever
					// it had already filled.
					showAlertMessage("Failed to get user info: Data response error.");
				}	
			}
			else {
				// other error
				showAlertMessage("Failed to get user info: " + messageString);
				dismissLoadingDialog();
			}		
		}
		else if("setUserInfoMeb".equals(id)) {
			// Dismissed before either outcome so that the alert or dialog that follows is not
			// hidden behind the loading dialog.
			dismissLoadingDialog();
			if (success){
				showAlertMessage("Profile updated." );
	
				
				// Keeps the local users row for the current user in step with the display name
				// just sent, keyed by the profile's user name.
				SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
				UserAccount userAccount = GlobalVariables.userProfile;
				db.execSQL("UPDATE users SET display_name = ? WHERE user_name = ?;", new Object[] { displayNameValue, GlobalVariables.userProfile.getUserName() });
				db.close();
				
				finish();
			}
			else {
				
			    // other error
				if (messageString.equals("USERCreUserAlreadyHaveUser")) {
					showAlertDialog("Error", "Username has already been used, please change username or login with your account. \n\n" + "ชื่อผู้ใช้นี้มีคนใช้แล้ว กรุณาเปลี่ยนชื่อผู้ใช้", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							usernameEditText.clearFocus();
							usernameEditText.requestFocus();
						}
					});
				}
				else if (messageString.equals("USERSetUserInfoIncorrectPassword") || (messageString.equals("USERSetUserInfoDataErrorPassword"))  ) {
					showAlertDialog("Error", "Password is not valid. \n\n" + "รหัสผ่านไม่ถูกต้อง", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							passwordEditText.clearFocus();
							passwordEditText.requestFocus();
						}
					});
				}
				else if (messageString.equals("USERSetUserInfoDataErrorEmail")) {
					showAlertDialog("Error", "E-mail is not valid. \n\n" + "อีเมล์ไม่ถูกต้อง", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							emailEditText.clearFocus();
							emailEditText.requestFocus();
						}
					});
				}	
				else if (messageString.equals("USERCreUserInvalidDisplayname")) {
					showAlertDialog("Error", "Firstname is not valid. \n\n" + "ชื่อที่ใช้แสดงผลไม่ถูกต้อง", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							displayNameEditText.clearFocus();
							displayNameEditText.requestFocus();
						}
					});
				}
				
				else if (messageString.equals("USERSetUserInfoDataErrorFirstname")) {
					showAlertDialog("Error", "Firstname is not valid. \n\n" + "ชื่อไม่ถูกต้อง", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							firstNameEditText.clearFocus();
							firstNameEditText.requestFocus();
						}
					});
				}	
				else if (messageString.equals("USERSetUserInfoDataErrorLastname")) {
					showAlertDialog("Error", "Lastname is not valid. \n\n" + "นามสกุลไม่ถูกต้อง", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							lastNameEditText.clearFocus();
							lastNameEditText.requestFocus();
						}
					});
				}
				else if (messageString.equals("USERSetUserInfoDataErrorBirthday")) {
					showAlertDialog("Error", "Birth day is not valid. \n\n" + "วันเกิด์ไม่ถูกต้อง", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							birthdayDatePicker.clearFocus();
							birthdayDatePicker.requestFocus();
						}
					});
				}
				else if (messageString.equals("USERSetUserInfoDataErrorGender")) {
					showAlertDialog("Error", "Gender is not valid. \n\n" + "เพศไม่ถูกต้อง", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							genderRadioGroup.clearFocus();
							genderRadioGroup.requestFocus();
						}
					});
				}
				else if (messageString.equals("USERSetUserInfoTokenError") || messageString.equals("USERSetUserInfoDataErrorToken")) {
					showAlertMessage("Error: User's connection lost,please login again.\n\n" + " การเชื่อมต่อขัดข้อง กรุณา login ใหม่อีกครั้ง");
				}				
				else {
					showAlertMessage("Error: " + messageString);
				}				
			}					
		}
		
		// Runs after this class's own handling, for every id, so the superclass sees the same id
		// and raw response.
		super.getASKAsyncTaskFinishedResponseString(id, responseString);
	}	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // The layout must be set before any findViewById call below.
	    setContentView(R.layout.editprofilelayout);
	    
	    // The getUserInfo request below reads the token from userProfile, so the profile must
	    // exist by then.
	    if (GlobalVariables.userProfile==null) {	
			LogD("EditProfileActivity","GlobalVariables.loadUserProfile");			
			GlobalVariables.loadUserProfile(this);		
		}
	    
	    
	    // Font used only by the ASK/BS7 styling block at the end of onCreate.
	    typeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
	    
		// Tablets get 0.8 of the scale a phone would get for the same density and width, which
		// keeps fixed-size fields from growing as large.
		float widthScaleFactor = GlobalVariables.isTablet(this)?0.8f:1.0f; 
		screenScale = GlobalVariables.dpToPx(1.0f, this);			
		
		// uiScale combines the tablet factor, FontUtil's width scale and the pixels per dp. Text
		// scales multiply it further by a density factor, a small one for buttons and a regular
		// one for labels.
		uiScale = widthScaleFactor *
					(FontUtil.getWidthScale(1.0f, this) *
					screenScale);
		
		buttonTextScale = FontUtil.getSmallDensityScale(1, this) *
								uiScale;
		
		textScale = FontUtil.getDensityScale(1, this) *
					uiScale;
		

		headerLayout = (LinearLayout) findViewById(R.id.header);
		// Header colour comes from the global theme colour string. Color.parseColor throws if that
		// string is not a valid colour.
		headerLayout.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
		
		usernameEditText =  (EditText) findViewById(R.id.usernameEditText);
		passwordEditText =  (EditText) findViewById(R.id.passwordEditText);
		emailEditText =  (EditText) findViewById(R.id.emailEditText);
		
		firstNameEditText =  (EditText) findViewById(R.id.firstnameEditText);
		lastNameEditText =  (EditText) findViewById(R.id.lastnameEditText);
		displayNameEditText =  (EditText) findViewById(R.id.displayNameEditText);
		
		
		birthdayDatePicker = (DatePicker) findViewById(R.id.birthdayDatePicker);

		genderRadioGroup = (RadioGroup) findViewById(R.id.genderRadioGroup);
		maleRadioButton =  (RadioButton) findViewById(R.id.maleRadioButton);
		femaleRadioButton =  (RadioButton) findViewById(R.id.femaleRadioButton);
		notSpecifiedRadioButton =  (RadioButton) findViewById(R.id.notSpecifyRadioButton);
		
		// The picker background is only changed on API 11 (Honeycomb) and above.
		if (AppConfig.showPromo) {
			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
				birthdayDatePicker.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);	
			}		
		}		
		
		resetButton = (Button) findViewById(R.id.resetButton);
		submitButton = (Button) findViewById(R.id.submitButton);
		usernameLabel = (TextView) findViewById(R.id.usernameLabel);
		passwordLabel = (TextView) findViewById(R.id.passwordLabel);
		emailLabel = (TextView) findViewById(R.id.emailLabel);
		displayNameLabel= (TextView) findViewById(R.id.displayNameLabel);
		firstNameLabel= (TextView) findViewById(R.id.firstNameLabel);
		lastNameLabel= (TextView) findViewById(R.id.lastNameLabel);
		birthdayLabel = (TextView) findViewById(R.id.birthdayLabel);
		genderLabel = (TextView) findViewById(R.id.genderLabel);
			
		// The username cannot be edited here, so it is greyed with the hint colour.
		usernameEditText.setEnabled(false);
		usernameEditText.setTextColor(getResources().getColor(R.color.app_theme_shelf_hint_color));
		
		// When the catalog flag is on, on API 11 and above, the text fields get the login
		// background with 10 px side padding. The display name field gets the background only.
		if (AppConfig.showCatalog) {
			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
				usernameEditText.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);	
				usernameEditText.setPadding(10, 0,10, 0);
				passwordEditText.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);	
				passwordEditText.setPadding(10, 0,10, 0);
				emailEditText.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);	
				emailEditText.setPadding(10, 0,10, 0);
				
				displayNameEditText.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);	
				firstNameEditText.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);	
				firstNameEditText.setPadding(10, 0,10, 0);
				lastNameEditText.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);	
				lastNameEditText.setPadding(10, 0,10, 0);
			}
			
		}
		
		newsLetterLayout = (LinearLayout) findViewById(R.id.newsLetterLayout);
		newsLetterLabel = (TextView) findViewById(R.id.newsLetterLabel);
		newsLetterImageView = (ImageView) findViewById(R.id.newsLetterImageView);
		// Holds the activity so the anonymous listener can flip its newsLetterOn field. The plain
		// newsLetterOn read inside the listener refers to the same field.
		final EditProfileActivity activity = this;
		newsLetterImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.newsLetterOn = !activity.newsLetterOn;
				
				if (newsLetterOn) {
					newsLetterImageView.setImageResource(R.drawable.switch_on);
				}
				else {
					newsLetterImageView.setImageResource(R.drawable.switch_off);
				}
			}
		});
		// Starts the switch as on until the getUserInfo response sets the stored value.
		newsLetterOn = true;
		newsLetterImageView.setImageResource(R.drawable.switch_on);
		
		
		
		// Get user's information
		showLoadingDialog("Edit Profile","fetching user profile...");
		
		// The token is the only field of the load request. If put fails, the error is only printed
		// and the request is still sent.
		JSONObject jsonObjSend = new JSONObject();
		try {
			jsonObjSend.put("token", GlobalVariables.userProfile.filePath);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		// The first argument, "getUserInfo", matches the id that
		// getASKAsyncTaskFinishedResponseString branches on.
		HttpRequestTask getUserInfoTask = new HttpRequestTask("getUserInfo", "Users", "getUserInfo", jsonObjSend, this,false);
		getUserInfoTask.execute(apiUrl);	
		
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Submit reads every field first, then validates, then builds and sends the update
				// request. Each tap overwrites all the captured values.
				emailValue = emailEditText.getText().toString();
				displayNameValue = displayNameEditText.getText().toString();
				passwordValue = passwordEditText.getText().toString();
				firstNameValue = firstNameEditText.getText().toString();
				lastNameValue = lastNameEditText.getText().toString();
				birthdayValue = birthdayDatePicker.getYear()+"-"+birthdayDatePicker.getMonth()+"-"+birthdayDatePicker.getDayOfMonth();
				int month;
				
				// DatePicker months are zero-based, so 1 is added before padding. For example,
				// month 0 and day 1 give "01" and "01", so 1986 becomes "1986-01-01".
				month = birthdayDatePicker.getMonth()+1;
				
				String monthStr = StringUtils.padLeft(Integer.toString(month), 2, "0");
				String dayStr = StringUtils.padLeft(Integer.toString(birthdayDatePicker.getDayOfMonth()), 2, "0");
				
				
				birthdayValue = birthdayDatePicker.getYear()+"-"+monthStr+"-"+dayStr;
				
				
				
				// Radio buttons map back to the gender codes that the load uses: 1, 2, or 0 for
				// not specified.
				if (maleRadioButton.isChecked()) {
					genderValue = "1";
				}
				else if (femaleRadioButton.isChecked()){
					genderValue = "2";
				}
				else {
					genderValue = "0";
				}
				
				
				boolean validated = true;
				// Checks run in order (password, email, display name), and only the first empty
				// one is reported and focused. First name, last name and birthday may be sent as
				// they are.
				if (passwordValue.length() == 0) {
					validated = false;
					showAlertMessage("Please enter password to confirm your changes");
					passwordEditText.clearFocus();
					passwordEditText.requestFocus();
				} else if (emailValue.length() == 0) {
					validated = false;
					showAlertMessage("Please enter email for recover password");
					emailEditText.clearFocus();
					emailEditText.requestFocus();
				}
				
				else if (displayNameValue.length() == 0) {
					validated = false;
					showAlertMessage("Please enter display name\n\n" + "กรุณากรอกข้อมูล \"ชื่อที่ใช้แสดงผล\"");
					displayNameEditText.clearFocus();
					displayNameEditText.requestFocus();
				}
				
				
				if (validated==true) {
					showLoadingDialog("Edit Profile","Editting user profile...Please wait.");
					JSONObject jsonObjSend2 = new JSONObject();
					try {
						jsonObjSend2.put("token", GlobalVariables.userProfile.filePath);
						jsonObjSend2.put("email", emailValue);
						jsonObjSend2.put("firstname", firstNameValue);
						jsonObjSend2.put("lastname", lastNameValue);
						
						// The default date is not sent as a birthday
						String defaultBirthField =  "1986-"+StringUtils.padLeft(Integer.toString(1), 2, "0")+"-"+StringUtils.padLeft(Integer.toString(1), 2, "0");
						if (!birthdayValue.contentEquals(defaultBirthField)  ){
							jsonObjSend2.put("birthday", birthdayValue);
						}
						
						
						jsonObjSend2.put("gender", genderValue);
						// Under AppConfig.isAskOrOneCode the password is sent as typed; otherwise
						// its MD5 hex is sent with is_hash_password set to 1.
						if (AppConfig.isAskOrOneCode) {
							jsonObjSend2.put("password", passwordValue);
						}
						else{
							jsonObjSend2.put("password", GlobalVariables.md5Hex(passwordValue));
							jsonObjSend2.put("is_hash_password", 1);
						}
						
						jsonObjSend2.put("display_name", displayNameValue);
						
						
						int letterCode;
						// The switch state becomes 1 or 0, the same encoding the load reads with
						// optInt.
						if (newsLetterOn) {
							letterCode = 1;
						}
						else {
							letterCode = 0;
						}
						jsonObjSend2.put("news_letter", letterCode);
						
						jsonObjSend2.toString(2);
						GlobalVariables.prepareRequest();
					}catch (JSONException e) {
						e.printStackTrace();
					}
	
					// If any put above threw, the request still goes out with the fields added
					// before the failure. The id "setUserInfoMeb" selects the update branch of the
					// response callback.
					HttpRequestTask getUserInfoTask = new HttpRequestTask("setUserInfoMeb", "Users", "setUserInfoMeb", jsonObjSend2, EditProfileActivity.this,false);
					getUserInfoTask.execute(apiUrl);	
				}				
			}
		});
		
		resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reset restores the fields stored by the last successful getUserInfo. It leaves
				// the password and the newsletter switch unchanged.
				emailEditText.setText(GlobalVariables.userProfile.sku);
				
				firstNameEditText.setText(GlobalVariables.userProfile.coverPath);
				lastNameEditText.setText(GlobalVariables.userProfile.description);
				displayNameEditText.setText(GlobalVariables.userProfile.getDisplayName());
				
				// Same gender mapping as on load: 1 male, 2 female, anything else not specified.
				if (GlobalVariables.userProfile.category==1) {
					maleRadioButton.setChecked(true);
				}
				else if (GlobalVariables.userProfile.category==2){
					femaleRadioButton.setChecked(true);
				}
				else { // not specify
					notSpecifiedRadioButton.setChecked(true);
				}
					
				String brithdayString;			
						
				brithdayString= GlobalVariables.userProfile.thumbnail == null || GlobalVariables.userProfile.thumbnail.length() < 10 ? "1986-01-01" : GlobalVariables.userProfile.thumbnail; // no birthday: the form's default, as on load
				
				// The text is at least ten characters at this point, so these substrings cannot
				// run past its end. "null" has only four characters and therefore falls back to
				// 1986-01-01.
				String birthdayYear = brithdayString.substring(0, 4);
				String birthdayMonth = brithdayString.substring(5, 7);
				String birthdayDay = brithdayString.substring(8, 10);
				
				birthdayDatePicker.updateDate(Integer.parseInt(birthdayYear), Integer.parseInt(birthdayMonth)-1, Integer.parseInt(birthdayDay));
			
				
			}
		});
		
		// Keeps the picked date from going past today
		birthdayDatePicker.init(currentYear, currentMonth, currentDay, new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {	
				// Pulls a future date back within the creation date. A later year keeps the month
				// and day, a later month in the current year takes the current month and keeps the
				// day, and a later day in the current month takes the current day. For example,
				// with current month index 3, picking month 5 of the current year calls
				// updateDate(currentYear, 3, day).
				if (year > currentYear)
		        {
		            view.updateDate(currentYear, monthOfYear, dayOfMonth);
		 
		        }
				else if (year == currentYear && monthOfYear > currentMonth)
		        {
		            view.updateDate(currentYear, currentMonth, dayOfMonth);
		        }
				else if (year == currentYear && monthOfYear == currentMonth && dayOfMonth > currentDay)
		        {
		            view.updateDate(currentYear, currentMonth, currentDay);
		        }
			}
		});
		
		
		
		
		// Fonts, sizes, margins and label text below apply only when the vendor code is ASK or
		// BS7; other vendors keep the layout's own styling.
		if ("ASK".equals(AppConfig.vendorCode)
				|| "BS7".equals(AppConfig.vendorCode)) {
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setTypeface(typeface);
			
			//add padding for usernamieLabel
			final LinearLayout usernameLabelLayout = (LinearLayout) usernameLabel.getParent();
			// The parent of the username label is assumed to be a LinearLayout, and it gets 10
			// units of scaled padding on every side.
			usernameLabelLayout.setPadding((int)(10 * uiScale), 
											(int)(10 * uiScale), 
											(int)(10 * uiScale), 
											(int)(10 * uiScale));
			
			// Label text is 28 units of textScale, and label height is 28 units of uiScale.
			usernameLabel.setTextSize(textScale*28);
			usernameLabel.getLayoutParams().height = (int) (uiScale*28);
			usernameLabel.setTypeface(typeface);
			usernameLabel.setText("ชื่อผู้ใช้*"+" ("+ "ใช้สำหรับเข้าสู่ระบบ" +")");
			
			
			passwordLabel.setTextSize(textScale*28);
			passwordLabel.getLayoutParams().height = (int) (uiScale*28);
			passwordLabel.setTypeface(typeface);
			passwordLabel.setText("รหัสผ่าน*"+" ("+"รหัสผ่านสำหรับเข้าสู่ระบบ"+")");

			
			emailLabel.setTextSize(textScale*28);
			emailLabel.getLayoutParams().height = (int) (uiScale*28);
			emailLabel.setTypeface(typeface);
			emailLabel.setText("อีเมลล์*"+" ("+"อีเมลล์ที่ติดต่อได้ กรณีลืมรหัสผ่าน"+")");
				
			displayNameLabel.setTextSize(textScale*28);
			displayNameLabel.getLayoutParams().height = (int) (uiScale*28);
			displayNameLabel.setTypeface(typeface);
			displayNameLabel.setText("ชื่อที่ใช้แสดงผล*"+" ("+"ชื่อที่ใช้แสดงผลให้คนอื่นเห็น"+")");
			
			
			firstNameLabel.setTextSize(textScale*28);
			firstNameLabel.getLayoutParams().height = (int) (uiScale*28);
			firstNameLabel.setTypeface(typeface);
			firstNameLabel.setText("ชื่อ");
			
			lastNameLabel.setTextSize(textScale*28);
			lastNameLabel.getLayoutParams().height = (int) (uiScale*28);
			lastNameLabel.setTypeface(typeface);
			lastNameLabel.setText("นามสกุล");
			

			
			genderLabel.setTextSize(textScale*28);
			genderLabel.getLayoutParams().height = (int) (uiScale*28);
			genderLabel.setTypeface(typeface);
			genderLabel.setText("เพศ");	
			

			
			maleRadioButton.setTextSize(textScale*28);
			maleRadioButton.getLayoutParams().height = (int) (uiScale*28);
			maleRadioButton.setTypeface(typeface);
			maleRadioButton.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			maleRadioButton.setText("ชาย");
			
			femaleRadioButton.setTextSize(textScale*28);
			femaleRadioButton.getLayoutParams().height = (int) (uiScale*28);
			femaleRadioButton.setTypeface(typeface);
			femaleRadioButton.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			femaleRadioButton.setText("หญิง");
			
			notSpecifiedRadioButton.setTextSize(textScale*28);
			notSpecifiedRadioButton.getLayoutParams().height = (int) (uiScale*28);
			notSpecifiedRadioButton.setTypeface(typeface);
			notSpecifiedRadioButton.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			notSpecifiedRadioButton.setText("ไม่ระบุ");
						
			birthdayLabel.setTextSize(textScale*28);
			birthdayLabel.getLayoutParams().height = (int) (uiScale*28);
			birthdayLabel.setTypeface(typeface);
			birthdayLabel.setText("วันเกิด");			
			
			// This cast, like the others on layout params below, requires that view's parent to be
			// a LinearLayout.
			LinearLayout.LayoutParams birthDayDatePickPara = (LinearLayout.LayoutParams) birthdayDatePicker.getLayoutParams() ;
			birthDayDatePickPara.setMargins(0, 0, 0, (int) (10 * uiScale));
			
			usernameEditText.setTypeface(typeface);
			usernameEditText.setBackgroundResource(R.drawable.rounded_conor_white) ;
			// Edit text fields are 30 scaled units high with 8 units of side padding. The fields
			// that end a group get a 20-unit bottom margin, and the others get 10.
			usernameEditText.getLayoutParams().height = (int) (30 * uiScale);
			usernameEditText.setPadding((int) (8 * uiScale),0, (int) (8 * uiScale), 0);
			LinearLayout.LayoutParams usernameEditTextPara = (LinearLayout.LayoutParams) usernameEditText.getLayoutParams() ;
			usernameEditTextPara.setMargins(0, (int) (5 * uiScale), 0, (int) (20 * uiScale));
			
			usernameEditText.setSingleLine(true); 
							
			passwordEditText.setTypeface(typeface);
			passwordEditText.setBackgroundResource(R.drawable.rounded_conor_white) ;
			passwordEditText.getLayoutParams().height = (int) (30 * uiScale);
			passwordEditText.setPadding((int) (8 * uiScale),0, (int) (8 * uiScale), 0);
			LinearLayout.LayoutParams passwordEditTextPara = (LinearLayout.LayoutParams) passwordEditText.getLayoutParams() ;
			passwordEditTextPara.setMargins(0, (int) (5 * uiScale), 0, (int) (10 * uiScale));
			passwordEditText.setSingleLine(true); 
			
			emailEditText.setTypeface(typeface);
			emailEditText.setBackgroundResource(R.drawable.rounded_conor_white) ;
			emailEditText.getLayoutParams().height = (int) (30 * uiScale);
			emailEditText.setPadding((int) (8 * uiScale),0, (int) (8 * uiScale), 0);
			LinearLayout.LayoutParams emailEditTextPara = (LinearLayout.LayoutParams) emailEditText.getLayoutParams() ;
			emailEditTextPara.setMargins(0, (int) (5 * uiScale), 0, (int) (20 * uiScale));
			emailEditText.setSingleLine(true); 
			
			displayNameEditText.setTypeface(typeface);
			displayNameEditText.setBackgroundResource(R.drawable.rounded_conor_white) ;
			displayNameEditText.getLayoutParams().height = (int) (30 * uiScale);
			displayNameEditText.setPadding((int) (8 * uiScale),0, (int) (8 * uiScale), 0);
			LinearLayout.LayoutParams displayNamePara = (LinearLayout.LayoutParams) displayNameEditText.getLayoutParams();
			displayNamePara.setMargins(0, (int) (5 * uiScale), 0, (int) 	(20 * uiScale));
			displayNameEditText.setSingleLine(true);  
			
			firstNameEditText.setTypeface(typeface);
			firstNameEditText.setBackgroundResource(R.drawable.rounded_conor_white) ;
			firstNameEditText.getLayoutParams().height = (int) (30 * uiScale);
			firstNameEditText.setPadding((int) (8 * uiScale),0, (int) (8 * uiScale), 0);
			LinearLayout.LayoutParams firstNamePara = (LinearLayout.LayoutParams) firstNameEditText.getLayoutParams() ;
			firstNamePara.setMargins(0, (int) (5 * uiScale), 0, (int) (10 * uiScale));
			firstNameEditText.setSingleLine(true); 
			
			lastNameEditText.setTypeface(typeface);
			lastNameEditText.setBackgroundResource(R.drawable.rounded_conor_white) ;
			lastNameEditText.getLayoutParams().height = (int) (30 * uiScale);
			lastNameEditText.setPadding((int) (8 * uiScale),0, (int) (8 * uiScale), 0);
			LinearLayout.LayoutParams lastNamePara = (LinearLayout.LayoutParams) lastNameEditText.getLayoutParams() ;
			lastNamePara.setMargins(0, (int) (5 * uiScale), 0, (int) (20 * uiScale));
			lastNameEditText.setSingleLine(true); 
				
			genderRadioGroup.setGravity(Gravity.CENTER);
			genderRadioGroup.getLayoutParams().height = (int) (50 * uiScale);
			genderRadioGroup.setBackgroundColor(getResources().getColor(R.color.app_theme_shelf_color));
			LinearLayout.LayoutParams genderRadioGroupPara = (LinearLayout.LayoutParams) genderRadioGroup.getLayoutParams() ;
			genderRadioGroupPara.setMargins((int) (5 * uiScale), (int) (5 * uiScale), (int) (5 * uiScale), (int) (20 * uiScale));
			
			newsLetterLayout.getLayoutParams().height = (int) (30 * uiScale);
			
			
			newsLetterLabel.setTextSize(textScale*28);
			newsLetterLabel.getLayoutParams().height = (int) (uiScale*28);
			newsLetterLabel.setTypeface(typeface);
			
			
			newsLetterImageView.getLayoutParams().height = (int) (24 * uiScale);
			// Keeps the switch image at a 400:140 width-to-height ratio. With uiScale 1.0 the
			// height is 24 px and the width is 24×400/140 ≈ 68.57, which is cut to 68 px.
			newsLetterImageView.getLayoutParams().width = (int) (24 * uiScale*400/140);
			
			// Both buttons are 110 by 35 scaled units, with text at 36 units of buttonTextScale.
			submitButton.getLayoutParams().height = (int) (35 * uiScale);
			submitButton.getLayoutParams().width = (int) (110 * uiScale);
			submitButton.setTextSize(buttonTextScale*36);
			submitButton.setTypeface(typeface);	
			
			resetButton.getLayoutParams().height = (int) (35 * uiScale);
			resetButton.getLayoutParams().width = (int) (110 * uiScale);
			resetButton.setTextSize(buttonTextScale*36);
			resetButton.setTypeface(typeface);	
			
			// Language mode 0 replaces the labels and radio texts with one Thai set, and mode 1
			// with English text carrying Thai notes. Any other mode keeps the labels set just
			// above.
			if (GlobalVariables.getEffectiveLanguageMode() == 0) {
				usernameLabel.setText("ชื่อยูเซอร์*"+" ("+"ใช้ล็อกอิน"+")");
				passwordLabel.setText("พาสเวิร์ด*");
				emailLabel.setText("อีเมลล์*"+" ("+"ใช้เพื่อกู้พาสเวิร์ดและซื้อหนังสือ"+")");
				displayNameLabel.setText("ชื่อที่ให้คนอื่นเห็น*"+" ("+"แสดงในคอมเม้นต์"+")");
				birthdayLabel.setText("วันเกิด");
				genderLabel.setText("เพศ");
				firstNameLabel.setText("ชื่อ");
				lastNameLabel.setText("นามสกุล");		
				newsLetterLabel.setText("รับจดหมายข่าว");	
				
				maleRadioButton.setText("ชาย");
				femaleRadioButton.setText("หญิง");
				notSpecifiedRadioButton.setText("ไม่ระบุ");	

			}
			else if (GlobalVariables.getEffectiveLanguageMode() == 1) {
				usernameLabel.setText("Username*"+" ("+"ใช้ login"+")");
				passwordLabel.setText("Password*");
				emailLabel.setText("Email*"+" ("+"ใช้เพื่อกู้ Password และซื้อหนังสือ"+")");
				displayNameLabel.setText("Display name*"+" ("+"ชื่อที่ใช้แสดงใน Comment"+")");
				birthdayLabel.setText("Birthday");
				genderLabel.setText("Gender");
				firstNameLabel.setText("Firstname");
				lastNameLabel.setText("Lastname");		
				newsLetterLabel.setText("Receive Newsletter");	
				
				maleRadioButton.setText("Male");
				femaleRadioButton.setText("Female");
				notSpecifiedRadioButton.setText("Not specified");	

			}
			
			
			//Password text to password
			passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			
			if("one".equals("nwe")) {
				headerLayout.setBackgroundColor(getResources().getColor(R.color.button_no_bg_text_color_warning_disabled));
				
				usernameLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
				passwordLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
				emailLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
				displayNameLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
				firstNameLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
				lastNameLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
				birthdayLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
				genderLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
				newsLetterLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color)); 
				
				usernameEditText.setTextColor(getResources().getColor(R.color.mybookedittexthintcolor));
				passwordEditText.setHintTextColor(getResources().getColor(R.color.mybookedittexthintcolor));
				

				firstNameEditText.setHintTextColor(getResources().getColor(R.color.mybookedittexthintcolor));
				lastNameEditText.setHintTextColor(getResources().getColor(R.color.mybookedittexthintcolor));  
				
				
				resetButton.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
				submitButton.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
				birthdayDatePicker.setBackgroundColor(Color.parseColor("#3e3e3e"));
				genderRadioGroup.setBackgroundColor(Color.parseColor("#3e3e3e"));
				
			}
			else {
				// Labels take the shelf text colour, the same colour given to the radio buttons
				// above.
				usernameLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
				passwordLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
				emailLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
				displayNameLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
				firstNameLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
				lastNameLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
				genderLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
				birthdayLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
				newsLetterLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color)); 				
			}
		}	
	}
}
