package com.belroto.meb;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.belroto.meb.view.FlowLayout;
import com.belroto.meb.view.ScrollViewListener;
import java.io.IOException;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsReporter;
import unnamed.AnalyticsSession;
import unnamed.AnalyticsTracker;
import unnamed.AppConfig;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import unnamed.ItemCache;
import unnamed.ItemInfo;
import unnamed.TagInfo;

public class StoreBookDetailActivity extends ASKActivity implements ScrollViewListener {

    final static String secureApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
    final static String httpApiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
    private Button addReviewButton;
    private Button sampleButton;
    private Button buyButton2;
    private Button subscribeButton;
    private Button borrowButton2;
    public ListView bookListView;
    private Button backButton;
    private Button loadMoreButton;
    private ImageButton cartButton;
    private ArrayList<TagInfo> bookList;
    private Button borrowButton;
    private ImageButton searchButton;
    private TextView availableBorrowView; //now available
    private TextView borrowNowTextView; //which is borrowing
    private TextView borrowQueueTextView; //which has borrow queue
    private LinearLayout buyLayout;
    private LinearLayout borrowLayout;
    private ArrayList<ItemInfo> reviews;
    private AnalyticsSession apiClient;
    private String loginUsername = null;
    private String loginPassword = null;

    private Uri appUrl;
    private Uri appLink;
    Boolean hasCart;
    private TextView descriptionTextView;
    private TextView authorValue;
    private TextView publisherTextView;
    private TextView categoryTextView;
    private int ratingCount;
    private FlowLayout genreLayout;

    int bookId;
    int currentPage;
    int currentPage2;
    float densityScale;
    float density, buttonTextScale, textScale;
    private float buttonWidth;
    String appVersion;
    String author; String publisherName;int publisherId;
    String categoryName;int categoryId; int bookId2;
    double bahtPrice; String promoCode;
    int subsPackageId;
    boolean fromIntent;
    String bookDescription;
    String fileType2;
    int bundleType;

    Boolean hasStruct;
    private boolean inWishList;
    boolean detailLoaded;
    private boolean fromShelf;
    Dialog loadingDialog2;
    private boolean showAll;
    private SharedPreferences prefs;

    // encapsulate calling 'getBookDetail' with checkInternetConnection()
    @Override
    public void getBookDetail(int bookId) {
        // The connection check runs before the id check, so an offline tap always shows the
        // message, even for an invalid id.
        if( !checkInternetConnection() ) {
            if("NIP".equals(AppConfig.vendorCode)) showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
            else showAlertMessage("No internet connection. Cannot load website");
            return;
        }
        if(bookId < 0) return;

        // This opens a new instance of this same activity with request code 0. That code is not
        // matched above, so its result falls through to super.
        Intent intent=new Intent(getApplicationContext(), StoreBookDetailActivity.class);
        intent.putExtra("bookId", bookId);
        startActivityForResult(intent, 0);
    }

    /**
     * The id is added to the global owned list, and the borrow button is locked as "Owned".
     */
    public final void markAsOwned() {
        GlobalVariables.addMyBookId(this.bookId);
        this.borrowButton.setText("Owned");
        this.borrowButton.setEnabled(false);
    }

    /**
     * Tab 1 is chosen only when the "library" feature is on. The main tab activity is started
     * either way.
     */
    public final void openLibrary() {
        if ( AppConfig.storeFeatures.contains("library") ) {
            GlobalVariables.mainTabActivity.tabHost.setCurrentTab(1);
        }

        startActivity(new Intent(this.getApplicationContext(), MainTabViewActivity.class));
    }

