/*
 * Shows web pages in a WebView, either as a tab inside a parent TabActivity or as a standalone
 * screen opened with a "url" or "paysbuyURL" extra. onCreate computes scale factors and calls
 * loadWebView, which picks the address, builds a form body (token, contact fields, cart items or a
 * JSON order) and posts or loads it. Each finished page and intercepted navigation passes through
 * onWebviewPageFinished and onWebViewShouldOverrideUrlLoading, which match URL and title patterns
 * to show result dialogs, hand credentials or payment status back to the caller, clear the cart
 * and finish. A credentials URL reached with the fromStore extra starts a chain of logout, then
 * doUserLogin, then a getUserInfo request, all sent through HttpRequestTask. Their replies arrive
 * in getASKAsyncTaskFinishedResponseString, which rewrites the users table and the shared
 * GlobalVariables.userProfile, with usernameFromReg and passwordFromReg carrying the credentials
 * between the steps.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat21;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belroto.meb.facebook.FacebookManager;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Crypto;
import unnamed.Book2;
import unnamed.HttpRequestTask;
import unnamed.StoreBundleItem;
import unnamed.FontUtil;

/**
 * Extends ASKActivity and overrides its logout, doUserLogin, showAlertDialog and async-response
 * callback, so the request chain started here is answered back in this class.
 */
public class WebViewClientActivity extends ASKActivity {
	
	private static final String TAG = "WebViewClientActivity";
	
	private static final int SELECT_PHOTO_REQUEST_CODE = 6211;

	private static final String MEB_API_URL = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	/**
	 * Every HttpRequestTask started in this class (logout, login and user info) is executed
	 * against this https endpoint.
	 */
	private static final String MEB_SECURE_API_URL = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	
	/**
	 * Records the address chosen by the most recent loadWebView run; the BS7 handlers reset the
	 * zoom to 100 for any page whose URL differs from it.
	 */
	String onCreateURL = null;
	
	final boolean shouldLoadWithXWalk = false;
	
	/**
	 * Static, so the field always holds the WebView of the most recently created instance;
	 * onCreate rebinds it before loadWebView uses it.
	 */
	public static WebView web;
	/**
	 * Payment start address read from the "paysbuyURL" extra; the payment branch of loadWebView
	 * uses it unless the vendor code selects a fixed checkout address.
	 */
	String paysbuyURL;
	
	/**
	 * Non-null only when a TabActivity hosts this screen; loadWebView uses null versus non-null to
	 * choose between the tab branch and the two standalone branches.
	 */
	private TabActivity tabAct;
	
	private LinearLayout settingHeaderLayout;
	private TextView settingTextLabel;
	
	protected ProgressBar spinner;
	
	/**
	 * The four factors below start at 1.0 and are replaced in onCreate before any layout code
	 * reads them.
	 */
	public float dpScaleFactor = 1.0f;
	public float sizeScaleFactor = 1.0f;
	public float buttonTextSizeScaleFactor = 1.0f;
	public float textSizeScaleFactor = 1.0f;
	
	/**
	 * Credentials taken from a credentials URL when the activity was started with fromStore;
	 * non-null values make the logout reply go on to log in with them and allow the login reply to
	 * continue to getUserInfo.
	 */
	String usernameFromReg = null;
	String passwordFromReg = null;
	/**
	 * Filled from the userLoginStartMebAndT1C reply and copied to userProfile.url; the
	 * getUserInfoOne branch writes it to the users table when present.
	 */
	private String customer_mobile_id = null;
	
	/**
	 * Set when a goLoginT1C page shows its login title; the next checkout JSON build consumes it
	 * and sets it back to false.
	 */
	private boolean isReqeustingT1CLogin = false;
	
	private Typeface fontType;
	/**
	 * Read from the "adjustInitialScaling" extra with a default of true; when false, the "url"
	 * branch of loadWebView keeps whatever initial scale earlier steps set.
	 */
	private boolean isAdjustInitialScaling = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Loads the profile when it is missing, because loadWebView dereferences userProfile
		// fields such as filePath to build every post body.
		if (null == GlobalVariables.userProfile) {
			GlobalVariables.loadUserProfile(this);
		}

		// Tablets get sizes shrunk by 20 percent through this factor.
		float tabletScale = 1.0f;
		if (GlobalVariables.isTablet(this)) {
			tabletScale = 0.80f;
		}
		
		dpScaleFactor = GlobalVariables.dpToPx(1.0f, this);
		// Example: dpToPx returning 2.0, a width scale of 1.0 and a tablet give 0.8 × 1.0 × 2.0 =
		// 1.6, so the 50-unit spinner in loadWebView becomes 80 px on each side.
		sizeScaleFactor = tabletScale * (FontUtil.getWidthScale(1.0f, this) * dpScaleFactor);
		buttonTextSizeScaleFactor = FontUtil.getSmallDensityScale(1, this) * sizeScaleFactor;
		textSizeScaleFactor = FontUtil.getDensityScale(1, this) * sizeScaleFactor;
		
		// Window features must be requested before content is added, so this call has to stay
		// ahead of setContentView below or the platform throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		
		String action = getIntent().getAction();
		Uri uri = getIntent().getData();
		String dataStr = null;
		if (null != uri) {
			dataStr = uri.toString();
		}
		GlobalVariables.stubHookJ();

		// getParent returns the hosting activity when this screen is embedded in a tab and null
		// when it is started on its own; the cast assumes any parent is a TabActivity.
		tabAct = (TabActivity) this.getParent();
		
		String url = "http://www.mebmarket.com/mobile/index.php";
		// The tab tag picks the start address here; loadWebView makes the same choice again with
		// https addresses and adds the matching post body.
		if (null != tabAct ) {
			String tabid = tabAct.getTabHost().getCurrentTabTag();
			
			if (tabid == "web") {
				if (GlobalVariables.isTablet(this)) {
					url = AppConfig.newsfeedUrl;
				} else {
					url = AppConfig.newsfeedMobileUrl;
				}
			} else if (tabid == "contact") {
				if (GlobalVariables.isTablet(this)) {
					url = AppConfig.contactTabletUrl;
				} else {
					url = AppConfig.contactUrl;
				}
			} else if (tabid == "market") {
				url = "http://www.mebmarket.com/mobile/index.php";
			} else if (tabid == "feature") {
				url = "http://www.mebmarket.com/mobile/index.php?action=NewEntry";
			} else if (tabid == "category") {
				url = "http://www.mebmarket.com/mobile/index.php?action=ListCategory";
			} else if (tabid == "bestseller") {
				url = "http://www.mebmarket.com/mobile/index.php?action=Bestseller";
			} else if (tabid == "publisher") {
				url = "http://www.mebmarket.com/mobile/index.php?action=ListPublisher";
			}
		} else {
			// Standalone use: a "url" extra wins, otherwise the payment address from "paysbuyURL"
			// is used.
			if (null != getIntent().getStringExtra("url")) {
				GlobalVariables.stubHookO();
				url = getIntent().getStringExtra("url");
			} else {
				paysbuyURL = getIntent().getStringExtra("paysbuyURL");
				url = paysbuyURL;
			}
		}
		
		isAdjustInitialScaling = getIntent().getBooleanExtra("adjustInitialScaling", true);
		GlobalVariables.stubHookI();
		setContentView(R.layout.webviewclientlayout);
		web = (WebView) findViewById(R.id.webView1);
		// JavaScript is on for every page; an initial scale of 100 means 100 percent zoom until a
		// branch of loadWebView replaces it.
		web.getSettings().setJavaScriptEnabled(true);
		web.setInitialScale(100);
		
		 // The regular app font from assets, applied to the header label.
		 fontType = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
		
