/*
 * Runs a store screen that shows a grid of magazines, a grid of books, and either a banner-ad
 * pager or a bundle header. onCreate sizes the views and sends the magazine and book list
 * requests. Every network task reports back to getASKAsyncTaskFinishedResponseString, which picks
 * a branch by the request key prefix, fills magazineList or bookList, and rebuilds the grids from
 * cells made by createBookCell. A touch on a cell's price button starts a purchase path: a guest
 * login prompt, a bundle grant, a subscription package dialog, a restore, add to cart, or a free
 * add. Several of these come back through the same callback. Steps share the inherited isLoading
 * flag and page counters, the subscriptionPackages array and selectedIssueIndex.
 */
package com.belroto.meb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.facebook.FacebookManager;
import com.belroto.meb.view.EndlessCirclePageIndicator;
import com.belroto.meb.view.EndlessViewPager;
import com.belroto.meb.view.FadeableBannerView;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionItem;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.Crypto;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import unnamed.FileDownloadTask;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import unnamed.ServerCheckTask;
import unnamed.SubscribePackage;
import unnamed.UserAccount;

/**
 * Each instance takes its page id, cache key, tab section and page name from the launching intent,
 * so one class serves many store pages. Every request started here passes this activity as the
 * callback of HttpRequestTask or FileDownloadTask, so all replies meet in the one response method
 * below.
 */
public class StoreBookMagazineMainActivity  extends StoreMainActivity {
	
	/**
	 * Login, logout, free or bundle book grants and the subscription issue-left check are sent to
	 * this HTTPS endpoint. The list, cache and subscription-detail requests use apiUrl below.
	 */
	static final String secureApiUrl = "https://" +  AppConfig.serverHost + "/private/meb/api/released/index.php";
	static final String apiUrl = "http://" +  AppConfig.serverHost + "/private/meb/api/released/index.php";
	public static final String [] sectionTabs = new String[] {"newentry","recommend","bestseller", "free"};
	public static final String [] shortSectionTabs = new String[] {"newentry","pop"};
	/**
	 * Sets how many rows are taken from each list reply and how many grid slots there are.
	 * onCreate raises it to 8 on tablets. Because the field is static, the value set last applies
	 * to every instance, and the grid builders read fixed indexes up to pageSize - 1.
	 */
	private static int pageSize = 6;
	/**
	 * Books of the loaded page in server order, followed by null placeholders that
	 * initRelatedGallery appends so its fixed get() calls stay in range. A null entry becomes an
	 * invisible cell.
	 */
	private ArrayList<Book2> bookList;
	/**
	 * Magazines of the loaded page in server order, padded with nulls by initRelatedBooks. The
	 * subscription branches search this list by id and skip or trip over the null entries.
	 */
	private ArrayList<Book2> magazineList;
	/**
	 * Rows of the subscription dialog. The click listener treats row 0 as buying
	 * subscriptionPackages[0].book directly and higher rows as packages. purchaseIssue copies
	 * metadata from entry 0's book and takes prices from the chosen entry.
	 */
	private SubscribePackage [] subscriptionPackages;
    /**
     * Created when a subscription-details reply arrives. The list click listener dismisses it
     * after acting on the chosen row.
     */
    private Dialog subscriptionDialog;

	private TextView titleMagazineRowTextView;
	private TextView titleBookRowTextView;
	private ImageView seeAllMagazineButton;
	private ImageView seeAllBookButton;
	private RelativeLayout bannerContainer2;
	private LinearLayout magazineViewParent;       
	private LinearLayout bookViewParent;
    private ImageView themeBackground;

	/**
	 * Holds the cells that initRelatedBooks actually added to a row, in grid order.
	 * updateCellThumbnail reads entry i as the cell for magazineList entry i. This lines up for
	 * the leading non-null magazines, because the real entries come before the padding.
	 */
	private ArrayList<LinearLayout> magazineCells;
	/**
	 * Holds the book cells added by initRelatedGallery, in grid order. updateCellThumbnail and
	 * updateCellPrice take entry i as the cell for bookList entry i.
	 */
	private ArrayList<LinearLayout> bookCells;
	
	/**
	 * Built in onCreate and handed to the shared ImageLoader singleton.
	 */
	private ImageLoaderConfiguration imageLoaderConfig; 
	
	// variable for keep track of user version of the app
	String appVersionName;
	
	// variable for managing the subscription category dialog
	private int selectedIssueIndex = -1;
	
	private String pendingCheckoutId = null;
	private String pendingErrorText = null;
	
	 // String for keeping mobileId of T1C User
    private String theOneCustomerMobileId = null;    
	
	/**
	 * Inflates one grid cell, using the tablet or phone layout, and fills it from bookToCreate. A
	 * null book gives a cell with every child hidden and clicks disabled, which keeps two-per-row
	 * spacing. A zero width with weight 0.5 lets two cells split a row evenly. The price label
	 * depends on ownership, bundle availability and whether the cell is a magazine. A touch
	 * listener on the price label and button starts the purchase path, and a click on the cell
	 * opens the detail screen.
	 */
	private LinearLayout createBookCell(Book2 bookToCreate, boolean isMagazine){
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout result;
		if(GlobalVariables.isTablet(this)){
			result = (LinearLayout) inflater.inflate(com.belroto.meb.R.layout.storebookcellsmalllayouttablet, null, false);
			// The height comes from the local dpToPx: 110 dp on a 480 dpi screen is 480*110/160 =
			// 330 px. The grid builders overwrite it with 107*scale for most cells.
			result.setLayoutParams(new LinearLayout.LayoutParams(0, dpToPx(160), 0.5f));
		}
		else{
			result = (LinearLayout) inflater.inflate(com.belroto.meb.R.layout.storebookcellsmalllayout, null, false);
			result.setLayoutParams(new LinearLayout.LayoutParams(0, dpToPx(110), 0.5f));
		}
		ImageView priceButton = (ImageView) result.findViewById(com.belroto.meb.R.id.priceButton);
		TextView priceTextView = (TextView) result.findViewById(com.belroto.meb.R.id.textViewPrice);
		// Text sizes multiply by textScale and view sizes by scale, both set in onCreate from
		// screen density and width. Calling this before onCreate has computed them would give zero
		// sizes.
		priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 * textScale);
		priceTextView.setTypeface(primaryTypeface);
		priceTextView.getLayoutParams().height = (int) (28*scale);
		if(GlobalVariables.isTablet(this)){
			priceTextView.setPadding(0, 0, (int) (10*scale), 0);
		}
		
		priceButton.getLayoutParams().height = (int) (17*scale);
		priceButton.getLayoutParams().width = (int) (55*scale);

