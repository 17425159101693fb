/*
 * Screen for paying for the cart by bank transfer. The user enters a ten-digit bank account split
 * across four fields, plus an e-mail, name and phone, and submits. submitOwnPayRequest builds a
 * JSON order from the cart and posts it through HttpRequestTask under a key starting with
 * requestBuyBookViaOwnPay. The reply comes back through getASKAsyncTaskFinishedResponseString,
 * which fills the result panel with the discount, total and expiry and swaps it in for the submit
 * form. bankAccountNumber is set during submission and read when the reply arrives, so both steps
 * share it.
 */
package com.belroto.meb;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.HttpRequestTask;

@SuppressWarnings("deprecation")
public class OwnPayActivity extends ASKActivity {
	/**
	 * Built once when the class loads, from the configured server host.
	 */
	private static final String apiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

	protected EditText emailField, accountPart1, accountPart2, accountPart3, accountPart4;
	private EditText nameField, phoneField;
	private Button sendButton;

	private TextView 		headerText,
							resultDiscountText, 
							resultTotalAmountText, 
							resultExpireDateText,
							resultBankAccountText;

	private LinearLayout 	submitFormLayout,
							resultFormLayout, 
							discountLayout;

	/**
	 * Holds the dashed account number formatted in submitOwnPayRequest; it is empty until the
	 * first submit.
	 */
	private String			bankAccountNumber = "";
	
	@Override
	public void getASKAsyncTaskFinishedResponseString(String key, String result) {
		new StringBuilder("key: ").append(key).append(", result: ").append(result);
		GlobalVariables.logDebug();
		// The loading dialog is dismissed for every reply, including a null one.
		dismissLoadingDialog();
		// A null result skips parsing and the superclass call entirely.
		if (result != null) {
			
			JSONObject jsonObjRecv = null;
			String  messageStatusStr = "";
			Boolean successStaus     = false;
			
			JSONObject dataObj = null;
			
			try {
				jsonObjRecv = new JSONObject(result);
				
				LogD("OwnPayActivity", "jsonObjRecv = " + jsonObjRecv.toString() );
				
				JSONObject statusObj     = jsonObjRecv.getJSONObject("status");
				messageStatusStr = statusObj.getString("message");
				// The success value must be a JSON boolean for this cast to work.
				successStaus     = (Boolean) statusObj.get("success");
					
				// Only keys that begin with the request name used in submitOwnPayRequest update
				// the screen; other keys go straight to the superclass call.
				if(key.startsWith("requestBuyBookViaOwnPay")) {
					
					if(successStaus) {
						
						// getJSONObject throws JSONException when data is missing, which sends
						// control to the catch block.
						dataObj = jsonObjRecv.getJSONObject("data");
						if(dataObj != null) {
							// Missing amounts default to zero and a missing expiry to an empty
							// string.
							double amount      = dataObj.optDouble("transfer_amount", 0.00);
							double saleAmount  = dataObj.optDouble("sale_amount", 0.00);
							String expireDate  = dataObj.optString("expire_date", "");
							
							resultBankAccountText.setText(bankAccountNumber);

							// The pattern always prints two decimals but no leading zero below
							// one: 1250.5 becomes 1250.50 and 0.5 becomes .50.
							DecimalFormat format = new DecimalFormat("#.00");
							
							// A sale amount of exactly zero, including a missing one, hides the
							// discount row.
							if(saleAmount == 0.00)
								discountLayout.setVisibility(View.GONE);
							else {
								discountLayout.setVisibility(View.VISIBLE);
								resultDiscountText.setText(format.format(saleAmount) 
													+ " บาท");
							}
							
							resultTotalAmountText.setText(format.format(amount) + " บาท");
				
							// Appends the expiry to the label text already in the view.
							resultExpireDateText.setText(resultExpireDateText.getText() + expireDate);
						}
						
						headerText.setText("รายละเอียดการโอนเงิน");						
						// The result panel replaces the submit form only on success; on failure
						// the form stays in place for another attempt.
						resultFormLayout.setVisibility(View.VISIBLE);
						submitFormLayout.setVisibility(View.GONE);
						
					} else {
						showAlertMessage(messageStatusStr);
					}
				}
			
				
			} catch (JSONException e) {
				new StringBuilder().append(e.getStackTrace());
				GlobalVariables.logError();
				showAlertMessage("Cannot read server response, please try again");
			}
			
			// Also runs after a parse failure, once the alert has been shown.
			super.getASKAsyncTaskFinishedResponseString(key, result);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(GlobalVariables.isTablet(OwnPayActivity.this))
				setContentView(R.layout.ownpayactivitlayouttablet);
		else	setContentView(R.layout.ownpayactivitlayout);	

		
		// Loads the profile if it is absent, because the name and e-mail fields are prefilled from
		// it below.
		if(GlobalVariables.userProfile == null)
			GlobalVariables.loadUserProfile(this);
		
		headerText 		  	= (TextView)   findViewById(R.id.headerTextView);
		accountPart1          = (EditText) findViewById(R.id.bankAccountEditText1);
		accountPart2          = (EditText) findViewById(R.id.bankAccountEditText2);
		accountPart3          = (EditText) findViewById(R.id.bankAccountEditText3);
		accountPart4         = (EditText) findViewById(R.id.bankAccountEditText4);
		nameField   		  = (EditText) findViewById(R.id.nameEditText);
		emailField  		  = (EditText) findViewById(R.id.emailEditText);
		phoneField  		  = (EditText) findViewById(R.id.phoneNumberEditText);
		sendButton  		  = (Button)   findViewById(R.id.ownpaySendButton);


		// The styling applies only when catalog mode is on and the API level is 11 or higher;
		// otherwise the layout's own backgrounds stay.
		if (AppConfig.showCatalog ) {
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				accountPart1
						.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);
				accountPart1.setPadding(10, 0, 10, 0);

				accountPart2
						.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);
				accountPart2.setPadding(10, 0, 10, 0);
				
				accountPart3
				.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);
				accountPart3.setPadding(10, 0, 10, 0);
				
