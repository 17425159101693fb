package com.belroto.meb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.ActivityCompat21;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import com.belroto.meb.view.ScrollViewListener;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.ApiClient;
import unnamed.Book2;
import unnamed.HttpRequestTask;
import unnamed.ItemInfo;
import unnamed.ServerCheckTask;
import unnamed.StoreCommentAdapter;
import unnamed.StoreItem;

/**
 * Store detail screen for one book. It adds the book to the cart, starts checkout and subscription
 * requests, and handles logout. The comment list is sized by hand from measured row heights.
 */
public class StoreBookDetailActivity extends ASKActivity implements ScrollViewListener {
	/**
	 * Every request in this class goes to the https endpoint; httpApiUrl is not used here.
	 */
	static final String secureApiUrl = "https://" + AppConfig.apiHost + "/private/meb/api/released/index.php";
	static final String httpApiUrl = "http://" + AppConfig.apiHost + "/private/meb/api/released/index.php";
	public ListView bookListView;
	StoreItem storeItem;
	private ApiClient apiClient;
	private Uri deepLinkUri;
	private Book2 book2;
	private String bookTitle;
	private int bookFileSize;
	private int bookEdition;
	private double rating;
	private int ratingCount;
	private double coverPrice2; // USD - original price
	private double bookTax;
	private String articleCode;
	private Dialog bundleDialog;
	private LinearLayout autoRenewLayout;
	private Switch spoilerSwitch;
	private Typeface regularTypeface;
	private StoreCommentAdapter bookAdapter2;
	private ArrayList<ItemInfo> reviews;
	Boolean isBundlePkg;
	private Dialog sharedDialog;
	int bookId2;
	String appVersion;
	String author;
	String publisherName;
	int publisherId;
	String categoryName;
	int categoryId;
	int issueId;
	int bookType;
	double bahtPrice; // THB - original price
	boolean isHardcopy;
	String promoCode;
	Boolean hasBundle;
	String bookId;
	int bundleType;
	String bookMeta;
	boolean hasSubsPackage;
	int bookTabPos;
	float density;
	float textScale;
	/**
	 * Number of adapter rows already measured by bindListView. Reset it to 0 together with
	 * renderedListHeight to force a full re-measure.
	 */
	int fieldH;
	/**
	 * Sum of the measured heights of the first fieldH rows, with no dividers included.
	 */
	int renderedListHeight;
	private Boolean needsAdapterInit;
	private boolean showAll;

