/*
 * Shows the user's cart as a list, totals its prices and starts checkout along a path chosen by
 * AppConfig vendor and app codes. onCreate sizes views from density scales and applies vendor
 * theming, then loadCartItems copies GlobalVariables.getMyCart() into cartBooks, queues books
 * lacking a small local thumbnail in bookIdQueue and asks the server for their links one book at a
 * time. Server replies come back through getASKAsyncTaskFinishedResponseString, routed by a
 * "name/id" tag: links start downloadThumbnail, finished downloads refresh the adapter, and
 * purchase replies open WebViewClientActivity with request code 1995. onActivityResult then either
 * syncs the shelf or opens the main tab.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Book2;
import unnamed.BookPack;
import unnamed.AppConfig;
import unnamed.FileDownloadTask;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import unnamed.MyCartAdapter;
import unnamed.ServerCheckTask;

/**
 * ASKActivity supplies the async callbacks that deliver HTTP and download replies to the two
 * handler methods below; the scroll methods exist to satisfy AbsListView.OnScrollListener.
 */
public class MyCartActivity extends ASKActivity implements AbsListView.OnScrollListener {
	/**
	 * Every HttpRequestTask this class runs is executed against this URL; the tag and method
	 * arguments of each task decide which reply branch handles it.
	 */
	static final String httpsIndexUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	private static final String httpIndexUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

	/**
	 * Refilled from the global cart by loadCartItems and passed to MyCartAdapter; updateCartView
	 * sums its prices and onResume compares its size with the global cart to decide on a reload.
	 */
	public ArrayList<Book2> cartBooks;
	private ListView bookListView;
	private LinearLayout headerLayout;
	/**
	 * Package-private so the radio listener can compare the checked id with this button's id.
	 */
	RadioButton counterServiceRadio;
	private RadioButton creditRadio;
	private LinearLayout bgHolderLayout;
	private TextView headerTextView;
	private TextView promotionLabel;
	private Typeface typeface;
	private TextView totalTextView;
	/**
	 * Books still waiting for a thumbnail link, keyed by a time-of-day string. TreeMap orders
	 * these keys as strings, so firstKey is the lexicographically smallest, e.g. "1000" comes
	 * before "999". Entries are removed by book id once that book's link reply succeeds.
	 */
	private SortedMap<String, Integer> bookIdQueue;
	private MyCartAdapter cartAdapter;
	/**
	 * Sent as the "method" field of the purchase request and appended to its tag, from which the
	 * reply handler reads it back.
	 */
	String paymentMethod = "11";// "03" when counter service is selected, else "11"
	/**
	 * Sum of the rounded priceBaht of cartBooks, recomputed by every updateCartView; the default
	 * checkout path needs it above zero.
	 */
	int totalPrice = 0;
	private Button checkoutButton;
	private Button keepShoppingButton;
	private RadioGroup paymentRadioGroup;
	/**
	 * True until updateCartView first builds an adapter; while true, onResume skips its reload
	 * check and updateCartView creates a new adapter regardless of forceRecreate.
	 */
	private Boolean adapterPending = true;
	/**
	 * Set when a link request is sent and cleared only by a successful reply, so at most one
	 * getBookThumbnailLink request is out at a time; a reply without success leaves it set, and
	 * requestBookThumbnailLink then sends nothing further.
	 */
	private boolean linkRequestPending = false;
	private int missingThumbnailCount = 0;

