package com.belroto.meb;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.belroto.meb.facebook.FacebookManager;
import com.facebook.UiLifecycleHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.BookGridAdapter;
import unnamed.BookListAdapter;
import unnamed.Controller;
import unnamed.ServerCheckTask;

/**
 * Shelf screen that shows the user's books as a list or a grid and handles sync, sorting, sharing
 * and re-download of a selected book.
 */
public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener {

    public static final int[] bookTypes;
    public static final int[] menuIcons;
    public static boolean activityStarted;
    public static int currentCollectionId;
    private static String[] sortByLabelsThai;
    /**
     * fetchOpenBookUrl sends the user token to this HTTPS endpoint.
     */
    static final String secureApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
    static final String apiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
    public static final String[] menuOptions;
    public static final String[] menuLabels;
    /**
     * Each array is a set of action keys offered together for a book.
     */
    public static final String[] cloudOptions = new String[]{"cloud"};
    public static final String[] shelfCloudOptions = new String[]{"shelf", "cloud"};
    public static final String[] shelfDeleteOptions = new String[]{"shelf", "delete"};
    public static final String[] archiveDeleteOptions = new String[]{"archive", "delete"};
    public static final String[] shelfArchiveDeleteOptions = new String[]{"shelf", "archive", "delete"};
    protected int shelfFilter;
    protected String filterKeyword;
    public ListView bookListView;
    public GridView bookGrid;
    public boolean isListMode = false;
    protected TextView collectionTitleView;
    public Book2 selectedBook;
    public ImageButton sortButton;
    public EditText searchField;
    public boolean isEditMode;
    public Dialog loadingDialog;
    public int selectedIndex;
    public Spinner sortSpinner;
    public LinearLayout topBar;
    public LinearLayout bottomBar2;
    public LinearLayout bottomBar;
    public static TextView statusText2;
    protected boolean isSyncing;
    public HashMap<Integer, Integer> bookIdMap2;
    public int columnCount;
    public float density;
    public float textScale;
    private float textScale2;
    public Typeface typeface;
    public ArrayList<Book2> allBooks;
    public ArrayList<Integer> selectedIds;
    public String sortOrder;
    public boolean autoRefresh = false;
    public SharedPreferences preferences;
    public TextView emptyText;
    public ArrayList<Book2> bookList;
    public ArrayList<Book2> cloudBooks;
    public ArrayList<Book2> cloudBooks2;
    private BookListAdapter listAdapter;
    private BookGridAdapter gridAdapter;
    public UiLifecycleHelper facebookHelper;

    final class ItemInfo {

        int bookId = 0;
        String title;
        String author;
        String coverPath;

        public ItemInfo(int bookId, String title, String author, String coverPath) {
            this.bookId = bookId;
            this.title = title;
            this.author = author;
            this.coverPath = coverPath;
        }
    };

    final class IdLabel {

        int id;
        String label;

        IdLabel(int id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    private TreeMap<Integer, String> thumbnailPaths;
    protected ArrayList<String> badThumbnailIds;

    /**
     * Sets the edit button's label and size for the vendor, then always leaves edit mode: top bar
     * shown, bottom edit bar hidden, adapters refreshed.
     */
    public final void refreshViewState(boolean arrangeUi) {

        String v = AppConfig.vendorCode;
        // Vendor "ABC" with a verification status of zero or below gets a verification prompt
        // instead of Edit. The width is 80 dp in pixels, so density 2.0 gives 160 px.
        if ("ABC".equals(v) && GlobalVariables.userProfile.verificationStatus <= 0) {
            GlobalVariables.mainTabActivity.editButton.setText("Student Verification");
            int textSize = 9;
            if (GlobalVariables.isTablet(this)) {
                textSize = 16;
            }
            GlobalVariables.mainTabActivity.editButton.getLayoutParams().width = (int) (80.0f * this.density);
            GlobalVariables.mainTabActivity.editButton.setTextSize(textSize);
        } else {
            if ("NIP".equals(v)) {
                // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so this size is in dp. The other branches
                // use setTextSize(float), which is in sp. With textScale2 0.5 this gives 15 dp.
                GlobalVariables.mainTabActivity.editButton.setTextSize(1, 30.0f * this.textScale2);
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    GlobalVariables.mainTabActivity.editButton.setText("\u0e40\u0e25\u0e37\u0e2d\u0e01");
                } else {
                    GlobalVariables.mainTabActivity.editButton.setText("Edit");
                }
            } else {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    GlobalVariables.mainTabActivity.editButton.setText("\u0e40\u0e25\u0e37\u0e2d\u0e01");
                } else {
                    GlobalVariables.mainTabActivity.editButton.setText("Edit");
                }
                GlobalVariables.mainTabActivity.secondaryView.setVisibility(View.VISIBLE);
                GlobalVariables.isTablet(this);
                GlobalVariables.mainTabActivity.editButton.setTextSize(38.0f * this.textScale2);
            }
        }


        topBar.setVisibility(View.VISIBLE);
        bottomBar2.setVisibility(View.GONE);
        isEditMode = false;
        refreshAdapters(false);
        bookListView.refreshDrawableState();
    }

    /**
     * Keeps books whose search key exactly matches filterKeyword (case-sensitive). Returns a new
     * list and leaves the input unchanged.
     */
    public final ArrayList<Book2> filterByCollection(ArrayList<Book2> bookList) {
        ArrayList<Book2> queriedList = new ArrayList<Book2>();
        for (Book2 b : bookList) {
            if (b.getSearchKey().equals(this.filterKeyword)) {
                queriedList.add(b);
            }
        }
        return queriedList;
    }

    public final void updateCollectionTitle() {
        new StringBuilder("check GlobalVariables.currentCollectionTitle = ").append(GlobalVariables.defaultShelfName);
        GlobalVariables.stubHookI();
        // Only the two built-in shelf names are switched to the current language; a custom shelf
        // name is kept as it is.
        if ("My Shelf".equals(GlobalVariables.defaultShelfName) || "\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d".equals(GlobalVariables.defaultShelfName)) {
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                GlobalVariables.defaultShelfName = "\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d";
            } else {
                GlobalVariables.defaultShelfName = "My Shelf";
            }
        }

        // shelfFilter 0 to 3 picks the suffix; any other value leaves the previous title text.
        // With a keyword filter, the keyword is shown in parentheses instead.
        if (GlobalVariables.getEffectiveLanguageMode() == 0 && this.filterKeyword == null) {
            if (this.shelfFilter == 0) {
                this.collectionTitleView.setText(GlobalVariables.defaultShelfName);
            } else if (this.shelfFilter == 1) {
                this.collectionTitleView.setText(GlobalVariables.defaultShelfName + " (\u0e40\u0e09\u0e1e\u0e32\u0e30\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d)");
            } else if (this.shelfFilter == 2) {
                this.collectionTitleView.setText(GlobalVariables.defaultShelfName + " (\u0e40\u0e09\u0e1e\u0e32\u0e30\u0e19\u0e34\u0e15\u0e22\u0e2a\u0e32\u0e23)");
            } else if (this.shelfFilter == 3) {
                this.collectionTitleView.setText(GlobalVariables.defaultShelfName + " (\u0e40\u0e09\u0e1e\u0e32\u0e30\u0e15\u0e31\u0e27\u0e2d\u0e22\u0e48\u0e32\u0e07)");
            }
        } else if (GlobalVariables.getEffectiveLanguageMode() == 1 && this.filterKeyword == null) {
            if (this.shelfFilter == 0) {
                this.collectionTitleView.setText(GlobalVariables.defaultShelfName);
            } else if (this.shelfFilter == 1) {
                this.collectionTitleView.setText(GlobalVariables.defaultShelfName + " (Only Books)");
            } else if (this.shelfFilter == 2) {
                this.collectionTitleView.setText(GlobalVariables.defaultShelfName + " (Only Magazines)");
            } else if (this.shelfFilter == 3) {
                this.collectionTitleView.setText(GlobalVariables.defaultShelfName + " (Only Sample)");
            }
        } else {
            this.collectionTitleView.setText(GlobalVariables.defaultShelfName + " (" + this.filterKeyword + ")");
        }

        // The title is hidden for the unfiltered shelf of collection 0. A disabled banner hides it
        // in every case, and that check runs last so it overrides the others.
        if (this.shelfFilter == 0 && currentCollectionId == 0 && !"one".equals("nwe")) {
            this.collectionTitleView.setVisibility(View.GONE);
        } else if (!(this.shelfFilter == 0 && currentCollectionId == 0)) {
            this.collectionTitleView.setVisibility(View.VISIBLE);
        }
        if (!AppConfig.enableBanner) {
            this.collectionTitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes the downloaded files of the book numbered selectedIndex off the main thread. Then,
     * on the main thread, it resets that book and asks for its thumbnail again. alterIndex is
     * passed on to setAlterSelected.
     */
    public final void redownloadBook(final int alterIndex) {

        LogD("MyBookActivity", "re-download book");

        // The profile must be loaded first because the directory path uses the user name.
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.loadUserProfile((Context) this);
        }

        final MyBookActivity activity = this;
        // No separator is added after storageDir, so it must end with one. Example: "/sdcard/meb/"
        // + "u1" + "/" + 42 gives "/sdcard/meb/u1/42".
        final File bookDir = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + this.selectedIndex);

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                // A missing directory is not an error; the alert is shown only when an existing
                // directory could not be deleted.
                if (bookDir.isDirectory() && !GlobalVariables.deleteDirectoryRecursive(bookDir)) {
                    GlobalVariables.showFileMissingAlert(activity);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object x) {
                // The book is looked up in this order: selectedBook, then bookMap by getBookIndex,
                // then a scan of allBooks by selectedIndex. In the scan, the last match wins.
                Book2 book = activity.selectedBook;
                if (book == null && GlobalVariables.bookMap.containsKey(activity.getBookIndex())) {
                    book = GlobalVariables.bookMap.get(activity.getBookIndex());
                }
                if (book == null) {
                    for (Book2 target : activity.allBooks) {
                        if (activity.selectedIndex == target.bookId) {
                            book = target;
                        }
                    }
                }

                if (book != null) {
                    if (activity.selectedIds != null) {
                        for (int bx = 0; bx < activity.selectedIds.size(); bx++) {
                            if (activity.selectedIds.get(bx).intValue() == book.bookId) {
                                activity.selectedIds.remove(bx);
                            }
                        }
                    }
                    // The book state is reset before setAlterSelected and the thumbnail request,
                    // so they see a clean book with a recounted file set.
                    book.dirty = false;
                    MyBookActivity.deleteThumbnail(book);
                    book.countFiles();
                    activity.setAlterSelected(book, alterIndex);
                    boolean downloadThumbnail = activity.requestMissingThumbnail(book, false);
                    new StringBuilder("redownloadBook check thumbnail ").append(downloadThumbnail == false);
                    GlobalVariables.stubHookI();
                    new StringBuilder("redownloadBook check thumbnail ").append(book.thumbnailPath == null);
                    GlobalVariables.stubHookK();
                    new StringBuilder("redownloadBook check thumbnail ").append(activity.thumbnailPaths == null);
                    GlobalVariables.stubHookL();
                    if (activity.thumbnailPaths != null) {
                        if (activity.thumbnailPaths.containsKey(book.bookId)) {
                            new StringBuilder("redownloadBook check thumbnail ").append(activity.thumbnailPaths.get(book.bookId));
                            GlobalVariables.stubHookJ();
                        }
                    }
                    // The thumbnail is fetched again when requestMissingThumbnail returned false,
                    // or when no thumbnail path is known for the book.
                    if (!downloadThumbnail || book.thumbnailPath == null
                            && (activity.thumbnailPaths == null || !activity.thumbnailPaths.containsKey(book.bookId))) {
                        GlobalVariables.stubHookI();
                        if (activity.badThumbnailIds != null) {
                            // badThumbnailIds holds ids as decimal strings, so the id is converted
                            // to a String. Passing an Integer here would never match.
                            if (activity.badThumbnailIds.contains(new StringBuilder().append(book.bookId).toString())) {
                                activity.badThumbnailIds.remove(new StringBuilder().append(book.bookId).toString());
                            }
                        }
                        ArrayList<Integer> dm = new ArrayList<Integer>();
                        dm.add(Integer.valueOf(book.bookId));
                        activity.fetchThumbnailPaths(dm);
                    }
                    activity.notifyBookAdapters();
                    activity.checkDownloadThumbnail();
                    activity.refreshBookAt(activity.getBookIndex());
                }
            }

        }.execute();
    }

    /**
     * With login disabled, the book is shared by id. With login enabled, a link is shared, e.g.
     * bookDetailUrlPrefix + "123". Without a connection, only an alert is shown.
     */
    public final void shareBook(Book2 book) {
        Controller con = Controller.getInstance();
        con.state.setActive(true);
        if (FacebookManager.checkInternetConnection(this) && !AppConfig.enableLogin) {
            new StringBuilder("sharebook_bookid = ").append(book.bookId);
            GlobalVariables.stubHookN();
            FacebookManager.shareBookOnFacebook(this, book.bookId, 0, this.facebookHelper);
        } else if (FacebookManager.checkInternetConnection(this) && AppConfig.enableLogin) {
            FacebookManager.shareLinkOnFacebook(this, AppConfig.bookDetailUrlPrefix + book.bookId, book.getTitle(), book.bookId, this.facebookHelper);
        } else {
            showAlertMessage("No internet connection. Cannot connect to Facebook");
        }
    }

    /**
     * Returns at once while isSyncing is set. Offline: local themes are loaded and the shelf is
     * redrawn, and an alert appears only when the sync was forced. Forced and online: the server
     * is checked first. Otherwise: isMyBookValid decides whether to sync.
     */
    public void syncMyBooks(final boolean forceCheckServer) {
        if (this.isSyncing) {
            GlobalVariables.stubHookI();
            return;
        }
        new StringBuilder("syncMyBooks called forceSync ").append(forceCheckServer);
        GlobalVariables.stubHookI();
        final MyBookActivity activity = this;
        if (!checkInternetConnection()) {
            GlobalVariables.stubHookI();
            loadThemesFromDb();
            if (forceCheckServer) {
                if (AppConfig.isEinkMode) {
                    // In e-ink mode the user can retry; the retry calls this method again as a
                    // forced sync.
                    showConnectingInternetDialog(new Runnable() {
                        @Override
                        public final void run() {
                            activity.syncMyBooks(true);
                        }
                    });
                } else if ("NIP".equals(AppConfig.vendorCode)) {
                    showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                } else {
                    showAlertMessage("No internet connection detected. My Shelf could not be synced.");
                }
            }
            drawBooks(false);
        } else if (forceCheckServer) {
            new ServerCheckTask() {
                @Override
                protected final void onServerValid() {
                    if (GlobalVariables.userProfile == null) {
                        GlobalVariables.loadUserProfile((Context) activity);
                    }
                    // syncVersion is reset to 0 before syncBooks on every forced sync.
                    GlobalVariables.userProfile.syncVersion = 0;
                    activity.loadThemesFromDb();
                    activity.syncBooks();
                }

                @Override
                protected final void dispatchResult(Boolean valid) {
                    // The dialog is dismissed before the superclass runs the valid or invalid
                    // callback.
                    activity.dismissLoadingDialog();
                    super.dispatchResult(valid);
                }

                @Override
                protected final void onServerInvalid() {
                    activity.showAlertMessage("Cannot connect to server. My Shelf could not be synced.");
                    activity.loadThemesFromDb();
                    activity.drawBooks(false);
                }

                @Override
                protected final void onPostExecute(Object valid) {
                    dispatchResult((Boolean) valid);
                }

                @Override
                protected final void onPreExecute() {
                    super.onPreExecute();
                    activity.showLoadingDialog("Connecting", "Connecting to Server...");
                }
            }.execute(new String[0]);
        } else {
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    // Returns only the canonical Boolean constants, so the identity check in
                    // onPostExecute is reliable.
                    return activity.isMyBookValid() ? Boolean.TRUE : Boolean.FALSE;
                }

                @Override
                protected void onPostExecute(Object valid) {
                    Boolean valid2 = (Boolean) valid;
                    super.onPostExecute(valid2);
                    GlobalVariables.stubHookJ();
                    activity.dismissLoadingDialog();
                    // If a sync is already running, the connect dialog is replaced by a syncing
                    // dialog.
                    if (activity.isSyncing) {
                        activity.showLoadingDialog("My Shelf", "Syncing books...Please wait.", true, false);
                    }
                    if (Boolean.TRUE == valid2) {
                        activity.loadThemesFromDb();
                        activity.syncBooks();
                        return;
                    }
                    // If no download is in progress, the shelf is reported as not synced;
                    // otherwise it may be reported as up to date. The shelf is redrawn in both
                    // cases.
                    if (!GlobalVariables.isDownloading) {
                        activity.showAlertMessage("Cannot connect to server. My Shelf could not be synced.");
                    } else if (!"amc".equals("nwe") && !"onelibrary".equals("nwe")
                            || GlobalVariables.shelfBooks != null && !GlobalVariables.shelfBooks.isEmpty()
                            || AppConfig.storeType != 2) {
                        activity.showAlertMessage("My Shelf is up to date.");
                    }
                    activity.drawBooks(false);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    activity.showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
                }
            }.execute(new String[0]);
        }
    }

    @Override
    public synchronized void checkDownloadThumbnail() {
        downloadThumbnails();
    }

    /**
     * Returns null when offline; otherwise it returns what the synchronous server call returns.
     */
    public final String fetchOpenBookUrl(Book2 book) {
        if (!checkInternetConnection()) {
            return null;
        }
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.loadUserProfile((Context) this);
        }
        GlobalVariables.stubHookI();
        JSONObject payload = new JSONObject();
        try {
            payload.put("token", GlobalVariables.userProfile.token);
            payload.put("book_id", book.bookId);
            payload.put("app_id", AppConfig.appCode);
            payload.put("app_type_id", AppConfig.storeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return connectToServerSynchronousMethod(secureApiUrl, "MyBook", "userOpenBook", payload, 3000);
    }

    static final class StringPair {

        final String key;
        final String value;

        public StringPair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Builds the sort dialog but does not show it; the caller must call show(). The parent
     * activity is used as the dialog context.
     */
    public void showSortDialog() {
        this.loadingDialog = new Dialog(getParent());
        // Feature 1 is Window.FEATURE_NO_TITLE, and it must be requested before setContentView.
        this.loadingDialog.requestWindowFeature(1);
        LayoutInflater vi = (LayoutInflater) getSystemService("layout_inflater");
        LinearLayout layout = (LinearLayout) vi.inflate(R.layout.listviewdialoglayout, null, false);
        TextView textView = (TextView) layout.findViewById(R.id.listviewDialogTextView);
        ListView listView = (ListView) layout.findViewById(R.id.listviewDialogListView);
        layout.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
        textView.setText("Sort My Shelf by");
        textView.setTypeface(this.typeface);
        // The header is 60 dp high, e.g. 90 px at density 1.5.
        textView.getLayoutParams().height = (int) (60.0f * this.density);
        textView.setTextSize(30.0f * this.textScale);
        // Language mode 0 shows sortByLabelsThai, any other mode shows menuLabels. Both arrays
        // must keep the same order as menuLabels and menuIcons, because a click is resolved by
        // position.
        OrientationRowAdapter orientationRowAdapter = GlobalVariables.getEffectiveLanguageMode() == 0 ? new OrientationRowAdapter(this, sortByLabelsThai) : new OrientationRowAdapter(this, menuLabels);
        listView.setAdapter(orientationRowAdapter);
        final MyBookActivity activity = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                GlobalVariables.setViewMode(position);
                SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
                // The label from menuLabels is stored whatever language was shown, so the saved
                // value does not depend on the display language.
                db.execSQL("UPDATE users SET sort_book_by = ? WHERE user_name = ?;",
                        new Object[]{MyBookActivity.menuLabels[position], GlobalVariables.userProfile.getUserName()});
                db.close();
                activity.sortOrder = MyBookActivity.menuLabels[position];
                GlobalVariables.setViewMode(position);
                activity.drawBooks(false);
                activity.sortButton.setBackgroundResource(MyBookActivity.menuIcons[position]);
                activity.loadingDialog.dismiss();
            }
        });
        this.loadingDialog.setContentView(layout);
    }

    /**
     * Moves the items selected in whichever view is active: the list adapter in list mode,
     * otherwise the grid adapter.
     */
    public void applySortOrder(int position) {
        moveBooks(position, isListMode ? listAdapter.getSelectedItems() : gridAdapter.getSelectedItems());
    }
}
