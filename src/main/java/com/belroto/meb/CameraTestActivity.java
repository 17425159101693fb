/*
 * Lets the user find store books by scanning a barcode with the camera or typing a code, then
 * shows the matches in a paged list with cover thumbnails. Camera frames go through a ZBar
 * ImageScanner. A hit, the search button or the keyboard search action clears the list, releases
 * the camera and calls searchBooks, which posts a JSON request tagged with the keyword and page
 * number. Replies come back through getASKAsyncTaskFinishedResponseString, which dispatches on
 * that tag, fills bookRows (packed into BookPack rows in grid mode) and queues thumbnail work.
 * Paging state (currentPage, pageCount, isLoading) is shared by searchBooks, the reply handler and
 * onScroll, and thumbnail link lookups run one at a time from a queue kept in insertion order.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.BookListAdapter2;
import unnamed.BookPack;
import unnamed.BookSelectionListener;
import unnamed.FileDownloadTask;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import unnamed.StoreItem;

/**
 * Scroll events drive the loading of further result pages, and BookSelectionListener callbacks
 * from the list adapter open the detail screen.
 */
public class CameraTestActivity extends ASKActivity implements android.widget.AbsListView.OnScrollListener, BookSelectionListener {
   EditText searchEditText;
   ListView bookListView;
   /**
    * Rows shown by the adapter, in display order: single books, BookPack rows (bookId -5) that
    * hold several books, and loading placeholders (bookId -1). This same list instance is handed
    * to the adapter, so it is changed in place and never reassigned after onCreate.
    */
   private ArrayList<Book2> bookRows;
   private BookListAdapter2 bookAdapter;
   private Button scanButton;
   private Button searchButton;
   static {
      // Runs once when the class is initialized, so the native iconv library is loaded before
      // onCreate creates the ImageScanner.
      System.loadLibrary("iconv");
   }

   private LinearLayout headerBar;
   private RelativeLayout scanComponent;

   private Camera camera;
   private CameraPreview cameraPreview;
   private FrameLayout previewContainer;
   /**
    * Schedules autoFocusTask between focus attempts; onResume replaces it with a new Handler.
    */
   private Handler handler;

   /**
    * Configured in onCreate and shared by every preview frame; after a successful scan its results
    * are read back from it.
    */
   ImageScanner scanner;

   /**
    * True while frames are being scanned. autoFocusTask checks it before each focus call, so
    * clearing it ends the refocus loop. It is cleared on a hit and by releaseCamera, and set again
    * by resumeScanner.
    */
   private boolean previewing = true;
   private Typeface typeface;
   /**
    * Ever-increasing key for pendingThumbnailIds; because it only grows, the TreeMap's first key
    * is the oldest queued book.
    */
   private int thumbnailCounter = 0;
   /**
    * Queue of book ids waiting for a getBookThumbnailLink lookup, keyed by thumbnailCounter. An
    * entry stays until its lookup replies, so while a lookup is pending the head is the request in
    * flight.
    */
   private SortedMap<Integer,Integer> pendingThumbnailIds;
   /**
    * Maps a book id to the local file its thumbnail should be saved to. It is filled when a book
    * is queued and consumed when that book's link reply arrives.
    */
   private HashMap<Integer,String> thumbnailPaths;

   private int totalCount = 0;
   /**
    * Number of 80-item pages on the server for the current search. Zero means unknown, which lets
    * searchBooks send the first request even while loading. Example: a count of 170 gives
    * ceil(2.125) = 3.
    */
   private int pageCount = 0;
   /**
    * Last page received, taken from the reply tag; it is 0 before any reply. onScroll and
    * updateLoadingRow compare it with pageCount.
    */
   int currentPage;
   private int requestedPage;
   /**
    * Keyword of the last search. searchBooks clears rows and paging when a different keyword
    * arrives, and onScroll loads more only while the text field still equals it.
    */
   private String searchKeyword = "";
   private String filterType = "";
   private String priceFilter = "";
   private String sortField = "";
   private String sortOrder = "";
   /**
    * Visible window from the last onScroll. When a thumbnail download finishes, the list is
    * refreshed only if that book lies in this window.
    */
   private int firstVisibleItem = 0;
   private int visibleItemCount = 0;
   /**
    * Size factors computed once in onCreate; they size the header, the text field and the buttons
    * for the "ASK" and "NIP" vendor codes.
    */
   private float scaleX = 1;
   private float scale = 1;
   private float textScale = 1;
   /**
    * Set just before a search request goes out and cleared when its reply is handled.
    */
   private boolean isLoading = false;
   /**
    * Guards requestThumbnailLink so that at most one link lookup is outstanding; it is cleared
    * when that lookup replies.
    */
   private boolean thumbnailLinkPending = false;
   /**
    * showBookList builds and attaches the adapter on its first call only; later calls just notify
    * it.
    */
   private boolean adapterNotSet = true;

   private TextView manualEntryTextView;

   /**
    * Tells resumeScanner to restart the preview. It is set after a successful scan and in onPause,
    * and cleared when the restart happens.
    */
   private boolean needsPreviewRestart = false;

   /**
    * Walks the entries in ascending key order and returns the first key mapped to an equal value,
    * or null when none matches. The value must not be null, since equals is called on it. Example:
    * in {1→42, 2→57}, looking up 57 gives 2, and 99 gives null.
    */
   private static <T, E> T findKeyByValue(SortedMap<T, E> map, E value) {
      for (Map.Entry<T, E> entry : map.entrySet()) {
         if (value.equals(entry.getValue())) {
            return entry.getKey();
         }
      }
      return null;
   }

   /**
    * Applies the visibility to the scanner container and to each of its direct children; deeper
    * descendants keep their own setting.
    */
   private void setScanComponentVisibility(int visibilityState) {
      scanComponent.setVisibility(visibilityState);
      LogD("check","child count "+scanComponent.getChildCount()+" ::"+previewContainer.getChildCount());
      for(int i = 0; i < scanComponent.getChildCount(); i++) {
         scanComponent.getChildAt(i).setVisibility(visibilityState);
         LogD("check",scanComponent.getChildAt(i).getClass()+" "+i+" visiblility: "+visibilityState);
      }
   }

   /**
    * Sends one page request for value. A keyword different from the last one clears the rows and
    * resets paging, while the same keyword continues with the page after currentPage, which is how
    * onScroll loads more. Offline or empty input only shows an alert. The request tag carries the
    * keyword and the page so the reply handler can recover both.
    */
   private void searchBooks(String value) {
      if (!checkInternetConnection()) {
         if ("NIP".equals(AppConfig.vendorCode)) {
            showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
         }
         else {
            showAlertMessage("No internet connection. Cannot load website");
         }
         return;
      }

      // Only null and "" are refused here; any non-empty text, even a single character, is
      // searched.
      if (value == null || "".equals(value)) {
         showAlertMessage("No keyword to search or keyword is too short");
         return;
      }

      bookListView.setVisibility(View.VISIBLE);
      setScanComponentVisibility(View.INVISIBLE);
      // Rows are kept when the keyword repeats, so later pages append to the list already shown.
      if (searchKeyword != null && !searchKeyword.equals(value)) {
         if (bookRows != null) {
            bookRows.clear();
         }
         currentPage = 0;
         pageCount = 0;
      }

      searchKeyword = value;
      // The search is fixed to ISBN, all prices, newest first. After lowercasing, this yields
      // filter "isbn", sort "date" and order "desc" below.
      filterType = "ISBN";
      priceFilter = "All";
      sortField = "Date";
      sortOrder = "Descending";

      int nextPage = currentPage + 1;
      // skip while a request is running or all pages are loaded, unless the page count is still unknown
      if (isLoading && pageCount > 0) {
         return;
      }
      if (currentPage >= pageCount && pageCount > 0) {
         return;
      }
      requestedPage = currentPage;
      // nextPage is recomputed from requestedPage and gets the same value. Example: with
      // currentPage 0 it asks for page 1. After the reply for page 2 with a count of 170 (3
      // pages), the next call asks for page 3, and once currentPage is 3 the guard above returns.
      nextPage = requestedPage + 1;
      new StringBuilder("currentPageTab1 ").append(currentPage).append(" nextPage ").append(nextPage).append(" pageCount ").append(pageCount);
      GlobalVariables.logPaging();

      String searchType = filterType.toLowerCase();
      String searchPriceFilter = priceFilter.toLowerCase();
      String searchSortType = sortField.toLowerCase();
      String searchOrderType = sortOrder.toLowerCase();

      String filtertypeStr = "title";
      if (searchType == null) {
         searchType = "title";
         filtertypeStr = searchType;
      }
      // Only a filter containing "keyword" is sent as "tag"; anything else, here "isbn", goes
      // through unchanged.
      if (searchType.contains("keyword")) {
         filtertypeStr = "tag";
      }
      else {
         filtertypeStr = searchType;
      }

      String sorttypeStr = "date";
      // The checks run in order: "best seller", then "price", then "rating". Anything else keeps
      // "date".
      if (searchSortType.contains("best seller")) {
         sorttypeStr = "sale_count";
      }
      else if (searchSortType.contains("price")) {
         sorttypeStr = "book_baht_price";
      }
      else if (searchSortType.contains("rating")) {
         sorttypeStr = "rating";
      }

      String sortorderStr = "desc";
      if (searchOrderType.contains("ascending")) {
         sortorderStr = "asc";
      }
      else {
         sortorderStr = "desc";
      }

      // If the package lookup fails, the request still goes out with an empty app_ver.
      String versionName = "";
      try {
         versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
      }
      catch (PackageManager.NameNotFoundException e1) {
         e1.printStackTrace();
      }

      JSONObject jsonStructure = new JSONObject();
      try {

         JSONObject filterTag = new JSONObject();
         filterTag.put("type", filtertypeStr);
         filterTag.put("value", value);

         JSONObject sortTag = new JSONObject();
         sortTag.put("type", sortorderStr);
         sortTag.put("by", sorttypeStr);

         jsonStructure.put("filter", filterTag);
         jsonStructure.put("sort", sortTag);
         jsonStructure.put("price", searchPriceFilter);
         jsonStructure.put("app_id", AppConfig.appCode);
         jsonStructure.put("app_type_id", AppConfig.storeType);
         jsonStructure.put("app_platform", "AND");
         jsonStructure.put("app_ver", versionName);
         // The page size of 80 matches the 80.0 divisor the reply handler uses to turn the
         // returned count into pageCount.
         jsonStructure.put("result_per_page", "80");
         jsonStructure.put("page_no", String.valueOf(nextPage));

         // bundle_type is sent only while a current book is set globally.
         if(GlobalVariables.currentBook != null) {
            jsonStructure.put("bundle_type", GlobalVariables.currentBook.bundleType);
         }

         jsonStructure.toString(7);
         GlobalVariables.logRequest();
      }
      catch (JSONException e1) {
         e1.printStackTrace();
      }

      // isLoading is set before the request, so once pageCount is known onScroll cannot start a
      // second fetch. The blocking dialog appears only for the first page of a fresh search; later
      // pages load behind the placeholder row.
      isLoading = true;
      if (pageCount == 0 && currentPage == 0) {
         showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
      }

      // Example tag: keyword "abc" on page 1 gives "userSearchItems_/abc:1". The reply handler
      // reads the page after the first colon and, for promo results, the text between the slash
      // and that colon.
      new HttpRequestTask("userSearchItems_/" + value + ":" + nextPage, "Store", "userSearchItems", jsonStructure, this, false).execute(serverUrl);

      LogD("Check", "Send messege to server for: " + value);

   }


