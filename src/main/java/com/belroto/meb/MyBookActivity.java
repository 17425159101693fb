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
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView.ScaleType;
import com.twmacinta.util.MD5;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import unnamed.FileDownloadTask;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONArray;
import unnamed.StoreBundle;
import android.content.res.Configuration;
import java.nio.ByteBuffer;
import java.text.ParseException;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import java.util.Collections;
import unnamed.LatestDateComparator;
import unnamed.PdfToc;
import java.util.Iterator;
import unnamed.UserAccount;
import unnamed.UserDatabaseHelper;
import unnamed.AuthorComparator;
import unnamed.BookIdComparator;
import unnamed.PublisherComparator;
import unnamed.SearchKeyComparator;
import unnamed.SortRankComparator;
import unnamed.StringUtils;
import unnamed.TitleComparator;
import java.text.DecimalFormat;
import java.util.Collection;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import com.belroto.meb.facebook.FacebookManager;
import unnamed.Controller;
import unnamed.ServerCheckTask;
import android.os.Looper;
import android.os.Handler;
import com.facebook.Session;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.StringTokenizer;
import android.util.TypedValue;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import unnamed.ApiRequest;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import com.belroto.meb.view.BookShelfGridView;
import unnamed.AnalyticsTracker;
import unnamed.FontUtil;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.LinearLayout.LayoutParams;
import android.app.Activity;
import android.view.ViewGroup;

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
     * sortLabels, sortByLabelsThai, sortIcons and blackSortIcons are parallel arrays of five. An index
     * means the same sort key in each, so they must be reordered together.
     */
    public static final String[] sortLabels = new String[]{"Recent Activity", "Title", "Author", "Publisher", "Category"};
    private static String[] sortByLabelsThai = new String[]{"กิจกรรมล่าสุด", "หัวเรื่อง", "นักเขียน", "สำนักพิมพ์", "หมวดหมู่"};
    public static final int[] sortIcons = new int[]{R.drawable.ic_sortby_recent, R.drawable.ic_sortby_title, R.drawable.ic_sortby_author, R.drawable.ic_sortby_publisher, R.drawable.ic_sortby_category};
    public static final int[] blackSortIcons = new int[]{R.drawable.ic_sortby_recent_black, R.drawable.ic_sortby_title_black, R.drawable.ic_sortby_author_black, R.drawable.ic_sortby_publisher_black, R.drawable.ic_sortby_category_black};
    /**
     * These statics are shared by every instance and keep their values across activity restarts
     * within the process.
     */
    public static int currentCollectionId = 0;
    public static boolean activityStarted = false;
    protected static int thumbnailDownloadCount = 0;
    private static int activeDownloadCount = 0;
    public static boolean isPackOpen = false;
    public static TextView ownerShelfTitle;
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
     * Retries of one failed pack download; past them the pack is skipped.
     */
    private static int maxPackRetries = 3;

    static {
        String[] cloudCancelOptions = {"cloud", "cancel"};
    }

    public boolean autoRefresh = false;
    private boolean isLoadingBookMap = false;
    private boolean hasShownUpdate = false;
    public boolean isListMode = false;
    private boolean collectionChanged = false;
    public boolean bookListChanged = false;
    public boolean showShelf = true;
    private int lastUpdateCount = 0;
    public boolean archiveMode = false;
    public boolean bookOpened = false;
    public int sortMode = 0;
    protected int listOffset = 0;
    protected String filterKeyword = null;
    public boolean isEditMode = false;
    protected boolean isSyncing = false;
    protected boolean isRefreshing;
    public HashMap<Integer, Integer> packIndexByPackId = new HashMap<>();
    public HashMap<Integer, Integer> packIndexBySubsId = new HashMap<>();
    private boolean wakeLockHeld = false;
    public boolean isSearching = false;
    public int firstVisiblePosition = 0;
    public int visiblePositionCount = 0;
    public int collectionId = 0;
    public RelativeLayout filterLayout;
    public RelativeLayout shelfLayout;
    private int themeFileCount = 0;
    private ImageButton facebookMatchButton = null;
    private ImageButton lineLinkButton = null;
    private boolean hasShelfChanges = false;
    public boolean isScoreShown = false;
    public LinearLayout searchBar;
    public TextView collectionTitleView;
    protected TextView subtitleText;
    public ImageButton sortButton;
    public ImageView clearSearchButton;
    public Spinner sortSpinner;
    public RadioGroup sortGroup;
    private int selectedThemeId = 0;
    private ImageButton listModeButton;
    private ImageButton editButton;
    private float displayDensity = 1.0f;
    public float density = 1.0f;
    private float buttonTextScale = 1.0f;
    public float textScale = 1.0f;
    private boolean downloadPaused = false;
    public boolean keepWorkingState = false;
    private boolean processingDone = true;
    boolean isAnimating = false;
    private ArrayList<Book2> pendingBooks = new ArrayList<>();
    private ArrayList<Book2> booksToDelete = new ArrayList<>();
    public boolean isPaused = false;
    private int pendingIndex = 0;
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
    public RelativeLayout scoreLayout;
    public RelativeLayout editBarLayout;
    public RelativeLayout coverLayout;
    public LinearLayout editMenuBar;
    public LinearLayout middlePanel;
    public ProgressBar scoreProgressBar;
    public ImageView scoreToggle;
    public TextView dialogTitle;
    MovingDialogAdapter bookAdapter;
    public Button manageButton;
    public Button selectAllButton;
    public Button deselectAllButton;
    public Button moveButton;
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
    public ArrayList<Book2> openPackBooks;
    public ArrayList<Book2> viewBooks;
    public Dialog manageDialog;
    public Dialog moveDialog;
    public Dialog actionDialog;
    public Typeface typeface;
    public int actionBookId;
    public SharedPreferences preferences;
    private BookListAdapter listAdapter;
    /** Collection list of the move dialog (nested CollectionListAdapter). */
    private CollectionListAdapter collectionListAdapter;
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
    private BookPack currentGroup;
    private StructMeb currentDownloadTask;
    private TreeMap<Integer, String> thumbnailPaths;
    private RelativeLayout headerContainer;
    private ImageView bannerBackground;
    private ImageView bannerImage;
    private ImageView shelfOverlay;
    public Parcelable listState;
    protected SortedMap<String, Integer> thumbnailQueue;
    RelativeLayout marketHintLayout;
    private TextView marketHintText;
    private ImageView marketHintCloseButton;
    private LinearLayout sortButtonContainer;
    private LinearLayout otherButtonContainer;
    private ToggleButton recentToggle;
    private ToggleButton titleToggle;
    private ToggleButton authorToggle;
    private Dialog codeDialog;
    public GridView bookGrid;
    public ListView bookListView;
    private PowerManager.WakeLock wakeLock;
    public UiLifecycleHelper facebookHelper;
    private Dialog themeDialog;
    Dialog filterDialog;
    public SortedMap<String, Integer> thumbnailDownloadQueue;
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
            ((LinearLayout.LayoutParams) this.sortButtonContainer.getLayoutParams()).weight = 0.45F;
            ((LinearLayout.LayoutParams) this.middlePanel.getLayoutParams()).weight = 0.35F;
            ((LinearLayout.LayoutParams) this.otherButtonContainer.getLayoutParams()).weight = 0.4F;
        } else {
            ((LinearLayout.LayoutParams) this.sortButtonContainer.getLayoutParams()).weight = 0.47F;
            ((LinearLayout.LayoutParams) this.middlePanel.getLayoutParams()).weight = 0.35F;
            ((LinearLayout.LayoutParams) this.otherButtonContainer.getLayoutParams()).weight = 0.38F;
        }
    }

    private void showThemeDialog() {
        // The dialog is built on the parent activity's context. This activity must therefore be
        // hosted inside a parent, since getParent() is null otherwise.
        this.themeDialog = new Dialog(this.getParent());
        // 1 is Window.FEATURE_NO_TITLE. It has to be requested before setContentView.
        this.themeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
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
                activity.buildMoveDialog();
                activity.buildManageDialog();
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
            this.moveButton.getLayoutParams().height = (int) (35.0F * this.density);
            this.filterTextView.getLayoutParams().height = (int) (40.0F * this.density);
            this.filterTextView.setText(ActivityCompat21.a.b(R.string.show_text));
            // These sizes are in dp times textScale.
            this.filterTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0F * this.textScale);
            this.filterTextView.setTypeface(this.typeface);
            this.recentToggle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0F * this.textScale);
            this.recentToggle.setText(ActivityCompat21.a.b(R.string.recent_text));
            this.recentToggle.setTypeface(this.typeface);
            this.recentToggle.getLayoutParams().width = (int) (70.0F * this.density);
            this.titleToggle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0F * this.textScale);
            this.titleToggle.setText(ActivityCompat21.a.b(R.string.title_text));
            this.titleToggle.setTypeface(this.typeface);
            this.titleToggle.getLayoutParams().width = (int) (70.0F * this.density);
            this.authorToggle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0F * this.textScale);
            this.authorToggle.setText(ActivityCompat21.a.b(R.string.author_text));
            this.authorToggle.setTypeface(this.typeface);
            this.authorToggle.getLayoutParams().width = (int) (70.0F * this.density);
            if (GlobalVariables.isTablet(this)) {
                String[] menuItems;
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    menuItems = this.getResources().getStringArray(R.array.filter_menu_th);
                    this.filterAdapter = new SpinnerAdapter(this, menuItems);
                } else {
                    menuItems = this.getResources().getStringArray(R.array.filter_menu);
                    this.filterAdapter = new SpinnerAdapter(this, menuItems);
                }

                // Only tablets switch the dropdown rows to the tablet item layout.
                this.filterAdapter.setDropDownViewResource(R.layout.spinner_list_itemtablet);
            } else if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                String[] thaiMenuItems = this.getResources().getStringArray(R.array.filter_menu_th);
                this.filterAdapter = new SpinnerAdapter(this, thaiMenuItems);
            } else {
                String[] menuItems = this.getResources().getStringArray(R.array.filter_menu_th);
                this.filterAdapter = new SpinnerAdapter(this, menuItems);
            }

            this.filterSpinner.setAdapter(this.filterAdapter);
        }
    }

    /**
     * Order: the login activity is started first, then the stored and in-memory tokens are
     * cleared, then this activity finishes. The profile is loaded if null because the UPDATE needs
     * the user name.
     */
    private void finishLogout() {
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
        GlobalVariables.userProfile.setNote("");
        ActivityCompat21.a.a(this, false);
        GlobalVariables.clearCartAndBooks();
        GlobalVariables.traceLogout();
        this.finish();
        // The map is cleared after finish(), in case it is still referenced elsewhere.
        if (this.thumbnailDownloadQueue != null) {
            this.thumbnailDownloadQueue.clear();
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
            request.put("token", GlobalVariables.userProfile.filePath);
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
        this.themeFileCount = 0;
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
            if (theme.getAsset("main_logo_img").url != null && !new File(theme.getAsset("main_logo_img").path).exists()
                    || this.removeOutdatedEdition(theme, "main_logo_img", "main_logo_img")) {
                // For theme 7 the key is "downloadTheme/7::main_logo_img".
                this.enqueueDownload(new ItemInfo(theme.themeId, "downloadTheme/" + theme.themeId + "::main_logo_img",
                        theme.getAsset("main_logo_img").path, theme.getAsset("main_logo_img").url));
            }

            if (theme.getAsset("mini_logo_img").url != null && !new File(theme.getAsset("mini_logo_img").path).exists()
                    || this.removeOutdatedEdition(theme, "mini_logo_img", "mini_logo_img")) {
                this.enqueueDownload(new ItemInfo(theme.themeId, "downloadTheme/" + theme.themeId + "::mini_logo_img",
                        theme.getAsset("mini_logo_img").path, theme.getAsset("mini_logo_img").url));
            }

            if (theme.getAsset("shelf_overlay_img").url != null && !new File(theme.getAsset("shelf_overlay_img").path).exists()
                    || this.removeOutdatedEdition(theme, "shelf_overlay_img", "shelf_overlay_img")) {
                this.enqueueDownload(new ItemInfo(theme.themeId, "downloadTheme/" + theme.themeId + "::shelf_overlay_img",
                        theme.getAsset("shelf_overlay_img").path, theme.getAsset("shelf_overlay_img").url));
            }

            if (theme.getAsset("shelf_background_img").url != null && !new File(theme.getAsset("shelf_background_img").path).exists()
                    || this.removeOutdatedEdition(theme, "shelf_background_img", "shelf_background_img")) {
                this.enqueueDownload(new ItemInfo(theme.themeId, "downloadTheme/" + theme.themeId + "::shelf_background_img",
                        theme.getAsset("shelf_background_img").path, theme.getAsset("shelf_background_img").url));
            }

            if (theme.getAsset("shelf_banner_img").url != null && !new File(theme.getAsset("shelf_banner_img").path).exists()
                    || this.removeOutdatedEdition(theme, "shelf_banner_img", "shelf_banner_img")) {
                this.enqueueDownload(new ItemInfo(theme.themeId, "downloadTheme/" + theme.themeId + "::shelf_banner_img",
                        theme.getAsset("shelf_banner_img").path, theme.getAsset("shelf_banner_img").url));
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
     * Pairs an action id with its display label.
     */
    final class IdLabel {
        int actionId;
        String label;

        IdLabel(int actionId, String label) {
            this.actionId = actionId;
            this.label = label;
        }
    }

    /**
     * One download queue entry. prepareThemes fills it with a theme id, key, local path and URL.
     */
    final class ItemInfo {
        int themeId = 0;
        String key;
        String path;
        String url;

        public ItemInfo(int themeId, String key, String path, String url) {
            this.themeId = themeId;
            this.key = key;
            this.path = path;
            this.url = url;
        }
    }
	public ImageView bannerLogo;
	protected SortedMap<String, Integer> sort;
	protected int visibleRowCount;

	/**
	 * Starts at most one queued download per call. Does nothing when the queue is missing or
	 * empty.
	 */
	private void startNextDownload() {
		if (downloadQueue == null || downloadQueue.isEmpty())
			return;
		// Prefer the queued item of the currently shown book
		String selectedKey = null;
		// Keys are taken in TreeMap order, so only the first matching key is used. The
		// fallback below is the alphabetically first key.
		for (String key : downloadQueue.keySet()) {
			if (downloadQueue.get(key).themeId == GlobalVariables.bookDetail.themeId) {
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
				FileDownloadTask task = new FileDownloadTask(item.key,item.path,this);
				// From API 11, plain execute runs tasks one at a time, so the thread pool is named
				// explicitly to let downloads run in parallel.
				if (Build.VERSION.SDK_INT >= 11) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { item.url });
				} else {
					task.execute(item.url);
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
				bannerBackground.setImageBitmap(null);
				GlobalVariables.mainTabActivity.tabHost.getTabContentView().setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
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
					bannerBackground.setImageBitmap(null);
					GlobalVariables.mainTabActivity.tabHost.getTabContentView().setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
				}else if ("CUB".equals(AppConfig.appCode)) {
					bannerImage.setScaleType(ScaleType.CENTER_CROP);
					GlobalVariables.mainTabActivity.tabHost.getTabContentView().setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
				} else {
					if("bkh".equals("nwe") || "dmr".equals("nwe") || "ppm".equals("nwe") || "amc".equals("nwe") || "onelibrary".equals("nwe")){

					}
					bannerImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.shelfbanner));
					bannerImage.setScaleType(ScaleType.CENTER_CROP);
					headerContainer.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
					bannerImage.getLayoutParams().height = (int)(70 * density);

					headerContainer.getLayoutParams().height = (int) (70 * density);
					bannerBackground.setImageBitmap(null);
					GlobalVariables.mainTabActivity.tabHost.getTabContentView().setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
				}

				// The shelf overlay is hidden for every app code except ASK, though its image is
				// still set below.
				shelfOverlay.setVisibility(View.GONE);
			}

			// Color 0 is fully transparent, so the themed background of tabContentView shows
			// through.
			GlobalVariables.mainTabActivity.findViewById(android.R.id.tabcontent).setBackgroundColor(0);
			shelfOverlay.setImageResource(R.drawable.shelf_overlay_img);

			GlobalVariables.mainTabActivity.applyHeaderColor(getString(R.color.app_theme_main_color));
			editMenuBar.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
			GlobalVariables.themeColor = getString(R.color.app_theme_main_color);
			topBar.setBackgroundColor(getResources()
					.getColor(R.color.app_theme_main_color));
			searchBar.setBackgroundColor(getResources()
					.getColor(R.color.app_theme_main_color));
		}else if ("NIP".equals(AppConfig.vendorCode)) {
			GlobalVariables.themeColor = getString(R.color.app_theme_main_color);
			GlobalVariables.mainTabActivity.applyHeaderColor(GlobalVariables.themeColor);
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
		// No dialog is shown while paused. Both OK and cancelling with back lead to finishLogout, so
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
							finishLogout();
						}
					});
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					finishLogout();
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
				+ AppConfig.encryptionSalt;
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
		if(book.downloaded&&book.fileCount2<=0){
			mustDownload = true;
		}
		boolean hasToc = book.inStore;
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
						boolean isMemberLoggedIn = GlobalVariables.userProfile.bookmarkCount==1;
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
							dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								// Rows: 0 don't remind again (users.mobile_network_ignored), 1 continue, 2 cancel.
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									dialog2.dismiss();
									if (position == 0) {
										GlobalVariables.dbHelper.getWritableDatabase().execSQL("UPDATE users SET mobile_network_ignored = 1 WHERE user_name = ?", new Object[] { GlobalVariables.userProfile.getUserName() });
										GlobalVariables.userProfile.bookmarkCount = 1;
									}
									if (position != 2) {
										try {
											openBook(bookId, true);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							});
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
					b.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					b.setPositiveButton("Go to PLAY STORE!", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + getPackageName())));
						}
					});
					b.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					});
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

		// A second item with the same key replaces the queued one.
		downloadQueue
				.put(item.key,item);
	}
    public TextView scoreLabel;

    public ArrayList<Book2> books;
    public ArrayList<Book2> bookItems;

    private BookListAdapter listAdapter2;

    protected int listScrollPosition;

    final class IndexedLabel
    {
        int index;
        String label;

        IndexedLabel(int index, String label)
        {
            this.index = index;
            this.label = label;
        }
    }

    /**
     * Applies the server's reading position of a book to the local database
     * when the server's record is newer than the last local open.
     */
    static void onUserOpenBookResponse(MyBookActivity activity,
            String response, Book2 book)
    {
        Boolean.valueOf(false);
        new StringBuilder("Json Recieve :: ").append(response);
        GlobalVariables.logDebug();
        if (response != null && !"".equals(response))
        {
            try
            {
                JSONObject object = new JSONObject(response);
                JSONObject data = object.getJSONObject("data");
                JSONObject status = object.getJSONObject("status");
                status.getString("message");
                status.get("success");
                new StringBuilder("Json RecieveData :: ").append(data.toString());
                GlobalVariables.logDebug();
                // A missing page falls back to the local index plus one, which the minus one in
                // the update turns back into the same index.
                int currentPage = data.optInt("current_page_pdf",
                        book.version + 1);
                new StringBuilder("userOpenBook Current page = ").append(currentPage);
                GlobalVariables.logDebug();
                int currentChapter = data.optInt("current_chapter_epub");
                new StringBuilder("userOpenBook Current Chapter = ").append(currentChapter);
                GlobalVariables.logDebug();
                int currentPosition = data.optInt("current_position_epub");
                new StringBuilder("userOpenBook Current position = ").append(currentPosition);
                GlobalVariables.logDebug();
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar now = Calendar.getInstance();
                Date pdfDate;
                // A JSON null reaches getString as the text "null". That case falls back to the
                // current local time, formatted without milliseconds before parsing.
                if (data.getString("reading_pdf_date") != null
                        && !"null".equals(data.getString("reading_pdf_date")))
                {
                    pdfDate = GlobalVariables.parseDate(data
                            .getString("reading_pdf_date"));
                }
                else
                {
                    pdfDate = GlobalVariables.parseDate(format.format(now
                            .getTime()));
                }
                new StringBuilder("userOpenBook Reading PDF date = ").append(pdfDate);
                GlobalVariables.logInfo();
                Date epubDate;
                if (data.getString("reading_epub_date") != null
                        && !"null".equals(data.getString("reading_epub_date")))
                {
                    epubDate = GlobalVariables.parseDate(data
                            .getString("reading_epub_date"));
                }
                else
                {
                    epubDate = GlobalVariables.parseDate(format.format(now
                            .getTime()));
                }
                new StringBuilder("userOpenBook Reading Epub date = ").append(epubDate);
                GlobalVariables.logDebug();
                // server_datetime is required. A missing key throws JSONException and nothing is
                // written.
                Date serverDate = GlobalVariables.parseDate(data
                        .getString("server_datetime"));
                new StringBuilder("userOpenBook Reading Server date = ").append(serverDate);
                GlobalVariables.logDebug();
                // Set here because the log line before the update reads its title.
                if (activity.currentBook == null)
                {
                    activity.currentBook = book;
                }
                String fileTypeColumn;
                String dateColumn;
                // Mode 1 reads and writes the alternate-format columns of the same row.
                if (book.getMode() == 1)
                {
                    fileTypeColumn = "alter_file_type";
                    dateColumn = "last_open_date_alter";
                }
                else
                {
                    fileTypeColumn = "file_type";
                    dateColumn = "last_open_date";
                }
                Cursor cursor = GlobalVariables.dbHelper.getReadableDatabase()
                        .rawQuery(
                                "SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;",
                                new String[]
                                { GlobalVariables.userProfile.getUserName(),
                                        "" + book.bookId });
                // Expects a row for this user and book. With several rows, the last one read wins.
                cursor.moveToFirst();
                String fileType = "";
                Date lastOpenDate = null;
                while (!cursor.isAfterLast())
                {
                    lastOpenDate = GlobalVariables.parseDate(cursor
                            .getString(cursor.getColumnIndex(dateColumn)));
                    fileType = cursor.getString(cursor
                            .getColumnIndex(fileTypeColumn));
                    cursor.moveToNext();
                }
                cursor.close();
                new StringBuilder("LAST OPENED = ").append(lastOpenDate.toString())
                        .append(" File type = ").append(fileType);
                GlobalVariables.logDebug();
                SQLiteDatabase db = GlobalVariables.dbHelper
                        .getWritableDatabase();
                String sql = null;
                Object[] sqlArgs = null;
                // Only "meb" and "mpub" rows are synced. Any other file type leaves sql null and
                // the row untouched.
                if (fileType.equals("meb"))
                {
                    // Moves the local last-open time onto the server clock by taking off the skew
                    // (local now minus server now), then compares it with the server's record.
                    // Example: the local clock runs 300000 ms ahead, so a last open at 10:05 local
                    // becomes 10:00 server time. A server record at 10:02 then gives diff 120000,
                    // and the server position is applied.
                    long diff = pdfDate.getTime()
                            - (lastOpenDate.getTime() - (now.getTime()
                                    .getTime() - serverDate.getTime()));
                    new StringBuilder("PDF Local time= ")
                            .append(now.getTime().toString())
                            .append(" Server time = ").append(pdfDate.toString());
                    GlobalVariables.logDebug();
                    if (diff > 0L)
                    {
                        GlobalVariables.logDebug();
                        // The server page is one-based and the column is zero-based, so page 5 is
                        // stored as 4. The date column takes the server's record date.
                        sql = "UPDATE mybooks SET current_page = "
                                + (currentPage - 1) + ", " + dateColumn
                                + " = ? WHERE user_name = ? AND book_id = "
                                + book.bookId + ";";
                        sqlArgs = new Object[]
                        { format.format(pdfDate),
                                GlobalVariables.userProfile.getUserName() };
                        GlobalVariables.logInfo();
                    }
                    else
                    {
                        GlobalVariables.logDebug();
                    }
                }
                else if (fileType.equals("mpub"))
                {
                    // Same skew-corrected comparison as the PDF branch, using the server's epub
                    // reading date.
                    long diff = epubDate.getTime()
                            - (lastOpenDate.getTime() - (now.getTime()
                                    .getTime() - serverDate.getTime()));
                    new StringBuilder("EPUB Local time= ")
                            .append(now.getTime().toString())
                            .append(" Server time = ").append(epubDate.toString());
                    GlobalVariables.logDebug();
                    if (diff > 0L)
                    {
                        GlobalVariables.logDebug();
                        // For epub, the position within the chapter is kept in current_page, next
                        // to current_chapter.
                        sql = "UPDATE mybooks SET current_page = "
                                + currentPosition + ", current_chapter = "
                                + currentChapter + ", " + dateColumn
                                + " = ? WHERE user_name = ? AND book_id = "
                                + book.bookId + ";";
                        sqlArgs = new Object[]
                        { format.format(epubDate),
                                GlobalVariables.userProfile.getUserName() };
                    }
                    else
                    {
                        GlobalVariables.logDebug();
                    }
                }
                if (sql != null)
                {
                    new StringBuilder("CheckUpdateLastOpenDate connectUserOpenBook ")
                            .append(activity.currentBook.getTitle()).append(" : ");
                    GlobalVariables.logWarning();
                    db.execSQL(sql, sqlArgs);
                }
                db.close();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only pack books with a negative mode are asked for a format; for all others this method does
     * nothing. The two choices map to the "meb" and "mpub" file types checked when syncing reading
     * positions.
     */
    private void askOpenFormat(final Book2 b,
            boolean downloadToMyCloudIsChecked,
            boolean downloadForGiftPack)
    {
        final MyBookActivity  activity = this;
        if (b.isPartOfPack&&b.getMode()<0)
        {

            // Final copies so that the anonymous listeners can capture the flags.
            final boolean downloadToMyCloudIsChecked2 = downloadToMyCloudIsChecked;
            final boolean downloadForGiftPack2 = downloadForGiftPack;
            showAlertDialog(null, "Do you want to read in pdf or epub format?\n\nคุณต้องการอ่านไฟล์แบบ pdf หรือ epub\n(epubจะเป็นไฟล์ที่ปรับขนาดอักษรได้ เหมาะกับมือถือ)", "pdf",new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            activity.openBookWithAlter(b, "meb",
                                    downloadToMyCloudIsChecked2,
                                    downloadForGiftPack2);
                        }
                    }, null, null, "epub",new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            activity.openBookWithAlter(b, "mpub",
                                    downloadToMyCloudIsChecked2,
                                    downloadForGiftPack2);
                        }
                    });
           
        }
        
    }

   

    public static void saveCurrentCategory(String type)
    {
        final SQLiteDatabase db = GlobalVariables.dbHelper
                .getReadableDatabase();
        db.execSQL("UPDATE users SET current_category = ? WHERE user_name = ?;",
                new Object[]
                { type, GlobalVariables.userProfile.getUserName() });

        new StringBuilder("UPDATE users SET current_category = \"").append(type)
                .append("\" WHERE user_name = \"")
                .append(GlobalVariables.userProfile.getUserName()).append("\";");
        GlobalVariables.logVerbose();
        db.close();

    }

   
    /**
     * Removes the books confirmed by the server from disk, memory and the mybooks table, then
     * redraws. On failure it only shows an alert.
     */
    private void handleDeleteResponse(final String urlString,
            boolean isSuccess, String response)
    {
        // Builds an SQL IN list from the returned ids. Ids 12 and 40 give "(12,40," which is later
        // closed to "(12,40)". With no ids the list is "()", which SQLite accepts and which
        // matches no row.
        String bookIdListStr = "(";
        if (isSuccess)
        {
            String rs = urlString.replace("deleteFromMyBook/", "");
            JSONObject jsonObject = null;
            JSONArray bookArray = null;
            try
            {
                jsonObject = new JSONObject(rs);
                bookArray = jsonObject.getJSONArray("books");
                
                new StringBuilder("DeleteFromMyBook Response json =  ").append(jsonObject.toString());
                GlobalVariables.logInfo();
                
                new StringBuilder("DeleteFromMyBook Response Book Size = ").append(bookArray.length());
                GlobalVariables.logInfo();

                // Each id is appended before its files are removed, and the catch sits outside the
                // loop. An exception therefore ends the loop, but the ids gathered so far are
                // still deleted from the table.
                for (int i = 0; i < bookArray.length(); i++)
                {
                  int  bookIdx = bookArray.getInt(i);
                  
                  bookIdListStr += bookIdx+",";
                  new StringBuilder("loop ***bookIdListStr = ").append(bookIdListStr);
                  GlobalVariables.logInfo();
                  File bookDir = new File(AppConfig.storageDir
                          + GlobalVariables.userProfile.getUserName() + File.separator
                          + bookIdx);
                  if (bookDir.isDirectory())
                  {
                      boolean deleteResult = GlobalVariables.deleteDirectoryRecursive(bookDir);
                      if (! deleteResult)
                      {
                          // A failed directory removal only alerts. The book is still dropped from
                          // memory and from the table.
                          GlobalVariables.showFileMissingAlert(this);
                      }
                  }
                  Book2 b = GlobalVariables.bookMap.get(bookIdx);
                  deleteThumbnail(b);
                  removeBook(bookIdx);
                  new StringBuilder("loop ***bookIdListStr = ").append(bookIdListStr);
                  GlobalVariables.logVerbose();
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
          
            
            new StringBuilder("before ***bookIdListStr = ").append(bookIdListStr);
            GlobalVariables.logInfo();

            if (bookIdListStr.endsWith(","))
            {
                bookIdListStr = bookIdListStr
                        .substring(0, bookIdListStr.length() - 1) + ")";
            }
            else
            {
                bookIdListStr += ")";
            }
            
           
            
            new StringBuilder("after ***bookIdListStr = ").append(bookIdListStr)
                    .append("   **   ").append(GlobalVariables.bookMap.size());
            GlobalVariables.logInfo();
            
            
            
            final SQLiteDatabase db = GlobalVariables.dbHelper
                    .getReadableDatabase();
           final String sql = "DELETE FROM mybooks WHERE user_name = ? AND book_id IN "
                    + bookIdListStr + ";";
            new StringBuilder("sql ").append(sql);
            GlobalVariables.logSql();

            db.execSQL(sql,
                    new Object[]
                    { GlobalVariables.userProfile.getUserName() });
            db.close();
            
            if(AppConfig.isAskOrOneBrand)
            {
                // Assumes this activity is hosted by MainTabViewActivity.
                MainTabViewActivity mainAct = (MainTabViewActivity) this.getParent();
                if(mainAct != null && (mainAct.myCloudTabActivity!=null||mainAct.eInkMyCloudTabActivity!=null))
                {
                    // The reader type decides which cloud tab is flagged for refresh.
                    if(AppConfig.isEinkReader)
                    {
                        mainAct.eInkMyCloudTabActivity.needsRefresh = true;
                    }
                    else
                    {
                        mainAct.myCloudTabActivity.reloadRequired = true;
                    }
                }
            }

            drawBooks(false);
            
        }
        else
        {
            GlobalVariables.logWarning();

            // The NIP vendor gets a fixed bilingual message; others see the server's response
            // text.
            if ("NIP".equals(AppConfig.vendorCode))
            {
                showAlertDialog("Remove book fail!",
                        "Delete failed! Please try again later. \n "
                                + "ไม่สามารถลบได้ กรุณาลองใหม่อีกครั้ง");
            }
            else
            {
                showAlertDialog("Remove book fail!", response);
            }

        }
    }
    /**
     * Reports the result of registering a bundle code, and on success rebuilds the shelf bundles.
     */
    private void handleRegisterResult(boolean isSuccess, String responseStr, JSONObject response)
    {
        GlobalVariables.logVerbose();
        if (isSuccess)
        {

            // The success alert is shown before the bundle list is parsed, so a parse failure
            // still reports success.
            showAlertDialog("Success",
                     "Registration Successful. \n "
                                + "ลงทะเบียนสมาชิกห้องสมุดสำเร็จ");
            
            try
            {
                JSONArray bundleArray = response.getJSONObject("data").optJSONArray("bundle_type_list");
                // Any previous bundles are dropped, even when the response has no
                // bundle_type_list.
                if(GlobalVariables.shelfBooks==null)
                {
                    GlobalVariables.shelfBooks = new TreeMap<Integer, StoreBundle>();
                } else {
                    GlobalVariables.shelfBooks.clear();
                }
                if(bundleArray!=null)
                {
                    for(int i=0; i<bundleArray.length();i++)
                    {
                        
                        JSONObject bundleType = (JSONObject)bundleArray.get(i);
                        int bundle_type = bundleType.optInt("bundle_type");
                        StoreBundle bundle = new StoreBundle(bundleType, Calendar.getInstance().getTime());
                        
                        // Keyed by bundle_type, so a repeated type keeps the last bundle.
                        GlobalVariables.shelfBooks.put(bundle_type, bundle);
                    }
                }
                if(GlobalVariables.mainTabActivity!=null)
                {
                    GlobalVariables.mainTabActivity.onBundleInfoLoaded();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            
           
        }
        else
        {
            // Errors are recognised by a substring of the raw response. The first matching check
            // wins.
            if(responseStr.contains("Bundle_userAssignBundleTypebyCode_InvalidInputToken"))
            {
                showAlertDialog(ActivityCompat21.a.b(R.string.register_failed),
                        ActivityCompat21.a.b(R.string.invalid_token));
                
            } else if(responseStr.contains("Bundle_userAssignBundleTypebyCode_AlreadyHaveBundleUser"))
            {
                showAlertDialog(ActivityCompat21.a.b(R.string.register_failed),
                        ActivityCompat21.a.b(R.string.bundle_alreadyused));
                
            } else if(responseStr.contains("Bundle_userAssignBundleTypebyCode_InvalidVerifyCode"))
            {
                // Pressing the button of this alert reopens the code entry dialog.
                final MyBookActivity  activity = this; 
                showAlertDialog(ActivityCompat21.a.b(R.string.register_failed),
                        ActivityCompat21.a.b(R.string.code_notfound), new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        activity.showEnterCodeDialog();
                    }
                });
                
            } else if(responseStr.contains("Bundle_userAssignBundleTypebyCode_VerifyCodeWasUsed"))
            {
                showAlertDialog(ActivityCompat21.a.b(R.string.register_failed),
                        ActivityCompat21.a.b(R.string.code_used));
                
            } else {
                showAlertDialog(ActivityCompat21.a.b(R.string.register_failed),
                        ActivityCompat21.a.b(R.string.unknown_error));
            }
            
           
            
        }

    }
    /**
     * Stores the themes of the theme list response and prepares them.
     * @param isSuccess
     * @param response
     */
    private void handleThemeList(boolean isSuccess, JSONObject response)
    {
        if (isSuccess)
        {
            try
            {

                JSONObject object = response.getJSONObject("data");
                JSONArray tArray = new JSONArray();
                
                    // A missing theme_list throws before themeList is replaced, so the previous
                    // list is kept. prepareThemes still runs below.
                    tArray = object.getJSONArray("theme_list");

                Theme t;
                themeList = new ArrayList<Theme>();

                final SQLiteDatabase db = GlobalVariables.dbHelper
                        .getReadableDatabase();
                for (int i = 0; i < tArray.length(); i++)
                {

                    t = new Theme(tArray.getJSONObject(i));
                    
                    themeList.add(t);

                    // Only updates rows that already exist. A theme id without a row gets none
                    // here.
                    db.execSQL("UPDATE themes SET theme_info = ? WHERE user_name = ? AND theme_id = "
                            + tArray.getJSONObject(i).getInt("theme_id") + ";",
                            new Object[]
                            { tArray.getJSONObject(i).toString(),
                                    GlobalVariables.userProfile.getUserName() });
                    
                    new StringBuilder("UPDATE themes SET theme_info = '")
                            .append(tArray.getJSONObject(i).toString())
                            .append("' WHERE user_name = '")
                            .append(GlobalVariables.userProfile.getUserName())
                            .append("' AND theme_id = ")
                            .append(tArray.getJSONObject(i).getInt("theme_id")).append(";");
                    GlobalVariables.logInfo();

                    GlobalVariables.bookDetailMap.put(
                            tArray.getJSONObject(i).getInt("theme_id"), t);
                    
                    // The theme matching selectedThemeId also becomes the current detail.
                    if (selectedThemeId == t.themeId)
                    {
                        GlobalVariables.bookDetail = t;
                    }
                }

                db.close();

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Runs after any successful response, even when parsing failed part way.
            prepareThemes();

        }
    }

    /**
     * Recomputes and stores the user's encrypted time stamp and time offset. A null argument
     * reuses the stored stamp; otherwise the given server stamp is used with a zero offset.
     * Synchronized so that concurrent calls don't interleave the read and the write of the same
     * row.
     */
    public static synchronized void updateTimeStamp(byte[] timestamp)
    {
        boolean timeFromServer = false;
        byte[] time_stamp = null;
        byte[] decryptedTimeDiff = null;
        byte[] tsk = null;
        byte[] tdk = null;

        try
        {
            // Both keys are derived per user from fixed labels. If derivation throws, the keys
            // stay null and the failure is only logged.
            tsk = deriveAesKey(encryptForUser("time_stamp"));
            tdk = deriveAesKey(encryptForUser("time_diff"));
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }
        if (timestamp == null)
        {
            // no timestamp given; use the one stored in the database
            final SQLiteDatabase db = GlobalVariables.dbHelper
                    .getReadableDatabase();
            final Cursor keyData = db
                    .rawQuery(
                            "SELECT users.time_stamp, users.time_diff FROM users WHERE user_name = ?",
                            new String[]
                            { GlobalVariables.userProfile.getUserName() });

            // With several rows, the last decrypted values win. With none, both stay null and
            // syncTimeOffset receives nulls.
            if (keyData.moveToFirst())
            {
                while (!keyData.isAfterLast())
                {
                    try
                    {
                        time_stamp = keyData.getBlob(keyData
                                .getColumnIndex("time_stamp"));
                        if (time_stamp != null)
                        {
                            time_stamp = ActivityCompat21.a.b(tsk, time_stamp);
                        }
                        decryptedTimeDiff = keyData.getBlob(keyData
                                .getColumnIndex("time_diff"));
                        if (decryptedTimeDiff != null)
                        {
                            decryptedTimeDiff = ActivityCompat21.a.b(tdk,
                                    decryptedTimeDiff);
                        }
                    }

                    catch (Exception e)
                    {
                        new StringBuilder("error: ").append(e.toString());
                        GlobalVariables.logWarning();
                        e.printStackTrace();
                    }
                    keyData.moveToNext();
                }
            }
            timestamp = time_stamp;
            keyData.close();
            db.close();
        }
        else
        {
            // A stamp passed in from the server starts from a zero offset.
            decryptedTimeDiff = longToBytes(0);
            timeFromServer = true;
        }

        final SQLiteDatabase db = GlobalVariables.dbHelper
                .getWritableDatabase();
        // "kk" gives hours 1 to 24, so midnight is written as 24. This differs from the "HH"
        // format used for reading dates.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd kk:mm:ss");
        // The stored stamp is always the local current time, not the timestamp passed in.
        String time_stamp_str = formatter.format(new Date());
        byte[] new_time_stamp = time_stamp_str.getBytes();
        byte[] newTimeOffset = syncTimeOffset(timestamp, decryptedTimeDiff,
                timeFromServer);
        try
        {
            db.execSQL(
                    "UPDATE users SET time_stamp = ?, time_diff = ? WHERE user_name = ?",
                    new Object[]
                    { ActivityCompat21.a.a(tsk, new_time_stamp),
                            ActivityCompat21.a.a(tdk, newTimeOffset),
                            GlobalVariables.userProfile.getUserName() });
            db.close();
        }
        catch (Exception e)
        {
            new StringBuilder("error: ").append(e.toString());
            GlobalVariables.logWarning();
            e.printStackTrace();
        }
        new StringBuilder("new time_stamp: ").append(new String(new_time_stamp));
        GlobalVariables.logDebug();
        // The profile is updated even when the database write failed.
        GlobalVariables.userProfile.applyTimeDiff(new_time_stamp,
                newTimeOffset);

        if (activeAdapter != null)
            activeAdapter.notifyDataSetChanged();
    }

    /**
     * True only when the pack number is recorded as failed for the book. Ids and pack numbers are
     * kept as strings in the map.
     */
    private boolean isFileErrorDownload(int bookId, int packNo)
    {
        if (errorDownloadPacks != null)
        {
            String strBookId = bookId + "";
            String strPackNo = packNo + "";
            if (errorDownloadPacks.containsKey(strBookId))
            {
                new StringBuilder("isFileErrorDownload bookId ").append(strBookId)
                        .append(" packNo ").append(strPackNo).append(": ")
                        .append(errorDownloadPacks.get(strBookId).contains(strPackNo));
                GlobalVariables.logInfo();

                return errorDownloadPacks.get(strBookId)
                        .contains(strPackNo);
            }
            return false;
        }
        return false;
    }

    /**
     * Always sets the flag and returns true, whatever the second argument.
     */
    static boolean markCollectionChanged(MyBookActivity activity, boolean changed)
    {
        activity.collectionChanged = true;
        return true;
    }

    /**
     * When the new theme's asset revision for suffix differs from the known one, queues deletion
     * of the cached page image of the known revision. Returns false when the theme isn't known
     * yet. Example: page "cover", theme 7 and old revision 3 queue appThemeDir +
     * "7/cover_7_3.jpgmeb".
     */
    private boolean removeOutdatedEdition(Theme themeNew, String themePage,
            String suffix)
    {
        String themeDir = AppConfig.appThemeDir + themeNew.themeId + "/";
        if (themeById == null || themeById.size() == 0
                || (!themeById.containsKey(themeNew.themeId)))
        {
            return false;
        }

        new StringBuilder("check edition filename :: ").append(themePage);
        GlobalVariables.logVerbose();
        Theme themeCurrent = themeById.get(themeNew.themeId);
        if (themeNew.getAsset(suffix).edition != themeCurrent
                .getAsset(suffix).edition)
        {
            // delete editionFile
            File editionFile = new File(themeDir + themePage +"_"
                    + themeCurrent.themeId + "_"
                    + themeCurrent.getAsset(suffix).edition + ".jpgmeb");

            // Deletion is queued rather than done at once.
            GlobalVariables.queueDelete(editionFile);

            return true;
        }
        return false;
    } // current download session

    private void handleDownloadPackError(int bid, int packIndex) {
        String keyDownload;

        if (errorDownloadPackRetryCount == null) {
            errorDownloadPackRetryCount = new HashMap<>();
        } else if (activeBookId != lastDownloadSessionId) {
            errorDownloadPackRetryCount.clear();
            lastDownloadSessionId = activeBookId; // reset session every download book
        }

        keyDownload = bid+":"+packIndex;
        if (errorDownloadPackRetryCount.containsKey(keyDownload)){
            if (errorDownloadPackRetryCount.get(keyDownload) > maxPackRetries){ // download book file error skip pack and continue download pack index next
                if (errorDownloadPacks == null){ // use for books with invalid packs
                    errorDownloadPacks = new HashMap<>();
                }

                if (!errorDownloadPacks.containsKey(""+bid)){
                    errorDownloadPacks.put(""+bid, new ArrayList<String>());
                }

                showAlertMessage("Download book file error skip pack " + packIndex);
                errorDownloadPacks.get(""+bid).add(""+packIndex);
                errorDownloadPackRetryCount.remove(keyDownload);
                new StringBuilder("errorDownloadPack bookId ").append(bid).append(" pack '").append(packIndex)
                        .append(" ").append(isFileErrorDownload(bid, packIndex));
                GlobalVariables.logDebug();

            } else {
                int countRetry = errorDownloadPackRetryCount.get(keyDownload)+1;
                errorDownloadPackRetryCount.put(keyDownload,countRetry);
                if (countRetry > maxPackRetries) {
                    GlobalVariables.logInfo();
                    if (bookUrlSpare != null && !bookUrlSpare.isEmpty()) { // if error use bookFolderUrl other
                        if (bookFolderUrl.equals(bookUrl) ) {
                            new StringBuilder("errorDownloadPack bookFolderUrl_spare ").append(bookUrlSpare);
                            GlobalVariables.logInfo();
                            bookFolderUrl =  bookUrlSpare;
                        } else {
                            new StringBuilder("errorDownloadPack bookFolderUrl_main ").append(bookUrl);
                            GlobalVariables.logInfo();
                            bookFolderUrl = bookUrl;
                        }
                    }
                }

                new StringBuilder("errorDownloadPack bookId ").append(bid).append(" pack '").append(packIndex)
                        .append("' retry count ").append(errorDownloadPackRetryCount.get(keyDownload));
                GlobalVariables.logError();
            }

        } else {
            errorDownloadPackRetryCount.put(keyDownload,1);
            new StringBuilder("errorDownloadPack bookId ").append(bid).append(" pack '").append(packIndex)
                    .append("' retry count ").append(errorDownloadPackRetryCount.get(keyDownload));
            GlobalVariables.logError();
        }
    }

    private void downloadBook(final int bid, final boolean defPdf) {
        if (bid > 0) {

            boolean isOnline = checkInternetConnection();
            if (!isOnline) {

                if (AppConfig.isEinkMode) {
                    showConnectingInternetDialog(new Runnable() {
                        @Override
                        public void run() { refreshBookAt(bid); }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if ("NIP".equals(AppConfig.vendorCode)){
                                showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
                            } else {
                                showAlertMessage("No internet connection. Cannot download this book");
                            }

                            releaseWorkingState();
                        }
                    });
                } else {
                    if ("NIP".equals(AppConfig.vendorCode)){
                        showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
                    } else {
                        showAlertMessage("No internet connection. Cannot download this book");
                    }

                    releaseWorkingState();
                }
            } else {

                Book2 book = GlobalVariables.bookMap.get(bid);

                if (book!= null && book.isPartOfPack && book.getMode() < 0) {

                    if (AppConfig.isEinkReader) {
                        openBookWithAlter(book, "mpub", false, false);
                        return;
                    }
                    if (defPdf) {
                        if (book.isPartOfPack && book.getMode() < 0) { // check book part of pack and have non download pack
                            if (processingDone) {
                                isPaused = true; // setup pause download mark
                                processingDone = false;
                                showAlertDialog(null,"Do you want to read all book in pdf or epub format?" +
                                                "\n\n" +
                                                "\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14\u0e41\u0e1a\u0e1a pdf \u0e2b\u0e23\u0e37\u0e2d epub" +
                                                "\n(epub\u0e08\u0e30\u0e40\u0e1b\u0e47\u0e19\u0e44\u0e1f\u0e25\u0e4c\u0e17\u0e35\u0e48\u0e1b\u0e23\u0e31\u0e1a\u0e02\u0e19\u0e32\u0e14\u0e2d\u0e31\u0e01\u0e29\u0e23\u0e44\u0e14\u0e49 \u0e40\u0e2b\u0e21\u0e32\u0e30\u0e01\u0e31\u0e1a\u0e21\u0e37\u0e2d\u0e16\u0e37\u0e2d)",
                                        "pdf", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                openBookWithAlter(book, "meb", false, false);

                                            }
                                        }, null, null, "epub", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                openBookWithAlter(book, "mpub", false, false);

                                            }
                                        });

                            } else if(isAnimating) {
                                openBookWithAlter(book, "meb", false, false);
                            } else {
                                openBookWithAlter(book, "mpub", false, false);
                            }
                        }
                        return;
                    } else {
                        askOpenFormat(book, false, false);
                    }
                } else { // have download book file error skip pack
                    new StringBuilder("clearErrorFileMark bookId ").append(bid);
                    GlobalVariables.logInfo();

                    if(errorDownloadPacks != null && errorDownloadPacks.containsKey(""+bid)){ // check book error mark
                        new StringBuilder("clearErrorFileMark errorDownloadPackMap remove ").append(bid);
                        GlobalVariables.logInfo();
                        errorDownloadPacks.remove(""+bid);
                    }

                    if(errorDownloadPackRetryCount != null){
                        for (String key : errorDownloadPackRetryCount.keySet()){
                            if (key.startsWith(bid + ":")){ // clear pack retry count
                                new StringBuilder("clearErrorFileMark errorDownloadPackRetryCount reset ").append(key);
                                GlobalVariables.logInfo();
                                errorDownloadPackRetryCount.put(key,0);
                            }
                        }
                    }

                    // not loadinglayout portrait
                    if (!(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                        showLoadingDialog("My Shelf", "Initial download books...Please wait.", true, false);
                    }

                    checkIsMebValidAsync("isMebValid/startDownloadAndRender/" + bid);
                }
            }
        }
    }

    static void requestQueueBorrowBook(MyBookActivity activity, int bookId) {
        GlobalVariables.logTrace();
        if (!activity.checkInternetConnection()) {
            if ("NIP".equals(AppConfig.vendorCode)) {
                activity.showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
            } else {
                activity.showAlertMessage("No internet connection. Cannot get the book");
            }
        } else {
            JSONObject jParams = new JSONObject();
            try {
                jParams.put("token", GlobalVariables.userProfile.filePath);
                jParams.put("book_id", bookId);
                jParams.put("app_id", AppConfig.appCode);
                jParams.put("app_type_id", AppConfig.storeType);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            activity.showLoadingDialog("Connect to Server", "Loading ... Please wait");
            String response = activity.connectToServerSynchronousMethod(secureApiUrl, "Borrow",
                    "userRequestQueueBorrowBook", jParams, 4000);

            try {
                JSONObject jRoot = new JSONObject(response);
                new StringBuilder("userRequestQueueBorrowBook jsonObjRecv = ").append(jRoot.toString());
                GlobalVariables.logVerbose();

                JSONObject jStatus = jRoot.getJSONObject("status");
                String message = jStatus.getString("message");

                if ((Boolean) jStatus.get("success")) {
                    activity.showAlertDialog("Queue Success",
                            "\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08");
                } else if (message.contentEquals("Borrow_userRequestQueueBorrowBook_AlreadyInQueue")) {
                    activity.showAlertDialog("Cannot Queue",
                            "You are already queue for this.\n\u0e04\u0e38\u0e13\u0e2d\u0e22\u0e39\u0e48\u0e43\u0e19\u0e04\u0e34\u0e27\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e41\u0e25\u0e49\u0e27");
                } else if (message.contentEquals("Borrow_userRequestQueueBorrowBook_OverLimitUserBorrowQuota")) {
                    activity.showAlertDialog("Cannot Borrow",
                            "You have no quota left for read.\n\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e04\u0e38\u0e13\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2b\u0e23\u0e37\u0e2d\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e15\u0e47\u0e21\u0e42\u0e04\u0e27\u0e15\u0e49\u0e32\u0e41\u0e25\u0e49\u0e27");
                } else if (message.contentEquals("Borrow_userRequestQueueBorrowBook_OverLimitBookQueue")) {
                    activity.showAlertDialog("Cannot Queue",
                            "Queue is full.\n\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e21\u0e35\u0e04\u0e19\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e40\u0e04\u0e47\u0e21\u0e08\u0e33\u0e19\u0e27\u0e19\u0e41\u0e25\u0e49\u0e27 \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e44\u0e14\u0e49\u0e2d\u0e35\u0e01");
                } else if (message.contentEquals("Borrow_userRequestQueueBorrowBook_AlreadyHaveBook")) {
                    activity.showAlertDialog("Cannot Queue",
                            "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
                } else {
                    activity.showAlertDialog("Cannot Queue", message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                activity.showAlertDialog("Cannot Queue", "Cannot queue this book. Please try again.");
            }

            GlobalVariables.logTrace();
            activity.dismissLoadingDialog();
            activity.syncMyBooks(false);
        }
    }

    private void handleBundleInformation(boolean ok, String errMsg, JSONObject jRoot) {
        if (ok) {
            try {
                JSONObject data = jRoot.getJSONObject("data");

                new StringBuilder("UserGetBundleInformationResponse : ").append(data.toString());
                GlobalVariables.logDebug();

                Date serverDate = GlobalVariables.parseDate(data.optString("server_datetime")), expDate;
                int defaultBundleType, bundleType;
                JSONObject json;
                JSONArray jArray;

                int bundleShowType = data.optInt("bundle_show_type");
                defaultBundleType = data.optInt("bundle_type_default", -1);
                jArray = data.optJSONArray("bundle_type_list");

                if(GlobalVariables.shelfBooks == null) GlobalVariables.shelfBooks = new TreeMap<>();
                else GlobalVariables.shelfBooks.clear();

                if (jArray != null) {
                    StoreBundle tempBundle;
                    for (int i = 0; i < jArray.length(); i++) {

                        json = (JSONObject) jArray.get(i);
                        bundleType = json.optInt("bundle_type");
                        expDate = GlobalVariables.parseDate(json.optString("expire_date"));

                        tempBundle = new StoreBundle(bundleType, expDate, serverDate, Calendar.getInstance().getTime());
                        GlobalVariables.shelfBooks.put(bundleType, tempBundle);
                    }
                }

                GlobalVariables.visibleShelfCount = bundleShowType;
                GlobalVariables.lastOpenedId = defaultBundleType;

                if ("onelibrary".equals("nwe")) {
                    if (GlobalVariables.shelfBooks != null && !GlobalVariables.shelfBooks.isEmpty()) {
                        if (GlobalVariables.shelfBooks.containsKey(GlobalVariables.lastOpenedId) && GlobalVariables.shelfBooks.get(GlobalVariables.lastOpenedId) != null) {
                            GlobalVariables.currentBook = GlobalVariables.shelfBooks.get(GlobalVariables.lastOpenedId);
                        } else {
                            GlobalVariables.currentBook = (StoreBundle) GlobalVariables.shelfBooks.firstEntry().getValue();
                        }
                    } else {
                        GlobalVariables.currentBook = new StoreBundle(GlobalVariables.lastOpenedId);
                    }
                }

                if ("amc".equals("nwe") || "onelibrary".equals("nwe")) {
                    if (GlobalVariables.shelfBooks.isEmpty() || GlobalVariables.shelfBooks.get(GlobalVariables.currentBook.bundleType).isExpired()) {
                        if(AppConfig.storeType == 2) {
                            showEnterCodeDialog();
                        }
                    }
                }

                if(GlobalVariables.mainTabActivity != null) {
                    GlobalVariables.mainTabActivity.onBundleInfoLoaded();
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        } else {
            showAlertMessage("Error: " + errMsg);
        }
    }

    private static boolean checkVerifyCode(String verifyCode, JSONObject jRoot) {

        String serverDateTime;
        StringBuilder sb = new StringBuilder();
        serverDateTime = jRoot.optString("server_datetime", null);

        if (serverDateTime == null) {
            return false;

        } else {

            try {
                JSONObject jData = jRoot.optJSONObject("data");
                if (jData != null) {
                    JSONArray jArray = jData.optJSONArray("books");

                    if (jArray != null) {
                        for (int i = 0; i < jArray.length(); i++) {
                            String tempDate = jArray.getJSONObject(i).optString("borrow_expired_date", "");
                            if (tempDate.equals("null")) {
                                GlobalVariables.logNullValue();
                            }
                            if(null != tempDate && !"".equals(tempDate) && !"null".equalsIgnoreCase(tempDate)) {
                                sb.append(tempDate);
                            }
                        }
                    }
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
                return false;

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            String raw_verify_data = GlobalVariables.userProfile.userId + AppConfig.appCode + serverDateTime + "VERIFY_SALT_PLACEHOLDER" + sb.toString();
            new StringBuilder("checkVerifyCode raw_verify_data ").append(raw_verify_data);
            GlobalVariables.logInfo();

            MD5 md5 = new MD5();
            try {
                md5.a(raw_verify_data, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String localCode = md5.b();

            new StringBuilder("server: ").append(verifyCode).append(", local: ").append(localCode)
                    .append(", isValid: ").append(localCode.equals(verifyCode));
            GlobalVariables.logResult();

            return localCode.equals(verifyCode);
        }
    }

    private static byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(x);
        return buffer.array();
    }

    public static long bytesToLong(byte[] bytes) {
        if(bytes == null) return 0;

        if(bytes.length < 8) {
            GlobalVariables.logVerbose();
            // right-align the short value in an 8-byte buffer
            byte[] padded = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
            int j = 7;
            for(int i = bytes.length -1; i >= 0 && j >= 0; i--,j--) {
                padded[j] = bytes[i];
            }
            bytes = padded;
        }

        ByteBuffer buffer = ByteBuffer.wrap(bytes);//must be equal to 8
        return buffer.getLong();
    }

    // Returns the offset to keep, a re-synced one, or a zero offset.
    private static byte[] syncTimeOffset(byte[] localTimeOffset,
                                         byte[] lastTimeOffset, boolean onSync) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        Date serverDate = null;
        Calendar cal;
        boolean before;

        String dateString;
        if (localTimeOffset != null) {
            dateString = new String(localTimeOffset);

            try {
                serverDate = sdf.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            cal = Calendar.getInstance();
            cal.setTime(serverDate);
            before = Calendar.getInstance().before(cal);

            if (!before || onSync) {
                if (onSync) {
                    new StringBuilder("onSync: ").append(-secondsSinceDate(dateString));
                    GlobalVariables.logVerbose();
                    lastTimeOffset = longToBytes(-secondsSinceDate(dateString));
                }

                return lastTimeOffset;
            }

            long diffDate = secondsSinceDate(dateString);
            new StringBuilder("extra diff: ").append(diffDate);
            GlobalVariables.logResult();

            if (diffDate < 0) {
                new StringBuilder("new time diff (!isOnSync): ").append(bytesToLong(lastTimeOffset) + diffDate);
                GlobalVariables.logWarning();

                lastTimeOffset = longToBytes(bytesToLong(lastTimeOffset) - diffDate);
                return lastTimeOffset;
            }
        }

        new StringBuilder("test conversion: 0 ; ").append(bytesToLong(longToBytes(0)));
        GlobalVariables.logVerbose();
        lastTimeOffset = longToBytes(0); // 0 offset
        return lastTimeOffset;
    }
    private HashMap<String, Integer> errorDownloadPackRetryCount;
	
	private void handleThemeInfo(boolean success, JSONObject response) {
		if (success) {
			if (!AppConfig.isCubNipAsk) {
				GlobalVariables.logVerbose();
			} else if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode)
					|| "NIP".equals(AppConfig.vendorCode)) {
				try {
					JSONObject data = response.optJSONObject("data");
					if (data != null) {
						JSONObject defaultTheme = data.optJSONObject("default_theme");
						
						SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
						db.execSQL("UPDATE users SET default_theme_id = ? WHERE user_name = ?;",
								new Object[] { defaultTheme.getString("theme_id"),
										GlobalVariables.userProfile.getUserName() });
						db.close();
						
						// A stored selected_theme_id of 0 means the user never picked a theme, so
						// the server's default theme is used instead.
						int selectedThemeId = 0, defaultThemeId = 0;
						db = GlobalVariables.dbHelper.getReadableDatabase();
						Cursor c = db.rawQuery("SELECT * FROM users WHERE user_name = ?;",
								new String[] { GlobalVariables.userProfile.getUserName() });
						if (c.moveToFirst()) {
							selectedThemeId = c.getInt(c.getColumnIndex("selected_theme_id"));
							defaultThemeId = c.getInt(c.getColumnIndex("default_theme_id"));
						}
						c.close();
						db.close();
						
						this.selectedThemeId = selectedThemeId != 0 ?
								selectedThemeId : Integer.parseInt(defaultTheme.getString("theme_id"));
						
						JSONArray availableThemeList = data.getJSONArray("available_theme_list");
						newThemeIds = new ArrayList<Integer>();
						for (int i = 0; i < availableThemeList.length(); i++) {
							int themeId = availableThemeList.getJSONObject(i).getInt("theme_id");
							int themeEdition = availableThemeList.getJSONObject(i).getInt("theme_edition");
							// A theme counts as new if it is not known locally or its stored
							// revision differs from the server edition; nothing is collected while
							// themeById is still null.
							if (themeById != null) {
								boolean flag = !themeById.containsKey(themeId);
								if (!flag) {
									Theme theme = themeById.get(themeId);
									flag = (theme != null && theme.revision != themeEdition);
								}
								if (flag) {
									newThemeIds.add(themeId);
								}
							}
							// The themes table is kept to one row per user and theme: a row is
							// inserted the first time and only its edition is updated afterwards.
							if (countThemeById(themeId) == 0) {
								db = GlobalVariables.dbHelper.getReadableDatabase();
								ContentValues values = new ContentValues();
								values.put("user_name", GlobalVariables.userProfile.getUserName());
								values.put("theme_id", themeId);
								values.put("theme_edition", themeEdition);
								db.insert("themes", null, values);
								db.close();
							} else {
								db = GlobalVariables.dbHelper.getReadableDatabase();
								db.execSQL("UPDATE themes SET theme_edition = "
										+ themeEdition
										+ " WHERE user_name = ? AND theme_id = "
										+ themeId
										+ ";",
										new Object[] { GlobalVariables.userProfile.getUserName() });
								db.close();
							}
						}
						
						// Details are fetched only for new or changed themes, in a single request.
						if (newThemeIds.size() > 0) {
							ArrayList<Integer> themeIdList = newThemeIds;
							
							JSONObject reqData = new JSONObject();
							
							JSONArray themeIds = new JSONArray(themeIdList);
							
							try {
								String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
								reqData.put("theme_id_list", themeIds);
								reqData.put("theme_level", "1");
								reqData.put("app_id", AppConfig.appCode);
								reqData.put("app_type_id", AppConfig.storeType);
								reqData.put("app_platform", "AND");
								reqData.put("app_ver", appVersion);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							
							HttpRequestTask task = new HttpRequestTask(
									"userGetThemeInfo/",
									"Theme",
									"userGetThemeInfo",
									reqData,
									this,
									false);
							task.execute(apiUrl);
						}
						
						themeButton.setVisibility(View.VISIBLE);
						// The theme button is shown only when at least two themes are available;
						// no data or any error hides it.
						if (availableThemeList.length() < 2) {
							themeButton.setVisibility(View.GONE);
						}
						
					} else {
						themeButton.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					themeButton.setVisibility(View.GONE);
					
					e.printStackTrace();
				}
			}
		} else {
			themeButton.setVisibility(View.GONE);
		}
	}
	
	private void confirmBooksDeleted(boolean success, String message, JSONObject response) {
		GlobalVariables.logDebug();
		
		// The map is reloaded when it is null or empty, because the thumbnail step below looks
		// books up in it.
		if (GlobalVariables.bookMap == null || GlobalVariables.bookMap.isEmpty()) {
			loadBookMapFromDB();
		}
		
		long beforeTime = System.currentTimeMillis();
		
		if (success) {
			JSONObject data = response.optJSONObject("data");
			if (data != null) {
				JSONArray bookArray = data.optJSONArray("books");
				if (bookArray != null) {
					
					ArrayList<Integer> thumbnailIds = new ArrayList<Integer>();
					
					File thumbnailsDir = new File(AppConfig.getThumbnailDir());
					if (!thumbnailsDir.isDirectory()) {
						boolean hasDirCreated = thumbnailsDir.mkdirs();
						LogD("MyBookActivity", "hasDirCreated = " + hasDirCreated);
					}
					
					// Confirmed ids are collected into an SQL list such as "(3,7)"; if it stays
					// "()", no book was confirmed and the DELETE is skipped.
					String bookIdToDelete = "(";
					for (int i = 0; i < bookArray.length(); i++) {
						
						int bookId = bookArray.optJSONObject(i).optInt("book_id");
						boolean confirm = bookArray.optJSONObject(i).optInt("confirm", 0) == 1;
						
						if (confirm) {
							
							if (bookIdToDelete.length() > 1) {
								bookIdToDelete += ",";
							}
							bookIdToDelete += bookId;
							
							File bookDir = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + bookId);
							LogD("MyBookActivity", "confirmBooksDeleted book remove:" + bookDir);
							if (bookDir.isDirectory()) {
								GlobalVariables.deleteDirectoryRecursive(bookDir);
							}
							
							// This must run before removeBook, while the book can still be looked
							// up in bookMap.
							deleteThumbnail(GlobalVariables.bookMap.get(bookId));
							
							removeBook(bookId);
						} else {
							// Unconfirmed books are kept; any of them without a local ".jpgmeb"
							// thumbnail is queued for one thumbnail request.
							String path = AppConfig.getThumbnailDir() + bookId + ".jpgmeb";
							File file = new File(path);
							if (!file.exists()) {
								thumbnailIds.add(bookId);
							}
						}
					}
					
					new StringBuilder("confirmBooksDeleted request thumbnail ").append(thumbnailIds.size());
					GlobalVariables.logVerbose();
					
					if (!thumbnailIds.isEmpty()) {
						fetchThumbnailPaths(thumbnailIds);
					}
					
					bookIdToDelete += ")";
					
					new StringBuilder("bookIdToDelete '").append(bookIdToDelete).append("'");
					GlobalVariables.logDebug();
					
					if (!bookIdToDelete.equals("()")) {
						
						String sqlQuery = "DELETE FROM mybooks WHERE user_name = ?"
								+ " and book_id IN " + bookIdToDelete;
						new StringBuilder("*** SQL: ").append(sqlQuery);
						GlobalVariables.logDebug();
						
						SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
						db.execSQL(sqlQuery, new Object[] { GlobalVariables.userProfile.getUserName() });
						db.close();
					}
				}
			}
		} else {
			showAlertMessage("Delete book false , " + message);
		}
		
		new StringBuilder("confirmBooksDeleted ").append(System.currentTimeMillis() - beforeTime).append(" ms");
		GlobalVariables.logInfo();
		
		// The shelf is redrawn and the syncing flag is cleared even when the request failed, so a
		// failed delete does not leave syncing stuck on.
		drawBooks(true);
		
		isSyncing = false;
		
		new StringBuilder("syncingBook set ").append(isSyncing);
		GlobalVariables.logVerbose();
	}
	
	private void handleMultipleOptKeys(boolean success, JSONObject response) {
		new StringBuilder("userGetMultipleOptkey  success").append(success);
		GlobalVariables.logVerbose();
		
		if (success) {
			try {
				JSONArray books = response.getJSONObject("data").optJSONArray("book");
				// A parse error on any book ends the loop and skips refreshThemeVersion; the patch
				// cleanup below still runs because it has its own try.
				for (int i = 0; i < books.length(); i++) {
					JSONObject book = books.getJSONObject(i);
					new StringBuilder("userGetMultipleOptkey :").append(book.toString(2));
					GlobalVariables.logVerbose();

					int bookId = book.optInt("book_id");

					String optKey = book.optString("opt_key");
					int pageCount = book.optInt("page_count");
					String bookPath = book.optString("book_path");

					String altOptKey = book.optString("alter_opt_key");
					// A missing alter_page_count becomes -1; the other numbers default to 0.
					int altPageCount = book.optInt("alter_page_count", -1);
					String altBookPath = book.optString("alter_book_path");

					int pdfStart = book.optInt("pdf_start");
					int pdfEnd = book.optInt("pdf_end");

					String encOptKey = null, encAltOptKey = null;
					Book2 bookObj = null;

					if (GlobalVariables.bookMap == null) {
						loadBookMapFromDB();
					}

					if (!GlobalVariables.bookMap.containsKey(bookId)) {
						loadBookFromDb(bookId);
					}
					bookObj = GlobalVariables.bookMap.get(bookId);

					String deviceId = GlobalVariables.deviceUuid.toString();

					if (GlobalVariables.userProfile == null) {
						GlobalVariables.loadUserProfile(this);
					}

					// Empty keys and the literal text "null" are not encoded, and the encoded
					// value stays null.
					if (optKey != null && !"".equals(optKey)
							&& !"null".equals(optKey)) {
						// The encoder input is user name, then salt, then key, in that order; the
						// device id is passed separately.
						String sumStr = GlobalVariables.userProfile.getUserName()
								+ GlobalVariables.userProfile.userId + optKey;
						try {
							encOptKey = ActivityCompat21.a.a(deviceId,
									sumStr);

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						new StringBuilder("opt_key '").append(optKey).append("'");
						GlobalVariables.logWarn();
					}

					if (altOptKey != null && !"".equals(altOptKey)
							&& !"null".equals(altOptKey)) {
						String sumStr = GlobalVariables.userProfile.getUserName()
								+ GlobalVariables.userProfile.userId + altOptKey;
						try {
							encAltOptKey = ActivityCompat21.a.a(deviceId,
									sumStr);

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						new StringBuilder("alter_opt_key '").append(altOptKey).append("'");
						GlobalVariables.logWarn();
					}

					try {
						SQLiteDatabase db = GlobalVariables.dbHelper
								.getWritableDatabase();
						try {
							String sqlQuery = "UPDATE mybooks "
									+ "SET page_count = "
									+ pageCount
									+ ", alter_page_count = "
									+ altPageCount
									+ ", enc_optkey = \""
									+ encOptKey
									+ "\", "
									+ "alter_enc_optkey = \""
									+ encAltOptKey
									+ "\", pdf_start = \""
									+ pdfStart
									+ "\", pdf_end = \""
									+ pdfEnd
									+ "\" "
									+ "WHERE user_name = ?"
									+ " AND book_id = " + bookId + ";";
							new StringBuilder("sql: ").append(sqlQuery);
							GlobalVariables.logVerbose();
							db.execSQL(sqlQuery, new Object[] { GlobalVariables.userProfile.getUserName() });
						} finally {
							db.close();
						}
					} catch (SQLiteException e) {
						e.printStackTrace();
					}

					// The in-memory book gets the same values just written to the row, so it
					// matches the database without a reload.
					if (bookObj != null) {
						bookObj.readCount = pageCount;
						bookObj.altProgress = altPageCount;
						bookObj.filePath = encOptKey;
						bookObj.offlinePath = encAltOptKey;
						bookObj.viewCount = pdfStart;
						bookObj.downloadCount = pdfEnd;
					} else {
						GlobalVariables.logWarn();
					}

				}

				refreshThemeVersion();

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
						&& ActivityCompat21.a.g(GlobalVariables.userProfile.getUserName())
						&& GlobalVariables.userProfile.getUserName() != null) {
					// The patch name is per user, so clearing it deletes only that user's
					// checkupdate row.
					String patch = "6.84_requestmultipleoptkey_"
							+ GlobalVariables.userProfile.getUserName();
					if (ActivityCompat21.a.e(patch)) {
						new StringBuilder("clearPatch '").append(patch).append("'");
						GlobalVariables.logDebug();
						SQLiteDatabase dbUpdate = GlobalVariables.dbHelper
								.getWritableDatabase();
						try {
							dbUpdate.execSQL(
									"DELETE FROM checkupdate WHERE patch = ?;",
									new String[] { patch });
						} finally {
							dbUpdate.close();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns false when the date is null, empty or "NULL" in any case, so a missing expiry never
	 * counts as expired.
	 */
	public static boolean isExpired(String expiryDate) {
		
		boolean isExpired = false;
		
		new StringBuilder("isExpired '").append(expiryDate).append("'");
		GlobalVariables.logWarn();
		
		if (expiryDate != null && !"NULL".equalsIgnoreCase(expiryDate)
				&& !"".equals(expiryDate)) {
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
			Date date = null;
			try {
				// The date-only string is padded to 23:59:59, so a book stays valid through the
				// whole of its last day; for example "2020-01-31" becomes 2020-01-31 23:59:59
				// local time.
				date = dateFormat.parse(expiryDate + " 23:59:59");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			
			Calendar today = Calendar.getInstance();
			// The stored time difference is in seconds and is scaled by 1000 before being added,
			// so the device clock is shifted by that offset before comparing; a difference of 3600
			// moves "now" one hour ahead.
			today.setTimeInMillis(today.getTimeInMillis() + bytesToLong(GlobalVariables.userProfile.getTimeDiff()) * 1000L);
			
			new StringBuilder("borrow_exp: ").append(expiryDate).append(", time_dff: ")
					.append(bytesToLong(GlobalVariables.userProfile.getTimeDiff()));
			GlobalVariables.logInfo();
			new StringBuilder("borrow_exp = ").append(calendar.getTimeInMillis()).append(", today_adjusted = ")
					.append(today.getTimeInMillis());
			GlobalVariables.logInfo();
			
			// Expired only when the adjusted now is strictly after the end of the expiry day.
			isExpired = today.after(calendar);
		}
		
		return isExpired;
	}
	
	// Derives a 128-bit AES key deterministically from the given seed bytes.
	private static byte[] deriveAesKey(byte[] key)
		throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		// Seeding the generator before it produces any output makes the key depend only on the
		// seed, so the same seed gives the same 16-byte key on each call.
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		// On API 17 and up the "Crypto" provider is asked for by name; this throws
		// NoSuchProviderException if that provider is absent.
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		}
		sr.setSeed(key);
		keyGen.init(128, sr);
		SecretKey secKey = keyGen.generateKey();
		
		return secKey.getEncoded();
	}
	
	@SuppressLint("SimpleDateFormat")
	private static long secondsSinceDate(String datetime) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		Date date = null;
		try {
			date = dateFormat.parse(datetime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		Calendar today = Calendar.getInstance();
		// Whole seconds, truncated toward zero; 90500 ms gives 90, and a date in the future gives
		// a negative result.
		return (long) ((double) (today.getTimeInMillis() - calendar.getTimeInMillis()) / 1000);
	}
	
	private void moveToCollection(ArrayList<Book2> moveBookList) {
		
		String bookIdListStr = "(";
		
		GlobalVariables.logVerbose();
		
		if (GlobalVariables.userProfile == null) {
			GlobalVariables.loadUserProfile(this);
		}
		SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
		for (Book2 b : moveBookList) {
			// -5 marks a book pack that holds several books
			if (b.bookId != -5) {
				new StringBuilder("Book = ").append(b.getTitle()).append(" :: ready for moving isOpened :: ")
						.append(db.isOpen());
				GlobalVariables.logVerbose();
				bookIdListStr += b.bookId + ",";
				b.layoutWeight = collectionId; // the shelf's copy follows the row's collection_id
				if (bookList.contains(b)) {
					bookList.remove(b);
				}
				if (isPackOpen) {
					if (openPackBooks.contains(b)) {
						openPackBooks.remove(b);
					}
				}
			} else {
				// For a pack, every inner book id goes into the update and the pack itself is
				// taken off the shelf; openPackBooks is not changed for packs.
				BookPack bp = (BookPack) b;
				for (Book2 bb : bp.books) {
					new StringBuilder("Book = ").append(bb.getTitle()).append(" :: ready for moving isOpened :: ")
							.append(db.isOpen());
					GlobalVariables.logVerbose();
					bookIdListStr += bb.bookId + ",";
					bb.layoutWeight = collectionId;
				}
				if (bookList.contains(bp)) {
					bookList.remove(bp);
				}
			}
		}
		
		new StringBuilder("before <movecollection> ***bookIdListStr = ").append(bookIdListStr);
		GlobalVariables.logVerbose();
		
		// The trailing comma is dropped, so ids 4 and 9 give "(4,9)"; with no ids the list is "()"
		// and the UPDATE matches no rows.
		if (bookIdListStr.endsWith(",")) {
			bookIdListStr = bookIdListStr.substring(0, bookIdListStr.length() - 1) + ")";
		} else {
			bookIdListStr += ")";
		}
		
		new StringBuilder("after <movecollection> ***bookIdListStr = ").append(bookIdListStr).append("   **   ")
				.append(GlobalVariables.bookMap.size());
		GlobalVariables.logVerbose();
		
		db.execSQL("UPDATE mybooks SET collection_id = " + collectionId + " WHERE user_name = ?"
				+ " AND book_id IN " + bookIdListStr + ";",
				new Object[] { GlobalVariables.userProfile.getUserName() });
		db.close();
		
		// This flag records that the shelf list was changed here.
		bookListChanged = true;
	}

	/**
	 * Handles the mybooks sync response. It checks the verify code, stores server time and bundle
	 * type, then merges the server book list into bookMap and the mybooks table. After that it
	 * expires, deletes or reports books the server no longer lists, and finally redraws the shelf.
	 */
	private void syncMyBooks(boolean success, String tag, JSONObject result) {
		// isSyncing is true for the whole pass. Its final value comes from keepSyncing at the end.
		isSyncing = true;
		new StringBuilder("syncingBook set ").append(isSyncing);
		GlobalVariables.logDebug();
		if (!loadingDialogIsShowing()) showLoadingDialog("My Shelf", "Syncing books...Please wait.", true, false);

		new StringBuilder("---- syncMyBooks success: ").append(success).append(",message :").append(tag);
		GlobalVariables.logVerbose();

		boolean keepSyncing = false;
		boolean firstSync = false;
		boolean hasUpdates = false;
		
		if (success) {
			String serverVerifyCode = result.optString("server_verifycode", null);
			
			// On a failed verify code the method returns before anything is stored, not even the
			// server timestamp, and clears isSyncing.
			if (!checkVerifyCode(serverVerifyCode, result)) {
				GlobalVariables.logVerbose();
				GlobalVariables.logInfo();
				dismissLoadingDialog();
				isSyncing = false;
				return;
			}
			
			GlobalVariables.logVerbose();
			new StringBuilder("@sync: server_datetime: ").append(result.optString("server_datetime"));
			GlobalVariables.logVerbose();
			// The server time is stored before any book is processed, so it is kept even if a
			// later JSON error stops the merge.
			this.updateTimeStamp(result.optString("server_datetime").getBytes());
			
			int bundleType = result.optInt("bundle_type");
			String userName = GlobalVariables.userProfile.getUserName();
			
			SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[] {userName});
			
			// The bundle type is written, in the table and in the profile, only when a users row
			// exists for this user name. The read handle is closed before a writable one is
			// opened.
			if (c.moveToFirst()) {
				LogD("MyBookActivity", "rows = " + c.getCount());
				c.close();
				db.close();
				
				db = GlobalVariables.dbHelper.getWritableDatabase();
				
				try {
					db.execSQL("UPDATE users SET bundleType = ? WHERE user_name = ?",
							new Object[] {String.valueOf(bundleType), userName});
				} finally {
					db.close();
				}
				
				GlobalVariables.userProfile.position = bundleType;
			}

			// Taken before the merge so drawBooks can tell whether the shelf was empty before this
			// sync.
			firstSync = (bookList == null) || (bookList.isEmpty());
			
			// Loads local state first so the bookMap.containsKey checks below compare against
			// stored books.
			if ((GlobalVariables.bookMap == null) || (GlobalVariables.bookMap.isEmpty())) {
				loadBookMapFromDB();
			}
			
			ArrayList<Integer> bookIdsMissingThumbs = new ArrayList<Integer>();
			
			long start = System.currentTimeMillis();

			try {
				// getInt throws if "update" is missing. The catch below then leaves hasUpdates
				// false and the method ends by exiting edit mode.
				hasUpdates = (result.getInt("update") == 1);
				
				if (!hasUpdates) {
					LogD("MyBookActivity", "no update, mybooks is up to date");

					if (!"amc".equals("nwe") && !"onelibrary".equals("nwe")
							|| GlobalVariables.shelfBooks != null && !GlobalVariables.shelfBooks.isEmpty()
							|| AppConfig.storeType != 2) {
						showAlertMessage("My Shelf is up to date.");
					}
				} else {
					LogD("MyBookActivity", "has update...");

					String version;
					Integer count = 0;
					
					isPackOpen = false;
					GlobalVariables.isDebugMode = false;
					
					JSONObject data = result.getJSONObject("data");
					version = data.getString("version");
					count = data.getInt("count");
					
					JSONArray books = data.getJSONArray("books");
					
					GlobalVariables.mainTabActivity.getRootActivity();
					
					// Builds a SQL IN list such as "(12,34)" for ids 12 and 34: the first id goes
					// in here and later ids are appended at the i > 0 step, so this relies on
					// count being non-zero whenever books has entries. With no books it ends as
					// "()" and no NOT IN clause is added.
					String bookIdList = "(";
					
					if (count != 0) {
						bookIdList = "(" + books.getJSONObject(0).getInt("book_id");
					}
					
					ArrayList<String> updatedBookIds = new ArrayList<>();
					
					SQLiteDatabase db0;
					
					// If no writable database can be opened, the method returns here and the
					// ending steps (isSyncing reset, dialog handling, redraw) do not run.
					try {
						db0 = GlobalVariables.dbHelper.getWritableDatabase();
					} catch (SQLiteException e) {
						e.printStackTrace();
						return;
					}
					
					try {
						// One transaction covers the per-book updates, the wishlist deletes and
						// the batch insert of new books. It ends before the mybooks_version update
						// and the expire or delete pass, so those writes run outside it.
						db0.beginTransaction();
						
						ArrayList<Book2> newBookList = new ArrayList<Book2>();
						
						new StringBuilder("books.length: ").append(books.length());
						GlobalVariables.logTiming();
						long start1 = System.currentTimeMillis();
						
						for (int i = 0; i < books.length(); i++) {
							JSONObject obj = books.getJSONObject(i);
							
							start1 = System.currentTimeMillis();
							int bookId = obj.getInt("book_id");
							String bookName = GlobalVariables.cleanText(obj.optString("book_name"));
							String author = GlobalVariables.cleanText(obj.optString("book_author"));
							int publisherId = obj.optInt("publisher_id");
							String publisherName = GlobalVariables.cleanText(obj.optString("publisher_name"));
							int categoryId = obj.optInt("category_id");
							String categoryName = GlobalVariables.cleanText(obj.optString("category_name"));
							int isSample = obj.optInt("is_sample");
							int bookFileSize = obj.optInt("book_file_size");
							int bookFileCount = obj.optInt("book_file_count");
							int sampleFileSize = obj.optInt("sample_file_size");
							int sampleFileCount = obj.optInt("sample_file_count");
							int bookEdition = obj.optInt("book_edition");
							String buyDate = obj.optString("buy_date");
							int pdfStart = obj.optInt("pdf_start");
							int pdfEnd = obj.optInt("pdf_end");
							
							bookIdList = i > 0 ? bookIdList + "," + bookId : bookIdList;
							updatedBookIds.add("" + bookId);
							
							// serverDate defaults to now in the same fixed-width, zero-padded form
							// as buy_date, so comparing the strings with compareTo orders them by
							// time. A buy_date of "0" is treated as no date.
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String serverDate = format.format(new Date());
							
							// a buy date in the future is replaced by the current time
							if (buyDate != null && !buyDate.equals("0") && buyDate.compareTo(serverDate) <= 0) {
								serverDate = buyDate;
							}
							
							obj.optDouble("book_cover_price");
							obj.optDouble("book_baht_price");
							obj.optDouble("book_dollar_price");
							obj.optDouble("book_ratings");
							String fileType = obj.optString("file_type");
							int hasStruct = obj.optInt("has_struct");
							int packSize = obj.optInt("pack_size");
							String thumbnailPath = obj.optString("book_thumbnail_path");
							String relatedBook = obj.optString("book_related");
							String relatedScore = obj.optString("book_related_score");
							int subsId = obj.optInt("subs_id");
							String subsName = GlobalVariables.cleanText(obj.optString("subs_name"));
							int bookIdOffset = obj.optInt("book_id_offset");
							int invertReadDirection = obj.optInt("invert_read_direction");
							int parentPackageBookId = obj.optInt("parent_package_book_id");
							String expireType = obj.optString("expire_type");
							
							// The server can send the literal string "null"; such paths, and empty
							// ones, are not recorded.
							if (thumbnailPath != null && !"null".equals(thumbnailPath) && !"".equals(thumbnailPath)) {
								if (thumbnailPaths == null) {
									thumbnailPaths = new TreeMap<>();
								}
								
								thumbnailPaths.put(bookId, thumbnailPath);
							}
							
							// For a full book the page count is the full file count.
							// sampleFileCount is the value stored as page_count.
							if (isSample != 1) {
								sampleFileCount = bookFileCount;
							}
							
							int alterIsAvailable = obj.optInt("alter_is_available");
							// -1 marks an alternate-file field as absent. The same -1 values are
							// written to the table when no alternate is available.
							int alterBookFileSize = -1;
							int alterBookFileCount = -1;
							int alterSampleFileSize = -1;
							int alterSampleFileCount = -1;
							int alterBookEdition = -1;
							int alterPackSize = -1;
							String alterFileType = "";
							
							if (alterIsAvailable == 1) {
								alterBookFileSize = obj.optInt("alter_book_file_size", -1);
								alterBookFileCount = obj.optInt("alter_book_file_count", -1);
								alterSampleFileSize = obj.optInt("alter_sample_file_size", -1);
								alterSampleFileCount = obj.optInt("alter_sample_file_count", -1);
								alterBookEdition = obj.optInt("alter_book_edition", -1);
								alterPackSize = obj.optInt("alter_pack_size", -1);
								alterFileType = obj.optString("alter_file_type");
								obj.optInt("alter_page_count", -1);
							}

							if (isSample != 1) {
								alterSampleFileCount = alterBookFileCount;
							}
							
							int tocVer = obj.optInt("toc_ver");
							int seriesId = obj.optInt("series_id");
							String seriesName = obj.optString("series_name");
							int seriesIssueId = obj.optInt("series_issue_id");
							boolean allowCapture = obj.optInt("allow_capture") == 1;
							
							// With the library feature, a missing borrow date defaults to the
							// epoch start, which counts as already expired. Otherwise it is null.
							String validThroughDate = obj.optString("borrow_expired_date",
									AppConfig.storeFeatures.contains("library") ? "1970-01-01 00:00:00" : null);
							// The validation code depends on book id, valid-through date and
							// sample flag. A mismatch with the stored code forces a row update.
							String validation = UserDatabaseHelper.computeHash(GlobalVariables.userProfile.getUserName(), bookId, validThroughDate, isSample);
							
							String bookIdStr = String.valueOf(bookId);
							
							if (GlobalVariables.bookMap.containsKey(bookId)) {
								boolean fileHasUpdate = false;
								boolean updateDBInfo = false;
								Book2 localBook;
								
								if (GlobalVariables.bookMap.containsKey(bookId)) {
									localBook = GlobalVariables.bookMap.get(bookId);
								} else {
									localBook = new Book2(bookId);
									GlobalVariables.bookMap.put(bookId, localBook);
									
									addBook(localBook);
								}
								
								if (localBook.sharedCode == null || localBook.pin == null
										|| !localBook.sharedCode.equals(validation)) {
									updateDBInfo = true;
								}
								
								int currentBookEdition = localBook.updateCount;
								int hasNewEdition = 0;
								int wasSample = localBook.opened ? 1 : 0;
								int isActive = localBook.selected ? 1 : 0;
								int useAlterFile = localBook.getMode();
								
								// A newer edition of either the main or the alternate file drops
								// the cached thumbnail and sets has_new_edition.
								if (alterBookEdition > localBook.packIndex || bookEdition > currentBookEdition) {
									deleteThumbnail(localBook);
									hasNewEdition = 1;
									updateDBInfo = true;
								}
								
								boolean deleteAlterBookFile = false;
								
								// useAlterFile > 0 means the local copy reads the alternate file.
								// If the server withdraws the alternate, the book falls back to
								// the main file and the alternate files are deleted. A newer
								// alternate edition or a changed alternate file type forces a
								// re-download.
								if (useAlterFile > 0) {
									if (alterIsAvailable == 0) {//alter stop, switch to use main file
										deleteAlterBookFile = true;
										useAlterFile = 0;
										updateDBInfo = true;
										fileHasUpdate = false;
									} else if (alterBookEdition > localBook.packIndex) {
										fileHasUpdate = true;
									} else if (!alterFileType.equals(localBook.altFileType)) {//alter file type changed
										updateDBInfo = true;
										fileHasUpdate = true;
									}
								} else {
									if (currentBookEdition < bookEdition) {
										fileHasUpdate = true;
									}
									
									if (!fileType.equals(localBook.fileType)) {
										// ถ้ามีการเปลี่ยนแปลง filetype
										fileHasUpdate = true;
										updateDBInfo = true;
									}
									
									if (!localBook.isPartOfPack && alterIsAvailable == 1) {//start to have alter file
										// -1 marks an alternate file as available but not yet
										// chosen. New books get the same value.
										useAlterFile = -1;
										hasNewEdition = 1;
										updateDBInfo = true;
									}
								}

								new StringBuilder("Test hasNewEdition before = ").append(hasNewEdition);
								GlobalVariables.logDebug();
								
								// Switching between sample and full reactivates the book and
								// forces its files to be fetched again, since fileHasUpdate leads
								// to the local folder being deleted below.
								if (isSample != wasSample) {
									isActive = 1;
									hasNewEdition = 1;
									fileHasUpdate = true;
									updateDBInfo = true;
								}

								new StringBuilder("Test hasNewEdition before = ").append(hasNewEdition);
								GlobalVariables.logDebug();
								
								boolean seriesChanged;
								
								if (seriesId == localBook.altBookId && seriesIssueId == localBook.sortRank) {
									seriesChanged = false;
								} else {
									updateDBInfo = true;
									seriesChanged = true;
								}

								// Checked only when no earlier rule has already asked for a write.
								// Any server field that differs from the in-memory book forces a
								// full row update.
								if (!updateDBInfo && (bookEdition != localBook.updateCount
										|| !bookName.equals(localBook.getTitle())
										|| !author.equals(localBook.getAuthor())
										|| publisherId != localBook.displayOrder
										|| !publisherName.equals(localBook.getPublisher())
										|| categoryId != localBook.ranking
										|| !categoryName.equals(localBook.getSearchKey())
										|| localBook.opened != (isSample == 1)
										|| bookFileSize != localBook.lastPage
										|| sampleFileCount != localBook.readCount
										|| sampleFileSize != localBook.progress
										|| !serverDate.equals(localBook.serverDate)
										|| packSize != localBook.getCurrentPageIndex()
										|| localBook.hasStruct != (hasStruct == 1)
										|| !relatedBook.equals(localBook.hint)
										|| !relatedScore.equals(localBook.note)
										|| subsId != localBook.subsId
										|| expireType != localBook.description
										|| !subsName.equals(localBook.subsName)
										|| bookIdOffset != localBook.sortOrder
										|| localBook.bundleSelected != (invertReadDirection == 1)
										|| localBook.lastPage == 0 && localBook.progress == 0
										|| alterBookEdition > localBook.packIndex
										|| alterBookFileSize != localBook.altPage
										|| alterSampleFileSize != localBook.altCurrentPage
										|| alterSampleFileCount != localBook.altProgress
										|| alterPackSize != localBook.altPages
										|| allowCapture == Book2.verifyHash(GlobalVariables.userProfile.userId,
												Integer.toString(localBook.bookId), localBook.encryptedId)
										|| tocVer != localBook.remoteVersion
										|| seriesName != localBook.coverUrl
										|| pdfStart != localBook.viewCount
										|| pdfEnd != localBook.downloadCount
										|| parentPackageBookId != localBook.sequence)) {
									new StringBuilder("'").append(localBook.getTitle()).append("' db update 2 '").append(bookName).append("'").append(localBook.getTitle().equals(bookName));
									GlobalVariables.logDetail();
									updateDBInfo = true;
								}

								boolean updateThumbnail;
								
								if (thumbnailPath != null && !thumbnailPath.equals(localBook.thumbnailPath)) {
									new StringBuilder("'").append(localBook.getTitle()).append("' db update 3 thumbnailpath");
									GlobalVariables.logDetail();
									updateThumbnail = true;
									updateDBInfo = true;
								} else {
									updateThumbnail = false;
								}
								
								// The book folder is deleted so old files are never read as the
								// new edition, and countFiles refreshes the cached file count. The
								// book is also dropped from the current selection.
								if (fileHasUpdate || deleteAlterBookFile) {
									new StringBuilder("Sync ").append(localBook.getTitle()).append(" bookFileHasUpdate ").append(fileHasUpdate).append(" deleteAlterBookFile ").append(deleteAlterBookFile);
									GlobalVariables.logInfo();

									File bookFolderPath = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + bookIdStr);
									
									if (bookFolderPath.isDirectory()) {
										GlobalVariables.deleteDirectoryRecursive(bookFolderPath);
										localBook.countFiles();
									}
									
									for (int i1 = 0; i1 < selectedIds.size(); i1++) {
										if (selectedIds.get(i1).intValue() == bookId) {
											selectedIds.remove(i1);
										}
									}
								}

								if (updateDBInfo) {
									// The placeholders in this SET list follow the order of the
									// args array below. Appended clauses take their values from
									// extraArgs in the order they are appended, and the WHERE
									// user_name and book_id values go last, so any column added
									// here needs a matching entry in the same place in each list.
									String sql = "UPDATE " + "mybooks" + " SET book_edition = ?,book_name = ?,author = ?,publisher_id = ?,publisher_name = ?,category_id = ?,category_name = ?,is_sample = ?,book_filesize = ?,page_count = ?,sample_filesize = ?,buy_date = ?,pack_size = ?, has_new_edition = ?, file_type = ?, has_struct = ?, is_active = ?,related_book = ?,related_score = ?,subs_id = ?,subs_name = ?,book_id_offset = ?,invert_read_direction = ?, valid_through_date = ?, valid_through_validation = ?, toc_ver = ?, series_id = ?, series_name = ?, series_issue_id = ?, pdf_start = ?, pdf_end = ?, parent_package_book_id = ?,expire_type = ?";
									ArrayList<Object> extraArgs = new ArrayList<Object>();
									
									// The reading position and bookmark are cleared when the file
									// type changes.
									if (!fileType.equals(localBook.fileType)) {
										sql += ", current_page = 0, current_chapter = 0, bookmark = NULL";
									}
									
									if (alterIsAvailable == 1) {
										sql += ", alter_is_available = 1, alter_file_type = ?, alter_book_file_size = ?"
												+ ", alter_sample_file_size = ?, alter_book_edition = ?"
												+ ", alter_pack_size = ?, alter_page_count = ?"
												+ ", is_use_alter = ?";
										extraArgs.add(alterFileType);
										extraArgs.add(alterBookFileSize);
										extraArgs.add(alterSampleFileSize);
										extraArgs.add(alterBookEdition);
										extraArgs.add(alterPackSize);
										extraArgs.add(alterSampleFileCount);
										extraArgs.add(useAlterFile);
									} else {
										sql += ", alter_is_available = 0, alter_file_type = NULL, alter_book_file_size = -1, alter_sample_file_size = -1, alter_book_edition = -1, alter_pack_size = -1, alter_page_count = -1, is_use_alter = -1";
									}

									if (tocVer != localBook.remoteVersion) {
										sql += ", toc = NULL";
									}

									// These local-only fields are not sent by the server. They are
									// saved here and written back after the refresh so it keeps
									// them.
									int currentPage = localBook.version;
									boolean newFlag = localBook.updating;
									String lastReadDate = localBook.lastReadDate;
									String syncDate = localBook.syncDate;
									String localBuyDate = localBook.updatedDate;
									
									// local_buy_date is refreshed only when the files must be
									// fetched again.
									if (fileHasUpdate) {
										localBuyDate = format.format(Calendar.getInstance().getTime());
										sql += ", local_buy_date = ?";
										extraArgs.add(localBuyDate);
									}

									if (updateThumbnail) {
										sql += ", book_thumbnail_path = ?";
										extraArgs.add(thumbnailPath);
										localBook.thumbnailPath = thumbnailPath;
									}
									
									localBook.setEncryptedIdFor(allowCapture);
									
									sql += ", allow_capture_code = ?";
									extraArgs.add(String.valueOf(localBook.encryptedId));
									
									Object[] args = {
										bookEdition,
										bookName,
										author,
										publisherId,
										publisherName,
										categoryId,
										categoryName,
										isSample,
										bookFileSize,
										sampleFileCount,
										sampleFileSize,
										serverDate,
										packSize,
										hasNewEdition,
										fileType,
										hasStruct,
										isActive,
										relatedBook,
										relatedScore,
										subsId,
										subsName,
										bookIdOffset,
										invertReadDirection,
										validThroughDate,
										validation,
										tocVer,
										seriesId,
										seriesName,
										seriesIssueId,
										pdfStart,
										pdfEnd,
										parentPackageBookId,
										expireType
									};
									
									ArrayList<Object> bindArgs = new ArrayList<Object>();
									Collections.addAll(bindArgs, args);
									bindArgs.addAll(extraArgs);
									bindArgs.add(GlobalVariables.userProfile.getUserName());
									bindArgs.add(bookId);
									
									db0.execSQL(sql + " WHERE user_name = ? AND book_id = ?", bindArgs.toArray());
									
									localBook.updateCount = bookEdition;
									localBook.title = bookName;
									localBook.author = author;
									localBook.displayOrder = publisherId;
									localBook.publisher = publisherName;
									localBook.ranking = categoryId;
									localBook.searchKey = categoryName;
									localBook.opened = isSample == 1;
									localBook.lastPage = bookFileSize;
									localBook.readCount = sampleFileCount;
									localBook.progress = sampleFileSize;
									localBook.setServerDate(serverDate);
									localBook.pages = packSize;
									localBook.downloaded = hasNewEdition == 1;
									localBook.fileType = fileType;
									localBook.hasStruct = hasStruct == 1;
									localBook.selected = isActive == 1;
									localBook.hint = relatedBook;
									localBook.note = relatedScore;
									localBook.subsId = subsId;
									localBook.subsName = subsName;
									localBook.sortOrder = bookIdOffset;
									localBook.bundleSelected = invertReadDirection == 1;
									localBook.version = currentPage;
									localBook.updating = newFlag;
									localBook.setLastReadDate(lastReadDate);
									localBook.setSyncDate(syncDate);
									localBook.setUpdatedDate(localBuyDate);
									localBook.viewCount = pdfStart;
									localBook.downloadCount = pdfEnd;
									localBook.isPartOfPack = alterIsAvailable == 1;
									localBook.altFileType = alterFileType;
									localBook.altPage = alterBookFileSize;
									localBook.altCurrentPage = alterSampleFileSize;
									localBook.packIndex = alterBookEdition;
									localBook.altPages = alterPackSize;
									localBook.altProgress = alterSampleFileCount;
									localBook.subMode = useAlterFile;
									localBook.remoteVersion = tocVer;
									localBook.description = expireType;
									localBook.setSequence(parentPackageBookId);
									
									if (tocVer != 0) {
										localBook.setInStore(true);
									}
									
									if (localBook.getRemoteVersion() != tocVer) {
										localBook.setViewer((PdfToc) null);
									}
									
									localBook.setAltBookId(seriesId);
									localBook.setCoverUrl(seriesName);
									localBook.setSortRank(seriesIssueId);
									
									localBook.setPin(validThroughDate);
									localBook.setSharedCode(validation);
									
									// A book whose active state equals the archive mode does not
									// belong in the current view and is taken out of bookList.
									// Otherwise its thumbnail is requested.
									if (getArchiveMode() == localBook.isSelected()) {
										if (bookList.contains(localBook)) {
											bookList.remove(localBook);
										}
									} else {
										requestMissingThumbnail(localBook, false);
									}
								}
								
								// A changed series id or issue id needs the shelf entry regrouped.
								if (seriesChanged) {
									upsertBookEntry(localBook);
								}
								
							} else {
								// Books read in reverse direction open at the last page: 120 pages
								// gives start page 119.
								int startPage = invertReadDirection == 1 ? (sampleFileCount - 1) : 0;
								boolean groupChanged = false;
								boolean foundInMap = true;
								Book2 localBook;
								
								if (GlobalVariables.bookMap.containsKey(bookId)) {
									localBook = GlobalVariables.bookMap.get(bookId);
									
									if (localBook.getAltBookId() != seriesId || localBook.getSubsId() != subsId) {
										groupChanged = true;
									}
								} else {
									localBook = new Book2(bookId);
									GlobalVariables.bookMap.put(bookId, localBook);
									foundInMap = false;
								}
								
								localBook.setUpdateCount(bookEdition);
								localBook.setTitle(bookName);
								localBook.setAuthor(author);
								localBook.setDisplayOrder(publisherId);
								localBook.setPublisher(publisherName);
								localBook.setRanking(categoryId);
								localBook.setSearchKey(categoryName);
								localBook.setOpened(isSample == 1);
								localBook.setLastPage(bookFileSize);
								localBook.setReadCount(sampleFileCount);
								localBook.setProgress(sampleFileSize);
								localBook.setServerDate(serverDate);
								localBook.setSyncDate("0");
								localBook.setPages(packSize);
								localBook.setDownloaded(false);
								localBook.setFileType(fileType);
								localBook.setHasStruct(hasStruct == 1);
								localBook.setSelected(true);
								localBook.setHint(relatedBook);
								localBook.setNote(relatedScore);
								localBook.setSubsId(subsId);
								localBook.setSubsName(subsName);
								localBook.setSortOrder(bookIdOffset);
								localBook.setBundleSelected(invertReadDirection == 1);
								localBook.setVersion(startPage);
								localBook.setUpdating(true);
								localBook.setLastReadDate("0");
								localBook.setViewCount(pdfStart);
								localBook.setDownloadCount(pdfEnd);
								localBook.setPartOfPack(alterIsAvailable == 1);
								localBook.setAltFileType(alterFileType);
								localBook.setAltPage(alterBookFileSize);
								localBook.setAltCurrentPage(alterSampleFileSize);
								localBook.setPackIndex(alterBookEdition);
								localBook.setAltPages(alterPackSize);
								localBook.setAltProgress(alterSampleFileCount);
								localBook.setSubMode(-1);
								localBook.setOfflineDate("0");
								localBook.setRemoteVersion(tocVer);
								localBook.setAltBookId(seriesId);
								localBook.setCoverUrl(seriesName);
								localBook.setSortRank(seriesIssueId);
								localBook.setDescription(expireType);
								localBook.setSequence(parentPackageBookId);
								
								if (tocVer != 0) {
									localBook.setInStore(true);
								}
								
								if (localBook.getRemoteVersion() != tocVer) {
									localBook.setViewer((PdfToc) null);
								}
								
								localBook.setPin(validThroughDate);
								localBook.setSharedCode(validation);
								
								localBook.setThumbnailPath(thumbnailPath);
								localBook.setEncryptedIdFor(allowCapture);
								
								if (!foundInMap) {
									addBook(localBook);
								} else if (groupChanged) {
									upsertBookEntry(localBook);
								}
								
								// New books are gathered here and inserted in one batch after the
								// loop.
								newBookList.add(localBook);
								
								if (getArchiveMode() == localBook.isSelected() && bookList.contains(localBook)) {
									bookList.remove(localBook);
								}
							}
							
							// For vendor "NIP", a purchased (non-sample) book is removed from that
							// user's wishlist.
							if ("NIP".equals(AppConfig.vendorCode) && isSample == 0) {
								Cursor c0 = db0.rawQuery("SELECT * FROM wishlist WHERE user_name = ? AND book_id = ?", new String[] {GlobalVariables.userProfile.getUserName(), "" + bookId});
								
								if (c0.moveToFirst()) {
									c0.close();
									
									db0.execSQL("DELETE FROM wishlist WHERE user_name = ? AND book_id = ?", new Object[] {GlobalVariables.userProfile.getUserName(), bookId});
								} else {
									c0.close();
								}
							}
						}
						
						long end = System.currentTimeMillis();
						
						if (!newBookList.isEmpty()) {
							DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
							// The list is sorted with LatestDateComparator and inserted from the
							// end, so insert order is the reverse of the comparator order. Each
							// row gets its own local_buy_date with milliseconds.
							Collections.sort(newBookList, new LatestDateComparator());
							
							for (int j = newBookList.size() - 1; j >= 0; j--) {
								Book2 book = newBookList.get(j);
								
								if (book.getFileCount() < 0) {
									book.countFiles();
								}

								// Books that have files on disk but no active file path are queued
								// for requestMultipleOptKeys.
								if (book.getFileCount() > 0
										&& (book.getActiveFilePath() == null || "null".equals(book.getActiveFilePath()) || "".equals(book.getActiveFilePath()))) {
									bookIdsMissingThumbs.add(book.getBookId());
								}

								String localBuyDate = format.format(Calendar.getInstance().getTime());
								
								GlobalVariables.bookMap.get(book.getBookId()).setUpdatedDate(localBuyDate);
								
								db0.execSQL("INSERT INTO " + "mybooks" + " (user_name,book_id,book_edition,book_name,author,publisher_id,publisher_name,category_id,category_name,is_sample,book_filesize,page_count,sample_filesize,buy_date,local_buy_date,pack_size,file_type,has_struct,related_book,related_score,subs_id,subs_name,book_id_offset,invert_read_direction,current_page,valid_through_date, valid_through_validation,book_thumbnail_path,alter_is_available,is_use_alter,alter_file_type,alter_book_file_size,alter_sample_file_size,alter_book_edition,alter_pack_size,alter_page_count,toc_ver,series_id,series_name,series_issue_id,allow_capture_code,pdf_start,pdf_end,parent_package_book_id,expire_type) VALUES (?,?,?,?,? ,?,?,?,?,? ,?,?,?,?,? ,?,?,?,?,? ,?,?,?,?,? ,?,? ,?,?,? ,?,?,?,?,?,? ,?,?,?,?,? ,?,?,?,?)",
									new Object[] {
										GlobalVariables.userProfile.getUserName(),
										book.getBookId(),
										book.getUpdateCount(),
										book.getTitle(),
										book.getAuthor(),
										book.getDisplayOrder(),
										book.getPublisher(),
										book.getRanking(),
										book.getSearchKey(),
										book.isOpened(),
										book.getLastPage(),
										book.getReadCount(),
										book.getProgress(),
										book.getServerDate(),
										book.getUpdatedDate(),
										book.getCurrentPageIndex(),
										book.getFileType(),
										book.isHasStruct(),
										book.getHint(),
										book.getNote(),
										book.getSubsId(),
										book.getSubsName(),
										book.getSortOrder(),
										book.isBundleSelected() ? 1 : 0,
										book.getVersion(),
										book.getPin(),
										book.getSharedCode(),
										book.getThumbnailPath() == null ? "" : book.getThumbnailPath(),
										book.isPartOfPack() ? 1 : 0,
										book.isPartOfPack() ? -1 : 0,
										book.getAltFileType(),
										book.getAltPage(),
										book.getAltCurrentPage(),
										book.getPackIndex(),
										book.getAltPages(),
										book.getAltProgress(),
										book.getRemoteVersion(),
										book.getAltBookId(),
										book.getCoverUrl(),
										book.getSortRank(),
										book.getEncryptedId(),
										book.getViewCount(),
										book.getDownloadCount(),
										book.getSequence(),
										book.getDescription()
									}
								);
							}
						}
						
						db0.setTransactionSuccessful();
						db0.endTransaction();
					
						db0.execSQL("UPDATE users SET mybooks_version = ? WHERE user_name = ?",
								new Object[] {version, GlobalVariables.userProfile.getUserName()});
						
						// parseInt throws NumberFormatException on a non-numeric version, and the
						// JSONException catch below does not handle that.
						GlobalVariables.userProfile.setRank(Integer.parseInt(version));
						
						bookIdList = bookIdList + ")";
						String notInClause = "";
						
						if (!bookIdList.equals("()")) {
							notInClause = " and book_id NOT IN " + bookIdList;
						}
						
						if (AppConfig.storeFeatures.contains("library")) {
							// books missing from the server list are marked as expired
							for (Integer id : GlobalVariables.bookMap.keySet()) {
								if (!updatedBookIds.contains("" + id)) {
									Book2 book = GlobalVariables.bookMap.get(id);
									
									int sampleFlag = book.isOpened() ? 1 : 0;
									String expiredValidation = UserDatabaseHelper.computeHash(GlobalVariables.userProfile.getUserName(), id.intValue(), "1970-01-01 00:00:00", sampleFlag);
									
									book.setPin("1970-01-01 00:00:00");
									book.setSharedCode(expiredValidation);

									new StringBuilder("set Expired Book: ").append(book.getTitle());
									GlobalVariables.logStats();
									db0.execSQL("UPDATE " + "mybooks" + " SET valid_through_date = ?, valid_through_validation = ? WHERE user_name = ? AND book_id = ?", new Object[] {"1970-01-01 00:00:00", expiredValidation, GlobalVariables.userProfile.getUserName(), id});
								}
							}
							
							keepSyncing = false;
						} else {
							// Removes sample rows that are not in the server list. If the list was
							// empty, notInClause is empty and every sample row of this user is
							// deleted.
							String sql = "DELETE FROM mybooks WHERE is_sample = 1 and user_name = ?" + notInClause;
							new StringBuilder("*** SQL: ").append(sql);
							GlobalVariables.logVerbose();
							db0.execSQL(sql, new Object[] {GlobalVariables.userProfile.getUserName()});
							
							JSONArray mybooksToDelete = new JSONArray();
							boolean hasBooksToDelete = false;
							ArrayList<Integer> bookIdsToDelete = new ArrayList<Integer>();
							
							for (Integer id : GlobalVariables.bookMap.keySet()) {
								if (!updatedBookIds.contains("" + id)) {
									String expireDate = GlobalVariables.bookMap.get(id).getPin();
									
									// Read as !hasMultiCatBuffet || (not expired && not
									// "promotion"). Without multi-cat buffet every book absent
									// from the server list is handled; with it, only unexpired
									// non-promotion books are.
									if (!AppConfig.hasMultiCatBuffet || !isExpired(expireDate)
											&& !"promotion".equals(GlobalVariables.bookMap.get(id).getDescription())) {
										// Samples are deleted locally at once (folder, thumbnail,
										// then the entry after the loop). Full books stay in
										// bookMap and are only reported to the server through
										// confirmBooksDeleted.
										if (GlobalVariables.bookMap.get(id).isOpened()) {//is sample
											new StringBuilder("delete sample ").append(id);
											GlobalVariables.logVerbose();
											
											File sampleDir = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + id);
											
											LogD("MyBookActivity", "book remove:" + sampleDir);
											
											if (sampleDir.isDirectory() && !GlobalVariables.deleteDirectoryRecursive(sampleDir)) {
												GlobalVariables.showFileMissingAlert(this);
											}
											
											deleteThumbnail(GlobalVariables.bookMap.get(id));
											
											bookIdsToDelete.add(id);
											continue;
										}
										
										new StringBuilder("MYBOOKS confirmBooksDeleted ").append(id);
										GlobalVariables.logVerbose();
										mybooksToDelete.put(id);
										hasBooksToDelete = true;
									}
								}
							}
							
							for (Integer id : bookIdsToDelete) {
								removeBook(id.intValue());
							}
							
							if (hasBooksToDelete) {
								new StringBuilder("book_id_list: ").append(mybooksToDelete.toString());
								GlobalVariables.logVerbose();
								JSONObject jsonIds = new JSONObject();
								jsonIds.put("token", GlobalVariables.userProfile.getFilePath());
								jsonIds.put("book_id_list", mybooksToDelete);
								
								new StringBuilder("confirmBooksDeleted jsonObj: ").append(jsonIds.toString());
								GlobalVariables.logVerbose();
								new HttpRequestTask("confirmBooksDeleted", "MyBook", "confirmBooksDeleted", jsonIds, this, false).execute(secureApiUrl);
								
								// The sync stays open until the confirmBooksDeleted response
								// arrives.
								keepSyncing = true;
							} else {
								keepSyncing = false;
							}
						}
					} finally {
						if (db0 != null) {
							db0.close();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			new StringBuilder("syncmybook process time ").append(System.currentTimeMillis() - start).append(" ms");
			GlobalVariables.logStats();

			// Under this condition the missing-path scan covers every book in bookMap, skipping
			// ids already queued.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && ActivityCompat21.a.g(GlobalVariables.userProfile.getUserName())) {
				for (Book2 book : GlobalVariables.bookMap.values()) {
					if (book.getFileCount() < 0) {
						book.countFiles();
					}
					
					if (!bookIdsMissingThumbs.contains(book.getBookId()) && book.getFileCount() > 0
							&& (book.getActiveFilePath() == null || "null".equals(book.getActiveFilePath()) || "".equals(book.getActiveFilePath()))) {
						bookIdsMissingThumbs.add(book.getBookId());
					}
				}
			}

			if (!bookIdsMissingThumbs.isEmpty()) {
				requestMultipleOptKeys(bookIdsMissingThumbs);
			}
		} else if ("MYBOOKInvalidToken".equals(tag)) {
			showConnectionError();
		}
		
		// isSyncing stays true only when a confirmBooksDeleted request was sent. That keeps the
		// loading dialog up while the request is pending.
		isSyncing = keepSyncing;
		new StringBuilder("syncingBook set ").append(isSyncing);
		GlobalVariables.logDetail();
		
		// A redraw happens only when the server sent updates; otherwise the shelf just leaves edit
		// mode.
		if (success) {
			if (hasUpdates) {
				refreshThemeVersion();

				drawBooks(firstSync);
			} else {
				exitEditMode();
			}
			
			if (isSyncing) {
				showLoadingDialog("My Shelf", "Syncing books...Please wait.", true, false);
			} else {
				GlobalVariables.logInfo();
				dismissLoadingDialog();
			}
		} else {
			dismissLoadingDialog();
		}

		// Cleared and set to null at the end of every pass that gets this far.
		if (badThumbnailIds != null) {
			badThumbnailIds.clear();
			badThumbnailIds = null;
		}
	}
	static final String plainApiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	public LinearLayout searchLayout;
    public RelativeLayout sortLayout;
    public RelativeLayout bottomLayout;

    /**
     * A null book is ignored. The thumbnail file is the thumbnail dir plus the book id plus
     * ".jpgmeb".
     */
    public static void deleteThumbnail(Book2 book) {
        if (book != null) {
            File thumbnail = new File(AppConfig.getThumbnailDir() + book.bookId + ".jpgmeb");
            if (thumbnail.exists()) {
                GlobalVariables.deleteFileSafely(thumbnail);
            }
        }
    }

    /**
     * Sends nothing when the list is empty or there is no connection. The response is routed by
     * the "userGetMultipleOptkey" tag given to HttpRequestTask.
     */
    private void requestMultipleOptKeys(ArrayList<Integer> bookIds)
	{
		// Later lines dereference userProfile, so it is loaded first if absent.
		if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile(this); }
		if (!bookIds.isEmpty() && this.checkInternetConnection())
		{
			JSONObject json = new JSONObject();
			try
			{
				final String token = GlobalVariables.userProfile.filePath;
				// Falls back to an empty version string if the package lookup fails.
				String appVersion = "";
				try {
					appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				JSONArray book_ids = new JSONArray();
				Iterator iterator = bookIds.iterator();
				while (iterator.hasNext())
				{
					Integer bookId = (Integer)iterator.next();
					book_ids.put(bookId);
				}
				json.put("token", token);
				json.put("book_id", book_ids);
				json.put("app_id", AppConfig.appCode);
				json.put("app_type_id", AppConfig.storeType);
				json.put("app_platform", "AND");
				json.put("app_ver", appVersion);
                LogD("MyBookActivity", "userGetMultipleOptkey: " + json.toString(2));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			new StringBuilder("json send :: ").append(json.toString());
            GlobalVariables.stubHookI();
            (new HttpRequestTask("userGetMultipleOptkey", "MyBook", "userGetMultipleOptkey", json, this,
                    Boolean.valueOf(false))).execute(new String[] {secureApiUrl});
		}
	}

    /**
     * Requires a loaded userProfile. There is no lazy load here.
     */
    private static byte[] encryptForUser(String value)
	{
        String userName = GlobalVariables.userProfile.getUserName();
        return UserDatabaseHelper.buildSeedBytes(userName, value);
	}

    public final int getActionBookId() {
        return actionBookId;
    }

    public final BookPack getCurrentGroup()
    {
        return currentGroup;
    }

    public final boolean isBookListEmpty() {
        return allBooks.isEmpty();
    }
	public ArrayList<Book2> displayedBooks;
	/**
	 * Files a book under its pack (by packId) or else its group (by groupId), creating the
	 * BookPack in bookList on first sight. Returns the pack's position in bookList, or -1 for a
	 * null book or one with neither id.
	 */
	private int upsertBookEntry(Book2 book)
	{
		int bookPackIndex = -1;
        if (book != null)
		{
            BookPack bookPack = null;
            if (book.altBookId != 0)
			{
				// A non-zero packId takes precedence, so a book with both ids is tracked only in
				// packIndexByPackId, never in packIndexBySubsId.
				if (!packIndexByPackId.containsKey(book.altBookId))
				{
                    bookPack = new BookPack(book.altBookId, book.subsId, book.coverUrl,
                            book.displayOrder, book.publisher, book.ranking, book.searchKey,
							book.getAuthor());
					bookList.add(bookPack);
					// The new pack is the last element, so its position is size - 1. With 3
					// entries already present, the pack lands at position 3.
					packIndexByPackId.put(book.altBookId, bookList.size() - 1);
					bookPackIndex = bookList.size() - 1;
				}
				 else
				 {
					 bookPack = (BookPack) bookList.get(packIndexByPackId.get(book.altBookId));
					 if (bookPack != null)
					 {
                         bookPack.setPackInfo(book.altBookId, book.subsId, book.coverUrl,
                                 book.displayOrder, book.publisher, book.ranking, book.searchKey,
								 book.getAuthor());
                         bookPackIndex = packIndexByPackId.get(book.altBookId);
					 }
					 else
					 {
						 // If the mapped slot holds null, the caller gets position 0 and the book
						 // is not added to any pack.
						 bookPackIndex = 0;
					 }
				 }
            }
			else if (book.subsId != 0)
			{
				if (!packIndexBySubsId.containsKey(book.subsId))
				{
                    bookPack = new BookPack(book.altBookId, book.subsId, book.subsName,
                            book.displayOrder, book.publisher, book.ranking, book.searchKey,
							book.getAuthor());
					bookList.add(bookPack);
					packIndexBySubsId.put(book.subsId, bookList.size() - 1);
					bookPackIndex = bookList.size() - 1;
				}
				 else
				 {
					 bookPack = (BookPack) bookList.get(packIndexBySubsId.get(book.subsId));
					 if (bookPack != null)
					 {
                         bookPack.setPackInfo(book.altBookId, book.subsId, book.subsName,
                                 book.displayOrder, book.publisher, book.ranking, book.searchKey,
								 book.getAuthor());
                         bookPackIndex = packIndexBySubsId.get(book.subsId);
					 }
					 else
					 {
						 bookPackIndex = 0;
					 }
				 }
            }
			else
			{
				// Books with neither a pack nor a group id leave bookList and both maps untouched.
				return bookPackIndex;
			}
			 if (bookPack != null)
			 {
                 boolean alreadyInPack = false;
                 int targetId = book.bookId;
                 if (bookPack.books != null)
                 {

                     // Duplicates are detected by bookId, not by object identity, so a fresh Book2
                     // with an existing id is not added twice.
                     for (Object book1 : bookPack.books)
                     {
                         Book2 book2 = (Book2) book1;
                         if (book2.bookId == targetId)
                         {
                             alreadyInPack = true;
                             break;
                         }
                     }
                 }
				 if (!alreadyInPack)
				 {
					 // A book shown on its own in bookList is taken out before it joins the pack,
					 // so it does not appear twice. removeBook also shifts the stored positions.
					 if (bookList.contains(book))
					 {
						 removeBook(book);
					 }
					 bookPack.addBook(book);
				 }
			 }
        }
        return bookPackIndex;
	}

    /**
     * Unlike the other requests, this one carries no token and does not check connectivity first.
     */
    private void requestBookToc(Book2 book)
	{
		if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile(this); }
		GlobalVariables.stubHookI();
		String appVersion = "";
		try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
		try
		{
			UserAccount account = GlobalVariables.userProfile;
			json.put("book_id", book.bookId);
			json.put("app_id", AppConfig.appCode);
			json.put("app_type_id", AppConfig.storeType);
			json.put("app_platform", "AND");
			json.put("app_ver", appVersion);
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		new StringBuilder("jsonGetBookToc send :: ").append(json.toString());
        GlobalVariables.stubHookI();
        (new HttpRequestTask("userGetBookToc", "Store", "userGetBookToc", json,
				this, Boolean.valueOf(false))).execute(new String[] {MyBookActivity.secureApiUrl});
	}

    /**
     * Returns true as soon as any cached book lacks its license key or license data. An empty
     * bookMap gives false. Every value in the map must be non-null.
     */
    public static boolean hasUnverifiedBookmaps()
	{
        boolean hasInvalidBook = false;
		Iterator bookIds = GlobalVariables.bookMap.keySet().iterator();
		while (bookIds.hasNext())
		{
            Book2 book = GlobalVariables.bookMap.get(bookIds.next());
            new StringBuilder("verify bookmap: ").append(book.pin).append(", ").append(book.sharedCode);
            GlobalVariables.stubHookO();
            if (book.pin == null || book.sharedCode == null)
            {
                hasInvalidBook = true;
                break;
            }
        }
        return hasInvalidBook;
	}
	/**
	 * Both position maps must keep pointing at the right bookList slots. Every stored position
	 * after the removed index moves down by one, so removing index 2 turns a stored 5 into 4.
	 */
	private void removeBook(Book2 book)
	{
		int index = bookList.indexOf(book);
		if (index >= 0)
		{

			if (packIndexByPackId != null && !packIndexByPackId.isEmpty())
			{
                for (Object o : packIndexByPackId.keySet())
                {
                    Integer key = (Integer) o;
                    int value = packIndexByPackId.get(key);
                    if (value > index)
                    {
                        packIndexByPackId.put(key, value - 1);
                    }
                }
			}
			 if (packIndexBySubsId != null && !packIndexBySubsId.isEmpty())
			 {
				 Iterator iterator = packIndexBySubsId.keySet().iterator();
                 while (iterator.hasNext())
				 {
                     Integer key = (Integer)iterator.next();
					 int value = this.packIndexBySubsId.get(key);
					 if (value > index)
					 {
						 this.packIndexBySubsId.put(key, value - 1);
					 }
				 }
             }
			 if (book.bookId != -5)
			 {
				 bookList.remove(book);
			 }
		}
	}

	/**
	 * A structure file already on disk skips the network entirely and goes straight to building
	 * the download from it.
	 */
	private void startBookDownload(Book2 book)
	{
		if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile(this); }
        new StringBuilder("Start download Media file bookID ").append(book.bookId);
        GlobalVariables.stubHookL();
		String dirName = AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator
		+ book.idString();
        File structFileCheck = new File(dirName + "/structmeb.structmeb");
        if (structFileCheck.exists())
		{
			this.createBookStruct(book);
		}
        else
		{
            if (!this.checkInternetConnection())
            {
                if ("NIP".equals(AppConfig.vendorCode)) {
                    showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
                }
                else {
                    showAlertMessage("No internet connection detected. Cannot download book");
                }
            }
            else if (GlobalVariables.isDownloading)
            {
                JSONObject json = new JSONObject();
                try
                {
                    if (GlobalVariables.userProfile == null)
                    {
                        GlobalVariables.loadUserProfile(this);
                    }
                    json.put("token", GlobalVariables.userProfile.filePath);
                    json.put("book_id", book.bookId);
                    LogD("MyBookActivity", json.toString(2));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // The book id is part of the task tag, so each book's response can be told apart.
                new HttpRequestTask("bookStructDownload/" + book.bookId, "MyBook",
                        "bookStructDownload", json, this, false).
                        execute(new String[]{MyBookActivity.secureApiUrl});
            }
            else
            {
                showAlertMessage("Unable to connect server. Cannot download book");
            }
		}
	}

    /**
     * Blocks until the server answers. A null response is retried exactly once, because the retry
     * passes true, so there are at most two attempts.
     */
    private void connectBookDownloadStart(boolean flag)
	{
		if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile(this); }
        if (this.checkInternetConnection()) {
			JSONObject json = new JSONObject();
			try
			{
				json.put("token", GlobalVariables.userProfile.filePath);
				json.put("book_id", this.activeBookId);
				json.put("app_id", AppConfig.appCode);
				json.put("app_type_id", AppConfig.storeType);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
            String respondString = this.connectToServerSynchronousMethod(MyBookActivity.secureApiUrl, "MyBook",
                    "bookDownloadStartMeb", json, 4000);
			new StringBuilder("respondString = ").append(respondString);
            GlobalVariables.stubHookN();
			if (respondString != null)
			{
				try
				{
					JSONObject jsonObjRecv = new JSONObject(respondString);
                    LogD("MyBookActivity", "jsonObjRecv = "
							+ jsonObjRecv.toString());
					JSONObject jsonObjDataRecv = jsonObjRecv.getJSONObject("status");
                    String messageRecv = jsonObjDataRecv.getString("message");
                    Object obj = jsonObjDataRecv.get("success");
                    // The server must send "success" as a JSON boolean. Any other type throws
                    // ClassCastException, which the JSONException handler does not catch.
                    boolean success = (Boolean)obj;
					LogD("MyBookActivity", "success = " + success);
					LogD("MyBookActivity", "message = " + messageRecv);
					if (success)
                    {
						Book2 book = null;
						int isNewPublish = 0;
						if (GlobalVariables.bookMap.containsKey(this.activeBookId))
						{
							book = GlobalVariables.bookMap.get(this.activeBookId);
							isNewPublish = book.getMode();
						}
						int pageCount = jsonObjRecv.getInt("page_count");
                        String optKey = jsonObjRecv.getString("opt_key");
                        String bookPath = jsonObjRecv.optString("book_path");
						// A missing alter_page_count is stored as -1. Missing strings become ""
						// and missing PDF bounds become 0.
						int altPageCount = jsonObjRecv.optInt("alter_page_count", -1);
                        String altOptKey = jsonObjRecv.optString("alter_opt_key");
                        String altBookPath = jsonObjRecv.optString("alter_book_path");
                        String bookPathSpare = jsonObjRecv.optString("book_path_spare");
                        String altBookPathSpare = jsonObjRecv.optString("alter_book_path_spare");
                        int startPage = jsonObjRecv.optInt("pdf_start");
                        int endPage = jsonObjRecv.optInt("pdf_end");
						// Only alter mode 1 picks the alternate paths. A book not in bookMap
						// counts as mode 0.
						if (isNewPublish == 1)
						{
							this.bookUrl = altBookPath;
							this.bookUrlSpare = altBookPathSpare;
						}
						 else
						 {
							 this.bookUrl = bookPath;
							 this.bookUrlSpare = bookPathSpare;
						 }
						this.bookFolderUrl = this.bookUrl;
						LogD("MyBookActivity", "optKey from json = " + optKey);
						LogD("MyBookActivity", "bookFolderUrl from json = "
								+ this.bookFolderUrl);
                        String encOptKey = null;
						String altEncOptKey = null;
						String deviceID = GlobalVariables.deviceUuid.toString();
						// A literal "null" string from the server is treated as no key. The
						// variable then stays null, and String.valueOf writes the text "null" into
						// the row.
						if (optKey != null && !"".equals(optKey) && !"null".equals(optKey))
						{
							// The key input is the user name, login key and opt key concatenated
							// in that order, combined with the device id.
							String sumStr = GlobalVariables.userProfile.getUserName()
                                    + GlobalVariables.userProfile.userId + optKey;
							LogD("MyBookActivity", "sumStr = " + sumStr);
							try
							{
								encOptKey = ActivityCompat21.a.a(deviceID, sumStr);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (altOptKey != null && !"".equals(altOptKey) && !"null".equals(altOptKey))
						{
							String sumStr = GlobalVariables.userProfile.getUserName()
                                    + GlobalVariables.userProfile.userId + altOptKey;
							LogD("MyBookActivity", "sumStr = " + sumStr);
							try
							{
								altEncOptKey = ActivityCompat21.a.a(deviceID, sumStr);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						String serverDateTime = jsonObjRecv.optString("server_datetime");
                        String publicIpAddress = jsonObjRecv.optString("public_ip_address");
                        GlobalVariables.userProfile.shortName = publicIpAddress;
                        GlobalVariables.userProfile.longName = serverDateTime;
                        // A SQLiteException is only logged, so the in-memory book below is still
                        // updated. The finally block closes the database on both paths.
                        try
						{
							SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
							try
							{
								db.execSQL("UPDATE mybooks SET page_count = ?, "
										+ "alter_page_count = ?, "
										+ "enc_optkey = ?, "
										+ "alter_enc_optkey = ?, "
										+ "pdf_start = ?, "
										+ "pdf_end = ? "
										+ "WHERE user_name = ? AND book_id = ?;",
										new Object[]{pageCount, altPageCount, String.valueOf(encOptKey),
												String.valueOf(altEncOptKey), String.valueOf(startPage),
												String.valueOf(endPage),
												String.valueOf(GlobalVariables.userProfile.getUserName()),
												this.activeBookId});
								db.execSQL("UPDATE users SET public_ip_address = ?, "
										+ "public_ip_capture_datetime = ? "
										+ "WHERE user_name = ?;",
										new Object[]{publicIpAddress, serverDateTime,
												String.valueOf(GlobalVariables.userProfile.getUserName())});
							}
							finally
							{
								db.close();
							}
						}
						catch (SQLiteException e)
						{
							e.printStackTrace();
						}

						// Keeps the cached book in step with the row just written. An uncached
						// book is reloaded from the database, which now holds the new values.
						if (book != null)
						{
							book.readCount = pageCount;
							book.altProgress = altPageCount;
							book.filePath = encOptKey;
							book.offlinePath = altEncOptKey;
                            book.viewCount = startPage;
                            book.downloadCount = endPage;
                        }
						 else
						 {
							 this.loadBookFromDb(this.activeBookId);
						 }
					}
					 else if ("MYBOOKInvalidToken".equals(messageRecv))
					 {
						 this.showConnectionError();
					 }
					 else
					 {
						 this.showAlertMessage("Connection Error , " + messageRecv);
					 }
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
            }
			else if (!flag)
			{
				this.connectBookDownloadStart(true);
			}
        }
	}

    /**
     * A negative or absent sample size becomes 0. Without the structure file, currentDownloadTask
     * is left null.
     */
    private void createBookStruct(Book2 book)
	{
		if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile(this); }
        String dir = AppConfig.storageDir + GlobalVariables.userProfile.getUserName()
				+ File.separator + book.idString() + "/";
        int sampleSize = 0;
        if (book.opened)
		{
			sampleSize = book.getActiveReadCount();
			if (sampleSize < 0)
			{
				sampleSize = 0;
			}
		}
        File structFileCheck = new File(dir + "structmeb.structmeb");
        if (structFileCheck.exists())
		{
			new StringBuilder("---- create struct on sampleSize: ").append(sampleSize);
			GlobalVariables.stubHookM();
			StringBuilder buffer = GlobalVariables.readFileToString(dir + "structmeb.structmeb");
			this.currentDownloadTask = new StructMeb(buffer.toString(), dir, this,
					sampleSize, book.bookId);
			this.currentDownloadTask.downloadAllMediaFiles(true, false);
		}
		 else
		 {
			 new StringBuilder("downloadBookMediaFile -------- structmeb file: ").append(dir)
                     .append("structmeb.structmeb doesn't exisit");
			 GlobalVariables.stubHookP();
			 this.currentDownloadTask = null;
        }
    }

    /**
     * Stamps local time as "yyyy-MM-dd HH:mm:ss". The database is written before the cache, so a
     * reload from the database also sees the date. The grid is redrawn last.
     */
    private void markBookDownloaded(Book2 book)
	{
		if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile(this); }
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDate = dateFormat.format(Calendar.getInstance().getTime());
		SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
		db.execSQL("UPDATE mybooks SET download_date  = ? WHERE user_name = ? AND book_id = ?;",
				new Object[]{currentDate, String.valueOf(GlobalVariables.userProfile.getUserName()), book.bookId});
		new StringBuilder("CheckUpdateLastOpenDate setBookFinishDownload ").
                append(book.getTitle()).append(" : ").append(currentDate);
        GlobalVariables.stubHookL();
		db.close();
		if (GlobalVariables.bookMap.get(book.bookId) != null)
		{
			GlobalVariables.bookMap.get(book.bookId).setLastReadDate(currentDate);
		}
		else
		{
			this.loadBookFromDb(book.bookId);
		}
		this.drawBooks(false);
	}

    /**
     * Ids are stored as decimal strings because thumbnailQueue is keyed by strings. Repeated calls
     * append the id again.
     */
    private void addBadThumbnailId(int bookId)
	{
		if (this.badThumbnailIds == null)
		{
			this.badThumbnailIds = new ArrayList<>();
		}
		badThumbnailIds.add("" + bookId);
		if (this.thumbnailDownloadQueue != null && this.thumbnailDownloadQueue.containsValue(bookId))
		{
            this.thumbnailDownloadQueue.remove(findKeyByValue(this.thumbnailDownloadQueue, Integer.valueOf(bookId)));
        }
		 if (this.thumbnailQueue != null && this.thumbnailQueue.containsKey("" + bookId))
		 {
			 this.thumbnailQueue.remove("" + bookId);
			 // The shared counter drops only when a queued entry was actually removed.
			 --thumbnailDownloadCount;
		 }
		new StringBuilder("addBadThumbnailBookId ").append(bookId).
				append(" ").append(this.thumbnailDownloadQueue == null ? 0 : this.thumbnailDownloadQueue.size()).
				append(" ").append(this.thumbnailQueue == null ? 0 : this.thumbnailQueue.size());
		GlobalVariables.stubHookI();
	}

    /**
     * Files are deleted on a background thread. The database row and list entries are removed in
     * onPostExecute on the UI thread, followed by a redraw.
     */
    private void deleteBook(final int bookId)
	{
		new StringBuilder("delete: ").append(bookId);
		GlobalVariables.stubHookN();
        if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile(this); }
		final MyBookActivity myBookActivity = this;
        (new AsyncTask<Object, Object, Object>()
		{
            @Override
            protected final Object doInBackground(Object... params) {
                File bookDir = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName()
                        + File.separator + myBookActivity.getActionBookId());
                if (bookDir.isDirectory())
				{
					GlobalVariables.deleteDirectoryRecursive(bookDir);
                }
				return null;
            }

            @Override
            protected final void onPostExecute(Object obj) {
                myBookActivity.removeBook(bookId);
				SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
                db.execSQL("DELETE FROM mybooks WHERE user_name = ? AND book_id = ?",
                        new Object[]{GlobalVariables.userProfile.getUserName(), String.valueOf(bookId)});
                db.close();
                Book2 book = null;
                Iterator iterator = myBookActivity.allBooks.iterator();
                // Stops at the first book with a matching id, so only that one is removed from
                // allBooks and bookList.
                do {
					if (!iterator.hasNext())
					{
						break;
					}
					Book2 nextBook = (Book2)iterator.next();
					if (nextBook.bookId != bookId) { continue; }
					book = nextBook;
					break;
                } while (true);
				if (book != null)
				{
					myBookActivity.allBooks.remove(book);
					myBookActivity.bookList.remove(book);
                }
				myBookActivity.drawBooks(false);
            }

        }).execute(new Object[] {

        });
	}

	/**
	 * Returns the number of matching theme rows, or 0 when the query yields nothing. The finally
	 * block closes the cursor and database even on the early return.
	 */
	private int countThemeById(int themeId)
	{
		if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile(this); }
        Cursor cursor = null;
		SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
		try
		{
			db = GlobalVariables.dbHelper.getReadableDatabase();
            cursor = db.rawQuery("select count(*) from themes "
					+ "where user_name = ? AND theme_id = ? ", new String[]{
					GlobalVariables.userProfile.getUserName(), themeId + ""});
            if (cursor.moveToFirst())
            {
                return cursor.getInt(0);
            }
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			if (db != null)
			{
				db.close();
			}
		}
		return 0;
	}

	private void connectToStartDownloadAndRender(int bookId)
	{
		new StringBuilder("connectToStartDownloadAndRender bookId: ").append(bookId);
		GlobalVariables.stubHookN();
		int orientation = this.getResources().getConfiguration().orientation;
		// 2 is Configuration.ORIENTATION_LANDSCAPE. The loading dialog is dismissed only in other
		// orientations.
		boolean isLandscape = orientation == 2;
		if (!isLandscape)
		{
			GlobalVariables.stubHookJ();
			this.dismissLoadingDialog();
		}
		 if (!GlobalVariables.isDownloading)
		 {
			 this.showAlertMessage("Unable to connect to server. Cannot download this book");
			 this.releaseWorkingState();
		 }
		 else
		 {
			 // Level 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU running while the
			 // screen may turn off. wakeLockHeld ensures it is acquired only once.
			 if (!this.wakeLockHeld)
			 {
				 this.wakeLock = ((PowerManager) this.getApplicationContext().
						 getSystemService(Context.POWER_SERVICE)).newWakeLock(1, "MyWakeLock");
				 LogD("MyBookActivity", "wakeLock acquire");
				 this.wakeLockHeld = true;
				 this.wakeLock.acquire();
			 }
			// selectedIds works as the download queue. A book id already queued is not added
			// again.
			if (this.selectedIds == null)
			{
				this.selectedIds = new ArrayList<>();
			}
			boolean existInList = false;
			int size = this.selectedIds.size();
			for (int i = 0; i < size; ++i)
			{
				int selectedBookId = this.selectedIds.get(i);
				if (selectedBookId == bookId)
				{
					existInList = true;
				}
			}
			if (!existInList)
			{
				this.selectedIds.add(bookId);
			}
			 else
			 {
				 new StringBuilder("**** bookID ").append(bookId).append(" already in queue");
				 GlobalVariables.stubHookP();
			 }

			 // -99 marks that no book is active. The first queued book becomes active and starts
			 // the pack check.
			 if (this.activeBookId == -99)
			 {
				 this.activeBookId = bookId;
				 this.checkAndDownloadMissingPacks();
			 }
			this.notifyBookAdapters();
		}
	}
	public RelativeLayout toggleSortLayout;
	protected int filterMode;
	public boolean active;

	public final boolean isMyBookValid() {
		JSONObject data = new JSONObject();
		try {
			data.put("token", GlobalVariables.userProfile.filePath);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String respondString = connectToServerSynchronousMethod(secureApiUrl, "MyBook", "isMyBooksValid", data, 6000);
		new StringBuilder("        respondString: ").append(respondString);
		GlobalVariables.traceNetwork();
		// Only a reply starting with "mebvalid" sets GlobalVariables.isDownloading to true. Any
		// other reply clears it.
		if (respondString.startsWith("mebvalid")) {
			GlobalVariables.traceNetwork();
			GlobalVariables.isDownloading = true;
			return true;
		} else {
			GlobalVariables.traceNetwork();
			GlobalVariables.isDownloading = false;
			return false;
		}
	}

	public final void releaseWorkingState(){
		downloading = false;

		if (selectedIds != null) {
			for (int i = 0, size = selectedIds.size(); i < size; i++) {
				// The active book is removed from the selection first.
				if (activeBookId == selectedIds.get(i).intValue()) {
					removeSelected(selectedIds.get(i).intValue());
					break;
				}
			}
			// The size is read once and element 0 is taken each time, so the list is expected to
			// shrink with every removal.
			for (int i = 0, size = selectedIds.size(); i < size; i++){
				removeSelected(selectedIds.get(0).intValue());
			}
			notifyBookAdapters();

			if (wakeLock != null && wakeLockHeld) {
				LogD("MyBookActivity", "wakeLock release");
				// The flag is cleared before release so that the lock is never released twice.
				// This only happens when selectedIds is not null.
				wakeLockHeld = false;
				wakeLock.release();
			}
		}

		clearCaches();
	}

	/**
	 * Checks the working book for missing packs and starts downloading the first missing one.
	 * @return true while a download is pending or has been started, false when nothing is missing.
	 */
	public final boolean checkAndDownloadMissingPacks(){
		// Returning true tells the caller to wait: a download is running or no book is active.
		if (downloading || activeBookId < 0) {
			return true;
		}

		if (GlobalVariables.userProfile == null) {
			GlobalVariables.loadUserProfile(this);
		}
		// While the map is loading, it is not loaded again here. The method reports a pending
		// download instead.
		if (GlobalVariables.bookMap == null && !isLoadingBookMap) {
			loadBookMapFromDB();
		} else if (GlobalVariables.bookMap == null && isLoadingBookMap) {
			return true;
		}

		if (GlobalVariables.bookMap.containsKey(activeBookId)) {
			currentBook = GlobalVariables.bookMap.get(activeBookId);
		}
		// A new Book2 is built only when no book is held yet.
		if (currentBook == null) {
			currentBook = new Book2( activeBookId );
		}
		new StringBuilder("checkAndDownloadMissingPacks workingBookId ").append(activeBookId).append(" fileType ")
				.append(currentBook.getActiveFileType());
		GlobalVariables.traceInfo();

		int activeReadCount = currentBook.getActiveReadCount();
		int currentPageIndex = currentBook.getCurrentPageIndex();
		int bookVersion = currentBook.version;
		String fileType = currentBook.getActiveFileType();

		// Number of packs, rounded up: 25 reads with currentPageIndex 10 give 2 + 1 = 3 packs.
		// currentPageIndex must not be zero, or this division throws ArithmeticException.
		int packCount = (activeReadCount/currentPageIndex) + (activeReadCount % currentPageIndex > 0 ? 1 : 0);
		String bookPackDir = AppConfig.storageDir+GlobalVariables.userProfile.getUserName()+File.separator+currentBook.idString();

		boolean missingPack = false;

		int packIterator = 0;

		// The save name uses the id minus sortOrder and the download name uses the plain id. Both
		// are padded on the left to 10 characters.
		saveIdPadded = StringUtils.padLeft( String.valueOf( activeBookId - currentBook.sortOrder), 10, "0" );
		bookIdPadded = StringUtils.padLeft(String.valueOf(activeBookId), 10, "0");

		// An mpub book is a single file with no packs. This branch always returns true.
		if("mpub".contentEquals(fileType)) {
			if(bookFolderUrl == null || "".equals(bookFolderUrl)) {
				connectBookDownloadStart(false);
			}
			downloading = true;
			new StringBuilder("downloadBookMpub forDownload ").append(bookIdPadded).append(" forSave ").append(saveIdPadded)
					.append(" folder url ").append(bookFolderUrl);
			GlobalVariables.traceDownload();

			if(isFileErrorDownload(activeBookId, 1)) {
				finishDownload(activeBookId);
			}

			if(GlobalVariables.userProfile == null) {
				GlobalVariables.loadUserProfile(this);
			}
			final String packFileName = bookIdPadded +".mpub";

			if(bookFolderUrl != null && !"".equals(bookFolderUrl)) {
				String[] uriParts = bookFolderUrl.split("/");
				// String.split drops trailing empty strings, so for a folder URL ending in
				// "…/a/b/" index length-2 is "a". The URL needs at least two parts.
				String lastPart = StringUtils.padLeft(String.valueOf(uriParts[uriParts.length - 2]), 10, "0");
				String fileUrl = bookFolderUrl+lastPart+".mpub";
				String savePath = AppConfig.storageDir+GlobalVariables.userProfile.getUserName()+File.separator+currentBook.idString()+"/"+packFileName;

				// Once the mpub file exists, the leftover .txt and .mebtmp files that start with
				// the padded id are removed. Only then is the book marked as downloaded.
				if(new File(savePath).exists()) {
					LogD("MyBookActivity", "All file download has been finished");
					String bookPath = AppConfig.storageDir+GlobalVariables.userProfile.getUserName()+File.separator+currentBook.idString();
					GlobalVariables.deleteFilesInDirectory(new File(bookPath), "start", bookIdPadded, "txt", false);
					GlobalVariables.deleteFilesInDirectory(new File(bookPath), "start", bookIdPadded, "mebtmp", false);

					markBookDownloaded(currentBook);
					finishDownload(activeBookId);
				} else {
					File dir = new File(AppConfig.storageDir+GlobalVariables.userProfile.getUserName()+File.separator+currentBook.idString());
					new FileDownloadTaskErrorCallback(this, dir, packFileName, savePath, fileUrl){

						protected void onFileDownloadComplete(String file_url, String status){
							if(file_url != null){
								if(new File(status).exists()){
									LogD("getFile", "DoneForSure");
									String bookPath = AppConfig.storageDir+GlobalVariables.userProfile.getUserName()+File.separator+currentBook.idString();
									GlobalVariables.deleteFilesInDirectory(new File(bookPath), "start", bookIdPadded, "txt", false);
									GlobalVariables.deleteFilesInDirectory(new File(bookPath), "start", bookIdPadded, "mebtmp", false);

									markBookDownloaded(currentBook);
									finishDownload(activeBookId);
								}
							}
						}

					}.execute();
				}
			}
			return true;
		}

		if(currentBook.bundleSelected){
			// The integer division rounds down before Math.ceil sees it, so 25 reads at 10 per
			// pack give pack 2, the last one.
			packIterator = (int) Math.ceil((activeReadCount-1)/currentPageIndex);
		}

		// The pack currently in use is checked first: pack 0, or the last pack for a bundle. A
		// missing file here is downloaded before any other pack.
		String bookPackPath = bookPackDir+"/"+saveIdPadded+"_"+packIterator+".meb";

		if(isFileErrorDownload(activeBookId, packIterator)){
			new StringBuilder("bookPackPath not found: ").append(bookPackPath)
					.append(" *** file is error download, skip download");
			GlobalVariables.traceWarning();
			packIterator = 0;
		} else if(!new File(bookPackPath).exists()){
			missingPack = true;
		} else {
			packIterator = 0;
		}

		// packs from the one of the current version up to the last pack
		if ( !missingPack && !"mpub".contentEquals(fileType)) {
			if (!currentBook.bundleSelected) {
				for(int packIndex = bookVersion/currentPageIndex; packIndex <= Math.ceil((activeReadCount-1)/currentPageIndex); packIndex++) {
					String packPath = bookPackDir+"/"+saveIdPadded+"_"+Integer.toString(packIndex)+".meb";

					if (!new File(packPath).exists()) {
						if(!isFileErrorDownload(activeBookId, packIndex)){
							LogD("MyBookActivity", "bookPackPath not found: " + packPath);
							missingPack = true;
							packIterator = packIndex;
							break;
						}
						new StringBuilder("bookPackPath not found: ").append(packPath)
								.append(" *** file is error download, skip download");
						GlobalVariables.traceWarning();
					} else {
						missingPack = false;
						LogD("MyBookActivity", "bookPackPath found in device: " + packPath);
					}
				}
			} else {
				for(int packIndex = bookVersion/currentPageIndex; packIndex >= 0; packIndex--) {
					String packPath = bookPackDir+"/"+saveIdPadded+"_"+Integer.toString(packIndex)+".meb";

					if (!new File(packPath).exists()) {
						if(!isFileErrorDownload(activeBookId, packIndex)){
							LogD("MyBookActivity", "bookPackPath not found: " + packPath);
							missingPack = true;
							packIterator = packIndex;
							break;
						}
						new StringBuilder("bookPackPath not found: ").append(packPath)
								.append(" *** file is error download, skip download");
						GlobalVariables.traceWarning();
					} else {
						missingPack = false;
						LogD("MyBookActivity", "bookPackPath found in device: " + packPath);
					}
				}
			}
		}

		// every pack from the first to the last one
		if (!missingPack && !"mpub".contentEquals(fileType)) {
			if (!currentBook.bundleSelected) {
				for(int packIndex = 0; packIndex <= Math.ceil((activeReadCount-1)/currentPageIndex); packIndex++) {
					String packPath = bookPackDir+"/"+saveIdPadded+"_"+Integer.toString(packIndex)+".meb";

					if(!new File(packPath).exists()) {
						if(!isFileErrorDownload(activeBookId, packIndex)){
							LogD("MyBookActivity", "bookPackPath not found: " + packPath);
							missingPack = true;
							packIterator = packIndex;
							break;
						}
						new StringBuilder("bookPackPath not found: ").append(packPath)
								.append(" *** file is error download, skip download");
						GlobalVariables.traceWarning();
					} else {
						missingPack = false;
						LogD("MyBookActivity", "bookPackPath found in device: " + packPath);
					}
				}
			} else {
				for(int packIndex = (int) Math.ceil((activeReadCount-1)/currentPageIndex); packIndex >= 0; packIndex--) {
					String packPath = bookPackDir+"/"+saveIdPadded+"_"+Integer.toString(packIndex)+".meb";

					if(!new File(packPath).exists()) {
						if(!isFileErrorDownload(activeBookId, packIndex)){
							LogD("MyBookActivity", "bookPackPath not found: " + packPath);
							missingPack = true;
							packIterator = packIndex;
							break;
						}
						new StringBuilder("bookPackPath not found: ").append(packPath)
								.append(" *** file is error download, skip download");
						GlobalVariables.traceWarning();
					} else {
						missingPack = false;
						LogD("MyBookActivity", "bookPackPath found in device: " + packPath);
					}
				}
			}
		}

		// every pack counted from the page count
		int targetPack;
		// Leaving this block through break keeps targetPack at the missing pack. Finishing a loop
		// normally falls back to packIterator.
		checkAllPacks: {
			if (!missingPack && !"mpub".contentEquals(fileType)) {
				if (!currentBook.bundleSelected) {
					for(targetPack = 0; targetPack < packCount; targetPack++) {
						String packPath = bookPackDir+"/"+saveIdPadded+"_"+Integer.toString(targetPack)+".meb";

						if(!new File(packPath).exists()) {
							if(!isFileErrorDownload(activeBookId, targetPack)){
								LogD("MyBookActivity", "bookPackPath not found: " + packPath);
								missingPack = true;
								break checkAllPacks;
							}
							new StringBuilder("bookPackPath not found: ").append(packPath)
									.append(" *** file is error download, skip download");
							GlobalVariables.traceWarning();
						} else {
							missingPack = false;
							LogD("MyBookActivity", "bookPackPath found in device: " + packPath);
						}
					}
					targetPack = packIterator;
				} else {
					for(targetPack = packCount-1; targetPack >= 0; targetPack--) {
						String packPath = bookPackDir+"/"+saveIdPadded+"_"+Integer.toString(targetPack)+".meb";

						if(!new File(packPath).exists()) {
							if(!isFileErrorDownload(activeBookId, targetPack)){
								LogD("MyBookActivity", "bookPackPath not found: " + packPath);
								missingPack = true;
								break checkAllPacks;
							}
							new StringBuilder("bookPackPath not found: ").append(packPath)
									.append(" *** file is error download, skip download");
							GlobalVariables.traceWarning();
						} else {
							missingPack = false;
							LogD("MyBookActivity", "bookPackPath found in device: " + packPath);
						}
					}
					targetPack = packIterator;
				}
			} else {
				targetPack = packIterator;
			}
		}

		// Only one pack is requested per call. The method returns true so that it is called again.
		if(missingPack){
			if(bookFolderUrl == null || "".equals(bookFolderUrl)) {
				connectBookDownloadStart(false);
			}
			downloading = true;

			new StringBuilder().append(currentBook.bookId).append(" downloadBookByUrl invert")
							.append(currentBook.bundleSelected)
							.append(" targetPack ").append(targetPack)
							.append(" is activity paused ").append(isPaused);
			GlobalVariables.traceWarning();
			new StringBuilder("downloadBookByUrl packNumber ").append(targetPack);
			GlobalVariables.traceDownload();
			new StringBuilder().append(bookIdPadded).append("_").append(Integer.toString(targetPack)).append(".meb");

			if(bookFolderUrl != null && !"".equals(bookFolderUrl)) {
				String[] uriParts = bookFolderUrl.split("/");
				String lastPart = StringUtils.padLeft(String.valueOf(uriParts[uriParts.length - 2]), 10, "0");
				String fileUrl = bookFolderUrl+lastPart+"_"+Integer.toString(targetPack)+".meb";
				String savePath = AppConfig.storageDir+GlobalVariables.userProfile.getUserName()+File.separator+currentBook.idString()+"/"+saveIdPadded+"_"+Integer.toString(targetPack)+".meb";
				File dir = new File(AppConfig.storageDir+GlobalVariables.userProfile.getUserName()+File.separator+currentBook.idString());

				new FileDownloadTaskErrorCallback(this, dir, targetPack, savePath, fileUrl){

					protected void onFileDownloadComplete(String file_url, String status){
						if(file_url != null){
							if(new File(status).exists()){
								LogD("getFile", "DoneForSure");
							}
						}
					}
				}.execute();
			}

			return true;
		} else if(currentBook.hasStruct && !currentBook.dirty){
			startBookDownload(currentBook);
			return true;
		} else {
			// With nothing left to fetch, the temporary files are removed and the download
			// finishes. Only this branch returns false.
			if(Build.VERSION.SDK_INT >= 9) {
				GlobalVariables.deleteFilesInDirectory(new File(bookPackDir), "start", StringUtils.padLeft(""+activeBookId, 10, "0"), "txt", false);
				GlobalVariables.deleteFilesInDirectory(new File(bookPackDir), "start", StringUtils.padLeft(""+activeBookId, 10, "0"), "mebtmp", false);
			}
			finishDownload(activeBookId);
			return false;
		}

	}

	public final int getWorkingBookId(){
		return activeBookId;
	}

	public final ArrayList<Integer> getBookIds(){
		return selectedIds;
	}

	/**
	 * Shows either the list or the grid view and redraws the books when the collection,
	 * the sort order or the update count has changed.
	 */
	public final void updateBookView(){
		// Nothing is shown until both views exist.
		if(bookListView == null || bookGrid == null){
			return;
		}
		if(isListMode){
			bookListView.setBackgroundResource(R.drawable.list_selector_normal);
			bookListView.setOnScrollListener(this);
			if(!"ASK".equals(AppConfig.vendorCode)) registerForContextMenu(bookListView);
			bookListView.setVisibility(View.VISIBLE);
			bookGrid.setVisibility(View.GONE);
			listModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.iconviewasgrid_tmp));
		} else {
			bookGrid.setBackgroundResource(R.drawable.list_selector_normal);
			bookGrid.setOnScrollListener(this);
			if(!"ASK".equals(AppConfig.vendorCode)) registerForContextMenu(bookGrid);
			bookListView.setVisibility(View.GONE);
			bookGrid.setVisibility(View.VISIBLE);
			listModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.iconviewaslist_tmp));
		}

		boolean hasChanged = false;

		// lastUpdateCount holds the last update count seen. A new count makes redrawBooks start
		// over.
		if(lastUpdateCount != GlobalVariables.getUpdateCount()){
			hasChanged = true;
			lastUpdateCount = GlobalVariables.getUpdateCount();
		}

		boolean isDelete = isDeletableCollection(currentCollectionId);
		new StringBuilder("IS collection id = ").append(currentCollectionId).append(" delete? = ").append(isDelete);
		GlobalVariables.traceInfo();
		// A deletable collection is not drawn. The view falls back to collection 0.
		if(isDelete) {
			currentCollectionId = 0;
		}
		new StringBuilder("MainTabViewActivity.currentCollection = ").append(MainTabViewActivity.currentCollectionId)
				.append(", currentCollectionIdUseforDrawBooks = ").append(currentCollectionId);
		GlobalVariables.traceInfo();
		// Redraw only when the collection differs from the tab's, was changed, or the sort label
		// no longer matches the view mode.
		if(MainTabViewActivity.currentCollectionId != MyBookActivity.currentCollectionId || collectionChanged || !sortOrder.equals(sortLabels[GlobalVariables.getViewMode()])){
			drawBooks(hasChanged);
			collectionChanged = false;
		}

		// Outside the ASK or One brands the books are redrawn on every call, so the redraw above
		// can run twice.
		if(!AppConfig.isAskOrOneBrand) {
			drawBooks(hasChanged);
			collectionChanged = false;
		}
	}

	public void downloadSelectedBooks(){
		processBookQueue(listAdapter, gridAdapter);
	}

	public void deleteSelectedDownloads(){
		deleteDownloadedBooks(listAdapter, gridAdapter);
	}

	public final boolean isActive(){
		return active;
	}

	/**
	 * Filters the given books by the current filter mode and then by the given pattern,
	 * matched against title, author, publisher and search key in that order.
	 */
	public final ArrayList<Book2> searchBooks(String pattern, ArrayList<Book2> bookMapValues) {
		ArrayList<Book2> searchResults = new ArrayList<Book2>();
		String needle;
		// The filter mode is applied before the pattern.
		ArrayList<Book2> bookList = filterBooks(filterMode, bookMapValues);

		// With no pattern, the filtered list itself is returned, not a copy.
		if (pattern == null || pattern.length() == 0 || pattern.equals("")) {
			searchResults = bookList;
		} else {
			needle = pattern.toLowerCase();
			// Each pass appends only books not found by an earlier pass. Title matches come first,
			// then author, publisher and search key, with no duplicates.
			for (Book2 book : bookList) {
				if (book.getTitle().toLowerCase().contains(needle)) {
					searchResults.add( book );
				}
			}

			for (Book2 book : bookList) {
				if (book.getAuthor().toLowerCase().contains( needle ) && !searchResults.contains( book ) ) {
					searchResults.add( book );
				}
			}

			for (Book2 book : bookList) {
				if (book.getPublisher().toLowerCase().contains( needle ) && !searchResults.contains( book ) ) {
					searchResults.add( book );
				}
			}

			for (Book2 book : bookList) {
				if (book.getSearchKey().toLowerCase().contains( needle ) && !searchResults.contains( book ) ) {
					searchResults.add( book );
				}
			}

		}
		return searchResults;
	}

	/**
	 * Add spacing rows at the bottom according to the view mode and device type.
	 */
	public final ArrayList<Book2> addRowMargins(ArrayList<Book2> bookList){
		// A null list yields a new empty list, and an empty list is returned unchanged without
		// margins.
		if(bookList == null) return new ArrayList<Book2>();

		if(bookList.isEmpty()){
			return bookList;
		} else {
			ArrayList<Book2> bookListCopy = new ArrayList<Book2>(bookList);
			// The same marginBook instance is added for every margin slot.
			final Book2 marginBook = new Book2(-7);
			marginBook.bookId =-7;
			marginBook.title ="";
			marginBook.author = "";
			marginBook.publisher = "";

			marginBook.setServerDate("RowMarginBook");
			marginBook.priceBaht = 0.0;
			marginBook.coverPrice = 0.0;
			marginBook.rating = 0.0;

			// List mode needs a single margin row.
			if(isListMode){
				bookListCopy.add(marginBook);
				GlobalVariables.traceInfo();
			} else {
				int colNum;

				boolean isTablet = GlobalVariables.isTablet(this);
				if(isTablet) {
					colNum = 5;
				} else
					colNum = 4;

				// Pads the last partial row and adds one full row. On a tablet, 12 books: 12 % 5 =
				// 2, so 10 - 2 = 8 margins and 20 cells make 4 rows. A full last row gets only the
				// 5 margins of one extra row.
				if (bookList.size() % colNum != 0) {
					colNum = colNum * 2 - bookList.size() % colNum;
				}

				new StringBuilder("addBookRowBottomMarginView ").append(colNum);
				GlobalVariables.traceInfo();
				for(int i=0; i<colNum; i++)
					bookListCopy.add(marginBook);
			}

			return bookListCopy;

		}
	}

	/**
	 * Refreshes the adapter of the currently shown view on the UI thread.
	 */
	/**
	 * Brand search header of the builds with AppConfig.hasSearchBrand (ASK, CUB, MLB, NIP, BS7,
	 * ONE). This build's shelf has only the title search field, so nothing is added here.
	 */
	private void initSearchBrand() {
	}

	public void notifyBookAdapters(){
		// Adapters must be notified on the UI thread. Only the adapter of the view in use is
		// refreshed.
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				if(isListMode){
					if(listAdapter!=null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					if(gridAdapter!=null) {
						gridAdapter.notifyDataSetChanged();
					}
				}

			}
		});
	}

	/**
	 * Re-sort the book list according to selection.
	 * @param position the selected sorting element sequence.
	 */
	public final void sortBooks(int position){
		if(allBooks == null){
			return;
		}

		// A copy is sorted and then put in place of allBooks. Positions with no matching branch
		// keep the current order.
		ArrayList<Book2> tempBookList = new ArrayList<Book2>(allBooks);
		// Magazine stores only offer two sort positions: 0 is latest issue and 1 is recent
		// activity.
		if( AppConfig.storeFeatures.contains("magazine") ) {
			if(position == 0) {
				LogD("MyBookActivity", "sort by latest issue");
				Collections.sort( tempBookList, new BookIdComparator() );
			} else if(position == 1){
				LogD("MyBookActivity", "sort by recent activity");
				Collections.sort( tempBookList, new LatestDateComparator() );
			}
		} else if(position == 0){
			LogD("MyBookActivity", "sort by recent activity");
			Collections.sort( tempBookList, new LatestDateComparator() );
		} else if(position == 1){
			LogD("MyBookActivity", "sort by title");
			// Ranked sorting is used only when the first book of the open pack has a rank. openPackBooks must
			// not be empty here.
			if(isPackOpen && openPackBooks != null && openPackBooks.get(0).sortRank != 0){
				Collections.sort( tempBookList, new SortRankComparator() );
			} else Collections.sort( tempBookList, new TitleComparator() );
		} else if(position == 2){
			LogD("MyBookActivity", "sort by author");
			Collections.sort(tempBookList, new AuthorComparator() );
		} else if(position == 3){
			LogD("MyBookActivity", "sort by publisher");
			Collections.sort(tempBookList, new PublisherComparator() );
		} else if(position == 4){
			LogD("MyBookActivity", "sort by category");
			Collections.sort( tempBookList, new SearchKeyComparator() );
		}

		allBooks = tempBookList;
	}

	/**
	 * Creates the thumbnail directory if needed and downloads the thumbnail of the given book
	 * unless it is already stored.
	 * @param refreshIndex the book id, used in the stored file name
	 */
	public final void downloadThumbnail(int refreshIndex, String tmpThumbnailUrl){

		LogD("MyBookActivity", "downloadThumbnailByUrl : "+ tmpThumbnailUrl);
		final File thumbnailDir = new File(AppConfig.getThumbnailDir());
		final String thumbnailPath = AppConfig.getThumbnailDir()+ String.valueOf(refreshIndex) + ".jpgmeb";
		final String thumbnailUrl = tmpThumbnailUrl;
		final int thumbnailIndex = refreshIndex;
		final MyBookActivity activity = this;

			new AsyncTask() {

				@Override
				protected Object doInBackground(Object[] params) {
					// The directory is created off the UI thread. The existence check and download
					// start in onPostExecute, after the directory is in place.
					if (!thumbnailDir.isDirectory()){
						Boolean hasDirCreated = thumbnailDir.mkdirs();
						activity.LogD("MyBookActivity", "hasDirCreated = "+ hasDirCreated);
					}

					return null;
				}

				@Override
				protected void onPostExecute(Object object) {
					// A thumbnail already stored as "<id>.jpgmeb" is not downloaded again.
					if(!new File(thumbnailPath).exists()){
						final FileDownloadTask fileDownloadTask = new FileDownloadTask(
								"downloadThumbnailByUrl/" + thumbnailIndex, thumbnailPath, activity);
						// From API 11, execute() runs tasks one at a time, so the thread pool lets
						// several thumbnails load in parallel.
						if (Build.VERSION.SDK_INT >= 11) {
							fileDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{thumbnailUrl});
						} else {
							fileDownloadTask.execute(new String[]{thumbnailUrl});
						}
					}
				}
			}.execute();
	}
    public final void setCurrentGroup(BookPack bookPack) {
        this.currentGroup = bookPack;
    }

    /**
     * Walks the adapter's books one at a time and can stop part-way. pendingIndex records how far
     * it got, so a later call resumes at the same item instead of starting over.
     */
    public final void processBookQueue(BookListAdapter bookListAdapter, BookGridAdapter bookGridAdapter) {
        if (isListMode) {
            listAdapter = bookListAdapter;
        } else {
            gridAdapter = bookGridAdapter;
        }

        // An index of 0 means a fresh pass, so the queue is filled from whichever adapter matches
        // the current mode. A resumed pass keeps the queue as it is.
        if (pendingIndex == 0) {
            if (isListMode) {
                for (int i=0; i < BookListAdapter.getItems(listAdapter).size(); i++) {
                    pendingBooks.add((Book2) BookListAdapter.getItems(listAdapter).get(i));
                }
            }
            else {
                for (int i = 0; i < BookGridAdapter.getBooks(gridAdapter).size(); i++) {
                    pendingBooks.add((Book2) BookGridAdapter.getBooks(gridAdapter).get(i));
                }
            }


        }
        // Starts at pendingIndex so items handled before a pause are not handled again.
        for (int i = pendingIndex; i < pendingBooks.size(); i++) {
            // Positive ids are single books. An id of -5 marks a BookPack, which is cast and
            // walked member by member below. Any other id only advances the index.
            if (pendingBooks.get(i).bookId > 0 ) {
                // The pause returns before pendingIndex++, so this item is the first one handled
                // on the next call. The flag is cleared so that call is not stopped straight away.
                if (isPaused) {
                    isPaused = false;
                    return;
                }
                int bookId = pendingBooks.get(i).bookId;
                // Expiry is checked first, so an expired book never reaches the active, selected
                // or download branches below.
                if (isExpired(pendingBooks.get(i).pin)) {
                    if (AppConfig.hasMultiCatBuffet) {
                        if ("promotion".equals(pendingBooks.get(i).description)) {
                            showCannotOpenDialog(pendingBooks.get(i).bookId);
                        } else {
                            showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากสมาชิกหมดอายุแล้ว");
                        }
                    } else {
                        if (AppConfig.storeFeatures.contains("library")) {
                            showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากหนังสือหมดอายุแล้ว");
                        } else {
                            if ("promotion".equals(pendingBooks.get(i).description)) {
                                showCannotOpenDialog(pendingBooks.get(i).bookId);
                            } else {
                                showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากระยะโปรโมชั่นได้สิ้นสุดลงแล้ว กรุณาซื้อเล่มเต็มเพื่อเปิดอ่าน");
                            }
                        }
                    }

                } else if (this.activeBookId == bookId) {
                    finishDownload(bookId);
                } else if (isSelected(bookId)) {
                    removeSelected(bookId);
                } else {
                    downloadBook(bookId, true);
                }
            } else if (AppConfig.hasMagazine && pendingBooks.get(i).bookId == -5
                    ) {
                for (Book2 book : ((BookPack)pendingBooks.get(i)).books) {
                    // A pause inside a pack also skips the pendingIndex++. The next call
                    // therefore starts again at the first book of this pack.
                    if (isPaused) {
                        isPaused = false;
                        return;
                    }

                    int bookId = book.bookId;
                    if (isExpired(book.pin)) {
                        if (AppConfig.hasMultiCatBuffet) {
                            if ("promotion".equals(pendingBooks.get(i).description)) {
                                showCannotOpenDialog(pendingBooks.get(i).bookId);
                            } else {
                                showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากสมาชิกหมดอายุแล้ว");
                            }
                        } else {
                            if (AppConfig.storeFeatures.contains("library")) {
                                showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากหนังสือหมดอายุแล้ว");
                            } else {
                                if ("promotion".equals(book.description)) {
                                    showCannotOpenDialog(book.bookId);
                                } else {
                                    showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากระยะโปรโมชั่นได้สิ้นสุดลงแล้ว กรุณาซื้อเล่มเต็มเพื่อเปิดอ่าน");
                                }
                            }
                        }
                    } else if (this.activeBookId == bookId) {
                        finishDownload(bookId);
                    } else if (isSelected(bookId)) {
                        removeSelected(bookId);
                    } else {
                        downloadBook(bookId, true);
                    }
                }
            }
            pendingIndex++;
        }
        // A full pass empties the queue and resets the index, so the next call reloads from the
        // adapter.
        pendingBooks.clear();
        pendingIndex = 0;
        processingDone = true;
    }

    public final void openBook(final int bookId, final boolean alter) throws IOException {

		if (GlobalVariables.userProfile == null)
			GlobalVariables.loadUserProfile(this);

		Book2 book = GlobalVariables.bookMap.get(bookId);
		// A pack member with a mode below 0 has no version chosen yet. E-ink readers go straight
		// to "mpub", and other devices ask the user. Either way the normal open path is skipped.
		if (book!=null && book.isPartOfPack && book.getMode()<0 ) {
		    if (AppConfig.isEinkReader) openBookWithAlter(book,"mpub", true, alter); else askOpenFormat(book, true, alter);
			return;
		}
		GlobalVariables.logTrace();
        // the last book with a matching id wins
        if (book== null)
		for (Book2 b : allBooks) {
			if (b.bookId == bookId) {
				book = b;
			}
		}

        SQLiteDatabase rodb = GlobalVariables.dbHelper.getReadableDatabase();
		Cursor cursor = rodb.rawQuery("SELECT * FROM users WHERE user_name = ?;",
				new String[] { GlobalVariables.userProfile.getUserName() });
		// Stays 0 when the user has no row, which takes the plain offline open path.
		int isSync = 0;
		if (cursor.moveToFirst()) {
			isSync = cursor.getInt(cursor.getColumnIndex("is_sync_reading_page_enabled"));
		}
		new StringBuilder("isSync = ").append(isSync);
		GlobalVariables.logInfo();
		cursor.close();

		// Page sync needs both the per-user flag and a connection. The URL is fetched off the UI
		// thread, and the book is opened in onPostExecute.
		if (isSync!=0 && checkInternetConnection()) {
            final Book2 targetBook = book;
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return fetchOpenBookUrl(targetBook);
                }
                @Override
                protected void onPostExecute(Object result) {
                    String URL = (String) result;
                    GlobalVariables.logDebug();
                    onUserOpenBookResponse(MyBookActivity.this, URL, targetBook);
                    dismissLoadingDialog();
                    try {
                        // Java rejects a catch of a checked exception that nothing in the try can
                        // throw. This unreachable throw keeps the catch valid whatever the call
                        // declares.
                        if (false) {
                            throw (IOException) null;
                        }
						openBook(bookId, targetBook, alter);
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
                @Override
                protected void onPreExecute() {
					super.onPreExecute();
					showLoadingDialog("Connect to Server", "Loading ... Please wait");
                }
            }.execute();

		} else {
			openBook(bookId, book, alter);
		}
	}

	public final void addBook(Book2 book) {
        if (book == null ) return;
        // Only books whose selected flag differs from archiveMode belong to the current view. The
        // others are logged and dropped before any list is touched.
        if (archiveMode == book.selected ) {
            new StringBuilder("***addBook*** book_id ").append(book.bookId).append(" name ").append(book.getTitle()).append(" isActive  ").append(book.selected).append(" isInArchive ").append(archiveMode);
            GlobalVariables.logVerbose();
            return;
        }
        // bookKeys holds each search key once, even when books share a key.
        if (!bookKeys.contains(book.getSearchKey()))
            bookKeys.add(book.getSearchKey());
        // Without magazine support, or in archive mode, every book goes flat into bookList and is
        // never grouped.
        if (!AppConfig.hasMagazine || archiveMode) {
            // the shelf lists the current collection only, as the grouped branch below does
            if (archiveMode || book.layoutWeight == currentCollectionId)
            bookList.add(book);
        } else {
            // A book with a subscription or alternate id goes into a grouped entry instead of
            // bookList, and only when it belongs to the current collection.
            if (book.subsId != 0 || book.altBookId != 0) {
                if (packIndexByPackId == null) {
                    packIndexByPackId = new HashMap<>();
                }
                if (packIndexBySubsId == null) {
                    packIndexBySubsId = new HashMap<>();
                }
                if (book.layoutWeight == currentCollectionId ) {
                    upsertBookEntry(book);
                    if (openPackBooks != null && !openPackBooks.isEmpty()) {
                        // The first element of openPackBooks defines the group. A book joins only if
                        // it shares that element's altBookId (when its subsId is 0) or its subsId
                        // (when its altBookId is 0). Duplicates are skipped.
                        if (book.subsId == 0 && isPackOpen && openPackBooks.get(0).altBookId == book.altBookId) {
                            if (!openPackBooks.contains(book))
                                openPackBooks.add(book);
                        }
                        else if (book.altBookId == 0 && isPackOpen && openPackBooks.get(0).subsId == book.subsId) {
                            if (!openPackBooks.contains(book))
                                openPackBooks.add(book);
                        }
                    }
                }
            }
            else if (book.layoutWeight == currentCollectionId) {
                bookList.add(book);
            }
        }
        // Every book that passes the archive check lands here, whatever its collection.
        viewBooks.add(book);

    }

	public final void setAlterSelected(Book2 val,int isUseAlter) {
		if (GlobalVariables.userProfile == null) {
			GlobalVariables.loadUserProfile(this);
		}
		new StringBuilder("setBookAlterSelected ").append(isUseAlter);
		GlobalVariables.logInfo();
		
		// Nothing happens when the requested mode is already set.
		if(val.getMode() != isUseAlter) {
			String updateQuery = "UPDATE mybooks SET is_use_alter  = "+isUseAlter ;
			// A mode of -1 skips deleting the book's folder under storageDir/userName/bookId.
			if(val.getMode() != -1) {
				// remove old alter version from device
				String userName = GlobalVariables.userProfile.getUserName();
				File oldAlterBook = new File(AppConfig.storageDir + userName + File.separator + val.bookId);

				if (oldAlterBook.isDirectory()) {
					GlobalVariables.deleteDirectoryRecursive(oldAlterBook);


				}
			}
            SQLiteDatabase wdb;
            // If the database cannot be opened for writing, the method returns silently.
            // selectedIds and bookMap are then left unchanged.
            try {
                wdb = GlobalVariables.dbHelper.getWritableDatabase();
            } catch (Exception e) {
                return;
            }
            try {
                // The user name is bound as a parameter. isUseAlter and bookId are ints and are
                // concatenated into the SQL.
                wdb.execSQL(updateQuery + " WHERE user_name = ?" + " AND book_id = " + val.bookId + ";",
                        new Object[] { GlobalVariables.userProfile.getUserName() });
            } finally {
                wdb.close();
            }
            for (int i=0; i<selectedIds.size(); i++) {
                if (selectedIds.get(i)==val.bookId) selectedIds.remove(i);
            }
			// Updates the cached entry in place. If there is no cached entry, the book is reloaded
			// from the database.
			if(GlobalVariables.bookMap.get(val.bookId) !=null) {
				GlobalVariables.bookMap.get(val.bookId).subMode = isUseAlter;
			} else {
				loadBookFromDb(val.bookId);
			}
		}
	}


    protected final void openBookWithAlter(final Book2 book, final String alterFileType, final boolean isEnhanced, final boolean isReadNow)
    {
        // Mode 1 when the requested file type equals the book's altFileType, otherwise 0.
        setAlterSelected(book, !alterFileType.equals(book.altFileType) ? 0 : 1);
        // An enhanced request opens the book immediately, and any other request only downloads it.
        if(isEnhanced)
        {
            try
            {
                if (false) {
                    throw (IOException) null;
                }
                openBook(book.bookId, isReadNow);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            return;
        } else
        {
            downloadBook(book.bookId, false);
            return;
        }
    }

    /**
     * isMove 2 asks the server to delete, and 3 moves the books to a collection. Any other value
     * is written to is_active: 0 returns books to the shelf and removes their local folder, and 1
     * marks them selected.
     */
    public final void moveBooks(int isMove, ArrayList<Book2> bookMoveList){

        if (isEditMode) refreshViewState(true);

        if (bookMoveList != null && bookMoveList.size() != 0) {
            new StringBuilder("MovingBookList size = ").append(bookMoveList.size());
            GlobalVariables.logInfo();
        } else {
            GlobalVariables.logInfo();
        }

        // A null or empty list still leaves edit mode first, then returns without drawing.
        if (bookMoveList == null || bookMoveList.size() == 0) return;
        // Collects ids as an SQL IN list. For ids 12 and 34 the loop yields "(12,34," and the trim
        // below turns it into "(12,34)". With no ids it stays "()".
        String bookId = new String("(");
        if (isMove == 2){
            if(AppConfig.isAskOrOneBrand && (bookMoveList.size() > 1 ||  !bookMoveList.get(0).opened))
                showLoadingDialog("Moving to Cloud", "moving selected book to cloud, please wait...", true, false);
            else showLoadingDialog("Deleting book", "deleting selected book, please wait...", true, false);
            JSONObject jsonObjBookInfo = new JSONObject();
            JSONArray jsonArrBookOrder = new JSONArray();
            JSONObject jsonObjBook = new JSONObject();
            int bookPos = 0;
            // bookPos is the next slot in jsonArrBookOrder. Ids are stored as strings.
            for (Book2 b:bookMoveList) {
                if (b.bookId > 0) {
                    bookId += b.bookId + ",";
                    try {
                        jsonArrBookOrder.put(bookPos, b.bookId + "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    bookPos++;
                    continue;
                }
                if (AppConfig.hasMagazine && b.bookId == -5) {
                    for (Book2 p : ((BookPack)b).books) {
                        bookId += p.bookId + ",";
                        new StringBuilder("Book : ").append(p.getTitle()).append(" has  been ready to move");
                        GlobalVariables.logInfo();

                        try {
                            if (p.bookId > 0) {
                                jsonArrBookOrder.put(bookPos, p.bookId + "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        bookPos++;
                    }
                }
            }

            if (bookId.endsWith(","))
                bookId = bookId.substring(0,bookId.length()-1)+")";
            else
                bookId += ")";

            if (GlobalVariables.userProfile == null) {
                GlobalVariables.loadUserProfile(this);
            }
            try {
                jsonObjBookInfo.put("token"         , GlobalVariables.userProfile.filePath);
                jsonObjBookInfo.put("book_id_list"  , jsonArrBookOrder);
                // The same id array is placed in both objects. The token travels only in
                // jsonObjBookInfo.
                jsonObjBook.put("books", jsonArrBookOrder);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

            new StringBuilder("deleteFromMyBook ---- jsonArrBookOrder ").append(jsonArrBookOrder);
            GlobalVariables.logDebug();
            HttpRequestTask checkDeleteAccess = new HttpRequestTask("deleteFromMyBook/" + jsonObjBook.toString(), "MyBook", "deleteFromMyBook", jsonObjBookInfo, this, false);
            checkDeleteAccess.execute(secureApiUrl);
        } else if (isMove == 3) {
            moveToCollection(bookMoveList);
        }
        else {
            SQLiteDatabase wdb;
            String localTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            // Loads the cached map first so the containsKey checks below see every book.
            if (GlobalVariables.bookMap == null || GlobalVariables.bookMap.isEmpty()) loadBookMapFromDB() ;
            for (Book2 b:bookMoveList) {
                // remove old version from device when moving back to the shelf
                if (isMove ==0) {
                    File oldBook = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + b.bookId);
                    if (oldBook.isDirectory()) {
                        // A failed delete shows an alert, and the move carries on.
                        if (!GlobalVariables.deleteDirectoryRecursive(oldBook)) GlobalVariables.showFileMissingAlert(this);
                    }
                }
                if (!GlobalVariables.bookMap.containsKey(b.bookId)) {
                    loadBookFromDb(b.bookId);
                }
                if (b.bookId != -5) {
                    bookId  += b.bookId + ",";
                    if (!GlobalVariables.bookMap.containsKey(b.bookId)) {
                        loadBookFromDb(b.bookId);
                    }
                    // A book still visible in this view leaves bookList and openPackBooks. Otherwise
                    // it is added back and its thumbnail requested.
                    if (archiveMode != b.selected) {
                        if(bookList.contains(b)) {
                            bookList.remove(b);
                            new StringBuilder("book list remove ").append(b.getTitle());
                            GlobalVariables.logDebug();
                        }else{
                            new StringBuilder("book list does not contain ").append(b.getTitle());
                            GlobalVariables.logDebug();
                        }
                        if (openPackBooks != null && openPackBooks.contains(b))
                            openPackBooks.remove(b);
                    } else {
                        if(!bookList.contains(b)) {
                            addBook(b);
                            new StringBuilder("book list add ").append(b.getTitle());
                            GlobalVariables.logDebug();
                        }
                        requestMissingThumbnail(b, false);
                    }
                    // Set after the list update because addBook filters on this flag against
                    // archiveMode.
                    b.selected = (isMove == 1);
                    b.setUpdatedDate(localTime);
                } else {
                    BookPack bp = (BookPack) b;
                    for ( Book2 p : bp.books) {
                        bookId += p.bookId + ",";
                        if (!GlobalVariables.bookMap.containsKey(p.bookId)) {
                            loadBookFromDb(p.bookId);
                        }
                        // For packs, the whole pack is added or removed, decided per member. The
                        // contains checks keep it from being added twice.
                        if (archiveMode != p.selected) {
                            if(bookList.contains(bp)) {
                                bookList.remove(bp);
                                new StringBuilder("book list remove ").append(bp.getTitle());
                                GlobalVariables.logDebug();
                            }else{
                                new StringBuilder("book list does not contain ").append(bp.getTitle());
                                GlobalVariables.logDebug();
                            }
                        } else {
                            if(!bookList.contains(bp)) {
                                addBook(bp);
                                new StringBuilder("book list add ").append(bp.getTitle());
                                GlobalVariables.logDebug();
                            }
                            requestMissingThumbnail(p, false);
                        }
                        p.selected = (isMove == 1);
                        p.setUpdatedDate(localTime);
                    }
                }
            }

            checkDownloadThumbnail();

            if (bookId.endsWith(","))
                bookId = bookId.substring(0,bookId.length()-1)+")";
            else
                bookId += ")";

            new StringBuilder("bookId to move ").append(bookId);
            GlobalVariables.logDebug();
            wdb = GlobalVariables.dbHelper.getWritableDatabase();
            // Every listed book gets the same is_active, collection_id and timestamp. The
            // timestamp is also passed to setActiveFileType above.
            wdb.execSQL("UPDATE mybooks SET is_active = " + isMove +
                            " , collection_id = " + collectionId +
                            " , local_buy_date  = \"" + localTime + "\"" +
                            " WHERE user_name = ?" +
                            " AND book_id IN " + bookId + ";",
                    new Object[] { GlobalVariables.userProfile.getUserName() }
            );
            wdb.close();
            new StringBuilder("CheckUpdateLastOpenDate moveSelectedBook ").append(bookId).append(" : ").append(localTime);
            GlobalVariables.logVerbose();

            new StringBuilder("SQL: 'UPDATE mybooks SET is_active = ").append(isMove)
                    .append(" , collection_id = ").append(collectionId)
                    .append(" , local_buy_date  = \"").append(localTime).append("\"")
                    .append(" WHERE user_name = \"").append(GlobalVariables.userProfile.getUserName()).append("\"")
                    .append(" AND book_id IN ").append(bookId).append(";'");
            GlobalVariables.logDebug();
            // Reloads each book after the update so cached entries reflect the new row.
            for (Book2 b: bookMoveList) {
                if (b.bookId != -5 )
                    loadBookFromDb(b.bookId);
                else {
                    BookPack bp = (BookPack) b;
                    for ( Book2 p : bp.books) {
                        loadBookFromDb(p.bookId);
                    }
                }
            }
            refreshThemeVersion();
        }
        // With a pack open and empty, the view is drawn in its alternate form.
        if (isPackOpen && openPackBooks.size()==0)
            drawBooks(true);
        else
            drawBooks(false);
        notifyBookAdapters();
        // The selection has been used up, so both actions are disabled until the user selects
        // again.
        moveButton.setEnabled(false);
        manageButton.setEnabled(false);
	}

	public void refreshAdapters(final boolean selectionMode) {
		// Adapter notification must happen on the UI thread. Only the adapter for the current mode
		// is updated; the other keeps its old selection flag, and a null adapter is skipped.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isListMode) {
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
						listAdapter.selectionMode = selectionMode;
					}

				} else {
					if (gridAdapter != null) {
						gridAdapter.notifyDataSetChanged();

						gridAdapter.selectionMode = selectionMode;
					}
				}
			}
		});
	}

	public void fetchThumbnailPaths(Collection<Integer> requestIds) {
		boolean checkInternetConnection = checkInternetConnection();
		// When offline, only an alert is shown and no request is made. The "NIP" vendor gets a
		// two-language message.
		if (!checkInternetConnection) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection. Cannot load website");
			}
		} else {
			JSONObject json = new JSONObject();
			JSONArray genres = new JSONArray(requestIds);
			try {
				// The request body is {"book_id_list": [ids]}. If this put fails, the request is
				// still sent with an empty object.
				json.put("book_id_list", genres);
				new StringBuilder("calling getBookThumbnailPath ").append(json.toString(2)).toString();
				GlobalVariables.logCallHook();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The task tag carries the id count, e.g. "getBookThumbnailPath/3" for three ids.
			new HttpRequestTask("getBookThumbnailPath/"
					+ requestIds.size(), "Store",
					"getBookThumbnailPath", json, this, false).execute(
					apiUrl);
		}

	}

	/**
	 * Returns false only for a book already marked bad or one whose path cannot be found.
	 * Otherwise returns true, whether or not a download was queued.
	 */
	public boolean requestMissingThumbnail(final Book2 book, boolean downloadOnLoad) {
		if (badThumbnailIds == null || !badThumbnailIds.contains(book.bookId)) {
			
			// A literal "null" string counts as missing, as does null or empty.
			if (book.thumbnailPath == null || "".equals(book.thumbnailPath)
					|| "null".equals(book.thumbnailPath)) {
				new StringBuilder("requestDownlaodMissingThumbnail ").append(book.getTitle()).toString();
				GlobalVariables.stubHookL();
				if (thumbnailPaths != null
						&& thumbnailPaths.containsKey(book.bookId)) {
					book.thumbnailPath = thumbnailPaths
							.get(book.bookId);
				} else {
					// A book whose path cannot be resolved is marked bad, and false is returned
					// before any queueing.
					addBadThumbnailId(book.bookId);
					return false;
				}
			}

			// A thumbnail counts as present only if this file exists, e.g. book 42 maps to the
			// thumbnail dir plus "42.jpgmeb".
			File bookFile = new File(AppConfig.getThumbnailDir()
					+ book.bookId + ".jpgmeb");
			
			// Nothing is queued while downloads are paused or the file is already on disk, but the
			// method still returns true below.
			if (!bookFile.exists() 
					&& !downloadPaused) {

				if (thumbnailDownloadQueue == null)
					thumbnailDownloadQueue = new TreeMap<String, Integer>();
				if (thumbnailQueue == null)
					thumbnailQueue = new TreeMap<String, Integer>();
				// A book is queued once: it is skipped if its id is already a key of
				// thumbnailQueue or a value of thumbnailDownloadQueue.
				if (!thumbnailQueue.containsKey("" + book.bookId) && !thumbnailDownloadQueue.containsValue(book.bookId)) {
					String sortDate = book.getLatestDate();
					// Keys are the book's latest date followed by a four-digit counter that starts
					// at 9999 and counts down until free. Two books dated "20140101" get
					// "201401019999" and then "201401019998", so in this sorted map a later
					// arrival with the same date sorts ahead of the earlier one.
					int k = 9999;
					DecimalFormat fourDig = new DecimalFormat("0000");
					// count down until the sort key is free
					while (thumbnailDownloadQueue.containsKey(sortDate + fourDig.format(k)))
						k--;
					thumbnailDownloadQueue.put(sortDate + fourDig.format(k), book.bookId);
					new StringBuilder("requestDownlaodMissingThumbnail Book id ").append(book.bookId)
							.append(" insert bookIDQueue(").append(thumbnailDownloadQueue.size()).append(") :: sortDate ")
							.append(sortDate).append(fourDig.format(k)).toString();
					GlobalVariables.logQueueHook();
				}
			}
			// Runs the download check even when this call queued nothing.
			if(downloadOnLoad){
				checkDownloadThumbnail();
			}
			return true;
		}
		return false;
	}

	public ArrayList<Book2> filterBooks(int filterMode,
			ArrayList<Book2> resultBooks) {
		// Filtering applies only with a nonzero mode, no keyword and no search. Otherwise the same
		// list instance comes back unchanged.
		if (filterMode != 0 && filterKeyword == null && !isSearching) {
			final ArrayList<Book2> finalBookList = resultBooks;
			final int finalfilterMode = filterMode;
			resultBooks = new ArrayList<Book2>();
			// Mode 3 ignores the given list and takes opened books from viewBooks whose
			// layoutWeight equals currentCollectionId.
			if(filterMode == 3){
				Iterator<Book2> iter2 = viewBooks.iterator();
				while (iter2.hasNext()) {
					Book2 b = iter2.next();
					if (b.opened && b.layoutWeight == currentCollectionId) {
						resultBooks.add(b);
					}
				}
			}else{
			Iterator<Book2> iter2 = finalBookList.iterator();
			while (iter2.hasNext()) {
				Book2 b = iter2.next();
				// Mode 1 keeps books with subsId 0, and mode 2 keeps the rest. Any other nonzero
				// mode yields an empty list.
				if ((finalfilterMode == 1 && b.subsId == 0)
						|| (finalfilterMode == 2 && b.subsId != 0)) {
					resultBooks.add(b);
				}
			}
			}
		}

		return resultBooks;
	}

	/**
	 * Inserts an entry with id -6 at index 0, changing the given list. A null argument is replaced
	 * by a copy of bookList, so bookList itself is not changed.
	 */
	public ArrayList<Book2> addBackButton(ArrayList<Book2> resultBooks) {
		final Book2 m = new Book2(-6);
		m.bookId = -6;
		m.title = "backButton";
		m.author = "backButton";
		m.publisher = "backButton";
		m.setDescription("backButton");

		m.priceBaht = 0.0;
		m.coverPrice = 0.0;
		m.rating = 0.0;
		if(resultBooks == null)
			resultBooks = new ArrayList<Book2>(bookList);
		resultBooks.add(0,m);
			
		return resultBooks;
	}

	
	
	
	public void updateButtonLabels() {
		if (GlobalVariables.getEffectiveLanguageMode() == 0) {
			selectAllButton.setText("\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14");
			// Widths are in dp scaled to pixels, e.g. 90 at density 2.0 gives 180 px. The English
			// select-all button below is narrower at 80.
			selectAllButton.getLayoutParams().width = (int) (90*density);
			deselectAllButton.getLayoutParams().width = (int) (100*density);
			deselectAllButton.setText("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14");
			manageButton.setText("\u0e08\u0e31\u0e14\u0e01\u0e32\u0e23\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
			moveButton.setText("\u0e22\u0e49\u0e32\u0e22");
			emptyText.setText(ActivityCompat21.a.b(R.string.myshelf_empty));
			if("one".equals("nwe")) {
				emptyText.setText("You can get new e-book by pressing eBookStore button. Which is locatedat upper right button of the screen   \n\n   \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2a\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49\u0e08\u0e32\u0e01 Book Store \u0e42\u0e14\u0e22\u0e01\u0e14\u0e17\u0e35\u0e48\u0e1b\u0e38\u0e48\u0e21 \u0e23\u0e49\u0e32\u0e19\u0e2d\u0e35\u0e1a\u0e38\u0e4a\u0e01 \u0e17\u0e35\u0e48\u0e2d\u0e22\u0e39\u0e48\u0e17\u0e32\u0e07\u0e02\u0e27\u0e32\u0e1a\u0e19\u0e02\u0e2d\u0e07\u0e08\u0e2d \u0e2b\u0e23\u0e37\u0e2d\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e0b\u0e37\u0e49\u0e2d\u0e08\u0e32\u0e01\u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c www.bookshop-alpha.example");
			}
		} else {
			selectAllButton.setText("select all");;
			deselectAllButton.setText("deselect all");
			selectAllButton.getLayoutParams().width = (int) (80*density);
			deselectAllButton.getLayoutParams().width = (int) (100*density);
			moveButton.setText("move");
			manageButton.setText("manage book");
			emptyText.setText("You can get new e-book by pressing eBookStore button. Which is located at upper right button of the screen   \n\n   \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2a\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49\u0e08\u0e32\u0e01 Book Store \u0e42\u0e14\u0e22\u0e01\u0e14\u0e17\u0e35\u0e48\u0e1b\u0e38\u0e48\u0e21 eBookStore \u0e17\u0e35\u0e48\u0e2d\u0e22\u0e39\u0e48\u0e17\u0e32\u0e07\u0e02\u0e27\u0e32\u0e1a\u0e19\u0e02\u0e2d\u0e07\u0e08\u0e2d \u0e2b\u0e23\u0e37\u0e2d\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e0b\u0e37\u0e49\u0e2d\u0e08\u0e32\u0e01\u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c www.bookshop-beta.example");
			if("one".equals("nwe")) {
				emptyText.setText("You can get new e-book by pressing eBookStore button. Which is located at upper right button of the screen   \n\n   \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2a\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49\u0e08\u0e32\u0e01 Book Store \u0e42\u0e14\u0e22\u0e01\u0e14\u0e17\u0e35\u0e48\u0e1b\u0e38\u0e48\u0e21 eBookStore \u0e17\u0e35\u0e48\u0e2d\u0e22\u0e39\u0e48\u0e17\u0e32\u0e07\u0e02\u0e27\u0e32\u0e1a\u0e19\u0e02\u0e2d\u0e07\u0e08\u0e2d \u0e2b\u0e23\u0e37\u0e2d\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e0b\u0e37\u0e49\u0e2d\u0e08\u0e32\u0e01\u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c www.bookshop-alpha.example");
			}
			else if("CUB".equals(AppConfig.appCode)) {
				emptyText.setText("You can get new book at the Partner Shop. Which is located at upper right button of the screen   \n\n   \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2a\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49\u0e08\u0e32\u0e01 Partner Shop \u0e42\u0e14\u0e22\u0e01\u0e14\u0e17\u0e35\u0e48\u0e1b\u0e38\u0e48\u0e21 eBookStore \u0e17\u0e35\u0e48\u0e2d\u0e22\u0e39\u0e48\u0e17\u0e32\u0e07\u0e02\u0e27\u0e32\u0e1a\u0e19\u0e02\u0e2d\u0e07\u0e08\u0e2d \u0e2b\u0e23\u0e37\u0e2d\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e0b\u0e37\u0e49\u0e2d\u0e08\u0e32\u0e01\u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c www.bookshop-gamma.example");
				
			}
			else {
				emptyText.setText(ActivityCompat21.a.b(R.string.myshelf_empty));	
			}
		}
		
		// This runs after the language branches, so in archive mode its text always replaces
		// theirs.
		if(archiveMode){
			emptyText.setText("Archive page is for keep the book removed from my shelf.  The book in Archive will not consume disk space and cannot open until move back to My Shelf    \n\n   \u0e2b\u0e19\u0e49\u0e32 Archive \u0e43\u0e0a\u0e49\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e40\u0e01\u0e47\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e04\u0e38\u0e13\u0e25\u0e1a\u0e08\u0e32\u0e01 shelf \u0e40\u0e0a\u0e48\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e2d\u0e48\u0e32\u0e19\u0e08\u0e1a\u0e41\u0e25\u0e49\u0e27  \u0e42\u0e14\u0e22\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e40\u0e01\u0e47\u0e1a\u0e43\u0e19 archive \u0e08\u0e30\u0e44\u0e21\u0e48\u0e01\u0e34\u0e19\u0e40\u0e19\u0e37\u0e49\u0e2d\u0e17\u0e35\u0e48  \u0e41\u0e15\u0e48\u0e08\u0e30\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e1b\u0e34\u0e14\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e08\u0e19\u0e01\u0e27\u0e48\u0e32\u0e08\u0e30\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e44\u0e1b\u0e17\u0e35\u0e48 shelf \u0e41\u0e25\u0e30\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
		}
	}
	
	public void openBookById(int bookId) throws IOException {
		openBook(bookId, false);
	}
    public RelativeLayout scoreContainer;
    protected int rowCount;
    
    /**
     * Show book context menu dialog
     * @param selectedBook the book whose options are shown
     */
    public void showBookDialog(final Book2 selectedBook){
		actionDialog = new Dialog(getParent());
		actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialogLayout.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogTitle = new TextView(this);
		dialogTitle.setLines(1);
    	dialogTitle.setEllipsize(TextUtils.TruncateAt.END);
    	dialogTitle.setSingleLine(true);
		dialogTitle.setTypeface(typeface);
		dialogTitle.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams dialogParams =
        	new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	dialogTitle.setGravity(Gravity.CENTER);
    	dialogTitle.setLayoutParams(dialogParams);
		
		ListView dialogList = new ListView(this);
		dialogList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		dialogLayout.addView(dialogTitle);
		dialogLayout.addView(dialogList);
		actionItems = new ArrayList<IdLabel>();
		ShelfAdapter adapter = new ShelfAdapter(this);
		// Only with magazines enabled is id -5 treated as a BookPack. The cast relies on that
		// pairing.
		if(AppConfig.hasMagazine && selectedBook.bookId == -5)
			currentGroup = (BookPack)selectedBook;
		actionBookId = selectedBook.bookId;
		this.selectedBook = selectedBook;
		boolean isLibModeOn = AppConfig.isFlagOn;
		Book2 book = null;
		String expDate = null;
		// A pack (id -5) is not looked up in bookMap, so book and expDate stay null for it.
		if(actionBookId != -5) {
			book = GlobalVariables.bookMap.get(actionBookId);
			expDate = book.pin;
			}
    	// In library mode, delete (id 3) turns into "return" when the book is not expired and has
    	// a pin. Otherwise it removes the book.
    	if(AppConfig.storeFeatures.contains("library")) {
			if(archiveMode) {
				actionItems.add(new IdLabel(2, "Add this book to My Shelf"));
				if(isExpired(expDate)) {
					actionItems.add(new IdLabel(3, "Delete this book"));
		    		}
		    	else {
		    		if(book == null || book.isPinEmpty()) {
		    			actionItems.add(new IdLabel(3, "Delete this book from account"));
			    		}
			    	else {
			    		actionItems.add(new IdLabel(3, "Return this book"));
			    		}
		    		}
				actionItems.add(new IdLabel(0, "CANCEL"));
				}
			else {
				// Language mode 0 uses the Thai labels. Any other mode uses the English ones with
				// the same ids and order.
				if(GlobalVariables.getEffectiveLanguageMode() == 0) {
					if(isExpired(expDate))
						actionItems.add(new IdLabel(1, "Continue borrowing this book"));
					else if(selectedBook.isPartOfPack) {
						// For "mpub" files, the pdf row gets id 11 and the epub row gets id 1. For
						// other files it is the reverse. Id 1 calls redownloadBook(0) and id 11
						// calls redownloadBook(1), so the format each row triggers depends on
						// fileType.
						if("mpub".equals(selectedBook.fileType)) {
							actionItems.add(new IdLabel(11, "ดาวน์โหลดใหม่เป็น pdf"));
							actionItems.add(new IdLabel(1, "ดาวน์โหลดใหม่เป็น epub"));
							}
						else {
							actionItems.add(new IdLabel(1, "ดาวน์โหลดใหม่เป็น pdf"));
							actionItems.add(new IdLabel(11, "ดาวน์โหลดใหม่เป็น epub"));
							}
						}
					else if(selectedBook.bookId > 0)
						actionItems.add(new IdLabel(1, "รีดาวน์โหลดใหม่อีกครั้ง"));
					actionItems.add(new IdLabel(2, "ย้ายหนังสือไปอาร์ไคฟ์"));
					if(isExpired(expDate))
						actionItems.add(new IdLabel(3, "ลบหนังสือ"));
					else {
						if(book == null || book.isPinEmpty()) 
							actionItems.add(new IdLabel(3, "ลบหนังสือออกจากบัญชี"));
						else 
							actionItems.add(new IdLabel(3, "คืนหนังสือ"));
						}
					actionItems.add(new IdLabel(0, "ยกเลิก"));
					}
				else {
					if(isExpired(expDate))
						actionItems.add(new IdLabel(1, "Continue borrowing this book"));
					else if(selectedBook.isPartOfPack) {
						if("mpub".equals(selectedBook.fileType)) {
							actionItems.add(new IdLabel(11, "Re-download as pdf"));
							actionItems.add(new IdLabel(1, "Re-download as epub"));
							}
						else {
							actionItems.add(new IdLabel(1, "Re-download as pdf"));
							actionItems.add(new IdLabel(11, "Re-download as epub"));
							}
						}
					else if(selectedBook.bookId > 0)
						actionItems.add(new IdLabel(1, "Re-download"));
					
					actionItems.add(new IdLabel(2, "Move this book to archive"));
					if(isExpired(expDate))
						actionItems.add(new IdLabel(3, "Delete this book"));
					else {
						if(book == null || book.isPinEmpty()) 
							actionItems.add(new IdLabel(3, "Delete this book from account"));
						else 
							actionItems.add(new IdLabel(3, "Return this book"));
						}
					actionItems.add(new IdLabel(0, "Cancel"));
					}
		    	}
    		}
    	else {
			if(archiveMode) {
				// Outside library mode, archive rows take their labels from string resources
				// instead of literals.
				actionItems.add(new IdLabel(2, ActivityCompat21.a.b(R.string.addbooktoshelf_text)));		
				actionItems.add(new IdLabel(3, ActivityCompat21.a.b(R.string.deletebook_text)));
				actionItems.add(new IdLabel(0, ActivityCompat21.a.b(R.string.dialog_cancel)));
				}
			else {
				if(GlobalVariables.getEffectiveLanguageMode() == 0) {
					if(selectedBook.locked && AppConfig.hasStore)
			    		actionItems.add(new IdLabel(4, "ซื้อหนังสือเล่มนี้"));
					if(AppConfig.isAskOrOneBrand) {
			    		if(selectedBook.locked || "promotion".equals(selectedBook.description))
			    			actionItems.add(new IdLabel(3, "ลบหนังสือออกจากบัญชี"));
			    		else 
			    			actionItems.add(new IdLabel(3, "ย้ายไปที่คลาวด์"));
			    		// Downloaded files live in one folder per user and per book id. The
			    		// delete-local-files row (id 9) appears only when that folder exists.
			    		File folder = new File(AppConfig.storageDir
			            		+ GlobalVariables.userProfile.getUserName() + File.separator + selectedBook.bookId);
			    		if(folder.exists()) {
			    			DecimalFormat df = new DecimalFormat("#.##");
			    			// The size in bytes is divided by 1024*1024 and shown with up to two
			    			// decimals. For example, 5,767,168 bytes shows as "5.5MB" and
			    			// 3,000,000 bytes shows as "2.86MB".
			    			actionItems.add(new IdLabel(9, "ลบไฟล์ในเครื่องนี้ ("+df.format((double)selectedBook.getFolderSize(folder)/(1024*1024))+"MB)"));
			    		}
			    	}
					else {
						actionItems.add(new IdLabel(2, "ย้ายหนังสือไปอาร์ไคฟ์"));
			    		actionItems.add(new IdLabel(3, "ลบเล่มนี้"));
			    	}
					// For an expired book with the multi-category buffet enabled, the re-download,
					// detail and share rows are replaced by at most a buy row, and only for
					// promotion books.
					if(AppConfig.hasMultiCatBuffet && isExpired(expDate)) {
						if("promotion".equals(selectedBook.description))
			    			actionItems.add(new IdLabel(4, "ซื้อหนังสือเล่มนี้"));
			    		}
					else {
						if(selectedBook.bookId > 0) {
							if(AppConfig.hasStore)
			    				actionItems.add(new IdLabel(7, "ดูรายละเอียดหนังสือ"));
			    			if(selectedBook.isPartOfPack) {
			    				if("mpub".equals(selectedBook.fileType)) {
									actionItems.add(new IdLabel(11, "ดาวน์โหลดใหม่เป็น pdf"));
									actionItems.add(new IdLabel(1, "ดาวน์โหลดใหม่เป็น epub"));
									}
								else {
							    	actionItems.add(new IdLabel(1, "ดาวน์โหลดใหม่เป็น pdf"));
						    		actionItems.add(new IdLabel(11, "ดาวน์โหลดใหม่เป็น epub"));
									}
			    				}
		    				else
    							actionItems.add(new IdLabel(1, "รีดาวน์โหลดใหม่อีกครั้ง"));
			    			actionItems.add(new IdLabel(8, "แชร์บน Facebook"));
			    			}	
		    			}
					// Reviews are offered only for positive book ids, so packs and other
					// non-positive ids never get this row.
					if(selectedBook.bookId > 0) 
						actionItems.add(new IdLabel(6, "เขียนรีวิวและให้เรตติ้ง"));
					if(AppConfig.hasStore)
			    		actionItems.add(new IdLabel(5, "ไปที่ "+selectedBook.getAuthor()));
					actionItems.add(new IdLabel(0, "ยกเลิก"));
					}
				else {
			    	if(selectedBook.locked && AppConfig.hasStore)
			    		actionItems.add(new IdLabel(4, "Buy this book"));
			    	if(AppConfig.isAskOrOneBrand) {
			    		if(selectedBook.locked || "promotion".equals(selectedBook.description))
			    			actionItems.add(new IdLabel(3, "Delete this book from account"));
			    		else 
			    			actionItems.add(new IdLabel(3, "Move to Cloud"));
			    		File folder = new File(AppConfig.storageDir
			            		+ GlobalVariables.userProfile.getUserName() + File.separator + selectedBook.bookId);
			    		if(folder.exists()) {
			    			DecimalFormat df = new DecimalFormat("#.##");
			    			actionItems.add(new IdLabel(9, "Delete file in this device ("+df.format((double)selectedBook.getFolderSize(folder)/(1024*1024))+"MB)"));
			    		}
			    	}
			    	else {
			    		actionItems.add(new IdLabel(2, "Move this book to archive"));
			    		actionItems.add(new IdLabel(3, "Delete this book from account"));
			    	}

			    	if(AppConfig.hasMultiCatBuffet && isExpired(expDate)) {
			    		if("promotion".equals(selectedBook.description))
			    			actionItems.add(new IdLabel(4, "Buy this book"));
			    		}
			    	else {
			    		if(selectedBook.bookId > 0) {
			    			if(AppConfig.hasStore)
			    				actionItems.add(new IdLabel(7, "View Book Detail"));
			    			if(selectedBook.isPartOfPack) {
			    				if("mpub".equals(selectedBook.fileType)) {
									actionItems.add(new IdLabel(11, "Re-download as pdf"));
									actionItems.add(new IdLabel(1, "Re-download as epub"));
									}
								else {
									actionItems.add(new IdLabel(1, "Re-download as pdf"));
									actionItems.add(new IdLabel(11, "Re-download as epub"));
									}
			    				}
		    				else
		    					actionItems.add(new IdLabel(1, "Re-download"));
			    			actionItems.add(new IdLabel(8, "Share To Facebook"));
			    			}
			    		}
					if(selectedBook.bookId > 0)
			    		actionItems.add(new IdLabel(6, "Add Review & Rating"));
					if(AppConfig.hasStore)
			    		actionItems.add(new IdLabel(5, "More from " + selectedBook.getAuthor()));
			    	actionItems.add(new IdLabel(0, "Cancel"));
					}
		    	}
    		}
    	dialogList.setAdapter(adapter);
    	final MyBookActivity activity = this;
    	dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				String expDate = null;
				// The book is read before the -5 check. For a pack, expDate stays null and book is
				// whatever bookMap holds for -5.
				Book2 book = GlobalVariables.bookMap.get(getActionBookId());
				boolean isLibModeOn = AppConfig.isFlagOn;
				boolean isErrorCaught = false;
				if(getActionBookId() != -5){
					book = GlobalVariables.bookMap.get(getActionBookId());
					expDate = book.pin;
					}
				// The rows are looked up by tapped position, so actionItems must not be rebuilt
				// while this dialog is open. Id 0 (Cancel) has no branch of its own and only
				// reaches the dismiss below.
				if(actionItems.get(position).actionId == 1) {
					if(AppConfig.storeFeatures.contains("library") && isExpired(expDate))
						borrowBook(getActionBookId());
					else if("promotion".equals(book.description) && isExpired(book.pin.trim()))
						showCannotOpenDialog(book.bookId);
					else
						redownloadBook(0);
					}
				// This starts a new if-chain, but id 1 matches none of the later tests, so each
				// tap still runs exactly one action.
				if(actionItems.get(position).actionId == 11) {
					redownloadBook(1);
					}
				else if(actionItems.get(position).actionId == 2) {
					if(archiveMode) {
						moveBookToMyShelf();
						}
					else {
						moveBookToArchive();
						}
					refreshThemeVersion();
					}
				else if(actionItems.get(position).actionId == 3) {
					// This mirrors the label choice for id 3 in the dialog. Both must use the same
					// expiry and pin tests, or the row text and the action will disagree.
					if(AppConfig.storeFeatures.contains("library")) {
		    			if(isExpired(expDate))
		    				confirmDeleteBook();
		    			else {
		    				if(book == null || book.isPinEmpty())
		    					confirmDelete(false);
		    				else {
		    					returnBook(getActionBookId());
		    					}
		    				}
		    			}
					else 
						confirmDelete(false);
					}
				else if(actionItems.get(position).actionId == 4)
					getBookDetail(actionBookId);
				else if(actionItems.get(position).actionId == 5)
					searchByAuthor(activity.selectedBook.getAuthor());
				else if(actionItems.get(position).actionId == 6) {
					// add comment
					Intent intent = new Intent(getApplicationContext(), StoreAddCommentActivity.class);
		    		intent.putExtra("bookId", Integer.valueOf(book.bookId));
		    		intent.putExtra("bookName", book.getTitle());
		    		startActivity(intent);
					}
				else if(actionItems.get(position).actionId == 7) {
					getBookDetail(book.bookId);
					}
				else if(actionItems.get(position).actionId == 8) {
					shareBook(book);
					}
				else if(actionItems.get(position).actionId == 9) {
			    	File folder = new File(AppConfig.storageDir
		            		+ GlobalVariables.userProfile.getUserName() + File.separator + book.bookId);
			    	if(folder.isDirectory()) {
	            	    		// Reset for each tap. Bookkeeping runs only after a successful
	            	    		// delete, while the adapters are refreshed either way.
	            	    		isErrorCaught = false;
	            	    		if(!GlobalVariables.deleteDirectoryRecursive(folder)) {
	            	    			GlobalVariables.showFileMissingAlert(activity);
	            	    			isErrorCaught = true;
	            	    			}
	            	    		// finishDownload and countFiles run only when the folder was
	            	    		// really removed, so the book's file state matches the disk.
	            	    		if(!isErrorCaught) {
			            	    		finishDownload(book.bookId);
			            	    		book.countFiles();
		            	    		}
	            	    		if(isListMode)
	            	    			listAdapter.notifyDataSetChanged();
	            	    		else
	            	    			gridAdapter.notifyDataSetChanged();
	            	    		}
	            	    	}
				// Every choice closes the dialog, including those that open another screen.
				actionDialog.dismiss();
				}
    	});
    	// The title text is 30 scaled by textScale, and its height is 60 dp in pixels. At density
    	// 2.0 that is 120 px with 10 px side margins.
    	dialogTitle.setTextSize(30f * textScale);
		dialogTitle.getLayoutParams().height = (int) (60 * density);
		((LinearLayout.LayoutParams) dialogTitle.getLayoutParams()).setMargins((int) (5 * density), 0, (int) (5 * density), 0);
		// The dialog is only built here. Showing it is left to the caller.
		actionDialog.setContentView(dialogLayout);    
    }
    
    /**
     * Deletes the downloaded files of the books selected in the current adapter.
     */
    public final void deleteDownloadedBooks(BookListAdapter bAdapter, BookGridAdapter gAdapter) {
    	// Only the adapter for the current mode is stored. The other one keeps its earlier value.
    	if(isListMode)
    		listAdapter = bAdapter;
    	else
    		gridAdapter = gAdapter;
    	// booksToDelete must already be non-null. Selected items are appended, so anything left
    	// in it from before is processed as well.
    	if(isListMode) {
    		for(int i = 0; i < listAdapter.getSelectedItems().size(); i++) 
        		booksToDelete.add(listAdapter.getSelectedItems().get(i));
    		}
    	else {
    		for(int i = 0; i < gridAdapter.getSelectedItems().size(); i++) 
        		booksToDelete.add(gridAdapter.getSelectedItems().get(i));
    		}
		for(int i = 0; i < booksToDelete.size(); i++) {
			// Only positive ids map to a folder of their own. Packs (-5) are handled member by
			// member below, and other ids are skipped.
			if(booksToDelete.get(i).bookId > 0){
				File folder = new File(AppConfig.storageDir
	            		+ GlobalVariables.userProfile.getUserName() + File.separator + booksToDelete.get(i).bookId);
		    	if(folder.isDirectory()) {
            	    		// A failed delete shows an alert and moves on to the next book. Its
            	    		// download bookkeeping is left untouched.
            	    		if(!GlobalVariables.deleteDirectoryRecursive(folder)) 
            	    			GlobalVariables.showFileMissingAlert(this);
            	    		else {
			            	    		finishDownload(booksToDelete.get(i).bookId);
			            	    		booksToDelete.get(i).countFiles();
		            	    		}
            	    		}
	            	    	}
	            	else if(AppConfig.hasMagazine && booksToDelete.get(i).bookId == -5) {
	            		for(Book2 book : ((BookPack)booksToDelete.get(i)).books) {
	            	    	File folder = new File(AppConfig.storageDir
		            		+ GlobalVariables.userProfile.getUserName() + File.separator + book.bookId);
	            	    	if(folder.isDirectory()) {
	            	    		if(!GlobalVariables.deleteDirectoryRecursive(folder)) {
	            	    			GlobalVariables.showFileMissingAlert(this);
	            	    			}
	            				else {
	            	    			finishDownload(book.bookId);
			            	    		book.countFiles();
	            	    			}
	            	    		}
	            			}
        	    		}
	            		}
		// Cleared so the next call starts from the new selection only.
		booksToDelete.clear();
		// Refreshes the lists once, after all folders have been handled.
		notifyBookAdapters();
    	}

	/**
	 * The author name is passed as an extra to the store search screen, which runs the search.
	 */
	public final void searchByAuthor(String authorName) {
		Intent intent = new Intent(this, StoreSearchMainActivity.class);
		intent.putExtra("authorName",authorName);
		startActivity(intent);
	}
    protected int shelfFilter;

    /**
     * Sets the edit button's label and size for the vendor, then always leaves edit mode: top bar
     * shown, bottom edit bar hidden, adapters refreshed.
     */
    public final void refreshViewState(boolean arrangeUi) {

        String v = AppConfig.vendorCode;
        // Vendor "ABC" with a verification status of zero or below gets a verification prompt
        // instead of Edit. The width is 80 dp in pixels, so density 2.0 gives 160 px.
        if ("ABC".equals(v) && GlobalVariables.userProfile.position <= 0) {
            GlobalVariables.mainTabActivity.editButton.setText("Student Verification");
            int textSize = 9;
            if (GlobalVariables.isTablet(this)) {
                textSize = 16;
            }
            GlobalVariables.mainTabActivity.editButton.getLayoutParams().width = (int) (80.0f * this.density);
            GlobalVariables.mainTabActivity.editButton.setTextSize(textSize);
        } else {
            if ("NIP".equals(v)) {
                // COMPLEX_UNIT_DIP makes this size dp. The other branches
                // use setTextSize(float), which is in sp. With buttonTextScale 0.5 this gives 15 dp.
                GlobalVariables.mainTabActivity.editButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f * this.buttonTextScale);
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
                GlobalVariables.mainTabActivity.editButton.setVisibility(View.VISIBLE);
                GlobalVariables.isTablet(this);
                GlobalVariables.mainTabActivity.editButton.setTextSize(38.0f * this.buttonTextScale);
            }
        }


        topBar.setVisibility(View.VISIBLE);
        editMenuBar.setVisibility(View.GONE);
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
     * Deletes the downloaded files of the book numbered actionBookId off the main thread. Then,
     * on the main thread, it resets that book and asks for its thumbnail again. alterIndex is
     * passed on to setAlterSelected.
     */
    public final void redownloadBook(final int alterIndex) {

        LogD("MyBookActivity", "re-download book");

        // The profile must be loaded first because the directory path uses the user name.
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.loadUserProfile(this);
        }

        final MyBookActivity activity = this;
        // No separator is added after storageDir, so it must end with one. Example: "/sdcard/meb/"
        // + "u1" + "/" + 42 gives "/sdcard/meb/u1/42".
        final File bookDir = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + this.actionBookId);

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
                // The book is looked up in this order: selectedBook, then bookMap by getActionBookId,
                // then a scan of allBooks by actionBookId. In the scan, the last match wins.
                Book2 book = activity.selectedBook;
                if (book == null && GlobalVariables.bookMap.containsKey(activity.getActionBookId())) {
                    book = GlobalVariables.bookMap.get(activity.getActionBookId());
                }
                if (book == null) {
                    for (Book2 target : activity.allBooks) {
                        if (activity.actionBookId == target.bookId) {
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
                    activity.refreshBookAt(activity.getActionBookId());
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
        con.state.setEnabled(true);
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
                        GlobalVariables.loadUserProfile(activity);
                    }
                    // syncVersion is reset to 0 before syncBooks on every forced sync.
                    GlobalVariables.userProfile.rank = 0;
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
        processDownloadQueue();
    }

    /**
     * Returns null when offline; otherwise it returns what the synchronous server call returns.
     */
    public final String fetchOpenBookUrl(Book2 book) {
        if (!checkInternetConnection()) {
            return null;
        }
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.loadUserProfile(this);
        }
        GlobalVariables.stubHookI();
        JSONObject payload = new JSONObject();
        try {
            payload.put("token", GlobalVariables.userProfile.filePath);
            payload.put("book_id", book.bookId);
            payload.put("app_id", AppConfig.appCode);
            payload.put("app_type_id", AppConfig.storeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return connectToServerSynchronousMethod(secureApiUrl, "MyBook", "userOpenBook", payload, 3000);
    }

    /**
     * Builds the sort dialog but does not show it; the caller must call show(). The parent
     * activity is used as the dialog context.
     */
    public void buildSortDialog() {
        this.sortDialog = new Dialog(getParent());
        // FEATURE_NO_TITLE must be requested before setContentView.
        this.sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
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
        // Language mode 0 shows sortByLabelsThai, any other mode shows sortLabels. Both arrays
        // must keep the same order as sortLabels and sortIcons, because a click is resolved by
        // position.
        OrientationRowAdapter orientationRowAdapter = GlobalVariables.getEffectiveLanguageMode() == 0 ? new OrientationRowAdapter(this, sortByLabelsThai) : new OrientationRowAdapter(this, sortLabels);
        listView.setAdapter(orientationRowAdapter);
        final MyBookActivity activity = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                GlobalVariables.setViewMode(position);
                SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
                // The label from sortLabels is stored whatever language was shown, so the saved
                // value does not depend on the display language.
                db.execSQL("UPDATE users SET sort_book_by = ? WHERE user_name = ?;",
                        new Object[]{MyBookActivity.sortLabels[position], GlobalVariables.userProfile.getUserName()});
                db.close();
                activity.sortOrder = MyBookActivity.sortLabels[position];
                GlobalVariables.setViewMode(position);
                activity.drawBooks(false);
                activity.sortButton.setBackgroundResource(MyBookActivity.sortIcons[position]);
                activity.sortDialog.dismiss();
            }
        });
        this.sortDialog.setContentView(layout);
    }

    /**
     * Moves the items selected in whichever view is active: the list adapter in list mode,
     * otherwise the grid adapter.
     */
    public void moveSelectedBooks(int position) {
        moveBooks(position, isListMode ? listAdapter.getSelectedItems() : gridAdapter.getSelectedItems());
    }
	public LinearLayout searchContainer;
	public boolean searchViewBooks;


	/**
	 * Read bookMap and populate bookList and create listAdapter and gridAdapter
	 */
	/** The collection whose books bookList holds (see drawBooks). */
	private int drawnCollectionId;

	public void drawBooks(final boolean refreshBookList) {

		// Held true while the shelf is rebuilt and cleared at the end of this method, so the
		// download queue is paused only during the redraw.
		downloadPaused  = true;

		new StringBuilder("drawBooks ").append(Looper.myLooper() == Looper.getMainLooper());
		GlobalVariables.stubHookQ();
		
		if(GlobalVariables.userProfile == null){
			LogD("MyBookActivity", "GlobalVariables.loadUserProfile");

			GlobalVariables.loadUserProfile(this);
		}

		LogD("MyBookActivity", "draw books isBookMapUpdate "+autoRefresh+" refreshBooklist "+refreshBookList);

		// The source lists are rebuilt only when there is no list yet, a refresh is forced, or
		// autoRefresh is set; otherwise the existing bookList is reused and only filtering,
		// sorting and the adapters are redone.
		// A collection other than the one bookList was built for also rebuilds it (addBook keeps only
		// the current collection's books).
		if(null == bookList || bookList.isEmpty() || refreshBookList || autoRefresh || drawnCollectionId != currentCollectionId) {
			drawnCollectionId = currentCollectionId;

			// The loading dialog is dismissed below only if this call showed it, so a dialog
			// opened by someone else stays up.
			boolean needsLoadingDialog = !loadingDialogIsShowing();
			if(needsLoadingDialog)
				showLoadingDialog("My Shelf", "Syncing books...Please wait.", true, false);


			// A non-empty bookMap is used only while bookListChanged is false; a changed list
			// forces a reload from the database, after which the flag is reset.
			if(GlobalVariables.bookMap != null && !GlobalVariables.bookMap.isEmpty() && !bookListChanged) {
				GlobalVariables.stubHookO();

				if (bookList == null) {
					bookList = new ArrayList<Book2>();
				}
				else
					bookList.clear();

				if (viewBooks == null) {
					viewBooks = new ArrayList<Book2>();
				} else {
					viewBooks.clear();
				}

				// Unlike viewBooks, openPackBooks is created here but never cleared, so the
				// contents of a group opened by a -5 tap survive a rebuild.
				if (openPackBooks == null) {
					openPackBooks = new ArrayList<Book2>();
				}

				if(packIndexByPackId != null) packIndexByPackId.clear();

				if(packIndexBySubsId != null) packIndexBySubsId.clear();


				for (Book2 book : GlobalVariables.bookMap.values()) {
					// Archive mode lists books whose selected flag is false; normal mode lists
					// those whose flag is true.
					if (archiveMode != book.selected) {
						addBook(book);
						requestMissingThumbnail(book, false);
					}
				}
			} else {
				GlobalVariables.stubHookO();
				loadBookMapFromDB();

				bookListChanged = false;
			}

			if(needsLoadingDialog) {
				GlobalVariables.stubHookJ();
				dismissLoadingDialog();
			}

			autoRefresh = false;
		}

		// An open pack with no entries falls back to the normal shelf and leaves edit mode.
		if(isPackOpen == true && openPackBooks != null && openPackBooks.size() == 0){
			isPackOpen = false;
			GlobalVariables.isDebugMode = false;
			isEditMode = false;
		}

		// Archive mode never shows an open pack.
		if(archiveMode == true) {
			isPackOpen = false;
			GlobalVariables.isDebugMode = false;
		}

		// Filter books by title
		if ((null != searchField && filterKeyword == null) ||
				(filterMode != 0  && filterKeyword == null)) {

			new StringBuilder("before call filterBookSearch edittext = ").append(searchField).append(" filterMode = ")
					.append(filterMode);
			GlobalVariables.stubHookI();
			// The search source is the open group's contents, then viewBooks, and otherwise the
			// whole shelf.
			if(isPackOpen)
				allBooks = searchBooks(searchField.getText().toString(), openPackBooks);
			else if (searchViewBooks)
				allBooks = searchBooks(searchField.getText().toString(), viewBooks);

			else {
				allBooks = searchBooks(searchField.getText().toString(), bookList);
			}

		} else if (filterKeyword != null) {

			// With a collection keyword, an open group is still searched by the search text;
			// otherwise the shelf is filtered by collection.
			if(isPackOpen)
				allBooks = searchBooks(searchField.getText().toString(), openPackBooks);
			else allBooks  = filterByCollection(bookList);
		} else  {
			// An open pack shows openPackBooks itself, while the shelf path copies bookList, so
			// changes made to allBooks leave bookList as it is.
			if(isPackOpen) {
				allBooks = openPackBooks;
			} else
				allBooks  = new ArrayList<Book2>(bookList);
			GlobalVariables.stubHookI();
		}

		new StringBuilder("sortMode ").append(GlobalVariables.getViewMode());
		GlobalVariables.stubHookI();
		// Sorting runs before the back entry and row padding are added, so those entries are not
		// reordered among the books.
		sortBooks(GlobalVariables.getViewMode());

		if (isPackOpen) {
			allBooks = addBackButton(allBooks);
		}

		allBooks = addRowMargins(allBooks);

		// The adapter gets its own copy, so later reassignments of allBooks do not change the list
		// on screen.
		final ArrayList<Book2> bookArray = new ArrayList<Book2>();
		bookArray.addAll(allBooks);

		new StringBuilder("after bookArray.length ").append(bookArray.size());
		GlobalVariables.stubHookO();

		// Only the adapter for the current mode is rebuilt; the other view keeps its previous
		// adapter. activeAdapter is set only when the "library" feature is on.
		if (isListMode) {
			listAdapter = new BookListAdapter(this, bookArray);
			listAdapter.selectionMode = isEditMode;
			listAdapter.deleteMode = archiveMode;

			bookListView.setAdapter(listAdapter);
			bookGrid.requestFocus();

			if(AppConfig.storeFeatures.contains("library"))
				activeAdapter = listAdapter;

		} else {
			gridAdapter = new BookGridAdapter(this, bookArray);
			gridAdapter.selectionMode = isEditMode;
			gridAdapter.trashMode = archiveMode;

			bookGrid.setAdapter(gridAdapter);
			bookGrid.requestFocus();
			if(AppConfig.storeFeatures.contains("library") )
				activeAdapter = gridAdapter;

		}

		bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                GlobalVariables.stubHookN();

				if (position < bookListView.getCount()) {
					Book2 bookObj = (Book2) bookListView.getItemAtPosition(position);

					// Entries -6 and -7 are never selectable; the delete and action buttons are
					// enabled only while at least one item is selected.
					if (isEditMode && bookObj.bookId != -6 &&
							bookObj.bookId != -7){
						listAdapter.toggleSelection((Book2)bookListView.getItemAtPosition(position));
						//check delete button ,change state
						if(moveButton != null)
							moveButton.setEnabled(listAdapter.getSelectedItems() != null && listAdapter.getSelectedItems().size() > 0);

						//check action button and set enabled
						if(manageButton != null)
							manageButton.setEnabled(listAdapter.getSelectedItems() == null || listAdapter.getSelectedItems().size() <= 0 ? false : true);

					} else {
						if (archiveMode)
							return;

						// a group (-5) holding a single book opens that book
						if (AppConfig.hasMagazine && bookObj.bookId == -5 && ((BookPack) bookObj).books.size() == 1)
							bookObj = ((BookPack)bookObj).books.get(0);

						new StringBuilder("changtopdf id = ").append(bookObj.bookId);
						GlobalVariables.stubHookN();

						// Only positive ids are real books; zero and negative ids are the special
						// entries handled in the else branch.
						if (bookObj.bookId > 0) {

							// For an expired pin, the message depends on hasMultiCatBuffet, the
							// "library" feature and whether the description is "promotion".
							if(!isExpired(bookObj.pin)) {
								GlobalVariables.stubHookO();
								try {
									// If either call throws IOException, bookOpened stays false.
									finishDownload(bookObj.bookId);

                                    GlobalVariables.stubHookP();
									openBookById(bookObj.bookId);

                                    GlobalVariables.stubHookQ();

									bookOpened = true;

								} catch (IOException e) {
									e.printStackTrace();
								}

							} else {
                                if (AppConfig.hasMultiCatBuffet) {
                                    if("promotion".equals(bookObj.description))
                                        showCannotOpenDialog(bookObj.bookId);
                                    else
                                        showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากสมาชิกหมดอายุแล้ว");
                                } else if(AppConfig.storeFeatures.contains("library"))
									showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากหนังสือหมดอายุแล้ว");

								else if("promotion".equals(bookObj.description)){
									showCannotOpenDialog(bookObj.bookId);
								} else {
									showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากระยะโปรโมชั่นได้สิ้นสุดลงแล้ว กรุณาซื้อเล่มเต็มเพื่อเปิดอ่าน");
								}
							}


						} else {
							// Tapping -6 leaves the open pack, marks searching and forces a full
							// rebuild of the source lists.
							if (bookObj.bookId == -6) {

								isPackOpen = true;

								isPackOpen = false;
								isSearching = true;
								GlobalVariables.isDebugMode = false;

								drawBooks(true);

							} else if (AppConfig.hasMagazine && bookObj.bookId == -5) {
								// The scroll position is saved before the view switches to the
								// group's contents. The redraw passes false, so bookList is not
								// rebuilt.
								isPackOpen = true;
								GlobalVariables.isDebugMode = true;
								listState = bookListView.onSaveInstanceState();
								openPackBooks = new ArrayList<Book2>();
								openPackBooks.addAll(((BookPack)bookObj).books);

								drawBooks(false);
							}
						}
					}
				}
			}

		});

		bookListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				Book2 bookObj = (Book2) bookListView.getItemAtPosition(position);

				// Long-pressing a group makes it the current group, and a group of one acts as its
				// book; any other entry clears the current group.
				if (AppConfig.hasMagazine && bookObj.bookId == -5) {
					setCurrentGroup((BookPack)bookObj);

					if (((BookPack)bookObj).books.size() == 1) {
						bookObj = ((BookPack)bookObj).books.get(0);

					}

				} else
					setCurrentGroup(null);

				if (bookObj.bookId != -6 &&
						bookObj.bookId != -7 ) {

					LogD("MyBookActivity", "bookObj.getBookId() = "+bookObj.bookId);
					LogD("MyBookActivity", "bookObj.getBookName() = "+bookObj.getTitle());

					showBookDialog(bookObj);

					actionDialog.show();
					dialogTitle.setText(bookObj.getTitle());
				}

				// Returning true consumes the long press, so no item click follows it.
				return true;
			}

		});

		bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                GlobalVariables.stubHookN();

				if (position < bookGrid.getCount()) {
					Book2 bookObj = (Book2) bookGrid.getItemAtPosition(position);

					if (isEditMode) {

						// In the grid, a group entry can be selected as a whole.
						if (AppConfig.hasMagazine && bookObj.bookId == -5)
							gridAdapter.toggleSelection((Book2) (BookPack) bookObj);

						else if (bookObj.bookId != -6 &&
								bookObj.bookId != -7)
							gridAdapter.toggleSelection(bookObj);

						//check delete button ,change state
						if(moveButton != null)
							moveButton.setEnabled(gridAdapter.getSelectedItems() != null && gridAdapter.getSelectedItems().size() > 0);

						//check action button and set enabled
						if(manageButton != null)
							manageButton.setEnabled(gridAdapter.getSelectedItems() == null || gridAdapter.getSelectedItems().size() <= 0 ? false : true);

					}	else {
						if (archiveMode)
							return;

						// a group (-5) holding a single book opens that book
						if(AppConfig.hasMagazine && bookObj.bookId == -5 && ((BookPack) bookObj).books.size() == 1)
							bookObj =  ((BookPack) bookObj).books.get(0);


						if (bookObj.bookId > 0) {
							if(!isExpired(bookObj.pin)) {
								GlobalVariables.stubHookO();
								try {

									finishDownload(bookObj.bookId);

                                    GlobalVariables.stubHookP();
                                    
									openBookById(bookObj.bookId);

                                    GlobalVariables.stubHookQ();

									bookOpened = true;

								} catch (IOException e) {
									e.printStackTrace();
								}

							} else {

                                if(AppConfig.hasMultiCatBuffet){
                                    if("promotion".equals(bookObj.description))
                                       showCannotOpenDialog(bookObj.bookId);
                                    else
									showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากสมาชิกหมดอายุแล้ว");
                                } else if(AppConfig.storeFeatures.contains("library"))
                                    showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากหนังสือหมดอายุแล้ว");

								else if("promotion".equals(bookObj.description))
									showCannotOpenDialog(bookObj.bookId);
								else
								showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากระยะโปรโมชั่นได้สิ้นสุดลงแล้ว กรุณาซื้อเล่มเต็มเพื่อเปิดอ่าน");
							}

						} else {

							if(bookObj.bookId == -6 ){

								isPackOpen = true;

								isPackOpen = false;
								isSearching = true;
								GlobalVariables.isDebugMode = false;

								drawBooks(true);

							}
							else if(AppConfig.hasMagazine && bookObj.bookId == -5){
								isPackOpen = true;
								GlobalVariables.isDebugMode = true;
								listState = bookGrid.onSaveInstanceState();

								openPackBooks = new ArrayList<Book2>();
								openPackBooks.addAll(((BookPack)bookObj).books);

								drawBooks(false);

							}

						}
					}
				}
			}

		});

		bookGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				Book2 bookObj = (Book2) bookGrid.getItemAtPosition(position);

				if (AppConfig.hasMagazine && bookObj.bookId == -5) {
					setCurrentGroup((BookPack)bookObj);

					if (((BookPack)bookObj).books.size() == 1)
						bookObj =((BookPack)bookObj).books.get(0);
				} else
					setCurrentGroup((BookPack)null);

				if (bookObj.bookId != -6 &&
						bookObj.bookId != -7 )
				{
					LogD("MyBookActivity", "bookObj.getBookId() = "+bookObj.bookId);
					LogD("MyBookActivity", "bookObj.getBookName() = "+bookObj.getTitle());

					showBookDialog(bookObj);

					actionDialog.show();
					dialogTitle.setText(bookObj.getTitle());

				}

				return true;
			}

		});

		// The empty state is decided by bookList, not by the filtered bookArray, so a search with
		// no matches still shows the content layout.
		if (bookList != null && !bookList.isEmpty()) {
			GlobalVariables.mainTabActivity.updateEditButton();
			emptyText.setVisibility(View.INVISIBLE);

			if("NIP".equals(AppConfig.vendorCode))
				toggleSortLayout.setVisibility(View.VISIBLE);
			else
				sortLayout.setVisibility(View.GONE);

			searchBar.setVisibility(View.VISIBLE);
			searchContainer.setVisibility(View.VISIBLE);
		} else {

			LogD("MyBookActivity", "booklist is empty "+(bookList == null) +" "+ bookList.isEmpty() +" false"+" "+ bookArray.isEmpty());


			// For vendor "ABC", a profile with no books still reports books as available.
			if("ABC".equals(AppConfig.vendorCode)
					&& GlobalVariables.userProfile.position <= 0) {
				GlobalVariables.mainTabActivity.updateEditButton();
			} else {
				GlobalVariables.mainTabActivity.updateEditButton();
			}

			emptyText.setVisibility(View.VISIBLE);

			if(!"NIP".equals(AppConfig.vendorCode))
				sortLayout.setVisibility(View.INVISIBLE);

			toggleSortLayout.setVisibility(View.GONE);

			if (AppConfig.isOneLegacy) {
				searchBar.setVisibility(View.VISIBLE);
				sortLayout.setVisibility(View.GONE);
				searchContainer.setVisibility(View.INVISIBLE);
			}
			else if (collectionId != 0)
				searchBar.setVisibility(View.VISIBLE);
			else
				searchBar.setVisibility(View.INVISIBLE);

			// Edit mode is dropped when there is nothing to show, and the edit buttons are updated
			// to match.
			if(isEditMode) {
				isEditMode = false;
				//change state of edit button
				refreshEditButtons();
			}

		}

		if(clearSearchButton != null) {

			// The literal text "null" is treated the same as an empty search field.
			if(searchField.getText() != null && !"".equals(searchField.getText().toString()) && !"null".equals(searchField.getText().toString()))
				clearSearchButton.setVisibility(View.VISIBLE);
			else {
				clearSearchButton.setVisibility(View.GONE);
			}

			// The listener is set again on every redraw and replaces the previous one.
			clearSearchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchField.setText("");
				}
			});
		}

		// thumbnailDownloadQueue must be non-null here; the download queue runs only when it has entries.
		if(!thumbnailDownloadQueue.isEmpty())
			processDownloadQueue();
		else
			GlobalVariables.stubHookK();

		downloadPaused = false;

		// After the first draw, showShelf is false and the shelf sample ids are cleared.
		showShelf = false;
		GlobalVariables.clearShelfSampleIds();

	}
    protected int itemIndex;

	public void buildMoveDialog() {
		// The dialog is built on the parent activity's context. This needs the activity to be
		// embedded in a parent, because getParent() is null otherwise.
		moveDialog = new Dialog(getParent());
		moveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
        LinearLayout dialogLayout = (LinearLayout)inflater.inflate(R.layout.listviewdialoglayout,null,false);
        TextView title = (TextView)dialogLayout.findViewById(R.id.listviewDialogTextView);
        LinearLayout separator = (LinearLayout)dialogLayout.findViewById(R.id.blanklayout);
        ListView lv = (ListView)dialogLayout.findViewById(R.id.listviewDialogListView);
        
        int borderColor = Color.parseColor("#e5e5e5");
        dialogLayout.setBackgroundColor(borderColor);

		// Side margins are 15% of the smaller screen dimension, e.g. 360 * 0.15 = 54. The result
		// goes straight into setMargins, which takes pixels.
		int left = (int)(GlobalVariables.getMinScreenDp(this)*0.15), right = (int)(GlobalVariables.getMinScreenDp(this)*0.15);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		TextView separatorText = new TextView(this);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		 ((LinearLayout.LayoutParams)separator.getLayoutParams()).setMargins(left, (int)(10*density), right, (int)(10*density));
		separator.setVisibility(View.VISIBLE);
		separatorText.setLayoutParams(params2);
		separatorText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		separatorText.setText("COLLECTIONS");
		separatorText.setVisibility(View.GONE);
		// Only the left padding scales with density; the other three sides are 5 raw pixels.
		separatorText.setPadding((int)(10*density), 5, 5, 5);//make like all  dialog title
		ListView collectionList = new ListView(this);
		collectionList.setLayoutParams(params);
		dialogLayout.addView(separatorText);
        dialogLayout.addView(collectionList);
        
        // Destinations
        if (archiveMode) {
            bookAdapter = new MovingDialogAdapter(this, shelfDeleteOptions);
        }
        else if (AppConfig.isAskOrOneBrand) {
        	// When the shelf is already current, brand builds offer only cloud, so a book can't be
        	// moved to the shelf it is on.
        	if (currentCollectionId == 0) {
        		// only cloud
        		bookAdapter = new MovingDialogAdapter(this, cloudOptions);
        	}
        	else {
        		// shelf + cloud
        		bookAdapter = new MovingDialogAdapter(this, shelfCloudOptions);
        	}
        }
        else {
        	new StringBuilder("currentCollectionIdUseforDrawBooks = ").append(currentCollectionId);
        	GlobalVariables.logInfo();
        	
	        if (currentCollectionId == 0 ) {
	        	//shelf
	            bookAdapter = new MovingDialogAdapter(this, archiveDeleteOptions);
	        }
	        else {
	            bookAdapter = new MovingDialogAdapter(this, shelfArchiveDeleteOptions);
	        }
	        
        }

        // The cloud and delete options both lead to confirmDelete(true) in the handler below.
        lv.setAdapter(bookAdapter);
        GlobalVariables.logInfo();
		// Collections have to be loaded before the size check below, which hides the header and
		// separator when there are none.
		loadCollectionsFromDb();

		if (collections.size() == 0) {
			separatorText.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}
		else {
			separatorText.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
		}

        // Collections Drop Down View
        collectionListAdapter = new CollectionListAdapter(this);
        collectionList.setAdapter(collectionListAdapter);
        // setOverScrollMode only exists from API 9, so calling it on older devices would fail at
        // runtime.
        if (Build.VERSION.SDK_INT > 8) {
        	lv.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        }
        // A transparent cache hint keeps the #e5e5e5 background visible while the list scrolls.
        lv.setCacheColorHint(0);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
            		final String item = bookAdapter.getItem(position);
            		new StringBuilder("destination ").append(item);
            		GlobalVariables.logDebug();

            		// "delete" and "cloud" both open the confirmation with moveToCloud true.
            		// "shelf" resets collectionId to 0 before applying sort order 1, and "archive"
            		// applies 0. Any other string falls through to dismiss with no action.
            		if (!"delete".equals(item) && !"cloud".equals(item)) {
            			if ("shelf".equals(item)) {
            				collectionId = 0;
            				moveSelectedBooks(1);
            			}
            			else if ("archive".equals(item)) {
            				moveSelectedBooks(0);
            			}
            		}
            		else {
            			confirmDelete(true);
            		}
            		 
            		 moveDialog.dismiss();
            }
        });
        collectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
            		// Tapping the collection that is already current does nothing, and the dialog
            		// stays open.
            		if (collections.get(position).collectionId != currentCollectionId) {
		            	collectionId = collections.get(position).collectionId;
	            		new StringBuilder("Choose ").append(collections.get(position).collectionName).append(" At id = ").append(collectionId);
	            		GlobalVariables.logInfo();
	              		// Sort order 3 relies on collectionId having been set on the line above.
	              		moveSelectedBooks(3);
	            		moveDialog.dismiss();
            		}
            }
        });
        title.setTypeface(typeface);
        title.setTextColor(Color.WHITE);
        separatorText.setTypeface(typeface);
        separatorText.setTextColor(Color.BLACK);

  		// Sizes scale with textScale and density. For example, with density 2.0 the title height
  		// is 80 px, or 100 px in archive mode.
  		title.setTextSize(25*textScale);
		LayoutParams type = (LinearLayout.LayoutParams) title.getLayoutParams();
		type.height = (int)(40*density);
		title.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));	
        ((LinearLayout.LayoutParams)title.getLayoutParams()).setMargins(0, 0, 0, 0);

		separatorText.setTextSize(30*textScale);										
		ViewGroup.LayoutParams type2 = separatorText.getLayoutParams();
		type2.height = (int)(40*density);

		if (archiveMode) {
			updateButtonLabels();
			// Language mode 0 selects the alternate-language text. Any other mode uses English.
			if (GlobalVariables.getEffectiveLanguageMode() == 0) {
				title.setText("\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e01\u0e25\u0e31\u0e1a\u0e44\u0e1b\u0e22\u0e31\u0e07\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2b\u0e23\u0e37\u0e2d\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49");
			}
			else {
				title.setText("Add selected book back to My shelf or delete from this account");
			}
			type.height = (int)(50*density);
			// The window was created without a title bar, so the visible heading is the title
			// TextView, not this window title.
			moveDialog.setTitle("Move");
		}
		else {
			updateButtonLabels();
			// This text is always replaced by one of the language branches just below.
			title.setText("Move Book");

			moveDialog.setTitle("Move");
			if (GlobalVariables.getEffectiveLanguageMode() == 0) {
				title.setText("\u0e22\u0e49\u0e32\u0e22\u0e44\u0e1b");
				separatorText.setText("\u0e04\u0e2d\u0e25\u0e40\u0e25\u0e47\u0e04\u0e0a\u0e31\u0e48\u0e19");
			}
			else {
				title.setText("Move to");
				separatorText.setText("Collections");
			}

		}
	   
        // This only builds the dialog; it is never shown here.
        moveDialog.setContentView(dialogLayout);
	}

	/**
	 * The position is captured so that "Buy this Book" opens the details for the same entry.
	 * Cancel has no listener and just dismisses.
	 */
	public final void showCannotOpenDialog(final int position) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MyBookActivity.this);
	        builder.setTitle("Cannot Open Book");

	        builder.setIcon(R.drawable.ic_meb);
	       	builder.setMessage("Cannot Open Book. \n\n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e1b\u0e34\u0e14\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49 \u0e40\u0e19\u0e37\u0e48\u0e2d\u0e07\u0e08\u0e32\u0e01\u0e23\u0e30\u0e22\u0e30\u0e42\u0e1b\u0e23\u0e42\u0e21\u0e0a\u0e31\u0e48\u0e19\u0e44\u0e14\u0e49\u0e2a\u0e34\u0e49\u0e19\u0e2a\u0e38\u0e14\u0e25\u0e07\u0e41\u0e25\u0e49\u0e27 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e0b\u0e37\u0e49\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e40\u0e15\u0e47\u0e21\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e40\u0e1b\u0e34\u0e14\u0e2d\u0e48\u0e32\u0e19");
	       	
	       	builder.setPositiveButton("Buy this Book", 
	       	             new DialogInterface.OnClickListener() {
	       	          public void onClick(DialogInterface dialog, int which) {
	       	        	  getBookDetail(position);
	       	          }
	       	     });
	       	     
	       	     builder.setNegativeButton("Cancel", 
	       	             null);

	       	     builder.show();
	}

	public final void confirmDelete(final boolean moveToCloud) {
		// When offline, only an alert is shown. No confirmation is built and nothing is deleted.
		if(!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("No internet connection. Book cannot be deleted. \n \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2a\u0e31\u0e0d\u0e0d\u0e32\u0e13\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15");
			}
			else {
				showAlertMessage("No internet connection. Cannot delete this book");
			}
		}
		else {
			String ok = "Ok";
			String cancel = "Cancel";
	
			String msg;

			// The message names "archive" or "shelf" according to the current mode.
			msg ="Are you sure that you want to permanently delete this book? This action CANNOT be undone. \n\n\u0e01\u0e32\u0e23\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e08\u0e32\u0e01 " + (archiveMode ? "archive" : "shelf")
					+ " \u0e08\u0e30\u0e17\u0e33\u0e43\u0e2b\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2b\u0e32\u0e22\u0e44\u0e1b\u0e16\u0e32\u0e27\u0e23 \u0e41\u0e25\u0e30\u0e04\u0e38\u0e13\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e2d\u0e35\u0e01 \u0e41\u0e19\u0e48\u0e43\u0e08\u0e27\u0e48\u0e32\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49";
			String title =  "Permanently delete book confirmation";
			
			// Overrides are applied in order: the default text, then vendor "NIP", then the cloud
			// wording below. The cloud block does not reset cancel, so a "NIP" build keeps "No".
			if ("NIP".equals(AppConfig.vendorCode)) {
				cancel = "No";
				ok = "Yes";
				msg = "Are you sure that you want to permanently delete selected book(s)? " 
	    	        	+ "This action CANNOT be undone. \n\n "
	    	        	+ "\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e17\u0e35\u0e48\u0e08\u0e30\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2b\u0e23\u0e37\u0e2d\u0e44\u0e21\u0e48 \u0e40\u0e21\u0e37\u0e48\u0e2d\u0e25\u0e1a\u0e41\u0e25\u0e49\u0e27\u0e08\u0e30\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e44\u0e14\u0e49 ";
				title = "WARNING";
			}
			
			// && binds tighter than ||. The cloud wording is used when moveToCloud is set, or when
			// a selected book is unopened and its description isn't "promotion".
			if (AppConfig.isAskOrOneBrand && (moveToCloud 
				|| selectedBook != null && !selectedBook.opened 
					&& !"promotion".equals(selectedBook.description))) {
				ok = "Move to Cloud";	
				title = "Move to Cloud";
				msg = "Move to Cloud will delete selected book(s) in this device. You can restore purchased via My Cloud anytime.\n\n"
					+ "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e08\u0e30\u0e42\u0e14\u0e19\u0e25\u0e1a\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07 \u0e42\u0e14\u0e22\u0e40\u0e25\u0e48\u0e21\u0e17\u0e35\u0e48\u0e44\u0e21\u0e48\u0e43\u0e0a\u0e48 Sample \u0e08\u0e30\u0e16\u0e39\u0e01\u0e40\u0e01\u0e47\u0e1a\u0e44\u0e27\u0e49\u0e1a\u0e19 Cloud, \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e2d\u0e48\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e40\u0e2a\u0e21\u0e2d\u0e08\u0e32\u0e01\u0e40\u0e21\u0e19\u0e39 My Cloud"
					;
	        }
				 
	       	AlertDialog.Builder builder = new AlertDialog.Builder(MyBookActivity.this);

	       	builder.setTitle(title);
	       	builder.setIcon(R.drawable.ic_meb);
	       	builder.setMessage(msg);
	       	
	       	builder.setPositiveButton(ok, 
	       	      new DialogInterface.OnClickListener() {
	       	          public void onClick(DialogInterface dialog, int which) {
	       	        	  // The action depends on moveToCloud alone: sort order 2 when it is true,
	       	        	  // permanent deletion otherwise. It does not follow the button label.
	       	        	  if(moveToCloud){
	  	            		moveSelectedBooks(2);
	       	        	  }else{
	       	        		  deleteBookPermanently();
	       	        	  }
	       	          }
	       		  }
	       	     );
	       	     
	       	     builder.setNegativeButton(cancel, null);
	
	       	     builder.show();
		}
	}

    public void buildManageDialog() {
		// This uses the same parent-context requirement as buildMoveDialog.
		manageDialog = new Dialog(getParent());
		manageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
        LinearLayout dialogLayout = (LinearLayout)inflater.inflate(R.layout.listviewdialoglayout,null,false);
        TextView title = (TextView)dialogLayout.findViewById(R.id.listviewDialogTextView);
        ListView lv = (ListView)dialogLayout.findViewById(R.id.listviewDialogListView);
        
        int borderColor = Color.parseColor("#e5e5e5");
        dialogLayout.setBackgroundColor(borderColor);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
        manageAdapter =  new ManageDialogAdapter(this, menuOptions);
        lv.setAdapter(manageAdapter);
        if (Build.VERSION.SDK_INT > 8) {
        	lv.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        }
        lv.setCacheColorHint(0);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
            		final String item = manageAdapter.getItem(position);
            		new StringBuilder("destination ").append(item);
            		GlobalVariables.logDebug();

            		// "download" downloads the selected books and "delete" deletes their files. Every option,
            		// including any other string, then sets keepWorkingState, leaves edit mode and
            		// refreshes the buttons before dismissing.
            		if ("download".equals(item)) {
						downloadSelectedBooks();
            		}
            		else if ("delete".equals(item)) {
						deleteSelectedDownloads();
            		}
            		keepWorkingState = true;
            		isEditMode = false;
        			refreshEditButtons();
            		 manageDialog.dismiss();
            
            }
        });
        title.setTypeface(typeface);
        title.setTextColor(Color.WHITE);
        title.setTextSize(25*textScale);
        LayoutParams type = (LinearLayout.LayoutParams) title.getLayoutParams();
		type.height = (int)(40*density);
		title.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
        ((LinearLayout.LayoutParams)title.getLayoutParams()).setMargins(0, 0, 0, 0);
		updateButtonLabels();
		title.setText("Manage book");
		
		manageDialog.setTitle("Manage book");
		// Language mode 0 selects the alternate-language title; otherwise the English title set
		// above stays.
		if (GlobalVariables.getEffectiveLanguageMode() == 0) {
			title.setText("\u0e08\u0e31\u0e14\u0e01\u0e32\u0e23\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
		}
		else {
			title.setText("Manage book");
		}
        
        // As with the move dialog, this builds the dialog but does not show it.
        manageDialog.setContentView(dialogLayout);
   }

    /**
     * Asks the server to borrow a book, shows the result to the user, then resyncs the shelf. The
     * network call blocks the calling thread for up to 4000 ms.
     */
    public final void borrowBook(final int book_id_var) {
        // Get App Version
        String appVersion = "0";
        try {
            appVersion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        GlobalVariables.traceLog();

        // check for internet connection
        if (!checkInternetConnection()) {

            if ("NIP".equals(AppConfig.vendorCode)) {
                showAlertMessage("Internet connection appears to be offline \n" + "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
            } else {
                showAlertMessage("No internet connection. Cannot get the book");
            }
            // Returns before the loading dialog is shown, so there is nothing to dismiss.
            return;
        }

        // make request json object
        JSONObject jsonObjSend = new JSONObject();
        try {
            jsonObjSend.put("token", GlobalVariables.userProfile.filePath);
            jsonObjSend.put("book_id", book_id_var);
            jsonObjSend.put("app_id", AppConfig.appCode);
            jsonObjSend.put("app_type_id", AppConfig.storeType);
            jsonObjSend.put("app_ver", "" + appVersion);
            jsonObjSend.put("app_platform", "AND");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // connect to server
        showLoadingDialog("Connect to Server", "Loading ... Please wait");
        // A null or non-JSON response makes the parse below throw. The broad catch reports it as a
        // time out, and the dialog is still dismissed and the shelf still synced.
        String serverResponse = connectToServerSynchronousMethod(MyBookActivity.secureApiUrl, "Borrow", "userRequestBorrowBooks", jsonObjSend, 4000);
        try {
            // receive json object
            JSONObject jsonObjRecv = new JSONObject(serverResponse);
            new StringBuilder("userRequestBorrowBooks jsonObjRecv = ").append(jsonObjRecv.toString());
            GlobalVariables.debugLog();
            JSONObject jsonObjStatus = jsonObjRecv.getJSONObject("status");
            String message = jsonObjStatus.getString("message");
            // Throws if "success" is missing or not a boolean. The catch below handles it the same
            // way as a bad response.
            boolean isSuc = (Boolean) jsonObjStatus.get("success");
            if (isSuc) {
                showAlertDialog("Success borrow book", "The book has add to your shelf. \n เพิ่มหนังสือใน shelf ของคุณเรียบร้อยแล้ว");
            } else {
                // book requested is over limit quota
                if (message.contentEquals("Borrow_userRequestBorrowBooks_OverLimitBookQuota")) {
                    // construct a Builder
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Cannot Borrow");
                    builder.setIcon(R.drawable.ic_meb);
                    builder.setMessage("No book left for borrow. Do you want to queue for this?\n" + // english message
                            "ขออภัยค่ะ หนังสือเล่มนี้ถูกยืมไปหมดแล้ว คุณต้องการจะต่อคิวเพื่อยืมหนังสือเล่มนี้หรือไม่"); // thai message
                    // add yes button
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // Captures book_id_var, which is why the parameter is final.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // add user to book queue
                            requestQueueBorrowBook(MyBookActivity.this, book_id_var);
                        }
                    });
                    // add no button
                    builder.setNegativeButton("No", null);
                    builder.show();
                }
                // user is over borrow quota limit
                else if (message.contentEquals("Borrow_userRequestBorrowBooks_OverLimitUserBorrowQuota")) {
                    showAlertDialog("Cannot Borrow", // english message
                            "You have no quota left for borrow.\n" + // english message
                                    "ขออภัยค่ะ คุณยืมหนังสือหรือต่อคิวยืมหนังสือเต็มโควต้าแล้ว"); // thai message
                } else if (message.contentEquals("Borrow_userRequestBorrowBooks_AlreadyInQueue")) {
                    showAlertDialog("Cannot Borrow", // english message
                            "You are already queue for this.\n" +  // english message
                                    "คุณอยู่ในคิวสำหรับยืมหนังสือเล่มนี้แล้ว"); // thai message
                } else if (message.contentEquals("Borrow_userRequestBorrowBooks_AlreadyHaveBook")) {
                    showAlertDialog("Cannot Borrow", // english message
                            "You already have this Book " +  // english message
                                    "คุณมีหนังสือเล่มนี้อยู่แล้ว"); // thai message
                } else {
                    // Any message code not listed above is shown to the user unchanged.
                    showAlertDialog("Cannot Borrow", message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showAlertDialog("Connection Error", "Connection time out");
        }
        GlobalVariables.traceLog();
        dismissLoadingDialog();

        // Runs on every path after the connection check, including failures, so the shelf always
        // reflects the server.
        syncMyBooks(true);
    }

    public final void markShelfShown(boolean enable){
        showShelf = true;
    }

    public final void setBookOpened(boolean opened){
        bookOpened = opened;
    }

    /**
     * Returns true only when the server reports success. The book is removed locally only in that
     * case.
     */
    public final boolean returnBook(final int book_id_var) {
        new StringBuilder().append(this.hashCode());
        GlobalVariables.debugLog();
        GlobalVariables.debugLog();

        // make request json object
        JSONObject jsonObjSend = new JSONObject();
        try {
            jsonObjSend.put("token", GlobalVariables.userProfile.filePath);
            jsonObjSend.put("book_id", book_id_var);
            jsonObjSend.put("app_id", AppConfig.appCode);
            jsonObjSend.put("app_type_id", AppConfig.storeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // connect to server
        String serverResponse = connectToServerSynchronousMethod(MyBookActivity.secureApiUrl, "Borrow", "userReturnedBorrowBooks", jsonObjSend, 5000);

        // A null response skips all handling and returns false without an alert.
        if (serverResponse != null) {
            try {
                JSONObject status = new JSONObject(serverResponse).optJSONObject("status");
                // A response without a "status" object also returns false silently.
                if (status != null) {
                    // A missing "success" field counts as failure.
                    if (status.optBoolean("success", false)) {
                        deleteBook(book_id_var);
                        new StringBuilder("return true response : ").append(serverResponse);
                        GlobalVariables.debugLog();
                        return true;
                    }
                    showAlertMessage("error: " + ", " + status.optString("message", ""));
                    new StringBuilder("error: ").append(status.optString("message", ""));
                    GlobalVariables.errorLog();
                }
            } catch (JSONException e) {
                new StringBuilder("error: caught").append(e.toString());
                GlobalVariables.errorLog();
                e.printStackTrace();
            }
        }
        GlobalVariables.debugLog();
        return false;
    }

    public static TextView sharedTextView;

    static final String API_URL = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
    public TextView pointText;

    public Spinner spinner;

    @Override
    public void getASKAsyncTaskFinishedResponseString(String key, String responseString) {
        if (GlobalVariables.userProfile == null) {
            LogD("ASKActivity", "GlobalVariables.loadUserProfile");
            GlobalVariables.loadUserProfile(this);
        }

        //==========================================================================================
        if (responseString == null)
            releaseWorkingState();

        if (key.startsWith("downloadMediaByUrl")) {
            Boolean isSuccess = false;

            ActivityCompat21.a.a("downloadMediaByUrl result " + responseString);

            if (responseString != null && responseString != "") {
                try {
                    final JSONObject statusObject = new JSONObject(responseString)
                        .getJSONObject("status");
                    statusObject.getString("message");
                    isSuccess = (Boolean)statusObject.get("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (this.currentDownloadTask != null) {
                final StructMeb downloadTask = this.currentDownloadTask;
                final boolean succeeded = isSuccess;
                if (downloadTask.attemptCounts == null) {
                    downloadTask.attemptCounts = new HashMap<String, Integer>();
                }
                new StringBuilder().append("StructMeb updateDownloadResult ")
                    .append(key)
                    .append(" ")
                    .append(succeeded)
                    .toString();
                GlobalVariables.stubHookI();

                if (succeeded) {
                    new StringBuilder().append("StructMeb updateDownloadResult badFileCountMap remove ")
                        .append(key).toString();
                    GlobalVariables.stubHookI();
                    downloadTask.attemptCounts.remove(key);
                } else {
                    final Integer failCount = downloadTask.attemptCounts.get(key);
                    final Integer newFailCount = failCount == null ? 1 : failCount.intValue() + 1;

                    // A file that failed more than three times goes to the bad file list
                    if (newFailCount.intValue() > 3) {
                        if (downloadTask.badFileList == null) {
                            downloadTask.badFileList = new ArrayList<String>();
                        }
                        new StringBuilder().append("StructMeb updateDownloadResult badFileList put ")
                            .append(key).toString();
                        GlobalVariables.stubHookI();
                        downloadTask.badFileList.add(key);
                        new StringBuilder().append("StructMeb updateDownloadResult badFileCountMap remove ")
                            .append(key).toString();
                        GlobalVariables.stubHookI();
                        downloadTask.attemptCounts.remove(key);
                    } else {
                        new StringBuilder().append("StructMeb updateDownloadResult badFileCountMap put ")
                            .append(key).toString();
                        GlobalVariables.stubHookI();
                        downloadTask.attemptCounts.put(key, newFailCount);
                    }
                }

                final double loadingProgress = this.currentDownloadTask.downloadAllMediaFiles(true, true);

                new StringBuilder().append("downloadMediaByUrl loadingProgress ")
                    .append(loadingProgress)
                    .toString();
                GlobalVariables.stubHookI();

                if (loadingProgress >= 100.0d) {
                    new StringBuilder().append("CHECK workingBook.getToc() == null :: ")
                        .append(this.currentBook.viewer == null).toString();
                    GlobalVariables.stubHookI();
                    new StringBuilder().append("CHECK workingBook.isHasToc() :: ")
                        .append(this.currentBook.inStore).toString();
                    GlobalVariables.stubHookI();
                    if (!this.currentBook.inStore || this.currentBook.viewer != null) {
                        markBookDownloaded(this.currentBook);
                        finishDownload(this.activeBookId);
                    } else {
                        requestBookToc(this.currentBook);
                    }
                }

                boolean shouldRedraw = (int)(0.200000000000000011 * loadingProgress)
                    != (int)(0.200000000000000011 * this.currentBook.discount);

                this.currentBook.discount = loadingProgress;

                // Redraw only when the progress has passed another 20% step.
                if (shouldRedraw) {
                    for (int j = firstVisiblePosition; j < firstVisiblePosition + visiblePositionCount; j++) {
                        if (isListMode ?
                            j >= bookListView.getCount() :
                            j >= bookGrid.getCount()) {
                            return;
                        } else {
                            if ((isListMode ?
                                (Book2)bookListView
                                    .getItemAtPosition(j) :
                                (Book2)bookGrid
                                    .getItemAtPosition(j)).bookId == activeBookId)
                            {
                                notifyBookAdapters();
                                return;
                            }
                        }
                    }
                    return;
                }
            } else {
                GlobalVariables.stubHookI();
            }
        }

        else if (key.contains("isMebValid")) {
            if (responseString != null && responseString.endsWith("mebok")) {
                GlobalVariables.stubHookQ();
                GlobalVariables.isDownloading = true;
            } else {
                GlobalVariables.stubHookQ();
                GlobalVariables.isDownloading = false;
            }

            final String[] keyOption = getKeyOption(key);
            if (keyOption[1].contains("startDownloadAndRender")) {
                if (responseString == null)
                    dismissLoadingDialog();
                else
                    connectToStartDownloadAndRender(Integer.valueOf(keyOption[2]));
            }
        }

        else if (key.contains("isMyBooksValidAsync")) {
            new StringBuilder().append("isMyBooksValidAsync >>> ").append(key).toString();
            GlobalVariables.stubHookN();

            if (responseString != null && responseString.startsWith("mebvalid")) {
                GlobalVariables.stubHookQ();
                GlobalVariables.isDownloading = true;

                if ("mebvalidinvalidtoken".equals(responseString)) {
                    showConnectionError();
                } else {
                    final UserAccount userProfile = GlobalVariables.userProfile;

                    int syncVersion;
                    try {
                        syncVersion = Integer.parseInt(responseString.substring(8));
                    } catch (NumberFormatException e) {
                        syncVersion = -1;
                        e.printStackTrace();
                    }

                    new StringBuilder().append("          SyncVersion: ")
                        .append(syncVersion)
                        .append(", Update: ")
                        .append(syncVersion)
                        .append(" ")
                        .append(GlobalVariables.userProfile.rank)
                        .toString();
                    GlobalVariables.stubHookQ();

                    if (syncVersion != GlobalVariables.userProfile.rank) {

                        if (isSyncing) {
                            GlobalVariables.stubHookK();
                            if (hasShelfChanges) {
                                hasShelfChanges = false;
                                drawBooks(true);
                            }
                        } else {
                            new StringBuilder().append("syncingBook set ").append(isSyncing)
                                .toString();

                            GlobalVariables.stubHookL();
                            syncBooks();
                        }

                    }
                }

            } else {
                GlobalVariables.stubHookJ();
                dismissLoadingDialog();
                GlobalVariables.stubHookQ();
                GlobalVariables.isDownloading = false;

                if (isSyncing) {
                    showLoadingDialog("My Shelf", "Syncing books...Please wait.", true, false);
                }
            }
        }

        else if (key.startsWith("downloadTheme/")) {

            new StringBuilder().append("downloadThemeNByUrl Finish key = ")
                .append(key).toString();
            GlobalVariables.stubHookI();

            final String themePath = key.split("downloadThemeNByUrl/")[0];
            if (new File(themePath).exists()) {
                new StringBuilder().append("add ")
                    .append(themePath)
                    .append(" into themePath")
                    .toString();
                GlobalVariables.stubHookN();

                this.themeFileCount += 1;
            }

            new StringBuilder().append("downloadThemeNByUrl Theme count ")
                .append(themeFileCount).toString();
            GlobalVariables.stubHookI();

            // Five files per theme
            if (this.themeFileCount == this.themeList.size() * 5 - 1) {
                this.prepareThemes();
            }

            this.applyTheme(GlobalVariables.bookDetail.themeId);
            activeDownloadCount -= 1;
            startNextDownload();

        }

        else if (key.contains("downloadThumbnailByUrl")) {

            // Key would be:  downloadThumbnailByUrl/:bookId
            String bookId = getKeyOption(key)[1];
            long startTime = System.currentTimeMillis();

            boolean bookOnScreen = false;

            // Go through the visible books to find the one of this thumbnail
            if (isListMode) {
                int endPos = firstVisiblePosition + visiblePositionCount;
                for (int i = firstVisiblePosition; i < endPos; i++) {
                    if (i >= bookListView.getCount() || i >= bookListView.getCount())
                        break;

                    Book2 book2 = (Book2)bookListView.getItemAtPosition(i);
                    if (book2 != null) {
                        if (AppConfig.hasMagazine && book2.bookId == -5) {
                            BookPack bookPack = (BookPack) book2;
                            if (bookPack.books.size() > 3) {
                                for (Book2 book3 : bookPack.getPreviewBooks()) {
                                    if (book3.bookId != Integer.parseInt(bookId)) {
                                        continue;
                                    }
                                    notifyBookAdapters();
                                    bookOnScreen = true;
                                    break;
                                }
                            } else {
                                for (Book2 book3 : bookPack.books) {
                                    if (book3.bookId != Integer.parseInt(bookId)) {
                                        continue;
                                    }
                                    notifyBookAdapters();
                                    bookOnScreen = true;
                                    break;
                                }
                            }
                        } else if (book2.bookId == Integer.parseInt(bookId)) {
                            new StringBuilder()
                                    .append("at ")
                                    .append(i)
                                    .append(" found book on screen notify to change view")
                                    .toString();
                            GlobalVariables.stubHookO();
                            notifyBookAdapters();
                            break;
                        }

                        // Stop once the book was found in a pack
                        if (bookOnScreen)
                            break;
                    }
                }
            } else {
                int endPos = firstVisiblePosition + visiblePositionCount;
                for (int i = firstVisiblePosition; i < endPos; i++) {
                    if (i >= bookGrid.getCount() || i >= bookGrid.getCount())
                        break;

                    Book2 book2 = (Book2)bookGrid.getItemAtPosition(i);
                    if (book2 != null) {
                        if (AppConfig.hasMagazine && book2.bookId == -5) {
                            BookPack bookPack = (BookPack) book2;
                            if (bookPack.books.size() > 3) {
                                for (Book2 book3 : bookPack.getPreviewBooks()) {
                                    if (book3.bookId != Integer.parseInt(bookId)) {
                                        continue;
                                    }
                                    notifyBookAdapters();
                                    bookOnScreen = true;
                                    break;
                                }
                            } else {
                                for (Book2 book3 : bookPack.books) {
                                    if (book3.bookId != Integer.parseInt(bookId)) {
                                        continue;
                                    }
                                    notifyBookAdapters();
                                    bookOnScreen = true;
                                    break;
                                }
                            }
                        } else if (book2.bookId == Integer.parseInt(bookId)) {
                            new StringBuilder()
                                    .append("at ")
                                    .append(i)
                                    .append(" found book on screen notify to change view")
                                    .toString();
                            GlobalVariables.stubHookO();
                            notifyBookAdapters();
                            break;
                        }

                        // Stop once the book was found in a pack
                        if (bookOnScreen)
                            break;
                    }
                }
            }

            if (!thumbnailQueue.isEmpty()) {
                final String thumbnailKey = findKeyByValue(thumbnailQueue, Integer.parseInt(bookId));

                new StringBuilder()
                        .append("bookId ")
                        .append(bookId)
                        .append(" thumbnailLoadingQueue remove key = ")
                        .append(thumbnailKey).toString();
                GlobalVariables.stubHookP();

                if (thumbnailKey != null) {
                    thumbnailQueue.remove(thumbnailKey);
                    thumbnailDownloadCount -= 1;
                }
            }

            if (!isPaused && !thumbnailDownloadQueue.isEmpty()) {
                final String bookIdKey = findKeyByValue(thumbnailDownloadQueue, Integer.parseInt(bookId));

                new StringBuilder().append("bookId ").append(bookId)
                        .append(" bookIdQueue remove key = ").append(bookIdKey).toString();
                GlobalVariables.stubHookP();

                if (bookIdKey != null && thumbnailDownloadQueue.containsKey(bookIdKey))
                    thumbnailDownloadQueue.remove(bookIdKey);

                if (!thumbnailDownloadQueue.isEmpty()) {
                    GlobalVariables.stubHookQ();
                    processDownloadQueue();
                } else {
                    GlobalVariables.stubHookQ();
                }
            }

            new StringBuilder().append("downloadThumbnailByUrl time ")
                    .append(System.currentTimeMillis() - startTime).append("ms").toString();
            GlobalVariables.stubHookP();

        }

        else if (key.startsWith("downloadThumbnail")) {
            final String bookId = this.getKeyOption(key)[1];
            LogD("MyBookActivity", "thumbnail bookId = " + bookId);

            final File thumbnailDir = new File(AppConfig.getThumbnailDir());
            if (!thumbnailDir.isDirectory())
                LogD("MyBookActivity", "hasDirCreated = " + thumbnailDir.mkdirs());

            final File thumbnailFile = new File(thumbnailDir, new StringBuilder().append(bookId).append(".jpgmeb").toString());
            try {
                final BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(thumbnailFile), 8192);
                bufferedWriter.write(responseString);
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        else if (key.startsWith("bookStructDownload")) {

            int bookId = Integer.parseInt(key.replace("bookStructDownload/", ""));
            if (GlobalVariables.bookMap == null)
                this.loadBookMapFromDB();

            if (GlobalVariables.bookMap.containsKey(bookId)) {

                Book2 book = GlobalVariables.bookMap.get(bookId);
                String dirPath = AppConfig.storageDir
                    + GlobalVariables.userProfile.getUserName()
                    + File.separator
                    + book.idString()
                    + "/";

                String structPath = dirPath + "structmeb.structmeb";
                StringBuilder structmebContent = new StringBuilder(responseString);
                GlobalVariables.writeStringToFile(structmebContent, structPath);
                createBookStruct(book);

            }

        } else {

            Boolean isSuccess = false;
            String message = "conntection timeout";
            JSONObject jsonObject = null;

            if (responseString != null) {
                try
                {
                    jsonObject = new JSONObject(responseString);
                    final JSONObject statusObject = jsonObject.getJSONObject("status");
                    message = statusObject.optString("message");
                    isSuccess = statusObject.optBoolean("success", false);

                    LogD("MyBookActivity", "success = " + isSuccess);
                    LogD("MyBookActivity", "message = " + message);
                }

                catch (JSONException e) {
                    showAlertMessage("Connection timeout");
                    new StringBuilder().append("COMMON ASK JSON API ")
                        .append(key)
                        .append(", result: ")
                        .append(responseString)
                        .toString();
                    GlobalVariables.stubHookP();
                    e.printStackTrace();
                }

            } else {
                isSuccess = false;
                message = "conntection timeout";
                showAlertMessage("Connection timeout");
            }

            responseHandling:
            {
            if (key.startsWith("getBookThumbnailLink")) {

                new StringBuilder()
                    .append("getBookThumbnailLink key ")
                    .append(key)
                    .toString();
                GlobalVariables.stubHookO();

                LogD("MyBookActivity", "bookid = " + key.substring(21));
                StringTokenizer tokenizer = new StringTokenizer(key, "/");

                String[] plist = new String[2];
                int i = 0;
                while (tokenizer.hasMoreElements()) {
                    plist[i] = tokenizer.nextToken();
                    i++;
                }

                int bookId = Integer.parseInt(plist[1]);
                if (isSuccess) {
                    if (jsonObject != null) {
                        try {
                            String link = jsonObject.getString("link");
                            LogD("MyBookActivity", "link from json = " + link);
                            downloadThumbnail(bookId, link);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    if (thumbnailDownloadQueue != null && thumbnailDownloadQueue.containsValue(bookId)) {
                        thumbnailDownloadQueue.remove(findKeyByValue(thumbnailDownloadQueue, bookId));
                    }

                    if (thumbnailQueue != null && thumbnailQueue.containsKey("" + bookId)) {
                        thumbnailQueue.remove("" + bookId);
                        thumbnailDownloadCount--;
                    }
                }

                if (!isSuccess)
                    processDownloadQueue();

            }

            else if (key.startsWith("getBookThumbnailPath/")) {

                LogD("Check", "receive " + key);
                if (isSuccess) {

                    try {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = dataObject.getJSONArray("books");

                        for (int i = 0; i <jsonArray.length(); i++) {

                            JSONObject book2 = jsonArray.getJSONObject(i);

                            String path = book2.getString("book_thumbnail_path");
                            int bookId = book2.getInt("book_id");

                            if (thumbnailPaths == null) {
                                thumbnailPaths = new TreeMap<Integer, String>();
                            }

                            // Check to see if we have a valid path or not
                            if (path != null && !"null".equals(path) && !"".equals(path)) {

                                thumbnailPaths.put(bookId, path);

                                SQLiteDatabase database = null;
                                try {
                                    database = GlobalVariables.dbHelper.getWritableDatabase();
                                } catch (SQLiteException exception) {
                                    exception.printStackTrace();
                                }

                                if (database != null) {
                                    try {
                                        database.execSQL("UPDATE mybooks SET book_thumbnail_path = ? " +
                                                "WHERE user_name = ? AND book_id = ?",
                                                new Object[] {
                                                        path, // book_thumbnail_path
                                                        GlobalVariables.userProfile.getUserName(), // user_name
                                                        bookId      // book_id
                                                }
                                        );
                                    } finally {
                                        database.close();
                                    }
                                }

                                if (GlobalVariables.bookMap != null
                                    && GlobalVariables.bookMap.containsKey(bookId))
                                    GlobalVariables.bookMap.get(bookId).thumbnailPath = path;

                                if (badThumbnailIds != null && badThumbnailIds.contains("" + bookId))
                                    badThumbnailIds.remove("" + bookId);

                            } else {
                                addBadThumbnailId(bookId);
                            }

                            // Request the thumbnail when it is not on disk yet
                            File bookThumbnailDir = new File(AppConfig.getThumbnailDir());
                            String bookThumbPath = AppConfig.getThumbnailDir() + bookId + ".jpgmeb";
                            if (!bookThumbnailDir.isDirectory()) {
                                boolean hasDirCreated = bookThumbnailDir.mkdirs();
                                LogD("MyBookActivity", "hasDirCreated = " + hasDirCreated);
                            }

                            File bookThumbnailFile = new File(bookThumbPath);
                            if (!bookThumbnailFile.exists()) {
                                if (GlobalVariables.bookMap != null && GlobalVariables.bookMap.containsKey(bookId)) {
                                    Book2 book = GlobalVariables.bookMap.get(bookId);
                                    requestMissingThumbnail(book, false);
                                }
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    showAlertMessage("Get book thumbnail error , " + message);
                }

                // Continue after a delay when the request failed
                long delay = isSuccess ? 0 : 3000;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        processDownloadQueue();
                    }
                }, delay);

            }
            else if (key.startsWith("downloadBookByUrl")) {

                new StringBuilder()
                    .append("---- downloadBookByUrl key ")
                    .append(key)
                    .toString();
                GlobalVariables.stubHookO();
                downloading = false;

                final String idPart = key.split("/")[1];
                int bookId = Integer.parseInt(idPart.split(":")[0]);
                int packId = Integer.parseInt(idPart.split(":")[1]);

                if (!isSuccess) {
                    new StringBuilder().append("downloadBookByUrl success false on pack ")
                            .append(packId).append(" message: ").append(message).toString();
                    GlobalVariables.stubHookK();

                    if (message.contains("FileSizeError")
                            || message.contains("DownloadManagerError")) {
                        handleDownloadPackError(bookId, packId);
                    } else if (message.contains("NotEnoughSpaceError")) {
                        showAlertDialog(
                                "Not enought space",
                                "There is not enough free space in disk.\n\n\u0e04\u0e38\u0e13\u0e21\u0e35\u0e1e\u0e37\u0e49\u0e19\u0e17\u0e35\u0e48\u0e43\u0e19\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c\u0e44\u0e21\u0e48\u0e40\u0e1e\u0e35\u0e22\u0e07\u0e1e\u0e2d"
                        );
                        finishDownload(bookId);
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            notifyBookAdapters();
                        }
                    });

                    return;
                }

                currentBook.countFiles();
                int numberOfPacks = currentBook.fileCount2;
                int fullPacks = currentBook.getActiveReadCount() / currentBook.getCurrentPageIndex();
                int partialPack = currentBook.getActiveReadCount()
                        % currentBook.getCurrentPageIndex() <= 0 ? 0 : 1;
                int expectedNumOfPacks = fullPacks + partialPack;

                for (int j = firstVisiblePosition; j < firstVisiblePosition + visiblePositionCount; j++) {
                    final Book2 workingBook;

                    if (isListMode ?
                            j >= bookListView.getCount() :
                            j >= bookGrid.getCount()) {
                        return;
                    } else {
                        workingBook = isListMode ?
                                (Book2)bookListView.getItemAtPosition(j) :
                                (Book2)bookGrid.getItemAtPosition(j);
                    }

                    if (workingBook.bookId == currentBook.bookId) {
                        new StringBuilder()
                                .append("at ")
                                .append(j)
                                .append(" found book on screen notify to change view")
                                .toString();
                        GlobalVariables.stubHookO();
                        notifyBookAdapters();
                        break;
                    }
                }

                if (errorDownloadPacks != null && errorDownloadPacks.containsKey("" + bookId))
                    numberOfPacks += errorDownloadPacks.get("" + bookId).size();

                LogD("MyBookActivity", "numberOfPacks/expectedNumOfPacks = " + numberOfPacks + "/" + expectedNumOfPacks);
                if (numberOfPacks < expectedNumOfPacks) {
                    if (checkInternetConnection()) {
                        checkAndDownloadMissingPacks();
                    } else {
                        if ("NIP".equals(AppConfig.vendorCode)) {
                            showAlertMessage("Internet connection appears to be offline \n" +
                                "\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                        } else {
                            showAlertMessage("No internet connection. Cannot download book");
                        }
                        finishDownload(activeBookId);
                        return;
                    }
                } else {

                    if (currentBook.hasStruct && !currentBook.dirty) {
                        startBookDownload(currentBook);
                    } else if (currentBook.inStore && currentBook.viewer == null) {
                        requestBookToc(currentBook);
                    } else {
                        LogD("MyBookActivity", "All file download has been finished");
                        markBookDownloaded(currentBook);
                        finishDownload(activeBookId);
                    }

                }

            } // downloadBookByUrl

            else if (key.startsWith("downloadBookMpub")) {
                downloading = false;

                new File(AppConfig.storageDir
                    + GlobalVariables.userProfile.getUserName());

                final String bookDir = AppConfig.storageDir
                    + GlobalVariables.userProfile.getUserName()
                    + File.separator
                    + currentBook.idString();

                final String mpubPath = bookDir
                    + File.separator
                    + StringUtils.padLeft("" + activeBookId, 10, "0")
                    + ".mpub";

                currentBook.countFiles();
                if (!new File(mpubPath).exists()) {
                    if (checkInternetConnection()) {
                        if (message.contains("FileSizeError") || message.contains("DownloadManagerError")) {
                            handleDownloadPackError(activeBookId, 1);
                        } else if (message.contains("NotEnoughSpaceError")) {
                            showAlertDialog("Not enough space",
                                    "There is not enough free space in disk.\n\n\u0e04\u0e38\u0e13\u0e21\u0e35\u0e1e\u0e37\u0e49\u0e19\u0e17\u0e35\u0e48\u0e43\u0e19\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c\u0e44\u0e21\u0e48\u0e40\u0e1e\u0e35\u0e22\u0e07\u0e1e\u0e2d");
                            finishDownload(activeBookId);
                        }
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                MyBookActivity.this.checkAndDownloadMissingPacks();
                            }
                        }, 3000);
                    } else {
                        String publisherCode = AppConfig.vendorCode;
                        if ("NIP".equals(publisherCode)) {
                            showAlertMessage("No internet connection. Book cannot be downloaded. \n " +
                                    "\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2a\u0e31\u0e0d\u0e0d\u0e32\u0e13\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15");
                        } else {
                            showAlertMessage("No internet connection. Cannot download book");
                        }
                        finishDownload(activeBookId);
                        return;
                    }
                } else {
                    LogD("MyBookActivity", "All file download has been finished");
                    GlobalVariables.deleteFilesInDirectory(
                        new File(bookDir),
                        "start",
                        StringUtils.padLeft("" + activeBookId, 10, "0"),
                        "txt",
                        false);
                    GlobalVariables.deleteFilesInDirectory(
                        new File(bookDir),
                        "start",
                        StringUtils.padLeft("" + activeBookId, 10, "0"),
                        "mebtmp",
                        false);
                    markBookDownloaded(currentBook);
                    finishDownload(activeBookId);
                }
            }

            else if (key.contains("userMatchUserToFB")) {
                GlobalVariables.stubHookN();
                dismissLoadingDialog();

                if (isSuccess) {
                    GlobalVariables.userProfile.purchased = true;
                    final Session activeSession = Session.getActiveSession();
                    new StringBuilder().append("onActivityResult Session = ").append(activeSession).toString();
                    GlobalVariables.stubHookI();

                    if (activeSession != null && !FacebookManager.isSubsetOf(
                            MyBookActivity.facebookPermissions, activeSession.getPermissions())) {

                        final Session.NewPermissionsRequest permissionsRequest = new Session.NewPermissionsRequest(
                                this, MyBookActivity.facebookPermissions);

                        try {
                            activeSession.requestNewPublishPermissions(permissionsRequest);
                            break responseHandling;
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (!e.getMessage()
                                .contains("request new permissions for a session that has a pending request.")) {
                                Session.getActiveSession().closeAndClearTokenInformation();
                                Session.setActiveSession(null);
                                showAlertMessage("Facebook connection error, please try again later. \n" + message);
                            }
                            break responseHandling;
                        }

                    }

                    showAlertDialog(
                        "Facebook Info.",
                        "Your account have been successfully linked with Facebook. Now, you can login using Facebook Login feature");
                    facebookMatchButton.setVisibility(View.GONE);
                    adjustPanelWeights();

                    final SQLiteDatabase sqLiteDatabase = GlobalVariables.dbHelper.getWritableDatabase();
                    sqLiteDatabase.execSQL("UPDATE users SET isFacebookMatched = \"1\" WHERE user_name = ?;",
                            new Object[] { GlobalVariables.userProfile.getUserName() });
                    sqLiteDatabase.close();

                } else {
                    if (message.contains("USERuserMatchUserToFBUserIsAlreadyMatch")) {
                        if (!GlobalVariables.userProfile.purchased) {
                            GlobalVariables.userProfile.purchased = true;
                            showAlertDialog(
                                "Facebook Info.",
                                "Your account have been successfully linked with Facebook. Now, you can login using Facebook Login feature");
                            facebookMatchButton.setVisibility(View.GONE);
                            try {
                                final SQLiteDatabase sqLiteDatabase2 = GlobalVariables.dbHelper.getWritableDatabase();
                                sqLiteDatabase2.execSQL("UPDATE users SET isFacebookMatched = \"1\" WHERE user_name = ?;",
                                        new Object[] { GlobalVariables.userProfile.getUserName() });
                                sqLiteDatabase2.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (message.contains("USERuserMatchUserToFBDuplicateFacebookId")) {
                        showAlertDialog(
                            "Facebook Linking Problem",
                            "Your Facebook account was already used, Please login to other Facebook account and try again");
                    } else if (message.contains("USERuserMatchUserToFBInvalidInputFacebookToken")) {
                        showAlertDialog(
                            "Facebook Linking Problem",
                            "No Facebook Information (token) Found !");
                    } else if (message.contains("USERuserMatchUserToFBNotFoundAppIdFromFacebookToken")) {
                        Session.getActiveSession().closeAndClearTokenInformation();
                        Session.setActiveSession(null);
                        showAlertMessage("Fail to login, please try again.");
                    } else if (message.contains("USERuserMatchUserToFBFBAppIdDontMatchAppId")) {
                        Session.getActiveSession().closeAndClearTokenInformation();
                        Session.setActiveSession(null);
                        showAlertMessage("Fail to login, please try again.");
                    } else {
                        showAlertMessage("Fail to login, " + message);
                    }
                }
            }

            else if (key.contains("userMatchLineToUser")) {
                GlobalVariables.stubHookN();
                dismissLoadingDialog();

                if (isSuccess) {
                    final UserAccount userProfile = GlobalVariables.userProfile;
                    showAlertDialog(
                        "LINE Matching",
                        "Your account have been successfully matched with LINE. Now, you can login using LINE Login feature");
                    lineLinkButton.setVisibility(View.GONE);
                    adjustPanelWeights();

                    final SQLiteDatabase sqLiteDatabase = GlobalVariables.dbHelper.getWritableDatabase();
                    sqLiteDatabase.execSQL("UPDATE users SET is_line_match = \"1\" WHERE user_name = ?;",
                            new Object[] { GlobalVariables.userProfile.getUserName() });
                    sqLiteDatabase.close();
                } else {
                    if (message.contains("Users_userMatchLineToUser_ThisUserAlreadyMatchWithLineAccount")) {
                        showAlertDialog(
                            "LINE Matching Problem",
                            "This user already match with LINE account");
                        lineLinkButton.setVisibility(View.GONE);
                        adjustPanelWeights();
                    } else if (message.contains("Users_userMatchLineToUser_ThisLineAccountAlreadyMatchWithMeb")) {
                        showAlertDialog(
                            "LINE Matching Problem",
                            "This LINE account already match with meb account");
                    } else {
                        showAlertMessage("LINE Matching Problem , " + message);
                    }
                }
            }

            else if (key.startsWith("userGetThemeInfo")) {
                handleThemeList(isSuccess, jsonObject);
            }

            else if (key.startsWith("userGetBookToc")) {
                GlobalVariables.stubHookI();

                if (isSuccess) {
                    try {
                        final JSONObject dataObject = jsonObject.optJSONObject("data");
                        new StringBuilder().append("data : ").append(dataObject.toString()).toString();
                        GlobalVariables.stubHookI();
                        final String optString = dataObject.optString("toc");
                        final int optInt = dataObject.optInt("toc_ver");

                        final SQLiteDatabase sqLiteDatabase = GlobalVariables.dbHelper.getReadableDatabase();
                        sqLiteDatabase.execSQL("UPDATE mybooks SET toc = ? WHERE user_name = ? AND book_id = ?", new Object[]{
                                optString, GlobalVariables.userProfile.getUserName(), currentBook.bookId
                        });
                        new StringBuilder().append("UPDATE mybooks SET toc = '")
                            .append(optString)
                            .append("' WHERE user_name = \"")
                            .append(GlobalVariables.userProfile.getUserName())
                            .append("\" AND book_id = ")
                            .append(currentBook.bookId)
                            .append(";")
                            .toString();
                        GlobalVariables.stubHookI();

                        sqLiteDatabase.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    markBookDownloaded(currentBook);
                    finishDownload(activeBookId);
                }

            }

            else if (key.startsWith("userGetMyThemes")) {
                handleThemeInfo(isSuccess, jsonObject);
            }

            else if (key.startsWith("userAssignBundleTypebyCode/")) {
                dismissLoadingDialog();
                handleRegisterResult(isSuccess, message, jsonObject);
            }

            else if (key.startsWith("userGetBundleInformation")) {
                handleBundleInformation(isSuccess, message, jsonObject);
                return;
            }

            else if (key.startsWith("syncMyBooks")) {
                syncMyBooks(isSuccess, message, jsonObject);
            }

            else if (key.startsWith("deleteFromMyBook/")) {
                handleDeleteResponse(key, isSuccess, message);
                GlobalVariables.stubHookJ();
                dismissLoadingDialog();
            }

            else if (key.startsWith("confirmBooksDeleted")) {
                confirmBooksDeleted(isSuccess, message, jsonObject);

                final boolean landscape = this.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;

                if (!landscape && !isSyncing) {
                    GlobalVariables.stubHookJ();
                    dismissLoadingDialog();
                }
            }

            else if (key.startsWith("userGetCustomerInfoT1C")) {

                super.getASKAsyncTaskFinishedResponseString(key, responseString);
                if (isSuccess) {
                    pointText.setText("" + GlobalVariables.activeDownloads);
                    scoreProgressBar.setVisibility(View.GONE);
                    GlobalVariables.isSyncing = true;
                }
                else {
                    scoreProgressBar.setVisibility(View.GONE);
                    pointText.setText("error");
                    showAlertMessage("Can't update point right now plese try again later. \n"+message);
                }

                GlobalVariables.isSyncing = false;

            }

            else if (key.startsWith("userGetMultipleOptkey")) {
                handleMultipleOptKeys(isSuccess, jsonObject);
            }

            else if (key.equals("userLogout")) {
                FacebookManager.clearAndRemoveActiveSession();

                if (!isSyncing) {
                    GlobalVariables.stubHookJ();
                    dismissLoadingDialog();
                }

                if (isSuccess) finishLogout();
                else showAlertDialog("Logout Fail", message);
                return;

            }

            else if (key.equals("userAddActionHistory")) {
                if (isSuccess) {
                    try {
                        SQLiteDatabase sqLiteDatabase = GlobalVariables.dbHelper.getWritableDatabase();

                        try {
                            sqLiteDatabase.execSQL("DELETE FROM reading_history WHERE user_name=?;",
                                new Object[] { GlobalVariables.userProfile.getUserName() });
                        } finally {
                            sqLiteDatabase.close();
                        }

                    } catch (SQLiteException exception) {
                        exception.printStackTrace();
                    }

                } else {
                    showAlertMessage("Connection Error , " + message);
                }
            }
            }

            super.getASKAsyncTaskFinishedResponseString(key, responseString);

        }

    }


	@Override
	public void getBookDetail(int bookId) {

		// The connection is checked first; offline, no detail screen is started.
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				// NIP branch: localized Thai offline connection message.
				String tClr = "Internet connection appears to be offline \n" +
						"ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้";
				showAlertMessage(tClr);
			} else {
				showAlertMessage("No internet connection. Cannot load website.");
			}

        } else {
        	// Negative ids are ignored without any message.
        	if (bookId >= 0) {
        		Intent detailIntent = new Intent(getApplicationContext(), StoreBookDetailActivity.class);
        		detailIntent.putExtra("bookId", bookId);

    	        if (GlobalVariables.bookMap != null) {
    	        	Book2 item = GlobalVariables.bookMap.get(bookId);
    	        	// The shelf flag is set only for a known book that is not yet opened and whose
    	        	// description is not "promotion".
    	        	if (item != null && !item.opened && !"promotion".equals(item.description)) {
    	        		detailIntent.putExtra("isBookDetailFromShelf", true);
    	        	}
    	        }
        		startActivityForResult(detailIntent, 0);
        	}
        }
	}

	/**
	 * Flips edit mode, then syncs the buttons and adapters to it.
	 */
	public final void toggleEditMode() {
		if (!isEditMode) {
			isEditMode = true;
		} else {
			isEditMode = false;
		}
		refreshEditButtons();
	}

    protected final void loadBookFromDb(int bookId) {

		// A null or empty bookMap triggers a full reload instead of this single-row query.
		// refreshThemeVersion runs on both paths and also when no row matches.
		if (GlobalVariables.bookMap != null && !GlobalVariables.bookMap.isEmpty()) {
			SQLiteDatabase sysDb = GlobalVariables.dbHelper.getReadableDatabase();
			Book2 book = null;

			Cursor cursor = sysDb.rawQuery("SELECT * FROM mybooks WHERE user_name = ? and book_id = ?", new String[] {
					GlobalVariables.userProfile.getUserName(), "" + bookId
			});
			if (cursor.moveToFirst()) {
                if (GlobalVariables.bookMap.containsKey(bookId)) {
                    book = GlobalVariables.bookMap.get(bookId);

                } else {
                    // An id missing from bookMap is registered and added before its fields are
                    // filled, so listeners that read the book during addBook see default values.
                    book = new Book2(bookId);
                    GlobalVariables.bookMap.put(bookId, book);

                    addBook(book);
                }

                book.updateCount = cursor.getInt(cursor.getColumnIndex("book_edition"));
                book.title = cursor.getString(cursor.getColumnIndex("book_name"));
                book.author = cursor.getString(cursor.getColumnIndex("author"));
                book.displayOrder = cursor.getInt(cursor.getColumnIndex("publisher_id"));
                book.publisher = cursor.getString(cursor.getColumnIndex("publisher_name"));
                book.ranking = cursor.getInt(cursor.getColumnIndex("category_id"));
                book.searchKey = cursor.getString(cursor.getColumnIndex("category_name"));
                cursor.getString(cursor.getColumnIndex("category_name"));
                cursor.getInt(cursor.getColumnIndex("thumbnail_id"));
                book.opened = cursor.getInt(cursor.getColumnIndex("is_sample")) == 1;
                cursor.getString(cursor.getColumnIndex("enc_book_filename"));
                book.lastPage = cursor.getInt(cursor.getColumnIndex("book_filesize"));
                book.progress = cursor.getInt(cursor.getColumnIndex("sample_filesize"));
                book.setServerDate(cursor.getString(cursor.getColumnIndex("buy_date")));
                book.readCount = cursor.getInt(cursor.getColumnIndex("page_count"));
                cursor.getInt(cursor.getColumnIndex("loaded_page_count"));
                cursor.getString(cursor.getColumnIndex("enc_page_loaded"));
                book.filePath = cursor.getString(cursor.getColumnIndex("enc_optkey"));
                book.offlinePath = cursor.getString(cursor.getColumnIndex("alter_enc_optkey"));
                book.version = cursor.getInt(cursor.getColumnIndex("current_page"));
                book.selected = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
                book.downloaded = cursor.getInt(cursor.getColumnIndex("has_new_edition")) == 1;
                book.updating = cursor.getInt(cursor.getColumnIndex("is_new")) == 1;
                book.setLastReadDate(cursor.getString(cursor.getColumnIndex("download_date")));
                book.setSyncDate(cursor.getString(cursor.getColumnIndex("last_open_date")));
                book.setLastReadDate(cursor.getString(cursor.getColumnIndex("local_buy_date")));
                book.pages = cursor.getInt(cursor.getColumnIndex("pack_size"));
                book.hasStruct = cursor.getInt(cursor.getColumnIndex("has_struct")) == 1;
                book.fileType = cursor.getString(cursor.getColumnIndex("file_type"));
                book.viewCount = cursor.getInt(cursor.getColumnIndex("pdf_start"));
                book.downloadCount = cursor.getInt(cursor.getColumnIndex("pdf_end"));
                book.layoutWeight = cursor.getInt(cursor.getColumnIndex("collection_id"));
                book.hint = cursor.getString(cursor.getColumnIndex("related_book"));
                book.note = cursor.getString(cursor.getColumnIndex("related_score"));
                book.subsId = cursor.getInt(cursor.getColumnIndex("subs_id"));
                book.subsName = cursor.getString(cursor.getColumnIndex("subs_name"));
                book.sortOrder = cursor.getInt(cursor.getColumnIndex("book_id_offset"));
                book.bundleSelected = cursor.getInt(cursor.getColumnIndex("invert_read_direction")) == 1;
                book.isPartOfPack = cursor.getInt(cursor.getColumnIndex("alter_is_available")) == 1;
                book.altFileType = cursor.getString(cursor.getColumnIndex("alter_file_type"));
                book.altPage = cursor.getInt(cursor.getColumnIndex("alter_book_file_size"));
                book.altCurrentPage = cursor.getInt(cursor.getColumnIndex("alter_sample_file_size"));
                book.packIndex = cursor.getInt(cursor.getColumnIndex("alter_book_edition"));
                book.altPages = cursor.getInt(cursor.getColumnIndex("alter_pack_size"));
                book.altProgress = cursor.getInt(cursor.getColumnIndex("alter_page_count"));
                book.subMode = cursor.getInt(cursor.getColumnIndex("is_use_alter"));
                book.setOfflineDate(cursor.getString(cursor.getColumnIndex("last_open_date_alter")));
                book.remoteVersion = cursor.getInt(cursor.getColumnIndex("toc_ver"));
                book.altBookId = cursor.getInt(cursor.getColumnIndex("series_id"));
                book.coverUrl = cursor.getString(cursor.getColumnIndex("series_name"));
                book.sortRank = cursor.getInt(cursor.getColumnIndex("series_issue_id"));
                book.description = cursor.getString(cursor.getColumnIndex("expire_type"));
                book.sequence = cursor.getInt(cursor.getColumnIndex("parent_package_book_id"));

                // inStore is true exactly when toc_ver is non-zero.
                if (cursor.getInt(cursor.getColumnIndex("toc_ver")) != 0) {
        	    	book.inStore = true;
                } else {
        	    	book.inStore = false;
                }

	    		String toc = cursor.getString(cursor.getColumnIndex("toc"));

                    // An empty string, a null and the literal text "null" all count as no table of
                    // contents.
                    if ("".equals(cursor.getString(cursor.getColumnIndex("toc"))) || toc == null || "null".equalsIgnoreCase(toc)) {
                        book.viewer = null;
                    } else {
                        book.viewer = new PdfToc(cursor.getString(cursor.getColumnIndex("toc")));
                    }

        	    String thumbnailPath = cursor.getString(cursor.getColumnIndex("book_thumbnail_path"));
                    book.thumbnailPath = thumbnailPath;
                    if (book.thumbnailPath != null && !"null".equals(book.thumbnailPath) && !"".equals(book.thumbnailPath)) {
                        // The map is created on first use. It is keyed by book id, so a later load
                        // for the same id replaces its path.
                        if (thumbnailPaths == null) thumbnailPaths = new TreeMap<Integer, String>();
                        thumbnailPaths.put(book.bookId, book.thumbnailPath);
                    }

                    String expiryDate = cursor.getString(cursor.getColumnIndex("valid_through_date"));
                    String boc = cursor.getString(cursor.getColumnIndex("valid_through_validation"));
                    int isSample = cursor.getInt(cursor.getColumnIndex("is_sample"));

                    String mod = UserDatabaseHelper.computeHash(GlobalVariables.userProfile.getUserName(), bookId, expiryDate, isSample);
                    book.sharedCode = boc;

                    // pin keeps the stored valid-through date only when the stored validation
                    // string equals the hash of book id, that date and is_sample. On any mismatch
                    // it falls back to the epoch start, so a tampered or missing value reads as
                    // long past.
                    if(mod.equals(boc)) {
                        book.pin = cursor.getString(cursor.getColumnIndex("valid_through_date"));
                    } else {
                        book.pin = "1970-01-01 00:00:00";
                    }

                    // A book leaves bookList when its is_active flag equals archiveMode, so the
                    // shelf and archive views each drop the other's books. A book just added at
                    // the addBook call above can be removed again right here. Only books that stay
                    // get a thumbnail request.
                    if (archiveMode == book.selected) {
                    	if (this.bookList.contains(book)) this.bookList.remove(book);
                    } else  {
                        requestMissingThumbnail(book, false);
                    }
                }
            cursor.close();
            sysDb.close();
		} else {
			loadBookMapFromDB();
		}
		refreshThemeVersion();
	}

	protected final void removeBook(int bookId) {
		// When the map is empty, it is reloaded from the database first, so a removal still finds
		// books that were never loaded.
		if (GlobalVariables.bookMap == null || GlobalVariables.bookMap.isEmpty()) {
			loadBookMapFromDB();
		}
		if (GlobalVariables.bookMap.containsKey(bookId)) {
			Book2 book = GlobalVariables.bookMap.get(bookId);
			new StringBuilder("Book : ").append(book.getTitle()).append(" subs_id = ").append(book.subsId).append(" series_id = ").append(book.altBookId);
			GlobalVariables.debugTrace();
			if (AppConfig.hasMagazine) {
				// A series id takes precedence over a subscription id. Each pack is looked up in
				// bookList by the position its id maps to, and that entry must be a BookPack for
				// the cast to hold.
				if (book.altBookId != 0){
					BookPack bookpack = (BookPack) bookList.get(packIndexByPackId.get(book.altBookId));
					bookpack.removeBooksById(bookId);
					new StringBuilder("book name : ").append(book.getTitle()).append(" From series : ").append(bookpack.getTitle())
							.append(" From booklist_no_filter index = ").append(packIndexBySubsId.get(book.subsId)).append(" has been removed ");
					GlobalVariables.removalTrace();
					// An emptied pack is dropped from both lists and its position entry removed,
					// so the id no longer resolves to a stale index.
					if(bookpack.books.size() == 0){
						new StringBuilder("book pack : ").append(bookpack.getTitle()).append(" has been empty must remove");
						GlobalVariables.debugTrace();
						removeBook(bookpack);
						bookList.remove(bookpack);

						packIndexByPackId.remove(book.altBookId);
					}
					if (isPackOpen && openPackBooks.contains(book)) openPackBooks.remove(book);
				}else if (book.subsId != 0){
					new StringBuilder("check magazine pack before cast booklistnofilter index = ").append(packIndexBySubsId.get(book.subsId))
							.append(" name = ").append(bookList.get(packIndexBySubsId.get(book.subsId)).getTitle());
					GlobalVariables.debugTrace();
					// packIndexBySubsId gives the index in bookList of the subscription pack that holds
					// this book.
					BookPack bookpack = (BookPack) bookList.get(packIndexBySubsId.get(book.subsId));
					bookpack.removeBooksById(bookId);
					new StringBuilder("book name : ").append(book.getTitle()).append(" From subsname : ").append(bookpack.getTitle())
							.append(" From booklist_no_filter index = ").append(packIndexBySubsId.get(book.subsId)).append(" has been removed ");
					GlobalVariables.removalTrace();
					if(bookpack.books.size() == 0){
						new StringBuilder("book pack : ").append(bookpack.getTitle()).append(" has been empty must remove");
						GlobalVariables.debugTrace();
						removeBook(bookpack);
						bookList.remove(bookpack);

						packIndexBySubsId.remove(book.subsId);
					}
					if (isPackOpen && openPackBooks.contains(book)) openPackBooks.remove(book);
				} else {
					if (bookList.contains(book)) removeBook(book);
				}
			} else {
				if (bookList.contains(book)) bookList.remove(book);
			}
			if (viewBooks.contains(book)) viewBooks.remove(book);
			// The map entry is removed last, after every list that may hold the book.
			GlobalVariables.bookMap.remove(bookId);
		}
		refreshThemeVersion();
	}

	public final void loadCollectionsFromDb() {

        GlobalVariables.debugTrace();

		// The query needs the user name, so the profile is loaded first when absent.
		if (GlobalVariables.userProfile == null) GlobalVariables.loadUserProfile(this);

		String sql = "SELECT * FROM collections WHERE user_name = ?";
		SQLiteDatabase sysDb = GlobalVariables.dbHelper.getReadableDatabase();
    	Cursor cursor = sysDb.rawQuery(sql, new String[] {
    			GlobalVariables.userProfile.getUserName()
    	});
        // collections is always replaced by a new list, which is empty when the user has no rows.
        if (cursor.moveToFirst()) {
	    	new StringBuilder("loadCollectionFromDB total collection in database ").append(cursor.getCount());
			GlobalVariables.collectionTrace();

	    	collections = new ArrayList<CollectionItem>();
	    	while (!cursor.isAfterLast()) {
	    		CollectionItem collectionItem = new CollectionItem();
	    		collectionItem.collectionId = cursor.getInt(cursor.getColumnIndex("collection_id"));
	    		collectionItem.collectionName = cursor.getString(cursor.getColumnIndex("collection_name"));
                new StringBuilder("Collection ").append(cursor.getString(cursor.getColumnIndex("collection_name")))
                        .append(" id = ").append(cursor.getInt(cursor.getColumnIndex("collection_id")));
                GlobalVariables.debugTrace();
	    		collections.add(collectionItem);
	            cursor.moveToNext();
	    	}

	    } else {
	    	collections = new ArrayList<CollectionItem>();
        }
        cursor.close();
        sysDb.close();
    }

	public final void reloadBookList(boolean fromSort) {

		showLoadingDialog("Loading new book collection", "Loading ... Please wait", true, false);
		// The search field is cleared first so the redraw is not filtered by an old keyword.
		this.searchField.setText("");

		// Drawing is posted so the loading dialog can appear before drawBooks blocks the looper.
		// The dialog is dismissed only after drawing ends. The Handler binds to the calling
		// thread's looper.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				drawBooks(fromSort);
				loadingDialog.dismiss();
			}
		});
	}

	public final void setActionBookId(int actionBookId) {
		this.actionBookId = actionBookId;
	}

    public final void validateSyncOnResume() {
    	new StringBuilder("validateSyncMyBooksOnResume ").append(showShelf).append(" ").append(bookOpened).append(" ").append(isSyncing);
    	GlobalVariables.syncTrace();
        // loadingDialog is null until first shown, and null counts as not showing.
        boolean loadingDialogNowShowing = (loadingDialog != null) ? loadingDialog.isShowing() : false;
        // While the shelf is shown and something blocks it (an open book or a visible loading
        // dialog), the shelf is redrawn once and showShelf cleared. When the shelf is hidden and
        // no book is open, only validity is checked. With the shelf hidden and a book open,
        // nothing happens. In the idle case, changes are flagged before the check.
        if (!showShelf || bookOpened || loadingDialogNowShowing) {
        	if (showShelf) {
        		GlobalVariables.syncTrace();
        		drawBooks(true);
            	showShelf = false;
        	} else if (!bookOpened) {
        		GlobalVariables.syncTrace();
        		checkMyBooksValid();
        	}
        } else {
            GlobalVariables.syncTrace();
            hasShelfChanges = true;
			checkMyBooksValid();
        }
    }

	public void refreshEditButtons() {
        
        // The tab host is taken from getParent on first use, so this activity must run inside
        // MainTabViewActivity for the edit button to exist.
        if (GlobalVariables.mainTabActivity == null) {
            GlobalVariables.mainTabActivity = (MainTabViewActivity) getParent();
        }
        
        // keepWorkingState is a one-shot flag. When set, it skips releaseWorkingState for one call and is
        // reset.
        if (keepWorkingState == false) {
        	releaseWorkingState();
        } else {
        	keepWorkingState = false;
        }
        if (this.isEditMode) {
			// An unverified ABC profile shows the verification label in both edit states. The
			// width is 80 dp scaled by density, e.g. density 2.0 gives 160 px.
			if ("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.position <= 0) {
				GlobalVariables.mainTabActivity.editButton.setText("Student Verification");
				int txtSize = GlobalVariables.isTablet(this) ? 16 : 9;
				GlobalVariables.mainTabActivity.editButton.setTextSize(txtSize);
				GlobalVariables.mainTabActivity.editButton.getLayoutParams().width = (int) (80f * density);

			} else if ("NIP".equals(AppConfig.vendorCode)) {
				// NIP sizes the label in dip units. The last branch passes a bare float, which
				// Android treats as sp.
				GlobalVariables.mainTabActivity.editButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextScale * 30);
            	// Language mode 0 selects the Thai labels; any other mode gives English.
            	if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            		GlobalVariables.mainTabActivity.editButton.setText("เสร็จ");
            	} else {
            		GlobalVariables.mainTabActivity.editButton.setText("Done");
            	}

			} else {
            	if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            		GlobalVariables.mainTabActivity.editButton.setText("เสร็จ");
            	} else {
            		GlobalVariables.mainTabActivity.editButton.setText("Done");
            	}
                GlobalVariables.mainTabActivity.collectionButton.setVisibility(View.GONE);
                GlobalVariables.isTablet(this);
				GlobalVariables.mainTabActivity.editButton.setTextSize(buttonTextScale * 38f);
            }

        	editMenuBar.setVisibility(View.VISIBLE);
        	topBar.setVisibility(View.GONE);
			if (isListMode) {
				// Delete and action are enabled only when the active adapter has at least one
				// selected item.
				moveButton.setEnabled(listAdapter != null && listAdapter.getSelectedItems() != null && listAdapter.getSelectedItems().size() > 0);
				manageButton.setEnabled(listAdapter != null && listAdapter.getSelectedItems() != null && listAdapter.getSelectedItems().size() > 0);
			} else {
				moveButton.setEnabled(gridAdapter != null && gridAdapter.getSelectedItems() != null && gridAdapter.getSelectedItems().size() > 0);
				manageButton.setEnabled(gridAdapter != null && gridAdapter.getSelectedItems() != null && gridAdapter.getSelectedItems().size() > 0);
			}
        } else {
        	if ("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.position <= 0) {
				GlobalVariables.mainTabActivity.editButton.setText("Student Verification");
				int txtSize = GlobalVariables.isTablet(this) ? 16 : 9;
				GlobalVariables.mainTabActivity.editButton.setTextSize(txtSize);
				GlobalVariables.mainTabActivity.editButton.getLayoutParams().width = (int) (80f * density);

			} else if ("NIP".equals(AppConfig.vendorCode)) {
				GlobalVariables.mainTabActivity.editButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextScale * 30);
            	if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            		GlobalVariables.mainTabActivity.editButton.setText("เลือก");
            	} else {
            		GlobalVariables.mainTabActivity.editButton.setText("Edit");
            	}

			} else {
            	if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            		GlobalVariables.mainTabActivity.editButton.setText("เลือก");
            	} else {
            		GlobalVariables.mainTabActivity.editButton.setText("Edit");
            	}
                GlobalVariables.mainTabActivity.collectionButton.setVisibility(View.VISIBLE);
                GlobalVariables.isTablet(this);
				GlobalVariables.mainTabActivity.editButton.setTextSize(buttonTextScale * 38f);
            }

        	topBar.setVisibility(View.VISIBLE);
        	editMenuBar.setVisibility(View.GONE);
        }

        // Every toggle copies the edit state into the active adapter's selection flag and clears
        // any earlier selection.
        if (listAdapter != null || gridAdapter != null) {
        	if (isListMode) {
        		listAdapter.selectionMode = this.isEditMode;
        		listAdapter.clearSelection();
				bookListView.refreshDrawableState();
        	} else {
        		gridAdapter.selectionMode = this.isEditMode;
        		gridAdapter.clearSelection();
				bookGrid.refreshDrawableState();
        	}
        }
        // Adapters are notified only while selectedIds is null.
        if (selectedIds == null) notifyBookAdapters();
    }

	public final void refreshBookAt(int bookId) {
		this.downloadBook(bookId, false);
	}

    public void updateSortIcon() {
    	// Only view modes 0 to 4 have icons; any other value leaves the current background
    	// unchanged.
    	if (GlobalVariables.getViewMode() == 0) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_recent);
        } else if (GlobalVariables.getViewMode() == 1) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_title);
        } else if (GlobalVariables.getViewMode() == 2) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_author);
        } else if (GlobalVariables.getViewMode() == 3) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_publisher);
        } else if (GlobalVariables.getViewMode() == 4) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_category);
        }
    }
	
	@Override
	public void onBackPressed() {
		if(isPackOpen){
			isPackOpen = false;
			GlobalVariables.isDebugMode = false;
			drawBooks(false);
		}else{
			finish();
		}
	}

	public final void applyTheme(int themeId)
	{
		new StringBuilder("Device DP = ").append(GlobalVariables.getMinScreenDp(MyBookActivity.this));
		GlobalVariables.logDebug();
		if (downloadList != null && downloadList.isEmpty())
		{
			applyThemeColors();
		}

		for (Theme t : downloadList)
		{
			if (t.themeId != themeId)
			{
				continue;
			}
			GlobalVariables.bookDetail = t;
			if ((themeId != 1) || ("CUB".equals(AppConfig.appCode)) || ("NIP".equals(AppConfig.vendorCode)) || ("ASK".equals(AppConfig.appCode)))
			{
				new StringBuilder("current themeId = ").append(themeId);
				GlobalVariables.logDebug();
				BitmapFactory.Options op;
				JSONObject themeJSON;
				try
				{
					if (t.toJson() != null)
					{
						themeJSON = new JSONObject(t.toJson());
					}
					else
					{
						themeJSON = new JSONObject(t.themeJson.toString());
					}
					op = new BitmapFactory.Options();
					new StringBuilder("Theme_shelfBanner = ").append(themeJSON.getJSONObject("shelf_banner_img").getString("value"));
					GlobalVariables.logDebug();
					File bannerFile = new File(themeJSON.getJSONObject("shelf_banner_img").getString("value"));
					if (bannerFile.exists())
					{
						if ("CUB".equals(AppConfig.vendorCode))
						{
							Drawable d = Drawable.createFromPath(bannerFile.getAbsolutePath());
							bannerBackground.setImageDrawable(d);
						}
						else if ("ASK".equals(AppConfig.vendorCode))
						{
							if (themeId == 1)
							{
								Drawable d = Drawable.createFromPath(bannerFile.getAbsolutePath());
								bannerBackground.setImageDrawable(d);
								bannerBackground.setBackgroundColor(GlobalVariables.parseHexColor(themeJSON.getJSONObject("main_color").getString("value")));
							}
							else
							{
								Drawable d = Drawable.createFromPath(bannerFile.getAbsolutePath());
								bannerBackground.setImageDrawable(d);
							}
						}
						else if ("NIP".equals(AppConfig.vendorCode))
						{
							Drawable d = Drawable.createFromPath(bannerFile.getAbsolutePath());
							GlobalVariables.mainTabActivity.shelfBannerBackground.setImageDrawable(d);
						}
					}
					else
					{
						new StringBuilder("shelfbannerBackground Color = ").append(themeJSON.getJSONObject("main_color").getString("value"));
						GlobalVariables.logDebug();
						if (!themeJSON.getJSONObject("main_color").getString("value").startsWith("#"))
						{
							bannerBackground.setBackgroundColor(GlobalVariables.parseHexColor(themeJSON.getJSONObject("main_color").getString("value")));
						}
						else
						{
							bannerBackground.setBackgroundColor(Color.parseColor(themeJSON.getJSONObject("main_color").getString("value")));
						}
					}
					new StringBuilder("Theme_mainLogo = ").append(themeJSON.getJSONObject("main_logo_img").getString("value"));
					GlobalVariables.logDebug();
					File logoFile = new File(themeJSON.getJSONObject("main_logo_img").getString("value"));
					if (logoFile.exists())
					{
						if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode))
						{
							bannerImage.setImageBitmap(BitmapFactory.decodeFile(logoFile.getAbsolutePath(), op));
						}
						else if ("NIP".equals(AppConfig.vendorCode))
						{
							GlobalVariables.mainTabActivity.logoImageView.setImageBitmap(BitmapFactory.decodeFile(logoFile.getAbsolutePath(), op));
						}
					}
					else
					{
						if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode))
						{
							bannerImage.setImageResource(R.drawable.shelfbanner2);
						}
						else if ("NIP".equals(AppConfig.vendorCode))
						{
							bannerImage.setImageResource(R.drawable.naiin_logo);
						}
					}

					if ("ASK".equals(AppConfig.appCode) || "cub".equals("nwe"))
					{
						bannerImage.getLayoutParams().height = (int) (70 * density);
						bannerBackground.getLayoutParams().height = GridView.LayoutParams.MATCH_PARENT;
						headerContainer.getLayoutParams().height = (int) (70 * density);
					}

					new StringBuilder("File ").append(t.themeName).append(" width = ").append(op.outWidth);
					GlobalVariables.logFileInfo();
					if (op.outWidth > 1024)
					{
						bannerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}
					else
					{
						bannerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}

					File overlayFile = new File(themeJSON.getJSONObject("shelf_overlay_img").getString("value"));
					if (overlayFile.exists())
					{
						shelfOverlay.setVisibility(View.VISIBLE);
						Drawable d = Drawable.createFromPath(overlayFile.getAbsolutePath());
						shelfOverlay.setImageDrawable(d);
					}
					else
					{
						shelfOverlay.setVisibility(View.GONE);
					}

					new StringBuilder("Theme_shelfBack = ").append(themeJSON.getJSONObject("shelf_background_img").getString("value"));
					GlobalVariables.logDebug();
					File backgroundFile = new File(themeJSON.getJSONObject("shelf_background_img").getString("value"));
					if (backgroundFile.exists())
					{
						View tabContentLayout = GlobalVariables.mainTabActivity.findViewById(android.R.id.tabcontent);
						Drawable d = Drawable.createFromPath(backgroundFile.getAbsolutePath());
						tabContentLayout.setBackgroundDrawable(d);
					}
					else
					{
						View tabContentLayout = GlobalVariables.mainTabActivity.findViewById(android.R.id.tabcontent);
						tabContentLayout.setBackgroundColor(0x00000000);
					}
					if (!themeJSON.getJSONObject("shelf_color").getString("value").startsWith("#"))
					{
						GlobalVariables.mainTabActivity.tabHost.getTabContentView().setBackgroundColor(GlobalVariables.parseHexColor(themeJSON.getJSONObject("shelf_color").getString("value")));
					}
					else
					{
						GlobalVariables.mainTabActivity.tabHost.getTabContentView().setBackgroundColor(Color.parseColor(themeJSON.getJSONObject("shelf_color").getString("value")));
					}

					GlobalVariables.logDebug();
					if ("NIP".equals(AppConfig.vendorCode))
					{
						GlobalVariables.mainTabActivity.headerLayout.setBackgroundColor(GlobalVariables.parseHexColor(themeJSON.getJSONObject("main_color").getString("value")));
					}

					GlobalVariables.mainTabActivity.applyHeaderColor(themeJSON.getJSONObject("main_color").getString("value"));

					if (!themeJSON.getJSONObject("main_color").getString("value").startsWith("#"))
					{
						GlobalVariables.themeColor = "#" + themeJSON.getJSONObject("main_color").getString("value");
					}
					else
					{
						GlobalVariables.themeColor = themeJSON.getJSONObject("main_color").getString("value");
					}
					SharedPreferences.Editor preEdit = preferences.edit();
					preEdit.putString("current_main_color", GlobalVariables.themeColor);
					preEdit.commit();

					if (!"NIP".equals(AppConfig.vendorCode))
					{
						topBar.setBackgroundColor(GlobalVariables.parseHexColor(themeJSON.getJSONObject("main_color").getString("value")));
						searchBar.setBackgroundColor(GlobalVariables.parseHexColor(themeJSON.getJSONObject("main_color").getString("value")));
						editMenuBar.setBackgroundColor(GlobalVariables.parseHexColor(themeJSON.getJSONObject("main_color").getString("value")));
					}
					continue;
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					continue;
				}
			}
			else
			{
				applyThemeColors();
			}

			break;
		}
	}

	@Override
	public void logout()
	{
		if (!checkInternetConnection())
		{
			if (AppConfig.isEinkMode)
			{
				final MyBookActivity activity = this;
				showConnectingInternetDialog(new Runnable()
				{
					@Override
					public final void run()
					{
						activity.logout();
					}
				});
			}
			else
			{
				if ("NIP".equals(AppConfig.vendorCode))
				{
					showAlertMessage("Internet connection appears to be offline \n" + "\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
				}
				else
				{
					showAlertMessage("No internet connection detected. Cannot log out");
				}
			}
		}
		else
		{
			final MyBookActivity activity = this;
			new ServerCheckTask()
			{
				@Override
				protected final void onServerValid()
				{
					boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
					if (!landscape)
					{
						activity.showLoadingDialog("Logout", "Signing out...", true, false);
					}
					if (GlobalVariables.userProfile == null)
					{
						GlobalVariables.loadUserProfile(activity);
					}
					JSONObject jsonObjectForUserLogout = new JSONObject();
					try
					{
						jsonObjectForUserLogout.put("token", GlobalVariables.userProfile.filePath);
						activity.LogD("MyBookActivity", jsonObjectForUserLogout.toString(2));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					new HttpRequestTask("userLogout", "Users", "userLogout", jsonObjectForUserLogout, activity, false).execute(new String[] { secureApiUrl });
				}

				@Override
				protected final void onServerInvalid()
				{
					activity.showAlertMessage("Unable to connect server. Cannot log out");
				}

				@Override
				protected final void dispatchResult(Boolean result)
				{
					activity.dismissLoadingDialog();
					super.dispatchResult(result);
				}

				@Override
				protected final void onPostExecute(Object result)
				{
					dispatchResult((Boolean) result);
				}

				@Override
				protected final void onPreExecute()
				{
					super.onPreExecute();
					activity.showLoadingDialog("Connecting", "Connecting to Server...");
				}
			}.execute(new String[] {});
		}
	}

	public final void syncBooks()
	{
		if (!checkInternetConnection())
		{
			applyThemeColors();
			return;
		}

		GlobalVariables.logDebug();
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (!landscape)
		{
			showLoadingDialog("My Shelf", "Syncing books...Please wait.", true, false);
		}
		GlobalVariables.logDebug();
		JSONObject jsonObjForSyncMyBooks = new JSONObject();
		JSONObject jsonObjectGetBundleInformation = new JSONObject();
		JSONObject jsonObjectForUserGetMyTheme = new JSONObject();

		ArrayList<ApiRequest> multiRequest = new ArrayList<ApiRequest>();
		if (null == GlobalVariables.userProfile)
		{
			GlobalVariables.loadUserProfile(MyBookActivity.this);
		}

		try
		{
			String token = GlobalVariables.userProfile.filePath;
			int examCat = GlobalVariables.userProfile.position;
			String version;
			try
			{
				PackageManager manager = getPackageManager();
				PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
				version = info.versionName;
			}
			catch (PackageManager.NameNotFoundException e2)
			{
				e2.printStackTrace();
				version = "";
			}
			try
			{
				jsonObjForSyncMyBooks.put("token", token);
				jsonObjForSyncMyBooks.put("version", examCat);
				jsonObjForSyncMyBooks.put("app_id", AppConfig.appCode);
				jsonObjForSyncMyBooks.put("app_type_id", AppConfig.storeType);
				jsonObjForSyncMyBooks.put("app_platform", "AND");
				jsonObjForSyncMyBooks.put("app_ver", version);
				if (AppConfig.hasMultiCatBuffet)
				{
					jsonObjForSyncMyBooks.put("show_bundle_type_support", 1);
				}
				new StringBuilder("callMultipleRequestMybook jsonObjForSyncMyBooks : ").append(jsonObjForSyncMyBooks.toString(2));
				GlobalVariables.logDebug();

				multiRequest.add(new ApiRequest("syncMyBooks", "MyBook", "syncMyBooks", jsonObjForSyncMyBooks));
				isSyncing = true;
				new StringBuilder("syncingBook set ").append(isSyncing);
				GlobalVariables.logSyncState();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				isSyncing = false;
				new StringBuilder("syncingBook set ").append(isSyncing);
				GlobalVariables.logSyncState();
			}

			if (AppConfig.hasMultiCatBuffet)
			{
				try
				{
					jsonObjectGetBundleInformation.put("token", token);
					jsonObjectGetBundleInformation.put("app_id", AppConfig.appCode);
					jsonObjectGetBundleInformation.put("app_type_id", AppConfig.storeType);
					jsonObjectGetBundleInformation.put("app_platform", "AND");
					jsonObjectGetBundleInformation.put("app_ver", version);
					new StringBuilder("callMultipleRequestMybook jsonObjectForUserGetBundle : ").append(jsonObjectGetBundleInformation.toString(2));
					GlobalVariables.logDebug();

					multiRequest.add(new ApiRequest("userGetBundleInformation", "Bundle", "userGetBundleInformation", jsonObjectGetBundleInformation));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			if (!AppConfig.isCubNipAsk)
			{
				applyThemeColors();
			}
			else
			{
				try
				{
					jsonObjectForUserGetMyTheme.put("token", token);
					jsonObjectForUserGetMyTheme.put("theme_level", "1");
					jsonObjectForUserGetMyTheme.put("app_id", AppConfig.appCode);
					jsonObjectForUserGetMyTheme.put("app_type_id", AppConfig.storeType);
					jsonObjectForUserGetMyTheme.put("app_platform", "AND");
					jsonObjectForUserGetMyTheme.put("app_ver", version);

					new StringBuilder("callMultipleRequestMybook jsonObjectForUserGetMyTheme : ").append(jsonObjectForUserGetMyTheme.toString(2));
					GlobalVariables.logDebug();

					multiRequest.add(new ApiRequest("userGetMyThemes", "Theme", "userGetMyThemes", jsonObjectForUserGetMyTheme));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			List<StringPair> historyPairs = loadReadingHistory();
			if (historyPairs.size() > 0)
			{
				JSONArray historyArray = new JSONArray();
				JSONObject historyEntry;
				String bookIdKeyConcatenated = "";

				StringPair pair;
				Iterator<StringPair> i = historyPairs.iterator();
				while (i.hasNext())
				{
					pair = i.next();
					historyEntry = new JSONObject();
					historyEntry.put("book_id", pair.key);
					historyEntry.put("action_date", pair.value);
					historyEntry.put("action_type", "open");
					historyArray.put(historyEntry);
					bookIdKeyConcatenated += pair.key;
				}

				String secureKey = GlobalVariables.md5Hex(token + bookIdKeyConcatenated + "SECURE_KEY_SALT");
				JSONObject historyObj = new JSONObject();
				historyObj.put("token", token);
				historyObj.put("app_id", AppConfig.appCode);
				historyObj.put("app_type_id", AppConfig.storeType);
				historyObj.put("app_platform", "AND");
				historyObj.put("app_ver", version);
				historyObj.put("secure_key", secureKey);
				historyObj.put("history_book_list", historyArray);

				multiRequest.add(new ApiRequest("userAddActionHistory", "Bundle", "userAddActionHistory", historyObj));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (!multiRequest.isEmpty())
		{
			showLoadingDialog("My Shelf", "Syncing books...Please wait.", true, false);
			callMultipleRequest(multiRequest, "para", 1, true);
		}
	}

	public final void processDownloadQueue()
	{
		while (checkInternetConnection())
		{
			if (thumbnailDownloadQueue == null || thumbnailDownloadQueue.isEmpty() || (thumbnailDownloadCount >= 30))
			{
				if (thumbnailDownloadQueue != null && !thumbnailDownloadQueue.isEmpty())
				{
					new StringBuilder("book id :: ").append(thumbnailDownloadQueue.get(thumbnailDownloadQueue.lastKey())).append(" can't download right now because download Queue has full!!");
					GlobalVariables.logDebug();
				}
				break;
			}
			int bookId;
			String urlStr;
			if (!thumbnailDownloadQueue.isEmpty())
			{
				bookId = thumbnailDownloadQueue.get(thumbnailDownloadQueue.lastKey());
				urlStr = null;
				if (thumbnailPaths != null)
				{
					urlStr = thumbnailPaths.get(bookId);
				}
				if (urlStr == null)
				{
					if ((GlobalVariables.bookMap != null) && (GlobalVariables.bookMap.containsKey(bookId)))
					{
						urlStr = (GlobalVariables.bookMap.get(bookId)).thumbnailPath;
					}
				}
			}
			else
			{
				break;
			}
			
			if (urlStr == null || urlStr.equals("null") || urlStr.equals(""))
			{
				addBadThumbnailId(bookId);
			}
			else
			{
				new StringBuilder("bookId ").append(bookId).append(" remove key ").append(thumbnailDownloadQueue.lastKey());
				GlobalVariables.logTrace();
				thumbnailDownloadQueue.remove(thumbnailDownloadQueue.lastKey());
				new StringBuilder("download thumbnail book id ").append(bookId).append(" Queue size :: ").append(thumbnailDownloadCount);
				GlobalVariables.logDebug();
				if (thumbnailQueue == null)
				{
					thumbnailQueue = new TreeMap<String, Integer>();
				}

				thumbnailQueue.put("" + bookId, bookId);
				++thumbnailDownloadCount;
				new StringBuilder("download book thumbnail from book_thumbnail_path ").append(thumbnailDownloadQueue.size()).append(" left.");
				GlobalVariables.logDownloadProgress();
				final int bookId2 = bookId;
				final File thumbnailDir = new File(AppConfig.getThumbnailDir());
				final String pathPrefix = urlStr;
				final String thumbnailFile = AppConfig.getThumbnailDir() + bookId + ".jpgmeb";
				final MyBookActivity activity = this;
				new AsyncTask()
				{

					@Override
					protected Object doInBackground(Object[] params)
					{
						if (!thumbnailDir.isDirectory())
						{
							Boolean hasDirCreated = thumbnailDir.mkdirs();
							LogD("MyBookActivity", "hasDirCreated = "+hasDirCreated);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Object result)
					{
						boolean thumbnailExists = (new File(thumbnailFile)).exists();
						if (!thumbnailExists)
						{
							String thumbnailUrl = pathPrefix + Book2.getScreenSize(activity) + ".gif";
							activity.downloadThumbnail(bookId2, thumbnailUrl);
						}
					}

				}.execute();
				break;
			}
		}
	}

	public final void finishDownload(int bookId)
	{
		downloading = false;
		if (selectedIds == null)
		{
			selectedIds = new ArrayList<Integer>();
		}

		int len = selectedIds.size();
		for (int i = 0; i < len; i++)
		{
			if (selectedIds.get(i) == bookId)
			{
				if (activeBookId == bookId)
				{
					removeSelected(bookId);
					if (selectedIds.size() > 0)
					{
						refreshBookAt(selectedIds.get(0));
					}
				}
				else
				{
					removeSelected(bookId);
				}
				break;
			}
		}
		currentDownloadTask = null;

		notifyBookAdapters();
		
		if (wakeLock != null && wakeLockHeld)
		{
			LogD("MyBookActivity", "wakeLock release");
			wakeLockHeld = false;
			wakeLock.release();
		}
	}

	public final boolean isSelected(int bookId)
	{
		if (selectedIds == null)
		{
			return false;
		}
		if (selectedIds.contains(bookId))
		{
			return true;
		}
		return false;
	}

	public final void exitEditMode()
	{
		drawBooks(false);
	}

	public final void removeSelected(int bookId)
	{
		if (selectedIds == null)
		{
			selectedIds = new ArrayList<Integer>();
		}
		int len = selectedIds.size();
		int entry = -99;
		for (int j = 0; j < len; ++j)
		{
			if (selectedIds.get(j) == bookId)
			{
				entry = j;
			}
		}
		if (entry != -99)
		{
			selectedIds.remove(entry);
		}
		if (activeBookId == bookId)
		{
			activeBookId = -99;
			bookFolderUrl = "";
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent output)
	{
		GlobalVariables.logTrace();
		if (facebookHelper != null)
		{
			FacebookManager.handleOnActivityResultByDefault(MyBookActivity.this, facebookHelper, requestCode, resultCode, output);
		}
		if (resultCode == RESULT_OK)
		{
			if (output != null)
			{
				String message = output.getStringExtra("message");
				new StringBuilder("MyBookActivity onActivityResult message: ").append(message);
				GlobalVariables.logResultMessage();
				if ("MYBOOKInvalidToken".equals(message))
				{
					finishLogout();
				}
			}
		}
		else
		{
			dismissLoadingDialog();
		}
		if (output != null)
		{
			String message = output.getStringExtra("message");
			new StringBuilder("MyBookActivity ---- message: ").append(message);
			GlobalVariables.logTrace();
			
			if ("checkIsMyBooksValidAsync".equals(message))
			{
				checkMyBooksValid();
			}
		}
		else
		{
			GlobalVariables.logTrace();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean flagOn = AppConfig.isFlagOn;
		Book2 curBook = GlobalVariables.bookMap.get(actionBookId);
		String bookPin = curBook.pin;
		if (item.getItemId() == 1)
		{
			if (AppConfig.storeFeatures.contains("library") && isExpired(bookPin))
			{
				borrowBook(actionBookId);
			}
			else
			{
				redownloadBook(0);
			}
		}
		else
		{
			if (item.getItemId() == 2)
			{
				if (archiveMode)
				{
					moveBookToMyShelf();
				}
				else
				{
					moveBookToArchive();
				}
				refreshThemeVersion();
			}
			else
			{
				if (item.getItemId() == 3)
				{
					if (AppConfig.storeFeatures.contains("library"))
					{
						if (isExpired(bookPin))
						{
							confirmDeleteBook();
						}
						else
						{
							if (curBook.isPinEmpty())
							{
								confirmDelete(false);
							}
							else
							{
								returnBook(actionBookId);
							}
						}
					}
					else
					{
						confirmDelete(false);
					}
				}
				else
				{
					if (item.getItemId() == 4)
					{
						getBookDetail(actionBookId);
					}
					else
					{
						if (item.getItemId() == 5)
						{
							searchByAuthor(selectedBook.getAuthor());
						}
					}
				}
			}
		}
		return true;
	}
	public static TextView shelfTitleText;
	private ImageButton filterButton;
	public Dialog sortDialog;
	private SpinnerAdapter filterAdapter;
	public HashMap<Integer, Integer> idToPosition;
	public HashMap<Integer, Integer> positionToId;
	public int itemCount;
	private float baseDensity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		AnalyticsTracker.getInstance().setCustomDimension(AnalyticsTracker.TrackerType.APP_TRACKER,"My Shelf");
		
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(GlobalVariables.isTablet(this)){
			setContentView(R.layout.mybooklayouttablet);
		}else{
			setContentView(R.layout.mybooklayout);
		}
		final MyBookActivity activity = this;
		// The profile is loaded here because the users queries below read its user name.
		if(GlobalVariables.userProfile==null ){
			LogD("MyBookActivity","GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(activity);			
		}
		// A saved instance state wins over the launching intent, so archive mode survives activity
		// recreation. A missing extra means the normal shelf.
		if (savedInstanceState!= null && savedInstanceState.containsKey("isInArchive"))
		{
			archiveMode = savedInstanceState.getBoolean("isInArchive");
		}
		else
		{
			Intent intent = getIntent();
			archiveMode = intent.getBooleanExtra("isInArchive", false);
		}
		float widthScaleFactor = 1;
		if(GlobalVariables.isTablet(this)){
			widthScaleFactor = 0.8f;
		}
		baseDensity = GlobalVariables.dpToPx(1f,this);
		// Combines the tablet width factor, the font width scale and the pixels per dp. For
		// example, a tablet where dpToPx returns 2 and the width scale is 1 gets 0.8 * 1 * 2 =
		// 1.6, so a size of 30 becomes 48 px.
		density = widthScaleFactor * (FontUtil.getWidthScale(1f,this) * baseDensity);
		buttonTextScale = FontUtil.getSmallDensityScale(1,this)*density;
		// Both text scales already include density, so text shrinks by the same 0.8 factor on
		// tablets.
		textScale = FontUtil.getDensityScale(1,this)*density;
		new StringBuilder("Mybook ---- '").append(GlobalVariables.deviceUuid).append("'");
		GlobalVariables.logVerbose();
		typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
		preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		bookListView = (ListView)findViewById(R.id.bookListView);
		// Apps other than ONE use the shelf grid subclass. Both are kept in the same GridView
		// field.
		if(!"ONE".equals(AppConfig.appCode)){
			bookGrid = (BookShelfGridView)findViewById(R.id.bookGridView);
		}else{
			bookGrid = (GridView)findViewById(R.id.bookGridView);
		}
		
		// Column count is 5 on tablets and 4 on phones.
		if(GlobalVariables.isTablet(this)){
			bookGrid.setNumColumns(5);
		}else{
			bookGrid.setNumColumns(4);
		}
		emptyText = (TextView)findViewById(R.id.bookEmptyTextView);
		emptyText.setTextColor(Color.BLACK);
		if("ASK".equals(AppConfig.vendorCode))
		 emptyText.setTypeface(typeface);
		headerContainer =(RelativeLayout)findViewById(R.id.shelfBannerContainer);
		bannerBackground =(ImageView)findViewById(R.id.shelfBannerBackground);
		bannerImage =(ImageView)findViewById(R.id.shelfBannerImage);
		shelfOverlay =(ImageView)findViewById(R.id.shelf_overlay_container);
		
		searchContainer = (LinearLayout)findViewById(R.id.searchContainer);
		
		sortButtonContainer = (LinearLayout)findViewById(R.id.showSortContainer);
		otherButtonContainer = (LinearLayout)findViewById(R.id.otherButtonContainer);
		new StringBuilder("Check one feature ").append(AppConfig.isOneLegacy);
		GlobalVariables.logDebug();
		if ("one".equals("nwe") && AppConfig.isOneLegacy)
		{
			
			scoreLayout = (RelativeLayout) findViewById(R.id.theoneScoreLayout);
			scoreToggle = (ImageView) findViewById(R.id.toggleOneScore);
			scoreContainer = (RelativeLayout) findViewById(R.id.showTheOneScore);
			
			scoreToggle.setVisibility(View.VISIBLE);
			scoreContainer.setVisibility(View.GONE);
			
			if(!GlobalVariables.isMebUser){
				scoreLayout.setVisibility(View.VISIBLE);
			}		
			scoreToggle.getLayoutParams().width = (int)(30* density );
			scoreToggle.getLayoutParams().height = (int)(60 * density);
			scoreContainer.getLayoutParams().width =  (int)(120 * density );
			scoreContainer.getLayoutParams().height =  (int)(60 *  density);
			
			scoreLabel = (TextView) findViewById(R.id.theonescoreLabel);
			scoreLabel.setTextSize(32* textScale);
			scoreLabel.setTextColor(getResources().getColor(R.color.app_theme_main_color));
			scoreLabel.setPadding(0, 0,  (int)(10*  density), 0);
			
			if("ASK".equals(AppConfig.vendorCode))
				scoreLabel.setTypeface(typeface);
			
			scoreProgressBar = (ProgressBar) findViewById(R.id.theoneProgressbar);
			scoreLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isScoreShown){
						scoreContainer.setVisibility(View.GONE);
						scoreLabel.setVisibility(View.GONE);
						scoreProgressBar.setVisibility(View.GONE);	
						isScoreShown = false;
						scoreLayout.requestLayout();
					}else{
						if(GlobalVariables.userProfile==null)
							GlobalVariables.loadUserProfile(activity);
						if(GlobalVariables.userProfile.url==null||"null".equalsIgnoreCase( GlobalVariables.userProfile.url)||"".equalsIgnoreCase( GlobalVariables.userProfile.url)){
							showRequestTheOneLoginDialog(activity);
						}else{
							scoreContainer.setVisibility(View.VISIBLE);
							scoreLabel.setVisibility(View.VISIBLE);
							isScoreShown = true;
							scoreLayout.requestLayout();
							userGetCustomerInfoT1C();	
						}
					}
				}
			});
		}
		// Fixed sizes are multiplied by density. With density 1.6, the banner background is 1280 px
		// wide.
		bannerBackground.getLayoutParams().width =  (int)(800* density );
		shelfTitleText = (TextView)findViewById(R.id.myshelfTextLabel);	
		shelfOverlay.getLayoutParams().width =  (int)(512 * density );
		shelfOverlay.getLayoutParams().height =  (int)(90 * density );
		searchField = (EditText)findViewById(R.id.searchMyBookEditText);
		searchField.setTypeface(typeface);
		searchField.getLayoutParams().height = (int)(26 * density);
		searchField.setTextSize(26 * textScale);
		searchBar = (LinearLayout)findViewById(R.id.searchMyBookLayout);
		
		searchField.setFocusable(true);
		
		// clearSearchButton exists only for NIP. Everywhere else it is null, so callers check for
		// null before using it.
		if("NIP".equals(AppConfig.vendorCode))
			clearSearchButton = (ImageView)findViewById(R.id.clearSearchTextButton);
		else
			clearSearchButton = null;
		
		topBar = (LinearLayout)findViewById(R.id.headerMenuBar);
		topBar.setVisibility(View.VISIBLE);
		editMenuBar = (LinearLayout)findViewById(R.id.editMenuBar);
		editMenuBar.setVisibility(View.GONE);
		sortLayout = (RelativeLayout)findViewById(R.id.sortLayout);
		sortSpinner = (Spinner)findViewById(R.id.sortSpinner);
		
		themeButton = (ImageButton)findViewById(R.id.chooseThemeButton);
		themeButton.setVisibility(View.GONE);
		filterButton = (ImageButton)findViewById(R.id.showFilterButton);
		
		collectionTitleView = (TextView)findViewById(R.id.filterBookLabel);
		sortButton = (ImageButton)findViewById(R.id.showSortButton);
		findViewById(R.id.divider);
		findViewById(R.id.sortTextView);
		filterLayout = (RelativeLayout)findViewById(R.id.filterLayout);
		filterSpinner = (Spinner)findViewById(R.id.filterSpinner);
		
		toggleSortLayout = (RelativeLayout)findViewById(R.id.toggleSortLayout);
		filterTextView = (TextView)findViewById(R.id.filterTextView);
		sortGroup = (RadioGroup)findViewById(R.id.toggleGroupSort);
		// A null listener leaves the radio group without a checked-change callback.
		sortGroup.setOnCheckedChangeListener(sortCheckListener);
		recentToggle = (ToggleButton)findViewById(R.id.buttonRecent);
		titleToggle = (ToggleButton)findViewById(R.id.buttonTitle);
		authorToggle = (ToggleButton)findViewById(R.id.buttonAuthor);
		
		if(GlobalVariables.userProfile==null )
			GlobalVariables.loadUserProfile(activity);
		SQLiteDatabase readerDb = GlobalVariables.dbHelper.getReadableDatabase();
	    Cursor cursor = readerDb.rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[] {GlobalVariables.userProfile.getUserName()});		    
	    if (cursor.moveToFirst()) {
	    	filterKeyword = cursor.getString(cursor.getColumnIndex("current_category"));	    	
	    	filterMode =-1;
	    }
	   
	    // A stored category of "all", "NULL", empty or no value means every book (mode 0). "book",
	    // "magazine" and "sample" map to modes 1, 2 and 3 and clear the keyword. Any other stored
	    // value stays in filterKeyword as a collection name with filterMode -1. With no users row,
	    // filterKeyword stays null and the mode becomes 0.
	    if("all".equals(filterKeyword)|| "NULL".equals(filterKeyword)|| "".equals(filterKeyword)||filterKeyword==null){
	    	filterMode = 0;
	    	filterKeyword = null;
	    }else if ("book".equals(filterKeyword)){
	    	filterMode= 1;
	    	filterKeyword = null;
	    }else if ("magazine".equals(filterKeyword)){
	    	filterMode= 2;
	    	filterKeyword = null;
	    }else if ("sample".equals(filterKeyword)){
	    	filterMode= 3;
	    	filterKeyword = null;
	    }
	    new StringBuilder("filterCategoryStr loaded from database = ").append(filterKeyword).append(" filterMode = ").append(filterMode);
	    GlobalVariables.logInfo();
	    
	    cursor.close();

		// hint that points the user to the market
		if("ASK".equals(AppConfig.vendorCode) && !AppConfig.isEinkReader && !"ONE".equals(AppConfig.appCode))
		{
			// The market hint exists only for ASK vendor builds that are neither e-ink nor the ONE
			// app.
			marketHintLayout = (RelativeLayout)findViewById(R.id.gotoMarketHintlayout);
			marketHintText = (TextView)findViewById(R.id.gotoMarketHintTextView);
			marketHintCloseButton = (ImageView)findViewById(R.id.gotoMarketcloseBtn);
			marketHintLayout.getLayoutParams().width = (int)(250*density);
			marketHintLayout.getLayoutParams().height = (int)(110*density);

			marketHintLayout.setPadding((int) (10*density), (int) (25*density), (int) (10*density), 5);
			//Set alignment of TextView for close button.
			((RelativeLayout.LayoutParams)marketHintText.getLayoutParams()).setMargins(0, 0, 0, (int)(18*density));
			marketHintText.setTypeface(typeface);

			if (GlobalVariables.isTablet(this)) {
				marketHintText.setTextSize(20*textScale);
			}
			else {
				marketHintText.setTextSize(22*textScale);
			}	
		
			marketHintCloseButton.getLayoutParams().width = (int)(25*density);
			marketHintCloseButton.getLayoutParams().height = (int)(25*density);
			marketHintCloseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					marketHintLayout.setVisibility(View.GONE);
				}
			});
			
			// Without a profile the hint is always shown. Otherwise the stored flag is keyed by
			// user name, so each user is tracked separately.
			boolean isShowAgain = (GlobalVariables.userProfile == null) ? true : 
				!ActivityCompat21.a.e("3.21_isshowmarkethinttext" + GlobalVariables.userProfile.getUserName());
			
			if (isShowAgain) {
				marketHintLayout.setVisibility(View.VISIBLE);
				ActivityCompat21.a.e();
			} 
		}	    
		    	    
	    bookKeys = new ArrayList<String>();
	    //Set default
	    if("NIP".equals(AppConfig.vendorCode))
	    {
	    	sortLayout.setVisibility(View.GONE);
	    	filterLayout.setVisibility(View.VISIBLE);
	    	toggleSortLayout.setVisibility(View.GONE);
	    }
	    else
	    {
	    	sortLayout.setVisibility(View.GONE);
			filterLayout.setVisibility(View.GONE);
			toggleSortLayout.setVisibility(View.GONE);
	    }
	    
	    
	    if(AppConfig.hasSearchBrand)
		{
			// The theme button is hidden above and shown only when the search brand is enabled.
			themeButton.setVisibility(View.VISIBLE);
		}
	    if(!"one".equals("nwe"))
	    	sortButton.setVisibility(View.VISIBLE);
	    	
		listModeButton = ((ImageButton)findViewById(R.id.isShowAsListButton));
		
		new StringBuilder(" before ").append(isListMode);
		GlobalVariables.logVerbose();
		// isListMode must come from the profile before the list/grid branch below uses it.
		isListMode = GlobalVariables.userProfile.showPrice;

		if ("one".equals("nwe")) {
			shelfTitleText.setText(GlobalVariables.userProfile.getDisplayName()+"'s Shelf");
			shelfTitleText.setTextSize(textScale * 28);
			shelfTitleText.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
			shelfTitleText.setTypeface(typeface);
			if(!GlobalVariables.isTablet(this)){
				searchBar.setWeightSum(1.33f);
				((LinearLayout.LayoutParams)sortButtonContainer.getLayoutParams()).weight = 0.4f;
				((LinearLayout.LayoutParams)searchContainer.getLayoutParams()).weight = 0.465f ;
				((LinearLayout.LayoutParams)otherButtonContainer.getLayoutParams()).weight = 0.465f;
			}else{
				searchBar.setWeightSum(1f);
				((LinearLayout.LayoutParams)sortButtonContainer.getLayoutParams()).weight = 0.45f;
				((LinearLayout.LayoutParams)searchContainer.getLayoutParams()).weight = 0.35f ;
				((LinearLayout.LayoutParams)otherButtonContainer.getLayoutParams()).weight = 0.2f;
			}
		}
		
		if("ASK".equals(AppConfig.appCode)){
			
			collectionTitleView.setTextSize(20 * textScale);
	    	collectionTitleView.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
	    	collectionTitleView.setTypeface(typeface);
	    	collectionTitleView.setPadding((int)(density * 5), (int)(density * 5), (int)(density * 5), (int)(density * 5));
	    	((RelativeLayout.LayoutParams)collectionTitleView.getLayoutParams()).setMargins((int)(density * 5), (int)(density * 5), (int)(density * 5), (int)(density * 5));
	    	
			adjustPanelWeights();	    	
		}
		else if ("one".equals("nwe"))
		{
			collectionTitleView.setTextSize(20 * textScale);
			collectionTitleView.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
			collectionTitleView.setTypeface(typeface);
			collectionTitleView.setPadding((int)(density * 5), (int)(density * 5), (int)(density * 5), (int)(density * 5));
		}
		else if(!"NIP".equals(AppConfig.vendorCode) && !"ONE".equals(AppConfig.appCode))
		{
			//Adjust right panel weight
			((LinearLayout.LayoutParams)sortButtonContainer.getLayoutParams()).weight = 0.45f;
			((LinearLayout.LayoutParams)searchContainer.getLayoutParams()).weight = 0.35f ;
			((LinearLayout.LayoutParams)otherButtonContainer.getLayoutParams()).weight = 0.4f;
		}
	    
		new StringBuilder(" after ").append(isListMode);
		GlobalVariables.logVerbose();
		// Before API 11, a list with a non-transparent cache colour hint or scrolling cache can
		// flash a solid background while scrolling.
		if (Build.VERSION.SDK_INT < 11){
			bookListView.setCacheColorHint(0);
			bookListView.setScrollingCacheEnabled(false);
			bookGrid.setCacheColorHint(0);
			bookGrid.setScrollingCacheEnabled(false);
		}
		
		// Only the visible view gets the scroll listener and, for vendors other than ASK, the
		// context menu. Switching modes therefore has to re-register on the other view.
		if( isListMode  )
		{		
			bookListView.setBackgroundResource(R.drawable.list_selector_normal);
			bookListView .setOnScrollListener(this);
			if(!"ASK".equals(AppConfig.vendorCode))
			registerForContextMenu(bookListView);
			
			bookListView.setVisibility(View.VISIBLE);
			bookGrid.setVisibility(View.GONE);
			listModeButton.setBackgroundDrawable(getResources().getDrawable( R.drawable.iconviewasgrid_tmp));		
		} else {
		
			bookGrid.setBackgroundResource(R.drawable.list_selector_normal);
			bookGrid .setOnScrollListener(this);
			if(!"ASK".equals(AppConfig.vendorCode))
			registerForContextMenu(bookGrid);
			
			bookListView.setVisibility(View.GONE);
			bookGrid.setVisibility(View.VISIBLE);		
			listModeButton.setBackgroundDrawable(getResources().getDrawable( R.drawable.iconviewaslist_tmp));
		}
		
		if("ASK".equals(AppConfig.vendorCode) 
				||"CUB".equals(AppConfig.vendorCode)
				||"NIP".equals(AppConfig.vendorCode))
		{
			// The theme dialog is built before the listener that shows it.
			showThemeDialog();
			themeButton.setBackgroundResource(R.drawable.choosetheme_img);
			themeButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The null and isShowing checks stop a double tap from stacking a second copy
					// of the dialog.
					if(themeDialog != null && !themeDialog.isShowing()) {
						themeDialog.show();	
					}
				}
			});
		}
		if(AppConfig.enableBanner){
			filterButton.setBackgroundResource(R.drawable.ic_filter);
			filterButton.setOnClickListener( new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					if(filterDialog != null && !filterDialog.isShowing()) {
						filterDialog.show();							
					}
					
				}
			});
			filterButton.setVisibility(View.VISIBLE);
		}
		
		applyThemeColors();
		if(AppConfig.hasSearchBrand )
			initSearchBrand();	   		
	    // The sort dialog must exist before the sort button can show it. The listener still guards
	    // against null.
	    buildSortDialog();
		sortButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if(sortDialog != null && !sortDialog.isShowing()) {
					sortDialog.show();					
				}
				
			}
		});
		
		 selectAllButton = (Button)findViewById(R.id.editBottonSelectAll); 
		 selectAllButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v){ 
					// Delete and manage are enabled only if select-all actually selected
					// something. An empty shelf leaves both disabled.
					if(isListMode){
						listAdapter.selectAll();
						moveButton.setEnabled(listAdapter.getSelectedItems()!=null&&listAdapter.getSelectedItems().size()>0);
						manageButton.setEnabled(listAdapter.getSelectedItems()!=null&&listAdapter.getSelectedItems().size()>0);
					}else{
						gridAdapter.selectAll();
						moveButton.setEnabled(gridAdapter.getSelectedItems()!=null&&gridAdapter.getSelectedItems().size()>0);
						manageButton.setEnabled(gridAdapter.getSelectedItems()!=null&&gridAdapter.getSelectedItems().size()>0);
					}
				}
			});
		 deselectAllButton = (Button)findViewById(R.id.editBottonDeselectAll); 
		 deselectAllButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// After deselecting, nothing is selected, so both actions are disabled without
					// asking the adapter.
					if(isListMode){
						listAdapter.clearSelection();
					}else{
						gridAdapter.clearSelection();
					}
					moveButton.setEnabled(false);
					manageButton.setEnabled(false);
				}
			});
		 manageButton = (Button)findViewById(R.id.editBottonManage); 
		 moveButton = (Button)findViewById(R.id.editButtonMove); 
		 buildManageDialog();
		 manageButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					manageDialog.show();
				}				
			});
		 buildMoveDialog();
		 // Nothing happens with an empty or null selection, so the move dialog never opens with
		 // nothing to act on.
		 moveButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isListMode){
						if(listAdapter.getSelectedItems()==null || listAdapter.getSelectedItems().size()==0)
							return;
					}else{
						if(gridAdapter.getSelectedItems()==null || gridAdapter.getSelectedItems().size()==0)
							return;
					}
					if(moveDialog != null && !moveDialog.isShowing()) {
						moveDialog.show();
					}
				}
		 });
		 updateButtonLabels();
		manageButton.setTypeface(typeface);
		selectAllButton.setTypeface(typeface);
		deselectAllButton.setTypeface(typeface);
		moveButton.setTypeface(typeface);
		 
		 // The size is in dp and scaled by the small-text scale, which already includes density.
		 manageButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35 * buttonTextScale);
		 manageButton.getLayoutParams().height = (int)(density * 28);
		 manageButton.getLayoutParams().width = (int)(100 * density);
		 manageButton.setGravity(Gravity.CENTER);
		  
		 selectAllButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35 * buttonTextScale);
		 selectAllButton.getLayoutParams().height = (int)(density * 28);
		 selectAllButton.getLayoutParams().width = (int)(80 * density);
		 selectAllButton.setGravity(Gravity.CENTER);
		 
		 deselectAllButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35 * buttonTextScale);
		 deselectAllButton.getLayoutParams().height = (int)(density * 28);
		 deselectAllButton.getLayoutParams().width = (int)(100 * density);
		 deselectAllButton.setGravity(Gravity.CENTER);
		 
		 moveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35 * buttonTextScale);
		 moveButton.getLayoutParams().height = (int)(density * 28);
		 moveButton.getLayoutParams().width = (int)(60 * density);
		 moveButton.setGravity(Gravity.CENTER);
		 
		 if("ASK".equals(AppConfig.vendorCode) 
					||"BS7".equals(AppConfig.vendorCode)
					||"CUB".equals(AppConfig.vendorCode))
		 {
			 emptyText.setBackgroundResource(R.drawable.nobook_bg);
			 emptyText.setGravity(Gravity.CENTER);
			 emptyText.setPadding((int)(60*density), 0, (int)(60*density), 0);
			 emptyText.getLayoutParams().height = (int)(240*density);
			 emptyText.getLayoutParams().width = (int)(360*density);
			 emptyText.setTextSize(20* textScale);
		 }
		 else
			 emptyText.setTextSize(textScale * 28);
		 
		 emptyText.setTypeface(typeface);
		 
		 // Collections are reloaded each time the move dialog opens, so ones created since the
		 // last showing appear.
		 if(!AppConfig.isEinkReader && moveDialog != null)
		 {
			 moveDialog.setOnShowListener( new DialogInterface.OnShowListener() {
		
					@Override
					public void onShow(DialogInterface dialog) {
						GlobalVariables.logDebug();
						loadCollectionsFromDb();
					} 
				});
		 }
		//List or Grid view button
		listModeButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						// This flips the mode, then persists it to users.show_as_list as 1 or 0.
						// Bound parameters keep quotes in a user name from breaking the statement.
						GlobalVariables.userProfile.showPrice = !isListMode;						
						isListMode = GlobalVariables.userProfile.showPrice;
						
						int show_as_list = 0;
						if (isListMode)
							show_as_list = 1;		
						// Books are reloaded in the new mode before the view is switched by
						// updateBookView.
						reloadBookList(true);
						new StringBuilder("loaduserprofile setShowAsList show_as_list: '").append(show_as_list).append("'");
						GlobalVariables.logVerbose();
						new StringBuilder("UPDATE users SET show_as_list = ").append(show_as_list).append(" WHERE user_name = \"")
								.append(GlobalVariables.userProfile.getUserName()).append("\";");
						GlobalVariables.logVerbose();
						SQLiteDatabase writerDB = GlobalVariables.dbHelper.getWritableDatabase();
						writerDB.execSQL("UPDATE users SET show_as_list = ? WHERE user_name = ?;",
								new Object[] {show_as_list, GlobalVariables.userProfile.getUserName()});		 
						writerDB.close();
						
						updateBookView();
					}
		});
		
		// These collections must exist before drawBooks and the search watcher read them.
		bookList = new ArrayList<Book2>();
		 
		thumbnailDownloadQueue = new TreeMap<String, Integer>();
		selectedIds =new ArrayList<Integer>();
		GlobalVariables.logTrace();
		
		 if(!AppConfig.isEinkReader)
		 {
			 if(!archiveMode )
			 {
				// ABC users with studentStatus of zero or less get a verification notice instead
				// of the usual empty-shelf text.
				if("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.position<=0){
					emptyText.setText("\n      You will not able to get the books until student verification process completed.\n\n     Please verify your student status by clicking at \"Student Verification\" button at the upper left of screen.");
				}
				else{
					emptyText.setText(R.string.myshelf_empty);
				}
			 	
				if (bookList != null && !bookList.isEmpty())
					drawBooks(true);
				else
					drawBooks(true);
				
				final boolean isFlag=AppConfig.isFlagOn;
				
	    		if(GlobalVariables.userProfile==null )
	    			GlobalVariables.loadUserProfile(getApplicationContext());
	    		
	    		// The profile must be initialized before the book map is loaded from the database.
	    		if(!GlobalVariables.userProfile.hasTimeDiff){
	    			GlobalVariables.userProfile.loadTimeDiffFromDb();
	    		}
				loadBookMapFromDB();
				GlobalVariables.logMarker();
				// Books are reloaded with true when unverified book maps exist, otherwise with
				// false.
				if(hasUnverifiedBookmaps())			
				{
					GlobalVariables.logMarker();
					reloadBookList(true);	
				}
				else				
					reloadBookList(false);

			 }
				else
				{
					emptyText.setText(R.string.archive_empty);
					drawBooks(true);
				}
		  	}
		
		// The same studentStatus rule also decides which set of tabs the main tab activity shows.
		if("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.position<=0 )
			GlobalVariables.mainTabActivity.updateEditButton();
		else
			GlobalVariables.mainTabActivity.updateEditButton();
		
		// INVISIBLE rather than GONE keeps the space for the empty text and bottom bar, so the
		// layout does not jump when they are shown.
		emptyText.setVisibility(View.INVISIBLE);
		if(!"NIP".equals(AppConfig.vendorCode))
		{
			sortLayout.setVisibility(View.INVISIBLE);
		}
		
		toggleSortLayout.setVisibility(View.GONE);
		searchBar.setVisibility(View.INVISIBLE);
		
		//Sort
    	if("NIP".equals(AppConfig.vendorCode))
    	{   		
    		//InitFilterUI
    		if(GlobalVariables.isTablet(this))
    		{   			
    			String[] mStrings;
    			if(GlobalVariables.getEffectiveLanguageMode()==0)
    				mStrings = getResources().getStringArray(R.array.filter_menu_th);
    			else
    				mStrings = getResources().getStringArray(R.array.filter_menu);
    			filterAdapter = new SpinnerAdapter(this, mStrings);
    			filterAdapter.setDropDownViewResource(R.layout.spinner_list_itemtablet);
    		}
    		else
    		{
    			String[] mStrings;
    			if(GlobalVariables.getEffectiveLanguageMode()==0)
    				mStrings = getResources().getStringArray(R.array.filter_menu_th);
    			else
    				mStrings = getResources().getStringArray(R.array.filter_menu_th);
    			filterAdapter = new SpinnerAdapter(this, mStrings);
    		}
    		filterSpinner.setAdapter(filterAdapter);
    		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// The spinner position is used directly as filterMode. The order of the filter
					// menu entries must therefore match the mode numbers 0 to 3 that the users row
					// maps to.
					filterMode = position;		
					drawBooks(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
    			
    		});
    	}
    	else
    	{
    		// Stores with the "magazine" feature get the sort menu variant that includes
    		// magazines.
    		int m_array_id = R.array.sort_menu;
    		if(AppConfig.storeFeatures.contains("magazine"))
    			m_array_id = R.array.sort_menu_magazine;
    		if(GlobalVariables.isTablet(this)){
        		ArrayAdapter<CharSequence> mAdapter = ArrayAdapter.createFromResource(this, m_array_id, R.layout.spinner_itemtablet);
        		mAdapter.setDropDownViewResource(R.layout.spinner_list_itemtablet);
        		sortSpinner.setAdapter(mAdapter);
    		}else{
	    		ArrayAdapter<CharSequence> mAdapter = ArrayAdapter.createFromResource(this, m_array_id, R.layout.spinner_item);	
	    		// Before API 11 the platform's one-line drop-down item is used instead of the
	    		// custom one.
	    		if(Build.VERSION.SDK_INT >= 11) {
	    			mAdapter.setDropDownViewResource(R.layout.spinner_list_item);
	    		}
	    		else {
	    			mAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
	    		}
	    		sortSpinner.setAdapter(mAdapter);
    		}

        	
    		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					sortMode = position;	
				
					drawBooks(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
    			
    		});
    	}
    	
    	// The keyboard is hidden at start, and ALWAYS_HIDDEN keeps focus on the search field from
    	// raising it when the screen appears.
    	searchField.clearFocus();
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchField.getWindowToken(), 0 );
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    searchField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId,
	                KeyEvent event) {
	        	boolean handled = false;
	            // This handles the IME search action or a hardware Enter key. The event is null
	            // when the action comes from the IME. Only these return true, so other actions
	            // keep their default handling.
	            if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
	            		(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {	                	
	               // hide keyboard
	                getApplicationContext();
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	               
                	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                	GlobalVariables.logTrace();
                	
                	handled = true;
            	}	            
                return handled;
            }
	    });
        searchField.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void afterTextChanged(Editable s) {
	            // Text counts as a search only when it is non-empty and not the literal "null".
	            // Anything else restores the filtered shelf.
	            if (searchField.getText() != null  && !"".equals(searchField.getText().toString()) && !"null".equals(searchField.getText().toString())) {

					collectionTitleView.setVisibility(View.GONE);
					isSearching = true;

					isPackOpen = false;
					GlobalVariables.isDebugMode = false;

					if ("nip".equals("nwe")) {
						filterLayout.setVisibility(View.INVISIBLE);
						if(!archiveMode)
							if(GlobalVariables.getEffectiveLanguageMode()==0){
								GlobalVariables.mainTabActivity.shelfTitleLabel.setText("ชั้นหนังสือของ " + GlobalVariables.userProfile.getDisplayName());
							}else{
								GlobalVariables.mainTabActivity.shelfTitleLabel.setText(GlobalVariables.userProfile.getDisplayName()+ "'s Shelf");
							}

					}

					// While searching, results come from viewBooks rather than bookList, and the
					// collection and category filters are not applied.
					allBooks = searchBooks(searchField.getText().toString(), viewBooks);

					sortBooks(GlobalVariables.getViewMode());

					// Sorting runs before addRowMargins, so the sort does not reorder what
					// addRowMargins adds.
					allBooks = addRowMargins(allBooks);

					// The adapter gets its own copy, so later reassignments of allBooks do not
					// change the list already on screen.
					ArrayList<Book2> temBooks = new ArrayList<Book2>();

					temBooks.addAll(allBooks);
					if(isListMode){						
						// A new adapter is built on every text change and must be given the
						// current editMode and archiveMode. activeAdapter is static and always
						// points at whichever adapter is currently installed.
						listAdapter = new BookListAdapter(activity, temBooks);
						listAdapter.selectionMode = isEditMode;
						listAdapter.deleteMode = archiveMode;
						bookListView.setAdapter(listAdapter);
						final boolean flag=AppConfig.isFlagOn;
						activeAdapter = listAdapter;
					}else{
						gridAdapter = new BookGridAdapter(activity, temBooks);						
						gridAdapter.selectionMode = isEditMode;
						gridAdapter.trashMode = archiveMode;
						bookGrid.setAdapter(gridAdapter);
						final boolean flag=AppConfig.isFlagOn;
						activeAdapter = gridAdapter;
					}
					if(clearSearchButton!=null)
						clearSearchButton.setVisibility(View.VISIBLE);
	            }
	            else
	            {
					isSearching = false;
					if ("ASK".equals(AppConfig.appCode) && filterMode != 0) {
						collectionTitleView.setVisibility(View.VISIBLE);
					}
					if ("one".equals("nwe")) {
						collectionTitleView.setVisibility(View.VISIBLE);
					}
					if("nip".equals("nwe"))
					{
						filterLayout.setVisibility(View.VISIBLE);
						if(!archiveMode)
							if(GlobalVariables.getEffectiveLanguageMode()==0){
								if(currentCollectionId == 0)
									GlobalVariables.mainTabActivity.shelfTitleLabel.setText("ชั้นหนังสือของ " + GlobalVariables.userProfile.getDisplayName());
								else
									GlobalVariables.mainTabActivity.shelfTitleLabel.setText(GlobalVariables.defaultShelfName);
							}else{
								if(currentCollectionId == 0)
									GlobalVariables.mainTabActivity.shelfTitleLabel.setText( GlobalVariables.userProfile.getDisplayName()+ "'s Shelf");
								else
									GlobalVariables.mainTabActivity.shelfTitleLabel.setText(GlobalVariables.defaultShelfName);
							}
					}
					
	            	new StringBuilder("searchMyBookEditText (1) bookList size = ").append(allBooks.size());
	            	GlobalVariables.logDebug();
	            	// This rebuilds an empty list if bookList was dropped, so the filter calls
	            	// below never receive null.
	            	if(bookList == null){
	            		bookList = new ArrayList<Book2>();
	            		drawBooks(false);
	            	}
	            	new StringBuilder("searchMyBookEditText (2) bookList size = ").append(allBooks.size());
	            	GlobalVariables.logDebug();
	            	// A non-null filterKeyword means a named collection was chosen, and that takes
	            	// precedence over filterMode. This matches how the two are set from the users
	            	// row in onCreate.
	            	if(filterKeyword != null)
	            	{
	            		allBooks = filterByCollection(bookList);
	            	}
	            	else
	            	{
	            		allBooks = filterBooks(filterMode, bookList);
	            	}
	            	sortBooks(GlobalVariables.getViewMode());
	            	
	            	new StringBuilder("searchMyBookEditText (3) bookList size = ").append(allBooks.size());
	            	GlobalVariables.logDebug();
					allBooks = addRowMargins(allBooks);
					new StringBuilder("searchMyBookEditText (4) bookList size = ").append(allBooks.size());
					GlobalVariables.logDebug();
					ArrayList<Book2> temBooks = new ArrayList<Book2>();

					temBooks.addAll(allBooks);
					if(isListMode){						
						listAdapter = new BookListAdapter(activity, temBooks);
						listAdapter.selectionMode = isEditMode;
						listAdapter.deleteMode = archiveMode;
						bookListView.setAdapter(listAdapter);
						final boolean flag=AppConfig.isFlagOn;
						activeAdapter = listAdapter;
					}else{
						gridAdapter = new BookGridAdapter(activity, temBooks);						
						gridAdapter.selectionMode = isEditMode;
						gridAdapter.trashMode = archiveMode;
						bookGrid.setAdapter(gridAdapter);
						final boolean flag= AppConfig.isFlagOn;
						activeAdapter = gridAdapter;
					}
					
					if(clearSearchButton!=null)
						clearSearchButton.setVisibility(View.GONE);
	            }
	            notifyBookAdapters();
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
			}

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,
	                int count) {
	        }        
	    });
	    
	    readerDb = GlobalVariables.dbHelper.getReadableDatabase();
	    cursor = readerDb.rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[] {GlobalVariables.userProfile.getUserName()});
	    // This is the default when the users table has no row for this user name.
	    sortOrder = "Recent";

	    if (cursor.moveToFirst())
	    {
	    	sortOrder = cursor.getString(cursor.getColumnIndex("sort_book_by"));
	    }
	    
	    cursor.close();
	    // The readable database is closed here, after the second users query.
	    readerDb.close();
	    
	    // The stored sort name is matched by prefix and maps to view mode 0 to 4 (Recent, Title,
	    // Author, Publisher, Category). Any other value leaves the view mode and the sort button
	    // background unchanged.
	    if(sortOrder.startsWith("Recent"))
	    {
	    	GlobalVariables.setViewMode(0); 
	    	sortButton.setBackgroundResource(R.drawable.ic_sortby_recent);
	    }
	    else if (sortOrder.startsWith("Title"))
	    {
	    	GlobalVariables.setViewMode(1); 
	    	sortButton.setBackgroundResource(R.drawable.ic_sortby_title);
	    }
	    else if (sortOrder.startsWith("Author"))
	    {
	    	GlobalVariables.setViewMode(2); 
	    	sortButton.setBackgroundResource(R.drawable.ic_sortby_author);
	    }
	    else if (sortOrder.startsWith("Publisher"))
	    {
	    	GlobalVariables.setViewMode(3); 
	    	sortButton.setBackgroundResource(R.drawable.ic_sortby_publisher);
	    }
	    else if (sortOrder.startsWith("Category"))
	    {
	    	GlobalVariables.setViewMode(4);
	    	sortButton.setBackgroundResource(R.drawable.ic_sortby_category);
	    }
	    
	 // Facebook handle
		if(AppConfig.isAskBrand||AppConfig.hasDetailUrl){
			facebookHelper = new UiLifecycleHelper(this, FacebookManager.callback);								
			// UiLifecycleHelper has to see the same saved state as the activity so it can restore
			// a pending session.
			facebookHelper.onCreate(savedInstanceState);
		}
	    
		facebookMatchButton = (ImageButton)findViewById(R.id.fbMatchButton);
		if(AppConfig.isAskBrand){
			if(!GlobalVariables.isMebUser && !GlobalVariables.userProfile.purchased ){
				facebookMatchButton.setVisibility(View.VISIBLE);		
				// On ONE phones, the visible link button takes room from the search and button
				// panels.
				if ("ONE".equals(AppConfig.appCode) && !GlobalVariables.isTablet(this) ) {
					((LinearLayout.LayoutParams)searchContainer.getLayoutParams()).weight = 0.45f ;
					((LinearLayout.LayoutParams)otherButtonContainer.getLayoutParams()).weight = 0.45f;
				}
				facebookMatchButton.setOnClickListener(new View.OnClickListener(){
	
					@Override
					    public void onClick(final View arg0) {
						// The link state is checked again on click, because linking may have
						// finished since the button was shown.
						if(!GlobalVariables.userProfile.purchased){
							showLoadingDialog("Facebook Linking","Linking MEB account with Facebook...Please wait.",true,false);
							FacebookManager.matchWithFacebookAccount(activity, facebookHelper);
						}else{
							showAlertDialog("Facebook Info.","Your account have been successfully linked with Facebook. Now, you can login using Facebook Login feature");
						}
					
					}
				});
			}else{
				facebookMatchButton.setVisibility(View.GONE);		
			}
		}else{
			facebookMatchButton.setVisibility(View.GONE);
		}
		
		lineLinkButton = (ImageButton) findViewById(R.id.lineMatchButton);
		lineLinkButton.setVisibility(View.GONE);
		
		// if one user don't have the one account show request login dialog.
		if (!GlobalVariables.isMebUser && "one".equals("nwe") && !ActivityCompat21.a.f()) {
			
			new StringBuilder("check request : ").append(GlobalVariables.userProfile.hasUrl()).append(" : ")
					.append(GlobalVariables.userProfile.url);
			GlobalVariables.logDebug();
			if(!GlobalVariables.userProfile.hasUrl()){
				showRequestTheOneLoginDialog(this, true);
			}
			ActivityCompat21.a.g();
		}

		// This prompt appears on every creation on Onyx devices, for the ASK and ONE apps, when
		// the build is not an e-ink reader. Both buttons only dismiss it.
		if (("ASK".equals(AppConfig.appCode) || "ONE".equals(AppConfig.appCode)) && Build.MANUFACTURER.equals("Onyx") && !AppConfig.isEinkReader )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("No, Thanks", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.setNegativeButton("Download", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			View title = getLayoutInflater().inflate(R.layout.title_custom_eink, null);
			builder.setCustomTitle(title);
			builder.setMessage(ActivityCompat21.a.b(R.string.dialog_downloadmebeink_text));
			builder.show();
		}
    }
	protected int scrollTarget;	
	protected SortedMap<String, Integer> indexByName;

    /* Context menu 
     * 0 = Cancel
     * 1 = Re-download / Continue borrowing
     * 2 = Move to Archive / Add to My Shelf
     * 3 = Delete, return or move this book to cloud
     * 4 = Buy this book
     * 5 = More from the author
     * */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	// The item id picks the action and the order argument picks the position. In the library
    	// branch Cancel is given order 4 so it always sorts last; elsewhere the running counter k
    	// keeps the insertion order.
    	super.onCreateContextMenu(menu, v, menuInfo);
    	int position = 0;
    	Book2 book;
    	// In edit mode no items are added, so the menu holds only what the superclass added.
    	if (! isEditMode)
    	{
        	// This cast needs the menu to be registered on the grid or the list, both
        	// AdapterViews.
        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;        	
	    	if (isListMode)
	    	{
	    		// Ignore positions beyond the item count
	    		if (info.position >= bookListView.getCount())
					return;
	    		position = info.position;
	    		book = (Book2)bookListView.getItemAtPosition(position);
	    	}
	    	else
	    	{
	    		// Ignore positions beyond the item count
	    		if (info.position >= bookGrid.getCount())
					return;
	    		position = info.position;
	    		book = (Book2)bookGrid.getItemAtPosition(position);
	    	}
	    	// actionBookId stores the book id, not the list position. Later actions look the book
	    	// up by this id in GlobalVariables.bookMap.
	    	menu.setHeaderTitle(book.getTitle()); 
	    	actionBookId = book.bookId;
	    	selectedBook = book;
	        boolean flagOn = AppConfig.isFlagOn;
	        // The selected id must have an entry in bookMap. A missing entry leaves mapBook null
	        // and the next line throws.
	        Book2 mapBook = GlobalVariables.bookMap.get(actionBookId);
	        String productCode = mapBook.pin;
	    	if (AppConfig.storeFeatures.contains("library"))
	    	{
	    		if (archiveMode)
	    		{	
	    			menu.add(0, 2, 2, "Add this book to My Shelf");
	    			// All three labels share id 3, so the handler gets the same id whichever label
	    			// is shown. Expired product codes get a plain delete, an empty pin gets
	    			// account deletion, and any other book gets a return.
	    			if (isExpired(productCode))
	    				menu.add(0, 3, 3, "Delete this book");
	    			else
	    			if (mapBook.isPinEmpty())
	    				menu.add(0, 3, 3, "Delete this book from account");
	    			else
	    				menu.add(0, 3, 3, "Return this book");
	    			menu.add(0, 0, 4, "Cancel");
	    		}
	    		else
	    		{
	    			// Id 1 means "Continue borrowing" for an expired product code and
	    			// "Re-download" otherwise.
	    			if (isExpired(productCode))
	    				menu.add(0, 1, 1, "Continue borrowing this book");
	    			else   
	    				menu.add(0, 1, 1, "Re-download");
	    			menu.add(0, 2, 2, "Move this book to archive");
	    			if (isExpired(productCode))
	    				menu.add(0, 3, 3, "Delete this book");
	    			else if (mapBook.isPinEmpty())
	    				menu.add(0, 3, 3, "Delete this book from account");
	    			else
	    				menu.add(0, 3, 3, "Return this book");
	    			menu.add(0, 0, 4, "Cancel");
	    		}
	    	}
	    	else
	    	{
	    		if (archiveMode) {
	    			int k=0;
	    			menu.add(0, 2, k++, "Add this book to My Shelf");
	    			menu.add(0, 3, k++, "Delete this book from account");    			
	    			menu.add(0, 0, k++, "Cancel");
	    		}
	    		else {
	    			int k=0;	    			
	    			// "Buy" is offered only for books with opened set. Its order of 0 puts it
	    			// first.
	    			if(book.opened){
	    				menu.add(0, 4, k++, "Buy this book");
	    			}
	    			if(!AppConfig.hasMultiCatBuffet)
					{
						menu.add(0, 1, k++, "Re-download");
					}else
					{
						// With the multi-category buffet, re-download is hidden for expired
						// product codes and for books whose description is "promotion".
						if(!( isExpired(productCode) || "promotion".equals(book.description) ))
			    			menu.add(0, 1, k++, "Re-download");
					}	    			
	    			menu.add(0, 5, k++, "More from " + book.getAuthor());
	    			if (AppConfig.isAskOrOneBrand )
					{				
						// Id 3 means account deletion for opened books and "Move to Cloud" for the
						// rest.
						if( book.opened )
	    					menu.add(0, 3, k++, "Delete this book from account"); 
						else
   							menu.add(0, 3, k++, "Move to Cloud");	    					
					}
	    			else
	    			{
	    				menu.add(0, 2, k++, "Move this book to archive");
	    				menu.add(0, 3, k++, "Delete this book from account");	    				
					}
	    			menu.add(0, 0, k++, "Cancel");
	    					        			
	    		}
	    	}
    	}
    }
    

    /** Options menu 
     * 1 = Sign Out 
     * 2 = Sync My Shelf
     * */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		// Sync is added second, but its order of 0 lists it above Sign Out.
		menu.add(0, 1, 1, "Sign Out").setIcon(R.drawable.ic_menu_exit);
		menu.add(0, 2, 0, "Sync My Shelf").setIcon(android.R.drawable.ic_menu_rotate);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		switch (item.getItemId())
		{
			case 1:
				LogD("MyBookActivity", "Sign out menu selected");
				logout();
				break;
			case 2:
				LogD("MyBookActivity", "Sync My Shelf selected");
				syncMyBooks(true);
				break;
		}
		// True is returned for every item, including unhandled ids, so the selection is always
		// consumed.
		return true;
	}

	@Override
	public void onPause()
	{
		GlobalVariables.stubHookI();	
		this.isPaused = true;
		// The soft keyboard is hidden only while the search field is visible.
		if (searchField.getVisibility() == View.VISIBLE)
		{
			this.getApplicationContext();
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		}
		
		boolean flagOn = AppConfig.isFlagOn;
		this.updateTimeStamp((byte[]) null);
		super.onPause();
		if (this.facebookHelper != null)
			this.facebookHelper.onPause();
	}
	
	@Override
	public void onResume()
	{	
		this.isPaused = false;
		new StringBuilder().append(getClass().getName()).append(" ---- onResume syncingBook ").append(isSyncing);
		GlobalVariables.stubHookO();	
		updateButtonLabels();
		updateCollectionTitle();
		// The filter dialog is rebuilt on every resume. It takes the parent activity as its
		// context because this activity runs inside the tab host's LocalActivityManager.
		filterDialog = new Dialog(this.getParent());
		filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater layoutinflater = (LayoutInflater) this.getSystemService(
	        Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout dialogLayout = (LinearLayout) layoutinflater.inflate(R.layout.listviewdialoglayout,null, false);
		
		TextView tvDialogTitle = (TextView) dialogLayout.findViewById(R.id.listviewDialogTextView);
		final LinearLayout blankLayout = (LinearLayout) dialogLayout.findViewById(R.id.blanklayout);
		final ListView veewOne = (ListView) dialogLayout.findViewById(R.id.listviewDialogListView);

		dialogLayout.setBackgroundColor(Color.parseColor("#e5e5e5"));
		tvDialogTitle.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
		
		LayoutParams parms = (LayoutParams)blankLayout.getLayoutParams();
		// The side margins are 15% of getMinScreenDp, so 360 gives 54 on each side. The vertical
		// margin is 10 × density, which is 30 at density 3.
		int left = (int) (GlobalVariables.getMinScreenDp(this) * 0.15);
		int top = (int)(10 * density);
		int right = (int) (GlobalVariables.getMinScreenDp(this) * 0.15);
		int bottom = top;
		parms.setMargins(left, top, right, bottom);
		blankLayout.setVisibility(View.VISIBLE);
		
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		final TextView tv = new TextView(this);
		tv.setLayoutParams(params);
		tvDialogTitle.setTextSize(30 * textScale);
		LayoutParams parms1 = (LayoutParams) tvDialogTitle.getLayoutParams();
		// The title height is 40 × density, for example 80 px at density 2.
		parms1.height = (int) (40 * density);
		tvDialogTitle.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
		LayoutParams parms2 = (LayoutParams) tvDialogTitle.getLayoutParams();
		// The title gets zero margins so it spans the dialog edge to edge.
		left = 0;
		right = 0;
		top = 0;
		bottom = 0;
		parms2.setMargins(left, top, right, bottom);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER);
		tv.setPadding((int) (10*density), 5, 5, 5);
			
		final ListView otherView = new ListView(this);
		LayoutParams paramsListView = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		otherView.setLayoutParams(paramsListView);
		
		// The category header and list are appended below the book-type list that comes from the
		// layout.
		dialogLayout.addView(tv);
		dialogLayout.addView(otherView);		
		
		
		tvDialogTitle.setTypeface(typeface);
		tvDialogTitle.setTextColor(Color.WHITE);
		tv.setTypeface(typeface);
		tv.setTypeface(typeface);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(30 * textScale);
		LayoutParams parms3 = (LayoutParams) tv.getLayoutParams();
		parms3.height = (int) (40 * density);		
		// bookKeys is sorted in place on each resume and must be non-null here.
		Collections.sort(bookKeys);		
		// Language mode 0 shows the Thai labels; any other value shows English.
		if(GlobalVariables.getEffectiveLanguageMode() == 0)
		{
			tvDialogTitle.setText("การแสดงหนังสือ");
			tv.setText("หมวดหมู่");
		}else
		{
			tvDialogTitle.setText("Displayed Book");
			tv.setText("CATEGORIES");
		}

		// The four choices map in order to filter indexes 0 to 3, which is the position passed to
		// setFilterIndex.
		final String[] filterBook = {	ActivityCompat21.a.b(R.string.dialog_filterbook_text_show_all), 
										ActivityCompat21.a.b(R.string.dialog_filterbook_text_book), 
										ActivityCompat21.a.b(R.string.dialog_filterbook_text_magazine),
										ActivityCompat21.a.b(R.string.dialog_filterbook_text_sample)};
		
		final ChoiceAdapter adapter2 = new ChoiceAdapter(this, filterBook);		
		veewOne.setAdapter(adapter2);		
		veewOne.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,long id) {
				// The tapped row's position becomes the filter index. The books are redrawn before
				// the dialog closes.
				filterMode = pos; shelfFilter = pos; filterKeyword = null;
				drawBooks(false);
				filterDialog.dismiss();
			}
			
		});
		
		final CategoryAdapter adapter1 = new CategoryAdapter(this);
		otherView.setAdapter(adapter1);
		otherView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,long id) {
				// The previous pane filter is cleared before the new index is set, so only the
				// tapped category applies.
				filterMode = -1;
				filterKeyword = bookKeys.get(pos);
				drawBooks(false);
				filterDialog.dismiss();
			}
			
		});
			
		filterDialog.setContentView(dialogLayout);
		
		// The vendor code selects the tab widget background.
		if( "ASK".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) )
		{
			GlobalVariables.mainTabActivity.tabHost.getTabWidget().setBackgroundColor(Color.WHITE);
			if("one".equals("nwe"))
				GlobalVariables.mainTabActivity.tabHost.getTabWidget().setBackgroundColor(Color.BLACK);
		}else if( "NIP".equals(AppConfig.vendorCode) )
		{
			GlobalVariables.mainTabActivity.tabHost.getTabWidget().setBackgroundColor(Color.WHITE);
		}
		
		if("one".equals("nwe"))
			ownerShelfTitle.setText( GlobalVariables.userProfile.getDisplayName() + "'s Shelf" );
		
		if (searchField != null)
		{
			searchField.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
			// Keep the soft keyboard hidden
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		if (listModeButton != null)
			listModeButton.requestFocus();
		
		// The profile and the book map are loaded only when they are absent or empty.
		if (GlobalVariables.userProfile == null)
			GlobalVariables.loadUserProfile(this);
		if (GlobalVariables.bookMap == null || GlobalVariables.bookMap.isEmpty())
			loadBookMapFromDB();
		
		
		// E-ink readers keep their current mode instead of the profile's list mode.
		if (GlobalVariables.userProfile != null && ! AppConfig.isEinkReader)
			isListMode = GlobalVariables.userProfile.showPrice;
		if (bookListView != null && bookGrid != null)
		{	
			// allBooks is copied from bookList only when the search text is empty, so a
			// search-filtered list never replaces the full list.
			if (bookList != null && searchField != null && "".equals(searchField.getText().toString()))
				allBooks = new ArrayList<Book2>(bookList);

			if (allBooks != null)
				updateBookView();
		}
		if (AppConfig.isCubNipAsk && themeList != null)
			this.prepareThemes();

		this.buildMoveDialog();
		this.buildManageDialog();
		this.updateSortIcon();
		this.updateTimeStamp((byte[]) null);
		this.clearCaches();

		this.processDownloadQueue();
		
		this.setupFilterSpinner();
		// super.onResume runs after all view setup, and the Facebook helper is resumed after it.
		super.onResume();
		if (this.facebookHelper != null)
			this.facebookHelper.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// archiveMode is saved under the key "isInArchive".
		outState.putBoolean("isInArchive", archiveMode);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Each scroll records the first visible position and the number of visible items.
		firstVisiblePosition = firstVisibleItem;
		visiblePositionCount = visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AnalyticsTracker.getInstance().startSession(this);
	}
	
	@Override
    protected void onStop()
    {
        // The analytics session is stopped and the controller marked inactive before super.onStop.
        AnalyticsTracker.getInstance().stopSession(this);
        Controller.getInstance().state.setEnabled(false);
       	super.onStop();
	}

	/** Book sorting toggle button event */
	public void onToggleSort(View v)
	{
		// Tapping the already checked button re-checks it, so a sort button cannot be switched
		// off.
		if (sortGroup.getCheckedRadioButtonId() == v.getId())
			((ToggleButton)v).setChecked(true);
		else
		{
			sortGroup.check(v.getId());
			switch (v.getId())
			{
				case R.id.buttonRecent:
					// The value passed to setViewMode follows the button: Recent gives 0, Title
					// gives 1, Author gives 2.
					sortMode = 0;
					GlobalVariables.setViewMode(sortMode);
					setupFilterSpinner();
					drawBooks(false);
					break;
				case R.id.buttonTitle:
					sortMode = 1;
					GlobalVariables.setViewMode(sortMode);
					setupFilterSpinner();
					drawBooks(false);
					break;
				case R.id.buttonAuthor:
					sortMode = 2;
					GlobalVariables.setViewMode(sortMode);
					setupFilterSpinner();
					drawBooks(false);
					break;
				default:
					break;
			}
		}
	}


	/** Move the book to archive. */
	public final void moveBookToArchive()
	{
		LogD("MyBookActivity", "perform move book to archive");		
		
		if (GlobalVariables.userProfile == null)
			GlobalVariables.loadUserProfile(this);
		
		// The path is storageDir + user name + separator + actionBookId. For book 42 and user "u"
		// that is storageDir + "u/42".
		final File bookDirectory = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + actionBookId);
		
		// The directory is deleted in the background. The database and list updates then run in
		// onPostExecute on the UI thread, after the deletion has finished.
		new AsyncTask()
		{
			@Override
			protected void onPostExecute(Object result)
			{
				// Update the BookMap
				if (GlobalVariables.bookMap != null)
					if( GlobalVariables.bookMap.isEmpty() ){}
				
				SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String formatDateTime = format1.format(Calendar.getInstance().getTime());
				
				// Update LOCAL mybooks table
				new StringBuilder("Book id for move to archive : ").append(getActionBookId());
				GlobalVariables.stubHookI();	
				SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
				// A single book is updated when getActionBookId() is not -5 and there is no current
				// BookPack. Otherwise every book in the current pack is updated.
				if( getActionBookId() != -5  && getCurrentGroup() == null )
				{
					db.execSQL("UPDATE mybooks SET is_active = 0 , local_buy_date  = ? "+ 
							"WHERE user_name = ? AND book_id = " + getActionBookId() + ";",
							new Object[] { formatDateTime, GlobalVariables.userProfile.getUserName() });
					
					
				}
				else
				{
					// For pack ids 3 and 7 this builds "(3,7)"; an empty pack gives "()".
					String groupIds ="(";
					for(Book2 item : getCurrentGroup().books ) 
					{
						groupIds+=item.bookId+",";
					}
					
					if (groupIds.endsWith(",")) 
						groupIds = groupIds.substring(0, groupIds.length() - 1)+")";
					else 
						groupIds = groupIds+")";
					
					db.execSQL("UPDATE mybooks SET is_active = 0 , local_buy_date  = ? "+ 
							"WHERE user_name = ? AND book_id IN " + groupIds + ";",
							new Object[] { formatDateTime, GlobalVariables.userProfile.getUserName() });
				}
				
				// The database is closed before the in-memory books are updated.
				db.close();

				// Update the internal book reference
				if( getActionBookId() != -5  && getCurrentGroup() == null )
				{
					new StringBuilder("CheckUpdateLastOpenDate (2) moveBookToArchive ").append(GlobalVariables.bookMap.get(getActionBookId()).getTitle()).append(" : ").append(formatDateTime);
					GlobalVariables.stubHookL();
					if (GlobalVariables.bookMap.containsKey(getActionBookId()))
					{
						Book2 theBook = GlobalVariables.bookMap.get(getActionBookId());
						theBook.dirty = false;
						theBook.selected = false;
						theBook.setUpdatedDate(formatDateTime);
						// In the archive view the archived book is added to the list and its
						// thumbnail requested. In the shelf view it is removed.
						if (getArchiveMode())
						{
							if (! bookList.contains(theBook))
								addBook(theBook);
							requestMissingThumbnail(theBook, false);
						}
						else if (bookList.contains(theBook))
							bookList.remove(theBook);
						// With a pack open, the book also leaves openPackBooks.
						if( isPackOpen && openPackBooks != null )
						{
							if( openPackBooks.contains(theBook) )
								openPackBooks.remove(theBook);
						}
						// If needed, load the book from database manager
					} else
						loadBookFromDb(getActionBookId());
				}
				else
				{
					new StringBuilder("CheckUpdateLastOpenDate (1) moveBookToArchive ").append(getCurrentGroup().getTitle()).append(" : ").append(formatDateTime);
					GlobalVariables.stubHookL();
					BookPack pack = getCurrentGroup();
					for( Book2 theBook2 : pack.books ) 
					{
						if ( GlobalVariables.bookMap.containsKey(theBook2.bookId) )
						{
							Book2 theBook = GlobalVariables.bookMap.get(theBook2.bookId);
							theBook.dirty = false;
							theBook.selected = false;
							theBook.setUpdatedDate(formatDateTime);
						}
						else
							loadBookFromDb(theBook2.bookId);
					}

					// Outside archive mode the pack is removed from bookList as a single entry.
					// The current group is cleared afterwards.
					if (!getArchiveMode() && bookList.contains(pack))
						bookList.remove(pack);
					
					setCurrentGroup(null);
				}
				
				// drawBooks(true) is used only when a pack is open and openPackBooks is empty.
				if (isPackOpen && openPackBooks != null)
				{
					if (openPackBooks.size() == 0)
						drawBooks(true);
					else
						drawBooks(false);
				}
				else
					drawBooks(false);
							
								
				// The archive tab's activity, if it exists, is re-enabled after the move.
				MyBookActivity bookcase2 = (MyBookActivity) GlobalVariables.mainTabActivity.getLocalActivityManager().getActivity("archive");
				if(bookcase2!=null)
				   bookcase2.markShelfShown(true);
				
			}
			/** Execute in background to remove the book directory */
			@Override
			protected Object doInBackground(Object[] params)
			{
				if (bookDirectory.isDirectory())
				{
					// delete the directory
					boolean success = GlobalVariables.deleteDirectoryRecursive(bookDirectory);
					if (!success)
					{
						GlobalVariables.getMinScreenPixels(MyBookActivity.this);
					}
				}
				return null;
			}
		}.execute();	
	}
	
	/**
	 * Returns false for collection 0. Otherwise the collections are reloaded into a fresh list,
	 * and the method returns false when the static currentCollectionId equals any loaded id. The
	 * parameter is used only for the zero check.
	 */
	public final boolean isDeletableCollection(int currentCollection){
		collections = new ArrayList<CollectionItem>();
		if( currentCollection != 0 )
		{
			loadCollectionsFromDb();
			for( CollectionItem theCollection : collections )
			{
				new StringBuilder("delete? between collectionID = ").append(currentCollection).append(" AND collectionID = ").append(theCollection.collectionId);
				GlobalVariables.stubHookI();
			    if(currentCollectionId == theCollection.collectionId)
			    	return false;				
			}			
		}
		else
			return false;
		return true;
	}

	/** Move the book to My Shelf. */
	public final void moveBookToMyShelf()
	{
		LogD("MyBookActivity", "perform move book to my shelf");			
		// local_buy_date is written as "yyyy-MM-dd HH:mm:ss" in the default locale and time zone.
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formatDateTime = format1.format(Calendar.getInstance().getTime());
		// Load the local data base to the book map (in case it has not been done)
		if (GlobalVariables.bookMap == null || GlobalVariables.bookMap.isEmpty())
			loadBookMapFromDB();
		// Load the user profile
		if (GlobalVariables.userProfile == null)
			GlobalVariables.loadUserProfile(this);
		// Update LOCAL mybooks table
	    SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
	    // Restoring to the shelf sets is_active to 1 and resets collection_id to 0.
	    db.execSQL("UPDATE mybooks SET is_active = 1, collection_id = 0 , local_buy_date  = ? "+
	    			"WHERE user_name = ? AND book_id = " + actionBookId + ";",
	    			new Object[] { formatDateTime, GlobalVariables.userProfile.getUserName() });
	    db.close();

	    // Update the internal book reference

		new StringBuilder("CheckUpdateLastOpenDate moveBookToMyShelf ").append(GlobalVariables.bookMap.get(actionBookId).getTitle()).append(" : ").append(formatDateTime);
		GlobalVariables.stubHookL();
	    if (GlobalVariables.bookMap.containsKey(actionBookId)) {
	    	
	    	Book2 theBook = GlobalVariables.bookMap.get(actionBookId);
	    	theBook.selected = true;
	    	theBook.setUpdatedDate(formatDateTime);
	    	// The archive view drops the restored book; the shelf view adds it and requests its
	    	// thumbnail.
	    	if (archiveMode) {
	    		if (bookList.contains(theBook))
					bookList.remove(theBook);
			} else {
				if (! bookList.contains(theBook))
					addBook(theBook);
				requestMissingThumbnail(theBook, false);
			}
		} else// If needed, load the book from database manager
			loadBookFromDb(actionBookId);
	    
	    // Refresh the view
	    drawBooks(false);
	 
	    // The shelf tab's activity, if it exists, is told to show the shelf.
	    MyBookActivity bookcase = (MyBookActivity) GlobalVariables.mainTabActivity.getLocalActivityManager().getActivity("mybook");
		if(bookcase!=null)
		{			bookcase.showShelf = true;
	    	
		}
	}
	
	public final void confirmDeleteBook() {
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Deleting book confirmation");
		builder.setIcon(R.drawable.ic_meb);
		builder.setMessage("Are you sure that you want to delete this book?. \n\nคุณต้องการลบหนังสือเล่มนี้?");

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The deletion targets getActionBookId(), not actionBookId.
				deleteBook(getActionBookId());
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}
	
	@Override
	public boolean requestDownlaodMissingThumbnail(Book2 theBook)
	{
		// This path passes true to requestMissingThumbnail, while the move methods pass false.
		return requestMissingThumbnail(theBook, true);
	}
	public static BaseAdapter currentAdapter;
	public ImageView backgroundImage;
	public RelativeLayout headerLayout;
	public RelativeLayout footerLayout;
	public TextView headerTitle;
	public int selectedBookId;
	protected boolean isLoading;
	public UiLifecycleHelper uiHelper;
	public LinearLayout menuLayout;
	public boolean menuShown;
	public Dialog infoDialog;
	public Dialog menuDialog;
	public Dialog confirmDialog;
	private BookPack selectedPack;
	public ArrayList<Book2> otherBooks;
	public ListView listView;
	public GridView gridView;
	public TextView titleText;
	public EditText searchInput;
	protected int selectedPosition;
	protected String selectedCategory;
	public boolean refreshPending;
	protected boolean dataLoaded;
	public boolean isScrolling;
	public int firstVisibleItem;
	public int visibleItemCount;
	public int totalItemCount;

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
			params.put("token", GlobalVariables.userProfile.filePath);
			// -5 stands for a multi-book selection held in selectedPack
			if (AppConfig.allowMultiSelect && actionBookId == -5) {
				Iterator<Book2> iterator = currentGroup.books.iterator();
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
				bookIds.put(0, String.valueOf(actionBookId));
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
								String token = GlobalVariables.userProfile.filePath;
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
									params.put("app_id", AppConfig.appCode);
									params.put("app_type_id", AppConfig.storeType);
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
			if (GlobalVariables.activeDownloads <= 0) {
				scoreLabel.setText("no internet");
			}
			scoreProgressBar.setVisibility(View.GONE);
		} else {
			if (GlobalVariables.activeDownloads <= 0) {
				scoreLabel.setText("Connecting");
			}
			scoreProgressBar.setVisibility(View.VISIBLE);
			// The parent request runs only when a connection is available. When offline, the
			// spinner is simply hidden.
			super.userGetCustomerInfoT1C();
		}
	}

	public final void refreshThemeVersion() {
		// The global view style is refreshed first, so lastUpdateCount records the updated value.
		GlobalVariables.incrementUpdateCount();
		lastUpdateCount = GlobalVariables.getUpdateCount();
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
		if (isLoadingBookMap) return;
		isLoadingBookMap = true;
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
		if (viewBooks == null) {
			viewBooks = new ArrayList<Book2>();
		}else {
			viewBooks.clear();
		}
		if(packIndexByPackId != null) packIndexByPackId.clear();
		if(packIndexBySubsId != null) packIndexBySubsId.clear();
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
				book.lastPage = cur.getInt(cur.getColumnIndex("book_filesize"));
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
				book.isPartOfPack = cur.getInt(cur.getColumnIndex("alter_is_available")) == 1;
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
				final String checksum = UserDatabaseHelper.computeHash(GlobalVariables.userProfile.getUserName(), cur.getInt(cur.getColumnIndex("book_id")), buyDate, cur.getInt(cur.getColumnIndex("is_sample")));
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
		isLoadingBookMap = false;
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
		// thumbnailDownloadQueue must already be non-null here, or isEmpty throws.
		if(!thumbnailDownloadQueue.isEmpty()) {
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
   /**
    * These static fields are shared by every instance of the activity.
    */
   public static TextView titleView;
   public static boolean isShelf;
   public TextView infoTextView;

   
   // Popup dialog options
   final class PopupDialogAdapter extends ArrayAdapter<String> {
      private Context context;
      private String[] items;
      private MyBookActivity activity;
      
      public PopupDialogAdapter(Context context, String[] rowItems) {
         super(context, R.layout.epubfontrowlayout, rowItems);
         activity = MyBookActivity.this;
         items = rowItems;
         this.context = context;
         new StringBuilder("MovingDialogArrayAdapter resource length ").append(3);
         GlobalVariables.logDebug();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         statView.setText(items[position]);
         statView.setTextColor(activity.getResources().getColor(R.color.popupdialogtextcolor));
         statView.setBackgroundColor(activity.getResources().getColor(R.drawable.popupdialogbgcolorselector));

         if (GlobalVariables.isTablet(activity)) {
            // Tablet rows only: text goes to 30 sp, and the 10 px vertical padding is raw pixels,
            // not scaled by density.
            statView.setTextSize(30);
            rowView.setPadding(0, 10, 0, 10);
         }
         
         return rowView;
      }
   }   
   
   // Orientation choices with icons
   final class OrientationRowAdapter extends ArrayAdapter<String> {
      
      private Context context;
      private String[] items;
      private MyBookActivity activity;
      
      public OrientationRowAdapter(Context context, String[] rowItems) {
         super(context, R.layout.epubfontrowlayout, rowItems);
         activity = MyBookActivity.this;
         items = rowItems;
         this.context = context;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            rowView = inflater.inflate(R.layout.orientationrowlayout, parent, false);
         }

         TextView statView = (TextView) rowView.findViewById(R.id.orientationTextView);
         ImageView statIcon = (ImageView) rowView.findViewById(R.id.orientationIcon);
   
         statView.setText(items[position]);
         // Icons come from blackSortIcons by row position, so blackSortIcons needs at least as many entries
         // as items, in the same order. Each entry is passed as a drawable resource id.
         statIcon.setImageResource(blackSortIcons[position]);

         statView.setTypeface(activity.typeface);
         // No unit is given, so the size is in sp. A textScale of 1.0 gives 30 sp.
         statView.setTextSize(activity.textScale * 30);
         // Height is 35 dp converted to pixels and truncated. Density 1.5 gives 52.5, which
         // becomes 52 px; density 2.0 gives 70 px.
         statView.getLayoutParams().height = (int) (35 * activity.density);
         statView.setTextColor(activity.getResources().getColor(R.color.app_theme_shelf_text_color));
         statView.setGravity(Gravity.CENTER_VERTICAL);
         
         LinearLayout.LayoutParams txtParams = (LinearLayout.LayoutParams) statView.getLayoutParams();
         // Margins are given in dp and scaled to pixels. With density 2.0 this gives a 20 px text
         // margin and a 60 px icon margin.
         txtParams.leftMargin = (int)(10 * activity.density);
         
         LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) statIcon.getLayoutParams();
         iconParams.leftMargin = (int)(30 * activity.density);
         
         LinearLayout rowLayout = (LinearLayout) rowView;
         rowLayout.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_shelf_color));
         
         return rowView;
      }
   }      
   
   final class DocumentAdapter extends ArrayAdapter<String> {
      private MyBookActivity activity;
      private Context context;
      ArrayList<Theme> documents;
      
      public DocumentAdapter(Context context, ArrayList<Theme> docs) {
         // The adapter gets no backing array. getCount and getView read documents directly, so
         // docs must be non-null. Each row shows that Theme's themeName.
         super(context, R.layout.epubfontrowlayout);
         this.context = context;
         documents = docs;
         activity = MyBookActivity.this;
      }

      @Override
      public int getCount() {
         return documents.size();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         statView.setText(documents.get(position).themeName);
         statView.setTextColor(Color.BLACK);
         statView.setTypeface(activity.typeface);
         statView.setTextSize(24);
         statView.setBackgroundColor(Color.parseColor("#ffffff"));

         statView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * activity.textScale);
         statView.getLayoutParams().height = (int) (35 * activity.density);
         
         return rowView;
      }
      
   }
   
   // Option choices; highlights the selected one
   final class ChoiceAdapter extends ArrayAdapter<String> {
      
      private Context context;
      private String[] items;
      private MyBookActivity activity;
      
      public ChoiceAdapter(Context context, String[] rowItems) {
         // No array is passed to the superclass. The row count comes from items.length, so
         // rowItems must be non-null.
         super(context, R.layout.epubfontrowlayout);
         activity = MyBookActivity.this;
         this.context = context;
         items = rowItems;
      }

      @Override
      public int getCount() {
         return items.length;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         statView.setText(items[position]);
         statView.setTypeface(activity.typeface);
         
         // Determine the option that's currently selected and highlight it
         if (position == activity.actionBookId && activity.filterKeyword == null) { 
            statView.setTextColor(activity.getResources().getColor(R.color.button_no_bg_text_color_default));
         } else {
            statView.setTextColor(activity.getResources().getColor(R.color.app_theme_shelf_text_color));
         }
            
         statView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_shelf_color));
         
         // This runs after the highlight choice and replaces both colours. Under isOneLegacy every
         // row looks the same and the selected one is not marked.
         if (AppConfig.isOneLegacy) {
            statView.setTextColor(activity.getResources().getColor(R.color.app_theme_main_color));
            statView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_main_text_color));
         }

         // 26 sp multiplied by the app's text scale. A textScale of 1.2 gives 31.2 sp.
         statView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * activity.textScale);
         statView.getLayoutParams().height = (int) (35 * activity.density);
         
         return rowView;
      }
   }
   
   // Category menu options
   final class CategoryAdapter extends ArrayAdapter<String> {
      
      private Context context;
      private MyBookActivity activity;
      
      public CategoryAdapter(Context context) {
         super(context, R.layout.epubfontrowlayout);
         activity = MyBookActivity.this;
         this.context = context;
      }

      @Override
      public int getCount() {
         return activity.bookKeys.size();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         statView.setText(activity.bookKeys.get(position));
         statView.setTypeface(activity.typeface);
         
         // Determine the option that's currently selected and highlight it
         if (activity.bookKeys.get(position).equals(activity.filterKeyword)) { 
            statView.setTextColor(activity.getResources().getColor(R.color.button_no_bg_text_color_default));
         } else {
            statView.setTextColor(activity.getResources().getColor(R.color.app_theme_shelf_text_color));
         }
            
         statView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_shelf_color));

         if (AppConfig.isOneLegacy) {
            statView.setTextColor(activity.getResources().getColor(R.color.app_theme_main_color));
            statView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_main_text_color));
         }

         statView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * activity.textScale);
         statView.getLayoutParams().height = (int) (35 * activity.density);
         
         return rowView;
      }
      
   }
   
   final class CollectionListAdapter extends ArrayAdapter<String> {
      
      private Context context;
      private MyBookActivity activity;
      
      public CollectionListAdapter(Context context) {
         super(context, R.layout.epubfontrowlayout);
         activity = MyBookActivity.this;
         this.context = context;
      }

      @Override
      public int getCount() {
         // A null collections list gives an empty list rather than an exception. CategoryAdapter
         // and ShelfAdapter do no such check, so bookKeys and actionItems must be set before those
         // adapters are shown.
         return (activity.collections != null) ? activity.collections.size() : 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         statView.setText(activity.collections.get(position).collectionName);
         statView.setTypeface(activity.typeface);
         
         // Grey out the current collection
         if (activity.collections.get(position).collectionId == currentCollectionId) 
            statView.setTextColor(Color.parseColor("#e5e5e5")); // grey
         else
            statView.setTextColor(Color.BLACK);
            
         statView.setBackgroundColor(Color.parseColor("#ffffff")); // white

         statView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * activity.textScale);
         statView.getLayoutParams().height = (int) (35 * activity.density);
         
         return rowView;
      }
      
   }
   
   // Spinner entries
   final class SpinnerAdapter extends ArrayAdapter<String> {
      
      private Context context;
      private String[] items;
      private MyBookActivity activity;
      
      public SpinnerAdapter(Context context, String[] rowItems) {
         super(context, R.layout.search_spinner_item, rowItems);
         activity = MyBookActivity.this;
         GlobalVariables.logTrace();
         this.context = context;
         this.items = rowItems;
      }

      // Used to modify the spinner's pulldown display
      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {
         TextView rowView = (TextView) convertView;
         
         if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The context passed in must be an Activity, or this cast throws.
            if (GlobalVariables.isTablet((Activity) context)) {
               // Inflating with a null parent means the root element's layout_ attributes are not
               // applied to the row.
               rowView = (TextView) inflater.inflate(R.layout.search_spinner_list_itemtablet, null, false);
            } else  {
               rowView = (TextView) inflater.inflate(R.layout.search_spinner_list_item, null, false);
            }
         }

         rowView.setTextColor(activity.getResources().getColor(R.color.app_theme_text_color));
         rowView.setTypeface(activity.typeface);
         // The label stays on one line and is cut with an ellipsis, both in the dropdown and in
         // the closed spinner.
         rowView.setMaxLines(1);
         rowView.setEllipsize(TextUtils.TruncateAt.END);
         rowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25 * activity.textScale);
 
         rowView.setText(items[position]);
         
         return rowView;
      }
      
      // Used to modify what is displayed on the spinner
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         TextView rowView = (TextView) convertView;
         
         if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (GlobalVariables.isTablet((Activity) context)) {
               rowView = (TextView) inflater.inflate(R.layout.spinner_itemtablet, null, false);
            } else {
               rowView = (TextView) inflater.inflate(R.layout.spinner_item, null, false);
            }
         }

         rowView.setTextColor(activity.getResources().getColor(R.color.app_theme_text_color));
         rowView.setTypeface(activity.typeface);
         rowView.setMaxLines(1);
         rowView.setEllipsize(TextUtils.TruncateAt.END);
         rowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25 * activity.textScale);
         rowView.setText(items[position]);

         return rowView;
      }
      
   }
   
   final class ShelfAdapter extends ArrayAdapter<String> {
      
      private Context context;
      private MyBookActivity activity;
      
      public ShelfAdapter(Context context) {
         super(context, R.layout.epubfontrowlayout);
         activity = MyBookActivity.this;
         this.context = context;
      }

      @Override
      public int getCount() {
         return activity.actionItems.size();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         statView.setText(activity.actionItems.get(position).label);
         statView.setTypeface(activity.typeface);
         
         statView.setTextColor(activity.getResources().getColor(R.color.app_theme_shelf_text_color));
         statView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_shelf_color));
         
         if (AppConfig.isOneLegacy) {
            statView.setTextColor(activity.getResources().getColor(R.color.app_theme_main_color));
            statView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_main_text_color));
         }

         statView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * activity.textScale);
         statView.getLayoutParams().height = (int) (35 * activity.density);
         new StringBuilder("priceTextView layout height = ").append((int) (35 * activity.density));
         GlobalVariables.logTrace();

         return rowView;
      }
      
   }
   
   final class MovingDialogAdapter extends ArrayAdapter<String> {
      private Context context;
      private String[] items;
      private MyBookActivity activity;
      
      public MovingDialogAdapter(Context context, String[] rowItems) {
         super(context, R.layout.epubfontrowlayout, rowItems);
         activity = MyBookActivity.this;
         items = rowItems;
         this.context = context;
         new StringBuilder("MovingDialogArrayAdapter resource length ").append(rowItems.length);
         GlobalVariables.logDebug();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         // Each key maps to a fixed label: Thai when the effective language mode is 0, English for
         // any other mode. A key outside these five sets no text, so a recycled row keeps the
         // label it had before.
         if (items != null) {
            GlobalVariables.logTrace();
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
               if (items[position].equals("shelf")) {
                  statView.setText("ย้ายกลับไปที่ชั้นหนังสือ");
               } else if (items[position].equals("archive")) {
                  statView.setText("ย้ายหนังสือไปอาร์ไคฟ์");
               } else if (items[position].equals("delete")) {
                  statView.setText("ลบเล่มนี้");
               } else if (items[position].equals("cloud")) {
                  statView.setText("ย้ายไปที่คลาวด์");
               } else if (items[position].equals("cancel")) {
                  statView.setText("ยกเลิก");
               }               
            } else { 
               // Other language modes
               if (items[position].equals("shelf")) {
                  statView.setText("add to My shelf");
               } else if (items[position].equals("archive")) {
                  statView.setText("move to archive");
               } else if (items[position].equals("delete")) {
                  statView.setText("delete from account");
               } else if (items[position].equals("cloud")) {
                  statView.setText("move to cloud");
               } else if (items[position].equals("cancel")) {
                  statView.setText("cancel");
               }
            }
         } else {
            GlobalVariables.logTrace();
            // With no key array, the label comes from collections at the same position.
            statView.setText(activity.collections.get(position).collectionName);
         }
         statView.setTypeface(activity.typeface);
         statView.setTextColor(Color.BLACK);
         statView.setBackgroundColor(Color.parseColor("#ffffff"));

         statView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * activity.textScale);
         statView.getLayoutParams().height = (int) (35 * activity.density);
         
         return rowView;
      }

   }
      
   final class ManageDialogAdapter extends ArrayAdapter<String> {
      private Context context;
      private String[] items;
      private MyBookActivity activity;
      
      public ManageDialogAdapter(Context context, String[] rowItems) {
         super(context, R.layout.epubfontrowlayout, rowItems);
         activity = MyBookActivity.this;
         items = rowItems;
         this.context = context;
         new StringBuilder("ManageDialogArrayAdapter resource length ").append(rowItems.length);
         GlobalVariables.logDebug();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         // Only "download" and "delete" get a label here. In this dialog "delete" reads as
         // removing the file from the device, whereas MovingDialogAdapter shows the same key as
         // deleting from the account.
         if (items != null) {
            GlobalVariables.logTrace();
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
               // Language mode = 0
               if (items[position].equals("download")) {
                  statView.setText("ดาวน์โหลดหนังสือ");
               } else if (items[position].equals("delete")) {
                  statView.setText("ลบไฟล์หนังสือ");
               }               
            } else { 
               // Other language modes
               if (items[position].equals("download")) {
                  statView.setText("download");
               } else if (items[position].equals("delete")) {
                  statView.setText("delete file from device");
               }
            }
         }
         statView.setTypeface(activity.typeface);
         statView.setTextColor(Color.BLACK);
         statView.setBackgroundColor(Color.parseColor("#ffffff"));

         statView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * activity.textScale);
         statView.getLayoutParams().height = (int) (35 * activity.density);
         
         return rowView;
      }

   }
}
