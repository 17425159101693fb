package com.belroto.meb;
import android.support.v4.app.ActivityCompat21;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.HttpRequestTask;
import unnamed.Book2;
import unnamed.AppConfig;
import unnamed.BookListAdapter;
import unnamed.BookGridAdapter;

public class MyBookActivity extends ASKActivity  implements AbsListView.OnScrollListener{
	final static String apiUrl = "https://"
			+ AppConfig.serverHost + "/private/meb/api/released/index.php";

	public boolean autoRefresh = false;
	private BookListAdapter listAdapter;
	private BookGridAdapter gridAdapter;

	public boolean isListMode = false;
	public boolean isSearching;

	public final static String[] shelfDeleteOptions = {"shelf", "delete"};

	public ArrayList<Book2> bookList;
	public ArrayList<Book2> cloudBooks2;
	protected String filterKeyword;
	public SortedMap<String, Integer> bookIdMap;
	protected SortedMap<String, Integer> thumbnailQueue;
	public static final String[] menuLabels;
	public boolean archiveMode = false;
	/**
	 * Static, so the collection chosen here is shared by every instance of this activity.
	 */
	public static int currentCollectionId = 0;

	public void refreshAdapters(final boolean selectionMode) {
		// Adapter notification must happen on the UI thread. Only the adapter for the current mode
		// is updated; the other keeps its old selection flag, and a null adapter is skipped.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isListMode) {
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
						listAdapter.selectionMode = selectionMode;
					}

				} else {
					if (gridAdapter != null) {
						gridAdapter.notifyDataSetChanged();

						gridAdapter.selectionEnabled = selectionMode;
					}
				}
			}
		});
	}

	public void fetchThumbnailPaths(Collection<Integer> requestIds) {
		boolean checkInternetConnection = checkInternetConnection();
		// When offline, only an alert is shown and no request is made. The "NIP" vendor gets a
		// two-language message.
		if (!checkInternetConnection) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection. Cannot load website");
			}
		} else {
			JSONObject json = new JSONObject();
			JSONArray genres = new JSONArray(requestIds);
			try {
				// The request body is {"book_id_list": [ids]}. If this put fails, the request is
				// still sent with an empty object.
				json.put("book_id_list", genres);
				new StringBuilder("calling getBookThumbnailPath ").append(json.toString(2)).toString();
				GlobalVariables.logCallHook();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The task tag carries the id count, e.g. "getBookThumbnailPath/3" for three ids.
			new HttpRequestTask("getBookThumbnailPath/"
					+ requestIds.size(), "Store",
					"getBookThumbnailPath", json, this, false).execute(
					apiUrl);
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
		final String first;
		final String second;

		public StringPair(String first, String second) {
			this.first = first;
			this.second = second;
		}
	}
	
	private ArrayList<String> badThumbnailIds;

	public Button actionButton;

	public Button selectAllButton;

	public Button deselectAllButton;

	public Button deleteButton;

	private TreeMap<Integer, String> thumbnailPaths;

	private boolean downloadPaused;

	public TextView emptyText;

	public float density;

	/**
	 * Returns false only for a book already marked bad or one whose path cannot be found.
	 * Otherwise returns true, whether or not a download was queued.
	 */
	public boolean requestMissingThumbnail(final Book2 book, boolean downloadOnLoad) {
		if (badThumbnailIds == null || !badThumbnailIds.contains(book.bookId)) {
			
			// A literal "null" string counts as missing, as does null or empty.
			if (book.thumbnailPath == null || "".equals(book.thumbnailPath)
					|| "null".equals(book.thumbnailPath)) {
				new StringBuilder("requestDownlaodMissingThumbnail ").append(book.getTitle()).toString();
				GlobalVariables.stubHookL();
				if (thumbnailPaths != null
						&& thumbnailPaths.containsKey(book.bookId)) {
					book.thumbnailPath = thumbnailPaths
							.get(book.bookId);
				} else {
					// A book whose path cannot be resolved is marked bad, and false is returned
					// before any queueing.
					addBadThumbnailId(book.bookId);
					return false;
				}
			}

			// A thumbnail counts as present only if this file exists, e.g. book 42 maps to the
			// thumbnail dir plus "42.jpgmeb".
			File bookFile = new File(AppConfig.getThumbnailDir()
					+ book.bookId + ".jpgmeb");
			
			// Nothing is queued while downloads are paused or the file is already on disk, but the
			// method still returns true below.
			if (!bookFile.exists() 
					&& !downloadPaused) {

				if (bookIdMap == null)
					bookIdMap = new TreeMap<String, Integer>();
				if (thumbnailQueue == null)
					thumbnailQueue = new TreeMap<String, Integer>();
				// A book is queued once: it is skipped if its id is already a key of
				// thumbnailQueue or a value of bookIdMap.
				if (!thumbnailQueue.containsKey("" + book.bookId) && !bookIdMap.containsValue(book.bookId)) {
					String sortDate = book.getLatestDate();
					// Keys are the book's latest date followed by a four-digit counter that starts
					// at 9999 and counts down until free. Two books dated "20140101" get
					// "201401019999" and then "201401019998", so in this sorted map a later
					// arrival with the same date sorts ahead of the earlier one.
					int k = 9999;
					DecimalFormat fourDig = new DecimalFormat("0000");
					// count down until the sort key is free
					while (bookIdMap.containsKey(sortDate + fourDig.format(k)))
						k--;
					bookIdMap.put(sortDate + fourDig.format(k), book.bookId);
					new StringBuilder("requestDownlaodMissingThumbnail Book id ").append(book.bookId)
							.append(" insert bookIDQueue(").append(bookIdMap.size()).append(") :: sortDate ")
							.append(sortDate).append(fourDig.format(k)).toString();
					GlobalVariables.logQueueHook();
				}
			}
			// Runs the download check even when this call queued nothing.
			if(downloadOnLoad){
				checkDownloadThumbnail();
			}
			return true;
		}
		return false;
	}

	public ArrayList<Book2> filterBooks(int filterMode,
			ArrayList<Book2> resultBooks) {
		// Filtering applies only with a nonzero mode, no keyword and no search. Otherwise the same
		// list instance comes back unchanged.
		if (filterMode != 0 && filterKeyword == null && !isSearching) {
			final ArrayList<Book2> finalBookList = resultBooks;
			final int finalfilterMode = filterMode;
			resultBooks = new ArrayList<Book2>();
			// Mode 3 ignores the given list and takes opened books from cloudBooks2 whose
			// layoutWeight equals currentCollectionId.
			if(filterMode == 3){
				Iterator<Book2> iter2 = cloudBooks2.iterator();
				while (iter2.hasNext()) {
					Book2 b = iter2.next();
					if (b.opened && b.layoutWeight == currentCollectionId) {
						resultBooks.add(b);
					}
				}
			}else{
			Iterator<Book2> iter2 = finalBookList.iterator();
			while (iter2.hasNext()) {
				Book2 b = iter2.next();
				// Mode 1 keeps books with subsId 0, and mode 2 keeps the rest. Any other nonzero
				// mode yields an empty list.
				if ((finalfilterMode == 1 && b.subsId == 0)
						|| (finalfilterMode == 2 && b.subsId != 0)) {
					resultBooks.add(b);
				}
			}
			}
		}

		return resultBooks;
	}

	/**
	 * Inserts an entry with id -6 at index 0, changing the given list. A null argument is replaced
	 * by a copy of bookList, so bookList itself is not changed.
	 */
	public ArrayList<Book2> addBackButton(ArrayList<Book2> resultBooks) {
		final Book2 m = new Book2(-6);
		m.bookId = -6;
		m.title = "backButton";
		m.author = "backButton";
		m.publisher = "backButton";
		m.setDescription("backButton");

		m.priceBaht = 0.0;
		m.coverPrice = 0.0;
		m.rating = 0.0;
		if(resultBooks == null)
			resultBooks = new ArrayList<Book2>(bookList);
		resultBooks.add(0,m);
			
		return resultBooks;
	}

	
	
	
	public void updateButtonLabels() {
		if (GlobalVariables.getEffectiveLanguageMode() == 0) {
			selectAllButton.setText("\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14");
			// Widths are in dp scaled to pixels, e.g. 90 at density 2.0 gives 180 px. The English
			// select-all button below is narrower at 80.
			selectAllButton.getLayoutParams().width = (int) (90*density);
			deselectAllButton.getLayoutParams().width = (int) (100*density);
			deselectAllButton.setText("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14");
			actionButton.setText("\u0e08\u0e31\u0e14\u0e01\u0e32\u0e23\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
			deleteButton.setText("\u0e22\u0e49\u0e32\u0e22");
			emptyText.setText(ActivityCompat21.a.b(R.string.myshelf_empty));
			if("one".equals("nwe")) {
				emptyText.setText("You can get new e-book by pressing eBookStore button. Which is locatedat upper right button of the screen   \n\n   \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2a\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49\u0e08\u0e32\u0e01 Book Store \u0e42\u0e14\u0e22\u0e01\u0e14\u0e17\u0e35\u0e48\u0e1b\u0e38\u0e48\u0e21 \u0e23\u0e49\u0e32\u0e19\u0e2d\u0e35\u0e1a\u0e38\u0e4a\u0e01 \u0e17\u0e35\u0e48\u0e2d\u0e22\u0e39\u0e48\u0e17\u0e32\u0e07\u0e02\u0e27\u0e32\u0e1a\u0e19\u0e02\u0e2d\u0e07\u0e08\u0e2d \u0e2b\u0e23\u0e37\u0e2d\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e0b\u0e37\u0e49\u0e2d\u0e08\u0e32\u0e01\u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c www.bookshop-alpha.example");
			}
		} else {
			selectAllButton.setText("select all");;
			deselectAllButton.setText("deselect all");
			selectAllButton.getLayoutParams().width = (int) (80*density);
			deselectAllButton.getLayoutParams().width = (int) (100*density);
			deleteButton.setText("move");
			actionButton.setText("manage book");
			emptyText.setText("You can get new e-book by pressing eBookStore button. Which is located at upper right button of the screen   \n\n   \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2a\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49\u0e08\u0e32\u0e01 Book Store \u0e42\u0e14\u0e22\u0e01\u0e14\u0e17\u0e35\u0e48\u0e1b\u0e38\u0e48\u0e21 eBookStore \u0e17\u0e35\u0e48\u0e2d\u0e22\u0e39\u0e48\u0e17\u0e32\u0e07\u0e02\u0e27\u0e32\u0e1a\u0e19\u0e02\u0e2d\u0e07\u0e08\u0e2d \u0e2b\u0e23\u0e37\u0e2d\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e0b\u0e37\u0e49\u0e2d\u0e08\u0e32\u0e01\u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c www.bookshop-beta.example");
			if("one".equals("nwe")) {
				emptyText.setText("You can get new e-book by pressing eBookStore button. Which is located at upper right button of the screen   \n\n   \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2a\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49\u0e08\u0e32\u0e01 Book Store \u0e42\u0e14\u0e22\u0e01\u0e14\u0e17\u0e35\u0e48\u0e1b\u0e38\u0e48\u0e21 eBookStore \u0e17\u0e35\u0e48\u0e2d\u0e22\u0e39\u0e48\u0e17\u0e32\u0e07\u0e02\u0e27\u0e32\u0e1a\u0e19\u0e02\u0e2d\u0e07\u0e08\u0e2d \u0e2b\u0e23\u0e37\u0e2d\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e0b\u0e37\u0e49\u0e2d\u0e08\u0e32\u0e01\u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c www.bookshop-alpha.example");
			}
			else if("CUB".equals(AppConfig.appCode)) {
				emptyText.setText("You can get new book at the Partner Shop. Which is located at upper right button of the screen   \n\n   \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2a\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49\u0e08\u0e32\u0e01 Partner Shop \u0e42\u0e14\u0e22\u0e01\u0e14\u0e17\u0e35\u0e48\u0e1b\u0e38\u0e48\u0e21 eBookStore \u0e17\u0e35\u0e48\u0e2d\u0e22\u0e39\u0e48\u0e17\u0e32\u0e07\u0e02\u0e27\u0e32\u0e1a\u0e19\u0e02\u0e2d\u0e07\u0e08\u0e2d \u0e2b\u0e23\u0e37\u0e2d\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e0b\u0e37\u0e49\u0e2d\u0e08\u0e32\u0e01\u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c www.bookshop-gamma.example");
				
			}
			else {
				emptyText.setText(ActivityCompat21.a.b(R.string.myshelf_empty));	
			}
		}
		
		// This runs after the language branches, so in archive mode its text always replaces
		// theirs.
		if(archiveMode){
			emptyText.setText("Archive page is for keep the book removed from my shelf.  The book in Archive will not consume disk space and cannot open until move back to My Shelf    \n\n   \u0e2b\u0e19\u0e49\u0e32 Archive \u0e43\u0e0a\u0e49\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e40\u0e01\u0e47\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e04\u0e38\u0e13\u0e25\u0e1a\u0e08\u0e32\u0e01 shelf \u0e40\u0e0a\u0e48\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e2d\u0e48\u0e32\u0e19\u0e08\u0e1a\u0e41\u0e25\u0e49\u0e27  \u0e42\u0e14\u0e22\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e40\u0e01\u0e47\u0e1a\u0e43\u0e19 archive \u0e08\u0e30\u0e44\u0e21\u0e48\u0e01\u0e34\u0e19\u0e40\u0e19\u0e37\u0e49\u0e2d\u0e17\u0e35\u0e48  \u0e41\u0e15\u0e48\u0e08\u0e30\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e1b\u0e34\u0e14\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e08\u0e19\u0e01\u0e27\u0e48\u0e32\u0e08\u0e30\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e44\u0e1b\u0e17\u0e35\u0e48 shelf \u0e41\u0e25\u0e30\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
		}
	}
	
	public void reloadPage(int position){
		openBook(position, false);
	}
}