				accountPart4
				.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);
				accountPart4.setPadding(10, 0, 10, 0);

				nameField
						.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);
				nameField.setPadding(10, 0, 10, 0);

				emailField
						.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);
				emailField.setPadding(10, 0, 10, 0);

				phoneField
						.setBackgroundResource(R.color.edittextbgcolor_on_login_bg);
				phoneField.setPadding(10, 0, 10, 0);
			}
		}
		
		headerText.setText("ขั้นตอนการชำระเงินผ่าน ATM/Internet Banking");
		
		
		// After any key other than delete, focus moves on once part 1 holds 3 characters, part 2
		// holds 1 and part 3 holds 5. This matches the 3-1-5-1 split used when the number is
		// formatted. Returning false lets the field handle the key as usual.
		accountPart1.setOnKeyListener(new View.OnKeyListener() 
				{                     
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) 
                    {   
                        if(keyCode != KeyEvent.KEYCODE_DEL  && accountPart1.getText().length() == 3)
                        	accountPart2.requestFocus();
                        
                        return false;
                    }
                });
		accountPart2.setOnKeyListener(new View.OnKeyListener() 
				{                     
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) 
                    {   
                        if(keyCode != KeyEvent.KEYCODE_DEL  && accountPart2.getText().length() == 1)
                        	accountPart3.requestFocus();
                        
                        return false;
                    }
                });
		accountPart3.setOnKeyListener(new View.OnKeyListener() 
				{                     
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) 
                    {   
                        if(keyCode != KeyEvent.KEYCODE_DEL  && accountPart3.getText().length() == 5)
                        	accountPart4.requestFocus();
                        
                        return false;
                    }
                });
		
		// Checks run in order and stop at the first failure: each account part must be non-empty,
		// the four lengths must sum to exactly 10, and the e-mail must be non-empty. Name and
		// phone are optional.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// check bank account field.
				if (accountPart1.getText() == null || accountPart1.getText().toString().equals(""))
					showAlertMessage("please enter your bank account");
				else if(accountPart2.getText() == null || accountPart2.getText().toString().equals(""))
					showAlertMessage("please enter your bank account");
				else if(accountPart3.getText() == null || accountPart3.getText().toString().equals(""))
					showAlertMessage("please enter your bank account");
				else if(accountPart4.getText() == null || accountPart4.getText().toString().equals(""))
					showAlertMessage("please enter your bank account");
				else if(accountPart1.getText().length() + accountPart2.getText().length() + accountPart3.getText().length() + accountPart4.getText().length() < 10 ||
				        accountPart1.getText().length() + accountPart2.getText().length() + accountPart3.getText().length() + accountPart4.getText().length() > 10)
					showAlertMessage("incorrect bank account format, please check your bank account");
				else if(emailField.getText() == null || emailField.getText().toString().equals(""))
					showAlertMessage("please enter your e-mail");
				else 
					submitOwnPayRequest();
			}
		});

		
		// The name prefill skips a null display name and the literal text "null". The e-mail field
		// is filled from the profile's sku field.
		if(GlobalVariables.userProfile != null) {
			if (GlobalVariables.userProfile.getDisplayName() != null
					&& !GlobalVariables.userProfile.getDisplayName().equals("null"))
				nameField.setText(GlobalVariables.userProfile.getDisplayName());

			emailField.setText(GlobalVariables.userProfile.sku);

		}
		
		submitFormLayout  = (LinearLayout) findViewById(R.id.ownpaySubmitForm);
		resultFormLayout  = (LinearLayout) findViewById(R.id.ownpayResultForm);
		discountLayout    = (LinearLayout) findViewById(R.id.ownpayDiscountLayout);
		resultBankAccountText  = (TextView)   findViewById(R.id.ownpayResultBankAccountTextView);
		resultDiscountText = (TextView)   findViewById(R.id.ownpayResultTotalDiscountTextView);
		resultTotalAmountText  = (TextView)   findViewById(R.id.ownpayResultTotalAmountTextView);
		resultExpireDateText   = (TextView)   findViewById(R.id.ownpayResultExpireDateTextView);
	
		
		// The screen opens on the submit form, with the result panel hidden until a successful
		// reply.
		resultFormLayout.setVisibility(View.GONE);
		submitFormLayout.setVisibility(View.VISIBLE);
	}
	
