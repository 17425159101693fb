/*
 * Builds and runs the login screen for the e-ink build of the reader. On creation it deletes
 * cached JPEG thumbnails, picks a tablet or phone layout, prepares the database and default
 * settings, and then sizes and styles the login controls for the vendor code. It also restores the
 * language mode and wires up the login, Facebook, forgot-password and keyboard actions. Next it
 * scans the users table for the first row holding a non-empty encrypted token and copies that row
 * into the shared GlobalVariables.userProfile. Unless the intent says it came from the my-books
 * option, it then tries to finish login without user input. State is shared through static fields
 * on GlobalVariables and AppConfig, and the Facebook lifecycle helper is created last so it
 * receives the saved instance state.
 */
package com.belroto.meb.eink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.text.InputType;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.AskbookandroidActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.WebViewClientActivity;
import com.belroto.meb.facebook.FacebookManager;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import unnamed.AnalyticsReporter;
import unnamed.AnalyticsSession;
import unnamed.AnalyticsTracker;
import unnamed.AppConfig;
import unnamed.Crypto;
import unnamed.FontUtil;
import unnamed.UserAccount;

/**
 * Login activity for e-ink devices. The views, prefs, textColor, trackingActive and appIndexClient
 * that onCreate assigns are not declared here, so they are inherited from AskbookandroidActivity.
 */
public class EinkAskbookandroidActivity extends AskbookandroidActivity implements Session.StatusCallback, Runnable {

	static {
		String[] PERM = { "user_friends", "public_profile", "email" };
		Arrays.asList(PERM);	
	}
	
	/**
	 * Pixel size of one density-independent unit, from GlobalVariables.dpToPx(1.0f). It stays 1
	 * until onCreate runs.
	 */
	private float baseScale2 = 1;
	/**
	 * Factor that turns the design sizes used below (75, 200, 120 and so on) into pixels. It folds
	 * in the 0.8 tablet shrink, the font width scale and baseScale2. Example: a tablet with dpToPx
	 * of 2 and width scale 1.0 gives 0.8 * 1.0 * 2 = 1.6, so the 200-wide username field becomes
	 * 320 px.
	 */
	private float layoutScale2 = 1;
	/**
	 * Text-size factor for the login and forgot buttons: the small-density font scale times
	 * layoutScale2.
	 */
	private float buttonTextScale = 1;
	/**
	 * Text-size factor for labels, edit fields and radio buttons: the density font scale times
	 * layoutScale2.
	 */
	private float textScale = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Base class setup runs first, before any view or database work in this method.
		super.onCreate(savedInstanceState);
		// Analytics session built with the shared reporter instance and kept in the inherited
		// appIndexClient field.
		appIndexClient = new AnalyticsSession.Builder(this)
		.setReporter(AnalyticsReporter.INSTANCE)
		.build();
		//remove cached .jpg images
		GlobalVariables.deleteFilesByExtensionRecursive(
				new File(AppConfig.storeThumbnailDir),
				".jpg"
				);
		// Only files ending in .jpg are removed, searching subfolders too; any other files in
		// these folders stay.
		GlobalVariables.deleteFilesByExtensionRecursive(
				new File(AppConfig.publisherThumbnailDir),
				".jpg"
				);
		GlobalVariables.deleteFilesByExtensionRecursive(
				new File(AppConfig.bannerAdDir),
				".jpg"
				);
		
		// The layout must be set here, before the findViewById calls below, because those ids are
		// looked up in whichever layout was chosen.
		if (GlobalVariables.isTablet(this)) {
			setContentView(R.layout.einkmaintablet);
		} else {
			setContentView(R.layout.einkmain);
		}
		
		// Database setup runs before the users table is read near the end of onCreate.
		initDatabase();
		
		createNoMediaFiles();
		
		deduplicateUsernames();
		
		clearLegacyUserData();
		
		setStoreViewDefaults();
		
		// Starts from an empty profile; it is filled in only if the auto sign-in scan below finds
		// a row with a token.
		GlobalVariables.userProfile = new UserAccount();
		