		TextView nameTextView = (TextView) result.findViewById(com.belroto.meb.R.id.textViewBookName);
		nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * textScale);
		nameTextView.getLayoutParams().height = (int) (30*scale);
		nameTextView.setTypeface(secondaryTypeface);
		TextView authorTextView = (TextView) result.findViewById(com.belroto.meb.R.id.textViewAuthor);
		authorTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 * textScale);
		authorTextView.getLayoutParams().height = (int) (12*scale);
		authorTextView.setTypeface(primaryTypeface);
		TextView publisherTextView = (TextView) result.findViewById(com.belroto.meb.R.id.textViewPublisher);
		// findViewById returns null when the inflated layout has no publisher view, so every use
		// of it is guarded.
		if (publisherTextView!=null) {
			publisherTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 * textScale);
			publisherTextView.getLayoutParams().height = (int) (12*scale);
			publisherTextView.setTypeface(primaryTypeface);
		}
		RatingBar bookRatingBar = (RatingBar) result.findViewById(com.belroto.meb.R.id.ratingBar);
		TextView savePercentTextView = (TextView) result.findViewById(com.belroto.meb.R.id.textViewYouSave);
		savePercentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * textScale);
		savePercentTextView.getLayoutParams().height = (int) (15*scale);	
		savePercentTextView.getLayoutParams().width = (int) (50*scale);	
		savePercentTextView.setBackgroundColor(Color.parseColor("#c0392b"));
		savePercentTextView.setTextColor(Color.WHITE);
		savePercentTextView.setGravity(Gravity.CENTER);
		savePercentTextView.setTypeface(primaryTypeface);

		ImageView iconView = (ImageView) result.findViewById(com.belroto.meb.R.id.icon);
		ProgressBar spinner = (ProgressBar) result.findViewById(com.belroto.meb.R.id.spinner);

		if(bookToCreate != null){
			nameTextView.setText(GlobalVariables.cleanText(bookToCreate.getTitle()));
			
			if (publisherTextView!=null) {
				publisherTextView.setText(GlobalVariables.cleanText(bookToCreate.getPublisher()));
				authorTextView.setText(GlobalVariables.cleanText(bookToCreate.getAuthor()));
			} else {
				// without a publisher field, magazines show the publisher and books the author
				if (isMagazine) {
					authorTextView.setText(GlobalVariables.cleanText(bookToCreate.getPublisher()));
				} else {
					authorTextView.setText(GlobalVariables.cleanText(bookToCreate.getAuthor()));
				}
			}

			// The saving comes from the cover price and the selling price. Cover 100 and sell 80
			// give (100-80)*100/100 = 20, shown as "Save 20%". A sell price above the cover price
			// gives a negative value, which is clamped to 0 below.
			double coverPrice = bookToCreate.coverPrice;
			double sellPrice = bookToCreate.priceBaht;
			double savePercent;

			if (coverPrice==0) savePercent = 100;
			else savePercent  = ((coverPrice-sellPrice)*100.0/coverPrice);

			// no negative saving
			if (savePercent<0) {
				savePercent=0;
			}
			
			// default to 100% saving
			if (coverPrice==0) {
				savePercent=100;
			}

			// The pattern "0" prints a whole number with DecimalFormat's default half-even
			// rounding, so 12.5 becomes "12" and 13.5 becomes "14".
			DecimalFormat df = new DecimalFormat("0");
			savePercentTextView.setText("Save " + df.format(savePercent )+"%");

			// A zero saving or a zero cover price clears the badge and its background. So the 100%
			// forced for a zero cover price is never shown.
			if (savePercent==0 || coverPrice==0) {
				savePercentTextView.setText("");
				savePercentTextView.setBackgroundColor(Color.TRANSPARENT);
			}

			df = new DecimalFormat("0");
			// For books the label is chosen in this order: a restore label if the book is in My
			// Books; the price with a currency word if it is priced and the current bundle does
			// not cover it; otherwise the free label.
			if (!isMagazine){
				if (GlobalVariables.getEffectiveLanguageMode()==0) {
					// TH language
					if (GlobalVariables.isBookInMyBooks(bookToCreate.bookId)) {
						priceTextView.setText("\u0e23\u0e35\u0e2a\u0e42\u0e15\u0e23\u0e4c ");
					} else if (sellPrice!=0 && !GlobalVariables.isCurrentBookAvailable()) {
						// Prices print with no decimals, so 59.5 shows as 60 under half-even
						// rounding.
						priceTextView.setText(df.format(sellPrice) + " \u0e1a\u0e32\u0e17");
					} else {
						priceTextView.setText("\u0e1f\u0e23\u0e35");
					}
				} else {
					// EN language
					if (GlobalVariables.isBookInMyBooks(bookToCreate.bookId)) {
						priceTextView.setText("Restore");
					} else if (sellPrice!=0 && !GlobalVariables.isCurrentBookAvailable()) {				
						priceTextView.setText(df.format(sellPrice) + " Bht");
					} else {
						priceTextView.setText("FREE");
					}
				}
			} else {
				// Magazine
				if (sellPrice!=0 && !GlobalVariables.isCurrentBookAvailable()) {				
					// Magazines get no number, only the buy_text or free_tab_label entry. The
					// choice uses the same priced-and-not-covered test as books.
					priceTextView.setText(ActivityCompat21.a.b(com.belroto.meb.R.string.buy_text));
				} else {
					priceTextView.setText(ActivityCompat21.a.b(com.belroto.meb.R.string.free_tab_label));
				}
			}
			
			bookRatingBar.setRating((float) bookToCreate.rating);
			
			// Thumbnails are cached under storeThumbnailDir/small/ with the book's file name. If
			// the file is not there yet, loadThumbnail shows the spinner, and the download
			// callback fills the image later through updateCellThumbnail.
			String bookThumbnailPath = AppConfig.storeThumbnailDir + "small/" + bookToCreate.getFileName();
			loadThumbnail(new File(bookThumbnailPath), iconView, spinner);

			// set price button graphic and label
			boolean background_isBought = (GlobalVariables.isBookPending(bookToCreate.bookId) && !bookToCreate.hasSubsPackage) ;
			new StringBuilder("title ").append(bookToCreate.getTitle()).append(" book.getHasSubsPackage").append(bookToCreate.hasSubsPackage);
			GlobalVariables.logTrace();
			if (background_isBought){
				priceTextView.setText(ActivityCompat21.a.b(com.belroto.meb.R.string.bought_text));
				priceTextView.setTextColor(getResources().getColor(com.belroto.meb.R.color.disabled_color));
				
				priceButton.setImageDrawable(getResources().getDrawable(com.belroto.meb.R.drawable.ic_button));
				priceButton.setScaleType(ImageView.ScaleType.FIT_XY);
				// Clearing both listeners makes the price area inert. The cell-wide click to the
				// detail screen is still set further down.
				priceTextView.setOnTouchListener(null);
				priceButton.setOnTouchListener(null);

			} else {
				priceTextView.setTextColor(getResources().getColor(com.belroto.meb.R.color.black));
				priceButton.setImageDrawable(getResources().getDrawable(com.belroto.meb.R.drawable.ic_button));
				priceButton.setScaleType(ImageView.ScaleType.FIT_XY);
				
				final StoreBookMagazineMainActivity owner = this;
				// One listener instance is attached to both the label and the button. It returns
				// false, so it does not consume the touch, and other handlers on the view can
				// still see the event.
				View.OnTouchListener addToCardTouchListener = new View.OnTouchListener() {

					@Override
					public final boolean onTouch(View view, MotionEvent event) {
						// Only ACTION_UP runs the purchase logic. DOWN and CANCEL just reset the
						// button image to the same drawable.
						int touchedAction = event.getAction();
						if(touchedAction == MotionEvent.ACTION_DOWN){
							priceButton.setImageDrawable(owner.getResources().getDrawable(com.belroto.meb.R.drawable.ic_button));
							priceButton.setScaleType(ImageView.ScaleType.FIT_XY);
						}
						else if(touchedAction == MotionEvent.ACTION_UP){
							priceButton.setImageDrawable(owner.getResources().getDrawable(com.belroto.meb.R.drawable.ic_button));
							priceButton.setScaleType(ImageView.ScaleType.FIT_XY);
							// Branches are tried in order: guest account, bundle store,
							// subscription magazine, then an ordinary book. A guest therefore
							// never reaches a purchase call. isMebUser is set by the getUserInfo
							// reply when the user name starts with mebuser-.
							if (GlobalVariables.isMebUser) {
								// guest users have to log in before buying
								AlertDialog.Builder adb = new AlertDialog.Builder(owner.getParent());
								adb.setIcon(com.belroto.meb.R.drawable.ic_meb);
								adb.setTitle("Not Login");
                                adb.setMessage("please login before add book to cart.\n\n\u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e07\u0e0a\u0e37\u0e48\u0e2d\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e01\u0e48\u0e2d\u0e19\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32");
                                adb.setNeutralButton("Login", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        owner.logout();
                                    }
                                });
								adb.setPositiveButton("Create Account", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								    	owner.logout();
									}
								});
								adb.setNegativeButton("Cancel", null);
								adb.show();
							}
							else if (GlobalVariables.currentBook != null) {
								// get from bundle
								if (!GlobalVariables.isBookPending(bookToCreate.bookId) && !GlobalVariables.isDummyBorrow(bookToCreate.bookId)) {
									// In a bundle store, a priced book the bundle does not cover
									// only calls showUserNoBundle, and only when the current
									// bundle is not shown in the store; otherwise nothing happens.
									// Free or covered books go to connectToAddBookToList.
									if (bookToCreate.priceBaht != 0 && !GlobalVariables.isCurrentBookAvailable()) {
										if (!GlobalVariables.currentBook.showInStore) {
											owner.showUserNoBundle();
										}
									} else {
										owner.connectToAddBookToList(bookToCreate);
									}
								} else {
									// already in our possession
									owner.showAlertDialog("Book purchase failed", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
								}
							}
							else if (bookToCreate.hasSubsPackage) {
								// The request key is getSubscriptionDetailsApp/<bookId>, for
								// example getSubscriptionDetailsApp/42. The reply handler takes
								// the id back out of the key to find the magazine.
								JSONObject jsonObj = new JSONObject();
								try {
									jsonObj.put("subs_id", bookToCreate.subsId);
									jsonObj.put("app_id", AppConfig.appCode);
									jsonObj.put("app_type_id", AppConfig.storeType);
									jsonObj.put("app_platform", "AND");
									jsonObj.put("app_ver", owner.appVersionName);
									owner.LogD("CheckStoreBookMagazineMainActivity", "jsonObj for getSubscriptionDetailsApp = " + jsonObj.toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// isLoading is set before the request. The reply's no-package
								// branch and its dialog branch both clear it again.
								owner.isLoading = true;
								owner.LogD("CheckLoading", "Before");
								owner.showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
								// Sent to the plain HTTP endpoint. The reply opens the package
								// dialog or, when the server reports failure, handles the single
								// issue at once.
								new HttpRequestTask("getSubscriptionDetailsApp/" + bookToCreate.bookId, "Store", "getSubscriptionDetailsApp", jsonObj, owner, false).execute(apiUrl);
							}
							else if (isBookFileSupported(owner, bookToCreate)) {
								// Order matters here. A book that is both pending and in My Books
								// gets the refusal, not a restore.
								if (GlobalVariables.isBookPending(bookToCreate.bookId)) {
									owner.showAlertDialog("Book purchase failed", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
								} else if (GlobalVariables.isBookInMyBooks(bookToCreate.bookId)) {
									// restore the deleted book
									owner.userRestoreDeletedBook(bookToCreate.bookId);
								} else if (bookToCreate.priceBaht != 0 && !GlobalVariables.isCurrentBookAvailable()) {
									// A paid book that no bundle covers only goes into the cart.
									// Checkout is a separate step offered by the dialog, and no
									// server call is made here.
									owner.showAddToCartDialog(bookToCreate);
								} else {
									// for free book auto add it
									owner.connectToAddBookToList(bookToCreate);
								}
							}
						}
						else if(touchedAction == MotionEvent.ACTION_CANCEL){
							priceButton.setImageDrawable(owner.getResources().getDrawable(com.belroto.meb.R.drawable.ic_button));
							priceButton.setScaleType(ImageView.ScaleType.FIT_XY);
						}
						return false;
					}
				};
				
				priceTextView.setOnTouchListener(addToCardTouchListener);
				priceButton.setOnTouchListener(addToCardTouchListener);
			}
			
			final StoreBookMagazineMainActivity activity = this;
			// The whole cell opens the detail screen with the book id and thumbnail path. This is
			// independent of the price listeners, so it also works on bought cells.
			result.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					activity.getBookDetail(bookToCreate.bookId, bookToCreate.thumbnailPath);
				}
			});
		}
		else{
			// INVISIBLE rather than GONE keeps the cell's layout space, so a single real book
			// still takes only half of its row.
			priceTextView.setVisibility(View.INVISIBLE);
			priceButton.setVisibility(View.INVISIBLE);
			nameTextView.setVisibility(View.INVISIBLE);
			authorTextView.setVisibility(View.INVISIBLE);
			if (publisherTextView!=null) {
				publisherTextView.setVisibility(View.INVISIBLE);
			}			
			bookRatingBar.setVisibility(View.INVISIBLE);
			savePercentTextView.setVisibility(View.INVISIBLE);
			iconView.setVisibility(View.INVISIBLE);
			spinner.setVisibility(View.INVISIBLE);
			result.setClickable(false);
		}
		return result;
	}
	
	/**
	 * Relabels a book cell after a restore reply. It shows "Restore" when the book is in My Books,
	 * or the bought state with listeners removed when it is pending. Only the book grid is
	 * searched, only its first pageSize entries, and the loop stops at the first matching id,
	 * changed or not.
	 */
	private void updateCellPrice(int bookId)
	{
		for(int i=0; i<pageSize; i++)
		{
			if (i >= bookList.size()) break;
			Book2 bookToLoad = bookList.get(i);
			if(bookToLoad != null && bookToLoad.bookId == bookId)
			{
				new StringBuilder("\t\t\tBook updateCellThumbnail bookId ").append(bookId);
				GlobalVariables.logVerbose();
				// Assumes bookCells entry i is the cell of bookList entry i. That holds for real
				// books because they are contiguous at the front and each one gets its cell added
				// in order.
				LinearLayout cellBox = bookCells.get(i);
				TextView priceTextView = (TextView) cellBox.findViewById(com.belroto.meb.R.id.textViewPrice);
				if(GlobalVariables.isBookInMyBooks(bookId))
				{
					// This label is set the same way in every language mode, unlike the labels in
					// createBookCell.
					priceTextView.setText("Restore");
				}
				else if(GlobalVariables.isBookPending(bookId))
				{
					priceTextView.setText(ActivityCompat21.a.b(com.belroto.meb.R.string.bought_text));
					priceTextView.setTextColor(getResources().getColor(com.belroto.meb.R.color.disabled_color));
					
					ImageView priceButton = (ImageView) cellBox.findViewById(com.belroto.meb.R.id.priceButton);
					priceButton.setImageDrawable(getResources().getDrawable(com.belroto.meb.R.drawable.ic_button));
					priceButton.setScaleType(ImageView.ScaleType.FIT_XY);
					
					priceTextView.setOnTouchListener(null);
					priceButton.setOnTouchListener(null);
				}
				break;
			}
		}
	}
	
	/**
	 * Takes the activity explicitly; the add-to-cart dialog's checkout button calls it with its
	 * owner. An empty cart only shows a message; otherwise MyCartActivity starts with request code
	 * 0.
	 */
	private static void checkOutCart(StoreBookMagazineMainActivity activity)
	{
		if(GlobalVariables.getMyCart().items.size() <= 0)
		{
			activity.showAlertMessage("No book in cart, please add book to cart button before check out \n \n \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e01\u0e48\u0e2d\u0e19 Check Out");
		}
		else
		{
			activity.startActivityForResult(new Intent(activity.getApplicationContext(), MyCartActivity.class), 0);
		}
	}
	
	/**
	 * Shows a cached thumbnail scaled to fit a 70x84 dp box (108x130 dp on tablets), keeping its
	 * aspect ratio. If the file is missing it hides the image and shows the spinner. Decoding
	 * happens on the calling thread.
	 */
	private void loadThumbnail(File thumnailImageFile, ImageView iconImageView, ProgressBar spinner)
	{
		if(thumnailImageFile.exists())
		{
			spinner.setVisibility(View.INVISIBLE);
			iconImageView.setVisibility(View.VISIBLE);
			iconImageView.setImageBitmap(BitmapFactory.decodeFile(thumnailImageFile.getAbsolutePath()));

			// fix the graphic size to be the same all the time
			int heightOfIcon = iconImageView.getDrawable().getIntrinsicHeight();
			int widthOfIcon = iconImageView.getDrawable().getIntrinsicWidth();

			int maxWidth = (int) GlobalVariables.dpToPx(70.0f, this);
			int maxHeight = (int) GlobalVariables.dpToPx(84.0f, this);
			if (GlobalVariables.isTablet(this)) {
				maxWidth = (int) GlobalVariables.dpToPx(108.0f, this);
				maxHeight = (int) GlobalVariables.dpToPx(130.0f, this);
			}

			// Fitting example: a 200x300 bitmap with 1 px per dp compares 200/300 = 0.67 with
			// 70/84 = 0.83. That takes the else branch, so width becomes 200*84/300 = 56 and the
			// view is 56x84.
			if (heightOfIcon!=0 && maxHeight!=0 && widthOfIcon!=0) {
				if ((float) widthOfIcon/heightOfIcon > (float) maxWidth/maxHeight) {
					maxHeight = heightOfIcon *maxWidth /widthOfIcon;
				} else {
					maxWidth = widthOfIcon*maxHeight/heightOfIcon;
				}
			} else if (GlobalVariables.isTablet(this)) {
				maxWidth=108;
				maxHeight=130;
			} else {
				maxWidth=70;
				maxHeight=84;
			}
			iconImageView.getLayoutParams().height = maxHeight;
			iconImageView.getLayoutParams().width = maxWidth;
		}
		else
		{
			iconImageView.setVisibility(View.INVISIBLE);
			spinner.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * Two-button dialog shown after a successful free or bundle book grant. The positive button
     * starts MainTabViewActivity; the negative one only closes the dialog.
     */
    private void showMessageWithAction(String title, String message)
    {
        // Dialogs here are built on getParent() as their context. This activity therefore has to
        // run embedded in a parent activity for them to appear.
        AlertDialog.Builder adb = new AlertDialog.Builder(getParent());
        adb.setTitle(title);
		adb.setIcon(com.belroto.meb.R.drawable.ic_meb);
        adb.setMessage(message);
        adb.setNegativeButton("\u0e0a\u0e49\u0e2d\u0e1b\u0e1b\u0e34\u0e49\u0e07\u0e15\u0e48\u0e2d", null);
        
        final StoreBookMagazineMainActivity owner = this;

        adb.setPositiveButton("\u0e01\u0e25\u0e31\u0e1a\u0e44\u0e1b\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 owner.startActivity(new Intent(owner.getApplicationContext(), MainTabViewActivity.class));
			}
		});
        adb.show();
    }
	
	// ePub2 books are only readable when structured or of a known file type
	private static boolean isBookFileSupported(StoreBookMagazineMainActivity activity, Book2 book) {
		// Returns true for structured books and for the file types meb, mpub, alter, the text
		// "null" and the empty string. Any other type without structure, epub for example, shows
		// the unsupported alert and returns false.
		boolean hasStruct = book.hasStruct;
		String fileType = book.fileType;
		if (!hasStruct && !"meb".contentEquals(fileType) && !"mpub".contentEquals(fileType) && !"alter".contentEquals(fileType)
				&& !"null".contentEquals(fileType) && !"".contentEquals(fileType)) {
			activity.showAlertDialog("Book currently not support", "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e02\u0e13\u0e30\u0e19\u0e35\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e1a\u0e19 Android");
			return false;
		}
		return true;
	}
	
	/**
	 * Called when a thumbnail download finishes. Magazines are searched before books, and the
	 * method returns at the first match, so an id present in both grids only refreshes its
	 * magazine cell. Each list is searched only in its first pageSize slots.
	 */
	private void updateCellThumbnail(int bookId)
	{
		new StringBuilder("updateCellThumbnail bookId ").append(bookId);
		GlobalVariables.stubHookO();

		for(int i=0; i<pageSize; i++)
		{
			if (i >= magazineList.size()) break;
			Book2 bookToLoad = magazineList.get(i);
			if(bookToLoad != null && bookToLoad.bookId == bookId)
			{
				new StringBuilder("\t\t\tMagazine updateCellThumbnail bookId ").append(bookId);
				GlobalVariables.logVerbose();
				LinearLayout cellBox = magazineCells.get(i);
				ImageView iconImageView = (ImageView) cellBox.findViewById(com.belroto.meb.R.id.icon);
				ProgressBar spinner = (ProgressBar) cellBox.findViewById(com.belroto.meb.R.id.spinner);
				
				String bookThumbnailPath = AppConfig.storeThumbnailDir + "small/" + bookToLoad.getFileName();
				loadThumbnail(new File(bookThumbnailPath), iconImageView, spinner);
				return;
			}
		}
		for(int i=0; i<pageSize; i++)
		{
			if (i >= bookList.size()) break;
			Book2 bookToLoad = bookList.get(i);
			if(bookToLoad != null && bookToLoad.bookId == bookId)
			{
				new StringBuilder("\t\t\tBook updateCellThumbnail bookId ").append(bookId);
				GlobalVariables.logVerbose();
				LinearLayout cellBox = bookCells.get(i);
				ImageView iconImageView = (ImageView) cellBox.findViewById(com.belroto.meb.R.id.icon);
				ProgressBar spinner = (ProgressBar) cellBox.findViewById(com.belroto.meb.R.id.spinner);
				
				String bookThumbnailPath = AppConfig.storeThumbnailDir + "small/" + bookToLoad.getFileName();
				loadThumbnail(new File(bookThumbnailPath), iconImageView, spinner);
				return;
			}
		}
	}
	
	// builds a one-off book record for the chosen subscription package and puts it in the cart
	private void purchaseIssue(int index) {
		GlobalVariables.stubHookO();
		// index comes from selectedIssueIndex. The package dialog sets it only for rows above 0,
		// before it sends the issue-left request.
		if (subscriptionPackages != null && index < subscriptionPackages.length) {
	        // Metadata comes from entry 0's book (the cover magazine) and prices from the chosen
	        // package. A subsName "X" with issueNum 12 gives the title "X 12" plus the escaped
	        // suffix.
	        Book2 toBuyBook = new Book2(subscriptionPackages[0].book.bookId);
	        toBuyBook.title = subscriptionPackages[0].book.subsName + " " + subscriptionPackages[index].issueNum + " \u0e09\u0e1a\u0e31\u0e1a";
	        toBuyBook.author = subscriptionPackages[0].book.getAuthor();
	        toBuyBook.publisher = subscriptionPackages[0].book.getPublisher();
	        toBuyBook.searchKey = subscriptionPackages[0].book.getSearchKey();
	        toBuyBook.lastPage = subscriptionPackages[0].book.lastPage;
	        toBuyBook.updateCount = subscriptionPackages[0].book.updateCount;
	        toBuyBook.subsId = subscriptionPackages[0].book.subsId;
	        toBuyBook.rating = subscriptionPackages[0].book.rating;
	        toBuyBook.ratingCount = subscriptionPackages[0].book.ratingCount;
	        
	        toBuyBook.coverPrice = subscriptionPackages[index].priceFull;
	        toBuyBook.priceBaht = subscriptionPackages[index].priceBaht;
	        toBuyBook.priceDollar = subscriptionPackages[index].priceDollar;
	        // These two flags mark the record as a package purchase, and subsPackageId names the
	        // package. The book id stays the cover magazine's id.
	        toBuyBook.hasSubsPackage = true;
	        toBuyBook.buyAsSubs = true;
	        toBuyBook.subsPackageId = subscriptionPackages[index].packageId;

	        // Only the NIP vendor copies the package's article code onto the cart item.
	        if ("NIP".equals(AppConfig.vendorCode)){
	        	toBuyBook.articleCode = subscriptionPackages[index].articleCode;
	        }
	        
	        showAddToCartDialog(toBuyBook);
		}
	}
	
	/**
	 * Adds the book to the shared cart and reports the result in a dialog whose positive button
	 * goes to checkout. A null book is only logged.
	 */
	private void showAddToCartDialog(Book2 coverBook) 
	{
		if (coverBook == null) {
			GlobalVariables.logVerbose();
		} else if (!coverBook.hasStruct && coverBook.hasStruct) {
			showAlertDialog("Book currently not support", "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e02\u0e13\u0e30\u0e19\u0e35\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e1a\u0e19 Android");
		} else {
			// The book is added before the dialog appears, so dismissing the dialog leaves it in
			// the cart. addBook's boolean result picks the success or failure title.
			boolean isAdded = GlobalVariables.getMyCart().addBook(coverBook);
			
			AlertDialog.Builder adb = new AlertDialog.Builder(getParent());
			adb.setIcon(com.belroto.meb.R.drawable.ic_meb);
			adb.setNegativeButton("\u0e0a\u0e49\u0e2d\u0e1b\u0e1b\u0e34\u0e49\u0e07\u0e15\u0e48\u0e2d", null);
			
			final StoreBookMagazineMainActivity owner = this;
			
			adb.setPositiveButton("\u0e40\u0e0a\u0e47\u0e04\u0e40\u0e2d\u0e32\u0e17\u0e4c\u0e40\u0e25\u0e22", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checkOutCart(owner);
				}
			});
			
			if(isAdded)
			{
				adb.setTitle("Success add book to cart");
				adb.setMessage("\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
			}
			else
			{
				adb.setTitle("Add book to cart fail");
				adb.setMessage("\u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
			}
			adb.show();
		}
	}
	
	/**
	 * Integer dp-to-pixel conversion from densityDpi: 110 dp at 320 dpi is 320*110/160 = 220 px.
	 * Multiplying before dividing means only the final integer division drops a fraction.
	 */
	private int dpToPx(int dp)
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.densityDpi * dp / 160;
	}
	
	/**
	 * Lays magazineList into two-cell rows magazineRow1 to magazineRow3, plus magazineRow4 on
	 * tablets. Each row is cleared first so a reload does not stack cells. A row is visible only
	 * when its first magazine is non-null. Its second slot is added even when empty, except index
	 * 5, which is added only if non-null. Cells in the second and fourth rows get the
	 * row_button_odd background.
	 */
	private void initRelatedBooks(){
		magazineViewParent.setVisibility(View.VISIBLE);
		GlobalVariables.logVerbose();
		
		LinearLayout featureBox;
		magazineCells = new ArrayList<LinearLayout>();
		
		// if num of book < pageSize just add dummy
		for (int i=0; i<pageSize; i++) {
			// Pads with nulls until the list has pageSize entries, so get(0) to get(pageSize-1)
			// below are in range. Four magazines on a phone get two nulls, making 6.
			if (i>=magazineList.size()) {
				magazineList.add(null);		
			}
		}

		LinearLayout featureRow1 = (LinearLayout) findViewById(com.belroto.meb.R.id.magazineRow1);
       	featureRow1.removeAllViews();	
       	
		featureBox = createBookCell(magazineList.get(0), true);
    	featureBox.getLayoutParams().height = (int) (107*scale);
    	new StringBuilder("create magazine UI index(0) = ").append(magazineList.get(0));
    	GlobalVariables.logTrace();
       	if (magazineList.get(0)!=null) {
			featureRow1.addView(featureBox);
			// magazineCells only receives cells that are put into a row, so its order follows the
			// grid from the top left.
			magazineCells.add(featureBox);
			featureRow1.setVisibility(View.VISIBLE);
       	} else {
       		featureRow1.setVisibility(View.INVISIBLE);
       	}
       	if (GlobalVariables.currentBook!=null) {
       	}
		
		featureBox = createBookCell(magazineList.get(1), true);
		featureBox.getLayoutParams().height = (int) (107*scale);
		new StringBuilder("create magazine UI index(1) = ").append(magazineList.get(1));
		GlobalVariables.logTrace();
		featureRow1.addView(featureBox);
		magazineCells.add(featureBox);
		if (GlobalVariables.currentBook!=null) {
		}
		
		LinearLayout featureRow2 = (LinearLayout) findViewById(com.belroto.meb.R.id.magazineRow2);
		featureRow2.removeAllViews();
		featureBox = createBookCell(magazineList.get(2), true);
		featureBox.getLayoutParams().height = (int) (107*scale);
		new StringBuilder("create magazine UI index(2) = ").append(magazineList.get(2));
		GlobalVariables.logTrace();
		if (magazineList.get(2) !=null) {
			featureRow2.addView(featureBox);
			magazineCells.add(featureBox);
			featureRow2.setVisibility(View.VISIBLE);
		} else {
			featureRow2.setVisibility(View.INVISIBLE);
		}
		featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).setBackgroundResource(com.belroto.meb.R.drawable.row_button_odd);
        featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).getLayoutParams().height = (int) (107*scale);
        if (GlobalVariables.currentBook!=null) {
		}
		// The index 3 cell keeps the height createBookCell gave it. Only its background container
		// is set to 107*scale.
		featureBox = createBookCell(magazineList.get(3), true);
		new StringBuilder("create magazine UI index(3) = ").append(magazineList.get(3));
		GlobalVariables.logTrace();
		featureRow2.addView(featureBox);
		magazineCells.add(featureBox);
		featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).setBackgroundResource(com.belroto.meb.R.drawable.row_button_odd);
		featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).getLayoutParams().height = (int) (107*scale);
		if (GlobalVariables.currentBook!=null) {
		}
		
		LinearLayout featureRow3 = (LinearLayout) findViewById(com.belroto.meb.R.id.magazineRow3);
		featureRow3.removeAllViews();
		featureBox = createBookCell(magazineList.get(4), true);
		featureBox.getLayoutParams().height = (int) (107*scale);
		new StringBuilder("create magazine UI index(4) = ").append(magazineList.get(4));
		GlobalVariables.logTrace();
		if (magazineList.get(4) !=null) {
			featureRow3.addView(featureBox);
			magazineCells.add(featureBox);
			featureRow3.setVisibility(View.VISIBLE);
		} else {
			featureRow3.setVisibility(View.INVISIBLE);
		}
		if (GlobalVariables.currentBook!=null) {
		}
		
		featureBox = createBookCell(magazineList.get(5), true);
		featureBox.getLayoutParams().height = (int) (107*scale);
		new StringBuilder("create magazine UI index(5) = ").append(magazineList.get(5));
		GlobalVariables.logTrace();
		if (magazineList.get(5) != null) {
			featureRow3.addView(featureBox);
			magazineCells.add(featureBox);
		}
		if (GlobalVariables.currentBook!=null) {
		}
		
		// Tablets run with pageSize 8, set in onCreate, so indexes 6 and 7 exist after padding.
		if(GlobalVariables.isTablet(this)){
			LinearLayout featureRow4 = (LinearLayout) findViewById(com.belroto.meb.R.id.magazineRow4);
			featureRow4.removeAllViews();
			featureBox = createBookCell(magazineList.get(6), true);
			featureBox.getLayoutParams().height = (int) (107*scale);
			new StringBuilder("create magazine UI index(6) = ").append(magazineList.get(6));
			GlobalVariables.logTrace();
			if (magazineList.get(6) !=null) {
				featureRow4.addView(featureBox);
				magazineCells.add(featureBox);
				featureRow4.setVisibility(View.VISIBLE);
			} else {
				featureRow4.setVisibility(View.INVISIBLE);
			}
			featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).setBackgroundResource(com.belroto.meb.R.drawable.row_button_odd);
	        featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).getLayoutParams().height = (int) (107*scale);
	        if (GlobalVariables.currentBook!=null) {
			}
			featureBox = createBookCell(magazineList.get(7), true);
			new StringBuilder("create magazine UI index(7) = ").append(magazineList.get(7));
			GlobalVariables.logTrace();
			featureRow4.addView(featureBox);
			magazineCells.add(featureBox);
			featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).setBackgroundResource(com.belroto.meb.R.drawable.row_button_odd);
			featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).getLayoutParams().height = (int) (107*scale);
			if (GlobalVariables.currentBook!=null) {
			}
		}
	}
	
	/**
	 * Builds the book grid into bookRow1 to bookRow3, plus bookRow4 on tablets, and fills
	 * bookCells. The first cell of a row decides the row's visibility, and the second cell is
	 * always added. The row_button_odd background goes on rows 1 and 3 on phones and on rows 2 and
	 * 4 on tablets.
	 */
	private void initRelatedGallery(){
		bookViewParent.setVisibility(View.VISIBLE);
		GlobalVariables.logVerbose();
		
		bookCells = new ArrayList<LinearLayout>();

		// if num of book < pageSize just add dummy
		for (int i=bookList.size()-1; i<pageSize; i++) {			
			// The loop starts at size-1, which leaves at least pageSize entries. Four books on a
			// phone get three nulls, giving 7 entries, so every fixed get() below is in range.
			bookList.add(null);		
		}
		
        LinearLayout bookRow1 = (LinearLayout) findViewById(com.belroto.meb.R.id.bookRow1);
       	bookRow1.removeAllViews();	
       	
		LinearLayout featureBox = createBookCell(bookList.get(0), false);
    	featureBox.getLayoutParams().height = (int) (107*scale);
       	if (bookList.get(0)!=null) {			
			bookRow1.addView(featureBox);
			bookCells.add(featureBox);
			bookRow1.setVisibility(View.VISIBLE);
       	} else {
       		bookRow1.setVisibility(View.INVISIBLE);
       	}
    	if (!GlobalVariables.isTablet(this)) {
    		featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).setBackgroundResource(com.belroto.meb.R.drawable.row_button_odd);
    	}
		
		featureBox = createBookCell(bookList.get(1), false);
		featureBox.getLayoutParams().height = (int) (107*scale);
		bookRow1.addView(featureBox);
		bookCells.add(featureBox);
		if (!GlobalVariables.isTablet(this)) {
			featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).setBackgroundResource(com.belroto.meb.R.drawable.row_button_odd);
		}
		
		LinearLayout bookRow2 = (LinearLayout) findViewById(com.belroto.meb.R.id.bookRow2);
		bookRow2.removeAllViews();
		featureBox = createBookCell(bookList.get(2), false);
		featureBox.getLayoutParams().height = (int) (107*scale);
		if (bookList.get(2)!=null) {
			bookRow2.addView(featureBox);
			bookCells.add(featureBox);
			bookRow2.setVisibility(View.VISIBLE);
		} else {
			bookRow2.setVisibility(View.INVISIBLE);
		}
		if (GlobalVariables.isTablet(this)) {
    		featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).setBackgroundResource(com.belroto.meb.R.drawable.row_button_odd);
    	}
		
		featureBox = createBookCell(bookList.get(3), false);
		featureBox.getLayoutParams().height = (int) (107*scale);
		bookRow2.addView(featureBox);
		bookCells.add(featureBox);
		if (GlobalVariables.isTablet(this)) {
    		featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).setBackgroundResource(com.belroto.meb.R.drawable.row_button_odd);
    	}
		
		LinearLayout bookRow3 = (LinearLayout) findViewById(com.belroto.meb.R.id.bookRow3);
		bookRow3.removeAllViews();
		featureBox = createBookCell(bookList.get(4), false);
		featureBox.getLayoutParams().height = (int) (107*scale);
		if (bookList.get(4)!=null) {
			bookRow3.addView(featureBox);
			bookCells.add(featureBox);
			bookRow3.setVisibility(View.VISIBLE);
		} else {
			bookRow3.setVisibility(View.INVISIBLE);
		}
		if (!GlobalVariables.isTablet(this)) {
    		featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).setBackgroundResource(com.belroto.meb.R.drawable.row_button_odd);
    	}
		featureBox = createBookCell(bookList.get(5), false);
		featureBox.getLayoutParams().height = (int) (107*scale);
		bookRow3.addView(featureBox);
		bookCells.add(featureBox);
		if (!GlobalVariables.isTablet(this)) {
    		featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).setBackgroundResource(com.belroto.meb.R.drawable.row_button_odd);
    	}
		
		if(GlobalVariables.isTablet(this)){
			LinearLayout bookRow4 = (LinearLayout) findViewById(com.belroto.meb.R.id.bookRow4);
			bookRow4.removeAllViews();
			featureBox = createBookCell(bookList.get(6), false);
			featureBox.getLayoutParams().height = (int) (107*scale);
			if (bookList.get(6)!=null) {
				bookRow4.addView(featureBox);
				bookCells.add(featureBox);
				bookRow4.setVisibility(View.VISIBLE);
			} else {
				bookRow4.setVisibility(View.INVISIBLE);
			}
			featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).setBackgroundResource(com.belroto.meb.R.drawable.row_button_odd);
			
			featureBox = createBookCell(bookList.get(7), false);
			featureBox.getLayoutParams().height = (int) (107*scale);
			bookRow4.addView(featureBox);
			bookCells.add(featureBox);
			featureBox.findViewById(com.belroto.meb.R.id.rowBgContainer).setBackgroundResource(com.belroto.meb.R.drawable.row_button_odd);
		}
	}

	// sizes the banner container to the screen width
	private void updatePageTitle() {
		if(bannerContainer2 != null)
		{
			GlobalVariables.logVerbose();
			int bannerWidth = getWindowManager().getDefaultDisplay().getWidth();
			// The height keeps the banner's own aspect ratio. A 640x320 banner on a 1080 px wide
			// display gets 320*1080/640 = 540 px. Tablets ignore this value and wrap content.
			int bannerHeight = FadeableBannerView.getActualHeight() * bannerWidth /FadeableBannerView.getActualWidht();
			new StringBuilder("bannerWidth ").append(bannerWidth).append(", bannerHeight ").append(bannerHeight);
			GlobalVariables.logVerbose();
			((LinearLayout.LayoutParams) bannerContainer2.getLayoutParams()).setMargins(0,(int) (5*scale), 0, 0);
			bannerContainer2.getLayoutParams().width = bannerWidth;
			if(GlobalVariables.isTablet(this))
			{
				bannerContainer2.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	        }
	        else
	        {
	        	bannerContainer2.getLayoutParams().height = bannerHeight;
			}
			bannerContainer2.setBackgroundColor(getResources().getColor(com.belroto.meb.R.color.bannerbgcolor));
		}
	}
	
	// tells the user the session token is no longer valid
	private void requestMagazineList() {
		// While isPaused is set, no dialog is built and the call simply returns.
		if (isPaused) {
			new StringBuilder().append(getClass().getName()).append(" showInvalidTokenAlertDialog when activity is paused");
			GlobalVariables.stubHookP();
			return;
		}

		// Unlike most dialogs here, this one uses the activity itself as its context. OK logs out
		// through LogoutServerCheckTask when online, and otherwise shows the offline message for
		// the vendor.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Connection Error");
		alertDialogBuilder.setIcon(com.belroto.meb.R.drawable.ic_meb);
		alertDialogBuilder.setMessage("User's connect lost,please login again.\n\n \u0e01\u0e32\u0e23\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e02\u0e31\u0e14\u0e02\u0e49\u0e2d\u0e07 \u0e01\u0e23\u0e38\u0e13\u0e32 login \u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
		
		final StoreBookMagazineMainActivity owner = this;
		
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!owner.checkInternetConnection()) {
					if ("NIP".equals(AppConfig.vendorCode)) {
						owner.showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
					} else {
						owner.showAlertMessage("No internet connection detected. Cannot log out");
					}						
				} else {
					new LogoutServerCheckTask(owner, false).execute(new String[0]);
				}
			}
		});				
		
		alertDialogBuilder.show();
	}

	@Override
	public final void reloadBooks()
	{
		// Nothing reloads when updateBundleSelection returns true. Otherwise both lists and both
		// cell lists are emptied, the bundle label, header and background are refreshed, and the
		// paging counters are reset before the list requests.
		if (!updateBundleSelection()) {
    		if (bookList==null) {
    			bookList = new ArrayList<Book2>();
    		} else if(!bookList.isEmpty()) {
    			bookList.clear();
    		}
    		if (magazineList==null) {
    			magazineList = new ArrayList<Book2>();
    		} else if(!magazineList.isEmpty()) {
    			magazineList.clear();
    		}
    		if (magazineCells!=null && !magazineCells.isEmpty()) {
    			magazineCells.clear();
    		}
    		if (bookCells!=null && !bookCells.isEmpty()) {
    			bookCells.clear();
    		}
    		
    		if (this.storeBundle!=null) {
    			if (bundleButton!=null) {
    				bundleButton.setText(this.storeBundle.typeName);
    			}
    			showHeaderImage();
    		}

    		applyHeaderBackground();
    		// With pageCount back at 0, the guards in loadCacheBooks and connectToGetCacheMagazine
    		// pass whatever isLoading is. So while online, each of the three calls below sends its
    		// own request.
    		pageCount = 0;
    		lastRequestedPage = 0;
    		currentPage = 0;
    		
    		loadCacheBooks();
	    	connectToGetCacheMagazine();
	    	GlobalVariables.logTrace();
	    	loadCacheBooks();
    	}
	}

	@Override
	public final void showHeaderImage() {
		updateBundleSelection();
    	new StringBuilder("Should start set addHeaderImage storeBundle = ").append(storeBundle);
    	GlobalVariables.logTrace();
		// Runs only when a header layout and a bundle both exist. The header image is reused if it
		// exists and is sized to the shorter screen side at a 768:290 ratio: 768 px wide gives 290
		// px high, and 1080 px gives 1080*290/768 = 407.
		if (headerLayout != null && storeBundle!=null) {

			File newFile = new File(storeBundle.getLogoPath());

			if (null==headerImage) {
				headerImage = new ImageView(this);
			}
			GlobalVariables.logTrace();
			headerImage.setClickable(false);

			int minScreenPixels = (int) GlobalVariables.getMinScreenPixels((Activity) this);  
			int firstLogoWidth = minScreenPixels ;
			int firstLogoHeight = firstLogoWidth * 290 / 768;

			if (newFile.exists()) {	    			
				new StringBuilder("addHeaderImage set decoded image :: ").append(newFile.getAbsolutePath());
				GlobalVariables.logTrace();

				Bitmap decoded = BitmapFactory.decodeFile(newFile.getAbsolutePath());
				headerImage.setImageBitmap(decoded);
				headerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);	    		        
			} else {
				new StringBuilder("addHeaderImage set blank image for ").append(newFile.getAbsolutePath());
				GlobalVariables.logTrace();

				// With no logo file, a blank bitmap of the same size (transparent, since new
				// bitmaps start with all pixels zero) keeps the header's space.
				Bitmap bitmapResult = Bitmap.createBitmap(firstLogoWidth, firstLogoHeight, Bitmap.Config.ARGB_8888);    		        	
				headerImage.setImageBitmap(bitmapResult);
				headerImage.setBackgroundColor(0x00FFFFFF);
			}

			headerImage.setLayoutParams(new LinearLayout.LayoutParams(firstLogoWidth, firstLogoHeight));    	        

			// The view is added only while it has no parent, so repeated calls do not add it
			// twice. NIP builds never add it.
			if((headerImage.getParent()) == null && !"NIP".equals(AppConfig.vendorCode)) 	            		 				
				headerLayout.addView(headerImage);
		}    	
	}
	
	/**
	 * Asks the server to put a free or bundle-covered book on the user's shelf. These cases all
	 * stop before any request: offline, an unsupported file type, a bundle store where the book is
	 * not available, and a priced book outside an available bundle. The free and bundle variants
	 * both use the key requestFreeBookViaWeb/<bookId>, so one reply branch handles them.
	 */
	public final void connectToAddBookToList(Book2 toBuyBook){
		GlobalVariables.stubHookO();

		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection. Cannot get the book");	
			}
			return;
		}

		boolean hasStruct = toBuyBook.hasStruct;
		String fileType = toBuyBook.fileType; 
		int coverBookId = toBuyBook.bookId;
		double bookPrice = toBuyBook.priceBaht;

		// only books with meb, mpub, alter, '' or null file types are readable without structure
		if ("mpub".contentEquals(fileType) && !hasStruct){
			new StringBuilder("token: ").append(GlobalVariables.userProfile.filePath).append(", book_id: ").append(coverBookId)
					.append(", app_id: ").append(AppConfig.appCode).append(", app_ver: ").append(appVersionName)
					.append(", app_platform: AND, fileType: ").append(fileType);
			GlobalVariables.stubHookN();
		} else if (!hasStruct && !"meb".contentEquals(fileType) && !"mpub".contentEquals(fileType) && !"alter".contentEquals(fileType)
				&& !"null".contentEquals(fileType) && !"".contentEquals(fileType)) {
			showAlertDialog("Book currently not support", "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e02\u0e13\u0e30\u0e19\u0e35\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e1a\u0e19 Android");
			return;          
		}
		
		boolean isCurrentBookAvailable = GlobalVariables.isCurrentBookAvailable(); 

		// A request is sent only for a zero or negative price, or when the current bundle covers
		// the book.
		if (bookPrice <= 0 || isCurrentBookAvailable) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("token", GlobalVariables.userProfile.filePath);
				jsonObj.put("book_id",coverBookId);
				if (GlobalVariables.currentBook != null) {
					jsonObj.put("bundle_type", GlobalVariables.currentBook.bundleType);
				}
				jsonObj.put("app_id",AppConfig.appCode);
				jsonObj.put("app_type_id",AppConfig.storeType);					
				jsonObj.put("app_ver", ""+appVersionName);
				jsonObj.put("app_platform","AND");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String url ="requestFreeBookViaWeb";
			String type="Store";
			
			// In a bundle store the endpoint becomes userRequestGetBundleBook with type Bundle,
			// and bundle_type is already in the body. The request key keeps the
			// requestFreeBookViaWeb prefix.
			if (GlobalVariables.currentBook != null) {
				if (!isCurrentBookAvailable) {
					showAlertDialog("Get Book Error", "\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e43\u0e19 shelf");
					return;
				}
				type="Bundle";
				url ="userRequestGetBundleBook";
			}
			
			showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
	    	new HttpRequestTask("requestFreeBookViaWeb/" + coverBookId, type, url, jsonObj, this, false).execute(secureApiUrl);
		}
	}
	
	@Override
    public final void applyHeaderBackground() {
		updateBundleSelection();
		if (themeBackground!=null) {
			GlobalVariables.logTrace();
			// Background choice, in order: the bundle's background image if the file exists, the
			// app theme color for app code ONE, otherwise the fixed opaque color 0xFFE5E5E5.
			boolean isThemeExist = storeBundle != null ? new File(storeBundle.getBackgroundPath()).exists() : false;
			if(isThemeExist) {	    			
				themeBackground.setImageDrawable(Drawable.createFromPath(storeBundle.getBackgroundPath()));
			} else if ("ONE".equals(AppConfig.appCode)) {
				themeBackground.setBackgroundColor(getResources().getColor(com.belroto.meb.R.color.app_theme_main_color));
			} else {
				themeBackground.setBackgroundColor(0xFFE5E5E5);
			}
		}
	}


    /**
     * Requests the first page of cached book listings for this page's tab. The guard allows the
     * request when no load is running and the current page is below pageCount, or whenever
     * pageCount is zero or less, as after reloadBooks or on first use. Outside NIP, put() with a
     * null value leaves pageCache out of the body, and Option is sent as an empty object.
     */
    public final void loadCacheBooks() {
		LogD("check","connect to get cache book");

		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection. Cannot load website.");	
			}
			return;
		}
		
		int currentPageTab = currentPage;
		
		if ((!isLoading && currentPageTab < pageCount) || pageCount <= 0)
		{
			lastRequestedPage = currentPageTab;
			
			JSONObject jsonObj = new JSONObject();
			String catchString = null;
			try {
				JSONObject optionObj = new JSONObject();
				// NIP tab mapping, tested with contains() in this order. newentry and recommend
				// map to themselves with condition all. free maps to bestseller with condition
				// free. bestseller maps to bestseller with pop in a bundle store and paid
				// otherwise. pop maps to bestseller with pop. A tab containing both free and
				// bestseller is treated as free.
				if ("NIP".equals(AppConfig.vendorCode)) {
					catchString = tabSection;
					optionObj.put("value","all");
					if (tabSection.contains("newentry")) {
						GlobalVariables.stubHookO();
						catchString = "newentry";
						optionObj.put("condition","all");
					} else if (tabSection.contains("recommend")) {
						GlobalVariables.stubHookO();
						catchString = "recommend";
						optionObj.put("condition","all");
					} else if (tabSection.contains("free")) {
						GlobalVariables.stubHookO();
						catchString = "bestseller";
						optionObj.put("condition","free");
					} else if (tabSection.contains("bestseller")) {
						GlobalVariables.stubHookO();
						catchString = "bestseller";
						if (GlobalVariables.currentBook!=null) {
							optionObj.put("condition","pop");
						} else {
							optionObj.put("condition","paid");
						}
					} else if (tabSection.contains("pop")) {
						catchString = "bestseller";
						optionObj.put("condition","pop");
					} else {
						// Any other NIP tab keeps tabSection itself as the cache key and sends
						// only value all in Option.
						new StringBuilder("\t\t\tNIP connectToUserGetCacheBooks ").append(tabSection);
						GlobalVariables.stubHookO();
					}
				} else {
					catchString = null;
				}
				
				jsonObj.put("pageCache",catchString);
				jsonObj.put("Option",optionObj);
				jsonObj.put("page_no", 1);
				jsonObj.put("app_id",AppConfig.appCode);
				jsonObj.put("app_type_id",AppConfig.storeType);	
				jsonObj.put("app_platform", "AND");		
				if (storeBundle!=null) {
					jsonObj.put("bundle_type",storeBundle.bundleType);	
				}
				jsonObj.toString(5);
				GlobalVariables.stubHookO();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The blocking loading dialog appears only for page 0. isLoading is set either way and
			// is cleared in the list reply branch.
			if(currentPage == 0) { 
			    isLoading = true;
			    LogD("CheckLoading", "Before");
			    showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);	   
			    LogD("CheckLoading", "after");
			} else {
				isLoading = true;
			}

			// only the first page is requested here
			if (storeBundle!=null) {
				// The key looks like userGetCacheBooks_/newentry1, or userGetCacheBooks_/null1
				// outside NIP. Store and bundle requests share the userGetCacheBooks_ prefix, so
				// one reply branch serves both. page_no is always 1.
				new HttpRequestTask("userGetCacheBooks_/" + catchString + "1", "Bundle", "userGetCacheBundleBooks", jsonObj, this, false).execute(apiUrl);
			} else {
				new HttpRequestTask("userGetCacheBooks_/" + catchString + "1", "Store", "userGetCacheBooks", jsonObj, this, false).execute(apiUrl);
			}
		}
	}

	@Override
	public void doUserLogin(String username, String deviceId){
		// Returns at once while waitingForLogin is set. The userLoginStart reply branch clears
		// that flag.
		if (waitingForLogin) {
			return;
		}
		
    	// The device UUID is stored in GlobalVariables and sent only as its MD5 hex digest under
    	// device_id.
    	UUID deviceUuid = GlobalVariables.deviceUuid = GlobalVariables.getDeviceUuid((Context) this);
		MD5 md5 = new MD5();
		try {
			md5.Update(deviceUuid.toString(), null);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String encDeviceUuid = md5.asHex();

		LogD("CheckStoreBookMagazineMainActivity", "encDeviceUuid = " + encDeviceUuid);
		String deviceName = Build.MODEL;
		LogD("CheckStoreBookMagazineMainActivity", "deviceName = " + deviceName);
    
    	JSONObject jsonObject = new JSONObject();
	    try {
			String md5Hex = GlobalVariables.md5Hex(deviceId);
	    	jsonObject.put("device_id", encDeviceUuid);			
	    	jsonObject.put("device_name", deviceName);
	    	jsonObject.put("username", username);
            // The second argument is sent as plain password for NIP accounts not starting with
            // mebuser- and for app ONE. Everyone else sends its MD5 hex as hash_password. For ONE
            // the plain value is then replaced with the Crypto.encrypt result further down.
            if (("NIP".equals(AppConfig.vendorCode) && !username.startsWith("mebuser-")) || "ONE".equals(AppConfig.appCode)) {
                jsonObject.put("password", deviceId);
            } else {
                jsonObject.put("hash_password",md5Hex);
            }
	    	jsonObject.put("app_id",AppConfig.appCode);				
	    	jsonObject.put("app_type_id",AppConfig.storeType);
	    	jsonObject.put("app_ver", ""+appVersionName);
	    	jsonObject.put("app_platform","AND");
	    	// The logged line comes from a copy with both password keys removed, so this Log.i
	    	// call writes neither the plain nor the hashed value.
	    	JSONObject logObject = new JSONObject(jsonObject.toString());
	    	logObject.remove("password");
	    	logObject.remove("hash_password");
			Log.i("CheckStoreBookMagazineMainActivity", logObject.toString(2));
		} catch (JSONException e) {
	    	e.printStackTrace();
	    }		

		String type = "Users";
		String url = "userLoginStartWithHashPassword";
		// Endpoint choice: NIP with a name not starting with mebuser- uses userRemoteLoginStart;
		// app ONE uses userLoginStartMebAndT1C with type T1C; everything else uses
		// userLoginStartWithHashPassword. The request key equals the endpoint name, and replies
		// are routed by it.
		if ("NIP".equals(AppConfig.vendorCode) && !username.startsWith("mebuser-")) {
			url = "userRemoteLoginStart";
		} else if ("ONE".equals(AppConfig.appCode)) {
			url = "userLoginStartMebAndT1C";
			type = "T1C";
			try {
				jsonObject.put("password", Crypto.encrypt(deviceId.getBytes()));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		new HttpRequestTask(url, type, url, jsonObject, this, false).execute(secureApiUrl);
	}

	/**
	 * Magazine version of loadCacheBooks, with the same offline check, guard and page-0 loading
	 * dialog. For NIP it puts a top-level condition taken from the tab (pop is sent as bestseller)
	 * and uses tabSection unchanged in the request key. Other builds use null there.
	 */
	@Override
	public final void connectToGetCacheMagazine() {
		GlobalVariables.stubHookP();
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection. Cannot load website.");	
			}
			return;
		}
		
		int currentPageTab = currentPage;
		
		if ((!isLoading && currentPageTab < pageCount) || pageCount <= 0)
		{
			lastRequestedPage = currentPageTab;
			JSONObject jsonObj = new JSONObject();
			String catchString = null;
			
			try {
				jsonObj.put("page_no", 1);		
				jsonObj.put("app_id",AppConfig.appCode);
				jsonObj.put("app_type_id",AppConfig.storeType);			
				if (storeBundle!=null) {
					jsonObj.put("bundle_type",storeBundle.bundleType);	
				}	
				
				if ("NIP".equals(AppConfig.vendorCode)) {
					catchString = tabSection;
					if (tabSection.contains("newentry")) {
						GlobalVariables.stubHookO();
						jsonObj.put("condition","newentry");
					} else if (tabSection.contains("recommend")) {
						GlobalVariables.stubHookO();
						jsonObj.put("condition","recommend");
					} else if (tabSection.contains("free")) {
						GlobalVariables.stubHookO();
						jsonObj.put("condition","free");
					} else if (tabSection.contains("bestseller")) {
						GlobalVariables.stubHookO();
						jsonObj.put("condition","bestseller");
					} else if (tabSection.contains("pop")) {
						GlobalVariables.stubHookO();
						jsonObj.put("condition","bestseller");
					} else {
						new StringBuilder("\t\t\tNIP connectToUserGetCacheMagazine ").append(tabSection);
						GlobalVariables.stubHookO();
					}
				} else {
					catchString = null;
				}
				jsonObj.toString(5);
				GlobalVariables.stubHookO();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(currentPage == 0) { 
				isLoading = true;
				LogD("CheckLoading", "Before");
				showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);	   
				LogD("CheckLoading", "after");
			} else {
				isLoading = true;
			}

			if (storeBundle!=null) {
				// Bundle requests use the double-underscore prefix userGetCacheMagazine__/, which
				// still starts with userGetCacheMagazine_ and so reaches the same reply branch.
				new HttpRequestTask("userGetCacheMagazine__/" + catchString + "1", "Bundle", "userGetCacheBundleMagazine", jsonObj, this, false).execute(apiUrl);
			} else {
				new HttpRequestTask("userGetCacheMagazine_/" + catchString + "1", "Store", "userGetCacheMagazine", jsonObj, this, false).execute(apiUrl);
			}
		}
	}
	
	/**
	 * The single callback for every HttpRequestTask and FileDownloadTask started here. It first
	 * parses the body and reads status.message and status.success, then branches on requestKey.
	 * The thumbnail, banner-download, ad-list, exact logout, login, user-info and restore branches
	 * come first. Subscription, list, issue-left, prefixed logout and book-grant replies need a
	 * parsed body, and any other parsed reply goes to the superclass.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(String requestKey, String rawJSONString) {

		Boolean success = false;
		Boolean isTokenValid = false;
		JSONObject jsonObjRecv;
		String message;
		JSONObject tmpObjectStatus;
		
		if (rawJSONString != null && rawJSONString != "") {
			jsonObjRecv = null;
			message = "";
			tmpObjectStatus = null;
			try {
				// A body that is not JSON, or that has no status object, throws here and leaves
				// success false. jsonObjRecv stays null only in the first case.
				jsonObjRecv = new JSONObject(rawJSONString);
				LogD("CheckStoreBookMagazineMainActivity", "jsonObjRecv = " + jsonObjRecv.toString());
				tmpObjectStatus = jsonObjRecv.getJSONObject("status");
				if (tmpObjectStatus == null) {
					String catchNotification;
					if (tabSection.contains("newentry")) {
						GlobalVariables.stubHookO();
						catchNotification = "New Entry";
					} else if (tabSection.contains("recommend")) {
						GlobalVariables.stubHookO();
						catchNotification = "Recommend";
					} else if (tabSection.contains("free")) {
						GlobalVariables.stubHookO();
						catchNotification = "Free";
					} else if (tabSection.contains("bestseller")) {
						GlobalVariables.stubHookO();
						catchNotification = "Best Seller";
					} else {
						catchNotification = "";
					}
					if (requestKey.startsWith("userGetCacheMagazine_")) {
						TextView mTextView = (TextView) findViewById(com.belroto.meb.R.id.storeNoMagazineTextView);
						mTextView.setText("No internet connection. Cannot load " + catchNotification +" magazine store.");
						((LinearLayout) findViewById(com.belroto.meb.R.id.magazineContainer)).setVisibility(View.GONE);
						showAlertMessage("No internet connection. Cannot load website.");	
						mTextView.setVisibility(View.VISIBLE);
						dismissLoadingDialog();
						return;
					}
					if (requestKey.startsWith("userGetCacheBooks_")) {
						TextView mTextView = (TextView) findViewById(com.belroto.meb.R.id.storeNoBookTextView);
						mTextView.setText("No internet connection. Cannot load " + catchNotification +" book store.");
						((LinearLayout) findViewById(com.belroto.meb.R.id.bookContainer)).setVisibility(View.GONE);
						showAlertMessage("No internet connection. Cannot load website.");
						mTextView.setVisibility(View.VISIBLE);
						dismissLoadingDialog();
						return;
					}
					if (requestKey.startsWith("getAdBanner/")) {
						TextView mTextView = (TextView) findViewById(com.belroto.meb.R.id.storeNoBannerTextView);
						showAlertMessage("No internet connection. Cannot load website.");
						mTextView.setVisibility(View.VISIBLE);
						dismissLoadingDialog();
						return;
					}
					dismissLoadingDialog();
				}
				message = tmpObjectStatus.getString("message");
				success = (Boolean) tmpObjectStatus.get("success");
				LogD("CheckStoreBookMagazineMainActivity", "success = " + success);
				LogD("CheckStoreBookMagazineMainActivity", "message = " + message);
				LogD("Check", "Default case of result" + jsonObjRecv.toString());
	        }
	        catch(JSONException e){
	        	e.printStackTrace();
	        	isTokenValid = true;
	        }
		} else {
			// With no body at all, the magazine or book section is hidden and its "cannot load"
			// text shows, labelled with the tab name. A banner failure shows
			// storeNoBannerTextView. Each of these returns early.
			String catchNotification;
			if (tabSection.contains("newentry")) {
				catchNotification = "New Entry";
			} else if (tabSection.contains("recommend")) {
				catchNotification = "Recommend";
			} else if (tabSection.contains("free")) {
				catchNotification = "Free";
			} else if (tabSection.contains("bestseller")) {
				catchNotification = "Best Seller";
			} else {
				catchNotification = "";
			}
			
			if (requestKey.startsWith("userGetCacheMagazine_")) {
				TextView mTextView = (TextView) findViewById(com.belroto.meb.R.id.storeNoMagazineTextView);
				mTextView.setText("No internet connection. Cannot load " + catchNotification +" magazine store.");
				((LinearLayout) findViewById(com.belroto.meb.R.id.magazineContainer)).setVisibility(View.GONE);
				showAlertMessage("No internet connection. Cannot load website.");	
				mTextView.setVisibility(View.VISIBLE);
				dismissLoadingDialog();
				return;
			}
			if (requestKey.startsWith("userGetCacheBooks_")) {
				TextView mTextView = (TextView) findViewById(com.belroto.meb.R.id.storeNoBookTextView);
				mTextView.setText("No internet connection. Cannot load " + catchNotification +" book store.");
				((LinearLayout) findViewById(com.belroto.meb.R.id.bookContainer)).setVisibility(View.GONE);
                showAlertMessage("No internet connection. Cannot load website.");
				mTextView.setVisibility(View.VISIBLE);
				dismissLoadingDialog();
				return;
			}
			if (requestKey.startsWith("getAdBanner/")) {
				TextView mTextView = (TextView) findViewById(com.belroto.meb.R.id.storeNoBannerTextView);
				showAlertMessage("No internet connection. Cannot load website.");
				mTextView.setVisibility(View.VISIBLE);
				dismissLoadingDialog();
				return;
			}

			// Other keys without a body go on with an empty message and null objects, so the
			// branches below see success as false.
			dismissLoadingDialog();
			message = "";
			tmpObjectStatus = null;
			jsonObjRecv = null;
		}
		
		// Thumbnail keys have the form downloadThumbnailByUrl/<bookId>. For example,
		// downloadThumbnailByUrl/57 splits into two tokens; the cell for book 57 is refreshed
		// first, then Book2.discardPages runs on the small folder for that id.
		if (requestKey.contains("downloadThumbnailByUrl")) {

			LogD("check","receieve response for thumbnail request" + rawJSONString);
			StringTokenizer tokenizer = new StringTokenizer(requestKey,"/");
			String actualUrl [] = new String[2];
			int j=0;
			while (tokenizer.hasMoreElements()) {
				actualUrl[j] = tokenizer.nextToken();
				j++;
			}
			String bookId = actualUrl[1];
			LogD("CheckStoreBookMagazineMainActivity", "thumbnail bookId = " + bookId);
			updateCellThumbnail(Integer.parseInt(bookId));
			Book2.discardPages(AppConfig.storeThumbnailDir+"small/", Integer.parseInt(bookId));

		} else if (requestKey.startsWith("getAdBanner/")){

			LogD("check", "receieve response for get Ad Banner request:" + rawJSONString);
			int bannerCountTotal=0;
			try {
				bannerCountTotal = jsonObjRecv.getInt("count");
				JSONArray bannerAdsRows = jsonObjRecv.getJSONArray("object");

				if (bannerAdsRows==null) {
					showAlertMessage("No internet connection. Cannot load website.");
					dismissLoadingDialog();
					return;
				}

				bannerAdItems = new ArrayList<ActionItem>();
				for (int i = 0; i < bannerCountTotal; i++) {
					ActionItem bo = new ActionItem();
					bo.path = bannerAdsRows.getJSONObject(i).getString("path");
					bo.action = bannerAdsRows.getJSONObject(i).getString("action");
					bo.description = bannerAdsRows.getJSONObject(i).getString("desc");
					bo.name = bannerAdsRows.getJSONObject(i).getString("name");
					bannerAdItems.add(bo);
					LogD("Check", "create banner object: " + bo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (bannerCountTotal!=0) {
				setupBannerPager();
				// If setupBannerPager leaves bannerPager null, the container gets a fixed 700x200
				// px. Otherwise updatePageTitle sizes it from the screen width.
				if (bannerPager==null) {
					GlobalVariables.logVerbose();
					bannerContainer2.getLayoutParams().width = 700;
					bannerContainer2.getLayoutParams().height = 200;
					bannerContainer2.setBackgroundColor(getResources().getColor(com.belroto.meb.R.color.bannerbgcolor));
				} else {
					updatePageTitle();
				}
			}

		} else if (requestKey.startsWith("downloadBannerByUrl/")){			
			// The key holds the local file path after downloadBannerByUrl/. An existing file is
			// added to bannerPathRes. The first ad whose path ends in a segment that, with "meb"
			// appended, equals the local file name (ad.jpg and ad.jpgmeb) is added to bannerItems.
			String Url = requestKey.split("downloadBannerByUrl/")[1];

			if (new File(Url).exists()) {
				bannerPathRes.add(Url);
				new StringBuilder("add ").append(Url).append(" into bannerPathRes");
				GlobalVariables.stubHookN();
			} 

			String [] localParts=Url.split("/");
			for (ActionItem objectBO:bannerAdItems){
				String [] bannerParts=objectBO.path.split("/");
				new StringBuilder("banner path").append(localParts[localParts.length-1]).append(", bo.path ").append(bannerParts[bannerParts.length-1]);
				GlobalVariables.stubHookO();
				if ((localParts[localParts.length-1]).equals(bannerParts[bannerParts.length-1]+"meb")){
					bannerItems.add(objectBO);
					new StringBuilder("add ").append(bannerParts[bannerParts.length-1]).append(localParts[localParts.length-1]).append(" to bannerUpdateList");
					GlobalVariables.stubHookN();
					break;
				}
				GlobalVariables.stubHookN();
			}

			new StringBuilder("bannerView == getBannerView: ").append(getBannerView() == null);
			GlobalVariables.stubHookO();
			new StringBuilder("downloadBannerByUrl bannerView == null on ").append(Url);
			GlobalVariables.stubHookO();
			new StringBuilder("bannerPathRes.size ").append(bannerPathRes.size()).append(", bannerUpdateList.size ").append(bannerItems.size());
			GlobalVariables.stubHookO();

			updatePageTitle();
			bannerContainer2.setVisibility(View.VISIBLE);
			return;

		} else if (requestKey.equals("userLogout")) {
			// Exact userLogout key. The active Facebook session is cleared whatever the outcome.
			// On success, AskbookandroidActivity opens with fromStore and request code 6112, then
			// the user's stored tokens are blanked by a parameterized UPDATE and the profile note
			// is cleared.
			FacebookManager.clearAndRemoveActiveSession();
			dismissLoadingDialog();
			if (success) {
				GlobalVariables.stubHookO();
				Intent intent = new Intent(this, AskbookandroidActivity.class);
				intent.putExtra("fromStore", true);
				startActivityForResult(intent, 6112);
				SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
				db.execSQL("UPDATE users SET enc_token = \"\" , device_token = \"\" WHERE user_name = ?",
						new Object[] {GlobalVariables.userProfile.getUserName()});
				db.close();
				GlobalVariables.userProfile.setNote("");
				ActivityCompat21.a.a(this, false);
				GlobalVariables.stubHookO();
			} else {
				showAlertDialog("Logout Fail", message);
			}

		} else if (requestKey.startsWith("userLoginStart")){
			// Clearing waitingForLogin first lets doUserLogin accept a new attempt whatever this
			// reply holds.
			waitingForLogin = false;
			success.booleanValue();
			dismissLoadingDialog();

			if (rawJSONString != null && rawJSONString != "") {
				// For app ONE, status code 10 reads the data block, keeps only a first name, and
				// shows no dialog. Any other code shows the status description, or a generic text
				// when status is missing, under a title chosen by language mode.
				if ("ONE".equals(AppConfig.appCode)) {
			        int code = 99;
			        String description;
					if (tmpObjectStatus == null) {
						description = "Unknown error, please try again later";
					} else {
						code = tmpObjectStatus.optInt("code", 99);
						description = tmpObjectStatus.optString("description", "Unknown error, please try again later");
					}

					if (code==10) {
                        try {
                            JSONObject data = jsonObjRecv.getJSONObject("data");
                            data.optString("customer_mobile_id");
                            String t1cUser = data.optString("firstname_th");
                            data.optString("lastname_th");
                            data.optString("firstname_en");
                            data.optString("lastname_en");
                            new StringBuilder("\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35\u0e04\u0e38\u0e13").append(t1cUser);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
					} else if (GlobalVariables.getEffectiveLanguageMode() == 0) {
						showAlertDialog("\u0e25\u0e07\u0e0a\u0e37\u0e48\u0e2d\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27!", description);
					} else {
						showAlertDialog("Login Failed!", "Fail to login : " + description);
					}
				} else {
					// Other apps turn server codes into short texts. The wrong user-or-password
					// code becomes "incorrect username or password". The two password-error codes
					// become "incorrect password". An empty or "null" message becomes a generic
					// text, and any other message is shown as it is.
					if (message.contains("USERUserLoginIncorrectUsernameOrPassword")){
						message = "incorrect username or password";
					} else if (!message.contains("USERUserLoginStartDataPasswordError")
							&& !message.contains("USERUserLoginStartDataHashPasswordError")) {
						if (message != null) {
							if ("".equals(message) || "null".equals(message)) {
								message = "unknown error, please try again later";
							}
						} else {
							message = "unknown error, please try again later";
						}
					} else {
						message = "incorrect password";
					}
					showAlertDialog("Login Failed!", "Fail to login : " + message);
				}
			} else {
				showAlertDialog("Login Failed!", "Fail to login : cannot connect server");
			}

		} else if (requestKey.startsWith("getUserInfo")){
			// The user-info reply is used only when success is true. Text fields fall back to
			// defaults, gender "null" becomes 1, and the user id is encoded with Base64, or with
			// Crypto.encrypt when AppConfig.isOldSdk is set, before it is stored.
			if (success) {
				try {
					JSONObject dataObj = jsonObjRecv.getJSONObject("data");

					String userId = dataObj.getString("user_id");
					if (userId==null) {
						userId = "0";
					} 	
					String userType = dataObj.getString("user_type");
					if (userType==null) {
						userType = "1";
					}
					String userNameRaw = dataObj.getString("username");
					String userName;
					if (userNameRaw==null) {
						userName = "unknown";
					} else {
						userName = userNameRaw.toLowerCase();
					}
					String firstname = dataObj.getString("user_firstname");
					if (firstname==null) {
						firstname = "firstname";
					} 		
					String lastname = dataObj.getString("user_lastname");
					if (lastname==null) {
						lastname = "lastname";
					}						

					String genderStr = dataObj.getString("user_gender");
					int gender;
					if (genderStr!=null && !"null".equals(genderStr)) {
						LogD("CheckStoreBookMagazineMainActivity", "genderStr = " + genderStr);
						gender = Integer.parseInt(genderStr);
					} else {
						gender = 1;
					}
					
					String birthday = dataObj.getString("user_birthday");
					if (birthday==null) {
						birthday = "1970-01-01";
					}
					String email = dataObj.getString("email");
					if (email==null) {
						email = "email";
					}
					// facebook_id is read as a yes/no flag. Anything other than "yes", including a
					// missing key, means not matched.
					boolean isFacebookMatched = dataObj.optString("facebook_id", "no").equals("yes");

					LogD("CheckStoreBookMagazineMainActivity", "userIdStr = " + userId);

					String encUserId;
					if (!AppConfig.isOldSdk) {
						encUserId = Base64.encodeToString(userId.getBytes(), Base64.DEFAULT);
					} else {
						encUserId = "";
						try {
							encUserId = Crypto.encrypt(userId.getBytes());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					LogD("CheckStoreBookMagazineMainActivity", "encUserId = " + encUserId);

	                // The getUserInfoOne variant also inserts or updates the users row. The SQL
	                // text and its argument list are built side by side so placeholders and values
	                // stay in step. An existing user with both extra values gives "UPDATE users
	                // SET enc_token = ?, the_one_email = ?, the_one_customer_mobile_id = ? WHERE
	                // user_name = ?" with four arguments. A new user with neither gives "INSERT
	                // INTO users (user_name,enc_token) VALUES (?,?)".
	                if (requestKey.startsWith("getUserInfoOne")){
	                    String customerMobileId = dataObj.optString("t1c_email", null);

	                    GlobalVariables.userProfile.setUserName(userName);
	                    GlobalVariables.userProfile.setAuthor(customerMobileId);

	                    String shortEncToken = ActivityCompat21.a.c(GlobalVariables.userProfile.getFilePath());

	                    SQLiteDatabase query = GlobalVariables.dbHelper.getReadableDatabase();
	                    Cursor c2 = query.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[] {userName});
	                    String insertQ;
	                    ArrayList<Object> insertArgs = new ArrayList<Object>();
	                    if (c2.moveToFirst()) {
	                        LogD("CheckStoreBookMagazineMainActivity", "rows = " + c2.getCount());
	                        insertQ = "UPDATE users SET enc_token = ?";
	                        insertArgs.add(shortEncToken);
	                        // The e-mail column is written only when the value is non-null and is
	                        // not the text "null" in any letter case.
	                        if ((customerMobileId != null) && !("null".equalsIgnoreCase(customerMobileId))) {
	                            insertQ += ", the_one_email = ?";
	                            insertArgs.add(customerMobileId);
	                        }
	                        if (theOneCustomerMobileId != null) {
	                            insertQ += ", the_one_customer_mobile_id = ?";
	                            insertArgs.add(theOneCustomerMobileId);
	                        }
	                        insertQ += " WHERE user_name = ?";
	                        insertArgs.add(userName);
	                    } else {
	                        LogD("CheckStoreBookMagazineMainActivity", "username not found");
	                        insertQ = "INSERT INTO users (user_name,enc_token";
	                        if ((customerMobileId != null) && !("null".equalsIgnoreCase(customerMobileId))) {
	                            insertQ += ",the_one_email";
	                        }
	                        if (theOneCustomerMobileId != null) {
	                            insertQ += ",the_one_customer_mobile_id";
	                        }
	                        insertQ += ") VALUES (?,?";
	                        insertArgs.add(userName);
	                        insertArgs.add(shortEncToken);
	                        if ((customerMobileId != null) && !("null".equalsIgnoreCase(customerMobileId))) {
	                            insertQ += ",?";
	                            insertArgs.add(customerMobileId);
	                        }
	                        if (theOneCustomerMobileId != null) {
	                            insertQ += ",?";
	                            insertArgs.add(theOneCustomerMobileId);
	                        }
	                        insertQ += ")";
	                    }

	                    c2.close();
	                    query.close();

	                    SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
	                    db.execSQL(insertQ, insertArgs.toArray());
	                    db.close();
	                }

                    SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
                    ContentValues updateProfile = new ContentValues();
                    updateProfile.put("enc_user_id",encUserId);
                    updateProfile.put("firstname",firstname);
                    updateProfile.put("lastname",lastname);
                    updateProfile.put("gender",gender);
                    updateProfile.put("email",email);
                    updateProfile.put("birthday",birthday);
                    updateProfile.put("isFacebookMatched",isFacebookMatched?"1":"0");
                    updateProfile.put("userType",userType);

                    // Profile columns are updated for the lower-cased user name. rowAffected is 0
                    // when no row has that name, and nothing is inserted in that case.
                    int rowAffected = db.update("users", updateProfile, "user_name=?", new String[] {userName.toLowerCase()});
                    LogD("CheckStoreBookMagazineMainActivity", "rowAffected = " + rowAffected);
                    db.close();
	
					// re-update the profile here
					GlobalVariables.ensureUserProfile();
					
					// Reads the first stored user with a non-empty enc_token and copies its
					// useRightHand and colorMode columns into the shared profile.
					db = GlobalVariables.dbHelper.getReadableDatabase();
					Cursor c = db.rawQuery("SELECT * FROM users", null);
					if (c.moveToFirst()) {
						for (int i=0; i<c.getCount(); i++) {
							String encFilePath = c.getString(c.getColumnIndex("enc_token"));
							if (encFilePath != null && encFilePath.length() != 0) {
								LogD("CheckStoreBookMagazineMainActivity", "rows = " + c.getCount());
								String FOO = c.getString(c.getColumnIndex("user_name"))+","+c.getString(c.getColumnIndex("enc_user_id"))+","+c.getString(c.getColumnIndex("enc_token"))+",fstname="+
										c.getString(c.getColumnIndex("firstname"))+",last="+c.getString(c.getColumnIndex("lastname"));
								LogD("CheckStoreBookMagazineMainActivity", "FOO = " + FOO);
								
								int useRightHand = c.getInt(c.getColumnIndex("useRightHand"));
								c.getInt(c.getColumnIndex("orientLock"));
								String colorMode = c.getString(c.getColumnIndex("colorMode"));
								
								GlobalVariables.userProfile.setPageCount(useRightHand);
								UserAccount profile = GlobalVariables.userProfile;
								GlobalVariables.userProfile.setMode(colorMode);
								break;
							}
							c.moveToNext();
						}
					}
					c.close();
					db.close();

                    // This comparison has to run before setUserId below, which overwrites the id
                    // it compares against.
                    if (!userId.equals(GlobalVariables.userProfile.getUserId())) {
                        // clear existing user cart and my book while the new users assign.
                        GlobalVariables.clearCartAndBooks();
                    }

					// Profile setters receive the values by position: first and last name go into
					// cover path and description, gender into category, birthday into thumbnail,
					// e-mail into sku, the Facebook flag into purchased, and the user type, parsed
					// as an int, into order.
					GlobalVariables.userProfile.setUserId(userId);
					GlobalVariables.userProfile.setUserName(userName);
					GlobalVariables.userProfile.setCoverPath(firstname);
					GlobalVariables.userProfile.setDescription(lastname);
					GlobalVariables.userProfile.setCategory(gender);
					GlobalVariables.userProfile.setThumbnail(birthday);
					GlobalVariables.userProfile.setSku(email);
					GlobalVariables.userProfile.setPurchased(isFacebookMatched);
					GlobalVariables.userProfile.setOrder(Integer.parseInt(userType));
					dismissLoadingDialog();

					if (GlobalVariables.userProfile!=null) {
						// A user name starting with mebuser- sets isMebUser, which the
						// price-button listener checks before any purchase. This branch also shows
						// an alert that the user must log in to add to cart.
						if (GlobalVariables.userProfile.getUserName().startsWith("mebuser-")) {
							GlobalVariables.isMebUser = true;
							showAlertDialog("Add Book Failed", "cannot add book to cart without login.");
							return;
						}
						GlobalVariables.isMebUser = false;
						return;
					}
					showAlertDialog("Login Failed!", "Cannot get user info");
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				dismissLoadingDialog();
				// On failure, a null jsonObjRecv means no parsable body and is reported as a
				// connection error. Otherwise the server message is shown.
				if (jsonObjRecv == null) {
					showAlertDialog("Connection Error!", "There is a connection error. Cannot connect server");
				} else {
					showAlertDialog("Login Failed!", "Fail to login : " + message);
				}
			}

		} else if (requestKey.startsWith("userRestoreDeletedBook/")) {
			// The superclass handles the restore reply first. Then the id after
			// userRestoreDeletedBook/ picks the cell to relabel; a key that does not parse leaves
			// -1.
			super.getASKAsyncTaskFinishedResponseString(requestKey, rawJSONString);
			int restoredBookId = -1;
			try {
				restoredBookId = Integer.parseInt(requestKey.replace("userRestoreDeletedBook/", ""));
			} catch (Exception e) {
				new StringBuilder("Exception: ").append(e.getStackTrace());
				GlobalVariables.logError();
			}
			updateCellPrice(restoredBookId);

		} else if (rawJSONString != null && jsonObjRecv != null) {

			if(requestKey.startsWith("getSubscriptionDetailsApp")) {
				
				// errorMessage starts as "Magazine" and becomes the subscription name, which is
				// used as the dialog's title.
				String errorMessage = "Magazine";
				
				if (!success) {
					new StringBuilder("cannot subscribe, message: ").append(message);
					GlobalVariables.stubHookO();
					
					// no package available, offer the single issue at its own price
					int coverBookId = Integer.parseInt(requestKey.substring("getSubscriptionDetailsApp".length()+1));
					// A one-entry package array is built from the listed magazine, so that the
					// adapter and purchaseIssue find the book in entry 0. The magazine is then
					// handled at once in the order pending, restore, add to cart, free add,
					// without any dialog.
					subscriptionPackages = new SubscribePackage[1];
					
					for(int i=0; i<magazineList.size(); i++) {
						// Null placeholders are skipped. If the id is not in the list, entry 0
						// stays null and nothing is offered.
						if(magazineList.get(i) == null || magazineList.get(i).getBookId() != coverBookId) {
							continue;
						}
						subscriptionPackages[0]= new SubscribePackage();
						subscriptionPackages[0].packageId=-1;
						subscriptionPackages[0].issueNum=1;
						subscriptionPackages[0].priceBaht=magazineList.get(i).getPriceBaht();  
						subscriptionPackages[0].priceDollar=magazineList.get(i).getPriceDollar();
						subscriptionPackages[0].priceFull=magazineList.get(i).getCoverPrice();
						subscriptionPackages[0].articleCode=magazineList.get(i).getArticleCode();
						magazineList.get(i);
						subscriptionPackages[0].book = magazineList.get(i);				
						
						if (GlobalVariables.isBookPending(magazineList.get(i).getBookId()))  {
							showAlertDialog("Book purchase failed", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
						} else if (GlobalVariables.isBookInMyBooks(magazineList.get(i).getBookId())) {					    	  
							userRestoreDeletedBook(magazineList.get(i).getBookId());
						} else if (magazineList.get(i).getPriceBaht()!=0 && !GlobalVariables.isCurrentBookAvailable()) {
							showAddToCartDialog(magazineList.get(i));
						} else {
							// for free book auto add it
							connectToAddBookToList(magazineList.get(i));
						}
						break;
					}

					isLoading = false;
					dismissLoadingDialog();
					return;
				}
				
				// The description depends on the vendor: NIP shows an English paragraph followed
				// by the escaped text, and other vendors show only the escaped text.
				String subscriptionDescription = "NIP".equals(AppConfig.vendorCode)
						? "Please select your preferred subscription category. You will receive the latest magazine issue immediately upon completing your purchase and subsequent issues will be automatically delivered to My Shelf as they are published until the end of your subscription.\n\n\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e01\u0e32\u0e23\u0e1a\u0e2d\u0e01\u0e23\u0e31\u0e1a\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e17\u0e35\u0e48\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23  \n\u0e2b\u0e25\u0e31\u0e07\u0e08\u0e32\u0e01\u0e0b\u0e37\u0e49\u0e2d\u0e41\u0e25\u0e49\u0e27 \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14 1 \u0e40\u0e25\u0e48\u0e21 \u0e41\u0e25\u0e30\u0e40\u0e25\u0e48\u0e21\u0e2b\u0e25\u0e31\u0e07\u0e08\u0e32\u0e01\u0e19\u0e31\u0e49\u0e19\u0e08\u0e30\u0e17\u0e22\u0e2d\u0e22\u0e40\u0e02\u0e49\u0e32 My shelf \u0e2d\u0e31\u0e15\u0e42\u0e19\u0e21\u0e31\u0e15\u0e34\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e2d\u0e01\u0e08\u0e19\u0e04\u0e23\u0e1a\u0e08\u0e33\u0e19\u0e27\u0e19\u0e17\u0e35\u0e48\u0e40\u0e25\u0e37\u0e2d\u0e01 \n\u0e2b\u0e32\u0e01\u0e04\u0e38\u0e13\u0e21\u0e35\u0e40\u0e25\u0e48\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27 \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e16\u0e31\u0e14\u0e44\u0e1b\u0e2d\u0e2d\u0e01"
						: "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e01\u0e32\u0e23\u0e1a\u0e2d\u0e01\u0e23\u0e31\u0e1a\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e17\u0e35\u0e48\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23  \n\u0e2b\u0e25\u0e31\u0e07\u0e08\u0e32\u0e01\u0e0b\u0e37\u0e49\u0e2d\u0e41\u0e25\u0e49\u0e27 \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14 1 \u0e40\u0e25\u0e48\u0e21 \u0e41\u0e25\u0e30\u0e40\u0e25\u0e48\u0e21\u0e2b\u0e25\u0e31\u0e07\u0e08\u0e32\u0e01\u0e19\u0e31\u0e49\u0e19\u0e08\u0e30\u0e17\u0e22\u0e2d\u0e22\u0e40\u0e02\u0e49\u0e32 My shelf \u0e2d\u0e31\u0e15\u0e42\u0e19\u0e21\u0e31\u0e15\u0e34\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e2d\u0e01\u0e08\u0e19\u0e04\u0e23\u0e1a\u0e08\u0e33\u0e19\u0e27\u0e19\u0e17\u0e35\u0e48\u0e40\u0e25\u0e37\u0e2d\u0e01 \n\u0e2b\u0e32\u0e01\u0e04\u0e38\u0e13\u0e21\u0e35\u0e40\u0e25\u0e48\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27 \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e16\u0e31\u0e14\u0e44\u0e1b\u0e2d\u0e2d\u0e01";
				
	            try {
	    	    	JSONObject subscribeObj = jsonObjRecv.getJSONObject("subscription");			
	    			subscribeObj.optString("publisher");
	    			subscribeObj.optInt("adult_only");
	    			JSONArray subsArray = subscribeObj.getJSONArray("packages");
	    			errorMessage = subscribeObj.optString("subs_name");
	    			subscribeObj.optInt("subs_id");
	    			
	    			// The cover magazine is found by the id from the key and passed with the
	    			// packages array to SubscribePackage.parsePackagesForBook.
	    			int coverBookId = Integer.parseInt(requestKey.substring("getSubscriptionDetailsApp".length()+1));
	    			Book2 coverBook = null;
	    			for(int i=0; i<magazineList.size(); i++) {
						if(magazineList.get(i).getBookId() == coverBookId) {
							coverBook = magazineList.get(i);	
							new StringBuilder("coverBook '").append(magazineList.get(i).getTitle()).append("'price = '")
									.append(magazineList.get(i).getPriceBaht()).append("'");
							GlobalVariables.stubHookO();
							break;
						}
					}
	    			
	    			subscriptionPackages = SubscribePackage.parsePackagesForBook(subsArray, coverBook);	
	            } catch (JSONException e) {
	            	e.printStackTrace();
	            }
	            
	            // The dialog is built on the parent activity with no title bar. It holds a header,
	            // a description text and the package list.
	            subscriptionDialog = new Dialog(this.getParent());
	            subscriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            
	        	LayoutInflater inflater =(LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            LinearLayout dialogView = (LinearLayout) inflater.inflate(com.belroto.meb.R.layout.listviewdialoglayout, null, false);
	            TextView textview = (TextView) dialogView.findViewById(com.belroto.meb.R.id.listviewDialogTextView);
	            TextView dialogTitle = (TextView)dialogView.findViewById(com.belroto.meb.R.id.listviewDialogHeaderText);
	        	dialogTitle.setVisibility(View.VISIBLE);
	            
	            ListView listview = (ListView) dialogView.findViewById(com.belroto.meb.R.id.listviewDialogListView);
	            if (Build.VERSION.SDK_INT > 8) {
		        	listview.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);		        	 
		        }
	            listview.setCacheColorHint(0);
	            
	            final StoreBookMagazineMainActivity owner = this;
	            // Row 0 acts on the cover magazine directly, in the order pending, restore, free
	            // add, cart. Any higher row stores its index in selectedIssueIndex and asks
	            // getMySubscriptionIssueLeft, whose reply calls purchaseIssue with that index. The
	            // dialog is dismissed in every case.
	            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public final void onItemClick(AdapterView<?> parent, View view, int index, long id) {
						Book2 purchasingBook = owner.subscriptionPackages[0].book; 
							
						if (index>0) {
							// a package was chosen: check the issues left on an existing subscription first
							owner.isLoading = true;
					    	owner.showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);	   
					    	owner.selectedIssueIndex = index;
							int subsId = owner.subscriptionPackages[0].book.subsId;
							JSONObject jsonObj = new JSONObject();
							String token = GlobalVariables.userProfile.filePath;
							try {
								jsonObj.put("token", token);
								jsonObj.put("subs_id", subsId);					
								owner.LogD("CheckStoreBookMagazineMainActivity", "jsonObj for getMySubscriptionIssueLeft = " + jsonObj.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}				
							// Keyed getMySubscriptionIssueLeft/<subsId> and sent to the HTTPS
							// endpoint with the user token.
							new HttpRequestTask("getMySubscriptionIssueLeft/" + subsId, "MyBook", "getMySubscriptionIssueLeft", jsonObj, owner, false).execute(secureApiUrl);
						} else if (GlobalVariables.isBookPending(purchasingBook.bookId))  {
							owner.showAlertDialog("Book purchase failed", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
						} else if (GlobalVariables.isBookInMyBooks(purchasingBook.bookId)) {					    	  
							owner.userRestoreDeletedBook(purchasingBook.bookId);
						} else if (purchasingBook.priceBaht==0) {
							// for free book auto add it
							owner.connectToAddBookToList(purchasingBook);
						} else {
							owner.showAddToCartDialog(purchasingBook);	    	   
						}
						owner.subscriptionDialog.dismiss();
					}
				});
			
	            listview.setAdapter(new SubscribePackageAdapter(this, subscriptionPackages));
	            textview.setText(subscriptionDescription);
	            
	            if ("ASK".equals(AppConfig.vendorCode)) {
	            	dialogView.setBackgroundColor(Color.parseColor("#DFEDB7"));
	            } else {
	            	dialogView.setBackgroundColor(Color.parseColor("#ECF0F1"));
	            }
	            
	            dialogTitle.setText(errorMessage);
	            dialogTitle.setTextSize(32 * textScale);		
	            dialogTitle.setTypeface(secondaryTypeface);
	            dialogTitle.setTextColor(Color.WHITE); 
				
		        textview.setTextSize(28 * textScale);
		        textview.setTypeface(primaryTypeface);
		        textview.setTextColor(getResources().getColor(com.belroto.meb.R.color.app_theme_text_color));
		        dialogTitle.setBackgroundColor(getResources().getColor(com.belroto.meb.R.color.app_theme_main_color));
		        
		        // isLoading is cleared and the loading dialog closed before the package dialog is
		        // shown.
		        isLoading = false;
		        dismissLoadingDialog();
	            
	            subscriptionDialog.setTitle(errorMessage);
	            subscriptionDialog.setContentView(dialogView);	  	      
	            subscriptionDialog.show();
	            
			} else if (requestKey.startsWith("userGetCacheBooks_")){

				// Book list reply. It reads page_count and turns at most pageSize rows into Book2
				// objects appended to bookList. optDouble gives NaN for missing prices and
				// ratings, flags default to 0, and the thumbnail edition defaults to 1.
				LogD("Check", "receive cache book");
				if (success) {
					GlobalVariables.stubHookN();
					try {
						JSONObject dataObject = jsonObjRecv.getJSONObject("data");

						if (dataObject!=null && !dataObject.equals(null)) {
							JSONArray bookRows = dataObject.getJSONArray("books");
							pageCount = dataObject.getInt("page_count");
							
							LogD("check","total cache book: " + bookRows.length() + " currentPageTab: " + currentPage);
							
							// For example, 20 rows on a phone give min(20, 6) = 6 books, and 3
							// rows give 3.
							int maxAcceptBook = bookRows.length()<pageSize? bookRows.length(): pageSize;
							
							for(int i=0; i<maxAcceptBook; i++) {
								JSONObject bookRow = bookRows.getJSONObject(i);

								LogD("CheckStoreBookMagazineMainActivity", "bookRow = " + bookRow.toString(2));
								int bookId = bookRow.getInt("book_id");
								String bookName = bookRow.getString("book_name");
								String bookAuthor = bookRow.getString("book_author");
								String bookPublisher = bookRow.getString("book_publisher");
								double bookCoverPrice = bookRow.optDouble("book_cover_price");
								double bookBahtPrice = bookRow.optDouble("book_baht_price");
								bookRow.optDouble("book_dollar_price");
								double bookRating = bookRow.optDouble("book_ratings");
								int ratingCount = bookRow.optInt("rating_count");
								String bookThumbnailPath = bookRow.optString("book_thumbnail_path",null);
								String bookCodeNip = bookRow.optString("article_code");
								boolean hasStruct = bookRow.optInt("has_struct",0) == 1;
								String fileType = bookRow.optString("file_type");
								boolean hallMovie = bookRow.optInt("hall_movie",0) == 1;
								boolean hallAward = bookRow.optInt("hall_award",0) == 1;
								boolean hallBestSeller = bookRow.optInt("hall_bestseller",0) == 1;
								int bookThumbnailEdition = bookRow.optInt("thumbnail_edition",1);
								boolean hasSubsPackage = bookRow.optInt("has_subs_package",0)==1;
								int subsId = bookRow.optInt("subs_id",0);
								String subsName = bookRow.optString("subs_name","Magazine");
								double bookT1cPrice = bookRow.optDouble("book_t1c_price");
								
								Book2 bookObject = new Book2(bookId);
								bookObject.setBookId(bookId);
								bookObject.setTitle(bookName);
								bookObject.setAuthor(bookAuthor);
								bookObject.setPublisher(bookPublisher);
								bookObject.setPriceBaht(bookBahtPrice);
								bookObject.setCoverPrice(bookCoverPrice);
								bookObject.setRating(bookRating);
								bookObject.setRatingCount(ratingCount);
								bookObject.thumbnailPath = bookThumbnailPath;
								bookObject.setThumbnailEdition(bookThumbnailEdition);
								bookObject.setHasSubsPackage(hasSubsPackage);
								bookObject.setArticleCode(bookCodeNip);
								bookObject.setHasStruct(hasStruct);
								bookObject.setFileType(fileType);
								bookObject.setSubsId(subsId);
								bookObject.setSubsName(subsName);
								bookObject.setHallMovie(hallMovie);
								bookObject.setHallAward(hallAward);
								bookObject.setHallBestseller(hallBestSeller);
								bookObject.setT1cPrice(bookT1cPrice);
								
								bookList.add(bookObject);
								new StringBuilder("bookList add book '").append(bookName).append("'");
								GlobalVariables.stubHookO();
								
								// Missing thumbnails: with a usable URL, a download starts for the
								// URL plus Book2.getScreenSize and ".gif" into the small folder,
								// reporting back as downloadThumbnailByUrl/<id>. Without one, the
								// id is queued in thumbnailIdQueue under the next counter value
								// unless it is already queued.
								String localbook_id =  bookRow.getString("book_id");
								File thumnailImageFolder = new File(AppConfig.storeThumbnailDir+"small/");
								String thumnailImagePath = AppConfig.storeThumbnailDir+"small/"+bookObject.getFileName();
								
								if(!thumnailImageFolder.isDirectory())
								{
									LogD("CheckStoreBookMagazineMainActivity", "hasDirCreated = " + thumnailImageFolder.mkdirs());
								}
								
								boolean isThumbnailImageExisted = bookObject.hasLocalCopy(AppConfig.storeThumbnailDir+"small/");					
								if (!isThumbnailImageExisted) {
									if ((bookThumbnailPath!=null)&&!(bookThumbnailPath.equals("null"))&&!(bookThumbnailPath.equals(""))){
										String bookThumbnailPathGif = bookThumbnailPath+Book2.getScreenSize(this)+".gif";
										LogD("Check", "thumbnail not found. get from link: " + bookThumbnailPathGif);

										FileDownloadTask task = new FileDownloadTask("downloadThumbnailByUrl/"+bookId, thumnailImagePath, this);
										// From API 11 the task runs on the thread-pool executor so
										// several thumbnails can download at once. Older versions
										// fall back to execute.
										if (Build.VERSION.SDK_INT >= 11)
											task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookThumbnailPathGif);
										else
											task.execute(bookThumbnailPathGif);
									}
									else if(!thumbnailIdQueue.containsValue(Integer.parseInt(localbook_id)))
									{
										thumbnailQueueCounter++;
										LogD("check","thumbnail not found!: " + localbook_id + " adding to queue in "+thumbnailQueueCounter);
										thumbnailIdQueue.put(new Integer(thumbnailQueueCounter), bookId);
									}
								}
							}	

							new StringBuilder("bookList.size = ").append(bookList.size());
							GlobalVariables.stubHookO();
							isLoading = false;
							// initRelatedGallery pads bookList and rebuilds the rows, so it runs
							// only after every row has been appended.
							initRelatedGallery();
							dismissLoadingDialog();
							requestBookThumbnailLink();
							return;
						}
						LogD("CheckStoreBookMagazineMainActivity", "userGetCacheBooks: data is null!");
						isLoading = false;
						showAlertMessage("No internet connection. Cannot load website.");
						dismissLoadingDialog();
					} catch (JSONException e1) {
						isLoading = false;
						e1.printStackTrace();
					}
				}
				else
				{					
					new StringBuilder("success: ").append(success);
					GlobalVariables.stubHookN();
					// A failed list reply clears isLoading, and in a NIP bundle store hides the
					// whole book section. For the cache-error code a label is derived from
					// pageCache and tabSection; a missing body reports a time-out.
					isLoading = false;
					if ("NIP".equals(AppConfig.vendorCode)&&GlobalVariables.currentBook!=null) {
						bookViewParent.setVisibility(View.GONE);
					}
					dismissLoadingDialog();
					if (jsonObjRecv!=null) {
						if (message.matches("STOREUsGetCachDataErrorCache")) {
							GlobalVariables.stubHookO();

							String catchNotification = "";						
							// pageCache and tabSection are matched with contains(), so the first
							// matching group and keyword set the label. A feature page with tab
							// newentry gives New Entry; a bestseller page whose tab contains paid
							// gives Top Paid.
							if (pageCache.contains("feature")) {
								if (tabSection.contains("newentry")) {
									catchNotification = "New Entry";
								} else if (tabSection.contains("recommend")) {
									catchNotification = "Recommend";
								}
							} else if (pageCache.contains("bestseller")) {
								if (tabSection.contains("hit")) {
									catchNotification = "Top Hits";
								} else if (tabSection.contains("free")) {
									catchNotification = "Top Free";
								} else if (tabSection.contains("paid")) {
									catchNotification = "Top Paid";						
								}					
							} else if (pageCache.contains("category")||pageCache.contains("publisher")) {
								if (tabSection.contains("new")) {
									catchNotification = "New Entry";
								} else if (tabSection.contains("free")) {
									catchNotification = "Top Free";
								} else if (tabSection.contains("paid")) {
									catchNotification = "Top Paid";
								}
							}				
						}
					} else {
						showAlertMessage("Connection time out");
					}
				}		
			} else if (requestKey.startsWith("userGetCacheMagazine_")){

				// Magazine list reply, parsed like the book reply. It also reads category_name
				// into the search key, plus subs_id and subs_name. These three use getInt and
				// getString, so a row without them throws, and the catch below stops the whole
				// list.
				LogD("Check", "receive cache book");
				if (success) {
					new StringBuilder("success ").append(success);
					GlobalVariables.stubHookN();
					try {					
						JSONObject dataObject = jsonObjRecv.getJSONObject("data");	
						
						if (dataObject!=null && !dataObject.equals(null)) {
							new StringBuilder("JSONObject cache").append(dataObject.toString(2));
							GlobalVariables.stubHookP();
							
							JSONArray bookRows = dataObject.getJSONArray("books");
							pageCount = dataObject.getInt("page_count");
							
							LogD("check","total cache magazine: " + bookRows.length() + " currentPageTab: " + currentPage);
							
							int maxAcceptBook = bookRows.length()<pageSize? bookRows.length(): pageSize;
							
							for(int i=0; i<maxAcceptBook; i++) {
								JSONObject bookRow = bookRows.getJSONObject(i);

								LogD("CheckStoreBookMagazineMainActivity", "magazine bookRow = " + bookRow.toString(2));
								int bookId = bookRow.getInt("book_id");
								String bookName = bookRow.getString("book_name");
								String bookAuthor = bookRow.getString("book_author");
								String bookPublisher = bookRow.getString("book_publisher");
								double bookCoverPrice = bookRow.optDouble("book_cover_price");
								double bookBahtPrice = bookRow.optDouble("book_baht_price");
								double bookDollarPrice = bookRow.optDouble("book_dollar_price");
								double bookRating = bookRow.optDouble("book_ratings");
								int ratingCount = bookRow.optInt("rating_count");
								String bookThumbnailPath = bookRow.optString("book_thumbnail_path", null);
								String bookCodeNip = bookRow.optString("article_code");
								boolean hasStruct = bookRow.optInt("has_struct",0) == 1;
								boolean hasSubsPackage = bookRow.optInt("has_subs_package",0) == 1;
								String fileType = bookRow.optString("file_type");
								boolean hallMovie = bookRow.optInt("hall_movie",0) == 1;
								boolean hallAward = bookRow.optInt("hall_award",0) == 1;
								boolean hallBestSeller = bookRow.optInt("hall_bestseller",0) == 1;
								int bookThumbnailEdition = bookRow.optInt("thumbnail_edition",1);
								String category = bookRow.getString("category_name");		
								int subsCompare = bookRow.getInt("subs_id");
								String subsName = bookRow.getString("subs_name");
								double bookT1cPrice = bookRow.optDouble("book_t1c_price");
								
								Book2 bookObject = new Book2(bookId);		
								bookObject.setTitle(bookName);
								bookObject.setAuthor(bookAuthor);
								bookObject.setPublisher(bookPublisher);
								bookObject.setPriceBaht(bookBahtPrice);
								bookObject.setCoverPrice(bookCoverPrice);
								bookObject.setRating(bookRating);
								bookObject.setRatingCount(ratingCount);
								bookObject.thumbnailPath = bookThumbnailPath;
								bookObject.setThumbnailEdition(bookThumbnailEdition);
								bookObject.setSubsName(subsName);
								bookObject.setHasStruct(hasStruct);
								bookObject.setSearchKey(category);
								bookObject.setSubsId(subsCompare);
								bookObject.setPriceDollar(bookDollarPrice);
								bookObject.setHasSubsPackage(hasSubsPackage);
								bookObject.setArticleCode(bookCodeNip);
								bookObject.setFileType(fileType);
								bookObject.setHallMovie(hallMovie);
								bookObject.setHallAward(hallAward);
								bookObject.setHallBestseller(hallBestSeller);
								bookObject.setT1cPrice(bookT1cPrice);
								magazineList.add(bookObject);
								new StringBuilder("featureBookList add magazine '").append(bookObject.getTitle()).append("'");
								GlobalVariables.stubHookO();
								
								String localbook_id =  bookRow.getString("book_id");
								File thumnailImageFolder = new File(AppConfig.storeThumbnailDir+"small/");
								String thumnailImagePath = AppConfig.storeThumbnailDir+"small/"+bookObject.getFileName();
								
								if(!thumnailImageFolder.isDirectory())
								{
									LogD("CheckStoreBookMagazineMainActivity", "hasDirCreated = " + thumnailImageFolder.mkdirs());
								}
								
								boolean isThumbnailImageExisted = bookObject.hasLocalCopy(AppConfig.storeThumbnailDir+"small/");					
								if (!isThumbnailImageExisted) {
									if ((bookThumbnailPath!=null)&&!(bookThumbnailPath.equals("null"))&&!(bookThumbnailPath.equals(""))){
										String bookThumbnailPathGif = bookThumbnailPath+Book2.getScreenSize(this)+".gif";
										LogD("Check","thumbnail not found. get from link: "+bookThumbnailPathGif);
										// The magazine download always uses the thread-pool
										// executor, with no API check.
										new FileDownloadTask("downloadThumbnailByUrl/"+bookId, thumnailImagePath, this)
												.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookThumbnailPathGif);
									}
									else if(!thumbnailIdQueue.containsValue(Integer.parseInt(localbook_id)))
									{
										thumbnailQueueCounter++;
										LogD("check","thumbnail not found!: " + localbook_id + " adding to queue in "+thumbnailQueueCounter);
										thumbnailIdQueue.put(new Integer(thumbnailQueueCounter), bookId);
									}
								}
							}			
			                    	
							// initRelatedBooks pads magazineList with nulls and rebuilds the rows
							// before isLoading is cleared.
							initRelatedBooks();
							isLoading = false;
							dismissLoadingDialog();
							return;
						}
						LogD("CheckStoreBookMagazineMainActivity", "userGetCacheMagazine: data is null!");
						isLoading = false;
						showAlertMessage("No internet connection. Cannot load website.");
						dismissLoadingDialog();
					} catch (JSONException e1) {
						isLoading = false;
						e1.printStackTrace();
					}
				}
				else
				{					
					new StringBuilder("success ").append(success);
					GlobalVariables.stubHookN();
					isLoading = false;
					if ("NIP".equals(AppConfig.vendorCode)&&GlobalVariables.currentBook!=null) {
						magazineViewParent.setVisibility(View.GONE);
					}
					dismissLoadingDialog();
					
					if (jsonObjRecv!=null) {
						if (message.matches("STOREUsGetCachDataErrorCache")) {
							GlobalVariables.stubHookO();

							String catchNotification = "";						
							if (pageCache.contains("feature")) {
								if (tabSection.contains("newentry")) {
									catchNotification = "New Entry";
								} else if (tabSection.contains("recommend")) {
									catchNotification = "Recommend";
								}
							} else if (pageCache.contains("bestseller")) {
								if (tabSection.contains("hit")) {
									catchNotification = "Top Hits";
								} else if (tabSection.contains("free")) {
									catchNotification = "Top Free";
								} else if (tabSection.contains("paid")) {
									catchNotification = "Top Paid";						
								}					
							} else if (pageCache.contains("category")||pageCache.contains("publisher")) {
								if (tabSection.contains("new")) {
									catchNotification = "New Entry";
								} else if (tabSection.contains("free")) {
									catchNotification = "Top Free";
								} else if (tabSection.contains("paid")) {
									catchNotification = "Top Paid";
								}
							}				
							
							// For the cache-error code, the magazine section shows a not-found
							// text built from the derived label and pageName.
							TextView mTextView = (TextView) findViewById(com.belroto.meb.R.id.storeNoMagazineTextView);
					        mTextView.setText("Sorry, Title not found\n\n\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22 \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 " + catchNotification + " of " + pageName);
					        mTextView.setVisibility(View.VISIBLE);
						}
					} else {
						showAlertMessage("Connection time out");
					}
				}		
			} else if (requestKey.startsWith("getMySubscriptionIssueLeft")) {
				// Proceeds only on success with message MyBooksGetMySubscriptionIssueLeftSuccess.
				// A non-zero issue_left asks for confirmation before purchaseIssue. Zero, or a
				// missing value read as 0 by optInt, goes straight to purchaseIssue with the
				// stored index.
				if (success && "MyBooksGetMySubscriptionIssueLeftSuccess".equals(message)) {
					try {
						int issueLeft = jsonObjRecv.getJSONObject("data").optInt("issue_left");
						isLoading = false;
						dismissLoadingDialog();
						if (issueLeft != 0) {
							// still subscribed: ask before renewing
							new StringBuilder("issue_left : ").append(issueLeft);
							GlobalVariables.stubHookO();
							AlertDialog.Builder adb = new AlertDialog.Builder(getParent());
							adb.setIcon(com.belroto.meb.R.drawable.ic_meb);
							adb.setTitle("\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e01\u0e32\u0e23\u0e15\u0e48\u0e2d\u0e2d\u0e32\u0e22\u0e38\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01");
							adb.setMessage("\t\u0e04\u0e38\u0e13\u0e23\u0e31\u0e1a subscription \u0e02\u0e2d\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27  \u0e41\u0e25\u0e30\u0e22\u0e31\u0e07\u0e40\u0e2b\u0e25\u0e37\u0e2d\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2d\u0e35\u0e01 "
									+ issueLeft
									+ " \u0e40\u0e25\u0e48\u0e21\n\n\t\u0e2b\u0e32\u0e01\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e15\u0e48\u0e2d\u0e2d\u0e32\u0e22\u0e38\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e40\u0e1e\u0e34\u0e48\u0e21 \u0e43\u0e2b\u0e49\u0e01\u0e14 Continue");
							final StoreBookMagazineMainActivity owner = this;
							adb.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									owner.purchaseIssue(owner.selectedIssueIndex);
								}
							});
							adb.setNegativeButton("Cancel", null);
							adb.show();
						} else {
							purchaseIssue(selectedIssueIndex);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						isLoading = false;
						dismissLoadingDialog();
					}
				} else {
					new StringBuilder("not subsribe, message: ").append(message);
					GlobalVariables.stubHookO();
					isLoading = false;
					dismissLoadingDialog();
				}
			} else if (requestKey.startsWith("userLogout")) {
				// Reached only by keys that start with userLogout but are longer, because the
				// exact key is handled earlier; such keys always add fromStore. Nothing is done
				// while the activity is paused.
				FacebookManager.clearAndRemoveActiveSession();
				dismissLoadingDialog();
				if (isPaused) {
					new StringBuilder().append(getClass().getName()).append(" userLogout when activity is paused");
					GlobalVariables.stubHookP();
				} else if (success) {
					Intent intent = new Intent(this, AskbookandroidActivity.class);
					if (!requestKey.equals("userLogout")) {
						intent.putExtra("fromStore", true);
					}
					startActivityForResult(intent, 6112);
					SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
					db.execSQL("UPDATE users SET enc_token = \"\" , device_token = \"\" WHERE user_name = ?",
							new Object[] {GlobalVariables.userProfile.getUserName()});
					db.close();
					GlobalVariables.userProfile.setNote("");
					ActivityCompat21.a.a(this, false);
					GlobalVariables.stubHookO();
				} else {
					showAlertDialog("Logout Fail", message);
				}
			} else if (requestKey.startsWith("requestFreeBookViaWeb")) {

				// Grant reply keyed requestFreeBookViaWeb/<bookId>. Success offers a trip to the
				// shelf through showMessageWithAction. The two invalid-token codes lead to the
				// re-login dialog in requestMagazineList. Bundle-mismatch, not-in-bundle and
				// already-owned codes get their own alerts, and any other message is shown as it
				// is.
				dismissLoadingDialog();
							
				StringTokenizer tokenizer = new StringTokenizer(requestKey,"/");
				String actualUrl [] = new String[2];
				int j=0;
				while (tokenizer.hasMoreElements()) {
					actualUrl[j] = tokenizer.nextToken();
					j++;
				}
				LogD("CheckStoreBookMagazineMainActivity", "thumbnail bookId = " + actualUrl[1]);
										
				if (success) {			
					showMessageWithAction("Success get book", "The book has add to your shelf. \n \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 shelf \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
				} else if (jsonObjRecv != null) {							
					if ("requestFreeBookViaWebInvalidToken".equals(message) || "Bundle_userRequestGetBundleBook_InvalidInputToken".equals(message)) {
						requestMagazineList();
					} else if ("Bundle_userRequestGetBundleBook_YourBundleTypesDontMatchWithThisBook".equals(message)) {
						showAlertDialog("Get Book Error", "\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e43\u0e19 shelf");
					} else if (message.contains("ThisBookIsNotInYourBundleTypes")) {
						showAlertDialog("Get Book Error", "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22 \u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e23\u0e48\u0e27\u0e21\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23 "
								+ (GlobalVariables.currentBook != null ? GlobalVariables.currentBook.typeName : ""));					
					} else if ("requestFreeBookViaWebHasBookAlready".contentEquals(message)) { 
						showAlertDialog("Get Book Error", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
					} else {
						showAlertDialog("Get Free Book Error",message);
					}
				}
			} else {
				// Keys not handled here go on to the StoreMainActivity handler.
				super.getASKAsyncTaskFinishedResponseString(requestKey, rawJSONString);
			}
		} else {
			// A body that arrived but did not parse, for a key that needs one, is reported as a
			// lost connection.
			showAlertMessage("No internet connection. Cannot load website.");
			new StringBuilder("\t\t\tkey ").append(requestKey).append(" result ").append(rawJSONString).append(" jsonObjRecv ").append(jsonObjRecv);
			GlobalVariables.logVerbose();
			dismissLoadingDialog();
		}
	}
	
	/**
	 * When online, opens StoreBookDetailActivity with the book id and thumbnail path under request
	 * code 0. Negative ids are ignored.
	 */
	@Override
	public void getBookDetail(int currentBookId, String currentBookThumbnailPath) {
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection. Cannot load website.");	
			}
			return;
		}
		
		if(currentBookId >= 0)
		{
			Intent intent = new Intent(getApplicationContext(), StoreBookDetailActivity.class);
			intent.putExtra("bookId", currentBookId);
			intent.putExtra("bookThumbnailPath", currentBookThumbnailPath);
			startActivityForResult(intent,0);
		}
	}
	 
	/**
	 * Logout runs ServerCheckTask first. Only onServerValid sends userLogout with the user token,
	 * and the reply lands in the exact userLogout branch. The signing-out dialog is skipped in
	 * landscape.
	 */
	@Override
	public void logout() {
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection detected. Cannot log out");	
			}			
		} else {
			// check the main server before logging out
			final StoreBookMagazineMainActivity owner = this;
			new ServerCheckTask() {

				@Override
				protected final void onServerValid() {
					if (owner.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
						owner.showLoadingDialog("Logout", "Signing out...", true, false);
					}
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("token", GlobalVariables.userProfile.filePath);
						owner.LogD("CheckStoreBookMagazineMainActivity", jsonObj.toString(2));									
					} catch (JSONException e) {
						e.printStackTrace();
					}																
					new HttpRequestTask("userLogout", "Users", "userLogout", jsonObj, owner, false).execute(secureApiUrl);
				}

				@Override
				protected final void onServerInvalid() {
					owner.showAlertMessage("Unable to connect server. Cannot log out");
				}

			}.execute(new String[0]);
		}
	}
	
	/**
	 * Layout and pageSize are chosen first. The scale factors computed here feed every size in
	 * createBookCell and in the headers, so they are set before any list is requested or built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(GlobalVariables.isTablet(this))
		{
			setContentView(com.belroto.meb.R.layout.storebookmagazinemainlayouttablet);
			pageSize = 8;
		}
		else
		{
			setContentView(com.belroto.meb.R.layout.storebookmagazinemainlayout);
		}
		
		// Intent extras decide which store page this is. tabSection is later used with contains()
		// in request and reply code, so it must not be null when those branches run.
		pageId = getIntent().getIntExtra("pageId", 0);
		pageCache = getIntent().getStringExtra("pageCache");
		tabSection = getIntent().getStringExtra("tabSection");
		pageName = getIntent().getStringExtra("pageName");	
		
		sessionTag = "" + hashCode();
        primaryTypeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
        secondaryTypeface =  Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);

        // scale is 0.8 on tablets and 1.0 on phones, times the width scale, times pixels per dp. A
        // phone with width scale 1.0 and 2 px per dp gets scale 2, so 107*scale is 214 px.
        float intendedWidthScale = GlobalVariables.isTablet(this) ? 0.8f : 1.0f;
		
		density = GlobalVariables.dpToPx(1.0f, this);
		scale = intendedWidthScale * (FontUtil.getWidthScale(1.0f, this) * density);
		titleTextScale = FontUtil.getSmallDensityScale(1, this) * scale;
		textScale = FontUtil.getDensityScale(1, this) * scale;
		magazineViewParent = (LinearLayout) findViewById(com.belroto.meb.R.id.magazineViewParant);     
		bookViewParent = (LinearLayout) findViewById(com.belroto.meb.R.id.bookViewParant);      

		// Initialises the shared ImageLoader with three threads, hash-code file names for the disk
		// cache, and one cached size per image in memory.
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this).threadPoolSize(3);
		builder.writeDebugLogs();     
		ImageLoaderConfiguration.Builder builder2 = builder.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple());
		builder2.denyCacheImageMultipleSizesInMemory();
		imageLoaderConfig = builder2.build();
    	ImageLoader.getInstance().init(imageLoaderConfig);

		// Maps a running counter to a book id for thumbnails that had no URL. The TreeMap keeps
		// the entries ordered by counter.
		thumbnailIdQueue = new TreeMap();
		thumbnailIdQueue.clear();	    	
		GlobalVariables.stubHookN();
		
		bookList = new ArrayList<Book2>();
		magazineList = new ArrayList<Book2>();
		// The banner pager is made visible here, while its page indicator stays hidden.
		bannerAdapter = new StoreMainActivity.BannerPagerAdapter(getSupportFragmentManager());	
		bannerPager = (EndlessViewPager) findViewById(com.belroto.meb.R.id.bannerView_pager);	
		GlobalVariables.logTrace();
        bannerPager.setVisibility(View.VISIBLE);
		
		bannerIndicator = (EndlessCirclePageIndicator) findViewById(com.belroto.meb.R.id.bannerCirclePageIndicator);
		bannerIndicator.setVisibility(View.GONE);
		themeBackground = (ImageView) findViewById(com.belroto.meb.R.id.themeBg);     
	 
        // header for magazine
		titleMagazineRowTextView = (TextView) findViewById(com.belroto.meb.R.id.titleMagazineRowTextView);
		titleMagazineRowTextView.setTypeface(primaryTypeface);
		titleMagazineRowTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25 * textScale);
		titleMagazineRowTextView.getLayoutParams().height = (int) (25*scale);

		seeAllMagazineButton = (ImageView) findViewById(com.belroto.meb.R.id.seeAllMagazineButton);
		
        if(GlobalVariables.getEffectiveLanguageMode()==0)
		{
			seeAllMagazineButton.setImageResource(com.belroto.meb.R.drawable.ic_seeall_magazine_th);
			seeAllMagazineButton.getLayoutParams().height = (int) (20*scale);
			seeAllMagazineButton.getLayoutParams().width = (int) (150*scale);
		} else {
			seeAllMagazineButton.setImageResource(com.belroto.meb.R.drawable.ic_seeall_magazine);
			((LinearLayout.LayoutParams) seeAllMagazineButton.getLayoutParams()).setMargins((int)(10*scale),0, 0,0);
			seeAllMagazineButton.getLayoutParams().height = (int) (20*scale);
			seeAllMagazineButton.getLayoutParams().width = (int) (150*scale);
		}

		final StoreBookMagazineMainActivity owner = this;
		// Both See All buttons open StoreTabSectionViewActivity for the same page id and tab. They
		// differ only in pageCache and pageName (magazine or book).
		seeAllMagazineButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(owner.getApplicationContext(), StoreTabSectionViewActivity.class);
				intent.putExtra("pageId", owner.pageId);
				intent.putExtra("pageCache", "magazine");
				intent.putExtra("tabSection", owner.tabSection);
				intent.putExtra("pageName", "Magazine");
				owner.startActivityForResult(intent,0);
			}
		});	
		
		LinearLayout magazineContainer = (LinearLayout) findViewById(com.belroto.meb.R.id.magazineContainer);
		if(GlobalVariables.isTablet(this))
		{
			magazineContainer.getLayoutParams().height = (int) (430*scale);
		}
		else
		{
			magazineContainer.getLayoutParams().height = (int) (330*scale);
		}
		
		// header for book
		titleBookRowTextView = (TextView) findViewById(com.belroto.meb.R.id.titleBookRowTextView);
		titleBookRowTextView.setTypeface(primaryTypeface);
		titleBookRowTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25 * textScale);
		titleBookRowTextView.getLayoutParams().height = (int) (25*scale);	
		seeAllBookButton = (ImageView) findViewById(com.belroto.meb.R.id.seeAllBookButton);
		
        if(GlobalVariables.getEffectiveLanguageMode()==0)
		{
			seeAllBookButton.setImageResource(com.belroto.meb.R.drawable.ic_seeall_book_th);
			seeAllBookButton.getLayoutParams().height = (int) (20*scale);
			seeAllBookButton.getLayoutParams().width = (int) (150*scale);
		}
		else
		{
			seeAllBookButton.setImageResource(com.belroto.meb.R.drawable.ic_seeall_book);
			((LinearLayout.LayoutParams) seeAllBookButton.getLayoutParams()).setMargins((int)(10*scale),0, 0,0);
			seeAllBookButton.getLayoutParams().height = (int) (15*scale);
			seeAllBookButton.getLayoutParams().width = (int) (130*scale);
		}
		
		seeAllBookButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(owner.getApplicationContext(), StoreTabSectionViewActivity.class);
				intent.putExtra("pageId", owner.pageId);
				intent.putExtra("pageCache", "book");
				intent.putExtra("tabSection", owner.tabSection);
				intent.putExtra("pageName", "Book");
				owner.startActivityForResult(intent,0);
			}
		});	
		
		LinearLayout bookContainer = (LinearLayout) findViewById(com.belroto.meb.R.id.bookContainer);
		if(GlobalVariables.isTablet(this))
		{
			bookContainer.getLayoutParams().height = (int) (430*scale);
		}
		else
		{
			bookContainer.getLayoutParams().height = (int) (330*scale);
		}
		
		bannerContainer2 = (RelativeLayout) findViewById(com.belroto.meb.R.id.bannerCantainer);
		
		if (GlobalVariables.currentBook!=null) {		
			// bundle store: show the bundle header instead of the banner ads
			updateBundleSelection();
			new StringBuilder("StoreBookMagazine storeBundle = ").append(storeBundle)
					.append(" GlobalVariable.currentStoreBundle = ").append(GlobalVariables.currentBook);
			GlobalVariables.logTrace();
			// The bundle header replaces the banner. applyHeaderBackground and showHeaderImage
			// rely on themeBackground, headerLayout and headerImage having been found first.
			bannerContainer2.setVisibility(View.GONE);
			mainLayout = (LinearLayout) findViewById(com.belroto.meb.R.id.mainLayout);
			headerLayout = (LinearLayout) findViewById(com.belroto.meb.R.id.headerContainer);
			headerImage = (ImageView) findViewById(com.belroto.meb.R.id.headerImageView);
			headerLayout.setVisibility(View.VISIBLE);
			applyHeaderBackground();
			showHeaderImage();
		} else {
			if(bannerContainer2 == null)
			{
				GlobalVariables.stubHookN();
			}
			LogD("Check", "before call connect Banner StoreBookMagazine");
			requestBannerAds();
			LogD("Check", "after call connect Banner StoreBookMagazine");
		}
		
		// The two list requests go out before appVersionName is read; neither one sends app_ver.
		connectToGetCacheMagazine();
		loadCacheBooks();
		
		// Stays empty if the package lookup fails. It is sent as app_ver by login, free-book and
		// subscription requests.
		appVersionName = "";
		try {
			appVersionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	 	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds the alert on getParent(), like the other dialogs here, and returns the shown dialog
	 * to the caller.
	 */
	@Override
	public AlertDialog showAlertDialog(String title, String message) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getParent());
		adb.setTitle(title);		
		adb.setIcon(com.belroto.meb.R.drawable.ic_meb);
		adb.setMessage(message);
		adb.setPositiveButton("ok", null);
		return adb.show();
	}
	
	/**
	 * Adapter over the subscription packages. Each row shows the price and a discount against the
	 * package's full price. A one-issue package in row 0 reports when the cover magazine is
	 * already pending or in My Books.
	 */
	final class SubscribePackageAdapter extends ArrayAdapter<SubscribePackage> {
		private StoreBookMagazineMainActivity activity;
		private SubscribePackage[] packages;
		private Context context;
		
		public SubscribePackageAdapter(Context context, SubscribePackage[] packages) {
			super(context, com.belroto.meb.R.layout.epubfontrowlayout, packages);
			activity = StoreBookMagazineMainActivity.this;
			this.packages = packages;
			this.context = context;	
			new StringBuilder("SubscribePackageAdapter resource length ").append(packages.length);
			GlobalVariables.stubHookO();
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A recycled row is reused as it is; only its text and styling are set again for the
			// new position.
			View rowView = convertView;
			if (rowView == null) {					
				if (GlobalVariables.isTablet(activity)) {
					rowView = inflater.inflate(com.belroto.meb.R.layout.actiontextviewtablet, parent, false);
				} else {
					rowView = inflater.inflate(com.belroto.meb.R.layout.actiontextview, parent, false);
				}
			}
			
			TextView colorView = (TextView) rowView.findViewById(com.belroto.meb.R.id.actionTextView);
			
			// The discount is 100 minus the price as a percent of the full price, truncated. Full
			// 120 and price 90 give 100 - 75 = 25; a zero full price gives 0.
			int percentDiscount = packages[position].priceFull == 0 ? 0 : (int) (100.0 - (packages[position].priceBaht * 100.0)/ packages[position].priceFull);
			// "#.00" always prints two decimals, so 90 shows as 90.00.
			DecimalFormat df = new DecimalFormat("#.00");
			
			String selectedString = "free";
			if (packages[position].priceBaht != 0) {
			    selectedString = df.format(packages[position].priceBaht)  + " Bht  save "+percentDiscount + " %";
			}  
			
			if(GlobalVariables.getEffectiveLanguageMode()==0)
			{
				if (packages[position].priceBaht != 0) {
				    selectedString = df.format(packages[position].priceBaht) + " \u0e1a\u0e32\u0e17  \u0e1b\u0e23\u0e30\u0e2b\u0e22\u0e31\u0e14 " + percentDiscount + " %";
				}  
				
				// A one-issue package in row 0 checks the cover magazine's state. One-issue
				// packages in other rows only show the price label.
				if (packages[position].issueNum==1) {
					new StringBuilder("position ").append(position).append(", price ").append(packages[position].priceBaht);
					GlobalVariables.logVerbose();
					
					if(position == 0 && GlobalVariables.isBookPending(packages[0].book.bookId)) {
						colorView.setText("\u0e04\u0e38\u0e13\u0e21\u0e35\u0e19\u0e34\u0e15\u0e22\u0e2a\u0e32\u0e23\u0e09\u0e1a\u0e31\u0e1a\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");        						
					} else if (position == 0 && GlobalVariables.isBookInMyBooks(packages[0].book.bookId)) {
						colorView.setText("restore this issue");
					} else {
						colorView.setText("\u0e40\u0e09\u0e1e\u0e32\u0e30\u0e09\u0e1a\u0e31\u0e1a\u0e19\u0e35\u0e49: " + selectedString);        						
					}
				} else {
					colorView.setText(packages[position].issueNum + " \u0e09\u0e1a\u0e31\u0e1a: " + selectedString);        					
				}
			} else {
				if (packages[position].priceBaht != 0) {
				    selectedString = df.format(packages[position].priceBaht)  + " Bht  save "+percentDiscount + " %";
				}  
				
				if (packages[position].issueNum==1) {	        					
					new StringBuilder("position ").append(position).append(", price ").append(packages[position].priceBaht);
					GlobalVariables.logVerbose();
					
					if(position == 0 && GlobalVariables.isBookPending(packages[0].book.bookId)) {
						colorView.setText("you're already have this issue");        						
					} else if (position == 0 && GlobalVariables.isBookInMyBooks(packages[0].book.bookId)) {
						colorView.setText("restore this issue");
					} else {
						colorView.setText("Only this issue: " + selectedString);        						
					}
				} else {
					colorView.setText(packages[position].issueNum + " issues: " + selectedString);        					
				}
			}
	        
			colorView.setTextColor(activity.getResources().getColor(com.belroto.meb.R.color.popupdialogtextcolor));        
			colorView.setTypeface(activity.primaryTypeface);
			colorView.setTextSize(28 * activity.textScale);
			colorView.setBackgroundColor(activity.getResources().getColor(com.belroto.meb.R.drawable.popupdialogbgcolorselector));
	        
	        // Tablet rows get 10 px of padding at top and bottom.
	        if (GlobalVariables.isTablet(activity)) {
	        	rowView.setPadding(0, 10, 0, 10);
	        }
			return rowView;
		}
	}	

}
