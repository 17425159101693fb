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
import unnamed.BookInfo;
import unnamed.DownloadFileTask;
import unnamed.HttpRequestTask;
import unnamed.ItemInfo;
import unnamed.Promotion;
import unnamed.PromotionBenefit;
import unnamed.PromotionBookAdapter;
import unnamed.StoreBundle;
import unnamed.StoreCommentAdapter;
import unnamed.SubscribePackage;
import unnamed.TagInfo;

/**
 * Store detail screen for a single book: cover, pricing, borrow and subscribe options, reviews,
 * related books and any running promotion. It reports scroll positions through ScrollViewListener.
 */
public class StoreBookDetailActivity extends ASKActivity implements ScrollViewListener{
	static final String secureApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	static final String httpApiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	/**
	 * These three fields must stay in this order. Static fields are initialised top to bottom, and
	 * a qualified forward read sees 0, so moving secondMillis below minuteMillis would make both
	 * derived values 0. As written, minuteMillis = 1000 * 60 = 60000 and hourMillis = 60000 * 60 =
	 * 3600000.
	 */
	private static long secondMillis = 1000L;
	private static long minuteMillis = StoreBookDetailActivity.secondMillis * 60L;
	private static long hourMillis = StoreBookDetailActivity.minuteMillis * 60L;
	Dialog alertDialog;
	Dialog loadingDialog;
	String promoCode;
	public ListView bookListView;
	TextView countdownLabel;
	Promotion currentPromotion;
	private AnalyticsSession analyticsSession;
	private Uri shareUri;
	private Uri coverUri;
	private BookInfo bookItem;
	private String articleCode;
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
	private int borrowCurrentAmount;
	private int borrowAvailable;
	private double tax;
	private int borrowQueueCount;
	private double t1cRate;
	private double t1cPrice;
	private Boolean checkBorrow;
	private String packageBookId;
	private int selectedPackageId;
	private String customerMobileId;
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
	private Typeface typeFaceRobotoRegular;
	private Typeface typeFaceRobotoBold;
	private StoreBookDetailActivity.BookOptionAdapter bookAdapter;
	private StoreCommentAdapter commentAdapter;
	private ArrayList<TagInfo> bookList;
	private ArrayList<ItemInfo> reviews;
	private Handler handler;
	private TextView ratingCountText;
	private TextView pointText;
	private RelativeLayout discountLayout;
	private TextView discountPercentTextView;
	private TextView categoryLabel;
	private TextView descriptionTextView;
	private RatingBar ratingBar;
	private ImageView bundleIcon;
	private TextView relatedTitleText;
	private Button buyButton;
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
	private Button shareButton;
	private LinearLayout buyLayout;
	private LinearLayout borrowLayout;
	private LinearLayout promotionContainer;
	Boolean hasCart;
	private Runnable updateRunnable;
	private Dialog progressDialog;
	private TreeMap<Integer, StoreBundle> bundleTypes;
	private FlowLayout genreLayout;
	private SharedPreferences prefs;
	int bookId;
	String bookTitle;
	String authorName;
	String publisherName;
	int issueId;
	String categoryName;
	int categoryId;
	int bookFileSize;
	int bookEdition;
	double coverPrice;
	int fileTypeId;
	boolean fromIntent;
	String description;
	Boolean isOwned;
	String bookFileType;
	private String loginUsername = null;
	private String loginPassword = null;
	private int retryCount;
	int currentPage;
	int reviewPageNumber;
	String sharedLink;
	boolean hasSubsPackage;
	int coverVersion;
	int[] bookIds;
	String[] relatedThumbnailPaths;
	private boolean alterAvailable;
	private boolean adultOnly;
	int bundleType;
	float textScale;
	float density;
	float buttonTextScale;
	float fontScale;
	private float touchStartX;
	private float touchStartY;
	int pendingLoads;
	int loadedCount;
	private boolean hasMorePages;
	private boolean fromReader;
	private boolean fromStore;
	private boolean needsRefresh;
	private Boolean needsAdapterInit;
	boolean detailLoaded;
	private String customerCode;
	private double discountSave;
	private int loadingCount;
	private boolean inWishList;
	private boolean isLoading;
	private boolean fromNotification;
	private Runnable refreshRunnable;

