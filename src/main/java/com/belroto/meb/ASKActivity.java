/*
 * Base activity for the store screens. It keeps a paused flag that gates toasts, dialogs and
 * server replies, and it sends API calls by building a JSON body and passing it to HttpRequestTask
 * with this activity and a key string. getASKAsyncTaskFinishedResponseString dispatches on those
 * same key strings by prefix, writing parsed results into GlobalVariables or chaining a follow-up
 * request, so a sender's key and the dispatcher's prefix must change together. callMultipleRequest
 * sends several ApiRequests as one call and feeds each sub-reply back into the same dispatcher
 * under its request name. Dialogs attach to the outermost TabActivity parent, and the class also
 * offers connectivity checks, a blocking HTTP POST and file filters.
 */
package com.belroto.meb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat21;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belroto.meb.eink.EinkAskbookandroidActivity;
import com.belroto.meb.facebook.FacebookManager;
import com.belroto.meb.pinlock.BaseActivity;
import com.belroto.meb.view.ConnectingWiFiDialog;
import com.belroto.one.TheOneCardLoginActivity;
import com.twmacinta.util.MD5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.Crypto;
import unnamed.FollowItem;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import unnamed.ItemCache;
import unnamed.ItemStateCache;
import unnamed.OnBundleSelectedListener;
import unnamed.ShoppingCart;
import unnamed.StoreBundle;
import unnamed.StoreBundleItem;
import unnamed.StoreItem;
import unnamed.UserAccount;

public class ASKActivity extends BaseActivity {
	/**
	 * Sent as output_compress_level in a batched call. Any level other than NONE also makes
	 * callMultipleRequest pass true as the task's last constructor argument.
	 */
	public static final int MULTIPLE_REQUEST_COMPRESS_LEVEL_NONE = 0;
	public static final int MULTIPLE_REQUEST_COMPRESS_LEVEL_NORMAL = 1;
	public static final int MULTIPLE_REQUEST_COMPRESS_LEVEL_HIGH = 2;
	/**
	 * Sent as request_mode in a batched call, and repeated as the middle field of the reply key
	 * "callMultipleRequest/<names>:<mode>:<level>".
	 */
	public static final String MULTIPLE_REQUEST_MODE_PARALLEL = "para";
	public static final String MULTIPLE_REQUEST_MODE_SEQUENCE = "seq";
	public static final int REQUEST_CODE_BUYBOOK = 1995;
	public static final int REQUEST_CODE_OPEN_BROWSER_UPLOAD_VERIFY_AGE = 4001;
	public static final int REQUEST_CODE_LINE_PAYMENT = 4002;
	
	/**
	 * onActivityResult treats a create-account screen that returns this value as its result code
	 * the same as a successful login.
	 */
	public static final int REQUEST_CODE_LOGIN = 6112;
	public static final int REQUEST_CODE_CREATE_ACCOUNT = 6114; 

	private static final String TAG = "ASKActivity";
	/**
	 * Every request built in this class posts to this HTTPS endpoint. The host comes from
	 * AppConfig.
	 */
	private static final String MEB_SECURE_API_URL = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	private static final String MEB_API_URL = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	/**
	 * Holds at most one receiver at a time. setBroadcastReceiver unregisters the previous receiver
	 * before it registers a new one.
	 */
	private BroadcastReceiver broadcastReceiver;
	public static final int REQUEST_CODE_T1C_LOGIN = 6115;

	/**
	 * The body is empty, so log calls write nothing, although callers still build their message
	 * strings.
	 */
	public void LogD(String TAG, String msg) {
	}

	/**
	 * The cart is stored as JSON under "my_cart" so that onCreate can rebuild it if the process is
	 * recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		outState.putString("my_cart", GlobalVariables.getMyCart().toJson());
		super.onSaveInstanceState(outState);
	}

	/**
	 * requestWindowFeature only works before any content is attached, so it runs, together with
	 * the cart restore, ahead of super.onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		isPaused = false;
		
		// Web view screens keep their title bar, and every other screen hides it.
		if (!(this instanceof WebViewClientActivity))
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (savedInstanceState != null) {
			// Restore value of members from saved state
			String myCartJson = savedInstanceState.getString("my_cart");
			if (myCartJson != null) {
				GlobalVariables.setMyCart(new ShoppingCart(myCartJson));
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Setting both flags first makes dialog and toast helpers return early, and makes the
		// dispatcher drop late replies for this dying activity.
		isPaused = true;
		isDestroyed = true;
		// Passing null unregisters any download-complete receiver so that it does not outlive the
		// activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			setBroadcastReceiver(null);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// The shared profile can be null after the process is recreated. Most request builders
		// read its filePath as the token, so it is reloaded before the screen resumes.
		if (GlobalVariables.userProfile == null) {
			LogD(TAG, "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
		}
		isPaused = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		isPaused = true;
		super.onPause();
	}

	/**
	 * Splits a key on "/" in two passes, one to count the tokens and one to fill an array of
	 * exactly that size. StringTokenizer skips empty tokens, so "a//b/" yields ["a","b"], and an
	 * empty key yields a zero-length array.
	 */
	public String[] getKeyOption(String key) {
		StringTokenizer tokens = new StringTokenizer(key, "/");
		int qtyOption = 0;
		while (tokens.hasMoreElements()) {
			tokens.nextToken();
			++qtyOption;
		}

		tokens = new StringTokenizer(key, "/");
		String[] keyOptionArray = new String[qtyOption];
		int count = 0;
		while (tokens.hasMoreElements()) {
			keyOptionArray[count] = tokens.nextToken();
			++count;
		}

		return keyOptionArray;
	}

	/**
	 * Does nothing in this class.
	 */
	public void getBookDetail(int bookId) {

	}

	public void getBookDetail(int bookId, String from) {

	}

	public void getASKAsyncTaskCancel(String key) {

	}

	public void getASKAsyncTaskProgressUpdate(int progress) {

	}

	public void getASKAsyncTaskMediaProgressUpdate(int progress, int bitrate) {

	}

	/**
	 * Does nothing with the stream in this class.
	 */
	public void getASKAsyncTaskFinishedResponseStream(String key, InputStream response) {
		new StringBuilder("getASKAsyncTaskFinishedResponseStream ").append(key);GlobalVariables.stubHookL();
	}

