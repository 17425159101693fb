/*
 * Shows a login form that links the signed-in local user to a remote card account, checks the
 * input, and posts the credentials as JSON through HttpRequestTask with this fragment as its
 * result listener. onAttach must run before onCreateView, because it computes the density-based
 * scales that the view sizing uses and stores the hosting activity as the listener. onResult
 * parses the server's status block. On success it writes the returned email and mobile id into the
 * local users table and into the shared GlobalVariables.userProfile, then notifies the listener.
 * The progress dialog opened by attemptLogin is dismissed on each validation failure and on both
 * outcomes of a login result.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TheOneCardLoginFragment extends BaseFragment implements HttpRequestTask.ResultListener{
	private TextView loginTextView, usernameLabel, passwordLabel;
	private Button loginButton, backButton, forgotButton;
	private EditText usernameEditText, passwordEditText;
	private TheOneCardLoginListener listener;	
	private ProgressDialog progressDialog;
	/**
	 * All four scales start at 1, so the view is still sized, unscaled, when onAttach skips
	 * computing them for a host that is not a listener.
	 */
	private float density = 1f, layoutScale = 1f, buttonTextScale = 1f, textScale = 1f;
	private Typeface typeface;
	
	/**
	 * The hosting activity implements these callbacks: onLoginSuccess fires only after the profile
	 * and database are updated, and the other two come from the back and forgot buttons.
	 */
	public interface TheOneCardLoginListener{
		public abstract void onLoginSuccess();
		public abstract void onBackButtonClicked();
		public abstract void onForgotPassword();		
	}
	
	/**
	 * A null username stores no arguments at all, so onCreateView falls back to an empty name and
	 * an editable field (getBoolean defaults to true).
	 */
	public static TheOneCardLoginFragment newInstance(String username, boolean isEditable){
		TheOneCardLoginFragment fragment = new TheOneCardLoginFragment();
		Bundle args = new Bundle();
		if(username != null){
			args.putString("Username", username);
			args.putBoolean("IsUsernameEditable", isEditable);
		}
		
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The scales are only computed when the host is a listener, and getActivity is already set
		// here because super.onAttach has run.
		if(activity instanceof TheOneCardLoginListener){
			this.listener = (TheOneCardLoginListener) activity;
			
			float tabletScale;
			if(GlobalVariables.isTablet(getActivity())){
				tabletScale = 0.8f;
			}else{
				tabletScale = 1f;
			}
			this.density = GlobalVariables.dpToPx(1f, getActivity());
			float widthScale = FontUtil.getWidthScale(1f, getActivity());
			// For example, density 2, width scale 1 and a tablet factor of 0.8 give a layoutScale
			// of 1.6, so the 24-unit edit text height becomes 38 px after the int cast.
			this.layoutScale = widthScale * this.density * tabletScale;
			// Button text and body text scale from the same layoutScale but use different density
			// factors, so they can grow at different rates on the same screen.
			this.buttonTextScale = this.layoutScale * FontUtil.getSmallDensityScale(1, getActivity());
			this.textScale = this.layoutScale * FontUtil.getDensityScale(1, getActivity());
		}else{
			// Without a listener the scales stay at 1, and the back, forgot and success callbacks
			// are skipped by their null checks.
			new StringBuilder("The activity - ").append(activity.toString()).append(" does not implement TheOneCardLoginFragmentListener");
			GlobalVariables.logError();
		}
	}
	
	/**
	 * The anonymous click handlers read the listener through this accessor on every click, so a
	 * listener cleared in onDetach is seen at once.
	 */
	public static TheOneCardLoginListener getListener(TheOneCardLoginFragment fragment) {
		return fragment.listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_the_one_card_login, container, false);
		this.typeface = Typeface.createFromAsset(getActivity().getAssets(), FontUtil.regularFontPath);
		GlobalVariables.logInfo();
		
		// get references to UI widgets
		this.loginTextView = (TextView)view.findViewById(R.id.loginTextView);
		this.usernameLabel = (TextView)view.findViewById(R.id.usernameTextView);
		this.usernameEditText = (EditText)view.findViewById(R.id.usernameEditText);
		// The email variation without suggestions stops the keyboard from offering corrections for
		// the address.
		this.usernameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		this.passwordLabel = (TextView) view.findViewById(R.id.passwordTextView);
		this.passwordEditText = (EditText)view.findViewById(R.id.passwordEditText);
		this.usernameEditText.setSingleLine(true);		
		this.loginButton = (Button)view.findViewById(R.id.loginButton);
		this.backButton = (Button)view.findViewById(R.id.backButton);
		this.forgotButton = (Button)view.findViewById(R.id.forgotButton);
		
		String username;
		// The two-argument Bundle.getString only exists from API 12, so older versions read the
		// key and replace null by hand; both paths give an empty string when no name was passed.
		if (Build.VERSION.SDK_INT < 12) {
			username = getArguments().getString("Username");
			if(username == null){
				username = "";
			}
		}else{
			username = getArguments().getString("Username", "");
		}
		this.usernameEditText.setText(username);
		boolean isUsernameEditable = getArguments().getBoolean("IsUsernameEditable", true);
		this.usernameEditText.setEnabled(isUsernameEditable);
		// event handlers
		this.passwordEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
		this.passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A soft-keyboard GO arrives with a null event, while a hardware Enter arrives as
				// a key event, so only its ACTION_DOWN triggers a login and the key-up does not
				// start a second one.
				if((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && (actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))){
					attemptLogin(TheOneCardLoginFragment.this);
				}
				// Returning false leaves the default editor handling in place after the login
				// attempt.
				return false;
			}
		});
		
		this.loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin(TheOneCardLoginFragment.this);
			}
		});
		
		this.backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(TheOneCardLoginFragment.getListener(TheOneCardLoginFragment.this)!= null){
					TheOneCardLoginFragment.getListener(TheOneCardLoginFragment.this).onBackButtonClicked();
				}
			}
			
		});
		
		this.forgotButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(TheOneCardLoginFragment.getListener(TheOneCardLoginFragment.this)!= null){
					TheOneCardLoginFragment.getListener(TheOneCardLoginFragment.this).onForgotPassword();
				}
			}
			
		});
		
		
		// Mode 0 selects the first set of strings, and any other mode falls through to English.
		int mode = GlobalVariables.getEffectiveLanguageMode();
		if(mode ==0 ){
			this.loginTextView.setText("ท่านสามารถรับสิทธิประโยชน์จาก The1Card ได้ด้วยการล็อกอินด้วย The1Card Account ของท่าน");
			this.usernameLabel.setText("ชื่อผู้ใช้ (Email)");
			this.usernameEditText.setHint("กรอกอีเมลของคุณ");
			this.passwordLabel.setText("พาสเวิร์ด");
			this.passwordEditText.setHint("กรอกพาสเวิร์ด The 1 Card");
			this.loginButton.setText("ล็อกอิน");
			this.forgotButton.setText("ลืมพาสเวิร์ด");
			this.backButton.setText("กลับ");
		}else{
			this.loginTextView.setText("You can get your benefits and privileges from The1Card by logging in with your The1Card Account");
			this.usernameLabel.setText("Username (Email)");
			this.usernameEditText.setHint("Insert The1Card Username");
			this.passwordLabel.setText("Password");
			this.passwordEditText.setHint("Insert Password");
			this.loginButton.setText("Login");
			this.forgotButton.setText("Forgot Password");
			this.backButton.setText("Back");
		}
		
		// set the font
		this.loginTextView.setTypeface(this.typeface);
		this.usernameLabel.setTypeface(this.typeface);
		this.usernameEditText.setTypeface(this.typeface);
		this.passwordLabel.setTypeface(this.typeface);
		this.passwordEditText.setTypeface(this.typeface);
		this.loginButton.setTypeface(this.typeface);
		this.backButton.setTypeface(this.typeface);
		this.forgotButton.setTypeface(this.typeface);
		
		// set the text size
		this.loginTextView.setTextSize(this.textScale * 28f);
		this.usernameLabel.setTextSize(this.textScale * 28f);
		this.passwordLabel.setTextSize(this.textScale * 28f);
		
		this.usernameEditText.getLayoutParams().height = (int)(this.layoutScale * 24f);
		this.usernameEditText.getLayoutParams().width = (int)(this.layoutScale * 190f);
		this.usernameEditText.setTextSize(this.textScale * 28f);
		this.usernameEditText.setSingleLine(true);
		
		
		this.passwordEditText.getLayoutParams().height = (int)(this.layoutScale * 24f);
		this.passwordEditText.getLayoutParams().width = (int)(this.layoutScale * 210f);
		this.passwordEditText.setTextSize(this.textScale * 28f);
		this.passwordEditText.setSingleLine(true);
		this.passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		this.loginButton.setTextSize(this.buttonTextScale * 32f);
		this.loginButton.getLayoutParams().height = (int)(this.layoutScale * 40f);
		
		this.forgotButton.setTextSize(this.buttonTextScale * 32f);
		this.forgotButton.getLayoutParams().height = (int)(this.layoutScale * 40f);
		
		this.backButton.setTextSize(this.buttonTextScale * 32f);
		this.backButton.getLayoutParams().height = (int)(this.layoutScale * 40f);
		
		LinearLayout.LayoutParams layoutParam;
		// These casts assume that the labels and edit texts sit directly in a LinearLayout; any
		// other parent throws ClassCastException.
		layoutParam = (LayoutParams) this.usernameLabel.getLayoutParams();
	    layoutParam.setMargins(0, (int)(this.layoutScale * 5), (int)(this.layoutScale * 5), (int)(this.layoutScale *5));
	    layoutParam = (LayoutParams) this.passwordLabel.getLayoutParams();
	    layoutParam.setMargins(0, (int)(this.layoutScale * 5), (int)(this.layoutScale * 5), (int)(this.layoutScale *5));
	    layoutParam = (LayoutParams) this.usernameEditText.getLayoutParams();
	    layoutParam.setMargins((int)(this.layoutScale * 5), (int)(this.layoutScale * 5), 0, (int)(this.layoutScale *5));
	    layoutParam = (LayoutParams) this.passwordEditText.getLayoutParams();
	    layoutParam.setMargins((int)(this.layoutScale * 5), (int)(this.layoutScale * 5), 0, (int)(this.layoutScale *5));
		
		return view;
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		// Clearing the listener on detach makes the null checks skip callbacks that arrive after
		// the fragment leaves its activity, such as a late network result.
		this.listener = null;
	}

	/**
	 * Only a dialog that is still showing is dismissed, so calling this twice, or when the dialog
	 * was never created, does nothing.
	 */
	private void dismissLoadingDialog() {
		if(this.progressDialog != null && this.progressDialog.isShowing()){
			this.progressDialog.dismiss();
		}
		getClass().getName();
		GlobalVariables.logVerbose();
	}

	/**
	 * The fragment is passed in explicitly so that the anonymous handlers can call this static
	 * method with the enclosing instance.
	 */
	public static void attemptLogin(TheOneCardLoginFragment that) {
		String appName = AppConfig.appName;
		String loadingMessage = "Logging in...Please wait.";
		that.getClass().getName();
		new StringBuilder("showLoadingDialog title: ").append(appName).append(" message: ").append(loadingMessage);
		GlobalVariables.logDebug();
		try {
			// The dialog is indeterminate and cannot be cancelled; if show throws, progressDialog
			// keeps its previous value and the login still goes ahead.
			that.progressDialog = ProgressDialog.show(that.getActivity(), appName, loadingMessage, true, false);
		} catch (Exception e) {
			// the dialog could not be shown; go on without it
		}
		String username, password;
		if(that.usernameEditText.getText().toString() != null){
    		// The username is trimmed and the password is not, so a name of only spaces counts as
    		// empty while a password of spaces is sent as typed.
    		username = that.usernameEditText.getText().toString().trim();
    	}else{
    		username = "";
    	}
    	if(that.passwordEditText.getText().toString() != null){
    		password = that.passwordEditText.getText().toString();
    	}else{
    		password = "";
    	}
    	
    	// Checks run in order: empty username, then empty password, then the
    	// ActivityCompat21.a.a(activity) check. The first that fails dismisses the dialog, moves
    	// focus where needed and sends nothing.
    	if(username.length()==0){
    		that.dismissLoadingDialog();
    		ActivityCompat21.a.a("กรุณากรอก Email", that.getActivity());
    		that.usernameEditText.clearFocus();
    		that.usernameEditText.requestFocus();
    	}else if(password.length()==0){
    		that.dismissLoadingDialog();
    		ActivityCompat21.a.a("กรุณากรอก Password", that.getActivity());
    		that.passwordEditText.clearFocus();
    		that.passwordEditText.requestFocus();
    	}else if(!ActivityCompat21.a.a(that.getActivity())){
    		that.dismissLoadingDialog();
    		ActivityCompat21.a.a("No internet connection. Cannot load website", that.getActivity());
    	}else{
    		JSONObject jsonObj = new JSONObject();
    		UserAccount userAccount = GlobalVariables.userProfile;
			try {
				// This reads GlobalVariables.userProfile without a null check, so a profile must
				// already be loaded before a login is attempted.
				jsonObj.put("token", GlobalVariables.userProfile.filePath);
				jsonObj.put("email", username);
				try {
					jsonObj.put("password", Crypto.encode(password.getBytes()));
				} catch (IOException e) {
					// When encoding throws IOException, the password field is filled with the raw
					// text instead, so the request still carries a password.
					jsonObj.put("password", password);		// in case of error, still send the original password
					e.printStackTrace();
				}					
				// bundle_type is only added while a current book is set, so the key is absent from
				// the JSON otherwise.
				if(GlobalVariables.currentBook != null){
					jsonObj.put("bundle_type", GlobalVariables.currentBook.bundleType);
				}
				new StringBuilder("jsonObj for userLoginAndMatchT1CByLogin = ").append(jsonObj.toString());
				GlobalVariables.logInfo();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	// The first argument becomes the result tag that onResult matches with startsWith, and
	    	// passing the fragment makes its onResult receive the response.
	    	new HttpRequestTask("userLoginAndMatchT1CByLogin", "T1C", "userLoginAndMatchT1CByLogin", jsonObj, that, false, false, 10000).execute("https://" + AppConfig.serverHost + "/private/meb/api/released/index.php");
    	}
	}

	@Override
	public void onResult(String resultTag, String resultString) {
		
		new StringBuilder().append(resultTag).append(":").append(resultString);
		GlobalVariables.logDebug();
		JSONObject jsonObjRecv, jsonData, jsonError;
		jsonObjRecv = null;
		String errorMessage;
		
		// The profile is reloaded here because the success path below reads and writes its fields.
		if(GlobalVariables.userProfile == null){
			GlobalVariables.loadUserProfile((Context) this.getActivity());
		}
		// If the response is null, assign all fields as default value
		Boolean success = false;
		// A null or empty response keeps success false with the message "connection timeout". Any
		// non-empty body switches the default to "Unknown error", which the server's description
		// then replaces.
		errorMessage = "connection timeout";
		String message = "";
		
		if(resultString!= null && !("").equals(resultString)){
			// Create the default value
			success = false;
			errorMessage = "Unknown error";
			try {
				jsonObjRecv = new JSONObject(resultString);
				new StringBuilder("jsonObjRecv = ").append(jsonObjRecv.toString());
				GlobalVariables.logDebug();
				jsonError = jsonObjRecv.getJSONObject("status");
				message = jsonError.getString("message");
				// success is only set after message has been read, so a status block without
				// "message" or "success" throws first and leaves success false.
				success = (Boolean)jsonError.get("success");
				errorMessage = jsonError.optString("description", "Unknown error");
				jsonError.optInt("code", 99);
				new StringBuilder("success = ").append(success);
				GlobalVariables.logDebug();
				new StringBuilder("message = ").append(message);
				GlobalVariables.logDebug();
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		
		String the_one_email, the_one_customer_mobile_id;
		// Results with other tags are ignored, and the dialog stays open for them.
		if(resultTag.startsWith("userLoginAndMatchT1CByLogin")){
			if(success){
				// get the data from json
				the_one_email = GlobalVariables.userProfile.author;
				the_one_customer_mobile_id = GlobalVariables.userProfile.url;
				
				try {
					jsonData = jsonObjRecv.getJSONObject("data");
					the_one_email = jsonData.optString("t1c_email", GlobalVariables.userProfile.author);
					the_one_customer_mobile_id = jsonData.optString("customer_mobile_id", GlobalVariables.userProfile.url);
					// The balance-point value replaces GlobalVariables.activeDownloads only when
					// the key is present, and otherwise keeps its current value.
					GlobalVariables.activeDownloads = jsonData.optInt("total_balance_point", GlobalVariables.activeDownloads);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				ActivityCompat21.a.a("Login Success!", this.getActivity());
				
				// open the database in read/write mode
				SQLiteDatabase db = null;
				// If the database cannot be opened, only the local update is skipped; the
				// in-memory profile is still updated and the listener still notified.
				try{
					db = GlobalVariables.dbHelper.getWritableDatabase();
				}catch(SQLiteException e){
					// no database available; the local update is skipped
				}
				// edit the local database for this user account that they match their profile with t1c account
				if(db != null){
					try{
						String update_query = "UPDATE users SET the_one_email = ?, the_one_customer_mobile_id = ? WHERE user_name = ?;";
						new StringBuilder("onReceiveMatchResponse SQL ").append(update_query);
						GlobalVariables.logError();
						// Bound arguments fill the placeholders in order: the email, the mobile
						// id, then the current user name as the row key. The finally block closes
						// the database even if execSQL throws.
						db.execSQL(update_query, new Object[]{the_one_email, the_one_customer_mobile_id, GlobalVariables.userProfile.getUserName()});
					}finally{
						db.close();
					}
				}
				
				// Update the global user profile
				GlobalVariables.userProfile.author = the_one_email;
				GlobalVariables.userProfile.url = the_one_customer_mobile_id;
				
				if(this.listener != null){
					this.listener.onLoginSuccess();
				}
				// On success the dialog is dismissed after onLoginSuccess returns, whereas the
				// failure branch dismisses it before passing on the server's description.
				this.dismissLoadingDialog();
			}else{
				this.dismissLoadingDialog();
				ActivityCompat21.a.a("Login failed", errorMessage, this.getActivity());
			}
		}
	}
}
