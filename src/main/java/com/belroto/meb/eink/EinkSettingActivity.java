/*
 * Shows one of three settings lists (advanced, account or my shelf), picked by a substring of the
 * "setting type" intent extra, and reacts to taps on its rows. onCreate builds or reuses the menu
 * groups cached on UserSettings, computes the scale factors every adapter reads, and attaches
 * MenuAdapter or GuestMenuAdapter depending on GlobalVariables.isMebUser. Taps open
 * WebViewClientActivity with an AppConfig URL, clear thumbnails, or open a small choice dialog
 * backed by StringOptionAdapter, SortOptionAdapter or PageOptionAdapter. A choice is saved through
 * UserSettings or the users table, and the tapped row is relabelled in place by finding its view
 * with id 5001. Most text switches between Thai and English strings depending on whether
 * ActivityCompat21.a.d is 0.
 */
package com.belroto.meb.eink;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.WebViewClientActivity;

import unnamed.AppConfig;
import unnamed.FontUtil;
import unnamed.UserSettings;
import unnamed.SettingArrayKind;
import unnamed.SettingMenuType;
import unnamed.SettingMenu;
import unnamed.ShelfOptions;
import unnamed.SortOption;

/**
 * Settings screen whose fields are shared by the activity, its click handlers and its inner
 * adapters. onCreate must run first, because the adapters read sections, layoutScale,
 * headerTextScale and uiTypeface, which it assigns. isPdf is shared by the row click handler,
 * showRefreshDialog and MenuAdapter.setRefreshInterval, so all three agree on whether the PDF or
 * the EPUB setting is being edited.
 */
@SuppressLint("DefaultLocale")
public class EinkSettingActivity extends ASKActivity {

    /**
     * The shelf dialog lists these in order and uses the tapped index directly. Index 0 is grid
     * and 1 is list, and that index is stored as settings.showAsList. Index 2 is the cancel entry,
     * which the handler checks for explicitly.
     */
    final String[] viewModeLabels = new String[]{"View as Grid", "View as List", "Cancel"};
    /**
     * Thai counterparts of viewModeLabels in the same order, so one dialog index picks the
     * matching entry in either array.
     */
    final String[] thaiShelfOptions = new String[]{"รูปแบบกริด", "รูปแบบลิสต์", "ยกเลิก"};
    /**
     * HTTPS and plain-HTTP forms of the same endpoint path, both built from AppConfig.serverHost
     * when the class is initialised.
     */
    private static final String REQUEST_DEVICE_URL = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
    private static final String REQUEST_DEVICE_URL_DEBUG = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
    /**
     * Page-interval choices offered for PDF refresh. The dialog's tapped position indexes this
     * array, so display order and stored value stay aligned; the value 1 is rendered as "Always".
     */
    private final int[] pdfPageOptions = {1, 5, 10};
    /**
     * EPUB counterpart of pdfPageOptions. The same position-to-value mapping applies, so tapping
     * the second entry stores 10.
     */
    private final int[] epubPageOptions = {5, 10, 20};
    /**
     * Bold asset font, applied only to the header text on the ASK vendor build; uiTypeface is the
     * regular font used by rows, dialogs and buttons.
     */
    private Typeface assetTypeface;
    Typeface uiTypeface;
    /**
     * Filled from ShelfOptions.getSortOptions(). onCreate maps the stored sort prefix to indices 0
     * through 4 in the order Recent, Title, Author, Publisher, Category, and the sort dialog lists
     * the whole array.
     */
    SortOption[] sortOptions;
    UserSettings settings;
    ListView menuList;
    /**
     * Adapter for signed-in (non-guest) users; it is also the target of setRefreshInterval from
     * the refresh dialog.
     */
    MenuAdapter menuAdapter;
    private GuestMenuAdapter guestMenuAdapter;
    Dialog shelfOptionDialog;
    Dialog sortDialog;
    private Dialog refreshDialog;
    /**
     * Pixels per dp, from dpToPx(1). It scales the extra left padding of the "Always" PDF label.
     */
    float density = 1;
    /**
     * Multiplier applied to hard-coded sizes such as row height and header height, so one base
     * number scales with screen width, density and tablet width.
     */
    float layoutScale = 1;
    float headerTextScale = 1;
    /**
     * List position of the tapped sort row. It is saved when the sort dialog opens so the dialog's
     * click handler can find that row again and relabel it.
     */
    int shelfOptionPosition = 0;
    /**
     * Point to the refresh-interval text views of the row most recently built by
     * MenuAdapter.getView, because each call replaces them.
     */
    private TextView pdfRefreshText;
    private TextView epubRefreshText;
    /**
     * Snapshots of the saved PDF and EPUB intervals, refreshed at the start of each
     * MenuAdapter.getView call.
     */
    private int pdfRefreshInterval;
    private int epubRefreshInterval;
    /**
     * True while the PDF refresh setting is being edited and false for EPUB. It is set just before
     * showRefreshDialog runs.
     */
    boolean isPdf = false;
    private LinearLayout headerLayout;
    private LinearLayout settingHeaderLayout;
    private TextView headerText;
    private TextView settingLabel;
    private Button backButton;

    /**
     * Starts at 0 in onCreate and is then set to 1 for the guest list or 2 for the regular list.
     */
    private int menuMode;
    /**
     * Label shown in the "Sort My Shelf by" row. onCreate first loads it from the users table, but
     * updateLabels and onResume later replace it with the default sort option's label in the
     * active language.
     */
    private String sortBy;
    /**
     * Menu groups for the chosen settings type. ONE builds hold a single group at index 0; other
     * builds hold guest, user and publisher groups at indices 0, 1 and 2.
     */
    private SettingMenu[] sections;
    /**
     * Snapshot of ActivityCompat21.a.d taken in onCreate, compared with 0 and 1 at the end of
     * onCreate on ASK builds.
     */
    private int userType;
    private String thaiTitle;
    private String settingTitle;
    private float buttonTextScale = 1;

