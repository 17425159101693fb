/*
 * Registers a new account through a three-page form, then either returns the entered credentials
 * to the launching activity or goes on to log in and download the profile. onCreate looks up the
 * views, scales and translates them, wires the page, reset and submit handlers, and prefills
 * fields for Facebook or isCreateWithTheOne launches from intent extras. The submit handler
 * validates the input and posts a createUser request to apiUrl. Every reply arrives in
 * getASKAsyncTaskFinishedResponseString, which branches on the request key. Login replies store
 * the token in the users table and request user info, and that reply fills users and
 * GlobalVariables.userProfile before the activity finishes with a result code.
 */
package com.belroto.meb.eink;

import android.app.Activity;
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
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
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

import unnamed.AppConfig;
import unnamed.Crypto;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import unnamed.StringUtils;

public class EinkCreateUserActivity extends ASKActivity implements View.OnKeyListener {
    /**
     * Endpoint that every request in this class posts to, over HTTPS on AppConfig.serverHost. The
     * createUser request and the follow-up user-info request both use it; they differ only in the
     * action names handed to HttpRequestTask.
     */
    static final String apiUrl = "https://" + AppConfig.serverHost
            + "/private/meb/api/released/index.php";

    static {
        new StringBuilder("http://").append(AppConfig.serverHost).append("/private/meb/api/released/index.php");
    }

    /**
     * Layout multipliers computed once in onCreate. They are read only by the vendor styling
     * block, and screenScale only feeds scaleFactor. All four start at 1, so a size computed
     * before onCreate sets them stays unscaled.
     */
    private float screenScale = 1f;
    /**
     * Base pixel multiplier: tabletScale times FontUtil.getWidthScale times screenScale. For
     * example, a tablet with width scale 1.5 and screenScale 2 gives 0.8 × 1.5 × 2 = 2.4, so a
     * 30-unit field height becomes (int) 72 px.
     */
    private float scaleFactor = 1f;
    /**
     * Multiplier for button text sizes (36 × textScale), built from scaleFactor and
     * FontUtil.getSmallDensityScale.
     */
    private float textScale = 1f;
    /**
     * Multiplier for label, field and radio text sizes (28 × textSizeScale), built from
     * scaleFactor and FontUtil.getDensityScale.
     */
    private float textSizeScale = 1f;

    private Typeface typeface;
    private TextView createUserInfoTextView;
    private Button backButton;

    private TextView usernameLabel;
    TextView passwordLabel;
    TextView confirmPasswordLabel;
    private TextView emailLabel;
    private TextView displayNameLabel;
    TextView firstNameLabel;
    TextView lastNameLabel;
    private TextView birthdayLabel;
    private TextView genderLabel;
    private ImageView newsLetterImageView;

    private LinearLayout bottomLayout;

    /**
     * Snapshot of the date when the activity object is created. The three fields below read it
     * only once, so the birthday limit in the date-change listener stays that day even if the
     * screen is left open past midnight.
     */
    private final Calendar calendar = Calendar.getInstance();
    private int currentYear = calendar.get(Calendar.YEAR);
    private int currentMonth = calendar.get(Calendar.MONTH);
    private int currentDay = calendar.get(Calendar.DATE);

    /**
     * Current form page, from 1 to 3. Page 1 holds the account fields, page 2 the names and
     * birthday, and page 3 gender, newsletter, reset and submit. For clicks, the enabled state of
     * the page buttons is what keeps it in range, so a change to a page's contents must be made in
     * the click handlers and in onKey together.
     */
    private int pageIndex = 1;
    private Button prevPageButton;
    private Button nextPageButton;

    private LinearLayout newsLetterLayout;
    private TextView newsLetterLabel;

    RadioButton maleRadioButton;
    RadioButton femaleRadioButton;
    RadioButton notSpecifyRadioButton;
    private RadioGroup genderRadioGroup;

    // values
    boolean newsletterOptIn = true;
    /**
     * Form values captured by the submit handler just before validation. username and password are
     * read again when the createUser reply arrives, either to log in or to return them to the
     * caller, so they must still hold what was submitted; password is the typed text, not the
     * value sent to the server.
     */
    String username = "";
    String password = "";
    String confirmPassword = "";
    String email = "";
    String firstname = "";
    String lastname = "";
    String birthday = "";
    /**
     * Gender code sent to the server: "1" male, "2" female, "0" not specified, mapped from the
     * radio buttons on submit.
     */
    String gender = "1";
    String displayName = "";

    // facebook values
    boolean isFacebookLogin = false;
    /**
     * Facebook profile values read by the reset and submit handlers. This class never assigns
     * them, and they are package-private, so another class in the package can. facebookBirthday is
     * split on "/" as month/day/year, and facebookGender is compared with "male" and "female".
     */
    String facebookId = null;
    String facebookEmail = null;
    String facebookUsername = null;
    String facebookGender = null;
    String facebookBirthday = null;
    String facebookFirstName = null;
    String facebookLastName = null;

    // the one values
    private boolean isCreateWithTheOne = false;
    /**
     * Set from the customer_mobile_id intent extra or from a userLoginStartMebAndT1C reply. When
     * it is non-null under the "ONE" app code, submit skips the password checks, the value is
     * added to the createUser request, and it is written to the_one_customer_mobile_id.
     */
    String customerMobileId = null;
    private String firstnameEn = null;
    private String lastnameEn = null;
    private String firstnameTh = null;
    private String lastnameTh = null;
    private String t1cEmail = null;
    /**
     * Password from the intent extra the_one_password. For isCreateWithTheOne registrations it is
     * used instead of the typed password, both for the post-create login and for the credentials
     * returned to the caller.
     */
    private String theOnePassword = null;

    /**
     * Read from the isLoginAfterCreate intent extra and false when absent. True makes a successful
     * registration log in at once; false returns the credentials in the result intent.
     */
    private boolean isLoginAfterCreate;

    EditText usernameEditText;
    EditText passwordEditText;
    EditText confirmPasswordEditText;
    EditText emailEditText;
    EditText firstnameEditText;
    EditText lastnameEditText;
    EditText displayNameEditText;

    Button resetButton;
    private Button submitButton;

    DatePicker birthdayDatePicker;

