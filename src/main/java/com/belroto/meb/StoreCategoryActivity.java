/*
 * Shows a grid of store categories or publishers, loads them from a JSON web service, filters them
 * by a search box, sorts them by a spinner choice and fetches their thumbnails in the background.
 * onCreate reads pageId, pageCache and tabSection from the intent, builds the views and calls
 * loadPage, which either reuses cached JSON or sends an HttpRequestTask. Every response returns
 * through getASKAsyncTaskFinishedResponseString, which dispatches on the request id's prefix;
 * category data goes through processCategoryPageResult and publisher data is parsed inline, and
 * both end in loadFollowList and drawBooks. Thumbnails move from thumbnailQueue to
 * thumbnailInProgress under RequestLimiter's cap, while publishers without a logo link wait in
 * bookIdQueue and are asked for one at a time. Request ids carry an id after a slash, which the
 * response handler parses back out.
 */
package com.belroto.meb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.CategoryComparator;
import unnamed.CategoryGroup;
import unnamed.CategoryItem;
import unnamed.FileDownloadTask;
import unnamed.FollowItem;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import unnamed.ItemStateCache;
import unnamed.OnBundleSelectedListener;
import unnamed.PromotionSorter;
import unnamed.RequestLimiter;
import unnamed.StoreBundle;
import unnamed.StoreCategoryAdapter;

public class StoreCategoryActivity extends ASKActivity implements AbsListView.OnScrollListener, OnBundleSelectedListener {

	/**
	 * Adapter for the sort spinner that styles each row's TextView with the activity's typeface,
	 * fontScale and tabletScale, so those outer fields must be set before the spinner draws;
	 * onCreate sets them before creating it. It is used only on SDK 11 and above.
	 */
	final class CategorySpinnerAdapter extends ArrayAdapter<CharSequence> {
		private Context context;
		private CharSequence[] items;