		settingHeaderLayout = (LinearLayout) findViewById(R.id.settingHeaderLayout);
		settingTextLabel = (TextView) findViewById(R.id.settingtextLabel);
		if (AppConfig.isOneLegacy) {
			if ("one".equals("nwe")) {
				settingHeaderLayout.setVisibility(View.GONE);
				
				settingTextLabel.setTextSize(28.0f * textSizeScaleFactor);
				settingTextLabel.getLayoutParams().height = (int) (32.0f * sizeScaleFactor);
				settingTextLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
				settingTextLabel.setTypeface(fontType);
				if (GlobalVariables.getEffectiveLanguageMode() == 0) {
		    		settingTextLabel.setText("ติดต่อเรา");
		    	} else {
		    		settingTextLabel.setText("Contact Us");
		    	}
			}
		}
		
			
		loadWebView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// For every vendor code except NIP, the header is relabelled on each resume, so a language
		// change takes effect on return; language mode 0 selects the Thai text.
		if (!"NIP".equals(AppConfig.vendorCode)) {
			if (GlobalVariables.getEffectiveLanguageMode() == 0) {
				settingTextLabel.setText("ติดต่อเรา");
			} else {
				settingTextLabel.setText("Contact Us");
			}
		}
	}

	/**
	 * Chooses the address, post body and user agent in one of three branches (tab-hosted, "url"
	 * extra, payment), installs the chrome and view clients, then posts or loads. It runs from
	 * onCreate, from onActivityResult after T1C login or ID upload, and from the cancel button of
	 * showLineNotInstallDialog, so every call rebuilds the body from the current profile and cart
	 * and replaces the clients.
	 */
	private void loadWebView() {
		// Captured so the anonymous clients below can reach this instance.
		final WebViewClientActivity activity = this;
		String url = null;
		String userAgentString = null;
		String postData = null;
		
		GlobalVariables.stubHookN();
		// Stays empty when the package lookup fails, so the app_ver fields are sent empty rather
		// than aborting the load.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Default body, kept by any branch that does not replace it, such as registration pages
		// and "url" extras that match no known address.
		postData = "token=" + GlobalVariables.userProfile.filePath + "&app_id=" + AppConfig.appCode + "&app_platform=AND&app_ver=" + versionName;
		GlobalVariables.stubHookN();

		if (null != tabAct) {
			if (tabAct != null) {
				web.setInitialScale(100);
			}
			spinner = (ProgressBar) findViewById(R.id.spinner);
			// The spinner is sized with sizeScaleFactor and hidden again by the chrome client once
			// progress reaches 100.
			spinner.getLayoutParams().height = (int) (50.0f * sizeScaleFactor);
			spinner.getLayoutParams().width = (int) (50.0f * sizeScaleFactor);
			spinner.setVisibility(View.VISIBLE);
			GlobalVariables.stubHookO();
			
			String tabid = tabAct.getTabHost().getCurrentTabTag();
			if (tabid == "web") {
				if (GlobalVariables.isTablet(this)) {
					url = AppConfig.newsfeedUrl;
				} else {
					url = AppConfig.newsfeedMobileUrl;
				}
				
				// When the newsfeed address lacks the checked substring and the app name differs
				// from the tested one, zoom and wide viewport are enabled and the page is fitted
				// to a 980-px layout; a 1080-px display gives 1080 × 100 / 980 = 110 with integer
				// division.
				if (!url.contains("facebook") && !"Meb".equals(AppConfig.appName)) {
					GlobalVariables.stubHookO();
					web.getSettings().setBuiltInZoomControls(true);
					web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
					web.getSettings().setSupportZoom(true);
					web.getSettings().setUseWideViewPort(true);
					web.getSettings().setDefaultZoom(ZoomDensity.FAR);
					web.setInitialScale(getWindowManager().getDefaultDisplay().getWidth() * 100 / 980);
				}
				
			} else if (tabid == "contact") {
				if (GlobalVariables.isTablet(this)) {
					url = AppConfig.contactTabletUrl;
				} else {
					url = AppConfig.contactUrl;
					// Phones fit the contact page to a 320-px layout: a 720-px display gives 720 ×
					// 100 / 320 = 225.
					web.setInitialScale(getWindowManager().getDefaultDisplay().getWidth() * 100 / 320);
				}
				
				// The contact page receives the profile's sku value as email, the user name,
				// device model, app identifiers, tablet flag and the filePath value as token.
				postData = 
						"email=" + GlobalVariables.userProfile.sku +
						"&username=" + GlobalVariables.userProfile.getUserName() +
						"&device=" + Build.MODEL +
						"&appid=" + AppConfig.appCode +
						"&appplatform=AND&appver=" + versionName +
						"&istablet=" + String.valueOf(GlobalVariables.isTablet(activity)) +
						"&token=" + GlobalVariables.userProfile.filePath;
			} else if (tabid == "market") {
				url = "https://www.mebmarket.com/mobile/index.php";
				postData = "token=" + GlobalVariables.userProfile.filePath;
			} else if (tabid == "feature") {
				url = "https://www.mebmarket.com/mobile/index.php?action=NewEntry";
				postData = "token=" + GlobalVariables.userProfile.filePath;
			} else if (tabid == "category") {
				url = "https://www.mebmarket.com/mobile/index.php?action=ListCategory";
				postData = "token=" + GlobalVariables.userProfile.filePath;
			} else if (tabid == "bestseller") {
				url = "https://www.mebmarket.com/mobile/index.php?action=Bestseller";
				postData = "token=" + GlobalVariables.userProfile.filePath;
			} else if (tabid == "publisher") {
				url = "https://www.mebmarket.com/mobile/index.php?action=ListPublisher";
				postData = "token=" + GlobalVariables.userProfile.filePath;
			} else {
				// An unknown tab tag loads the store index with the default body from above.
				url = "https://www.mebmarket.com/mobile/index.php";
			}
			
			// Progress is shown on the parent's window because the progress bar belongs to the
			// hosting TabActivity.
			tabAct.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
			
			web.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					tabAct.setTitle("Loading...");
					// The window progress range runs from 0 to 10000, so WebView progress 45
					// becomes 4500.
					tabAct.setProgress(progress * 100);
					if (progress == 100) {
						tabAct.setTitle(AppConfig.appName);
						if (spinner != null) {
							spinner.setVisibility(View.GONE);
						}
					}
					
					String tabid = tabAct.getTabHost().getCurrentTabTag();
				}
			});
			
			// Legacy builds show the header row only in the tab-hosted case.
			if (AppConfig.isOneLegacy) {
				settingHeaderLayout.setVisibility(View.VISIBLE);
			}
			
		} else if (null != getIntent().getStringExtra("url")) {
			GlobalVariables.stubHookO();
			web.setScrollContainer(true);
			web.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					activity.setTitle("Loading...");
					activity.setProgress(progress * 100);
					if (progress == 100) {
						// At 100 percent the title is chosen from the address that started the
						// activity, not from the page now shown.
						String targetURL = getIntent().getStringExtra("url");
						if ("https://secure.chulabook.com/e-book/Register_app_ebook.php".equals(targetURL) ||
								"https://www.naiin.com/naiinpann/member-registration".equals(targetURL)) {
							activity.setTitle("Create User Account");
						} else if ("https://secure.chulabook.com/e-book/EditProfile_app_ebook.php".equals(targetURL) ||
								targetURL.startsWith("https://www.naiin.com/naiinpann/member-edit-profile")) {
							activity.setTitle("Edit User Profile");
						} else if ("https://secure.chulabook.com/e-book/ChangePass.php".equals(targetURL) ||
								targetURL.startsWith("https://www.naiin.com/naiinpann/member-change-password")) {
							activity.setTitle("Change Password");
						} else if (AppConfig.contactUrl.equals(targetURL) ||
								AppConfig.contactTabletUrl.equals(targetURL)){
							activity.setTitle("Contact Us");
						} else if (AppConfig.subscriptionUrl.equals(targetURL) ||
								AppConfig.subscriptionTabletUrl.equals(targetURL)){
							activity.setTitle("My Subscription");
						} else if (AppConfig.privilegeUrl.equals(targetURL)) {
							activity.setTitle("My Privilege");
						} else if (AppConfig.customerInfoUrl.equals(targetURL)) {
							activity.setTitle("My The 1");
						} else if (AppConfig.deviceListUrl.equals(targetURL)) {
							activity.setTitle("My Devices");
						} else if (AppConfig.orderHistoryUrl.equals(targetURL)) {
							activity.setTitle("My Order History");
						} else {
							activity.setTitle(AppConfig.appName);
						}
						if (spinner != null) {
							spinner.setVisibility(View.GONE);
						}
					}
				}
			});
			
			url = getIntent().getStringExtra("url");

			// Subscription pages append the token to the address, clear the view and cache, enable
			// zoom, load by GET and return at once. None of the later steps (post body, custom
			// clients, user agent, software layer, onCreateURL) apply to them.
			if (AppConfig.subscriptionUrl.equals(url) ||
					AppConfig.subscriptionTabletUrl.equals(url)) {
				url = url + GlobalVariables.userProfile.filePath;
				
				web.clearView();
				web.clearCache(true);

				web.getSettings().setBuiltInZoomControls(true);
				web.getSettings().setSupportZoom(true);
				web.getSettings().setLoadWithOverviewMode(true);
				web.getSettings().setUseWideViewPort(true);
				
				web.loadUrl(url);
				// A bare WebViewClient keeps link navigation inside this WebView instead of
				// handing it to another app.
				web.setWebViewClient(new WebViewClient() {
		        });
				
				return;
			} else if (AppConfig.privilegeUrl.equals(url)) {
				// The privilege page also gets the token appended, but falls through to be posted
				// with the default body.
				url = url + GlobalVariables.userProfile.filePath;
				
				web.clearView();
				web.clearCache(true);
			} else if (AppConfig.deviceListUrl.equals(url)) {
				// Unless the "isLogin" extra is true, the device list is posted with the
				// URL-encoded "username" and "password" extras.
				if (getIntent().getBooleanExtra("isLogin", false) == false) {
					// For Devices API
					if (!"nip".equals("nwe")) {
						postData = 
								"password=" + urlEncode(getIntent().getStringExtra("password")) +
								"&username=" + urlEncode(getIntent().getStringExtra("username"));
					} else {
						postData = "token=" + GlobalVariables.userProfile.filePath;
					}					
				}
			} else if ("https://secure.chulabook.com/e-book/Register_app_ebook.php".equals(url)) {
				// Registration keeps the default post data
			} else if ("https://secure.chulabook.com/e-book/EditProfile_app_ebook.php".equals(url)) {
				// For Edit User Profile
				postData = "token=" + GlobalVariables.userProfile.filePath;
			} else if ("https://secure.chulabook.com/e-book/ChangePass.php".equals(url)) {
				// For Change Password
				postData = "token=" + GlobalVariables.userProfile.filePath;
			} else if ("https://secure.chulabook.com/e-book/inc_sendpassword_app.asp".equals(url)) {
				// For Forget Password
				postData = "email=" + urlEncode(getIntent().getStringExtra("username"));
			} else if ("https://www.naiin.com/naiinpann/member-registration".equals(url)) {
				// Registration keeps the default post data
			} else if ("https://www.naiin.com/naiinpann/member-edit-profile".equals(url)) {
				// For Edit User Profile
				postData = "token=" + GlobalVariables.userProfile.filePath;
			} else if ("https://www.naiin.com/naiinpann/member-change-password".equals(url)) {
				// For Change Password
				postData = "token=" + GlobalVariables.userProfile.filePath;
			} else if ("https://www.naiin.com/naiinpann/member-forgot-password".equals(url)) {
				// For Forget Password
				postData = "email=" + urlEncode(getIntent().getStringExtra("username"));
			} else if (AppConfig.contactUrl.equals(url) ||
					AppConfig.contactTabletUrl.equals(url)) {
				// For Contact Us
				if (!GlobalVariables.isTablet(this)) {
					web.setInitialScale(getWindowManager().getDefaultDisplay().getWidth() * 100 / 320);
				}
				String strEmail = GlobalVariables.userProfile.sku;
				// The profile's sku can hold the literal string "null", which is sent as an empty
				// email.
				if (null == strEmail || "null".equals(strEmail)) {
					strEmail = "";
				}
				postData = 
						"email=" + strEmail +
						"&username=" + GlobalVariables.userProfile.getUserName() +
						"&device=" + Build.MODEL +
						"&appid=" + AppConfig.appCode +
						"&appplatform=AND&appver=" + versionName +
						"&istablet=" + String.valueOf(GlobalVariables.isTablet(activity));
			} else if (AppConfig.customerInfoUrl.equals(url)) {
				if (!GlobalVariables.isTablet(this)) {
					web.setInitialScale(getWindowManager().getDefaultDisplay().getWidth() * 100 / 320);
				} else {
					web.getSettings().setBuiltInZoomControls(true);
					web.getSettings().setSupportZoom(true);
					web.getSettings().setUseWideViewPort(true);
					web.getSettings().setDefaultZoom(ZoomDensity.FAR);
				}
				String strEmail = GlobalVariables.userProfile.sku;
				if (null != strEmail) {
					if ("null".equals(strEmail)) {
						strEmail = "";
					}
				}				
				// This body carries userProfile.url as customer_mobile_id next to the token and
				// device details.
				postData = 
						"token=" + GlobalVariables.userProfile.filePath +
						"&customer_mobile_id=" + GlobalVariables.userProfile.url +
						"&device=" + Build.MODEL +
						"&appid=" + AppConfig.appCode +
						"&appplatform=AND&appver=" + versionName +
						"&istablet=" + String.valueOf(GlobalVariables.isTablet(activity));
			} 
					
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
			// Example for the 322-px fit below: a 1080-px display gives 1080 × 100 / 322 = 335;
			// the privilege page uses 300 instead, giving 360.
			if (isAdjustInitialScaling) {
				if (AppConfig.privilegeUrl.equals(url)) {
					web.setInitialScale(getWindowManager().getDefaultDisplay().getWidth() * 100	/ 300);
				} else if (AppConfig.subscriptionUrl.equals(url) ||
						AppConfig.subscriptionTabletUrl.equals(url)) {
				} else {
					web.setInitialScale(getWindowManager().getDefaultDisplay().getWidth() * 100 / 322);
				}
			}
			// A desktop browser user agent is applied, only for pages opened through the "url"
			// extra.
			userAgentString = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.19 (KHTML, like Gecko) Chrome/0.2.153.1 Safari/525.19";
		} else {
			GlobalVariables.stubHookO();
			// A missing cart means the profile was not loaded; the vendor branches below
			// dereference getMyCart().items, so it is reloaded first.
			if (GlobalVariables.getMyCart() == null) {
				GlobalVariables.loadUserProfile(this);
			}
			paysbuyURL = getIntent().getStringExtra("paysbuyURL");
			
			url = paysbuyURL;
			// CUB posts indexed ids: two cart items with ids 11 and 12 produce
			// "&book_id_list[0]=11&book_id_list[1]=12", and the null concatenated at the end
			// becomes the text "null".
			if (AppConfig.vendorCode.equals("CUB")) {
				String bookIdList = "";
				for (int i=0; i<GlobalVariables.getMyCart().items.size(); i++) {
					bookIdList += "&book_id_list[" + i + "]=" + GlobalVariables.getMyCart().items.get(i).bookId;
				}
				
				GlobalVariables.stubHookO();
				postData = "token=" + GlobalVariables.userProfile.filePath + "&username=" + GlobalVariables.userProfile.getUserName()
						+ bookIdList + "&subs_package_id_list=" + null;
				GlobalVariables.stubHookO();
				
				url = "https://secure.chulabook.com/StartReqExtPayment.php";
			} else if (AppConfig.vendorCode.equals("NIP")) {
				String bookIdList = "";

				for (int i=0; i<GlobalVariables.getMyCart().items.size(); i++) {
					Book2 book = GlobalVariables.getMyCart().items.get(i);
					bookIdList += "&article_code[" + i + "]=" + book.articleCode;
					// The "#.00" pattern always gives two decimals and drops a leading zero: 35
					// becomes "35.00" and 0.5 becomes ".50".
					bookIdList += "&price["+ i + "]=" + new DecimalFormat("#.00").format(book.priceBaht);
				}
				
				postData = "token=" + GlobalVariables.userProfile.filePath + bookIdList;
				GlobalVariables.stubHookO();
				
				url = "https://www.naiin.com/shopping/check-out-naiinpann-android";
			} else if (AppConfig.vendorCode.equals("BS7")) {
				url = AppConfig.checkoutUrl;
				
				DecimalFormat df = new DecimalFormat("#.00");
				// The "amount" extra must be present and numeric, since Double.parseDouble throws
				// on null or bad text; "12.5" is reformatted to "12.50".
				postData = "method=" + getIntent().getStringExtra("method") +
						"&order_no=" + getIntent().getStringExtra("order_no") +
						"&ext_order_id=" + getIntent().getStringExtra("ext_order_id") + 
						"&email=" + GlobalVariables.userProfile.sku +
						"&amount=" + df.format(Double.parseDouble(getIntent().getStringExtra("amount"))) ;
				
				web.setInitialScale(getWindowManager().getDefaultDisplay().getWidth() * 100 / 320);
				
			} else if (url.equals(AppConfig.checkoutPageUrl)) {
				JSONObject jsonObjSend = new JSONObject();
				 
				JSONArray jsonArrBookIdList = new JSONArray();
				 
				try {
					jsonObjSend.put("token", GlobalVariables.userProfile.filePath);
					jsonObjSend.put("app_id", AppConfig.appCode);
					jsonObjSend.put("app_type_id", AppConfig.storeType);
					jsonObjSend.put("app_platform", "AND");
					jsonObjSend.put("app_ver", versionName);
					jsonObjSend.put("email", GlobalVariables.userProfile.sku);
					
					if (AppConfig.isOneLegacy) {
						// Legacy builds add customer_mobile_id; a pending T1C login request is
						// consumed here by clearing its flag.
						jsonObjSend.put("customer_mobile_id", GlobalVariables.userProfile.url);
						
						if (isReqeustingT1CLogin) {
							jsonObjSend.put("customer_mobile_id", GlobalVariables.userProfile.url);
							
							isReqeustingT1CLogin = false;
						}
					}
					
					for (int i=0; i<GlobalVariables.getMyCart().items.size(); i++) {
						JSONObject jsonObjBook = new JSONObject();
						
						Book2 book = GlobalVariables.getMyCart().items.get(i);
						
						// Each cart entry maps to an item_type and item_id: subscriptions use
						// subsId, bundles use itemId only when the object is a StoreBundleItem
						// (otherwise an empty object is added), and everything else uses bookId.
						if (book.buyAsSubs) {
							jsonObjBook.put("item_type", "subs");
							jsonObjBook.put("item_id", book.subsId);
						} else {
							if (book.buyAsBundle) {
								if (book instanceof StoreBundleItem) {
									StoreBundleItem storeBundle = (StoreBundleItem) book;
									
									jsonObjBook.put("item_type", "bundle");
									jsonObjBook.put("item_id", storeBundle.itemId);
								}
							} else {
								jsonObjBook.put("item_type", "book");
								jsonObjBook.put("item_id", book.bookId);
							}
						}
						 
						// Putting at index i keeps item_list in cart order.
						jsonArrBookIdList.put(i, jsonObjBook);
					}
					
					// The cart is cleared only after every item has been copied into the array, so
					// the request still carries the full order.
					if (getIntent().getBooleanExtra("is_clear_cart_after_load", false)) {
						GlobalVariables.getMyCart().clearCart();
					}
					
					jsonObjSend.put("item_list", jsonArrBookIdList);
				} catch (Exception e) {
					GlobalVariables.stubHookL();
					showAlertMessage(e.getMessage());
					this.finish();
				}
				
				// The whole JSON text is sent as the single data_json form field.
				postData = "data_json=" + jsonObjSend.toString();
				web.setInitialScale(getWindowManager().getDefaultDisplay().getWidth() * 100 / 320);
			}
			GlobalVariables.stubHookN();
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
			
			web.getSettings().setBuiltInZoomControls(true);
			web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			web.getSettings().setUseWideViewPort(true);
			web.getSettings().setDefaultZoom(ZoomDensity.FAR);
			web.setScrollContainer(true);
			
			// After a payment page loads, the title is set to a fixed Thai checkout caption.
			web.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					activity.setTitle("Loading...");
					activity.setProgress(progress * 100);
					if (progress == 100) {
						activity.setTitle("ขั้นตอนชำระเงิน");
						if (spinner != null) {
							spinner.setVisibility(View.GONE);
						}
					}
				}
			});
		}

		
		// Both client variants route URL overrides and page finishes to the same shared handlers;
		// they differ only in the stub hook calls.
		if (AppConfig.isOldSdk) {
			web.setWebViewClient(new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return onWebViewShouldOverrideUrlLoading(view, url);
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					String title = view.getTitle();
					GlobalVariables.stubHookN();
					GlobalVariables.stubHookN();
					onWebviewPageFinished(url, title);
				}
				
				// Load errors reach only stubHookN; no dialog is shown and the activity stays
				// open.
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					GlobalVariables.stubHookN();
				}
			});
		} else {
			web.setWebViewClient(new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					GlobalVariables.stubHookN();
					return onWebViewShouldOverrideUrlLoading(view, url);
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					String title = view.getTitle();
					GlobalVariables.stubHookN();
					GlobalVariables.stubHookN();
					onWebviewPageFinished(url, title);
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					GlobalVariables.stubHookN();
				}

			});
		}
		
		// Saved before loading so the BS7 handlers can tell the first page from later navigation.
		onCreateURL = url;
		
		if (null != userAgentString) {
			web.getSettings().setUserAgentString(userAgentString);
		}
		
		// From API 12 on, the WebView draws in a software layer.
		if (Build.VERSION.SDK_INT > 11) {
			web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// A non-null body is sent as a UTF-8 form POST to the address; without one the address is
		// fetched with GET.
		if (null != postData) {
			GlobalVariables.stubHookO();
			web.postUrl(url, EncodingUtils.getBytes(postData, "utf-8"));
		} else {
			web.loadUrl(url);
		}
	}

	/**
	 * Runs for every finished page and repeats the vendor checks of the override handlers, then
	 * adds title-based payment result checks. The checks run in order (CUB results, "-success" and
	 * credential URLs, BS7 result, then intent, upload, shelf sync and titles), and finish() does
	 * not stop later checks; only the fromStore path returns early.
	 */
	private void onWebviewPageFinished(String url, String title) {
		if (AppConfig.vendorCode.equals("CUB") 
				&& url.contains("?success=true")) {
			String msg = "Successful!";
			if (url.startsWith("https://secure.chulabook.com/e-book/ChangePass.php")) {
				msg = "Changing Password is successful!";
			} else if (url.startsWith("https://secure.chulabook.com/e-book/EditProfile_app_ebook.php")) {
				msg = "Profile updated.";
			} else if (url.startsWith("https://secure.chulabook.com/e-book/inc_sendpassword_app.asp")) {
				msg = "Your request for password has been sent. Please check your e-mail.";
			}
			showAlertMessage(msg);
			finish();
		} else if (AppConfig.vendorCode.equals("CUB")
				&& url.contains("?success=false")) {
			String msg = "Unsuccessful!";
			if (url.startsWith("https://secure.chulabook.com/e-book/inc_sendpassword_app.asp")) {
				msg = "Cannot found username. Please check your username.";
			}
			showAlertMessage(msg);
			finish();
		}
		
		if (url.endsWith("-success")) {
			String msg = "Successful!";
			if (url.startsWith("https://www.naiin.com/naiinpann/member-change-password")) {
				msg = "Changing Password is successful!";
			} else if (url.equals("https://www.naiin.com/naiinpann/member-edit-profile-success")) {
				msg = "Profile updated.";
			} else if (url.equals("https://www.naiin.com/naiinpann/member-forgot-password-success")) {
				msg = "Your request for password has been sent. Please check your e-mail.";
			}
			showAlertMessage(msg);
			finish();
		} else if (url.contains("username=") && url.contains("password=")) {
			String username = new String();
			String password = new String();
			
			// Example: "…?username=bob&amp;password=x1" gives "bob" (from the index of "username="
			// plus 9) and "x1" (after "&amp;password=", 14 chars). The plain "&password=" form
			// skips 10 chars; when neither separator follows "username=", both values stay empty.
			if (url.indexOf("&amp;password=") > url.indexOf("username=")) {
				username = url.substring(url.indexOf("username=") + 9, url.indexOf("&amp;password="));
				password = url.substring(url.indexOf("&amp;password=") + 14);
			} else if (url.indexOf("&password=") > url.indexOf("username=")) {
				username = url.substring(url.indexOf("username=") + 9, url.indexOf("&password="));
				password = url.substring(url.indexOf("&password=") + 10);
			}
			
			// Empty credentials finish the activity without setting a result.
			if (username.equals("") || password.equals("")) {
				GlobalVariables.stubHookQ();
				GlobalVariables.stubHookO();
				this.finish();
			} else if (getIntent().getBooleanExtra("fromStore", false)) {
				usernameFromReg = username;
				passwordFromReg = password;

				logout();
				return;
			} else {
				// Otherwise the credentials go back to the caller as RESULT_OK extras.
				Intent intent = new Intent();
				intent.putExtra("username", username);
				intent.putExtra("password", password);
				setResult(RESULT_OK, intent);
				
				this.finish();
			}
		}
		
		if ("BS7".equals(AppConfig.vendorCode)) {
			GlobalVariables.stubHookO();
			// Any page other than the first one gets zoom 100.
			if (!url.equals(onCreateURL)) {
				web.setInitialScale(100);
			}
			// Only "?success=true" reports success; every other return URL, including one without
			// a success parameter, reports failure with payment_success false.
			if (url.startsWith(AppConfig.payAllBackUrl)) {
				String msg = "Unsuccessful!";
				boolean success = false;
				if (url.contains("?success=true")) {
					msg = "Successful!";
					success = true;
				} else if (url.contains("?success=false")) {
					msg = "Unsuccessful!";
				}
				showAlertMessage(msg);
				
				Intent intent = new Intent();
				intent.putExtra("payment_success", success);
				setResult(RESULT_OK, intent);
				
				this.finish();
			}
		}
		
		if (url.startsWith("intent://")) {
			 Intent intent;
			try {
				// The parsed intent gets the BROWSABLE category and has its component and selector
				// cleared, so only activities that accept browsable intents can be chosen by its
				// action and data.
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				if (intent != null) {
		             intent.addCategory(Intent.CATEGORY_BROWSABLE);
		             intent.setComponent(null);
		             intent.setSelector(null);
		             startActivity(intent);
		         }
			} catch (URISyntaxException e) {
			} catch (ActivityNotFoundException e) {
				// No app can handle the intent, so the install prompt is offered instead.
				showLineNotInstallDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url.toLowerCase().contains("action=UploadIDCard".toLowerCase())) {
			// The ID card upload opens in another app; its result comes back through
			// onActivityResult, which reloads this page.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivityForResult(intent, REQUEST_CODE_OPEN_BROWSER_UPLOAD_VERIFY_AGE);
		} else {
			// A shelf-sync marker returns RESULT_OK and finishes, but the title checks below still
			// run.
			if (url.toLowerCase().contains("force_sync_myshelf=yes")) {
				this.setResult(RESULT_OK);
				this.finish();
			}
			
			if (title != null && title != "") {
				if (AppConfig.vendorCode.equals("CUB")) {
					if (url.contains("thanksession_success")) {
						showAlertDialogAndClearCart("Success buy book","The book(s) was added to your shelf.  การซื้อหนังสือเสร็จสิ้น ระบบได้เพิ่มหนังสือลงในชั้นหนังสือของคุณเรียบร้อยแล้ว");
					} else if (url.contains("thanksession_fail")) {
						showAlertDialog("Error buy book", "Your payment transaction was failure. ไม่สามารถซื้อหนังสือได้เนื่องจากเกิดข้อผิดพลาดในขั้นตอนการชำระเงิน");
					}
				} else { 
					// Title words are tested in order, so a title containing both "success" and
					// "pending" is treated as success; this branch compares case-sensitively.
					if (url.contains(AppConfig.serverHost + "/paysbuy_response.php")) {
						GlobalVariables.stubHookJ();
						if (title.contains("success")) {
							showAlertDialogAndClearCart("Success buy book","The book(s) was added to your shelf.  การซื้อหนังสือเสร็จสิ้น ระบบได้เพิ่มหนังสือลงในชั้นหนังสือของคุณเรียบร้อยแล้ว");
						} else if (title.contains("pending")) {
							showAlertDialogAndClearCart("Success create transaction", "    Please check your email and print the invoice to pay at counter service (7-11) \n\n"
									+ "    กรุณาตรวจสอบอีเมลของท่านและสั่งพิมพ์ใบชำระเงินเพื่อชำระค่าหนังสือที่เคาน์เตอร์เซอร์วิส (7-11).");
							} else if (title.contains("failure")) {
								showAlertDialog("Error buy book", "Your payment transaction was failure. ไม่สามารถซื้อหนังสือได้เนื่องจากเกิดข้อผิดพลาดในขั้นตอนการชำระเงิน");
							} else if (title.contains("error")) {
								showAlertDialog("Unknown error", "An error occurred in the transaction. เกิดข้อผิดพลาดระหว่างการชำระเงิน");
							}
					} else if (url.contains("mebmarket.com/paypal_feedback.php") ||
							url.contains("/pay_order_response.php") ||
							url.contains("/gateway_t1c_feedback.php") ||
							url.contains("/gateway_linepay_feedback.php")) {
						GlobalVariables.stubHookJ();
						// Here titles are lowercased first; a pending result clears the cart
						// without any dialog.
						if (title.toLowerCase().contains("success")) {
							showAlertDialogAndClearCart("Success buy book","The book(s) was added to your shelf.  การซื้อหนังสือเสร็จสิ้น ระบบได้เพิ่มหนังสือลงในชั้นหนังสือของคุณเรียบร้อยแล้ว");
						} else if (title.toLowerCase().contains("pending")) {
							GlobalVariables.getMyCart().clearCart();
						} else if (title.toLowerCase().contains("failure")) {
							showAlertDialog("Error buy book", "Your payment transaction was failure. ไม่สามารถซื้อหนังสือได้เนื่องจากเกิดข้อผิดพลาดในขั้นตอนการชำระเงิน");
						}
					} else if (url.contains("/Page.php?action=OwnpayResponse")) {
						if (title.contains("success")) {
									// Passing false keeps the user on this screen after the cart
									// is cleared instead of opening the shelf.
									showAlertDialogAndClearCart("Success create transaction", "เพื่อให้การสั่งซื้อสมบูรณ์ กรุณาโอนเงิน ภายในวันที่กำหนด", false);
						} else if (title.contains("failure")) {
							showAlertDialog("Error buy book", "Your payment transaction was failure. ไม่สามารถซื้อหนังสือได้เนื่องจากเกิดข้อผิดพลาดในขั้นตอนการชำระเงิน");
						} else if (title.contains("error")) {
							showAlertDialog("Unknown error", "An error occurred in the transaction. เกิดข้อผิดพลาดระหว่างการชำระเงิน");
						}
					} else if (url.contains("/Page.php?action=goLoginT1C")) {
						if (title.toLowerCase().contains("login the 1 card")) {
							// The flag set after the dialog makes the next checkout JSON build
							// consume the pending T1C login.
							showRequestTheOneLoginDialog(this);
							
							isReqeustingT1CLogin = true;
						}
					}
				}
			}
		}
	}
	
	/**
	 * @return false if load original URL
	 */
	private boolean onWebViewShouldOverrideUrlLoading(WebView view, String url) {
		// True means this handler dealt with the URL and the WebView must not load it; false lets
		// the WebView load it.
		boolean result = false;
		
		GlobalVariables.stubHookO();
		
		if (url.startsWith("intent://")) {
			 Intent intent;
			try {
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				if (intent != null) {
		             intent.addCategory(Intent.CATEGORY_BROWSABLE);
		             intent.setComponent(null);
		             intent.setSelector(null);
		             startActivity(intent);
		             result = true;
		         }
			} catch (URISyntaxException e) {
			} catch (ActivityNotFoundException e) {
				showLineNotInstallDialog();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url.toLowerCase().contains("action=UploadIDCard".toLowerCase())) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivityForResult(intent, REQUEST_CODE_OPEN_BROWSER_UPLOAD_VERIFY_AGE);
			result = true;
		} else {

			// A shelf-sync marker finishes the activity but still falls through to the vendor
			// check below.
			if (url.toLowerCase().contains("force_sync_myshelf=yes")) {
				this.setResult(RESULT_OK);
				this.finish();
			}

			// Only CUB, NIP and BS7 have their own handlers; every other vendor code lets the
			// WebView load the URL.
			if ("CUB".equals(AppConfig.vendorCode)) {
				result = shouldOverrideUrlLoading_CUB(view, url);
			} else if ("NIP".equals(AppConfig.vendorCode)) {
				result = shouldOverrideUrlLoading_NIP(view, url);
			} else if ("BS7".equals(AppConfig.vendorCode)) {
				result = shouldOverrideUrlLoading_payAtAll(view, url);
			} else {
				GlobalVariables.stubHookQ();
				result = false;
			} 
		}
		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the payment request code, the returned extras are only walked key by key and the
		// page is not reloaded.
		if (requestCode == REQUEST_CODE_LINE_PAYMENT) {
			GlobalVariables.stubHookI();
			
			if (data != null) {
				if (data.getExtras() != null) {
					Set<String> keys = data.getExtras().keySet();
					Iterator<String> iterator = keys.iterator();
					while (iterator.hasNext()) {
						iterator.next();
						GlobalVariables.stubHookN();
					}
				}
			}
		} else if (requestCode == REQUEST_CODE_T1C_LOGIN || requestCode == REQUEST_CODE_OPEN_BROWSER_UPLOAD_VERIFY_AGE) {
			loadWebView();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void logout() {
		GlobalVariables.stubHookN();
		
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("Internet connection appears to be offline \n" 
						+ "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			} else {
				showAlertMessage("No internet connection detected. Cannot log out");
			}
			return;
		}
		
		// The loading dialog is shown only in portrait and other non-landscape orientations.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) { 
			showLoadingDialog("Logout", "Signing out...", true, false);
		}

		JSONObject jsonObjSent = new JSONObject();
		
		try {
			jsonObjSent.put("token", GlobalVariables.userProfile.filePath);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		HttpRequestTask httpRequestTask = new HttpRequestTask("userLogout", "Users", "userLogout", jsonObjSent, this, false);
		httpRequestTask.execute(MEB_SECURE_API_URL);
	}
	
	/**
	 * Parses the common status object, then dispatches on the request tag: userLogout, any tag
	 * starting with userLoginStart, and any tag starting with getUserInfo. Tags that match none of
	 * these only reach the superclass.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(String method,
			String responseString) {
		
		JSONObject jsonObjRecv = null;
		JSONObject statusObj = null;
		
		Boolean success = false;
		String message = "";
		
		Boolean isError = false;
		
		// The loading dialog is dismissed first, whatever the reply holds.
		dismissLoadingDialog();
		
		// A null or empty reply, or a JSON parse error, leaves success false and message empty, so
		// each branch below takes its failure path.
		if (responseString != null && responseString != "") {
			try {	
				jsonObjRecv = new JSONObject(responseString);
				
				LogD(TAG, "jsonObjRecv = " + jsonObjRecv.toString());

				statusObj = jsonObjRecv.getJSONObject("status");
				if (statusObj == null) {
					showAlertMessage("No internet connection. Cannot connect to server.");
				}	
				message = statusObj.getString("message");
				// The status "success" value must be a JSON boolean; any other type makes this
				// cast throw.
				success = (Boolean) statusObj.get("success");
				
				LogD(TAG, "success = " + success);
				LogD(TAG, "message = " + message);
				
				LogD("Check", "Default case of result" + jsonObjRecv.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				isError = true;
			}
		}
		
		if (method.equals("userLogout")) {

			// The session held by FacebookManager is cleared whether or not the logout succeeded.
			FacebookManager.clearAndRemoveActiveSession();
			
			if (success) {
				// Without saved credentials this is a plain logout: the user's enc_token and
				// device_token are emptied, the note is cleared and ActivityCompat21.a.a is
				// called.
				if (usernameFromReg == null || passwordFromReg == null) {
					GlobalVariables.stubHookO();
					
					SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
					db.execSQL("UPDATE " + "users" + " SET enc_token = \"\" , device_token = \"\" WHERE user_name = ?;",
							new Object[] { GlobalVariables.userProfile.getUserName() });
					db.close();
					
					GlobalVariables.userProfile.setNote("");
					
					ActivityCompat21.a.a(this, false);
					
					GlobalVariables.stubHookO();
				} else {
					// With saved credentials the same clearing is done, then a login with the new
					// account starts at once.
					SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
					db.execSQL("UPDATE " + "users" + " SET enc_token = \"\" , device_token = \"\" WHERE user_name = ?;",
							new Object[] { GlobalVariables.userProfile.getUserName() });
					db.close();
					
					GlobalVariables.userProfile.setNote("");
					
					// Log in with new account
					ActivityCompat21.a.a(this, false);
					GlobalVariables.stubHookO();
					
					showLoadingDialog(AppConfig.appName, "Logging in...Please wait.", true, false);
					
					doUserLogin(usernameFromReg, passwordFromReg);
				}
			} else {
				// logout failed
				showAlertDialog("Logout Fail", message);
			}
			// Returning here skips the superclass callback for logout replies.
			return;
		} else if (method.startsWith("userLoginStart")) {
			// Cleared so that doUserLogin, which returns early while this flag is set, can run
			// again.
			waitingForLogin = false;
			
			String token = null;
			String encToken = null;
			
			// Only logins started from saved credentials continue here; anything else is treated
			// as a failed login.
			if (success && usernameFromReg != null) {
				JSONObject dataJO = null;
				try {
					dataJO = jsonObjRecv.getJSONObject("data");
					token = dataJO.getString("token");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The T1C login keeps customer_mobile_id in userProfile.url and the token in
				// filePath and writes no database row in this step.
				if (method.equals("userLoginStartMebAndT1C")) {
					customer_mobile_id = dataJO.optString("customer_mobile_id", null);
					GlobalVariables.userProfile.url = customer_mobile_id;
					GlobalVariables.userProfile.filePath = token;
					
					GlobalVariables.stubHookI();
				} else {
					// The lowercased user name is upserted: an existing row gets the new
					// enc_token, otherwise a new row with name and enc_token is inserted.
					String username = usernameFromReg;
					username = username.toLowerCase();
					LogD(TAG, "check username = " + username);
					GlobalVariables.userProfile.setUserName(username);
					GlobalVariables.userProfile.filePath = token;
					
					// encrypt token and save to sqlite
					encToken = ActivityCompat21.a.c(token);
					
					SQLiteDatabase dbIn = GlobalVariables.dbHelper.getReadableDatabase();
					String[] WHERE_PARAMS = { username };
					Cursor cursor = dbIn.rawQuery("SELECT * FROM " + "users" + " WHERE user_name = ?", WHERE_PARAMS);
					if (cursor.moveToFirst()) {
						LogD(TAG, "rows = " + cursor.getCount());
						cursor.close();
						dbIn.close();
						
						SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
						db.execSQL("UPDATE " + "users" + " SET enc_token = ? WHERE user_name = ?;", new Object[] { encToken, username });
						db.close();
					} else {
						cursor.close();
						dbIn.close();
						LogD(TAG, "username not found");
						
						SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
						db.execSQL("INSERT INTO " + "users" + " (user_name,enc_token) VALUES (?,?)", new Object[] { username, encToken });
						db.close();
					}
				}

				// get user info
				JSONObject jsonObjSent = new JSONObject();
				
				try {
					jsonObjSent.put("token", token);
					GlobalVariables.stubHookO();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String getUserInfoMethodName = "getUserInfo";
				if ("one".equals("nwe")) {
					getUserInfoMethodName = "getUserInfoOne";
				}
				// The reply comes back tagged with getUserInfoMethodName and is handled by the
				// getUserInfo branch below.
				HttpRequestTask httpRequestTask = new HttpRequestTask(getUserInfoMethodName, "Users", "getUserInfo", jsonObjSent, this, false);
				httpRequestTask.execute(MEB_SECURE_API_URL);
			} else {
				// login failed
				dismissLoadingDialog();
				
				if (responseString == null || responseString == "") {
					// no json response
					showAlertDialog("Login Failed!", "Fail to login : cannot connect server");
				} else {
					if ("one".equals("nwe")) {
						String msg = "Unknown error, please try again later";
						int code = 99;
						if (null != statusObj) {
							code = statusObj.optInt("code", 99);
							msg = statusObj.optString("description", msg);
						}
						
						if (code == 10) {
							try {
								JSONObject dataJO = jsonObjRecv.getJSONObject("data");
								String customermobile_id = dataJO.optString("customer_mobile_id");
								String firstname_th = dataJO.optString("firstname_th");
								String lastname_th = dataJO.optString("lastname_th");
								String firstname_en = dataJO.optString("firstname_en");
								String lastname_en = dataJO.optString("lastname_en");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (GlobalVariables.getEffectiveLanguageMode() == 0) {
							showAlertDialog("ลงชื่อเข้าใช้งานล้มเหลว!", msg);
						} else {
							showAlertDialog("Login Failed!", "Fail to login : " + msg);
						}
					} else {
						String msg = "unknown error, please try again later";
						
						// Known server error codes are turned into short messages; any other
						// non-empty message other than "null" is shown as sent.
						if (message.contains("USERUserLoginIncorrectUsernameOrPassword")) {
							msg = "incorrect username or password";						
						} else if (message.contains("USERUserLoginStartDataPasswordError") ||
								message.contains("USERUserLoginStartDataHashPasswordError")) {
							msg = "incorrect password";
						} else {
							if (message != null) {
								if (!"".equals(message) && !"null".equals(message)) {
									msg = message;
								}
							}
						}
						
						showAlertDialog("Login Failed!", "Fail to login : " + msg);
					}
				}
			}
		} else if (method.startsWith("getUserInfo")) {
			// Each getString throws when its key is missing; the catch below then skips the
			// profile update, but the activity still finishes.
			if (success) {
				try {
					String userType;

						JSONObject dataJO = jsonObjRecv.getJSONObject("data");
						String userIdStr = dataJO.getString("user_id");
						if (userIdStr == null) {
							userIdStr = "0";
						}
						userType = dataJO.getString("user_type");
						if (userType == null) {
							userType = "1";
						}
						String username = dataJO.getString("username");
						if (username == null) {
							username = "unknown";
						}
						username = username.toLowerCase();
						String display_name = dataJO.getString("display_name");
						if (display_name == null) {
							display_name = "unknown";
						}
						String firstname = dataJO.getString("user_firstname");
						if (firstname == null) {
							firstname = "firstname";
						}
						String lastname = dataJO.getString("user_lastname");
						if (lastname == null) {
							lastname = "lastname";
						}
						
						String genderStr = dataJO.getString("user_gender");
						int gender = 1;
						// Gender defaults to 1 when the server sends the text "null"; any other
						// value must parse as an int.
						if (genderStr != null && !"null".equals(genderStr)) {
							LogD(TAG, "genderStr = " + genderStr);
							gender = Integer.parseInt(genderStr);
						}
						
						String birthday = dataJO.getString("user_birthday");
						if (birthday == null) {
							birthday = "1970-01-01";
						}
						String email = dataJO.getString("email");
						if (email == null) {
							email = "email";
						}
						
						boolean isFacebookMatched = false;
						
						// Only the exact value "yes" marks the account as matched.
						String facebook_id = dataJO.optString("facebook_id", "no");
						if (facebook_id.equals("yes")) {
							isFacebookMatched = true;
						}
						
						LogD(TAG, "userIdStr = " + userIdStr);
						String enc_user_id = "";
						// Old SDK builds store Crypto.encrypt output; others store Base64 with the
						// DEFAULT flag, so user id "42" becomes "NDI=" followed by a newline.
						if (AppConfig.isOldSdk) {
							try {
								enc_user_id = Crypto.encrypt(userIdStr.getBytes());
							} catch (IOException e) {
								enc_user_id = "";
								e.printStackTrace();
							}
						} else {
							enc_user_id = Base64.encodeToString(userIdStr.getBytes(), Base64.DEFAULT);
						}
						LogD(TAG, "encUserId = " + enc_user_id);
						
						
						// The optional columns and their bind values are appended in the same
						// order as the placeholders. With both present, the update becomes "UPDATE
						// users SET enc_token = ?, the_one_email = ?, the_one_customer_mobile_id =
						// ? WHERE user_name = ?;" with four arguments.
						if (method.startsWith("getUserInfoOne")) {
							String the_one_email = dataJO.optString("t1c_email", null);
							
							GlobalVariables.userProfile.setUserName(username);
							GlobalVariables.userProfile.author = the_one_email;

							String encToken = ActivityCompat21.a.c(GlobalVariables.userProfile.filePath);
							String selectQuery = "SELECT * FROM " + "users" + " WHERE user_name = ?";
							SQLiteDatabase dbIn = GlobalVariables.dbHelper.getReadableDatabase();
							String[] WHERE_PARAMS = { username };
							Cursor cursor = dbIn.rawQuery(selectQuery, WHERE_PARAMS);
							String query = null;
							List<Object> bindArgs = new ArrayList<Object>();
							if (cursor.moveToFirst()) {
								LogD(TAG, "rows = " + cursor.getCount());
								
								query = "UPDATE " + "users" + " SET enc_token = ?";
								bindArgs.add(encToken);
								
								if (the_one_email != null && !"null".equalsIgnoreCase(the_one_email)) {
									query += ", the_one_email = ?";
									bindArgs.add(the_one_email);
								}
								if (customer_mobile_id != null) {
									query += ", the_one_customer_mobile_id = ?";
									bindArgs.add(customer_mobile_id);
								}
								
								query += " WHERE user_name = ?;";
								bindArgs.add(username);
							} else {
								LogD(TAG, "username not found");
								
								query = "INSERT INTO " + "users" + " (user_name,enc_token";
								
								if (the_one_email != null && !"null".equalsIgnoreCase(the_one_email)) {
									query += ",the_one_email";
								}
								if (customer_mobile_id != null) {
									query += ",the_one_customer_mobile_id";
								}
								
								query += ") VALUES (?,?";
								bindArgs.add(username);
								bindArgs.add(encToken);
								
								if (the_one_email != null && !"null".equalsIgnoreCase(the_one_email)) {
									query += ",?";
									bindArgs.add(the_one_email);
								}
								if (customer_mobile_id != null) {
									query += ",?";
									bindArgs.add(customer_mobile_id);
								}
								
								query += ")";
							}
							
							cursor.close();
							dbIn.close();
							
							SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
							db.execSQL(query, bindArgs.toArray());
							db.close();
						}
						
						SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
						
						ContentValues cv = new ContentValues();
						
						cv.put("enc_user_id", enc_user_id);
						cv.put("firstname", firstname);
						cv.put("lastname", lastname);
						cv.put("display_name", display_name);
						cv.put("gender", gender);
						cv.put("email", email);
						cv.put("birthday", birthday);
						cv.put("isFacebookMatched", isFacebookMatched ? "1" : "0");
						cv.put("userType", userType);
						
						String whereClause = "user_name" + "=?";
						String[] whereArgs = { username.toLowerCase() };
						
						// The row must already exist, normally from the login upsert; otherwise
						// rowAffected is 0 and nothing is stored.
						int rowAffected = db.update("users", cv, whereClause, whereArgs);
						LogD(TAG, "rowAffected = " + rowAffected);
						db.close();
						
						GlobalVariables.ensureUserProfile();
						
						SQLiteDatabase dbIndd = GlobalVariables.dbHelper.getReadableDatabase();
						// The first row with a non-empty enc_token supplies useRightHand and
						// colorMode to the profile; moveToNext runs only for rows that are
						// skipped.
						Cursor c = dbIndd.rawQuery("SELECT * FROM " + "users", null);
						if (c.moveToFirst()) {
							for (int i=0; i<c.getCount(); i++) {
								String searchRes = c.getString(c.getColumnIndex("enc_token"));
								if (searchRes != null) {
									if (searchRes.length() != 0) {
										LogD(TAG, "rows = " + c.getCount());
										
										String fi00 = c.getString(c.getColumnIndex("user_name"));
										fi00 += ","+ c.getString(c.getColumnIndex("enc_user_id"));
										fi00 += "," + c.getString(c.getColumnIndex("enc_token"));
										fi00 += ",fstname=" + c.getString(c.getColumnIndex("firstname"));
										fi00 += ",last=" + c.getString(c.getColumnIndex("lastname"));
										LogD(TAG, "FOO = " + fi00);
										
										int useRightHand = c.getInt(c.getColumnIndex("useRightHand"));
										int orientLock = c.getInt(c.getColumnIndex("orientLock"));
										String colorMode = c.getString(c.getColumnIndex("colorMode"));
										GlobalVariables.userProfile.order = useRightHand;
										GlobalVariables.userProfile.mode = colorMode;
										break;
									}
								}
								
								c.moveToNext();
							}
						}
						c.close();
						dbIndd.close();
					
						// A different user id clears the cart and the book list, so the previous
						// user's items are not kept.
						if (!userIdStr.equals(GlobalVariables.userProfile.userId)) {
							GlobalVariables.clearCartAndBooks();
						}
					
						GlobalVariables.userProfile.userId = userIdStr;
						GlobalVariables.userProfile.setUserName(username);
						GlobalVariables.userProfile.coverPath = firstname;
						GlobalVariables.userProfile.description = lastname;
						GlobalVariables.userProfile.category = gender;
						GlobalVariables.userProfile.displayName = display_name;
						GlobalVariables.userProfile.thumbnail = birthday;
						GlobalVariables.userProfile.sku = email;
						GlobalVariables.userProfile.purchased = isFacebookMatched;
						// user_type must be numeric, or parseInt throws.
						GlobalVariables.userProfile.pageCount = Integer.parseInt(userType);
						
						dismissLoadingDialog();
						
						if (GlobalVariables.userProfile != null) {
							// A name starting with "mebuser-" marks a guest-style account and
							// shows a dialog whose OK closes the screen.
							if (GlobalVariables.userProfile.getUserName().startsWith("mebuser-")) {
								GlobalVariables.isMebUser = true;
								showAlertDialog("Add Book Failed", "cannot add book to cart without login.");
							} else {
								GlobalVariables.isMebUser = false;
							}
						} else {
							showAlertDialog("Login Failed!", "Cannot get user info");
						}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				dismissLoadingDialog();
				
				if (jsonObjRecv == null) {
					showAlertDialog("Connection Error!", "There is a connection error. Cannot connect server");
				} else {
					showAlertDialog("Login Failed!", "Fail to login : " + message);
				}
			}
			
			// The activity finishes after every user-info reply, whether it succeeded or failed.
			this.finish();
		}
		super.getASKAsyncTaskFinishedResponseString(method, responseString);
	}
	
	@Override
	public void doUserLogin(String username, String password) {
		// Returns without sending anything while a login is already pending.
		if (waitingForLogin) {
			return;
		}
		GlobalVariables.stubHookN();
		
		GlobalVariables.deviceUuid = GlobalVariables.getDeviceUuid(this);
		
		// The device id is sent as the MD5 hex of the device UUID text.
		MD5 aObjStrHasher = new MD5();
		
		try {
			aObjStrHasher.Update(GlobalVariables.deviceUuid.toString(), null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String encDeviceUuid = aObjStrHasher.asHex();
		LogD(TAG, "encDeviceUuid = " + encDeviceUuid);
		
		String deviceName = Build.MODEL;
		LogD(TAG, "deviceName = " + deviceName);
		
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		JSONObject jsonObjSent = new JSONObject();
		try {
			String hashPassword = GlobalVariables.md5Hex(password);
			
			jsonObjSent.put("device_id", encDeviceUuid);
			jsonObjSent.put("device_name", deviceName);
			jsonObjSent.put("username", username);
			
			// && binds tighter than ||, so the plain password is sent only for NIP accounts whose
			// name lacks the "mebuser-" prefix; all others send the MD5 hash.
			if ("NIP".equals(AppConfig.vendorCode) && !username.startsWith("mebuser-") 
					|| "one".equals("nwe")) {
				jsonObjSent.put("password", password);
			} else {
				jsonObjSent.put("hash_password", hashPassword);
			}
			
			jsonObjSent.put("app_id", AppConfig.appCode);
			jsonObjSent.put("app_type_id", AppConfig.storeType);
			jsonObjSent.put("app_ver", "" + versionName);
			jsonObjSent.put("app_platform", "AND");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String method = "userLoginStartWithHashPassword";
		String tableName = "Users";
		String modelName = "userLoginStartWithHashPassword";
		
		// Choosing the request tag also chooses which branch of the reply handler runs; the legacy
		// T1C login adds the Crypto.encrypt output under "password" as well.
		if ("NIP".equals(AppConfig.vendorCode) && !username.startsWith("mebuser-")) {
			method = "userRemoteLoginStart";
			tableName = "Users";
			modelName = "userRemoteLoginStart";
		} else if (AppConfig.isOneLegacy) {
			method = "userLoginStartMebAndT1C";
			tableName = "T1C";
			modelName = "userLoginStartMebAndT1C";
			
			try {
				jsonObjSent.put("password", Crypto.encrypt(password.getBytes()));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		HttpRequestTask httpRequestTask = new HttpRequestTask(method, tableName, modelName, jsonObjSent, this, false);
		httpRequestTask.execute(MEB_SECURE_API_URL);
	}
	
	/**
	 * Success or failure URLs show a message, finish and return true. A credentials URL (only the
	 * "&password=" form) returns them to the caller but still returns false, so the WebView loads
	 * it.
	 */
	public boolean shouldOverrideUrlLoading_CUB(WebView view, String url) {
		GlobalVariables.stubHookN();
		
		if (url.contains("?success=true")) {
			String msg = "Successful!";
			if (url.startsWith("https://secure.chulabook.com/e-book/ChangePass.php")) {
				msg = "Changing Password is successful!";
			} else if (url.startsWith("https://secure.chulabook.com/e-book/EditProfile_app_ebook.php")) {
				msg = "Profile updated.";
			} else if (url.startsWith("https://secure.chulabook.com/e-book/inc_sendpassword_app.asp")) {
				msg = "Your request for password has been sent. Please check your e-mail.";
			}
			showAlertMessage(msg);
			finish();
			return true;
		} else if (url.contains("?success=false")) {
			String msg = "Unsuccessful!";
			if (url.startsWith("https://secure.chulabook.com/e-book/inc_sendpassword_app.asp")) {
				msg = "Cannot found username. Please check your username.";
			}
			showAlertMessage(msg);
			finish();
			return true;
		} else if (url.contains("username=") && url.contains("password=")) {
			String username = new String();
			String password = new String();
			
			// Example: "…?username=amy&password=pw" gives "amy" and "pw"; with the separator
			// missing or placed before "username=", both stay empty and only the stub hook runs.
			if (url.indexOf("&password=") > url.indexOf("username=")) {
				username = url.substring(url.indexOf("username=") + 9, url.indexOf("&password="));
				password = url.substring(url.indexOf("&password=") + 10);
			}
			
			if (username.equals("") || password.equals("")) {
				GlobalVariables.stubHookQ();
			} else {
				Intent intent = new Intent();
				intent.putExtra("username", username);
				intent.putExtra("password", password);
				setResult(RESULT_OK, intent);
				
				finish();
			}
		} else {
			GlobalVariables.stubHookQ();
		}
		return false;
	}
	
	public boolean shouldOverrideUrlLoading_NIP(WebView view, String url) {
		GlobalVariables.stubHookN();
		
		boolean result = false;
		
		// Any URL ending in "-success" finishes with a message; only exact addresses pick the
		// edit-profile and forgot-password texts.
		if (url.endsWith("-success")) {
			String msg = "Successful!";
			if (url.startsWith("https://www.naiin.com/naiinpann/member-change-password")) {
				msg = "Changing Password is successful!";
			} else if (url.equals("https://www.naiin.com/naiinpann/member-edit-profile-success")) {
				msg = "Profile updated.";
			} else if (url.equals("https://www.naiin.com/naiinpann/member-forgot-password-success")) {
				msg = "Your request for password has been sent. Please check your e-mail.";
			}
			showAlertMessage(msg);
			finish();
			result = true;
		} else if (url.contains("username=") && url.contains("password=")) {
			String username = new String();
			String password = new String();
			
			if (url.indexOf("&amp;password=") > url.indexOf("username=")) {
				username = url.substring(url.indexOf("username=") + 9, url.indexOf("&amp;password="));
				password = url.substring(url.indexOf("&amp;password=") + 14);
			} else if (url.indexOf("&password=") > url.indexOf("username=")) {
				username = url.substring(url.indexOf("username=") + 9, url.indexOf("&password="));
				password = url.substring(url.indexOf("&password=") + 10);
			}
			
			if (username.equals("") || password.equals("")) {
				GlobalVariables.stubHookQ();
				GlobalVariables.stubHookO();
				this.finish();
			} else if (getIntent().getBooleanExtra("fromStore", false)) {
				usernameFromReg = username;
				passwordFromReg = password;

				logout();
			} else {
				Intent intent = new Intent();
				intent.putExtra("username", username);
				intent.putExtra("password", password);
				setResult(RESULT_OK, intent);
				
				this.finish();
			}
			
			// Credential URLs are always consumed, even when they were empty and the activity just
			// finished.
			result = true;
		} else {
			GlobalVariables.stubHookN();
		}
		
		return result;
	}
	
	public boolean shouldOverrideUrlLoading_payAtAll(WebView view, String url) {
		GlobalVariables.stubHookO();
		boolean result = true;
		// Every intercepted address other than the first one resets zoom to 100.
		if (!url.equals(onCreateURL)) {
			web.setInitialScale(100);
		}
		// Only the configured return address is consumed; success needs "?success=true", and every
		// other case reports payment_success false.
		if (url.startsWith(AppConfig.payAllBackUrl)) {
			String msg = "Unsuccessful!";
			boolean success = false;
			if (url.contains("?success=true")) {
				msg = "Successful!";
				success = true;
			} else if (url.contains("?success=false")) {
				msg = "Unsuccessful!";
			}
			showAlertMessage(msg);
			
			Intent intent = new Intent();
			intent.putExtra("payment_success", success);
			setResult(RESULT_OK, intent);
			
			this.finish();
		} else {
			result = false;
			GlobalVariables.stubHookQ();
		}
		return result;
	}
	
	/**
	 * Null passes through as null; for example "a b&c" becomes "a+b%26c".
	 */
	private static String urlEncode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Cannot happen for UTF-8 in practice; the raw value is returned instead.
			return value;
		}
	}
	
	/**
	 * Opens the main tab screen; used after a successful purchase dialog.
	 */
	public void changeViewToMyBook() {
		Intent intentMyBook = new Intent(getApplicationContext(),
				MainTabViewActivity.class);
		startActivity(intentMyBook);
	}
	
	@Override
	public AlertDialog showAlertDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(R.drawable.ic_meb);
		builder.setMessage(msg);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		return builder.show();
	}

	/**
	 * Defaults to opening the shelf after the cart is cleared.
	 */
	public void showAlertDialogAndClearCart(String title, String msg) {
		showAlertDialogAndClearCart(title, msg, true);
	}
	
	public void showAlertDialogAndClearCart(String title, String msg, final boolean navigateToMyBook) {
		// Reloads the profile when the cart is missing, because the OK handler clears it.
		if (GlobalVariables.getMyCart() == null) {
			GlobalVariables.loadUserProfile(this);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(R.drawable.ic_meb);
		builder.setMessage(msg);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The cart is cleared only when the user taps OK, not when the dialog opens.
				GlobalVariables.getMyCart().clearCart();
				if (navigateToMyBook) {
					changeViewToMyBook();
				}
			}
		});
		builder.show();
	}
	
	protected void showLineNotInstallDialog() {
		final WebViewClientActivity activity = this;
		showAlertDialog(ActivityCompat21.a.b(R.string.line_not_install_title)
				, ActivityCompat21.a.b(R.string.line_not_install_msg)
				, ActivityCompat21.a.b(R.string.dialog_install)
				, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
				    		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "jp.naver.line.android")));
				    	} catch (android.content.ActivityNotFoundException anfe) {
				    		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "jp.naver.line.android")));
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
					}
				}
				, null
				, null
				, ActivityCompat21.a.b(R.string.dialog_cancel)
				, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.loadWebView();
					}
				});
	}
	
	/**
	 * Returns the DATA column for a media content URI. It expects the query to return a cursor
	 * with at least one row, and the finally block closes the cursor on every path.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
	     Cursor cursor = null;
	     try { 
	          String[] proj = { MediaStore.Images.Media.DATA };
	          cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	          int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	          cursor.moveToFirst();
	          return cursor.getString(column_index);
	     } finally {
	          if (cursor != null) {
	               cursor.close();
	          }
	     }
	}
}
