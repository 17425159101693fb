/*
 * Shows the books matching what the signed-in user follows, loaded page by page from a server
 * endpoint, and switches to an editable list of the followed categories, publishers and authors.
 * In reading mode, reloadBooks resets the paging state, drawBooks3 rebuilds the rows and adds a
 * loading placeholder, and loadNextBookPage posts a request. getASKAsyncTaskFinishedResponseString
 * then parses each page and places its books through addBookToList, which groups them into
 * BookPack rows unless the flat layout applies. Thumbnails take two routes: books with a server
 * thumbnail path go straight into thumbnailQueue, while the others wait in bookIdQueue until
 * fetchNextThumbnailLink resolves a link for them one at a time. checkDownloadThumbnail starts the
 * downloads while RequestLimiter is below its limit. Edit mode fills followListView from
 * GlobalVariables.filterIndex, and each row's unfollow button posts a delete request whose
 * response removes that entry.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.BookListAdapter2;
import unnamed.BookPack;
import unnamed.BookSelectionListener;
import unnamed.FileDownloadTask;
import unnamed.FollowItem;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import unnamed.ItemStateCache;
import unnamed.RequestLimiter;
import unnamed.StoreBundle;

public class StoreMyFollowBookActivity extends ASKActivity implements AbsListView.OnScrollListener, BookSelectionListener
{
	/**
	 * Every request in this activity goes to this endpoint, which is built once from
	 * AppConfig.serverHost when the class initialises.
	 */
	static final String secureApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";


	/**
	 * Only one of the two lists is visible at a time; isEditMode decides which, through
	 * showBookList and updateViewMode.
	 */
	private ListView bookListView;
	private ListView followListView;
	/**
	 * Backing list for followAdapter, refilled from GlobalVariables.filterIndex by
	 * refreshFollowList.
	 */
	private ArrayList<FollowItem> followList;

	/**
	 * Downloads waiting to start, keyed by book id; the TreeMap ordering makes
	 * checkDownloadThumbnail start the lowest id first, and queueing an id again replaces its
	 * entry.
	 */
	private TreeMap<Integer, RequestLimiter> thumbnailQueue;
	/**
	 * Downloads already started, under the same book id key; an entry is removed when its
	 * downloadThumbnailByUrl response arrives.
	 */
	private TreeMap<Integer, RequestLimiter> thumbnailInProgress;
	private BookListAdapter2 bookListAdapter;
	
	private EditFollowAdapter followAdapter;
	private TextView noBookTextView;
	private Button editButton;
	
	//for get cache book
	private ArrayList<Book2> bookList;
	/**
	 * Books still waiting for a thumbnail link lookup. Each key comes from the ever-increasing
	 * bookIdCounter and each value is a book id, so the first key is the oldest request;
	 * fetchNextThumbnailLink always reads the first entry.
	 */
	private SortedMap<Integer, Integer> bookIdQueue;
	// thumbnail path by book id, for books whose thumbnail link is requested separately
	private final HashMap<Integer, String> bookPathTable = new HashMap<Integer, String>();
	/**
	 * True while a page request is outstanding; loadNextBookPage skips new requests while it is
	 * set, but only once pageCount is known.
	 */
	private Boolean isLoadingPage = false;
	/**
	 * Number of the last page applied from a response (pages count from 1); 0 means none has been
	 * applied since the last reset.
	 */
	private int currentPage = 0;
	/**
	 * Derived from the server count at 100 books per page and used to decide whether a loading
	 * placeholder and further requests are needed.
	 */
	private int pageCount = 0;
	private int bookCount = 0;
	private int requestedPage = 0;
	private LinearLayout mainLayout;
	private int firstVisibleItem = 0;
	private int visibleItemCount = 0;
	/**
	 * Mirrors onScroll; the value -1 means the offline message has not yet been shown since the
	 * last reload.
	 */
	private int totalItemCount = -1;
	public boolean isEditMode = false;
	private Typeface typeface;
	/**
	 * Allows only one getBookThumbnailLink request in flight; the response handler clears it
	 * before asking for the next one.
	 */
	private boolean isThumbnailRequestPending = false;
	/**
	 * Source of bookIdQueue keys; reloadBooks does not reset it, so keys keep rising across
	 * reloads and the insertion order is preserved.
	 */
	private int bookIdCounter = 0;
	
	/**
	 * When true, drawBooks3 builds a new adapter and reloadBooks resets all paging state;
	 * drawBooks3 clears it again.
	 */
	private Boolean needsFullRedraw = true;
	/**
	 * filterIndex.lastUpdated as of the last page that loaded; reloadBooks compares against it to
	 * notice that the follow list has changed since.
	 */
	private long lastCacheVersion = 0;

	/**
	 * Posted through runOnUiThread from response callbacks so that notifyDataSetChanged always
	 * runs on the UI thread.
	 */
	private Runnable uiUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			LogD("Check", "UIThread: UIUpdater notify date change.");
			if (bookListAdapter != null)
			{
				bookListAdapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * screenScale is pixels per dp, layoutScale adds the tablet factor and the width scale, and
	 * iconScale multiplies layoutScale by the density scale; all three are set in onCreate.
	 */
	private float screenScale = 1.0f;
	float layoutScale = 1.0f;
	float iconScale = 1.0f;

	/**
	 * Linear scan that returns the first key whose value equals the given one, or null when none
	 * does; the value must not be null. Example: with {1→305, 2→412} and value 412, the result is
	 * 2.
	 */
	private static <T, E> T findKeyByValue(SortedMap<T, E> map, E value)
	{
		T key = null;
		for (Map.Entry<T, E> entry : map.entrySet())
		{
			if (value.equals(entry.getValue()))
			{
				key = entry.getKey();
				break;
			}
		}
		return key;
	}

	/**
	 * With no pages known yet, the message replaces both lists in the text view; once books are
	 * shown, an alert is used instead and the list stays visible.
	 */
	private void showMessageOrRetry(String message, String tag)
	{
		// Before onCreate has looked up the views there is nowhere to show the message.
		if (noBookTextView == null)
			return;
		// only an empty store shows the message in place of the lists
		if (pageCount == 0)
		{
			boolean isRetryMessage;
			// Network-failure tags make the message tappable, and a tap starts the reload again.
			if (tag != null && ("reloadpage".equalsIgnoreCase(tag) || tag.startsWith("userGetFollowBooks_")))
			{
				isRetryMessage = true;
				noBookTextView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// Setting the flag makes reloadBooks pass its guard and reset the paging
						// state before requesting page 1 again.
						needsFullRedraw = true;
						reloadBooks();
					}
				});
			}
			else
			{
				noBookTextView.setOnClickListener(null);
				isRetryMessage = false;
			}
			if (isRetryMessage)
			{
				// Language mode 0 gets the Thai hint; every other mode gets the English one.
				if (GlobalVariables.getEffectiveLanguageMode() == 0)
					message += "\n\nแตะที่นี่เพื่อลองใหม่";
				else
					message += "\n\nTouch to retry";
			}
			noBookTextView.setText(message);
			noBookTextView.setVisibility(View.VISIBLE);
			bookListView.setVisibility(View.GONE);
			followListView.setVisibility(View.GONE);
		}
		else
		{
			showAlertMessage(message);
			showBookList();
		}

	}

	/**
	 * The tag must be "getBookThumbnailLink/<id>" with exactly one slash, because the tokens go
	 * into a two-element array and the second token is the book id. When offline, only an alert is
	 * shown and nothing is queued.
	 */
	private void downloadThumbnailFile(String tag, final String link, final String path)
	{
		if (!checkInternetConnection())
		{
			if ("NIP".equals(AppConfig.vendorCode))
			{
				showAlertMessage("Internet connection appears to be offline" + " \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			}
			else
			{
				showAlertMessage("No internet connection. Cannot load website");
			}
			return;
		}
		StringTokenizer st = new StringTokenizer(tag, "/");
		String token[] = new String[2];
		int i = 0;
		while (st.hasMoreElements())
		{
			token[i] = st.nextToken();
			++i;
		}
		final String bookId = token[1];
		LogD("StoreMyFollowBookActivity", "thumbnail bookId = " + bookId);
		// The directory is created off the UI thread; queueThumbnail runs in onPostExecute on the
		// UI thread, so the download starts only after its target folder exists.
		final File file = new File(AppConfig.storeThumbnailDir + "small/");

		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... args)
			{
				if (!file.isDirectory())
				{
					Boolean hasDirCreated = file.mkdirs();
					LogD("StoreMyFollowBookActivity", "hasDirCreated = " + hasDirCreated);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				queueThumbnail(Integer.parseInt(bookId), link, path);
			}
		}.execute();
	}

	/**
	 * Clears the message text and its tap handler, then shows whichever list matches isEditMode;
	 * it does nothing before the views are looked up.
	 */
	private void showBookList()
	{
		if (noBookTextView != null)
		{
			noBookTextView.setText("");
			noBookTextView.setOnClickListener(null);
			noBookTextView.setVisibility(View.GONE);
			if (isEditMode)
			{
				followListView.setVisibility(View.VISIBLE);
				bookListView.setVisibility(View.GONE);
			}
			else
			{
				followListView.setVisibility(View.GONE);
				bookListView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reuses the existing adapter and list when both exist, so the view keeps its adapter;
	 * otherwise it builds them and sets a transparent divider on first use.
	 */
	private void refreshFollowList()
	{
		if (followAdapter != null && followList != null)
		{
			followList.clear();
			followList.addAll(GlobalVariables.filterIndex.getAllItems());
			followAdapter.notifyDataSetChanged();
		}
		else
		{
			followList = new ArrayList<FollowItem>(GlobalVariables.filterIndex.getAllItems());
			followAdapter = new EditFollowAdapter(this, followList);
			followListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
			followListView.setAdapter(followAdapter);
		}
		new StringBuilder("showEditFollowList ").append(followList.size());
		GlobalVariables.logTrace();
	}
	/**
	 * Edit mode is forced off when there is nothing to edit. Reading mode reloads only when not
	 * paused, so onPause can switch modes without sending a request.
	 */
	private void updateViewMode()
	{
		if (GlobalVariables.filterIndex == null || GlobalVariables.filterIndex.isEmpty())
			isEditMode = false;
		if (isEditMode)
		{
			bookListView.setVisibility(View.GONE);
			followListView.setVisibility(View.VISIBLE);
			refreshFollowList();
		}
		else
		{
			GlobalVariables.logTrace();
			bookListView.setVisibility(View.VISIBLE);
			followListView.setVisibility(View.GONE);
			if (!isPaused)
				reloadBooks();
		}

	}
	
	/**
	 * Requests the page after currentPage. When offline it always alerts, but the retry message
	 * and redraw happen only the first time after a reset, which is tracked by totalItemCount
	 * being -1.
	 */
	private
	void loadNextBookPage ()
	{
		LogD("check", "connect to get cache book");
		if (!checkInternetConnection())
		{
			if ("NIP".equals(AppConfig.vendorCode))
			{
				showAlertMessage("Internet connection appears to be offline" + " \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			}
			else
			{
				showAlertMessage("No internet connection. Cannot load website.");
			}
			if (totalItemCount == -1) //display no internet only once.
			{
				showMessageOrRetry("No internet connection. Cannot load website.", "reloadpage");
				totalItemCount = 0;
				drawBooks3();
			}
			return;
		}
		int cpt = currentPage;
		// Skips when a request is in flight or every page is loaded, but only once pageCount is
		// known; before the first response, a pageCount of 0 never blocks the request.
		if ((isLoadingPage || cpt >= pageCount) && pageCount > 0)
			return;
		requestedPage = cpt;
		// The server expects an item offset rather than a page number. Example: currentPage 2
		// gives pageNumber 3 and item_no 200.
		final int pageNumber = requestedPage + 1;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("token", GlobalVariables.userProfile.filePath);
			jsonObj.put("item_no", (pageNumber - 1) * 100);
			jsonObj.put("app_id", AppConfig.appCode);
			jsonObj.put("app_type_id", AppConfig.storeType);
			jsonObj.toString(5);
			GlobalVariables.logJSON();
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		 boolean showdialog = AppConfig.vendorCode.equals("NIP");
		// A dialog is shown only when the vendor code is NIP and the current page is -1; otherwise
		// only the loading flag is set.
		if (cpt == -1 && showdialog)
		{
			isLoadingPage = true;
			showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
		}
		else
		{
			isLoadingPage = true;
		}
		// The tag carries the page number after ":", which the response handler reads back; its
		// "userGetFollowBooks_" prefix also marks it as retryable in showMessageOrRetry.
		HttpRequestTask task = new HttpRequestTask("userGetFollowBooks_/:" + pageNumber, "Store", "userGetFollowBooks", jsonObj, this, false);
		task.execute(secureApiUrl);
	}

	/**
	 * Sends a link lookup for the oldest queued book id, unless one is already pending. The entry
	 * stays in the queue until its response removes it and calls this method again, so the queue
	 * drains one lookup at a time.
	 */
	private void fetchNextThumbnailLink()
	{

		if (!bookIdQueue.isEmpty())
		{
			final int id = bookIdQueue.get(bookIdQueue.firstKey());
			String screenSize = Book2.getScreenSize(this);
			LogD("StoreMyFollowBookActivity", "getBookThumbnailLink bookid : " + id);

			if (isThumbnailRequestPending == false)
			{
				isThumbnailRequestPending = true;
				JSONObject jsonObj = new JSONObject();
				try
				{
					jsonObj.put("size", screenSize);
					jsonObj.put("book_id", id);
					jsonObj.toString(2);
					GlobalVariables.logJSON();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				new HttpRequestTask("getBookThumbnailLink/" + id, "MyBook", "getBookThumbnailLink", jsonObj, this, false).execute(secureApiUrl);
			}
		}
	}
	/**
	 * Both branches first run refreshBookRows. A full redraw attaches a new adapter and click
	 * handler; otherwise the existing adapter is notified on the UI thread.
	 */
	private void drawBooks3 ()
	{
		LogD("check", "draw book");
		LogD("Check", Thread.currentThread().getName()+" call drawBooks()");

		if (needsFullRedraw)
		{
			needsFullRedraw = false;
			refreshBookRows();
			
			bookListAdapter = new BookListAdapter2(this, bookList, "My Follow");
			bookListView.setAdapter(bookListAdapter);
			bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3)
				{
					// The row may be a BookPack (id -5) or a placeholder (id -1); getBookDetail
					// opens only ids of 0 or more.
					Book2 book = (Book2) bookListView.getItemAtPosition(position);
					getBookDetail(book.bookId);
				}
			});
		}
		else
		{
			refreshBookRows();
			runOnUiThread(uiUpdater);
		}
		
		updateEditButton(editButton);
	}

	/**
	 * Runs three passes: it drops later entries that share an id with an earlier non-pack entry,
	 * then strips placeholders both as rows and inside packs, removing any pack that ends up
	 * empty. Finally it appends one placeholder if more pages remain or nothing has loaded yet.
	 * Example: currentPage 1 of 3 gets a placeholder, but currentPage 3 of 3 does not.
	 */
	private void refreshBookRows()
	{
		// Cleanup duplicated bookId and placeholders; bookId -1 marks a loading placeholder, -5 a row pack
		int placeholders = 0;
		if (bookList != null)
		{
			if (bookList != null)
    		{
    			for (int i = 0; i < bookList.size(); i++)
    			{
    				Book2 book1 = bookList.get(i);
    				if (book1.bookId != -5)
    				{
    					for (int j = i + 1; j < bookList.size(); j++)
    					{
    						Book2 book2 = bookList.get(j);
    						if (book1.bookId == book2.bookId)
    						{
    							bookList.remove(j);
    							// Stepping back keeps the element that shifted into slot j from
    							// being skipped.
    							j--;
    						}
    					}
    				}
    			}
    		}
			for (int i = 0; i < bookList.size(); i++)
			{
				Book2 book = bookList.get(i);
				if (book.bookId == -1)
				{
					bookList.remove(i);
					// Removal shifts the next element into slot i, so the index is stepped back.
					--i;
					++placeholders;
				}
				else if (book.bookId == -5)
				{
					BookPack pack = (BookPack) book;
					placeholders += pack.removePlaceholders();
					if (pack.isEmpty())
					{
						bookList.remove(i);
						--i;
					}
				}
			}
		}

		// Insert loading placeholder
		if (currentPage < pageCount || (pageCount == 0 && currentPage == 0))
		{
			// Runs exactly once and adds a single placeholder.
			for (int i = 0; i <= 0; ++i)
			{
				Book2 loadingBook = new Book2(-1);
				loadingBook.bookId = -1;
				loadingBook.title = "loading...";
				loadingBook.author = "loading...";
				loadingBook.publisher = "loading...";
				loadingBook.setServerDate("loading...");
				loadingBook.priceBaht = 0;
				loadingBook.coverPrice = 0;
				loadingBook.rating = 0;
				addBookToList(loadingBook);
			}
		}
	}

	/**
	 * Returns whether the book was placed. A flat row is used for the list layout, for negative
	 * non-placeholder ids, for vendor NIP, or for a placeholder on a tablet. Otherwise the book
	 * goes into a BookPack row of 4 on tablets or 3 on phones, scanning from the end of the list.
	 * Example on a phone with [full pack, placeholder]: the placeholder at index 1 is skipped, the
	 * full pack refuses the book, and a new pack is inserted at index 1, which pushes the
	 * placeholder back to the end.
	 */
	private boolean addBookToList(Book2 book)
	{
		boolean added = false;
		if (GlobalVariables.isStoreAsList() || book.bookId < 0 && book.bookId != -1 || "NIP".equals(AppConfig.vendorCode) || (book.bookId == -1 && GlobalVariables.isTablet(this)) )
		{
			bookList.add(book);
			new StringBuilder("addBook bookId ").append(book.bookId).append(" added");
			GlobalVariables.logBookAdded();
			added = true;
		}
		else if (bookList.isEmpty())
		{
			GlobalVariables.logNewList();
			BookPack bookPack = null;
			if (GlobalVariables.isTablet(this))
				bookPack = new BookPack(4);
			else
				bookPack = new BookPack(3);
			added = bookPack.addBook(book);
			bookList.add(0, bookPack);
		}
		else
		{
			int index = bookList.size() - 1;
			new StringBuilder("addBook --- index ").append(index);
			GlobalVariables.logTrace();
			for (; index >= 0; index -= 1)
			{
				if (bookList.get(index).bookId == -1)
				{
					// A placeholder at index 0 means no real rows exist yet, so the new pack goes
					// in front of it and the placeholder stays last.
					if (index == 0)
					{
						BookPack bookPack = null;
						if (GlobalVariables.isTablet(this))
							bookPack = new BookPack(4);
						else
							bookPack = new BookPack(3);
						added = bookPack.addBook(book);
						bookList.add(0, bookPack);
						new StringBuilder("addBook new row bookId ").append(book.bookId).append(" added 0 >> ").append(bookList.size());
						GlobalVariables.logBookAdded();
					}
					else
					{
						new StringBuilder("addBook --- index ").append(index).append(" skip cell loading");
						GlobalVariables.logTrace();
					}
					// A placeholder further down is passed over so that the book joins the row
					// before it.
					continue;
				}
				else if (bookList.get(index).bookId == -5)
				{
					new StringBuilder("addBook --- index ").append(index);
					GlobalVariables.logBookAdded();
					BookPack bookPack = (BookPack) bookList.get(index);
					added = bookPack.addBook(book);
					// When the last pack will not take the book, a new pack is inserted right
					// after it; if even a fresh pack refuses it, the scan stops with false.
					if (added == false)
					{
						if (GlobalVariables.isTablet(this))
							bookPack = new BookPack(4);
						else
							bookPack = new BookPack(3);
						added = bookPack.addBook(book);
						if (added)
						{
							bookList.add(index + 1, bookPack);
							new StringBuilder("addBook new row bookId ").append(book.bookId).append(" added 1 >> ").append(bookList.size());
							GlobalVariables.logBookAdded();
						}
						else
						{
							GlobalVariables.logAddResult();
							break;
						}
					}
					else
					{
						new StringBuilder("addBook to row bookId ").append(book.bookId).append(" added >> ").append(bookList.size());
						GlobalVariables.logBookAdded();
					}
					break;
				}
				else
				{
					// A flat row at the tail cannot hold more books, so a new pack starts right
					// after it.
					BookPack bookPack = null;
					if (GlobalVariables.isTablet(this))
						bookPack = new BookPack(4);
					else
						bookPack = new BookPack(3);
					added = bookPack.addBook(book);
					bookList.add(index + 1, bookPack);
					new StringBuilder("addBook new row bookId ").append(book.bookId).append(" added 2 >> ").append(bookList.size());
					GlobalVariables.logBookAdded();
					break;
				}
			}
		}
		new StringBuilder("addBook success ").append(added).append(" size ").append(bookList.size());
		GlobalVariables.logAddResult();
		return added;
	}

	/**
	 * A cached filterIndex is used directly; otherwise the follow list is requested with details,
	 * and its response fills filterIndex and switches to edit mode.
	 */
	public final void loadFollowList()
	{
		showBookList();
		if (GlobalVariables.filterIndex != null)
	    {
	        setEditMode(true);
	    }
		else
		{
			JSONObject jsonObj = new JSONObject();
			String token = GlobalVariables.userProfile.filePath;
			try {
				jsonObj.put("token", token);
				jsonObj.put("is_detail", 1);
				// Only is_detail is copied into the logged object, so the token stays out of the
				// log.
				LogD("StoreMyFollowBookActivity", "jsonObj for userGetFollowList = "+ new JSONObject(jsonObj, new String[] { "is_detail" }).toString());
			} catch(JSONException e) {
				e.printStackTrace();
			}
			//for Get Follow List from server
			HttpRequestTask task = new HttpRequestTask("userGetFollowList", "Store", "userGetFollowList", jsonObj, this, false);
			task.execute(secureApiUrl);
			showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
		}
	}
	
	/**
	 * Loads the user profile if it is missing and derives the scale factors. Example: a tablet
	 * with dpToPx 2.0 and width scale 1.0 gives layoutScale 0.8 × 2.0 = 1.6. The background comes
	 * from the current book's background file when that file exists, otherwise from a light grey,
	 * or from the theme colour for app code ONE.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (GlobalVariables.userProfile == null)
			{
		LogD("StoreMyFollowBookActivity", "GlobalVariables.loadUserProfile");
		GlobalVariables.loadUserProfile((Context) this);
			}
		typeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
		float scaleFactor = GlobalVariables.isTablet(this) ? 0.8f : 1.0f;
		screenScale = GlobalVariables.dpToPx(1.0f, this);
		layoutScale = scaleFactor * (FontUtil.getWidthScale(1.0f, this) * screenScale);
		
		FontUtil.getSmallDensityScale(1, this);
		iconScale = FontUtil.getDensityScale(1, this) * layoutScale;

		Typeface regularTypeface = Typeface.createFromAsset(this.getAssets(), FontUtil.regularFontPath);
		Typeface.createFromAsset(this.getAssets(), FontUtil.boldFontPath);
		setContentView(R.layout.storemyfollowbooklayout);

		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		bookListView = (ListView) findViewById(R.id.bookStoreListView);
		if (mainLayout != null)
		{
			int position = 0;
			StoreBundle currentBook = GlobalVariables.currentBook;
			if (currentBook != null)
			{
				File bgFile = new File(currentBook.getBackgroundPath());
				if ((bgFile).exists())
				{
					mainLayout.setBackgroundDrawable(Drawable.createFromPath(currentBook.getBackgroundPath()));
					position = Color.BLACK;
				}
				else
				{
					mainLayout.setBackgroundColor(0xffe5e5e5);
					if ("ONE".equals(AppConfig.appCode)) 
						mainLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
				}
			}
			else
			{
				mainLayout.setBackgroundColor(0xffe5e5e5);
				if ("ONE".equals(AppConfig.appCode)) 
					mainLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
			}
			if (bookListAdapter != null)
			{
				bookListAdapter.setPosition(position);
				bookListAdapter.notifyDataSetChanged();
			}
		}

		// Before Honeycomb, the list gets a transparent cache hint and no scrolling cache or
		// divider.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			bookListView.setCacheColorHint(0x00000000);
			bookListView.setScrollingCacheEnabled(false);
			bookListView.setDividerHeight(0);
		}
		bookListView.setBackgroundResource(R.drawable.list_selector_normal);
		
		bookListView.setOnScrollListener(this);
		registerForContextMenu(bookListView);

		findViewById(R.id.mainLayout);

		editButton = (Button) findViewById(R.id.buttonEditMyFollow);
		followListView = (ListView) findViewById(R.id.followListView);
		noBookTextView = (TextView) findViewById(R.id.storeNoBookTextView);
		// setTextSize takes sp, so dividing by screenScale leaves only the tablet and width
		// factors; a phone with width scale 1.0 gets 16sp.
		noBookTextView.setTextSize(16.0f*layoutScale / screenScale);
		noBookTextView.setTextColor(Color.BLACK);
		noBookTextView.setTypeface(regularTypeface);
		
		// Starts in reading mode; updateViewMode then loads the first page unless the activity is
		// paused.
		isEditMode = false;
		updateViewMode();
	}

	/**
	 * The first back press leaves edit mode, and a press in reading mode closes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		if (isEditMode)
		{
			setEditMode(false);
		}
		else
		{
			finish();
		}
	}

	/**
	 * Creates the queue lazily, replaces any pending entry for the same book, and tries to start a
	 * download at once.
	 */
	protected final void queueThumbnail(int bookId, String link, String path)
	{
		if (thumbnailQueue == null)
		{
			thumbnailQueue = new TreeMap<Integer, RequestLimiter>();
		}
		RequestLimiter requestLimiter = new RequestLimiter(bookId, link, path);
		thumbnailQueue.put(bookId, requestLimiter);
		checkDownloadThumbnail();
	}
	
	/**
	 * Edit mode cannot stay on without follows. The button is updated before the view mode
	 * changes.
	 */
	public final void setEditModeForButton(Button button)
	{
		if (GlobalVariables.filterIndex == null || GlobalVariables.filterIndex.isEmpty())
			isEditMode = false;
		this.updateEditButton(button);
		updateViewMode();
	}
	
	@Override
	public final void onBookSelected(Book2 book) 
	{
		getBookDetail(book.bookId, book.thumbnailPath);
	}
	
	/**
	 * Every mode change goes through updateViewMode, which may override edit mode or start a
	 * reload.
	 */
	public final void setEditMode(boolean editMode)
	{
		this.isEditMode = editMode;
		updateViewMode();
	}

	public final void setEditMode(boolean editMode, Button button)
	{
		this.isEditMode = editMode;
		this.setEditModeForButton(button);
	}
	
	/**
	 * Resets only when forced or when filterIndex has changed since the last page loaded. It then
	 * empties the books and link queue, zeroes the counters, re-arms the offline message with -1,
	 * draws the placeholder and requests page 1. The initial true value of needsFullRedraw makes
	 * the first call pass.
	 */
	public final void reloadBooks()
	{
		if (needsFullRedraw || (GlobalVariables.filterIndex != null && lastCacheVersion != GlobalVariables.filterIndex.lastUpdated) )
		{
			GlobalVariables.logTrace();
			
			showBookList();
			if (bookList == null)
			{
				bookList = new ArrayList<Book2>();
			}
			else
			{
				bookList.clear();
			}
			bookIdQueue = new TreeMap<Integer, Integer>();
			bookIdQueue.clear();
			pageCount = 0;
			bookCount = 0;
			currentPage = 0;
			totalItemCount = -1;
			drawBooks3();
			loadNextBookPage();
		}
	}


	/**
	 * Remembers the button for later updates. The Done label is 90 × layoutScale wide and always
	 * enabled; the edit label is 120 × layoutScale wide and disabled when there are no follows.
	 */
	public final void updateEditButton(Button button)
	{
		editButton = button;
		if (editButton != null)
		{
			if (isEditMode)
			{
				if (GlobalVariables.getEffectiveLanguageMode() == 0)
					editButton.setText("เสร็จ");
				else
					editButton.setText("Done");
				editButton.setEnabled(true);
				button.getLayoutParams().width = (int) (layoutScale*90.0f);
			}
			else
			{
				if (GlobalVariables.getEffectiveLanguageMode() == 0)
					editButton.setText("แก้ลิสต์ที่ติดตาม");
				else
					editButton.setText("Edit Following");
				button.getLayoutParams().width = (int) (layoutScale*120.0f);
				if (GlobalVariables.filterIndex == null || GlobalVariables.filterIndex.isEmpty())
				{
					editButton.setEnabled(false);
				}
				else
				{
					editButton.setEnabled(true);
				}
			}
		}

	}

	/**
	 * Synchronized, and starts at most one download per call, lowest book id first, only while
	 * RequestLimiter allows more. The entry moves to in-progress before the count is incremented.
	 * Each finished download calls this method again, which keeps the chain going. On API 11 and
	 * above the thread-pool executor lets several downloads run at once instead of one after
	 * another.
	 */
	@Override
	public synchronized void checkDownloadThumbnail()
	{
		if (thumbnailQueue != null && !thumbnailQueue.isEmpty() && !RequestLimiter.isLimitReached() )
		{
			RequestLimiter requestHolder = thumbnailQueue.get(thumbnailQueue.firstKey());
			if (thumbnailInProgress == null)
			{
				thumbnailInProgress = new TreeMap<Integer, RequestLimiter>();
			}
			thumbnailInProgress.put(requestHolder.priority, requestHolder);
			thumbnailQueue.remove(requestHolder.priority);

			RequestLimiter.increment();
			FileDownloadTask task = new FileDownloadTask("downloadThumbnailByUrl/" + requestHolder.priority, requestHolder.source, this);
			if ( android.os.Build.VERSION.SDK_INT >= 11 )
				task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, requestHolder.label );
			else
				task.execute(requestHolder.label);
			new StringBuilder("checkDownloadThumbnail url:'").append(requestHolder.label).append("' ").append(RequestLimiter.getActiveCount())
					.append(" downloading :: ").append(thumbnailQueue.size()).append(" in queue");
			GlobalVariables.logNetwork();
		}
	}

	/**
	 * Routes each response by its tag prefix. Restore responses go to the base class, followed by
	 * a refresh. Thumbnail downloads free their slot and refresh only if the book is on screen.
	 * All other tags have their status parsed first and then branch by request.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(String tag, String result) 
	{
		new StringBuilder("get response key").append(tag).append(" result ").append(result);
		GlobalVariables.logNetwork();
		if(GlobalVariables.userProfile == null)
		{
			LogD("ASKActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile((Context) this);
		}
		// These checks only log, and the startsWith calls below need a non-null tag.
		if (tag == null)
			GlobalVariables.logWarning();
		if (result == null)
			GlobalVariables.logWarning();
		if (tag.startsWith("userRestoreDeletedBook/"))
		{
			super.getASKAsyncTaskFinishedResponseString(tag, result);
			runOnUiThread(uiUpdater);
		}
		else if (tag.contains("downloadThumbnailByUrl"))
		{
			LogD("check", "receieve response for thumbnail request" + result);
			StringTokenizer st = new StringTokenizer(tag, "/");
			String token[] = new String[2];
			int i = 0;
			while (st.hasMoreElements())
			{
				token[i] = st.nextToken();
				++i;
			}
			String bookId = token[1];
			LogD("StoreMyFollowBookActivity", "thumbnail bookId = " + bookId);

			// Uses the visible range recorded by the last onScroll, so off-screen books do not
			// cause a redraw.
			int firstIndex = firstVisibleItem;
			int endIndex = firstVisibleItem + visibleItemCount;
			loop:
			for (int index = firstIndex; index < endIndex && index < bookListView.getCount(); ++index)
			{
				Book2 book = (Book2)bookListView.getItemAtPosition(index);
				if (book != null)
				{
					if (book.bookId == -5)
					{
						BookPack pack = (BookPack)book;
						for (Book2 b : pack.books)
						{
							if (b.bookId == Integer.parseInt(bookId))
							{
								runOnUiThread(uiUpdater);
								// After a match inside a pack, the scan moves on to the next row.
								continue loop;
							}
						}
					}
					else
					{
						if ( book.bookId == Integer.parseInt(bookId) )
						{
							runOnUiThread(uiUpdater);
							LogD("Check", "Handler Update");
							break;
						}
					}
				}
			}

			// The slot is released before checkDownloadThumbnail runs, so the limiter counts one
			// fewer active download and the next queued thumbnail can start.
			thumbnailInProgress.remove(Integer.parseInt(bookId));
			RequestLimiter.decrement();
			checkDownloadThumbnail();
			Book2.discardPages(AppConfig.storeThumbnailDir + "small/", Integer.parseInt(bookId));

			super.getASKAsyncTaskFinishedResponseString(tag, result);
		}
		else
		{
			String message = "";
			boolean success = false;
			JSONObject jsonObjRecv = null;
			if (result != null && result != "")
			{
				try
				{
					jsonObjRecv = new JSONObject(result);
					LogD("StoreMyFollowBookActivity", "jsonObjRecv = " + jsonObjRecv.toString());
					// org.json throws when status is missing; the catch below leaves success false
					// and the message empty.
					JSONObject statusObjRecv = jsonObjRecv.getJSONObject("status");
					if (statusObjRecv == null)
					{
						showMessageOrRetry("No internet connection. Cannot load website." , tag);
						dismissLoadingDialog();
						return;
					}
					message = statusObjRecv.getString("message");

					// The success field must be a JSON boolean for this cast.
					success = (Boolean) statusObjRecv.get("success");
					LogD("StoreMyFollowBookActivity", "success = " + success);
					LogD("StoreMyFollowBookActivity", "message = " + message);
					LogD("Check", "Default case of result" + jsonObjRecv.toString());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			// On success, the default path is <id>_1.jpgmeb, unless a path was stored for the book
			// when it was queued. Whether or not the lookup succeeded, the id leaves bookIdQueue
			// and the next lookup is sent, so one failed lookup does not stall the queue.
			if (tag.startsWith("getBookThumbnailLink"))
			{
				LogD("StoreMyFollowBookActivity", "bookid = " + tag.substring("getBookThumbnailLink/".length()));
				int id = Integer.parseInt(tag.substring("getBookThumbnailLink/".length()));
				if (success)
				{
					if (jsonObjRecv != null)
					{
						try
						{
							String link = jsonObjRecv.getString("link");

							LogD("StoreMyFollowBookActivity", "link from json = " + link);
							String path = AppConfig.storeThumbnailDir + "small/" + id + "_1.jpgmeb";
							if (bookPathTable.containsKey(id))
							{
								path = bookPathTable.get(id);
								bookPathTable.remove(id);
							}
							downloadThumbnailFile(tag, link, path);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
				if (bookIdQueue.isEmpty() != true)
				{
					Integer key = findKeyByValue(bookIdQueue, id);
					LogD("StoreMyFollowBookActivity", "bookIdQueue remove key = " + key);
					LogD("StoreMyFollowBookActivity", "bookIdQueue remove bookid = " + id);
					if (key != null)
						bookIdQueue.remove(key);
				}
				isThumbnailRequestPending = false;
				fetchNextThumbnailLink();
			}

			// The page number is read from the tag after ":", and it falls back to currentPage + 1
			// if the tag cannot be parsed.
			if (tag.startsWith("userGetFollowBooks_"))
			{
				// load page of cache book
				int pageNumber;
				
				
				showBookList();
				{
					try
					{
						pageNumber = Integer.parseInt(tag.split(":")[1]);
					}
					catch (Exception e)
					{
						new StringBuilder().append(tag).append(": ").append(e.getStackTrace());
						GlobalVariables.logWarning();
						pageNumber = currentPage + 1;
					}
				} 
				LogD("Check", "receive cache book");
				if (success)
				{
					GlobalVariables.logNetwork();
					JSONObject dataobj;
					try
					{
						dataobj = jsonObjRecv.getJSONObject("data");

						if (dataobj == null || dataobj.equals(null))
						{
							LogD("StoreMyFollowBookActivity", "userGetFollowBooks: data is null!");
							isLoadingPage = false;
							drawBooks3();
							showMessageOrRetry("No internet connection. Cannot load website." , tag);
							dismissLoadingDialog();
							return;
						}
						JSONArray bookListArray = dataobj.getJSONArray("books");
						bookCount = dataobj.getInt("count");
						// 100 books per page, matching the item_no offset. Example: count 250
						// gives ceil(2.5) = 3 pages.
						pageCount = (int) Math.ceil(bookCount / 100.0);
						// A response for a page that has already been applied is dropped before
						// its books are added again.
						if (currentPage == pageNumber)
							return;
						currentPage = pageNumber;
						LogD("check", "total cache book: " +bookListArray.length() +" currentPageTab: "+ currentPage );
						if (bookListArray.length() > 0)
						{
							showBookList();
						}

						for (int row = 0; row < bookListArray.length(); row++)
						{
							JSONObject bookRowObject = bookListArray.getJSONObject(row);
							LogD("StoreMyFollowBookActivity", "bookRow = " + bookRowObject.toString(2));
							int bookId = bookRowObject.getInt("book_id");
							String bookName = bookRowObject.getString("book_name");
							String bookAuthor = bookRowObject.getString("book_author");
							String bookPublisher = bookRowObject.getString("book_publisher");
							double bookCoverPrice = bookRowObject.optDouble("book_cover_price");
							double bookBahtPrice = bookRowObject.optDouble("book_baht_price");
							double bookDollarPrice = bookRowObject.optDouble("book_dollar_price");
							double bookRating = bookRowObject.optDouble("book_ratings");
							int ratingCount = bookRowObject.optInt("rating_count");
							String thumbnailPath = bookRowObject.optString("book_thumbnail_path", null);
							String articleCode = bookRowObject.optString("article_code");
							boolean hasStruct = bookRowObject.optInt("has_struct", 0) == 1;
							String fileType = bookRowObject.optString("file_type");
							boolean hallMoive = bookRowObject.optInt("hall_movie", 0) == 1;
							boolean hallAward = bookRowObject.optInt("hall_award", 0) == 1;
							boolean hallBestSeller = bookRowObject.optInt("hall_bestseller", 0) == 1;
							// Editions default to 1 when the server omits the field.
							int thumbnailEdition = bookRowObject.optInt("thumbnail_edition", 1); 

							boolean hasSubsPackage = bookRowObject.optInt("has_subs_package", 0) == 1;
							int subsId = bookRowObject.optInt("subs_id", 0);
							String subsName = bookRowObject.optString("subs_name", "Magazine");

							double bookT1CPrice = bookRowObject.optDouble("book_t1c_price");

							Book2 book = new Book2(bookId);
							book.bookId = bookId;
							book.title = bookName;
							book.author = bookAuthor;
							book.publisher = bookPublisher;
							book.priceBaht = bookBahtPrice;
							book.coverPrice = bookCoverPrice;
							book.priceDollar = bookDollarPrice;
							book.rating = bookRating;
							book.ratingCount = ratingCount;
							book.thumbnailPath = thumbnailPath;
							book.thumbnailEdition = thumbnailEdition;
							book.subsId = subsId;
							book.subsName = subsName;
							book.hasSubsPackage = hasSubsPackage;
							book.articleCode = articleCode;
							book.hasStruct = hasStruct;
							book.fileType = fileType;
							book.hallMovie = hallMoive;
							book.hallAward = hallAward;
							book.hallBestseller = hallBestSeller;
							book.t1cPrice = bookT1CPrice;
							addBookToList (book);

							// Download Thumbnail
							File bookDir = new File(AppConfig.storeThumbnailDir + "small/");
							String path = AppConfig.storeThumbnailDir + "small/" + book.getFileName();

							if (!bookDir.isDirectory())
							{
								Boolean hasDirCreated = bookDir.mkdirs();
								LogD("StoreMyFollowBookActivity", "hasDirCreated = " + hasDirCreated);
							}

							File sbookFile = new File(path);

							// A thumbnail is fetched only when the file is not already on disk.
							// With a server path, the link is that path plus the screen size and
							// ".gif" and goes straight to the download queue; otherwise the id
							// waits once in bookIdQueue, with its target path kept in
							// bookPathTable.
							if (sbookFile.exists() == false)
							{
								if (thumbnailPath != null && thumbnailPath.equals("null") == false && thumbnailPath.equals("") == false)
								{
									String link = thumbnailPath + Book2.getScreenSize(this) + ".gif";
									queueThumbnail(bookId, link, path);
								}
								else
								{
									if (bookIdQueue.containsValue(bookId) != true)
									{
										bookIdCounter += 1;
										// The counter key keeps the lookups in arrival order.
										bookIdQueue.put(new Integer(bookIdCounter), bookId);
										bookPathTable.put(bookId, path);
									}
								}
							}
						}

						// Once all rows are in, the loading flag is cleared, the placeholder is
						// redrawn, link lookups begin, and the follow-cache version is recorded so
						// that reloadBooks will not reset until the follows change.
						isLoadingPage = false;
						drawBooks3();
						dismissLoadingDialog();
						fetchNextThumbnailLink();
						if (GlobalVariables.filterIndex != null)
                            lastCacheVersion = GlobalVariables.filterIndex.lastUpdated;
					}
					catch (JSONException e)
					{
						isLoadingPage = false;
						e.printStackTrace();
					}
				
				}
				else
				{
					new StringBuilder("success ").append(success);
					GlobalVariables.logNetwork();
					isLoadingPage = false;
					if (pageNumber == 0)
					{
						totalItemCount = 0;
					}
					drawBooks3();
					dismissLoadingDialog();
					
					// With no parseable response, the failure is treated as a connection problem
					// and offered as a retry.
					if (jsonObjRecv == null)
					{
						LogD("StoreMyFollowBookActivity", "userGetFollowBooks: jsonObjRecv = null!");
						showAlertMessage("No internet connection. Cannot load website.");
						showMessageOrRetry("No internet connection. Cannot load website." , "reloadpage");
						dismissLoadingDialog();
						return;
					}
					// The empty-follow message is passed a null tag, so tapping it does nothing.
					if (message.matches("Store_userGetFollowBooks_NotFoundFollowList"))
					{
						GlobalVariables.logJSON();
						showMessageOrRetry("You don't have any following book.\n\nไม่พบรายการหนังสือที่ติดตาม คุณสามารถติดตามรายการหนังสือจากนักเขียน หรือประเภทหนังสือที่ท่านชื่นชอบได้ โดยการกด follow ที่ประเภทหนังสือหรือนักเขียนนั้น" , null);
					}
					else
					{
						showAlertMessage("Get Follow Book Error : " + message);
					}
				}
			}
			else if (tag.startsWith("userDeleteFollowList/"))
			{
				dismissLoadingDialog();
				if (success)
				{
					GlobalVariables.logNetwork();
					
					String data = tag.replace("userDeleteFollowList/", "");
					try
					{
						JSONObject idObject = new JSONObject(data);
						String type = idObject.optString("type", "");
						String id = idObject.optString("id", "");
						
						GlobalVariables.removeFilter(new FollowItem(type, id, "unfollowed"));
						
						if (GlobalVariables.filterIndex.isEmpty())
						{
							if (editButton != null)
								setEditMode(false, editButton);
							else
								setEditMode(false);
						}
					}
					catch (Exception e)
					{
						//unhandled.
					}
					refreshFollowList();
				}
				else
				{
					if (jsonObjRecv != null)
					{
						showAlertMessage("Delete Follow List Error : " + message);
					}
					else
					{
						showAlertMessage("Connection time out");
					}
				}
			}
			else if (tag.startsWith("userGetFollowList"))
			{

				dismissLoadingDialog();
				if (success)
				{

					try
					{
						JSONObject dataObj = jsonObjRecv.getJSONObject("data");
						if (GlobalVariables.filterIndex == null)
						{
							GlobalVariables.filterIndex = new ItemStateCache();
						}
						else
						{
							GlobalVariables.filterIndex.clearAll();
						}
						JSONArray catArray = dataObj.getJSONArray("category_list");
						for (int i = 0; i < catArray.length(); i++)
						{
							GlobalVariables.addFilter(new FollowItem("category", catArray.getJSONObject(i).optString("category_id", ""), catArray.getJSONObject(i).optString("category_name", ""))); 
						}
						JSONArray publiArray = dataObj.getJSONArray("publisher_list");
						for (int i = 0; i < publiArray.length(); i++)
						{
							GlobalVariables.addFilter(new FollowItem("publisher", publiArray.getJSONObject(i).optString("publisher_id", ""), publiArray.getJSONObject(i).optString("publisher_name", ""))); 
						}
						JSONArray authArray = dataObj.getJSONArray("author_list");
						for (int i = 0; i < authArray.length(); i++)
						{
							GlobalVariables.addFilter(new FollowItem("author", authArray.getJSONObject(i).optString("author_name", ""), authArray.getJSONObject(i).optString("author_name", ""))); 
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					setEditMode(true);
				}
				else
				{
					// With no follows, a dialog is shown unless the activity is paused; confirming
					// it empties the cache and returns to reading mode.
					if ("Store_userGetFollowList_NotFoundFollowList".contentEquals(message))
					{
						if (isPaused)
						{
							GlobalVariables.logState();
							return;
						}
						AlertDialog.Builder dialog = new AlertDialog.Builder(this);
						dialog.setTitle("Edit Following");
						dialog.setIcon(R.drawable.ic_meb);

						dialog.setMessage("You do not follow anything yet.");


						dialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog1, int which) {
								if (GlobalVariables.filterIndex == null)
								{
									GlobalVariables.filterIndex = new ItemStateCache();
								}
								else
								{
									GlobalVariables.filterIndex.clearAll();
								}
								setEditMode(false);
							}
						});
						dialog.show();
					}
					else 
					if (jsonObjRecv != null)
					{
						showAlertMessage("Get Follow List Error : " + message);
					}
					else
					{
						showAlertMessage("Connection time out");
					}
				}
			}

			// Every response except thumbnail downloads and restores also reaches the base class
			// here.
			super.getASKAsyncTaskFinishedResponseString(tag, result);
		}
	}

	/**
	 * Takes the thumbnail path from the last flat row with this id, or null when there is none;
	 * books inside packs are not searched.
	 */
	@Override
	public void getBookDetail(int bookId)
	{
		String thumbnailPath = null;
		if (bookList != null)
		{
			for (Book2 book : bookList)
			{
				thumbnailPath = book.bookId == bookId ? book.thumbnailPath : thumbnailPath;
			}
		}
		getBookDetail(bookId, thumbnailPath);
	}
	
	/**
	 * When offline, only an alert is shown. Negative ids, such as placeholders and packs, open
	 * nothing; real books open the detail screen with request code 0.
	 */
	@Override
	public void getBookDetail(int bookId, String thumbnailPath)
	{
		if (!checkInternetConnection())
		{
			if ("NIP".equals(AppConfig.vendorCode))
			{
				showAlertMessage("Internet connection appears to be offline" + " \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			}
			else
			{
				showAlertMessage("No internet connection. Cannot load website.");
			}
			return;
		}
		if (bookId >= 0) // Open book only for real book
		{
			Intent intent = new Intent(getApplicationContext(), StoreBookDetailActivity.class);
			intent.putExtra("bookId", bookId);
			intent.putExtra("bookThumbnailPath", thumbnailPath);
			startActivityForResult(intent, 0);
		}
	}
	
	//CustomAdapter for follow list
	final class EditFollowAdapter extends ArrayAdapter<FollowItem>  
	{
		/**
		 * Follow rows are reused through a view holder, and each row's button sends a delete
		 * request for its item.
		 */
		private ArrayList<FollowItem> followItems;
		private Context context;
		
		public EditFollowAdapter(Context context, ArrayList<FollowItem> items)
		{
			super(context, R.layout.epubfontrowlayout, items);
			this.followItems = items;
			this.context = context;
			GlobalVariables.isTablet(StoreMyFollowBookActivity.this);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			new StringBuilder("EditFollowAdapter getView resource ").append(followItems.get(position).type).append(" ")
					.append(followItems.get(position).key).append(" ").append(followItems.get(position).name);
			GlobalVariables.logJSON();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			EditFollowViewHolder holder = null;
			// New rows are inflated and sized once; recycled rows keep their holder and get only
			// their data and listener bound again.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.editfollowrowlayout, parent, false);
				holder = new EditFollowViewHolder();
				
				holder.nameText = (TextView) convertView.findViewById(R.id.followNameTextView);
				holder.nameText.setTextColor(context.getResources().getColor(R.color.app_theme_shelf_text_color));
				holder.nameText.setTextSize(iconScale*30.0f);
				holder.nameText.setTypeface(typeface);
				
				holder.actionButton = (ImageButton) convertView.findViewById(R.id.ButtonFollow);
				// Vendor ASK gets a 90 × 32 button, and other vendors get 83 × 30, both scaled by
				// layoutScale.
				if ("ASK".equals(AppConfig.vendorCode))
				{
					holder.actionButton.getLayoutParams().width =  (int)(90.f*layoutScale);
					holder.actionButton.getLayoutParams().height =  (int)(32.f*layoutScale);
				}
				else
				{
					holder.actionButton.getLayoutParams().width =  (int)(83.f*layoutScale);
					holder.actionButton.getLayoutParams().height =  (int)(layoutScale*30.f);
				}
				convertView.findViewById(R.id.editfollowrowBg).getLayoutParams().height =  (int)(60.f*layoutScale);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (EditFollowViewHolder) convertView.getTag();
			}

			// The unfollow image depends on language mode 0 versus any other mode, and on whether
			// the vendor code is NIP.
			if (GlobalVariables.getEffectiveLanguageMode() == 0)
			{
				if ("NIP".equals(AppConfig.vendorCode))
					holder.actionButton.setImageResource(R.drawable.bookdetails_unfollow_th);
				else
					holder.actionButton.setImageResource(R.drawable.unfollow_button_th);
			}
			else
			{
				if ("NIP".equals(AppConfig.vendorCode))
					holder.actionButton.setImageResource(R.drawable.bookdetails_unfollow);
				else
					holder.actionButton.setImageResource(R.drawable.unfollow_button_en);
			}
			// Populate the data into the template view using the data object
			final FollowItem item = followItems.get(position);
			holder.nameText.setText(item.name);
			// The listener is bound again on every call so that a recycled row acts on its current
			// item.
			holder.actionButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String type = item.type;
					String id = item.key;
					// the request tag carries type and id without the token
					String tag = "userDeleteFollowList/";
					JSONObject jsonObj = new JSONObject();
					String token = GlobalVariables.userProfile.filePath;
					try
					{
						jsonObj.put("type", type);
						jsonObj.put("id", id);
						// Appending to the tag before the token is added keeps the token out of
						// it, because only type and id are present at this point.
						tag += jsonObj;
						jsonObj.put("token", token);
						LogD("StoreMyFollowBookActivity", "jsonObj for userDeleteFollowList = " + new JSONObject(jsonObj, new String[] { "type", "id" }).toString());
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					HttpRequestTask task = new HttpRequestTask(tag, "Store", "userDeleteFollowList", jsonObj, StoreMyFollowBookActivity.this, false);
					
					task.execute(secureApiUrl);
					showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
				}
			});

			return convertView;
		}
	}
	
	final class EditFollowViewHolder 
	{
		public ImageButton actionButton;
		public TextView nameText;
	}

	/**
	 * Records the visible range for the thumbnail refresh. It requests the next page when the last
	 * visible row reaches the end, when more than one row exists so a lone placeholder does not
	 * trigger it, and when pages remain. Example: first 5, visible 4 and total 9 gives 9 ≥ 9,
	 * which counts as the bottom.
	 */
	@Override
	public void onScroll(AbsListView view, int firstItem, int visibleItem, int totalItem)
	{
		new StringBuilder("onScroll firstVisibleItem:").append(firstItem).append(", visibleItemCount:").append(visibleItem)
				.append(", totalItemCount").append(totalItem).append(", bookCount ").append(bookCount).append(", currentPageTab1 ")
				.append(currentPage).append(", booklist.size ").append(bookList == null ? 0 : bookList.size());
		GlobalVariables.logState();
		boolean isReachBottom = firstItem + visibleItem >= totalItem;
		this.firstVisibleItem = firstItem;
		this.visibleItemCount = visibleItem;
		totalItemCount = totalItem;
		new StringBuilder("onScroll currentPageTab1 ").append(currentPage).append(" pageCount ").append(pageCount);
		GlobalVariables.logWarning();
		if (isReachBottom && totalItemCount > 1 && currentPage < pageCount)
		{
			LogD("onScroll", "onScroll = Loadmore");
			loadNextBookPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops, this only logs a position computed from the screen and list sizes.
		if (scrollState == SCROLL_STATE_IDLE) {
			int height = getWindowManager().getDefaultDisplay().getHeight();
			int width = getWindowManager().getDefaultDisplay().getWidth();
			int heightOfList = bookListView.getLayoutParams().height;
			int itemHeight = bookListView.pointToPosition(height-heightOfList,  width/2);
			LogD("Check", "first index:" + (bookListView.getFirstVisiblePosition() - itemHeight));
		}
	}

	/**
	 * isPaused is cleared first so that updateViewMode is allowed to reload. Edit mode loads the
	 * follow list; reading mode calls reloadBooks, which does nothing unless forced or the follows
	 * have changed.
	 */
	@Override
	public void onResume() 
	{
		isPaused = false;
		setEditMode(isEditMode);
		if (isEditMode)
		{
			loadFollowList();
		}
		else
		{
			reloadBooks();
		}
		runOnUiThread(uiUpdater);
		super.onResume();
	}
	/**
	 * Pausing turns edit mode off, and because isPaused is already set, no reload is triggered;
	 * the activity comes back in reading mode.
	 */
	@Override
	public void onPause() 
	{
		isPaused = true;
		setEditMode(false);
		super.onPause();
	}
	
	
}
