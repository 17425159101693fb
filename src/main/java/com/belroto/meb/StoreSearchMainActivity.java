/*
 * Runs a book-store search screen: four spinners and a text box build a paged search request, and
 * the results fill a list that fetches the next page when scrolled to its bottom. Every server
 * reply comes back through getASKAsyncTaskFinishedResponseString, which routes it by its request
 * key. Search pages become Book2 rows. addBookRow groups them into BookPack rows in grid mode, and
 * compactBookRows strips loading placeholders. Thumbnails take one of two routes. Books with a
 * thumbnail path are queued straight into thumbnailQueue. Books without one first need a link
 * request, sent one at a time from pendingThumbnailBookIds. checkDownloadThumbnail starts queued
 * downloads within the RequestLimiter limit. currentPage, totalPages, isSearching and
 * lastRequestedPage are shared by the request and response paths to keep paging in order.
 */
package com.belroto.meb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsTracker;
import unnamed.AppConfig;
import unnamed.BookListAdapter2;
import unnamed.BookPack;
import unnamed.BookSelectionListener;
import unnamed.Book2;
import unnamed.FileDownloadTask;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import unnamed.RequestLimiter;
import unnamed.Theme;

public class StoreSearchMainActivity extends ASKActivity implements
		AbsListView.OnScrollListener, BookSelectionListener {
	
	/**
	 * Search requests and thumbnail-link requests both post to this endpoint; the action is picked
	 * by the method and key arguments given to HttpRequestTask.
	 */
	private static final String apiUrl = "https://"+AppConfig.serverHost+"/private/meb/api/released/index.php";

	// Row id markers in the book list
	private static final int LOADING_ROW = -1;
	/**
	 * Rows whose bookId is PACK_ROW are treated as BookPack throughout this class. LOADING_ROW
	 * marks the placeholder cell shown while a page loads.
	 */
	private static final int PACK_ROW = -5;

	private LinearLayout mainLayout;
	private LinearLayout searchHeaderLayout;
	/**
	 * Created in onCreate before any request is sent; the adapter made in showBookList wraps this
	 * same list, so changes appear after notifyDataSetChanged. It can hold plain books, BookPack
	 * rows (bookId PACK_ROW) and LOADING_ROW placeholders.
	 */
	protected ArrayList<Book2> rowItems;
	private ImageView mainLogoView;
	private ImageView shelfBannerView;
	private TextView headerMarketText;
	private LinearLayout theOneHeader;
	private LinearLayout headerLayout;
	private LinearLayout theOneHeaderBarLeft;
	private ImageView theOneHeaderCenterImage;
	private LinearLayout theOneHeaderBarRight;
	private ImageView theOneIconBanner;
	private TextView theOneMarketText;
	private Button theOneBackButton;
	private Button headerBackButton;
	private ImageButton searchButton;
	private ImageButton cartButton;
	private TextView searchTextView;
	private Spinner fromSpinner;
	private Spinner priceSpinner;
	private Spinner orderSpinner;
	private Spinner sortSpinner;
	private TextView searchFromLabel;
	private TextView priceConditionLabel;
	private TextView sortByLabel;
	private TextView orderLabel;
	private TextView totalResultTextView;
	/**
	 * Both are taken from the "count" field of a search response; totalPages uses the 80 results
	 * per page that searchBooks asks for.
	 */
	private int totalCount = 0;
	private int totalPages = 0;
	/**
	 * The page already loaded when the pending request was sent; only a response whose key ends
	 * with ":" + (lastRequestedPage + 1) is accepted.
	 */
	private int lastRequestedPage;
	/**
	 * The last scroll window from onScroll, used when a thumbnail arrives to decide whether the
	 * visible rows need a redraw.
	 */
	private int firstVisibleItem = 0;
	private int visibleItemCount = 0;
	private TableLayout searchOptionTable;
	/**
	 * Heights in unscaled units, multiplied by uiScale when applied to searchOptionTable; onCreate
	 * overwrites both before first use.
	 */
	private int emptyHeaderHeight = 105;
	private int resultHeaderHeight = 132;
	private Typeface primaryTypeface;
	private Typeface secondaryTypeface;
	/**
	 * Set in onCreate: baseScale is one dp in pixels, and the other three factors multiply it for
	 * layout sizes, button text and label text.
	 */
	private float baseScale = 1;
	float uiScale = 1;
	private float buttonScale = 1;
	float textScale = 1;
	
	/**
	 * The first showBookList call builds the adapter and clears this flag; every later call only
	 * posts refreshRunnable.
	 */
	private Boolean needsAdapterSetup = true;
	
	// Search options
	private SearchOption[] searchFromOptions = {
			new SearchOption("All","Search all","ค้นทั้งหมด"),
			new SearchOption("Title","Search from title","ค้นจากชื่อเรื่อง"),
			new SearchOption("Author","Search from author","ค้นจากชื่อผู้แต่ง"),
			new SearchOption("Keyword","Search from keyword","ค้นจากคำค้น"),
			new SearchOption("ISBN","Search from ISBN","ค้นจาก ISBN")
	};
	
	/**
	 * The chosen key is lowercased and sent as the "price" field, e.g. "Free" goes out as "free".
	 */
	private SearchOption[] priceOptions = {
			new SearchOption("All","Free & Paid","ทั้งฟรีและขาย"),
			new SearchOption("Free","Free only","ฟรีเท่านั้น"),
			new SearchOption("Paid","Paid only","ขายเท่านั้น")
	};
	
	/**
	 * searchBooks maps these keys to server sort columns: "Date" to date, "Best Seller" to
	 * sale_count, "Price" to book_baht_price.
	 */
	private SearchOption[] sortOptions = {
			new SearchOption("Date","Sort by date","เรียงตามวันที่"),
			new SearchOption("Best Seller","Sort by sales","เรียงตามยอดขาย"),
			new SearchOption("Price","Sort by price","เรียงตามราคา")
	};
	
	/**
	 * "Ascending" becomes "asc"; any other key is sent as "desc".
	 */
	private SearchOption[] orderOptions = {
			new SearchOption("Descending","Descending order","มากไปน้อย"),
			new SearchOption("Ascending","Ascending order","น้อยไปมาก")
	};
	
	private Book2 dummyLoad[] = { new Book2(10)};

	/**
	 * Held so the anonymous listeners in onCreate can start activities and load the profile with
	 * this activity as context.
	 */
	private ASKActivity activity = this;

	/**
	 * Posted with runOnUiThread from response callbacks and onResume, so adapter notifications run
	 * on the UI thread.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			LogD("Check", "UIThread: UIUpdater notify date change.");
			// The adapter does not exist until the first showBookList call, and this can run
			// before that.
			if (null != bookListAdapter) {
				bookListAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Linear scan that returns the first key whose value equals the given one, or null when none
	 * matches; value must not be null because its equals is called. Example: for {1→500, 2→731},
	 * value 731 returns 2.
	 */
	private static <T, E> T findKeyByValue(SortedMap<T, E> map, E value) {
		for ( Map.Entry<T, E> entry : map.entrySet() ) {
			if ( value.equals( entry.getValue() ) ) {
				return entry.getKey();
			}
		}
		return null;
	}
	
	/**
	 * Builds a LOADING_ROW placeholder with "loading..." text and zero prices, then adds it
	 * through addBookRow so it is placed like a real book. It stays a row of its own in list mode
	 * or on a tablet; otherwise it goes into a pack.
	 */
	private void addLoadingRow(int numLoadingCells) {
		for (int i = 0; i <= 0; i++) {
			Book2 book = new Book2(LOADING_ROW);
			book.bookId = LOADING_ROW;
			book.title = "loading...";
			book.author = "loading...";
			book.publisher = "loading...";
			book.setServerDate("loading...");
			book.priceBaht = 0;
			book.coverPrice = 0;
			book.rating = 0;
			addBookRow(book);
		}
	}

	/**
	 * Takes the key of a thumbnail-link response, "getBookThumbnailLink/<id>", plus the link and
	 * target path. When offline it shows an alert and drops the link, and the book is not
	 * requested again by this path.
	 */
	private void prepareThumbnailDownload(String requestContext,final String thumbnailLink, String filename) {
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			else
				showAlertMessage("No internet connection. Cannot load website");
			return;
		}
		// The key must split into exactly two '/'-separated tokens to fit this two-slot array; the
		// second token is the book id.
		StringTokenizer tokenizer = new StringTokenizer(requestContext, "/");
		String[] separatedRequestContext = new String[2];
		int j = 0;
		while (tokenizer.hasMoreElements()) {
			separatedRequestContext[j] = tokenizer.nextToken();
			j = j + 1;
		}

		final String bookId = separatedRequestContext[1];
		LogD("StoreSearchMainActivity", "thumbnail bookId = " + bookId);
		final String thumbnail_filename = filename;
		final File smallDirectory = new File(AppConfig.storeThumbnailDir+"small/");

		// The background step only makes sure the small-thumbnail directory exists. onPostExecute
		// then runs on the UI thread, so queueing happens after the directory is ready.
		AsyncTask<Object,Integer,Object> mPrepareThumbnailThread = new AsyncTask() {
			    @Override 
			    protected Object doInBackground(Object... params) { 
			        if(!smallDirectory.isDirectory()){
			        	Boolean hasDirCreated = smallDirectory.mkdirs();
			    		LogD("StoreSearchMainActivity", "hasDirCreated = " + hasDirCreated);
			        }
			        return null;
			    } 
			    @Override 
			    protected void onPostExecute(Object result) {
			    	// The book id is used as the queue priority, matching the direct-download path
			    	// in the search response handler.
			    	queueThumbnailDownload(Integer.parseInt(bookId),thumbnailLink,thumbnail_filename);
			    } 
			}; 
		mPrepareThumbnailThread.execute();
	}
	/**
	 * Reads the user's theme from the local database only when GlobalVariables.bookDetail is not
	 * cached yet, and stores it there. It then applies the logo, shelf banner and header colour
	 * from the theme JSON, whose entries keep their data under "value".
	 */
	private void applySavedTheme()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// false means the whole bitmap is decoded, not just its dimensions.
		options.inJustDecodeBounds = false;
        // Load the selected theme from database when it is not cached yet
		if (GlobalVariables.bookDetail == null)
		{
			SQLiteDatabase db;
        	db = GlobalVariables.dbHelper.getReadableDatabase();
    		// Find user by user name
            Cursor c;
            c = db.rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[]{GlobalVariables.userProfile.getUserName()});	         
            // If no users row matches, both ids stay 0, so the theme query below runs with theme
            // id "0".
            int selectedThemeId = 0;
            int defaultThemeId = 0;
            if (c.moveToFirst())
            {
            	selectedThemeId = c.getInt(c.getColumnIndex("selected_theme_id"));
            	defaultThemeId = c.getInt(c.getColumnIndex("default_theme_id"));
            }
            c.close();
            db.close();
            
            // If no selected theme then use default theme 
            if (selectedThemeId == 0)
            	selectedThemeId = defaultThemeId;
            
    		new StringBuilder("StoreTabSection user selected theme id = ").append(selectedThemeId);
    		GlobalVariables.logVerbose();
    		
    		db = GlobalVariables.dbHelper.getReadableDatabase();
    		// rawQuery takes only String arguments, so the theme id is concatenated with "" to
    		// make a string.
    		c = db.rawQuery("SELECT * FROM themes WHERE user_name = ? AND theme_id = ?", new String[]{GlobalVariables.userProfile.getUserName(),selectedThemeId+""});
    		if (c.moveToFirst())
    		{
          		try 
	            {	            		
                    // The theme_modify column is read twice: once to build the Theme and once to
                    // keep its raw JSON text on it.
                    Theme selectedTheme = new Theme(new JSONObject(c.getString(c.getColumnIndexOrThrow("theme_modify"))));
                    selectedTheme.setJson(c.getString(c.getColumnIndexOrThrow("theme_modify")));
                    // Save selected theme to global variable
                    GlobalVariables.bookDetail = selectedTheme;
                    
	            } catch (JSONException e) {
	            	e.printStackTrace();
	            }	
    		}
    		db.close();
    		c.close();
		}
		
		try {
			JSONObject json = new JSONObject(GlobalVariables.bookDetail.toJson());
			// main logo file section
			File imgFile = new File(json.getJSONObject("main_logo_img").getString("value"));
			// The logo and banner are applied only when the stored file path exists on disk;
			// otherwise the layout's images stay as they are.
			if(imgFile.exists()){
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
			    mainLogoView.setImageBitmap(myBitmap);
			}
			imgFile = new File(json.getJSONObject("shelf_banner_img").getString("value"));
			if(imgFile.exists()){
				Drawable myBitmap = Drawable.createFromPath(imgFile.getAbsolutePath());
				shelfBannerView.setImageDrawable(myBitmap);
			}
			// main color section
			headerLayout.setBackgroundColor(GlobalVariables.parseHexColor(json.getJSONObject("main_color").getString("value")));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns whether the book was stored. In list mode, for negative ids other than LOADING_ROW,
	 * for the NIP vendor code, and for a loading row on a tablet, the row is appended as is.
	 * Otherwise books are grouped into BookPack rows of 4 (tablet) or 3 (phone). The loop walks
	 * back from the last row to find the pack to fill, so new books land before a trailing loading
	 * row.
	 */
	private boolean addBookRow(Book2 bookrow) {
		
		boolean addSuccess = false;
		// A PACK_ROW passed in here goes into the first branch, so a pack is never nested inside
		// another pack.
		if (GlobalVariables.isStoreAsList()||(bookrow.bookId<0&&bookrow.bookId!=LOADING_ROW)||"NIP".equals(AppConfig.vendorCode)||(bookrow.bookId==LOADING_ROW&&GlobalVariables.isTablet(this))) {
			rowItems.add(bookrow);
			addSuccess = true;
			new StringBuilder("addBook bookId ").append(bookrow.bookId).append(" added");
			GlobalVariables.logBookRow();
			
		}
		else {
			// Phone example: rows [pack(A,B), loading] and book C. Index 1 is the loading row and
			// is skipped; index 0 is a pack with room, so C joins it and the loading row stays
			// last.
			if (!rowItems.isEmpty()) {
				int index = rowItems.size() - 1;
				new StringBuilder("addBook --- index ").append(index);
				addSuccess = false;
				GlobalVariables.logVerbose();
				while (index >= 0) {
					// Check loading pack
					if (rowItems.get(index).bookId == LOADING_ROW) {
						// A loading row at index 0 means there are no books before it, so a new
						// pack is inserted in front of the placeholder.
						if (index==0) {
							BookPack pack = null;
							if (GlobalVariables.isTablet(this))
								pack = new BookPack(4);
							else
								pack = new BookPack(3);
							addSuccess = pack.addBook(bookrow);
							rowItems.add(0,pack);
							new StringBuilder("addBook new row bookId ").append(bookrow.bookId).append(" added 0 >> ").append(rowItems.size());
							GlobalVariables.logBookRow();
						} else {
							new StringBuilder("addBook --- index ").append(index).append(" skip cell loading");
							GlobalVariables.logVerbose();
						}
					} else if (rowItems.get(index).bookId == PACK_ROW) {
						new StringBuilder("addBook --- index ").append(index);
						GlobalVariables.logBookRow();
						// A false return from addBook is treated as "no room". A new pack then
						// goes directly after the full one, which keeps it ahead of any later
						// loading row.
						if (!((BookPack)rowItems.get(index)).addBook(bookrow)) {
							BookPack pack = null;
							if (GlobalVariables.isTablet(this))
								pack = new BookPack(4);
							else
								pack = new BookPack(3);
							addSuccess = pack.addBook(bookrow);
							if (addSuccess) {
								rowItems.add(index+1,pack);
								new StringBuilder("addBook new row bookId ").append(bookrow.bookId).append(" added 1 >> ").append(rowItems.size());
								GlobalVariables.logBookRow();
							} else {
								GlobalVariables.logAddResult();
							}
							break;
						} else {
							addSuccess = true;
							new StringBuilder("addBook to row bookId ").append(bookrow.bookId).append(" added >> ").append(rowItems.size());
							GlobalVariables.logBookRow();
							break;
						}
					} else {
						// The last row before any loading rows is a plain book row, so the new
						// pack is placed after it instead of mixing rows and packs.
						BookPack pack = null;
						if (GlobalVariables.isTablet(this))
							pack = new BookPack(4);
						else
							pack = new BookPack(3);
						addSuccess = pack.addBook(bookrow);
						rowItems.add(index+1,pack);
						new StringBuilder("addBook new row bookId ").append(bookrow.bookId).append(" added 2 >> ").append(rowItems.size());
						GlobalVariables.logBookRow();
						break;
					}
					index--;
				}
			} else {
				// With no rows yet, the first book opens the first pack.
				GlobalVariables.logEmptyRows();
				BookPack pack = null;
				if (GlobalVariables.isTablet(this))
					pack = new BookPack(4);
				else
					pack = new BookPack(3);
				addSuccess = pack.addBook(bookrow);
				rowItems.add(0,pack);
			}
		}
		new StringBuilder("addBook success ").append(addSuccess).append(" size ").append(rowItems.size());
		GlobalVariables.logAddResult();
		return addSuccess;
	}

	/**
	 * Returns -1 when rowItems is null. Otherwise it returns the number of loading rows removed
	 * plus whatever removePlaceholders reports for each pack. Packs emptied that way are removed
	 * but not counted. Example: [pack(A, loading), loading] returns 2 and leaves [pack(A)].
	 */
	private int compactBookRows() {
		if (rowItems == null)
			return -1;
		int removedItems = 0;
		// First pass: keeps the first top-level row for each bookId and removes later ones.
		// Repeated LOADING_ROW rows collapse to one here, and books inside packs are not compared.
		if (rowItems!=null) {
			for (int i=0;i<rowItems.size();i++) {
				Book2 book = rowItems.get(i);
				if (book.bookId!=PACK_ROW) {
					for (int j=i+1;j<rowItems.size();j++) {
						Book2 compareBook = rowItems.get(j);
						if (book.bookId == compareBook.bookId) {
							rowItems.remove(j);
							j--;
						}
					}
				}
			}
		}
		// Second pass: the index is stepped back after every removal so the element that shifted
		// into slot i is still checked.
		for (int i=0;i<rowItems.size();i++) {
			Book2 book = rowItems.get(i);
			if (book.bookId==LOADING_ROW) {
				rowItems.remove(i);
				i--;
				removedItems++;
			} else if (book.bookId==PACK_ROW) {
				BookPack pack = (BookPack) book;
				removedItems = removedItems + pack.removePlaceholders();
				if (pack.isEmpty()) {
					rowItems.remove(i);
					i--;
				}
			}
		}
		
		return removedItems;
	}
	
	/**
	 * Must run on the UI thread, since it touches views directly. The item click listener opens
	 * the detail screen for the clicked row's bookId.
	 */
	public final void showBookList(){
		if (needsAdapterSetup) {
			needsAdapterSetup = false;
			bookListAdapter = new BookListAdapter2(this, rowItems, null);
			
			bookListView.setAdapter(bookListAdapter);
			bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
		        @Override
		        public void onItemClick(AdapterView<?> parent, final View view,
		            int position, long id) {
		            final Book2 item = (Book2) bookListView.getItemAtPosition(position);
		            getBookDetail(item.bookId);
	
		        }
	
		   });
		}
		else
		{
			runOnUiThread(refreshRunnable);
		}
		
		
	    // An empty result list shrinks the header back to its empty height and hides the result
	    // count.
	    if ((rowItems == null || rowItems.isEmpty())&&(totalResultTextView!=null)) {
	    		searchOptionTable.getLayoutParams().height = (int)(emptyHeaderHeight * uiScale);
				totalResultTextView.setVisibility(View.INVISIBLE);
	    }
	}

	/**
	 * Downloads in progress, keyed by book id; an entry is removed when its downloadThumbnailByUrl
	 * response arrives.
	 */
	private TreeMap<Integer, RequestLimiter> downloadingThumbnails;

	/**
	 * Every caller passes the book id as priority. The TreeMap therefore holds one pending request
	 * per book, a repeat call replaces the earlier request, and firstKey starts the lowest id
	 * first.
	 */
	protected final void queueThumbnailDownload(final int priority,final String link,final String path) {
		if (thumbnailQueue == null)
			thumbnailQueue = new TreeMap<Integer, RequestLimiter>();
		
		// Starts a download right away if the RequestLimiter has a free slot; otherwise the
		// request waits until a finished download calls checkDownloadThumbnail again.
		thumbnailQueue.put(priority, new RequestLimiter(priority, link, path));
		checkDownloadThumbnail();
	}
	
	/**
	 * Passes the thumbnail path already on the selected book, so no row lookup is needed as in
	 * getBookDetail(int).
	 */
	@Override
	public final void onBookSelected(Book2 selectedBook) {
		this.getBookDetail(selectedBook.bookId, selectedBook.thumbnailPath);
	}
	
	// Search Book function
	protected final void searchBooks(String searchText,String searchFrom,String searchOption,String sortBy, String orderBy) {
		// Sends loadNextPage false, so a query equal to the last one returns without a request.
		searchBooks(searchText,searchFrom,searchOption,sortBy,orderBy,false);
	}
	/**
	 * Builds and sends the request for the page after currentPage. The reply is handled under key
	 * "userSearchBooks_/:<page>" in getASKAsyncTaskFinishedResponseString. Callers that start a
	 * new search reset currentPage to 0 and clear rowItems first. Callers that continue paging
	 * keep both and pass loadNextPage true.
	 */
	protected final void searchBooks(String searchText,String searchFrom,String searchOption,String sortBy, String orderBy, boolean loadNextPage) {

		// The same offline alert is used by every network entry point in this class.
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			else
				showAlertMessage("No internet connection. Cannot load website");
			return;
		}
		// Do nothing if value not changed.
		if (loadNextPage||lastKeyword==null||(!lastKeyword.equals(searchText))||
				lastSearchFrom==null||(!lastSearchFrom.equals(searchFrom))||
				lastPriceCondition==null||(!lastPriceCondition.equals(searchOption))||
				lastOrder==null||(!lastOrder.equals(orderBy))||
				lastSort==null||(!lastSort.equals(sortBy))) {
			
		} else {
			// loadNextPage true skips this check. That is why the search button, the keyboard
			// action and scrolling pass true even when the query is unchanged.
			return;
		}
		
		// Ignore short keyword
		if (searchText==null||searchText.length()<3) {
			// Keywords need at least 3 characters; the spinner listener checks the same limit
			// (length > 2) before calling.
			showAlertMessage("No keyword to search or keyword is too short");
			return;
		}
		
		// Stored before the request is sent, so a second identical call without loadNextPage stops
		// at the check above.
		lastKeyword = searchText;
		lastSearchFrom = searchFrom;
		lastPriceCondition = searchOption; 
		lastOrder = orderBy;
		lastSort = sortBy;
		
		new StringBuilder("val '").append(lastKeyword).append(", ").append(lastSearchFrom).append(", ").append(lastPriceCondition)
				.append(", ").append(lastSort).append(", ").append(lastOrder).append("' loadNextPage ").append(loadNextPage);
		GlobalVariables.logProgress();
		
		// If all data loaded or a next page is loading do nothing.
		if (((isSearching && currentPage > 0) || currentPage >= totalPages) && totalPages > 0)
			return;
		
		// A new search comes in with currentPage 0, which passes the guard above even if
		// isSearching is still set. Example: totalPages 3 and currentPage 3 returns there;
		// currentPage 1 sends page 2 here. lastRequestedPage keeps the base so the response check
		// expects base + 1.
		lastRequestedPage = currentPage;
		int requestedPage = lastRequestedPage + 1;
		
		// Keys are lowercased before mapping, e.g. "Author" goes out as "author" and "ISBN" as
		// "isbn".
		searchFrom = searchFrom.toLowerCase();
		searchOption = searchOption.toLowerCase();
		sortBy = sortBy.toLowerCase();
		orderBy = orderBy.toLowerCase();

 
		// Searchfrom
		if (searchFrom == null)
			searchFrom = "title";
		else if (searchFrom.contains("keyword")||searchFrom.contains("tag")) {
			// The Keyword option is sent under the server's "tag" filter type.
			searchFrom = "tag";
		}

		// Sortby
		String sort = "date";
		// Any sort text that matches none of these checks keeps the default "date".
		if (sortBy.contains("best seller")||sortBy.contains("sales"))
			sort = "sale_count";
		else if (sortBy.contains("price"))
		{
			sort = "book_baht_price";
		}
			
		else if (sortBy.contains("rating"))
			sort = "rating";

		// Orderby
		String order = "desc";
		// Only "ascending" gives asc; the else branch also covers "descending" and anything else.
		if (orderBy.contains("ascending"))
			order = "asc";
		else
			order = "desc";
		
		new StringBuilder("val '").append(lastKeyword).append(", ").append(lastSearchFrom).append(", ").append(lastPriceCondition)
				.append(", ").append(lastSort).append(", ").append(lastOrder).append("'");
		GlobalVariables.logRequest();
		// Request shape: filter {type, value}, sort {type: asc|desc, by: column}, price, page_no
		// and app identifiers. A JSONException here is only printed, and the request is still sent
		// with whatever fields were set.
		JSONObject jsonObjSend = new JSONObject();
		try {
			JSONObject searchJson = new JSONObject();
			searchJson.put("type", searchFrom);
			searchJson.put("value", searchText);
			JSONObject orderJson = new JSONObject();
			orderJson.put("type", order);
			orderJson.put("by", sort);
			jsonObjSend.put("platform", "web");
			jsonObjSend.put("filter", searchJson);
			jsonObjSend.put("sort", orderJson);
			jsonObjSend.put("price", searchOption);
			jsonObjSend.put("app_id", AppConfig.appCode);
			jsonObjSend.put("app_type_id",AppConfig.storeType);
			jsonObjSend.put("app_platform","AND");
			// Must stay in step with the 80.0 divisor used for totalPages in the response handler.
			jsonObjSend.put("result_per_page","80");
			jsonObjSend.put("page_no",String.valueOf(requestedPage));
			
			String versionName = "";
			
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			jsonObjSend.put("app_ver",versionName);
			// bundle_type is sent only while a current book is set in GlobalVariables.
			if (GlobalVariables.currentBook!=null)
				jsonObjSend.put("bundle_type",GlobalVariables.currentBook.bundleType);
			jsonObjSend.toString(7);
			GlobalVariables.logRequest();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The first page shows a blocking loading dialog. Later pages instead strip old
		// placeholders and append one loading row, so progress shows at the list's bottom while
		// the list stays usable.
		if (currentPage==0) {
			isSearching = true;
			showLoadingDialog("Connect to Server","Loading ... Please wait",true,false);
			GlobalVariables.logSearch();
		}
		else {
			isSearching = true;

			// Placeholders are removed before a new one is added, so the list ends up with a
			// single loading row.
			compactBookRows();
			compactBookRows();
			
			// if not full readd
			if (currentPage < totalPages || (totalPages == 0 && currentPage == 0))
				addLoadingRow(1);
			showBookList();
		}

		// With the library feature, the borrow search endpoint is used. The response key keeps the
		// "userSearchBooks_" prefix, so the same handler processes both.
		String key = "userSearchBooks";
		String method = "Store";
		if (AppConfig.storeFeatures.contains("library"))
		{
			key = "userSearchBorrowBooks";
			method = "Borrow";
		}
		// Example key for the second page: "userSearchBooks_/:2". The handler splits it on ':' to
		// read back 2.
		new HttpRequestTask("userSearchBooks_/:"+requestedPage, method, key, jsonObjSend,this,Boolean.valueOf(false)).execute(apiUrl);	
	}
	
	/**
	 * True from sending a link request until its response; it keeps link requests strictly one at
	 * a time.
	 */
	private boolean thumbnailRequestActive = false;
	/**
	 * Only ever incremented, so its values as keys of pendingThumbnailBookIds preserve the order
	 * in which books were queued.
	 */
	private int thumbnailKeyCounter = 0;
	
	/**
	 * Asks for the thumbnail link of the oldest pending book. The keys of pendingThumbnailBookIds
	 * come from an increasing counter, so firstKey is the earliest queued book. Only one link
	 * request is outstanding at a time. Each response clears the flag and calls this again
	 * for the next book.
	 */
	private void requestThumbnailLink() {
		if (!pendingThumbnailBookIds.isEmpty())
		{
			// The book stays in the pending map while its request is in flight; the response
			// handler removes it by value.
			int bookid = pendingThumbnailBookIds.get(pendingThumbnailBookIds.firstKey());
			// The screen-size value is sent as "size" so the server can return a link matching
			// this device.
			String screen_size = Book2.getScreenSize(this);
			LogD("StoreSearchMainActivity", "getBookThumbnailLink bookid : "+bookid);
			// Send request only one request at a time
			if (!thumbnailRequestActive)
			{
				thumbnailRequestActive = true;
				JSONObject jsonObjSend = new JSONObject();
				try {
					jsonObjSend.put("size", screen_size);
					jsonObjSend.put("book_id", bookid);
					jsonObjSend.toString(2);
					GlobalVariables.logRequest();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The response handler reads the id with key.substring(21), and 21 is the length
				// of "getBookThumbnailLink/". prepareThumbnailDownload reads the same key by
				// splitting it on '/'.
				new HttpRequestTask("getBookThumbnailLink/" + bookid,
						"MyBook", "getBookThumbnailLink", jsonObjSend, this, Boolean.valueOf(false)).execute(apiUrl);
			}
			
		}
	}
	
	/**
	 * Last page merged into the list, 0 before any page; it is set from the page number in the
	 * response key.
	 */
	private int currentPage = 0;
	/**
	 * Set when a request is sent and cleared at the end of the search response handler; while it
	 * is true and currentPage > 0, searchBooks sends no further page.
	 */
	private Boolean isSearching = false;
	
	/**
	 * Spinner adapter for a SearchOption array. optionType 1–4 picks the icon shown in the closed
	 * spinner. Language mode 0 shows localizedLabel; any other mode shows description.
	 */
	final class SearchOptionAdapter extends ArrayAdapter<SearchOption> {
		private Context context;
		private SearchOption[] options;
		private int optionType = 0;
		private ASKActivity activity;
		
		/**
		 * The array is kept in options as well, so both views can index it by position directly.
		 */
		public SearchOptionAdapter(Context context, SearchOption[] objects, int type) {
            super(context,R.layout.search_spinner_item,objects);
            GlobalVariables.logVerbose();
            
            this.activity = StoreSearchMainActivity.this;
            this.context = context;
            this.options = objects;
            this.optionType = type;
        }
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        new StringBuilder("SpinnerAdapter getDropDownView ").append(position);
	        GlobalVariables.logVerbose();
	        
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	            if (GlobalVariables.isTablet((Activity)context))
	            	convertView = inflater.inflate(R.layout.search_spinner_list_itemtablet, null, false);
	            else
	            	convertView = inflater.inflate(R.layout.search_spinner_list_item, null, false);
	        }
	        
	        TextView tv = (TextView)convertView;
	        
	        if ("one".equals("nwe") || "onelibrary".equals("nwe"))
	        	tv.setTextColor(this.activity.getResources().getColor(R.color.app_theme_main_color));
	        else
	        	tv.setTextColor(activity.getResources().getColor(R.color.app_theme_text_color));
	        
	        tv.setTypeface(primaryTypeface);
	        // Same label rule as getView, so the open list and the closed spinner show the same
	        // text.
	        if (GlobalVariables.getEffectiveLanguageMode() == 0)
	        	tv.setText(options[position].localizedLabel);
	        else
	        	tv.setText(options[position].description);
	        return tv;
	    }
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        new StringBuilder("SpinnerAdapter getView ").append(position);
	        GlobalVariables.logVerbose();
	        
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.orientationrowlayout, null, false);
	        }
	        ImageView orientationIcon = (ImageView) convertView.findViewById(R.id.orientationIcon);
	        TextView tv = (TextView) convertView.findViewById(R.id.orientationTextView);
	        tv.setTypeface(primaryTypeface);
	        // Layout params are resized on every call, including for recycled views, so they
	        // always follow the current scale.
	        orientationIcon.getLayoutParams().width = (int)(20*uiScale);
	        orientationIcon.getLayoutParams().height = (int)(20*uiScale);
	        
	        // Any type outside 1–4 leaves whatever icon the layout or a recycled view already
	        // shows.
	        if (this.optionType == 1)
	        {
	        	orientationIcon.setImageResource(R.drawable.ic_searchfrom);
	        }
	        else if (this.optionType == 2)
	        {
	        	orientationIcon.setImageResource(R.drawable.ic_searchoption);
	        }
	        else if (this.optionType == 3)
	        {
	        	orientationIcon.setImageResource(R.drawable.ic_searchorderbydate);
	        }
	        else if (this.optionType == 4)
	        {
	        	orientationIcon.setImageResource(R.drawable.ic_searchorderbydesc);
	        }
	        
	        if (android.os.Build.VERSION.SDK_INT <= 10)
	        	tv.setTextColor(this.activity.getResources().getColor(R.color.button_no_bg_text_color_default));
	        else if ("one".equals("nwe"))
	        	tv.setTextColor(this.activity.getResources().getColor(R.color.app_theme_main_text_color));
	        else
	        	tv.setTextColor(this.activity.getResources().getColor(R.color.app_theme_shelf_text_color));
	        
	        // A single line with middle ellipsis keeps long labels to one row of the scaled
	        // height.
	        tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
	        tv.setSingleLine(true);
	        tv.setMaxLines(1);
	        tv.setTextSize(25*textScale);
	        
	        if (GlobalVariables.getEffectiveLanguageMode() == 0)
	        	tv.setText(options[position].localizedLabel);
	        else
	        	tv.setText(options[position].description);
	 
	        return convertView;
	    }
	}
	
	/**
	 * key is the value the search code maps and sends; description and localizedLabel are the two
	 * display texts, chosen by language mode.
	 */
	final class SearchOption{
	    String key;
	    String description;
	    String localizedLabel;
	    
	    SearchOption(String key, String description ,String localizedLabel){
	        this.key = key;
	        this.description = description;
	        this.localizedLabel = localizedLabel;
	    }
	}
	
	/**
	 * Downloads waiting for a free RequestLimiter slot, keyed by book id; created lazily by
	 * queueThumbnailDownload.
	 */
	protected TreeMap<Integer, RequestLimiter> thumbnailQueue;
	/**
	 * Counter key mapped to book id, for books whose thumbnail link must be asked from the server
	 * first.
	 */
	private SortedMap<Integer, Integer> pendingThumbnailBookIds;
	/**
	 * Book id mapped to the thumbnail file path chosen while parsing search results; the entry is
	 * consumed when that book's link arrives.
	 */
	private HashMap<Integer,String> thumbnailPaths;
	protected ListView bookListView;
	protected BookListAdapter2 bookListAdapter;
	
	/**
	 * Empty strings, not null, so the first comparison in searchBooks uses equals; the "<3
	 * characters" check then rejects an empty keyword.
	 */
	private String lastKeyword = "";
	private String lastSearchFrom = "";
	private String lastPriceCondition = "";
	private String lastOrder = "";
	private String lastSort = "";
	
	@Override
	public synchronized void checkDownloadThumbnail() {
        // Once RequestLimiter.isLimitReached() is true, new requests just wait in the queue.
        if(thumbnailQueue !=null && !thumbnailQueue.isEmpty() && !RequestLimiter.isLimitReached()) {
			RequestLimiter request = thumbnailQueue.get(thumbnailQueue.firstKey());
			if (downloadingThumbnails == null)
				downloadingThumbnails = new TreeMap<Integer, RequestLimiter>();
			
			// The request is recorded as downloading before it leaves the queue, so the download
			// response handler can find and remove it by book id.
			downloadingThumbnails.put(request.priority, request);
			thumbnailQueue.remove(request.priority);
			// Must be paired with the RequestLimiter.decrement() in the downloadThumbnailByUrl
			// response branch; otherwise slots would run out.
			RequestLimiter.increment();
			FileDownloadTask task;
		
			task = new FileDownloadTask("downloadThumbnailByUrl/"+request.priority, request.source, this);
			// From Honeycomb on, AsyncTask.execute runs tasks one after another, so the thread
			// pool executor is used to let several downloads run at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,request.label);
	        else
	        	task.execute(request.label);
			
			new StringBuilder("checkDownloadThumbnail url:'").append(request.label).append("' ").append(RequestLimiter.getActiveCount())
					.append(" downloading :: ").append(thumbnailQueue.size()).append(" in queue");
			GlobalVariables.logProgress();
        }
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AnalyticsTracker.getInstance().setCustomDimension(AnalyticsTracker.TrackerType.APP_TRACKER, "Store - Search View");
		
		// Set main activity layout
		if (GlobalVariables.isTablet(this))
			setContentView(R.layout.storesearchbooklayouttablet);
		else
			setContentView(R.layout.storesearchbooklayout);

		
		// Later steps read userProfile fields, such as filePath for postData, so the profile is
		// loaded first when missing.
		if (GlobalVariables.userProfile == null) {
			LogD("StoreSearchMainActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);

		}

		// Get book list view
		bookListView = (ListView) findViewById(R.id.bookStoreListView);
		
		// The background set here is replaced further down by collection_item_background.
		searchOptionTable = (TableLayout) findViewById(R.id.searchOptionBackground);
		
		if(AppConfig.enableBuffet){
			searchOptionTable.setBackgroundResource(R.drawable.searchoption_bg);
		}else{
			searchOptionTable.setBackgroundResource(R.color.searchoptionbgcolor);
		}
		primaryTypeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
		secondaryTypeface = Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);
		
		// Tablets get an extra 0.8 factor. Example: with one dp equal to 2 px and a width scale of
		// 1.0, uiScale is 2.0 on a phone and 1.6 on a tablet; button and text scales multiply
		// uiScale further.
		float extraScale = 1.0f;
		if (GlobalVariables.isTablet(this))
			extraScale = 0.8f;
		baseScale = GlobalVariables.dpToPx(1.0f, this);
		uiScale = extraScale * (FontUtil.getWidthScale(1.0f, this) * baseScale);
		buttonScale = FontUtil.getSmallDensityScale(1, this) * uiScale;
		textScale = FontUtil.getDensityScale(1, this) * uiScale;
		
		mainLayout = (LinearLayout) findViewById(R.id.storeSearchmainbackground);
		searchHeaderLayout = (LinearLayout) findViewById(R.id.searchHeader);
		searchFromLabel = (TextView) findViewById(R.id.searchFromLabel);
		priceConditionLabel = (TextView) findViewById(R.id.priceConditionLabel);
		sortByLabel = (TextView) findViewById(R.id.sortByLabel);
		orderLabel = (TextView) findViewById(R.id.orderLabel);
		
		searchTextView = (TextView) findViewById(R.id.searchTextView);
		searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		    	new StringBuilder("onEditorAction :: actionId = ").append(actionId);
		    	GlobalVariables.logRequest();
		        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
		        	// A keyboard search starts over: paging is reset and the rows are cleared and
		        	// redrawn before the first page is requested.
		        	currentPage = 0;
					rowItems.clear();
					showBookList();
		        	// true as the search button passes: the rows were just cleared, so an unchanged query must be sent again
		        	searchBooks(String.valueOf(searchTextView.getText()),String.valueOf(searchFromOptions[fromSpinner.getSelectedItemPosition()].key),String.valueOf(priceOptions[priceSpinner.getSelectedItemPosition()].key),String.valueOf(sortOptions[sortSpinner.getSelectedItemPosition()].key),String.valueOf(orderOptions[orderSpinner.getSelectedItemPosition()].key),true);
		            return true;
		        }
		        return false;
		    }
		});
		// Same reset-then-search sequence as the keyboard action, with the current spinner
		// selections.
		searchButton = (ImageButton) findViewById(R.id.buttonSearch);
		searchButton.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v) {
				currentPage = 0;
				rowItems.clear();
				showBookList();
				searchBooks(String.valueOf(searchTextView.getText()),String.valueOf(searchFromOptions[fromSpinner.getSelectedItemPosition()].key),String.valueOf(priceOptions[priceSpinner.getSelectedItemPosition()].key),String.valueOf(sortOptions[sortSpinner.getSelectedItemPosition()].key),String.valueOf(orderOptions[orderSpinner.getSelectedItemPosition()].key),true);
			}
	    });
		cartButton = (ImageButton) findViewById(R.id.buttonCheckOutCart);
		cartButton.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v) {
				// A null cart triggers a profile load before its items are read.
				if (GlobalVariables.getMyCart() == null) {
					GlobalVariables.loadUserProfile(activity);
				}
				if (GlobalVariables.getMyCart().items.size()<=0) {
					showAlertMessage("No book in cart.\n \n ไม่พบหนังสือในตะกร้า");
				} else {
					Intent myCartActivity = new Intent(activity, MyCartActivity.class);
					startActivity(myCartActivity);
				}
			}
	    });
		
		// Before API 11, a transparent cache colour hint with the scrolling cache off keeps the
		// custom list background from being painted over while scrolling.
		if (android.os.Build.VERSION.SDK_INT < 11)
		{
			bookListView.setCacheColorHint(Color.TRANSPARENT);
			bookListView.setScrollingCacheEnabled(false);
			bookListView.setDividerHeight(0);
		}
			
		
		bookListView.setBackgroundResource(R.drawable.list_selector_normal);
		// Scroll callbacks drive paging; see onScroll.
		bookListView.setOnScrollListener(this); 
		
		registerForContextMenu(bookListView);

		// Set version name
		String versionName = "";
			
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		fromSpinner = (Spinner) findViewById(R.id.spinnerFrom);
		priceSpinner = (Spinner) findViewById(R.id.spinnerPrice);
		orderSpinner = (Spinner) findViewById(R.id.spinnerOrder);
		sortSpinner = (Spinner) findViewById(R.id.spinnerSort);
		
		getResources();
		
		// The option type chooses the icon: 1 for search-from, 2 for price, 3 for the
		// orderSpinner, 4 for the sortSpinner.
		SearchOptionAdapter searchOptionAdapter = new SearchOptionAdapter(this, searchFromOptions, 1);
		fromSpinner.setAdapter(searchOptionAdapter);
		searchOptionAdapter = new SearchOptionAdapter(this, priceOptions, 2);
		priceSpinner.setAdapter(searchOptionAdapter);
		searchOptionAdapter = new SearchOptionAdapter(this, orderOptions, 3);
		orderSpinner.setAdapter(searchOptionAdapter);
		searchOptionAdapter = new SearchOptionAdapter(this, sortOptions, 4);
		sortSpinner.setAdapter(searchOptionAdapter);
		
		// Each spinner gets its own listener instance; onItemSelected tells spinners apart by
		// comparing parent.
		fromSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		priceSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		orderSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		sortSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		
		totalResultTextView = (TextView) findViewById(R.id.totalResultTextView);
		
		if (totalResultTextView == null)
			GlobalVariables.logSearch();

		// Assembled from the profile's filePath as the token plus app id, platform and version.
		String postData = "token=" + GlobalVariables.userProfile.filePath
				+ "&app_id=" + AppConfig.appCode
				+ "&app_platform=AND"+"&app_ver="+versionName;

		// The session token is masked before logging
		LogD("WebViewClient", "postData = " + postData.replaceFirst("^token=[^&]*", "token=***"));


		// Must exist before the author search below and before any response callback, since both
		// use these collections.
		rowItems = new ArrayList<Book2>();
		pendingThumbnailBookIds = new TreeMap<Integer, Integer>();
		thumbnailPaths = new HashMap<Integer, String>();
		
        // Check myBookIdMap avaliable
        if (null == GlobalVariables.myBookIdMap)
        {
        	callMultipleRequestStore();
        }
        
        Bundle extras = getIntent().getExtras();
    	if (extras != null) {
    		String searchAuthor = extras.getString("authorName");
    		LogD("Check", "searching for author:"+searchAuthor);
    		// The literal text "null" is treated the same as a missing name.
    		if (searchAuthor != null && !searchAuthor.equals("null")) {
    			for (int i = 0;i<searchFromOptions.length;i++) {
    				// Selects the Author option so the search below and later paging read "Author"
    				// from fromSpinner.
    				if (searchFromOptions[i].key.equals("Author"))
						fromSpinner.setSelection(i);
    			}

	        	searchTextView.setText(searchAuthor);

	        	// Uses the overload without loadNextPage. On a new activity, lastKeyword is still
	        	// empty, so the changed-value check lets the request through.
	        	searchBooks(String.valueOf(searchAuthor),String.valueOf(searchFromOptions[fromSpinner.getSelectedItemPosition()].key),String.valueOf(priceOptions[priceSpinner.getSelectedItemPosition()].key),String.valueOf(sortOptions[sortSpinner.getSelectedItemPosition()].key),String.valueOf(orderOptions[orderSpinner.getSelectedItemPosition()].key));
	        	this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    		}
        }
    	      
    	// Set UI
    	searchTextView.setTypeface(primaryTypeface);
        searchTextView.getLayoutParams().height = (int)(26*uiScale);
        searchTextView.setTextSize(26*textScale);
        searchButton.getLayoutParams().height = (int)(34*uiScale);
    	searchButton.getLayoutParams().width = (int)(34*uiScale);
    	searchButton.setPadding((int)(11*uiScale),(int)(11*uiScale),(int)(11*uiScale),(int)(11*uiScale));
    	searchFromLabel.setTypeface(primaryTypeface);
    	searchFromLabel.setTextColor(getResources().getColor(R.color.app_theme_main_color));
    	searchFromLabel.setTextSize(28*textScale);
    	searchFromLabel.getLayoutParams().height = (int)(28*uiScale);
    	priceConditionLabel.setTypeface(primaryTypeface);
    	priceConditionLabel.setTextColor(getResources().getColor(R.color.app_theme_main_color));
    	priceConditionLabel.setTextSize(28*textScale);
    	priceConditionLabel.getLayoutParams().height = (int)(28*uiScale);
    	sortByLabel.setTypeface(primaryTypeface);
    	sortByLabel.setTextColor(getResources().getColor(R.color.app_theme_main_color));
    	sortByLabel.setTextSize(28*textScale);
    	sortByLabel.getLayoutParams().height = (int)(28*uiScale);
    	orderLabel.setTypeface(primaryTypeface);
    	orderLabel.setTextColor(getResources().getColor(R.color.app_theme_main_color));
    	orderLabel.setTextSize(28*textScale);
    	orderLabel.getLayoutParams().height = (int)(28*uiScale);
    	totalResultTextView.setTypeface(primaryTypeface);
    	totalResultTextView.setTextColor(getResources().getColor(R.color.app_theme_main_color));
    	totalResultTextView.setTextSize(28*textScale);
    	totalResultTextView.getLayoutParams().height = (int)(28*uiScale);
    	totalResultTextView.setVisibility(View.GONE);
    	
    	// Phones on Honeycomb or later get a slightly smaller empty header; the header height with
    	// results is the same in both cases.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && !GlobalVariables.isTablet(this))
    	{
    		emptyHeaderHeight = 95; 
    		resultHeaderHeight = 132;
    	}
    	else
    	{
    		emptyHeaderHeight = 100;
    		resultHeaderHeight = 132;
    	}
    	
    	// The header starts at its empty height; the search response enlarges it only when a
    	// result count is shown.
    	searchOptionTable.setBackgroundResource(R.drawable.collection_item_background);
    	searchOptionTable.getLayoutParams().height = (int)(emptyHeaderHeight * uiScale);
    	searchOptionTable.setPadding((int) (5*uiScale), (int) (6*uiScale), (int) (5*uiScale), (int) (6*uiScale));
    	searchFromLabel.setVisibility(View.GONE);
     	priceConditionLabel.setVisibility(View.GONE);
     	sortByLabel.setVisibility(View.GONE);
     	orderLabel.setVisibility(View.GONE);
     	// GlobalVariables.themeColor must be a colour string Color.parseColor accepts, or that
     	// call throws.
     	searchHeaderLayout.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));

     	fromSpinner.getLayoutParams().height = (int)(43*uiScale);
     	priceSpinner.getLayoutParams().height = (int)(43*uiScale);
     	sortSpinner.getLayoutParams().height = (int)(43*uiScale);
     	orderSpinner.getLayoutParams().height = (int)(43*uiScale);

    	if ("one".equals("nwe")) {
	        	mainLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
	        	searchTextView.setBackgroundResource(R.drawable.rounded_conor_white);
	        	searchTextView.setHintTextColor(getResources().getColor(R.color.mybookedittexthintcolor));
	        	searchTextView.setPadding((int)(5*uiScale), 0, 0, 0);
	        	theOneHeader = (LinearLayout) findViewById(R.id.theone_header);
	        	theOneHeader.setVisibility(View.VISIBLE);
	        	theOneHeaderBarLeft = (LinearLayout) findViewById(R.id.theone_headerBarLeft);
	        	theOneHeaderCenterImage = (ImageView) findViewById(R.id.theone_headerCenterImageView);
	        	theOneHeaderBarRight = (LinearLayout) findViewById(R.id.theone_headerBarRight);
	        	theOneIconBanner = (ImageView) findViewById(R.id.theone_iconBanner);
	        	theOneMarketText = (TextView) findViewById(R.id.theone_headerMarketTextView);
	        	theOneBackButton = (Button) findViewById(R.id.theone_buttonBack);
	        	if (GlobalVariables.isTablet(this)) {
	        		theOneHeaderBarLeft.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT; 
	        		theOneHeaderCenterImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT; 
	        		theOneHeaderBarRight.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT; 
	        	}
	        	
	        	theOneIconBanner.getLayoutParams().width = (int)(70*uiScale);
	        	theOneIconBanner.getLayoutParams().height = (int)(70*uiScale);
	        	theOneMarketText.getLayoutParams().height = (int)(30*uiScale);
	        	theOneMarketText.setTextSize(30*textScale);
        	searchButton.setBackgroundColor(getResources().getColor(R.color.button_no_bg_text_color_default));
        	searchFromLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
        	priceConditionLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
        	sortByLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
        	orderLabel.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));

        	theOneBackButton.getLayoutParams().width = (int)(90 * uiScale);
        	theOneBackButton.getLayoutParams().height = (int)(31* uiScale);
        	theOneBackButton.setTextSize(40*buttonScale);
        	searchOptionTable.getLayoutParams().height = (int)(emptyHeaderHeight * uiScale);
        	if (android.os.Build.VERSION.SDK_INT <= 10)
        	{
        		searchOptionTable.setBackgroundResource(R.drawable.transperent_color);
        	}
        	if (GlobalVariables.getEffectiveLanguageMode() == 0) {
				// Translate title
				theOneBackButton.setText("กลับ");
				theOneMarketText.setText("ค้นหา");
			}
        	theOneBackButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

    	}else if("NIP".equals(AppConfig.vendorCode)){
    		
    		// The header views are looked up only in this branch, so headerLayout, mainLogoView
    		// and shelfBannerView stay null for other vendors.
    		headerLayout = (LinearLayout) findViewById(R.id.header);
    		
    		mainLogoView = (ImageView) findViewById(R.id.mainLogoImageView);
    		shelfBannerView = (ImageView) findViewById(R.id.shelfBannerBackground);
    		
    		headerMarketText = (TextView) findViewById(R.id.headerMarketTextView);
    		headerMarketText.setTypeface(secondaryTypeface);
    		
    		headerBackButton = (Button) findViewById(R.id.buttonBack);
    		headerBackButton.setTypeface(secondaryTypeface);
    		// The size is given in dip units and multiplied by buttonScale, unlike the plain
    		// setTextSize calls elsewhere.
    		headerBackButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30*buttonScale);
    		headerBackButton.setText(ActivityCompat21.a.b(R.string.back_text));
    		headerBackButton.setTextColor(Color.WHITE);
    		
    		headerLayout.getLayoutParams().height = (int)(60*uiScale);
        	mainLogoView.getLayoutParams().width = (int)(50*uiScale);
        	mainLogoView.getLayoutParams().height = (int)(50*uiScale);
        	headerMarketText.getLayoutParams().height = (int)(28*uiScale);
        	
        	headerMarketText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24*textScale);
        	headerMarketText.setText(ActivityCompat21.a.b(R.string.search_text));
        	
        	if("nip".equals("nwe"))
    		{
        		applySavedTheme();
    		}
        	
        	mainLayout.setBackgroundColor(Color.parseColor("#e5e5e5"));
        	headerBackButton.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View v) {
    				finish();
    			}
    		});
    	}
    	else
    		mainLayout.setBackgroundColor(Color.parseColor("#e5e5e5"));
    	
    	
    	
    	// Label setup
    	if ("ASK".equals(AppConfig.vendorCode))
    	{
    		// Language mode 0 selects the localized label set; every other mode uses the English
    		// set.
    		if (GlobalVariables.getEffectiveLanguageMode() == 0)
            {
    	    	searchFromLabel.setText("ค้นหาจาก :");
    	    	priceConditionLabel.setText("ประเภทของราคา :");
    	    	sortByLabel.setText("เรียงจาก :");
    	    	orderLabel.setText("ลำดับจาก :");
            }
            else
            {
            	searchFromLabel.setText("Search from :");
            	priceConditionLabel.setText("Price condition :");
            	sortByLabel.setText("Sort by :");
            	orderLabel.setText("Order :");
            }
    	}
	}
	
	/**
	 * Any spinner change starts over: page 0 and cleared rows, then a search with the new option.
	 * The changed spinner's value comes from pos, and the other three from their current
	 * selections.
	 */
	final class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	    @Override
	    @SuppressWarnings("unchecked")
	    public void onItemSelected(AdapterView parent, View view, int pos,
	            long id) {
	    	currentPage = 0;
			rowItems.clear();
			showBookList();
	    	// From option
	    	if(parent == fromSpinner)
	    	{
	    		// Searches only with at least 3 characters in the box, matching the minimum
	    		// searchBooks enforces.
	    		if (searchTextView.getText().length()>2)
	    			searchBooks(String.valueOf(searchTextView.getText()),String.valueOf(searchFromOptions[pos].key),String.valueOf(priceOptions[priceSpinner.getSelectedItemPosition()].key),String.valueOf(sortOptions[sortSpinner.getSelectedItemPosition()].key),String.valueOf(orderOptions[orderSpinner.getSelectedItemPosition()].key));
	    		new StringBuilder("from :: ").append(String.valueOf(fromSpinner.getSelectedItem()));
	    		GlobalVariables.logVerbose();
	    	}
	    	// Price option
	    	else if(parent == priceSpinner)
	    	{
	    		if (searchTextView.getText().length()>2)
	    			searchBooks(String.valueOf(searchTextView.getText()),String.valueOf(searchFromOptions[fromSpinner.getSelectedItemPosition()].key),String.valueOf(priceOptions[pos].key),String.valueOf(sortOptions[sortSpinner.getSelectedItemPosition()].key),String.valueOf(orderOptions[orderSpinner.getSelectedItemPosition()].key));
	    	}
	    	// Order by option
	    	else if(parent == orderSpinner)
	    	{
	    		if (searchTextView.getText().length()>2)
	    			searchBooks(String.valueOf(searchTextView.getText()),String.valueOf(searchFromOptions[fromSpinner.getSelectedItemPosition()].key),String.valueOf(priceOptions[priceSpinner.getSelectedItemPosition()].key),String.valueOf(sortOptions[sortSpinner.getSelectedItemPosition()].key),String.valueOf(orderOptions[pos].key));
	    	}
	    	// sort option
	    	else if(parent == sortSpinner)
	    	{
	    		if (searchTextView.getText().length()>2)
	    			searchBooks(String.valueOf(searchTextView.getText()),String.valueOf(searchFromOptions[fromSpinner.getSelectedItemPosition()].key),String.valueOf(priceOptions[priceSpinner.getSelectedItemPosition()].key),String.valueOf(sortOptions[pos].key),String.valueOf(orderOptions[orderSpinner.getSelectedItemPosition()].key));
	    	}
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {
	    }
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with stopSession in onStop, so each visible period of the screen is one analytics
		// session.
		AnalyticsTracker.getInstance().startSession(this);
	}
	@Override
	protected void onStop() {
		AnalyticsTracker.getInstance().stopSession(this);
		super.onStop();
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With no connection, the alert is shown and no paging is attempted.
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			else
				showAlertMessage("No internet connection. Cannot load website");
			return;
		}
		
		boolean loadMoreData = false;
		// True when the last row is on screen. Example: firstVisibleItem 10, visibleItemCount 6,
		// totalItemCount 16 gives 16 >= 16.
		if (firstVisibleItem+visibleItemCount>=totalItemCount)
			// Detect reach bottom
			loadMoreData = true;

		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		LogD("onScroll","firstVisibleItem"+firstVisibleItem
				+"  visibleItemCount"+visibleItemCount+"  totalItemCount"+totalItemCount);
		if (loadMoreData)
		{
			// totalItemCount > 0 avoids paging an empty list, and currentPage < totalPages stops
			// after the last page. searchBooks still returns while a later page is in flight.
			if (totalItemCount>0&&currentPage<totalPages)
			{
				LogD("onScroll","LoadmorefirstVisibleItem"+firstVisibleItem
						+"  visibleItemCount"+visibleItemCount+"  totalItemCount"+totalItemCount);
				// Passes true so the unchanged query is not treated as a repeat.
				searchBooks(String.valueOf(searchTextView.getText()),String.valueOf(searchFromOptions[fromSpinner.getSelectedItemPosition()].key),String.valueOf(priceOptions[priceSpinner.getSelectedItemPosition()].key),String.valueOf(sortOptions[sortSpinner.getSelectedItemPosition()].key),String.valueOf(orderOptions[orderSpinner.getSelectedItemPosition()].key),true);
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { 
		// Don't delete this function!!! error without implement this function.  
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "Back To Store").setIcon(R.drawable.ic_tab_feature_selected2);
		menu.add(0, 1, 1, "Back To Shelf").setIcon(R.drawable.ic_tab_myshelf_selected2);
		// The cart entry is offered only when no current book is set.
		if (GlobalVariables.currentBook == null) {
			menu.add(0, 2, 2, "View Cart").setIcon(R.drawable.shopping_cart2);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) { 
		case (0) :
			LogD("StoreSearchMainActivity", "Back To Store menu selected");
			Intent storeTabViewActivity = new Intent(this, StoreTabViewActivity.class);
			startActivityForResult(storeTabViewActivity, 0);
			break;

		case (1) :
			LogD("StoreSearchMainActivity", "Back To Shelf menu selected");
			Intent mainTabViewActivity = new Intent(getApplicationContext(), MainTabViewActivity.class);
			startActivity(mainTabViewActivity);
			break;
		case (2) :
			LogD("StoreSearchMainActivity", "View Cart menu selected");
			if (GlobalVariables.getMyCart() == null) {
				GlobalVariables.loadUserProfile(this);
			}
			if (GlobalVariables.getMyCart().items.size()<=0) {
				showAlertMessage("No book in cart, please add book to cart button before check out \n \n ไม่พบหนังสือในตะกร้า กรุณาเลือกหนังสือลงตะกร้าก่อน Check Out");
				
			} else {
				Intent myCartActivity = new Intent(getApplicationContext(), MyCartActivity.class);
				startActivityForResult(myCartActivity, 0);
			}
			break;
		default:
			break;
		} 
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		// isPaused is inherited from ASKActivity.
		isPaused = true;
		super.onPause();
	}
	
	@Override
	public void onResume() {
		isPaused = false;
		// Redraws on resume so thumbnails that finished while paused are shown.
		runOnUiThread(refreshRunnable);
		
		super.onResume();
	}
	
	/**
	 * Stream responses are not used by this screen.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseStream(String key, InputStream downloadedStream) {
		
    }
	
	/**
	 * Routes replies by key. Book-id and restore replies go to the parent and trigger a redraw.
	 * Thumbnail downloads free their slot and start the next one. Link and search replies parse
	 * the shared JSON status first. Every key that does not return early also reaches the parent
	 * call at the end.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(String key, String jsonResponse) {
		new StringBuilder("key: ").append(key).append(", result:").append(jsonResponse);
		GlobalVariables.logVerbose();
		if (GlobalVariables.userProfile == null) {
			LogD("ASKActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
		}
		// Both branches return straight after the parent call, skipping the JSON status parsing
		// below.
		if (key.startsWith("userGetMyBookID")){
			super.getASKAsyncTaskFinishedResponseString(key, jsonResponse);
			runOnUiThread(refreshRunnable);
			
			return;
		}
		else if (key.startsWith("userRestoreDeletedBook/")){
			super.getASKAsyncTaskFinishedResponseString(key, jsonResponse);
			runOnUiThread(refreshRunnable);
			
			return;
		}
		else if (key.contains("downloadThumbnailByUrl")) {
			// The key is "downloadThumbnailByUrl/<id>", as built in checkDownloadThumbnail; the
			// second token is the book id.
			StringTokenizer tokenizer = new StringTokenizer(key, "/");
			String[] separatedRequestContext = new String[2];
			int i = 0;
			while (tokenizer.hasMoreElements()) {
				separatedRequestContext[i] = tokenizer.nextToken();
				i++;
			}
			String bookId = separatedRequestContext[1];
			LogD("StoreSearchMainActivity", "thumbnail bookId = " + bookId);
			// Only rows in the last reported scroll window are checked; rows off screen pick up
			// the image when they are next drawn.
			for (int j = firstVisibleItem;j < firstVisibleItem + visibleItemCount;j++)
			{
				if (j<bookListView.getCount()) {
					Book2 tempBook = (Book2) bookListView.getItemAtPosition(j);
					if (tempBook != null) {
						// A pack row carries PACK_ROW as its id, so its member books are checked
						// one by one.
						if (tempBook.bookId != PACK_ROW) {
							if (tempBook.bookId == Integer.parseInt(bookId)) {
								runOnUiThread(refreshRunnable);
								break;
							}
						} else {
							for (Book2 book : ((BookPack)tempBook).books) {
								if (book.bookId == Integer.parseInt(bookId)) {
									runOnUiThread(refreshRunnable);
									break;
								}
							}
						}
					}
					
				}
			}
			
			// The slot is released before checkDownloadThumbnail so the next queued download can
			// start at once.
			downloadingThumbnails.remove(Integer.parseInt(bookId));
			RequestLimiter.decrement();
			
			checkDownloadThumbnail();
			
			Book2.discardPages(AppConfig.storeThumbnailDir+"small/", Integer.parseInt(bookId));
			
			super.getASKAsyncTaskFinishedResponseString(key, jsonResponse);
			return;
		}
		JSONObject jsonObjRecv = null;
		String message = "";
		Boolean success = false;
		// An empty reply is reported as a connection problem; success stays false, so the key
		// handlers below take their failure paths.
		if (jsonResponse == null || "".equals(jsonResponse)) {
			showAlertMessage("No internet connection. Cannot load website.");
			dismissLoadingDialog();
		} else {
			try {
				jsonObjRecv = new JSONObject(jsonResponse);
				LogD("StoreSearchMainActivity", "jsonObjRecv = "
						+ jsonObjRecv.toString());
				JSONObject status = jsonObjRecv.getJSONObject("status");
				if (status == null) {
					showAlertMessage("No internet connection. Cannot load website.");
					dismissLoadingDialog();
					return;
				}
				message = status.getString("message");
				// The status field "success" must be a JSON boolean for this cast.
				success = (Boolean) status.get("success");
				LogD("StoreSearchMainActivity", "success = " + success);
				LogD("StoreSearchMainActivity", "message = " + message);
			} catch (JSONException e) {
				showAlertMessage("No internet connection. Cannot load website.");
				dismissLoadingDialog();
				e.printStackTrace();
			}
		}

		// Handles a link reply. On success, the link is downloaded to the path stored for the
		// book, or to "<id>_1.jpgmeb" in the small directory when none was stored. Success or not,
		// the book leaves the pending map and the next link request is sent.
		if (key.startsWith("getBookThumbnailLink")) {
			LogD("StoreSearchMainActivity", "bookid = " + key.substring(21));
			// 21 characters skip the "getBookThumbnailLink/" prefix, leaving the book id.
			int bookid = Integer.parseInt(key.substring(21));
			if (success) {
				if (jsonObjRecv != null) {
					try {
						String link = jsonObjRecv.getString("link");
						LogD("StoreSearchMainActivity", "link from json = "+link);
						String thumbnailFilePath = AppConfig.storeThumbnailDir + "small/"
								+ bookid + "_1.jpgmeb";
						// The stored path is removed once read, so each book's entry is used for a
						// single link.
						if (thumbnailPaths.containsKey(bookid)) {
							thumbnailFilePath = thumbnailPaths.get(bookid);
							thumbnailPaths.remove(bookid);
						}
						prepareThumbnailDownload(key, link,thumbnailFilePath);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// The book is found by value because the pending map is keyed by counter, not by id.
			if (!pendingThumbnailBookIds.isEmpty()) {
				Integer keyToRemove = findKeyByValue(pendingThumbnailBookIds,bookid);
				LogD("StoreSearchMainActivity", "bookIdQueue remove key = "+keyToRemove);
				LogD("StoreSearchMainActivity", "bookIdQueue remove bookid = "+bookid);
				pendingThumbnailBookIds.remove(keyToRemove);
			}
			// Clearing the flag before requestThumbnailLink is what lets the next link request go
			// out.
			thumbnailRequestActive = false;
			requestThumbnailLink();
		} else if (key.startsWith("userSearchBooks_")) {
			// A page from a search that was replaced meanwhile is ignored.
			if (!key.endsWith(":" + (lastRequestedPage + 1))) {
				// Example: with lastRequestedPage 0, only a key ending in ":1" is processed; a
				// late ":3" from an earlier search only reaches the parent handler.
				super.getASKAsyncTaskFinishedResponseString(key, jsonResponse);
				return;
			}
			GlobalVariables.logSearch();
			// On success, the page's books are merged and thumbnails are scheduled. Either way the
			// common tail below clears isSearching, strips placeholders and redraws.
			if (success) {
				JSONObject jsonData = null;
				try {
					if (jsonObjRecv != null)
						jsonData = jsonObjRecv.getJSONObject("data");
					if (jsonData.equals(null)) {
						LogD("StoreSearchMainActivity", "userSearchBooks_: data is null!");
						isSearching = false;
						compactBookRows();
						showBookList();
						dismissLoadingDialog();
						return;
					}
					// A missing "books" array or "count" field throws JSONException; that is only
					// printed, and the common tail still runs.
					JSONArray booksList = jsonData.getJSONArray("books");
					// Get total count
					totalCount = jsonData.getInt("count");
					// Example: 161 results give 161 / 80.0 = 2.0125, rounded up to 3 pages; 0
					// results give 0 pages.
					totalPages = (int) Math.ceil(totalCount / 80.0);
					if (totalResultTextView != null)
					{	
						new StringBuilder("totalResultTextView ").append(totalCount);
						GlobalVariables.logSearch();
			            if(totalCount>0) // If have result
			            {
				            if ("one".equals("nwe")) {
					            totalResultTextView.setVisibility(View.GONE);
						    	searchOptionTable.getLayoutParams().height = (int)(emptyHeaderHeight * uiScale);
				            } else {
					            // The count line shows the current text of the search box, not
					            // lastKeyword.
					            totalResultTextView.setText("Search '" + searchTextView.getText()
										+ "' - " + totalCount + " Result(s) found.");
				            	searchOptionTable.getLayoutParams().height = (int)(resultHeaderHeight * uiScale);
						    	totalResultTextView.setVisibility(View.VISIBLE);
						    	totalResultTextView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT; 
				            }
			            }
			            else
			            {
			            	searchOptionTable.getLayoutParams().height = (int)(emptyHeaderHeight * uiScale);
							totalResultTextView.setVisibility(View.INVISIBLE);
			            }
					}
					else
					{
						GlobalVariables.logSearch();
					}
					try
					{
						// Get queried page number from the request key
						currentPage = Integer.parseInt(key.split(":")[1]);
					}
					catch (Exception e)
					{
						// If the page number cannot be read, count the next page as loaded
						new StringBuilder().append(key).append(": ").append(e.getStackTrace());
						GlobalVariables.logSearch();
						currentPage++;
					}
					
					// Each entry becomes a Book2 and is merged with addBookRow. Its thumbnail is
					// then scheduled unless a local copy exists.
					for (int i = 0; i < booksList.length(); i++) {
						JSONObject bookObj = booksList.getJSONObject(i);
						LogD("StoreSearchMainActivity",
								"bookRow = " + bookObj.toString(2));
						int bookId = bookObj.getInt("book_id");
						String bookTitle = bookObj.getString("book_name");
						String bookAuthor = bookObj.getString("book_author");
						String bookPublisher = bookObj.getString("book_publisher");
						// optDouble returns NaN when the field is missing, so prices and rating
						// can be NaN.
						double bookCoverPrice = bookObj.optDouble("book_cover_price");
						double bookBahtPrice = bookObj.optDouble("book_baht_price");
						double bookDollarPrice = bookObj.optDouble("book_dollar_price");
						double rating = bookObj.optDouble("book_ratings");
						int ratingCount = bookObj.optInt("rating_count");
						String thumbnailPath = bookObj.optString("book_thumbnail_path",null);
						String articleCode = bookObj.optString("article_code");
						// Flags arrive as 0/1 integers; only exactly 1 means true.
						Boolean hasStruct = (bookObj.optInt("has_struct", 0) == 1) ? true : false;
						String fileType = bookObj.optString("file_type");
						
						Boolean hallMovie = (bookObj.optInt("hall_movie", 0) == 1) ? true : false;
						Boolean hallAward = (bookObj.optInt("hall_award", 0) == 1) ? true : false;
						Boolean hallBestseller = (bookObj.optInt("hall_bestseller", 0) == 1) ? true : false;
						
						// Defaults apply when the fields are absent: edition 1, package id 0,
						// package name "Magazine".
						int thumbnailEdition = bookObj.optInt("thumbnail_edition", 1);
						
						Boolean hasSubsPackage = (bookObj.optInt("has_subs_package",0) == 1) ? true : false;
						int bookPackageId = bookObj.optInt("subs_id",0);
						String bookPackageName = bookObj.optString("subs_name","Magazine");
						
						// Try get book t1c price
						double t1cPrice = bookObj.optDouble("book_t1c_price");
						
						Book2 book = new Book2(bookId);
						
						book.bookId = bookId;
						book.title = bookTitle;
						book.author = bookAuthor;
						book.publisher = bookPublisher;
						book.priceBaht = bookBahtPrice;			
						book.coverPrice = bookCoverPrice;
						book.rating = rating;
						book.ratingCount = ratingCount;
						book.thumbnailPath = thumbnailPath;
						book.thumbnailEdition = thumbnailEdition;
						book.subsId = bookPackageId;
						book.subsName = bookPackageName;
						book.hasSubsPackage = hasSubsPackage;
						book.articleCode = articleCode;
						book.hasStruct = hasStruct;
						book.fileType = fileType;
						book.hallMovie = hallMovie;
						book.hallAward = hallAward;
						book.hallBestseller = hallBestseller;
						book.t1cPrice = t1cPrice;
						
						// Try add book to list
						addBookRow(book);

						// Check need thumbnail download or not
						
						// Create file paths
						final File smallDirectory = new File(
								AppConfig.storeThumbnailDir + "small/");
						// Target path in the small-thumbnail directory, named by the book's
						// getFileName.
						final String thumbnail_filename = AppConfig.storeThumbnailDir
								+ "small/" + book.getFileName();
						
						// Create directory if not exist
						if (!smallDirectory.isDirectory()) {
							Boolean hasDirCreated = smallDirectory.mkdirs();
							LogD("StoreSearchMainActivity","hasDirCreated = " + hasDirCreated);
						}
						
						// Books already stored locally need no thumbnail work.
						if (!book.hasLocalCopy(AppConfig.storeThumbnailDir + "small/")) {
							// Books without a usable thumbnail path ("null", empty or missing)
							// need a link request. Books already waiting in the pending map are
							// skipped.
							if (null==thumbnailPath||thumbnailPath.equals("null")||thumbnailPath.equals("")) {
								if (pendingThumbnailBookIds.containsValue(bookId))
									continue;
								// A fresh counter key keeps first-in, first-out order in
								// pendingThumbnailBookIds, and the planned path waits in
								// thumbnailPaths.
								thumbnailKeyCounter++;
								pendingThumbnailBookIds.put(new Integer(thumbnailKeyCounter),bookId);
								thumbnailPaths.put(bookId, thumbnail_filename);
							} else {
								// Direct-download URL: the thumbnail path plus the device
								// screen-size value plus ".gif"; the book id is the queue
								// priority.
								queueThumbnailDownload(bookId,thumbnailPath+Book2.getScreenSize(this)+".gif", thumbnail_filename);
							}
						}
					}

					this.getApplicationContext();
					// The soft keyboard is hidden once results are shown.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

					imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);
					showBookList();
					// Starts the link chain for books queued above; it sends nothing while a link
					// request is already in flight.
					requestThumbnailLink();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				
				// Failure replies are told apart by their status message. The patterns contain no
				// regex special characters, so matches behaves as an exact comparison.
				if (jsonResponse != null && !"".equals(jsonResponse) && message != null) {
					if (message
							.matches("STOREUsSearchBkErrorData")) {
						showAlertDialog("Search Error", "Search Book Error");
						if (totalResultTextView != null) {
					    	searchOptionTable.getLayoutParams().height = (int)(emptyHeaderHeight * uiScale);
							totalResultTextView.setVisibility(View.INVISIBLE);
						}
					} else if (message
							.matches("STOREUsSearchBkNotFoundBook")||message
							.matches("Borrow_userSearchBorrowBooks_NotFound")) {
						// Language mode 0 gets the localized dialog text; other modes get English.
						if (GlobalVariables.getEffectiveLanguageMode() == 0)
						{
							showAlertDialog("ไม่พบผลลัพธ์", "ไม่พบผลลัพธ์การค้นหาจากร้านหนังสือ");
						}
						else
							showAlertDialog("Search not found", "There is no result found");
						if (totalResultTextView != null) {
							if ("one".equals("nwe")) {
								searchOptionTable.getLayoutParams().height = (int)(emptyHeaderHeight * uiScale);
								totalResultTextView.setVisibility(View.GONE);
							} else {
					            // A not-found search keeps the enlarged header and shows a "no
					            // result found" line for the current query.
					            totalResultTextView.setText("Search '" + searchTextView.getText()
										+ "' - no result found.");
					            searchOptionTable.getLayoutParams().height = (int)(resultHeaderHeight * uiScale);
					            totalResultTextView.setVisibility(View.VISIBLE);
							}
						}
					} else {
						showAlertDialog("Search Error", "unknown error : "+message);
						 if (totalResultTextView != null) {
							 searchOptionTable.getLayoutParams().height = (int)(emptyHeaderHeight * uiScale);
							 totalResultTextView.setVisibility(View.INVISIBLE);
						 }
					}
				} else {
					showAlertDialog("Connection Error", "Cannot connect to server");
					if (totalResultTextView != null) {
						searchOptionTable.getLayoutParams().height = (int)(emptyHeaderHeight * uiScale);
						totalResultTextView.setVisibility(View.INVISIBLE);
					}
				}
			}
			// Common tail for every accepted search reply: the search is marked finished,
			// placeholders are stripped, the list is redrawn and the dialog is dismissed.
			isSearching = false;
			compactBookRows();
			showBookList();
			dismissLoadingDialog();

			this.getApplicationContext();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);
		}

		// Reached by link replies, accepted search replies and any key not handled above.
		super.getASKAsyncTaskFinishedResponseString(key, jsonResponse);
	}

	/**
	 * Finds the thumbnail path for a book id before opening the detail screen.
	 */
	@Override
	public void getBookDetail(int bookId) {
		String bookThumbnail = null;
		GlobalVariables.logDetail();
		// Only top-level rows are scanned, so a book held inside a BookPack gives a null path;
		// when several rows match, the last one wins.
		if (rowItems != null) {
			for (Book2 book : rowItems) {
				if (book.bookId == bookId) {
					bookThumbnail = book.thumbnailPath;
				}
			}
		}
		this.getBookDetail(bookId, bookThumbnail);
	}
	/**
	 * When offline, only an alert is shown. Otherwise the detail activity opens with "bookId" and
	 * "bookThumbnailPath" extras under request code 0.
	 */
	@Override
	public void getBookDetail(int bookId,String bookThumbnail) {
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode))
				showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			else
				showAlertMessage("No internet connection. Cannot load website");
			return;
		}
		Intent intent = new Intent(getApplicationContext(),
				StoreBookDetailActivity.class);
		intent.putExtra("bookId", bookId);
		intent.putExtra("bookThumbnailPath", bookThumbnail);
		startActivityForResult(intent, 0);
	}
}
