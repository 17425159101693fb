/*
 * Shows a form where the user picks a rating from 1 to 5, writes a review, marks it as a spoiler
 * or not, and posts it to the server as JSON through HttpRequestTask. The server's reply comes
 * back through getASKAsyncTaskFinishedResponseString, which reports success or a mapped error and
 * returns a result to the caller. Around each submit, flags on GlobalVariables.userProfile decide
 * whether to ask once about Facebook sharing or to share at once through FacebookManager. Those
 * flags are also stored in the local users table. The Facebook UiLifecycleHelper is created in
 * onCreate and receives onActivityResult and onDestroy, so it must exist before either of those
 * runs.
 */
package com.belroto.meb;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.facebook.FacebookManager;
import com.facebook.UiLifecycleHelper;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;

public class StoreAddCommentActivity extends ASKActivity {

	EditText reviewEditText;
	CheckBox spoilerCheckBox;
	private RelativeLayout dialogBackground;
	private TextView titleTextView;
	private Button resetButton , submitButton;
	private TextView rateLabel,reviewLabel;
	private TextView oneRatingView , twoRatingView , threeRatingView , fourRatingView , fiveRatingView;
    private LinearLayout ratingBarLayout;
	ImageView fbSwitch;
	
	/**
	 * Read from the "bookId" extra in onCreate, defaulting to 0 when the extra is absent, and sent
	 * as book_id.
	 */
	int bookId;
	String bookName;
	/**
	 * Mirrors which image fbSwitch shows. The switch listener reads it to decide which way to
	 * toggle.
	 */
	boolean facebookPostEnabled = true;
	/**
	 * Set only after a successful server reply. The share-declined dialog listener checks it so
	 * the activity closes only once the review is stored.
	 */
	boolean reviewSubmitted = false;
	
	/**
	 * Pixels for one dp. Multiplied into layoutScale, which then feeds textScale, so all three are
	 * set in that order in onCreate.
	 */
	private float baseScale = 1.0f;
	private float layoutScale = 1.0f;
	private float textScale = 1.0f;
    private Typeface typeface;
    private TextView spoilerDescription;
	 
    /**
     * Every review is posted to this endpoint. The host comes from AppConfig.serverHost.
     */
    static final String apiUrl = "https://"
            + AppConfig.serverHost
            + "/private/meb/api/released/index.php";
    
	String commentText = "";
	/**
	 * Zero means no rating has been tapped yet. A submit is blocked only when this is still 0 and
	 * the review text is also empty.
	 */
	int rating = 0;
	
	UiLifecycleHelper facebookLifecycleHelper;
	
