/*
 * Shows one store page as a scrolling list of book rows that arrive page by page from the store
 * API, optionally with a banner pager, a related-books gallery and a bundle header. onCreate reads
 * pageCache, tabSection, pageId and pageName from the intent and builds the header views. onResume
 * or a bundle change calls reloadBooks, which resets paging and calls connectToGetCacheBooks to
 * pick the request for the page kind. Each HttpRequestTask answers through
 * getASKAsyncTaskFinishedResponseString, which dispatches on the request key, adds parsed items
 * with addBookToList, queues missing thumbnails and redraws. currentPage, pageCount and isLoading
 * are shared by every request builder and response branch, and onScroll uses them to ask for
 * further pages.
 */
package com.belroto.meb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belroto.meb.view.BannerHandler;
import com.belroto.meb.view.CircularGallery;
import com.belroto.meb.view.EndlessCirclePageIndicator;
import com.belroto.meb.view.EndlessViewPager;
import com.belroto.meb.view.FadeableBannerView;
import com.belroto.meb.view.ImageBannerFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionItem;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.BookListAdapter2;
import unnamed.BookPack;
import unnamed.BookSelectionListener;
import unnamed.FileDownloadTask;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import unnamed.OnBundleSelectedListener;
import unnamed.Promotion;
import unnamed.RandomizedItem;
import unnamed.RangeItem;
import unnamed.RequestLimiter;
import unnamed.StoreBundle;
import unnamed.StoreItem;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class StoreMainActivity extends ASKActivity implements AbsListView.OnScrollListener, BookSelectionListener, OnBundleSelectedListener {

	/**
	 * When initRelatedBooks finds at least this many books carrying related lists, it draws this
	 * many of them at random instead of using them all. The recommend response handler compares
	 * its row count with a literal 20 when it decides whether to fetch a second page.
	 */
	private static final int RELATED_CELL_COUNT = 20;
	/**
	 * Request code for the category picker opened from the page name cell. onActivityResult only
	 * redraws for it; the actual reload happens in onResume, once the selected category no longer
	 * matches pageId.
	 */
	private static final int FILTER_REQ_STORE_CATEGORY = 220;

	/**
	 * Every request in this activity goes to this endpoint. HttpRequestTask receives it as its
	 * execute argument, while the request key, API name and endpoint name travel in its
	 * constructor.
	 */
	private static final String httpsApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	private static final String httpApiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

	/** Number of thumbnail downloads running at the same time */
	private static int activeThumbnailDownloads = 0;

	/**
	 * Created in setupBannerPager for the pager and registered as the indicator's page-change
	 * listener. onResume starts it and onPause stops it, so it stays null until the first banner
	 * response that carries items.
	 */
	protected BannerHandler bannerHandler;
	/**
	 * Rebuilt by setupBannerPager from bannerItems and bannerPathRes each time a banner response
	 * with items arrives.
	 */
	BannerPagerAdapter bannerAdapter;
	/**
	 * Banner entries in pager order, possibly with repeats added by setupBannerPager. Entry i
	 * pairs with bannerPathRes entry i, and BannerPagerAdapter reads both lists at the same
	 * position.
	 */
	protected ArrayList<ActionItem> bannerItems;

	/**
	 * Built once in onCreate and handed to every ImageBannerFragment the banner adapter creates.
	 */
	protected DisplayImageOptions bannerImageOptions;

	/**
	 * Loaded in onCreate from FontUtil's regular and bold asset paths. secondaryTypeface is
	 * applied to the page name, the related title and the category filter label.
	 */
	protected Typeface primaryTypeface;
	protected Typeface secondaryTypeface;

	/**
	 * The related-gallery views exist only when onCreate inflates the related cell, which happens
	 * for vendor codes ASK, CUB and BS7 without a selected bundle. Code that touches them checks
	 * relatedGallery or relatedPageName for null first.
	 */
	private CircularGallery relatedGallery;
	private TextView relatedTitle;
	private LinearLayout relatedContainer;
	private TextView relatedPageName;

	/**
	 * Widgets of the page name cell. onCreate looks them up in both the bundle header and the
	 * vendor banner header, and updateCategoryHeader styles them on its first call.
	 */
	private LinearLayout categoryFilterButton;
	private ImageView categoryFilterIcon;
	private TextView categoryFilterLabel;
	private TextView pageNameText;

	/**
	 * Related score per book id. A book scored from several sources keeps a running average of its
	 * scores, and books that are pending, downloading or confirmed are never entered.
	 */
	private TreeMap<Integer, Double> relatedScores;
	/**
	 * The entries of relatedScores ordered by descending score, as returned by
	 * sortByValueDescending. Its first 30 keys become the gallery's books.
	 */
	private Map<Integer, Double> relatedSortedScores;

	/**
	 * Backing list of the book adapter. In grid mode entries are BookPack rows with id -5 that
	 * hold 3 books on a phone or 4 on a tablet; in list mode they are single Book2 items. Series
	 * rows use id -8 and the loading placeholder uses id -1.
	 */
	private ArrayList<Book2> books;
	/**
	 * Issues from the getMagazineSubsIssue2 response when the page is not magazine_subs_issue. The
	 * list is cleared before each fill, so it only ever holds the latest response.
	 */
	private ArrayList<Book2> magazineIssues;

	/**
	 * Related book ids with their thumbnail paths at matching indices. The getBookThumbnailPath
	 * response rewrites the paths in place, and a gallery click maps a position back to an id.
	 */
	private RandomizedItem relatedBooksData;

	/**
	 * Theme image downloads waiting to start, keyed by request key. Queuing the same key twice
	 * keeps only the latest task, and downloadNextTheme takes one task at a time.
	 */
	private TreeMap<String, ThemeDownloadTask> downloadQueue;

	/**
	 * Shows books through bookAdapter. Header views (the banner container or the bundle header)
	 * come before the first book row, so list positions include them.
	 */
	private ListView bookListView;

	/**
	 * Local file path to use for a book whose thumbnail link must first be requested. The
	 * getBookThumbnailLink handler reads and removes it, falling back to the name <id>_1.jpgmeb
	 * when there is no entry.
	 */
	private HashMap<Integer, String> pendingThumbnailPaths;

	/**
	 * Thumbnail downloads not yet started, keyed by book id. Queuing the same id again replaces
	 * the earlier entry, and the lowest id is started first.
	 */
	private TreeMap<Integer, RequestLimiter> thumbnailQueue;
	/**
	 * Thumbnail downloads in flight, keyed the same way as thumbnailQueue. The
	 * downloadThumbnailByUrl response removes its id when the download completes.
	 */
	private TreeMap<Integer, RequestLimiter> downloadingThumbnails;

	private BookListAdapter2 bookAdapter;
	private TextView noBookText;

	/**
	 * Handler and self-reposting runnable of the one-second redraw cycle used on the promotion
	 * page.
	 */
	private Handler refreshHandler;
	private Runnable refreshRunnable;

	/**
	 * Page kind from the intent extra. connectToGetCacheBooks branches on it and maps it to the
	 * pageCache value the server expects.
	 */
	public String pageCache;
	String pageName;
	/**
	 * Tab within the page, from the intent. It is matched with contains or equals against words
	 * such as newentry, recommend, hit, free, paid and pop when requests and titles are built.
	 */
	public String tabSection;
	/**
	 * Number of the last page applied to the list, 0 before the first response. Response branches
	 * set it from the number after ':' in the request key, or to currentPage + 1 when the key has
	 * none.
	 */
	int currentPage;
	/**
	 * Set to currentPage each time a page request is sent. onResume reloads the page while both
	 * this and pageCount are still 0.
	 */
	int lastRequestedPage;
	/**
	 * Numeric id from the intent. Depending on pageCache it is a category, subscription, list, tag
	 * or series id; for category-dependent pages reloadBooks replaces it with the selected
	 * category's id.
	 */
	int pageId;

	HashMap<String, String> bannerPaths;

	/**
	 * mainLayout receives the bundle or default background. headerLayout exists only when a bundle
	 * was selected at creation, and showHeaderImage creates headerImage on demand.
	 */
	protected LinearLayout mainLayout;
	protected LinearLayout headerLayout;
	protected ImageView headerImage;

	/** Current selected bundle theme */
	StoreBundle storeBundle;

	/**
	 * Shows the selected bundle's name and opens the bundle picker. onCreate creates it but leaves
	 * it hidden.
	 */
	protected Button bundleButton;

	/**
	 * Book ids still waiting for a thumbnail link, keyed by thumbnailQueueCounter so firstKey is
	 * always the oldest. requestBookThumbnailLink asks for the first one and the success response
	 * removes it.
	 */
	protected SortedMap<Integer, Integer> thumbnailIdQueue;
	/**
	 * Local banner file paths in pager order, one per bannerItems entry at the same index.
	 */
	protected ArrayList<String> bannerPathRes;
	/**
	 * This instance's hash code as text, passed to the adapter when drawBooks creates it.
	 */
	protected String sessionTag;

	public boolean reloadRequested = false;
	/**
	 * True from the moment a page request is sent until its response is handled. Request builders
	 * skip a new request while it is set, unless pageCount is 0 or less.
	 */
	Boolean isLoading = false;
	/**
	 * Known page total: 0 while unknown, positive after a list response, -1 after a not-found
	 * result or a failed first load. onScroll only loads more while currentPage is below it, so -1
	 * stops scrolling loads while a tap on the retry message can still go through.
	 */
	int pageCount = 0;
	/**
	 * Whether the selected category is a group. It decides between category and category_group
	 * when bestseller or new-entry requests carry pageId, and onResume compares it with the
	 * current selection.
	 */
	private boolean isGroupCategory = false;
	/**
	 * Built by updatePageTitle and appended to the not-found message shown when a page has no
	 * items.
	 */
	private String sectionTitle = "";
	/**
	 * Which recommend page, 1 or 2, the related-book request is on. The initial score formula
	 * subtracts 20 per page.
	 */
	private int relatedPage = 1;
	/**
	 * Last values reported by onScroll. The thumbnail completion handler only redraws when the
	 * finished book lies in this visible range.
	 */
	private int firstVisibleItem = 0;
	private int visibleItemCount = 0;
	/**
	 * Gallery position recorded by selectionListener and restored when initRelatedGallery rebuilds
	 * the gallery; -1 means nothing was selected.
	 */
	private int selectedPosition = -1;
	/**
	 * drawBooks creates the adapter and the row click handling only on its first call; later calls
	 * just refresh.
	 */
	private Boolean firstLoad = true;
	/**
	 * Value passed to the adapter's setPosition. applyHeaderBackground sets it to black when a
	 * bundle background image is shown.
	 */
	private int backgroundColor = 0;

	/**
	 * Ever-increasing key for thumbnailIdQueue, incremented before each insertion, so later
	 * entries always sort after earlier ones.
	 */
	protected int thumbnailQueueCounter = 0;

	/** Banners as received from the server */
	public ArrayList<ActionItem> bannerAdItems = null;

	protected FadeableBannerView bannerView = null;

	/**
	 * Banner pager and its indicator, found inside bannerContainer only on pages that show
	 * banners; they stay null on promotion, list and issue pages.
	 */
	protected EndlessViewPager bannerPager = null;
	protected EndlessCirclePageIndicator bannerIndicator = null;
	private LinearLayout bannerContainer = null;
	/**
	 * Retry text shown instead of the pager when banners could not be loaded; tapping it calls
	 * requestBannerAds again.
	 */
	private TextView bannerReloadText = null;
	private View relatedCell = null;
	private View pageNameCell = null;
	ArrayList<StoreMagazineSubsIssuePanel> magazineSubsIssuePanels = new ArrayList<StoreMagazineSubsIssuePanel>();

	/**
	 * Makes updateCategoryHeader apply its sizes, margins and click listener only once per
	 * activity.
	 */
	private boolean headerSet = false;

	/**
	 * Id of the book being bought with T1C points, set by requestBuyBookViaT1C for a book that is
	 * not a subscription. The buy error branch and the saveT1CBackReceivedData branch reset it to
	 * -1.
	 */
	int pendingBuyId = -1;

	/**
	 * Display factors computed in onCreate: density is one dp in pixels, scale combines the tablet
	 * cap, the width scale and density, and the two text scales multiply FontUtil density factors
	 * by scale. They stay 1.0 when onCreate skips setup for StoreBookMagazineMainActivity.
	 */
	float density = 1.0F;
	float scale = 1.0F;
	float titleTextScale = 1.0F;
	float textScale = 1.0F;

	/**
	 * Posted from response handlers and the refresh timer. It does nothing until drawBooks has
	 * created the adapter.
	 */
	public Runnable uiUpdater = new Runnable() {
		@Override
		public final void run() {
			LogD("Check", "UIThread: UIUpdater notify date change.");
			if (bookAdapter != null) {
				bookAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Remembers the gallery's selected position so a later rebuild in initRelatedGallery can
	 * restore it.
	 */
	private AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			selectedPosition = position;
			new StringBuilder("seclected:").append(selectedPosition);
			GlobalVariables.logData();
		}

		@Override
		public final void onNothingSelected(AdapterView<?> parent) {
		}
	};

	public StoreMainActivity() {
		Environment.getExternalStorageDirectory();
	}

	/**
	 * Scans the map in key order and returns the first key whose value equals the given one, or
	 * null when none matches. The value must not be null, since equals is called on it. With
	 * {1:42, 2:57, 3:42} and value 42 it returns 1; the thumbnail-link handler uses it to find an
	 * id's slot in thumbnailIdQueue.
	 */
	public static <T, E> T findKeyByValue(SortedMap<T, E> map, E value) {
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}

		return null;
	}

	/**
	 * Returns a LinkedHashMap whose iteration order is the entries sorted by value from highest to
	 * lowest. The comparator compares the second entry's value with the first, which reverses
	 * natural order. Collections.sort is stable, so equal values keep the input order, which for a
	 * TreeMap is ascending key. For {5:1.0, 7:3.0, 9:2.0} the result iterates 7, 9, 5. Every value
	 * must be Comparable with the others.
	 */
	private static Map sortByValueDescending(Map map) {
		List list = new LinkedList(map.entrySet());
		Collections.sort(list, new Comparator() {
			@SuppressWarnings("unchecked")
			public int compare(Object o1, Object o2) {
				return ((Comparable) ((Map.Entry) (o2)).getValue()).compareTo(((Map.Entry) (o1)).getValue());
			}
		});

		Map result = new LinkedHashMap();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			result.put(entry.getKey(), entry.getValue());
		}

		return result;
	}

	/**
	 * Creates the queue on first use; a task whose request key is already queued replaces the
	 * earlier one.
	 */
	private void addDownloadTask(ThemeDownloadTask task) {
		if (downloadQueue == null)
			downloadQueue = new TreeMap<String, ThemeDownloadTask>();

		downloadQueue.put(task.requestKey, task);
	}

	/** Requests a book or a subscription to be bought with T1C points */
	static void requestBuyBookViaT1C(StoreMainActivity activity, int bookId, boolean isSubscription, double price) {
		// Without a url in the user profile the login dialog is shown and no request is sent.
		if (!GlobalVariables.userProfile.hasUrl()) {
			showRequestTheOneLoginDialog(activity);
		} else {
			new StringBuilder("connectToRequestBuyBookAndSubscriptionViaT1C ").append(bookId).append(" ").append(isSubscription)
					.append(" ").append(price);
			GlobalVariables.logInfo();
			ArrayList<Book2> list = new ArrayList<Book2>();
			Book2 book = new Book2(bookId);
			// A subscription is sent as a Book2 carrying the subscription flag, with the same id
			// as its package id; a single book instead records its id in pendingBuyId for the
			// response handlers.
			if (isSubscription) {
				book.buyAsSubs = true;
				book.subsPackageId = bookId;
			} else {
				activity.pendingBuyId = bookId;
			}
			list.add(book);
			// The loading dialog stays up until the requestBuyBookAndSubscriptionViaT1C response
			// branch dismisses it.
			activity.showLoadingDialog("Connect to Server", "Loading ... Please wait");
			activity.requestBuyBookViaT1CFromParent(list);
		}
	}

	/** Adds a message to be displayed when there are no books in the list */
	private void showMessage(String message) {
		showMessageWithAction(message, null);
	}

	/** Adds a message to be displayed when there are no books in the list */
	private void showMessageWithAction(String message, String actionKey) {
		if (noBookText != null) {
			// The tap action is chosen from the key prefix of the failed request, so tapping the
			// message reruns the matching request builder. reloadpage is compared ignoring case,
			// which lets the reloadPage key passed by connectToGetCacheBooks match it.
			boolean clickable = true;

			if (actionKey != null) {
				if ("reloadpage".equalsIgnoreCase(actionKey))
					noBookText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							reloadBooks();
						}
					});
				else if (actionKey.startsWith("userGetCacheBooks_"))
					noBookText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							connectToGetCacheBooks();
						}
					});
				else if (actionKey.startsWith("userGetCacheMagazine_"))
					noBookText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							connectToGetCacheMagazine();
						}
					});
				else if (actionKey.startsWith("userGetItemsInList_"))
					noBookText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							requestItemsInList();
						}
					});
				else if (actionKey.startsWith("userGetCachePromotion_"))
					noBookText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							requestPromotions();
						}
					});
				else if (actionKey.startsWith("getAdBanner")) {
					showBannerReload();
					clickable = false;
				}
				else {
					clickable = false;
					noBookText.setOnClickListener(null);
				}
			}
			else {
				clickable = false;
				noBookText.setOnClickListener(null);
			}

			// Only messages with a tap action get the retry hint. Language mode 0 uses the
			// escaped-Unicode text, any other mode the English one.
			if (clickable) {
				if (GlobalVariables.getEffectiveLanguageMode() == 0)
					message += "\n\n\u0e41\u0e15\u0e30\u0e17\u0e35\u0e48\u0e19\u0e35\u0e48\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48";
				else
					message += "\n\nTouch to retry";
			}

			noBookText.setText(message);
			noBookText.setVisibility(View.VISIBLE);

			new StringBuilder("showNoBookTextView ").append(message);
			GlobalVariables.logInfo();
		}
	}

	/**
	 * Starts a thumbnail download once its link is known. urlToUse is the request key, such as
	 * getBookThumbnailLink/345, and must split on '/' into exactly two tokens, the second being
	 * the book id; urlToSet is the download URL and thumbnailPath the target file.
	 */
	private void downloadThumbnail(String urlToUse, final String urlToSet, final String thumbnailPath) {

		LogD("check", "download thumbnail from link:" + urlToSet);
		// Offline, only an alert is shown and nothing is queued for this book.
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection. Cannot load website.");
			return;
		}

		StringTokenizer st = new StringTokenizer(urlToUse, "/");
		String[] split = new String[2];
		int i = 0;
		while (st.hasMoreElements()) {
			split[i] = st.nextToken();
			i++;
		}
		final String bookId = split[1];
		LogD("CheckStoreMainActivity", "thumbnail bookId = " + bookId);
		final File thumbnailDownloadDir = new File(AppConfig.storeThumbnailDir + "small/");

		// The directory is created on a background thread. onPostExecute runs on the UI thread
		// after it, so the download is queued only once the target directory exists.
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				if (!thumbnailDownloadDir.isDirectory()) {
					Boolean hasDirCreated = thumbnailDownloadDir.mkdirs();
					LogD("CheckStoreMainActivity", "hasDirCreated = " + hasDirCreated);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				queueThumbnailDownload(Integer.parseInt(bookId), urlToSet, thumbnailPath);
			}
		}.execute();
	}

	/**
	 * Styles the page name cell on first use, then shows or hides the category filter.
	 * pageNameCell, pageNameText and the filter views must already exist, which onCreate arranges
	 * only for the bundle header and for the ASK, CUB and BS7 banner header.
	 */
	private void updateCategoryHeader(boolean visible) {
		if (!headerSet) {
			pageNameCell.setVisibility(View.VISIBLE);
			if ("vbk".equals("nwe")) {
				LinearLayout.LayoutParams pageNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				pageNameParams.gravity = Gravity.CENTER_VERTICAL;
				pageNameParams.weight = 1.0F;
				pageNameText.setLayoutParams(pageNameParams);
				pageNameText.setEllipsize(TextUtils.TruncateAt.END);
				pageNameText.setLines(1);
				pageNameText.setSingleLine(true);
				pageNameText.setTextColor(getResources().getColor(R.color.storebookrelatedcelltextcolor));
				if (GlobalVariables.isTablet(this)) {
					pageNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0F);
					pageNameText.setPadding((int) GlobalVariables.dpToPx(20.0F, this), 0, 0, 0);
				} else {
					pageNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
					pageNameText.setPadding((int) GlobalVariables.dpToPx(10.0F, this), 0, 0, 0);
				}
				pageNameText.setTypeface(null, Typeface.ITALIC);
			} else {
				// Text size and left padding follow the scale factors computed in onCreate; the
				// legacy ONE layout keeps the padding from the layout file.
				pageNameText.setTextSize(26.0F * textScale);

				if (!AppConfig.isOneLegacy)
					pageNameText.setPadding((int) (scale * 10.0F), 0, 0, 0);

				pageNameText.setTypeface(secondaryTypeface);
			}
			// The title comes from tabSection. Language mode 0 picks the escaped-Unicode labels
			// and other modes the English ones; any other tab leaves the text as it was.
			if (GlobalVariables.getEffectiveLanguageMode() == 0) {
				if (tabSection.equals("recommend"))
					pageNameText.setText("\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e41\u0e19\u0e30\u0e19\u0e33");
				else if (tabSection.equals("newmagazine"))
					pageNameText.setText("\u0e19\u0e34\u0e15\u0e22\u0e2a\u0e32\u0e23\u0e43\u0e2b\u0e21\u0e48");
				else if (tabSection.equals("newentry"))
					pageNameText.setText("\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e21\u0e32\u0e43\u0e2b\u0e21\u0e48");
				else if (tabSection.equals("halloffame"))
					pageNameText.setText("\u0e2b\u0e2d\u0e40\u0e01\u0e35\u0e22\u0e23\u0e15\u0e34\u0e22\u0e28");
				else if (tabSection.equals("hit"))
					pageNameText.setText("\u0e2e\u0e34\u0e15\u0e42\u0e04\u0e15\u0e23");
				else if (tabSection.equals("paid"))
					pageNameText.setText("\u0e02\u0e32\u0e22\u0e01\u0e23\u0e30\u0e08\u0e38\u0e22");
				else if (tabSection.equals("free"))
					pageNameText.setText("\u0e1f\u0e23\u0e35\u0e01\u0e23\u0e30\u0e08\u0e32\u0e22");
			} else {
				if (tabSection.equals("recommend"))
					pageNameText.setText("Recommend");
				else if (tabSection.equals("newmagazine"))
					pageNameText.setText("New Magazines");
				else if (tabSection.equals("newentry"))
					pageNameText.setText("New Entry");
				else if (tabSection.equals("halloffame"))
					pageNameText.setText("Hall of Fames");
				else if (tabSection.equals("hit"))
					pageNameText.setText("Top Hits");
				else if (tabSection.equals("paid"))
					pageNameText.setText("Top Paid");
				else if (tabSection.equals("free"))
					pageNameText.setText("Top Free");
			}

			// The filter button has a right margin of 10 scaled units except in the legacy ONE
			// layout, where it sits flush; its size is then fixed at 140 by 30 scaled units.
			if (!AppConfig.isOneLegacy)
				((LinearLayout.LayoutParams) categoryFilterButton.getLayoutParams()).setMargins(0, (int) (scale * 5.0F), (int) (scale * 10.0F), (int) (scale * 5.0F));
			else
				((LinearLayout.LayoutParams) categoryFilterButton.getLayoutParams()).setMargins(0, (int) (scale * 5.0F), (int) (0.0F * scale), (int) (scale * 5.0F));
			categoryFilterButton.getLayoutParams().width = (int) (140.0F * scale);
			categoryFilterButton.getLayoutParams().height = (int) (30.0F * scale);
			categoryFilterButton.setPadding((int) (scale * 3.0F), (int) (scale * 3.0F), (int) (scale * 3.0F), (int) (scale * 3.0F));
			// The picker's result comes back through onActivityResult with
			// FILTER_REQ_STORE_CATEGORY; the list reload itself happens in onResume.
			categoryFilterButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(StoreMainActivity.this, StoreSelectCategoryActivity.class);
					startActivityForResult(intent, FILTER_REQ_STORE_CATEGORY);
				}
			});

			categoryFilterIcon.getLayoutParams().width = (int) (20.0F * scale);
			categoryFilterIcon.getLayoutParams().height = (int) (20.0F * scale);

			categoryFilterLabel.setTypeface(secondaryTypeface);
			categoryFilterLabel.setTextSize(30.0F * titleTextScale);
			((LinearLayout.LayoutParams) categoryFilterLabel.getLayoutParams()).setMargins((int) (scale * 2.0F), (int) (scale * 2.0F), (int) (scale * 2.0F), (int) (scale * 2.0F));
			headerSet = true;
		}

		// When visible, the label shows the globally selected category; reloadBooks passes true
		// only for category-filtered plain bookstore pages without a bundle.
		if (visible) {
			categoryFilterLabel.setText(GlobalVariables.getSelectedCategory().getName());
			categoryFilterButton.setVisibility(View.VISIBLE);
			categoryFilterIcon.setVisibility(View.VISIBLE);
			categoryFilterLabel.setVisibility(View.VISIBLE);
		} else {
			categoryFilterButton.setVisibility(View.GONE);
			categoryFilterIcon.setVisibility(View.GONE);
			categoryFilterLabel.setVisibility(View.GONE);
		}
	}

	/** Returns the local thumbnail path for each book id and requests the missing ones from the server */
	private String[] loadBookThumbnailPaths(Integer[] bookIds) {
		// The returned array has one entry per input id at the same index; each entry is either an
		// existing file in small/ or the default name the download will use.
		long timeStart = System.currentTimeMillis();

		GlobalVariables.logRequest();
		String[] urlPaths = new String[bookIds.length];
		ArrayList<Integer> bookIdList = new ArrayList<Integer>();
		File thumbnailDir = new File(AppConfig.storeThumbnailDir + "small/");
		if (!thumbnailDir.isDirectory()) {
			LogD("CheckStoreMainActivity", "hasDirCreated = " + thumbnailDir.mkdirs());
		}

		String thumbnailDirName = AppConfig.storeThumbnailDir + "small/";
		// Index in bookIds -> book id, for books without a local file yet
		HashMap<Integer, Integer> bookIndexMap = new HashMap<Integer, Integer>();

		// Every index starts as missing; matches found on disk are removed from this map below.
		for (int i = 0; i < bookIds.length; i++) {
			bookIndexMap.put(i, bookIds[i]);
		}

		// A file belongs to a book when its name starts with the id followed by '_', so
		// 10_2.jpgmeb matches id 10 but not id 100. The inner loop breaks right after removing the
		// entry, before its key-set iterator is used again.
		for (File file : new ArrayList<File>(GlobalVariables.listAllFiles(new File(thumbnailDirName)).values())) {
			for (Integer index : bookIndexMap.keySet()) {
				int i = index;
				if (file.getName().startsWith(bookIds[i] + "_")) {
					urlPaths[i] = file.getAbsolutePath();
					bookIndexMap.remove(Integer.valueOf(i));
					break;
				}
			}
			// Stops scanning the directory once every id has a file.
			if (bookIndexMap.isEmpty())
				break;
		}

		// Remaining ids get the default edition-1 name and are requested together. For ids [10,
		// 20, 30] with only 20_2.jpgmeb on disk, 20 gets that file, 10 and 30 get defaults, and
		// one request is sent under the key getBookThumbnailPath/2.
		for (Integer index : bookIndexMap.keySet()) {
			int i = index;
			String path = AppConfig.storeThumbnailDir + "small/" + bookIds[i] + "_1.jpgmeb";
			bookIdList.add(bookIds[i]);
			urlPaths[i] = path;
		}

		if (bookIdList.size() != 0) {
			JSONObject jsonObjSend = new JSONObject();
			JSONArray bookIdArray = new JSONArray(bookIdList);

			try {
				jsonObjSend.put("book_id_list", bookIdArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The getBookThumbnailPath/ response branch replaces the default names in
			// relatedBooksData and queues the actual downloads.
			new HttpRequestTask("getBookThumbnailPath/" + bookIdList.size(), "Store", "getBookThumbnailPath", jsonObjSend, this, false).execute(httpsApiUrl);
		}

		new StringBuilder("getBookThumbnailByID time ").append(System.currentTimeMillis() - timeStart);
		GlobalVariables.logDebug();

		return urlPaths;
	}

	/**
	 * Adds one item to books and returns whether it was placed. In grid mode, used outside list
	 * layout, promotion pages and vendor NIP for books, series rows and phone placeholders, items
	 * fill BookPack rows; otherwise each item is appended as its own row, so a tablet placeholder
	 * is always a separate row.
	 */
	private boolean addBookToList(Book2 b) {
		boolean addSingleBook;

		if (!GlobalVariables.isStoreAsList() && !pageCache.equals("promotion") && !"NIP".equals(AppConfig.vendorCode)
				&& (b.bookId >= 0 || b.bookId == -1 || b.bookId == -8) && (b.bookId != -1 || !GlobalVariables.isTablet(this))) {
			// Books are grouped into rows of 3 (phone) or 4 (tablet)
			if (!books.isEmpty()) {
				// Walks back from the end to find the last real row, skipping placeholders, so a
				// new book goes before the trailing loading row.
				int index = books.size() - 1;
				new StringBuilder("addBook --- index ").append(index);
				addSingleBook = false;
				GlobalVariables.logInfo();
				while (index >= 0) {
					if (books.get(index).bookId == -1) {
						// A list holding only placeholders from index 0 gets a new row at the
						// front, ahead of them.
						if (index == 0) {
							BookPack newCell;
							if (GlobalVariables.isTablet(this))
								newCell = new BookPack(4);
							else
								newCell = new BookPack(3);
							addSingleBook = newCell.addBook(b);
							books.add(0, newCell);
							new StringBuilder("addBook new row bookId ").append(b.bookId).append(" added 0 >> ").append(books.size());
							GlobalVariables.logVerbose();
						}
						else {
							new StringBuilder("addBook --- index ").append(index).append(" skip cell loading");
							GlobalVariables.logInfo();
						}
						index--;
						continue;
					}

					// The last real row is a BookPack: the book joins it when there is room,
					// otherwise a new pack is inserted right after it. On a phone with [pack of 3,
					// pack of 1, placeholder], the book fills the second pack to 2 and the
					// placeholder stays last.
					if (books.get(index).bookId == -5) {
						new StringBuilder("addBook --- index ").append(index);
						GlobalVariables.logVerbose();
						if (!((BookPack) books.get(index)).addBook(b)) {
							BookPack newBookPack;
							if (GlobalVariables.isTablet(this))
								newBookPack = new BookPack(4);
							else
								newBookPack = new BookPack(3);
							// A book that even a fresh pack rejects is not added at all and the
							// method returns false.
							if (!newBookPack.addBook(b)) {
								GlobalVariables.logWarning();
								addSingleBook = false;
								break;
							}
							books.add(index + 1, newBookPack);
							new StringBuilder("addBook new row bookId ").append(b.bookId).append(" added 1 >> ").append(books.size());
							GlobalVariables.logVerbose();
						}
						else {
							new StringBuilder("addBook to row bookId ").append(b.bookId).append(" added >> ").append(books.size());
							GlobalVariables.logVerbose();
						}
						addSingleBook = true;
						break;
					}

					// The last real row is not a pack, such as a series row, so the book starts a
					// new pack right after it.
					BookPack newCell;
					if (GlobalVariables.isTablet(this))
						newCell = new BookPack(4);
					else
						newCell = new BookPack(3);
					addSingleBook = newCell.addBook(b);
					books.add(index + 1, newCell);
					new StringBuilder("addBook new row bookId ").append(b.bookId).append(" added 2 >> ").append(books.size());
					GlobalVariables.logVerbose();
					break;
				}
			} else {
				GlobalVariables.logDebug();

				// An empty list starts with a new pack holding the book.
				BookPack newCell;
				if (GlobalVariables.isTablet(this))
					newCell = new BookPack(4);
				else
					newCell = new BookPack(3);
				addSingleBook = newCell.addBook(b);
				books.add(0, newCell);
			}
		}
		else {
			// List mode appends the item as it is; tablet placeholders and ids outside the grid
			// condition also land here.
			books.add(b);
			new StringBuilder("addBook bookId ").append(b.bookId).append(" added");
			GlobalVariables.logVerbose();
			addSingleBook = true;
		}

		new StringBuilder("addBook success ").append(addSingleBook).append(" size ").append(books.size());
		GlobalVariables.logWarning();

		return addSingleBook;
	}

	/**
	 * Requests the newest issues of a fixed category value, 196, sized to one grid row (3 on a
	 * phone, 4 on a tablet), or 80 per page when the page itself is magazine_subs_issue. The
	 * response arrives under the key getMagazineSubsIssue2.
	 */
	private void requestMagazineSubsIssues() {
		if (GlobalVariables.userProfile == null)
			GlobalVariables.loadUserProfile((Context) this);

		JSONObject jsonObjSend = new JSONObject();
		JSONObject option = new JSONObject();

		try {
			option.put("value", "" + 196);
			option.put("condition", "new");

			jsonObjSend.put("pageCache", "category");
			jsonObjSend.put("page_no", 1);
			jsonObjSend.put("Option", option);
			if (GlobalVariables.isTablet(this))
				jsonObjSend.put("result_per_page", 4);
			else
				jsonObjSend.put("result_per_page", 3);
			jsonObjSend.put("app_id", AppConfig.appCode);
			jsonObjSend.put("app_type_id", AppConfig.storeType);
			jsonObjSend.put("app_platform", "AND");
			jsonObjSend.put("token", GlobalVariables.userProfile.filePath);

			if (pageCache.equals("magazine_subs_issue")) {
				jsonObjSend.put("page_no", 1);
				jsonObjSend.put("result_per_page", 80);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Only the magazine_subs_issue page marks itself as loading, so the panel request on other
		// pages does not hold back their paging; the dialog appears only before its first page.
		if (pageCache.equals("magazine_subs_issue")) {
			if (currentPage == 0) {
				isLoading = true;
				showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
			} else {
				isLoading = true;
			}
		}

		new StringBuilder("userGetCacheBooks getMagazineSubsIssue2: ").append(jsonObjSend);
		GlobalVariables.logInfo();

		// The key carries no page number, so the response branch falls back to currentPage + 1 for
		// the page number.
		new HttpRequestTask("getMagazineSubsIssue2", "Store", "userGetCacheBooks", jsonObjSend, this, false).execute(httpsApiUrl);
	}

	/**
	 * Builds related-book scores from books in GlobalVariables.bookMap whose hint holds related
	 * ids and whose note holds scores at matching positions. When no book qualifies, or the map is
	 * null, it asks for the recommend list instead and the RelatedBookUserGetCacheBooks_ response
	 * builds the gallery. relatedScores must already exist, as onCreate ensures before calling
	 * this.
	 */
	private void initRelatedBooks() {

		long timeStart = System.currentTimeMillis();

		if (GlobalVariables.bookMap != null) {

			TreeMap<Integer, Book2> relatedTree = new TreeMap<Integer, Book2>();
			for (Book2 b : GlobalVariables.bookMap.values()) {
				String bookIds = b.hint;
				String bookScores = b.note;
				// A source qualifies only when both lists are non-empty, not the text null, and
				// have the same number of comma-separated entries.
				if (bookIds != null && !"null".equals(bookIds) && !"".equals(bookIds) && bookScores != null && !"null".equals(bookScores) && !"".equals(bookScores)
						&& bookIds.split(",").length == bookScores.split(",").length) {
					relatedTree.put(b.bookId, b);
				}
			}

			// No usable source: page 1 of the recommend list is requested and its response takes
			// over.
			if (relatedTree.size() == 0) {

				GlobalVariables.logError();

				JSONObject jsonObjSend = new JSONObject();
				relatedPage = 1;
				try {
					JSONObject option = new JSONObject();
					option.put("value", "all");
					option.put("condition", "all");

					jsonObjSend.put("pageCache", "recommend");
					jsonObjSend.put("Option", option);
					jsonObjSend.put("page_no", relatedPage);
					jsonObjSend.put("app_id", AppConfig.appCode);
					jsonObjSend.put("app_type_id", AppConfig.storeType);
					jsonObjSend.put("app_platform", "AND");

					new StringBuilder("ForRelatedBook: ").append(jsonObjSend.toString(5));
					GlobalVariables.logData();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				isLoading = true;
				new HttpRequestTask("RelatedBookUserGetCacheBooks_/recommend" + relatedPage, "Store", "userGetCacheBooks", jsonObjSend, this, false).execute(httpsApiUrl);

				new StringBuilder("initRelatedBookGallery time ").append(System.currentTimeMillis() - timeStart);
				GlobalVariables.logDebug();

				return;
			}

			// Fewer than RELATED_CELL_COUNT sources: every one of them contributes.
			if (relatedTree.size() < RELATED_CELL_COUNT) {
				new StringBuilder("book related to use ").append(relatedTree.size());
				GlobalVariables.logError();

				for (Book2 value : relatedTree.values()) {
					String[] bookIdArray = value.hint.split(",");
					String[] scoreArray = value.note.split(",");
					for (int i = 0; i < scoreArray.length; i++) {
						try {
							Integer book = Integer.parseInt(bookIdArray[i]);
							Double score = Double.parseDouble(scoreArray[i]);
							// A repeated id keeps a running average: scores 0.9 then 0.3 give 0.6,
							// and a third score of 0.6 keeps it at 0.6, so the result depends on
							// the order sources are read.
							if (relatedScores.containsKey(book))
								score = (score + relatedScores.get(book).doubleValue()) / 2.0;

							// Books already pending, downloading or confirmed are left out of the
							// gallery.
							if (!GlobalVariables.isBookPending(book.intValue()) && !GlobalVariables.isBookDownloading(book.intValue()) && !GlobalVariables.isBookConfirmed(book.intValue()))
								relatedScores.put(book, score);

						} catch (Exception e) {
							new StringBuilder("can't parse value: ").append(e.getMessage());
							GlobalVariables.logError();
						}
					}
				}
			} else {
				new StringBuilder("too much book related to use ").append(relatedTree.size());
				GlobalVariables.logError();

				// With enough sources, RELATED_CELL_COUNT of them are picked at random from the
				// tree and contribute their scores.
				ArrayList<String> bookUsed = new ArrayList<String>();

				for (int i = 0; i < RELATED_CELL_COUNT; i++) {
					Book2 value = (Book2) relatedTree.values().toArray()[new Random().nextInt(relatedTree.size())];

					if (bookUsed.contains("" + value.bookId)) {
						GlobalVariables.logData();
						i--;
						continue;
					}

					String[] bookIdArray = value.hint.split(",");
					String[] scoreArray = value.note.split(",");
					for (int j = 0; j < scoreArray.length; j++) {
						try {
							Integer book = Integer.parseInt(bookIdArray[j]);
							Double score = Double.parseDouble(scoreArray[j]);
							if (relatedScores.containsKey(book))
								score = (score + relatedScores.get(book).doubleValue()) / 2.0;

							if (!GlobalVariables.isBookPending(book.intValue()) && !GlobalVariables.isBookDownloading(book.intValue()) && !GlobalVariables.isBookConfirmed(book.intValue()))
								relatedScores.put(book, score);

						} catch (Exception e) {
							new StringBuilder("can't parse value: ").append(e.getMessage());
							GlobalVariables.logError();
						}
					}
				}
			}

			// Highest scores come first; at most 30 ids go on to the gallery.
			relatedSortedScores = sortByValueDescending(relatedScores);

			if (relatedSortedScores.size() > 0) {
				Integer[] bookIds;
				if (relatedSortedScores.size() > 30)
					bookIds = new Integer[30];
				else
					bookIds = new Integer[relatedSortedScores.size()];

				int q = 0;
				for (Integer value : relatedSortedScores.keySet()) {
					if (q >= 30)
						break;

					bookIds[q] = value;
					new StringBuilder().append(bookIds[q]).append(":").append(relatedSortedScores.get(value));
					GlobalVariables.logData();
					q++;
				}

				// Finds local thumbnails for the chosen ids and requests the paths of missing ones
				// before the gallery is built.
				String[] relatedThumbPath = loadBookThumbnailPaths(bookIds);

				if (books == null)
					books = new ArrayList<Book2>();

				relatedBooksData = new RandomizedItem(bookIds, relatedThumbPath);
				relatedBooksData.shuffle();
				initRelatedGallery();
			} else {
				GlobalVariables.logError();
			}

		} else {
			// Without bookMap the recommend list is requested the same way as when no source
			// qualifies.
			GlobalVariables.logError();

			JSONObject jsonObjSend = new JSONObject();
			relatedPage = 1;
			try {
				JSONObject option = new JSONObject();
				option.put("value", "all");
				option.put("condition", "all");

				jsonObjSend.put("pageCache", "recommend");
				jsonObjSend.put("Option", option);
				jsonObjSend.put("page_no", relatedPage);
				jsonObjSend.put("app_id", AppConfig.appCode);
				jsonObjSend.put("app_type_id", AppConfig.storeType);
				jsonObjSend.put("app_platform", "AND");

				new StringBuilder("ForRelatedBook: ").append(jsonObjSend.toString(5));
				GlobalVariables.logData();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			isLoading = true;
			new HttpRequestTask("RelatedBookUserGetCacheBooks_/recommend" + relatedPage, "Store", "userGetCacheBooks", jsonObjSend, this, false).execute(httpsApiUrl);
		}

		new StringBuilder("initRelatedBookGallery time ").append(System.currentTimeMillis() - timeStart);
		GlobalVariables.logDebug();
	}

	/**
	 * Binds relatedBooksData to the gallery and sizes its container. It does nothing until the
	 * gallery views exist and the data has been built, and it is called again whenever new related
	 * data arrives.
	 */
	private void initRelatedGallery() {

		GlobalVariables.logTrace();

		if (relatedGallery != null && relatedBooksData != null && relatedBooksData.names != null) {

			relatedGallery.initiateAdapter(this, relatedBooksData.names);
			relatedGallery.setSpacing((int) GlobalVariables.dpToPx(25.0F, this));
			relatedGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Circular gallery positions run past the data length, so the item is the
					// position modulo the count: with 12 books, position 27 is item 3.
					int itemid = position % relatedBooksData.names.length;

					int bookId = relatedBooksData.ids[itemid];

					getBookDetail(bookId);
				}
			});

			int parentWidth = getWindowManager().getDefaultDisplay().getWidth();

			new StringBuilder("ParentWidth").append(parentWidth);
			GlobalVariables.logTrace();

			// The gallery's width for this screen is treated as dp and converted to pixels before
			// it is compared with the screen width.
			int galleryWidth = (int) GlobalVariables.dpToPx(relatedGallery.getGalleyWidth(parentWidth), this);
			new StringBuilder("galleryWidth").append(galleryWidth);
			GlobalVariables.logTrace();

			// The gallery never gets wider than the screen
			if (galleryWidth > parentWidth)
				GlobalVariables.logTrace();
			else
				parentWidth = galleryWidth;

			if (!AppConfig.isOneLegacy)
				relatedTitle.setPadding((int) (10.0F * scale), 0, 0, 0);

			relatedTitle.getLayoutParams().height = (int) (36.0F * scale);
			relatedTitle.setTextSize(26.0F * textScale);
			relatedTitle.setTypeface(secondaryTypeface);
			relatedGallery.getLayoutParams().height = (int) (101.0F * scale);
			// Sizes are fixed multiples of scale: 36 for the title height, 101 for the gallery and
			// 110 for its container.
			relatedContainer.setLayoutParams(new LinearLayout.LayoutParams(parentWidth, (int) (110.0F * scale)));

			relatedTitle.setVisibility(View.VISIBLE);
			relatedContainer.setVisibility(View.VISIBLE);

			relatedGallery.setOnItemSelectedListener(selectionListener);

			// Restores the selection recorded by selectionListener after the gallery was rebuilt.
			if (selectedPosition != -1)
				relatedGallery.setSelection(selectedPosition);
		}
	}

	/**
	 * Builds sectionTitle, which appears only in the not-found message. The store-wide titles at
	 * the bottom are used only when a publisher or singletab feature is enabled and pageName
	 * contains Best Seller; otherwise the title depends on vendor, pageCache and tabSection, and a
	 * combination that matches nothing keeps the previous title.
	 */
	private void updatePageTitle() {

		if (!AppConfig.storeFeatures.contains("publisher") && !AppConfig.storeFeatures.contains("singletab") || !pageName.contains("Best Seller")) {
			// Vendor NIP maps the page and tab to an English section name and appends pageName.
			if ("NIP".equals(AppConfig.vendorCode)) {
				String section = "Store";
				if (pageCache.contains("feature")) {
					if (tabSection.contains("newentry"))
						section = "New Entry";
					else if (tabSection.contains("recommend"))
						section = "Recommend";
				}
				else if (pageCache.contains("bestseller")) {
					if (tabSection.contains("hit"))
						section = "Top Hits";
					else if (tabSection.contains("free"))
						section = "Free";
					else if (tabSection.contains("paid"))
						section = "Top Paid";
				}
				else if (pageCache.contains("category") || pageCache.contains("publisher")) {
					if (tabSection.contains("new"))
						section = "New Entry";
					else if (tabSection.contains("free"))
						section = "Free";
					else if (tabSection.contains("paid"))
						section = "Top Paid";
				}

				sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 " + section + " of " + pageName;
			} else if (pageCache.equals("feature") && tabSection.equals("newentry")) {
				sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2b\u0e21\u0e48\u0e43\u0e19\u0e2b\u0e21\u0e27\u0e14 "
						+ GlobalVariables.getSelectedCategory().getName();
			} else if (pageCache.equals("feature") && tabSection.equals("recommend")) {
				sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e41\u0e19\u0e30\u0e19\u0e33\u0e43\u0e19\u0e2b\u0e21\u0e27\u0e14 "
						+ GlobalVariables.getSelectedCategory().getName();
			} else if (pageCache.equals("bestseller") && tabSection.equals("hit")) {
				sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e02\u0e32\u0e22\u0e14\u0e35\u0e43\u0e19\u0e2b\u0e21\u0e27\u0e14 Best Sellers In "
						+ GlobalVariables.getSelectedCategory().getName();
			} else if (pageCache.equals("bestseller") && tabSection.equals("free")) {
				sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e1f\u0e23\u0e35\u0e43\u0e19\u0e2b\u0e21\u0e27\u0e14 Best Sellers In "
						+ GlobalVariables.getSelectedCategory().getName();
			} else if (pageCache.equals("bestseller") && tabSection.equals("paid")) {
				sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e02\u0e32\u0e22\u0e43\u0e19\u0e2b\u0e21\u0e27\u0e14 Best Sellers In "
						+ GlobalVariables.getSelectedCategory().getName();
			} else if (!pageCache.equals("category") && !pageCache.equals("publisher") && !pageCache.equals("category_group")) {
				if (pageCache.equals("buffetstorefeature"))
					sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2b\u0e21\u0e48";
				else
					sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 " + pageCache + " of " + pageName;
			} else if (tabSection.contains("new")) {
				sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2b\u0e21\u0e48\u0e43\u0e19\u0e2b\u0e21\u0e27\u0e14 " + pageName;
			} else if (tabSection.contains("free")) {
				sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e1f\u0e23\u0e35\u0e43\u0e19\u0e2b\u0e21\u0e27\u0e14 " + pageName;
			} else if (tabSection.contains("paid")) {
				sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e02\u0e32\u0e22\u0e43\u0e19\u0e2b\u0e21\u0e27\u0e14 " + pageName;
			} else if (tabSection.contains("pop")) {
				sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2e\u0e34\u0e15\u0e43\u0e19\u0e2b\u0e21\u0e27\u0e14 " + pageName;
			}
		} else if (tabSection.contains("newentry")) {
			sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 New Entry of Store";
		} else if (tabSection.contains("hit")) {
			sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 Top Hit of Store";
		} else if (tabSection.contains("free")) {
			sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 Top Free of Store";
		} else if (tabSection.contains("paid")) {
			sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 Top Paid of Store";
		} else if (tabSection.contains("pop")) {
			if (storeBundle != null)
				sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 Top Hit of Store";
			else
				sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 Popular of Store";
		} else {
			sectionTitle = "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 Store";
		}
	}

	/** Loads the new or popular magazines page */
	private void connectToGetNewMagazine() {
		// Requests the next page of new magazines, or of bestseller magazines on the
		// buffet_pop_magazine page, through the magazine endpoint.
		GlobalVariables.logRequest();

		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection. Cannot load website.");
			return;
		}

		// Paging guard shared by every request builder: a request goes out when nothing is loading
		// and pages remain, or whenever pageCount is 0 or less. With currentPage 2 and pageCount 5
		// it asks for page 3; with both at 5 it sends nothing.
		if (!isLoading && currentPage < pageCount || pageCount <= 0) {
			lastRequestedPage = currentPage;
			int pageNo = lastRequestedPage + 1;

			JSONObject jsonObjSend = new JSONObject();
			String nextPageCache = null;
			try {
				jsonObjSend.put("page_no", pageNo);
				jsonObjSend.put("app_id", AppConfig.appCode);
				jsonObjSend.put("app_type_id", AppConfig.storeType);
				jsonObjSend.put("app_platform", "AND");

				nextPageCache = tabSection;
				if (pageCache.equals("buffet_pop_magazine"))
					jsonObjSend.put("condition", "bestseller");
				else
					jsonObjSend.put("condition", "newentry");

				// A selected bundle narrows the results to its bundle type and switches to the
				// bundle endpoint below.
				if (storeBundle != null)
					jsonObjSend.put("bundle_type", storeBundle.bundleType);

				jsonObjSend.toString(5);
				GlobalVariables.logData();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The blocking dialog appears only for the first page; later pages load behind the
			// list's loading row.
			if (currentPage == 0) {
				isLoading = true;
				showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
			}
			else
				isLoading = true;

			String endPoint = "userGetCacheMagazine";
			String sourcePoint = "Store";

			if (storeBundle != null) {
				endPoint = "userGetCacheBundleMagazine";
				sourcePoint = "Bundle";
			}

			// The key ends in ':' and the page number, which the userGetCacheMagazine_ response
			// branch parses back to set currentPage.
			new HttpRequestTask("userGetCacheMagazine_/" + nextPageCache + ":" + pageNo, sourcePoint, endPoint, jsonObjSend, this, false).execute(httpsApiUrl);
		}
	}

	/**
	 * Creates the adapter on the first call and otherwise re-adds the loading row and posts
	 * uiUpdater. Response branches remove placeholders before calling it, so each draw leaves at
	 * most one loading row, and only when more pages remain.
	 */
	private void drawBooks() {

		LogD("check", "draw book");
		LogD("Check", Thread.currentThread().getName() + " call drawBooks()");

		if (firstLoad) {
			firstLoad = false;

			addLoadingPlaceholder();

			bookAdapter = new BookListAdapter2(this, books, sessionTag);
			bookAdapter.setPosition(backgroundColor);

			bookListView.setAdapter(bookAdapter);

			// A tap opens the series page for a RangeItem row, passing its series id and name, and
			// the detail page for other rows. Header rows added with null data return null here
			// and are ignored.
			bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position >= 0 && position < bookListView.getCount()) {
						if (bookListView.getItemAtPosition(position) instanceof RangeItem) {

							// The series page is a tab-section activity started with pageCache
							// series_back_issue and tab new.
							Intent intent = new Intent(StoreMainActivity.this, StoreTabSectionViewActivity.class);
							intent.putExtra("pageCache", "series_back_issue");
							intent.putExtra("pageId", ((RangeItem) bookListView.getItemAtPosition(position)).altBookId);
							intent.putExtra("tabSection", "new");
							intent.putExtra("pageName", ((RangeItem) bookListView.getItemAtPosition(position)).coverUrl);

							startActivityForResult(intent, 0);
						} else {
							Book2 item = (Book2) bookListView.getItemAtPosition(position);
							if (item != null)
								getBookDetail(item.bookId);
						}
					}
				}
			});
		} else {
			addLoadingPlaceholder();
			runOnUiThread(uiUpdater);
		}

		new StringBuilder("DrawBook >> ").append(books.size());
		GlobalVariables.logInfo();
	}

	/**
	 * Starts one queued theme download. Its completion arrives under a downloadTheme/ key whose
	 * handler calls this again, so theme images download one after another. storeBundle must be
	 * set while the queue holds tasks, since the loop compares against its bundle type.
	 */
	private void downloadNextTheme() {

		if (downloadQueue == null || downloadQueue.isEmpty())
			return;

		// Prefer a theme of the current bundle
		String queueKey = null;
		for (Iterator<String> iterator = downloadQueue.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			if (downloadQueue.get(key).bundleId == storeBundle.bundleType) {
				queueKey = key;
				break;
			}
		}

		// No task for the current bundle: the task with the smallest key goes next.
		if (queueKey == null)
			queueKey = downloadQueue.firstKey();

		if (queueKey == null || downloadQueue.get(queueKey) == null)
			return;

		ThemeDownloadTask task = downloadQueue.get(queueKey);
		// The task leaves the queue before it starts, so its own completion cannot start it again.
		downloadQueue.remove(queueKey);

		FileDownloadTask fileDownloadTask = new FileDownloadTask(task.requestKey, task.localPath, this);
		// From API 11 the download runs on the thread pool executor rather than behind other
		// AsyncTasks on the serial one.
		if (Build.VERSION.SDK_INT >= 11) {
			fileDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { task.url });
			return;
		}
		fileDownloadTask.execute(new String[] { task.url });
	}

	/**
	 * Keeps a single loading row at the end while more pages can come: after removing old
	 * placeholders it adds one when currentPage is below pageCount or before anything is known.
	 * After the last page, with currentPage 3 and pageCount 3, no row is added.
	 */
	private void addLoadingPlaceholder() {

		removeLoadingCells();

		// Only while the last page has not been reached
		if (currentPage < pageCount || pageCount == 0 && currentPage == 0) {
			// The loop body runs exactly once; id -1 is what removeLoadingCells and addBookToList
			// look for.
			for (int a = 0; a <= 0; a++) {
				Book2 placeholder = new Book2(-1);
				placeholder.bookId = -1;
				placeholder.title = "loading...";
				placeholder.author = "loading...";
				placeholder.publisher = "loading...";
				placeholder.searchKey = "loading...";
				placeholder.priceBaht = 0.0;
				placeholder.priceDollar = 0.0;
				placeholder.coverPrice = 0.0;

				addBookToList(placeholder);
			}
		}
	}

	/** Removes duplicates and loading cells, returns the number of removed loading cells */
	private int removeLoadingCells() {

		if (books == null)
			return -1;

		// The first pass drops later entries whose id repeats an earlier one, keeping the first.
		// Pack rows (-5) and series rows (-8) share sentinel ids and are exempt; books inside
		// packs are not compared here.
		for (int i = 0; i < books.size(); i++) {
			Book2 book = books.get(i);

			if (book.bookId != -5 && book.bookId != -8) {
				for (int j = i + 1; j < books.size(); j++) {
					Book2 child = books.get(j);
					if (book.bookId == child.bookId) {
						books.remove(j);
						j--;
					}
				}
			}
		}

		// The second pass removes standalone placeholders, strips placeholders from packs and
		// drops packs left empty; the count adds one per removed row plus whatever
		// removePlaceholders reports. For [book 7, pack, book 7, placeholder] the result is [book
		// 7, pack].
		int count = 0;
		for (int i = 0; i < books.size(); i++) {
			Book2 book = books.get(i);

			// Removing at i shifts the next item into i, so i is stepped back before the loop
			// advances.
			if (book.bookId == -1) {
				books.remove(i);
				i--;
				count++;
			}
			else if (book.bookId == -5) {
				BookPack eachPack = (BookPack) book;
				count += eachPack.removePlaceholders();

				if (eachPack.isEmpty()) {
					books.remove(i);
					i--;
				}
			}
		}

		return count;
	}

	/**
	 * Shows the retry text in place of the banner pager; hideBannerReload does the reverse once a
	 * banner response parses.
	 */
	private void showBannerReload() {
		if (bannerReloadText != null)
			bannerReloadText.setVisibility(View.VISIBLE);

		if (bannerPager != null)
			bannerPager.setVisibility(View.GONE);
	}

	private void hideBannerReload() {
		if (bannerReloadText != null)
			bannerReloadText.setVisibility(View.GONE);

		if (bannerPager != null)
			bannerPager.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the no-book message and its tap action; response branches call it as soon as a page
	 * brings items.
	 */
	private void clearNoBookMessage() {

		if (noBookText != null) {
			noBookText.setText("");
			noBookText.setOnClickListener(null);
			noBookText.setVisibility(View.GONE);
		}
	}

	/**
	 * A bundle picked in the dialog reloads the list along the same path as a fresh page.
	 */
	@Override public void onBundleSelected() { reloadBooks(); }
	public void reloadBooks() {

		// When the global bundle changed type, updateBundleSelection has already run a full reload
		// from inside itself, so this call stops; that nested reload finds the bundles equal and
		// carries on.
		if (updateBundleSelection())
			return;

		clearNoBookMessage();

		if (books == null)
			books = new ArrayList<Book2>();
		else if (!books.isEmpty())
			books.clear();

		if ("vbk".equals("nwe") && !pageCache.equals("magazine_subs_issue") && !pageCache.equals("series_back_issue")) {
			updateCategoryHeader(false);
		}

		// Category-dependent plain bookstore pages show the category filter only without a bundle,
		// and take pageId and isGroupCategory from the selected category so that onResume can
		// detect a later change.
		if (AppConfig.isPlainBookstore) {
			if ((pageCache.contains("feature") && tabSection.contains("newentry")) || pageCache.contains("bestseller") || pageCache.contains("buffet_pop_book")) {
				if (GlobalVariables.currentBook == null)
					updateCategoryHeader(true);
				else
					updateCategoryHeader(false);

				pageId = GlobalVariables.getSelectedCategory().getId();
				isGroupCategory = GlobalVariables.getSelectedCategory().isGroup();
			}
			else if (pageCache.contains("feature") || pageCache.contains("bestseller")) {
				updateCategoryHeader(false);
			}
		} else if (GlobalVariables.currentBook == null && !"NIP".equals(AppConfig.vendorCode) && !pageCache.equals("back_issue_magazine")
				&& !pageCache.equals("magazine_subs_issue") && !pageCache.equals("series_back_issue") && relatedPageName != null) {

			// Without a bundle, for vendors other than NIP and for pages other than back issues
			// and series, the related cell's page name shows the tab title.
			relatedPageName.setVisibility(View.VISIBLE);

			if (GlobalVariables.getEffectiveLanguageMode() == 0) {
				if (tabSection.equals("recommend"))
					relatedPageName.setText("\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e41\u0e19\u0e30\u0e19\u0e33");
				else if (tabSection.equals("newmagazine"))
					relatedPageName.setText("\u0e41\u0e21\u0e47\u0e01\u0e01\u0e32\u0e0b\u0e35\u0e19\u0e21\u0e32\u0e43\u0e2b\u0e21\u0e48");
				else if (tabSection.equals("newentry"))
					relatedPageName.setText("\u0e21\u0e32\u0e43\u0e2b\u0e21\u0e48");
				else if (tabSection.equals("halloffame"))
					relatedPageName.setText("\u0e2e\u0e34\u0e15\u0e02\u0e36\u0e49\u0e19\u0e2b\u0e34\u0e49\u0e07");
			} else {
				if (tabSection.equals("recommend"))
					relatedPageName.setText("Recommend");
				else if (tabSection.equals("newmagazine"))
					relatedPageName.setText("New Magazines");
				else if (tabSection.equals("newentry"))
					relatedPageName.setText("New Entry");
				else if (tabSection.equals("halloffame"))
					relatedPageName.setText("Hall of Fames");
			}
		} else if (GlobalVariables.currentBook != null && !"NIP".equals(AppConfig.vendorCode)
				&& (pageCache.contains("feature") || pageCache.contains("buffet_pop_book"))) {
			updateCategoryHeader(false);
		}

		// A selected bundle refreshes the button label and the header logo.
		if (storeBundle != null) {
			if (bundleButton != null)
				bundleButton.setText(storeBundle.typeName);

			showHeaderImage();
		}

		// Recomputes the list background and passes its color to the adapter before the list is
		// redrawn.
		applyHeaderBackground();

		// Paging restarts from zero, so the guard in the request builders lets the first request
		// through.
		pageCount = 0;
		lastRequestedPage = 0;
		currentPage = 0;

		addLoadingPlaceholder();
		drawBooks();

		GlobalVariables.logInfo();
		// Page 1 of the current page kind; its response replaces the loading row with items.
		connectToGetCacheBooks();

		// When configured, the magazine panel request runs alongside; its response comes back
		// under getMagazineSubsIssue2.
		if (AppConfig.showNewMagazinePanel && !pageCache.equals("magazine_subs_issue") && !pageCache.equals("series_back_issue")) {
			requestMagazineSubsIssues();
		}
	}

	/**
	 * Queues a thumbnail download keyed by book id and tries to start one immediately. The
	 * RequestLimiter priority is the book id, which checkDownloadThumbnail relies on when it moves
	 * the entry between the two maps.
	 */
	protected final void queueThumbnailDownload(int bookId, String url, String thumbnailPath) {
		if (thumbnailQueue == null)
			thumbnailQueue = new TreeMap<Integer, RequestLimiter>();

		thumbnailQueue.put(bookId, new RequestLimiter(bookId, url, thumbnailPath));
		checkDownloadThumbnail();
	}

	@Override
	public final void onBookSelected(Book2 item) {
		// Forwards the item's own thumbnail path instead of searching books for it, as the
		// single-argument overload does.
		getBookDetail(item.bookId, item.thumbnailPath);
	}

	/**
	 * Shows the selected bundle's logo in the list header, or a blank bitmap of the same size
	 * while the logo file is missing; the downloadTheme/ handler calls it again once the logo
	 * arrives.
	 */
	public void showHeaderImage() {

		// Syncs storeBundle with the global selection first; a changed bundle type triggers
		// reloadBooks, which calls this method again.
		updateBundleSelection();

		new StringBuilder("Should start set addHeaderImage storeBundle = ").append(storeBundle);
		GlobalVariables.logInfo();

		if (headerLayout != null && storeBundle != null) {
			File headerImageFile = new File(storeBundle.getLogoPath());

			if (headerImage == null)
				headerImage = new ImageView(this);

			GlobalVariables.logInfo();

			headerImage.setClickable(false);

			int viewWidth = (int) GlobalVariables.getMinScreenPixels((Activity) this);
			// The header keeps a 768:290 ratio of the shorter screen side: 1080 pixels give a
			// height of 407 after integer division.
			int viewHeight = (viewWidth * 290) / 768;

			if (headerImageFile.exists()) {
				new StringBuilder("addHeaderImage set decoded image :: ").append(headerImageFile.getAbsolutePath());
				GlobalVariables.logInfo();
				Bitmap myBitmap = BitmapFactory.decodeFile(headerImageFile.getAbsolutePath());
				headerImage.setImageBitmap(myBitmap);
				headerImage.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				new StringBuilder("addHeaderImage set blank image for ").append(headerImageFile.getAbsolutePath());
				GlobalVariables.logInfo();
				// A transparent bitmap fills the same area until the logo file exists.
				Bitmap myBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
				headerImage.setImageBitmap(myBitmap);
				headerImage.setBackgroundColor(0x00FFFFFF);
			}

			headerImage.setLayoutParams(new LinearLayout.LayoutParams(viewWidth, viewHeight));

			// The image is added to the header only once; later calls just update it. Vendor NIP
			// never adds it.
			if (headerImage.getParent() == null && !"NIP".equals(AppConfig.vendorCode))
				headerLayout.addView(headerImage);
		}
	}

	/**
	 * Applies the bundle background image when its file exists, else the app theme color for app
	 * code ONE, else light gray, and then passes backgroundColor to the adapter and redraws.
	 */
	public void applyHeaderBackground() {

		updateBundleSelection();

		if (mainLayout != null) {

			GlobalVariables.logInfo();

			boolean hasBackground = false;
			if (storeBundle != null)
				hasBackground = new File(storeBundle.getBackgroundPath()).exists();

			if (hasBackground) {
				mainLayout.setBackgroundDrawable(Drawable.createFromPath(storeBundle.getBackgroundPath()));
				// Black is what the adapter receives through setPosition whenever an image
				// background is shown.
				backgroundColor = Color.BLACK;
			} else if ("ONE".equals(AppConfig.appCode)) {
				mainLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
			} else {
				mainLayout.setBackgroundColor(0xFFE5E5E5);
			}

			if (bookAdapter != null) {
				bookAdapter.setPosition(backgroundColor);
				bookAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts at most one queued thumbnail per call, and only while fewer than 20 run. Each
	 * completion lowers the count and calls this again, so up to 20 downloads stay in flight until
	 * the queue empties. The count is static and shared by every instance of this activity, while
	 * the method locks only this instance.
	 */
	@Override
	public synchronized void checkDownloadThumbnail() {

		if (thumbnailQueue != null && !thumbnailQueue.isEmpty() && activeThumbnailDownloads < 20) {
			// The lowest waiting book id starts first.
			RequestLimiter nextDownload = thumbnailQueue.get(thumbnailQueue.firstKey());

			if (downloadingThumbnails == null)
				downloadingThumbnails = new TreeMap<Integer, RequestLimiter>();

			downloadingThumbnails.put(nextDownload.priority, nextDownload);
			thumbnailQueue.remove(Integer.valueOf(nextDownload.priority));

			activeThumbnailDownloads++;

			// The key carries the book id after '/', which the downloadThumbnailByUrl response
			// branch splits out. source and label fill the same argument slots as a theme task's
			// local path and URL.
			FileDownloadTask downloadThumbTask = new FileDownloadTask("downloadThumbnailByUrl/" + nextDownload.priority, nextDownload.source, this);

			if (Build.VERSION.SDK_INT >= 11) {
				downloadThumbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { nextDownload.label });
			} else {
				downloadThumbTask.execute(new String[] { nextDownload.label });
			}

			new StringBuilder("checkDownloadThumbnail url:'").append(nextDownload.label).append("' ").append(activeThumbnailDownloads)
					.append(" downloading :: ").append(thumbnailQueue.size()).append(" in queue");
			GlobalVariables.logTrace();
		}
	}

	/**
	 * Requests the next page for the current page kind. Lists, back issues, subscription issues,
	 * series, genre tags and promotions have their own request builders, vendor NIP magazine pages
	 * use connectToGetCacheMagazine, and everything else goes through the generic cache request
	 * below, which maps pageCache and tabSection to the server's pageCache and option.
	 */
	public void connectToGetCacheBooks() {

		GlobalVariables.logRequest();
		LogD("check", "connect to get cache book");

		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection. Cannot load website.");
			// Nothing loaded yet: the loading row is removed and a tappable retry message is
			// shown, so the page is not left with only a spinner row.
			if (pageCount == 0) {
				removeLoadingCells();
				runOnUiThread(uiUpdater);
				showMessageWithAction("No internet connection. Cannot load website.", "reloadPage");
			}
			return;
		}

		if (pageCache.equals("list")) {
			GlobalVariables.logInfo();
			requestItemsInList();
		} else if (pageCache.equals("back_issue_magazine")) {
			GlobalVariables.logInfo();
			GlobalVariables.logRequest();

			if (!checkInternetConnection()) {
				if ("NIP".equals(AppConfig.vendorCode))
					showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
				else
					showAlertMessage("No internet connection. Cannot load website.");
			} else if (!isLoading && currentPage < pageCount || pageCount <= 0) {
				lastRequestedPage = currentPage;
				int pageNo = lastRequestedPage + 1;

				JSONObject jsonObjSend = new JSONObject();
				try {
					jsonObjSend.put("subs_id", pageId);
					jsonObjSend.put("page_no", pageNo);
					jsonObjSend.put("result_per_page", 80);

					jsonObjSend.toString(5);
					GlobalVariables.logData();
				}
				catch (JSONException e) {
					e.printStackTrace();
				}

				if (currentPage == 0) {
					isLoading = true;
					showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
				}
				else
					isLoading = true;

				new HttpRequestTask("getMagazineSubsIssue", "Store", "getMagazineSubsIssue", jsonObjSend, this, false).execute(httpsApiUrl);
			}
		} else if (pageCache.equals("magazine_subs_issue")) {
			GlobalVariables.logInfo();
			requestMagazineSubsIssues();
		} else if (pageCache.equals("series")) {
			GlobalVariables.logInfo();
			GlobalVariables.logRequest();

			if (!checkInternetConnection()) {
				if ("NIP".equals(AppConfig.vendorCode))
					showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
				else
					showAlertMessage("No internet connection. Cannot load website.");
			} else if (!isLoading && currentPage < pageCount || pageCount <= 0) {
				lastRequestedPage = currentPage;
				int pageNo = lastRequestedPage + 1;

				JSONObject jsonObjSend = new JSONObject();
				try {
					jsonObjSend.put("pageCache", "publishers");

					JSONObject option = new JSONObject();
					option.put("value", "" + AppConfig.publisherId);
					option.put("condition", tabSection);

					jsonObjSend.put("option", option);
					jsonObjSend.put("page_no", pageNo);
					jsonObjSend.put("result_per_page", 80);
					jsonObjSend.put("app_id", AppConfig.appCode);
					jsonObjSend.put("app_platform", "AND");

					String appVersion;
					try {
						// Version name of the installed package, or an empty string when the
						// lookup fails.
						appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e2) {
						e2.printStackTrace();
						appVersion = "";
					}

					jsonObjSend.put("app_ver", appVersion);

					jsonObjSend.toString(5);
					GlobalVariables.logData();
				}
				catch (JSONException e) {
					e.printStackTrace();
				}

				if (currentPage == 0) {
					isLoading = true;
					showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
				}
				else
					isLoading = true;

				new HttpRequestTask("userGetSeriesPage", "Store", "userGetSeriesPage", jsonObjSend, this, false).execute(httpsApiUrl);
			}
		} else if (pageCache.equals("genre_tag")) {
			GlobalVariables.logInfo();
			GlobalVariables.logRequest();

			if (!checkInternetConnection()) {
				if ("NIP".equals(AppConfig.vendorCode))
					showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
				else
					showAlertMessage("No internet connection. Cannot load website.");
			} else if (!isLoading && currentPage < pageCount || pageCount <= 0) {
				lastRequestedPage = currentPage;
				int pageNo = lastRequestedPage + 1;

				JSONObject jsonObjSend = new JSONObject();
				try {
					JSONObject filter = new JSONObject();
					filter.put("type", "tag_id");
					filter.put("value", pageId);

					jsonObjSend.put("filter", filter);
					jsonObjSend.put("page_no", pageNo);
					jsonObjSend.put("price", "all");
					jsonObjSend.put("app_id", AppConfig.appCode);
					jsonObjSend.put("app_type_id", AppConfig.storeType);
					jsonObjSend.put("app_platform", "AND");
					jsonObjSend.put("result_per_page", 80);

					String appVersion;
					try {
						appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e2) {
						e2.printStackTrace();
						appVersion = "";
					}

					jsonObjSend.put("app_ver", appVersion);

					jsonObjSend.toString(5);
					GlobalVariables.logData();
				}
				catch (JSONException e) {
					e.printStackTrace();
				}

				if (currentPage == 0) {
					isLoading = true;
					showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
				}
				else
					isLoading = true;

				new HttpRequestTask("userSearchBookByGenreTag", "Store", "userSearchBookByGenreTag", jsonObjSend, this, false).execute(httpsApiUrl);
			}
		} else if (pageCache.equals("promotion")) {
			requestPromotions();
		}
		else if ("NIP".equals(AppConfig.vendorCode) && pageCache.contains("magazine"))
			connectToGetCacheMagazine();
		else {

			// Generic cache request: nextPageCache and option decide what the server returns, 80
			// items per page.
			if (!isLoading && currentPage < pageCount || pageCount <= 0) {

				lastRequestedPage = currentPage;

				new StringBuilder("connectToUserGetCacheBooks: ").append(pageCache).append(" ").append(tabSection);
				GlobalVariables.logDebug();

				int pageNo = lastRequestedPage + 1;

				String nextPageCache = null;
				JSONObject jsonObjSend = new JSONObject();
				try {
					JSONObject option = new JSONObject();

					// Vendor NIP book or publisher pages turn the tab into a server page and
					// condition: newentry and recommend keep their names with condition all, free
					// asks bestseller with free, and bestseller asks pop with a bundle or paid
					// without.
					if ("NIP".equals(AppConfig.vendorCode) && (pageCache.contains("book") || AppConfig.storeFeatures.contains("publisher"))) {
						nextPageCache = tabSection;
						option.put("value", "all");
						if (tabSection.contains("newentry")) {
							GlobalVariables.logData();
							nextPageCache = "newentry";
							option.put("condition", "all");
						} else if (tabSection.contains("recommend")) {
							GlobalVariables.logData();
							nextPageCache = "recommend";
							option.put("condition", "all");
						} else if (tabSection.contains("free")) {
							GlobalVariables.logData();
							nextPageCache = "bestseller";
							option.put("condition", "free");
						} else if (tabSection.contains("bestseller")) {
							GlobalVariables.logData();
							nextPageCache = "bestseller";
							if (storeBundle != null)
								option.put("condition", "pop");
							else
								option.put("condition", "paid");
						} else {
							new StringBuilder("\t\t\tNIP connectToUserGetCacheBooks ").append(tabSection);
							GlobalVariables.logData();
						}
					}
					else if (pageCache.equals("feature")) {
						if ("NIP".equals(AppConfig.vendorCode)) {
							nextPageCache = tabSection;
							option.put("value", "all");
							if (tabSection.contains("newentry")) {
								GlobalVariables.logData();
								nextPageCache = "newentry";
								option.put("condition", "all");
							} else if (tabSection.contains("recommend")) {
								GlobalVariables.logData();
								nextPageCache = "recommend";
								option.put("condition", "all");
							} else if (tabSection.contains("free")) {
								GlobalVariables.logData();
								nextPageCache = "bestseller";
								option.put("condition", "free");
							} else if (tabSection.contains("bestseller")) {
								GlobalVariables.logData();
								nextPageCache = "bestseller";
								option.put("condition", "paid");
							} else {
								new StringBuilder("\t\t\tNIP connectToUserGetCacheBooks ").append(tabSection);
								GlobalVariables.logData();
							}
						} else {
							// New magazines use their own request builder and endpoint.
							if (tabSection.contains("newmagazine")) {
								connectToGetNewMagazine();
								return;
							}

							if (tabSection.contains("newentry") || tabSection.contains("recommend") || tabSection.contains("halloffame")) {
								nextPageCache = tabSection;
							}

							// New entries of a chosen category become a category or category_group
							// query with condition new. With pageId 12 and no group, the option is
							// value 12, condition new, and page 1 is keyed
							// userGetCacheBooks_/category:1.
							if (tabSection.contains("newentry") && pageId != 0) {
								nextPageCache = (isGroupCategory ? "category_group" : "category");
								option.put("value", String.valueOf(pageId));
								option.put("condition", "new");
							} else {
								option.put("value", "all");
								option.put("condition", "all");
							}
						}
					}
					else if (pageCache.equals("bestseller")) {

						// Bestsellers of a chosen category use the category query; with a bundle
						// the condition is pop, otherwise it follows the tab.
						if (pageId != 0) {
							nextPageCache = (isGroupCategory ? "category_group" : "category");
							option.put("value", String.valueOf(pageId));
						} else {
							nextPageCache = pageCache;
							option.put("value", "all");
						}

						if (GlobalVariables.currentBook != null) {
							option.put("condition", "pop");
						} else if (tabSection.contains("newentry")) {
							nextPageCache = tabSection;
							new StringBuilder("pageCacheToServer = ").append(nextPageCache);
							GlobalVariables.logInfo();
							option.put("condition", "all");
						} else if (tabSection.contains("hit")) {
							option.put("condition", "hit");
						} else if (tabSection.contains("free")) {
							option.put("condition", "free");
						} else if (tabSection.contains("paid")) {
							option.put("condition", "paid");
						}
					} else if (pageCache.equals("non_series")) {
						nextPageCache = pageCache;
						option.put("value", "all");
						option.put("condition", "all");
					}
					else if (pageCache.equals("series_back_issue")) {
						// Issues of one series, the series id coming from pageId.
						nextPageCache = "series";
						option.put("value", "" + pageId);
						option.put("condition", "all");
					}
					else if (pageCache.equals("popular")) {
						nextPageCache = pageCache;
						option.put("value", "all");
						option.put("condition", "all");
					}
					else if (pageCache.equals("category")
							|| pageCache.equals("publisher")
							|| pageCache.equals("category_group")) {

						nextPageCache = pageCache;
						option.put("value", String.valueOf(pageId));

						if (tabSection.contains("new")) {
							option.put("condition", "new");
						} else if (tabSection.contains("free")) {
							option.put("condition", "free");
						} else if (tabSection.contains("paid")) {
							option.put("condition", "paid");
						} else if (tabSection.contains("pop")) {
							option.put("condition", "pop");
						}
					}
					else if (pageCache.equals("newmagazine")) {
						connectToGetNewMagazine();
						return;
					}
					else if (pageCache.equals("buffetstorefeature")) {
						nextPageCache = "newentry";
						option.put("value", "all");
						option.put("condition", "new");
					}
					else if (pageCache.equals("buffet_pop_book")) {
						nextPageCache = "bestseller";
						option.put("value", "all");
						option.put("condition", "pop");
					}
					else if (pageCache.equals("buffet_pop_magazine")) {
						connectToGetNewMagazine();
						return;
					}
					else {
						// Page kinds that match nothing here send a null pageCache.
						nextPageCache = null;
					}

					jsonObjSend.put("pageCache", nextPageCache);
					jsonObjSend.put("Option", option);
					jsonObjSend.put("page_no", pageNo);
					jsonObjSend.put("result_per_page", 80);
					jsonObjSend.put("app_id", AppConfig.appCode);
					jsonObjSend.put("app_type_id", AppConfig.storeType);
					jsonObjSend.put("app_platform", "AND");

					// Without a bundle the request carries the user's token, which needs a loaded
					// user profile; with one it carries the bundle type instead.
					if (storeBundle == null)
						jsonObjSend.put("token", GlobalVariables.userProfile.filePath);
					else
						jsonObjSend.put("bundle_type", storeBundle.bundleType);

					jsonObjSend.toString(5);
					GlobalVariables.logData();
				} catch (JSONException e) {
					new StringBuilder("userGetCacheBooks: ").append(e.getStackTrace());
					GlobalVariables.logWarning();
				}

				new StringBuilder("userGetCacheBooks jsonObjForGetCacheBook: ").append(jsonObjSend);
				GlobalVariables.logInfo();

				// Only vendor NIP shows the blocking dialog on the first page; other vendors rely
				// on the list's loading row.
				boolean firstLoadInTheInstitution = AppConfig.vendorCode.equals("NIP");

				if (currentPage == 0 && firstLoadInTheInstitution) {
					isLoading = true;
					showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
				}
				else
					isLoading = true;

				String endPoint = "userGetCacheBooks";
				String sourcePoint = "Store";

				// The endpoint depends on context: bundle books when a bundle is selected,
				// borrowable books for library stores, regular cache books otherwise.
				if (storeBundle != null) {
					endPoint = "userGetCacheBundleBooks";
					sourcePoint = "Bundle";
				} else if (AppConfig.storeFeatures.contains("library")) {
					endPoint = "userGetCacheBorrowBook";
					sourcePoint = "Borrow";
				}

				new StringBuilder("connectToUserGetCacheBooks method : ").append(endPoint).append(" api : ").append(sourcePoint)
						.append(" data : ").append(jsonObjSend.toString());
				GlobalVariables.logInfo();

				// The key ends in ':' and the page number. The response branch drops any page not
				// above currentPage, so a late duplicate response is ignored.
				new HttpRequestTask("userGetCacheBooks_/" + nextPageCache + ":" + pageNo, sourcePoint, endPoint, jsonObjSend, this, false).execute(httpsApiUrl);
			}
		}
	}

	/**
	 * Magazine counterpart of the generic request: the tab becomes a top-level condition, with hit
	 * mapped to recommend and paid to bestseller, and a selected bundle switches to the bundle
	 * magazine endpoint.
	 */
	public void connectToGetCacheMagazine() {

		new StringBuilder("connect to get cache magazine pageCache ").append(pageCache).append(" tabSection ").append(tabSection);
		GlobalVariables.logRequest();

		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection. Cannot load website.");
			return;
		}

		if (!isLoading && currentPage < pageCount || pageCount <= 0) {

			lastRequestedPage = currentPage;

			int pageNo = lastRequestedPage + 1;

			JSONObject jsonObjSend = new JSONObject();

			String nextPageCache = null;
			try {
				jsonObjSend.put("page_no", pageNo);
				jsonObjSend.put("result_per_page", 80);

				jsonObjSend.put("app_id", AppConfig.appCode);
				jsonObjSend.put("app_type_id", AppConfig.storeType);
				jsonObjSend.put("app_platform", "AND");

				if (pageCache.contains("magazine")) {
					nextPageCache = tabSection;
					if (tabSection.contains("newentry")) {
						GlobalVariables.logData();
						jsonObjSend.put("condition", "newentry");
					} else if (tabSection.contains("recommend")) {
						GlobalVariables.logData();
						jsonObjSend.put("condition", "recommend");
					} else if (tabSection.contains("free")) {
						GlobalVariables.logData();
						jsonObjSend.put("condition", "free");
					} else if (tabSection.contains("bestseller")) {
						GlobalVariables.logData();
						jsonObjSend.put("condition", "bestseller");
					} else {
						new StringBuilder("\t\t\tNIP connectToUserGetCacheMagazine ").append(tabSection);
						GlobalVariables.logData();
					}
				}
				else if (pageCache.contains("feature")) {
					nextPageCache = tabSection;

					if (tabSection.contains("newentry")) {
						jsonObjSend.put("condition", "newentry");
					} else if (tabSection.contains("hit")) {
						jsonObjSend.put("condition", "recommend");
					}
					else if (tabSection.contains("free")) {
						jsonObjSend.put("condition", "free");
					}
					else if (tabSection.contains("paid")) {
						jsonObjSend.put("condition", "bestseller");
					}
				}
				else if (pageCache.contains("bestseller")) {
					nextPageCache = pageCache;

					if (tabSection.contains("hit")) {
						jsonObjSend.put("condition", "recommend");
					} else if (tabSection.contains("paid")) {
						jsonObjSend.put("condition", "bestseller");
					}
					else if (tabSection.contains("free")) {
						jsonObjSend.put("condition", "free");
					}
				}
				else if (pageCache.contains("category")
						|| pageCache.contains("publisher")) {
					nextPageCache = pageCache;
					if (tabSection.contains("new")) {
						jsonObjSend.put("condition", "newentry");
					} else if (tabSection.contains("free")) {
						jsonObjSend.put("condition", "free");
					} else if (tabSection.contains("paid")) {
						jsonObjSend.put("condition", "bestseller");
					}
				}
				else {
					nextPageCache = null;
				}

				if (storeBundle != null) {
					jsonObjSend.put("bundle_type", storeBundle.bundleType);
				}

				jsonObjSend.toString(5);
				GlobalVariables.logData();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (currentPage == 0) {
				isLoading = true;
				showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
			}
			else
				isLoading = true;

			String endPoint = "userGetCacheMagazine";
			String sourcePoint = "Store";

			if (storeBundle != null) {
				endPoint = "userGetCacheBundleMagazine";
				sourcePoint = "Bundle";
			}

			new HttpRequestTask("userGetCacheMagazine_/" + nextPageCache + ":" + pageNo, sourcePoint, endPoint, jsonObjSend, this, false).execute(httpsApiUrl);
		}
	}

	/**
	 * Requests a page of promotions. The key embeds pageName before ':' and the page number after
	 * it, so a colon inside pageName makes the response branch fall back to currentPage + 1.
	 */
	public final void requestPromotions() {
		GlobalVariables.logRequest();

		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection. Cannot load website.");
			return;
		}

		if (!isLoading && currentPage < pageCount || pageCount <= 0) {
			lastRequestedPage = currentPage;
			int pageNo = lastRequestedPage + 1;

			JSONObject jsonObjSend = new JSONObject();
			try {
				jsonObjSend.put("app_id", AppConfig.appCode);
				jsonObjSend.put("app_type_id", AppConfig.storeType);
				jsonObjSend.put("app_platform", "AND");

				jsonObjSend.put("pageCache", "promotion");
				jsonObjSend.put("page_no", pageNo);
				jsonObjSend.put("result_per_page", 80);

				jsonObjSend.toString(5);
				GlobalVariables.logData();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			if (currentPage == 0) {
				isLoading = true;
				showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
			}
			else
				isLoading = true;

			String endpoint = "userGetCachePromotion";

			new HttpRequestTask(endpoint + "_" + pageName + ":" + pageNo, "MebPromotion", endpoint, jsonObjSend, this, false).execute(httpsApiUrl);
		}
	}

	@Override
	public void getASKAsyncTaskFinishedResponseStream(String key, InputStream result) {
	}

	/**
	 * Handles the completion of every request started here. Keys are matched by prefix in a fixed
	 * order, so a new key must not start with a prefix tested earlier. Branches that return early
	 * skip the superclass handler at the end; all other responses are passed on to it as well.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(String key, String result) {

		new StringBuilder("getASKAsyncTaskFinishedResponseString key: '").append(key).append("', result: '").append(result)
				.append("'");
		GlobalVariables.logRequest();

		// A missing user profile is loaded before any branch reads it.
		if (GlobalVariables.userProfile == null) {
			LogD("ASKActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile((Context) this);
		}
		if (key == null)
			GlobalVariables.logError();

		if (result == null)
			GlobalVariables.logError();

		// Restores are handled entirely by the superclass; the list is then redrawn and the
		// superclass is not called a second time.
		if (key.startsWith("userRestoreDeletedBook/")) {
			super.getASKAsyncTaskFinishedResponseString(key, result);
			runOnUiThread(uiUpdater);
			return;
		}

		if (key.startsWith("downloadTheme/")) {

			int bundleId = 0;
			try {
				// The bundle id sits between the first '/' and the last ':', so
				// downloadTheme/7:store_logo_img gives 7; a malformed key keeps 0.
				bundleId = Integer.parseInt(key.substring(key.indexOf("/") + 1, key.lastIndexOf(":")));
			}
			catch (Exception e) {
				// Keeps bundle id 0 for a malformed key
			}

			// Only images of the bundle on screen refresh the header or background; either way the
			// next queued theme starts. storeBundle must be set here.
			if (bundleId == storeBundle.bundleType) {
				if (key.endsWith("store_logo_img"))
					showHeaderImage();
				else if (key.endsWith("store_background_img"))
					applyHeaderBackground();
			}

			downloadNextTheme();
		} else if (key.contains("downloadThumbnailByUrl")) {
			LogD("check", "receieve response for thumbnail request" + result);

			StringTokenizer st = new StringTokenizer(key, "/");
			String[] split = new String[2];
			int i = 0;
			while (st.hasMoreElements()) {
				split[i] = st.nextToken();
				i++;
			}
			final String bookId = split[1];

			LogD("CheckStoreMainActivity", "thumbnail bookId = " + bookId);

			// A thumbnail for a scored related book refreshes the gallery.
			if (relatedGallery != null && relatedScores != null && relatedScores.containsKey(Integer.parseInt(bookId))) {
				relatedGallery.notifyDataSetChanged();
			}

			// Only update UI if visible
			for (int index = firstVisibleItem; index < firstVisibleItem + visibleItemCount && index < bookListView.getCount(); index++) {

				// Positions come from onScroll and count header rows, which yield no Book2 and are
				// skipped; pack rows are searched for the finished id.
				Book2 item = null;
				try {
					item = (Book2) bookListView.getItemAtPosition(index);
				} catch (Exception e) {
					// Header views are not books
				}
				new StringBuilder("Book Obj storemain :: ").append(item);
				GlobalVariables.logInfo();

				if (item != null) {
					if (item.getBookId() == -5) {
						BookPack bookPack = (BookPack) item;

						for (Book2 book2 : bookPack.getBooks()) {
							if (book2.getBookId() == Integer.parseInt(bookId)) {
								runOnUiThread(uiUpdater);
								break;
							}
						}
					}
					else if (item.getBookId() == Integer.parseInt(bookId)) {
						runOnUiThread(uiUpdater);
						LogD("Check", "Handler Update");
						break;
					}
				}
			}

			// Frees the slot: the entry leaves downloadingThumbnails, the shared count drops and
			// the next queued thumbnail starts.
			downloadingThumbnails.remove(Integer.valueOf(Integer.parseInt(bookId)));

			activeThumbnailDownloads--;
			checkDownloadThumbnail();

			// Touch the file
			Book2.discardPages(AppConfig.storeThumbnailDir + "small/", Integer.parseInt(bookId));
		} else if (key.contentEquals("downloadThumbnail")) {
			StringTokenizer st = new StringTokenizer(key, "/");
			String[] split = new String[2];
			int i = 0;
			while (st.hasMoreElements()) {
				split[i] = st.nextToken();
				i++;
			}
			final String bookId = split[1];

			LogD("CheckStoreMainActivity", "thumbnail bookId = " + bookId);

			final File thumbnailDownloadDir = new File(AppConfig.storeThumbnailDir + "small/");

			if (!thumbnailDownloadDir.isDirectory()) {
				LogD("CheckStoreMainActivity", "hasDirCreated = " + thumbnailDownloadDir.mkdirs());
			}

			File bookThumbnail = new File(thumbnailDownloadDir, bookId + ".jpgmeb");

			try {
				new String(result.getBytes(), "UTF-8");
			}
			catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				Writer output = new BufferedWriter(new FileWriter(bookThumbnail), 8192);
				output.write(result);
				LogD("CheckStoreMainActivity", "Report successfully saved to: " + bookThumbnail.getAbsolutePath());
				output.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			// Touch the file
			Book2.discardPages(AppConfig.storeThumbnailDir + "small/", Integer.parseInt(bookId));
		} else if (key.startsWith("getAdBanner/")) {

			JSONObject jsonObjRecv = null;
			if (result != null) {
				try {
					jsonObjRecv = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
					jsonObjRecv = null;
				}
			}

			// A missing or unparsable banner response shows the banner retry text and stops here.
			if (jsonObjRecv == null) {
				showAlertMessage("No internet connection. Cannot load website.");
				showBannerReload();
				dismissLoadingDialog();
				return;
			}

			hideBannerReload();

			LogD("check", "receieve response for get Ad Banner request:" + result);

			// count decides how many entries of object are read. If it exceeds the array length,
			// the JSONException ends the loop and the items read so far stay in bannerAdItems.
			int count = 0;
			try {
				count = jsonObjRecv.getInt("count");
				JSONArray configDataArray = jsonObjRecv.getJSONArray("object");
				if (configDataArray == null) {
					showAlertMessage("No internet connection. Cannot load website.");
					dismissLoadingDialog();
					return;
				}

				bannerAdItems = new ArrayList<ActionItem>();
				for (int i = 0; i < count; i++) {
					ActionItem item = new ActionItem();
					item.path = configDataArray.getJSONObject(i).optString("path", "");
					item.action = configDataArray.getJSONObject(i).optString("action", "");
					item.description2 = configDataArray.getJSONObject(i).optString("desc", "");
					item.name = configDataArray.getJSONObject(i).optString("name", "");
					item.value = configDataArray.getJSONObject(i).optString("display_name", "");

					bannerAdItems.add(item);
					LogD("Check", "create banner object: " + item);
				}
				new StringBuilder("Banner Fragment Size :: ").append(bannerAdItems.size());
				GlobalVariables.logInfo();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The pager is built only when the server reported at least one banner.
			if (count != 0)
				setupBannerPager();
		}
		else if (key.startsWith("downloadBannerByUrl/")) {
			String thumbnailPath = key.split("downloadBannerByUrl/")[1];

			if (new File(thumbnailPath).exists()) {
				new StringBuilder("add ").append(thumbnailPath).append(" into bannerPathRes");
				GlobalVariables.logTrace();
			}

			String[] downloadNameArray = thumbnailPath.split("/");

			for (ActionItem bannerAd : bannerAdItems) {
				String[] actionPathArray = bannerAd.path.split("/");

				if (downloadNameArray[downloadNameArray.length - 1].equals(actionPathArray[actionPathArray.length - 1])) {
					new StringBuilder("add ").append(actionPathArray[actionPathArray.length - 1]).append(downloadNameArray[downloadNameArray.length - 1])
							.append(" to bannerUpdateList");
					GlobalVariables.logTrace();
					break;
				}
				GlobalVariables.logTrace();
			}
		}
		else {

			// Generic response handling: the status object supplies success, message, code and
			// description. An empty or null result counts as a timeout with code -1; unparsable
			// JSON leaves success false, so each branch below takes its failure path.
			Boolean success = false;
			boolean maskProgressBar = false;
			JSONObject jsonObjRecv = null;
			String message = "";
			int errorCode = 99;
			String errorDescription = "Unkown Error";
			if (result != null && !result.equals("")) {
				try {
					jsonObjRecv = new JSONObject(result);
					LogD("CheckStoreMainActivity", "jsonObjRecv = " + jsonObjRecv.toString());
					JSONObject jStatus = jsonObjRecv.getJSONObject("status");

					if (jStatus == null) {

						showAlertMessage("No internet connection. Cannot load website.");

						if (key.startsWith("userGetCachePromotion") || key.startsWith("userGetItemsInList") || key.startsWith("userGetCacheBooks_") || key.startsWith("userGetCacheMagazine_"))
							showMessageWithAction("No internet connection. Cannot load website.", key);

						dismissLoadingDialog();
						return;
					}

					message = jStatus.getString("message");
					success = (Boolean) jStatus.get("success");

					errorCode = jStatus.optInt("code", 99);
					errorDescription = jStatus.optString("description", "Unknown Error");

					LogD("CheckStoreMainActivity", "success = " + success);
					LogD("CheckStoreMainActivity", "message = " + message);
					LogD("Check", "Default case of result" + jsonObjRecv.toString());
				}
				catch (JSONException je) {
					je.printStackTrace();

					maskProgressBar = true;
				}
			}
			else {
				showAlertMessage("Connection timeout");
				errorDescription = "Connection timeout";
				errorCode = -1;
				jsonObjRecv = null;
				message = "Connection timeout";
			}

			// getBookThumbnailLink/ is 21 characters long, so the id starts at index 21:
			// getBookThumbnailLink/345 gives 345.
			if (key.startsWith("getBookThumbnailLink")) {

				LogD("CheckStoreMainActivity", "bookid = " + key.substring(21));

				int bookId = Integer.parseInt(key.substring(21));

				if (success) {
					if (jsonObjRecv != null) {
						try {
							String link = jsonObjRecv.getString("link");

							if (link == null || link.equals("null")) {
								showAlertMessage("No internet connection. Cannot load website.");
								dismissLoadingDialog();
								return;
							}

							LogD("CheckStoreMainActivity", "link from json = " + link);

							// The path recorded when the id was queued wins over the default
							// edition-1 name, and is removed once used.
							String thumbnailPath = AppConfig.storeThumbnailDir + "small/" + bookId + "_1.jpgmeb";
							if (pendingThumbnailPaths.containsKey(bookId)) {
								thumbnailPath = pendingThumbnailPaths.get(bookId);
								pendingThumbnailPaths.remove(Integer.valueOf(bookId));
							}

							// The key is passed along so downloadThumbnail can read the book id
							// from it.
							downloadThumbnail(key, link, thumbnailPath);
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Removes the finished id and asks for the next link, so links are fetched one
					// at a time in queue order. When a request fails its id stays at the head, and
					// the next requestBookThumbnailLink call after a list response asks for it
					// again.
					if (!thumbnailIdQueue.isEmpty()) {
						Integer queueKey = findKeyByValue(thumbnailIdQueue, Integer.valueOf(bookId));

						if (queueKey != null) {
							LogD("CheckStoreMainActivity", "bookIdQueue remove key = " + queueKey);
							LogD("CheckStoreMainActivity", "bookIdQueue remove bookid = " + bookId);
							thumbnailIdQueue.remove(queueKey);
						}
					}
					requestBookThumbnailLink();
				}
			}
			else if (key.startsWith("getBookThumbnailPath/")) { // Process related book with path from server

				LogD("Check", "receive " + key);

				// Each returned book gets its edition-specific path, written into relatedBooksData
				// so the gallery shows it, and is downloaded when the file is missing.
				if (success) {
					try {
						JSONObject data = jsonObjRecv.getJSONObject("data");

						if (data == null) {
							showAlertMessage("No internet connection. Cannot load website.");
							dismissLoadingDialog();
							return;
						}

						JSONArray thumbArry = data.getJSONArray("books");

						for (int i = 0; i < thumbArry.length(); i++) {
							JSONObject bookJsonObj = thumbArry.getJSONObject(i);

							String urlForThumbnail = bookJsonObj.getString("book_thumbnail_path");
							int bookId = bookJsonObj.getInt("book_id");
							int thumbNailEdition = bookJsonObj.getInt("thumbnail_edition");

							// Book 42 with thumbnail edition 3 maps to 42_3.jpgmeb in small/.
							String downloadPath = AppConfig.storeThumbnailDir + "small/" + bookId + "_" + thumbNailEdition + ".jpgmeb";

							for (int setPos = 0; setPos < relatedBooksData.ids.length; setPos++) {
								if (relatedBooksData.ids[setPos].intValue() == bookId) {
									relatedBooksData.names[setPos] = downloadPath;
									break;
								}
							}

							new StringBuilder("try Download thumbnail ").append(downloadPath);
							GlobalVariables.logError();
							// The download URL is the server path followed by the size string from
							// Book2.getScreenSize and .gif.
							if (!new File(downloadPath).exists())
								queueThumbnailDownload(bookId, urlForThumbnail + Book2.getScreenSize(this) + ".gif", downloadPath);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else if (key.startsWith("userGetItemsInList_")) {

				LogD("Check", "receive cache book " + key);

				if (success) {

					GlobalVariables.logTrace();
					try {

						JSONObject data = jsonObjRecv.getJSONObject("data");

						if (data == null || data.equals(null)) {

							LogD("CheckStoreMainActivity", "userGetCacheBooks: data is null!");

							isLoading = false;
							removeLoadingCells();
							drawBooks();
							showAlertMessage("No internet connection. Cannot load website.");
							showMessageWithAction("No internet connection. Cannot load website.", key);
							dismissLoadingDialog();
							return;
						}

						JSONArray itemArray = data.optJSONArray("items");

						// Lists hold 80 items per page, so pageCount rounds count / 80 up: 170
						// items give 3 pages.
						pageCount = (int) Math.ceil(data.getInt("count") / 80.0);

						int pageNumber;
						try {
							// The page number is the text after ':' in the key, so
							// userGetItemsInList_<pageName>:2 gives 2; a key without it uses
							// currentPage + 1.
							pageNumber = Integer.parseInt(key.split(":")[1]);
						}
						catch (Exception e) {
							new StringBuilder().append(key).append(": ").append(e.getStackTrace());
							GlobalVariables.logError();

							pageNumber = currentPage + 1;
						}
						currentPage = pageNumber;

						LogD("check", "total item: " + itemArray.length() + " currentPageTab: " + currentPage);

						if (itemArray.length() > 0) {
							// Hide message, the list is being drawn now
							clearNoBookMessage();
						}

						for (int i = 0; i < itemArray.length(); i++) {

							JSONObject itemObj = itemArray.optJSONObject(i);
							new StringBuilder("Store item in index  ").append(i).append(" = ").append(itemObj.toString());
							GlobalVariables.logInfo();

							StoreItem storeItem = new StoreItem(itemObj);
							new StringBuilder("Store item in list ").append(storeItem);
							GlobalVariables.logInfo();

							// Items are converted by StoreItem and then placed like any other
							// book.
							Book2 book = storeItem.toBook();

							addBookToList(book);

							String thumbnailPath = book.thumbnailPath;
							final int thumbId = book.getBookId();
							final File thumbnailDownloadDir = new File(AppConfig.storeThumbnailDir + "small/");
							String downloadPath = AppConfig.storeThumbnailDir + "small/" + book.getFileName();

							if (!thumbnailDownloadDir.isDirectory()) {
								LogD("CheckStoreMainActivity", "hasDirCreated = " + thumbnailDownloadDir.mkdirs());
							}

							// A missing thumbnail is queued directly when the item has a server
							// path; otherwise the id waits in thumbnailIdQueue for a link request,
							// and an id already waiting is not added twice.
							if (!book.hasLocalCopy(AppConfig.storeThumbnailDir + "small/")) {

								if (thumbnailPath != null && !thumbnailPath.equals("null") && !thumbnailPath.equals("")) {
									thumbnailPath += Book2.getScreenSize(this) + ".gif";
									LogD("Check", "thumbnail not found. get from link: " + thumbnailPath);
									queueThumbnailDownload(thumbId, thumbnailPath, downloadPath);
								}
								else if (!thumbnailIdQueue.containsValue(thumbId)) {
									// No path from server, the link is requested later
									thumbnailQueueCounter++;
									LogD("check", "thumbnail not found!: " + thumbId + " adding to queue in " + thumbnailQueueCounter);
									thumbnailIdQueue.put(new Integer(thumbnailQueueCounter), thumbId);
									pendingThumbnailPaths.put(thumbId, downloadPath);
								}
							}
						}

						// Placeholders are removed first, then drawBooks adds a fresh loading row
						// only if more pages remain, and finally the link queue is started.
						isLoading = false;
						removeLoadingCells();
						drawBooks();
						dismissLoadingDialog();

						requestBookThumbnailLink();
					}
					catch (JSONException e) {
						isLoading = false;
						dismissLoadingDialog();
						e.printStackTrace();
					}
				} else {
					// Failure: the list is redrawn without the loading row. A missing response
					// gets a tappable retry; a server error gets the not-found message and
					// pageCount -1, which stops scrolling loads.
					GlobalVariables.logTrace();
					isLoading = false;
					removeLoadingCells();
					drawBooks();
					dismissLoadingDialog();

					if (jsonObjRecv == null) {
						LogD("CheckStoreMainActivity", "userGetItemsInList: jsonObjRecv = null!");

						showAlertMessage("No internet connection. Cannot load website.");

						showMessageWithAction("No internet connection. Cannot load website.", key);

						dismissLoadingDialog();
						return;
					}

					new StringBuilder("\t\t\tuserGetItemsInList_STOREUsGetCachDataErrorCache key:").append(key);
					GlobalVariables.logRequest();
					showMessage("Sorry, Title not found\n\n\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22 \u0e44\u0e21\u0e48\u0e1e\u0e1a" + sectionTitle);
					pageCount = -1;

					removeLoadingCells();
					runOnUiThread(uiUpdater);
				}
			} else if (key.startsWith("requestBuyBookAndSubscriptionViaT1C")) {
				// A successful T1C buy is finished by the superclass.
				if (success) {
					super.getASKAsyncTaskFinishedResponseString(key, result);
					dismissLoadingDialog();
					return;
				}

				pendingBuyId = -1;
				dismissLoadingDialog();

				// Code 11 shows the already-owned message; any other code shows the server's
				// description.
				if (errorCode == 11)
					showAlertDialog("Get Book Error", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
				else
					showAlertDialog("Get Book Error", errorDescription);
			} else if (key.startsWith("saveT1CBackReceivedData")) {

				pendingBuyId = -1;

				if (success) {

					dismissLoadingDialog();

					bookAdapter.showMessageDialog("Success get book", "The book has add to your shelf. \n \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 shelf \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
					runOnUiThread(uiUpdater);

					GlobalVariables.addMyBookId(pendingBuyId);
				} else {

					dismissLoadingDialog();

					// Code 16 shows the already-owned message for the saved purchase; other codes
					// show the server's description.
					if (errorCode == 16)
						showAlertDialog("Get Book Error", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
					else
						showAlertDialog("Get Book Error", errorDescription);
				}

			} else if (key.startsWith("userGetCachePromotion_")) {

				LogD("Check", "receive cache book " + key);

				if (success) {

					GlobalVariables.logTrace();
					try {

						JSONObject data = jsonObjRecv.getJSONObject("data");

						if (data == null || data.equals(null)) {

							LogD("CheckStoreMainActivity", "userGetCachePromotion: data is null!");

							isLoading = false;
							removeLoadingCells();
							drawBooks();
							showAlertMessage("No internet connection. Cannot load website.");
							showMessageWithAction("No internet connection. Cannot load website.", key);
							dismissLoadingDialog();
							return;
						}

						JSONArray promotionListArray = data.optJSONArray("promotion_list");

						Date androidDateTime = Calendar.getInstance().getTime();
						Date serverDateTime = GlobalVariables.parseDate(data.getString("server_datetime"));

						// Promotions report page_count directly instead of a count to divide.
						pageCount = data.getInt("page_count");
						int totalItem = data.getInt("count");
						int promotionPerPage = data.getInt("result_per_page");

						int pageNumber;
						try {
							pageNumber = Integer.parseInt(key.split(":")[1]);
						}
						catch (Exception e) {
							new StringBuilder().append(key).append(": ").append(e.getStackTrace());
							GlobalVariables.logError();

							pageNumber = currentPage + 1;
						}
						currentPage = pageNumber;

						LogD("check", "total cache promotion: " + promotionListArray.length() + " currentPageTab: " + currentPage);

						if (promotionListArray.length() > 0) {
							// Hide message, the list is being drawn now
							clearNoBookMessage();
						}

						for (int i = 0; i < promotionListArray.length(); i++) {

							JSONObject itemObj = promotionListArray.optJSONObject(i);

							Promotion promotion = new Promotion(itemObj);
							promotion.purchaseStart = serverDateTime;
							promotion.purchaseEnd = androidDateTime;
							new StringBuilder("Promotion ").append(promotion);
							GlobalVariables.logInfo();

							// When the promotion has a T1C benefit and its stored T1C price
							// differs from getT1cPrice, the stored price is set to that value.
							if (promotion.hasT1cBenefit() && promotion.t1cPrice != promotion.getT1cPrice()) {
								promotion.setT1cPrice(promotion.getT1cPrice());
							}

							addBookToList(promotion);

							String thumbnailPath = promotion.thumbnailPath;
							final int thumbId = promotion.getBookId();
							final File thumbnailDownloadDir = new File(AppConfig.storeThumbnailDir + "small/");
							String downloadPath = AppConfig.storeThumbnailDir + "small/" + promotion.getFileName();

							if (!thumbnailDownloadDir.isDirectory()) {
								LogD("CheckStoreMainActivity", "hasDirCreated = " + thumbnailDownloadDir.mkdirs());
							}

							if (!promotion.hasLocalCopy(AppConfig.storeThumbnailDir + "small/")) {

								if (thumbnailPath != null && !thumbnailPath.equals("null") && !thumbnailPath.equals("")) {
									thumbnailPath += Book2.getScreenSize(this) + ".gif";
									LogD("Check", "thumbnail not found. get from link: " + thumbnailPath);
									queueThumbnailDownload(thumbId, thumbnailPath, downloadPath);
								}
								else if (!thumbnailIdQueue.containsValue(thumbId)) {
									// No path from server, the link is requested later
									thumbnailQueueCounter++;
									LogD("check", "thumbnail not found!: " + thumbId + " adding to queue in " + thumbnailQueueCounter);
									thumbnailIdQueue.put(new Integer(thumbnailQueueCounter), thumbId);
									pendingThumbnailPaths.put(thumbId, downloadPath);
								}
							}

							// Free items of a promotion get their thumbnails queued the same way,
							// although they are not added to the list.
							for (Book2 subsBook : promotion.getFreeItems()) {
								String subsBookThumbnailPath = subsBook.thumbnailPath;
								final int subsThumbId = subsBook.getBookId();
								final File subsBookThumbnailDownloadDir = new File(AppConfig.storeThumbnailDir + "small/");
								String subsBookDownloadPath = AppConfig.storeThumbnailDir + "small/" + subsBook.getFileName();

								if (!subsBookThumbnailDownloadDir.isDirectory()) {
									LogD("CheckStoreMainActivity", "hasDirCreated = " + subsBookThumbnailDownloadDir.mkdirs());
								}

								if (!subsBook.hasLocalCopy(AppConfig.storeThumbnailDir + "small/")) {

									if (subsBookThumbnailPath != null && !subsBookThumbnailPath.equals("null") && !subsBookThumbnailPath.equals("")) {
										subsBookThumbnailPath += Book2.getScreenSize(this) + ".gif";
										LogD("Check", "thumbnail not found. get from link: " + subsBookThumbnailPath);
										queueThumbnailDownload(subsThumbId, subsBookThumbnailPath, subsBookDownloadPath);
									}
									else if (!thumbnailIdQueue.containsValue(subsThumbId)) {
										// No path from server, the link is requested later
										thumbnailQueueCounter++;
										LogD("check", "thumbnail not found!: " + subsThumbId + " adding to queue in " + thumbnailQueueCounter);
										thumbnailIdQueue.put(new Integer(thumbnailQueueCounter), subsThumbId);
										pendingThumbnailPaths.put(subsThumbId, subsBookDownloadPath);
									}
								}
							}
						}

						isLoading = false;
						removeLoadingCells();
						drawBooks();
						dismissLoadingDialog();

						requestBookThumbnailLink();
					}
					catch (JSONException e) {
						isLoading = false;
						dismissLoadingDialog();
						e.printStackTrace();
					}
				} else {
					GlobalVariables.logTrace();
					isLoading = false;
					removeLoadingCells();
					drawBooks();
					dismissLoadingDialog();

					if (jsonObjRecv == null) {
						LogD("CheckStoreMainActivity", "userGetCachePromotion: jsonObjRecv = null!");

						showAlertMessage("No internet connection. Cannot load website.");

						showMessageWithAction("No internet connection. Cannot load website.", key);

						dismissLoadingDialog();
						return;
					}

					new StringBuilder("\t\t\tuserGetItemsInList_STOREUsGetCachDataErrorCache key:").append(key);
					GlobalVariables.logRequest();
					showMessage("Sorry, Title not found\n\n\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22 \u0e44\u0e21\u0e48\u0e1e\u0e1a" + sectionTitle);
					pageCount = -1;

					removeLoadingCells();
					runOnUiThread(uiUpdater);
				}
			} else if (key.equals("getMagazineSubsIssue") || key.startsWith("userSearchBookByGenreTag")) {
				LogD("Check", "receive cache book " + key);
				if (success) {
					GlobalVariables.logTrace();
					try {

						JSONObject data = jsonObjRecv.getJSONObject("data");

						if (data == null || data.equals(null)) {

							LogD("CheckStoreMainActivity", "userGetCacheBooks: data is null!");

							isLoading = false;
							removeLoadingCells();
							drawBooks();
							showAlertMessage("No internet connection. Cannot load website.");
							showMessageWithAction("No internet connection. Cannot load website.", key);
							dismissLoadingDialog();
							return;
						}

						JSONArray itemArray;

						// Subscription issues arrive under news and use publisher_name; genre tag
						// results arrive under books and use book_publisher.
						if (key.startsWith("getMagazineSubsIssue"))
							itemArray = data.optJSONArray("news");
						else
							itemArray = data.optJSONArray("books");

						// Also 80 per page: a count of 80 gives 1 page and 81 gives 2.
						pageCount = (int) Math.ceil(data.getInt("count") / 80.0);

						int pageNumber;
						try {
							pageNumber = Integer.parseInt(key.split(":")[1]);
						}
						catch (Exception e) {
							new StringBuilder().append(key).append(": ").append(e.getStackTrace());
							GlobalVariables.logError();

							pageNumber = currentPage + 1;
						}
						currentPage = pageNumber;

						LogD("check", "total cache book: " + itemArray.length() + " currentPageTab: " + currentPage);

						if (itemArray.length() > 0) {
							// Hide message, the list is being drawn now
							clearNoBookMessage();
						}

						for (int i = 0; i < itemArray.length(); i++) {

							JSONObject itemObj = itemArray.optJSONObject(i);

							int bookId = itemObj.optInt("book_id");
							String bookName = itemObj.optString("book_name");
							String bookAuthor = itemObj.optString("book_author");
							String bookPublisher = key.startsWith("getMagazineSubsIssue") ? itemObj.optString("publisher_name")
									: itemObj.optString("book_publisher");
							double coverPrice = itemObj.optDouble("book_cover_price");
							double bahtPrice = itemObj.optDouble("book_baht_price");
							double dollarPrice = itemObj.optDouble("book_dollar_price");
							double bookRatings = itemObj.optDouble("book_ratings");
							int ratingCount = itemObj.optInt("rating_count");
							String thumbnailPath = itemObj.optString("book_thumbnail_path", null);
							String articleCode = itemObj.optString("article_code");
							boolean hasStruct = itemObj.optInt("has_struct", 0) == 1;
							String fileType = itemObj.optString("file_type");
							boolean hallMovie = itemObj.optInt("hall_movie", 0) == 1;
							boolean hallAward = itemObj.optInt("hall_award", 0) == 1;
							boolean hallBestseller = itemObj.optInt("hall_bestseller", 0) == 1;
							boolean has_subs_package = itemObj.optInt("has_subs_package", 0) == 1;
							int subs_id = itemObj.optInt("subs_id", 0);
							String subs_name = itemObj.optString("subs_name", "Magazine");
							int thumbNailEdition = itemObj.optInt("thumbnail_edition", 1);
							double t1cPrice = itemObj.optDouble("book_t1c_price");

							// Fields map one to one onto Book2; optDouble without a default yields
							// NaN for a missing price.
							Book2 book = new Book2(bookId);
							book.setBookId(bookId);
							book.setTitle(bookName);
							book.setAuthor(bookAuthor);
							book.setPublisher(bookPublisher);
							book.setPriceBaht(bahtPrice);
							book.setCoverPrice(coverPrice);
							book.setPriceDollar(dollarPrice);
							book.setRating(bookRatings);
							book.setRatingCount(ratingCount);
							book.thumbnailPath = thumbnailPath;
							book.setThumbnailEdition(thumbNailEdition);
							book.setSubsId(subs_id);
							book.setSubsName(subs_name);
							book.setHasSubsPackage(has_subs_package);
							book.setArticleCode(articleCode);
							book.setHasStruct(hasStruct);
							book.setFileType(fileType);
							book.setHallMovie(hallMovie);
							book.setHallAward(hallAward);
							book.setHallBestseller(hallBestseller);
							book.setT1cPrice(t1cPrice);

							addBookToList(book);

							final File thumbnailDownloadDir = new File(AppConfig.storeThumbnailDir + "small/");
							String downloadPath = AppConfig.storeThumbnailDir + "small/" + book.getFileName();

							if (!thumbnailDownloadDir.isDirectory()) {
								LogD("CheckStoreMainActivity", "hasDirCreated = " + thumbnailDownloadDir.mkdirs());
							}

							if (!book.hasLocalCopy(AppConfig.storeThumbnailDir + "small/")) {

								if (thumbnailPath != null && !thumbnailPath.equals("null") && !thumbnailPath.equals("")) {
									String thumbnailUrl = thumbnailPath + Book2.getScreenSize(this) + ".gif";
									LogD("Check", "thumbnail not found. get from link: " + thumbnailUrl);
									queueThumbnailDownload(bookId, thumbnailUrl, downloadPath);
								}
								else if (!thumbnailIdQueue.containsValue(bookId)) {
									// No path from server, the link is requested later
									thumbnailQueueCounter++;
									LogD("check", "thumbnail not found!: " + bookId + " adding to queue in " + thumbnailQueueCounter);
									thumbnailIdQueue.put(new Integer(thumbnailQueueCounter), bookId);
									pendingThumbnailPaths.put(bookId, downloadPath);
								}
							}
						}
						isLoading = false;
						removeLoadingCells();
						drawBooks();
						dismissLoadingDialog();

						requestBookThumbnailLink();

					} catch (JSONException e) {
						isLoading = false;
						dismissLoadingDialog();
						e.printStackTrace();
					}
				}
				else {
					GlobalVariables.logTrace();
					isLoading = false;
					removeLoadingCells();
					drawBooks();
					dismissLoadingDialog();
				}
			} else if (key.startsWith("userGetSeriesPage")) {

				if (success) {
					try {
						JSONObject data = jsonObjRecv.getJSONObject("data");
						JSONArray bookArray = data.getJSONArray("series_list");

						data.optInt("count", 0);

						if (data == null || data.equals(null)) {
							LogD("CheckStoreMainActivity", "userGetSeriesPage: data is null!");

							isLoading = false;
							removeLoadingCells();
							drawBooks();
							showAlertMessage("No internet connection. Cannot load website.");
							dismissLoadingDialog();

							return;
						}

						int pageNumber;
						try {
							pageNumber = Integer.parseInt(key.split(":")[1]);
						}
						catch (Exception e) {
							new StringBuilder().append(key).append(": ").append(e.getStackTrace());
							GlobalVariables.logError();

							pageNumber = currentPage + 1;
						}

						// Series pages share the duplicate-page guard. Since the key has no page
						// number, the first response becomes page 1 and any later one for the same
						// list is ignored.
						if (pageNumber <= currentPage) {
							// The same page was received twice
							dismissLoadingDialog();
							return;
						}

						currentPage = pageNumber;

						if (bookArray.length() > 0) {
							// Hide message, the list is being drawn now
							clearNoBookMessage();
						}

						for (int i = 0; i < bookArray.length(); i++) {
							JSONObject itemObj = bookArray.getJSONObject(i);

							int seriesId = itemObj.optInt("series_id");
							String seriesName = itemObj.optString("series_name");
							itemObj.optInt("user_id_publisher");
							String publisherName = itemObj.optString("publisher_name");
							itemObj.optInt("group_in_store");
							itemObj.optInt("deleted");
							String seriesImagePath = itemObj.optString("book_thumbnail_path", null);
							itemObj.optInt("cover_book_id");
							int isCompleted = itemObj.optInt("is_completed");
							int issueCount = itemObj.optInt("issue_count");

							// Each series becomes a RangeItem row with id -8: altBookId holds the
							// series id and coverUrl the series name, both passed on by the row
							// click, while start holds the completed flag and end the issue count.
							RangeItem storeSeries = new RangeItem(-8);

							storeSeries.setBookId(-8);
							storeSeries.altBookId = seriesId;
							storeSeries.coverUrl = seriesName;
							storeSeries.setPublisher(publisherName);
							storeSeries.setStart(isCompleted);
							storeSeries.setEnd(issueCount);
							storeSeries.thumbnailPath = seriesImagePath;

							addBookToList(storeSeries);

							final File thumbnailDownloadDir = new File(AppConfig.storeThumbnailDir + "small/");
							String downloadPath = AppConfig.storeThumbnailDir + "small/" + storeSeries.getFileName();

							if (!thumbnailDownloadDir.isDirectory()) {
								LogD("CheckStoreMainActivity", "hasDirCreated = " + thumbnailDownloadDir.mkdirs());
							}

							if (!storeSeries.hasLocalCopy(AppConfig.storeThumbnailDir + "small/")) {

								if (seriesImagePath != null && !seriesImagePath.equals("null") && !seriesImagePath.equals("")) {
									seriesImagePath += Book2.getScreenSize(this) + ".gif";
									LogD("Check", "thumbnail not found. get from link: " + seriesImagePath);
									// Series thumbnails are queued under the series id, in the
									// same maps as book ids.
									queueThumbnailDownload(seriesId, seriesImagePath, downloadPath);
								}
								else if (!thumbnailIdQueue.containsValue(seriesId)) {
									// No path from server, the link is requested later
									thumbnailQueueCounter++;
									thumbnailIdQueue.put(new Integer(thumbnailQueueCounter), seriesId);
									pendingThumbnailPaths.put(seriesId, downloadPath);
								}
							}
						}

						new StringBuilder("seriesList size = ").append(books.size());
						GlobalVariables.logTrace();

						isLoading = false;
						removeLoadingCells();
						drawBooks();

						// After the first response the series list counts as fully loaded.
						pageCount = 1;
						dismissLoadingDialog();
					}
					catch (JSONException e) {
						if (pageCache.equals("magazine_subs_issue")) {
							isLoading = false;
							dismissLoadingDialog();
						}
						e.printStackTrace();
					}
				} else {
					GlobalVariables.logTrace();

					isLoading = false;

					showMessage("Sorry, Title not found\n\n\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22 \u0e44\u0e21\u0e48\u0e1e\u0e1a" + sectionTitle);
					pageCount = -1;

					removeLoadingCells();
					runOnUiThread(uiUpdater);

					dismissLoadingDialog();
				}

			} else if (key.startsWith("userGetCacheBooks_") || key.startsWith("userGetCacheMagazine_")) {
				LogD("Check", "receive cache book " + key);

				if (success) {
					GlobalVariables.logTrace();
					try {
						JSONObject data = jsonObjRecv.getJSONObject("data");
						if (data == null || data.equals(null)) {
							LogD("CheckStoreMainActivity", "userGetCacheBooks: data is null!");

							isLoading = false;
							removeLoadingCells();
							drawBooks();
							showAlertMessage("No internet connection. Cannot load website.");
							showMessageWithAction("No internet connection. Cannot load website.", key);
							dismissLoadingDialog();

							return;
						}

						JSONArray bookArray = data.optJSONArray("books");

						int count = data.optInt("count", 0);
						int result_per_page = data.optInt("result_per_page", 1);

						// Page count is count over result_per_page rounded up, unless the server
						// sends page_count. 170 books at 80 per page give 2 plus 1 for the
						// remainder, so 3.
						pageCount = count / result_per_page;

						if (count % result_per_page == 0) {
							pageCount = data.optInt("page_count", pageCount);
						} else {
							pageCount = data.optInt("page_count", pageCount + 1);
						}

						int pageNumber;
						try {
							pageNumber = Integer.parseInt(key.split(":")[1]);
						}
						catch (Exception e) {
							new StringBuilder().append(key).append(": ").append(e.getStackTrace());
							GlobalVariables.logError();

							pageNumber = currentPage + 1;
						}
						// A response for a page already applied, such as a late :2 after page 2
						// was drawn, is dropped.
						if (pageNumber <= currentPage) {
							new StringBuilder("CheckuserGetCacheBooks --- get duplicate result from page ").append(pageNumber);
							GlobalVariables.logInfo();

							dismissLoadingDialog();
							return;
						}

						currentPage = pageNumber;

						LogD("check", "total cache book: " + bookArray.length() + " currentPageTab: " + currentPage);
						if (bookArray.length() > 0) {
							// Hide message, the list is being drawn now
							clearNoBookMessage();
						}

						for (int i = 0; i < bookArray.length(); i++) {
							JSONObject itemObj = bookArray.optJSONObject(i);

							int bookId = itemObj.optInt("book_id");
							String bookName = itemObj.optString("book_name");
							String bookAuthor = itemObj.optString("book_author");
							String bookPublisher = itemObj.optString("book_publisher");
							double coverPrice = itemObj.optDouble("book_cover_price");
							double bahtPrice = itemObj.optDouble("book_baht_price");
							double dollarPrice = itemObj.optDouble("book_dollar_price");
							double bookRatings = itemObj.optDouble("book_ratings");
							int ratingCount = itemObj.optInt("rating_count");
							String thumbnailPath = itemObj.optString("book_thumbnail_path", null);
							String articleCode = itemObj.optString("article_code");
							boolean hasStruct = itemObj.optInt("has_struct", 0) == 1;
							String fileType = itemObj.optString("file_type");
							boolean hallMovie = itemObj.optInt("hall_movie", 0) == 1;
							boolean hallAward = itemObj.optInt("hall_award", 0) == 1;
							boolean hallBestseller = itemObj.optInt("hall_bestseller", 0) == 1;
							boolean has_subs_package = itemObj.optInt("has_subs_package", 0) == 1;
							int subs_id = itemObj.optInt("subs_id", 0);
							String subs_name = itemObj.optString("subs_name", "Magazine");
							int thumbNailEdition = itemObj.optInt("thumbnail_edition", 1);
							double t1cPrice = itemObj.optDouble("book_t1c_price");

							// promotion_benefit_type_list becomes the book's productLabels;
							// without the list they stay empty.
							ArrayList<Integer> promotionBenefitList = new ArrayList<Integer>();
							JSONArray promotionBenefitArray = itemObj.optJSONArray("promotion_benefit_type_list");

							if (promotionBenefitArray != null) {
								for (int k = 0; k < promotionBenefitArray.length(); k++) {
									new StringBuilder(" index ").append(k).append("value = ").append(promotionBenefitArray.optInt(k));
									GlobalVariables.logTrace();
									promotionBenefitList.add(Integer.valueOf(promotionBenefitArray.optInt(k)));
								}
							}

							Book2 book = new Book2(bookId);
							book.productLabels = promotionBenefitList;
							book.setBookId(bookId);
							book.setTitle(bookName);
							book.setAuthor(bookAuthor);
							book.setPublisher(bookPublisher);
							book.setPriceBaht(bahtPrice);
							book.setCoverPrice(coverPrice);
							book.setPriceDollar(dollarPrice);
							book.setRating(bookRatings);
							book.setRatingCount(ratingCount);
							book.thumbnailPath = thumbnailPath;
							book.setThumbnailEdition(thumbNailEdition);
							book.setSubsId(subs_id);
							book.setSubsName(subs_name);
							book.setHasSubsPackage(has_subs_package);
							book.setArticleCode(articleCode);
							book.setHasStruct(hasStruct);
							book.setFileType(fileType);
							book.setHallMovie(hallMovie);
							book.setHallAward(hallAward);
							book.setHallBestseller(hallBestseller);
							book.setT1cPrice(t1cPrice);

							addBookToList(book);

							final File thumbnailDownloadDir = new File(AppConfig.storeThumbnailDir + "small/");
							String downloadPath = AppConfig.storeThumbnailDir + "small/" + book.getFileName();

							if (!thumbnailDownloadDir.isDirectory()) {
								LogD("CheckStoreMainActivity", "hasDirCreated = " + thumbnailDownloadDir.mkdirs());
							}

							if (!book.hasLocalCopy(AppConfig.storeThumbnailDir + "small/")) {

								if (thumbnailPath != null && !thumbnailPath.equals("null") && !thumbnailPath.equals("")) {
									String thumbnailUrl = thumbnailPath + Book2.getScreenSize(this) + ".gif";
									LogD("Check", "thumbnail not found. get from link: " + thumbnailUrl);
									queueThumbnailDownload(bookId, thumbnailUrl, downloadPath);
								}
								else if (!thumbnailIdQueue.containsValue(bookId)) {
									// No path from server, the link is requested later
									thumbnailQueueCounter++;
									LogD("check", "thumbnail not found!: " + bookId + " adding to queue in " + thumbnailQueueCounter);
									thumbnailIdQueue.put(new Integer(thumbnailQueueCounter), bookId);
									pendingThumbnailPaths.put(bookId, downloadPath);
								}
							}
						}

						isLoading = false;
						removeLoadingCells();
						drawBooks();
						dismissLoadingDialog();

						requestBookThumbnailLink();
					}
					catch (JSONException e) {
						isLoading = false;
						dismissLoadingDialog();
						e.printStackTrace();
					}
				}
				else {
					GlobalVariables.logTrace();
					isLoading = false;
					removeLoadingCells();
					drawBooks();
					dismissLoadingDialog();

					// With no response at all, a retry message appears only if nothing was loaded
					// yet; later pages only get an alert.
					if (jsonObjRecv == null) {
						LogD("CheckStoreMainActivity", "userGetCacheBooks: jsonObjRecv = null!");

						if (pageCount == 0) {
							showMessageWithAction("No internet connection. Cannot load website.", key);
							pageCount = -1;
							removeLoadingCells();
							runOnUiThread(uiUpdater);
						}

						showAlertMessage("No internet connection. Cannot load website.");
						dismissLoadingDialog();

						return;
					}

					// Server messages about a missing or invalid cache show the not-found message
					// and stop paging with pageCount -1.
					if (message.matches("STOREUsGetCachDataErrorCache") || message.contains("NotFoundCache")
							|| message.contains("InvalidInputPageCache")) {

						new StringBuilder("\t\t\tSTOREUsGetCachDataErrorCache key:").append(key);
						GlobalVariables.logData();

						showMessage("Sorry, Title not found\n\n\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22 \u0e44\u0e21\u0e48\u0e1e\u0e1a" + sectionTitle);
						pageCount = -1;

						removeLoadingCells();
						runOnUiThread(uiUpdater);
					}
				}
			} else if (key.startsWith("RelatedBookUserGetCacheBooks_")) {

				LogD("Check", "receive CheckRelatedBookUserGetCacheBooks");

				if (success) {
					new StringBuilder("success ").append(success);
					GlobalVariables.logTrace();

					JSONObject data = jsonObjRecv.optJSONObject("data");

					if (data == null || data.equals(null)) {
						LogD("CheckStoreMainActivity", "userGetCacheBooks: data is null!");

						isLoading = false;
						showAlertMessage("No internet connection. Cannot load website.");
						dismissLoadingDialog();

						return;
					}

					JSONArray bookArray = data.optJSONArray("books");

					for (int i = 0; i < bookArray.length(); i++) {

						JSONObject itemObj = bookArray.optJSONObject(i);

						int bookId = itemObj.optInt("book_id");
						String thumbnailPath = itemObj.optString("book_thumbnail_path");
						int edition = itemObj.optInt("thumbnail_edition", 1);

						// Initial score of a related book, lower for later positions and pages
						if (!GlobalVariables.isBookPending(bookId) && !GlobalVariables.isBookDownloading(bookId) && !GlobalVariables.isBookConfirmed(bookId)) {
							// Page 1 gives 40 to the first book and 35 to the sixth; page 2 starts
							// at 20, tying with the 21st book of page 1. A later score for the
							// same id replaces the earlier one.
							relatedScores.put(bookId, 60.0 - i - relatedPage * 20.0);
						}

						String thumbBookId = itemObj.optString("book_id");
						File thumbDir = new File(AppConfig.storeThumbnailDir + "small/");
						String downloadPath = AppConfig.storeThumbnailDir + "small/" + thumbBookId + "_" + edition + ".jpgmeb";

						if (!thumbDir.isDirectory()) {
							LogD("CheckStoreMainActivity", "hasDirCreated = " + thumbDir.mkdirs());
						}

						Book2 book = new Book2(bookId);
						book.setThumbnailEdition(edition);

						if (!book.hasLocalCopy(AppConfig.storeThumbnailDir + "small/")) {

							if (thumbnailPath != null && !thumbnailPath.equals("null") && !thumbnailPath.equals("")) {
								String thumbnailUrl = thumbnailPath + Book2.getScreenSize(this) + ".gif";
								LogD("Check", "thumbnail not found. get from link: " + thumbnailUrl);
								queueThumbnailDownload(bookId, thumbnailUrl, downloadPath);
							}
							else if (!thumbnailIdQueue.containsValue(Integer.parseInt(thumbBookId))) {
								// No path from server, the link is requested later
								thumbnailQueueCounter++;
								LogD("check", "thumbnail not found!: " + thumbBookId + " adding to queue in " + thumbnailQueueCounter);
								thumbnailIdQueue.put(new Integer(thumbnailQueueCounter), bookId);
								pendingThumbnailPaths.put(bookId, downloadPath);
							}
						}
					}

					// Page 1 with more than 20 books, or a count above 20, asks for page 2; page
					// 2, or a short page 1, goes on to sort the scores and build the gallery.
					if (!key.endsWith("2") && (bookArray.length() > 20 || data.optInt("count") > 20)) {
						// More related books are on the second page
						if (key.endsWith("1")) {
							JSONObject jsonObjSend = new JSONObject();
							relatedPage = 2;
							try {
								JSONObject option = new JSONObject();
								option.put("value", "all");
								option.put("condition", "all");

								jsonObjSend.put("pageCache", "recommend");
								jsonObjSend.put("Option", option);
								jsonObjSend.put("page_no", relatedPage);
								jsonObjSend.put("app_id", AppConfig.appCode);
								jsonObjSend.put("app_type_id", AppConfig.storeType);
								jsonObjSend.put("app_platform", "AND");

								new StringBuilder("ForRelatedBook: ").append(jsonObjSend.toString(5));
								GlobalVariables.logData();
							} catch (JSONException e) {
								e.printStackTrace();
							}

							isLoading = true;

							new StringBuilder("send RelatedBookUserGetCacheBooks_/recommend").append(relatedPage);
							GlobalVariables.logError();
							new HttpRequestTask("RelatedBookUserGetCacheBooks_/recommend" + relatedPage, "Store", "userGetCacheBooks", jsonObjSend, this, false).execute(httpsApiUrl);
						}
					} else {

						GlobalVariables.logError();

						// Same top-30 selection as initRelatedBooks, using the scores gathered
						// from the recommend pages.
						relatedSortedScores = sortByValueDescending(relatedScores);

						if (relatedSortedScores.size() > 0) {
							Integer[] bookIds;
							if (relatedSortedScores.size() > 30)
								bookIds = new Integer[30];
							else
								bookIds = new Integer[relatedSortedScores.size()];

							int q = 0;
							for (Integer value : relatedSortedScores.keySet()) {
								if (q >= 30)
									break;

								bookIds[q] = value;
								new StringBuilder().append(bookIds[q]).append(":").append(relatedSortedScores.get(value));
								GlobalVariables.logData();
								q++;
							}

							String[] relatedThumbPath = loadBookThumbnailPaths(bookIds);

							if (books == null)
								books = new ArrayList<Book2>();

							relatedBooksData = new RandomizedItem(bookIds, relatedThumbPath);
							relatedBooksData.shuffle();
							initRelatedGallery();
						} else {
							GlobalVariables.logError();
						}
						// Related paging resets to page 1, the request no longer counts as
						// loading, and the gallery is bound to the latest data.
						relatedPage = 1;
						isLoading = false;
						removeLoadingCells();
						initRelatedGallery();
					}

					dismissLoadingDialog();
					requestBookThumbnailLink();

				} else {
					new StringBuilder("success ").append(success);
					GlobalVariables.logTrace();

					isLoading = false;
					removeLoadingCells();
					initRelatedGallery();
					dismissLoadingDialog();

					if (jsonObjRecv == null) {
						LogD("CheckStoreMainActivity", "userGetCacheBooks: jsonObjRecv = null!");

						showAlertMessage("No internet connection. Cannot load website.");

						dismissLoadingDialog();

						return;
					}

					if (message.matches("STOREUsGetCachDataErrorCache")) {
					}
				}
			} else if (key.equals("getMagazineSubsIssue2")) {

				if (success) {
					try {

						JSONObject data = jsonObjRecv.getJSONObject("data");

						JSONArray bookArray = data.getJSONArray("books");
						int count = data.optInt("count", 0);
						int result_per_page = data.optInt("result_per_page", 1);

						// Same page-count rule as the cache book responses: count over
						// result_per_page rounded up unless page_count is sent.
						pageCount = count / result_per_page;

						if (count % result_per_page == 0) {
							pageCount = data.optInt("page_count", pageCount);
						} else {
							pageCount = data.optInt("page_count", pageCount + 1);
						}

						if (data == null || data.equals(null)) {

							LogD("CheckStoreMainActivity", "userGetCacheBooks: data is null!");

							isLoading = false;
							removeLoadingCells();
							drawBooks();
							showAlertMessage("No internet connection. Cannot load website.");
							dismissLoadingDialog();
							return;
						}

						// Only the magazine_subs_issue page tracks issue pages; elsewhere the
						// response just refills magazineIssues.
						if (pageCache.equals("magazine_subs_issue")) {
							int pageNumber;
							try {
								pageNumber = Integer.parseInt(key.split(":")[1]);
							}
							catch (Exception e) {
								new StringBuilder().append(key).append(": ").append(e.getStackTrace());
								GlobalVariables.logError();

								pageNumber = currentPage + 1;
							}

							if (pageNumber <= currentPage) {
								// The same page was received twice
								dismissLoadingDialog();
								return;
							}
							currentPage = pageNumber;
						}

						if (bookArray.length() > 0) {
							// Hide message, the list is being drawn now
							clearNoBookMessage();
						}

						if (!magazineIssues.isEmpty())
							magazineIssues.clear();

						for (int i = 0; i < bookArray.length(); i++) {

							JSONObject itemObj = bookArray.getJSONObject(i);

							int bookId = itemObj.getInt("book_id");
							String bookName = itemObj.getString("book_name");
							String bookAuthor = itemObj.getString("book_author");
							String bookPublisher = itemObj.getString("book_publisher");
							double bookCoverPrice = itemObj.optDouble("book_cover_price");
							double bahtPrice = itemObj.optDouble("book_baht_price");
							double dollarPrice = itemObj.optDouble("book_dollar_price");
							double bookRatings = itemObj.optDouble("book_ratings");
							int ratingCount = itemObj.optInt("rating_count");
							String thumbnailPath = itemObj.optString("book_thumbnail_path", null);
							String articleCode = itemObj.optString("article_code");
							boolean hasStruct = itemObj.optInt("has_struct", 0) == 1;
							String fileType = itemObj.optString("file_type");
							boolean hallMovie = itemObj.optInt("hall_movie", 0) == 1;
							boolean hallAward = itemObj.optInt("hall_award", 0) == 1;
							boolean hallBestseller = itemObj.optInt("hall_bestseller", 0) == 1;
							boolean has_subs_package = itemObj.optInt("has_subs_package", 0) == 1;
							int subs_id = itemObj.optInt("subs_id", 0);
							String subs_name = itemObj.optString("subs_name", "Magazine");
							int thumbNailEdition = itemObj.optInt("thumbnail_edition", 1);
							double t1cPrice = itemObj.optDouble("book_t1c_price");

							ArrayList<Integer> promotionBenefitList = new ArrayList<Integer>();
							JSONArray promotionBenefitArray = itemObj.optJSONArray("promotion_benefit_type_list");

							if (promotionBenefitArray != null) {
								for (int k = 0; k < promotionBenefitArray.length(); k++) {
									new StringBuilder(" index ").append(k).append("value = ").append(promotionBenefitArray.optInt(k));
									GlobalVariables.logTrace();
									promotionBenefitList.add(Integer.valueOf(promotionBenefitArray.optInt(k)));
								}
							}

							Book2 book = new Book2(bookId);
							book.setBookId(bookId);
							book.setTitle(bookName);
							book.setAuthor(bookAuthor);
							book.setPublisher(bookPublisher);
							book.productLabels = promotionBenefitList;
							book.setPriceBaht(bahtPrice);
							book.setCoverPrice(bookCoverPrice);
							book.setPriceDollar(dollarPrice);
							book.setRating(bookRatings);
							book.setRatingCount(ratingCount);
							book.thumbnailPath = thumbnailPath;
							book.setThumbnailEdition(thumbNailEdition);
							book.setSubsId(subs_id);
							book.setSubsName(subs_name);
							book.setHasSubsPackage(has_subs_package);
							book.setArticleCode(articleCode);
							book.setHasStruct(hasStruct);
							book.setFileType(fileType);
							book.setHallMovie(hallMovie);
							book.setHallAward(hallAward);
							book.setHallBestseller(hallBestseller);
							book.setT1cPrice(t1cPrice);

							// On the magazine_subs_issue page issues join the list; elsewhere they
							// are collected in magazineIssues.
							if (pageCache.equals("magazine_subs_issue")) {
								addBookToList(book);
							} else {
								magazineIssues.add(book);
							}

							final File thumbnailDownloadDir = new File(AppConfig.storeThumbnailDir + "small/");
							String downloadPath = AppConfig.storeThumbnailDir + "small/" + book.getFileName();

							if (!thumbnailDownloadDir.isDirectory()) {
								LogD("CheckStoreMainActivity", "hasDirCreated = " + thumbnailDownloadDir.mkdirs());
							}

							if (!book.hasLocalCopy(AppConfig.storeThumbnailDir + "small/")) {

								if (thumbnailPath != null && !thumbnailPath.equals("null") && !thumbnailPath.equals("")) {
									String thumbnailUrl = thumbnailPath + Book2.getScreenSize(this) + ".gif";
									LogD("Check", "thumbnail not found. get from link: " + thumbnailUrl);
									queueThumbnailDownload(bookId, thumbnailUrl, downloadPath);
								}
								else if (!thumbnailIdQueue.containsValue(bookId)) {
									// No path from server, the link is requested later
									thumbnailQueueCounter++;
									thumbnailIdQueue.put(new Integer(thumbnailQueueCounter), bookId);
									pendingThumbnailPaths.put(bookId, downloadPath);
								}
							}
						}

						new StringBuilder("bookList size = ").append(books.size());
						GlobalVariables.logTrace();

						// Only the magazine_subs_issue page redraws the list from this response.
						if (pageCache.equals("magazine_subs_issue")) {
							isLoading = false;
							removeLoadingCells();
							drawBooks();
							dismissLoadingDialog();
						}
						else if ("vbk".equals("nwe") && magazineIssues != null && magazineIssues.size() > 0 && tabSection.equals("newentry")) {
							StoreMagazineSubsIssuePanel newMagazinePanel = new StoreMagazineSubsIssuePanel(this, 0, 0, "magazine", "new", magazineIssues);
							newMagazinePanel.setOnItemClickListener(this);
							bannerContainer.addView(newMagazinePanel);

							if (!pageCache.equals("magazine_subs_issue") && bookArray.length() > 0)
								bannerContainer.addView(pageNameCell);
						}
					}
					catch (JSONException e) {
						if (pageCache.equals("magazine_subs_issue")) {
							isLoading = false;
							dismissLoadingDialog();
						}
						e.printStackTrace();
					}
				} else {
					GlobalVariables.logTrace();
					isLoading = false;
					removeLoadingCells();
					drawBooks();
					dismissLoadingDialog();
				}
			} else if (key.equals("userSearchBundleType")) {

				// Rebuilds GlobalVariables.libraryBooks from the bundle list keyed by bundle type,
				// replaces the selected bundle with its fresh copy, and queues theme images whose
				// local files are missing. GlobalVariables.currentBook must be set when this
				// response arrives.
				if (success) {
					try {
						JSONObject data = jsonObjRecv.getJSONObject("data");
						data.optInt("count");
						String serverDateTime = data.optString("server_datetime", null);

						if (GlobalVariables.libraryBooks == null)
							GlobalVariables.libraryBooks = new TreeMap<>();
						else
							GlobalVariables.libraryBooks.clear();

						JSONArray bundlesList = data.optJSONArray("bundle_type_list");

						for (int idx = 0; idx < bundlesList.length(); idx++) {
							JSONObject bundle = bundlesList.optJSONObject(idx);

							StoreBundle bundleForBookList = new StoreBundle(bundle, serverDateTime);
							GlobalVariables.libraryBooks.put(bundleForBookList.bundleType, bundleForBookList);

							if (GlobalVariables.currentBook.bundleType == bundleForBookList.bundleType) {
								GlobalVariables.currentBook = bundleForBookList;

								storeBundle = GlobalVariables.currentBook;
								new StringBuilder("userSearchBundleType currentStoreBundle ").append(GlobalVariables.currentBook);
								GlobalVariables.logInfo();
							}

							File themeDownloadDir = new File(AppConfig.storeAppThemeDir + bundleForBookList.bundleType + "/");

							if (!themeDownloadDir.isDirectory()) {
								themeDownloadDir.mkdirs();
							}

							new StringBuilder("store_logo_img '").append(bundleForBookList.getLogoImageUrl()).append("'");
							GlobalVariables.logWarning();

							// Background, logo and mini logo are each queued under a
							// downloadTheme/<type>:<name> key; the downloadTheme/ branch reacts to
							// the logo and background keys.
							if (bundleForBookList.getBackgroundImageUrl() != null && !new File(bundleForBookList.getBackgroundPath()).exists())
								addDownloadTask(new ThemeDownloadTask(bundleForBookList.bundleType, "downloadTheme/" + bundleForBookList.bundleType + ":store_background_img", bundleForBookList.getBackgroundPath(), bundleForBookList.getBackgroundImageUrl()));

							if (bundleForBookList.getLogoImageUrl() != null && !new File(bundleForBookList.getLogoPath()).exists())
								addDownloadTask(new ThemeDownloadTask(bundleForBookList.bundleType, "downloadTheme/" + bundleForBookList.bundleType + ":store_logo_img", bundleForBookList.getLogoPath(), bundleForBookList.getLogoImageUrl()));

							if (bundleForBookList.getMiniLogoImageUrl() != null && !new File(bundleForBookList.getMiniLogoPath()).exists())
								addDownloadTask(new ThemeDownloadTask(bundleForBookList.bundleType, "downloadTheme/" + bundleForBookList.bundleType + ":store_mini_logo_img", bundleForBookList.getMiniLogoPath(), bundleForBookList.getMiniLogoImageUrl()));
						}

						// Starts the first theme download; each completion starts the next one.
						downloadNextTheme();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (!success) { // Reset to empty list
					if (GlobalVariables.libraryBooks == null)
						GlobalVariables.libraryBooks = new TreeMap<>();
					else
						GlobalVariables.libraryBooks.clear();
				}
			}
		}

		// Every response not returned early above also reaches the superclass.
		super.getASKAsyncTaskFinishedResponseString(key, result);
	}

	/**
	 * Takes the thumbnail path of the last top-level entry with that id; books inside BookPack
	 * rows are not searched, so their path stays null.
	 */
	@Override
	public void getBookDetail(int bookId) {

		String thumbnailPath = null;
		GlobalVariables.logRequest();
		if (books != null)
			for (Book2 book : books) {
				thumbnailPath = book.bookId == bookId ? book.thumbnailPath : thumbnailPath;
			}

		getBookDetail(bookId, thumbnailPath);
	}

	/** Intent to view book details. */
	@Override
	public void getBookDetail(int bookId, String thumbnailPath) {

		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection. Cannot load website.");
			return;
		}

		// Only real book ids open the detail page; sentinel ids such as -1, -5 and -8 are ignored.
		if (bookId >= 0) {
			Intent intent = new Intent(getApplicationContext(), StoreBookDetailActivity.class);
			intent.putExtra("bookId", bookId);
			intent.putExtra("bookThumbnailPath", thumbnailPath);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Requests one page of a user list, with pageId as the list id; the key embeds pageName and
	 * then ':' with the page number.
	 */
	public final void requestItemsInList() {
		GlobalVariables.logRequest();

		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection. Cannot load website.");
			return;
		}

		if (!isLoading && currentPage < pageCount || pageCount <= 0) {
			lastRequestedPage = currentPage;
			int pageNo = lastRequestedPage + 1;

			JSONObject jsonObjSend = new JSONObject();
			try {
				jsonObjSend.put("list_id", pageId);
				jsonObjSend.put("page_no", pageNo);
				jsonObjSend.put("result_per_page", 80);

				jsonObjSend.toString(5);
				GlobalVariables.logData();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			if (currentPage == 0) {
				isLoading = true;
				showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
			}
			else
				isLoading = true;

			String endpoint = "userGetItemsInList";

			new HttpRequestTask(endpoint + "_" + pageName + ":" + pageNo, "MyBook", endpoint, jsonObjSend, this, false).execute(httpsApiUrl);
		}
	}

	/** Requests the thumbnail link of the first book waiting in the queue */
	public final void requestBookThumbnailLink() {
		// The head of the queue has the smallest counter and so is the oldest waiting id; it stays
		// queued until the success response removes it.
		if (!thumbnailIdQueue.isEmpty()) {
			int bookId = thumbnailIdQueue.get(thumbnailIdQueue.firstKey()).intValue();
			String size = Book2.getScreenSize(this);
			LogD("CheckStoreMainActivity", "getBookThumbnailLink bookid : " + bookId);

			JSONObject jsonObjSend = new JSONObject();
			try {
				jsonObjSend.put("size", size);
				jsonObjSend.put("book_id", bookId);

				jsonObjSend.toString(2);
				GlobalVariables.logData();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			// The response key is parsed back to the book id by its fixed prefix length.
			new HttpRequestTask("getBookThumbnailLink/" + bookId, "MyBook", "getBookThumbnailLink", jsonObjSend, this, false).execute(httpsApiUrl);
		}
	}

	/**
	 * Redraws the promotion list once a second. Any pending run is removed before posting, so
	 * repeated calls from touch and scroll events keep a single chain.
	 */
	protected final synchronized void startRefreshTimer() {
		GlobalVariables.logInfo();

		if (refreshHandler == null)
			refreshHandler = new Handler();

		if (refreshRunnable == null) {
			refreshRunnable = new Runnable() {

				@Override
				public final void run() {
					runOnUiThread(uiUpdater);

					GlobalVariables.logVerbose();

					// The runnable reposts itself after every run to keep the one-second cycle
					// going.
					refreshHandler.removeCallbacks(refreshRunnable);
					refreshHandler.postDelayed(this, 1000L);
				}
			};
		}
		else {
			refreshHandler.removeCallbacks(refreshRunnable);
		}

		refreshHandler.postDelayed(refreshRunnable, 1000L);
	}

	/**
	 * Removes the pending run; startRefreshTimer resumes the cycle.
	 */
	protected final void stopRefreshTimer() {
		GlobalVariables.logInfo();

		if (refreshHandler != null)
			refreshHandler.removeCallbacks(refreshRunnable);
	}

	/**
	 * Requests the banners for this page and bundle under the key getAdBanner/ followed by
	 * pageCache and pageId, such as getAdBanner/feature0. Offline it shows the banner retry text
	 * instead.
	 */
	protected final void requestBannerAds() {
		LogD("check", "connect to get bannerAd");

		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection. Cannot load website.");
			showBannerReload();
			dismissLoadingDialog();
			return;
		}

		JSONObject jsonObjSend = new JSONObject();
		try {
			jsonObjSend.put("app_id", AppConfig.appCode);
			jsonObjSend.put("app_type_id", AppConfig.storeType);
			jsonObjSend.put("app_platform", "AND");
			jsonObjSend.put("app_page", pageCache);
			jsonObjSend.put("page_id", pageId);

			String appVersion;
			try {
				appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e2) {
				e2.printStackTrace();
				appVersion = "";
			}

			jsonObjSend.put("app_ver", appVersion);

			if (storeBundle != null)
				jsonObjSend.put("bundle_type", storeBundle.bundleType);

			jsonObjSend.toString(4);
			GlobalVariables.logData();
		} catch (JSONException e) {
			// A JSON failure sends the request with no body.
			jsonObjSend = null;
			e.printStackTrace();
		}

		new HttpRequestTask("getAdBanner/" + pageCache + pageId, "Store", "getAdBanner", jsonObjSend, this, false).execute(httpsApiUrl);
	}

	/**
	 * Builds the banner pager from bannerAdItems: doInBackground creates the banner directory,
	 * then onPostExecute on the UI thread maps each banner to a local file and installs the
	 * adapter, indicator and auto-advance handler.
	 */
	public final void setupBannerPager() {

		if (bannerAdItems != null) {

			final File thumbnailDownloadDir = new File(AppConfig.bannerAdDir);

			new AsyncTask() {

				@Override
				protected void onPostExecute(Object result) {

					bannerPathRes = new ArrayList<String>();
					bannerItems = new ArrayList<ActionItem>();
					bannerPaths = new HashMap<String, String>();

					for (int b = 0; b < bannerAdItems.size(); b++) {

						String[] bannerPathArray = bannerAdItems.get(b).path.split("/");
						// The local file name is the last segment of the banner path plus meb, so
						// a/b/top.jpg becomes bannerAdDir + top.jpgmeb.
						String fileFullPath = AppConfig.bannerAdDir + bannerPathArray[bannerPathArray.length - 1] + "meb";

						if (!new File(fileFullPath).exists()) {
							int sdkVersion = Build.VERSION.SDK_INT;
						}

						bannerPathRes.add(fileFullPath);
						bannerItems.add(bannerAdItems.get(b));
					}

					new StringBuilder("Count of pageradapter another :: ").append(bannerPathRes.size()).append(" BannerList = ")
							.append(bannerAdItems.size());
					GlobalVariables.logInfo();

					if (bannerPathRes.size() == bannerAdItems.size()) {

						// The endless pager needs at least 4 pages, so few banners are repeated
						if (bannerPathRes.size() < 4) {
							// One banner is repeated five times; two banners are appended twice
							// more, giving 6 pages; three are appended once more, also giving 6.
							if (bannerPathRes.size() == 1) {
								bannerPathRes.clear();
								bannerItems.clear();

								for (int h = 0; h < 5; h++) {
									String[] bannerNameArray = bannerAdItems.get(0).path.split("/");
									String fileNameWithExt = AppConfig.bannerAdDir + bannerNameArray[bannerNameArray.length - 1] + "meb";

									new StringBuilder("added banner ").append(bannerAdItems.get(0).name)
											.append(" to bannerUpdatelist at position ").append(h)
											.append(" BannerPathRes = ").append(bannerPathRes.size());
									GlobalVariables.logInfo();

									bannerItems.add(bannerAdItems.get(0));
									bannerPathRes.add(fileNameWithExt);
								}
							}
							else if (bannerPathRes.size() == 2) {
								for (int h = 0; h < 2; h++) {
									for (int bAd = 0; bAd < 2; bAd++) {
										String[] bannerNameArray = bannerAdItems.get(bAd).path.split("/");
										String fileNameWithExt = AppConfig.bannerAdDir + bannerNameArray[bannerNameArray.length - 1] + "meb";

										bannerItems.add(bannerAdItems.get(bAd));
										bannerPathRes.add(fileNameWithExt);
									}
								}
							}
							else if (bannerPathRes.size() == 3) {
								for (int h = 0; h < 3; h++) {
									String[] bannerNameArray = bannerAdItems.get(h).path.split("/");
									String fileNameWithExt = AppConfig.bannerAdDir + bannerNameArray[bannerNameArray.length - 1] + "meb";

									bannerItems.add(bannerAdItems.get(h));
									bannerPathRes.add(fileNameWithExt);
								}
							}
						}

						new StringBuilder("Banner List Value = ").append(bannerAdItems);
						GlobalVariables.logInfo();
						// A fresh adapter replaces any earlier one; an offscreen limit of 1 keeps
						// one page on each side.
						bannerAdapter = new BannerPagerAdapter(getSupportFragmentManager());

						bannerPager.setAdapter(bannerAdapter);
						bannerPager.setOffscreenPageLimit(1);

						bannerIndicator.setViewPager(bannerPager);

						// The handler auto-advances the pager and hears page changes through the
						// indicator; onPause and onResume stop and restart it.
						bannerHandler = new BannerHandler(bannerPager);
						bannerIndicator.setOnPageChangeListener(bannerHandler);

						bannerHandler.start();

						// Returning false leaves touch handling to the pager itself.
						bannerPager.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public final boolean onTouch(View v, MotionEvent event) {
								return false;
							}
						});
					}
				}

				@Override
				protected Object doInBackground(Object[] params) {
					if (!thumbnailDownloadDir.isDirectory()) {
						Boolean hasDirCreated = thumbnailDownloadDir.mkdirs();
						LogD("CheckStoreMainActivity", "hasDirCreated = " + hasDirCreated);
					}
					return null;
				}
			}.execute();
		}
	}

	/** Takes over the globally selected bundle, reloads the books when it changed */
	public final boolean updateBundleSelection() {

		// Returns true only when a different bundle type was selected, after reloadBooks has run.
		// The same object leaves everything as it is; a different object of the same type, such as
		// the fresh copy from userSearchBundleType, is adopted without a reload.
		boolean result = false;
		if (GlobalVariables.currentBook == null) {
			storeBundle = null;
		}
		else if (storeBundle == null && GlobalVariables.currentBook != null) {
			storeBundle = GlobalVariables.currentBook;
		}
		else if (storeBundle != GlobalVariables.currentBook) {
			if (storeBundle.bundleType != GlobalVariables.currentBook.bundleType)
				result = true;
			storeBundle = GlobalVariables.currentBook;
			if (result)
				reloadBooks();
		}
		return result;
	}

	public final FadeableBannerView getBannerView() {
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		GlobalVariables.logInfo();
		// The category picker returned OK: only a redraw here. onResume runs next and reloads when
		// the selected category differs from pageId.
		if (requestCode == FILTER_REQ_STORE_CATEGORY && resultCode == RESULT_OK) {
			GlobalVariables.logInfo();

			runOnUiThread(uiUpdater);
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!"NIP".equals(AppConfig.vendorCode))
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		GlobalVariables.logWarning();

		if (GlobalVariables.userProfile == null) {
			LogD("CheckStoreMainActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile((Context) this);
		}

		getWindowManager().getDefaultDisplay().getWidth();

		// StoreBookMagazineMainActivity extends this class but skips the whole setup below, so
		// fields such as bookListView, pageCache and the thumbnail queues stay unset for it.
		if (getClass() == StoreBookMagazineMainActivity.class) {
			GlobalVariables.logData();
		} else {

			primaryTypeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
			secondaryTypeface = Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);

			// Tablets are capped at 0.8. With density 2.0 and a width scale of 1.0, scale is 2.0
			// on a phone, and a text size of 16 * scale / density comes out as 16.
			float maxScale = GlobalVariables.isTablet(this) ? 0.8F : 1.0F;

			density = GlobalVariables.dpToPx(1.0F, this);
			scale = maxScale * (FontUtil.getWidthScale(1.0F, this) * density);
			titleTextScale = FontUtil.getSmallDensityScale(1, this) * scale;
			textScale = FontUtil.getDensityScale(1, this) * scale;

			Typeface regularFont = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
			Typeface boldFont = Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);

			if (GlobalVariables.isTablet(this))
				setContentView(R.layout.storebooklayouttablet);
			else
				setContentView(R.layout.storebooklayout);

			bannerContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.banner_viewpagerlayout, null, false);
			bannerReloadText = (TextView) bannerContainer.findViewById(R.id.bannerReloadTextView);
			if (bannerReloadText != null) {
				bannerReloadText.setTextSize(16.0F * scale / density);
				bannerReloadText.setTextColor(Color.BLACK);
				bannerReloadText.setTypeface(regularFont);
				// Banner height follows the shorter screen side: vendor NIP uses 178/577, so 1080
				// pixels give 333; others use the banner fragment's actual height to width ratio.
				if ("NIP".equals(AppConfig.vendorCode))
					bannerReloadText.getLayoutParams().height = (int) (GlobalVariables.getMinScreenPixels((Activity) this) * 178.0F / 577.0F + scale * 0.0F);
				else
					bannerReloadText.getLayoutParams().height = (int) (GlobalVariables.getMinScreenPixels((Activity) this)
							* ImageBannerFragment.BANNER_ACTUAL_HEIGHT / ImageBannerFragment.BANNER_ACTUAL_WIDTH + scale * 0.0F);
				bannerReloadText.setVisibility(View.GONE);

				if (GlobalVariables.getEffectiveLanguageMode() == 0)
					bannerReloadText.setText("No internet connection. Cannot load website.\n\n\u0e41\u0e15\u0e30\u0e17\u0e35\u0e48\u0e19\u0e35\u0e48\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48");
				else
					bannerReloadText.setText("No internet connection. Cannot load website.\n\nTouch to retry");

				bannerReloadText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						requestBannerAds();
					}
				});
			}

			// Display options for the banner images
			DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
			// Banners are cleared before loading, cached on disk, scaled down by an integer
			// factor, decoded as RGB_565 and rotated by their EXIF data.
			optionsBuilder.resetViewBeforeLoading(true);
			optionsBuilder.cacheOnDisk(true);
			optionsBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
			Bitmap.Config config = Bitmap.Config.RGB_565;
			if (config == null)
				throw new IllegalArgumentException("bitmapConfig can't be null");
			optionsBuilder.bitmapConfig(config);
			optionsBuilder.considerExifParams(true);

			bannerImageOptions = optionsBuilder.build();

			bookListView = (ListView) findViewById(R.id.bookStoreListView);

			// Before API 11 the list's cache color hint, scrolling cache and dividers are switched
			// off.
			if (Build.VERSION.SDK_INT < 11) {
				bookListView.setCacheColorHint(0);
				bookListView.setScrollingCacheEnabled(false);
				bookListView.setDividerHeight(0);
			}

			bookListView.setBackgroundResource(R.drawable.list_selector_normal);
			bookListView.setOnScrollListener(this);

			mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

			noBookText = (TextView) findViewById(R.id.storeNoBookTextView);
			noBookText.setTextSize(16.0F * scale / density);
			noBookText.setTextColor(Color.BLACK);
			noBookText.setTypeface(regularFont);

			LogD("CheckStoreMainActivity", "before get extra");
			// These extras set the page kind, id, tab and name that every request builder reads.
			pageId = getIntent().getIntExtra("pageId", 0);
			pageCache = getIntent().getStringExtra("pageCache");

			new StringBuilder("GetMagazineSubsIssue pageCache :: ").append(pageCache);
			GlobalVariables.logInfo();

			tabSection = getIntent().getStringExtra("tabSection");
			pageName = getIntent().getStringExtra("pageName");
			if (getIntent().hasExtra("genre_filter"))
				getIntent().getStringExtra("genre_filter");
			// Identifies this instance to the adapter.
			sessionTag = "" + hashCode();

			// A selected bundle replaces the banner header with a bundle header: a hidden bundle
			// button, the logo image, the background and a page name cell.
			if (GlobalVariables.currentBook != null) {

				updateBundleSelection();

				headerLayout = new LinearLayout(this);
				headerLayout.setOrientation(LinearLayout.VERTICAL);
				headerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

				bundleButton = new Button(this);

				new StringBuilder("bundle name '").append(storeBundle.typeName).append("'");
				GlobalVariables.logDebug();

				bundleButton.setText(storeBundle.typeName);
				if (Build.VERSION.SDK_INT >= 11) {
					bundleButton.setTextColor(getResources().getColor(R.color.storeheadertextcolor));
				}

				if (GlobalVariables.isTablet(this)) {
					bundleButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
					bundleButton.setLayoutParams(new LinearLayout.LayoutParams((int) GlobalVariables.dpToPx(165.0F, this), (int) GlobalVariables.dpToPx(48.0F, this)));
				} else {
					bundleButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
					bundleButton.setLayoutParams(new LinearLayout.LayoutParams((int) GlobalVariables.dpToPx(120.0F, this), (int) GlobalVariables.dpToPx(35.0F, this)));
				}

				bundleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSelectBundleDialog(StoreMainActivity.this);
					}
				});

				// Added before drawBooks sets the adapter; before API 19 ListView accepts header
				// views only before setAdapter.
				bookListView.addHeaderView(headerLayout);
				applyHeaderBackground();
				showHeaderImage();

				bundleButton.setVisibility(View.GONE);

				pageNameCell = getLayoutInflater().inflate(R.layout.storebookcellpagenamelayout, null, false);
				headerLayout.addView(pageNameCell);
				pageNameCell.setVisibility(View.GONE);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pageNameCell.getLayoutParams();
				params.width = LinearLayout.LayoutParams.MATCH_PARENT;
				pageNameCell.setLayoutParams(params);

				categoryFilterButton = (LinearLayout) pageNameCell.findViewById(R.id.pageNameCategoryFilterButton);
				categoryFilterIcon = (ImageView) pageNameCell.findViewById(R.id.pageNameCategoryFilterIcon);
				categoryFilterLabel = (TextView) pageNameCell.findViewById(R.id.pageNameCategoryFilterLabel);
				pageNameText = (TextView) pageNameCell.findViewById(R.id.pageNameTextView);

				if (tabSection.equals("feature")) {
					pageNameText.setText("New Entries in All Categories");
				} else if (tabSection.equals("pop")) {
					if (GlobalVariables.getEffectiveLanguageMode() == 0)
						pageNameText.setText("\u0e2e\u0e34\u0e15\u0e42\u0e04\u0e15\u0e23\u0e43\u0e19 All Categories");
					else
						pageNameText.setText("Top Hits in All Categories");
				}

				if (!"ONE".equals(AppConfig.appCode)) {
					pageNameCell.setBackgroundColor(Color.TRANSPARENT);
					pageNameText.setTypeface(regularFont);
					pageNameText.setTextColor(Color.BLACK);
				}

				if (AppConfig.isOneLegacy) {
					pageNameText.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
					pageNameText.setPadding(0, 0, 0, 0);
					((LinearLayout.LayoutParams) categoryFilterButton.getLayoutParams()).setMargins(0, 0, (int) (5.0F * scale), 0);
					params.setMargins((int) (10.0F * scale), 0, (int) (10.0F * scale), 0);
				}
			}
			else if (!pageCache.equals("list") && !pageCache.equals("back_issue_magazine") && !pageCache.equals("genre_tag")
					&& !pageCache.equals("magazine_subs_issue") && !pageCache.equals("series_back_issue")) {

				if (pageCache.equals("promotion")) {
					// Promotion pages have no banner; their rows are redrawn every second while
					// idle.
					startRefreshTimer();

					// Pause the refresh while the list is touched
					bookListView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public final boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN)
								stopRefreshTimer();
							else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
								startRefreshTimer();

							return false;
						}
					});
				}
				else {
					// The banner container becomes a non-selectable list header with null data,
					// which the row click handler ignores.
					if (!"stp".equals("nwe"))
						bookListView.addHeaderView(bannerContainer, null, false);

					bannerPager = (EndlessViewPager) bannerContainer.findViewById(R.id.bannerView_pager);

					if ("NIP".equals(AppConfig.vendorCode))
						bannerPager.getLayoutParams().height = (int) (GlobalVariables.getMinScreenPixels((Activity) this) * 178.0F / 577.0F + scale * 0.0F);
					else
						bannerPager.getLayoutParams().height = (int) (GlobalVariables.getMinScreenPixels((Activity) this)
								* ImageBannerFragment.BANNER_ACTUAL_HEIGHT / ImageBannerFragment.BANNER_ACTUAL_WIDTH + scale * 0.0F);

					GlobalVariables.logInfo();

					bannerPager.setVisibility(View.VISIBLE);

					bannerIndicator = (EndlessCirclePageIndicator) bannerContainer.findViewById(R.id.bannerCirclePageIndicator);
					bannerIndicator.setVisibility(View.VISIBLE);

					LinearLayout.LayoutParams bannerIndicatorLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					bannerIndicator.setLayoutParams(bannerIndicatorLayoutParams);
					bannerIndicator.getLayoutParams().height = (int) (5.0F * scale);
					bannerIndicator.setVisibility(View.GONE);

					// Only vendor codes ASK, CUB and BS7 get the related-books cell and a page
					// name cell inside the banner header.
					if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {

						relatedCell = getLayoutInflater().inflate(R.layout.storebookcellrelatedlayout, null, false);
						bannerContainer.addView(relatedCell);
						relatedCell.setVisibility(View.GONE);

						LinearLayout.LayoutParams relatedCellParams = (LinearLayout.LayoutParams) relatedCell.getLayoutParams();
						relatedCellParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
						relatedCell.setLayoutParams(relatedCellParams);

						relatedGallery = (CircularGallery) relatedCell.findViewById(R.id.cellRelateGallery);

						relatedTitle = (TextView) relatedCell.findViewById(R.id.relatedBookTextView);
						if (GlobalVariables.getEffectiveLanguageMode() == 0)
							relatedTitle.setText("\u0e40\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e17\u0e35\u0e48\u0e04\u0e38\u0e13\u0e19\u0e48\u0e32\u0e08\u0e30\u0e0a\u0e2d\u0e1a");
						relatedTitle.setVisibility(View.GONE);

						relatedContainer = (LinearLayout) relatedCell.findViewById(R.id.cellRelateGalleryContainer);
						relatedContainer.setBackgroundColor(0xDDFFFFFF);

						relatedPageName = (TextView) relatedCell.findViewById(R.id.relatedBookPageNameTextView);
						relatedPageName.getLayoutParams().height = (int) (36.0F * scale);
						relatedPageName.setTextSize(26.0F * textScale);
						relatedPageName.setTypeface(boldFont);

						pageNameCell = getLayoutInflater().inflate(R.layout.storebookcellpagenamelayout, null, false);
						pageNameCell.getLayoutParams();
						if (!"vbk".equals("nwe"))
							bannerContainer.addView(pageNameCell);

						pageNameCell.setVisibility(View.GONE);

						categoryFilterButton = (LinearLayout) pageNameCell.findViewById(R.id.pageNameCategoryFilterButton);
						categoryFilterIcon = (ImageView) pageNameCell.findViewById(R.id.pageNameCategoryFilterIcon);
						categoryFilterLabel = (TextView) pageNameCell.findViewById(R.id.pageNameCategoryFilterLabel);
						pageNameText = (TextView) pageNameCell.findViewById(R.id.pageNameTextView);

						if (AppConfig.isOneLegacy) {
							relatedContainer.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
							pageNameText.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
							relatedTitle.setPadding(0, 0, 0, 0);
							pageNameText.setPadding(0, 0, 0, 0);
							((LinearLayout.LayoutParams) categoryFilterButton.getLayoutParams()).setMargins(0, 0, (int) (5.0F * scale), 0);
							((LinearLayout.LayoutParams) relatedTitle.getLayoutParams()).setMargins((int) (10.0F * scale), 0, (int) (10.0F * scale), 0);
						}
					}

					// Request banner ads
					requestBannerAds();
				}
			}
			else {
				GlobalVariables.logInfo();
			}

			// Lists and thumbnail queues are created here for every set-up page, and the response
			// handlers rely on them existing.
			if (books == null)
				books = new ArrayList<Book2>();

			if (magazineIssues == null)
				magazineIssues = new ArrayList<Book2>();

			thumbnailIdQueue = new TreeMap<Integer, Integer>();
			pendingThumbnailPaths = new HashMap<Integer, String>();

			GlobalVariables.logTrace();
			// sectionTitle is built before any response can need it for the not-found message.
			updatePageTitle();

			// Related books gallery on the feature page
			if (!AppConfig.storeFeatures.contains("publisher") && !AppConfig.storeFeatures.contains("singletab") && "Feature".equals(pageName)
					&& !"buffetstorefeature".equals(pageCache) && !"NIP".equals(AppConfig.vendorCode)) {
				// Related books appear only on the Feature page, outside publisher and singletab
				// stores, buffet feature pages and vendor NIP; both score maps must exist before
				// initRelatedBooks runs.
				relatedScores = new TreeMap<Integer, Double>();
				relatedSortedScores = new TreeMap<Integer, Double>();
				initRelatedBooks();
				// relatedCell is inflated only for the ASK, CUB and BS7 vendor codes, and never
				// with a bundle selected, so it may be null here.
				if (relatedCell != null && !AppConfig.isOneLegacy)
					relatedCell.setVisibility(View.VISIBLE);
				else if (relatedCell != null)
					relatedCell.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Stops the banner auto-advance and, on promotion pages, the redraw timer while the
		// activity is hidden.
		isPaused = true;
		super.onPause();

		if (bannerHandler != null)
			bannerHandler.stop();

		if (pageCache.equals("promotion"))
			stopRefreshTimer();
	}

	@Override
	protected void onRestart() {
		GlobalVariables.logWarning();
		super.onRestart();
	}

	@Override
	public void onResume() {
		GlobalVariables.logWarning();
		isPaused = false;
		super.onResume();

		updatePageTitle();

		new StringBuilder("Book Fragment PageAdapter value :: ").append(bannerAdapter);
		GlobalVariables.logInfo();

		if (bannerAdapter != null) {
			GlobalVariables.logInfo();
		}

		if (bannerHandler != null)
			bannerHandler.start();

		if (pageCache.equals("promotion"))
			startRefreshTimer();

		if (getClass() != StoreBookMagazineMainActivity.class) {
			new StringBuilder("pageCache = ").append(pageCache).append(" currentPageId = ").append(pageId).append(" category_id = ")
					.append(GlobalVariables.getSelectedCategory().getId());
			GlobalVariables.logTrace();

			// Category-dependent pages reload when the selected category or its group flag differs
			// from what the list was loaded with. Otherwise a page that has not loaded anything
			// yet, as on the first resume or after an offline start, loads now, and any other page
			// just redraws.
			if ((pageCache.contains("feature") && tabSection.contains("newentry") || pageCache.contains("bestseller"))
					&& (pageId != GlobalVariables.getSelectedCategory().getId() || isGroupCategory != GlobalVariables.getSelectedCategory().isGroup().booleanValue())) {
				GlobalVariables.logTrace();
				reloadBooks();
			} else if (lastRequestedPage == 0 && pageCount == 0) {
				GlobalVariables.logTrace();
				reloadBooks();
			} else {
				runOnUiThread(uiUpdater);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		int defaultView = 1;
		new StringBuilder("onScroll firstVisibleItem:").append(firstVisibleItem).append(", visibleItemCount:").append(visibleItemCount)
				.append(", totalItemCount").append(totalItemCount).append(", pageCount").append(pageCount).append(", currentPageTab")
				.append(currentPage);
		GlobalVariables.logRequest();

		// More books load when the last visible row reaches the end, the list holds more rows than
		// its headers (3 on the Feature page, else 1), more pages remain, and the class is exactly
		// StoreMainActivity. With first 10, visible 8 and total 18 it loads; isLoading is checked
		// inside the request builders.
		boolean load = firstVisibleItem + visibleItemCount >= totalItemCount;
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;

		if (pageName != null && "Feature".equals(pageName))
			defaultView = 3;

		if (load && totalItemCount > defaultView && currentPage < pageCount && getClass() == StoreMainActivity.class) {
			new StringBuilder("onScroll = Loadmore totalItemCount ").append(totalItemCount).append(", default_view ").append(defaultView);
			GlobalVariables.logData();

			GlobalVariables.logInfo();
			// Get more books
			connectToGetCacheBooks();
		}

		if (!GlobalVariables.isStoreAsList())
			GlobalVariables.updateListLayout();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// On promotion pages the redraw timer runs only while the list is idle and stops once
		// scrolling starts.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			int height = getWindowManager().getDefaultDisplay().getHeight();
			int width = getWindowManager().getDefaultDisplay().getWidth();
			int listHeight = bookListView.getLayoutParams().height;
			int position = bookListView.pointToPosition(height - listHeight, width / 2);
			LogD("Check", "first index:" + (bookListView.getFirstVisiblePosition() - position));

			if (pageCache.equals("promotion"))
				startRefreshTimer();
		}
		else if (pageCache.equals("promotion"))
			stopRefreshTimer();
	}

	@Override
	protected void onStart() {
		GlobalVariables.logWarning();
		super.onStart();
	}

	@Override
	protected void onStop() {
		GlobalVariables.logWarning();
		super.onStop();
	}

	/**
	 * Serves one ImageBannerFragment per bannerItems entry, reading the item and its local path at
	 * the same index from the outer activity.
	 */
	public final class BannerPagerAdapter extends FragmentStatePagerAdapter {
		private StoreMainActivity owner;

		public BannerPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
			owner = StoreMainActivity.this;
		}

		@Override
		public final Fragment getItem(int position) {
			new StringBuilder("Book ").append(position).append(" Fragment :: ").append(owner.bannerItems.get(position).name);
			GlobalVariables.logInfo();
			return ImageBannerFragment.newInstance(owner.bannerItems.get(position), owner.bannerPathRes.get(position), owner, owner.bannerPager, owner.bannerImageOptions);
		}

		@Override
		public final int getCount() {
			return owner.bannerItems.size();
		}

		@Override
		public final int getItemPosition(Object object) {
			// -1 is PagerAdapter.POSITION_UNCHANGED, so existing fragments keep their positions
			// when the adapter is notified.
			return -1;
		}
	}

	/**
	 * Theme image download waiting in downloadQueue; requestKey is both its queue key and the key
	 * its download completion reports.
	 */
	final class ThemeDownloadTask {
		int bundleId = 0;
		String requestKey;
		String localPath;
		String url;

		public ThemeDownloadTask(int bundleId, String requestKey, String localPath, String url) {
			this.bundleId = bundleId;
			this.requestKey = requestKey;
			this.localPath = localPath;
			this.url = url;
		}
	}

	/**
	 * Lets the static requestBuyBookViaT1C reach the inherited purchase request through an
	 * activity instance.
	 */
	private void requestBuyBookViaT1CFromParent(ArrayList<Book2> list) {
		super.connectToRequestBuyBookAndSubscriptionViaT1C(list);
	}
}
