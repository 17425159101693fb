/*
 * Drives the sign-in screen. onCreate runs one-time database maintenance, sizes and styles the
 * form by AppConfig vendor and app codes, and restores the saved language. It then signs in
 * automatically when the users table holds a row with a non-empty enc_token. Manual sign-in goes
 * through username and password, a device-generated account, Facebook or LINE, and their replies
 * are handled in getASKAsyncTaskFinishedResponseString, which picks a branch by task name. A
 * successful login-start reply sends a getUserInfo request; that reply writes the users row and
 * fills the shared GlobalVariables.userProfile (whose filePath holds the session token) before
 * finishLogin opens the next screen. State passes between the two requests through GlobalVariables
 * and through fields such as waitingForLogin, facebookToken and lineToken, so they must complete
 * in that order.
 */
package com.belroto.meb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belroto.meb.facebook.FacebookManager;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionRecord;
import unnamed.JSONGetData;
import unnamed.AnalyticsReporter;
import unnamed.AnalyticsSession;
import unnamed.AnalyticsTracker;
import unnamed.AppConfig;
import unnamed.Controller;
import unnamed.Crypto;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import unnamed.LineLogin;
import unnamed.ServerCheckTask;
import unnamed.UserAccount;
import unnamed.UserDatabaseHelper;

public class AskbookandroidActivity extends ASKActivity implements Session.StatusCallback,Runnable{

	/**
	 * Target of every HttpRequestTask created in this class; only the host comes from
	 * AppConfig.serverHost, so the API path is the same for all build configurations.
	 */
	static final String apiUrlHttps = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	private static final String apiUrlHttp = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

	/**
	 * Both URIs go into ActionRecord.create in onStart and again in onStop, so the action that is
	 * started and the action that is ended are built from identical values.
	 */
	private static final Uri androidAppUri = Uri.parse("android-app://com.example.magazine/https/" + AppConfig.webHost);
	private static final Uri webUri = Uri.parse("https://" + AppConfig.webHost);

	/**
	 * Required Facebook permissions: onActivityResult checks that this list is a subset of the
	 * session's granted permissions and, when it is not, requests these permissions before the
	 * login continues.
	 */
	private static final List<String> facebookPermissions = Arrays.asList("user_friends", "public_profile", "email");

    /**
     * Of these fields, only pendingUsername and pendingPassword are read in this class:
     * loginWithUsername passes them to doUserLogin instead of the text field contents while
     * facebookSignupPending is true.
     */
    String pendingEmail = null;
    String pendingUsername = null;
    String pendingFirstName = null;
    String pendingPassword = null;
    String pendingLastName = null;
    String pendingDisplayName = null;
    String pendingCustomerId = null;
    String pendingToken = null;

    public TextView usernameLabel;
    public TextView passwordLabel;
    public TextView createUserTextView;
    public TextView accountAccessTextView;
    public TextView statusTextView;
    public EditText usernameEditText;
    public EditText passwordEditText;
    public RelativeLayout headerLayout;
    public LinearLayout theOneHeader;
    public LinearLayout theOneHeaderBarLeft;
    public ImageView theOneHeaderCenterImage;
    public LinearLayout theOneHeaderBarRight;
    public ImageView theOneIconBanner;
    public Button loginButton;
    public Button forgotButton;
    private Button registerButton;
    private Button deviceLoginButton;
    public Button facebookLoginButton;
    private Button lineLoginButton;
    private ImageView logoImageView;
    public RadioGroup languageModeRadioGroup;
    public RadioButton engRadioButton;
    public RadioButton thaiRadioButton;
    protected LinearLayout deviceLoginContainer;
    /**
     * Colour the two edit texts get back after being made transparent with alpha 0 for generated
     * or auto-filled credentials; onCreate chooses it by SDK level and app code.
     */
    public int textColor;
    /**
     * Preferences file named MyPrefs; onPause writes the key languageMode into it and onCreate
     * reads it back to choose the checked language radio button.
     */
    public SharedPreferences prefs;
    /**
     * Package versionName, or an empty string when the package reports none; it stays null if the
     * package lookup throws, and then the "" + appVersion used for app_ver sends the text null.
     */
    private String appVersion;
    private TextView deviceLoginTextView;
    /**
     * Facebook SDK helper; onCreate, onActivityResult for request code 64206 and onDestroy forward
     * to it, and the login calls hand it to FacebookManager.
     */
    public UiLifecycleHelper uiLifecycleHelper;
    public static void setStoreViewDefaults() {
    	// The body runs only when ActivityCompat21.a.e returns false for every one of the five
    	// store-view keys, so a device where any of them already yields true keeps its setting
    	// untouched.
    	if ( !ActivityCompat21.a.e("3.01_usestoreaslist") && !ActivityCompat21.a.e("3.01_storeasgrid") && !ActivityCompat21.a.e("3.01_storeasgridtr1") && !ActivityCompat21.a.e("3.01_storeasgridtr2") && !ActivityCompat21.a.e("3.01_storeasgridtr3")){
        	// not yet set preference
    		// set default value for user's store view
    		// default is list view on API 15, grid for others
    		if (Build.VERSION.SDK_INT == 15){
    			ActivityCompat21.a.f("3.01_usestoreaslist");
    		} else {
    			ActivityCompat21.a.f("3.01_storeasgrid");
    		}
        }
    }

    // On API 20 and above, runs once: flags a new opt key request for each user on the
    // bookshelf and clears the encrypted sign-in data, so users have to sign in again.
	public static void clearLegacyUserData(){
		// Both conditions gate the whole method: below API 20, or once ActivityCompat21.a.e
		// returns true for this key, nothing is read or written.
		if ( Build.VERSION.SDK_INT >= 20 && !ActivityCompat21.a.e("6.84_updateuuid")){
			SQLiteDatabase db;

			// Get multiple-optkey flags for each user
			db = GlobalVariables.dbHelper.getReadableDatabase();
			try {
				// DISTINCT gives one ActivityCompat21.a.f call per username even when that user
				// owns many bookshelf rows.
				Cursor curs = db.rawQuery("SELECT DISTINCT user_name FROM mybooks", new String[]{});

				if ( curs.moveToFirst() ){
					do {
						String username = curs.getString(curs.getColumnIndex("user_name"));
						// Rows whose user_name is null are skipped, since string concatenation
						// would turn null into the literal key suffix null.
						if ( username != null ){
							ActivityCompat21.a.f("6.84_requestmultipleoptkey_" + username);
						}
					} while ( curs.moveToNext() );
				}
				curs.close();
			} catch (Exception ex){
				// A failed read is only printed; the method still goes on to clear the encrypted
				// columns below.
				ex.printStackTrace();
			}

			// The read handle is closed before a writable one is requested, so the two handles are
			// not open at the same time here.
			db.close();

			// Clear encrypted sign in data to allow users to log in again.
			// The flag is only set once this has succeeded.
			db = GlobalVariables.dbHelper.getWritableDatabase();
			try {
				// The statement has no WHERE clause, so the five enc_ columns are nulled on every
				// users row; with enc_token null, the auto sign-in scan later in onCreate finds no
				// usable row and the login form stays on screen.
				db.execSQL("UPDATE users " +
						"SET enc_user_id = NULL, " +
						"enc_token = NULL, " +
						"enc_book_filename = NULL, " +
						"enc_page_loaded = NULL, " +
						"enc_optkey = NULL;");
				db.close();
				ActivityCompat21.a.f("6.84_updateuuid");
			} catch (Exception dbex) {
				// On failure the handle is closed and the ActivityCompat21.a.f call for this key
				// is skipped, so the whole method does its work again on a later launch while
				// ActivityCompat21.a.e still returns false.
				db.close();
			}
		}
	}
	/**
	 * Each check writes an empty .nomedia file only when one is missing, across eight directories.
	 * The path is the directory string plus ".nomedia", so each AppConfig directory value must end
	 * in a separator; a value "thumbs" would produce a sibling file named "thumbs.nomedia"
	 * instead.
	 */
	public static void createNoMediaFiles(){
		File nomedia_file;
		nomedia_file = new File( AppConfig.storageDir + ".nomedia");
	    if (!nomedia_file.exists())  {
	        GlobalVariables.writeStringToFile(new StringBuilder(""), nomedia_file.getAbsolutePath());
	    }

		//make sure .nomedia in bannerAdDir
	    nomedia_file = new File( AppConfig.bannerAdDir + ".nomedia");
	    if (!nomedia_file.exists())  {
	        GlobalVariables.writeStringToFile(new StringBuilder(""), nomedia_file.getAbsolutePath());
	    }

		//make sure .nomedia in storeAppThemeDir
		nomedia_file = new File( AppConfig.storeAppThemeDir + ".nomedia");
	    if (!nomedia_file.exists())  {
	        GlobalVariables.writeStringToFile(new StringBuilder(""), nomedia_file.getAbsolutePath());
	    }

		//make sure .nomedia in storeThumbnailDir
		nomedia_file = new File( AppConfig.storeThumbnailDir + ".nomedia");
	    if (!nomedia_file.exists())  {
	        GlobalVariables.writeStringToFile(new StringBuilder(""), nomedia_file.getAbsolutePath());
	    }

		//make sure .nomedia in appThemeDir
		nomedia_file = new File( AppConfig.appThemeDir + ".nomedia");
	    if (!nomedia_file.exists())  {
	        GlobalVariables.writeStringToFile(new StringBuilder(""), nomedia_file.getAbsolutePath());
	    }

		//make sure .nomedia in publisherThumbnailDir
		nomedia_file = new File( AppConfig.publisherThumbnailDir + ".nomedia");
	    if (!nomedia_file.exists())  {
	        GlobalVariables.writeStringToFile(new StringBuilder(""), nomedia_file.getAbsolutePath());
	    }

		//make sure .nomedia in dataRoot
		nomedia_file = new File( AppConfig.getDataRoot() + ".nomedia");
	    if (!nomedia_file.exists())  {
	        GlobalVariables.writeStringToFile(new StringBuilder(""), nomedia_file.getAbsolutePath());
	    }

		//make sure .nomedia in thumbnailDir
		nomedia_file = new File( AppConfig.getThumbnailDir() + ".nomedia");
	    if (!nomedia_file.exists())  {
	        GlobalVariables.writeStringToFile(new StringBuilder(""), nomedia_file.getAbsolutePath());
	    }
	}
    /**
     * Apply language specific text data (usually from strings resource).
     */
	public final void applyLocalizedText(){
		// Every text comes from ActivityCompat21.a.b with a string resource id. All views used
		// here must already be assigned, which is why onCreate calls this only after its
		// findViewById block; the language listener calls it again on each switch.
		usernameLabel.setText( ActivityCompat21.a.b(R.string.username_textlabel) );
		passwordLabel.setText( ActivityCompat21.a.b(R.string.password_textlabel) );

		usernameEditText.setHint( ActivityCompat21.a.b(R.string.username_texthint) );
		passwordEditText.setHint( ActivityCompat21.a.b(R.string.password_texthint) );

		accountAccessTextView.setText( ActivityCompat21.a.b(R.string.account_access_text) );
		createUserTextView.setText( ActivityCompat21.a.b(R.string.create_user_text) );
		deviceLoginTextView.setText( ActivityCompat21.a.b(R.string.devicelogin_text) );

		registerButton.setText( ActivityCompat21.a.b(R.string.registerbutton_text) );
		deviceLoginButton.setText( ActivityCompat21.a.b(R.string.devicelogin_button) );
		loginButton.setText( ActivityCompat21.a.b(R.string.loginbutton_text) );
		forgotButton.setText( ActivityCompat21.a.b(R.string.forgotbutton_text) );
	}

	/**
	 * Asks server to send new password to user's registered e-mail address.
	 */
	public final void requestNewPassword( final String username ){
		final AskbookandroidActivity activity = this;

		// Offline on an e-ink reader, the dialog's Runnable calls this method again with the same
		// username, so the request is retried; on other devices only an alert is shown and nothing
		// is sent.
		if ( !checkInternetConnection()  ){
			if ( AppConfig.isEinkReader ) {
				showConnectingInternetDialog(new Runnable() {

					@Override
					public void run() {
						activity.requestNewPassword(username);
					}
				});
			}
			else
				showAlertMessage("No internet connection. Cannot connect to server");
		} else {
			// This dialog is dismissed at the end of the requestNewPassword branch of
			// getASKAsyncTaskFinishedResponseString, for success, server error and connection
			// error alike.
			showLoadingDialog(AppConfig.appName, "Requesting a new password...");
    		String REST_API_CALL = "requestNewPassword";
    		String REST_API_ALIAS = "Users";
    		String REST_API_CALL_POST="requestNewPassword";

    	    JSONObject jsonObjSend = new JSONObject();

        	try {
        		jsonObjSend.put("username", username);
        		jsonObjSend.toString(2);
        		GlobalVariables.logVerbose();
    		} catch (JSONException e) {
				e.printStackTrace();
			}
			// The first argument is the task name handed back with the reply; its prefix
			// requestNewPassword selects the branch that reports the outcome to the user.
			HttpRequestTask httpRequestTask = new HttpRequestTask(REST_API_CALL,REST_API_ALIAS,REST_API_CALL_POST,jsonObjSend,this, false);
			httpRequestTask.execute(new String[] { apiUrlHttps });
		}
	}

