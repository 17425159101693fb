/*
 * Shows one store listing page for the selected bundle. It asks the server for featured sections,
 * turns the reply into rows of books for a list adapter, and fetches missing cover thumbnails,
 * theme images and rotating ad banners. Server and download results come back through
 * getASKAsyncTaskFinishedResponseString, which routes on the tag string each request was created
 * with, so a tag's format and the code that parses it must change together. Books without a known
 * image URL wait in bookIdQueue for a link lookup; all thumbnail URLs then go into thumbnailQueue,
 * which checkDownloadThumbnail drains with up to 20 parallel downloads, while theme images run one
 * at a time through downloadTasks and startNextDownload.
 */
package com.belroto.meb;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.view.BannerHandler;
import com.belroto.meb.view.EndlessCirclePageIndicator;
import com.belroto.meb.view.EndlessViewPager;
import com.belroto.meb.view.ImageBannerFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionItem;
import unnamed.AnalyticsTracker;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.FileDownloadTask;
import android.support.v4.app.FragmentManager;
import unnamed.HttpRequestTask;
import unnamed.OnBundleSelectedListener;
import android.support.v4.app.FragmentStatePagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import unnamed.RequestLimiter;
import unnamed.StoreBundle;
import unnamed.StoreFeature;
import unnamed.StoreFeatureAdapter;

public class StoreFeatureMainActivity extends ASKActivity implements AbsListView.OnScrollListener, OnBundleSelectedListener {
	static final String TAG = "StoreFeatureMainActivity";
	/**
	 * Every HttpRequestTask in this class executes against this one URL; the requests differ only
	 * by the arguments and tag given to HttpRequestTask.
	 */
	private static final String apiUrl = "http://"+ AppConfig.serverHost +"/private/meb/api/released/index.php";

	/**
	 * Maps an insertion counter (queueIndex) to a bookId, so firstKey() is the oldest book still
	 * waiting for its thumbnail link lookup.
	 */
	protected SortedMap<Integer, Integer> bookIdQueue;
	/**
	 * Only grows; reloadStore clears bookIdQueue but not this counter, so new keys stay larger
	 * than any old ones and the queue order holds.
	 */
	protected int queueIndex = 0;
	/**
	 * Maps a bookId to the local file its looked-up thumbnail should be saved to; the entry is
	 * consumed when the link reply arrives.
	 */
	protected HashMap<Integer, String> thumbnailPaths;
	/**
	 * Maps a bookId to the section whose panel must be redrawn once that book's thumbnail download
	 * finishes.
	 */
	protected TreeMap<Integer, StoreFeature> pendingSections;
	
	/**
	 * The Variables for Ad Panel
	 */
	
	// The ViewPager element for banner
	protected EndlessViewPager bannerPager = null;
	/**
	 * Rebuilt each time a getAdBanner reply is applied.
	 */
	protected BookPagerAdapter pagerAdapter;
	// The ViewPager indicator for banner
	protected EndlessCirclePageIndicator bannerIndicator = null;
	// Banner rotation handler
	protected BannerHandler bannerHandler;
	protected DisplayImageOptions bannerImageOptions;
	// Paths for banner page
	protected ArrayList<String> pagePaths;
	HashMap<String, String> bannerPaths;
	
	private RelativeLayout mainLayout;
	private LinearLayout headerLayout;
	private ImageView headerImage;
	private ListView listView;
	/**
	 * Text color handed to the section adapter; applyBackground sets it to black over a background
	 * image and to a resource color otherwise.
	 */
	private int backgroundColor = 0xffffff;

	private StoreBundle storeBundle;
	private ArrayList<StoreFeature> sections;

	private StoreFeatureAdapter adapter;

	/**
	 * Banner entries in server order, replaced on each getAdBanner reply; bannerItems and
	 * pagePaths are built from it.
	 */
	public ArrayList<ActionItem> banners = null; 	// from json
	private ArrayList<Book2> bookList; 				// from json
	/**
	 * Parallel to pagePaths: index i of both lists describes pager page i, after padding to three
	 * pages.
	 */
	protected ArrayList<ActionItem> bannerItems;

	/**
	 * Either "newentry" or "bestseller", chosen in onCreate; it is sent with the section request
	 * and decides which lists the reply handler reads.
	 */
	private String pageCache;

	protected TextView noBookTextView;

	/**
	 * Set only together with a retry message; the message tap reloads only while this is true and
	 * clears it first, so a second tap does not start another reload.
	 */
	private boolean retryPending = false;



	/**
	 * Theme image downloads waiting to start, keyed by their tag. Keys sort as strings, so one
	 * bundle's images sit together and background sorts before logo, which sorts before mini logo.
	 */
	private TreeMap<String, DownloadRequest> downloadTasks;
	/**
	 * Thumbnail downloads in flight. Being static, the count is shared by every instance of this
	 * activity. checkDownloadThumbnail raises it and the downloadThumbnailByUrl reply lowers it.
	 */
	private static int activeDownloads = 0;

	/**
	 * Thumbnail downloads not yet started, keyed by bookId, so the lowest id starts first and a
	 * second request for the same book replaces the first.
	 */
	private TreeMap<Integer, RequestLimiter> thumbnailQueue;

	/**
	 * Thumbnail downloads in flight, keyed by bookId; the downloadThumbnailByUrl reply removes the
	 * entry.
	 */
	private TreeMap<Integer, RequestLimiter> thumbnailDownloads;

	/**
	 * One pending theme image download. key doubles as the FileDownloadTask tag, so the reply
	 * comes back as a downloadTheme/ response; bookId holds the bundle type that startNextDownload
	 * uses to favour the bundle on screen.
	 */
	final class DownloadRequest {
		String key;
		String url;
		String localPath;
		int bookId = 0;
		
		public DownloadRequest(int bookId, String key, String url, String localPath) {
			super();
			this.bookId = bookId;
			this.key = key;
			this.url = url;
			this.localPath = localPath;
		}
	}