		//scale controls for text
		float baseScale = 1;
		// Tablets shrink every layout size to 80 percent through layoutScale2.
		if (GlobalVariables.isTablet(this)) {
			baseScale = 0.8f;
		}
		baseScale2 = GlobalVariables.dpToPx(1.0f, this);
		layoutScale2 = baseScale * (FontUtil.getWidthScale(1.0f, this) * baseScale2);
		buttonTextScale = FontUtil.getSmallDensityScale(1, this) * layoutScale2;
		textScale = FontUtil.getDensityScale(1, this) * layoutScale2;
		//END scale controls for text
		
		try {
			String pkgName = getPackageName();
			PackageManager pm = getPackageManager();
			PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
			if (pkgInfo.versionName != null) {
				String ver = pkgInfo.versionName;
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is only logged; onCreate carries on.
			e.printStackTrace();
		}
		
		// Load saved preferences
		prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		
		// One regular typeface loaded from assets and shared by every styled control below.
		Typeface tf = Typeface.createFromAsset( getAssets(), FontUtil.regularFontPath);

		headerLayout = (RelativeLayout) findViewById(R.id.meb_headerLayout);
    	usernameLabel = (TextView) findViewById(R.id.usernameTextView);
    	passwordLabel = (TextView) findViewById(R.id.passwordTextView);	
    	statusTextView = (TextView) findViewById(R.id.statusTextView);	
    	usernameEditText = (EditText) findViewById(R.id.usernameEditText);
    	usernameEditText.setSingleLine(true);
    	passwordEditText = (EditText) findViewById(R.id.passwordEditText);
    	passwordEditText.setSingleLine(true);
    	// The password variation makes the field mask its characters.
    	passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// Fixed 10 px side padding, applied only when the catalog is shown and the API level is 11
		// or higher.
		if (AppConfig.showCatalog && android.os.Build.VERSION.SDK_INT>=11) {
			usernameEditText.setPadding(10, 0, 10, 0);
			passwordEditText.setPadding(10, 0, 10, 0);
		} 
    	
    	languageModeRadioGroup = (RadioGroup) findViewById(R.id.languageModeRadioGroup);
        engRadioButton = (RadioButton) findViewById(R.id.engRadioButton);
        thaiRadioButton = (RadioButton) findViewById(R.id.thaiRadioButton);
        loginButton = (Button) findViewById(R.id.loginButton);
        forgotButton = (Button) findViewById(R.id.forgotButton);
        createUserTextView = (TextView) findViewById(R.id.textView1);
        
        accountAccessTextView = (TextView) findViewById(R.id.accountAccessTextView);
        // The configured menuMode value is passed straight in as the view visibility constant.
        accountAccessTextView.setVisibility(AppConfig.menuMode);
        
        facebookLoginButton = (Button) findViewById(R.id.facebookLoginButton);
		
		// Custom fonts, sizes and colours apply only to vendor codes ASK, CUB and BS7; other
		// vendors keep the XML styling. The radio group sizing after this block applies to every
		// vendor.
		if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
			usernameLabel.setTypeface(tf);
			usernameLabel.setTextSize(24 * textScale);
			usernameLabel.setTextColor(getResources().getColor(R.color.app_theme_login_text_color));
			// Label widths are 75 design units, scaled; with layoutScale2 of 1.6 that is 120 px.
			usernameLabel.getLayoutParams().width = (int)(75 * layoutScale2) ;
			
			passwordLabel.setTypeface(tf);
			passwordLabel.setTextSize(24 * textScale);
			passwordLabel.setTextColor(getResources().getColor(R.color.app_theme_login_text_color));
			passwordLabel.getLayoutParams().width = (int)(75 * layoutScale2) ;
			
			statusTextView.setTypeface(tf);
			
			usernameEditText.setTypeface(tf);
			usernameEditText.setTextSize(28 * textScale);
			usernameEditText.getLayoutParams().width = (int)(200 * layoutScale2) ;
			// E-ink readers get taller fields (26 units instead of 20) and 2 px of vertical
			// padding instead of 0.
			if (AppConfig.isEinkReader) {
				usernameEditText.getLayoutParams().height = (int)(26  * layoutScale2);
				usernameEditText.setPadding((int)(8 * layoutScale2), 2, (int)(8 * layoutScale2) , 2);
			} else {
				usernameEditText.getLayoutParams().height = (int)(20  * layoutScale2);
				usernameEditText.setPadding((int)(8 * layoutScale2), 0, (int)(8  * layoutScale2), 0);
			}
			usernameEditText.setSingleLine(true);
			// Setting only the no-suggestions flag replaces the input type on the username field.
			usernameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    	
	    	passwordEditText.setTypeface(tf);
	    	passwordEditText.setTextSize(28 * textScale);
			passwordEditText.getLayoutParams().width = (int)(200 * layoutScale2) ;
			
			if (AppConfig.isEinkReader) {
				passwordEditText.getLayoutParams().height = (int)(26 * layoutScale2);
				passwordEditText.setPadding((int)(8 * layoutScale2), 2, (int)(8 * layoutScale2), 2);
			} else {
				passwordEditText.getLayoutParams().height = (int)(20 * layoutScale2);
				passwordEditText.setPadding((int)(8 * layoutScale2), 0, (int)(8 * layoutScale2), 0);
			}
			passwordEditText.setSingleLine(true);
			passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			accountAccessTextView.setText(ActivityCompat21.a.b(R.string.account_access_text));
			accountAccessTextView.setTypeface(tf);
			accountAccessTextView.setTextSize(20 * textScale);
			accountAccessTextView.setTextColor(getResources().getColor(R.color.app_theme_login_text_color));
			
			createUserTextView.setText(ActivityCompat21.a.b(R.string.create_user_text));
			createUserTextView.setTextSize(20 * textScale);
			createUserTextView.setTypeface(tf);
			createUserTextView.setTextColor(getResources().getColor(R.color.app_theme_login_text_color));

			LinearLayout.LayoutParams llParam = (LinearLayout.LayoutParams) createUserTextView.getLayoutParams();
			// Adds a scaled 15-unit margin above and below the create-user text.
			llParam.setMargins(0, (int)(15 * layoutScale2), 0, (int)(15 * layoutScale2));
			
        	// Tablet buttons are 140 by 40 design units and phone buttons are 120 by 30. The
        	// Facebook button gets font, size and colour but keeps its XML text size.
        	if (GlobalVariables.isTablet(this)) {
        		loginButton.setTypeface(tf);
        		loginButton.getLayoutParams().width = (int)(140 * layoutScale2);
        		loginButton.getLayoutParams().height = (int)(40 * layoutScale2);
        		loginButton.setTextSize(35 * buttonTextScale);
        		loginButton.setTextColor(Color.WHITE);
        		loginButton.setText("test");
        		
        		forgotButton.setTypeface(tf);
        		forgotButton.getLayoutParams().width = (int)(140 * layoutScale2);
        		forgotButton.getLayoutParams().height = (int)(40 * layoutScale2);
        		forgotButton.setTextSize(35 * buttonTextScale);
        		forgotButton.setSingleLine(true);
        		forgotButton.setTextColor(Color.WHITE);
        		
        		facebookLoginButton.setTypeface(tf);
        		facebookLoginButton.getLayoutParams().width = (int)(140 * layoutScale2);
        		facebookLoginButton.getLayoutParams().height = (int)(40 * layoutScale2);
        		facebookLoginButton.setTextColor(Color.WHITE);
        	} else {
	    		loginButton.setTypeface(tf);
	    		loginButton.getLayoutParams().width = (int)(120 * layoutScale2);
	    		loginButton.getLayoutParams().height = (int)(30 * layoutScale2);
	    		loginButton.setTextSize(35 * buttonTextScale);
	    		loginButton.setTextColor(Color.WHITE);
        		loginButton.setText("test");
	    		
	    		forgotButton.setTypeface(tf);
	    		forgotButton.getLayoutParams().width = (int)(120 * layoutScale2);
	    		forgotButton.getLayoutParams().height = (int)(30 * layoutScale2);
	    		forgotButton.setTextSize(35 * buttonTextScale);
	    		forgotButton.setSingleLine(true);
	    		forgotButton.setTextColor(Color.WHITE);
	            
	    		facebookLoginButton.setTypeface(tf);
	    		facebookLoginButton.getLayoutParams().width = (int)(120 * layoutScale2) ;
	    		facebookLoginButton.getLayoutParams().height = (int)(30 * layoutScale2);
	    		facebookLoginButton.setTextColor(Color.WHITE);
        	}
        	// CUB and BS7 hide the language choice and fix language mode at 1.
        	if ("CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
        		languageModeRadioGroup.setVisibility(View.GONE);
				applyLocalizedText();
				GlobalVariables.setLanguageMode(1);
        	}
        	
    		// The ONE app code shows its own header bar and icon banner; every other app code
    		// shows the standard headerLayout.
    		if ("ONE".equals(AppConfig.appCode)) {
    			theOneHeader = (LinearLayout) findViewById(R.id.theone_header);
    			theOneHeader.setVisibility(View.VISIBLE);
    			
    			theOneHeaderBarLeft = (LinearLayout) findViewById(R.id.theone_headerBarLeft);
    			theOneHeaderCenterImage = (ImageView) findViewById(R.id.theone_headerCenterImageView);
    			theOneHeaderBarRight = (LinearLayout) findViewById(R.id.theone_headerBarRight);
    			theOneIconBanner = (ImageView) findViewById(R.id.theone_iconBanner);
    			
    			// On tablets the three header parts size to their content rather than their XML
    			// heights.
    			if (GlobalVariables.isTablet(this)) {	
    				theOneHeaderBarLeft.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    				theOneHeaderCenterImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    				theOneHeaderBarRight.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    			}
    			
    			// The icon banner is a square of 70 design units.
    			theOneIconBanner.getLayoutParams().width = (int)(70 * layoutScale2);
    			theOneIconBanner.getLayoutParams().height = (int)(70 * layoutScale2);
    		} else {
    			headerLayout.setVisibility(View.VISIBLE);
    		}
			
    	} 
    	// Radio group sizing and radio font settings run for every vendor, inside or outside the
    	// styled block.
    	languageModeRadioGroup.getLayoutParams().width = (int)(300 * layoutScale2);
		languageModeRadioGroup.getLayoutParams().height = (int)(40 * layoutScale2);
    		