		public CategorySpinnerAdapter(Context context, CharSequence[] items) {
			super(context, R.layout.search_spinner_item, items);
			GlobalVariables.logDebug();
			this.context = context;
			this.items = items;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			new StringBuilder("SpinnerAdapter getDropDownView ").append(position);
			GlobalVariables.logDebug();
			View rowView = convertView;
			// A recycled convertView is reused as is; a row is inflated only when none is given,
			// with the tablet or phone layout. The null root with attachToRoot false means no
			// parent layout params are applied at inflation.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (GlobalVariables.isTablet((Activity) context)) {
					rowView = inflater.inflate(R.layout.search_spinner_list_itemtablet, null, false);
				}
				else {
					rowView = inflater.inflate(R.layout.search_spinner_list_item, null, false);
				}
			}
			// The cast requires the root view of both drop-down layouts to be a TextView; any
			// other root throws ClassCastException here.
			TextView tv = (TextView) rowView;
			tv.setTextColor(getResources().getColor(R.color.app_theme_text_color));
			// For the isOneLegacy configuration the main theme color replaces the text color that
			// was just set, so the later call wins.
			if (AppConfig.isOneLegacy) {
				tv.setTextColor(getResources().getColor(R.color.app_theme_main_color));
			}
			tv.setSingleLine(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			// Dividing by tabletScale enlarges text on tablets: with fontScale 1.0 and tabletScale
			// 0.8 the size is 20 / 0.8 = 25, while on a phone it stays 20. Drop-down rows use base
			// 20 and the closed spinner uses base 18.
			tv.setTextSize(20 * fontScale / tabletScale);
			tv.setTypeface(typeface);
			tv.setText(items[position]);
			return rowView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			new StringBuilder("SpinnerAdapter getView ").append(position);
			GlobalVariables.logDebug();
			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (GlobalVariables.isTablet((Activity) context)) {
					rowView = inflater.inflate(R.layout.search_spinner_itemtablet, null, false);
				}
				else {
					rowView = inflater.inflate(R.layout.search_spinner_item, null, false);
				}
			}
			TextView tv = (TextView) rowView;
			tv.setSingleLine(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			// The closed spinner uses base 18, so a phone with fontScale 1.5 gets 27 and a tablet
			// with fontScale 1.0 gets 22.5.
			tv.setTextSize(18 * fontScale / tabletScale);
			tv.setTypeface(typeface);
			tv.setText(items[position]);
			return rowView;

		}

	}

	/**
	 * Scans the entries in ascending key order and returns the first (smallest) key whose value
	 * equals the given one, or null when none does. For {1→40, 2→55} and value 55 it returns 2.
	 * value must be non-null, because equals is called on it.
	 */
	private static <T, E> T findKeyByValue(SortedMap<T, E> map, E value) {

		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}

		return null;

	}

	/**
	 * Every HttpRequestTask in this activity posts to this endpoint; the service and method names
	 * travel inside the task.
	 */
	public static final String httpsIndexUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	static final String httpIndexUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

	/**
	 * Case-insensitive substring match on item names: the filter "sci" keeps "Science" and
	 * "Computer Science". A null or empty input list gives a new empty list, and a null or empty
	 * filter returns the same list instance unfiltered, so callers may get back the list they
	 * passed in.
	 */
	private static ArrayList<CategoryItem> filterByName(String nameFilter, ArrayList<CategoryItem> mainList) {
		ArrayList<CategoryItem> newList = mainList;
		if (newList == null || newList.isEmpty()) {
			newList = new ArrayList<CategoryItem>();
		}
		else if (nameFilter != null && nameFilter.length() != 0 && !nameFilter.equals("")) {
			newList = new ArrayList<CategoryItem>();
			for (CategoryItem cat : mainList) {
				if (cat.getName().toLowerCase().contains(nameFilter.toLowerCase())) {
					newList.add(cat);
				}
			}
		}
		return newList;
	}

	/**
	 * The bundle being browsed, copied from GlobalVariables.currentBook. refreshPage compares it
	 * by reference to detect a change. When it is non-null, requests switch to the Bundle service
	 * methods and carry bundle_type.
	 */
	private StoreBundle bundle;
	private Button bundleButton;
	private ListView bookListView;

	private GridView bookGridView;

	private TextView sortByLabel;

	/**
	 * Publishers still waiting for a logo link. The key is a rising sequence number from
	 * logoQueueKey and the value is the publisher user id, so the oldest entry (smallest key) is
	 * asked first.
	 */
	private SortedMap<Integer, Integer> bookIdQueue;
	/**
	 * Local save path for each publisher id, recorded at queue time so the link response saves the
	 * logo where the item will look for it.
	 */
	private HashMap<Integer, String> thumbnailPathByBookId;
	/**
	 * Pending thumbnail downloads keyed by book id or publisher user id. As a TreeMap it hands out
	 * the lowest id first, and a second put with the same id replaces the earlier entry.
	 */
	private TreeMap<Integer, RequestLimiter> thumbnailQueue;
	/**
	 * Downloads already started, keyed the same way; an entry is removed when its completion
	 * arrives.
	 */
	private TreeMap<Integer, RequestLimiter> thumbnailInProgress;

	/**
	 * Position in categoryList of the item with id 212; for appCode "AMC", drawBooks moves that
	 * item to the front. It starts at 0 and keeps its old value when no such item arrives.
	 */
	private int firstShowIndex;
	private StoreCategoryAdapter bookAdapter;
	private Typeface typeface;

	/**
	 * Taken from the intent; whether it contains "category" or "publisher" selects the load
	 * request, the interest-order sort and the download method name. It must be non-null, because
	 * contains is called on it throughout.
	 */
	public String pageCache;
	private String tabSection;
	/**
	 * Counts parsed page results, incremented once for each category or publisher response that
	 * gets past the empty-data check.
	 */
	private int loadCount;

	/**
	 * Flat category or publisher items from the latest response; on a sub page it holds only the
	 * children of pageId.
	 */
	private ArrayList<CategoryItem> categoryList;

	/**
	 * Category groups, filled only on the top-level page (pageId 0) and always empty for publisher
	 * pages.
	 */
	private ArrayList<CategoryItem> categoryGroupList;
	/**
	 * What the grid shows: groups first, then categories, then the name filter applied. drawBooks
	 * may replace the instance.
	 */
	private ArrayList<CategoryItem> displayList;
	private ImageView searchIcon;
	private TextView noBookTextView;

	private Spinner sortSpinner;

	private LinearLayout bundleLayout;

	private LinearLayout mainLayout;

	/**
	 * True while a page request is in flight; loadPage checks it so the category branch does not
	 * send a second request, and each page response clears it.
	 */
	private Boolean loading = false;
	private int pageId = 0;
	/**
	 * scrollFirst and scrollVisible come from onScroll and limit the completion handler's search
	 * to rows that are on screen.
	 */
	private int scrollFirst = 0;
	private int scrollVisible = 0;
	/**
	 * One column on phones and two on tablets, set in onCreate and passed to both the grid and the
	 * adapter.
	 */
	private int columnCount = 1;
	/**
	 * The first drawBooks call creates the adapter and installs the click listener; later calls
	 * only swap in a new adapter. The sort spinner waits for this flag to clear before it redraws.
	 */
	private boolean firstDrawFlag = true;
	/**
	 * The array index matches sortOption: 0 keeps interest order and 1 sorts alphabetically.
	 */
	private String[] sortOptionsEn = new String[] { "Your Interest", "Alphabet" };
	private String[] sortOptionsTh = new String[] { "เรียงตามความสนใจ", "เรียงตามตัวอักษร" };

	EditText searchEditText = null;
	private LinearLayout searchLayout = null;
	private int sortOption = 0;
	/**
	 * Only one logo-link request is out at a time; requestThumbnailLink sets this and the link
	 * response clears it.
	 */
	private boolean logoRequested;
	/**
	 * Last sequence number used as a bookIdQueue key; it only grows, so newer publishers sort
	 * after older ones.
	 */
	private int logoQueueKey;
	/**
	 * baseDensity is pixels per dp, and density is that value times the width scale and
	 * tabletScale; onCreate computes both, and every size on this screen is multiplied by density.
	 */
	private float baseDensity;
	private float density;

	float fontScale;
	float tabletScale;

	/**
	 * Scale fields start at 1.0 so sizes are defined before onCreate computes the real values.
	 */
	public StoreCategoryActivity() {
		Environment.getExternalStorageDirectory();
		this.logoRequested = false;
		this.logoQueueKey = 0;
		this.baseDensity = 1.0f;
		this.density = 1.0f;
		this.fontScale = 1.0f;
		this.tabletScale = 1.0f;
	}

	/**
	 * The action is compared case-insensitively, so the callers' "reloadPage" matches
	 * "reloadpage". It makes the text tap-to-retry through refreshPage and appends a retry hint in
	 * the current language.
	 */
	private void showEmptyMessage(String message, String action) {
		if (noBookTextView != null) {
			boolean clickable = false;
			if ("reloadpage".equalsIgnoreCase(action)) {
				clickable = true;
				noBookTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						refreshPage();
					}
				});
			}
			else {
				// Clears any earlier retry listener so a plain message is not clickable.
				noBookTextView.setOnClickListener(null);
			}
			if (clickable) {
				int effectiveLanguageMode = GlobalVariables.getEffectiveLanguageMode();
				// Language mode 0 picks the non-English hint; any other mode gets the English one.
				if (effectiveLanguageMode == 0) {
					message = message + "\n\nแตะที่นี่เพื่อลองใหม่";
				}
				else {
					message = message + "\n\nTouch to retry";
				}
			}
			noBookTextView.setText(message);
			noBookTextView.setVisibility(View.VISIBLE);
			new StringBuilder("showNoBookTextView ").append(message);
			GlobalVariables.logDebug();
		}
	}

	/**
	 * Turns a category page response into categoryGroupList and categoryList, then creates the
	 * thumbnail directory off the UI thread and, back on it, queues thumbnails, requests the
	 * follow list and draws. A missing "data" array throws JSONException, which is caught and
	 * printed, so nothing is drawn.
	 */
	private void processCategoryPageResult(JSONObject data) {

		new StringBuilder("processCategoryPageResult ").append(data == null);
		GlobalVariables.logDebug();
		try {
			// Get data object from jsonObj
			JSONArray jsCate = data.getJSONArray("data");
			JSONArray cateGroup = null;
			// Category groups are read only on the top-level page; on a sub page cateGroup stays
			// null and the group list ends empty.
			if (pageId == 0) {
				cateGroup = data.optJSONArray("category_group");
				if (cateGroup == null) cateGroup = new JSONArray();
				LogD("StoreCategoryActivity", "categoryGroups = " + cateGroup.toString());
			}

			// Returns without drawing when neither array is present, clearing the loading flag and
			// the dialog that loadPage opened.
			if ((cateGroup == null || cateGroup.equals(null)) && (jsCate == null || jsCate.equals(null))) {
				LogD("StoreCategoryActivity", "getCategoriesPage: data is null!");
				loading = false;
				dismissLoadingDialog();
				return;
			}

			loadCount++;

			// Both lists are rebuilt from scratch on each result so items from an earlier response
			// are not mixed in.
			categoryGroupList = new ArrayList<CategoryItem>();
			if (cateGroup != null) {
				for (int i = 0; i < cateGroup.length(); i++) {
					JSONObject categoryGroupRow = cateGroup.getJSONObject(i);
					LogD("StoreCategoryActivity", "categoryGroupRow = " + categoryGroupRow);
					CategoryGroup item = new CategoryGroup(categoryGroupRow);
					categoryGroupList.add(item);
				}
			}
			categoryList = new ArrayList<CategoryItem>();
			for (int i = 0; i < jsCate.length(); i++) {
				JSONObject categoryRow = jsCate.getJSONObject(i);
				LogD("StoreCategoryActivity", "categoryRow = " + categoryRow);
				CategoryItem item = new CategoryItem(categoryRow);
				categoryList.add(item);
				// If several rows have id 212, the last one wins; the index refers to the
				// unfiltered list, before any sub-page narrowing.
				if (item.getId() == 212) {
					firstShowIndex = categoryList.size() - 1;
				}
			}

			// On a sub page each top-level item's tree is searched with findById(pageId). The
			// first tree that contains the id supplies that node's children as the new
			// categoryList; if no tree contains it, categoryList becomes empty. For example,
			// pageId 7 found under item A makes categoryList the children of node 7.
			if (pageId != 0) {
				ArrayList<CategoryItem> subList = new ArrayList<CategoryItem>();
				for (CategoryItem cate : categoryList) {
					CategoryItem searchedCate = cate.findById(pageId);
					if (searchedCate == null) continue;
					searchedCate.getChildren();
					for (CategoryItem subCate : searchedCate.getChildren()) {
						subList.add(subCate);
					}
					break;
				}
				categoryList = subList;
			}

			final String thumbPath = AppConfig.storeThumbnailDir + "small/";
			final File dir = new File(thumbPath);

			// mkdirs runs on a background thread, and onPostExecute runs on the UI thread
			// afterwards, so queuing and drawing happen only after the directory exists.
			AsyncTask<Object, Object, Object> taskCategory = new AsyncTask<Object, Object, Object>() {
				protected Object doInBackground(Object... params) {
					if (!dir.isDirectory()) {
						Boolean hasDirCreated = dir.mkdirs();
						LogD("StoreCategoryActivity", "hasDirCreated = " + hasDirCreated);
					}
					return null;
				}

				protected final void onPostExecute(Object result) {
					ArrayList<Integer> bookIdList = new ArrayList<Integer>();
					for (CategoryItem item : categoryGroupList) {
						// An item whose local image is missing is downloaded directly when it has
						// a thumbnail base URL, with the screen size and ".gif" appended;
						// otherwise its book id is saved for one batched path lookup.
						if (!new File(item.getImageUrl()).exists()) {
							if (item.getThumbnail() != null) {
								queueThumbnailDownload(item.getBookId(), item.getThumbnail() + Book2.getScreenSize(StoreCategoryActivity.this) + ".gif", item.getImageUrl());
							}
							else {
								bookIdList.add(item.getBookId());
							}
						}
					}
					for (CategoryItem item : categoryList) {
						if (!new File(item.getImageUrl()).exists()) {
							if (item.getThumbnail() != null) {
								queueThumbnailDownload(item.getBookId(), item.getThumbnail() + Book2.getScreenSize(StoreCategoryActivity.this) + ".gif", item.getImageUrl());
							}
							else {
								bookIdList.add(item.getBookId());
							}
						}
					}
					// One getBookThumbnailPath request covers every book without a link; its id
					// carries the count, e.g. "getBookThumbnailPath/3", and the handler matches
					// only the prefix.
					if (bookIdList.size() != 0) {
						StoreCategoryActivity activity = StoreCategoryActivity.this;

						String method = "getBookThumbnailPath";
						JSONObject jsonObj = new JSONObject();
						JSONArray bookIds = new JSONArray(bookIdList);
						try {
							jsonObj.put("book_id_list", bookIds);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						String httpRequestId = method + "/" + bookIdList.size();
						String serviceName = "Store";

						new HttpRequestTask(httpRequestId, serviceName, method, jsonObj, activity, false).execute(httpsIndexUrl);

					}
					// loadFollowList either refreshes the existing adapter or starts a request,
					// and drawBooks then builds the display list from the lists parsed above.
					loadFollowList();

					drawBooks();
				}
			};
			taskCategory.execute();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When filterIndex already exists, the follow list is treated as loaded and only the adapter
	 * is refreshed. Otherwise it asks userGetFollowList with the profile's token and is_detail 1,
	 * and the response fills filterIndex. GlobalVariables.userProfile must be non-null.
	 */
	private void loadFollowList() {
		if (GlobalVariables.filterIndex != null) {
			if (bookAdapter != null) {
				bookAdapter.notifyDataSetChanged();
			}
			return;
		}
		String method = "userGetFollowList";
		JSONObject jsObj = new JSONObject();
		final String USER_TOKEN = GlobalVariables.userProfile.filePath;
		try {
			jsObj.put("token", USER_TOKEN);
			jsObj.put("is_detail", 1);
			LogD("StoreCategoryActivity", "jsonObj for userGetFollowList = " + jsObj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String httpRequestId = method;
		String serviceName = "Store";
		new HttpRequestTask(httpRequestId, serviceName, method, jsObj, this, false).execute(httpsIndexUrl);
	}

	/**
	 * With no connection, shows an alert and a tap-to-retry empty message and sends nothing. If
	 * pageCache contains neither "category" nor "publisher", nothing is loaded.
	 */
	private void loadPage() {
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("Internet connection appears to be offline \n" + "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			}
			else {
				showAlertMessage("No internet connection. Cannot load website.");
			}
			dismissLoadingDialog();
			showEmptyMessage("No internet connection. Cannot load website.", "reloadPage");
			return;
		}
		// check if book browsing from category or publisher cache
		try {
			// getCachedJson takes no page key, so any cached category response is reused and
			// processCategoryPageResult narrows it by pageId; this path skips the network and the
			// loading flag.
			if (pageCache.contains("category")) {

				JSONObject jsonObjCached = GlobalVariables.getCachedJson();

				if (jsonObjCached != null) {
					GlobalVariables.logCacheHit();
					this.processCategoryPageResult(jsonObjCached);
				}
				else {

					// Guarded by loading so repeated calls (onCreate, then onResume through
					// refreshPage) send only one category request at a time.
					if (!loading) {
						getParent();

						String versionName = "";
						PackageInfo pInfo;
						try {
							pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							versionName = pInfo.versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}

						JSONObject jsonObjSend = new JSONObject();
						jsonObjSend.put("app_platform", "AND");
						jsonObjSend.put("app_id", AppConfig.appCode);
						jsonObjSend.put("app_type_id", AppConfig.storeType);
						jsonObjSend.put("app_ver", versionName);
						if (bundle != null) {
							jsonObjSend.put("bundle_type", bundle.bundleType);
						}

						jsonObjSend.toString(2);
						GlobalVariables.logInfo();

						String method = "getCategoriesPageAll";
						String serviceName = "Store";

						// The method depends on the mode: an active bundle uses
						// userGetCategoriesPageAllBundle on Bundle, a store with the "library"
						// feature uses userGetBorrowCategoriesPage on Borrow, and otherwise
						// getCategoriesPageAll on Store is used.
						if (bundle != null) {
							method = "userGetCategoriesPageAllBundle";
							serviceName = "Bundle";
						}
						else if (AppConfig.storeFeatures.contains("library")) {
							method = "userGetBorrowCategoriesPage";
							serviceName = "Borrow";
						}

						loading = true;
						showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);

						// The id "getCategoriesPage_/<pageId>" routes the response to the
						// getCategoriesPage_ branch of the response handler.
						String httpRequestId = "getCategoriesPage_/" + pageId;

						new HttpRequestTask(httpRequestId, serviceName, method, jsonObjSend, this, false).execute(httpsIndexUrl);
					}
				}
			}
			else if (pageCache.contains("publisher")) {

				// The publisher branch clears the flag and the dialog first, then opens a new
				// dialog and sends the request; tabSection travels as the publisher field.
				loading = false;
				dismissLoadingDialog();

				getParent();

				String versionName = "";
				PackageInfo pInfo;
				try {
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					versionName = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				JSONObject jsonObjSend = new JSONObject();
				jsonObjSend.put("publisher", tabSection);
				jsonObjSend.put("app_platform", "AND");
				jsonObjSend.put("app_id", AppConfig.appCode);
				jsonObjSend.put("app_type_id", AppConfig.storeType);
				jsonObjSend.put("app_ver", versionName);
				if (bundle != null) {
					jsonObjSend.put("bundle_type", bundle.bundleType);
				}
				jsonObjSend.toString(2);
				GlobalVariables.logInfo();

				String method = "getMainPublisherCache";
				String serviceName = "Cache";

				if (bundle != null) {
					method = "userGetMainPublisherCacheBundle";
					serviceName = "Bundle";
				}

				loading = true;
				showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);

				// The id "getMainPublisherCache_/<pageId>" routes the response to the publisher
				// branch of the response handler.
				String httpRequestId = "getMainPublisherCache_/" + pageId;

				HttpRequestTask task = new HttpRequestTask(httpRequestId, serviceName, method, jsonObjSend, this, false);
				new StringBuilder("getMainPublisherCache execute s ").append(System.currentTimeMillis() / 1000).append(" ms ").append(System.currentTimeMillis()).append(" ns ").append(System.nanoTime());
				GlobalVariables.logTiming();
				task.execute(httpsIndexUrl);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the value at the smallest key of bookIdQueue without removing it; the successful link
	 * response removes it and calls this method again, which walks the queue one entry at a time.
	 * logoRequested makes a call while a request is out do nothing.
	 */
	private void requestThumbnailLink() {
		if (bookIdQueue == null || bookIdQueue.isEmpty()) return;
		if (pageCache.contains("publisher")) {
			// On publisher pages the queued value is a publisher user id, and the screen size is
			// sent so the returned link matches the device.
			int userIdPublisher = bookIdQueue.get(bookIdQueue.firstKey());
			String size = Book2.getScreenSize(this);
			LogD("StoreCategoryActivity", "getPublisherThumbnailLink : " + userIdPublisher);
			if (!logoRequested) {
				logoRequested = true;
				JSONObject jsonObjsend = new JSONObject();
				try {
					jsonObjsend.put("size", size);
					jsonObjsend.put("user_id_publisher", userIdPublisher);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String serviceName = "Store";
				String method = "downloadPublisherLogoLink";

				// The id "downloadPublisherLogoLink/<userId>" lets the response handler recover
				// which publisher the link belongs to.
				String httpRequestId = method + "/" + userIdPublisher;

				new HttpRequestTask(httpRequestId, serviceName, method, jsonObjsend, StoreCategoryActivity.this, false).execute(httpsIndexUrl);
			}
		}
		else {

			int bookId = bookIdQueue.get(bookIdQueue.firstKey());
			LogD("StoreCategoryActivity", "getBookThumbnailLink bookid : " + bookId);
			if (!logoRequested) {
				logoRequested = true;

				JSONObject jsonObjsend = new JSONObject();
				// Outside publisher pages the id is treated as a book id and a fixed "small" size
				// is asked of the MyBook service.
				String size = "small";
				try {
					jsonObjsend.put("size", size);
					jsonObjsend.put("book_id", bookId);
					jsonObjsend.toString(2);
					GlobalVariables.logInfo();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String serviceName = "MyBook";
				String method = "getBookThumbnailLink";

				String httpRequestId = method + "/" + bookId;

				new HttpRequestTask(httpRequestId, serviceName, method, jsonObjsend, this, false).execute(httpsIndexUrl);
			}
		}

	}

	private void hideNoBookText() {
		if (noBookTextView != null) {
			noBookTextView.setText("");
			noBookTextView.setVisibility(View.GONE);
			noBookTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Called when a bundle is picked; it reloads the page, and refreshPage then detects the new
	 * bundle.
	 */
	@Override public void onBundleSelected() { refreshPage(); }
	/**
	 * If the global bundle differs by reference from the one shown, it adopts it, drops the cached
	 * JSON of the old bundle, resets the display list and the logo queues, and reloads. If the
	 * bundle is the same and either list already has data, it does nothing; otherwise it loads
	 * again.
	 */
	public final void refreshPage() {
		if (this.bundle != GlobalVariables.currentBook) {
			this.bundle = GlobalVariables.currentBook;
			GlobalVariables.clearCachedJson();
			if (this.bundle != null) {
				// The button exists only when onCreate found a bundle, hence the null check.
				if (this.bundleButton != null) this.bundleButton.setText(this.bundle.typeName);
			}
			displayList = new ArrayList<CategoryItem>();
			bookIdQueue = new TreeMap<Integer, Integer>();
			bookIdQueue.clear();
			this.thumbnailPathByBookId = new HashMap<Integer, String>();
		}
		else if ((categoryList != null && !categoryList.isEmpty()) || (categoryGroupList != null && !categoryGroupList.isEmpty())) {
			return;
		}
		loadPage();
	}

	/**
	 * Creates the queue on first use, replaces any entry with the same id, and immediately tries
	 * to start a download.
	 */
	protected final void queueThumbnailDownload(int downloadId, String urlString, String thumbPath) {
		if (thumbnailQueue == null) thumbnailQueue = new TreeMap<Integer, RequestLimiter>();
		RequestLimiter entry = new RequestLimiter(downloadId, urlString, thumbPath);
		thumbnailQueue.put(downloadId, entry);
		checkDownloadThumbnail();
	}

	/**
	 * Picks the page kind by the item's flags, with publisher before group before category, and
	 * opens the tab section view with tabSection "new" when online.
	 */
	public final void openCategory(CategoryItem category) {
		GlobalVariables.logDebug();
		String page;
		if (category.isPublisher) {
			page = "publisher";
		}
		else if (category.isGroup) {
			page = "category_group";
		}
		else {
			page = "category";
		}
		if (checkInternetConnection()) {
			Intent mainTabViewIntent = new Intent(this, StoreTabSectionViewActivity.class);
			mainTabViewIntent.putExtra("pageCache", page);
			mainTabViewIntent.putExtra("pageId", category.getId());
			mainTabViewIntent.putExtra("tabSection", "new");
			mainTabViewIntent.putExtra("pageName", category.getName());

			new StringBuilder("changeViewToCategoryCache ").append(mainTabViewIntent.getExtras().toString());
			GlobalVariables.logDebug();

			startActivityForResult(mainTabViewIntent, 0);
		}
		else if ("NIP".equals(AppConfig.vendorCode)) {
			showAlertMessage("Internet connection appears to be offline \n" + "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
		}
		else {
			showAlertMessage("No internet connection. Cannot change view");
		}
	}

	/**
	 * Returns early while both lists are empty, so typing in the search box before data arrives
	 * does nothing. Groups always come first, sorted by CategoryComparator; categories follow in
	 * alphabetical order (sortOption 1) or interest order (sortOption 0), where category pages use
	 * sortForDisplay, publisher pages use PromotionSorter.sortPromotions and any other page keeps
	 * the sortForDisplay result.
	 */
	public final void drawBooks() {
		if ((categoryList == null || categoryList.isEmpty()) && (categoryGroupList == null || categoryGroupList.isEmpty())) {
			return;
		}

		new StringBuilder("draw book start s ").append(System.currentTimeMillis() / 1000).append(" ms ").append(System.currentTimeMillis()).append(" ns ").append(System.nanoTime());
		GlobalVariables.logTiming();

		String nameFilter = "";
		if (searchEditText != null) {
			nameFilter = searchEditText.getText().toString();
		}

		// The existing instance is cleared and refilled; filterByName below may return a different
		// instance, which then replaces it.
		if (displayList == null) displayList = new ArrayList<CategoryItem>();
		else displayList.clear();

		if (categoryGroupList != null && !categoryGroupList.isEmpty()) {
			ArrayList<CategoryItem> sortedList = new ArrayList<CategoryItem>(categoryGroupList);
			Collections.sort(sortedList, new CategoryComparator());
			displayList.addAll(sortedList);

			for (int i = 0; i < sortedList.size(); i++) {
				new StringBuilder("draw book sort cat group ").append(categoryGroupList.get(i).getName()).append(" : ").append(displayList.get(i).getName());
				GlobalVariables.logInfo();
			}
			GlobalVariables.logTiming();
		}

		if (sortOption == 1) {
			if (categoryList != null && !categoryList.isEmpty()) {
				ArrayList<CategoryItem> sortedList = new ArrayList<CategoryItem>(categoryList);
				Collections.sort(sortedList, new CategoryComparator());
				displayList.addAll(sortedList);
				GlobalVariables.logTiming();
			}
		}
		else {
			if (categoryList != null && !categoryList.isEmpty()) {
				ArrayList<CategoryItem> sortedList = CategoryItem.sortForDisplay(categoryList);
				if (pageCache.contains("category")) {
					sortedList = CategoryItem.sortForDisplay(categoryList);
				}
				else if (pageCache.contains("publisher")) {
					sortedList = PromotionSorter.sortPromotions(categoryList);
				}
				displayList.addAll(sortedList);
				GlobalVariables.logTiming();
			}
		}

		// An empty search text returns this same list, and a non-empty one returns a new filtered
		// list.
		displayList = StoreCategoryActivity.filterByName(nameFilter, this.displayList);
		for (CategoryItem item : displayList) {
			new StringBuilder("index = ").append(displayList.indexOf(item)).append(" name : ").append(item.getName()).append(" id : ").append(item.getId());
			GlobalVariables.logVerbose();
		}

		// For appCode "AMC" the remembered item is swapped into position 0, and the old first item
		// takes its place instead of everything shifting down. An out-of-range index is clamped to
		// the last item: with 5 items and firstShowIndex 9 it becomes 4. If the item was filtered
		// out, indexOf gives -1 and nothing moves.
		if ("AMC".equals(AppConfig.appCode) && !categoryList.isEmpty()) {
			new StringBuilder("categoryShowAtFirstIndex = ").append(firstShowIndex);
			GlobalVariables.logVerbose();
			if (firstShowIndex >= categoryList.size()) firstShowIndex = categoryList.size() - 1;
			CategoryItem values = categoryList.get(firstShowIndex);

			new StringBuilder("selected from cate map name = ").append(values.getName());
			GlobalVariables.logVerbose();
			int selectedPosIndex = displayList.indexOf(values);
			if (selectedPosIndex > 0) Collections.swap(displayList, 0, selectedPosIndex);
		}

		// The click listener is installed only on the first draw; later draws build a fresh
		// adapter because displayList may be a new instance. When there is no grid, the activity
		// finishes.
		if (firstDrawFlag) {
			firstDrawFlag = false;
			bookAdapter = new StoreCategoryAdapter(this, displayList, columnCount);
			if (bookGridView != null && bookAdapter != null) {
				new StringBuilder("drawBooks set adapter 1: ").append(displayList.size());
				GlobalVariables.logAdapter();
				new StringBuilder("drawBooks set adapter 2: ").append(bookAdapter.getCount());
				GlobalVariables.logAdapter();
				bookGridView.setAdapter(bookAdapter);
				bookGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// getHasChildren is a Boolean. When it is null, the item opens the tab section
					// view with this page's pageCache. When true, another StoreCategoryActivity
					// opens on that subcategory with pageCache "category". When false,
					// openCategory chooses the page kind from the item's flags.
					public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
						GlobalVariables.logInfo();
						CategoryItem selected = (CategoryItem) bookGridView.getItemAtPosition(position);
						if (selected.getHasChildren() != null) {
							if (selected.getHasChildren()) {
								int pageCategoryId = selected.getId();
								String pageCategoryName = selected.getName();
								if (checkInternetConnection()) {
									Intent intent = new Intent(StoreCategoryActivity.this, StoreCategoryActivity.class);
									intent.putExtra("pageCache", "category");
									intent.putExtra("pageId", pageCategoryId);
									intent.putExtra("tabSection", "category");
									intent.putExtra("pageName", pageCategoryName);
									startActivityForResult(intent, 0);
								}
								else if ("NIP".equals(AppConfig.vendorCode)) {
									showAlertMessage("Internet connection appears to be offline \n" + "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
								}
								else {
									showAlertMessage("No internet connection. Cannot change view");
								}
							}
							else {
								openCategory(selected);
							}
						}
						else {
							int pageCategoryId = selected.getId();
							String pageCategoryName = selected.getName();
							String pageCategoryCache = pageCache;
							if (checkInternetConnection()) {
								Intent intent = new Intent(StoreCategoryActivity.this, StoreTabSectionViewActivity.class);
								intent.putExtra("pageCache", pageCategoryCache);
								intent.putExtra("pageId", pageCategoryId);
								intent.putExtra("tabSection", "new");
								intent.putExtra("pageName", pageCategoryName);
								startActivityForResult(intent, 0);
							}
							else if ("NIP".equals(AppConfig.vendorCode)) {
								showAlertMessage("Internet connection appears to be offline \n" + "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
							}
							else {
								showAlertMessage("No internet connection. Cannot change view");
							}
						}
					}
				});
			}
			else {
				finish();
				return;
			}
		}
		else {
			bookAdapter = new StoreCategoryAdapter(this, displayList, columnCount);
			bookGridView.setAdapter(bookAdapter);
		}
		new StringBuilder("draw book finish s ").append(System.currentTimeMillis() / 1000).append(" ms ").append(System.currentTimeMillis()).append(" ns ").append(System.nanoTime());
		GlobalVariables.logTiming();
	}

	@Override
	public synchronized void checkDownloadThumbnail() {
		if (thumbnailQueue != null && !thumbnailQueue.isEmpty() && !RequestLimiter.isLimitReached()) {
			new StringBuilder().append(pageCache).append(" checkDownloadThumbnail");
			GlobalVariables.logDebug();
			// The lowest key is taken. entry.priority is then used as both the in-progress key and
			// the queue key to remove, so it must equal the id the entry was stored under.
			RequestLimiter entry = thumbnailQueue.get(thumbnailQueue.firstKey());
			if (thumbnailInProgress == null) {
				thumbnailInProgress = new TreeMap<Integer, RequestLimiter>();
			}
			thumbnailInProgress.put(entry.priority, entry);
			thumbnailQueue.remove(entry.priority);
			RequestLimiter.increment();

			String method = "downloadThumbnailByUrl";
			new StringBuilder("downloadThumbnailByUrl/").append(entry.priority);
			// Category pages use "downloadThumbnailByUrl/<id>" and any other page uses
			// "downloadPublisherLogoQueue/<id>"; the response handler parses the id back out of
			// this string.
			if (pageCache.contains("category")) {
				method = "downloadThumbnailByUrl";
			}
			else {
				method = "downloadPublisherLogoQueue";
			}
			method = method + "/" + entry.priority;

			// entry.source is passed where the save path goes and entry.label where the URL goes,
			// matching the argument order of the direct logo download in the response handler.
			FileDownloadTask thumbDownloadTask = new FileDownloadTask(method, entry.source, this);
			// From SDK 11 the thread-pool executor lets several downloads run in parallel instead
			// of on AsyncTask's serial executor.
			if (Build.VERSION.SDK_INT >= 11) {
				thumbDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry.label);
			}
			else {
				thumbDownloadTask.execute(entry.label);
			}
			new StringBuilder("checkDownloadThumbnail url:'").append(entry.label).append("' ").append(RequestLimiter.getActiveCount()).append(" downloading :: ").append(thumbnailQueue.size()).append(" in queue");
			GlobalVariables.logVerbose();
		}
		else {
			new StringBuilder().append(pageCache).append(" checkDownloadThumbnail reject ").append(RequestLimiter.getActiveCount());
			GlobalVariables.logReject();
		}
	}

	@Override
	public void getASKAsyncTaskFinishedResponseStream(String method, InputStream in) {
	}

	@Override
	public void getASKAsyncTaskFinishedResponseString(String method, String responseData) {
		if (GlobalVariables.userProfile == null) {
			LogD("ASKActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
		}
		if (method.contains("downloadThumbnailByUrl")) {
			// Splits e.g. "downloadThumbnailByUrl/57" into "downloadThumbnailByUrl" and "57". The
			// two-slot array requires exactly one id part.
			StringTokenizer st = new StringTokenizer(method, "/");
			String[] values = new String[2];
			int i = 0;
			while (st.hasMoreElements()) {
				String token = st.nextToken();
				values[i] = token;
				i++;
			}
			String bookId = values[1];
			LogD("StoreCategoryActivity", "thumbnail bookId = " + bookId);
			// Only on-screen rows are checked, and the adapter is refreshed once when the finished
			// id is visible. Publisher rows are compared by user id and other rows by book id.
			for (int position = scrollFirst; position < (scrollFirst + scrollVisible) && (position < bookGridView.getCount()); position++) {
				CategoryItem selected = null;
				selected = (CategoryItem) bookGridView.getItemAtPosition(position);

				Integer bid = selected.isPublisher() ? selected.getUserId() : selected.getBookId();
				if (bid == Integer.parseInt(bookId)) {
					bookAdapter.notifyDataSetChanged();
					break;
				}
			}
			// Releases the in-progress entry and the limiter slot before starting the next queued
			// download, so the chain keeps moving even when the row was off screen.
			this.thumbnailInProgress.remove(Integer.parseInt(bookId));
			RequestLimiter.decrement();
			checkDownloadThumbnail();

			String dirLocation = AppConfig.storeThumbnailDir + "small/";
			Book2.discardPages(dirLocation, Integer.parseInt(bookId));
		}
		else if (method.startsWith("downloadPublisherLogo/") || method.startsWith("downloadPublisherLogoQueue/")) {
			StringTokenizer st = new StringTokenizer(method, "/");
			String[] values = new String[2];
			int i = 0;
			while (st.hasMoreElements()) {
				String token = st.nextToken();
				values[i] = token;
				i++;
			}
			String bookId = values[1];
			LogD("StoreCategoryActivity", "thumbnail bookId = " + bookId);
			for (int position = scrollFirst; position < (scrollFirst + scrollVisible) && (position < bookGridView.getCount()); position++) {
				CategoryItem selected = null;
				selected = (CategoryItem) bookGridView.getItemAtPosition(position);

				Integer bid = selected.isPublisher() ? selected.getUserId() : selected.getBookId();
				if (bid == Integer.parseInt(bookId)) {
					bookAdapter.notifyDataSetChanged();
					break;
				}
			}
			if (method.startsWith("downloadPublisherLogoQueue/")) {
				this.thumbnailInProgress.remove(Integer.parseInt(bookId));
				RequestLimiter.decrement();
				checkDownloadThumbnail();
			}
		}
		else if (method.startsWith("downloadThumbnail")) {
			StringTokenizer st = new StringTokenizer(method, "/");
			String[] values = new String[2];
			int i = 0;
			while (st.hasMoreElements()) {
				String token = st.nextToken();
				values[i] = token;
				i++;
			}
			String bookId = values[1];
			LogD("StoreCategoryActivity", "thumbnail bookId = " + bookId);

			final File pdf_file;
			final String saveFileName;

			String storeThumbnailDir = AppConfig.storeThumbnailDir + "small/";
			File bookRootOutDir = new File(storeThumbnailDir);
			if (!bookRootOutDir.isDirectory()) {
				Boolean hasDirCreated = bookRootOutDir.mkdirs();
				LogD("StoreCategoryActivity", "hasDirCreated = " + hasDirCreated);
			}

			saveFileName = bookId + "_1" + ".jpgmeb";
			pdf_file = new File(bookRootOutDir, saveFileName);

			try {
				new String(responseData.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			Writer output = null;
			try {
				// FileWriter uses the platform default charset; the finally block closes the
				// writer even when the write fails.
				output = new BufferedWriter(new FileWriter(pdf_file), 8192);
				output.write(responseData);
				LogD("StoreCategoryActivity", "Report successfully saved to: " + pdf_file.getAbsolutePath());
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e3) {
						e3.printStackTrace();
					}
				}
			}

			String dirLocation = AppConfig.storeThumbnailDir + "small/";
			Book2.discardPages(dirLocation, Integer.parseInt(bookId));

		}

		else {

			// JSON responses must hold a "status" object with "message" and "success". An empty or
			// null body leaves success false and message "". success must be a JSON boolean for
			// the cast.
			Boolean success = false;
			String message = "";
			JSONObject jsonObjRecv = null;

			if (responseData != null && responseData != "") {
				try {
					jsonObjRecv = new JSONObject(responseData);
					LogD("StoreCategoryActivity", "jsonObjRecv = " + jsonObjRecv.toString());
					JSONObject statusRecv = jsonObjRecv.getJSONObject("status");
					message = statusRecv.getString("message");
					success = (Boolean) statusRecv.get("success");

					LogD("StoreCategoryActivity", "success = " + success);
					LogD("StoreCategoryActivity", "message = " + message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Success means "link" holds the logo URL for the publisher in the id. The logo is
			// saved to the path recorded at queue time, or else to
			// publisherThumbnailDir/small/<id>.jpgmeb, and the publisher's bookIdQueue entry is
			// removed.
			if (method.startsWith("downloadPublisherLogoLink")) {

				StringTokenizer st = new StringTokenizer(method, "/");
				String[] values = new String[2];
				int i = 0;
				while (st.hasMoreElements()) {
					String token = st.nextToken();
					values[i] = token;
					i++;
				}
				final String bookId = values[1];
				LogD("StoreCategoryActivity", "thumbnail bookId = " + bookId);

				if (success) {

					if (jsonObjRecv != null) {
						try {
							final String link = jsonObjRecv.getString("link");
							LogD("StoreCategoryActivity", "link from json = " + link);

							final int downloadId = Integer.parseInt(bookId);

							String localPath = AppConfig.publisherThumbnailDir + "small/" + downloadId + ".jpgmeb";
							// The recorded path wins and is removed, so a repeated response for
							// the same id falls back to the default path.
							if (thumbnailPathByBookId.containsKey(downloadId)) {
								localPath = thumbnailPathByBookId.get(downloadId);
								thumbnailPathByBookId.remove(downloadId);
							}
							final String savePath = localPath;
							if (method.startsWith("downloadPublisherLogoLink")) {
								LogD("StoreCategoryActivity", "downloadPublisherLogo : " + link);

								if (!checkInternetConnection()) {
									if ("NIP".equals(AppConfig.vendorCode)) {
										showAlertMessage("Internet connection appears to be offline \n" + "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
									}
									else {
										showAlertMessage("No internet connection. Cannot load website");
									}
								}
								else {
									// Takes the directory part of the save path, e.g.
									// "/t/small/40.jpgmeb" gives "/t/small", so it can be created
									// before the download.
									final String temp = localPath.substring(0, localPath.lastIndexOf(File.separator));
									final File dir = new File(temp);

									AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
										protected Object doInBackground(Object... params) {
											if (!dir.isDirectory()) {
												Boolean hasDirCreated = dir.mkdirs();
												LogD("StoreCategoryActivity", "hasDirCreated = " + hasDirCreated);
											}
											return null;
										}

										protected void onPostExecute(Object response) {
											final String ln = link;
											// The id "downloadPublisherLogo/<id>" returns to the
											// logo branch above, which refreshes the visible row
											// and takes no limiter slot.
											FileDownloadTask thumbDownloadTask = new FileDownloadTask("downloadPublisherLogo/" + bookId, savePath, StoreCategoryActivity.this);
											if (Build.VERSION.SDK_INT >= 11) {
												thumbDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ln);
											}
											else {
												thumbDownloadTask.execute(ln);
											}
										}
									};
									task.execute();
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (!bookIdQueue.isEmpty()) {
						// The entry is found by value, since its key is the sequence number and
						// not the publisher id.
						Integer removeKey = findKeyByValue(bookIdQueue, Integer.parseInt(bookId));
						LogD("StoreCategoryActivity", "bookIdQueue remove key = " + removeKey);
						LogD("StoreCategoryActivity", "bookIdQueue remove bookid = " + bookId);
						if (removeKey != null) bookIdQueue.remove(removeKey);
					}
				}
				else {
					showAlertMessage("Connection Error : " + message);
				}
				// The flag is always cleared, but the next link is asked for only after a success;
				// after a failure the head entry stays queued until requestThumbnailLink is called
				// again, as onResume does on publisher pages.
				logoRequested = false;
				if (success) requestThumbnailLink();
			}
			else if (method.startsWith("getBookThumbnailPath/")) {

				LogD("Check", "receive " + method);

				if (success) {
					try {
						JSONObject jsonObjData = jsonObjRecv.getJSONObject("data");
						if (jsonObjData == null) {
							showAlertMessage("No internet connection. Cannot load website.");
							dismissLoadingDialog();
							return;
						}

						JSONArray books = jsonObjData.getJSONArray("books");
						for (int i = 0; i < books.length(); i++) {
							JSONObject bookThumbnailPathRow = books.getJSONObject(i);
							LogD("StoreCategoryActivity", "bookThumbnailPathRow = " + bookThumbnailPathRow.toString(2));
							String imageUrl = bookThumbnailPathRow.getString("book_thumbnail_path");
							int bookId = bookThumbnailPathRow.getInt("book_id");
							int ediThumbnail = bookThumbnailPathRow.getInt("thumbnail_edition");

							String localPath = AppConfig.storeThumbnailDir + "small/" + bookId + "_" + ediThumbnail + ".jpgmeb";

							if (categoryList != null) {
								for (int j = 0; j < categoryList.size(); j++) {
									if (categoryList.get(j).getBookId() == bookId) {
										categoryList.get(j).setOverrideUrl(localPath);
									}
								}
							}
							if (categoryGroupList != null) {
								for (int j = 0; j < categoryGroupList.size(); j++) {
									if (categoryGroupList.get(j).getBookId() == bookId) {
										categoryGroupList.get(j).setOverrideUrl(localPath);
									}
								}
							}

							new StringBuilder("try Download thumbnail ").append(localPath);
							GlobalVariables.logTiming();
							File file = new File(localPath);
							if (!file.exists()) {
								// As in the direct path, the screen size and ".gif" are appended
								// to the returned base URL.
								queueThumbnailDownload(bookId, imageUrl + Book2.getScreenSize(this) + ".gif", localPath);
							}
							else {
								bookAdapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			else if (method.startsWith("getMainPublisherCache_")) { // publisher
				new StringBuilder("getMainPublisherCache response s ").append(System.currentTimeMillis() / 1000).append(" ms ").append(System.currentTimeMillis()).append(" ns ").append(System.nanoTime());
				GlobalVariables.logTiming();
				if (responseData == null || "".equals(responseData)) {
					showAlertMessage("No internet connection. Cannot load website.");
					showEmptyMessage("No internet connection. Cannot load website.", "reloadPage");
				}
				else {
					this.hideNoBookText();
				}
				if (success) {
					try {
						JSONArray data = jsonObjRecv.getJSONArray("cache");

						if (data.equals(null)) {
							LogD("StoreCategoryActivity", "getMainPublisherCache_: data is null!");
							loading = false;
							dismissLoadingDialog();
							return;
						}

						loadCount++;
						new StringBuilder("getMainPublisherCache b4 loop s ").append(System.currentTimeMillis() / 1000).append(" ms ").append(System.currentTimeMillis()).append(" ns ").append(System.nanoTime());
						GlobalVariables.logTiming();
						final String thumbPath = AppConfig.publisherThumbnailDir + "small/";
						final File dir = new File(thumbPath);
						if (!dir.isDirectory()) {
							Boolean hasDirCreated = dir.mkdirs();
							LogD("StoreCategoryActivity", "hasDirCreated = " + hasDirCreated);
						}
						categoryList = new ArrayList<CategoryItem>();
						categoryGroupList = new ArrayList<CategoryItem>();

						for (int i = 0; i < data.length(); i++) {
							JSONObject categoryRow = data.getJSONObject(i);
							LogD("StoreCategoryActivity", "categoryRow = " + categoryRow.toString(3));
							// Each row becomes a PromotionSorter item, and its own image URL is
							// set as the override so the adapter reads the same local file checked
							// below.
							CategoryItem publisherItem = new PromotionSorter(categoryRow);
							String localPath = publisherItem.getImageUrl();
							publisherItem.setOverrideUrl(localPath);

							File file = new File(localPath);
							if (!file.exists()) {

								// A publisher that already has a thumbnail URL is downloaded
								// directly, keyed by its user id and with no screen-size suffix;
								// one without a URL waits in bookIdQueue for a link request.
								if (publisherItem.getThumbnail() != null) {
									queueThumbnailDownload(publisherItem.getUserId(), publisherItem.getThumbnail(), localPath);
								}
								else {
									// no logo link yet: queue the publisher to ask for it
									if (!bookIdQueue.containsValue(publisherItem.getUserId())) {
										logoQueueKey += 1;
										bookIdQueue.put(new Integer(logoQueueKey), publisherItem.getUserId());
										thumbnailPathByBookId.put(publisherItem.getUserId(), localPath);

									}
								}
							}
							categoryList.add(publisherItem);
						}

						new StringBuilder("getMainPublisherCache after loop s ").append(System.currentTimeMillis() / 1000).append(" ms ").append(System.currentTimeMillis()).append(" ns ").append(System.nanoTime());
						GlobalVariables.logTiming();

						// Draws first, then asks for the first missing logo link; each link
						// response then asks for the next.
						loadFollowList();
						drawBooks();
						requestThumbnailLink();

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				else if (responseData != "") {
					if (message.matches("STOREUsGetCachDataErrorCache")) {
						showAlertDialog("Connection Error", "Cannot connect to server");
					}
					else {
						showAlertDialog("Connection Error", message);
					}

				}
				loading = false;
				dismissLoadingDialog();

			}
			else if (method.startsWith("getCategoriesPage_")) { // page
				if (responseData == null || "".equals(responseData)) {
					showAlertMessage("No internet connection. Cannot load website.");
					showEmptyMessage("No internet connection. Cannot load website.", "reloadPage");
				}
				else {
					this.hideNoBookText();
				}
				if (success) {
					GlobalVariables.setCachedJson(jsonObjRecv);
					this.processCategoryPageResult(jsonObjRecv);

				}
				else if (responseData != null && responseData != "") {
					if (message != null) {
						// matches treats the code as a regular expression; it has no special
						// characters, so this is an exact string comparison.
						if (!message.matches("STOREUsGetCachDataErrorCache")) {
							showAlertDialog("Connection Error", "Cannot connect to server");
						}
					}
				}

				loading = false;
				dismissLoadingDialog();
			}
			else if (method.startsWith("userAddFollowList/")) { // userAddFollowList

				if (success || message.contentEquals("Store_userAddFollowList_AlreadyFollowList")) {
					GlobalVariables.logVerbose();
					String payload = method.replace("userAddFollowList/", "");
					try {
						JSONObject jsonObj = new JSONObject(payload);
						String type = jsonObj.optString("type", "");
						String id = jsonObj.optString("id", "");
						String name = jsonObj.optString("name", "");

						FollowItem item = new FollowItem(type, id, name);
						GlobalVariables.addFilter(item);
					} catch (Exception e) {
					}

					if (bookAdapter != null) bookAdapter.notifyDataSetChanged();
				}
				else if (message.equals("Store_userAddFollowList_OverFollowLimit")) {
					showAlertDialog("Add Follow Error", "The follow lists limit exceed.\n\n" + "คุณเพิ่มรายการติดตามหนังสือเต็มจำนวนแล้ว"
							+ " กรุณายกเลิกรายการบางส่วนก่อนเพิ่มรายการใหม่");

				}
				else {
					showAlertMessage("Add Follow Error: " + message);
				}
			}
			else if (method.startsWith("userDeleteFollowList/")) { // userDeleteFollowList

				if (success) {
					GlobalVariables.logVerbose();
					String payload = method.replace("userDeleteFollowList/", "");
					try {
						JSONObject jsonObj = new JSONObject(payload);
						String type = jsonObj.optString("type", "");
						String id = jsonObj.optString("id", "");

						FollowItem item = new FollowItem(type, id, "unfollowed");
						GlobalVariables.removeFilter(item);
					} catch (Exception e) {
					}

					if (bookAdapter != null) bookAdapter.notifyDataSetChanged();
				}
				else {
					showAlertMessage("Delete Follow Error: " + message);
				}
			}
			else if (method.startsWith("userGetFollowList")) { // userGetFollowList
				if (success) {
					try {
						JSONObject jsonObjData = jsonObjRecv.getJSONObject("data");
						if (GlobalVariables.filterIndex == null) {
							GlobalVariables.filterIndex = new ItemStateCache();
						}
						else {
							GlobalVariables.filterIndex.clearAll();
						}
						JSONArray categories = jsonObjData.getJSONArray("category_list");
						for (int i = 0; i < categories.length(); i++) {
							FollowItem item = new FollowItem("category", categories.getJSONObject(i).optString("category_id", ""), categories.getJSONObject(i).optString("category_name", ""));
							GlobalVariables.addFilter(item);
						}
						JSONArray publishers = jsonObjData.getJSONArray("publisher_list");
						for (int i = 0; i < publishers.length(); i++) {
							FollowItem item = new FollowItem("publisher", publishers.getJSONObject(i).optString("publisher_id", ""), publishers.getJSONObject(i).optString("publisher_name", ""));
							GlobalVariables.addFilter(item);
						}
						JSONArray authors = jsonObjData.getJSONArray("author_list");
						for (int i = 0; i < authors.length(); i++) {
							FollowItem item = new FollowItem("author", authors.getJSONObject(i).optString("author_name", ""), authors.getJSONObject(i).optString("author_name", ""));
							GlobalVariables.addFilter(item);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else if ("Store_userGetFollowList_NotFoundFollowList".contentEquals(message)) {
					if (GlobalVariables.filterIndex == null) {
						GlobalVariables.filterIndex = new ItemStateCache();
					}
					else {
						GlobalVariables.filterIndex.clearAll();
					}
				}
				else {
					showAlertMessage("Get Follow list Error: " + message);
				}
				if (bookAdapter != null) bookAdapter.notifyDataSetChanged();
			}

		}
		// Lets the base activity handle the response after this screen has handled it.
		super.getASKAsyncTaskFinishedResponseString(method, responseData);
	}

	/**
	 * Book details are not handled on this screen.
	 */
	@Override
	public void getBookDetail(int bookId) {
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The profile must be loaded before its token is read below and before loadFollowList
		// runs.
		if (GlobalVariables.userProfile == null) {
			LogD("StoreCategoryActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
		}

		typeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
		// Scales: tabletScale is 0.8 on tablets; density = widthScale × baseDensity × tabletScale;
		// fontScale = densityScale × density. For example, baseDensity 2 and widthScale 1 on a
		// phone give density 2, and a densityScale of 0.5 then gives fontScale 1.0.
		tabletScale = GlobalVariables.isTablet(this) ? 0.8f : 1.0f;
		baseDensity = GlobalVariables.dpToPx(1, this);
		float widthScale = FontUtil.getWidthScale(1.0f, this);
		density = widthScale * baseDensity * this.tabletScale;
		FontUtil.getSmallDensityScale(1, this);
		fontScale = FontUtil.getDensityScale(1, this) * density;

		if (GlobalVariables.isTablet(this)) {
			setContentView(R.layout.storebooklayouttablet);
			columnCount = 2;
		}
		else {
			setContentView(R.layout.storebooklayout);
			columnCount = 1;
		}
		sortByLabel = (TextView) findViewById(R.id.sortByLabel);

		// The search box and sort spinner are set up only with the bookstore feature; otherwise
		// the search layout is hidden.
		if (AppConfig.hasBookstoreFeature) {
			searchEditText = (EditText) findViewById(R.id.searchCategoryEditText);
			// Hide the virtual keyboard on start
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Enter or the search action only hides the keyboard, because filtering
					// already runs on every edit through afterTextChanged.
					if ((actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

						getApplicationContext();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						GlobalVariables.logTiming();
						return true;
					}
					return false;
				}
			});

			searchEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Redraws on each edit; drawBooks returns at once while no data has arrived.
					drawBooks();
				}
			});
			searchEditText.setVisibility(View.VISIBLE);
			searchIcon = (ImageView) findViewById(R.id.searchCategoryIcon);

			sortSpinner = (Spinner) findViewById(R.id.spinnerSort);
			// Before SDK 11 the layout's spinner is replaced by one built on the dialog context,
			// sized 150 by 36 dp.
			if (Build.VERSION.SDK_INT < 11) {
				LinearLayout layout = (LinearLayout) findViewById(R.id.spinnerSortLayout);
				layout.removeView(sortSpinner);
				sortSpinner = new Spinner(getBaseDialogContext());
				int width = (int) GlobalVariables.dpToPx(150, this);
				int height = (int) GlobalVariables.dpToPx(36, this);
				layout.addView(sortSpinner, width, height);
			}

			// Language mode 0 picks sortOptionsTh, any other mode sortOptionsEn; before SDK 11 the
			// labels come from a resource array instead.
			String[] sortOptions = (GlobalVariables.getEffectiveLanguageMode() == 0) ? sortOptionsTh : sortOptionsEn;
			ArrayAdapter<CharSequence> sortAdapter;
			if (Build.VERSION.SDK_INT >= 11) {
				sortAdapter = new CategorySpinnerAdapter(this, sortOptions);
			}
			else {
				sortAdapter = ArrayAdapter.createFromResource(this, R.array.category_sort_option, R.layout.spinner_item);
				sortAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			}
			sortSpinner.setAdapter(sortAdapter);
			sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					new StringBuilder("sortSpinner onItemSelected position ").append(position);
					GlobalVariables.logDebug();
					// The spinner reports position 0 when it is first set up, which equals the
					// initial sortOption, so nothing redraws; a real change redraws only after the
					// first draw.
					if (position != sortOption) {
						sortOption = position;
						if (!firstDrawFlag) drawBooks();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			searchLayout = (LinearLayout) findViewById(R.id.searchCategoryLayout);
			searchLayout.setVisibility(View.VISIBLE);
		}else {
			searchLayout = (LinearLayout) findViewById(R.id.searchCategoryLayout);
			searchLayout.setVisibility(View.GONE);
		}
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		bookListView = (ListView) findViewById(R.id.bookStoreListView);
		bookListView.setVisibility(View.GONE);
		bookGridView = (GridView) findViewById(R.id.bookStoreGridView);

		// Side padding is 5 dp scaled by the width and tablet factors, through density.
		bookGridView.setPadding((int) (5 * density), 0, (int) (5 * density), 0);
		bookGridView.setBackgroundResource(R.drawable.list_selector_normal);

		if (Build.VERSION.SDK_INT < 11) {
			bookGridView.setCacheColorHint(Color.TRANSPARENT);
			bookGridView.setScrollingCacheEnabled(false);
		}
		bookGridView.setOnScrollListener(this);
		registerForContextMenu(bookGridView);
		bookGridView.setNumColumns(columnCount);
		bookGridView.setVisibility(View.VISIBLE);

		noBookTextView = (TextView) findViewById(R.id.storeNoBookTextView);
		if (noBookTextView != null) {
			// 16 × density / baseDensity equals 16 × widthScale × tabletScale, so the text follows
			// screen width and not pixel density.
			noBookTextView.setTextSize(16 * density / baseDensity);
			noBookTextView.setTextColor(Color.BLACK);
			noBookTextView.setTypeface(typeface);
		}

		getParent();

		PackageInfo pInfo = null;
		PackageManager pm = getPackageManager();
		String versionName = "";

		try {
			pInfo = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		new StringBuilder("token=").append(GlobalVariables.userProfile.filePath).append("&app_id=").append(AppConfig.appCode).append("&app_platform=AND").append("&app_ver=").append(versionName);

		Intent intent = getIntent();
		// pageId 0, the default, means the top-level page.
		pageId = intent.getIntExtra("pageId", 0);
		pageCache = intent.getStringExtra("pageCache");
		intent.getStringExtra("pageName");
		tabSection = intent.getStringExtra("tabSection");

		// With a bundle active, a button showing the bundle type name is placed at the search
		// layout's index, which puts it just above the search layout; without a match it goes to
		// index 0. A tap opens the bundle selection dialog, given this activity, which implements
		// OnBundleSelectedListener.
		if (GlobalVariables.currentBook != null) {
			this.bundle = GlobalVariables.currentBook;
			/* ############################# Bundle ################################# */
			this.bundleLayout = new LinearLayout(this);
			this.bundleLayout.setOrientation(LinearLayout.VERTICAL);
			AbsListView.LayoutParams matchWrapParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			this.bundleLayout.setLayoutParams(matchWrapParams);
			this.bundleLayout.setVisibility(View.GONE);

			this.bundleButton = new Button(this);
			new StringBuilder("bundle name '").append(this.bundle.typeName).append("'");
			GlobalVariables.logBundle();
			this.bundleButton.setText(this.bundle.typeName);
			if (Build.VERSION.SDK_INT >= 11) {
				this.bundleButton.setTextColor(getResources().getColor(R.color.storeheadertextcolor));
			}
			if (GlobalVariables.isTablet(this)) {
				this.bundleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
				LinearLayout.LayoutParams bundleParam = new LinearLayout.LayoutParams((int) GlobalVariables.dpToPx(165, this), (int) GlobalVariables.dpToPx(48, this));
				this.bundleButton.setLayoutParams(bundleParam);
			}
			else {
				this.bundleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
				LinearLayout.LayoutParams bundleParam = new LinearLayout.LayoutParams((int) GlobalVariables.dpToPx(120, this), (int) GlobalVariables.dpToPx(35, this));
				this.bundleButton.setLayoutParams(bundleParam);
			}

			this.bundleLayout.addView(this.bundleButton);

			this.bundleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showSelectBundleDialog(StoreCategoryActivity.this);
				}
			});

			int index = 0;
			for (int i = 0; i < mainLayout.getChildCount(); i++) {
				if (mainLayout.getChildAt(i).getId() == this.searchLayout.getId()) index = i;
			}
			mainLayout.addView(this.bundleLayout, index);
		}
		// Resets the display list and the logo queues before the first load.
		displayList = new ArrayList<CategoryItem>();
		bookIdQueue = new TreeMap<Integer, Integer>();
		bookIdQueue.clear();
		thumbnailPathByBookId = new HashMap<Integer, String>();

		// The load starts before the styling below, but drawing always happens later in a
		// UI-thread callback (AsyncTask onPostExecute or the response handler), so the views are
		// styled by then.
		loadPage();
		// ======================================================== THEME ================================================
		if (AppConfig.hasBookstoreFeature) {
			sortByLabel.setTextSize(fontScale * 28);
			sortByLabel.setTypeface(typeface);
			sortByLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			searchLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
			searchIcon.getLayoutParams().height = (int) (18 * density);
			searchIcon.getLayoutParams().width = (int) (18 * density);
			searchEditText.setBackgroundResource(R.drawable.rounded_edittext);
			// The spinner size is divided by tabletScale to cancel that factor inside density, so
			// on a tablet the spinner is 130 × widthScale × baseDensity wide.
			sortSpinner.getLayoutParams().height = (int) (density * 28 / tabletScale);
			sortSpinner.getLayoutParams().width = (int) (130 * density / tabletScale);
			if ("ONE".equals(AppConfig.appCode)) {
				searchEditText.setBackgroundResource(R.drawable.rounded_conor_white);
			}
			searchEditText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			searchEditText.setHintTextColor(getResources().getColor(R.color.app_theme_shelf_hint_color));
			searchEditText.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
			searchEditText.setTextSize(fontScale * 28);
			searchEditText.getLayoutParams().height = (int) (density * 28);
			searchEditText.getLayoutParams().width = (int) (100 * density);
			searchEditText.setPadding((int) (8 * density), 0, (int) (8 * density), 0);
			LinearLayout.LayoutParams paramSearch = (LinearLayout.LayoutParams) searchEditText.getLayoutParams();
			paramSearch.setMargins((int) (3 * density), 0, (int) (3 * density), 0);
			searchEditText.setTypeface(typeface);
		}

		// A translucent white grid sits over the grey main background; the "ONE" app code uses the
		// theme main color for both instead.
		bookGridView.setBackgroundColor(0x44FFFFFF);
		bookGridView.setDrawingCacheEnabled(true);
		bookGridView.setDrawingCacheBackgroundColor(0x0);
		mainLayout.setBackgroundColor(0xffe5e5e5);
		if ("ONE".equals(AppConfig.appCode)) {
			mainLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
			bookGridView.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
		}

		bookGridView.setVerticalSpacing((int) (density * 5));
		bookGridView.setHorizontalSpacing((int) (density * 5));

		if (GlobalVariables.getEffectiveLanguageMode() == 0) {
			this.sortByLabel.setText("เรียงจาก");
		}
		else {
			this.sortByLabel.setText("Sort by");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "Back To Store").setIcon(R.drawable.ic_tab_feature_selected2);
		menu.add(0, 1, 1, "Back To Shelf").setIcon(R.drawable.ic_tab_myshelf_selected2);

		// The cart item is offered only when no bundle is active; the item ids 0 to 3 match the
		// cases in onOptionsItemSelected.
		if (GlobalVariables.currentBook == null) menu.add(0, 2, 2, "View Cart").setIcon(R.drawable.shopping_cart2);
		menu.add(0, 3, 3, "Search").setIcon(R.drawable.ic_magnifying_glass2);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				LogD("StoreCategoryActivity", "Back To Store menu selected");
				startActivityForResult(new Intent(this, StoreTabViewActivity.class), 0);
				break;
			case 1:
				LogD("StoreCategoryActivity", "Back To Shelf menu selected");
				startActivity(new Intent(getApplicationContext(), MainTabViewActivity.class));
				break;
			case 2:
				LogD("StoreCategoryActivity", "View Cart menu selected");
				if (GlobalVariables.getMyCart() == null) {
					GlobalVariables.loadUserProfile(this);
				}
				// An empty cart shows a bilingual alert instead of opening the cart screen.
				if (GlobalVariables.getMyCart().items.size() <= 0) {
					showAlertMessage("No book in cart, please add book to cart button before check out \n \n" + "ไม่พบหนังสือในตะกร้า กรุณาเลือกหนังสือลงตะกร้าก่อน Check Out");
				}
				else {
					startActivityForResult(new Intent(getApplicationContext(), MyCartActivity.class), 0);
				}
				break;
			case 3:
				LogD("StoreCategoryActivity", "View search menu selected");
				startActivity(new Intent(getApplicationContext(), StoreSearchMainActivity.class));
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		// Each resume loads the follow list if needed, reloads the page only when the bundle
		// changed or no data is present, and restarts the thumbnail work: the logo-link chain on
		// publisher pages and the download queue on other pages.
		loadFollowList();

		this.refreshPage();

		if (pageCache.contains("publisher")) requestThumbnailLink();
		else checkDownloadThumbnail();
		super.onResume();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Only records the first visible row and the visible count for the completion handler;
		// reaching the end just logs and loads nothing more.
		final boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
		int startScroll = firstVisibleItem;

		scrollFirst = startScroll;
		scrollVisible = visibleItemCount;
		if (loadMore && totalItemCount > 0) {
			LogD("onScroll", "onScroll = Loadmore");
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
