/*
 * Shows a downloaded EPUB book one page at a time and keeps the reading position in step with the
 * local database and the server. onCreate reads the intent extras and calls bindViews, then
 * openBook. openBook unpacks the archive, parses the container, package and NCX files, restores
 * the saved chapter and position, builds the dialogs, applies the stored reader settings and loads
 * the first chapter's decoded text into the active web view. While reading, the web views call
 * back into startScrollPage, setTotalPages, onPageChanged and onChapterChanged, and turnPage loads
 * the neighbouring spine item when a page move crosses a chapter edge. Positions in the database,
 * in bookmarks and in server sync are all a spine index plus a fraction of the chapter in
 * ten-thousandths.
 */
package com.belroto.meb.epub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat21;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.EpubJni;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MyBookActivity;
import com.belroto.meb.R;
import com.belroto.meb.StoreAddCommentActivity;
import com.belroto.meb.facebook.FacebookManager;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.ContainerParser;
import unnamed.FontUtil;
import unnamed.SpineToc;
import unnamed.ThaiHtmlFormatter;
import unnamed.HttpRequestTask;
import unnamed.NavPoint;

/**
 * Reader screen. Most fields are shared state that the page-turn, bookmark and sync paths read and
 * write in turn, so changing one field's meaning affects several methods.
 */
public class EpubReaderActivity extends ASKActivity {
    /**
     * Path of the book archive, taken from the "source" extra in openBook; bookDirPath is this
     * path without its extension.
     */
    private String source = null;

    /**
     * Created in openBook from the key extras. Every chapter load (openBook, jumpToBookmark,
     * changeChapterFromUrl, turnPage) fetches its text through loadDecodedText on this object.
     */
    protected EpubJni epubJni;

    /**
     * One saved bookmark: a spine index, a position inside that chapter in ten-thousandths, and
     * the chapter's page count when it was saved. Its text form "chapter:position/pageCount" is
     * what saveBookmarks writes and the String constructor reads back.
     */
    final class BookmarkEntry {
        int chapter;
        int pageCount;
        /**
         * Fraction of the chapter in ten-thousandths (0 to 10000), so the bookmark stays
         * meaningful after a font or orientation change alters the page count.
         */
        int position;

        /**
         * Builds a bookmark from the live reader state. For example chapter 2, page 3 of 12 gives
         * position 3 * 10000 / 12 = 2500 and the text form "2:2500/12".
         */
        public BookmarkEntry(int chapterIndex, int currentPage, int totalPages) {
            this.chapter = chapterIndex;
            // When the page count is not known yet (0), the current page number is stored as the
            // count in its place.
            this.pageCount = (totalPages == 0) ? currentPage : totalPages;
            // A zero page count would divide by zero, so the position falls back to 0 in that
            // case.
            this.position = (this.pageCount == 0) ? 0 : (currentPage * 10000 / this.pageCount);
        }

