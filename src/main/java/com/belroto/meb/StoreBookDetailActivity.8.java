package com.belroto.meb;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat21;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.facebook.FacebookManager;
import com.belroto.meb.view.CircularGallery;
import com.belroto.meb.view.FlowLayout;
import com.belroto.meb.view.ScrollViewListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpRequestTask;
import unnamed.Crypto;
import unnamed.Book2;
import unnamed.ItemInfo;
import unnamed.AppConfig;
import unnamed.FileDownloadTask;
import unnamed.FollowItem;
import unnamed.ItemStateCache;
import unnamed.TagInfo;
import unnamed.Promotion;
import unnamed.ItemComparator;
import unnamed.StoreBundle;
import unnamed.StoreItem;
import unnamed.SubscribePackage;
import unnamed.FontUtil;
import unnamed.UserAccount;
import unnamed.ItemCache;
import unnamed.ActionRecord;
import unnamed.AnalyticsReporter;
import unnamed.AnalyticsSession;

public class StoreBookDetailActivity extends ASKActivity implements ScrollViewListener {
  
  /* Server hosts */
  static final String secureApiUrl = "https://"  + AppConfig.serverHost + "/private/meb/api/released/index.php";
  static final String httpApiUrl = "http://"  + AppConfig.serverHost + "/private/meb/api/released/index.php";
  Dialog loadingDialog;
  Dialog loadingDialog2;
  String magazineName;
  Promotion promotion;
  private AnalyticsSession apiClient;
  private Uri appUrl;
  private Uri appIndexUrl;
  private String bookTitle;
  private String description;
  private String bookRelated;
  private int bookFileCount;
  private ImageView pointIcon;
  private TextView pointText; 
  private ImageView coverImage;
  private ProgressBar loadingBar;
  private int bookFileSize;
  private int bookEdition;
  private double rating;
  private int ratingCount;
  private double coverPrice2;
  private double bookTax;
  private Boolean haveSample;
  private String youtubeUrl;
  private int magId;
  private String packageBookId;
  private SubscribePackage[] packages;
  private String articleCode;
  private String isbn;
  private int borrowAvailable;
  private int borrowCurrentAmount;
  private int borrowQueueCount;
  private LinearLayout bottomLayout;
  private WebView descriptionWebView;
  private LinearLayout loadMoreLayout;
  private Button buyButton;
  private ImageView adultIcon;
  private LinearLayout autoRenewLayout;
  private Typeface regularTypeface;
  private Typeface boldTypeface;
  private StoreBookDetailActivity.FollowListAdapter bookAdapter;
  private ArrayList<ItemInfo> reviews;
  private ArrayList<TagInfo> bookList;
  private TextView buySeparator;
  private Button sampleButton;
  private Button buyButton2;
  private Button subscribeButton;
  private Button borrowButton2;
  private CircularGallery bookGallery;
  private LinearLayout galleryContainer;
  private TextView relatedBookText;
  private Button loadMoreButton;
  Boolean hasCart;
  private TreeMap<Integer, StoreBundle> bundleTypes;
  private FlowLayout genreLayout;
  int bookId;
  String extraText;
  String author;
  String publisherName;
  int publisherId;
  String categoryName;
  int categoryId;
  int issueId;
  int bookId2;
  double bahtPrice;
  int selectedItem;
  boolean fromIntent;
  String bookDescription;
  Boolean hasStruct;
  String fileType2;
  private String loginUsername = null;
  private String loginPassword = null;
  private int pageCount;
  int currentPage;
  int currentPage2;
  String promotionCode;
  boolean hasSubsPackage;
  int coverVersion;
  int[] bookIds;
  String[] relatedThumbnailPaths;
  private boolean alterAvailable;
  private boolean adultOnly;
  int bundleType;
  float scaledDensity;
  float density;
  float buttonTextScale;
  float textScale;
  private float screenWidth;
  private float buttonWidth;
  int layoutHeight;
  private boolean customerAlsoBought;
  private boolean hasMorePages;
  boolean detailLoaded;
  private String customerMobileId;
  private double t1cPrice;
  private int pendingLoads;
  private boolean appIndexed;
  
