/*
 * Runs one row of store section tabs, usually inside a parent TabActivity. onCreate reads the
 * parent's current tab tag, or the pageCache extra when there is no parent, to pick a tab set;
 * each tab launches a store activity with pageCache, pageId, tabSection and pageName extras.
 * setupViews sizes the header and the bundle bar, whose chooser, subscribe and verify-code dialogs
 * lead to selectBundle and assignBundleByCode. Server replies and theme image downloads all return
 * through onTaskFinished, which rewrites shared GlobalVariables state and then calls
 * onBundleInfoLoaded. onResume batches requests for any caches still unset, and onPause saves the
 * theme colour that onCreate reads back.
 */
package com.belroto.meb;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsTracker;
import unnamed.ApiRequest;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.Controller;
import unnamed.FileDownloadTask;
import unnamed.FollowItem;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import unnamed.ItemCache;
import unnamed.ItemStateCache;
import unnamed.StoreBundle;
import unnamed.StoreBundleItem;
import unnamed.StoreItem;
import unnamed.Theme;

/**
 * Unqualified calls such as showSimpleDialog, showLoadingDialog, hideLoadingDialog,
 * callMultipleRequest, purchaseItem and the OnClickListener form of showAlertDialog are inherited
 * from ASKTabActivity. The overrides here handle their own tags and then pass every result on to
 * the superclass.
 */
public class StoreTabSectionViewActivity extends ASKTabActivity {

