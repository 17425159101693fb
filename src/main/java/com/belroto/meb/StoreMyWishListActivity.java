/*
 * Shows the signed-in user's store wish list as a paged, scrollable list or grid, and fetches
 * cover thumbnails for it. onCreate builds the views and asks for page 1, and onResume calls
 * resetAndReload, which clears all list state before drawing and loading again. Each request is an
 * HttpRequestTask whose apiName carries the page number or book id.
 * getASKAsyncTaskFinishedResponseString picks the branch from the apiName prefix: wish-list pages
 * become Book2 rows through addBookRow, cover links are fetched one id at a time, and downloads
 * pass through a queue capped by RequestLimiter. Shared state (isLoading, currentPage/totalPages,
 * the thumbnail queues, bookRows) ties these callbacks together, and the flags decide which calls
 * actually go out.
 */
package com.belroto.meb;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import unnamed.ItemCache;
import unnamed.RequestLimiter;
import unnamed.StoreBundle;
import unnamed.StoreItem;

/**
 * Acts as its own scroll listener, so that reaching the bottom loads the next page, and as the
 * BookSelectionListener that opens book details.
 */
public class StoreMyWishListActivity extends ASKActivity implements AbsListView.OnScrollListener, BookSelectionListener {
	private static final String apiUrl = "http://" + AppConfig.serverHost
			+ "/private/meb/api/released/index.php";

	/**
	 * Endpoint for every wish-list, thumbnail-link and restore request this screen sends.
	 */
	private static final String secureApiUrl = "https://" + AppConfig.serverHost
			+ "/private/meb/api/released/index.php";

	/** Differentiate enforced reload in order to avoid unecessary ones. */
	private long lastDataVersion = 0;
	/** Screen density scale. */
	private float scale = 1f;
	/** Size multiplier to be applied to text. */
	private float textScale = 1f;
	/** Last loaded page. */
	private int currentPage = 0;
	/** Total number of pages. */
	private int totalPages = 0;
	/** Data refresh is on-demand, only when reloading is forced. */
	private Boolean needsReload = true;
	/** Flag to check if data loading is busy at the moment. */
	private Boolean isLoading = false;
	/**
	 * Keep track of previous page of the currently loaded.
	 */
	private int previousPage;
	/**
	 * Last values reported by onScroll; the thumbnail-download branch reads the first two to
	 * decide whether a finished cover is on screen.
	 */
	private int firstVisibleItem = 0;
	private int visibleItemCount = 0;
	/**
	 * Starts at -1, and resetAndReload sets it back to -1, until onScroll reports a real count.
	 */
	private int totalItemCount = -1;

	// Bookshelf variables
	/** Keeps track of all acquired bookrows. */
	private ArrayList<Book2> bookRows;
	private ListView listView;
	/** Root layout of the screen. */
	private LinearLayout rootLayout;

	/** Shown when the list is empty or loading failed. */
	private TextView emptyTextView;

	/** List view adapter. */
	private BookListAdapter2 adapter;

	/**
	 * True while one getBookThumbnailLink request is in flight; requestBookThumbnailLink sends
	 * nothing while it is set.
	 */
	private boolean isThumbnailLinkPending = false;
	/**
	 * Increases with every id queued for a link lookup, so bookIdQueue keys follow arrival order;
	 * resetAndReload does not reset it.
	 */
	private int thumbnailCounter = 0;

	// Thumbnails variables

	/** Book ids without thumbnail path, keyed by request order. */
	private SortedMap<Integer, Integer> bookIdQueue;
	/** Thumbnail file path by book id. */
	private HashMap<Integer, String> loadingThumbPathQueue;

	/** Waiting queue of thumb requests. */
	private TreeMap<Integer, RequestLimiter> thumbnailQueue;
	/** Map of current thumb downloads with RequestLimiter object as value. */
	private TreeMap<Integer, RequestLimiter> thumbnailDownloading;

	/**
	 * Posted through runOnUiThread so that network callbacks can refresh the adapter on the UI
	 * thread; it does nothing before drawBooks has created the adapter.
	 */
	private Runnable refreshUiRunnable = new Runnable() {
		@Override
		public void run() {
			LogD("Check", "UIThread: UIUpdater notify date change.");
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	// ////////////////////////////////////////////////////////////////////////////
	// Helper methods.
	// ////////////////////////////////////////////////////////////////////////////
	private static <T, E> T findKeyByValue(SortedMap<T, E> map, E value) {
		// Linear scan in ascending key order that returns the first key mapped to an equal value,
		// or null when there is none; value must be non-null because equals is called on it.
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Used only while no page has been loaded (totalPages is 0): it swaps the list for the text
	 * view. After a page has loaded, the message goes to an alert instead and the list stays
	 * visible.
	 */
	private void showEmptyMessage(String message, String apiName) {
		if (emptyTextView != null) {
			if (totalPages == 0) {
				boolean isRetryable = false;
				if (apiName != null
						&& ("reloadpage".equalsIgnoreCase(apiName)
						|| apiName.startsWith("userSearchItemsInWishList"))) {
					// Only page-load failures can be retried; tapping sets needsReload so that
					// resetAndReload passes its guard and starts over from page 1.
					isRetryable = true;
					final StoreMyWishListActivity activity = this;
					emptyTextView
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									activity.needsReload = true;
									resetAndReload();
								}
							});
				} else {
					emptyTextView.setOnClickListener(null);
				}

				if (isRetryable) {
					// Language mode 0 gets the Thai retry hint, and any other mode gets the
					// English one.
					int regionId = GlobalVariables.getEffectiveLanguageMode();
					switch (regionId) {
					case 0:
						message = message + "\n\n" + "แตะที่นี่เพื่อลองใหม่";
						break;
					default:
						message = message + "\n\nTouch to retry";
						break;
					}
				}
				emptyTextView.setText(message);
				emptyTextView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				// Pages are already on screen, so the list is kept and the message goes to a
				// dialog.
				showAlertMessage(message);
				hideEmptyMessage();
			}
		}
	}