	/**
	 * Create or sign-in user account for users who do not wish to register or sign-in.
	 * @param username Unique username for the user, generated by the app.
	 * @param password Password of account.
	 */
	public final void createUnregisteredAccount( String username, String password ){
		new StringBuilder("createUnregAccount username = ").append(username).append(" password = ").append(password);
		GlobalVariables.logInfo();

		JSONObject jsonObjSend = new JSONObject();

    	try {
    		jsonObjSend.put("username", username);
    		jsonObjSend.put("password", password);
    		jsonObjSend.toString(2);
    		GlobalVariables.logVerbose();
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	// The reply comes back under task name createUser; outside the Facebook signup case, both
    	// success and an already-existing-user message lead to loginWithUsername, which reads its
    	// credentials from the two text fields filled below.
    	HttpRequestTask httpRequestTask = new HttpRequestTask("createUser", "Users", "createUser", jsonObjSend, this, false);
    	httpRequestTask.execute(new String[] { apiUrlHttps });

		// Filling the fields is what links account creation to sign-in: loginWithUsername takes
		// the username and password from these views, not from this method's parameters.
		usernameEditText.setText( username );
		passwordEditText.setText( password );

		// Alpha 0 hides the generated credentials while they sit in the fields; the failure paths
		// of the login and user-info replies set the colour back to textColor and clear the
		// password.
		usernameEditText.setTextColor(Color.argb(0, 255, 255, 255));
        passwordEditText.setTextColor(Color.argb(0, 255, 255, 255));
	}
	public final void openCreateUserWithOneData(JSONObject dataJsonObj, String one_password){
		// With a null dataJsonObj the registration activity starts with no extras at all.
		Intent intent = new Intent(this, CreateUserActivity.class);
		if ( dataJsonObj != null ){
			String customerMobileId = dataJsonObj.optString("customer_mobile_id");
			intent.putExtra("customer_mobile_id", customerMobileId);

			// Get email value for login
			String u1cEmail = GlobalVariables.cleanText(usernameEditText.getText().toString());

			// Return additional fields to interface
			intent.putExtra("is_create_with_the_one", true);
			// t1c_email is the cleaned text currently in the username field, so this must run
			// while that field still holds the address the user signed in with.
			intent.putExtra("t1c_email", u1cEmail);
			intent.putExtra("firstname_en", dataJsonObj.optString("firstname_en"));
			intent.putExtra("lastname_en", dataJsonObj.optString("lastname_en"));
			intent.putExtra("firstname_th", dataJsonObj.optString("firstname_th"));
			intent.putExtra("lastname_th", dataJsonObj.optString("lastname_th"));

			// Return password input from user
			intent.putExtra("the_one_password", one_password);
		}

		// Request code 0 routes the outcome to onActivityResult, where RESULT_OK signs in with the
		// username and password extras returned by the activity.
		startActivityForResult(intent, 0);
	}
	public final void openRegisterPage(boolean needFbLogin){
		// Vendor codes CUB and NIP replace the native form with WebViewClientActivity showing the
		// vendor's registration page; every other vendor keeps CreateUserActivity.
		Intent intent = new Intent(this, CreateUserActivity.class);
		if (AppConfig.vendorCode.equals("CUB")) {
			intent = new Intent(this, WebViewClientActivity.class);
			intent.putExtra("url", "https://secure.bookstore-one.example/e-book/Register_app_ebook.php");
		} else if (AppConfig.vendorCode.equals("NIP")) {
			intent = new Intent(this, WebViewClientActivity.class);
			intent.putExtra("url", "https://www.bookstore-two.example/member-registration");
		}
		// needFbLogin adds is_facebook_login to whichever intent was chosen; the register button
		// passes false.
		if (needFbLogin) {
			intent.putExtra("is_facebook_login", true);
		}

		startActivityForResult(intent, 0);
	}
	/**
	 * Sends device's push token to server, so the server can send push notification to user's device.
	 * Checks whether a push token already exists and won't re-save the same push token.
	 * @param deviceToken String
	 */
	public final void userSetPushDeviceToken(String deviceToken){
		// userProfile.note holds the token loaded from the users.device_token column at auto
		// sign-in, or the last value saved by the push-token reply, so a token equal to it is not
		// sent again.
		new StringBuilder("userSetPushDeviceToken ---- deviceToken: ").append(deviceToken);
		GlobalVariables.logVerbose();

		// Do not save device_token if it already exists and is the same in the user profile
		if ( deviceToken == null || "".equals(deviceToken) || deviceToken.equals(GlobalVariables.userProfile.note) ) {
			new StringBuilder("userSetPushDeviceToken ---- error deviceToken = '").append(deviceToken).append("'");
			GlobalVariables.logWarning();
			return;
		}

		// API Call
		String REST_API_CALL = "userSetPushDeviceToken";
		String REST_API_ALIAS = "Users";
		String REST_API_CALL_POST="userSetPushDeviceToken";

		JSONObject jsonObjSend = new JSONObject();

		try {
			// The token field is the session token kept in userProfile.filePath, so this request
			// is only meaningful after a login reply or auto sign-in has set it.
			jsonObjSend.put("token", GlobalVariables.userProfile.filePath);
			jsonObjSend.put("push_device_token", deviceToken);
			jsonObjSend.put("app_id", AppConfig.appCode);
			jsonObjSend.put("app_type_id", AppConfig.storeType);
			jsonObjSend.put("app_ver", "" + appVersion);
			jsonObjSend.put("app_platform", "AND");
			jsonObjSend.toString(2);
			GlobalVariables.logVerbose();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The device token is appended to the task name after a slash; the reply branch strips the
		// prefix to recover it, so token abc yields task name userSetPushDeviceToken/abc and abc
		// is what gets saved.
		HttpRequestTask httpRequestTask = new HttpRequestTask(REST_API_CALL + "/" + deviceToken, REST_API_ALIAS, REST_API_CALL_POST, jsonObjSend, this, false);
		httpRequestTask.execute(new String[]{ apiUrlHttps });
	}

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The appIndexClient built next is connected and given a view action in onStart and
        // released in onStop, only when AppConfig.isAskOrOne is true; the three delete calls after
        // it remove every .jpg under the thumbnail and banner directories each time this activity
        // is created.
        super.onCreate(savedInstanceState);

        // client used for the app indexing actions in onStart() and onStop()
		appIndexClient = new AnalyticsSession.Builder(this)
				.setReporter(AnalyticsReporter.defaultReporter)
				.build();

        //delete old thumbnails
        GlobalVariables.deleteFilesByExtensionRecursive(new File(AppConfig.storeThumbnailDir), ".jpg");
        GlobalVariables.deleteFilesByExtensionRecursive(new File(AppConfig.publisherThumbnailDir), ".jpg");
        GlobalVariables.deleteFilesByExtensionRecursive(new File(AppConfig.bannerAdDir), ".jpg");

    	// The phone and tablet layouts must both define the view ids looked up below, because most
    	// findViewById results are dereferenced without a null check.
    	if (GlobalVariables.isTablet(this)) {
    		setContentView(R.layout.maintablet);
        } else {
        	setContentView(R.layout.main);
        }

    	// initDatabase must come first: it assigns GlobalVariables.dbHelper, which
    	// deduplicateUsernames and clearLegacyUserData both open, and deduplicateUsernames shows a
    	// loading dialog, which needs setContentView to have run.
    	initDatabase();
    	createNoMediaFiles();
    	deduplicateUsernames();
    	clearLegacyUserData();
    	setStoreViewDefaults();

    	//add device specific profile
		GlobalVariables.userProfile = new UserAccount();

		// Sizing chain: layoutScale = screenWidthFactor * widthScale * baseScale. If dpToPx(1)
		// returns 2.0 and getWidthScale returns 1.0, a phone gets 2.0 and a tablet 1.6, so a
		// 75-unit label width becomes 150 or 120 pixels; buttonScale and fontScale multiply
		// layoutScale by a density factor.
		float screenWidthFactor = 1f;
		if (GlobalVariables.isTablet(this)) {
			screenWidthFactor = 0.8f;
		}
		baseScale = GlobalVariables.dpToPx(1f, this);
		layoutScale = screenWidthFactor * (FontUtil.getWidthScale(1.0f, this) * baseScale);
		buttonScale = FontUtil.getSmallDensityScale(1, this) * layoutScale;
		fontScale = FontUtil.getDensityScale(1, this) * layoutScale;

		PackageManager manager = this.getPackageManager();
        PackageInfo info;
		try {
			info = manager.getPackageInfo( this.getPackageName(), 0);
	        if ( info.versionName != null ) {
	        	appVersion = info.versionName;
	        }else {
	        	appVersion = "";
	        }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);


		Typeface tf = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);

		headerLayout = (RelativeLayout) findViewById(R.id.meb_headerLayout);
		usernameLabel = (TextView) findViewById(R.id.usernameTextView);
		passwordLabel = (TextView) findViewById(R.id.passwordTextView);
		statusTextView = (TextView) findViewById(R.id.statusTextView);
        usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        usernameEditText.setSingleLine(true);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        passwordEditText.setSingleLine(true);
        // Combining the text class with the password variation masks the typed characters.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // This 10-pixel padding is not scaled; the vendor branches below replace it with scaled
        // values when they apply.
        if ( AppConfig.showCatalog && Build.VERSION.SDK_INT >= 11) {
        	usernameEditText.setPadding(10, 0, 10, 0);
        	passwordEditText.setPadding(10, 0, 10, 0);
        }

        languageModeRadioGroup = (RadioGroup) findViewById(R.id.languageModeRadioGroup);
        engRadioButton = (RadioButton) findViewById(R.id.engRadioButton);
        thaiRadioButton = (RadioButton) findViewById(R.id.thaiRadioButton);

        logoImageView = (ImageView) findViewById(R.id.imageView1);
        loginButton = (Button) findViewById(R.id.loginButton);
        forgotButton = (Button) findViewById(R.id.forgotButton);
        registerButton = (Button) findViewById(R.id.registerButton);
        deviceLoginButton = (Button) findViewById(R.id.deviceLoginButton);
        createUserTextView = (TextView) findViewById(R.id.textView1);
        deviceLoginTextView = (TextView) findViewById(R.id.bottomTextView);
        accountAccessTextView = (TextView) findViewById(R.id.accountAccessTextView);
        // AppConfig.menuMode is passed straight to setVisibility, so it must hold one of
        // View.VISIBLE, View.INVISIBLE or View.GONE.
        accountAccessTextView.setVisibility(AppConfig.menuMode);

        facebookLoginButton = (Button) findViewById(R.id.facebookLoginButton);
        lineLoginButton = (Button) findViewById(R.id.lineLoginButton);

		// AppConfig.enableNews decides the register button and its caption, and
		// AppConfig.enableSearch the device-login button and its caption; the AMC check further
		// down can hide device login again.
		if (AppConfig.enableNews) {
        	registerButton.setVisibility(View.VISIBLE);
        	createUserTextView.setVisibility(View.VISIBLE);
        } else {
        	registerButton.setVisibility(View.GONE);
        	createUserTextView.setVisibility(View.GONE);
        }

        if (AppConfig.enableSearch) {
        	deviceLoginButton.setVisibility(View.VISIBLE);
        	deviceLoginTextView.setVisibility(View.VISIBLE);
        } else {
        	deviceLoginButton.setVisibility(View.GONE);
        	deviceLoginTextView.setVisibility(View.GONE);
        }

        // Styling for vendor codes ASK, CUB and BS7: widths, heights and paddings are base values
        // times layoutScale, and text sizes are fontScale or buttonScale multiples passed to plain
        // setTextSize, which treats them as scaled pixels.
        if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
        	if ("puc".equals("nwe")) {
        		logoImageView.getLayoutParams().height = (int) (90f * layoutScale);
				headerLayout.getLayoutParams().height = (int) (90f * layoutScale);
        	}
        	usernameLabel.setTypeface(tf);
        	usernameLabel.setTextSize( fontScale*28f );
        	usernameLabel.setTextColor(getResources().getColor(R.color.app_theme_login_text_color));
        	usernameLabel.getLayoutParams().width = (int) (75f * layoutScale);

        	passwordLabel.setTypeface(tf);
        	passwordLabel.setTextSize( fontScale*28f );
        	passwordLabel.setTextColor(getResources().getColor(R.color.app_theme_login_text_color));
        	passwordLabel.getLayoutParams().width = (int) (75f * layoutScale);

        	statusTextView.setTypeface(tf);

        	usernameEditText.setTypeface(tf);
        	usernameEditText.setTextSize( fontScale*28f );
        	usernameEditText.getLayoutParams().height = (int) (30f * layoutScale);
        	usernameEditText.getLayoutParams().width = (int) (200f * layoutScale);
        	usernameEditText.setPadding((int) (8f * layoutScale), 0, (int) (8f * layoutScale), 0);
        	usernameEditText.setSingleLine(true);
        	// This replaces the input type with the no-suggestions flag alone, discarding the type
        	// set right after findViewById.
        	usernameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        	passwordEditText.setTypeface(tf);
        	passwordEditText.setTextSize( fontScale*28f );
        	passwordEditText.getLayoutParams().height = (int) (30f * layoutScale);
        	passwordEditText.getLayoutParams().width = (int) (200f * layoutScale);
        	passwordEditText.setPadding((int) (8f * layoutScale), 0, (int) (8f * layoutScale), 0);
        	passwordEditText.setSingleLine(true);
        	passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			accountAccessTextView.setText( ActivityCompat21.a.b(R.string.account_access_text) );
			accountAccessTextView.setTypeface(tf);
			accountAccessTextView.setTextSize( 24f*fontScale );
			accountAccessTextView.setTextColor(getResources().getColor(R.color.app_theme_login_text_color));

        	loginButton.setTypeface(tf);
        	loginButton.getLayoutParams().width = (int) (125f * layoutScale);
        	loginButton.getLayoutParams().height = (int) (layoutScale * 35f);
        	loginButton.setTextSize( buttonScale*35f );
        	loginButton.setTextColor(Color.WHITE);

        	forgotButton.setTypeface(tf);
        	forgotButton.getLayoutParams().width = (int) (125f * layoutScale);
        	forgotButton.getLayoutParams().height = (int) (layoutScale * 35f);
        	forgotButton.setTextSize( buttonScale*35f );

        	forgotButton.setSingleLine(true);
        	forgotButton.setTextColor(Color.WHITE);
        	forgotButton.setEllipsize(TextUtils.TruncateAt.END);

        	createUserTextView.setText( ActivityCompat21.a.b(R.string.create_user_text) );
        	createUserTextView.setTextSize( 24f*fontScale );
        	createUserTextView.setTypeface(tf);
        	createUserTextView.setTextColor(getResources().getColor(R.color.app_theme_login_text_color));

        	// The cast needs createUserTextView to sit directly inside a LinearLayout in the
        	// loaded layout; another parent type would throw ClassCastException here.
        	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) createUserTextView.getLayoutParams();
        	layoutParams.setMargins(0, (int) (15f*layoutScale), 0, (int) (5f*layoutScale));

        	registerButton.setTypeface(tf);
        	registerButton.getLayoutParams().height = (int) (layoutScale * 35f);
        	registerButton.getLayoutParams().width = (int) (198f * layoutScale);
        	registerButton.setTextSize( 38f*buttonScale );

        	deviceLoginTextView.setText( ActivityCompat21.a.b(R.string.devicelogin_text) );
        	deviceLoginTextView.setTextSize( 24f*fontScale );
        	deviceLoginTextView.setTypeface(tf);
        	deviceLoginTextView.setTextColor(getResources().getColor(R.color.app_theme_login_text_color));

        	deviceLoginButton.setTypeface(tf);
            deviceLoginButton.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            deviceLoginButton.setTextSize( 38f*buttonScale );
            deviceLoginButton.setBackgroundColor(Color.TRANSPARENT);
            deviceLoginButton.setTextColor(getResources().getColor(R.color.app_theme_text_color_highlight));

            facebookLoginButton.setTypeface(tf);
            facebookLoginButton.getLayoutParams().height = (int) (40f * layoutScale);
            facebookLoginButton.getLayoutParams().width = (int) (198f * layoutScale);
            facebookLoginButton.setBackgroundResource(R.drawable.login_facebook_button_large);
            facebookLoginButton.setText("");

            lineLoginButton.getLayoutParams().width = (int) (140f * layoutScale);
            lineLoginButton.getLayoutParams().height = (int) (40f * layoutScale);
            lineLoginButton.setText("");

            // Runs after the AppConfig.enableSearch block, so for app code AMC the device-login
            // views end up hidden whatever that flag says.
            if ("AMC".equals(AppConfig.appCode)) {
            	deviceLoginButton.setVisibility(View.GONE);
            	deviceLoginTextView.setVisibility(View.GONE);
            }

        	// CUB and BS7 hide the language choice and switch to mode 1, the mode the English
        	// radio button selects; the saved-language restore further down still runs afterwards
        	// and sets the mode again.
        	if ("CUB".equals(AppConfig.vendorCode)
        			|| "BS7".equals(AppConfig.vendorCode)) {
        		languageModeRadioGroup.setVisibility(View.GONE);
        		applyLocalizedText();
            	GlobalVariables.setLanguageMode(1);
            }