	final void addBookToCart() {
		// A book that is already pending is never rebuilt or added to the cart again.
		if (GlobalVariables.isBookPending(bookId2)) {
			showAlertDialog("Get Book Error",
					"You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
		} else {
			if (GlobalVariables.currentBook != null)
				showUserNoBundle();
			book2 = new Book2(bookId2);
			book2.title = bookTitle;
			book2.author = author;
			book2.publisher = publisherName;
			book2.searchKey = categoryName;
			book2.lastPage = bookFileSize;
			book2.updateCount = bookEdition;
			book2.subsId = issueId;
			book2.rating = rating;
			book2.coverPrice = coverPrice2;
			book2.priceBaht = bahtPrice;
			book2.priceDollar = bookTax;
			book2.hasSubsPackage = hasSubsPackage;
			// The article code is copied only for the NIP vendor.
			if ("NIP".equals(AppConfig.vendorCode))
				book2.articleCode = articleCode;
			// The cart comes from the user profile, so load the profile before the first cart
			// access.
			if (GlobalVariables.getMyCart() == null) {
				GlobalVariables.loadUserProfile((Context) this);
			}
			boolean added = GlobalVariables.getMyCart().addBook(book2);

			// No dialog is shown while the activity is paused, but the book has already been added
			// above.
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
				// added is false when the cart rejects the book. Only the title follows the
				// language mode; the message text is not switched.
				if (added) {
					// Mode 0 selects the localized title; any other mode selects the English one.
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

	private void checkoutCart() {
		if (GlobalVariables.getMyCart() == null) {
			GlobalVariables.loadUserProfile((Context) this);
		}
		// Checkout opens only for a non-empty cart. Request code 0 is shared with the other
		// activities started here.
		if (GlobalVariables.getMyCart().items.size() > 0) {
			startActivityForResult(new Intent(getApplicationContext(), MyCartActivity.class), 0);
		} else
			showAlertMessage("No book in cart, please add book to cart button before check out \n \n \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e01\u0e48\u0e2d\u0e19 Check Out");
	}

	private void refreshBookList() {
		final StoreBookDetailActivity self = this;
		// The first call creates the adapter over reviews. Later calls reuse it and only refresh
		// its rows.
		if (needsAdapterInit) {
			needsAdapterInit = false;
			bookAdapter2 = new StoreCommentAdapter(StoreBookDetailActivity.this, reviews);
			bookListView.setAdapter(bookAdapter2);
			self.bindListView(bookListView);
		}
		else {
			GlobalVariables.stubHookO();
			bookAdapter2.notifyDataSetChanged();
			self.bindListView(bookListView);
		}

		// Each call replaces the previous listener, so only one listener is ever attached.
		spoilerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Showing or hiding flagged comments changes row heights, so the cached
				// measurements are dropped and every row is measured again.
				self.fieldH = 0;
				self.renderedListHeight = 0;
				self.bookAdapter2.showHiddenComment = self.spoilerSwitch.isChecked();
				self.bookAdapter2.notifyDataSetChanged();
				self.bindListView(self.bookListView);
			}
		});
		// This runs after the listener is attached. If the state changes, the listener re-measures
		// the list; setting the same value does not fire it.
		if (showAll || spoilerSwitch.isChecked())
			spoilerSwitch.setChecked(true);
		else
			spoilerSwitch.setChecked(false);
		autoRenewLayout.setVisibility(View.VISIBLE);
	}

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
					// false leaves "/reLogin" off the logout request name.
					self.logout2(false);
				}
			});
			alertDialog.show();
		}
	}

	// Asks for a membership code and sends it to the server
	protected final void retryLogin() {
		// The dialog and its EditText are built once. Later calls re-show the same dialog, so
		// earlier input is still there.
		if (sharedDialog == null) {
			final StoreBookDetailActivity host = this;
			final EditText input = new EditText(this);
			sharedDialog = showAlertDialog("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01\u0e23\u0e2b\u0e31\u0e2a\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c",
					"\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e40\u0e1b\u0e47\u0e19\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01\u0e23\u0e2b\u0e31\u0e2a\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d", input,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String val = input.getText().toString();
							// Without a connection the entered code is dropped silently.
							if (host.checkInternetConnection()) {
								JSONObject jsonObj = new JSONObject();
								String userToken = GlobalVariables.userProfile.token;
								String appVer;
								try {
									appVer = host.getPackageManager().getPackageInfo(host.getPackageName(), 0).versionName;
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
									// If the package info lookup fails, the request is still sent,
									// with an empty version.
									appVer = "";
								}
								// A failed put is only logged, and the request goes out with
								// whatever keys were set.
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
				// The promoCode parameter is sent, not the field of the same name. With org.json,
				// a null value leaves the "promo_code" key out.
				jsonObj.put("token", GlobalVariables.userProfile.token);
				jsonObj.put("subs_package_id", subsId);
				jsonObj.put("app_id", AppConfig.appCode);
				jsonObj.put("app_type_id", AppConfig.storeType);
				jsonObj.put("app_ver", "" + appVersion);
				jsonObj.put("app_platform", "AND");
				jsonObj.put("promo_code", promoCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The response is read here before the method returns. 4000 is passed through
			// unchanged.
			String inString = connectToServerSynchronousMethod(secureApiUrl, "Store", "requestFreeSubscriptionViaWeb", jsonObj,
					4000);
			Boolean cached = false;

			try {
				JSONObject jsonObjRecv = new JSONObject(inString);
				new StringBuilder().append( "requestFreeSubscriptionViaWeb jsonObjRecv = ").append(jsonObjRecv.toString());
				GlobalVariables.stubHookN();
				JSONObject jsonDetail = jsonObjRecv.getJSONObject("status");
				String subType = jsonDetail.getString("message");
				// status.success must be a JSON boolean. Any other type throws ClassCastException,
				// which the JSONException catch below does not handle.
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
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			new StringBuilder().append("item listAdapter = ").append(listAdapter).append(" currentCommentViewCount = ").append(fieldH);
			GlobalVariables.stubHookH();
			// Measurement starts from the cached total, so only rows added since the last call are
			// measured.
			int viewHeight = renderedListHeight;

			int width = listView.getMeasuredWidth();
			for (int i = fieldH; i < listAdapter.getCount(); i++) {
				View item = listAdapter.getView(i, null, listView);
				// Each row gets the list's exact width and an unbounded height, so it reports its
				// full wrapped height.
				item.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				new StringBuilder().append("item").append(i).append(":").append(item.getMeasuredHeight());
				GlobalVariables.stubHookO();
				viewHeight += item.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// n rows have n-1 dividers. Example: cached 300 plus two new 100 px rows gives 500;
			// with 4 rows and a 2 px divider the height is 500 + 2*3 = 506.
			params.height = viewHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			new StringBuilder().append("total height ").append(viewHeight).append("/").append(params.height);
			GlobalVariables.stubHookO();
			listView.setLayoutParams(params);
			listView.requestLayout();

			// Recording the count and the total lets the next call skip the rows measured here.
			fieldH = listAdapter.getCount();
			renderedListHeight = viewHeight;
		}
	}

	public final void openBookLink(String pageCache, int pageId, String pageName) {
		Intent intent = new Intent(this, StoreTabSectionViewActivity.class);
		intent.putExtra("pageCache", pageCache);
		intent.putExtra("pageId", pageId);
		// This entry point always opens the "new" tab section.
		intent.putExtra("tabSection", "new");
		intent.putExtra("pageName", pageName);
		startActivityForResult(intent, 0);
	}

	public final void logout2(final boolean logoutOnly) {
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection detected. Cannot log out");
		}
		else {
			final StoreBookDetailActivity self = this;
			// The server is checked before logout; an unreachable server only shows a message.
			new ServerCheckTask() {
				@Override
				protected final void onServerValid() {
					int orientation = self.getResources().getConfiguration().orientation;
					// 2 is Configuration.ORIENTATION_LANDSCAPE. Landscape maps to 1 and everything
					// else to 0, so the loading dialog appears only outside landscape.
					if (orientation == 2) {
						orientation = 1;
					} else {
						orientation = 0;
					}
					if (orientation == 0) {
						self.showLoadingDialog("Logout", "Signing out...", true, false);
					}
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("token", GlobalVariables.userProfile.token);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String reLogin = "";
					// logoutOnly appends "/reLogin" to the request name passed to the task.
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
	 * Each call builds a new bundle-package dialog and replaces bundleDialog.
	 * GlobalVariables.currentBook must be non-null and hold bundleItems.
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
		// The ONE app uses a different title color.
		if ("ONE".equals(AppConfig.appCode))
			titleText.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
		titleLayout.addView(titleText);
		TextView prompt = new TextView(this);
		prompt.setTextSize(28.0f * textScale);
		prompt.setTypeface(regularTypeface);
		prompt.setTextColor(getResources().getColor(R.color.app_theme_text_color));
		prompt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		((LinearLayout.LayoutParams) prompt.getLayoutParams()).setMargins((int) (density * 8.0f), (int) (density * 5.0f), (int) (density * 8.0f), (int) (density * 5.0f));
		// Margins are 8 dp left and right and 5 dp top and bottom; at density 1.5 that is 12 px
		// and 7 px after int truncation.
		prompt.setText("\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01 " + GlobalVariables.currentBook.name + "\n" + ActivityCompat21.a.b(R.string.dialog_msg_select_subscription_package));
		ListView listView = new ListView(this);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		bundlePackageLayout.addView(titleLayout);
		bundlePackageLayout.addView(prompt);
		bundlePackageLayout.addView(listView);
		titleText.setText(ActivityCompat21.a.b(R.string.dialog_title_select_subscription_package));
		titleText.setTypeface(regularTypeface);
		listView.setDrawingCacheEnabled(true);
		listView.setDrawingCacheBackgroundColor(0);
		new StringBuilder().append("storeBundle.storeBundleItemList size = ").append(GlobalVariables.currentBook.bundleItems.size());
		GlobalVariables.stubHookI();
		PriceOptionAdapter adapter = new PriceOptionAdapter(this, GlobalVariables.currentBook.bundleItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> adapterView, View rowView, int selectedIdx, long rowId) {
				// The adapter is built from the same bundleItems list, so the clicked row index
				// selects the matching bundle. The dialog closes after the request is started.
				self.userRequestBuyBundleViaWeb(GlobalVariables.currentBook.bundleItems.get(selectedIdx));
				self.bundleDialog.dismiss();
			}
		});
		bundleDialog.setContentView(bundlePackageLayout);
		bundleDialog.show();
	}

}