	/**
	 * Reached from the thumbnail-link response. originalLink is that response's apiName, such as
	 * "getBookThumbnailLink/123", and link and path are the download source and target. Without a
	 * connection only an alert is shown and nothing is queued.
	 */
	private void loadThumbnail(final String originalLink, final String link,
			final String path) {

		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("Internet connection appears to be offline \n"
						+ "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			} else {
				showAlertMessage("No internet connection. Cannot load website");
			}
		} else {
			// Splitting "getBookThumbnailLink/123" on "/" gives {"getBookThumbnailLink", "123"},
			// so parts[1] is the book id.
			StringTokenizer st = new StringTokenizer(originalLink, "/");
			String[] parts = new String[2];
			int i = 0;
			while (st.hasMoreElements()) {
				parts[i] = st.nextToken();
				i++;
			}

			final String bookId = parts[1];

			LogD("StoreMyWishListActivity", "thumbnail bookId = " + bookId);
			final File smallDir = new File(AppConfig.storeThumbnailDir
					+ "small/");
			// Creates the thumbnail directory off the main thread; queueThumbnail runs in
			// onPostExecute, on the UI thread, after the directory exists.
			new AsyncTask() {

				@Override
				protected Object doInBackground(Object[] params) {
					if (!smallDir.isDirectory()) {
						Boolean hasDirCreated = smallDir.mkdirs();
						LogD("StoreMyWishListActivity", "hasDirCreated = "
								+ hasDirCreated);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					queueThumbnail(Integer.parseInt(bookId), link, path);
				}

			}.execute();
		}

	}

	/**
	 * Add book item to bookshelf storage.
	 * 
	 * @return flag if book has been added.
	 */
	private boolean addBookRow(Book2 book) {
		// Grid mode groups books into BookPack rows of 4 on tablets and 3 on phones; rows whose
		// bookId is -5 are treated as BookPack and cast, and -1 marks the loading placeholder.
		boolean success = false;

		// Because && binds tighter than ||, the book goes in flat when: list mode is on; its id is
		// negative but not -1; the vendor is "NIP"; or it is the placeholder on a tablet.
		if (GlobalVariables.isStoreAsList() || book.bookId < 0
				&& book.bookId != -1 || "NIP".equals(AppConfig.vendorCode)
				|| book.bookId == -1 && GlobalVariables.isTablet(this)) {
			bookRows.add(book);
			new StringBuilder("addBook bookId ").append(book.bookId).append(" added");
			GlobalVariables.logVerbose();
			success = true;
		} else if (!bookRows.isEmpty()) {
			// Only the last row is examined, except that a trailing placeholder is stepped over.
			// The loop runs once and ends at the break unless it continues.
			int index = bookRows.size() - 1;
			new StringBuilder("addBook --- index ").append(index);
			GlobalVariables.logDebug();

			while (index >= 0) {
				if (bookRows.get(index).bookId == -1) {
					// Loading placeholder row: start a new row at the top.
					if (index == 0) {
						// Only a placeholder is present, so a new pack is put in front of it and
						// the placeholder stays last.
						BookPack pack;
						if (GlobalVariables.isTablet(this)) {
							pack = new BookPack(4);
						} else {
							pack = new BookPack(3);
						}

						success = pack.addBook(book);
						bookRows.add(0, pack);

						new StringBuilder("addBook new row bookId ").append(book.bookId)
								.append(" added 0 >> ").append(bookRows.size());
						GlobalVariables.logVerbose();

					} else {
						new StringBuilder("addBook --- index ").append(index)
								.append(" skip cell loading");
						GlobalVariables.logDebug();
						// Example on a phone with rows [full pack, placeholder]: index 1 is the
						// placeholder, so index becomes 0; that pack refuses the book, so a new
						// pack is inserted at 1, giving [pack, new pack, placeholder].
						index--;
						continue;
					}
				} else if (bookRows.get(index).bookId == -5) {
					new StringBuilder("addBook --- index ").append(index);
					GlobalVariables.logVerbose();

					// Append book item to the current row.
					BookPack pack = (BookPack) bookRows.get(index);
					// The last pack accepts the book while it has room; when addBook refuses, a
					// new pack is inserted right after it.
					if (pack.addBook(book)) {
						success = true;
						new StringBuilder("addBook to row bookId ").append(book.bookId)
								.append(" added >> ").append(bookRows.size());
						GlobalVariables.logVerbose();
					} else {
						if (GlobalVariables.isTablet(this)) {
							pack = new BookPack(4);
						} else {
							pack = new BookPack(3);
						}

						success = pack.addBook(book);
						if (success) {
							bookRows.add(index + 1, pack);

							new StringBuilder("addBook new row bookId ").append(book.bookId)
									.append(" added 1 >> ").append(bookRows.size());
							GlobalVariables.logVerbose();
						} else {
							GlobalVariables.logResult();
						}
					}

				} else {
					// The last row is a plain book, such as a flat placeholder, so a fresh pack is
					// inserted after it.
					BookPack pack;
					if (GlobalVariables.isTablet(this)) {
						pack = new BookPack(4);
					} else {
						pack = new BookPack(3);
					}

					success = pack.addBook(book);
					bookRows.add(index + 1, pack);

					new StringBuilder("addBook new row bookId ").append(book.bookId)
							.append(" added 2 >> ").append(bookRows.size());
					GlobalVariables.logVerbose();
				}
				break;
			}

		} else {
			// All books are added from API in sequence, position will be
			// inserted from zero.
			GlobalVariables.logNotice();
			// With no rows yet the first pack goes to position 0.
			BookPack pack;

			if (GlobalVariables.isTablet(this)) {
				pack = new BookPack(4);
			} else {
				pack = new BookPack(3);
			}

			success = pack.addBook(book);
			bookRows.add(0, pack);
		}

		new StringBuilder("addBook success ").append(success).append(" size ")
				.append(bookRows.size());
		GlobalVariables.logResult();
		return success;
	}

