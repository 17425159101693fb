/*
 * Hosts the app's main tab screen and routes the user between the shelf, the store and the
 * collection picker. onCreate picks a layout, derives the pixel scale factors, sizes and wires the
 * header buttons, then builds the tabs, each backed by a child activity started from an Intent.
 * The tab-change listener, onResume and onPause reach into the current child through
 * getLocalActivityManager().getActivity(tag) to sync edit mode, redraw the shelf and set the
 * header title. The store path runs from the market or buffet button through selectStoreBundle and
 * checkStoreAccess, either to openNewEntry or to a verify-code dialog whose request is answered in
 * onTaskFinished. The collection picker is launched with request code 100 and handled in
 * onActivityResult, using the static currentCollectionId together with the collectionPending and
 * isSynced flags.
 */
package com.belroto.meb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat21;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.belroto.meb.eink.EinkActivity;
import com.belroto.meb.eink.EinkMainSettingActivity;
import com.belroto.meb.eink.EinkMyCloudActivity;
import com.belroto.meb.eink.EinkViewMyCollectionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpRequestTask;
import unnamed.CollectionItem;
import unnamed.AppConfig;
import unnamed.StoreBundle;
import unnamed.FontUtil;
import unnamed.UserAccount;
import unnamed.Controller;

public class MainTabViewActivity extends ASKTabActivity {
    /**
     * Endpoint that submitVerifyCode posts to. It is assembled once, in the static initializer,
     * from AppConfig.serverHost.
     */
    private static final String storeApiUrl;
    /**
     * Id of the collection the shelf is showing; 0 means the whole shelf. It is static, so it
     * outlives an activity instance. onActivityResult keeps it equal to the static
     * currentCollectionId of MyBookActivity or EinkActivity.
     */
    public static int currentCollectionId;
    public Button collectionButton;
    public Button editButton;
    public TabHost tabHost;
    private TextView headerTextView;
    private TextView myShelfTabTitle;
    private TextView archiveTabTitle;
    private TextView websiteTabTitle;
    private TextView contactTabTitle;
    private TextView wishListTabTitle;
    private TextView settingTabTitle;
    private Button marketButton;
    /**
     * False until a shelf sync path has run. The tab listener uses it to choose between redrawing
     * the shelf and calling validateSyncOnResume. onResume sets it back to false whenever a
     * non-shelf tab is current.
     */
    boolean isSynced = false;
    public View headerLayout;
    public ImageView shelfBannerBackground;
    public TextView shelfTitleLabel;
    public ImageView logoImageView;
    private Button buffetButton;
    /**
     * Cached cloud-tab children. The tab listener fills one of these the first time the "mycloud"
     * tab is selected, depending on whether the child is the e-ink or the standard class.
     */
    MyCloudActivity myCloudTabActivity = null;
    EinkMyCloudActivity eInkMyCloudTabActivity = null;
    /**
     * Toast text used in onTaskFinished when a "userSearchBundleType" request comes back without
     * success.
     */
    private String openErrorMessage = "Cannot open " + AppConfig.mainSectionTitle;
    /**
     * Name returned by the collection picker. It is shown as the header and shelf title while
     * currentCollectionId is not 0.
     */
    private String currentCollectionName = "";
    /**
     * Number of collection rows counted by getRootActivity just before the picker opens.
     * onActivityResult forces a shelf reload when this exceeds GlobalVariables.displayCount.
     */
    private int collectionSize = 0;
    /**
     * Set when the collection picker is launched and cleared when its result reaches a matching
     * shelf child. While it is true, onResume does not call validateSyncOnResume on the shelf.
     */
    public boolean collectionPending = false;
    /**
     * Pixels per dp, taken from dpToPx(1) in onCreate. It is the base of the scale field below.
     */
    private float baseScale = 1;
    /**
     * Layout multiplier in pixels. onCreate sets it to ratio × width scale × baseScale. Every
     * fixed size in this class is a dp-like number multiplied by it, for example 28 × scale for
     * button heights.
     */
    public float scale = 1;
    /**
     * Text multipliers, derived from scale through FontUtil density factors. They feed the
     * setTextSize calls made with unit 1 (dip).
     */
    public float textScale = 1;
    public float smallTextScale = 1;
    /**
     * Single Toast that showToast reuses, so that a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast2;
    private Typeface primaryTypeface;
    private Typeface secondaryTypeface;

    /**
     * Bundles returned by the last "userSearchBundleType" response. The list is cleared and
     * refilled on each successful reply.
     */
    private ArrayList<StoreBundle> searchedBundles;
    /**
     * Collections of the current user, rebuilt by getRootActivity from the collections table each
     * time the collection button is pressed.
     */
    private ArrayList<CollectionItem> collectionItems;
    private ImageView theOneBannerImage;
    private int unusedCount = 0;

    static {
        new StringBuilder("https://").append(AppConfig.serverHost).append("/private/meb/api/released/index.php");
        // storeApiUrl is final, so it is fixed at class load. A change to AppConfig.serverHost
        // made afterwards has no effect on it.
        storeApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
        currentCollectionId = 0;
    }

