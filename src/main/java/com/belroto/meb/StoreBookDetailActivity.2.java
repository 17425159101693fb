package com.belroto.meb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.belroto.meb.view.ScrollViewListener;
import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsSession;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.FileDownloadTask;
import unnamed.HttpRequestTask;
import unnamed.Promotion;
import unnamed.SubscribePackage;
import unnamed.SubscribePackageAdapter;
import unnamed.UserAccount;

public class StoreBookDetailActivity extends ASKActivity implements ScrollViewListener {
    static final String secureApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
    static final String httpApiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
    String magazineName;
    public ListView contentListView;
    Promotion promotion;
    private AnalyticsSession apiClient;
    private Uri shareUri;
    private Uri appUrl;
    private Book2 cartItem;
    private int bookFileSize;
    private int bookEdition;
    private double rating;
    private int ratingCount;
    private double coverPrice2;
    private double bookTax;
    private SubscribePackage[] packages;
    private String articleCode;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    Boolean hasCart;
    int bookId;
    String appVersion;
    String author;
    String publisherName;
    int categoryId;
    String bookDescription;
    int publisherId;
    int issueId;
    int bookId2;
    double bahtPrice;
    boolean fromIntent;
    String bookIdColumn;
    private String loginPassword = null;
    int currentPage;
    int currentPage2;
    String pdfUrl;
    boolean hasSubsPackage;
    int coverVersion;
    int bundleType;
    float textScale;
    int screenWidth;
    int screenHeight;
    private boolean isThumbnailLoading;
    private boolean hasMorePages;
    private double t1cPrice;

