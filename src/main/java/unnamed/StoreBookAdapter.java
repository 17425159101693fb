/*
 * Displays store books as a grid of cells and runs the buy, borrow and free-book actions that
 * start from each cell's price button. The constructor turns the screen width and column count
 * into pixel sizes once. getView then sizes a new cell a single time, caches its views in a
 * BookCellHolder, and binds one of three kinds of item: a loading placeholder, a range item, or a
 * regular book with cover, rating, ribbon and price. The price button leads to restore,
 * subscription details, add-to-cart or a free-book request, and the subscription details feed the
 * package purchase. These actions call the server synchronously through the host activity cast to
 * ASKActivity and report the result in dialogs. Several pieces of state are shared: the static
 * sizes read by setupGridLayout, `packages` and `selectedPackageIndex` shared by the subscription
 * steps, and `pendingCoverIds` for covers not yet on disk.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.ActivityCompat21;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MainTabViewActivity;
import com.belroto.meb.MyCartActivity;
import com.belroto.meb.R;
import com.belroto.meb.StoreTabSectionViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreBookAdapter extends ArrayAdapter<Book2> {
	/**
	 * Endpoint for every server call made in this class; it is built from AppConfig.serverHost
	 * when the class is loaded.
	 */
	public static final String API_URL_HTTPS = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	private static final String API_URL_HTTP = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	private ArrayList<Book2> books;
	/**
	 * Static, so every constructor call overwrites it and the most recently built adapter's cell
	 * width applies to cells inflated by any instance.
	 */
	private static int bookWidth = 0;
	/**
	 * Cell height in pixels, read by setupGridLayout; it stays zero until an adapter has been
	 * constructed, and setupGridLayout then falls back to 175 px.
	 */
	public static int gridCellHeight = 0;

	/**
	 * Cache stored as the convertView tag: it holds view references so findViewById runs once per
	 * inflated cell, plus the cover state that lets a recycled cell skip decoding when it shows
	 * the same book again.
	 */
	final class BookCellHolder {
		public RelativeLayout rowContainer;
		public ImageView ribbonImage;
		public RelativeLayout thumbnailLayout;
		public ImageView coverImage;
		public ProgressBar spinner;
		public TextView nameText;
		public TextView authorText;
		public ImageView ratingImage;
		public TextView ratingCountText;
		public TextView saveText;
		public Button priceButton;
		/**
		 * fontColor value last applied to this cell's text views; null forces the colors to be
		 * applied on the first bind.
		 */
		public Integer colorValue = null;
		/**
		 * False while the detail views are hidden for a placeholder or range cell.
		 */
		public boolean infoVisible = true;

		/**
		 * Id of the item whose cover is in coverBitmap, bookId for books and altBookId for range
		 * items; -1 means nothing has been bound yet.
		 */
		public int coverBookId = -1;
		/**
		 * Bitmap decoded for this cell and owned by it; it is recycled before being replaced or
		 * cleared, so it must not be shared with other views.
		 */
		public Bitmap coverBitmap = null;
	}

	/**
	 * Ids, as decimal strings, of covers whose thumbnail file was missing when bound; an id is
	 * removed once a bind finds the file. add does not check for an existing entry, so repeated
	 * binds of a missing cover add it again, and a later remove drops one entry.
	 */
	private ArrayList<String> pendingCoverIds;
	/**
	 * Host activity; the purchase and network methods cast it to ASKActivity, so those paths throw
	 * ClassCastException if the adapter was built with any other activity type.
	 */
	public Activity activity;
	/**
	 * Outermost TabActivity ancestor of the host (or the host itself), used as the context for the
	 * dialogs this class builds.
	 */
	private Activity rootActivity;
	private ColorStateList fontColors;
	/**
	 * Starts from FontUtil's scale and is divided by the density ratio in the constructor; it is
	 * later multiplied by a pixel height to give a text size.
	 */
	private float titleTextScale = FontUtil.smallScale;
	private float authorTextScale = FontUtil.mainScale;
	private int columnCount = 4;
	/**
	 * Smaller screen dimension in dp as reported by GlobalVariables.getMinScreenDp; 360 is only
	 * the value before the constructor runs.
	 */
	private float screenWidth = 360f;
	/**
	 * Share of a 360dp-wide screen that one column gets; every cell dimension is a base value
	 * times this.
	 */
	private float cellScale = 1f;
	private int coverTopMargin = 0;
	private int rowBottomPadding = 0;
	private int ribbonSize = 0;
	private int coverWidth = 0;
	private int coverHeight = 0;
	private int spinnerWidth = 0;
	private int spinnerHeight = 0;
	private int titleHeight = 0;
	private int textPaddingLeft = 0;
	private int authorHeight = 0;
	private int ratingCountHeight = 0;
	private int ratingHeight = 0;
	private int ratingTopMargin = 0;
	private int ratingLeftMargin = 0;
	private int priceWidth = 0;
	private int priceHeight = 0;
	private int priceMargin = 0;
	private int fontColor = 0;
	/**
	 * Pixels per dp once the constructor has run, not the tablet factor of the local variable with
	 * the same name.
	 */
	private float layoutScale = 1.0f;
	/**
	 * Product of the tablet factor, FontUtil's width scale and pixels per dp; it sizes the
	 * subscription dialog's body height.
	 */
	private float bodyScale = 1.0f;
	/**
	 * Text scale for the subscription dialog: FontUtil's density scale times bodyScale.
	 */
	private float dialogTextScale = 1f;

	private ProgressDialog loadingDialog;
	private Typeface regularFont;
	private Typeface boldFont;
	/**
	 * Options shown in the last subscription dialog. The dialog's click handler treats index 0 as
	 * buying the single book and higher indexes as subscription packages; buyPackageBook copies
	 * the book metadata from index 0 and the price from the chosen index.
	 */
	private SubscribePackage[] packages;
	private Dialog subscriptionDialog;
	private Dialog promoDialog;
	/**
	 * List position chosen in the subscription dialog; -1 until a position above 0 is clicked. The
	 * Continue button in checkSubscriptionIssues reads it at click time.
	 */
	private int selectedPackageIndex = -1;

	/**
	 * Computes every cell dimension once, in pixels. Example: a 360dp screen with 3 columns gives
	 * cellScale = 1/3, so bookWidth = dpToPx(113.3) and gridCellHeight = dpToPx(226.7), which is
	 * about 340 and 680 px at 3 px per dp.
	 */
	public StoreBookAdapter(Activity activity, ArrayList<Book2> books, int columnCountIn) {
		super(activity, R.layout.storefeaturebookcellgridlayout, books);
		this.activity = activity;
		this.rootActivity = this.activity;
		// Get grand parent
		while (this.rootActivity.getParent() != null) {
			if (this.rootActivity.getParent() instanceof TabActivity) {
				this.rootActivity = this.rootActivity.getParent();
			} else {
				break;
			}
		}
		this.columnCount = columnCountIn;
		this.screenWidth = GlobalVariables.getMinScreenDp(activity);

		DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
		// Scales relative to 320 dpi, so a pixel height times this factor gives a text size that
		// stays about the same across densities. At 480 dpi the factor becomes two thirds of
		// FontUtil's value; at 320 dpi it is unchanged.
		this.authorTextScale = this.authorTextScale * 320f / (float) (metrics.densityDpi);
		this.titleTextScale = this.titleTextScale * 320f / (float) (metrics.densityDpi);

		// Example: a 400dp screen with 4 columns gives (400/360)/4 ≈ 0.278, so the 340 base width
		// becomes about 94dp.
		cellScale = (screenWidth / 360f) / this.columnCount;

		// The base numbers below are the sizes of one cell on a 360dp screen with a single column;
		// multiplying by cellScale shrinks them to one column of the real grid.
		bookWidth = (int) GlobalVariables.dpToPx(340f * cellScale, this.activity);
		gridCellHeight = (int) GlobalVariables.dpToPx(680f * cellScale, this.activity);
		coverTopMargin = (int) GlobalVariables.dpToPx(20f * cellScale, this.activity);
		rowBottomPadding = (int) GlobalVariables.dpToPx(24f * cellScale, this.activity);

		ribbonSize = (int) GlobalVariables.dpToPx(144f * cellScale, this.activity);
		coverWidth = (int) GlobalVariables.dpToPx(320f * cellScale, this.activity);
		coverHeight = (int) GlobalVariables.dpToPx(384f * cellScale, this.activity);
		spinnerWidth = (int) GlobalVariables.dpToPx(128f * cellScale, this.activity);
		spinnerHeight = (int) GlobalVariables.dpToPx(128f * cellScale, this.activity);
		titleHeight = (int) GlobalVariables.dpToPx(116f * cellScale, this.activity);
		textPaddingLeft = (int) GlobalVariables.dpToPx(20f * cellScale, this.activity);
		authorHeight = (int) GlobalVariables.dpToPx(64f * cellScale, this.activity);
		ratingHeight = (int) GlobalVariables.dpToPx(24f * cellScale, this.activity);
		ratingTopMargin = (int) GlobalVariables.dpToPx(16f * cellScale, this.activity);
		ratingLeftMargin = (int) GlobalVariables.dpToPx(16f * cellScale, this.activity);
		ratingCountHeight = (int) GlobalVariables.dpToPx(40f * cellScale, this.activity);
		priceWidth = (int) GlobalVariables.dpToPx(172f * cellScale, this.activity);
		priceHeight = (int) GlobalVariables.dpToPx(72f * cellScale, this.activity);
		priceMargin = (int) GlobalVariables.dpToPx(20f * cellScale, this.activity);

		// This local shadows the field of the same name and only feeds bodyScale: 0.8 on tablets
		// and 1 elsewhere.
		float layoutScale = 1f;
		if (GlobalVariables.isTablet(activity)) {
			layoutScale = 0.8f;
		}

		this.layoutScale = GlobalVariables.dpToPx(1f, activity);
		bodyScale = layoutScale * (FontUtil.getWidthScale(1f, activity) * this.layoutScale);
		FontUtil.getSmallDensityScale(1, activity);
		// Example: a density scale of 1.2 and a bodyScale of 3 give a dialog text scale of 3.6, so
		// the 32 header size becomes 115.2.
		dialogTextScale = FontUtil.getDensityScale(1, activity) * bodyScale;

		// Both typefaces are loaded from assets once per adapter and set on every cell this
		// adapter inflates.
		regularFont = Typeface.createFromAsset(this.activity.getAssets(), FontUtil.regularFontPath);
		boldFont = Typeface.createFromAsset(this.activity.getAssets(), FontUtil.boldFontPath);

		// fontColors is still null here, so this call always builds the color state list for color
		// 0.
		setFontColor(this.fontColor);
		this.books = books;
		pendingCoverIds = new ArrayList<String>();
		new StringBuilder("StoreFeatureBookArrayAdapter count ").append(books.size());
		GlobalVariables.traceLayout();
	}

	/**
	 * Static accessor to the backing list, the same list handed to the ArrayAdapter super
	 * constructor.
	 */
	public static ArrayList<Book2> getBooks(StoreBookAdapter adapter) {
		return adapter.books;
	}

	/**
	 * Sets the button to its owned state: the label changes, the button is disabled and its click
	 * listener removed. A null button is ignored. getView uses it for pending or dummy-borrow
	 * books, and getFreeBook uses it after a successful request.
	 */
	private static void markOwned(Button priceButton) {
		if (priceButton != null) {
			priceButton.setText("Owned");
			priceButton.setEnabled(false);
			priceButton.setOnClickListener(null);
		}
	}

	/**
	 * The file type is checked only when it is non-null and hasStruct is false; then any type
	 * other than meb, mpub, alter, the literal "null" or the empty string shows an alert and
	 * returns false. Example: type "pdf" without struct gives an alert and false; the same type
	 * with hasStruct true returns true without checking.
	 */
	public static boolean isBookSupported(StoreBookAdapter adapter, Book2 dataItem) {
		boolean bookSupported = true;
		boolean isSupportedVersion = dataItem.hasStruct;
		String fileType = dataItem.fileType;
		if (fileType != null && !isSupportedVersion) {
			if (!"meb".contentEquals(fileType) && !"mpub".contentEquals(fileType)
					&& !"alter".contentEquals(fileType) && !"null".contentEquals(fileType)
					&& !"".contentEquals(fileType)) {
				adapter.showAlert("Book currently not support", "ขออภัยค่ะ ขณะนี้หนังสือเล่มนี้ยังไม่สามารถอ่านได้บน Android");
				bookSupported = false;
			}
		}
		return bookSupported;
	}

	public static Activity getActivity(StoreBookAdapter adapter) {
		return adapter.activity;
	}

	/**
	 * Static pass-throughs like this one let the anonymous listeners reach private instance
	 * methods through an explicit adapter reference.
	 */
	public static void buyPackageBookFor(StoreBookAdapter adapter, int index) {
		adapter.buyPackageBook(index);
	}

	public static void restoreBookFor(StoreBookAdapter adapter, Book2 dataItem) {
		adapter.restoreDeletedBook(dataItem);
	}

	/**
	 * Builds the completion dialog on rootActivity. The negative button only closes it; the
	 * positive button starts MainTabViewActivity.
	 */
	private void showSuccessDialog(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this.rootActivity);
		alert.setTitle(title);
		alert.setIcon(R.drawable.ic_meb);
		alert.setMessage(message);
		alert.setNegativeButton("ช้อปปิ้งต่อ", null);
		final StoreBookAdapter adapter = this;
		alert.setPositiveButton("\u0e01\u0e25\u0e31\u0e1a\u0e44\u0e1b\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(adapter.activity.getApplicationContext(), MainTabViewActivity.class);
						adapter.activity.startActivity(intent);
					}
				});
		alert.show();
	}

	public static void buyBookFor(StoreBookAdapter adapter, Book2 dataItem) {
		adapter.addToCart(dataItem);
	}

	/**
	 * Only the first label is looked at: it is free-flagged when that label is 5. A null or empty
	 * label list, or a 5 in any later position, gives false.
	 */
	private static boolean isFreeFlagged(Book2 dataItem) {
		boolean isFree = false;
		ArrayList<Integer> productLabels = dataItem.productLabels;
		if (productLabels != null) {
			Iterator<Integer> it = productLabels.iterator();
			// Only the first label is checked
			if (it.hasNext()) {
				int flagId = it.next();
				isFree = flagId == 5;
			}
		}
		return isFree;
	}

	/**
	 * Builds a Book2 that stands for a subscription package and adds it to the cart. Book id and
	 * metadata come from packages[0].book; prices and package id come from packages[index]. It
	 * returns silently when no packages are loaded or index is past the end of the array.
	 */
	private void buyPackageBook(int index) {
		GlobalVariables.traceFlow();
		if (packages == null || index >= packages.length) {
			return;
		}

		Book2 currentBook = new Book2(packages[0].book.bookId);
		// The title joins the subscription name and the chosen package's issue count.
		currentBook.title = packages[0].book.subsName + " " + packages[index].issueNum + " ฉบับ";
		currentBook.author = packages[0].book.getAuthor();
		currentBook.publisher = packages[0].book.getPublisher();
		currentBook.searchKey = packages[0].book.getSearchKey();
		currentBook.lastPage = packages[0].book.lastPage;
		currentBook.updateCount = packages[0].book.updateCount;
		currentBook.subsId = packages[0].book.subsId;
		currentBook.rating = packages[0].book.rating;
		currentBook.ratingCount = packages[0].book.ratingCount;

		currentBook.coverPrice = packages[index].priceFull;
		currentBook.priceBaht = packages[index].priceBaht;
		currentBook.priceDollar = packages[index].priceDollar;
		// These flags mark the cart item as a subscription purchase of package subsPackageId
		// rather than a single issue.
		currentBook.hasSubsPackage = true;
		currentBook.buyAsSubs = true;
		currentBook.subsPackageId = packages[index].packageId;

		// The article code is copied only for the NIP vendor code.
		if ("NIP".equals(AppConfig.vendorCode)) {
			currentBook.articleCode = packages[index].articleCode;
		}

		addToCart(currentBook);
	}

	/**
	 * A null book is ignored; otherwise the restore is handed to ASKActivity with the host
	 * activity.
	 */
	private void restoreDeletedBook(Book2 dataItem) {
		if (dataItem != null) {
			ASKActivity.userRestoreDeletedBook(dataItem.bookId, (ASKActivity) this.activity);
		}
	}

	public static int getSelectedIndex(StoreBookAdapter adapter) {
		return adapter.selectedPackageIndex;
	}

	/**
	 * Adds a book to the global cart and reports the result in a dialog that also offers checkout.
	 * A null book is only traced. When GlobalVariables.isMebUser is set, the guest buy dialog is
	 * shown instead and the cart is not touched.
	 */
	private void addToCart(Book2 dataItem) {
		ASKActivity trueActivity;
		if (dataItem == null) {
			GlobalVariables.traceMissingBook();
			return;
		}

		trueActivity = (ASKActivity) this.activity;
		// showUserNoBundle is called whenever a bundle is current, and the method then carries on;
		// it does not return here.
		if (GlobalVariables.currentBook != null) {
			trueActivity.showUserNoBundle();
		}
		if (GlobalVariables.isMebUser) {
			trueActivity.showGuestBuyBookDialog(this.rootActivity, true);
		} else {
			boolean isSupportedVersion = dataItem.hasStruct;
			if (!isSupportedVersion && isSupportedVersion) {
				showAlert("Book currently not support", "ขออภัยค่ะ ขณะนี้หนังสือเล่มนี้ยังไม่สามารถอ่านได้บน Android");
			} else {
				// addBook's result only chooses the dialog text: true gives the success title,
				// false the failure title. The dialog and its checkout button appear in both
				// cases.
				boolean vCheck = GlobalVariables.getMyCart().addBook(dataItem);

				AlertDialog.Builder alert = new AlertDialog.Builder(this.rootActivity);
				alert.setIcon(R.drawable.ic_meb);
				// The label of the button that only closes the dialog depends on whether
				// storeFeatures contains "library".
				if (AppConfig.storeFeatures.contains("library")) {
					alert.setNegativeButton("Looking for others", null);
				} else {
					alert.setNegativeButton("ช้อปปิ้งต่อ", null);
				}
				final StoreBookAdapter adapter = this;
				alert.setPositiveButton("เช็คเอาท์เลย", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StoreBookAdapter.openCart(adapter);
					}
				});

				if (vCheck) {
					alert.setTitle("Success add book to cart");
					alert.setMessage("เพิ่มหนังสือในตะกร้าเรียบร้อยแล้ว");
				} else {
					alert.setTitle("Add book to cart fail");
					alert.setMessage("คุณมีหนังสือเล่มนี้ในตะกร้าอยู่แล้ว");
				}
				alert.show();
			}
		}
	}

	/**
	 * Opens MyCartActivity for a result with request code 0 only when the global cart has at least
	 * one item; an empty cart shows a message instead.
	 */
	public static void openCart(StoreBookAdapter adapter) {
		int cartCount;
		ASKActivity activity = (ASKActivity) adapter.activity;
		cartCount = GlobalVariables.getMyCart().items.size();
		if (cartCount > 0) {
			Intent myIntent = new Intent(activity.getApplicationContext(),
					MyCartActivity.class);
			activity.startActivityForResult(myIntent, 0);
		} else {
			activity
					.showAlertMessage("No book in cart, please add book to cart button before check out \n \n ไม่พบหนังสือในตะกร้า กรุณาเลือกหนังสือลงตะกร้าก่อน Check Out");
		}
	}

	/**
	 * Returns the subscription dialog built by the last successful showSubscriptionDetails, or
	 * null if none has been built.
	 */
	public static Dialog getDialog(StoreBookAdapter adapterObj) {
		return adapterObj.subscriptionDialog;
	}

	/**
	 * The first call creates the promo-code dialog through ASKActivity.showAlertDialog around one
	 * EditText and keeps it in promoDialog. Later calls only show it again when it is not already
	 * showing, so the same input and listener are reused each time.
	 */
	public void showPromoCodeDialog() {
		if (promoDialog == null) {
			final StoreBookAdapter adapter = this;
			final EditText input = new EditText(this.activity);
			promoDialog = ((ASKActivity) this.activity).showAlertDialog(
					"\u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01\u0e23\u0e2b\u0e31\u0e2a\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c",
					"\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e40\u0e1b\u0e47\u0e19\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01\u0e23\u0e2b\u0e31\u0e2a\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d",
					input,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On confirm, the typed code is sent with service Bundle and method
							// userAssignBundleTypebyCode, and the status message decides which
							// dialog follows.
							String code;
							code = input.getText().toString();
							ASKActivity trueActivity = (ASKActivity) adapter.activity;
							String versionName = "0";
							// The version name falls back to "0" when the package lookup throws.
							try {
								versionName = trueActivity.getPackageManager()
										.getPackageInfo(trueActivity.getPackageName(), 0).versionName;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							GlobalVariables.traceConnection();
							if (trueActivity.checkInternetConnection()) {
								// The loading dialog is dismissed after parsing. That dismiss sits
								// outside the try, so it also runs when the response cannot be
								// parsed.
								trueActivity.showLoadingDialog("Connect to Server", "Loading ... Please wait");

								JSONObject jsonObj = new JSONObject();
								try {
									// The token sent in every request of this class is
									// GlobalVariables.userProfile.filePath.
									jsonObj.put("token", GlobalVariables.userProfile.filePath);
									jsonObj.put("verify_code", code);
									jsonObj.put("app_id", AppConfig.appCode);
									jsonObj.put("app_type_id", AppConfig.storeType);
									jsonObj.put("app_ver", versionName + "");
									jsonObj.put("app_platform", "AND");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// The response text comes back from this call and is parsed
								// immediately afterwards; 10000 is passed as the connection limit.
								String jsonRecv = trueActivity.connectToServerSynchronousMethod(API_URL_HTTPS, "Bundle",
										"userAssignBundleTypebyCode", jsonObj, 10000);

								boolean success = false;
								try {
									JSONObject jsonObjRecv = new JSONObject(jsonRecv);
									new StringBuilder("userRequestBorrowBooks jsonObjRecv = ").append(jsonObjRecv.toString());
									GlobalVariables.traceNetwork();

									JSONObject status = jsonObjRecv.getJSONObject("status");
									String message = status.getString("message");
									success = (Boolean) status.get("success");

									// On success the shelf bundle map is emptied, or created if
									// missing, and then refilled from bundle_type_list keyed by
									// bundle_type. A missing list leaves the map empty; a repeated
									// bundle_type keeps the last entry because TreeMap.put
									// replaces the value.
									if (success) {
										adapter.showAlert("Success",
												"Registration Successful. \n \u0e25\u0e07\u0e17\u0e30\u0e40\u0e1a\u0e35\u0e22\u0e19\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08");
										JSONArray bundleList = jsonObjRecv.getJSONObject("data").optJSONArray("bundle_type_list");
										if (GlobalVariables.shelfBooks == null) {
											GlobalVariables.shelfBooks = new TreeMap<>();
										} else {
											GlobalVariables.shelfBooks.clear();
										}
										if (bundleList != null) {
											for (int index = 0; index < bundleList.length(); index++) {
												JSONObject bundleObj = (JSONObject) bundleList.get(index);
												int bundleType = bundleObj.optInt("bundle_type");
												// Each StoreBundle is built from its JSON entry
												// together with the current time.
												StoreBundle bundleInfo = new StoreBundle(bundleObj, Calendar.getInstance().getTime());
												GlobalVariables.shelfBooks.put(bundleType, bundleInfo);
											}
										}
									} else if (message.contains("Bundle_userAssignBundleTypebyCode_InvalidInputToken")) {
										adapter.showAlert(ActivityCompat21.a.b(R.string.register_failed),
												ActivityCompat21.a.b(R.string.invalid_token));
									} else if (message.contains("Bundle_userAssignBundleTypebyCode_AlreadyHaveBundleUser")) {
										adapter.showAlert(ActivityCompat21.a.b(R.string.register_failed),
												ActivityCompat21.a.b(R.string.bundle_alreadyused));
									} else if (message.contains("Bundle_userAssignBundleTypebyCode_InvalidVerifyCode")) {
										// For an unknown verify code, the dialog's button reopens
										// the promo-code dialog; the dismiss listener has already
										// cleared the input by then.
										trueActivity.showAlertDialog(ActivityCompat21.a.b(R.string.register_failed),
												ActivityCompat21.a.b(R.string.code_notfound),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface retryDialog, int retryWhich) {
														adapter.showPromoCodeDialog();
													}
												});
									} else if (message.contains("Bundle_userAssignBundleTypebyCode_VerifyCodeWasUsed")) {
										adapter.showAlert(ActivityCompat21.a.b(R.string.register_failed),
												ActivityCompat21.a.b(R.string.code_used));
									} else {
										adapter.showAlert(ActivityCompat21.a.b(R.string.register_failed), message);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								trueActivity.dismissLoadingDialog();
							} else {
								if ("NIP".equals(AppConfig.vendorCode)) {
									trueActivity
											.showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
								} else {
									trueActivity.showAlertMessage("No internet connection. Cannot get the book");
								}
							}
						}
					}, null);
			// Clears the typed code each time the dialog closes, so reopening starts with an empty
			// field.
			promoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					input.setText("");
				}
			});

		} else if (!promoDialog.isShowing()) {
			promoDialog.show();
		}
	}

	/**
	 * Requests a loan with service Borrow and method userRequestBorrowBooks and reports the
	 * outcome. The four known failure codes are matched exactly. When the book's quota is used up,
	 * the user is offered a place in the queue, handled by StoreBookQueueBorrowClickListener.
	 */
	public void borrowBook(int bookId) {
		ASKActivity trueActivity = (ASKActivity) this.activity;

		String versionName = "0";
		try {
			versionName = trueActivity.getPackageManager()
					.getPackageInfo(trueActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		GlobalVariables.traceConnection();
		if (trueActivity.checkInternetConnection()) {

			trueActivity.showLoadingDialog("Connect to Server", "Loading ... Please wait");

			JSONObject jsonObj = new JSONObject();

			// An offline device never reaches this point; the check above shows a vendor-specific
			// message instead.
			String token = GlobalVariables.userProfile.filePath;

			try {
				jsonObj.put("token", token);
				jsonObj.put("book_id", bookId);
				jsonObj.put("app_id", AppConfig.appCode);
				jsonObj.put("app_type_id", AppConfig.storeType);
				jsonObj.put("app_ver", versionName + "");
				jsonObj.put("app_platform", "AND");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String jsonRecv = trueActivity.connectToServerSynchronousMethod(API_URL_HTTPS, "Borrow",
					"userRequestBorrowBooks", jsonObj, 10000);

			boolean success = false;

			JSONObject jsonObjRecv;
			try {
				jsonObjRecv = new JSONObject(jsonRecv);
				new StringBuilder("userRequestBorrowBooks jsonObjRecv = ").append(jsonObjRecv.toString());
				GlobalVariables.traceNetwork();

				JSONObject status = jsonObjRecv.getJSONObject("status");
				String message = status.getString("message");
				success = (Boolean) status.get("success");

				if (success) {
					showSuccessDialog("Success borrow book",
							"The book has add to your shelf. \n \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 shelf \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
				} else {
					// Check message in status
					if (message.contentEquals("Borrow_userRequestBorrowBooks_OverLimitBookQuota")) {
						AlertDialog.Builder alert = new AlertDialog.Builder(this.rootActivity);
						alert.setTitle("Cannot Borrow");
						alert.setIcon(R.drawable.ic_meb);
						alert.setMessage("No book left for borrow. Do you want to queue for this?\n\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e16\u0e39\u0e01\u0e22\u0e37\u0e21\u0e44\u0e1b\u0e2b\u0e21\u0e14\u0e41\u0e25\u0e49\u0e27 \u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e08\u0e30\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2b\u0e23\u0e37\u0e2d\u0e44\u0e21\u0e48");
						final StoreBookAdapter adapter = this;
						final int localBookId = bookId;
						alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The queue request is passed to a
								// StoreBookQueueBorrowClickListener built for this adapter and
								// book id, with the same dialog and button arguments.
								new StoreBookQueueBorrowClickListener(adapter, localBookId).onClick(dialog, which);
							}
						});

						alert.setNegativeButton("No", null);
						alert.show();
					} else if (message.contentEquals("Borrow_userRequestBorrowBooks_OverLimitUserBorrowQuota")) {
						showAlert("Cannot Borrow",
								"You have no quota left for borrow.\n\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e04\u0e38\u0e13\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2b\u0e23\u0e37\u0e2d\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e15\u0e47\u0e21\u0e42\u0e04\u0e27\u0e15\u0e49\u0e32\u0e41\u0e25\u0e49\u0e27");
					} else if (message.contentEquals("Borrow_userRequestBorrowBooks_AlreadyInQueue")) {
						showAlert("Cannot Borrow",
								"You are already queue for this.\n\u0e04\u0e38\u0e13\u0e2d\u0e22\u0e39\u0e48\u0e43\u0e19\u0e04\u0e34\u0e27\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e41\u0e25\u0e49\u0e27");
					} else if (message.contentEquals("Borrow_userRequestBorrowBooks_AlreadyHaveBook")) {
						showAlert("Cannot Borrow", "You already have this Book"
								+ " คุณมีหนังสือเล่มนี้อยู่แล้ว");
					} else {
						showAlert("Cannot Borrow", message);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showAlert("Connection Error", "Connection time out");
			}

			trueActivity.dismissLoadingDialog();

		} else {
			if ("NIP".equals(AppConfig.vendorCode)) {
				trueActivity
						.showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			} else {
				trueActivity.showAlertMessage("No internet connection. Cannot get the book");
			}
		}
	}

	/**
	 * Requests a free subscription for subsPackageId, sending service Store and method
	 * requestFreeSubscriptionViaWeb with promoCode, and shows the outcome. No loading dialog is
	 * shown around the call.
	 */
	public void requestFreeSubscription(int subsPackageId, String promoCode) {
		ASKActivity trueActivity;
		String token;
		String jsonRecv;
		JSONObject jsonObjRecv;
		JSONObject status;
		String message = "";
		String versionName = "";
		Boolean success = false;

		trueActivity = (ASKActivity) this.activity;
		if (trueActivity.checkInternetConnection()) {
			try {
				// The package lookup runs only when online; the version stays "" if it throws.
				versionName = trueActivity.getPackageManager().getPackageInfo(
						trueActivity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			JSONObject jsonObj = new JSONObject();

			token = GlobalVariables.userProfile.filePath;

			try {
				jsonObj.put("token", token);
				jsonObj.put("subs_package_id", subsPackageId);
				jsonObj.put("app_id", AppConfig.appCode);
				jsonObj.put("app_type_id", AppConfig.storeType);
				jsonObj.put("app_ver", versionName + "");
				jsonObj.put("app_platform", "AND");
				jsonObj.put("promo_code", promoCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			jsonRecv = trueActivity.connectToServerSynchronousMethod(API_URL_HTTPS, "Store",
					"requestFreeSubscriptionViaWeb", jsonObj, 10000);

			// Reset so the failure branch can tell an unparsable response (still null) from a
			// parsed one.
			jsonObjRecv = null;
			try {
				jsonObjRecv = new JSONObject(jsonRecv);
				new StringBuilder("requestFreeSubscriptionViaWeb jsonObjRecv = ").append(jsonObjRecv.toString());
				GlobalVariables.traceNetwork();

				status = jsonObjRecv.getJSONObject("status");
				message = status.getString("message");
				success = (Boolean) status.get("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Example: a response that parses but lacks status leaves jsonObjRecv set, success
			// false and message "", so the generic error alert is shown with an empty message; an
			// unparsable response shows the connection alert instead.
			if (success) {
				showSuccessDialog("Success",
						"Subscription registered. The latest latest magazine issue has add to your shelf. \n \u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e40\u0e2a\u0e23\u0e47\u0e08\u0e2a\u0e21\u0e1a\u0e39\u0e23\u0e13\u0e4c \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e43\u0e19 shelf \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");

			} else {
				if (jsonObjRecv != null) {
					if (message.contentEquals("requestFreeSubscriptionViaWebYouAlreadyUsedThisPromoCode")) {
						showAlert("PromoCode was used",
								"คุณได้ใช้ PromoCode นี้ไปแล้ว");
					} else if (message
							.contentEquals("requestFreeSubscriptionViaWebNoFreeSubs")
							|| message
									.contentEquals("requestFreeSubscriptionViaWebInvalidSubsPackageID")
							|| message
									.contentEquals("requestFreeSubscriptionViaWebNoFreeSubs")
							|| message
									.contentEquals("requestFreeSubscriptionViaWebCannotAddSubsToMySubs")) {
						showAlert("Get Subscription Error",
								"Subscription not found \n \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e17\u0e35\u0e48\u0e40\u0e25\u0e37\u0e2d\u0e01");
					} else if (message
							.contentEquals("requestFreeSubscriptionViaWebAdultOnly")) {
						showAlert("Get Subscription Error",
								"This subscription is for adult only.\n \u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27 \u0e19\u0e34\u0e15\u0e22\u0e32\u0e2a\u0e32\u0e23\u0e2b\u0e31\u0e27\u0e19\u0e35\u0e49\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e1c\u0e39\u0e49\u0e43\u0e2b\u0e0d\u0e48\u0e40\u0e17\u0e48\u0e32\u0e19\u0e31\u0e49\u0e19");
					} else {
						showAlert("Get Free Book Error", message);
					}
				} else {
					showAlert("Connection Error", "Connection time out");
				}
			}
		} else {
			if ("NIP".equals(AppConfig.vendorCode)) {
				trueActivity
						.showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			} else {
				trueActivity.showAlertMessage("No internet connection. Cannot get the book");
			}
		}
	}

	/**
	 * Sets the column count and a gap from the same cellScale, then sizes the grid to one cell
	 * height plus one gap. Example: 360dp and 4 columns give cellScale 0.25, and a gap of 20 ×
	 * 0.25 × 4/5 = 4dp, which is 12 px at 3 px per dp.
	 */
	public void setupGridLayout(GridView gridView) {
		gridView.setNumColumns(columnCount);
		int gapPx = (int) GlobalVariables.dpToPx(20f * cellScale * columnCount / (columnCount + 1), activity);
		// Fallback height in pixels when no adapter has set gridCellHeight yet.
		int itemHeight = 175;

		if (gridCellHeight != 0) {
			itemHeight = gridCellHeight;
		}

		ViewGroup.LayoutParams params = gridView.getLayoutParams();

		// With no layout params yet, new AbsListView params are created at full width; otherwise
		// only the existing height is changed.
		if (params == null) {
			GlobalVariables.traceLayout();
			params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					itemHeight + gapPx);
		} else {
			params.height = itemHeight + gapPx;
		}
		// Splits the gap between top and bottom padding, taking one pixel off the bottom. Example:
		// a 12 px gap gives top 6 and bottom 12 - 6 - 1 = 5.
		gridView.setPadding(gapPx, gapPx / 2, 0, gapPx - (gapPx / 2) - 1);
		gridView.setLayoutParams(params);
		gridView.setVerticalSpacing(gapPx);
	}

	/**
	 * Fetches the subscription options for the book's subsId, sending service Store and method
	 * getSubscriptionDetailsApp. On success it fills `packages` and shows a list dialog of them.
	 * Otherwise it builds one package from the book and goes straight to restore, free get or
	 * add-to-cart. A response that cannot be parsed shows a connection message.
	 */
	public void showSubscriptionDetails(Book2 dataItem) {
		ASKActivity trueActivity;
		String versionName = "";
		trueActivity = (ASKActivity) this.activity;
		try {
			versionName = trueActivity.getPackageManager().getPackageInfo(
					trueActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("subs_id", dataItem.subsId);
			jsonObj.put("app_id", AppConfig.appCode);
			jsonObj.put("app_type_id", AppConfig.storeType);
			jsonObj.put("app_platform", "AND");
			jsonObj.put("app_ver", versionName);

			new StringBuilder("jsonObj for getSubscriptionDetailsApp = ").append(jsonObj.toString());
			GlobalVariables.traceNetwork();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Any loading dialog still shown is closed first, so at most one exists; the new one is
		// indeterminate and cannot be cancelled.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		loadingDialog = ProgressDialog.show(this.rootActivity, "Connect to Server",
				"Loading ... Please wait", true, false);
		String jsonRecv = trueActivity.connectToServerSynchronousMethod(API_URL_HTTPS, "Store",
				"getSubscriptionDetailsApp",
				jsonObj, 10000);

		// Dismissed as soon as the call returns, before parsing, so the JSON failure path does not
		// need to close it.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		boolean success = false;

		JSONObject jsonObjRecv;
		String message;
		try {
			jsonObjRecv = new JSONObject(jsonRecv);
			new StringBuilder("getSubscriptionDetailsApp jsonObjRecv = ").append(jsonObjRecv.toString());
			GlobalVariables.traceNetwork();

			JSONObject status = jsonObjRecv.getJSONObject("status");
			message = status.getString("message");
			success = (Boolean) status.get("success");

			if (success) {
				// The dialog body text depends only on the vendor code.
				String subsDescription = "NIP".equals(AppConfig.vendorCode)
						? "Please select your preferred subscription category. You will receive the latest magazine issue immediately upon completing your purchase and subsequent issues will be automatically delivered to My Shelf as they are published until the end of your subscription.\n\n\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e01\u0e32\u0e23\u0e0b\u0e37\u0e49\u0e2d \n\u0e2b\u0e32\u0e01\u0e04\u0e38\u0e13\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01 \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14 1 \u0e40\u0e25\u0e48\u0e21 \u0e41\u0e25\u0e30\u0e40\u0e25\u0e48\u0e21\u0e2b\u0e25\u0e31\u0e07\u0e08\u0e32\u0e01\u0e19\u0e31\u0e49\u0e19\u0e08\u0e30\u0e17\u0e22\u0e2d\u0e22\u0e40\u0e02\u0e49\u0e32 My shelf \u0e2d\u0e31\u0e15\u0e42\u0e19\u0e21\u0e31\u0e15\u0e34\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e2d\u0e01\u0e08\u0e19\u0e04\u0e23\u0e1a\u0e08\u0e33\u0e19\u0e27\u0e19\u0e17\u0e35\u0e48\u0e40\u0e25\u0e37\u0e2d\u0e01 \n\u0e2b\u0e32\u0e01\u0e04\u0e38\u0e13\u0e21\u0e35\u0e40\u0e25\u0e48\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27 \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e16\u0e31\u0e14\u0e44\u0e1b\u0e2d\u0e2d\u0e01"
						: "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e01\u0e32\u0e23\u0e0b\u0e37\u0e49\u0e2d \n\u0e2b\u0e32\u0e01\u0e04\u0e38\u0e13\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01 \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14 1 \u0e40\u0e25\u0e48\u0e21 \u0e41\u0e25\u0e30\u0e40\u0e25\u0e48\u0e21\u0e2b\u0e25\u0e31\u0e07\u0e08\u0e32\u0e01\u0e19\u0e31\u0e49\u0e19\u0e08\u0e30\u0e17\u0e22\u0e2d\u0e22\u0e40\u0e02\u0e49\u0e32 My shelf \u0e2d\u0e31\u0e15\u0e42\u0e19\u0e21\u0e31\u0e15\u0e34\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e2d\u0e01\u0e08\u0e19\u0e04\u0e23\u0e1a\u0e08\u0e33\u0e19\u0e27\u0e19\u0e17\u0e35\u0e48\u0e40\u0e25\u0e37\u0e2d\u0e01 \n\u0e2b\u0e32\u0e01\u0e04\u0e38\u0e13\u0e21\u0e35\u0e40\u0e25\u0e48\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27 \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e16\u0e31\u0e14\u0e44\u0e1b\u0e2d\u0e2d\u0e01";

				JSONObject subs = jsonObjRecv.getJSONObject("subscription");
				subs.optString("publisher");
				subs.optInt("adult_only");
				JSONArray packageList = subs.getJSONArray("packages");
				String subsName = subs.optString("subs_name");
				subs.optInt("subs_id");

				// subsName is stored on the book before the package list is parsed for it.
				dataItem.subsName = subsName;
				packages = SubscribePackage.parsePackagesForBook(packageList, dataItem);

				subscriptionDialog = new Dialog(this.rootActivity);
				subscriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				LinearLayout viewLayout;
				TextView headerText;
				TextView bodyText;
				ListView listView;
				LayoutInflater layoutInflater = (LayoutInflater) trueActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				viewLayout = (LinearLayout) layoutInflater.inflate(R.layout.listviewdialoglayout,
						null,
						false);
				headerText = (TextView) viewLayout.findViewById(R.id.listviewDialogHeaderText);
				bodyText = (TextView) viewLayout.findViewById(R.id.listviewDialogTextView);
				listView = (ListView) viewLayout.findViewById(R.id.listviewDialogListView);
				// Overscroll mode is set only on API levels above 8.
				if (Build.VERSION.SDK_INT > 8) {
					listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
				}
				// A cache color hint of 0 is transparent.
				listView.setCacheColorHint(0);

				final StoreBookAdapter adapter = this;
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public final void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						// Position 0 buys the book itself from packages[0]; any higher position
						// stores the choice and checks remaining issues of packages[0].book.subsId
						// before buying that package. The dialog is dismissed after either path.
						Book2 firstPack = adapter.packages[0].book;
						if (position > 0) {
							adapter.selectedPackageIndex = position;
							adapter.checkSubscriptionIssues(adapter.packages[0].book.subsId);
						} else {
							// A pending book not bought as a subscription is treated as already
							// owned.
							if (GlobalVariables.isBookPending(firstPack.bookId)
									&& !firstPack.buyAsSubs) {
								adapter.showAlert(
										"Book purchase failed",
										"You already have this Book" +
												" คุณมีหนังสือเล่มนี้อยู่แล้ว");
							} else {
								if (GlobalVariables.isBookInMyBooks(firstPack.bookId)) {
									StoreBookAdapter.restoreBookFor(adapter, firstPack);
								} else if (firstPack.priceBaht == 0.) {
									adapter.getBook(firstPack);
								} else {
									StoreBookAdapter.buyBookFor(adapter, firstPack);
								}
							}
						}
						adapter.subscriptionDialog.dismiss();
					}
				});

				SubscribePackageAdapter listAdapter = new SubscribePackageAdapter(trueActivity,
						packages);

				listView.setAdapter(listAdapter);
				String messageText = subsDescription;

				bodyText.setText(messageText);
				headerText.setVisibility(View.VISIBLE);

				viewLayout.setBackgroundColor(trueActivity.getResources().getColor(
						R.color.app_theme_background_color));

				headerText.setText(subsName);
				// Header and body text sizes scale with dialogTextScale; the body's height is 115
				// × bodyScale px.
				headerText.setTextSize(32f * dialogTextScale);
				headerText.setTextColor(Color.WHITE);
				bodyText.setTextSize(28f * dialogTextScale);
				headerText.setBackgroundColor(trueActivity.getResources().getColor(
						R.color.app_theme_main_color));
				bodyText.setTextColor(trueActivity.getResources().getColor(
						R.color.app_theme_text_color));
				bodyText.getLayoutParams().height = (int) (115f * bodyScale);

				if (AppConfig.isOneLegacy) {
					viewLayout.setBackgroundColor(trueActivity.getResources().getColor(
							R.color.app_theme_background_color));
				}

				subscriptionDialog.setContentView(viewLayout);
				subscriptionDialog.show();
				subscriptionDialog.setTitle(subsName);
				subscriptionDialog.setContentView(viewLayout);
				subscriptionDialog.show();

			} else {
				new StringBuilder("cannot subscribe, message: ").append(message);
				GlobalVariables.traceFlow();

				// Fallback when the server reports no subscription: a single package at index 0
				// wraps the book itself with packageId -1, one issue and the book's own prices.
				packages = new SubscribePackage[1];
				packages[0] = new SubscribePackage();
				packages[0].packageId = -1;
				packages[0].issueNum = 1;
				packages[0].priceBaht = dataItem.priceBaht;
				packages[0].priceDollar = dataItem.priceDollar;
				packages[0].priceFull = dataItem.coverPrice;
				packages[0].articleCode = dataItem.articleCode;
				packages[0].book = dataItem;

				// Same decision order as position 0 in the dialog: pending and not a subscription
				// purchase, then already in My Books (restore), then price zero (free), then cart.
				if (GlobalVariables.isBookPending(dataItem.bookId) && !dataItem.buyAsSubs) {
					showAlert("Book purchase failed",
							"You already have this Book"
									+ " คุณมีหนังสือเล่มนี้อยู่แล้ว");
				} else {
					if (GlobalVariables.isBookInMyBooks(dataItem.bookId)) {
						restoreDeletedBook(dataItem);
					} else if (dataItem.priceBaht == 0.) {
						getFreeBook(dataItem, null);
					} else {
						addToCart(dataItem);
					}
				}
			}

		} catch (JSONException e) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				trueActivity
						.showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			} else {
				trueActivity.showAlertMessage("No internet connection. Cannot connect to server");
			}
			e.printStackTrace();
		}

	}

	/**
	 * Requests a free copy of the book, or a bundle copy when a bundle is current, and updates
	 * priceButton on success. The file type is checked first. The service is Bundle with method
	 * userRequestGetBundleBook when GlobalVariables.currentBook is set; otherwise it is Store with
	 * requestFreeBookViaWeb. A null priceButton skips the button updates.
	 */
	public void getFreeBook(Book2 dataItem, Button priceButton) {
		final ASKActivity trueActivity;

		GlobalVariables.traceFlow();
		trueActivity = (ASKActivity) this.activity;
		if (trueActivity.checkInternetConnection()) {
			boolean isSupportedVersion = dataItem.hasStruct;
			String fileType = dataItem.fileType;
			int bookId = dataItem.bookId;
			double priceBaht = dataItem.priceBaht;

			String versionName = "";
			try {
				versionName = trueActivity.getPackageManager().getPackageInfo(
						trueActivity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// An mpub book without struct is only traced and continues; any other unsupported type
			// is rejected with the same rule as isBookSupported.
			if ("mpub".equals(fileType) && !isSupportedVersion) {
				new StringBuilder("token: ").append(GlobalVariables.userProfile.filePath).append(", book_id: ")
						.append(bookId)
						.append(", app_id: ").append(AppConfig.appCode)
						.append(", app_ver: ").append(versionName)
						.append(", app_platform: AND, fileType: ").append(fileType);
				GlobalVariables.traceNetwork();
			} else if (fileType != null && !isSupportedVersion && !"meb".contentEquals(fileType) && !"mpub".contentEquals(fileType)
					&& !"alter".contentEquals(fileType) && !"null".contentEquals(fileType)
					&& !"".contentEquals(fileType)) {
				showAlert("Book currently not support", "ขออภัยค่ะ ขณะนี้หนังสือเล่มนี้ยังไม่สามารถอ่านได้บน Android");
				return;
			}

			trueActivity.showLoadingDialog("Connect to Server", "Loading ... Please wait",
					true, false);
			String jsonRecv = "";
			String methodName;
			String serviceName;
			String bundleTypeName = "";
			// Availability is read even when no bundle is current, because it also decides below
			// whether a priced book may be fetched for free.
			boolean isBundleAvailable = GlobalVariables.isCurrentBookAvailable();
			if (GlobalVariables.currentBook != null) {
				if (!isBundleAvailable) {
					// With an unavailable bundle, a host inside StoreTabSectionViewActivity gets a
					// dialog whose button opens the package dialog; any other host gets a plain
					// message. Both paths dismiss the loading dialog and return.
					if (trueActivity.getParent() instanceof StoreTabSectionViewActivity) {
						trueActivity.showAlertDialog(
								"Cannot Get Book",
								ActivityCompat21.a.b(R.string.dialog_request_subscribe),
								ActivityCompat21.a.b(R.string.dialog_subscribe),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										((StoreTabSectionViewActivity) trueActivity
												.getParent()).showPackageDialog();
									}
								},
								null,
								null,
								ActivityCompat21.a.b(R.string.dialog_close),
								null);
						trueActivity.dismissLoadingDialog();
						return;
					} else {
						trueActivity
								.showAlertMessage("\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e23\u0e37\u0e2d\u0e2d\u0e32\u0e08\u0e08\u0e30\u0e1e\u0e49\u0e19\u0e2d\u0e32\u0e22\u0e38\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e41\u0e25\u0e49\u0e27 \u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e1f\u0e23\u0e35");
						trueActivity.dismissLoadingDialog();
						return;
					}
				}

				bundleTypeName = GlobalVariables.currentBook.typeName;
				serviceName = "Bundle";
				methodName = "userRequestGetBundleBook";
			} else {
				serviceName = "Store";
				methodName = "requestFreeBookViaWeb";
			}

			// freeBook is false only when the book has a price and no bundle is available; in that
			// case no request is sent.
			boolean freeBook = true;
			if (priceBaht > 0. && !isBundleAvailable) {
				freeBook = false;
			}
			if (freeBook) {
				trueActivity
						.showLoadingDialog("Connect to Server", "Loading ... Please wait");
				JSONObject jsonObj = new JSONObject();

				String token = GlobalVariables.userProfile.filePath;

				try {
					jsonObj.put("token", token);
					jsonObj.put("book_id", bookId);
					jsonObj.put("app_id", AppConfig.appCode);
					jsonObj.put("app_type_id", AppConfig.storeType);
					jsonObj.put("app_ver", versionName + "");
					jsonObj.put("app_platform", "AND");
					// The book's tag is sent as the promo code.
					jsonObj.put("promo_code", dataItem.tag);
					if (GlobalVariables.currentBook != null) {
						// bundle_type is added only on the bundle path.
						jsonObj.put("bundle_type", GlobalVariables.currentBook.bundleType);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				jsonRecv = trueActivity.connectToServerSynchronousMethod(API_URL_HTTPS, serviceName, methodName, jsonObj, 10000);

				String message = "";
				Boolean success = false;

				// A null or empty response skips parsing and is treated as a timeout, so it
				// reaches the generic error alert with the message "Connection timeout".
				if (jsonRecv != null && !"".equals(jsonRecv)) {
					JSONObject jsonObjRecv;
					try {
						jsonObjRecv = new JSONObject(jsonRecv);
						new StringBuilder("requestFreeBookViaWeb jsonObjRecv = ").append(jsonObjRecv.toString());
						GlobalVariables.traceNetwork();

						JSONObject status = jsonObjRecv.optJSONObject("status");
						message = status.optString("message");
						success = (Boolean) status.opt("success");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					message = "Connection timeout";
					success = false;
				}

				if (success) {
					showSuccessDialog("Success get book",
							"The book has add to your shelf. \n \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 shelf \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
					// On success the id is added to the local owned list and the button is
					// switched to its owned state.
					GlobalVariables.addMyBookId(bookId);
					if (priceButton != null) {
						markOwned(priceButton);
					}
				} else {
					// Check message in status
					if (message.contentEquals("requestFreeBookViaWebHasBookAlready")) {
						showAlert("Get Book Error", "You already have this Book"
								+ " คุณมีหนังสือเล่มนี้อยู่แล้ว");
					} else if (message.contentEquals("requestFreeBookViaWebYouAlreadyUsedThisPromoCode")) {
						showAlert("PromoCode was used",
								"คุณได้ใช้ PromoCode นี้ไปแล้ว");
					} else if (message.contains("ThisBookIsNotInYourBundleTypes")) {
						showAlert("Get Book Error",
								"\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22 \u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e23\u0e48\u0e27\u0e21\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23 "
										+ bundleTypeName);
					} else if ("requestFreeBookViaWebAdultOnly".contentEquals(message)) {
						showAlert("Get Book Error",
								"\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49 \u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e1c\u0e39\u0e49\u0e21\u0e35\u0e2d\u0e32\u0e22\u0e38 18 \u0e1b\u0e35\u0e02\u0e36\u0e49\u0e19\u0e44\u0e1b\u0e40\u0e17\u0e48\u0e32\u0e19\u0e31\u0e49\u0e19");
					} else {
						showAlert("Get Free Book Error", message);
						// Only this generic failure branch re-enables the button.
						if (priceButton != null) {
							priceButton.setEnabled(true);
						}
					}
				}
				trueActivity.dismissLoadingDialog();
			}
		} else {
			if ("NIP".equals(AppConfig.vendorCode)) {
				trueActivity
						.showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			} else {
				trueActivity.showAlertMessage("No internet connection. Cannot get the book");
			}
		}

	}

	/**
	 * Shows a title-and-message dialog through the host ASKActivity.
	 */
	public void showAlert(String title, String message) {
		ASKActivity trueActivity = (ASKActivity) this.activity;
		trueActivity.showAlertDialog(title, message);
	}

	/**
	 * Free-book request without a button to update.
	 */
	public void getBook(Book2 dataItem) {
		getFreeBook(dataItem, null);
	}

	/**
	 * Asks how many issues remain on the user's subscription subsId, with service MyBook and
	 * method getMySubscriptionIssueLeft. A nonzero count asks for confirmation before buying the
	 * package at selectedPackageIndex; zero buys it straight away. A failed status or any other
	 * message is only traced, and nothing is shown to the user.
	 */
	public void checkSubscriptionIssues(int subsId) {
		ASKActivity trueActivity;

		JSONObject jsonObj = new JSONObject();

		String token = GlobalVariables.userProfile.filePath;

		try {
			jsonObj.put("token", token);
			jsonObj.put("subs_id", subsId);
			new StringBuilder("jsonObj for getMySubscriptionIssueLeft = ").append(jsonObj.toString());
			GlobalVariables.traceNetwork();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Same single-loading-dialog handling as showSubscriptionDetails: any old one is closed,
		// the new one is shown for the call and closed before parsing.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		loadingDialog = ProgressDialog.show(this.rootActivity, "Connect to Server",
				"Loading ... Please wait", true, false);
		trueActivity = (ASKActivity) this.activity;
		String jsonRecv = trueActivity.connectToServerSynchronousMethod(API_URL_HTTPS, "MyBook",
				"getMySubscriptionIssueLeft", jsonObj, 10000);

		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		boolean success = false;

		JSONObject jsonObjRecv;
		try {
			jsonObjRecv = new JSONObject(jsonRecv);
			new StringBuilder("requestFreeBookViaWeb jsonObjRecv = ").append(jsonObjRecv.toString());
			GlobalVariables.traceNetwork();
			JSONObject status = jsonObjRecv.getJSONObject("status");
			String message = status.getString("message");
			success = (Boolean) status.get("success");
			if (success && "MyBooksGetMySubscriptionIssueLeftSuccess".equals(message)) {

				JSONObject data = jsonObjRecv.getJSONObject("data");
				int issueLeft = data.optInt("issue_left");
				// Example: issue_left 3 shows a confirmation that includes the number 3; only
				// Continue goes on to the purchase.
				if (issueLeft != 0) {
					new StringBuilder("issue_left : ").append(issueLeft);
					GlobalVariables.traceFlow();
					AlertDialog.Builder alert = new AlertDialog.Builder(this.rootActivity);
					alert.setIcon(R.drawable.ic_meb);
					alert.setTitle("ยืนยันการต่ออายุสมาชิก");
					alert.setMessage("\t\u0e04\u0e38\u0e13\u0e23\u0e31\u0e1a subscription \u0e02\u0e2d\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27  \u0e41\u0e25\u0e30\u0e22\u0e31\u0e07\u0e40\u0e2b\u0e25\u0e37\u0e2d\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2d\u0e35\u0e01 "
							+ issueLeft
							+ " \u0e40\u0e25\u0e48\u0e21\n\n\t\u0e2b\u0e32\u0e01\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e15\u0e48\u0e2d\u0e2d\u0e32\u0e22\u0e38\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e40\u0e1e\u0e34\u0e48\u0e21 \u0e43\u0e2b\u0e49\u0e01\u0e14 Continue");

					final StoreBookAdapter adapter = this;
					alert.setPositiveButton("Continue",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The selected index is read when Continue is pressed, not
									// when the dialog was built.
									buyPackageBookFor(adapter, getSelectedIndex(adapter));
								}
							});
					alert.setNegativeButton("Cancel", null);
					alert.show();

				} else {
					buyPackageBook(selectedPackageIndex);
				}
			} else {
				new StringBuilder("not subsribe, message: ").append(message);
				GlobalVariables.traceFlow();
			}
		} catch (JSONException e) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				trueActivity
						.showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			} else {
				trueActivity.showAlertMessage("No internet connection. Cannot connect to server");
			}
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the color state list only when the color changes or no list exists yet. The enabled
	 * color is the RGB part with full alpha, since rgb - 0x1000000 equals rgb | 0xFF000000 in
	 * 32-bit arithmetic; the disabled color uses alpha 0x44. Example: 0x123456 gives 0xFF123456
	 * and 0x44123456. ColorStateList uses the first entry that matches, so the order of states
	 * matters.
	 */
	public void setFontColor(int color) {
		if (fontColor != color || null == fontColors) {
			fontColor = color;
			int[][] states = new int[][] {
					new int[] { android.R.attr.state_enabled }, // enabled
					new int[] { -android.R.attr.state_enabled }, // disabled
					new int[] { -android.R.attr.state_checked }, // unchecked
					new int[] { android.R.attr.state_pressed } // pressed
			};
			int rgbValue = color & 0xFFFFFF;
			color = rgbValue + 0x44000000;
			int[] colors = new int[] {
					rgbValue - 0x1000000, color, activity.getResources().getColor(R.color.bookcellrowtextcolor_focused),
					activity.getResources().getColor(R.color.bookcellrowtextcolor_focused)
					};
			new StringBuilder("fontColorStateList setTextColor ")
					.append(String.format("0x%08X", rgbValue - 0x1000000));
			GlobalVariables.traceLayout();

			fontColors = new ColorStateList(states, colors);
		} else {
			new StringBuilder("fontColorStateList setTextColor ")
					.append(String.format("0x%06X", color));
			GlobalVariables.traceState();
		}
	}

	/**
	 * Inflates and sizes a cell only when no recycled view is given, then binds the item at
	 * position as a loading placeholder, a range item or a regular book. Binding state lives in
	 * the holder, so every branch must undo whatever another branch may have left on a reused
	 * cell.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BookCellHolder holder = null;

		new StringBuilder("StoreBookGridCellArrayAdapter getView ").append(position).append(" :: ")
				.append(books.get(position).getTitle()).append(" ").append(convertView == null);
		GlobalVariables.traceLayout();

		// Sizes are applied only when the view is inflated; a recycled view keeps them.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.storefeaturebookcellgridlayout, parent,
					false);

			holder = new BookCellHolder();
			holder.rowContainer = (RelativeLayout) convertView.findViewById(R.id.rowBgContainer);

			holder.ribbonImage = (ImageView) convertView.findViewById(R.id.ribbon);
			holder.thumbnailLayout = (RelativeLayout) convertView.findViewById(R.id.thumbnailLayout);
			holder.coverImage = (ImageView) convertView.findViewById(R.id.icon);
			holder.spinner = (ProgressBar) convertView.findViewById(R.id.spinner);

			holder.nameText = (TextView) convertView.findViewById(R.id.textViewBookName);
			holder.authorText = (TextView) convertView.findViewById(R.id.textViewAuthor);
			holder.ratingImage = (ImageView) convertView.findViewById(R.id.ratingBarImageView);
			holder.ratingCountText = (TextView) convertView.findViewById(R.id.ratingCountTextView);
			holder.saveText = (TextView) convertView.findViewById(R.id.textViewYouSave);
			holder.priceButton = (Button) convertView.findViewById(R.id.textViewPrice);

			holder.rowContainer.getLayoutParams().width = bookWidth;
			holder.rowContainer.getLayoutParams().height = gridCellHeight;
			holder.rowContainer.setPadding(0, 0, 0, this.rowBottomPadding);
			holder.ribbonImage.getLayoutParams().width = ribbonSize;
			holder.ribbonImage.getLayoutParams().height = ribbonSize;
			int thumbWidth = coverWidth;
			int thumbHeight = coverHeight;
			// Range items get a larger 400×464 thumbnail area instead of 320×384. Because this is
			// set only at inflation, a recycled view keeps the thumbnail size chosen for the item
			// it was created for.
			if (books.get(position).bookId == -8 && books.get(position) instanceof RangeItem) {
				thumbWidth = (int) GlobalVariables.dpToPx(400f * cellScale, activity);
				thumbHeight = (int) GlobalVariables.dpToPx(464f * cellScale, activity);
			}
			holder.thumbnailLayout.getLayoutParams().width = thumbWidth;
			holder.thumbnailLayout.getLayoutParams().height = thumbHeight;
			((RelativeLayout.LayoutParams) holder.thumbnailLayout.getLayoutParams()).setMargins(0, coverTopMargin, 0, 0);

			holder.spinner.getLayoutParams().width = spinnerWidth;
			holder.spinner.getLayoutParams().height = spinnerHeight;
			holder.nameText.getLayoutParams().height = titleHeight;
			holder.nameText.setPadding(textPaddingLeft, 0, 0, 0);

			holder.nameText.setTypeface(boldFont);
			// Text size is the view's pixel height times the density-adjusted scale. Example: a
			// 116 × 0.25 dp title at 3 px per dp is 87 px; with a 480 dpi scale of 2/3 of
			// FontUtil's value, that is 58 times FontUtil.smallScale.
			holder.nameText.setTextSize(titleHeight * this.titleTextScale);
			holder.authorText.getLayoutParams().height = authorHeight;
			holder.authorText.setPadding(textPaddingLeft, 0, 0, 0);
			holder.authorText.setTypeface(regularFont);
			holder.authorText.setTextSize(authorHeight * this.authorTextScale);
			RelativeLayout.LayoutParams ratingParams = ((RelativeLayout.LayoutParams) holder.ratingImage.getLayoutParams());
			// The rating image is five times as wide as it is tall.
			ratingParams.width = ratingHeight * 5;
			ratingParams.height = ratingHeight;
			ratingParams.setMargins(ratingLeftMargin, ratingTopMargin, 0, 0);

			holder.ratingImage.setLayoutParams(ratingParams);
			holder.ratingCountText.getLayoutParams().height = ratingCountHeight;
			holder.ratingCountText.setTypeface(regularFont);
			holder.ratingCountText.setTextSize(ratingCountHeight * this.authorTextScale);

			RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) holder.priceButton.getLayoutParams());
			layoutParams.width = priceWidth;
			layoutParams.height = priceHeight;
			layoutParams.setMargins(priceMargin, 0, priceMargin, 0);
			holder.priceButton.setPadding(1, 1, priceMargin, 1);

			holder.priceButton.setLayoutParams(layoutParams);
			holder.priceButton.setTypeface(regularFont);
			holder.priceButton.setTextSize(priceHeight * this.authorTextScale);

			// Single-line truncation with an ellipsis is applied only from Honeycomb on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				holder.priceButton.setEllipsize(TextUtils.TruncateAt.END);
				holder.priceButton.setSingleLine(true);
			}
			holder.saveText.setTypeface(regularFont);
			float saveTextSize = 0f * cellScale * this.authorTextScale;
			if (saveTextSize >= ratingCountHeight * this.authorTextScale) {
				holder.saveText.setTextSize(saveTextSize);
			} else {
				holder.saveText.setVisibility(View.GONE);
			}

			if (convertView.findViewById(R.id.rowBgContainer) != null) {
				convertView.findViewById(R.id.rowBgContainer).setBackgroundDrawable(
						new ColorDrawable(Color.WHITE));
				if ("one".equals("nwe")) {
					convertView.findViewById(R.id.rowBgContainer).setBackgroundColor(
							Color.parseColor("#3e3e3e"));
				}
			}
			// The holder is stored on the view so a recycled view reuses the same holder and its
			// cover state.
			convertView.setTag(holder);
		} else {
			holder = (BookCellHolder) convertView.getTag();
		}

		// Text colors are reapplied only when this holder has none recorded or fontColor has
		// changed since they were last applied.
		if (holder.colorValue == null || holder.colorValue.intValue() != this.fontColor) {
			holder.nameText
					.setTextColor(activity.getResources().getColor(R.color.app_theme_shelf_text_color));
			holder.authorText.setTextColor(activity.getResources().getColor(
					R.color.app_theme_shelf_text_color));
			holder.ratingCountText.setTextColor(activity.getResources().getColor(
					R.color.app_theme_shelf_text_color));
			holder.saveText.setTextColor(activity.getResources().getColor(
					R.color.app_theme_shelf_text_color));

			holder.colorValue = this.fontColor;
			if ("one".equals("nwe")) {
				holder.nameText
						.setTextColor(activity.getResources().getColor(R.color.app_theme_main_text_color));
				holder.authorText.setTextColor(activity.getResources().getColor(
						R.color.app_theme_main_text_color));
				holder.ratingCountText.setTextColor(activity.getResources().getColor(
						R.color.app_theme_main_text_color));
				holder.saveText.setTextColor(activity.getResources().getColor(
						R.color.app_theme_main_text_color));
				holder.priceButton.setBackgroundColor(activity.getResources().getColor(
						R.color.button_no_bg_text_color_default));
			}
		}

		final Book2 dataItem = books.get(position);
		int ribbonWidth = 0;
		int ribbonheight = 0;
		// An id of -1 marks a loading placeholder: only the spinner and a loading title show, and
		// infoVisible is cleared so a later book bind shows the detail views again.
		if (dataItem.bookId == -1) {
			holder.ribbonImage.setVisibility(View.GONE);
			holder.coverImage.setVisibility(View.INVISIBLE);
			holder.spinner.setVisibility(View.VISIBLE);
			holder.nameText.setText("      Loading...");
			holder.authorText.setVisibility(View.INVISIBLE);
			holder.ratingImage.setVisibility(View.INVISIBLE);
			holder.ratingCountText.setVisibility(View.INVISIBLE);
			holder.saveText.setVisibility(View.INVISIBLE);
			holder.priceButton.setVisibility(View.INVISIBLE);
			holder.infoVisible = false;
		} else if (dataItem.bookId == -8 && dataItem instanceof RangeItem) {
			holder.priceButton.setVisibility(View.GONE);
			holder.ratingImage.setVisibility(View.GONE);
			holder.ratingCountText.setVisibility(View.GONE);
			holder.infoVisible = false;

			RangeItem category = (RangeItem) dataItem;
			int rangeCoverWidth = (int) GlobalVariables.dpToPx(400f * cellScale, activity);
			int rangeCoverHeight = (int) GlobalVariables.dpToPx(464f * cellScale, activity);

			// Covers are read from storeThumbnailDir/small/ by file name; whether that file exists
			// decides between showing the cover and the spinner.
			String thumbnailPath = AppConfig.storeThumbnailDir + "small/"
					+ category.getFileName();
			File fileTest = new File(thumbnailPath);
			new StringBuilder("StoreFeatureBookArrayAdapter getView ").append(position).append(" :")
					.append(fileTest.exists()).append(": ").append(category.coverUrl);
			GlobalVariables.traceState();

			if (fileTest.exists()) {
				holder.spinner.setVisibility(View.INVISIBLE);
				holder.coverImage.setVisibility(View.VISIBLE);
				// Decodes only when there is no bitmap or it belongs to another id; the old bitmap
				// is recycled first, since this holder owns it.
				if (holder.coverBitmap == null || holder.coverBookId != category.altBookId) {
					new StringBuilder("BookGrid decode bitmap ").append(holder.coverBookId != category.altBookId);
					GlobalVariables.traceLayout();
					if (holder.coverBitmap != null) {
						try {
							holder.coverBitmap.recycle();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					holder.coverBitmap = BitmapFactory
							.decodeFile(fileTest.getAbsolutePath());

					holder.coverImage.setImageBitmap(holder.coverBitmap);
					Drawable drawable = holder.coverImage.getDrawable();
					int imageHeight = drawable.getIntrinsicHeight();
					int imageWidth = drawable.getIntrinsicWidth();
					ribbonWidth = (int) GlobalVariables.dpToPx(400f * cellScale, activity);
					ribbonheight = (int) GlobalVariables.dpToPx(464f * cellScale, activity);
					// Fits the image inside the box and keeps its aspect ratio. Example: a 300×600
					// image in a 400×464 box has ratio 0.5, below 0.86, so the width becomes 300 ×
					// 464 / 600 = 232 and the height stays 464. Zero sizes fall back to the full
					// box.
					if (imageHeight != 0 && ribbonheight != 0 && imageWidth != 0) {
						if ((float) imageWidth / imageHeight > (float) ribbonWidth / ribbonheight) {
							ribbonheight = imageHeight * ribbonWidth / imageWidth;
						} else {
							ribbonWidth = imageWidth * ribbonheight / imageHeight;
						}
					} else {
						ribbonheight = (int) GlobalVariables.dpToPx(464f * cellScale, activity);
						ribbonWidth = (int) GlobalVariables.dpToPx(400f * cellScale, activity);
					}
					new StringBuilder("series name ").append(category.coverUrl).append(" hashCode : ")
							.append(convertView.hashCode()).append(" width ").append(rangeCoverWidth)
							.append(" height ").append(rangeCoverHeight).append("\n");
					GlobalVariables.traceLayout();
					holder.coverImage.getLayoutParams().height = ribbonheight;
					holder.coverImage.getLayoutParams().width = ribbonWidth;
					holder.coverBookId = books.get(position).altBookId;
				}
				// The cover is on disk now, so the id is no longer pending.
				if (pendingCoverIds.contains("" + category.altBookId)) {
					pendingCoverIds.remove("" + category.altBookId);
				}

			} else {
				holder.coverImage.setVisibility(View.INVISIBLE);
				holder.spinner.setVisibility(View.VISIBLE);

				// The id is recorded even without a bitmap, so a later bind that finds the file
				// sees a null bitmap and decodes it.
				holder.coverBookId = category.altBookId;
				if (holder.coverBitmap != null) {
					try {
						holder.coverBitmap.recycle();
					} catch (Exception e) {
						e.printStackTrace();
					}
					holder.coverBitmap = null;
				}

				pendingCoverIds.add("" + category.altBookId);
				new StringBuilder("In case file not exist display spinner for BookID")
						.append(books.get(position).altBookId);
				GlobalVariables.traceNetwork();
			}
			holder.nameText.setText(category.coverUrl.trim());
			// A start of 1 selects the second label form; both show the count from end.
			if (category.start == 1) {
				holder.authorText.setText(category.end + " เล่ม (จบแล้ว)");
			} else {
				holder.authorText.setText(category.end + " เล่ม");
			}
		} else {
			// Shows again the views that a placeholder or range binding hid, since this holder may
			// have been a loading or range cell before.
			if (!holder.infoVisible) {
				holder.authorText.setVisibility(View.VISIBLE);
				holder.ratingImage.setVisibility(View.VISIBLE);
				holder.ratingCountText.setVisibility(View.VISIBLE);
				holder.saveText.setVisibility(View.VISIBLE);
				holder.priceButton.setVisibility(View.VISIBLE);
			}

			// Same cover handling as the range branch, keyed by bookId with the smaller 320×384
			// box.
			String thumbnailPath = AppConfig.storeThumbnailDir + "small/"
					+ books.get(position).getFileName();
			File fileTest = new File(thumbnailPath);
			new StringBuilder("StoreFeatureBookArrayAdapter getView ").append(position).append(" :")
					.append(fileTest.exists()).append(": ").append(books.get(position).getTitle());
			GlobalVariables.traceState();

			if (fileTest.exists()) {
				holder.spinner.setVisibility(View.INVISIBLE);
				holder.coverImage.setVisibility(View.VISIBLE);
				if (holder.coverBitmap == null
						|| holder.coverBookId != books.get(position).bookId) {
					new StringBuilder("BookGrid decode bitmap ")
							.append(holder.coverBookId != books.get(position).bookId);
					GlobalVariables.traceLayout();
					if (holder.coverBitmap != null) {
						try {
							holder.coverBitmap.recycle();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					holder.coverBitmap = BitmapFactory
							.decodeFile(fileTest.getAbsolutePath());

					holder.coverImage.setImageBitmap(holder.coverBitmap);
					Drawable drawable = holder.coverImage.getDrawable();
					int imageHeight = drawable.getIntrinsicHeight();
					int imageWidth = drawable.getIntrinsicWidth();
					ribbonWidth = (int) GlobalVariables.dpToPx(320f * cellScale, activity);
					ribbonheight = (int) GlobalVariables.dpToPx(384f * cellScale, activity);
					if (imageHeight != 0 && ribbonheight != 0 && imageWidth != 0) {
						if ((float) imageWidth / imageHeight > (float) ribbonWidth / ribbonheight) {
							ribbonheight = imageHeight * ribbonWidth / imageWidth;
						} else {
							ribbonWidth = imageWidth * ribbonheight / imageHeight;
						}
					} else {
						ribbonheight = (int) GlobalVariables.dpToPx(384f * cellScale, activity);
						ribbonWidth = (int) GlobalVariables.dpToPx(320f * cellScale, activity);
					}
					holder.coverImage.getLayoutParams().height = ribbonheight;
					holder.coverImage.getLayoutParams().width = ribbonWidth;
					holder.coverBookId = books.get(position).bookId;
				}
				// The cover for this book is on disk now, so its id is dropped from the pending
				// list.
				if (pendingCoverIds.contains("" + dataItem.bookId)) {
					pendingCoverIds.remove("" + dataItem.bookId);
				}

			} else {
				holder.coverImage.setVisibility(View.INVISIBLE);
				holder.spinner.setVisibility(View.VISIBLE);

				holder.coverBookId = books.get(position).bookId;
				if (holder.coverBitmap != null) {
					try {
						holder.coverBitmap.recycle();
					} catch (Exception e) {
						e.printStackTrace();
					}
					holder.coverBitmap = null;
				}

				// The id is added each time the cover is still missing at bind.
				pendingCoverIds.add("" + dataItem.bookId);
				new StringBuilder("In case file not exist display spinner for BookID")
						.append(books.get(position).bookId);
				GlobalVariables.traceNetwork();
			}
			holder.nameText.setText(dataItem.getTitle().trim());
			holder.authorText.setText(dataItem.getAuthor().trim());
			int ratingCode;
			holder.ratingImage.setImageResource(R.drawable.ratingbar_0);
			// Rounds the rating up to the next half step. Example: 3.2 becomes ceil(6.4) = 7,
			// which selects the 3.5 image; exactly 3.0 gives 6. Codes outside 0 to 10 show the
			// empty bar.
			ratingCode = (int) Math.ceil(dataItem.rating * 2.);
			switch (ratingCode) {
				case 0:
					holder.ratingImage.setImageResource(R.drawable.ratingbar_0);
					break;
				case 1:
					holder.ratingImage.setImageResource(R.drawable.ratingbar_0_5);
					break;
				case 2:
					holder.ratingImage.setImageResource(R.drawable.ratingbar_1);
					break;
				case 3:
					holder.ratingImage.setImageResource(R.drawable.ratingbar_1_5);
					break;
				case 4:
					holder.ratingImage.setImageResource(R.drawable.ratingbar_2);
					break;
				case 5:
					holder.ratingImage.setImageResource(R.drawable.ratingbar_2_5);
					break;
				case 6:
					holder.ratingImage.setImageResource(R.drawable.ratingbar_3);
					break;
				case 7:
					holder.ratingImage.setImageResource(R.drawable.ratingbar_3_5);
					break;
				case 8:
					holder.ratingImage.setImageResource(R.drawable.ratingbar_4);
					break;
				case 9:
					holder.ratingImage.setImageResource(R.drawable.ratingbar_4_5);
					break;
				case 10:
					holder.ratingImage.setImageResource(R.drawable.ratingbar_5);
					break;
				default:
					holder.ratingImage.setImageResource(R.drawable.ratingbar_0);
			}
			// A count of zero or less shows the no-rating text.
			if (dataItem.ratingCount > 0) {
				holder.ratingCountText.setText(dataItem.ratingCount + " Rating");
			} else {
				holder.ratingCountText.setText("No Rating");
			}
			// Only one ribbon shows, chosen in the order award, bestseller, movie; with none of
			// them the ribbon is hidden.
			if (dataItem.hallAward) {
				holder.ribbonImage.setImageResource(R.drawable.ribbon_award_store);
				holder.ribbonImage.setVisibility(View.VISIBLE);
			} else if (dataItem.hallBestseller) {
				holder.ribbonImage.setImageResource(R.drawable.ribbon_bestseller_store);
				holder.ribbonImage.setVisibility(View.VISIBLE);
			} else if (dataItem.hallMovie) {
				holder.ribbonImage.setImageResource(R.drawable.ribbon_movie_store);
				holder.ribbonImage.setVisibility(View.VISIBLE);
			} else {
				holder.ribbonImage.setVisibility(View.GONE);
			}

			final Button priceButton = holder.priceButton;

			// The button starts disabled for pending or dummy-borrow books. With no current
			// bundle, a book that has a subscription package or is bought as a subscription keeps
			// it enabled, so its details can still be opened.
			boolean disableBuyButton = GlobalVariables.isBookPending(books.get(position).bookId)
					|| GlobalVariables.isDummyBorrow(books.get(position).bookId);
			if (GlobalVariables.currentBook == null
					&& (books.get(position).hasSubsPackage || books.get(position).buyAsSubs)) {
				disableBuyButton = false;
			}
			new StringBuilder("check disableBuyButton = ").append(disableBuyButton)
					.append(" currentStoreBundle = ").append(GlobalVariables.currentBook);
			GlobalVariables.traceLayout();

			if (disableBuyButton) {
				markOwned(priceButton);
			} else {
				// Label order: Restore if the book is already in My Books, then the rounded baht
				// price if it is priced and no bundle is current, otherwise a free label. The AMC
				// app code uses its own pair of free labels; language mode 0 picks the first form
				// of each pair, and a first product label of 5 adds an asterisk.
				if (GlobalVariables.isBookInMyBooks(books.get(position).bookId)) {
					holder.priceButton.setText("Restore");
				} else if (dataItem.priceBaht != 0. && GlobalVariables.currentBook == null) {
					// Example: a price of 129.5 rounds to 130 and shows as "฿130".
					holder.priceButton.setText("฿" + (int) Math.round(dataItem.priceBaht));
				} else {
					if ("AMC".equals(AppConfig.appCode)) {
						if (GlobalVariables.getEffectiveLanguageMode() == 0) {
							holder.priceButton.setText("รับ");
						} else {
							holder.priceButton.setText("GET");
						}
					} else if (GlobalVariables.getEffectiveLanguageMode() == 0) {
						if (isFreeFlagged(dataItem)) {
							holder.priceButton.setText("ฟรี*");
						} else {
							holder.priceButton.setText("ฟรี");
						}
					} else {
						if (isFreeFlagged(dataItem)) {
							holder.priceButton.setText("FREE*");
						} else {
							holder.priceButton.setText("FREE");
						}
					}
				}

				// Enabled again and given a new listener on every bind, because a recycled holder
				// may still be in the owned state from an earlier book.
				holder.priceButton.setEnabled(true);
				holder.priceButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The click reads books.get(position) when tapped, while dataItem was
						// captured at bind time. A priced book already in My Books is restored;
						// otherwise, if the file type is supported, a subscription book opens its
						// details, a priced book with no bundle goes to the cart, and anything
						// else takes the free path.
						if (books.get(position).priceBaht != 0.
								&& GlobalVariables.isBookInMyBooks(books.get(position).bookId)) {
							restoreBookFor(StoreBookAdapter.this, books.get(position));
						} else if (isBookSupported(StoreBookAdapter.this, dataItem)) {
							if (dataItem.hasSubsPackage) {
								showSubscriptionDetails(dataItem);
							} else {
								if (GlobalVariables.currentBook == null
										&& books.get(position).priceBaht != 0.) {
									buyBookFor(StoreBookAdapter.this, books.get(position));
								} else {
									// Passing the button lets a successful free request switch it
									// to Owned.
									getFreeBook(books.get(position), priceButton);
								}
							}
						}
					}
				});
			}

		}

		return convertView;
	}
}
