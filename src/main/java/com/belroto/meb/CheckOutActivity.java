/*
 * Checkout screen where the user picks a payment method, sees the cart total for that method, and
 * submits the cart as an order to the store server. The radio listener stores the chosen code in
 * paymentMethod and redraws the price. Next either opens OwnPayActivity for code -1 or calls
 * submitOrder, which posts the cart through HttpRequestTask. Replies return through
 * getASKAsyncTaskFinishedResponseString, keyed by a mode string of the form gateway/suffix. The
 * web gateway reply starts a second request that returns a redirect link, while the code 7 reply
 * builds its link directly, and either link is opened in WebViewClientActivity.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpRequestTask;
import unnamed.Book2;
import unnamed.AppConfig;

public class CheckOutActivity extends ASKActivity {
	
	/**
	 * Both the order submission and the follow-up payment data request from this screen are posted
	 * to this one endpoint over HTTPS.
	 */
	private final static String checkOutUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

	static {
		new StringBuilder("http://").append(AppConfig.serverHost).append("/private/meb/api/released/index.php");
	}
	
	private Button backButton, nextButton; 
	private TextView headerTextView,totalTextView,feeTextView;
	private RadioGroup paymentRadioGroup;
	private RadioButton creditRadioButton, counterServiceRadioButton, paysBuyRadioButton, payPalRadioButton, ownPayRadioButton;

	// selected payment method: 2 credit card, 6 counter service, 7 PayPal, 1 PaysBuy, -1 bank transfer
	private int paymentMethod = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// submitOrder and the response handler read the request token from
		// GlobalVariables.userProfile, so it is loaded before any button can be pressed.
		if((GlobalVariables.userProfile == null))
		{
			LogD("CheckOutActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile((Context) this);
		}
		//set screen layout
		if(GlobalVariables.isTablet(this)){
			setContentView(R.layout.checkoutlayouttablet);
		}
		else{
			setContentView(R.layout.checkoutlayout);
		}
		
		//find ID
		backButton = (Button) findViewById(R.id.buttonBack);
		nextButton = (Button) findViewById(R.id.buttonNext);
		headerTextView = (TextView) findViewById(R.id.headerTextView);
		totalTextView = (TextView) findViewById(R.id.textViewTotal);
		feeTextView = (TextView) findViewById(R.id.textViewFee);
		paymentRadioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		creditRadioButton = (RadioButton) findViewById(R.id.radioCredit);
		counterServiceRadioButton = (RadioButton) findViewById(R.id.radioCounterService);
		paysBuyRadioButton = (RadioButton) findViewById(R.id.radioPaysBuy);
		ownPayRadioButton = (RadioButton) findViewById(R.id.radioOwnPay);
		payPalRadioButton= (RadioButton) findViewById(R.id.radioPayPal);

		headerTextView.setText("Choose Payment Method");
		creditRadioButton.setText("Credit Card");
		counterServiceRadioButton.setText("Counter Service (7-11, TESCO Lotus, Just Pay, mPay)");
		payPalRadioButton.setText("PayPal");
		paysBuyRadioButton.setText("PaysBuy");
		ownPayRadioButton.setText("ATM/Internet Banking (ลดเพิ่มอีก 3% เมื่อยอดโอนเกิน 500 บาท)");
		
		// Maps the checked id to the numeric method code sent to the server. Any unknown id falls
		// back to code 2, so paymentMethod always holds one of the five codes. The price line is
		// then redrawn for the new code.
		paymentRadioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener(){

			@Override
			public final void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case (R.id.radioCredit):	paymentMethod = 2; break;
				case (R.id.radioCounterService):	paymentMethod = 6; break;
				case (R.id.radioPaysBuy):	paymentMethod = 1; break;
				case (R.id.radioOwnPay):	paymentMethod = -1; break;
				case (R.id.radioPayPal):	paymentMethod = 7; break;
				default:	paymentMethod = 2; break;
				}
				showPriceForMethod(paymentMethod);
				new StringBuilder("onCheckedChanged ").append(paymentMethod);
				GlobalVariables.stubHookN();
			}
			
		});
		
		backButton.setOnClickListener(new View.OnClickListener(){

			
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		nextButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Code -1 never contacts the server from this screen. The bank transfer flow is
				// left to OwnPayActivity, and this activity stays on the back stack because it is
				// not finished.
				if (paymentMethod == -1){
					Intent i = new Intent(getApplicationContext(), OwnPayActivity.class);
					startActivity(i);
				}else {
					submitOrder(paymentMethod);
				}
			}
			
		});
		
		// Draws the price for the default code 2, because the change listener only fires when the
		// selection changes.
		showPriceForMethod(paymentMethod);
	}

	/**
	 * Closes the loading dialog before leaving, then passes the payment URL to
	 * WebViewClientActivity under the extra key paysbuyURL. That key is used for both gateways,
	 * and the activity is started for a result with request code 0.
	 */
	private void openPaymentPage(String fullUrl){
		dismissLoadingDialog();	
		if(checkInternetConnection() == true){
    		Intent i = new Intent(getApplicationContext(), WebViewClientActivity.class);
			i.putExtra("paysbuyURL", fullUrl);
			startActivityForResult(i,0);
    	} else {
    		showAlertMessage("No internet connection. Cannot check out");
    	}
	}
	
	
	/**
	 * The launching Intent must carry an int extra named totalPrice, which is read afresh on every
	 * call. Codes 2 and 1 show no fee, while 6 and 7 show fixed fee text. Any other code leaves
	 * both text views unchanged.
	 */
	public final void showPriceForMethod(int method){
		if(method == 2){
			totalTextView.setText("ราคา : "+getIntent().getExtras().getInt("totalPrice")+" บาท");
			feeTextView.setText("");
		}else if(method == 6){
			totalTextView.setText("ราคา : "+getIntent().getExtras().getInt("totalPrice")+" บาท");
			feeTextView.setText("+ ค่าธรรมเนียม ณ จุดชำระเงิน (5-15 บาทต่อครั้ง)");
		}else if(method == 7){
			totalTextView.setText("ราคา : "+getIntent().getExtras().getInt("totalPrice")+" บาท");
			feeTextView.setText("+ ค่าธรรมเนียม 11.45 บาท");
		}else if(method == 1){
			totalTextView.setText("ราคา : "+getIntent().getExtras().getInt("totalPrice")+" บาท");
			feeTextView.setText("");
		}else if(method == -1){
			// For code -1, a 3% discount applies only when the total is strictly above 500. For
			// example, 1000 becomes 970 and is printed without decimals, 550 becomes 533.5 and is
			// printed as 533.50, and exactly 500 stays 500.
			double total = getIntent().getExtras().getInt("totalPrice");
			if ( total > 500){
				total = total*0.97;
			}
			
			// A fractional part is detected by comparing the value with its truncation; only then
			// are two decimals shown.
			if(total > (int)total){
				DecimalFormat dec = new DecimalFormat("0.00");
				totalTextView.setText("ราคา : "+dec.format(total)+" บาท");
			}else{
				totalTextView.setText("ราคา : "+(int)total+" บาท");
			}

			feeTextView.setText("+ ค่าธรรมเนียมกรณีโอนข้ามธนาคาร");
		}
	}
	
	/**
	 * Single callback for every HttpRequestTask started here, where mode is the task's first
	 * constructor argument. The part after the slash is the method code for order requests and the
	 * order number for the payment data request.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(String mode, String strRecv){

		new StringBuilder("response ").append(mode).append(": ").append(strRecv);
		GlobalVariables.stubHookP();
		
		// A null or empty body is treated as a timeout. Retry repeats what the Next button does
		// with the current paymentMethod, so a selection changed between tries is used.
		if ( (strRecv == null) || ("".equals(strRecv))) {
			dismissLoadingDialog();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Connection Timeout");
			builder.setIcon(R.drawable.ic_meb);
			builder.setMessage("Server not responding, please try again." +
					"\n เซิฟเวอร์ไม่ตอบสนอง กรุณาลองใหม่อีกครั้ง");
			final CheckOutActivity activity = this;
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (paymentMethod == -1){
						Intent i = new Intent(activity.getApplicationContext(), OwnPayActivity.class);
						activity.startActivity(i);
					}else {
						activity.submitOrder(paymentMethod);
					}
				}
			});
			builder.setNegativeButton("Cancel", null);
			builder.show();
			return;
		}			

		// The payment data request built below reads the token from the profile.
		if(GlobalVariables.userProfile == null){
			LogD("ASKActivity","GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile((Context) this);
		}
		
		JSONObject jsonObjRecv = null;
		Boolean success = false;
		String message = null;
		// Status fields are parsed up front for every mode. If parsing fails, success stays false
		// and message stays null, so each branch takes its failure path. In the two order
		// branches, a null message then shows no dialog.
		try{
			jsonObjRecv = new JSONObject(strRecv);
			LogD("CheckOutActivity","jsonObjRecv = "+jsonObjRecv.toString());
			JSONObject status = jsonObjRecv.getJSONObject("status");
			message = status.getString("message");
			success = (Boolean) status.get("success");
			LogD("CheckOutActivity","success = "+success);
			LogD("CheckOutActivity","message = "+message);
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		if(mode.startsWith("requestBuyBookAndSubscriptionViaWeb")){

			dismissLoadingDialog();
			// Splits mode into the gateway name and the method code; for example,
			// requestBuyBookAndSubscriptionViaWeb/6 yields 6. The two-slot array requires exactly
			// one slash, as submitOrder builds it.
			StringTokenizer tokens = new StringTokenizer(mode,"/");
			String[] spl = new String[2];
			int i = 0;
			while(tokens.hasMoreElements()) {
				spl[i]=tokens.nextToken();
				i++;
			}
			String strMethod = spl[1];
			LogD("CheckOutActivity","request Buy Book Via Web method"+strMethod);

			if(success){

				try{
					JSONArray jsonArrayRecv = new JSONArray();
					jsonObjRecv = new JSONObject(strRecv);
					LogD("CheckOutActivity","jsonObjRecv = "+jsonObjRecv.toString());
					
					// The order's number and amount, plus the method code from mode, are forwarded
					// as a second request. Its mode carries the order number so the reply branch
					// can log it.
					JSONObject order = jsonObjRecv.getJSONObject("order");
					String orderNo = order.getString("number");
					String orderAmt = order.getString("amount");

					int method = Integer.parseInt(strMethod);
					GlobalVariables.stubHookO();
				
					if(checkInternetConnection() == true ) {
						showLoadingDialog("Connect to Server", "Connecting ... Please wait", true, false);	
						JSONObject jsonObjSend = new JSONObject();
						try{
							jsonObjSend = new JSONObject();
							jsonObjSend.put("token",GlobalVariables.userProfile.filePath);
							jsonObjSend.put("order_no",orderNo);
							jsonObjSend.put("amount",orderAmt);
							jsonObjSend.put("method",method);
							
							jsonObjSend.toString(4);
							GlobalVariables.stubHookO();
							
						}catch(JSONException e){
							e.printStackTrace();
						}		

						new HttpRequestTask("sendPaySbuyDataToServer/"+orderNo, "Store", "sendPaySbuyDataToServer", jsonObjSend, this, false, 30000).execute(checkOutUrl);	
					} else {
						// Vendor NIP gets a bilingual offline message; every other vendor gets the
						// English one.
						if( ("NIP".equals(AppConfig.vendorCode))) {
							showAlertMessage("Internet connection appears to be offline " +"\n" + "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
						}else {
			    			showAlertMessage("No internet connection. Cannot checkout");
						}
					}
				}catch(JSONException e){
					e.printStackTrace();
				}

			}else{
				// Known nothing-to-buy status messages are shown as an already-owned notice; any
				// other message is shown as the server sent it.
				if (message == null || message == "") {
				} else if (message.contentEquals("requestFreeBookViaWebHasBookAlready") 
					|| message.contentEquals("requestBuyBookAndSubscriptionViaWebNoBookAndSubscriptionToBuy")
					|| message.contentEquals("requestBuyBookAndSubscriptionViaWebNoBookToBuy")
					|| message.contentEquals("requestBuyBookAndSubscriptionViaWebNoSubscriptionToBuy")) {
					showAlertDialog("Get Book Error","You already have this Book คุณมีหนังสือเล่มนี้อยู่แล้ว");
					dismissLoadingDialog();
				} else {
					showAlertDialog("Buy Book Error", message);
					dismissLoadingDialog();
				}
			}
		}else if(mode.startsWith("requestBuyBookAndSubscriptionViaPayPal")){
			if(success){
				String orderNo = null;
				String orderAmt = null;
				
				try{
					JSONArray jsonArrayRecv = new JSONArray();
					jsonObjRecv = new JSONObject(strRecv);
					LogD("CheckOutActivity","jsonObjRecv = "+jsonObjRecv.toString());
					
					JSONObject order = jsonObjRecv.getJSONObject("order");
					// Unlike the web branch, this reply uses the key order_no and optString, which
					// returns an empty string for a missing key instead of throwing. The null
					// check below therefore fails only when parsing threw.
					orderNo = order.optString("order_no");
					orderAmt = order.optString("amount");
					
				}catch(JSONException e){
					e.printStackTrace();
				}
				
				if ((orderNo != null)&&(orderAmt != null)){
					// For example, order number 123 and amount 250 append ?order_no=123&amount=250
					// to the configured checkout URL.
					String strPaypalLink =  AppConfig.paypalCheckoutUrl + "?order_no=" + orderNo + "&amount=" +orderAmt;
					openPaymentPage(strPaypalLink);
				}
				// openPaymentPage has already closed the dialog on success; this call also closes
				// it when no link was built.
				dismissLoadingDialog();
			
			}else{
				if (message == null || message == "") {
				} else if (message.contentEquals("requestBuyBookAndSubscriptionViaPayPalNoBookAndSubscriptionToBuy") 
					|| message.contentEquals("requestBuyBookAndSubscriptionViaPayPalNoBookToBuy")
					|| message.contentEquals("requestBuyBookAndSubscriptionViaPayPalNoSubscriptionToBuy")) {
					showAlertDialog("Get Book Error","You already have this Book คุณมีหนังสือเล่มนี้อยู่แล้ว");
					dismissLoadingDialog();
				} else {
					showAlertDialog("Buy Book Error", message);
					dismissLoadingDialog();
				}
			}		
		}else if(mode.startsWith("sendPaySbuyDataToServer")){
			new StringBuilder("response sendPaySbuyDataToServer: ").append(strRecv);
			GlobalVariables.stubHookP();
			dismissLoadingDialog();
			
			// Here the order number taken from mode is only logged; the page to open comes from
			// the reply's redirect field.
			StringTokenizer tokens = new StringTokenizer(mode,"/");
			String[] spl = new String[2];
			int i = 0;
			while(tokens.hasMoreElements()) {
				spl[i]=tokens.nextToken();
				i++;
			}
			String orderNo = spl[1];
			LogD("CheckOutActivity","sendPaySbuyDataToServer : orderNo "+orderNo);
			
			if(success){	
				String urlPaySBuy = null;
				try {
					urlPaySBuy = jsonObjRecv.getString("redirect");
					LogD("CheckOutActivity","link to paysbuy = "+urlPaySBuy);	
					openPaymentPage(urlPaySBuy);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}else{
				showAlertDialog("Buy Book Error", message);
			}
		}
	}
	
	/**
	 * Turns the cart into a JSON order and posts it asynchronously; the reply arrives in
	 * getASKAsyncTaskFinishedResponseString. An empty cart shows a message and sends nothing.
	 */
	public final void submitOrder(int method){
		HttpRequestTask asyncTask = null;
		
		// loadUserProfile is relied on to restore the cart when it is missing.
		if(GlobalVariables.getMyCart() == null ) GlobalVariables.loadUserProfile((Context) this);		
		if(GlobalVariables.getMyCart().items.size() <= 0){
			showAlertMessage("No book in cart");
		}else{
						
			if(checkInternetConnection() == true ) {	
			showLoadingDialog("Connect to Server", "Connecting ... Please wait", true, false);

			JSONObject jsonObjSend = new JSONObject();
			JSONArray orderJsonArray = new JSONArray();
			
			String versionName = "";
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			
			try{
				jsonObjSend = new JSONObject();
				jsonObjSend.put("token",GlobalVariables.userProfile.filePath);
				jsonObjSend.put("app_id",AppConfig.appCode);
				jsonObjSend.put("app_type_id",AppConfig.storeType);
				jsonObjSend.put("app_platform", "AND");
				jsonObjSend.put("app_ver", versionName);
				jsonObjSend.put("method", method);
				
				// Each cart item becomes one order entry, keyed by book_id or, when bought as a
				// subscription, by subs_package_id. Seller and promo fields are always sent empty.
				for(int k = 0; k < GlobalVariables.getMyCart().items.size(); k++){
					JSONObject orderJsonObj = new JSONObject();
					Book2 tempBook = GlobalVariables.getMyCart().items.get(k);
					if(tempBook.buyAsSubs == false){
						orderJsonObj.put("book_id", tempBook.bookId);
					}else{
						orderJsonObj.put("subs_package_id", tempBook.subsPackageId);
					}
					orderJsonObj.put("user_id_seller", "");
					orderJsonObj.put("promo_code", "");
					orderJsonArray.put(k,orderJsonObj);
				}
								
				jsonObjSend.put("order", orderJsonArray);
				
				jsonObjSend.toString(2);
				GlobalVariables.stubHookO();
				
			}catch(JSONException e){
				e.printStackTrace();
			}
						
			//call checkout URL
			String gateWay = "requestBuyBookAndSubscriptionViaWeb";
			// Code 7 uses the PayPal gateway and every other code uses the web gateway. The mode
			// becomes gateway/code, for example requestBuyBookAndSubscriptionViaWeb/2, which the
			// response handler splits back apart.
			if (method == 7){
				gateWay = "requestBuyBookAndSubscriptionViaPayPal";
			}
			asyncTask = new HttpRequestTask(gateWay+"/"+method, "Store",gateWay, jsonObjSend, this, false);
			asyncTask.execute(checkOutUrl);
			
			} else {
				if( ("NIP".equals(AppConfig.vendorCode))) {
					showAlertMessage("Internet connection appears to be offline " +"\n" + "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
				}else {
	    			showAlertMessage("No internet connection. Cannot buy book");
				}
			}
		}

	}
	
}