  /**
   * Single callback for every async task this activity starts. The key names the request, usually
   * as "<action>/<id or JSON payload>", and the branches below are tested in order. Keys that
   * contain or start with a longer name must be tested before the shorter name they begin with.
   * Every branch that does not return early falls through to the superclass call at the end.
   */
  @Override
  public void getASKAsyncTaskFinishedResponseString(String key, String result) {
    new StringBuilder("key: ").append(key).append(", result: ").append(result);
    GlobalVariables.logTrace();
    
    if (GlobalVariables.userProfile == null) {
      LogD("ASKActivity", "GlobalVariables.loadUserProfile");
      GlobalVariables.loadUserProfile(this);
    }
    
    // This "contains" test must stay ahead of the startsWith("downloadThumbnail") branch.
    // "downloadThumbnailByUrl/..." also starts with "downloadThumbnail", and that branch would
    // write the response text into the cover file.
    if (key.contains("downloadThumbnailByUrl")) {
      
      // The key must be "<prefix>/<bookId>". The array holds two tokens, so a key with a third "/"
      // segment throws ArrayIndexOutOfBoundsException. A key with no "/" leaves thumbnailIds[1]
      // null.
      StringTokenizer st = new StringTokenizer(key, "/");
      String thumbnailIds[] = new String[2];
      int stc = 0;
      while (st.hasMoreElements()) {
        thumbnailIds[stc++] = st.nextToken();
      }

      String bookId = thumbnailIds[1];
      LogD("StoreBookDetailActivity", "thumbnail bookId = " + bookId);

      // Cover files are named "<bookId>_<coverVersion>.jpgmeb", so a new thumbnail edition gets a
      // new file name. For example, book 123 at thumbnail_edition 2 reads large/123_2.jpgmeb.
      String thumbPath = AppConfig.storeThumbnailDir + "large/" + bookId + "_" + coverVersion + ".jpgmeb";
      File thumbFile = new File(thumbPath);
      Book2.removeFilesFromFolder(AppConfig.storeThumbnailDir + "large/", this.bookId, coverVersion);
      if (thumbFile.exists()) {

        GlobalVariables.logDebug();
        loadingBar.setVisibility(View.INVISIBLE);
        coverImage.setVisibility(View.VISIBLE);

        Bitmap myBitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
        coverImage.setImageBitmap(myBitmap);
        
        int coverImageHeight = coverImage.getDrawable().getIntrinsicHeight();
        int coverImageWidth = coverImage.getDrawable().getIntrinsicWidth();
        // A missing or empty drawable reports width -1 or 0. The fallback of 500 keeps the height
        // division below from dividing by zero.
        if (coverImageWidth <= 0) {
          coverImageWidth = 500;
        }
        
        // The cover spans the screen width less 10dp. The height keeps the image's aspect ratio.
        // For example, on a 1080px screen at density 3 with a 600x900 image, the width is 1050 and
        // the height is 900*1050/600 = 1575. The multiplication comes before the division, so
        // integer division does not truncate the ratio to 1.
        int imageScreenWidth = (int) (screenWidth - 10 * density);
        
        coverImage.getLayoutParams().width = imageScreenWidth;
        coverImage.getLayoutParams().height = (coverImageHeight * imageScreenWidth) / coverImageWidth;
        
      } else {
        new StringBuilder("downloadThumbnailByUrl file not found ").append(thumbPath);
        GlobalVariables.logDebug();
        coverImage.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
      }
    } else if (key.contains("downloadRelatedBookThumbnailByUrl")) {
      
      StringTokenizer st = new StringTokenizer(key, "/");
      String thumbnailIds[] = new String[2];
      int stc = 0;
      while (st.hasMoreElements()) {
        thumbnailIds[stc++] = st.nextToken();
      }
      
      final String bookId = thumbnailIds[1];
      
      // initiateAdapter rebuilds gallery views, so it is posted to the UI thread. bookId is copied
      // into a final local so the Runnable can capture it.
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          bookGallery.initiateAdapter(StoreBookDetailActivity.this, relatedThumbnailPaths, customerAlsoBought);
          StoreBookDetailActivity.this.LogD("Check", "download thumbnail for bookID: " + bookId +" complete.");
          
        }
      });
      
      Book2.discardPages(AppConfig.storeThumbnailDir + "small/", Integer.parseInt(bookId));

    } else if (key.startsWith("downloadPromotionThumbnailByUrl")) {
      // promotion thumbnails need no handling here
    } else if (key.startsWith("downloadThumbnail")) {
      
      StringTokenizer st = new StringTokenizer(key, "/");
      String thumbnailIds[] = new String[2];
      int stc = 0;
      while (st.hasMoreElements()) {
        thumbnailIds[stc++] = st.nextToken();
      }
      
      String bookId = thumbnailIds[1];
      LogD("StoreBookDetailActivity", "thumbnail bookId = " + bookId);
      
      File thumbDir = new File(AppConfig.storeThumbnailDir + "large/");
      if (!thumbDir.isDirectory()) {
        boolean hasDirCreated = thumbDir.mkdirs();
        LogD("StoreBookDetailActivity", "hasDirCreated = " + hasDirCreated);
      }
      
      // Same naming as the ByUrl branch: "<bookId>_<coverVersion>.jpgmeb" under large/. The file
      // is rewritten in full from the response text on every call.
      File report = new File(thumbDir, bookId + "_" + coverVersion + ".jpgmeb");
      
      try {
        BufferedWriter fileWriter = new BufferedWriter(new FileWriter(report), 8192);
        fileWriter.write(result);
        LogD("StoreBookDetailActivity",  "Report successfully saved to: " + report.getAbsolutePath());
        fileWriter.close();
        

        String thumbPath = AppConfig.storeThumbnailDir + "large/" + bookId + "_" + coverVersion + ".jpgmeb";
        File thumbFile = new File(thumbPath);
        Book2.removeFilesFromFolder(AppConfig.storeThumbnailDir + "large/", this.bookId, coverVersion);
        if (thumbFile.exists()) {
          
          loadingBar.setVisibility(View.INVISIBLE);
          coverImage.setVisibility(View.VISIBLE);
          
          Bitmap myBitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
          coverImage.setImageBitmap(myBitmap);
          
          int coverImageHeight = coverImage.getDrawable().getIntrinsicHeight();
          int coverImageWidth = coverImage.getDrawable().getIntrinsicWidth();
          if (coverImageWidth <= 0) {
            coverImageWidth = 500;
          }
          
          int imageScreenWidth = (int) (screenWidth - 10 * density);
          
          coverImage.getLayoutParams().width = imageScreenWidth;
          coverImage.getLayoutParams().height = (coverImageHeight * imageScreenWidth) / coverImageWidth;
        } else {
          coverImage.setVisibility(View.INVISIBLE);
          loadingBar.setVisibility(View.VISIBLE);
        }
        
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else if (key.startsWith("downloadRelatedBookThumbnail")) {
      
      StringTokenizer st = new StringTokenizer(key, "/");
      String thumbnailIds[] = new String[2];
      int stc = 0;
      while (st.hasMoreElements()) {
        thumbnailIds[stc++] = st.nextToken();
      }
      
      String bookId = thumbnailIds[1];
      LogD("StoreBookDetailActivity", "thumbnail bookId = " + bookId);
      
      File thumbDir = new File(AppConfig.storeThumbnailDir + "small/");
      if (!thumbDir.isDirectory()) {
        boolean hasDirCreated = thumbDir.mkdirs();
        LogD("StoreBookDetailActivity", "hasDirCreated = " + hasDirCreated);
      }
      
      // Related-book thumbnails in this branch always use edition 1 in the file name, unlike the
      // getBookThumbnailPath branch, which uses the server's thumbnail_edition.
      File report = new File(thumbDir, bookId + "_1.jpgmeb");
      
      try {
        new String(result.getBytes(), "UTF-8");
      } catch (UnsupportedEncodingException e1) {
        e1.printStackTrace();
      }
      
      try {
        BufferedWriter fileWriter = new BufferedWriter(new FileWriter(report), 8192);
        fileWriter.write(result);
        LogD("StoreBookDetailActivity",  "Report successfully saved to: " + report.getAbsolutePath());
        fileWriter.close();
        
        String thumbPath = AppConfig.storeThumbnailDir + "small/" + bookId + "_1.jpgmeb";
        File reportFile = new File(thumbPath);
        if (reportFile.exists()) {
          LogD("Check", "download thumbnail for bookID: " + bookId +" complete.");
          bookGallery.initiateAdapter(this, relatedThumbnailPaths, customerAlsoBought);
          
        }
        
      } catch (IOException e) {
        e.printStackTrace();
      }
      Book2.discardPages(AppConfig.storeThumbnailDir + "small/", Integer.parseInt(bookId));
    } else if (key.startsWith("getBookDetailsApp_")) {
      
      JSONObject http_res = null;
      
      if (result != null && result != "") {
        try {
          
          http_res = new JSONObject(result);
          
        } catch (Exception e) {
          http_res = null;
        }
      }
      
      if (http_res != null) {
        JSONObject data = null;
        try {
        
          data = http_res.getJSONObject("books");
          if (data.equals(null)) {
            LogD("StoreBookDetailActivity", "getBookDetailsApp_: data is null!");
            Boolean.valueOf(false);
            dismissLoadingDialog();
            return;
          }
          
          new StringBuilder("AUTHOR*** ").append(data.getString("author").trim());
          GlobalVariables.logDebug();
          
          data.getJSONArray("tags");
          
          bookTitle = data.getString("title").trim();
          author = data.getString("author").trim();
          publisherName = data.getString("publisher").trim();
          // Integer.parseInt throws NumberFormatException on a non-numeric id. That exception is
          // not a JSONException, so the catch below does not take it.
          publisherId = Integer.parseInt((data.getString("user_id_publisher")));
          categoryName = data.getString("category").trim();
          categoryId = Integer.parseInt((data.getString("category_id")));
          description = data.getString("description");
          bookFileCount = data.optInt("book_file_count");
          bookFileSize = data.optInt("book_file_size");
          data.optInt("sample_file_count");
          data.optInt("sample_file_size");
          // optDouble yields NaN, not 0, when a price field is missing or non-numeric.
          coverPrice2 = data.optDouble("book_cover_price");
          bahtPrice = data.optDouble("book_baht_price");
          bookTax = data.optDouble("book_dollar_price");
          rating = data.optDouble("rating");
          ratingCount = data.optInt("rating_count");
          bookRelated = data.getString("book_related");
          bookEdition = data.optInt("book_edition");
          haveSample = data.optBoolean("have_sample");
          issueId = data.optInt("subs_id");
          magazineName = data.optString("subs_name");
          magId = data.optInt("mag_id");
          packageBookId = data.optString("package_book_id");
          fileType2 = data.getString("file_type");
          hasSubsPackage = data.optInt("has_subs_package") == 1;
          // Defaults to 1 when the server omits thumbnail_edition. This value is part of every
          // cached cover file name used below.
          coverVersion = data.optInt("thumbnail_edition", 1);
          bookId2 = Integer.parseInt((data.getString("book_id")));
          adultOnly = data.optInt("adult_only", 0) == 1;
          youtubeUrl = data.getString("youtube_url");
          
          if (bottomLayout != null) {
            String closeColor = "#e5e5e5";
            if ("one".equals("nwe")) {
              closeColor = "#252525";
            }
            // The video block appears only for an absolute http or https URL. The string "null"
            // counts as absent because optString and getString give "null" for a JSON null. The
            // URL is HTML-encoded before going into the src attribute, so a quote in it cannot end
            // the attribute early.
            if ("".equals(youtubeUrl) || "null".equals(youtubeUrl) || !(youtubeUrl.startsWith("http://") || youtubeUrl.startsWith("https://"))) {
              bottomLayout.setVisibility(View.GONE);
            } else {
              
              String htmlString = "";
              String youtubeSrc = TextUtils.htmlEncode(youtubeUrl);
              // Below API 18 the player is a fixed 410x250dp iframe inside a 440x270dp layout.
              // From API 18 the iframe fills a box whose padding-bottom is 60% of its width. A
              // 1000px-wide view therefore gets a 600px-tall player, a 5:3 ratio.
              if (Build.VERSION.SDK_INT < 18) {
                htmlString = "<iframe width=\""+(int)(410*density)+"\" height=\""+(int)(250*density)+"\" src=\"" + youtubeSrc + "\" frameborder=\"0\" allowfullscreen></iframe>";
                bottomLayout.getLayoutParams().width = (int) (440 * density);
                bottomLayout.getLayoutParams().height = (int) (270 * density);
              } else {
              htmlString = "<body style=\"background-color:" + closeColor + "\">\n"
                    + "<div style='position: relative; width: 100%; height: 0px; padding-bottom: 60%;'>\n"
                    + "<iframe style='position: absolute; left: 0px; top: 0px; width: 100%; height: 100%' src=\"" + youtubeSrc + "\" frameborder=\"0\" allowfullscreen >"
                    + "</iframe>\n"
                    + "</div></body>";
                
              }
              
              bottomLayout.setVisibility(View.VISIBLE);  
              
              WebSettings mwebSettings = descriptionWebView.getSettings();
              mwebSettings.setJavaScriptEnabled(true);
              mwebSettings.setBuiltInZoomControls(false);
              
              mwebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
              
              mwebSettings.setSupportZoom(false);
              mwebSettings.setUseWideViewPort(true);
              mwebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
              descriptionWebView.setInitialScale(100);
              
              descriptionWebView.loadData(htmlString,"text/html", "utf-8");
            }
          }
          
          if (hasSubsPackage) {
            // Only packages for this book are kept. A null result means nothing can be subscribed
            // to, so the subscribe button is disabled rather than hidden.
            packages = SubscribePackage.parsePackagesForBookId(data.getJSONArray("packages"), this.bookId);
            if (packages != null) {
              loadingDialog = createPurchaseDialog(false);
            } else {
              subscribeButton.setEnabled(false);
            }
          }
          
          if ("one".equals("nwe")) {
            t1cPrice = data.optDouble("book_t1c_price", 0.0);
          }
          
          JSONArray genreTag = data.getJSONArray("genre_tag");
          
          // Genre tags are shown only outside a bundle context (no current book) and only for the
          // ASK vendor. Each tag is added to bookList and genreLayout, so a second detail response
          // for the same activity appends a second set.
          if (GlobalVariables.currentBook == null) {
            if (genreTag.length() > 0 && "ASK".equals(AppConfig.vendorCode)) {
              final StoreBookDetailActivity activity = this;
              genreLayout.setVisibility(View.VISIBLE);
              RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) genreLayout.getLayoutParams();
              lp.setMargins((int)(10*density), 0, (int)(10*density), 0);
              for (int i=0; i < genreTag.length(); i++) {
                // Copied into finals so each click listener opens the list for its own tag.
                final String mTagName = genreTag.getJSONObject(i).getString("tag_name");
                final int tagId = genreTag.getJSONObject(i).getInt("tag_id");
                bookList.add(new TagInfo((genreTag.getJSONObject(i))));
                
                TextView aTextView = new TextView(activity);
                aTextView.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT));
                ((FlowLayout.LayoutParams)aTextView.getLayoutParams()).setMargins((int)(6*density), (int)(10*density), (int)(6*density), 0);
                aTextView.setPadding((int)(8*density), 0, (int)(8*density), 0);
                aTextView.setText(mTagName);
                aTextView.setSingleLine(true);
                aTextView.setClickable(true);
                // setTextSize takes sp, which follows the user's font scale. Multiplying by
                // density over scaledDensity pins the tag at 13dp. For example, with density 2 and
                // scaledDensity 2.6, the call gets 10sp, which is 26px, the same as 13dp.
                aTextView.setTextSize(13 * density / scaledDensity);
                aTextView.setTypeface(boldTypeface);
                aTextView.setTextColor(getResources().getColor(R.color.app_theme_shelf_color));
                
                if (AppConfig.isOneLegacy && "ONE".equals(AppConfig.appCode)) {
                  aTextView.setTextColor(getResources().getColor(R.color.app_theme_text_color));
                }
                aTextView.setBackgroundColor(getResources().getColor(R.color.app_theme_text_color_highlight));
                aTextView.getLayoutParams().height = (int)(25.0f*density);
                
                aTextView.setOnClickListener(new View.OnClickListener() {
                  
                  @Override
                  public void onClick(View view) {
                    Intent intent = new Intent(activity, StoreTabSectionViewActivity.class);
                    intent.putExtra("pageCache", "genre_tag");
                    intent.putExtra("pageId", tagId);
                    intent.putExtra("tabSection", "list");
                    intent.putExtra("pageName", mTagName);
                    activity.startActivityForResult(intent, 0);
                  }
                });
                
                genreLayout.addView(aTextView);
              }
            }
          }
          
          String issueLeft = data.optString("subs_issue_list");
          
          final int seriesId  = data.optInt("series_id");
          final String seriesName = data.optString("series_name");
          JSONArray seriesIssueList = data.optJSONArray("series_issue_list");
          
          
          alterAvailable = data.optInt("alter_is_available") == 1;

          // Alternate file counts and sizes replace the main ones only for "mpub" books that have
          // an alternate. Missing alternate fields keep the values already read.
          if (alterAvailable && fileType2.equals("mpub")) {
            bookFileCount = data.optInt("alter_book_file_count", bookFileCount);
            bookFileSize = data.optInt("alter_book_file_size", bookFileSize);
          }

          borrowCurrentAmount = data.optInt("borrow_current_borrow_amount");
          data.optInt("borrow_max_borrow_day");
          // Copies still free to borrow = quota minus copies out. For example, quota 5 with 3
          // borrowed gives 2. Missing fields read as 0, which gives 0.
          borrowAvailable = data.optInt("borrow_max_borrow_quota") - borrowCurrentAmount;
          borrowQueueCount = data.optInt("borrow_current_user_in_queue");

          
          JSONObject promotionJson = data.optJSONObject("promotion");
          if (promotionJson != null) {
            promotion = new Promotion(promotionJson);
            showPromotion(promotion);
          }
          
          // The map is reused across responses but emptied first, so it holds only this response's
          // bundles. It is keyed by bundle_type, so a later row with the same type replaces an
          // earlier one.
          if (bundleTypes == null) {
            bundleTypes = new TreeMap<Integer, StoreBundle>();
          } else {
            bundleTypes.clear();
          }
          

          JSONArray bundleTypeList = data.optJSONArray("bundle_type_list");
          
          if (bundleTypeList != null) {
            for (int i = 0; i < bundleTypeList.length(); i++) {
              StoreBundle eb;
              JSONObject bundleTypeRow = (JSONObject) bundleTypeList.get(i);
              int type = bundleTypeRow.optInt("bundle_type");
              Date expiredDate = GlobalVariables.parseDate(bundleTypeRow.optString("expire_date"));
              eb = new StoreBundle(type, expiredDate, Calendar.getInstance().getTime(), Calendar.getInstance().getTime());
              bundleTypes.put(type,  eb);
            }
          }
          
          new StringBuilder("Package book id :: ").append(packageBookId);
          GlobalVariables.logInfo();
          new StringBuilder("Package bookRelated :: ").append(bookRelated);
          GlobalVariables.logInfo();
          
          if (adultIcon != null) {
            if (!"NIP".equals(AppConfig.vendorCode)) {
              new StringBuilder("isAdultOnly ").append(adultOnly);
              GlobalVariables.logInfo();
              if (adultOnly) {
                adultIcon.setVisibility(View.VISIBLE);
                ((LinearLayout)adultIcon.getParent()).setPadding(0, 0, (int) (40 * density * 0.7), 0);
              } else {
                adultIcon.setVisibility(View.GONE);
                ((LinearLayout)adultIcon.getParent()).setPadding(0, 0, 0, 0);
              }
            }
          }
          
          boolean hallMovie = data.optInt("hall_movie", 0) == 1;
          boolean hallAward = data.optInt("hall_award", 0) == 1;
          boolean hallBestseller = data.optInt("hall_bestseller", 0) == 1;
          ImageView ribbon = null;
          // The ribbon view is looked up only for these vendor or app codes. Elsewhere it stays
          // null and only a warning is logged.
          if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "ONE".equals(AppConfig.appCode)) {
             ribbon = (ImageView) findViewById(R.id.ribbon);
          }
          
          if (ribbon != null) {
            ribbon.getLayoutParams().width = (int) (19 * density);
            ribbon.getLayoutParams().height = (int) (107 * density);
            // The cast must match the ribbon's parent in each vendor's layout: RelativeLayout for
            // ASK, CUB and BS7, LinearLayout otherwise. A mismatch throws ClassCastException.
            if (!"ASK".equals(AppConfig.vendorCode) && !"CUB".equals(AppConfig.vendorCode) &&  !"BS7".equals(AppConfig.vendorCode)) {
              ((LinearLayout.LayoutParams)ribbon.getLayoutParams()).setMargins(0, 0, (int) (15 * density), 0);
            } else {
              ((RelativeLayout.LayoutParams)ribbon.getLayoutParams()).setMargins(0, 0, (int) (15 * density), 0);
            }
            
            // Only one ribbon is shown. Award outranks bestseller, which outranks movie.
            if (hallAward) {
              ribbon.setImageResource(R.drawable.ribbonaward);
              ribbon.setVisibility(View.VISIBLE);
            } else if (hallBestseller) {
              ribbon.setImageResource(R.drawable.ribbonbestseller);
              ribbon.setVisibility(View.VISIBLE);
            } else if (hallMovie) {
              ribbon.setImageResource(R.drawable.ribbonmovie);
              ribbon.setVisibility(View.VISIBLE);
            } else {
              ribbon.setVisibility(View.GONE);
            }
            
          } else {
            GlobalVariables.logWarning();
          }
          
          
          new StringBuilder("\t\t\thasSubsPackage ").append(data.optInt("has_subs_package")).append(" :: subsId ").append(issueId);
          GlobalVariables.logAssert();
          /******* For NIP Only ********/
          if ("NIP".equals(AppConfig.vendorCode)) {
            // NIP responses must carry all these code fields. getString throws on any missing one
            // and aborts the rest of the parsing. An empty or "null" ISBN is shown as "-".
            articleCode = data.getString("article_code");
            data.getString("category_code");
            data.getString("publisher_code");
            data.getString("author_code");
            isbn = data.getString("isbn_ebook");
            if (isbn == null || "".equals(isbn) || "null".equals(isbn)) {
              isbn = "-";
            }
          }
          /***** End of NIP part ******/
          
          if (!fromIntent && promotionCode != null && !promotionCode.equals("null") ) {
            // On this promotion path the price comes from the launching intent's "book_baht_price"
            // extra, overriding the server's price. The intent must have extras here, or
            // getExtras() returns null.
            bahtPrice = getIntent().getExtras().getDouble("book_baht_price");
            
            if (!"NIP".equals(AppConfig.vendorCode)) {
              ((LinearLayout.LayoutParams)buySeparator.getLayoutParams()).setMargins(0, (int) (5 * density), 0, 0);
            }
            subscribeButton.setVisibility(View.GONE);
            sampleButton.setVisibility(View.GONE);
            borrowButton2.setVisibility(View.GONE);
          }
          
          if (bookDescription == null || !bookDescription.equals("null") || !bookDescription.equals("")) {
            // bookDescription is reused to hold the cover's base URL. The full download URL is
            // that value with "large.gif" appended.
            bookDescription = data.optString("book_thumbnail_path");
            if (!"null".equals(bookDescription) && !"".equals(bookDescription)) {
              final StoreBookDetailActivity activity = StoreBookDetailActivity.this;
              final File thumbnailDir = new File(AppConfig.storeThumbnailDir + "large/");
              final String thumbnailPath = AppConfig.storeThumbnailDir + "large/" + this.bookId + "_" + coverVersion + ".jpgmeb";

              // Creates the cover folder off the UI thread. The existence check and the download
              // start run in onPostExecute on the UI thread, after the folder exists.
              new AsyncTask<Object,Void,Object>() {  
                
                @Override
                protected final Object doInBackground(Object[] inputs) {          
                  if (!thumbnailDir.isDirectory()) {
                    Boolean hasDirCreated = thumbnailDir.mkdirs();
                    activity.LogD("StoreBookDetailActivity", "hasDirCreated = " + hasDirCreated);
                  } 
                  return null;
                }  
                
                @Override
                protected final void onPostExecute(Object taskResult) { 
                  File thumbnailFile = new File(thumbnailPath);
                  if (!thumbnailFile.exists()) {
                    
                    String thumbnailUrl = activity.bookDescription + "large.gif";
                    new StringBuilder("thumbnail not found. get from link: ").append(thumbnailUrl).append(" save to ").append(thumbnailPath);
                    GlobalVariables.logVerbose();
                    // The "downloadThumbnailByUrl/<bookId>" key routes the finished download back
                    // to the first branch of this method, which shows the cover.
                    FileDownloadTask downloadTask = new FileDownloadTask("downloadThumbnailByUrl/" + activity.bookId, thumbnailPath, activity);
                    // From API 11 the task runs on the thread pool instead of the default serial
                    // executor, so the cover does not wait behind other queued AsyncTasks.
                    if (Build.VERSION.SDK_INT >= 11) {
                      downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{thumbnailUrl});
                    } else {
                      downloadTask.execute(new String[]{thumbnailUrl});
                    }
                  }
                } 
              }.execute();
            } else {
              new StringBuilder("thumbnail not found. get thumbnaillink for bookId: ").append(this.bookId);
              GlobalVariables.logVerbose();
              // With no base path, the link is requested first. Its reply arrives under a
              // "getBookThumbnailLink" key, which then starts the download.
              requestThumbnailLink(this.bookId, "large");
            }
          }
          
          if (data.optInt("has_struct") == 1) {
            hasStruct = true;
          } else {
            hasStruct = false;
          }
          
          // Only one related-book source is used, picked in this order: package contents, other
          // issues of the series, subscription back issues, then "customer also bought". optString
          // gives "" for a missing field and "null" for a JSON null, so both are checked.
          if (!packageBookId.equals("") && !packageBookId.equals("null")) {
            relatedBookText = (TextView) findViewById(R.id.relatedBookTextView);
            
            Typeface myTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
            relatedBookText.setTypeface(myTypeface);
            relatedBookText.setTextSize(35 * textScale);
            
            // The id lists are comma-separated. Spaces are stripped, and tokens that fail to parse
            // are skipped without error. For example, "12, 34,x,56" gives [12, 34, 56].
            String[] bookIdsString = packageBookId.replace(" ", "").split(",");
            int[] bookIds2;
            
            new StringBuilder("Package check book id :: ").append(packageBookId);
            GlobalVariables.logInfo();
            
            if (GlobalVariables.getLanguage() == 0) {
              relatedBookText.setText("\u0e43\u0e19\u0e41\u0e1e\u0e47\u0e04\u0e40\u0e01\u0e08\u0e1b\u0e23\u0e30\u0e01\u0e2d\u0e1a\u0e44\u0e1b\u0e14\u0e49\u0e27\u0e22");
            } else {
              relatedBookText.setText("This package contains");
            }
            
            ArrayList<Integer> intList = new ArrayList<Integer>();
            for (int i = 0; i < bookIdsString.length; i++) {
              try {
                intList.add(Integer.parseInt(bookIdsString[i]));
              } catch (Exception e) {
              }
            }
            
            int[] requiredBooks=new int[intList.size()];
            for (int i = 0; i < intList.size(); i++) {
              requiredBooks[i] = (int) intList.get(i);
            }
            
            bookIds2 = requiredBooks;
            
            bookIds = bookIds2;
            customerAlsoBought = false;
          } else if (seriesIssueList != null && seriesIssueList.length() != 0 && GlobalVariables.currentBook == null) {
            relatedBookText = (TextView) findViewById(R.id.relatedBookTextView);
            
            Typeface myTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
            relatedBookText.setTypeface(myTypeface);
            relatedBookText.setTextSize(35 * textScale);
            
            if (GlobalVariables.getLanguage() == 0) {
              relatedBookText.setText("\u0e40\u0e25\u0e48\u0e21\u0e2d\u0e37\u0e48\u0e19\u0e46 \u0e43\u0e19\u0e0a\u0e38\u0e14 " + GlobalVariables.formatName(seriesName));
            } else {
              relatedBookText.setText("Also in " + GlobalVariables.formatName(seriesName));
            }
            
            int[] bookIds2;
            ArrayList<Book2> book2List = new ArrayList<Book2>();
            for (int i = 0; i < seriesIssueList.length(); i++) {
              JSONObject issueRow = seriesIssueList.getJSONObject(i);
              int relatedBookId = issueRow.optInt("book_id");
              int relatedSubsId = issueRow.optInt("issue_id");
              issueRow.optInt("is_final");
              // The series list skips this book itself and rows with no positive book_id. The rest
              // are ordered by ItemComparator after each Book2 is given its issue_id as sort rank.
              if (relatedBookId > 0 && relatedBookId != this.bookId) {
                Book2 book2 = new Book2(relatedBookId);
                book2.setSortRank(relatedSubsId);
                book2.setCoverUrl(seriesName);
                book2.setAltBookId(seriesId);
                book2List.add(book2);
              }
            }
            
            Collections.sort(book2List, new ItemComparator());
            
            int[] requiredBooks=new int[book2List.size()];
            for (int i = 0; i < book2List.size(); i++) {
              requiredBooks[i] = (book2List.get(i)).getBookId();
            }
            
            bookIds2 = requiredBooks;
            
            bookIds = bookIds2;
            customerAlsoBought = false;
          } else if (issueLeft != null && !"".equals(issueLeft)  && !"null".equals(issueLeft) && GlobalVariables.currentBook == null) {
            relatedBookText = (TextView) findViewById(R.id.relatedBookTextView);
            
            Typeface myTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
            relatedBookText.setTypeface(myTypeface);
            // This title is sized in dip at 30 * textScale. The other related titles use the
            // default sp unit at 35 * textScale.
            relatedBookText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * textScale);
            if (GlobalVariables.getLanguage() == 0) {
              relatedBookText.setText(GlobalVariables.formatName(magazineName) + " : \u0e09\u0e1a\u0e31\u0e1a\u0e22\u0e49\u0e2d\u0e19\u0e2b\u0e25\u0e31\u0e07");
            } else {
              relatedBookText.setText(GlobalVariables.formatName(magazineName) + " : Back Issues");
            }
            
            String[] bookIdsString = issueLeft.replace(" ", "").split(",");
            int[] bookIds2;
            ArrayList<Integer> intList = new ArrayList<Integer>();
            for (int i = 0; i < bookIdsString.length; i++) {
              try {
                intList.add(Integer.parseInt(bookIdsString[i]));
              } catch (Exception e) {
              }
            }
            
            int[] requiredBooks=new int[intList.size()];
            for (int i = 0; i < intList.size(); i++) {
              requiredBooks[i] = intList.get(i);
            }
            
            bookIds2 = requiredBooks;
            
            bookIds = bookIds2;
            customerAlsoBought = false;
          } else if (!AppConfig.vendorCode.equals(AppConfig.appCode) && !AppConfig.isOneLegacy
              || bookRelated == null || "null".equals(bookRelated) || "".equals(bookRelated)
              || GlobalVariables.currentBook != null) {
            bookIds = null;
          } else {
            relatedBookText = (TextView) findViewById(R.id.relatedBookTextView);
            
            Typeface myTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
            relatedBookText.setTypeface(myTypeface);
            relatedBookText.setTextSize(35 * textScale);
            
            String[] bookIdsString = bookRelated.replace(" ", "").split(",");
            int[] bookIds2;
            ArrayList<Integer> intList = new ArrayList<Integer>();
            relatedBookText.setText("Customer also bought");
            for (int i = 0; i < bookIdsString.length; i++) {
              try {
                intList.add(Integer.parseInt(bookIdsString[i]));
              } catch (Exception e) {
              }
            }
            
            int[] requiredBooks=new int[intList.size()];
            for (int i = 0; i < intList.size(); i++) {
              requiredBooks[i] = (int) intList.get(i);
            }
            
            bookIds2 = requiredBooks;
            
            bookIds = bookIds2;
            customerAlsoBought = true;
          }
          
          if (bookIds != null && bookIds.length > 0) {
            // bookGallery must be assigned before loadThumbnails. The thumbnail callbacks in this
            // method call bookGallery.initiateAdapter.
            bookGallery = (CircularGallery) findViewById(R.id.relatedBookGallery);
            
            loadThumbnails();
              
            relatedBookText.setVisibility(View.VISIBLE);
            bookGallery.setVisibility(View.VISIBLE);
            
            LinearLayout galleryBackground = (LinearLayout) findViewById(R.id.cir_gallery_background);
            // ARGB colour: white with alpha 0xDD. The legacy app replaces it with its theme
            // background.
            galleryBackground.setBackgroundColor(0XDDFFFFFF);
            if (AppConfig.isOneLegacy) {
              galleryBackground.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
            }
            galleryBackground.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            galleryBackground.getLayoutParams().height = (int) (116 * density);

            bookGallery.getLayoutParams().height = (int) (101 * density);
            galleryBackground.setVisibility(View.VISIBLE);
            // In the legacy app a "customer also bought" gallery is built but kept hidden when
            // there is no package and issueLeft is exactly "".
            if (packageBookId.equals("") && "".equals(issueLeft) && customerAlsoBought && AppConfig.isOneLegacy) {
              relatedBookText.setVisibility(View.GONE);
              bookGallery.setVisibility(View.GONE);
              galleryBackground.setVisibility(View.GONE);
            }
          } else {
            // With no related ids, the gallery background is collapsed to 0x0 and hidden, so it
            // takes no space in the layout.
            relatedBookText = null;
            bookGallery = null;
            galleryContainer = null;
            LinearLayout galleryBackground = (LinearLayout) findViewById(R.id.cir_gallery_background);
            galleryBackground.getLayoutParams().width = 0;
            galleryBackground.getLayoutParams().height = 0;
            galleryBackground.setVisibility(View.GONE);
          }
          
          
          /************** Buy ****************/
          if (GlobalVariables.currentBook != null) {
            if (!"NIP".equals(AppConfig.vendorCode)) {
              ((LinearLayout.LayoutParams)buySeparator.getLayoutParams()).setMargins(0, (int) (5 * density), 0, 0);
            }
            borrowButton2.setVisibility(View.GONE);
            sampleButton.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
          } else if (fromIntent && promotionCode != null && !promotionCode.equals("null") ) {
            
            if (GlobalVariables.getLanguage() == 0) {
              subscribeButton.setText("\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e1f\u0e23\u0e35");
            } else {
              subscribeButton.setText("Free Subscribe");
            }
            subscribeButton.setVisibility(View.VISIBLE);
            if (borrowButton2 != null) {
              borrowButton2.setVisibility(View.GONE);
            }
            
            if (!"NIP".equals(AppConfig.vendorCode)) {
              ((LinearLayout.LayoutParams)buySeparator.getLayoutParams()).setMargins(0, (int) (5 * density), 0, 0);
            }
            buyButton2.setVisibility(View.GONE);
            sampleButton.setVisibility(View.GONE);
            borrowButton2.setVisibility(View.GONE);
          } else if (hasSubsPackage && magId > 0) {
            loadMagazine(magId);
            subscribeButton.setVisibility(View.VISIBLE);
            if (borrowButton2 != null) {
              borrowButton2.setVisibility(View.GONE);
            }
          } else {
            if (!"NIP".equals(AppConfig.vendorCode)) {
              subscribeButton.setVisibility(View.GONE);
            } else {
              subscribeButton.setVisibility(View.INVISIBLE);
            }
            
            
            if (borrowButton2 != null) {
              if (AppConfig.storeFeatures.contains("library")) {
                borrowButton2.setVisibility(View.GONE);
              } else {
                borrowButton2.setVisibility(View.VISIBLE);
              }
            }
          }
          
          /*********** End of buy ************/
          
          if (AppConfig.isOneLegacy) {
            buyButton = (Button)findViewById(R.id.ButtonRedeem);
            buyButton.getLayoutParams().height = (int) (36 * density);
            buyButton.getLayoutParams().width = (int) buttonWidth;
            buyButton.setTextSize(buttonTextScale * 36);
            buyButton.setTypeface(regularTypeface);

            // && binds tighter than ||. Redeem is offered when the book is neither purchased nor
            // borrowed, or when it has a subscription package, and in both cases only with a
            // non-zero point price.
            if ((!GlobalVariables.hasPurchasedBook(this.bookId) && !GlobalVariables.hasBorrowedBook(this.bookId) || hasSubsPackage) && t1cPrice != 0.0) {
              if (GlobalVariables.getLanguage() == 0) {
                if (hasSubsPackage) {
                  buyButton.setText("\u0e43\u0e0a\u0e49\u0e1e\u0e2d\u0e22\u0e17\u0e4c");
                } else {
                  buyButton.setText("\u0e43\u0e0a\u0e49 " + (int)t1cPrice + " \u0e1e\u0e2d\u0e22\u0e17\u0e4c");
                }
              } else {
                if (hasSubsPackage) {
                  buyButton.setText("Redeem");
                } else {
                  buyButton.setText("Redeem " + (int)t1cPrice + " Point");
                }
              }
              buyButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                  StoreBookDetailActivity activity = StoreBookDetailActivity.this;
                  // Clicks before the detail response has been handled are ignored. A missing
                  // profile is loaded first, so the hasUrl check has a profile to read.
                  if (activity.detailLoaded) {
                    if (GlobalVariables.userProfile == null) {
                      GlobalVariables.loadUserProfile(activity);
                    }
                    if (!GlobalVariables.userProfile.hasUrl()) {
                      ASKActivity.showRequestTheOneLoginDialog(activity);
                    } else if (activity.hasSubsPackage && activity.loadingDialog2 != null) {
                      activity.loadingDialog2.show();
                    } else {
                      activity.getBookViaT1C(activity.bookId, false, activity.t1cPrice);
                    }
                  }
                }
              });
              buyButton.setVisibility(View.VISIBLE);
            }
            
            if (hasSubsPackage) {
              // Built after the listener is attached. The listener checks loadingDialog2 for null
              // when clicked, not when created.
              loadingDialog2 = createPurchaseDialog(true);
            }
            if (AppConfig.hasMultiCatBuffet && GlobalVariables.currentBook != null && !"NIP".equals(AppConfig.vendorCode) && "ONE".equals(AppConfig.appCode) ) {
              buyButton.setVisibility(View.GONE);
            }
            
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        
        // Set even when parsing stopped at a JSONException. From here the redeem button accepts
        // clicks.
        detailLoaded = true;
        
        if (data != null) {
          
          bindBookDetails();   
          /* App indexing */
          if (AppConfig.isAskOrOne && appIndexUrl != null && appUrl != null && !appIndexed) {
            String titleString = "Book Details: ";
            if (bookTitle != null) {
              titleString = titleString + bookTitle;
            } else {
              titleString = titleString + bookId2;
            }
            ActionRecord viewAction = ActionRecord.create("http://schema.org/ViewAction", titleString, appUrl, appIndexUrl);
            AnalyticsReporter.instance.report(apiClient, viewAction);
            new StringBuilder("send APP Indexing - Book Detail: ").append(bookTitle);
            GlobalVariables.logVerbose();     
            appIndexed = true;
            
          }
        } else {
          // Only reached when getJSONObject("books") threw, because data stays null in that case.
          showAlertMessage("This item is currently not available for sale.", 1);
        }
      } else {
        showAlertMessage("Connection timeout");
      }
      
      Boolean.valueOf(false);
      dismissLoadingDialog();
      refreshViews();
    
    } else if (key.startsWith("userSearchItemsInWishList")) {
      
      // Replaces the global wish list with the server's list. A failed status resets it to an
      // empty cache rather than keeping the old items.
      this.dismissLoadingDialog();
      
      JSONObject http_res = null;
      
      if (result != null && result != "") {
        try {
          
          http_res = new JSONObject(result);
          
        } catch (Exception e) {
          http_res = null;
        }
      }
      
      if (http_res != null) {
        /* Add Wish List */
        
        Boolean success = false;
        
        if (result != null && result != "") {
          try {
            
            http_res = new JSONObject(result);
            
            LogD("StoreBookDetailActivity", "jsonObjRecv = " + http_res.toString());
            
            JSONObject res_status = null;
            res_status = http_res.getJSONObject("status");
            final String message = res_status.getString("message");
            // The cast assumes "success" is a JSON boolean. A number or string there throws
            // ClassCastException, which the JSONException catch does not handle.
            success = (Boolean) res_status.get("success");
            
            LogD("StoreBookDetailActivity", "success = " + success);
            LogD("StoreBookDetailActivity", "message = " + message);
            
          } catch (JSONException e) {
            
            new StringBuilder("JSONException key ").append(key).append(" : ").append(e.getMessage());
            GlobalVariables.logError();
            
            e.printStackTrace();
          }
        }
        if (success) {

          try {
            JSONObject data = http_res.getJSONObject("data");
            
            if (GlobalVariables.wishList == null ) {
              GlobalVariables.wishList = new  ItemCache();
            }else {
              GlobalVariables.wishList.clearItems();
            }
            
            JSONArray itemList = data.getJSONArray("item_list");
            for (int i = 0 ; i < itemList.length() ; ++i){        
              GlobalVariables.wishList.addItem(new StoreItem(itemList.getJSONObject(i).optString("item_id", ""),itemList.getJSONObject(i).optString("item_name", "")));
              new StringBuilder("added data 2nd times :: ").append(itemList.getJSONObject(i).optString("item_id", "")).append(" name :: ").append(itemList.getJSONObject(i).optString("item_name", ""));
              GlobalVariables.logInfo();
            }
            
            if (data == null || data.equals(null)) {
              LogD("StoreBookDetailActivity", "usersearchItemInWishList: data is null!");
              return;
            }
                  

          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          GlobalVariables.wishList = new  ItemCache();
          GlobalVariables.wishList.clearItems();
        }
      }
    } else {
      boolean success = false;
      JSONObject http_res = null;
      JSONObject res_status = null;
      // Defaults used when the status cannot be read: code 99. An empty response maps to code -1
      // with "Connection timeout", and that alert is shown here, before any branch runs.
      int errorCode = 99;
      String errorMessage = "Unkown Error";
      String message = null;
      
      if (result != null && result != "") {
          
          http_res = null;
          res_status = null;
          message = null;
          errorCode = 99;
          errorMessage = "Unkown Error"; 
          
          try {
            
            http_res = new JSONObject(result);
            
            // the whole response may carry a session token, so only the key is logged
            LogD("StoreBookDetailActivity", "jsonObjRecv for " + key);
            
            res_status = http_res.getJSONObject("status");
            message = res_status.getString("message");
            success = (Boolean) res_status.get("success");
            errorCode = res_status.optInt("code", 99);
            errorMessage = res_status.optString("description", "Unknown Error");
            
            LogD("StoreBookDetailActivity", "success = " + success);
            LogD("StoreBookDetailActivity", "message = " + message);
          
          } catch (JSONException e) {
            
            new StringBuilder("JSONException key ").append(key).append(" : ").append(e.getMessage());
            GlobalVariables.logError();
            
            e.printStackTrace();
          }
      } else {
        showAlertMessage("Connection timeout");
        errorMessage = "Connection timeout";
        errorCode = -1;
        http_res = null;
        res_status = null;
        message = "Connection timeout";
      }

      // A successful purchase is handed to the superclass and the method returns. This keeps the
      // shared superclass call at the end from running a second time for the same key.
      if (key.startsWith("requestBuyBookAndSubscriptionViaT1C")) {
        if (success) {
          super.getASKAsyncTaskFinishedResponseString(key, result);
          return;
        }
        this.dismissLoadingDialog();
        // The purchase call uses code 11 for an already-owned book. The save call below uses 16
        // for the same case.
        if (errorCode == 11) {
          showAlertDialog("Get Book Error", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
        } else {
          showAlertDialog("Get Book Error", errorMessage);
        }
      } else if (key.startsWith("saveT1CBackReceivedData")) {
        if (success) {
          this.dismissLoadingDialog();
          showMessageDialog("Success get book", "The book has add to your shelf. \n \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 shelf \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
          if (buyButton != null) {
            buyButton.setVisibility(View.GONE);
          }
          
          // Shelf ids are kept as strings of the activity's bookId. The purchased set gets the
          // server's book_id instead.
          if (GlobalVariables.getShelfBookIds() != null) {
            GlobalVariables.getShelfBookIds().add("" + this.bookId);
          }
          
          sampleButton.setEnabled(false); 
          buyButton2.setEnabled(false);
          buyButton2.setText("Owned");
          GlobalVariables.addPurchasedBook(this.bookId2);
        } else {
          this.dismissLoadingDialog();
          if (errorCode == 16) {
            showAlertDialog("Get Book Error", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
          } else {
            showAlertDialog("Get Book Error", errorMessage);
          }
        }
      } else if (key.startsWith("userRestoreDeletedBook/")) {
        // This branch passes the result to the superclass here and again at the end of the method.
        super.getASKAsyncTaskFinishedResponseString(key, result);

        int bookId = -1;
        try {
          // The key is "userRestoreDeletedBook/<bookId>". A non-numeric suffix leaves bookId at
          // -1.
          bookId = Integer.parseInt(key.replace("userRestoreDeletedBook/", ""));
        } catch (Exception ex) {
          new StringBuilder("Exception: ").append(ex.getStackTrace());
          GlobalVariables.logError();
        }
        
        if (GlobalVariables.hasPurchasedBook(bookId)) {
          showMessageDialog("Book sucessfully restored", "\u0e40\u0e23\u0e35\u0e22\u0e01\u0e04\u0e37\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08\n Restore E-Book successfully.");
          buyButton2.setEnabled(false);
        }
      } else if (key.startsWith("userAssignBundleTypebyCode/")) {
        new StringBuilder("userAssignBundleTypebyCode").append(result);
        GlobalVariables.logDebug();
        this.dismissLoadingDialog();
        
        if (success) {
          try {
            showAlertDialog("Success", "Registration Successful. \n \u0e25\u0e07\u0e17\u0e30\u0e40\u0e1a\u0e35\u0e22\u0e19\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08");
            JSONObject data = http_res.getJSONObject("data");
            JSONArray bundleTypeList = data.optJSONArray("bundle_type_list");
                        
            // A successful registration replaces the user's whole bundle set with the server's
            // list.
            if (GlobalVariables.userBundleTypes == null) {
              GlobalVariables.userBundleTypes = new TreeMap<Integer, StoreBundle>();
            } else {
              GlobalVariables.userBundleTypes.clear();
            }
            
            if (bundleTypeList != null) {
              for (int i = 0; i < bundleTypeList.length(); i++) {
                StoreBundle eb;
                JSONObject bundleTypeRow = (JSONObject) bundleTypeList.get(i);
                int type = bundleTypeRow.optInt("bundle_type");
                eb = new StoreBundle(bundleTypeRow, Calendar.getInstance().getTime());
                GlobalVariables.userBundleTypes.put(type,  eb);
              }
            }
            
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          // Failures are told apart by substrings of the server's message code. An invalid verify
          // code offers a retry of the login.
          if (message.contains("Bundle_userAssignBundleTypebyCode_InvalidInputToken")) {
            showAlertDialog("\u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27", "\u0e43\u0e2b\u0e49 token \u0e21\u0e32\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e20\u0e32\u0e22\u0e2b\u0e25\u0e31\u0e07");
          } else if (message.contains("Bundle_userAssignBundleTypebyCode_AlreadyHaveBundleUser")) {
            showAlertDialog("\u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27", "\u0e21\u0e35\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19 Bundle \u0e19\u0e35\u0e49\u0e2d\u0e22\u0e38\u0e48\u0e41\u0e25\u0e49\u0e27");
          } else if (message.contains("Bundle_userAssignBundleTypebyCode_InvalidVerifyCode")) {
            final StoreBookDetailActivity activity = StoreBookDetailActivity.this;
            showAlertDialog("\u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27", "\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e23\u0e2b\u0e31\u0e2a\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e17\u0e35\u0e48\u0e23\u0e30\u0e1a\u0e38\u0e21\u0e32 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07", new DialogInterface.OnClickListener() {
              
              @Override
              public void onClick(DialogInterface dialog, int which) {
                activity.retryLogin();
              }
            });
          } else if (message.contains("Bundle_userAssignBundleTypebyCode_VerifyCodeWasUsed")) {
            showAlertDialog("\u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27", "\u0e23\u0e2b\u0e31\u0e2a\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e19\u0e35\u0e49\u0e16\u0e39\u0e01\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e44\u0e1b\u0e41\u0e25\u0e49\u0e27");
          } else {
            showAlertDialog("\u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27", "\u0e44\u0e21\u0e48\u0e17\u0e23\u0e32\u0e1a\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14");
          }
        }
      } else if (key.startsWith("userGetCustomerInfoT1C")) {
        new StringBuilder("userGetCustomerInfoT1C  success").append(success);
        GlobalVariables.logInfo();
        if (success) {
          try {
            JSONObject data = http_res.getJSONObject("data");
            GlobalVariables.t1cPoint = data.getInt("total_balance_point");
          } catch (JSONException e) {
            e.printStackTrace();
          }
          
          // Points are marked loaded once the status is successful, even when the balance field
          // failed to parse. The label then shows the previous value.
          GlobalVariables.t1cPointLoaded = true;
          pointText.setVisibility(View.VISIBLE);
          pointIcon.setVisibility(View.VISIBLE);
          pointText.setText(": " + GlobalVariables.t1cPoint + " pts" );
        } else {
          pointText.setVisibility(View.GONE);
          showAlertMessage("Can't get the 1 point : " + message);
          GlobalVariables.t1cPointLoaded = false;
        }
        
      } else if (key.startsWith("requestFreeBookViaWeb")) {
        this.dismissLoadingDialog();
        // Key format "requestFreeBookViaWeb/<bookId>". See the token rule for the thumbnail keys.
        StringTokenizer st = new StringTokenizer(key, "/");
        String thumbnailIds[] = new String[2];
        int stc = 0;
        while (st.hasMoreElements()) {
          thumbnailIds[stc++] = st.nextToken();
        }
        
        String bookId = thumbnailIds[1];
        LogD("StoreBookDetailActivity", "thumbnail bookId = " + bookId);
        
        if (success) {
          showMessageDialog("Success get book", "The book has add to your shelf. \n \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 shelf \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
          GlobalVariables.addPurchasedBook(this.bookId2);
          buyButton2.setEnabled(false);
        } else {
          if (http_res != null) {
            // Both token errors go to handleInvalidToken. The bundle-mismatch and not-in-bundle
            // errors get separate messages, and the latter appends the current bundle's name when
            // there is one.
            if ("requestFreeBookViaWebInvalidToken".equals(message) || "Bundle_userRequestGetBundleBook_InvalidInputToken".equals(message)) {
              handleInvalidToken();
            } else if ("Bundle_userRequestGetBundleBook_YourBundleTypesDontMatchWithThisBook".equals(message)) {              
              showAlertDialog("Get Book Error", "\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e43\u0e19 shelf");
            }
            else if (message.contains("ThisBookIsNotInYourBundleTypes")) {
              showAlertDialog("Get Book Error", "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22 \u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e23\u0e48\u0e27\u0e21\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23 " + (GlobalVariables.currentBook != null ? GlobalVariables.currentBook.name : ""));
            }
            else if ("requestFreeBookViaWebHasBookAlready".contentEquals(message)) {
              showAlertDialog("Get Book Error", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
              sampleButton.setEnabled(false);
              buyButton2.setEnabled(false);
              buyButton2.setText("Owned");
            }  else if ("requestFreeBookViaWebAdultOnly".contentEquals(message)) {
              showAlertDialog("Get Book Error", "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49 \u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e1c\u0e39\u0e49\u0e21\u0e35\u0e2d\u0e32\u0e22\u0e38 18 \u0e1b\u0e35\u0e02\u0e36\u0e49\u0e19\u0e44\u0e1b\u0e40\u0e17\u0e48\u0e32\u0e19\u0e31\u0e49\u0e19");
            } else {
              showAlertDialog("Get Free Book Error", message);
            }
          }
        }
      } else if (key.startsWith("userRequestBorrowBooks/")) {
        this.dismissLoadingDialog();
        StringTokenizer st = new StringTokenizer(key, "/");
        String thumbnailIds[] = new String[2];
        int stc = 0;
        while (st.hasMoreElements()) {
          thumbnailIds[stc++] = st.nextToken();
        }
        
        String bookId = thumbnailIds[1];
        LogD("StoreBookDetailActivity", "thumbnail bookId = " + bookId);
        
        if (success) {
          showMessageDialog("Success borrow book", "The book has add to your shelf. \n \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 shelf \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
        } else {
          if (http_res != null) {
            if ("Borrow_userRequestBorrowBooks_OverLimitBookQuota".contentEquals(message)) {
              showQueueDialog("Cannot Borrow", "No book left for borrow. Do you want to queue for this?\n" +
                  "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e16\u0e39\u0e01\u0e22\u0e37\u0e21\u0e44\u0e1b\u0e2b\u0e21\u0e14\u0e41\u0e25\u0e49\u0e27 \u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e08\u0e30\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2b\u0e23\u0e37\u0e2d\u0e44\u0e21\u0e48");
            } else if ("Borrow_userRequestBorrowBooks_OverLimitUserBorrowQuota".contentEquals(message)) {
              showAlertDialog("Cannot Borrow", "You have no quota left for borrow.\n" +
                  "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e04\u0e38\u0e13\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2b\u0e23\u0e37\u0e2d\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e15\u0e47\u0e21\u0e42\u0e04\u0e27\u0e15\u0e49\u0e32\u0e41\u0e25\u0e49\u0e27");
            } else if ("Borrow_userRequestBorrowBooks_AlreadyInQueue".contentEquals(message)) {
              showAlertDialog("Cannot Borrow", "You are already queue for this.\n" +
                  "\u0e04\u0e38\u0e13\u0e2d\u0e22\u0e39\u0e48\u0e43\u0e19\u0e04\u0e34\u0e27\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e41\u0e25\u0e49\u0e27");
            } else if ("Borrow_userRequestBorrowBooks_AlreadyHaveBook".contentEquals(message)) {
              // The server reports the book as already owned. It is marked owned locally, and
              // confirming the dialog sends the borrow request again with hasCart set.
              markAsOwned();
              final StoreBookDetailActivity activity = StoreBookDetailActivity.this;
              showAlertDialog("Cannot Borrow", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                  
                  activity.hasCart = true;
                  activity.showLoadingDialog("Connect to Server", "Loading ... Please wait");
                  activity.requestBorrowBook(activity.bookId);
                  
                }
              });
            } else {
              showAlertDialog("Cannot Borrow", message);
            }
          }
        }
      } else if (key.startsWith("userRequestQueueBorrowBook/")) {
        this.dismissLoadingDialog();
        StringTokenizer st = new StringTokenizer(key, "/");
        String thumbnailIds[] = new String[2];
        int stc = 0;
        while (st.hasMoreElements()) {
          thumbnailIds[stc++] = st.nextToken();
        }
        
        String bookId = thumbnailIds[1];
        LogD("StoreBookDetailActivity", "thumbnail bookId = " + bookId);
        
        if (success) {
          showAlertDialog("Queue Success", "\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08");
        } else {
          if (http_res != null) {
            if ("Borrow_userRequestQueueBorrowBook_AlreadyInQueue".contentEquals(message)) {
              showAlertDialog("Cannot Queue", "You are already queue for this.\n" +
                  "\u0e04\u0e38\u0e13\u0e2d\u0e22\u0e39\u0e48\u0e43\u0e19\u0e04\u0e34\u0e27\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e41\u0e25\u0e49\u0e27");
            } else if ("Borrow_userRequestQueueBorrowBook_OverLimitUserBorrowQuota".contentEquals(message)) {
              showAlertDialog("Cannot Borrow", "You have no quota left for borrow.\n" +
                  "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e04\u0e38\u0e13\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2b\u0e23\u0e37\u0e2d\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e15\u0e47\u0e21\u0e42\u0e04\u0e27\u0e15\u0e49\u0e32\u0e41\u0e25\u0e49\u0e27");
            } else if (message.contentEquals("Borrow_userRequestQueueBorrowBook_OverLimitBookQueue")) {
              showAlertDialog("Cannot Queue", "Queue is full.\n" + "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e21\u0e35\u0e04\u0e19\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e22\u0e37\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e40\u0e04\u0e47\u0e21\u0e08\u0e33\u0e19\u0e27\u0e19\u0e41\u0e25\u0e49\u0e27 \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e15\u0e48\u0e2d\u0e04\u0e34\u0e27\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e44\u0e14\u0e49\u0e2d\u0e35\u0e01");
            } else if ("Borrow_userRequestQueueBorrowBook_AlreadyHaveBook".contentEquals(message)) {
              markAsOwned();
              final StoreBookDetailActivity activity = StoreBookDetailActivity.this;
              showAlertDialog("Cannot Queue", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface arg0, int arg1) {
                  
                    activity.hasCart = true;
                    activity.showLoadingDialog("Connect to Server", "Loading ... Please wait");
                    activity.requestBorrowBook(activity.bookId);
                    
                  }
                });
            } else {
              showAlertDialog("Cannot Queue", message);
            }
          }
        }
      } else if (key.startsWith("getBookThumbnailPath/")) {
        // Reply to the related-thumbnail path request. Each row's file goes in
        // relatedThumbnailPaths at the index its id has in bookIds, so the gallery keeps the
        // bookIds order. relatedThumbnailPaths must be at least as long as bookIds.
        LogD("Check", "receive " + key);
        if (success) {
          try {
            JSONObject data = http_res.getJSONObject("data");
            JSONArray books = data.getJSONArray("books");
            
            for (int i = 0; i < books.length(); i++) {
              JSONObject bookThumbnailPathRow = books.getJSONObject(i);
              LogD("StoreBookDetailActivity", "bookThumbnailPathRow = " + bookThumbnailPathRow.toString(2));
              
              String thumbPath = bookThumbnailPathRow.getString("book_thumbnail_path");
              int incomeBookId = bookThumbnailPathRow.getInt("book_id");
              int tnEdition = bookThumbnailPathRow.getInt("thumbnail_edition");
              
              // Related thumbnails are small/<bookId>_<thumbnail_edition>.jpgmeb. For example,
              // book 55 at edition 3 is small/55_3.jpgmeb.
              String fileName = AppConfig.storeThumbnailDir + "small/" + incomeBookId + "_" + tnEdition + ".jpgmeb";
              
              for (int j = 0; j < bookIds.length; j++) {
                if (bookIds[j] == incomeBookId) {
                  relatedThumbnailPaths[j] = fileName;
                  break;
                }
              }
              
              File thumbFile = new File(fileName);
              if (!thumbFile.exists()) {
                
                // Only missing files are downloaded. The URL is the path plus the device's
                // screen-size suffix plus ".gif". Any exception stops the remaining rows, because
                // the try wraps the whole loop.
                FileDownloadTask downloadTask = new FileDownloadTask("downloadRelatedBookThumbnailByUrl/" + incomeBookId, fileName, this);
                if (Build.VERSION.SDK_INT >= 11) {
                  downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{thumbPath + Book2.getScreenSize(this) + ".gif"});
                } else {
                  downloadTask.execute(new String[]{thumbPath + Book2.getScreenSize(this) + ".gif"});
                }
                
              }
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      } else if (key.startsWith("userLoginStart")) {
        // Cleared on every login reply, success or not.
        waitingForLogin = false;
        if (success && loginUsername != null) {
          JSONObject data = null;
          String token = null;
          try {
            data = http_res.getJSONObject("data");
            token = data.getString("token");
            LogD("StoreBookDetailActivity", "token received = " + (token != null));
          } catch (JSONException e) {
            e.printStackTrace();
          }
          
          // Usernames are stored lowercased, so the users table lookup and update match regardless
          // of how the name was typed.
          String username = loginUsername.toLowerCase();
          LogD("StoreBookDetailActivity", "check username = " + username);
          GlobalVariables.userProfile.setUserName(username);
          GlobalVariables.userProfile.setFilePath(token);
          String encToken = ActivityCompat21.a.c(token);
          LogD("StoreBookDetailActivity", "encToken set = " + (encToken != null));
          // The combined login stores the customer mobile id on the profile and skips the local
          // users table. The plain login upserts the token row: update when the name exists,
          // insert otherwise.
          if (key.equals("userLoginStartMebAndT1C")) {
            customerMobileId = data.optString("customer_mobile_id", null);
            GlobalVariables.userProfile.setUrl(customerMobileId);
            GlobalVariables.userProfile.setFilePath(token);
            GlobalVariables.logInfo();
          } else {
            SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{username});
            if (cursor.moveToFirst()) {
              LogD("StoreBookDetailActivity", "rows = " + cursor.getCount());
              
              // The cursor is closed before the write on the same database.
              cursor.close();
              db.execSQL("UPDATE users SET enc_token = ? WHERE user_name = ?;", new Object[]{encToken, username});
            } else {
              cursor.close();
              LogD("StoreBookDetailActivity", "username not found");
              db.execSQL("INSERT INTO users (user_name,enc_token) VALUES (?,?)", new Object[]{username, encToken});
            }
            db.close();
          }
          
          JSONObject jDataJsonObject = new JSONObject();
          
          try {
            jDataJsonObject.put("token", token);
            Log.i("StoreBookDetailActivity", "token set = " + (token != null));
            
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // The follow-up user info request carries only the new token. The ONE app uses its own
          // action name for it.
          String action = "getUserInfo";
          if ("ONE".equals(AppConfig.appCode)) {
            action = "getUserInfoOne";
          }
          
          HttpRequestTask userTask = new HttpRequestTask(action, "Users", "getUserInfo", jDataJsonObject, StoreBookDetailActivity.this, Boolean.valueOf(false));
          userTask.execute(new String[] {StoreBookDetailActivity.secureApiUrl});
          
        } else {
          this.dismissLoadingDialog();
          if (result != null && result != "") {
            
            if ("ONE".equals(AppConfig.appCode)) {
              
              int loginErrorCode = 99;
              String errMessage;
              if (res_status == null) {
                errMessage = "Unknown error, please try again later";
              } else {
                loginErrorCode = res_status.optInt("code", 99);
                errMessage = res_status.optString("description", "Unknown error, please try again later");
              }
              
              // In the ONE app, code 10 reads the returned names but shows no alert. Any other
              // code shows the server's description.
              if (loginErrorCode == 10) {
                try {
                  JSONObject data = http_res.getJSONObject("data");
                  data.optString("customer_mobile_id");
                  String firstNameTH = data.optString("firstname_th");
                  data.optString("lastname_th");
                  data.optString("firstname_en");
                  data.optString("lastname_en");
                  
                  new StringBuilder("\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35\u0e04\u0e38\u0e13").append(firstNameTH);
                  
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              } else {
                if (GlobalVariables.getLanguage() == 0) {
                  showAlertDialog("\u0e25\u0e07\u0e0a\u0e37\u0e48\u0e2d\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27!", errMessage);  
                } else {
                  showAlertDialog("Login Failed!", "Fail to login : " + errMessage);
                }
              }
            } else {
              if (message != null) {
                // Known server codes are mapped to short messages. Empty, "null" or missing
                // messages become a generic retry prompt.
                if (message.contains("USERUserLoginIncorrectUsernameOrPassword")) {
                  message = "incorrect username or password";
                } else if (message.contains("USERUserLoginStartDataPasswordError") || message.contains("USERUserLoginStartDataHashPasswordError")) {
                  message = "incorrect password";
                } else if ("".equals(message) || "null".equals(message)) {
                  message = "unknown error, please try again later";
                }
              } else {
                message = "unknown error, please try again later";
              }
              showAlertDialog("Login Failed!", "Fail to login : " + message);
            }
          } else {
            showAlertDialog("Login Failed!", "Fail to login : cannot connect server");
          }
        }
      } else if (key.startsWith("getMySubscriptionIssueLeft")) {
        if (success && "MyBooksGetMySubscriptionIssueLeftSuccess".equals(message)) {
          try {
            JSONObject data = http_res.getJSONObject("data");
            int issue_left = data.optInt("issue_left");
            // bundleType is set only for a non-zero issue count. A zero keeps its previous value.
            if (issue_left != 0) {
              new StringBuilder("issue_left : ").append(issue_left);
              GlobalVariables.logNotice();
              bundleType = issue_left;
              
            } else {
              new StringBuilder("not subsribe, issue_left : ").append(issue_left);
              GlobalVariables.logNotice();
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          new StringBuilder("not subsribe, message: ").append(message);
          GlobalVariables.logNotice();
        }
      } else if (key.startsWith("getSubscriptionDetailsApp")) {
        this.dismissLoadingDialog();
        // A reply that arrives while the activity is paused is dropped, so no dialog is shown over
        // another screen.
        if (isPaused) {
          new StringBuilder().append(this.getClass().getName()).append(" userLogout when activity is paused");
          GlobalVariables.logWarning();
          return;
        }

        if (success) {
          try {
            JSONObject data = http_res.getJSONObject("subscription");
            data.optInt("subs_id");
            magazineName = data.optString("subs_name");
            data.optString("publisher");
            data.optInt("adult_only");
            
            // Packages are filtered to this book. A non-null result opens the purchase dialog
            // straight away.
            packages = SubscribePackage.parsePackagesForBookId(data.getJSONArray("packages"), this.bookId);
            if (packages != null) {
              loadingDialog = createPurchaseDialog(false);
              loadingDialog.show();
              
            } else {
              showAlertMessage("Subscription package not found.");
              subscribeButton.setEnabled(false);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          
        } else {
          new StringBuilder("cannot subscribe, message: ").append(message);
          GlobalVariables.logNotice();
        }
      } else if (key.equals("getUserInfo")) {
        if (success) {
          try {
            JSONObject data = http_res.getJSONObject("data");
            String userIdStr = data.getString("user_id");
            if (userIdStr == null) {
              userIdStr = "0";
            }
            String typeStr = data.getString("user_type");
            if (typeStr == null) {
              typeStr = "1";
            }
            String usernameStr = data.getString("username");
            if (usernameStr == null) {
              usernameStr = "unknown";
            } else {
              usernameStr = usernameStr.toLowerCase();
            }
            String firstnameStr = data.getString("user_firstname");
            if (firstnameStr == null) {
              firstnameStr = "firstname";
            }
            String lastnameStr = data.getString("user_lastname");
            if (lastnameStr == null) {
              lastnameStr = "lastname";
            }
            String displaynameStr = data.getString("display_name");
            if (displaynameStr == null) {
              displaynameStr = "displayname";
            }
            String genderStr = data.getString("user_gender");
            int genderID = 1;
            if (genderStr != null && !"null".equals(genderStr)) {
              LogD("StoreBookDetailActivity", "genderStr = " + genderStr);
              // Integer.parseInt throws NumberFormatException on a non-numeric gender, and the
              // JSONException catch does not handle it. The string "null" keeps the default of 1.
              genderID = Integer.parseInt(genderStr);
            }
            String birthdayStr = data.getString("user_birthday");
            if (birthdayStr == null) {
              birthdayStr = "1970-01-01";
            }
            String emailStr = data.getString("email");
            if (emailStr == null) {
              emailStr = "email";
            }
            
            
            boolean isFacebookMatched = data.optString("facebook_id", "no").equals("yes");
            
            String encUserId = "";
            LogD("StoreBookDetailActivity", "userIdStr = " + userIdStr);
            // Older SDKs encrypt the user id with Crypto. Newer ones store it as Base64. With
            // Base64.DEFAULT a trailing line break is added, so "42" becomes "NDI=\n".
            if (AppConfig.isOldSdk) {
              try {
                encUserId = Crypto.encrypt(userIdStr.getBytes());
              } catch (IOException e) {
                e.printStackTrace();
              }
            } else {
              encUserId = Base64.encodeToString(userIdStr.getBytes(), Base64.DEFAULT);
            }
            
            LogD("StoreBookDetailActivity", "encUserId = " + encUserId);

            
            if (key.startsWith("getUserInfoOne")) {
              String t1cEmail = data.optString("t1c_email", null);
              GlobalVariables.userProfile.setUserName(usernameStr);
              GlobalVariables.userProfile.setAuthor(t1cEmail);
              String encToken = ActivityCompat21.a.c(GlobalVariables.userProfile.getFilePath());
              
              SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
              Cursor cursor = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{usernameStr});
              // The column list, the placeholders and queryArgs must grow in the same order. With
              // both optional values present the insert is "INSERT INTO users
              // (user_name,enc_token,the_one_email,the_one_customer_mobile_id) VALUES (?,?,?,?)".
              // An email of "null" in any case is left out.
              String query;
              ArrayList<Object> queryArgs = new ArrayList<Object>();
              if (cursor.moveToFirst()) {
                LogD("StoreBookDetailActivity", "rows = " + cursor.getCount());
                query = "UPDATE users SET enc_token = ?";
                queryArgs.add(encToken);
                
                if (t1cEmail != null && !"null".equalsIgnoreCase(t1cEmail)) {
                  query += ", the_one_email = ?";
                  queryArgs.add(t1cEmail);
                }
                
                if (customerMobileId != null) {
                  query += ", the_one_customer_mobile_id = ?";
                  queryArgs.add(customerMobileId);
                }
                
                query += " WHERE user_name = ?;";
                queryArgs.add(usernameStr);
              } else {
                LogD("StoreBookDetailActivity", "username not found");
                query = "INSERT INTO users (user_name,enc_token";
                queryArgs.add(usernameStr);
                queryArgs.add(encToken);
                if (t1cEmail != null && !"null".equalsIgnoreCase(t1cEmail)) {
                  query += ",the_one_email";
                }
                
                if (customerMobileId != null) {
                  query += ",the_one_customer_mobile_id";
                }
                
                query += ") VALUES (?,?";
                if (t1cEmail != null && !"null".equalsIgnoreCase(t1cEmail)) {
                  query += ",?";
                  queryArgs.add(t1cEmail);
                }
                
                if (customerMobileId != null) {
                  query += ",?";
                  queryArgs.add(customerMobileId);
                }
                
                query += ")" ;                  
              }
              
              // The read handle is closed before a writable one is opened for the upsert.
              cursor.close();
              db.close();
              
              db = GlobalVariables.dbHelper.getWritableDatabase();
              db.execSQL(query, queryArgs.toArray());
              db.close();
            }
            
            
            SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
            ContentValues updateValues = new ContentValues();
            updateValues.put("enc_user_id", encUserId);
            updateValues.put("firstname", firstnameStr);
            updateValues.put("lastname", lastnameStr);
            updateValues.put("display_name", displaynameStr);
            updateValues.put("gender", Integer.valueOf(genderID));
            updateValues.put("email", emailStr);
            updateValues.put("birthday", birthdayStr);
            updateValues.put("isFacebookMatched", isFacebookMatched ? "1" : "0");
            updateValues.put("userType", typeStr);

            int affectedRows = db.update("users", updateValues, "user_name=?",
                new String[] {usernameStr.toLowerCase()});
            LogD("StoreBookDetailActivity", "rowAffected = " + affectedRows);
            db.close();
            
            
            GlobalVariables.onUserInfoUpdated();
            
            db = GlobalVariables.dbHelper.getReadableDatabase();
            String selectQuery = "SELECT * FROM users";
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Reader settings come from the first row that has a non-empty token, then the loop
            // stops.
            if (cursor.moveToFirst()) {
              for (int iCursor = 0; iCursor < cursor.getCount(); iCursor++) {
                String token = cursor.getString(cursor.getColumnIndex("enc_token"));
                if (token != null && token.length() != 0) {
                  LogD("StoreBookDetailActivity", "rows = " + cursor.getCount());
                  String foo = cursor.getString(cursor.getColumnIndex("user_name")) + ","
                      + cursor.getString(cursor.getColumnIndex("enc_user_id")) + ","
                      + "fstname=" + cursor.getString(cursor.getColumnIndex("firstname")) + ","
                      + "last=" + cursor.getString(cursor.getColumnIndex("lastname"));
                  LogD("StoreBookDetailActivity", "FOO = " + foo);
                  
                  int pageAnimation = cursor.getInt(cursor.getColumnIndex("useRightHand"));
                  cursor.getInt(cursor.getColumnIndex("orientLock"));
                  String mode = cursor.getString(cursor.getColumnIndex("colorMode"));
                  
                  GlobalVariables.userProfile.setPageCount(pageAnimation);
                  UserAccount currentProfile = GlobalVariables.userProfile;
                  GlobalVariables.userProfile.setMode(mode);
                  break;
                }
                cursor.moveToNext();
              }
            }
            cursor.close();
            db.close();
            
            // When the signed-in user id differs from the profile's, cached user data is cleared
            // before the profile is overwritten. This keeps the previous user's data off the new
            // account.
            if (!userIdStr.equals(GlobalVariables.userProfile.getUserId())) {
              GlobalVariables.clearUserData();
            }
            
            GlobalVariables.userProfile.setUserId(userIdStr);
            GlobalVariables.userProfile.setUserName(usernameStr);
            GlobalVariables.userProfile.setCoverPath(firstnameStr);
            GlobalVariables.userProfile.setDescription(lastnameStr);
            GlobalVariables.userProfile.setCategory(genderID);
            GlobalVariables.userProfile.setThumbnail(birthdayStr);
            GlobalVariables.userProfile.setSku(emailStr);
            GlobalVariables.userProfile.setPurchased(isFacebookMatched);
            GlobalVariables.userProfile.setOrder(Integer.parseInt(typeStr));
            this.dismissLoadingDialog();
            if (GlobalVariables.userProfile != null) {
              // Names starting with "mebuser-" mark a guest account, which may not add to the
              // cart.
              if (GlobalVariables.userProfile.getUserName().startsWith("mebuser-")) {
                GlobalVariables.isGuestUser = true;
                showAlertDialog("Add Book Failed", "cannot add book to cart without login.");
              } else {
                GlobalVariables.isGuestUser = false;
                // Resumes the cart action that waited on login. A non-negative currentPage2
                // selects an item, otherwise the current book is added.
                if (currentPage2 >= 0) {
                  addToCart(currentPage2);
                } else {
                  addBookToCart();
                }
              }
              
            } else {
              showAlertDialog("Login Failed!", "Cannot get user info");
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          this.dismissLoadingDialog();
          if (http_res == null) {
            showAlertDialog("Connection Error!", "There is a connection error. Cannot connect server");
          } else {
            showAlertDialog("Login Failed!", "Fail to login : " + message);
          }
        }
      } else if (key.startsWith("getSampleBook")) {
        StringTokenizer st = new StringTokenizer(key, "/");
        String thumbnailIds[] = new String[2];
        int stc = 0;
        while (st.hasMoreElements()) {
          thumbnailIds[stc++] = st.nextToken();
        }
        
        String bookId = thumbnailIds[1];
        LogD("StoreBookDetailActivity", "thumbnail bookId = " + bookId);
        
        if (success) {
          showMessageDialog("Success get Sample", "Success get sample Book. \n \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d sample \u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
          GlobalVariables.addSampleBook(this.bookId2);
          sampleButton.setEnabled(false);
        } else {
          // Code 2 with a "url" in data offers to open that link in a browser, with request code
          // 4001. Without a url only the description is shown.
          if (errorCode == 2) {
            String sampleUrl = null;
            if (http_res != null) {
              try {
                sampleUrl = http_res.getJSONObject("data").optString("url", null);
              } catch (JSONException e) {
                e.printStackTrace();
                sampleUrl = null;
              }          
            }
            
            if (sampleUrl != null) {
              final String link = sampleUrl;
              showAlertDialog(AppConfig.appName, errorMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                  startActivityForResult(browserIntent, 4001);
                }
              }, null);
            } else {
              showAlertMessage(errorMessage);
            }
          } else if (http_res != null) {
            if ("STOREGetSamBkErrorToken".equals(message)) {
              handleInvalidToken();
            } else if ("STOREGetSamBkAlreadyHaveThisBookInMyBook".contentEquals(message)) {
              showAlertDialog("Get Sample Error", "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
              sampleButton.setEnabled(false);
            } else if ("STOREGetSamBkAdultOnly".contentEquals(message)) {
              showAlertDialog("Get Sample Error", "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49 \u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e1c\u0e39\u0e49\u0e21\u0e35\u0e2d\u0e32\u0e22\u0e38 18 \u0e1b\u0e35\u0e02\u0e36\u0e49\u0e19\u0e44\u0e1b\u0e40\u0e17\u0e48\u0e32\u0e19\u0e31\u0e49\u0e19");
            } else if ("NeedNewVersion".contentEquals(message)) {
              showAlertDialog("Get Sample Error", "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49 \u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23 app \u0e40\u0e27\u0e2d\u0e23\u0e4c\u0e0a\u0e31\u0e19\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e07 app \u0e40\u0e27\u0e2d\u0e23\u0e4c\u0e0a\u0e31\u0e48\u0e19\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e41\u0e25\u0e49\u0e27\u0e01\u0e14\u0e0b\u0e37\u0e49\u0e2d\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
            } else {
              showAlertDialog("Get Sample Error", message);
            }
          }
        }
      } else if (key.startsWith("getBookThumbnailLink")) {
        // 21 is the length of "getBookThumbnailLink/", so this logs the id part of the key.
        LogD("StoreBookDetailActivity", "bookid = " + key.substring(21));
        if (success) {
          if (http_res != null) {
            try {
              String link = http_res.getString("link");
              LogD("StoreBookDetailActivity", "link from json = " + link);
              downloadThumbnailLink(key, link, "large");
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }
      } else if (key.startsWith("getRelatedBookThumbnailLink")) {
        LogD("StoreBookDetailActivity", "bookid = " + key.substring(21));
        
        if (success) {
          try {
            String link = http_res.getString("link");
            LogD("StoreBookDetailActivity", "link from json = " + link);
            LogD("Check", "downloadtumbnail key" + key);
            downloadThumbnailLink(key, link, Book2.getScreenSize(this));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      } else if (key.startsWith("getBookReview")) {
        if (success) {
          try {
            JSONArray data = http_res.getJSONArray("data");
            pageCount = http_res.getInt("page_count");
            
            try {
              // The key is "getBookReview/<page>". A non-numeric page counts as page 1.
              currentPage = Integer.parseInt(key.split("/")[1]);
            } catch (NumberFormatException ex) {
              currentPage = 1;
            }
          
            pendingLoads = 0;
            loadMoreLayout.setVisibility(View.GONE);
            
            if (loadMoreButton != null) {
              // The load-more button stays hidden either way. hasMorePages is what records whether
              // another page exists. For example, page 2 of 3 sets it true.
              if (pageCount > currentPage) {
                hasMorePages = true;
                loadMoreButton.setVisibility(View.GONE);              
              } else {
                hasMorePages = false;
                loadMoreButton.setVisibility(View.GONE);
              }
            }
            
            if (data.equals(null)) {
              LogD("StoreBookDetailActivity", "getBookReview: data is null!");
              autoRenewLayout.setVisibility(View.GONE);
              
              return;
            }
            
            new StringBuilder("cur_review_cnt: ").append(this.reviews.size());
            GlobalVariables.logNotice();
            new StringBuilder("data.length(): ").append(data.length());
            GlobalVariables.logNotice();
            
            
            // Page 1 replaces the review list, and later pages append to it.
            if (currentPage == 1) {
              reviews.clear(); 
            }
            
            for (int i = 0; i < data.length(); i++) {
              JSONObject tempJson = data.getJSONObject(i);
              int reviewID = tempJson.getInt("row_id");
              tempJson.getInt("user_id");
              String userFirstName = tempJson.getString("firstname");
              
              String ratingString = tempJson.getString("rating");
              int rating = 0;
              // A non-numeric rating is stored as 0.
              if (GlobalVariables.isNumeric(ratingString)) {
                rating = Integer.valueOf(ratingString);
              }
              
              String reviewDetail = tempJson.getString("review_detail");
              String reviewDate = tempJson.getString("review_date");
              int isSpoiled = tempJson.optInt("is_spoiled");
              ItemInfo newReview = new ItemInfo(reviewID);
              newReview.setLabel(userFirstName);
              // A fixed marker string is removed from the review text. The is_spoiled flag is kept
              // separately on the item.
              newReview.setSummary(reviewDetail.replace("<\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21\u0e40\u0e2b\u0e25\u0e48\u0e32\u0e19\u0e35\u0e49\u0e2d\u0e32\u0e08\u0e40\u0e1b\u0e34\u0e14\u0e40\u0e1c\u0e22\u0e40\u0e19\u0e37\u0e49\u0e2d\u0e2b\u0e32\u0e1a\u0e32\u0e07\u0e2a\u0e48\u0e27\u0e19\u0e02\u0e2d\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d>", ""));
              newReview.setPath(reviewDate);
              newReview.setIndex(rating);
              newReview.setSelected(isSpoiled == 1);
              reviews.add(newReview);
              new StringBuilder("commentList.add").append(i);
              GlobalVariables.logVerbose();
            }
            
            new StringBuilder("after review cnt: ").append(this.reviews.size());
            GlobalVariables.logNotice();
            
            refreshBookList();
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          hasMorePages = false;
          loadMoreLayout.setVisibility(View.GONE);
          
          if (http_res != null && message != null) {
            message.matches("STOREUsGetCachDataErrorCache");
          }
        }

        Boolean.valueOf(false);
        this.dismissLoadingDialog();
      } else if (key.startsWith("userLogout")) {
        /* Facebook clear token */
        FacebookManager.clearAndRemoveActiveSession();
        /* End of Facebook clear token */

        this.dismissLoadingDialog();
        if (isPaused) {
          new StringBuilder().append(this.getClass().getName()).append(" userLogout when activity is paused");
          GlobalVariables.logWarning();
          return;
        }

        // When credentials are waiting, the logout clears the stored token and then logs in again
        // with them, so the session switches accounts without leaving the screen.
        if (success) {
          if (loginUsername != null && loginPassword != null) {

            SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
            db.execSQL("UPDATE users SET enc_token = \"\" , device_token = \"\" WHERE user_name = ?;", new Object[]{GlobalVariables.userProfile.getUserName()});
            db.close();
            GlobalVariables.userProfile.setNote("");
            ActivityCompat21.a.a(this, false);
            GlobalVariables.logNotice();
            showLoadingDialog(AppConfig.appName, "Logging in...Please wait.", true, false);
            doUserLogin(loginUsername, loginPassword);
            return;
          }
            
          Intent mainIntent = new Intent(this, AskbookandroidActivity.class);
          // Only suffixed logout keys mark the main screen as opened from the store.
          if (!key.equals("userLogout")) {
            mainIntent.putExtra("fromStore", true);
          }
          startActivityForResult(mainIntent, 6112);

          SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
          db.execSQL("UPDATE users SET enc_token = \"\" , device_token = \"\" WHERE user_name = ?;", new Object[]{GlobalVariables.userProfile.getUserName()});
          db.close();
          GlobalVariables.userProfile.setNote("");
          ActivityCompat21.a.a(this, false);
          GlobalVariables.logNotice();
          return;
        }
        showAlertDialog("Logout Fail", message);
        return;
      } else if (key.startsWith("userAddItemToWishList/")) {
        // A duplicate-item reply counts as success, so the local wish list still gets the item.
        // The key carries the item as JSON after "userAddItemToWishList/".
        if (success || "Users_userAddItemToWishList_DuplicateItemInWishList".equals(message)) {
          String itemString = key.replace("userAddItemToWishList/", "");
          String itemId = "";
          String itemName = "";
          try {
            JSONObject itemObject = new JSONObject(itemString);
            itemId = itemObject.optString("item_id", "");
            itemName = itemObject.optString("item_name", "");
            
            if (GlobalVariables.wishList == null ) {
              GlobalVariables.wishList = new  ItemCache();
            }
            GlobalVariables.wishList.addItem(new StoreItem(itemId, itemName));
            new StringBuilder("Test Added item to wishlist id = ").append(itemId).append(" name = ").append(itemName);
            GlobalVariables.logInfo();
          } catch (JSONException ex) {
            ex.printStackTrace();
          }
          
          for(StoreItem item : GlobalVariables.wishList.getItems()) {
            new StringBuilder("item in wishlist after added :: ").append(item.itemName);
            GlobalVariables.logInfo();
          }
          
        } else {
          if ("Users_userAddItemToWishList_ThisBookAlreadyInYourDeletedBook".equals(message)) {
            showAlertDialog("Add Wish List Error", "Sorry, This book is already in your deleted book");
          } else {
            showAlertMessage(message);
          }
        }
        
      } else if(key.startsWith("userRemoveItemFromWishList/")) {
        if (success) {
          String itemString = key.replace("userRemoveItemFromWishList/", "");
          String itemId = "";
          String itemName = "";
          try {
            JSONObject itemObject = new JSONObject(itemString);
            itemId = itemObject.optString("item_id", "");
            itemName = itemObject.optString("item_name", "");
            
            if (GlobalVariables.wishList != null) {
              GlobalVariables.wishList.removeItem(new StoreItem(itemId, itemName));
              new StringBuilder("Test Added item to wishlist id = ").append(itemId).append(" name = ").append(itemName);
              GlobalVariables.logInfo();
              new StringBuilder("Test Removed item from wishlist id = ").append(itemId).append(" name = ").append(itemName);
              GlobalVariables.logInfo();
              
            }
          } catch (JSONException ex) {
          }
          
          if (GlobalVariables.wishList != null) {
            for(StoreItem item : GlobalVariables.wishList.getItems()) {
              new StringBuilder("item in wishlist after removed :: ").append(item.itemName);
              GlobalVariables.logInfo();
            }
          }

          
        } else {
          showAlertMessage("Remove Wish List Error :" + message);
        }
      } else if (key.startsWith("userAddFollowList/")) {
        // Already-followed counts as success and is added locally. Errors while reading the key's
        // JSON are ignored.
        if (success || "Store_userAddFollowList_AlreadyFollowList".contentEquals(message)) {
          GlobalVariables.logVerbose();
          String followString = key.replace("userAddFollowList/", "");
          try {
            JSONObject itemObject = new JSONObject(followString);
            String followType = itemObject.optString("type", "");
            String followId = itemObject.optString("id", "");
            String followName = itemObject.optString("name", "");
         
            GlobalVariables.addFollowItem(new FollowItem(followType, followId, followName));
            
            bookAdapter.refreshFollowState();
          } catch (Exception ex) {
            
          }
        } else {
          if ("Store_userAddFollowList_OverFollowLimit".equals(message)) {
            showAlertDialog("Add Follow Error", "The follow lists limit exceed.\n\n\u0e04\u0e38\u0e13\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e15\u0e34\u0e14\u0e15\u0e32\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e15\u0e47\u0e21\u0e08\u0e33\u0e19\u0e27\u0e19\u0e41\u0e25\u0e49\u0e27 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e1a\u0e32\u0e07\u0e2a\u0e48\u0e27\u0e19\u0e01\u0e48\u0e2d\u0e19\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e43\u0e2b\u0e21\u0e48");
          } else {
            showAlertMessage("Add Follow Error: " + message);
          }
        }
        
      } else if(key.startsWith("userDeleteFollowList/")) {
        if (success) {
          GlobalVariables.logVerbose();
          String followString = key.replace("userDeleteFollowList/", "");
          try {
            JSONObject itemObject = new JSONObject(followString);
            String followType = itemObject.optString("type", "");
            String followId = itemObject.optString("id", "");
            GlobalVariables.removeFollowItem(new FollowItem(followType, followId, "unfollowed"));
            
            bookAdapter.refreshFollowState();
          } catch (Exception ex) {
            
          }
        } else {
          showAlertMessage("Delete Follow Error : "+message);
        }
      } else if(key.startsWith("userGetFollowList")) {
        if (success) {
          try {
            JSONObject data = http_res.getJSONObject("data");
            
            if (GlobalVariables.followList == null ) {
              GlobalVariables.followList = new  ItemStateCache();
            } else {
              GlobalVariables.followList.clearAll();
            }
            
            JSONArray categoryList = data.getJSONArray("category_list");
            for (int i = 0 ; i < categoryList.length() ; ++i){
              GlobalVariables.addFollowItem(new FollowItem("category", categoryList.getJSONObject(i).optString("category_id", ""), categoryList.getJSONObject(i).optString("category_name", "")));
            }
            
            JSONArray publisherList = data.getJSONArray("publisher_list");
            for (int i = 0 ; i < publisherList.length() ; ++i){        
              GlobalVariables.addFollowItem(new FollowItem("publisher", publisherList.getJSONObject(i).optString("publisher_id", ""), publisherList.getJSONObject(i).optString("publisher_name", "")));
            }
            
            JSONArray authorList = data.getJSONArray("author_list");
            for (int i = 0 ; i < authorList.length() ; ++i){        
              // Authors are keyed by name. author_name serves as both the id and the name.
              GlobalVariables.addFollowItem(new FollowItem("author", authorList.getJSONObject(i).optString("author_name", ""), authorList.getJSONObject(i).optString("author_name", "")));
            }
            

          } catch (JSONException e) {
            e.printStackTrace();
          }
          
        } else if ("Store_userGetFollowList_NotFoundFollowList".contentEquals(message)){
          if (GlobalVariables.followList == null ) {
            GlobalVariables.followList = new  ItemStateCache();
          } else {
            GlobalVariables.followList.clearAll();
          }
        }else{
          showAlertMessage("Get follow list error : " + message);
        }
        refreshViews();
      }
      
      
    }
    
    // Reached by every branch that did not return early, including successful downloads and detail
    // responses.
    super.getASKAsyncTaskFinishedResponseString(key, result);
  }

}