        /**
         * Parses the text form written by toString, for example "2:2500/12" gives chapter 2,
         * position 2500 and pageCount 12. Null input, input without ':', or a part that fails to
         * parse leaves the remaining fields at 0 rather than throwing.
         */
        public BookmarkEntry(String bookmarkString) {
            if (bookmarkString != null && bookmarkString.contains(":")) {
                try {
                    this.chapter = Integer.parseInt(bookmarkString.split(":")[0]);
                    // The part after ':' is split on '/' into position and page count; a missing
                    // '/' throws an index error, which the catch below swallows.
                    this.position = Integer.parseInt(bookmarkString.split(":")[1].split("/")[0]);
                    this.pageCount = Integer.parseInt(bookmarkString.split(":")[1].split("/")[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The bookmarked page (for the list's label); the reader's current page is left as it is.
        public final int getCurrentPage() {
            // The 0.05 nudges results that floating point lands just below a whole page. For
            // example position 3333 with pageCount 9 gives 2.9997, plus 0.05 is 3.0497, so page 3.
            return (int) ((position * pageCount / 10000.0) + 0.05);
        }

        /**
         * Maps the stored fraction onto the chapter's page count under the current layout and also
         * writes the result into the reader's currentPage. For example position 2500 with 40 pages
         * gives 10.0 + 0.05, so page 10.
         */
        public final int getPageFor(int totalPages) {
            currentPage = (int) ((position * totalPages / 10000.0) + 0.05);
            return currentPage;
        }

        @Override
        public final String toString() {
            // The same text is used for persistence in saveBookmarks and for duplicate detection
            // when a bookmark is added, so two entries with equal chapter, position and count
            // count as one.
            return this.chapter + ":" + this.position + "/" + this.pageCount;
        }

    }

    /**
     * Folder the archive is unpacked into; every chapter path is built as bookDirPath + "/" +
     * rootPath + itemRef.
     */
    protected String bookDirPath;
    protected String bookId;
    protected String publisherName;
    protected String categoryName;
    /**
     * Each of these four date fields holds the sum of the numeric parts of its date extra (see
     * sumDateParts), or 0 when the extra is "0", "null" or empty. All four are passed to
     * loadDecodedText.
     */
    protected int buyDate;
    protected int localBuyDate;
    protected int downloadDate;
    protected int lastOpenDate;
    /**
     * Created at the end of onCreate and used by onActivityResult for the two share and login
     * request codes.
     */
    protected UiLifecycleHelper fbHelper;

    /**
     * Length in milliseconds of the page-turn slide in turnPage.
     */
    protected int animationDuration = 100;
    /**
     * Index into opfPackage.spineItems of the chapter on screen. It is restored from the database,
     * changed by page turns, the table of contents and bookmark jumps, and saved with the
     * position.
     */
    protected int currentChapter = 0;
    /**
     * Chapter that was last saved; onPageChanged compares it with currentChapter to decide whether
     * a save is needed.
     */
    protected int previousChapter = 0;
    /**
     * What onChapterChanged does after a chapter loads: 0 nothing, 1 jump to the "lastColumn"
     * anchor, 2 jump to the anchor field. turnPage stores its direction here and
     * changeChapterFromUrl stores 0 or 2.
     */
    protected int scrollDirection = 0;
    /**
     * Fragment after '#' from the last table-of-contents link, used when scrollDirection is 2.
     */
    protected String anchor = null;
    /**
     * Last captured page snapshot. It is held weakly, so the garbage collector may clear it, and
     * refreshPage then captures a new one.
     */
    protected WeakReference<Bitmap> pageBitmap = null;
    /**
     * Reset at the start of onPause and set after the position has been sent to the server.
     */
    private boolean isSetCurrentPage = false;
    /**
     * True while the page-turn slide runs, from the start of the incoming animation to its end.
     * startScrollPage ignores swipes and changeTextSize skips its refresh while this is set.
     */
    public boolean isMoving = false;

    /**
     * Page count of the active chapter; -1 means not known yet, until the web view reports it
     * through setTotalPages.
     */
    protected int totalPages = -1;

    /**
     * Zero-based page inside the current chapter; the page label adds 1.
     */
    protected int currentPage = 0;
    /**
     * Page that was last saved, so onPageChanged writes to the database only when the page or the
     * chapter really changed.
     */
    private int previousPage = currentPage;
    /**
     * Saved position, in ten-thousandths of the chapter, that the web view should apply once a
     * chapter has loaded; -1 means none. Read through getPendingPage and cleared by
     * clearPendingPage.
     */
    private int pendingPage = -1;
    protected String bookName = "";

    /**
     * 1 for right-hand mode and -1 for left-hand mode. It is stored in the users table as
     * useRightHand 1 or -1.
     */
    public int handMode = 1;
    /**
     * Column of mybooks that holds the last-open time. openBook switches it to
     * "last_open_date_alter" when the book's alter flag is 1, and the save and sync paths write to
     * whichever column is chosen.
     */
    private String lastOpenDateColumn = "last_open_date";
    /**
     * Posted by scheduleControlsHide; it hides the controls only if they are still visible when it
     * runs.
     */
    private Runnable hideControlsTask;
    private Handler handler;
    /**
     * Set in onResume. Once set, every result intent built on exit also carries the
     * "checkIsMyBooksValidAsync" message.
     */
    protected boolean hasResumed = false;
    protected boolean isClosing = false;
    /**
     * Book id chosen from the share dialog, used to build the detail link when a login result
     * returns to onActivityResult.
     */
    protected int shareTarget = -1;
    /**
     * The three scale factors are set in bindViews and multiply all hard-coded pixel and text
     * sizes in the views and dialogs built by code.
     */
    public float densityScale = 1.0F;
    public float layoutScale = 1.0F;
    public float fontScale = 1.0F;

    /**
     * Value of is_sync_reading_page_enabled read in onPause. onRestart and onResume use it to
     * choose between a server sync and a local reading-history row, so the value from the last
     * pause decides.
     */
    private int syncReadingEnabled;
    private boolean isOpenBookCalled;
    /**
     * Endpoint for both the userOpenBook and the userSetCurrentReadingPage requests; the host
     * comes from AppConfig.
     */
    private static String apiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

    /**
     * Creates the handler and hide task in the constructor so they exist before any view callback
     * can post to them.
     */
    public EpubReaderActivity() {
        this.hideControlsTask = new Runnable() {
            @Override
            public final void run() {
                if (controlBar.getVisibility() == View.VISIBLE) {
                    hideControls();
                }

            }
        };
        this.handler = new Handler();
    }

    /**
     * Moves to a stored position given as chapter index and ten-thousandths of that chapter.
     * Inside the current chapter it only scrolls; for another chapter it reloads the active web
     * view and leaves the position in pendingPage for the load to apply.
     */
    private void jumpToBookmark(int chapter, int position) {
        new StringBuilder("jump to bookmark chapter: ").append(chapter).append(", page: ").append(position);
        GlobalVariables.logDebug();
        if (chapter == currentChapter) {
            // Converts the fraction to a page with the present page count, for example position
            // 5000 with 20 pages gives 10.0 + 0.05, so page 10.
            int __curPage = (int) ((totalPages * position / 10000.0) + 0.05);

            if (__curPage != currentPage) {
                // only jump if page is different
                if (__curPage > currentPage) {
                    activeWebView.setMovingDirection(1);
                } else {
                    activeWebView.setMovingDirection(-1);
                }
                GlobalVariables.logDebug();
                activeWebView.goToPage(__curPage);
            }
        } else {
            // choose displayed web view to go to the next chapter.

            activeWebView.clearView();
            // The page labels show "?" until the new chapter reports its page count.
            currentPageView.setText("?");
            totalPageView.setText("?");

            // pendingPage keeps the raw ten-thousandths value here, because the new chapter's page
            // count is not known until it has been laid out.
            pendingPage = position;
            currentChapter = chapter;
            // updateTitleBar reads currentChapter, so it must run after the chapter index is
            // changed.
            updateTitleBar();
            // rootPath is the package file's folder inside the book, because spine item refs are
            // relative to it.
            String spineChapterPath = bookDirPath + "/" + rootPath
                    + opfPackage.spineItems.get(currentChapter).itemRef;
            // Refs can hold URL-escaped spaces while the unpacked files use real spaces, so "%20"
            // is turned back into ' '.
            if (spineChapterPath.contains("%20")) {
                spineChapterPath = spineChapterPath.replaceAll("%20", " ");
            }
            new StringBuilder("filename ").append(opfPackage.spineItems.get(currentChapter).itemRef);
            GlobalVariables.logDebug();
            new StringBuilder("indexOf('.') = ").append(opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('.'));
            GlobalVariables.logDebug();
            // Takes the file name between the last '/' and the last '.', for example
            // "text/ch01.xhtml" gives "ch01". The ref must have a '.' after its last '/', or
            // substring throws.
            String saveFilenameString = opfPackage.spineItems.get(currentChapter).itemRef
                    .substring(
                            opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('/') + 1,
                            opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('.'));
            // The chapter text comes from EpubJni, which gets the chapter path, this base name and
            // the book and date values filled in by openBook.
            String decodedText = epubJni.loadDecodedText(spineChapterPath, saveFilenameString,
                    bookName, categoryName, publisherName, buyDate, localBuyDate, downloadDate,
                    lastOpenDate);
            // openBook on the web view receives the raw path as well as the decoded text, plus the
            // progress bar to show while loading and the spine index.
            activeWebView.openBook(this, spineChapterPath, decodedText, progressBar, currentChapter);
        }
    }

    /**
     * Unpacks every file entry of the zip into location, creating parent folders as needed. Files
     * that already exist are left untouched, so opening a book again reuses the earlier
     * extraction. I/O errors stop the loop and are only printed.
     */
    private static void unzip(String zipFile, String location) {
        int size;
        final int BUFFER_SIZE = 2048;

        ZipInputStream zin = null;
        try {
            FileInputStream fin = new FileInputStream(zipFile);
            zin = new ZipInputStream(new BufferedInputStream(fin));
            // The canonical base folder with a trailing separator is the prefix every output path
            // must start with; the separator stops a sibling such as "book2" from matching "book".
            String basePath = new File(location).getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                new StringBuilder("Extracting: ").append(ze);
                GlobalVariables.logDetail();

                byte[] buffer = new byte[BUFFER_SIZE];

                String path = ze.getName();
                String[] strparts = path.split("/");
                // entries whose last path part is empty are skipped
                if (!"".equals(strparts[strparts.length - 1])) {
                    new StringBuilder("try to extract file").append(path).append("::")
                            .append(strparts[strparts.length - 1]);
                    GlobalVariables.logDebug();
                    // Joins location and the entry name with exactly one '/' between them.
                    path = (location.charAt(location.length() - 1) != '/') ? (location + "/" + path)
                            : (location + path);

                    // An entry whose resolved path falls outside the extraction folder, for
                    // example through ".." parts, is logged and skipped.
                    if (!new File(path).getCanonicalPath().startsWith(basePrefix)) {
                        new StringBuilder("skip entry outside extraction folder: ").append(ze.getName());
                        GlobalVariables.logWarning();
                        continue;
                    }

                    // Creates every missing parent folder of the output file before it is opened
                    // for writing.
                    if (path.lastIndexOf('/') != -1) {
                        File unzipFile = new File(path.substring(0, path.lastIndexOf('/')));
                        new StringBuilder("make dir: ").append(path.substring(0, path.lastIndexOf('/')));
                        GlobalVariables.logDebug();
                        unzipFile.mkdirs();
                    }
                    File unzipFile = new File(path);
                    // Writes only when nothing exists at the path, so an existing file is never
                    // overwritten.
                    if (!unzipFile.isDirectory() && !unzipFile.exists()) {
                        new StringBuilder().append(path).append(" creating.");
                        GlobalVariables.logVerbose();
                        new StringBuilder("before extract file").append(path);
                        GlobalVariables.logDebug();
                        FileOutputStream fout = new FileOutputStream(path);
                        BufferedOutputStream bufferOutput = new BufferedOutputStream(fout,
                                BUFFER_SIZE);
                        try {
                            // read on the zip stream returns -1 at the end of the current entry,
                            // so this loop copies just one entry's bytes.
                            while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
                                bufferOutput.write(buffer, 0, size);
                            }

                            bufferOutput.flush();
                        } finally {
                            // Closing in finally releases the output file even when a read or
                            // write fails partway.
                            bufferOutput.close();
                        }
                        if (new File(path).exists()) {
                            new StringBuilder().append(path).append(" created.");
                            GlobalVariables.logVerbose();
                        } else {
                            new StringBuilder().append(path).append(" creation failed.");
                            GlobalVariables.logError();
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds up the numbers of the date part (before the first space) of a "yyyy-MM-dd HH:mm:ss"
     * style string, for example "10-20-30 x" gives 60. Input without both a space and a '-', or
     * with a part that is not a number, gives 0.
     */
    private static int sumDateParts(String dateString) {
        int sum = 0;
        if (dateString.contains(" ") && dateString.contains("-")) {
            String[] parts = dateString.split(" ")[0].split("-");
            try {
                for (int i = 0; i < parts.length; i++) {
                    sum += Integer.parseInt(parts[i]);
                }
            } catch (NumberFormatException e) {
                // One part that fails to parse discards the whole sum rather than keeping a
                // partial total.
                sum = 0;
            }
        }
        return sum;
    }

    /**
     * Top-level entries of the NCX table of contents, parsed in openBook; chapterTitle and
     * flattenToc walk them.
     */
    private ArrayList<NavPoint> tocRoots;
    protected Typeface readerTypeface;
    protected Typeface uiTypeface;
    /**
     * Parsed package file; its spineItems list defines the reading order and the range of
     * currentChapter.
     */
    protected SpineToc opfPackage;
    /**
     * Every table-of-contents entry in display order, with children after their parent; the list
     * positions in the table-of-contents dialog index into it.
     */
    protected ArrayList<NavPoint> flatToc;

    protected LinearLayout controlBar;
    protected LinearLayout controlBarContainer;

    /**
     * Web view that receives every page, chapter and font command. bindViews points it at
     * currentWebView.
     */
    protected MebEpubWebView activeWebView;

    protected Button backButton;
    protected Dialog fontDialog;

    protected Dialog tocDialog;

    protected Button fontButton;

    /**
     * The array index is the orientation mode that applyOrientation and the orientation list use:
     * 0 auto, 1 portrait, 2 landscape. The array below gives the language-mode 0 texts in the same
     * order.
     */
    private static String[] orientationNames = {
            "Auto", "Portrait", "Landscape"
    };
    private static String[] orientationNamesThai = new String[]{
            "\u0e2d\u0e31\u0e15\u0e42\u0e19\u0e21\u0e31\u0e15\u0e34",
            "\u0e41\u0e19\u0e27\u0e15\u0e31\u0e49\u0e07", "\u0e41\u0e19\u0e27\u0e19\u0e2d\u0e19"
    };
    /**
     * Static, so the value outlives this activity instance; loadUserReaderSettings overwrites it
     * from the users table on every open.
     */
    private static int orientationMode = 0;
    private View spacerView;

    /**
     * Only stores the mode; the screen changes only on the next applyOrientation call.
     */
    public static void setOrientationMode(int aMode) {
        orientationMode = aMode;
    }

    /**
     * Neighbouring views are updated only when their getChapterIndex() lies within the spine index
     * range. The page is not refreshed during a page-turn animation; the animation's end handling
     * does that instead.
     */
    private void changeTextSize(int size) {
        new StringBuilder("changeTextSize from page ").append(currentPage);
        GlobalVariables.logInfo();
        this.currentWebView.applyFontSize(size);
        if (this.nextWebView.getChapterIndex() >= 0 && this.nextWebView.getChapterIndex() <= opfPackage.spineItems
                .size() - 1) {
            this.nextWebView.applyFontSize(size);
        }
        if (this.previousWebView.getChapterIndex() >= 0
                && this.previousWebView.getChapterIndex() <= opfPackage.spineItems.size() - 1) {
            this.previousWebView.applyFontSize(size);
        }
        if (!isMoving) {
            refreshPage();
        }
        new StringBuilder("changeTextSize to page ").append(currentPage);
        GlobalVariables.logWarning();
    }

    public static int getOrientationMode() {
        return orientationMode;
    }

    /**
     * Opens the book given by the intent. The steps run in this order because each needs the one
     * before: date values and keys, the JNI helper, unpacking, container and package parsing, the
     * root path, the table of contents, the saved position, the chapter text, the dialogs and
     * settings, and finally the web view load. A broken archive or a missing database helper
     * finishes the activity early.
     */
    private void openBook() {
        isOpenBookCalled = false;
        titleBarLabel.setText(bookName);
        bookTitleView.setText(bookName);
        String authorNameString = getIntent().getStringExtra("authorName");
        String authorNameDisplayStr = "";
        // The extra can hold the literal text "null", which is shown as no author.
        if (authorNameString != null) {
            if (!"null".equals(authorNameString)) {
                authorNameDisplayStr = authorNameString;
            }
        }
        bookAuthorView.setText(authorNameDisplayStr);
        bookAuthorView.setVisibility(View.INVISIBLE);
        bookTitleView.setVisibility(View.INVISIBLE);
        titleBar.setVisibility(View.INVISIBLE);

        // Each date extra becomes a digit sum through sumDateParts; the values "0", "null" and ""
        // all give 0.
        String bd = getIntent().getStringExtra("buyDate");
        if (!"0".equals(bd) && !"null".equals(bd) && !"".equals(bd)) {
            buyDate = sumDateParts(bd);
        } else {
            buyDate = 0;
        }

        String lbd = getIntent().getStringExtra("localBuyDate");
        if (!"0".equals(lbd) && !"null".equals(lbd) && !"".equals(lbd)) {
            localBuyDate = sumDateParts(lbd);
        } else {
            localBuyDate = 0;
        }

        String dd = getIntent().getStringExtra("downloadDate");
        if (!"0".equals(dd) && !"null".equals(dd) && !"".equals(dd)) {
            downloadDate = sumDateParts(dd);
        } else {
            downloadDate = 0;
        }

        String lod = getIntent().getStringExtra("lastOpenDate");
        if (!"0".equals(lod) && !"null".equals(lod) && !"".equals(lod)) {
            lastOpenDate = sumDateParts(lod);
        } else {
            lastOpenDate = 0;
        }
        // getExtras is used without a null check, so the activity must be started with extras.
        source = getIntent().getExtras().getString("source");
        new StringBuilder("mpub source: ").append(source);
        GlobalVariables.logDebug();

        String preOptKey = getIntent().getExtras().getString("preOptKey");
        String optKey = getIntent().getExtras().getString("optKey");
        new StringBuilder("******* preOptKey= ").append(preOptKey).append(" optKey= ").append(optKey);
        GlobalVariables.logDebug();

        // The id given to EpubJni is the numeric book id minus the "bookIdOffset" extra, for
        // example "1050" with offset 1000 gives "50".
        int bookId_i = Integer.parseInt(bookId) - getIntent().getExtras().getInt("bookIdOffset");
        epubJni = new EpubJni(preOptKey, optKey, "" + bookId_i, getIntent().getStringExtra("categoryIdStr"),
                getIntent().getStringExtra("publisherIdStr"));

        // The unpack folder is the archive path without its extension, for example
        // "books/123.epub" gives "books/123"; a path without '.' makes substring throw.
        bookDirPath = source.substring(0, source.lastIndexOf('.'));

        int isAlterFlag = 0;
        int bookId_Int = Integer.parseInt(bookId);
        // The alter flag comes from the in-memory book map when it holds this book, otherwise from
        // the is_use_alter column of the user's mybooks row; it stays 0 if no row exists.
        if (GlobalVariables.bookMap == null || !GlobalVariables.bookMap.containsKey(bookId_Int)) {
            SQLiteDatabase db = null;
            try {
                db = GlobalVariables.dbHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;", new String[]{
                        GlobalVariables.userProfile.getUserName(), bookId
                });
                if (cursor.moveToFirst()) {
                    isAlterFlag = cursor.getInt(cursor.getColumnIndex("is_use_alter"));
                }
                cursor.close();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        } else {
            isAlterFlag = GlobalVariables.bookMap.get(bookId_Int).getMode();
        }

        // Flag 1 makes every later last-open read and write use the alternate column.
        if (isAlterFlag == 1) {
            lastOpenDateColumn = "last_open_date_alter";
        }

        // Unpacking must finish before container.xml is parsed, since the parser reads the
        // extracted file.
        unzip(source, bookDirPath);

        containerInfo = new ContainerParser(bookDirPath + "/META-INF/container.xml");

        File opfFile = new File(bookDirPath + "/" + containerInfo.rootFilePath);
        // A missing container entry or package file shows the alert with code 3 and closes the
        // reader instead of parsing.
        if (!containerInfo.found || !opfFile.exists()) {
            showAlertMessage(
                    "\u0e44\u0e1f\u0e25\u0e4c\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e40\u0e2a\u0e35\u0e22 \u0e43\u0e2b\u0e49\u0e40\u0e2d\u0e32\u0e19\u0e34\u0e49\u0e27\u0e41\u0e15\u0e30\u0e17\u0e35\u0e48\u0e1b\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e21\u0e35\u0e1b\u0e31\u0e0d\u0e2b\u0e32\u0e04\u0e49\u0e32\u0e07\u0e44\u0e27\u0e49 \u0e08\u0e30\u0e21\u0e35\u0e40\u0e21\u0e19\u0e39\u0e02\u0e36\u0e49\u0e19\u0e21\u0e32 \u0e43\u0e2b\u0e49\u0e40\u0e25\u0e37\u0e2d\u0e01 re-download \u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e44\u0e1f\u0e25\u0e4c\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2b\u0e21\u0e48\n\n\u0e2b\u0e32\u0e01 re-download \u0e44\u0e21\u0e48\u0e2b\u0e32\u0e22 \u0e43\u0e2b\u0e49\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e40\u0e23\u0e32\u0e1c\u0e48\u0e32\u0e19\u0e17\u0e32\u0e07\u0e2b\u0e19\u0e49\u0e32 Contact Us",
                    3);
            finish();
            return;
        }
        new StringBuilder("******** 0").append(opfFile.exists());
        GlobalVariables.logDebug();
        // The package path from container.xml is relative to the book folder.
        opfPackage = new SpineToc(bookDirPath + "/" + containerInfo.rootFilePath);

        new StringBuilder("******** 1 ").append(containerInfo.rootFilePath);
        GlobalVariables.logDebug();
        // rootPath is the package file's folder with a trailing '/', for example
        // "OEBPS/content.opf" gives "OEBPS/", or "" when the file sits at the top.
        if (containerInfo.rootFilePath.contains("/")) {
            rootPath = containerInfo.rootFilePath
                    .substring(0, containerInfo.rootFilePath.lastIndexOf('/')) + "/";
        } else {
            rootPath = "";
        }

        new StringBuilder("******** 2 rootPath '").append(rootPath).append("'");
        GlobalVariables.logDebug();
        new StringBuilder("******** 2 spineTOC.ncxItem '").append(opfPackage.tocItem).append("'");
        GlobalVariables.logDebug();
        // The NCX file named by the package is parsed into tocRoots, which chapterTitle,
        // flattenToc and the table-of-contents dialog use.
        tocRoots = NavPoint.parseNcx(bookDirPath + "/" + rootPath + opfPackage.tocItem.itemRef);
        GlobalVariables.logDebug();
        // Without a database helper no position or settings can be read, so the reader returns
        // RESULT_OK to its caller and closes.
        if (GlobalVariables.dbHelper == null) {
            GlobalVariables.logDebug();
            Intent returnIntent = new Intent();
            if (hasResumed) {
                returnIntent.putExtra("message", "checkIsMyBooksValidAsync");
            }
            setResult(RESULT_OK, returnIntent);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            finish();
            return;
        } else {
            SQLiteDatabase db = null;
            try {
                db = GlobalVariables.dbHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;", new String[]{
                        GlobalVariables.userProfile.getUserName(), bookId
                });
                // Restores the saved chapter and position (in ten-thousandths) from the user's
                // mybooks row; if several rows match, the last one wins.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    previousChapter = currentChapter;
                    pendingPage = cursor.getInt(cursor.getColumnIndex("current_page"));
                    currentChapter = cursor.getInt(cursor.getColumnIndex("current_chapter"));
                    // A negative chapter or position, or a chapter above the spine size, falls
                    // back to the start of the book with no pending position.
                    if (currentChapter < 0 || pendingPage < 0
                            || currentChapter > opfPackage.spineItems.size()) {
                        currentChapter = 0;
                        pendingPage = -1;
                    }

                    new StringBuilder("previousSessionPage=").append(pendingPage).append(", currentRefIndex=")
                            .append(currentChapter);
                    GlobalVariables.logDebug();
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (SQLiteException e) {
                // On a database error reading starts at chapter 0 with pendingPage 0.
                pendingPage = 0;
                currentChapter = 0;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        new StringBuilder("previousPage = ").append(previousPage).append(", currentRefIndex = ").append(currentChapter);
        GlobalVariables.logDebug();
        String spineChapterPath = "";
        // A restored chapter index equal to the spine size is still out of range; the catch resets
        // currentChapter to 0 and rebuilds the path.
        try {
            spineChapterPath = bookDirPath + "/" + rootPath
                    + opfPackage.spineItems.get(currentChapter).itemRef;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            spineChapterPath = bookDirPath + "/" + rootPath
                    + opfPackage.spineItems.get(currentChapter = 0).itemRef;
        }
        if (spineChapterPath.contains("%20")) {
            spineChapterPath = spineChapterPath.replaceAll("%20", " ");
        }

        new StringBuilder("filename ").append(opfPackage.spineItems.get(currentChapter).itemRef);
        GlobalVariables.logDebug();
        new StringBuilder("indexOf('.') = ").append(opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('.'));
        GlobalVariables.logDebug();
        String saveFilenameString = opfPackage.spineItems.get(currentChapter).itemRef
                .substring(
                        opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('/') + 1,
                        opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('.'));
        String decodedText = epubJni.loadDecodedText(spineChapterPath, saveFilenameString,
                bookName, categoryName, publisherName, buyDate, localBuyDate, downloadDate,
                lastOpenDate);
        // load bookmark from db.
        setupBookmarkDialog();
        // The font-family dialog is a plain Dialog with a black title bar and a list; sizes are
        // scaled by layoutScale and fontScale from bindViews.
        this.fontDialog = new Dialog(this);
        fontDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(0xFF000000);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(param);
        layout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout titleBar = new RelativeLayout(this);
        titleBar.setBackgroundColor(0xFF000000);
        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (60.0f * layoutScale));
        titleBar.setLayoutParams(param2);
        RelativeLayout.LayoutParams titleLabelParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLabelParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView titleLabel = new TextView(this);
        titleLabel.setTextSize(40.0f * fontScale);
        titleLabel.setTypeface(readerTypeface);
        titleLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_color));
        titleLabel.setLayoutParams(titleLabelParam);

        if ("ONE".equals(AppConfig.appCode)) {
            titleLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        }

        titleBar.addView(titleLabel);
        ListView list = new ListView(this);
        LinearLayout.LayoutParams listParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        list.setLayoutParams(listParam);
        layout.addView(titleBar);
        layout.addView(list);
        titleLabel.setText("Select Font Family");
        titleLabel.setTypeface(readerTypeface);
        list.setDrawingCacheEnabled(true);
        list.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        // The list shows ThaiHtmlFormatter.fontFamilies, and a row's position is the font index
        // passed to the web views.
        FontFamilyAdapter fontAdapter = new FontFamilyAdapter(this, ThaiHtmlFormatter.fontFamilies,
                ThaiHtmlFormatter.fontFiles);
        list.setAdapter(fontAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Applies the chosen font to all three views. The current view returns to
                // currentPage, the next view to its first page and the previous view to totalPages
                // - 1, which is the current chapter's count.
                int index = pos;

                currentWebView.setFontFamilyIndex(index);
                currentWebView.goToPage(currentPage);

                nextWebView.setFontFamilyIndex(index);
                nextWebView.goToPage(0);

                previousWebView.setFontFamilyIndex(index);
                previousWebView.goToPage(totalPages - 1);

                // The button label shows the chosen family name, matching what
                // loadUserReaderSettings shows on the next open.
                fontButton.setText(ThaiHtmlFormatter.fontFamilies[index]);

                // update in DB
                if (GlobalVariables.userProfile == null) {
                    GlobalVariables.loadUserProfile(EpubReaderActivity.this);
                }
                try {
                    // The family name, not its index, is stored in users.fontFamily; a database
                    // error only prints and the dialog still closes.
                    GlobalVariables.dbHelper.getWritableDatabase().execSQL(
                            "UPDATE users SET fontFamily = ? WHERE user_name = ?;",
                            new Object[]{ThaiHtmlFormatter.fontFamilies[index],
                                    GlobalVariables.userProfile.getUserName()});
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                fontDialog.dismiss();
            }
        });
        fontDialog.setContentView(layout);

        // orientation mode dialog
        this.orientationDialog = new Dialog(this);
        orientationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout orientationLayout = new LinearLayout(this);
        orientationLayout.setBackgroundColor(0xFF000000);
        LinearLayout.LayoutParams orientationParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        orientationLayout.setLayoutParams(orientationParam);
        orientationLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout orientationTitleBar = new RelativeLayout(this);
        orientationTitleBar.setBackgroundColor(0xFF000000);
        RelativeLayout.LayoutParams orientationTitleBarParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (60.0f * layoutScale));
        orientationTitleBar.setLayoutParams(orientationTitleBarParam);
        RelativeLayout.LayoutParams orientationTitleLabelParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        orientationTitleLabelParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView orientationTitleLabel = new TextView(this);
        orientationTitleLabel.setTextSize(40.0f * fontScale);
        orientationTitleLabel.setTypeface(readerTypeface);
        orientationTitleLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_color));
        orientationTitleLabel.setLayoutParams(orientationTitleLabelParam);

        if ("ONE".equals(AppConfig.appCode)) {
            orientationTitleLabel.setTextColor(getResources().getColor(
                    R.color.app_theme_shelf_text_color));
        }

        orientationTitleBar.addView(orientationTitleLabel);

        ListView orientationList = new ListView(this);

        // The title text comes from the string resource looked up through ActivityCompat21.a.b.
        orientationTitleLabel.setText(ActivityCompat21.a.b(R.string.select_orientation_text));

        LinearLayout.LayoutParams orientationListParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        orientationList.setLayoutParams(orientationListParam);
        orientationLayout.addView(orientationTitleBar);
        orientationLayout.addView(orientationList);
        orientationTitleLabel.setTypeface(readerTypeface);
        orientationList.setDrawingCacheEnabled(true);
        orientationList.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        OrientationAdapter orientationAdapter;
        // Language mode 0 picks the second name array; the order, and therefore the mode numbers,
        // is the same in both arrays.
        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            orientationAdapter = new OrientationAdapter(this, orientationNamesThai);
        } else {
            orientationAdapter = new OrientationAdapter(this, orientationNames);
        }
        orientationList.setAdapter(orientationAdapter);

        orientationDialog.setTitle("Select Orientation");
        orientationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The list position is the orientation mode: it is stored in the static field,
                // applied at once and written to users.orientation.
                orientationMode = pos;
                applyOrientation(orientationMode);

                // update in DB
                if (GlobalVariables.userProfile == null) {
                    GlobalVariables.loadUserProfile(EpubReaderActivity.this);
                }
                try {
                    GlobalVariables.dbHelper.getWritableDatabase().execSQL(
                            "UPDATE users SET orientation = ? WHERE user_name = ?;",
                            new Object[]{pos, GlobalVariables.userProfile.getUserName()});
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                orientationDialog.dismiss();
            }
        });
        orientationDialog.setContentView(orientationLayout);

