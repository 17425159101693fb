package com.belroto.meb;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat21;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belroto.meb.eink.EinkAskbookandroidActivity;
import com.facebook.UiLifecycleHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.BookGridAdapter;
import unnamed.BookListAdapter;
import unnamed.BookPack;
import unnamed.CollectionItem;
import unnamed.HttpRequestTask;
import unnamed.StructMeb;
import unnamed.Theme;

public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener {
    /**
     * This is the same endpoint as apiUrl but over HTTPS. checkMyBooksValid posts the user token
     * here.
     */
    static final String secureApiUrl = ("https://" + AppConfig.serverHost + "/private/meb/api/released/index.php");
    static final String apiUrl = ("http://" + AppConfig.serverHost + "/private/meb/api/released/index.php");
    public static final String[] shelfDeleteOptions = new String[]{"shelf", "delete"};
    public static final String[] archiveDeleteOptions = new String[]{"archive", "delete"};
    public static final String[] shelfArchiveDeleteOptions = new String[]{"shelf", "archive", "delete"};
    public static final String[] shelfCloudOptions = new String[]{"shelf", "cloud"};
    public static final String[] cloudOptions = new String[]{"cloud"};
    public static final String[] menuOptions = new String[]{"download", "delete"};
    /**
     * menuLabels, sortByLabelsThai, menuIcons and bookTypes are parallel arrays of five. An index
     * means the same sort key in each, so they must be reordered together.
     */
    public static final String[] menuLabels = new String[]{"Recent Activity", "Title", "Author", "Publisher", "Category"};
    private static String[] sortByLabelsThai = new String[]{"กิจกรรมล่าสุด", "หัวเรื่อง", "นักเขียน", "สำนักพิมพ์", "หมวดหมู่"};
    public static final int[] menuIcons = new int[]{R.drawable.ic_sortby_recent, R.drawable.ic_sortby_title, R.drawable.ic_sortby_author, R.drawable.ic_sortby_publisher, R.drawable.ic_sortby_category};
    public static final int[] bookTypes = new int[]{R.drawable.ic_sortby_recent_black, R.drawable.ic_sortby_title_black, R.drawable.ic_sortby_author_black, R.drawable.ic_sortby_publisher_black, R.drawable.ic_sortby_category_black};
    /**
     * These statics are shared by every instance and keep their values across activity restarts
     * within the process.
     */
    public static int currentCollectionId = 0;
    public static boolean activityStarted = false;
    protected static int badThumbnailCount = 0;
    private static int activeDownloadCount = 0;
    public static boolean dualListEnabled = false;
    public static TextView statusText2;
    public static BaseAdapter activeAdapter = null;
    /**
     * These permissions are requested through the Facebook login.
     */
    private static final List<String> facebookPermissions = Arrays.asList(new String[]{"user_friends", "public_profile", "email"});
    // Keeps only the toggle whose id was checked in the group checked
    private static RadioGroup.OnCheckedChangeListener sortCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(RadioGroup group, int checkedId) {
            // This makes the group behave as single-select even though its children are
            // ToggleButtons. Every child must be a ToggleButton or the cast throws.
            for (int index = 0; index < group.getChildCount(); index++) {
                ToggleButton toggle = (ToggleButton) group.getChildAt(index);
                toggle.setChecked(toggle.getId() == checkedId);
            }
        }
    };
    /**
     * Default of three grid columns.
     */
    private static int columnCount2 = 3;

    static {
        String[] cloudCancelOptions = {"cloud", "cancel"};
    }

    public boolean autoRefresh = false;
    private boolean hasPendingSync = false;
    private boolean hasShownUpdate = false;
    public boolean isListMode = false;
    private boolean collectionChanged = false;
    public boolean bookListChanged = false;
    public boolean showShelf = true;
    private int lastViewStyle = 0;
    public boolean archiveMode = false;
    public boolean bookOpened = false;
    public int lastFirstVisible = 0;
    protected int listOffset = 0;
    protected String filterKeyword = null;
    public boolean isEditMode = false;
    protected boolean isSyncing = false;
    protected boolean isRefreshing;
    public HashMap<Integer, Integer> bookIdToPos = new HashMap<>();
    public HashMap<Integer, Integer> bookIdMap2 = new HashMap<>();
    private boolean wakeLockHeld = false;
    public boolean isSearching = false;
    public int columnCount = 0;
    public int archiveCount = 0;
    public int collectionId = 0;
    public RelativeLayout loadingLayout;
    public RelativeLayout shelfLayout;
    private int downloadProgress = 0;
    private ImageButton facebookMatchButton = null;
    private ImageButton lineLinkButton = null;
    private boolean hasShelfChanges = false;
    public boolean isFirstLaunch = false;
    public LinearLayout bottomBar;
    public TextView collectionTitleView;
    protected TextView subtitleText;
    public ImageButton sortButton;
    public ImageView clearSearchButton;
    public Spinner sortSpinner;
    public RadioGroup sortGroup;
    private int selectedThemeId = 0;
    private ImageButton focusButton;
    private ImageButton editButton;
    private float displayDensity = 1.0f;
    public float density = 1.0f;
    private float textScale2 = 1.0f;
    public float textScale = 1.0f;
    private boolean downloadPaused = false;
    public boolean isCompact = false;
    private boolean processingDone = true;
    boolean isAnimating = false;
    private ArrayList<Book2> pendingBooks = new ArrayList<>();
    private ArrayList<Book2> pendingArchive = new ArrayList<>();
    private boolean isPaused = false;
    private int lastSortIndex = 0;
    public int activeBookId = -99;
    public LinearLayout topBar;
    public EditText searchField;
    private Book2 currentBook = null;
    private boolean downloading = false;
    private String bookFolderUrl;
    private String bookUrlSpare;
    private String bookUrl;
    private String bookIdPadded;
    private String saveIdPadded;
    private int lastDownloadSessionId = -1;
    public TextView emptyText;
    public RelativeLayout emptyContainer;
    public RelativeLayout editBarLayout;
    public RelativeLayout coverLayout;
    public LinearLayout bottomBar2;
    public LinearLayout middlePanel;
    public ProgressBar progressBar;
    public ImageView coverImage;
    public TextView dialogTitle;
    MovingDialogAdapter bookAdapter;
    public Button actionButton;
    public Button selectAllButton;
    public Button deselectAllButton;
    public Button deleteButton;
    public String sortOrder;
    DocumentAdapter actionMenu;
    ManageDialogAdapter manageAdapter;
    public boolean isSelectionMode;
    public Book2 selectedBook;
    public ArrayList<Book2> allBooks;
    protected ArrayList<String> badThumbnailIds;
    public ArrayList<Integer> selectedIds;
    public ArrayList<CollectionItem> collections;
    public ArrayList<Book2> bookList;
    public ArrayList<Book2> cloudBooks;
    public ArrayList<Book2> cloudBooks2;
    public Dialog manageDialog;
    public Dialog moveDialog;
    public Dialog actionDialog;
    public Dialog loadingDialog;
    public Typeface typeface;
    public int selectedIndex;
    public SharedPreferences preferences;
    private BookListAdapter listAdapter;
    private BookGridAdapter gridAdapter;
    private ArrayList<IdLabel> actionItems;
    private TreeMap<String, ItemInfo> downloadQueue;
    private Spinner filterSpinner;
    private TextView filterTextView;
    private ImageButton themeButton;
    private ArrayList<Theme> themeList;
    private ArrayList<Theme> downloadList;
    private ArrayList<Theme> pendingThemes;
    private ArrayList<Integer> newThemeIds;
    private HashMap<String, String> themeUrlMap;
    private HashMap<Integer, Theme> themeById;
    private BookPack currentBookInfo;
    private StructMeb currentDownloadTask;
    private TreeMap<Integer, String> thumbnailPaths;
    private RelativeLayout headerContainer;
    private ImageView bannerOverlay;
    private ImageView bannerImage;
    private ImageView shelfImage;
    public Parcelable listState;
    protected SortedMap<String, Integer> thumbnailQueue;
    RelativeLayout marketHintLayout;
    private TextView marketHintText;
    private ImageView marketHintCloseButton;
    private LinearLayout leftPanel;
    private LinearLayout otherButtonContainer;
    private ToggleButton recentToggle;
    private ToggleButton titleToggle;
    private ToggleButton authorToggle;
    private Dialog codeDialog;
    private OptionListAdapter listAdapter2;
    public GridView bookGrid;
    public ListView bookListView;
    private FilterMenuAdapter filterAdapter;
    private PowerManager.WakeLock wakeLock;
    public UiLifecycleHelper facebookHelper;
    private Dialog themeDialog;
    Dialog filterDialog;
    public SortedMap<String, Integer> bookIdMap;
    ArrayList<String> bookKeys;
    private HashMap<String, ArrayList<String>> errorDownloadPacks;
    private HashMap<String, Integer> cachedCounts;

    /**
     * Immutable pair. loadReadingHistory uses it as (book_id, reading_date).
     */
    static final class StringPair {
        final String key;
        final String value;

        public StringPair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public MyBookActivity() {
        Environment.getExternalStorageDirectory();
    }

    /**
     * Both weight sets sum to 1.2, so only the split between the left panel and the button
     * container changes. On a tablet the left panel gets 0.45/1.2 = 37.5% of the space, and on a
     * phone 0.47/1.2 ≈ 39.2%.
     */
    private void adjustPanelWeights() {
        if (GlobalVariables.isTablet(this)) {
            ((LinearLayout.LayoutParams) this.leftPanel.getLayoutParams()).weight = 0.45F;
            ((LinearLayout.LayoutParams) this.middlePanel.getLayoutParams()).weight = 0.35F;
            ((LinearLayout.LayoutParams) this.otherButtonContainer.getLayoutParams()).weight = 0.4F;
        } else {
            ((LinearLayout.LayoutParams) this.leftPanel.getLayoutParams()).weight = 0.47F;
            ((LinearLayout.LayoutParams) this.middlePanel.getLayoutParams()).weight = 0.35F;
            ((LinearLayout.LayoutParams) this.otherButtonContainer.getLayoutParams()).weight = 0.38F;
        }
    }

    private void showThemeDialog() {
        // The dialog is built on the parent activity's context. This activity must therefore be
        // hosted inside a parent, since getParent() is null otherwise.
        this.themeDialog = new Dialog(this.getParent());
        // 1 is Window.FEATURE_NO_TITLE. It has to be requested before setContentView.
        this.themeDialog.requestWindowFeature(1);
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listviewdialoglayout, null, false);
        TextView titleView = (TextView) layout.findViewById(R.id.listviewDialogTextView);
        ListView listView = (ListView) layout.findViewById(R.id.listviewDialogListView);
        layout.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
        Cursor cursor = GlobalVariables.dbHelper.getReadableDatabase().rawQuery("SELECT * FROM themes WHERE user_name = ?", new String[]{GlobalVariables.userProfile.getUserName()});
        ArrayList<Theme> themes;
        if (cursor.moveToFirst()) {
            themes = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                try {
                    JSONObject themeJson;
                    // theme_modify, which prepareThemes writes, takes precedence over theme_info.
                    // Rows with neither column are skipped. Rows whose JSON fails to parse are
                    // logged and skipped, and the loop carries on.
                    if (cursor.getString(cursor.getColumnIndex("theme_modify")) != null) {
                        themeJson = new JSONObject(cursor.getString(cursor.getColumnIndex("theme_modify")));
                    } else if (cursor.getString(cursor.getColumnIndex("theme_info")) != null) {
                        themeJson = new JSONObject(cursor.getString(cursor.getColumnIndex("theme_info")));
                    } else {
                        themeJson = null;
                    }

                    if (themeJson != null) {
                        themes.add(new Theme(themeJson));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                cursor.moveToNext();
            }
        } else {
            themes = new ArrayList<>();
        }

        new StringBuilder("themeList.Size = ").append(themes.size());
        GlobalVariables.traceThemes();
        // With no themes, the list is left without an adapter and shows nothing.
        if (themes.size() != 0) {
            this.actionMenu = new DocumentAdapter(this, themes);
            listView.setAdapter(this.actionMenu);
        }

        // Language mode 0 selects the Thai strings. Any other mode selects English.
        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            titleView.setText("เลือกธีม");
        } else {
            titleView.setText("Choose Theme");
        }

        titleView.setTypeface(this.typeface);
        titleView.setTextSize(30.0F * this.textScale);
        // The height scales with density: 60 at density 1.5 gives 90 px.
        titleView.getLayoutParams().height = (int) (60.0F * this.density);
        // -1 is 0xFFFFFFFF, opaque white.
        titleView.setTextColor(-1);
        final MyBookActivity activity = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes actionMenu.documents, which holds the themes in the same
                // order the query returned them.
                int themeId = activity.actionMenu.documents.get(position).themeId;
                SQLiteDatabase database = GlobalVariables.dbHelper.getReadableDatabase();
                database.execSQL("UPDATE users SET selected_theme_id = ? WHERE user_name = ?;",
                        new Object[]{String.valueOf(themeId), GlobalVariables.userProfile.getUserName()});
                new StringBuilder("UPDATE users SET selected_theme_id = \"").append(themeId)
                        .append("\" WHERE user_name = \"").append(GlobalVariables.userProfile.getUserName()).append("\";");
                GlobalVariables.traceDatabase();
                // Closing here is fine because later calls get a fresh database from dbHelper.
                database.close();
                activity.applyTheme(themeId);
                // This is read again after applyTheme, so the open dialog shows whatever color is
                // current at that point.
                layout.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
                activity.showMoveDialog();
                activity.showManageDialog();
                activity.themeDialog.dismiss();
            }
        });
        this.themeDialog.setTitle("Choose Theme");
        this.themeDialog.setContentView(layout);
    }

    /**
     * This only does anything for vendor "NIP". Other vendors keep the layout's default sizes,
     * labels and spinner adapter.
     */
    private void setupFilterSpinner() {
        new StringBuilder("Current Locale = ").append(GlobalVariables.getEffectiveLanguageMode());
        GlobalVariables.traceState();
        if ("NIP".equals(AppConfig.vendorCode)) {
            // Heights are dp converted to pixels: 35 at density 2.0 gives 70 px.
            this.selectAllButton.getLayoutParams().height = (int) (35.0F * this.density);
            this.deselectAllButton.getLayoutParams().height = (int) (35.0F * this.density);
            this.deleteButton.getLayoutParams().height = (int) (35.0F * this.density);
            this.filterTextView.getLayoutParams().height = (int) (40.0F * this.density);
            this.filterTextView.setText(ActivityCompat21.a.b(R.string.show_text));
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so these sizes are in dp times textScale.
            this.filterTextView.setTextSize(1, 30.0F * this.textScale);
            this.filterTextView.setTypeface(this.typeface);
            this.recentToggle.setTextSize(1, 24.0F * this.textScale);
            this.recentToggle.setText(ActivityCompat21.a.b(R.string.recent_text));
            this.recentToggle.setTypeface(this.typeface);
            this.recentToggle.getLayoutParams().width = (int) (70.0F * this.density);
            this.titleToggle.setTextSize(1, 24.0F * this.textScale);
            this.titleToggle.setText(ActivityCompat21.a.b(R.string.title_text));
            this.titleToggle.setTypeface(this.typeface);
            this.titleToggle.getLayoutParams().width = (int) (70.0F * this.density);
            this.authorToggle.setTextSize(1, 24.0F * this.textScale);
            this.authorToggle.setText(ActivityCompat21.a.b(R.string.author_text));
            this.authorToggle.setTypeface(this.typeface);
            this.authorToggle.getLayoutParams().width = (int) (70.0F * this.density);
            if (GlobalVariables.isTablet(this)) {
                String[] menuItems;
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    menuItems = this.getResources().getStringArray(R.array.filter_menu_th);
                    this.filterAdapter = new FilterMenuAdapter(this, menuItems);
                } else {
                    menuItems = this.getResources().getStringArray(R.array.filter_menu);
                    this.filterAdapter = new FilterMenuAdapter(this, menuItems);
                }

                // Only tablets switch the dropdown rows to the tablet item layout.
                this.filterAdapter.setDropDownViewResource(R.layout.spinner_list_itemtablet);
            } else if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                String[] thaiMenuItems = this.getResources().getStringArray(R.array.filter_menu_th);
                this.filterAdapter = new FilterMenuAdapter(this, thaiMenuItems);
            } else {
                String[] menuItems = this.getResources().getStringArray(R.array.filter_menu_th);
                this.filterAdapter = new FilterMenuAdapter(this, menuItems);
            }

            this.filterSpinner.setAdapter(this.filterAdapter);
        }
    }

    /**
     * Order: the login activity is started first, then the stored and in-memory tokens are
     * cleared, then this activity finishes. The profile is loaded if null because the UPDATE needs
     * the user name.
     */
    private void logout3() {
        Intent intent;
        if (AppConfig.isEinkReader) {
            intent = new Intent(this, EinkAskbookandroidActivity.class);
            GlobalVariables.traceIntent();
        } else {
            intent = new Intent(this, AskbookandroidActivity.class);
            GlobalVariables.traceIntent();
        }

        intent.putExtra("isFromMybook", true);
        this.startActivityForResult(intent, 0);
        GlobalVariables.traceDatabase();
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.loadUserProfile(this);
        }

        SQLiteDatabase database = GlobalVariables.dbHelper.getWritableDatabase();
        // Both stored tokens for this user are blanked. The in-memory encToken is blanked next so
        // the two agree.
        database.execSQL("UPDATE users SET enc_token = '' , device_token = '' WHERE user_name = ?;",
                new Object[]{GlobalVariables.userProfile.getUserName()});
        database.close();
        GlobalVariables.userProfile.setEncToken("");
        ActivityCompat21.a.a(this, false);
        GlobalVariables.clearCartAndBooks();
        GlobalVariables.traceLogout();
        this.finish();
        // The map is cleared after finish(), in case it is still referenced elsewhere.
        if (this.bookIdMap != null) {
            this.bookIdMap.clear();
        }

    }

    /**
     * Returns one (book_id, reading_date) pair per history row of the current user. The cursor and
     * database are always closed, even when the query throws.
     */
    private static List<StringPair> loadReadingHistory() {
        List<StringPair> history = new ArrayList<>();
        SQLiteDatabase database = GlobalVariables.dbHelper.getReadableDatabase();
        Cursor cursor = null;

        try {
            // This needs GlobalVariables.userProfile to be non-null. Unlike the other methods
            // here, this one does not load the profile first.
            cursor = database.rawQuery("SELECT * FROM reading_history WHERE user_name = ?;", new String[]{GlobalVariables.userProfile.getUserName()});

            String bookId;
            String readingDate;
            // The add sits in the loop's update clause, so it runs after the body has read a row
            // and advanced the cursor. Each row is added once, in query order. With no rows the
            // body never runs and the list comes back empty.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); history.add(new StringPair(bookId, readingDate))) {
                bookId = cursor.getString(cursor.getColumnIndex("book_id"));
                readingDate = cursor.getString(cursor.getColumnIndex("reading_date"));
                cursor.moveToNext();
            }

            cursor.close();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (database != null) {
                database.close();
            }

        }

        return history;
    }

    /**
     * Posts the user token asynchronously to the secure endpoint. If building the JSON fails, the
     * request is still sent, without the token.
     */
    private void checkMyBooksValid() {
        GlobalVariables.traceState();
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.loadUserProfile(this);
        }

        JSONObject request = new JSONObject();

        try {
            request.put("token", GlobalVariables.userProfile.token);
            // toString(2) pretty-prints with two-space indentation for the trace.
            new StringBuilder("checkIsMyBooksValidAsync ").append(request.toString(2));
            GlobalVariables.traceJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequestTask task = new HttpRequestTask("isMyBooksValidAsync", "MyBook", "isMyBooksValid", request, this, false);
        GlobalVariables.traceRequest();
        task.execute(new String[]{secureApiUrl});
    }

    /**
     * Creates the theme folders and queues any missing or stale theme images. It saves each theme
     * back to the database, starts the queue and shows the chooser. The saved theme is applied
     * once every URL is mapped, or for Meb users.
     */
    private void prepareThemes() {
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.loadUserProfile(this);
        }

        File themeDir = new File(AppConfig.appThemeDir);
        if (!themeDir.isDirectory()) {
            // A failed mkdirs is only logged. The loop below still runs and writes paths under
            // this directory.
            boolean hasDirCreated = themeDir.mkdirs();
            this.LogD("MyBookActivity", "hasDirCreated = " + hasDirCreated);
        }

        this.themeUrlMap = new HashMap<>();
        this.downloadList = new ArrayList<>();
        SQLiteDatabase database = GlobalVariables.dbHelper.getReadableDatabase();
        this.downloadProgress = 0;
        int urlCount = 0;

        for (Theme theme : this.themeList) {
            urlCount += theme.values.size();
            // The folder path is plain concatenation, so appThemeDir must end with a separator.
            // Theme 7 gives appThemeDir + "7/".
            File themeFolder = new File(AppConfig.appThemeDir + theme.themeId + "/");
            if (!themeFolder.isDirectory()) {
                themeFolder.mkdirs();
            }

            // Queue every theme image that is missing locally or needs a fresh download
            if (theme.getImage("main_logo_img").url != null && !new File(theme.getImage("main_logo_img").localPath).exists()
                    || this.needsDownload(theme, "main_logo_img", "main_logo_img")) {
                // ItemInfo fields are filled by position: the queue key goes into title, the local
                // path into author and the URL into coverPath. For theme 7 the key is
                // "downloadTheme/7::main_logo_img".
                this.enqueueDownload(new ItemInfo(theme.themeId, "downloadTheme/" + theme.themeId + "::main_logo_img",
                        theme.getImage("main_logo_img").localPath, theme.getImage("main_logo_img").url));
            }

            if (theme.getImage("mini_logo_img").url != null && !new File(theme.getImage("mini_logo_img").localPath).exists()
                    || this.needsDownload(theme, "mini_logo_img", "mini_logo_img")) {
                this.enqueueDownload(new ItemInfo(theme.themeId, "downloadTheme/" + theme.themeId + "::mini_logo_img",
                        theme.getImage("mini_logo_img").localPath, theme.getImage("mini_logo_img").url));
            }

            if (theme.getImage("shelf_overlay_img").url != null && !new File(theme.getImage("shelf_overlay_img").localPath).exists()
                    || this.needsDownload(theme, "shelf_overlay_img", "shelf_overlay_img")) {
                this.enqueueDownload(new ItemInfo(theme.themeId, "downloadTheme/" + theme.themeId + "::shelf_overlay_img",
                        theme.getImage("shelf_overlay_img").localPath, theme.getImage("shelf_overlay_img").url));
            }

            if (theme.getImage("shelf_background_img").url != null && !new File(theme.getImage("shelf_background_img").localPath).exists()
                    || this.needsDownload(theme, "shelf_background_img", "shelf_background_img")) {
                this.enqueueDownload(new ItemInfo(theme.themeId, "downloadTheme/" + theme.themeId + "::shelf_background_img",
                        theme.getImage("shelf_background_img").localPath, theme.getImage("shelf_background_img").url));
            }

            if (theme.getImage("shelf_banner_img").url != null && !new File(theme.getImage("shelf_banner_img").localPath).exists()
                    || this.needsDownload(theme, "shelf_banner_img", "shelf_banner_img")) {
                this.enqueueDownload(new ItemInfo(theme.themeId, "downloadTheme/" + theme.themeId + "::shelf_banner_img",
                        theme.getImage("shelf_banner_img").localPath, theme.getImage("shelf_banner_img").url));
            }

            // theme_modify is rewritten for every theme, including themes with nothing queued, so
            // showThemeDialog always prefers this copy.
            database.execSQL("UPDATE themes SET theme_modify = ? WHERE user_name = ? AND theme_id = ?;",
                    new Object[]{theme.toJson(), GlobalVariables.userProfile.getUserName(), theme.themeId});
            new StringBuilder("UPDATE themes SET theme_modify = '").append(theme.toJson()).append("' WHERE user_name = '")
                    .append(GlobalVariables.userProfile.getUserName()).append("' AND theme_id = ").append(theme.themeId).append(";");
            GlobalVariables.traceDatabase();
            this.downloadList.add(theme);
        }

        // Downloads are started before the database closes and before the dialog is built from the
        // themes table.
        this.startNextDownload();
        database.close();
        this.showThemeDialog();
        new StringBuilder("themeUrlMapSize = ").append(this.themeUrlMap.size()).append(" and urlSize = ").append(urlCount - this.newThemeIds.size() * 2);
        GlobalVariables.traceThemes();
        // The expected count is urlCount minus two per new theme id. For example, 3 themes with 5
        // values each give 15; with 2 new ids, applySavedTheme runs only when themeUrlMap holds
        // exactly 11 entries. newThemeIds must be non-null here.
        if (this.themeUrlMap.size() == urlCount - this.newThemeIds.size() * 2) {
            this.applySavedTheme();
        }

        // Meb users get the saved theme whatever the count. When both conditions hold,
        // applySavedTheme runs twice.
        if (GlobalVariables.isMebUser) {
            this.applySavedTheme();
        }

    }

    /**
     * Pairs a list index with its display label.
     */
    final class IdLabel {
        int index;
        String label;

        IdLabel(int index, String label) {
            this.index = index;
            this.label = label;
        }
    }

    /**
     * One download queue entry. prepareThemes fills it with a theme id, key, local path and URL.
     */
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
    }

}
