/*
 * Base tab-host activity that sends store purchase and bundle requests to a server API and handles
 * the JSON replies in onTaskFinished, which branches on the request key string. A purchase either
 * goes through sendBuyRequest, whose reply opens a confirmation dialog wired to a
 * SaveT1COrderClickListener, or through a checkout web view. Lifecycle overrides keep the paused
 * and destroyed flags, and the dialog and toast code checks them before showing anything on the
 * topmost TabActivity ancestor. Batched calls built by callMultipleRequest come back under one key
 * and are split and re-dispatched to onTaskFinished by request name. The shared cart is saved to
 * and restored from the instance-state bundle as JSON.
 */
package com.belroto.meb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belroto.one.TheOneCardLoginActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.HttpRequestTask;
import unnamed.ShoppingCart;
import unnamed.StoreBundle;
import unnamed.StoreBundleItem;

public class ASKTabActivity extends TabActivity {
	/**
	 * Both URLs take their host from AppConfig and differ only in scheme; every request sent in
	 * this class goes to this HTTPS one.
	 */
	static final String secureApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	private static final String apiUrl = "http://"+AppConfig.serverHost+"/private/meb/api/released/index.php";
	/**
	 * Holds only the latest loading dialog; showLoadingDialog dismisses the current one before
	 * replacing it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * One Toast is reused so that a new message updates the existing toast.
	 */
	private Toast toast;
	/**
	 * Lazily filled by getRootActivity and kept for the activity's lifetime.
	 */
	private Activity parentActivity = null;
	/**
	 * Starts true so that no toast or dialog is shown before the first onResume.
	 */
	private boolean paused = true;
	/**
	 * Set in onDestroy; after that, dialog methods return without building anything.
	 */
	private boolean destroyed = false;

