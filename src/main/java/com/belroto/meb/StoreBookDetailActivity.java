package com.belroto.meb;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import com.belroto.meb.view.CircularGallery;
import com.belroto.meb.view.FlowLayout;
import com.belroto.meb.view.HorizontalListView;
import com.belroto.meb.view.ScrollViewListener;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.AnalyticsSession;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.FileDownloadTask;
import unnamed.HttpRequestTask;
import unnamed.ItemInfo;
import unnamed.Promotion;
import unnamed.PromotionBenefit;
import unnamed.PromotionAdapter;
import unnamed.StoreBundle;
import unnamed.StoreCommentAdapter;
import unnamed.SubscribePackage;
import unnamed.TagInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import java.util.StringTokenizer;
import unnamed.SubscribePackageAdapter;
import unnamed.UserAccount;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import org.json.JSONArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityCompat21;
import android.util.TypedValue;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import com.belroto.meb.view.BottomDetectedScrollView;
import unnamed.FontUtil;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import java.text.DecimalFormat;
import unnamed.Theme;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import unnamed.ServerCheckTask;
import unnamed.StoreItem;
import android.util.Log;
import com.twmacinta.util.MD5;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import unnamed.Crypto;
import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Base64;
import com.belroto.meb.facebook.FacebookManager;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Date;
import unnamed.FollowItem;
import unnamed.ItemStateCache;
import unnamed.ItemComparator;
import unnamed.ItemCache;
import unnamed.ActionRecord;
import unnamed.AnalyticsReporter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View.OnClickListener;
import unnamed.AnalyticsTracker;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import unnamed.StoreBundleItem;

public class StoreBookDetailActivity extends ASKActivity implements ScrollViewListener{
    /**
     * Endpoint for almost every request this screen sends, including login, purchases, borrowing,
     * reviews, follows and the wish list. The string is joined once when the class loads, so a
     * later change to AppConfig.serverHost reaches neither this constant nor httpApiUrl.
     */
    static final String secureApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
    /**
     * Plain-http form of the same endpoint. In this class only the batched related-thumbnail
     * lookup in loadThumbnails and the subscription lookup in requestSample send to it; everything
     * else uses secureApiUrl.
     */
    static final String httpApiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	/**
	 * Time units in milliseconds, each built from the one above: secondMillis is 1,000,
	 * minuteMillis 60,000 and hourMillis 3,600,000. Static initializers run in textual order, so
	 * each line can read the value set on the line before it.
	 */
	private static long secondMillis = 1000L;
	private static long minuteMillis = StoreBookDetailActivity.secondMillis * 60L;
	private static long hourMillis = StoreBookDetailActivity.minuteMillis * 60L;
	Dialog alertDialog;
    Dialog packageDialog;
    String promoCode;
    public ListView commentListView;
	TextView countdownLabel;
    /**
     * Promotion parsed from the last detail reply, or null before that reply or when it had none.
     * Once the ticker runs, dateChangeTask reads its remaining time every second, and
     * bindBookDetails checks it for a limited-time benefit when it labels a free buy button with
     * an asterisk.
     */
    Promotion promotion;
	private AnalyticsSession analyticsSession;
    private Uri shareUri;
	private Uri coverUri;
	private Book2 bookItem;
    /**
     * Set from article_code only for the NIP vendor. addBookToCart and addToCart copy it onto the
     * cart book for NIP, and createPurchaseDialog puts it on the prepended single-book row.
     */
    private String articleCode;
    /**
     * NIP-only ISBN. An empty or "null" value from the server is replaced by "-" before
     * bindBookDetails shows it after "ISBN : ".
     */
    private String isbn;
	private String shareTitle;
  private int pageCount;
    private ImageView coverImage;
    private Button backButton;
    private LinearLayout headerPanel;
    private ImageView headerImage;
    private ImageView adultIcon;
	private TextView titleText;
    private TextView authorView;
    private TextView secondaryAuthorView;
    private TextView publisherTextView;
    private TextView categoryTextView;
	private TextView fileTypeText;
	private TextView fileSizeText;
    private TextView isbnValue;
    private ImageView ratingBarImage;
    private ProgressBar loadingBar;
	private LinearLayout priceLayout;
    private TextView priceBahtLabel;
    private TextView priceBaht;
	private TextView priceBahtMonthLabel;
	private TextView priceBahtMonth;
	private TextView coverPriceView;
    private TextView discountPercentView;
    private TextView youSaveLabel;
    private TextView saveLabelView;
    private TextView availableBorrowView;
    private TextView borrowNowTextView;
    /**
     * Borrow figures from the detail reply, shown only in library builds. borrowAvailable is the
     * quota minus the current borrows, for example a quota of 5 with 3 out gives 2, and
     * bindBookDetails offers a direct borrow while it is above zero and a queue otherwise.
     */
    private int borrowCurrentAmount;
    private int borrowAvailable;
	private double tax;
    private int borrowQueueCount;
	private double t1cRate;
    /**
     * Point price of the book, 0 until set. The redeem button only gets its label, listener and
     * visibility when this is non-zero, and createPurchaseDialog copies it onto the single-book
     * row as that row's point price.
     */
    private double t1cPrice;
	private Boolean checkBorrow;
  private String packageBookId;
	private int selectedPackageId;
  private String customerMobileId;
    /**
     * Subscription packages for this book, parsed by SubscribePackage.parsePackagesForBookId from
     * the detail or subscription reply. When that returns null the subscribe button is disabled
     * and no package dialog is built, so createPurchaseDialog and addToCart only index a non-null
     * array; addToCart takes its argument as an index here.
     */
    private SubscribePackage[] packages;
	private String fileTypeName;
	private String fileUrl;
	private int reviewPageCount;
	private int reviewCurrentPage;
	private int relatedPageCount;
    private LinearLayout bottomLayout;
    private ImageView mainLogoImage;
    private ImageView shelfBannerImage;
	private Dialog shareDialog;
    private LinearLayout containerLayout;
	private LinearLayout bookContainerLayout;
    private Button loadMoreButton;
    private TextView loadMoreLabel;
    private TextView relatedBookText;
    private TextView bookDetailText;
    private LinearLayout loadMoreLayout;
    private WebView descriptionWebView;
	private LinearLayout loadingLayout;
    private ProgressBar loadMoreProgress;
	private TextView reviewCountText;
	private Button writeReviewButton;
	private ImageView ratingImage;
    private LinearLayout autoRenewLayout;
	private Switch autoRenewSwitch;
	private TextView autoRenewLabel;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
	/**
	 * Adapter for the three follow rows, built by setupFollowList. The follow add and delete
	 * replies call refreshFollowState on it, so those replies assume the rows were already built.
	 */
	private BookOptionAdapter optionAdapter;
	private StoreCommentAdapter commentAdapter;
  private ArrayList<TagInfo> bookList;
	/**
	 * Reviews gathered across pages. The reply for page 1 clears it before adding; later pages
	 * append to it. onCreate creates it before calling requestReviewPage(1), so the first reply
	 * has a list to fill.
	 */
	private ArrayList<ItemInfo> reviews;
	/**
	 * Created on the first startTicker call and bound to the calling thread's looper. onResume
	 * restarts the ticker only when this is non-null, so the countdown resumes only for a screen
	 * that already showed a promotion.
	 */
	private Handler handler ;
    private TextView ratingCountText;
    private TextView pointText;
    private RelativeLayout discountLayout;
    private TextView discountPercentTextView;
    private TextView categoryLabel;
    private TextView descriptionTextView;
    private RatingBar ratingBar;
	private ImageView bundleIcon;
	private TextView relatedTitleText;
  private Button redeemButton;
    private Button sampleButton;
    private Button borrowButton;
    private Button subscribeButton;
    private Button addReviewButton;
	private CircularGallery bookGallery;

	private LinearLayout galleryContainer;
	private TextView galleryTitleText;
	private ListView optionListView;
    private Button actionButton;
    private ImageButton cartButton;
    private ImageButton searchButton;
	private Button shareButton; //which has borrow queue
    private LinearLayout buyLayout;
    private LinearLayout borrowLayout;
    private LinearLayout promotionContainer;
    Boolean hasCart;
	private Runnable updateRunnable;
	private Dialog progressDialog;
    /**
     * Bundle types from the detail reply's bundle_type_list, keyed by type and rebuilt on each
     * reply. bindBookDetails drops the paid buy label when the active bundle's type is a key here
     * with a non-null value.
     */
    private TreeMap<Integer, StoreBundle> bundleTypes;
  private FlowLayout genreLayout;
    private SharedPreferences prefs;
    /**
     * Book id that was asked for: the "bookId" intent extra, 0 when missing, or the digits after
     * "BookDetails_" in a VIEW link path. Detail, review, sample, borrow and queue requests send
     * it; compare loadedBookId, which the server returns.
     */
    int bookId;
	private String bookTitle;
	String authorName;
    String publisherName;
    int issueId;
    String categoryName;
    int categoryId;
    private int bookFileSize;
    private int bookEdition;
    private TextView coverPrice;
	int fileTypeId;
    /**
     * From the "promo_code_subscription" extra. With a promo code present, true makes the detail
     * reply show a free-subscribe button in place of buy, while false makes it take the promo sale
     * price from the intent instead.
     */
    boolean isPromoSubscription;
    private String description;
    Boolean isOwned;
	String bookFileType;
  private String loginUsername = null;
    private String loginPassword = null;
    int currentPage;
    /**
     * Purchase chosen before a login detour: -1 means the single book and 0 or more an index into
     * packages. The login result and the user-info reply read it to finish the cart add, and
     * addToCart sets it back to -1 once its dialog is shown.
     */
    int selectedPackageIndex;
    boolean hasSubsPackage;
    /**
     * Thumbnail edition from the detail reply's thumbnail_edition, default 1. It is part of the
     * large cover file name, so book 42 at edition 3 is "large/42_3.jpgmeb", and a new edition
     * means a new file rather than reuse of the old one.
     */
    int coverVersion;
	/**
	 * Ids shown in the related-book gallery, chosen by the detail reply from the package, series,
	 * back-issue or also-bought list, or null when none applies. relatedThumbnailPaths has one
	 * entry per index of this array.
	 */
	int[] bookIds;
	/**
	 * Local thumbnail file path for each entry of bookIds, at the same index. loadThumbnails fills
	 * it from cached files or an edition-1 guess, and the batch thumbnail reply replaces guesses
	 * with edition-specific names.
	 */
	String[] relatedThumbnailPaths;
    /**
     * True when alter_is_available is 1. For an mpub book it swaps in the alter file count and
     * size, and it makes bindBookDetails show "pdf, epub" and keep the page count.
     */
    private boolean alterAvailable;
  private boolean adultOnly;
    /**
     * Remaining subscription issues, set by the getMySubscriptionIssueLeft reply. A reply of zero
     * leaves the previous value.
     */
    int issuesLeft;
    /**
     * Scale factors set in onCreate. densityScale is pixels per dp; density also folds in
     * FontUtil's width scale and a 0.8 factor on tablets; buttonTextScale and textScale multiply
     * density by FontUtil's text factors. Sizes below are written as a base number times one of
     * these, for example 36 * density for a button height.
     */
    float densityScale;
    float density, buttonTextScale, textScale;
    /**
     * Half of the shorter screen side after a gutter, set in initViews. The cover column, the
     * buttons and the cover's scaled height are all derived from it.
     */
    private float screenWidth;
    /**
     * Width for full-width buttons, screenWidth minus 14 scaled units, set in initViews. With
     * screenWidth 322.5 and density 1.5 it is 301.5, which becomes 301 where it is cast for
     * layout.
     */
    private float buttonWidth;
  /**
   * Scroll-triggered review page loads in flight. onScrollChanged starts a new one only while this
   * is 0 or less, and a successful getBookReview reply sets it back to 0.
   */
  private int pendingLoads;
	int loadedCount;
    /**
     * Whether another review page may be fetched. requestReviewPage raises it, and the
     * getBookReview reply lowers it when page_count is not above the current page or the request
     * failed.
     */
    private boolean hasMorePages;
	private boolean fromReader;
	private boolean fromStore;
	private boolean needsRefresh;
	private Boolean needsAdapterInit;
	/**
	 * Set once the detail reply has been handled, even if parsing it threw part way. Most click
	 * listeners return early while it is false because they read fields that reply fills.
	 */
	boolean detailLoaded;
    /**
     * Wish list state for non-NIP builds, taken from GlobalVariables.bookCollection in onCreate.
     * The wish list button flips it and its label before the server answers.
     */
    private boolean inWishList;
	private boolean isLoading;
	private boolean fromNotification;
	/**
	 * Built in the constructor; the ticker runs it on the UI thread once a second to refresh
	 * countdownLabel.
	 */
	private Runnable dateChangeTask;
    String magazineName;
    public ListView contentListView;
    private AnalyticsSession apiClient;
    private Uri appUrl;
    private Book2 cartItem;
    private double rating;
    private int ratingCount;
    private double bookCoverPrice;
    private double dollarPrice;
    String appVersion;
    String author;
    int publisherId;
    /**
     * Id given back in the detail reply's book_id. Cart books, the wish list requests, the owned
     * and sample marks and the Restore check use it, while requests and cover file names mostly
     * use bookId.
     */
    int loadedBookId;
    /**
     * Sale price in baht from book_baht_price, or from the intent's "book_baht_price" extra under
     * a non-subscription promo code. Zero or less lets requestBookPurchase claim the book without
     * payment, and bindBookDetails shows a price only when it is non-zero.
     */
    double bahtPrice;
    String bookIdColumn;
    String pdfUrl;
    int screenHeight;
    /**
     * Set true by requestThumbnailLink; while it is true, further large-size link requests are
     * skipped.
     */
    private boolean isThumbnailLoading;
	private Button wishListButton;
	/**
	 * Self-reposting runnable created by startTicker; onPause removes it from the handler so the
	 * countdown stops while the screen is hidden.
	 */
	private Runnable refreshRunnable;
	/**
	 * Holds a thumbnail base URL: first the "bookThumbnailPath" extra, then book_thumbnail_path
	 * from the detail reply. The cover download appends "large.gif" to it.
	 */
	String bookDescription;
	/**
	 * Whether the book is structured, from has_struct equal to 1. Structured books skip the file
	 * type test in checkBookReadable, requestBookPurchase and the sample button, and
	 * bindBookDetails labels them interactive.
	 */
	Boolean hasStruct;
	/**
	 * Raw file_type from the detail reply, null until then. The readable checks call contentEquals
	 * with or on it, which throws on null, so those checks only run behind detailLoaded or after
	 * the reply.
	 */
	String fileType;
	/**
	 * True only when the gallery shows the also-bought list; loadThumbnails then keeps the gallery
	 * at its own width, capped at the screen, instead of shifting it left.
	 */
	private boolean customerAlsoBought;
    private Uri bookUri;
    private LinearLayout freePartLayout;
    private ImageView iconBannerImage;
    private ImageView theOneCardIcon;
    private TextView authorLabel;
    private TextView authorValue;
    private TextView publisherLabel;
    private TextView pageCountView;
    private TextView fileTypeView;
    private TextView fileSize;
    private String marketText;
    private LinearLayout theoneHeader;
    private LinearLayout theoneHeaderBarLeft;
    private Switch spoilerSwitch;
    private TextView spoilerDescription;
    private TextView buySeparator;
    private Button buyButton;
    int commentPage;
    int commentCount;
    private Uri imageUri;
    private int bookFileCount;
    private Boolean haveSample;
    private TextView borrowQueueTextView;
    int position;
    /**
     * From the "isBookDetailFromShelf" extra. When true, bindBookDetails disables buying and the
     * sample and shows the book as owned.
     */
    private boolean fromShelf;
	StoreItem storeItem;
	private Uri deepLinkUri;
	private Book2 cartBook;
	private Dialog bundleDialog;
	private StoreCommentAdapter reviewAdapter;
	Boolean isBundlePkg;
	private Dialog sharedDialog;
	int bookType; // THB - original price
	boolean isHardcopy;
	Boolean hasBundle;
	String bookMeta;
	int bookTabPos;
	/**
	 * Rows of the review list already measured by bindListView; the next call measures only rows
	 * from this index on. It is reset to 0 together with renderedListHeight when page 1 arrives or
	 * the spoiler switch changes.
	 */
	int measuredRowCount;
	/**
	 * Sum of the measured heights of the first measuredRowCount rows, with no dividers included.
	 */
	int renderedListHeight;
	/**
	 * Saved spoiler switch state, read from preferences in onCreate only when the key exists, and
	 * applied to the switch by refreshBookList.
	 */
	private boolean showSpoilers;

	private Uri pendingUri;
	private int magId;
	Boolean bookFlag;
	int bookCount;
	String bookName;
	int totalPage;
	int layoutType;

	/**
	 * Request code for the account creation screen. On RESULT_OK, onActivityResult stores the
	 * returned username and password and starts a relogin.
	 */
	private static final int REQUEST_CODE_CREATE_USER = 6114;
  /**
   * Package dialog with the prepended single-book row, built by the detail reply in legacy builds
   * for books with packages. The redeem button shows it for subscriptions instead of confirming a
   * single-book point purchase.
   */
  Dialog redeemDialog;
  private Uri appLink;
  private String bookRelated;
  private String youtubeUrl;
  String extraText;
  int selectedItem;
  int layoutHeight;
  /**
   * Set after the detail reply reports the view action, so it is reported at most once while the
   * screen is started; onStop sends its closing report and clears it.
   */
  private boolean appIndexed;
    /**
     * From the "subs_package_id" extra, 0 when absent.
     */
    int subsPackageId;

    /**
     * Built once when the class loads, so later changes to AppConfig.serverHost are not reflected
     * here.
     */
    static final String RELEASED_API_URL = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

    Boolean statusFlag;
    int selectedOption;
    int optionCount;

	/**
	 * Defaults that other methods read before the detail reply arrives: review paging starts at
	 * page 1 with nothing pending, every scale factor is 1, and the load-more guard is open. The
	 * constructor also builds dateChangeTask, which the ticker posts later.
	 */
	public StoreBookDetailActivity() {
		Boolean.valueOf(false);
		pageCount = 0;
		currentPage = 1;
		// -1 means no package was chosen, so a purchase finished after login adds the single book.
		selectedPackageIndex = -1;
		promoCode = null;
		hasSubsPackage = false;
		// Same default the detail reply uses when thumbnail_edition is missing, so cover file
		// names agree before and after it.
		coverVersion = 1;
		bookIds = null;
		relatedThumbnailPaths = null;
		alterAvailable = false;
		adultOnly = false;
		issuesLeft = 0;
		densityScale = 1.0F;
		density = 1.0F;
		buttonTextScale = 1.0F;
		textScale = 1.0F;
		screenWidth = 0.0F;
		buttonWidth = 0.0F;
		pendingLoads = 0;
		loadedCount = 0;
		// Starts true so a scroll to the bottom can fetch page 2 even before a review reply has
		// been handled.
		hasMorePages = true;
		Environment.getExternalStorageDirectory();
		fromReader = false;
		fromStore = false;
		needsRefresh = true;
		// True until the first refreshBookList creates the review adapter; later calls only notify
		// it.
		needsAdapterInit = true;
		// Read before the detail reply arrives (buy, sample and readable checks).
		hasCart = false;
		hasStruct = false;
		haveSample = false;
		detailLoaded = false;
		customerMobileId = null;
		t1cPrice = 0.0;
		pendingLoads = 0;
		inWishList = false;
		isLoading = false;
		fromNotification = false;
		// Captured so the runnable can reach the activity's fields.
		final StoreBookDetailActivity activity = this;
		// Updates the promotion countdown text on the UI thread
		dateChangeTask = new Runnable() {
			@Override
			public final void run() {
				// Both fields are read when the runnable runs, not when it is built.
				// countdownLabel (assigned in showPromotionBenefits) and promotion must be
				// non-null by then, or this throws.
				activity.LogD("Check", "UIThread: UIUpdater notify date change.");
				activity.countdownLabel.setText(activity.promotion.getTimeRemaining());
			}
		};
	}