            if ("one".equals("nwe")) {
            	theOneHeader = (LinearLayout) findViewById(R.id.theone_header);
            	theOneHeader.setVisibility(View.VISIBLE);
            	theOneHeaderBarLeft = (LinearLayout) findViewById(R.id.theone_headerBarLeft);
            	theOneHeaderCenterImage = (ImageView) findViewById(R.id.theone_headerCenterImageView);
            	theOneHeaderBarRight = (LinearLayout) findViewById(R.id.theone_headerBarRight);
            	theOneIconBanner = (ImageView) findViewById(R.id.theone_iconBanner);

	        	if (GlobalVariables.isTablet(this)) {
	        		theOneHeaderBarLeft.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	        		theOneHeaderCenterImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	        		theOneHeaderBarRight.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	            }

	        	theOneIconBanner.getLayoutParams().width = (int) (70f * layoutScale);
	        	theOneIconBanner.getLayoutParams().height = (int) (70f * layoutScale);
            } else {
            	// headerLayout is made visible for these three vendors.
            	headerLayout.setVisibility(View.VISIBLE);
            }
        }
        // Applies to every vendor: the language group and both radio buttons are sized and styled
        // outside the vendor branch.
        languageModeRadioGroup.getLayoutParams().width = (int) (300f * layoutScale);
        languageModeRadioGroup.getLayoutParams().height = (int) (40f * layoutScale);
        engRadioButton.setTextSize(fontScale*28f);
        engRadioButton.setTypeface(tf);
        thaiRadioButton.setTextSize(fontScale*28f);
        thaiRadioButton.setTypeface(tf);


        // App codes PPM, SOF and AMC skip this block and get white radio-button text instead;
        // among the remaining codes, only vendor NIP is restyled.
        if (!"PPM".equals(AppConfig.appCode) && !"SOF".equals(AppConfig.appCode) && !"AMC".equals(AppConfig.appCode) && !"ned".equals("nwe")) {
	    	if ("NIP".equals(AppConfig.vendorCode)) {
	    		// deviceLoginContainer is assigned only for NIP, matching the keyboard listener
	    		// further down, which is also registered only for NIP and is the field's only user
	    		// in this method.
	    		deviceLoginContainer = (LinearLayout) findViewById(R.id.deviceLoginContainer);

		        usernameLabel.setTypeface(tf);
		        // setTextSize(1, …) uses unit 1, TypedValue.COMPLEX_UNIT_DIP, so NIP text sizes
		        // are density pixels that ignore the system font scale, unlike the scaled-pixel
		        // sizes in the branch above.
		        usernameLabel.setTextSize(1, fontScale*28f );
		        usernameLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
		        usernameLabel.getLayoutParams().width = (int) (75f * layoutScale);

		        passwordLabel.setTypeface(tf);
		        passwordLabel.setTextSize(1, fontScale*28f );
		        passwordLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
		        passwordLabel.getLayoutParams().width = (int) (75f * layoutScale);

		        usernameEditText.setTypeface(tf);
		        usernameEditText.setTextSize(1, fontScale*28f );
	        	usernameEditText.getLayoutParams().height = (int) (30f * layoutScale);
	        	usernameEditText.getLayoutParams().width = (int) (200f * layoutScale);
	        	usernameEditText.setPadding((int) (8f * layoutScale), 0, (int) (8f * layoutScale), 0);
	        	usernameEditText.setSingleLine(true);
	        	usernameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

	        	if ("nip".equals("nwe")) {
		        	usernameEditText.setTextColor(Color.WHITE);
		        }

	        	passwordEditText.setTypeface(tf);
	        	passwordEditText.setTextSize(1, fontScale*28f );
	        	passwordEditText.getLayoutParams().height = (int) (30f * layoutScale);
	        	passwordEditText.getLayoutParams().width = (int) (200f * layoutScale);
	        	passwordEditText.setPadding((int) (8f * layoutScale), 0, (int) (8f * layoutScale), 0);
	        	passwordEditText.setSingleLine(true);

	        	passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

	        	if ("nip".equals("nwe")) {
	        		passwordEditText.setTextColor(Color.WHITE);
	        	}

	        	loginButton.setTypeface(tf);
	        	loginButton.getLayoutParams().width = (int) (170f * layoutScale);
	        	loginButton.getLayoutParams().height = (int) (layoutScale * 35f);
	        	loginButton.setTextSize(1, 30f*buttonScale );
	        	loginButton.setTextColor(Color.WHITE);

	        	createUserTextView.setVisibility(View.GONE);

	        	registerButton.setTypeface(tf);
	        	registerButton.getLayoutParams().height = (int) (layoutScale * 35f);
	        	registerButton.getLayoutParams().width = (int) (170f * layoutScale);
	        	registerButton.setSingleLine(true);
	        	registerButton.setMaxLines(1);
	        	registerButton.setTextSize(1, 30f*buttonScale );

	        	// The cast requires registerButton to be a direct child of a TableRow in the NIP
	        	// layout.
	        	TableRow.LayoutParams registerParams = (TableRow.LayoutParams) registerButton.getLayoutParams();
	            registerParams.setMargins((int) (10f*layoutScale), 0, 0, 0);

	            forgotButton.setTypeface(tf);
	        	forgotButton.getLayoutParams().width = (int) (125f * layoutScale);
	        	forgotButton.getLayoutParams().height = (int) (layoutScale * 35f);
	        	forgotButton.setTextSize(1, buttonScale*35f );

	        	forgotButton.setSingleLine(true);
	        	forgotButton.setTextColor(Color.WHITE);
	        	forgotButton.setEllipsize(TextUtils.TruncateAt.END);

	            deviceLoginButton.setTypeface(tf);
	            deviceLoginButton.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
	            deviceLoginButton.getLayoutParams().height = (int) (25f * layoutScale);
	            deviceLoginButton.setTextSize(1, buttonScale*35f );
	            deviceLoginButton.setBackgroundColor(Color.TRANSPARENT);
	            deviceLoginButton.setTextColor(getResources().getColor(R.color.app_theme_text_color_highlight));

	        	deviceLoginTextView.setText( ActivityCompat21.a.b(R.string.devicelogin_text) );
				deviceLoginTextView.setTextSize(1, 18f*fontScale );
				deviceLoginTextView.setTypeface(tf);
	        	deviceLoginTextView.setTextColor(getResources().getColor(R.color.app_theme_login_text_color));

	            if ("stp".equals("nwe")) {
	            	accountAccessTextView.setVisibility(View.GONE);
	            }

	            //change padding of eng text box
	            RadioGroup.LayoutParams engParams = (RadioGroup.LayoutParams) engRadioButton.getLayoutParams();
	            // Likewise engRadioButton must be a direct child of the RadioGroup for the cast
	            // just above to hold.
	            engParams.setMargins((int) (10f*layoutScale), 0, 0, 0);
	    	}
        } else {
        	engRadioButton.setTextColor(Color.WHITE);
        	thaiRadioButton.setTextColor(Color.WHITE);
        }

    	this.getWindow().setBackgroundDrawableResource(R.drawable.login_bg3);

        // The LINE button is hidden for every configuration, although its click listener is still
        // attached below.
        lineLoginButton.setVisibility(View.GONE);

        // Stored value 0 checks the Thai button and 1 the English button; any other stored value
        // leaves both unchecked and the language mode untouched. With no stored value, mode 0 is
        // used.
        if (prefs.contains("languageMode")){
        	// if there's already savedlanguage mode, will restore it.
        	int languageMode = prefs.getInt("languageMode", 0);
        	new StringBuilder("Restoring state mode = ").append(languageMode);
        	GlobalVariables.logInfo();
    		// check() runs before the listener is registered below, so it fires no callback; the
    		// three calls after it repeat by hand what the listener would do.
    		if (languageMode == 0) {
    			languageModeRadioGroup.check(thaiRadioButton.getId());
    			ActivityCompat21.a.a(0);
    			applyLocalizedText();
    			GlobalVariables.setLanguageMode(0);
    		} else if (languageMode == 1) {
    			languageModeRadioGroup.check(engRadioButton.getId());
    			ActivityCompat21.a.a(1);
    			applyLocalizedText();
    			GlobalVariables.setLanguageMode(1);
    		}
        } else {
    		languageModeRadioGroup.check(thaiRadioButton.getId());
    		ActivityCompat21.a.a(0);
    		applyLocalizedText();
    		GlobalVariables.setLanguageMode(0);
        }
		final AskbookandroidActivity activity = this;

		// Each switch applies the same three steps as the restore above; onPause then persists
		// GlobalVariables.getEffectiveLanguageMode under languageMode.
		languageModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
	                // checkedId is the RadioButton selected
					if (checkedId == R.id.engRadioButton) {
						ActivityCompat21.a.a(1);
						activity.applyLocalizedText();
						GlobalVariables.setLanguageMode(1);
					} else if (checkedId == R.id.thaiRadioButton) {
						ActivityCompat21.a.a(0);
						activity.applyLocalizedText();
						GlobalVariables.setLanguageMode(0);
					}
	            }
           });

	        ImageView mebLogoImageView = (ImageView)findViewById(R.id.mebLogoImageView);
	        // The logo view may be missing from a layout, hence the null check; a click opens the
	        // store page through the market scheme and falls back to the web address when no
	        // activity handles that scheme.
	        if ( mebLogoImageView != null ) {
	            mebLogoImageView.setVisibility(AppConfig.layoutMode);

	            mebLogoImageView.setOnClickListener( new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	                	try {
	                		//market
	        	        	activity.startActivityForResult( new Intent( Intent.ACTION_VIEW,
	        	        	        Uri.parse( "market://details?id=com.belroto.meb" )
	        	              	), 0);
	                    } catch ( ActivityNotFoundException anf ) {
	                    	//http
	                    	activity.startActivityForResult( new Intent( Intent.ACTION_VIEW,
	                      	        Uri.parse( "http://play.google.com/store/apps/details?id=com.belroto.meb" )
	                          	), 0);
	                    }

	        		}
	        	});

	        }

	        // Hidden until the login reply writes its success text; finishLogin hides and clears
	        // it again.
	        statusTextView.setVisibility(View.INVISIBLE);

	        // Below API 11 the colour is opaque black; otherwise app code NIP, not vendor code,
	        // selects white and all other codes the shelf text colour.
	        if (Build.VERSION.SDK_INT >= 11 ) {
	        	if ("NIP".equals(AppConfig.appCode)) {
	        		textColor = getResources().getColor(R.color.white);
	            } else {
	            	textColor = getResources().getColor(R.color.app_theme_shelf_text_color);
	            }
	        } else {
	        	textColor = Color.argb(255, 0, 0, 0);
	        }


            //check autofocus
            PackageManager pm = getPackageManager();
            // showAsListDefault follows the autofocus camera feature and isAutoSync the camera
            // feature, so a device with a camera but no autofocus gets false and true.
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            	GlobalVariables.showAsListDefault = false;
            } else {
            	GlobalVariables.showAsListDefault = true;
            }

            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            	GlobalVariables.isAutoSync = false;
            } else {
            	GlobalVariables.isAutoSync = true;
            }

            getSystemService(Context.INPUT_METHOD_SERVICE);
            if ("NIP".equals(AppConfig.vendorCode)) {
	            // Keyboard detection for NIP: the container hides when more than 15% of the root
	            // height lies below the visible frame. With root height 1920, a visible bottom of
	            // 1100 gives 820 > 288 and hides it; a bottom of 1776 gives 144 and shows it.
	            usernameEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public final void onGlobalLayout() {
		                Rect r = new Rect();
		                //r will be populated with the coordinates of your view that area still visible.
		                usernameEditText.getWindowVisibleDisplayFrame(r);

		                int rootHeight = usernameEditText.getRootView().getHeight();
		                int heightDiff = rootHeight - r.bottom;
		                if (heightDiff > rootHeight * 0.15) { // if more than 15% of the screen, its probably a keyboard...
		                	deviceLoginContainer.setVisibility(View.GONE);
		                } else {
		                	deviceLoginContainer.setVisibility(View.VISIBLE);
		                }
					}
	            });
            }

	        // The login button and the IME Go action on the password field both lead to
	        // loginWithUsername.
	        loginButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogD("AskbookandroidActivity","login button clicked");
					loginWithUsername();
				}
			});

	        registerButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogD("AskbookandroidActivity","register button clicked");
					openRegisterPage(false);
				}
			});

	        if ( facebookLoginButton != null ) {
	        	// The Facebook button is shown only for AppConfig.isAskBrand builds outside vendor
	        	// NIP; the click listener is attached either way.
	        	if (AppConfig.isAskBrand && !"NIP".equals(AppConfig.vendorCode)) {
	        		facebookLoginButton.setVisibility(View.VISIBLE);
	        	} else {
	        		facebookLoginButton.setVisibility(View.GONE);
	        	}

		        facebookLoginButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogD("AskbookandroidActivity","facebook login button clicked");

						loginWithFacebook();
					}
				});
	        }

	        if ( lineLoginButton != null ) {
		        lineLoginButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loginWithLine();
					}
				});
	        }

	        forgotButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// NIP opens its password page in a web view and passes the cleaned username
					// without checking it; other vendors first require a non-empty cleaned
					// username, then CUB opens its own web page and the rest call
					// requestNewPassword.
					if (AppConfig.vendorCode.equals("NIP")) {
						Intent gotoForgotNaiinPassPageIntent = new Intent(activity, WebViewClientActivity.class);
						gotoForgotNaiinPassPageIntent.putExtra("url",
								"https://www.bookstore-two.example/member-forgot-password");

						gotoForgotNaiinPassPageIntent.putExtra("username",
								GlobalVariables.cleanText(usernameEditText.getText().toString()));

				        activity.startActivityForResult(gotoForgotNaiinPassPageIntent , 0);
	            	} else {
	            		String username_requestNewPassword = GlobalVariables.cleanText(usernameEditText.getText().toString());
	            		if (username_requestNewPassword.length() == 0) {
	            			activity.showAlertMessage("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e43\u0e2a\u0e48\u0e0a\u0e37\u0e48\u0e2d\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e02\u0e2d\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19\u0e43\u0e2b\u0e21\u0e48");
	            			return;
	            		} else {
	            			if (AppConfig.vendorCode.equals("CUB")) {
	        					Intent intent = new Intent(activity, WebViewClientActivity.class);
	        					intent.putExtra("url", "https://secure.bookstore-one.example/e-book/inc_sendpassword_app.asp");
	        					intent.putExtra("username",
	        							GlobalVariables.cleanText(usernameEditText.getText().toString()));
	        					activity.startActivityForResult(intent, 0);
	        				} else {
	                    		requestNewPassword(GlobalVariables.cleanText(usernameEditText.getText().toString()));
	        				}
		        		}
		        	}
				}
			});

	        deviceLoginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loginWithDeviceId();
				}
			});

	    	// Returning false leaves the editor action unconsumed, so the system's default
	    	// handling for it still runs after loginWithUsername is started.
	    	passwordEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
	    	passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    	        @Override
    	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	           if (actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
    	              loginWithUsername();
    	           }
    	           return false;
    	        }
    	     });

	        // Auto sign-in: encToken ends up holding the first non-empty enc_token found, or null
	        // when no row qualifies or the qualifying row has no enc_user_id; the fresh profile
	        // created above is filled from that row.
	        String encToken = null;

	        SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
	        Cursor cursor = db.rawQuery("SELECT * FROM users", null);

	        if (cursor.moveToFirst()) {
	        	LogD("AskbookandroidActivity", "rows = " + cursor.getCount() );

		        // The loop counts rows and advances the cursor by hand on skipped rows; it stops
		        // at the first row with a non-empty enc_token, so later rows are not examined.
		        for (int i = 0; i < cursor.getCount(); i++) {
		        	encToken = cursor.getString(cursor.getColumnIndex("enc_token"));
					if (encToken == null || encToken.length()==0) {
						cursor.moveToNext();
						continue;
					}

					String encUserIdStr = cursor.getString(cursor.getColumnIndex("enc_user_id"));
					LogD("AskbookandroidActivity", " user = " + cursor.getString(cursor.getColumnIndex("user_name")) );
					// A token row without enc_user_id cannot be restored: its enc_token is
					// blanked, encToken is reset so no automatic login happens, and a new cursor
					// is opened so the close calls after the loop act on open objects.
					if (encUserIdStr == null) {
						String username = cursor.getString(cursor.getColumnIndex("user_name"));
						LogD("AskbookandroidActivity", "encUserIdStr is null!");
						db.close();
						cursor.close();
						db = GlobalVariables.dbHelper.getWritableDatabase();
						db.execSQL("UPDATE users SET enc_token = \"\" WHERE user_name = ?;",
								new Object[]{ username });
						db.close();
						encToken = null;
				        db = GlobalVariables.dbHelper.getReadableDatabase();
				        cursor = db.rawQuery("SELECT * FROM users", null);
						break;
					}
		            byte[] encUserIdBath;
		            // Decoding must mirror the encoding in the getUserInfo branch: Crypto for
		            // AppConfig.isOldSdk builds, android Base64 otherwise. A Crypto failure leaves
		            // an empty array and therefore an empty user id.
		            if (AppConfig.isOldSdk) {
		            	try {
		            		encUserIdBath = Crypto.decodeBytes(encUserIdStr, 0);
						} catch (IOException e) {
							encUserIdBath = new byte[0];
							e.printStackTrace();
						}
		            } else {
		            	encUserIdBath = Base64.decode(encUserIdStr, Base64.DEFAULT);
		            }
		            // new String(byte[]) decodes with the platform default charset, matching the
		            // getBytes() used when the id was encoded.
		            String userIdStr = new String(encUserIdBath);
		            LogD("AskbookandroidActivity", "decoded userIdStr = " + userIdStr);

		            if (GlobalVariables.userProfile == null)
		            	GlobalVariables.userProfile = new UserAccount();

		            // Columns land in UserAccount fields with other names: firstname in coverPath,
		            // lastname in description, gender in category, birthday in thumbnail,
		            // mybooks_version in rank, email in sku, userType in order. The getUserInfo
		            // branch writes the same mapping through setters, so both places must change
		            // together.
		            GlobalVariables.userProfile.userId = userIdStr;
		            GlobalVariables.userProfile.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
		            GlobalVariables.userProfile.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
		            GlobalVariables.userProfile.coverPath = cursor.getString(cursor.getColumnIndex("firstname"));
		            GlobalVariables.userProfile.description = cursor.getString(cursor.getColumnIndex("lastname"));
		            GlobalVariables.userProfile.category = cursor.getInt(cursor.getColumnIndex("gender"));
		            GlobalVariables.userProfile.thumbnail = cursor.getString(cursor.getColumnIndex("birthday"));
		            GlobalVariables.userProfile.rank = cursor.getInt(cursor.getColumnIndex("mybooks_version"));
		            GlobalVariables.userProfile.sku = cursor.getString(cursor.getColumnIndex("email"));

		            GlobalVariables.userProfile.order = cursor.getInt(cursor.getColumnIndex("userType"));

		            int rightHandComplete;
		            // useRightHand keeps 0 or 1 and turns any other stored value into 1; a stored
		            // 5 gives pageCount 1.
		            if (cursor.getInt(cursor.getColumnIndex("useRightHand")) == 0 || cursor.getInt(cursor.getColumnIndex("useRightHand")) == 1 ) {
		            	rightHandComplete = cursor.getInt(cursor.getColumnIndex("useRightHand"));
		            } else {
		            	rightHandComplete = 1;
		            }
		            GlobalVariables.userProfile.pageCount = rightHandComplete;

		            int orientLockId = 0;
		            if (cursor.getInt(cursor.getColumnIndex("orientLock")) == 0 || cursor.getInt(cursor.getColumnIndex("orientLock")) == 1 ) {
		                orientLockId = cursor.getInt(cursor.getColumnIndex("orientLock"));
		            }

		            int autoOrientation = 0;
		            // orientation keeps 0, 1 or 2; anything else, such as 3 or -1, becomes 0 in
		            // updateCount.
		            if (cursor.getInt(cursor.getColumnIndex("orientation")) >=0 && cursor.getInt(cursor.getColumnIndex("orientation")) <=2 ) {
		            	autoOrientation = cursor.getInt(cursor.getColumnIndex("orientation"));
		            }
		            GlobalVariables.userProfile.updateCount = autoOrientation;

		            String mode;
		            // Any colorMode containing normal, night or sepia is kept whole; other text
		            // falls back to normal, so night_v2 survives but dark becomes normal.
		            if (cursor.getString(cursor.getColumnIndex("colorMode")).contains("normal") ||
		        			cursor.getString(cursor.getColumnIndex("colorMode")).contains("night")||
		        			cursor.getString(cursor.getColumnIndex("colorMode")).contains("sepia")) {
		        		mode = cursor.getString(cursor.getColumnIndex("colorMode"));
		        	} else {
		        		mode = "normal";
		        	}

		            GlobalVariables.userProfile.mode = mode;

		            int lastDateRateApp = cursor.getInt(cursor.getColumnIndex("rate_app_shown"));
		            // A zero rate_app_shown is replaced by today's date key and written back
		            // through the handle from getReadableDatabase; if that write throws, the
		            // in-memory value is still today's key.
		            if (lastDateRateApp == 0){
		            	try {
			            	lastDateRateApp = GlobalVariables.getTodayDateKey();
			            	db.execSQL("UPDATE users SET rate_app_shown = " + lastDateRateApp + " WHERE user_name = ?;",
			            			new Object[]{ GlobalVariables.userProfile.getUserName() });
		            	} catch (Exception e) {
		            		e.printStackTrace();
		            	}
		            }
		            GlobalVariables.userProfile.rateAppTime = lastDateRateApp;

		            GlobalVariables.userProfile.position = cursor.getInt(cursor.getColumnIndex("bundleType"));
		            new StringBuilder("bundleType: ").append(GlobalVariables.userProfile.position);
		            GlobalVariables.logVerbose();
		            GlobalVariables.logVerbose();

		            int showAsList = cursor.getInt(cursor.getColumnIndex("show_as_list"));
		            GlobalVariables.logVerbose();
		            new StringBuilder("loaduserprofile show_as_list: '").append(showAsList).append("', user: '")
		            		.append(cursor.getString(cursor.getColumnIndex("user_name"))).append("'");
		            GlobalVariables.logVerbose();

		            // show_as_list 1 means showPrice true and 0 false; any other value, such as
		            // -1, gives false for vendor NIP or e-ink readers and true elsewhere.
		            if (showAsList == 1) {
		            	GlobalVariables.userProfile.showPrice = true;
		            } else if (showAsList == 0)
		            	GlobalVariables.userProfile.showPrice = false;
		            else {
		        		if ("NIP".equals(AppConfig.vendorCode) || AppConfig.isEinkReader) {
		        			GlobalVariables.userProfile.showPrice = false;
		        		} else {
		        			GlobalVariables.userProfile.showPrice = true;
		        		}
		            }

		            //reserve for push device token
		            GlobalVariables.userProfile.setNote(cursor.getString(cursor.getColumnIndex("device_token")));

		            //reserve for ip address
		            GlobalVariables.userProfile.shortName = cursor.getString(cursor.getColumnIndex("public_ip_address"));
		            GlobalVariables.userProfile.longName = cursor.getString(cursor.getColumnIndex("public_ip_capture_datetime"));

		            new StringBuilder("load user profile: ").append(GlobalVariables.dbHelper.version).append(", col count: ")
		            		.append(cursor.getColumnCount());
		            GlobalVariables.logDebug();
		            for (int k=0; k < cursor.getColumnCount(); k++){
		            	new StringBuilder("col: ").append(cursor.getColumnName(k));
		            	GlobalVariables.logDebug();
		            }

		            //convert from number to boolean
		            GlobalVariables.userProfile.purchased = cursor.getInt(cursor.getColumnIndex("isFacebookMatched")) == 1;

		            // Only the integer 1 counts as true for allowFacebookShow, as for
		            // isFacebookMatched just above and isAllowFacebookToPost below.
		            GlobalVariables.userProfile.visible = cursor.getInt(cursor.getColumnIndex("allowFacebookShow")) == 1;

		            cursor.getInt(cursor.getColumnIndex("is_line_match"));

		            GlobalVariables.userProfile.enabled = cursor.getInt(cursor.getColumnIndex("isAllowFacebookToPost")) == 1;

		            // Only for AppConfig.isAskOrOneCode builds: author and url take the stored
		            // email and customer mobile id; a non-null url later adds
		            // the_one_customer_mobile_id to the UPDATE in the login reply.
		            if (AppConfig.isAskOrOneCode) {
		            	GlobalVariables.userProfile.author = cursor.getString(cursor.getColumnIndex("the_one_email"));

		            	new StringBuilder("loadUserProfile setTheOneEmail '").append(GlobalVariables.userProfile.author).append("'");
		            	GlobalVariables.logInfo();

		            	GlobalVariables.userProfile.url = cursor.getString(cursor.getColumnIndex("the_one_customer_mobile_id"));
		            }

		            // The row's allow_google_analytics flag switches the analytics tracker on or
		            // off.
		            boolean allowAnalytics = cursor.getInt(cursor.getColumnIndex("allow_google_analytics")) == 1;
		            AnalyticsTracker.getInstance().enabled = allowAnalytics; //Google Analytics

		            break;
		        }
	        }
	        db.close();
	        cursor.close();
	        LogD("AskbookandroidActivity", "----- close db and cur on auto-sign in -----");

	        boolean isFromMybook = false;
	        // The isFromMybook extra keeps the login form on screen even when a stored token
	        // exists.
	        if (getIntent().getExtras()!= null) {
	        	isFromMybook = (getIntent().getExtras().getBoolean("isFromMybook"));
	        }

	        // With a stored token, ActivityCompat21.a.d(encToken) is tried: a non-null result
	        // becomes the session token and finishLogin runs at once, which normally finishes this
	        // activity; a null result blanks the user's stored enc_token and the form stays.
	        // trackingActive records whether the form stays, for onStart.
	        if ( encToken!=null && encToken.length() > 0 && !isFromMybook) {
		 		GlobalVariables.deviceUuid = GlobalVariables.getDeviceUuid(this);
		 		String token = ActivityCompat21.a.d(encToken);

		 		if ( token != null ) {
		 			GlobalVariables.userProfile.filePath = token;
		 			showLoadingDialog(AppConfig.appName, "Logging in...Please wait.", true, false);
		 			finishLogin();
		 			dismissLoadingDialog();
		 			trackingActive = false;
		 		} else {
					db = GlobalVariables.dbHelper.getWritableDatabase();
					db.execSQL("UPDATE users SET enc_token = \"\" WHERE user_name = ?;",
							new Object[]{ GlobalVariables.userProfile.getUserName() });
					db.close();

					AnalyticsTracker.getInstance().setCustomDimension(AnalyticsTracker.TrackerType.APP_TRACKER, "User - Login View");
     				trackingActive = true;
		 		}
	        } else {
	        	AnalyticsTracker.getInstance().setCustomDimension(AnalyticsTracker.TrackerType.APP_TRACKER, "User - Login View");
	     		trackingActive = true;
	        }

	    	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// The Facebook helper is created after the auto sign-in attempt so it exists even when
			// finishLogin already ran, because onDestroy still calls it.
			uiLifecycleHelper = new UiLifecycleHelper(this, FacebookManager.callback);
	        uiLifecycleHelper.onCreate(savedInstanceState);

	        // For app codes ASK and ONE on a device whose Build.MANUFACTURER equals the tested
	        // string, outside e-ink builds, a dialog offers another store listing: the positive
	        // button only closes it, the negative button opens the store page with the same
	        // market-then-web fallback as the logo.
	        if (("ASK".equals(AppConfig.appCode) || "ONE".equals(AppConfig.appCode))
	        		&& Build.MANUFACTURER.equals("Onyx") && !AppConfig.isEinkReader) {
	        	AlertDialog.Builder einkDownloadDialogBuilder = new AlertDialog.Builder(this);

	        	einkDownloadDialogBuilder.setPositiveButton("No, Thanks",
	        			new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
	        	einkDownloadDialogBuilder.setNegativeButton("Download",
	        			new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
				        try {
	        	        	//market
	        	        	AskbookandroidActivity.this.startActivityForResult( new Intent( Intent.ACTION_VIEW ,
	        	        	        Uri.parse( "market://details?id=com.belroto.meb.eink" )
	        	        	), 0);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
		        	       	//http
		                	AskbookandroidActivity.this.startActivityForResult( new Intent( Intent.ACTION_VIEW,
		                      	        Uri.parse( "http://play.google.com/store/apps/details?id=com.belroto.meb.eink" )
		                          	), 0);
						}
					}
				});
	        	View einkDownloadDialogTitle = getLayoutInflater().inflate(R.layout.title_custom_eink, null);
				einkDownloadDialogBuilder.setCustomTitle(einkDownloadDialogTitle);
				einkDownloadDialogBuilder.setMessage( ActivityCompat21.a.b(R.string.dialog_downloadmebeink_text) );
				einkDownloadDialogBuilder.show();
	        }
    }

	@Override
	protected void onStart() {
		super.onStart();

		// trackingActive is true only when onCreate left the login form on screen, so a session
		// that signed in automatically starts no analytics session.
		if ( trackingActive ) {
			AnalyticsTracker.getInstance().startSession(this);
		}
		// connect() must come before startAction; onStop ends the action before disconnect(), in
		// the mirrored order.
		if (AppConfig.isAskOrOne) {
			appIndexClient.connect();
			ActionRecord action = ActionRecord.create("http://schema.org/ViewAction", "meb mobile ebook", webUri, androidAppUri);
			AnalyticsReporter.instance.startAction(appIndexClient, action);
		}
	}

	@Override
	protected void onStop() {
		// Mirrors onStart: the analytics session and the indexing action are closed before
		// super.onStop.
		if ( trackingActive ) {
			AnalyticsTracker.getInstance().stopSession(this);
		}
		if (AppConfig.isAskOrOne) {
			ActionRecord action = ActionRecord.create("http://schema.org/ViewAction", "meb mobile ebook", webUri, androidAppUri);
			AnalyticsReporter.instance.endAction(appIndexClient, action);
			appIndexClient.disconnect();
		}
		super.onStop();
	}

    /**
     * One mybooks row held in memory by deduplicateUsernames while it merges progress between
     * differently cased names.
     */
    public final class BookRecord {
    	String userName;
    	int bookId;
    	String lastOpenDate;
    	int currentPage;
    	int currentChapter;
    	String bookmark;

    	public final String getKey(){
    		// Lower-cases the user name and appends the book id, so rows of Alice and alice for
    		// book 12 share key alice12 and can be matched across case.
    		return userName.toLowerCase() + this.bookId;
    	}
    }

    /**
     * Runs once: merges reading progress and bookmarks of bookshelf rows stored under a
     * username that differs from a registered user only by case into that user's rows,
     * then deletes the differently-cased rows.
     */
    public final void deduplicateUsernames(){
    	// Returns at once when ActivityCompat21.a.e reports true for this key; each path that
    	// completes below ends by passing the same key to ActivityCompat21.a.f.
    	if ( ActivityCompat21.a.e("6.84_deletedupplicateusernameinmybook") ) return;

    	LogD("checkConflictUsername","*** checkConflictUsername");

    	// The dialog opened here is dismissed on each return path, including the early one for an
    	// empty users table.
    	showLoadingDialog("Updating", "Please wait...");

    	SQLiteDatabase db;
    	SQLiteDatabase dbw;

    	String orStrUser = "";
    	ArrayList<Object> discardArgs = new ArrayList<Object>();

	    db = GlobalVariables.dbHelper.getReadableDatabase();
	    // Registered names are collected exactly as stored, without changing case.
	    Cursor cur = db.rawQuery("SELECT * FROM users", new String[]{});

	    String foundUser = null;

	    ArrayList<String> usernameList = new ArrayList<String>();
	    if (cur.moveToFirst()) {
        	do {
        		foundUser = cur.getString(cur.getColumnIndex("user_name"));
        		usernameList.add(foundUser);
        	} while (cur.moveToNext());
	    } else {
	    	// No users at all: nothing can be merged, so the method finishes here.
	    	cur.close();
	    	db.close();
	        LogD("checkConflictUsername", "username not found");

	        dismissLoadingDialog();
	        ActivityCompat21.a.f("6.84_deletedupplicateusernameinmybook");

	    	return;
	    }
	    cur.close();

	    // for each bookshelf item where not grouped to active user,
	    // get username of the row (usrn1)
	    if (usernameList.isEmpty()) {
	    	db.close();
	    	dismissLoadingDialog();
	    	ActivityCompat21.a.f("6.84_deletedupplicateusernameinmybook");
	    	return;
	    }

	    HashMap<String, BookRecord> usrbknHashmap = new HashMap<String, BookRecord>();
	    BookRecord rec = null;
	    ArrayList<String> discardUsrnAr = new ArrayList<String>();

	    // One placeholder per registered name: with users alice and bob the query becomes SELECT *
	    // FROM mybooks WHERE user_name NOT IN (?,?) with arguments alice and bob, returning
	    // bookshelf rows owned by no registered name.
	    String query = "SELECT * FROM mybooks WHERE user_name NOT IN (";

		ArrayList<String> queryArgs = new ArrayList<String>();
		Iterator<String> usernameListIterator = usernameList.iterator();
		String usrnString = "";
		while(usernameListIterator.hasNext()) {
			usrnString = usernameListIterator.next();
			query += "?,";
			queryArgs.add(String.valueOf(usrnString));
		}

		if (query.endsWith(",")) {
			query = query.substring(0, query.length()-1) + ")";
		}
		new StringBuilder("SQL: ").append(query);
		GlobalVariables.logDebug();

	    cur = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));

		if (cur.moveToFirst()) {
			String targetUser = "";
        	do {
        		targetUser = cur.getString(cur.getColumnIndex("user_name"));
        		new StringBuilder("target user name: ").append(targetUser);
        		GlobalVariables.logDebug();
	        	// Each orphan name is listed once, and each orphan row goes into the map under its
	        	// case-insensitive key; two orphan rows with the same key leave only the later
	        	// one.
	        	if (!discardUsrnAr.contains(targetUser)) {
	        		discardUsrnAr.add(targetUser);
	        	}
        		rec = new BookRecord();
        		rec.userName = targetUser;
        		rec.bookId = cur.getInt(cur.getColumnIndex("book_id"));
        		rec.lastOpenDate = cur.getString(cur.getColumnIndex("last_open_date"));
        		rec.currentPage = cur.getInt(cur.getColumnIndex("current_page"));
        		rec.currentChapter = cur.getInt(cur.getColumnIndex("current_chapter"));
        		rec.bookmark = cur.getString(cur.getColumnIndex("bookmark"));

        		usrbknHashmap.put(rec.getKey(), rec);
        	} while (cur.moveToNext());
		}
		cur.close();

	    // for each bookshelf item on any username with the same value as usrn1
		String targetUsername = "";
		String sql;
		for (String appagelinuser : discardUsrnAr) {
			// An orphan name is merged only when its lower-cased form equals a registered name
			// exactly: orphan Alice matches registered alice, but not registered ALICE. Unmatched
			// orphans are neither merged nor deleted.
			if (usernameList.contains(appagelinuser.toLowerCase())){
				orStrUser += "?,";
				discardArgs.add(appagelinuser);

				new StringBuilder("SQL: SELECT * FROM mybooks WHERE user_name =\"").append(appagelinuser.toLowerCase())
						.append("\"");
				GlobalVariables.logDebug();
	    		// Reads the registered user's rows; only books that also appear in the map are
	    		// candidates for an update.
	    		cur = db.rawQuery("SELECT * FROM mybooks WHERE user_name = ?",
                				new String[] { appagelinuser.toLowerCase() });

	    		if (cur.moveToFirst()) {
		        	do {
		        		targetUsername = cur.getString(cur.getColumnIndex("user_name"));
		        		rec = new BookRecord();
		        		rec.userName = targetUsername;
		        		rec.bookId = cur.getInt(cur.getColumnIndex("book_id"));
		        		rec.lastOpenDate = cur.getString(cur.getColumnIndex("last_open_date"));
		        		rec.currentPage = cur.getInt(cur.getColumnIndex("current_page"));
		        		rec.currentChapter = cur.getInt(cur.getColumnIndex("current_chapter"));
		        		rec.bookmark = cur.getString(cur.getColumnIndex("bookmark"));

	        			if (usrbknHashmap.containsKey(rec.getKey())){
	        				BookRecord matchedRec = usrbknHashmap.get(rec.getKey());
	        				// try to put most recent progress on usrn1
	        				String updateFields = "";
	        				ArrayList<Object> updateArgs = new ArrayList<Object>();
	        				// Progress moves to the registered row when the orphan has a real date
	        				// (not null, not "0") and the registered row has none or an earlier
	        				// one. For same-day times 10:00:00 on the orphan and 09:00:00 on the
	        				// registered row, compareTo is positive, so date, page and chapter are
	        				// copied.
	        				if (matchedRec.lastOpenDate != null && !"0".equals(matchedRec.lastOpenDate)) {
	        					if (rec.lastOpenDate == null || "0".equals(rec.lastOpenDate) ||
	        							matchedRec.lastOpenDate.compareTo(rec.lastOpenDate) > 0){
		        		    		// update record usrn1.bookid
			        				// datetime format is in YYYY-MM-DD HH:mm:ss, no need to parse
			        				// to perform comparison
		        				    rec.lastOpenDate = matchedRec.lastOpenDate;
		        				    rec.currentPage = matchedRec.currentPage;
		        				    rec.currentChapter = matchedRec.currentChapter;
		        				    // Negative page or chapter numbers are raised to 0 before they
		        				    // are written.
		        				    if(rec.currentPage<0){rec.currentPage=0;}
		        				    if(rec.currentChapter<0){rec.currentChapter=0;}
		        				    // Page and chapter are integers concatenated into the SQL
		        				    // text; the date goes through a placeholder, so it is the
		        				    // first entry of updateArgs.
		        				    updateFields = "last_open_date = ?," +
		        				    	"current_page = " + rec.currentPage +
		        				    	"," + "current_chapter = " + rec.currentChapter;
		        				    updateArgs.add(rec.lastOpenDate);
	        					}
	        				}

	        				// A bookmark is copied only when the registered row has none, meaning
	        				// null or the text null in any case; an existing registered bookmark
	        				// is not replaced.
	        				if (matchedRec.bookmark != null && !"null".equalsIgnoreCase(matchedRec.bookmark)){
	        					if (rec.bookmark == null || "null".equalsIgnoreCase(rec.bookmark)){
		        					//update usrn1 bookmark
		        					rec.bookmark = matchedRec.bookmark;
		        					if (!"".equals(updateFields)){
		        						updateFields += ",";
		        					}
		        					updateFields += "bookmark = ?";
		        					updateArgs.add(rec.bookmark);
	        					}
	        				}

	        				if (!"".equals(updateFields)){
	        					dbw = GlobalVariables.dbHelper.getWritableDatabase();
	        					try {
    	    						new StringBuilder("SQL: UPDATE mybooks SET ").append(updateFields)
    	    								.append(" WHERE user_name = \"").append(rec.userName)
    	    								.append("\" AND book_id = ").append(rec.bookId).append(";");
    	    						GlobalVariables.logDebug();
    	    						// The user name is appended last because its placeholder
    	    						// follows the SET placeholders; for a row with both changes
    	    						// the arguments are date, bookmark, user name.
    	    						updateArgs.add(rec.userName);
        	        				dbw.execSQL("UPDATE mybooks SET "
	        							+ updateFields + " WHERE user_name = ? AND book_id = "
	    	        					+ rec.bookId + ";", updateArgs.toArray());
	        					} catch (Exception exdbw){
	        						exdbw.printStackTrace();
	        					}
	        					dbw.close();
	        				} else {
	        					GlobalVariables.logDebug();
	        				}
	        			}
	        		} while (cur.moveToNext());
	    		}

    	    	cur.close();
			}
		}

		// Only orphan names that matched a registered name were queued, so unmatched orphan rows
		// stay in mybooks after this DELETE.
		if (!"".equals(orStrUser)){
			// cut the last comma "," away
	    	if (orStrUser.endsWith(",")){
	    		orStrUser = orStrUser.substring(0, orStrUser.length()-1);
	    	}
	    	// delete attached records
	    	dbw = GlobalVariables.dbHelper.getWritableDatabase();
            try {
            	sql = "DELETE FROM mybooks WHERE user_name IN (" +
    	    			orStrUser + ");";
            	new StringBuilder("SQL: ").append(sql);
            	GlobalVariables.logDebug();
                dbw.execSQL(sql, discardArgs.toArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
            dbw.close();
    	}

	    db.close();

	    dismissLoadingDialog();

	    // Reached even when individual updates or the delete failed, since those exceptions are
	    // caught and printed.
	    ActivityCompat21.a.f("6.84_deletedupplicateusernameinmybook");
    }

	@Override
	public void run(){
	}
	@Override
	public void doUserLogin(String username, String passwordText){
		// waitingForLogin is set just before the login request is sent and cleared when a
		// userLoginStart or userRemoteLoginStart reply arrives, so repeated calls in between send
		// nothing.
		if(waitingForLogin){
			//just return without doLogin. Do not need to login again
			return;
		} else {
			GlobalVariables.logInfo();

			statusTextView.setVisibility(View.INVISIBLE);

			//get the device id from database, if not exist, generate one and save in database
			UUID uuid = GlobalVariables.deviceUuid = GlobalVariables.getDeviceUuid(this);
			// The device UUID, also stored in GlobalVariables.deviceUuid, is passed through an MD5
			// instance; its result is sent as device_id together with the model name.
			MD5 mdig2 = new MD5();
			try {
				mdig2.a(uuid.toString(), null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String encDeviceUuid = mdig2.b();
			LogD("AskbookandroidActivity", "encDeviceUuid = " + encDeviceUuid);

			String deviceName = Build.MODEL;
			LogD("AskbookandroidActivity", "deviceName = " + deviceName);

			String REST_API_CALL_POST = "";
			String REST_API_ALIAS = "";
			String REST_API_CALL = "";

	        JSONObject jsonObjSend = new JSONObject();

	    	try {
	    		String hashPassword = GlobalVariables.md5Hex(passwordText);

	    		jsonObjSend.put("device_id", encDeviceUuid);
	    		jsonObjSend.put("device_name", deviceName);

	    		jsonObjSend.put("username", username);
				// Vendor NIP with a non-mebuser- username, or any AppConfig.isAskOrOneCode build,
				// sends the password field; all others, including device-generated mebuser-
				// accounts on NIP, send only the md5Hex hash under hash_password.
				if (("NIP".equals(AppConfig.vendorCode) && !username.startsWith("mebuser-")) || AppConfig.isAskOrOneCode) {
					jsonObjSend.put("password", passwordText);
				} else {
					jsonObjSend.put("hash_password", hashPassword);
				}
	    		jsonObjSend.put("app_id", AppConfig.appCode);
	    		jsonObjSend.put("app_type_id", AppConfig.storeType);
	    		jsonObjSend.put("app_ver", "" + appVersion);
	    		jsonObjSend.put("app_platform", "AND");

	    		new StringBuilder("doUserLogin ").append(jsonObjSend.toString(2));
	    		GlobalVariables.logVerbose();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Endpoint choice: userLoginStartWithHashPassword by default, userRemoteLoginStart for
			// NIP non-device users, and userLoginStartMebAndT1C under alias T1C for isAskOrOneCode
			// builds. All three names reach the same reply branch because it tests the
			// userLoginStart and userRemoteLoginStart prefixes.
			REST_API_CALL_POST="userLoginStartWithHashPassword";
			REST_API_ALIAS = "Users";
			REST_API_CALL = "userLoginStartWithHashPassword";
			if ("NIP".equals(AppConfig.vendorCode)
					&& !username.startsWith("mebuser-")) {
				REST_API_CALL = "userRemoteLoginStart";
				REST_API_CALL_POST="userRemoteLoginStart";
			} else if (AppConfig.isAskOrOneCode) {
				REST_API_CALL_POST="userLoginStartMebAndT1C";
				REST_API_ALIAS = "T1C";
				REST_API_CALL = "userLoginStartMebAndT1C";

				// Send the plain text password encoded
				String plain_pass = passwordText;
				try {
					// put replaces the plain password stored above with the Crypto.encrypt text of
					// its default-charset bytes.
					jsonObjSend.put("password",  Crypto.encrypt(plain_pass.getBytes()));
					new StringBuilder("Encode password : ").append(Crypto.encrypt(plain_pass.getBytes()));
					GlobalVariables.logInfo();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			waitingForLogin = true;
			HttpRequestTask httpRequestTask = new HttpRequestTask(REST_API_CALL,REST_API_ALIAS,REST_API_CALL_POST,jsonObjSend,this, false);
			httpRequestTask.execute(new String[] { apiUrlHttps });
		}
	}

	public final void initDatabase(){
		LogD("AskbookandroidActivity", "initDatabase");

		// Every database user in this class reads GlobalVariables.dbHelper, so this runs before
		// them in onCreate. An IOException from upgradeDatabase becomes an Error and an
		// SQLException from openDatabase is rethrown, so either failure stops onCreate.
		GlobalVariables.dbHelper = new UserDatabaseHelper(this);
		try {
			GlobalVariables.dbHelper.upgradeDatabase();
		} catch(IOException e) {
			throw new Error("Unable to create database");
		}

		try {
			GlobalVariables.dbHelper.openDatabase();
		} catch(SQLException sqle) {
			throw sqle;
		}
	}
	public final void loginWithLine() {

		// Offline on e-ink the retry Runnable is empty, so unlike the other login paths nothing is
		// retried; online, the reply is expected under a task name starting userLoginStartByLine.
		if (!checkInternetConnection()) {
			if (AppConfig.isEinkReader) {
				showConnectingInternetDialog(new Runnable() {

					@Override
					public void run() {

					}
				});
			} else {
				if ("NIP".equals(AppConfig.vendorCode)) {
					showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
				} else {
					showAlertMessage("No internet connection. Cannot login");
				}
			}
		} else {
			showLoadingDialog(AppConfig.appName, "Connecting to LINE...", true, false);
			LineLogin.startLineLogin(this);
		}

	}
	@Override
	public void getASKAsyncTaskFinishedResponseString(String taskName, String result)
	{
		// Later branches dereference GlobalVariables.userProfile, so it is loaded first when
		// missing.
		if (GlobalVariables.userProfile == null) {
			LogD("ASKActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
		}

		JSONObject statusObj = null;
		Boolean success = false;
		String message = null;

		LogD("AskbookandroidActivity", "result = " + result);
		JSONObject jsonObjRecv = null;
		// A null or empty result leaves success false and message null; unparsable text or a
		// missing status sets message to the fixed timeout text. Branches below tell these cases
		// apart by testing result and message again.
		if (result != null && result != "") {
			try {
				jsonObjRecv = new JSONObject(result);
				LogD("AskbookandroidActivity", "jsonObjRecv = " + jsonObjRecv.toString());
				statusObj = jsonObjRecv.getJSONObject("status");
				message = statusObj.getString("message");
				success = (Boolean) statusObj.get("success");
				LogD("AskbookandroidActivity", "success = " + success);
				LogD("AskbookandroidActivity", "message = " + message);
			} catch (JSONException e) {
				success = false;
				message = "conntection timeout";
				e.printStackTrace();
			}
		}

		// Branch order matters: the Facebook and LINE login tests come before the generic
		// userLoginStart prefix, and the getUserInfo prefix also catches getUserInfoFB and
		// getUserInfoLINE, which are split inside that branch.
		if (taskName.contains("userLoginStartFB")) {
			if (success) {
				String token = null;
				try {
					token = jsonObjRecv.getJSONObject( "data" ).getString("token");
					LogD("AskbookandroidActivity", "token received");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The token is kept both in userProfile.filePath and in facebookToken; the
				// getUserInfoFB reply stores the latter, encrypted, in the users row.
				GlobalVariables.userProfile.filePath = token;

				// User exists on server, send getUserInfo request to server to retrieve user info.
				facebookToken = token;
				JSONObject jsonObjSend = new JSONObject();
				// Task name getUserInfoFB differs from the posted call getUserInfo so that the
				// reply can be told apart from a password login's user-info reply.
				String REST_API_CALL = "getUserInfoFB";
				String REST_API_ALIAS = "Users";
				String REST_API_CALL_POST="getUserInfo";

				try {
					jsonObjSend.put( "token", token );
					jsonObjSend.toString(2);
					GlobalVariables.logVerbose();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				HttpRequestTask httpRequestTask = new HttpRequestTask( REST_API_CALL, REST_API_ALIAS, REST_API_CALL_POST, jsonObjSend,this, false);
				httpRequestTask.execute(new String[] { apiUrlHttps });
			} else {
				dismissLoadingDialog();

				if (result != null && result != "") {
					if (message == null) {
						showAlertDialog("Facebook Login Failed!", "Fail to login : unknown error, please try again later");
					} else if (message.equals("USERUserLoginStartFBNotFoundUser") || message.equals("USERUserLoginStartFBCannotAccessDataEmail")) {
				    	// These two messages mean no usable account is linked to the Facebook
				    	// user: the Graph profile is fetched, and only a non-null reply leads to a
				    	// dialog that opens CreateUserActivity with the Facebook token.
				    	String FB_GRAPH_DATA_REQ_BASE = "https://graph.facebook.com/me?access_token=";
				    	String FB_GRAPH_DATA_REQ_GET_METHOD = "&method=get";

				    	String token = FacebookManager.getAccessToken();
				    	String fbgUrl = FB_GRAPH_DATA_REQ_BASE + token + FB_GRAPH_DATA_REQ_GET_METHOD;

				    	// Reads the Facebook profile and offers to create an account for it
				    	new JSONGetData(fbgUrl) {

							protected void onPostExecute(JSONObject fbJsonObj) {
								if (fbJsonObj != null) {
									try {
										// The first dialog is used for vendor NIP, or app code nwe
										// with language mode 0; every other case gets the English
										// one. Both start the same registration intent from their
										// confirm button.
										if (AppConfig.vendorCode.equals("NIP") || (AppConfig.appCode.equals("nwe") && GlobalVariables.getEffectiveLanguageMode() == 0)) {
											showAlertDialog("กรอกข้อมูล",
																	"เนื่องจากท่านต้องการเข้าใช้เว็บไซต์ผ่านทางเฟซบุ๊ค ทาง "+ AppConfig.appName +" มีความจำเป็นต้องใช้ "
																	+ "e-mail ของท่าน "
																	+ "ในการระบุตัวตนภายในเว็บไซต์ กรุณากรอก e-mail และ username ของท่านที่ใช้ login",
																	"สมัครสมาชิก",
																	new DialogInterface.OnClickListener() {

								        								@Override
								        								public void onClick(DialogInterface dialog, int which) {
																			Intent intent = new Intent(AskbookandroidActivity.this, CreateUserActivity.class);
																			intent.putExtra("is_facebook_registration", true);
																			intent.putExtra("is_facebook_login", true);
																			intent.putExtra("fbtoken", GlobalVariables.userProfile.filePath);

																			startActivityForResult(intent, 0);
								        								}
																},
																null,
																null,
																"ยกเลิก",
																null);
										} else {
											showAlertDialog("Information Required",
																	"To login through Facebook, " + AppConfig.appName + " needs your e-Mail address to identify you within "
																	+AppConfig.appName + ". Please provide your e-Mail address to create a new account.",
																	"Create Account",
																	new DialogInterface.OnClickListener() {

								        								@Override
								        								public void onClick(DialogInterface dialog, int which) {
																			Intent intent = new Intent(AskbookandroidActivity.this, CreateUserActivity.class);
																			intent.putExtra("is_facebook_registration", true);
																			intent.putExtra("is_facebook_login", true);
																			intent.putExtra("fbtoken", GlobalVariables.userProfile.filePath);

																			startActivityForResult(intent, 0);
								        								}
																},
																null,
																null,
																"Cancel",
																null);
										}

									} catch (Exception fberr) {

									}
								}
							}

						}.execute();
			    	}  else if (message.equals("USERUserLoginStartFBNotFoundUserAndDuplicatedEmail")) {
			    		// optString yields empty text when the field is absent; a present address
			    		// is quoted with a trailing space so the sentence reads correctly either
			    		// way, e.g. x becomes "x" followed by a space.
			    		String fbEmail = jsonObjRecv.optString("fb_user_email", "");
			    		if (!"".equals(fbEmail)) {
			    			fbEmail = "\"" + fbEmail + "\" ";
			    		}
			    		showAlertDialog("Facebook Login Failed!", "Fail to login : Your facebook e-mail " + fbEmail + "have been used with another meb account. If that e-mail is yours, please login to that account and link to your facebook account later.");
			    	} else if (message.equals("USERUserLoginStartNotFoundAppIdFromFacebookToken")) {
			    		// FB Token in app is invalid or expired
			    		Session.getActiveSession().closeAndClearTokenInformation();
		        		// The stored Facebook session was closed with its token cleared, and
		        		// unsetting the active session makes the next loginWithFacebook start a
		        		// new one.
		        		Session.setActiveSession(null);

		        		showAlertMessage("Fail to login, please try again.");
			    	} else if (message.equals("USERUserLoginStartErrorDeviceLimit")) {
		        		if (GlobalVariables.getEffectiveLanguageMode() == 0) {
		        			showAlertDialog("Facebook Login Failed!", "\u0e1e\u0e1a\u0e01\u0e32\u0e23\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e40\u0e01\u0e34\u0e19\u0e42\u0e04\u0e27\u0e15\u0e49\u0e32\u0e17\u0e35\u0e48\u0e01\u0e33\u0e2b\u0e19\u0e14\u0e44\u0e27\u0e49\u0e43\u0e19\u0e40\u0e27\u0e25\u0e32\u0e40\u0e14\u0e35\u0e22\u0e27\u0e01\u0e31\u0e19 \u0e01\u0e23\u0e38\u0e13\u0e32 logout \u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e2d\u0e37\u0e48\u0e19\u0e01\u0e48\u0e2d\u0e19\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e17\u0e35\u0e48\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e19\u0e35\u0e49 \u0e2b\u0e23\u0e37\u0e2d\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e40\u0e08\u0e49\u0e32\u0e2b\u0e19\u0e49\u0e32\u0e17\u0e35\u0e48");
		        		} else {
		        			showAlertDialog("Facebook Login Failed!", "Maximum concurrent login exceeded. Please logoff from another device and try again.");
		        		}
			    	} else {
			    		showAlertDialog("Facebook Login Failed!", "Fail to login : " + message);
			    	}
				} else {
					if (GlobalVariables.getEffectiveLanguageMode() == 0) {
						showAlertDialog("Facebook Login Failed!", "\u0e25\u0e47\u0e2d\u0e01\u0e2d\u0e34\u0e19\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27 : \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e01\u0e31\u0e1a\u0e40\u0e0b\u0e34\u0e23\u0e4c\u0e1f\u0e40\u0e27\u0e2d\u0e23\u0e4c\u0e44\u0e14\u0e49");
					} else {
						showAlertDialog("Facebook Login Failed!", "Fail to login : cannot connect server");
					}
				}
			}
		} else if (taskName.startsWith("userLoginStartByLine")) {
			// Mirrors the Facebook success path: the token goes to userProfile.filePath and
			// lineToken, and getUserInfoLINE asks for the profile.
			if (success) {
				String token = null;
				try {
					token = jsonObjRecv.getJSONObject( "data" ).getString("token");
					LogD("AskbookandroidActivity", "token received");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				GlobalVariables.userProfile.filePath = token;

				// User exists on server, send getUserInfo request to server to retrieve user info.
				lineToken = token;
				JSONObject jsonObjSend = new JSONObject();
				String REST_API_CALL = "getUserInfoLINE";
				String REST_API_ALIAS = "Users";
				String REST_API_CALL_POST="getUserInfo";

				try {
					jsonObjSend.put( "token", token );
					jsonObjSend.toString(2);
					GlobalVariables.logVerbose();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				HttpRequestTask httpRequestTask = new HttpRequestTask( REST_API_CALL, REST_API_ALIAS, REST_API_CALL_POST, jsonObjSend,this, false);
				httpRequestTask.execute(new String[] { apiUrlHttps });
			} else {
				dismissLoadingDialog();

				JSONObject data = null;
				if (jsonObjRecv != null) {
					data = jsonObjRecv.optJSONObject("data");

					if (result != null && result != "") {
						if (message == null) {
							showAlertDialog("LINE Login Failed!", "Fail to login : unknown error, please try again later");
						} else {
							// No account for this LINE user: CreateUserActivity opens, prefilled
							// with the LINE user id and display name when the reply carried data.
							// Deleted or disabled accounts show nothing further, since the loading
							// dialog was already dismissed.
							if (message.equals("Users_userLoginStartByLine_NotFoundUser")) {
		    					Intent intent = new Intent(this, CreateUserActivity.class);
		    			        if (data != null) {
		    			        	intent.putExtra("is_line_login", true);
		    			        	intent.putExtra("line_user_id", data.optString("line_user_id"));
		    			        	intent.putExtra("display_name", data.optString("display_name"));
		    			        }

        						startActivityForResult(intent, 0);
			    			} else if (message.equals("Users_userLoginStartByLine_UserIsDeleted") || message.equals("Users_userLoginStartByLine_UserIsDisabled")) {

			    			} else {
			    				showAlertMessage("Error: " + message);
	                		}
						}
					} else {
						if (GlobalVariables.getEffectiveLanguageMode() == 0) {
							showAlertDialog("LINE Login Failed!", "\u0e25\u0e47\u0e2d\u0e01\u0e2d\u0e34\u0e19\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27 : \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e01\u0e31\u0e1a\u0e40\u0e0b\u0e34\u0e23\u0e4c\u0e1f\u0e40\u0e27\u0e2d\u0e23\u0e4c\u0e44\u0e14\u0e49");
						} else {
							showAlertDialog("LINE Login Failed!", "Fail to login : cannot connect server");
						}
					}
				} else {
					// With no parsable reply, message is null or the timeout text and is appended
					// unchanged.
					showAlertMessage("Connection time out, please try again. \n" + message);
				}
			}
		} else if (taskName.startsWith("userLoginStart") || taskName.startsWith("userRemoteLoginStart")) {
			// Cleared before success is tested, so both outcomes allow a new attempt through
			// doUserLogin.
			waitingForLogin = false;
        	if ( success ) {
				statusTextView.setText("Login Successful!");
				statusTextView.setTextColor(0xff4dbd33);

				JSONObject data = null;
				String token = null;
				try {
					data = jsonObjRecv.getJSONObject( "data" );
					token = data.getString("token");
					LogD("AskbookandroidActivity", "token received");
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		SQLiteDatabase db;
				// The userLoginStartMebAndT1C reply only fills the profile; its users row is
				// written by the getUserInfo branch, which handles replies on
				// AppConfig.isAskOrOneCode builds. Other logins store the encrypted token under
				// the cleaned, lower-cased username from the text field.
				if (taskName.equals("userLoginStartMebAndT1C")) {
					String customerMobileId = data.optString("customer_mobile_id", null);
					GlobalVariables.userProfile.filePath = token;
					GlobalVariables.userProfile.url = customerMobileId;

					new StringBuilder("*** userLoginStartMebAndT1C *** ").append(token);
					GlobalVariables.logInfo();
				} else {
					String checkValue = GlobalVariables.cleanText(usernameEditText.getText().toString()).toLowerCase();
					LogD("AskbookandroidActivity", "check username = " + checkValue);

					GlobalVariables.userProfile.setUserName(checkValue);
					GlobalVariables.userProfile.filePath = token;
					String encToken = ActivityCompat21.a.c(token);
					LogD("AskbookandroidActivity", "encToken = " + encToken);

					db = GlobalVariables.dbHelper.getReadableDatabase();
					Cursor cur = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{ checkValue });

					if (cur.moveToFirst()) {
				    	LogD("AskbookandroidActivity", "rows = " + cur.getCount());

			        	cur.close();
						db.close();

						db = GlobalVariables.dbHelper.getWritableDatabase();
						String statement = "UPDATE users SET enc_token = ?, language_mode = ?";
						String languageMode = String.valueOf(GlobalVariables.getEffectiveLanguageMode());

				    	// The extra column is added only when url is set; the argument order
				    	// follows the placeholders: token, language mode, customer id, user name.
				    	if (GlobalVariables.userProfile.url != null) {
				    		statement += ", the_one_customer_mobile_id = ?";
				    		db.execSQL(statement + " WHERE user_name = ?;",
				    				new Object[]{ encToken, languageMode, GlobalVariables.userProfile.url, checkValue });
				    	} else {
				    		db.execSQL(statement + " WHERE user_name = ?;",
				    				new Object[]{ encToken, languageMode, checkValue });
				    	}
						db.close();
					} else {
						cur.close();
						db.close();

						LogD("AskbookandroidActivity", "username not found");

						db = GlobalVariables.dbHelper.getWritableDatabase();
						// A first login on this device inserts a row holding only name, token and
						// language mode; the getUserInfo reply fills the remaining columns.
						db.execSQL("INSERT INTO users (user_name,enc_token,language_mode) VALUES (?,?,?)",
								new Object[]{ checkValue, encToken, String.valueOf(GlobalVariables.getEffectiveLanguageMode()) });
						db.close();
					}

					// The session is reset after the token row is written and before user info is
					// requested.
					GlobalVariables.resetSession();
				}

				String REST_API_CALL = "getUserInfo";
				String REST_API_ALIAS = "Users";
				String REST_API_CALL_POST="getUserInfo";
				JSONObject jsonObjSend2 = new JSONObject();

				try {
					jsonObjSend2.put( "token", token );
					jsonObjSend2.toString(2);
					GlobalVariables.logVerbose();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				HttpRequestTask httpRequestTask2 = new HttpRequestTask(
						REST_API_CALL, REST_API_ALIAS, REST_API_CALL_POST, jsonObjSend2,this, false);
				httpRequestTask2.execute(new String[] { apiUrlHttps });

				// Clearing is safe here: the getUserInfo branch takes the username from the server
				// reply, not from this field.
				usernameEditText.setText("");
	            passwordEditText.setText("");
        	} else {
        		dismissLoadingDialog();

        		// keeps the entered username and password when an account is being created from them
        		boolean keepCredentials = false;
        		if (result != null && result != "") {
        			// For vendor NIP each recognised server code maps to a fixed text; an
        			// unrecognised code shows a generic message.
        			if ("NIP".equals(AppConfig.vendorCode)) {
        				String nipMessage;
        				if (message.contains("USERUserLoginIncorrectUsernameOrPassword")
        						|| message.contains("USERUserLoginIncorrectUsername")
        						|| message.contains("USERUserLoginIncorrectUsernameOrPasswordPublisher")) {
        					nipMessage = "Username or password is invalid.   \n\u0e0a\u0e37\u0e48\u0e2d\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e2b\u0e23\u0e37\u0e2d\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07";
        				} else if (message.contains("USERUserLoginStartDataPasswordError")
        						|| message.contains("USERUserLoginStartDataHashPasswordError")
        						|| message.contains("USERUserLoginStartDataError")
        						|| message.startsWith("USERUserLoginStartInvalid")) {
        					nipMessage = "Username or password is invalid.   \n\u0e0a\u0e37\u0e48\u0e2d\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e2b\u0e23\u0e37\u0e2d\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07";
        				} else if (message.contains("USERUserLoginIncorrectNotConnectServer")) {
        					nipMessage = "Cannot connect to server, please try again later.   \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e44\u0e1b\u0e22\u0e31\u0e07\u0e40\u0e0b\u0e34\u0e1f\u0e40\u0e27\u0e2d\u0e23\u0e4c \u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e20\u0e32\u0e22\u0e2b\u0e25\u0e31\u0e07";
        				} else if (message.contains("USERUserLoginStartErrorDeviceLimit")) {
        					nipMessage = "Maximum concurrent login exceeded. Please logoff from another device and try again. \n\u0e1e\u0e1a\u0e01\u0e32\u0e23\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e40\u0e01\u0e34\u0e19\u0e42\u0e04\u0e27\u0e15\u0e49\u0e32\u0e17\u0e35\u0e48\u0e01\u0e33\u0e2b\u0e19\u0e14\u0e44\u0e27\u0e49\u0e43\u0e19\u0e40\u0e27\u0e25\u0e32\u0e40\u0e14\u0e35\u0e22\u0e27\u0e01\u0e31\u0e19 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e23\u0e30\u0e1a\u0e1a\u0e43\u0e19\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e2d\u0e37\u0e48\u0e19\u0e01\u0e48\u0e2d\u0e19\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e17\u0e35\u0e48\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e19\u0e35\u0e49";
        				} else {
        					nipMessage = "Unknown error, please try again later";
        				}
        				showAlertDialog("Login Failed!", nipMessage);
        			} else if (AppConfig.isAskOrOneCode) {
        				// 99 is the fallback code when status is missing or has no code; only code
        				// 10 leads to automatic account creation.
        				int t1cCode = 99;
        				String t1cMessage;
        				if (statusObj == null) {
        					t1cMessage = "Unknown error, please try again later";
        				} else {
        					t1cCode = statusObj.optInt("code", 99);
        					t1cMessage = statusObj.optString("description", "Unknown error, please try again later");
        				}
        				new StringBuilder("t1c login failed ").append(t1cCode).append(": ").append(t1cMessage);
        				GlobalVariables.logInfo();

        				if (t1cCode == 10) {
        					// The 1 Card account is not linked yet: create a meb account from its data
        					try {
        						// getJSONObject throws when data is missing, which skips account
        						// creation and is only printed.
        						JSONObject t1cData = jsonObjRecv.getJSONObject("data");
        						String enteredPassword = passwordEditText.getText().toString();
        						keepCredentials = true;
        						if (t1cData != null) {
        							String email = GlobalVariables.cleanText(usernameEditText.getText().toString());
        							String firstnameEn = t1cData.optString("firstname_en");
        							String lastnameEn = t1cData.optString("lastname_en");
        							String firstname = t1cData.optString("firstname_th");
        							String lastnameTh = t1cData.optString("lastname_th");
        							String customerMobileId = t1cData.optString("customer_mobile_id");
        							String displayName;
        							try {
        								// The display name is the1_ plus the Crypto.encrypt text
        								// of the formatted current time.
        								displayName = "the1_"
        										+ Crypto.encrypt(GlobalVariables.formatDate(Calendar.getInstance().getTime()).getBytes());
        							} catch (IOException e) {
        								e.printStackTrace();
        								displayName = "";
        							}
        							String lastname = null;
        							if (firstname != null) {
        								if (lastnameTh != null) {
        									lastname = lastnameTh;
        								}
        							} else if (firstnameEn != null) {
        								if (lastnameEn != null) {
        									lastname = lastnameEn;
        									firstname = firstnameEn;
        								} else {
        									firstname = firstnameEn;
        								}
        							} else {
        								firstname = null;
        							}

        							// The new account's username is the lower-cased address, and
        							// the password is sent already hashed with is_hash_password 1;
        							// verify_code is md5Hex of the lower-cased concatenation of
        							// address, hashed password and a fixed salt text.
        							JSONObject createUserJson = new JSONObject();
        							try {
        								createUserJson.put("username", email.toLowerCase());
        								createUserJson.put("email", email);
        								createUserJson.put("display_name", displayName);
        								createUserJson.put("firstname", firstname);
        								createUserJson.put("lastname", lastname);
        								createUserJson.put("news_letter", 1);
        								String hashPassword = GlobalVariables.md5Hex(enteredPassword);
        								createUserJson.put("password", hashPassword);
        								createUserJson.put("is_hash_password", 1);
        								createUserJson.put("verify_code",
        										GlobalVariables.md5Hex((email + hashPassword + "YOUR_VERIFY_SALT").toLowerCase()));
        								if (AppConfig.isAskOrOneCode && customerMobileId != null) {
        									createUserJson.put("customer_mobile_id", customerMobileId);
        								}
        								createUserJson.put("gender", 0);
        								createUserJson.toString(2);
        								GlobalVariables.logVerbose();
        							} catch (JSONException e) {
        								e.printStackTrace();
        							}
        							// The whole data object travels in the task name after the
        							// prefix createUserWithTheOneData/, which the matching reply
        							// branch parses back to offer manual registration if creation
        							// fails.
        							HttpRequestTask createUserTask = new HttpRequestTask("createUserWithTheOneData/" + t1cData.toString(),
        									"Users", "createUserWithVerify", createUserJson, this, false);
        							createUserTask.execute(new String[] { apiUrlHttps });
        							showLoadingDialog(AppConfig.appName, "Creating account...'" + email + "'");
        							// Address and password stay in the now transparent fields
        							// because a successful createUserWithTheOneData reply calls
        							// loginWithUsername, which reads them; keepCredentials stops
        							// the clearing at the end of this branch.
        							usernameEditText.setText(email);
        							passwordEditText.setText(enteredPassword);
        							usernameEditText.setTextColor(Color.argb(0, 255, 255, 255));
        							passwordEditText.setTextColor(Color.argb(0, 255, 255, 255));
        							new StringBuilder("createUserWithTheOneData '").append(passwordEditText.getText().toString())
        									.append("'");
        							GlobalVariables.logTrace();
        						}
        						keepCredentials = true;
        					} catch (JSONException e) {
        						e.printStackTrace();
        					}
        				} else {
        					boolean isDeviceLimit;
        					// A device-limit reply swaps the server description for the
        					// device-limit resource text and offers a button that opens
        					// AppConfig.deviceListUrl in a web view with the entered username and
        					// password.
        					if (message.contains("T1C_userLoginStartMebAndT1C_ErrorDeviceLimit")) {
        						t1cMessage = ActivityCompat21.a.b(R.string.devicelimit_alert);
        						isDeviceLimit = true;
        					} else {
        						isDeviceLimit = false;
        					}
        					final String enteredPassword = passwordEditText.getText().toString();
        					if (isDeviceLimit) {
        						showAlertDialog("Login Failed!", t1cMessage, new DialogInterface.OnClickListener() {
        							@Override
        							public void onClick(DialogInterface dialog, int which) {
        								Intent intent = new Intent(AskbookandroidActivity.this, WebViewClientActivity.class);
        								intent.putExtra("url", AppConfig.deviceListUrl);
        								intent.putExtra("isLogin", false);
        								intent.putExtra("username", usernameEditText.getText().toString());
        								intent.putExtra("password", enteredPassword);
        								startActivityForResult(intent, 0);
        							}
        						}, new DialogInterface.OnClickListener() {
        							@Override
        							public void onClick(DialogInterface dialog, int which) {
        							}
        						});
        						new StringBuilder("usrname = ").append(usernameEditText.getText().toString()).append(" password = ")
        								.append(enteredPassword);
        						GlobalVariables.logDebug();
        					} else if (GlobalVariables.getEffectiveLanguageMode() == 0) {
        						showAlertDialog("\u0e25\u0e07\u0e0a\u0e37\u0e48\u0e2d\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27!",
        								t1cMessage);
        					} else {
        						showAlertDialog("Login Failed!", "Fail to login : " + t1cMessage);
        						keepCredentials = false;
        					}
        				}
        			} else {
        				// Generic vendors: a null, empty or "null" message becomes an
        				// unknown-error text; known credential codes become a localised
        				// invalid-credentials text; the device-limit code uses the resource text;
        				// the data-error code gets its own text; anything else is shown unchanged.
        				boolean isDeviceLimit;
        				if (message == null) {
        					message = "unknown error, please try again later";
        					isDeviceLimit = false;
        				} else if (message.contains("USERUserLoginIncorrectUsernameOrPassword")) {
        					if (GlobalVariables.getEffectiveLanguageMode() == 0) {
        						message = "\u0e0a\u0e37\u0e48\u0e2d\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e2b\u0e23\u0e37\u0e2d\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07";
        					} else {
        						message = "Username or password is invalid";
        					}
        					isDeviceLimit = false;
        				} else if (message.contains("USERUserLoginStartDataPasswordError")
        						|| message.contains("USERUserLoginStartDataHashPasswordError")) {
        					if (GlobalVariables.getEffectiveLanguageMode() == 0) {
        						message = "\u0e0a\u0e37\u0e48\u0e2d\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e2b\u0e23\u0e37\u0e2d\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07";
        					} else {
        						message = "Username or password is invalid";
        					}
        					isDeviceLimit = false;
        				} else if (message.contains("USERUserLoginStartErrorDeviceLimit")) {
        					message = ActivityCompat21.a.b(R.string.devicelimit_alert);
        					isDeviceLimit = true;
        				} else if ("".equals(message) || "null".equals(message)) {
        					message = "unknown error, please try again later";
        					isDeviceLimit = false;
        				} else if (message.contains("USERUserLoginStartDataError")) {
        					if (GlobalVariables.getEffectiveLanguageMode() == 0) {
        						message = "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01\u0e0a\u0e37\u0e48\u0e2d\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e41\u0e25\u0e30\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19\u0e43\u0e2b\u0e49\u0e04\u0e23\u0e1a\u0e16\u0e49\u0e27\u0e19\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e40\u0e02\u0e49\u0e32\u0e2a\u0e39\u0e48\u0e23\u0e30\u0e1a\u0e1a";
        					} else {
        						message = "Please fill in username to request a new password.";
        					}
        					isDeviceLimit = false;
        				} else {
        					isDeviceLimit = false;
        				}

        				if (isDeviceLimit) {
        					showAlertDialog("Facebook Login Failed!", message, new DialogInterface.OnClickListener() {
        						@Override
        						public void onClick(DialogInterface dialog, int which) {
        						}
        					});
        					new StringBuilder("usrname = ").append(usernameEditText.getText().toString()).append(" password = ")
        							.append(passwordEditText.getText().toString());
        					GlobalVariables.logDebug();
        				} else if (GlobalVariables.getEffectiveLanguageMode() == 0) {
        					showAlertDialog("\u0e25\u0e07\u0e0a\u0e37\u0e48\u0e2d\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27!",
        							message);
        				} else {
        					showAlertDialog("Login Failed!", "Fail to login : " + message);
        				}
        			}
        		} else {
        			showAlertDialog("Login Failed!", "Fail to login : cannot connect server");
        		}

        		// Unless account creation is in progress, the password is cleared, the username
        		// only when it is a device-generated mebuser- name, and both fields regain
        		// textColor after possibly being transparent.
        		if (!keepCredentials) {
        			if (usernameEditText.getText().toString().startsWith("mebuser-")) {
        				usernameEditText.setText("");
        			}
        			passwordEditText.setText("");

        			LogD("AskbookandroidActivity", "set font back");
        			usernameEditText.setTextColor(textColor);
        			passwordEditText.setTextColor(textColor);
        		}
        	}
		} else if (taskName.startsWith("getUserInfo")) {
			GlobalVariables.logVerbose();
			// Also reached for getUserInfoFB and getUserInfoLINE; the profile is loaded when
			// missing because its fields are set below.
			if (GlobalVariables.userProfile == null) {
				GlobalVariables.loadUserProfile(this);
			}
			if (success) {
				try {
					JSONObject data = jsonObjRecv.getJSONObject("data");
					String userIdStr = data.getString("user_id");
					if (userIdStr == null) {
						userIdStr = "0";
					}
					String userType = data.getString("user_type");
					if (userType == null) {
						userType = "1";
					}
					String usernameStr = data.getString("username");
					String username;
					if (usernameStr == null) {
						username = "unknown";
					} else {
						username = usernameStr.trim().toLowerCase();
					}
					String displayName = data.getString("display_name");
					if (displayName == null) {
						displayName = "unknown";
					}
					String firstname = data.getString("user_firstname");
					if (firstname == null) {
						firstname = "firstname";
					}
					String lastname = data.getString("user_lastname");
					if (lastname == null) {
						lastname = "lastname";
					}
					String genderStr = data.getString("user_gender");
					int gender;
					// A genderStr of the text null gives 1; other values go through parseInt, so
					// "2" gives 2.
					if (genderStr != null && !"null".equals(genderStr)) {
						LogD("AskbookandroidActivity", "genderStr = " + genderStr);
						gender = Integer.parseInt(genderStr);
					} else {
						gender = 1;
					}
					String birthday = data.getString("user_birthday");
					if (birthday == null) {
						birthday = "1970-01-01";
					}
					String email = data.getString("email");
					if (email == null) {
						email = "email";
					}
					String theOneEmail = data.optString("t1c_email", null);
					boolean isFacebookMatched;
					// facebook_id counts as matched only when it is the text yes; absent or any
					// other value gives false.
					if (data.optString("facebook_id", "no").equals("yes")) {
						isFacebookMatched = true;
					} else {
						isFacebookMatched = false;
					}
					boolean isLineMatched = data.optInt("is_line_match") == 1;
					// For vendor NIP the display name replaces the first name, with the username
					// as fallback.
					if ("NIP".equals(AppConfig.vendorCode)) {
						firstname = data.getString("display_name");
						if (firstname == null) {
							firstname = username;
						}
					}
					LogD("AskbookandroidActivity", "userIdStr = " + userIdStr);
					String encUserId;
					// Encoding must mirror the decoding in onCreate's auto sign-in. With
					// Base64.DEFAULT, user id 123 becomes MTIz followed by a newline, which
					// decodes back to 123.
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
					LogD("AskbookandroidActivity", "encUserId = " + encUserId);

					// The Facebook reply stores the encrypted facebookToken and marks
					// isFacebookMatched, updating the user's row or inserting one.
					if (taskName.startsWith("getUserInfoFB")) {
						GlobalVariables.userProfile.setUserName(username);
						String encToken = ActivityCompat21.a.c(facebookToken);
						SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
						Cursor cur = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{ username });
						if (cur.moveToFirst()) {
							LogD("AskbookandroidActivity", "rows = " + cur.getCount());
							cur.close();
							db.close();
							db = GlobalVariables.dbHelper.getWritableDatabase();
							db.execSQL("UPDATE users SET enc_token = ?, isFacebookMatched = \"1\" WHERE user_name = ?;",
									new Object[]{ encToken, username });
							db.close();
						} else {
							cur.close();
							db.close();
							LogD("AskbookandroidActivity", "username not found");
							db = GlobalVariables.dbHelper.getWritableDatabase();
							db.execSQL("INSERT INTO users (user_name,enc_token,isFacebookMatched) VALUES (?,?,\"1\")",
									new Object[]{ username, encToken });
							db.close();
						}
					} else if (taskName.startsWith("getUserInfoLINE")) {
						// Same pattern for LINE, using lineToken and the is_line_match column.
						GlobalVariables.userProfile.setUserName(username);
						String encToken = ActivityCompat21.a.c(lineToken);
						SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
						Cursor cur = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{ username });
						if (cur.moveToFirst()) {
							LogD("AskbookandroidActivity", "rows = " + cur.getCount());
							cur.close();
							db.close();
							db = GlobalVariables.dbHelper.getWritableDatabase();
							db.execSQL("UPDATE users SET enc_token = ?, is_line_match = \"1\" WHERE user_name = ?;",
									new Object[]{ encToken, username });
							db.close();
						} else {
							cur.close();
							db.close();
							LogD("AskbookandroidActivity", "username not found");
							db = GlobalVariables.dbHelper.getWritableDatabase();
							db.execSQL("INSERT INTO users (user_name,enc_token,is_line_match) VALUES (?,?,\"1\")",
									new Object[]{ username, encToken });
							db.close();
						}
					} else if (taskName.startsWith("getUserInfoOne") || AppConfig.isAskOrOneCode) {
						// Reached for the getUserInfoOne prefix or, on AppConfig.isAskOrOneCode
						// builds, for any other getUserInfo reply; Facebook and LINE replies were
						// taken above. Columns join only for a present email or customer id, e.g.
						// an existing row with both gets SET enc_token = ?, the_one_email = ?,
						// the_one_customer_mobile_id = ? WHERE user_name = ?.
						GlobalVariables.userProfile.setUserName(username);
						GlobalVariables.userProfile.author = theOneEmail;
						new StringBuilder("getUserInfoOne token ").append(GlobalVariables.userProfile.filePath);
						GlobalVariables.logInfo();
						String encToken = ActivityCompat21.a.c(GlobalVariables.userProfile.getFilePath());
						new StringBuilder("getUserInfoOne token ").append(ActivityCompat21.a.d(encToken));
						GlobalVariables.logTrace();
						SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
						Cursor cur = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{ username });
						// An email given as the text null, in any case, counts as absent.
						boolean hasTheOneEmail = theOneEmail != null && !"null".equalsIgnoreCase(theOneEmail);
						String statement;
						ArrayList<Object> bindArgs = new ArrayList<Object>();
						if (cur.moveToFirst()) {
							LogD("AskbookandroidActivity", "rows = " + cur.getCount());
							statement = "UPDATE users SET enc_token = ?";
							bindArgs.add(encToken);
							if (hasTheOneEmail) {
								statement += ", the_one_email = ?";
								bindArgs.add(theOneEmail);
							}
							if (GlobalVariables.userProfile.getUrl() != null) {
								statement += ", the_one_customer_mobile_id = ?";
								bindArgs.add(GlobalVariables.userProfile.getUrl());
							}
							statement += " WHERE user_name = ?;";
							bindArgs.add(username);
						} else {
							LogD("AskbookandroidActivity", "username not found");
							String columns = "user_name,enc_token";
							String values = "?,?";
							bindArgs.add(username);
							bindArgs.add(encToken);
							if (hasTheOneEmail) {
								columns += ",the_one_email";
								values += ",?";
								bindArgs.add(theOneEmail);
							}
							if (GlobalVariables.userProfile.getUrl() != null) {
								columns += ",the_one_customer_mobile_id";
								values += ",?";
								bindArgs.add(GlobalVariables.userProfile.getUrl());
							}
							statement = "INSERT INTO users (" + columns + ") VALUES (" + values + ")";
						}
						cur.close();
						db.close();
						db = GlobalVariables.dbHelper.getWritableDatabase();
						db.execSQL(statement, bindArgs.toArray());
						db.close();
					}

					// Drop rows left with the previous token under another name and make sure the user has a row
					SQLiteDatabase writableDb = GlobalVariables.dbHelper.getWritableDatabase();
					// When no row pairs this username with the current encrypted token, rows
					// holding the token computed here before setUserName are removed, and a row is
					// inserted if the username has none, so the update below has a row to change.
					String previousEncToken = ActivityCompat21.a.c(GlobalVariables.userProfile.getFilePath());
					GlobalVariables.userProfile.setUserName(username);
					String encToken = ActivityCompat21.a.c(GlobalVariables.userProfile.getFilePath());
					try {
						Cursor cur = writableDb.rawQuery("SELECT * FROM users WHERE user_name = ? AND enc_token = ?",
								new String[]{ username, encToken });
						if (cur.moveToFirst()) {
							cur.close();
						} else {
							cur.close();
							writableDb.execSQL("DELETE FROM users WHERE enc_token = ?;", new Object[]{ previousEncToken });
							new StringBuilder("DELETE FROM users WHERE enc_token = \"").append(previousEncToken).append("\";");
							GlobalVariables.logTrace();
							Cursor userCur = writableDb.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{ username });
							if (userCur.moveToFirst()) {
								userCur.close();
							} else {
								userCur.close();
								writableDb.execSQL("INSERT INTO users (user_name,enc_token,language_mode) VALUES (?,?,?)",
										new Object[]{ username, encToken, String.valueOf(GlobalVariables.getEffectiveLanguageMode()) });
								new StringBuilder("INSERT INTO users (user_name,enc_token,language_mode) VALUES (\"")
										.append(username).append("\",\"").append(encToken).append("\",\"")
										.append(GlobalVariables.getEffectiveLanguageMode()).append("\")");
								GlobalVariables.logTrace();
							}
						}
					} catch (SQLiteException e) {
						e.printStackTrace();
					}
					// One update writes the server's profile fields into the user's row; matching
					// uses the lower-cased username, which already holds for names taken from the
					// reply.
					ContentValues values = new ContentValues();
					values.put("enc_user_id", encUserId);
					values.put("firstname", firstname);
					values.put("lastname", lastname);
					values.put("display_name", displayName);
					values.put("gender", gender);
					values.put("email", email);
					values.put("birthday", birthday);
					values.put("isFacebookMatched", isFacebookMatched ? "1" : "0");
					values.put("is_line_match", isLineMatched ? "1" : "0");
					values.put("language_mode", GlobalVariables.getEffectiveLanguageMode());
					values.put("enc_token", encToken);
					values.put("userType", userType);
					if (theOneEmail != null) {
						values.put("the_one_email", theOneEmail);
					}
					if (GlobalVariables.userProfile.getUrl() != null) {
						values.put("the_one_customer_mobile_id", GlobalVariables.userProfile.getUrl());
					}
					LogD("AskbookandroidActivity", "rowAffected = "
							+ writableDb.update("users", values, "user_name=?", new String[]{ username.toLowerCase() }));
					writableDb.close();
					// Reloads the language mode after language_mode has been written for this
					// user.
					GlobalVariables.loadLanguageMode();

					// Reader settings come from the first row in cursor order with a non-empty
					// enc_token: useRightHand, colorMode and the analytics flag are copied into
					// the profile and tracker.
					SQLiteDatabase readableDb = GlobalVariables.dbHelper.getReadableDatabase();
					Cursor settingsCursor = readableDb.rawQuery("SELECT * FROM users", null);
					if (settingsCursor.moveToFirst()) {
						for (int row = 0; row < settingsCursor.getCount(); row++) {
							String rowEncToken = settingsCursor.getString(settingsCursor.getColumnIndex("enc_token"));
							if (rowEncToken != null && rowEncToken.length() != 0) {
								LogD("AskbookandroidActivity", "rows = " + settingsCursor.getCount());
								String rowInfo = settingsCursor.getString(settingsCursor.getColumnIndex("user_name")) + ","
										+ settingsCursor.getString(settingsCursor.getColumnIndex("enc_user_id")) + ","
										+ settingsCursor.getString(settingsCursor.getColumnIndex("enc_token")) + ",fstname="
										+ settingsCursor.getString(settingsCursor.getColumnIndex("firstname")) + ",last="
										+ settingsCursor.getString(settingsCursor.getColumnIndex("lastname"));
								LogD("AskbookandroidActivity", "FOO = " + rowInfo);
								int useRightHand = settingsCursor.getInt(settingsCursor.getColumnIndex("useRightHand"));
								settingsCursor.getInt(settingsCursor.getColumnIndex("orientLock"));
								String colorMode = settingsCursor.getString(settingsCursor.getColumnIndex("colorMode"));
								GlobalVariables.userProfile.setPageCount(useRightHand);
								GlobalVariables.userProfile.setMode(colorMode);
								boolean allowAnalytics = settingsCursor.getInt(settingsCursor.getColumnIndex("allow_google_analytics")) == 1;
								AnalyticsTracker.getInstance().setEnabled(allowAnalytics);
								break;
							}
							settingsCursor.moveToNext();
						}
					}
					settingsCursor.close();
					readableDb.close();

					// The session is reset only when the server's user id differs from the one in
					// the profile, e.g. a previous id 5 against a new id 7.
					if (!userIdStr.equals(GlobalVariables.userProfile.getUserId())) {
						GlobalVariables.resetSession();
					}
					GlobalVariables.userProfile.setUserId(userIdStr);
					GlobalVariables.userProfile.setUserName(username);
					GlobalVariables.userProfile.setDisplayName(displayName);
					GlobalVariables.userProfile.setCoverPath(firstname);
					GlobalVariables.userProfile.setDescription(lastname);
					GlobalVariables.userProfile.setCategory(gender);
					GlobalVariables.userProfile.setThumbnail(birthday);
					GlobalVariables.userProfile.setSku(email);
					GlobalVariables.userProfile.setPurchased(isFacebookMatched);
					// userType falls back to 1 above and goes through parseInt here.
					GlobalVariables.userProfile.setOrder(Integer.parseInt(userType));
					GlobalVariables.userProfile.setAuthor(theOneEmail);
					// The dialog is dismissed before finishLogin, which normally finishes this
					// activity.
					dismissLoadingDialog();
					finishLogin();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				dismissLoadingDialog();

	        	// A reply that never parsed gives the connection-error dialog; a parsed failure
	        	// shows the server message.
	        	if (jsonObjRecv == null) {
	        		showAlertDialog("Connection Error!", "There is a connection error. Cannot connect server");
	        	} else
	        		showAlertDialog("Login Failed!", "Fail to login : " + message);

				LogD("AskbookandroidActivity", "set font back");
				usernameEditText.setTextColor(textColor);
	            passwordEditText.setTextColor(textColor);

	            if (usernameEditText.getText().toString().startsWith("mebuser-")) {
	    			usernameEditText.setText("");
	    		}
	            passwordEditText.setText("");
			}
		} else if (taskName.startsWith("requestNewPassword")){
			// Each outcome maps to a fixed message; the dialog opened by requestNewPassword is
			// dismissed after all of them.
			if (result != null && result!= "") {
        		if ( success ) {
        			showAlertMessage("\u0e40\u0e23\u0e32\u0e2a\u0e48\u0e07\u0e2d\u0e35\u0e40\u0e21\u0e25\u0e4c\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e23\u0e35\u0e40\u0e0b\u0e47\u0e15\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19\u0e44\u0e1b\u0e17\u0e35\u0e48\u0e2d\u0e35\u0e40\u0e21\u0e25\u0e4c\u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e41\u0e25\u0e49\u0e27");
        		} else if (message.contains("USERReqNewPassNoHaveUser")) {
        			showAlertMessage("\u0e44\u0e21\u0e48\u0e1e\u0e1a user \u0e19\u0e35\u0e49\u0e43\u0e19\u0e23\u0e30\u0e1a\u0e1a");
        		} else if (message.contains("USERReqNewPassCanNotSendEmail")
            			|| message.contains("USERReqNewPassEmailUnAvailable")
            			|| message.contains("USERReqNewPassNoEmail")) {

            		showAlertMessage("\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2a\u0e48\u0e07\u0e2d\u0e35\u0e40\u0e21\u0e25\u0e44\u0e1b\u0e17\u0e35\u0e48 user \u0e19\u0e35\u0e49\u0e44\u0e14\u0e49");
            	} else {
            		showAlertDialog("Error",
            				"\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2a\u0e48\u0e07\u0e2d\u0e35\u0e40\u0e21\u0e25\u0e44\u0e1b\u0e17\u0e35\u0e48 user \u0e19\u0e35\u0e49\u0e44\u0e14\u0e49 ("+message+")\n\n"
        					+ "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e40\u0e23\u0e32");
            	}
        	} else {
        		showAlertDialog("Connection Error!", "There is a connection error. Cannot connect server");
        	}
			dismissLoadingDialog();
		} else if (taskName == "createUser"){
			dismissLoadingDialog();
			// With facebookSignupPending, success retries Facebook login and an existing-user
			// reply opens CreateUserActivity without waiting for a result; other failures show
			// nothing.
			if (facebookSignupPending) {
				if ( success ) {
					loginWithFacebook();

				} else if ( message.contains("USERCreUserAlreadyHaveUser") ) {

					Intent intent = new Intent(this, CreateUserActivity.class);
					intent.putExtra("is_facebook_login", true);
					startActivity(intent);
				}
			} else {
				if ( success ) {

	    			// Device accounts reach here from createUnregisteredAccount: creation or an
	    			// existing-user reply both sign in with the credentials left in the fields.
	    			loginWithUsername();

				} else if ( message.contains("USERCreUserAlreadyHaveUser") ) {

					// account already exists, sign in with it
					loginWithUsername();
				} else {
					showAlertMessage("Unknow error please try again : " + message);
				}
			}
		} else if (taskName.startsWith("createUserWithTheOneData/")){
			dismissLoadingDialog();
			if ( success ) {
				loginWithUsername();

			} else {
				// The task name carries The 1 Card data after the "createUserWithTheOneData/" prefix

				JSONObject dataJsonObj = null;
				String password = null;

				try {
					// 25 is the length of the prefix createUserWithTheOneData/, so the rest is the
					// data JSON: createUserWithTheOneData/{"a":1} yields {"a":1}.
					String data_str = taskName.substring(25);
					dataJsonObj = new JSONObject(data_str);
					password = passwordEditText.getText().toString();
				} catch (Exception e) {
					e.printStackTrace();
					dataJsonObj = null;
					password = null;
				}

				// Unparsable data clears and restores the fields and shows an alert; otherwise a
				// dialog lets the user open registration prefilled with the data and the entered
				// password.
				if(dataJsonObj == null){
					usernameEditText.setText("");
					passwordEditText.setText("");

					//set font back from transparent
					usernameEditText.setTextColor(textColor);
					passwordEditText.setTextColor(textColor);
					showAlertMessage("\u0e0a\u0e37\u0e48\u0e2d\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e2b\u0e23\u0e37\u0e2d\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07");
				}else{
					final JSONObject theOneData = dataJsonObj;
					final String theOnePassword = password;
					final AskbookandroidActivity activity = this;
					showAlertDialog(null,
							"The 1 Card \u0e41\u0e2d\u0e04\u0e40\u0e04\u0e32\u0e17\u0e4c\u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e44\u0e21\u0e48\u0e40\u0e04\u0e22\u0e43\u0e0a\u0e49\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e01\u0e31\u0e1a meb \u0e41\u0e2d\u0e04\u0e40\u0e04\u0e32\u0e17\u0e4c\n"
							+"\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e2a\u0e23\u0e49\u0e32\u0e07 meb \u0e41\u0e2d\u0e04\u0e40\u0e04\u0e32\u0e17\u0e4c\u0e43\u0e2b\u0e21\u0e48\u0e14\u0e49\u0e27\u0e22 The 1 Card \u0e41\u0e2d\u0e04\u0e40\u0e04\u0e32\u0e17\u0e4c\u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e43\u0e0a\u0e48\u0e44\u0e2b\u0e21?",
							"\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01",
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									activity.openCreateUserWithOneData(theOneData,theOnePassword);
								}
							},
							null,
							null,
							"\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01",
							null);
				}
			}
		} else if (taskName.startsWith("userSetPushDeviceToken/")){
			// The device token is recovered from the task name built in userSetPushDeviceToken.
			String deviceTokenReceived = taskName.replace("userSetPushDeviceToken/", "");
			SQLiteDatabase db;

			// Save push device token value on user's account data.
			String username = GlobalVariables.userProfile.getUserName();

			// A rejected token is stored as empty text; since empty text never equals a real
			// token, a later finishLogin can send the token again.
			if ( !success ) {
				// Store an empty token when the server did not accept it
				deviceTokenReceived = "";
			}

			db = GlobalVariables.dbHelper.getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{ username });

			// The row and userProfile.note change only when this user has a row; without one
			// nothing is saved.
			if (cur.moveToFirst()) {
				LogD("AskbookandroidActivity", "rows = " + cur.getCount() );

				cur.close();
				db.close();

				db = GlobalVariables.dbHelper.getWritableDatabase();
				db.execSQL("UPDATE users SET device_token = ?, language_mode = ? WHERE user_name = ?;",
						new Object[]{ deviceTokenReceived, String.valueOf(GlobalVariables.getEffectiveLanguageMode()), username });
				db.close();
				// store locally, to prevent multiple saves for the same user
				GlobalVariables.userProfile.setNote(deviceTokenReceived);

				if (success){
					// flag that the push token is saved on the server
					ActivityCompat21.a.a(this, true);
				}
				GlobalVariables.logVerbose();
			} else {
				cur.close();
				db.close();
			}

		}

		// The parent's handler runs after every branch, for every task name.
		super.getASKAsyncTaskFinishedResponseString(taskName, result);
	}

	public final void loginWithFacebook() {
		GlobalVariables.logInfo();
		// The flag is cleared as soon as FacebookManager.loginWithFacebook returns, so it only
		// blocks calls that arrive while that call is running.
		if (facebookLoginInProgress) {
			return;
		}
		if (!checkInternetConnection()) {
			if (AppConfig.isEinkReader) {
				showConnectingInternetDialog(new Runnable() {

					@Override
					public void run() {
						loginWithFacebook();
					}
				});
			} else {
				if ("NIP".equals(AppConfig.vendorCode)) {
					showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
				} else {
					showAlertMessage("No internet connection. Cannot login");
				}
			}
		} else {
			facebookLoginInProgress = true;
			showLoadingDialog(AppConfig.appName, "Connecting to facebook...", true, false);
			// A false return means no login flow was started, so the dialog is closed; otherwise
			// it stays up for the reply.
			if (!FacebookManager.loginWithFacebook(this, uiLifecycleHelper)){
				dismissLoadingDialog();
			}
			facebookLoginInProgress = false;
		}
	}
	public final void loginWithUsername() {
		// Offline outside e-ink, the fields are reset the same way as after a failed login.
		if (!checkInternetConnection()) {
			if (AppConfig.isEinkReader) {
				showConnectingInternetDialog(new Runnable() {

					@Override
					public void run() {
						loginWithUsername();
					}
				});
			} else {
				if ("NIP".equals(AppConfig.vendorCode)) {
					showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
				} else {
					showAlertMessage("No internet connection. Cannot login");
				}

				LogD("AskbookandroidActivity", "set font back");
				usernameEditText.setTextColor(textColor);
	            passwordEditText.setTextColor(textColor);

	            if (usernameEditText.getText().toString().startsWith("mebuser-")) {
	            	usernameEditText.setText("");
	    		}
	            passwordEditText.setText("");
			}
		} else {
			final AskbookandroidActivity activity = this;
			// onPreExecute shows a connecting dialog; dispatchResult dismisses it before handing
			// the result to the parent's dispatchResult, so a dialog opened during that parent
			// call stays up.
			new ServerCheckTask(){
                @Override
                protected void onServerValid(){
                	activity.showLoadingDialog(AppConfig.appName, "Logging in...Please wait.", true, false);

                	// The credentials are read when the server check succeeds, not when the button
                	// was pressed.
                	String username = GlobalVariables.cleanText(activity.usernameEditText.getText().toString());
                	String passwordText = activity.passwordEditText.getText().toString();

                	activity.LogD("AskbookandroidActivity", "Username is:'" + username + "'");
                	activity.LogD("AskbookandroidActivity", "Password entered: " + (passwordText.length() > 0));

    	            Controller.getInstance().state.setBusy(true);

                	// During a Facebook signup the pending credentials are used instead of the
                	// text fields.
                	if (activity.facebookSignupPending) {
                		activity.doUserLogin(activity.pendingUsername, activity.pendingPassword);
                	} else {
                		activity.doUserLogin(username, passwordText);
                	}
                }

                @Override
                protected void onServerInvalid(){
                	activity.showAlertMessage("Unable to connect to server. Cannot login");

                	activity.LogD("AskbookandroidActivity", "set font back");
                	activity.usernameEditText.setTextColor(activity.textColor);
                	activity.passwordEditText.setTextColor(activity.textColor);

		            if (activity.usernameEditText.getText().toString().startsWith("mebuser-")) {
		    			activity.usernameEditText.setText("");
		    		}
		            activity.passwordEditText.setText("");
                }

        		@Override
        		protected void dispatchResult(Boolean result){
        			activity.dismissLoadingDialog();
        			super.dispatchResult(result);
        		}

        		@Override
        		protected void onPostExecute(Object result){
        			dispatchResult((Boolean) result);
        		}

        		@Override
        		protected void onPreExecute(){
        			super.onPreExecute();

        			activity.showLoadingDialog("Connecting", "Connecting to Server...");
        		}
            }.execute();
		}
	}
	/**
	 * Checks if device has internet connection and attempts to contact server.
	 * Then creates username and password (internally) from the device UUID and signs in with them.
	 */
	public final void loginWithDeviceId(){
		// Offline, only an alert is shown; this path has no e-ink retry.
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection. Cannot login");
			}
		} else {
			final AskbookandroidActivity activity = this;

			new ServerCheckTask(){
                @Override
                protected void onServerValid(){
                	activity.showLoadingDialog(AppConfig.appName, "Logging in...Please wait.", true, false);
        			UUID uuid = GlobalVariables.deviceUuid = GlobalVariables.getDeviceUuid(activity);
        			MD5 mdig2 = new MD5();
        			try {
        				mdig2.a(uuid.toString(), null);
        			} catch (UnsupportedEncodingException e) {
        				e.printStackTrace();
        			}
        			String encDeviceUuid = mdig2.b();
        			activity.LogD("AskbookandroidActivity","encDeviceUuid = " + encDeviceUuid);
        			// "mebuser-" is 8 characters, so cutting to 32 keeps the first 24 characters
        			// of the device digest; that digest must therefore be at least 24 characters
        			// long or substring throws.
        			String usernameDeviceGenerated = "mebuser-" + encDeviceUuid;
        			usernameDeviceGenerated = usernameDeviceGenerated.substring(0,32);
        			activity.LogD("AskbookandroidActivity","subGenUsername = " + usernameDeviceGenerated);

        			MD5 md51 = new MD5();
        			try {
        				// The password digest is computed from the generated username wrapped in
        				// fixed text and cut to 32 characters, so while getDeviceUuid returns the
        				// same UUID, the device yields the same username and password and a repeat
        				// attempt reaches the account created the first time.
        				md51.a("pwd" + usernameDeviceGenerated + "android", null);
        			} catch (UnsupportedEncodingException e) {
        				e.printStackTrace();
        			}
        			String hashPasswordDeviceGenerated = md51.b();
        			hashPasswordDeviceGenerated = hashPasswordDeviceGenerated.substring(0,32);

        			// Creation and sign-in continue through the createUser reply.
        			activity.createUnregisteredAccount(usernameDeviceGenerated, hashPasswordDeviceGenerated);
                }

                @Override
                protected void onServerInvalid(){
                	activity.showAlertMessage("Unable to connect to server. Cannot login");
                }

        		@Override
        		protected void dispatchResult(Boolean result){
        			activity.dismissLoadingDialog();
        			super.dispatchResult(result);
        		}

        		@Override
        		protected void onPostExecute(Object result){
        			dispatchResult((Boolean) result);
        		}

        		@Override
        		protected void onPreExecute(){
        			super.onPreExecute();

        			activity.showLoadingDialog("Connecting", "Connecting to Server...");
        		}
            }.execute();
		}
	}

	public final void finishLogin(){
		GlobalVariables.logInfo();

		// Without a profile nothing happens beyond the alert.
		if ( GlobalVariables.userProfile == null ) {
			showAlertDialog("Login Failed!", "Cannot get user info");
			return;
		}

		// GCM Registration ID
		// If registration is not already done, register for GCM
		if ( AppConfig.enablePushNotification ) {
			// Any exception in the push block is printed and ignored, so login continues without
			// push setup.
			try {
				GlobalVariables.logDebug();
				ActivityCompat21.a.b(this);

				GlobalVariables.logDebug();
				ActivityCompat21.a.c(this);

				GlobalVariables.logDebug();
				GlobalVariables.logDebug();

				// Get the device token currently stored locally
				String deviceToken = ActivityCompat21.a.f(this);
				new StringBuilder("--------------- 5 regId: ").append(deviceToken);
				GlobalVariables.logDebug();

				// With no stored device token, ActivityCompat21.a.j and ActivityCompat21.a.a are
				// called with the sender id list instead of sending a token.
				if (deviceToken == null || deviceToken.equals("")) {
					new StringBuilder("--------------- 6 regId = '").append(deviceToken).append("'");
					GlobalVariables.logDebug();

					final String[] senderIds = new String[]{"YOUR_GCM_SENDER_ID"};

					ActivityCompat21.a.j(this);
					ActivityCompat21.a.a(this, senderIds);
				} else {
					GlobalVariables.logDebug();
					SharedPreferences globalPrefs = ActivityCompat21.a.l(this);
					// An onServer flag counts only until onServerExpirationTime; with the default
					// -1 any current time is later, so a flag stored without an expiry time is
					// treated as not registered.
					boolean isRegisteredOnServer = globalPrefs.getBoolean("onServer", false);
					Log.v("GCMRegistrar", "Is registered on server: " + isRegisteredOnServer);
					if ( isRegisteredOnServer ){
						long expirationTime = globalPrefs.getLong("onServerExpirationTime", -1L);
						if ( System.currentTimeMillis() > expirationTime ) {
							// Flag no longer valid, the token is sent again
							Log.v("GCMRegistrar", "flag expired on: " + new Timestamp(expirationTime));
							isRegisteredOnServer = false;
						}
					}

					// The token is sent only when not registered and different from
					// userProfile.note.
					if (!isRegisteredOnServer && !deviceToken.equals(GlobalVariables.userProfile.note) ) {
						userSetPushDeviceToken(deviceToken);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Device-generated accounts are recognised by the mebuser- prefix.
		if (GlobalVariables.userProfile.getUserName().startsWith("mebuser-")) {
			GlobalVariables.isMebUser = true;
		} else {
			GlobalVariables.isMebUser = false;
		}
		GlobalVariables.isStoreAsList();


		// Started with the fromStore extra, the activity returns RESULT_OK to its caller;
		// otherwise it opens MainTabViewActivity, forwarding notification_message, and finishes.
		if (getIntent().getExtras()!= null && getIntent().getExtras().getBoolean("fromStore")) {
			setResult(RESULT_OK, new Intent());
			finish();
		} else {
			Intent intenth1 = new Intent(this, MainTabViewActivity.class);
			intenth1.putExtra("notification_message", getIntent().getStringExtra("notification_message"));

			startActivityForResult(intenth1, 0);

			statusTextView.setVisibility(View.INVISIBLE);
			statusTextView.setText("");

			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		GlobalVariables.logInfo();

		// commit() writes synchronously, so the language mode is stored before the activity can be
		// stopped.
		SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("languageMode", GlobalVariables.getEffectiveLanguageMode());

        editor.commit();
	}
	@Override
	public void onBackPressed() {
		// When opened from the store, Back signs in with the device account instead of leaving.
		if (getIntent().getExtras()!= null && getIntent().getExtras().getBoolean("fromStore")) {
			loginWithDeviceId();
		} else {
			super.onBackPressed();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

		GlobalVariables.logInfo();
		// GlobalVariables.dbHelper is shared static state, so this closes it for every user of
		// that field.
		if (GlobalVariables.dbHelper != null){
			GlobalVariables.dbHelper.close();
		}

		uiLifecycleHelper.onDestroy();
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        new StringBuilder("onActivityResult ").append(requestCode).append(" ").append(resultCode);
        GlobalVariables.logInfo();
        // Request code 64206 results go to the Facebook helper; all other codes come from the
        // registration, web and store activities started here.
        if (requestCode == 64206) {
	        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);

	        if (resultCode == Activity.RESULT_OK) {
	        	Session session = Session.getActiveSession();
	        	new StringBuilder("onActivityResult Session = ").append(session);
	        	GlobalVariables.logInfo();
	        	if (session != null) {
	        		List<String> permissions = session.getPermissions();
	        		// Missing permissions trigger a new permission request and the method returns,
	        		// leaving onAccessTokenReady for a later result.
	        		if (!FacebookManager.isSubsetOf(facebookPermissions, permissions)) {
	        			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, facebookPermissions);
	        			try {
	        				session.requestNewPublishPermissions(newPermissionsRequest);
	        			} catch (Exception e) {
	        				e.printStackTrace();

							// A pending permission request is left alone; any other failure closes the session.
							if (!e.getMessage().contains("request new permissions for a session that has a pending request.")){
								Session.getActiveSession().closeAndClearTokenInformation();
								Session.setActiveSession(null);

								showAlertMessage("Facebook connection error, please try again later.");
							}
	        				dismissLoadingDialog();
	        			}

	        			return;
	        		}
	        	}
	        } else {
	        	dismissLoadingDialog();
	        }

	    	// Once an access token exists, FacebookManager.onAccessTokenReady takes the login
	    	// forward.
	    	if (FacebookManager.getAccessToken() != null) {
	    		FacebookManager.onAccessTokenReady(this, FacebookManager.getAccessToken());
	    	}
        } else if ( resultCode == Activity.RESULT_OK ) {
        	// Is the login from the registration or facebook process
			boolean needFbLogin = data.getBooleanExtra("is_facebook_registration", false);
			// Registration activities report in extras whether Facebook or LINE login should
			// follow; otherwise the returned username and password go straight to doUserLogin.
			boolean needLineLogin = data.getBooleanExtra("isLineRegistration", false);

			// Credentials will be used in doUserLogin().
			String usernameFromReg = data.getStringExtra("username");
			String passwordFromReg = data.getStringExtra("password");

			new StringBuilder("onActivityResult usernameFromReg '").append(usernameFromReg).append("' passwordFromReg '")
					.append(passwordFromReg).append("'");
			GlobalVariables.logTrace();

			// For a Facebook registration the text fields are left untouched.
			if (!needFbLogin) {
				usernameEditText.setText(usernameFromReg);
				passwordEditText.setText(passwordFromReg);
			}

		    showLoadingDialog(AppConfig.appName, "Logging in...Please wait.", true, false);

		    new StringBuilder("onActivityResult needFbLogin ").append(needFbLogin);
		    GlobalVariables.logInfo();
		    if (needFbLogin) {
		    	FacebookManager.loginWithFacebook(this, uiLifecycleHelper);
		    } else if (needLineLogin) {
		    	loginWithLine();
		    } else {
		    	doUserLogin(usernameFromReg, passwordFromReg);
		    }
	    } else {
			//close the opened progressbar if activity for result was cancelled
	    	dismissLoadingDialog();
	    }
	}


	/**
	 * Facebook session token from the userLoginStartFB reply, read by the getUserInfoFB reply.
	 */
	private String facebookToken = null;
	/**
	 * True only while FacebookManager.loginWithFacebook runs inside loginWithFacebook.
	 */
	private boolean facebookLoginInProgress = false;
	/**
	 * LINE session token from the userLoginStartByLine reply, read by the getUserInfoLINE reply.
	 */
	private String lineToken = null;

	@Override
	public void call(Session session, SessionState state, Exception exception) {

    }

	/**
	 * Scale factors stay 1.0 until onCreate computes them; the vendor styling multiplies its sizes
	 * by layoutScale, buttonScale or fontScale.
	 */
	private float baseScale = 1.0f;
	private float layoutScale = 1.0f;
	private float buttonScale = 1.0f;
	private float fontScale = 1.0f;
	/**
	 * True when onCreate left the login form on screen; onStart and onStop start and stop the
	 * analytics session only then.
	 */
	public boolean trackingActive = false;
	public AnalyticsSession appIndexClient;
	/**
	 * Read by loginWithUsername and the createUser reply to switch to the Facebook signup
	 * behaviour.
	 */
	protected boolean facebookSignupPending = false;
}