/*---------------------------- function to call from user interface ---------------------------------- */
	public final void submitOwnPayRequest() {
		// The next check reads the cart's items directly, so the profile reload must leave a cart
		// in place.
		if (GlobalVariables.getMyCart() == null) {
			GlobalVariables.loadUserProfile(this);
		}

		// An empty cart stops here, before the connectivity check.
		if (GlobalVariables.getMyCart().items.size() <= 0) {
			showAlertMessage("No book in cart");
			return;
		}

		if (!checkInternetConnection()) {
			// Vendor code NIP gets a bilingual offline message; other vendors get a single English
			// one.
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("Internet connection appears to be offline " +
						"\nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			} else {
				showAlertMessage("No internet connection. Cannot buy book");
			}

			return;
		}

		// If the package lookup fails, app_ver is sent as an empty string.
		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		JSONObject paySeriviceObj = new JSONObject();
		JSONArray  orderBookArr   = new JSONArray();
		JSONArray orderPackageArr = new JSONArray();
		
		try {
			// The profile's filePath field is sent as the token.
			paySeriviceObj.put("token", GlobalVariables.userProfile.filePath);
			paySeriviceObj.put("app_id", AppConfig.appCode);
			paySeriviceObj.put("app_type_id", AppConfig.storeType);
			paySeriviceObj.put("app_platform", "AND");
			paySeriviceObj.put("app_ver", version);
			
			// Each cart item goes into exactly one list: its book id when bought singly, or its
			// subscription package id when buyAsSubs is set.
			for(int i=0; i<GlobalVariables.getMyCart().items.size(); i++) {
				Book2 book = GlobalVariables.getMyCart().items.get(i);
				if(!book.buyAsSubs){
					orderBookArr.put(book.bookId);
				} else {
					orderPackageArr.put(book.subsPackageId);
				}
			}

			// The four parts are joined in order; the click handler has already checked that they
			// total 10 characters.
			String accountNumberStr = ""+ accountPart1.getText() + accountPart2.getText() + accountPart3.getText() + accountPart4.getText();
			// Splits at fixed offsets 3, 1, 5 and 1. For example, parts 123, 4, 56789 and 0 give
			// 123-4-56789-0. The last substring needs at least 10 characters, which the click
			// handler's length check provides.
			bankAccountNumber = accountNumberStr.substring(0, 3) + "-" + accountNumberStr.substring(3,4) + "-" + accountNumberStr.substring(4, 9) + "-" + accountNumberStr.substring(9);
			
			paySeriviceObj.put("book_id_list", orderBookArr);
			paySeriviceObj.put("subs_package_id_list", orderPackageArr);
			paySeriviceObj.put("bank_account", bankAccountNumber);
			paySeriviceObj.put("email", emailField.getText()+"");
			paySeriviceObj.put("name",  nameField.getText()+"");
			paySeriviceObj.put("mobile", phoneField.getText()+"");
			paySeriviceObj.toString(2);
			GlobalVariables.logDebug();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		showLoadingDialog("Sending", "Please wait...", true, false);
		// The key is the request name followed by the formatted account, and the reply handler
		// matches on that name as a prefix.
		new HttpRequestTask("requestBuyBookViaOwnPay/" + bankAccountNumber, "Store", "requestBuyBookViaOwnPay", paySeriviceObj, this, false)
				.execute(apiUrl);
	}
	
	

}
