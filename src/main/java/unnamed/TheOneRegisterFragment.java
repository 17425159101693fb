/*
 * Collects a registration form (email, password and its confirmation, card number, nationality
 * choice, personal ID and birth date) and sends it as a JSON request through HttpRequestTask.
 * onAttach stores the hosting activity as the listener and derives scale factors, and onCreateView
 * then uses them to size the labels, fields and buttons it wires up. The register click handler
 * checks the fields, shows a progress dialog and disables the register button before
 * sendRegisterRequest builds the request body. onResult later parses the reply's status block,
 * dismisses that dialog and re-enables the button. On failure it moves focus to the field matching
 * the error code; on success it writes the returned values into the users table and
 * GlobalVariables.userProfile, then calls onRegisterSucceeded.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HttpRequestTask.ResultListener so that sendRegisterRequest can hand the fragment
 * itself to the request task as its result listener.
 */
public final class TheOneRegisterFragment extends BaseFragment implements HttpRequestTask.ResultListener {

    /**
     * Set by showLoadingDialog and dismissed by onResult or by the no-connection branch of
     * sendRegisterRequest; it stays null if ProgressDialog.show threw, which is why both
     * dismissals check for null and isShowing first.
     */
    private ProgressDialog progressDialog;

    /**
     * Pixels per dp from GlobalVariables.dpToPx(1.0f); it stays 1.0 unless the host activity
     * implements the listener interface, because onAttach only computes the scales in that branch.
     */
    private float dpScale = 1.0f;

    /**
     * Product of the tablet factor (0.80 on tablets, 1.0 otherwise), FontUtil's width scale and
     * dpScale. It multiplies the hard-coded heights, margins and paddings in onCreateView.
     * Example: on a tablet with dpScale 2.0 and a width scale of 1.0 it is 1.6, so a 24.0 label
     * height becomes (int) 38.4 = 38 pixels.
     */
    private float layoutScale = 1.0f;

    /**
     * layoutScale times FontUtil's small density scale; only the two buttons' 40-unit text sizes
     * use it.
     */
    private float buttonTextScale = 1.0f;

    /**
     * layoutScale times FontUtil's density scale; used for the 28-unit text sizes of the title,
     * labels, fields and radio buttons.
     */
    private float textScale = 1.0f;

    /**
     * Host activity cast to the callback interface in onAttach and cleared in onDetach. Both
     * callers check it for null, since it stays null when the activity does not implement the
     * interface.
     */
    private OnTheOneRegisterFragmentListener listener;

    /**
     * Loaded in onCreateView from the asset path FontUtil.regularFontPath and shared by the title,
     * labels, fields, radio buttons and buttons.
     */
    private Typeface labelTypeface;

    private TextView registerTextView;

    private LinearLayout formLayout;

    private TextView usernameLabel;

    private EditText usernameEditText;

    private TextView passwordLabel;

    private EditText passwordEditText;

    private TextView confirmPasswordLabel;

    private EditText confirmPasswordEditText;

    private TextView cardNumberLabel;

    private EditText cardNumberEditText;

    private TextView nationLabel;

    private RadioGroup nationRadioGroup;

	private RadioButton nationThaiRadioButton;

	/**
	 * The request carries only whether this button is checked, as a boolean; with neither button
	 * checked the value sent is false.
	 */
	private RadioButton nationExpatRadioButton;

    private TextView personalIdLabel;

    private EditText personalIdEditText;

    private TextView birthdayLabel;

    /**
     * Preset from userProfile.thumbnail in onCreateView when that string parses, and read back in
     * the register click handler.
     */
    private DatePicker birthdayDatePicker;

    /**
     * Disabled while a request is outstanding so a second click cannot start another request
     * before the reply. onResult and the no-connection branch of sendRegisterRequest enable it
     * again.
     */
    private Button registerButton;

    private Button backButton;

