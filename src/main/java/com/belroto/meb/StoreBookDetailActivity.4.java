package com.belroto.meb;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.ActivityCompat21;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import com.belroto.meb.view.BottomDetectedScrollView;
import com.belroto.meb.view.ScrollViewListener;
import java.io.File;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.AppConfig;
import unnamed.FontUtil;

public class StoreBookDetailActivity extends ASKActivity implements ScrollViewListener {

    /**
     * Built once when the class loads. A later change to AppConfig.serverHost does not change this
     * URL.
     */
    static final String httpApiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
    Dialog loadingDialog;
    String articleCode;
    public ListView bookListView;
    private Uri bookUri;
    private ImageView headerImage;
    private Button actionButton;
    private LinearLayout freePartLayout;
    private ImageView iconBannerImage;
    private ImageView theOneCardIcon;
    private TextView secondaryAuthorView;
    private TextView pointText;
    private TextView authorLabel;
    private TextView authorValue;
    private TextView publisherLabel;
    private TextView publisherTextView;
    private TextView categoryLabel;
    private TextView authorView;
    private ImageView coverImage;
    private ProgressBar loadingBar;
    private LinearLayout containerLayout;
    private TextView bookDetailText;
    private TextView pageCount2;
    private TextView coverPrice;
    private TextView priceBaht;
    private TextView priceBahtLabel;
    private TextView fileType;
    private TextView categoryTextView;
    private TextView fileSize;
    private TextView isbnValue;
    private TextView discountPercentView;
    private String marketText;
    private LinearLayout headerPanel;
    private ImageView mainLogoImage;
    private ImageView shelfBannerImage;
    private LinearLayout theoneHeader;
    private LinearLayout theoneHeaderBarLeft;
    private LinearLayout bottomLayout;
    private WebView descriptionWebView;
    private LinearLayout loadMoreLayout;
    private ProgressBar loadMoreProgress;
    private TextView loadMoreLabel;
    private ImageView adultIcon;
    private LinearLayout autoRenewLayout;
    private Switch spoilerSwitch;
    private TextView spoilerDescription;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private TextView saveLabelView;
    private TextView descriptionTextView;
    private RelativeLayout discountLayout;
    private TextView youSaveLabel;
    private TextView discountPercentTextView;
    private TextView buySeparator;
    private RatingBar ratingBar;
    private ImageView ratingBarImage;
    private TextView ratingCountText;
    private Button sampleButton;
    private Button buyButton2;
    private Button subscribeButton;
    private Button borrowButton2;
    private Button addReviewButton;
    private TextView relatedBookText;
    private Button backButton;
    private ImageButton cartButton;
    private ImageButton searchButton;
    private Button loadMoreButton;
    private LinearLayout promotionContainer;
    Boolean hasCart;
    int publisherId;
    String publisherName;
    int bookId;
    double bahtPrice;
    Boolean isOwned;
    int commentPage;
    int commentCount;
    String magazineName;
    /**
     * These four factors scale every size set in initViews. They must be assigned before it runs.
     * While they are still 0, every scaled width, height, margin and text size becomes 0.
     */
    float dpScaleFactor;
    float sizeScaleFactor;
    float buttonTextSizeScaleFactor;
    float textSizeScaleFactor;
    private float detailSectionLayoutWidth;
    private float buttonWidth;

    /**
     * Looks up the views of the book detail screen and sizes, pads and styles them for the
     * configured vendor. All sizes come from the scale factor fields. Only the views in the
     * matching vendor branch get sizes. Views outside it keep what the layout gives them.
     */
    private void initViews() {
        new StringBuilder("dpScaleFactor ").append(dpScaleFactor);
        GlobalVariables.logDebug();
        new StringBuilder("sizeScaleFactor ").append(sizeScaleFactor);
        GlobalVariables.logDebug();
        new StringBuilder("buttonTextSizeScaleFactor ").append(buttonTextSizeScaleFactor);
        GlobalVariables.logDebug();
        new StringBuilder("textSizeScaleFactor ").append(textSizeScaleFactor);
        GlobalVariables.logDebug();

        // Both fonts are loaded before any setTypeface call below. A missing asset fails here,
        // before any view is styled.
        regularTypeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
        boldTypeface = Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);