	/**
	 * Sends a link request for the oldest queued id, the one under the smallest counter key. The
	 * id stays queued until its response removes it.
	 */
	private void requestBookThumbnailLink() {
		if (!bookIdQueue.isEmpty()) {
			// Only the first queued id is taken; when a request is still pending, the call does
			// nothing further.
			int bookId = bookIdQueue.get(bookIdQueue.firstKey());

			String size = Book2.getScreenSize(this);
			LogD("StoreMyWishListActivity", "getBookThumbnailLink bookid : "
					+ bookId);

			// Only one thumbnail-link request is outstanding at a time. The flag is cleared in the
			// response handler after each reply, and that handler then asks for the next
			// id.
			if (!isThumbnailLinkPending) {
				isThumbnailLinkPending = true;
				JSONObject json = new JSONObject();
				try {
					json.put("size", size);
					json.put("book_id", bookId);
					json.toString(2);
					GlobalVariables.logWarning();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				new HttpRequestTask("getBookThumbnailLink/" + bookId, "MyBook",
						"getBookThumbnailLink", json, this, false)
						.execute(secureApiUrl);
			}

		}
	}

	/** Remove message and re-display book shelf view layout. */
	private void hideEmptyMessage() {
		if (emptyTextView != null) {
			emptyTextView.setText("");
			emptyTextView.setOnClickListener(null);
			emptyTextView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/** Update data and put it to bookshelf. */

	private void drawBooks() {
		// The first call after a reset (needsReload true) builds a new adapter on bookRows. Later
		// calls only redo the placeholder and ask the existing adapter to refresh.
		LogD("check", "draw book");
		LogD("Check", Thread.currentThread().getName() + " call drawBooks()");

		if (needsReload) {
			needsReload = false;
			addLoadingPlaceholder();

			// The adapter is given the bookRows list itself, so the list changes made by
			// addBookRow and addLoadingPlaceholder show after a notifyDataSetChanged.
			adapter = new BookListAdapter2(this, bookRows, "My Wish List");

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public final void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// Taps on placeholder or pack rows carry negative ids, which getBookDetail
					// ignores.
					Book2 book = (Book2) listView.getItemAtPosition(position);
					getBookDetail(book.bookId);
				}
			});

		} else {
			// Runs on the thread the caller uses, often the response callback, so the refresh is
			// posted to the UI thread.
			addLoadingPlaceholder();
			runOnUiThread(refreshUiRunnable);
		}

	}