        // The table-of-contents dialog is built the same way as the font dialog, over the
        // flattened NCX entries.
        this.tocDialog = new Dialog(this);
        tocDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout tocLayout = new LinearLayout(this);
        tocLayout.setBackgroundColor(0xFF000000);
        LinearLayout.LayoutParams tocParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tocLayout.setLayoutParams(tocParam);
        tocLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout tocTitleBar = new RelativeLayout(this);
        tocTitleBar.setBackgroundColor(0xFF000000);
        RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (60.0f * layoutScale));
        tocTitleBar.setLayoutParams(param3);
        RelativeLayout.LayoutParams tocTitleLabelParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tocTitleLabelParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView tocTitleLabel = new TextView(this);
        tocTitleLabel.setTextSize(40.0f * fontScale);
        tocTitleLabel.setTypeface(readerTypeface);
        tocTitleLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_color));
        tocTitleLabel.setLayoutParams(tocTitleLabelParam);

        if ("ONE".equals(AppConfig.appCode)) {
            tocTitleLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        }

        tocTitleBar.addView(tocTitleLabel);
        ListView tocList = new ListView(this);
        LinearLayout.LayoutParams tocListParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tocList.setLayoutParams(tocListParam);
        tocLayout.addView(tocTitleBar);
        tocLayout.addView(tocList);
        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            tocTitleLabel.setText("\u0e2a\u0e32\u0e23\u0e1a\u0e31\u0e0d");
        } else {
            tocTitleLabel.setText("Table of content");
        }
        tocTitleLabel.setTypeface(readerTypeface);
        tocList.setDrawingCacheEnabled(true);
        tocList.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        // flatToc must be filled before the adapter and the click handler use it; a row position
        // indexes straight into it.
        flatToc = flattenToc();
        TocAdapter tocAdapter = new TocAdapter(this, flatToc);
        tocList.setAdapter(tocAdapter);
        tocList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Opening an entry goes through changeChapterFromUrl, which finds the spine item
                // by the entry's content path.
                changeChapterFromUrl(flatToc.get(pos).contentSrc);
                tocDialog.dismiss();
            }
        });
        tocDialog.setContentView(tocLayout);
        // remember theme, font setting from db
        loadUserReaderSettings();
        // The progress bar and "?" labels stay until the web view reports the page count for the
        // loaded chapter.
        progressBar.setVisibility(View.VISIBLE);
        currentPageView.setText("?");
        totalPageView.setText("?");
        // Loads the restored chapter; pendingPage tells the web view which position to show once
        // layout is done.
        activeWebView.openBook(this, spineChapterPath, decodedText, progressBar, currentChapter);
    }

    /**
     * Asks the server for the last reading position of this book. The reply arrives in
     * getASKAsyncTaskFinishedResponseString under the "userOpenBook" task type, which compares it
     * with the local last-open time and jumps if the server is newer.
     */
    private void syncCurrentPageFromServer() {

        if (GlobalVariables.userProfile == null) {
            GlobalVariables.loadUserProfile(this);
        }
        GlobalVariables.logInfo();

        // With no connection the loading dialog is closed and an alert shown; the vendor code
        // "NIP" gets a two-language message.
        if (!checkInternetConnection()) {
            dismissLoadingDialog();
            if ("NIP".equals(AppConfig.vendorCode)) {
                showAlertMessage("Internet connection appears to be offline \n"
                        + "\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e15\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
            } else {
                showAlertMessage("No internet connection. Cannot sync current page from server");
            }
        }

        // The request carries the profile's filePath as the token together with the book id and
        // the app code and store type from AppConfig.
        JSONObject jsonObjSend = new JSONObject();
        try {
            jsonObjSend.put("token", GlobalVariables.userProfile.filePath);
            jsonObjSend.put("book_id", bookId);
            jsonObjSend.put("app_id", AppConfig.appCode);
            jsonObjSend.put("app_type_id", AppConfig.storeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new StringBuilder("json send :: ").append(jsonObjSend.toString());
        GlobalVariables.logDebug();
        new HttpRequestTask("userOpenBook", "MyBook", "userOpenBook", jsonObjSend, this, false).execute(apiUrl);
    }

    /**
     * Applies the user's stored font size, font family, hand mode, theme and orientation to the
     * three web views and to the controls. Defaults (size 2, first family, right hand, first
     * theme) apply when there is no row, and a database error resets size, family, hand mode and
     * orientation.
     */
    private void loadUserReaderSettings() {
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.loadUserProfile(this);
        }
        GlobalVariables.logDebug();
        SQLiteDatabase db = null;
        int textSize = 2;
        int handMode = 1;
        String fontName = ThaiHtmlFormatter.fontFamilies[0];
        String themeName = ThaiHtmlFormatter.themeNames[0];
        GlobalVariables.logDebug();
        try {
            db = GlobalVariables.dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[]{
                    GlobalVariables.userProfile.getUserName()
            });
            cursor.moveToFirst();
            // With more than one matching row the last row's values win.
            while (!cursor.isAfterLast()) {
                textSize = cursor.getInt(cursor.getColumnIndex("fontSize"));
                fontName = cursor.getString(cursor.getColumnIndex("fontFamily"));
                // Any useRightHand value other than 1 means left hand (-1).
                handMode = (cursor.getInt(cursor.getColumnIndex("useRightHand")) == 1) ? 1 : -1;
                themeName = cursor.getString(cursor.getColumnIndex("colorMode"));
                orientationMode = cursor.getInt(cursor.getColumnIndex("orientation"));
                new StringBuilder("loadUserConfigFromDB ===== fontSize = ").append(textSize);
                GlobalVariables.logInfo();
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLiteException e) {
            fontName = ThaiHtmlFormatter.fontFamilies[0];
            orientationMode = 0;
            textSize = 2;
            handMode = 1;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        GlobalVariables.logDebug();

        new StringBuilder("EpucReader TextSize = ").append(textSize);
        GlobalVariables.logInfo();

        // Sizes -1 to 5 map in order to the buttons buttonSSS, buttonSS, buttonS, buttonM,
        // buttonL, buttonXL and buttonXXL; an unknown size leaves the web views and the group as
        // they are.
        switch (textSize) {
            case -1:
                previousWebView.setFontSize(-1);
                currentWebView.setFontSize(-1);
                nextWebView.setFontSize(-1);

                fontSizeGroup.check(R.id.buttonSSS);
                break;
            case 0:
                previousWebView.setFontSize(0);
                currentWebView.setFontSize(0);
                nextWebView.setFontSize(0);

                fontSizeGroup.check(R.id.buttonSS);
                break;
            case 1:
                previousWebView.setFontSize(1);
                currentWebView.setFontSize(1);
                nextWebView.setFontSize(1);

                fontSizeGroup.check(R.id.buttonS);
                break;
            case 2:
                previousWebView.setFontSize(2);
                currentWebView.setFontSize(2);
                nextWebView.setFontSize(2);

                fontSizeGroup.check(R.id.buttonM);
                break;
            case 3:
                previousWebView.setFontSize(3);
                currentWebView.setFontSize(3);
                nextWebView.setFontSize(3);

                fontSizeGroup.check(R.id.buttonL);
                break;
            case 4:
                previousWebView.setFontSize(4);
                currentWebView.setFontSize(4);
                nextWebView.setFontSize(4);

                fontSizeGroup.check(R.id.buttonXL);
                break;
            case 5:
                previousWebView.setFontSize(5);
                currentWebView.setFontSize(5);
                nextWebView.setFontSize(5);
                fontSizeGroup.check(R.id.buttonXXL);
                break;
            default:
                break;
        }
        GlobalVariables.logDebug();
        // check font family among the first five entries
        int index = 0;
        int i = 0;
        // fontFamilies needs at least five entries; a stored name that is not found keeps index 0.
        while (i < 5) {
            if (ThaiHtmlFormatter.fontFamilies[i].equalsIgnoreCase(fontName)) {
                index = i;
                break;
            }
            i++;
        }
        // The family is given as an index to all three views so that neighbouring chapters lay out
        // with the same font.
        previousWebView.setFontFamilyIndex(index);
        currentWebView.setFontFamilyIndex(index);
        nextWebView.setFontFamilyIndex(index);
        fontButton.setText(ThaiHtmlFormatter.fontFamilies[index]);
        new StringBuilder("sethandmode ").append(handMode);
        GlobalVariables.logDebug();

        // The button icon, the label in the active language and the handMode field are all set
        // from the stored value together.
        if (handMode == 1) {
            handModeButton.setImageResource(R.drawable.iconhandrightnew);
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                handModeLabel.setText("\u0e16\u0e37\u0e2d\u0e21\u0e37\u0e2d\u0e02\u0e27\u0e32");
            } else {
                handModeLabel.setText("RightHand");
            }
            this.handMode = 1;
        } else {
            handModeButton.setImageResource(R.drawable.iconhandleftnew);
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                handModeLabel.setText("\u0e16\u0e37\u0e2d\u0e21\u0e37\u0e2d\u0e0b\u0e49\u0e32\u0e22");
            } else {
                handModeLabel.setText("LeftHand");
            }
            this.handMode = -1;
        }
        GlobalVariables.logDebug();
        index = 0;
        i = 0;
        // Only the first three theme names are searched; an unmatched name gives theme 0.
        while (i < 3) {
            if (ThaiHtmlFormatter.themeNames[i].equalsIgnoreCase(themeName)) {
                index = i;
                break;
            }
            i++;
        }
        new StringBuilder("setThemeMode ").append(index);
        GlobalVariables.logInfo();

        // Themes 0, 1 and 2 set the colour mode, the background of the three web views and the
        // chapter image, and the title and author text colour; the default case changes nothing.
        switch (index) {
            case 0:
                previousWebView.setColorMode(0);
                previousWebView.setBackgroundColor(Color.parseColor("#FFFFFF"));

                currentWebView.setColorMode(0);
                currentWebView.setBackgroundColor(Color.parseColor("#FFFFFF"));

                nextWebView.setColorMode(0);
                nextWebView.setBackgroundColor(Color.parseColor("#FFFFFF"));

                themeGroup.check(R.id.buttonNormal);
                nextChapterImage.setBackgroundColor(Color.parseColor("#FFFFFF"));
                bookAuthorView.setTextColor(Color.parseColor("#3C1400"));
                bookTitleView.setTextColor(Color.parseColor("#3C1400"));
                break;
            case 1:
                previousWebView.setColorMode(1);
                previousWebView.setBackgroundColor(Color.parseColor("#F5EFDC"));

                currentWebView.setColorMode(1);
                currentWebView.setBackgroundColor(Color.parseColor("#F5EFDC"));

                nextWebView.setColorMode(1);
                nextWebView.setBackgroundColor(Color.parseColor("#F5EFDC"));

                themeGroup.check(R.id.buttonSepia);
                nextChapterImage.setBackgroundColor(Color.parseColor("#F5EFDC"));
                bookAuthorView.setTextColor(Color.parseColor("#3C1400"));
                bookTitleView.setTextColor(Color.parseColor("#3C1400"));
                break;
            case 2:
                previousWebView.setColorMode(2);
                previousWebView.setBackgroundColor(Color.parseColor("#000000"));

                currentWebView.setColorMode(2);
                currentWebView.setBackgroundColor(Color.parseColor("#000000"));

                nextWebView.setColorMode(2);
                nextWebView.setBackgroundColor(Color.parseColor("#000000"));

                themeGroup.check(R.id.buttonNight);
                nextChapterImage.setBackgroundColor(Color.parseColor("#000000"));
                bookAuthorView.setTextColor(Color.parseColor("#FEFCF1"));
                bookTitleView.setTextColor(Color.parseColor("#FEFCF1"));
                break;
            default:
                break;
        }
        // Orientation is applied last, using the value just read into the static field.
        applyOrientation(orientationMode);
    }

    /**
     * Folder of the package file inside the book, with a trailing '/', or "" at the top; set in
     * openBook.
     */
    protected String rootPath;

    /**
     * Parsed META-INF/container.xml; found and rootFilePath decide whether the book can be opened.
     */
    private ContainerParser containerInfo;
    /**
     * The three web views from the layout. currentWebView is the one made active; the other two
     * receive the same font, size and theme changes, each only when it holds a valid spine index.
     */
    protected MebEpubWebView currentWebView;

    protected MebEpubWebView nextWebView;

    protected MebEpubWebView previousWebView;

    /**
     * Holds all three views so onDestroy and onPause can release and stop each of them.
     */
    protected ArrayList<MebEpubWebView> webViews;
    /**
     * currentPageImage shows the masked snapshot of the page during a slide; nextChapterImage is
     * the view the incoming slide animates.
     */
    protected ImageView currentPageImage;
    protected ImageView nextChapterImage;
    protected ProgressBar progressBar;

    protected ToggleButton normalThemeButton;

    protected ToggleButton sepiaThemeButton;

    protected ToggleButton nightThemeButton;

    protected ToggleButton fontSizeSmallestButton;

    private TextView themeLabel;
    protected ToggleButton fontSizeSmallButton;
    protected ToggleButton fontSizeMediumButton;
    protected ToggleButton fontSizeLargeButton;
    protected ToggleButton fontSizeXLargeButton;
    protected ToggleButton fontSizeXxLargeButton;
    protected ToggleButton fontSizeXxxLargeButton;

    /**
     * Both radio groups share toggleCheckListener, which keeps exactly one toggle checked.
     */
    protected RadioGroup fontSizeGroup;

    protected RadioGroup themeGroup;

    protected SeekBar pageSeekBar;

    protected TextView fontLabel;

    protected TextView textSizeLabel;

    protected TextView currentPageView;

    protected TextView totalPageView;

    // Inflates the layout, binds the views and computes the display scales.
    protected void bindViews() {
        // Tablets get their own layout, and the same check later shrinks layoutScale by 0.8.
        if (GlobalVariables.isTablet(this)) {
            setContentView(R.layout.askepubviewerlayouttablet);
        } else {
            setContentView(R.layout.askepubviewerlayout);
        }

        // Without a loadable user profile the reader returns RESULT_OK and closes before binding
        // anything.
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.logDebug();
            GlobalVariables.loadUserProfile(this);
            if (GlobalVariables.userProfile == null) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Intent returnIntent = new Intent();
                if (hasResumed) {
                    returnIntent.putExtra("message", "checkIsMyBooksValidAsync");
                }
                setResult(RESULT_OK, returnIntent);
                finish();
                return;
            }
        }
        // Keeps the screen on while reading; every exit path clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        float tabletScale = GlobalVariables.isTablet(this) ? 0.8f : 1.0f;
        densityScale = GlobalVariables.dpToPx(1.0f, this);
        float gridScale = FontUtil.getWidthScale(1.0f, this);
        // layoutScale multiplies the tablet factor, a width-based factor and the pixel size of 1
        // dp. For example a phone with 1 dp = 2 px and width factor 1 gives 2, so the 30-unit back
        // button is 60 px tall.
        layoutScale = tabletScale * (gridScale * densityScale);

        FontUtil.getSmallDensityScale(1, this);
        // fontScale builds on layoutScale with FontUtil's density factor, and all text sizes set
        // in code multiply by it.
        this.fontScale = FontUtil.getDensityScale(1, this) * layoutScale;

        readerTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(),
                FontUtil.regularFontPath);
        uiTypeface = Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);
        this.rootLayout = (RelativeLayout) findViewById(R.id.epubRootLayout);
        // captureCurrentPage reads the root layout's drawing cache, which this call turns on.
        rootLayout.setDrawingCacheEnabled(true);
        rootLayout.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        this.backButton = (Button) findViewById(R.id.epubbackButton);
        backButton.getLayoutParams().height = (int) (30 * layoutScale);
        backButton.setPadding((int) (3 * layoutScale), (int) (0 * layoutScale),
                (int) (3 * layoutScale), (int) (0 * layoutScale));
        if (GlobalVariables.isTablet(this)) {
            backButton.setTextSize(25.0f * fontScale);
        } else {
            backButton.setTextSize(30.0f * fontScale);
        }
        backButton.setTypeface(uiTypeface);
        backButton.setText(ActivityCompat21.a.b(R.string.back_text));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EpubReaderActivity.this.onBackPressed();
            }
        });

        this.bookmarkButton = (ImageView) findViewById(R.id.bookmarkButton);

        // create previous, current and next web view
        previousWebView = (MebEpubWebView) findViewById(R.id.epubWebView_0);
        currentWebView = (MebEpubWebView) findViewById(R.id.epubWebView_1);
        nextWebView = (MebEpubWebView) findViewById(R.id.epubWebView_2);
        webViews = new ArrayList<MebEpubWebView>();
        webViews.add(previousWebView);
        webViews.add(currentWebView);
        webViews.add(nextWebView);

        // All page and chapter commands go to activeWebView, so this line decides which of the
        // three views the reader drives.
        activeWebView = currentWebView;

        this.normalThemeButton = (ToggleButton) findViewById(R.id.buttonNormal);
        this.sepiaThemeButton = (ToggleButton) findViewById(R.id.buttonSepia);
        this.nightThemeButton = (ToggleButton) findViewById(R.id.buttonNight);
        // The fields are bound to the ids in order from buttonSSS to buttonXXL; onToggleTextSize
        // and loadUserReaderSettings match on the ids, not on these field names.
        this.fontSizeSmallestButton = (ToggleButton) findViewById(R.id.buttonSSS);
        this.fontSizeSmallButton = (ToggleButton) findViewById(R.id.buttonSS);
        this.fontSizeMediumButton = (ToggleButton) findViewById(R.id.buttonS);
        this.fontSizeLargeButton = (ToggleButton) findViewById(R.id.buttonM);
        this.fontSizeXLargeButton = (ToggleButton) findViewById(R.id.buttonL);
        this.fontSizeXxLargeButton = (ToggleButton) findViewById(R.id.buttonXL);
        this.fontSizeXxxLargeButton = (ToggleButton) findViewById(R.id.buttonXXL);

        // For the "ONE" app code the toggles in each group are pulled together with zero and small
        // negative margins.
        if ("ONE".equals(AppConfig.appCode)) {
            RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) normalThemeButton
                    .getLayoutParams();
            params.rightMargin = 0;

            params = (RadioGroup.LayoutParams) sepiaThemeButton.getLayoutParams();
            params.leftMargin = -1;
            params.rightMargin = 0;

            params = (RadioGroup.LayoutParams) nightThemeButton.getLayoutParams();
            params.leftMargin = -1;

            params = (RadioGroup.LayoutParams) fontSizeSmallestButton.getLayoutParams();
            params.rightMargin = 0;

            params = (RadioGroup.LayoutParams) fontSizeSmallButton.getLayoutParams();
            params.leftMargin = -1;
            params.rightMargin = 0;

            params = (RadioGroup.LayoutParams) fontSizeMediumButton.getLayoutParams();
            params.leftMargin = -2;
            params.rightMargin = 0;

            params = (RadioGroup.LayoutParams) fontSizeLargeButton.getLayoutParams();
            params.leftMargin = -2;
            params.rightMargin = 0;

            params = (RadioGroup.LayoutParams) fontSizeXLargeButton.getLayoutParams();
            params.leftMargin = -2;
            params.rightMargin = 0;

            params = (RadioGroup.LayoutParams) fontSizeXxLargeButton.getLayoutParams();
            params.leftMargin = -2;
            params.rightMargin = 0;

            params = (RadioGroup.LayoutParams) fontSizeXxxLargeButton.getLayoutParams();
            params.leftMargin = -1;
        }

        this.fontSizeGroup = (RadioGroup) findViewById(R.id.toggleGroupTextSize);
        // One shared listener keeps one checked toggle per group; the size or theme itself changes
        // in onToggleTextSize and onToggleTheme.
        fontSizeGroup.setOnCheckedChangeListener(toggleCheckListener);
        this.themeGroup = (RadioGroup) findViewById(R.id.toggleGroupTheme);
        themeGroup.setOnCheckedChangeListener(toggleCheckListener);

        this.pageSeekBar = (SeekBar) findViewById(R.id.epubPageSeekBar);
        this.fontLabel = (TextView) findViewById(R.id.epubFontTextView);
        this.themeLabel = (TextView) findViewById(R.id.epubThemeTextView);
        this.textSizeLabel = (TextView) findViewById(R.id.epubTextSizeTextView);
        this.currentPageView = (TextView) findViewById(R.id.epubCurentPageTextView);
        this.totalPageView = (TextView) findViewById(R.id.epubTotalPageTextView);

        this.handModeButton = (ImageButton) findViewById(R.id.epubHandModeButton);
        handModeLayout = (LinearLayout) findViewById(R.id.epubHandModeButtonLayout);
        this.handModeLabel = (TextView) findViewById(R.id.epubHandModeButtonTextView);
        this.currentPageImage = (ImageView) findViewById(R.id.epubCurrentPage);
        currentPageImage.setScaleType(ImageView.ScaleType.FIT_END);
        currentPageImage.setVisibility(View.INVISIBLE);
        this.nextChapterImage = (ImageView) findViewById(R.id.epubNextChapter);
        nextChapterImage.setScaleType(ImageView.ScaleType.FIT_END);
        nextChapterImage.setVisibility(View.INVISIBLE);
        this.progressBar = (ProgressBar) findViewById(R.id.epubProgressBar);
        this.tocButton = (ImageButton) findViewById(R.id.epubTocButton);
        this.tocButtonLabel = (TextView) findViewById(R.id.epubTocButtonTextView);
        this.tocButtonLayout = (LinearLayout) findViewById(R.id.epubTocButtonLayout);

        this.reviewButton = (ImageButton) findViewById(R.id.epubReviewButton);
        this.reviewButtonLabel = (TextView) findViewById(R.id.epubReviewButtonTextView);
        this.reviewButtonLayout = (LinearLayout) findViewById(R.id.epubReviewButtonLayout);

        this.fontLabel.setText(ActivityCompat21.a.b(R.string.font_text) + ":");
        this.textSizeLabel.setText(ActivityCompat21.a.b(R.string.size_text) + ":");
        this.reviewButtonLabel
                .setText(ActivityCompat21.a.b(R.string.share_shorttext) + ":");
        this.tocButtonLabel.setText(ActivityCompat21.a.b(R.string.table_of_content_text) + ":");
        this.themeLabel.setText(ActivityCompat21.a.b(R.string.theme_text) + ":");
        this.lockOrientationButton = (ImageButton) findViewById(R.id.epubLockOrientationButton);
        this.lockOrientationLabel = (TextView) findViewById(R.id.epubLockOrientationButtonTextView);
        this.lockOrientationLayout = (LinearLayout) findViewById(R.id.epubLockOrientationButtonLayout);
        this.controlBar = (LinearLayout) findViewById(R.id.epubButtonGroup);
        // The control bar starts hidden and is shown with toggleControls.
        controlBar.setVisibility(View.INVISIBLE);
        this.controlBarContainer = (LinearLayout) findViewById(R.id.epubButtonGroupContainer);
        this.fontButton = (Button) findViewById(R.id.epubFontButton);
        // Shows the first family until loadUserReaderSettings sets the stored one.
        fontButton.setText(ThaiHtmlFormatter.fontFamilies[0]);
        // titlebar
        this.titleBarLabel = (TextView) findViewById(R.id.epubBookTitleTextView);
        titleBarLabel.getLayoutParams().height = (int) (30 * layoutScale);

        this.bookTitleView = (TextView) findViewById(R.id.bookTitleTextview);
        this.bookAuthorView = (TextView) findViewById(R.id.bookAuthorTextView);
        this.titleBar = (LinearLayout) findViewById(R.id.epubBookTitleBar);
    }

    protected TextView bookAuthorView;
    protected TextView bookTitleView;

    /**
     * Sets the label, the icon and the requested screen orientation for a mode: 1 sensor portrait,
     * 2 sensor landscape, and any other value full sensor (auto).
     */
    public final void applyOrientation(int ornt) {
        switch (ornt) {
            case 1:
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    lockOrientationLabel.setText("\u0e41\u0e19\u0e27\u0e15\u0e31\u0e49\u0e07");
                } else {
                    lockOrientationLabel.setText("Portrait");
                }
                lockOrientationButton.setImageResource(R.drawable.iconmodeportrait);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case 2:
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    lockOrientationLabel.setText("\u0e41\u0e19\u0e27\u0e19\u0e2d\u0e19");
                } else {
                    lockOrientationLabel.setText("Landscape");
                }
                lockOrientationButton.setImageResource(R.drawable.iconmodelandscape);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    lockOrientationLabel.setText("\u0e2d\u0e31\u0e15\u0e42\u0e19\u0e21\u0e31\u0e15\u0e34");
                } else {
                    lockOrientationLabel.setText("Auto");
                }
                lockOrientationButton.setImageResource(R.drawable.iconmodeorientation);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                break;
        }
    }

    /**
     * Loads the bookmarks from the user's mybooks row and builds the bookmark dialog: an add
     * button, a list with jump and remove actions, and a height based on the shorter screen side.
     * Each call replaces the list, the adapter, the dialog and the bookmark button's click
     * handler.
     */
    private void setupBookmarkDialog() {
        SQLiteDatabase db = null;
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.loadUserProfile(this);
        }
        // Starts from an empty list, so entries added in memory before this call are replaced by
        // what is stored.
        this.bookmarks = new ArrayList<BookmarkEntry>();
        String bookmarkString = "";
        try {
            db = GlobalVariables.dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;", new String[]{
                    GlobalVariables.userProfile.getUserName(), bookId
            });
            cursor.moveToFirst();
            // With more than one matching row the last row's bookmark text is used.
            while (!cursor.isAfterLast()) {
                bookmarkString = cursor.getString(cursor.getColumnIndex("bookmark"));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLiteException e) {
            bookmarkString = "";
        } finally {
            if (db != null) {
                db.close();
            }
        }
        if (db != null) {
            db.close();
        }
        // Only text with the "epub#" prefix is read. The rest is split on commas into entries, for
        // example "epub#0:0/10,2:2500/12" gives two bookmarks.
        if (bookmarkString != null && !"".equals(bookmarkString)
                && bookmarkString.startsWith("epub#")) {
            bookmarkString = bookmarkString.replace("epub#", "");
            try {
                if (bookmarkString.contains(",")) {
                    String parts[] = bookmarkString.split(",");
                    for (int i = 0; i < parts.length; i++) {
                        bookmarks.add(new BookmarkEntry(parts[i]));
                    }
                } else {
                    bookmarks.add(new BookmarkEntry(bookmarkString));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View bookmarkDialogLayout = inflater.inflate(R.layout.bookmarkdialoglayout, null,
                false);

        Button addBookmarkButton = (Button) bookmarkDialogLayout
                .findViewById(R.id.bookmarkDialogAddButton);
        TextView title_m = (TextView) bookmarkDialogLayout
                .findViewById(R.id.bookmarkDialogTitleTextView);
        title_m.setText(ActivityCompat21.a.b(R.string.bookmark_text));
        addBookmarkButton.setText(ActivityCompat21.a.b(R.string.bookmarkthispage));
        final EpubReaderActivity self = this;
        // Builds an entry from the live state and does nothing if one with the same text form
        // exists, otherwise addBookmark stores and redisplays it.
        addBookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BookmarkEntry bookmarkthis = new BookmarkEntry(currentChapter, currentPage,
                        totalPages);

                for (BookmarkEntry entry : bookmarks) {
                    new StringBuilder("addbookmark ").append(bookmarkthis).append(" : ").append(entry);
                    GlobalVariables.logDebug();
                    if (bookmarkthis.toString().equals(entry.toString())) {
                        return;
                    }
                }

                addBookmark();
            }
        });
        if (GlobalVariables.isTablet(this)) {
            addBookmarkButton.getLayoutParams().height = (int) GlobalVariables.dpToPx(54.0f,
                    this);
            addBookmarkButton.setTextSize(21f);
            TextView title = (TextView) bookmarkDialogLayout
                    .findViewById(R.id.bookmarkDialogTitleTextView);
            title.setTextSize(32f);
        }

        // bookmarkList is a field because addBookmark and removeBookmark give it a new adapter
        // after every change.
        bookmarkList = (ListView) bookmarkDialogLayout.findViewById(R.id.bookmarkDialogListView);
        this.bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> parent, final View view, int pos,
                                          long id) {
                // A bookmark in another chapter needs a reload through jumpToBookmarkEntry. In the
                // same chapter getPageFor rescales to the current page count and also sets
                // currentPage, so only the page move is left.
                if (currentChapter != self.bookmarks.get(pos).chapter) {
                    jumpToBookmarkEntry(bookmarks.get(pos));
                } else {
                    if (currentPage != self.bookmarks.get(pos).getPageFor(totalPages)) {
                        currentPage = bookmarks.get(pos).getPageFor(totalPages);
                        new StringBuilder("jump to bookmark current chapter page: ").append(currentPage);
                        GlobalVariables.logDebug();
                        activeWebView.goToPage(currentPage);
                    }
                }
                bookmarkDialog.dismiss();
            }
        });
        bookmarkAdapter = new BookmarkAdapter(self, bookmarks);
        bookmarkList.setAdapter(bookmarkAdapter);
        // The list height is 70% of the shorter screen side, for example a 720 x 1280 display
        // gives 504 px in either orientation.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        // use the shorter side of the screen
        if (display.getHeight() < width) {
            display.getWidth();
            width = display.getHeight();
        }
        int dialogHeight = (int) (width * 0.7);

        new StringBuilder("listview bookmark ").append(dialogHeight);
        GlobalVariables.logDebug();
        this.bookmarkList.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                dialogHeight));
        this.bookmarkDialog = new Dialog(self);
        bookmarkDialog.setCanceledOnTouchOutside(true);
        bookmarkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bookmarkDialog.setContentView(bookmarkDialogLayout);
        // Replaces the click handler that onCreate set on the same button.
        this.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarkDialog.show();
            }
        });
    }

    /**
     * Orders by chapter, then by position inside the chapter, for example 1:9000 comes before
     * 2:100, which comes before 2:5000.
     */
    private void sortBookmarks() {
        Collections.sort(this.bookmarks, new Comparator<BookmarkEntry>() {
            @Override
            public final int compare(BookmarkEntry lhs, BookmarkEntry rhs) {
                if (lhs.chapter == rhs.chapter) {
                    return lhs.position - rhs.position;
                } else {
                    return lhs.chapter - rhs.chapter;
                }
            }
        });
    }

    /**
     * Writes the whole list back as "epub#" plus the comma-joined text forms, the format
     * setupBookmarkDialog parses. An empty list stores just "epub#", and a database error only
     * prints.
     */
    private void saveBookmarks() {
        String bookmarkString = "";
        int numBookmarks = bookmarks.size();
        if (numBookmarks > 0) {
            bookmarkString += "" + bookmarks.get(0);
            for (int i = 1; i < numBookmarks; i++) {
                bookmarkString += "," + bookmarks.get(i);
            }
        }
        bookmarkString = "epub#" + bookmarkString;
        new StringBuilder("BookmarkString: ").append(bookmarkString);
        GlobalVariables.logState();
        try {
            SQLiteDatabase dBase = GlobalVariables.dbHelper.getWritableDatabase();
            try {
                dBase.execSQL("UPDATE mybooks SET bookmark = ? WHERE user_name = ? AND book_id = ?;",
                        new Object[]{bookmarkString, GlobalVariables.userProfile.getUserName(), bookId});
            } finally {
                dBase.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new ARGB bitmap the size of the input (or of the root layout when the input is
     * null). It is filled with opaque white and the input is then drawn with the SRC_IN mode, so
     * input pixels only land where the white fill is.
     */
    public final Bitmap applyPageMask(Bitmap curPageView) {
        if (curPageView == null) {
            curPageView = Bitmap.createBitmap(rootLayout.getWidth(), rootLayout.getHeight(),
                    Bitmap.Config.ARGB_8888);
        }
        Bitmap output = Bitmap.createBitmap(curPageView.getWidth(), curPageView.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        final Rect src = new Rect(0, 0, curPageView.getWidth() * 3, curPageView.getHeight());
        final Rect src2 = new Rect(curPageView.getWidth(), 0, curPageView.getWidth() * 2,
                curPageView.getHeight());
        final RectF rectF = new RectF(src);

        final float roundPx = 0;

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(0xFFffffff);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(curPageView, src2, src2, paint);

        return output;
    }

    /**
     * Tags a web view by the role it has in this reader, with "webView" for any other view; usable
     * in logs and in the web views' own code.
     */
    public final String webViewTag(MebEpubWebView view) {
        String viewId = "";
        if (view == currentWebView) {
            viewId = "webvViewCurrent";
        } else if (view == nextWebView) {
            viewId = "webvViewNext";
        } else if (view == previousWebView) {
            viewId = "webvViewPrevious";
        } else {
            viewId = "webView";
        }
        return viewId;
    }

    protected Dialog orientationDialog;
    protected TextView lockOrientationLabel;
    protected ImageButton lockOrientationButton;
    protected LinearLayout lockOrientationLayout;
    protected Dialog shareDialog;
    protected Dialog bookmarkDialog;
    protected LinearLayout handModeLayout;
    protected TextView handModeLabel;
    protected ImageButton handModeButton;
    protected TextView tocButtonLabel;
    protected ImageButton tocButton;
    protected ImageButton reviewButton;
    protected TextView reviewButtonLabel;
    protected LinearLayout tocButtonLayout;
    protected LinearLayout reviewButtonLayout;
    private BookmarkAdapter bookmarkAdapter;
    protected RelativeLayout rootLayout;
    private ListView bookmarkList;
    /**
     * Bookmarks of this book, kept sorted by chapter and position; the adapter rows and the remove
     * position index straight into this list.
     */
    protected ArrayList<BookmarkEntry> bookmarks;
    /**
     * The three layout params are created on first use and cached, so their margins keep the root
     * width from that first call.
     */
    protected RelativeLayout.LayoutParams nextPageParams;
    protected RelativeLayout.LayoutParams centerPageParams;
    protected RelativeLayout.LayoutParams previousPageParams;
    protected ImageView bookmarkButton;
    protected TextView titleBarLabel;
    protected LinearLayout titleBar;

    /**
     * Passes the entry's chapter and its ten-thousandths position on to jumpToBookmark.
     */
    public final void jumpToBookmarkEntry(BookmarkEntry bookmark) {
        int chapter = bookmark.chapter;
        int position = bookmark.position;
        jumpToBookmark(chapter, position);
    }

    /**
     * Opens the spine item a table-of-contents link points to, keeping any '#' fragment for
     * onChapterChanged. Links that match no spine item are ignored. A link into the current
     * chapter only moves inside it; any other chapter is loaded into the active web view with the
     * page count reset to unknown.
     */
    public final void changeChapterFromUrl(String navPointUrl) {
        if (navPointUrl != null) {
            new StringBuilder("changeChapterFromURL navPointURL ").append(navPointUrl);
            GlobalVariables.logDebug();
            int spineTocRef = -1;

            for (int i = 0; i < opfPackage.spineItems.size(); i++) {
                // The first spine item whose ref starts the link wins, so a link with a fragment
                // still matches its file.
                if (navPointUrl.startsWith(opfPackage.spineItems.get(i).itemRef)) {
                    spineTocRef = i;

                    if (navPointUrl.contains("#")) {
                        // The anchor is whatever follows the ref and '#', for example
                        // "ch2.xhtml#sec3" gives "sec3".
                        anchor = navPointUrl.substring((opfPackage.spineItems.get(i).itemRef + "#")
                                .length());
                        new StringBuilder("changeChapterFromURL NavURL: ").append(navPointUrl)
                                .append(", spineTocRef: ").append(opfPackage.spineItems.get(i).itemRef)
                                .append(", anchor: ").append(anchor);
                        GlobalVariables.logDebug();
                        // the anchor is applied once the chapter has changed
                        scrollDirection = 2;
                    } else {
                        scrollDirection = 0;
                    }

                    break;
                }
            }

            if (spineTocRef < 0) {
                // If the url is not in spine toc
                new StringBuilder("changeChapterFromURL url is not in toc: ").append(navPointUrl);
                GlobalVariables.logWarning();
                return;
            }

            // if the reference is current page, just change anchor
            if (currentChapter == spineTocRef) {
                // With no anchor the current chapter goes back to its first page; with an anchor
                // onChapterChanged jumps straight to it.
                if (scrollDirection == 0) {
                    GlobalVariables.logDebug();
                    (activeWebView).goToPage(0);
                } else {
                    onChapterChanged();
                }
                return;
            }

            // previousChapter gets the old value so the next onPageChanged sees a chapter change
            // and saves it.
            activeWebView.clearView();
            progressBar.setVisibility(View.VISIBLE);
            previousChapter = currentChapter;
            currentChapter = spineTocRef;
            String spineChapterPath = bookDirPath + "/" + rootPath
                    + opfPackage.spineItems.get(currentChapter).itemRef;
            new StringBuilder("changeChapterFromURL indexOf('.') = ")
                    .append(opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('.'));
            GlobalVariables.logDebug();
            String saveFilenameString = opfPackage.spineItems.get(currentChapter).itemRef.substring(
                    opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('/') + 1,
                    opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('.'));
            String decodedText = epubJni.loadDecodedText(spineChapterPath, saveFilenameString,
                    bookName, categoryName, publisherName, buyDate, localBuyDate, downloadDate,
                    lastOpenDate);
            new StringBuilder("changeChapterFromURL ").append(decodedText);
            GlobalVariables.logDebug();
            activeWebView.goToPage(0);
            activeWebView.openBook(this, spineChapterPath, decodedText, progressBar, currentChapter);
            // -1 marks the page count as unknown until setTotalPages reports the new chapter's
            // count; the labels show "?" until then.
            totalPages = -1;
            currentPageView.setText("?");
            totalPageView.setText("?");
        }
    }

    /**
     * Full-size params with no margins, created once.
     */
    protected final RelativeLayout.LayoutParams getCenterPageParams() {
        if (this.centerPageParams == null) {
            this.centerPageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            this.centerPageParams.setMargins(0, 0, 0, 0);
        }

        return this.centerPageParams;
    }

    /**
     * Title for a spine index: the label of the top-level table-of-contents entry above the first
     * entry pointing at that item, or "-" when nothing matches or the label is empty or "null".
     */
    public final String chapterTitle(int chapterIndex) {
        NavPoint tocEntry = null;
        for (NavPoint entry : tocRoots) {
            tocEntry = entry.findByContentSrc(opfPackage.spineItems.get(chapterIndex).itemRef);
            if (tocEntry != null) {
                // Climbing to the root makes every section of a chapter show its top-level chapter
                // title.
                while (tocEntry.parent != null) {
                    tocEntry = tocEntry.parent;
                }
                break;
            }
        }

        if (tocEntry != null) {
            if (tocEntry.navLabel == null || "".equals(tocEntry.navLabel)
                    || "null".equals(tocEntry.navLabel)) {
                return "-";
            } else {
                return tocEntry.navLabel;
            }
        } else {
            return "-";
        }
    }

    /**
     * Handles a swipe from a web view. Swipes are ignored while a slide is running or the active
     * view reports a change, and swipes from any other view are only logged. Otherwise the page
     * moves by pageDelta inside the chapter, or turnPage takes over when the new page falls
     * outside it.
     */
    public final void startScrollPage(int direction, int pageDelta, MebEpubWebView webView) {
        if (!activeWebView.isChanged() && !isMoving) {
            if (activeWebView != webView) {
                GlobalVariables.logNotice();
            } else {
                // The snapshot is refreshed before the page number changes, so it shows the page
                // being left.
                refreshPage();
                currentPage += pageDelta;
                totalPages = activeWebView.getChapterPageCount();
                new StringBuilder("startScrollPage ").append(currentPage + 1).append("/").append(totalPages);
                GlobalVariables.logVerbose();
                // With 10 pages, page 9 plus 1 gives 10 > 9, so turnPage loads the next chapter; 0
                // minus 1 gives -1 and turns back. While the count is unknown (-1 or 0) the move
                // stays inside the chapter.
                if (totalPages > 0 && (currentPage > totalPages - 1 || currentPage < 0)) {
                    turnPage(direction);
                } else {
                    activeWebView.goToPage(currentPage);
                }
            }
        } else {
            new StringBuilder("startScrollPage skip isChanged ").append(activeWebView.isChanged())
                    .append(" isMoving ").append(isMoving);
            GlobalVariables.logNotice();
        }
    }

    /**
     * Only the active view's count is used. A negative count shows "?"; otherwise the seek bar
     * runs from 0 to pCount - 1, matching zero-based pages.
     */
    public final void setTotalPages(int pCount, MebEpubWebView webView) {
        if (webView == this.activeWebView) {
            this.totalPages = pCount;
            if (pCount < 0) {
                totalPageView.setText("?");
            } else {
                totalPageView.setText("" + pCount);
                pageSeekBar.setMax(pCount - 1);
            }
        }
    }

    /**
     * Called when the active view shows a page. It saves the position when the page or chapter
     * changed, shows or hides the title and author by orientation and page, and brings the page
     * label and the seek bar into line.
     */
    public final void onPageChanged(int currentPage, MebEpubWebView webView) {

        if (webView != this.activeWebView) {
            GlobalVariables.logWarning();
            return;
        }

        this.currentPage = currentPage;
        // previousPage and previousChapter only move forward after a save, so a repeat call for
        // the same page writes nothing.
        if (previousPage != this.currentPage || previousChapter != currentChapter) {
            saveCurrentPosition();
            new StringBuilder("setCurrentPage ").append(currentPage);
            GlobalVariables.logInfo();
            previousPage = this.currentPage;
            previousChapter = currentChapter;
        }

        // page 0 hides the book title label
        Configuration config = getResources().getConfiguration();
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isLandscape) {
            bookAuthorView.setVisibility(View.INVISIBLE);
            bookTitleView.setVisibility(View.INVISIBLE);
        } else {
            if (currentPage == 0) {
                bookTitleView.setVisibility(View.INVISIBLE);
            } else {
                bookTitleView.setVisibility(View.VISIBLE);
            }
            bookAuthorView.setVisibility(View.VISIBLE);
        }

        // The label is 1-based, for example page index 0 shows "1".
        currentPageView.setText("" + (currentPage + 1));

        // The seek bar is only moved when it differs, and is held at 0 while the page count is not
        // known.
        if (currentPage != pageSeekBar.getProgress()) {
            if (this.totalPages > 0) {
                pageSeekBar.setProgress(currentPage);
            } else {
                pageSeekBar.setProgress(0);
            }
        }
    }

    public final boolean isActiveWebView(MebEpubWebView webView) {
        return this.activeWebView == webView;
    }

    /**
     * Places the view one root width to the right, with a matching negative right margin so its
     * width stays equal to the root.
     */
    protected final RelativeLayout.LayoutParams getNextPageParams() {
        if (this.nextPageParams == null) {
            this.nextPageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            this.nextPageParams.setMargins(rootLayout.getWidth(), 0, -rootLayout.getWidth(), 0);
        }
        return this.nextPageParams;
    }

    /**
     * Removing the pending task first means repeated calls restart a five-second timer instead of
     * queuing several hides.
     */
    public final void scheduleControlsHide(int seconds) {
        handler.removeCallbacks(this.hideControlsTask);
        this.handler.postDelayed(this.hideControlsTask, 5000L);
    }

    /**
     * Mirror of the next-page params: one root width to the left.
     */
    protected final RelativeLayout.LayoutParams getPreviousPageParams() {
        if (this.previousPageParams == null) {
            this.previousPageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            this.previousPageParams.setMargins(-rootLayout.getWidth(), 0, rootLayout.getWidth(), 0);
        }
        return this.previousPageParams;
    }

    /**
     * Finishes a page move that left the current chapter: past the end it loads the next spine
     * item, before the start the previous one, and at either end of the book it shows an alert and
     * stays. Unless a load is running, it then starts the slide that shows the snapshot moving out
     * and the chapter image moving in.
     */
    public void turnPage(int direction) {

        if (activeWebView.isLoading()) {
            GlobalVariables.logTrace();
        } else {
            GlobalVariables.logVerbose();
            // currentPage past the last page means a forward move over the chapter end.
            if (totalPages > 0 && currentPage > totalPages - 1) {
                // last chapter: stay on its last page
                if (currentChapter >= opfPackage.spineItems.size() - 1) {
                    // The alert has an English line and a language-mode 0 line; the page is
                    // clamped to the chapter's last page.
                    showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
                    onPageChanged(totalPages - 1, activeWebView);
                    return;
                }
                activeWebView.clearView();

                previousChapter = currentChapter;
                this.currentChapter++;

                new StringBuilder("prepareChangeChapter webView load chapter ").append(activeWebView.getChapterIndex());
                GlobalVariables.logDebug();
                // If the active view already holds the target chapter only the progress bar is
                // handed back to it; otherwise the chapter text is decoded and loaded.
                if (currentChapter != activeWebView.getChapterIndex()) {
                    progressBar.setVisibility(View.VISIBLE);
                    currentPageView.setText("?");
                    totalPageView.setText("?");
                    new StringBuilder("indexOf('.') = ")
                            .append(opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('.'));
                    GlobalVariables.logDebug();
                    String spineChapterPath = bookDirPath + "/" + rootPath
                            + opfPackage.spineItems.get(currentChapter).itemRef;
                    String saveFilenameString = opfPackage.spineItems.get(currentChapter).itemRef
                            .substring(
                                    opfPackage.spineItems.get(currentChapter).itemRef
                                            .lastIndexOf('/') + 1,
                                    opfPackage.spineItems.get(currentChapter).itemRef
                                            .lastIndexOf('.'));

                    String decodedText = epubJni.loadDecodedText(spineChapterPath,
                            saveFilenameString, bookName, categoryName, publisherName, buyDate,
                            localBuyDate, downloadDate, lastOpenDate);
                    GlobalVariables.logDebug();
                    activeWebView.openBook(this, spineChapterPath, decodedText, progressBar,
                            currentChapter);
                    // Page 0 is reported for the new chapter before the count is reset, so the
                    // labels and the saved position move to its start.
                    onPageChanged(0, activeWebView);
                    totalPages = -1;
                } else {
                    activeWebView.setProgressBar(progressBar);
                }
            } else if (totalPages > 0 && currentPage < 0) {
                // first chapter: stay on its first page
                if (currentChapter <= 0) {
                    new StringBuilder("FirstChapter ").append(currentChapter).append(" from ")
                            .append(opfPackage.spineItems.size());
                    GlobalVariables.logVerbose();
                    onPageChanged(0, activeWebView);
                    showAlertMessage("Begining of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
                    return;
                }

                // Same steps as the forward case with the chapter index lowered by one, except
                // that the page is reported before the load starts.
                activeWebView.clearView();
                previousChapter = currentChapter;
                this.currentChapter--;
                new StringBuilder("prepareChangeChapter webView load chapter ").append(activeWebView.getChapterIndex());
                GlobalVariables.logTrace();

                if (currentChapter != activeWebView.getChapterIndex()) {
                    progressBar.setVisibility(View.VISIBLE);
                    currentPageView.setText("?");
                    totalPageView.setText("?");
                    new StringBuilder("indexOf('.') = ")
                            .append(opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('.'));
                    GlobalVariables.logDebug();
                    String spineChapterPath = bookDirPath + "/" + rootPath
                            + opfPackage.spineItems.get(currentChapter).itemRef;
                    String saveFilenameString = opfPackage.spineItems.get(currentChapter).itemRef
                            .substring(
                                    opfPackage.spineItems.get(currentChapter).itemRef
                                            .lastIndexOf('/') + 1,
                                    opfPackage.spineItems.get(currentChapter).itemRef
                                            .lastIndexOf('.'));
                    String decodedText = epubJni.loadDecodedText(spineChapterPath,
                            saveFilenameString, bookName, categoryName, publisherName, buyDate,
                            localBuyDate, downloadDate, lastOpenDate);
                    GlobalVariables.logDebug();
                    onPageChanged(0, activeWebView);
                    totalPages = -1;
                    activeWebView.openBook(this, spineChapterPath, decodedText, progressBar,
                            currentChapter);

                } else {
                    activeWebView.setProgressBar(progressBar);

                }

            }
            // The direction is stored so onChapterChanged can place the reader, for example at
            // "lastColumn" when it is 1.
            scrollDirection = direction;
            // The outgoing slide moves a full root width in the turn direction; it is only started
            // below Jelly Bean.
            TranslateAnimation t1 = new TranslateAnimation(0, scrollDirection * rootLayout.getWidth(), 0,
                    0);
            t1.setDuration(animationDuration);
            t1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {
                    // Below Jelly Bean the snapshot image is shown during the slide; from Jelly
                    // Bean on only the incoming image is animated.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        currentPageImage.setVisibility(View.VISIBLE);
                    }
                    isMoving = true;
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    // hide snapshot image of current page.
                    currentPageImage.setVisibility(View.GONE);
                    System.gc();
                }
            });

            // The incoming slide starts one root width on the other side and ends at 0.
            TranslateAnimation t2 = new TranslateAnimation(scrollDirection * -1
                    * rootLayout.getWidth(), 0, 0, 0);
            t2.setDuration(animationDuration);

            t2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        nextChapterImage.setVisibility(View.VISIBLE);
                    }
                    isMoving = true;
                    // isMoving and the view's changed flag make startScrollPage ignore swipes
                    // until this slide ends.
                    activeWebView.setIsChanged(true);
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    nextChapterImage.setVisibility(View.GONE);
                    // Only a slide with no pending direction refreshes the page here; otherwise
                    // onChapterChanged refreshes after its jump.
                    if (scrollDirection == 0) {
                        GlobalVariables.logTrace();
                        refreshPage();
                    } else {
                        GlobalVariables.logDebug();
                    }

                    isMoving = false;
                }
            });

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                currentPageImage.startAnimation(t1);
            }
            nextChapterImage.startAnimation(t2);
            System.gc();
        }
    }

    /**
     * Title bar text is the book name and the chapter's top-level table-of-contents title.
     */
    public void updateTitleBar() {
        titleBarLabel.setText(bookName + " : " + chapterTitle(currentChapter));
    }

    /**
     * Sets pendingPage to -1, the "nothing pending" value, once the web view has applied it.
     */
    public final void clearPendingPage(int newPage) {
        pendingPage = -1;
    }

    /**
     * Shows the control and title bars with a fade and slide, or hides them when already visible,
     * and restarts the five-second auto-hide each time.
     */
    public final void toggleControls() {
        if (controlBarContainer != null) {
            // On the first call, while the container holds only the control bar, a spacer as tall
            // as the display minus the bar is inserted above it to push the bar to the bottom.
            if (controlBarContainer.getChildCount() == 1) {
                spacerView = new View(this);
                LinearLayout.LayoutParams spaceLayout = new LinearLayout.LayoutParams(0,
                        getWindowManager().getDefaultDisplay().getHeight()
                                - controlBar.getHeight());
                spacerView.setLayoutParams(spaceLayout);
                controlBarContainer.addView(spacerView, 0);
            }
        }

        if (controlBar.getVisibility() == View.VISIBLE) {
            this.hideControls();
        } else {
            // The show animations fade from 0 to 1 and slide the control bar up from its own
            // height and the title bar down from its negative height, over 300 ms.
            AlphaAnimation controlsAlpha = new AlphaAnimation(0, 1.0f);
            controlsAlpha.setDuration(300);

            controlsAlpha.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    controlBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });

            TranslateAnimation controlsTranslate = new TranslateAnimation(0, 0, controlBar
                    .getHeight(), 0);
            controlsTranslate.setDuration(300);

            controlsTranslate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    controlBar.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            controlsTranslate.setFillAfter(true);
            TranslateAnimation titlebarTranslate = new TranslateAnimation(0, 0, -titleBar
                    .getHeight(), 0);
            titlebarTranslate.setDuration(300);

            titlebarTranslate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    titleBar.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            controlsTranslate.setFillAfter(true);

            // The AnimationSets share their interpolator, and the same alpha animation is added to
            // both sets.
            AnimationSet controlsAnimation = new AnimationSet(true);

            controlsAnimation.addAnimation(controlsAlpha);
            controlsAnimation.addAnimation(controlsTranslate);

            AnimationSet titlebarAnimation = new AnimationSet(true);

            titlebarAnimation.addAnimation(controlsAlpha);
            titlebarAnimation.addAnimation(titlebarTranslate);

            controlBar.startAnimation(controlsAnimation);
            titleBar.startAnimation(titlebarAnimation);
        }
        // The hide timer restarts after a show and after a hide alike.
        this.scheduleControlsHide(5000);
    }

    /**
     * Fades the bars out from 0.7 and slides them off-screen over 300 ms, then hides them and
     * refreshes the page snapshot at the end of each slide.
     */
    public final void hideControls() {
        AlphaAnimation controlsAlpha = new AlphaAnimation(0.7f, 0f);
        controlsAlpha.setDuration(300);
        controlsAlpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                controlBar.setVisibility(View.GONE);
            }
        });

        TranslateAnimation controlsTranslate = new TranslateAnimation(0, 0, 0, controlBar
                .getHeight());
        controlsTranslate.setDuration(300);

        controlsTranslate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                controlBar.setVisibility(View.GONE);
                // The page is refreshed after the bars are gone, so the next snapshot shows the
                // page without them.
                refreshPage();
                System.gc();
            }
        });
        controlsTranslate.setFillAfter(true);
        TranslateAnimation titlebarTranslate = new TranslateAnimation(0, 0, 0, -titleBar
                .getHeight());
        titlebarTranslate.setDuration(300);

        titlebarTranslate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                titleBar.setVisibility(View.GONE);
                refreshPage();
                System.gc();
            }
        });
        titlebarTranslate.setFillAfter(true);

        AnimationSet controlsAnimation = new AnimationSet(true);

        controlsAnimation.addAnimation(controlsAlpha);
        controlsAnimation.addAnimation(controlsTranslate);

        AnimationSet titlebarAnimation = new AnimationSet(true);

        titlebarAnimation.addAnimation(controlsAlpha);
        titlebarAnimation.addAnimation(titlebarTranslate);

        controlBar.startAnimation(controlsAnimation);
        titleBar.startAnimation(titlebarAnimation);

    }

    /**
     * Removes the bookmark at a list position, re-sorts and saves the list, then gives the list a
     * new adapter. The position comes from the adapter row, so it indexes the same sorted list.
     */
    public final void removeBookmark(int position) {
        if (this.bookmarks == null) {
            this.bookmarks = new ArrayList<BookmarkEntry>();
        }
        this.bookmarks.remove(position);
        sortBookmarks();
        saveBookmarks();
        bookmarkAdapter = new BookmarkAdapter(this, bookmarks);
        bookmarkList.setAdapter(bookmarkAdapter);
    }

    /**
     * Handles replies from HttpRequestTask. "userSetCurrentReadingPage" replies are only parsed
     * and logged. "userOpenBook" replies can move the reader to the server position. Every reply
     * is then passed on to the superclass.
     */
    @Override
    public void getASKAsyncTaskFinishedResponseString(String taskType, String jsonStringReturn) {
        if (GlobalVariables.userProfile == null) {
            LogD("ASKActivity", "GlobalVariables.loadUserProfile");
            GlobalVariables.loadUserProfile(this);
        }

        if (taskType.startsWith("userSetCurrentReadingPage")) {
            try {
                JSONObject jsonObjRecv = new JSONObject(jsonStringReturn);
                LogD("EpubReaderActivity", "userSetCurrentReadingPage jsonObjRecv = "
                        + jsonObjRecv.toString());
                JSONObject jStatus = jsonObjRecv.getJSONObject("status");
                String msg = jStatus.optString("message");
                boolean status = jStatus.optBoolean("success");

                new StringBuilder("userSetCurrentReadingPage :: ").append(jStatus.toString());
                GlobalVariables.logInfo();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (taskType.startsWith("userOpenBook")) {
            // addHistory becomes true for an empty reply or a database error, and a
            // reading-history row is then written if the book has a valid-through date.
            boolean addHistory = false;
            if (!jsonStringReturn.isEmpty()) {
                try {
                    JSONObject jsonObjRecv = new JSONObject(jsonStringReturn);
                    LogD("EpubReaderActivity", "userOpenBook jsonObjRecv = " + jsonObjRecv.toString());

                    JSONObject jData = jsonObjRecv.getJSONObject("data");
                    JSONObject jStatus = jsonObjRecv.getJSONObject("status");
                    String msg = jStatus.optString("message");
                    boolean status = jStatus.optBoolean("success");

                    // optInt gives 0 when a field is missing, so a reply without a position means
                    // chapter 0, position 0.
                    int current_chapter = jData.optInt("current_chapter_epub");
                    new StringBuilder("userOpenBook Current Chapter = ").append(current_chapter);
                    GlobalVariables.logInfo();
                    int current_position = jData.optInt("current_position_epub");
                    new StringBuilder("userOpenBook Current position = ").append(current_position);
                    GlobalVariables.logInfo();

                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar cal = Calendar.getInstance();
                    Date readingEpubDate = null;

                    // When the server has no reading date the current time is used in its place.
                    if (jData.getString("reading_epub_date") != null
                            && !"null".equals(jData.getString("reading_epub_date"))) {
                        readingEpubDate = GlobalVariables.parseDate(jData.getString("reading_epub_date"));
                    } else {
                        readingEpubDate = GlobalVariables.parseDate(formatter
                                .format(cal.getTime()));
                    }
                    new StringBuilder("userOpenBook Reading Epub date = ").append(readingEpubDate);
                    GlobalVariables.logInfo();

                    Date readingServerDate = GlobalVariables.parseDate(jData
                            .getString("server_datetime"));
                    new StringBuilder("userOpenBook Reading Server date = ").append(readingServerDate);
                    GlobalVariables.logInfo();
                    SQLiteDatabase db = null;
                    if (GlobalVariables.userProfile == null) {
                        GlobalVariables.loadUserProfile(this);
                    }
                    try {
                        db = GlobalVariables.dbHelper.getReadableDatabase();
                    } catch (SQLiteException e) {
                        return;
                    }
                    try {
                        Cursor cursor = db.rawQuery("SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;",
                                new String[]{GlobalVariables.userProfile.getUserName(), "" + bookId});
                        cursor.moveToFirst();
                        Date lastOpenDate = null;

                        while (!cursor.isAfterLast()) {

                            lastOpenDate = GlobalVariables.parseDate(cursor.getString(cursor
                                    .getColumnIndex(lastOpenDateColumn)));
                            cursor.getString(cursor.getColumnIndex("file_type"));
                            cursor.moveToNext();
                        }

                        cursor.close();
                        db = GlobalVariables.dbHelper.getWritableDatabase();

                        Date serverTime = readingEpubDate;
                        Date localTime = lastOpenDate;
                        Date now = cal.getTime();

                        // positive when the server position is newer than the local one
                        long diff = localTime.getTime() - (now.getTime() - readingServerDate.getTime());
                        // diff is the server reading time minus the local last-open time shifted
                        // onto the server clock. For example with the device 60 s ahead, a local
                        // open at 1000 s and a server reading at 970 s, 970 - (1000 - 60) = 30 s,
                        // so the server copy is newer.
                        diff = serverTime.getTime() - diff;
                        new StringBuilder("Local time= ").append(cal.getTime().toString())
                                .append(" Server time = ").append(serverTime.toString());
                        GlobalVariables.logInfo();
                        // Only a newer server position is written to mybooks (with the server's
                        // reading time in the last-open column) and then jumped to; otherwise the
                        // local position stays.
                        if (diff > 0L) {
                            GlobalVariables.logInfo();
                            db.execSQL("UPDATE mybooks SET current_page = ?, current_chapter = ?, "
                                            + lastOpenDateColumn + " = ? WHERE user_name = ? AND book_id = ?;",
                                    new Object[]{current_position, current_chapter,
                                            formatter.format(readingEpubDate),
                                            GlobalVariables.userProfile.getUserName(), bookId});

                            jumpToBookmark(current_chapter, current_position);
                        } else {
                            GlobalVariables.logInfo();
                        }

                    } catch (SQLiteException e) {
                        // A database error here records reading history instead of syncing.
                        addHistory = true;
                    } finally {
                        if (db != null) {
                            db.close();
                        }
                    }

                    dismissLoadingDialog();

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            } else {
                addHistory = true;
            }
            // add record to reading history
            if (addHistory && !validThroughDate.isEmpty()) {
                // Reading history is only stored for books with a valid-through date.
                storeReadingHistory();
            }

        }
        super.getASKAsyncTaskFinishedResponseString(taskType, jsonStringReturn);
    }

    /**
     * With a detail URL configured, shows a two-option dialog (share or review) that is built once
     * and reused; otherwise it opens the review screen straight away.
     */
    public final void showShareDialog() {
        if (AppConfig.hasDetailUrl) {
            if (shareDialog == null) {
                shareDialog = new Dialog(this);
                shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout layout = new LinearLayout(this);
                layout.setBackgroundColor(0xFF000000);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(param);
                layout.setOrientation(LinearLayout.VERTICAL);

                RelativeLayout titleBar = new RelativeLayout(this);
                titleBar.setBackgroundColor(0xFF000000);
                RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (int) (60.0f * layoutScale));
                titleBar.setLayoutParams(param2);
                RelativeLayout.LayoutParams titleLabelParam = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleLabelParam.addRule(RelativeLayout.CENTER_IN_PARENT);
                TextView titleLabel = new TextView(this);
                titleLabel.setTextSize(40.0f * fontScale);
                titleLabel.setTypeface(readerTypeface);
                titleLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_color));
                titleLabel.setLayoutParams(titleLabelParam);
                if ("ONE".equals(AppConfig.appCode)) {
                    titleLabel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
                }
                titleBar.addView(titleLabel);
                ListView list = new ListView(this);
                LinearLayout.LayoutParams listParam = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                list.setLayoutParams(listParam);
                layout.addView(titleBar);
                layout.addView(list);
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    titleLabel.setText("\u0e41\u0e0a\u0e23\u0e4c & \u0e41\u0e2a\u0e14\u0e07\u0e04\u0e27\u0e32\u0e21\u0e04\u0e34\u0e14\u0e40\u0e2b\u0e47\u0e19");
                } else {
                    titleLabel.setText("Sharing & Comments");
                }
                titleLabel.setTypeface(readerTypeface);
                list.setDrawingCacheEnabled(true);
                list.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
                ArrayList<String> options = new ArrayList<String>();
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    options.add("\u0e41\u0e0a\u0e23\u0e4c\u0e1a\u0e19\u0e40\u0e1f\u0e2a\u0e1a\u0e38\u0e4a\u0e04");
                    options.add("\u0e40\u0e02\u0e35\u0e22\u0e19\u0e23\u0e35\u0e27\u0e34\u0e27\u0e41\u0e25\u0e30\u0e43\u0e2b\u0e49\u0e40\u0e23\u0e15\u0e15\u0e34\u0e49\u0e07");
                } else {
                    options.add("Share To Facebook");
                    options.add("Add Review & Rating");
                }
                ShareOptionAdapter adapter;
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    adapter = new ShareOptionAdapter(this, options);
                } else {
                    adapter = new ShareOptionAdapter(this, options);
                }
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        switch (pos) {
                            case 0:
                                // The share option only records the book id in shareTarget;
                                // onActivityResult uses it once the login returns.
                                shareTarget = Integer.parseInt(bookId);
                                break;
                            default:
                                Intent intent = new Intent(getApplicationContext(), StoreAddCommentActivity.class);
                                intent.putExtra("bookId", Integer.valueOf(bookId));
                                intent.putExtra("bookName", bookName);
                                startActivity(intent);
                                break;
                        }
                        shareDialog.dismiss();
                    }
                });
                shareDialog.setContentView(layout);
            }
            shareDialog.show();
        } else {
            // Without a detail URL there is nothing to share, so the review screen opens with the
            // book id and name.
            Intent intent = new Intent(getApplicationContext(), StoreAddCommentActivity.class);
            intent.putExtra("bookId", Integer.valueOf(bookId));
            intent.putExtra("bookName", bookName);
            startActivity(intent);
        }
    }

    /**
     * Moves the active view to currentPage and refreshes the snapshot image used by the page-turn
     * slide.
     */
    public void refreshPage() {
        GlobalVariables.logTrace();
        new StringBuilder("prepareChangePage call scrollTo ").append(currentPage).append(":")
                .append(activeWebView.getCurrentPage());
        GlobalVariables.logDebug();

        this.activeWebView.goToPage(currentPage);

        // A new snapshot is taken when the weak reference is empty or cleared, or its bitmap does
        // not equal a fresh capture; Bitmap.createBitmap copies it out of the drawing cache.
        if (pageBitmap == null || pageBitmap.get() == null
                || !pageBitmap.get().equals(captureCurrentPage())) {
            // render the current page into the snapshot image
            pageBitmap = new WeakReference<Bitmap>(Bitmap.createBitmap(captureCurrentPage()));
            currentPageImage.setImageBitmap(applyPageMask(pageBitmap.get()));

        }
    }

    /**
     * The snapshot is refreshed before it is shown, so the image matches the page.
     */
    public final void showPageSnapshot() {
        this.refreshPage();
        this.currentPageImage.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the snapshot first, then refreshes so the next capture is of the bare page.
     */
    public final void hidePageSnapshot() {
        this.currentPageImage.setVisibility(View.GONE);
        this.refreshPage();
    }

    /**
     * Runs after a chapter has loaded and applies the placement chosen before the load: direction
     * 1 jumps to "lastColumn", direction 2 to the stored anchor, and 0 does nothing.
     */
    public void onChapterChanged() {
        new StringBuilder("chapterChanged direction: ").append(scrollDirection);
        GlobalVariables.logVerbose();
        if (scrollDirection == 0) {
            GlobalVariables.logTrace();
        } else {
            if (scrollDirection == 1) {
                activeWebView.jumpToAnchor("lastColumn");
            } else if (scrollDirection == 2) {
                new StringBuilder("chapterChanged anchor = ").append(anchor);
                GlobalVariables.logDebug();
                activeWebView.jumpToAnchor(anchor);
            }
            // The direction is used up, so a later load with no new request does not jump again;
            // the page is refreshed here only when no slide is running.
            scrollDirection = 0;
            if (!isMoving) {
                GlobalVariables.logTrace();
                this.refreshPage();
            }
        }
    }

    /**
     * Rebuilds and returns the root layout's drawing cache; bindViews turned caching on for this.
     */
    public final Bitmap captureCurrentPage() {
        rootLayout.refreshDrawableState();
        rootLayout.buildDrawingCache();
        return rootLayout.getDrawingCache();
    }

    /**
     * Read by the web view to find where to go once a chapter has been laid out.
     */
    public final int getPendingPage() {
        return this.pendingPage;
    }

    /**
     * Result routing: code 631 leaves the reader like Back; 64207 and 64206 go to the superclass
     * and to fbHelper; all other codes go only to the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 631) {
            // do the same as on back pressed
            onBackPressed();
        } else if (requestCode != 64207 && requestCode != 64206) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            new StringBuilder("onActivityResults: ").append(requestCode);
            GlobalVariables.logVerbose();
            super.onActivityResult(requestCode, resultCode, data);
            // For 64207 fbHelper gets an empty dialog callback. For 64206, the login result, a
            // pending share of the detail link for shareTarget is resumed once an access token
            // exists.
            if (requestCode == 64207) {
                fbHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
                    @Override
                    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle bundle) {
                    }

                    @Override
                    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle bundle) {
                    }
                });
            } else {
                // finished request for login
                fbHelper.onActivityResult(requestCode, resultCode, data);
                new StringBuilder("onActivityResults - token = ").append(FacebookManager.getAccessToken());
                GlobalVariables.logVerbose();
                if (FacebookManager.getAccessToken() != null) {
                    FacebookManager.resumePendingTask(this, AppConfig.bookDetailUrlPrefix
                            + this.shareTarget, bookName, this.shareTarget, 0, fbHelper);
                }
            }
        }

    }

    /**
     * Set in onCreate from "valid_through_date", with "" when absent; reading history is written
     * only when it is not empty.
     */
    private String validThroughDate;

    /**
     * Leaving the reader may first ask for an app rating. The prompt appears once per user and
     * only when the user owns at least four non-sample books; all of its buttons and cancel then
     * go on to onBackPressedStage2. Without the prompt, the position is saved and the reader
     * finishes here.
     */
    @Override
    public void onBackPressed() {
        Cursor cursor = null;
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.loadUserProfile(this);
        }

        new StringBuilder("GlobalVariables.currentUserProfile.getHasRateAppShown() ")
                .append(GlobalVariables.userProfile.hasRateAppShown());
        GlobalVariables.logDebug();

        // hasRateAppShown is read again below, after an extra null check on the profile.
        if (!GlobalVariables.userProfile.hasRateAppShown()) {
            if (GlobalVariables.userProfile == null) {
                GlobalVariables.loadUserProfile(this);
            }
            boolean showAppRate = !GlobalVariables.userProfile.hasRateAppShown();

            if (showAppRate) {
                SQLiteDatabase dBase = GlobalVariables.dbHelper.getReadableDatabase();
                String sql = "SELECT book_id, related_book, related_score FROM mybooks WHERE user_name = ? AND is_sample = 0 ";

                try {
                    cursor = dBase.rawQuery(sql, new String[]{GlobalVariables.userProfile.getUserName()});
                } catch (Exception e2) {
                    e2.getMessage();
                    GlobalVariables.logError();
                }
                // Fewer than four matching books, or a failed query, skips the prompt.
                if (cursor == null || cursor.getCount() < 4) {
                    showAppRate = false;
                }
                if (cursor != null) {
                    cursor.close();
                }
                dBase.close();
            }

            if (!showAppRate) {
                this.saveCurrentPosition();

                Intent returnIntent = new Intent();
                // The result reports the position in ten-thousandths, for example page 5 of 20
                // gives 2500.
                returnIntent.putExtra("currentPage", currentPage * 10000 / totalPages);
                setResult(RESULT_CANCELED, returnIntent);
                if (hasResumed) {
                    returnIntent.putExtra("message", "checkIsMyBooksValidAsync");
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
            } else {
                // The flag is set in the profile and in users.rate_app_shown before the dialog
                // opens, so the prompt is not offered again.
                GlobalVariables.userProfile.rateAppTime = 1;
                try {
                    SQLiteDatabase dBase = GlobalVariables.dbHelper.getWritableDatabase();
                    try {
                        dBase.execSQL("UPDATE users SET rate_app_shown = 1 WHERE user_name = ?;",
                                new Object[]{GlobalVariables.userProfile.getUserName()});
                    } finally {
                        dBase.close();
                    }
                } catch (SQLiteException e3) {
                    e3.printStackTrace();
                }

                GlobalVariables.logDebug();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_meb);
                // Both buttons just close the dialog and continue leaving the reader.
                builder.setPositiveButton("No, Thanks",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onBackPressedStage2();
                            }
                        });
                builder.setNegativeButton("Rate " + AppConfig.appName,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onBackPressedStage2();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onBackPressedStage2();
                    }
                });
                builder.setTitle("Rate " + AppConfig.appName);
                // The vendor codes "NIP", "CUB" and "ABC" get the English message; the others get
                // the language-mode 0 text.
                if (!"NIP".equals(AppConfig.vendorCode) && !"CUB".equals(AppConfig.vendorCode)
                        && !"ABC".equals(AppConfig.vendorCode)) {
                    builder.setMessage("\u0e16\u0e49\u0e32\u0e04\u0e38\u0e13\u0e25\u0e2d\u0e07\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19 "
                            + AppConfig.appName
                            + " \u0e41\u0e25\u0e49\u0e27 \u0e40\u0e01\u0e34\u0e14\u0e16\u0e39\u0e01\u0e08\u0e23\u0e34\u0e15\u0e2d\u0e22\u0e48\u0e32\u0e07\u0e08\u0e31\u0e07 \u0e2d\u0e22\u0e48\u0e32\u0e25\u0e37\u0e21\u0e42\u0e2b\u0e27\u0e15\u0e43\u0e2b\u0e49\u0e04\u0e30\u0e41\u0e19\u0e19 5 \u0e14\u0e32\u0e27\u0e01\u0e31\u0e19\u0e19\u0e30\u0e04\u0e30 \u0e40\u0e23\u0e32\u0e08\u0e30\u0e41\u0e2d\u0e1a\u0e1b\u0e25\u0e37\u0e49\u0e21\u0e04\u0e38\u0e13\u0e2d\u0e22\u0e48\u0e32\u0e07\u0e41\u0e23\u0e07");
                } else {
                    builder.setMessage("Please help us rate " + AppConfig.appName
                            + ",. It takes less than a minute. Thank you for your support!");
                }
                builder.show();
            }
        } else {
            onBackPressedStage2();
        }
    }

    /**
     * Final exit step: saves the position, sets a RESULT_CANCELED result with the position in
     * ten-thousandths, clears the keep-screen-on flag and finishes.
     */
    private void onBackPressedStage2() {
        new StringBuilder("Exit viewer, currentPage = ").append(currentPage);
        GlobalVariables.logDebug();
        this.saveCurrentPosition();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("currentPage", currentPage * 10000 / totalPages);

        setResult(RESULT_CANCELED, returnIntent);
        if (hasResumed) {
            returnIntent.putExtra("message", "checkIsMyBooksValidAsync");
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // isClosing records that the reader is on its way out.
        isClosing = true;
        finish();
    }

    /**
     * Writes the chapter and the position in ten-thousandths to mybooks, with the current time in
     * the chosen last-open column. With no profile or no database helper the reader closes with
     * RESULT_OK instead.
     */
    private void saveCurrentPosition() {
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.logDebug();
            GlobalVariables.loadUserProfile(this);
            if (GlobalVariables.userProfile == null) {
                Intent returnIntent = new Intent();
                if (hasResumed) {
                    returnIntent.putExtra("message", "checkIsMyBooksValidAsync");
                }
                setResult(RESULT_OK, returnIntent);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
                return;
            }
        }
        if (GlobalVariables.dbHelper == null) {
            GlobalVariables.logDebug();
            Intent returnIntent = new Intent();
            if (hasResumed) {
                returnIntent.putExtra("message", "checkIsMyBooksValidAsync");
            }
            setResult(RESULT_OK, returnIntent);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            finish();
        } else {

            // A zero page count would divide by zero, so nothing is written then. Page 3 of 12 is
            // stored as 3 * 10000 / 12 = 2500.
            if (totalPages != 0) {
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar cal = Calendar.getInstance();

                new StringBuilder("UPDATE mybooks SET current_page = ").append(currentPage * 10000 / totalPages)
                        .append(", current_chapter = ").append(currentChapter).append(", ")
                        .append(lastOpenDateColumn).append(" = \"").append(formatter.format(cal.getTime()))
                        .append("\" WHERE user_name = \"").append(GlobalVariables.userProfile.getUserName())
                        .append("\" AND book_id = ").append(bookId).append(";");
                GlobalVariables.logDebug();

                try {
                    SQLiteDatabase dBase = GlobalVariables.dbHelper.getWritableDatabase();
                    try {
                        dBase.execSQL("UPDATE mybooks SET current_page = ?, current_chapter = ?, "
                                        + lastOpenDateColumn + " = ? WHERE user_name = ? AND book_id = ?;",
                                new Object[]{currentPage * 10000 / totalPages, currentChapter,
                                        formatter.format(cal.getTime()),
                                        GlobalVariables.userProfile.getUserName(), bookId});
                    } finally {
                        dBase.close();
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds a reading_history row with today's date for this user and book, shifted by the
     * profile's time difference in seconds. A database that cannot be opened skips the write.
     */
    private void storeReadingHistory() {
        Calendar cal = GregorianCalendar.getInstance();
        // The time difference is stored as bytes and turned into seconds with
        // MyBookActivity.bytesToLong, then into milliseconds.
        cal.setTimeInMillis(cal.getTimeInMillis()
                + MyBookActivity.bytesToLong(GlobalVariables.userProfile.getTimeDiff()) * 1000L);
        SQLiteDatabase dBase = null;
        try {
            dBase = GlobalVariables.dbHelper.getWritableDatabase();
        } catch (SQLiteException e1) {
            return;
        }

        try {
            String userName = GlobalVariables.userProfile.getUserName();
            String readingDate = GlobalVariables.formatDateInLocale(cal.getTime(), Locale.US);
            new StringBuilder("Store reading history of ").append(userName).append(" book id:").append(bookId)
                    .append(" reading date: ").append(readingDate);
            GlobalVariables.logInfo();

            // INSERT OR IGNORE lets SQLite skip a row that would break a uniqueness constraint on
            // the table.
            dBase.execSQL("INSERT OR IGNORE INTO reading_history (user_name,book_id,reading_date) values (?,?,?);",
                    new Object[]{userName, bookId, readingDate});
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (dBase != null) {
                dBase.close();
            }
        }
    }

    /**
     * Startup order: check the profile, read the book extras, set the secure flag, bind views,
     * wire the controls, open the book, then create the Facebook helper. openBook needs the extras
     * and views, so those steps must come first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalVariables.logDebug();
        if (GlobalVariables.userProfile == null) {
            LogD("Check", "GlobalVariables.loadUserProfile");
            GlobalVariables.loadUserProfile(this);
            if (GlobalVariables.userProfile == null) {
                Intent returnIntent = new Intent();
                if (hasResumed) {
                    returnIntent.putExtra("message", "checkIsMyBooksValidAsync");
                }
                setResult(RESULT_OK, returnIntent);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
                return;
            }
        }

        // These extras are read before openBook, which passes them to the decoder and uses bookId
        // in every query.
        this.bookName = getIntent().getStringExtra("bookName");
        this.categoryName = getIntent().getStringExtra("categoryName");
        this.publisherName = getIntent().getStringExtra("publisherName");
        this.bookId = getIntent().getExtras().getString("bookIdStr");
        this.validThroughDate = getIntent().getStringExtra("valid_through_date");
        if (this.validThroughDate == null)
            this.validThroughDate = "";

        String allowCaptureCode = getIntent().getStringExtra("allowCaptureCode");
        // disable screenshot unless capture is allowed for this user and book
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && !Book2.verifyHash(GlobalVariables.userProfile.getCode(), bookId, allowCaptureCode)) {
            // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        bindViews();

        Handler handler = new Handler();
        // The posted call runs after onCreate has returned, so it rebuilds the bookmark dialog a
        // second time after openBook has built it.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                setupBookmarkDialog();
            }
        });

        // Builds the dialog on demand if it does not exist yet; setupBookmarkDialog later installs
        // its own handler on this button.
        this.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookmarkDialog == null) {
                    setupBookmarkDialog();
                }
                bookmarkDialog.show();

            }
        });

        // Dragging moves the active view straight to the chosen page; on release the bar is put
        // back to currentPage and follows onPageChanged from then on.
        this.pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    activeWebView.goToPage(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setProgress(currentPage);
            }
        });
        // Flips between left and right hand, updates the icon and label, and stores 1 or -1 in
        // users.useRightHand. The button, its layout and its label share this listener.
        View.OnClickListener ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handMode == 1) {
                    handModeButton.setImageResource(R.drawable.iconhandleftnew);
                    if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                        handModeLabel.setText("\u0e16\u0e37\u0e2d\u0e21\u0e37\u0e2d\u0e0b\u0e49\u0e32\u0e22");
                    } else {
                        handModeLabel.setText("LeftHand");
                    }
                    handMode = -1;
                } else {
                    handModeButton.setImageResource(R.drawable.iconhandrightnew);
                    if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                        handModeLabel.setText("\u0e16\u0e37\u0e2d\u0e21\u0e37\u0e2d\u0e02\u0e27\u0e32");
                    } else {
                        handModeLabel.setText("RightHand");
                    }
                    handMode = 1;
                }

                // update in DB
                if (GlobalVariables.userProfile == null) {
                    GlobalVariables.loadUserProfile(EpubReaderActivity.this);
                }
                try {
                    GlobalVariables.dbHelper.getWritableDatabase().execSQL(
                            "UPDATE users SET useRightHand = ? WHERE user_name = ?;",
                            new Object[]{handMode == 1 ? 1 : -1,
                                    GlobalVariables.userProfile.getUserName()});
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }

            }
        };
        this.handModeButton.setOnClickListener(ol);
        this.handModeLayout.setOnClickListener(ol);
        this.handModeLabel.setOnClickListener(ol);

        // The table-of-contents, share, orientation and font controls each just open their dialog,
        // built in openBook or, for share, on first use.
        ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tocDialog.show();
            }
        };
        this.tocButton.setOnClickListener(ol);
        this.tocButtonLabel.setOnClickListener(ol);
        this.tocButtonLayout.setOnClickListener(ol);

        ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        };
        this.reviewButton.setOnClickListener(ol);
        this.reviewButtonLabel.setOnClickListener(ol);
        this.reviewButtonLayout.setOnClickListener(ol);

        ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orientationDialog.show();
            }
        };
        this.lockOrientationButton.setOnClickListener(ol);
        this.lockOrientationLabel.setOnClickListener(ol);
        this.lockOrientationLayout.setOnClickListener(ol);

        fontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontDialog.show();
            }
        });

        // Typefaces are set after bindViews, which created them from the assets.
        fontButton.setTypeface(readerTypeface);
        normalThemeButton.setTypeface(readerTypeface);
        sepiaThemeButton.setTypeface(readerTypeface);
        nightThemeButton.setTypeface(readerTypeface);
        fontSizeSmallestButton.setTypeface(readerTypeface);
        fontSizeSmallButton.setTypeface(readerTypeface);
        fontSizeMediumButton.setTypeface(readerTypeface);
        fontSizeLargeButton.setTypeface(readerTypeface);
        fontSizeXLargeButton.setTypeface(readerTypeface);
        fontSizeXxLargeButton.setTypeface(readerTypeface);
        fontSizeXxxLargeButton.setTypeface(readerTypeface);

        tocButtonLabel.setTypeface(readerTypeface);
        lockOrientationLabel.setTypeface(readerTypeface);
        reviewButtonLabel.setTypeface(readerTypeface);
        handModeLabel.setTypeface(readerTypeface);
        currentPageView.setTypeface(readerTypeface);
        totalPageView.setTypeface(readerTypeface);
        titleBarLabel.setTypeface(uiTypeface);
        bookTitleView.setTypeface(uiTypeface);
        bookAuthorView.setTypeface(uiTypeface);
        // openBook runs after all listeners exist; it may finish the activity when the book cannot
        // be opened.
        openBook();

        // fbHelper must follow the lifecycle from here on, because onActivityResult passes share
        // and login results to it.
        fbHelper = new UiLifecycleHelper(this, FacebookManager.callback);
        fbHelper.onCreate(savedInstanceState);

    }

    /**
     * Frees the two image bitmaps and releases the chapters of all three web views before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        // The bitmap is detached from the view before recycle, so the view never draws a recycled
        // bitmap.
        if (currentPageImage != null && currentPageImage.getDrawable() != null) {
            BitmapDrawable bd = ((BitmapDrawable) currentPageImage.getDrawable());
            Bitmap b = bd.getBitmap();
            currentPageImage.setImageDrawable(null);
            b.recycle();
        }
        if (nextChapterImage != null && nextChapterImage.getDrawable() != null) {
            BitmapDrawable bd = ((BitmapDrawable) nextChapterImage.getDrawable());
            Bitmap b = bd.getBitmap();
            nextChapterImage.setImageDrawable(null);
            b.recycle();
        }
        if (webViews != null) {
            for (MebEpubWebView view : webViews) {
                view.releaseChapter();
                view.stopLoading();
            }
        }

        isClosing = true;
        System.gc();
        super.onDestroy();
    }

    // Handles the Back, Menu key presses
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // An open popup in the active web view takes the key first and is dismissed.
        if (activeWebView.getPopupWindow() != null && activeWebView.getPopupWindow().isShowing()) {
            activeWebView.getPopupWindow().dismiss();
            return true;
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back with the controls visible only hides them; otherwise the key goes to
                    // the superclass. Menu always toggles the controls.
                    if (controlBar.getVisibility() == View.VISIBLE) {
                        this.toggleControls();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                    this.toggleControls();
                    return true;
                default:
                    break;
            }

            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * On pause: reads the user's sync setting, sends the current position to the server when sync
     * is on, saves it locally, updates the timestamp through MyBookActivity and stops auto
     * focusing in all three web views.
     */
    @Override
    public void onPause() {
        super.onPause();
        // isSetCurrentPage is cleared here, so the send below is decided by the sync setting
        // alone.
        isSetCurrentPage = false;
        new StringBuilder("isSetCurrentPage = ").append(isSetCurrentPage);
        GlobalVariables.logInfo();

        if (!isSetCurrentPage) {
            try {

                // The sync flag comes from users.is_sync_reading_page_enabled; a database error
                // counts as off.
                SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();

                isOpenBookCalled = true;
                new StringBuilder("isCalluserOpenBook = ").append(isOpenBookCalled);
                GlobalVariables.logInfo();
                syncReadingEnabled = 0;

                Cursor cursor = db.rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[]{
                        GlobalVariables.userProfile.getUserName()
                });
                try {
                    cursor.moveToFirst();
                    syncReadingEnabled = cursor.getInt(cursor.getColumnIndex("is_sync_reading_page_enabled"));
                } finally {
                    cursor.close();
                }
            } catch (SQLiteException e) {
                syncReadingEnabled = 0;
            }
            if (syncReadingEnabled == 1) {
                new StringBuilder("call userSetCurrentReadingPage = ").append(!isSetCurrentPage);
                GlobalVariables.logInfo();

                if (GlobalVariables.userProfile == null) {
                    GlobalVariables.loadUserProfile(this);
                }

                JSONObject jsonObjSend = new JSONObject();

                String user_token = GlobalVariables.userProfile.filePath;
                try {
                    jsonObjSend.put("token", user_token);
                    jsonObjSend.put("book_id", bookId);
                    jsonObjSend.put("current_chapter_epub", currentChapter);
                    // The server gets the same position form as the database: chapter index and
                    // ten-thousandths of the chapter.
                    jsonObjSend.put("current_position_epub", currentPage * 10000 / totalPages);
                    jsonObjSend.put("app_id", AppConfig.appCode);
                    jsonObjSend.put("app_type_id", AppConfig.storeType);
                    jsonObjSend.put("app_platform", "AND");
                    String verisonName = "" + this.getPackageManager().
                            getPackageInfo(this.getPackageName(), 0).versionName;
                    jsonObjSend.put("app_ver", verisonName);
                } catch (JSONException e) {
                    e.printStackTrace();

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                new StringBuilder("json send :: ").append(jsonObjSend.toString());
                GlobalVariables.logDebug();
                new HttpRequestTask("userSetCurrentReadingPage", "MyBook",
                        "userSetCurrentReadingPage", jsonObjSend, this, false).execute(apiUrl);
                isSetCurrentPage = true;
            }
        }

        // The local save runs whether or not the server call was made.
        saveCurrentPosition();

        boolean flagOn = AppConfig.isFlagOn;
        MyBookActivity.updateTimeStamp((byte[]) null);
        for (MebEpubWebView view : webViews) {
            view.stopAutoFocusing();
        }
    }

    /**
     * Coming back after a stop shows the loading dialog. With sync on, the server reply (or the
     * offline path) closes it; with sync off a reading-history row is written instead.
     */
    @Override
    protected void onRestart() {
        showLoadingDialog("Connect to server", "Syncing current page from server.....");
        if (syncReadingEnabled == 1) {
            syncCurrentPageFromServer();
        } else {
            // add to reading history
            if (!"".equals(validThroughDate)) {
                storeReadingHistory();
            }
        }
        super.onRestart();
    }

    /**
     * Marks the reader as resumed and repeats the profile check, then syncs or writes reading
     * history using the sync setting read in the last onPause.
     */
    @Override
    public void onResume() {
        hasResumed = true;
        isPaused = false;
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.logDebug();
            GlobalVariables.loadUserProfile(this);
            if (GlobalVariables.userProfile == null) {
                Intent returnIntent = new Intent();
                if (hasResumed) {
                    returnIntent.putExtra("message", "checkIsMyBooksValidAsync");
                }
                setResult(RESULT_OK, returnIntent);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
                return;
            }
        }

        // sync start reading from server
        if (syncReadingEnabled == 1) {
            // On the first resume after creation no pause has run yet, so syncReadingEnabled is
            // still 0 and history is written instead.
            syncCurrentPageFromServer();
        } else {
            // add to reading history
            if (!"".equals(validThroughDate)) {
                storeReadingHistory();
            }
        }

        GlobalVariables.logDebug();
        super.onResume();
    }

    /**
     * Handles a tap on a size toggle: a tap on the one already chosen only keeps it checked; any
     * other toggle applies its size to the views and stores it in users.fontSize.
     */
    public void onToggleTextSize(View v) {
        // Starts at -1 so the smallest button, which does not set it, stores -1, the value
        // loadUserReaderSettings maps back to buttonSSS.
        int size = -1;
        scheduleControlsHide(5000);
        if (fontSizeGroup.getCheckedRadioButtonId() == v.getId()) {
            ((ToggleButton) v).setChecked(true);
        } else {
            fontSizeGroup.check(v.getId());
            switch (v.getId()) {
                case R.id.buttonSSS:
                    changeTextSize(-1);
                    break;
                case R.id.buttonSS:
                    changeTextSize(0);
                    size = 0;
                    break;
                case R.id.buttonS:
                    changeTextSize(1);
                    size = 1;
                    break;
                case R.id.buttonM:
                    changeTextSize(2);
                    size = 2;
                    break;
                case R.id.buttonL:
                    changeTextSize(3);
                    size = 3;
                    break;
                case R.id.buttonXL:
                    changeTextSize(4);
                    size = 4;
                    break;
                case R.id.buttonXXL:
                    changeTextSize(5);
                    size = 5;
                    break;
                default:
                    // An unknown id stores size 2 without changing the text.
                    size = 2;
                    break;
            }
            if (GlobalVariables.userProfile == null) {
                GlobalVariables.loadUserProfile(this);
            }
            try {
                SQLiteDatabase dBase = GlobalVariables.dbHelper.getWritableDatabase();
                try {
                    dBase.execSQL("UPDATE users SET fontSize = ? WHERE user_name = ?;",
                            new Object[]{String.valueOf(size), GlobalVariables.userProfile.getUserName()});
                } finally {
                    dBase.close();
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Handles a tap on a theme toggle: applies the chosen colours to the three web views, the
     * chapter image and the title texts, and stores the theme name in users.colorMode.
     */
    public void onToggleTheme(View v) {
        scheduleControlsHide(5000);
        if (themeGroup.getCheckedRadioButtonId() == v.getId()) {
            ((ToggleButton) v).setChecked(true);
        } else {
            // Starts as the first theme name, so an unknown id stores theme 0.
            String colorMode = ThaiHtmlFormatter.themeNames[0];
            themeGroup.check(v.getId());
            switch (v.getId()) {
                case R.id.buttonNormal:
                    this.currentWebView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    this.currentWebView.reloadWithColorMode(0);

                    this.nextWebView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    // As in changeTextSize, a neighbour gets the colour mode only when its
                    // getChapterIndex() is a valid spine index. The background is set on all three
                    // views.
                    if (this.nextWebView.getChapterIndex() >= 0
                            && this.nextWebView.getChapterIndex() <= opfPackage.spineItems.size() - 1) {
                        this.nextWebView.reloadWithColorMode(0);
                    }
                    this.previousWebView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    if (this.previousWebView.getChapterIndex() >= 0
                            && this.previousWebView.getChapterIndex() <= opfPackage.spineItems.size() - 1) {
                        this.previousWebView.reloadWithColorMode(0);
                    }
                    colorMode = ThaiHtmlFormatter.themeNames[0];
                    nextChapterImage.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    bookAuthorView.setTextColor(Color.parseColor("#3C1400"));
                    bookTitleView.setTextColor(Color.parseColor("#3C1400"));
                    GlobalVariables.logInfo();
                    break;
                case R.id.buttonSepia:
                    this.currentWebView.setBackgroundColor(Color.parseColor("#F5EFDC"));
                    this.currentWebView.reloadWithColorMode(1);

                    this.nextWebView.setBackgroundColor(Color.parseColor("#F5EFDC"));
                    if (this.nextWebView.getChapterIndex() >= 0
                            && this.nextWebView.getChapterIndex() <= opfPackage.spineItems.size() - 1) {
                        this.nextWebView.reloadWithColorMode(1);
                    }
                    this.previousWebView.setBackgroundColor(Color.parseColor("#F5EFDC"));
                    if (this.previousWebView.getChapterIndex() >= 0
                            && this.previousWebView.getChapterIndex() <= opfPackage.spineItems.size() - 1) {
                        this.previousWebView.reloadWithColorMode(1);
                    }
                    colorMode = ThaiHtmlFormatter.themeNames[1];
                    nextChapterImage.setBackgroundColor(Color.parseColor("#F5EFDC"));
                    bookAuthorView.setTextColor(Color.parseColor("#3C1400"));
                    bookTitleView.setTextColor(Color.parseColor("#3C1400"));
                    GlobalVariables.logInfo();
                    break;
                case R.id.buttonNight:
                    this.currentWebView.setBackgroundColor(Color.parseColor("#000000"));
                    this.currentWebView.reloadWithColorMode(2);

                    this.nextWebView.setBackgroundColor(Color.parseColor("#000000"));
                    if (this.nextWebView.getChapterIndex() >= 0
                            && this.nextWebView.getChapterIndex() <= opfPackage.spineItems.size() - 1) {
                        this.nextWebView.reloadWithColorMode(2);
                    }
                    this.previousWebView.setBackgroundColor(Color.parseColor("#000000"));
                    if (this.previousWebView.getChapterIndex() >= 0
                            && this.previousWebView.getChapterIndex() <= opfPackage.spineItems.size() - 1) {
                        this.previousWebView.reloadWithColorMode(2);
                    }
                    colorMode = ThaiHtmlFormatter.themeNames[2];
                    nextChapterImage.setBackgroundColor(Color.parseColor("#000000"));
                    bookAuthorView.setTextColor(Color.parseColor("#FEFCF1"));
                    bookTitleView.setTextColor(Color.parseColor("#FEFCF1"));
                    GlobalVariables.logInfo();
                    break;
                default:
                    break;
            }
            if (GlobalVariables.userProfile == null) {
                GlobalVariables.loadUserProfile(this);
            }
            if (v.getId() != R.id.buttonSepia) {
                GlobalVariables.userProfile.mode = colorMode;
            }
            // A database error only prints; the theme stays applied on screen.
            try {
                SQLiteDatabase dBase = GlobalVariables.dbHelper.getWritableDatabase();
                try {
                    dBase.execSQL("UPDATE users SET colorMode = ? WHERE user_name = ?;",
                            new Object[]{colorMode, GlobalVariables.userProfile.getUserName()});
                } finally {
                    dBase.close();
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    // used for toggle group
    static final RadioGroup.OnCheckedChangeListener toggleCheckListener;

    static {
        String[] shareOptions = {"Share To Facebook", "Add Review & Rating"};
        // Checks only the toggle with the given id among the group's children, which must all be
        // ToggleButtons for the cast to work.
        toggleCheckListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                // check only the button with the given id
                for (int j = 0; j < group.getChildCount(); j++) {
                    final ToggleButton view = (ToggleButton) group.getChildAt(j);
                    view.setChecked(view.getId() == checkedId);
                }
            }
        };
    }

    /**
     * Adds an entry for the current chapter and page, re-sorts and saves, then rebuilds the list
     * adapter. Duplicates are filtered by the add button before this is called.
     */
    public final void addBookmark() {
        if (this.bookmarks == null) {
            this.bookmarks = new ArrayList<BookmarkEntry>();

        }

        this.bookmarks.add(new BookmarkEntry(currentChapter, currentPage, totalPages));
        sortBookmarks();
        saveBookmarks();
        bookmarkAdapter = new BookmarkAdapter(EpubReaderActivity.this, bookmarks);
        this.bookmarkList.setAdapter(bookmarkAdapter);
    }

    /**
     * Lists each top-level table-of-contents entry followed by whatever its flatten() returns; a
     * null result adds nothing for that root.
     */
    private ArrayList<NavPoint> flattenToc() {
        ArrayList<NavPoint> ret = new ArrayList<NavPoint>();
        for (NavPoint entry : tocRoots) {
            ret.add(entry);
            ArrayList<NavPoint> children = entry.flatten();
            if (children != null)
                ret.addAll(children);
        }
        return ret;
    }

    /**
     * List rows for the font dialog: the family name in the reader typeface and a sample text in
     * that family, loaded from "fonts/" plus the file name.
     */
    final class FontFamilyAdapter extends ArrayAdapter<String> {

        private Context context;
        private String[] fontNames;
        private String[] fontFiles;

        public FontFamilyAdapter(Context context, String[] fontNames, String[] fontFiles) {

            super(context, R.layout.epubfontrowlayout, fontNames);
            this.fontNames = fontNames;
            this.fontFiles = fontFiles;

            this.context = context;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A recycled row is reused as it is; only a missing one is inflated.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.epubfontrowlayout, parent, false);
            }

            TextView fontFamTextView = (TextView) convertView
                    .findViewById(R.id.epubFontFamilyCellRowTextView);
            fontFamTextView.setText(fontNames[position]);
            fontFamTextView.setPadding((int) (5 * layoutScale), (int) (10 * layoutScale),
                    (int) (5 * layoutScale), (int) (10 * layoutScale));

            fontFamTextView.setTextSize(35.0f * fontScale);
            fontFamTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            fontFamTextView.setTypeface(readerTypeface);

            TextView exampleTextView = (TextView) convertView
                    .findViewById(R.id.epubFontFamilyCellRowExampleTextView);
            // Row 0 keeps the typeface the row already has instead of loading a file.
            if (position != 0) {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/"
                        + fontFiles[position]);
                exampleTextView.setTypeface(typeface);
            }
            exampleTextView.setText("\u0e15\u0e31\u0e27\u0e2d\u0e22\u0e48\u0e32\u0e07");
            exampleTextView.setTextSize(35.0f * fontScale);

            LinearLayout panel = (LinearLayout) convertView.findViewById(R.id.epubfontRowBg);
            panel.setBackgroundColor(0xFF000000);
            return convertView;

        }

    }

    /**
     * List rows for the share dialog, built from the same row layout as the font list.
     */
    final class ShareOptionAdapter extends ArrayAdapter<String> {

        private Context context;
        private ArrayList<String> items;

        public ShareOptionAdapter(Context context, ArrayList<String> options) {

            super(context, R.layout.epubfontrowlayout, options);
            this.items = options;
            this.context = context;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.epubfontrowlayout, parent, false);
            }

            TextView fontFamTextView = (TextView) convertView
                    .findViewById(R.id.epubFontFamilyCellRowTextView);
            fontFamTextView.setText(items.get(position));
            fontFamTextView.setPadding((int) (10 * layoutScale), (int) (10 * layoutScale),
                    (int) (5 * layoutScale), (int) (10 * layoutScale));

            fontFamTextView.setTextSize(35.0f * fontScale);
            fontFamTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            fontFamTextView.setTypeface(readerTypeface);

            LinearLayout panel = (LinearLayout) convertView.findViewById(R.id.epubfontRowBg);
            panel.setBackgroundColor(0xFF000000);
            return convertView;

        }

    }

    /**
     * List rows for the table of contents: the entry label (or "-") indented four spaces per level
     * and dimmed below level 1.
     */
    final class TocAdapter extends ArrayAdapter<NavPoint> {
        TocAdapter(Context context, ArrayList<NavPoint> spec) {
            super(context, R.layout.epubfontrowlayout, spec);
            entries = spec;
            this.context = context;
        }

        private ArrayList<NavPoint> entries;
        private Context context;

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.epubfontrowlayout, parent, false);
            }

            TextView cellText = (TextView) convertView
                    .findViewById(R.id.epubFontFamilyCellRowTextView);
            // A null entry or an empty or "null" label shows "-".
            if (entries.get(position) == null || "".equals(entries.get(position).navLabel)
                    || "null".equals(entries.get(position).navLabel)) {
                cellText.setText("-");
            } else {
                cellText.setText(entries.get(position).navLabel);
            }

            cellText.setPadding((int) (5 * layoutScale), (int) (10 * layoutScale),
                    (int) (5 * layoutScale), (int) (10 * layoutScale));
            if (GlobalVariables.isTablet(EpubReaderActivity.this)) {
                cellText.setTextSize(30.0f * fontScale);
            } else {
                cellText.setTextSize(35.0f * fontScale);
            }

            cellText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            cellText.setTypeface(readerTypeface);
            // level is read without the null check above, so every entry in the list must be
            // non-null.
            int level = entries.get(position).level;
            if (level == 1) {
                cellText.setTextColor(Color.parseColor("#FFffffff"));
            } else {
                cellText.setTextColor(Color.parseColor("#AAffffff"));
            }
            // Level 2 gives eight spaces in the indent view, level 1 gives four.
            String indent = "";
            for (int i = 0; i < level; i++) {
                indent += "    ";
            }
            TextView indentText = (TextView) convertView
                    .findViewById(R.id.epubFontFamilyCellRowIndentTextView);
            indentText.setText(indent);

            LinearLayout panel = (LinearLayout) convertView.findViewById(R.id.epubfontRowBg);
            panel.setBackgroundColor(0xFF000000);
            return convertView;

        }

    }

    /**
     * List rows for the orientation dialog; the row position picks the icon in the same order as
     * applyOrientation's modes.
     */
    final class OrientationAdapter extends ArrayAdapter<String> {

        private Context context;
        private String[] names;

        public OrientationAdapter(Context context, String[] orientationNames) {

            super(context, R.layout.epubfontrowlayout, orientationNames);
            this.names = orientationNames;

            this.context = context;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.orientationrowlayout, parent, false);
            }

            TextView orientationTextView = (TextView) convertView
                    .findViewById(R.id.orientationTextView);
            ImageView orientationIconView = (ImageView) convertView
                    .findViewById(R.id.orientationIcon);
            orientationTextView.setText(names[position]);
            switch (position) {
                case 1:
                    orientationIconView.setImageResource(R.drawable.iconmodeportrait);
                    break;
                case 2:
                    orientationIconView.setImageResource(R.drawable.iconmodelandscape);
                    break;
                default:
                    orientationIconView.setImageResource(R.drawable.iconmodeorientation);
                    break;
            }

            orientationTextView.setPadding((int) (5 * layoutScale), (int) (10 * layoutScale),
                    (int) (5 * layoutScale), (int) (10 * layoutScale));

            orientationTextView.setTextSize(35.0f * fontScale);
            orientationTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            orientationTextView.setTypeface(readerTypeface);
            LinearLayout panel = (LinearLayout) convertView.findViewById(R.id.orientationRowBg);
            panel.setBackgroundColor(0xFF000000);
            return convertView;

        }

    }

    /**
     * Bookmark rows showing the chapter title and the 1-based page of the saved page count, with a
     * remove icon.
     */
    final class BookmarkAdapter extends ArrayAdapter<BookmarkEntry> {

        private ArrayList<BookmarkEntry> bookmarks;
        private Context context;

        public BookmarkAdapter(Context context, ArrayList<BookmarkEntry> bookmarks) {
            // The superclass gets an array of nulls only so its count equals the list size; the
            // rows read from the bookmarks list.
            super(context, R.layout.epubfontrowlayout, new BookmarkEntry[bookmarks.size()]);
            this.bookmarks = bookmarks;
            this.context = context;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.bookmarkdialogrowlayout, parent, false);
            }
            TextView bookName = (TextView) convertView.findViewById(R.id.bookmarkRowTextView);
            ImageView bookmarkRowImage = (ImageView) convertView
                    .findViewById(R.id.bookmarkRowImage);

            // Pages are shown 1-based: position 2500 with pageCount 12 gives 3.05, so page 3,
            // shown as "p.4/12".
            bookName.setText(chapterTitle(bookmarks.get(position).chapter) + " - p."
                    + (bookmarks.get(position).getCurrentPage() + 1) + "/"
                    + bookmarks.get(position).pageCount);
            // The remove handler captures this row's position, and removeBookmark then gives the
            // list a new adapter.
            bookmarkRowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeBookmark(position);
                }
            });

            // On tablets the row text, padding and remove icon are enlarged; the icon becomes 48
            // dp square.
            if (GlobalVariables.isTablet(EpubReaderActivity.this)) {
                bookName.setTextSize(30f);
                convertView.setPadding(25, 0, 25, 0);

                bookmarkRowImage.getLayoutParams().width = (int) GlobalVariables.dpToPx(48.0f, EpubReaderActivity.this);
                bookmarkRowImage.getLayoutParams().height = (int) GlobalVariables.dpToPx(48.0f, EpubReaderActivity.this);
            }
            return convertView;
        }
    }
}