	/**
	 * Batched replies use keys of the form "callMultipleRequest/<name1,name2>:<mode>:<level>" and
	 * are fanned out by recursion. Every other key is handled by the prefix chain below, and only
	 * when the result is non-null and the activity is not paused.
	 */
	@SuppressWarnings("unused")
	public void getASKAsyncTaskFinishedResponseString(String key, String result) {
		if (key.startsWith("callMultipleRequest/")) {
			new StringBuilder("getASKAsyncTaskFinishedResponseString key: ").append(key);GlobalVariables.stubHookM();
			
			// pre-parse key ---------------------------------------------------------------------------
			String keyList = key.replace("callMultipleRequest/", "");
			String originalKeys = null;
			
			// originalKeys is set only when the part after the prefix has exactly three
			// colon-separated fields. For
			// "callMultipleRequest/userGetMyBookID,userGetFollowList:para:1" it becomes
			// "userGetMyBookID,userGetFollowList". Any other shape leaves it null, and the failure
			// fan-out below then does nothing.
			if (keyList.contains(":")) {
				String[] keys = keyList.trim().split(":");
				if (keys.length == 3) {
					originalKeys = keys[0];
					keys[1].equals(MULTIPLE_REQUEST_MODE_SEQUENCE);
					try {
						Integer.parseInt(keys[2]);
					}
					catch (Exception e) {
						keys[2].equals("0");
					}
				}
			}
			
			// parse result -----------------------------------------------------------------------------
			Boolean requestOK = false;
			if (result != null) {
				JSONObject jsonObject = null;
				String message = "";
				
				// A malformed body or a missing status object leaves requestOK false, so the
				// failure path below runs.
				try {
					jsonObject = new JSONObject(result);
					JSONObject jsonObjectStatus = jsonObject.getJSONObject("status");
					
					message = jsonObjectStatus.getString("message");
					requestOK = jsonObjectStatus.getBoolean("success");
				} catch (JSONException e) {
					new StringBuilder("Key: ").append(key).append(", ").append(e.getStackTrace());GlobalVariables.stubHookK();
				}
				// Each entry's request_output_data string is passed back into this method under
				// its request_name, so every sub-reply goes through the single-request branch and
				// its paused check. optString gives "" when the output is absent, and parsing ""
				// fails, so that sub-request is treated as failed.
				if (requestOK) {
					int count = jsonObject.optInt("request_count");
					
					try {
						JSONArray jsonArray = jsonObject.getJSONArray("request_list");
						
						new StringBuilder("callMultipleRequest result count check ").append(count).append(" ").append(jsonArray.length());GlobalVariables.stubHookI();
						
						for (int index=0; index<jsonArray.length(); index++) {
							JSONObject data = (JSONObject) jsonArray.get(index);
							
							String requestName = data.getString("request_name");
							String outputData = data.optString("request_output_data");
							if (requestName != null) {
								getASKAsyncTaskFinishedResponseString(requestName, outputData);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Every original request name is replayed with a null result. The single-request
			// branch skips null results, so these calls change no state.
			if (result == null || requestOK == false) {
				// handle failed result because of network error
				if (originalKeys != null) {
					if (originalKeys.contains(",")) {
						String[] keys = originalKeys.trim().split(",");
						for (int i=0; i< keys.length; i++) {
							getASKAsyncTaskFinishedResponseString(keys[i], null);
						}
					}
					else {
						getASKAsyncTaskFinishedResponseString(originalKeys, null);
					}
				}
			}
		}
		else {
			// Replies that arrive while the activity is paused are dropped entirely rather than
			// queued.
			if (result != null && !isPaused) {
				new StringBuilder("getASKAsyncTaskFinishedResponseString key: ").append(key).append(", result: ").append(result);GlobalVariables.stubHookM();
				JSONObject jsonObject = null;
				Boolean requestOK = false;
				String message = "";

				// On a JSON error requestOK stays false and message stays "", so the failure
				// branches below show an empty error text.
				try {
					jsonObject = new JSONObject(result);
					LogD(TAG, "jsonObjRecv = " + jsonObject.toString());

					JSONObject jsonObjectStatus = jsonObject.getJSONObject("status");
					message = jsonObjectStatus.getString("message");
					requestOK = jsonObjectStatus.getBoolean("success");
					
					if (!requestOK) {
						int errorCode = jsonObjectStatus.optInt("code", 99);
						String errorDesc = jsonObjectStatus.optString("description", "Unknown Error");
					}
				} catch (JSONException e) {
					new StringBuilder("Key: ").append(key).append(", ").append(e.getStackTrace());GlobalVariables.stubHookK();
				}
				
				// On success, the order's ext_order_id and order_no go to the save call. The
				// bundle flag, taken from which key arrived, decides whether that save's reply
				// comes back as the plain key or the bundle key.
				if (key.startsWith("requestBuyBookAndSubscriptionViaT1C") || key.startsWith("requestBuyBundleViaT1C")) {
					if (requestOK) {
						JSONObject jsonOrder;
						try {
							jsonOrder = jsonObject.getJSONObject("order");
							
							String orderNo = jsonOrder.optString("order_no");
	 						String extOrderId = jsonOrder.optString("ext_order_id");
							Double totalPrice = jsonOrder.optDouble("amount");
							
							boolean isBundle = key.startsWith("requestBuyBundleViaT1C");
							connectToSaveT1CBackReceivedData(extOrderId, orderNo, isBundle);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						showAlertMessage("Error: " + message);
					}
				}
				else if (key.startsWith("saveT1CBackReceivedData")) {
					// refresh T1C reward point for user
					
					if (requestOK) {
						GlobalVariables.stubHookJ();
						try {
							JSONObject jsonData = jsonObject.getJSONObject("data");
							int totalPoint = jsonData.optInt("total_balance_point", GlobalVariables.activeDownloads);
							GlobalVariables.activeDownloads = totalPoint;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						showAlertMessage("Error: " + message);
					}
				}
				else if (key.startsWith("saveT1CBackReceivedBundleData")) {
					if (requestOK) {
						GlobalVariables.stubHookJ();
						try {
							JSONObject jsonData = jsonObject.getJSONObject("data");
							int totalPoint = jsonData.optInt("total_balance_point", GlobalVariables.activeDownloads);
							GlobalVariables.activeDownloads = totalPoint;
							
							connectToUserGetBundleInformation();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						showAlertMessage("Error: " + message);
					}		
				}
				else if (key.startsWith("userGetBundleInformation")) {
					new StringBuilder("userGetBundleInformation").append(result);GlobalVariables.stubHookJ();
					if (requestOK) {
						try {
							JSONObject jsonData = jsonObject.getJSONObject("data");
							Date serverDateTime = GlobalVariables.parseDate(jsonData.optString("server_datetime"));
							int bundleShowType = jsonData.optInt("bundle_show_type");
							int bundleTypeDefault = jsonData.optInt("bundle_type_default");
							JSONArray jsonBundleTypeList = jsonData.getJSONArray("bundle_type_list");
							
							if (GlobalVariables.shelfBooks == null) {
								GlobalVariables.shelfBooks = new TreeMap<Integer, StoreBundle>();
							}
							else {
								GlobalVariables.shelfBooks.clear();
							}
							
							for (int i=0; i<jsonBundleTypeList.length(); i++) {
								JSONObject jsonBundle = (JSONObject)jsonBundleTypeList.get(i);
								int bundleType = jsonBundle.optInt("bundle_type");
								Date expireDate = GlobalVariables.parseDate(jsonBundle.optString("expire_date"));
								StoreBundle shelfBook = new StoreBundle(bundleType, expireDate, serverDateTime, Calendar.getInstance().getTime());
								GlobalVariables.shelfBooks.put(bundleType, shelfBook);
								
								if (GlobalVariables.libraryBooks != null &&
									GlobalVariables.libraryBooks.containsKey(bundleType)) {
									StoreBundle b = GlobalVariables.libraryBooks.get(bundleType);
									if (b != null) {
										b.validUntilDate = shelfBook.validUntilDate;
										b.expireDate = shelfBook.expireDate;
										b.createdDate = shelfBook.createdDate;
									}
								}
							}
							// bundle_show_type is written to visibleShelfCount only after the
							// loop, and the main tab is then told to refresh.
							GlobalVariables.visibleShelfCount = bundleShowType;

							// notify the main tab about the updated bundles
							if (GlobalVariables.mainTabActivity != null) {
								GlobalVariables.mainTabActivity.onBundleInfoLoaded();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						showAlertMessage("Get Bundle Information Error: " + message);
					}
				}
				else if (key.startsWith("userGetMyBookID")) {
					if (requestOK) {
						JSONObject jsonData = null;
						try {
							jsonData = jsonObject.getJSONObject("data");
							if (jsonData != null && !jsonData.equals("null")) {
								if (GlobalVariables.myBookIdMap == null) {
									GlobalVariables.myBookIdMap = new HashMap<Integer, Boolean>();
								} else {
									GlobalVariables.myBookIdMap.clear();
								}

								GlobalVariables.stubHookI();
								JSONArray jsonArray = jsonData.getJSONArray("books");
								double myBookCount = (double) jsonData.getInt("count");
								new StringBuilder("userGetMyBookID**** count = ").append(myBookCount);GlobalVariables.stubHookI();
								// The loop bound is the server's count, not the array length. If
								// count exceeds the array, getJSONObject throws and the map keeps
								// only the entries read so far.
								for (int i = 0; i < myBookCount; i++) {
									JSONObject bookIndex = jsonArray.getJSONObject(i);
									int bookId = bookIndex.optInt("id", -1);
									int del = bookIndex.optInt("del", 0);
									boolean isDeleted = (del == 1 ? true : false);
									if (bookId > 0) {
										new StringBuilder("userGetMyBookID **** ").append(bookId).append(" = ").append(isDeleted);GlobalVariables.stubHookI();
										GlobalVariables.myBookIdMap.put(bookId, isDeleted);
									}
								}
							}
							else {
								LogD(TAG, "userGetMyBookID: data is null!");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						// An explicit not-found message means the user owns no books, so the map
						// ends up empty. Any other failure rebuilds the map from the local
						// bookMap, marking each book not yet opened as not deleted. If bookMap is
						// null, the map is left as it was.
						if("MyBooks_userGetMyBookID_NotFoundBook".equals(message)) {
							// server reports that the user has no book
							if (GlobalVariables.myBookIdMap == null) {
								GlobalVariables.myBookIdMap = new HashMap<Integer, Boolean>();
							} else {
								GlobalVariables.myBookIdMap.clear();
							}
						}
						else if (GlobalVariables.bookMap != null) {
							// else handle failed result because of network error
							if (GlobalVariables.myBookIdMap == null) {
								GlobalVariables.myBookIdMap = new HashMap<Integer, Boolean>();
							} else {
								GlobalVariables.myBookIdMap.clear();
							}

							for (Book2 book : GlobalVariables.bookMap.values()) {
								if (book.opened == false) {
									new StringBuilder("userGetMyBookID **** ").append(book.bookId).append(" = ").append(false);GlobalVariables.stubHookL();
									GlobalVariables.myBookIdMap.put(book.bookId, false);
								}
							}
						}
					}
				}
				else if (key.startsWith("userGetItemIdinWishList")) {
					if (requestOK) {
						GlobalVariables.stubHookN();
						JSONObject jsonData = null;
						try {
							jsonData = jsonObject.getJSONObject("data");
							if (jsonData != null && !jsonData.equals("null")) {
								if (GlobalVariables.bookCollection == null) {
									GlobalVariables.bookCollection = new ItemCache();
								} else {
									GlobalVariables.bookCollection.items.clear();
								}

								GlobalVariables.stubHookI();
								JSONArray jsonArray = jsonData.getJSONArray("item_id_list");
								double wishCount = (double) jsonData.getInt("count");
								new StringBuilder("userGetItemIdinWishList**** count = ").append(wishCount);GlobalVariables.stubHookI();
								for (int index = 0; index < wishCount; index++) {
									JSONObject itemIndex = jsonArray.getJSONObject(index);
									String itemId = itemIndex.optString("item_id", "");
									String itemType = itemIndex.optString("item_type", "");
									GlobalVariables.bookCollection.addItem(new StoreItem(itemId, itemType));

									new StringBuilder("userGetItemIdinWishList**** add item = ").append(itemId);GlobalVariables.stubHookI();
								}
								for (StoreItem wishList : GlobalVariables.bookCollection.getItems()) {
									new StringBuilder("storemain wishlist id :: ").append(wishList.itemId).append(" type :: ")
											.append(wishList.itemType);GlobalVariables.stubHookI();
								}
							} else {
								LogD(TAG, "userGetItemIdinWishList: data is null!");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						// handle failed result because of network error
						if (GlobalVariables.bookCollection == null) {
							GlobalVariables.bookCollection = new ItemCache();
						}
					}
				}
				else if (key.startsWith("userGetCustomerInfoT1C")) {
					new StringBuilder("userGetCustomerInfoT1C  success").append(requestOK);GlobalVariables.stubHookI();
					if (requestOK) {
						JSONObject jsonData = null;
						try {
							jsonData = jsonObject.getJSONObject("data");
							GlobalVariables.activeDownloads = jsonData.getInt("total_balance_point");
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						showAlertMessage("Get Customer Information Error: " + message);
					}
				}
				else if (key.startsWith("userGetFollowList")) {
					if (requestOK) {
						JSONObject jsonData = null;
						try {
							jsonData = jsonObject.getJSONObject("data");

							if (GlobalVariables.filterIndex == null) {
								GlobalVariables.filterIndex = new ItemStateCache();
							} else {
								GlobalVariables.filterIndex.clearAll();
							}

							JSONArray categoriesArray = jsonData.getJSONArray("category_list");
							for (int index = 0; index < categoriesArray.length(); index++) {
								String catId = categoriesArray.getJSONObject(index).optString("category_id", "");
								String catName = categoriesArray.getJSONObject(index).optString("category_name", "");
								GlobalVariables.addFilter(new FollowItem("category", catId, catName));
							}
							JSONArray publishersArray = jsonData.getJSONArray("publisher_list");
							for (int index = 0; index < publishersArray.length(); index++) {
								String pubId = publishersArray.getJSONObject(index).optString("publisher_id", "");
								String pubName = publishersArray.getJSONObject(index).optString("publisher_name", "");
								GlobalVariables.addFilter(new FollowItem("publisher", pubId, pubName));
							}
							JSONArray authorsArray = jsonData.getJSONArray("author_list");
							for (int index = 0; index < authorsArray.length(); index++) {
								String authorName = authorsArray.getJSONObject(index).optString("author_name", "");

								// the author list has no id, so the name is used as id
								GlobalVariables.addFilter(new FollowItem("author", authorName, authorName));
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						// handle failed result because of network error
						if (!requestOK && GlobalVariables.filterIndex == null) {
							GlobalVariables.filterIndex = new ItemStateCache();
						}
					}
				}
				else if (key.equals("userLogout")) {

					// clear the Facebook session as well
					FacebookManager.clearAndRemoveActiveSession();

					dismissLoadingDialog();
					
					if (requestOK) {
						// Credentials saved from a just-finished registration turn this logout
						// into a switch of account: the stored tokens are cleared, then a login
						// starts with the new username and password.
						if (usernameFromReg != null && passwordFromReg != null) {
							// Blanks enc_token and device_token for the current user's row. The
							// username is bound as a parameter, so its characters cannot change
							// the statement.
							SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
							db.execSQL("UPDATE users SET " + "enc_token = \"\" , "
									+ "device_token = \"\" " + "WHERE user_name = ?;",
									new Object[] { GlobalVariables.userProfile.getUserName() });
							db.close();
							GlobalVariables.userProfile.setNote("");

							ActivityCompat21.a.a(this, false);

							GlobalVariables.stubHookO();

							showLoadingDialog(AppConfig.appName, "Logging in...Please wait.", true, false);
							doUserLogin(usernameFromReg, passwordFromReg);
						} else {

							// With no saved registration credentials, the login screen opens with
							// REQUEST_CODE_LOGIN. The stored tokens are then cleared the same way.
							Intent intent;
							GlobalVariables.stubHookO();
							if (AppConfig.isEinkReader) {
								intent = new Intent(this, EinkAskbookandroidActivity.class);
								intent.putExtra("fromStore", true);
								startActivityForResult(intent, REQUEST_CODE_LOGIN);
							} else {
								intent = new Intent(this, AskbookandroidActivity.class);
								intent.putExtra("fromStore", true);
								startActivityForResult(intent, REQUEST_CODE_LOGIN);
							}

							SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
							db.execSQL("UPDATE users SET " + "enc_token = \"\" , "
									+ "device_token = \"\" " + "WHERE user_name = ?;",
									new Object[] { GlobalVariables.userProfile.getUserName() });
							db.close();
							GlobalVariables.userProfile.setNote("");

							ActivityCompat21.a.a(this, false);

							GlobalVariables.stubHookO();
						}
					}
					else {
						showAlertDialog("Logout Fail", message);
					}
				}
				else if (key.startsWith("userRestoreDeletedBook/")) {
					dismissLoadingDialog();
					if (requestOK) {
						String keyOptions = key.replace("userRestoreDeletedBook/", "");
						int bookId = -1;
						try {
							bookId = Integer.parseInt(keyOptions);
						} catch (Exception e) {
							new StringBuilder("Exception: ").append(e.getStackTrace());GlobalVariables.stubHookK();
						}
						if (bookId > 0) {
							if (GlobalVariables.myBookIdMap != null && GlobalVariables.myBookIdMap.containsKey(bookId)) {
								GlobalVariables.myBookIdMap.put(bookId, false);
							}
						}
						else if (bookId == -1 && GlobalVariables.myBookIdMap != null) {
							for (int bookid : GlobalVariables.myBookIdMap.keySet()) {
								GlobalVariables.myBookIdMap.put(bookid, false);
							}
						}
					}
					else {
						// These four server messages show one fixed localized message, and any
						// other failure shows the raw server message.
						if(message.contentEquals("Users_userRestoreDeletedBook_InvalidInputToken") ||
							message.contentEquals("Users_userRestoreDeletedBook_InvalidInputBookId") ||
							message.contentEquals("Users_userRestoreDeletedBook_InvalidInputFilterType") ||
							message.contentEquals("Users_userRestoreDeletedBook_ErrorUpdateData")) {
							showAlertMessage("\u0e40\u0e01\u0e34\u0e14\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14\u0e23\u0e30\u0e2b\u0e27\u0e48\u0e32\u0e07\u0e01\u0e32\u0e23\u0e40\u0e23\u0e35\u0e22\u0e01\u0e04\u0e37\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d \u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
						}
						else {
							showAlertMessage("Restore Book Error: " + message);
						}
					}
				}
			}
		}
	}

	/**
	 * Cached once by getBaseDialogContext. Later changes to the parent chain are not seen.
	 */
	private Activity baseDialogContext = null;
	private AlertDialog alertDialog;
	private String alertText;
	protected String dialogKey = null;

	/**
	 * Walks up getParent while the parent is a TabActivity, so dialogs and toasts attach to the
	 * outermost tab host instead of a child activity embedded in it.
	 */
	protected Activity getBaseDialogContext() {
		if (baseDialogContext == null) {
			Activity activity = this;
			while (activity.getParent() != null && activity.getParent() instanceof TabActivity) {
				activity = activity.getParent();
			}
			baseDialogContext = activity;
		}
		return baseDialogContext;
	}

	public BroadcastReceiver getBroadcastReceiver() {
		return broadcastReceiver;
	}

	/**
	 * True from onCreate or onResume until the next onPause or onDestroy.
	 */
	public boolean isActivityRuning() {
		return !isPaused;
	}

	protected Toast toast;
	/**
	 * Starts true so that helpers treat the activity as not running until onCreate sets it to
	 * false.
	 */
	public boolean isPaused = true;
	public boolean isDestroyed = false;

	/**
	 * Unregisters the previous receiver before replacing it, so at most one is registered. Passing
	 * null only unregisters. A receiver registered here hears only download-complete broadcasts.
	 */
	public void setBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
		if (this.broadcastReceiver != null)
			unregisterReceiver(this.broadcastReceiver);
		this.broadcastReceiver = broadcastReceiver;
		if (this.broadcastReceiver != null)
			registerReceiver(this.broadcastReceiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	/**
	 * Accepts names ending in ".mpub" whatever the letter case, so "Book.MPUB" matches.
	 */
	public static final class MpubFileFilter implements FileFilter {
		@Override
		public final boolean accept(File file) {
			return file.getName().toLowerCase().endsWith(".mpub");
		}
	}

	public static final class MebFileFilter implements FileFilter {
		@Override
		public final boolean accept(File file) {
			return file.getName().toLowerCase().endsWith(".meb");
		}
	}

	/**
	 * Used by listFiles to find subdirectories to descend into.
	 */
	public static final class DirectoryFileFilter implements FileFilter {
		@Override
		public final boolean accept(File file) {
			return file.isDirectory();
		}
	}

	/**
	 * Returns the filter's matches in root first, then, if recursive, the results of each readable
	 * subdirectory depth-first. Directories that the filter itself accepts are included too. A
	 * root that is not a directory gives an empty list. The duplicate check looks only at entries
	 * already collected.
	 */
	public static List<File> listFiles(File root, FileFilter filter, boolean recursive) {
		List<File> result = new ArrayList<File>();
		if (root.isDirectory() && root.exists()) {
			File[] files = root.listFiles(filter);
			for (File file : files) {
				if (!result.contains(file))
					result.add(file);
			}

			if (recursive) {
				File[] dirs = root.listFiles(new ASKActivity.DirectoryFileFilter());
				for (File dir : dirs) {
					if (dir.canRead()) {
						result.addAll(listFiles(dir, filter, recursive));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Convenience forms default to parallel mode, no compression and isSecure false.
	 */
	protected boolean callMultipleRequest(ArrayList<ApiRequest> requests) {
		return callMultipleRequest(requests, MULTIPLE_REQUEST_MODE_PARALLEL, MULTIPLE_REQUEST_COMPRESS_LEVEL_NONE, false);
	}

	protected boolean callMultipleRequest(ArrayList<ApiRequest> requests, int outputCompressLevel) {
		return callMultipleRequest(requests, MULTIPLE_REQUEST_MODE_PARALLEL, outputCompressLevel, false);
	}

	protected boolean callMultipleRequest(ArrayList<ApiRequest> requests, String requestMode) {
		return callMultipleRequest(requests, requestMode, MULTIPLE_REQUEST_COMPRESS_LEVEL_NONE, false);
	}

	protected boolean callMultipleRequest(ArrayList<ApiRequest> requests, String requestMode, int outputCompressLevel) {
		return callMultipleRequest(requests, requestMode, outputCompressLevel, false);
	}

	/**
	 * Wraps the requests into one envelope with mode, compress level, count and list. It returns
	 * true only when at least one request was sent and every request had JSON. With three requests
	 * and one null requestJson, two are sent and the result is false. Requests without JSON are
	 * also left out of the reply key, so no failure callback is made for them.
	 */
	protected boolean callMultipleRequest(ArrayList<ApiRequest> requests, String requestMode, int outputCompressLevel, boolean isSecure) {
		GlobalVariables.stubHookI();
		
		// prepare data
		JSONObject jsonObj = new JSONObject();
		JSONArray jsonRequestList = new JSONArray();
		String originalKey = "";
		int requestCount = 0;
		boolean result = false;
		
		try {
			for (ApiRequest request : requests) {
				if (request.requestJson != null) {
					new StringBuilder("callMultipleRequest ").append(request.requestName);GlobalVariables.stubHookI();
					
					jsonRequestList.put(request.requestJson);
					originalKey += request.requestName + ",";
				}
			}
			// Drops the trailing separator, so "a,b," becomes "a,b", which the dispatcher splits
			// back on commas.
			if (originalKey.endsWith(",")) {
				originalKey = originalKey.substring(0, originalKey.length()-1);
			}
			requestCount = jsonRequestList.length();
			
			jsonObj.put("request_mode", requestMode);
			jsonObj.put("output_compress_level", outputCompressLevel);
			jsonObj.put("request_count", requestCount);
			jsonObj.put("request_list", jsonRequestList);
			
			LogD(TAG, jsonObj.toString(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Nothing is sent when no request had JSON. The reply key packs names, mode and level in
		// the form the dispatcher parses.
		if (requestCount != 0) {
			// send request
			new HttpRequestTask("callMultipleRequest/" 
					+ originalKey + ":" + requestMode + ":" + outputCompressLevel, 
					"Wrapper", "callMultipleRequest", 
					jsonObj, this, false, outputCompressLevel != MULTIPLE_REQUEST_COMPRESS_LEVEL_NONE).execute(new String[] { MEB_SECURE_API_URL });

			if (requests.size() == requestCount) {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Batches the owned-book ids, the wishlist (only when vendorCode is "ASK") and the follow list
	 * into one parallel call with normal compression. If building a body throws, the requests
	 * added before that point are still sent.
	 */
	public void callMultipleRequestStore() {
		ArrayList<ApiRequest> requests = new ArrayList<ApiRequest>();

		try {
			String token = GlobalVariables.userProfile.filePath;
			UserAccount userProfile = GlobalVariables.userProfile;

			String appVersion = "";
			try {
				appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			final JSONObject userGetMyBookIDJSON = new JSONObject();
			userGetMyBookIDJSON.put("token", token);
			userGetMyBookIDJSON.put("app_id", AppConfig.appCode);
			userGetMyBookIDJSON.put("app_type_id", AppConfig.storeType);
			userGetMyBookIDJSON.put("app_platform", "AND");
			userGetMyBookIDJSON.put("app_ver", appVersion);

			ApiRequest api1 = new ApiRequest("userGetMyBookID", "MyBook", "userGetMyBookID", userGetMyBookIDJSON);
			requests.add(api1);

			if (AppConfig.vendorCode.equals("ASK")) {
				final JSONObject userGetItemIdinWishListJSON = new JSONObject();
				userGetItemIdinWishListJSON.put("token", token);
				userGetItemIdinWishListJSON.put("app_id", AppConfig.appCode);
				userGetItemIdinWishListJSON.put("app_type_id", AppConfig.storeType);
				userGetItemIdinWishListJSON.put("app_platform", "AND");
				userGetItemIdinWishListJSON.put("app_ver", appVersion);
				
				ApiRequest api2 = new ApiRequest("userGetItemIdinWishList", "Users", "userGetItemIdinWishList", userGetItemIdinWishListJSON);
				requests.add(api2);
			}

			JSONObject userGetFollowListJSON = new JSONObject();
			userGetFollowListJSON.put("token", token);
			userGetFollowListJSON.put("is_detail", 1);
			LogD(TAG, "jsonObj for userGetFollowList = " + userGetFollowListJSON.toString());
			
			ApiRequest api3 = new ApiRequest("userGetFollowList", "Store", "userGetFollowList", userGetFollowListJSON);
			requests.add(api3);

		} catch (JSONException e) {
		}

		callMultipleRequest(requests, MULTIPLE_REQUEST_MODE_PARALLEL, MULTIPLE_REQUEST_COMPRESS_LEVEL_NORMAL, true);
	}

	public synchronized void checkDownloadThumbnail() {
	}

	/**
	 * Defaults to LENGTH_LONG.
	 */
	public void showAlertMessage(String message) {
		showAlertMessage(message, Toast.LENGTH_LONG);
	}

	/**
	 * Nothing is shown while paused. One Toast is reused and its text and duration are updated, so
	 * quick successive messages replace each other. A duration of 0 means short and any other
	 * value means long.
	 */
	public void showAlertMessage(String message, int duration) {
		if (isPaused) {
			new StringBuilder().append(getClass().getName()).append(" showAlertMessage when activity is paused");GlobalVariables.stubHookP();
		} else {
			if (toast == null) {
				toast = Toast.makeText(getBaseDialogContext(), message, duration != 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			} else {
				toast.setText(message);
				toast.setDuration(duration != 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			}
			toast.show();

			// values above LENGTH_LONG repeat the toast that many times
			if (duration > Toast.LENGTH_LONG) {
				for (int i = 1; i < duration; i++) {
					toast = Toast.makeText(getBaseDialogContext(), message, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				}
			}
		}
	}

	protected void showGuestBuyBookDialog(Context context) {
		showGuestBuyBookDialog(context, false);
	}
	
	/**
	 * Returns at once if the activity is destroyed. The Login button calls logout, whose reply
	 * opens the login screen when no registration credentials are saved. Create Account goes
	 * through createUser, passing on loginAfterCreate.
	 */
	public void showGuestBuyBookDialog(Context context, final boolean loginAfterCreate) {
		if (isDestroyed)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_meb);
		builder.setTitle("Not Login");
		builder.setMessage("please login before add book to cart.\n\n\u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e07\u0e0a\u0e37\u0e48\u0e2d\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e01\u0e48\u0e2d\u0e19\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32");
		final ASKActivity activity = this;
		builder.setNeutralButton("Login", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!checkInternetConnection()) {
					if ("NIP".equals(AppConfig.vendorCode)) {
						showAlertMessage(
								"Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
					} else {
						showAlertMessage("No internet connection detected. Cannot connect to server.");
					}
				} else {
					activity.logout();
				}
			}
		});
		builder.setPositiveButton("Create Account", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				createUser(loginAfterCreate);
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	/**
	 * Opens the account registration screen.
	 */
	protected void createUser(boolean loginAfterCreate) {
		// Registration needs a connection, so it only warns when offline. Two vendor codes open a
		// registration web page and every other vendor opens CreateUserActivity. All paths share
		// REQUEST_CODE_CREATE_ACCOUNT so that onActivityResult handles the result.
		GlobalVariables.stubHookQ();
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage(
						"Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection detected. Cannot connect to server.");
			}
		} else {
			Intent intent;
			if (AppConfig.vendorCode.equals("CUB")) {
				intent = new Intent(this, WebViewClientActivity.class);
				intent.putExtra("url", "https://secure.bookstore-one.example/e-book/Register_app_ebook.php");
			} else if (AppConfig.vendorCode.equals("NIP")) {
				intent = new Intent(this, WebViewClientActivity.class);
				intent.putExtra("url", "https://www.bookstore-two.example/reader/member-registration");
				intent.putExtra("fromStore", true);
			} else {
				intent = new Intent(this, CreateUserActivity.class);
				// The extra is added only when true, so the receiving screen sees the key missing
				// rather than false.
				if (loginAfterCreate)
					intent.putExtra("isLoginAfterCreate", loginAfterCreate);
			}

			startActivityForResult(intent, REQUEST_CODE_CREATE_ACCOUNT);
		}
	}

	public void showLoadingDialog(CharSequence title, String message) {
		showLoadingDialog(title, message, true, false);
	}

	/**
	 * A startTimestamp of 0 turns off the timed dismissal in the full overload.
	 */
	public void showLoadingDialog(CharSequence title, String message, boolean isIndeterminate,
			boolean isCancelable) {
		long startTimestamp = 0L;
		showLoadingDialog(title, message, isIndeterminate, isCancelable, startTimestamp);
	}

	/**
	 * At most one loading dialog is tracked. Each show dismisses the current one before making a
	 * new one.
	 */
	protected ProgressDialog loadingDialog;

	/**
	 * Runs on the UI thread, so it can be called from a worker thread. It checks that the dialog
	 * is showing before dismissing it.
	 */
	public void dismissLoadingDialog() {
		final ASKActivity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				if (activity.loadingDialogIsShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
		getClass().getName();GlobalVariables.stubHookQ();
	}

	public boolean loadingDialogIsShowing() {
		return loadingDialog != null && loadingDialog.isShowing();
	}

	public void loadingDialogSetMessage(final String message) {
		final ASKActivity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				if (activity.loadingDialogIsShowing()) {
					loadingDialog.setMessage(message);
				}
			}
		});
	}

	public void showLoadingDialog(final Drawable icon, final CharSequence title,
			final String message, final boolean isIndeterminate, final boolean isCancelable) {
		final ASKActivity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				// The paused check runs when the UI thread executes the runnable, not when it is
				// posted. A null icon falls back to the app icon.
				if (isPaused)
					return;

				if (loadingDialogIsShowing()) {
					loadingDialog.dismiss();
				}
				getClass().getName();new StringBuilder("showLoadingDialog title: ").append(title).append(" message: ").append(message);GlobalVariables.stubHookM();

				loadingDialog = new ProgressDialog(getBaseDialogContext());
				if (icon == null)
					loadingDialog.setIcon(R.drawable.ic_meb);
				else
					loadingDialog.setIcon(icon);
				loadingDialog.setTitle(title);
				loadingDialog.setMessage(message);
				loadingDialog.setIndeterminate(isIndeterminate);
				loadingDialog.setCancelable(isCancelable);
				loadingDialog.show();
			}
		});
	}

	/**
	 * startTimestamp is used as a delay in milliseconds. Above 0, the dialog closes after that
	 * delay unless another dialog has replaced it since. The paused check here runs on the
	 * caller's thread, before posting.
	 */
	public void showLoadingDialog(final CharSequence title, final String message,
			final boolean isIndeterminate, final boolean isCancelable, final long startTimestamp) {
		if (isPaused)
			return;

		runOnUiThread(new Runnable() {

			public void run() {
				if (loadingDialogIsShowing()) {
					loadingDialog.dismiss();
				}
				// The key combines title, message and the current time, so two dialogs with the
				// same text still get different keys.
				final String key = String.valueOf(title) + message
						+ System.currentTimeMillis();
				getClass().getName();new StringBuilder("showLoadingDialog title: ").append(title).append(" message: ").append(message);GlobalVariables.stubHookN();

				try {
					loadingDialog = ProgressDialog.show(getBaseDialogContext(), title, message,
							isIndeterminate, isCancelable);
					dialogKey = key;
				} catch (Exception e) {
					// Ignore exception(s)
				}

				// dismiss this dialog after the delay unless another one replaced it
				if (startTimestamp > 0L) {
					// Example: dialog A is shown with 5000 and dialog B replaces dialogKey two
					// seconds later. When A's timer fires, the keys differ and B stays. If
					// ProgressDialog.show threw, dialogKey was not updated, and the timer compares
					// against the older key.
					new Handler().postDelayed(new Runnable() {

						public void run() {
							if (key != null && key.equals(dialogKey) && loadingDialogIsShowing()) {
								loadingDialog.dismiss();
							}
						}
					}, startTimestamp);
				}
			}
		});
	}

	/**
	 * True only for a connected network of the Wi-Fi type. A connected mobile network returns
	 * false.
	 */
	public boolean isConnectedWifi() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI);
	}

	public boolean isConnectedMobile() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * Blocks the calling thread. On Honeycomb and later it first relaxes StrictMode so the network
	 * call is allowed even on the main thread. The JSON travels as the "data" form field next to
	 * "api" and "method". Any failure is printed and returns "" or the text read so far.
	 */
	public String connectToServerSynchronousMethod(String url, String api, String method,
			JSONObject jsonObj, int connectTimeout) {
		HttpPost httppost = null;
		DefaultHttpClient httpClient = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// apply connection and socket timeouts
		BasicHttpParams httpParameters = new BasicHttpParams();
		// The same value serves as both the connect timeout and the read timeout.
		HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParameters, connectTimeout);

		httpClient = new DefaultHttpClient(httpParameters);
		httppost = new HttpPost(url);

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("api", api));
			nameValuePairs.add(new BasicNameValuePair("method", method));
			nameValuePairs.add(new BasicNameValuePair("data", jsonObj.toString()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String text = "";
		InputStream is = null;
		BufferedReader reader = null;
		try {
			// Execute HTTP Post Request
			GlobalVariables.stubHookI();new StringBuilder("connectToServerSynchronousMethod ").append(api).append("/").append(method);GlobalVariables.stubHookI();
			HttpResponse response = httpClient.execute(httppost);
			new StringBuilder("connectToServerSynchronousMethod ").append(api).append("/").append(method);GlobalVariables.stubHookJ();

			GlobalVariables.stubHookI();
			String charset = getContentCharSet(response.getEntity());
			String code = "UTF-8";

			if (charset != null) {
				code = charset;
			}

			is = response.getEntity().getContent();
			reader = new BufferedReader(new InputStreamReader(is, code), 8192);

			text = "";
			String line = null;
			// readLine strips line breaks, so a body "a\nb" comes back as "ab".
			while ((line = reader.readLine()) != null) {
				text += line;
			}
			new StringBuilder("connectToServerSynchronousMethod ").append(api).append("/").append(method);GlobalVariables.stubHookK();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the reader also closes the wrapped stream, so the stream is closed
				// directly only when the reader was never created.
				if (reader != null) {
					reader.close();
				} else if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		new StringBuilder("connectToServerSynchronousMethod ").append(api).append("/").append(method);GlobalVariables.stubHookL();

		return text;
	}

	/**
	 * Reads the charset parameter of the first Content-Type element. "application/json;
	 * charset=ISO-8859-1" gives "ISO-8859-1", and a missing header or parameter gives null, so the
	 * caller uses UTF-8.
	 */
	private String getContentCharSet(final HttpEntity entity) {
		String charset = null;
		if (entity.getContentType() != null) {
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return charset;
	}
	
	/**
	 * Returns at once while waitingForLogin is set, although this method never sets that flag
	 * itself. The reply comes back under the chosen method name as its key.
	 */
	public void doUserLogin(String username, String password) {
		if (waitingForLogin == true) {
			return;
		}
		// Get and hash deviceUuid
		GlobalVariables.deviceUuid = GlobalVariables.getDeviceUuid(this);
		UUID deviceUuid = GlobalVariables.deviceUuid;
		String deviceToken = deviceUuid.toString();
		MD5 md5 = new MD5();
		try {
			md5.a(deviceToken, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String deviceTokenMD5 = md5.b();
		LogD(TAG, "encDeviceUuid = " + deviceTokenMD5);

		// Get device name
		String deviceName = android.os.Build.MODEL;
		LogD(TAG, "deviceName = " + deviceName);

		// Get app version
		String appVersion = "";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String url = MEB_SECURE_API_URL;
		JSONObject jsonObj = new JSONObject();
		try {
			String passwordHash = GlobalVariables.md5Hex(password);

			jsonObj.put("device_id", deviceTokenMD5);
			jsonObj.put("device_name", deviceName);
			jsonObj.put("username", username);
			// The plain password is sent for NIP usernames without the "mebuser-" prefix, or when
			// appCode is "ONE". Everyone else sends only the hex hash.
			if (("NIP".equals(AppConfig.vendorCode) && !username.startsWith("mebuser-"))
					|| "ONE".equals(AppConfig.appCode)) {
				// NIP user send password
				jsonObj.put("password", password);
			} else {
				jsonObj.put("hash_password", passwordHash);
			}
			jsonObj.put("app_id", AppConfig.appCode);
			jsonObj.put("app_type_id", AppConfig.storeType);
			jsonObj.put("app_ver", "" + appVersion);
			jsonObj.put("app_platform", "AND");
			jsonObj.toString(2);
			GlobalVariables.stubHookO();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String api = "Users";
		String method = "userLoginStartWithHashPassword";

		// Chooses the server method. NIP remote users get a remote login. Legacy ONE builds switch
		// to the T1C api and overwrite "password" with a Crypto-encoded form of the password
		// bytes. Everyone else keeps the hashed-password login.
		if ("NIP".equals(AppConfig.vendorCode) && !username.startsWith("mebuser-")) {
			method = "userRemoteLoginStart";
		} else if (AppConfig.isOneLegacy) {
			method = "userLoginStartMebAndT1C";
			api = "T1C";
			try {
				jsonObj.put("password", Crypto.encode(password.getBytes()));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		new HttpRequestTask(method, api, method, jsonObj, this, false)
				.execute(new String[] { url });
		
		return;
	}

	/**
	 * Set only from a successful create-account result, and read by the userLogout reply to log in
	 * again with the new account.
	 */
	public String usernameFromReg = null;
	protected String passwordFromReg = null;
	public boolean waitingForLogin = false;

	/**
	 * Needs a connection. No loading dialog is shown in landscape. The stored token is sent, and
	 * the reply arrives under the exact key "userLogout".
	 */
	public void logout() {
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage(
						"Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection detected. Cannot log out");
			}
		} else {
			int orientation = this.getResources().getConfiguration().orientation;
			boolean isDoingOn = (orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false);
			if (!isDoingOn) {
				showLoadingDialog("Logout", "Signing out...", true, false);
			}
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("token", GlobalVariables.userProfile.filePath);
				LogD(TAG, jsonObj.toString(2));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String url = MEB_SECURE_API_URL;
			new HttpRequestTask("userLogout", "Users", "userLogout", jsonObj, this, false)
					.execute(new String[] { url });
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		new StringBuilder("onActivityResult requestCode ").append(requestCode).append(", resultCode ").append(resultCode);GlobalVariables.stubHookO();
		// A login screen returning RESULT_OK, or a create-account screen returning
		// REQUEST_CODE_LOGIN as its result code, both show the success alert, but only when a
		// profile is loaded.
		if (((requestCode == REQUEST_CODE_LOGIN && resultCode == Activity.RESULT_OK) || (requestCode == REQUEST_CODE_CREATE_ACCOUNT && resultCode == REQUEST_CODE_LOGIN)) && GlobalVariables.userProfile != null) {
			showAlertDialog("Login Success!", "now you're login with account: "
					+ GlobalVariables.userProfile.getUserName());
		}
		switch (requestCode) {

		// A successful registration stores the new credentials and starts a logout. The userLogout
		// reply then logs in with them. Any other result code shows the add-book failure alert.
		case REQUEST_CODE_CREATE_ACCOUNT:
			if (resultCode == Activity.RESULT_OK) {
				usernameFromReg = intent.getStringExtra("username");
				passwordFromReg = intent.getStringExtra("password");
				logout();
			} else {
				showAlertDialog("Add Book Failed", "cannot add book to cart without login.");
			}
		default:
			break;
		}
	}

	public boolean requestDownlaodMissingThumbnail(Book2 book) {
		return false;
	}

	/**
	 * A highlighted bundle is bought through the T1C point API. Otherwise the cart is replaced by
	 * this one bundle and the checkout page opens in a web view that clears the cart after
	 * loading. In that branch highlighted is false, so the legacy extra is always false.
	 */
	public void userRequestBuyBundleViaWeb(StoreBundleItem bundle) {
		if (bundle != null) {
			if (bundle.highlighted) {
				connectToRequestBuyBunbleViaT1C(bundle);
			} else {
				GlobalVariables.getMyCart().clearCart();
				GlobalVariables.getMyCart().addBook(bundle);
				Intent intent = new Intent(getApplicationContext(), WebViewClientActivity.class);
				intent.putExtra("paysbuyURL", AppConfig.checkoutPageUrl);
				intent.putExtra("is_clear_cart_after_load", true);
				if (AppConfig.isOneLegacy) {
					intent.putExtra("is_buy_with_t1c_point", bundle.highlighted);
				}
				startActivityForResult(intent, REQUEST_CODE_BUYBOOK);
			}
		}
	}

	/**
	 * Sends the profile's filePath as the token and its url field as customer_mobile_id. The reply
	 * updates the stored point balance.
	 */
	public void userGetCustomerInfoT1C(){
		GlobalVariables.stubHookI();
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage(
					"Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {		
				showAlertMessage("No internet connection. Cannot get reward point");
			}
		} 
		else {								
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("token", GlobalVariables.userProfile.filePath);
				jsonObj.put("customer_mobile_id", GlobalVariables.userProfile.url);
			}	catch (JSONException e) {
			e.printStackTrace();
			}
			new HttpRequestTask("userGetCustomerInfoT1C", "T1C", "userGetCustomerInfoT1C",
							jsonObj, this, false).execute(new String[] {MEB_SECURE_API_URL});
			}	
	 }

	public void connectToUserGetBundleInformation() {
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage(
						"Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection. Cannot load website");
			}
		} else {
			// If the version lookup fails, appVersion stays null, and JSONObject.put with a null
			// value leaves "app_ver" out of the body.
			String appVersion = null;
			try {
				appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (GlobalVariables.userProfile == null) {
				GlobalVariables.loadUserProfile(this);
			}

			// request bundle information
			String url = MEB_SECURE_API_URL;
			JSONObject jsonObj = new JSONObject();
			try {
				String token = GlobalVariables.userProfile.filePath;
				jsonObj.put("token", token);
				jsonObj.put("app_id", AppConfig.appCode);
				jsonObj.put("app_type_id", AppConfig.storeType);
				jsonObj.put("app_platform", "AND");
				jsonObj.put("app_ver", appVersion);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String api = "Bundle";
			String method = "userGetBundleInformation";
			new HttpRequestTask(method, api, method, jsonObj, this, false).execute(url);
		}
	}

	/**
	 * The reply key depends on isBundle, but the server method is the same. The bundle key also
	 * triggers a refresh of bundle information.
	 */
	protected void connectToSaveT1CBackReceivedData(String extOrderId, String orderNo, boolean isBundle) {
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage(
						"Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection. Cannot load website");
			}
		} else {
			String appVersion = null;
			try {
				appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (GlobalVariables.userProfile == null) {
				GlobalVariables.loadUserProfile(this);
			}

			JSONObject jsonObj = new JSONObject();
			JSONArray jsonOrder = new JSONArray();
			try {
				jsonObj.put("token", GlobalVariables.userProfile.filePath);
								
				jsonObj.put("ext_order_id", extOrderId);
				jsonObj.put("order_no", orderNo);
				jsonObj.put("customer_mobile_id", GlobalVariables.userProfile.url);
				// The check value is the MD5 hex of a fixed layout of the ids. For ext "E1" and
				// order "O2" the input starts "mebT1C_ext-E1_order-O2_mid-", followed by the
				// profile url, "_token-" and the filePath.
				jsonObj.put("hash_value", GlobalVariables.md5Hex("mebT1C_ext-" + extOrderId 
							+ "_order-" + orderNo + "_mid-" + GlobalVariables.userProfile.url 
							+ "_token-" + GlobalVariables.userProfile.filePath));
				jsonObj.put("app_platform", "AND");
				jsonObj.put("app_ver", "" + appVersion);
				jsonObj.put("app_id", AppConfig.appCode);
				jsonObj.put("app_type_id", AppConfig.storeType);
				
				new StringBuilder("saveT1CBackReceivedData ").append(jsonObj.toString(5));GlobalVariables.stubHookO();
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			String api = "Store";
			String method = "saveT1CBackReceivedData";
			String from = "saveT1CBackReceivedData";
			
			if (isBundle == true) {
				from = "saveT1CBackReceivedBundleData";
			}
			new HttpRequestTask(from, api, method, jsonObj, this, false).execute(new String[]{MEB_SECURE_API_URL});
		}
	}

	/**
	 * Wraps the single bundle in a list, which works because StoreBundleItem is a Book2, and marks
	 * the call as a bundle purchase.
	 */
	protected void connectToRequestBuyBunbleViaT1C(StoreBundleItem bundle) {
		ArrayList<Book2> list = new ArrayList<Book2>();
		list.add(bundle);
		connectToRequestBuyBookAndSubscriptionViaT1C(list, true);
	}

	protected void connectToRequestBuyBookAndSubscriptionViaT1C(ArrayList<Book2> bookList) {
		connectToRequestBuyBookAndSubscriptionViaT1C(bookList, false);
	}
	
	/**
	 * Only the reply key changes with isBundle. Both forms call the same server method.
	 */
	protected void connectToRequestBuyBookAndSubscriptionViaT1C(ArrayList<Book2> bookList, boolean isBundle) {
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage(
					"Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection. Cannot load website");
			}
		} else {
			String appVersion = null;
			try {
				appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (GlobalVariables.userProfile == null) {
				GlobalVariables.loadUserProfile(this);
			}

			// build order list
			JSONObject jsonObj = new JSONObject();
			JSONArray jsonOrder = new JSONArray();
			try {
				jsonObj.put("token", GlobalVariables.userProfile.filePath);
				for (int i = 0; i < bookList.size(); i++) {
					JSONObject obj = new JSONObject();
					Book2 book = bookList.get(i);
					
					// buyAsSubs is checked first, so a book flagged both ways is ordered as a
					// subscription. A bundle-flagged book that is not a StoreBundleItem gets no id
					// field at all.
					if (book.buyAsSubs) {
						obj.put("subs_package_id", book.subsPackageId);	
					}
					else if (book.buyAsBundle) {
						if (book instanceof StoreBundleItem) {
							obj.put("bundle_type_item_id", ((StoreBundleItem)book).itemId);
						}
					}
					else {
						obj.put("book_id", book.bookId);
					}
					obj.put("user_id_seller", "");
					obj.put("promo_code", "");
					jsonOrder.put(i, obj);
				}
				jsonObj.put("order", jsonOrder);
				// A fixed value sent on every T1C purchase request.
				jsonObj.put("method", 10);
				jsonObj.put("app_platform", "AND");
				jsonObj.put("app_ver", "" + appVersion);
				jsonObj.put("app_id", AppConfig.appCode);
				jsonObj.put("app_type_id", AppConfig.storeType);

				new StringBuilder("requestBuyBookAndSubscriptionViaT1C ").append(jsonObj.toString(5));GlobalVariables.stubHookO();
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}

			String api = "Store";
			String method = "requestBuyBookAndSubscriptionViaT1C";
			String from = "requestBuyBookAndSubscriptionViaT1C";
			if (isBundle == true) {
				method = "requestBuyBookAndSubscriptionViaT1C";
				from = "requestBuyBundleViaT1C";
			}
			
			new HttpRequestTask(from, api, method, jsonObj, this, false).execute(new String[]{MEB_SECURE_API_URL});
		}
	}

	public void userRestoreDeletedBook(int bookId) {
		userRestoreDeletedBook(bookId, this);
	}

	/**
	 * Does nothing for an id of zero or below, or a null activity. The key
	 * "userRestoreDeletedBook/42" for book 42 lets the dispatcher recover the id from its suffix.
	 */
	public static void userRestoreDeletedBook(int bookId, ASKActivity activity) {
		if (bookId <= 0 || activity == null) {
			return;
		}

		if (!activity.checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				activity.showAlertMessage(
						"Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				activity.showAlertMessage("No internet connection. Cannot load website.");
			}
		}
		else {
			String appVersion = "";
			try {
				appVersion = activity.getPackageManager()
						.getPackageInfo(activity.getPackageName(), 0).versionName;
			} 
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			JSONObject jsonObj = new JSONObject();
			try {
				String token = GlobalVariables.userProfile.filePath;
				jsonObj.put("token", token);
				jsonObj.put("book_id", bookId);
				jsonObj.put("app_id", AppConfig.appCode);
				jsonObj.put("app_type_id", AppConfig.storeType);
				jsonObj.put("app_platform", "AND");
				jsonObj.put("app_ver", appVersion);
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			activity.showLoadingDialog("Connect to Server", "Restoring... Please wait", true, false);

			String api = "Users";
			String method = "userRestoreDeletedBook";
			new HttpRequestTask(method + "/" + bookId, api, method, jsonObj, activity, false)
					.execute(new String[] { MEB_SECURE_API_URL });
		}
	}

	public void openPlayStore() {
		openPlayStore(0);
	}

	public void openPlayStore(int requestCode) {
		openPlayStore(requestCode, false);
	}

	/**
	 * Tries the market URI first and falls back to the web store page when no app can open it. The
	 * e-ink flag picks a fixed package id, and otherwise AppConfig.appPackage is used.
	 */
	public void openPlayStore(int requestCode, boolean isEInkVersion) {
		if (isEInkVersion) {
			try {
				startActivityForResult(
						new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.example.readereink")),
						requestCode);
			} catch (ActivityNotFoundException anfe) {
				startActivityForResult(
						new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=com.example.readereink")),
						requestCode);
			}
		} else {
			try {
				startActivityForResult(
						new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + AppConfig.appPackage)),
						requestCode);
			} catch (ActivityNotFoundException anfe) {
				startActivityForResult(
						new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id="
										+ AppConfig.appPackage)), requestCode);
			}
		}
	}

	/**
	 * Short forms fill in the app name as title and an "ok" button, plus "cancel" when a cancel
	 * listener is given.
	 */
	public AlertDialog showAlertDialog(String message) {
		return showAlertDialog(AppConfig.appName, message, null);
	}

	public AlertDialog showAlertDialog(String title, String message) {
		return showAlertDialog(title, message, null);
	}

	public AlertDialog showAlertDialog(String title, String message,
			DialogInterface.OnClickListener okListener) {
		return showAlertDialog(title, message, "ok", okListener, null, null, null, null);
	}

	public AlertDialog showAlertDialog(String title, String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		return showAlertDialog(title, message, "ok", okListener, null, null, "cancel", cancelListener);
	}

	/**
	 * editText must be non-null because it is laid out and set as the dialog body. Unlike the full
	 * overload, this dialog is not tracked in alertDialog and keeps the default font.
	 */
	public AlertDialog showAlertDialog(String title, String message, EditText editText,
			DialogInterface.OnClickListener posListener, DialogInterface.OnClickListener negListener) {
		AlertDialog alert = null;
		if (isDestroyed)
			return alert;
		Activity activity = getBaseDialogContext();
		if (isPaused) {
			new StringBuilder().append(activity.getClass().getName()).append(" showAlertDialog when activity is paused");GlobalVariables.stubHookP();
		} else {
			new StringBuilder("showAlertDialog call from ").append(activity.getClass().getName());GlobalVariables.stubHookO();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setIcon(R.drawable.ic_meb);

			builder.setMessage(message);
			editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			builder.setView(editText);
			builder.setPositiveButton("ok", posListener);
			builder.setNegativeButton("cancel", negListener);
			alert = builder.show();
		}
		return alert;
	}

	public AlertDialog showAlertDialog(String title, String message, String positiveText,
		DialogInterface.OnClickListener positiveClickListener, String neutralText, 
		DialogInterface.OnClickListener neutralClickListener, String negativeText,
		DialogInterface.OnClickListener negativeClickListener) {

		return showAlertDialog(title, message, positiveText, positiveClickListener, neutralText,
				neutralClickListener, negativeText, negativeClickListener, false);
	}

	/**
	 * Nothing is shown if the activity is destroyed or paused. The last dialog and its message are
	 * remembered so that a repeat of the same text can replace the earlier one when the flag is
	 * set. The message view gets the regular font from assets.
	 */
	public AlertDialog showAlertDialog(String title, String message, String positiveText,
		DialogInterface.OnClickListener positiveClickListener, String neutralText, 
		DialogInterface.OnClickListener neutralClickListener, String negativeText,
		DialogInterface.OnClickListener negativeClickListener, boolean dismissPreviousAlertWithSameMessage) {

		AlertDialog alert = null;
		if (isDestroyed)
			return alert;
		Activity activity = getBaseDialogContext();
		if (isPaused) {
			new StringBuilder().append(activity.getClass().getName()).append(" showAlertDialog when activity is paused");GlobalVariables.stubHookP();
		} else {
			new StringBuilder("showAlertDialog call from ").append(activity.getClass().getName());GlobalVariables.stubHookO();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setIcon(R.drawable.ic_meb);

			builder.setMessage(message);

			if (positiveText != null || "".equals(positiveText)) {
				builder.setPositiveButton(positiveText, positiveClickListener);
			}

			if (neutralText != null || "".equals(neutralText)) {
				builder.setNeutralButton(neutralText, neutralClickListener);
			}
			
			if (negativeText != null || "".equals(negativeText)) {
				builder.setNegativeButton(negativeText, negativeClickListener);
			}
			
			// Example: two "Network error" alerts with the flag set, where the first is dismissed
			// before the second appears. Without the flag both stay on screen.
			if (alertDialog != null && dismissPreviousAlertWithSameMessage 
					&& alertText != null && alertText.equals(message)) {
				alertDialog.dismiss();
			}
			alert = builder.show();
			TextView textMessage = (TextView) alert.findViewById(android.R.id.message);
			Typeface face = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
			textMessage.setTypeface(face);
			alertDialog = alert;
			alertText = message;
			// A dismissal clears the tracked dialog only if it is still the current one, so
			// closing an older alert does not forget a newer one.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (dialog == alertDialog)
						alertDialog = null;
				}
			});
		}
		
		return alert;
	}

	Dialog requestInternetConectingDialog;
	private ConnectingWiFiDialog conectingWiFiDialog;

	private void createConectingWiFiDialog() {
		conectingWiFiDialog = new ConnectingWiFiDialog(getBaseDialogContext(), this);
	}

	/**
	 * Shown only when the current book is not listed in the store. The text comes from the
	 * dialog_request_subscribe string resource.
	 */
	public void showUserNoBundle() {
		if (!GlobalVariables.currentBook.showInStore) {
			String msg = ActivityCompat21.a
					.b(R.string.dialog_request_subscribe);
			showAlertDialog("Cannot Get Book", msg);
		}
	}

	/**
	 * Declining or cancelling the dialog calls onBackPressed to leave the screen. The update
	 * button, set as the negative button, opens the store listing.
	 */
	protected void showAppHasNewVersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_meb);
		builder.setPositiveButton("No, Thanks", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onBackPressed();
			}
		});
		builder.setNegativeButton("Update " + AppConfig.appName,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openPlayStore();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				onBackPressed();
			}
		});
		builder.setTitle(AppConfig.appName + " has update");
		builder.setMessage(AppConfig.appName
				+ " \u0e21\u0e35 version \u0e43\u0e2b\u0e21\u0e48\u0e41\u0e25\u0e49\u0e27\n"
				+ "\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16 update version \u0e43\u0e2b\u0e21\u0e48\u0e44\u0e14\u0e49\u0e17\u0e35\u0e48 Google Play Store");
		builder.show();
	}

	public void showConnectingInternetDialog() {
		showConnectingInternetDialog(null, null);
	}

	public void showConnectingInternetDialog(Runnable onConnectedCallback) {
		showConnectingInternetDialog(onConnectedCallback, null);
	}

	/**
	 * The Wi-Fi dialog is built on first use and reused afterwards, with new callbacks each time.
	 */
	public void showConnectingInternetDialog(Runnable onConnectedCallback, Runnable onCanceledCallback) {
		if (conectingWiFiDialog == null)
			createConectingWiFiDialog();

		conectingWiFiDialog.show(onConnectedCallback, onCanceledCallback);
	}

	/**
	 * A dialog already showing is dismissed and shown again.
	 */
	public void showRequestEnableWiFiDialog() {
		if (requestInternetConectingDialog == null) {
			createRequestInternetConnectionDialog();
		}
		if (requestInternetConectingDialog.isShowing())
			requestInternetConectingDialog.dismiss();
		requestInternetConectingDialog.show();
	}

	/**
	 * Built only once. Sizes scale by mainTabActivity's scale and textScale, so that activity must
	 * already be set. One of two label sets is used, and the English set applies when the checked
	 * value is non-zero.
	 */
	public void createRequestInternetConnectionDialog() {
		if (requestInternetConectingDialog != null) {
			return;
		}
		requestInternetConectingDialog = new Dialog(this);
		requestInternetConectingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WifiManager manager = (WifiManager) getBaseDialogContext().getSystemService(
				Context.WIFI_SERVICE);
		final WifiManager wifiManager = manager;

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout mainLayout = (LinearLayout) inflater.inflate(
				R.layout.listvieweinkwifidialoglayout, null, false);

		TextView dialogTextView = (TextView) mainLayout.findViewById(R.id.listviewEinkDialogTextView);
		TextView wifiConnectionTextView = (TextView) mainLayout
				.findViewById(R.id.wifiConnectionTextView);
		Button positiveButton = (Button) mainLayout.findViewById(R.id.positiveButton);
		Button negativeButton = (Button) mainLayout.findViewById(R.id.negativeButton);

		mainLayout.setBackgroundResource(R.drawable.border_shape_eink);
		dialogTextView.setBackgroundColor(Color.BLACK);
		dialogTextView.setTextColor(Color.WHITE);
		int margin = (int) (60 * GlobalVariables.mainTabActivity.scale);
		dialogTextView.getLayoutParams().height = margin;
		dialogTextView.setTextSize(30 * GlobalVariables.mainTabActivity.textScale);

		if (ActivityCompat21.a.d == 0) {
			dialogTextView.setText("\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e15\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15");
			wifiConnectionTextView.setText("\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e40\u0e1b\u0e34\u0e14 wifi \u0e2b\u0e23\u0e37\u0e2d\u0e44\u0e21\u0e48?");
			positiveButton.setText("\u0e15\u0e01\u0e25\u0e07");
			negativeButton.setText("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01");
		} else {
			dialogTextView.setText("No Internet Connecting");
			wifiConnectionTextView.setText("Do you want to turn on wifi?");
			positiveButton.setText("Ok");
			negativeButton.setText("Cancel");
		}

		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestInternetConectingDialog.dismiss();
				// toggle wifi off and on again
				wifiManager.setWifiEnabled(false);
				Handler uiHandler = new Handler();
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						wifiManager.setWifiEnabled(true);
					}
				}, 1500);
			}
		});
		final Dialog dialog = requestInternetConectingDialog;
		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		requestInternetConectingDialog.setContentView(mainLayout);
	}

	public boolean checkInternetConnection() {
		return checkInternetConnection(false);
	}
	
	private Handler handler = new Handler();
	private boolean delayWifiDialog = true;
	
	/**
	 * True only when an active network is both available and connected. When requested, a failed
	 * check shows the Wi-Fi dialog at most once until the flag resets.
	 */
	public boolean checkInternetConnection(boolean requestWifiDialog) {
		ConnectivityManager dialogCM = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNet = dialogCM.getActiveNetworkInfo();
		if (activeNet != null && activeNet.isAvailable() && activeNet.isConnected()) {
			return true;
		} else {
			GlobalVariables.stubHookM();
			if (requestWifiDialog && delayWifiDialog) {
				showRequestEnableWiFiDialog();
				delayWifiDialog = false;
			}
			// allow the wifi dialog again after 10 seconds
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					delayWifiDialog = true;
				}
			}, 10000);
			
			return false;
		}
	}

	/**
	 * A probe request with a 3000 ms timeout. The reply arrives under the caller's from key.
	 */
	public void checkIsMebValidAsync(String from) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("mebtest", "input");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		int timeoutConnection = 3000;
		String api = "Users";
		String method = "isServerValid";
		String url = MEB_SECURE_API_URL;
		HttpRequestTask task = new HttpRequestTask(from, api, method, jsonObj, this, false, timeoutConnection);
		task.execute(new String[] { url });
	}

	protected void showSelectBundleDialog(final OnBundleSelectedListener selectedCallback) {
		if (GlobalVariables.libraryBooks != null) {

			// Snapshots libraryBooks so that list positions stay fixed while the dialog is open.
			final StoreBundle[] bundles = GlobalVariables.libraryBooks.values().toArray(
					new StoreBundle[GlobalVariables.libraryBooks.values().size()]);
			final Dialog dialog = new Dialog(getBaseDialogContext());

			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ListView listBox = (ListView) inflater.inflate(R.layout.orientationlistviewlayout, null,
					false);
			listBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Picking the bundle that is already current only closes the dialog. A
					// different one becomes currentBook and the callback is notified.
					int bundleType = bundles[position].bundleType;
					StoreBundle b = GlobalVariables.libraryBooks.get(bundleType);
					if (b.bundleType != GlobalVariables.currentBook.bundleType) {
						GlobalVariables.currentBook = GlobalVariables.libraryBooks.get(bundles[position].bundleType);
						selectedCallback.onBundleSelected();
					}
					dialog.dismiss();
				}
			});
			// selectedCallback is cast to Context and Activity, so it must be an Activity. Rows
			// use larger text and padding on tablets.
			ArrayAdapter<StoreBundle> adapter = new ArrayAdapter<StoreBundle>(
					(Context) selectedCallback, R.layout.orientationrowlayout, bundles) {
				private final Activity activity = (Activity) selectedCallback;

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					LayoutInflater inflater = (LayoutInflater) activity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View row = convertView;
					if (row == null) {
						row = inflater.inflate(R.layout.orientationrowlayout, parent, false);
					}
					TextView titleTextView = (TextView) row.findViewById(R.id.orientationTextView);
					ImageView iconImageView = (ImageView) row.findViewById(R.id.orientationIcon);
					titleTextView
							.setText(GlobalVariables.libraryBooks
									.get(bundles[position].bundleType).typeName);
					iconImageView.setVisibility(View.GONE);
					if (GlobalVariables.isTablet(activity)) {
						titleTextView.setTextSize(30);
						row.setPadding(0, 10, 0, 10);
					} else {
						titleTextView.setTextSize(22);
						row.setPadding(0, 3, 0, 3);
					}
					return row;
				}
			};
			listBox.setAdapter(adapter);
			dialog.setTitle("Select Store");
			dialog.setContentView(listBox);
			dialog.show();
		}
	}

	public static void showRequestTheOneLoginDialog(ASKActivity activity) {
		showRequestTheOneLoginDialog(activity, false);
	}
	/**
	 * Results come back to onActivityResult with REQUEST_CODE_T1C_LOGIN. The extra key is spelled
	 * "isFirstTimeReuest", and the reading screen must use the same spelling.
	 */
	public static void showRequestTheOneLoginDialog(ASKActivity activity, boolean isFirstTime) {
		Intent intent = new Intent(activity, TheOneCardLoginActivity.class);
		intent.putExtra("isFirstTimeReuest", isFirstTime);

		activity.startActivityForResult(intent, REQUEST_CODE_T1C_LOGIN);
	}

}