	/**
	 * Rebuilds the trailing loading row: it drops duplicate books and every old placeholder, then
	 * appends a single new one if more pages remain. Calling it repeatedly therefore leaves at
	 * most one placeholder.
	 */
	private void addLoadingPlaceholder() {
		if (bookRows != null) {
			// To check duplicate item and filter out duplication
			if (bookRows != null) {
				// For each non-pack row, later rows with the same bookId are removed and the first
				// occurrence is kept; j is decremented so the row shifted into slot j is checked
				// too.
				for (int i = 0; i < bookRows.size(); i++) {
					Book2 book = bookRows.get(i);
					if (book.bookId != -5) {
						for (int j = i + 1; j < bookRows.size(); j++) {
							Book2 b = bookRows.get(j);
							if (book.bookId == b.bookId) {
								bookRows.remove(j);
								j--;
							}
						}
					}
				}
			}

			// Remove extra placeholders.
			int idx = 0;
			// Placeholders are removed both as top-level rows and from inside packs; a pack left
			// empty is dropped, and i is stepped back after each removal.
			for (int i = 0; i < bookRows.size(); i++) {
				Book2 book = bookRows.get(i);
				if (book.bookId == -1) {
					bookRows.remove(i);
					i--;
					idx++;
				} else if (book.bookId == -5) {
					BookPack pack = (BookPack) book;
					idx += pack.removePlaceholders();
					if (pack.isEmpty()) {
						// In case of empty pack inserted by placeholder.
						bookRows.remove(i);
						i--;
					}
				}
			}
		}

		// Add loading placeholder to the end of book rows
		if (currentPage < totalPages
				|| (totalPages == 0 && currentPage == 0)) {
			// Runs exactly once. The condition allows a placeholder when pages remain or before
			// the first page arrives (totalPages and currentPage both 0).
			for (int i = 0; i <= 0; i++) {
				Book2 dummyBook = new Book2(-1);
				dummyBook.bookId = -1;
				dummyBook.title = "loading...";
				dummyBook.author = "loading...";
				dummyBook.publisher = "loading...";
				dummyBook.setServerDate("loading...");
				dummyBook.priceBaht = 0.0;
				dummyBook.coverPrice = 0.0;
				dummyBook.rating = 0.0;

				addBookRow(dummyBook);
			}
		}
		new StringBuilder("addLoadingDummyBook ").append(totalItemCount).append(" ")
				.append(totalPages);
		GlobalVariables.logDebug();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// AsyncTask methods.
	// ////////////////////////////////////////////////////////////////////////////
	public void loadNextPage() {
		// isLoading keeps a second page request from starting until the response handler clears
		// it.
		if (!isLoading) {

			hideEmptyMessage();

			int page = currentPage;
			// Goes ahead when pages remain or when the page count is still unknown (totalPages 0),
			// as it is before the first reply.
			if ((!isLoading && page < totalPages) || totalPages <= 0) {

				previousPage = page;
				// Pages are numbered from 1: with currentPage 0 this asks for page 1.
				int newPage = previousPage + 1;

				JSONObject json = new JSONObject();
				String token = GlobalVariables.userProfile.filePath;
				try {
					json.put("token", token);
					// Must stay in step with the 80.0 divisor used to compute totalPages from the
					// reply.
					json.put("result_per_page", 80);
					json.put("page_no", newPage);

					json.put("app_id", AppConfig.appCode);
					json.put("app_type_id", AppConfig.storeType);
					json.put("app_platform", "AND");
					json.put("app_ver", "" + getPackageManager().getPackageInfo(
							getPackageName(), 0).versionName);

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				boolean isNip = AppConfig.vendorCode.equals("NIP");

				// The blocking progress dialog appears only for the first page under vendor "NIP";
				// every other request loads silently.
				if (currentPage == 0 && isNip) {
					isLoading = true;
					showLoadingDialog("Connect to Server",
							"Loading ... Please wait", true, false);
				} else {
					isLoading = true;
				}

				new StringBuilder("json send :: ").append(json.toString());
				GlobalVariables.logInfo();
				// The apiName becomes "userSearchItemsInWishList_/:2" for page 2; the response
				// handler reads the page back from the part after ':'.
				new HttpRequestTask("userSearchItemsInWishList" + "_" + "/:"
						+ newPage, "Users", "userSearchItemsInWishList", json,
						this, false).execute(secureApiUrl);
			}
		}
	}

	/** Queue thumb request. */
	protected final void queueThumbnail(final int priority, final String link,
			final String path) {

		// Entries are keyed by priority, the book id. Putting the same id again replaces the
		// earlier request, and the smallest id is downloaded first.
		if (thumbnailQueue == null) {
			thumbnailQueue = new TreeMap<Integer, RequestLimiter>();
		}
		// Every enqueue immediately tries to start a download if the limiter allows it.
		thumbnailQueue.put(priority, new RequestLimiter(priority, link, path));
		checkDownloadThumbnail();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Class implementation.
	// Activity constructors.
	public StoreMyWishListActivity() {

	}

	/**
	 * Passes along the thumbnail path the selected Book2 already holds.
	 */
	@Override
	public final void onBookSelected(Book2 book) {
		getBookDetail(book.bookId, book.thumbnailPath);
	}

	public final void resetAndReload() {
		// Reloads only when forced (needsReload) or when the shared ItemCache's lastUpdated
		// differs from the version saved after the last page load.
		if (needsReload || GlobalVariables.bookCollection != null
				&& lastDataVersion != GlobalVariables.bookCollection.lastUpdated) {
			GlobalVariables.logDebug();

			// Prepare/clean the array lists.
			hideEmptyMessage();

			if (bookRows == null) {
				bookRows = new ArrayList<Book2>();
			} else {
				bookRows.clear();
			}

			if (GlobalVariables.bookCollection == null) {
				GlobalVariables.bookCollection = new ItemCache();
			} else {
				GlobalVariables.bookCollection.items.clear();
			}

			// The id queue is replaced with a new map, so ids queued before the reset are not
			// carried over.
			bookIdQueue = new TreeMap<Integer, Integer>();
			bookIdQueue.clear();

			if (loadingThumbPathQueue == null) {
				loadingThumbPathQueue = new HashMap<Integer, String>();
			} else {
				loadingThumbPathQueue.clear();
			}
			totalPages = 0;
			currentPage = 0;
			totalItemCount = -1;

			// addLoadingPlaceholder runs again inside drawBooks; because it clears old
			// placeholders first, only one remains.
			addLoadingPlaceholder();

			// Update for book list
			drawBooks();

			// When onCreate's first request is still in flight, isLoading is true and this call
			// sends nothing, so one page-1 request goes out.
			loadNextPage();
		}
	}

	/**
	 * Keep track of thumbnail request for concurrent requests. This should be
	 * called from 2 timings - when thumbnail is requested by client and after
	 * downloading has finished.
	 */
	@Override
	public synchronized void checkDownloadThumbnail() {
		// Starts at most one download per call, and only while RequestLimiter is below its limit;
		// each finished download calls this again, which drains the queue one item at a time.
		if (thumbnailQueue != null && !thumbnailQueue.isEmpty()
				&& !RequestLimiter.isLimitReached()) {
			// Add request limiter to the map and queue it for separated thread
			// download.
			RequestLimiter limiter = thumbnailQueue.get(thumbnailQueue
					.firstKey());
			if (thumbnailDownloading == null) {
				thumbnailDownloading = new TreeMap<Integer, RequestLimiter>();
			}
			// The request moves from the waiting map to the active map under the same priority
			// key; the download response removes it using the id parsed from its apiName.
			thumbnailDownloading.put(limiter.priority, limiter);
			thumbnailQueue.remove(limiter.priority);

			// Execute task within separate thread, not to block main thread.
			RequestLimiter.increment();

			// The apiName "downloadThumbnailByUrl/<priority>" carries the book id back to the
			// response handler.
			FileDownloadTask task = new FileDownloadTask(
					"downloadThumbnailByUrl" + "/" + limiter.priority,
					limiter.source, this);

			// From API 11 a plain execute runs AsyncTasks one after another, so the thread pool is
			// requested to let downloads overlap up to the limiter's cap.
			if (Build.VERSION.SDK_INT >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						limiter.label);
			} else {
				task.execute(limiter.label);
			}

			new StringBuilder("checkDownloadThumbnail url:'").append(limiter.label)
					.append("' ").append(RequestLimiter.getActiveCount())
					.append(" downloading :: ").append(thumbnailQueue.size())
					.append(" in queue");
			GlobalVariables.logInfo();

		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Async task callbacks.
	// ////////////////////////////////////////////////////////////////////////////
	@Override
	public void getASKAsyncTaskFinishedResponseString(String apiName,
			String data) {
		// Single callback for every request this screen makes; the branch is chosen from apiName.
		// If the user profile has been lost, it is reloaded first.
		new StringBuilder("get response key").append(apiName).append(" result ")
				.append(data);
		GlobalVariables.logInfo();

		if (GlobalVariables.userProfile == null) {
			LogD("ASKActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
		}

		if (apiName == null) {
			GlobalVariables.logError();
		}
		if (data == null) {
			GlobalVariables.logError();
		}

		// Restore responses are handled by the base class; this screen only refreshes the list
		// afterwards.
		if (apiName.startsWith("userRestoreDeletedBook/")) {
			super.getASKAsyncTaskFinishedResponseString(apiName, data);
			runOnUiThread(refreshUiRunnable);
		} else if (apiName.contains("downloadThumbnailByUrl")) {
			LogD("check", "receieve response for thumbnail request" + data);

			// "downloadThumbnailByUrl/123" splits into two parts, and parts[1] is the book id.
			StringTokenizer st = new StringTokenizer(apiName, "/");
			String[] parts = new String[2];
			int i = 0;
			while (st.hasMoreElements()) {
				parts[i] = st.nextToken();
				i++;
			}

			String bookId = parts[1];
			LogD("StoreMyWishListActivity", "thumbnail bookId = " + bookId);

			// Refreshes the list only when the finished book sits in a visible row or inside a
			// visible pack; a single refresh is enough, so the scan of that row stops at the first
			// match.
			for (int j = firstVisibleItem; j < firstVisibleItem + visibleItemCount
					&& j < listView.getCount(); j++) {
				Book2 b = (Book2) listView.getItemAtPosition(j);
				if (b != null) {
					if (b.bookId == -5) {
						BookPack p = (BookPack) b;
						for (Book2 bk : p.books) {
							if (bk.bookId == Integer.parseInt(bookId)) {
								runOnUiThread(refreshUiRunnable);
								break;
							}
						}
					} else {
						if (b.bookId == Integer.parseInt(bookId)) {
							runOnUiThread(refreshUiRunnable);
							LogD("Check", "Handler Update");
							break;
						}
					}
				}
			}

			// Remove thumbnail request from the list.
			thumbnailDownloading.remove(Integer.parseInt(bookId));
			// Frees the limiter slot before checkDownloadThumbnail, so the next queued cover can
			// start.
			RequestLimiter.decrement();

			// Make sure downloading continues to check.
			checkDownloadThumbnail();
			Book2.discardPages(AppConfig.storeThumbnailDir + "small/",
					Integer.parseInt(bookId));

			return;
		} else {
			// Generic replies carry a "status" object with "success" and "message". If parsing
			// fails, success stays false and message stays empty.
			Boolean success = false;
			String message = "";
			JSONObject jsonObjRecv = null;

			if (data != null && data != "") {
				try {
					LogD("StoreMyWishListActivity", "recieve from server = "
							+ data);

					jsonObjRecv = new JSONObject(data);

					LogD("StoreMyWishListActivity", "jsonObjRecv = "
							+ jsonObjRecv.toString());

					// getJSONObject throws JSONException when "status" is missing, and the catch
					// below then leaves success false.
					JSONObject jsoStatus = jsonObjRecv.getJSONObject("status");

					if (jsoStatus == null) {
						showEmptyMessage(
								"No internet connection. Cannot load website.",
								apiName);
						dismissLoadingDialog();

						return;
					}

					message = jsoStatus.getString("message");

					success = (Boolean) jsoStatus.get("success");

					LogD("StoreMyWishListActivity", "success = " + success);
					LogD("StoreMyWishListActivity", "message = " + message);
					LogD("Check", "Default case of result"
							+ jsonObjRecv.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			// Reply to the link lookup made by requestBookThumbnailLink for one book without a
			// server thumbnail path.
			if (apiName.startsWith("getBookThumbnailLink")) {
				LogD("StoreMyWishListActivity", "bookid = "
						+ apiName.substring(21));

				// "getBookThumbnailLink/" is 21 characters long, so substring(21) of
				// "getBookThumbnailLink/123" is "123".
				Integer bookid = Integer.parseInt(apiName.substring(21));

				if (success) {
					if (jsonObjRecv != null) {
						try {
							String link = jsonObjRecv.getString("link");

							LogD("StoreMyWishListActivity",
									"link from json = " + link);
							// Uses the default name when no target path was saved for this id;
							// when one was saved at queue time it replaces the default and is
							// consumed.
							String filePath = AppConfig.storeThumbnailDir
									+ "small/" + bookid + "_1.jpgmeb";

							if (loadingThumbPathQueue.containsKey(bookid)) {
								filePath = loadingThumbPathQueue.get(bookid);
								loadingThumbPathQueue.remove(bookid);

							}
							// apiName is passed so that loadThumbnail can recover the id as the
							// download priority.
							loadThumbnail(apiName, link, filePath);

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
				// The id is dequeued whether or not the lookup succeeded, so a failed lookup does
				// not block the chain.
				if (!bookIdQueue.isEmpty()) {
					Integer key = findKeyByValue(bookIdQueue, bookid);
					LogD("StoreMyWishListActivity",
							"bookIdQueue remove key = " + key);
					LogD("StoreMyWishListActivity",
							"bookIdQueue remove bookid = " + bookid);
					if (key != null)
						bookIdQueue.remove(key);
				}

				// have to set this variable to false in order to
				// request next thumbnail link.
				isThumbnailLinkPending = false;
				requestBookThumbnailLink();

			}

			// Page reply. isLoading is cleared first, so scrolling can ask for more even when
			// parsing fails below.
			if (apiName.startsWith("userSearchItemsInWishList")) {
				dismissLoadingDialog();
				int pageNo = 0;

				// Make sure empty layout is cleared.
				hideEmptyMessage();
				isLoading = false;

				// Extract page number from apiName.
				try {
					// Reads the page from the text after ':'; if it cannot be parsed, the page
					// after the current one is assumed.
					pageNo = Integer.parseInt(apiName.split(":")[1]);
				} catch (Exception e) {
					new StringBuilder().append(apiName).append(": ")
							.append(e.getStackTrace());
					GlobalVariables.logError();
					pageNo = currentPage + 1;
				}

				if (success) {
					try {
						JSONObject wishList = jsonObjRecv.getJSONObject("data");
						JSONArray itemList = wishList.getJSONArray("item_list");

						// The first pass only registers id and name in the shared ItemCache; the
						// second pass below builds the display rows.
						for (int i = 0; i < itemList.length(); i++) {
							String itemId = itemList.getJSONObject(i).optString(
									"item_id", "");
							String title = itemList.getJSONObject(i).optString(
									"item_name", "");
							GlobalVariables.bookCollection
									.addItem(new StoreItem(itemId, title));
						}
						if (wishList != null && !wishList.equals(null)) {
							if (itemList.length() > 0) {
								// if no book row is added, showEmptyMessage
								// may have been triggered
								hideEmptyMessage();
							}

							// The server's total item count is divided by the page size of 80 and
							// rounded up, for example 170 items give ceil(2.125) = 3 pages.
							totalPages = (int) Math
									.ceil(wishList.getInt("count") / 80.0);
							currentPage = pageNo;

							// Reads every field with getString/getInt, so a missing field throws
							// JSONException and the rest of the page is skipped.
							for (int i = 0; i < itemList.length(); i++) {
								JSONObject itemRow = itemList.getJSONObject(i);
								LogD("StoreMyWishListActivity", "itemRow = " + itemRow.toString(2));

								int itemId = itemRow.getInt("item_id");

								itemRow.getString("item_type");

								String itemPublisher = itemRow
										.getString("item_publisher");
								String itemAuthor = itemRow
										.getString("item_author");
								itemRow.getString("category_id");
								itemRow.getString("category_name");
								String itemName = itemRow
										.getString("item_name");
								double itemCoverPrice = Double
										.parseDouble(itemRow
												.getString("item_cover_price"));
								double itemPriceBaht = Double
										.parseDouble(itemRow
												.getString("item_baht_price"));

								double itemPriceDollar = Double
										.parseDouble(itemRow
												.getString("item_dollar_price"));
								int itemRatings = itemRow
										.getInt("item_ratings");

								int itemRatingsCount = itemRow
										.getInt("rating_count");

								String fileType = itemRow
										.getString("file_type");
								// Flags arrive as 0/1 integers; only 1 counts as true, and a
								// missing flag is false.
								boolean hasStruc = (itemRow.optInt(
										"has_struct", 0) == 1) ? true
										: false;
								boolean hasHallMovie = (itemRow.optInt(
										"hall_movie", 0) == 1) ? true
										: false;
								boolean hasHallAward = (itemRow.optInt(
										"hall_award", 0) == 1) ? true
										: false;
								boolean hasHallBestseller = (itemRow.optInt(
										"hall_bestseller", 0) == 1) ? true
										: false;

								int thumbnailEdition = itemRow.optInt(
										"thumbnail_edition", 1);

								String itemThumbnailPath = itemRow
										.optString("book_thumbnail_path",
												null);

								boolean has_subs_package = itemRow.optInt(
										"has_subs_package", 0) == 1;
								int subs_id = itemRow.optInt("subs_id", 0);
								String subs_name = itemRow.optString(
										"subs_name", "Magazine");

								Book2 book = new Book2(itemId);
								book.bookId = itemId;

								book.title = itemName;
								book.author = itemAuthor;
								book.publisher = itemPublisher;

								book.priceBaht = itemPriceBaht;
								book.coverPrice = itemCoverPrice;
								book.priceDollar = itemPriceDollar;

								book.rating = itemRatings;
								book.ratingCount = itemRatingsCount;
								book.thumbnailPath = itemThumbnailPath;
								book.thumbnailEdition = thumbnailEdition;

								book.subsId = subs_id;
								book.subsName = subs_name;
								book.hasSubsPackage = has_subs_package;
								book.hasStruct = hasStruc;
								book.fileType = fileType;
								book.hallMovie = hasHallMovie;
								book.hallAward = hasHallAward;
								book.hallBestseller = hasHallBestseller;

								addBookRow(book);

								File smallDir = new File(
										AppConfig.storeThumbnailDir
												+ "small/");

								String smallthumbPath = AppConfig.storeThumbnailDir
										+ "small/" + book.getFileName();
								if (!smallDir.isDirectory()) {
									Boolean hasDirCreated = smallDir
											.mkdirs();
									LogD("StoreMyWishListActivity",
											"hasDirCreated = "
													+ hasDirCreated);
								}

								File smallThumbnail = new File(
										smallthumbPath);
								// Nothing is fetched when the small cover is already cached on
								// disk under the book's file name.
								if (!smallThumbnail.exists()) {
									if (itemThumbnailPath != null
											&& !itemThumbnailPath
													.equals("null")
											&& !itemThumbnailPath
													.equals("")) {
										// A usable server path (not null, "null" or empty) is
										// downloaded directly after appending the screen-size
										// suffix and ".gif".
										String requestThumbnailPath = itemThumbnailPath
												+ Book2.getScreenSize(this)
												+ ".gif";

										queueThumbnail(itemId,
												requestThumbnailPath,
												smallthumbPath);
									} else {
										// Without a path, the id waits for a link lookup.
										// containsValue keeps an id from being queued twice, and
										// its target file is remembered for when the link arrives.
										if (!bookIdQueue
												.containsValue(itemId)) {
											thumbnailCounter++;
											bookIdQueue.put(
													new Integer(
															thumbnailCounter),
													itemId);
											loadingThumbPathQueue.put(
													itemId, smallthumbPath);
										}
									}
								}

							}
							// drawBooks takes the refresh branch here, since the adapter already
							// exists, and puts the placeholder back at the end only if pages
							// remain.
							isLoading = false;
							drawBooks();

							dismissLoadingDialog();

							// Starts the one-at-a-time link chain for ids queued on this page;
							// each reply triggers the next.
							requestBookThumbnailLink();

							if (GlobalVariables.bookCollection != null) {
								// Recording the version lets the next onResume skip a reload when
								// the cache has not changed.
								lastDataVersion = GlobalVariables.bookCollection.lastUpdated;
							}

						} else {
							LogD("StoreMyWishListActivity",
									"usersearchItemInWishList: data is null!");
						}

					} catch (JSONException e) {
						isLoading = false;
						e.printStackTrace();
					}
				} else {
					// Failed or unreadable page: drawBooks still runs so the placeholder matches
					// the page counts, then a message explains the result.
					new StringBuilder("success ").append(success);
					GlobalVariables.logInfo();
					isLoading = false;

					if (pageNo == 0) {
						totalItemCount = 0;
					}
					drawBooks();
					dismissLoadingDialog();
					if (jsonObjRecv != null) {

						// A "not found" status means an empty wish list; a null apiName is passed
						// so the message has no retry tap.
						if (message
								.matches("Users_userSearchItemsInWishList_NotFound")) {
							GlobalVariables.logWarning();
							String showMessage = "You don't have any book in wish list."
									+ "\n\n"
									+ "ไม่พบรายการหนังสือในรายการ wish list ";
							showMessage += "คุณสามารถเพิ่มหนังสือที่ต้องการผ่านปุ่ม \"Add to Wish List\" ในหน้าแสดงรายละเอียดของหนังสือ";
							showEmptyMessage(showMessage, null);
						}
					} else {
						LogD("StoreMyWishListActivity",
								"userGetFollowBooks: jsonObjRecv = null!");
						// No JSON arrived at all. With nothing loaded, the empty view offers a
						// retry; otherwise showEmptyMessage shows an alert.
						if (totalPages == 0) {
							showAlertMessage("No internet connection. Cannot load website.");
						}

						showEmptyMessage(
								"No internet connection. Cannot load website.",
								apiName);

						dismissLoadingDialog();
					}
				}
			}
		}
	}

	@Override
	public void getBookDetail(int bookId) {
		// Only top-level rows are scanned, and the last one with a matching id supplies the
		// thumbnail path; with no match, null is passed on.
		String thumbnailPath = null;
		if (bookRows != null) {
			for (Book2 b : bookRows) {
				thumbnailPath = b.bookId == bookId ? b.thumbnailPath
						: thumbnailPath;
			}
		}
		getBookDetail(bookId, thumbnailPath);
	}

	@Override
	public void getBookDetail(int bookId, String thumbnailPath) {
		// Without a connection only an alert is shown.
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("Internet connection appears to be offline \n"
						+ "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			} else {
				showAlertMessage("No internet connection. Cannot load website.");
			}
		} else if (bookId >= 0) {
			// Negative ids (placeholders and packs) never open details; the detail screen is
			// started for a result with request code 0.
			Intent intent = new Intent(getApplicationContext(),
					StoreBookDetailActivity.class);
			intent.putExtra("bookId", bookId);
			intent.putExtra("bookThumbnailPath", thumbnailPath);
			startActivityForResult(intent, 0);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Activity overrides.
	// ////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before setContentView, as Android requires for window
        // features.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (GlobalVariables.userProfile == null) {
            LogD("StoreMyWishListActivity", "GlobalVariables.loadUserProfile");
            GlobalVariables.loadUserProfile(this);
        }

        setContentView(R.layout.storemywishlistbooklayout);

        // Tablets scale text to 80%; the empty-view size below divides by scale, which leaves the
        // width scale times 16.
        float tabletFactor = (GlobalVariables.isTablet(this)) ? 0.8f : 1f;

        // Retrieve sizes for each component.
        scale = GlobalVariables.dpToPx(1.0f, this);

        // Text scale factor.
        textScale = tabletFactor * (FontUtil.getWidthScale(1.0f, this) * scale);
        FontUtil.getSmallDensityScale(1, this);
        FontUtil.getDensityScale(1, this);

        Typeface regularFontFace = Typeface.createFromAsset(getAssets(),
                FontUtil.regularFontPath);
        Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);

        // book rows initialization
        bookRows = new ArrayList<Book2>();

        // No internet connection text view
        emptyTextView = (TextView) findViewById(R.id.wishlist_storeNoBookTextView);
        // Size is given in sp units by default, so the density factor is removed from textScale
        // first.
        emptyTextView.setTextSize(16f * textScale / scale);
        emptyTextView.setTextColor(0xff000000);
        emptyTextView.setTypeface(regularFontFace);

        listView = (ListView) findViewById(R.id.storMyWishList_listview);
        rootLayout = (LinearLayout) findViewById(R.id.rootLayout);

        // Disable scroll background before API 11.
        if (Build.VERSION.SDK_INT < 11) {
            // Before API 11, list scroll caching and dividers are turned off.
            listView.setCacheColorHint(0);
            listView.setScrollingCacheEnabled(false);
            listView.setDividerHeight(0);
        }

        listView.setBackgroundResource(R.drawable.list_selector_normal);
        listView.setOnScrollListener(this);

        // Universal background.
        if (rootLayout != null) {
            int currentActiveBundle = 0;
            // Uses the current bundle's background image when its file exists; otherwise a light
            // grey background, replaced by the theme color for app code "ONE".
            StoreBundle bundle = GlobalVariables.currentBook;
            if (bundle != null) {
                File file = new File(
                        bundle.getBackgroundPath());

                if (file.exists()) {
                    rootLayout.setBackgroundDrawable(Drawable
                            .createFromPath(bundle
                                    .getBackgroundPath()));
                    currentActiveBundle = -0x1000000;
                } else {
                    rootLayout.setBackgroundColor(0xffe5e5e5);
                    if ("ONE".equals(AppConfig.appCode)) {
                        rootLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
                    }
                }

            } else {
                rootLayout.setBackgroundColor(0xffe5e5e5);
                if ("ONE".equals(AppConfig.appCode)) {
                    rootLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
                }
            }
            if (adapter != null) {
                adapter.setPosition(currentActiveBundle);
                adapter.notifyDataSetChanged();

            }
        }

        // First page request; resetAndReload in onResume then finds isLoading set and does not
        // send a duplicate.
        loadNextPage();
    }

	@Override
	public void onPause() {
        super.onPause();
	}

	@Override
	public void onResume() {
        // Every return to this screen checks whether the list must be rebuilt, and then refreshes
        // the rows already shown.
        resetAndReload();
        runOnUiThread(refreshUiRunnable);

        super.onResume();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Listener methods.
	// ////////////////////////////////////////////////////////////////////////////

	@Override
	public void onScrollStateChanged(AbsListView v, int i) {
		switch (i) {
		case SCROLL_STATE_IDLE:
			// Idle scroll only logs a position probe; no loading is triggered from here.
			int height = getWindowManager().getDefaultDisplay().getHeight();
			int width = getWindowManager().getDefaultDisplay().getWidth();
			int heighInGL = listView.getLayoutParams().height;

			int index = listView.pointToPosition((height - heighInGL),
					(width / 2));

			LogD("Check", "first index:" + (listView.getFirstVisiblePosition() - index));
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		new StringBuilder("onScroll firstVisibleItem:").append(firstVisibleItem)
				.append(", visibleItemCount:").append(visibleItemCount)
				.append(", totalItemCount").append(totalItemCount)
				.append(", pageCount ").append(totalPages)
				.append(", currentPageTab1 ").append(currentPage);
		GlobalVariables.logTrace();
		// True when the last visible position reaches the end, for example first 10 plus 6 visible
		// against 16 items.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;

		// totalItemCount > 1 keeps a list holding only the placeholder from triggering;
		// loadNextPage also refuses while a request is pending.
		if (loadMore && totalItemCount > 1 && currentPage < totalPages) {
			LogD("onScroll", "onScroll = Loadmore");
			loadNextPage();
		}
	}
}