	public StoreBookDetailActivity() {
		Boolean.valueOf(false);
		retryCount = 0;
		currentPage = 1;
		reviewPageNumber = -1;
		sharedLink = null;
		hasSubsPackage = false;
		coverVersion = 1;
		bookIds = null;
		relatedThumbnailPaths = null;
		alterAvailable = false;
		adultOnly = false;
		bundleType = 0;
		textScale = 1.0F;
		density = 1.0F;
		buttonTextScale = 1.0F;
		fontScale = 1.0F;
		touchStartX = 0.0F;
		touchStartY = 0.0F;
		pendingLoads = 0;
		loadedCount = 0;
		hasMorePages = true;
		Environment.getExternalStorageDirectory();
		fromReader = false;
		fromStore = false;
		needsRefresh = true;
		needsAdapterInit = true;
		detailLoaded = false;
		customerCode = null;
		discountSave = 0.0;
		loadingCount = 0;
		inWishList = false;
		isLoading = false;
		fromNotification = false;
		final StoreBookDetailActivity activity = this;
		// Updates the promotion countdown text on the UI thread
		refreshRunnable = new Runnable() {
			@Override
			public final void run() {
				// Both fields are read when the runnable runs, not when it is built.
				// countdownLabel (assigned in showPromotionBenefits) and currentPromotion must be
				// non-null by then, or this throws.
				activity.LogD("Check", "UIThread: UIUpdater notify date change.");
				activity.countdownLabel.setText(activity.currentPromotion.getTimeRemaining());
			}
		};
	}