   /**
    * Called for each preview frame while the callback is set. The frame bytes are wrapped as a
    * Y800 (8-bit grayscale) image of the current preview size and scanned, and a nonzero result
    * means symbols were found. On a hit, scanning stops and the decoded text is searched through
    * the same steps the search button uses.
    */
   final class CameraOnPreviewFrameCallback implements Camera.PreviewCallback {
      @Override
      public void onPreviewFrame(byte[] data, Camera camera) {
         Camera.Parameters parameters = camera.getParameters();
         Camera.Size size = parameters.getPreviewSize();

         Image barcode = new Image(size.width, size.height, "Y800");
         barcode.setData(data);
         int result = scanner.scanImage(barcode);

         if (result != 0) {
            previewing = false;
            // The callback is removed before stopPreview so that no further frame reaches this
            // method after the hit.
            CameraTestActivity.this.camera.setPreviewCallback(null);
            CameraTestActivity.this.camera.stopPreview();

            SymbolSet syms = scanner.getResults();
            // Each symbol overwrites the text field, so when one frame holds several symbols the
            // last one is searched. needsPreviewRestart is set only when at least one symbol
            // exists, so that going back to the scanner restarts the preview.
            for (Symbol sym : syms) {
               searchEditText.setText(sym.getData());
               needsPreviewRestart = true;

               LogD("Check", "Reading...");
            }

            String value = searchEditText.getText().toString();

            // currentPage drops to 0 but pageCount is kept, so rescanning the same code asks for
            // page 1 again. A different code is fully reset inside searchBooks.
            currentPage = 0;
            bookRows.clear();
            showBookList();

            // The camera is freed while results are shown; resumeScanner opens it again.
            releaseCamera();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            bookRows.clear();

            searchBooks(value);
         }
      }
   };

