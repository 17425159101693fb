/*
 * Runs the account registration screen: it collects a sign-up form, checks it locally, posts a
 * JSON request to the server through HttpRequestTask, and handles every server reply in
 * getASKAsyncTaskFinishedResponseString, which branches on the request key. Intent extras read in
 * onCreate pick one of three special modes (Facebook, ONE customer, Line) or the plain form. The
 * mode changes which fields are shown, which checks run and which credential fields go into the
 * request. The form values captured on submit are kept in fields and reused when replies arrive:
 * to log in, to fill the result intent, or to write the local users table and
 * GlobalVariables.userProfile. The reply chain is createUser, then, on the login path, keys
 * starting with userLoginStart and then getUserInfo; each writes local state before the next
 * request goes out.
 */
package com.belroto.meb;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.util.Base64;
import android.util.Log;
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

import com.belroto.meb.facebook.FacebookManager;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpRequestTask;
import unnamed.Crypto;
import unnamed.AppConfig;
import unnamed.FontUtil;
import unnamed.StringUtils;

/**
 * Dialog, loading and alert helpers such as showAlertMessage, showLoadingDialog and doUserLogin
 * are not declared here, so they come from ASKActivity. Reply keys not handled here are passed on
 * to it at the end of the response handler.
 */
public class CreateUserActivity extends ASKActivity {
	EditText usernameEditText, passwordEditText, confirmPasswordEditText, emailEditText;
	EditText firstnameEditText, lastnameEditText, displayNameEditText;
	private LinearLayout formLayout;
	private RadioGroup genderRadioGroup;
	DatePicker birthdayDatePicker;
	/**
	 * The calendar is read once, when the activity is built, so the date listener's upper bound is
	 * the creation date and is never refreshed while the screen stays open.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private int currentYear = calendar.get(Calendar.YEAR);
	private int currentMonth = calendar.get(Calendar.MONTH);
	private int currentDay = calendar.get(Calendar.DATE);

	RadioButton maleRadioButton, femaleRadioButton, notSpecifyRadioButton;

	private TextView createUserInfoTextView;
	private TextView usernameLabel;
	TextView passwordLabel, confirmPasswordLabel;
	private TextView emailLabel, displayNameLabel;
	TextView firstNameLabel, lastNameLabel;
	private TextView birthdayLabel, genderLabel;
	private LinearLayout newsLetterLayout;
	private TextView newsLetterLabel;

	private ImageView newsLetterImageView;
	/**
	 * Toggled by tapping newsLetterImageView and sent as news_letter 1 or 0; onCreate forces it
	 * back to true so the flag and the switch image start in the same state.
	 */
	boolean newsLetterOn = true;

	private Button submitButton;
	Button resetButton;

	/**
	 * These strings are filled only in the submit listener. The response handler reads username,
	 * password and displayName again later, so they hold whatever was typed at the last submit.
	 */
	String username = "";
	String password = "";
	String confirmPassword = "";
	String email = "";
	String firstname = "";
	String lastname = "";
	String birthday = "";
	/**
	 * Gender codes sent to the server: "1" when male is checked, "2" when female is checked, "0"
	 * otherwise, which covers "not specified" and no selection.
	 */
	String gender = "1";
	String displayName = "";

	private Typeface typeface;
	/**
	 * Every request this screen makes, create, user info and the follow-up after login, is posted
	 * to this single endpoint, passed as the only execute argument.
	 */
	static final String apiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

	static {
		// plain-HTTP variant of the endpoint; built but never used
		new StringBuilder("http://").append(AppConfig.serverHost).append("/private/meb/api/released/index.php");
	}