	/**
	 * Set in onCreate: baseScale is pixels per dp, layoutScale adds the width factor and the 0.8
	 * tablet factor, and buttonScale and textScale apply font density scales on top of
	 * layoutScale.
	 */
	private float baseScale = 1;
	private float layoutScale = 1;
	private float buttonScale = 1;
	private float textScale = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Load the profile before any view setup, since later steps read userProfile and the cart
		// held in GlobalVariables.
		if (GlobalVariables.userProfile==null) {
			LogD("MyCartActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
		}

		if (GlobalVariables.isTablet(this)) {
			setContentView(R.layout.mycartlayouttablet);
		} else {
			setContentView(R.layout.mycartlayout);
		}
		// set layout base scales
		float screenScale = 1;
		if (GlobalVariables.isTablet(this)) {
			screenScale = 0.8F;
		}
		baseScale = GlobalVariables.dpToPx(1, this);// convert dp to px
		// Example: with 2 px per dp, width scale 1 and a tablet, layoutScale is 2 * 1 * 0.8 = 1.6,
		// so the 48 header below becomes (int) 76.8 = 76 px.
		layoutScale = baseScale * FontUtil.getWidthScale(1, this)* screenScale;
		buttonScale = FontUtil.getSmallDensityScale(1, this) * layoutScale;
		textScale = FontUtil.getDensityScale(1, this) * layoutScale;

		headerLayout = (LinearLayout) findViewById(R.id.header);
		headerLayout.getLayoutParams().height = (int) (48 * layoutScale);
		bgHolderLayout = (LinearLayout) findViewById(R.id.mycartBgHolderLayout);
		headerTextView = (TextView) findViewById(R.id.headerTextView);
		typeface = Typeface.createFromAsset(this.getApplicationContext().getAssets(), FontUtil.regularFontPath);

		// Only these three vendors get the themed header; isOneLegacy then overrides the colours
		// just set, and otherwise NIP alone replaces the holder background.
		if ("ASK".equals(AppConfig.vendorCode) || "NIP".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {

			bgHolderLayout.setBackgroundColor(getResources().getColor(R.color.maintabviewbuttontextcolor));
			headerLayout.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
			headerLayout.setGravity(Gravity.CENTER);
			headerTextView.setTextSize(35 * textScale);
			headerTextView.getLayoutParams().height = (int) (35 * layoutScale);
			headerTextView.setTextColor(getResources().getColor(R.color.app_theme_shelf_color));// text color
			headerTextView.setTypeface(typeface);

			if (AppConfig.isOneLegacy) {
				bgHolderLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));// holder background color
				headerLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));// header color
				headerTextView.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
			} else if ("NIP".equals(AppConfig.vendorCode)) {
				bgHolderLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
			}
		}
		bookListView = (ListView) findViewById(R.id.bookStoreListView);
		bookListView.setBackgroundResource(R.drawable.list_selector_normal);
		// Before API 11 a list draws its cache colour and scrolling cache while scrolling;
		// clearing both keeps the selector background visible during a fling.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			bookListView.setCacheColorHint(0);
			bookListView.setScrollingCacheEnabled(false);
			bookListView.setDividerHeight(0);

		}
		bookListView.setOnScrollListener(this);
		totalTextView = (TextView) findViewById(R.id.textViewTotal);
		totalTextView.setTypeface(typeface);
		paymentRadioGroup = (RadioGroup) findViewById(R.id.radioGroup1);

		creditRadio = (RadioButton) findViewById(R.id.radioCredit);
		creditRadio.setTypeface(typeface);
		creditRadio.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));

		counterServiceRadio = (RadioButton) findViewById(R.id.radioCounterService);
		counterServiceRadio.setTypeface(typeface);
		counterServiceRadio.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));

		// This hide is not final: the appCode check further down sets the group's visibility again
		// for every app, so that later check decides what the user sees.
		if ("CUB".equals(AppConfig.vendorCode) || "NIP".equals(AppConfig.vendorCode)) {
			paymentRadioGroup.setVisibility(View.GONE);
		}
		registerForContextMenu(bookListView);
		String appVersion = "";
		try {
			appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// Captured so the click listener below can call this activity's methods by name.
		MyCartActivity currentActivity = this;

		checkoutButton = (Button) findViewById(R.id.buttonProceedCheckout);
		checkoutButton.setTypeface(typeface);
		checkoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Vendor checks run before the appCode check, so CUB or NIP always take
				// startCheckout even when appCode is BS7; any other app opens
				// AppConfig.checkoutPageUrl directly.
				if ("CUB".equals(AppConfig.vendorCode))
					currentActivity.startCheckout();
				else if ("NIP".equals(AppConfig.vendorCode))
					currentActivity.startCheckout();
				else if ("BS7".equals(AppConfig.appCode)) {
					MyCartActivity activity = currentActivity;
					// Read at click time, so the last radio choice, "03" or "11", goes into both
					// the request body and its tag.
					String method = currentActivity.paymentMethod;
					GlobalVariables.debugLog();
					if (GlobalVariables.getMyCart() == null)
						GlobalVariables.loadUserProfile(activity);
					// Exactly one outcome follows: an empty-cart alert, an offline alert, or the
					// server request, and the loading dialog is shown only on that last path.
					if (GlobalVariables.getMyCart().items.size() <= 0) {
						activity.showAlertMessage("No book in cart");
					} else if (!activity.checkInternetConnection()) {
						if ("NIP".equals(AppConfig.vendorCode)) {
							activity.showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
						} else {
							activity.showAlertMessage("No internet connection. Cannot buy book");
						}
					} else {
						// This dialog stays up until the PayAtAll reply branch dismisses it.
						activity.showLoadingDialog("Connect to Server", "Connecting ... Please wait", true, false);
						JSONObject jsonObjectSend = new JSONObject();
						JSONArray orderArray = new JSONArray();
						String versionName;
						try {
							versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
						} catch (PackageManager.NameNotFoundException e1) {
							e1.printStackTrace();
							versionName = "";
						}
						try {
							// The session token sent is whatever userProfile.filePath holds; every
							// request body built in this class takes its token from this field.
							jsonObjectSend.put("token", GlobalVariables.userProfile.filePath);
							jsonObjectSend.put("app_id", AppConfig.appCode);
							jsonObjectSend.put("app_type_id", AppConfig.storeType);
							jsonObjectSend.put("app_platform", "AND");
							jsonObjectSend.put("app_ver", versionName);
							jsonObjectSend.put("method", method);
							// one order entry per cart item: a book or a subscription package
							for (int i = 0; i < GlobalVariables.getMyCart().items.size(); i++) {
								JSONObject orderItem = new JSONObject();
								Book2 aBook = GlobalVariables.getMyCart().items.get(i);
								// buyAsSubs chooses which id identifies the entry and the other
								// key is left out, e.g. a subscription item sends subs_package_id
								// only.
								if (!aBook.buyAsSubs) {
									orderItem.put("book_id", aBook.bookId);
								} else {
									orderItem.put("subs_package_id", aBook.subsPackageId);
								}
								orderItem.put("user_id_seller", "");
								orderItem.put("promo_code", "");
								// Index i matches the item's position in the cart, so the order
								// array follows cart order.
								orderArray.put(i, orderItem);
							}
							jsonObjectSend.put("order", orderArray);
							jsonObjectSend.toString(2);
							GlobalVariables.debugLog();
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// Example tag: "requestBuyBookAndSubscriptionViaPayAtAll/03"; the reply
						// handler splits on '/' and forwards "03" as the method.
						HttpRequestTask requestTask = new HttpRequestTask("requestBuyBookAndSubscriptionViaPayAtAll/" + method, "Store",
								"requestBuyBookAndSubscriptionViaPayAtAll", jsonObjectSend, activity, false);
						GlobalVariables.debugLog();
						requestTask.execute(httpsIndexUrl);
					}
				}
				else {
					// A cart holding only books whose prices round to 0, e.g. 0.4 baht, gives
					// totalPrice 0 and is reported as "No book in cart".
					if (GlobalVariables.getMyCart().items.size() > 0 && totalPrice > 0) {
						Intent browserIntent = new Intent(getApplicationContext(), WebViewClientActivity.class);
						browserIntent.putExtra("paysbuyURL", AppConfig.checkoutPageUrl);
						// Request code 1995 is shared by all checkout paths and is the only code
						// onActivityResult handles.
						startActivityForResult(browserIntent, 1995);
					} else {
						showAlertMessage("No book in cart");
					}
				}
			}
		});
		promotionLabel = (TextView) findViewById(R.id.promotionLabelText);
		keepShoppingButton = (Button) findViewById(R.id.buttonKeepShopping);

		// Only NIP shows this button, and it simply finishes the cart screen to return to the
		// previous one; other vendors hide it.
		if (keepShoppingButton != null) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				keepShoppingButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			} else {
				keepShoppingButton.setVisibility(View.GONE);
			}
		}

		// NIP uses fixed heights and widths scaled by layoutScale; keepShoppingButton is
		// dereferenced here, so the NIP layouts carry that button.
		if ("NIP".equals(AppConfig.vendorCode)) {
			promotionLabel.getLayoutParams().height = (int) (40 * layoutScale);
			promotionLabel.setTextSize(25 * textScale);
			promotionLabel.setTypeface(typeface);

			checkoutButton.getLayoutParams().height = (int) (40 * layoutScale);
			checkoutButton.getLayoutParams().width = (int) (60 * layoutScale);
			checkoutButton.setTextSize(35 * buttonScale);

			keepShoppingButton.getLayoutParams().height = (int) (40 * layoutScale);
			keepShoppingButton.getLayoutParams().width = (int) (60 * layoutScale);
			keepShoppingButton.setTextSize(35 * buttonScale);
			keepShoppingButton.setTypeface(typeface);
		}

		// Only appCode BS7 shows the payment choice and tracks it; every other app hides the group
		// regardless of the vendor check above.
		if ("BS7".equals(AppConfig.appCode)) {
			paymentRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
					// get selected radio button from radioGroup
					final int selectedId = group.getCheckedRadioButtonId();
					if (selectedId == counterServiceRadio.getId()) {
						paymentMethod = "03";
					} else {
						paymentMethod = "11";
					}
				}
			});
			paymentRadioGroup.setVisibility(View.VISIBLE);
		} else {
			paymentRadioGroup.setVisibility(View.GONE);
		}

		cartBooks = new ArrayList<Book2>();
		bookIdQueue = new TreeMap<String, Integer>();
		bookIdQueue.clear();

		// Runs after the lists are created, because it fills cartBooks and queues into
		// bookIdQueue.
		loadCartItems();
		// Language mode 0 selects the Thai labels; any other value uses English.
		if (GlobalVariables.getEffectiveLanguageMode() == 0) { // is Thai
			headerTextView.setText("แก้ไขตะกร้าสินค้า");
			checkoutButton.setText("ชำระเงินเลย");
		} else {
			headerTextView.setText("Edit Cart");
			checkoutButton.setText("Preceed to Check out");

		}

	}

	/**
	 * Path for CUB and NIP: checks the cart and network, then opens a fixed payment page in
	 * WebViewClientActivity under request code 1995. Unlike the default path it ignores
	 * totalPrice, so a cart of zero-priced books still proceeds.
	 */
	public final void startCheckout() {
		if (GlobalVariables.getMyCart() == null)
			GlobalVariables.loadUserProfile(this);
		if (GlobalVariables.getMyCart().items.size() > 0) {
			if (checkInternetConnection() == false) {
				if ("NIP".equals(AppConfig.vendorCode)) {
					showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
				} else {
					showAlertMessage("No internet connection. Cannot buy book");
				}
			} else {
				Intent browserIntent = new Intent(getApplicationContext(), WebViewClientActivity.class);
				browserIntent.putExtra("paysbuyURL", "https://secure.bookstore.example/StartReqExtPayment.php");
				startActivityForResult(browserIntent, 1995);
			}

		} else {
			showAlertMessage("No book in cart");
		}

	}

	@Override
	public void onResume() {
		// onCreate already built an adapter, so this check runs on each resume; only the item
		// counts are compared, e.g. 3 shown against 2 in the global cart triggers a full reload,
		// while a same-count swap keeps the current list.
		if (!adapterPending) {
			if (cartBooks != null && cartBooks.size() != GlobalVariables.getMyCart().items.size()) {
				loadCartItems();
			}
		}

		super.onResume();
	}

	/**
	 * Rebuilds cartBooks from the global cart, queues each book whose small thumbnail is not
	 * stored locally, redraws the list with a fresh adapter and starts the first link request.
	 * bookIdQueue is not cleared here, so entries queued by an earlier call remain.
	 */
	private void loadCartItems() {
		if (GlobalVariables.getMyCart() == null)
			GlobalVariables.loadUserProfile(this);

		if (cartBooks == null) {
			cartBooks = new ArrayList<Book2>();
		} else {
			cartBooks.clear();
		}
		for (int i = 0; i < GlobalVariables.getMyCart().items.size(); i++) {

			Book2 aBook = GlobalVariables.getMyCart().items.get(i);
			cartBooks.add(aBook);
			// queue key built from the current time of day
			String mapKey = "";
			Calendar tempCal = Calendar.getInstance();
			int millis = tempCal.get(Calendar.MILLISECOND);
			int second = tempCal.get(Calendar.SECOND);
			int minute = tempCal.get(Calendar.MINUTE);
			int hour = tempCal.get(Calendar.HOUR);
			// HOUR is the 12-hour field. Example at hour 2, 03:04.005: 5 + 4*1000 + 3*60000 +
			// 2*1440000 = 3064005, key "3064005". Items handled in the same millisecond get the
			// same key, and put keeps only the last book id for it.
			millis += second * 1000;
			millis += minute * 1000 * 60;
			millis += hour * 1000 * 60 * 24;
			mapKey = String.valueOf(millis);
			// The same "small/" subdirectory is used by downloadThumbnail and by discardPages in
			// the reply handler.
			String path = AppConfig.storeThumbnailDir + "small/";

			if (!aBook.hasLocalCopy(path))
			{
				LogD("MyCartActivity", "thumbnail not found!: " + aBook.bookId);
				missingThumbnailCount++;
				bookIdQueue.put(mapKey, aBook.bookId);
			}
		}

		// forceRecreate is needed because cartBooks was just refilled; link fetching starts only
		// after the list is on screen.
		updateCartView(true);// add data to controls
		requestBookThumbnailLink();
	}

	/**
	 * Sends one getBookThumbnailLink request for the book under the smallest queue key unless one
	 * is already out. The success reply removes that book and calls this again, so the queue
	 * drains one book per round trip. The tag "getBookThumbnailLink/42" carries the id, read back
	 * with substring(21) as "42".
	 */
	private void requestBookThumbnailLink() {
		if (bookIdQueue.isEmpty()== false) {
			String usingKey = bookIdQueue.firstKey();
			int bookid = bookIdQueue.get(usingKey);
			String size = Book2.getScreenSize(this);
			LogD("MyCartActivity", "getBookThumbnailLink bookid : " + bookid  );
			if (linkRequestPending == false) {
				linkRequestPending = true;
				JSONObject jsonObjectSend = new JSONObject();
				try {
					jsonObjectSend.put("size", size);
					jsonObjectSend.put("book_id", bookid);
					jsonObjectSend.toString(2);
					GlobalVariables.debugLog();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				new HttpRequestTask("getBookThumbnailLink/" + bookid, "MyBook", "getBookThumbnailLink", jsonObjectSend, this, false).execute(httpsIndexUrl);
			}
		}

	}

	/**
	 * Called from OpenMainTabListener and after a successful BS7 payment; this activity is not
	 * finished, so it stays on the back stack.
	 */
	public final void openMainTab() {
		Intent intent = new Intent(getApplicationContext(), MainTabViewActivity.class);
		startActivity(intent);
	}

	/**
	 * The first call or forceRecreate builds a new MyCartAdapter over cartBooks; otherwise the
	 * existing adapter is notified. Prices are rounded one by one before adding, e.g. 10.5 + 10.5
	 * gives 11 + 11 = 22, not 21.
	 */
	public final void updateCartView(boolean forceRecreate) {
		GlobalVariables.refreshState();
		if (adapterPending == true || forceRecreate == true) {
			adapterPending = false;
			cartAdapter = new MyCartAdapter(this, cartBooks);
			bookListView.setAdapter(cartAdapter);
		} else {
			cartAdapter.notifyDataSetChanged();
		}

		totalPrice = 0;
		for (int i = 0; i < cartBooks.size(); i++) {
			totalPrice = totalPrice + (int) Math.round(cartBooks.get(i).priceBaht);
		}
		if (GlobalVariables.getEffectiveLanguageMode() == 0) {
			totalTextView.setText("รวมเป็นราคาทั้งหมด : " + totalPrice + " บาท");
		} else {
			totalTextView.setText("Total amount : " + totalPrice + " baht");
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// loadMore is true once the last visible row reaches the end of the list; nothing is
		// fetched, the event is only logged, and only when the list has rows.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

		if (loadMore) {
			if (totalItemCount > 0) {
				LogD("onScroll", "onScroll = Loadmore");
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Stream replies are ignored; every request here is read as a string.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseStream(String tag, InputStream streamResult) {
	}

	/**
	 * Dispatches replies by tag prefix. The status block is parsed first so all branches share
	 * success and message; if parsing fails, success stays false and message null, sending
	 * branches that check success to their error path. The superclass handler runs after any
	 * branch.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(String tag, String response) {

		if (GlobalVariables.userProfile == null) {
			LogD("ASKActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
		}

		boolean success = false;
		JSONObject jsonObjRecv = null;
		String message = null;
		try {
			jsonObjRecv = new JSONObject(response);
			LogD("MyCartActivity", "jsonObjRecv = " + jsonObjRecv.toString());
			JSONObject status = jsonObjRecv.getJSONObject("status");
			message = status.getString("message");
			success = (Boolean) status.get("success");
			LogD("MyCartActivity", "success = " + success);
			LogD("MyCartActivity", "message = " + message);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Tag "downloadThumbnailByUrl/<id>" from FileDownloadTask names the book whose image just
		// landed; only the matching row needs a refresh.
		if (tag.contains("downloadThumbnailByUrl")) {
			// tag format: "<name>/<id>"
			StringTokenizer token = new StringTokenizer(tag, "/");
			int index = 0;
			// Tags must hold exactly one '/', since a third token would not fit in this two-slot
			// array.
			String split[] = new String[2];
			while (token.hasMoreElements()) {
				split[index] = token.nextToken();
				index++;
			}

			String bookId = split[1];

			for (int i = 0; i < bookListView.getCount(); i++) {
				Book2 isBookPack = (Book2) bookListView.getItemAtPosition(i);
				if (isBookPack != null) {
					// A bookId of -5 marks a BookPack row; the id is searched among its inner
					// books instead.
					if (isBookPack.bookId == -5) {
						for (Book2 aBook : ((BookPack) isBookPack).books) {
							if (aBook.bookId == Integer.parseInt(bookId)) {
								final MyCartActivity currentActivity = this;
								// Posted via runOnUiThread so the notify runs on the main thread
								// whichever thread delivered the reply; the break that follows
								// leaves only the inner loop, so later rows are still scanned.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Stuff that updates the UI
										currentActivity.cartAdapter.notifyDataSetChanged();
									}
								});
								break;
							}
						}

					} else if (isBookPack.bookId == Integer.parseInt(bookId)) {
						cartAdapter.notifyDataSetChanged();
						break;
					}

				}
			}
			Book2.discardPages(AppConfig.storeThumbnailDir + "small/", Integer.parseInt(bookId));

		} else if (tag.startsWith("getBookThumbnailLink")) {
			LogD("MyCartActivity", "bookid = " + tag.substring(21));

			// Only a successful reply removes the book and clears linkRequestPending; a failed one
			// leaves both unchanged.
			if (success) {
				String link = "";
				if (jsonObjRecv != null) {
					try {
						link = jsonObjRecv.getString("link");
						LogD("MyCartActivity", "link from json = " + link);
						// Inside the try, so a reply lacking "link" skips the download, yet the
						// book is still removed from the queue below.
						downloadThumbnail(tag, link);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (!bookIdQueue.isEmpty()) {

					// Removal is by book id because the reply carries only the id in its tag, not
					// the queue key used to send it.
					String keyToRemove = findKeyByValue(bookIdQueue, Integer.parseInt(tag.substring(21)));
					LogD("MyCartActivity", "bookIdQueue remove key = " + keyToRemove);
					LogD("MyCartActivity", "bookIdQueue remove bookid = " + tag.substring(21));
					bookIdQueue.remove(keyToRemove);
				}

				linkRequestPending = false;

				// Chains the next request; the chain stops once the queue is empty.
				requestBookThumbnailLink();
			}
		} else if (tag.startsWith("requestBuyBookAndSubscriptionViaWeb")) {
			StringTokenizer token = new StringTokenizer(tag, "/");
			int index = 0;
			String split[] = new String[2];
			while (token.hasMoreElements()) {
				split[index] = token.nextToken();
				index++;
			}

			// The segment after '/' is the payment method, parsed below as an int, e.g. a tag
			// ending "/11" sends method 11 to sendPaySbuyDataToServer.
			String bookId = split[1];
			LogD("MyCartActivity", "request Buy Book Via Web method" + bookId);
			if (success) {
				try {
					JSONObject order = null;
					JSONArray jsonArray = new JSONArray();

					jsonObjRecv = new JSONObject(response);
					LogD("MyCartActivity", "jsonObjRecv = " + jsonObjRecv.toString());
					order = jsonObjRecv.getJSONObject("order");
					String orderNo = order.getString("number");
					String amount = order.getString("amount");
					int method = Integer.parseInt(bookId);
					GlobalVariables.debugLog();

					if (checkInternetConnection() == false) {
						if ("NIP".equals(AppConfig.vendorCode)) {
							showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
						} else {
							showAlertMessage("No internet connection. Cannot checkout");
						}
					} else {
						JSONObject jsonObjectSend = new JSONObject();
						jsonArray = new JSONArray();
						try {
							jsonObjectSend.put("token", GlobalVariables.userProfile.filePath);
							jsonObjectSend.put("order_no", orderNo);
							jsonObjectSend.put("amount", amount);
							jsonObjectSend.put("method", method);
							jsonObjectSend.toString(4);
							GlobalVariables.debugLog();
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The order number goes into the next tag so its reply branch can log it.
						new HttpRequestTask("sendPaySbuyDataToServer/" + orderNo, "Store", "sendPaySbuyDataToServer", jsonObjectSend, this, false).execute(httpsIndexUrl);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				if (message != null && message != "") {
					// These server codes get one fixed alert text; any other message is shown as
					// sent.
					if (message.contentEquals("requestFreeBookViaWebHasBookAlready") || message.contentEquals("requestBuyBookAndSubscriptionViaWebNoBookAndSubscriptionToBuy") || message.contentEquals("requestBuyBookAndSubscriptionViaWebNoBookToBuy") || message.contentEquals("requestBuyBookAndSubscriptionViaWebNoSubscriptionToBuy")) {
						showAlertDialog("Get Book Error", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
						dismissLoadingDialog();
					} else {
						showAlertDialog("Get Book Error", message);
						dismissLoadingDialog();
					}
				}
			}
		} else if (tag.startsWith("requestBuyBookAndSubscriptionViaPayAtAll")) {
			// For an empty response this alert is shown and handling continues: parsing already
			// failed, so success is false and message null, no second alert appears, and the
			// dialog is dismissed at the end.
			if(response== null || response.equals("") )
			{
				showAlertDialog("Get Book Error", "request buy book failed");
			}

			GlobalVariables.debugLog();

			StringTokenizer token = new StringTokenizer(tag, "/");
			int index = 0;
			String split[] = new String[2];
			while (token.hasMoreElements()) {
				split[index] = token.nextToken();
				index++;
			}

			String bookId = split[1];

			LogD("MyCartActivity", "request Buy Book Via pay@all method " + bookId);
			if (success) {
				try {
					JSONObject order = null;
					JSONArray jsonArray = new JSONArray();

					jsonObjRecv = new JSONObject(response);
					LogD("MyCartActivity", "jsonObjRecv = " + jsonObjRecv.toString());
					order = jsonObjRecv.getJSONObject("order");
					String extOrderId = order.getString("ext_order_id");
					String amount = order.getString("amount");
					String order_no = order.getString("order_no");

					dismissLoadingDialog();// hiding loading

					Intent intent = new Intent(getApplicationContext(), WebViewClientActivity.class);
					intent.putExtra("paysbuyURL", AppConfig.checkoutUrl);
					intent.putExtra("ext_order_id", extOrderId);
					intent.putExtra("amount", amount);
					intent.putExtra("order_no", order_no);
					// The method string from the tag, "03" or "11", is forwarded unchanged as an
					// extra.
					intent.putExtra("method", bookId);
					startActivityForResult(intent, 1995);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				if (message != null && message != "") {
					if (message.contentEquals("requestBuyBookAndSubscriptionViaPayAtAllHasBookAlready") || message.contentEquals("requestBuyBookAndSubscriptionViaPayAtAllNoBookAndSubscriptionToBuy") || message.contentEquals("requestBuyBookAndSubscriptionViaPayAtAllNoBookToBuy") || message.contentEquals("requestBuyBookAndSubscriptionViaPayAtAllNoSubscriptionToBuy")) {
						showAlertDialog("Get Book Error", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
					} else {
						showAlertDialog("Get Book Error", message);
					}

				}
			}
			dismissLoadingDialog();
		} else if (tag.startsWith("sendPaySbuyDataToServer")) {
			StringTokenizer token = new StringTokenizer(tag, "/");
			int index = 0;
			String split[] = new String[2];
			while (token.hasMoreElements()) {
				split[index] = token.nextToken();
				index++;
			}

			String orderNo = split[1];
			LogD("MyCartActivity", "sendPaySbuyDataToServer : orderNo " + orderNo);
			if (success) {
				try {
					String link = jsonObjRecv.getString("redirect");

					LogD("MyCartActivity", "link to paysbuy = " + link);

					dismissLoadingDialog();// hiding loading

					if (checkInternetConnection()) {// check only if have internet connection
						Intent browserIntent = new Intent(getApplicationContext(), WebViewClientActivity.class);
						browserIntent.putExtra("paysbuyURL", link);
						// Request code 0 is not 1995, so onActivityResult takes no action when
						// this web view returns.
						startActivityForResult(browserIntent, 0);
					} else {
						showAlertMessage("No internet connection. Cannot check out");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				showAlertMessage("Connection Error : " + message);
			}
		} else if (tag == "syncMyBooks") {
			// Cleared whatever the outcome, so thumbnail requests still queued are dropped.
			bookIdQueue.clear();
			if (success) {
				try {
					// An update of 1 reloads the cart and shows a dialog whose OK button opens the
					// main tab through OpenMainTabListener; any other value only logs.
					if (jsonObjRecv.getInt("update") == 1) {
						if (GlobalVariables.getMyCart() == null)
							GlobalVariables.loadUserProfile(this);
						LogD("MyCartActivity", "has update...");
						GlobalVariables.getMyCart().reload();

						AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
						// Setting Dialog Title
						alertDialog.setTitle("Shelf is update");
						// Setting Dialog Message
						alertDialog.setIcon(R.drawable.ic_meb);
						alertDialog.setMessage("Your shelf is update Press 'OK' to back to shelf");

						alertDialog.setPositiveButton("Ok", new OpenMainTabListener(this));

						// Showing Alert Message
						alertDialog.show();
					} else {
						LogD("MyCartActivity", "no update, mybooks is up to date");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
					dismissLoadingDialog();
			} else {
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
					dismissLoadingDialog();

				showAlertMessage("Sync my shelf error : " + message);
			}
		}

		super.getASKAsyncTaskFinishedResponseString(tag, response);
	}

	/**
	 * Reads the book id from the getBookThumbnailLink tag, creates the small thumbnail directory
	 * on a background thread, then on the main thread picks the target file and starts a
	 * FileDownloadTask tagged "downloadThumbnailByUrl/<id>", whose reply reaches the handler
	 * above.
	 */
	private void downloadThumbnail(String tag, String link) {
		int index;
		index = 0;
		LogD("MyCartActivity", "downloadThumbnailByUrl : " + link);
		StringTokenizer token = new StringTokenizer(tag, "/");
		index = 0;

		String split[] = new String[2];
		while (token.hasMoreElements()) {
			split[index] = token.nextToken();
			index++;
		}

		String bookId = split[1];
		LogD("MyCartActivity", "thumbnail bookId = " + bookId);
		String _thumbnailDirectory = AppConfig.storeThumbnailDir + "small/";
		String _thumbnailPath = _thumbnailDirectory + bookId + "_1.jpgmeb";
		final File thumbnailDir = new File(_thumbnailDirectory);
		final MyCartActivity activity = this;
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected final Object doInBackground(final Object[] params) {
				if (!thumbnailDir.isDirectory()) {
					Boolean hasDirCreated = thumbnailDir.mkdirs();
					LogD("MyCartActivity", "hasDirCreated = " + hasDirCreated);
				}
				return null;
			}

			@Override
			protected final void onPostExecute(final Object result) {
				// Default name is "<id>_1.jpgmeb", e.g. "42_1.jpgmeb"; when the id matches a cart
				// book, that book's getFileName() is used instead.
				String _thumbnailPath = _thumbnailDirectory + bookId + "_1.jpgmeb";

				for (Book2 aBook : cartBooks) {
					if (bookId.equals(aBook.bookId + "")) {
						_thumbnailPath = _thumbnailDirectory + aBook.getFileName();
						break;
					}
				}
				FileDownloadTask downloadTask = new FileDownloadTask("downloadThumbnailByUrl/" + bookId, _thumbnailPath, activity);
				// From API 11 plain execute runs tasks one after another; the thread pool lets
				// several thumbnail downloads run at once.
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
				} else {
					downloadTask.execute(link);
				}
			}
		}.execute();
	}

	/**
	 * Linear scan in key order that returns the first key mapped to value, or null when none
	 * matches; value must be non-null because equals is called on it.
	 */
	private static <T, E> T findKeyByValue(SortedMap<T, E> map, E value) {
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}

		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		GlobalVariables.debugLog();

		// Both checkout web flows return under 1995; the vendor code decides what follows.
		if (requestCode == 1995) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				// For NIP a cancelled result, which is also what a back press returns, starts a
				// shelf sync whose reply is handled under the syncMyBooks tag.
				if (resultCode == RESULT_CANCELED) {
					Boolean isFromManual = false;
					showLoadingDialog("Connect to Server", "Connecting ... Please wait", true, isFromManual);

					if (checkInternetConnection() == false) {
						if ("NIP".equals(AppConfig.vendorCode)) {
							showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
						} else {
							showAlertMessage("No internet connection detected. My Shelf could not be synced.");
						}
					} else {// internet access is success

						// Server reachability is checked first; only onServerValid sends the sync
						// request.
						new ServerCheckTask() {

							@Override
							protected final void onServerValid() {
								JSONObject jsonObjectSend = new JSONObject();
								try {

									String token = GlobalVariables.userProfile.filePath;
									// The version field sent is userProfile.rank.
									int version = GlobalVariables.userProfile.rank;
									String appID = AppConfig.appCode;
									String appTypeID = "" + AppConfig.storeType;
									String appVersion = "";
									try {
										PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
										appVersion = pInfo.versionName;
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}

									jsonObjectSend.put("token", token);
									jsonObjectSend.put("version", version);
									jsonObjectSend.put("app_id", appID);
									jsonObjectSend.put("app_type_id", appTypeID);
									jsonObjectSend.put("app_platform", "AND");
									jsonObjectSend.put("app_ver", appVersion);

									// log the request without the session token
									JSONObject logObject = new JSONObject(jsonObjectSend.toString());
									logObject.remove("token");
									LogD("MyCartActivity", logObject.toString(2));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// MyCartActivity.this is required because plain this here refers
								// to the ServerCheckTask.
								new HttpRequestTask("syncMyBooks", "MyBook", "syncMyBooks", jsonObjectSend, MyCartActivity.this, false).execute(httpsIndexUrl);
							}

							@Override
							protected final void onServerInvalid() {
								showAlertMessage("Cannot connect to server. My Shelf could not be synced.");

							}
						}.execute();
					}
				}

			}

			if ("BS7".equals(AppConfig.vendorCode)) {
				if (resultCode == RESULT_OK) {
					// payment_success defaults to false when the extra is absent, so only an
					// explicit true opens the main tab.
					boolean isSuccess = data.getExtras().getBoolean("payment_success", false);

					if (isSuccess == true) {
						openMainTab();
					}
				}

			}
		}
	}

}