	/**
	 * Builds a method-10 order JSON from the selected items and posts it to the secure API.
	 * isBuyViaT1cPoint only chooses the response key, which later decides the flag given to the
	 * confirmation listener. When offline it shows a toast and sends nothing.
	 */
	private void sendBuyRequest(ArrayList<Book2> selectedBooks, boolean isBuyViaT1cPoint) {
		if(!isNetworkAvailable()) {
			// The offline message has a second line only for the vendor code "NIP".
			if("NIP".equals(AppConfig.vendorCode)) {				
				this.showToast("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			}else{
				this.showToast("No internet connection. Cannot load website");
			}
		}else{
			
			// If the package lookup fails this stays null, and the concatenation for app_ver turns
			// it into the string "null".
			String versionName = null;
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			// The profile must be loaded here because its filePath is sent as the token.
			if(GlobalVariables.userProfile==null) GlobalVariables.loadUserProfile(this);
			
			JSONObject jsonObjOrders = new JSONObject();
			JSONArray orderItems = new JSONArray();
			JSONObject orderItem;
			Book2 item;
			try {
				jsonObjOrders.put("token",GlobalVariables.userProfile.filePath);
				for(int i =0;i<selectedBooks.size();i++){
					orderItem = new JSONObject();
					item = selectedBooks.get(i);
					
					// Each item gets one id key, checked in this order: subscription package,
					// bundle item, then plain book. A bundle-flagged item that is not a
					// StoreBundleItem gets no id key.
					if(item.buyAsSubs){
						orderItem.put("subs_package_id", item.subsPackageId);
					}else if(item.buyAsBundle){
						if(item instanceof StoreBundleItem){
							orderItem.put("bundle_type_item_id", ((StoreBundleItem)item).itemId);						
						}
					}else
						orderItem.put("book_id", item.bookId);
					orderItem.put("user_id_seller", "");
					orderItem.put("promo_code", "");
					// Putting at index i keeps the order array aligned with selectedBooks.
					orderItems.put(i,orderItem);
				}
				jsonObjOrders.put("order", orderItems);
				jsonObjOrders.put("method", 10);
				jsonObjOrders.put("app_platform", "AND");
				jsonObjOrders.put("app_ver", "" + versionName);
				jsonObjOrders.put("app_id", AppConfig.appCode);
				jsonObjOrders.put("app_type_id", AppConfig.storeType);
				new StringBuilder("requestBuyBookAndSubscriptionViaT1C ").append(jsonObjOrders.toString(5));
				GlobalVariables.logAction();
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Shown before the request goes out; the failure branches of onTaskFinished hide it.
			showLoadingDialog("Connect to Server", "Loading ... Please wait");
			// The first argument is the key that onTaskFinished matches with startsWith, so the
			// bundle flag selects the requestBuyBundleViaT1C branch.
			new HttpRequestTask(isBuyViaT1cPoint?("requestBuyBundleViaT1C"):"requestBuyBookAndSubscriptionViaT1C", "Store", "requestBuyBookAndSubscriptionViaT1C", jsonObjOrders, this, false).execute(secureApiUrl);
		}
	}
	
	/**
	 * Opens the login screen for a result under request code 6115 and marks the request as not a
	 * first-time one.
	 */
	private void openTheOneCardLogin(){
		Intent intent = new Intent(this, TheOneCardLoginActivity.class);
		intent.putExtra("isFirstTimeReuest", false);
		startActivityForResult(intent, 6115);
	}	
	

	
	
	/**
	 * Walks up getParent() while the parent is a TabActivity, so dialogs and toasts attach to the
	 * outermost tab host instead of an embedded child. For example, a tab nested inside a tab host
	 * resolves to the host. The result is cached on the first call.
	 */
	private Activity getRootActivity() {
		if (parentActivity==null) {
			parentActivity = this;
			while (parentActivity.getParent()!=null && parentActivity.getParent() instanceof TabActivity)
				parentActivity = parentActivity.getParent();
		}
		return parentActivity;
	}

	/**
	 * Empty hook that subclasses can override.
	 */
	public void onDataRefresh() {;}

		
	/**
	 * Highlighted items are bought with points. If the profile has no URL, the login screen opens;
	 * otherwise a one-item order goes through sendBuyRequest. Other items replace the whole shared
	 * cart with this item and open the checkout web view under request code 1995. A null item does
	 * nothing.
	 */
	public final void purchaseItem(final StoreBundleItem item) {
		
		if(item!=null){
			if(item.highlighted){
				if(GlobalVariables.userProfile==null) GlobalVariables.loadUserProfile(this);
				if(!GlobalVariables.userProfile.hasUrl()){
					openTheOneCardLogin();
				}else{
					ArrayList<Book2> selectedBooks= new ArrayList<Book2>();
					selectedBooks.add(item);
					sendBuyRequest(selectedBooks, true);
				}
			}else{
				GlobalVariables.getMyCart().clearCart();
				GlobalVariables.getMyCart().addBook(item);
				Intent bIntent = new Intent(getApplicationContext(), WebViewClientActivity.class);			
				bIntent.putExtra("paysbuyURL", AppConfig.checkoutPageUrl);
				bIntent.putExtra("is_clear_cart_after_load", true);
				// In this branch highlighted is false, so the extra is put as false.
				if(AppConfig.isOneLegacy){
					boolean isBuyViaT1cPoint = item.highlighted; 
					bIntent.putExtra("is_buy_with_t1c_point", isBuyViaT1cPoint);
				}
				
				startActivityForResult(bIntent, 1995);			
			}
		
		}
		
	}
	
	/**
	 * Called after a bundle-information reply has been parsed into GlobalVariables.
	 */
	protected void onBundleInfoLoaded() {
		//subclass
	}
	
	/**
	 * Does nothing while paused. Otherwise it dismisses any current dialog and shows an
	 * indeterminate, non-cancelable one on the root activity. If showing throws, the exception is
	 * swallowed and progressDialog keeps its previous value.
	 */
	public final void showLoadingDialog(CharSequence title, String message) {
		if (!paused) {
			hideLoadingDialog();
			getClass().getName();
			new StringBuilder("showLoadingDialog title: ").append(title).append(" message: ").append(message);
			GlobalVariables.logVerbose();
			try {
				progressDialog = ProgressDialog.show(getRootActivity(), title, message, true, false);
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * Messages sent while paused are only logged. On first use the toast is centered at half the
	 * default offsets, and later calls just change its text and reset the duration.
	 */
	public void showToast(String message) {
		if (paused) {
			new StringBuilder().append(getClass().getName()).append(" showAlertMessage when activity is paused");
			GlobalVariables.logPaused();
		}else{
		    if (toast == null) {
		    	toast = Toast.makeText(getRootActivity(), message, Toast.LENGTH_LONG);
		    	toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
		    } else {
		        toast.setText(message); 
		        toast.setDuration(Toast.LENGTH_LONG);
		    }
		    toast.show();
		}
	}

	/**
	 * Returns after destroy and only logs while paused. Otherwise it shows a dialog with a single
	 * ok button on the root activity; with a null listener, as showSimpleDialog passes, ok just
	 * closes it.
	 */
	public final void showAlertDialog(String title, String message, DialogInterface.OnClickListener onClick) {
		if (destroyed) return;
		Activity rootActivity = getRootActivity();
		if (paused) {
			new StringBuilder().append(rootActivity.getClass().getName()).append(" showAlertDialog when activity is paused");
			GlobalVariables.logPaused();
		} else {
			new StringBuilder("showAlertDialog call from ").append(rootActivity.getClass().getName());
			GlobalVariables.logAction();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(rootActivity);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setIcon(R.drawable.ic_meb);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setPositiveButton("ok", onClick);
			alertDialogBuilder.show();
		}
	}

	/**
	 * Uses the same destroyed and paused gates as showAlertDialog. The given EditText is stretched
	 * to fill the dialog and set as its view, and ok and cancel call onYesClick and onNoClick.
	 */
	public final void showInputDialog(String title, String message, EditText editText, DialogInterface.OnClickListener onYesClick, DialogInterface.OnClickListener onNoClick) {
		if (destroyed) return;
		Activity rootActivity = getRootActivity();
		if (paused) {
			new StringBuilder().append(rootActivity.getClass().getName()).append(" showAlertDialog when activity is paused");
			GlobalVariables.logPaused();
		} else {
			new StringBuilder("showAlertDialog call from ").append(rootActivity.getClass().getName());
			GlobalVariables.logAction();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(rootActivity);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setIcon(R.drawable.ic_meb);
			alertDialogBuilder.setMessage(message);
			editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			alertDialogBuilder.setView(editText);
			alertDialogBuilder.setPositiveButton("ok", onYesClick);
			alertDialogBuilder.setNegativeButton("cancel", onNoClick);
			alertDialogBuilder.show();
		}
	}

	public final void showSimpleDialog(String title, String message) {
		showAlertDialog(title, message, null);
	}

	/**
	 * Can be called when no dialog exists or it is already closed, since it dismisses only one
	 * that is showing.
	 */
	public final void hideLoadingDialog() {
		if (progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		getClass().getName();
		GlobalVariables.logDialogHidden();
	}

	/**
	 * Packs the JSON bodies of all requests that have one into a single Wrapper call. It encodes
	 * names, mode and a fixed level 1 into the key "callMultipleRequest/<names>:<mode>:1", which
	 * onTaskFinished parses back. Returns true only if at least one request was sent and none was
	 * skipped. Example: A, B and one with null JSON in mode "seq" send two items under
	 * "callMultipleRequest/A,B:seq:1" and return false.
	 */
	protected final boolean callMultipleRequest(ArrayList<ApiRequest> apiRequests, String requestMode, int outputCompressLevel, boolean useGETCommand) {
		boolean isRequestConstructionOK = false;
		GlobalVariables.logInfo();
		JSONObject jsonObjOrders = new JSONObject();
		JSONArray orderItems = new JSONArray();
		int requestCount = 0;
		String requestNames = "";
		try {
			for (ApiRequest apiRequest : apiRequests) {
				if (apiRequest.requestJson != null) {
					new StringBuilder("callMultipleRequest ").append(apiRequest.requestName);
					GlobalVariables.logInfo();
					orderItems.put(apiRequest.requestJson);
					requestNames += apiRequest.requestName+",";
				}
			}
			// Drops the trailing comma, for example "A,B," becomes "A,B".
			if (requestNames.endsWith(","))
				requestNames = requestNames.substring(0, requestNames.length()-1);
			requestCount = orderItems.length();
			jsonObjOrders.put("request_mode", requestMode);
			jsonObjOrders.put("output_compress_level", 1);
			jsonObjOrders.put("request_count", requestCount);
			jsonObjOrders.put("request_list", orderItems);
			jsonObjOrders.toString(2);
			GlobalVariables.logVerbose();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// With nothing to send, no HTTP request goes out at all.
		if (requestCount==0) {
			isRequestConstructionOK = false;
		} else {
			new HttpRequestTask("callMultipleRequest/"+requestNames+":"+requestMode+":1", "Wrapper", "callMultipleRequest", jsonObjOrders, this, false, true).execute(secureApiUrl);
			isRequestConstructionOK = apiRequests.size()==requestCount;
		}
		return isRequestConstructionOK;
	}

	/**
	 * Dispatches server replies by key prefix. Batched replies are unpacked first. Every other
	 * reply is parsed for status success, code and description: a null result counts as a timeout
	 * with code -1, and a parse failure leaves success false and code 99.
	 */
	public void onTaskFinished(final String key, String result) {		
		new StringBuilder("getASKAsyncTaskFinishedResponseString key: ").append(key).append(" result: ").append(result);
		GlobalVariables.logStatus();
		
		JSONObject jsonObjRecv = null;
		Boolean assertionResult = false;
		String resultMessage = "Unkown Error";		
		if (key.startsWith("callMultipleRequest/")) {
			String keyLeft = key.replace("callMultipleRequest/", "");
			String requestNames = null;
			String requestMode = null;
			int outputCompressLevel = 0;			
			// For "callMultipleRequest/A,B:seq:1", keyLeft is "A,B:seq:1", which gives names
			// "A,B", mode "seq" and level 1. The level is parsed only in "seq" mode.
			if(keyLeft.contains(":")){
			  	String[] parts = keyLeft.trim().split(":");
			  	if (parts.length == 3) {
			  		requestNames = parts[0];
			  		requestMode = parts[1];
			  		String oLevel = parts[2];
			  		if (requestMode.equals("seq")) {
			  			try {
			  				outputCompressLevel = Integer.parseInt(oLevel);
			  			} catch (Exception e) {
			  				outputCompressLevel = 0;
			  			}
			  		}
			  	}
			}
		  	
			if (result != null) {
				try {
					jsonObjRecv = new JSONObject(result);
					new StringBuilder("jsonObjRecv = ").append(jsonObjRecv.toString());
					GlobalVariables.logVerbose();
					
					
					JSONObject jsonObjectStatus = jsonObjRecv.getJSONObject("status");
					
					resultMessage = jsonObjectStatus.getString("message");
					assertionResult = jsonObjectStatus.getBoolean("success");
					
				} catch (JSONException e) {
					new StringBuilder("Key: ").append(key).append(", ").append(e.getStackTrace());
					GlobalVariables.logError();
				}
				
				
				
				// Each entry of request_list is re-dispatched by its request_name, with
				// request_output_data as its result, so each handler sees its reply as if it had
				// been sent alone.
				if (assertionResult) {
					int requestCount = jsonObjRecv.optInt("request_count");
					JSONObject item;				
					try {
						JSONArray orderItems = jsonObjRecv.getJSONArray("request_list");
						new StringBuilder("callMultipleRequest result count check ").append(requestCount).append(" ").append(orderItems.length());
						GlobalVariables.logInfo();
						                                             
						for (int i = 0; i < orderItems.length(); i++) {
							item = (JSONObject) orderItems.get(i);
							String requestName = item.getString("request_name");
							String requestOutputData = item.optString("request_output_data");
							if (requestName!=null) {
								onTaskFinished(requestName, requestOutputData);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// Each name from the key gets a null result, which the single-request branch treats as
			// a connection timeout.
			if (result==null || !assertionResult) {
				// report each bundled request as failed
				if (requestNames!=null) {
					if (requestNames.contains(",")) {
						String[] parts = requestNames.trim().split(",");
						for (int i=0;i<parts.length;i++)
							onTaskFinished(parts[i], null);
					} else {
						onTaskFinished(requestNames, null);
					}
				}
			}
			// Returning here keeps the batch key out of the single-request branches.
			return;
		}else{
			// 99 stays the code when the reply has no code or fails to parse.
			int resultCode = 99;
		if(result!=null){
			try {
				jsonObjRecv = new JSONObject(result);
				new StringBuilder("jsonObjRecv = ").append(jsonObjRecv.toString());
				GlobalVariables.logVerbose();
				JSONObject jsonObjectStatus = jsonObjRecv.getJSONObject("status");
				jsonObjectStatus.getString("message");
				assertionResult = jsonObjectStatus.getBoolean("success");
				resultCode = jsonObjectStatus.optInt("code", 99);
				resultMessage = jsonObjectStatus.optString("description", "Unknown Error");	
			} catch (JSONException e) {
				new StringBuilder("Key: ").append(key).append(", ").append(e.getStackTrace());
				GlobalVariables.logError();
			}
		}else{
			// A null result means the request produced no reply.
			showToast("Connection timeout");
			resultMessage = "Connection timeout";
			resultCode = -1;
		}
		// On success it reads the order number, external id and amount, and asks for confirmation
		// with the amount cut to an int, so 150.75 shows as 150. The loading dialog is not hidden
		// on this path.
		if(key.startsWith("requestBuyBookAndSubscriptionViaT1C") || key.startsWith("requestBuyBundleViaT1C")){			
			if (assertionResult) {
				JSONObject jsonObjectOrder;
				try {
					jsonObjectOrder = jsonObjRecv.getJSONObject("order");
					String text = "";
					
					String orderNo = jsonObjectOrder.optString("order_no");
					String extOrderId = jsonObjectOrder.optString("ext_order_id");
					double amount = jsonObjectOrder.optDouble("amount");
					
					// The key prefix tells the confirm listener whether the order was a bundle
					// purchase.
					final boolean isBuyViaT1cPoint = key.startsWith("requestBuyBundleViaT1C");
					text = "\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e01\u0e32\u0e23\u0e0b\u0e37\u0e49\u0e2d\u0e14\u0e49\u0e27\u0e22\u0e04\u0e30\u0e41\u0e19\u0e19\u0e2a\u0e30\u0e2a\u0e21 "+(int)amount+" point";

					DialogInterface.OnClickListener onYesClick = new SaveT1COrderClickListener(this, extOrderId, orderNo, isBuyViaT1cPoint);
					// Uses the same destroyed and paused gates as showAlertDialog, written out
					// here because this dialog also needs a negative button.
					if (!destroyed) {
						Activity rootActivity = getRootActivity();
						if (paused) {
							new StringBuilder().append(rootActivity.getClass().getName()).append(" showAlertDialog when activity is paused");
							GlobalVariables.logPaused();
						} else {
							new StringBuilder("showAlertDialog call from ").append(rootActivity.getClass().getName());
							GlobalVariables.logAction();
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(rootActivity);
							alertDialogBuilder.setTitle("Purchase Confirmation");
							alertDialogBuilder.setIcon(R.drawable.ic_meb);
							alertDialogBuilder.setMessage(text);
							alertDialogBuilder.setPositiveButton("\u0e14\u0e33\u0e40\u0e19\u0e34\u0e19\u0e01\u0e32\u0e23\u0e15\u0e48\u0e2d", onYesClick);
							if ("".equals(null)) {
								alertDialogBuilder.setNeutralButton(null, null);
							}
							// The negative button has no listener, so it only closes the dialog.
							alertDialogBuilder.setNegativeButton("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01", null);
							alertDialogBuilder.show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				hideLoadingDialog();
				showToast(resultMessage);
			}
		}else if (key.startsWith("saveT1CBackReceivedData")) {
			if (assertionResult) {	
				GlobalVariables.logResult();
				try {
					
					GlobalVariables.activeDownloads= jsonObjRecv.getJSONObject("data").optInt("total_balance_point", GlobalVariables.activeDownloads);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				hideLoadingDialog();
				showToast(resultMessage);
			}
		} else if (key.startsWith("saveT1CBackReceivedBundleData")) {
			if (assertionResult) {	
				GlobalVariables.logResult();
				try {
					
					GlobalVariables.activeDownloads= jsonObjRecv.getJSONObject("data").optInt("total_balance_point", GlobalVariables.activeDownloads);
					boolean isNetWorkAvailable = isNetworkAvailable();
					if(!isNetWorkAvailable){
						if("NIP".equals(AppConfig.vendorCode)){				
							this.showToast("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
						}else{
							this.showToast("No internet connection. Cannot load website");
						}
					}else{
						
						String versionName = null;
						try {
							versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						} catch (PackageManager.NameNotFoundException e1) {
							e1.printStackTrace();
						}
						if(GlobalVariables.userProfile==null) GlobalVariables.loadUserProfile(this);
						
						JSONObject jsonObjOrders = new JSONObject();
						try {
							jsonObjOrders.put("token",GlobalVariables.userProfile.filePath);
							jsonObjOrders.put("app_id", AppConfig.appCode);
							jsonObjOrders.put("app_type_id", AppConfig.storeType);
							jsonObjOrders.put("app_platform", "AND");
							jsonObjOrders.put("app_ver", versionName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The userGetBundleInformation branch below handles this reply.
						new HttpRequestTask("userGetBundleInformation","Bundle","userGetBundleInformation",jsonObjOrders,this,false).execute(secureApiUrl);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}else{
				hideLoadingDialog();
				if(resultCode== 4){
					openTheOneCardLogin();
				}else{
					showToast(resultMessage);
				}
				
			}
		}else if(key.startsWith("userGetBundleInformation")){
			new StringBuilder("userGetBundleInformation").append(result);
			GlobalVariables.logResult();
			if(assertionResult){
				try {
					JSONObject dataObject = jsonObjRecv.getJSONObject("data");
					Date serverDate = GlobalVariables.parseDate(dataObject.optString("server_datetime"));
					int maxBoolInfo = dataObject.optInt("bundle_show_type");
					@SuppressWarnings("unused")
					int bundleTypeDefault = dataObject.optInt("bundle_type_default");
					JSONArray bundleInfoArray = dataObject.getJSONArray("bundle_type_list");
					
					// Clearing the map means types missing from this reply are gone afterwards.
					if(GlobalVariables.shelfBooks== null)	GlobalVariables.shelfBooks = new TreeMap<Integer,StoreBundle>();
					else GlobalVariables.shelfBooks.clear();
					StoreBundle b;
					for(int i=0;i<bundleInfoArray.length();i++){
						JSONObject bundleInfo = (JSONObject)bundleInfoArray.get(i);
						new StringBuilder("userGetBundleInformation ").append(bundleInfo.toString(2));
						GlobalVariables.logInfo();
						
						int bundleType = bundleInfo.optInt("bundle_type");
						Date expireDate = GlobalVariables.parseDate(bundleInfo.optString("expire_date"));
						
						// Each bundle is built from its expiry date, the server time in the reply
						// and the device's current time.
						b = new StoreBundle(bundleType, expireDate, serverDate, Calendar.getInstance().getTime());
						GlobalVariables.shelfBooks.put(bundleType,b);
						
						if(GlobalVariables.libraryBooks!=null  && GlobalVariables.libraryBooks.containsKey(bundleType)){
							StoreBundle b2 = GlobalVariables.libraryBooks.get(bundleType);
							if(b2!=null){
								// Copying fields, rather than replacing the map entry, keeps the
								// existing library object in place.
								b2.validUntilDate = b.validUntilDate;
								b2.expireDate = b.expireDate;
								b2.createdDate = b.createdDate;
							}else{
								GlobalVariables.logMissingBundle();
							}
							
							// The current book is switched to the library instance of the same
							// bundle type.
							if(GlobalVariables.currentBook.bundleType== bundleType){
								GlobalVariables.currentBook = b2;
							}
						}
					}
					GlobalVariables.visibleShelfCount = maxBoolInfo;
					
					onBundleInfoLoaded();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Runs even when parsing threw, so the loading dialog never stays open after this
				// reply.
				hideLoadingDialog();
			}else{
				hideLoadingDialog();
				showToast(resultMessage);
			}
		}
		}
	}


	/**
	 * Returns true only when there is an active network that reports both available and connected;
	 * otherwise it logs and returns false.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		if(connectivityManager.getActiveNetworkInfo()!=null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()){
			return true;
		}else{
			GlobalVariables.logStatus();
		}
		return false;
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		// The cart is restored before super.onCreate, so it is already in place when superclass
		// and subclass setup run.
		if (bundle!=null) {
			String myCartJson = bundle.getString("my_cart");
			if (myCartJson!=null) {
				GlobalVariables.setMyCart(new ShoppingCart(myCartJson));
			}
		}
		super.onCreate(bundle);
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		paused = false;
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// Saved under "my_cart", the key that onCreate reads back.
		bundle.putString("my_cart", GlobalVariables.getMyCart().toJson());
		super.onSaveInstanceState(bundle);
	}
}
