package com.belroto.meb;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.support.v4.app.ActivityCompat21;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.belroto.meb.facebook.FacebookManager;
import com.facebook.Session;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.Theme;
import unnamed.Book2;
import unnamed.BookPack;
import unnamed.AppConfig;
import unnamed.UserAccount;
import unnamed.StructMeb;
import unnamed.StringUtils;

public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener {

    public static TextView sharedTextView;

    static final String API_URL = "http://" + AppConfig.apiHost + "/private/meb/api/released/index.php";

    public static final String[] shelfDeleteOptions      = new String[] { "shelf", "delete" };
    public static final String[] archiveDeleteOptions    = new String[] { "archive", "delete" };
    public static final String[] shelfArchiveDeleteOptions = new String[] { "shelf", "archive", "delete" };
    public static final String[] shelfCloudOptions       = new String[] { "shelf", "cloud" };
    public static final String[] cloudOptions            = new String[] { "cloud" };

    private static final List<String> facebookPermissions;

    public static final int[] bookTypes;
    public static final int[] menuIcons;
    public static final String[] menuOptions;

    // First visible position in the shelf
    public int columnCount;
    public boolean isListMode = false;
    public ArrayList<Book2> bookList;
    public ArrayList<Book2> cloudBooks;
    public ArrayList<Book2> cloudBooks2;
    public ArrayList<Book2> allBooks;
    // Number of visible items in the shelf
    public int archiveCount;

    // Number of downloaded theme files
    private int downloadProgress;
    public ListView bookListView;
    public GridView bookGrid;

    public int lastFirstVisible;
    public ProgressBar progressBar;
    protected String filterKeyword;

    public TextView statusText;
    public TextView pointText;
    private ImageButton facebookMatchButton;
    private ImageButton lineLinkButton;

    public Spinner spinner;

    public boolean isEditMode;

    protected boolean isSyncing;
    private boolean hasShelfChanges;

    public RelativeLayout loadingLayout;
    public RelativeLayout contentLayout;
    public RelativeLayout footerContainer;
    public RelativeLayout emptyLayout;
    public int activeBookId;

    public ImageView clearSearchButton;

    private ArrayList<Theme> themeList;

    public HashMap<Integer, Integer> bookIdToPos;
    public Dialog loadingDialog;

    public SortedMap<String, Integer> bookIdMap;
    protected SortedMap<String, Integer> thumbnailQueue;
    protected ArrayList<String> badThumbnailIds;
    protected static int badThumbnailCount;

    public HashMap<Integer, Integer> bookIdMap2;
    private Book2 currentBook;
    private StructMeb currentDownloadTask;
    private boolean downloading;
    private TreeMap<Integer, String> thumbnailPaths;
    private static int activeDownloadCount;

    private HashMap<String, ArrayList<String>> errorDownloadPacks;
    public int selectedIndex;

    public SharedPreferences preferences;

    public static int currentCollectionId;
    public static boolean activityStarted;

    @Override
    public void getASKAsyncTaskFinishedResponseString(String key, String responseString) {
        if (GlobalVariables.userProfile == null) {
            LogD("ASKActivity", "GlobalVariables.loadUserProfile");
            GlobalVariables.loadUserProfile((Context) this);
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
                if (downloadTask.badFileCountMap == null) {
                    downloadTask.badFileCountMap = new HashMap<String, Integer>();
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
                    downloadTask.badFileCountMap.remove(key);
                } else {
                    final Integer failCount = downloadTask.badFileCountMap.get(key);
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
                        downloadTask.badFileCountMap.remove(key);
                    } else {
                        new StringBuilder().append("StructMeb updateDownloadResult badFileCountMap put ")
                            .append(key).toString();
                        GlobalVariables.stubHookI();
                        downloadTask.badFileCountMap.put(key, newFailCount);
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
                    for (int j = columnCount; j < columnCount + archiveCount; j++) {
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

                this.downloadProgress += 1;
            }

            new StringBuilder().append("downloadThemeNByUrl Theme count ")
                .append(downloadProgress).toString();
            GlobalVariables.stubHookI();

            // Five files per theme
            if (this.downloadProgress == this.themeList.size() * 5 - 1) {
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
                int endPos = columnCount + archiveCount;
                for (int i = columnCount; i < endPos; i++) {
                    if (i >= bookListView.getCount() || i >= bookListView.getCount())
                        break;

                    Book2 book2 = (Book2)bookListView.getItemAtPosition(i);
                    if (book2 != null) {
                        if (AppConfig.hasMagazine && book2.bookId == -5) {
                            BookPack bookPack = (BookPack) book2;
                            if (bookPack.books.size() > 3) {
                                for (Book2 book3 : bookPack.updateLatestDate()) {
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
                int endPos = columnCount + archiveCount;
                for (int i = columnCount; i < endPos; i++) {
                    if (i >= bookGrid.getCount() || i >= bookGrid.getCount())
                        break;

                    Book2 book2 = (Book2)bookGrid.getItemAtPosition(i);
                    if (book2 != null) {
                        if (AppConfig.hasMagazine && book2.bookId == -5) {
                            BookPack bookPack = (BookPack) book2;
                            if (bookPack.books.size() > 3) {
                                for (Book2 book3 : bookPack.updateLatestDate()) {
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
                    badThumbnailCount -= 1;
                }
            }

            if (!isPaused && !bookIdMap.isEmpty()) {
                final String bookIdKey = findKeyByValue(bookIdMap, Integer.parseInt(bookId));

                new StringBuilder().append("bookId ").append(bookId)
                        .append(" bookIdQueue remove key = ").append(bookIdKey).toString();
                GlobalVariables.stubHookP();

                if (bookIdKey != null && bookIdMap.containsKey(bookIdKey))
                    bookIdMap.remove(bookIdKey);

                if (!bookIdMap.isEmpty()) {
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

                    if (bookIdMap != null && bookIdMap.containsValue(bookId)) {
                        bookIdMap.remove(findKeyByValue(bookIdMap, bookId));
                    }

                    if (thumbnailQueue != null && thumbnailQueue.containsKey("" + bookId)) {
                        thumbnailQueue.remove("" + bookId);
                        badThumbnailCount--;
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
                new Handler().postDelayed(new MyBookActivity$48(this), delay);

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

                    runOnUiThread(new MyBookActivity$49(this, bookId));

                    return;
                }

                currentBook.countFiles();
                int numberOfPacks = currentBook.fileCount;
                int fullPacks = currentBook.getActiveReadCount() / currentBook.getCurrentPageIndex();
                int partialPack = currentBook.getActiveReadCount()
                        % currentBook.getCurrentPageIndex() <= 0 ? 0 : 1;
                int expectedNumOfPacks = fullPacks + partialPack;

                for (int j = columnCount; j < columnCount + archiveCount; j++) {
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
                    applyPanelWeights();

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
                    applyPanelWeights();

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
                        applyPanelWeights();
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
                handleRegisterResponse(isSuccess, message, jsonObject);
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
                    progressBar.setVisibility(View.GONE);
                    GlobalVariables.isSyncing = true;
                }
                else {
                    progressBar.setVisibility(View.GONE);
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

                if (isSuccess) logout3();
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

    final class IdLabel {

        int index;
        String label;

        IdLabel(int index, String label) {
            this.index = index;
            this.label = label;
        }


    }

    static final class StringPair {

        final String key;
        final String value;

        public StringPair(String key, String value) {
            this.key = key;
            this.value = value;
        }

    }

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