    	engRadioButton.setTextSize(24 * textScale);
    	engRadioButton.setTypeface(tf);
    		
    	thaiRadioButton.setTextSize(24 * textScale);
    	thaiRadioButton.setTypeface(tf);
    	
    	// The create-user text shows only when news is enabled.
    	if (AppConfig.enableNews)
    		createUserTextView.setVisibility(View.VISIBLE);
    	else
    		createUserTextView.setVisibility(View.GONE);
	        
        // Only vendor ASK restores a saved choice. A stored 0 checks the Thai button and a stored
        // 1 the English button; any other stored value checks neither and leaves the mode
        // untouched. With nothing stored, mode 0 is used. Every other vendor is set to mode 1.
        if ("ASK".equals(AppConfig.vendorCode)) {
        	if (prefs.contains("languageMode")) {
        		int languageMode = prefs.getInt("languageMode", 0);
        		
        		new StringBuilder("Restoring state mode = ").append(languageMode);
        		GlobalVariables.logInfo();
        		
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
	        	//default to mode 0
	        	languageModeRadioGroup.check(thaiRadioButton.getId());
	        	ActivityCompat21.a.a(0);
	        	applyLocalizedText();
	        	GlobalVariables.setLanguageMode(0);
        	}	
        	
        } else {
        	ActivityCompat21.a.a(1);
			applyLocalizedText();
			GlobalVariables.setLanguageMode(1);
        }
		