    public final void openSearch2() {
        startActivity(new Intent(this.getApplicationContext(), StoreSearchMainActivity.class));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        new StringBuilder("onActivityResult ").append(requestCode).append(":").append(resultCode);
        GlobalVariables.stubHookN();
        // Three request codes are handled here. 6112 comes back from the login started by the buy
        // button, 6114 carries login credentials, and 7110 comes back from the subscription
        // screen. Only the last branch passes the result on to super.
        if ( requestCode == 6112 ) {
            if ( GlobalVariables.isMebUser ) {
                this.showAlertDialog("Add Book Failed", "cannot add book to cart without login.");
            }
            else {
                new StringBuilder("selectedPackageIndex ").append(this.currentPage2);
                GlobalVariables.stubHookO();
                // A currentPage2 of 0 or more is a selected package index and adds that package. A
                // negative value adds the single book.
                if ( this.currentPage2 >= 0 )
                    this.addToCart(this.currentPage2);
                else
                    this.addBookToCart();
            }
        }
        else if (requestCode == 6114) {
            if ( resultCode == RESULT_OK )
            {
                // The extras are read only on RESULT_OK, because data may be absent when the
                // screen is cancelled.
                this.loginUsername = data.getStringExtra("username");
                this.loginPassword = data.getStringExtra("password");
                this.logout2(true);
            }
            else {
                this.showAlertDialog("Add Book Failed", "cannot add book to cart without login.");
            }
        }
        else {
            if (requestCode == 7110 && resultCode == RESULT_OK)
            {
                final String success = data.getStringExtra("success");

                // The "true" literal is on the left so that a missing "success" extra counts as
                // failure rather than throwing.
                if ("true".equals(success))
                {
                    GlobalVariables.stubHookO();
                    // A successful subscription reloads the details from page 1 so the screen
                    // shows the new state.
                    this.requestBookDetails(1);
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        float writeWidthScale;
        super.onCreate(savedInstanceState);

        AnalyticsTracker.getInstance().setCustomDimension(AnalyticsTracker.TrackerType.APP_TRACKER, "Store - Book Detail View");
        this.apiClient = new AnalyticsSession.Builder(this).setConfig(AnalyticsReporter.config).build();
        // Tablets shrink every size by 0.8. For example, 0.8 × width scale 1.0 × densityScale 2.0
        // gives density 1.6, and the borrow button height further down becomes (int)(1.6 × 36) =
        // 57.
        writeWidthScale = (GlobalVariables.isTablet(this) ? 0.8F : 1.0F);
        this.densityScale = GlobalVariables.dpToPx(1.0F, this);
        this.density = writeWidthScale * (FontUtil.getWidthScale(1.0F, this) * this.densityScale);
        // Button text and body text use separate font scales, and both are multiplied by the same
        // density.
        this.buttonTextScale = FontUtil.getSmallDensityScale(1, this) * this.density;
        this.textScale = FontUtil.getDensityScale(1, this) * this.density;

        if(GlobalVariables.userProfile == null) {
            LogD("StoreBookDetailActivity", "GlobalVariables.loadUserProfile");
            GlobalVariables.loadUserProfile((Context) this);
        }

        if("NIP".equals(AppConfig.vendorCode)) {
            if(GlobalVariables.isTablet(this))
                setContentView(com.belroto.meb.R.layout.storebookdetaillayouttablet);
            else
                setContentView(com.belroto.meb.R.layout.storebookdetaillayout);
        }
        else
            setContentView(com.belroto.meb.R.layout.storebookdetaillayout);
        prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // The preference is read only when the key exists, so showAll keeps its false default on
        // first run.
        if (prefs.contains("spoilEnabled"))
        {
            showAll = prefs.getBoolean("spoilEnabled", false);
        }
        this.initViews();
        // Outside "NIP" the wish button starts hidden. It is shown again further down only when no
        // current book is open and the wish cache already exists.
        if(this.borrowButton2 != null && !"NIP".equals(AppConfig.vendorCode)) {
            this.borrowButton2.setVisibility(View.GONE);
        }

        if(!AppConfig.hasCatalogBrand) {
            if("NIP".equals(AppConfig.vendorCode)) {}
        }
        this.bookList = new ArrayList<TagInfo>();

        // The load more button starts hidden, and each tap shows the loading dialog before it
        // requests the next page.
        if ( loadMoreButton != null ) {
            final StoreBookDetailActivity self = this;
            this.loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
                    self.requestBookDetails(self.currentPage + 1);
                }
            });

            this.loadMoreButton.setVisibility(View.GONE);
        }

        if("NIP".equals(AppConfig.vendorCode)){
            // For "NIP" these views are created in code rather than looked up. Later calls on
            // these fields therefore never hit null, and every one of them is set to GONE.
            buyLayout = new LinearLayout(this);
            borrowLayout = new LinearLayout(this);
            borrowButton = new Button(this);
            availableBorrowView = new TextView(this);
            borrowNowTextView = new TextView(this);
            borrowQueueTextView = new TextView(this);

            buyLayout.setVisibility(View.GONE);
            borrowLayout.setVisibility(View.GONE);
            borrowButton.setVisibility(View.GONE);
            availableBorrowView.setVisibility(View.GONE);
            borrowNowTextView.setVisibility(View.GONE);
            borrowQueueTextView.setVisibility(View.GONE);
        }
        else {
            borrowLayout = (LinearLayout)this.findViewById(com.belroto.meb.R.id.borrowLayout);
            buyLayout = (LinearLayout)this.findViewById(com.belroto.meb.R.id.buyLayout);
            borrowButton = (Button)this.findViewById(com.belroto.meb.R.id.ButtonBorrow);
            availableBorrowView = (TextView)this.findViewById(com.belroto.meb.R.id.borrowAvaliableTextView);
            borrowNowTextView = (TextView)this.findViewById(com.belroto.meb.R.id.borrowNowBorrowTextView);
            borrowQueueTextView = (TextView)this.findViewById(com.belroto.meb.R.id.borrowQueueBorrowTextView);
            availableBorrowView.setTextSize(this.textScale * 20.0F);
            borrowNowTextView.setTextSize(this.textScale * 20.0F);
            borrowQueueTextView.setTextSize(this.textScale * 20.0F);
            this.borrowButton.setTextSize(36.0F * this.buttonTextScale);
            // With the "library" feature the borrow panel replaces the buy panel, and without it
            // the buy panel is shown. Exactly one of the two is visible.
            if(AppConfig.storeFeatures.contains("library")) {
                borrowLayout.setVisibility(View.VISIBLE);
                buyLayout.setVisibility(View.GONE);
                borrowButton.getLayoutParams().height = (int) (density * 36.0F);
                borrowButton.getLayoutParams().width = (int)this.buttonWidth;

            }
            else {
                if ( borrowLayout != null )
                    borrowLayout.setVisibility(View.GONE);
                buyLayout.setVisibility(View.VISIBLE);
            }
        }
        this.genreLayout = (FlowLayout)this.findViewById(com.belroto.meb.R.id.genreTagPanel);

        final StoreBookDetailActivity self = this;
        OnClickListener onClickListener = new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Each detail-driven tap is ignored until detailLoaded is true, because the ids
                // and names it passes come from the loaded details.
                if( self.detailLoaded == false ) return;

                self.publisherTextView.getText().equals(publisherName);
                if(self.checkInternetConnection()) {
                    try {
                        // openBookLink may throw IOException. It is only printed, so the tap then
                        // does nothing.
                        self.openBookLink("publisher", publisherId, publisherName);
                    } catch(IOException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if("NIP".equals(AppConfig.vendorCode)) self.showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                    else self.showAlertMessage("No internet connection. Cannot change view");
                }
            }
        };
        this.publisherTextView.setOnClickListener(onClickListener);