    /**
     * Adds a "_1" index before the .jpgmeb extension of every thumbnail in the directory, so
     * "cover.jpgmeb" becomes "cover_1.jpgmeb". Files without that extension are left as they are.
     * A rename failure is printed and the loop moves on to the next file.
     */
    void renameThumbnailFiles(File directory) {
        ArrayList<File> files = new ArrayList<File>(GlobalVariables.listAllFiles(directory).values());
        if (!files.isEmpty()) {
            for (File file : files) {
                // Files that already carry an index suffix mean the renaming was done before
                if (file.getName().contains("_")) {
                    return;
                }
                if (file.getName().endsWith(".jpgmeb")) {
                    try {
                        GlobalVariables.renameFile(file, file.getName().replace(".jpgmeb", "_1.jpgmeb"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The action bar colour is always set. The header strip gets the same parsed colour only on
     * non-e-ink builds, so on e-ink the layout keeps its own background.
     */
    public final void applyHeaderColor(String hexColor) {
        GlobalVariables.setActionBarColor(this, hexColor);

        if (!AppConfig.isEinkReader) {
            headerLayout.setBackgroundColor(GlobalVariables.parseHexColor(hexColor));
        }
        GlobalVariables.stubHookI();
    }

    /**
     * Lays out the market and buffet buttons and then, when title is not null, the header and
     * shelf labels. onBundleInfoLoaded passes null, which refreshes only the buttons. The tab
     * listener, onResume, onCreate and openTheOneCardLogin call it with a title.
     */
    public final void updateHeaderTitle(String title) {
        // showBuffet stays false unless multi-category buffet is enabled. It becomes true with
        // exactly one visible shelf, or with two when at least one entry of shelfBooks is not
        // expired. Any other count, or an empty map in the two-shelf case, hides the buffet
        // button.
        boolean showBuffet = false;
        if (AppConfig.hasMultiCatBuffet) {
            if (GlobalVariables.visibleShelfCount == 1) {
                showBuffet = true;
            } else if (GlobalVariables.visibleShelfCount == 2 && GlobalVariables.shelfBooks != null && !GlobalVariables.shelfBooks.isEmpty()) {
                Iterator<StoreBundle> it = GlobalVariables.shelfBooks.values().iterator();
                // Stops at the first unexpired bundle. Example: bundles {expired, active} give
                // showBuffet = true on the second step. All expired runs until hasNext is false
                // and leaves it false.
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (!it.next().isExpired()) {
                        showBuffet = true;
                        break;
                    }
                }
            }
        }
        new StringBuilder("isBuffetButtonShow = ").append(showBuffet).append("\n GlobalVariables.bundleShowType = ").append(GlobalVariables.visibleShelfCount).append("GlobalVariables.userStoreBundleList = ").append(GlobalVariables.shelfBooks);
        GlobalVariables.stubHookN();
        // When the store is enabled, ASK and CUB builds size the market button in one of two ways.
        // Next to a visible buffet button it wraps its content (-2 is WRAP_CONTENT) with only a
        // right margin. Alone it takes a fixed 90 × scale width with margins on both sides. Other
        // vendors keep their layout width and only get visibility set.
        boolean hasStore = AppConfig.hasStore;
        if (hasStore) {
            if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode)) {
                if (showBuffet) {
                    this.marketButton.getLayoutParams().width = -2;
                    ((LinearLayout.LayoutParams) this.marketButton.getLayoutParams()).setMargins(0, 0, (int) (scale * 3), 0);
                } else {
                    this.marketButton.getLayoutParams().width = (int) (scale * 90);
                    ((LinearLayout.LayoutParams) this.marketButton.getLayoutParams()).setMargins((int) (scale * 3), 0, (int) (scale * 3), 0);
                }
            }
            this.marketButton.setVisibility(View.VISIBLE);
        } else {
            this.marketButton.setVisibility(View.GONE);
        }
        if (showBuffet) {
            if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode)) {
                // The buffet button mirrors the market rule: it wraps its content when the market
                // button is beside it (with a wider 10 × scale right margin on tablets) and takes
                // a fixed 90 × scale width when alone. Example: scale 1.6 gives 144 px.
                if (hasStore) {
                    this.buffetButton.getLayoutParams().width = -2;
                    ((LinearLayout.LayoutParams) buffetButton.getLayoutParams()).setMargins(0, 0, (int) (scale * 3), 0);
                    if (GlobalVariables.isTablet(this)) {
                        ((LinearLayout.LayoutParams) buffetButton.getLayoutParams()).setMargins(0, 0, (int) (scale * 10), 0);
                    }
                } else {
                    this.buffetButton.getLayoutParams().width = (int) (scale * 90);
                    ((LinearLayout.LayoutParams) buffetButton.getLayoutParams()).setMargins((int) (scale * 3), 0, (int) (scale * 3), 0);
                }
            }
            this.buffetButton.setVisibility(View.VISIBLE);
        } else {
            // With the buffet hidden, the market button goes back to wrap width for every vendor,
            // which replaces the fixed 90 × scale width set just above.
            this.marketButton.getLayoutParams().width = -2;
            this.buffetButton.setVisibility(View.GONE);
        }
        if (title != null) {
            // By default the header text is hidden and holds the title, or an empty string when
            // store and buffet are both on. The e-ink and NIP checks below then override
            // visibility, and e-ink always keeps the real title.
            this.headerTextView.setVisibility(View.GONE);
            if (AppConfig.hasStore && AppConfig.hasMultiCatBuffet) {
                this.headerTextView.setText("");
            } else {
                this.headerTextView.setText(title);
            }
            if (AppConfig.isEinkReader) {
                this.headerTextView.setVisibility(View.VISIBLE);
                this.headerTextView.setText(title);
            }
            if ("NIP".equals(AppConfig.vendorCode)) {
                this.headerTextView.setVisibility(View.GONE);
                this.headerTextView.setText(title);
                // On NIP the visible title is shelfTitleLabel. It shows the collection name only
                // when a collection is open and the title is a shelf title, matched by "Shelf" or
                // by the escaped mode-0 word. Example: id 3 and "Ann's Shelf" show the collection
                // name, while id 3 and "Setting" show "Setting".
                if (currentCollectionId == 0 || !(title.contains("Shelf") || title.contains("\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d"))) {
                    shelfTitleLabel.setText(title);
                } else {
                    shelfTitleLabel.setText(currentCollectionName);
                }
            }
        }
    }

    /**
     * Sends the code entered in the checkStoreAccess dialog to the "userAssignBundleTypebyCode"
     * endpoint, together with the profile's filePath as token and the app id, type, platform and
     * version. Nothing happens when offline. The answer arrives in onTaskFinished, whose action
     * check uses startsWith on the same "userAssignBundleTypebyCode/" prefix.
     */
    public final void submitVerifyCode(String verifyCode) {
        if (isNetworkAvailable()) {
            JSONObject json = new JSONObject();
            String token = GlobalVariables.userProfile.filePath;
            String appVer = "";
            try {
                // If the package lookup fails, app_ver is sent as an empty string instead of
                // aborting the request.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVer = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            try {
                json.put("token", token);
                json.put("verify_code", verifyCode);
                json.put("app_id", AppConfig.appCode);
                json.put("app_type_id", AppConfig.storeType);
                json.put("app_platform", "AND");
                json.put("app_ver", appVer);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new HttpRequestTask("userAssignBundleTypebyCode/", "Bundle", "userAssignBundleTypebyCode", json, this, false).execute(new String[]{storeApiUrl});
            // The loading dialog opens after the task is started and is hidden only by the
            // matching branch of onTaskFinished.
            showLoadingDialog((CharSequence) "Loading", "Loading....Please wait");
        }
    }

    @Override
    public final boolean isNetworkAvailable() {
        boolean isAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            isAvailable = true;
        } else {
            Log.v("ASKActivity", "---- No Internet Connection Detected! ----");
        }
        return isAvailable;
    }

    /**
     * Relabels the header buttons and tab titles for the current language mode: mode 0 uses the
     * escaped labels, every other mode uses English. Each tab-title field is null-checked because
     * it only exists when onCreate built that tab. It runs at the end of onCreate and again at the
     * start of each onResume, so a language change shows up when the screen returns.
     */
    public final void openTheOneCardLogin() {
        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            this.editButton.setText("\u0e40\u0e25\u0e37\u0e2d\u0e01");
            this.marketButton.setText("\u0e23\u0e49\u0e32\u0e19\u0e2d\u0e35\u0e1a\u0e38\u0e4a\u0e01");
            this.collectionButton.setText("\u0e04\u0e2d\u0e25\u0e40\u0e25\u0e47\u0e04\u0e0a\u0e31\u0e48\u0e19");
            if (AppConfig.hasMultiCatBuffet) {
                if (GlobalVariables.isTablet(this)) {
                    this.buffetButton.setText(AppConfig.bookstoreTitle);
                } else {
                    this.buffetButton.setText(AppConfig.bookstoreLabel);
                }
            }
            this.myShelfTabTitle.setText("\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
            if (this.archiveTabTitle != null) {
                if (AppConfig.isAskOrOneBrand) {
                    this.archiveTabTitle.setText("\u0e21\u0e32\u0e22\u0e04\u0e25\u0e32\u0e27\u0e14\u0e4c");
                } else {
                    this.archiveTabTitle.setText("\u0e2d\u0e32\u0e44\u0e04\u0e1f\u0e4c");
                }
            }
            if ("NIP".equals(AppConfig.vendorCode) && this.wishListTabTitle != null) {
                this.wishListTabTitle.setText("\u0e27\u0e34\u0e0a\u0e25\u0e34\u0e2a\u0e15\u0e4c");
            }
            if (this.contactTabTitle != null) {
                this.contactTabTitle.setText("\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e40\u0e23\u0e32");
            }
            if (this.settingTabTitle != null) {
                this.settingTabTitle.setText("\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32");
            }
            if (!"one".equals("nwe") && this.websiteTabTitle != null) {
                this.websiteTabTitle.setText("\u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c");
            }
            // This sets the header to the setting label, but onResume calls this method first and
            // ends with its own updateHeaderTitle call, which replaces that header.
            updateHeaderTitle("\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32");

        } else {
            this.editButton.setText("Edit");
            this.collectionButton.setText("Collection");
            if (AppConfig.hasMultiCatBuffet) {
                if (GlobalVariables.isTablet(this)) {
                    this.buffetButton.setText(AppConfig.mainSectionTitle);
                } else {
                    this.buffetButton.setText(AppConfig.mainSectionName);
                }
            }
            this.marketButton.setText("eBookStore");
            if (this.archiveTabTitle != null) {
                if (AppConfig.isAskOrOneBrand) {
                    this.archiveTabTitle.setText("My Cloud");
                } else {
                    this.archiveTabTitle.setText("Archive");
                }
            }
            if ("NIP".equals(AppConfig.vendorCode)) {
                if (this.wishListTabTitle != null) {
                    this.wishListTabTitle.setText("Wish List");
                }
            } else {
                if (this.contactTabTitle != null) {
                    this.contactTabTitle.setText("Contact Us");
                }
                // For non-NIP vendors the market label ends up as AppConfig.storeName, overriding
                // the "eBookStore" text set a few lines above.
                this.marketButton.setText(AppConfig.storeName);
            }
            if (this.myShelfTabTitle != null) {
                this.myShelfTabTitle.setText("My Shelf");
            }
            if (this.settingTabTitle != null) {
                this.settingTabTitle.setText("Setting");
            }
            // The website label is not touched for the ONE app or for NIP, where onCreate either
            // builds no website tab or builds a wishlist tab instead.
            if (!(this.websiteTabTitle == null || "ONE".equals(AppConfig.appCode) || "NIP".equals(AppConfig.vendorCode))) {
                this.websiteTabTitle.setText("Website");
            }
            updateHeaderTitle("Setting");
        }
        String currentTab = this.tabHost.getCurrentTabTag();
        Activity act;
        // Only the shelf child is asked to refresh its own button labels. The archive child, which
        // is the same class, is not refreshed here.
        if (currentTab.equals("mybook")) {
            act = getLocalActivityManager().getActivity(currentTab);
            if (AppConfig.isEinkReader && (act instanceof EinkActivity)) {
                EinkActivity mybookAct = (EinkActivity) act;
                if (mybookAct != null) {
                    mybookAct.updateButtonLabels();
                }
            } else if (act instanceof MyBookActivity) {
                MyBookActivity mybookAct = (MyBookActivity) act;
                if (mybookAct != null) {
                    mybookAct.updateButtonLabels();
                }
            }
        }
    }

    /**
     * Reads every collection row of the logged-in user into collectionItems and stores the count
     * in collectionSize. No rows gives an empty list and size 0. The collection button calls it
     * just before opening the picker, so onActivityResult compares the count from that moment with
     * GlobalVariables.displayCount. The cursor and the database are closed before returning.
     */
    public final void getRootActivity() {
        SQLiteDatabase mDb = GlobalVariables.dbHelper.getReadableDatabase();
        Cursor mCursor = mDb.rawQuery("SELECT * FROM collections WHERE user_name = ?", new String[]{GlobalVariables.userProfile.getUserName()});
        if (mCursor.moveToFirst()) {
            new StringBuilder("loadCollectionFromDB total collection in database ").append(mCursor.getCount());
            GlobalVariables.stubHookN();
            this.collectionItems = new ArrayList();
            // A do/while is valid here because moveToFirst already returned true. The loop ends
            // once moveToNext steps past the last row.
            do {
                CollectionItem collectionItem = new CollectionItem();
                collectionItem.collectionId = mCursor.getInt(mCursor.getColumnIndex("collection_id"));
                collectionItem.collectionName = mCursor.getString(mCursor.getColumnIndex("collection_name"));
                new StringBuilder("Collection ").append(mCursor.getString(mCursor.getColumnIndex("collection_name"))).append(" id = ").append(mCursor.getInt(mCursor.getColumnIndex("collection_id")));
                GlobalVariables.stubHookI();
                this.collectionItems.add(collectionItem);
                mCursor.moveToNext();
            } while (!mCursor.isAfterLast());
        } else {
            this.collectionItems = new ArrayList();
        }
        this.collectionSize = this.collectionItems.size();
        new StringBuilder("before ViewMyCollectionActivity collection size = ").append(this.collectionSize);
        GlobalVariables.stubHookI();
        mCursor.close();
        mDb.close();
    }

    /**
     * Sets the edit button by the first matching case. Library builds hide it. An ABC user with
     * position ≤ 0 gets the student verification label (16 on tablets, 9 on phones) and width 80 ×
     * scale. NIP gets only size and label. Other builds label it Done or Edit from the shelf or
     * archive child's edit mode. Unit 1 in setTextSize is dip.
     */
    public final void updateEditButton() {
        boolean isEditMode = false;
        if (AppConfig.storeFeatures.contains("library")) {
            this.editButton.setVisibility(View.INVISIBLE);
        } else if ("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.position <= 0) {
            int fontSize;
            this.editButton.setText("Student Verification");
            if (GlobalVariables.isTablet(this)) {
                fontSize = 16;
            } else {
                fontSize = 9;
            }
            this.editButton.setTextSize(1, (float) fontSize);
            this.editButton.setVisibility(View.VISIBLE);
            this.editButton.getLayoutParams().width = (int) (scale * 80);
        } else if ("NIP".equals(AppConfig.vendorCode)) {
            this.editButton.setTextSize(1, 30.0f * textScale);
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                this.editButton.setText("\u0e40\u0e25\u0e37\u0e2d\u0e01");
            } else {
                this.editButton.setText("Edit");
            }
        } else if (tabHost != null) {
            float fontSize;
            String currentTab = tabHost.getCurrentTabTag();
            if (currentTab.equals("mybook") || currentTab.equals("archive")) {
                Activity act = getLocalActivityManager().getActivity(currentTab);
                MyBookActivity mybookAct;
                EinkActivity einkAct1;
                if (AppConfig.isEinkReader && (act instanceof EinkActivity)) {
                    einkAct1 = (EinkActivity) act;
                    if (einkAct1 != null) {
                        isEditMode = einkAct1.isEditMode;
                    }
                } else if (act instanceof MyBookActivity) {
                    mybookAct = (MyBookActivity) act;
                    if (mybookAct != null) {
                        isEditMode = mybookAct.isEditMode;
                    }
                }
            }
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                if (isEditMode) {
                    this.editButton.setText("\u0e40\u0e2a\u0e23\u0e47\u0e08");
                } else {
                    this.editButton.setText("\u0e40\u0e25\u0e37\u0e2d\u0e01");
                }
            } else if (isEditMode) {
                this.editButton.setText("Done");
            } else {
                this.editButton.setText("Edit");
            }
            fontSize = 38.0f * textScale;
            if (GlobalVariables.isTablet(this)) {
                fontSize = 38.0f * textScale;
            }
            this.editButton.setTextSize(1, fontSize);
            // The generic branch leaves the button INVISIBLE. The tab listener calls this method
            // when the shelf list is empty, which hides Edit on an empty shelf, while
            // updateEditButtonEinkFallback leaves it VISIBLE.
            this.editButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same case order as updateEditButton, with three differences: text sizes go through
     * setTextSize(float), which uses sp units; the NIP branch sets only the size and no label; the
     * generic branch reads the current tab's child whatever its tag and ends with the button
     * VISIBLE. The tab listener and onCreate pick this variant for unverified ABC users and
     * non-empty shelves.
     */
    public final void updateEditButtonEinkFallback() {
        if (AppConfig.storeFeatures.contains("library")) {
            this.editButton.setVisibility(View.INVISIBLE);
        } else if ("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.position <= 0) {
            int fontSize;
            this.editButton.setText("Student Verification");
            if (GlobalVariables.isTablet(this)) {
                fontSize = 16;
            } else {
                fontSize = 9;
            }
            this.editButton.setTextSize((float) fontSize);
            this.editButton.setVisibility(View.VISIBLE);
            this.editButton.getLayoutParams().width = (int) (scale * 80);
        } else if ("NIP".equals(AppConfig.vendorCode)) {
            this.editButton.setTextSize(1, 30.0f * textScale);
        } else {
            boolean isInEditMode = false;
            float fontSize;
            if (tabHost != null) {
                String currentTab = tabHost.getCurrentTabTag();
                Activity act = getLocalActivityManager().getActivity(currentTab);
                if (AppConfig.isEinkReader && (act instanceof EinkActivity)) {
                    EinkActivity mybookAct = (EinkActivity) act;
                    if (mybookAct != null) {
                        isInEditMode = mybookAct.isEditMode;
                    }
                } else if (act instanceof MyBookActivity) {
                    MyBookActivity mybookAct = (MyBookActivity) act;
                    if (mybookAct != null) {
                        isInEditMode = mybookAct.isEditMode;
                    }
                }
            }
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                if (isInEditMode) {
                    this.editButton.setText("\u0e40\u0e2a\u0e23\u0e47\u0e08");
                } else {
                    this.editButton.setText("\u0e40\u0e25\u0e37\u0e2d\u0e01");
                }
            } else if (isInEditMode) {
                this.editButton.setText("Done");
            } else {
                this.editButton.setText("Edit");
            }
            fontSize = 38.0f * textScale;
            if (GlobalVariables.isTablet(this)) {
                fontSize = 38.0f * textScale;
            }
            this.editButton.setTextSize(fontSize);
            this.editButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decides how to enter the store. When the access condition holds, the store opens through
     * openNewEntry, after a grid-readiness check on old platforms. Otherwise the user is asked for
     * a verification code, which goes to submitVerifyCode. The condition reads the expiry of the
     * shelfBooks entry for the current bundle's type, so selectStoreBundle sets currentBook before
     * calling here.
     */
    public final void checkStoreAccess() {
        new StringBuilder("check currentStoreBundle = ").append(GlobalVariables.currentBook);
        GlobalVariables.stubHookI();
        if (!"amc".equals("nwe") && (!"onelibrary".equals("nwe") || AppConfig.storeFeatures.contains("library"))
                || !GlobalVariables.shelfBooks.isEmpty() && !GlobalVariables.shelfBooks.get(GlobalVariables.currentBook.bundleType).isExpired()
                || AppConfig.storeType != 2) {
            // A list-style store, or any platform newer than SDK 15, goes straight to
            // openNewEntry. Only a grid store on SDK ≤ 15 gets the readiness check.
            if (!GlobalVariables.isStoreAsList() && Build.VERSION.SDK_INT <= 15) {
                boolean readyForGrid;
                if (GlobalVariables.isListLoaded()) {
                    readyForGrid = true;
                } else {
                    readyForGrid = !ActivityCompat21.a.e("3.01_storeasgridtr3");
                }
                // When not ready, the dialog gives two choices handled by StoreAsListClickListener
                // and StoreAsGridClickListener. The store is not opened from here in that case.
                if (readyForGrid) {
                    ActivityCompat21.a.d();
                    openNewEntry(true);
                    return;
                }
                AlertDialog.Builder storeNotReadyDialog = new AlertDialog.Builder(this);
                storeNotReadyDialog.setTitle("\u0e40\u0e02\u0e49\u0e32 Store \u0e44\u0e21\u0e48\u0e44\u0e14\u0e49?");
                storeNotReadyDialog.setIcon(R.drawable.ic_meb);
                storeNotReadyDialog.setMessage("\u0e2b\u0e32\u0e01\u0e04\u0e38\u0e13\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e02\u0e49\u0e32\u0e2a\u0e39\u0e48\u0e2b\u0e19\u0e49\u0e32 Store \u0e44\u0e14\u0e49\n\u0e25\u0e2d\u0e07\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19\u0e2b\u0e19\u0e49\u0e32\u0e15\u0e32 Store \u0e40\u0e1b\u0e47\u0e19 View as List \u0e14\u0e39\u0e44\u0e2b\u0e21?");
                storeNotReadyDialog.setPositiveButton("\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19\u0e40\u0e14\u0e35\u0e4b\u0e22\u0e27\u0e19\u0e35\u0e49", new StoreAsListClickListener(this));
                storeNotReadyDialog.setNegativeButton("\u0e44\u0e27\u0e49\u0e17\u0e35\u0e2b\u0e25\u0e31\u0e07", new StoreAsGridClickListener(this));
                storeNotReadyDialog.show();
            } else {
                openNewEntry(true);
            }
        } else {
            // The EditText is final so that the OK listener can read its text once the dialog
            // closes. The second listener argument is null.
            final EditText input2 = new EditText(this);
            showInputDialog("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01\u0e23\u0e2b\u0e31\u0e2a\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c",
                    "\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e23\u0e37\u0e2d\u0e2d\u0e32\u0e08\u0e08\u0e30\u0e1e\u0e49\u0e19\u0e2d\u0e32\u0e22\u0e38\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e41\u0e25\u0e49\u0e27 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01\u0e23\u0e2b\u0e31\u0e2a\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d",
                    input2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainTabViewActivity.this.submitVerifyCode(input2.getText().toString());
                }
            }, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder("==== MainTabViewActivity ==== onActivity Result ").append(requestCode).append(" ").append(resultCode);
        GlobalVariables.stubHookI();
        Activity act;
        String currentTab;
        if (requestCode == 100) {
            if (resultCode == -1) {
                currentTab = this.tabHost.getCurrentTabTag();
                act = getLocalActivityManager().getActivity(currentTab);
                new StringBuilder("check for collection act.getClass().getName() = ").append(act.getClass().getName());
                GlobalVariables.stubHookN();
                if (AppConfig.isEinkReader && (act instanceof EinkActivity)) {
                    // The e-ink branch goes on only when the shelf tab is current. On any other
                    // tab the result is dropped and collectionPending stays set.
                    if (act.getClass().getName().contains("EinkActivity") && currentTab == "mybook") {
                        EinkActivity mybookAct2 = (EinkActivity) act;
                        EinkActivity.currentCollectionId = data.getIntExtra("collection_id", 0);
                        this.currentCollectionName = data.getStringExtra("collection_name");
                        // A changed id reloads the list without forcing. A collection that
                        // isDeletableCollection reports then falls back to id 0 with a forced
                        // reload. When more collections were counted before picking than
                        // displayCount reports, the list is forced to reload again. Example:
                        // collectionSize 5 and displayCount 3 give reloadBookList(true).
                        if (currentCollectionId != EinkActivity.currentCollectionId) {
                            currentCollectionId = EinkActivity.currentCollectionId;
                            mybookAct2.bookListChanged = false;
                            GlobalVariables.isDebugMode = false;
                            mybookAct2.reloadBookList(false);
                        }
                        if (mybookAct2.isDeletableCollection(currentCollectionId)) {
                            currentCollectionId = 0;
                            mybookAct2.reloadBookList(true);
                        }
                        new StringBuilder("currentCollectionSize = ").append(this.collectionSize).append(" , GlobalVariables.currentCollectionSize = ").append(GlobalVariables.displayCount);
                        GlobalVariables.stubHookI();
                        if (this.collectionSize > GlobalVariables.displayCount && currentCollectionId == EinkActivity.currentCollectionId) {
                            mybookAct2.reloadBookList(true);
                        }
                        mybookAct2.collectionTitleView.setText(this.currentCollectionName);
                        new StringBuilder("MainTabViewActivity currentCollectionIdUseforDrawBook = ").append(EinkActivity.currentCollectionId);
                        GlobalVariables.stubHookI();
                        this.collectionPending = false;
                    }
                } else if (act instanceof MyBookActivity && act.getClass().getName().contains("MyBookActivity") && currentTab == "mybook") {
                    MyBookActivity mybookAct3 = (MyBookActivity) act;
                    MyBookActivity.currentCollectionId = data.getIntExtra("collection_id", 0);
                    // For the standard shelf, returning to id 0 also resets
                    // GlobalVariables.defaultShelfName to "My Shelf", so the whole-shelf title is
                    // restored.
                    if (MyBookActivity.currentCollectionId == 0) {
                        GlobalVariables.defaultShelfName = "My Shelf";
                    }
                    this.currentCollectionName = data.getStringExtra("collection_name");
                    if (currentCollectionId != MyBookActivity.currentCollectionId) {
                        currentCollectionId = MyBookActivity.currentCollectionId;
                        mybookAct3.bookListChanged = false;
                        GlobalVariables.isDebugMode = false;
                        mybookAct3.reloadBookList(false);
                    }
                    if (mybookAct3.isDeletableCollection(currentCollectionId)) {
                        currentCollectionId = 0;
                        GlobalVariables.defaultShelfName = "My Shelf";
                        mybookAct3.reloadBookList(true);
                    }
                    new StringBuilder("currentCollectionSize = ").append(this.collectionSize).append(" , GlobalVariables.currentCollectionSize = ").append(GlobalVariables.displayCount);
                    GlobalVariables.stubHookI();
                    if (this.collectionSize > GlobalVariables.displayCount && currentCollectionId == MyBookActivity.currentCollectionId) {
                        mybookAct3.reloadBookList(true);
                    }
                    // The header is replaced by the collection name only for a real collection. Id
                    // 0 leaves the title to the tab listener and onResume.
                    if (MyBookActivity.currentCollectionId != 0) {
                        updateHeaderTitle(this.currentCollectionName);
                    }
                    mybookAct3.collectionTitleView.setText(this.currentCollectionName);
                    new StringBuilder("MainTabViewActivity currentCollectionIdUseforDrawBook = ").append(MyBookActivity.currentCollectionId);
                    GlobalVariables.stubHookI();
                    this.collectionPending = false;
                }
            } else if (resultCode == 0) {
                currentTab = this.tabHost.getCurrentTabTag();
                act = getLocalActivityManager().getActivity(currentTab);
                if (AppConfig.isEinkReader && (act instanceof EinkActivity)) {
                    if (act.getClass().getName().contains("EinkActivity") && currentTab == "mybook") {
                        EinkActivity mybookAct = (EinkActivity) act;
                        this.collectionPending = false;
                        boolean isCleared = false;
                        // On cancel in e-ink mode the header is refreshed only when a collection
                        // is open. The shelf is reset to id 0 and force-reloaded only if that
                        // collection now reports as deletable.
                        if (currentCollectionId != 0) {
                            isCleared = mybookAct.isDeletableCollection(currentCollectionId);
                            updateHeaderTitle(this.currentCollectionName);
                        }
                        if (isCleared) {
                            currentCollectionId = 0;
                            GlobalVariables.defaultShelfName = "My Shelf";
                            mybookAct.bookListChanged = false;
                            GlobalVariables.isDebugMode = false;
                            mybookAct.reloadBookList(true);
                        }
                        new StringBuilder("currentCollectionSize = ").append(this.collectionSize).append(" , GlobalVariables.currentCollectionSize = ").append(GlobalVariables.displayCount);
                        GlobalVariables.stubHookI();
                        // This comparison does not check the collection id, so a cancelled picker
                        // still forces a reload whenever the collection count exceeds
                        // displayCount.
                        if (this.collectionSize > GlobalVariables.displayCount) {
                            mybookAct.reloadBookList(true);
                        }
                    }
                } else if (act instanceof MyBookActivity && act.getClass().getName().contains("MyBookActivity") && currentTab == "mybook") {
                    MyBookActivity mybookAct4 = (MyBookActivity) act;
                    this.collectionPending = false;
                    // Checking for id 0 first keeps isDeletableCollection from being asked about
                    // the whole-shelf id.
                    if (0 != currentCollectionId && mybookAct4.isDeletableCollection(currentCollectionId)) {
                        currentCollectionId = 0;
                        GlobalVariables.defaultShelfName = "My Shelf";
                        mybookAct4.bookListChanged = false;
                        GlobalVariables.isDebugMode = false;
                        mybookAct4.reloadBookList(true);
                    }
                    new StringBuilder("currentCollectionSize = ").append(this.collectionSize).append(" , GlobalVariables.currentCollectionSize = ").append(GlobalVariables.displayCount);
                    GlobalVariables.stubHookI();
                    if (this.collectionSize > GlobalVariables.displayCount) {
                        mybookAct4.reloadBookList(true);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalVariables.stubHookN();
        GlobalVariables.mainTabActivity = this;

        // Feature 1 is Window.FEATURE_NO_TITLE. It has to be requested before setContentView.
        requestWindowFeature(1);
        if (AppConfig.isEinkReader) {
            if (GlobalVariables.isTablet(this)) {
                setContentView(R.layout.einkmaintabviewlayouttablet);
            } else {
                setContentView(R.layout.einkmaintabviewlayout);
            }
        } else if (GlobalVariables.isTablet(this)) {
            setContentView(R.layout.maintabviewlayouttablet);
        } else {
            setContentView(R.layout.maintabviewlayout);
        }
        // Tablets shrink every dimension to 80 %. Example: with dpToPx(1) = 2.0 and a width scale
        // of 1.0, a tablet gets scale = 0.8 × 1.0 × 2.0 = 1.6, so the 28-unit button height
        // becomes 44 px.
        float ratio = 1.0f;
        if (GlobalVariables.isTablet(this)) {
            ratio = 0.8f;
        }
        this.baseScale = GlobalVariables.dpToPx(1.0f, this);
        this.scale = ratio * (FontUtil.getWidthScale(1.0f, this) * this.baseScale);
        // textScale and smallTextScale multiply scale by different FontUtil density factors. They
        // are used for dip-sized text across this class.
        this.textScale = FontUtil.getSmallDensityScale(1, this) * this.scale;
        this.smallTextScale = FontUtil.getDensityScale(1, this) * this.scale;
        // Two faces are loaded from assets: primaryTypeface for buttons and the shelf label, and
        // secondaryTypeface for the header and tab titles.
        this.primaryTypeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
        this.secondaryTypeface = Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);
        // E-ink layouts have their own header text view id. Every later use of headerTextView
        // relies on the id picked here.
        if (AppConfig.isEinkReader) {
            this.headerTextView = (TextView) findViewById(R.id.einkHeaderTextView);
        } else {
            this.headerTextView = (TextView) findViewById(R.id.headerTextView);
        }
        this.marketButton = (Button) findViewById(R.id.marketButton);
        this.headerLayout = (LinearLayout) findViewById(R.id.header);
        this.buffetButton = (Button) findViewById(R.id.buffetButton);
        this.collectionButton = (Button) findViewById(R.id.collectionButton);
        findViewById(R.id.shelfBannerContainer);
        this.shelfBannerBackground = (ImageView) findViewById(R.id.shelfBannerBackground);
        this.shelfTitleLabel = (TextView) findViewById(R.id.myshelfTextLabel);
        this.logoImageView = (ImageView) findViewById(R.id.mainLogoImageView);
        this.collectionButton.setVisibility(View.VISIBLE);
        this.editButton = (Button) findViewById(R.id.editButton);
        // This call has no unit argument, so the 28 × smallTextScale value is read as sp, unlike
        // the dip sizes used for the buttons.
        this.headerTextView.setTextSize(28.0f * smallTextScale);
        this.headerTextView.setTypeface(secondaryTypeface);
        this.headerTextView.setPadding(3, 0, 0, 0);
        this.marketButton.setTextSize(1, 35.0f * textScale);
        this.marketButton.getLayoutParams().height = (int) (scale * 28);
        this.collectionButton.setTextSize(1, 38.0f * textScale);
        this.collectionButton.getLayoutParams().height = (int) (scale * 28);
        this.collectionButton.getLayoutParams().width = (int) (scale * 80);
        "NIP".equals(AppConfig.vendorCode);
        this.buffetButton.setTextSize(1, 35.0f * textScale);
        this.buffetButton.getLayoutParams().height = (int) (scale * 28);
        this.shelfTitleLabel.setTextSize(1, 24.0f * smallTextScale);
        this.shelfTitleLabel.setTypeface(primaryTypeface);
        this.shelfTitleLabel.getLayoutParams().height = (int) (scale * 24);
        // Both forms set single-line mode. The SDK split only chooses which overload is called.
        if (Build.VERSION.SDK_INT >= 17) {
            this.marketButton.setSingleLine(true);
            this.buffetButton.setSingleLine(true);
        } else {
            this.marketButton.setSingleLine();
            this.buffetButton.setSingleLine();
        }
        if (GlobalVariables.isTablet(this)) {
            this.buffetButton.setText(AppConfig.mainSectionTitle);
        } else {
            this.buffetButton.setText(AppConfig.mainSectionName);
        }
        this.editButton.getLayoutParams().height = (int) (scale * 28);
        if ("one".equals("nwe")) {
            this.theOneBannerImage = (ImageView) findViewById(R.id.theone_iconBanner);
            this.theOneBannerImage.getLayoutParams().width = (int) (scale * 70);
            this.theOneBannerImage.getLayoutParams().height = (int) (scale * 70);
            ((RelativeLayout.LayoutParams) this.theOneBannerImage.getLayoutParams()).setMargins(0, (int) (3.0f * scale), 0, 0);
            this.collectionButton.getLayoutParams().width = (int) (75.0f * scale);
            this.marketButton.getLayoutParams().width = (int) (scale * 80);
        } else {
            this.editButton.getLayoutParams().width = (int) (scale * 50);
            this.editButton.setPadding((int) (3.0f * scale), 0, (int) (3.0f * scale), 0);
            this.collectionButton.setPadding((int) (3.0f * scale), 0, (int) (3.0f * scale), 0);
        }
        this.editButton.setTypeface(primaryTypeface);
        this.buffetButton.setTypeface(primaryTypeface);
        this.collectionButton.setTypeface(primaryTypeface);
        this.marketButton.setTypeface(primaryTypeface);

        // NIP replaces the generic sizes with its own 30-unit text, fixed widths, a 60-unit header
        // and a 50-unit logo, and switches the buttons to secondaryTypeface.
        if ("NIP".equals(AppConfig.vendorCode)) {
            this.editButton.getLayoutParams().width = (int) (50.0f * scale);
            this.editButton.getLayoutParams().height = (int) (30.0f * scale);
            this.editButton.setTextSize(1, 30.0f * textScale);
            this.collectionButton.getLayoutParams().width = (int) (70.0f * scale);
            this.collectionButton.getLayoutParams().height = (int) (30.0f * scale);
            this.collectionButton.setTextSize(1, 30.0f * textScale);
            this.buffetButton.getLayoutParams().width = (int) (55.0f * scale);
            this.buffetButton.getLayoutParams().height = (int) (30.0f * scale);
            this.buffetButton.setTextSize(1, 30.0f * textScale);
            this.marketButton.getLayoutParams().width = (int) (65.0f * scale);
            this.marketButton.getLayoutParams().height = (int) (30.0f * scale);
            this.marketButton.setTextSize(1, 30.0f * textScale);
            this.headerLayout.getLayoutParams().height =  (int) (60.0f * scale);
            this.logoImageView.getLayoutParams().width = (int) (50.0f * scale);
            this.logoImageView.getLayoutParams().height = (int) (50.0f * scale);
            this.editButton.setTypeface(secondaryTypeface);
            this.buffetButton.setTypeface(secondaryTypeface);
            this.collectionButton.setTypeface(secondaryTypeface);
            this.marketButton.setTypeface(secondaryTypeface);
        }
        if ("tou".equals("nwe")) {
            this.editButton.setTextColor(-1);
            this.collectionButton.setTextColor(-1);
            this.marketButton.setTextColor(-1);
        }

        if ("CUB".equals(AppConfig.vendorCode)) {
            findViewById(android.R.id.tabcontent).setBackgroundResource(R.drawable.chula_shelf_bg);
        }
        this.headerTextView.setSelected(true);
        // The profile is restored from the configuration-change handoff first, then from storage.
        // If both fail, the activity finishes and returns before any tab is built.
        if (GlobalVariables.userProfile == null && (GlobalVariables.userProfile = (UserAccount) getLastNonConfigurationInstance()) == null) {
            GlobalVariables.loadUserProfile((Context) this);
            if (GlobalVariables.userProfile == null) {
                GlobalVariables.stubHookN();
                finish();
                return;
            }
        }

        // Header title rules: a meb user always gets "My Shelf". NIP reads display_name from the
        // users table and falls back to "My Shelf" when the row or the name is missing. Everyone
        // else gets the profile display name plus "'s Shelf".
        String headerTitle = new StringBuilder().append(GlobalVariables.userProfile.getDisplayName()).append("'s Shelf").toString();
        if (GlobalVariables.isMebUser) {
            headerTitle = "My Shelf";
        } else if (GlobalVariables.userProfile != null) {
            if ("NIP".equals(AppConfig.vendorCode)) {
                SQLiteDatabase mDb = GlobalVariables.dbHelper.getReadableDatabase();
                Cursor mCursor = mDb.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{GlobalVariables.userProfile.getUserName()});
                if (mCursor.moveToFirst()) {
                    String displayName = mCursor.getString(mCursor.getColumnIndex("display_name"));
                    new StringBuilder("displayName ").append(displayName);
                    GlobalVariables.stubHookQ();
                    if (displayName == null) {
                        headerTitle = "My Shelf";
                    } else {
                        headerTitle = displayName + "'s Shelf";
                    }
                } else {
                    headerTitle = "My Shelf";
                }
                mCursor.close();
                mDb.close();
            } else {
                headerTitle = new StringBuilder().append(GlobalVariables.userProfile.getDisplayName()).append("'s Shelf").toString();
                new StringBuilder("displayName :: ").append(headerTitle);
                GlobalVariables.stubHookQ();
            }
        }
        new StringBuilder("displayName :: ").append(headerTitle);
        GlobalVariables.stubHookN();
        updateHeaderTitle(headerTitle);

        Resources res = getResources();
        this.tabHost = getTabHost();
        // Gravity 1 is CENTER_HORIZONTAL. The tab indicators are centered and drawn without
        // dividers.
        this.tabHost.getTabWidget().setGravity(1);
        this.tabHost.getTabWidget().setDividerDrawable(null);
        Intent intent;
        TabHost.TabSpec spec;
        View tabView;
        // Each tab takes a fifth of the shortest screen side. Tablets of at least 600 dp use a
        // seventh. Example: a 360 dp phone gets 72 dp tabs, and an 800 dp tablet gets about 114 dp
        // tabs.
        float widthS = GlobalVariables.getMinScreenDp(this);
        int tabWidth = (int) GlobalVariables.dpToPx(widthS / 5.0f, this);
        if (widthS >= 600.0f && GlobalVariables.isTablet(this)) {
            tabWidth = (int) GlobalVariables.dpToPx(widthS / 7.0f, this);
        }
        new StringBuilder("Current Language mode = ").append(GlobalVariables.getEffectiveLanguageMode());
        GlobalVariables.stubHookI();
        // The shelf tab is always added first, with tag "mybook". That tag is the key getActivity
        // uses everywhere to find the shelf child.
        if (AppConfig.isEinkReader) {
            intent = new Intent().setClass(this, EinkActivity.class);
        } else {
            intent = new Intent().setClass(this, MyBookActivity.class);
        }
        spec = this.tabHost.newTabSpec("mybook");
        tabView = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator, getTabWidget(), false);
        tabView.getLayoutParams().width = tabWidth;
        // Indicator height is 42 × scale, or 47 × scale for NIP. The icon inside is 24 × scale
        // square in every tab.
        tabView.getLayoutParams().height = (int) (scale * 42);
        if ("NIP".equals(AppConfig.vendorCode)) {
            tabView.getLayoutParams().height = (int) (scale * 47);
        }
        if (AppConfig.isEinkReader) {
            ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_myshelf_eink);
        } else {
            ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_myshelf);
        }
        ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (scale * 24);
        ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (scale * 24);
        // The title view is kept so that openTheOneCardLogin can relabel this tab later without
        // looking it up again.
        this.myShelfTabTitle = (TextView) tabView.findViewById(R.id.tabindicator_title);
        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            ((TextView) tabView.findViewById(R.id.tabindicator_title)).setText("\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
        } else {
            ((TextView) tabView.findViewById(R.id.tabindicator_title)).setText("My Shelf");
        }
        ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTypeface(secondaryTypeface);
        ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextSize(1, 18.0f * smallTextScale);
        if (!"one".equals("nwe")) {
            ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextColor(getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
        }
        if (AppConfig.isEinkReader) {
            ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextColor(getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector_eink));
        }
        spec.setIndicator(tabView).setContent(intent);
        this.tabHost.addTab(spec);

        // Library builds add a borrow-queue tab with the default indicator. Its text label appears
        // only below SDK 11 or on tablets; otherwise it shows the icon alone.
        if (AppConfig.storeFeatures.contains("library")) {
            intent = new Intent().setClass(this, MyBorrowQueueActivity.class);
            if (Build.VERSION.SDK_INT < 11 || GlobalVariables.isTablet(this)) {
                spec = this.tabHost.newTabSpec("borrowqueue").setIndicator("My Borrow Queue", res.getDrawable(R.drawable.ic_tab_archive)).setContent(intent);
                this.tabHost.addTab(spec);
            } else {
                spec = this.tabHost.newTabSpec("borrowqueue").setIndicator(null, res.getDrawable(R.drawable.ic_tab_archive)).setContent(intent);
                this.tabHost.addTab(spec);
            }
        } else {
            // ASK and ONE brands get a cloud tab. Other brands get an archive tab that reuses the
            // shelf activity with isInArchive set, so the same child class serves both "mybook"
            // and "archive".
            if (AppConfig.isAskOrOneBrand) {
                if (AppConfig.isEinkReader) {
                    intent = new Intent().setClass(this, EinkMyCloudActivity.class);
                } else {
                    intent = new Intent().setClass(this, MyCloudActivity.class);
                }
                spec = this.tabHost.newTabSpec("mycloud");
                tabView = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator, getTabWidget(), false);
                tabView.getLayoutParams().width = tabWidth;
                tabView.getLayoutParams().height = (int) (scale * 42);
                if ("NIP".equals(AppConfig.vendorCode)) {
                    tabView.getLayoutParams().height = (int) (scale * 47);
                }
                this.archiveTabTitle = (TextView) tabView.findViewById(R.id.tabindicator_title);
                if (AppConfig.isEinkReader) {
                    ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_mycloud_eink);
                } else {
                    ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_mycloud);
                }
                ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (scale * 24);
                ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (scale * 24);
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    ((TextView) tabView.findViewById(R.id.tabindicator_title)).setText("\u0e21\u0e32\u0e22\u0e04\u0e25\u0e32\u0e27\u0e14\u0e4c");
                } else {
                    ((TextView) tabView.findViewById(R.id.tabindicator_title)).setText("My Cloud");
                }
                ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTypeface(secondaryTypeface);
                ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextSize(1, 18.0f * smallTextScale);
                if (!"one".equals("nwe")) {
                    ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextColor(getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
                }
                if (AppConfig.isEinkReader) {
                    ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextColor(getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector_eink));
                }
                spec.setIndicator(tabView).setContent(intent);
                this.tabHost.addTab(spec);
            } else {
                if (AppConfig.isEinkReader) {
                    intent = new Intent().setClass(this, EinkActivity.class);
                } else {
                    intent = new Intent().setClass(this, MyBookActivity.class);
                }
                intent.putExtra("isInArchive", true);
                spec = this.tabHost.newTabSpec("archive");
                tabView = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator, getTabWidget(), false);
                tabView.getLayoutParams().width = tabWidth;
                tabView.getLayoutParams().height = (int) (scale * 42);
                if ("NIP".equals(AppConfig.vendorCode)) {
                    tabView.getLayoutParams().height = (int) (scale * 47);
                }
                this.archiveTabTitle = (TextView) tabView.findViewById(R.id.tabindicator_title);
                ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_archive);
                ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (scale * 24);
                ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (scale * 24);
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    ((TextView) tabView.findViewById(R.id.tabindicator_title)).setText("\u0e21\u0e32\u0e22\u0e04\u0e25\u0e32\u0e27\u0e14\u0e4c");
                } else {
                    ((TextView) tabView.findViewById(R.id.tabindicator_title)).setText("Archive");
                }
                ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTypeface(secondaryTypeface);
                ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextSize(1, 18.0f * smallTextScale);
                if (!"one".equals("nwe")) {
                    ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextColor(getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
                }
                spec.setIndicator(tabView).setContent(intent);
                this.tabHost.addTab(spec);
            }
        }
        // NIP builds a wishlist tab in place of the website and contact tabs. That is why the NIP
        // checks elsewhere null-check websiteTabTitle and contactTabTitle.
        if ("NIP".equals(AppConfig.vendorCode)) {
            intent = new Intent().setClass(this, StoreMyWishListActivity.class);
            spec = this.tabHost.newTabSpec("wishlist");
            tabView = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator, getTabWidget(), false);
            tabView.getLayoutParams().width = tabWidth;
            tabView.getLayoutParams().height = (int) (scale * 42);
            if ("NIP".equals(AppConfig.vendorCode)) {
                tabView.getLayoutParams().height = (int) (scale * 47);
            }
            this.wishListTabTitle = (TextView) tabView.findViewById(R.id.tabindicator_title);
            ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_shelfwishlist);
            ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (scale * 24);
            ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (scale * 24);
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                ((TextView) tabView.findViewById(R.id.tabindicator_title)).setText("\u0e27\u0e34\u0e0a\u0e25\u0e34\u0e2a\u0e15\u0e4c");
            } else {
                ((TextView) tabView.findViewById(R.id.tabindicator_title)).setText("Wish list");
            }
            ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTypeface(secondaryTypeface);
            ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextSize(1, 18.0f * smallTextScale);
            if (!"one".equals("nwe")) {
                ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextColor(getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
            }
            spec.setIndicator(tabView).setContent(intent);
            this.tabHost.addTab(spec);
        } else {
            // The website tab is not built on e-ink builds, so websiteTabTitle stays null there.
            if (!("one".equals("nwe") || AppConfig.isEinkReader)) {
                if (!"onelibrary".equals("nwe")) {

                    intent = new Intent().setClass(this, WebViewClientActivity.class);
                    spec = this.tabHost.newTabSpec("web");
                    tabView = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator, getTabWidget(), false);
                    tabView.getLayoutParams().width = tabWidth;
                    tabView.getLayoutParams().height = (int) (scale * 42);
                    this.websiteTabTitle = (TextView) tabView.findViewById(R.id.tabindicator_title);
                    ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_web);
                    ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (scale * 24);
                    ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (scale * 24);
                    if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                        ((TextView) tabView.findViewById(R.id.tabindicator_title)).setText("\u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c");
                    } else {
                        ((TextView) tabView.findViewById(R.id.tabindicator_title)).setText("Website");
                    }
                    ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTypeface(secondaryTypeface);
                    ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextSize(1, 18.0f * smallTextScale);
                    ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextColor(getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
                    spec.setIndicator(tabView).setContent(intent);
                    this.tabHost.addTab(spec);
                }
            }
            // The contact tab uses the same WebViewClientActivity as the website tab. Only its
            // tag, "contact", tells the two apart in this class.
            intent = new Intent().setClass(this, WebViewClientActivity.class);
            spec = this.tabHost.newTabSpec("contact");
            tabView = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator, getTabWidget(), false);
            tabView.getLayoutParams().width = tabWidth;
            tabView.getLayoutParams().height = (int) (scale * 42);
            this.contactTabTitle = (TextView) tabView.findViewById(R.id.tabindicator_title);
            if (AppConfig.isEinkReader) {
                ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_contact_eink);
            } else {
                ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_contact);
            }
            ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (scale * 24);
            ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (scale * 24);
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                ((TextView) tabView.findViewById(R.id.tabindicator_title)).setText("\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e40\u0e23\u0e32");
            } else {
                ((TextView) tabView.findViewById(R.id.tabindicator_title)).setText("Contact Us");
            }
            ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTypeface(secondaryTypeface);
            ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextSize(1, 18.0f * smallTextScale);
            if (!"one".equals("nwe")) {
                ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextColor(getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
            }
            if (AppConfig.isEinkReader) {
                ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextColor(getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector_eink));
            }
            spec.setIndicator(tabView).setContent(intent);
            this.tabHost.addTab(spec);
        }
        // The setting tab is always added last, with tag "setting". onResume checks for that tag
        // to refresh the settings child's views.
        if (AppConfig.isEinkReader) {
            intent = new Intent().setClass(this, EinkMainSettingActivity.class);
        } else {
            intent = new Intent().setClass(this, SettingActivity.class);
        }
        spec = this.tabHost.newTabSpec("setting");
        tabView = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator, getTabWidget(), false);
        tabView.getLayoutParams().width = tabWidth;
        tabView.getLayoutParams().height = (int) (scale * 42);
        if ("NIP".equals(AppConfig.vendorCode)) {
            tabView.getLayoutParams().height = (int) (scale * 47);
        }
        this.settingTabTitle = (TextView) tabView.findViewById(R.id.tabindicator_title);
        if (AppConfig.isEinkReader) {
            ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_setting_eink);
        } else {
            ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_setting);
        }
        ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (scale * 24);
        ((ImageView) tabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (scale * 24);
        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            ((TextView) tabView.findViewById(R.id.tabindicator_title)).setText("\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32");
        } else {
            ((TextView) tabView.findViewById(R.id.tabindicator_title)).setText("Setting");
        }
        ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTypeface(secondaryTypeface);
        ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextSize(1, 18.0f * smallTextScale);
        if (!"one".equals("nwe")) {
            ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextColor(getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
        }
        if (AppConfig.isEinkReader) {
            ((TextView) tabView.findViewById(R.id.tabindicator_title)).setTextColor(getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector_eink));
        }
        spec.setIndicator(tabView).setContent(intent);
        this.tabHost.addTab(spec);
        final boolean eInkEnabled = AppConfig.isEinkReader;
        // Index 0 is the shelf. The listener is registered after this call, so the initial
        // selection does not run the tab-change logic; onResume covers that first sync.
        this.tabHost.setCurrentTab(0);
        final MainTabViewActivity mainActivity = this;
        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public final void onTabChanged(String tabId) {
                // The tab host is disabled while a switch is handled. It is re-enabled at the end,
                // and before every early return on the offline paths.
                mainActivity.tabHost.setEnabled(false);
                new StringBuilder("tabId = ").append(tabId);
                GlobalVariables.stubHookN();
                Activity act = mainActivity.getLocalActivityManager().getActivity(tabId);
                if (tabId.equals("mycloud")) {
                    if (AppConfig.isEinkReader && (act instanceof EinkMyCloudActivity)) {
                        mainActivity.eInkMyCloudTabActivity = (EinkMyCloudActivity) act;
                    } else if (act instanceof MyCloudActivity) {
                        mainActivity.myCloudTabActivity = (MyCloudActivity) act;
                    }
                }
                // Non-shelf tabs only refresh the edit button. Shelf and archive tabs continue
                // into the sync logic, whose path depends on the build and on isSynced.
                if (!(tabId == "mybook" || tabId == "archive")) {
                    GlobalVariables.stubHookI();
                    if ("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.position <= 0) {
                        mainActivity.updateEditButtonEinkFallback();
                    } else {
                        mainActivity.updateEditButton();
                    }
                } else if (eInkEnabled && (act instanceof EinkActivity)) {
                    EinkActivity einkAct = (EinkActivity) act;
                    // Once synced, a changed list is redrawn. An empty list (for users other than
                    // unverified ABC) goes through updateEditButton, which can hide the button; a
                    // non-empty one goes through the fallback, which shows it. The first switch
                    // instead redraws a visible shelf or validates sync, and then sets isSynced.
                    if (mainActivity.isSynced) {
                        if (einkAct.bookListChanged) {
                            einkAct.drawBooks(true);
                        }
                        if (einkAct.isBookListEmpty() && (!"ABC".equals(AppConfig.vendorCode) || GlobalVariables.userProfile.position > 0)) {
                            mainActivity.updateEditButton();
                        } else {
                            mainActivity.updateEditButtonEinkFallback();
                        }
                        einkAct.markShelfShown(true);
                        GlobalVariables.stubHookO();
                    } else {
                        if (einkAct.getShowShelf()) {
                            mainActivity.collectionButton.setVisibility(View.GONE);
                            if (einkAct.bookListChanged) {
                                einkAct.drawBooks(true);
                            }
                        } else {
                            einkAct.validateSyncOnResume();
                            einkAct.setBookOpened(false);
                        }
                        mainActivity.isSynced = true;
                        new StringBuilder("onTabChanged --- set isSynced ").append(mainActivity.isSynced);
                        GlobalVariables.stubHookO();
                    }
                } else if (mainActivity.isSynced) {
                    if (act instanceof MyBookActivity) {
                        MyBookActivity mybookAct = (MyBookActivity) act;
                        if (mybookAct.bookListChanged) {
                            mybookAct.drawBooks(true);
                        }
                        new StringBuilder("mybookAct.isBookListEmpty() = ").append(mybookAct.isBookListEmpty());
                        GlobalVariables.stubHookI();
                        if (mybookAct.isBookListEmpty() && (!"ABC".equals(AppConfig.vendorCode) || GlobalVariables.userProfile.position > 0)) {
                            mainActivity.updateEditButton();
                        } else {
                            mainActivity.updateEditButtonEinkFallback();
                        }
                        mybookAct.markShelfShown(true);
                        GlobalVariables.stubHookO();
                    }
                } else {
                    if (act instanceof MyBookActivity) {
                        MyBookActivity mybookAct = (MyBookActivity) act;
                        if (mybookAct.getShowShelf()) {
                            mainActivity.collectionButton.setVisibility(View.GONE);
                            if (mybookAct.bookListChanged) {
                                mybookAct.drawBooks(true);
                            }
                        } else {
                            mybookAct.validateSyncOnResume();
                            mybookAct.setBookOpened(false);
                        }
                    }
                    // The first standard sync always makes Edit visible and marks isSynced, even
                    // if the child was not a MyBookActivity.
                    mainActivity.editButton.setVisibility(View.VISIBLE);
                    mainActivity.isSynced = true;
                    new StringBuilder("onTabChanged --- set isSynced ").append(mainActivity.isSynced);
                    GlobalVariables.stubHookO();
                }
                // "MEB" is used only when the tab id matches none of the branches below.
                String headerTitleText2 = "MEB";
                if (tabId.equals("mybook")) {
                    if ("ASK".equals(AppConfig.vendorCode) || "NIP".equals(AppConfig.vendorCode)) {
                        mainActivity.collectionButton.setVisibility(mainActivity.getCollectionButtonVisibility());
                    }
                    mainActivity.editButton.setVisibility(View.VISIBLE);
                    if (GlobalVariables.userProfile != null) {
                        if (!GlobalVariables.isMebUser) {
                            // Non-meb shelf title: a row found in the users table gives the
                            // display name with a suffix, or a prefix in mode 0. An open
                            // collection shows its name instead. A missing row gives "My Shelf".
                            // NIP also copies the title into shelfTitleLabel, while the other
                            // vendor only sets the header.
                            if ("NIP".equals(AppConfig.vendorCode)) {
                                SQLiteDatabase mDb = GlobalVariables.dbHelper.getReadableDatabase();
                                Cursor mCursor = mDb.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{GlobalVariables.userProfile.getUserName()});
                                if (mCursor.moveToFirst()) {
                                    if (MainTabViewActivity.currentCollectionId == 0) {
                                        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                                            headerTitleText2 = "\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e02\u0e2d\u0e07 " + mCursor.getString(mCursor.getColumnIndex("display_name"));
                                        } else {
                                            headerTitleText2 = mCursor.getString(mCursor.getColumnIndex("display_name")) + "'s Shelf";
                                        }
                                    } else {
                                        headerTitleText2 = mainActivity.currentCollectionName;
                                    }
                                } else {
                                    headerTitleText2 = "My Shelf";
                                }
                                mainActivity.shelfTitleLabel.setText(headerTitleText2);
                                mCursor.close();
                                mDb.close();
                            } else {
                                SQLiteDatabase mDb = GlobalVariables.dbHelper.getReadableDatabase();
                                Cursor mCursor = mDb.rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[]{GlobalVariables.userProfile.getUserName()});
                                if (mCursor.moveToFirst()) {
                                    if (MainTabViewActivity.currentCollectionId == 0) {
                                        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                                            headerTitleText2 = "\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e02\u0e2d\u0e07 " + mCursor.getString(mCursor.getColumnIndex("display_name"));
                                        } else {
                                            headerTitleText2 = mCursor.getString(mCursor.getColumnIndex("display_name")) + "'s Shelf";
                                        }
                                    } else {
                                        headerTitleText2 = mainActivity.currentCollectionName;
                                    }
                                } else {
                                    headerTitleText2 = "My Shelf";
                                }
                                mCursor.close();
                                mDb.close();
                            }
                        } else {
                            // Meb users get the shelf string resource instead of a database name.
                            headerTitleText2 = ActivityCompat21.a.b(R.string.myshelf_tab_tabel);
                            mainActivity.shelfTitleLabel.setText(headerTitleText2);
                        }
                    }
                } else if (tabId.equals("archive")) {
                    mainActivity.collectionButton.setVisibility(View.GONE);
                    if (GlobalVariables.userProfile != null) {
                        mainActivity.editButton.setVisibility(View.VISIBLE);
                        if (GlobalVariables.isMebUser) {
                            headerTitleText2 = "Archive";
                        } else if ("NIP".equals(AppConfig.vendorCode)) {
                            SQLiteDatabase mDb = GlobalVariables.dbHelper.getReadableDatabase();
                            Cursor mCursor = mDb.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{GlobalVariables.userProfile.getUserName()});
                            if (mCursor.moveToFirst()) {
                                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                                    headerTitleText2 = "\u0e2d\u0e32\u0e23\u0e4c\u0e44\u0e04\u0e1f\u0e4c";
                                } else {
                                    headerTitleText2 = "Archive";
                                }
                            } else {
                                headerTitleText2 = "My Archive";
                            }
                            mainActivity.shelfTitleLabel.setText(headerTitleText2);
                            mCursor.close();
                            mDb.close();
                        } else {
                            SQLiteDatabase mDb = GlobalVariables.dbHelper.getReadableDatabase();
                            Cursor mCursor = mDb.rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[]{GlobalVariables.userProfile.getUserName()});
                            if (mCursor.moveToFirst()) {
                                headerTitleText2 = mCursor.getString(mCursor.getColumnIndex("display_name")) + "'s Archive";
                            } else {
                                headerTitleText2 = "My Archive";
                            }
                            mCursor.close();
                            mDb.close();
                        }
                    }
                } else if (tabId.equals("borrowqueue")) {
                    headerTitleText2 = "My Borrow Queue";
                } else if (tabId.equals("web")) {
                    mainActivity.collectionButton.setVisibility(View.GONE);
                    headerTitleText2 = "Website";
                    // Offline on the website tab, the user gets a toast and the method returns
                    // early, so the header title is not updated for this switch.
                    if (!mainActivity.isNetworkAvailable()) {
                        mainActivity.tabHost.setEnabled(true);
                        if ("NIP".equals(AppConfig.vendorCode)) {
                            mainActivity.showToast("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                            return;
                        }
                        mainActivity.showToast("No internet connection. Cannot load website");
                        return;
                    }
                } else if (tabId.equals("setting")) {
                    // Settings hides both Edit and Collection. The onCreate content
                    // (EinkMainSettingActivity or SettingActivity) fills the tab.
                    mainActivity.editButton.setVisibility(View.GONE);
                    mainActivity.collectionButton.setVisibility(View.GONE);
                    if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                        headerTitleText2 = "\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32";
                    } else {
                        headerTitleText2 = "Setting";
                    }
                    mainActivity.shelfTitleLabel.setText(headerTitleText2);
                } else if (tabId.equals("contact")) {
                    mainActivity.collectionButton.setVisibility(View.GONE);
                    if (mainActivity.isNetworkAvailable()) {
                        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                            headerTitleText2 = "\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e40\u0e23\u0e32";
                        } else {
                            headerTitleText2 = "Contact Us";
                        }
                    } else if ("NIP".equals(AppConfig.vendorCode)) {
                        mainActivity.tabHost.setEnabled(true);
                        mainActivity.showToast("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                        return;
                    } else {
                        mainActivity.tabHost.setEnabled(true);
                        mainActivity.showToast("No internet connection. Cannot load website");
                        return;
                    }
                } else if (tabId.equals("wishlist")) {
                    // The wishlist hides its buttons and sets its title only when online. Offline
                    // it returns early, like the website path.
                    if (mainActivity.isNetworkAvailable()) {
                        mainActivity.editButton.setVisibility(View.GONE);
                        mainActivity.collectionButton.setVisibility(View.GONE);
                        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                            headerTitleText2 = "\u0e27\u0e34\u0e0a\u0e25\u0e34\u0e2a\u0e15\u0e4c";
                        } else {
                            headerTitleText2 = "Wish List";
                        }
                        mainActivity.shelfTitleLabel.setText(headerTitleText2);
                    } else if ("NIP".equals(AppConfig.vendorCode)) {
                        mainActivity.tabHost.setEnabled(true);
                        mainActivity.showToast("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                        return;
                    } else {
                        mainActivity.tabHost.setEnabled(true);
                        mainActivity.showToast("No internet connection. Cannot load website");
                        return;
                    }
                } else if (tabId.equals("mycloud")) {
                    mainActivity.collectionButton.setVisibility(View.GONE);
                    if (mainActivity.isNetworkAvailable()) {
                        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                            headerTitleText2 = "\u0e21\u0e32\u0e22\u0e04\u0e25\u0e32\u0e27\u0e14\u0e4c";
                        } else {
                            headerTitleText2 = "My Cloud";
                        }
                    } else if ("NIP".equals(AppConfig.vendorCode)) {
                        mainActivity.tabHost.setEnabled(true);
                        mainActivity.showToast("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                        return;
                    } else {
                        mainActivity.tabHost.setEnabled(true);
                        mainActivity.showToast("No internet connection. Cannot load website");
                        return;
                    }
                } else if (tabId.equals("application")) {
                    mainActivity.collectionButton.setVisibility(View.GONE);
                    if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                        headerTitleText2 = "\u0e41\u0e2d\u0e1b\u0e1e\u0e25\u0e34\u0e40\u0e04\u0e0a\u0e31\u0e48\u0e19";
                    } else {
                        headerTitleText2 = "Application";
                    }
                    mainActivity.shelfTitleLabel.setText(headerTitleText2);
                }
                // Reached only by paths that did not return early. The header is set and the tab
                // host re-enabled.
                mainActivity.updateHeaderTitle(headerTitleText2);
                mainActivity.tabHost.setEnabled(true);
            }
        });
        this.marketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market button clears currentBook before checkStoreAccess, then marks the
                // shelf or archive child as shown.
                Controller.getInstance().state.setActive(true);
                GlobalVariables.currentBook = null;
                mainActivity.checkStoreAccess();
                if (mainActivity.tabHost != null) {
                    String currentTab = mainActivity.tabHost.getCurrentTabTag();
                    if (currentTab.equals("mybook") || currentTab.equals("archive")) {
                        Activity act = mainActivity.getLocalActivityManager().getActivity(currentTab);
                        if (AppConfig.isEinkReader && (act instanceof EinkActivity)) {
                            EinkActivity einkAct2 = (EinkActivity) act;
                            if (einkAct2 != null) {
                                einkAct2.markShelfShown(true);
                            }
                        } else if (act instanceof MyBookActivity) {
                            MyBookActivity mybookAct2 = (MyBookActivity) act;
                            if (mybookAct2 != null) {
                                mybookAct2.markShelfShown(true);
                            }
                        }
                    }
                }
            }
        });
        // The buffet listener exists only on multi-category buffet builds. It goes through
        // selectStoreBundle, which sets currentBook and then calls checkStoreAccess.
        if (AppConfig.hasMultiCatBuffet) {
            GlobalVariables.stubHookI();
            this.buffetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Controller.getInstance().state.setActive(true);
                    mainActivity.selectStoreBundle();
                }
            });
        }
        this.collectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both variants pass the current id to the picker, set collectionPending, refresh
                // the collection count through getRootActivity, and wait for request code 100 in
                // onActivityResult.
                MainTabViewActivity activity = mainActivity;
                Intent intent;
                if (AppConfig.isEinkReader) {
                    intent = new Intent(activity, EinkViewMyCollectionActivity.class);
                    intent.putExtra("currentCollection", MainTabViewActivity.currentCollectionId);
                    activity.collectionPending = true;
                    activity.getRootActivity();
                    activity.startActivityForResult(intent, 100);
                } else {
                    intent = new Intent(activity, ViewMyCollectionActivity.class);
                    intent.putExtra("currentCollection", MainTabViewActivity.currentCollectionId);
                    activity.collectionPending = true;
                    activity.getRootActivity();
                    activity.startActivityForResult(intent, 100);
                }
            }
        });
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act;
                EinkActivity einkAct;
                MyBookActivity mybookAct;
                // An unverified ABC user is sent to student verification with request code 0,
                // which onActivityResult passes only to super. Anyone else toggles edit mode on
                // the shelf or archive child.
                if ("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.position <= 0) {
                    Intent intent = new Intent(mainActivity, StudentVerificationActivity.class);
                    mainActivity.startActivityForResult(intent, 0);
                    return;
                }
                String currentTab = mainActivity.tabHost.getCurrentTabTag();
                if (currentTab.equals("mybook") || currentTab.equals("archive")) {
                    act = mainActivity.getLocalActivityManager().getActivity(currentTab);
                    if (AppConfig.isEinkReader && (act instanceof EinkActivity)) {
                        einkAct = (EinkActivity) act;
                        if (einkAct != null) {
                            einkAct.toggleEditMode();
                        }
                    } else if (act instanceof MyBookActivity) {
                        mybookAct = (MyBookActivity) act;
                        if (mybookAct != null) {
                            mybookAct.toggleEditMode();
                        }
                    }
                }
            }
        });
        // Library builds keep Edit invisible. The update below then sets its label and size for
        // the current user.
        if (AppConfig.storeFeatures.contains("library")) {
            this.editButton.setVisibility(View.INVISIBLE);
        } else {
            this.editButton.setVisibility(View.VISIBLE);
        }
        if ("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.position <= 0) {
            updateEditButtonEinkFallback();
        } else {
            updateEditButton();
        }
        // Styling runs only after every tab is added, because it walks the tab widget's children.
        adjustTabWidgetStyle();
        // Each migration runs in the background only when its keyed check returns false. The media
        // rename collects the filtered storage listing together with the store, publisher and
        // banner thumbnail directories.
        if (!ActivityCompat21.a.e("6.84_renamestorethumbnailfile")) {
            new RenameStoreThumbnailsTask(this).execute();
        }
        if (!ActivityCompat21.a.e("6.84_renamemediafile")) {
            final ArrayList list1 = new ArrayList(GlobalVariables.listFilesFiltered(new File(AppConfig.storageDir), "media", "equal", true, true).values());
            final File storeThumbnailDir1 = new File(AppConfig.storeThumbnailDir);
            final File publisherThumbnailDir1 = new File(AppConfig.publisherThumbnailDir);
            final File bannerAdDir1 = new File(AppConfig.bannerAdDir);
            new RenameMediaFilesTask(this, list1, storeThumbnailDir1, publisherThumbnailDir1, bannerAdDir1).execute();
        }
        // Labels are applied last so that every tab-title field created above is already set.
        openTheOneCardLogin();
    }

    /**
     * On SDK 11 and later, builds that show ratings draw a footer image sized to the tab widget,
     * and other builds except STP paint a solid footer colour. Then each indicator either loses
     * its background or, for the ONE app, gets 10 × scale side margins. Example: scale 1.6 gives
     * 16 px on each side. Older platforms skip the footer and run only the indicator loop.
     */
    private void adjustTabWidgetStyle() {
        int marginPx;
        int marginPx1;
        View tabIndicator;
        if (Build.VERSION.SDK_INT >= 11) {
            final TabWidget tw = this.tabHost.getTabWidget();
            if (AppConfig.showRating) {
                final ImageView tabBackgroundImage = (ImageView) findViewById(R.id.tabBackgroundImage);
                tw.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public final boolean onPreDraw() {
                        // The pre-draw listener stays registered, but the height check means the
                        // image is sized only while it has not been laid out. Returning true lets
                        // the current frame draw.
                        if (tabBackgroundImage.getHeight() == 0) {
                            int tabHeight = tw.getMeasuredHeight();
                            int tabWidth = tw.getMeasuredWidth();
                            tabBackgroundImage.setImageResource(R.drawable.tab_footer_bg);
                            tabBackgroundImage.setLayoutParams(new RelativeLayout.LayoutParams(tabWidth, tabHeight));
                            tabBackgroundImage.setVisibility(View.VISIBLE);
                        }
                        return true;
                    }
                });
            } else if (!"STP".equals(AppConfig.appCode)) {
                tw.setBackgroundResource(R.color.storefootertabbgcolor);
            }
            new StringBuilder("tw.getTabCount() ").append(tw.getTabCount());
            GlobalVariables.stubHookI();
            for (int i = 0; i < tw.getTabCount(); i++) {
                new StringBuilder("---- tw get child ").append(i).append(" : ").append(tw.getChildAt(i).getClass().getName());
                GlobalVariables.stubHookO();
                tabIndicator = tw.getChildAt(i);
                tabIndicator.findViewById(android.R.id.title);
                if (GlobalVariables.isTablet(this)) {
                    GlobalVariables.stubHookI();
                }
                if (!"ONE".equals(AppConfig.appCode)) {
                    tw.getChildTabViewAt(i).setBackgroundDrawable(null);
                } else {
                    marginPx = (int) (scale * 10.0f);
                    marginPx1 = (int) (scale * 10.0f);
                    ((LinearLayout.LayoutParams) tabIndicator.getLayoutParams()).setMargins(marginPx, 0, marginPx1, 0);
                }
            }
        } else {
            TabWidget tw = this.tabHost.getTabWidget();
            for (int i = 0; i < tw.getTabCount(); i++) {
                tabIndicator = tw.getChildAt(i);
                tabIndicator.findViewById(android.R.id.title);
                GlobalVariables.stubHookI();
                if (!"ONE".equals(AppConfig.appCode)) {
                    tw.getChildTabViewAt(i).setBackgroundDrawable(null);
                } else {
                    marginPx = (int) (scale * 10.0f);
                    marginPx1 = (int) (scale * 10.0f);
                    ((LinearLayout.LayoutParams) tabIndicator.getLayoutParams()).setMargins(marginPx, 0, marginPx1, 0);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        GlobalVariables.stubHookN();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalVariables.stubHookN();
        String currentTab = this.tabHost.getCurrentTabTag();
        Activity act = getLocalActivityManager().getActivity(currentTab);
        new StringBuilder("act.getClass().getName() = ").append(act.getClass().getName());
        GlobalVariables.stubHookN();
        if (AppConfig.isEinkReader && (act instanceof EinkActivity)) {
            if (act.getClass().getName().contains("EinkActivity") && currentTab == "mybook") {
                EinkActivity mybookAct = (EinkActivity) act;
                if (!mybookAct.isPaused) {
                    mybookAct.isPaused = true;
                }
            }
        } else if (act instanceof MyBookActivity && act.getClass().getName().contains("MyBookActivity") && currentTab == "mybook") {
            MyBookActivity mybookAct = (MyBookActivity) act;
            if (!mybookAct.isPaused) {
                mybookAct.isPaused = true;
            }
        }
    }

    @Override
    protected void onRestart() {
        GlobalVariables.stubHookN();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalVariables.stubHookN();
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.loadUserProfile((Context) this);
        }
        GlobalVariables.loadLanguageMode();
        openTheOneCardLogin();

        GlobalVariables.stubHookN();
        GlobalVariables.mainTabActivity = this;

        // The same edit-button rules as updateEditButton, with two differences: text sizes use sp
        // through setTextSize(float), and visibility is not changed in the generic branch.
        if ("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.position <= 0) {
            int fontSize;
            this.editButton.setText("Student Verification");
            if (GlobalVariables.isTablet(this)) {
                fontSize = 16;
            } else {
                fontSize = 9;
            }
            this.editButton.setTextSize(fontSize);
            this.editButton.setVisibility(View.VISIBLE);
            this.editButton.getLayoutParams().width = (int) (scale * 80);
        } else if ("NIP".equals(AppConfig.vendorCode)) {
            this.editButton.setTextSize(1, 30.0f * textScale);
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                this.editButton.setText("\u0e40\u0e25\u0e37\u0e2d\u0e01");
            } else {
                this.editButton.setText("Edit");
            }

        } else {
            float fontSize;
            boolean isInEditMode = false;
            if (tabHost != null) {
                String currentTab = tabHost.getCurrentTabTag();
                if (currentTab.equals("mybook") || currentTab.equals("archive")) {
                    Activity act = getLocalActivityManager().getActivity(currentTab);
                    MyBookActivity mybookAct;
                    EinkActivity einkAct;
                    if (AppConfig.isEinkReader && (act instanceof EinkActivity)) {
                        einkAct = (EinkActivity) act;
                        if (einkAct != null) {
                            isInEditMode = einkAct.isEditMode;
                        }
                    } else if (act instanceof MyBookActivity) {
                        mybookAct = (MyBookActivity) act;
                        if (mybookAct != null) {
                            isInEditMode = mybookAct.isEditMode;
                        }
                    }
                }
            }
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                if (isInEditMode) {
                    this.editButton.setText("\u0e40\u0e2a\u0e23\u0e47\u0e08");
                } else {
                    this.editButton.setText("\u0e40\u0e25\u0e37\u0e2d\u0e01");
                }
            } else if (isInEditMode) {
                this.editButton.setText("Done");
            } else {
                this.editButton.setText("Edit");
            }
            fontSize = 38.0f * textScale;
            if (GlobalVariables.isTablet(this)) {
                fontSize = 38.0f * textScale;
            }
            this.editButton.setTextSize(fontSize);
        }
        String headerTitleText;
        Activity act;
        MyBookActivity mybookAct;
        EinkActivity einkAct;
        String currentTab = this.tabHost.getCurrentTabTag();
        act = getLocalActivityManager().getActivity(currentTab);
        if (AppConfig.isEinkReader && (act instanceof EinkActivity)) {
            new StringBuilder("onResume called on MainTabActivity ---- ").append(act.getClass().getName()).append(" before isSynced ").append(this.isSynced);
            GlobalVariables.stubHookO();
            // A non-shelf tab resets isSynced, so the next switch to the shelf takes the
            // first-sync path. The settings child then rebuilds its views, which picks up changes
            // such as the language.
            if (!act.getClass().getName().contains("EinkActivity") || !currentTab.equals("mybook")) {
                this.isSynced = false;
                new StringBuilder("act.getClass().getName()").append(act.getClass().getName());
                GlobalVariables.stubHookP();
                if (AppConfig.isEinkReader) {
                    if (act.getClass().getName().contains(EinkMainSettingActivity.class.getName()) && (act instanceof EinkMainSettingActivity)) {
                        ((EinkMainSettingActivity) act).setupViews();
                    }
                } else if (act.getClass().getName().contains(SettingActivity.class.getName()) && (act instanceof SettingActivity)) {
                    ((SettingActivity) act).setupMenu();
                }
            } else {
                einkAct = (EinkActivity) act;
                if (einkAct.getShowShelf()) {
                    if (einkAct.bookListChanged) {
                        einkAct.drawBooks(true);
                    }
                } else {
                    // While the collection picker result is pending, validation is skipped so that
                    // the shelf does not resync under a collection change. The book-opened flag is
                    // cleared either way.
                    if (!this.collectionPending) {
                        einkAct.validateSyncOnResume();
                    }
                    einkAct.setBookOpened(false);
                }
                this.isSynced = true;
            }
        } else {
            new StringBuilder("onResume called on MainTabActivity ---- ").append(act.getClass().getName()).append(" before isSynced ").append(this.isSynced);
            GlobalVariables.stubHookO();
            if (!act.getClass().getName().contains("MyBookActivity") || !currentTab.equals("mybook")) {
                this.isSynced = false;
                new StringBuilder("act.getClass().getName()").append(act.getClass().getName());
                GlobalVariables.stubHookP();
                if (AppConfig.isEinkReader) {
                    if (act.getClass().getName().contains(EinkMainSettingActivity.class.getName()) && (act instanceof EinkMainSettingActivity)) {
                        ((EinkMainSettingActivity) act).setupViews();
                    }
                } else if (act.getClass().getName().contains(SettingActivity.class.getName()) && (act instanceof SettingActivity)) {
                    ((SettingActivity) act).setupMenu();
                }
            } else if (act instanceof MyBookActivity) {
                mybookAct = (MyBookActivity) act;
                if (mybookAct.getShowShelf()) {
                    if (mybookAct.bookListChanged) {
                        mybookAct.drawBooks(true);
                    }
                } else {
                    if (!this.collectionPending) {
                        mybookAct.validateSyncOnResume();
                    }
                    mybookAct.setBookOpened(false);
                }
                this.isSynced = true;
            }
        }
        new StringBuilder("onResume called on MainTabActivity ---- ").append(act.getClass().getName()).append(" set isSynced ").append(this.isSynced);
        GlobalVariables.stubHookO();

        // "My Shelf" remains when no branch below applies, for example a non-meb, non-NIP user
        // whose users row is missing.
        headerTitleText = "My Shelf";
        if (currentTab.equals("web")) {
            headerTitleText = ActivityCompat21.a.b(R.string.website_tab_label);
        } else if (currentTab.equals("setting")) {
            headerTitleText = ActivityCompat21.a.b(R.string.setting_tab_label);
        } else if (currentTab.equals("contact")) {
            headerTitleText = ActivityCompat21.a.b(R.string.contact_tab_label);
        } else if (currentTab.equals("wishlist")) {
            headerTitleText = ActivityCompat21.a.b(R.string.wishlist_tablabel);
        } else if (currentTab.equals("borrowqueue")) {
            headerTitleText = "My Borrow Queue";
        } else if (currentTab.equals("mycloud")) {
            headerTitleText = ActivityCompat21.a.b(R.string.mycloud_tab_label);
        } else if (currentTab.equals("application")) {
            headerTitleText = "Application";
        } else if (GlobalVariables.isMebUser) {
            if (currentTab.equals("mybook")) {
                if (currentCollectionId == 0) {
                    headerTitleText = ActivityCompat21.a.b(R.string.myshelf_tab_tabel);
                } else {
                    headerTitleText = this.currentCollectionName;
                }
            } else if (currentTab.equals("archive")) {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    headerTitleText = "\u0e2d\u0e32\u0e23\u0e4c\u0e44\u0e04\u0e1f\u0e4c";
                } else {
                    headerTitleText = "Archive";
                }
            }
        } else {

            // For tabs other than shelf and archive the suffix is also "'s Shelf".
            String title = currentTab.equals("mybook") ? "'s Shelf" : currentTab.equals("archive") ? "'s Archive" : "'s Shelf";
            Cursor mCursor;
            SQLiteDatabase mDb;
            // On NIP the users row only decides between a name-based title and the fixed
            // fallbacks. The name shown comes from the profile's display name, not from the
            // firstname column read here.
            if ("NIP".equals(AppConfig.vendorCode)) {
                mDb = GlobalVariables.dbHelper.getReadableDatabase();
                mCursor = mDb.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{GlobalVariables.userProfile.getUserName()});
                if (mCursor.moveToFirst()) {
                    String displayName = mCursor.getString(mCursor.getColumnIndex("firstname"));
                    new StringBuilder("displayName ").append(displayName);
                    GlobalVariables.stubHookQ();
                    if (currentTab.equals("mybook")) {
                        headerTitleText = GlobalVariables.getEffectiveLanguageMode() == 0 ? "\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e02\u0e2d\u0e07 " + GlobalVariables.userProfile.getDisplayName() : GlobalVariables.userProfile.getDisplayName() + "'s Shelf";
                    } else if (currentTab.equals("archive")) {
                        headerTitleText = GlobalVariables.getEffectiveLanguageMode() == 0 ? "\u0e2d\u0e32\u0e23\u0e4c\u0e44\u0e04\u0e1f\u0e4c" : "Archive";
                    } else {
                        headerTitleText = "My Shelf";
                    }
                } else if (currentTab.equals("mybook")) {
                    headerTitleText = "My Shelf";
                } else if (currentTab.equals("archive")) {
                    headerTitleText = "Archive";
                } else {
                    headerTitleText = "My Shelf";
                }
                mCursor.close();
                mDb.close();
            } else if (GlobalVariables.userProfile != null) {
                // For other vendors, only the shelf tab with a found users row gets a name-based
                // or collection title. Archive and the other cases keep the default picked above.
                mCursor = GlobalVariables.dbHelper.getReadableDatabase().rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[]{GlobalVariables.userProfile.getUserName()});
                if (mCursor.moveToFirst() && currentTab.equals("mybook")) {
                    if (currentCollectionId == 0) {
                        new StringBuilder().append(mCursor.getString(mCursor.getColumnIndex("display_name"))).append(title);
                        headerTitleText = GlobalVariables.getEffectiveLanguageMode() == 0 ? "\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e02\u0e2d\u0e07 " + mCursor.getString(mCursor.getColumnIndex("display_name")) : mCursor.getString(mCursor.getColumnIndex("display_name")) + title;
                    } else {
                        headerTitleText = this.currentCollectionName;
                    }
                }
                new StringBuilder("displayname :: ").append(headerTitleText);
                GlobalVariables.stubHookL();
                mCursor.close();
            }
        }
        updateHeaderTitle(headerTitleText);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        GlobalVariables.stubHookN();
        UserAccount data = GlobalVariables.userProfile;
        GlobalVariables.userProfile = null;
        return data;
    }

    @Override
    protected void onStop() {
        GlobalVariables.stubHookN();
        super.onStop();
    }

    @Override
    public final void onTaskFinished(String action, String result) {
        JSONObject jsonObjRecv = null;
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.stubHookN();
            GlobalVariables.loadUserProfile((Context) this);
        }
        if (action == null) {
            GlobalVariables.stubHookQ();
        }
        if (result == null) {
            GlobalVariables.stubHookQ();
        }
        boolean success = false;
        String message = "";
        JSONArray bundle_type_list;
        if (result != null && result != "") {
            try {
                jsonObjRecv = new JSONObject(result);
                new StringBuilder("jsonObjRecv = ").append(jsonObjRecv.toString());
                GlobalVariables.stubHookN();
                JSONObject statusObj = jsonObjRecv.getJSONObject("status");
                if (statusObj == null) {
                    showToast("No internet connection. Cannot load website.");
                }
                // A missing "status" object or "message" field throws JSONException, which the
                // catch below turns into success = false.
                message = statusObj.getString("message");
                success = ((Boolean) statusObj.get("success")).booleanValue();
            } catch (JSONException e) {
                new StringBuilder().append(action).append(" result:").append(result);
                GlobalVariables.stubHookK();
                e.printStackTrace();
                success = false;
            }
        } else {
            jsonObjRecv = null;
            success = false;
        }
        JSONObject dataObj;
        String serverDatetime;
        StoreBundle storeBundle;
        int i;
        JSONObject bundleInfo;
        if (action.equals("userSearchBundleType")) {
            if (success) {
                try {
                    dataObj = jsonObjRecv.getJSONObject("data");
                    dataObj.optInt("count");
                    // The server time, or null when the field is absent, is passed to each
                    // StoreBundle so that all bundles in one reply share the same reference time.
                    serverDatetime = dataObj.optString("server_datetime", null);
                    if (this.searchedBundles == null) {
                        this.searchedBundles = new ArrayList();
                    } else {
                        this.searchedBundles.clear();
                    }
                    bundle_type_list = dataObj.getJSONArray("bundle_type_list");
                    for (i = 0; i < bundle_type_list.length(); i++) {
                        bundleInfo = bundle_type_list.getJSONObject(i);
                        storeBundle = new StoreBundle(bundleInfo, serverDatetime);
                        this.searchedBundles.add(storeBundle);
                    }
                    if (this.searchedBundles.isEmpty()) {
                        checkStoreAccess();
                    } else {
                        selectStoreBundle();
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            } else if (!success) {
                showToast(this.openErrorMessage);
            }
        } else if (action.startsWith("userAssignBundleTypebyCode/")) {
            hideLoadingDialog();
            handleRegisterResult(success, message, jsonObjRecv);
        }
    }

    /**
     * On success, the dialog is shown and shelfBooks is rebuilt from bundle_type_list, keyed by
     * bundle_type (0 when missing). A duplicate type keeps the last entry, and every bundle uses
     * the current device time. On failure, known server message markers map to localized error
     * texts, an invalid code offers a retry through VerifyCodePromptClickListener, and any other
     * message is shown as the server sent it.
     */
    private void handleRegisterResult(boolean success, String message, JSONObject jsonObjRecv) {
        GlobalVariables.stubHookL();
        if (success) {
            showSimpleDialog("Success", "Registration Successful. \n \u0e25\u0e07\u0e17\u0e30\u0e40\u0e1a\u0e35\u0e22\u0e19\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08");
            try {
                JSONObject dataObj = jsonObjRecv.getJSONObject("data");
                JSONArray bundle_type_list = dataObj.optJSONArray("bundle_type_list");
                if (GlobalVariables.shelfBooks == null) {
                    GlobalVariables.shelfBooks = new TreeMap();
                } else {
                    GlobalVariables.shelfBooks.clear();
                }
                if (bundle_type_list != null) {
                    StoreBundle storeBundle;
                    for (int i = 0; i < bundle_type_list.length(); i++) {
                        JSONObject aBundle = (JSONObject) bundle_type_list.get(i);
                        int bundleTypeID = aBundle.optInt("bundle_type");
                        storeBundle = new StoreBundle(aBundle, Calendar.getInstance().getTime());
                        GlobalVariables.shelfBooks.put(bundleTypeID, storeBundle);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (message.contains("Bundle_userAssignBundleTypebyCode_InvalidInputToken")) {
            showSimpleDialog(ActivityCompat21.a.b(R.string.register_failed), ActivityCompat21.a.b(R.string.invalid_token));
        } else if (message.contains("Bundle_userAssignBundleTypebyCode_AlreadyHaveBundleUser")) {
            showSimpleDialog(ActivityCompat21.a.b(R.string.register_failed), ActivityCompat21.a.b(R.string.bundle_alreadyused));
        } else if (message.contains("Bundle_userAssignBundleTypebyCode_InvalidVerifyCode")) {
            showAlertDialog(ActivityCompat21.a.b(R.string.register_failed), ActivityCompat21.a.b(R.string.code_notfound), new VerifyCodePromptClickListener(this));
        } else if (message.contains("Bundle_userAssignBundleTypebyCode_VerifyCodeWasUsed")) {
            showSimpleDialog(ActivityCompat21.a.b(R.string.register_failed), ActivityCompat21.a.b(R.string.code_used));
        } else {
            showSimpleDialog(ActivityCompat21.a.b(R.string.register_failed), message);
        }
    }

    /**
     * Offline, a vendor-specific toast is shown and nothing opens. Online, the shelf or archive
     * child reloads its list without forcing, then the store opens on its new-entry feature page
     * with request code 0, which onActivityResult passes only to super.
     */
    public final void openNewEntry(boolean runNewEntry) {
        long t = SystemClock.uptimeMillis();
        new StringBuilder("uptime = ").append(t);
        GlobalVariables.stubHookN();
        if (isNetworkAvailable()) {
            String currentTab = this.tabHost.getCurrentTabTag();
            Activity act = getLocalActivityManager().getActivity(currentTab);
            EinkActivity mybookAct;
            MyBookActivity mybookAct2;
            if ((currentTab.equals("mybook") || currentTab.equals("archive")) && AppConfig.isEinkReader && (act instanceof EinkActivity)) {
                mybookAct = (EinkActivity) act;
                mybookAct.reloadBookList(false);
            } else if ((currentTab.equals("mybook") || currentTab.equals("archive")) && (act instanceof MyBookActivity)) {
                mybookAct2 = (MyBookActivity) act;
                mybookAct2.reloadBookList(false);
            }
            Intent storeIntent = new Intent(this, StoreTabViewActivity.class);
            storeIntent.putExtra("pageCache", "feature");
            storeIntent.putExtra("pageId", 0);
            storeIntent.putExtra("tabSection", "newentry");
            storeIntent.putExtra("pageName", "New Entry");
            new StringBuilder("startActivityForResult currentStoreBundle ").append(GlobalVariables.currentBook);
            GlobalVariables.stubHookJ();
            startActivityForResult(storeIntent, 0);
            return;
        }
        if ("NIP".equals(AppConfig.vendorCode)) {
            showToast("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
        } else {
            showToast("No internet connection. Cannot open " + AppConfig.storeName);
        }
    }

    /**
     * Picks currentBook. With no shelf bundles, a new bundle is built from lastOpenedId. When
     * lastOpenedId is missing or maps to null, the lowest-keyed entry is used. Otherwise the last
     * opened bundle is used. Example: keys {2, 5} with lastOpenedId 7 choose bundle 2. The store
     * check runs afterwards.
     */
    private void selectStoreBundle() {
        GlobalVariables.stubHookI();
        if (GlobalVariables.shelfBooks == null || GlobalVariables.shelfBooks.isEmpty()) {
            GlobalVariables.currentBook = new StoreBundle(GlobalVariables.lastOpenedId);
        } else if (!GlobalVariables.shelfBooks.containsKey(GlobalVariables.lastOpenedId) || GlobalVariables.shelfBooks.get(GlobalVariables.lastOpenedId) == null) {
            GlobalVariables.currentBook = GlobalVariables.shelfBooks.firstEntry().getValue();
        } else {
            GlobalVariables.currentBook = GlobalVariables.shelfBooks.get(GlobalVariables.lastOpenedId);
        }
        new StringBuilder("currentStoreBundle ").append(GlobalVariables.currentBook);
        GlobalVariables.stubHookI();
        checkStoreAccess();
    }

    @Override
    public final void onBundleInfoLoaded() {
        updateHeaderTitle(null);
    }

    @Override
    public final void showToast(String message) {
        if (this.toast2 == null) {
            this.toast2 = Toast.makeText(this, message, 1);
            this.toast2.setGravity(17, this.toast2.getXOffset() / 2, this.toast2.getYOffset() / 2);
        } else {
            this.toast2.setText(message);
        }
        this.toast2.show();
    }

    /**
     * Returns VISIBLE in every case. The tab listener applies it to the collection button on the
     * ASK and NIP shelf tab.
     */
    private int getCollectionButtonVisibility() {
        return View.VISIBLE;
    }

}