   // Mimic continuous auto-focusing
   Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
      @Override
      public void onAutoFocus(boolean success, Camera camera) {
         // The success flag is ignored. After every attempt the next one is scheduled 1000 ms
         // later through handler, giving about one focus cycle per second while previewing.
         handler.postDelayed(autoFocusTask, 1000);
      }
   };

   private Runnable autoFocusTask = new Runnable() {
      @Override
      public void run() {
         LogD("check", "previewing: " + previewing);
         // Focus is re-armed only while previewing. An exception from autoFocus is printed, and
         // since no callback then follows, the loop stops until resumeScanner calls autoFocus
         // again.
         if (previewing) {
            try {
               camera.autoFocus(autoFocusCallback);
            }
            catch (RuntimeException ex) {
               ex.printStackTrace();
            }
         }
      }
   };

   public CameraTestActivity() {
   }

   /**
    * Places book in bookRows and reports whether it went in. In list mode, for the "NIP" vendor
    * code, for negative ids other than -1, and for a -1 placeholder on tablets, the book becomes
    * its own row. Otherwise books are grouped into BookPacks of 4 on tablets or 3 on phones: the
    * scan walks back from the last row, passes over trailing -1 rows, and either fills the last
    * pack or opens a new one just after it. On phones the placeholder itself is packed this way.
    */
   private boolean addBookRow(Book2 book) {
      boolean added = false;
      // "&&" binds tighter than "||", so the second term reads "negative and not -1" and the last
      // reads "-1 on a tablet". If any term holds, the row goes flat at the end.
      if (GlobalVariables.isStoreAsList() || book.bookId < 0 && book.bookId != -1 || "NIP".equals(AppConfig.vendorCode) || book.bookId == -1 && GlobalVariables.isTablet(this)) {
         bookRows.add(book);
         added = true;
         new StringBuilder("addBook bookId ").append(book.bookId).append(" added");
         GlobalVariables.logAddBookRow();
      }
      else if (!bookRows.isEmpty()) {
         int index = bookRows.size() - 1;
         new StringBuilder("addBook --- index ").append(index);
         GlobalVariables.logAddBookStep();

         // Example on a phone: with rows [Pack(3 books), Loading], index 1 is a loading row and is
         // passed over, and index 0 is a full pack. A new pack holding the book is inserted at
         // index 1, giving [Pack(3), Pack(1), Loading] with the placeholder still last.
         while (index >= 0) {
            if (bookRows.get(index).bookId == -1) {
               // Reached only when every row from here to the end is a loading row. The new pack
               // goes in front of them at index 0, and the decrement then ends the loop.
               if (index == 0) {
                  BookPack pack;
                  if (GlobalVariables.isTablet(this)) {
                     pack = new BookPack(4);
                  }
                  else {
                     pack = new BookPack(3);
                  }

                  added = pack.addBook(book);
                  bookRows.add(0, pack);
                  new StringBuilder("addBook new row bookId ").append(book.bookId).append(" added 0 >> ").append(bookRows.size());
                  GlobalVariables.logAddBookRow();
               }
               else {
                  new StringBuilder("addBook --- index ").append(index).append(" skip cell loading");
                  GlobalVariables.logAddBookStep();
               }
               index--;
            }
            else if (bookRows.get(index).bookId == -5) {
               new StringBuilder("addBook --- index ").append(index);
               GlobalVariables.logAddBookRow();

               // A full pack refuses the book, so a fresh pack is placed right after it. If even
               // the fresh pack refuses it, nothing is inserted and false is returned.
               if (!((BookPack) bookRows.get(index)).addBook(book)) {
                  BookPack pack;
                  if (GlobalVariables.isTablet(this)) {
                     pack = new BookPack(4);
                  }
                  else {
                     pack = new BookPack(3);
                  }
                  if (pack.addBook(book)) {
                     bookRows.add(index + 1, pack);
                     new StringBuilder("addBook new row bookId ").append(book.bookId).append(" added 1 >> ").append(bookRows.size());
                     GlobalVariables.logAddBookRow();
                     added = true;
                     break;
                  }
                  else {
                     added = false;
                     GlobalVariables.logPaging();
                     break;
                  }
               }
               else {
                  added = true;
                  new StringBuilder("addBook to row bookId ").append(book.bookId).append(" added >> ").append(bookRows.size());
                  GlobalVariables.logAddBookRow();
                  break;
               }
            }
            else {
               // The last non-loading row is a single book, so the new pack goes right after it
               // instead of joining it.
               BookPack pack;
               if (GlobalVariables.isTablet(this)) {
                  pack = new BookPack(4);
               }
               else {
                  pack = new BookPack(3);
               }
               added = pack.addBook(book);
               bookRows.add(index + 1, pack);
               new StringBuilder("addBook new row bookId ").append(book.bookId).append(" added 2 >> ").append(bookRows.size());
               GlobalVariables.logAddBookRow();
               break;
            }
         }
      }
      else {
         // bookRows is empty
         GlobalVariables.logFirstRow();
         BookPack pack;
         if (GlobalVariables.isTablet(this)) {
            pack = new BookPack(4);
         }
         else {
            pack = new BookPack(3);
         }

         added = pack.addBook(book);
         bookRows.add(0, pack);
      }

      new StringBuilder("addBook success ").append(added).append(" size ").append(bookRows.size());
      GlobalVariables.logPaging();
      return added;
   }

   /**
    * Does nothing when the camera is already released. previewing is cleared first so
    * autoFocusTask stops re-arming, and the preview callback is removed before stopping. camera is
    * null afterwards, which is how resumeScanner and onResume know to reopen it.
    */
   private void releaseCamera() {
      if (camera != null) {
         previewing = false;
         camera.setPreviewCallback(null);
         camera.stopPreview();
         camera.release();
         camera = null;
         LogD("check", "Release Camera");
      }
   }

   /**
    * Any exception from Camera.open is logged and turned into a null return; every caller here
    * still builds a CameraPreview with that result.
    */
   private static Camera openCamera() {
      Camera c = null;
      try {
         c = Camera.open();
      }
      catch (Exception e) {
         GlobalVariables.logCamera();
      }
      return c;
   }



   /**
    * Posted with runOnUiThread so that notifyDataSetChanged runs on the UI thread. It does nothing
    * until showBookList has created the adapter.
    */
   private Runnable uiUpdateTask = new Runnable() {

      @Override
      public void run() {
         LogD("Check", "UIThread: UIUpdater notify date change.");
         if (bookAdapter != null) {
            bookAdapter.notifyDataSetChanged();
         }
      }
   };


   /**
    * Called after each userSearchItems_ page is added. It first drops duplicate rows, then removes
    * loading placeholders, both standalone rows and those inside packs. Finally, if more pages
    * remain, it appends one fresh placeholder through addBookRow, so one placeholder sits at the
    * end.
    */
   private void updateLoadingRow() {
      if (bookRows != null) {
         Book2 bookRow;
         Book2 oldBookRow;
         if (bookRows != null) {
            for (int i = 0; i < bookRows.size(); i++) {
               bookRow = bookRows.get(i);
               // Pack rows are not used as the reference. For every other row, each later row with
               // the same bookId is removed and z steps back to recheck the shifted index.
               // Example: [A(7), B(9), A(7)] becomes [A, B]. Packs are never removed here, because
               // no reference row has bookId -5, and extra -1 rows collapse to the first one.
               if (bookRow.bookId != -5) {
                  for (int z = i + 1; z < bookRows.size(); z++) {
                     oldBookRow = bookRows.get(z);
                     if (bookRow.bookId == oldBookRow.bookId) { // remove the duplicate row
                        bookRows.remove(z);
                        z--;
                     }
                  }
               }
            }
         }

         // remove loading cell
         int loadingCounter = 0;
         for (int j = 0; j < bookRows.size(); j++) {
            bookRow = bookRows.get(j);
            if (bookRow.bookId == -1) { // loading book cell
               // Stepping j back after each removal makes the next pass look at the row that moved
               // into slot j.
               bookRows.remove(j);
               j--;
               loadingCounter++;
            }

            else if (bookRow.bookId == -5) { // loading book pack
               BookPack pack = (BookPack) bookRow;
               // The pack is cleaned with removePlaceholders and dropped as a row if isEmpty then
               // reports it empty.
               int loadingCell = pack.removePlaceholders();
               loadingCounter += loadingCell;
               if (pack.isEmpty()) {
                  bookRows.remove(j);
                  j--;
               }
            }
         }
      }


      // Example: a count of 170 gives pageCount 3. After page 1 or page 2 one placeholder is
      // appended, and after page 3 none is. The loop body runs once.
      if (currentPage < pageCount) {
         for (int k = 0; k <= 0; k++) {
            Book2 loadingRow = new Book2(-1);

            loadingRow.bookId = -1;
            loadingRow.title = "loading...";
            loadingRow.author = "loading...";
            loadingRow.publisher = "loading...";
            loadingRow.setServerDate("loading...");
            loadingRow.priceBaht = 0.0;
            loadingRow.coverPrice = 0.0;
            loadingRow.rating = 0.0;

            addBookRow(loadingRow);
         }
      }
   }


   /**
    * Looks up the oldest queued book without removing it; the entry is removed when the reply
    * arrives. Nothing is sent while an earlier lookup is pending, so the queue drains one request
    * at a time as each reply calls this method again.
    */
   private void requestThumbnailLink() {
      if (!pendingThumbnailIds.isEmpty()) {
         int bookIdForThumbnail = pendingThumbnailIds.get(pendingThumbnailIds.firstKey());
         String size = Book2.getScreenSize(this);
         LogD("check", "getBookThumbnailLink bookid : " + bookIdForThumbnail);

         if(!thumbnailLinkPending) {
            thumbnailLinkPending = true;

            JSONObject jsonStructure = new JSONObject();

            try {
               jsonStructure.put("size", size);
               jsonStructure.put("book_id", bookIdForThumbnail);
               jsonStructure.toString(2);
               GlobalVariables.logRequest();
            }
            catch (JSONException e) {
               e.printStackTrace();
            }

            // The tag prefix "getBookThumbnailLink/" is 21 characters long, which is why the reply
            // handler reads the id with substring(21).
            new HttpRequestTask("getBookThumbnailLink/" + bookIdForThumbnail, "MyBook", "getBookThumbnailLink", jsonStructure, this, false).execute(serverUrl);
         }
      }
   }

   /**
    * Handles completion for every request this screen starts, choosing a branch by the method tag.
    * Thumbnail download tags refresh visible rows. Other tags first have their JSON status parsed
    * and then go to a branch for thumbnail links, item search, promo details, book search or
    * deleted-book restore. Except for early returns, every path ends by passing the tag to the
    * superclass.
    */
   @Override
   public void getASKAsyncTaskFinishedResponseString(String method, String responseString) {

      // A profile that is missing at this point is reloaded before any branch runs.
      if (GlobalVariables.userProfile == null) {
         LogD("ASKActivity", "GlobalVariables.loadUserProfile");
         GlobalVariables.loadUserProfile(this);
      }

      // For the tag "downloadThumbnailByUrl/<id>", splitting on "/" puts the id in the second
      // token.
      if (method.contains("downloadThumbnailByUrl")) {
         StringTokenizer st = new StringTokenizer(method, "/");
         int index = 0;
         String[] str = new String[2];
         while (st.hasMoreElements()) {
            str[index] = st.nextToken();
            index++;
         }
         String bookId = str[1];
         LogD("check", "thumbnail bookId = " + bookId);

         // update thumbnail for each item in listView
         Book2 item;
         BookPack listPack;
         boolean found;

         // Only rows in the last visible window are checked. Example: firstVisibleItem 4 and
         // visibleItemCount 3 check positions 4 to 6. A pack containing the book triggers a
         // refresh and the loop continues, while a matching single row refreshes and stops the
         // loop.
         for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
            if (i >= bookListView.getCount()) {
               break;
            }
            found = false;
            item = (Book2) bookListView.getItemAtPosition(i);
            if (item == null) {
               continue;
            }

            if (item.bookId == -5) {// BookPack
               found = false;
               listPack = (BookPack) item;
               for (Book2 book : listPack.books) {
                  if (book.bookId == Integer.parseInt(bookId)) {
                     found = true;
                     break;
                  }
               }

               if (found) {
                  runOnUiThread(uiUpdateTask);
               }
            }
            else { // Single Cell
               if (item.bookId == Integer.parseInt(bookId)) {
                  runOnUiThread(uiUpdateTask);
                  break;
               }
            }

         }

         // Book2.discardPages runs for this id in small/ after any refresh is posted, whether or
         // not the book was visible.
         Book2.discardPages(AppConfig.storageDir + "small/", Integer.parseInt(bookId));
      }
      else if (method.contentEquals("downloadThumbnail")) {
         StringTokenizer st = new StringTokenizer(method, "/");
         int index = 0;
         String[] str = new String[2];
         while (st.hasMoreElements()) {
            str[index] = st.nextToken();
            index++;
         }
         String bookId = str[1];
         LogD("check", "thumbnail bookId = " + bookId);

         // The small/ directory is created on demand before the file is written, as in the other
         // branches that store covers.
         File dirs = new File(AppConfig.storageDir + "small/");
         if (!dirs.isDirectory()) {
            boolean hasDirCreated = dirs.mkdirs();
            LogD("check", "hasDirCreated = " + hasDirCreated);
         }

         File newFile = new File(dirs, bookId + "_1.jpgmeb");
         Writer output = null;
         try {
            output = new BufferedWriter(new FileWriter(newFile), 8192);
            output.write(responseString);
            LogD("check", "Report successfully saved to: " + newFile.getAbsolutePath());
            output.close();
         }
         catch (IOException e) {
            e.printStackTrace();
         }

         Book2.discardPages(AppConfig.storageDir + "small/", Integer.parseInt(bookId));
      }

      else {
         // These defaults stand when responseString is null or not valid JSON: success stays false
         // and both texts read "Connection timeout". A missing description falls back to a generic
         // message.
         JSONObject jsonObjRecv = null;
         String message = "Connection timeout";
         String description = "Connection timeout";
         Boolean success = false;
         if (responseString != null) {
            try {
               jsonObjRecv = new JSONObject(responseString);
               LogD("check", "jsonObjRecv = " + jsonObjRecv.toString());
               JSONObject status = jsonObjRecv.getJSONObject("status");
               message = status.getString("message");
               success = (Boolean) status.get("success");
               int code = status.optInt("code", 99);
               description = status.optString("description", "Unknown error, please try again later");

               LogD("check", "success = " + success);
               LogD("check", "message = " + message);
            }
            catch (JSONException e) {
               message = "Connection timeout";
               description = "Connection timeout";
               e.printStackTrace();
            }
         }

         // Delegates to the superclass, refreshes the list, and returns early so the final super
         // call does not run a second time.
         if (method.startsWith("userRestoreDeletedBook/")) {
            super.getASKAsyncTaskFinishedResponseString(method, responseString);
            runOnUiThread(uiUpdateTask);
            return;
         }
         else if (method.startsWith("getBookThumbnailLink")) {

            // Example: "getBookThumbnailLink/123" gives 123, read from index 21.
            LogD("check", "bookid = " + method.substring(21));
            int bookid = Integer.parseInt(method.substring(21));

            if (success) {
               if (jsonObjRecv != null) {
                  try {
                     String link = jsonObjRecv.getString("link");
                     LogD("check", "link from json = " + link);

                     // A queued target path from thumbnailPaths wins over the default
                     // small/<id>_1.jpgmeb and is removed once used.
                     String bookThumbnailPath = AppConfig.storageDir + "small/" + bookid + "_1.jpgmeb";
                     if (thumbnailPaths.containsKey(bookid)) {
                        bookThumbnailPath = thumbnailPaths.get(bookid);
                        thumbnailPaths.remove(bookid);
                     }
                     loadThumbnail(method, link, bookThumbnailPath);

                  }
                  catch (JSONException e) {
                     e.printStackTrace();
                  }
               }
            }

               // Runs whether or not the lookup succeeded, so a failed lookup still leaves the
               // queue and the next one is sent.
               if (!pendingThumbnailIds.isEmpty()) {
                  Integer i = findKeyByValue(pendingThumbnailIds, bookid);
                  LogD("check", "bookIdQueue remove key = " + i);
                  LogD("check", "bookIdQueue remove bookid = " + bookid);
                  pendingThumbnailIds.remove(i);
               }

               // load next thumbnail
               thumbnailLinkPending = false;
               requestThumbnailLink();

         }
         else if (method.startsWith("userSearchItems_")) {
            if (success) {
               try {
                  JSONObject dataObjRecv = jsonObjRecv.getJSONObject("data");
                  if (dataObjRecv.equals(null)) {
                     LogD("check", "userSearchItems_: data is null!");
                     isLoading = false;
                     dismissLoadingDialog();
                     return;
                  }

                  // result_type defaults to "search". A "promo" result tags each item with the
                  // searched keyword, which onBookSelected later sends as the promo code.
                  String resultType = dataObjRecv.optString("result_type", "search");

                  JSONArray bookItems = dataObjRecv.getJSONArray("items");
                  totalCount = dataObjRecv.getInt("count");
                  // Dividing by 80.0 avoids integer truncation. Example: a count of 170 gives
                  // 2.125, rounded up to 3 pages, and a count of 0 gives 0 pages.
                  pageCount = (int) Math.ceil(totalCount / 80.0);

                  int page = currentPage + 1;
                  try {
                     // The page comes from the tag after the first colon. If parsing fails, the
                     // page after currentPage is assumed.
                     page = Integer.parseInt(method.split(":")[1]);
                  }
                  catch (Exception e) {
                     new StringBuilder().append(method).append(": ").append(e.getStackTrace());
                     GlobalVariables.logPageParseError();
                  }
                  currentPage = page;

                  LogD("check", "userSearchItems_: currentPageTab1 " + currentPage + " pageCount " + pageCount);

                  for (int i = 0; i < bookItems.length(); i++) {

                     JSONObject bookRow = bookItems.getJSONObject(i);
                     LogD("check", "item bookRow = " + bookRow.toString(2));

                     Book2 item = new StoreItem(bookRow).toBook();
                     if ("promo".equals(resultType)) {
                        // Index 17 is the length of "userSearchItems_/", so this takes the text
                        // between the slash and the first colon, which is the keyword that was
                        // sent.
                        item.tag = method.substring(17, method.indexOf(":"));
                     }
                     // The row is added before the thumbnail checks, so a book whose cover is
                     // cached or queued still appears right away.
                     addBookRow(item);

                     File dirs = new File(AppConfig.storageDir + "small/");

                     String bookThumbnailPath = AppConfig.storageDir + "small/" + item.getFileName();
                     String thumbnailPath = item.thumbnailPath;
                     int bookId = item.bookId;

                     if (!dirs.isDirectory()) {
                        boolean hasDirCreated = dirs.mkdirs();
                        LogD("check", "hasDirCreated = " + hasDirCreated);
                     }

                     // A cached cover means no download and no queueing.
                     if (item.hasLocalCopy(AppConfig.storageDir + "small/")) {
                        continue;
                     }

                     // check if exist link
                     if (thumbnailPath != null && !thumbnailPath.equals("null") && !thumbnailPath.equals("")) {
                        // With a usable path, the image is fetched straight from the path plus the
                        // screen size plus ".gif", without a link lookup. The literal string
                        // "null" counts as missing.
                        String size = Book2.getScreenSize(this);
                        String imageUrl = thumbnailPath + size + ".gif";
                        new FileDownloadTask("downloadThumbnailByUrl/" + bookId, bookThumbnailPath, this).execute(imageUrl);
                     }
                     else if (!pendingThumbnailIds.containsValue(bookId)) {

                        // Books without a path are queued for a link lookup at most once each, and
                        // the counter keeps queue order.
                        thumbnailCounter++;
                        pendingThumbnailIds.put(new Integer(thumbnailCounter), bookId);

                        thumbnailPaths.put(bookId, bookThumbnailPath);
                     }
                  }

                  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                  // Placeholders are rebuilt after the new items are packed, so the loading row
                  // moves back to the end. Then the list is shown, loading is cleared and the
                  // first queued link lookup is started.
                  updateLoadingRow();
                  showBookList();
                  isLoading = false;
                  dismissLoadingDialog();
                  requestThumbnailLink();

               }
               catch (JSONException e) {
                  // A malformed reply clears loading and returns without calling the superclass.
                  isLoading = false;
                  dismissLoadingDialog();
                  e.printStackTrace();
                  return;
               }

            }
            else {// success == false
               // For a failure reported by the server, the status description, or its default, is
               // shown. isLoading is cleared so that a later scroll can try again.
               isLoading = false;
               dismissLoadingDialog();
               showAlertDialog("Search error", description);
            }
         }

         else if (method.startsWith("getPromoDetail_")) {
            // The tag has the form "getPromoDetail_/<code>:<page>". Index 16 is the length of
            // "getPromoDetail_/", so substring(16, first colon) yields the code, which is stored
            // as each row's tag. A "book" promo makes one row per book, and a "subs" promo makes
            // one row per subscription package using the latest issue's id. Placeholders are not
            // rebuilt here.
            if (success) {
               try {
                  JSONObject dataObjRecv = jsonObjRecv.getJSONObject("data");
                  if (dataObjRecv.equals(null)) {
                     LogD("check", "getPromoDetail_: data is null!");
                     isLoading = false;
                     dismissLoadingDialog();
                     return;
                  }

                  int page = currentPage + 1;
                  try {
                     page = Integer.parseInt(method.split(":")[1]);
                  }
                  catch (Exception e) {
                     new StringBuilder().append(method).append(": ").append(e.getStackTrace());
                     GlobalVariables.logPageParseError();
                  }
                  currentPage = page;

                  totalCount = dataObjRecv.getInt("count");
                  pageCount = (int) Math.ceil(totalCount / 80.0);
                  JSONArray bookItems;

                  // to get countBooks by type book/subscription
                  String promoType = dataObjRecv.getString("type");
                  if (promoType.equals("book")) {
                     bookItems = dataObjRecv.getJSONArray("books");
                     for (int i = 0; i < bookItems.length(); i++) {

                        JSONObject bookRow = bookItems.getJSONObject(i);
                        LogD("check", "bookRow = " + bookRow.toString(2));
                        int bookId = bookRow.getInt("book_id");
                        double baht = bookRow.optDouble("book_baht_price");
                        double dollar = bookRow.optDouble("book_dollar_price");
                        String exDate = bookRow.getString("expire_date");
                        String shortDesc = bookRow.getString("description");
                        String bookname = bookRow.getString("book_name");
                        String bookAuthor = bookRow.getString("book_author");
                        int publisherId = bookRow.getJSONObject("publisher").getInt("id");
                        String title = bookRow.getJSONObject("publisher").getString("name");
                        double cPrice = bookRow.optDouble("book_cover_price");
                        String bPriceActual = bookRow.getString("book_baht_price_actual");
                        String dPriceActual = bookRow.getString("book_dollar_price_actual");
                        double rate = bookRow.optDouble("book_ratings");
                        int rateCount = bookRow.optInt("rating_count");
                        String fileType = bookRow.getString("book_publisher");
                        String thumbnailPath = bookRow.optString("book_thumbnail_path", null);
                        String articleCode = bookRow.optString("article_code");
                        boolean hasStruct = bookRow.optInt("has_struct", 0) == 1;
                        String file_type = bookRow.optString("file_type");
                        boolean hasMovie = bookRow.optInt("hall_movie", 0) == 1;
                        boolean hasAward = bookRow.optInt("hall_award", 0) == 1;
                        boolean hasBestseller = bookRow.optInt("hall_bestseller", 0) == 1;
                        boolean hasSubsPackage = bookRow.optInt("has_subs_package", 0) == 1;
                        int subsId = bookRow.optInt("subs_id", 0);
                        String subsName = bookRow.optString("subs_name", "Magazine");
                        int thumbnailEdition = bookRow.optInt("thumbnail_edition", 1);
                        double T1CAmount = bookRow.optDouble("book_t1c_price");

                        String promoName = method.substring(16, method.indexOf(":"));

                        Book2 book = new Book2(bookId, promoName);

                        book.bookId = bookId;
                        book.title = bookname;
                        book.author = bookAuthor;
                        book.publisher = fileType;
                        book.priceBaht = baht;
                        book.coverPrice = cPrice;
                        book.rating = rate;
                        book.ratingCount = rateCount;
                        book.thumbnailPath = thumbnailPath;
                        book.thumbnailEdition = thumbnailEdition;
                        book.subsId = subsId;
                        book.subsName = subsName;
                        book.hasSubsPackage = hasSubsPackage;
                        book.articleCode = articleCode;
                        book.hasStruct = hasStruct;
                        book.fileType = file_type;
                        book.hallMovie = hasMovie;
                        book.hallAward = hasAward;
                        book.hallBestseller = hasBestseller;
                        book.tag = promoName;
                        book.t1cPrice = T1CAmount;

                        addBookRow(book);


                        File dirs = new File(AppConfig.storageDir + "small/");
                        String bookThumbnailPath = AppConfig.storageDir + "small/" + book.getFileName();

                        if (!dirs.isDirectory()) {
                           boolean hasDirCreated = dirs.mkdirs();
                           LogD("check", "hasDirCreated = " + hasDirCreated);
                        }

                        // check if exist last cover
                        if (book.hasLocalCopy(AppConfig.storageDir + "small/")) {
                           continue;
                        }

                        // check if exist link
                        if (thumbnailPath != null && !thumbnailPath.equals("null") && !thumbnailPath.equals("")) {
                           String size = Book2.getScreenSize(this);
                           String imageUrl = thumbnailPath + size + ".gif";

                           new FileDownloadTask("downloadThumbnailByUrl/" + book.bookId, bookThumbnailPath, this)
                           .execute(imageUrl);
                        }
                        else if (!pendingThumbnailIds.containsValue(book.bookId)) {
                           thumbnailCounter++;
                           pendingThumbnailIds.put(new Integer(thumbnailCounter), book.bookId);
                           thumbnailPaths.put(book.bookId, bookThumbnailPath);
                        }

                     }

                     InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                     imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                     showBookList();
                     requestThumbnailLink();
                  }
                  else if (promoType.equals("subs")) {
                     String promoName = method.substring(16, method.indexOf(":"));
                     bookItems = dataObjRecv.getJSONArray("subscriptions");
                     new StringBuilder("promo detail subscriptions count: ").append(bookItems.length());
                     GlobalVariables.logRequest();

                     for (int i = 0; i < bookItems.length(); i++) {
                        JSONObject bookRow = bookItems.getJSONObject(i);
                        new StringBuilder("promo detail subscriptions row: ").append(bookRow.toString(2));
                        GlobalVariables.logRequest();

                        int subsPackageId = bookRow.optInt("subs_package_id");
                        double bahtPrice = bookRow.optDouble("baht_price");
                        double dollarPrice = bookRow.optDouble("dollar_price");
                        String expireDate = bookRow.getString("expire_date");
                        String subsDescription = bookRow.getString("description");
                        String subsName = bookRow.getString("subs_name");
                        String subsPublisher = bookRow.getString("subs_publisher");
                        double bPriceActual = bookRow.optDouble("baht_price_actual");
                        double dPriceActual = bookRow.optDouble("dollar_price_actual");
                        double cPrice = bookRow.optDouble("baht_price_full");
                        int latestIssueBookId = bookRow.optInt("lastest_issue_book_id");
                        int subsId = bookRow.optInt("subs_id");
                        int subsIssueNum = bookRow.optInt("subs_issue_num");

                        String thumbnailPath = bookRow.optString("book_thumbnail_path", null);
                        String articleCode = bookRow.optString("article_code");
                        boolean hasStruct = bookRow.optInt("has_struct", 0) == 1;
                        String file_type = bookRow.optString("file_type");
                        boolean hasMovie = bookRow.optInt("hall_movie", 0) == 1;
                        boolean hasAward = bookRow.optInt("hall_award", 0) == 1;
                        boolean hasBestseller = bookRow.optInt("hall_bestseller", 0) == 1;
                        int thumbnailEdition = bookRow.optInt("thumbnail_edition", 1);
                        double rate = bookRow.optDouble("book_ratings");
                        int rateCount = bookRow.optInt("rating_count");

                        Book2 book = new Book2(latestIssueBookId, promoName);

                        // Subscription rows are flagged buyAsSubs with their package id;
                        // onBookSelected passes these on as the subscription flag and package id.
                        book.buyAsSubs = true;
                        book.subsPackageId = subsPackageId;

                        book.bookId = latestIssueBookId;
                        book.title = subsDescription;
                        book.author = " ";
                        book.publisher = subsPublisher;
                        book.priceBaht = bahtPrice;
                        book.coverPrice = cPrice;
                        book.rating = rate;
                        book.ratingCount = rateCount;
                        book.thumbnailPath = thumbnailPath;
                        book.thumbnailEdition = thumbnailEdition;
                        book.subsId = subsId;
                        book.subsName = subsName;
                        book.hasSubsPackage = true;
                        book.articleCode = articleCode;
                        book.hasStruct = hasStruct;
                        book.fileType = file_type;
                        book.hallMovie = hasMovie;
                        book.hallAward = hasAward;
                        book.hallBestseller = hasBestseller;
                        book.tag = promoName;
                        addBookRow(book);


                        File dirs = new File(AppConfig.storageDir + "small/");
                        String bookThumbnailPath = AppConfig.storageDir + "small/" + book.getFileName();

                        if (!dirs.isDirectory()) {
                           boolean hasDirCreated = dirs.mkdirs();
                           LogD("check", "hasDirCreated = " + hasDirCreated);
                        }

                        // check if exist last cover
                        if (book.hasLocalCopy(AppConfig.storageDir + "small/")) {
                           continue;
                        }

                        // check if exist link
                        if (thumbnailPath != null && !thumbnailPath.equals("null") && !thumbnailPath.equals("")) {
                           String size = Book2.getScreenSize(this);
                           String imageUrl = thumbnailPath + size + ".gif";
                           new FileDownloadTask("downloadThumbnailByUrl/" + latestIssueBookId, bookThumbnailPath, this)
                           .execute(imageUrl);
                        }
                        else if (!pendingThumbnailIds.containsValue(latestIssueBookId)) {
                           thumbnailCounter++;
                           pendingThumbnailIds.put(new Integer(thumbnailCounter), latestIssueBookId);
                           thumbnailPaths.put(latestIssueBookId, bookThumbnailPath);
                        }
                     }

                     InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                     imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                     showBookList();
                     requestThumbnailLink();
                  }
               }
               catch (JSONException e) {
                  e.printStackTrace();
               }
            }
            else {
               if (responseString != null && !"".equals(responseString) && message != null) {
                  AlertDialog.Builder builder = new AlertDialog.Builder(this);
                  builder.setIcon(R.drawable.ic_meb);
                  // Closing this dialog with Ok returns to the camera view through resumeScanner.
                  builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        resumeScanner();
                     }
                  });

                  // matches tests the whole string as a regular expression. These codes hold only
                  // letters and underscores, so each acts as an exact comparison. An unparsable
                  // reply leaves the message as "Connection timeout", which falls to the last
                  // branch.
                  if (message.matches("STOREUsSearchBkErrorData")) {
                     builder.setTitle("Search Error");
                     builder.setMessage("Search Book Error");
                  }
                  else if (message.matches("STOREUsSearchBkNotFoundBook")) {
                     builder.setTitle("Search not found");
                     builder.setMessage("There is no result found");
                  }
                  else if (message.matches("STOREgetPromoDetail_InvalidInputPromoCode")) {
                     builder.setTitle("Invalid input PromoCode");
                     builder.setMessage("PromoCode ไม่ถูกต้อง");
                  }
                  else if (message.matches("STOREgetPromoDetail_PromoCodeWasUsedException")) {
                     builder.setTitle("PromoCode was used");
                     builder.setMessage("PromoCode ถูกใช้ไปแล้ว");
                  }
                  else if (message.matches("STOREgetPromoDetail_ExpiredPromoCode")) {
                     builder.setTitle("Expired PromoCode");
                     builder.setMessage("PromoCode หมดอายุ");
                  }
                  else if (message.matches("STOREgetPromoDetail_NotFoundException")) {
                     builder.setTitle("PromoCode not found");
                     builder.setMessage("ไม่พบ PromoCode ที่กรอกในระบบ กรุณาตรวจสอบความถูกต้องอีกครั้ง");
                  }
                  else if (message.matches("STOREgetPromoDetail_InvalidToken") ||
                        message.matches("STOREgetPromoDetail_InvalidInputResultPerPage") ||
                        message.matches("STOREgetPromoDetail_InvalidInputPageNo") ||
                        message.matches("STOREgetPromoDetail_InvalidInputToken")) {
                     builder.setTitle("Connection problem");
                     builder.setMessage("การเชื่อมต่อมีปัญหา กรุณา Login ใหม่อีกครั้ง");
                  }
                  else {
                     builder.setTitle("Search Error");
                     builder.setMessage("unknown error : " + message);
                  }
                  builder.show();
               }
               else {
                  // A null or empty reply gets the generic connection dialog instead.
                  showAlertDialog("Connection Error", "Cannot connect to server");
               }
            }
            // Runs after both success and failure for promo replies, but not after the early
            // return for missing data.
            isLoading = false;
            dismissLoadingDialog();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
         }
         else if (method.startsWith("userSearchBooks_")) {
            // Unlike item search, this branch clears the rows before adding, so each reply
            // replaces the list, and it rebuilds no placeholder. Its books carry no tag, so
            // selecting one opens the plain detail screen.
            if (success) {
               try {
                  JSONObject dataObjRecv = jsonObjRecv.getJSONObject("data");
                  if (dataObjRecv.equals(null)) {
                     LogD("check", "userSearchBooks_: data is null!");
                     isLoading = false;
                     dismissLoadingDialog();
                     return;
                  }
                  JSONArray bookItems = dataObjRecv.getJSONArray("books");
                  totalCount = dataObjRecv.getInt("count");
                  pageCount = (int) Math.ceil(totalCount / 80.0);

                  int page = currentPage + 1;
                  try {
                     page = Integer.parseInt(method.split(":")[1]);
                  }
                  catch (Exception e) {
                     new StringBuilder().append(method).append(": ").append(e.getStackTrace());
                     GlobalVariables.logPageParseError();
                  }
                  currentPage = page;

                  bookRows.clear();
                  for (int i = 0; i < bookItems.length(); i++) {

                     JSONObject bookRow = bookItems.getJSONObject(i);
                     LogD("check", "bookRow = " + bookRow.toString(2));
                     int bookId = bookRow.getInt("book_id");
                     String bookname = bookRow.getString("book_name");
                     String bookAuthor = bookRow.getString("book_author");
                     String fileType = bookRow.getString("book_publisher");
                     double cPrice = bookRow.optDouble("book_cover_price");
                     double bPrice = bookRow.optDouble("book_baht_price");
                     double dPrice = bookRow.optDouble("book_dollar_price");
                     double rate = bookRow.optDouble("book_ratings");
                     int rateCount = bookRow.optInt("rating_count");
                     String thumbnailPath = bookRow.optString(
                           "book_thumbnail_path", null);
                     String articleCode = bookRow.optString("article_code");
                     boolean hasStruct = bookRow.optInt("has_struct", 0) == 1;
                     String file_type = bookRow.optString("file_type");
                     boolean hasMovie = bookRow.optInt("hall_movie", 0) == 1;
                     boolean hasAward = bookRow.optInt("hall_award", 0) == 1;
                     boolean hasBestseller = bookRow.optInt("hall_bestseller",
                           0) == 1;
                     boolean hasSubsPackage = bookRow.optInt("has_subs_package",
                           0) == 1;
                     int subsId = bookRow.optInt("subs_id", 0);
                     String subsName = bookRow.optString("subs_name", "Magazine");
                     double T1CAmount = bookRow.optDouble("book_t1c_price");

                     Book2 book = new Book2(bookId);

                     book.bookId = bookId;
                     book.title = bookname;
                     book.author = bookAuthor;
                     book.publisher = fileType;
                     book.priceBaht = bPrice;
                     book.coverPrice = cPrice;
                     book.rating = rate;
                     book.ratingCount = rateCount;
                     book.thumbnailPath = thumbnailPath;
                     book.subsId = subsId;
                     book.subsName = subsName;
                     book.hasSubsPackage = hasSubsPackage;
                     book.articleCode = articleCode;
                     book.hasStruct = hasStruct;
                     book.fileType = file_type;
                     book.hallMovie = hasMovie;
                     book.hallAward = hasAward;
                     book.hallBestseller = hasBestseller;
                     book.t1cPrice = T1CAmount;

                     addBookRow(book);

                     File dirs = new File(AppConfig.storageDir + "small/");
                     String bookThumbnailPath = AppConfig.storageDir + "small/" + book.getFileName();

                     if (!dirs.isDirectory()) {
                        boolean hasDirCreated = dirs.mkdirs();
                        LogD("check", "hasDirCreated = " + hasDirCreated);
                     }

                     // check if exist last cover
                     if (book.hasLocalCopy(AppConfig.storageDir + "small/")) {
                        continue;
                     }

                     // check if exist link
                     if (thumbnailPath != null && !thumbnailPath.equals("null") && !thumbnailPath.equals("")) {
                        String size = Book2.getScreenSize(this);
                        String imageUrl = thumbnailPath + size + ".gif";
                        new FileDownloadTask("downloadThumbnailByUrl/"
                              + book.bookId, bookThumbnailPath,
                              this).execute(imageUrl);
                     }
                     else if (!pendingThumbnailIds.containsValue(book.bookId)) {

                        thumbnailCounter++;
                        pendingThumbnailIds.put(new Integer(thumbnailCounter), book.bookId);

                        thumbnailPaths.put(book.bookId, bookThumbnailPath);
                     }
                  }

                  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                  showBookList();
                  requestThumbnailLink();
               }
               catch (JSONException e) {
                  e.printStackTrace();
               }
            }
            else {
               if (responseString != null && !"".equals(responseString)
                     && message != null) {
                  AlertDialog.Builder builder = new AlertDialog.Builder(this);
                  builder.setIcon(R.drawable.ic_meb);
                  builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        resumeScanner();
                     }
                  });

                  if (message.matches("STOREUsSearchBkErrorData")) {
                     builder.setTitle("Search Error");
                     builder.setMessage("Search Book Error");
                  }
                  else if (message.matches("STOREUsSearchBkNotFoundBook")) {
                     builder.setTitle("Search not found");
                     builder.setMessage("There is no result found");
                  }
                  else {
                     builder.setTitle("Search Error");
                     builder.setMessage("unknown error : " + message);
                  }
                  builder.show();
               }
               else {
                  showAlertDialog("Connection Error", "Cannot connect to server");
               }
            }
            isLoading = false;
            dismissLoadingDialog();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
         }
      }

      // Reached for thumbnail downloads, thumbnail links, searches, promo replies and any
      // unmatched tag.
      super.getASKAsyncTaskFinishedResponseString(method, responseString);
   }

   private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
         boolean consumed = false;
         // Only the keyboard's search action is handled: it runs the same reset-and-search
         // sequence as the search button and returns true to consume the event. Other actions
         // return false and get default handling.
         if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String value = searchEditText.getText().toString();

            currentPage = 0;
            bookRows.clear();
            showBookList();

            releaseCamera();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            bookRows.clear();

            searchBooks(value);

            consumed = true;
         }
         return consumed;
      }
   };


   private View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {

         // Scan button: clears the results and goes back to the camera. The preview restarts only
         // if an earlier scan or pause set needsPreviewRestart.
         currentPage = 0;
         bookRows.clear();
         showBookList();

         resumeScanner();

      }
   };

   private View.OnClickListener searchClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         // Search button: the typed text is searched after the list is cleared, the camera is
         // freed and the keyboard is hidden.
         String value = searchEditText.getText().toString();

         currentPage = 0;
         bookRows.clear();
         showBookList();

         releaseCamera();
         InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
         bookRows.clear();

         searchBooks(value);
      }
   };

   /**
    * Switches back to scanning. If the camera was released, it is reopened and a new CameraPreview
    * replaces whatever the preview container held, so only one preview view exists. The preview is
    * restarted here only when needsPreviewRestart is set: the flag is cleared first and autofocus
    * is called, which revives the autoFocusTask loop. If openCamera returned null, the restart is
    * skipped.
    */
   protected final void resumeScanner() {
      bookListView.setVisibility(View.INVISIBLE);
      setScanComponentVisibility(View.VISIBLE);

      if (camera == null) {
         LogD("check", "camera is null: getCameraInstance");
         camera = openCamera();
         cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
         previewContainer = (FrameLayout) findViewById(R.id.cameraPreview);
         previewContainer.removeAllViews();
         previewContainer.addView(cameraPreview);
      }

      if (needsPreviewRestart && camera != null) {
         needsPreviewRestart = false;
         camera.setPreviewCallback(previewCallback);
         camera.startPreview();
         previewing = true;
         try {
            camera.autoFocus(autoFocusCallback);
         }
         catch (RuntimeException ex) {
            ex.printStackTrace();
         }
      }
   }


   /**
    * A single instance is shared by every CameraPreview built here and by the restart in
    * resumeScanner, so scanning behaves the same after a reopen.
    */
   private Camera.PreviewCallback previewCallback = new CameraOnPreviewFrameCallback();

   static {
      new StringBuilder("https://").append(AppConfig.serverHost).append("/private/meb/api/released/index.php");
   }

   // Configure our server link url


   private static final String serverUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";


   /**
    * Starts the download of a cover whose link has just arrived. method is the
    * "getBookThumbnailLink/<id>" tag, and the id is its second "/" token. Only top-level rows are
    * compared, so a book held in a BookPack keeps the passed path, while a matching single row's
    * file name overrides it. The download is tagged "downloadThumbnailByUrl/<id>" so its
    * completion refreshes visible rows. When offline, only an alert is shown.
    */
   private void loadThumbnail(String method, String urlImage, String bookThumbnailPath) {
      if (checkInternetConnection()) {
         StringTokenizer st = new StringTokenizer(method, "/");
         int index = 0;
         String[] str = new String[2];
         while (st.hasMoreElements()) {
            str[index] = st.nextToken();
            index++;
         }
         String bookId = str[1];
         LogD("check", "thumbnail bookId = " + bookId);

         File dirs = new File(AppConfig.storageDir + "small/");
         if (!dirs.isDirectory()) {
            boolean hasDirCreated = dirs.mkdirs();
            LogD("check", "hasDirCreated = " + hasDirCreated);
         }

         Book2 findBook = null;

         for (Book2 book : bookRows) {
            if (bookId.equals("" + book.bookId)) {
               findBook = book;
               break;
            }
         }

         if (findBook != null) {
            bookThumbnailPath = AppConfig.storageDir + "small/" + findBook.getFileName();
         }

         new FileDownloadTask("downloadThumbnailByUrl/" + bookId, bookThumbnailPath, this).execute(urlImage);
      }
      else {
         if ("NIP".equals(AppConfig.vendorCode)) {
            showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
         }
         else {
            showAlertMessage("No internet connection. Cannot load website");
         }
      }
   }

   /**
    * Opens the detail screen for a real book. When offline it shows an alert, and ids below 0,
    * such as placeholders (-1) and pack rows (-5), do nothing. The T1CAmount argument goes under
    * the "book_baht_price" extra; callers in this class pass priceBaht or -1 there. The screen is
    * started for a result with request code 0.
    */
   public final void openBookDetail(int bookId, String bookThumbnailPath, String promoName, double T1CAmount, boolean hasSubPack, int subsPackId, String articleCode) {
      if (!checkInternetConnection()) {
         if ("NIP".equals(AppConfig.vendorCode)) {
            showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
         }
         else {
            showAlertMessage("No internet connection. Cannot load website");
         }
      }
      else {
         Intent i = new Intent(getApplicationContext(), StoreBookDetailActivity.class);
         if (bookId >= 0) {
            i.putExtra("bookId", bookId);
            i.putExtra("promo_code", promoName);
            i.putExtra("book_baht_price", T1CAmount);
            i.putExtra("promo_code_subscription", hasSubPack);
            i.putExtra("subs_package_id", subsPackId);
            i.putExtra("article_code", articleCode);
            i.putExtra("bookThumbnailPath", bookThumbnailPath);
            startActivityForResult(i, 0);
         }
      }
   }

   @Override
   public void onBookSelected(Book2 book) /* BookSelectionListener */{
      // Tagged rows (from promo searches and promo details) pass their promo code, price,
      // subscription flag, package id and article code. Other rows pass null, -1, false, -1 and
      // null.
      if (book.tag != null) {
         openBookDetail(book.bookId, book.thumbnailPath, book.tag, book.priceBaht, book.buyAsSubs, book.subsPackageId, book.articleCode);
      }
      else {
         openBookDetail(book.bookId, book.thumbnailPath, null, -1, false, -1, null);
      }
   }

   @Override
   public void getBookDetail(int bookId) /* BookSelectionListener */{
      GlobalVariables.logListEvent();

      // Takes the thumbnailPath of the last top-level row with this id, or null if there is none;
      // books inside packs are not searched.
      String bookThumbnailPath = null;
      Book2 book;
      if (bookRows != null) {
         for (int i = 0; i < bookRows.size(); i++) {
            book = bookRows.get(i);
            if (book.bookId == bookId) {
               bookThumbnailPath = book.thumbnailPath;
            }
         }
      }
      getBookDetail(bookId, bookThumbnailPath);
   }

   @Override
   public void getBookDetail(int bookId, String bookThumbnailPath) /* BookSelectionListener */{
      openBookDetail(bookId, bookThumbnailPath, null, -1, false, -1, null);
   }

   /**
    * Switches to the result view. The first call builds the adapter over bookRows itself and
    * attaches the click handler; later calls only post a refresh, so changes to bookRows show up
    * through notifyDataSetChanged.
    */
   public final void showBookList() {
      bookListView.setVisibility(View.VISIBLE);
      setScanComponentVisibility(View.INVISIBLE);
      if (adapterNotSet) {
         adapterNotSet = false;
         bookAdapter = new BookListAdapter2(this, bookRows, "Scan");
         bookListView.setAdapter(bookAdapter);

         bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> mlistview, View view, int position, long id) {
               // Uses the same argument mapping as onBookSelected. Pack and placeholder rows have
               // negative ids, so openBookDetail ignores them.
               Book2 book = (Book2) bookListView.getItemAtPosition(position);
               if (book.tag != null) {
                  openBookDetail(book.bookId, book.thumbnailPath, book.tag, book.priceBaht, book.buyAsSubs, book.subsPackageId, book.articleCode);
               }
               else {
                  openBookDetail(book.bookId, book.thumbnailPath, null, -1, false, -1, null);
               }
            }
         });
      }
      else {
         runOnUiThread(uiUpdateTask);
      }

   }


   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Builds the screen: it picks the tablet or phone layout, computes size factors, opens the
      // camera, configures the scanner, wires views and listeners, creates the row and queue
      // collections, and starts in scanner mode.
      super.onCreate(savedInstanceState);

      GlobalVariables.logCamera();

      if (GlobalVariables.userProfile == null) {
         LogD("Check", "GlobalVariables.loadUserProfile");
         GlobalVariables.loadUserProfile(this);
      }

      if (GlobalVariables.isTablet(this)) {
         setContentView(R.layout.zbarscannerlayouttablet);
      }
      else {
         setContentView(R.layout.zbarscannerlayout);
      }

      typeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);

      // Example: on a tablet where dpToPx(1) is 2 and the width scale is 1, scale is 0.8 × 2 × 1 =
      // 1.6, so for the "ASK" and "NIP" vendor codes the header becomes 72 px high.
      float phoneTabletRatio = 1f;
      if (GlobalVariables.isTablet(this)) {
         phoneTabletRatio = 0.8f;
      }
      scaleX = GlobalVariables.dpToPx(1.0f, this);
      scale = phoneTabletRatio * (scaleX * FontUtil.getWidthScale(1.0f, this));
      textScale = scale * FontUtil.getSmallDensityScale(1, this);
      FontUtil.getDensityScale(1, this);

      handler = new Handler();

      camera = openCamera();

      // Instance barcode scanner
      scanner = new ImageScanner();
      // A density of 3 on both axes makes ZBar scan every third line in each direction instead of
      // every line.
      scanner.setConfig(0, Config.X_DENSITY, 3);
      scanner.setConfig(0, Config.Y_DENSITY, 3);

      headerBar = (LinearLayout) findViewById(R.id.scannerHeaderBar);
      headerBar.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));

      cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
      previewContainer = (FrameLayout) findViewById(R.id.cameraPreview);
      previewContainer.addView(cameraPreview);

      searchEditText = (EditText) findViewById(R.id.scanText);
      searchEditText.setHint("Insert code here or use camera to scan code");

      searchEditText.setOnEditorActionListener(editorActionListener);

      scanButton = (Button) findViewById(R.id.buttonScan);
      searchButton = (Button) findViewById(R.id.buttonSearch);

      manualEntryTextView = (TextView) findViewById(R.id.scanManualTextView);
      manualEntryTextView.setText("\t\u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e40\u0e27\u0e2d\u0e23\u0e4c\u0e0a\u0e31\u0e19 e-book \u0e14\u0e49\u0e27\u0e22\u0e01\u0e32\u0e23\u0e01\u0e23\u0e2d\u0e01 ISBN \u0e2b\u0e23\u0e37\u0e2d\u0e2a\u0e41\u0e01\u0e19 barcode \u0e02\u0e2d\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e2a\u0e19\u0e43\u0e08"
            + " \n\t\u0e19\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e19\u0e35\u0e49\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2a\u0e41\u0e01\u0e19\u0e2b\u0e23\u0e37\u0e2d\u0e01\u0e23\u0e2d\u0e01\u0e23\u200b\u0e2b\u0e31\u200b\u0e2a\u0e17\u0e35\u0e48\u0e44\u0e14\u0e49\u0e23\u0e31\u200b\u0e1a\u0e08\u0e32\u0e01\u200b\u0e15\u0e31\u200b\u0e27\u0e41\u200b\u0e17\u200b\u0e19\u200b\u0e08\u0e33\u200b\u0e2b\u200b\u200b\u0e19\u0e48\u0e32\u0e22 \u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e43\u0e0a\u0e49\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e23\u0e31\u0e1a e-book \u0e17\u0e35\u0e48\u200b\u0e0b\u0e37\u0e49\u200b\u200b\u0e2d\u0e21\u0e32\u0e44\u0e14\u0e49\u0e40\u0e0a\u0e48\u0e19\u0e01\u0e31\u0e19  -  Use camera to scan barcode for search book from ISBN");

      scanComponent = (RelativeLayout) findViewById(R.id.scanComponent);
      bookListView = (ListView) findViewById(R.id.scanListView);
      bookListView.setBackgroundResource(R.drawable.list_selector_normal);

      registerForContextMenu(bookListView);

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
         bookListView.setCacheColorHint(0);
         bookListView.setScrollingCacheEnabled(false);
         bookListView.setDividerHeight(0);
      }

      bookListView.setOnScrollListener(this);
      bookRows = new ArrayList<Book2>();
      pendingThumbnailIds = new TreeMap<Integer, Integer>();
      pendingThumbnailIds.clear();
      thumbnailPaths = new HashMap<Integer, String>();
      scanButton.setOnClickListener(clickListener);
      searchButton.setOnClickListener(searchClickListener);
      // The activity opens in scanner mode, with the list hidden and the scanner shown.
      bookListView.setVisibility(View.INVISIBLE);
      setScanComponentVisibility(View.VISIBLE);

      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

      if ("ASK".equals(AppConfig.vendorCode) || "NIP".equals(AppConfig.vendorCode)) {
         headerBar.getLayoutParams().height = (int) (45 * scale);
         searchEditText.getLayoutParams().height = (int) (28 * scale);
         searchEditText.setHintTextColor(getResources().getColor(R.color.app_theme_shelf_hint_color));
         searchEditText.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
         searchEditText.setTextSize(32 * textScale);
         searchEditText.setTypeface(typeface);

         // Only "ASK" resizes and restyles the two buttons; "NIP" keeps their layout sizes.
         if ("ASK".equals(AppConfig.vendorCode)) {
            searchButton.getLayoutParams().height = (int) (28 * scale);
            searchButton.getLayoutParams().width = (int) (50 * scale);
            searchButton.setTextSize(32 * textScale);
            searchButton.setTypeface(typeface);

            scanButton.getLayoutParams().height = (int) (28 * scale);
            scanButton.getLayoutParams().width = (int) (50 * scale);
            scanButton.setTextSize(32 * textScale);
            scanButton.setTypeface(typeface);
         }
         manualEntryTextView.setTypeface(typeface);

         if (AppConfig.isOneLegacy) {
            searchEditText.setBackgroundResource(R.drawable.rounded_conor_white);
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Item ids 1 to 3 are the cases handled in onOptionsItemSelected.
      menu.add(0, 1, 0, "Back To Shelf").setIcon(R.drawable.ic_tab_myshelf_selected2);
      menu.add(0, 2, 1, "View Cart").setIcon(R.drawable.shopping_cart2);
      menu.add(0, 3, 2, "Search").setIcon(R.drawable.ic_magnifying_glass2);

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case 1:
         LogD("check", "Back To Shelf menu selected");
         Intent goToShelfPage = new Intent(getApplicationContext(), MainTabViewActivity.class);
         startActivity(goToShelfPage);
         break;

      case 2:
         LogD("check", "View Cart menu selected");
         // With an empty cart, an alert is shown instead of opening the cart screen.
         if (GlobalVariables.getMyCart().items.size() <= 0) {
            showAlertMessage("No book in cart, please add book to cart button before check out \n \n "
                  + "\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e01\u0e48\u0e2d\u0e19 Check Out");
            break;
         }

         Intent myCartPage = new Intent(getApplicationContext(), MyCartActivity.class);
         startActivityForResult(myCartPage, 0);
         break;

      case 3:
         LogD("check", "View search menu selected");
         Intent goToSearchPage = new Intent(getApplicationContext(), StoreSearchMainActivity.class);
         startActivity(goToSearchPage);
         break;
      }
      return super.onOptionsItemSelected(item);
   }


   @Override
   public void onPause() {
      super.onPause();

      // The camera is released on every pause and needsPreviewRestart is set, so resumeScanner
      // restarts the preview once the camera has been reopened.
      isPaused = true;
      LogD("checkCamera", "PAUSE" + (camera == null));
      needsPreviewRestart = true;
      releaseCamera();
   }

   @Override
   public void onResume() {
      LogD("checkCamera", "RESUME" + (camera != null));
      super.onResume();
      isPaused = false;

      // A fresh Handler is created on every resume for the autofocus loop. A released camera is
      // reopened and its preview view replaced, but startPreview is not called here. Exceptions
      // are only logged, so the screen stays up without a camera.
      try {
         handler = new Handler();
         if (camera == null) {
            LogD("check", "camera is null: getCameraInstance");
            camera = openCamera();
            cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
            previewContainer = (FrameLayout) findViewById(R.id.cameraPreview);
            previewContainer.removeAllViews();
            previewContainer.addView(cameraPreview);
         }
      }
      catch (Exception e) {
         LogD("check", "Exception: " + e);
      }
      LogD("checkCamera", "RESUME" + (camera != null));
   }

   /**
    * Stream replies are ignored; this screen reads its replies as strings.
    */
   @Override
   public void getASKAsyncTaskFinishedResponseStream(String method, InputStream responseStre) {
   }


   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      // Loads the next page when the list is scrolled to its end. When offline, every call shows
      // an alert and returns without recording the window. A fetch starts only when the bottom is
      // reached, the list has more than one row, pages remain, and the text field still holds the
      // searched keyword; searchBooks then drops the call if a request is already running.
      if (!checkInternetConnection()) {
         if ("NIP".equals(AppConfig.vendorCode)) {
            showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
         }
         else {
            showAlertMessage("No internet connection. Cannot load website");
         }
         return;
      }

      new StringBuilder("onScroll firstVisibleItem:").append(firstVisibleItem).append(", visibleItemCount:").append(visibleItemCount)
      .append(", totalItemCount").append(totalItemCount).append(", pageCount").append(pageCount).append(", currentPageTab").append(currentPage);
      GlobalVariables.logListEvent();
      // Example: firstVisibleItem 6 plus visibleItemCount 4 is at least totalItemCount 10, so this
      // counts as the bottom.
      boolean hasScrollReachedBottom = firstVisibleItem + visibleItemCount >= totalItemCount;

      this.firstVisibleItem = firstVisibleItem;
      this.visibleItemCount = visibleItemCount;

      LogD("onScroll", "firstVisibleItem" + firstVisibleItem + "  visibleItemCount" + visibleItemCount + "  totalItemCount" + totalItemCount);

      if (hasScrollReachedBottom && totalItemCount > 1 && currentPage < pageCount) {
         LogD("onScroll", "LoadmorefirstVisibleItem" + firstVisibleItem + "  visibleItemCount" + visibleItemCount + "  totalItemCount" + totalItemCount);
         if (searchKeyword.contentEquals(String.valueOf(searchEditText.getText()))) {
            searchBooks(searchKeyword);
         }
      }

   }

   /**
    * Required by OnScrollListener; scroll state changes need no handling here.
    */
   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {


   }


}