        OnClickListener onClickListenerAuthor = new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if( self.detailLoaded == false ) return;

                self.openSearch();
            }
        };
        this.authorValue.setOnClickListener(onClickListenerAuthor);

        OnClickListener onClickListenerCategory = new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if( self.detailLoaded == false ) return;

                self.categoryTextView.getText().equals(categoryName);
                if(self.checkInternetConnection()) {
                    try {
                        self.openBookLink("category", categoryId, categoryName);
                    } catch(IOException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if("NIP".equals(AppConfig.vendorCode)) self.showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                    else self.showAlertMessage("No internet connection. Cannot change view");
                }
            }
        };
        this.categoryTextView.setOnClickListener(onClickListenerCategory);
        this.buyButton2.setOnClickListener(new StoreBookDetailActivity.BuyButtonClickListener(this));
        this.sampleButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if( self.detailLoaded == false ) return;

                // The profile is loaded again here if it is still null, because the token and
                // verificationStatus below read from it.
                if(GlobalVariables.userProfile == null) GlobalVariables.loadUserProfile((Context) self);

                if ("ABC".equals(AppConfig.vendorCode)) {
                    // For vendor "ABC" a verificationStatus of 0 or below blocks the sample until
                    // verification succeeds.
                    if (GlobalVariables.userProfile.verificationStatus <= 0) {
                        self.showAlertDialog("Verification needed",
                                "You cannot get book until student verification is success. Please verify your student status or wait until verification process finish");
                        return;
                    }
                }
                final StoreBookDetailActivity activity = self;
                // An "mpub" book without struct skips the file type gate below and goes straight
                // on to the request.
                if ( activity.fileType2.contentEquals("mpub") && activity.hasStruct == false ) {
                    new StringBuilder("token: ").append(GlobalVariables.userProfile.token).append(", book_id: ").append(activity.bookId).append(", app_id: ").append(AppConfig.appCode).append(", app_ver: ").append(activity.appVersion).append(", app_platform: AND");
                    GlobalVariables.stubHookN();
                }
                // only these file types can be read on this platform
                else if ( activity.hasStruct == false && !(activity.fileType2.contentEquals("meb") || activity.fileType2.contentEquals("mpub") || activity.fileType2.contentEquals("alter") || activity.fileType2.contentEquals("null") || activity.fileType2.contentEquals("")) ) {
                    activity.showAlertDialog("Book currently not support",
                            "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e02\u0e13\u0e30\u0e19\u0e35\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e1a\u0e19 Android");
                    return;
                }
                GlobalVariables.stubHookO();
                if (!activity.checkInternetConnection()) {
                    if("NIP".equals(AppConfig.vendorCode)) activity.showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                    else activity.showAlertMessage("No internet connection. Cannot get sample book");
                    return;
                }

                // If a put fails, the exception is printed and the request is still sent with
                // whatever fields were added.
                final JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("token", GlobalVariables.userProfile.token);
                    jsonObject.put("book_id", activity.bookId);
                    jsonObject.put("app_id", AppConfig.appCode);
                    jsonObject.put("app_type_id", AppConfig.storeType);
                    jsonObject.put("app_ver", activity.appVersion);
                    jsonObject.put("app_platform", "AND");
                    jsonObject.toString(2);
                    GlobalVariables.stubHookO();
                }
                catch(final JSONException ex) {
                    ex.printStackTrace();
                }

                final HttpRequestTask httpRequestTask =
                        new HttpRequestTask("getSampleBook/" + activity.bookId, "Store", "getSampleBook", jsonObject, activity, Boolean.valueOf(false));
                // The sample request always goes to the HTTPS endpoint.
                httpRequestTask.execute(new String[] { StoreBookDetailActivity.secureApiUrl });
            }
        });
        // Language mode 0 selects the localized label, and any other mode selects English.
        if(GlobalVariables.getEffectiveLanguageMode() == 0) this.subscribeButton.setText("\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01");
        else this.subscribeButton.setText("Subscribe");
        this.subscribeButton.setOnClickListener(new StoreBookDetailActivity.SubscribeButtonClickListener(this));

        if(borrowButton2 != null) {
            this.borrowButton2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if("NIP".equals(AppConfig.vendorCode)) {
                        if(self.detailLoaded == false) return;

                        handleNipWishTap(self);
                    }
                    else {
                        // The button label and inWishList flip before the request is sent, so the
                        // screen changes whatever the server answers. The add label uses size 32
                        // and the remove label size 36.
                        if(self.inWishList){
                            if(GlobalVariables.getEffectiveLanguageMode() == 0) borrowButton2.setText("\u0e2d\u0e22\u0e32\u0e01\u0e44\u0e14\u0e49");
                            else borrowButton2.setText("Add to Wish List");
                            borrowButton2.setTextSize(buttonTextScale * 36.0F);
                            self.inWishList = false;

                            final StoreBookDetailActivity activity = self;
                            // The request uses bookId2, not bookId.
                            final int bookId2 = self.bookId2;
                            final JSONObject jsonObject = new JSONObject();
                            final String token = GlobalVariables.userProfile.token;
                            final String appCode = AppConfig.appCode;
                            String paramStr = "";
                            try {
                                jsonObject.put("token", token);
                                jsonObject.put("item_type", "book");
                                jsonObject.put("item_id", bookId2);
                                jsonObject.put("app_id", appCode);
                                jsonObject.put("app_type_id", AppConfig.storeType);
                                jsonObject.put("app_platform", "AND");
                                jsonObject.put("app_ver", activity.appVersion);
                                // The JSON text is appended to the request name, so each book and
                                // token gives a distinct name.
                                paramStr = paramStr + jsonObject;
                            }
                            catch(final JSONException ex) {
                                ex.printStackTrace();
                            }

                            final HttpRequestTask httpRequestTask =
                                    new HttpRequestTask("userRemoveItemFromWishList/" + paramStr, "Users", "userRemoveItemFromWishList", jsonObject, activity, Boolean.valueOf(false));
                            httpRequestTask.execute(new String[] { StoreBookDetailActivity.secureApiUrl });
                        }
                        else {
                            if(GlobalVariables.getEffectiveLanguageMode() == 0) borrowButton2.setText("\u0e44\u0e21\u0e48\u0e2d\u0e22\u0e32\u0e01\u0e44\u0e14\u0e49");
                            else borrowButton2.setText("Remove from Wish List");
                            borrowButton2.setTextSize(buttonTextScale * 32.0F);
                            self.inWishList = true;

                            final StoreBookDetailActivity activity = self;
                            final int bookId2 = self.bookId2;
                            final JSONObject jsonObject = new JSONObject();
                            final String token = GlobalVariables.userProfile.token;
                            final String appCode = AppConfig.appCode;
                            String paramStr = "";
                            try {
                                jsonObject.put("token", token);
                                jsonObject.put("item_type", "book");
                                jsonObject.put("item_id", bookId2);
                                jsonObject.put("app_id", appCode);
                                jsonObject.put("app_type_id", AppConfig.storeType);
                                jsonObject.put("app_platform", "AND");
                                jsonObject.put("app_ver", activity.appVersion);
                                paramStr = paramStr + jsonObject;
                                activity.LogD("StoreBookDetailActivity", "jsonObj for userAdditemToWistList, item_id = " + bookId2);
                            }
                            catch(final JSONException ex) {
                                ex.printStackTrace();
                            }

                            final HttpRequestTask httpRequestTask =
                                    new HttpRequestTask("userAddItemToWishList/" + paramStr, "Users", "userAddItemToWishList", jsonObject, activity, Boolean.valueOf(false));
                            httpRequestTask.execute(new String[] { StoreBookDetailActivity.secureApiUrl });
                        }
                    }
                }
            });
        }

        this.addReviewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                if (self.detailLoaded == false) return;

                openReviewForm(self);
            }
        });
    // If the package lookup fails, appVersion stays null and every request sends it that way.
    try {
            this.appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch(final PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        final String action = this.getIntent().getAction();
        final Uri data = this.getIntent().getData();

        // A web link carries the book id in its path. For "/store/BookDetails_12345abc" the digits
        // after the prefix give bookId 12345. The other intent extras are not read on this path,
        // so promoCode, fromShelf and subsPackageId keep their defaults.
        if(action != null && "android.intent.action.VIEW".equals(action) && data != null) { // from web
            new StringBuilder("StoreBookDetail action = ").append(action).append(" uri = ").append(data);
            GlobalVariables.stubHookI();
            final String path = data.getPath();
            if ( path != null && path.contains("BookDetails_") ) {
                int id_start = path.indexOf("BookDetails_");
                // The prefix must not sit at index 0. A path that starts with "/" always meets
                // this, and a path that starts with the prefix itself is ignored.
                if ( id_start > 0 ) {
                    id_start += "BookDetails_".length();
                    if ( id_start < path.length() ) {
                        int id_end = id_start;
                        while ( id_end < path.length() && Character.isDigit(path.charAt(id_end)) )
                            id_end++;
                        // No digits after the prefix leaves bookId at 0.
                        if ( id_end > id_start ) {
                            final String num = path.substring(id_start, id_end);
                            // A run of digits too long for an int, such as "99999999999", throws
                            // NumberFormatException and leaves bookId at 0.
                            try {
                                this.bookId = Integer.parseInt(num);
                            }
                            catch(final java.lang.NumberFormatException ex) {
                                GlobalVariables.stubHookL();
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        else {
            this.bookId = this.getIntent().getIntExtra("bookId", 0);
            this.bookDescription = this.getIntent().getStringExtra("bookThumbnailPath");
            promoCode = this.getIntent().getStringExtra("promo_code");
            new StringBuilder("StoreBookDetails check promo_code = ").append(promoCode);
            GlobalVariables.stubHookI();
            fromIntent = this.getIntent().getBooleanExtra("promo_code_subscription", false);
            subsPackageId = this.getIntent().getIntExtra("subs_package_id", 0);

            this.getIntent().getStringExtra("article_code");
            fromShelf = this.getIntent().getBooleanExtra("isBookDetailFromShelf", false);
        }

        // Both links are built from bookId, so they must stay after the intent or path has been
        // read.
        this.appUrl = Uri.parse("https://" + AppConfig.webHost + "/index.php?action=BookDetails&book_id=" + this.bookId);
        this.appLink = Uri.parse("android-app://bookstore.example/https/" + AppConfig.webHost + "/BookDetails_" + this.bookId);

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                self.finish();
            }
        });

        this.cartButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                self.checkoutCart();
            }
        });
        // This uses the same condition as the "View Cart" menu item: the cart is hidden while a
        // book is open.
        if ( GlobalVariables.currentBook != null )
            this.cartButton.setVisibility(View.INVISIBLE);
        this.searchButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                self.openSearch2();
            }
        });

        if("NIP".equals(AppConfig.vendorCode)) {
            // The local wishlist table is checked by user name and book id. Both the cursor and
            // the database are closed on either branch, before the button state is set.
            final SQLiteDatabase database = GlobalVariables.dbHelper.getReadableDatabase();
            final Cursor query = database.rawQuery("SELECT * FROM wishlist WHERE user_name = ? AND book_id = ?", new String[]{GlobalVariables.userProfile.getUserName(), "" + bookId});

            boolean status = false;
            if(query.moveToFirst()) {
                status = true;
                LogD("StoreBookDetailActivity", "rows = " + query.getCount());
                query.close();
                database.close();
                LogD("StoreBookDetailActivity", "isAlreadyInWishList true");
            }
            else {
                query.close();
                database.close();
                LogD("StoreBookDetailActivity", "isAlreadyInWishList false");
            }

            // For "NIP" a book that is already wished for cannot be added again from this screen.
            if(status) borrowButton2.setEnabled(false);
        }

        // This runs after bookId has been resolved from the intent or the link, so the borrow
        // lookup uses the right id.
        requestBorrowBook(bookId);

        if(borrowButton2 != null) {
            if ( "NIP".equals(AppConfig.vendorCode) ) {}
            else if ( GlobalVariables.currentBook == null ) {

                // The first visit creates an empty cache and leaves the wish button hidden. Later
                // visits show it with an add or remove label.
                if(GlobalVariables.bookCollection == null) {
                    GlobalVariables.bookCollection = new ItemCache();
                }
                else {
                    // Cache keys are bookId as a string, so 123 is stored as "123".
                    if(GlobalVariables.bookCollection.items.containsKey("" + bookId)) {
                        inWishList = true;
                        borrowButton2.setVisibility(View.VISIBLE);
                        if(GlobalVariables.getEffectiveLanguageMode() == 0) borrowButton2.setText("\u0e44\u0e21\u0e48\u0e2d\u0e22\u0e32\u0e01\u0e44\u0e14\u0e49");
                        else borrowButton2.setText("Remove from wish list");
                        borrowButton2.setTextSize(this.buttonTextScale * 32.0F);
                    }
                    else {
                        inWishList = false;
                        borrowButton2.setVisibility(View.VISIBLE);
                        if(GlobalVariables.getEffectiveLanguageMode() == 0) borrowButton2.setText("\u0e2d\u0e22\u0e32\u0e01\u0e44\u0e14\u0e49");
                        else borrowButton2.setText("Add to Wish List");
                        borrowButton2.setTextSize(this.buttonTextScale * 36.0F);
                    }
                }
            }
        }

        // The book list is registered for a context menu, so a long press on an item opens it.
        this.registerForContextMenu(this.bookListView);

        this.reviews = new ArrayList<ItemInfo>();

        // This always starts at page 1. The load more button then asks for currentPage + 1.
        requestBookDetails(1);

        addReviewButton.setText(ActivityCompat21.a.b(com.belroto.meb.R.string.addreview_text));
        loadMoreButton.setText(ActivityCompat21.a.b(com.belroto.meb.R.string.loadmorecomment));
        descriptionTextView.setText(ActivityCompat21.a.b(com.belroto.meb.R.string.details_text));
        backButton.setText(ActivityCompat21.a.b(com.belroto.meb.R.string.back_text));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Item ids 0 to 3 also set the order. Id 2, "View Cart", exists only while no book is
        // open.
        menu.add(0, 0, 0, "Back To Store").setIcon(com.belroto.meb.R.drawable.ic_tab_feature_selected2);
        menu.add(0, 1, 1, "Back To Shelf").setIcon(com.belroto.meb.R.drawable.ic_tab_myshelf_selected2);
        if (GlobalVariables.currentBook == null)
        {
            menu.add(0, 2, 2, "View Cart").setIcon(com.belroto.meb.R.drawable.shopping_cart2);
        }
        menu.add(0, 3, 3, "Search").setIcon(com.belroto.meb.R.drawable.ic_magnifying_glass2);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The buy tap handles verification, login and adding to the cart. For a login user the add is
     * deferred until request 6112 returns.
     */
    public final class BuyButtonClickListener implements OnClickListener
    {
        private final StoreBookDetailActivity self;

        BuyButtonClickListener(final StoreBookDetailActivity self)
        {
            super();
            this.self = self;
        }

        @Override
        public void onClick(final View v)
        {
            if (this.self.detailLoaded == false) return;

            // The profile is loaded here if it is still null, because verificationStatus is read
            // below.
            if(GlobalVariables.userProfile == null) GlobalVariables.loadUserProfile((Context) this.self);

            if ("ABC".equals(AppConfig.vendorCode)) {
                if (GlobalVariables.userProfile.verificationStatus <= 0) {
                    this.self.showAlertDialog("Verification needed",
                            "You cannot get book until student verification is success. Please verify your student status or wait until verification process finish");
                    return;
                }
            }
            if (GlobalVariables.isMebUser) {
                // log in first; the result comes back as request 6112
                final Intent intent = new Intent(this.self.getApplicationContext(), MebLoginActivity.class);
                this.self.startActivityForResult(intent, 6112);
            }
            else if (this.self.currentPage2 >= 0) {
                this.self.addToCart(this.self.currentPage2);
            }
            else {
                this.self.addBookToCart();
            }
        }
    }

    /**
     * For "NIP" the tap opens the benefit package screen with request 7110, whose success reloads
     * the details. Other vendors go through SubscriptionManager.
     */
    public final class SubscribeButtonClickListener implements OnClickListener
    {
        private final StoreBookDetailActivity self;

        SubscribeButtonClickListener(final StoreBookDetailActivity self)
        {
            super();
            this.self = self;
        }

        @Override
        public void onClick(final View v)
        {
            if (this.self.detailLoaded == false) return;

            // isDirectSubs is passed as true so the package screen knows it was opened from the
            // subscribe button.
            if ( "NIP".equals(AppConfig.vendorCode) ) {
                final Intent intent = new Intent(this.self.getApplicationContext(), BenefitPackage3Activity.class);
                intent.putExtra("isDirectSubs", true);
                this.self.startActivityForResult(intent, 7110);
            }
            else {
                (new SubscriptionManager()).getSubscriptStep1(this.self);
            }
        }
    }

}