	/**
	 * Asks the server how many issues are left on subscription subsId. The task tag carries the
	 * id, so replies for different subscriptions can be told apart.
	 */
	private void requestSubscriptionIssueLeft(int subsId) {
		JSONObject jsonObj = new JSONObject();
		String token = GlobalVariables.userProfile.token;
		// If a put throws, the stack trace is printed and the request still goes out with whatever
		// fields were added.
		try {
			jsonObj.put("token", token);
			jsonObj.put("subs_id", subsId);
			LogD("StoreBookDetailActivity", "getMySubscriptionIssueLeft subs_id = " + subsId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The body carries the user token, so this goes to the https endpoint.
		new HttpRequestTask("getMySubscriptionIssueLeft/" + subsId, "MyBook", "getMySubscriptionIssueLeft", jsonObj, this,
				Boolean.valueOf(false)).execute(new String[]{secureApiUrl});
	}

	/**
	 * Asks the user to confirm paying with points. The points shown are truncated to int, so 149.9
	 * displays as 149. The listener keeps the full double along with id and flag for the actual
	 * purchase.
	 */
	static void confirmPointPurchase(StoreBookDetailActivity activity, int id, boolean flag, double points) {
		activity.showAlertDialog("Purchase Confirmation",
				"\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e01\u0e32\u0e23\u0e0b\u0e37\u0e49\u0e2d\u0e14\u0e49\u0e27\u0e22\u0e04\u0e30\u0e41\u0e19\u0e19\u0e2a\u0e30\u0e2a\u0e21 "
				+ (int) points + " point", "\u0e14\u0e33\u0e40\u0e19\u0e34\u0e19\u0e01\u0e32\u0e23\u0e15\u0e48\u0e2d",
				new PointPurchaseConfirmListener(activity, id, flag, points), null, null, "\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01",
				null);
	}

	/**
	 * Removes a followed item of the given type and id for the current user.
	 */
	static void removeFollow(StoreBookDetailActivity activity, String type, String id) {
		JSONObject jsonObj = new JSONObject();
		String token = GlobalVariables.userProfile.token;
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
	 * Adds a followed item. name is used only to build the task tag and log line; the server
	 * receives type, id and token.
	 */
	static void addFollow(StoreBookDetailActivity activity, String type, String id, String name) {
		JSONObject jsonObj = new JSONObject();
		String token = GlobalVariables.userProfile.token;
		String cacheKey = "";
		try {
			jsonObj.put("type", type);
			jsonObj.put("id", id);
			jsonObj.put("name", name);
			// key includes the name, the request does not
			cacheKey = "" + jsonObj;
			// name must be removed after the key is taken and before the token is added, so the
			// key holds type, id and name but never the token.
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
	 * scaled by fontScale.
	 */
	private void showPromotionBenefits(Promotion promotion) {
		if (promotion != null && promotion.benefits.size() != 0) {
			boolean hasDiscount;
			// A price discount and a The 1 points discount share one section. When both exist, the
			// price discount is shown.
			if (!promotion.hasPriceBenefit() && !promotion.hasT1cBenefit()) {
				hasDiscount = false;
			} else {
				hasDiscount = true;
			}
			boolean hasFreeBook = promotion.hasFreeBookBenefit();
			boolean hasReward = promotion.hasRewardBenefit();
			boolean hasFreeRead = promotion.hasFreeReadBenefit();
			if (hasDiscount || hasFreeBook || hasReward || hasFreeRead) {
				((LinearLayout) findViewById(com.belroto.meb.R.id.promotionBenefitLayout))
						.setPadding((int) (15.0F * density), (int) (10.0F * density), (int) (15.0F * density), 0);
				TextView expireLabel = (TextView) findViewById(com.belroto.meb.R.id.spacielDateExpire_label);
				expireLabel.getLayoutParams().height = (int) (35.0F * density);
				expireLabel.setTextColor(getResources().getColor(com.belroto.meb.R.color.app_theme_shelf_text_color));
				expireLabel.setTextSize(fontScale * 35.0F);
				expireLabel.setTypeface(typeFaceRobotoBold);
				// Assigned before the ticker starts because refreshRunnable writes to this label.
				countdownLabel = (TextView) findViewById(com.belroto.meb.R.id.dateCountdown);
				countdownLabel.getLayoutParams().height = (int) (35.0F * density);
				countdownLabel.setTextSize(fontScale * 35.0F);
				countdownLabel.setTypeface(typeFaceRobotoRegular);
				startTicker();
				if (hasDiscount) {
					LinearLayout discountPart = (LinearLayout) findViewById(com.belroto.meb.R.id.promotionBenefitAll_DiscountPartContainer);
					discountPart.getLayoutParams().height = (int) (90.0F * density);
					((LinearLayout.LayoutParams) discountPart.getLayoutParams()).setMargins(0, 0, 0, (int) (10.0F * density));
					TextView discountLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_discountLabel);
					discountLabel.getLayoutParams().height = (int) (30.0F * density);
					discountLabel.setTextSize(35.0F * fontScale);
					discountLabel.setTypeface(typeFaceRobotoBold);
					TextView discountValue = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_discountValue);
					discountValue.getLayoutParams().height = (int) (70.0F * density);
					discountValue.setTextSize(95.0F * fontScale);
					discountValue.setTypeface(typeFaceRobotoBold);
					((RelativeLayout.LayoutParams) discountValue.getLayoutParams())
							.setMargins((int) (10.0F * density), (int) (-20.0F * density), 0, 0);
					TextView discountPercentage = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_discountPercentage);
					discountPercentage.getLayoutParams().height = (int) (45.0F * density);
					discountPercentage.setTextSize(45.0F * fontScale);
					discountPercentage.setTypeface(typeFaceRobotoRegular);
					((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(com.belroto.meb.R.id.promotionBenefitAll_discountFrom))
							.getLayoutParams()).setMargins((int) (20.0F * density), (int) (3.0F * density), 0, 0);
					TextView fromLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_fromLabel);
					fromLabel.getLayoutParams().width = (int) (75.0F * density);
					fromLabel.getLayoutParams().height = (int) (24.0F * density);
					fromLabel.setTextSize(24.0F * fontScale);
					fromLabel.setTypeface(typeFaceRobotoRegular);
					TextView fromValue = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_fromValue);
					fromValue.getLayoutParams().width = (int) (45.0F * density);
					fromValue.getLayoutParams().height = (int) (26.0F * density);
					fromValue.setTextSize(26.0F * fontScale);
					fromValue.setTypeface(typeFaceRobotoBold);
					TextView fromUnit = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_fromUnit);
					fromUnit.getLayoutParams().height = (int) (24.0F * density);
					fromUnit.setTextSize(24.0F * fontScale);
					fromUnit.setTypeface(typeFaceRobotoRegular);
					((RelativeLayout.LayoutParams) fromUnit.getLayoutParams()).setMargins((int) (5.0F * density), 0, 0, 0);
					((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(com.belroto.meb.R.id.promotionBenefitAll_discountTo))
							.getLayoutParams()).setMargins((int) (20.0F * density), (int) (3.0F * density), 0, 0);
					TextView toLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_ToLabel);
					toLabel.getLayoutParams().width = (int) (75.0F * density);
					toLabel.getLayoutParams().height = (int) (24.0F * density);
					toLabel.setTextSize(24.0F * fontScale);
					toLabel.setTypeface(typeFaceRobotoRegular);
					TextView toValue = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_ToValue);
					toValue.getLayoutParams().width = (int) (45.0F * density);
					toValue.getLayoutParams().height = (int) (26.0F * density);
					toValue.setTextSize(26.0F * fontScale);
					toValue.setTypeface(typeFaceRobotoBold);
					TextView toUnit = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_ToUnit);
					toUnit.getLayoutParams().height = (int) (24.0F * density);
					toUnit.setTextSize(24.0F * fontScale);
					toUnit.setTypeface(typeFaceRobotoRegular);
					((RelativeLayout.LayoutParams) toUnit.getLayoutParams()).setMargins((int) (5.0F * density), 0, 0, 0);
					// Values under 100 get a leading space, so 50 becomes " 50" while 100 stays
					// "100".
					if (promotion.hasPriceBenefit()) {
						if (promotion.getDiscountPercent() < 100) {
							discountValue.setText(" " + promotion.getDiscountPercent());
						} else {
							discountValue.setText("" + promotion.getDiscountPercent());
						}
						// Prices are truncated, not rounded: 199.75 shows as "199".
						fromValue.setText("" + (int) promotion.fullPrice);
						toValue.setText("" + (int) promotion.discountPrice);
					} else if (promotion.hasT1cBenefit()) {
						if (promotion.getT1cDiscountPercent() < 100) {
							discountValue.setText(" " + promotion.getT1cDiscountPercent());
						} else {
							discountValue.setText("" + promotion.getT1cDiscountPercent());
						}
						fromValue.setText("" + (int) promotion.fullPrice);
						toValue.setText("" + (int) promotion.getT1cPrice());
						discountLabel.setText("\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e43\u0e0a\u0e49 The 1 Points \u0e23\u0e31\u0e1a\u0e2a\u0e48\u0e27\u0e19\u0e25\u0e14\u0e1e\u0e34\u0e40\u0e28\u0e29");
						discountValue.setTextColor(getResources().getColor(com.belroto.meb.R.color.promotionpoint_textcolor));
						discountPercentage.setTextColor(getResources().getColor(com.belroto.meb.R.color.promotionpoint_textcolor));
						toLabel.setText("\u0e43\u0e0a\u0e49 The 1");
						toValue.setTextColor(getResources().getColor(com.belroto.meb.R.color.promotionpoint_textcolor));
						toUnit.setText("pts");
					}
					// hasDiscount guarantees one of the two branches above filled the values
					// before the section is shown.
					discountPart.setVisibility(View.VISIBLE);
				}
				if (hasReward) {
					LinearLayout rewardPart = (LinearLayout) findViewById(com.belroto.meb.R.id.promotionBenefitAll_rewardPart);
					rewardPart.getLayoutParams().height = (int) (90.0F * density);
					((LinearLayout.LayoutParams) rewardPart.getLayoutParams()).setMargins(0, 0, 0, (int) (10.0F * density));
					TextView rewardLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_rewardLabel);
					rewardLabel.getLayoutParams().height = (int) (35.0F * density);
					rewardLabel.setTextSize(35.0F * fontScale);
					rewardLabel.setTypeface(typeFaceRobotoBold);
					TextView mebPointLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_mebpointLabel);
					mebPointLabel.getLayoutParams().height = (int) (35.0F * density);
					mebPointLabel.setTextSize(35.0F * fontScale);
					mebPointLabel.setTypeface(typeFaceRobotoBold);
					((RelativeLayout) findViewById(com.belroto.meb.R.id.promotionBenefitAll_rewardvalContainer))
							.getLayoutParams().height = (int) (67.0F * density);
					TextView rewardValue = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_rewardValue);
					rewardValue.getLayoutParams().height = (int) (70.0F * density);
					rewardValue.setTextSize(95.0F * fontScale);
					((RelativeLayout.LayoutParams) rewardValue.getLayoutParams())
							.setMargins((int) (40.0F * density), (int) (-40.0F * density), 0, 0);
					rewardValue.setTypeface(typeFaceRobotoBold);
					TextView mebUnit = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_mebUnit);
					mebUnit.getLayoutParams().height = (int) (45.0F * density);
					mebUnit.setTextSize(45.0F * fontScale);
					((RelativeLayout.LayoutParams) mebUnit.getLayoutParams()).setMargins((int) (5.0F * density), 0, 0, 0);
					mebUnit.setTypeface(typeFaceRobotoRegular);
					// benefit type 3 holds the reward points
					for (PromotionBenefit benefit : promotion.benefits) {
						// Only the first type-3 benefit is used. If there is none, the labels keep
						// their layout text and the section is still shown.
						if (benefit.type == 3) {
							mebPointLabel.setText(benefit.label);
							rewardValue.setText("" + benefit.value);
							mebUnit.setText(benefit.unit);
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
					getFreeLabel.setTextSize(35.0F * fontScale);
					getFreeLabel.setTypeface(typeFaceRobotoBold);
					TextView getFreeValue = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_getFreeValue);
					getFreeValue.getLayoutParams().height = (int) (35.0F * density);
					getFreeValue.setTextSize(40.0F * fontScale);
					getFreeValue.setTypeface(typeFaceRobotoBold);
					TextView getFreeUnit = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_getFreeUnit);
					getFreeUnit.getLayoutParams().height = (int) (35.0F * density);
					getFreeUnit.setTextSize(35.0F * fontScale);
					getFreeUnit.setTypeface(typeFaceRobotoBold);
					HorizontalListView freeBookList = (HorizontalListView) findViewById(com.belroto.meb.R.id.promotionBenefitAll_bookGetFreeList);
					getFreeValue.setText("" + promotion.getFreeBookCount());
					final ArrayList<BookInfo> freeBooks = promotion.getFreeBooks();
					// download missing thumbnails of the free books
					for (BookInfo book : freeBooks) {
						String thumbnailUrl = book.thumbnailUrl;
						int freeBookId = book.bookId;
						// The cache directory is checked on every iteration. The mkdirs result is
						// only logged, and the download goes ahead either way.
						File file = new File(AppConfig.cachePath + "small/");
						String thumbnailPath = AppConfig.cachePath + "small/" + book.getThumbnailFileName();
						if (!file.isDirectory()) {
							LogD("StoreBookDetailActivity", "hasDirCreated = " + file.mkdirs());
						}
						// Downloads only when no cached copy exists and the URL is usable. Both
						// the literal text "null" and the empty string count as no URL.
						if (!book.hasThumbnail(AppConfig.cachePath + "small/") && thumbnailUrl != null && !thumbnailUrl.equals("null") && !thumbnailUrl.equals("")) {
							// The download URL is the base URL, then the screen-dependent suffix,
							// then ".gif". The file is saved under the book's cache file name in
							// "small/".
							String downloadUrl = thumbnailUrl + BookInfo.getThumbnailSuffix(this) + ".gif";
							LogD("Check", "thumbnail not found. get from link: " + downloadUrl);
							// The tag carries the book id so each finished download can be matched
							// to its book.
							DownloadFileTask task = new DownloadFileTask("downloadPromotionThumbnailByUrl/" + freeBookId, thumbnailPath, this);
							// From API 11, execute() runs tasks one at a time, so the thread pool
							// is used to fetch thumbnails in parallel. continue skips the older
							// execute() call below.
							if (Build.VERSION.SDK_INT >= 11) {
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{downloadUrl});
								continue;
							}
							task.execute(new String[]{downloadUrl});
						}
					}
					freeBookList.setAdapter(new PromotionBookAdapter(this, freeBooks));
					// A single free book gets a fixed 220dp width with wrap_content height (-2).
					// This replaces the list's layout params entirely.
					if (freeBooks.size() == 1) {
						freeBookList.setLayoutParams(new LinearLayout.LayoutParams((int) (220.0F * density), -2));
					}
					freeBookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Opens the tapped free book's detail, using the list captured when
							// the adapter was built.
							StoreBookDetailActivity.this.getBookDetail(freeBooks.get(position).bookId);
						}
					});
					// keep the parent from stealing horizontal swipes
					freeBookList.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public final boolean onTouch(View view, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									// While a finger is down, the parent may not intercept, so
									// horizontal swipes scroll this list instead of the page.
									// Releasing the finger hands control back.
									view.getParent().requestDisallowInterceptTouchEvent(true);
									break;
								case MotionEvent.ACTION_UP:
									view.getParent().requestDisallowInterceptTouchEvent(false);
									break;
								default:
									break;
							}
							// The event is forwarded to the list itself and then consumed, so item
							// clicks and scrolling still work under this listener.
							view.onTouchEvent(event);
							return true;
						}
					});
					getFreePart.setVisibility(View.VISIBLE);
				}
				// The free-read section only gets text sizes and the expiry date. The date comes
				// from the promotion's expireDate through GlobalVariables.formatDate.
				if (hasFreeRead) {
					LinearLayout benefitListLayout = (LinearLayout) findViewById(com.belroto.meb.R.id.promotionBenefitListLayout);
					TextView freeTextLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitFreeTextLabel);
					TextView benefitExpireLabel = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitExpireLabel);
					TextView benefitExpireDate = (TextView) findViewById(com.belroto.meb.R.id.promotionBenefitExpireDateText);
					benefitListLayout.setVisibility(View.VISIBLE);
					freeTextLabel.setTextSize(60.0F * fontScale);
					freeTextLabel.setTypeface(typeFaceRobotoBold);
					freeTextLabel.getLayoutParams().height = (int) (55.0F * density);
					benefitExpireLabel.setText("\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e16\u0e36\u0e07\u0e27\u0e31\u0e19\u0e17\u0e35\u0e48");
					benefitExpireLabel.setTextSize(35.0F * fontScale);
					benefitExpireLabel.setTypeface(typeFaceRobotoRegular);
					benefitExpireLabel.getLayoutParams().height = (int) (30.0F * density);
					benefitExpireDate.setTextSize(35.0F * fontScale);
					benefitExpireDate.setTypeface(typeFaceRobotoRegular);
					benefitExpireDate.setText(GlobalVariables.formatDate(promotion.expireDate));
					benefitExpireDate.setTextColor(getResources().getColor(com.belroto.meb.R.color.app_theme_shelf_text_color));
					benefitExpireDate.getLayoutParams().height = (int) (30.0F * density);
				}
				// Shown only when at least one benefit section was filled above.
				promotionContainer.setVisibility(View.VISIBLE);
			}
		} else {
			promotionContainer.setVisibility(View.GONE);
		}
	}
}
