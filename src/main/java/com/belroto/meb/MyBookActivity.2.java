package com.belroto.meb;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat21;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.twmacinta.util.MD5;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.FileDownloadTask;
import unnamed.StructMeb;

public class MyBookActivity extends ASKActivity implements
		AbsListView.OnScrollListener {

	public static TextView statusText;
	final static String apiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

	public final static String[] shelfDeleteOptions = { "shelf", "delete" };
	public final static String[] archiveDeleteOptions = { "archive", "delete" };
	public final static String[] shelfArchiveDeleteOptions = { "shelf",
			"archive", "delete" };
	public final static String[] shelfCloudOptions = { "shelf", "cloud" };
	public final static String[] cloudOptions = { "cloud" };
	public static final String[] menuLabels;
	public static final int[] menuIcons;
	public static final int[] bookTypes;
	public static boolean activityStarted;
	protected static int badThumbnailCount;
	private static int activeDownloadCount;
	public static boolean dualListEnabled;

	public LinearLayout bottomBar;
	public ImageView bannerLogo;
	public RelativeLayout loadingLayout;
	public int columnCount;
	protected boolean isSyncing;
	public SortedMap<String, Integer> bookIdMap;
	protected SortedMap<String, Integer> sort;
	public Typeface typeface;

	private TreeMap<String, ItemInfo> downloadQueue;

	public LinearLayout topBar;
	public LinearLayout bottomBar2;
	private RelativeLayout headerContainer;
	private ImageView bannerOverlay;
	private ImageView bannerImage;
	private ImageView shelfImage;
	private HashMap<String, ArrayList<String>> errorDownloadPacks;
	private HashMap<String, Integer> cachedCounts;
	public ArrayList<Book2> bookList, cloudBooks, cloudBooks2, allBooks;
	public SharedPreferences preferences;
	public GridView bookGrid;
	public boolean isListMode = false;
	public boolean autoRefresh = false;
	public boolean showShelf = true;
	public int lastFirstVisible;
	protected int visibleRowCount;
	protected String filterKeyword;
	public boolean isEditMode;
	protected boolean isRefreshing;
	public HashMap<Integer,Integer> bookIdToPos;
	public int selectedIndex;
	public float density;

	final class IdLabel {
		int index;
		String label;

		IdLabel(int index, String label) {
			this.index = index;
			this.label = label;
		}
	}

	/**
	 * One queued download: the book id used to pick it first, plus the title, author and path
	 * handed to FileDownloadTask.
	 */
	final class ItemInfo {
		int bookId = 0;
		String title;
		String author;
		String coverPath;

		public ItemInfo(int bookId, String Title, String Author, String path) {
			this.bookId = bookId;
			this.title = Title;
			this.author = Author;
			this.coverPath = path;
		}
	}

	/**
	 * Starts at most one queued download per call. Does nothing when the queue is missing or
	 * empty.
	 */
	private void startNextDownload() {
		if (downloadQueue == null || downloadQueue.isEmpty())
			return;
		// Prefer the queued item of the currently shown book
		String selectedKey = null;
		// Keys are titles in TreeMap order, so only the first matching title is taken. The
		// fallback below is the alphabetically first title.
		for (String key : downloadQueue.keySet()) {
			if (downloadQueue.get(key).bookId == GlobalVariables.bookDetail.cachedScreenSize) {
				selectedKey = key;
				break;
			}
		}

		// While 30 or more downloads are counted as running, nothing is dequeued, so the item
		// stays queued for a later call. The count is static and shared by every instance.
		if (activeDownloadCount >= 30)
			return;

		if (selectedKey == null) {
			selectedKey = downloadQueue.firstKey();
		}
		if(selectedKey != null){
			if(downloadQueue.get(selectedKey) != null){
				ItemInfo item = downloadQueue.get(selectedKey);
				downloadQueue.remove(selectedKey);
				// The item is already out of the queue, so it is not picked again; the running
				// count rises before the task starts.
				activeDownloadCount++;
				FileDownloadTask task = new FileDownloadTask(item.title,item.author,this);
				// From API 11, plain execute runs tasks one at a time, so the thread pool is named
				// explicitly to let downloads run in parallel.
				if (Build.VERSION.SDK_INT >= 11) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { item.coverPath });
				} else {
					task.execute(item.coverPath);
				}
			}
		}
	}

	private void applySavedTheme() {
		if (GlobalVariables.userProfile == null) {
			GlobalVariables.loadUserProfile(this);
		}
		SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
		String sql = "SELECT * FROM users WHERE user_name = ?;";

		Cursor cursor = db.rawQuery(sql, new String[] { GlobalVariables.userProfile.getUserName() });
		int selectedThemeId = 0, defaultThemeId = 0;
		if (cursor.moveToFirst()) {
			int colIndex;
			colIndex = cursor.getColumnIndex("selected_theme_id");
			selectedThemeId = cursor.getInt(colIndex);
			colIndex = cursor.getColumnIndex("default_theme_id");
			defaultThemeId = cursor.getInt(colIndex);
		}
		cursor.close();
		db.close();

		new StringBuilder("Theme user selected = ").append(selectedThemeId).append(" Default theme_id = ").append(defaultThemeId);
		GlobalVariables.logInfo();
		// With no matching user row, both ids stay 0. A selected id of 0 falls back to the default
		// theme id.
		if (selectedThemeId == 0) {
			applyTheme(defaultThemeId);
		} else {

			applyTheme(selectedThemeId);
		}
	}

	private void applyThemeColors(){
		// Full theming applies only to vendors ASK, CUB and BS7 on devices that are not e-ink
		// readers. NIP only sets the theme and tab colors. Every other vendor gets a fixed color
		// with no view changes.
		if (("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode)||"BS7".equals(AppConfig.vendorCode)) && (!
				AppConfig.isEinkReader)) {
			if("ASK".equals(AppConfig.appCode)){
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.outHeight = (int)(70 * density);
				bannerImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.shelfbanner2, opts));
				bannerImage.setScaleType(ScaleType.FIT_CENTER);
				headerContainer.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
				headerContainer.getLayoutParams().height = (int) (70 * density);
				bannerOverlay.setImageBitmap(null);
				GlobalVariables.mainTabActivity.tabContentView.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
				// themeColor is reassigned from the resource further down. Only the stored
				// preference keeps this literal value.
				GlobalVariables.themeColor="#b1cb35" ;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("current_main_color", GlobalVariables.themeColor);
				editor.commit();
			} else {
				if ("VBK".equals(AppConfig.appCode)||"BRP".equals(AppConfig.appCode)||
						"SIC".equals(AppConfig.appCode)
						) {
					bannerImage.setScaleType(ScaleType.FIT_XY);
					bannerImage.setAdjustViewBounds(true);
					if(GlobalVariables.isTablet(this)){
						bannerImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.shelfbanner2));
					}else {
						bannerImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.shelfbanner));
					}
					headerContainer.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
					bannerImage.getLayoutParams().height = (int)(70 * density);
					headerContainer.getLayoutParams().height = (int) (48 * density);
					bannerOverlay.setImageBitmap(null);
					GlobalVariables.mainTabActivity.tabContentView.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
				}else if ("CUB".equals(AppConfig.appCode)) {
					bannerImage.setScaleType(ScaleType.CENTER_CROP);
					GlobalVariables.mainTabActivity.tabContentView.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
				} else {
					if("bkh".equals("nwe") || "dmr".equals("nwe") || "ppm".equals("nwe") || "amc".equals("nwe") || "onelibrary".equals("nwe")){

					}
					bannerImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.shelfbanner));
					bannerImage.setScaleType(ScaleType.CENTER_CROP);
					headerContainer.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
					bannerImage.getLayoutParams().height = (int)(70 * density);

					headerContainer.getLayoutParams().height = (int) (70 * density);
					bannerOverlay.setImageBitmap(null);
					GlobalVariables.mainTabActivity.tabContentView.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
				}

				// The shelf overlay is hidden for every app code except ASK, though its image is
				// still set below.
				shelfImage.setVisibility(View.GONE);
			}

			// Color 0 is fully transparent, so the themed background of tabContentView shows
			// through.
			GlobalVariables.mainTabActivity.findViewById(android.R.id.tabcontent).setBackgroundColor(0);
			shelfImage.setImageResource(R.drawable.shelf_overlay_img);

			GlobalVariables.mainTabActivity.setTabColor(getString(R.color.app_theme_main_color));
			bottomBar2.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
			GlobalVariables.themeColor = getString(R.color.app_theme_main_color);
			topBar.setBackgroundColor(getResources()
					.getColor(R.color.app_theme_main_color));
			bottomBar.setBackgroundColor(getResources()
					.getColor(R.color.app_theme_main_color));
		}else if ("NIP".equals(AppConfig.vendorCode)) {
			GlobalVariables.themeColor = getString(R.color.app_theme_main_color);
			GlobalVariables.mainTabActivity.setTabColor(GlobalVariables.themeColor);
		}else {
			GlobalVariables.themeColor = "#5A1182";
		}
	}

	private void clearCaches() {
		// Either map may be unset, so only the existing ones are cleared.
		if (errorDownloadPacks != null)
			errorDownloadPacks.clear();
		if (cachedCounts != null)
			cachedCounts.clear();
	}

	private void showConnectionError() {
		dismissLoadingDialog();
		// No dialog is shown while paused. Both OK and cancelling with back lead to logout3, so
		// the dialog cannot be dismissed without logging out.
		if(!isPaused){
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Connection Error");
			dialogBuilder.setIcon(R.drawable.ic_meb);
			dialogBuilder
					.setMessage("User's connection lost,please login again.\n\n \u0e01\u0e32\u0e23\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e02\u0e31\u0e14\u0e02\u0e49\u0e2d\u0e07 \u0e01\u0e23\u0e38\u0e13\u0e32 login \u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
			dialogBuilder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logout3();
						}
					});
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					logout3();
				}
			});
			dialogBuilder.show();
		}

	}

	/**
	 * Scans in the map's key order and returns the first key whose value equals value, or null
	 * when none does. value must not be null.
	 */
	public static <T, E> T findKeyByValue(SortedMap<T, E> map, E value) {
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	// MD5 hex of the user name, app code, the given values and the API secret
	private static String buildRequestHash(int id, String value, int secondId) {
		// Fields are joined in this fixed order with no separators. Any change in order or
		// formatting yields a different hash.
		String source = GlobalVariables.userProfile.getUserName() + AppConfig.appCode + id + value + secondId
				+ AppConfig.apiSecret;
		MD5 md5 = new MD5();
		try {
			// An encoding failure is only printed. The hex of whatever was hashed is still
			// returned.
			md5.Update(source, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return md5.asHex();
	}

	private void openBook(final int bookId, Book2 book, final boolean isDownloadConfirmed) {

		boolean openSuccess = true;
		String fileType =book.getActiveFileType();
		// The value is divided by 1024 twice and truncated, so 31,457,280 gives 30 and 31,457,279
		// gives 29. The 30 threshold below compares against this whole number.
		int bookSize= (int)((book.getLastPage()  / 1024.0) / 1024.0);
		if(book.opened){
			bookSize= (int)((book.getCurrentPage() / 1024.0) / 1024.0);
		}
		new StringBuilder("fileType:").append(fileType).append(", using book_filesize:").append(bookSize)
				.append(":: book_filesize:").append(book.getLastPage()).append(", sample_filesize:")
				.append(book.getCurrentPage());
		GlobalVariables.logDebug();

		boolean hasStruct=book.hasStruct;
		boolean mustDownload =false;
		// A book marked downloaded but with no files is fetched again.
		if(book.downloaded&&book.fileCount<=0){
			mustDownload = true;
		}
		boolean hasToc = book.hasToc;
		String path = book.getActiveFilePath();
		// The literal string "null" counts as no path, alongside null and empty.
		boolean canDownload=path==null||"".equals(path)||"null".equals(path);
		File folder= new File(AppConfig.storageDir
				+ GlobalVariables.userProfile.getUserName() + File.separator
				+ String.valueOf(bookId));

		boolean folderExist = folder.isDirectory();

		// Any of these means the book must come from the network first: it is downloaded with no
		// files, it has no local folder, or it has no usable file path.
		boolean lacksData = mustDownload||!folderExist
				|| canDownload;

		if (lacksData) {
			if (!checkInternetConnection()) {
				// In e-ink mode this waits for a connection and then retries through the
				// two-argument openBook. This call ends without an alert.
				if(AppConfig.isEinkMode){
					showConnectingInternetDialog(new Runnable() {
						public void run() {
							try {
								openBook(bookId, isDownloadConfirmed);
							} catch (IOException e) {

								e.printStackTrace();
							}
						}
					});
					return;
				}

				if ("NIP".equals(AppConfig.vendorCode)){
					showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
				}else {
					showAlertMessage("No internet connection. Cannot download this book");
				}
				openSuccess = false;
			} else {
				// Only an unconfirmed open of a book of 30 or more, on a mobile connection, by a
				// non-member stops here. The dialog's list handler takes over, and this call
				// returns without opening.
				if (!isDownloadConfirmed && bookSize >= 30) {
					if (isConnectedMobile()) {
						// The profile is loaded on demand so memberFlag can be read. Only
						// memberFlag 1 counts as a logged-in member.
						if (GlobalVariables.userProfile == null) {
							GlobalVariables.loadUserProfile(this);
						}
						boolean isMemberLoggedIn = GlobalVariables.userProfile.memberFlag==1;
						if (!isMemberLoggedIn) {
							GlobalVariables.logInfo();
							final Dialog dialog2 = new Dialog(this.getParent());
							LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listviewdialoglayout, null, false);
							final TextView dialogText = (TextView) layout.findViewById(R.id.listviewDialogTextView);
							ListView dialogList = (ListView) layout.findViewById(R.id.listviewDialogListView);

							final String[] dialogItemStrings = { ActivityCompat21.a.b(R.string.dialog_mobile_netwotk_warning_no_remind),
									ActivityCompat21.a.b(R.string.dialog_mobile_netwotk_warning_continue),
									ActivityCompat21.a.b(R.string.dialog_cancel) };
							dialogList.setAdapter(new PopupDialogAdapter(this, dialogItemStrings));
							if (Build.VERSION.SDK_INT > 8) {
								dialogList.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
							}
							dialogList.setCacheColorHint(Color.TRANSPARENT);
							dialogList.setOnItemClickListener(new MyBookActivity$27(this, dialog2, bookId));
							dialogText.setText("This book's file size is over 30 MB and device is using mobile network. \n Do you want to continue download this book via mobile network?");
							dialog2.setTitle("Warning");
							if (GlobalVariables.isTablet(this))
								dialogText.setTextSize(30);
							dialog2.setContentView(layout);
							dialog2.show();
							return;
						}
					}

				}
			}
		}
		if (AppConfig.hasNoEink && hasStruct) {
			String filePath = AppConfig.storageDir
					+ GlobalVariables.userProfile.getUserName() + File.separator + book.bookId
					+ "/";
			new StringBuilder("before open book ----- bookFolderPath: ").append(filePath);
			GlobalVariables.logError();
			if (book.hasStruct) {
				File checkStruct = new File(filePath +
						"structmeb.structmeb");

				if (!checkStruct.exists() ) {
					showLoadingDialog("Loading", "Please wait...", true, false);
					String structString = StructMeb.downloadStruct(this, book.bookId);
					GlobalVariables.logDebug();

					dismissLoadingDialog();
					new StringBuilder("before open book ----- structStr: ").append(structString);
					GlobalVariables.logError();
					// A failed struct download only shows an alert. openSuccess stays true, so the
					// book still opens.
					if (structString == null) {
						showAlertMessage("Cannot download media file");
					} else {
						String filename = (filePath +
								"structmeb.structmeb");
						StringBuilder writer = new StringBuilder(structString);
						GlobalVariables.writeStringToFile(writer, filename);
					}
				}
			}
		} else if ((!AppConfig.hasNoEink || !hasStruct) && (hasStruct || (fileType!=null&&
				(!fileType.contentEquals("meb")) &&
				(!fileType.contentEquals("mpub")) &&
				(!fileType.contentEquals("null")) && !"".equals(fileType) ))) {

			if ("NIP".equals(AppConfig.vendorCode)){

			}else if ("CUB".equals(AppConfig.vendorCode)){

			}else if ("ASK".equals(AppConfig.vendorCode)){

			}else {
				showAlertMessage("This book is currently not support in android. Cannot open book \n\n \u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e1a\u0e19 android");
				openSuccess = false;
			}
		}

		if (openSuccess) {
			refreshViewState(true);
			releaseWorkingState();
			// Removes .txt files from the book folder before the viewer starts.
			GlobalVariables.deleteFilesByExtension(folder, ".txt", false);

			Intent i = null;
			if (fileType.contentEquals("mpub")) {
				GlobalVariables.logTrace();
				i = new Intent(getApplicationContext(), ASKEpubViewerActivity.class);
				i.putExtra("bookId", bookId);

			} else {
				GlobalVariables.logTrace();
				boolean success = false;

				if (ASKPdfViewerActivity.class == ASKPdfViewerActivity.class) {
					// The PDF viewer is used only when libmupdf.so exists in the app's native
					// library directory. Without it the user is offered a reinstall, and the
					// method returns before any activity starts.
					String libPath = getApplicationInfo().nativeLibraryDir + "/libmupdf.so";
					new StringBuilder("check native library exist - ").append(libPath).append(" packagename = ")
							.append(getPackageName());
					GlobalVariables.logVerbose();
					File checkLib = new File(libPath);
					if (!checkLib.exists()) {
						new StringBuilder("Native library not found at ").append(libPath);
						GlobalVariables.logWarning();
						success = false;
					} else {
						success = true;
					}
				}
				if (success) {
					i = new Intent(getApplicationContext(), ASKPdfViewerActivity.class);
				} else {

					AlertDialog.Builder b = new AlertDialog.Builder(this);

					b.setIcon(R.drawable.ic_meb);
					b.setNegativeButton("No, Thanks", new MyBookActivity$30(this));
					b.setPositiveButton("Go to PLAY STORE!", new MyBookActivity$31(this));
					b.setOnCancelListener(new MyBookActivity$28(this));
					b.setTitle("Oops!");
					b.setMessage("   Something is broken! (Don't worry), please uninstall and re-install \"MEB\" from the playstore.\n(Click 'YES' to go to Play Store for re-installation.)\n\n   \u0e40\u0e01\u0e34\u0e14\u0e04\u0e27\u0e32\u0e21\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14\u0e43\u0e19\u0e01\u0e32\u0e23\u0e2d\u0e31\u0e1e\u0e40\u0e14\u0e17\u0e42\u0e1b\u0e23\u0e41\u0e01\u0e23\u0e21 (\u0e42\u0e1b\u0e23\u0e14\u0e2d\u0e22\u0e48\u0e32\u0e01\u0e31\u0e07\u0e27\u0e25), \u0e01\u0e23\u0e38\u0e13\u0e32\u0e16\u0e2d\u0e19\u0e01\u0e32\u0e23\u0e15\u0e34\u0e14\u0e15\u0e31\u0e49\u0e07\u0e42\u0e1b\u0e23\u0e41\u0e01\u0e23\u0e21 \u0e41\u0e25\u0e30\u0e15\u0e34\u0e14\u0e15\u0e31\u0e49\u0e07\u0e42\u0e1b\u0e23\u0e41\u0e01\u0e23\u0e21\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07\n(\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e44\u0e1b\u0e22\u0e31\u0e07 Play Store \u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e15\u0e34\u0e14\u0e15\u0e31\u0e49\u0e07\u0e42\u0e1b\u0e23\u0e41\u0e01\u0e23\u0e21\u0e43\u0e2b\u0e21\u0e48?)");
					b.show();

					return;
				}

				i.putExtra("bookId", bookId);
				i.putExtra("hasStruct", hasStruct);
				i.putExtra("hasToc", hasToc);

			}

			// These extras are added to both the EPUB and the PDF intent.
			i.putExtra("allowCaptureCode", book.encryptedId);
			i.putExtra("valid_through_date", book.pin);

			// The static flag stops a second viewer from launching while one is already marked
			// started. showShelf is set either way.
			if (!activityStarted) {
				activityStarted = true;
				startActivityForResult(i, 0);
			}
			showShelf = true;
		}
	}

	/**
	 * Creates the queue on first use.
	 */
	private void enqueueDownload(ItemInfo item) {
		if (downloadQueue == null)
			downloadQueue = new TreeMap<String, ItemInfo>();

		// Keyed by title, so a second item with the same title replaces the queued one.
		downloadQueue
				.put(item.title,item);
	}

}