	/**
	 * Asks the server for one book's thumbnail link. The tag "getBookThumbnailLink/<id>" is what
	 * the reply handler parses back. A JSON error is only printed, and the request is still sent.
	 */
	private void getBookThumbnailLink(int bookId, String thumbnailSize) {
		LogD(TAG, "getBookThumbnailLink bookid : " + bookId);
		JSONObject data = new JSONObject();

		try
		{
			data.put("size", thumbnailSize);
			data.put("book_id", bookId);

			data.toString(2);
			GlobalVariables.logRequest();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpRequestTask commAPI;
		commAPI = new HttpRequestTask("getBookThumbnailLink/"+bookId, "MyBook", "getBookThumbnailLink", data, this, false);
		commAPI.execute(new String[] {apiUrl});

	}

	
	/**
	 * Only records the request; nothing starts until startNextDownload runs. A second request with
	 * the same key replaces the first.
	 */
	private void enqueueDownload(DownloadRequest requestItem) {
		if (downloadTasks == null) {
			downloadTasks = new TreeMap<String,DownloadRequest>();
		}
		downloadTasks.put(requestItem.key, requestItem);
	}
	
	/**
	 * Called once per book while sections are built. The thumbnail folder is created on a
	 * background thread, then the main-thread step picks how to fetch a missing image: books
	 * carrying a thumbnail path go straight to the download queue, and the others wait in
	 * bookIdQueue for a link lookup. Books whose file already exists skip both steps and get no
	 * pendingSections entry.
	 */
	private void queueThumbnail(final Book2 book, final StoreFeature section) {
		final File thumbDir;
		thumbDir = new File(AppConfig.storeThumbnailDir + "small/");
		
		final String localPath =  AppConfig.storeThumbnailDir + "small/" + book.getFileName();
		
		final StoreFeatureMainActivity activity = this;
		new AsyncTask<Object,Object,Object>() {
			@Override
			protected Object doInBackground(Object... params) {

				if (!thumbDir.isDirectory()) {
					Boolean hasDirCreated = thumbDir.mkdirs();
					activity.LogD(TAG, "hasDirCreated = " + hasDirCreated);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				
				String thumbPath = AppConfig.storeThumbnailDir + "small/";
				
				String thumbnailPath = book.thumbnailPath;
				int bookId = book.bookId;
				boolean exists = book.hasLocalCopy(thumbPath);
				if (!exists) {
					
					// Registered before any fetch so the download reply can find the section to
					// refresh; a later section holding the same book overwrites this entry.
					activity.pendingSections.put(bookId, section);
					// The literal text "null" and the empty string are treated like a missing
					// path.
					if (thumbnailPath != null && !thumbnailPath.equals("null") && !thumbnailPath.equals("")) {
						// Direct URL is the stored path plus the size code from
						// Book2.getScreenSize plus ".gif"; the file is saved under the book's own
						// file name in the small/ folder.
						String link = thumbnailPath + Book2.getScreenSize(activity) + ".gif";
						activity.LogD("Check","thumbnail not found. get from link: "+link);
						activity.enqueueThumbnailUrl(bookId, link , localPath);
					} else if (!activity.bookIdQueue.containsValue(bookId)) {
						activity.queueIndex++;
						activity.LogD("check", "thumbnail not found!: " + bookId + " adding to queue in " + activity.queueIndex);
						activity.bookIdQueue.put(new Integer(activity.queueIndex), bookId);
						activity.thumbnailPaths.put(bookId, localPath);
						// Only the first entry starts a lookup here; the others are requested one
						// by one from the reply handler as each link reply arrives.
						if (activity.bookIdQueue.size() == 1) {
							activity.getBookThumbnailLink(bookId, Book2.getScreenSize(activity));
						}
					}
					
				}
				
				// Runs even when nothing was queued, so any waiting downloads start while slots
				// are free.
				activity.checkDownloadThumbnail();
				
			}
			
		}.execute();
		
	}

	/**
	 * Shows a centered message over the list. Its tap handler reloads the store only if the caller
	 * set retryPending before this call.
	 */
	private void showNoBookMessage(String message) {
		
		if (noBookTextView != null) {
			noBookTextView.setText(message);
			noBookTextView.setGravity(Gravity.CENTER);
			noBookTextView.setVisibility(View.VISIBLE);
			
			final StoreFeatureMainActivity activity = this;
			noBookTextView.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (activity.retryPending) {
						activity.noBookTextView.setVisibility(View.INVISIBLE);
						activity.retryPending = false;
						activity.reloadStore();
					}
				}
			});
			new StringBuilder("showNoBookTextView ").append(message);
			GlobalVariables.logDebug();

		}
	}
	
	/**
	 * tag is the "getBookThumbnailLink/<id>" reply tag, and its second slash token is the book id,
	 * so "getBookThumbnailLink/42" yields "42". When offline, only an alert is shown and the link
	 * is dropped.
	 */
	private void downloadThumbnailFromLink(String tag, final String link, final String localPath) {
		LogD("check", "download thumbnail from link:" + link);
		if (!checkInternetConnection()) {
			if("NIP".equals(AppConfig.vendorCode)){
				showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			}else{
				showAlertMessage("No internet connection. Cannot load website.");
			}
		} else {
			
			StringTokenizer tokens = new StringTokenizer(tag, "/");
			int i = 0;
			String[] typeParts = new String[2];
			while(tokens.hasMoreElements()) {
				String token = tokens.nextToken();
				typeParts[i] = token;
				i += 1;
			}
			String bookIdStr = typeParts[1];
			LogD(TAG, "thumbnail bookId = " + bookIdStr);
			
			final File thumbDir;
			thumbDir = new File(AppConfig.storeThumbnailDir + "small/");

			final String bookId = bookIdStr;
			// The folder check runs on a background thread, and enqueueThumbnailUrl runs in
			// onPostExecute on the main thread after the folder exists.
			new AsyncTask<Object,Object,Object>() {

				@Override
				protected Object doInBackground(Object... params) {

					if (!thumbDir.isDirectory()) {
						Boolean hasDirCreated = thumbDir.mkdirs();
						LogD(TAG, "hasDirCreated = " + hasDirCreated);
					}
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					enqueueThumbnailUrl(Integer.parseInt(bookId), link, localPath);
					
				}
				
			}.execute();
		}
	}

	/**
	 * Sends the one request that fills the page, tagged "userGetCacheBundleFeatureCategory". When
	 * offline it shows an alert plus a tappable retry message instead. It reads
	 * storeBundle.bundleType, so storeBundle must be set before this is called.
	 */
	private void loadCategories() {
		if (!checkInternetConnection()) {
			if("NIP".equals(AppConfig.vendorCode)){
				showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			}else{
				showAlertMessage("No internet connection. Cannot load website.");
			}
			// Both language modes set retryPending: mode 0 uses the first text, and any other mode
			// uses the one ending "Touch to retry".
			if (GlobalVariables.getEffectiveLanguageMode() == 0) {
				retryPending = true;
				showNoBookMessage("No internet connection. Cannot load website.\n\nแตะที่นี่เพื่อลองใหม่");
			} else {
				retryPending = true;
				showNoBookMessage("No internet connection. Cannot load website.\n\nTouch to retry");
			}
		} else {
			// The profile is read below for the gender field, so it is loaded first if missing.
			if (GlobalVariables.userProfile == null) {
				GlobalVariables.logTrace();
				GlobalVariables.loadUserProfile(this);
			}

			String versionName;
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// Falls back to "0" when the package lookup fails, so app_ver is always sent.
				versionName = "0";
			}
			JSONObject data = new JSONObject();
			try {
				data.put("bundle_type", storeBundle.bundleType);
				data.put("app_id", AppConfig.appCode);
				data.put("app_type_id", AppConfig.storeType);
				data.put("app_ver", "" + versionName);
				data.put("app_platform", "AND");
				data.put("result_per_page", 20);
				data.put("page_cache", pageCache);
				
				// Profile category 1 maps to "male", 2 to "female", and any other value to
				// "undefine".
				String gender = "undefine";
				if (GlobalVariables.userProfile.category == 1) {
					gender = "male";
				} else if (GlobalVariables.userProfile.category == 2) {
					gender = "female";
				}
				data.put("gender", gender);
				
				// At most the first 8 ids are sent: with 12 ids in popularity order, ids 0 to 7 go
				// out. An empty list leaves category_id_list out of the request.
				ArrayList<Integer> categoryIds = GlobalVariables.getPopularityOrderIds();
				if (!categoryIds.isEmpty()) {
					JSONArray array = new JSONArray();
					for (int i=0; i<categoryIds.size() && i < 8; i++) {
						array.put(categoryIds.get(i));
					}
					data.put("category_id_list", array);
				}
				
				data.toString(2);
				GlobalVariables.logDebug();

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The userGetCacheBundleFeatureCategory reply handler dismisses this dialog.
			showLoadingDialog("Connect to Server","Loading ... Please wait",true,false);
						
			HttpRequestTask commAPI = new HttpRequestTask("userGetCacheBundleFeatureCategory", "Bundle", "userGetCacheBundleFeatureCategory", data, this, false);
			commAPI.execute(new String[] {apiUrl});
		}
	}

	/**
	 * Syncs storeBundle with GlobalVariables.currentBook. It returns true only when a different
	 * bundle object with a different bundleType was picked up, and in that case it has already
	 * called reloadStore itself. A new object with the same type is adopted silently, and a null
	 * current book clears storeBundle.
	 */
	private boolean updateBundleSelection() {
		boolean bundleChanged = false;
		if (GlobalVariables.currentBook == null) {
			storeBundle = null;
		} else if (storeBundle == null && GlobalVariables.currentBook != null) {
			storeBundle = GlobalVariables.currentBook;
		} else if (storeBundle != GlobalVariables.currentBook) {
			bundleChanged = (storeBundle.bundleType != GlobalVariables.currentBook.bundleType);
			storeBundle = GlobalVariables.currentBook;
			if (bundleChanged) {
				reloadStore();
			}
		}
		return bundleChanged;
	}
	
	@Override public void onBundleSelected() { reloadStore(); }
	/**
	 * If updateBundleSelection finds a new bundle type, it runs reloadStore again from inside.
	 * That inner call finds the bundle already in sync, does the reset and the request, and the
	 * outer call then skips them, so only one load is sent.
	 */
	public final void reloadStore() {
		if (!updateBundleSelection()) {
			// reset
			if (sections == null) {
				sections = new ArrayList<StoreFeature>();
			} else {
				sections.clear();
			}
			
			// Clearing these maps drops lookups and sections of the previous load; a late download
			// reply for an old book finds no pendingSections entry and refreshes nothing.
			if (bookIdQueue == null) {
				bookIdQueue = new TreeMap<Integer, Integer>();
			} else {
				bookIdQueue.clear();
			}
			
			if (thumbnailPaths == null) {
				thumbnailPaths = new HashMap<Integer, String>();
			} else {
				thumbnailPaths.clear();
			}
			
			if (pendingSections == null) {
				pendingSections = new TreeMap<Integer, StoreFeature>();
			} else {
				pendingSections.clear();
			}
					
			// Header and background are redrawn before the request, so the new bundle's theme
			// shows while its sections load.
			addHeaderImage();
			applyBackground();
			loadCategories();
		}
	}

	/**
	 * Keyed by bookId, so a newer link for a book still waiting replaces the older one. Each call
	 * also tries to start a download right away.
	 */
	protected final void enqueueThumbnailUrl (int bookId, String link, String localPath) {
		if (thumbnailQueue == null)
			thumbnailQueue = new TreeMap<Integer, RequestLimiter>();
		
		thumbnailQueue.put(bookId, new RequestLimiter(bookId, link, localPath));		
		checkDownloadThumbnail();
		
	}
	
	
	/**
	 * Uses the bundle's background image only if that file is already on disk; otherwise the
	 * layout is a flat grey until the downloadTheme reply for store_background_img calls this
	 * again. The chosen text color is pushed to an existing adapter, which is then redrawn.
	 */
	public final void applyBackground() {

		GlobalVariables.logDebug();
		updateBundleSelection();

		if ( mainLayout != null) {
			GlobalVariables.logDebug();
			boolean hasBackgroundImage = false;
			if (storeBundle != null)
				hasBackgroundImage = (new File(storeBundle.getBackgroundPath()).exists());
			
			if (hasBackgroundImage) {
				new StringBuilder("setBackground set bg Image for ").append(storeBundle.getBackgroundPath());
				GlobalVariables.logInfo();
				mainLayout.setBackgroundDrawable(Drawable.createFromPath(storeBundle.getBackgroundPath()));
				// Black text over the image.
				backgroundColor = 0xff000000;
			} else {
				new StringBuilder("setBackground mainLayout ").append(mainLayout != null).append(" storeBundle ").append(storeBundle != null);
				GlobalVariables.logWarning();
				
				if ("one".equals("nwe")) {
					mainLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
				} else {
					mainLayout.setBackgroundColor(0xffe5e5e5);
				}
				// Text over the grey background takes its color from the bookcellrowtextcolor
				// resource.
				backgroundColor = getResources().getColor(R.color.bookcellrowtextcolor);
			}
			
			// Before the first section reply there is no adapter; the color is applied when the
			// adapter is created.
			if (adapter != null) {
				adapter.textColor = backgroundColor;
				adapter.notifyDataSetChanged();
			}
			
		}
	}
	
	
	/**
	 * Puts the bundle logo at the top of the list header, sized to the shorter screen side at a
	 * 768:290 ratio, so a 1080-pixel side gives 1080*290/768 = 407 pixels of height. Without the
	 * logo file, a blank bitmap of that size holds the space until the store_logo_img download
	 * calls this again.
	 */
	public final void addHeaderImage() {
		GlobalVariables.logDebug();
		updateBundleSelection();
		if ( headerLayout != null && storeBundle != null) {
			File file = new File(storeBundle.getLogoPath());
			if (headerImage == null) {
				headerImage = new ImageView(this);
				GlobalVariables.logWarning();
			}
			
			int w = (int)GlobalVariables.getMinScreenPixels(this);
			int h = w * 290 / 768;
			
			if (file.exists()) {
				
				GlobalVariables.logDebug();
	
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath()); 
	
				headerImage.setImageBitmap(bitmap);
				headerImage.setScaleType(ImageView.ScaleType.FIT_XY);

				
			} else {
				new StringBuilder("addHeaderImage set blank image for ").append(file.getAbsolutePath());
				GlobalVariables.logDebug();
				Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					
				headerImage.setImageBitmap(bitmap);
				headerImage.setBackgroundColor(0xffffff);
			}
			headerImage.setLayoutParams(new LinearLayout.LayoutParams(w, h));
	
			// getParent is null only before the first add, so repeated calls reuse one ImageView
			// instead of stacking images.
			if (headerImage.getParent() == null) { 
				headerLayout.addView(headerImage);
			}
		}
	}

	/**
	 * Starts at most one queued thumbnail per call, the lowest bookId, and only while fewer than
	 * 20 are running. It is called after every enqueue and every finished download, so with 25
	 * books queued, 20 start and each one that finishes pulls in the next. The tag
	 * "downloadThumbnailByUrl/<id>" routes the reply back to the thumbnail branch of the response
	 * handler.
	 */
	@Override
	public synchronized void checkDownloadThumbnail() {

		int maxActive = 20;
		
		if (thumbnailQueue != null && !thumbnailQueue.isEmpty()) {
			if (activeDownloads < maxActive) {
				RequestLimiter nextDownload = thumbnailQueue.get(thumbnailQueue.firstKey());
				
				if (thumbnailDownloads == null)
					thumbnailDownloads = new TreeMap<Integer, RequestLimiter>();
				
				// Moved to the in-flight map under the same bookId key before the task starts.
				thumbnailDownloads.put(nextDownload.priority, nextDownload);
				thumbnailQueue.remove(nextDownload.priority);
				
				activeDownloads++;

				FileDownloadTask task;
				task = new FileDownloadTask("downloadThumbnailByUrl/" + nextDownload.priority, nextDownload.source, this);
				// From Honeycomb on, AsyncTask.execute runs tasks one after another, so the
				// thread-pool executor is needed for downloads to run in parallel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextDownload.label);
				} else {
					task.execute(nextDownload.label);
				}

				new StringBuilder("checkDownloadThumbnail url:'").append(nextDownload.label).append("' ").append(activeDownloads)
						.append(" downloading :: ").append(thumbnailQueue.size()).append(" in queue");
				GlobalVariables.logTrace();

			}
		}
	}
	
	/**
	 * Every tagged reply lands here. The first chain handles file download tags and otherwise
	 * parses the JSON status into success; the second chain then acts on API tags using that
	 * success value. Most paths end with the superclass call, except the section reply and the
	 * early returns on bad data.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(String response_type,
			String jsonResponse) {

		JSONObject jsonObjRecv = null;
		boolean success = false;

		if (GlobalVariables.userProfile == null) {
			LogD(TAG, "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
		}

		if (response_type.startsWith("downloadTheme/")) {
			GlobalVariables.logDebug();
			
			// Tag form is "downloadTheme/<type>:<kind>". The text between the first slash and the
			// last colon is the bundle type, so "downloadTheme/5:store_logo_img" gives 5; if
			// parsing fails the value stays 0.
			int bookId = 0;
			try {
				bookId = Integer.parseInt(response_type.substring(response_type.indexOf("/")+1, response_type.lastIndexOf(":")));
			} catch (Exception e) {
			}
			
			// Only images for the bundle on screen redraw the header or background; files for
			// other bundles are just kept on disk for later.
			if (bookId == storeBundle.bundleType) {
				if (response_type.endsWith("store_logo_img")) {
					GlobalVariables.logInfo();
					addHeaderImage();
				} else if (response_type.endsWith("store_background_img")) {
					GlobalVariables.logInfo();
					applyBackground();
				}
			}

			// Each finished theme download starts the next one, so the theme queue handles one
			// file at a time.
			startNextDownload();

		} else if (response_type.contains("downloadThumbnailByUrl")) {  
			LogD("check", "receieve response for thumbnail request" + jsonResponse);
			
			// Tag form is "downloadThumbnailByUrl/<id>" as built in checkDownloadThumbnail; the
			// second token is the bookId.
			StringTokenizer tokens = new StringTokenizer(response_type, "/");
			int i = 0;
			String[] typeParts = new String[2];
			while(tokens.hasMoreElements()) {
				String token = tokens.nextToken();
				typeParts[i] = token;
				i += 1;
			}
			String bookIdStr = typeParts[1];
			LogD(TAG, "thumbnail bookId = " + bookIdStr);


			// The section panel redraws so the new cover appears, and the entry is dropped so a
			// later reply for the same book does not redraw it again.
			if  (pendingSections.get(Integer.parseInt(bookIdStr))!= null) {
				StoreFeature section = pendingSections.get(Integer.parseInt(bookIdStr));
				if (section.panel != null) {
					section.panel.refreshBooks();
				}
				pendingSections.remove(Integer.parseInt(bookIdStr));
			}

			// Frees the download slot and immediately tries the next queued thumbnail.
			thumbnailDownloads.remove(Integer.parseInt(bookIdStr));
			activeDownloads--;
			checkDownloadThumbnail();

			Book2.discardPages(AppConfig.storeThumbnailDir + "small/", Integer.parseInt(bookIdStr));
			
		} else if (response_type.contentEquals("downloadThumbnail")) {

			StringTokenizer tokens = new StringTokenizer(response_type, "/");
			int i = 0;
			String[] typeParts = new String[2];
			while(tokens.hasMoreElements()) {
				String token = tokens.nextToken();
				typeParts[i] = token;
				i += 1;
			}
			String bookIdStr = typeParts[1];
			LogD(TAG, "thumbnail bookId = " + bookIdStr);
			
			File path = new File( AppConfig.storeThumbnailDir + "small/" );
			if (!path.isDirectory()) {
				Boolean hasDirCreated = path.mkdirs();
				LogD(TAG, "hasDirCreated = " + hasDirCreated);
			}

			String FILENAME = bookIdStr + ".jpgmeb";

			File file = new File(path, FILENAME);

			String reportstr = jsonResponse;
			
			try {
		        new String(reportstr.getBytes(),"UTF-8");
		    } catch (UnsupportedEncodingException ex) {
		        ex.printStackTrace();
		    }

			try {
				// BufferedWriter for performance
				BufferedWriter buf = new BufferedWriter(new FileWriter(file), 8192);
				buf.write(reportstr);
				LogD(TAG, "Report successfully saved to: " + file.getAbsolutePath());
				buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Book2.discardPages(AppConfig.storeThumbnailDir + "small/", Integer.parseInt(bookIdStr));
		} else {

			// All remaining tags carry JSON with a status object, and its success flag drives the
			// second chain below. A JSON error leaves success false.
			if (jsonResponse != null && jsonResponse != "") {
				try {
					jsonObjRecv = new JSONObject(jsonResponse);
					LogD(TAG, "jsonObjRecv = " + jsonObjRecv.toString());
					
					JSONObject status = jsonObjRecv.getJSONObject("status");
					if (status != null) {
						
						String message = status.getString("message");
						Object oSuccess = status.get("success");
						success = ((Boolean)oSuccess).booleanValue();
						
						
						LogD(TAG, "success = "+success);
						LogD(TAG, "message = "+message);
						
						LogD("Check","Default case of result"+jsonObjRecv.toString());
					}
					else {
						// When the status object is missing, list-loading tags also show the
						// no-book message, and the dialog closes before returning.
						showAlertMessage("No internet connection. Cannot load website.");
						if (response_type.startsWith("userGetCachePromotion")
								|| response_type.startsWith("userGetItemsInList") 
								|| response_type.startsWith("userGetCacheBooks_") 
								|| response_type.startsWith("userGetCacheMagazine_")) {
							showNoBookMessage("No internet connection. Cannot load website.");
						}
						dismissLoadingDialog();
						return;
					}
				} catch (JSONException e) {
					new StringBuilder().append(response_type).append("JSONException:").append(e.getStackTrace());
					GlobalVariables.logWarning();
				}
			}
		}

		// substring(21) skips the 20 letters of "getBookThumbnailLink" and the slash, so
		// "getBookThumbnailLink/42" gives 42.
		if (response_type.startsWith("getBookThumbnailLink")) {
			
			LogD(TAG, "bookid = " + response_type.substring(21)); 
			int bookid = Integer.parseInt(response_type.substring(21));
			if (success) {

				if (jsonObjRecv != null) {
					try {
						String link = jsonObjRecv.getString("link");
						
						if (link == null || link.equals("null")) {
							showAlertMessage("No internet connection. Cannot load website.");
							dismissLoadingDialog();
							return;
						}
						LogD(TAG, "link from json = "+ link);
						
						// The default file name is "<id>_1.jpgmeb"; a path stored by
						// queueThumbnail takes precedence, and its entry is consumed here.
						String localPath = AppConfig.storeThumbnailDir + "small/" + bookid + "_1.jpgmeb";
						
						if (thumbnailPaths.containsKey(bookid)) {
							localPath = thumbnailPaths.get(bookid);
							thumbnailPaths.remove(bookid);
						}
						downloadThumbnailFromLink(response_type, link, localPath);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
				
			// Whatever the outcome, the answered book leaves bookIdQueue, and the lookup for the
			// next oldest book is sent, keeping one lookup at a time.
			if (!bookIdQueue.isEmpty()) {
				Integer queueKey = StoreMainActivity.findKeyByValue(bookIdQueue, bookid);
				if (queueKey != null) {
					LogD(TAG, "bookIdQueue remove key = " + queueKey);
					LogD(TAG, "bookIdQueue remove bookid = " + bookid);
					bookIdQueue.remove(queueKey);
				}
			}
				
			if (!bookIdQueue.isEmpty()) {
				getBookThumbnailLink(bookIdQueue.get(bookIdQueue.firstKey()), Book2.getScreenSize(this));
			}

		} 
		else if (response_type.startsWith("getBookThumbnailPath/") ) {
			// Batch reply: each row gives a base link, a book id and an edition. The local name is
			// "<id>_<edition>.jpgmeb", so book 42 edition 3 becomes 42_3.jpgmeb. Only files not
			// yet on disk are queued, with the screen size code and ".gif" appended to the link.
			LogD("Check","receive " + response_type);

			if (success) {
				try {
					JSONObject data = jsonObjRecv.getJSONObject("data");
					if (data == null) {
						showAlertMessage("No internet connection. Cannot load website.");
						dismissLoadingDialog();
						return;
					}
					String link;
					String localPath;
					JSONArray bookList = data.optJSONArray("books");

					for (int i = 0; i < bookList.length(); i++) {
						JSONObject bookThumbnailPathRow = bookList.getJSONObject(i);
						LogD(TAG, "bookThumbnailPathRow = " + bookThumbnailPathRow.toString(2));
						link = bookThumbnailPathRow.getString("book_thumbnail_path");
						int bookId = bookThumbnailPathRow.getInt("book_id");
						int thumbnailEdition = bookThumbnailPathRow.getInt("thumbnail_edition");
						localPath = AppConfig.storeThumbnailDir + "small/" + bookId + "_" + thumbnailEdition + ".jpgmeb";
						
						new StringBuilder("try Download thumbnail ").append(localPath);
						GlobalVariables.logDownload();
						
						File localFile = new File(localPath);
						if (!localFile.exists()) {
							enqueueThumbnailUrl(bookId, link + Book2.getScreenSize(this) + ".gif", localPath);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if (response_type.startsWith("userGetCacheBundleFeatureCategory"))
		{
			// Builds the sections in a fixed order: a magazine section for "newentry", or a top
			// books section and then a top magazines section for "bestseller"; after that every
			// category group, then every category. Each list is read in its own try block, so a
			// malformed list drops only its own sections.
			GlobalVariables.logInfo();
			if (success) {
				try {
					JSONObject data = jsonObjRecv.getJSONObject("data");
			
					JSONArray categories_Book_List = null;
					JSONArray category_group_book_list = null;
					JSONArray newentry_magazine_list = null;
					JSONArray bestpop_book_list = null;
					JSONArray bestpop_magazine_list = null;
					
					
					
					// Each section keeps at most 6 books, or 8 on a tablet.
					int maxItems = 6;
					
					if (GlobalVariables.isTablet(this)) {
						maxItems = 8;
					} 
					
					try
					{
						if( pageCache.equals("newentry") )
						{
							newentry_magazine_list = data.optJSONArray("newentry_magazine_list");
							
	
							if (newentry_magazine_list != null) {
								ArrayList<Book2> items = new ArrayList<Book2>() ;
								// The first StoreFeature argument differs per list: 0 here, 3 and
								// 4 for the two bestseller lists, 1 for category groups and 2 for
								// categories.
								StoreFeature section = new StoreFeature(0, 0, "Magazine", pageCache, items);
								
								for (int j = 0; j < newentry_magazine_list.length(); j++) {
									JSONObject c = newentry_magazine_list.getJSONObject(j);
									
									Book2 book = Book2.fromJson(c);
									if (book != null) {
										items.add(book);
										// Thumbnail fetching starts as soon as a book is added,
										// before its section is shown.
										queueThumbnail(book, section);
									}

									// Books that fail to parse are skipped and do not count toward
									// the cap.
									if (items.size() >= maxItems) break;
								}
	
								
								
								// A section with no parsed books is not shown.
								if (items.size()!=0)
								{
									sections.add(section);
								}else
								{
									GlobalVariables.logVerbose();
								}
								
							}
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					
					
					
					try
					{
						if( pageCache.equals("bestseller") )
						{
							bestpop_book_list = data.optJSONArray("bestpop_book_list");
						
							if (bestpop_book_list != null) {
								ArrayList<Book2> items = new ArrayList<Book2>();
								StoreFeature section = new StoreFeature(3, 0, "Top Hits Books", pageCache, items);
								
								for (int j = 0; j < bestpop_book_list.length(); j++) {
									JSONObject c = bestpop_book_list.getJSONObject(j);
									
									Book2 book = Book2.fromJson(c);
									if (book != null) {
										items.add(book);
										queueThumbnail(book, section);
									}

									if (items.size() >= maxItems) break;
								}
	
								if (items.size()!=0) {
									sections.add(section);
								} else {
									GlobalVariables.logVerbose();
								}

							}
						}
						
					}catch (Exception e) {
						e.printStackTrace();
					}
					
					
					
					try
					{
						if( pageCache.equals("bestseller") )
						{
							bestpop_magazine_list = data.optJSONArray("bestpop_magazine_list");
						
							if (bestpop_magazine_list != null) {
								ArrayList<Book2> items = new ArrayList<Book2>();
								StoreFeature section = new StoreFeature(4, 0, "Top Hits Magazines", pageCache, items);
								
								for (int j = 0; j < bestpop_magazine_list.length(); j++) {
									JSONObject c = bestpop_magazine_list.getJSONObject(j);
									
									Book2 book = Book2.fromJson(c);
									if (book != null) {
										items.add(book);
										queueThumbnail(book, section);
									}

									if (items.size() >= maxItems) break;
								}
	
								if (items.size()!=0) {
									sections.add(section);
								} else {
									GlobalVariables.logVerbose();
								}

							}
						}
						
					}catch (Exception e) {
						e.printStackTrace();
					}
					
					
					
					try
					{
						category_group_book_list = data.optJSONArray("category_group_book_list");
						if (category_group_book_list != null) {
							for (int i = 0; i < category_group_book_list.length(); i++) {
								JSONObject row = category_group_book_list.getJSONObject(i);
								
								new StringBuilder("category_group_book_list : ").append(row.toString(2));
								GlobalVariables.logDebug();
								
								int groupId = row.optInt("category_group_id");
								String groupName = row.optString("category_group_name");
								JSONArray books = row.optJSONArray("book_list");
								ArrayList<Book2> items = new ArrayList<Book2>();
								// The second StoreFeature argument carries the group id here and
								// the category id in the next list.
								StoreFeature section = new StoreFeature(1, groupId, groupName, pageCache, items);
								for (int j = 0; j < books.length(); j++) {
									Book2 book = Book2.fromJson(books.getJSONObject(j));
									if (book != null) {
										items.add(book);
										
										queueThumbnail(book, section);

									}
									
									if (items.size() >= maxItems) break;
								}
								
								if(items.size() != 0){
									sections.add(section);
								} else {
									new StringBuilder("Empty page ").append(groupName);
									GlobalVariables.logVerbose();
								}

							}
						}
						else
						{
							GlobalVariables.logVerbose();
						}
						
					}catch (Exception e) {
						e.printStackTrace();
					}
					
					
					
					try
					{
						categories_Book_List = data.optJSONArray("category_book_list");
						if (categories_Book_List != null) {
							for (int i = 0; i < categories_Book_List.length(); i++) {
								JSONObject row = categories_Book_List.getJSONObject(i);
								
								new StringBuilder("category_book_list : ").append(row.toString(2));
								GlobalVariables.logDebug();
								
								int categoryId = row.optInt("category_id");
								String categoryName = row.optString("category_name");
								JSONArray books = row.optJSONArray("book_list");
								ArrayList<Book2> items = new ArrayList<Book2>();
								StoreFeature section = new StoreFeature(2, categoryId, categoryName, pageCache, items);
								for (int j = 0; j < books.length(); j++) {
									Book2 book = Book2.fromJson(books.getJSONObject(j));
									if (book != null) {
										items.add(book);
										queueThumbnail(book, section);
									}

									if (items.size() >= maxItems) break;
								}
								
								
								if(items.size() != 0){
									// this section is listed first in the AMC app
									if ("AMC".equals(AppConfig.appCode) && section.sortOrder == 212) {
										sections.add(0, section);
									} else {
										sections.add(section);
									}
								}else {
									new StringBuilder("Empty page ").append(categoryName);
									GlobalVariables.logVerbose();
								}

							}
						}
						else
						{
							GlobalVariables.logVerbose();
						}
						
					}catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Each reply installs a new adapter that replaces any earlier one, carrying the
				// current text color set by applyBackground.
				adapter = new StoreFeatureAdapter(this, sections);
				adapter.textColor = backgroundColor;
				listView.setAdapter(adapter);

			} else {
				// A failure on the new-entry page offers tap-to-retry; the bestseller page and any
				// other page show a not-found message with no retry.
				if ("newentry".equals(pageCache)) {
					if (GlobalVariables.getEffectiveLanguageMode() == 0) {
						retryPending = true;
						showNoBookMessage("No internet connection. Cannot load website.\n\nแตะที่นี่เพื่อลองใหม่");
					} else {
						retryPending = true;
						showNoBookMessage("No internet connection. Cannot load website.\n\nTouch to retry");
					}
				}
				else {
					if ("bestseller".equals(pageCache)) {
						showNoBookMessage("Sorry, Title not found\n\nขออภัย ไม่พบหนังสือในหมวด Best Seller");
					} else {
						showNoBookMessage("Sorry, Title not found\n\nขออภัย ไม่พบหนังสือ");
					}
				}
				
			}

			// The loading dialog opened by loadCategories closes here on both success and failure,
			// and the method returns without the superclass call.
			dismissLoadingDialog();
			return;
			
		}else if (response_type.startsWith("getAdBanner/")) {
			
			if (jsonObjRecv == null) {
				showAlertMessage("No internet connection. Cannot load website.");
				dismissLoadingDialog();
				return;
			}
			
			LogD("check", "receieve response for get Ad Banner request:" + jsonResponse);
			
			// count from the reply decides how many entries of the "object" array are read.
			int ModuleLength = 0;
			try {
				ModuleLength = jsonObjRecv.getInt("count");
				JSONArray banner_list = jsonObjRecv.optJSONArray("object");
				
				if (banner_list == null) {
					showAlertMessage("No internet connection. Cannot load website.");
					dismissLoadingDialog();
					return;
				}
				// Missing banner fields become empty strings.
				banners = new ArrayList<ActionItem>();
				for (int j = 0; j < ModuleLength; j++) {
					ActionItem actionItem = new ActionItem();
					actionItem.path = banner_list.getJSONObject(j).optString("path", "");
					actionItem.action = banner_list.getJSONObject(j).optString("action", "");
					actionItem.description2 = banner_list.getJSONObject(j).optString("desc", "");
					actionItem.name = banner_list.getJSONObject(j).optString("name", "");
					actionItem.value = banner_list.getJSONObject(j).optString("display_name", "");
					
					
					banners.add(actionItem);
					LogD("Check","create banner object: "+actionItem);
				}
				
				new StringBuilder("Banner Fragment Size :: ").append(banners.size());
				GlobalVariables.logDebug();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			
			if (ModuleLength != 0) {
				if (bookList == null) {
					bookList = new ArrayList<Book2>();
				}
				
				if  (banners != null) {
							
					// The banner folder is created off the main thread; the pager is built in
					// onPostExecute on the main thread.
					final File file = new File(AppConfig.bannerAdDir);
					new AsyncTask<Object,Object,Object>() {
						@Override
						protected Object doInBackground(Object... params) {
			
							if (!file.isDirectory()) {
								Boolean hasDirCreated = file.mkdirs();
								LogD(TAG, "hasDirCreated = " + hasDirCreated);
							}
							return null;
						}
						
						@Override
						protected void onPostExecute(Object result) {
							
							pagePaths = new ArrayList<String>();
							bannerItems = new ArrayList<ActionItem>();
							bannerPaths = new HashMap<String, String>();
							for(int i=0;i<banners.size();i++)
							{
								String[] pathParts = banners.get(i).path.split("/");
								int size = pathParts.length;
								
								// The local banner file is the last segment of the banner path
								// plus "meb" inside the banner folder, so ".../ads/top.jpg"
								// becomes top.jpgmeb.
								String bannerPath = AppConfig.bannerAdDir + pathParts[size-1] + "meb";
								File localFile = new File(bannerPath);
								if(!localFile.exists())
								{	
									int osVersion = android.os.Build.VERSION.SDK_INT;

									pagePaths.add(bannerPath);
									bannerItems.add(banners.get(i));
								}
								else
								{
									pagePaths.add(bannerPath);
									bannerItems.add(banners.get(i));
								}
							}
							
							new StringBuilder("Count of pageradapter another :: ").append(pagePaths.size()).append(" BannerList = ")
									.append(banners.size());
							GlobalVariables.logDebug();
							
							if(pagePaths.size() == banners.size())
							{
								
								// pad the pager to at least three pages with the first banner
								if(pagePaths.size()<3)
								{
									// One banner becomes three pages of that banner; two banners
									// become banner 0, banner 1, banner 0.
									if(pagePaths.size()==1) /// 1 -> 3
									{
										for(int i=1;i<3;i++)
										{
											String path = banners.get(0).path;
											String[] pathParts = path.split("/");
											int size = pathParts.length;
											String bannerPath = AppConfig.bannerAdDir + pathParts[size-1] + "meb";
											pagePaths.add(bannerPath);
											bannerItems.add(banners.get(0));
										}
									}
									else if(pagePaths.size() == 2) ////2 >3
									{
										String path = banners.get(0).path;
										String[] pathParts = path.split("/");
										int size = pathParts.length;
										String bannerPath = AppConfig.bannerAdDir + pathParts[size-1] + "meb";
										pagePaths.add(bannerPath);
										bannerItems.add(banners.get(0));
									}
									
								}
								new StringBuilder("Banner List Value = ").append(banners);
								GlobalVariables.logDebug();
								
								//ViewPager
								pagerAdapter = new BookPagerAdapter(getSupportFragmentManager());
								bannerPager.setAdapter(pagerAdapter);
								bannerIndicator.setViewPager(bannerPager);
								bannerHandler = new BannerHandler(bannerPager);
								bannerIndicator.setOnPageChangeListener(bannerHandler);

								pagerAdapter.notifyDataSetChanged();
								
								bannerHandler.start();
								
								bannerPager.setOnTouchListener(new View.OnTouchListener() {

									@Override
									public boolean onTouch(View v, MotionEvent event) {
										// Returning false leaves the touch unconsumed, so the
										// pager still handles swipes.
										return false;
									}
								});
							}
							
							// Diagnostic logging only; nothing below changes state.
							if (banners == null) {
								LogD("Chceck", "bannerList is null");
							} else if (bannerItems == null) {
								LogD("Check", "bannerUpdateList is null");
							} else if (banners.size() != bannerItems.size()) {
								LogD("Check", "bannerList.size() != bannerUpdateList.size()");
							} else {
								LogD("Check", "Everything ok should start banner");
							}
						}
						
					}.execute();
				}			
			}
		} 
		else if (response_type.startsWith("downloadBannerByUrl/")) {
			
			// The tag carries the local banner path after "downloadBannerByUrl/". The loop matches
			// it to a banner by file name and only logs the match.
			String[] loadBannerResponseSplit = response_type.split("downloadBannerByUrl/");
			String bannerPath = loadBannerResponseSplit[1];
			File localFile = new File(bannerPath);
			if(localFile.exists())
			{
				new StringBuilder("add ").append(bannerPath).append(" into bannerPathRes");
				GlobalVariables.logTrace();
			}
			String[] pathSplit = bannerPath.split("/");
			for (ActionItem actionItem : banners) {
				
				String[] listSplit = actionItem.path.split("/");
				if (pathSplit[pathSplit.length-1].equals(listSplit[listSplit.length-1])) {
					new StringBuilder("add ").append(listSplit[listSplit.length-1]).append(pathSplit[pathSplit.length-1])
							.append(" to bannerUpdateList");
					GlobalVariables.logTrace();
					break;
				}
				GlobalVariables.logTrace();
			}
			
		} 
		else if (response_type.equals("userSearchBundleType")) {
			
			// Rebuilds GlobalVariables.libraryBooks from the bundle list, keyed by bundleType.
			// When the list holds the current book's type, the fresh object replaces both
			// currentBook and storeBundle, so later updateBundleSelection calls see no change.
			if (success) {
				try {
					JSONObject data = jsonObjRecv.getJSONObject("data");
					
					data.optInt("count");
					String serverDatetime = data.optString("server_datetime", null);
					
					if (GlobalVariables.libraryBooks == null) {
						GlobalVariables.libraryBooks = new TreeMap<Integer, StoreBundle>();
					} else {
						GlobalVariables.libraryBooks.clear();
					}
					JSONArray bundle_type_list = data.optJSONArray("bundle_type_list");
					for (int j = 0; j < bundle_type_list.length(); j++) {
						JSONObject bundleJson = bundle_type_list.getJSONObject(j);
						StoreBundle bundle = new StoreBundle(bundleJson, serverDatetime);
						
						GlobalVariables.libraryBooks.put(bundle.bundleType, bundle);
						if (GlobalVariables.currentBook.bundleType == bundle.bundleType) {
							GlobalVariables.currentBook = bundle;
							storeBundle = GlobalVariables.currentBook;
						}
						
						File path;
						// Each bundle gets its own theme folder named after its type.
						path = new File(AppConfig.storeAppThemeDir + bundle.bundleType + "/");
						if (!path.isDirectory()) {
							path.mkdirs();
						}
						
						// Queue download of images
						new StringBuilder("store_logo_img '").append(bundle.logoImageUrl).append("'");
						GlobalVariables.logVerbose();
						// Each of the three theme images is queued only if its URL is given and
						// its file is missing. The tag ends with the image kind, which the
						// downloadTheme branch reads with endsWith.
						if (bundle.backgroundImageUrl != null) {
							if (!(new File(bundle.getBackgroundPath())).exists()) {
								enqueueDownload(new DownloadRequest(bundle.bundleType, "downloadTheme/" + bundle.bundleType + ":store_background_img", bundle.getBackgroundPath(), bundle.backgroundImageUrl));
							}
						}
						if (bundle.logoImageUrl != null) {
							if (!(new File(bundle.getLogoPath())).exists()) {
								enqueueDownload(new DownloadRequest(bundle.bundleType, "downloadTheme/" + bundle.bundleType + ":store_logo_img", bundle.getLogoPath(), bundle.logoImageUrl));
							}
						}
						if (bundle.miniLogoImageUrl != null) {
							if (!(new File(bundle.getMiniLogoPath())).exists()) {
								enqueueDownload(new DownloadRequest(bundle.bundleType, "downloadTheme/" + bundle.bundleType + ":store_mini_logo_img", bundle.getMiniLogoPath(), bundle.miniLogoImageUrl));
							}
						}
						
					}

					// Starts one download; the rest follow, one per downloadTheme reply.
					startNextDownload();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (!success) {
				// On error
				if (GlobalVariables.libraryBooks == null) {
					GlobalVariables.libraryBooks = new TreeMap<Integer, StoreBundle>();
				} else {
					GlobalVariables.libraryBooks.clear();
				}
			}
		}
		

		// Every tag that did not return early also reaches the superclass handler.
		super.getASKAsyncTaskFinishedResponseString(response_type, jsonResponse);
		
	}

	/**
	 * Starts one theme download. It prefers the first key in string order whose bundle type
	 * matches storeBundle, and otherwise takes the overall first key; for bundle 5 the keys sort
	 * as store_background_img, store_logo_img, store_mini_logo_img, so the background comes first.
	 * The request is removed from the map before it starts.
	 */
	private void startNextDownload() {


		if (downloadTasks != null && !downloadTasks.isEmpty()) {
			String nextDownloadKey = null;
			for (String key : downloadTasks.keySet()) {
				if (downloadTasks.get(key).bookId == storeBundle.bundleType) {
					nextDownloadKey = key;
					break;
				}

			}
			if (nextDownloadKey == null) {
				nextDownloadKey = downloadTasks.firstKey();
			}
			if (nextDownloadKey != null && downloadTasks.get(nextDownloadKey)!=null ) {
				DownloadRequest nextDownload = downloadTasks.get(nextDownloadKey);
				downloadTasks.remove(nextDownloadKey);

				FileDownloadTask task;
				task = new FileDownloadTask(nextDownload.key, nextDownload.url, this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextDownload.localPath);
				} else {
					task.execute(nextDownload.localPath);
				}
			}
		}
	}
	
	/**
	 * Opens the detail screen with request code 0 for a non-negative book id while online; when
	 * offline, only an alert is shown.
	 */
	@Override
	public void getBookDetail(int bookId, String bookThumbnailPath) {
	
		if (!checkInternetConnection()) {
			if("NIP".equals(AppConfig.vendorCode)){
				showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			}else{
				showAlertMessage("No internet connection. Cannot load website.");
			}
		} else {
			if (bookId >= 0) {
				Intent i = new Intent(getApplicationContext(), StoreBookDetailActivity.class);
				i.putExtra("bookId", bookId);
				i.putExtra("bookThumbnailPath", bookThumbnailPath);
				startActivityForResult(i, 0);
			}
		}
		
	}
	
	/**
	 * Builds the list with a header container for the logo and applies the theme. It maps the
	 * launching pageCache extra "buffetstorebestseller" to "bestseller" and any other value to
	 * "newentry", creates the per-load collections and sends the first section request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsTracker.getInstance().setCustomDimension(
				AnalyticsTracker.TrackerType.APP_TRACKER,
				"Store - Feature View: All Categories");
		setContentView(R.layout.storefeaturemainlayout);

		mainLayout = (RelativeLayout) findViewById(R.id.storeBookRelativeLayout);

		listView = (ListView) findViewById(R.id.bookStoreListView);
		// Before API 11, a cache color hint of 0 stops the list from painting a solid color over
		// the custom background while it scrolls.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			listView.setCacheColorHint(0);
			listView.setScrollingCacheEnabled(false);
		}

		listView.setOnScrollListener(this);

		updateBundleSelection();

		noBookTextView = (TextView) findViewById(R.id.storeNoBookTextView);
		if (GlobalVariables.isTablet(this)) {
			noBookTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		}
		
		headerLayout = new LinearLayout(this);
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		headerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		// The header is added before any adapter is set, which ListView requires on older platform
		// versions.
		listView.addHeaderView(headerLayout);
	
		addHeaderImage();
		
		applyBackground();

		// pages
		Intent intent = getIntent();
		String pCache = intent.getStringExtra("pageCache");
		intent.getIntExtra("pageId", 0);

		
		
		if ("buffetstorefeature".equals(pCache)) {

			pageCache = "newentry";

		} else if ("buffetstorebestseller".equals(pCache)) {

			pageCache = "bestseller";

		} else {
			pageCache = "newentry";
		}
		// These must exist before loadCategories, because its reply and the thumbnail steps write
		// into them.
		sections = new ArrayList<StoreFeature>();
		
		bookIdQueue = new TreeMap<Integer, Integer>();
		thumbnailPaths = new HashMap<Integer, String>();
		pendingSections = new TreeMap<Integer, StoreFeature>();

		loadCategories();
		
	}
	
	
	@Override
	public void onPause() {
		
		// Banner rotation stops while the screen is not in front.
		if (bannerHandler != null) {
			bannerHandler.stop();
		}

		
		super.onPause();
	}
	
	
	
	@Override
	public void onResume() {

		// Rotation resumes here after onPause stopped it.
		if (bannerHandler != null) {
			bannerHandler.stop();
			bannerHandler.start();
		}

		// If another bundle type was selected while this screen was away, the page reloads for it.
		if (storeBundle != null) {
			if (storeBundle.bundleType != GlobalVariables.currentBook.bundleType) {
				reloadStore();
			}
		}

		super.onResume();
	}
			
	/**
	 * OnScrollListener requires both scroll callbacks; neither does anything here.
	 */
	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session runs from onStart to onStop.
		AnalyticsTracker.getInstance().startSession(this);
	}
	
	@Override
	protected void onStop() {

		AnalyticsTracker.getInstance().stopSession(this);

		super.onStop();
	}
	
	
	/**
	 * Feeds the banner pager from bannerItems and pagePaths. getCount uses one list and getItem
	 * indexes both, so the two lists must stay the same length.
	 */
	public final class BookPagerAdapter extends FragmentStatePagerAdapter {
		
		private StoreFeatureMainActivity owner;

		public BookPagerAdapter(FragmentManager fm) {
			super(fm);
			owner = StoreFeatureMainActivity.this;
		}

		@Override
		public final Fragment getItem(final int position) {


			new StringBuilder("Book Fragment :: ").append(owner.bannerItems.get(position).name);
			GlobalVariables.logDebug();

			return ImageBannerFragment.newInstance(
					owner.bannerItems.get(position),
					owner.pagePaths.get(position),
					owner,
					owner.bannerPager,
					owner.bannerImageOptions);
		}

		@Override
		public final int getCount() {
			return owner.bannerItems.size();
		}

		/**
		 * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so a new
		 * banner list replaces the old fragments.
		 */
		@Override
		public final int getItemPosition(final Object object) {
		    // POSITION_NONE
		    return -2;
		}
	}
	
}