    /**
     * Applies the Thai texts when ActivityCompat21.a.d is 0 and the English texts otherwise, and
     * asks the main tab activity to refresh its edit button in both cases. It also resets sortBy
     * to the default sort option's label, which the sort row shows after the next redraw.
     * headerText must already be assigned, which happens inside onCreate's menu setup block.
     */
    private void updateLabels() {
        if (ActivityCompat21.a.d == 0) {
            GlobalVariables.mainTabActivity.updateEditButton();
            sortBy = ShelfOptions.getDefaultSortOption().thaiLabel;
            headerText.setText(thaiTitle);
            settingLabel.setText("ตั้งค่า");
            backButton.setText("กลับ");

        } else {

            GlobalVariables.mainTabActivity.updateEditButton();
            sortBy = ShelfOptions.getDefaultSortOption().label;
            headerText.setText(settingTitle);
            settingLabel.setText("Setting");
            backButton.setText("Back");

        }

    }

    /**
     * Builds a title-less dialog from listvieweinkdialoglayout and fills its list from
     * pdfPageOptions or epubPageOptions, depending on isPdf. The title and row texts follow the
     * same Thai/English switch used elsewhere in this class. A new dialog is created each time,
     * and refreshDialog always points to the latest one so the click handler can dismiss it.
     */
    public final void showRefreshDialog() {
        refreshDialog = new Dialog(this);
        refreshDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout inflatedLayout = (LinearLayout) inflater.inflate(R.layout.listvieweinkdialoglayout, null, false);

        TextView dialogText = (TextView) inflatedLayout.findViewById(R.id.listviewEinkDialogTextView);
        ListView listView = (ListView) inflatedLayout.findViewById(R.id.listviewEinkDialogListView);

        if (ActivityCompat21.a.d == 0) {
            if (isPdf) {
                dialogText.setText("รีเฟรชหน้าจอ PDF");
            } else {
                dialogText.setText("รีเฟรชหน้าจอ EPUB");
            }

        } else {
            if (isPdf) {
                dialogText.setText("Refresh PDF Page");
            } else {
                dialogText.setText("Refresh EPUB Page");
            }
        }
        dialogText.setTypeface(uiTypeface);
        // Sized from GlobalVariables.mainTabActivity.scale and textScale rather than this
        // activity's own scales, so that main tab activity must be set before this dialog opens.
        dialogText.getLayoutParams().height = (int) (60 * GlobalVariables.mainTabActivity.scale);
        dialogText.setTextSize(30 * GlobalVariables.mainTabActivity.textScale);
        EinkSettingActivity.PageOptionAdapter pageOptionAdapter;
        if (isPdf == true) {
            pageOptionAdapter = new EinkSettingActivity.PageOptionAdapter(this, pdfPageOptions);
        } else {
            pageOptionAdapter = new EinkSettingActivity.PageOptionAdapter(this, epubPageOptions);
        }

        listView.setAdapter(pageOptionAdapter);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int dialogPosition, long id) {
                        // isPdf is read again here, and setRefreshInterval reads it a third time
                        // to choose the setting. For example, with isPdf true, tapping position 1
                        // passes pdfPageOptions[1] = 5, refreshPdfPage becomes 5, and the row then
                        // reads "Every 5 Page".
                        if (isPdf == true) {
                            menuAdapter.setRefreshInterval(pdfPageOptions[dialogPosition]);
                        } else {
                            menuAdapter.setRefreshInterval(epubPageOptions[dialogPosition]);
                        }
                        refreshDialog.dismiss();
                    }


                });

        refreshDialog.setContentView(inflatedLayout);
        refreshDialog.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets use the tablet layout and shrink every later size by 0.8 through layoutScale;
        // phones keep the full factor of 1.0.
        float widthPercentage = 1.0f;
        if (GlobalVariables.isTablet(this)) {
            setContentView(R.layout.einksettinglayouttablet);
            widthPercentage = 0.8f;
        } else {
            setContentView(R.layout.einksettinglayout);
        }

        // The profile is loaded here because its user name is read below for the users table
        // query.
        if (GlobalVariables.userProfile == null) {
            LogD("EinkSettingActivity", "GlobalVariables.loadUserProfile");
            GlobalVariables.loadUserProfile(this);
        }
        Intent intent = this.getIntent();
        settings = UserSettings.getInstance();
        sortOptions = ShelfOptions.getSortOptions();
        menuMode = 0;
        // The extra is matched by substring, and the three types are tested in this order. The
        // first match fixes both titles and which cached group array becomes sections.
        if (intent.getExtras().getString("setting type").contains("advance setting")) {
            settingTitle = "Advance Setting";
            thaiTitle = "ตั้งค่าขั้นสูง";
            // The groups are built once and cached in static fields on UserSettings. Later
            // activities reuse the cached arrays and never rebuild them while the field is
            // non-null.
            if (UserSettings.advancedItems == null) {
                // ONE builds get one group, read from index 0. Other builds get guest, user and
                // publisher groups at 0, 1 and 2. GuestMenuAdapter reads index 0, and MenuAdapter
                // reads 1 when userProfile.order is 1 and 2 otherwise.
                if ("ONE".equals(AppConfig.appCode)) {
                    UserSettings.advancedItems
                            = new SettingMenu[]{
                            new SettingMenu(SettingMenuType.SETTING_ADVANCED_ARR_USER_ONE, ShelfOptions.getShelfSetting().getAdvancedItemsOne(), ShelfOptions.getSyncRefreshMenuTh()),};
                } else {
                    UserSettings.advancedItems
                            = new SettingMenu[]{
                            new SettingMenu(SettingMenuType.SETTING_ADVANCED_ARR_GUEST, ShelfOptions.getShelfSetting().getRefreshOptions(), ShelfOptions.getRefreshOptionsTh()),
                            new SettingMenu(SettingMenuType.SETTING_ADVANCED_ARR_USER, ShelfOptions.getShelfSetting().getSyncRefreshOptions(), ShelfOptions.getSyncRefreshOptionsTh()),
                            new SettingMenu(SettingMenuType.SETTING_ADVANCED_ARR_PUB, ShelfOptions.getShelfSetting().getSyncRefreshOptionsAlt(), ShelfOptions.getSyncRefreshOptionsThAlt())};
                }
            }
            sections = UserSettings.advancedItems;
        } else if (intent.getExtras().getString("setting type").contains("account setting")) {
            settingTitle = "Account Setting";
            thaiTitle = "ตั้งค่าแอคเคาท์";
            // Account groups are cached the same way as the advanced ones, in
            // UserSettings.accountItems, and follow the same index layout.
            if (UserSettings.accountItems == null) {
                if ("ONE".equals(AppConfig.appCode)) {
                    UserSettings.accountItems
                            = new SettingMenu[]{
                            new SettingMenu(SettingMenuType.SETTING_ACCOUNT_ARR_USER_ONE, ShelfOptions.getShelfSetting().getAccountMenu(), ShelfOptions.getAccountMenuTh()),};

                } else {
                    UserSettings.accountItems
                            = new SettingMenu[]{
                            new SettingMenu(SettingMenuType.SETTING_ACCOUNT_ARR_GUEST, ShelfOptions.getShelfSetting().getRefreshOptions(), ShelfOptions.getRefreshOptionsTh()),
                            new SettingMenu(SettingMenuType.SETTING_ACCOUNT_ARR_USER, ShelfOptions.getShelfSetting().getAccountItems(), ShelfOptions.getAccountItemsTh()),
                            new SettingMenu(SettingMenuType.SETTING_ACCOUNT_ARR_PUB, ShelfOptions.getShelfSetting().getAccountItemsAlt(), ShelfOptions.getAccountItemsThAlt())};

                }
            }

            sections = UserSettings.accountItems;
        } else if (intent.getExtras().getString("setting type").contains("my shelf setting")) {
            settingTitle = "My Shelf Setting";
            thaiTitle = "ตั้งค่าชั้นหนังสือ";
            // All three non-ONE shelf groups use the same sort headers, so the shelf list is
            // identical for guest, user and publisher.
            if (UserSettings.myShelfItems == null) {
                if ("ONE".equals(AppConfig.appCode)) {
                    UserSettings.myShelfItems
                            = new SettingMenu[]{
                            new SettingMenu(SettingMenuType.SETTING_MY_SHELF_ARR_USER_ONE, ShelfOptions.getShelfSetting().getSortHeaders(), ShelfOptions.getSortHeadersTh()),};
                } else {
                    UserSettings.myShelfItems
                            = new SettingMenu[]{
                            new SettingMenu(SettingMenuType.SETTING_MY_SHELF_ARR_GUEST, ShelfOptions.getShelfSetting().getSortHeaders(), ShelfOptions.getSortHeadersTh()),
                            new SettingMenu(SettingMenuType.SETTING_MY_SHELF_ARR_USER, ShelfOptions.getShelfSetting().getSortHeaders(), ShelfOptions.getSortHeadersTh()),
                            new SettingMenu(SettingMenuType.SETTING_MY_SHELF_ARR_PUB, ShelfOptions.getShelfSetting().getSortHeaders(), ShelfOptions.getSortHeadersTh()),};
                }
            }
            sections = UserSettings.myShelfItems;
        }

        // layoutScale combines tablet width, width scale and density. For example, a tablet (0.8)
        // with width scale 1.0 and 2 px per dp gives 0.8 × 1.0 × 2.0 = 1.6, so a row height of 50
        // becomes 80 px.
        density = GlobalVariables.dpToPx(1.0f, this);
        layoutScale = widthPercentage * (FontUtil.getWidthScale(1.0f, this) * density);
        buttonTextScale = FontUtil.getSmallDensityScale(1, this) * layoutScale;
        headerTextScale = FontUtil.getDensityScale(1, this) * layoutScale;
        // The regular font comes from the application context's assets and the bold one from this
        // activity's assets; both use paths from FontUtil.
        uiTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
        assetTypeface = Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);
        settingHeaderLayout = (LinearLayout) this.findViewById(R.id.settingHeaderLayout);
        settingLabel = (TextView) this.findViewById(R.id.settingtextLabel);
        headerLayout = (LinearLayout) this.findViewById(R.id.header);
        backButton = (Button) this.findViewById(R.id.backButton);

        // Vendor codes are checked before the ONE app code, so an ASK, CUB or BS7 vendor keeps its
        // header colour even on a ONE build.
        if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.maintabviewheadertextcolor));

        } else if ("ONE".equals(AppConfig.appCode)) {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_main_text_color));
        } else {
            headerLayout.setBackgroundColor(this.getResources().getColor(R.color.mybookheaderbarbgcolor));

        }
        this.menuList = (ListView) this.findViewById(R.id.menuListView);

        // The scrolling cache is enabled only below API 11; newer versions disable it.
        menuList.setScrollingCacheEnabled(Build.VERSION.SDK_INT < 11);
        menuList.setCacheColorHint(0); // transparent cache color hint


        // Reads the current user's sort_book_by value. If there is no row, sortBy stays "Recent".
        // The cursor and database are closed before sortBy is used.
        SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();

        String[] whereArg = new String[]{GlobalVariables.userProfile.getUserName()};

        Cursor cur = db.rawQuery("SELECT * FROM users WHERE user_name = ?;", whereArg);

        sortBy = "Recent";
        if (cur.moveToFirst()) {
            sortBy = cur.getString(cur.getColumnIndex("sort_book_by"));
        }
        cur.close();
        db.close();
        userType = ActivityCompat21.a.d;
        // Maps the stored label to a sort option by prefix. For example, "Title A-Z" starts with
        // "Title" and selects sortOptions[1]. A value matching none of the five prefixes leaves
        // the delegate unchanged.
        if (sortBy.startsWith("Recent")) {
            UserSettings.setDelegate(sortOptions[0]);
        } else if (sortBy.startsWith("Title")) {
            UserSettings.setDelegate(sortOptions[1]);
        } else if (sortBy.startsWith("Author")) {
            UserSettings.setDelegate(sortOptions[2]);
        } else if (sortBy.startsWith("Publisher")) {
            UserSettings.setDelegate(sortOptions[3]);
        } else if (sortBy.startsWith("Category")) {
            UserSettings.setDelegate(sortOptions[4]);
        }

        // menuMode is 0 at this point, so both mode conditions are true and only a null menuList
        // skips the block. That block assigns headerText and both adapters, which updateLabels and
        // onResume use later.
        if (menuList != null && (menuMode != 1 || !GlobalVariables.isMebUser) && (menuMode != 2 || GlobalVariables.isMebUser)) {
            Resources resource = this.getResources();
            String[] text;
            // Guests get the setting_menu_guest array and mode 1; everyone else gets setting_menu
            // and mode 2.
            if (GlobalVariables.isMebUser) {
                text = resource.getStringArray(R.array.setting_menu_guest);
                menuMode = 1;
            } else {
                text = resource.getStringArray(R.array.setting_menu);
                menuMode = 2;
            }
            String version = "";
            headerText = (TextView) this.findViewById(R.id.headerTextView);
            // If the package lookup fails, the stack trace is printed and version stays empty.
            try {
                PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // On the ASK vendor, the header and back button are sized from layoutScale, with the
            // button's text size given in dip units.
            if ("ASK".equals(AppConfig.vendorCode)) {
                headerText.setTypeface(assetTypeface);
                headerText.setTextSize(28 * headerTextScale);
                headerText.getLayoutParams().height = (int) (38 * layoutScale);
                backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 38 * buttonTextScale);
                backButton.getLayoutParams().height = (int) (35 * layoutScale);
                backButton.getLayoutParams().width = (int) (80 * layoutScale);
                backButton.setTypeface(uiTypeface);
                backButton.setPadding((int) (3 * layoutScale), 0, (int) (3 * layoutScale), 0);
            }
            // ONE builds that are not e-ink readers hide the plain header text and show
            // settingHeaderLayout, recolour the header, and inset the list by 10 scaled units on
            // the left, top and right.
            if ("ONE".equals(AppConfig.appCode) && AppConfig.isEinkReader != true) {
                headerText.setVisibility(View.GONE);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
                settingHeaderLayout.setVisibility(View.VISIBLE);

                settingLabel.setTextSize(32 * headerTextScale);
                settingLabel.getLayoutParams().height = (int) (32 * layoutScale);
                settingLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
                settingLabel.setTypeface(uiTypeface);
                menuList.setBackgroundColor(Color.WHITE);
                // The cast requires menuList's parent in the inflated layout to be a LinearLayout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) menuList.getLayoutParams();
                layoutParams.setMargins((int) (10 * layoutScale), (int) (10 * layoutScale), (int) (10 * layoutScale), 0);


            } else {
                this.menuList.setBackgroundColor(Color.WHITE);
            }


            // Both adapters are created, but only the one matching isMebUser is attached. onResume
            // repeats this choice.
            menuAdapter = new MenuAdapter();
            guestMenuAdapter = new GuestMenuAdapter();
            if (!GlobalVariables.isMebUser) {
                this.menuList.setAdapter(menuAdapter);
            } else {
                this.menuList.setAdapter(guestMenuAdapter);
            }
            getParent();

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // getItemAtPosition returns the adapter's getItem value, which is the English label
            // from sections even when Thai text is displayed. That is why every check below
            // compares against English substrings.
            menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    final String selectedMenu = (String) menuList.getItemAtPosition(position);
                    // When offline, only the four local settings go through. For example, tapping
                    // "Order History" offline shows the alert, while tapping "Screen Refresh PDF"
                    // still opens its dialog.
                    if (!checkInternetConnection()
                            && !selectedMenu.toLowerCase().contains("screen refresh pdf")
                            && !selectedMenu.toLowerCase().contains("screen refresh epub")
                            && !selectedMenu.toLowerCase().contains("sync reading page")
                            && !selectedMenu.toLowerCase().contains("my shelf option")
                    ) {
                        // NIP vendor builds show a combined English and Thai message instead of
                        // the English-only one.
                        if ("NIP".equals(AppConfig.vendorCode)) {
                            showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
                        } else {
                            showAlertMessage("No internet connection. Cannot load website");
                        }
                    } else {
                        LogD("EinkSettingActivity", "selectedMenu = " + selectedMenu.toLowerCase());
                        // Regular users reach this branch, where web pages, local settings and
                        // dialogs are handled; guests only get the two actions in the else branch.
                        if (!GlobalVariables.isMebUser) {
                            if (selectedMenu.toLowerCase().contains("my subscription")) {


                                Intent intent_subscribe = new Intent(EinkSettingActivity.this, WebViewClientActivity.class);
                                // Tablets load a separate subscription URL from AppConfig.
                                if (GlobalVariables.isTablet(EinkSettingActivity.this)) {
                                    intent_subscribe.putExtra("url", AppConfig.subscriptionTabletUrl);

                                } else {
                                    intent_subscribe.putExtra("url", AppConfig.subscriptionUrl);

                                }

                                startActivityForResult(intent_subscribe, 0);
                            } else if (selectedMenu.toLowerCase().contains("my privilege")) {


                                Intent intent_subscribe = new Intent(EinkSettingActivity.this, WebViewClientActivity.class);
                                intent_subscribe.putExtra("url", AppConfig.privilegeUrl);

                                startActivityForResult(intent_subscribe, 0);
                            } else if (selectedMenu.toLowerCase().contains("order history")) {


                                Intent intent_subscribe = new Intent(EinkSettingActivity.this, WebViewClientActivity.class);
                                intent_subscribe.putExtra("url", AppConfig.orderHistoryUrl);

                                startActivityForResult(intent_subscribe, 0);
                            } else if (selectedMenu.toLowerCase().contains("sync reading page")) {

                            } else if (selectedMenu.toLowerCase().contains("devices")) {
                                Intent intent_subscribe;


                                intent_subscribe = new Intent(EinkSettingActivity.this, WebViewClientActivity.class);
                                intent_subscribe.putExtra("url", AppConfig.deviceListUrl);

                                startActivityForResult(intent_subscribe, 0);

                            } else if (selectedMenu.toLowerCase().contains("thumbnails")) {

                                // Asks UserSettings to delete cached thumbnails, using this
                                // activity as the context.
                                settings.deleteThumbnails(EinkSettingActivity.this);
                            } else if (selectedMenu.toLowerCase().contains("screen refresh pdf")) {
                                // isPdf must be set before the dialog opens, because both the
                                // dialog and setRefreshInterval read it to decide which setting is
                                // edited.
                                isPdf = true;
                                showRefreshDialog();
                            } else if (selectedMenu.toLowerCase().contains("screen refresh epub")) {
                                isPdf = false;
                                showRefreshDialog();
                            } else if (selectedMenu.toLowerCase().contains("my shelf option")) {

                                // Builds the grid/list dialog. Its handler captures this row's
                                // position so it can relabel the row afterwards.
                                shelfOptionDialog = new Dialog(EinkSettingActivity.this);

                                shelfOptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                LinearLayout l = (LinearLayout) li.inflate(R.layout.listvieweinkdialoglayout, null, false);

                                TextView dialogText = (TextView) l.findViewById(R.id.listviewEinkDialogTextView);
                                ListView listView = (ListView) l.findViewById(R.id.listviewEinkDialogListView);
                                if (ActivityCompat21.a.d == 0) {
                                    dialogText.setText("รูปแบบของชั้นหนังสือ");
                                } else {
                                    dialogText.setText("My Shelf Option");
                                }

                                dialogText.setTypeface(uiTypeface);
                                dialogText.getLayoutParams().height = (int) (60 * GlobalVariables.mainTabActivity.scale);
                                dialogText.setTextSize(30 * GlobalVariables.mainTabActivity.textScale);
                                StringOptionAdapter stringOptionAdapter;
                                if (ActivityCompat21.a.d == 0) {
                                    stringOptionAdapter = new StringOptionAdapter(EinkSettingActivity.this, thaiShelfOptions);
                                } else {
                                    stringOptionAdapter = new StringOptionAdapter(EinkSettingActivity.this, viewModeLabels);
                                }

                                listView.setAdapter(stringOptionAdapter);
                                listView.setOnItemClickListener(
                                        new AdapterView.OnItemClickListener() {

                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int dialogPosition, long id) {
                                                // The row view is found by subtracting the first
                                                // visible position. If the tapped row has scrolled
                                                // off screen, v is null, nothing is saved, and the
                                                // dialog stays open.
                                                View v = menuList.getChildAt(position - menuList.getFirstVisiblePosition());

                                                if (v != null) {
                                                    // The label is rewritten only when the choice
                                                    // differs from the current mode. For example, a list
                                                    // shelf (showAsList set) with grid (0) tapped
                                                    // changes the label, while tapping list (1) again
                                                    // leaves it alone.
                                                    if (dialogPosition != 2) {
                                                        TextView showText = (TextView) v.findViewById(5001);
                                                        if (settings.isShowAsList() && dialogPosition == 0) {
                                                            if (ActivityCompat21.a.d == 0) {
                                                                showText.setText("รูปแบบของชั้นหนังสือ : " + thaiShelfOptions[dialogPosition]);
                                                            } else {
                                                                showText.setText("My Shelf Option : " + viewModeLabels[dialogPosition]);
                                                            }
                                                        } else if (!settings.isShowAsList() && dialogPosition == 1) {
                                                            if (ActivityCompat21.a.d == 0) {
                                                                showText.setText("รูปแบบของชั้นหนังสือ : " + thaiShelfOptions[dialogPosition]);
                                                            } else {
                                                                showText.setText("My Shelf Option : " + viewModeLabels[dialogPosition]);
                                                            }
                                                        }

                                                    }

                                                    if (dialogPosition == 2) {
                                                        // "Cancel" closes the dialog and keeps the current option.
                                                        shelfOptionDialog.dismiss();
                                                        return;
                                                    }
                                                    // Stores the tapped index (0 grid, 1 list) both in
                                                    // memory and through updateUserSetting. showPrice is
                                                    // set only when list is chosen.
                                                    settings.showAsList = dialogPosition;
                                                    UserSettings.updateUserSetting("show_as_list", settings.showAsList);
                                                    GlobalVariables.userProfile.showPrice = dialogPosition == 1;
                                                    shelfOptionDialog.dismiss();
                                                }
                                            }
                                        });
                                shelfOptionDialog.setContentView(l);
                                shelfOptionDialog.show();


                            } else if (selectedMenu.toLowerCase().contains("sort my shelf by")) {
                                // Saved here because the sort dialog's handler is a separate
                                // listener that looks the row up through this field.
                                shelfOptionPosition = position;
                                sortDialog = new Dialog(EinkSettingActivity.this);

                                sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                LinearLayout l = (LinearLayout) li.inflate(R.layout.listvieweinkdialoglayout, null, false);

                                TextView dialogText = (TextView) l.findViewById(R.id.listviewEinkDialogTextView);
                                ListView listView = (ListView) l.findViewById(R.id.listviewEinkDialogListView);
                                // The dialog title is always English, but SortOptionAdapter shows
                                // Thai option labels when ActivityCompat21.a.d is 0.
                                dialogText.setText("Sort My Shelf by");
                                dialogText.setTypeface(uiTypeface);
                                dialogText.getLayoutParams().height = (int) (60 * GlobalVariables.mainTabActivity.scale);
                                dialogText.setTextSize(30 * GlobalVariables.mainTabActivity.textScale);
                                SortOptionAdapter shortOptionAdapter;
                                shortOptionAdapter = new SortOptionAdapter(EinkSettingActivity.this, sortOptions);

                                listView.setAdapter(shortOptionAdapter);
                                listView.setOnItemClickListener(
                                        new AdapterView.OnItemClickListener() {

                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int dialogPosition, long id) {

                                                // Same off-screen rule as the shelf dialog: if the
                                                // sort row is not visible, nothing is applied and
                                                // the dialog stays open.
                                                View v = menuList.getChildAt(shelfOptionPosition - menuList.getFirstVisiblePosition());

                                                if (v != null) {
                                                    TextView showText = (TextView) v.findViewById(5001);
                                                    if (ActivityCompat21.a.d == 0) {
                                                        showText.setText("การเรียงหนังสือในชั้น: " + sortOptions[dialogPosition].thaiLabel);
                                                    } else {
                                                        showText.setText("Sort My Shelf by: " + sortOptions[dialogPosition].label);
                                                    }

                                                    // Applies the chosen delegate and writes its English
                                                    // label to sort_book_by in either language, so
                                                    // onCreate's prefix matching can read it back next
                                                    // time.
                                                    settings.setDelegate(sortOptions[dialogPosition]);
                                                    SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
                                                    db.execSQL("UPDATE users SET sort_book_by = ? WHERE user_name = ?;",
                                                            new Object[]{sortOptions[dialogPosition].label, GlobalVariables.userProfile.getUserName()});
                                                    db.close();

                                                    sortDialog.dismiss();
                                                }
                                            }
                                        });

                                sortDialog.setContentView(l);
                                sortDialog.show();
                            } else if (selectedMenu.contains("My The 1 Card")) {
                                if (GlobalVariables.userProfile == null) {
                                    GlobalVariables.loadUserProfile(EinkSettingActivity.this);
                                }

                                // Show dialog to ask user to login first
                                if (!GlobalVariables.userProfile.hasUrl()) {
                                    ASKActivity.showRequestTheOneLoginDialog(EinkSettingActivity.this);
                                    return;
                                }
                                Intent intent_subscribe = new Intent(EinkSettingActivity.this, WebViewClientActivity.class);
                                intent_subscribe.putExtra("url", AppConfig.customerInfoUrl);
                                startActivityForResult(intent_subscribe, 0);

                            }
                        } else {
                            // The guest list acts on only two items, privilege and thumbnail
                            // refresh; other guest rows do nothing once the connectivity check has
                            // passed.
                            if (selectedMenu.toLowerCase().contains("my privilege")) {


                                Intent intent_subscribe = new Intent(EinkSettingActivity.this, WebViewClientActivity.class);
                                intent_subscribe.putExtra("url", AppConfig.privilegeUrl);

                                startActivityForResult(intent_subscribe, 0);
                            } else if (selectedMenu.toLowerCase().contains("refresh book thumbnails")) {
                                settings.deleteThumbnails(EinkSettingActivity.this);
                            }
                        }
                    }

                }
            });
        }


        // On the ASK vendor, the value captured earlier in userType is passed back to
        // ActivityCompat21.a.a, and then the screen texts are relabelled. Any other value, or any
        // other vendor, skips both steps.
        if ("ASK".equals(AppConfig.vendorCode)) {
            if (userType == 0) {
                ActivityCompat21.a.a(0);
                updateLabels();
            } else if (userType == 1) {
                ActivityCompat21.a.a(1);
                updateLabels();
            }
        }
    }


    /**
     * Each resume reattaches the adapter matching isMebUser, resets sortBy to the default option's
     * label in the active language, redraws the regular list, and then relabels the header and
     * buttons.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (!GlobalVariables.isMebUser) {
            this.menuList.setAdapter(menuAdapter);
        } else {
            this.menuList.setAdapter(guestMenuAdapter);
        }
        if (ActivityCompat21.a.d == 0) {

            sortBy = ShelfOptions.getDefaultSortOption().thaiLabel;
        } else {
            sortBy = ShelfOptions.getDefaultSortOption().label;
        }
        menuAdapter.notifyDataSetChanged();
        updateLabels();
    }

    /**
     * Builds rows for signed-in users. ONE builds read sections[0]; other builds read sections[1]
     * when userProfile.order is 1 and sections[2] otherwise. getCount, getItem and getView all
     * follow this same selection.
     */
    public final class MenuAdapter extends BaseAdapter {

        /**
         * Called by the refresh dialog. isPdf chooses which field and which "refresh_*_page"
         * column are updated, and the redraw then shows the new interval in the row.
         */
        public final void setRefreshInterval(int value) {

            if (isPdf == true) {
                settings.refreshPdfPage = value;
                UserSettings.updateUserSetting("refresh_pdf_page", settings.refreshPdfPage);

            } else {
                settings.refreshEpubPage = value;
                UserSettings.updateUserSetting("refresh_epub_page", settings.refreshEpubPage);
            }

            this.notifyDataSetChanged();

        }

        @Override
        public final int getCount() {
            if ("ONE".equals(AppConfig.appCode)) {
                return sections[0].labels.length;
            } else {
                if (GlobalVariables.userProfile.order == 1) {
                    return sections[1].labels.length;
                } else {
                    return sections[(2)].labels.length;
                }
            }
        }

        /**
         * Returns the English label, not the localized one. The activity's click handler depends
         * on this for its substring checks.
         */
        @Override
        public Object getItem(int position) {

            if ("ONE".equals(AppConfig.appCode)) {
                return sections[0].labels[position];
            } else {
                if (GlobalVariables.userProfile.order == 1) {
                    return sections[1].labels[position];
                } else {
                    return sections[(2)].labels[position];
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a new RelativeLayout for every call, ignoring any view passed in for reuse. Each
         * row holds a label (id 5001), a switch icon (5002), a PDF interval text (5003) and an
         * EPUB interval text (5004). The three extras start hidden, and only the one matching the
         * row's English title is shown. The dialogs later find the label through id 5001.
         */
        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            convertView = new RelativeLayout(EinkSettingActivity.this);
            final MenuItemViewHolder holder = new MenuItemViewHolder();
            convertView.setTag(holder);

            pdfRefreshInterval = settings.getRefreshPdfPage();
            epubRefreshInterval = settings.getRefreshEpubPage();
            // Row height is 50 × layoutScale pixels, for example 80 px when layoutScale is 1.6.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, (int) (50 * layoutScale));
            convertView.setLayoutParams(layoutParams);
            convertView.setPadding(0, 0, 10, 0);
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams5.addRule(RelativeLayout.CENTER_VERTICAL);
            // Both interval texts share this LayoutParams object, which is right-aligned and 30 dp
            // high; it is 100 dp wide for the Thai texts and 130 dp for English.
            layoutParams5.height = (int) GlobalVariables.dpToPx(30, EinkSettingActivity.this);

            if (ActivityCompat21.a.d == 0) {
                layoutParams5.width = (int) GlobalVariables.dpToPx(100, EinkSettingActivity.this);
            } else {
                layoutParams5.width = (int) GlobalVariables.dpToPx(130, EinkSettingActivity.this);
            }

            RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams6.addRule(RelativeLayout.CENTER_VERTICAL);
            holder.iconView = new ImageView(EinkSettingActivity.this);
            holder.iconView.setId(5002);
            holder.iconView.setLayoutParams(layoutParams6);
            holder.iconView.setVisibility(View.GONE);

            // Assigning these fields here means they always point to the most recently built row's
            // views, not necessarily the refresh rows.
            pdfRefreshText = new TextView(EinkSettingActivity.this);
            pdfRefreshText.setId(5003);
            pdfRefreshText.setLayoutParams(layoutParams5);
            pdfRefreshText.setVisibility(View.GONE);

            epubRefreshText = new TextView(EinkSettingActivity.this);
            epubRefreshText.setId(5004);
            epubRefreshText.setLayoutParams(layoutParams5);
            epubRefreshText.setVisibility(View.GONE);
            holder.labelView = new TextView(EinkSettingActivity.this);
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
            holder.labelView.setLayoutParams(layoutParams1);
            holder.labelView.setId(5001);
            holder.labelView.setPadding(20, 0, 10, 0);
            ((RelativeLayout) convertView).addView(holder.labelView);
            ((RelativeLayout) convertView).addView(holder.iconView);
            ((RelativeLayout) convertView).addView(pdfRefreshText);
            ((RelativeLayout) convertView).addView(epubRefreshText);
            // The switch icon is 80 × 30 dp on tablets and 60 × 24 dp on phones.
            if (GlobalVariables.isTablet(EinkSettingActivity.this)) {
                holder.iconView.getLayoutParams().height = (int) GlobalVariables.dpToPx(30, EinkSettingActivity.this);
                holder.iconView.getLayoutParams().width = (int) GlobalVariables.dpToPx(80, EinkSettingActivity.this);
            } else {
                holder.iconView.getLayoutParams().height = (int) GlobalVariables.dpToPx(24, EinkSettingActivity.this);
                holder.iconView.getLayoutParams().width = (int) GlobalVariables.dpToPx(60, EinkSettingActivity.this);
            }
            pdfRefreshText.setTextSize(25 * headerTextScale);
            epubRefreshText.setTextSize(25 * headerTextScale);
            holder.labelView.setTextSize(28 * headerTextScale);
            holder.labelView.setTypeface(uiTypeface);

            if (GlobalVariables.userProfile == null) {
                GlobalVariables.loadUserProfile(EinkSettingActivity.this);
            }
            // rawTitles holds the English labels used for matching, and translateTitles holds the
            // display text, which is localizedLabels only when ActivityCompat21.a.d is 0.
            String[] rawTitles;
            String[] translateTitles;
            if ("ONE".equals(AppConfig.appCode)) {
                rawTitles = sections[0].labels;
                if (ActivityCompat21.a.d == 0) {
                    translateTitles = sections[0].localizedLabels;
                } else {
                    translateTitles = sections[0].labels;
                }
            } else {
                if (GlobalVariables.userProfile.order == 1) {
                    rawTitles = sections[1].labels;
                    if (ActivityCompat21.a.d == 0) {
                        translateTitles = sections[1].localizedLabels;
                    } else {
                        translateTitles = sections[1].labels;
                    }
                } else {
                    rawTitles = sections[(2)].labels;
                    if (ActivityCompat21.a.d == 0) {
                        translateTitles = sections[2].localizedLabels;
                    } else {
                        translateTitles = sections[2].labels;
                    }
                }
            }

            holder.labelView.setTextColor(Color.BLACK);
            holder.labelView.setText(translateTitles[position]);
            // Special rows are matched by exact English title, so changing a label string in
            // ShelfOptions stops its extra control from appearing.
            if (rawTitles[position].equals("Sort My Shelf by")) {
                if (ActivityCompat21.a.d == 0) {
                    holder.labelView.setText("การเรียงหนังสือในชั้น: " + sortBy);
                } else {
                    holder.labelView.setText("Sort My Shelf by: " + sortBy);
                }
            } else {
                // The switch updates both its image and the saved sync flag immediately, with no
                // redraw of the list.
                if (rawTitles[position].equals("Sync Reading Page Across Devices")) {
                    holder.iconView.setVisibility(View.VISIBLE);
                    if (settings.isSyncReadingPageEnabled()) {
                        holder.iconView.setBackgroundResource(R.drawable.switch_on);
                    } else {
                        holder.iconView.setBackgroundResource(R.drawable.switch_off);
                    }
                    holder.iconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getOuterActivity().settings.isSyncReadingPageEnabled()) {
                                holder.iconView.setBackgroundResource(R.drawable.switch_off);
                                getOuterActivity().settings.setSyncReadingPageEnabled(false);
                            } else {
                                holder.iconView.setBackgroundResource(R.drawable.switch_on);
                                getOuterActivity().settings.setSyncReadingPageEnabled(true);
                            }
                        }
                    });
                } else if (rawTitles[position].equals("Screen Refresh PDF")) {
                    pdfRefreshText.setVisibility(View.VISIBLE);

                    // An interval of 1 shows "Always" (or its Thai form) with extra left padding
                    // scaled by density. Any other value reads, for example, "Every 10 Page" when
                    // the interval is 10.
                    if (ActivityCompat21.a.d == 0) {
                        if (pdfRefreshInterval == 1) {
                            pdfRefreshText.setPadding((int) (35 * density), 0, 0, 0);
                            pdfRefreshText.setText("ทุกหน้า");
                        } else {
                            pdfRefreshText.setText("ทุก " + pdfRefreshInterval + " หน้า");
                        }
                    } else {
                        if (pdfRefreshInterval == 1) {
                            pdfRefreshText.setPadding((int) (60 * density), 0, 0, 0);
                            pdfRefreshText.setText("Always");
                        } else {
                            pdfRefreshText.setText("Every " + pdfRefreshInterval + " Page");
                        }
                    }
                } else if (rawTitles[position].equals("Screen Refresh EPUB")) {
                    epubRefreshText.setVisibility(View.VISIBLE);

                    // EPUB rows always use the "Every N Page" form, since epubPageOptions never
                    // offers 1.
                    if (ActivityCompat21.a.d == 0) {
                        epubRefreshText.setText("ทุก " + epubRefreshInterval + " หน้า");
                    } else {
                        epubRefreshText.setText("Every " + epubRefreshInterval + " Page");
                    }
                } else if (rawTitles[position].equals("My Shelf Option")) {
                    // This row chooses Thai through GlobalVariables.getEffectiveLanguageMode()
                    // rather than ActivityCompat21.a.d, and takes index 1 of the label arrays when
                    // the shelf shows as a list.
                    if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                        holder.labelView.setText("รูปแบบของชั้นหนังสือ : " + (settings.isShowAsList() ? thaiShelfOptions[1] : thaiShelfOptions[0]));
                    } else {

                        holder.labelView.setText("My Shelf Option : " + (settings.isShowAsList() ? viewModeLabels[1] : viewModeLabels[0]));
                    }
                }
            }
            return convertView;
        }

        /**
         * Gives the switch's click listener the enclosing activity, so it can reach the shared
         * settings object.
         */
        final EinkSettingActivity getOuterActivity() {
            return EinkSettingActivity.this;
        }

        /**
         * Attached to each row as its tag. Because getView builds a new row every time, a holder
         * is never read back from a reused view.
         */
        final class MenuItemViewHolder {

            ImageView iconView; // Use an icon view for the image
            TextView labelView;// Use a label view for the label

        }
    }

    /**
     * Builds rows for guest users, always from sections[0]. Each row has only a label, with id
     * 5001.
     */
    public final class GuestMenuAdapter extends BaseAdapter {
        private EinkSettingActivity activity;

        public GuestMenuAdapter() {
            activity = EinkSettingActivity.this;

        }

        @Override
        public final int getCount() {

            // Reads sections through the stored activity reference, so sections must already be
            // set by onCreate.
            return activity.sections[0].labels.length;
        }

        public Object getItem(int position) {

            return activity.sections[0].labels[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Like MenuAdapter, this creates a fresh row on every call instead of reusing the view
         * passed in.
         */
        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            RelativeLayout convertViewCopy = new RelativeLayout(activity);
            convertView = convertViewCopy;

            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, (int) (50 * layoutScale));
            convertView.setLayoutParams(layoutParams);
            convertView.setPadding(0, 0, 10, 0);
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            TextView viewCopy = new TextView(activity);
            TextView labelView = viewCopy;


            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
            labelView.setLayoutParams(layoutParams1);
            labelView.setPadding(20, 0, 10, 0);

            ((RelativeLayout) convertView).addView(labelView);


            // Shows localizedLabels when ActivityCompat21.a.d is 0 and the English labels
            // otherwise; getItem always returns the English one.
            if (ActivityCompat21.a.d == 0) {
                labelView.setText(activity.sections[0].localizedLabels[position]);
            } else {
                labelView.setText(activity.sections[0].labels[position]);
            }

            labelView.setTextColor(Color.BLACK);
            labelView.setTextColor(Color.BLACK);
            labelView.setTypeface(uiTypeface);
            labelView.setId(5001);
            // This later padding replaces the earlier one, adding 20 px at the top and bottom of
            // the label.
            labelView.setPadding(20, 20, 10, 20);
            labelView.setTextSize(28 * headerTextScale);
            String[] rawTitles = sections[0].labels;
            return convertView;
        }
    }

    /**
     * Shows a fixed string array in a choice dialog. No items are passed to the superclass, so
     * getCount reports the array length and getView reads the array directly.
     */
    final class StringOptionAdapter extends ArrayAdapter<String> {
        private String[] items;
        private Context context;

        public StringOptionAdapter(Context context, String[] items) {
            super(context, R.layout.epubfontrowlayout);
            this.context = context;
            this.items = items;
        }

        @Override
        public final int getCount() {
            return items.length;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A view passed in for reuse keeps its inflated layout; only its text and styling are
            // reapplied.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.actiontextview_eink, parent, false);

            }
            TextView actionText = (TextView) convertView.findViewById(R.id.actionTextView_eink);

            actionText.setText(items[position]);
            actionText.setBackgroundResource(R.drawable.border_dialog_eink);
            actionText.setTextColor(Color.BLACK);
            actionText.setTypeface(uiTypeface);
            // The later calls take effect: the size becomes 26 × mainTabActivity.textScale, and
            // the white colour replaces the border drawable as the background.
            actionText.setTextSize(24);
            actionText.setBackgroundColor(Color.parseColor("#ffffff"));
            actionText.setTextSize(26 * GlobalVariables.mainTabActivity.textScale);
            // The row height comes from mainTabActivity.scale, so a main tab activity must exist
            // while this dialog is shown.
            actionText.getLayoutParams().height = (int) (35 * GlobalVariables.mainTabActivity.scale);
            return convertView;

        }

    }

    /**
     * Lists sort options for the sort dialog. The tapped position indexes the same array the
     * activity holds, so the handler can read sortOptions[position] directly.
     */
    final class SortOptionAdapter extends ArrayAdapter<SortOption> {
        private SortOption[] options;
        private Context context;

        public SortOptionAdapter(Context context, SortOption[] options) {
            super(context, R.layout.epubfontrowlayout);
            this.context = context;
            this.options = options;
        }

        @Override
        public final int getCount() {
            return options.length;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.actiontextview_eink, parent, false);

            }
            TextView actionText = (TextView) convertView.findViewById(R.id.actionTextView_eink);

            // Shows each option's Thai label when ActivityCompat21.a.d is 0, and its English label
            // otherwise.
            if (ActivityCompat21.a.d == 0) {
                actionText.setText(options[position].thaiLabel);
            } else {
                actionText.setText(options[position].label);
            }
            actionText.setBackgroundResource(R.drawable.border_dialog_eink);
            actionText.setTextColor(Color.BLACK);
            actionText.setTypeface(uiTypeface);
            actionText.setTextSize(24);
            actionText.setBackgroundColor(Color.parseColor("#ffffff"));
            actionText.setTextSize(26 * GlobalVariables.mainTabActivity.textScale);
            actionText.getLayoutParams().height = (int) (35 * GlobalVariables.mainTabActivity.scale);
            return convertView;

        }

    }

    /**
     * Lists refresh intervals in page counts. Values are formatted here, while the dialog handler
     * maps the tapped position back to the matching int array.
     */
    final class PageOptionAdapter extends ArrayAdapter<Integer> {
        private int[] steps;
        private Context context;

        public PageOptionAdapter(Context context, int[] steps) {
            super(context, R.layout.epubfontrowlayout);
            this.context = context;
            this.steps = steps;
        }

        @Override
        public final int getCount() {
            return steps.length;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.actiontextview_eink, parent, false);

            }
            TextView actionText = (TextView) convertView.findViewById(R.id.actionTextView_eink);

            if (ActivityCompat21.a.d == 0) {
                // A step of 1 reads "Always" (or its Thai form), and any other step reads as a
                // page count. For example, 20 becomes "Every 20 Page".
                if (steps[position] == 1) {
                    actionText.setText("ทุกหน้า");
                } else {
                    actionText.setText("ทุก " + steps[position] + " หน้า");
                }
            } else {
                if (steps[position] == 1) {
                    actionText.setText("Always");
                } else {
                    actionText.setText("Every " + steps[position] + " Page");
                }
            }
            actionText.setBackgroundResource(R.drawable.border_dialog_eink);
            actionText.setTextColor(Color.BLACK);
            actionText.setTypeface(uiTypeface);
            actionText.setTextSize(24);
            actionText.setBackgroundColor(Color.parseColor("#ffffff"));
            actionText.setTextSize(26 * GlobalVariables.mainTabActivity.textScale);
            actionText.getLayoutParams().height = (int) (35 * GlobalVariables.mainTabActivity.scale);
            return convertView;

        }

    }


}