    private void showMessageDialog(String title, String message) {
        // A paused activity gets no dialog at all. The message is dropped, not shown later.
        if (isPaused) {
            new StringBuilder().append(getClass().getName())
                    .append(" showAlertDialogAndRedirectToShelf when activity is paused");
            GlobalVariables.logWarning();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_meb);
        builder.setMessage(message);
        StoreBookDetailActivity activity = this;
        builder.setPositiveButton("กลับไปชั้นหนังสือ", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                activity.openLibrary();
            }
        });

        if (AppConfig.storeFeatures.contains("library")) {
            builder.setNegativeButton("ดูเล่มอื่นต่อ", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // Marks the book as owned and reloads its details instead of leaving the
                    // screen.
                    activity.markAsOwned();
                    activity.hasCart = true;
                    activity.showLoadingDialog("Connect to Server",
                            "Loading ... Please wait");
                    activity.requestBorrowBook(activity.bookId);
                }
            });
        } else {
            // A null listener makes this button only close the dialog.
            builder.setNegativeButton("ช้อปปิ้งต่อ", null);
        }

        builder.show();
    }

    private void downloadThumbnailLink(String iurl, String tbUrl, String bookThumSize) {
        if (!checkInternetConnection()) {
            if ("NIP".equals(AppConfig.vendorCode))
                showAlertMessage("Internet connection appears to be offline \n"
                        + "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
            else
                showAlertMessage("No internet connection. Cannot load website");
            return;
        }
        // iurl must split into exactly two "/"-separated tokens, the second being the book id. For
        // example, "x/123" gives words = {"x", "123"}. Empty tokens between repeated slashes are
        // skipped.
        StringTokenizer st = new StringTokenizer(iurl, "/");
        String[] words = new String[2];
        int i = 0;
        while (st.hasMoreElements()) {
            words[i] = st.nextToken();
            i++;
        }
        final String bookIdStr = words[1];
        LogD(("StoreBookDetailActivity"), "thumbnail bookId = " + bookIdStr);
        final File thumbDir = new File(AppConfig.storeThumbnailDir + bookThumSize + "/");
        StoreBookDetailActivity activity = this;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The directory is created off the main thread. The downloads start only
                // afterwards, in onPostExecute, so the target directory exists before any file is
                // written.
                if (!thumbDir.isDirectory()) {
                    boolean hasDirCreated = thumbDir.mkdirs();
                    activity.LogD("StoreBookDetailActivity", "hasDirCreated = " + hasDirCreated);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (bookThumSize.equals("large")) {

                    // The cover version is part of the file name, so each version gets its own
                    // file. Book 123 with cover version 4 gives "large/123_4.jpgmeb".
                    String thumbnailFilePath = AppConfig.storeThumbnailDir + "large/" + bookIdStr + "_" + activity.coverVersion + ".jpgmeb";

                    FileDownloadTask downloadLargeThumbnailTask = new FileDownloadTask(
                            "downloadThumbnailByUrl/" + bookIdStr, thumbnailFilePath, activity);

                    // From Honeycomb on, execute() runs tasks one at a time, so the thread pool
                    // lets several downloads run at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        downloadLargeThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{tbUrl});
                    } else {
                        downloadLargeThumbnailTask.execute(tbUrl);
                    }
                } else if (bookThumSize.equals(Book2.getScreenSize(activity))) {

                    // The file is written under "small/" with a fixed "_1" suffix, whatever size
                    // string matched. Book 123 gives "small/123_1.jpgmeb".
                    String thumbnailFilePath = AppConfig.storeThumbnailDir + "small/" + bookIdStr + "_1" + ".jpgmeb";

                    FileDownloadTask downloadThumbnailTask = new FileDownloadTask(
                            "downloadRelatedBookThumbnailByUrl/" + bookIdStr,
                            thumbnailFilePath, activity);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        downloadThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{tbUrl});
                    } else {
                        downloadThumbnailTask.execute(tbUrl);
                    }
                }
            }
        }.execute();
    }

    private Dialog createPurchaseDialog(boolean freeSlotForSubscription) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout contentView = (LinearLayout) inflater.inflate(
                R.layout.listviewdialoglayout, null, false);
        TextView textView = (TextView) contentView
                .findViewById(R.id.listviewDialogTextView);
        TextView textViewTitle = (TextView) contentView
                .findViewById(R.id.listviewDialogHeaderText);
        textViewTitle.setVisibility(View.VISIBLE);
        ListView listView = (ListView) contentView
                .findViewById(R.id.listviewDialogListView);

        // setOverScrollMode exists only from API level 9.
        if (Build.VERSION.SDK_INT > 8)
            listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        listView.setCacheColorHint(Color.TRANSPARENT);
        SubscribePackage[] packages2;
        if (freeSlotForSubscription) {
            // the first entry is the single-book purchase, followed by the subscription packages
            packages2 = new SubscribePackage[packages.length + 1];
            packages2[0] = new SubscribePackage();
            packages2[0].book = new Book2(bookId);
            // Package id -1 and an issue count of 1 mark this row as the single-book purchase. The
            // click handler branches on the issue count, not on the id.
            packages2[0].packageId = -1;
            packages2[0].issueCount = 1;
            packages2[0].price = bahtPrice;
            packages2[0].tax = bookTax;
            packages2[0].coverPrice = coverPrice2;
            packages2[0].articleCode = articleCode;
            packages2[0].t1cPrice = t1cPrice;
            new StringBuilder("createSubsPackageDialog 0 price ").append(packages2[0].t1cPrice);
            GlobalVariables.logInfo();

            for (int i = 1; i < packages2.length; i++) {
                packages2[i] = packages[i - 1];
                new StringBuilder("createSubsPackageDialog ").append(i).append(" price ").append(packages2[i].t1cPrice);
                GlobalVariables.logInfo();
            }
        } else
            packages2 = packages;

        StoreBookDetailActivity activity = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(final AdapterView<?> arg0,
                                          final View view, final int arg2, final long arg3) {
                if (GlobalVariables.isMebUser) {
                    // Remembers the tapped row before resuming the store flow.
                    activity.currentPage2 = arg2;
                    activity.onStoreResume();
                } else {
                    new StringBuilder("createSubsPackageDialog onItemClick ").append(packages2[arg2].issueCount);
                    GlobalVariables.logDebug();

                    // An issue count of 1 takes the single-book path even for a real package. The
                    // checks run in order: pending, already in my books, free, then paid.
                    if (packages2[arg2].issueCount == 1) {
                        if (GlobalVariables.isBookPending(bookId)) {
                            activity.showAlertDialog("Book purchase failed",
                                    "You already have this Book คุณมีหนังสือเล่มนี้อยู่แล้ว");
                        } else if (GlobalVariables.isBookInMyBooks(bookId)) {
                            activity.userRestoreDeletedBook(bookId);
                        } else if (bahtPrice == 0.0) {
                            requestBookPurchase();
                        } else {
                            if (freeSlotForSubscription)
                                StoreBookDetailActivity.getPurchaseType(activity, bookId, false, packages2[arg2].t1cPrice);
                            else
                                addBookToCart();
                        }
                    } else {
                        new StringBuilder("createSubsPackageDialog onItemClick ").append(packages2[arg2].issueCount);
                        GlobalVariables.logVerbose();

                        if (freeSlotForSubscription) {
                            StoreBookDetailActivity.getPurchaseType(activity, packages2[arg2].packageId, true, packages2[arg2].t1cPrice);
                        } else {
                            addToCart(arg2);
                        }
                    }
                }
                // The dialog is dismissed after every row tap, including the member branch.
                dialog.dismiss();
            }
        });
        listView.setAdapter(new SubscribePackageAdapter(this, packages2,
                freeSlotForSubscription));

        if ("NIP".equals(AppConfig.vendorCode)) {
            textView.setText(("Please select your preferred subscription category. You will receive the latest magazine issue immediately upon completing your purchase and subsequent issues will be automatically delivered to My Shelf as they are published until the end of your subscription.")
                    + "\n\n" + (("กรุณาเลือกรูปแบบการบอกรับสมาชิกที่คุณต้องการ  \n")
                    + ("หลังจากซื้อแล้ว คุณจะได้รับหนังสือเล่มล่าสุด 1 เล่ม และเล่มหลังจากนั้นจะทยอยเข้า My shelf อัตโนมัติเมื่อหนังสือเล่มใหม่ออกจนครบจำนวนที่เลือก \n")
                    + ("หากคุณมีเล่มล่าสุดอยู่แล้ว คุณจะได้รับหนังสือเมื่อเล่มถัดไปออก")));
        } else {
            textView.setText("กรุณาเลือกรูปแบบการบอกรับสมาชิกที่คุณต้องการ  \n"
                    + "หลังจากซื้อแล้ว คุณจะได้รับหนังสือเล่มล่าสุด 1 เล่ม และเล่มหลังจากนั้นจะทยอยเข้า My shelf อัตโนมัติเมื่อหนังสือเล่มใหม่ออกจนครบจำนวนที่เลือก \n"
                    + "หากคุณมีเล่มล่าสุดอยู่แล้ว คุณจะได้รับหนังสือเมื่อเล่มถัดไปออก");
        }

        if ("ASK".equals(AppConfig.vendorCode)) {
            contentView.setBackgroundColor(Color.parseColor("#DFEDB7"));
        } else {
            contentView.setBackgroundColor(Color.parseColor("#ECF0F1"));
        }
        textViewTitle.setText(magazineName);
        // setTextSize uses sp, so a textScale of 0.5 gives 16sp for the title and 14sp for the
        // body text.
        textViewTitle.setTextSize(32 * textScale);
        textViewTitle.setTypeface(boldTypeface);
        textViewTitle.setTextColor(Color.WHITE);
        textView.setTextSize(28 * textScale);
        textView.setTypeface(regularTypeface);
        textViewTitle.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
        // This overrides both background colours chosen above.
        if (AppConfig.isOneLegacy) {
            textViewTitle.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
            contentView.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
        }
        textView.setTextColor(getResources().getColor(R.color.app_theme_text_color));
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.setContentView(contentView);
        return dialog;
    }

    private void requestBookDetails(int currentPage) {
        JSONObject postData = new JSONObject();

        try {
            UserAccount u = GlobalVariables.userProfile;
            postData.put("book_id", this.bookId);
            postData.put("page", currentPage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This is set before every page request, whatever page is asked for. The request tag
        // carries the page, e.g. "getBookReview/2".
        this.hasMorePages = true;
        new HttpRequestTask("getBookReview/" + currentPage, "MyBook", "getBookReview",
                postData, this, false).execute(new String[]{ secureApiUrl});
    }

    private void requestThumbnailLink(int iurl, String bookThumSize) {
        LogD("Check", "getBookThumbnailLink bookid : " + iurl);
        // A large-cover request is skipped while the loading flag is set. Other sizes always go
        // through and also set the flag. A size other than "large" or "small" sets the flag
        // without sending anything.
        if (!isThumbnailLoading || !bookThumSize.equals("large")) {
            this.isThumbnailLoading = true;

            JSONObject postData = new JSONObject();

            try {
                postData.put("size", bookThumSize);
                postData.put("book_id", iurl);
                postData.toString(2);
                GlobalVariables.logJson();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (bookThumSize.equals("large")) {
                new HttpRequestTask("getBookThumbnailLink/" + iurl, "MyBook", "getBookThumbnailLink",
                        postData, this, false).execute(new String[]{ secureApiUrl});

            } else if (bookThumSize.equals("small")) {
                LogD("Check", "getBookTumbnailLink for bookID" + iurl);

                new HttpRequestTask("getRelatedBookThumbnailLink/" + iurl, "MyBook",
                        "getBookThumbnailLink", postData, this, false).execute(new String[]{ secureApiUrl});
            }
        }
    }

    // Buys the book, or the subscription package with the given id, through The 1 Card.
    static void requestBuyBookViaT1C(StoreBookDetailActivity activity, int id, boolean isSubscription, double price) {
        // Without a linked The 1 account, only the login prompt is shown and no purchase request
        // is sent.
        if (!GlobalVariables.userProfile.isTheOneLinked()) {
            showRequestTheOneLoginDialog(activity);
        } else {
            new StringBuilder("connectToRequestBuyBookAndSubscriptionViaT1C ").append(id).append(" ").append(isSubscription)
                    .append(" ").append(price);
            GlobalVariables.logInfo();
            ArrayList<Book2> books = new ArrayList<>();
            // The book id always comes from the activity. For a subscription, id is the package id
            // instead.
            Book2 book = new Book2(activity.bookId);
            if (isSubscription) {
                book.isSubscription = true;
                book.subscriptionPackageId = id;
            }
            books.add(book);
            activity.showLoadingDialog("Connect to Server", "Loading ... Please wait");
            activity.super$connectToRequestBuyBookAndSubscriptionViaT1C(books);
        }
    }

    private void showQueueDialog(String title, String message) {
        if (isPaused) {
            new StringBuilder().append(getClass().getName())
                    .append(" showAlertDialogAndRedirectToShelf when activity is paused");
            GlobalVariables.logWarning();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_meb);
        builder.setMessage(message);
        StoreBookDetailActivity activity = this;
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                activity.loadBookDetails();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface arg0, final int arg1) {
                // "No" keeps the user on this screen and requests this book's details again.
                activity.hasCart = true;
                activity.showLoadingDialog("Connect to Server",
                        "Loading ... Please wait");
                activity.requestBorrowBook(activity.bookId);
            }
        });
        builder.show();
    }

    private void requestBorrowBook(int bookId) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("platform", "apple");
            postData.put("book_id", bookId);
            postData.put("app_platform", "AND");
            // String concatenation turns a null appVersion into the text "null".
            postData.put("app_ver", "" + appVersion);
            postData.put("app_id", AppConfig.appCode);
            postData.put("app_type_id", AppConfig.storeType);
            // The bundle-type flag is sent only while a current book is set.
            if (GlobalVariables.currentBook != null)
                postData.put("show_bundle_type_support", 1);
            postData.toString(5);
            GlobalVariables.logJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Boolean isLogin = true;
        postData.toString();
        GlobalVariables.logRequest();
        new HttpRequestTask("getBookDetailsApp_/" + bookId, "Store", "getBookDetailsApp",
                postData, this, false).execute(new String[]{ secureApiUrl});

    }

    /**
     * Indexes packages directly, so the index must come from a list without the extra single-book
     * row. createPurchaseDialog calls this only when no row was prepended.
     */
    private void addToCart(int index) {
        cartItem = new Book2(bookId);
        // The title is the magazine name plus the issue count. A magazine "X" with a 12-issue
        // package gives "X 12 ฉบับ".
        cartItem.title = magazineName + " " + packages[index].issueCount + " ฉบับ";
        cartItem.author = author;
        cartItem.publisherName = publisherName;
        cartItem.description = bookDescription;
        cartItem.fileSize = bookFileSize;
        cartItem.edition = bookEdition;
        cartItem.issueId = issueId;
        cartItem.rating = rating;
        cartItem.coverPrice = packages[index].coverPrice;
        cartItem.price = packages[index].price;
        cartItem.tax = packages[index].tax;
        cartItem.hasSubsPackage = hasSubsPackage;
        cartItem.isSubscription = true;
        cartItem.subscriptionPackageId = packages[index].packageId;
        if ("NIP".equals(AppConfig.vendorCode)) {
            // Article codes are copied only for the NIP vendor.
            cartItem.articleCode = packages[index].articleCode;
        }

        // The cart is created by loading the user profile when none exists yet.
        if (GlobalVariables.getMyCart() == null) {
            GlobalVariables.loadUserProfile((Context) this);
        }

        // The item is added even while paused. Only the result dialog and the row reset are
        // skipped.
        boolean added = GlobalVariables.getMyCart().addItem(cartItem);
        if (isPaused) {
            new StringBuilder().append(getClass().getName()).append(" addSubscriptionToCart when activity is paused");
            GlobalVariables.logWarning();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_meb);
            builder.setPositiveButton("Ok", null);
            StoreBookDetailActivity activity = this;
            builder.setNegativeButton("Check Out", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.checkoutCart();
                }
            });
            // addItem returning false is reported as the item already being in the cart.
            if (added) {
                builder.setTitle("Success add book to cart");
                builder.setMessage("เพิ่มหนังสือในตะกร้าเรียบร้อยแล้ว");
            } else {
                builder.setTitle("Add book to cart fail");
                builder.setMessage("คุณมีหนังสือเล่มนี้ในตะกร้าอยู่แล้ว");
            }

            builder.show();
            this.currentPage2 = -1;
        }

    }
}