	/**
	 * Syncs the bundle bar (expiry label, package chooser, subscribe and verify-code buttons) and
	 * the points row with the shared state. It runs from onResume, at the end of selectBundle, and
	 * after the bundle-list and points replies in onTaskFinished, so it must tolerate being called
	 * before any reply has arrived.
	 */
	@Override
	protected final void onBundleInfoLoaded() {
		// The bar is only updated when a current bundle exists and multi-category buffet is
		// configured; otherwise the views keep whatever setupViews or an earlier call gave them.
		if (GlobalVariables.currentBook != null && AppConfig.hasMultiCatBuffet){
			currentBundle = GlobalVariables.currentBook;
			
			if (expirationLabel != null){
				
				// Both the literal text "null" and the empty string count as having no expiry
				// date, so a label built from a missing server value is never shown.
				if (!"null".equals(currentBundle.getExpireDateLabel()) && !"".equals(currentBundle.getExpireDateLabel())){ 
					expirationLabel.setText("Expired: " + currentBundle.getExpireDateLabel());
				}else{
					// isLoadingBundles is true only while the fallback below runs selectBundle,
					// which can call back into this method. During that nested call the label is
					// left alone rather than cleared.
					if (!isLoadingBundles)
						expirationLabel.setText("");
				}
			}
			
			// The chooser is shown only when at least one bundle has been loaded. A missing or
			// empty map makes it INVISIBLE, which keeps its space in the bar.
			if (GlobalVariables.libraryBooks != null && GlobalVariables.libraryBooks.size() > 0){
				
				// A null typeName means the current bundle has no details yet, so the first bundle
				// in the map's value order is selected instead. When the map is the TreeMap built
				// in onTaskFinished, that is the lowest bundle type key.
				if (currentBundle.typeName != null)
					packageChooserButton.setText(currentBundle.typeName);
				else{
					isLoadingBundles = true;
					// The array is sized from the map's current size, so bundles[0] exists because
					// the check above found at least one entry.
					StoreBundle[] bundles = GlobalVariables.libraryBooks.values().toArray(
							new StoreBundle[GlobalVariables.libraryBooks.values().size()]);
					
					selectBundle(bundles[0].bundleType);
					// Reset straight after the nested selectBundle call so that later calls clear
					// an empty expiry label again.
					isLoadingBundles = false;
				}
				packageChooserButton.setEnabled(true);
				packageChooserButton.setVisibility(View.VISIBLE);
			}else{
				packageChooserButton.setEnabled(false);
				packageChooserButton.setVisibility(View.INVISIBLE);
			}
			
			// A bundle with no purchasable items, or one marked not shown in the store, offers the
			// verification code instead of subscribing. Exactly one of the two buttons is visible
			// after this block.
			if (subscribeButton != null){
				if (currentBundle.items == null || currentBundle.items.isEmpty() || !currentBundle.showInStore){
					subscribeButton.setVisibility(View.GONE);
					verifyCodeButton.setVisibility(View.VISIBLE);
				}else{
					subscribeButton.setVisibility(View.VISIBLE);
					verifyCodeButton.setVisibility(View.GONE);
				}
					
				// store type 2 always offers the verification code instead of subscribing
				if (verifyCodeButton != null && AppConfig.storeType == 2){
					verifyCodeButton.setVisibility(View.VISIBLE);
					subscribeButton.setVisibility(View.GONE);
				}
			}
		}else{
			GlobalVariables.stubHookL();
		}
		
		// The points row appears only in the isOneLegacy layout. isSyncing and activeDownloads are
		// set by the userGetCustomerInfoT1C reply; for example, activeDownloads 250 shows ": 250
		// pts".
		if (AppConfig.isOneLegacy){
			if (GlobalVariables.isSyncing){
				cardIconLabel.setVisibility(View.VISIBLE);
				pointsLabel.setVisibility(View.VISIBLE);
				pointsLabel.setText(": " + GlobalVariables.activeDownloads + " pts");
			}else{
				cardIconLabel.setVisibility(View.GONE);
				pointsLabel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sends a verification code to register the user for a bundle. Nothing happens when
	 * isNetworkAvailable is false, so the calling dialog closes without feedback when offline. The
	 * reply returns through onTaskFinished under this request's tag, which hides the loading
	 * dialog and passes the result to handleBundleTypeAssign.
	 */
	public final void assignBundleByCode(String verifyCode){
		if (isNetworkAvailable()){
			JSONObject jsonObj = new JSONObject();
			// The request token is taken from the profile's filePath field; the same field is used
			// as the token in every request built in this class.
			String token = GlobalVariables.userProfile.filePath;
			String appVersion;
			
			// If the package info lookup fails, the request still goes out with an empty app_ver.
			try {
				appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
				appVersion = "";
			}
			
			// A JSONException here is only printed, so the request is sent with whatever fields
			// were added before the failure.
			try {
				jsonObj.put("token", token);
				jsonObj.put("verify_code", verifyCode);
				jsonObj.put("app_id", AppConfig.appCode);
				jsonObj.put("app_type_id", AppConfig.storeType);
				jsonObj.put("app_platform", "AND");
				jsonObj.put("app_ver", appVersion);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The tag ends with a slash because onTaskFinished matches it with
			// startsWith("userAssignBundleTypebyCode/").
			HttpRequestTask httpRequestTask = new HttpRequestTask("userAssignBundleTypebyCode/", "Bundle", "userAssignBundleTypebyCode", jsonObj, this, false);					
			httpRequestTask.execute(API_URL);
			// The loading dialog is shown after the task starts and is hidden by onTaskFinished
			// when the reply arrives.
			showLoadingDialog("Loading", "Loading....Please wait");
		}
	}
	
	@Override
	public final boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() &&
	    		connectivityManager.getActiveNetworkInfo().isConnected()) {
	    	return true;
	    }else{
	    	Log.v("ASKActivity", "---- No Internet Connection Detected! ----");
	    	return false;
	    }
	}	
	
	/**
	 * Handles the reply to a verification-code registration. On success, shelfBooks is rebuilt
	 * from the returned bundle list, libraryBooks is merged with it, and the bundle named by
	 * bundle_type_assign_by_code is selected. On failure, known server message codes are mapped to
	 * specific dialogs and any other message is shown as it is.
	 */
	private void handleBundleTypeAssign(boolean result, String msg, JSONObject responseObj){
		GlobalVariables.stubHookL();
		if (result){
			showSimpleDialog("Success", "Registration Successful. \n \u0e25\u0e07\u0e17\u0e30\u0e40\u0e1a\u0e35\u0e22\u0e19\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08");
			
			// Refresh status
			try {
				// A reply without a data object throws here. The catch below then leaves
				// shelfBooks and libraryBooks untouched, although the success dialog has already
				// been shown.
				JSONObject data = responseObj.getJSONObject("data");
				
				JSONArray bundleTypeArray = data.optJSONArray("bundle_type_list");
				
				// shelfBooks ends up holding exactly the bundles in this reply, keyed by
				// bundle_type.
				if (GlobalVariables.shelfBooks == null){
					GlobalVariables.shelfBooks = new TreeMap<Integer, StoreBundle>();
				}else{
					GlobalVariables.shelfBooks.clear();
				}
				
				JSONObject bundleJson;
				StoreBundle storeBundle;
				int bundleId;
				// optInt gives 0 when the field is absent, so then no bundle is selected unless
				// one has type 0.
				int bundleTypeAssignByCode = data.optInt("bundle_type_assign_by_code");
				if (bundleTypeArray != null){
					for (int i = 0; i < bundleTypeArray.length(); i++){
						bundleJson = (JSONObject) bundleTypeArray.get(i);
						
						bundleId = bundleJson.optInt("bundle_type");
						// The bundle is built with the device's current time, while the
						// bundle-list reply in onTaskFinished passes the server_datetime string
						// instead.
						storeBundle = new StoreBundle(bundleJson, Calendar.getInstance().getTime());
						
						GlobalVariables.shelfBooks.put(bundleId, storeBundle);
						
						// A bundle already in libraryBooks keeps its object and other fields and
						// only takes the new expiry date; an unknown bundle is added as is.
						// libraryBooks must already exist here.
						if (GlobalVariables.libraryBooks.containsKey(bundleId)){
							GlobalVariables.libraryBooks.get(bundleId).expireDate = storeBundle.expireDate;
						}else{
							GlobalVariables.libraryBooks.put(bundleId, storeBundle);
						}
						
						// selectBundle looks in libraryBooks first, so a bundle that was already
						// known is selected as the older object with its updated expiry date, not
						// the newly parsed one.
						if (bundleId == bundleTypeAssignByCode){								
							selectBundle(storeBundle.bundleType);							
						}
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}else{
			
			// Messages are matched with contains, so a code wrapped in extra text still matches.
			// The first matching code in this order wins.
			if (msg.contains("Bundle_userAssignBundleTypebyCode_InvalidInputToken")){
				showSimpleDialog(ActivityCompat21.a.b(R.string.register_failed), ActivityCompat21.a.b(R.string.invalid_token));
			}else if (msg.contains("Bundle_userAssignBundleTypebyCode_AlreadyHaveBundleUser")){
				showSimpleDialog(ActivityCompat21.a.b(R.string.register_failed), ActivityCompat21.a.b(R.string.bundle_alreadyused));
			}else if (msg.contains("Bundle_userAssignBundleTypebyCode_InvalidVerifyCode")){
				// The code-not-found case uses an alert whose listeners do nothing, so OK and
				// Cancel only close it.
				showAlertDialog(ActivityCompat21.a.b(R.string.register_failed), ActivityCompat21.a.b(R.string.code_notfound),
					new AlertDialogListener(){
						@Override
						public void onOKSelect() {
							
						}
						
						@Override
						public void onCancelSelect() {
							
						}
					});
			}else if (msg.contains("Bundle_userAssignBundleTypebyCode_VerifyCodeWasUsed")){
				showSimpleDialog(ActivityCompat21.a.b(R.string.register_failed), ActivityCompat21.a.b(R.string.code_used));
			}else{
				// Any unrecognised failure shows the raw server message under the same title.
				showSimpleDialog(ActivityCompat21.a.b(R.string.register_failed), msg);
			}
		}
	}
	
	/**
	 * Builds a text-only tab indicator. Inflating against the TabWidget without attaching gives
	 * the view layout params, which every caller then resizes to a share of the screen width
	 * before adding the tab. The title is centred at 26 × textScale dip, so typeface and textScale
	 * must be set before the first call.
	 */
	private View createTabIndicator(String title){
		LayoutInflater inflater = LayoutInflater.from(this);
		View tab = inflater.inflate(R.layout.maintabview_tabindicator, getTabWidget(), false);
		tab.setPadding(2, 0, 2, 0);		
		((LinearLayout)tab).setGravity(Gravity.CENTER);
		
		ImageView iconView = (ImageView)tab.findViewById(R.id.tabindicator_icon);
		// The layout's icon slot is hidden so that only the title shows.
		iconView.setVisibility(View.GONE);
		
		TextView titleText = (TextView) tab.findViewById(R.id.tabindicator_title);
		titleText.setText(title);
		titleText.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
		titleText.setTypeface(typeface);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26 * textScale);
		titleText.setGravity(Gravity.CENTER);
		// When this branch runs, the colour state list replaces the flat colour set above, so the
		// title colour follows the tab's selected state.
		if (!"one".equals("nwe")){
			titleText.setTextColor(getResources().getColorStateList(R.drawable.tabsection_label_nobg_color));
		}	
		return tab;
	}
	
	// Variables
	
	private int pageId;
	/**
	 * pageCache extra from the launching intent. It is also used as the tab tag when there is no
	 * parent TabActivity, and as the tag of single-tab sections such as back issues and genre
	 * tags.
	 */
	private String pageCache;
	/**
	 * pageName extra; updateTitle reads it to choose the header title and rewrites it for Magazine
	 * and Book pages.
	 */
	String pageName;
	/**
	 * tabSection extra; for book and magazine sections it picks which tab opens first.
	 */
	private String tabSection;
	/**
	 * Points text in the header, shown together with cardIconLabel while GlobalVariables.isSyncing
	 * is true.
	 */
	private TextView pointsLabel;
	private LinearLayout headerLayout;
	private LinearLayout headerBarLeft;
	private ImageView headerCenterImage;
	private LinearLayout headerBarRight;
	private ImageView mainLogoImage;
	private ImageView shelfBannerImage;
	private TextView marketTextView;
	private ImageView iconBanner;
	private ImageView tabHeaderImage;
    private ImageButton checkoutButton;
    private ImageButton searchButton;

    private LinearLayout buffetButtonContainer;
    /**
     * Opens the bundle chooser dialog; enabled and visible only when libraryBooks holds at least
     * one bundle.
     */
    private Button packageChooserButton;
    /**
     * Opens showPackageDialog; shown only when the current bundle has items to buy and is flagged
     * showInStore.
     */
    private Button subscribeButton;
    /**
     * Opens the verification-code dialog; shown in place of subscribeButton, and always for
     * storeType 2.
     */
    private Button verifyCodeButton;
    /**
     * Shows the current bundle's expiry date, or stays empty when there is none.
     */
    private TextView expirationLabel;
    /**
     * Set only around the fallback selectBundle call in onBundleInfoLoaded, to keep the nested
     * call from clearing the expiry label.
     */
    boolean isLoadingBundles = false;
    /**
     * This activity's own TabHost. Its current tab tag decides which embedded activity
     * selectBundle and onTaskFinished refresh.
     */
    public TabHost tabHost;
    /**
     * The enclosing TabActivity, or null when this activity is not embedded; its current tab tag
     * chooses the tab set in onCreate.
     */
    private TabActivity parentTabActivity;
    /**
     * Preferences file "MyPrefs"; holds current_main_color between onPause and the next onCreate.
     */
    private SharedPreferences prefs; 
    /**
     * The header's left button. Its label and click action change with the mode that updateTitle
     * sets: back, edit following, load more wish list, or open the main tab.
     */
    Button myShelfButton;
    /**
     * Header title computed by updateTitle and shown in marketTextView; "Store" until updateTitle
     * first sets it.
     */
    private String title="Store";
    private ImageView cardIconLabel;
    
	/**
	 * True while the follow-list tab is showing; set by updateTitle and read by the shelf button,
	 * onBackPressed and onResume.
	 */
	boolean isFollowingMode = false;
	/**
	 * True while the wish-list tab is showing; set by updateTitle.
	 */
	private boolean isWishListMode = false;
	private BroadcastReceiver downloadReceiver;
	
	/**
	 * Fetched from the local activity manager under the tag "myfollowing", so it is valid only
	 * when the mylist tab set was built.
	 */
	StoreMyFollowBookActivity myFollowActivity;
	StoreMyWishListActivity myWishListActivity;
	/**
	 * Regular font loaded in onCreate; createTabIndicator, both list adapters and the dialogs all
	 * use it.
	 */
	Typeface typeface;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast;
	/**
	 * Bundle chooser dialog; kept as a field so the list's click listener can dismiss it.
	 */
	Dialog bundleDialog;
	/**
	 * This activity's view of the selected bundle. selectBundle compares it by reference with
	 * GlobalVariables.currentBook to decide whether the hosted tab must reload.
	 */
	StoreBundle currentBundle;

	// Config constants
	private TreeMap<String, ThemeDownload> downloadQueue;
	private TreeMap<String, HeaderDownload> headerDownloadQueue;
	/**
	 * Built once when the class loads, from AppConfig.serverHost at that moment.
	 */
	private static final String API_URL=  "https://"+AppConfig.serverHost+"/private/meb/api/released/index.php";
	// -------------------------
	private float baseScale = 1f;
	/**
	 * scaleFactor and textScale are set in onCreate before setupViews and are read by the dialogs,
	 * both adapters and the tab indicators.
	 */
	float scaleFactor = 1f,textScale=1f;

	static {
		new StringBuilder("https://").append(AppConfig.serverHost).append("/private/meb/api/released/index.php");
	}

	/**
	 * Creates the queue on first use; a download with the same key replaces the pending one.
	 */
	private void queueHeaderDownload(HeaderDownload dl){
		if (headerDownloadQueue == null)
			headerDownloadQueue = new TreeMap<String, HeaderDownload>();
		
		headerDownloadQueue.put(dl.key, dl);
	}
	
	/**
	 * Creates the queue on first use. Because the map is keyed by tag, asking again for the same
	 * bundle image replaces the pending entry instead of adding a duplicate.
	 */
	private void queueThemeDownload(ThemeDownload dl){
		if (downloadQueue == null)
			downloadQueue = new TreeMap<String, ThemeDownload>();
		
		downloadQueue.put(dl.tag, dl);
	}
	
	/**
	 * One pending theme image. bundleId lets downloadNextTheme favour the current bundle; tag is
	 * the task tag that onTaskFinished parses; filePath and url are the target file and the
	 * source.
	 */
	final class ThemeDownload{
		int bundleId = 0;
		String tag;
		String filePath;
		String url;			
		
		public ThemeDownload(int bundleId, String tag, String filePath, String url) {
			this.bundleId = bundleId;
			this.tag = tag;
			this.filePath = filePath;
			this.url = url;
		}
	}

	/**
	 * Entry in headerDownloadQueue, stored under its key.
	 */
	final class HeaderDownload{
		String key;			
		
		public HeaderDownload(int bundleId, String key, String filePath, String url) {
			this.key = key;
		}
	}
	
	
	public final void onRefresh() {
	}

	/** The alert with one OK button; OK is reported to the listener. */
	public final void showAlertDialog(String title, String message, final AlertDialogListener listener) {
		// Adapts the listener form to the inherited OnClickListener overload; any button press is
		// reported as onOKSelect.
		showAlertDialog(title, message, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				listener.onOKSelect();
			}
		});
	}
	
	/**
	 * Receives every reply and download completion for this activity and dispatches on the tag
	 * prefix. The JSON status is parsed first, into message and isPostSuccess; then each branch
	 * rebuilds one piece of GlobalVariables state. Most paths end by passing the result to
	 * super.onTaskFinished, but the early returns on missing data leave without that call.
	 */
	@Override
	public final void onTaskFinished(String tag, String result) {
		// Reply handlers below read the profile, so it is reloaded if it was dropped while the
		// request was in flight.
		if (GlobalVariables.userProfile == null)
			GlobalVariables.loadUserProfile(this);
		
		String message = "";
		JSONObject jsonStatusRecv = null;
		JSONObject jsonObjRecv = null;

		if (tag == null)
			GlobalVariables.stubHookQ();
		
		if (result == null)
			GlobalVariables.stubHookQ();
		
		new StringBuilder("getASKAsyncTaskFinishedResponseString ").append(tag).append(":").
			append(result);
		GlobalVariables.stubHookO();
		// Stays false for an empty reply, for unparsable JSON, and for a reply whose status cannot
		// be read.
		boolean isPostSuccess = false;
		
		// Set Status -------------------------------------------------------------------------------
		
		if (result != null && result != ""){
			try {
				jsonObjRecv = new JSONObject(result);
				
				new StringBuilder("jsonObjRecv = ")
					.append(jsonObjRecv.toString());
				// getJSONObject throws when "status" is absent, so such a reply takes the catch
				// path and counts as a failure.
				jsonStatusRecv = jsonObjRecv.getJSONObject("status");		
				
				if (jsonStatusRecv != null){
					message = jsonStatusRecv.getString("message");
					// success must be a JSON boolean for this cast.
					isPostSuccess = (Boolean) jsonStatusRecv.get("success");
						
				}else{
					showToast("No internet connection. Cannot load website.");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				isPostSuccess = false;
			}
		}
		
		JSONObject data;

		// GET MY BOOK ID
		if (tag.startsWith("userGetMyBookID")){
			
			// Success rebuilds myBookIdMap as book id mapped to its del flag.
			if (isPostSuccess){
				
				try {
					data = jsonObjRecv.getJSONObject("data");
					
					if (data == null || data.equals("null")){
						return;
					}
				
					if (GlobalVariables.myBookIdMap == null){
						GlobalVariables.myBookIdMap = new HashMap<Integer, Boolean>();
					}else{
						GlobalVariables.myBookIdMap.clear();
					}
					boolean isDelete = false;
					
					GlobalVariables.stubHookI();
					
					JSONArray bookArray = data.getJSONArray("books");
				
					// The loop runs to the server's count, not to the array's length. An index
					// past the end throws JSONException, which ends the loop and keeps the entries
					// read so far.
					double count = data.getInt("count");
				
					new StringBuilder("userGetMyBookID**** count = ")
						.append(count);
					
					GlobalVariables.stubHookI();
					
					for(int i=0;i<count;i++){
					
						JSONObject bookJsonObj = bookArray.getJSONObject(i);
						
						// A missing id becomes -1 and is skipped by the check below. del equal to
						// 1 means true and any other value false; for example {"id":42,"del":1}
						// stores 42 → true.
						int bookId = bookJsonObj.optInt("id", -1);
						isDelete = bookJsonObj.optInt("del", 0) == 1 ? true: false;
						if (bookId > 0){
							new StringBuilder("userGetMyBookID **** ").append(bookId).append(" = ").append(isDelete);
							GlobalVariables.stubHookI();
							
							GlobalVariables.myBookIdMap.put(bookId, isDelete);
						}
					} 	
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				// The not-found code means the user has no books, so the map is left empty instead
				// of being filled from local data.
				if ("MyBooks_userGetMyBookID_NotFoundBook".equals(message)){
					if (GlobalVariables.myBookIdMap == null){
						GlobalVariables.myBookIdMap = new HashMap<Integer, Boolean>();
					}else{
						GlobalVariables.myBookIdMap.clear();
					}
				}else{
					// Fall back to the locally known books
					if (GlobalVariables.bookMap != null){
						if (GlobalVariables.myBookIdMap == null){
							GlobalVariables.myBookIdMap = new HashMap<Integer, Boolean>();
						}else{
							GlobalVariables.myBookIdMap.clear();
						}
						
						for (Book2 book : GlobalVariables.bookMap.values()){
							
							if (!book.opened){
								new StringBuilder("userGetMyBookID **** ").append(book.bookId).append(" = false");
								GlobalVariables.stubHookL();
								GlobalVariables.myBookIdMap.put(book.bookId, false);
							}
						}
					}
				}
			}
			
		}else if (tag.startsWith("userGetItemIdinWishList")){
			// Success replaces the wish-list cache with the item_id and item_type pairs from the
			// reply; a missing field becomes an empty string.
			if (isPostSuccess){	
				GlobalVariables.stubHookN();
				try {
					
					data = jsonObjRecv.getJSONObject("data");
					
					if (data == null || data.equals("null")){
						return;
					}	
									
					if (GlobalVariables.bookCollection == null)
						GlobalVariables.bookCollection = new ItemCache();
					else
						GlobalVariables.bookCollection.items.clear();

					GlobalVariables.stubHookI();
					
					JSONArray bookArray = data.getJSONArray("item_id_list");

					// Same as the book-id loop: the server count drives the loop, and a short
					// array stops it through the JSONException catch.
					double count = data.getInt("count");

					new StringBuilder("userGetItemIdinWishList**** count = ")
						.append(count);
					
					GlobalVariables.stubHookI();

					for(int i=0;i<count;i++){

						JSONObject bookJsonObj = bookArray.getJSONObject(i);
						
						String bookId = bookJsonObj.optString("item_id", "");
						String itemType = bookJsonObj.optString("item_type", "");
						
						GlobalVariables.bookCollection.addItem(new StoreItem(bookId, itemType));
						
						new StringBuilder("userGetItemIdinWishList**** add item = ")
							.append(bookId);
						GlobalVariables.stubHookI();
					} 

					for(StoreItem item : GlobalVariables.bookCollection.getItems()) {

						new StringBuilder("storemain wishlist id :: ").append(item.itemId).append(" type :: ").append(item.itemType);
						
						GlobalVariables.stubHookI();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}else{
				// The first failure only creates an empty cache, so onResume, which requests the
				// wish list only while bookCollection is null, stops retrying. Later failures show
				// a toast.
				if (GlobalVariables.bookCollection == null){
					GlobalVariables.bookCollection = new ItemCache();
				}else {
					showToast("Get id in wishlist error: " + message);
				}
			}
			
		}else if (tag.startsWith("userGetFollowList")){
			// Success rebuilds filterIndex from category_list, publisher_list and author_list, in
			// that order. A missing list throws and ends the rebuild with the earlier kinds
			// already added.
			if (isPostSuccess){
				try {
					JSONObject dataObj = jsonObjRecv.getJSONObject("data");
					
					if (GlobalVariables.filterIndex == null)
						GlobalVariables.filterIndex = new ItemStateCache();
					else
						GlobalVariables.filterIndex.clearAll();
					
					JSONArray catArray = dataObj.getJSONArray("category_list");
					
					for (int i=0;i<catArray.length();i++){
						GlobalVariables.addFilter(
							new FollowItem("category", catArray.getJSONObject(i).optString("category_id", ""),
								catArray.getJSONObject(i).optString("category_name", "")));
					}
					
					JSONArray pubArray = dataObj.getJSONArray("publisher_list");
					
					for (int i=0;i<pubArray.length();i++){
						GlobalVariables.addFilter(
							new FollowItem("publisher", pubArray.getJSONObject(i).optString("publisher_id", ""),
								pubArray.getJSONObject(i).optString("publisher_name", "")));
					}
					
					JSONArray authArray = dataObj.getJSONArray("author_list");
					
					for (int i=0;i<authArray.length();i++){
						// Authors have no separate id in the reply, so author_name is used as both
						// the id and the display name.
						GlobalVariables.addFilter(
							new FollowItem("author", authArray.getJSONObject(i).optString("author_name", ""),
								authArray.getJSONObject(i).optString("author_name", "")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Lets an open follow-list tab refresh its edit button now that the follow data
				// has changed.
				if (myFollowActivity != null){
					myFollowActivity.updateEditButton(myShelfButton);
				}
			}else if (!isPostSuccess){
				// As with the wish list, the first failure creates an empty cache so onResume
				// stops asking, and later failures show a toast.
				if (GlobalVariables.filterIndex == null)
					GlobalVariables.filterIndex = new ItemStateCache();
				else
					showToast("Get Follow Error: " + message);
			}
		}else if (tag.startsWith("userAssignBundleTypebyCode/")){
			
			// The loading dialog shown by assignBundleByCode is closed before any result dialog
			// opens.
			hideLoadingDialog();
			
			// after fetching status, refresh ui
			handleBundleTypeAssign(isPostSuccess, message, jsonObjRecv);
		}else if (tag.startsWith("userGetCustomerInfoT1C")){
			
			new StringBuilder("userGetCustomerInfoT1C  success").append(isPostSuccess);
			GlobalVariables.stubHookI();
			
			// On success the balance goes into activeDownloads and isSyncing turns the points row
			// on. If total_balance_point is missing, the row still turns on and shows the previous
			// balance.
			if (isPostSuccess){
				
				try {
					data = jsonObjRecv.getJSONObject("data");
					
					GlobalVariables.activeDownloads = data.getInt("total_balance_point");
					
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				
				GlobalVariables.isSyncing = true;
				cardIconLabel.setVisibility(View.VISIBLE);
				pointsLabel.setVisibility(View.VISIBLE);
				pointsLabel.setText(": " + GlobalVariables.activeDownloads + " pts");
			}else{
				
				pointsLabel.setVisibility(View.GONE);
				showToast("Get The 1 Point Information Error: " + message);
				GlobalVariables.isSyncing = false;
			}
			// Re-applies the bar and the points row from the updated flags.
			onBundleInfoLoaded();
		}else if (tag.equals("userSearchBundleType")){
			if (isPostSuccess){
				try {
					data = jsonObjRecv.getJSONObject("data");
					
					data.optInt("count");
					// The server time string, or null when absent, is handed to each StoreBundle.
					String serverTime = data.optString("server_datetime", null);
					// libraryBooks is replaced wholesale by this reply, keyed by bundleType.
					if (GlobalVariables.libraryBooks == null){
						GlobalVariables.libraryBooks = new TreeMap<Integer, StoreBundle>();
					}else{
						GlobalVariables.libraryBooks.clear();
					}
					boolean isMiniLogoExsist = false;
					
					JSONArray bundleTypeArray = data.optJSONArray("bundle_type_list");
					boolean isBgExsist = false;
					boolean isLogoExsist = false;
					JSONObject bundleJson;
					StoreBundle storeBundle;
					File targetDir;
					
					for (int i = 0; i < bundleTypeArray.length(); i++){
						bundleJson = bundleTypeArray.getJSONObject(i);
						
						storeBundle = new StoreBundle(bundleJson, serverTime);
						
						GlobalVariables.libraryBooks.put(storeBundle.bundleType, storeBundle);
						
						// When the reply contains the selected bundle, the fresh object replaces
						// it in both GlobalVariables.currentBook and currentBundle, so
						// selectBundle's reference check does not see a change.
						if (GlobalVariables.currentBook.bundleType == storeBundle.bundleType){
							GlobalVariables.currentBook = storeBundle;
							currentBundle = GlobalVariables.currentBook;
						}
						
						// Each bundle gets its own theme folder, storeAppThemeDir plus the type
						// plus a slash; for example type 7 becomes "<storeAppThemeDir>7/".
						targetDir = new File(AppConfig.storeAppThemeDir + storeBundle.bundleType + "/");
						
						if (!targetDir.isDirectory())
							targetDir.mkdirs();
						
						new StringBuilder("userSearchBundleType expired date = ").append(storeBundle.getExpireDateLabel());
						GlobalVariables.stubHookL();
						new StringBuilder("store_logo_img '").append(storeBundle.logoImageUrl).append("'");
						GlobalVariables.stubHookL();
						// An image is queued only when it has a URL and its file is missing. The
						// tag encodes the bundle and the image; for example bundle 7's background
						// becomes "downloadTheme/7:store_background_img". The ...Exsist flags
						// become true once any bundle in the list already has that image or has no
						// URL for it.
						if (storeBundle.backgroundImageUrl != null && !new File(storeBundle.getBackgroundPath()).exists()){
							//BACKGROUND
							queueThemeDownload(new ThemeDownload(storeBundle.bundleType, "downloadTheme/" + storeBundle.bundleType + ":store_background_img", 
									storeBundle.getBackgroundPath(), storeBundle.backgroundImageUrl));							
						}else{
							isBgExsist = true;
						}
						//LOGO
						if (storeBundle.logoImageUrl != null && !new File(storeBundle.getLogoPath()).exists()){
							queueThemeDownload(new ThemeDownload(storeBundle.bundleType, "downloadTheme/" + storeBundle.bundleType + ":store_logo_img",
									storeBundle.getLogoPath(), storeBundle.logoImageUrl));								
						}else{
							isLogoExsist = true;
						}
						//mini LOGO
						if (storeBundle.miniLogoImageUrl != null && !new File(storeBundle.getMiniLogoPath()).exists()){
							queueThemeDownload(new ThemeDownload(storeBundle.bundleType, "downloadTheme/" + storeBundle.bundleType + ":store_mini_logo_img",
									storeBundle.getMiniLogoPath(), storeBundle.miniLogoImageUrl));								
						}else{
							isMiniLogoExsist = true;
						}
					}
					new StringBuilder("userSearchBundleType isBgExsist ").append(isBgExsist).append(" isLogoExsist ")
						.append(isLogoExsist).append("isMiniLogoExsist ").append(isMiniLogoExsist);
					GlobalVariables.stubHookN();
					//Always load theme
					if (tabHost.getCurrentTabTag().equals("feature") || tabHost.getCurrentTabTag().equals("hit")){
						// getCurrentId names the activity shown in this TabHost, so the refresh
						// reaches the embedded page and not this activity.
						Activity currentAct = getLocalActivityManager().getActivity(getLocalActivityManager().getCurrentId());
						new StringBuilder("currentAct before downloadTheme = ").append(currentAct);
						GlobalVariables.stubHookL();
						
						if (currentAct instanceof StoreMainActivity){
							StoreMainActivity main = ((StoreMainActivity) currentAct);
							if (isLogoExsist){
								GlobalVariables.stubHookL();
								main.showHeaderImage();
							}
							if (isBgExsist){
								GlobalVariables.stubHookL();
								main.applyHeaderBackground();
							}
						}else if (currentAct instanceof StoreFeatureMainActivity){
							StoreFeatureMainActivity main = ((StoreFeatureMainActivity) currentAct);
							
							if (isLogoExsist)
								main.addHeaderImage();
							
							if (isBgExsist)
								main.applyBackground();
						}
					}else if ("nip".equals("nwe") && tabHost.getCurrentTabTag().equals("newentry")){
						
						Activity currentAct = getLocalActivityManager().getActivity(getLocalActivityManager().getCurrentId());
						
						if (currentAct instanceof StoreBookMagazineMainActivity){
							StoreBookMagazineMainActivity main = ((StoreBookMagazineMainActivity) currentAct);
							
							if (isLogoExsist)
								main.showHeaderImage();
							
							if (isBgExsist)
								main.applyHeaderBackground();
						}
					}
					
					// Starts one queued download. Each completion calls downloadNextTheme again,
					// so the queue drains one file at a time.
					downloadNextTheme();
										
					// Shows the chooser now that libraryBooks is filled, and refreshes labels from
					// the possibly replaced current bundle.
					onBundleInfoLoaded();
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}else if (!isPostSuccess){
				// A failed lookup leaves an empty, non-null map, so setupViews does not send the
				// request again and onBundleInfoLoaded hides the chooser.
				GlobalVariables.stubHookN();
				if (GlobalVariables.libraryBooks == null){
					GlobalVariables.libraryBooks = new TreeMap<Integer, StoreBundle>();
				}else{
					GlobalVariables.libraryBooks.clear();
				}
			}
		}else if (tag.startsWith("downloadTheme/")){
			// The bundle id is the text between the first slash and the last colon;
			// "downloadTheme/7:store_logo_img" gives 7. A parse failure leaves 0.
			int bundleId = 0;
			try{
				bundleId = Integer.parseInt(tag.substring(tag.indexOf("/") + 1, tag.lastIndexOf(":")));
			}catch (Exception e){
			}
			// Images are applied only for the bundle being shown; images for other bundles are
			// just saved to disk for later.
			if (bundleId == currentBundle.bundleType){
				
				if (tabHost.getCurrentTabTag().equals("feature") || tabHost.getCurrentTabTag().equals("hit")){
					Activity currentAct = getLocalActivityManager().getActivity(getLocalActivityManager().getCurrentId());
					new StringBuilder("currentAct before downloadTheme = ").append(currentAct);
					GlobalVariables.stubHookL();
					
					if (currentAct instanceof StoreMainActivity){
						StoreMainActivity main = ((StoreMainActivity) currentAct);
						
						// The logo goes to the header image and the background to the header
						// background. A mini logo tag matches neither and changes nothing on
						// screen.
						if (tag.endsWith("store_logo_img"))
							main.showHeaderImage();
						else if (tag.endsWith("store_background_img"))
							main.applyHeaderBackground();
					}else if (currentAct instanceof StoreFeatureMainActivity){
						StoreFeatureMainActivity main = ((StoreFeatureMainActivity) currentAct);
						
						if (tag.endsWith("store_logo_img"))
							main.addHeaderImage();
						else if (tag.endsWith("store_background_img"))
							main.applyBackground();
					}
				}else if ("nip".equals("nwe") && tabHost.getCurrentTabTag().equals("newentry")){
					
					Activity currentAct = getLocalActivityManager().getActivity(getLocalActivityManager().getCurrentId());
					
					if (currentAct instanceof StoreBookMagazineMainActivity){
						StoreBookMagazineMainActivity main = ((StoreBookMagazineMainActivity) currentAct);
						
						if (tag.endsWith("store_logo_img"))
							main.showHeaderImage();
						if (tag.endsWith("store_background_img"))
							main.applyHeaderBackground();
					}
				}
			}
		
			// The next download starts whatever the outcome of this one, so one failed image does
			// not stall the queue.
			downloadNextTheme();
		}else if (tag.startsWith("downloadHeaderTheme/")){
			
			// A finished header download triggers a reload of the header images.
			loadHeaderImages();
		}
				
		super.onTaskFinished(tag, result);
	}
	
	
	/**
	 * Starts the next theme download, preferring any queued image of the current bundle. Otherwise
	 * it takes the first key in String order, so "downloadTheme/12:..." comes before
	 * "downloadTheme/7:..." because '1' sorts before '7'. The entry is removed before the task
	 * starts, so its completion cannot pick it again.
	 */
	private void downloadNextTheme(){
		if (downloadQueue != null && !downloadQueue.isEmpty()){
			// Prefer a pending download of the current bundle
			String key = null;
			ThemeDownload downloader;
			for (String keyContains : downloadQueue.keySet()){
				downloader = downloadQueue.get(keyContains);
				
				if (downloader.bundleId == currentBundle.bundleType){
					key = keyContains;
					break;
				}
			}
		
			if (key == null)
				key = downloadQueue.firstKey();
			if (key != null && downloadQueue.get(key) != null){
				downloader = downloadQueue.get(key);
				
				downloadQueue.remove(key);
				
				FileDownloadTask downloadTask = new FileDownloadTask(downloader.tag, downloader.filePath, this);
				
				// From Honeycomb on, the task runs on the thread pool executor; older versions use
				// plain execute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloader.url);
				else
					downloadTask.execute(downloader.url);
			}
		}
	}
	
	/**
	 * Fills the header logo and shelf banner from GlobalVariables.bookDetail. Assets with a URL
	 * but no file are queued in headerDownloadQueue; otherwise the saved paths are read from
	 * bookDetail's JSON and decoded into the two image views.
	 */
	private void loadHeaderImages(){
		if ("nip".equals("nwe")){
			if (GlobalVariables.bookDetail.getAsset("main_logo_img").url != null && 
					!new File(GlobalVariables.bookDetail.getAsset("main_logo_img").path).exists()){
				//MAIN LOGO				
				queueHeaderDownload(new HeaderDownload(GlobalVariables.bookDetail.themeId, "downloadHeaderTheme/" + GlobalVariables.bookDetail.themeId + "::main_logo_img", 
						GlobalVariables.bookDetail.getAsset("main_logo_img").path, GlobalVariables.bookDetail.getAsset("main_logo_img").url));							
			}else{
				
				// set image
				BitmapFactory.Options options = new BitmapFactory.Options();    
				try {
					JSONObject day = new JSONObject(GlobalVariables.bookDetail.toJson());
					File imageFile = new File(day.getJSONObject("main_logo_img").getString("value"));
					
					if (imageFile.exists()){
						
						Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
						mainLogoImage.setImageBitmap(myBitmap);
					}else{
						loadHeaderImages();
					}
					
					imageFile = new File(day.getJSONObject("shelf_banner_img").getString("value"));
					
					if (imageFile.exists()){
						
						Drawable d = Drawable.createFromPath(imageFile.getAbsolutePath());
						
						shelfBannerImage.setImageDrawable(d);
					}else{
						loadHeaderImages();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (GlobalVariables.bookDetail.getAsset("shelf_banner_img").url != null && 
					!new File(GlobalVariables.bookDetail.getAsset("shelf_banner_img").path).exists()){
				//SHELF BG
				queueHeaderDownload(new HeaderDownload(GlobalVariables.bookDetail.themeId, "downloadHeaderTheme/" + GlobalVariables.bookDetail.themeId + "::shelf_banner_img", 
						GlobalVariables.bookDetail.getAsset("shelf_banner_img").path, GlobalVariables.bookDetail.getAsset("shelf_banner_img").url));							
			}else{
				
				// set image
				new BitmapFactory.Options();    
				try {
					JSONObject day = new JSONObject(GlobalVariables.bookDetail.toJson());
					
					File imageFile = new File(day.getJSONObject("shelf_banner_img").getString("value"));
					
					if (imageFile.exists()){
						
						Drawable d = Drawable.createFromPath(imageFile.getAbsolutePath());
						
						shelfBannerImage.setImageDrawable(d);
					}else{
						loadHeaderImages();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Binds the header and bundle bar views and sizes them in pixels from one scale. viewScale is
	 * dpToPx(1) × FontUtil's width scale × gridScale; if those are 2.0, 1.0 and 1.0, a 35-unit
	 * button becomes 70 pixels. The bundle bar is configured only when a current bundle exists,
	 * and the first bundle-list request is sent from here.
	 */
	private void setupViews(){
		float density = GlobalVariables.dpToPx(1.0F, this);
		float gridScale;
		
		// Tablets use 0.8 of the scale so that the header does not grow with the larger screen.
		if (GlobalVariables.isTablet(this))
			gridScale = 0.8f;
		else
			gridScale = 1f;
		
		float viewScale = density * FontUtil.getWidthScale(1.0F, this) * gridScale;
		// The text scales multiply viewScale by FontUtil's small and normal density factors;
		// buttons use the small one and titles the normal one.
		float smallTextScale = FontUtil.getSmallDensityScale(1, this) * viewScale; 
		float labelTextScale = FontUtil.getDensityScale(1, this) * viewScale; 
		
		Typeface fontRegular = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
        Typeface fontBold = Typeface.createFromAsset(getAssets(),  FontUtil.boldFontPath);
        
		// The one
		headerBarLeft = (LinearLayout) findViewById(R.id.theone_headerBarLeft);
		headerCenterImage = (ImageView) findViewById(R.id.theone_headerCenterImageView);
		headerBarRight =(LinearLayout) findViewById(R.id.theone_headerBarRight);
		iconBanner = (ImageView) findViewById(R.id.theone_iconBanner);
		pointsLabel = (TextView) findViewById(R.id.theone_tabSectionHeaderTheOnePoint);
		tabHeaderImage = (ImageView) findViewById(R.id.theone_tabSectionHeaderImage);
		cardIconLabel = (ImageView) findViewById(R.id.theoneCardIconlabel);
		
	    // Buffet
   		buffetButtonContainer = (LinearLayout)findViewById(R.id.buffetButtonContainer);
        packageChooserButton = (Button) findViewById(R.id.buffetPackageChooserButton);
        subscribeButton = (Button) findViewById(R.id.buffetSubscribeButton);
        verifyCodeButton = (Button) findViewById(R.id.showdialogverifycodeButton);
        subscribeButton.setText(ActivityCompat21.a.b( R.string.dialog_subscribe));
        verifyCodeButton.setText(ActivityCompat21.a.b( R.string.dialog_entercode));
        
        expirationLabel = (TextView) findViewById(R.id.buffetExpirationLabel);
	        
		if (!"one".equals("nwe")){
			// Standard header: binds the shelf button, header, title, cart and search buttons, and
			// hides the alternate theone_header when the layout contains one.
			myShelfButton = (Button) findViewById(R.id.buttonMyShelf);
			headerLayout = (LinearLayout) findViewById(R.id.header);
			headerLayout.setVisibility(View.VISIBLE);
			
			marketTextView = (TextView) findViewById(R.id.headerMarketTextView);
			checkoutButton = (ImageButton) findViewById(R.id.buttonCheckOutCart);
			searchButton  = (ImageButton) findViewById(R.id.buttonSearch);
			
			if (findViewById(R.id.theone_header) != null){
				findViewById(R.id.theone_header).setVisibility(View.GONE);
			}
			
			// For the NIP vendor the header buttons sit in a RelativeLayout. The LayoutParams
			// casts here and below follow each vendor's layout, and a cast that does not match the
			// layout throws ClassCastException.
			if ("NIP".equals(AppConfig.vendorCode)){
				findViewById(R.id.shelfBannerContainer);
				
				mainLogoImage = (ImageView) findViewById(R.id.mainLogoImageView);
				shelfBannerImage = (ImageView) findViewById(R.id.shelfBannerBackground);
				
				checkoutButton.getLayoutParams().width = (int)(35 * viewScale);
				checkoutButton.getLayoutParams().height = (int)(35 * viewScale);
				checkoutButton.setPadding((int)(8 * viewScale), (int)(8 * viewScale), (int)(8 * viewScale), (int)(8 * viewScale));
	
				searchButton.getLayoutParams().width = (int)(35 * viewScale);
				searchButton.getLayoutParams().height = (int)(35 * viewScale);
				searchButton.setPadding((int)(8 * viewScale), (int)(8 * viewScale), (int)(8 * viewScale), (int)(8 * viewScale));
				RelativeLayout.LayoutParams searchButtonParams = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
				searchButtonParams.setMargins((int)(2 * viewScale), (int)(5 * viewScale), (int)(5 * viewScale), (int)(5 * viewScale));
				
				myShelfButton.getLayoutParams().width = (int)(90 * viewScale);
				myShelfButton.getLayoutParams().height = (int)(31 * viewScale);
				myShelfButton.setTextSize(40 * smallTextScale);
	
				headerLayout.getLayoutParams().height = (int)(60 * viewScale);
				
				mainLogoImage.getLayoutParams().width = (int)(50 * viewScale);
				mainLogoImage.getLayoutParams().height = (int)(50 * viewScale);
	
				if ("nip".equals("nwe")){
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					
					try {
						if (GlobalVariables.bookDetail == null){
							SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
							
							Cursor cursor = db.rawQuery("SELECT * FROM users WHERE user_name = ?;" , new String[]{
									GlobalVariables.userProfile.getUserName()
							});
							
							int selectedThemeId = 0, defaultThemeId = 0;
							
							if(cursor.moveToFirst()){
								
								selectedThemeId = cursor.getInt(cursor.getColumnIndex("selected_theme_id"));
								defaultThemeId = cursor.getInt(cursor.getColumnIndex("default_theme_id"));
							}
							
							cursor.close();
							db.close();
							
							if (selectedThemeId == 0)
								selectedThemeId = defaultThemeId;
							
							new StringBuilder("StoreTabSection user selected theme id = ").append(selectedThemeId);
							GlobalVariables.stubHookI();
							
							SQLiteDatabase db2 = GlobalVariables.dbHelper.getReadableDatabase();
							
							Cursor cursorBook = db2.rawQuery("SELECT * FROM themes WHERE user_name = ? AND theme_id = ?", 
									new String[]{GlobalVariables.userProfile.getUserName(), "" + selectedThemeId});
							
							if (cursorBook.moveToFirst()){
								try {
									Theme theme = new Theme(new JSONObject(cursorBook.getString(cursorBook.getColumnIndexOrThrow("theme_modify"))));
									theme.setJson(cursorBook.getString(cursorBook.getColumnIndexOrThrow("theme_modify")));
									GlobalVariables.bookDetail = theme;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							db2.close();
							cursorBook.close();
						}
						
						JSONObject day = new JSONObject(GlobalVariables.bookDetail.toJson());

						File imageFile = new File(day.getJSONObject("main_logo_img").getString("value"));
						
						if (imageFile.exists()){
							
							Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
							mainLogoImage.setImageBitmap(myBitmap);
						}else{
							
							loadHeaderImages();
						}
						
						imageFile = new File(day.getJSONObject("shelf_banner_img").getString("value"));
						
						if (imageFile.exists()){
							
							Drawable d = Drawable.createFromPath(imageFile.getAbsolutePath());
							
							shelfBannerImage.setImageDrawable(d);
						}else{
							
							loadHeaderImages();
						}
						
						headerLayout.setBackgroundColor(GlobalVariables.parseHexColor(day.getJSONObject("main_color").getString("value")));
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			// theone_ layout: binds the alternate header and sizes its left bar, centre image,
			// right bar, points row and tab icon.
			myShelfButton = (Button) findViewById(R.id.theone_buttonMyShelf);
			headerLayout = (LinearLayout) findViewById(R.id.theone_header);
			headerLayout.setVisibility(View.VISIBLE);
			
			if (GlobalVariables.isTablet(this)){
				headerBarLeft.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				headerCenterImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				headerBarRight.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			
			iconBanner.getLayoutParams().width = (int)(70 * viewScale);
			iconBanner.getLayoutParams().height = (int)(70 * viewScale);
			myShelfButton.setTypeface(fontBold);
			RelativeLayout.LayoutParams iconBannerParams  = (RelativeLayout.LayoutParams) iconBanner.getLayoutParams();
			iconBannerParams.setMargins((int)(0 * viewScale), (int)(3 * viewScale), 0, 0);
			
			marketTextView = (TextView) findViewById(R.id.theone_headerMarketTextView);
			checkoutButton = (ImageButton) findViewById(R.id.theone_buttonCheckOutCart);
			searchButton  = (ImageButton) findViewById(R.id.theone_buttonSearch);
	
			headerBarLeft = (LinearLayout) findViewById(R.id.theone_headerBarLeft);
			headerBarLeft.getLayoutParams().height = (int)(50 * viewScale);
			headerCenterImage = (ImageView) findViewById(R.id.theone_headerCenterImageView);
			headerCenterImage.getLayoutParams().height = (int)(50 * viewScale);
			headerBarRight =(LinearLayout) findViewById(R.id.theone_headerBarRight);
			headerBarRight.getLayoutParams().height = (int)(50 * viewScale);

			checkoutButton.getLayoutParams().width = (int)(35 * viewScale);
			checkoutButton.getLayoutParams().height = (int)(35 * viewScale);
			checkoutButton.setPadding((int)(8 * viewScale), (int)(8 * viewScale), (int)(8 * viewScale), (int)(8 * viewScale));

			searchButton.getLayoutParams().width = (int)(35 * viewScale);
			searchButton.getLayoutParams().height = (int)(35 * viewScale);
			searchButton.setPadding((int)(8 * viewScale), (int)(8 * viewScale), (int)(8 * viewScale), (int)(8 * viewScale));
			
			LinearLayout.LayoutParams searchButtonParams = (LinearLayout.LayoutParams) searchButton.getLayoutParams();
			searchButtonParams.setMargins((int)(2 * viewScale), (int)(5 * viewScale), (int)(5 * viewScale), (int)(5 * viewScale));
			
			myShelfButton.getLayoutParams().width = (int)(90 * viewScale);
			myShelfButton.getLayoutParams().height = (int)(31 * viewScale);
			myShelfButton.setTextSize(40 * smallTextScale);
			cardIconLabel.getLayoutParams().width = (int)(40 * viewScale);
			cardIconLabel.getLayoutParams().height = (int)(40 * viewScale);
			pointsLabel.getLayoutParams().height = (int)(30 * viewScale);
			pointsLabel.setTextSize(30 * labelTextScale);
			pointsLabel.setTypeface(fontBold);
			
			// The points row starts visible only if an earlier points reply already turned
			// isSyncing on.
			if (GlobalVariables.isSyncing){
				cardIconLabel.setVisibility(View.VISIBLE);
				pointsLabel.setText(": " + GlobalVariables.activeDownloads + " pts");
			}else{
				pointsLabel.setVisibility(View.GONE);
			}
			marketTextView.getLayoutParams().height = (int)(30 * viewScale);
			marketTextView.setTextSize(30 * labelTextScale);
			
			tabHeaderImage.getLayoutParams().width = (int)(30 * viewScale);
			tabHeaderImage.getLayoutParams().height = (int)(30 * viewScale);
		}
		
		// The padding is set for every layout; the vendor test below picks the matching
		// LayoutParams type for the margins.
		myShelfButton.setPadding((int)(5 * viewScale), (int)(2 * viewScale), (int)(5 * viewScale), (int)(5 * viewScale));
		
		if ("NIP".equals(AppConfig.vendorCode)){
			RelativeLayout.LayoutParams buttonParams  = (RelativeLayout.LayoutParams) myShelfButton.getLayoutParams();
			buttonParams.setMargins((int)(5 * viewScale), (int)(5 * viewScale), (int)(2 * viewScale), (int)(5 * viewScale));
		}else{
			LinearLayout.LayoutParams buttonParams  = (LinearLayout.LayoutParams) myShelfButton.getLayoutParams();
			buttonParams.setMargins((int)(5 * viewScale), (int)(5 * viewScale), (int)(2 * viewScale), (int)(5 * viewScale));
		}

		if (!"one".equals("nwe")){
			// These sizes override the earlier shelf button sizing. NIP changes them again just
			// below, to a 35 text size, a bold font and its own label.
			myShelfButton.getLayoutParams().width = (int)(90 * viewScale);
			myShelfButton.getLayoutParams().height = (int)(31 * viewScale);
			myShelfButton.setTextSize(31 * smallTextScale);
			myShelfButton.setTypeface(fontRegular);
			// ASK, CUB and NIP take the header colour from the shared theme colour string; other
			// vendors use the headerbarcolor resource.
			if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "NIP".equals(AppConfig.vendorCode)){
				headerLayout.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
			}else{
				headerLayout.setBackgroundColor(getResources().getColor(R.color.headerbarcolor));
			}
			
			marketTextView.setPadding((int)(5 * viewScale), (int)(0 * viewScale), (int)(0 * viewScale), (int)(5 * viewScale));
			marketTextView.getLayoutParams().height = (int)(35 * viewScale);
			marketTextView.setTextSize(35 * labelTextScale);
			
			checkoutButton.getLayoutParams().width = (int)(42 * viewScale);
			checkoutButton.getLayoutParams().height = (int)(31 * viewScale);
			checkoutButton.setPadding((int)(8 * viewScale), (int)(8 * viewScale), (int)(8 * viewScale), (int)(8 * viewScale));
	
			searchButton.getLayoutParams().width = (int)(42 * viewScale);
			searchButton.getLayoutParams().height = (int)(31 * viewScale);
			searchButton.setPadding((int)(8 * viewScale), (int)(8 * viewScale), (int)(8 * viewScale), (int)(8 * viewScale));
			
			if ("NIP".equals(AppConfig.vendorCode)){
				RelativeLayout.LayoutParams searchButtonParams = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
				searchButtonParams.setMargins((int)(2 * viewScale), (int)(2 * viewScale), (int)(5 * viewScale), (int)(5 * viewScale));
				
				checkoutButton.setPadding((int)(6 * viewScale), (int)(6 * viewScale), (int)(6 * viewScale), (int)(6 * viewScale));
				searchButton.setPadding((int)(6 * viewScale), (int)(6 * viewScale), (int)(6 * viewScale), (int)(6 * viewScale));
				marketTextView.setPadding((int)(0 * viewScale), (int)(0 * viewScale), (int)(0 * viewScale), (int)(0 * viewScale));
				
				checkoutButton.getLayoutParams().width = (int)(35 * viewScale);
				checkoutButton.getLayoutParams().height = (int)(35 * viewScale);
	
				searchButton.getLayoutParams().width = (int)(35 * viewScale);
				searchButton.getLayoutParams().height = (int)(35 * viewScale);
				
				myShelfButton.setTextSize(35 * smallTextScale);
				
				myShelfButton.setTypeface(fontBold);
				
				myShelfButton.setText(ActivityCompat21.a.b(R.string.myshelf_tab_tabel));
				
				marketTextView.getLayoutParams().height = (int)(32 * viewScale);
				marketTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28 * labelTextScale);
			}else{
				LinearLayout.LayoutParams searchButtonParams = (LinearLayout.LayoutParams) searchButton.getLayoutParams();
				searchButtonParams.setMargins((int)(2 * viewScale), (int)(5 * viewScale), (int)(5 * viewScale), (int)(5 * viewScale));
			}
		}
		new StringBuilder("check currentStoreBundle = ").append(GlobalVariables.currentBook);
		GlobalVariables.stubHookI();

		// The bundle bar is built only when a bundle is selected; without one,
		// buffetButtonContainer keeps its layout visibility.
		if (GlobalVariables.currentBook != null){
			currentBundle = GlobalVariables.currentBook;
			
			buffetButtonContainer.setPadding((int)(5 * viewScale), (int)(5 * viewScale), (int)(5 * viewScale), (int)(5 * viewScale));
			buffetButtonContainer.setVisibility(View.VISIBLE);
			
			new StringBuilder("check before init buffetButtonPackageContainer GlobalVariables.currentStoreBundle = ").append(GlobalVariables.currentBook);
			GlobalVariables.stubHookI();

			// The bar takes the theme colour here; NIP replaces it below with a fixed colour.
			buffetButtonContainer.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
			
			packageChooserButton.getLayoutParams().height = (int)(30 * viewScale);
			packageChooserButton.setPadding((int)(5 * viewScale), 0, (int)(5 * viewScale), 0);
			packageChooserButton.setEllipsize(TextUtils.TruncateAt.END);
	        packageChooserButton.setTextSize(30 * smallTextScale);
	        packageChooserButton.setTextColor(Color.WHITE);
	        packageChooserButton.setGravity(Gravity.CENTER);
	        packageChooserButton.setText(currentBundle.typeName);
	        packageChooserButton.setTypeface(fontRegular);
	        packageChooserButton.setSingleLine(true);
	        packageChooserButton.setLines(1);
	        
	        subscribeButton.getLayoutParams().height = (int)(30 * viewScale);
	        subscribeButton.setTextSize(30 * smallTextScale);
	        subscribeButton.setTextColor(Color.WHITE);
	        subscribeButton.setTypeface(fontRegular);
	        
	        verifyCodeButton.getLayoutParams().height = (int)(30 * viewScale);
	        verifyCodeButton.setTextSize(30 * smallTextScale);
	        verifyCodeButton.setTextColor(Color.WHITE);
	        verifyCodeButton.setTypeface(fontRegular);
	        verifyCodeButton.setSingleLine(true);
	        verifyCodeButton.setLines(1);
	        
	        if ("NIP".equals(AppConfig.vendorCode)){
	        	buffetButtonContainer.setBackgroundColor(Color.parseColor("#5A1182"));
	        	buffetButtonContainer.setVisibility(View.VISIBLE);
	        }else{
	        	packageChooserButton.setBackgroundResource(R.drawable.bookdetails_followbutton);
		        subscribeButton.setBackgroundResource(R.drawable.bookdetails_followbutton);
	        }
	        
	        expirationLabel.getLayoutParams().height = (int)(30 * viewScale);
	        expirationLabel.setTextSize(20 * labelTextScale);
	        expirationLabel.setSingleLine(true);
	        expirationLabel.setLines(1);
	        expirationLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	        expirationLabel.setTypeface(fontRegular);
	        expirationLabel.setTextColor(Color.WHITE);
	        
	        // Captured so that the nested listeners can reach this activity's fields and methods.
	        final StoreTabSectionViewActivity self = this;

	        // The chooser lists every loaded bundle in the map's value order. A tap makes that
	        // bundle current, runs selectBundle, which reloads the visible tab, and then closes
	        // the dialog.
	        packageChooserButton.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View arg0) {
	                self.bundleDialog = new Dialog(self);
	                self.bundleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	                
	                LinearLayout mainLayout = new LinearLayout(self);
	                
	                mainLayout.setBackgroundColor(Color.BLACK);
	                
	                LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	                
	                mainLayout.setLayoutParams(headerParams);
	                mainLayout.setOrientation(LinearLayout.VERTICAL);
	                
	                RelativeLayout headerLayout1 = new RelativeLayout(self);
	                
	                if ("one".equals("nwe")){
	                	headerLayout1.setBackgroundColor(Color.BLACK);
	                }else{
	                	headerLayout1.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
	                }
	                
                	headerLayout1.setLayoutParams(new RelativeLayout.LayoutParams(
	                        RelativeLayout.LayoutParams.MATCH_PARENT,
	                        (int) (60 * self.scaleFactor)));

	                RelativeLayout.LayoutParams txtPar = new RelativeLayout.LayoutParams(
	                        RelativeLayout.LayoutParams.WRAP_CONTENT,
	                        RelativeLayout.LayoutParams.WRAP_CONTENT);

	                txtPar.addRule(RelativeLayout.CENTER_IN_PARENT);

	                TextView headerTextView = new TextView(self);
	                headerTextView.setTextSize(40 * self.textScale);
	                headerTextView.setTypeface(self.typeface);
	                headerTextView.setTextColor(self.getResources().getColor(R.color.app_theme_shelf_color));

	                headerTextView.setLayoutParams(txtPar);
	                if ("one".equals("nwe")){
	                    headerTextView.setTextColor(self.getResources().getColor(R.color.app_theme_shelf_text_color));
	                }
	                headerLayout1.addView(headerTextView);
	                
	                ListView menuListView = new ListView(self);
	                menuListView.setLayoutParams(new LinearLayout.LayoutParams(
	                        LinearLayout.LayoutParams.MATCH_PARENT,
	                        LinearLayout.LayoutParams.WRAP_CONTENT));
	                                    
	                mainLayout.addView(headerLayout1);
	                mainLayout.addView(menuListView);
	                 
	                // The header text depends on storeType; any value other than 1 or 2 leaves the
	                // header blank.
	                if (AppConfig.storeType == 1)
	                    headerTextView.setText(ActivityCompat21.a.b(R.string.buffetplan_text));
	                else if (AppConfig.storeType == 2)
	                    headerTextView.setText(ActivityCompat21.a.b(R.string.elibraryplan_text));

	                headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * self.textScale);
	                headerTextView.setTypeface(self.typeface);

	                menuListView.setDrawingCacheEnabled(true);
	                menuListView.setDrawingCacheBackgroundColor(0);

	                // The adapter and the click listener share this one snapshot, so a row
	                // position maps to the same bundle in both.
	                final StoreBundle[] bundles = GlobalVariables.libraryBooks.values().toArray(
	                		new StoreBundle[GlobalVariables.libraryBooks.values().size()]);
	                 
	                menuListView.setAdapter(self.new BundleTypeAdapter(self, bundles));

	                menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                    @Override
	                    public void onItemClick(AdapterView<?> arg0, View arg1,
	                                            int arg2, long arg3) {

	                        // currentBook is set before selectBundle is called, so selectBundle's
	                        // type check finds no change; its reference check against
	                        // currentBundle is what triggers the reload.
	                        GlobalVariables.currentBook = GlobalVariables.libraryBooks.get(bundles[arg2].bundleType);
	                         
	                        self.selectBundle(GlobalVariables.currentBook.bundleType);

	                        self.bundleDialog.dismiss();
	                    }
	                });

	                self.bundleDialog.setContentView(mainLayout);
	                self.bundleDialog.show();
	            }
	        });
	        
	        // Subscribing lists the current bundle's purchasable items.
	        subscribeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					self.showPackageDialog();
				}
			});
	        
	        // Builds the verification-code dialog in code: a header with a close icon, a message,
	        // a five-character field and a submit button. Submitting a non-empty code calls
	        // assignBundleByCode and closes the dialog.
	        verifyCodeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					final Dialog verifyCodeDialog = new Dialog(self);
					verifyCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					
					LinearLayout mainLayout = new LinearLayout(self);
					
					mainLayout.setBackgroundColor(Color.BLACK);
					
					LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					
					mainLayout.setLayoutParams(headerParams);
					mainLayout.setOrientation(LinearLayout.VERTICAL);
					
					RelativeLayout headerLayout = new RelativeLayout(self);
					
					if ("one".equals("nwe")){
						headerLayout.setBackgroundColor(Color.BLACK);
					}else{
						headerLayout.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
					}
					
					headerLayout.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
		                    (int) (60 * self.scaleFactor)));

					RelativeLayout.LayoutParams txtPar = new RelativeLayout.LayoutParams(
		                    RelativeLayout.LayoutParams.WRAP_CONTENT,
		                    RelativeLayout.LayoutParams.WRAP_CONTENT);

					txtPar.addRule(RelativeLayout.CENTER_IN_PARENT);

		            TextView headerTextView = new TextView(self);
		            headerTextView.setTextSize(35 * self.textScale);
		            headerTextView.setTypeface(self.typeface);
		            headerTextView.setTextColor(self.getResources().getColor(R.color.app_theme_shelf_color));

					headerTextView.setLayoutParams(txtPar);
					
					if ("one".equals("nwe")){
						headerTextView.setTextColor(self.getResources().getColor(R.color.app_theme_shelf_text_color));
					}
					headerLayout.addView(headerTextView);
					
					TextView messageTextView = new TextView(self);
					messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28 * self.textScale);
					messageTextView.setTypeface(self.typeface);
					messageTextView.setTextColor(self.getResources().getColor(R.color.app_theme_text_color));
					
					LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					
					messageTextView.setLayoutParams(msgParams);	
					
					((LinearLayout.LayoutParams)messageTextView.getLayoutParams()).setMargins((int) (8 * self.scaleFactor), (int)(5 * self.scaleFactor), (int) (8 * self.scaleFactor), (int)(5 * self.scaleFactor));
					messageTextView.setText(ActivityCompat21.a.b(R.string.verify_code_message));
					
					final EditText editText = new EditText(self);
					editText.setTextColor(self.getResources().getColor(R.color.app_theme_text_color));
					editText.setTextSize(22 * self.textScale); 
					editText.setSingleLine(true);
					
					ViewGroup.LayoutParams layoutparms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) (55 * self.scaleFactor));
					
					editText.setLayoutParams(layoutparms);
					editText.setGravity(Gravity.CENTER);
					editText.setBackgroundColor(Color.LTGRAY);
					editText.setHint(ActivityCompat21.a.b(R.string.verify_code_field));
					editText.setTypeface(self.typeface);
					
					// LengthFilter drops input beyond five characters, and pasted text is cut to
					// its first five.
					int maxLength = 5;
					InputFilter[] fArray = new InputFilter[1];
					fArray[0] = new InputFilter.LengthFilter(maxLength);
					editText.setFilters(fArray);
					
					final Button submitButton = new Button(self);
					
			        submitButton.setBackgroundResource(R.drawable.bookdetails_actionbutton);
					ViewGroup.LayoutParams btnLayoutparms = new ViewGroup.LayoutParams((int) (50 * self.scaleFactor),(int) (50 * self.scaleFactor));

					submitButton.setLayoutParams(btnLayoutparms);
					submitButton.setPadding(10, 0, 10, 0);
					submitButton.setGravity(Gravity.CENTER);
					submitButton.setText(ActivityCompat21.a.b(R.string.submit_text));
					submitButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * self.textScale);
					submitButton.setTypeface(self.typeface);
					submitButton.setTextColor(Color.WHITE);
					
					submitButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							String verifyCodeStr = editText.getText().toString();
							
							// Only an empty field is rejected; a code of spaces is sent as it is.
							// The dialog closes even when assignBundleByCode sends nothing because
							// there is no network.
							if (!"".equals(verifyCodeStr)){
								self.assignBundleByCode(verifyCodeStr);
								verifyCodeDialog.dismiss();
							}else{
								self.showToast("Please enter The Verification code");
								editText.requestFocusFromTouch();
							}
						}
					});
					
					// The close icon sits at the right of the header row, centred vertically.
					final ImageView noButton = new ImageView(self);
					
					noButton.setImageResource(R.drawable.close_icon);
					noButton.setContentDescription(self.getResources().getString(R.string.close_button));
					noButton.setPadding((int)(5 * self.scaleFactor), (int)(5 * self.scaleFactor), (int)(5 * self.scaleFactor), (int)(5 * self.scaleFactor));

					noButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							verifyCodeDialog.dismiss();
						}
					});
					
					RelativeLayout.LayoutParams btnPar = new RelativeLayout.LayoutParams(
							(int) (33 * self.scaleFactor),
							(int) (33 * self.scaleFactor));

					btnPar.addRule(RelativeLayout.CENTER_VERTICAL);
					btnPar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					noButton.setLayoutParams(btnPar);
					
					headerLayout.addView(noButton);
					
					mainLayout.addView(headerLayout);
					mainLayout.addView(messageTextView);
					mainLayout.addView(editText);
					mainLayout.addView(submitButton);
					
					verifyCodeDialog.setContentView(mainLayout);
					verifyCodeDialog.show();
				}
			});

	        // A null library means no bundle list has been requested yet, so the chooser stays
	        // hidden until the userSearchBundleType reply fills the map and onBundleInfoLoaded
	        // shows it.
	        if (GlobalVariables.libraryBooks == null){

	        	packageChooserButton.setEnabled(false);
	        	packageChooserButton.setVisibility(View.INVISIBLE);
	        	
				if (GlobalVariables.userProfile == null)
					GlobalVariables.loadUserProfile(this);
				
				JSONObject jsonObj = new JSONObject();
				
				try {
					String appVersion;
					try {
						appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e1) {
						e1.printStackTrace();
						appVersion = "";
					}
					String token = GlobalVariables.userProfile.filePath;
					
					jsonObj.put("token", GlobalVariables.userProfile.filePath);
					jsonObj.put("app_id", AppConfig.appCode);
					jsonObj.put("app_type_id", AppConfig.storeType);
					jsonObj.put("app_platform", "AND");
					jsonObj.put("app_ver", appVersion);
					jsonObj.put("token", token);
					// storeType 2 asks for bundles with is_show_in_store "no"; any other store
					// type asks for "all".
					if (AppConfig.storeType == 2)
						jsonObj.put("is_show_in_store", "no");
					else
						jsonObj.put("is_show_in_store", "all");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				new StringBuilder("userSearchBundleType : ")
					.append(jsonObj.toString());
				GlobalVariables.stubHookI();
				
				// The tag equals the exact string that onTaskFinished tests with equals.
				HttpRequestTask httpRequestTask = new HttpRequestTask("userSearchBundleType", "Bundle", "userSearchBundleType", jsonObj, this, false);
				httpRequestTask.execute(API_URL);
				
	        }else if (GlobalVariables.libraryBooks.size() > 0){
	        	packageChooserButton.setEnabled(true);
	        	packageChooserButton.setVisibility(View.VISIBLE);
	        }else{
	        	packageChooserButton.setEnabled(false);
	        	packageChooserButton.setVisibility(View.INVISIBLE);
	        }
		}
        	
        marketTextView.setTypeface(fontBold);
	}
	
	/**
	 * Makes a bundle current and refreshes what depends on it. libraryBooks is searched before
	 * shelfBooks, and currentBook is replaced only when the found bundle's type differs. When
	 * currentBundle is then a different object from currentBook, the hosted tab is reloaded and
	 * the bar is re-synced; otherwise nothing is redrawn.
	 */
	public final void selectBundle(int bundleType){
		if (GlobalVariables.libraryBooks.containsKey(bundleType)){
			if (GlobalVariables.libraryBooks.get(bundleType).bundleType != GlobalVariables.currentBook.bundleType){
        		GlobalVariables.currentBook = GlobalVariables.libraryBooks.get(bundleType);
			}
		}else if (GlobalVariables.shelfBooks.containsKey(bundleType)){
			if (GlobalVariables.shelfBooks.get(bundleType).bundleType != GlobalVariables.currentBook.bundleType){
        		GlobalVariables.currentBook = GlobalVariables.shelfBooks.get(bundleType);
			}
		}
		
		// The test is by reference, so a new object of the same type also causes a reload.
		if (currentBundle != GlobalVariables.currentBook){
			currentBundle = GlobalVariables.currentBook;
		
			new StringBuilder("check before reloadPage currentTabTag = ").append(tabHost.getCurrentTabTag());
			GlobalVariables.stubHookL();
			
			// feature and hit tabs host StoreMainActivity or StoreFeatureMainActivity, which
			// reload through different methods.
			if (tabHost.getCurrentTabTag().equals("feature") || tabHost.getCurrentTabTag().equals("hit")){
				Activity currentAct = getLocalActivityManager().getActivity(getLocalActivityManager().getCurrentId());
				new StringBuilder("currentAct = ").append(currentAct);
				GlobalVariables.stubHookL();
				
				if (currentAct instanceof StoreMainActivity){
					StoreMainActivity main = ((StoreMainActivity) currentAct);
					
					main.reloadBooks();
				}else if (currentAct instanceof StoreFeatureMainActivity){
					StoreFeatureMainActivity main = ((StoreFeatureMainActivity) currentAct);
					
					main.reloadStore();
				}
			}else if (tabHost.getCurrentTabTag().equals("category") || tabHost.getCurrentTabTag().equals("allPublisher")){
				Activity currentAct = getLocalActivityManager().getActivity(getLocalActivityManager().getCurrentId());
				new StringBuilder("currentAct = ").append(currentAct);
				GlobalVariables.stubHookL();
				
				((StoreCategoryActivity) currentAct).refreshPage();
			}
			
			// NIP's newentry and bestseller tabs may host either activity type, so both are
			// checked.
			if ("NIP".equals(AppConfig.vendorCode) && (tabHost.getCurrentTabTag().equals("newentry") || 
					tabHost.getCurrentTabTag().equals("bestseller"))){
								
				Activity currentAct = getLocalActivityManager().getActivity(getLocalActivityManager().getCurrentId());
				new StringBuilder("currentAct = ").append(currentAct);
				GlobalVariables.stubHookL();
				if (currentAct instanceof StoreBookMagazineMainActivity)
					((StoreBookMagazineMainActivity) currentAct).reloadBooks();
				else if (currentAct instanceof StoreMainActivity)
					((StoreMainActivity) currentAct).reloadBooks();
			}
	        // Re-syncs the bar for the new bundle; this is the call that re-enters
	        // onBundleInfoLoaded during its own fallback selection.
	        onBundleInfoLoaded();
		}
	}
	
	@Override
	public final void showToast(String messageStr) {	
		if (toast == null){
			toast = Toast.makeText(this, messageStr, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset()/2, toast.getYOffset()/2);
		}else{
			toast.setText(messageStr);
		}
		toast.show();
	}
	
	/**
	 * List rows for a bundle's subscription options. The base ArrayAdapter holds no strings, so
	 * getCount and getView work from the items list directly.
	 */
	final class SubscriptionAdapter extends ArrayAdapter<String>{
		private Context context;
		private StoreTabSectionViewActivity activity = StoreTabSectionViewActivity.this;
		private ArrayList<StoreBundleItem> items;

		public SubscriptionAdapter(Context context, ArrayList<StoreBundleItem> items)
		{
		     // The layout id given to the superclass is not used for rows, because getView
		     // inflates its own.
		     super(context, R.layout.epubfontrowlayout);
		     this.context = context;
		     this.items = items;
		}
		
		@Override
	    public final int getCount()
		{
	       return items.size();
		}
		
		@Override
		public final View getView(final int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A recycled row is reused as is; a new one is inflated from the tablet or phone
			// layout.
			if (convertView == null){
				
				if (GlobalVariables.isTablet(activity))
					convertView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
				else
					convertView = inflater.inflate(R.layout.actiontextview, parent, false);
			}
			
			TextView theTextView = (TextView)convertView.findViewById(R.id.actionTextView);
			theTextView.setPadding(0, (int)(activity.scaleFactor * 10), 0, (int)(activity.scaleFactor * 10));
			
			theTextView.setTypeface(activity.typeface);
			
			// Language mode 0 uses the escaped unit words and other modes use English. Highlighted
			// items show the points price, others the baht price, each truncated by the int cast;
			// for example extendPeriod 30 and priceBaht 99.9 show "30 days : 99 Bth".
			if (GlobalVariables.getEffectiveLanguageMode() == 0){
				if (items.get(position).highlighted){
					theTextView.setText(items.get(position).extendPeriod + " \u0e27\u0e31\u0e19 : " + (int) items.get(position).t1cPrice + " \u0e1e\u0e2d\u0e22\u0e17\u0e4c");
					theTextView.setTextColor(activity.getResources().getColor(R.color.button_no_bg_text_color_default));
				}else{
					theTextView.setText(items.get(position).extendPeriod + " \u0e27\u0e31\u0e19 : " + (int) items.get(position).priceBaht + " \u0e1a\u0e32\u0e17");
					theTextView.setTextColor(Color.BLACK);
				}
				
			}else{
				if (items.get(position).highlighted){
					theTextView.setText(items.get(position).extendPeriod + " days : " + (int) items.get(position).t1cPrice + " Point");
					theTextView.setTextColor(activity.getResources().getColor(R.color.button_no_bg_text_color_default));
				}else{
					theTextView.setText(items.get(position).extendPeriod + " days : " + (int) items.get(position).priceBaht + " Bth");
					theTextView.setTextColor(Color.BLACK);
				}
			}
			// Styling is reapplied on every call, so recycled rows never keep another row's
			// settings.
			theTextView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_main_text_color));
			theTextView.setTextSize(30 * activity.textScale);
			theTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

			return convertView;
		}	   
	}
	
	/**
	 * Kept as a field so the item click listener can dismiss the dialog.
	 */
	private Dialog packageDialog;
	
	/**
	 * Lists the current bundle's subscription items; tapping one passes it to the inherited
	 * purchaseItem and closes the dialog. The description uses GlobalVariables.currentBook's name
	 * while the list uses currentBundle's items, and the two refer to the same bundle once
	 * selectBundle has run.
	 */
	public final void showPackageDialog(){
		packageDialog = new Dialog(this);
        packageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setBackgroundColor(this.getResources().getColor(R.color.app_theme_background_color));
        
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        mainLayout.setLayoutParams(headerParams);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        
        RelativeLayout headerLayout = new RelativeLayout(this);
		headerLayout.setBackgroundColor(Color.BLACK);
		headerLayout.setLayoutParams(new RelativeLayout.LayoutParams(
		                            RelativeLayout.LayoutParams.MATCH_PARENT,
		                            (int) (60 * scaleFactor)));

		RelativeLayout.LayoutParams txtPar = new RelativeLayout.LayoutParams(
		                            RelativeLayout.LayoutParams.WRAP_CONTENT,
		                            RelativeLayout.LayoutParams.WRAP_CONTENT);

		txtPar.addRule(RelativeLayout.CENTER_IN_PARENT);

	    TextView headerTextView = new TextView(this);
	    headerTextView.setTextSize(35 * textScale);
	    headerTextView.setTypeface(typeface);
	    headerTextView.setTextColor(getResources().getColor(R.color.app_theme_shelf_color));
	    headerTextView.setLayoutParams(txtPar);
	    
		if ("one".equals("nwe")){
			headerTextView.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
		}
	    headerLayout.addView(headerTextView);
	    
	    TextView descriptionTextView = new TextView(this);
	    descriptionTextView.setTextSize(28 * textScale);
	    descriptionTextView.setTypeface(typeface);
	    descriptionTextView.setTextColor(getResources().getColor(R.color.app_theme_text_color));
	    
	    LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    descriptionTextView.setLayoutParams(msgParams);	
	    
	    ((LinearLayout.LayoutParams)descriptionTextView.getLayoutParams()).setMargins((int) (scaleFactor * 8), (int)(scaleFactor * 5), (int) (scaleFactor * 8), (int)(scaleFactor * 5));
	    descriptionTextView.setText("\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01 " + GlobalVariables.currentBook.typeName + "\n" +
	    		ActivityCompat21.a.b(R.string.dialog_msg_select_subscription_package));
	    
	    ListView menuListView = new ListView(this);
        menuListView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        mainLayout.addView(headerLayout);
        mainLayout.addView(descriptionTextView);
        mainLayout.addView(menuListView);
         
        headerTextView.setText(ActivityCompat21.a.b(R.string.dialog_title_select_subscription_package));
        headerTextView.setTypeface(typeface);
        menuListView.setDrawingCacheEnabled(true);
        menuListView.setDrawingCacheBackgroundColor(0);
         
        new StringBuilder("storeBundle.storeBundleItemList size = ").append(currentBundle.items.size());
        GlobalVariables.stubHookI();
         
		menuListView.setAdapter(new SubscriptionAdapter(this, currentBundle.items));

        menuListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(
                            AdapterView<?> parent, View v,
                            int position, long id) {
                   		// The position indexes currentBundle.items, the same list the adapter
                   		// displays.
                   		purchaseItem(currentBundle.items.get(position));
                   		packageDialog.dismiss();
                    }
                });

	    packageDialog.setContentView(mainLayout);
	    packageDialog.show();
	}
	
	/**
	 * Both navigation helpers call initStoreListOnce before starting the next activity; the
	 * options menu and the shelf button go through here.
	 */
	public final void openMainTab(){
		GlobalVariables.initStoreListOnce();
		startActivity(new Intent(getApplicationContext(), MainTabViewActivity.class));
   	}
	
	/**
	 * Reached from the search button and the Search menu item.
	 */
	public final void openTheOneCardLogin(){
		GlobalVariables.initStoreListOnce();
		startActivity(new Intent(getApplicationContext(), StoreSearchMainActivity.class));
	}
	
	/**
	 * Rows for the bundle chooser, one per entry in the snapshot array.
	 */
	final class BundleTypeAdapter extends ArrayAdapter<String>{
		private Context context;
		private StoreTabSectionViewActivity activity ;
		private StoreBundle[]bundles;
		
		public BundleTypeAdapter(Context context, StoreBundle[] objArray)
		{
		     super(context, R.layout.epubfontrowlayout);
		     activity = StoreTabSectionViewActivity.this;
		     this.context = context;
		     bundles = objArray;
		}
		
		@Override
	    public final int getCount()
		{
	       return bundles.length;
		}
		
		@Override
		public final View getView(final int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (convertView == null){
				
				if (GlobalVariables.isTablet(activity)){
					
					convertView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
				}else{
					
					convertView = inflater.inflate(R.layout.actiontextview, parent, false);
				}
			}
			
			TextView theTextView = (TextView)convertView.findViewById(R.id.actionTextView);
			theTextView.setPadding(0, (int)(activity.scaleFactor * 10), 0, (int)(activity.scaleFactor * 10));
			
			theTextView.setTypeface(activity.typeface);
			// The name is read from the live libraryBooks entry for the row's bundle type, not
			// from the snapshot object.
			String rowItem = GlobalVariables.libraryBooks.get(bundles[position].bundleType).typeName;

			theTextView.setText(rowItem);
			theTextView.setTextColor(Color.BLACK);
			theTextView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_main_text_color));
					
			theTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * activity.textScale);
			theTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			return convertView;
		}
	}
	
	/**
	 * In follow mode the first back press only leaves edit mode; a second press, or any other
	 * mode, finishes the activity.
	 */
	@Override
	public void onBackPressed(){
		GlobalVariables.initStoreListOnce();
		
    	if (isFollowingMode){
    		if (myFollowActivity.isEditMode){
    			myFollowActivity.setEditMode(false);
    		}else{
		    	finish();
    		}
    	}else{
	    	finish();
    	}
	}
	
    /**
     * Builds the screen in a fixed order. Fonts and scales come first, because setupViews,
     * createTabIndicator and the dialogs read them. The theme colour and intent extras are read
     * next; the current tab tag of the parent then picks one tab set from the long if-else chain.
     * The title, listeners, tab visibility and follow or wish-list handles are set up last, after
     * the tabs exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.storetabsectionviewlayout);
        
        typeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
		Typeface.createFromAsset(getAssets(),  FontUtil.boldFontPath);
		float gridScale;
		
		if (GlobalVariables.isTablet(this))
			gridScale = 0.8f;
		else
			gridScale = 1f;

		baseScale = GlobalVariables.dpToPx(1.0F, this);
		// For example, dpToPx(1) 2.0, width scale 1.0 and a phone gridScale of 1.0 give
		// scaleFactor 2.0; textScale adds FontUtil's density factor on top.
		scaleFactor = gridScale * (FontUtil.getWidthScale(1.0F, this) * baseScale);
		FontUtil.getSmallDensityScale(1, this); 
		textScale = FontUtil.getDensityScale(1, this) * scaleFactor; 
		
		setupViews();
		
		if (GlobalVariables.userProfile == null){
			GlobalVariables.stubHookN();
			GlobalVariables.loadUserProfile(this);			
		}
    	
		Controller.getInstance().getState().setActive(false);
		
        String myShelfTabLabel;
        
    	// Label for tabs that use the plain text indicator: "NEW" for NIP and "New Entry"
    	// otherwise.
    	if ("NIP".equals(AppConfig.vendorCode))
    		myShelfTabLabel = "NEW";
    	else
    		myShelfTabLabel = "New Entry";
    	
        prefs = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);

    	// The extras are read once here; pageName can be rewritten later by updateTitle.
    	pageCache = getIntent().getStringExtra("pageCache");
    	pageName = getIntent().getStringExtra("pageName");
    	pageId = getIntent().getIntExtra("pageId", 0);
		tabSection = getIntent().getStringExtra("tabSection");
    	
		Resources res = getResources();
        tabHost = getTabHost(); // The activity TabHost
        new Intent().setClass(this, StoreTabSectionViewActivity.class);
        
        int mw;
        // getParent is null when the activity is not embedded, and then pageCache stands in for
        // the parent's tab tag.
        parentTabActivity = (TabActivity) this.getParent();
        
        // Restores the theme colour saved by onPause before any view reads it.
        if (prefs.contains("current_main_color")){
        	GlobalVariables.themeColor = prefs.getString("current_main_color", "");
        }
        
        String currentTabTag;
        
        if (parentTabActivity != null){
        	currentTabTag = parentTabActivity.getTabHost().getCurrentTabTag();
        }else{
        	currentTabTag = pageCache;
        }

		new StringBuilder()
			.append(currentTabTag)
			.append("::")
			.append(pageCache)
			.append("::")
			.append(tabSection);
		
		GlobalVariables.stubHookN();
        
		if (GlobalVariables.getEffectiveLanguageMode() == 0){
			ActivityCompat21.a.a(0);
		}else{
			ActivityCompat21.a.a(1);
		}
		
    	// NIP store pages: feature tabs host StoreBookMagazineMainActivity and book or magazine
    	// tabs host StoreMainActivity. With a selected bundle there are two half-width tabs,
    	// newentry and pop; without one there are four quarter-width tabs: newentry, recommend,
    	// bestseller and free.
    	if ("NIP".equals(AppConfig.vendorCode) && (currentTabTag.contentEquals("feature") || 
				currentTabTag.contentEquals("book") || 
				currentTabTag.contentEquals("magazine"))){
    		
			if (currentTabTag.contentEquals("feature")){
				Intent newintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreBookMagazineMainActivity.class);
				newintent.putExtra("pageCache", currentTabTag);
				newintent.putExtra("pageId", pageId);
				newintent.putExtra("tabSection", "newentry");
				newintent.putExtra("pageName", "Feature");
	        	
				TabHost.TabSpec spec = tabHost.newTabSpec("newentry");
			    View tab = createTabIndicator(ActivityCompat21.a.b(R.string.newentry_tablabel));
			    mw = (int) GlobalVariables.getMinScreenDp(this);

			    // Widths are shares of the smallest screen side in dp, using integer division; for
			    // example 360 dp gives 180 dp for half and 90 dp for a quarter, and 411 dp gives
			    // 102 dp for a quarter.
			    if (GlobalVariables.currentBook != null)
			    	tab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/2, this);
			    else
			    	tab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
			    
				spec.setIndicator(tab).setContent(newintent);
		        tabHost.addTab(spec);
				//--------------------------------------------------------------
				if (GlobalVariables.currentBook != null){
					Intent popularintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreBookMagazineMainActivity.class);
					popularintent.putExtra("pageCache",currentTabTag);
					popularintent.putExtra("pageId", pageId);
					popularintent.putExtra("tabSection", "pop");
					popularintent.putExtra("pageName", pageName);
		        	
				    String hitLabel;
				    
				    if (GlobalVariables.currentBook != null){
				    	if (GlobalVariables.getEffectiveLanguageMode() == 0){
				    		hitLabel = "\u0e22\u0e2d\u0e14\u0e19\u0e34\u0e22\u0e21";
				    	}else{
				    		hitLabel = "Most Popular";
				    	}
				    }else
				    	hitLabel = "Popular";
					
					TabHost.TabSpec spec2 = tabHost.newTabSpec("pop");
	              	View tab2 = createTabIndicator(hitLabel);
	              	mw = (int) GlobalVariables.getMinScreenDp(this);
	              	tab2.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/2, this);
					spec2.setIndicator(tab2).setContent(popularintent);
			        tabHost.addTab(spec2);
				}else{
					Intent recommandintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreBookMagazineMainActivity.class);
					recommandintent.putExtra("pageCache",currentTabTag);
					recommandintent.putExtra("pageId", pageId);
					recommandintent.putExtra("tabSection", "recommend");
				    recommandintent.putExtra("pageName", "Feature");
				    
					TabHost.TabSpec spec3 = tabHost.newTabSpec("recommend");
					View tab3 = createTabIndicator(ActivityCompat21.a.b(R.string.recommend_tablabel));
					mw = (int) GlobalVariables.getMinScreenDp(this);
					tab3.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
					spec3.setIndicator(tab3).setContent(recommandintent);
			        tabHost.addTab(spec3);
			        //----------------------------------------------------------------------------------------------------------
			        Intent bestsellerintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreBookMagazineMainActivity.class);
			        bestsellerintent.putExtra("pageCache", currentTabTag);
			        bestsellerintent.putExtra("pageId", pageId);
			        bestsellerintent.putExtra("tabSection", "bestseller");
			        bestsellerintent.putExtra("pageName", "Best Sellers");
			        
				   	TabHost.TabSpec spec4 = tabHost.newTabSpec("bestseller");
		            View tab4 = createTabIndicator(ActivityCompat21.a.b(R.string.bestseller_tab_label));
		            mw = (int) GlobalVariables.getMinScreenDp(this);
		            
		            if (GlobalVariables.currentBook != null){
		            	tab4.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/2, this);
		            }else{
		            	tab4.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
		            }
		            
		            spec4.setIndicator(tab4).setContent(bestsellerintent);
		            tabHost.addTab(spec4);
		            //--------------------------------
			        Intent freeintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreBookMagazineMainActivity.class);
			        freeintent.putExtra("pageCache",currentTabTag);
			        freeintent.putExtra("pageId", pageId);
			        freeintent.putExtra("tabSection", "free");
			        freeintent.putExtra("pageName", "Free");
			        
				   	TabHost.TabSpec spec5 = tabHost.newTabSpec("free");
	                View tab5 = createTabIndicator(ActivityCompat21.a.b(R.string.free_tab_label));
	                mw = (int) GlobalVariables.getMinScreenDp(this);
	                tab5.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
	                
                    spec5.setIndicator(tab5).setContent(freeintent);
                    tabHost.addTab(spec5);
				}
			}else if (currentTabTag.contentEquals("book") || 
					currentTabTag.contentEquals("magazine")){
				
				Intent newintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
				newintent.putExtra("pageCache", currentTabTag);
				newintent.putExtra("pageId", pageId);
				newintent.putExtra("tabSection", "newentry");
				newintent.putExtra("pageName", "Feature");
	        	
				TabHost.TabSpec spec = tabHost.newTabSpec("newentry");
			    View tab = createTabIndicator(ActivityCompat21.a.b(R.string.newentry_tablabel));
			    mw = (int) GlobalVariables.getMinScreenDp(this);

			    if (GlobalVariables.currentBook != null)
			    	tab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/2, this);
			    else
			    	tab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
			    
				spec.setIndicator(tab).setContent(newintent);
		        tabHost.addTab(spec);
				//--------------------------------------------------------------
				if (GlobalVariables.currentBook != null){
					Intent popularintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
					popularintent.putExtra("pageCache",currentTabTag);
					popularintent.putExtra("pageId", pageId);
					popularintent.putExtra("tabSection", "bestseller");
					popularintent.putExtra("pageName", pageName);
		        	
				    String hitLabel;
				    
				    if (GlobalVariables.currentBook != null){
				    	if (GlobalVariables.getEffectiveLanguageMode() == 0){
				    		hitLabel = "\u0e22\u0e2d\u0e14\u0e19\u0e34\u0e22\u0e21";
				    	}else{
				    		hitLabel = "Most Popular";
				    	}
				    }else
				    	hitLabel = "Popular";
					
					TabHost.TabSpec spec2 = tabHost.newTabSpec("pop");
	              	View tab2 = createTabIndicator(hitLabel);
	              	mw = (int) GlobalVariables.getMinScreenDp(this);
	              	tab2.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/2, this);
					spec2.setIndicator(tab2).setContent(popularintent);
			        tabHost.addTab(spec2);
				}else{
					Intent recommandintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
					recommandintent.putExtra("pageCache",currentTabTag);
					recommandintent.putExtra("pageId", pageId);
					recommandintent.putExtra("tabSection", "recommend");
				    recommandintent.putExtra("pageName", "Feature");
				    
					TabHost.TabSpec spec3 = tabHost.newTabSpec("recommend");
					View tab3 = createTabIndicator(ActivityCompat21.a.b(R.string.recommend_tablabel));
					mw = (int) GlobalVariables.getMinScreenDp(this);
					tab3.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
					spec3.setIndicator(tab3).setContent(recommandintent);
			        tabHost.addTab(spec3);
			        //----------------------------------------------------------------------------------------------------------
			        Intent bestsellerintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
			        bestsellerintent.putExtra("pageCache", currentTabTag);
			        bestsellerintent.putExtra("pageId", pageId);
			        bestsellerintent.putExtra("tabSection", "bestseller");
			        bestsellerintent.putExtra("pageName", "Best Sellers");
			        
				   	TabHost.TabSpec spec4 = tabHost.newTabSpec("bestseller");
		            View tab4 = createTabIndicator(ActivityCompat21.a.b(R.string.bestseller_tab_label));
		            mw = (int) GlobalVariables.getMinScreenDp(this);
		            
		            if (GlobalVariables.currentBook != null){
		            	tab4.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/2, this);
		            }else{
		            	tab4.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
		            }
		            
		            spec4.setIndicator(tab4).setContent(bestsellerintent);
		            tabHost.addTab(spec4);
		            //--------------------------------
			        Intent freeintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
			        freeintent.putExtra("pageCache",currentTabTag);
			        freeintent.putExtra("pageId", pageId);
			        freeintent.putExtra("tabSection", "free");
			        freeintent.putExtra("pageName", "Free");
			        
				   	TabHost.TabSpec spec5 = tabHost.newTabSpec("free");
	                View tab5 = createTabIndicator(ActivityCompat21.a.b(R.string.free_tab_label));
	                mw = (int) GlobalVariables.getMinScreenDp(this);
	                tab5.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
	                
                    spec5.setIndicator(tab5).setContent(freeintent);
                    tabHost.addTab(spec5);
				}
			}
    	}else if ("NIP".equals(AppConfig.vendorCode) && AppConfig.storeFeatures.contains("publisher")){
    		
    		new StringBuilder("-------- pageCache ").append(pageCache).append(", pageId ").append(pageId).append(", pageName ").append(pageName);
			GlobalVariables.stubHookO();
			
	    	Intent newintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
	        newintent.putExtra("pageCache",currentTabTag);
	        newintent.putExtra("pageId", pageId);
		    newintent.putExtra("tabSection", "newentry");
		    newintent.putExtra("pageName", "Store");
	        
		    createTabIndicator(ActivityCompat21.a.b(R.string.newentry_tablabel));
		    GlobalVariables.getMinScreenDp(this);
	    		    
    		TabHost.TabSpec spec = tabHost.newTabSpec("newentry");
		    View tab = createTabIndicator(ActivityCompat21.a.b(R.string.newentry_tablabel));
		    mw = (int) GlobalVariables.getMinScreenDp(this);
		    tab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
		     
			spec.setIndicator(tab).setContent(newintent);
	        tabHost.addTab(spec);
	        //--------------------------------------------------------------
	        Intent popularintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
	        popularintent.putExtra("pageCache",currentTabTag);
	        popularintent.putExtra("pageId", pageId);
	        popularintent.putExtra("tabSection", "recommend");
		    popularintent.putExtra("pageName", "Store");
	        
			TabHost.TabSpec spec2 = tabHost.newTabSpec("recommend");
          	View tab2 = createTabIndicator(ActivityCompat21.a.b(R.string.recommend_tablabel));
          	mw = (int) GlobalVariables.getMinScreenDp(this);
          	tab2.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
          	
			spec2.setIndicator(tab2).setContent(popularintent);
	        tabHost.addTab(spec2);
			
          	Intent recommandintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
	        recommandintent.putExtra("pageCache", currentTabTag);
	        recommandintent.putExtra("pageId", pageId);
	        recommandintent.putExtra("tabSection", "bestseller");
		    recommandintent.putExtra("pageName", "Store");
			
		   	TabHost.TabSpec spec3 = tabHost.newTabSpec("bestseller");
            View tab3 = createTabIndicator(ActivityCompat21.a.b(R.string.bestseller_tab_label));
            mw = (int) GlobalVariables.getMinScreenDp(this);
            tab3.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
           
            spec3.setIndicator(tab3).setContent(recommandintent);
            tabHost.addTab(spec3);
            //--------------------------------
	        Intent freeintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
	        freeintent.putExtra("pageCache", currentTabTag);
	        freeintent.putExtra("pageId", pageId);
	        freeintent.putExtra("tabSection", "free");
	        freeintent.putExtra("pageName", "Store");
	        
		   	TabHost.TabSpec spec4 = tabHost.newTabSpec("free");
            View tab4 = createTabIndicator(ActivityCompat21.a.b(R.string.free_tab_label));
            mw = (int) GlobalVariables.getMinScreenDp(this);
            tab4.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
		        
            spec4.setIndicator(tab4).setContent(freeintent);
            tabHost.addTab(spec4);
	    }else if (currentTabTag.contentEquals("buffetstorefeature")){
    		
    		Intent intent2;
    		
    		if (AppConfig.storeFeatures.contains("singlecatbuffetstore"))
    			intent2 = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
    		else{
	    		if (!"one".equals("nwe") && !"cub".equals("nwe"))
	        		intent2 = new Intent().setClass(StoreTabSectionViewActivity.this, StoreFeatureMainActivity.class);
	    		else
	    			intent2 = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
    		}
    		intent2.putExtra("pageCache",currentTabTag);
    		intent2.putExtra("pageId", pageId);
    		intent2.putExtra("tabSection", "feature");
    		intent2.putExtra("pageName", "Feature");
    		
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){	    		
	    		TabHost.TabSpec spec2 = tabHost.newTabSpec("feature").setIndicator(myShelfTabLabel, null)
	    				.setContent(intent2);
	    	    
	    	    tabHost.addTab(spec2);
    		} else{
	    		TabHost.TabSpec spec2 = tabHost.newTabSpec("feature").setIndicator("Feature", res.getDrawable(R.drawable.ic_tab_new))
	    				.setContent(intent2);
	    			    		
	    		tabHost.addTab(spec2);
    		}
		}
		 else if (currentTabTag.contentEquals("feature")){
			// Non-NIP feature pages: newentry first, then newmagazine on tablets for the ASK or
			// BS7 app codes, halloffame for ASK, CUB or BS7, and recommend last. Tablets use
			// quarter widths and phones thirds, except that CUB tablets also use thirds.
			if (!"NIP".equals(AppConfig.vendorCode)){
		        Intent myShelfintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
		        myShelfintent.putExtra("pageCache", currentTabTag);
		        myShelfintent.putExtra("pageId", pageId);
		        myShelfintent.putExtra("tabSection", "newentry");
			    myShelfintent.putExtra("pageName", "Feature");
			    
			    TabHost.TabSpec newEntrySpec = tabHost.newTabSpec("newentry");
			    View tab = createTabIndicator(ActivityCompat21.a.b(R.string.newentry_tablabel));
			    mw = (int) GlobalVariables.getMinScreenDp(this);
			    
			    if (GlobalVariables.isTablet(this)){
			    	tab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
			    	if ("CUB".equals(AppConfig.appCode))
			    		tab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/3, this);
			    }else{
			    	tab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/3, this);
			    }
			    
				newEntrySpec.setIndicator(tab).setContent(myShelfintent);
		        tabHost.addTab(newEntrySpec);
		    
		        if (("ASK".equalsIgnoreCase(AppConfig.appCode) || "one".equalsIgnoreCase("nwe") || "BS7".equalsIgnoreCase(AppConfig.appCode))
		        		&& GlobalVariables.isTablet(this)){
			        Intent myShelfintent2 = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
			        myShelfintent2.putExtra("pageCache",currentTabTag);
			        myShelfintent2.putExtra("pageId", pageId);
			        myShelfintent2.putExtra("tabSection", "newmagazine");
			        myShelfintent2.putExtra("pageName", "Feature");
			         
				    TabHost.TabSpec spec2 = tabHost.newTabSpec("newmagazine");
	              	View tab2 = createTabIndicator(ActivityCompat21.a.b(R.string.magazine_tablabel));
	              	mw = (int) GlobalVariables.getMinScreenDp(this);
	              	
	      	    	if (GlobalVariables.isTablet(this)){
	      	    		tab2.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
	      	    	}else{
	      	    		tab2.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/3, this);
	      	    	}
	              	
				    spec2.setIndicator(tab2).setContent(myShelfintent2);
		            tabHost.addTab(spec2);
		        }
	            
	            if ("ASK".equalsIgnoreCase(AppConfig.appCode) || "ONE".equalsIgnoreCase("nwe") || "CUB".equalsIgnoreCase(AppConfig.appCode) || 
	            		"BS7".equalsIgnoreCase(AppConfig.appCode)){

	            	//HallOfFame
				    Intent myShelfintent5 = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
				    myShelfintent5.putExtra("pageCache", currentTabTag);
				    myShelfintent5.putExtra("pageId", pageId);
				    myShelfintent5.putExtra("tabSection", "halloffame");
				    myShelfintent5.putExtra("pageName", "Feature");
		            
				   	TabHost.TabSpec spec5 = tabHost.newTabSpec("halloffame");
		            View tab5 = createTabIndicator(ActivityCompat21.a.b(R.string.halloffame_tablabel));
		            mw = (int) GlobalVariables.getMinScreenDp(this);
		        	if (GlobalVariables.isTablet(this)){
		        		tab5.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);

			            if ("CUB".equals(AppConfig.appCode))
			        	   tab5.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/3, this);
		        	}else{
		        		tab5.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/3, this);
		        	}
		            spec5.setIndicator(tab5).setContent(myShelfintent5);
		            tabHost.addTab(spec5);
	            }
			    
		        Intent intent2 = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
		        intent2.putExtra("pageCache",currentTabTag);
		        intent2.putExtra("pageId",pageId);
		        intent2.putExtra("tabSection", "recommend");
		    	intent2.putExtra("pageName","Feature");
		    	
			   	TabHost.TabSpec spec3 = tabHost.newTabSpec("recommend");
              	View tab3 = createTabIndicator(ActivityCompat21.a.b(R.string.recommend_tablabel));
              	mw = (int) GlobalVariables.getMinScreenDp(this);
        		if (GlobalVariables.isTablet(this)){
        			tab3.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
        			
        			if ("CUB".equals(AppConfig.appCode))
        				tab3.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/3, this);
        		}else{
        			tab3.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/3, this);
        		}		              	
	            spec3.setIndicator(tab3).setContent(intent2);
	            tabHost.addTab(spec3);
			}
		}else if (currentTabTag.contentEquals("newmagazine")){
    		Intent myShelfintent2 = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
	        myShelfintent2.putExtra("pageCache",currentTabTag);
	        myShelfintent2.putExtra("pageId", pageId);
	        myShelfintent2.putExtra("tabSection", "newmagazine");
	        myShelfintent2.putExtra("pageName", "New Magazine");
	         
		   	TabHost.TabSpec spec2 = tabHost.newTabSpec("newmagazine");
            View tab2 = createTabIndicator(ActivityCompat21.a.b(R.string.magazine_tablabel));
            mw = (int) GlobalVariables.getMinScreenDp(this);
            tab2.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw, this);
            spec2.setIndicator(tab2).setContent(myShelfintent2);
            tabHost.addTab(spec2);
		}else if (currentTabTag.contentEquals("buffetstorebestseller")){
			
			Intent intent2;
			
    		if (!"one".equals("nwe") && !"CUB".equals(AppConfig.appCode)){
        		intent2 = new Intent().setClass(StoreTabSectionViewActivity.this, StoreFeatureMainActivity.class);
        		intent2.putExtra("pageCache",currentTabTag);
        		intent2.putExtra("pageId", pageId);
        		intent2.putExtra("tabSection", "hit");
        		intent2.putExtra("pageName", "Best Seller");
    		}else{
    			intent2 = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
    			intent2.putExtra("pageCache", "buffet_pop_book");
    			intent2.putExtra("pageId", pageId);
    			intent2.putExtra("tabSection", "pop");
    			intent2.putExtra("pageName", "Best Seller");
    		}
    		
    		TabHost.TabSpec spec2 = tabHost.newTabSpec("hit");
            View tab2 = createTabIndicator(ActivityCompat21.a.b(R.string.tophits_tablabel));
            mw = (int) GlobalVariables.getMinScreenDp(this);
            tab2.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw, this);
    		spec2.setIndicator(tab2).setContent(intent2);
            tabHost.addTab(spec2);
		} else if (currentTabTag.contentEquals("bestseller")) {
			if (AppConfig.storeFeatures.contains("publisher") || AppConfig.storeFeatures.contains("magazine")){
				
				Intent intent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
		        intent.putExtra("pageCache", currentTabTag);
		        intent.putExtra("pageId", pageId);
		        intent.putExtra("tabSection", "newentry");
		        intent.putExtra("pageName", "Best Seller");
	            
	            TabHost.TabSpec newEntrySpec = tabHost.newTabSpec("newentry");
	            View tab = createTabIndicator(ActivityCompat21.a.b(R.string.newentry_tablabel));
	            mw = (int) GlobalVariables.getMinScreenDp(this);
	            tab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/3, this);
				newEntrySpec.setIndicator(tab).setContent(intent);
			    tabHost.addTab(newEntrySpec);
		        
			}else{
				//HIT REPORT         
				Intent intent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
		        intent.putExtra("pageCache", currentTabTag);
		        intent.putExtra("pageId", pageId);
		        intent.putExtra("tabSection", "hit");
	            intent.putExtra("pageName", "Best Seller");
	            
	            TabHost.TabSpec spec2 = tabHost.newTabSpec("hit");
	            View tab2 = createTabIndicator(ActivityCompat21.a.b(R.string.tophits_tablabel));
	            mw = (int) GlobalVariables.getMinScreenDp(this);
			    tab2.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/3, this);
	            
				spec2.setIndicator(tab2).setContent(intent);
	            tabHost.addTab(spec2);
			}
			
			//PAID REPORT         
	        Intent intent2 = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
	        intent2.putExtra("pageCache", currentTabTag);
	        intent2.putExtra("pageId", pageId);
	        intent2.putExtra("tabSection", "paid");
            intent2.putExtra("pageName", "Best Seller");
            
            TabHost.TabSpec spec3 = tabHost.newTabSpec("paid");
            View tab3 = null;
            if (GlobalVariables.getEffectiveLanguageMode() == 0){
            	tab3 = createTabIndicator("\u0e02\u0e32\u0e22\u0e14\u0e35");
            }else{
            	tab3 = createTabIndicator("Top Paid");
            }
            
            mw = (int) GlobalVariables.getMinScreenDp(this);
            tab3.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/3, this);
            spec3.setIndicator(tab3).setContent(intent2);
            tabHost.addTab(spec3);

            //FREE REPORT         
            Intent intent4 = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
            intent4.putExtra("pageCache", currentTabTag);
            intent4.putExtra("pageId", pageId);
            intent4.putExtra("tabSection", "free");
            intent4.putExtra("pageName", "Best Seller");
            
            TabHost.TabSpec spec4 = tabHost.newTabSpec("free");
            
            View tab4 = null;
            if (GlobalVariables.getEffectiveLanguageMode() == 0){
            	tab4 = createTabIndicator("\u0e42\u0e2b\u0e25\u0e14\u0e1f\u0e23\u0e35");
            }else{
            	tab4 = createTabIndicator("Top Free");
            }
            mw = (int) GlobalVariables.getMinScreenDp(this);
            tab4.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/3, this);
            spec4.setIndicator(tab4).setContent(intent4);
            tabHost.addTab(spec4);
        	
		} else if (currentTabTag.contentEquals("series")){
	
			// add 'All Series' tabsection
	        Intent allSeriesIntent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
	        allSeriesIntent.putExtra("pageCache",currentTabTag);
	        allSeriesIntent.putExtra("pageId", 0);
	        allSeriesIntent.putExtra("tabSection", "all");
		    allSeriesIntent.putExtra("pageName", "All Series");
		   
			TabHost.TabSpec spec = tabHost.newTabSpec("all");
	    	
	    	View tab = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator, getTabWidget(), false);
	    	tab.setPadding(2, 0, 2, 0);
	    	
	    	((LinearLayout)tab).setGravity(Gravity.CENTER);
	    	
	    	ImageView iconView = (ImageView)tab.findViewById(R.id.tabindicator_icon);
	    	iconView.setVisibility(View.GONE);
	    		    	
	        TextView titleText = (TextView) tab.findViewById(R.id.tabindicator_title);
	        titleText.setText(R.string.all_series_tab_label);
	        titleText.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
	        titleText.setTypeface(typeface);
	        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * textScale);
	        titleText.setGravity(Gravity.CENTER);
	        
	        if (!"one".equals("nwe"))
	        	titleText.setTextColor(getResources().getColorStateList(R.drawable.tabsection_label_nobg_color));
	        
	        mw = (int) GlobalVariables.getMinScreenDp(this);
	        tab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
	        
	        spec.setIndicator(tab).setContent(allSeriesIntent);
	        tabHost.addTab(spec);

            // add 'Non-Series' tabsection
		    Intent nonSeriesIntent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
		    // The non-series tab sends its own pageCache "non_series" instead of the parent's tag.
		    nonSeriesIntent.putExtra("pageCache","non_series");
		    nonSeriesIntent.putExtra("pageId", 1);
		    nonSeriesIntent.putExtra("tabSection", "non_series");
		    nonSeriesIntent.putExtra("pageName", "Completed in 1 Vol.");
	    	TabHost.TabSpec spec2 = tabHost.newTabSpec("non_series");
	        View tab2 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator, getTabWidget(), false);
	        tab2.setPadding(2, 0, 2, 0);
	        
	        ((LinearLayout)tab2).setGravity(Gravity.CENTER);
	    	
	    	ImageView iconView2 = (ImageView)tab2.findViewById(R.id.tabindicator_icon);
	    	iconView2.setVisibility(View.GONE);
	        
	        TextView titleText2 = (TextView) tab2.findViewById(R.id.tabindicator_title);
	        
	        titleText2.setText(R.string.non_series_tab_label);
	        titleText2.setSingleLine(true);
	        titleText2.setMaxLines(1);
	        titleText2.setLines(1);
	        titleText2.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
	        titleText2.setTypeface(typeface);
	        titleText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * textScale);
	        titleText2.setGravity(Gravity.CENTER);
	       
	        if (!"one".equals("nwe"))
	        	titleText2.setTextColor(getResources().getColorStateList(R.drawable.tabsection_label_nobg_color));
	        
	        mw = (int) GlobalVariables.getMinScreenDp(this);
	        tab2.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
	        
	        spec2.setIndicator(tab2).setContent(nonSeriesIntent);
	        tabHost.addTab(spec2);
			
            // add 'Uncompleted' tabsection
		    Intent uncompletedIntent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
		    uncompletedIntent.putExtra("pageCache",currentTabTag);
		    uncompletedIntent.putExtra("pageId", 2);
		    uncompletedIntent.putExtra("tabSection", "uncompleted");
		    uncompletedIntent.putExtra("pageName", "Continued");
	    	TabHost.TabSpec spec3 = tabHost.newTabSpec("uncompleted");
	    	View tab3 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator, getTabWidget(), false);
	    	tab3.setPadding(2, 0, 2, 0);
	    	
	    	((LinearLayout)tab3).setGravity(Gravity.CENTER);
	    	
	        if (!"one".equals("nwe"))
	        	titleText2.setTextColor(getResources().getColorStateList(R.drawable.tabsection_label_nobg_color));
	    	
	    	ImageView iconView3 = (ImageView)tab3.findViewById(R.id.tabindicator_icon);
	    	iconView3.setVisibility(View.GONE);
	    	
	        TextView titleText3 = (TextView) tab3.findViewById(R.id.tabindicator_title);
	        titleText3.setText(R.string.continue_series_tab_label);
	        titleText3.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
	        titleText3.setTypeface(typeface);
	        titleText3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * textScale);
	        titleText3.setGravity(Gravity.CENTER);
	        
	        if (!"one".equals("nwe"))
	        	titleText3.setTextColor(getResources().getColorStateList(R.drawable.tabsection_label_nobg_color));
	        
	        mw = (int) GlobalVariables.getMinScreenDp(this);
	        tab3.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
	        
	        spec3.setIndicator(tab3).setContent(uncompletedIntent);
	        tabHost.addTab(spec3);
	        
            // add 'Completed' tabsection
		    Intent completedIntent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
		    completedIntent.putExtra("pageCache",currentTabTag);
		    completedIntent.putExtra("pageId", 3);
		    completedIntent.putExtra("tabSection", "completed");
		    completedIntent.putExtra("pageName", "Completed");
	    	TabHost.TabSpec spec4 = tabHost.newTabSpec("completed");
	    	View tab4 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator, getTabWidget(), false);
	    	tab4.setPadding(2, 0, 2, 0);
	    	
	    	((LinearLayout)tab4).setGravity(Gravity.CENTER);
	    	
	    	ImageView iconView4 = (ImageView)tab4.findViewById(R.id.tabindicator_icon);
	    	iconView4.setVisibility(View.GONE);
	    	
	        TextView titleText4 = (TextView) tab4.findViewById(R.id.tabindicator_title);
	        titleText4.setText(R.string.completed_series_tab_label);
	        titleText4.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
	        titleText4.setTypeface(typeface);
	        titleText4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * textScale);
	        titleText4.setGravity(Gravity.CENTER);
	        
	        if (!"one".equals("nwe"))
	        	titleText4.setTextColor(getResources().getColorStateList(R.drawable.tabsection_label_nobg_color));
	        
	        mw = (int) GlobalVariables.getMinScreenDp(this);
	        tab4.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/4, this);
	        
	        spec4.setIndicator(tab4).setContent(completedIntent);
	        tabHost.addTab(spec4);
		}else if (currentTabTag.contentEquals("buffet_pop_book") || currentTabTag.contentEquals("buffet_pop_magazine")){
			
			// POPULAR BOOK
		    Intent intent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
		    intent.putExtra("pageCache",currentTabTag);
		    intent.putExtra("pageId", pageId);
		    intent.putExtra("tabSection", "pop");
		    intent.putExtra("pageName", pageName);
        	
		    String hitLabel2 = "Popular";
		    
		    if (GlobalVariables.currentBook != null)
		    	hitLabel2 = "Top Hits";
		    			   	
			TabHost.TabSpec spec3 = tabHost.newTabSpec("pop");   
				
		    View tab3 = createTabIndicator(hitLabel2);
		    mw = (int) GlobalVariables.getMinScreenDp(this);
		    tab3.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw, this);
		    
			spec3.setIndicator(tab3).setContent(intent);
	        tabHost.addTab(spec3);
        	
		} else if (AppConfig.storeFeatures.contains("library") && currentTabTag.contentEquals("popular")) {

	        Intent allSeriesIntent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
	        allSeriesIntent.putExtra("pageCache","popular");
	        allSeriesIntent.putExtra("pageId", pageId);
	        allSeriesIntent.putExtra("tabSection", "all");
		    allSeriesIntent.putExtra("pageName", "Most Popular");
		   
			TabHost.TabSpec spec = tabHost.newTabSpec("popular");
	        View tab = createTabIndicator("Most Popular");
	        mw = (int) GlobalVariables.getMinScreenDp(this);
            tab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw, this);
            
            spec.setIndicator(tab).setContent(allSeriesIntent);
	        tabHost.addTab(spec);
				
		}else if (currentTabTag.contentEquals("promotion")){
			
		    Intent promotionIntent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
		    promotionIntent.putExtra("pageCache", "promotion");
		    promotionIntent.putExtra("pageId", pageId);
		    promotionIntent.putExtra("tabSection", "promotion");
		    promotionIntent.putExtra("pageName", "Promotion");
		    TabHost.TabSpec promotionSpec = tabHost.newTabSpec("promotion");
		    
		    View promotionTab = createTabIndicator("Promotion");
		    mw = (int) GlobalVariables.getMinScreenDp(this);
		    promotionTab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw, this);    
		    
	        promotionSpec.setIndicator(promotionTab).setContent(promotionIntent);
	        tabHost.addTab(promotionSpec);
			
		} else if (currentTabTag.contentEquals("category") || currentTabTag.contentEquals("category_group") || 
				currentTabTag.contentEquals("publisher")){
			
			// number of tabs sharing the screen width
			int tabIndex;
			
			// tabIndex is the number of tabs sharing the width; with a 360 dp side each tab gets
			// 120 dp for three tabs and 180 dp for two.
			if (!AppConfig.storeFeatures.contains("library") && GlobalVariables.currentBook == null){
				tabIndex = 3;
			}else{
				tabIndex = 2;
			}

	    	Intent intent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
	        intent.putExtra("pageCache", currentTabTag);
	        intent.putExtra("pageId", pageId);
	        intent.putExtra("tabSection", "new");
	        intent.putExtra("pageName", pageName);
	        
	        new StringBuilder("-------- pageCache ").append(pageCache).append(", pageId ").append(pageId).append(", pageName ").append(pageName);
			GlobalVariables.stubHookO();

	        TabHost.TabSpec spec = tabHost.newTabSpec("new");
	        View tab = null;
            if (GlobalVariables.getEffectiveLanguageMode() == 0){
            	tab = createTabIndicator("\u0e21\u0e32\u0e43\u0e2b\u0e21\u0e48");
            }else{
            	tab = createTabIndicator("New Entry");
            }
            mw = (int) GlobalVariables.getMinScreenDp(this);
		    tab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/tabIndex, this);
		    
            spec.setIndicator(tab).setContent(intent);
		    
		    tabHost.addTab(spec);
		    
		    if (!AppConfig.storeFeatures.contains("library") && GlobalVariables.currentBook == null){
	            Intent paidintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
	            paidintent.putExtra("pageCache", currentTabTag);
	            paidintent.putExtra("pageId", pageId);
	            paidintent.putExtra("tabSection", "paid");
	            paidintent.putExtra("pageName", pageName);

                TabHost.TabSpec spec2 = tabHost.newTabSpec("paid");
                View tab2;
                if (GlobalVariables.getEffectiveLanguageMode() == 0){
	            	tab2 = createTabIndicator("\u0e02\u0e32\u0e22\u0e14\u0e35");
	            }else{
	            	tab2 = createTabIndicator("Top Paid");
	            }
	            mw = (int) GlobalVariables.getMinScreenDp(this);
    			tab2.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/tabIndex, this);

				spec2.setIndicator(tab2).setContent(paidintent);
			    tabHost.addTab(spec2);
			    
			    Intent freeintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
			    freeintent.putExtra("pageCache", currentTabTag);
			    freeintent.putExtra("pageId", pageId);
			    freeintent.putExtra("tabSection", "free");
			    freeintent.putExtra("pageName", pageName);

                TabHost.TabSpec spec4 = tabHost.newTabSpec("free");
                View tab4;
                if (GlobalVariables.getEffectiveLanguageMode() == 0){
	            	tab4 = createTabIndicator("\u0e42\u0e2b\u0e25\u0e14\u0e1f\u0e23\u0e35");
	            }else{
	            	tab4 = createTabIndicator("Top Free");
	            }
	            mw = (int) GlobalVariables.getMinScreenDp(this);
    			tab4.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/tabIndex, this);
    			
			    spec4.setIndicator(tab4).setContent(freeintent);
			    tabHost.addTab(spec4);
		    }else{
		    	Intent popularintent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
		        popularintent.putExtra("pageCache", currentTabTag);
		        popularintent.putExtra("pageId", pageId);
		        popularintent.putExtra("tabSection", "pop");
		        popularintent.putExtra("pageName", pageName);
	        	
			    String hitLabel2;
			    
			    if (GlobalVariables.currentBook != null){
			    	if (GlobalVariables.getEffectiveLanguageMode() == 0){
			    		hitLabel2 = "\u0e22\u0e2d\u0e14\u0e19\u0e34\u0e22\u0e21";
			    	}else{
			    		hitLabel2 = "Top Hits";
			    	}
			    }else
			    	hitLabel2 = "Popular";
			    
				TabHost.TabSpec spec2 = tabHost.newTabSpec("pop");
			    View tab2 = createTabIndicator(hitLabel2);
                mw = (int) GlobalVariables.getMinScreenDp(this);
                tab2.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/tabIndex, this);
                    
				spec2.setIndicator(tab2).setContent(popularintent);
		        tabHost.addTab(spec2);				    
			}
		} else if (currentTabTag.contentEquals("categoryRoot")){
	    	
		    Intent categoryIntent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreCategoryActivity.class);
		    categoryIntent.putExtra("pageCache", "category");
		    categoryIntent.putExtra("pageId", 0);
		    categoryIntent.putExtra("pageName", pageName);
		    categoryIntent.putExtra("tabSection", "Category");
		    
			TabHost.TabSpec categorySpec = tabHost.newTabSpec("category");
	        View categoryTab = createTabIndicator("Categories");
	        mw = (int) GlobalVariables.getMinScreenDp(this);
	        categoryTab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw, this);
	        categorySpec.setIndicator(categoryTab).setContent(categoryIntent);
			
	        tabHost.addTab(categorySpec);
		} else if (currentTabTag.contentEquals("publisherRoot")) {
		    Intent publishersIntent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreCategoryActivity.class);
		    publishersIntent.putExtra("pageCache", "publisher");
		    publishersIntent.putExtra("pageId", pageId);
		    publishersIntent.putExtra("tabSection", "all");
	        publishersIntent.putExtra("pageName", pageName);
	        
	        TabHost.TabSpec allPublisherSpec = tabHost.newTabSpec("allPublisher");
		    View allPublisherTab = createTabIndicator("All");
		    mw = (int) GlobalVariables.getMinScreenDp(this);
		    allPublisherTab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/3, this);    
		    allPublisherSpec.setIndicator(allPublisherTab).setContent(publishersIntent);
		    tabHost.addTab(allPublisherSpec);
		    
		    Intent companyPublishersIntent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreCategoryActivity.class);
		    companyPublishersIntent.putExtra("pageCache", "publisher");
		    companyPublishersIntent.putExtra("pageId", pageId);
		    companyPublishersIntent.putExtra("tabSection", "company");
		    companyPublishersIntent.putExtra("pageName", pageName);
		    
		   	TabHost.TabSpec publisherOnlySpec = tabHost.newTabSpec("publisherOnly");
		    View publisherTab = createTabIndicator("Publishers");
		    mw = (int) GlobalVariables.getMinScreenDp(this);
		    publisherTab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/3, this);    
		    publisherOnlySpec.setIndicator(publisherTab).setContent(companyPublishersIntent);
		    tabHost.addTab(publisherOnlySpec);
		    
		    Intent personalPublishersIntent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreCategoryActivity.class);
		    personalPublishersIntent.putExtra("pageCache", "publisher");
		    personalPublishersIntent.putExtra("pageId", pageId);
		    personalPublishersIntent.putExtra("tabSection", "personal");
	        personalPublishersIntent.putExtra("pageName", pageName);
	        
		   	TabHost.TabSpec personalPublisherOnly = tabHost.newTabSpec("writerOnly");
		    View personalPublisherTab = createTabIndicator("Writer");
		    mw = (int) GlobalVariables.getMinScreenDp(this);
		    personalPublisherTab.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/3, this);    
		    personalPublisherOnly.setIndicator(personalPublisherTab).setContent(personalPublishersIntent);
		    tabHost.addTab(personalPublisherOnly);
		    
	    } else if (currentTabTag.contentEquals("categoriesRoot")) {
		    Intent categoryIntent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreCategoryActivity.class);
		    categoryIntent.putExtra("pageCache", "category");
		    categoryIntent.putExtra("pageId", 0);
		    categoryIntent.putExtra("pageName", pageName);
		    categoryIntent.putExtra("tabSection", "Category");
		    
		    if (!"ASK".equals(AppConfig.vendorCode) && !"CUB".equals(AppConfig.vendorCode) && !"NIP".equals(AppConfig.vendorCode)){
			    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		            TabHost.TabSpec spec9 = tabHost.newTabSpec("category").setIndicator("Categories", null).setContent(categoryIntent);
		    	  	tabHost.addTab(spec9); 
			    }else{
	    	    	TabHost.TabSpec spec9 = tabHost.newTabSpec("category").setIndicator("Categories", 
    	    			res.getDrawable(R.drawable.ic_tab_categories)).setContent(categoryIntent);
	    	    	tabHost.addTab(spec9);
			    }
		    }else{
		    	TabHost.TabSpec spec9 = tabHost.newTabSpec("category");

		    	View tab2 = null;
	            if (GlobalVariables.getEffectiveLanguageMode() == 0){
	            	tab2 = createTabIndicator("\u0e2b\u0e21\u0e27\u0e14\u0e2b\u0e21\u0e39\u0e48");
	            }else{
	            	tab2 = createTabIndicator("Categories");
	            }
	            
	            mw = (int) GlobalVariables.getMinScreenDp(this);
	            tab2.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/2, this);
	            spec9.setIndicator(tab2).setContent(categoryIntent);
	            
	            tabHost.addTab(spec9);
		    }
		    
		    categoryIntent.putExtra("pageCache", "publisher");
		    categoryIntent.putExtra("pageId", pageId);
		    categoryIntent.putExtra("tabSection", "all");
	        categoryIntent.putExtra("pageName", pageName);
	        
		    if (!"ASK".equals(AppConfig.vendorCode) && !"CUB".equals(AppConfig.vendorCode) && !"NIP".equals(AppConfig.vendorCode)){
			    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		            TabHost.TabSpec spec10 = tabHost.newTabSpec("allPublisher").setIndicator("Publishers", null).setContent(categoryIntent);
		    	  	tabHost.addTab(spec10); 
			    }else{
	    	    	TabHost.TabSpec spec10 = tabHost.newTabSpec("allPublisher").setIndicator("Publishers", 
    	    			res.getDrawable(R.drawable.ic_tab_publishers)).setContent(categoryIntent);
	    	    	tabHost.addTab(spec10);
			    }
		    }else{
		    	TabHost.TabSpec spec10 = tabHost.newTabSpec("allPublisher");
		    	
		    	View tab3 = null;
	            if (GlobalVariables.getEffectiveLanguageMode() == 0){
	            	tab3 = createTabIndicator("\u0e2a\u0e33\u0e19\u0e31\u0e01\u0e1e\u0e34\u0e21\u0e1e\u0e4c");
	            }else{
	            	tab3 = createTabIndicator("Publishers");
	            }
	            mw = (int) GlobalVariables.getMinScreenDp(this);
	            tab3.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/2, this);
	            spec10.setIndicator(tab3).setContent(categoryIntent);
	    	  	tabHost.addTab(spec10); 
		    }
		    
		} else if (currentTabTag.contentEquals("list")) {
			Intent listIntent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
			listIntent.putExtra("pageCache", currentTabTag);
			listIntent.putExtra("pageId", pageId);
			listIntent.putExtra("pageName", "ListName2");

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){	    		
	    		TabHost.TabSpec spec2 = tabHost.newTabSpec("newentry").setIndicator(myShelfTabLabel, null).setContent(listIntent);
	    	    
	    	    tabHost.addTab(spec2);
    		}else{
	    		TabHost.TabSpec spec2 = tabHost.newTabSpec("newentry").setIndicator(myShelfTabLabel, 
	    			res.getDrawable(R.drawable.ic_tab_new)).setContent(listIntent);
			    	
	    	    tabHost.addTab(spec2);
    		}
		} else if (currentTabTag.contentEquals("mylist")){
			Intent intent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMyFollowBookActivity.class);
	        intent.putExtra("pageCache", currentTabTag);
	        intent.putExtra("pageId", pageId);
		    intent.putExtra("pageName", "MyList");
		    intent.putExtra("tabSection", "follow");
	        
	        if (!"ASK".equals(AppConfig.vendorCode) && !"CUB".equals(AppConfig.vendorCode) && !"NIP".equals(AppConfig.vendorCode)){
			    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){	    		
		    		TabHost.TabSpec spec2 = tabHost.newTabSpec("myfollowing").setIndicator("My Following", null).setContent(intent);
		    	    
		    	    tabHost.addTab(spec2);
	    		}else{
		    		TabHost.TabSpec spec2 = tabHost.newTabSpec("myfollowing").setIndicator("My Following", 
		    			res.getDrawable(R.drawable.ic_tab_my_follow)).setContent(intent);
			    	    
		    	    tabHost.addTab(spec2);
	    		}
		    }else{ // MY FOLLOW
		    	
		    	TabHost.TabSpec spec2 = tabHost.newTabSpec("myfollowing");
		    	View tab2 = null;
	            if (GlobalVariables.getEffectiveLanguageMode() == 0){
	            	tab2 = createTabIndicator("\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e17\u0e35\u0e48\u0e15\u0e34\u0e14\u0e15\u0e32\u0e21");
	            }else{
	            	tab2 = createTabIndicator("My Follow List");
	            }
	            mw = (int) GlobalVariables.getMinScreenDp(this);
	            tab2.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/2, this);
	            spec2.setIndicator(tab2).setContent(intent);
	    	  	tabHost.addTab(spec2); 
		    }
	        
	        Intent intent2 = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMyWishListActivity.class);
	        intent2.putExtra("pageCache",currentTabTag);
	        intent2.putExtra("pageId",pageId);
	        intent2.putExtra("tabSection", "mywishlist");
        	intent2.putExtra("pageName", "MyList");

	        // This check leaves out only ASK and CUB, so NIP gets the plain indicator for the wish
	        // list but the custom one for the follow tab.
	        if (!"ASK".equals(AppConfig.vendorCode) && !"CUB".equals(AppConfig.vendorCode)){
			    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){	    		
		    		TabHost.TabSpec spec2 = tabHost.newTabSpec("mywishlist").setIndicator("My Wish List", null).setContent(intent2);
		    	    tabHost.addTab(spec2);
	    		}else{
		    		TabHost.TabSpec spec2 = tabHost.newTabSpec("mywishlist").setIndicator("My Wish List",
		    			res.getDrawable(R.drawable.ic_tab_my_wish_list_unselected)).setContent(intent2);
			    	    
		    	    tabHost.addTab(spec2);
	    		}
		    }else{ // MY WISH LIST
		    	
		    	TabHost.TabSpec spec2 = tabHost.newTabSpec("mywishlist");
		    	View tab2 = null;
	            if (GlobalVariables.getEffectiveLanguageMode() == 0){
	            	tab2 = createTabIndicator("\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e17\u0e35\u0e48\u0e2d\u0e22\u0e32\u0e01\u0e44\u0e14\u0e49");
	            }else{
	            	tab2 = createTabIndicator("My Wish List");
	            }
	            mw = (int) GlobalVariables.getMinScreenDp(this);
	            tab2.getLayoutParams().width = (int) GlobalVariables.dpToPx(mw/2, this);
	            spec2.setIndicator(tab2).setContent(intent2);
	    	  	tabHost.addTab(spec2); 
		    }
		    
		} else if (currentTabTag.contentEquals("back_issue_magazine")){
			Intent intent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
	        intent.putExtra("pageCache",currentTabTag);
	        intent.putExtra("pageId", pageId);
	        intent.putExtra("pageName", pageName);
		      
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	    		TabHost.TabSpec spec2 = tabHost.newTabSpec(pageCache).setIndicator(myShelfTabLabel, null).setContent(intent);
			    		
			    tabHost.addTab(spec2);
    		}else{
	    		TabHost.TabSpec spec2 = tabHost.newTabSpec(pageCache).setIndicator(myShelfTabLabel, 
	    			res.getDrawable(R.drawable.ic_tab_new)).setContent(intent);
			    	
			   	tabHost.addTab(spec2);
	    	}
		}else if (currentTabTag.contentEquals("magazine_subs_issue")){
			
			Intent intent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
	        intent.putExtra("pageCache",currentTabTag);
	        intent.putExtra("pageId", pageId);
	        intent.putExtra("pageName", pageName);
		      
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){	    		
	    		TabHost.TabSpec spec2 = tabHost.newTabSpec(pageCache).setIndicator(myShelfTabLabel, null).setContent(intent);
			    	
			    tabHost.addTab(spec2);
    		}else{
	    		TabHost.TabSpec spec2 = tabHost.newTabSpec(pageCache).setIndicator(myShelfTabLabel, 
	    			res.getDrawable(R.drawable.ic_tab_new)).setContent(intent);
			    	
			    tabHost.addTab(spec2);
    		}
		}else if (currentTabTag.contentEquals("series_back_issue")){
			
			Intent intent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
	        intent.putExtra("pageCache",currentTabTag);
	        intent.putExtra("pageId", pageId);
	        intent.putExtra("pageName", pageName);
		      
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){	    		
	    		TabHost.TabSpec spec2 = tabHost.newTabSpec(pageCache).setIndicator(myShelfTabLabel, null).setContent(intent);
			    	
			    tabHost.addTab(spec2);
    		}else{
	    		TabHost.TabSpec spec2 = tabHost.newTabSpec(pageCache).setIndicator(myShelfTabLabel, 
	    			res.getDrawable(R.drawable.ic_tab_new)).setContent(intent);
			    	
			    tabHost.addTab(spec2);
    		}
		}else if (currentTabTag.contentEquals("genre_tag")){
			
			Intent intent = new Intent().setClass(StoreTabSectionViewActivity.this, StoreMainActivity.class);
	        intent.putExtra("pageCache", currentTabTag);
	        intent.putExtra("pageId", pageId);
	        intent.putExtra("pageName", pageName);
		    
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	    		TabHost.TabSpec spec2 = tabHost.newTabSpec(pageCache).setIndicator(myShelfTabLabel, null).setContent(intent);
				
	    		tabHost.addTab(spec2);
    		}else{
	    		TabHost.TabSpec spec2 = tabHost.newTabSpec(pageCache).
    				setIndicator(myShelfTabLabel, res.getDrawable(R.drawable.ic_tab_new)).setContent(intent);
				
	    		tabHost.addTab(spec2);
    		}
		}
		
		// For book and magazine pages the starting tab is the index of tabSection in the short
		// list (2 entries) when a bundle is selected, or in the full list (4 entries) otherwise,
		// matching how many tabs were added above; no match opens tab 0.
		if (currentTabTag.contentEquals("book") || currentTabTag.contentEquals("magazine")){
			
			int currentTabIndex = 0;
			
			if (this.currentBundle != null){
				for (int i = 0; i < 2; i++){
					if (StoreBookMagazineMainActivity.shortSectionTabs[i].equals(tabSection)){
						currentTabIndex = i;
						break;
					}
				}
			}else{
				for (int i = 0; i < 4; i++){
					if (StoreBookMagazineMainActivity.sectionTabs[i].equals(tabSection)){
						currentTabIndex = i;
						break;
					}
				}
			}
			tabHost.setCurrentTab(currentTabIndex);
		}
		
		// updateTitle also sets isFollowingMode and isWishListMode, which the code at the end of
		// onCreate reads.
		if (pageName != null){
			updateTitle();
			new StringBuilder("Store page name - Store - ").append(pageName);
			GlobalVariables.stubHookI();
		}
		// A null pageName is reported as "Store - null".
		AnalyticsTracker.getInstance().setCustomDimension(AnalyticsTracker.TrackerType.APP_TRACKER, "Store - " +  pageName);
		
        // The title depends on the selected tab, so it is recomputed on every tab change.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
            	if (pageName != null)
            		updateTitle();
			}
		});        
        
        searchButton.setOnClickListener(new View.OnClickListener() {        	
 	       @Override
 	       public void onClick(View v) {
 	    	   openTheOneCardLogin();
 	       }
 	    });
        
        checkoutButton.setOnClickListener(new View.OnClickListener() {        	
  	       @Override
  	       public void onClick(View v) {
  	    	   openCart();
  	       }
  	    });

        // Purchases within a bundle do not use the cart, so the cart button is hidden while a
        // bundle is selected.
        if (GlobalVariables.currentBook != null){
	        checkoutButton.setVisibility(View.INVISIBLE);
        }
        
		// Library builds have no search or cart, and the shelf button becomes a back button that
		// finishes the activity.
		if (AppConfig.storeFeatures.contains("library")){
			searchButton.setVisibility(View.INVISIBLE);
			checkoutButton.setVisibility(View.INVISIBLE);
			myShelfButton.setText(ActivityCompat21.a.b(R.string.back_text));
		}

		// The shelf button acts according to the mode set by updateTitle: finish for the library,
		// toggle edit mode on the follow tab, load the next wish-list page, or open the main tab.
		myShelfButton.setOnClickListener(new View.OnClickListener() {
		       
 	       @Override
 	       public void onClick(View v) {
 	    	  
 	    	   if (AppConfig.storeFeatures.contains("library")){
 	    		   finish();
 	    	   }else if (isFollowingMode){
 	    		   // The follow activity is fetched again on every click, so the handle always
 	    		   // points at the tab's live activity.
 	    		   myFollowActivity = ((StoreMyFollowBookActivity) getLocalActivityManager().getActivity("myfollowing"));
 	    		   
 	    		   if (GlobalVariables.getEffectiveLanguageMode() == 0){
 	    		   
	 	    		   if (myFollowActivity.isEditMode){
	 	    			   // Leaving edit mode shows the edit label on a wider button, for example
	 	    			   // 120 × scaleFactor, which is 240 pixels at scaleFactor 2.0; entering
	 	    			   // edit mode reloads the list and shows a shorter done label at 90 ×.
	 	    			   myFollowActivity.setEditMode(false, myShelfButton);
	 	    			   myShelfButton.setText("\u0e41\u0e01\u0e49\u0e25\u0e34\u0e2a\u0e15\u0e4c\u0e17\u0e35\u0e48\u0e15\u0e34\u0e14\u0e15\u0e32\u0e21");
	 	    			   myShelfButton.getLayoutParams().width = (int)(scaleFactor * 120);
	 	    		   }else {
	 	    			   myFollowActivity.loadFollowList();
	 	    			   myShelfButton.setText("\u0e40\u0e2a\u0e23\u0e47\u0e08");
	 	    			   myShelfButton.getLayoutParams().width = (int)(scaleFactor * 90);
	 	    		   }
 	    		   }else{
 	    			   
	 	    		   if (myFollowActivity.isEditMode){
	 	    			   myFollowActivity.setEditMode(false, myShelfButton);
	 	    			   myShelfButton.setText("Edit Following");
	 	    			   myShelfButton.getLayoutParams().width = (int)(scaleFactor * 110);
	 	    		   }else {
	 	    			   myFollowActivity.loadFollowList();
	 	    			   myShelfButton.setText("Done");
	 	    			   myShelfButton.getLayoutParams().width = (int)(scaleFactor * 90);
	 	    		   }
 	    		   }
 	    	   }else if (isWishListMode){
 	    		   myWishListActivity = ((StoreMyWishListActivity) getLocalActivityManager().getActivity("mywishlist"));
 	    		   myWishListActivity.loadNextPage();
 	    	   }else{
 	    		   openMainTab();
 	    	   }
 	       }
        });

		updateTabVisibility();
		
		// isFollowingMode is only true here if the updateTitle call above set it, which needs a
		// non-null pageName.
		if (isFollowingMode){
        	myFollowActivity = ((StoreMyFollowBookActivity) getLocalActivityManager().getActivity("myfollowing"));
        	GlobalVariables.stubHookI();
        }
        
        if (isWishListMode){
        	myWishListActivity = ((StoreMyWishListActivity) getLocalActivityManager().getActivity("mywishlist"));
        }
    }
	
	/**
	 * Hides the tab strip for single-page sections, for anything launched with the hideTabHost
	 * extra, and for the singletab feature, so those pages show only their content.
	 */
	private void updateTabVisibility(){
		boolean hideTabs = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			TabWidget tabWidget = tabHost.getTabWidget();
			
			for (int i = 0; i < tabWidget.getTabCount(); i++) {
				tabWidget.getChildAt(i).findViewById(android.R.id.title);
			}
		}
		
		String currentTabTag2;
		
		if (parentTabActivity != null){
			currentTabTag2 = parentTabActivity.getTabHost().getCurrentTabTag();
		}else{
			currentTabTag2 = pageCache;
		}
		
		// contains("buffetstore") covers both buffetstorefeature and buffetstorebestseller. mylist
		// hides the tabs unless both the search and the catalog brand flags are set.
		if (getIntent().getBooleanExtra("hideTabHost", false) || currentTabTag2.equals("list") || currentTabTag2.equals("back_issue_magazine") 
				|| currentTabTag2.equals("magazine_subs_issue") || currentTabTag2.equals("series_back_issue") 
				|| currentTabTag2.equals("genre_tag") || currentTabTag2.equals("promotion") || currentTabTag2.equals("newmagazine") 
				|| currentTabTag2.contains("buffetstore") || currentTabTag2.contains("buffet_pop_book") || currentTabTag2.contains("buffet_pop_magazine") 
				|| (AppConfig.storeFeatures.contains("library") && currentTabTag2.contentEquals("popular")) || (currentTabTag2.equals("mylist") && (!AppConfig.hasSearchBrand || !AppConfig.hasCatalogBrand)))
			hideTabs = true;
		
		if (AppConfig.storeFeatures.contains("singletab") || hideTabs)
			tabHost.getTabWidget().setVisibility(View.GONE);
		
		new StringBuilder()
			.append(currentTabTag2)
			.append(" ")
			.append(hideTabs);
		GlobalVariables.stubHookO();
	}
	
	/**
	 * Opens the cart for result with request code 0, or shows a toast when the cart is empty. A
	 * missing cart triggers a profile reload first.
	 */
	private void openCart(){
		GlobalVariables.initStoreListOnce();
		
		if (GlobalVariables.getMyCart() == null){
			GlobalVariables.loadUserProfile(this);
		}
		if (GlobalVariables.getMyCart().items.size() <= 0){
			showToast("No book in cart.\n \n \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32");
		} else {
			startActivityForResult(new Intent(getApplicationContext(), MyCartActivity.class), 0);
		}
	}
	
	/**
	 * Chooses the header title from the language mode, store features, the parent's tab tag and
	 * this TabHost's tab tag. It also sets the follow and wish-list flags and the shelf button
	 * label. The first matching branch wins, so a publisher or singletab page named "Best Seller"
	 * gets the store title before the buffet or category tests are reached.
	 */
	final void updateTitle(){
		// currentTabTag2 is this activity's own tab; currentTabTag below is the parent's tab, or
		// pageCache when there is no parent.
		String currentTabTag2 = tabHost.getCurrentTabTag();
		
		new StringBuilder("StoreTabSection updateTitle ")
			.append(currentTabTag2)
			.append(" ")
			.append(pageName)
			.append(" in ")
			.append(GlobalVariables.getSelectedCategory().getName());
		GlobalVariables.stubHookN();
		
		String currentTabTag;
		
		if (parentTabActivity != null){
			currentTabTag = parentTabActivity.getTabHost().getCurrentTabTag();
		}else{
			currentTabTag = pageCache;
		}
		
		if (GlobalVariables.getEffectiveLanguageMode() == 0){
			
			// Only language mode 0 has the library and NIP feature branches; the English branch
			// below goes straight from the store title to the buffet test.
			if ((AppConfig.storeFeatures.contains("publisher") || AppConfig.storeFeatures.contains("singletab")) && pageName.contains("Best Seller")){
				title = "\u0e23\u0e49\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d";
			}else if (AppConfig.storeFeatures.contains("library")){
				title = pageName;
				myShelfButton.setText(ActivityCompat21.a.b(R.string.back_text));
			}else if (currentTabTag.contains("feature") && "NIP".equals(AppConfig.vendorCode)){
				title = "\u0e2b\u0e19\u0e49\u0e32\u0e23\u0e49\u0e32\u0e19";
			}else if (currentTabTag.contains("buffetstore")){
				if (currentTabTag.contains("feature")){
					title = "\u0e21\u0e32\u0e43\u0e2b\u0e21\u0e48";
				}else if (currentTabTag.contains("bestseller")){
					title = "\u0e22\u0e2d\u0e14\u0e19\u0e34\u0e22\u0e21";
				}
				myShelfButton.setText("\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
				isFollowingMode = false;
				isWishListMode = false;
			}else if(pageName.contains("Feature") && !currentTabTag2.equals("newentry")){
				title = "\u0e21\u0e32\u0e43\u0e2b\u0e21\u0e48";
				
				myShelfButton.setText("\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
				isFollowingMode = false;
				isWishListMode = false;
				tabHeaderImage.setImageResource(R.drawable.ic_tab_feature);
			}else if(pageName.contains("Feature") && currentTabTag2.equals("newentry")){
				title = "\u0e43\u0e2b\u0e21\u0e48\u0e43\u0e19\u0e2b\u0e21\u0e27\u0e14 " + GlobalVariables.getSelectedCategory().getName();
				
				if ("one".equals("nwe")){
					title = "\u0e21\u0e32\u0e43\u0e2b\u0e21\u0e48";
				}
				
				isFollowingMode = false;
				isWishListMode = false;
				
				myShelfButton.setText("\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
				tabHeaderImage.setImageResource(R.drawable.ic_tab_feature);
			}else if(pageName.contains("Best Seller")){
				title = "\u0e02\u0e32\u0e22\u0e14\u0e35\u0e43\u0e19\u0e2b\u0e21\u0e27\u0e14 " + GlobalVariables.getSelectedCategory().getName();
				
				if ("one".equals("nwe")){
					title = "\u0e02\u0e32\u0e22\u0e14\u0e35";
				}
				
				isFollowingMode = false;
				isWishListMode = false;
				
				myShelfButton.setText("\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
				tabHeaderImage.setImageResource(R.drawable.ic_tab_bestseller);
			}else if(pageName.contains("My List") && currentTabTag2.equals("myfollowing")){
				title = "\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19";
				if ("NIP".equals(AppConfig.vendorCode)){
					title = "\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e17\u0e35\u0e48\u0e15\u0e34\u0e14\u0e15\u0e32\u0e21";
				}
				isWishListMode = false;
				isFollowingMode = true;
				myShelfButton.setText("\u0e41\u0e01\u0e49\u0e25\u0e34\u0e2a\u0e15\u0e4c\u0e17\u0e35\u0e48\u0e15\u0e34\u0e14\u0e15\u0e32\u0e21");
				
				tabHeaderImage.setImageResource(R.drawable.ic_tab_follow);
				
			}else if(pageName.contains("My List") && currentTabTag2.equals("mywishlist")){
				title = "\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19";
				isFollowingMode = false;
				isWishListMode = true;
				myShelfButton.setText("\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
				tabHeaderImage.setImageResource(R.drawable.ic_tab_follow);
			}else if(pageName.contains("Promotion")){
				title = "\u0e42\u0e1b\u0e23\u0e42\u0e21\u0e0a\u0e31\u0e48\u0e19";
				isWishListMode = false;
				isFollowingMode = false;
				myShelfButton.setText("\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
				tabHeaderImage.setImageResource(R.drawable.ic_tab_promotion);
			}else if(pageName.contains("Categories & Publishers")){
				title = "\u0e2b\u0e21\u0e27\u0e14\u0e2b\u0e21\u0e39\u0e48 & \u0e2a\u0e33\u0e19\u0e31\u0e01\u0e1e\u0e34\u0e21\u0e1e\u0e4c";
				
				if ("one".equals("nwe")){
					title = "\u0e2b\u0e21\u0e27\u0e14\u0e2b\u0e21\u0e39\u0e48";
				}
				
				myShelfButton.setText("\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
				tabHeaderImage.setImageResource(R.drawable.ic_tab_category);
			}else if(pageName.contains("Magazine")){
				pageName = "\u0e19\u0e34\u0e15\u0e22\u0e2a\u0e32\u0e23";
				
				myShelfButton.setText("\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
			}else if(pageName.contains("Book")){
				pageName = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d";
				
				myShelfButton.setText("\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
			}else{
				title = pageName;
				
				myShelfButton.setText("\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
				
				if ("one".equals("nwe")){
					tabHeaderImage.setVisibility(View.GONE);
					
					RelativeLayout.LayoutParams marketTextParams = (RelativeLayout.LayoutParams) marketTextView.getLayoutParams();
					marketTextParams.setMargins((int)(10 * scaleFactor), 0, 0, 0); 
				}
				
				// Generic pages hide the bundle bar in multi-category buffet builds.
				if (!"nip".equals("nwe") && buffetButtonContainer != null && AppConfig.hasMultiCatBuffet){
					buffetButtonContainer.setVisibility(View.GONE);
				}
			}
		}else{
			if ((AppConfig.storeFeatures.contains("publisher") || AppConfig.storeFeatures.contains("singletab")) && pageName.contains("Best Seller")){
				title = "Store";
			}else if (currentTabTag.contains("buffetstore")){
				if (currentTabTag.contains("feature")){
					title = "New Entries";
				}else if (currentTabTag.contains("bestseller")){
					title = "Best Seller";
				}
				myShelfButton.setText("My Shelf");
				isFollowingMode = false;
				isWishListMode = false;
			}else if(pageName.contains("Feature") && !currentTabTag2.equals("newentry")){
				title = "Featured";
				myShelfButton.setText("My Shelf");
				isFollowingMode = false;
				isWishListMode = false;
				
				if (AppConfig.isOneLegacy)
					tabHeaderImage.setImageResource(R.drawable.ic_tab_feature);
			}else if(pageName.contains("Feature") && currentTabTag2.equals("newentry")){
				title = "New In " + GlobalVariables.getSelectedCategory().getName();
				
				if ("one".equals("nwe")){
					title = "Featured";
				}
				
				isFollowingMode = false;
				isWishListMode = false;
				myShelfButton.setText("My Shelf");
				
				if (AppConfig.isOneLegacy)
					tabHeaderImage.setImageResource(R.drawable.ic_tab_feature);
			}else if (pageName.contains("Best Seller")){
				title = "Best Sellers In " + GlobalVariables.getSelectedCategory().getName();
				
				if ("one".equals("nwe")){
					title = "Best Sellers";
				}
				
				isFollowingMode = false;
				isWishListMode = false;
				
				if (AppConfig.isOneLegacy)
					tabHeaderImage.setImageResource(R.drawable.ic_tab_bestseller);
				myShelfButton.setText("My Shelf");
			}else if(pageName.contains("My List") && currentTabTag2.equals("myfollowing")){
				title = "My List";
				if ("NIP".equals(AppConfig.vendorCode)){
					title = "My Following";
				}
				isWishListMode = false;
				isFollowingMode = true;
				myShelfButton.setText("Edit Following");
				
				if (AppConfig.isOneLegacy)
					tabHeaderImage.setImageResource(R.drawable.ic_tab_follow);
				
			}else if(pageName.contains("My List") && currentTabTag2.equals("mywishlist")){
				title = "My List";
				isFollowingMode = false;
				isWishListMode = true;
				myShelfButton.setText("My Shelf");
				
				if (AppConfig.isOneLegacy)
					tabHeaderImage.setImageResource(R.drawable.ic_tab_follow);
			}else if(pageName.contains("Promotion")){
				title = "Promotion";
				isWishListMode = false;
				isFollowingMode = false;
				myShelfButton.setText("My Shelf");
				
				if (AppConfig.isOneLegacy)
					tabHeaderImage.setImageResource(R.drawable.ic_tab_promotion);
			}else if(pageName.contains("Categories & Publishers")) {
				title = "Categories & Publishers";
				
				if (AppConfig.isOneLegacy){
					title = "Categories";
					tabHeaderImage.setImageResource(R.drawable.ic_tab_category);
				}
			}else if (currentTabTag2.equals("newentry") && pageName.equals("Store") && GlobalVariables.currentBook != null){
				title = pageName;
			}else if (currentTabTag2.equals("bestseller") && pageName.equals("Store") && GlobalVariables.currentBook != null){
				title = pageName;
			}else{
				title = pageName;
				
				if ("one".equals("nwe")){
					tabHeaderImage.setVisibility(View.GONE);
					
					RelativeLayout.LayoutParams marketTextParams = (RelativeLayout.LayoutParams) marketTextView.getLayoutParams();
					marketTextParams.setMargins((int)(10 * scaleFactor), 0, 0, 0); 
				}
				
				if (!"nip".equals("nwe") && buffetButtonContainer != null && AppConfig.hasMultiCatBuffet){
					buffetButtonContainer.setVisibility(View.GONE);
				}
			}
		}
		
		// The title goes through GlobalVariables.cleanText before display.
		marketTextView.setText(GlobalVariables.cleanText(title));
	}

	/**
	 * Reapplies everything that may have changed while the activity was hidden: title, tab strip
	 * size and colour, follow edit state, header colour and the bundle bar. The wish list is
	 * reloaded, and for the first parent tab of ASK, CUB, BS7 or NIP, one batch requests each
	 * cache that is still null.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		
    	if (pageName != null){
			updateTitle();
		}
    	
    	// The tab strip is 35 × scaleFactor pixels high, for example 70 at scaleFactor 2.0.
    	tabHost.getTabWidget().getLayoutParams().height = (int) (35 * scaleFactor);
    	tabHost.getTabWidget().setGravity(Gravity.CENTER_VERTICAL);
    	
    	if (!"NIP".equals(AppConfig.vendorCode)){
			tabHost.getTabWidget().setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
    	}
		
		if (isFollowingMode){
			myFollowActivity = ((StoreMyFollowBookActivity) getLocalActivityManager().getActivity("myfollowing"));
			// Passing the current flag back in lets the follow activity restyle the shelf button
			// without changing its mode.
			myFollowActivity.setEditMode(myFollowActivity.isEditMode, myShelfButton);
		}
		
		if (headerLayout != null)
			headerLayout.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
		
		onBundleInfoLoaded();
		
		if (isWishListMode){
			myWishListActivity = ((StoreMyWishListActivity) getLocalActivityManager().getActivity("mywishlist"));
			myWishListActivity.resetAndReload();
		}
		
		// The batch is skipped for other vendors, when there is no parent, and when the parent is
		// not on tab 0; for example vendor ASK on parent tab 1 sends nothing.
		if (!AppConfig.vendorCode.equals("ASK") && !"CUB".equals(AppConfig.vendorCode) && !"BS7".equals(AppConfig.vendorCode) && !AppConfig.vendorCode.equals("NIP")
				|| parentTabActivity == null || parentTabActivity.getTabHost() == null || parentTabActivity.getTabHost().getCurrentTab() != 0){
			GlobalVariables.stubHookN();
		}else{
			GlobalVariables.stubHookI();
			
			ArrayList<ApiRequest> requests = new ArrayList<ApiRequest>();
			JSONObject jsonObj;
			try {
				String token = GlobalVariables.userProfile.filePath;
			
				String appVersion;
				try {
					appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
					appVersion = "";
				}
				// Each lookup is sent only while its cache is null. The failure handlers in
				// onTaskFinished create empty caches, so a failure is not retried on every resume,
				// except book ids when no local bookMap exists.
				if (GlobalVariables.myBookIdMap == null){
					jsonObj = new JSONObject();
					
					jsonObj.put("token", token);
					jsonObj.put("app_id", AppConfig.appCode);
					jsonObj.put("app_type_id", AppConfig.storeType);
					jsonObj.put("app_platform", "AND");
					jsonObj.put("app_ver", appVersion);
					
					requests.add(new ApiRequest("userGetMyBookID", "MyBook", "userGetMyBookID", jsonObj));
				}
				
				// Only the ASK vendor loads wish-list ids.
				if (AppConfig.vendorCode.equals("ASK") && GlobalVariables.bookCollection == null){
					jsonObj = new JSONObject();
					
					jsonObj.put("token", token);
					jsonObj.put("app_id", AppConfig.appCode);
					jsonObj.put("app_type_id", AppConfig.storeType);
					jsonObj.put("app_platform", "AND");
					jsonObj.put("app_ver", appVersion);
					
					requests.add(new ApiRequest("userGetItemIdinWishList", "Users", "userGetItemIdinWishList", jsonObj));
				}
				
				if (GlobalVariables.filterIndex == null) {
					
					jsonObj = new JSONObject();
					
					jsonObj.put("token", token);
					jsonObj.put("is_detail", 1);
					
					new StringBuilder("jsonObj for userGetFollowList = ")
						.append(jsonObj.toString());
					
					requests.add(new ApiRequest("userGetFollowList", "Store", "userGetFollowList", jsonObj));
				}
				
				// The points balance is fetched on every qualifying resume, because its handler
				// always overwrites the shown value.
				if (AppConfig.isOneLegacy){
					jsonObj = new JSONObject();
					jsonObj.put("token", GlobalVariables.userProfile.filePath);
					jsonObj.put("customer_mobile_id", GlobalVariables.userProfile.url);
		    		
					new StringBuilder("jsonObj for userGetCustomerInfoT1C = ")
						.append(jsonObj.toString());
					
					requests.add(new ApiRequest("userGetCustomerInfoT1C", "T1C", "userGetCustomerInfoT1C" , jsonObj));
				}
			} catch (JSONException ex) {
			}

			// Each ApiRequest's first argument matches a tag prefix that onTaskFinished handles.
			callMultipleRequest(requests, "para", 1, true);
		}
	}
	
	@Override
	protected void onStart() {
	  super.onStart();

	  // The analytics session opens in onStart and closes in onStop, so it covers exactly the time
	  // the activity is visible.
	  AnalyticsTracker.getInstance().startSession(StoreTabSectionViewActivity.this);
	}

	@Override
	protected void onStop() {
	  AnalyticsTracker.getInstance().stopSession(StoreTabSectionViewActivity.this);
	  super.onStop();
	}
    
    /**
     * Item ids 0 to 3 match the cases in onOptionsItemSelected; View Cart is added only when no
     * bundle is selected, matching the hidden cart button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {   

    	GlobalVariables.initStoreListOnce();		
		menu.add(0, 0, 0, "Back To Store").setIcon(R.drawable.ic_tab_feature_selected2);
        menu.add(0, 1, 1, "Back To Shelf").setIcon(R.drawable.ic_tab_myshelf_selected2);
  		
        if (GlobalVariables.currentBook == null)
  		{
            menu.add(0, 2, 2, "View Cart").setIcon(R.drawable.shopping_cart2);
  		}
        menu.add(0, 3, 3, "Search").setIcon(R.drawable.ic_magnifying_glass2);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	protected void onDestroy() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	        if (downloadReceiver != null){
	               // The receiver is unregistered only if one was set.
	               unregisterReceiver(downloadReceiver);
	        }
	        downloadReceiver = null;
	        
	        if (downloadReceiver != null){
	        	registerReceiver(downloadReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
	        }
	    }
	    super.onDestroy();
	}

	/**
	 * Id 0 opens StoreTabViewActivity for result, 1 the main tab, 2 the cart and 3 the search
	 * screen; other ids fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch(item.getItemId()){
	    case 0:
		    startActivityForResult(new Intent(this, StoreTabViewActivity.class), 0);
	        break;
	    case 1:
	    	openMainTab();
	        break;
	    case 2:
	    	openCart();
	        break;
	    case 3:
	    	openTheOneCardLogin();
	        break;
	    default:
	    	break;
		}
		
		return super.onOptionsItemSelected(item);
	}
    
    @Override
	protected void onPause() {
		super.onPause();
		
		GlobalVariables.stubHookI();

		// Saves the current theme colour so that the next onCreate can restore it before building
		// views; commit writes it synchronously.
		SharedPreferences.Editor edit = prefs.edit();
        edit.putString("current_main_color", GlobalVariables.themeColor);
        edit.commit();
	}
}