		// The listener is attached after the initial check calls, so restoring the saved mode
		// above does not fire it a second time.
		languageModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {

				// Each branch runs the same three steps as the restore code, with 1 for English
				// and 0 for Thai.
				if (id == R.id.engRadioButton) {
					ActivityCompat21.a.a(1);
					applyLocalizedText();
        			GlobalVariables.setLanguageMode(1);
				} else if (id == R.id.thaiRadioButton) {
					ActivityCompat21.a.a(0);
					applyLocalizedText();
					GlobalVariables.setLanguageMode(0);
				}

			}
		});
		
		ImageView mebLogoImageView = (ImageView) findViewById(R.id.mebLogoImageView);
		// The logo view exists only in some layouts, so it is configured only when found.
		if (mebLogoImageView != null) {
			mebLogoImageView.setVisibility(AppConfig.layoutMode);
			mebLogoImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//go to android market
					try{     
					   // Opens the store app page through the market scheme; if no activity
					   // handles it, the catch falls back to the web store page. The package id is
					   // a fixed string, not getPackageName.
					   startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"com.belroto.meb")),0);  
					 }catch(ActivityNotFoundException anfe){     
					   startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+"com.belroto.meb")),0);  
					 }  
				}
			});
		}

		// Hide Status Text for now
		statusTextView.setVisibility(View.INVISIBLE);
			
		// On API 11 and above the colour comes from resources, white for app code NIP. Older
		// devices get opaque black.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if ("NIP".equals(AppConfig.appCode)) {
				textColor = getResources().getColor(R.color.white);
			} else {
				textColor = getResources().getColor(R.color.app_theme_shelf_text_color);
			}
		} else {
			textColor = Color.argb(255, 0, 0, 0);
		} 
		
		//check if device has autofocus camera
		PackageManager pm = getPackageManager();
		// The list-view default follows the autofocus camera feature, and the auto-sync flag
		// follows the camera feature.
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
		
				
		// Setup handler for clicking on the
        // "login" button.
        loginButton.setOnClickListener(new View.OnClickListener() {
			// Starts a username login, then hides the soft keyboard from the focused window.
			public void onClick(View v) {
				LogD("EinkAskbookandroidActivity", "login button clicked");
				loginWithUsername();
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		});
				
        //check if facebook login button is not null then show
        if (facebookLoginButton != null) {
        	// The Facebook button shows only for the Ask brand when the vendor is not NIP.
        	if (AppConfig.isAskBrand && !"NIP".equals(AppConfig.vendorCode))
        		facebookLoginButton.setVisibility(View.VISIBLE);
        	else
        		facebookLoginButton.setVisibility(View.GONE);
	        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					LogD("EinkAskbookandroidActivity", "facebook login button clicked");
					loginWithFacebook();
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
			});
        }
        
        forgotButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// NIP always opens the reset web page, passing the cleaned username even when it
				// is empty. Other vendors first require a non-empty cleaned username. After that,
				// CUB opens its own reset web page and the rest call requestNewPassword.
				if (AppConfig.vendorCode.equals("NIP")) {
					//Show web-view for password reset
					Intent forgotPasswordActivity =  new Intent(EinkAskbookandroidActivity.this, WebViewClientActivity.class);
					forgotPasswordActivity.putExtra("url", "https://www.store-one.example/member-forgot-password");
					forgotPasswordActivity.putExtra("username", GlobalVariables.cleanText(usernameEditText.getText().toString()));
					startActivityForResult(forgotPasswordActivity,0);	
				} else {
					String email = GlobalVariables.cleanText(usernameEditText.getText().toString());
					if (email.length() == 0) {
						//show warning alert
						showAlertMessage("กรุณาใส่ชื่อผู้ใช้เพื่อขอรหัสผ่านใหม่");
					} else {
						if (AppConfig.vendorCode.equals("CUB")) {
							//Show web-view for password reset
							Intent forgotPasswordActivity =  new Intent(EinkAskbookandroidActivity.this, WebViewClientActivity.class);
							forgotPasswordActivity.putExtra("url", "https://secure.store-two.example/e-book/inc_sendpassword_app.asp");
							forgotPasswordActivity.putExtra("username", GlobalVariables.cleanText(usernameEditText.getText().toString()));
							startActivityForResult(forgotPasswordActivity,0);	
						} else {
							requestNewPassword(GlobalVariables.cleanText(usernameEditText.getText().toString()));	
						}
					}
				}
					
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		});
        
        //Log in when the user presses the "GO" action in the password entry field
		passwordEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
		//Log in when the user presses the return key in the password entry field 
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {	
				
				// Fires on the GO action or on any Enter key event. Returning false leaves the
				// editor's default handling in place.
				if ((actionId == EditorInfo.IME_ACTION_GO) || (event != null && event.getKeyCode() ==  KeyEvent.KEYCODE_ENTER) ) 
			    {
					//call login function
			        loginWithUsername();
			    }
				
				return false;
			}
		});

		// Auto sign-in scan: it reads every user row and stops at the first one with a non-empty
		// enc_token.
		SQLiteDatabase regxDB = GlobalVariables.dbHelper.getReadableDatabase();
		
		Cursor cur = regxDB.rawQuery("SELECT * FROM users" , null );
		
		String tokenStr = null;
		
		// Rows without a token are skipped with moveToNext. The counted loop bounds the scan at
		// one pass over the rows.
		if (cur.moveToFirst()) {
			LogD("EinkAskbookandroidActivity", "rows = " + cur.getCount());
			
			for (int i = 0 ; i< cur.getCount() ; i++ ) {			        
						     	        
		        tokenStr = cur.getString(cur.getColumnIndex("enc_token"));
		        
		        if (tokenStr != null && tokenStr.length() != 0) {
		        	//Decrypt user id
		        	String encUserIdStr = cur.getString(cur.getColumnIndex("enc_user_id"));
		        	
		        	LogD("EinkAskbookandroidActivity", " user = " + cur.getString(cur.getColumnIndex("user_name")));
		        	//If encUserIdStr is null then wipe token to stop auto-signin
		        	if (encUserIdStr == null) {
		        		 String user_name = cur.getString(cur.getColumnIndex("user_name"));
		        		 LogD("EinkAskbookandroidActivity", "encUserIdStr is null!");
		        		 regxDB.close();
						 cur.close();					 

		        		 
		        		 SQLiteDatabase dbWr = GlobalVariables.dbHelper.getWritableDatabase();
		        		 // The token is set to an empty string literal, and the username is bound
		        		 // as a parameter.
		        		 String wipeToken = "UPDATE users SET enc_token = \""+""+"\" WHERE user_name = ?;";
				         dbWr.execSQL(wipeToken, new Object[] { user_name });
				         dbWr.close();
				         
				         tokenStr = null;
				         
				         //Need to re-read db
				         regxDB = GlobalVariables.dbHelper.getReadableDatabase();
						 
						 cur = regxDB.rawQuery("SELECT * FROM users" , null );
						 
						 break;//exit for loop
		        	}
		        	
		        	byte[] decryptedUserIdbyteValue = new byte[0];
		        	// Old SDK builds decode through Crypto.decode, which can throw IOException. In
		        	// that case the bytes stay empty and the user id becomes an empty string.
		        	// Other builds use the platform Base64 decoder.
		        	if (AppConfig.isOldSdk) {
		        		try {
		        			decryptedUserIdbyteValue = Crypto.decode(encUserIdStr, Base64.DEFAULT);
		        		} catch (IOException e) {
		        			decryptedUserIdbyteValue = new byte[0];
		        			e.printStackTrace();
		        		}
		        	} else {
		        		decryptedUserIdbyteValue = Base64.decode(encUserIdStr, Base64.DEFAULT);
		        	}
		        	
		        	// Bytes become a string in the platform default charset.
		        	String decUserId = new String(decryptedUserIdbyteValue);

		        	LogD("EinkAskbookandroidActivity", "decoded userIdStr = " + decUserId);
		        	
		        	
		        	// Guards against the profile having been cleared since it was created above.
		        	if (GlobalVariables.userProfile == null)
		        			GlobalVariables.userProfile = new UserAccount();
		        	GlobalVariables.userProfile.userId = decUserId;
		        	GlobalVariables.userProfile.setUserName(cur.getString(cur.getColumnIndex("user_name")));
		        	GlobalVariables.userProfile.displayName = cur.getString(cur.getColumnIndex("display_name"));
		        	
		        	// Stored columns go into differently named profile fields: firstname into
		        	// coverPath, lastname into description, gender into category, birthday into
		        	// thumbnail, mybooks_version into rank, email into sku and userType into
		        	// order.
		        	GlobalVariables.userProfile.coverPath = cur.getString(cur.getColumnIndex("firstname"));
		        	GlobalVariables.userProfile.description = cur.getString(cur.getColumnIndex("lastname"));
		        	GlobalVariables.userProfile.category = cur.getInt(cur.getColumnIndex("gender"));
		        	GlobalVariables.userProfile.thumbnail = cur.getString(cur.getColumnIndex("birthday"));
		        	GlobalVariables.userProfile.rank = cur.getInt(cur.getColumnIndex("mybooks_version"));
		        	GlobalVariables.userProfile.sku = cur.getString(cur.getColumnIndex("email"));
		        	GlobalVariables.userProfile.order = cur.getInt(cur.getColumnIndex("userType"));
		        	
		        	
		        	// useRightHand is kept only when it is 0 or 1; any other value becomes 1. For
		        	// example, a stored 5 is read as 1. The result goes into pageCount.
		        	int useRH = 1;
		        	if (cur.getInt(cur.getColumnIndex("useRightHand")) != 0 && 
		        			cur.getInt(cur.getColumnIndex("useRightHand")) != 1 ) {
		        		useRH = 1;
		        	} else {
		        		useRH = cur.getInt(cur.getColumnIndex("useRightHand"));
		        	}
		        	
		        	GlobalVariables.userProfile.pageCount = useRH;
		        	
		        	int orientLock = 0;
		        	if (cur.getInt(cur.getColumnIndex("orientLock")) != 0 && 
		        						cur.getInt(cur.getColumnIndex("orientLock")) != 1) {
		        		orientLock = 0;
		        	} else {
		        		orientLock = cur.getInt(cur.getColumnIndex("orientLock"));
		        	}
		        	
		        	// Orientation is kept only in the range 0 to 2; anything outside becomes 0.
		        	// For example, 3 is read as 0. The result goes into updateCount.
		        	int orientation = 0;
		        	if (cur.getInt(cur.getColumnIndex("orientation")) < 0 || 
		        						cur.getInt(cur.getColumnIndex("orientation")) > 2) {
		        		orientation = 0;
		        	} else {
		        		orientation = cur.getInt(cur.getColumnIndex("orientation"));
		        	}
		        	
		        	GlobalVariables.userProfile.updateCount = orientation;
		        	
		        	// A stored colour mode is kept verbatim when it contains normal, night or
		        	// sepia as a substring; otherwise normal is used.
		        	String colorMode = "normal";
		        	if (cur.getString(cur.getColumnIndex("colorMode")).contains("normal") ||
		        				cur.getString(cur.getColumnIndex("colorMode")).contains("night") ||
		        				cur.getString(cur.getColumnIndex("colorMode")).contains("sepia")) {
		        		colorMode = cur.getString(cur.getColumnIndex("colorMode"));
		        	}
		        	
		        	GlobalVariables.userProfile.mode = colorMode;
		        	
		        	// A zero means no rate-app date is stored yet. Today's date key is written
		        	// back for this user, and that key is used in the profile. A failed write is
		        	// only logged.
		        	int rate_app_shown = cur.getInt(cur.getColumnIndex("rate_app_shown"));
		        	if (rate_app_shown == 0) {
		        		try {
			        		rate_app_shown = GlobalVariables.getTodayDateKey();
			        		
			        		String updateDateStr = "UPDATE users SET "  
			        			+ "rate_app_shown = " + rate_app_shown
			               		+ " WHERE user_name = ?;";
			        		
			        		regxDB.execSQL(updateDateStr, new Object[] { GlobalVariables.userProfile.getUserName() });
		        		} catch (Exception e){
		        			e.printStackTrace();
		        		}

		        	}
		        	GlobalVariables.userProfile.rateAppTime = rate_app_shown;
		        	
		        	// bundleType is kept in the profile's position field.
		        	GlobalVariables.userProfile.position = cur.getInt(cur.getColumnIndex("bundleType"));
		        	
		        	new StringBuilder("bundleType: ").append(GlobalVariables.userProfile.position);
		        	GlobalVariables.logDebug();
		        	GlobalVariables.logDebug();
		        	
		        	int showAsList = cur.getInt(cur.getColumnIndex("show_as_list"));
		        	GlobalVariables.logDebug();
		        	new StringBuilder("loaduserprofile show_as_list: '").append(showAsList).append("', user: '")
		        			.append(cur.getString(cur.getColumnIndex("user_name"))).append("'");
		        	GlobalVariables.logDebug();
		        	//eInk do not show price
		        	if (showAsList == 1) {
		        		GlobalVariables.userProfile.showPrice = true;
		        	} else if (showAsList == 0) {
		        		GlobalVariables.userProfile.showPrice = false;
		        	} else {
		        		if ("NIP".equals(AppConfig.vendorCode) || AppConfig.isEinkReader) {		        			
			        		GlobalVariables.userProfile.showPrice = false;
			        	} else {
			        		GlobalVariables.userProfile.showPrice = true;
			        	}
		        	}
		        	
		        	// device_token is kept through setNote.
		        	GlobalVariables.userProfile.setNote(cur.getString(cur.getColumnIndex("device_token")));
		        	
		        	for (int j=0; j < cur.getColumnCount(); j++) {
		        		new StringBuilder("col: ").append(cur.getColumnName(j));
		        		GlobalVariables.logVerbose();
		        	}
		        	
		        	
		        	//Facebook settings of the user account
		        	//isFacebookMatched	allowFacebookShow	isAllowFacebookToPost
		        	int confirm;
		        	// Each Facebook flag is true only when the column holds exactly 1; any other
		        	// number reads as false.
		        	confirm = cur.getInt(cur.getColumnIndex("isFacebookMatched"));
		        	GlobalVariables.userProfile.purchased =  (confirm == 1) ? true : false;
		        	confirm = cur.getInt(cur.getColumnIndex("allowFacebookShow"));
		        	GlobalVariables.userProfile.visible =  (confirm == 1) ? true : false;
		        	confirm = cur.getInt(cur.getColumnIndex("isAllowFacebookToPost"));
		        	GlobalVariables.userProfile.enabled =   (confirm == 1) ? true : false;
		        	
		        	//Set TheOneEmail to userProfile author
		        	if (AppConfig.isAskOrOneCode) {
		        		GlobalVariables.userProfile.author = cur.getString(cur.getColumnIndex("the_one_email"));	
		        		new StringBuilder("loadUserProfile setTheOneEmail '").append(GlobalVariables.userProfile.author).append("'");
		        		GlobalVariables.logInfo();
		        		
		        		GlobalVariables.userProfile.url = cur.getString(cur.getColumnIndex("the_one_customer_mobile_id"));
		        	}
		        	
		        	// Analytics tracking is switched off once a signed-in row has been loaded.
		        	AnalyticsTracker.getInstance().enabled = false;
		        	
		        	
		        	// Stops at the first row with a token; later rows are not read.
		        	break;
		        
		        } else {
		        
		        	cur.moveToNext();
		        	
		        }
			}      

		}

		//Close database
		regxDB.close();
		// Both the database and the cursor are closed whether or not a row was found.
		cur.close();
		
		LogD("EinkAskbookandroidActivity", "----- close db and cur on auto-sign in -----");
		
		//However if the intent is come from the my book option, we assume that 
		//the user want to login with new username/password again.
		boolean isFromMybook = false;
		
		// A missing extras bundle counts as not coming from my-books.
		if ( (getIntent().getExtras() != null) ) {	
			isFromMybook = getIntent().getExtras().getBoolean("isFromMybook");
		} else {
			isFromMybook = false;
		}	
		
		// Auto login needs a non-empty token from the scan and no isFromMybook flag. Otherwise the
		// login view is tracked and trackingActive is set to true.
		if (tokenStr != null && tokenStr.length() > 0 && !isFromMybook) {	
			GlobalVariables.deviceUuid = GlobalVariables.getDeviceUuid(this);
			
			// Whether auto login goes ahead depends only on whether ActivityCompat21.a.d returns
			// null for the stored token.
			String decryptedToken = ActivityCompat21.a.d(tokenStr);
			
			if (decryptedToken != null) {	
				// The returned value is stored in filePath. The loading dialog is shown around
				// finishLogin and dismissed right after it returns, and tracking is turned off.
				GlobalVariables.userProfile.filePath = decryptedToken;
				showLoadingDialog(AppConfig.appName,"Logging in...Please wait.", true, false);
				finishLogin();
				dismissLoadingDialog();
				trackingActive = false;
			} else {
				// A null result blanks the stored token for the loaded user, so the next launch
				// does not retry auto login. The login view is then tracked.
				SQLiteDatabase dbWr = GlobalVariables.dbHelper.getWritableDatabase();
        		String wipeToken = "UPDATE users SET enc_token = \""+""+"\" WHERE user_name = ?;";
		        dbWr.execSQL(wipeToken, new Object[] { GlobalVariables.userProfile.getUserName() });
		        dbWr.close();
				
		        //Track the login view
	        	AnalyticsTracker.getInstance().setCustomDimension(AnalyticsTracker.TrackerType.APP_TRACKER, 
	        			"User - Login View");
	        	
	        	trackingActive = true;
			}
			
		} else {
			//Track the login view
        	AnalyticsTracker.getInstance().setCustomDimension(AnalyticsTracker.TrackerType.APP_TRACKER, 
        			"User - Login View");
        	
        	trackingActive = true;
		}

		// Keeps the soft keyboard hidden when the window first appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // The Facebook helper is given FacebookManager.callback, and its onCreate receives the
        // same saved state as this activity.
        uiLifecycleHelper = new UiLifecycleHelper(this, FacebookManager.callback);
        uiLifecycleHelper.onCreate(savedInstanceState);
        
	}

}