	/**
	 * Asks how many issues of subscription subsId remain. The key carries the id, for example
	 * "getMySubscriptionIssueLeft/15", and the reply branch with that prefix stores issue_left in
	 * issuesLeft. A JSONException from put is only printed, and the request is still sent.
	 */
	private void requestSubscriptionIssueLeft(int subsId) {
		JSONObject jsonObj = new JSONObject();
		String token = GlobalVariables.userProfile.filePath;
		try {
			jsonObj.put("token", token);
			jsonObj.put("subs_id", subsId);
			LogD("StoreBookDetailActivity", "getMySubscriptionIssueLeft subs_id = " + subsId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new HttpRequestTask("getMySubscriptionIssueLeft/" + subsId, "MyBook", "getMySubscriptionIssueLeft", jsonObj, this,
				Boolean.valueOf(false)).execute(new String[]{secureApiUrl});
	}

	/**
	 * Asks the user to confirm a point purchase before anything is sent. points is cast to int for
	 * the message, so 149.9 shows as 149. The positive button hands id, flag and points to
	 * PointPurchaseConfirmClickListener; the callers here pass the book id with false, or a
	 * package id with true.
	 */
	static void confirmPointPurchase(StoreBookDetailActivity activity, int id, boolean flag, double points) {
		activity.showAlertDialog("Purchase Confirmation",
				"\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e01\u0e32\u0e23\u0e0b\u0e37\u0e49\u0e2d\u0e14\u0e49\u0e27\u0e22\u0e04\u0e30\u0e41\u0e19\u0e19\u0e2a\u0e30\u0e2a\u0e21 "
				+ (int) points + " point", "\u0e14\u0e33\u0e40\u0e19\u0e34\u0e19\u0e01\u0e32\u0e23\u0e15\u0e48\u0e2d",
				new PointPurchaseConfirmClickListener(activity, id, flag, points), null, null, "\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01",
				null);
	}

	/**
	 * Sends userDeleteFollowList for one followed author, publisher or category. The key carries
	 * type and id as JSON, for example userDeleteFollowList/{"type":"publisher","id":"12"}, and
	 * the reply branch parses the text after the slash to learn which FollowItem to drop, so the
	 * token never enters the key.
	 */
	static void removeFollow(StoreBookDetailActivity activity, String type, String id) {
		JSONObject jsonObj = new JSONObject();
		String token = GlobalVariables.userProfile.filePath;
		String cacheKey = "";
		try {
			jsonObj.put("type", type);
			jsonObj.put("id", id);
			// key is taken before the token is added
			cacheKey = "" + jsonObj;
			jsonObj.put("token", token);
			activity.LogD("StoreBookDetailActivity", "jsonObj for userDeleteFollowList = " + cacheKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new HttpRequestTask("userDeleteFollowList/" + cacheKey, "Store", "userDeleteFollowList", jsonObj, activity, Boolean.valueOf(false))
				.execute(new String[]{secureApiUrl});
	}

	/**
	 * Sends userAddFollowList. The key's JSON holds type, id and name because the reply branch
	 * rebuilds the FollowItem, name included, from that text; the request itself goes out with
	 * type, id and token only.
	 */
	static void addFollow(StoreBookDetailActivity activity, String type, String id, String name) {
		JSONObject jsonObj = new JSONObject();
		String token = GlobalVariables.userProfile.filePath;
		String cacheKey = "";
		try {
			jsonObj.put("type", type);
			jsonObj.put("id", id);
			jsonObj.put("name", name);
			// key includes the name, the request does not
			cacheKey = "" + jsonObj;
			jsonObj.remove("name");
			jsonObj.put("token", token);
			activity.LogD("StoreBookDetailActivity", "jsonObj for userAddFollowList = " + cacheKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new HttpRequestTask("userAddFollowList/" + cacheKey, "Store", "userAddFollowList", jsonObj, activity, Boolean.valueOf(false))
				.execute(new String[]{secureApiUrl});
	}

	/**
	 * Shows one section per kind of benefit the promotion has. A null promotion or an empty
	 * benefit list hides the whole container. A non-empty list with none of the four kinds leaves
	 * the container's visibility as it was. Sizes are in dp, scaled by density; text sizes are
	 * scaled by textScale.
	 */
	private void showPromotionBenefits(Promotion promotion) {
		// A null promotion short-circuits before its benefits list is read.
		if (promotion != null && promotion.benefits.size() != 0) {
			boolean hasDiscount;
			// Price and point discounts share one discount section; when both exist the price
			// benefit's numbers are the ones shown.
			if (!promotion.hasPriceBenefit() && !promotion.hasT1cBenefit()) {
				hasDiscount = false;
			} else {
				hasDiscount = true;
			}
			boolean hasFreeBook = promotion.hasFreeItemBenefit();
			boolean hasReward = promotion.hasRewardBenefit();
			boolean hasFreeRead = promotion.hasLimitedTimeBenefit();
			// Each of the four sections below is sized and shown on its own; the shared expiry
			// header and the one-second ticker are set up once when any of them applies.
			if (hasDiscount || hasFreeBook || hasReward || hasFreeRead) {
				((LinearLayout) findViewById(com.belroto.meb.R.id.promotionBenefitLayout))
						.setPadding((int) (15.0F * density), (int) (10.0F * density), (int) (15.0F * density), 0);
				// The header label is resized and restyled; its text comes from the layout.
				TextView expireLabel = (TextView) findViewById(com.belroto.meb.R.id.spacielDateExpire_label);
				expireLabel.getLayoutParams().height = (int) (35.0F * density);
				expireLabel.setTextColor(getResources().getColor(com.belroto.meb.R.color.app_theme_shelf_text_color));
				expireLabel.setTextSize(textScale * 35.0F);
				expireLabel.setTypeface(boldTypeface);
				// Assigned before the ticker starts because dateChangeTask writes to this label.
				countdownLabel = (TextView) findViewById(com.belroto.meb.R.id.dateCountdown);
				countdownLabel.getLayoutParams().height = (int) (35.0F * density);
				countdownLabel.setTextSize(textScale * 35.0F);
				countdownLabel.setTypeface(regularTypeface);
				startTicker();
				if (hasDiscount) {
					LinearLayout discountPart = (LinearLayout) findViewById(com.belroto.meb.R.id.promotionBenefitAll_DiscountPartContainer);
					discountPart.getLayoutParams().height = (int) (90.0F * density);
					((LinearLayout.LayoutParams) discountPart.getLayoutParams()).setMargins(0, 0, 0, (int) (10.0F * density));
					TextView discountLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_discountLabel);
					discountLabel.getLayoutParams().height = (int) (30.0F * density);
					discountLabel.setTextSize(35.0F * textScale);
					discountLabel.setTypeface(boldTypeface);
					TextView discountValue = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_discountValue);
					discountValue.getLayoutParams().height = (int) (70.0F * density);
					discountValue.setTextSize(95.0F * textScale);
					discountValue.setTypeface(boldTypeface);
					((RelativeLayout.LayoutParams) discountValue.getLayoutParams())
							.setMargins((int) (10.0F * density), (int) (-20.0F * density), 0, 0);
					TextView discountPercentage = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_discountPercentage);
					discountPercentage.getLayoutParams().height = (int) (45.0F * density);
					discountPercentage.setTextSize(45.0F * textScale);
					discountPercentage.setTypeface(regularTypeface);
					((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(com.belroto.meb.R.id.promotionBenefitAll_discountFrom))
							.getLayoutParams()).setMargins((int) (20.0F * density), (int) (3.0F * density), 0, 0);
					TextView fromLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_fromLabel);
					fromLabel.getLayoutParams().width = (int) (75.0F * density);
					fromLabel.getLayoutParams().height = (int) (24.0F * density);
					fromLabel.setTextSize(24.0F * textScale);
					fromLabel.setTypeface(regularTypeface);
					TextView fromValue = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_fromValue);
					fromValue.getLayoutParams().width = (int) (45.0F * density);
					fromValue.getLayoutParams().height = (int) (26.0F * density);
					fromValue.setTextSize(26.0F * textScale);
					fromValue.setTypeface(boldTypeface);
					TextView fromUnit = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_fromUnit);
					fromUnit.getLayoutParams().height = (int) (24.0F * density);
					fromUnit.setTextSize(24.0F * textScale);
					fromUnit.setTypeface(regularTypeface);
					((RelativeLayout.LayoutParams) fromUnit.getLayoutParams()).setMargins((int) (5.0F * density), 0, 0, 0);
					((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(com.belroto.meb.R.id.promotionBenefitAll_discountTo))
							.getLayoutParams()).setMargins((int) (20.0F * density), (int) (3.0F * density), 0, 0);
					TextView toLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_ToLabel);
					toLabel.getLayoutParams().width = (int) (75.0F * density);
					toLabel.getLayoutParams().height = (int) (24.0F * density);
					toLabel.setTextSize(24.0F * textScale);
					toLabel.setTypeface(regularTypeface);
					TextView toValue = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_ToValue);
					toValue.getLayoutParams().width = (int) (45.0F * density);
					toValue.getLayoutParams().height = (int) (26.0F * density);
					toValue.setTextSize(26.0F * textScale);
					toValue.setTypeface(boldTypeface);
					TextView toUnit = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_ToUnit);
					toUnit.getLayoutParams().height = (int) (24.0F * density);
					toUnit.setTextSize(24.0F * textScale);
					toUnit.setTypeface(regularTypeface);
					((RelativeLayout.LayoutParams) toUnit.getLayoutParams()).setMargins((int) (5.0F * density), 0, 0, 0);
					// The leading space pads values below 100, so 25 is shown as " 25" while 100
					// stays "100", keeping the digit block the same width.
					if (promotion.hasPriceBenefit()) {
						if (promotion.getDiscountPercent() < 100) {
							discountValue.setText(" " + promotion.getDiscountPercent());
						} else {
							discountValue.setText("" + promotion.getDiscountPercent());
						}
						// Prices are cast to int, so a cover price of 199.50 shows as 199.
						fromValue.setText("" + (int) promotion.coverPrice);
						toValue.setText("" + (int) promotion.priceBaht);
					} else if (promotion.hasT1cBenefit()) {
						if (promotion.getT1cDiscountPercent() < 100) {
							discountValue.setText(" " + promotion.getT1cDiscountPercent());
						} else {
							discountValue.setText("" + promotion.getT1cDiscountPercent());
						}
						fromValue.setText("" + (int) promotion.coverPrice);
						toValue.setText("" + (int) promotion.getT1cPrice());
						discountLabel.setText("\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e43\u0e0a\u0e49 The 1 Points \u0e23\u0e31\u0e1a\u0e2a\u0e48\u0e27\u0e19\u0e25\u0e14\u0e1e\u0e34\u0e40\u0e28\u0e29");
						discountValue.setTextColor(getResources().getColor(com.belroto.meb.R.color.promotionpoint_textcolor));
						discountPercentage.setTextColor(getResources().getColor(com.belroto.meb.R.color.promotionpoint_textcolor));
						toLabel.setText("\u0e43\u0e0a\u0e49 The 1");
						toValue.setTextColor(getResources().getColor(com.belroto.meb.R.color.promotionpoint_textcolor));
						toUnit.setText("pts");
					}
					discountPart.setVisibility(View.VISIBLE);
				}
				if (hasReward) {
					LinearLayout rewardPart = (LinearLayout) findViewById(com.belroto.meb.R.id.promotionBenefitAll_rewardPart);
					rewardPart.getLayoutParams().height = (int) (90.0F * density);
					((LinearLayout.LayoutParams) rewardPart.getLayoutParams()).setMargins(0, 0, 0, (int) (10.0F * density));
					TextView rewardLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_rewardLabel);
					rewardLabel.getLayoutParams().height = (int) (35.0F * density);
					rewardLabel.setTextSize(35.0F * textScale);
					rewardLabel.setTypeface(boldTypeface);
					TextView mebPointLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_mebpointLabel);
					mebPointLabel.getLayoutParams().height = (int) (35.0F * density);
					mebPointLabel.setTextSize(35.0F * textScale);
					mebPointLabel.setTypeface(boldTypeface);
					((RelativeLayout) findViewById(com.belroto.meb.R.id.promotionBenefitAll_rewardvalContainer))
							.getLayoutParams().height = (int) (67.0F * density);
					TextView rewardValue = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_rewardValue);
					rewardValue.getLayoutParams().height = (int) (70.0F * density);
					rewardValue.setTextSize(95.0F * textScale);
					((RelativeLayout.LayoutParams) rewardValue.getLayoutParams())
							.setMargins((int) (40.0F * density), (int) (-40.0F * density), 0, 0);
					rewardValue.setTypeface(boldTypeface);
					TextView mebUnit = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_mebUnit);
					mebUnit.getLayoutParams().height = (int) (45.0F * density);
					mebUnit.setTextSize(45.0F * textScale);
					((RelativeLayout.LayoutParams) mebUnit.getLayoutParams()).setMargins((int) (5.0F * density), 0, 0, 0);
					mebUnit.setTypeface(regularTypeface);
					// benefit type 3 holds the reward points
					for (PromotionBenefit benefit : promotion.benefits) {
						// Only the first benefit of type 3 is shown; any later one is ignored
						// because of the break.
						if (benefit.type == 3) {
							mebPointLabel.setText(benefit.rewardType);
							rewardValue.setText("" + benefit.rewardAmount);
							mebUnit.setText(benefit.rewardUnit);
							break;
						}
					}
					rewardPart.setVisibility(View.VISIBLE);
				}
				if (hasFreeBook) {
					LinearLayout getFreePart = (LinearLayout) findViewById(com.belroto.meb.R.id.promotionBenefitAll_GetFreePart);
					getFreePart.getLayoutParams().height = (int) (150.0F * density);
					((LinearLayout.LayoutParams) getFreePart.getLayoutParams()).setMargins(0, 0, 0, (int) (10.0F * density));
					((LinearLayout.LayoutParams) ((RelativeLayout) findViewById(com.belroto.meb.R.id.promotionBenefitAll_getFreeContainer))
							.getLayoutParams()).setMargins(0, 0, 0, (int) (10.0F * density));
					TextView getFreeLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_getFreeLabel);
					getFreeLabel.getLayoutParams().height = (int) (35.0F * density);
					getFreeLabel.setTextSize(35.0F * textScale);
					getFreeLabel.setTypeface(boldTypeface);
					TextView getFreeValue = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_getFreeValue);
					getFreeValue.getLayoutParams().height = (int) (35.0F * density);
					getFreeValue.setTextSize(40.0F * textScale);
					getFreeValue.setTypeface(boldTypeface);
					TextView getFreeUnit = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_getFreeUnit);
					getFreeUnit.getLayoutParams().height = (int) (35.0F * density);
					getFreeUnit.setTextSize(35.0F * textScale);
					getFreeUnit.setTypeface(boldTypeface);
					HorizontalListView freeBookList = (HorizontalListView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_bookGetFreeList);
					// The count shown is the number of free items the promotion lists.
					getFreeValue.setText("" + promotion.getFreeItems().size());
					final ArrayList<Book2> freeBooks = promotion.getFreeItems();
					// download missing thumbnails of the free books
					for (Book2 book : freeBooks) {
						String thumbnailUrl = book.thumbnailPath;
						int freeBookId = book.bookId;
						File file = new File(AppConfig.storeThumbnailDir + "small/");
						String thumbnailPath = AppConfig.storeThumbnailDir + "small/" + book.getFileName();
						// The small thumbnail folder is created on demand before any download
						// writes into it.
						if (!file.isDirectory()) {
							LogD("StoreBookDetailActivity", "hasDirCreated = " + file.mkdirs());
						}
						// Downloads only for books with no local copy and a usable URL; a book
						// with an empty or "null" path is listed without a download.
						if (!book.hasLocalCopy(AppConfig.storeThumbnailDir + "small/") && thumbnailUrl != null && !thumbnailUrl.equals("null") && !thumbnailUrl.equals("")) {
							// URL built from the base path, the size suffix from
							// Book2.getScreenSize and ".gif".
							String downloadUrl = thumbnailUrl + Book2.getScreenSize(this) + ".gif";
							LogD("Check", "thumbnail not found. get from link: " + downloadUrl);
							// Its key starts with downloadPromotionThumbnailByUrl, which the
							// response handler accepts and does nothing with.
							FileDownloadTask task = new FileDownloadTask("downloadPromotionThumbnailByUrl/" + freeBookId, thumbnailPath, this);
							// From Honeycomb on, the pool executor lets several downloads run at
							// once; continue skips the serial execute below, which only older
							// versions reach.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{downloadUrl});
								continue;
							}
							task.execute(new String[]{downloadUrl});
						}
					}
					freeBookList.setAdapter(new PromotionAdapter(this, freeBooks));
					// A single free book gets a fixed width of 220 scaled units instead of the
					// layout's own width.
					if (freeBooks.size() == 1) {
						freeBookList.setLayoutParams(new LinearLayout.LayoutParams((int) (220.0F * density), LinearLayout.LayoutParams.WRAP_CONTENT));
					}
					freeBookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Opens the tapped free book's own detail page; getBookDetail checks
							// the connection first.
							StoreBookDetailActivity.this.getBookDetail(freeBooks.get(position).bookId);
						}
					});
					// keep the parent from stealing horizontal swipes
					freeBookList.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public final boolean onTouch(View view, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									view.getParent().requestDisallowInterceptTouchEvent(true);
									break;
								case MotionEvent.ACTION_UP:
									view.getParent().requestDisallowInterceptTouchEvent(false);
									break;
								default:
									break;
							}
							// The event goes to the list's own handler and is then reported as
							// consumed, so no other listener sees it. The hold placed on
							// ACTION_DOWN lasts until ACTION_UP.
							view.onTouchEvent(event);
							return true;
						}
					});
					getFreePart.setVisibility(View.VISIBLE);
				}
				// Limited-time free reading shows the promotion's end date, formatted by
				// GlobalVariables.formatDate.
				if (hasFreeRead) {
					LinearLayout benefitListLayout = (LinearLayout) findViewById(com.belroto.meb.R.id.promotionBenefitListLayout);
					TextView freeTextLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitFreeTextLabel);
					TextView benefitExpireLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitExpireLabel);
					TextView benefitExpireDate = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitExpireDateText);
					benefitListLayout.setVisibility(View.VISIBLE);
					freeTextLabel.setTextSize(60.0F * textScale);
					freeTextLabel.setTypeface(boldTypeface);
					freeTextLabel.getLayoutParams().height = (int) (55.0F * density);
					benefitExpireLabel.setText("\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e16\u0e36\u0e07\u0e27\u0e31\u0e19\u0e17\u0e35\u0e48");
					benefitExpireLabel.setTextSize(35.0F * textScale);
					benefitExpireLabel.setTypeface(regularTypeface);
					benefitExpireLabel.getLayoutParams().height = (int) (30.0F * density);
					benefitExpireDate.setTextSize(35.0F * textScale);
					benefitExpireDate.setTypeface(regularTypeface);
					benefitExpireDate.setText(GlobalVariables.formatDate(promotion.endDate));
					benefitExpireDate.setTextColor(getResources().getColor(com.belroto.meb.R.color.app_theme_shelf_text_color));
					benefitExpireDate.getLayoutParams().height = (int) (30.0F * density);
				}
				// Reached only when at least one of the four sections was set up.
				promotionContainer.setVisibility(View.VISIBLE);
			}
		} else {
			// A null promotion or an empty benefit list hides the container.
			promotionContainer.setVisibility(View.GONE);
		}
	}

    /**
     * Dialog shown after a subscription or book lands on the shelf. While the activity is paused
     * it shows nothing. The positive button goes to the shelf through openLibrary. In library
     * builds the negative button marks the book owned and re-sends the detail request; elsewhere
     * it only closes.
     */
    private void showMessageDialog(String title, String message) {
        if (isPaused) {
            new StringBuilder().append(getClass().getName())
                    .append(" showAlertDialogAndRedirectToShelf when activity is paused");
            GlobalVariables.logWarning();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_meb);
        builder.setMessage(message);
        StoreBookDetailActivity activity = this;
        builder.setPositiveButton("กลับไปชั้นหนังสือ", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                activity.openLibrary();
            }
        });

        // Library builds give the second button an action; other builds leave it with no listener.
        if (AppConfig.storeFeatures.contains("library")) {
            builder.setNegativeButton("ดูเล่มอื่นต่อ", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    activity.markAsOwned();
                    activity.hasCart = true;
                    activity.showLoadingDialog("Connect to Server",
                            "Loading ... Please wait");
                    activity.requestBorrowBook(activity.bookId);
                }
            });
        } else {
            builder.setNegativeButton("ช้อปปิ้งต่อ", null);
        }

        builder.show();
    }

    /**
     * Downloads a thumbnail whose URL came from a thumbnail-link reply. iurl is that reply's key,
     * such as "getRelatedBookThumbnailLink/57"; splitting it on "/" gives the id 57. The array
     * holds two tokens, so a key with a second "/" throws ArrayIndexOutOfBoundsException.
     */
    private void downloadThumbnailLink(String iurl, String tbUrl, String bookThumSize) {
        // Offline, only a message is shown and nothing is downloaded.
        if (!checkInternetConnection()) {
            if ("NIP".equals(AppConfig.vendorCode))
                showAlertMessage("Internet connection appears to be offline \n"
                        + "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
            else
                showAlertMessage("No internet connection. Cannot load website");
            return;
        }
        StringTokenizer st = new StringTokenizer(iurl, "/");
        String[] words = new String[2];
        int i = 0;
        while (st.hasMoreElements()) {
            words[i] = st.nextToken();
            i++;
        }
        final String bookIdStr = words[1];
        LogD(("StoreBookDetailActivity"), "thumbnail bookId = " + bookIdStr);
        final File thumbDir = new File(AppConfig.storeThumbnailDir + bookThumSize + "/");
        StoreBookDetailActivity activity = this;
        // The folder is created on a background thread; onPostExecute then starts the download
        // from the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (!thumbDir.isDirectory()) {
                    boolean hasDirCreated = thumbDir.mkdirs();
                    activity.LogD("StoreBookDetailActivity", "hasDirCreated = " + hasDirCreated);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A large cover is saved under the current coverVersion, and its key
                // downloadThumbnailByUrl/<id> makes the handler draw it; a size equal to
                // Book2.getScreenSize goes to small/ as edition 1 and refreshes the gallery. Any
                // other size downloads nothing.
                if (bookThumSize.equals("large")) {

                    String thumbnailFilePath = AppConfig.storeThumbnailDir + "large/" + bookIdStr + "_" + activity.coverVersion + ".jpgmeb";

                    FileDownloadTask downloadLargeThumbnailTask = new FileDownloadTask(
                            "downloadThumbnailByUrl/" + bookIdStr, thumbnailFilePath, activity);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        downloadLargeThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{tbUrl});
                    } else {
                        downloadLargeThumbnailTask.execute(tbUrl);
                    }
                } else if (bookThumSize.equals(Book2.getScreenSize(activity))) {

                    String thumbnailFilePath = AppConfig.storeThumbnailDir + "small/" + bookIdStr + "_1" + ".jpgmeb";

                    FileDownloadTask downloadThumbnailTask = new FileDownloadTask(
                            "downloadRelatedBookThumbnailByUrl/" + bookIdStr,
                            thumbnailFilePath, activity);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        downloadThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{tbUrl});
                    } else {
                        downloadThumbnailTask.execute(tbUrl);
                    }
                }
            }
        }.execute();
    }

    /**
     * Builds, but does not show, the package picker. With freeSlotForSubscription true a
     * single-book row is prepended and purchases go through point confirmation; with false only
     * packages are listed and the choice goes to the cart. Callers keep the result in
     * packageDialog or redeemDialog and show it later.
     */
    private Dialog createPurchaseDialog(boolean freeSlotForSubscription) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout contentView = (LinearLayout) inflater.inflate(
                R.layout.listviewdialoglayout, null, false);
        TextView textView = (TextView) contentView
                .findViewById(R.id.listviewDialogTextView);
        TextView textViewTitle = (TextView) contentView
                .findViewById(R.id.listviewDialogHeaderText);
        textViewTitle.setVisibility(View.VISIBLE);
        ListView listView = (ListView) contentView
                .findViewById(R.id.listviewDialogListView);

        // Over-scroll glow only when the list can scroll; the mode needs an API level above Froyo.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // A transparent cache hint keeps the list background from being painted a solid colour
        // while it scrolls.
        listView.setCacheColorHint(Color.TRANSPARENT);
        SubscribePackage[] packages2;
        if (freeSlotForSubscription) {
            // the first entry is the single-book purchase, followed by the subscription packages
            packages2 = new SubscribePackage[packages.length + 1];
            packages2[0] = new SubscribePackage();
            packages2[0].book = new Book2(bookId);
            // -1 marks the single-book row, and issueNum 1 sends a click on it down the
            // single-book branch below.
            packages2[0].packageId = -1;
            packages2[0].issueNum = 1;
            packages2[0].priceBaht = bahtPrice;
            packages2[0].priceDollar = dollarPrice;
            packages2[0].priceFull = bookCoverPrice;
            packages2[0].articleCode = articleCode;
            packages2[0].priceT1c = t1cPrice;
            new StringBuilder("createSubsPackageDialog 0 price ").append(packages2[0].priceT1c);
            GlobalVariables.logInfo();

            // Later rows hold the same SubscribePackage objects as packages, shifted down by one.
            for (int i = 1; i < packages2.length; i++) {
                packages2[i] = packages[i - 1];
                new StringBuilder("createSubsPackageDialog ").append(i).append(" price ").append(packages2[i].priceT1c);
                GlobalVariables.logInfo();
            }
        } else
            packages2 = packages;

        StoreBookDetailActivity activity = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(final AdapterView<?> arg0,
                                          final View view, final int arg2, final long arg3) {
                // Guest accounts (isMebUser) must log in first; the tapped row is remembered and
                // the login prompt shown.
                if (GlobalVariables.isMebUser) {
                    // Remembers the tapped package index before resuming the store flow. With the
                    // prepended single-book row, row 0 becomes -1 (the single book).
                    activity.selectedPackageIndex = freeSlotForSubscription ? arg2 - 1 : arg2;
                    activity.onStoreResume();
                } else {
                    new StringBuilder("createSubsPackageDialog onItemClick ").append(packages2[arg2].issueNum);
                    GlobalVariables.logDebug();

                    // One-issue row: a pending book gets an error, a confirmed one is restored, a
                    // free one is requested, and otherwise it is bought with points in point mode
                    // or added to the cart.
                    if (packages2[arg2].issueNum == 1) {
                        if (GlobalVariables.isBookPending(bookId)) {
                            activity.showAlertDialog("Book purchase failed",
                                    "You already have this Book คุณมีหนังสือเล่มนี้อยู่แล้ว");
                        } else if (GlobalVariables.isBookConfirmed(bookId)) {
                            activity.userRestoreDeletedBook(bookId);
                        } else if (bahtPrice == 0.0) {
                            requestBookPurchase();
                        } else {
                            if (freeSlotForSubscription)
                                StoreBookDetailActivity.confirmPointPurchase(activity, bookId, false, packages2[arg2].priceT1c);
                            else
                                addBookToCart();
                        }
                    } else {
                        new StringBuilder("createSubsPackageDialog onItemClick ").append(packages2[arg2].issueNum);
                        GlobalVariables.logVerbose();

                        // Multi-issue package: point purchase with its package id in point mode;
                        // otherwise addToCart with the row index, which matches packages because
                        // nothing was prepended.
                        if (freeSlotForSubscription) {
                            StoreBookDetailActivity.confirmPointPurchase(activity, packages2[arg2].packageId, true, packages2[arg2].priceT1c);
                        } else {
                            addToCart(arg2);
                        }
                    }
                }
                // The dialog closes after every click, whichever branch ran.
                dialog.dismiss();
            }
        });
        listView.setAdapter(new SubscribePackageAdapter(this, packages2,
                freeSlotForSubscription));

        // NIP shows the instructions in English followed by the Thai text; other vendors show only
        // the Thai text.
        if ("NIP".equals(AppConfig.vendorCode)) {
            textView.setText(("Please select your preferred subscription category. You will receive the latest magazine issue immediately upon completing your purchase and subsequent issues will be automatically delivered to My Shelf as they are published until the end of your subscription.")
                    + "\n\n" + (("กรุณาเลือกรูปแบบการบอกรับสมาชิกที่คุณต้องการ  \n")
                    + ("หลังจากซื้อแล้ว คุณจะได้รับหนังสือเล่มล่าสุด 1 เล่ม และเล่มหลังจากนั้นจะทยอยเข้า My shelf อัตโนมัติเมื่อหนังสือเล่มใหม่ออกจนครบจำนวนที่เลือก \n")
                    + ("หากคุณมีเล่มล่าสุดอยู่แล้ว คุณจะได้รับหนังสือเมื่อเล่มถัดไปออก")));
        } else {
            textView.setText("กรุณาเลือกรูปแบบการบอกรับสมาชิกที่คุณต้องการ  \n"
                    + "หลังจากซื้อแล้ว คุณจะได้รับหนังสือเล่มล่าสุด 1 เล่ม และเล่มหลังจากนั้นจะทยอยเข้า My shelf อัตโนมัติเมื่อหนังสือเล่มใหม่ออกจนครบจำนวนที่เลือก \n"
                    + "หากคุณมีเล่มล่าสุดอยู่แล้ว คุณจะได้รับหนังสือเมื่อเล่มถัดไปออก");
        }

        if ("ASK".equals(AppConfig.vendorCode)) {
            contentView.setBackgroundColor(Color.parseColor("#DFEDB7"));
        } else {
            contentView.setBackgroundColor(Color.parseColor("#ECF0F1"));
        }
        textViewTitle.setText(magazineName);
        textViewTitle.setTextSize(32 * textScale);
        textViewTitle.setTypeface(boldTypeface);
        textViewTitle.setTextColor(Color.WHITE);
        textView.setTextSize(28 * textScale);
        textView.setTypeface(regularTypeface);
        textViewTitle.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
        // Legacy theme colours replace the ones set above.
        if (AppConfig.isOneLegacy) {
            textViewTitle.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
            contentView.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
        }
        textView.setTextColor(getResources().getColor(R.color.app_theme_text_color));
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.setContentView(contentView);
        return dialog;
    }

    /**
     * Requests one page of reviews for bookId. The page number is kept in the key, for example
     * getBookReview/3, because the reply branch parses it back to set currentPage and decide
     * whether to clear the list.
     */
    private void requestReviewPage(int currentPage) {
        JSONObject postData = new JSONObject();

        try {
            UserAccount u = GlobalVariables.userProfile;
            postData.put("book_id", this.bookId);
            postData.put("page", currentPage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Raised here; the reply lowers it when there are no more pages or the request fails.
        this.hasMorePages = true;
        new HttpRequestTask("getBookReview/" + currentPage, "MyBook", "getBookReview",
                postData, this, false).execute(new String[]{ secureApiUrl});
    }

    /**
     * Asks the server for a thumbnail URL for book iurl. A large request is skipped while
     * isThumbnailLoading is true; small requests always go out. Both sizes call the server method
     * getBookThumbnailLink but with different keys, so their replies take different branches of
     * the response handler.
     */
    private void requestThumbnailLink(int iurl, String bookThumSize) {
        LogD("Check", "getBookThumbnailLink bookid : " + iurl);
        // Any size other than large or small still sets the flag but sends nothing.
        if (!isThumbnailLoading || !bookThumSize.equals("large")) {
            this.isThumbnailLoading = true;

            JSONObject postData = new JSONObject();

            try {
                postData.put("size", bookThumSize);
                postData.put("book_id", iurl);
                postData.toString(2);
                GlobalVariables.logJson();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Large replies go to the getBookThumbnailLink branch and small ones to
            // getRelatedBookThumbnailLink, which both call downloadThumbnailLink.
            if (bookThumSize.equals("large")) {
                new HttpRequestTask("getBookThumbnailLink/" + iurl, "MyBook", "getBookThumbnailLink",
                        postData, this, false).execute(new String[]{ secureApiUrl});

            } else if (bookThumSize.equals("small")) {
                LogD("Check", "getBookTumbnailLink for bookID" + iurl);

                new HttpRequestTask("getRelatedBookThumbnailLink/" + iurl, "MyBook",
                        "getBookThumbnailLink", postData, this, false).execute(new String[]{ secureApiUrl});
            }
        }
    }

    // Buys the book, or the subscription package with the given id, through The 1 Card.
    static void requestBuyBookViaT1C(StoreBookDetailActivity activity, int id, boolean isSubscription, double price) {
        // Without a linked point account (hasUrl false) the login dialog is shown and nothing is
        // sent.
        if (!GlobalVariables.userProfile.hasUrl()) {
            showRequestTheOneLoginDialog(activity);
        } else {
            new StringBuilder("connectToRequestBuyBookAndSubscriptionViaT1C ").append(id).append(" ").append(isSubscription)
                    .append(" ").append(price);
            GlobalVariables.logInfo();
            // Always one book in the list: flagged buyAsSubs with the package id for a
            // subscription, or the plain book otherwise.
            ArrayList<Book2> books = new ArrayList<>();
            Book2 book = new Book2(activity.bookId);
            if (isSubscription) {
                book.buyAsSubs = true;
                book.subsPackageId = id;
            }
            books.add(book);
            activity.showLoadingDialog("Connect to Server", "Loading ... Please wait");
            activity.connectToRequestBuyBookAndSubscriptionViaT1C(books);
        }
    }

    /**
     * Offer to queue for a library book. While paused nothing is shown. Yes sends the queue
     * request through loadBookDetails; No sets hasCart and re-sends the detail request through
     * requestBorrowBook, which refreshes the borrow figures.
     */
    private void showQueueDialog(String title, String message) {
        if (isPaused) {
            new StringBuilder().append(getClass().getName())
                    .append(" showAlertDialogAndRedirectToShelf when activity is paused");
            GlobalVariables.logWarning();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_meb);
        builder.setMessage(message);
        StoreBookDetailActivity activity = this;
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                activity.loadBookDetails();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface arg0, final int arg1) {
                activity.hasCart = true;
                activity.showLoadingDialog("Connect to Server",
                        "Loading ... Please wait");
                activity.requestBorrowBook(activity.bookId);
            }
        });
        builder.show();
    }

    /**
     * Sends getBookDetailsApp for bookId; this is the detail load onCreate starts and the borrow
     * and ownership dialogs repeat. The key getBookDetailsApp_/<id> routes the reply to the branch
     * that fills every detail field and binds the page.
     */
    private void requestBorrowBook(int bookId) {
        JSONObject postData = new JSONObject();
        try {
            // platform and app_platform go out with these fixed values on every detail request.
            postData.put("platform", "apple");
            postData.put("book_id", bookId);
            postData.put("app_platform", "AND");
            postData.put("app_ver", "" + appVersion);
            postData.put("app_id", AppConfig.appCode);
            postData.put("app_type_id", AppConfig.storeType);
            // Bundle support is announced only while a bundle is active, that is while
            // GlobalVariables.currentBook is set.
            if (GlobalVariables.currentBook != null)
                postData.put("show_bundle_type_support", 1);
            postData.toString(5);
            GlobalVariables.logJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Boolean isLogin = true;
        postData.toString();
        GlobalVariables.logRequest();
        new HttpRequestTask("getBookDetailsApp_/" + bookId, "Store", "getBookDetailsApp",
                postData, this, false).execute(new String[]{ secureApiUrl});

    }

    /**
     * Adds subscription package index to the cart as one Book2 that carries the package's prices
     * and id and is flagged buyAsSubs. The book's own author, publisher, category, size and rating
     * fill the remaining fields from the detail reply.
     */
    private void addToCart(int index) {
        cartItem = new Book2(bookId);
        // Title joins the magazine name, the package's issue count and the issue word, for example
        // magazineName + " 12 " followed by that word.
        cartItem.title = magazineName + " " + packages[index].issueNum + " ฉบับ";
        cartItem.author = author;
        cartItem.publisher = publisherName;
        cartItem.searchKey = categoryName;
        cartItem.lastPage = bookFileSize;
        cartItem.updateCount = bookEdition;
        cartItem.subsId = issueId;
        cartItem.rating = rating;
        cartItem.coverPrice = packages[index].priceFull;
        cartItem.priceBaht = packages[index].priceBaht;
        cartItem.priceDollar = packages[index].priceDollar;
        cartItem.hasSubsPackage = hasSubsPackage;
        cartItem.buyAsSubs = true;
        cartItem.subsPackageId = packages[index].packageId;
        if ("NIP".equals(AppConfig.vendorCode)) {
            cartItem.articleCode = packages[index].articleCode;
        }

        // The cart is loaded from the user profile when it is not yet in memory.
        if (GlobalVariables.getMyCart() == null) {
            GlobalVariables.loadUserProfile(this);
        }

        // addBook returns false when the item is already in the cart, which selects the failure
        // title and message below.
        boolean added = GlobalVariables.getMyCart().addBook(cartItem);
        // While paused the item is still added but no dialog is shown and selectedPackageIndex
        // keeps its value; otherwise it is reset to -1 after the dialog is shown.
        if (isPaused) {
            new StringBuilder().append(getClass().getName()).append(" addSubscriptionToCart when activity is paused");
            GlobalVariables.logWarning();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_meb);
            builder.setPositiveButton("Ok", null);
            StoreBookDetailActivity activity = this;
            builder.setNegativeButton("Check Out", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.checkoutCart();
                }
            });
            if (added) {
                builder.setTitle("Success add book to cart");
                builder.setMessage("เพิ่มหนังสือในตะกร้าเรียบร้อยแล้ว");
            } else {
                builder.setTitle("Add book to cart fail");
                builder.setMessage("คุณมีหนังสือเล่มนี้ในตะกร้าอยู่แล้ว");
            }

            builder.show();
            this.selectedPackageIndex = -1;
        }

    }

	// Returns whether the book may be opened; shows the reason otherwise
	static boolean checkBookReadable(StoreBookDetailActivity activity) {
		// Structured books pass whatever their file type. Others are readable only for meb, mpub,
		// alter, the text "null" or the empty string; a null fileType throws here, so this runs
		// only after the detail reply.
		if (!activity.hasStruct) {
			if (!"meb".contentEquals(activity.fileType)
					&& !"mpub".contentEquals(activity.fileType)
					&& !"alter".contentEquals(activity.fileType)
					&& !"null".contentEquals(activity.fileType)
					&& !"".contentEquals(activity.fileType)) {
				activity.showAlertDialog("Book currently not support",
						"\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e02\u0e13\u0e30\u0e19\u0e35\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e1a\u0e19 Android");
				return false;
			}
		}
		// A blocked account fails even for a readable type, after the type test.
		if (GlobalVariables.readingBlocked) {
			activity.handleReadingBlocked();
			return false;
		}
		return true;
	}

	/**
	 * Reading is blocked for this user (GlobalVariables.readingBlocked): the book cannot be got.
	 */
	void handleReadingBlocked() {
		showAlertDialog("Cannot Get Book", "Reading is blocked for this account.");
	}

	/**
	 * Stores the book in the local wishlist table; the NIP wish list button calls it. Every value
	 * is bound as an argument, so titles containing quotes are stored as written. The button is
	 * then disabled, and onCreate disables it when a row for this user and book already exists, so
	 * the button adds a book once.
	 */
	static void addToWishlist(StoreBookDetailActivity activity) {
		GlobalVariables.dbHelper.getReadableDatabase();
		SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
		// Local time formatted as yyyy-MM-dd HH:mm:ss, for example 2-digit month and day with a
		// 24-hour clock.
		String addDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(Calendar.getInstance().getTime());
		new StringBuilder("user_name ").append(GlobalVariables.userProfile.getUserName())
				.append(", book_id ").append(activity.bookId)
				.append(", naiin_id ").append(activity.articleCode)
				.append(", book_name ").append(activity.bookTitle)
				.append(", author ").append(activity.author)
				.append(", publisher_id ").append(activity.publisherId)
				.append(", publisher_name ").append(activity.publisherName)
				.append(", category_id ").append(activity.categoryId)
				.append(", category_name ").append(activity.categoryName)
				.append(", has_struct ").append(activity.hasStruct)
				.append(", file_type ").append(activity.fileType)
				.append(", add_dated ").append(addDate);
		GlobalVariables.traceWishlistInsert();
		// Twelve placeholders matching the twelve listed columns, in the same order as the
		// argument array.
		db.execSQL("INSERT INTO wishlist (user_name,book_id,naiin_id,book_name,author,publisher_id,publisher_name,category_id,category_name,has_struct,file_type,add_date) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { GlobalVariables.userProfile.getUserName(),
						Integer.valueOf(activity.bookId), activity.articleCode,
						activity.bookTitle, activity.author,
						Integer.valueOf(activity.publisherId),
						activity.publisherName,
						Integer.valueOf(activity.categoryId),
						activity.categoryName, activity.hasStruct,
						activity.fileType, addDate });
		db.close();
		// Language mode 0 gets a different title; the message is the same text in both cases.
		if (GlobalVariables.getEffectiveLanguageMode() == 0) {
			activity.showAlertDialog("\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e43\u0e19\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e17\u0e35\u0e48\u0e2d\u0e22\u0e32\u0e01\u0e44\u0e14\u0e49\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08",
					"This book has been succsessfully added to your wish list.\n\n\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e43\u0e19\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
		} else {
			activity.showAlertDialog("Add Successful",
					"This book has been succsessfully added to your wish list.\n\n\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e43\u0e19\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
		}
		// The static method reaches the button through the activity passed in.
		activity.wishListButton.setEnabled(false);
	}

	/**
	 * Opens the review editor for this book with request code 7110. onActivityResult reloads
	 * review page 1 when the editor returns RESULT_OK with its "success" extra equal to "true".
	 */
	static void openAddComment(StoreBookDetailActivity activity) {
		Intent intent = new Intent(activity.getApplicationContext(),
				StoreAddCommentActivity.class);
		intent.putExtra("bookId", activity.bookId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(intent, 7110);
	}

	/**
	 * Runs in two passes. With no follow index loaded it only sends userGetFollowList; that reply
	 * fills GlobalVariables.filterIndex and calls this again, which then builds the three follow
	 * rows. The first call comes from the detail reply, so the names and ids read here are already
	 * filled.
	 */
	private void setupFollowList() {
		if (GlobalVariables.filterIndex == null) {
			JSONObject jsonObj = new JSONObject();
			String userToken = GlobalVariables.userProfile.filePath;
			try {
				jsonObj.put("token", userToken);
				jsonObj.put("is_detail", 1);
				LogD("StoreBookDetailActivity", "jsonObj for userGetFollowList = "
						+ jsonObj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			new HttpRequestTask("userGetFollowList", "Store",
					"userGetFollowList", jsonObj ,this, Boolean.valueOf(false)).execute(
					secureApiUrl);
		} else {
			optionListView = (ListView) findViewById(R.id.userfollowListView);
			// ASK, CUB and BS7 layouts place this list in a RelativeLayout and the others in a
			// LinearLayout, so the cast must match the layout family or it throws
			// ClassCastException.
			if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {				
				RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) optionListView
						.getLayoutParams();
				linearParams.setMargins((int) (10 * density),
						(int) (10 * density), (int) (10 * density), 0);
			} else {
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) optionListView.getLayoutParams();
				linearParams.setMargins((int) (10 * density),
						(int) (10 * density), (int) (10 * density), 0);
			}

			// Hidden while a bundle is active; shown at a fixed height of 210 scaled units for the
			// listed app codes; for any other code its visibility is left as the layout set it.
			if (GlobalVariables.currentBook != null) {
				optionListView.setVisibility(View.GONE);
			} else if ("ASK".equals(AppConfig.appCode)
					|| "NIP".equals(AppConfig.appCode)
					|| "STP".equals(AppConfig.appCode)
					|| "CUB".equals(AppConfig.appCode)
					|| "ONE".equals(AppConfig.appCode)
					|| "BS7".equals(AppConfig.appCode)) {
				GlobalVariables.stubHookI();
				optionListView.setVisibility(View.VISIBLE);
				optionListView.getLayoutParams().height = (int) (210 * density);
				optionListView.setDividerHeight((int) (10 * density));
			}

			// Row 0 is the back-issue link for magazines with packages and the author otherwise;
			// rows 1 and 2 are publisher and category.
			String[] options = new String[] {
					(hasSubsPackage ? magazineName + " ฉบับย้อนหลัง" : author),
					publisherName, categoryName };
			// Follow flags in the same row order: author name, publisher id, category id.
			boolean[] optionStatus = { GlobalVariables.filterIndex.containsIssueItem(author),
					GlobalVariables.filterIndex.containsStoreItem(publisherId),
					GlobalVariables.filterIndex.containsShelfItem(categoryId) };

			optionAdapter = new BookOptionAdapter(this, optionStatus, options,
					hasSubsPackage);
			optionListView.setAdapter(optionAdapter);

			optionListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(final AdapterView<?> l,
								final View v, final int position, final long id) {
							// Taps are ignored offline or before the detail reply.
							if (!checkInternetConnection() || !detailLoaded) {
								return;
							}
							if (position == 0) {
								if (hasSubsPackage) {
									openBookDetail("back_issue_magazine",
											issueId, magazineName);
								} else {
									openAuthorSearch();
								}
							} else if (position == 1) {
								openBookLink("publisher", publisherId,
										publisherName);
							} else if (position == 2) {
								openBookLink("category", categoryId,
										categoryName);
							}
						}
					});
		}
	}


	
	/**
	 * Starts a one-second loop that runs dateChangeTask on the UI thread. The handler and runnable
	 * are created only once; later calls remove any pending run before posting, so being called
	 * from showPromotionBenefits and again from onResume still leaves a single chain.
	 */
	private synchronized void startTicker(){
		 GlobalVariables.stubHookI();
	     // A new Handler binds to the looper of the thread that calls this, the UI thread for its
	     // callers here.
	     if (handler == null) {
	    	 handler = new Handler();
	     }

	     if (refreshRunnable == null) {
			refreshRunnable = new Runnable() {
				 @Override
				 public void run() {
		        	// The runnable already runs on the handler's thread; runOnUiThread then calls
		        	// dateChangeTask at once when that is the UI thread.
		        	runOnUiThread(dateChangeTask);
		        	GlobalVariables.stubHookJ();
		        	// Removing before reposting keeps one pending run at a time even if this
		        	// runnable was also posted from elsewhere.
		        	handler.removeCallbacks(refreshRunnable);
		        	handler.postDelayed(this, 1000);
		         }
			};
		} else {
			// Drops the pending run of the existing runnable so the post below replaces it instead
			// of adding a second chain.
			handler.removeCallbacks(refreshRunnable);
		}

        // The first update comes one second after the call, not at once.
        handler.postDelayed(refreshRunnable, 1000);
    }

	
	
	private void loadThumbnails() {
		// load thumbnail into an array

		if (bookIds != null) {
			long a = System.currentTimeMillis();
			// One path per related id, filled below from cached files or a guessed name.
			relatedThumbnailPaths = new String[bookIds.length];
			ArrayList<Integer> k = new ArrayList<Integer>();
			File dir = new File(AppConfig.storeThumbnailDir + "small/");
			if (!dir.isDirectory()) {
				boolean hasDirCreated = dir.mkdirs();
				LogD("StoreBookDetailActivity", "hasDirCreated = "
						+ hasDirCreated);
			}

			String thumbnailImagePath = AppConfig.storeThumbnailDir + "small/";

			// Maps list index to id for the ids still without a file; matched entries are removed
			// so later file checks skip them.
			HashMap<Integer, Integer> b = new HashMap<Integer, Integer>();
			for (int i = 0; i < bookIds.length; i++) {
				b.put(i, bookIds[i]);
			}
			dir = new File(thumbnailImagePath);
			// Lists the small thumbnail folder once and checks each file against the remaining
			// ids.
			java.util.SortedMap<String, File> thumbList = GlobalVariables.listAllFiles(dir);
			for (File f : thumbList.values()) {
				for (int i : b.keySet()) {
					// The prefix "<id>_" matches any edition of that book, and the underscore
					// keeps 57 from matching a file of book 571.
					if (f.getName().startsWith(bookIds[i] + "_")) {
						relatedThumbnailPaths[i] = f.getAbsolutePath();
						// Removal is followed straight by break, so the key set's iterator is not
						// advanced after the map changes.
						b.remove(i);
						break;
					}
				}

				// Stops scanning files once every id has a path.
				if (b.isEmpty()) {
					break;
				}
			}

			// thumbnails not cached yet get their expected path and are requested from the server
			for (int i : b.keySet()) {
				// Unmatched ids get the edition-1 name and are collected for one batch lookup; the
				// reply corrects the name if the edition differs.
				String fn = thumbnailImagePath + bookIds[i] + "_1.jpgmeb";
				k.add(bookIds[i]);
				relatedThumbnailPaths[i] = fn;
			}

			// Offline, the guessed paths stay and a message is shown; no request is sent.
			if (k.size() != 0) {
				if (!checkInternetConnection()) {
					if ("NIP".equals(AppConfig.vendorCode)) {
						showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
					} else {
						showAlertMessage("No internet connection. Cannot load website");
					}
				} else {
					JSONObject jsonObj = new JSONObject();
					JSONArray jsonArr = new JSONArray(k);
					try {
						jsonObj.put("book_id_list", jsonArr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The key holds the count, for example getBookThumbnailPath/4; the reply fills
					// paths for the ids it returns and downloads missing files.
					new HttpRequestTask("getBookThumbnailPath/" + k.size(),
							"Store", "getBookThumbnailPath", jsonObj,this, Boolean.valueOf(false))
							.execute(httpApiUrl);
				}
			}

			long b1 = System.currentTimeMillis();
			new StringBuilder("generateThumbnail time ").append(b1 - a);
			GlobalVariables.traceThumbnailTime();
		}
		// The adapter takes the path array as it stands, so entries whose files are still
		// downloading show whatever the gallery draws for a missing file until the download branch
		// rebuilds it.
		bookGallery.initiateAdapter(this, relatedThumbnailPaths, customerAlsoBought);
		bookGallery.setSpacing((int) GlobalVariables.dpToPx(25f, this));
		bookGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(
					final AdapterView<?> l,
					final View v,
					final int id,
					final long position) {
				if (!detailLoaded) {
					return;
				}
				// The circular gallery repeats its items, so the position wraps by the length of
				// bookGallery.getRes(): with 5 thumbnails, position 12 opens bookIds[2].
				int realPosition = bookIds[id % bookGallery.getRes().length];
				getBookDetail(realPosition);

			}

		});

		galleryContainer = (LinearLayout) findViewById(R.id.cir_gallery_container);
		int parentWidth = getWindowManager().getDefaultDisplay().getWidth();
		LogD("Check", "ParentWidth" + parentWidth);
		// Gallery width from the gallery's own calculation for this screen width, converted from
		// dp to pixels.
		int galleryWidth = (int) GlobalVariables.dpToPx(bookGallery.getGalleyWidth(parentWidth), this);
		new StringBuilder("galleryWidth").append(galleryWidth);
		GlobalVariables.traceGalleryWidth();
		// Package, series and back-issue galleries are shifted left by half the screen plus 80
		// scaled units and given the full width; for example width 1080 and density 1.5 give a
		// left margin of -(540 + 120) = -660. The also-bought gallery keeps its own width unless
		// that is wider than the screen.
		if (!customerAlsoBought) {
			ViewGroup.MarginLayoutParams thumbParameter = (ViewGroup.MarginLayoutParams) bookGallery.getLayoutParams();
			thumbParameter.setMargins((int)-(parentWidth/2+80*density), thumbParameter.topMargin, thumbParameter.rightMargin, thumbParameter.bottomMargin);
			galleryWidth = parentWidth;
		} else if (galleryWidth > parentWidth) {
			LogD("Check", "Gallery match paremt");
			galleryWidth = parentWidth;
		}
		galleryContainer.getLayoutParams()
				.width = galleryWidth;
		galleryContainer.getLayoutParams().height = (int) (110 * density);
		galleryContainer.setVisibility(View.VISIBLE);

	}

    /**
     * Finds the views and sizes them from the scale factors onCreate set, so it must run after
     * those are computed. Two layout families exist: ASK, CUB and BS7 place many views in
     * RelativeLayouts and the other vendors in LinearLayouts, so every margin change casts
     * LayoutParams to the class that family uses. Typefaces are loaded here once and reused by the
     * rest of the class.
     */
    private void initViews() {
        new StringBuilder("dpScaleFactor ").append(densityScale);
        GlobalVariables.logDebug();
        new StringBuilder("sizeScaleFactor ").append(density);
        GlobalVariables.logDebug();
        new StringBuilder("buttonTextSizeScaleFactor ").append(buttonTextScale);
        GlobalVariables.logDebug();
        new StringBuilder("textSizeScaleFactor ").append(textScale);
        GlobalVariables.logDebug();

        // Both typefaces are read from the app's assets; later text styling in this class reuses
        // these two objects.
        regularTypeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
        boldTypeface = Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);

        LinearLayout bgContainer = null;
        RelativeLayout bgContainer2 = null;
        // Same vendor split used throughout: the background container is a RelativeLayout for ASK,
        // CUB and BS7 and a LinearLayout otherwise.
        if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
            bgContainer2 = (RelativeLayout) findViewById(R.id.bgContainer);
            bgContainer2.setBackgroundColor(0xffe5e5e5);
        } else {
            bgContainer = (LinearLayout) findViewById(R.id.bgContainer);
            bgContainer.setBackgroundColor(0xffe5e5e5);
        }

        //Start the scrollView
        BottomDetectedScrollView scrollView = (BottomDetectedScrollView) findViewById(R.id.bookdetailScrollView);
        scrollView.setBackgroundColor(0xffe5e5e5);
        // Scroll events drive review paging through onScrollChanged.
        scrollView.setScrollViewListener(this);

        //Start the header
        headerPanel = (LinearLayout) findViewById(R.id.header);
        if (!AppConfig.isOneLegacy) {
            headerPanel.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
        }
        backButton = (Button) findViewById(R.id.buttonMyShelf);
        descriptionTextView = (TextView) findViewById(R.id.headerMarketTextView);
        cartButton = (ImageButton) findViewById(R.id.buttonCheckOutCart);
        searchButton = (ImageButton) findViewById(R.id.buttonSearch);

        // Library builds hide the cart and search buttons but keep their space, since INVISIBLE
        // still takes part in layout.
        if (AppConfig.storeFeatures.contains("library")) {
            cartButton.setVisibility(View.INVISIBLE);
            searchButton.setVisibility(View.INVISIBLE);
        }

        // Half of the shorter screen side after a 50-unit gutter, in scaled units. For example,
        // 360 min dp, densityScale 2 and density 1.5 give (720 - 75) / 2 = 322.5. Most
        // widths below are derived from this value.
        screenWidth = (GlobalVariables.getMinScreenDp(this) * densityScale - 50 * density) / 2.0f;
        new StringBuilder("device display ").append(GlobalVariables.getMinScreenDp(this));
        GlobalVariables.logInfo();
        new StringBuilder("detailSectionLayoutWidth ").append(screenWidth);
        GlobalVariables.logInfo();
        new StringBuilder("ImageView width ").append((int) (screenWidth - 10 * density));
        GlobalVariables.logInfo();

        coverImage = (ImageView) findViewById(R.id.icon);
        RelativeLayout imageLayout = (RelativeLayout) coverImage.getParent();

        adultIcon = (ImageView) findViewById(R.id.adultOnlyImageView);
        loadingBar = (ProgressBar) findViewById(R.id.spinner);

        authorView = (TextView) findViewById(R.id.headerTextView);
        authorLabel = (TextView) findViewById(R.id.authorLabel);
        authorValue = (TextView) findViewById(R.id.TextViewAuthor);
        publisherLabel = (TextView) findViewById(R.id.publisherLabel);
        categoryLabel = (TextView) findViewById(R.id.categoryLabel);
        categoryTextView = (TextView) findViewById(R.id.TextViewCategory);
        publisherTextView = (TextView) findViewById(R.id.detailTextViewPublisher);
        discountLayout = (RelativeLayout) findViewById(R.id.youSaveLayout);
        youSaveLabel = (TextView) findViewById(R.id.youSaveLabel);
        discountPercentTextView = (TextView) findViewById(R.id.youSaveValue);
        isbnValue = (TextView) findViewById(R.id.TextViewISBN);

        // Example: screenWidth 322.5 and density 1.5 give 322.5 - 21 = 301.5.
        buttonWidth = screenWidth - 14 * density;

        buyButton = (Button) findViewById(R.id.ButtonBuy);
        sampleButton = (Button) findViewById(R.id.ButtonSample);
        subscribeButton = (Button) findViewById(R.id.ButtonSubscribe);
        wishListButton = (Button) findViewById(R.id.ButtonAddtoWishList);
        containerLayout = (LinearLayout) findViewById(R.id.bookSynopsisPanel);

        LinearLayout.LayoutParams containerLayoutLayoutParams;
        RelativeLayout.LayoutParams containerLayoutRelativeLayoutParams;
        // RelativeLayout params for ASK, CUB and BS7, LinearLayout params otherwise, matching the
        // parent each layout uses.
        if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
            containerLayoutRelativeLayoutParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
            // The top margin is negative, which pulls the panel up over the view above. With
            // density 1.5 it is (int) -1.5 = -1, because the cast truncates toward zero.
            containerLayoutRelativeLayoutParams.setMargins((int) (10 * density), (int) (-1 * density), (int) (10 * density), 0);
        } else {
            containerLayoutLayoutParams = (LinearLayout.LayoutParams) containerLayout.getLayoutParams();
            containerLayoutLayoutParams.setMargins((int) (10 * density), (int) (-1 * density), (int) (10 * density), 0);
        }


        bookDetailText = (TextView) findViewById(R.id.TextViewBookDetail);

        LinearLayout bookInfoPanelContainer = (LinearLayout) findViewById(R.id.bookInfoPanel);
        LinearLayout.LayoutParams bookInfoPanelContainerLayoutParams;
        RelativeLayout.LayoutParams bookInfoPanelContainerRelativeLayoutParams;
        if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
            bookInfoPanelContainerRelativeLayoutParams = (RelativeLayout.LayoutParams) bookInfoPanelContainer.getLayoutParams();
            bookInfoPanelContainerRelativeLayoutParams.setMargins((int) (10 * density), (int) (10 * density), (int) (10 * density), 0);
        } else {
            bookInfoPanelContainerLayoutParams = (LinearLayout.LayoutParams) bookInfoPanelContainer.getLayoutParams();
            bookInfoPanelContainerLayoutParams.setMargins((int) (10 * density), (int) (10 * density), (int) (10 * density), 0);
        }


        coverPrice = (TextView) findViewById(R.id.TextViewCoverPrice);
        priceBahtLabel = (TextView) findViewById(R.id.TextVewPriceBahtLabel);
        priceBaht = (TextView) findViewById(R.id.TextViewPriceBaht);
        saveLabelView = (TextView) findViewById(R.id.TextViewYouSaveLabel);
        discountPercentView = (TextView) findViewById(R.id.TextViewYouSave);
        fileTypeView = (TextView) findViewById(R.id.TextViewFileType);
        fileSize = (TextView) findViewById(R.id.TextViewFileSize);
        pageCountView = (TextView) findViewById(R.id.TextViewPageCount);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar1);
        addReviewButton = (Button) findViewById(R.id.ButtonComment);
        autoRenewLayout = (LinearLayout) findViewById(R.id.spoillayout);
        spoilerSwitch = (Switch) findViewById(R.id.spoilerCheckBox);
        spoilerDescription = (TextView) findViewById(R.id.spoilerDescription);
        commentListView = (ListView) findViewById(R.id.commentListView);
        loadMoreButton = (Button) findViewById(R.id.ButtonLoadMoreComment);
        bottomLayout = (LinearLayout) findViewById(R.id.youtubeWebViewContainer);
        descriptionWebView = (WebView) findViewById(R.id.youtubeWebView);

        if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
            RelativeLayout.LayoutParams addReviewButtonRelativeLayoutParmas = (RelativeLayout.LayoutParams) addReviewButton.getLayoutParams();
            addReviewButtonRelativeLayoutParmas.setMargins((int) (10 * density), (int) (10 * density), (int) (10 * density), 0);

            RelativeLayout.LayoutParams autoRenewLayoutRelativeLayoutParams = (RelativeLayout.LayoutParams) autoRenewLayout.getLayoutParams();
            autoRenewLayoutRelativeLayoutParams.setMargins((int) (10 * density), (int) (10 * density), (int) (10 * density), 0);

            RelativeLayout.LayoutParams commentListViewRelativeLayoutParams = (RelativeLayout.LayoutParams) commentListView.getLayoutParams();
            commentListViewRelativeLayoutParams.setMargins((int) (10 * density), (int) (5 * density), (int) (10 * density), 0);

            RelativeLayout.LayoutParams loadMoreButtonRelativeLayoutParams = (RelativeLayout.LayoutParams) loadMoreButton.getLayoutParams();
            loadMoreButtonRelativeLayoutParams.setMargins((int) (10 * density), (int) (5 * density), (int) (10 * density), 0);
        } else {
            LinearLayout.LayoutParams addReviewButtonLinearLayoutParmas = (LinearLayout.LayoutParams) addReviewButton.getLayoutParams();
            addReviewButtonLinearLayoutParmas.setMargins((int) (10 * density), (int) (10 * density), (int) (10 * density), 0);

            LinearLayout.LayoutParams autoRenewLayoutLinearLayoutParams = (LinearLayout.LayoutParams) autoRenewLayout.getLayoutParams();
            autoRenewLayoutLinearLayoutParams.setMargins((int) (10 * density), (int) (10 * density), (int) (10 * density), 0);

            LinearLayout.LayoutParams commentListViewLinearLayoutParams = (LinearLayout.LayoutParams) commentListView.getLayoutParams();
            commentListViewLinearLayoutParams.setMargins((int) (10 * density), (int) (5 * density), (int) (10 * density), 0);

            LinearLayout.LayoutParams loadMoreButtonLinearLayoutParams = (LinearLayout.LayoutParams) loadMoreButton.getLayoutParams();
            loadMoreButtonLinearLayoutParams.setMargins((int) (10 * density), (int) (5 * density), (int) (10 * density), 0);
        }


        loadMoreLayout = (LinearLayout) findViewById(R.id.loadmorecommentLayout);

        loadMoreProgress = (ProgressBar) findViewById(R.id.loadmoreCommentProgressBar);
        loadMoreProgress.getLayoutParams().height = (int) (35f * density);
        loadMoreProgress.getLayoutParams().width = (int) (35f * density);

        loadMoreLabel = (TextView) findViewById(R.id.loadmoreLabel);
        // The text size is in sp from textScale, while the height is in pixels from
        // density. The two scale separately.
        loadMoreLabel.setTextSize(28f * textScale);
        loadMoreLabel.getLayoutParams().height = (int) (28 * density);
        loadMoreLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        loadMoreLabel.setTypeface(regularTypeface);


        if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {

            backButton.getLayoutParams().width = (int) (90 * density);
            backButton.getLayoutParams().height = (int) (31 * density);
            backButton.setTextSize(buttonTextScale * 31);
            backButton.setPadding((int) (5 * density), (int) (2 * density), (int) (5 * density), (int) (5 * density));
            backButton.setTypeface(regularTypeface);

            descriptionTextView.getLayoutParams().height = (int) (35 * density);
            descriptionTextView.setTextSize(textScale * 35);
            descriptionTextView.setPadding((int) (5 * density), (int) (0 * density), (int) (0 * density), (int) (5 * density));
            descriptionTextView.setTypeface(boldTypeface);

            cartButton.getLayoutParams().width = (int) (42 * density);
            cartButton.getLayoutParams().height = (int) (31 * density);
            cartButton.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));

            searchButton.getLayoutParams().width = (int) (42 * density);
            searchButton.getLayoutParams().height = (int) (31 * density);
            searchButton.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
            LinearLayout.LayoutParams searchButtonLinearLayoutParams = (LinearLayout.LayoutParams) searchButton.getLayoutParams();
            searchButtonLinearLayoutParams.setMargins((int) (2 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));

            loadingBar.getLayoutParams().width = (int) (32 * density);
            loadingBar.getLayoutParams().height = (int) (32 * density);
            // The top margin pushes the spinner well down into the cover area. With
            // density 1.5 it is 225 px.
            RelativeLayout.LayoutParams loadingBarRelativeLayoutParams = (RelativeLayout.LayoutParams) loadingBar.getLayoutParams();
            loadingBarRelativeLayoutParams.setMargins(0, (int) (150 * density), 0, 0);

            // The cover area spans the half-screen column minus 10 scaled units, with a 10-unit
            // gap to its right.
            imageLayout.getLayoutParams().width = (int) (screenWidth - 10 * density);
            LinearLayout.LayoutParams imageLayoutLinearLayoutParams = (LinearLayout.LayoutParams) imageLayout.getLayoutParams();
            imageLayoutLinearLayoutParams.setMargins(0, 0, (int) (10 * density), 0);

            if (adultIcon != null) {
                // The icon is scaled to 70% of its 40 by 24 base. With density 1.5 that is
                // (int) 42.0 = 42 by (int) 25.2 = 25.
                adultIcon.getLayoutParams().width = (int) (40 * density * 0.7);
                adultIcon.getLayoutParams().height = (int) (24 * density * 0.7);
                LinearLayout.LayoutParams adultIconLinearLayoutParams = (LinearLayout.LayoutParams) adultIcon.getLayoutParams();
                adultIconLinearLayoutParams.setMargins(0, (int) (13 * density), 0, 0);
            }
            LinearLayout detailPanel = (LinearLayout) findViewById(R.id.bookDetailPanel);
            detailPanel.setPadding((int) (10 * density), (int) (10 * density), (int) (10 * density), (int) (10 * density));
            RelativeLayout.LayoutParams detailPanelRelativeLayoutParams = (RelativeLayout.LayoutParams) detailPanel.getLayoutParams();
            detailPanelRelativeLayoutParams.setMargins((int) (10 * density), (int) (10 * density), (int) (10 * density), 0);
            ((RelativeLayout) detailPanel.getParent()).setPadding(0, 0, 0, (int) (20 * density));

            LinearLayout.LayoutParams categorySeparatorLinearLayoutParams = (LinearLayout.LayoutParams) ((TextView) findViewById(R.id.categorySeparator)).getLayoutParams();
            categorySeparatorLinearLayoutParams.setMargins(0, (int) (5 * density), 0, (int) (5 * density));
            LinearLayout.LayoutParams borrowSeparatorLinearLayoutParams = (LinearLayout.LayoutParams) ((TextView) findViewById(R.id.borrowSeparator)).getLayoutParams();
            borrowSeparatorLinearLayoutParams.setMargins(0, (int) (5 * density), 0, (int) (5 * density));
            buySeparator = (TextView) findViewById(R.id.buySeparator);
            LinearLayout.LayoutParams buySeparatorLinearLayoutParams = (LinearLayout.LayoutParams) buySeparator.getLayoutParams();
            buySeparatorLinearLayoutParams.setMargins(0, 0, 0, (int) (5 * density));

            // Only this layout family has the rating image and count text; bindBookDetails checks
            // ratingBarImage for null because other layouts leave it unset.
            ratingBarImage = (ImageView) findViewById(R.id.ratingBarImageView);
            ratingBarImage.getLayoutParams().height = (int) (30 * density);
            ratingBarImage.getLayoutParams().width = (int) (screenWidth - 5 * density);
            LinearLayout.LayoutParams ratingBarImageLinearLayout = (LinearLayout.LayoutParams) ratingBarImage.getLayoutParams();
            ratingBarImageLinearLayout.setMargins(0, (int) (5 * density), (int) (2 * density), 0);

            ratingCountText = (TextView) findViewById(R.id.ratingCountTextView);
            ratingCountText.getLayoutParams().height = (int) (20 * density);
            ratingCountText.setTextSize(20 * textScale);
            ratingCountText.setTypeface(regularTypeface);

            // promotionContainer is assigned only in this branch, and showPromotionBenefits writes
            // to it.
            promotionContainer = (LinearLayout) findViewById(R.id.storebookdetail_promotionContainer);
            RelativeLayout.LayoutParams promotionContainerRelativeLayoutParmas = (RelativeLayout.LayoutParams) promotionContainer.getLayoutParams();
            promotionContainerRelativeLayoutParmas.setMargins((int) (10 * density), (int) (10 * density), (int) (10 * density), (int) (10 * density));

            coverPrice.getLayoutParams().height = (int) (30 * density);
            coverPrice.setPadding((int) (20 * density), 0, 0, 0);
            coverPrice.setTextSize(24 * textScale);
            coverPrice.setTypeface(regularTypeface);

            authorView.setPadding((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
            authorView.setTextSize(35 * textScale);
            authorView.setTypeface(boldTypeface);

            authorValue.getLayoutParams().height = (int) (28 * density);
            authorValue.setTextSize(24 * textScale);
            authorValue.setTypeface(regularTypeface);

            categoryTextView.getLayoutParams().height = (int) (28 * density);
            categoryTextView.setTextSize(24 * textScale);
            categoryTextView.setTypeface(regularTypeface);

            publisherTextView.getLayoutParams().height = (int) (28 * density);
            publisherTextView.setTextSize(24 * textScale);
            publisherTextView.setTypeface(regularTypeface);

            ((LinearLayout) authorValue.getParent()).getLayoutParams().width = (int) (screenWidth - 10 * density);
            LinearLayout.LayoutParams authorValueParentlayoutParam = (LinearLayout.LayoutParams) ((LinearLayout) authorValue.getParent()).getLayoutParams();
            authorValueParentlayoutParam.setMargins(0, (int) (5 * density), 0, 0);

            buyButton.getLayoutParams().height = (int) (36 * density);
            buyButton.getLayoutParams().width = (int) buttonWidth;
            buyButton.setTextSize(36 * buttonTextScale);
            buyButton.setTypeface(regularTypeface);

            sampleButton.getLayoutParams().height = (int) (36 * density);
            sampleButton.getLayoutParams().width = (int) buttonWidth;
            sampleButton.setTextSize(36 * buttonTextScale);
            sampleButton.setTypeface(regularTypeface);

            subscribeButton.getLayoutParams().height = (int) (36 * density);
            subscribeButton.getLayoutParams().width = (int) buttonWidth;
            subscribeButton.setTextSize(36 * buttonTextScale);
            subscribeButton.setTypeface(regularTypeface);

            wishListButton.getLayoutParams().height = (int) (36 * density);
            wishListButton.getLayoutParams().width = (int) buttonWidth;
            wishListButton.setTextSize(36 * buttonTextScale);
            wishListButton.setTypeface(regularTypeface);

            bookDetailText.setPadding((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
            bookDetailText.setTypeface(regularTypeface);
            // Unlike the other texts, this size uses density divided by densityScale. For
            // example, 13 * 1.5 / 2 = 9.75 sp.
            bookDetailText.setTextSize(13 * density / densityScale);

            priceBahtLabel.getLayoutParams().height = (int) (30 * density);
            priceBahtLabel.setPadding((int) (20 * density), 0, 0, 0);
            priceBahtLabel.setTextSize(24 * textScale);
            priceBahtLabel.setTypeface(regularTypeface);

            priceBaht.getLayoutParams().height = (int) (30 * density);
            priceBaht.setTextSize(24 * textScale);
            priceBaht.setTypeface(regularTypeface);

            saveLabelView.getLayoutParams().height = (int) (30 * density);
            saveLabelView.setPadding((int) (20 * density), 0, 0, 0);
            saveLabelView.setTextSize(24 * textScale);
            saveLabelView.setTypeface(regularTypeface);

            discountPercentView.getLayoutParams().height = (int) (30 * density);
            discountPercentView.setTextSize(24 * textScale);
            discountPercentView.setTypeface(regularTypeface);

            fileTypeView.getLayoutParams().height = (int) (30 * density);
            fileTypeView.setPadding((int) (5 * density), 0, 0, 0);
            fileTypeView.setTextSize(24 * textScale);
            fileTypeView.setTypeface(regularTypeface);

            fileSize.getLayoutParams().height = (int) (30 * density);
            fileSize.setPadding((int) (5 * density), 0, 0, 0);
            fileSize.setTextSize(24 * textScale);
            fileSize.setTypeface(regularTypeface);

            pageCountView.getLayoutParams().height = (int) (30 * density);
            pageCountView.setPadding((int) (5 * density), 0, 0, 0);
            pageCountView.setTextSize(24 * textScale);
            pageCountView.setTypeface(regularTypeface);


            addReviewButton.getLayoutParams().height = (int) (36 * density);
            addReviewButton.setTextSize(36 * buttonTextScale);
            addReviewButton.setTypeface(regularTypeface);

            loadMoreButton.getLayoutParams().height = (int) (36 * density);
            loadMoreButton.setTextSize(36 * buttonTextScale);
            loadMoreButton.setTypeface(regularTypeface);

            spoilerDescription.getLayoutParams().height = (int) (20 * density);
            spoilerDescription.setTextSize(20f * textScale);
            spoilerDescription.setTypeface(regularTypeface);

            // Legacy theme: dark backgrounds and a separate header whose back button finishes this
            // screen.
            if (AppConfig.isOneLegacy) {
                bgContainer2.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));

                scrollView.setBackgroundColor(Color.parseColor("#242424"));

                theoneHeader = (LinearLayout) findViewById(R.id.theone_header);
                theoneHeader.setVisibility(View.VISIBLE);

                theoneHeaderBarLeft = (LinearLayout) findViewById(R.id.theone_headerBarLeft);
                headerImage = (ImageView) findViewById(R.id.theone_headerCenterImageView);
                freePartLayout = (LinearLayout) findViewById(R.id.theone_headerBarRight);
                iconBannerImage = (ImageView) findViewById(R.id.theone_iconBanner);
                secondaryAuthorView = (TextView) findViewById(R.id.theone_headerMarketTextView);
                actionButton = (Button) findViewById(R.id.theone_buttonBack);
                // searchButton is reassigned to the legacy header's button, so onCreate attaches
                // the search listener to that one.
                searchButton = (ImageButton) findViewById(R.id.theone_buttonSearch);
                pointText = (TextView) findViewById(R.id.theone_HeaderTheOnePoint);
                theOneCardIcon = (ImageView) findViewById(R.id.theoneCardIconlabel);
                authorView.setVisibility(View.GONE);     //Always hide!


                if (GlobalVariables.isTablet(this)) {
                    theoneHeaderBarLeft.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    headerImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    freePartLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                }
                actionButton.getLayoutParams().width = (int) (90 * density);
                actionButton.getLayoutParams().height = (int) (31 * density);
                actionButton.setTextSize(40 * buttonTextScale);

                iconBannerImage.getLayoutParams().width = (int) (70 * density);
                iconBannerImage.getLayoutParams().height = (int) (70 * density);

                secondaryAuthorView.getLayoutParams().height = (int) (30 * density);
                secondaryAuthorView.setTextSize(30 * textScale);

                pointText.getLayoutParams().height = (int) (30 * density);
                pointText.setTextSize(30 * textScale);

                theOneCardIcon.getLayoutParams().width = (int) (40 * density);
                theOneCardIcon.getLayoutParams().height = (int) (40 * density);

                // Points appear only once a point-info reply has set isSyncing; otherwise the text
                // is hidden.
                if (GlobalVariables.isSyncing == true) {
                    theOneCardIcon.setVisibility(View.VISIBLE);
                    pointText.setText(": " + GlobalVariables.activeDownloads + " pts");
                } else {
                    pointText.setVisibility(View.GONE);
                }


                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    secondaryAuthorView.setText("รายละเอียด");
                    actionButton.setText("กลับ");

                }

                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }
                });

            }
        } else if ("NIP".equals(AppConfig.vendorCode)) {
            // NIP: the description WebView may host embedded video, so JavaScript and plugins are
            // enabled and zoom is allowed without on-screen controls.
            mainLogoImage = (ImageView) findViewById(R.id.mainLogoImageView);
            shelfBannerImage = (ImageView) findViewById(R.id.shelfBannerBackground);
            wishListButton = (Button) findViewById(R.id.ButtonAddtoWishList);
            relatedBookText = (TextView) findViewById(R.id.relatedBookTextView);
            descriptionWebView.getSettings().setJavaScriptEnabled(true);
            descriptionWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            descriptionWebView.setWebChromeClient(new WebChromeClient());
            descriptionWebView.getSettings().setBuiltInZoomControls(true);
            descriptionWebView.getSettings().setDisplayZoomControls(false);

            discountLayout.getLayoutParams().width = (int) (60 * density);
            discountLayout.getLayoutParams().height = (int) (37 * density);

            youSaveLabel.getLayoutParams().height = (int) (15 * density);
            // Sizes given with an explicit SP unit; the one-argument setTextSize used elsewhere
            // also takes sp.
            youSaveLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20 * textScale);
            youSaveLabel.setTypeface(regularTypeface);

            discountPercentTextView.getLayoutParams().height = (int) (18 * density);
            discountPercentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24 * textScale);
            discountPercentTextView.setTypeface(boldTypeface);

            backButton.getLayoutParams().width = (int) (90 * density);
            backButton.getLayoutParams().height = (int) (31 * density);
            backButton.setPadding((int) (5 * density), (int) (2 * density), (int) (5 * density), (int) (5 * density));
            backButton.setTextSize(buttonTextScale * 30);
            backButton.setTypeface(boldTypeface);

            descriptionTextView.getLayoutParams().height = (int) (28 * density);
            descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24 * textScale);
            descriptionTextView.setPadding((int) (5 * density), (int) (0 * density), (int) (0 * density), (int) (5 * density));
            descriptionTextView.setTypeface(boldTypeface);

            headerPanel.getLayoutParams().height = (int) (60 * density);

            mainLogoImage.getLayoutParams().width = (int) (50 * density);
            mainLogoImage.getLayoutParams().height = (int) (50 * density);

            authorView.getLayoutParams().height = (int) (24 * density);
            authorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24 * textScale);
            authorView.setTypeface(boldTypeface);

            authorLabel.getLayoutParams().height = (int) (27 * density);
            authorLabel.setTextSize(27 * textScale);
            authorLabel.setTypeface(regularTypeface);
            authorLabel.setText(ActivityCompat21.a.b(R.string.author_text) + " : ");

            authorValue.getLayoutParams().height = (int) (27 * density);
            authorValue.setTextSize(27 * textScale);
            authorValue.setTypeface(regularTypeface);

            publisherLabel.getLayoutParams().height = (int) (27 * density);
            publisherLabel.setTextSize(27 * textScale);
            publisherLabel.setTypeface(regularTypeface);
            publisherLabel.setText(ActivityCompat21.a.b(R.string.publisher_text) + " : ");

            publisherTextView.getLayoutParams().height = (int) (27 * density);
            publisherTextView.setTextSize(27 * textScale);
            publisherTextView.setTypeface(regularTypeface);

            pageCountView.getLayoutParams().height = (int) (27 * density);
            pageCountView.setTextSize(27 * textScale);
            pageCountView.setTypeface(regularTypeface);

            categoryLabel.getLayoutParams().height = (int) (27 * density);
            categoryLabel.setTextSize(27 * textScale);
            categoryLabel.setTypeface(regularTypeface);
            categoryLabel.setText(ActivityCompat21.a.b(R.string.book_category_text) + " : ");

            categoryTextView.getLayoutParams().height = (int) (27 * density);
            categoryTextView.setTextSize(27 * textScale);
            categoryTextView.setTypeface(regularTypeface);

            isbnValue.getLayoutParams().height = (int) (27 * density);
            isbnValue.setTextSize(27 * textScale);
            isbnValue.setTypeface(regularTypeface);

            coverPrice.getLayoutParams().height = (int) (27 * density);
            coverPrice.setTextSize(27 * textScale);
            coverPrice.setTypeface(regularTypeface);

            priceBaht.getLayoutParams().height = (int) (27 * density);
            priceBaht.setTextSize(27 * textScale);
            priceBaht.setTypeface(regularTypeface);

            fileSize.getLayoutParams().height = (int) (27 * density);
            fileSize.setTextSize(27 * textScale);
            fileSize.setTypeface(regularTypeface);

            fileTypeView.getLayoutParams().height = (int) (27 * density);
            fileTypeView.setTextSize(27 * textScale);
            fileTypeView.setTypeface(regularTypeface);

            saveLabelView.getLayoutParams().height = (int) (27 * density);
            saveLabelView.setTextSize(27 * textScale);
            saveLabelView.setTypeface(regularTypeface);
            saveLabelView.setText(ActivityCompat21.a.b(R.string.yousave_text));

            discountPercentView.getLayoutParams().height = (int) (27 * density);
            discountPercentView.setTextSize(27 * textScale);
            discountPercentView.setTypeface(regularTypeface);
            bookDetailText.setTextSize(25f * textScale);
            bookDetailText.setTypeface(regularTypeface);

            cartButton.getLayoutParams().width = (int) (35 * density);
            cartButton.getLayoutParams().height = (int) (35 * density);
            cartButton.setPadding((int) (6 * density), (int) (6 * density), (int) (6 * density), (int) (6 * density));

            relatedBookText.setTextSize(25 * textScale);
            relatedBookText.setTypeface(regularTypeface);

            sampleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30 * buttonTextScale);
            sampleButton.setTypeface(regularTypeface);
            sampleButton.getLayoutParams().height = (int) (32 * density);
            sampleButton.getLayoutParams().width = (int) (90 * density);

            buyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30 * buttonTextScale);
            buyButton.getLayoutParams().width = (int) (80 * density);
            buyButton.getLayoutParams().height = (int) (32 * density);
            buyButton.setTypeface(regularTypeface);

            spoilerDescription.getLayoutParams().height = (int) (20 * density);
            spoilerDescription.setTextSize(20 * textScale);
            spoilerDescription.setTypeface(regularTypeface);

            // Phone and tablet NIP layouts hold these buttons in different parent types, so the
            // params class follows isTablet.
            if (!GlobalVariables.isTablet(this)) {
                LinearLayout.LayoutParams buyButtonLPs = (LinearLayout.LayoutParams) buyButton.getLayoutParams();
                buyButtonLPs.setMargins((int) (5 * density), 0, 0, 0);
                LinearLayout.LayoutParams sampleButtonLPs = (LinearLayout.LayoutParams) sampleButton.getLayoutParams();
                sampleButtonLPs.setMargins(0, 0, 0, 0);
            } else {
                RelativeLayout.LayoutParams buyButtonLPs = (RelativeLayout.LayoutParams) buyButton.getLayoutParams();
                buyButtonLPs.setMargins((int) (5 * density), (int) (7 * density), 0, 0);
                RelativeLayout.LayoutParams sampleButtonLPs = (RelativeLayout.LayoutParams) sampleButton.getLayoutParams();
                sampleButtonLPs.setMargins(0, (int) (7 * density), 0, 0);
            }

            subscribeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30 * buttonTextScale);
            subscribeButton.getLayoutParams().width = (int) (80 * density);
            subscribeButton.getLayoutParams().height = (int) (32 * density);
            subscribeButton.setTypeface(regularTypeface);

            if (!GlobalVariables.isTablet(this)) {
                LinearLayout.LayoutParams subscribeButtonLPs = (LinearLayout.LayoutParams) subscribeButton.getLayoutParams();
                subscribeButtonLPs.setMargins((int) (5 * density), 0, 0, 0);

            } else {
                RelativeLayout.LayoutParams subscribeButtonLPs = (RelativeLayout.LayoutParams) subscribeButton.getLayoutParams();
                subscribeButtonLPs.setMargins((int) (5 * density), (int) (7 * density), 0, 0);
            }

            wishListButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30 * buttonTextScale);
            wishListButton.getLayoutParams().width = (int) (80 * density);
            wishListButton.getLayoutParams().height = (int) (32 * density);
            wishListButton.setTypeface(regularTypeface);
            wishListButton.setText(ActivityCompat21.a.b(R.string.addwishlist_text));

            addReviewButton.getLayoutParams().height = (int) (36 * density);
            addReviewButton.setTextSize(36 * buttonTextScale);
            addReviewButton.setTypeface(regularTypeface);

            searchButton.getLayoutParams().width = (int) (35 * density);
            searchButton.getLayoutParams().height = (int) (35 * density);
            searchButton.setPadding((int) (6 * density), (int) (6 * density), (int) (6 * density), (int) (6 * density));

            RelativeLayout.LayoutParams searchButtonRelativeLayout = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
            searchButtonRelativeLayout.setMargins((int) (2 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
            if ("nip".equals("nwe")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                try {
                    if (GlobalVariables.bookDetail == null) loadSelectedTheme();
                    JSONObject vendor = new JSONObject(GlobalVariables.bookDetail.toJson());
                    File mainLogolFile = new File(vendor.getJSONObject("main_logo_img").getString("value"));
                    if (mainLogolFile.exists()) {
                        Bitmap mainLogoBitmap = BitmapFactory.decodeFile(mainLogolFile.getAbsolutePath(), options);
                        mainLogoImage.setImageBitmap(mainLogoBitmap);
                    }
                    File shelfBottomLogolFile = new File(vendor.getJSONObject("shelf_banner_img").getString("value"));
                    if (shelfBottomLogolFile.exists())
                        shelfBannerImage.setImageDrawable(Drawable.createFromPath(shelfBottomLogolFile.getAbsolutePath()));
                    headerPanel.setBackgroundColor(GlobalVariables.parseHexColor(vendor.getJSONObject("main_color").getString("value")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the user's theme into GlobalVariables.bookDetail. The users row gives
     * selected_theme_id and default_theme_id; with no row both stay 0. The themes row for that
     * user and id supplies its theme_modify JSON. No matching theme row leaves bookDetail
     * unchanged, and malformed JSON is only printed.
     */
    private static void loadSelectedTheme() {
        SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[]{GlobalVariables.userProfile.getUserName()});
        int userSelectedThemeId = 0;
        int defaultThemeId = 0;
        if (cursor.moveToFirst()) {
            userSelectedThemeId = cursor.getInt(cursor.getColumnIndex("selected_theme_id"));
            defaultThemeId = cursor.getInt(cursor.getColumnIndex("default_theme_id"));
        }
        cursor.close();
        db.close();

        // A selected id of 0 means no choice was made, so the default theme id is used.
        if (userSelectedThemeId == 0) {
            userSelectedThemeId = defaultThemeId;
        }

        (new StringBuilder("StoreTabSection user selected theme id = ")).append(userSelectedThemeId);

        GlobalVariables.ensureInitialized();
        db = GlobalVariables.dbHelper.getReadableDatabase();
        cursor = db.rawQuery(
                "SELECT * FROM themes " +
                "WHERE user_name = ? " +
                "AND theme_id = ?", new String[]{GlobalVariables.userProfile.getUserName(), "" + userSelectedThemeId});
        // Only the first matching theme row is read.
        if (cursor.moveToFirst()) {
            try {
                JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("theme_modify")));

                Theme theme = new Theme(json);
                theme.setJson(cursor.getString(cursor.getColumnIndexOrThrow("theme_modify")));
                GlobalVariables.bookDetail = theme;

            } catch (JSONException je) {
                je.printStackTrace();
            }

        }

        db.close();
        cursor.close();
    }

    /**
     * Copies the fields parsed from the detail reply into the views: names, file type, prices,
     * discount, rating, buy and sample states, cover and borrow figures. It runs only after that
     * reply has filled them. Button states are decided in sequence, and later steps can disable
     * what earlier ones enabled, so an owned book ends disabled even when it is free.
     */
    private void bindBookDetails() {
        DecimalFormat df = new DecimalFormat("0");
        // Each text is passed through GlobalVariables.cleanText before display; the author and
        // publisher go through it a second time below.
        String authorCleaned = GlobalVariables.cleanText(author);
        String publisherCleaned = GlobalVariables.cleanText(publisherName);
        String categoryNameCleaned = GlobalVariables.cleanText(categoryName);
        String isbnCleaned = GlobalVariables.cleanText(isbn);
        String fileTypeCleaned = GlobalVariables.cleanText(fileType);

        SpannableString authorText = new SpannableString(GlobalVariables.cleanText(authorCleaned));
        authorText.setSpan(new UnderlineSpan(), 0, authorText.length(), 0);
        this.authorValue.setText(authorText);

        SpannableString publisherText = new SpannableString(GlobalVariables.cleanText(publisherCleaned));
        publisherText.setSpan(new UnderlineSpan(), 0, publisherText.length(), 0);
        this.publisherTextView.setText(publisherText);

        SpannableString categoryText = new SpannableString(categoryNameCleaned.trim());
        categoryText.setSpan(new UnderlineSpan(), 0, categoryText.length(), 0);
        this.categoryTextView.setText(categoryText);

        // File type text: structured books are "interactive book", with ", epub" when an alter
        // file exists; otherwise alter gives "pdf, epub", mpub gives "epub", and anything else
        // "pdf".
        String fileTypeText = "pdf";
        if(hasStruct){
            if (alterAvailable) {
                fileTypeText = "interactive book, epub";
            }
            else {
                fileTypeText = "interactive book";
            }
        }
        else {
            if (alterAvailable) {
                fileTypeText = "pdf, epub";
            } else {
                if("mpub".equals(fileTypeCleaned)) {
                    fileTypeText = "epub";
                    }
                }
            }

        // language mode 0 is Thai
        if(GlobalVariables.getEffectiveLanguageMode() == 0)
            fileTypeView.setText("ชนิดไฟล์ : " + fileTypeText);
        else
            fileTypeView.setText("File Type : " + fileTypeText);

        // NIP overwrites the text just set with its own resource label and shows any unrecognised
        // type by its raw name.
        if("NIP".equals(AppConfig.vendorCode)) {
            isbnValue.setText("ISBN : " + isbnCleaned);
            TextView ft = (TextView) findViewById(R.id.TextViewFileType);
            if (hasStruct) {
                ft.setText(ActivityCompat21.a.b(R.string.file_type_text) + " : " + "interactive book");
            } else if (alterAvailable) {
                ft.setText(ActivityCompat21.a.b(R.string.file_type_text) + " : " + "pdf, epub");
            } else if (fileTypeCleaned.equals("mpub")) {
                ft.setText(ActivityCompat21.a.b(R.string.file_type_text) + " : " + "epub");
            } else if (fileTypeCleaned.equals("meb")) {
                ft.setText(ActivityCompat21.a.b(R.string.file_type_text) + " : " + "pdf");
            } else {
                ft.setText(ActivityCompat21.a.b(R.string.file_type_text) + " : " + fileTypeCleaned);
            }
        }
        authorView.setText(GlobalVariables.cleanText(bookTitle));
        if (secondaryAuthorView != null) {
            secondaryAuthorView.setText(GlobalVariables.cleanText(bookTitle));
        }
        bookDetailText.setText(GlobalVariables.cleanText(description));
        if (bookDetailText.getText() != null && !"".equals(bookDetailText.getText())) {
            containerLayout.setVisibility(View.VISIBLE);
        } else {
            containerLayout.setVisibility(View.GONE);
        }



        // mpub books without an alter file hide the page count; all others show bookFileCount.
        if("mpub".equals(fileTypeCleaned) && !alterAvailable){
            pageCountView.setVisibility(View.GONE);
        } else {
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                pageCountView.setText("จำนวนหน้า : " + bookFileCount + " หน้า");
            } else {
                pageCountView.setText("Page : " + bookFileCount + " pages");
            }
        }

            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                coverPrice.setText("ราคาปก : " + df.format(bookCoverPrice) + " บาท");
                priceBahtLabel.setText("ราคาขายจริง : ");
                if("nip".equals("nwe")) {
                    priceBaht.setText("ราคาขาย : " + df.format(bahtPrice) + " บาท");
                } else {
                    priceBaht.setText(df.format(bahtPrice) + " บาท");
                }
                DecimalFormat df2 = new DecimalFormat("0.00");
                // Size in MB from bytes: 5,242,880 / 1,048,576 shows "5.00".
                fileSize.setText("ขนาดไฟล์ : " + df2.format(bookFileSize / (1024 * 1024.0)) + " MB");
            } else {
                coverPrice.setText("Cover price : " + df.format(bookCoverPrice) + " Bht");
                priceBahtLabel.setText("Sale price : ");
                if("nip".equals("nwe")) {
                    priceBaht.setText("Sale price : " + df.format(bahtPrice) + " Bht");
                } else {
                    priceBaht.setText(df.format(bahtPrice) + " Bht");
                }
                DecimalFormat df2 = new DecimalFormat("0.00");
                fileSize.setText("File Size : " + df2.format(bookFileSize / (1024 * 1024.0)) + " MB");
            }


        // Example: cover 250 and sale 199 give (51 * 100) / 250 = 20.4, shown as "20%". A negative
        // result is clamped to 0, and a zero cover price hides the line whatever the percent.
        double discountPercentage = (bookCoverPrice == 0) ? 100 : ((bookCoverPrice - bahtPrice) * 100.00) / bookCoverPrice;
        if (discountPercentage < 0) discountPercentage = 0;
        if ((discountPercentage != 0) && bookCoverPrice != 0.00) {
            if("nip".equals("nwe")) {
                discountLayout.setVisibility(View.VISIBLE);
                saveLabelView.setVisibility(View.GONE);
                discountPercentView.setVisibility(View.GONE);
                discountPercentTextView.setText(df.format(discountPercentage) + "%");
            } else {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    saveLabelView.setText("ประหยัดถึง : ");
                } else {
                    saveLabelView.setText("You Save : ");
                }
                discountPercentView.setText(df.format(discountPercentage) + "%");
            }
        } else {
            saveLabelView.setText("");
            discountPercentView.setText("");
            discountLayout.setVisibility(View.GONE);
        }

        if (ratingBarImage != null) {


            ratingBarImage.setImageResource(R.drawable.ratingbar_0);
            // Rounds up to the next half star: rating 3.2 gives ceil(6.4) = 7 and the 3.5-star
            // image. Any result outside 0 to 10 falls to the empty image.
            switch ((int) Math.ceil(rating * 2)) {
                case 0:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_0);
                    break;
                case 1:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_0_5);
                    break;
                case 2:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_1);
                    break;
                case 3:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_1_5);
                    break;
                case 4:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_2);
                    break;
                case 5:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_2_5);
                    break;
                case 6:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_3);
                    break;
                case 7:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_3_5);
                    break;
                case 8:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_4);
                    break;
                case 9:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_4_5);
                    break;
                case 10:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_5);
                    break;
                default:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_0);
                    break;
            }

            // Whole ratings print without decimals, for example 4.0 as "4"; others keep one
            // decimal, for example 3.5 as "3.5".
            if (ratingCount > 0) {
                String stringStars = "" + (int)rating;
                if(rating != (int)rating){
                    DecimalFormat starsFormat = new DecimalFormat("0.0");
                    stringStars = starsFormat.format(rating);
                }

                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    ratingCountText.setText("- " + stringStars + " ดวง จาก " + ratingCount + " คน -");
                } else {
                    ratingCountText.setText("- " + stringStars + " Stars From " + ratingCount + " Rating -");
                }
            } else {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    ratingCountText.setText("ยังไม่มีการให้คะแนน");
                } else {
                    ratingCountText.setText("No Rating");
                }
            }
        }


        // The RatingBar gets the raw rating when the layout has one.
        if (ratingBar != null) {
            ratingBar.setRating((float) rating);
        }

        if("NIP".equals(AppConfig.vendorCode)) {
            sampleButton.setText(ActivityCompat21.a.b(R.string.sample_text));
            buyButton.setText(ActivityCompat21.a.b(R.string.buybook_text));
        }
        else {
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                sampleButton.setText("ทดลองอ่าน");
            } else {
                sampleButton.setText("Get Sample");
            }
        }


        DecimalFormat df_get = new DecimalFormat("0");

        // NIP labels come from resources: the restore label for a confirmed book, and the free
        // label when the price is 0 or isCurrentBookAvailable returns true.
        if("NIP".equals(AppConfig.vendorCode)) {
            buyButton.setText(ActivityCompat21.a.b(R.string.buybook_text));
            if (GlobalVariables.isBookConfirmed(loadedBookId)) {
                buyButton.setText(ActivityCompat21.a.b(R.string.restore_text));
                sampleButton.setEnabled(false);
            } else if (bahtPrice == 0 || GlobalVariables.isCurrentBookAvailable()) {
                buyButton.setText(ActivityCompat21.a.b(R.string.free_tab_label));
                sampleButton.setEnabled(false);
            }
        } else {
            buyButton.setTextSize(buttonTextScale * 36f);
            // A confirmed book offers Restore and cannot be sampled or wished for.
            if (GlobalVariables.isBookConfirmed(loadedBookId)) {

                buyButton.setText("Restore");
                sampleButton.setEnabled(false);
                if (wishListButton != null) {
                    wishListButton.setEnabled(false);
                }

            } else if (bahtPrice != 0 && !(GlobalVariables.currentBook != null && bundleTypes != null && bundleTypes.containsKey(GlobalVariables.currentBook.bundleType) && bundleTypes.get(GlobalVariables.currentBook.bundleType) != null)) {
                if (GlobalVariables.currentBook != null) {
                    buyButton.setText(df_get.format(bahtPrice) + " บาท");
                } else {
                    buyButton.setTextSize(buttonTextScale * 32f);
                    if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                        buyButton.setText("เพิ่มลงรถเข็น" + " " + df_get.format(bahtPrice) + " บาท");
                    } else {
                        buyButton.setText("Add to Cart" + " " + df_get.format(bahtPrice) + " Bht");
                    }
                }
            } else {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    // The asterisk marks a free read tied to the promotion's limited time.
                    if (promotion != null && promotion.hasLimitedTimeBenefit()) {
                        buyButton.setText("อ่านฟรี*");
                    } else {
                        buyButton.setText("อ่านฟรี");
                    }
                } else {
                    if (promotion != null && promotion.hasLimitedTimeBenefit()) {
                        buyButton.setText("READ FREE*");
                    } else {
                        buyButton.setText("Get Free Now");
                    }
                }
                sampleButton.setEnabled(false);
                if (wishListButton != null) {
                    wishListButton.setEnabled(false);
                }
            }
        }


        // No sample file: the sample button is disabled whatever was decided above.
        if (!this.haveSample) {
            sampleButton.setEnabled(false);
        }

        // Cover path for this book and edition; Book2.removeFilesFromFolder is called for this id
        // and edition before the file is checked.
        final String imageLocalPathTmp = AppConfig.storeThumbnailDir + "large/" + bookId + "_" + coverVersion + ".jpgmeb";
        Book2.removeFilesFromFolder(AppConfig.storeThumbnailDir + "large/", bookId, coverVersion);
        File tmpFile = new File(imageLocalPathTmp);
        if (tmpFile.exists()) {
            loadingBar.setVisibility(View.INVISIBLE);
            coverImage.setVisibility(View.VISIBLE);
            Bitmap bmpCover = BitmapFactory.decodeFile(tmpFile.getAbsolutePath());
            coverImage.setImageBitmap(bmpCover);
            // scale the cover to the screen width, keeping its aspect ratio
            final int intrinsicHeight = coverImage.getDrawable().getIntrinsicHeight();
            int intrinsicWidth = coverImage.getDrawable().getIntrinsicWidth();
            // A zero or negative width falls back to 500 so the division below cannot be by zero.
            intrinsicWidth = (intrinsicWidth > 0) ? intrinsicWidth : 500;
            final int newLayoutWidth = (int) (screenWidth - (10 * density));
            coverImage.getLayoutParams().width = newLayoutWidth;
            // Multiplying before dividing keeps precision in integer math: a 600 by 900 image at
            // width 312 gets 900 * 312 / 600 = 468.
            coverImage.getLayoutParams().height = intrinsicHeight * newLayoutWidth / intrinsicWidth;
            GlobalVariables.ensureInitialized();
        } else {
            // No cached cover yet: the spinner shows until the download reply draws the cover.
            coverImage.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
            GlobalVariables.ensureInitialized();
        }

        // A book opened from the shelf, pending on it, or (outside NIP) borrowed shows as owned
        // with buying disabled; otherwise a sample already on the shelf only disables the sample
        // button.
        if("NIP".equals(AppConfig.vendorCode)) {
            if (!fromShelf && !GlobalVariables.isBookPending(bookId)) {
                if (GlobalVariables.isInShelfSample(bookId)) {
                    sampleButton.setEnabled(false);
                }
            } else {
                wishListButton.setEnabled(false);
                sampleButton.setEnabled(false);
                buyButton.setEnabled(false);
                buyButton.setText(ActivityCompat21.a.b(R.string.bought_text));
            }
        } else if (!fromShelf && !GlobalVariables.isBookPending(bookId) && !GlobalVariables.isDummyBorrow(bookId)) {
            if (GlobalVariables.isInShelfSample(bookId)) {
                sampleButton.setEnabled(false);
            }
        } else {
            sampleButton.setEnabled(false);
            buyButton.setEnabled(false);
            if (wishListButton != null) {
                wishListButton.setVisibility(View.GONE);
            }
            buyButton.setText("Owned");
        }

        // Library builds replace the price area with the borrow counts and a borrow or queue
        // button.
        if(AppConfig.storeFeatures.contains("library")) {
            availableBorrowView.setText("Avaliable for Borrow: " + borrowAvailable);
            borrowNowTextView.setText("Now Borrow: " + borrowCurrentAmount);
            borrowQueueTextView.setText("Queue for Borrow: " + borrowQueueCount);
            priceBaht.setVisibility(View.GONE);
            discountPercentView.setVisibility(View.GONE);
            saveLabelView.setVisibility(View.GONE);
            discountLayout.setVisibility(View.GONE);
            if (!GlobalVariables.isBookPending(bookId) && !GlobalVariables.isDummyBorrow(bookId)) {
                // Copies left: the button sends userRequestBorrowBooks directly. None left: the
                // button queues through loadBookDetails. A book already held gets a disabled Owned
                // button.
                if (borrowAvailable > 0) {
                    borrowButton.setText("Borrow This");
                    final StoreBookDetailActivity activity = this;
                    borrowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (activity.detailLoaded) {
                                GlobalVariables.checkNetworkState();
                                if (!activity.checkInternetConnection()) {
                                    if ("NIP".equals(AppConfig.vendorCode)) {
                                        activity.showAlertMessage("Internet connection appears to be offline \n" + "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
                                    } else {
                                        activity.showAlertMessage("No internet connection. Cannot get the book");
                                    }
                                } else {
                                    JSONObject requestBorrowBooks = new JSONObject();
                                    try {
                                        requestBorrowBooks.put("token", GlobalVariables.userProfile.filePath);
                                        requestBorrowBooks.put("book_id", activity.bookId);
                                        requestBorrowBooks.put("app_id", AppConfig.appCode);
                                        requestBorrowBooks.put("app_type_id", AppConfig.storeType);
                                        requestBorrowBooks.put("app_ver", "" + activity.appVersion);
                                        requestBorrowBooks.put("app_platform", "AND");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    activity.showLoadingDialog("Connect to Server", "Loading ... Please wait");
                                    new HttpRequestTask("userRequestBorrowBooks/" + activity.bookId, "Borrow", "userRequestBorrowBooks", requestBorrowBooks, activity, false).execute(secureApiUrl);
                                }
                            }
                        }
                    });
                } else {
                    borrowButton.setText("Queue for Borrow");
                    final StoreBookDetailActivity activity = this;
                    borrowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity.detailLoaded) {
                                activity.loadBookDetails();
                            }
                        }
                    });
                }

                borrowButton.setEnabled(true);
            } else {
                borrowButton.setText("Owned");
                borrowButton.setEnabled(false);
            }
        }
    }

	/**
	 * Adds the loaded single book to the cart from the fields the detail reply filled, then offers
	 * checkout. A book already pending on the shelf is refused. It uses loadedBookId, the id the
	 * server returned. While paused the book is still added but no dialog is shown.
	 */
	final void addBookToCart() {
		if (GlobalVariables.isBookPending(loadedBookId)) {
			showAlertDialog("Get Book Error",
					"You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
		} else {
			// With an active bundle showUserNoBundle is called first, and the cart add below still
			// goes ahead.
			if (GlobalVariables.currentBook != null)
				showUserNoBundle();
			cartBook = new Book2(loadedBookId);
			cartBook.title = bookTitle;
			cartBook.author = author;
			cartBook.publisher = publisherName;
			cartBook.searchKey = categoryName;
			cartBook.lastPage = bookFileSize;
			cartBook.updateCount = bookEdition;
			cartBook.subsId = issueId;
			cartBook.rating = rating;
			cartBook.coverPrice = bookCoverPrice;
			cartBook.priceBaht = bahtPrice;
			cartBook.priceDollar = dollarPrice;
			cartBook.hasSubsPackage = hasSubsPackage;
			if ("NIP".equals(AppConfig.vendorCode))
				cartBook.articleCode = articleCode;
			if (GlobalVariables.getMyCart() == null) {
				GlobalVariables.loadUserProfile(this);
			}
			// false means the book was already in the cart, which picks the failure title and
			// message.
			boolean added = GlobalVariables.getMyCart().addBook(cartBook);

			if (isPaused) {
				new StringBuilder().append(getClass().getName()).append(" addBookToCart when activity is paused");
				GlobalVariables.stubHookP();
			} else {
				final StoreBookDetailActivity self = this;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setIcon(R.drawable.ic_meb);
				alertDialog.setNegativeButton("\u0e0a\u0e49\u0e2d\u0e1b\u0e1b\u0e34\u0e49\u0e07\u0e15\u0e48\u0e2d", null);
				alertDialog.setPositiveButton("\u0e40\u0e0a\u0e47\u0e04\u0e40\u0e2d\u0e32\u0e17\u0e4c\u0e40\u0e25\u0e22",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								self.checkoutCart();
							}
						});
				if (added) {
					if (GlobalVariables.getEffectiveLanguageMode() == 0) {
						alertDialog.setTitle("\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e15\u0e23\u0e30\u0e01\u0e23\u0e49\u0e32\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08");
					} else
						alertDialog.setTitle("Success add book to cart");
					alertDialog.setMessage("\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
				} else {
					if (GlobalVariables.getEffectiveLanguageMode() == 0) {
						alertDialog.setTitle("\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e15\u0e23\u0e30\u0e01\u0e23\u0e49\u0e32\u0e44\u0e14\u0e49");
					} else
						alertDialog.setTitle("Add book to cart fail");
					alertDialog.setMessage("\u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
				}
				alertDialog.show();
			}
		}
	}

	/**
	 * Opens the cart screen only when it holds at least one item; an empty cart shows a message
	 * instead. The cart is loaded from the user profile first if it is not in memory.
	 */
	private void checkoutCart() {
		if (GlobalVariables.getMyCart() == null) {
			GlobalVariables.loadUserProfile(this);
		}
		if (GlobalVariables.getMyCart().items.size() > 0) {
			startActivityForResult(new Intent(getApplicationContext(), MyCartActivity.class), 0);
		} else
			showAlertMessage("No book in cart, please add book to cart button before check out \n \n \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e01\u0e48\u0e2d\u0e19 Check Out");
	}

	/**
	 * Shows the current reviews. The first call creates the adapter and later calls notify it;
	 * either way bindListView then grows the list's height so the whole list fits inside the
	 * scroll view.
	 */
	private void refreshBookList() {
		final StoreBookDetailActivity self = this;
		if (needsAdapterInit) {
			needsAdapterInit = false;
			reviewAdapter = new StoreCommentAdapter(StoreBookDetailActivity.this, reviews);
			commentListView.setAdapter(reviewAdapter);
			self.bindListView(commentListView);
		}
		else {
			GlobalVariables.stubHookO();
			reviewAdapter.notifyDataSetChanged();
			self.bindListView(commentListView);
		}

		// Switching spoilers changes which reviews show and how tall rows are, so the measured
		// count and height are reset and every row is measured again.
		spoilerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				self.measuredRowCount = 0;
				self.renderedListHeight = 0;
				self.reviewAdapter.showHiddenComment = self.spoilerSwitch.isChecked();
				self.reviewAdapter.notifyDataSetChanged();
				self.bindListView(self.commentListView);
			}
		});
		// The listener is attached first, so setting the saved state here triggers it when the
		// state changes. Once checked, the switch stays checked across refreshes even if the saved
		// flag is false.
		if (showSpoilers || spoilerSwitch.isChecked())
			spoilerSwitch.setChecked(true);
		else
			spoilerSwitch.setChecked(false);
		autoRenewLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Tells the user the session was lost. Ok calls requestLogout(false), whose reply opens the
	 * login screen. While paused nothing is shown.
	 */
	private void handleInvalidToken() {
		if (isPaused) {
			new StringBuilder().append(getClass().getName()).append(" showInvalidTokenAlertDialog when activity is paused");
			GlobalVariables.stubHookP();
		} else {
			final StoreBookDetailActivity self = this;
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Connection Error");
			alertDialog.setIcon(R.drawable.ic_meb);
			alertDialog.setMessage("User's connect lost,please login again.\n\n \u0e01\u0e32\u0e23\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e02\u0e31\u0e14\u0e02\u0e49\u0e2d\u0e07 \u0e01\u0e23\u0e38\u0e13\u0e32 login \u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
			alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					self.requestLogout(false);
				}
			});
			alertDialog.show();
		}
	}

	// Asks for a membership code and sends it to the server
	protected final void retryLogin() {
		// The dialog and its input field are built once and reshown later, so a retry after an
		// invalid code keeps the text typed before.
		if (sharedDialog == null) {
			final StoreBookDetailActivity host = this;
			final EditText input = new EditText(this);
			sharedDialog = showAlertDialog("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01\u0e23\u0e2b\u0e31\u0e2a\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c",
					"\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e40\u0e1b\u0e47\u0e19\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01\u0e23\u0e2b\u0e31\u0e2a\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d", input,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String val = input.getText().toString();
							// Offline taps send nothing and show no message.
							if (host.checkInternetConnection()) {
								JSONObject jsonObj = new JSONObject();
								String userToken = GlobalVariables.userProfile.filePath;
								String appVer;
								try {
									appVer = host.getPackageManager().getPackageInfo(host.getPackageName(), 0).versionName;
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
									appVer = "";
								}
								try {
									jsonObj.put("token", userToken);
									jsonObj.put("verify_code", val);
									jsonObj.put("app_id", AppConfig.appCode);
									jsonObj.put("app_type_id", AppConfig.storeType);
									jsonObj.put("app_platform", "AND");
									jsonObj.put("app_ver", appVer);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								Boolean cached = false;
								// The reply goes to the userAssignBundleTypebyCode/ branch, which
								// rebuilds GlobalVariables.shelfBooks on success and maps failure
								// codes to dialogs.
								HttpRequestTask task = new HttpRequestTask("userAssignBundleTypebyCode/", "Bundle", "userAssignBundleTypebyCode", jsonObj, host, cached);
								task.execute(secureApiUrl);
								host.showLoadingDialog("Loading", "Loading....Please wait");
							}
						}
					}, null);
		} else if (!sharedDialog.isShowing()) {
			sharedDialog.show();
		}
	}

	/**
	 * Claims a free subscription package with a promo code. Unlike the other requests it waits for
	 * the reply on the calling thread through connectToServerSynchronousMethod, with 4000 as its
	 * timeout argument, and then maps the status message to a dialog. A reply that is not JSON is
	 * only printed.
	 */
	public final void onBookSelected(int subsId, String promoCode) {
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection. Cannot get the book");
		}
		else {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("token", GlobalVariables.userProfile.filePath);
				jsonObj.put("subs_package_id", subsId);
				jsonObj.put("app_id", AppConfig.appCode);
				jsonObj.put("app_type_id", AppConfig.storeType);
				jsonObj.put("app_ver", "" + appVersion);
				jsonObj.put("app_platform", "AND");
				jsonObj.put("promo_code", promoCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The call blocks this method until the server answers or the timeout passes.
			String inString = connectToServerSynchronousMethod(secureApiUrl, "Store", "requestFreeSubscriptionViaWeb", jsonObj,
					4000);
			Boolean cached = false;

			try {
				JSONObject jsonObjRecv = new JSONObject(inString);
				new StringBuilder().append( "requestFreeSubscriptionViaWeb jsonObjRecv = ").append(jsonObjRecv.toString());
				GlobalVariables.stubHookN();
				JSONObject jsonDetail = jsonObjRecv.getJSONObject("status");
				String subType = jsonDetail.getString("message");
				// The success flag alone picks the success dialog; only failures look at the
				// message code.
				boolean retrSub = (Boolean) jsonDetail.get("success");
				if (retrSub)
					showMessageDialog("Success", "Subscription registered. The latest latest magazine issue has add to your shelf. \n \u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e40\u0e2a\u0e23\u0e47\u0e08\u0e2a\u0e21\u0e1a\u0e39\u0e23\u0e13\u0e4c \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e43\u0e19 shelf \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
				else if (subType.contentEquals("requestFreeSubscriptionViaWebYouAlreadyUsedThisPromoCode"))
					showAlertDialog("PromoCode was used", "\u0e04\u0e38\u0e13\u0e44\u0e14\u0e49\u0e43\u0e0a\u0e49 PromoCode \u0e19\u0e35\u0e49\u0e44\u0e1b\u0e41\u0e25\u0e49\u0e27");
				else if (subType.contentEquals("requestFreeSubscriptionViaWebNoFreeSubs") || subType.contentEquals("requestFreeSubscriptionViaWebInvalidSubsPackageID") ||
						subType.contentEquals("requestFreeSubscriptionViaWebNoFreeSubs") || subType.contentEquals("requestFreeSubscriptionViaWebCannotAddSubsToMySubs"))
					showAlertDialog("Get Subscription Error", "Subscription not found \n \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e17\u0e35\u0e48\u0e40\u0e25\u0e37\u0e2d\u0e01");
				else if (subType.contentEquals("requestFreeSubscriptionViaWebAdultOnly"))
					showAlertDialog("Get Subscription Error", "This subscription is for adult only.\n \u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27 \u0e19\u0e34\u0e15\u0e22\u0e32\u0e2a\u0e32\u0e23\u0e2b\u0e31\u0e27\u0e19\u0e35\u0e49\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e1c\u0e39\u0e49\u0e43\u0e2b\u0e0d\u0e48\u0e40\u0e17\u0e48\u0e32\u0e19\u0e31\u0e49\u0e19");
				else
					showAlertDialog("Get Free Book Error", subType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// Grows the list's height by the items added since the last measurement
	public final void bindListView(ListView listView) {
		// Example: 3 rows measured at 600 px in total, and now 5 rows of 150 px each: rows 3 and 4
		// add 300 for 900, and with a 2 px divider the height is 900 + 2 * 4 = 908.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			new StringBuilder().append("item listAdapter = ").append(listAdapter).append(" currentCommentViewCount = ").append(measuredRowCount);
			GlobalVariables.stubHookH();
			int viewHeight = renderedListHeight;

			// Rows are measured at the list's current measured width with unbounded height, so
			// their heights follow whatever width the last layout pass gave the list.
			int width = listView.getMeasuredWidth();
			for (int i = measuredRowCount; i < listAdapter.getCount(); i++) {
				View item = listAdapter.getView(i, null, listView);
				item.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				new StringBuilder().append("item").append(i).append(":").append(item.getMeasuredHeight());
				GlobalVariables.stubHookO();
				viewHeight += item.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Dividers sit between rows, so there are count - 1 of them; an empty adapter gives a
			// negative term, for example 0 + 3 * (0 - 1) = -3.
			params.height = viewHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			new StringBuilder().append("total height ").append(viewHeight).append("/").append(params.height);
			GlobalVariables.stubHookO();
			listView.setLayoutParams(params);
			listView.requestLayout();

			// Saved so the next call measures only rows added after this one.
			measuredRowCount = listAdapter.getCount();
			renderedListHeight = viewHeight;
		}
	}

	/**
	 * Opens a store section list, for example all books of a publisher or category, with
	 * tabSection "new".
	 */
	public final void openBookLink(String pageCache, int pageId, String pageName) {
		Intent intent = new Intent(this, StoreTabSectionViewActivity.class);
		intent.putExtra("pageCache", pageCache);
		intent.putExtra("pageId", pageId);
		intent.putExtra("tabSection", "new");
		intent.putExtra("pageName", pageName);
		startActivityForResult(intent, 0);
	}

	/**
	 * Logs the user out after ServerCheckTask confirms the server answers. logoutOnly true adds
	 * "/reLogin" to the key; the userLogout reply then either logs in again with stored
	 * credentials or opens the login screen, marked as coming from the store. Offline or with the
	 * server unreachable only a message is shown.
	 */
	public final void requestLogout(final boolean logoutOnly) {
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection detected. Cannot log out");
		}
		else {
			final StoreBookDetailActivity self = this;
			new ServerCheckTask() {
				@Override
				protected final void onServerValid() {
					int orientation = self.getResources().getConfiguration().orientation;
					// Orientation becomes 1 for landscape and 0 otherwise, and the signing-out
					// dialog shows only for 0.
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						orientation = 1;
					} else {
						orientation = 0;
					}
					if (orientation == 0) {
						self.showLoadingDialog("Logout", "Signing out...", true, false);
					}
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("token", GlobalVariables.userProfile.filePath);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String reLogin = "";
					// The suffix only changes the key; the request body is the same token either
					// way.
					if (logoutOnly)
						reLogin = "/reLogin";
					HttpRequestTask task = new HttpRequestTask("userLogout" + reLogin, "Users", "userLogout", jsonObj, self, Boolean.valueOf(false));
					task.execute(new String[]{secureApiUrl});
				}

				@Override
				protected final void onServerInvalid() {
					self.showAlertMessage("Unable to connect server. Cannot log out");
				}
			}.execute(new String[0]);
		}
	}

	/**
	 * Builds and shows a dialog of the active bundle's price options. It reads
	 * GlobalVariables.currentBook, so it runs only while a bundle is active; requestBookPurchase
	 * reaches it from that branch. Choosing a row starts userRequestBuyBundleViaWeb for that item
	 * and closes the dialog. Each call builds a new dialog.
	 */
	public final void reloadDetails() {
		final StoreBookDetailActivity self = this;
		bundleDialog = new Dialog(this);
		bundleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout bundlePackageLayout = new LinearLayout(this);
		bundlePackageLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
		bundlePackageLayout.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		bundlePackageLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout titleLayout = new RelativeLayout(this);
		titleLayout.setBackgroundColor(Color.BLACK);
		titleLayout.setLayoutParams(
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (60.0f * density)));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView titleText = new TextView(this);
		titleText.setTextSize(35.0f * textScale);
		titleText.setTypeface(regularTypeface);
		titleText.setTextColor(getResources().getColor(R.color.app_theme_shelf_color));
		titleText.setLayoutParams(params);
		if ("ONE".equals(AppConfig.appCode))
			titleText.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
		titleLayout.addView(titleText);
		TextView prompt = new TextView(this);
		prompt.setTextSize(28.0f * textScale);
		prompt.setTypeface(regularTypeface);
		prompt.setTextColor(getResources().getColor(R.color.app_theme_text_color));
		prompt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		((LinearLayout.LayoutParams) prompt.getLayoutParams()).setMargins((int) (density * 8.0f), (int) (density * 5.0f), (int) (density * 8.0f), (int) (density * 5.0f));
		// The prompt joins a fixed prefix, the bundle's type name and a resource message.
		prompt.setText("\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01 " + GlobalVariables.currentBook.typeName + "\n" + ActivityCompat21.a.b(R.string.dialog_msg_select_subscription_package));
		ListView listView = new ListView(this);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		bundlePackageLayout.addView(titleLayout);
		bundlePackageLayout.addView(prompt);
		bundlePackageLayout.addView(listView);
		titleText.setText(ActivityCompat21.a.b(R.string.dialog_title_select_subscription_package));
		titleText.setTypeface(regularTypeface);
		listView.setDrawingCacheEnabled(true);
		listView.setDrawingCacheBackgroundColor(0);
		new StringBuilder().append("storeBundle.storeBundleItemList size = ").append(GlobalVariables.currentBook.items.size());
		GlobalVariables.stubHookI();
		PriceOptionAdapter adapter = new PriceOptionAdapter(this, GlobalVariables.currentBook.items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> adapterView, View rowView, int selectedIdx, long rowId) {
				// The tapped index picks the StoreBundleItem at the same index, since the adapter
				// lists that same collection.
				self.userRequestBuyBundleViaWeb(GlobalVariables.currentBook.items.get(selectedIdx));
				self.bundleDialog.dismiss();
			}
		});
		bundleDialog.setContentView(bundlePackageLayout);
		bundleDialog.show();
	}

    /**
     * Opens a store list with tabSection "list"; the follow rows use it with "back_issue_magazine"
     * and the subscription id to list back issues.
     */
    public final void openBookDetail(String fileType, int bookid, String bookname) {
        Intent intent = new Intent(this, StoreTabSectionViewActivity.class);
        intent.putExtra("pageCache", fileType);
        intent.putExtra("pageId", bookid);
        intent.putExtra("tabSection", "list");
        intent.putExtra("pageName", bookname);
        startActivityForResult(intent, 0);
    }

    /**
     * Requests the subscription details of magId and shows a loading dialog. The
     * getSubscriptionDetailsApp reply parses the packages, builds packageDialog and shows it, or
     * disables subscribe when none are found.
     */
    public final void requestSample() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("subs_id", this.magId);
            jsonObj.put("app_id", AppConfig.appCode);
            jsonObj.put("app_type_id", AppConfig.storeType);
            jsonObj.put("app_platform", "AND");
            jsonObj.put("app_ver", this.appVersion);
            LogD("StoreBookDetailActivity", "jsonObj for getSubscriptionDetailsApp = " + jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequestTask dserviceCmdTask = new HttpRequestTask("getSubscriptionDetailsApp/" + String.valueOf(this.magId), "Store", "getSubscriptionDetailsApp", jsonObj, this, false);
        dserviceCmdTask.execute(new String[]{httpApiUrl});
        showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
    }

    /**
     * Opens search with the author name in the "authorName" extra.
     */
    public final void openAuthorSearch() {
        Intent intent = new Intent(this, StoreSearchMainActivity.class);
        intent.putExtra("authorName", this.author);
        startActivity(intent);
    }

    @Override
    public void doUserLogin(String mebusername_valueing, String mebpassword_valuing) {
		// Returns at once while waitingForLogin is set; the login reply clears it.
		if (waitingForLogin) {
			return;
		}
		// The device id sent is the MD5 hex digest of the device UUID, which is also stored in
		// GlobalVariables.deviceUuid.
		UUID deviceUuid = GlobalVariables.deviceUuid = GlobalVariables.getDeviceUuid(this);
		MD5 md5 = new MD5();
		String encDeviceUuid = null;
		try {
			md5.Update(deviceUuid.toString(), null);
		} catch (UnsupportedEncodingException e5) {
			e5.printStackTrace();
		}
		encDeviceUuid = md5.asHex();
		LogD("StoreBookDetailActivity", "encDeviceUuid = " + encDeviceUuid);

		String deviceName = android.os.Build.MODEL;
        LogD("StoreBookDetailActivity", "deviceName = " + deviceName);

		String serviceName = "Users";
		String methodName = "userLoginStartWithHashPassword";
		String hashMebPW = null;
		JSONObject jsonObj = new JSONObject();
		try {
			hashMebPW = GlobalVariables.md5Hex(mebpassword_valuing);
			jsonObj.put("device_id", encDeviceUuid);
			jsonObj.put("device_name", deviceName);
			jsonObj.put("username", mebusername_valueing);
			// && binds tighter than ||, so a plain password goes for NIP names without the
			// "mebuser-" prefix or for any ONE app; everyone else sends the MD5 hash.
			if ("NIP".equals(AppConfig.vendorCode)
					&& !mebusername_valueing.startsWith("mebuser-")
					|| "ONE".equals(AppConfig.appCode)) {
				jsonObj.put("password", mebpassword_valuing);
			} else {
				jsonObj.put("hash_password", hashMebPW);
			}
			jsonObj.put("app_id", AppConfig.appCode);
			jsonObj.put("app_type_id", AppConfig.storeType);
			jsonObj.put("app_ver", "" + appVersion);
			jsonObj.put("app_platform", "AND");
			// log the request without its password fields
			JSONObject logObj = new JSONObject(jsonObj.toString());
			logObj.remove("password");
			logObj.remove("hash_password");
			Log.i("StoreBookDetailActivity", logObj.toString(2));
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		// NIP accounts other than "mebuser-" ones log in remotely
		if ("NIP".equals(AppConfig.vendorCode)
				&& !mebusername_valueing.startsWith("mebuser-")) {
			methodName = "userRemoteLoginStart";
		} else if (AppConfig.isOneLegacy) {
			// Legacy builds use the T1C service and put the Crypto.encrypt output in password.
			methodName = "userLoginStartMebAndT1C";
			serviceName = "T1C";
			try {
				jsonObj.put(
						"password",
						Crypto.encrypt(mebpassword_valuing.getBytes()));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The key equals the method name, so all three login methods reach the reply branch for
		// userLoginStart or userRemoteLoginStart.
		HttpRequestTask dserviceCmdTask = new HttpRequestTask(methodName,
				serviceName, methodName, jsonObj, this, false);
		dserviceCmdTask.execute(new String[] {secureApiUrl});
	}

    /**
     * Claims a book without payment: a free book, a promo-code book or one for which
     * isCurrentBookAvailable returns true. A paid book outside those cases falls through without
     * any request. Unreadable file types are refused before that check.
     */
    public final void requestBookPurchase() {
        GlobalVariables.onUserAction();
        if (!checkInternetConnection()) {
            if ("NIP".equals(AppConfig.vendorCode)) {
                showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
            } else {
                showAlertMessage("No internet connection. Cannot get the book");
            }
        } else {
            // An mpub book without structure only logs and continues to the claim.
            if ("mpub".contentEquals(this.fileType) && !this.hasStruct) {
                // request summary is built but not used
                new StringBuilder("token: ").append(GlobalVariables.userProfile.filePath).append(", book_id: ").append(this.bookId).append(", app_id: ").append(AppConfig.appCode).append(", app_ver: ").append(this.appVersion).append(", app_platform: AND, fileType: ").append(this.fileType);
                GlobalVariables.logDebug();
            } else if (!this.hasStruct && (this.hasStruct || !"meb".contentEquals(this.fileType) && !"mpub".contentEquals(this.fileType) && !"alter".contentEquals(this.fileType) && !"null".contentEquals(this.fileType) && !"".contentEquals(this.fileType))) {
                showAlertDialog("Book currently not support", "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e02\u0e13\u0e30\u0e19\u0e35\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e1a\u0e19 Android");
                return;
            }
            boolean isBookAvaiable = GlobalVariables.isCurrentBookAvailable();
            // Continues only for a price of zero or less, or when isCurrentBookAvailable returns
            // true.
            if (bahtPrice <= 0.0 || isBookAvaiable) {
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("token", GlobalVariables.userProfile.filePath);
                    // A promo code other than the text "null" is sent along with the book id.
                    if (promoCode != null && !promoCode.equals("null")) {
                        jsonObj.put("promo_code", promoCode);
                        jsonObj.put("book_id", bookId);
                    } else {
                        jsonObj.put("book_id", bookId);
                    }
                    if (GlobalVariables.currentBook != null) {
                        jsonObj.put("bundle_type", GlobalVariables.currentBook.bundleType);
                    }
                    jsonObj.put("app_id", AppConfig.appCode);
                    jsonObj.put("app_type_id", AppConfig.storeType);
                    jsonObj.put("app_ver", "" + appVersion);
                    jsonObj.put("app_platform", "AND");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                String serviceName = "Store";
                String methodName = "requestFreeBookViaWeb";
                // With a bundle active the claim goes to the Bundle service; if the book is not
                // available the user is offered the bundle's price options through reloadDetails
                // instead.
                if (GlobalVariables.currentBook != null) {
                    if (!isBookAvaiable) {
                        showAlertDialog("Cannot Get Book", ActivityCompat21.a
                                        .b(R.string.dialog_request_subscribe),
                                ActivityCompat21.a
                                        .b(R.string.dialog_subscribe),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        reloadDetails();
                                    }
                                }, null, null, ActivityCompat21.a
                                        .b(R.string.dialog_close), null);
                        return;
                    } else {
                        serviceName = "Bundle";
                        methodName = "userRequestGetBundleBook";
                    }
                }
                showLoadingDialog("Connect to Server",
                        "Loading ... Please wait", true, false);
                // The key starts with requestFreeBookViaWeb for both services, so one reply branch
                // handles either.
                HttpRequestTask dserviceCmdTask = new HttpRequestTask("requestFreeBookViaWeb"
                        + "/" + bookId, serviceName, methodName, jsonObj, this,
                        false);
                dserviceCmdTask.execute(new String[]{secureApiUrl});
            }
        }
    }

    /**
     * Guest prompt shown when a logged-out user tries to buy. Login calls requestLogout(true),
     * whose reply opens the login screen. Create Account opens a registration web page for CUB and
     * NIP or CreateUserActivity otherwise, with REQUEST_CODE_CREATE_USER so onActivityResult can
     * log in with the new account.
     */
    protected final void onStoreResume() {
        if (isPaused) {
            // message is built but not used
            new StringBuilder().append(getClass().getName()).append(" showGuestBuyBookDialog when activity is paused");
            GlobalVariables.logWarning();
        } else {
            final StoreBookDetailActivity activity = this;
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setIcon(R.drawable.ic_meb);
            b.setTitle("Not Login");
            b.setMessage("please login before add book to cart.\n\n" +
                    "\u0E01\u0E23\u0E38\u0E13\u0E32\u0E25\u0E07\u0E0A\u0E37\u0E48\u0E2D\u0E40\u0E02\u0E49\u0E32\u0E43\u0E0A\u0E49\u0E01\u0E48\u0E2D\u0E19\u0E40\u0E1E\u0E34\u0E48\u0E21\u0E2B\u0E19\u0E31\u0E07\u0E2A\u0E37\u0E2D\u0E25\u0E07\u0E15\u0E30\u0E01\u0E23\u0E49\u0E32");
            b.setNeutralButton("Login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!checkInternetConnection()) {
                        if ("NIP".equals(AppConfig.vendorCode)) {
                            showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                        } else {
                            showAlertMessage("No internet connection detected. Cannot connect to server.");
                        }
                    } else {
                        requestLogout(true);
                    }
                }
            });
            b.setPositiveButton("Create Account", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!checkInternetConnection()) {
                        if ("NIP".equals(AppConfig.vendorCode)) {
                            showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                        } else {
                            showAlertMessage("No internet connection detected. Cannot connect to server.");
                        }
                    } else {
                        Intent registerIntent;
                        // Registration target by vendor; all three are started for a result under
                        // the same request code.
                        if (AppConfig.vendorCode.equals("CUB")) {
                            registerIntent = new Intent(activity, WebViewClientActivity.class);
                            registerIntent.putExtra("url", "https://secure.vendor-one.example/e-book/Register_app_ebook.php");
                        } else if (AppConfig.vendorCode.equals("NIP")) {
                            registerIntent = new Intent(activity, WebViewClientActivity.class);
                            registerIntent.putExtra("url", "https://www.vendor-two.example/member-registration");
                        } else {
                            registerIntent = new Intent(activity, CreateUserActivity.class);
                        }

                        startActivityForResult(registerIntent, REQUEST_CODE_CREATE_USER);
                    }
                }
            });
            b.setNegativeButton("Cancel", null);
            b.show();
        }
    }

    /**
     * Sends userRequestQueueBorrowBook to queue for a library book. The
     * userRequestQueueBorrowBook/ reply reports success, a full queue, an exhausted quota or
     * ownership. Offline only a message is shown.
     */
    public final void loadBookDetails() {
        GlobalVariables.onUserAction();
        if (!checkInternetConnection()) {
            if ("NIP".equals(AppConfig.vendorCode)) {
                showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
            } else {
                showAlertMessage("No internet connection. Cannot get the book");
            }
            return;
        }

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", GlobalVariables.userProfile.filePath);
            jsonObj.put("book_id", bookId);
            jsonObj.put("app_id", AppConfig.appCode);
            jsonObj.put("app_type_id", AppConfig.storeType);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        showLoadingDialog("Connect to Server", "Loading ... Please wait");

        HttpRequestTask dserviceCmdTask = new HttpRequestTask(
                "userRequestQueueBorrowBook/" + bookId, "Borrow",
                "userRequestQueueBorrowBook", jsonObj, this, false);
        dserviceCmdTask.execute(new String[]{secureApiUrl});
    }

    /**
     * Stream results are ignored; the body is empty.
     */
    @Override
    public void getASKAsyncTaskFinishedResponseStream(final String commandTag, final InputStream responseStream) {
    }
  
  /**
   * Single callback for every request and download this screen starts, with key naming the one
   * that answered. Downloads, the detail reply and the wish list search are handled first; every
   * other key is parsed the same way into success, message, errorCode and errorMessage and then
   * routed by prefix. Test order matters: "downloadThumbnailByUrl" is checked before the broader
   * "downloadThumbnail", and likewise for the related-book keys. Unless a branch returns, the
   * reply also goes to the superclass at the end.
   */
  @Override
  public void getASKAsyncTaskFinishedResponseString(String key, String result) {
    new StringBuilder("key: ").append(key).append(", result: ").append(result);
    GlobalVariables.logTrace();
    
    // Reloads the profile when the process lost it, since many branches read
    // GlobalVariables.userProfile.
    if (GlobalVariables.userProfile == null) {
      LogD("ASKActivity", "GlobalVariables.loadUserProfile");
      GlobalVariables.loadUserProfile(this);
    }
    
    // Large cover downloaded: the file is looked up under the current coverVersion and drawn,
    // scaled to the column width as in bindBookDetails.
    if (key.contains("downloadThumbnailByUrl")) {
      
      StringTokenizer st = new StringTokenizer(key, "/");
      String thumbnailIds[] = new String[2];
      int stc = 0;
      while (st.hasMoreElements()) {
        // Keys hold one "/", so two slots suffice; downloadThumbnailByUrl/42 gives 42.
        thumbnailIds[stc++] = st.nextToken();
      }

      String bookId = thumbnailIds[1];
      LogD("StoreBookDetailActivity", "thumbnail bookId = " + bookId);

      String thumbPath = AppConfig.storeThumbnailDir + "large/" + bookId + "_" + coverVersion + ".jpgmeb";
      File thumbFile = new File(thumbPath);
      // Book2.removeFilesFromFolder is called for this book and edition before the file is
      // checked.
      Book2.removeFilesFromFolder(AppConfig.storeThumbnailDir + "large/", this.bookId, coverVersion);
      if (thumbFile.exists()) {

        GlobalVariables.logDebug();
        loadingBar.setVisibility(View.INVISIBLE);
        coverImage.setVisibility(View.VISIBLE);

        Bitmap myBitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
        coverImage.setImageBitmap(myBitmap);
        
        int coverImageHeight = coverImage.getDrawable().getIntrinsicHeight();
        int coverImageWidth = coverImage.getDrawable().getIntrinsicWidth();
        // A zero or negative width falls back to 500 so the height division cannot be by zero.
        if (coverImageWidth <= 0) {
          coverImageWidth = 500;
        }
        
        int imageScreenWidth = (int) (screenWidth - 10 * density);
        
        coverImage.getLayoutParams().width = imageScreenWidth;
        coverImage.getLayoutParams().height = (coverImageHeight * imageScreenWidth) / coverImageWidth;
        
      } else {
        new StringBuilder("downloadThumbnailByUrl file not found ").append(thumbPath);
        GlobalVariables.logDebug();
        coverImage.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
      }
    } else if (key.contains("downloadRelatedBookThumbnailByUrl")) {
      
      StringTokenizer st = new StringTokenizer(key, "/");
      String thumbnailIds[] = new String[2];
      int stc = 0;
      while (st.hasMoreElements()) {
        thumbnailIds[stc++] = st.nextToken();
      }
      
      final String bookId = thumbnailIds[1];
      
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          bookGallery.initiateAdapter(StoreBookDetailActivity.this, relatedThumbnailPaths, customerAlsoBought);
          StoreBookDetailActivity.this.LogD("Check", "download thumbnail for bookID: " + bookId +" complete.");
          
        }
      });
      
      // parseInt reads the id from the key, which the download task was created with.
      Book2.discardPages(AppConfig.storeThumbnailDir + "small/", Integer.parseInt(bookId));

    } else if (key.startsWith("downloadPromotionThumbnailByUrl")) {
      // promotion thumbnails need no handling here
    } else if (key.startsWith("downloadThumbnail")) {
      
      StringTokenizer st = new StringTokenizer(key, "/");
      String thumbnailIds[] = new String[2];
      int stc = 0;
      while (st.hasMoreElements()) {
        thumbnailIds[stc++] = st.nextToken();
      }
      
      String bookId = thumbnailIds[1];
      LogD("StoreBookDetailActivity", "thumbnail bookId = " + bookId);
      
      // Writes result as text into large/<id>_<coverVersion>.jpgmeb, then draws it as the download
      // branch does; an IOException skips the drawing.
      File thumbDir = new File(AppConfig.storeThumbnailDir + "large/");
      if (!thumbDir.isDirectory()) {
        boolean hasDirCreated = thumbDir.mkdirs();
        LogD("StoreBookDetailActivity", "hasDirCreated = " + hasDirCreated);
      }
      
      File report = new File(thumbDir, bookId + "_" + coverVersion + ".jpgmeb");
      
      try {
        // The writer is closed only on the success path.
        BufferedWriter fileWriter = new BufferedWriter(new FileWriter(report), 8192);
        fileWriter.write(result);
        LogD("StoreBookDetailActivity",  "Report successfully saved to: " + report.getAbsolutePath());
        fileWriter.close();
        

        String thumbPath = AppConfig.storeThumbnailDir + "large/" + bookId + "_" + coverVersion + ".jpgmeb";
        File thumbFile = new File(thumbPath);
        Book2.removeFilesFromFolder(AppConfig.storeThumbnailDir + "large/", this.bookId, coverVersion);
        if (thumbFile.exists()) {
          
          loadingBar.setVisibility(View.INVISIBLE);
          coverImage.setVisibility(View.VISIBLE);
          
          Bitmap myBitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
          coverImage.setImageBitmap(myBitmap);
          
          int coverImageHeight = coverImage.getDrawable().getIntrinsicHeight();
          int coverImageWidth = coverImage.getDrawable().getIntrinsicWidth();
          if (coverImageWidth <= 0) {
            coverImageWidth = 500;
          }
          
          int imageScreenWidth = (int) (screenWidth - 10 * density);
          
          coverImage.getLayoutParams().width = imageScreenWidth;
          coverImage.getLayoutParams().height = (coverImageHeight * imageScreenWidth) / coverImageWidth;
        } else {
          coverImage.setVisibility(View.INVISIBLE);
          loadingBar.setVisibility(View.VISIBLE);
        }
        
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else if (key.startsWith("downloadRelatedBookThumbnail")) {
      
      StringTokenizer st = new StringTokenizer(key, "/");
      String thumbnailIds[] = new String[2];
      int stc = 0;
      while (st.hasMoreElements()) {
        thumbnailIds[stc++] = st.nextToken();
      }
      
      String bookId = thumbnailIds[1];
      LogD("StoreBookDetailActivity", "thumbnail bookId = " + bookId);
      
      // Same for a related thumbnail, saved as small/<id>_1.jpgmeb; the gallery is rebuilt once
      // the file exists.
      File thumbDir = new File(AppConfig.storeThumbnailDir + "small/");
      if (!thumbDir.isDirectory()) {
        boolean hasDirCreated = thumbDir.mkdirs();
        LogD("StoreBookDetailActivity", "hasDirCreated = " + hasDirCreated);
      }
      
      File report = new File(thumbDir, bookId + "_1.jpgmeb");
      
      try {
        new String(result.getBytes(), "UTF-8");
      } catch (UnsupportedEncodingException e1) {
        e1.printStackTrace();
      }
      
      try {
        BufferedWriter fileWriter = new BufferedWriter(new FileWriter(report), 8192);
        fileWriter.write(result);
        LogD("StoreBookDetailActivity",  "Report successfully saved to: " + report.getAbsolutePath());
        fileWriter.close();
        
        String thumbPath = AppConfig.storeThumbnailDir + "small/" + bookId + "_1.jpgmeb";
        File reportFile = new File(thumbPath);
        if (reportFile.exists()) {
          LogD("Check", "download thumbnail for bookID: " + bookId +" complete.");
          bookGallery.initiateAdapter(this, relatedThumbnailPaths, customerAlsoBought);
          
        }
        
      } catch (IOException e) {
        e.printStackTrace();
      }
      Book2.discardPages(AppConfig.storeThumbnailDir + "small/", Integer.parseInt(bookId));
    } else if (key.startsWith("getBookDetailsApp_")) {
      
      JSONObject http_res = null;
      
      if (result != null && result != "") {
        try {
          
          // An unparsable reply leaves http_res null, which leads to the timeout message further
          // down.
          http_res = new JSONObject(result);
          
        } catch (Exception e) {
          http_res = null;
        }
      }
      
      if (http_res != null) {
        JSONObject data = null;
        try {
        
          data = http_res.getJSONObject("books");
          if (data.equals(null)) {
            LogD("StoreBookDetailActivity", "getBookDetailsApp_: data is null!");
            Boolean.valueOf(false);
            dismissLoadingDialog();
            return;
          }
          
          new StringBuilder("AUTHOR*** ").append(data.getString("author").trim());
          GlobalVariables.logDebug();
          
          data.getJSONArray("tags");
          
          // Names are trimmed; the description is kept as sent.
          bookTitle = data.getString("title").trim();
          author = data.getString("author").trim();
          publisherName = data.getString("publisher").trim();
          // Ids arrive as strings and are parsed; a non-numeric value throws
          // NumberFormatException, which the JSONException handler does not catch.
          publisherId = Integer.parseInt((data.getString("user_id_publisher")));
          categoryName = data.getString("category").trim();
          categoryId = Integer.parseInt((data.getString("category_id")));
          description = data.getString("description");
          bookFileCount = data.optInt("book_file_count");
          bookFileSize = data.optInt("book_file_size");
          data.optInt("sample_file_count");
          data.optInt("sample_file_size");
          bookCoverPrice = data.optDouble("book_cover_price");
          bahtPrice = data.optDouble("book_baht_price");
          dollarPrice = data.optDouble("book_dollar_price");
          rating = data.optDouble("rating");
          ratingCount = data.optInt("rating_count");
          bookRelated = data.getString("book_related");
          bookEdition = data.optInt("book_edition");
          haveSample = data.optBoolean("have_sample");
          issueId = data.optInt("subs_id");
          magazineName = data.optString("subs_name");
          magId = data.optInt("mag_id");
          packageBookId = data.optString("package_book_id");
          fileType = data.getString("file_type");
          hasSubsPackage = data.optInt("has_subs_package") == 1;
          // Default 1 matches the constructor's coverVersion.
          coverVersion = data.optInt("thumbnail_edition", 1);
          loadedBookId = Integer.parseInt((data.getString("book_id")));
          adultOnly = data.optInt("adult_only", 0) == 1;
          youtubeUrl = data.getString("youtube_url");
          
          if (bottomLayout != null) {
            String closeColor = "#e5e5e5";
            if ("one".equals("nwe")) {
              closeColor = "#252525";
            }
            if ("".equals(youtubeUrl) || "null".equals(youtubeUrl) || !(youtubeUrl.startsWith("http://") || youtubeUrl.startsWith("https://"))) {
              bottomLayout.setVisibility(View.GONE);
            } else {
              
              String htmlString = "";
              // The URL is HTML-escaped before it goes into the src attribute, so a quote inside
              // it cannot end the attribute.
              String youtubeSrc = TextUtils.htmlEncode(youtubeUrl);
              // Before JELLY_BEAN_MR2 the iframe and its container get fixed sizes of 410 by 250
              // and 440 by 270 scaled units. Later versions use a full-width box whose bottom
              // padding of 60% keeps a 5:3 shape.
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                htmlString = "<iframe width=\""+(int)(410*density)+"\" height=\""+(int)(250*density)+"\" src=\"" + youtubeSrc + "\" frameborder=\"0\" allowfullscreen></iframe>";
                bottomLayout.getLayoutParams().width = (int) (440 * density);
                bottomLayout.getLayoutParams().height = (int) (270 * density);
              } else {
              htmlString = "<body style=\"background-color:" + closeColor + "\">\n"
                    + "<div style='position: relative; width: 100%; height: 0px; padding-bottom: 60%;'>\n"
                    + "<iframe style='position: absolute; left: 0px; top: 0px; width: 100%; height: 100%' src=\"" + youtubeSrc + "\" frameborder=\"0\" allowfullscreen >"
                    + "</iframe>\n"
                    + "</div></body>";
                
              }
              
              bottomLayout.setVisibility(View.VISIBLE);  
              
              WebSettings mwebSettings = descriptionWebView.getSettings();
              mwebSettings.setJavaScriptEnabled(true);
              mwebSettings.setBuiltInZoomControls(false);
              
              mwebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
              
              mwebSettings.setSupportZoom(false);
              mwebSettings.setUseWideViewPort(true);
              mwebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
              descriptionWebView.setInitialScale(100);
              
              descriptionWebView.loadData(htmlString,"text/html", "utf-8");
            }
          }
          
          // Packages are parsed only for subscription books, and a null result disables subscribe
          // so no dialog is built from it.
          if (hasSubsPackage) {
            packages = SubscribePackage.parsePackagesForBookId(data.getJSONArray("packages"), this.bookId);
            if (packages != null) {
              packageDialog = createPurchaseDialog(false);
            } else {
              subscribeButton.setEnabled(false);
            }
          }
          
          if ("one".equals("nwe")) {
            t1cPrice = data.optDouble("book_t1c_price", 0.0);
          }
          
          JSONArray genreTag = data.getJSONArray("genre_tag");
          
          // Genre tags show only for ASK and not while a bundle is active; each tag opens a genre
          // list with its tag id and name.
          if (GlobalVariables.currentBook == null) {
            if (genreTag.length() > 0 && "ASK".equals(AppConfig.vendorCode)) {
              final StoreBookDetailActivity activity = this;
              genreLayout.setVisibility(View.VISIBLE);
              RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) genreLayout.getLayoutParams();
              lp.setMargins((int)(10*density), 0, (int)(10*density), 0);
              for (int i=0; i < genreTag.length(); i++) {
                final String mTagName = genreTag.getJSONObject(i).getString("tag_name");
                final int tagId = genreTag.getJSONObject(i).getInt("tag_id");
                bookList.add(new TagInfo((genreTag.getJSONObject(i))));
                
                TextView aTextView = new TextView(activity);
                aTextView.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT));
                ((FlowLayout.LayoutParams)aTextView.getLayoutParams()).setMargins((int)(6*density), (int)(10*density), (int)(6*density), 0);
                aTextView.setPadding((int)(8*density), 0, (int)(8*density), 0);
                aTextView.setText(mTagName);
                aTextView.setSingleLine(true);
                aTextView.setClickable(true);
                // setTextSize takes sp, which follows the user's font scale. Multiplying by
                // density over densityScale pins the tag at 13dp. For example, with density 2 and
                // densityScale 2.6, the call gets 10sp, which is 26px, the same as 13dp.
                aTextView.setTextSize(13 * density / densityScale);
                aTextView.setTypeface(boldTypeface);
                aTextView.setTextColor(getResources().getColor(R.color.app_theme_shelf_color));
                
                if (AppConfig.isOneLegacy && "ONE".equals(AppConfig.appCode)) {
                  aTextView.setTextColor(getResources().getColor(R.color.app_theme_text_color));
                }
                aTextView.setBackgroundColor(getResources().getColor(R.color.app_theme_text_color_highlight));
                aTextView.getLayoutParams().height = (int)(25.0f*density);
                
                aTextView.setOnClickListener(new View.OnClickListener() {
                  
                  @Override
                  public void onClick(View view) {
                    Intent intent = new Intent(activity, StoreTabSectionViewActivity.class);
                    intent.putExtra("pageCache", "genre_tag");
                    intent.putExtra("pageId", tagId);
                    intent.putExtra("tabSection", "list");
                    intent.putExtra("pageName", mTagName);
                    activity.startActivityForResult(intent, 0);
                  }
                });
                
                genreLayout.addView(aTextView);
              }
            }
          }
          
          String issueLeft = data.optString("subs_issue_list");
          
          final int seriesId  = data.optInt("series_id");
          final String seriesName = data.optString("series_name");
          JSONArray seriesIssueList = data.optJSONArray("series_issue_list");
          
          
          alterAvailable = data.optInt("alter_is_available") == 1;

          // For mpub books with an alter file, the alter count and size replace the main ones,
          // which stay when the alter keys are missing.
          if (alterAvailable && fileType.equals("mpub")) {
            bookFileCount = data.optInt("alter_book_file_count", bookFileCount);
            bookFileSize = data.optInt("alter_book_file_size", bookFileSize);
          }

          borrowCurrentAmount = data.optInt("borrow_current_borrow_amount");
          data.optInt("borrow_max_borrow_day");
          // Example: quota 5 and 3 current borrows leave 2.
          borrowAvailable = data.optInt("borrow_max_borrow_quota") - borrowCurrentAmount;
          borrowQueueCount = data.optInt("borrow_current_user_in_queue");

          
          JSONObject promotionJson = data.optJSONObject("promotion");
          // A reply without a promotion leaves any earlier promotion and its container as they
          // were.
          if (promotionJson != null) {
            promotion = new Promotion(promotionJson);
            showPromotionBenefits(promotion);
          }
          
          // Rebuilt on each reply so bundle types from an earlier reply do not remain.
          if (bundleTypes == null) {
            bundleTypes = new TreeMap<Integer, StoreBundle>();
          } else {
            bundleTypes.clear();
          }
          

          // Each bundle entry is keyed by its type; a later entry with the same type replaces the
          // earlier one.
          JSONArray bundleTypeList = data.optJSONArray("bundle_type_list");
          
          if (bundleTypeList != null) {
            for (int i = 0; i < bundleTypeList.length(); i++) {
              StoreBundle eb;
              JSONObject bundleTypeRow = (JSONObject) bundleTypeList.get(i);
              int type = bundleTypeRow.optInt("bundle_type");
              // StoreBundle gets the parsed expiry and the current time for both of its remaining
              // dates.
              Date expiredDate = GlobalVariables.parseDate(bundleTypeRow.optString("expire_date"));
              eb = new StoreBundle(type, expiredDate, Calendar.getInstance().getTime(), Calendar.getInstance().getTime());
              bundleTypes.put(type,  eb);
            }
          }
          
          new StringBuilder("Package book id :: ").append(packageBookId);
          GlobalVariables.logInfo();
          new StringBuilder("Package bookRelated :: ").append(bookRelated);
          GlobalVariables.logInfo();
          
          if (adultIcon != null) {
            if (!"NIP".equals(AppConfig.vendorCode)) {
              new StringBuilder("isAdultOnly ").append(adultOnly);
              GlobalVariables.logInfo();
              // The parent gets a right padding of 40 * density * 0.7 to make room for the icon,
              // for example 42 px at density 1.5.
              if (adultOnly) {
                adultIcon.setVisibility(View.VISIBLE);
                ((LinearLayout)adultIcon.getParent()).setPadding(0, 0, (int) (40 * density * 0.7), 0);
              } else {
                adultIcon.setVisibility(View.GONE);
                ((LinearLayout)adultIcon.getParent()).setPadding(0, 0, 0, 0);
              }
            }
          }
          
          boolean hallMovie = data.optInt("hall_movie", 0) == 1;
          boolean hallAward = data.optInt("hall_award", 0) == 1;
          boolean hallBestseller = data.optInt("hall_bestseller", 0) == 1;
          ImageView ribbon = null;
          // Only ASK and CUB vendors or the ONE app look for the ribbon; other layouts leave it
          // null and only log.
          if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "ONE".equals(AppConfig.appCode)) {
             ribbon = (ImageView) findViewById(R.id.ribbon);
          }
          
          if (ribbon != null) {
            ribbon.getLayoutParams().width = (int) (19 * density);
            ribbon.getLayoutParams().height = (int) (107 * density);
            if (!"ASK".equals(AppConfig.vendorCode) && !"CUB".equals(AppConfig.vendorCode) &&  !"BS7".equals(AppConfig.vendorCode)) {
              ((LinearLayout.LayoutParams)ribbon.getLayoutParams()).setMargins(0, 0, (int) (15 * density), 0);
            } else {
              ((RelativeLayout.LayoutParams)ribbon.getLayoutParams()).setMargins(0, 0, (int) (15 * density), 0);
            }
            
            // One ribbon at most: award wins over bestseller, which wins over movie.
            if (hallAward) {
              ribbon.setImageResource(R.drawable.ribbonaward);
              ribbon.setVisibility(View.VISIBLE);
            } else if (hallBestseller) {
              ribbon.setImageResource(R.drawable.ribbonbestseller);
              ribbon.setVisibility(View.VISIBLE);
            } else if (hallMovie) {
              ribbon.setImageResource(R.drawable.ribbonmovie);
              ribbon.setVisibility(View.VISIBLE);
            } else {
              ribbon.setVisibility(View.GONE);
            }
            
          } else {
            GlobalVariables.logWarning();
          }
          
          
          new StringBuilder("\t\t\thasSubsPackage ").append(data.optInt("has_subs_package")).append(" :: subsId ").append(issueId);
          GlobalVariables.logAssert();
          /******* For NIP Only ********/
          if ("NIP".equals(AppConfig.vendorCode)) {
            // NIP-only fields; a missing key here throws and ends the parsing like any other
            // required field.
            articleCode = data.getString("article_code");
            data.getString("category_code");
            data.getString("publisher_code");
            data.getString("author_code");
            isbn = data.getString("isbn_ebook");
            if (isbn == null || "".equals(isbn) || "null".equals(isbn)) {
              isbn = "-";
            }
          }
          /***** End of NIP part ******/
          
          if (!isPromoSubscription && promoCode != null && !promoCode.equals("null") ) {
            // A promo code that is not a subscription replaces the server price with the intent's
            // book_baht_price and hides subscribe, sample and the wish list.
            bahtPrice = getIntent().getExtras().getDouble("book_baht_price");
            
            if (!"NIP".equals(AppConfig.vendorCode)) {
              ((LinearLayout.LayoutParams)buySeparator.getLayoutParams()).setMargins(0, (int) (5 * density), 0, 0);
            }
            subscribeButton.setVisibility(View.GONE);
            sampleButton.setVisibility(View.GONE);
            wishListButton.setVisibility(View.GONE);
          }
          
          if (bookDescription == null || !bookDescription.equals("null") || !bookDescription.equals("")) {
            // book_thumbnail_path from the reply replaces the value taken from the intent.
            bookDescription = data.optString("book_thumbnail_path");
            // With a base URL, the folder is created off the UI thread and the cover is downloaded
            // if this edition's file is missing; without one, a link is requested through
            // requestThumbnailLink.
            if (!"null".equals(bookDescription) && !"".equals(bookDescription)) {
              final StoreBookDetailActivity activity = StoreBookDetailActivity.this;
              final File thumbnailDir = new File(AppConfig.storeThumbnailDir + "large/");
              final String thumbnailPath = AppConfig.storeThumbnailDir + "large/" + this.bookId + "_" + coverVersion + ".jpgmeb";

              new AsyncTask<Object,Void,Object>() {  
                
                @Override
                protected final Object doInBackground(Object[] inputs) {          
                  if (!thumbnailDir.isDirectory()) {
                    Boolean hasDirCreated = thumbnailDir.mkdirs();
                    activity.LogD("StoreBookDetailActivity", "hasDirCreated = " + hasDirCreated);
                  } 
                  return null;
                }  
                
                @Override
                protected final void onPostExecute(Object taskResult) { 
                  File thumbnailFile = new File(thumbnailPath);
                  if (!thumbnailFile.exists()) {
                    
                    String thumbnailUrl = activity.bookDescription + "large.gif";
                    new StringBuilder("thumbnail not found. get from link: ").append(thumbnailUrl).append(" save to ").append(thumbnailPath);
                    GlobalVariables.logVerbose();
                    FileDownloadTask downloadTask = new FileDownloadTask("downloadThumbnailByUrl/" + activity.bookId, thumbnailPath, activity);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                      downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{thumbnailUrl});
                    } else {
                      downloadTask.execute(new String[]{thumbnailUrl});
                    }
                  }
                } 
              }.execute();
            } else {
              new StringBuilder("thumbnail not found. get thumbnaillink for bookId: ").append(this.bookId);
              GlobalVariables.logVerbose();
              requestThumbnailLink(this.bookId, "large");
            }
          }
          
          if (data.optInt("has_struct") == 1) {
            hasStruct = true;
          } else {
            hasStruct = false;
          }
          
          // Related books come from the first list that applies: package contents, other books in
          // the series, subscription back issues, then also-bought books.
          if (!packageBookId.equals("") && !packageBookId.equals("null")) {
            relatedBookText = (TextView) findViewById(R.id.relatedBookTextView);
            
            Typeface myTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
            relatedBookText.setTypeface(myTypeface);
            relatedBookText.setTextSize(35 * textScale);
            
            // Comma list with spaces removed; values that do not parse are dropped, so "12, x, 15"
            // gives 12 and 15.
            String[] bookIdsString = packageBookId.replace(" ", "").split(",");
            int[] bookIds2;
            
            new StringBuilder("Package check book id :: ").append(packageBookId);
            GlobalVariables.logInfo();
            
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
              relatedBookText.setText("\u0e43\u0e19\u0e41\u0e1e\u0e47\u0e04\u0e40\u0e01\u0e08\u0e1b\u0e23\u0e30\u0e01\u0e2d\u0e1a\u0e44\u0e1b\u0e14\u0e49\u0e27\u0e22");
            } else {
              relatedBookText.setText("This package contains");
            }
            
            ArrayList<Integer> intList = new ArrayList<Integer>();
            for (int i = 0; i < bookIdsString.length; i++) {
              try {
                intList.add(Integer.parseInt(bookIdsString[i]));
              } catch (Exception e) {
              }
            }
            
            int[] requiredBooks=new int[intList.size()];
            for (int i = 0; i < intList.size(); i++) {
              requiredBooks[i] = (int) intList.get(i);
            }
            
            bookIds2 = requiredBooks;
            
            bookIds = bookIds2;
            customerAlsoBought = false;
          } else if (seriesIssueList != null && seriesIssueList.length() != 0 && GlobalVariables.currentBook == null) {
            // Series list, shown only while no bundle is active, titled with the series name.
            relatedBookText = (TextView) findViewById(R.id.relatedBookTextView);
            
            Typeface myTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
            relatedBookText.setTypeface(myTypeface);
            relatedBookText.setTextSize(35 * textScale);
            
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
              relatedBookText.setText("\u0e40\u0e25\u0e48\u0e21\u0e2d\u0e37\u0e48\u0e19\u0e46 \u0e43\u0e19\u0e0a\u0e38\u0e14 " + GlobalVariables.cleanText(seriesName));
            } else {
              relatedBookText.setText("Also in " + GlobalVariables.cleanText(seriesName));
            }
            
            int[] bookIds2;
            ArrayList<Book2> book2List = new ArrayList<Book2>();
            for (int i = 0; i < seriesIssueList.length(); i++) {
              JSONObject issueRow = seriesIssueList.getJSONObject(i);
              int relatedBookId = issueRow.optInt("book_id");
              int relatedSubsId = issueRow.optInt("issue_id");
              issueRow.optInt("is_final");
              // The current book and ids of 0 or less are left out.
              if (relatedBookId > 0 && relatedBookId != this.bookId) {
                Book2 book2 = new Book2(relatedBookId);
                book2.setSortRank(relatedSubsId);
                book2.setCoverUrl(seriesName);
                book2.setAltBookId(seriesId);
                book2List.add(book2);
              }
            }
            
            // Sorted with ItemComparator using each book's issue_id, set as its sort rank above.
            Collections.sort(book2List, new ItemComparator());
            
            int[] requiredBooks=new int[book2List.size()];
            for (int i = 0; i < book2List.size(); i++) {
              requiredBooks[i] = (book2List.get(i)).getBookId();
            }
            
            bookIds2 = requiredBooks;
            
            bookIds = bookIds2;
            customerAlsoBought = false;
          } else if (issueLeft != null && !"".equals(issueLeft)  && !"null".equals(issueLeft) && GlobalVariables.currentBook == null) {
            // Back-issue list from subs_issue_list, shown only while no bundle is active.
            relatedBookText = (TextView) findViewById(R.id.relatedBookTextView);
            
            Typeface myTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
            relatedBookText.setTypeface(myTypeface);
            // Unlike the other titles, this size is given in DIP units.
            relatedBookText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * textScale);
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
              relatedBookText.setText(GlobalVariables.cleanText(magazineName) + " : \u0e09\u0e1a\u0e31\u0e1a\u0e22\u0e49\u0e2d\u0e19\u0e2b\u0e25\u0e31\u0e07");
            } else {
              relatedBookText.setText(GlobalVariables.cleanText(magazineName) + " : Back Issues");
            }
            
            String[] bookIdsString = issueLeft.replace(" ", "").split(",");
            int[] bookIds2;
            ArrayList<Integer> intList = new ArrayList<Integer>();
            for (int i = 0; i < bookIdsString.length; i++) {
              try {
                intList.add(Integer.parseInt(bookIdsString[i]));
              } catch (Exception e) {
              }
            }
            
            int[] requiredBooks=new int[intList.size()];
            for (int i = 0; i < intList.size(); i++) {
              requiredBooks[i] = intList.get(i);
            }
            
            bookIds2 = requiredBooks;
            
            bookIds = bookIds2;
            customerAlsoBought = false;
          } else if (!AppConfig.vendorCode.equals(AppConfig.appCode) && !AppConfig.isOneLegacy
              || bookRelated == null || "null".equals(bookRelated) || "".equals(bookRelated)
              || GlobalVariables.currentBook != null) {
            // No related gallery when the vendor and app codes differ outside legacy builds, when
            // book_related is empty or "null", or while a bundle is active.
            bookIds = null;
          } else {
            relatedBookText = (TextView) findViewById(R.id.relatedBookTextView);
            
            Typeface myTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
            relatedBookText.setTypeface(myTypeface);
            relatedBookText.setTextSize(35 * textScale);
            
            String[] bookIdsString = bookRelated.replace(" ", "").split(",");
            int[] bookIds2;
            ArrayList<Integer> intList = new ArrayList<Integer>();
            relatedBookText.setText("Customer also bought");
            for (int i = 0; i < bookIdsString.length; i++) {
              try {
                intList.add(Integer.parseInt(bookIdsString[i]));
              } catch (Exception e) {
              }
            }
            
            int[] requiredBooks=new int[intList.size()];
            for (int i = 0; i < intList.size(); i++) {
              requiredBooks[i] = (int) intList.get(i);
            }
            
            bookIds2 = requiredBooks;
            
            bookIds = bookIds2;
            customerAlsoBought = true;
          }
          
          // A non-empty list loads its thumbnails and shows the gallery; otherwise the gallery
          // references are cleared and its background collapsed to zero size.
          if (bookIds != null && bookIds.length > 0) {
            bookGallery = (CircularGallery) findViewById(R.id.relatedBookGallery);
            
            loadThumbnails();
              
            relatedBookText.setVisibility(View.VISIBLE);
            bookGallery.setVisibility(View.VISIBLE);
            
            LinearLayout galleryBackground = (LinearLayout) findViewById(R.id.cir_gallery_background);
            galleryBackground.setBackgroundColor(0XDDFFFFFF);
            if (AppConfig.isOneLegacy) {
              galleryBackground.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
            }
            galleryBackground.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            galleryBackground.getLayoutParams().height = (int) (116 * density);

            bookGallery.getLayoutParams().height = (int) (101 * density);
            galleryBackground.setVisibility(View.VISIBLE);
            // Legacy builds hide an also-bought gallery when there is neither a package nor a
            // back-issue list.
            if (packageBookId.equals("") && "".equals(issueLeft) && customerAlsoBought && AppConfig.isOneLegacy) {
              relatedBookText.setVisibility(View.GONE);
              bookGallery.setVisibility(View.GONE);
              galleryBackground.setVisibility(View.GONE);
            }
          } else {
            // Clearing these keeps later code from drawing into a gallery that is not shown.
            relatedBookText = null;
            bookGallery = null;
            galleryContainer = null;
            LinearLayout galleryBackground = (LinearLayout) findViewById(R.id.cir_gallery_background);
            galleryBackground.getLayoutParams().width = 0;
            galleryBackground.getLayoutParams().height = 0;
            galleryBackground.setVisibility(View.GONE);
          }
          
          
          /************** Buy ****************/
          if (GlobalVariables.currentBook != null) {
            // Bundle active: only the buy button remains. A promo subscription shows only free
            // subscribe. A subscription magazine shows subscribe and asks for the issues left.
            // Otherwise subscribe is removed and the wish list is shown outside library builds.
            if (!"NIP".equals(AppConfig.vendorCode)) {
              ((LinearLayout.LayoutParams)buySeparator.getLayoutParams()).setMargins(0, (int) (5 * density), 0, 0);
            }
            wishListButton.setVisibility(View.GONE);
            sampleButton.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
          } else if (isPromoSubscription && promoCode != null && !promoCode.equals("null") ) {
            
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
              subscribeButton.setText("\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e1f\u0e23\u0e35");
            } else {
              subscribeButton.setText("Free Subscribe");
            }
            subscribeButton.setVisibility(View.VISIBLE);
            if (wishListButton != null) {
              wishListButton.setVisibility(View.GONE);
            }
            
            if (!"NIP".equals(AppConfig.vendorCode)) {
              ((LinearLayout.LayoutParams)buySeparator.getLayoutParams()).setMargins(0, (int) (5 * density), 0, 0);
            }
            buyButton.setVisibility(View.GONE);
            sampleButton.setVisibility(View.GONE);
            wishListButton.setVisibility(View.GONE);
          } else if (hasSubsPackage && magId > 0) {
            // The reply stores the count in issuesLeft.
            requestSubscriptionIssueLeft(magId);
            subscribeButton.setVisibility(View.VISIBLE);
            if (wishListButton != null) {
              wishListButton.setVisibility(View.GONE);
            }
          } else {
            if (!"NIP".equals(AppConfig.vendorCode)) {
              subscribeButton.setVisibility(View.GONE);
            } else {
              subscribeButton.setVisibility(View.INVISIBLE);
            }
            
            
            if (wishListButton != null) {
              if (AppConfig.storeFeatures.contains("library")) {
                wishListButton.setVisibility(View.GONE);
              } else {
                wishListButton.setVisibility(View.VISIBLE);
              }
            }
          }
          
          /*********** End of buy ************/
          
          if (AppConfig.isOneLegacy) {
            // Legacy builds size the redeem button like the other full-width buttons.
            redeemButton = (Button)findViewById(R.id.ButtonRedeem);
            redeemButton.getLayoutParams().height = (int) (36 * density);
            redeemButton.getLayoutParams().width = (int) buttonWidth;
            redeemButton.setTextSize(buttonTextScale * 36);
            redeemButton.setTypeface(regularTypeface);

            // Redeem appears only with a non-zero point price, and for a single book only if it is
            // neither pending nor borrowed.
            if ((!GlobalVariables.isBookPending(this.bookId) && !GlobalVariables.isDummyBorrow(this.bookId) || hasSubsPackage) && t1cPrice != 0.0) {
              if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                if (hasSubsPackage) {
                  redeemButton.setText("\u0e43\u0e0a\u0e49\u0e1e\u0e2d\u0e22\u0e17\u0e4c");
                } else {
                  redeemButton.setText("\u0e43\u0e0a\u0e49 " + (int)t1cPrice + " \u0e1e\u0e2d\u0e22\u0e17\u0e4c");
                }
              } else {
                if (hasSubsPackage) {
                  redeemButton.setText("Redeem");
                } else {
                  redeemButton.setText("Redeem " + (int)t1cPrice + " Point");
                }
              }
              redeemButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                  StoreBookDetailActivity activity = StoreBookDetailActivity.this;
                  if (activity.detailLoaded) {
                    if (GlobalVariables.userProfile == null) {
                      GlobalVariables.loadUserProfile(activity);
                    }
                    if (!GlobalVariables.userProfile.hasUrl()) {
                      ASKActivity.showRequestTheOneLoginDialog(activity);
                    } else if (activity.hasSubsPackage && activity.redeemDialog != null) {
                      activity.redeemDialog.show();
                    } else {
                      confirmPointPurchase(activity, activity.bookId, false, activity.t1cPrice);
                    }
                  }
                }
              });
              redeemButton.setVisibility(View.VISIBLE);
            }
            
            if (hasSubsPackage) {
              // Built after the listener is attached. The listener checks redeemDialog for null
              // when clicked, not when created.
              redeemDialog = createPurchaseDialog(true);
            }
            if (AppConfig.hasMultiCatBuffet && GlobalVariables.currentBook != null && !"NIP".equals(AppConfig.vendorCode) && "ONE".equals(AppConfig.appCode) ) {
              redeemButton.setVisibility(View.GONE);
            }
            
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        
        // Set even after a parse error, so buttons respond with whatever fields were filled.
        detailLoaded = true;
        
        if (data != null) {
          
          bindBookDetails();   
          /* App indexing */
          if (AppConfig.isAskOrOne && appLink != null && appUrl != null && !appIndexed) {
            // App-indexing view action, reported once while appIndexed is false; onStop sends the
            // matching report and clears the flag.
            String titleString = "Book Details: ";
            if (bookTitle != null) {
              titleString = titleString + bookTitle;
            } else {
              titleString = titleString + loadedBookId;
            }
            ActionRecord viewAction = ActionRecord.create("http://schema.org/ViewAction", titleString, appUrl, appLink);
            AnalyticsReporter.instance.report(apiClient, viewAction);
            new StringBuilder("send APP Indexing - Book Detail: ").append(bookTitle);
            GlobalVariables.logVerbose();     
            appIndexed = true;
            
          }
        } else {
          // A reply with no books object, or one whose parsing failed before data was set, shows
          // the not-for-sale message.
          showAlertMessage("This item is currently not available for sale.", 1);
        }
      } else {
        showAlertMessage("Connection timeout");
      }
      
      Boolean.valueOf(false);
      dismissLoadingDialog();
      // The follow list is set up after every detail reply, successful or not.
      setupFollowList();
    
    } else if (key.startsWith("userSearchItemsInWishList")) {
      
      // Wish list search reply. On success the shared GlobalVariables.bookCollection is emptied
      // and refilled from item_list; on failure it is replaced by an empty cache.
      this.dismissLoadingDialog();
      
      JSONObject http_res = null;
      
      if (result != null && result != "") {
        try {
          
          http_res = new JSONObject(result);
          
        } catch (Exception e) {
          http_res = null;
        }
      }
      
      if (http_res != null) {
        /* Add Wish List */
        
        Boolean success = false;
        
        if (result != null && result != "") {
          try {
            
            http_res = new JSONObject(result);
            
            LogD("StoreBookDetailActivity", "jsonObjRecv = " + http_res.toString());
            
            JSONObject res_status = null;
            res_status = http_res.getJSONObject("status");
            final String message = res_status.getString("message");
            success = (Boolean) res_status.get("success");
            
            LogD("StoreBookDetailActivity", "success = " + success);
            LogD("StoreBookDetailActivity", "message = " + message);
            
          } catch (JSONException e) {
            
            new StringBuilder("JSONException key ").append(key).append(" : ").append(e.getMessage());
            GlobalVariables.logError();
            
            e.printStackTrace();
          }
        }
        if (success) {

          try {
            JSONObject data = http_res.getJSONObject("data");
            
            // Reuses the existing cache object when there is one, so other holders of it see the
            // new items.
            if (GlobalVariables.bookCollection == null ) {
              GlobalVariables.bookCollection = new  ItemCache();
            }else {
              GlobalVariables.bookCollection.clearItems();
            }
            
            JSONArray itemList = data.getJSONArray("item_list");
            for (int i = 0 ; i < itemList.length() ; ++i){        
              GlobalVariables.bookCollection.addItem(new StoreItem(itemList.getJSONObject(i).optString("item_id", ""),itemList.getJSONObject(i).optString("item_name", "")));
              new StringBuilder("added data 2nd times :: ").append(itemList.getJSONObject(i).optString("item_id", "")).append(" name :: ").append(itemList.getJSONObject(i).optString("item_name", ""));
              GlobalVariables.logInfo();
            }
            
            if (data == null || data.equals(null)) {
              LogD("StoreBookDetailActivity", "usersearchItemInWishList: data is null!");
              return;
            }
                  

          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          // Failure leaves an empty collection, so every book then reads as not wished for.
          GlobalVariables.bookCollection = new  ItemCache();
          GlobalVariables.bookCollection.clearItems();
        }
      }
    } else {
      // Common parse for the remaining keys. errorCode defaults to 99. An empty reply shows a
      // timeout message and sets errorCode -1 and message "Connection timeout", so the branches
      // below see a failure with no parsed reply.
      boolean success = false;
      JSONObject http_res = null;
      JSONObject res_status = null;
      int errorCode = 99;
      String errorMessage = "Unkown Error";
      String message = null;
      
      if (result != null && result != "") {
          
          http_res = null;
          res_status = null;
          message = null;
          errorCode = 99;
          errorMessage = "Unkown Error"; 
          
          try {
            
            http_res = new JSONObject(result);
            
            // the whole response may carry a session token, so only the key is logged
            LogD("StoreBookDetailActivity", "jsonObjRecv for " + key);
            
            res_status = http_res.getJSONObject("status");
            message = res_status.getString("message");
            success = (Boolean) res_status.get("success");
            errorCode = res_status.optInt("code", 99);
            errorMessage = res_status.optString("description", "Unknown Error");
            
            LogD("StoreBookDetailActivity", "success = " + success);
            LogD("StoreBookDetailActivity", "message = " + message);
          
          } catch (JSONException e) {
            
            new StringBuilder("JSONException key ").append(key).append(" : ").append(e.getMessage());
            GlobalVariables.logError();
            
            e.printStackTrace();
          }
      } else {
        // The message is shown here, so branches that check http_res for null add nothing for a
        // timeout.
        showAlertMessage("Connection timeout");
        errorMessage = "Connection timeout";
        errorCode = -1;
        http_res = null;
        res_status = null;
        message = "Connection timeout";
      }

      // Point purchase: success goes to the superclass and returns; code 11 means the book is
      // already owned.
      if (key.startsWith("requestBuyBookAndSubscriptionViaT1C")) {
        if (success) {
          super.getASKAsyncTaskFinishedResponseString(key, result);
          return;
        }
        this.dismissLoadingDialog();
        if (errorCode == 11) {
          showAlertDialog("Get Book Error", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
        } else {
          showAlertDialog("Get Book Error", errorMessage);
        }
      } else if (key.startsWith("saveT1CBackReceivedData")) {
        // Points purchase confirmed: the book is recorded under both bookId and loadedBookId and
        // the buttons show it as owned; code 16 means it was already owned.
        if (success) {
          this.dismissLoadingDialog();
          showMessageDialog("Success get book", "The book has add to your shelf. \n \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 shelf \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
          if (redeemButton != null) {
            redeemButton.setVisibility(View.GONE);
          }
          
          if (this.bookId > 0) {
            GlobalVariables.addMyBookId(this.bookId);
          }
          
          sampleButton.setEnabled(false); 
          buyButton.setEnabled(false);
          buyButton.setText("Owned");
          GlobalVariables.addMyBookId(this.loadedBookId);
        } else {
          this.dismissLoadingDialog();
          if (errorCode == 16) {
            showAlertDialog("Get Book Error", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
          } else {
            showAlertDialog("Get Book Error", errorMessage);
          }
        }
      } else if (key.startsWith("userRestoreDeletedBook/")) {
        // This branch passes the result to the superclass here and then returns, skipping the
        // call at the end of the method.
        super.getASKAsyncTaskFinishedResponseString(key, result);

        // Book id from the key, or -1 when the text after the prefix is not a number.
        int bookId = -1;
        try {
          bookId = Integer.parseInt(key.replace("userRestoreDeletedBook/", ""));
        } catch (Exception ex) {
          new StringBuilder("Exception: ").append(ex.getStackTrace());
          GlobalVariables.logError();
        }
        
        // The success dialog and the disabled buy button follow only when the book now reads as
        // pending on the shelf.
        if (GlobalVariables.isBookPending(bookId)) {
          showMessageDialog("Book sucessfully restored", "\u0e40\u0e23\u0e35\u0e22\u0e01\u0e04\u0e37\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08\n Restore E-Book successfully.");
          buyButton.setEnabled(false);
        }
        return;
      } else if (key.startsWith("userAssignBundleTypebyCode/")) {
        new StringBuilder("userAssignBundleTypebyCode").append(result);
        GlobalVariables.logDebug();
        this.dismissLoadingDialog();
        
        // A successful code replaces GlobalVariables.shelfBooks with the bundle types in the
        // reply.
        if (success) {
          try {
            showAlertDialog("Success", "Registration Successful. \n \u0e25\u0e07\u0e17\u0e30\u0e40\u0e1a\u0e35\u0e22\u0e19\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08");
            JSONObject data = http_res.getJSONObject("data");
            JSONArray bundleTypeList = data.optJSONArray("bundle_type_list");
                        
            // Reused when present, emptied first so old bundle types do not remain.
            if (GlobalVariables.shelfBooks == null) {
              GlobalVariables.shelfBooks = new TreeMap<Integer, StoreBundle>();
            } else {
              GlobalVariables.shelfBooks.clear();
            }
            
            if (bundleTypeList != null) {
              for (int i = 0; i < bundleTypeList.length(); i++) {
                StoreBundle eb;
                JSONObject bundleTypeRow = (JSONObject) bundleTypeList.get(i);
                int type = bundleTypeRow.optInt("bundle_type");
                eb = new StoreBundle(bundleTypeRow, Calendar.getInstance().getTime());
                GlobalVariables.shelfBooks.put(type,  eb);
              }
            }
            
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          // Failures map known message codes to dialogs; an invalid code reopens the code prompt
          // through retryLogin.
          if (message.contains("Bundle_userAssignBundleTypebyCode_InvalidInputToken")) {
            showAlertDialog("\u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27", "\u0e43\u0e2b\u0e49 token \u0e21\u0e32\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e20\u0e32\u0e22\u0e2b\u0e25\u0e31\u0e07");
          } else if (message.contains("Bundle_userAssignBundleTypebyCode_AlreadyHaveBundleUser")) {
            showAlertDialog("\u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27", "\u0e21\u0e35\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19 Bundle \u0e19\u0e35\u0e49\u0e2d\u0e22\u0e38\u0e48\u0e41\u0e25\u0e49\u0e27");
          } else if (message.contains("Bundle_userAssignBundleTypebyCode_InvalidVerifyCode")) {
            final StoreBookDetailActivity activity = StoreBookDetailActivity.this;
            showAlertDialog("\u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27", "\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e23\u0e2b\u0e31\u0e2a\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e17\u0e35\u0e48\u0e23\u0e30\u0e1a\u0e38\u0e21\u0e32 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07", new DialogInterface.OnClickListener() {
              
              @Override
              public void onClick(DialogInterface dialog, int which) {
                activity.retryLogin();
              }
            });
          } else if (message.contains("Bundle_userAssignBundleTypebyCode_VerifyCodeWasUsed")) {
            showAlertDialog("\u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27", "\u0e23\u0e2b\u0e31\u0e2a\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e19\u0e35\u0e49\u0e16\u0e39\u0e01\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e44\u0e1b\u0e41\u0e25\u0e49\u0e27");
          } else {
            showAlertDialog("\u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27", "\u0e44\u0e21\u0e48\u0e17\u0e23\u0e32\u0e1a\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14");
          }
        }
      } else if (key.startsWith("userGetCustomerInfoT1C")) {
        new StringBuilder("userGetCustomerInfoT1C  success").append(success);
        GlobalVariables.logInfo();
        // Stores the point balance in GlobalVariables.activeDownloads and sets isSyncing, which
        // initViews checks to show points on later screens.
        if (success) {
          try {
            JSONObject data = http_res.getJSONObject("data");
            GlobalVariables.activeDownloads = data.getInt("total_balance_point");
          } catch (JSONException e) {
            e.printStackTrace();
          }
          
          GlobalVariables.isSyncing = true;
          pointText.setVisibility(View.VISIBLE);
          theOneCardIcon.setVisibility(View.VISIBLE);
          pointText.setText(": " + GlobalVariables.activeDownloads + " pts" );
        } else {
          pointText.setVisibility(View.GONE);
          showAlertMessage("Can't get the 1 point : " + message);
          GlobalVariables.isSyncing = false;
        }
        
      } else if (key.startsWith("requestFreeBookViaWeb")) {
        // Free claim reply. Success records loadedBookId as owned and disables buy; failures map
        // message codes, and an invalid token leads to logout. With no parsed reply, the timeout
        // message shown above is the only feedback.
        this.dismissLoadingDialog();
        StringTokenizer st = new StringTokenizer(key, "/");
        String thumbnailIds[] = new String[2];
        int stc = 0;
        while (st.hasMoreElements()) {
          thumbnailIds[stc++] = st.nextToken();
        }
        
        String bookId = thumbnailIds[1];
        LogD("StoreBookDetailActivity", "thumbnail bookId = " + bookId);
        
        if (success) {
          showMessageDialog("Success get book", "The book has add to your shelf. \n \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 shelf \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
          GlobalVariables.addMyBookId(this.loadedBookId);
          buyButton.setEnabled(false);
        } else {
          if (http_res != null) {
            // Both the store and bundle token failures lead to the same session-lost dialog.
            if ("requestFreeBookViaWebInvalidToken".equals(message) || "Bundle_userRequestGetBundleBook_InvalidInputToken".equals(message)) {
              handleInvalidToken();
            } else if ("Bundle_userRequestGetBundleBook_YourBundleTypesDontMatchWithThisBook".equals(message)) {              
              showAlertDialog("Get Book Error", "\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e43\u0e19 shelf");
            }
            else if (message.contains("ThisBookIsNotInYourBundleTypes")) {
              showAlertDialog("Get Book Error", "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22 \u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e23\u0e48\u0e27\u0e21\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23 " + (GlobalVariables.currentBook != null ? GlobalVariables.currentBook.typeName : ""));
            }
            else if ("requestFreeBookViaWebHasBookAlready".contentEquals(message)) {
              showAlertDialog("Get Book Error", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
              sampleButton.setEnabled(false);
              buyButton.setEnabled(false);
              buyButton.setText("Owned");
            }  else if ("requestFreeBookViaWebAdultOnly".contentEquals(message)) {
              showAlertDialog("Get Book Error", "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49 \u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e1c\u0e39\u0e49\u0e21\u0e35\u0e2d\u0e32\u0e22\u0e38 18 \u0e1b\u0e35\u0e02\u0e36\u0e49\u0e19\u0e44\u0e1b\u0e40\u0e17\u0e48\u0e32\u0e19\u0e31\u0e49\u0e19");
            } else {
              showAlertDialog("Get Free Book Error", message);
            }
          }
        }
      } else if (key.startsWith("userRequestBorrowBooks/")) {
        // Borrow reply. OverLimitBookQuota offers to queue through showQueueDialog;
        // AlreadyHaveBook marks the book owned and re-sends the detail request when the dialog is
        // dismissed.
        this.dismissLoadingDialog();
        StringTokenizer st = new StringTokenizer(key, "/");
        String thumbnailIds[] = new String[2];
        int stc = 0;
        while (st.hasMoreElements()) {
          thumbnailIds[stc++] = st.nextToken();
        }
        
        String bookId = thumbnailIds[1];
        LogD("StoreBookDetailActivity", "thumbnail bookId = " + bookId);
        
        if (success) {
          showMessageDialog("Success borrow book", "The book has add to your shelf. \n \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 shelf \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
        } else {
          if (http_res != null) {
            if ("Borrow_userRequestBorrowBooks_OverLimitBookQuota".contentEquals(message)) {
              showQueueDialog("Cannot Borrow", "No book left for borrow. Do you want to queue for this?\n" +
                  "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e16\u0e39\u0e01\u0e22\u0e37\u0e21\u0e44\u0e1b\u0e2b\u0e21\u0e14\u0e41\u0e25\u0e49\u0e27 \u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e08\u0e30\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2b\u0e23\u0e37\u0e2d\u0e44\u0e21\u0e48");
            } else if ("Borrow_userRequestBorrowBooks_OverLimitUserBorrowQuota".contentEquals(message)) {
              showAlertDialog("Cannot Borrow", "You have no quota left for borrow.\n" +
                  "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e04\u0e38\u0e13\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2b\u0e23\u0e37\u0e2d\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e15\u0e47\u0e21\u0e42\u0e04\u0e27\u0e15\u0e49\u0e32\u0e41\u0e25\u0e49\u0e27");
            } else if ("Borrow_userRequestBorrowBooks_AlreadyInQueue".contentEquals(message)) {
              showAlertDialog("Cannot Borrow", "You are already queue for this.\n" +
                  "\u0e04\u0e38\u0e13\u0e2d\u0e22\u0e39\u0e48\u0e43\u0e19\u0e04\u0e34\u0e27\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e41\u0e25\u0e49\u0e27");
            } else if ("Borrow_userRequestBorrowBooks_AlreadyHaveBook".contentEquals(message)) {
              markAsOwned();
              final StoreBookDetailActivity activity = StoreBookDetailActivity.this;
              showAlertDialog("Cannot Borrow", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                  
                  activity.hasCart = true;
                  activity.showLoadingDialog("Connect to Server", "Loading ... Please wait");
                  activity.requestBorrowBook(activity.bookId);
                  
                }
              });
            } else {
              showAlertDialog("Cannot Borrow", message);
            }
          }
        }
      } else if (key.startsWith("userRequestQueueBorrowBook/")) {
        // Queue reply, with the same ownership handling as the borrow reply.
        this.dismissLoadingDialog();
        StringTokenizer st = new StringTokenizer(key, "/");
        String thumbnailIds[] = new String[2];
        int stc = 0;
        while (st.hasMoreElements()) {
          thumbnailIds[stc++] = st.nextToken();
        }
        
        String bookId = thumbnailIds[1];
        LogD("StoreBookDetailActivity", "thumbnail bookId = " + bookId);
        
        if (success) {
          showAlertDialog("Queue Success", "\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08");
        } else {
          if (http_res != null) {
            if ("Borrow_userRequestQueueBorrowBook_AlreadyInQueue".contentEquals(message)) {
              showAlertDialog("Cannot Queue", "You are already queue for this.\n" +
                  "\u0e04\u0e38\u0e13\u0e2d\u0e22\u0e39\u0e48\u0e43\u0e19\u0e04\u0e34\u0e27\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e41\u0e25\u0e49\u0e27");
            } else if ("Borrow_userRequestQueueBorrowBook_OverLimitUserBorrowQuota".contentEquals(message)) {
              showAlertDialog("Cannot Borrow", "You have no quota left for borrow.\n" +
                  "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e04\u0e38\u0e13\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2b\u0e23\u0e37\u0e2d\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e15\u0e47\u0e21\u0e42\u0e04\u0e27\u0e15\u0e49\u0e32\u0e41\u0e25\u0e49\u0e27");
            } else if (message.contentEquals("Borrow_userRequestQueueBorrowBook_OverLimitBookQueue")) {
              showAlertDialog("Cannot Queue", "Queue is full.\n" + "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e21\u0e35\u0e04\u0e19\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e40\u0e04\u0e47\u0e21\u0e08\u0e33\u0e19\u0e27\u0e19\u0e41\u0e25\u0e49\u0e27 \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e44\u0e14\u0e49\u0e2d\u0e35\u0e01");
            } else if ("Borrow_userRequestQueueBorrowBook_AlreadyHaveBook".contentEquals(message)) {
              markAsOwned();
              final StoreBookDetailActivity activity = StoreBookDetailActivity.this;
              showAlertDialog("Cannot Queue", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface arg0, int arg1) {
                  
                    activity.hasCart = true;
                    activity.showLoadingDialog("Connect to Server", "Loading ... Please wait");
                    activity.requestBorrowBook(activity.bookId);
                    
                  }
                });
            } else {
              showAlertDialog("Cannot Queue", message);
            }
          }
        }
      } else if (key.startsWith("getBookThumbnailPath/")) {
        // Batch thumbnail lookup reply: each row's edition-specific path replaces the guessed one,
        // and a missing file is downloaded with a key that makes the download branch rebuild the
        // gallery.
        LogD("Check", "receive " + key);
        if (success) {
          try {
            JSONObject data = http_res.getJSONObject("data");
            JSONArray books = data.getJSONArray("books");
            
            for (int i = 0; i < books.length(); i++) {
              JSONObject bookThumbnailPathRow = books.getJSONObject(i);
              LogD("StoreBookDetailActivity", "bookThumbnailPathRow = " + bookThumbnailPathRow.toString(2));
              
              String thumbPath = bookThumbnailPathRow.getString("book_thumbnail_path");
              int incomeBookId = bookThumbnailPathRow.getInt("book_id");
              int tnEdition = bookThumbnailPathRow.getInt("thumbnail_edition");
              
              // The edition from the reply sets the file name, for example book 57 at edition 2 is
              // small/57_2.jpgmeb.
              String fileName = AppConfig.storeThumbnailDir + "small/" + incomeBookId + "_" + tnEdition + ".jpgmeb";
              
              // The first matching index is updated; a duplicated id only updates its first slot.
              for (int j = 0; j < bookIds.length; j++) {
                if (bookIds[j] == incomeBookId) {
                  relatedThumbnailPaths[j] = fileName;
                  break;
                }
              }
              
              File thumbFile = new File(fileName);
              // Files already present are used as they are.
              if (!thumbFile.exists()) {
                
                FileDownloadTask downloadTask = new FileDownloadTask("downloadRelatedBookThumbnailByUrl/" + incomeBookId, fileName, this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                  downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{thumbPath + Book2.getScreenSize(this) + ".gif"});
                } else {
                  downloadTask.execute(new String[]{thumbPath + Book2.getScreenSize(this) + ".gif"});
                }
                
              }
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      } else if (key.startsWith("userLoginStart") || key.startsWith("userRemoteLoginStart")) {
        // Login reply. On success the lower-cased username and token are stored, the users row is
        // updated or inserted (T1C logins keep the customer mobile id instead), and user info is
        // requested; that reply finishes the cart action.
        waitingForLogin = false;
        if (success && loginUsername != null) {
          JSONObject data = null;
          String token = null;
          try {
            data = http_res.getJSONObject("data");
            token = data.getString("token");
            LogD("StoreBookDetailActivity", "token received = " + (token != null));
          } catch (JSONException e) {
            e.printStackTrace();
          }
          
          String username = loginUsername.toLowerCase();
          LogD("StoreBookDetailActivity", "check username = " + username);
          GlobalVariables.userProfile.setUserName(username);
          // filePath holds the session token, which later requests send as "token".
          GlobalVariables.userProfile.setFilePath(token);
          String encToken = ActivityCompat21.a.c(token);
          LogD("StoreBookDetailActivity", "encToken set = " + (encToken != null));
          // The key equals the method name, so this test picks out the T1C login.
          if (key.equals("userLoginStartMebAndT1C")) {
            customerMobileId = data.optString("customer_mobile_id", null);
            GlobalVariables.userProfile.setUrl(customerMobileId);
            GlobalVariables.userProfile.setFilePath(token);
            GlobalVariables.logInfo();
          } else {
            // Update or insert keyed by the lower-cased username.
            SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{username});
            if (cursor.moveToFirst()) {
              LogD("StoreBookDetailActivity", "rows = " + cursor.getCount());
              
              cursor.close();
              db.execSQL("UPDATE users SET enc_token = ? WHERE user_name = ?;", new Object[]{encToken, username});
            } else {
              cursor.close();
              LogD("StoreBookDetailActivity", "username not found");
              db.execSQL("INSERT INTO users (user_name,enc_token) VALUES (?,?)", new Object[]{username, encToken});
            }
            db.close();
          }
          
          JSONObject jDataJsonObject = new JSONObject();
          
          try {
            jDataJsonObject.put("token", token);
            Log.i("StoreBookDetailActivity", "token set = " + (token != null));
            
          } catch (JSONException e) {
            e.printStackTrace();
          }
          String action = "getUserInfo";
          if ("ONE".equals(AppConfig.appCode)) {
            action = "getUserInfoOne";
          }
          
          HttpRequestTask userTask = new HttpRequestTask(action, "Users", "getUserInfo", jDataJsonObject, StoreBookDetailActivity.this, Boolean.valueOf(false));
          userTask.execute(new String[] {StoreBookDetailActivity.secureApiUrl});
          
        } else {
          this.dismissLoadingDialog();
          if (result != null && result != "") {
            
            // ONE apps show the status description; code 10 reads the name fields and shows no
            // dialog.
            if ("ONE".equals(AppConfig.appCode)) {
              
              int loginErrorCode = 99;
              String errMessage;
              if (res_status == null) {
                errMessage = "Unknown error, please try again later";
              } else {
                loginErrorCode = res_status.optInt("code", 99);
                errMessage = res_status.optString("description", "Unknown error, please try again later");
              }
              
              if (loginErrorCode == 10) {
                try {
                  JSONObject data = http_res.getJSONObject("data");
                  data.optString("customer_mobile_id");
                  String firstNameTH = data.optString("firstname_th");
                  data.optString("lastname_th");
                  data.optString("firstname_en");
                  data.optString("lastname_en");
                  
                  new StringBuilder("\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35\u0e04\u0e38\u0e13").append(firstNameTH);
                  
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              } else {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                  showAlertDialog("\u0e25\u0e07\u0e0a\u0e37\u0e48\u0e2d\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27!", errMessage);  
                } else {
                  showAlertDialog("Login Failed!", "Fail to login : " + errMessage);
                }
              }
            } else {
              // Known message codes become short texts; anything else is shown as sent.
              if (message != null) {
                if (message.contains("USERUserLoginIncorrectUsernameOrPassword")) {
                  message = "incorrect username or password";
                } else if (message.contains("USERUserLoginStartDataPasswordError") || message.contains("USERUserLoginStartDataHashPasswordError")) {
                  message = "incorrect password";
                } else if ("".equals(message) || "null".equals(message)) {
                  message = "unknown error, please try again later";
                }
              } else {
                message = "unknown error, please try again later";
              }
              showAlertDialog("Login Failed!", "Fail to login : " + message);
            }
          } else {
            showAlertDialog("Login Failed!", "Fail to login : cannot connect server");
          }
        }
      } else if (key.startsWith("getMySubscriptionIssueLeft")) {
        // Counts only when both the success flag and the exact message agree.
        if (success && "MyBooksGetMySubscriptionIssueLeftSuccess".equals(message)) {
          try {
            JSONObject data = http_res.getJSONObject("data");
            int issue_left = data.optInt("issue_left");
            // issuesLeft is set only for a non-zero issue count. A zero keeps its previous value.
            if (issue_left != 0) {
              new StringBuilder("issue_left : ").append(issue_left);
              GlobalVariables.logNotice();
              issuesLeft = issue_left;
              
            } else {
              new StringBuilder("not subsribe, issue_left : ").append(issue_left);
              GlobalVariables.logNotice();
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          new StringBuilder("not subsribe, message: ").append(message);
          GlobalVariables.logNotice();
        }
      } else if (key.startsWith("getSubscriptionDetailsApp")) {
        // Subscription details reply; while paused it returns before the superclass sees the
        // reply.
        this.dismissLoadingDialog();
        if (isPaused) {
          new StringBuilder().append(this.getClass().getName()).append(" userLogout when activity is paused");
          GlobalVariables.logWarning();
          return;
        }

        if (success) {
          try {
            JSONObject data = http_res.getJSONObject("subscription");
            data.optInt("subs_id");
            magazineName = data.optString("subs_name");
            data.optString("publisher");
            data.optInt("adult_only");
            
            // A null parse result disables subscribe instead of building a dialog.
            packages = SubscribePackage.parsePackagesForBookId(data.getJSONArray("packages"), this.bookId);
            if (packages != null) {
              packageDialog = createPurchaseDialog(false);
              packageDialog.show();
              
            } else {
              showAlertMessage("Subscription package not found.");
              subscribeButton.setEnabled(false);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          
        } else {
          new StringBuilder("cannot subscribe, message: ").append(message);
          GlobalVariables.logNotice();
        }
      } else if (key.startsWith("getUserInfo")) {
        // User info reply: stores the profile in the users table and in
        // GlobalVariables.userProfile, then resumes the cart action that waited for login.
        if (success) {
          try {
            JSONObject data = http_res.getJSONObject("data");
            String userIdStr = data.getString("user_id");
            if (userIdStr == null) {
              userIdStr = "0";
            }
            String typeStr = data.getString("user_type");
            if (typeStr == null) {
              typeStr = "1";
            }
            String usernameStr = data.getString("username");
            if (usernameStr == null) {
              usernameStr = "unknown";
            } else {
              usernameStr = usernameStr.toLowerCase();
            }
            String firstnameStr = data.getString("user_firstname");
            if (firstnameStr == null) {
              firstnameStr = "firstname";
            }
            String lastnameStr = data.getString("user_lastname");
            if (lastnameStr == null) {
              lastnameStr = "lastname";
            }
            String displaynameStr = data.getString("display_name");
            if (displaynameStr == null) {
              displaynameStr = "displayname";
            }
            String genderStr = data.getString("user_gender");
            int genderID = 1;
            // Gender defaults to 1 when absent or "null"; a non-numeric value throws
            // NumberFormatException here.
            if (genderStr != null && !"null".equals(genderStr)) {
              LogD("StoreBookDetailActivity", "genderStr = " + genderStr);
              genderID = Integer.parseInt(genderStr);
            }
            String birthdayStr = data.getString("user_birthday");
            if (birthdayStr == null) {
              birthdayStr = "1970-01-01";
            }
            String emailStr = data.getString("email");
            if (emailStr == null) {
              emailStr = "email";
            }
            
            
            // facebook_id is read as a yes or no flag, "no" when missing.
            boolean isFacebookMatched = data.optString("facebook_id", "no").equals("yes");
            
            String encUserId = "";
            LogD("StoreBookDetailActivity", "userIdStr = " + userIdStr);
            // Older SDK builds pass the user id through Crypto.encrypt; newer ones only
            // Base64-encode it.
            if (AppConfig.isOldSdk) {
              try {
                encUserId = Crypto.encrypt(userIdStr.getBytes());
              } catch (IOException e) {
                e.printStackTrace();
              }
            } else {
              encUserId = Base64.encodeToString(userIdStr.getBytes(), Base64.DEFAULT);
            }
            
            LogD("StoreBookDetailActivity", "encUserId = " + encUserId);

            
            // ONE info: the SQL is assembled so the optional email and mobile id columns appear
            // only when known. An existing row with both gives "UPDATE users SET enc_token = ?,
            // the_one_email = ?, the_one_customer_mobile_id = ? WHERE user_name = ?;" with its
            // arguments in that order.
            if (key.startsWith("getUserInfoOne")) {
              String t1cEmail = data.optString("t1c_email", null);
              GlobalVariables.userProfile.setUserName(usernameStr);
              GlobalVariables.userProfile.setAuthor(t1cEmail);
              String encToken = ActivityCompat21.a.c(GlobalVariables.userProfile.getFilePath());
              
              SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
              Cursor cursor = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{usernameStr});
              String query;
              ArrayList<Object> queryArgs = new ArrayList<Object>();
              if (cursor.moveToFirst()) {
                LogD("StoreBookDetailActivity", "rows = " + cursor.getCount());
                query = "UPDATE users SET enc_token = ?";
                queryArgs.add(encToken);
                
                if (t1cEmail != null && !"null".equalsIgnoreCase(t1cEmail)) {
                  query += ", the_one_email = ?";
                  queryArgs.add(t1cEmail);
                }
                
                if (customerMobileId != null) {
                  query += ", the_one_customer_mobile_id = ?";
                  queryArgs.add(customerMobileId);
                }
                
                query += " WHERE user_name = ?;";
                queryArgs.add(usernameStr);
              } else {
                LogD("StoreBookDetailActivity", "username not found");
                // New row: columns and placeholders are appended in the same order as the
                // arguments, for example "INSERT INTO users (user_name,enc_token,the_one_email)
                // VALUES (?,?,?)".
                query = "INSERT INTO users (user_name,enc_token";
                queryArgs.add(usernameStr);
                queryArgs.add(encToken);
                if (t1cEmail != null && !"null".equalsIgnoreCase(t1cEmail)) {
                  query += ",the_one_email";
                }
                
                if (customerMobileId != null) {
                  query += ",the_one_customer_mobile_id";
                }
                
                query += ") VALUES (?,?";
                if (t1cEmail != null && !"null".equalsIgnoreCase(t1cEmail)) {
                  query += ",?";
                  queryArgs.add(t1cEmail);
                }
                
                if (customerMobileId != null) {
                  query += ",?";
                  queryArgs.add(customerMobileId);
                }
                
                query += ")" ;                  
              }
              
              cursor.close();
              db.close();
              
              db = GlobalVariables.dbHelper.getWritableDatabase();
              db.execSQL(query, queryArgs.toArray());
              db.close();
            }
            
            
            // Profile columns are updated for the lower-cased username after any ONE-specific
            // write above.
            SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
            ContentValues updateValues = new ContentValues();
            updateValues.put("enc_user_id", encUserId);
            updateValues.put("firstname", firstnameStr);
            updateValues.put("lastname", lastnameStr);
            updateValues.put("display_name", displaynameStr);
            updateValues.put("gender", Integer.valueOf(genderID));
            updateValues.put("email", emailStr);
            updateValues.put("birthday", birthdayStr);
            updateValues.put("isFacebookMatched", isFacebookMatched ? "1" : "0");
            updateValues.put("userType", typeStr);

            int affectedRows = db.update("users", updateValues, "user_name=?",
                new String[] {usernameStr.toLowerCase()});
            LogD("StoreBookDetailActivity", "rowAffected = " + affectedRows);
            db.close();
            
            
            GlobalVariables.onUserInfoUpdated();
            
            db = GlobalVariables.dbHelper.getReadableDatabase();
            String selectQuery = "SELECT * FROM users";
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Reading preferences come from the first users row with a non-empty token.
            if (cursor.moveToFirst()) {
              for (int iCursor = 0; iCursor < cursor.getCount(); iCursor++) {
                String token = cursor.getString(cursor.getColumnIndex("enc_token"));
                if (token != null && token.length() != 0) {
                  LogD("StoreBookDetailActivity", "rows = " + cursor.getCount());
                  String foo = cursor.getString(cursor.getColumnIndex("user_name")) + ","
                      + cursor.getString(cursor.getColumnIndex("enc_user_id")) + ","
                      + "fstname=" + cursor.getString(cursor.getColumnIndex("firstname")) + ","
                      + "last=" + cursor.getString(cursor.getColumnIndex("lastname"));
                  LogD("StoreBookDetailActivity", "FOO = " + foo);
                  
                  int pageAnimation = cursor.getInt(cursor.getColumnIndex("useRightHand"));
                  cursor.getInt(cursor.getColumnIndex("orientLock"));
                  String mode = cursor.getString(cursor.getColumnIndex("colorMode"));
                  
                  GlobalVariables.userProfile.setPageCount(pageAnimation);
                  UserAccount currentProfile = GlobalVariables.userProfile;
                  GlobalVariables.userProfile.setMode(mode);
                  break;
                }
                cursor.moveToNext();
              }
            }
            cursor.close();
            db.close();
            
            // A different user id resets the session before the profile fields are overwritten.
            if (!userIdStr.equals(GlobalVariables.userProfile.getUserId())) {
              GlobalVariables.resetSession();
            }
            
            GlobalVariables.userProfile.setUserId(userIdStr);
            GlobalVariables.userProfile.setUserName(usernameStr);
            GlobalVariables.userProfile.setCoverPath(firstnameStr);
            GlobalVariables.userProfile.setDescription(lastnameStr);
            GlobalVariables.userProfile.setCategory(genderID);
            GlobalVariables.userProfile.setThumbnail(birthdayStr);
            GlobalVariables.userProfile.setSku(emailStr);
            GlobalVariables.userProfile.setPurchased(isFacebookMatched);
            GlobalVariables.userProfile.setOrder(Integer.parseInt(typeStr));
            this.dismissLoadingDialog();
            if (GlobalVariables.userProfile != null) {
              // Names starting with "mebuser-" are still guests, so the cart add is refused.
              if (GlobalVariables.userProfile.getUserName().startsWith("mebuser-")) {
                GlobalVariables.isMebUser = true;
                showAlertDialog("Add Book Failed", "cannot add book to cart without login.");
              } else {
                GlobalVariables.isMebUser = false;
                // Resumes the cart action that waited on login. A non-negative selectedPackageIndex
                // selects an item, otherwise the current book is added.
                if (selectedPackageIndex >= 0) {
                  addToCart(selectedPackageIndex);
                } else {
                  addBookToCart();
                }
              }
              
            } else {
              showAlertDialog("Login Failed!", "Cannot get user info");
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          this.dismissLoadingDialog();
          if (http_res == null) {
            showAlertDialog("Connection Error!", "There is a connection error. Cannot connect server");
          } else {
            showAlertDialog("Login Failed!", "Fail to login : " + message);
          }
        }
      } else if (key.startsWith("getSampleBook")) {
        StringTokenizer st = new StringTokenizer(key, "/");
        String thumbnailIds[] = new String[2];
        int stc = 0;
        while (st.hasMoreElements()) {
          thumbnailIds[stc++] = st.nextToken();
        }
        
        String bookId = thumbnailIds[1];
        LogD("StoreBookDetailActivity", "thumbnail bookId = " + bookId);
        
        if (success) {
          showMessageDialog("Success get Sample", "Success get sample Book. \n \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d sample \u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
          GlobalVariables.addShelfSampleId(this.loadedBookId);
          sampleButton.setEnabled(false);
        } else {
          // Code 2 with a URL offers to open that page in a browser under request 4001; without a
          // URL only the error text shows.
          if (errorCode == 2) {
            String sampleUrl = null;
            if (http_res != null) {
              try {
                sampleUrl = http_res.getJSONObject("data").optString("url", null);
              } catch (JSONException e) {
                e.printStackTrace();
                sampleUrl = null;
              }          
            }
            
            if (sampleUrl != null) {
              final String link = sampleUrl;
              showAlertDialog(AppConfig.appName, errorMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                  startActivityForResult(browserIntent, 4001);
                }
              }, null);
            } else {
              showAlertMessage(errorMessage);
            }
          } else if (http_res != null) {
            // An invalid token leads to the session-lost dialog and logout.
            if ("STOREGetSamBkErrorToken".equals(message)) {
              handleInvalidToken();
            } else if ("STOREGetSamBkAlreadyHaveThisBookInMyBook".contentEquals(message)) {
              showAlertDialog("Get Sample Error", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
              sampleButton.setEnabled(false);
            } else if ("STOREGetSamBkAdultOnly".contentEquals(message)) {
              showAlertDialog("Get Sample Error", "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49 \u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e1c\u0e39\u0e49\u0e21\u0e35\u0e2d\u0e32\u0e22\u0e38 18 \u0e1b\u0e35\u0e02\u0e36\u0e49\u0e19\u0e44\u0e1b\u0e40\u0e17\u0e48\u0e32\u0e19\u0e31\u0e49\u0e19");
            } else if ("NeedNewVersion".contentEquals(message)) {
              showAlertDialog("Get Sample Error", "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49 \u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23 app \u0e40\u0e27\u0e2d\u0e23\u0e4c\u0e0a\u0e31\u0e19\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e07 app \u0e40\u0e27\u0e2d\u0e23\u0e4c\u0e0a\u0e31\u0e48\u0e19\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e41\u0e25\u0e49\u0e27\u0e01\u0e14\u0e0b\u0e37\u0e49\u0e2d\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
            } else {
              showAlertDialog("Get Sample Error", message);
            }
          }
        }
      } else if (key.startsWith("getBookThumbnailLink")) {
        // 21 is the length of "getBookThumbnailLink/", so the log shows the id.
        LogD("StoreBookDetailActivity", "bookid = " + key.substring(21));
        if (success) {
          if (http_res != null) {
            try {
              String link = http_res.getString("link");
              LogD("StoreBookDetailActivity", "link from json = " + link);
              // The key itself is passed on, because downloadThumbnailLink reads the id from it.
              downloadThumbnailLink(key, link, "large");
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }
      } else if (key.startsWith("getRelatedBookThumbnailLink")) {
        // Related-book link reply; the download is saved at the screen-size folder path that
        // downloadThumbnailLink picks.
        LogD("StoreBookDetailActivity", "bookid = " + key.substring(21));
        
        if (success) {
          try {
            String link = http_res.getString("link");
            LogD("StoreBookDetailActivity", "link from json = " + link);
            LogD("Check", "downloadtumbnail key" + key);
            downloadThumbnailLink(key, link, Book2.getScreenSize(this));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      } else if (key.startsWith("getBookReview")) {
        if (success) {
          try {
            JSONArray data = http_res.getJSONArray("data");
            // page_count is the total number of pages; the current page comes from the key and is
            // 1 when it does not parse.
            pageCount = http_res.getInt("page_count");
            
            try {
              currentPage = Integer.parseInt(key.split("/")[1]);
            } catch (NumberFormatException ex) {
              currentPage = 1;
            }
          
            pendingLoads = 0;
            loadMoreLayout.setVisibility(View.GONE);
            
            if (loadMoreButton != null) {
              // Both cases hide the load-more button; further pages load by scrolling, gated by
              // hasMorePages.
              if (pageCount > currentPage) {
                hasMorePages = true;
                loadMoreButton.setVisibility(View.GONE);              
              } else {
                hasMorePages = false;
                loadMoreButton.setVisibility(View.GONE);
              }
            }
            
            if (data.equals(null)) {
              LogD("StoreBookDetailActivity", "getBookReview: data is null!");
              autoRenewLayout.setVisibility(View.GONE);
              
              return;
            }
            
            new StringBuilder("cur_review_cnt: ").append(this.reviews.size());
            GlobalVariables.logNotice();
            new StringBuilder("data.length(): ").append(data.length());
            GlobalVariables.logNotice();
            
            
            // Page 1 starts over: the list and its measured height are cleared.
            if (currentPage == 1) {
              measuredRowCount = 0;
              renderedListHeight = 0;
              reviews.clear(); 
            }
            
            for (int i = 0; i < data.length(); i++) {
              JSONObject tempJson = data.getJSONObject(i);
              int reviewID = tempJson.getInt("row_id");
              tempJson.getInt("user_id");
              String userFirstName = tempJson.getString("firstname");
              
              String ratingString = tempJson.getString("rating");
              int rating = 0;
              // Non-numeric ratings count as 0.
              if (GlobalVariables.isNumeric(ratingString)) {
                rating = Integer.valueOf(ratingString);
              }
              
              String reviewDetail = tempJson.getString("review_detail");
              String reviewDate = tempJson.getString("review_date");
              int isSpoiled = tempJson.optInt("is_spoiled");
              ItemInfo newReview = new ItemInfo(reviewID);
              newReview.setLabel(userFirstName);
              // A fixed marker string is removed from each review text before it is stored.
              newReview.setSummary(reviewDetail.replace("<\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21\u0e40\u0e2b\u0e25\u0e48\u0e32\u0e19\u0e35\u0e49\u0e2d\u0e32\u0e08\u0e40\u0e1b\u0e34\u0e14\u0e40\u0e1c\u0e22\u0e40\u0e19\u0e37\u0e49\u0e2d\u0e2b\u0e32\u0e1a\u0e32\u0e07\u0e2a\u0e48\u0e27\u0e19\u0e02\u0e2d\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d>", ""));
              newReview.setPath(reviewDate);
              newReview.setIndex(rating);
              // is_spoiled 1 marks the review as a spoiler for the adapter's hidden-comment
              // switch.
              newReview.setSelected(isSpoiled == 1);
              reviews.add(newReview);
              new StringBuilder("commentList.add").append(i);
              GlobalVariables.logVerbose();
            }
            
            new StringBuilder("after review cnt: ").append(this.reviews.size());
            GlobalVariables.logNotice();
            
            // Adds the new rows to the list and grows its height.
            refreshBookList();
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          // A failed page stops further paging and hides the loading row.
          hasMorePages = false;
          loadMoreLayout.setVisibility(View.GONE);
          
          if (http_res != null && message != null) {
            message.matches("STOREUsGetCachDataErrorCache");
          }
        }

        Boolean.valueOf(false);
        this.dismissLoadingDialog();
      } else if (key.startsWith("userLogout")) {
        /* Facebook clear token */
        FacebookManager.clearAndRemoveActiveSession();
        /* End of Facebook clear token */

        this.dismissLoadingDialog();
        // Logout reply. Every path returns, so the superclass never sees it; while paused it stops
        // here after the session clean-up.
        if (isPaused) {
          new StringBuilder().append(this.getClass().getName()).append(" userLogout when activity is paused");
          GlobalVariables.logWarning();
          return;
        }

        if (success) {
          // With credentials from account creation, the token is cleared and the new account logs
          // in at once.
          if (loginUsername != null && loginPassword != null) {

            SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
            db.execSQL("UPDATE users SET enc_token = \"\" , device_token = \"\" WHERE user_name = ?;", new Object[]{GlobalVariables.userProfile.getUserName()});
            db.close();
            GlobalVariables.userProfile.setNote("");
            ActivityCompat21.a.a(this, false);
            GlobalVariables.logNotice();
            showLoadingDialog(AppConfig.appName, "Logging in...Please wait.", true, false);
            doUserLogin(loginUsername, loginPassword);
            return;
          }
            
          // Otherwise the login screen opens, with fromStore set when the key carried "/reLogin",
          // and the stored token is cleared.
          Intent mainIntent = new Intent(this, AskbookandroidActivity.class);
          if (!key.equals("userLogout")) {
            mainIntent.putExtra("fromStore", true);
          }
          startActivityForResult(mainIntent, REQUEST_CODE_LOGIN);

          SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
          db.execSQL("UPDATE users SET enc_token = \"\" , device_token = \"\" WHERE user_name = ?;", new Object[]{GlobalVariables.userProfile.getUserName()});
          db.close();
          GlobalVariables.userProfile.setNote("");
          ActivityCompat21.a.a(this, false);
          GlobalVariables.logNotice();
          return;
        }
        showAlertDialog("Logout Fail", message);
        return;
      } else if (key.startsWith("userAddItemToWishList/")) {
        // A duplicate counts as success; the item id and name are read back from the key's JSON.
        if (success || "Users_userAddItemToWishList_DuplicateItemInWishList".equals(message)) {
          String itemString = key.replace("userAddItemToWishList/", "");
          String itemId = "";
          String itemName = "";
          try {
            JSONObject itemObject = new JSONObject(itemString);
            itemId = itemObject.optString("item_id", "");
            itemName = itemObject.optString("item_name", "");
            
            if (GlobalVariables.bookCollection == null ) {
              GlobalVariables.bookCollection = new  ItemCache();
            }
            GlobalVariables.bookCollection.addItem(new StoreItem(itemId, itemName));
            new StringBuilder("Test Added item to wishlist id = ").append(itemId).append(" name = ").append(itemName);
            GlobalVariables.logInfo();
          } catch (JSONException ex) {
            ex.printStackTrace();
          }
          
          for(StoreItem item : GlobalVariables.bookCollection.getItems()) {
            new StringBuilder("item in wishlist after added :: ").append(item.itemName);
            GlobalVariables.logInfo();
          }
          
        } else {
          if ("Users_userAddItemToWishList_ThisBookAlreadyInYourDeletedBook".equals(message)) {
            showAlertDialog("Add Wish List Error", "Sorry, This book is already in your deleted book");
          } else {
            showAlertMessage(message);
          }
        }
        
      } else if(key.startsWith("userRemoveItemFromWishList/")) {
        // Removal reply; the item is rebuilt from the key's JSON and removed from the shared
        // collection.
        if (success) {
          String itemString = key.replace("userRemoveItemFromWishList/", "");
          String itemId = "";
          String itemName = "";
          try {
            JSONObject itemObject = new JSONObject(itemString);
            itemId = itemObject.optString("item_id", "");
            itemName = itemObject.optString("item_name", "");
            
            if (GlobalVariables.bookCollection != null) {
              GlobalVariables.bookCollection.removeItem(new StoreItem(itemId, itemName));
              new StringBuilder("Test Added item to wishlist id = ").append(itemId).append(" name = ").append(itemName);
              GlobalVariables.logInfo();
              new StringBuilder("Test Removed item from wishlist id = ").append(itemId).append(" name = ").append(itemName);
              GlobalVariables.logInfo();
              
            }
          } catch (JSONException ex) {
          }
          
          if (GlobalVariables.bookCollection != null) {
            for(StoreItem item : GlobalVariables.bookCollection.getItems()) {
              new StringBuilder("item in wishlist after removed :: ").append(item.itemName);
              GlobalVariables.logInfo();
            }
          }

          
        } else {
          showAlertMessage("Remove Wish List Error :" + message);
        }
      } else if (key.startsWith("userAddFollowList/")) {
        // Already following counts as success; the FollowItem is rebuilt from the key and the
        // follow rows refreshed.
        if (success || "Store_userAddFollowList_AlreadyFollowList".contentEquals(message)) {
          GlobalVariables.logVerbose();
          String followString = key.replace("userAddFollowList/", "");
          try {
            JSONObject itemObject = new JSONObject(followString);
            String followType = itemObject.optString("type", "");
            String followId = itemObject.optString("id", "");
            String followName = itemObject.optString("name", "");
         
            GlobalVariables.addFilter(new FollowItem(followType, followId, followName));
            
            optionAdapter.refreshFollowState();
          } catch (Exception ex) {
            
          }
        } else {
          if ("Store_userAddFollowList_OverFollowLimit".equals(message)) {
            showAlertDialog("Add Follow Error", "The follow lists limit exceed.\n\n\u0e04\u0e38\u0e13\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e15\u0e34\u0e14\u0e15\u0e32\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e15\u0e47\u0e21\u0e08\u0e33\u0e19\u0e27\u0e19\u0e41\u0e25\u0e49\u0e27 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e1a\u0e32\u0e07\u0e2a\u0e48\u0e27\u0e19\u0e01\u0e48\u0e2d\u0e19\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e43\u0e2b\u0e21\u0e48");
          } else {
            showAlertMessage("Add Follow Error: " + message);
          }
        }
        
      } else if(key.startsWith("userDeleteFollowList/")) {
        // The name is not in the delete key, so a placeholder name is used to identify the item.
        if (success) {
          GlobalVariables.logVerbose();
          String followString = key.replace("userDeleteFollowList/", "");
          try {
            JSONObject itemObject = new JSONObject(followString);
            String followType = itemObject.optString("type", "");
            String followId = itemObject.optString("id", "");
            GlobalVariables.removeFilter(new FollowItem(followType, followId, "unfollowed"));
            
            optionAdapter.refreshFollowState();
          } catch (Exception ex) {
            
          }
        } else {
          showAlertMessage("Delete Follow Error : "+message);
        }
      } else if(key.startsWith("userGetFollowList")) {
        // Follow list reply: the index is emptied and refilled from the category, publisher and
        // author lists; authors use their name as both id and name.
        if (success) {
          try {
            JSONObject data = http_res.getJSONObject("data");
            
            if (GlobalVariables.filterIndex == null ) {
              GlobalVariables.filterIndex = new  ItemStateCache();
            } else {
              GlobalVariables.filterIndex.clearAll();
            }
            
            JSONArray categoryList = data.getJSONArray("category_list");
            for (int i = 0 ; i < categoryList.length() ; ++i){
              GlobalVariables.addFilter(new FollowItem("category", categoryList.getJSONObject(i).optString("category_id", ""), categoryList.getJSONObject(i).optString("category_name", "")));
            }
            
            JSONArray publisherList = data.getJSONArray("publisher_list");
            for (int i = 0 ; i < publisherList.length() ; ++i){        
              GlobalVariables.addFilter(new FollowItem("publisher", publisherList.getJSONObject(i).optString("publisher_id", ""), publisherList.getJSONObject(i).optString("publisher_name", "")));
            }
            
            JSONArray authorList = data.getJSONArray("author_list");
            for (int i = 0 ; i < authorList.length() ; ++i){        
              GlobalVariables.addFilter(new FollowItem("author", authorList.getJSONObject(i).optString("author_name", ""), authorList.getJSONObject(i).optString("author_name", "")));
            }
            

          } catch (JSONException e) {
            e.printStackTrace();
          }
          
        } else if ("Store_userGetFollowList_NotFoundFollowList".contentEquals(message)){
          // No follows yet: an empty index lets setupFollowList build the rows instead of fetching
          // again.
          if (GlobalVariables.filterIndex == null ) {
            GlobalVariables.filterIndex = new  ItemStateCache();
          } else {
            GlobalVariables.filterIndex.clearAll();
          }
        }else{
          showAlertMessage("Get follow list error : " + message);
        }
        // Builds the rows now that the index exists, or fetches again if it is still null.
        setupFollowList();
      }
      
      
    }
    
    // Reached by every branch that did not return.
    super.getASKAsyncTaskFinishedResponseString(key, result);
  }

    // encapsulate calling 'getBookDetail' with checkInternetConnection()
    @Override
    public void getBookDetail(int bookId) {
        if( !checkInternetConnection() ) {
            if("NIP".equals(AppConfig.vendorCode)) showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
            else showAlertMessage("No internet connection. Cannot load website");
            return;
        }
        // Negative ids are ignored; each valid id opens a new detail screen on top of this one.
        if(bookId < 0) return;

        Intent intent=new Intent(getApplicationContext(), StoreBookDetailActivity.class);
        intent.putExtra("bookId", bookId);
        startActivityForResult(intent, 0);
    }

    /**
     * Records bookId as owned and disables the borrow button with an Owned label. In NIP builds
     * the borrow button is a detached view created in onCreate, so nothing changes on screen
     * there.
     */
    public final void markAsOwned() {
        GlobalVariables.addMyBookId(this.bookId);
        this.borrowButton.setText("Owned");
        this.borrowButton.setEnabled(false);
    }

    public final void openLibrary() {
        if ( AppConfig.storeFeatures.contains("library") ) {
            // Library builds switch the main tab host to tab 1 before starting the main screen.
            GlobalVariables.mainTabActivity.tabHost.setCurrentTab(1);
        }

        startActivity(new Intent(this.getApplicationContext(), MainTabViewActivity.class));
    }

    public final void openSearch() {
        startActivity(new Intent(this.getApplicationContext(), StoreSearchMainActivity.class));
    }

    /**
     * Handles returns from login, account creation and the review editor. Only codes other than
     * login and account creation reach the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        new StringBuilder("onActivityResult ").append(requestCode).append(":").append(resultCode);
        GlobalVariables.stubHookN();
        // After login, guests are refused; others finish the purchase that was waiting, the
        // package at selectedPackageIndex or the single book.
        if ( requestCode == REQUEST_CODE_LOGIN ) {
            if ( GlobalVariables.isMebUser ) {
                this.showAlertDialog("Add Book Failed", "cannot add book to cart without login.");
            }
            else {
                new StringBuilder("selectedPackageIndex ").append(this.selectedPackageIndex);
                GlobalVariables.stubHookO();
                // A selectedPackageIndex of 0 or more adds that package. A
                // negative value adds the single book.
                if ( this.selectedPackageIndex >= 0 )
                    this.addToCart(this.selectedPackageIndex);
                else
                    this.addBookToCart();
            }
        }
        else if (requestCode == REQUEST_CODE_CREATE_USER) {
            // RESULT_OK carries the new account's username and password; they are kept and a
            // relogin logout is started, whose reply logs in with them.
            if ( resultCode == RESULT_OK )
            {
                this.loginUsername = data.getStringExtra("username");
                this.loginPassword = data.getStringExtra("password");
                this.requestLogout(true);
            }
            else {
                this.showAlertDialog("Add Book Failed", "cannot add book to cart without login.");
            }
        }
        else {
            // Review editor returned with success: review page 1 is reloaded, which clears and
            // refills the list.
            if (requestCode == 7110 && resultCode == RESULT_OK)
            {
                final String success = data.getStringExtra("success");

                if ("true".equals(success))
                {
                    GlobalVariables.stubHookO();
                    this.requestReviewPage(1);
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Computes scale factors, picks the layout, sizes views, wires every listener, reads the book
     * id and sends the detail and first review requests. The listeners read fields that the detail
     * reply fills later, which is why they check detailLoaded.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        float writeWidthScale;
        super.onCreate(savedInstanceState);

        AnalyticsTracker.getInstance().setCustomDimension(AnalyticsTracker.TrackerType.APP_TRACKER, "Store - Book Detail View");
        this.apiClient = new AnalyticsSession.Builder(this).setConfig(AnalyticsReporter.config).build();
        // Example: a tablet with 2 px per dp and a width scale of 1 gets density 0.8 * 1 * 2 =
        // 1.6; the text scales multiply this by FontUtil's factors.
        writeWidthScale = (GlobalVariables.isTablet(this) ? 0.8F : 1.0F);
        this.densityScale = GlobalVariables.dpToPx(1.0F, this);
        this.density = writeWidthScale * (FontUtil.getWidthScale(1.0F, this) * this.densityScale);
        this.buttonTextScale = FontUtil.getSmallDensityScale(1, this) * this.density;
        this.textScale = FontUtil.getDensityScale(1, this) * this.density;

        if(GlobalVariables.userProfile == null) {
            LogD("StoreBookDetailActivity", "GlobalVariables.loadUserProfile");
            GlobalVariables.loadUserProfile(this);
        }

        // Only NIP has a separate tablet layout; the view ids are shared so initViews works on
        // either.
        if("NIP".equals(AppConfig.vendorCode)) {
            if(GlobalVariables.isTablet(this))
                setContentView(com.belroto.meb.R.layout.storebookdetaillayouttablet);
            else
                setContentView(com.belroto.meb.R.layout.storebookdetaillayout);
        }
        else
            setContentView(com.belroto.meb.R.layout.storebookdetaillayout);
        prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // The preference is read only when the key exists, so showSpoilers keeps its false default on
        // first run.
        if (prefs.contains("spoilEnabled"))
        {
            showSpoilers = prefs.getBoolean("spoilEnabled", false);
        }
        // initViews needs the scale factors above and must run before the listeners below, which
        // use the views it assigns.
        this.initViews();
        if(this.wishListButton != null && !"NIP".equals(AppConfig.vendorCode)) {
            this.wishListButton.setVisibility(View.GONE);
        }

        if(!AppConfig.hasCatalogBrand) {
            if("NIP".equals(AppConfig.vendorCode)) {}
        }
        this.bookList = new ArrayList<TagInfo>();

        // The load-more button, when tapped, requests the page after currentPage with a loading
        // dialog; it starts hidden because scrolling also loads pages.
        if ( loadMoreButton != null ) {
            final StoreBookDetailActivity self = this;
            this.loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
                    self.requestReviewPage(self.currentPage + 1);
                }
            });

            this.loadMoreButton.setVisibility(View.GONE);
        }

        // NIP layouts have no borrow views, so detached ones are created and hidden, letting
        // bindBookDetails and markAsOwned use them without null checks.
        if("NIP".equals(AppConfig.vendorCode)){
            buyLayout = new LinearLayout(this);
            borrowLayout = new LinearLayout(this);
            borrowButton = new Button(this);
            availableBorrowView = new TextView(this);
            borrowNowTextView = new TextView(this);
            borrowQueueTextView = new TextView(this);

            buyLayout.setVisibility(View.GONE);
            borrowLayout.setVisibility(View.GONE);
            borrowButton.setVisibility(View.GONE);
            availableBorrowView.setVisibility(View.GONE);
            borrowNowTextView.setVisibility(View.GONE);
            borrowQueueTextView.setVisibility(View.GONE);
        }
        else {
            borrowLayout = (LinearLayout)this.findViewById(com.belroto.meb.R.id.borrowLayout);
            buyLayout = (LinearLayout)this.findViewById(com.belroto.meb.R.id.buyLayout);
            borrowButton = (Button)this.findViewById(com.belroto.meb.R.id.ButtonBorrow);
            availableBorrowView = (TextView)this.findViewById(com.belroto.meb.R.id.borrowAvaliableTextView);
            borrowNowTextView = (TextView)this.findViewById(com.belroto.meb.R.id.borrowNowBorrowTextView);
            borrowQueueTextView = (TextView)this.findViewById(com.belroto.meb.R.id.borrowQueueBorrowTextView);
            availableBorrowView.setTextSize(this.textScale * 20.0F);
            borrowNowTextView.setTextSize(this.textScale * 20.0F);
            borrowQueueTextView.setTextSize(this.textScale * 20.0F);
            this.borrowButton.setTextSize(36.0F * this.buttonTextScale);
            // Library builds show the borrow panel instead of the buy panel and size the borrow
            // button like the others.
            if(AppConfig.storeFeatures.contains("library")) {
                borrowLayout.setVisibility(View.VISIBLE);
                buyLayout.setVisibility(View.GONE);
                borrowButton.getLayoutParams().height = (int) (density * 36.0F);
                borrowButton.getLayoutParams().width = (int)this.buttonWidth;

            }
            else {
                if ( borrowLayout != null )
                    borrowLayout.setVisibility(View.GONE);
                buyLayout.setVisibility(View.VISIBLE);
            }
        }
        this.genreLayout = (FlowLayout)this.findViewById(com.belroto.meb.R.id.genreTagPanel);

        final StoreBookDetailActivity self = this;
        // Publisher link: needs the detail reply and a connection, then opens the publisher list.
        OnClickListener onClickListener = new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if( self.detailLoaded == false ) return;

                self.publisherTextView.getText().equals(publisherName);
                if(self.checkInternetConnection()) {
                    self.openBookLink("publisher", publisherId, publisherName);
                } else {
                    if("NIP".equals(AppConfig.vendorCode)) self.showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                    else self.showAlertMessage("No internet connection. Cannot change view");
                }
            }
        };
        this.publisherTextView.setOnClickListener(onClickListener);

        OnClickListener onClickListenerAuthor = new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if( self.detailLoaded == false ) return;

                self.openAuthorSearch();
            }
        };
        this.authorValue.setOnClickListener(onClickListenerAuthor);

        OnClickListener onClickListenerCategory = new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if( self.detailLoaded == false ) return;

                self.categoryTextView.getText().equals(categoryName);
                if(self.checkInternetConnection()) {
                    self.openBookLink("category", categoryId, categoryName);
                } else {
                    if("NIP".equals(AppConfig.vendorCode)) self.showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                    else self.showAlertMessage("No internet connection. Cannot change view");
                }
            }
        };
        this.categoryTextView.setOnClickListener(onClickListenerCategory);
        this.buyButton.setOnClickListener(new GetBookClickListener(this));
        // Sample button: needs the detail reply, a verified student for ABC, a readable type and a
        // connection; the getSampleBook reply then records the sample or explains the failure.
        this.sampleButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if( self.detailLoaded == false ) return;

                if(GlobalVariables.userProfile == null) GlobalVariables.loadUserProfile(self);

                if ("ABC".equals(AppConfig.vendorCode)) {
                    if (GlobalVariables.userProfile.position <= 0) {
                        self.showAlertDialog("Verification needed",
                                "You cannot get book until student verification is success. Please verify your student status or wait until verification process finish");
                        return;
                    }
                }
                final StoreBookDetailActivity activity = self;
                // mpub books without structure only log and continue; other unsupported types stop
                // here.
                if ( activity.fileType.contentEquals("mpub") && activity.hasStruct == false ) {
                    new StringBuilder("token: ").append(GlobalVariables.userProfile.filePath).append(", book_id: ").append(activity.bookId).append(", app_id: ").append(AppConfig.appCode).append(", app_ver: ").append(activity.appVersion).append(", app_platform: AND");
                    GlobalVariables.stubHookN();
                }
                // only these file types can be read on this platform
                else if ( activity.hasStruct == false && !(activity.fileType.contentEquals("meb") || activity.fileType.contentEquals("mpub") || activity.fileType.contentEquals("alter") || activity.fileType.contentEquals("null") || activity.fileType.contentEquals("")) ) {
                    activity.showAlertDialog("Book currently not support",
                            "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e02\u0e13\u0e30\u0e19\u0e35\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e1a\u0e19 Android");
                    return;
                }
                GlobalVariables.stubHookO();
                if (!activity.checkInternetConnection()) {
                    if("NIP".equals(AppConfig.vendorCode)) activity.showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                    else activity.showAlertMessage("No internet connection. Cannot get sample book");
                    return;
                }

                final JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("token", GlobalVariables.userProfile.filePath);
                    jsonObject.put("book_id", activity.bookId);
                    jsonObject.put("app_id", AppConfig.appCode);
                    jsonObject.put("app_type_id", AppConfig.storeType);
                    jsonObject.put("app_ver", activity.appVersion);
                    jsonObject.put("app_platform", "AND");
                    jsonObject.toString(2);
                    GlobalVariables.stubHookO();
                }
                catch(final JSONException ex) {
                    ex.printStackTrace();
                }

                final HttpRequestTask httpRequestTask =
                        new HttpRequestTask("getSampleBook/" + activity.bookId, "Store", "getSampleBook", jsonObject, activity, Boolean.valueOf(false));
                httpRequestTask.execute(new String[] { StoreBookDetailActivity.secureApiUrl });
            }
        });
        if(GlobalVariables.getEffectiveLanguageMode() == 0) this.subscribeButton.setText("\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01");
        else this.subscribeButton.setText("Subscribe");
        this.subscribeButton.setOnClickListener(new SubscribeClickListener(this));

        if(wishListButton != null) {
            this.wishListButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // NIP stores the wish list locally; other builds toggle it on the server.
                    if("NIP".equals(AppConfig.vendorCode)) {
                        if(self.detailLoaded == false) return;

                        addToWishlist(self);
                    }
                    else {
                        // The label and inWishList flip before the reply; the reply only updates
                        // GlobalVariables.bookCollection or shows an error, so a failed request
                        // leaves the button showing the new state.
                        if(self.inWishList){
                            if(GlobalVariables.getEffectiveLanguageMode() == 0) wishListButton.setText("\u0e2d\u0e22\u0e32\u0e01\u0e44\u0e14\u0e49");
                            else wishListButton.setText("Add to Wish List");
                            wishListButton.setTextSize(buttonTextScale * 36.0F);
                            self.inWishList = false;

                            final StoreBookDetailActivity activity = self;
                            // The request uses loadedBookId, not bookId.
                            final int loadedBookId = self.loadedBookId;
                            final JSONObject jsonObject = new JSONObject();
                            final String token = GlobalVariables.userProfile.filePath;
                            final String appCode = AppConfig.appCode;
                            String paramStr = "";
                            try {
                                jsonObject.put("token", token);
                                jsonObject.put("item_type", "book");
                                jsonObject.put("item_id", loadedBookId);
                                jsonObject.put("app_id", appCode);
                                jsonObject.put("app_type_id", AppConfig.storeType);
                                jsonObject.put("app_platform", "AND");
                                jsonObject.put("app_ver", activity.appVersion);
                                // The key carries the request JSON, so the reply branch can read
                                // item_id back from it.
                                paramStr = paramStr + jsonObject;
                            }
                            catch(final JSONException ex) {
                                ex.printStackTrace();
                            }

                            final HttpRequestTask httpRequestTask =
                                    new HttpRequestTask("userRemoveItemFromWishList/" + paramStr, "Users", "userRemoveItemFromWishList", jsonObject, activity, Boolean.valueOf(false));
                            httpRequestTask.execute(new String[] { StoreBookDetailActivity.secureApiUrl });
                        }
                        else {
                            if(GlobalVariables.getEffectiveLanguageMode() == 0) wishListButton.setText("\u0e44\u0e21\u0e48\u0e2d\u0e22\u0e32\u0e01\u0e44\u0e14\u0e49");
                            else wishListButton.setText("Remove from Wish List");
                            wishListButton.setTextSize(buttonTextScale * 32.0F);
                            self.inWishList = true;

                            final StoreBookDetailActivity activity = self;
                            final int loadedBookId = self.loadedBookId;
                            final JSONObject jsonObject = new JSONObject();
                            final String token = GlobalVariables.userProfile.filePath;
                            final String appCode = AppConfig.appCode;
                            String paramStr = "";
                            try {
                                jsonObject.put("token", token);
                                jsonObject.put("item_type", "book");
                                jsonObject.put("item_id", loadedBookId);
                                jsonObject.put("app_id", appCode);
                                jsonObject.put("app_type_id", AppConfig.storeType);
                                jsonObject.put("app_platform", "AND");
                                jsonObject.put("app_ver", activity.appVersion);
                                paramStr = paramStr + jsonObject;
                                activity.LogD("StoreBookDetailActivity", "jsonObj for userAdditemToWistList, item_id = " + loadedBookId);
                            }
                            catch(final JSONException ex) {
                                ex.printStackTrace();
                            }

                            final HttpRequestTask httpRequestTask =
                                    new HttpRequestTask("userAddItemToWishList/" + paramStr, "Users", "userAddItemToWishList", jsonObject, activity, Boolean.valueOf(false));
                            httpRequestTask.execute(new String[] { StoreBookDetailActivity.secureApiUrl });
                        }
                    }
                }
            });
        }

        this.addReviewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                if (self.detailLoaded == false) return;

                openAddComment(self);
            }
        });
    // appVersion stays null if the package lookup fails, and requests then send "null" or null as
    // app_ver.
    try {
            this.appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch(final PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        final String action = this.getIntent().getAction();
        final Uri data = this.getIntent().getData();

        // VIEW link: the id is the run of digits right after "BookDetails_" in the path, for
        // example "/store/BookDetails_1234-title" gives 1234. A path with no digits there leaves
        // bookId at 0.
        if(action != null && "android.intent.action.VIEW".equals(action) && data != null) { // from web
            new StringBuilder("StoreBookDetail action = ").append(action).append(" uri = ").append(data);
            GlobalVariables.stubHookI();
            final String path = data.getPath();
            if ( path != null && path.contains("BookDetails_") ) {
                int id_start = path.indexOf("BookDetails_");
                // The marker must not start the path at index 0.
                if ( id_start > 0 ) {
                    id_start += "BookDetails_".length();
                    if ( id_start < path.length() ) {
                        int id_end = id_start;
                        while ( id_end < path.length() && Character.isDigit(path.charAt(id_end)) )
                            id_end++;
                        if ( id_end > id_start ) {
                            final String num = path.substring(id_start, id_end);
                            try {
                                this.bookId = Integer.parseInt(num);
                            }
                            catch(final java.lang.NumberFormatException ex) {
                                GlobalVariables.stubHookL();
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        else {
            // Normal launch: id, thumbnail base URL, promo code and subscription flags come from
            // the intent extras.
            this.bookId = this.getIntent().getIntExtra("bookId", 0);
            this.bookDescription = this.getIntent().getStringExtra("bookThumbnailPath");
            promoCode = this.getIntent().getStringExtra("promo_code");
            new StringBuilder("StoreBookDetails check promo_code = ").append(promoCode);
            GlobalVariables.stubHookI();
            isPromoSubscription = this.getIntent().getBooleanExtra("promo_code_subscription", false);
            subsPackageId = this.getIntent().getIntExtra("subs_package_id", 0);

            this.getIntent().getStringExtra("article_code");
            fromShelf = this.getIntent().getBooleanExtra("isBookDetailFromShelf", false);
        }

        // Web and app URIs for app indexing, built from the id read above.
        this.appUrl = Uri.parse("https://" + AppConfig.webHost + "/index.php?action=BookDetails&book_id=" + this.bookId);
        this.appLink = Uri.parse("android-app://bookstore.example/https/" + AppConfig.webHost + "/BookDetails_" + this.bookId);

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                self.finish();
            }
        });

        this.cartButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                self.checkoutCart();
            }
        });
        // Bundle users have no cart, so the cart button is hidden but keeps its space.
        if ( GlobalVariables.currentBook != null )
            this.cartButton.setVisibility(View.INVISIBLE);
        this.searchButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                self.openSearch();
            }
        });

        // NIP: disables the wish list button when the local table already holds this book for this
        // user.
        if("NIP".equals(AppConfig.vendorCode)) {
            final SQLiteDatabase database = GlobalVariables.dbHelper.getReadableDatabase();
            final Cursor query = database.rawQuery("SELECT * FROM wishlist WHERE user_name = ? AND book_id = ?", new String[]{GlobalVariables.userProfile.getUserName(), "" + bookId});

            boolean status = false;
            if(query.moveToFirst()) {
                status = true;
                LogD("StoreBookDetailActivity", "rows = " + query.getCount());
                query.close();
                database.close();
                LogD("StoreBookDetailActivity", "isAlreadyInWishList true");
            }
            else {
                query.close();
                database.close();
                LogD("StoreBookDetailActivity", "isAlreadyInWishList false");
            }

            if(status) wishListButton.setEnabled(false);
        }

        // Starts the detail load; most of the page fills in when its reply arrives.
        requestBorrowBook(bookId);

        if(wishListButton != null) {
            if ( "NIP".equals(AppConfig.vendorCode) ) {}
            else if ( GlobalVariables.currentBook == null ) {

                // A missing collection is created empty and the button keeps its default state; an
                // existing one decides the label and inWishList.
                if(GlobalVariables.bookCollection == null) {
                    GlobalVariables.bookCollection = new ItemCache();
                }
                else {
                    if(GlobalVariables.bookCollection.items.containsKey("" + bookId)) {
                        inWishList = true;
                        wishListButton.setVisibility(View.VISIBLE);
                        if(GlobalVariables.getEffectiveLanguageMode() == 0) wishListButton.setText("\u0e44\u0e21\u0e48\u0e2d\u0e22\u0e32\u0e01\u0e44\u0e14\u0e49");
                        else wishListButton.setText("Remove from wish list");
                        wishListButton.setTextSize(this.buttonTextScale * 32.0F);
                    }
                    else {
                        inWishList = false;
                        wishListButton.setVisibility(View.VISIBLE);
                        if(GlobalVariables.getEffectiveLanguageMode() == 0) wishListButton.setText("\u0e2d\u0e22\u0e32\u0e01\u0e44\u0e14\u0e49");
                        else wishListButton.setText("Add to Wish List");
                        wishListButton.setTextSize(this.buttonTextScale * 36.0F);
                    }
                }
            }
        }

        // The review list gets a context menu.
        this.registerForContextMenu(this.commentListView);

        // Created before requestReviewPage(1) so its reply has a list to fill.
        this.reviews = new ArrayList<ItemInfo>();

        requestReviewPage(1);

        addReviewButton.setText(ActivityCompat21.a.b(com.belroto.meb.R.string.addreview_text));
        loadMoreButton.setText(ActivityCompat21.a.b(com.belroto.meb.R.string.loadmorecomment));
        descriptionTextView.setText(ActivityCompat21.a.b(com.belroto.meb.R.string.details_text));
        backButton.setText(ActivityCompat21.a.b(com.belroto.meb.R.string.back_text));
    }

    /**
     * Menu ids 0 to 3 match the cases in onOptionsItemSelected; the cart item is left out while a
     * bundle is active.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        menu.add(0, 0, 0, "Back To Store").setIcon(com.belroto.meb.R.drawable.ic_tab_feature_selected2);
        menu.add(0, 1, 1, "Back To Shelf").setIcon(com.belroto.meb.R.drawable.ic_tab_myshelf_selected2);
        if (GlobalVariables.currentBook == null)
        {
            menu.add(0, 2, 2, "View Cart").setIcon(com.belroto.meb.R.drawable.shopping_cart2);
        }
        menu.add(0, 3, 3, "Search").setIcon(com.belroto.meb.R.drawable.ic_magnifying_glass2);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Buy click handler: after the detail and vendor checks, guests go to the login screen, and
     * logged-in users add either the chosen package or the single book to the cart.
     */
    public final class BuyButtonClickListener implements OnClickListener
    {
        private final StoreBookDetailActivity self;

        BuyButtonClickListener(final StoreBookDetailActivity self)
        {
            super();
            this.self = self;
        }

        @Override
        public void onClick(final View v)
        {
            if (this.self.detailLoaded == false) return;

            if(GlobalVariables.userProfile == null) GlobalVariables.loadUserProfile(this.self);

            // ABC requires a verified student, meaning a profile position above 0.
            if ("ABC".equals(AppConfig.vendorCode)) {
                if (GlobalVariables.userProfile.position <= 0) {
                    this.self.showAlertDialog("Verification needed",
                            "You cannot get book until student verification is success. Please verify your student status or wait until verification process finish");
                    return;
                }
            }
            if (GlobalVariables.isMebUser) {
                // log in first; the result comes back as request 6112
                final Intent intent = new Intent(this.self.getApplicationContext(), AskbookandroidActivity.class);
                this.self.startActivityForResult(intent, REQUEST_CODE_LOGIN);
            }
            else if (this.self.selectedPackageIndex >= 0) {
                this.self.addToCart(this.self.selectedPackageIndex);
            }
            else {
                this.self.addBookToCart();
            }
        }
    }

    /**
     * Back To Store opens the store tabs for a result; the other items reuse openLibrary,
     * checkoutCart and openSearch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 0:
                LogD("StoreBookDetailActivity", "Back To Store menu selected");
                Intent storeView = new Intent(this, StoreTabViewActivity.class);
                startActivityForResult(storeView, 0);
                break;
            case 1:
                LogD("StoreBookDetailActivity", "Back To Shelf menu selected");
                openLibrary();
                break;
            case 2:
                LogD("StoreBookDetailActivity", "View Cart menu selected");
                checkoutCart();
                break;
            case 3:
                LogD("StoreBookDetailActivity", "View search menu selected");
                openSearch();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rows of the bundle price dialog built by reloadDetails. getCount is overridden so the
     * StoreBundleItem list, not the ArrayAdapter's own empty storage, sets the row count.
     */
    final class PriceOptionAdapter extends ArrayAdapter<String> {
        private Context context;
        private ArrayList<StoreBundleItem> items;

        public PriceOptionAdapter(Context context, ArrayList<StoreBundleItem> values) {
            super(context, R.layout.epubfontrowlayout);
            this.context = context;
            this.items = values;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled rows are reused; new ones use the tablet or phone row layout.
            if (rowView == null) {

                if (GlobalVariables.isTablet(StoreBookDetailActivity.this))
                    rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
                else
                    rowView = inflater.inflate(R.layout.actiontextview, parent, false);

            }
            TextView t = (TextView) rowView.findViewById(R.id.actionTextView);

            t.setPadding(0, (int) (density * 10), 0, (int) (density * 10));
            t.setTypeface(regularTypeface);
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                // Highlighted items show their point price and others the baht price, both cast to
                // int, for example 30 days at 99.9 baht shows 99.
                if (items.get(position).highlighted) {
                    t.setText(items.get(position).extendPeriod + " วัน : "
                            + (int) items.get(position).t1cPrice + " พอยท์");
                    t.setTextColor(getResources().getColor(R.color.button_no_bg_text_color_default));
                } else {
                    t.setText(items.get(position).extendPeriod + " วัน : "
                            + (int) items.get(position).priceBaht + " บาท");
                    t.setTextColor(Color.BLACK);
                }
            } else {
                if (items.get(position).highlighted) {
                    t.setText(items.get(position).extendPeriod + " days : "
                            + (int) items.get(position).t1cPrice + " Point");
                    t.setTextColor(getResources().getColor(R.color.button_no_bg_text_color_default));
                } else {
                    t.setText(items.get(position).extendPeriod + " days : "
                            + (int) items.get(position).priceBaht + " Bth");
                    t.setTextColor(Color.BLACK);
                }
            }
            t.setBackgroundColor(getResources().getColor(R.color.app_theme_main_text_color));
            t.setTextSize(30 * textScale);

            t.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            return rowView;
        }

    }

    /**
     * Three follow rows: author or back issues, publisher and category. followStates holds one
     * flag per row in that order. Tapping the type label opens the matching list; the follow
     * control sends addFollow or removeFollow.
     */
    final class BookOptionAdapter extends BaseAdapter {
        private Context context;
        private String[] labels;
        boolean[] followStates;
        private boolean isMagazineView;
        int followIconRes;
        int unfollowIconRes;

        String actionId = null;
        String actionType = null;
        String actionName = null;

        /**
         * The tablet and phone branches choose the same icons; only the language mode changes
         * them.
         */
        public BookOptionAdapter(Context context, boolean[] followstates, String[] values, boolean isMagazineView) {

            this.labels = values;
            this.context = context;
            this.followStates = followstates;
            this.isMagazineView = isMagazineView;
            if (GlobalVariables.isTablet(StoreBookDetailActivity.this)) {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    this.followIconRes = R.drawable.bookdetails_follow_th;
                    this.unfollowIconRes = R.drawable.bookdetails_unfollow_th;
                } else {
                    this.followIconRes = R.drawable.bookdetails_follow;
                    this.unfollowIconRes = R.drawable.bookdetails_unfollow;
                }
            } else {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    this.followIconRes = R.drawable.bookdetails_follow_th;
                    this.unfollowIconRes = R.drawable.bookdetails_unfollow_th;
                } else {
                    this.followIconRes = R.drawable.bookdetails_follow;
                    this.unfollowIconRes = R.drawable.bookdetails_unfollow;
                }
            }

        }

        /**
         * Reloads the three flags from GlobalVariables.filterIndex and redraws; the follow replies
         * call it.
         */
        public final void refreshFollowState() {

            boolean[] followStates = new boolean[3];
            followStates[0] = GlobalVariables.filterIndex.containsIssueItem(author);
            followStates[1] = GlobalVariables.filterIndex.containsStoreItem(publisherId);
            followStates[2] = GlobalVariables.filterIndex.containsShelfItem(categoryId);
            this.followStates = followStates;
            this.notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return labels.length;
        }

        @Override
        public final Object getItem(int position) {
            return labels[position];
        }

        @Override
        public final long getItemId(int position) {
            return (long) position;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            final BookOptionAdapter adapter = this;

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a new row; convertView is not reused.
            View rowView = inflater.inflate(R.layout.follow_list_item, parent, false);

            //root
            RelativeLayout root = (RelativeLayout) rowView
                    .findViewById(R.id.followListViewContainner);
            float screenWidth = GlobalVariables.getMinScreenDp(StoreBookDetailActivity.this)
                    * densityScale;

            float layoutWidth = screenWidth - 20.0f * density;
            GlobalVariables.hookI();
            root.getLayoutParams().height = (int) (60.0f * density);

            // Example: 360 dp at 2 px per dp gives 720; with density 1.5 the container is 690 and
            // the label 690 - (90 + 35) * 1.5 = 502.
            int followBtnSize = 90;
            boolean isNIP = "NIP".equals(AppConfig.vendorCode);
            if (isNIP) {
                followBtnSize = 70;
            }

            // label width: container width minus the follow button and its paddings
            int size = (int) (layoutWidth - (followBtnSize + 25 + 10) * density);

            // the first row of a magazine view shows no follow button
            int buttonVisibility = View.VISIBLE;
            if (position == 0 && isMagazineView) {
                size = (int) (layoutWidth - 30.0f * density);
                buttonVisibility = View.GONE;
            }

            //label
            final TextView t = (TextView) rowView.findViewById(R.id.viewmorelabel);

            t.getLayoutParams().width = size;
            t.getLayoutParams().height = (int) (24.0f * density);
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0f * textScale);
            t.setTypeface(regularTypeface);

            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) t.getLayoutParams();
            layout.setMargins((int) (10 * density), 0, 0, 0);

            //type
            final TextView typeText = (TextView) rowView.findViewById(R.id.typetextview);

            typeText.getLayoutParams().width = size;

            typeText.getLayoutParams().height = (int) (26.0f * density);

            typeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26.0f * textScale);
            typeText.setTypeface(boldTypeface);
            RelativeLayout.LayoutParams typeLayout = (RelativeLayout.LayoutParams) typeText.getLayoutParams();
            typeLayout.setMargins((int) (20 * density), 0, 0, 0);
            // Legacy theme: dark row background and themed type text.
            if (AppConfig.isOneLegacy) {
                root.setBackgroundColor(Color.parseColor("#3e3e3e"));
                typeText.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));

            }
            final ImageView imageButton = (ImageView) rowView.findViewById(R.id.nipfollowButton);
            imageButton.getLayoutParams().width = (int) (80.0f * density);
            imageButton.getLayoutParams().height = (int) (30.0f * density);
            if (GlobalVariables.isTablet(StoreBookDetailActivity.this)) {
                imageButton.getLayoutParams().height = (int) (27.0f * density);

            }

            RelativeLayout.LayoutParams imageLayout = (RelativeLayout.LayoutParams) imageButton.getLayoutParams();
            imageLayout.setMargins((int) (5 * density), 0,
                    (int) (10 * density),
                    (int) (5 * density));

            final Button followButton = (Button) rowView.findViewById(R.id.meb_addfollowButton);

            followButton.getLayoutParams().width = (int) (followBtnSize * density);
            followButton.getLayoutParams().height = (int) (30.0f * density);
            if (isNIP) {
                followButton.getLayoutParams().height = (int) (25.0f * density);
            }

            followButton.setTextSize(30 * buttonTextScale);
            RelativeLayout.LayoutParams followLayout = (RelativeLayout.LayoutParams) followButton.getLayoutParams();
            followLayout.setMargins((int) (5 * density), 0,
                    (int) (10 * density), 0);
            followButton.setTypeface(regularTypeface);

            // NIP uses the image toggle; ASK, CUB and ONE apps and BS7 use the follow button;
            // other builds show neither.
            if (isNIP) {
                imageButton.setVisibility(buttonVisibility);
                followButton.setVisibility(View.GONE);
            } else {
                if ("ASK".equals(AppConfig.appCode) || "CUB".equals(AppConfig.appCode) || "ONE".equals(AppConfig.appCode) || "BS7".equals(AppConfig.vendorCode)) {
                    imageButton.setVisibility(View.GONE);
                    followButton.setVisibility(buttonVisibility);

                } else {
                    imageButton.setVisibility(View.GONE);
                    followButton.setVisibility(View.GONE);
                }

            }
            if (isNIP) {
                if (this.followStates[position]) {

                    imageButton.setImageResource(unfollowIconRes);
                } else {

                    imageButton.setImageResource(followIconRes);

                }
            } else {
                followButton.setText("");
                if (this.followStates[position]) {

                    if (GlobalVariables.getEffectiveLanguageMode() == 0) {

                        followButton.setBackgroundResource(R.drawable.unfollow_button_th);
                    } else {
                        followButton.setBackgroundResource(R.drawable.unfollow_button_en);
                    }
                    ColorStateList set = getResources().getColorStateList(R.color.unfollowlist_type_textcolor);
                    followButton.setTextColor(set);
                } else {
                    if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                        followButton.setBackgroundResource(R.drawable.follow_button_th);

                    } else {
                        followButton.setBackgroundResource(R.drawable.follow_button_en);

                    }
                    ColorStateList set = getResources().getColorStateList(R.color.followlist_type_textcolor);
                    followButton.setTextColor(set);
                }

            }

            // Row 0's label depends on whether this is a magazine with back issues.
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                if (position == 0) {
                    if (isMagazineView) {
                        t.setText("ชมนิตยสารฉบับย้อนหลัง");
                    } else {
                        t.setText("ติดตามผลงานทั้งหมดจากนักเขียน");
                    }
                } else if (position == 1) {
                    t.setText("ติดตามผลงานทั้งหมดจากสำนักพิมพ์");

                } else if (position == 2) {
                    t.setText("ติดตามผลงานทั้งหมดจากหมวดหมู่");
                }
            } else {
                if (position == 0) {
                    if (isMagazineView) {
                        t.setText("View back issue of this magazine");
                    } else {

                        t.setText("View more from this author");
                    }
                } else if (position == 1) {
                    t.setText("View more from this publisher");
                } else if (position == 2) {
                    t.setText("View more from this category");
                }
            }

            typeText.setText(labels[position]);

            typeText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Nothing happens when there is no connection.
                    if (checkInternetConnection()) {
                        switch (position) {
                            case 0:
                                if (hasSubsPackage) {
                                    openBookDetail("back_issue_magazine", issueId, magazineName);
                                } else {
                                    openAuthorSearch();
                                }
                                break;
                            case 1:
                                openBookLink("publisher", publisherId, publisherName);
                                break;
                            case 2:
                                openBookLink("category", categoryId, categoryName);
                                break;
                        }
                    }
                }
            });
            if (isNIP) {
                // NIP flips the icon and flag at once, before the reply; the other builds wait for
                // refreshFollowState in the reply.
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For authors the id sent is the author name.
                        if (position == 0) {
                            adapter.actionType = "author";
                            adapter.actionId = author;
                            adapter.actionName = author;
                        }
                        if (position == 1) {
                            adapter.actionType = "publisher";

                            adapter.actionId = publisherId + "";
                            adapter.actionName = publisherName;
                        }
                        if (position == 2) {
                            adapter.actionType = "category";
                            adapter.actionId = categoryId + "";
                            adapter.actionName = categoryName;
                        }
                        if (adapter.followStates[position]) {
                            removeFollow(StoreBookDetailActivity.this, adapter.actionType, adapter.actionId);
                            imageButton.setImageResource(adapter.followIconRes);
                            adapter.followStates[position] = false;
                        } else {
                            addFollow(StoreBookDetailActivity.this, adapter.actionType, adapter.actionId, adapter.actionName);
                            imageButton.setImageResource(adapter.unfollowIconRes);
                            adapter.followStates[position] = true;

                        }
                    }
                });

            } else {
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (position == 0) {
                            adapter.actionType = "author";
                            adapter.actionId = author;
                            adapter.actionName = author;
                        }
                        if (position == 1) {
                            adapter.actionType = "publisher";

                            adapter.actionId = publisherId + "";
                            adapter.actionName = publisherName;
                        }
                        if (position == 2) {
                            adapter.actionType = "category";
                            adapter.actionId = categoryId + "";
                            adapter.actionName = categoryName;
                        }
                        if (adapter.followStates[position]) {
                            removeFollow(StoreBookDetailActivity.this, adapter.actionType, adapter.actionId);
                        } else {
                            addFollow(StoreBookDetailActivity.this, adapter.actionType, adapter.actionId, adapter.actionName);
                        }
                    }
                });

            }

            return rowView;
        }

    }

    /**
     * Marks the screen paused so dialogs are skipped, stops the countdown, and saves the spoiler
     * switch state.
     */
    @Override
    public void onPause() {
        GlobalVariables.hookQ();
        isPaused = true;
        dismissLoadingDialog();
        super.onPause();
        GlobalVariables.hookI();
        if (handler != null) {

            handler.removeCallbacks(refreshRunnable);

        }
        // save spoil button state
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("spoilEnabled", spoilerSwitch.isChecked());
        // commit writes the preference synchronously before returning.
        editor.commit();


    }

    @Override
    protected void onRestart() {
        GlobalVariables.hookQ();
        super.onRestart();
    }


    /**
     * Clears the paused flag, restarts the countdown only if it was started before, and refreshes
     * the point balance in legacy builds.
     */
    @Override
    public void onResume() {
        GlobalVariables.hookQ();
        isPaused = false;
        super.onResume();
        if (handler != null) {
            startTicker();


        }
        if(AppConfig.isOneLegacy){
            userGetCustomerInfoT1C();
        }

    }

    @Override
    public void onScrollChanged(BottomDetectedScrollView scrollView, int x, int y, int oldX,
                                int oldy) {
        // Bottom is reached when the last child's bottom equals the visible height plus the scroll
        // offset: bottom 3000, height 1200 and scroll 1800 give 0.
        boolean isOnBottom = (scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom()
                - (scrollView.getHeight() + scrollView.getScrollY()) == 0);
        // Requests the next review page once; pendingLoads blocks repeats until the reply resets
        // it, and hasMorePages stops paging after the last page.
        if (isOnBottom && hasMorePages && pendingLoads <= 0) {
            GlobalVariables.hookI();
            loadMoreLayout.setVisibility(View.VISIBLE);
            requestReviewPage(currentPage + 1);
            pendingLoads++;
        }
    }
    /**
     * Starts the analytics session; ASK and ONE builds also start the indexing client.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().startSession(this);
        if (AppConfig.isAskOrOne) {
            apiClient.start();
        }

    }
    /**
     * Ends the analytics session. For ASK or ONE, a view that was reported is closed with a second
     * report, appIndexed is cleared, and the client stops.
     */
    @Override
    protected void onStop() {
        GlobalVariables.hookQ();
        AnalyticsTracker.getInstance().stopSession(this);
        if (AppConfig.isAskOrOne) {
            if (appLink != null && appUrl != null && appIndexed) {
                String titleString = "Book Details: ";
                if (bookTitle != null) {
                    titleString += bookTitle;
                } else {
                    titleString += bookId;
                }
                final ActionRecord action = ActionRecord.create("http://schema.org/ViewAction", titleString, appUrl, appLink);
                AnalyticsReporter.instance.report(apiClient, action);
                appIndexed = false;
            }
            apiClient.stop();
        }
        super.onStop();
    }
}