	/**
	 * The four scale factors stay at 1 until onCreate computes them. The styling block multiplies
	 * every size in it by one of them.
	 */
	private float scale = 1f;
	private float layoutScale = 1f;
	private float buttonTextScale = 1f;
	private float textScale = 1f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below. Every view lookup depends on
		// it.
		setContentView(R.layout.createuserlayout);
		// The response handler writes straight into GlobalVariables.userProfile fields, so the
		// profile is loaded here if it is still null.
		if (GlobalVariables.userProfile == null) {
			LogD("CreateUserActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
		}

		typeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
		// Tablets shrink the whole form by 0.8. For example, with dpToPx(1) equal to 2 and a width
		// scale of 1, layoutScale is 2 on a phone and 1.6 on a tablet. Text and button sizes then
		// multiply their own density scale by that value.
		float factor = GlobalVariables.isTablet(this) ? 0.8f : 1f;
		scale = GlobalVariables.dpToPx(1f, this);
		layoutScale = factor * (FontUtil.getWidthScale(1f, this) * scale);
		buttonTextScale = FontUtil.getSmallDensityScale(1, this) * layoutScale;
		textScale = FontUtil.getDensityScale(1, this) * layoutScale;

		usernameEditText = (EditText) findViewById(R.id.usernameEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		confirmPasswordEditText = (EditText) findViewById(R.id.confirmPasswordEditText);
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		firstnameEditText = (EditText) findViewById(R.id.firstnameEditText);
		lastnameEditText = (EditText) findViewById(R.id.lastnameEditText);
		displayNameEditText = (EditText) findViewById(R.id.displayNameEditText);

		formLayout = (LinearLayout) findViewById(R.id.linearLayout2);
		// loginAfterCreate decides what a successful createUser does: log in at once, or return
		// the credentials to the caller in a result intent.
		if (getIntent().getExtras() != null) {
			loginAfterCreate = getIntent().getExtras().getBoolean("isLoginAfterCreate");
		}

		if (AppConfig.showCatalog && Build.VERSION.SDK_INT >= 11) {
			usernameEditText.setPadding(10, 0, 10, 0);
			passwordEditText.setPadding(10, 0, 10, 0);
			confirmPasswordEditText.setPadding(10, 0, 10, 0);
			emailEditText.setPadding(10, 0, 10, 0);
			firstnameEditText.setPadding(10, 0, 10, 0);
			lastnameEditText.setPadding(10, 0, 10, 0);
		}
		
		createUserInfoTextView = (TextView) findViewById(R.id.createUserInfoTextView);
		usernameLabel = (TextView) findViewById(R.id.usernameLabel);
		passwordLabel = (TextView) findViewById(R.id.passwordLabel);
		confirmPasswordLabel = (TextView) findViewById(R.id.confirmPasswordLabel);
		emailLabel = (TextView) findViewById(R.id.emailLabel);
		displayNameLabel = (TextView) findViewById(R.id.displayNameLabel);
		firstNameLabel = (TextView) findViewById(R.id.firstNameLabel);
		lastNameLabel = (TextView) findViewById(R.id.lastNameLabel);
		birthdayLabel = (TextView) findViewById(R.id.birthdayLabel);
		genderLabel = (TextView) findViewById(R.id.genderLabel);

		birthdayDatePicker = (DatePicker) findViewById(R.id.birthdayDatePicker);
		if (AppConfig.showPromo && Build.VERSION.SDK_INT >= 11) {
			birthdayDatePicker.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);
		}

		genderRadioGroup = (RadioGroup) findViewById(R.id.genderRadioGroup);
		maleRadioButton = (RadioButton) findViewById(R.id.maleRadioButton);
		femaleRadioButton = (RadioButton) findViewById(R.id.femaleRadioButton);
		notSpecifyRadioButton = (RadioButton) findViewById(R.id.notSpecifyRadioButton);

		newsLetterLayout = (LinearLayout) findViewById(R.id.newsLetterLayout);
		newsLetterLabel = (TextView) findViewById(R.id.newsLetterLabel);

		newsLetterImageView = (ImageView) findViewById(R.id.newsLetterImageView);
		// Inside the anonymous listeners below, "this" is the listener, so the activity is
		// captured here and handed to HttpRequestTask as the object that receives the reply.
		final CreateUserActivity self = CreateUserActivity.this;
		newsLetterImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Each tap flips the flag and swaps the switch drawable to match. Nothing else
				// reads the image, so the flag is the value that is sent.
				newsLetterOn = !newsLetterOn;
				if (newsLetterOn) {
					newsLetterImageView.setImageResource(R.drawable.switch_on);
				} else {
					newsLetterImageView.setImageResource(R.drawable.switch_off);
				}
			}
		});
		newsLetterOn = true;
		newsLetterImageView.setImageResource(R.drawable.switch_on);

		resetButton = (Button) findViewById(R.id.resetButton);

		submitButton = (Button) findViewById(R.id.submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// All inputs are read at click time rather than as they change. Edits made after a
				// submit only count at the next submit.
				username = usernameEditText.getText().toString();
				password = passwordEditText.getText().toString();
				confirmPassword = confirmPasswordEditText.getText().toString();
				email = emailEditText.getText().toString();
				firstname = firstnameEditText.getText().toString();
				lastname = lastnameEditText.getText().toString();
				displayName = displayNameEditText.getText().toString();
				// DatePicker months are zero-based, so 1 is added before padding. A picked month
				// index of 2 becomes "3" and then goes through padLeft with width 2 and "0". The
				// birthday string is built as year, month and day joined by "-".
				String m = StringUtils.padLeft(Integer.toString(birthdayDatePicker.getMonth() + 1), 2, "0");
				String d = StringUtils.padLeft(Integer.toString(birthdayDatePicker.getDayOfMonth()), 2, "0");
				birthday = birthdayDatePicker.getYear() + "-" + m + "-" + d;
				// The radio buttons are checked in order. If none is checked, the else branch
				// still yields "0", so gender always has a value.
				if (maleRadioButton.isChecked()) {
					gender = "1";
				} else if (femaleRadioButton.isChecked()) {
					gender = "2";
				} else {
					gender = "0";
				}

				// The checks form a single else-if chain. Only the first failing rule shows its
				// bilingual alert and moves focus to its field, and isValid stays false unless the
				// chain reaches its last branch or the Facebook shortcut.
				boolean isValid = false;
				// Password checks are skipped only for app codes ONE or ASK, and only when the
				// account comes from a customer mobile id, Facebook or Line. In every other case
				// the password and its confirmation are required and must match.
				boolean ignorePassword = ("ONE".equals(AppConfig.appCode) || "ASK".equals(AppConfig.appCode)) && (customerMobileId != null || isFacebookRegistration || isLineRegistration);
				// A Facebook registration with a non-empty username and email passes at once. It
				// skips the four-character minimum and the display-name check that the plain form
				// must pass.
				if (username.length() > 0 && email.length() > 0 && isFacebookRegistration) {
					isValid = true;
				}
				else if (username.length() == 0) {
					showAlertMessage("Required field is empty."
							+ "\n\n" + "กรุณากรอกข้อมูล \"ชื่อผู้ใช้\"");
					// Focus is cleared first and then requested, so the cursor moves to the field
					// even when it already held focus.
					usernameEditText.clearFocus();
					usernameEditText.requestFocus();
				}
				else if (username.length() < 4) {
					showAlertMessage("Username must has minimum of 4 Characters in length \n\n" + "ชื่อผู้ใช้ต้องยาว 4 ตัวอักษรขึ้นไป");
					usernameEditText.clearFocus();
					usernameEditText.requestFocus();
				}
				else if (!ignorePassword && password.length() == 0) {
					showAlertMessage("Required field is empty."
							+ "\n\n" + "กรุณากรอกข้อมูล \"รหัสผ่าน\"");
					passwordEditText.clearFocus();
					passwordEditText.requestFocus();
				}
				else if (!ignorePassword && confirmPassword.length() == 0) {
					showAlertMessage("Required field is empty."
							+ "\n\n" + "กรุณากรอกข้อมูล \"ยืนยันรหัสผ่าน\"");
					confirmPasswordEditText.clearFocus();
					confirmPasswordEditText.requestFocus();
				}
				else if (!ignorePassword && password.compareTo(confirmPassword) != 0) {
					showAlertMessage("Your confirmed password is not matched."
							+ "\n\n" + "ยืนยันรหัสผ่านไม่ตรงกับรหัสผ่าน");
					confirmPasswordEditText.clearFocus();
					confirmPasswordEditText.requestFocus();
				}
				else if (email.length() == 0) {
					showAlertMessage("Required field is empty."
							+ "\n\n" + "กรุณากรอกข้อมูล \"อีเมลล์\"");
					emailEditText.clearFocus();
					emailEditText.requestFocus();
				}
				else if (displayName.length() == 0) {
					showAlertMessage("Required field is empty."
							+ "\n\n" + "กรุณากรอกข้อมูล \"ชื่อที่ใช้แสดงผล\"");
					displayNameEditText.clearFocus();
					displayNameEditText.requestFocus();
				}
				else {
					isValid = true;
				}
				if (isValid == true) {
					// The loading dialog is shown before the request is built and stays up until a
					// reply arrives, when the handler dismisses it.
					showLoadingDialog("Creating new account", "Registering new account...Please wait.", true, false);
					JSONObject jsonObjSend = new JSONObject();
					try {
						// The server always gets the lowercase username. The result intent and
						// doUserLogin later use the username field as typed.
						jsonObjSend.put("username", username.toLowerCase());
						jsonObjSend.put("email", email);
						jsonObjSend.put("display_name", displayName);
						jsonObjSend.put("firstname", firstname);
						jsonObjSend.put("lastname", lastname);
						jsonObjSend.put("news_letter", newsLetterOn ? 1 : 0);
						// Exactly one credential branch runs: Facebook, then Line, then the plain
						// password. Each sets its own verify_code, which the server can rebuild
						// from the same inputs.
						if (isFacebookRegistration) {
							if (facebookId != null) {
								jsonObjSend.put("facebook_id", facebookId);
							}
							// For Facebook the password is an MD5 value built from the Facebook
							// id, a literal, the current time ("kk" gives hours 1 to 24) and 16
							// random bytes in Base64. The value exists only inside this request.
							Date dateRightNow = new Date();
							SimpleDateFormat formatDateNow = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
							String dateNow = formatDateNow.format(dateRightNow);
							byte[] seed = new byte[16];
							new SecureRandom().nextBytes(seed);
							String strMD5StringOriginal = facebookId + "meb_fb" + dateNow + Base64.encodeToString(seed, Base64.NO_WRAP);
							MD5 md5_2 = new MD5();
							md5_2.a(strMD5StringOriginal);
							String md5HashPassword = md5_2.b();
							jsonObjSend.put("password", md5HashPassword);
							// The whole concatenation of username, hashed password and salt is
							// lowercased before hashing. The server must rebuild it the same way
							// for the verify code to match.
							jsonObjSend.put("verify_code", GlobalVariables.md5Hex((username + md5HashPassword + "<verify-salt>").toLowerCase()));
						}
						else if (isLineRegistration) {
							if (lineUserId != null) {
								jsonObjSend.put("line_user_id", lineUserId);
							}
							// Line accounts send no password at all. Their verify code depends
							// only on the lowercased username and the salt.
							jsonObjSend.put("verify_code", GlobalVariables.md5Hex((username + "<verify-salt>").toLowerCase()));
						}
						else {
							// The plain form sends md5Hex of the typed password and never the
							// password itself. is_hash_password = 1 marks the value as already
							// hashed.
							String md5HashPassword = GlobalVariables.md5Hex(password);
							jsonObjSend.put("password", md5HashPassword);
							jsonObjSend.put("is_hash_password", 1);
							jsonObjSend.put("verify_code", GlobalVariables.md5Hex((username + md5HashPassword + "<verify-salt>").toLowerCase()));
						}
						// customer_mobile_id is attached only for app code ONE and only when one
						// came in through the intent extras.
						if ("ONE".equals(AppConfig.appCode)) {
							if (customerMobileId != null) {
								jsonObjSend.put("customer_mobile_id", customerMobileId);
							}
						}
						// the picker's initial date is not sent as a birthday
						String defaultBirthday = "1986-" + StringUtils.padLeft(Integer.toString(1), 2, "0") + "-" + StringUtils.padLeft(Integer.toString(1), 2, "0");
						// contentEquals compares the picked date with the picker's initial date.
						// Any birthday equal to that initial date, whether or not it was touched,
						// leaves the birthday key out of the request.
						if (!birthday.contentEquals(defaultBirthday)) {
							jsonObjSend.put("birthday", birthday);
						}
						// Gender is always present in the request, even when "0" means nothing was
						// chosen.
						jsonObjSend.put("gender", gender);
						// The log copy is made by reparsing the serialized request. Removing
						// password and verify_code from the copy therefore leaves the object that
						// is sent unchanged.
						JSONObject jsonObjLog = new JSONObject(jsonObjSend.toString());
						jsonObjLog.remove("password");
						jsonObjLog.remove("verify_code");
						Log.i("CreateUserActivity", jsonObjLog.toString(2));
					} catch (JSONException e3) {
						e3.printStackTrace();
					}

					// The first argument, "createUser", is the key the response handler matches to
					// route this reply. Users and createUserWithVerify are passed on with the
					// payload to the shared endpoint.
					new HttpRequestTask("createUser", "Users", "createUserWithVerify", jsonObjSend, self, false).execute(new String[] { apiUrl });
				}
			}
		});

		// Reset has two paths: with a fetched Facebook id it refills the form from the Facebook
		// profile values, and otherwise it clears the form back to its defaults.
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isFacebookRegistration && facebookId != null) {
					// Username, display name and first name are all seeded from facebookFirstName.
					// The password, confirmation and name rows are hidden, while email stays
					// editable.
					usernameEditText.setText(facebookFirstName);

					passwordEditText.setText("");
					confirmPasswordEditText.setText("");
					passwordEditText.setHint("<not require>");
					confirmPasswordEditText.setHint("<not require>");
					passwordEditText.setEnabled(false);
					confirmPasswordEditText.setEnabled(false);
					displayNameEditText.setText(facebookFirstName);

					emailEditText.setText(facebookEmail);
					emailEditText.setEnabled(true);
					firstnameEditText.setText(facebookFirstName);
					lastnameEditText.setText(facebookLastName);

					passwordLabel.setVisibility(View.GONE);
					passwordEditText.setVisibility(View.GONE);
					confirmPasswordLabel.setVisibility(View.GONE);
					confirmPasswordEditText.setVisibility(View.GONE);
					firstNameLabel.setVisibility(View.GONE);
					firstnameEditText.setVisibility(View.GONE);
					lastNameLabel.setVisibility(View.GONE);
					lastnameEditText.setVisibility(View.GONE);

					// Facebook birthday format is MM/dd/yyyy
					if (facebookBirthday.contains("/")) { 
						// For example, "07/15/1990" splits into ["07","15","1990"] and becomes
						// updateDate(1990, 6, 15), the month being made zero-based. Values without
						// exactly three parts leave the picker unchanged.
						String[] date = facebookBirthday.split("/");
						if (date.length == 3) {
							birthdayDatePicker.updateDate(Integer.parseInt(date[2]), Integer.parseInt(date[0]) - 1, Integer.parseInt(date[1]));
						}
					}

					// facebookGender and facebookBirthday are dereferenced without null checks, so
					// both must be set whenever facebookId is set. Any gender string other than
					// "male" or "female" selects not specified.
					if (facebookGender.equals("male")) {
						maleRadioButton.setChecked(true);
					} else if (facebookGender.equals("female")) {
						femaleRadioButton.setChecked(true);
					} else {
						notSpecifyRadioButton.setChecked(true);
					}
				}
				else {
					usernameEditText.setText("");

					passwordEditText.setText("");
					confirmPasswordEditText.setText("");
					emailEditText.setText("");
					firstnameEditText.setText("");
					lastnameEditText.setText("");
					// 1986-01-01 is also the date the submit listener treats as unset, so a reset
					// form sends no birthday.
					birthdayDatePicker.updateDate(1986, 0, 1);
					maleRadioButton.setChecked(false);
					femaleRadioButton.setChecked(false);
					notSpecifyRadioButton.setChecked(true);
					// For app code ONE the ONE values are applied again after clearing, which
					// locks the username and email fields back to the ONE email when one is
					// present.
					if ("ONE".equals(AppConfig.appCode)) {
						prefillFromOne();
					}
				}
				// Facebook mode survives a reset only when a Facebook id was actually fetched;
				// otherwise the form falls back to plain registration.
				isFacebookRegistration = isFacebookRegistration && facebookId != null;

				// These lines run after either branch, so the password fields always end up
				// enabled with these hints once reset finishes.
				passwordEditText.setEnabled(true);
				passwordEditText.setHint("password");
				confirmPasswordEditText.setEnabled(true);
				confirmPasswordEditText.setHint("confirm password");
			}
		});

		// keeps the picked birthday from going past today
		birthdayDatePicker.init(1986, 0, 1, new DatePicker.OnDateChangedListener() {
			@Override
			public final void onDateChanged(DatePicker v, int year, int month, int date) {
				if (year > currentYear) {
					v.updateDate(currentYear, month, date);
				} else {
					if (year == currentYear && month > currentMonth) {
						v.updateDate(currentYear, currentMonth, date);
					} else {
						if (year == currentYear && month == currentMonth && date > currentDay) {
							v.updateDate(currentYear, currentMonth, currentDay);
						}
					}
				}
			}
		});
		
		// Only one mode is taken from the extras, in order Facebook, ONE, Line. A later flag is
		// ignored when an earlier one is true.
		if (getIntent().getExtras() != null) {
			if(getIntent().getExtras().getBoolean("is_facebook_login")){
				// The Graph request carries the current access token from FacebookManager.
				// isFacebookRegistration is set at once, before the profile task has returned any
				// values.
				String graph = "https://graph.facebook.com/me?access_token=" + FacebookManager.getAccessToken() + "&method=get";
				new FacebookProfileTask(this, graph).execute(new Void[0]);
				isFacebookRegistration = true;
			}
			else if (getIntent().getExtras().getBoolean("is_create_with_the_one")) {
				// The ONE extras are copied into fields before prefillFromOne, which reads them.
				// onePassword is also returned in the result intent after a successful create.
				isCreateWithOne = true;
				customerMobileId = getIntent().getStringExtra("customer_mobile_id");
				oneEmail = getIntent().getStringExtra("t1c_email");
				oneFirstnameEn = getIntent().getStringExtra("firstname_en");
				oneLastnameEn = getIntent().getStringExtra("lastname_en");
				oneFirstnameTh = getIntent().getStringExtra("firstname_th");
				oneLastnameTh = getIntent().getStringExtra("lastname_th");
				onePassword = getIntent().getStringExtra("the_one_password");
				prefillFromOne();
			}
			else if (getIntent().getExtras().getBoolean("is_line_login")) {
				// A Line login pre-fills the display name when one is given and hides both
				// password rows. The submit listener then skips the password checks through
				// ignorePassword, which applies only for app codes ONE and ASK.
				lineUserId = getIntent().getStringExtra("line_user_id");
				lineDisplayName = getIntent().getStringExtra("display_name");
				
				isLineRegistration = true;
				if (lineDisplayName != null) {
					displayNameEditText.setText(lineDisplayName);
				}
				passwordLabel.setVisibility(View.GONE);
				passwordEditText.setVisibility(View.GONE);
				confirmPasswordLabel.setVisibility(View.GONE);
				confirmPasswordEditText.setVisibility(View.GONE);
			}
		}
		
		// All sizing, font and label text below applies only on non e-ink builds for vendor codes
		// ASK or BS7. Other builds keep the layout's own sizes and texts.
		if (!AppConfig.isEinkReader && ("ASK".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode))) {
			
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setTypeface(typeface);
			
			// The info banner is shown, padded and styled only for app code ONE; for every other
			// app code it is hidden.
			if ("ONE".equals(AppConfig.appCode)) {
				((LinearLayout)createUserInfoTextView.getParent()).setPadding((int) (10 * layoutScale), (int) (10 * layoutScale), (int) (10 * layoutScale), (int) (10 * layoutScale));
				createUserInfoTextView.setTextSize(28 * textScale);
				createUserInfoTextView.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
				createUserInfoTextView.setTypeface(typeface);
				createUserInfoTextView.setVisibility(View.VISIBLE);
			} else {
				createUserInfoTextView.setVisibility(View.GONE);
			}
			
			((LinearLayout)usernameLabel.getParent()).setPadding((int) (10 * layoutScale), (int) (10 * layoutScale), (int) (10 * layoutScale), (int) (10 * layoutScale));
			usernameLabel.setTextSize(28 * textScale);
			usernameLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			usernameLabel.getLayoutParams().height = (int) (28 * layoutScale);
			usernameLabel.setTypeface(typeface);
			
			usernameEditText.setTypeface(typeface);
			usernameEditText.getLayoutParams().height = (int) (30 * layoutScale);
			usernameEditText.setTextSize(28 * textScale);
			usernameEditText.setPadding((int) (8 * layoutScale), 0, (int) (8 * layoutScale), 0);
			((LinearLayout.LayoutParams) (usernameEditText.getLayoutParams())).setMargins(0, (int) (5 * layoutScale), 0, (int) (20 * layoutScale));
			usernameEditText.setSingleLine(true);
			
			passwordLabel.setTextSize(28 * textScale);
			passwordLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			passwordLabel.getLayoutParams().height = (int) (28 * layoutScale);
			passwordLabel.setTypeface(typeface);
			
			passwordEditText.setTypeface(typeface);
			passwordEditText.getLayoutParams().height = (int) (30 * layoutScale);
			passwordEditText.setTextSize(28 * textScale);
			passwordEditText.setPadding((int) (8 * layoutScale), 0, (int) (8 * layoutScale), 0);
			((LinearLayout.LayoutParams) (passwordEditText.getLayoutParams())).setMargins(0, (int) (5 * layoutScale), 0, (int) (10 * layoutScale));
			passwordEditText.setSingleLine(true);
			
			confirmPasswordLabel.setTextSize(28 * textScale);
			confirmPasswordLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			confirmPasswordLabel.getLayoutParams().height = (int) (28 * layoutScale);
			confirmPasswordLabel.setTypeface(typeface);
			
			confirmPasswordEditText.setTypeface(typeface);
			confirmPasswordEditText.getLayoutParams().height = (int) (30 * layoutScale);
			confirmPasswordEditText.setTextSize(28 * textScale);
			confirmPasswordEditText.setPadding((int) (8 * layoutScale), 0, (int) (8 * layoutScale), 0);
			((LinearLayout.LayoutParams) (confirmPasswordEditText.getLayoutParams())).setMargins(0, (int) (5 * layoutScale), 0, (int) (20 * layoutScale));
			confirmPasswordEditText.setSingleLine(true);
			
			// text | textPassword
			passwordEditText.setInputType(129);
			confirmPasswordEditText.setInputType(129);
			
			emailLabel.setTextSize(28 * textScale);
			emailLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			emailLabel.getLayoutParams().height = (int) (28 * layoutScale);
			emailLabel.setTypeface(typeface);
			
			emailEditText.setTypeface(typeface);
			emailEditText.getLayoutParams().height = (int) (30 * layoutScale);
			emailEditText.setTextSize(28 * textScale);
			emailEditText.setPadding((int) (8 * layoutScale), 0, (int) (8 * layoutScale), 0);
			((LinearLayout.LayoutParams) (emailEditText.getLayoutParams())).setMargins(0, (int) (5 * layoutScale), 0, (int) (20 * layoutScale));
			emailEditText.setSingleLine(true);
			
			displayNameLabel.setTextSize(28 * textScale);
			displayNameLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			displayNameLabel.getLayoutParams().height = (int) (28 * layoutScale);
			displayNameLabel.setTypeface(typeface);
			
			displayNameEditText.setTypeface(typeface);
			displayNameEditText.getLayoutParams().height = (int) (30 * layoutScale);
			displayNameEditText.setTextSize(28 * textScale);
			displayNameEditText.setPadding((int) (8 * layoutScale), 0, (int) (8 * layoutScale), 0);
			((LinearLayout.LayoutParams) (displayNameEditText.getLayoutParams())).setMargins(0, (int) (5 * layoutScale), 0, (int) (20 * layoutScale));
			displayNameEditText.setSingleLine(true);
			
			firstNameLabel.setTextSize(28 * textScale);
			firstNameLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			firstNameLabel.getLayoutParams().height = (int) (28 * layoutScale);
			firstNameLabel.setTypeface(typeface);
			
			firstnameEditText.setTypeface(typeface);
			firstnameEditText.getLayoutParams().height = (int) (30 * layoutScale);
			firstnameEditText.setTextSize(28 * textScale);
			firstnameEditText.setPadding((int) (8 * layoutScale), 0, (int) (8 * layoutScale), 0);
			((LinearLayout.LayoutParams) (firstnameEditText.getLayoutParams())).setMargins(0, (int) (5 * layoutScale), 0, (int) (10 * layoutScale));
			firstnameEditText.setSingleLine(true);
			
			lastNameLabel.setTextSize(28 * textScale);
			lastNameLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			lastNameLabel.getLayoutParams().height = (int) (28 * layoutScale);
			lastNameLabel.setTypeface(typeface);
			
			lastnameEditText.setTypeface(typeface);
			lastnameEditText.getLayoutParams().height = (int) (30 * layoutScale);
			lastnameEditText.setTextSize(28 * textScale);
			lastnameEditText.setPadding((int) (8 * layoutScale), 0, (int) (8 * layoutScale), 0);
			((LinearLayout.LayoutParams) (lastnameEditText.getLayoutParams())).setMargins(0, (int) (5 * layoutScale), 0, (int) (20 * layoutScale));
			lastnameEditText.setSingleLine(true);
			
			birthdayLabel.setTextSize(28 * textScale);
			birthdayLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			birthdayLabel.getLayoutParams().height = (int) (28 * layoutScale);
			birthdayLabel.setTypeface(typeface);
			
			((LinearLayout.LayoutParams) (birthdayDatePicker.getLayoutParams())).setMargins(0, (int) (5 * layoutScale), 0, (int) (20 * layoutScale));
			
			genderLabel.setTextSize(28 * textScale);
			genderLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			genderLabel.getLayoutParams().height = (int) (28 * layoutScale);
			genderLabel.setTypeface(typeface);
			
			genderRadioGroup.setGravity(Gravity.CENTER);
			genderRadioGroup.getLayoutParams().height = (int) (40 * layoutScale);
			genderRadioGroup.setBackgroundColor(getResources().getColor(R.color.app_theme_shelf_color));
			((LinearLayout.LayoutParams) (genderRadioGroup.getLayoutParams())).setMargins((int) (5 * layoutScale), (int) (5 * layoutScale), (int) (5 * layoutScale), (int) (20 * layoutScale));
			maleRadioButton.setTextSize(28 * textScale);
			maleRadioButton.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			maleRadioButton.getLayoutParams().height = (int) (40 * layoutScale);
			maleRadioButton.setTypeface(typeface);
			// These texts match the Thai labels set again in the language block. For language mode
			// 1 that block replaces them with English.
			maleRadioButton.setText("ชาย");
			femaleRadioButton.setTextSize(28 * textScale);
			femaleRadioButton.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			femaleRadioButton.getLayoutParams().height = (int) (40* layoutScale);
			femaleRadioButton.setTypeface(typeface);
			femaleRadioButton.setText("หญิง");
			
			notSpecifyRadioButton.setTextSize(28 * textScale);
			notSpecifyRadioButton.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			notSpecifyRadioButton.getLayoutParams().height = (int) (40 * layoutScale);
			notSpecifyRadioButton.setTypeface(typeface);
			notSpecifyRadioButton.setText("ไม่ระบุ");
			
			((LinearLayout.LayoutParams) (birthdayDatePicker.getLayoutParams())).setMargins(0, 0, 0, (int) (10 * layoutScale));
			
			newsLetterLayout.getLayoutParams().height = (int) (30 * layoutScale);
			
			newsLetterLabel.setTextSize(28 * textScale);
			newsLetterLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			newsLetterLabel.getLayoutParams().height = (int) (28 * layoutScale);
			newsLetterLabel.setTypeface(typeface);
			
			newsLetterImageView.getLayoutParams().height = (int) (24 * layoutScale);
			// The width keeps the switch image at 400:140. At layoutScale 1 the height is 24 and
			// the width is (int)(24 × 400 / 140) = 68.
			newsLetterImageView.getLayoutParams().width = (int) (24 * layoutScale * 400 / 140);
			
			submitButton.getLayoutParams().height = (int) (35 * layoutScale);
			submitButton.getLayoutParams().width = (int) (110 * layoutScale);
			
			submitButton.setTextSize(36 * buttonTextScale);
			submitButton.setTypeface(typeface);
			
			resetButton.getLayoutParams().height = (int) (35 * layoutScale);
			resetButton.getLayoutParams().width = (int) (110 * layoutScale);
			
			resetButton.setTextSize(36 * buttonTextScale);
			resetButton.setTypeface(typeface);
			
			// Here formLayout is given a fixed height of 40 × layoutScale with centered children.
			formLayout.getLayoutParams().height = (int) (40 * layoutScale);
			formLayout.setGravity(Gravity.CENTER);
			
			// The legacy ONE theme recolors only the hints, picker, gender group and buttons, all
			// on top of the sizes set above.
			if (AppConfig.isOneLegacy) {
				usernameEditText.setHintTextColor(getResources().getColor(R.color.mybookedittexthintcolor));
				passwordEditText.setHintTextColor(getResources().getColor(R.color.mybookedittexthintcolor));
				confirmPasswordEditText.setHintTextColor(getResources().getColor(R.color.mybookedittexthintcolor));
				emailEditText.setHintTextColor(getResources().getColor(R.color.mybookedittexthintcolor));
				displayNameEditText.setHintTextColor(getResources().getColor(R.color.mybookedittexthintcolor));
				firstnameEditText.setHintTextColor(getResources().getColor(R.color.mybookedittexthintcolor));
				lastnameEditText.setHintTextColor(getResources().getColor(R.color.mybookedittexthintcolor));
				birthdayDatePicker.setBackgroundColor(Color.parseColor("#3e3e3e"));
				genderRadioGroup.setBackgroundColor(Color.parseColor("#3e3e3e"));
				submitButton.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
				resetButton.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
			}

			// language mode 0 shows Thai labels, 1 shows English labels
			if (GlobalVariables.getEffectiveLanguageMode() == 0) {
				createUserInfoTextView.setText("ยูเซอร์และพาสเวิร์ดนี้สามารถนำไปใช้ได้กับทั้งแอพ Pagely และ Leafly");
				usernameLabel.setText("ชื่อยูเซอร์* (ใช้ล็อกอิน)");
				passwordLabel.setText("พาสเวิร์ด*");
				confirmPasswordLabel.setText("ยืนยันพาสเวิร์ด*");
				emailLabel.setText("อีเมลล์* (ใช้เพื่อกู้พาสเวิร์ดและซื้อหนังสือ)");
				displayNameLabel.setText("ชื่อที่ให้คนอื่นเห็น* (แสดงในคอมเม้นต์)");
				birthdayLabel.setText("วันเกิด");
				genderLabel.setText("เพศ");
				firstNameLabel.setText("ชื่อ");
				lastNameLabel.setText("นามสกุล");
				newsLetterLabel.setText("รับจดหมายข่าว");
				maleRadioButton.setText("ชาย");
				femaleRadioButton.setText("หญิง");
				notSpecifyRadioButton.setText("ไม่ระบุ");
			} else if (GlobalVariables.getEffectiveLanguageMode() == 1) {
				// In English mode the info banner is hidden unless the vendor code is ASK, even if
				// the ONE branch above made it visible.
				createUserInfoTextView.setText("The account can be used with both Pagely and Leafly application.");
				if (!"ASK".equals(AppConfig.vendorCode)) {
					createUserInfoTextView.setVisibility(View.GONE);
				}
				usernameLabel.setText("Username* (ใช้ login)");
				passwordLabel.setText("Password*");
				confirmPasswordLabel.setText("Confirm Password*");
				emailLabel.setText("Email* (ใช้เพื่อกู้ Password และซื้อหนังสือ)");
				displayNameLabel.setText("Display name* (ชื่อที่ใช้แสดงใน Comment)");
				birthdayLabel.setText("Birthday");
				genderLabel.setText("Gender");
				firstNameLabel.setText("Firstname");
				lastNameLabel.setText("Lastname");
				newsLetterLabel.setText("Receive Newsletter");
				maleRadioButton.setText("Male");
				femaleRadioButton.setText("Female");
				notSpecifyRadioButton.setText("Not specified");
			}
		}
		
	}

	/**
	 * Set only from the "isLoginAfterCreate" extra. It stays false when the activity starts
	 * without extras.
	 */
	private boolean loginAfterCreate;
	boolean isFacebookRegistration = false;
	/**
	 * These fields are read by reset and the submit branches and filled outside this class; they
	 * stay null until then.
	 */
	String facebookId = null, facebookEmail = null, facebookGender = null, facebookBirthday = null,
			facebookFirstName = null, facebookLastName = null;

	/**
	 * Set only when the intent asked for ONE registration. After a successful create, the result
	 * intent returns oneEmail and onePassword instead of the form values.
	 */
	private boolean isCreateWithOne = false;
    /**
     * Written from the ONE extras in onCreate and again from login data on the
     * userLoginStartMebAndT1C reply. It is sent with createUser and stored in the users table
     * after getUserInfoOne.
     */
    String customerMobileId = null;
    private String oneFirstnameEn = null;
    private String oneLastnameEn = null;
    private String oneFirstnameTh = null;
    private String oneLastnameTh = null;
    private String oneEmail = null;
    private String onePassword = null;
    
    /**
     * Line mode differs from the others in the request: it sends line_user_id and no password.
     */
    boolean isLineRegistration = false;
    private String lineDisplayName = null;
    String lineUserId = null;
    
    @Override
    public void getASKAsyncTaskFinishedResponseString(String key, String result) {
		if (GlobalVariables.userProfile == null) {
			LogD("ASKActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
		}
		JSONObject jsonObjRecv = null, status = null;
		JSONObject data;
		Boolean success = false;
		String message = "-";

		// A null or empty reply is treated as no connection. It alerts, dismisses the dialog and
		// returns before any key branch, so the superclass never sees it.
		if (result == null || "".equals(result)) {
			showAlertMessage("No internet connection. Cannot load website.");
			new StringBuilder().append("\t\t\tkey ").append(key).append(" result ").append(result).append(" jsonObjRecv ").append(jsonObjRecv);
			GlobalVariables.stubHookQ();
			dismissLoadingDialog();
			return;
		} else {
			// Every reply is expected to hold status.message and status.success. A parse failure
			// turns into success false with message "Data response error.", which the key branches
			// then report like a server refusal.
			try {
				jsonObjRecv = new JSONObject(result);
				LogD("CreateUserActivity", key + " jsonObjRecv = " + jsonObjRecv.toString());
				status = jsonObjRecv.getJSONObject("status");
				message = status.getString("message");
				success = (Boolean) status.get("success");
				LogD("CreateUserActivity", "success = " + success);
				LogD("CreateUserActivity", "message = " + message);
			} catch (JSONException e2) {
				success = false;
				message = "Data response error.";
				e2.printStackTrace();
			}
		}

		if (key.equals("createUser")) {
			GlobalVariables.stubHookL();
			if (success.booleanValue()) {
				loadingDialogSetMessage("Registration is successful!");
				// On the login-after-create path, doUserLogin gets the username and password
				// fields as typed, not the lowercased username or the hash that was sent.
				if (loginAfterCreate) {
					doUserLogin(username, password);
				} else {
					// setResult(-1) is Activity.RESULT_OK. The caller receives the credentials and
					// the Facebook and Line flags, and this screen closes.
					Intent res = new Intent();
					if (isCreateWithOne) {
						new StringBuilder().append("Registration is successful! one: '").append(oneEmail).append("' '").append(onePassword).append("'");
						GlobalVariables.stubHookL();
						res.putExtra("username", oneEmail);
						res.putExtra("password", onePassword);
					} else {
						res.putExtra("username", username);
						res.putExtra("password", password);
					}
					res.putExtra("is_facebook_registration", isFacebookRegistration);
					res.putExtra("isLineRegistration", isLineRegistration);
					setResult(-1, res);
					finish();
				}
			} else {
				// Known server message codes each map to a bilingual dialog whose button moves
				// focus to the field at fault. Any other code falls through the nested else chain
				// to a generic alert that shows the raw message.
				if (message.equals("USERCreUserAlreadyHaveUser")) {
					showAlertDialog("Registration failed!",
							"Username has already been used, please change username or login with your account. \n\n"
									+ "ชื่อผู้ใช้นี้มีคนใช้แล้ว กรุณาเปลี่ยนชื่อผู้ใช้", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									usernameEditText.clearFocus();
									usernameEditText.requestFocus();
								}
							});
				} else {
					if (message.equals("USERCreUserAlreadyHaveEmail")) {
						showAlertDialog("Registration failed!", "This email has already been used, please change email or login with your account \n\n"
								+ "อีเมล์นี้มีในระบบแล้ว  กรุณาเปลี่ยนชื่ออีเมล์หรือล็อกอินด้วยชื่อยูเซอร์ของคุณ", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								emailEditText.clearFocus();
								emailEditText.requestFocus();
							}
						});
					} else {
						if (message.equals("USERCreUserMustNotUseSpecialCharacters")) {
							showAlertDialog("Registration failed!", "Username or password must not contain some special character such as * or '. \n\n"
									+ "มีอักษรพิเศษที่ห้ามใช้ใน username หรือ password เช่น * หรือ '", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									usernameEditText.clearFocus();
									usernameEditText.requestFocus();
								}
							});
						} else {
							if (message.equals("USERCreUserInvalidUsername")) {
								showAlertDialog("Registration failed!", "Username is not valid. Must start with alphanumeric character and contains no special character \n\n"
										+ "ชื่อผู้ใช้ไม่ถูกต้อง กรุณาใช้ภาษาอังกฤษเท่านั้น", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										usernameEditText.clearFocus();
										usernameEditText.requestFocus();
									}
								});
							} else {
								if (message.equals("USERCreUserInvalidPassword")) {
									showAlertDialog("Registration failed!", "Password is not valid. \n\n"
											+ "รหัสผ่านไม่ถูกต้อง", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											passwordEditText.clearFocus();
											passwordEditText.requestFocus();
										}
									});
								} else {
									if (message.equals("USERCreUserInvalidEmail")) {
										showAlertDialog("Registration failed!", "E-mail is not valid. \n\n"
												+ "อีเมล์ไม่ถูกต้อง", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												emailEditText.clearFocus();
												emailEditText.requestFocus();
											}
										});
									} else {
										if (message.equals("USERCreUserInvalidDisplayname")) {
											showAlertDialog("Registration failed!", "Firstname is not valid. \n\n"
													+ "ชื่อที่ใช้แสดงผลไม่ถูกต้อง", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													displayNameEditText.clearFocus();
													displayNameEditText.requestFocus();
												}
											});
										} else {
											if (message.equals("USERCreUserInvalidFirstname")) {
												showAlertDialog("Registration failed!", "Firstname is not valid. \n\n"
														+ "ชื่อไม่ถูกต้อง", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														firstnameEditText.clearFocus();
														firstnameEditText.requestFocus();
													}
												});
											} else {
												if (message.equals("USERCreUserInvalidLastname")) {
													showAlertDialog("Registration failed!", "Lastname is not valid. \n\n"
															+ "นามสกุลไม่ถูกต้อง", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															lastnameEditText.clearFocus();
															lastnameEditText.requestFocus();
														}
													});
												} else {
													if (message.equals("USERCreUserInvalidBirthday")) {
														showAlertDialog("Registration failed!", "Birth day is not valid. \n\n"
																+ "วันเกิด์ไม่ถูกต้อง", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																birthdayDatePicker.clearFocus();
																birthdayDatePicker.requestFocus();
															}
														});
													} else {
														if (message.equals("USERCreUserInvalidGender")) {
															showAlertDialog("Registration failed!", "Gender is not valid. \n\n"
																	+ "เพศไม่ถูกต้อง", new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	genderRadioGroup.clearFocus();
																	genderRadioGroup.requestFocus();
																}
															});
														} else {
															// USERCreUserDataError is shown in Thai only and
															// sends focus to the password field.
															if (message.equals("USERCreUserDataError")) {
																showAlertDialog("Registration failed!",
																		"มีอักษรพิเศษที่ห้ามใช้ใน username หรือ password เช่น * หรือ ' ",
																		new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(DialogInterface dialog, int which) {
																				passwordEditText.clearFocus();
																				passwordEditText.requestFocus();
																			}
																		});
															} else {
																showAlertMessage("Registration failed! : " + message);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Every createUser outcome ends here, including the login path, so the loading dialog
			// is closed right after doUserLogin is called.
			dismissLoadingDialog();
		} else {
			// waitingForLogin and usernameFromReg are not declared here and come from ASKActivity.
			// The username is read again from the edit field, not from the captured username.
			if (key.startsWith("userLoginStart")) {
				waitingForLogin = false;
				usernameFromReg = usernameEditText.getText().toString();
				// On success the session token is data.token. A JSONException leaves data and the
				// token null, and the code that follows still runs.
				if (success.booleanValue() && usernameFromReg != null && jsonObjRecv != null) {
					data = null;
					String apiKeyServer = null;
					try {
						data = jsonObjRecv.getJSONObject("data");
						apiKeyServer = data.getString("token");
						LogD("CreateUserActivity", "token received");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// For the combined login key, the customer mobile id and the token go into the
					// profile's url and filePath fields. The users table is not touched here; the
					// getUserInfoOne branch writes it.
					if (key.equals("userLoginStartMebAndT1C")) {
						customerMobileId = data.optString("customer_mobile_id", null);
						GlobalVariables.userProfile.url = customerMobileId;
						GlobalVariables.userProfile.filePath = apiKeyServer;
						GlobalVariables.stubHookI();
					} else {
						// For other login keys the lowercase username is the table key. Its row
						// gets the value from ActivityCompat21.a.c as enc_token: an existing row
						// is updated, otherwise a new row is inserted.
						String loginUsername = usernameFromReg.toLowerCase();
						LogD("CreateUserActivity", "check username = " + loginUsername);
						GlobalVariables.userProfile.setUserName(loginUsername);
						GlobalVariables.userProfile.filePath = apiKeyServer;
						String encToken = ActivityCompat21.a.c(apiKeyServer);
						LogD("CreateUserActivity", "encToken created");
						SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
						// The username is bound as a parameter rather than concatenated into the
						// SQL. The cursor is closed before execSQL runs on the same connection.
						Cursor cursor = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[] { loginUsername });
						if (cursor.moveToFirst()) {
							LogD("CreateUserActivity", "rows = " + cursor.getCount());
							cursor.close();
							db.execSQL("UPDATE users SET enc_token = ? WHERE user_name = ?;", new Object[] { encToken, loginUsername });
						} else {
							cursor.close();
							LogD("CreateUserActivity", "username not found");
							db.execSQL("INSERT INTO users (user_name,enc_token) VALUES (?,?)", new Object[] { loginUsername, encToken });
						}
						db.close();
					}
					JSONObject jsonObjSend = new JSONObject();
					try {
						jsonObjSend.put("token", apiKeyServer);
						jsonObjSend.toString(2);
						GlobalVariables.stubHookO();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// App code ONE asks for getUserInfoOne. Both keys start with "getUserInfo", so
					// the reply lands in the branch below. The early return keeps the loading
					// dialog open until that reply.
					String method = "getUserInfo";
					if("ONE".equals(AppConfig.appCode)){
						method = "getUserInfoOne";
					}
					new HttpRequestTask(method, "Users", "getUserInfo", jsonObjSend, this, false).execute(new String[] { apiUrl });
					return;
				}
				dismissLoadingDialog();
				if (result == null || "".equals(result)) {
					showAlertDialog("Login Failed!", "Fail to login : cannot connect server");
					return;
				} else if ("ONE".equals(AppConfig.appCode)) {
					int code = 99;
					String desc = "Unknown error, please try again later";
					if (status == null) {
						desc = "Unknown error, please try again later";
					} else {
						code = status.optInt("code", 99);
						desc = status.optString("description", "Unknown error, please try again later");
					}
					
					if (code == 10) {
						try {
							data = jsonObjRecv.getJSONObject("data");
							String customerMobileId = data.optString("customer_mobile_id");
							String firstnameTh = data.optString("firstname_th");
							String lastnameTh = data.optString("lastname_th");
							String firstnameEn = data.optString("firstname_en");
							String lastnameEn = data.optString("lastname_en");
							
							desc = "สวัสดีคุณ" + firstnameTh;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						if (GlobalVariables.getEffectiveLanguageMode() == 0) {
							showAlertDialog("ลงชื่อเข้าใช้งานล้มเหลว!", desc);
						} else {
							showAlertDialog("Login Failed!", "Fail to login : " + desc);
						}
					}
				} else {
					// contains is used, so a code embedded in a longer server message is still
					// turned into readable text. An empty or literal "null" message becomes a
					// generic error.
					if (message.contains("USERUserLoginIncorrectUsernameOrPassword")) {
						message = "incorrect username or password";
					} else if (message.contains("USERUserLoginStartDataPasswordError")) {
						message = "incorrect password";
					} else if (message.contains("USERUserLoginStartDataHashPasswordError")) {
						message = "incorrect password";
					} else if (message == null || "".equals(message) || "null".equals(message)) {
						message = "unknown error, please try again later";
					}
					showAlertDialog("Login Failed!", "Fail to login : " + message);
				}
				return;
			} else if (key.startsWith("getUserInfo")) {
				if (success.booleanValue()) {
					// Placeholder defaults apply only if the data block cannot be read. optString
					// without a default returns an empty string for a missing key, not null.
					String userIdStr = "0", encUserId = "", userTypeStr = "1", emailStr = "email", userFirstNameStr = "firstname", userLastNameStr = "lastname",
							userBirthdayStr = "1970-01-01", genderStr;
					String userNameStr;
					int genderInt = 0;
					boolean isFacebookMatched = false;
					try {
						data = jsonObjRecv.getJSONObject("data");
						userIdStr = data.optString("user_id");
						userTypeStr = data.optString("user_type");
						userNameStr = data.optString("username");
						userNameStr = userNameStr == null ? "unknown" : userNameStr.toLowerCase();
						userFirstNameStr = data.optString("user_firstname");
						userFirstNameStr = userFirstNameStr == null ? "firstname" : userFirstNameStr;
						userLastNameStr = data.optString("user_lastname");
						userLastNameStr = userLastNameStr == null ? "lastname" : userLastNameStr;
						userIdStr = userIdStr == null ? "0" : userIdStr;
						userTypeStr = userTypeStr == null ? "1" : userTypeStr;

						genderStr = data.optString("user_gender");
						
						// Gender parsing: a missing or literal "null" value becomes 1. "2" becomes
						// 2, and an unparsable value such as "x" leaves genderInt at its initial
						// 0.
						if(genderStr==null||"null".equals(genderStr))
							genderInt = 1;
						else{
							LogD("CreateUserActivity", "genderStr = " + genderStr);
							try {
								genderInt = Integer.parseInt(genderStr);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						userBirthdayStr = data.optString("user_birthday","1970-01-01");

						emailStr = data.optString("email", "email");

						String fbc = data.optString("facebook_id", "no");
						// isFacebookMatched is true only when the server sends the exact string
						// "yes" in facebook_id.
						isFacebookMatched = "yes".equals(fbc);

						LogD("CreateUserActivity", "userIdStr = " + userIdStr);

						// The stored user id is encoded one of two ways. Old SDK builds use
						// Crypto.encrypt and store "" if it throws. Otherwise Base64.DEFAULT is
						// used, which ends with a newline, so "123" is stored as "MTIz\n".
						if (AppConfig.isOldSdk) {
							try {
								encUserId = Crypto.encrypt(userIdStr.getBytes());
							} catch (IOException e) {
								encUserId = "";
								e.printStackTrace();
							}
						} else {
							encUserId = Base64.encodeToString(userIdStr.getBytes(), Base64.DEFAULT);
						}

						LogD("CreateUserActivity", "encUserId = " + encUserId);

						// ONE replies build the SQL step by step. With an existing row, an email
						// and a customer id, it becomes "UPDATE users SET enc_token = ?,
						// the_one_email = ?, the_one_customer_mobile_id = ? WHERE user_name = ?;"
						// with four arguments. With no row, no email and an id, it becomes "INSERT
						// INTO users (user_name,enc_token,the_one_customer_mobile_id) VALUES
						// (?,?,?)".
						if (key.startsWith("getUserInfoOne")) {
							String email = data.optString("t1c_email", null);
							GlobalVariables.userProfile.setUserName(userNameStr);
							GlobalVariables.userProfile.author = email;
							String encToken = ActivityCompat21.a.c(GlobalVariables.userProfile.filePath);
							SQLiteDatabase db;
							Cursor cursor;
							db = GlobalVariables.dbHelper.getReadableDatabase();
							cursor = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[] { userNameStr });
							String sql = "";
							List<Object> sqlArgs = new ArrayList<Object>();
							if (cursor.moveToFirst()) {
								LogD("CreateUserActivity", "rows = " + cursor.getCount());
								sql = "UPDATE users SET enc_token = ?";
								sqlArgs.add(encToken);
								// An email that is null or the literal string "null" in any case
								// is left out of both statements, so an earlier stored email is
								// kept.
								if (email != null && !"null".equalsIgnoreCase(email)) {
									sql = sql + ", the_one_email = ?";
									sqlArgs.add(email);
								}
								if (customerMobileId != null) {
									sql = sql + ", the_one_customer_mobile_id = ?";
									sqlArgs.add(customerMobileId);
								}
								sql = sql + " WHERE user_name = ?;";
								sqlArgs.add(userNameStr);
							} else {
								LogD("CreateUserActivity", "username not found");
								sql = "INSERT INTO users (user_name,enc_token";
								if (email != null && !"null".equalsIgnoreCase(email)) {
									sql = "INSERT INTO users (user_name,enc_token" + ",the_one_email";
								}
								if (customerMobileId != null) {
									sql = sql + ",the_one_customer_mobile_id";
								}
								sql = sql + ") VALUES (?,?";
								sqlArgs.add(userNameStr);
								sqlArgs.add(encToken);
								if (email != null && !"null".equalsIgnoreCase(email)) {
									sql = sql + ",?";
									sqlArgs.add(email);
								}
								if (customerMobileId != null) {
									sql = sql + ",?";
									sqlArgs.add(customerMobileId);
								}
								sql = sql + ")";
							}
							// The row check uses a readable handle that is closed before a
							// writable one is opened to run the built statement. The argument list
							// order matches the placeholders added above.
							cursor.close();
							db.close();

							db = GlobalVariables.dbHelper.getWritableDatabase();
							db.execSQL(sql, sqlArgs.toArray());
							db.close();
						}
						
						// The profile columns are updated on the row keyed by the lowercased
						// username. display_name comes from this form's field, not from the server
						// reply.
						SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("enc_user_id", encUserId);
						values.put("firstname", userFirstNameStr);
						values.put("lastname", userLastNameStr);
						values.put("display_name", displayName);
						values.put("gender", genderInt);
						values.put("email", emailStr);
						values.put("birthday", userBirthdayStr);
						values.put("isFacebookMatched", isFacebookMatched ? "1" : "0");
						values.put("userType", userTypeStr);
						int updateRow = db.update("users", values, "user_name=?", new String[] { userNameStr.toLowerCase() });
						LogD("CreateUserActivity", "rowAffected = " + updateRow);
						db.close();

						GlobalVariables.ensureUserProfile();
						// take reader settings from the first stored user that has a token
						SQLiteDatabase db2 = GlobalVariables.dbHelper.getReadableDatabase();
						Cursor cursor = db2.rawQuery("SELECT * FROM users", null);
						// Rows whose enc_token is null or empty are skipped with moveToNext. The
						// first row that has one supplies useRightHand as pageCount and colorMode
						// as mode, then the loop breaks.
						if (cursor.moveToFirst()) {
							for (int i = 0; i < cursor.getCount(); i++) {
								String encTokenStr = cursor.getString(cursor.getColumnIndex("enc_token"));
								if (encTokenStr == null || encTokenStr.length() == 0) {
									cursor.moveToNext();
								} else {
									LogD("CreateUserActivity", "rows = " + cursor.getCount());
									String foo = cursor.getString(cursor.getColumnIndex("user_name")) + "," + cursor.getString(cursor.getColumnIndex("enc_user_id"))
											+ ",fstname=" + cursor.getString(cursor.getColumnIndex("firstname")) + ",last="
											+ cursor.getString(cursor.getColumnIndex("lastname"));
									LogD("CreateUserActivity", "FOO = " + foo);
									int useRightHand = cursor.getInt(cursor.getColumnIndex("useRightHand"));
									cursor.getInt(cursor.getColumnIndex("orientLock"));
									String colorMode = cursor.getString(cursor.getColumnIndex("colorMode"));
									GlobalVariables.userProfile.pageCount = useRightHand;
									(GlobalVariables.userProfile).mode = colorMode;
									break;
								}
							}
						}
						cursor.close();
						db2.close();
						
						// The cached book map is cleared only when the returned user id differs
						// from the one already in the profile. The same user logging in again
						// keeps it.
						if (!userIdStr.equals(GlobalVariables.userProfile.userId))
							GlobalVariables.clearBookMap();
						GlobalVariables.userProfile.userId = userIdStr;
						GlobalVariables.userProfile.setUserName(userNameStr);
						GlobalVariables.userProfile.coverPath = userFirstNameStr;
						GlobalVariables.userProfile.description = userLastNameStr;
						GlobalVariables.userProfile.category = genderInt;
						GlobalVariables.userProfile.thumbnail = userBirthdayStr;
						GlobalVariables.userProfile.sku = emailStr;
						GlobalVariables.userProfile.purchased = isFacebookMatched;
						// user_type must parse as an integer here; the JSONException catch below
						// does not cover NumberFormatException.
						GlobalVariables.userProfile.order = Integer.parseInt(userTypeStr);
						dismissLoadingDialog();
						int retCode = 0;
						if (GlobalVariables.userProfile != null) {
							// Usernames starting with "mebuser-" set isMebUser and finish with
							// result code 0. Any other username clears the flag and finishes with
							// 6112.
							if (GlobalVariables.userProfile.getUserName().startsWith("mebuser-")) {
								GlobalVariables.isMebUser = true;
							} else {
								GlobalVariables.isMebUser = false;
								retCode = 6112;
							}
						} else {
							showAlertDialog("Login Failed!", "Cannot get user info");
						}
						setResult(retCode);
						finish();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else {
					// jsonObjRecv is null only when the reply could not be parsed. That case gets
					// a connection error, and a parsed refusal shows the server's message.
					dismissLoadingDialog();
					if (jsonObjRecv == null)
						showAlertDialog("Connection Error!", "There is a connection error. Cannot connect server");
					else
						showAlertDialog("Login Failed!", "Fail to login : " + message);
				}
				return;
			}
		}
		// Keys that no branch above returns from, including createUser, are also passed to
		// ASKActivity.
		super.getASKAsyncTaskFinishedResponseString(key, result);
	}
    
    /**
     * Fills the form from the ONE values and is called from onCreate and from reset. The display
     * name uses the English first name. First and last names prefer Thai and fall back to English,
     * and a last name is set only alongside a first name of the same language. When a ONE email
     * exists, it becomes the locked username and email, and both password fields are emptied and
     * disabled.
     */
    protected final void prefillFromOne() {
        if (this.oneFirstnameEn != null) {
            displayNameEditText.setText(oneFirstnameEn);
        }
        if (this.oneFirstnameTh != null) {
            this.firstnameEditText.setText(this.oneFirstnameTh);
            if (this.oneLastnameTh != null) {
                this.lastnameEditText.setText(this.oneLastnameTh);
            }
        } else if (this.oneFirstnameEn != null) {
            this.firstnameEditText.setText(this.oneFirstnameEn);
            if (this.oneLastnameEn != null) {
                this.lastnameEditText.setText(this.oneLastnameEn);
            }
        }
        if (this.oneEmail != null) {
            this.usernameEditText.setText(this.oneEmail);
            this.usernameEditText.setTextColor(getResources().getColor(R.color.app_theme_shelf_hint_color));
            this.usernameEditText.setEnabled(false);
            this.emailEditText.setText(this.oneEmail);
            this.emailEditText.setEnabled(false);
            this.passwordEditText.setText("");
            this.confirmPasswordEditText.setText("");
            this.passwordEditText.setHint("<not require>");
            this.confirmPasswordEditText.setHint("<not require>");
            this.passwordEditText.setEnabled(false);
            this.confirmPasswordEditText.setEnabled(false);
        }
    }
}