    /**
     * Builds a lowercase hex string from byteCount bytes of SecureRandom output, two digits per
     * byte, so 16 bytes give 32 characters and 0 gives an empty string. Masking with 0xff turns a
     * negative byte into its unsigned value before formatting: byte -1 becomes 255 and prints as
     * "ff", and byte 10 prints as "0a".
     */
    private static String randomHex(int byteCount)
    {
        byte[] bytes = new byte[byteCount];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(byteCount * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Copies the name and email values read from intent extras into the form. The display name
     * takes firstnameEn. First and last name prefer the Th pair and fall back to the En pair only
     * when firstnameTh is null, and a last name is written only together with the first name of
     * the same pair. A field whose source is null is left as it is. Called from onCreate after the
     * views are looked up, and again by reset.
     */
    private void prefillTheOneFields()
    {
        if (firstnameEn != null) {
            displayNameEditText.setText(firstnameEn);
        }

        if (firstnameTh != null) {
            firstnameEditText.setText(firstnameTh);

            if (lastnameTh != null) {
                lastnameEditText.setText(lastnameTh);
            }
        } else if (firstnameEn != null) {
            firstnameEditText.setText(firstnameEn);

            if (lastnameEn != null) {
                lastnameEditText.setText(lastnameEn);
            }
        }

        // A non-null t1cEmail becomes both the username and the email; both fields are greyed with
        // the hint color and disabled, and the password fields are emptied and disabled. Submit
        // skips the password checks only when customerMobileId is set under the "ONE" app code,
        // not on t1cEmail alone.
        if (t1cEmail != null) {
            usernameEditText.setText(t1cEmail);
            usernameEditText.setTextColor(getResources().getColor(R.color.app_theme_shelf_hint_color));
            usernameEditText.setEnabled(false);
            emailEditText.setText(t1cEmail);
            emailEditText.setTextColor(getResources().getColor(R.color.app_theme_shelf_hint_color));
            emailEditText.setEnabled(false);

            passwordEditText.setText("");
            confirmPasswordEditText.setText("");
            passwordEditText.setHint("<not require>");
            confirmPasswordEditText.setHint("<not require>");

            passwordEditText.setEnabled(false);
            confirmPasswordEditText.setEnabled(false);
        }
    }

    /**
     * Receives every request reply for this screen and branches on its key. "createUser" is
     * registration, keys starting with "userLoginStart" are login, keys starting with
     * "getUserInfo" are the profile download, and anything else goes to the superclass. The status
     * object's success flag and message are parsed once up front and shared by all branches, and a
     * parse failure leaves success false with a generic message.
     */
    public void getASKAsyncTaskFinishedResponseString(String key, String result)
    {
        // Makes sure GlobalVariables.userProfile exists, because the login and user-info branches
        // write into it directly.
        if (GlobalVariables.userProfile == null) {
            LogD("ASKActivity", "GlobalVariables.loadUserProfile");
            // load user profile
            GlobalVariables.loadUserProfile(this);
        }

        JSONObject jsonObjRecv = null;
        JSONObject statusArr = null; // status object in response json object
        JSONObject dataArr = null;

        String message = "error while create new user";
        Boolean success = false;

        // An empty or null reply is treated as no connection: the alert is shown, the dialog is
        // dismissed, and the method returns before any branch or the superclass sees the reply.
        if (result == null || result.equals("")) {
            showAlertMessage("No internet connection. Cannot load website.");
            new StringBuilder("\t\t\tkey ").append(key).append(" result ").append(result).append(" jsonObjRecv ")
                    .append(jsonObjRecv);
            GlobalVariables.stubHookQ();
            dismissLoadingDialog();
            return;
        }

        // success starts false and message starts as a generic text, so a reply whose status
        // cannot be parsed falls through every branch as a failure. jsonObjRecv stays set if the
        // text parsed but lacked a status object.
        try {
            jsonObjRecv = new JSONObject(result);
            LogD("CreateUserActivity","" + key + " jsonObjRecv = " + jsonObjRecv.toString());

            // get status json object from response json object
            statusArr = jsonObjRecv.getJSONObject("status");

            // extract message and status
            message = statusArr.getString("message");
            success = (Boolean) statusArr.get("success");
            LogD("CreateUserActivity","success = " + success);
            LogD("CreateUserActivity","message = " + message);

        } catch (JSONException e) {
            success = false;
            message = "Data response error.";
            e.printStackTrace();
        }

        // Registration reply. On success the next step depends on isLoginAfterCreate. On failure
        // the server's message code picks a bilingual dialog that refocuses the field at fault.
        if (key.equals("createUser")) {
            GlobalVariables.stubHookL();
            if (success) {
                loadingDialogSetMessage("Registration is successful!");

				// Logs in with username as it was typed (the request sent it lowercased). For
				// isCreateWithTheOne registrations it uses theOnePassword instead of the empty
				// password field.
				if (isLoginAfterCreate) {
					doUserLogin(username, isCreateWithTheOne ? theOnePassword : password);
				}
				else {
					// Returns the credentials to the caller as RESULT_OK extras. The password
					// extra is the typed text or theOnePassword, not the value sent to the server.
					// For isCreateWithTheOne registrations the username extra is t1cEmail, which
					// prefill also put into the username field.
					Intent data = new Intent();
					if (isCreateWithTheOne) {
                        new StringBuilder("Registration is successful! one: '").append(t1cEmail).append("' '")
                                .append(theOnePassword).append("'");
                        GlobalVariables.stubHookL();
						data.putExtra("username", t1cEmail);
						data.putExtra("password", theOnePassword);
					}
					else {
						data.putExtra("username", username);
						data.putExtra("password", password);
					}
					// Tells the caller whether this was a Facebook registration, whose server-side
					// password was the random value generated on submit rather than the password
					// extra.
					data.putExtra("is_facebook_registration", isFacebookLogin);

					setResult(Activity.RESULT_OK, data);
					finish();
				}
            }else
            {
                // Each known server code maps to its own dialog. The dialog's OK handler clears
                // focus and then requests it on the matching field, so focus moves there anew even
                // when that field already held it.
                if (message.equals("USERCreUserAlreadyHaveUser")) {
                    showAlertDialog("Registration failed!", "Username has already been used, please change username or login with your account. \n\nชื่อผู้ใช้นี้มีคนใช้แล้ว กรุณาเปลี่ยนชื่อผู้ใช้", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            usernameEditText.clearFocus();
                            usernameEditText.requestFocus();
                        }
                    });

                }else if(message.equals("USERCreUserAlreadyHaveEmail"))
                {
                    showAlertDialog("Registration failed!", "This email has already been used, please change email or login with your account \n\nอีเมล์นี้มีในระบบแล้ว  กรุณาเปลี่ยนชื่ออีเมล์หรือล็อกอินด้วยชื่อยูเซอร์ของคุณ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            emailEditText.clearFocus();
                            emailEditText.requestFocus();
                        }
                    });


                }else if(message.equals("USERCreUserMustNotUseSpecialCharacters"))
                {
                    showAlertDialog("Registration failed!", "Username or password must not contain some special character such as * or '. \n\nมีอักษรพิเศษที่ห้ามใช้ใน username หรือ password เช่น * หรือ '", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            usernameEditText.clearFocus();
                            usernameEditText.requestFocus();
                        }
                    });
                }else if(message.equals("USERCreUserInvalidUsername"))
                {
                    showAlertDialog("Registration failed!", "Username is not valid. Must start with alphanumeric character and contains no special character \n\nชื่อผู้ใช้ไม่ถูกต้อง กรุณาใช้ภาษาอังกฤษเท่านั้น", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            usernameEditText.clearFocus();
                            usernameEditText.requestFocus();
                        }
                    });
                }else if(message.equals("USERCreUserInvalidPassword"))
                {
                    showAlertDialog("Registration failed!", "Password is not valid. \n\nรหัสผ่านไม่ถูกต้อง", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            passwordEditText.clearFocus();
                            passwordEditText.requestFocus();
                        }
                    });
                }else if(message.equals("USERCreUserInvalidEmail"))
                {
                    showAlertDialog("Registration failed!", "E-mail is not valid. \n\nอีเมล์ไม่ถูกต้อง", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            emailEditText.clearFocus();
                            emailEditText.requestFocus();
                        }
                    });
                }else if(message.equals("USERCreUserInvalidDisplayname"))
                {
                    showAlertDialog("Registration failed!", "Firstname is not valid. \n\nชื่อที่ใช้แสดงผลไม่ถูกต้อง", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            displayNameEditText.clearFocus();
                            displayNameEditText.requestFocus();
                        }
                    });
                }else if(message.equals("USERCreUserInvalidFirstname"))
                {
                    showAlertDialog("Registration failed!", "Firstname is not valid. \n\nชื่อไม่ถูกต้อง", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            firstnameEditText.clearFocus();
                            firstnameEditText.requestFocus();
                        }
                    });
                }else if(message.equals("USERCreUserInvalidLastname"))
                {
                    showAlertDialog("Registration failed!", "Lastname is not valid. \n\nนามสกุลไม่ถูกต้อง", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            lastnameEditText.clearFocus();
                            lastnameEditText.requestFocus();
                        }
                    });
                }else if(message.equals("USERCreUserInvalidBirthday"))
                {
                    showAlertDialog("Registration failed!", "Birth day is not valid. \n\nวันเกิด์ไม่ถูกต้อง", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            birthdayDatePicker.clearFocus();
                            birthdayDatePicker.requestFocus();
                        }
                    });
                }else if(message.equals("USERCreUserInvalidGender"))
                {
                    showAlertDialog("Registration failed!", "Gender is not valid. \n\nเพศไม่ถูกต้อง", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            genderRadioGroup.clearFocus();
                            genderRadioGroup.requestFocus();
                        }
                    });
                }else if(message.equals("USERCreUserDataError"))
                {
                    // USERCreUserDataError shows only the Thai special-character text and
                    // refocuses the password field.
                    showAlertDialog("Registration failed!", "มีอักษรพิเศษที่ห้ามใช้ใน username หรือ password เช่น * หรือ ' ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            passwordEditText.clearFocus();
                            passwordEditText.requestFocus();
                        }
                    });
                }else
                {
                    // Unrecognised codes show the raw server message after a fixed prefix, so the
                    // user sees "Registration failed! : " followed by the code itself.
                    showAlertMessage("Registration failed! : " + message);
                }
            }

            // Runs for every createUser outcome, so the dialog is dismissed and the superclass is
            // notified even right after doUserLogin has been started.
            dismissLoadingDialog();
            super.getASKAsyncTaskFinishedResponseString(key, result);
        } else if (key.startsWith("userLoginStart")) {
            waitingForLogin = false;
            usernameFromReg = usernameEditText.getText().toString();
            // A usable login needs success, a parsed reply and a username. The token is then taken
            // from data.token and reused for the user-info request.
            if (success && usernameFromReg != null && jsonObjRecv != null) {
                String token = null;
                JSONObject dataObject = null;

                try {
                    dataObject = jsonObjRecv.getJSONObject("data");
                    token = dataObject.getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // For the combined login key, the token and customerMobileId go only onto
                // userProfile (filePath and url). The users table is written later, if the
                // user-info action is getUserInfoOne, and that branch reads filePath back as the
                // token.
                if (key.equals("userLoginStartMebAndT1C")) {
                    customerMobileId = dataObject.optString("customer_mobile_id", null);
                    GlobalVariables.userProfile.url = customerMobileId;
                    GlobalVariables.userProfile.filePath = token;
                    GlobalVariables.stubHookI();
                } else {
                    // Other login keys store the token right away. The username is lowercased to
                    // match the lowercase user_name that the create request and the later profile
                    // update use, and the users row for it is then updated or inserted.
                    String checkUsername = usernameFromReg.toLowerCase();
                    LogD("CreateUserActivity", "check username = " + checkUsername);

                    GlobalVariables.userProfile.setUserName(checkUsername);
                    GlobalVariables.userProfile.filePath = token;
                    // enc_token holds the result of ActivityCompat21.a.c on the token, not the
                    // token itself, while userProfile.filePath keeps the plain token.
                    String encToken = ActivityCompat21.a.c(token);
                    LogD("CreateUserActivity", "encToken = " + encToken);

                    SQLiteDatabase dbWrite = GlobalVariables.dbHelper
                            .getWritableDatabase();
                    // Upsert by hand: the cursor only decides between UPDATE and INSERT, so it is
                    // closed before either statement runs. Both statements bind their values
                    // through placeholders.
                    Cursor usersCursor = dbWrite.rawQuery("SELECT * FROM users WHERE user_name = ?",
                            new String[]{checkUsername});
                    if (usersCursor.moveToFirst()) {
                        LogD("CreateUserActivity", "rows = "
                                + usersCursor.getCount());
                        usersCursor.close();

                        dbWrite.execSQL("UPDATE users SET enc_token = ? WHERE user_name = ?;",
                                new Object[]{encToken, checkUsername});

                    } else {
                        usersCursor.close();
                        LogD("CreateUserActivity", "username not found");

                        dbWrite.execSQL("INSERT INTO users (user_name,enc_token) VALUES (?,?)",
                                new Object[]{checkUsername, encToken});
                    }
                    dbWrite.close();
                }

                // The user-info request carries only the token.
                JSONObject jsonRequestObj = new JSONObject();
                try {
                    jsonRequestObj.put("token", token);
                    jsonRequestObj.toString(2);
                    GlobalVariables.stubHookO();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The "ONE" app code uses the getUserInfoOne key, which makes the profile branch
                // also save t1c_email and customerMobileId. The server action name is getUserInfo
                // either way, and the request goes to the same apiUrl.
                String actionForUserInfo = "getUserInfo";
                if ("ONE".equals(AppConfig.appCode)) {
                    actionForUserInfo = "getUserInfoOne";
                }
                HttpRequestTask createUserTask = new HttpRequestTask(actionForUserInfo, "Users", "getUserInfo", jsonRequestObj, this, false);
                createUserTask.execute(apiUrl);

            } else {
                // Login failed: the dialog is dismissed first, and the message then depends on
                // whether a reply arrived and on the app code.
                dismissLoadingDialog();
                if (result != null && !result.equals("")) {
                    if ("ONE".equals(AppConfig.appCode)) {
                        int errorCode = 99;
                        String errorMessage = "Unknown error, please try again later";
                        if (statusArr == null) {
                            errorMessage = "Unknown error, please try again later";
                        }
                        else {
                            // Under the "ONE" app code the status code and description are read
                            // with fallbacks of 99 and the generic text, so a reply without a
                            // status object still reaches the dialog below.
                            errorCode = statusArr.optInt("code", 99);
                            errorMessage = statusArr.optString("description", errorMessage);
                        }

                        if (errorCode == 10) {
                            try {
                                dataArr = jsonObjRecv.getJSONObject("data");
                                String the1CustomerId = dataArr.optString("customer_mobile_id");
                                String firstnameTH = dataArr.optString("firstname_th");
                                String lastnameTH = dataArr.optString("lastname_th");
                                String firstnameEN = dataArr.optString("firstname_en");
                                String lastnameEN = dataArr.optString("lastname_en");
                                String welcomeMessage = "สวัสดีคุณ" + firstnameTH;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            // Language mode 0 gets a Thai title with the bare description; any
                            // other mode gets the English title and a "Fail to login : " prefix.
                            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                                showAlertDialog("ลงชื่อเข้าใช้งานล้มเหลว!", errorMessage);
                            }
                            else {
                                showAlertDialog("Login Failed!", "Fail to login : " + errorMessage);
                            }
                        }
                    }
                    else {
						// Other app codes turn server login codes into short English reasons.
						// contains is used, so a code inside a longer message still matches. An
						// empty or "null" message falls back to a generic retry text.
						if (message.contains("USERUserLoginIncorrectUsernameOrPassword")) {
							message = "incorrect username or password";
						} else if (message.contains("USERUserLoginStartDataPasswordError") || message.contains("USERUserLoginStartDataHashPasswordError")) {
							message = "incorrect password";
						} else if (message == null || "".equals(message) || "null".equals(message)) {
							message = "unknown error, please try again later";
						}
						showAlertDialog("Login Failed!", "Fail to login : " + message);
                    }
                } else {
                    showAlertDialog("Login Failed!", "Fail to login : " + "cannot connect server");
                }
            }

        } else if (key.startsWith("getUserInfo")) {
            if (success) {
                try {
                    dataArr = jsonObjRecv.getJSONObject("data");
                    final String userId = dataArr.optString("user_id");
                    final String userIdStr = userId != null ? userId : "0";
                    // A missing user_type defaults to "1". It is later parsed into
                    // userProfile.order with Integer.parseInt, so it has to be numeric text.
                    String userTypeStr = dataArr.optString("user_type", null);
                    if (userTypeStr == null) {
                        userTypeStr = "1";
                    }

                    final String userName = dataArr.optString("username");
                    final String userNameStr = userName == null ? "unknown" : userName.toLowerCase();

                    String userFirstName = dataArr.optString("user_firstname");
                    String userFirstNameStr = "firstname";
                    if (userFirstName != null) {
                        userFirstNameStr = userFirstName;
                    }
                    String userLastName = dataArr.optString("user_lastname");
                    String userLastNameStr = "lastname";
                    if (userLastName != null) {
                        userLastNameStr = userLastName;
                    }
                    String userGender = dataArr.optString("user_gender");
                    // Gender stays 1 only for the literal text "null". Any value that does not
                    // parse as an integer, including the empty string optString gives for a
                    // missing key, becomes 0: "2" gives 2 and "x" gives 0.
                    int userGenderInt = 1;
                    if (userGender != null && !"null".equals(userGender)) {
                        LogD("CreateUserActivity", "genderStr = " + userGender);
                        try {
                            userGenderInt = Integer.parseInt(userGender);
                        } catch (Exception e) {
                            e.printStackTrace();
                            userGenderInt = 0;
                        }
                    }
                    // Birthday, email and facebook_id have explicit fallbacks. facebook_id is
                    // treated as a flag that matches only the exact text "yes", and it is stored
                    // as "1" or "0" in isFacebookMatched.
                    String userBirthday = dataArr.optString("user_birthday", "1970-01-01");
                    String userEmail = dataArr.optString("email", "email");
                    String facebook_id = dataArr.optString("facebook_id", "no");
                    boolean isFacebookMatched = "yes".equals(facebook_id);

                    LogD("CreateUserActivity", "userIdStr = " + userIdStr);

                    // The user id is stored encoded. When AppConfig.isOldSdk is set it goes
                    // through Crypto.encrypt and becomes empty on IOException; otherwise it is
                    // Base64 with DEFAULT flags, which end the output with a newline, so "123"
                    // becomes "MTIz\n".
                    String encUserId = "";
                    if (AppConfig.isOldSdk) {
                        try {
                            encUserId = Crypto
                                    .encrypt(userIdStr.getBytes());
                        } catch (IOException e) {
                            encUserId = "";
                            e.printStackTrace();
                        }
                    } else {
                        encUserId = Base64.encodeToString(userIdStr.getBytes(),
                                Base64.DEFAULT);
                    }
                    LogD("CreateUserActivity", "encUserId = " + encUserId);

                    // getUserInfoOne step: the token, t1c_email and customerMobileId are saved
                    // before the common profile update, so the row that update targets exists. The
                    // local t1cEmail comes from this reply and hides the field of the same name.
                    if (key.startsWith("getUserInfoOne")) {
                        String t1cEmail = dataArr.optString("t1c_email", null);

                        GlobalVariables.userProfile.setUserName(userNameStr);
                        GlobalVariables.userProfile.author = t1cEmail;

                        // The token comes from userProfile.filePath, set by the login branch, and
                        // goes through the same ActivityCompat21.a.c call as there.
                        String encToken = ActivityCompat21.a.c(GlobalVariables.userProfile.filePath);

                        SQLiteDatabase dbRead = GlobalVariables.dbHelper.getReadableDatabase();
                        Cursor usersCursor = dbRead.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{userNameStr});
                        String sql = null;
                        List<Object> sqlArgs = new ArrayList<Object>();
                        // Columns and their values are appended in the same order, so the
                        // placeholders line up. With both optional values present the statement is
                        // "UPDATE users SET enc_token = ?, the_one_email = ?,
                        // the_one_customer_mobile_id = ? WHERE user_name = ?;" with arguments
                        // token, email, id and username. A t1c_email equal to "null", in any
                        // letter case, is skipped.
                        if (usersCursor.moveToFirst()) {
                            LogD("CreateUserActivity", "rows = "
                                    + usersCursor.getCount());
                            sql = "UPDATE users SET enc_token = ?";
                            sqlArgs.add(encToken);
                            if (t1cEmail != null && !"null".equalsIgnoreCase(t1cEmail)) {
                                sql += ", the_one_email = ?";
                                sqlArgs.add(t1cEmail);
                            }
                            if (customerMobileId != null) {
                                sql += ", the_one_customer_mobile_id = ?";
                                sqlArgs.add(customerMobileId);
                            }
                            sql += " WHERE user_name = ?;";
                            sqlArgs.add(userNameStr);
                        }
                        else {
                            LogD("CreateUserActivity", "username not found");
                            // The insert builds its column list first and its placeholder list
                            // second, and both skip the same absent values. With only an email
                            // present it becomes "INSERT INTO users
                            // (user_name,enc_token,the_one_email) VALUES (?,?,?)".
                            sql = "INSERT INTO users (user_name,enc_token";
                            if (t1cEmail != null && !"null".equalsIgnoreCase(t1cEmail)) {
                                sql += ",the_one_email";
                            }
                            if (customerMobileId != null) {
                                sql += ",the_one_customer_mobile_id";
                            }
                            sql += ") VALUES (?,?";
                            sqlArgs.add(userNameStr);
                            sqlArgs.add(encToken);
                            if (t1cEmail != null && !"null".equalsIgnoreCase(t1cEmail)) {
                                sql += ",?";
                                sqlArgs.add(t1cEmail);
                            }
                            if (customerMobileId != null) {
                                sql += ",?";
                                sqlArgs.add(customerMobileId);
                            }
                            sql += ")";
                        }
                        // The read handle only chose the statement. It is closed before a writable
                        // handle runs the built SQL.
                        usersCursor.close();
                        dbRead.close();

                        SQLiteDatabase dbWrite = GlobalVariables.dbHelper.getWritableDatabase();
                        dbWrite.execSQL(sql, sqlArgs.toArray());
                        dbWrite.close();
                    }

                    // Common profile update for both keys. display_name comes from the form's
                    // displayName field set on submit, not from the reply. db.update changes
                    // nothing, and rowAffected is 0, when no row with this user_name exists.
                    SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();

                    values.put("enc_user_id", encUserId);
                    values.put("firstname", userFirstNameStr);
                    values.put("lastname", userLastNameStr);
                    values.put("display_name", displayName);
                    values.put("gender", userGenderInt);
                    values.put("email", userEmail);
                    values.put("birthday", userBirthday);
                    values.put("isFacebookMatched", isFacebookMatched ? "1" : "0");
                    values.put("userType", userTypeStr);

                    int rowAffected = db.update("users",
                            values,
                            "user_name=?",
                            new String[]{userNameStr.toLowerCase()});
                    LogD("CreateUserActivity", "rowAffected = " + rowAffected);
                    db.close();

                    GlobalVariables.ensureUserProfile();
					SQLiteDatabase db1 = GlobalVariables.dbHelper.getReadableDatabase();
					// Rows are walked in query order and the first one with a non-empty enc_token
					// wins. That row can belong to a different stored account than the one just
					// created, and if no row has a token nothing is copied.
					Cursor usersCursor = db1.rawQuery("SELECT * FROM users", null);
					if (usersCursor.moveToFirst()) {
						int rows = usersCursor.getCount();

						// take the settings of the first user that has a stored token
						for (int i = 0; i < rows; i++) {
							String encToken = usersCursor
									.getString(usersCursor
											.getColumnIndex("enc_token"));
							if (encToken == null || encToken.length() == 0) {
								usersCursor.moveToNext();
								continue;
							}

							LogD("CreateUserActivity", "rows = "
									+ usersCursor.getCount());
							String foo = usersCursor
									.getString(usersCursor
											.getColumnIndex("user_name"))
									+ ","
									+ usersCursor
											.getString(usersCursor
													.getColumnIndex("enc_user_id"))
									+ ","
									+ usersCursor
											.getString(usersCursor
													.getColumnIndex("enc_token"))
									+ ",fstname="
									+ usersCursor.getString(usersCursor
											.getColumnIndex("firstname"))
									+ ",last="
									+ usersCursor
											.getString(usersCursor
													.getColumnIndex("lastname"));
							LogD("CreateUserActivity", "FOO = " + foo);

							int useRightHand = usersCursor
									.getInt(usersCursor
											.getColumnIndex("useRightHand"));
							int orientLock = usersCursor.getInt(usersCursor
									.getColumnIndex("orientLock"));
							String colorMode = usersCursor.getString(usersCursor
									.getColumnIndex("colorMode"));
							// useRightHand is stored in userProfile.pageCount and colorMode in
							// userProfile.mode.
							GlobalVariables.userProfile.pageCount = useRightHand;
							GlobalVariables.userProfile.mode = colorMode;
							break;
						}
					}
					usersCursor.close();
					db1.close();

                    // Switching to a different user id clears the book map. The comparison has to
                    // happen before userId is overwritten just below.
                    if (!userIdStr.equals(GlobalVariables.userProfile.userId)) {
                        GlobalVariables.clearBookMap();
                    }

                    // Profile fields are reused under other names: coverPath holds the first name,
                    // description the last name, category the gender, thumbnail the birthday, sku
                    // the email, purchased the Facebook match and order the parsed user type.
                    GlobalVariables.userProfile.userId = userIdStr;
                    GlobalVariables.userProfile.setUserName(userNameStr);
                    GlobalVariables.userProfile.coverPath = userFirstNameStr;
                    GlobalVariables.userProfile.description = userLastNameStr;
                    GlobalVariables.userProfile.category = userGenderInt;
                    GlobalVariables.userProfile.thumbnail = userBirthday;
                    GlobalVariables.userProfile.sku = userEmail;
                    GlobalVariables.userProfile.purchased = isFacebookMatched;
                    GlobalVariables.userProfile.order = Integer.parseInt(userTypeStr);

                    dismissLoadingDialog();

                    // The result code is 0, the value of Activity.RESULT_CANCELED, for usernames
                    // starting with "mebuser-", which also set GlobalVariables.isMebUser. Every
                    // other username gives 6112. If the profile is null, a dialog is shown and the
                    // activity still finishes with 0.
                    int result2Code = 0;
                    if (GlobalVariables.userProfile != null) {

                        if (GlobalVariables.userProfile.getUserName().startsWith("mebuser-")) {
                            GlobalVariables.isMebUser = true;

                        } else {
                            GlobalVariables.isMebUser = false;
                            result2Code = 6112;

                        }

                    } else {
                        showAlertDialog("Login Failed!", "Cannot get user info");
                    }

                    setResult(result2Code);
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Failed profile reply. jsonObjRecv is null here only when the reply text was not
                // valid JSON, and that case is reported as a connection error; otherwise the
                // status message is shown.
                dismissLoadingDialog();
                if (jsonObjRecv == null) {
                    showAlertDialog("Connection Error!", "There is a connection error. Cannot connect server");
                } else {
                    showAlertDialog("Login Failed!", "Fail to login : " + message);
                }
            }
        } else {
            super.getASKAsyncTaskFinishedResponseString(key, result);
        }
    }

    /**
     * Builds the screen in a fixed order. Views are looked up before any handler or prefill
     * touches them, and the date picker is initialised before the intent-driven prefill. Vendor
     * styling and language texts run last, so they override what the layout set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.einkcreateuserlayout);

        if (GlobalVariables.userProfile == null) {
            LogD("CreateUserActivity", "GlobalVariables.loadUserProfile");
            // load user profile
            GlobalVariables.loadUserProfile(this);
        }

        // The regular font from FontUtil.regularFontPath is loaded once and applied to the views
        // styled in the vendor block.
        typeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
        float baseDpi = 1f;

        float tabletScale = 1f;
        // Tablets get a 0.8 multiplier in scaleFactor, so every scaled size is 20% smaller than on
        // a phone with the same width and density scales.
        if (GlobalVariables.isTablet(this)) {
            tabletScale = 0.8f;
        }

        screenScale = GlobalVariables.dpToPx(baseDpi, this);
        scaleFactor = tabletScale * (FontUtil.getWidthScale(baseDpi, this) * screenScale);
        textScale = scaleFactor * FontUtil.getSmallDensityScale(1, this);
        textSizeScale = scaleFactor * FontUtil.getDensityScale(1, this);

        usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        confirmPasswordEditText = (EditText) findViewById(R.id.confirmPasswordEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        firstnameEditText = (EditText) findViewById(R.id.firstnameEditText);
        lastnameEditText = (EditText) findViewById(R.id.lastnameEditText);
        displayNameEditText = (EditText) findViewById(R.id.displayNameEditText);
        bottomLayout = (LinearLayout) findViewById(R.id.linearLayout2);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isLoginAfterCreate = extras.getBoolean("isLoginAfterCreate");
        }

        // Adds 10 px horizontal padding to six fields when AppConfig.showCatalog is set on API 11
        // (Honeycomb) or later; the display-name field is not among them.
        if (AppConfig.showCatalog && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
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

        genderRadioGroup = (RadioGroup) findViewById(R.id.genderRadioGroup);
        maleRadioButton = (RadioButton) findViewById(R.id.maleRadioButton);
        femaleRadioButton = (RadioButton) findViewById(R.id.femaleRadioButton);
        notSpecifyRadioButton = (RadioButton) findViewById(R.id.notSpecifyRadioButton);

        // news letter
        newsLetterLayout = (LinearLayout) findViewById(R.id.newsLetterLayout);
        newsLetterLabel = (TextView) findViewById(R.id.newsLetterLabel);
        newsLetterImageView = (ImageView) findViewById(R.id.newsLetterImageView);
        // The switch image follows newsletterOptIn, which submit sends as news_letter 1 or 0. The
        // flag and the image are both set to on right after, so the form opens opted in.
        newsLetterImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                newsletterOptIn = !newsletterOptIn;
                if (newsletterOptIn) {
                    newsLetterImageView.setImageResource(R.drawable.switch_on);
                } else {
                    newsLetterImageView.setImageResource(R.drawable.switch_off);
                }
            }
        });
        newsletterOptIn = true;
        newsLetterImageView.setImageResource(R.drawable.switch_on);

        // buttons
        resetButton = (Button) findViewById(R.id.resetButton);
        submitButton = (Button) findViewById(R.id.submitButton);

        prevPageButton = (Button) findViewById(R.id.prevPageCreateButton);
        nextPageButton = (Button) findViewById(R.id.nextPageCreateButton);
        backButton = (Button) findViewById(R.id.backButton);

        // Page 1 comes first, so Previous starts disabled. Next keeps whatever state the layout
        // defines.
        prevPageButton.setEnabled(false);

        // Keeps the soft keyboard hidden when the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Page-key handling is attached only to the Next button, so onKey runs only while that
        // button has focus.
        nextPageButton.setOnKeyListener(this);

        // Next moves from page 1 to 2 or from 2 to 3, hiding the old page's views and showing the
        // new one's. Reaching page 3 disables Next, and that is what keeps pageIndex from passing
        // 3 on clicks.
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pageIndex++;

                if (pageIndex == 2) {
                    usernameLabel.setVisibility(View.GONE);
                    usernameEditText.setVisibility(View.GONE);
                    passwordLabel.setVisibility(View.GONE);
                    passwordEditText.setVisibility(View.GONE);
                    confirmPasswordLabel.setVisibility(View.GONE);
                    confirmPasswordEditText.setVisibility(View.GONE);
                    emailLabel.setVisibility(View.GONE);
                    emailEditText.setVisibility(View.GONE);
                    displayNameLabel.setVisibility(View.GONE);
                    displayNameEditText.setVisibility(View.GONE);

                    firstNameLabel.setVisibility(View.VISIBLE);
                    firstnameEditText.setVisibility(View.VISIBLE);
                    lastNameLabel.setVisibility(View.VISIBLE);
                    lastnameEditText.setVisibility(View.VISIBLE);
                    birthdayLabel.setVisibility(View.VISIBLE);
                    birthdayDatePicker.setVisibility(View.VISIBLE);

                    prevPageButton.setEnabled(true);
                }

                if (pageIndex == 3) {
                    firstNameLabel.setVisibility(View.GONE);
                    firstnameEditText.setVisibility(View.GONE);
                    lastNameLabel.setVisibility(View.GONE);
                    lastnameEditText.setVisibility(View.GONE);
                    birthdayLabel.setVisibility(View.GONE);
                    birthdayDatePicker.setVisibility(View.GONE);

                    genderLabel.setVisibility(View.VISIBLE);
                    genderRadioGroup.setVisibility(View.VISIBLE);
                    newsLetterLayout.setVisibility(View.VISIBLE);
                    resetButton.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.VISIBLE);

                    nextPageButton.setEnabled(false);
                }

            }
        });

        // Previous mirrors Next. Going back to page 1 disables Previous itself; going back to page
        // 2 hides the submit controls and re-enables Next.
        prevPageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pageIndex--;

                if (pageIndex == 1) {
                    usernameLabel.setVisibility(View.VISIBLE);
                    usernameEditText.setVisibility(View.VISIBLE);
                    passwordLabel.setVisibility(View.VISIBLE);
                    passwordEditText.setVisibility(View.VISIBLE);
                    confirmPasswordLabel.setVisibility(View.VISIBLE);
                    confirmPasswordEditText.setVisibility(View.VISIBLE);
                    emailLabel.setVisibility(View.VISIBLE);
                    emailEditText.setVisibility(View.VISIBLE);
                    displayNameLabel.setVisibility(View.VISIBLE);
                    displayNameEditText.setVisibility(View.VISIBLE);

                    firstNameLabel.setVisibility(View.GONE);
                    firstnameEditText.setVisibility(View.GONE);
                    lastNameLabel.setVisibility(View.GONE);
                    lastnameEditText.setVisibility(View.GONE);
                    birthdayLabel.setVisibility(View.GONE);
                    birthdayDatePicker.setVisibility(View.GONE);

                    prevPageButton.setEnabled(false);
                }

                if (pageIndex == 2) {
                    firstNameLabel.setVisibility(View.VISIBLE);
                    firstnameEditText.setVisibility(View.VISIBLE);
                    lastNameLabel.setVisibility(View.VISIBLE);
                    lastnameEditText.setVisibility(View.VISIBLE);
                    birthdayLabel.setVisibility(View.VISIBLE);
                    birthdayDatePicker.setVisibility(View.VISIBLE);

                    genderLabel.setVisibility(View.GONE);
                    genderRadioGroup.setVisibility(View.GONE);
                    newsLetterLayout.setVisibility(View.GONE);
                    resetButton.setVisibility(View.GONE);
                    submitButton.setVisibility(View.GONE);

                    nextPageButton.setEnabled(true);
                }
            }
        });

        // Back finishes with no result set, so the caller gets the default RESULT_CANCELED.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }

        });

        // Submit copies every field into the value fields, validates them in order and stops at
        // the first failure, then posts createUser.
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                username = usernameEditText.getText().toString();
                password = passwordEditText.getText().toString();
                confirmPassword = confirmPasswordEditText.getText().toString();
                // A Facebook login takes the email from facebookEmail, not from the disabled email
                // field.
                if (isFacebookLogin) {
                    email = facebookEmail;
                } else {
                    email = emailEditText.getText().toString();
                }
                firstname = firstnameEditText.getText().toString();
                lastname = lastnameEditText.getText().toString();
                displayName = displayNameEditText.getText().toString();

                // DatePicker months are 0-based, so 1 is added before StringUtils.padLeft with
                // width 2 and "0". The birthday string then joins year, month and day with "-".
                String monthStr = StringUtils.padLeft(Integer.toString(birthdayDatePicker.getMonth() + 1), 2, "0");
                String dayStr = StringUtils.padLeft(Integer.toString(birthdayDatePicker.getDayOfMonth()), 2, "0");

                birthday = birthdayDatePicker.getYear() + "-" + monthStr + "-" + dayStr;
                // When no radio button is checked, gender falls to the not-specified code "0".
                if (maleRadioButton.isChecked()) {
                    gender = "1";
                } else if (femaleRadioButton.isChecked()) {
                    gender = "2";
                } else {
                    gender = "0";
                }
                // Under the "ONE" app code, a known customerMobileId lets submit skip all three
                // password checks.
                boolean theOneCustomerData = "ONE".equals(AppConfig.appCode) && customerMobileId != null;
                boolean validData = false;
                // A Facebook registration with a username and an email is accepted at once,
                // skipping the length, password and display-name checks. Otherwise the checks run
                // in the order shown, only the first failure is reported, and its field is
                // refocused. A username "abc" stops at the length check; "abcd" with an empty
                // password stops at the password check.
                if (username.length() > 0
                        && email.length() > 0 && isFacebookLogin) {
                    validData = true;

                } else if (username.length() == 0) {
                    showAlertMessage("Required field is empty.\n\nกรุณากรอกข้อมูล \"ชื่อผู้ใช้\"");
                    usernameEditText.clearFocus();
                    usernameEditText.requestFocus();
                } else if (username.length() < 4) {
                    showAlertMessage("Username must has minimum of 4 Characters in length \n\nชื่อผู้ใช้ต้องยาว 4 ตัวอักษรขึ้นไป");
                    usernameEditText.clearFocus();
                    usernameEditText.requestFocus();
                } else if (!theOneCustomerData && password.length() == 0) {
                    showAlertMessage("Required field is empty.\n\nกรุณากรอกข้อมูล \"รหัสผ่าน\"");
                    passwordEditText.clearFocus();
                    passwordEditText.requestFocus();
                } else if (!theOneCustomerData && confirmPassword.length() == 0) {
                    showAlertMessage("Required field is empty.\n\nกรุณากรอกข้อมูล \"ยืนยันรหัสผ่าน\"");
                    confirmPasswordEditText.clearFocus();
                    confirmPasswordEditText.requestFocus();
                } else if (!theOneCustomerData && password.compareTo(confirmPassword) != 0) {
                    showAlertMessage("Your confirmed password is not matched.\n\nยืนยันรหัสผ่านไม่ตรงกับรหัสผ่าน");
                    confirmPasswordEditText.clearFocus();
                    confirmPasswordEditText.requestFocus();
                } else if (email.length() == 0) {
                    showAlertMessage("Required field is empty.\n\nกรุณากรอกข้อมูล \"อีเมลล์\"");
                    emailEditText.clearFocus();
                    emailEditText.requestFocus();
                } else if (displayName.length() == 0) {
                    showAlertMessage("Required field is empty.\n\nกรุณากรอกข้อมูล \"ชื่อที่ใช้แสดงผล\"");
                    displayNameEditText.clearFocus();
                    displayNameEditText.requestFocus();
                } else {
                    // no errors
                    validData = true;
                }

                // Only valid data shows the loading dialog and sends the request; a failed check
                // leaves the form as it is.
                if (validData) {
                    showLoadingDialog("Creating new account", "Registering new account...Please wait.", true, false);

                    JSONObject jsonRequestObj = new JSONObject();
                    try {
                        // The username is sent lowercased, matching the lowercase user_name that
                        // the local users table uses after login.
                        jsonRequestObj.put("username", username.toLowerCase());
                        jsonRequestObj.put("email", email);
                        jsonRequestObj.put("display_name", displayName);
                        jsonRequestObj.put("firstname", firstname);
                        jsonRequestObj.put("lastname", lastname);
                        jsonRequestObj.put("news_letter", newsletterOptIn ? 1 : 0);
                        if (isFacebookLogin) {
                            if (facebookId != null) {
                                jsonRequestObj.put("facebook_id", facebookId);
                            }
                            // for facebook
                            String pass = randomHex(16);

                            // Facebook accounts get a random 32-character hex password that is
                            // never shown or returned. verify_code is GlobalVariables.md5Hex of
                            // the lowercased join of username, that password and a fixed suffix.
                            jsonRequestObj.put("password", pass);
                            jsonRequestObj.put("verify_code", GlobalVariables.md5Hex((username + pass + "VERIFY_CODE_SECRET").toLowerCase()));
                        } else {
                            // for normal sign up
                            String hashPassword = GlobalVariables.md5Hex(password);
                            // Normal sign-up sends GlobalVariables.md5Hex of the typed password
                            // and flags it with is_hash_password 1. verify_code is built as for
                            // Facebook but over the hashed value, and its final toLowerCase also
                            // lowercases the username inside it.
                            jsonRequestObj.put("password", hashPassword);
                            jsonRequestObj.put("is_hash_password", 1);
                            jsonRequestObj.put("verify_code", GlobalVariables.md5Hex((username + hashPassword + "VERIFY_CODE_SECRET").toLowerCase()));
                        }

                        if ("ONE".equals(AppConfig.appCode) && customerMobileId != null) {
                            jsonRequestObj.put("customer_mobile_id", customerMobileId);
                        }

                        // The default birthday is built with the same padLeft calls as the
                        // submitted one, from the year, month index plus one and day that the
                        // picker is initialised and reset to. An untouched picker therefore
                        // produces an equal string, and no birthday is sent.
                        String defaultBirthday = "1986" + '-'
                                + StringUtils.padLeft(Integer.toString(1), 2, "0") + '-'
                                + StringUtils.padLeft(Integer.toString(1), 2, "0");
                        if (!birthday.contentEquals(defaultBirthday)) {
                            jsonRequestObj.put("birthday", birthday);
                        }
                        // Gender is always sent, including "0" for not specified.
                        jsonRequestObj.put("gender", gender);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The first argument, "createUser", is the key that the reply handler branches
                    // on.
                    HttpRequestTask createUserTask = new HttpRequestTask("createUser", "Users", "createUserWithVerify", jsonRequestObj, EinkCreateUserActivity.this, false);
                    createUserTask.execute(apiUrl);
                }
            }
        });

        // Reset restores the form's starting content for the launch mode. With a Facebook id it
        // reloads the Facebook data; otherwise it empties the fields, resets the picker and
        // gender, and reruns prefillTheOneFields under the "ONE" app code.
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isFacebookLogin && facebookId != null) {
                    usernameEditText.setText(facebookEmail);
                    passwordEditText.setText("");
                    confirmPasswordEditText.setText("");
                    passwordEditText.setHint("<not require>");
                    confirmPasswordEditText.setHint("<not require>");
                    passwordEditText.setEnabled(false);
                    confirmPasswordEditText.setEnabled(false);

                    displayNameEditText.setText(facebookUsername);
                    emailEditText.setText(facebookEmail);
                    emailEditText.setTextColor(getResources().getColor(R.color.app_theme_shelf_hint_color));
                    emailEditText.setEnabled(false);

                    firstnameEditText.setText(facebookFirstName);
                    lastnameEditText.setText(facebookLastName);

                    // These views are hidden here, but going back to page 1 makes the password
                    // views visible again, and moving to page 2 shows the name fields.
                    passwordLabel.setVisibility(View.GONE);
                    passwordEditText.setVisibility(View.GONE);
                    confirmPasswordLabel.setVisibility(View.GONE);
                    confirmPasswordEditText.setVisibility(View.GONE);

                    firstNameLabel.setVisibility(View.GONE);
                    firstnameEditText.setVisibility(View.GONE);
                    lastNameLabel.setVisibility(View.GONE);
                    lastnameEditText.setVisibility(View.GONE);

                    // Facebook birthday text is split on "/" as month/day/year: the first part
                    // minus 1 gives the 0-based month, the second is the day and the third the
                    // year. Text without "/", or with fewer than three parts, leaves the picker
                    // unchanged.
                    if (facebookBirthday.contains("/")) {
                        String[] birthdayData = facebookBirthday.split("/");
                        if (birthdayData.length > 2) {
                            birthdayDatePicker.updateDate(Integer.parseInt(birthdayData[2]), Integer.parseInt(birthdayData[0]) - 1, Integer.parseInt(birthdayData[1]));
                        }
                    }

                    // Only the exact strings "male" and "female" pick those buttons; anything else
                    // selects not specified.
                    if (facebookGender.equals("male")) {
                        maleRadioButton.setChecked(true);
                    } else if (facebookGender.equals("female")) {
                        femaleRadioButton.setChecked(true);
                    } else {
                        notSpecifyRadioButton.setChecked(true);
                    }

                } else {
                    usernameEditText.setText("");
                    passwordEditText.setText("");
                    confirmPasswordEditText.setText("");
                    emailEditText.setText("");
                    firstnameEditText.setText("");
                    lastnameEditText.setText("");
                    // These values match the picker's init call, so the default-birthday check on
                    // submit treats a reset picker as having no birthday.
                    birthdayDatePicker.updateDate(1986, 0, 1);
                    maleRadioButton.setChecked(false);
                    femaleRadioButton.setChecked(false);
                    notSpecifyRadioButton.setChecked(true);

                    if ("ONE".equals(AppConfig.appCode)) {
                        // the one case
                        prefillTheOneFields();
                    }
                }

                // Unless a Facebook id or a t1cEmail under the "ONE" app code is in play, reset
                // returns to plain sign-up. isFacebookLogin is cleared, so a Facebook launch whose
                // id never arrived falls back to normal validation, and the password fields are
                // re-enabled with English hints.
                if (!(isFacebookLogin && facebookId != null)
                        && !("ONE".equals(AppConfig.appCode) && t1cEmail != null)) {
                    isFacebookLogin = false;

                    passwordEditText.setEnabled(true);
                    passwordEditText.setHint("password");
                    confirmPasswordEditText.setEnabled(true);
                    confirmPasswordEditText.setHint("confirm password");
                }
            }
        });
        // keep the birthday from going past today
        birthdayDatePicker.init(1986, 0, 1, new DatePicker.OnDateChangedListener() {
            // Each branch corrects only the part that overshoots the snapshot date and keeps the
            // others. A later year becomes the current year with the chosen month and day; a later
            // month in the current year becomes the current month; a later day in the current
            // month becomes the current day.
            public final void onDateChanged(final DatePicker view, final int year,
                                            final int monthOfYear, final int dayOfMonth) {
                if (year > currentYear) {
                    view.updateDate(currentYear, monthOfYear, dayOfMonth);
                } else if (year == currentYear && monthOfYear > currentMonth) {
                    view.updateDate(currentYear, currentMonth, dayOfMonth);
                } else if (year == currentYear && monthOfYear == currentMonth && dayOfMonth > currentDay) {
                    view.updateDate(currentYear, currentMonth, currentDay);
                }
            }
        });

        // The launch mode comes from intent extras, and Facebook is checked first, so a Facebook
        // launch wins even if is_create_with_the_one is also set.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("is_facebook_login")) {
                // Starts EinkFacebookProfileTask on the Graph API "me" request with
                // FacebookManager's access token. isFacebookLogin is set right after the task
                // starts, not when it completes.
                String facebookUrl = "https://graph.facebook.com/me?" + "access_token=" + FacebookManager.getAccessToken() + "&method=get";
                new EinkFacebookProfileTask(this, facebookUrl).execute();
                isFacebookLogin = true;

            } else if (getIntent().getExtras().getBoolean("is_create_with_the_one")) {
                // isCreateWithTheOne launch: each value comes from an intent extra and may be
                // null, and the form is prefilled from them at once.
                isCreateWithTheOne = true;

                customerMobileId = getIntent().getStringExtra("customer_mobile_id");
                t1cEmail = getIntent().getStringExtra("t1c_email");
                firstnameEn = getIntent().getStringExtra("firstname_en");
                lastnameEn = getIntent().getStringExtra("lastname_en");
                firstnameTh = getIntent().getStringExtra("firstname_th");
                lastnameTh = getIntent().getStringExtra("lastname_th");
                theOnePassword = getIntent().getStringExtra("the_one_password");

                prefillTheOneFields();
            }
        }

		/* set font to UI */
        if ("ASK".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
            // Styling and translated texts apply only when AppConfig.vendorCode is "ASK" or "BS7";
            // other vendors keep the layout's own sizes, fonts and texts.
            final TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
            titleTextView.setTypeface(typeface);

            // The info text is shown only under the "ONE" app code, padded and styled like the
            // labels; other app codes hide it.
            if (!"ONE".equals(AppConfig.appCode)) {
                createUserInfoTextView.setVisibility(View.GONE);
            } else {
                ((LinearLayout)createUserInfoTextView.getParent()).setPadding((int) (10 * scaleFactor), (int) (10 * scaleFactor), (int) (10 * scaleFactor), (int) (10 * scaleFactor));
                createUserInfoTextView.setTextSize(28 * textSizeScale);
                createUserInfoTextView.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
                createUserInfoTextView.setTypeface(typeface);
                createUserInfoTextView.setVisibility(View.VISIBLE);
            }

            ((LinearLayout)usernameLabel.getParent()).setPadding((int) (10 * scaleFactor), (int) (10 * scaleFactor), (int) (10 * scaleFactor), (int) (10 * scaleFactor));
            usernameLabel.setTextSize(28 * textSizeScale);
            usernameLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
            // Each label is 28 scaled units tall and each text field 30, with margins of 5 above
            // and 10 below. The int casts truncate to whole pixels: scaleFactor 1.7 gives a label
            // height of (int) 47.6 = 47.
            usernameLabel.getLayoutParams().height = (int) (28 * scaleFactor);
            usernameLabel.setTypeface(typeface);

            usernameEditText.setTypeface(typeface);
            usernameEditText.getLayoutParams().height = (int) (30 * scaleFactor);
            usernameEditText.setTextSize(28 * textSizeScale);
            usernameEditText.setPadding((int) (8 * scaleFactor), 0, (int) (8 * scaleFactor), 0);
            ((LinearLayout.LayoutParams) usernameEditText.getLayoutParams()).setMargins(0, (int) (5 * scaleFactor), 0, (int) (10 * scaleFactor));
            //show only one line
            usernameEditText.setSingleLine(true);


            passwordLabel.setTextSize(28 * textSizeScale);
            passwordLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
            passwordLabel.getLayoutParams().height = (int) (28 * scaleFactor);
            passwordLabel.setTypeface(typeface);

            passwordEditText.setTypeface(typeface);
            passwordEditText.getLayoutParams().height = (int) (30 * scaleFactor);
            passwordEditText.setTextSize(28 * textSizeScale);
            passwordEditText.setPadding((int) (8 * scaleFactor), 0, (int) (8 * scaleFactor), 0);
            ((LinearLayout.LayoutParams) passwordEditText.getLayoutParams()).setMargins(0, (int) (5 * scaleFactor), 0, (int) (10 * scaleFactor));
            //show only one line
            passwordEditText.setSingleLine(true);


            confirmPasswordLabel.setTextSize(28 * textSizeScale);
            confirmPasswordLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
            confirmPasswordLabel.getLayoutParams().height = (int) (28 * scaleFactor);
            confirmPasswordLabel.setTypeface(typeface);

            confirmPasswordEditText.setTypeface(typeface);
            confirmPasswordEditText.getLayoutParams().height = (int) (30 * scaleFactor);
            confirmPasswordEditText.setTextSize(28 * textSizeScale);
            confirmPasswordEditText.setPadding((int) (8 * scaleFactor), 0, (int) (8 * scaleFactor), 0);
            ((LinearLayout.LayoutParams) confirmPasswordEditText.getLayoutParams()).setMargins(0, (int) (5 * scaleFactor), 0, (int) (10 * scaleFactor));
            //show only one line
            confirmPasswordEditText.setSingleLine(true);

            // Both password fields get masked text input here; outside this vendor block the input
            // type comes from the layout.
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);


            emailLabel.setTextSize(28 * textSizeScale);
            emailLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
            emailLabel.getLayoutParams().height = (int) (28 * scaleFactor);
            emailLabel.setTypeface(typeface);

            emailEditText.setTypeface(typeface);
            emailEditText.getLayoutParams().height = (int) (30 * scaleFactor);
            emailEditText.setTextSize(28 * textSizeScale);
            emailEditText.setPadding((int) (8 * scaleFactor), 0, (int) (8 * scaleFactor), 0);
            ((LinearLayout.LayoutParams) emailEditText.getLayoutParams()).setMargins(0, (int) (5 * scaleFactor), 0, (int) (10 * scaleFactor));
            //show only one line
            emailEditText.setSingleLine(true);


            displayNameLabel.setTextSize(28 * textSizeScale);
            displayNameLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
            displayNameLabel.getLayoutParams().height = (int) (28 * scaleFactor);
            displayNameLabel.setTypeface(typeface);

            displayNameEditText.setTypeface(typeface);
            displayNameEditText.getLayoutParams().height = (int) (30 * scaleFactor);
            displayNameEditText.setTextSize(28 * textSizeScale);
            displayNameEditText.setPadding((int) (8 * scaleFactor), 0, (int) (8 * scaleFactor), 0);
            ((LinearLayout.LayoutParams) displayNameEditText.getLayoutParams()).setMargins(0, (int) (5 * scaleFactor), 0, (int) (10 * scaleFactor));
            //show only one line
            displayNameEditText.setSingleLine(true);


            firstNameLabel.setTextSize(28 * textSizeScale);
            firstNameLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
            firstNameLabel.getLayoutParams().height = (int) (28 * scaleFactor);
            firstNameLabel.setTypeface(typeface);

            firstnameEditText.setTypeface(typeface);
            firstnameEditText.getLayoutParams().height = (int) (30 * scaleFactor);
            firstnameEditText.setTextSize(28 * textSizeScale);
            firstnameEditText.setPadding((int) (8 * scaleFactor), 0, (int) (8 * scaleFactor), 0);
            ((LinearLayout.LayoutParams) firstnameEditText.getLayoutParams()).setMargins(0, (int) (5 * scaleFactor), 0, (int) (10 * scaleFactor));
            //show only one line
            firstnameEditText.setSingleLine(true);


            lastNameLabel.setTextSize(28 * textSizeScale);
            lastNameLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
            lastNameLabel.getLayoutParams().height = (int) (28 * scaleFactor);
            lastNameLabel.setTypeface(typeface);

            lastnameEditText.setTypeface(typeface);
            lastnameEditText.getLayoutParams().height = (int) (30 * scaleFactor);
            lastnameEditText.setTextSize(28 * textSizeScale);
            lastnameEditText.setPadding((int) (8 * scaleFactor), 0, (int) (8 * scaleFactor), 0);
            ((LinearLayout.LayoutParams) lastnameEditText.getLayoutParams()).setMargins(0, (int) (5 * scaleFactor), 0, (int) (10 * scaleFactor));
            //show only one line
            lastnameEditText.setSingleLine(true);


            birthdayLabel.setTextSize(28 * textSizeScale);
            birthdayLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
            birthdayLabel.getLayoutParams().height = (int) (28 * scaleFactor);
            birthdayLabel.setTypeface(typeface);

            ((LinearLayout.LayoutParams) birthdayDatePicker.getLayoutParams()).setMargins(0, (int) (5 * scaleFactor), 0, (int) (10 * scaleFactor));

            genderLabel.setTextSize(28 * textSizeScale);
            genderLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
            genderLabel.getLayoutParams().height = (int) (28 * scaleFactor);
            genderLabel.setTypeface(typeface);

            // The gender group is centered and 40 units tall, with a larger bottom margin of 20
            // units.
            genderRadioGroup.setGravity(Gravity.CENTER);
            genderRadioGroup.getLayoutParams().height = (int) (40 * scaleFactor);
            ((LinearLayout.LayoutParams) genderRadioGroup.getLayoutParams()).setMargins((int) (5 * scaleFactor), (int) (5 * scaleFactor), (int) (5 * scaleFactor), (int) (20 * scaleFactor));

            maleRadioButton.setTextSize(28 * textSizeScale);
            maleRadioButton.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
            maleRadioButton.getLayoutParams().height = (int) (40 * scaleFactor);
            maleRadioButton.setTypeface(typeface);
            // Radio texts are set to Thai here and overwritten by the language block below for
            // modes 0 and 1, where the texts gain a leading space.
            maleRadioButton.setText("ชาย");

            femaleRadioButton.setTextSize(28 * textSizeScale);
            femaleRadioButton.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
            femaleRadioButton.getLayoutParams().height = (int) (40 * scaleFactor);
            femaleRadioButton.setTypeface(typeface);
            femaleRadioButton.setText("หญิง");

            notSpecifyRadioButton.setTextSize(28 * textSizeScale);
            notSpecifyRadioButton.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
            notSpecifyRadioButton.getLayoutParams().height = (int) (40 * scaleFactor);
            notSpecifyRadioButton.setTypeface(typeface);
            notSpecifyRadioButton.setText("ไม่ระบุ");

            ((LinearLayout.LayoutParams) birthdayDatePicker.getLayoutParams()).setMargins(0, 0, 0, (int) (10 * scaleFactor));


            newsLetterLayout.getLayoutParams().height = (int) (30 * scaleFactor);

            newsLetterLabel.setTextSize(28 * textSizeScale);
            newsLetterLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
            newsLetterLabel.getLayoutParams().height = (int) (28 * scaleFactor);
            newsLetterLabel.setTypeface(typeface);

            newsLetterImageView.getLayoutParams().height = (int) (24 * scaleFactor);
            // The switch image's width is its height times 400/140, so at scaleFactor 1 it is 24
            // px high and (int) 68.57 = 68 px wide.
            newsLetterImageView.getLayoutParams().width = (int) (24 * scaleFactor * 400f / 140f);

            submitButton.getLayoutParams().height = (int) (35 * scaleFactor);
            submitButton.getLayoutParams().width = (int) (110 * scaleFactor);
            // Buttons use textScale rather than textSizeScale, at 36 units. Submit, reset, next
            // and previous are each 110 × 35 units.
            submitButton.setTextSize(36 * textScale);
            submitButton.setTypeface(typeface);

            resetButton.getLayoutParams().height = (int) (35 * scaleFactor);
            resetButton.getLayoutParams().width = (int) (110 * scaleFactor);
            resetButton.setTextSize(36 * textScale);
            resetButton.setTypeface(typeface);

            nextPageButton.getLayoutParams().height = (int) (35 * scaleFactor);
            nextPageButton.getLayoutParams().width = (int) (110 * scaleFactor);
            nextPageButton.setTextSize(36 * textScale);
            nextPageButton.setTypeface(typeface);
            ((RelativeLayout.LayoutParams) nextPageButton.getLayoutParams()).setMargins(0, 0, (int) (20 * scaleFactor), (int) (10 * scaleFactor));

            prevPageButton.getLayoutParams().height = (int) (35 * scaleFactor);
            prevPageButton.getLayoutParams().width = (int) (110 * scaleFactor);
            prevPageButton.setTextSize(36 * textScale);
            prevPageButton.setTypeface(typeface);
            ((RelativeLayout.LayoutParams) prevPageButton.getLayoutParams()).setMargins((int) (20 * scaleFactor), 0, 0, (int) (10 * scaleFactor));

            backButton.getLayoutParams().width = (int) (60 * scaleFactor);
            backButton.setTextSize(28 * textScale);
            backButton.setTypeface(typeface);

            bottomLayout.getLayoutParams().height = (int) (40 * scaleFactor);
            bottomLayout.setGravity(Gravity.CENTER);

            // AppConfig.isOneLegacy adds hint colors, a dark background behind the date picker and
            // gender group, and the main text color on submit and reset.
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


            //language mode

            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                // Mode 0 sets Thai texts. Mode 1 sets English texts with Thai usage notes and
                // hides the info text for vendors other than "ASK". Any other mode keeps the texts
                // set so far.
                createUserInfoTextView.setText("ยูเซอร์และพาสเวิร์ดนี้สามารถนำไปใช้ได้กับทั้งแอพ The 1 Book และ meb: mobile e-book");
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

                nextPageButton.setText("ถัดไป");
                prevPageButton.setText("ก่อนหน้า");

                maleRadioButton.setText(" ชาย");
                femaleRadioButton.setText(" หญิง");
                notSpecifyRadioButton.setText(" ไม่ระบุ");
            }
            else if (GlobalVariables.getEffectiveLanguageMode() == 1) {
                createUserInfoTextView.setText("The account can be used with both The 1 Book and meb: mobile e-book application.");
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

                nextPageButton.setText("Next");
                prevPageButton.setText("Previous");

                maleRadioButton.setText(" Male");
                femaleRadioButton.setText(" Female");
                notSpecifyRadioButton.setText(" Not specified");
            }

        }

    }

    /**
     * Keys 92 and 93 repeat the visibility changes of the Previous and Next click handlers, so the
     * two copies must be kept in step. Other keys return false and are left to default handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
            //page up
            case 92:

                // On page 1 there is no earlier page, but the key is still reported as handled.
                if (pageIndex == 1) {
                    return true;
                }

                pageIndex--;

                if (pageIndex == 1) {
                    usernameLabel.setVisibility(View.VISIBLE);
                    usernameEditText.setVisibility(View.VISIBLE);
                    passwordLabel.setVisibility(View.VISIBLE);
                    passwordEditText.setVisibility(View.VISIBLE);
                    confirmPasswordLabel.setVisibility(View.VISIBLE);
                    confirmPasswordEditText.setVisibility(View.VISIBLE);
                    emailLabel.setVisibility(View.VISIBLE);
                    emailEditText.setVisibility(View.VISIBLE);
                    displayNameLabel.setVisibility(View.VISIBLE);
                    displayNameEditText.setVisibility(View.VISIBLE);

                    firstNameLabel.setVisibility(View.GONE);
                    firstnameEditText.setVisibility(View.GONE);
                    lastNameLabel.setVisibility(View.GONE);
                    lastnameEditText.setVisibility(View.GONE);
                    birthdayLabel.setVisibility(View.GONE);
                    birthdayDatePicker.setVisibility(View.GONE);

                    prevPageButton.setEnabled(false);
                }

                if (pageIndex == 2) {
                    firstNameLabel.setVisibility(View.VISIBLE);
                    firstnameEditText.setVisibility(View.VISIBLE);
                    lastNameLabel.setVisibility(View.VISIBLE);
                    lastnameEditText.setVisibility(View.VISIBLE);
                    birthdayLabel.setVisibility(View.VISIBLE);
                    birthdayDatePicker.setVisibility(View.VISIBLE);

                    genderLabel.setVisibility(View.GONE);
                    genderRadioGroup.setVisibility(View.GONE);
                    newsLetterLayout.setVisibility(View.GONE);
                    resetButton.setVisibility(View.GONE);
                    submitButton.setVisibility(View.GONE);

                    nextPageButton.setEnabled(true);
                }

                return true;

            //page down
            case 93:

                // On page 3 the key is reported as not handled, unlike the page-1 case above, so
                // default handling may still act on it.
                if (pageIndex == 3) {
                    return false;
                }

                // Unlike the buttons, these bounds checks, not the enabled state, are what keep
                // pageIndex between 1 and 3.
                pageIndex++;

                if (pageIndex == 2) {
                    usernameLabel.setVisibility(View.GONE);
                    usernameEditText.setVisibility(View.GONE);
                    passwordLabel.setVisibility(View.GONE);
                    passwordEditText.setVisibility(View.GONE);
                    confirmPasswordLabel.setVisibility(View.GONE);
                    confirmPasswordEditText.setVisibility(View.GONE);
                    emailLabel.setVisibility(View.GONE);
                    emailEditText.setVisibility(View.GONE);
                    displayNameLabel.setVisibility(View.GONE);
                    displayNameEditText.setVisibility(View.GONE);

                    firstNameLabel.setVisibility(View.VISIBLE);
                    firstnameEditText.setVisibility(View.VISIBLE);
                    lastNameLabel.setVisibility(View.VISIBLE);
                    lastnameEditText.setVisibility(View.VISIBLE);
                    birthdayLabel.setVisibility(View.VISIBLE);
                    birthdayDatePicker.setVisibility(View.VISIBLE);

                    prevPageButton.setEnabled(true);
                }

                if (pageIndex == 3) {
                    firstNameLabel.setVisibility(View.GONE);
                    firstnameEditText.setVisibility(View.GONE);
                    lastNameLabel.setVisibility(View.GONE);
                    lastnameEditText.setVisibility(View.GONE);
                    birthdayLabel.setVisibility(View.GONE);
                    birthdayDatePicker.setVisibility(View.GONE);

                    genderLabel.setVisibility(View.VISIBLE);
                    genderRadioGroup.setVisibility(View.VISIBLE);
                    newsLetterLayout.setVisibility(View.VISIBLE);
                    resetButton.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.VISIBLE);

                    nextPageButton.setEnabled(false);
                }

                return true;
        }

        return false;
    }

}