	/**
	 * Handles replies for the method name "addBookReview"; other names go straight to the super
	 * call at the end. If the JSON fails to parse, success stays false and message may stay null,
	 * so no alert is shown and only the loading dialog is dismissed. A null or empty reply shows a
	 * connection error instead.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(String methodName, String responseString) {
		// The profile is reloaded here because the success path reads userProfile.enabled below.
		if(GlobalVariables.userProfile == null) {
			LogD("ASKActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(StoreAddCommentActivity.this);
		}
		
		JSONObject jsonObjRecv;
		
		boolean success = false;
		String message = null;
		JSONObject status;
		
		if (responseString != null && !responseString.isEmpty()) {
			try {
				jsonObjRecv = new JSONObject(responseString);
				LogD("StoreAddCommentActivity", "jsonObjRecv = " + jsonObjRecv.toString());
				status = jsonObjRecv.getJSONObject("status");
				message = status.getString("message");
				success = (Boolean)status.get("success");
				LogD("StoreAddCommentActivity", "success = " + success);
				LogD("StoreAddCommentActivity", "message = " + message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(methodName == "addBookReview") {
				if (success) {
					dismissLoadingDialog();
					
					if("NIP".equals(AppConfig.vendorCode)) {
						showAlertMessage("Review successfully submitted");
					}else {
						showAlertMessage("Success add book review");
					}
					Intent intent = new Intent();
					intent.putExtra("success", "true");
					setResult(RESULT_OK, intent);
					reviewSubmitted = true;
					
					// When Facebook posting is enabled, the activity stays open so the share flow
					// can finish. It is then closed from the share-declined listener or from
					// onActivityResult.
					if(!GlobalVariables.userProfile.enabled)
						finish();
					
				} else {
					// Known server codes are replaced with readable text, and any other code is
					// shown unchanged. An empty message shows nothing.
					if (message != null && !message.isEmpty()) {
						if("NIP".equals(AppConfig.vendorCode)) {
							if ("MYBOOKInvalidInput".equals(message))
							message = "Error อื่นๆ (" + message + ")";
							if ("MYBOOKInvalidToken".equals(message))
							message = "Error อื่นๆ (" + message + ")";
							if ("MYBOOKNotFoundBook".equals(message))
							message = "Book not found. \nไม่พบหนังสือที่ต้องการ";
							if ("MYBOOKAddReviewCreateReviewCacheFailed".equals(message))
							message = "Error อื่นๆ (" + message + ")";
							if ("MYBOOKAddReviewUnknownError".equals(message))
							message = "Error อื่นๆ (" + message + ")";
							showAlertMessage("Submission Failed: " + message);
						}else {
							if ("MYBOOKInvalidInput".equals(message))
							message = "ค่าที่รับมาไม่ถูกต้อง\nInvalid input.";
							if ("MYBOOKInvalidToken".equals(message))
							message = "โทเค็นไม่ถูกต้อง\nInvalid token.";
							if ("MYBOOKNotFoundBook".equals(message))
							message = "หาหนังสือไม่พบ\nBook not found.";
							if ("MYBOOKAddReviewCreateReviewCacheFailed".equals(message))
							message = "การแสดงความคิดเห็นล้มเหลว\nCreate review cache failed.";
							if ("MYBOOKAddReviewUnknownError".equals(message))
							message = "เกิดข้อผิดพลาดบางประการ\nUnknown error.";
							showAlertMessage("Fail to add review: " + message);
						}
					}
					dismissLoadingDialog();
					
				}
			} 
			
		} else {
			showAlertMessage("Cannot connect to server");
			dismissLoadingDialog();
		}
		super.getASKAsyncTaskFinishedResponseString(methodName, responseString);
	}
	
	/**
	 * Passes every result to the Facebook helper. Request code 64206 resumes a pending share when
	 * an access token exists, and otherwise shows an error. Request code 64207 closes the
	 * activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    facebookLifecycleHelper.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == 64206) {
	    	facebookLifecycleHelper.onActivityResult(requestCode, resultCode, data);
	    	GlobalVariables.syncUserSession();

	    	if (FacebookManager.getAccessToken() != null) {
	        	FacebookManager.resumePendingTask(StoreAddCommentActivity.this, AppConfig.bookDetailUrlPrefix + bookId, bookName, bookId, rating, facebookLifecycleHelper);
	        } else {
	        	showAlertMessage("Facebook connection error - please try again later.\nการติดต่อกับ facebook ขัดข้อง, กรุณาลองอีกครั้งภายหลัง");
	        }
	    	
	    	
	    } else if(requestCode == 64207) {
	    	finish();
	    }
	}

	/**
	 * The Facebook helper must be created first, because onActivityResult and onDestroy call it
	 * without a null check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		facebookLifecycleHelper = new UiLifecycleHelper(this, FacebookManager.callback);
		facebookLifecycleHelper.onCreate(savedInstanceState);
		
		// Android requires requestWindowFeature to run before setContentView, so this step must
		// stay above the layout choice.
		if (!"NIP".equals(AppConfig.vendorCode)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Loaded before the first read of userProfile.enabled, which happens when fbSwitch is set
		// up further down.
		if(GlobalVariables.userProfile == null) {
			LogD("StoreAddCommentActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(StoreAddCommentActivity.this);
		}

		
		if(GlobalVariables.isTablet(StoreAddCommentActivity.this))
			setContentView(R.layout.storeaddcommentviewlayouttablet);
		else
			setContentView(R.layout.storeaddcommentviewlayout);
		
		// Tablets shrink sizes to 80%. For example, with a width scale of 1.0 and baseScale 2.0,
		// layoutScale is 0.8 × 1.0 × 2.0 = 1.6, so a 26-unit label height becomes (int) 41.6 = 41
		// px.
		float scale = 1.0f;
		if(GlobalVariables.isTablet(StoreAddCommentActivity.this))
			scale = 0.8f;
		
		baseScale = GlobalVariables.dpToPx(1.0f, StoreAddCommentActivity.this);
		layoutScale = scale * (FontUtil.getWidthScale(1.0f, StoreAddCommentActivity.this) * baseScale);
		FontUtil.getSmallDensityScale(1, StoreAddCommentActivity.this);
		textScale = FontUtil.getDensityScale(1, StoreAddCommentActivity.this) * layoutScale;
		
		
		typeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
		Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);
		titleTextView = (TextView)findViewById(R.id.titleTextView);
		titleTextView.setTypeface(typeface);
		reviewEditText = (EditText)findViewById(R.id.reviewText);
		reviewEditText.setTypeface(typeface);
		ratingBarLayout = (LinearLayout) findViewById(R.id.rattingBarLayout);
		// The bar starts on the empty image, matching rating 0.
		ratingBarLayout.setBackgroundResource(R.drawable.ratingbar_0);
		dialogBackground = (RelativeLayout) findViewById(R.id.addReviewDialogbackground);
		
		rateLabel = (TextView) findViewById(R.id.rateLabel);
		rateLabel.setTypeface(typeface);
		reviewLabel = (TextView) findViewById(R.id.reviewLabel);
		reviewLabel.setTypeface(typeface);
		
		oneRatingView = (TextView) findViewById(R.id.oneRatting);
		oneRatingView.setClickable(true);
		twoRatingView = (TextView) findViewById(R.id.twoRatting);
		twoRatingView.setClickable(true);
		threeRatingView = (TextView) findViewById(R.id.threeRatting);
		threeRatingView.setClickable(true);
		fourRatingView = (TextView) findViewById(R.id.fourRatting);
		fourRatingView.setClickable(true);
		fiveRatingView = (TextView) findViewById(R.id.fiveRatting);
		fiveRatingView.setClickable(true);
		
		resetButton = (Button) findViewById(R.id.resetButton);
		submitButton = (Button) findViewById(R.id.submitButton);

		submitButton.setTypeface(typeface);
		
		spoilerCheckBox = (CheckBox) findViewById(R.id.spoilerCheckBox);
		spoilerDescription = (TextView) findViewById(R.id.spoilerDescription);
				
		Intent intent = getIntent();
		bookId = intent.getIntExtra("bookId", 0);
		bookName = intent.getStringExtra("bookName");

		// A final reference that the anonymous listeners below use to reach the activity's fields.
		final StoreAddCommentActivity activity = this;
		// Each of the five rating views sets the rating to its own value and swaps the bar image
		// to match. A later tap simply overwrites the earlier choice.
		oneRatingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.rating = 1;
				ratingBarLayout.setBackgroundResource(R.drawable.ratingbar_1);
			}
		});

		twoRatingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.rating = 2;
				ratingBarLayout.setBackgroundResource(R.drawable.ratingbar_2);
			}
		});

		threeRatingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.rating = 3;
				ratingBarLayout.setBackgroundResource(R.drawable.ratingbar_3);
			}
		});

		fourRatingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.rating = 4;
				ratingBarLayout.setBackgroundResource(R.drawable.ratingbar_4);
			}
		});

		fiveRatingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.rating = 5;
				ratingBarLayout.setBackgroundResource(R.drawable.ratingbar_5);
			}
		});

		// sharePending belongs to this one listener instance, so it survives between clicks. Once
		// set to false it stays false, and every later submit then shares directly.
		submitButton.setOnClickListener(new View.OnClickListener() {
			boolean sharePending = true;
			@Override
			public void onClick(View view) {
				
				if (!activity.checkInternetConnection()) {
					if("NIP".equals(AppConfig.vendorCode)) {
						showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
					} else {
						showAlertMessage("No internet connection. Cannot review book");
					}
				} else {
					// The check uses the EditText length, so text made only of spaces still counts
					// as a review. For example, rating 0 with empty text is blocked, while rating
					// 3 with empty text is sent with an empty review_detail.
					commentText = reviewEditText.getText().toString();
					
					boolean submit = true;
					if (activity.reviewEditText.length() == 0 && activity.rating == 0) {
						submit = false;
						if("NIP".equals(AppConfig.vendorCode))
							showAlertMessage("โปรดแสดงความคิดเห็นหรือให้คะแนน \nPlease enter a comment or tap on stars to rate.");
						else
							showAlertMessage("Please add a review or rating before submit");
					}
					
					if (submit == true) {
						// This dialog is dismissed in getASKAsyncTaskFinishedResponseString, on
						// both success and failure.
						activity.showLoadingDialog("Add a Review", "Connecting to server...Please wait.");
						JSONObject jsonObjSend = new JSONObject();
						
						try {
							// The token sent is the profile's filePath value. is_spoiled is sent
							// as 1 or 0, not as a boolean.
							jsonObjSend.put("token", GlobalVariables.userProfile.filePath);
							jsonObjSend.put("book_id", activity.bookId);
							jsonObjSend.put("rating", activity.rating);
							jsonObjSend.put("review_detail", activity.commentText);
							jsonObjSend.put("is_spoiled", activity.spoilerCheckBox.isChecked() ? 1 : 0);
							jsonObjSend.toString(2);
							GlobalVariables.syncUserSession();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// The first argument, "addBookReview", is the method name that the
						// response callback matches on. The activity itself is passed as the
						// receiver of that callback.
						HttpRequestTask task = new HttpRequestTask(
								"addBookReview", "MyBook", "addBookReview",
								jsonObjSend, activity, false);
						task.execute(apiUrl);
					}
					
					// Ask once whether reviews should also be shared on Facebook
					if(GlobalVariables.userProfile.visible && GlobalVariables.userProfile.enabled) {
						GlobalVariables.prepareFacebookShare();
						// Clearing visible in memory and setting allowFacebookShow to 0 in the
						// database makes the share prompt appear only once for this user. The user
						// name is bound through the ? placeholder rather than joined into the SQL
						// text.
						GlobalVariables.userProfile.visible = false;
						SQLiteDatabase db = GlobalVariables.dbHelper
								.getWritableDatabase();
						try {
							db.execSQL("UPDATE users SET allowFacebookShow = "
									+ 0 + " WHERE user_name = ?",
									new Object[] { GlobalVariables.userProfile.getUserName() });
						} finally {
							db.close();
						}

						// On "yes", the choice is saved as isAllowFacebookToPost = 1 and the
						// switch is turned on. It then shares a book link when
						// AppConfig.enableLogin is set, or the book with its rating otherwise.
						DialogInterface.OnClickListener shareYes = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SQLiteDatabase db = GlobalVariables.dbHelper
										.getWritableDatabase();
								try {
									db.execSQL("UPDATE users SET isAllowFacebookToPost = "
											+ 1
											+ " WHERE user_name = ?",
											new Object[] { GlobalVariables.userProfile
													.getUserName() });
								} finally {
									db.close();
								}

								GlobalVariables.userProfile.enabled = true;
								activity.facebookPostEnabled = true;
								activity.fbSwitch
										.setImageResource(R.drawable.switch_on);
								if(AppConfig.enableLogin)
									FacebookManager.shareLinkOnFacebook(activity, AppConfig.bookDetailUrlPrefix
											+ activity.bookId, activity.bookName, activity.bookId,
											activity.facebookLifecycleHelper);
								else
									FacebookManager.shareBookOnFacebook(activity, activity.bookId,
											 activity.rating, activity.facebookLifecycleHelper);
							}
						};

						// On "no", the choice is saved as 0 and the switch is turned off. If the
						// reply has not arrived yet, reviewSubmitted is false and the activity
						// stays open. The success path then sees enabled as false and closes it
						// instead.
						DialogInterface.OnClickListener shareNo = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SQLiteDatabase db = GlobalVariables.dbHelper
										.getWritableDatabase();
								try {
									db.execSQL("UPDATE users SET isAllowFacebookToPost = "
											+ 0
											+ " WHERE user_name = ?",
											new Object[] { GlobalVariables.userProfile
													.getUserName() });
								} finally {
									db.close();
								}

								GlobalVariables.userProfile.enabled = false;
								activity.facebookPostEnabled = false;
								activity.fbSwitch
										.setImageResource(R.drawable.switch_off);
								if(reviewSubmitted) {
									activity.finish();
								}
							}
						};
						// Language mode 0 chooses the Thai dialog title. The message body is the
						// same in both modes.
						if(GlobalVariables.getEffectiveLanguageMode() == 0)
							activity.showAlertDialog("แชร์ลงเฟสบุ๊ค !", "Do you also want to rate your favorite books on Facebook? \n คุณต้องการแชร์การรีวิวหนังสือลงบน facebook ด้วยหรือไม่", shareYes, shareNo);
						else
							activity.showAlertDialog("Share on Facebook !", "Do you also want to rate your favorite books on Facebook? \n คุณต้องการแชร์การรีวิวหนังสือลงบน facebook ด้วยหรือไม่", shareYes, shareNo);
					}else if (GlobalVariables.userProfile.enabled) {
						GlobalVariables.prepareFacebookShare();
						sharePending = false;
					}
					
					
					if (GlobalVariables.userProfile.enabled && !sharePending) {
						GlobalVariables.prepareFacebookShare();
						if(AppConfig.enableLogin)
							FacebookManager.shareLinkOnFacebook(activity, AppConfig.bookDetailUrlPrefix
								+ activity.bookId, activity.bookName, activity.bookId,
								activity.facebookLifecycleHelper);
						else
							FacebookManager.shareBookOnFacebook(activity, activity.bookId,
								 activity.rating, activity.facebookLifecycleHelper);
					}
				}
			}
		});

		// Clears the text and closes without setting a result.
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.commentText = "";
				activity.reviewEditText.setText("");
				activity.finish();
			}
		});

		// The switch image and the flag start from the stored profile setting. The submit and
		// dialog listeners reach fbSwitch through the activity, so it is assigned here, before any
		// click can happen.
		fbSwitch = (ImageView) findViewById(R.id.fbSwitch);
		if (GlobalVariables.userProfile.enabled) {
			fbSwitch.setImageResource(R.drawable.switch_on);
			facebookPostEnabled = true;
		} else {
			fbSwitch.setImageResource(R.drawable.switch_off);
			facebookPostEnabled = false;
		}
		// Flips the switch, writes the new value to isAllowFacebookToPost, and keeps
		// facebookPostEnabled and userProfile.enabled the same.
		fbSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (activity.facebookPostEnabled) {
					activity.fbSwitch.setImageResource(R.drawable.switch_off);
					GlobalVariables.userProfile.enabled = false;

					SQLiteDatabase db = GlobalVariables.dbHelper
							.getWritableDatabase();
					try {
						db.execSQL("UPDATE users SET isAllowFacebookToPost = "
								+ 0 + " WHERE user_name = ?",
								new Object[] { GlobalVariables.userProfile.getUserName() });
					} finally {
						db.close();
					}

					activity.facebookPostEnabled = false;
				} else {
					activity.fbSwitch.setImageResource(R.drawable.switch_on);
					GlobalVariables.userProfile.enabled = true;

					SQLiteDatabase db = GlobalVariables.dbHelper
							.getWritableDatabase();
					try {
						db.execSQL("UPDATE users SET isAllowFacebookToPost = "
								+ 1 + " WHERE user_name = ?",
								new Object[] { GlobalVariables.userProfile.getUserName() });
					} finally {
						db.close();
					}
					activity.facebookPostEnabled = true;
				}
				GlobalVariables.userProfile.enabled = activity.facebookPostEnabled;
			}
		});
		
		
		// Sizes for only these three vendor codes are scaled from layoutScale and textScale. For
		// example, with textScale 1.6 the labels get a text size of 26 × 1.6 = 41.6.
		if("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode) ) {
			
			rateLabel.setTextSize(textScale * 26.0f);
			rateLabel.getLayoutParams().height = (int) (layoutScale * 26.0f);
			rateLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));

			reviewLabel.setTextSize(textScale * 26.0f);
			reviewLabel.getLayoutParams().height = (int) (layoutScale * 26.0f);
			reviewLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			
			submitButton.setTextSize(textScale * 26.0f);
			
			spoilerDescription.getLayoutParams().height = (int) (layoutScale * 15.0f);
			spoilerDescription.setTextSize(textScale * 18.0f);
			spoilerDescription.setTypeface(typeface);
			
			// The isOneLegacy check comes before the CUB check, so a CUB build with isOneLegacy
			// set gets the legacy colours.
			if(AppConfig.isOneLegacy) {
				dialogBackground.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
				submitButton.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
				reviewEditText.setBackgroundResource(R.drawable.rounded_conor_white);
				reviewEditText.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
				resetButton.setBackgroundResource(R.drawable.ic_close);
			}else if("CUB".equals(AppConfig.vendorCode)) {
				dialogBackground.setBackgroundColor(getResources().getColor(R.color.header_gradient_center));
			}else {
				dialogBackground.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
			}
		}
		
		// Runs last, so these strings replace whatever text the layout defines. Mode 0 selects
		// Thai.
		if(GlobalVariables.getEffectiveLanguageMode() == 0) {
			titleTextView.setText("แสดงความคิดเห็น");
			rateLabel.setText("กรุณาแตะที่หัวใจเพื่อให้คะแนน");
			reviewLabel.setText("ความคิดเห็น");
			submitButton.setText("ตกลง");
		}else {
			titleTextView.setText("Add Review");
			rateLabel.setText("Click Heart to Rate");
			reviewLabel.setText("Review");
			submitButton.setText("Submit");
		}
	}

    /**
     * Releases the Facebook helper that was created in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        facebookLifecycleHelper.onDestroy();
    }
}
