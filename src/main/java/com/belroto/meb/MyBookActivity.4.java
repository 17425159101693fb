package com.belroto.meb;
import android.content.res.Configuration;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.twmacinta.util.MD5;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.Book2;
import unnamed.AppConfig;
import unnamed.StoreBundle;

public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener {

    static final String secureApiUrl =
            "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
    static final String apiUrl =
            "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

    final public static String[] shelfDeleteOptions =
        {"shelf", "delete"};
    final public static String[] archiveDeleteOptions =
        {"archive", "delete"};
    final public static String[] shelfArchiveDeleteOptions =
            {"shelf", "archive", "delete"};

    final public static String[] menuOptions;
    final public static int[] menuIcons;
    final public static int[] bookTypes;

    public ArrayList<Book2> allBooks;
    public HashMap<Integer, Integer> bookIdToPos;

    public static int currentCollectionId;
    private BookListAdapter listAdapter2;
    private static int columnCount2; // retry limit for one pack
    private int lastDownloadSessionId; // current download session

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
            if (errorDownloadPackRetryCount.get(keyDownload) > columnCount2){ // download book file error skip pack and continue download pack index next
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
                if (countRetry > columnCount2) {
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

                if (book!= null && book.partOfPack && book.getMode() < 0) {

                    if (AppConfig.isEinkReader) {
                        openBookWithAlter(book, "mpub", false, false);
                        return;
                    }
                    if (defPdf) {
                        if (book.partOfPack && book.getMode() < 0) { // check book part of pack and have non download pack
                            if (processingDone) {
                                isPaused = true; // setup pause download mark
                                processingDone = false;
                                showAlertDialog(null,"Do you want to read all book in pdf or epub format?" +
                                                "\n\n" +
                                                "\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14\u0e41\u0e1a\u0e1a pdf \u0e2b\u0e23\u0e37\u0e2d epub" +
                                                "\n(epub\u0e08\u0e30\u0e40\u0e1b\u0e47\u0e19\u0e44\u0e1f\u0e25\u0e4c\u0e17\u0e35\u0e48\u0e1b\u0e23\u0e31\u0e1a\u0e02\u0e19\u0e32\u0e14\u0e2d\u0e31\u0e01\u0e29\u0e23\u0e44\u0e14\u0e49 \u0e40\u0e2b\u0e21\u0e32\u0e30\u0e01\u0e31\u0e1a\u0e21\u0e37\u0e2d\u0e16\u0e37\u0e2d)",
                                        "pdf", new Runnable() {
                                            @Override
                                            public void run() {

                                                openBookWithAlter(book, "meb", false, false);

                                            }
                                        }, null, null, "epub", new Runnable() {
                                            @Override
                                            public void run() {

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
                jParams.put("token", GlobalVariables.userProfile.token);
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
            }

            GlobalVariables.logTrace();
            activity.dismissLoadingDialog();
            activity.refreshShelf(false);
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
                    GlobalVariables.mainTabActivity.updateBundleState();
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        } else {
            showAlertMessage("Error: " + errMsg);
        }
    }



    static final class StringPair {
        final String key;
        final String value;

        public StringPair(String k, String v) {
            key = k;
            value = v;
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

            String raw_verify_data = GlobalVariables.userProfile.secret + AppConfig.appCode + serverDateTime + "VERIFY_SALT_PLACEHOLDER" + sb.toString();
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

    private HashMap<String, ArrayList<String>> errorDownloadPacks;
    private HashMap<String, Integer> errorDownloadPackRetryCount;
    private boolean processingDone;

    boolean isAnimating;
    public int activeBookId;

    public int columnCount;
    public boolean autoRefresh = false;

    public ListView bookListView;
    public TextView statusText;
    public Button actionButton;
    public RelativeLayout loadingLayout;

    private boolean isPaused;
    private String bookFolderUrl;
    private String bookUrl;
    private String bookUrlSpare;

    final class IdLabel {
        int index; String label;
        IdLabel(int i,String l) {
            index = i; label = l;
        }
    }
}