        LinearLayout bgContainer = null;
        RelativeLayout bgContainer2 = null;
        // The same three vendor codes are checked four more times below. Each check decides
        // whether a view's params are cast to RelativeLayout or LinearLayout params, so the list
        // must stay identical everywhere and match the inflated layout. Otherwise a cast throws
        // ClassCastException.
        if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
            bgContainer2 = (RelativeLayout) findViewById(R.id.bgContainer);
            bgContainer2.setBackgroundColor(0xffe5e5e5);
        } else {
            bgContainer = (LinearLayout) findViewById(R.id.bgContainer);
            bgContainer.setBackgroundColor(0xffe5e5e5);
        }

        //Start the scrollView
        BottomDetectedScrollView scrollView = (BottomDetectedScrollView) findViewById(R.id.bookdetailScrollView);
        // Same grey as the background container, so no seam shows between the scroll view and the
        // background.
        scrollView.setBackgroundColor(0xffe5e5e5);
        // Scroll events go to this activity through the ScrollViewListener callback.
        scrollView.setScrollViewListener(this);

        //Start the header
        headerPanel = (LinearLayout) findViewById(R.id.header);
        // Legacy mode keeps the layout's header colour. Otherwise themeColor must be a colour
        // string Color.parseColor accepts, or it throws IllegalArgumentException.
        if (!AppConfig.isOneLegacy) {
            headerPanel.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
        }
        backButton = (Button) findViewById(R.id.buttonMyShelf);
        descriptionTextView = (TextView) findViewById(R.id.headerMarketTextView);
        cartButton = (ImageButton) findViewById(R.id.buttonCheckOutCart);
        searchButton = (ImageButton) findViewById(R.id.buttonSearch);

        // When the store has the library feature, the cart and search buttons stay in the layout
        // but are invisible, so the header spacing does not shift.
        if (AppConfig.storeFeatures.contains("library")) {
            cartButton.setVisibility(View.INVISIBLE);
            searchButton.setVisibility(View.INVISIBLE);
        }

        // Half of the shorter screen side after a 50-unit gutter, in scaled units. For example,
        // 360 min dp, dpScaleFactor 2 and sizeScaleFactor 1.5 give (720 - 75) / 2 = 322.5. Most
        // widths below are derived from this value.
        detailSectionLayoutWidth = (GlobalVariables.getMinScreenDp(this) * dpScaleFactor - 50 * sizeScaleFactor) / 2.0f;
        new StringBuilder("device display ").append(GlobalVariables.getMinScreenDp(this));
        GlobalVariables.logInfo();
        new StringBuilder("detailSectionLayoutWidth ").append(detailSectionLayoutWidth);
        GlobalVariables.logInfo();
        new StringBuilder("ImageView width ").append((int) (detailSectionLayoutWidth - 10 * sizeScaleFactor));
        GlobalVariables.logInfo();

        coverImage = (ImageView) findViewById(R.id.icon);
        // The cover's parent is cast to RelativeLayout, so the layout must wrap the cover directly
        // in one. Its own params are later cast to LinearLayout params in the ASK/CUB/BS7 branch.
        RelativeLayout imageLayout = (RelativeLayout) coverImage.getParent();

        adultIcon = (ImageView) findViewById(R.id.adultOnlyImageView);
        loadingBar = (ProgressBar) findViewById(R.id.spinner);

        authorView = (TextView) findViewById(R.id.headerTextView);
        authorLabel = (TextView) findViewById(R.id.authorLabel);
        authorValue = (TextView) findViewById(R.id.TextViewAuthor);
        publisherLabel = (TextView) findViewById(R.id.publisherLabel);
        categoryLabel = (TextView) findViewById(R.id.categoryLabel);
        categoryTextView = (TextView) findViewById(R.id.TextViewCategory);
        publisherTextView = (TextView) findViewById(R.id.detailTextViewPublisher);
        discountLayout = (RelativeLayout) findViewById(R.id.youSaveLayout);
        youSaveLabel = (TextView) findViewById(R.id.youSaveLabel);
        discountPercentTextView = (TextView) findViewById(R.id.youSaveValue);
        isbnValue = (TextView) findViewById(R.id.TextViewISBN);

        // With the numbers above, 322.5 - 14 * 1.5 = 301.5. The int cast where it is applied gives
        // the four action buttons a width of 301.
        buttonWidth = detailSectionLayoutWidth - 14 * sizeScaleFactor;

        buyButton2 = (Button) findViewById(R.id.ButtonBuy);
        sampleButton = (Button) findViewById(R.id.ButtonSample);
        subscribeButton = (Button) findViewById(R.id.ButtonSubscribe);
        borrowButton2 = (Button) findViewById(R.id.ButtonAddtoWishList);
        containerLayout = (LinearLayout) findViewById(R.id.bookSynopsisPanel);

        LinearLayout.LayoutParams containerLayoutLayoutParams;
        RelativeLayout.LayoutParams containerLayoutRelativeLayoutParams;
        if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
            containerLayoutRelativeLayoutParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
            // The top margin is negative, which pulls the panel up over the view above. With
            // sizeScaleFactor 1.5 it is (int) -1.5 = -1, because the cast truncates toward zero.
            containerLayoutRelativeLayoutParams.setMargins((int) (10 * sizeScaleFactor), (int) (-1 * sizeScaleFactor), (int) (10 * sizeScaleFactor), 0);
        } else {
            containerLayoutLayoutParams = (LinearLayout.LayoutParams) containerLayout.getLayoutParams();
            containerLayoutLayoutParams.setMargins((int) (10 * sizeScaleFactor), (int) (-1 * sizeScaleFactor), (int) (10 * sizeScaleFactor), 0);
        }


        bookDetailText = (TextView) findViewById(R.id.TextViewBookDetail);

        LinearLayout bookInfoPanelContainer = (LinearLayout) findViewById(R.id.bookInfoPanel);
        LinearLayout.LayoutParams bookInfoPanelContainerLayoutParams;
        RelativeLayout.LayoutParams bookInfoPanelContainerRelativeLayoutParams;
        if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
            bookInfoPanelContainerRelativeLayoutParams = (RelativeLayout.LayoutParams) bookInfoPanelContainer.getLayoutParams();
            bookInfoPanelContainerRelativeLayoutParams.setMargins((int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), 0);
        } else {
            bookInfoPanelContainerLayoutParams = (LinearLayout.LayoutParams) bookInfoPanelContainer.getLayoutParams();
            bookInfoPanelContainerLayoutParams.setMargins((int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), 0);
        }


        coverPrice = (TextView) findViewById(R.id.TextViewCoverPrice);
        priceBahtLabel = (TextView) findViewById(R.id.TextVewPriceBahtLabel);
        priceBaht = (TextView) findViewById(R.id.TextViewPriceBaht);
        saveLabelView = (TextView) findViewById(R.id.TextViewYouSaveLabel);
        discountPercentView = (TextView) findViewById(R.id.TextViewYouSave);
        fileType = (TextView) findViewById(R.id.TextViewFileType);
        fileSize = (TextView) findViewById(R.id.TextViewFileSize);
        pageCount2 = (TextView) findViewById(R.id.TextViewPageCount);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar1);
        addReviewButton = (Button) findViewById(R.id.ButtonComment);
        autoRenewLayout = (LinearLayout) findViewById(R.id.spoillayout);
        spoilerSwitch = (Switch) findViewById(R.id.spoilerCheckBox);
        spoilerDescription = (TextView) findViewById(R.id.spoilerDescription);
        bookListView = (ListView) findViewById(R.id.commentListView);
        loadMoreButton = (Button) findViewById(R.id.ButtonLoadMoreComment);
        bottomLayout = (LinearLayout) findViewById(R.id.youtubeWebViewContainer);
        descriptionWebView = (WebView) findViewById(R.id.youtubeWebView);

        if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
            RelativeLayout.LayoutParams addReviewButtonRelativeLayoutParmas = (RelativeLayout.LayoutParams) addReviewButton.getLayoutParams();
            addReviewButtonRelativeLayoutParmas.setMargins((int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), 0);

            RelativeLayout.LayoutParams autoRenewLayoutRelativeLayoutParams = (RelativeLayout.LayoutParams) autoRenewLayout.getLayoutParams();
            autoRenewLayoutRelativeLayoutParams.setMargins((int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), 0);

            RelativeLayout.LayoutParams bookListViewRelativeLayoutParams = (RelativeLayout.LayoutParams) bookListView.getLayoutParams();
            bookListViewRelativeLayoutParams.setMargins((int) (10 * sizeScaleFactor), (int) (5 * sizeScaleFactor), (int) (10 * sizeScaleFactor), 0);

            RelativeLayout.LayoutParams loadMoreButtonRelativeLayoutParams = (RelativeLayout.LayoutParams) loadMoreButton.getLayoutParams();
            loadMoreButtonRelativeLayoutParams.setMargins((int) (10 * sizeScaleFactor), (int) (5 * sizeScaleFactor), (int) (10 * sizeScaleFactor), 0);
        } else {
            LinearLayout.LayoutParams addReviewButtonLinearLayoutParmas = (LinearLayout.LayoutParams) addReviewButton.getLayoutParams();
            addReviewButtonLinearLayoutParmas.setMargins((int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), 0);

            LinearLayout.LayoutParams autoRenewLayoutLinearLayoutParams = (LinearLayout.LayoutParams) autoRenewLayout.getLayoutParams();
            autoRenewLayoutLinearLayoutParams.setMargins((int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), 0);

            LinearLayout.LayoutParams bookListViewLinearLayoutParams = (LinearLayout.LayoutParams) bookListView.getLayoutParams();
            bookListViewLinearLayoutParams.setMargins((int) (10 * sizeScaleFactor), (int) (5 * sizeScaleFactor), (int) (10 * sizeScaleFactor), 0);

            LinearLayout.LayoutParams loadMoreButtonLinearLayoutParams = (LinearLayout.LayoutParams) loadMoreButton.getLayoutParams();
            loadMoreButtonLinearLayoutParams.setMargins((int) (10 * sizeScaleFactor), (int) (5 * sizeScaleFactor), (int) (10 * sizeScaleFactor), 0);
        }


        loadMoreLayout = (LinearLayout) findViewById(R.id.loadmorecommentLayout);

        loadMoreProgress = (ProgressBar) findViewById(R.id.loadmoreCommentProgressBar);
        // The spinner is kept square, with the same scaled width and height.
        loadMoreProgress.getLayoutParams().height = (int) (35f * sizeScaleFactor);
        loadMoreProgress.getLayoutParams().width = (int) (35f * sizeScaleFactor);

        loadMoreLabel = (TextView) findViewById(R.id.loadmoreLabel);
        // The text size is in sp from textSizeScaleFactor, while the height is in pixels from
        // sizeScaleFactor. The two scale separately.
        loadMoreLabel.setTextSize(28f * textSizeScaleFactor);
        loadMoreLabel.getLayoutParams().height = (int) (28 * sizeScaleFactor);
        loadMoreLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        loadMoreLabel.setTypeface(regularTypeface);


        if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {

            backButton.getLayoutParams().width = (int) (90 * sizeScaleFactor);
            backButton.getLayoutParams().height = (int) (31 * sizeScaleFactor);
            backButton.setTextSize(buttonTextSizeScaleFactor * 31);
            backButton.setPadding((int) (5 * sizeScaleFactor), (int) (2 * sizeScaleFactor), (int) (5 * sizeScaleFactor), (int) (5 * sizeScaleFactor));
            backButton.setTypeface(regularTypeface);

            descriptionTextView.getLayoutParams().height = (int) (35 * sizeScaleFactor);
            descriptionTextView.setTextSize(textSizeScaleFactor * 35);
            descriptionTextView.setPadding((int) (5 * sizeScaleFactor), (int) (0 * sizeScaleFactor), (int) (0 * sizeScaleFactor), (int) (5 * sizeScaleFactor));
            descriptionTextView.setTypeface(boldTypeface);

            cartButton.getLayoutParams().width = (int) (42 * sizeScaleFactor);
            cartButton.getLayoutParams().height = (int) (31 * sizeScaleFactor);
            cartButton.setPadding((int) (8 * sizeScaleFactor), (int) (8 * sizeScaleFactor), (int) (8 * sizeScaleFactor), (int) (8 * sizeScaleFactor));

            searchButton.getLayoutParams().width = (int) (42 * sizeScaleFactor);
            searchButton.getLayoutParams().height = (int) (31 * sizeScaleFactor);
            searchButton.setPadding((int) (8 * sizeScaleFactor), (int) (8 * sizeScaleFactor), (int) (8 * sizeScaleFactor), (int) (8 * sizeScaleFactor));
            // In this vendor branch the header search button sits in a LinearLayout. In the NIP
            // branch it is cast to RelativeLayout params.
            LinearLayout.LayoutParams searchButtonLinearLayoutParams = (LinearLayout.LayoutParams) searchButton.getLayoutParams();
            searchButtonLinearLayoutParams.setMargins((int) (2 * sizeScaleFactor), (int) (5 * sizeScaleFactor), (int) (5 * sizeScaleFactor), (int) (5 * sizeScaleFactor));

            loadingBar.getLayoutParams().width = (int) (32 * sizeScaleFactor);
            loadingBar.getLayoutParams().height = (int) (32 * sizeScaleFactor);
            // The top margin pushes the spinner well down into the cover area. With
            // sizeScaleFactor 1.5 it is 225 px.
            RelativeLayout.LayoutParams loadingBarRelativeLayoutParams = (RelativeLayout.LayoutParams) loadingBar.getLayoutParams();
            loadingBarRelativeLayoutParams.setMargins(0, (int) (150 * sizeScaleFactor), 0, 0);

            // The cover container takes the detail column width less a 10-unit gap, which the
            // right margin below fills. With the example numbers, (int) 307.5 = 307.
            imageLayout.getLayoutParams().width = (int) (detailSectionLayoutWidth - 10 * sizeScaleFactor);
            LinearLayout.LayoutParams imageLayoutLinearLayoutParams = (LinearLayout.LayoutParams) imageLayout.getLayoutParams();
            imageLayoutLinearLayoutParams.setMargins(0, 0, (int) (10 * sizeScaleFactor), 0);

            // This is the only lookup here guarded against null. Every other view is assumed to
            // exist, and a missing one throws NullPointerException on its first use.
            if (adultIcon != null) {
                // The icon is scaled to 70% of its 40 by 24 base. With sizeScaleFactor 1.5 that is
                // (int) 42.0 = 42 by (int) 25.2 = 25.
                adultIcon.getLayoutParams().width = (int) (40 * sizeScaleFactor * 0.7);
                adultIcon.getLayoutParams().height = (int) (24 * sizeScaleFactor * 0.7);
                LinearLayout.LayoutParams adultIconLinearLayoutParams = (LinearLayout.LayoutParams) adultIcon.getLayoutParams();
                adultIconLinearLayoutParams.setMargins(0, (int) (13 * sizeScaleFactor), 0, 0);
            }
            LinearLayout detailPanel = (LinearLayout) findViewById(R.id.bookDetailPanel);
            detailPanel.setPadding((int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor));
            RelativeLayout.LayoutParams detailPanelRelativeLayoutParams = (RelativeLayout.LayoutParams) detailPanel.getLayoutParams();
            detailPanelRelativeLayoutParams.setMargins((int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), 0);
            ((RelativeLayout) detailPanel.getParent()).setPadding(0, 0, 0, (int) (20 * sizeScaleFactor));

            // Both separators are looked up by id and must be TextViews inside a LinearLayout.
            LinearLayout.LayoutParams categorySeparatorLinearLayoutParams = (LinearLayout.LayoutParams) ((TextView) findViewById(R.id.categorySeparator)).getLayoutParams();
            categorySeparatorLinearLayoutParams.setMargins(0, (int) (5 * sizeScaleFactor), 0, (int) (5 * sizeScaleFactor));
            LinearLayout.LayoutParams borrowSeparatorLinearLayoutParams = (LinearLayout.LayoutParams) ((TextView) findViewById(R.id.borrowSeparator)).getLayoutParams();
            borrowSeparatorLinearLayoutParams.setMargins(0, (int) (5 * sizeScaleFactor), 0, (int) (5 * sizeScaleFactor));
            buySeparator = (TextView) findViewById(R.id.buySeparator);
            LinearLayout.LayoutParams buySeparatorLinearLayoutParams = (LinearLayout.LayoutParams) buySeparator.getLayoutParams();
            buySeparatorLinearLayoutParams.setMargins(0, 0, 0, (int) (5 * sizeScaleFactor));

            ratingBarImage = (ImageView) findViewById(R.id.ratingBarImageView);
            ratingBarImage.getLayoutParams().height = (int) (30 * sizeScaleFactor);
            // This rating image is 5 units narrower than the detail column, so it stays inside the
            // column next to the cover.
            ratingBarImage.getLayoutParams().width = (int) (detailSectionLayoutWidth - 5 * sizeScaleFactor);
            LinearLayout.LayoutParams ratingBarImageLinearLayout = (LinearLayout.LayoutParams) ratingBarImage.getLayoutParams();
            ratingBarImageLinearLayout.setMargins(0, (int) (5 * sizeScaleFactor), (int) (2 * sizeScaleFactor), 0);

            ratingCountText = (TextView) findViewById(R.id.ratingCountTextView);
            ratingCountText.getLayoutParams().height = (int) (20 * sizeScaleFactor);
            ratingCountText.setTextSize(20 * textSizeScaleFactor);
            ratingCountText.setTypeface(regularTypeface);

            promotionContainer = (LinearLayout) findViewById(R.id.storebookdetail_promotionContainer);
            RelativeLayout.LayoutParams promotionContainerRelativeLayoutParmas = (RelativeLayout.LayoutParams) promotionContainer.getLayoutParams();
            promotionContainerRelativeLayoutParmas.setMargins((int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor), (int) (10 * sizeScaleFactor));

            coverPrice.getLayoutParams().height = (int) (30 * sizeScaleFactor);
            coverPrice.setPadding((int) (20 * sizeScaleFactor), 0, 0, 0);
            coverPrice.setTextSize(24 * textSizeScaleFactor);
            coverPrice.setTypeface(regularTypeface);

            authorView.setPadding((int) (5 * sizeScaleFactor), (int) (5 * sizeScaleFactor), (int) (5 * sizeScaleFactor), (int) (5 * sizeScaleFactor));
            authorView.setTextSize(35 * textSizeScaleFactor);
            authorView.setTypeface(boldTypeface);

            authorValue.getLayoutParams().height = (int) (28 * sizeScaleFactor);
            authorValue.setTextSize(24 * textSizeScaleFactor);
            authorValue.setTypeface(regularTypeface);

            categoryTextView.getLayoutParams().height = (int) (28 * sizeScaleFactor);
            categoryTextView.setTextSize(24 * textSizeScaleFactor);
            categoryTextView.setTypeface(regularTypeface);

            publisherTextView.getLayoutParams().height = (int) (28 * sizeScaleFactor);
            publisherTextView.setTextSize(24 * textSizeScaleFactor);
            publisherTextView.setTypeface(regularTypeface);

            ((LinearLayout) authorValue.getParent()).getLayoutParams().width = (int) (detailSectionLayoutWidth - 10 * sizeScaleFactor);
            // This is the same parent whose width was just set. Its params must be LinearLayout
            // params.
            LinearLayout.LayoutParams authorValueParentlayoutParam = (LinearLayout.LayoutParams) ((LinearLayout) authorValue.getParent()).getLayoutParams();
            authorValueParentlayoutParam.setMargins(0, (int) (5 * sizeScaleFactor), 0, 0);

            buyButton2.getLayoutParams().height = (int) (36 * sizeScaleFactor);
            buyButton2.getLayoutParams().width = (int) buttonWidth;
            buyButton2.setTextSize(36 * buttonTextSizeScaleFactor);
            buyButton2.setTypeface(regularTypeface);

            sampleButton.getLayoutParams().height = (int) (36 * sizeScaleFactor);
            sampleButton.getLayoutParams().width = (int) buttonWidth;
            sampleButton.setTextSize(36 * buttonTextSizeScaleFactor);
            sampleButton.setTypeface(regularTypeface);

            subscribeButton.getLayoutParams().height = (int) (36 * sizeScaleFactor);
            subscribeButton.getLayoutParams().width = (int) buttonWidth;
            subscribeButton.setTextSize(36 * buttonTextSizeScaleFactor);
            subscribeButton.setTypeface(regularTypeface);

            borrowButton2.getLayoutParams().height = (int) (36 * sizeScaleFactor);
            borrowButton2.getLayoutParams().width = (int) buttonWidth;
            borrowButton2.setTextSize(36 * buttonTextSizeScaleFactor);
            borrowButton2.setTypeface(regularTypeface);

            bookDetailText.setPadding((int) (5 * sizeScaleFactor), (int) (5 * sizeScaleFactor), (int) (5 * sizeScaleFactor), (int) (5 * sizeScaleFactor));
            bookDetailText.setTypeface(regularTypeface);
            // Unlike the other texts, this size uses sizeScaleFactor divided by dpScaleFactor. For
            // example, 13 * 1.5 / 2 = 9.75 sp.
            bookDetailText.setTextSize(13 * sizeScaleFactor / dpScaleFactor);

            priceBahtLabel.getLayoutParams().height = (int) (30 * sizeScaleFactor);
            priceBahtLabel.setPadding((int) (20 * sizeScaleFactor), 0, 0, 0);
            priceBahtLabel.setTextSize(24 * textSizeScaleFactor);
            priceBahtLabel.setTypeface(regularTypeface);

            priceBaht.getLayoutParams().height = (int) (30 * sizeScaleFactor);
            priceBaht.setTextSize(24 * textSizeScaleFactor);
            priceBaht.setTypeface(regularTypeface);

            saveLabelView.getLayoutParams().height = (int) (30 * sizeScaleFactor);
            saveLabelView.setPadding((int) (20 * sizeScaleFactor), 0, 0, 0);
            saveLabelView.setTextSize(24 * textSizeScaleFactor);
            saveLabelView.setTypeface(regularTypeface);

            discountPercentView.getLayoutParams().height = (int) (30 * sizeScaleFactor);
            discountPercentView.setTextSize(24 * textSizeScaleFactor);
            discountPercentView.setTypeface(regularTypeface);

            fileType.getLayoutParams().height = (int) (30 * sizeScaleFactor);
            fileType.setPadding((int) (5 * sizeScaleFactor), 0, 0, 0);
            fileType.setTextSize(24 * textSizeScaleFactor);
            fileType.setTypeface(regularTypeface);

            fileSize.getLayoutParams().height = (int) (30 * sizeScaleFactor);
            fileSize.setPadding((int) (5 * sizeScaleFactor), 0, 0, 0);
            fileSize.setTextSize(24 * textSizeScaleFactor);
            fileSize.setTypeface(regularTypeface);

            pageCount2.getLayoutParams().height = (int) (30 * sizeScaleFactor);
            pageCount2.setPadding((int) (5 * sizeScaleFactor), 0, 0, 0);
            pageCount2.setTextSize(24 * textSizeScaleFactor);
            pageCount2.setTypeface(regularTypeface);


            addReviewButton.getLayoutParams().height = (int) (36 * sizeScaleFactor);
            addReviewButton.setTextSize(36 * buttonTextSizeScaleFactor);
            addReviewButton.setTypeface(regularTypeface);

            loadMoreButton.getLayoutParams().height = (int) (36 * sizeScaleFactor);
            loadMoreButton.setTextSize(36 * buttonTextSizeScaleFactor);
            loadMoreButton.setTypeface(regularTypeface);

            spoilerDescription.getLayoutParams().height = (int) (20 * sizeScaleFactor);
            spoilerDescription.setTextSize(20f * textSizeScaleFactor);
            spoilerDescription.setTypeface(regularTypeface);

            if (AppConfig.isOneLegacy) {
                // bgContainer2 was assigned in the same vendor branch that leads here, so it is
                // not null at this point.
                bgContainer2.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));

                scrollView.setBackgroundColor(Color.parseColor("#242424"));

                theoneHeader = (LinearLayout) findViewById(R.id.theone_header);
                theoneHeader.setVisibility(View.VISIBLE);

                theoneHeaderBarLeft = (LinearLayout) findViewById(R.id.theone_headerBarLeft);
                headerImage = (ImageView) findViewById(R.id.theone_headerCenterImageView);
                freePartLayout = (LinearLayout) findViewById(R.id.theone_headerBarRight);
                iconBannerImage = (ImageView) findViewById(R.id.theone_iconBanner);
                secondaryAuthorView = (TextView) findViewById(R.id.theone_headerMarketTextView);
                actionButton = (Button) findViewById(R.id.theone_buttonBack);
                // From here the field points at the alternate header's search button. The sizing
                // and margins set earlier stay on the first search button, and any later use of
                // searchButton reaches the new one.
                searchButton = (ImageButton) findViewById(R.id.theone_buttonSearch);
                pointText = (TextView) findViewById(R.id.theone_HeaderTheOnePoint);
                theOneCardIcon = (ImageView) findViewById(R.id.theoneCardIconlabel);
                authorView.setVisibility(View.GONE);     //Always hide!


                // On tablets the alternate header's bars and centre image size to their content
                // instead of the layout's fixed height.
                if (GlobalVariables.isTablet(this)) {
                    theoneHeaderBarLeft.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    headerImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    freePartLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                }
                actionButton.getLayoutParams().width = (int) (90 * sizeScaleFactor);
                actionButton.getLayoutParams().height = (int) (31 * sizeScaleFactor);
                actionButton.setTextSize(40 * buttonTextSizeScaleFactor);

                iconBannerImage.getLayoutParams().width = (int) (70 * sizeScaleFactor);
                iconBannerImage.getLayoutParams().height = (int) (70 * sizeScaleFactor);

                secondaryAuthorView.getLayoutParams().height = (int) (30 * sizeScaleFactor);
                secondaryAuthorView.setTextSize(30 * textSizeScaleFactor);

                pointText.getLayoutParams().height = (int) (30 * sizeScaleFactor);
                pointText.setTextSize(30 * textSizeScaleFactor);

                theOneCardIcon.getLayoutParams().width = (int) (40 * sizeScaleFactor);
                theOneCardIcon.getLayoutParams().height = (int) (40 * sizeScaleFactor);

                // The points text and card icon are shown only while GlobalVariables.isSyncing is
                // true. Otherwise the text is removed from layout, and the icon keeps its layout
                // visibility.
                if (GlobalVariables.isSyncing == true) {
                    theOneCardIcon.setVisibility(View.VISIBLE);
                    pointText.setText(": " + GlobalVariables.activeDownloads + " pts");
                } else {
                    pointText.setVisibility(View.GONE);
                }


                // In language mode 0 the header title and back label get hard-coded Thai text.
                // Other modes keep the text from the layout.
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    secondaryAuthorView.setText("รายละเอียด");
                    actionButton.setText("กลับ");

                }

                // The back button only closes this screen.
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }
                });

            }
        } else if ("NIP".equals(AppConfig.vendorCode)) {
            mainLogoImage = (ImageView) findViewById(R.id.mainLogoImageView);
            shelfBannerImage = (ImageView) findViewById(R.id.shelfBannerBackground);
            borrowButton2 = (Button) findViewById(R.id.ButtonAddtoWishList);
            relatedBookText = (TextView) findViewById(R.id.relatedBookTextView);
            // JavaScript and plugins are enabled, and a WebChromeClient is installed for the
            // embedded content. Pinch zoom stays available while the on-screen zoom buttons are
            // hidden.
            descriptionWebView.getSettings().setJavaScriptEnabled(true);
            descriptionWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            descriptionWebView.setWebChromeClient(new WebChromeClient());
            descriptionWebView.getSettings().setBuiltInZoomControls(true);
            descriptionWebView.getSettings().setDisplayZoomControls(false);

            discountLayout.getLayoutParams().width = (int) (60 * sizeScaleFactor);
            discountLayout.getLayoutParams().height = (int) (37 * sizeScaleFactor);

            youSaveLabel.getLayoutParams().height = (int) (15 * sizeScaleFactor);
            // COMPLEX_UNIT_SP is the same unit the one-argument setTextSize uses, so sizes in this
            // branch with and without the unit are comparable.
            youSaveLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20 * textSizeScaleFactor);
            youSaveLabel.setTypeface(regularTypeface);

            discountPercentTextView.getLayoutParams().height = (int) (18 * sizeScaleFactor);
            discountPercentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24 * textSizeScaleFactor);
            discountPercentTextView.setTypeface(boldTypeface);

            backButton.getLayoutParams().width = (int) (90 * sizeScaleFactor);
            backButton.getLayoutParams().height = (int) (31 * sizeScaleFactor);
            backButton.setPadding((int) (5 * sizeScaleFactor), (int) (2 * sizeScaleFactor), (int) (5 * sizeScaleFactor), (int) (5 * sizeScaleFactor));
            backButton.setTextSize(buttonTextSizeScaleFactor * 30);
            backButton.setTypeface(boldTypeface);

            descriptionTextView.getLayoutParams().height = (int) (28 * sizeScaleFactor);
            descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24 * textSizeScaleFactor);
            descriptionTextView.setPadding((int) (5 * sizeScaleFactor), (int) (0 * sizeScaleFactor), (int) (0 * sizeScaleFactor), (int) (5 * sizeScaleFactor));
            descriptionTextView.setTypeface(boldTypeface);

            // Only the NIP header gets a fixed scaled height. Other vendors keep the layout
            // height.
            headerPanel.getLayoutParams().height = (int) (60 * sizeScaleFactor);

            mainLogoImage.getLayoutParams().width = (int) (50 * sizeScaleFactor);
            mainLogoImage.getLayoutParams().height = (int) (50 * sizeScaleFactor);

            authorView.getLayoutParams().height = (int) (24 * sizeScaleFactor);
            authorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24 * textSizeScaleFactor);
            authorView.setTypeface(boldTypeface);

            authorLabel.getLayoutParams().height = (int) (27 * sizeScaleFactor);
            authorLabel.setTextSize(27 * textSizeScaleFactor);
            authorLabel.setTypeface(regularTypeface);
            // The label text gets " : " appended as a separator before the value view.
            authorLabel.setText(ActivityCompat21.a.b(R.string.author_text) + " : ");

            authorValue.getLayoutParams().height = (int) (27 * sizeScaleFactor);
            authorValue.setTextSize(27 * textSizeScaleFactor);
            authorValue.setTypeface(regularTypeface);

            publisherLabel.getLayoutParams().height = (int) (27 * sizeScaleFactor);
            publisherLabel.setTextSize(27 * textSizeScaleFactor);
            publisherLabel.setTypeface(regularTypeface);
            publisherLabel.setText(ActivityCompat21.a.b(R.string.publisher_text) + " : ");

            publisherTextView.getLayoutParams().height = (int) (27 * sizeScaleFactor);
            publisherTextView.setTextSize(27 * textSizeScaleFactor);
            publisherTextView.setTypeface(regularTypeface);

            pageCount2.getLayoutParams().height = (int) (27 * sizeScaleFactor);
            pageCount2.setTextSize(27 * textSizeScaleFactor);
            pageCount2.setTypeface(regularTypeface);

            categoryLabel.getLayoutParams().height = (int) (27 * sizeScaleFactor);
            categoryLabel.setTextSize(27 * textSizeScaleFactor);
            categoryLabel.setTypeface(regularTypeface);
            categoryLabel.setText(ActivityCompat21.a.b(R.string.book_category_text) + " : ");

            categoryTextView.getLayoutParams().height = (int) (27 * sizeScaleFactor);
            categoryTextView.setTextSize(27 * textSizeScaleFactor);
            categoryTextView.setTypeface(regularTypeface);

            isbnValue.getLayoutParams().height = (int) (27 * sizeScaleFactor);
            isbnValue.setTextSize(27 * textSizeScaleFactor);
            isbnValue.setTypeface(regularTypeface);

            coverPrice.getLayoutParams().height = (int) (27 * sizeScaleFactor);
            coverPrice.setTextSize(27 * textSizeScaleFactor);
            coverPrice.setTypeface(regularTypeface);

            priceBaht.getLayoutParams().height = (int) (27 * sizeScaleFactor);
            priceBaht.setTextSize(27 * textSizeScaleFactor);
            priceBaht.setTypeface(regularTypeface);

            fileSize.getLayoutParams().height = (int) (27 * sizeScaleFactor);
            fileSize.setTextSize(27 * textSizeScaleFactor);
            fileSize.setTypeface(regularTypeface);

            fileType.getLayoutParams().height = (int) (27 * sizeScaleFactor);
            fileType.setTextSize(27 * textSizeScaleFactor);
            fileType.setTypeface(regularTypeface);

            saveLabelView.getLayoutParams().height = (int) (27 * sizeScaleFactor);
            saveLabelView.setTextSize(27 * textSizeScaleFactor);
            saveLabelView.setTypeface(regularTypeface);
            saveLabelView.setText(ActivityCompat21.a.b(R.string.yousave_text));

            discountPercentView.getLayoutParams().height = (int) (27 * sizeScaleFactor);
            discountPercentView.setTextSize(27 * textSizeScaleFactor);
            discountPercentView.setTypeface(regularTypeface);
            bookDetailText.setTextSize(25f * textSizeScaleFactor);
            bookDetailText.setTypeface(regularTypeface);

            cartButton.getLayoutParams().width = (int) (35 * sizeScaleFactor);
            cartButton.getLayoutParams().height = (int) (35 * sizeScaleFactor);
            cartButton.setPadding((int) (6 * sizeScaleFactor), (int) (6 * sizeScaleFactor), (int) (6 * sizeScaleFactor), (int) (6 * sizeScaleFactor));

            relatedBookText.setTextSize(25 * textSizeScaleFactor);
            relatedBookText.setTypeface(regularTypeface);

            sampleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30 * buttonTextSizeScaleFactor);
            sampleButton.setTypeface(regularTypeface);
            sampleButton.getLayoutParams().height = (int) (32 * sizeScaleFactor);
            // The NIP buttons use fixed scaled widths instead of buttonWidth, so they do not
            // follow the screen-derived column width.
            sampleButton.getLayoutParams().width = (int) (90 * sizeScaleFactor);

            buyButton2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30 * buttonTextSizeScaleFactor);
            buyButton2.getLayoutParams().width = (int) (80 * sizeScaleFactor);
            buyButton2.getLayoutParams().height = (int) (32 * sizeScaleFactor);
            buyButton2.setTypeface(regularTypeface);

            spoilerDescription.getLayoutParams().height = (int) (20 * sizeScaleFactor);
            spoilerDescription.setTextSize(20 * textSizeScaleFactor);
            spoilerDescription.setTypeface(regularTypeface);

            // The button row is a LinearLayout on phones and a RelativeLayout on tablets, so the
            // params class must follow isTablet. On tablets the buttons also get a 7-unit top
            // offset.
            if (!GlobalVariables.isTablet(this)) {
                LinearLayout.LayoutParams buyButtonLPs = (LinearLayout.LayoutParams) buyButton2.getLayoutParams();
                buyButtonLPs.setMargins((int) (5 * sizeScaleFactor), 0, 0, 0);
                LinearLayout.LayoutParams sampleButtonLPs = (LinearLayout.LayoutParams) sampleButton.getLayoutParams();
                sampleButtonLPs.setMargins(0, 0, 0, 0);
            } else {
                RelativeLayout.LayoutParams buyButtonLPs = (RelativeLayout.LayoutParams) buyButton2.getLayoutParams();
                buyButtonLPs.setMargins((int) (5 * sizeScaleFactor), (int) (7 * sizeScaleFactor), 0, 0);
                RelativeLayout.LayoutParams sampleButtonLPs = (RelativeLayout.LayoutParams) sampleButton.getLayoutParams();
                sampleButtonLPs.setMargins(0, (int) (7 * sizeScaleFactor), 0, 0);
            }

            subscribeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30 * buttonTextSizeScaleFactor);
            subscribeButton.getLayoutParams().width = (int) (80 * sizeScaleFactor);
            subscribeButton.getLayoutParams().height = (int) (32 * sizeScaleFactor);
            subscribeButton.setTypeface(regularTypeface);

            // Same phone/tablet split as for the buy and sample buttons, so the subscribe button
            // lines up with them.
            if (!GlobalVariables.isTablet(this)) {
                LinearLayout.LayoutParams subscribeButtonLPs = (LinearLayout.LayoutParams) subscribeButton.getLayoutParams();
                subscribeButtonLPs.setMargins((int) (5 * sizeScaleFactor), 0, 0, 0);

            } else {
                RelativeLayout.LayoutParams subscribeButtonLPs = (RelativeLayout.LayoutParams) subscribeButton.getLayoutParams();
                subscribeButtonLPs.setMargins((int) (5 * sizeScaleFactor), (int) (7 * sizeScaleFactor), 0, 0);
            }

            borrowButton2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30 * buttonTextSizeScaleFactor);
            borrowButton2.getLayoutParams().width = (int) (80 * sizeScaleFactor);
            borrowButton2.getLayoutParams().height = (int) (32 * sizeScaleFactor);
            borrowButton2.setTypeface(regularTypeface);
            borrowButton2.setText(ActivityCompat21.a.b(R.string.addwishlist_text));

            addReviewButton.getLayoutParams().height = (int) (36 * sizeScaleFactor);
            addReviewButton.setTextSize(36 * buttonTextSizeScaleFactor);
            addReviewButton.setTypeface(regularTypeface);

            searchButton.getLayoutParams().width = (int) (35 * sizeScaleFactor);
            searchButton.getLayoutParams().height = (int) (35 * sizeScaleFactor);
            searchButton.setPadding((int) (6 * sizeScaleFactor), (int) (6 * sizeScaleFactor), (int) (6 * sizeScaleFactor), (int) (6 * sizeScaleFactor));

            RelativeLayout.LayoutParams searchButtonRelativeLayout = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
            searchButtonRelativeLayout.setMargins((int) (2 * sizeScaleFactor), (int) (5 * sizeScaleFactor), (int) (5 * sizeScaleFactor), (int) (5 * sizeScaleFactor));
            if ("nip".equals("nwe")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                try {
                    if (GlobalVariables.selectedTheme == null) loadSelectedTheme();
                    JSONObject vendor = new JSONObject(GlobalVariables.selectedTheme.getJson());
                    File mainLogolFile = new File(vendor.getJSONObject("main_logo_img").getString("value"));
                    if (mainLogolFile.exists()) {
                        Bitmap mainLogoBitmap = BitmapFactory.decodeFile(mainLogolFile.getAbsolutePath(), options);
                        mainLogoImage.setImageBitmap(mainLogoBitmap);
                    }
                    File shelfBottomLogolFile = new File(vendor.getJSONObject("shelf_banner_img").getString("value"));
                    if (shelfBottomLogolFile.exists())
                        shelfBannerImage.setImageDrawable(Drawable.createFromPath(shelfBottomLogolFile.getAbsolutePath()));
                    headerPanel.setBackgroundColor(GlobalVariables.parseHexColor(vendor.getJSONObject("main_color").getString("value")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