    /**
     * Attaches an empty argument Bundle. Nothing in this class reads it, so the form state comes
     * from GlobalVariables and the views.
     */
    public static TheOneRegisterFragment newInstance() {
    	TheOneRegisterFragment fragment = new TheOneRegisterFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public void showLoadingDialog(CharSequence title, String message, boolean indeterminate, boolean cancelable)
    {
		// Debug trace
		this.getClass().getName();
		new StringBuilder("showLoadingDialog title: ").append(title).append(" message: ").append(message);
		GlobalVariables.logDebug();

    	// The dialog is kept in progressDialog so onResult can dismiss it. Any exception from
    	// ProgressDialog.show is swallowed and leaves the field as it was.
    	try {
    		this.progressDialog = ProgressDialog.show(this.getActivity(), title, message, true, false);
    	}
    	catch(Exception e) {}
    }

    /**
     * Turns the raw reply into a success flag, an error code and a description, then takes either
     * the error path or the success path; both paths end by re-enabling the register button.
     */
    @Override
	public void onResult(String serviceName, String responseText) {

    	// The success branch reads and writes GlobalVariables.userProfile, so the profile is
    	// reloaded from the activity first if it is null.
    	if(GlobalVariables.userProfile == null)
    	{
    		GlobalVariables.loadUserProfile((Context) this.getActivity());

    	}

    	JSONObject jsonObjRecv = null;
    	// Defaults used when the reply is not usable JSON: code 99, "Unknown error" and no
    	// success. A JSONException therefore falls through to the error path, and none of the
    	// focus rules match 99.
    	int errorCode = 99;
    	String errorDescription = "Unknown error";
    	Boolean isSuccess = false;

    	// Check Internet connection timeout
    	if(responseText==null || "".equals(responseText)){
    		isSuccess = false;
    		// An empty or null reply is reported as a timeout with code -1. That code also matches
    		// no focus rule, so no field gets focus.
    		errorCode = -1;
    		errorDescription = "connection timeout";
    	}
    	else {

    		try {
    			// Parse JSON string to JSON Object
    			jsonObjRecv = new JSONObject(responseText);

    			// Display JSON object
    			new StringBuilder("jsonObjRecv = ").append(jsonObjRecv.toString());
    			GlobalVariables.logDebug();

    			// Get status code and message
    			//****************************
    			JSONObject status = jsonObjRecv.getJSONObject("status");
    			// getJSONObject and getString throw when status or its message is missing. The
    			// exception skips the remaining reads, so isSuccess keeps its false default.
    			String message = status.getString("message");

    			isSuccess = (Boolean) status.get("success");

    			// description and code are optional in the reply and fall back to the same
    			// defaults set above.
    			errorDescription = status.optString("description", "Unknown error");
    			errorCode = status.optInt("code", 99);

    			new StringBuilder("success = ").append(isSuccess);
    			GlobalVariables.logDebug();
    			new StringBuilder("message = ").append(message);
    			GlobalVariables.logDebug();

    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}

    	// Dismiss loading dialog
    	if (this.progressDialog != null && this.progressDialog.isShowing())
    	{
    		// The dialog is dismissed before either path runs, and only if showLoadingDialog
    		// managed to create it.
    		this.progressDialog.dismiss();
    	}

    	//Check result - if success then save user information
    	this.getClass().getName();
    	GlobalVariables.logVerbose();

        if (!isSuccess) {

        	// Moves focus to the field tied to the server error code: 4 gives username, 5
        	// password, 1 card number, and 2 or 3 personal ID. Any other code, such as -1 or 99,
        	// leaves focus where it is.
        	if (errorCode == 4) {
        		this.usernameEditText.clearFocus();
        		this.usernameEditText.requestFocus();

        	}
        	else if (errorCode == 5) {
        		this.passwordEditText.clearFocus();
        		this.passwordEditText.requestFocus();

        	}
            else if (errorCode == 1) {
                this.cardNumberEditText.clearFocus();
                this.cardNumberEditText.requestFocus();

            } else if ((errorCode == 2) || (errorCode == 3)) {
                this.personalIdEditText.clearFocus();
                this.personalIdEditText.requestFocus();

            }

        	// The message is passed to ActivityCompat21.a.a only while the fragment is visible;
        	// the focus change above runs either way.
        	if(this.isVisible() == true)
        	{
        		ActivityCompat21.a.a("Error", errorDescription, this.getActivity());
        	}
        }
        else
        {
        	//Update user session - we received t1c_email, customer_mobile_id, total_balance_point
        	String updatedUserName = GlobalVariables.userProfile.author;
        	// Both values start from the current profile, so a missing data object or missing keys
        	// keep them unchanged. Example: if data holds only t1c_email, the email is replaced
        	// while the mobile id stays userProfile.url.
        	String updatedMobileId =  GlobalVariables.userProfile.url;
        	
        	try {
        		JSONObject data = jsonObjRecv.getJSONObject("data");
        		updatedUserName = data.optString("t1c_email", GlobalVariables.userProfile.author);
        		updatedMobileId = data.optString("customer_mobile_id", GlobalVariables.userProfile.url);
        		// total_balance_point is stored into GlobalVariables.activeDownloads and keeps its
        		// old value when the key is absent.
        		GlobalVariables.activeDownloads = data.optInt("total_balance_point", GlobalVariables.activeDownloads);
        		
        	} catch(JSONException e) {
        		e.printStackTrace();
        	}
            
        	// Notify user for login success
        	ActivityCompat21.a.a("Login Success!", this.getActivity());

            //Update user table
            SQLiteDatabase db = null;
            // A SQLiteException from opening the database is swallowed, leaving db null. The table
            // update is then skipped, but the in-memory profile is still updated below.
            try {
            	db = GlobalVariables.dbHelper.getWritableDatabase();
            }
            catch(SQLiteException dbe) { }

            if (db != null) {
	            try {
	                // The row is matched by the current user name, and the values are given as
	                // bind arguments rather than placed in the SQL text. If no row has that
	                // user_name, nothing changes and no error is raised.
	                String updateUsersTable = "UPDATE users SET the_one_email = ?, the_one_customer_mobile_id = ? WHERE user_name = ?;";
	                new StringBuilder("onReceiveMatchResponse SQL ").append(updateUsersTable);
	                GlobalVariables.logError();
	                db.execSQL(updateUsersTable, new Object[] { updatedUserName, updatedMobileId, GlobalVariables.userProfile.getUserName() });
	
	            } finally {
	                // Closed in finally so an exception from execSQL still releases the handle
	                // before it propagates.
	                db.close();
	            }
            }

            //Update internal session
            GlobalVariables.userProfile.author = updatedUserName;
            // The in-memory profile gets the same values as the row, so later reads agree with it
            // without a reload.
            GlobalVariables.userProfile.url = updatedMobileId;

            //Notify the listener
            if (this.listener != null)
            {
                // The listener hears of success only after the database and profile updates.
                this.listener.onRegisterSucceeded();
            }
        }
        // Runs on both paths, pairing with the setEnabled(false) call in the register click
        // handler.
        this.registerButton.setEnabled(true);
	}

    /**
     * Runs before onCreateView, so the scales stored here are ready when the views are sized.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //Is the parent implementing the OnTheOneRegisterFragmentListener interface? If so we select it to send any events to.
        if(activity instanceof OnTheOneRegisterFragmentListener)
        {
            this.listener = (OnTheOneRegisterFragmentListener) activity;

            float androidScale = 1.0f;
            if (GlobalVariables.isTablet(getActivity()))
            {
                // Tablets get 0.80 of the layout scale; other devices keep 1.0.
                androidScale = 0.80f;
            }

            //Store densidy for scaling text
            this.dpScale = GlobalVariables.dpToPx(1.0f, getActivity());
            this.layoutScale = androidScale * (FontUtil.getWidthScale(1.0f, getActivity()) * this.dpScale);
            this.buttonTextScale = this.layoutScale * FontUtil.getSmallDensityScale(1, getActivity());
            // Example: with layoutScale 1.6 and a density scale of 1.25, textScale is 2.0, so the
            // 28-unit text sizes become 56.
            this.textScale = this.layoutScale * FontUtil.getDensityScale(1, getActivity());
        }
        else
        {
      		// When the host does not implement the interface, listener stays null and the four
      		// scales keep their 1.0 defaults, so the form is laid out unscaled.
      		new StringBuilder("The activity - ").append(activity.toString()).append(" does not implement OnTheOneRegisterFragmentListener");
      		GlobalVariables.logError();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// Inflated without attaching to container; the returned view is attached by the fragment
    	// manager.
    	final View fragmentView = inflater.inflate(R.layout.fragment_the_one_register, container, false);

        this.labelTypeface = Typeface.createFromAsset(this.getActivity().getAssets(),  FontUtil.regularFontPath);

        this.registerTextView = (TextView) fragmentView.findViewById(R.id.registerTextView);
        this.formLayout = (LinearLayout) fragmentView.findViewById(R.id.registerFormLayout);
        this.usernameLabel = (TextView) fragmentView.findViewById(R.id.registerFormUsernameLabel);
        this.usernameEditText = (EditText) fragmentView.findViewById(R.id.registerFormUsernameEditText);
        this.passwordLabel = (TextView) fragmentView.findViewById(R.id.registerFormPasswordLabel);
        this.passwordEditText = (EditText) fragmentView.findViewById(R.id.registerFormPasswordEditText);
        this.confirmPasswordLabel = (TextView) fragmentView.findViewById(R.id.confirmPasswordLabel);
        this.confirmPasswordEditText = (EditText) fragmentView.findViewById(R.id.confirmPasswordEditText);
        this.cardNumberLabel = (TextView) fragmentView.findViewById(R.id.cardNumberLabel);
        this.cardNumberEditText = (EditText) fragmentView.findViewById(R.id.cardNumberEditText);
        this.nationLabel = (TextView) fragmentView.findViewById(R.id.nationLabel);
        this.nationRadioGroup = (RadioGroup) fragmentView.findViewById(R.id.nationRadioGroup);
        this.nationThaiRadioButton = (RadioButton) fragmentView.findViewById(R.id.nationThaiRadioButton);
		this.nationExpatRadioButton = (RadioButton) fragmentView.findViewById(R.id.nationExpatRadioButton);
        this.personalIdLabel = (TextView) fragmentView.findViewById(R.id.personalIdLabel);
        this.personalIdEditText = (EditText) fragmentView.findViewById(R.id.personalIdEditText);
        this.birthdayLabel = (TextView) fragmentView.findViewById(R.id.birthdayLabel);
        this.birthdayDatePicker = (DatePicker) fragmentView.findViewById(R.id.birthdayDatePicker);
        this.registerButton = (Button) fragmentView.findViewById(R.id.registerButton);
        this.backButton = (Button) fragmentView.findViewById(R.id.backButton);
        
        //Restore values from the user account
        String guestUserName = GlobalVariables.userProfile.getUserName();
        // Prefills the email field with the stored user name only when that name is non-empty.
        if((guestUserName != null) && (guestUserName.isEmpty() == false))
        {
        	this.usernameEditText.setText(guestUserName);
        }
        String guestDateOfBirth = GlobalVariables.userProfile.thumbnail;
        // The substrings below need at least ten characters; a shorter or null value leaves the
        // picker at its default date.
        if((guestDateOfBirth != null) && (guestDateOfBirth.length() >= 10))
        {
        	// Parse a date string such as 1991-02-03 and set it into the DatePicker (months there are zero-based).
        	try 
        	{
        	    // Only characters 0-3, 5-6 and 8-9 are read. The separators at positions 4 and 7
        	    // are not checked, so 1991/02/03 parses the same way. A non-digit in the read
        	    // ranges throws NumberFormatException, which is logged and leaves the picker
        	    // untouched.
        	    int year = Integer.parseInt(GlobalVariables.userProfile.thumbnail.substring(0, 4));
                int month = Integer.parseInt(GlobalVariables.userProfile.thumbnail.substring(5, 7));
                int day = Integer.parseInt(GlobalVariables.userProfile.thumbnail.substring(8, 10));
                
            	this.birthdayDatePicker.updateDate(year, month - 1, day);
            }
        	catch(NumberFormatException pe)
        	{
            	new StringBuilder("Unable to parse date of birth - ").append(guestDateOfBirth);
            	GlobalVariables.logInfo();
        	}
        }

        // Register user login button
        this.registerButton.setOnClickListener(new View.OnClickListener() {

            // Reads every field first, then checks them in a fixed order and stops at the first
            // failure, showing one message and focusing that field. Only when all checks pass is
            // the request sent.
            public void onClick(View view) {

                //Capture the form information into data to save
                //***********************************************
            	//Collect inputs from edit text

                String userEmail = getUsernameEditText(TheOneRegisterFragment.this).getText().toString().trim();
                // The email is trimmed, but the two password fields are compared untrimmed, so
                // trailing spaces count toward a match.
                String userPassword = getPasswordEditText(TheOneRegisterFragment.this).getText().toString();
                String userConfirmPassword = getConfirmPasswordEditText(TheOneRegisterFragment.this).getText().toString();
                String userCardNumber = getCardNumberEditText(TheOneRegisterFragment.this).getText().toString();
                // getMonth is zero-based, so 1 is added before the value goes through
                // StringUtils.padLeft with length 2 and "0". The birth date is assembled in the
                // year-month-day order that onCreateView parses.
                String month = StringUtils.padLeft(Integer.toString(getBirthdayDatePicker(TheOneRegisterFragment.this).getMonth() + 1), 2, "0");
                String dayOfMonth = StringUtils.padLeft(Integer.toString(getBirthdayDatePicker(TheOneRegisterFragment.this).getDayOfMonth()), 2, "0");
                String birthDate = getBirthdayDatePicker(TheOneRegisterFragment.this).getYear() + "-" + month + "-" + dayOfMonth;
                String personalId = getPersonalIdEditText(TheOneRegisterFragment.this).getText().toString();

                //Check for missing entries
                //*************************
                if(userEmail.length() == 0)
                {
                    String message = "Required field is empty.\n\nกรุณากรอกข้อมูล \"อีเมลล์\"" ;
                    ActivityCompat21.a.a(message, TheOneRegisterFragment.this.getActivity());

                    getUsernameEditText(TheOneRegisterFragment.this).clearFocus();
                    getUsernameEditText(TheOneRegisterFragment.this).requestFocus();
                }
                else if(userPassword.length() == 0)
                {
                    String message = "Required field is empty.\n\nกรุณากรอกข้อมูล \"รหัสผ่าน\"" ;
                    ActivityCompat21.a.a(message, TheOneRegisterFragment.this.getActivity());

                    getPasswordEditText(TheOneRegisterFragment.this).clearFocus();
                    getPasswordEditText(TheOneRegisterFragment.this).requestFocus();
                }

                else if(userConfirmPassword.length() == 0)
                {
                    String message = "Required field is empty.\n\nกรุณากรอกข้อมูล \"ยืนยันรหัสผ่าน\"" ;
                    ActivityCompat21.a.a(message, TheOneRegisterFragment.this.getActivity());

                    getConfirmPasswordEditText(TheOneRegisterFragment.this).clearFocus();
                    getConfirmPasswordEditText(TheOneRegisterFragment.this).requestFocus();
                }
                else if(userPassword.compareTo(userConfirmPassword) != 0)
                {
                    String message = "Your confirmed password is not matched.\n\nยืนยันรหัสผ่านไม่ตรงกับรหัสผ่าน" ;
                    ActivityCompat21.a.a(message, TheOneRegisterFragment.this.getActivity());

                    getConfirmPasswordEditText(TheOneRegisterFragment.this).clearFocus();
                    getConfirmPasswordEditText(TheOneRegisterFragment.this).requestFocus();
                }
                else if(userCardNumber.length() == 0)
                {
                    String message = "Required field is empty.\n\nกรุณากรอกข้อมูล \"หมายเลขบัตร The 1 Card\"" ;
                    ActivityCompat21.a.a(message, TheOneRegisterFragment.this.getActivity());

                    getCardNumberEditText(TheOneRegisterFragment.this).clearFocus();
                    getCardNumberEditText(TheOneRegisterFragment.this).requestFocus();
                }
                else if(personalId.length() == 0)
                {
                    String message = "Required field is empty.\n\nกรุณากรอกข้อมูล \"เลขบัตรประชาชน\"" ;
                    ActivityCompat21.a.a(message, TheOneRegisterFragment.this.getActivity());

                    getPersonalIdEditText(TheOneRegisterFragment.this).clearFocus();
                    getPersonalIdEditText(TheOneRegisterFragment.this).requestFocus();
                }
                else
                {
                	//Inform user we are working(hopefully;)
                	showLoadingDialog(AppConfig.appName, "Logging in...Please wait.", true, false);

                	// The dialog is shown before the request is sent so onResult can find it to
                	// dismiss, and the button stays disabled until a result or the no-connection
                	// branch.
                	getRegisterButton(TheOneRegisterFragment.this).setEnabled(false);
                    // The values are passed already read, so sendRegisterRequest does not touch
                    // the views. nationExpatRadioButton.isChecked becomes personalIdNationType.
                    sendRegisterRequest(TheOneRegisterFragment.this, birthDate, userCardNumber, personalId, nationExpatRadioButton.isChecked(), userEmail, userPassword);
                }
            }
        });


        // Back user login button
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Nothing happens when no listener is attached.
                if(getListener(TheOneRegisterFragment.this) != null)
                {
                	getListener(TheOneRegisterFragment.this).onBackRequested();
                }
            }
        });
        
        // Change label text
        if(GlobalVariables.getEffectiveLanguageMode() == 0)
        {
        	// Language mode 0 selects the Thai-script texts; any other value selects the English
        	// ones.
        	this.registerTextView.setText("สร้างยูสเซอร์ระบบ The1Card คุณสามารถใช้ยูสเซอร์นี้ล๊อกอิน แอพ The1Book, The1Card และ http://www.the-1-card.com ได้");
        	this.usernameLabel.setText("อีเมล");
            this.passwordLabel.setText("พาสเวิร์ด");
            this.confirmPasswordLabel.setText("ยืนยันพาสเวิร์ด");
            this.cardNumberLabel.setText("เลข The1Card");
            this.personalIdLabel.setText("เลขบัตรประชาชน");
            this.birthdayLabel.setText("วันเกิด");
            this.registerButton.setText("สมัครบัญชีผู้ใช้ The1Card");
            this.backButton.setText("กลับ");
        }
        else {
        	this.registerTextView.setText("Register The1Card account. You can also use the user to login The1Book application, The1Card application and http://www.the-1-card.com");
        	this.usernameLabel.setText("Email");
            this.passwordLabel.setText("Password");
            this.confirmPasswordLabel.setText("Retype Password");
            this.cardNumberLabel.setText("The1Card ID");
            this.personalIdLabel.setText("ID Number");
            this.birthdayLabel.setText("Date of Birth");
            this.registerButton.setText("Register The1Card");
            this.backButton.setText("Back");
        }
        
        this.registerTextView.setTextSize(28 *  this.textScale);
        this.registerTextView.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        this.registerTextView.setTypeface(this.labelTypeface);
        
        //Space below title text
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.registerTextView.getLayoutParams();
        // The layout params are changed in place; the margin applies when the view is first laid
        // out after onCreateView returns.
        layoutParams.bottomMargin = (int) (this.layoutScale * 20.0f);
        
        

        // Set appearance from code on label
        this.formLayout.setPadding((int) (this.layoutScale * 10.0f),(int) (this.layoutScale * 0.0f),(int) (this.layoutScale * 10.0f),(int) (this.layoutScale * 10.0f));

        // The username, password, confirm password, card number and personal ID rows share this
        // pattern: 28-unit text and 24-unit height. The label has 5-unit margins on top, right and
        // bottom; the field has them on left, top and bottom. Example: with layoutScale 1.0 each
        // field is 24 pixels high.
        this.usernameLabel.setTextSize(28 *  this.textScale);
        this.usernameLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        this.usernameLabel.getLayoutParams().height = (int) (this.layoutScale * 24.0f);
        layoutParams = (LinearLayout.LayoutParams) this.usernameLabel.getLayoutParams();
        layoutParams.setMargins(0, (int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f));
        this.usernameLabel.setTypeface(this.labelTypeface);

        this.usernameEditText.setTypeface(this.labelTypeface);
        this.usernameEditText.getLayoutParams().height = (int) (this.layoutScale * 24.0f);
        this.usernameEditText.setTextSize(28 *  this.textScale);

        layoutParams = (LinearLayout.LayoutParams) this.usernameEditText.getLayoutParams();
        layoutParams.setMargins((int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f), 0, (int) (this.layoutScale * 5.0f));

        //Singleline attributes
        this.usernameEditText.setSingleLine(true);
        
        
        
        
        
        // Set appearance from code on label
        this.passwordLabel.setTextSize(28 *  this.textScale);
        this.passwordLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        this.passwordLabel.getLayoutParams().height = (int) (this.layoutScale * 24.0f);
        layoutParams = (LinearLayout.LayoutParams) this.passwordLabel.getLayoutParams();
        layoutParams.setMargins(0, (int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f));
        this.passwordLabel.setTypeface(this.labelTypeface);

        this.passwordEditText.setTypeface(this.labelTypeface);
        this.passwordEditText.getLayoutParams().height = (int) (this.layoutScale * 24.0f);
        this.passwordEditText.setTextSize(28 *  this.textScale);

        layoutParams = (LinearLayout.LayoutParams) this.passwordEditText.getLayoutParams();
        layoutParams.setMargins((int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f), 0, (int) (this.layoutScale * 5.0f));

        //Singleline attributes
        this.passwordEditText.setSingleLine(true);
        // TYPE_TEXT_VARIATION_PASSWORD masks the typed characters; the confirm field below gets
        // the same input type.
        this.passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        
        
        
        
        // Set appearance from code on label
        this.confirmPasswordLabel.setTextSize(28 *  this.textScale);
        this.confirmPasswordLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        this.confirmPasswordLabel.getLayoutParams().height = (int) (this.layoutScale * 24.0f);
        layoutParams = (LinearLayout.LayoutParams) this.confirmPasswordLabel.getLayoutParams();
        layoutParams.setMargins(0, (int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f));
        this.confirmPasswordLabel.setTypeface(this.labelTypeface);

        this.confirmPasswordEditText.setTypeface(this.labelTypeface);
        this.confirmPasswordEditText.getLayoutParams().height = (int) (this.layoutScale * 24.0f);
        this.confirmPasswordEditText.setTextSize(28 *  this.textScale);

        layoutParams = (LinearLayout.LayoutParams) this.confirmPasswordEditText.getLayoutParams();
        layoutParams.setMargins((int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f), 0, (int) (this.layoutScale * 5.0f));

        //Singleline attributes
        this.confirmPasswordEditText.setSingleLine(true);
        this.confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        
        
        
        
        
        // Set appearance from code on label
        this.cardNumberLabel.setTextSize(28 *  this.textScale);
        this.cardNumberLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        this.cardNumberLabel.getLayoutParams().height = (int) (this.layoutScale * 24.0f);
        layoutParams = (LinearLayout.LayoutParams) this.cardNumberLabel.getLayoutParams();
        layoutParams.setMargins(0, (int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f));
        this.cardNumberLabel.setTypeface(this.labelTypeface);

        this.cardNumberEditText.setTypeface(this.labelTypeface);
        this.cardNumberEditText.getLayoutParams().height = (int) (this.layoutScale * 24.0f);
        this.cardNumberEditText.setTextSize(28 *  this.textScale);

        layoutParams = (LinearLayout.LayoutParams) this.cardNumberEditText.getLayoutParams();
        layoutParams.setMargins((int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f), 0, (int) (this.layoutScale * 5.0f));

        //Singleline attributes
        this.cardNumberEditText.setSingleLine(true);
        
        
        
        // Set appearance from code on label
        this.nationLabel.setTextSize(28 *  this.textScale);
        this.nationLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        this.nationLabel.getLayoutParams().height = (int) (this.layoutScale * 24.0f);
        this.nationLabel.setTypeface(this.labelTypeface);

        // The nation group is 40 units high, with margins on all four sides and a shelf
        // background, unlike the 24-unit text rows.
        this.nationRadioGroup.setGravity(Gravity.CENTER);
        this.nationRadioGroup.getLayoutParams().height = (int) (this.layoutScale * 40.0f);
        this.nationRadioGroup.setBackgroundColor(getResources().getColor(R.color.app_theme_shelf_color));

        layoutParams = (LinearLayout.LayoutParams) this.nationRadioGroup.getLayoutParams();
        layoutParams.setMargins((int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f));

        this.nationThaiRadioButton.setTextSize(28 * this.textScale);
        this.nationThaiRadioButton.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        this.nationThaiRadioButton.getLayoutParams().height = (int) (this.layoutScale * 40.0f);
        this.nationThaiRadioButton.setTypeface(this.labelTypeface);
        // Radio button texts are set here regardless of the language mode chosen above.
        this.nationThaiRadioButton.setText("ไทย");

        this.nationExpatRadioButton.setTextSize(28 * this.textScale);
        this.nationExpatRadioButton.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        this.nationExpatRadioButton.getLayoutParams().height = (int) (this.layoutScale * 40.0f);
        this.nationExpatRadioButton.setTypeface(this.labelTypeface);
        this.nationExpatRadioButton.setText("Expat");


        

        // Set appearance from code on label
        this.personalIdLabel.setTextSize(28 *  this.textScale);
        this.personalIdLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        this.personalIdLabel.getLayoutParams().height = (int) (this.layoutScale * 24.0f);
        layoutParams = (LinearLayout.LayoutParams) this.personalIdLabel.getLayoutParams();
        layoutParams.setMargins(0, (int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f));
        this.personalIdLabel.setTypeface(this.labelTypeface);

        this.personalIdEditText.setTypeface(this.labelTypeface);
        this.personalIdEditText.getLayoutParams().height = (int) (this.layoutScale * 24.0f);
        this.personalIdEditText.setTextSize(28 *  this.textScale);

        layoutParams = (LinearLayout.LayoutParams) this.personalIdEditText.getLayoutParams();
        layoutParams.setMargins((int) (this.layoutScale * 5.0f), (int) (this.layoutScale * 5.0f), 0, (int) (this.layoutScale * 5.0f));

        //Singleline attributes
        this.personalIdEditText.setSingleLine(true);
        
        
        
        
        
        
        // Set appearance from code on label
        this.birthdayLabel.setTextSize(28 *  this.textScale);
        this.birthdayLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        this.birthdayLabel.getLayoutParams().height = (int) (this.layoutScale * 24.0f);
        this.birthdayLabel.setTypeface(this.labelTypeface);
       
        //Space below
        layoutParams = (LinearLayout.LayoutParams) this.birthdayDatePicker.getLayoutParams();
        // A 20-unit bottom margin separates the picker from the buttons, matching the space below
        // the title.
        layoutParams.setMargins(0, (int) (this.layoutScale * 5.0f), 0, (int) (this.layoutScale * 20.0f));
        
        // Set appearance from code on button
        this.registerButton.setTextSize(40 *  this.buttonTextScale);
        this.registerButton.setTypeface(this.labelTypeface);
        this.registerButton.getLayoutParams().height = (int) (this.layoutScale * 40.0f);
        
        // Set appearance from code on button
        this.backButton.setTextSize(40 *  this.buttonTextScale);
        this.backButton.setTypeface(this.labelTypeface);
        this.backButton.getLayoutParams().height = (int) (this.layoutScale * 40.0f);
        
        //Done
        return fragmentView;
    }
    
    

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener keeps onResult and the back button from calling into a detached
        // activity when a reply arrives later.
        this.listener = null;
    }


    /**
     * Implemented by the host activity: onRegisterSucceeded is called after the profile is saved,
     * and onBackRequested is called from the back button.
     */
    public interface OnTheOneRegisterFragmentListener {
        public void onRegisterSucceeded();
        public void onBackRequested();
    }


	/**
	 * Static accessors through which the anonymous click listeners reach this fragment's views and
	 * listener.
	 */
	public static EditText getUsernameEditText(
			TheOneRegisterFragment theOneRegisterFragment) {
		return theOneRegisterFragment.usernameEditText;
	}


	public static OnTheOneRegisterFragmentListener getListener(
			TheOneRegisterFragment theOneRegisterFragment) {
		return theOneRegisterFragment.listener;
	}

	public static EditText getPasswordEditText(
			TheOneRegisterFragment theOneRegisterFragment) {
		return theOneRegisterFragment.passwordEditText;
	}


	public static EditText getCardNumberEditText(
			TheOneRegisterFragment theOneRegisterFragment) {
		return theOneRegisterFragment.cardNumberEditText;
	}


	public static DatePicker getBirthdayDatePicker(
			TheOneRegisterFragment theOneRegisterFragment) {
		return theOneRegisterFragment.birthdayDatePicker;
	}


	public static EditText getPersonalIdEditText(
			TheOneRegisterFragment theOneRegisterFragment) {
		return theOneRegisterFragment.personalIdEditText;
	}


	public static EditText getConfirmPasswordEditText(
			TheOneRegisterFragment theOneRegisterFragment) {
		return theOneRegisterFragment.confirmPasswordEditText;
	}


	public static Button getRegisterButton(
			TheOneRegisterFragment theOneRegisterFragment) {
		return theOneRegisterFragment.registerButton;
	}


	/**
	 * When ActivityCompat21.a.a returns false for the activity, it releases the dialog and button
	 * and sends nothing. Otherwise it builds the JSON body and starts an HttpRequestTask with the
	 * fragment as its listener.
	 */
	public static void sendRegisterRequest(
			TheOneRegisterFragment theOneRegisterFragment, String birthDate,
			String userCardNumber, String personalId, boolean personalIdNationType, 
			String username, String password) {
		
		//Check for internet connection
    	if(ActivityCompat21.a.a(theOneRegisterFragment.getActivity()) != true)
    	{
    		ActivityCompat21.a.a("No internet connection. Cannot load website", theOneRegisterFragment.getActivity());

    		// No request is sent, so release the loading dialog and the register button
    		if (theOneRegisterFragment.progressDialog != null && theOneRegisterFragment.progressDialog.isShowing())
    		{
    			theOneRegisterFragment.progressDialog.dismiss();
    		}
    		if (theOneRegisterFragment.registerButton != null)
    		{
    			theOneRegisterFragment.registerButton.setEnabled(true);
    		}
    	}
    	else
    	{
    		//Create jsonObject
        	JSONObject jsonObject = new JSONObject();
        	UserAccount userAccount = GlobalVariables.userProfile;
        	
            try {
                // The token comes from userProfile.filePath; the birthday, card number, ID number
                // and email go as given.
                jsonObject.put("token", GlobalVariables.userProfile.filePath);
                jsonObject.put("birthday", birthDate);
                jsonObject.put("t1c_card_no", userCardNumber);
                jsonObject.put("id_card_no", personalId);
                jsonObject.put("email", username);
                try {
                    jsonObject.put("password", Crypto.encrypt(password.getBytes()));
                } 
                catch (IOException e) {
                	
                	jsonObject.put("password", password);
                	e.printStackTrace();
				}

                // bundle_type is added only when a current book is set.
                if (GlobalVariables.currentBook != null) {
                    jsonObject.put("bundle_type", GlobalVariables.currentBook.bundleType);
                }

                new StringBuilder("jsonObj for userMatchT1CByRegister = ").append(jsonObject.toString());
                GlobalVariables.logInfo();

            }
            catch(JSONException e) {
            	// A JSONException is printed, and the request is still sent with whatever keys
            	// were put before it.
            	e.printStackTrace();
            }

        	// The fragment is passed as the listener argument; the name userMatchT1CByRegister
        	// also labels the body in the log line above.
        	HttpRequestTask task = new HttpRequestTask("userMatchT1CByRegister", "T1C", "userMatchT1CByRegister", jsonObject, theOneRegisterFragment, false, false, 10000);
        	task.execute("https://" + AppConfig.serverHost + "/private/meb/api/released/index.php");
        	
    	}		
	}
}
