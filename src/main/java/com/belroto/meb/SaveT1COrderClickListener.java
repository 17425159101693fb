/*
 * When the dialog button is pressed, this sends both order numbers back to the server through
 * HttpRequestTask if the network is up, and otherwise only shows a toast. The request body carries
 * the token and mobile id from GlobalVariables.userProfile, an MD5 hash over those values and the
 * order numbers, and app details. For a bundle purchase only the request tag changes; the endpoint
 * stays saveT1CBackReceivedData.
 */
package com.belroto.meb;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.HttpRequestTask;

class SaveT1COrderClickListener implements DialogInterface.OnClickListener {
	private ASKTabActivity activity;
	private String extOrderId;
	private String orderNo;
	private boolean bundlePurchase;
	
	SaveT1COrderClickListener(ASKTabActivity activity, String extOrderId, String orderNo, boolean bundlePurchase) {
		this.activity = activity;
		this.extOrderId = extOrderId;
		this.orderNo = orderNo;
		this.bundlePurchase = bundlePurchase;
		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ASKTabActivity activity = this.activity;
		final String t1cOrderNo= this.extOrderId;
		String orderNo = this.orderNo;
		final boolean	bundlePurchase = this.bundlePurchase;
		
		
		boolean isNetWorkAvailable = activity.isNetworkAvailable();
		if(!isNetWorkAvailable){
			// NIP vendors get their own offline text, and every other vendor gets the generic one.
			if("NIP".equals(AppConfig.vendorCode)){
				activity.showToast("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			}else{
				activity.showToast("No internet connection. Cannot load website");
			}
		}else{
			// This stays null if the package lookup fails, and app_ver is then sent as the text
			// "null".
			String versionName = null;
			try {
				versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The profile is loaded here because every key below reads from it.
			if(GlobalVariables.userProfile==null) GlobalVariables.loadUserProfile(activity);
			
			JSONObject jsonObjOrders = new JSONObject();
			JSONArray orderItems = new JSONArray();
			// A JSONException stops further keys from being added, but the request below is still
			// sent with whatever was put so far.
			try {
				jsonObjOrders.put("token",GlobalVariables.userProfile.filePath);
				jsonObjOrders.put("ext_order_id", ""+t1cOrderNo);
				jsonObjOrders.put("order_no", orderNo);
				jsonObjOrders.put("customer_mobile_id", GlobalVariables.userProfile.url);
				// The ext id, order number, mobile id and token are joined in this fixed order
				// with these prefixes, so changing the order or any prefix changes the hash.
				jsonObjOrders.put("hash_value", GlobalVariables.md5Hex("mebT1C_ext-"+t1cOrderNo+"_order-"+orderNo+"_mid-"+GlobalVariables.userProfile.url+"_token-"+GlobalVariables.userProfile.filePath));
				jsonObjOrders.put("app_platform", "AND");
				jsonObjOrders.put("app_ver", "" + versionName);
				jsonObjOrders.put("app_id", AppConfig.appCode);
				jsonObjOrders.put("app_type_id", AppConfig.storeType);
				new StringBuilder("saveT1CBackReceivedData ").append(jsonObjOrders.toString(5));
				GlobalVariables.logAction();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String tag = "saveT1CBackReceivedData";
			if (bundlePurchase) {
				tag = "saveT1CBackReceivedBundleData";
			}
			new HttpRequestTask(tag, "Store", "saveT1CBackReceivedData", jsonObjOrders, activity, false, 30000).execute(ASKTabActivity.secureApiUrl);
		}
	}
	
}
