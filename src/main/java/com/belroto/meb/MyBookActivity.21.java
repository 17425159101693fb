package com.belroto.meb;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat21;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.facebook.UiLifecycleHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PdfToc;
import unnamed.HttpRequestTask;
import unnamed.Theme;
import unnamed.Book2;
import unnamed.BookPack;
import unnamed.AppConfig;

public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener {

	public static TextView statusText2;
	/**
	 * apiUrl and secureApiUrl share the same path and differ only in scheme. The requests built in
	 * this class use secureApiUrl.
	 */
	static final String secureApiUrl = "https://" + AppConfig.serverHost
			+ "/private/meb/api/released/index.php";
	static final String apiUrl = "http://" + AppConfig.serverHost
			+ "/private/meb/api/released/index.php";

	public static final String[] shelfDeleteOptions = new String[] {"shelf", "delete"},
			archiveDeleteOptions = new String[] {"archive", "delete"},
			shelfArchiveDeleteOptions = new String[] {"shelf", "archive", "delete"},
			cloudOptions = new String[] {"cloud"};

	public static final String[] menuOptions;
	public static final String[] menuLabels;
	public static final int[] menuIcons, bookTypes;
	public static int currentCollectionId;
	public static boolean activityStarted;
	protected static int badThumbnailCount;
	public static boolean dualListEnabled;
	public static BaseAdapter currentAdapter;
	public LinearLayout contentLayout;
	public ImageView backgroundImage;
	public RelativeLayout headerLayout;
	public RelativeLayout footerLayout;
	public TextView headerTitle;
	public int selectedBookId;
	public Book2 selectedBook;
	protected boolean isLoading;
	public SortedMap<String, Integer> bookIdMap;
	public Typeface typeface;
	public Parcelable listState;
	public UiLifecycleHelper uiHelper;
	private ImageButton themeButton;
	public LinearLayout menuLayout;
	public RelativeLayout loadingLayout;
	public ProgressBar progressBar;
	public TextView statusText;
	BookGridAdapter gridAdapter;
	MyBookActivity.BookListAdapter listAdapter;
	MenuAdapter menuAdapter;
	public boolean menuShown;
	public Dialog infoDialog;
	public Dialog menuDialog;
	public Dialog confirmDialog;
	private ArrayList<Theme> downloadList;
	private ArrayList<Theme> pendingThemes;
	private HashMap<Integer, Theme> themeById;
	private BookPack selectedPack;
	private TreeMap<Integer, String> thumbnailPaths;
	private Dialog codeDialog;
	public ArrayList<Book2> allBooks;
	public ArrayList<Book2> bookList;
	public ArrayList<Book2> otherBooks;
	public ArrayList<Book2> cloudBooks2;
	public SharedPreferences preferences;
	public ListView listView;
	public GridView gridView;
	public TextView titleText;
	public EditText searchInput;

	public boolean autoRefresh = false;
	private boolean hasPendingSync = false, hasShownUpdate = false;
	public boolean isListMode = false;
	public boolean bookListChanged = false;
	public boolean showShelf = true;
	private int lastViewStyle = 0;
	public boolean archiveMode = false, bookOpened = false;
	protected int selectedPosition;
	protected String selectedCategory;
	public boolean refreshPending;
	protected boolean dataLoaded;
	public HashMap<Integer, Integer> bookIdToPos;
	public HashMap<Integer, Integer> bookIdMap2;
	public boolean isScrolling;
	public int firstVisibleItem;
	public int visibleItemCount;
	public int totalItemCount;

	final class IdLabel {
		int id;
		String label;
		IdLabel(int id, String label) {
			this.id = id;
			this.label = label;

		}
	}

	/**
	 * Immutable key and value holder, since both fields are final.
	 */
	static final class StringPair {
		final String key, value;

		public StringPair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	final class IdTextEntry {
		int id = 0;
		String text;
		String extra;
		String detail;

		public IdTextEntry(int id, String text, String extra, String detail) {
			this.id = id;
			this.text = text;
			this.extra = extra;
			this.detail = detail;
		}
	}

	/**
	 * Loads the current user's themes from the themes table into downloadList and the global
	 * bookDetailMap, then applies either the saved theme or the fixed colours.
	 */
	public final void loadThemesFromDb(){
		// Order matters here. When isCubNipAsk is false, an ASK vendor is caught by this first
		// branch. So ASK reaches the database branch below only when isCubNipAsk is true.
		if (!AppConfig.isCubNipAsk && ("ASK".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode))) {
			applyThemeColors();
		} else if ("ASK".equals(AppConfig.vendorCode) || "NIP".equals(AppConfig.vendorCode)
				|| "CUB".equals(AppConfig.vendorCode)) {
			SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM themes WHERE user_name = ?;",
					new String[]{GlobalVariables.userProfile.getUserName()});
			if (downloadList == null) {
				downloadList = new ArrayList<>();
			} else {
				downloadList.clear();
			}
			if (pendingThemes == null) {
				pendingThemes = new ArrayList<>();
			} else {
				pendingThemes.clear();
			}
			// themeById is created once and never cleared here, unlike the two lists above.
			if (themeById == null) themeById = new HashMap<>();
			if (cur.moveToFirst()) {
				while (!cur.isAfterLast()) {
					Theme defaultTheme = null;
					try {
						// a locally modified theme takes precedence over the downloaded one
						if (cur.getString(cur.getColumnIndexOrThrow("theme_modify")) != null) {
							defaultTheme = new Theme(new JSONObject(cur.getString(cur.getColumnIndexOrThrow("theme_modify"))));
						} else if (cur.getString(cur.getColumnIndexOrThrow("theme_info")) != null) {
							defaultTheme = new Theme(new JSONObject(cur.getString(cur.getColumnIndexOrThrow("theme_info"))));
						}
						if (defaultTheme != null) {
							defaultTheme.setJson(cur.getString(cur.getColumnIndexOrThrow("theme_modify")));
							defaultTheme.revision = cur.getInt(cur.getColumnIndex("theme_edition"));
							downloadList.add(defaultTheme);
							GlobalVariables.bookDetailMap.put(cur.getInt(cur.getColumnIndexOrThrow("theme_id")), defaultTheme);
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					cur.moveToNext();
				}
				// Switching themes only makes sense with a choice, so the button appears only when
				// more than one theme was loaded.
				if (downloadList.size() > 1) {
					themeButton.setVisibility(View.VISIBLE);
				} else {
					themeButton.setVisibility(View.GONE);
				}
				applySavedTheme();
			} else {
				applyThemeColors();
				GlobalVariables.logDebug();
			}
			db.close();
			cur.close();
		}
	}

	/**
	 * Sends one deleteFromMyBook request for either the selected pack's books or the single
	 * selected id, after showing a non-cancellable-style progress dialog.
	 */
	public final void deleteBookPermanently() {
		LogD("MyBookActivity", "deleteBookPermanently");
		// The wording only changes the progress message. An ASK-or-one brand book that is not
		// opened is described as moving to the cloud, and any other book as being deleted.
		if (AppConfig.isAskOrOneBrand && selectedBook != null && !selectedBook.opened) {
			showLoadingDialog("Moving to Cloud", "moving selected book to cloud, please wait...", true, false);
		} else {
			showLoadingDialog("Deleting book", "deleting selected book, please wait...", true, false);
		}
		JSONObject request = new JSONObject();
		JSONObject params = new JSONObject();
		JSONArray bookIds = new JSONArray();
		try {
			params.put("token", GlobalVariables.userProfile.token);
			// -5 stands for a multi-book selection held in selectedPack
			if (AppConfig.allowMultiSelect && selectedBookId == -5) {
				Iterator<Book2> iterator = selectedPack.books.iterator();
				int index = 0;
				String idList = "(";
				while (iterator.hasNext()) {
					Book2 book = iterator.next();
					idList = idList + book.bookId + ",";
					new StringBuilder("Book : ").append(book.getTitle()).append(" has  been ready to move");
					GlobalVariables.logDebug();
					try {
						bookIds.put(index, "" + book.bookId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					index++;
				}
				if (idList.endsWith(",")) {
					new StringBuilder().append(idList.substring(0, idList.length() - 1)).append(")");
				} else {
					new StringBuilder().append(idList).append(")");
				}
			} else {
				// For a single book, the id is sent as a one-element array, for example ["1234"].
				bookIds.put(0, String.valueOf(selectedBookId));
			}
			params.put("book_id_list", bookIds);
			request.put("books", bookIds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new HttpRequestTask("deleteFromMyBook/" + request.toString(), "MyBook", "deleteFromMyBook", params, this,
				Boolean.valueOf(false)).execute(new String[]{secureApiUrl});
	}

	protected final void showEnterCodeDialog() {
		// The dialog is built once and kept. Later calls only re-show it, and only when it is not
		// already on screen.
		if (codeDialog == null) {
			EditText codeInput = new EditText(this);
			MyBookActivity owner = this;
			codeDialog = showAlertDialog("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01\u0e23\u0e2b\u0e31\u0e2a\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c",
					ActivityCompat21.a.b(com.belroto.meb.R.string.entercode_text), codeInput,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MyBookActivity activity = owner;
							String code = codeInput.getText().toString();
							// Nothing is sent when offline. The loading dialog is shown only after
							// the request task has been started.
							if (activity.checkInternetConnection()) {
								JSONObject params = new JSONObject();
								String token = GlobalVariables.userProfile.token;
								String versionName;
								try {
									versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
									// If the package cannot be found, the version falls back to an
									// empty string and the request is still sent.
									versionName = "";
								}
								try {
									params.put("token", token);
									params.put("verify_code", code);
									params.put("app_id", AppConfig.appId);
									params.put("app_type_id", AppConfig.appTypeId);
									params.put("app_platform", "AND");
									params.put("app_ver", versionName);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								new HttpRequestTask("userAssignBundleTypebyCode/", "Bundle", "userAssignBundleTypebyCode", params, activity,
										Boolean.valueOf(false)).execute(new String[]{MyBookActivity.secureApiUrl});
								activity.showLoadingDialog("Loading", "Loading....Please wait");
							}
						}
					}, null);
			codeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public final void onDismiss(DialogInterface dialog) {
					// Clearing on dismiss means the reused dialog always reopens with an empty
					// field.
					codeInput.setText("");
				}
			});
		} else if (!codeDialog.isShowing()) {
			codeDialog.show();
		}
	}

	@Override
	public void userGetCustomerInfoT1C() {
		if (!checkInternetConnection()) {
			// The status text is overwritten only while no points balance is known (zero or less).
			// This leaves a known balance on screen.
			if (GlobalVariables.customerPoints <= 0) {
				statusText.setText("no internet");
			}
			progressBar.setVisibility(View.GONE);
		} else {
			if (GlobalVariables.customerPoints <= 0) {
				statusText.setText("Connecting");
			}
			progressBar.setVisibility(View.VISIBLE);
			// The parent request runs only when a connection is available. When offline, the
			// spinner is simply hidden.
			super.userGetCustomerInfoT1C();
		}
	}

	public final void refreshThemeVersion() {
		// The global view style is refreshed first, so lastViewStyle records the updated value.
		GlobalVariables.updateViewStyle();
		lastViewStyle = GlobalVariables.getViewStyle();
	}

	/**
	 * Rebuilds bookMap, bookList and the thumbnail paths from the mybooks rows of the current
	 * user. It loads the user profile first if none is set, because the query needs the user name.
	 */
	public final void loadBookMapFromDB() {
		new StringBuilder("loadBookMapFromDB Start on Thread Name = ").append(Thread.currentThread().getName());
		GlobalVariables.logDebug();
		// This is a re-entry guard. A call made while a load is in progress returns at once. The
		// flag is only cleared after the cursor and database are closed further down.
		if (hasPendingSync) return;
		hasPendingSync = true;
		GlobalVariables.prepareBookLoad();
		if(GlobalVariables.userProfile == null){
			GlobalVariables.loadUserProfile(this.getApplicationContext());
		}
		// Existing collections are cleared in place rather than replaced. Anything already holding
		// these instances sees the reloaded contents.
		if (GlobalVariables.bookMap == null) {
			GlobalVariables.bookMap = new HashMap<Integer, Book2>();
		}else {
			GlobalVariables.bookMap.clear();
		}
		if (bookList == null) {
			bookList = new ArrayList<Book2>();
		}else {
			bookList.clear();
		}
		if (cloudBooks2 == null) {
			cloudBooks2 = new ArrayList<Book2>();
		}else {
			cloudBooks2.clear();
		}
		if(bookIdToPos != null) bookIdToPos.clear();
		if(bookIdMap2 != null) bookIdMap2.clear();
		ArrayList<Book2> needToAddList = new ArrayList<Book2>();
		SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM mybooks WHERE user_name = ?",
				new String[] { GlobalVariables.userProfile.getUserName() });
		new StringBuilder("MyBookActivity currentCollectionIdUseforDrawBook = ").append(currentCollectionId);
		GlobalVariables.logDebug();

		if (cur.moveToFirst()) {
			new StringBuilder("loadBookMapFromDB total book in database ").append(cur.getCount());
			GlobalVariables.logInfo();
			while (!cur.isAfterLast()) {
				Book2 book = new Book2(cur.getInt(cur.getColumnIndex("book_id")));
				book.updateCount = cur.getInt(cur.getColumnIndex("book_edition"));
				book.title = cur.getString(cur.getColumnIndex("book_name"));
				book.author = cur.getString(cur.getColumnIndex("author"));
				book.displayOrder = cur.getInt(cur.getColumnIndex("publisher_id"));
				book.publisher = cur.getString(cur.getColumnIndex("publisher_name"));
				book.ranking = cur.getInt(cur.getColumnIndex("category_id"));
				book.searchKey = cur.getString(cur.getColumnIndex("category_name"));
				cur.getString(cur.getColumnIndex("category_name"));
				cur.getInt(cur.getColumnIndex("thumbnail_id"));
				book.opened = cur.getInt(cur.getColumnIndex("is_sample")) == 1;
				cur.getString(cur.getColumnIndex("enc_book_filename"));
				book.fileCount = cur.getInt(cur.getColumnIndex("book_filesize"));
				book.progress = cur.getInt(cur.getColumnIndex("sample_filesize"));
				book.setServerDate(cur.getString(cur.getColumnIndex("buy_date")));
				book.readCount = cur.getInt(cur.getColumnIndex("page_count"));
				cur.getInt(cur.getColumnIndex("loaded_page_count"));
				cur.getString(cur.getColumnIndex("enc_page_loaded"));
				book.filePath = cur.getString(cur.getColumnIndex("enc_optkey"));
				book.offlinePath = cur.getString(cur.getColumnIndex("alter_enc_optkey"));
				book.version = cur.getInt(cur.getColumnIndex("current_page"));
				book.selected = cur.getInt(cur.getColumnIndex("is_active")) == 1;
				book.downloaded = cur.getInt(cur.getColumnIndex("has_new_edition")) == 1;
				book.updating = cur.getInt(cur.getColumnIndex("is_new")) == 1;
				book.setLastReadDate(cur.getString(cur.getColumnIndex("download_date")));
				book.setSyncDate(cur.getString(cur.getColumnIndex("last_open_date")));
				book.setUpdatedDate(cur.getString(cur.getColumnIndex("local_buy_date")));
				book.pages = cur.getInt(cur.getColumnIndex("pack_size"));
				book.hasStruct = cur.getInt(cur.getColumnIndex("has_struct")) == 1;
				book.fileType = cur.getString(cur.getColumnIndex("file_type"));
				book.viewCount = cur.getInt(cur.getColumnIndex("pdf_start"));
				book.downloadCount = cur.getInt(cur.getColumnIndex("pdf_end"));
				book.layoutWeight = cur.getInt(cur.getColumnIndex("collection_id"));
				book.hint = cur.getString(cur.getColumnIndex("related_book"));
				book.note = cur.getString(cur.getColumnIndex("related_score"));
				book.subsId = cur.getInt(cur.getColumnIndex("subs_id"));
				book.subsName = cur.getString(cur.getColumnIndex("subs_name"));
				book.sortOrder = cur.getInt(cur.getColumnIndex("book_id_offset"));
				book.bundleSelected = cur.getInt(cur.getColumnIndex("invert_read_direction")) == 1;
				book.partOfPack = cur.getInt(cur.getColumnIndex("alter_is_available")) == 1;
				book.altFileType = cur.getString(cur.getColumnIndex("alter_file_type"));
				book.altPage = cur.getInt(cur.getColumnIndex("alter_book_file_size"));
				book.altCurrentPage = cur.getInt(cur.getColumnIndex("alter_sample_file_size"));
				book.packIndex = cur.getInt(cur.getColumnIndex("alter_book_edition"));
				book.altPages = cur.getInt(cur.getColumnIndex("alter_pack_size"));
				book.altProgress = cur.getInt(cur.getColumnIndex("alter_page_count"));
				book.subMode = cur.getInt(cur.getColumnIndex("is_use_alter"));
				book.setOfflineDate(cur.getString(cur.getColumnIndex("last_open_date_alter")));
				book.remoteVersion = cur.getInt(cur.getColumnIndex("toc_ver"));
				book.altBookId = cur.getInt(cur.getColumnIndex("series_id"));
				book.coverUrl = cur.getString(cur.getColumnIndex("series_name"));
				book.sortRank = cur.getInt(cur.getColumnIndex("series_issue_id"));
				book.description = cur.getString(cur.getColumnIndex("expire_type"));
				book.sequence = cur.getInt(cur.getColumnIndex("parent_package_book_id"));
				book.encryptedId = cur.getString(cur.getColumnIndex("allow_capture_code"));

				// inStore mirrors toc_ver: any non-zero value marks the book in store, and zero
				// clears it.
				if(cur.getInt(cur.getColumnIndex("toc_ver")) != 0){
					book.inStore = true;
				}
				else{
					book.inStore = false;
				}
				String str = cur.getString(
						cur.getColumnIndex("toc"));
				// A table of contents is parsed only when the column is non-null, non-empty and
				// not the literal text "null" in any case. Otherwise viewer is reset to null so no
				// earlier value carries over.
				if (!"".equals(cur.getString(
						cur.getColumnIndex("toc")))
						&& str != null && !"null".equalsIgnoreCase(str)) {
					book.viewer = new PdfToc(cur.getString(
							cur.getColumnIndex("toc")));
				} else {
					book.viewer = null;
				}
				book.thumbnailPath = cur.getString(cur.getColumnIndex("book_thumbnail_path"));
				new StringBuilder("thumbnail path : ")
						.append(cur.getString(cur.getColumnIndex("book_thumbnail_path")));
				GlobalVariables.logDebug();
				// Only real paths are recorded. Null, empty and the literal "null" are skipped.
				// The map is keyed by book id, so a later row with the same id replaces the
				// earlier path.
				if(book.thumbnailPath != null && !"null".equals(book.thumbnailPath) && !"".equals(book.thumbnailPath)){
					if(thumbnailPaths == null){
						thumbnailPaths = new TreeMap<Integer, String>();
					}
					thumbnailPaths.put(book.bookId,book.thumbnailPath);
				}
				final String buyDate = cur.getString(cur.getColumnIndex("valid_through_date"));
				final String coupon = cur.getString(cur.getColumnIndex("valid_through_validation"));
				// the validity date is trusted only while its stored validation hash still matches
				final String checksum = computeHash(cur.getInt(cur.getColumnIndex("book_id")), buyDate, cur.getInt(cur.getColumnIndex("is_sample")));
				if (checksum.equals(coupon)) {
					book.pin = cur.getString(cur.getColumnIndex("valid_through_date"));
					book.sharedCode = cur.getString(cur.getColumnIndex("valid_through_validation"));
				} else {
					book.pin = null;
					book.sharedCode = null;
				}
				GlobalVariables.bookMap.put(book.bookId, book);
				// Every row goes into bookMap, but only rows whose active flag differs from
				// archiveMode are listed. In archive mode that means inactive rows; otherwise it
				// means active rows.
				if(archiveMode != book.selected){
					addBook(book);
					requestMissingThumbnail(book, false);
				}
				// needToAddList collects every inactive book whatever the mode. Both dialog
				// choices below act on this same list.
				if(!book.selected){
					needToAddList.add(book);
				}

				cur.moveToNext();
			}
		}

		cur.close();
		db.close();
		hasPendingSync = false;
		autoRefresh = true;
		new StringBuilder("loadBookMapFromDB total book ").append(bookList.size());
		GlobalVariables.logInfo();
		refreshThemeVersion();
		// The archive notice appears at most once per activity instance. It needs all four
		// conditions: the ASK-or-one brand, at least one inactive book, a connection, and not
		// already shown.
		if(AppConfig.isAskOrOneBrand && !needToAddList.isEmpty() && checkInternetConnection() && !hasShownUpdate){
			showAlertDialog("Update", "\u0e2b\u0e19\u0e49\u0e32 Archive \u0e08\u0e30\u0e44\u0e21\u0e48\u0e21\u0e35\u0e04\u0e27\u0e32\u0e21\u0e08\u0e33\u0e40\u0e1b\u0e47\u0e19\u0e2d\u0e35\u0e01\u0e41\u0e25\u0e49\u0e27 \u0e15\u0e31\u0e49\u0e07\u0e41\u0e15\u0e48\u0e40\u0e27\u0e2d\u0e23\u0e4c\u0e0a\u0e31\u0e48\u0e19\u0e19\u0e35\u0e49\u0e44\u0e1b \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e22\u0e49\u0e32\u0e22\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e1b\u0e40\u0e01\u0e47\u0e1a\u0e44\u0e27\u0e49\u0e43\u0e19 Cloud \u0e44\u0e14\u0e49\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e43\u0e2b\u0e49\u0e44\u0e21\u0e48\u0e40\u0e1b\u0e25\u0e37\u0e2d\u0e07\u0e1e\u0e37\u0e49\u0e19\u0e17\u0e35\u0e48\u0e40\u0e01\u0e47\u0e1a\u0e43\u0e19\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07 \u0e41\u0e25\u0e30\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e22\u0e49\u0e32\u0e22\u0e44\u0e1b\u0e08\u0e30\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e2d\u0e48\u0e32\u0e19\u0e43\u0e2b\u0e21\u0e48\u0e44\u0e14\u0e49\u0e17\u0e38\u0e01\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e1c\u0e48\u0e32\u0e19\u0e40\u0e21\u0e19\u0e39 \"My Cloud\" (\u0e22\u0e01\u0e40\u0e27\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d Sample \u0e0b\u0e36\u0e48\u0e07\u0e08\u0e30\u0e16\u0e39\u0e01\u0e25\u0e1a\u0e17\u0e34\u0e49\u0e07\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e40\u0e25\u0e37\u0e2d\u0e01 Move to Cloud)",
					"Move to Shelf", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The first argument follows the button labels: 1 for "Move to Shelf",
							// 2 for "Move to Cloud".
							moveBooks(1, needToAddList);
						}
					}, null, null, "Move to Cloud", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							moveBooks(2, needToAddList);
						}
					});
			hasShownUpdate = true;
		}
		// bookIdMap must already be non-null here, or isEmpty throws.
		if(!bookIdMap.isEmpty()) {
			processDownloadQueue();
		}
		new StringBuilder("loadBookMapFromDB Finish on Thread Name = ").append(Thread.currentThread().getName());
		GlobalVariables.logDebug();
	}

	public final boolean getShowShelf() {
		return showShelf;
	}

	public final boolean getArchiveMode() {
		return archiveMode;
	}

	/**
	 * This reports the bookOpened flag.
	 */
	public final boolean getCloudMode() {
		return bookOpened;
	}

}
