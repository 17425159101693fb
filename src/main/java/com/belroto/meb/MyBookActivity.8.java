package com.belroto.meb;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.SortedMap;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.AppConfig;
import unnamed.AuthorComparator;
import unnamed.Book2;
import unnamed.BookGridAdapter;
import unnamed.BookIdComparator;
import unnamed.BookListAdapter;
import unnamed.FileDownloadTask;
import unnamed.LatestDateComparator;
import unnamed.PublisherComparator;
import unnamed.SearchKeyComparator;
import unnamed.SortRankComparator;
import unnamed.StringUtils;
import unnamed.TitleComparator;

@SuppressWarnings("deprecation")
public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener {

	public static TextView statusText2;
	static final String secureApiUrl = "https://" + AppConfig.apiHost + "/private/meb/api/released/index.php";
	public static final String[] shelfDeleteOptions = {"shelf", "delete"};
	public static final String[] archiveDeleteOptions = {"archive", "delete"};
	public static final String[] shelfArchiveDeleteOptions = {"shelf", "archive", "delete"};
	public static final String[] menuLabels;
	public static final int[] menuIds;
	public static int currentCollectionId;
	public static boolean dualListEnabled;
	public Spinner sortSpinner;
	public RelativeLayout loadingLayout;
	public RelativeLayout contentLayout;
	public TextView emptyText;
	public ImageButton sortButton;
	protected TextView collectionTitleView;
	public RadioGroup sortGroup;
	public String sortOrder;
	protected SortedMap<String, Integer> thumbnailQueue;
	/**
	 * The currently selected book ids; may be null.
	 */
	public ArrayList<Integer> selectedIds;
	private BookListAdapter listAdapter;
	private BookGridAdapter gridAdapter;
	private ImageButton focusButton;
	private String bookIdPadded;
	private String saveIdPadded;
	private String bookFolderUrl;
	private PowerManager.WakeLock wakeLock;
	public ArrayList<Book2> allBooks;
	public ArrayList<Book2> bookList;
	public ArrayList<Book2> cloudBooks;
	private ListView bookListView;
	private GridView bookGrid;
	public EditText searchField;
	public boolean bookListChanged = false;
	private boolean hasPendingSync = false;
	public boolean isListMode = false;
	private boolean collectionChanged = false;
	public boolean autoRefresh = false;
	public boolean showShelf = true;
	private int lastViewStyle = 0;
	public boolean isEditMode = false;
	protected int filterMode;
	public boolean active;
	private boolean wakeLockHeld;
	public int activeBookId;
	private Book2 currentBook;
	private boolean downloading;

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

		public StringPair( String key, String value ) {
			this.key = key;
			this.value = value;
		}
	}

	public final boolean isMyBookValid() {
		JSONObject data = new JSONObject();
		try {
			data.put("token", GlobalVariables.userProfile.token);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String respondString = connectToServerSynchronousMethod(secureApiUrl, "MyBook", "isMyBooksValid", data, 6000);
		new StringBuilder("        respondString: ").append(respondString);
		GlobalVariables.traceNetwork();
		// Only a reply starting with "mebvalid" sets GlobalVariables.isDownloading to true. Any
		// other reply clears it.
		if (respondString.startsWith("mebvalid")) {
			GlobalVariables.traceNetwork();
			GlobalVariables.isDownloading = true;
			return true;
		} else {
			GlobalVariables.traceNetwork();
			GlobalVariables.isDownloading = false;
			return false;
		}
	}

	public final void releaseWorkingState(){
		downloading = false;

		if (selectedIds != null) {
			for (int i = 0, size = selectedIds.size(); i < size; i++) {
				// The active book is removed from the selection first.
				if (activeBookId == selectedIds.get(i).intValue()) {
					removeSelected(selectedIds.get(i).intValue());
					break;
				}
			}
			// The size is read once and element 0 is taken each time, so the list is expected to
			// shrink with every removal.
			for (int i = 0, size = selectedIds.size(); i < size; i++){
				removeSelected(selectedIds.get(0).intValue());
			}
			notifyBookAdapters();

			if (wakeLock != null && wakeLockHeld) {
				LogD("MyBookActivity", "wakeLock release");
				// The flag is cleared before release so that the lock is never released twice.
				// This only happens when selectedIds is not null.
				wakeLockHeld = false;
				wakeLock.release();
			}
		}

		clearCaches();
	}

	/**
	 * Checks the working book for missing packs and starts downloading the first missing one.
	 * @return true while a download is pending or has been started, false when nothing is missing.
	 */
	public final boolean checkAndDownloadMissingPacks(){
		// Returning true tells the caller to wait: a download is running or no book is active.
		if (downloading || activeBookId < 0) {
			return true;
		}

		if (GlobalVariables.userProfile == null) {
			GlobalVariables.loadUserProfile((Context) this);
		}
		// While a sync is pending, the map is not loaded here. The method reports a pending
		// download instead.
		if (GlobalVariables.bookMap == null && !hasPendingSync) {
			loadBookMapFromDB();
		} else if (GlobalVariables.bookMap == null && hasPendingSync) {
			return true;
		}

		if (GlobalVariables.bookMap.containsKey(activeBookId)) {
			currentBook = GlobalVariables.bookMap.get(activeBookId);
		}
		// A new Book2 is built only when no book is held yet.
		if (currentBook == null) {
			currentBook = new Book2( activeBookId );
		}
		new StringBuilder("checkAndDownloadMissingPacks workingBookId ").append(activeBookId).append(" fileType ")
				.append(currentBook.getActiveFileType());
		GlobalVariables.traceInfo();

		int activeReadCount = currentBook.getActiveReadCount();
		int currentPageIndex = currentBook.getCurrentPageIndex();
		int bookVersion = currentBook.version;
		String fileType = currentBook.getActiveFileType();

		// Number of packs, rounded up: 25 reads with currentPageIndex 10 give 2 + 1 = 3 packs.
		// currentPageIndex must not be zero, or this division throws ArithmeticException.
		int packCount = (activeReadCount/currentPageIndex) + (activeReadCount % currentPageIndex > 0 ? 1 : 0);
		String bookPackDir = AppConfig.storageDir+GlobalVariables.userProfile.getUserId()+File.separator+currentBook.getIdString();

		boolean missingPack = false;

		int packIterator = 0;

		// The save name uses the id minus sortOrder and the download name uses the plain id. Both
		// are padded on the left to 10 characters.
		saveIdPadded = StringUtils.padLeft( String.valueOf( activeBookId - currentBook.sortOrder), 10, "0" );
		bookIdPadded = StringUtils.padLeft(String.valueOf(activeBookId), 10, "0");

		// An mpub book is a single file with no packs. This branch always returns true.
		if("mpub".contentEquals(fileType)) {
			if(bookFolderUrl == null || "".equals(bookFolderUrl)) {
				connectBookDownloadStart(false);
			}
			downloading = true;
			new StringBuilder("downloadBookMpub forDownload ").append(bookIdPadded).append(" forSave ").append(saveIdPadded)
					.append(" folder url ").append(bookFolderUrl);
			GlobalVariables.traceDownload();

			if(isFileErrorDownload(activeBookId, 1)) {
				finishDownload(activeBookId);
			}

			if(GlobalVariables.userProfile == null) {
				GlobalVariables.loadUserProfile((Context) this);
			}
			final String packFileName = bookIdPadded +".mpub";

			if(bookFolderUrl != null && !"".equals(bookFolderUrl)) {
				String[] uriParts = bookFolderUrl.split("/");
				// String.split drops trailing empty strings, so for a folder URL ending in
				// "…/a/b/" index length-2 is "a". The URL needs at least two parts.
				String lastPart = StringUtils.padLeft(String.valueOf(uriParts[uriParts.length - 2]), 10, "0");
				String fileUrl = bookFolderUrl+lastPart+".mpub";
				String savePath = AppConfig.storageDir+GlobalVariables.userProfile.getUserId()+File.separator+currentBook.getIdString()+"/"+packFileName;

				// Once the mpub file exists, the leftover .txt and .mebtmp files that start with
				// the padded id are removed. Only then is the book marked as downloaded.
				if(new File(savePath).exists()) {
					LogD("MyBookActivity", "All file download has been finished");
					String bookPath = AppConfig.storageDir+GlobalVariables.userProfile.getUserId()+File.separator+currentBook.getIdString();
					GlobalVariables.deleteFilesInDirectory(new File(bookPath), "start", bookIdPadded, "txt", false);
					GlobalVariables.deleteFilesInDirectory(new File(bookPath), "start", bookIdPadded, "mebtmp", false);

					markBookDownloaded(currentBook);
					finishDownload(activeBookId);
				} else {
					File dir = new File(AppConfig.storageDir+GlobalVariables.userProfile.getUserId()+File.separator+currentBook.getIdString());
					new FileDownloadTaskErrorCallback(this, dir, packFileName, savePath, fileUrl){

						protected void onFileDownloadComplete(String file_url, String status){
							if(file_url != null){
								if(new File(status).exists()){
									LogD("getFile", "DoneForSure");
									String bookPath = AppConfig.storageDir+GlobalVariables.userProfile.getUserId()+File.separator+currentBook.getIdString();
									GlobalVariables.deleteFilesInDirectory(new File(bookPath), "start", bookIdPadded, "txt", false);
									GlobalVariables.deleteFilesInDirectory(new File(bookPath), "start", bookIdPadded, "mebtmp", false);

									markBookDownloaded(currentBook);
									finishDownload(activeBookId);
								}
							}
						}

					}.execute();
				}
			}
			return true;
		}

		if(currentBook.bundleSelected){
			// The integer division rounds down before Math.ceil sees it, so 25 reads at 10 per
			// pack give pack 2, the last one.
			packIterator = (int) Math.ceil((activeReadCount-1)/currentPageIndex);
		}

		// The pack currently in use is checked first: pack 0, or the last pack for a bundle. A
		// missing file here is downloaded before any other pack.
		String bookPackPath = bookPackDir+"/"+saveIdPadded+"_"+packIterator+".meb";

		if(isFileErrorDownload(activeBookId, packIterator)){
			new StringBuilder("bookPackPath not found: ").append(bookPackPath)
					.append(" *** file is error download, skip download");
			GlobalVariables.traceWarning();
			packIterator = 0;
		} else if(!new File(bookPackPath).exists()){
			missingPack = true;
		} else {
			packIterator = 0;
		}

		// packs from the one of the current version up to the last pack
		if ( !missingPack && !"mpub".contentEquals(fileType)) {
			if (!currentBook.bundleSelected) {
				for(int packIndex = bookVersion/currentPageIndex; packIndex <= Math.ceil((activeReadCount-1)/currentPageIndex); packIndex++) {
					String packPath = bookPackDir+"/"+saveIdPadded+"_"+Integer.toString(packIndex)+".meb";

					if (!new File(packPath).exists()) {
						if(!isFileErrorDownload(activeBookId, packIndex)){
							LogD("MyBookActivity", "bookPackPath not found: " + packPath);
							missingPack = true;
							packIterator = packIndex;
							break;
						}
						new StringBuilder("bookPackPath not found: ").append(packPath)
								.append(" *** file is error download, skip download");
						GlobalVariables.traceWarning();
					} else {
						missingPack = false;
						LogD("MyBookActivity", "bookPackPath found in device: " + packPath);
					}
				}
			} else {
				for(int packIndex = bookVersion/currentPageIndex; packIndex >= 0; packIndex--) {
					String packPath = bookPackDir+"/"+saveIdPadded+"_"+Integer.toString(packIndex)+".meb";

					if (!new File(packPath).exists()) {
						if(!isFileErrorDownload(activeBookId, packIndex)){
							LogD("MyBookActivity", "bookPackPath not found: " + packPath);
							missingPack = true;
							packIterator = packIndex;
							break;
						}
						new StringBuilder("bookPackPath not found: ").append(packPath)
								.append(" *** file is error download, skip download");
						GlobalVariables.traceWarning();
					} else {
						missingPack = false;
						LogD("MyBookActivity", "bookPackPath found in device: " + packPath);
					}
				}
			}
		}

		// every pack from the first to the last one
		if (!missingPack && !"mpub".contentEquals(fileType)) {
			if (!currentBook.bundleSelected) {
				for(int packIndex = 0; packIndex <= Math.ceil((activeReadCount-1)/currentPageIndex); packIndex++) {
					String packPath = bookPackDir+"/"+saveIdPadded+"_"+Integer.toString(packIndex)+".meb";

					if(!new File(packPath).exists()) {
						if(!isFileErrorDownload(activeBookId, packIndex)){
							LogD("MyBookActivity", "bookPackPath not found: " + packPath);
							missingPack = true;
							packIterator = packIndex;
							break;
						}
						new StringBuilder("bookPackPath not found: ").append(packPath)
								.append(" *** file is error download, skip download");
						GlobalVariables.traceWarning();
					} else {
						missingPack = false;
						LogD("MyBookActivity", "bookPackPath found in device: " + packPath);
					}
				}
			} else {
				for(int packIndex = (int) Math.ceil((activeReadCount-1)/currentPageIndex); packIndex >= 0; packIndex--) {
					String packPath = bookPackDir+"/"+saveIdPadded+"_"+Integer.toString(packIndex)+".meb";

					if(!new File(packPath).exists()) {
						if(!isFileErrorDownload(activeBookId, packIndex)){
							LogD("MyBookActivity", "bookPackPath not found: " + packPath);
							missingPack = true;
							packIterator = packIndex;
							break;
						}
						new StringBuilder("bookPackPath not found: ").append(packPath)
								.append(" *** file is error download, skip download");
						GlobalVariables.traceWarning();
					} else {
						missingPack = false;
						LogD("MyBookActivity", "bookPackPath found in device: " + packPath);
					}
				}
			}
		}

		// every pack counted from the page count
		int targetPack;
		// Leaving this block through break keeps targetPack at the missing pack. Finishing a loop
		// normally falls back to packIterator.
		checkAllPacks: {
			if (!missingPack && !"mpub".contentEquals(fileType)) {
				if (!currentBook.bundleSelected) {
					for(targetPack = 0; targetPack < packCount; targetPack++) {
						String packPath = bookPackDir+"/"+saveIdPadded+"_"+Integer.toString(targetPack)+".meb";

						if(!new File(packPath).exists()) {
							if(!isFileErrorDownload(activeBookId, targetPack)){
								LogD("MyBookActivity", "bookPackPath not found: " + packPath);
								missingPack = true;
								break checkAllPacks;
							}
							new StringBuilder("bookPackPath not found: ").append(packPath)
									.append(" *** file is error download, skip download");
							GlobalVariables.traceWarning();
						} else {
							missingPack = false;
							LogD("MyBookActivity", "bookPackPath found in device: " + packPath);
						}
					}
					targetPack = packIterator;
				} else {
					for(targetPack = packCount-1; targetPack >= 0; targetPack--) {
						String packPath = bookPackDir+"/"+saveIdPadded+"_"+Integer.toString(targetPack)+".meb";

						if(!new File(packPath).exists()) {
							if(!isFileErrorDownload(activeBookId, targetPack)){
								LogD("MyBookActivity", "bookPackPath not found: " + packPath);
								missingPack = true;
								break checkAllPacks;
							}
							new StringBuilder("bookPackPath not found: ").append(packPath)
									.append(" *** file is error download, skip download");
							GlobalVariables.traceWarning();
						} else {
							missingPack = false;
							LogD("MyBookActivity", "bookPackPath found in device: " + packPath);
						}
					}
					targetPack = packIterator;
				}
			} else {
				targetPack = packIterator;
			}
		}

		// Only one pack is requested per call. The method returns true so that it is called again.
		if(missingPack){
			if(bookFolderUrl == null || "".equals(bookFolderUrl)) {
				connectBookDownloadStart(false);
			}
			downloading = true;

			new StringBuilder().append(currentBook.bookId).append(" downloadBookByUrl invert")
							.append(currentBook.bundleSelected)
							.append(" targetPack ").append(targetPack)
							.append(" is activity paused ").append(isPaused);
			GlobalVariables.traceWarning();
			new StringBuilder("downloadBookByUrl packNumber ").append(targetPack);
			GlobalVariables.traceDownload();
			new StringBuilder().append(bookIdPadded).append("_").append(Integer.toString(targetPack)).append(".meb");

			if(bookFolderUrl != null && !"".equals(bookFolderUrl)) {
				String[] uriParts = bookFolderUrl.split("/");
				String lastPart = StringUtils.padLeft(String.valueOf(uriParts[uriParts.length - 2]), 10, "0");
				String fileUrl = bookFolderUrl+lastPart+"_"+Integer.toString(targetPack)+".meb";
				String savePath = AppConfig.storageDir+GlobalVariables.userProfile.getUserId()+File.separator+currentBook.getIdString()+"/"+saveIdPadded+"_"+Integer.toString(targetPack)+".meb";
				File dir = new File(AppConfig.storageDir+GlobalVariables.userProfile.getUserId()+File.separator+currentBook.getIdString());

				new FileDownloadTaskErrorCallback(this, dir, targetPack, savePath, fileUrl){

					protected void onFileDownloadComplete(String file_url, String status){
						if(file_url != null){
							if(new File(status).exists()){
								LogD("getFile", "DoneForSure");
							}
						}
					}
				}.execute();
			}

			return true;
		} else if(currentBook.hasStruct && !currentBook.dirty){
			startBookDownload(currentBook);
			return true;
		} else {
			// With nothing left to fetch, the temporary files are removed and the download
			// finishes. Only this branch returns false.
			if(Build.VERSION.SDK_INT >= 9) {
				GlobalVariables.deleteFilesInDirectory(new File(bookPackDir), "start", StringUtils.padLeft(""+activeBookId, 10, "0"), "txt", false);
				GlobalVariables.deleteFilesInDirectory(new File(bookPackDir), "start", StringUtils.padLeft(""+activeBookId, 10, "0"), "mebtmp", false);
			}
			finishDownload(activeBookId);
			return false;
		}

	}

	public final int getWorkingBookId(){
		return activeBookId;
	}

	public final ArrayList<Integer> getBookIds(){
		return selectedIds;
	}

	/**
	 * Shows either the list or the grid view and redraws the books when the collection,
	 * the sort order or the update count has changed.
	 */
	public final void updateBookView(){
		// Nothing is shown until both views exist.
		if(bookListView == null || bookGrid == null){
			return;
		}
		if(isListMode){
			bookListView.setBackgroundResource(R.drawable.list_selector_normal);
			bookListView.setOnScrollListener(this);
			if(!"ASK".equals(AppConfig.vendorCode)) registerForContextMenu(bookListView);
			bookListView.setVisibility(View.VISIBLE);
			bookGrid.setVisibility(View.GONE);
			focusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.iconviewasgrid_tmp));
		} else {
			bookGrid.setBackgroundResource(R.drawable.list_selector_normal);
			bookGrid.setOnScrollListener(this);
			if(!"ASK".equals(AppConfig.vendorCode)) registerForContextMenu(bookGrid);
			bookListView.setVisibility(View.GONE);
			bookGrid.setVisibility(View.VISIBLE);
			focusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.iconviewaslist_tmp));
		}

		boolean hasChanged = false;

		// lastViewStyle holds the last update count seen. A new count makes redrawBooks start
		// over.
		if(lastViewStyle != GlobalVariables.getUpdateCount()){
			hasChanged = true;
			lastViewStyle = GlobalVariables.getUpdateCount();
		}

		boolean isDelete = isDeletableCollection(currentCollectionId);
		new StringBuilder("IS collection id = ").append(currentCollectionId).append(" delete? = ").append(isDelete);
		GlobalVariables.traceInfo();
		// A deletable collection is not drawn. The view falls back to collection 0.
		if(isDelete) {
			currentCollectionId = 0;
		}
		new StringBuilder("MainTabViewActivity.currentCollection = ").append(MainTabViewActivity.currentCollectionId)
				.append(", currentCollectionIdUseforDrawBooks = ").append(currentCollectionId);
		GlobalVariables.traceInfo();
		// Redraw only when the collection differs from the tab's, was changed, or the sort label
		// no longer matches the view mode.
		if(MainTabViewActivity.currentCollectionId != MyBookActivity.currentCollectionId || collectionChanged || !sortOrder.equals(menuLabels[GlobalVariables.getViewMode()])){
			redrawBooks(hasChanged);
			collectionChanged = false;
		}

		// Outside the ASK or One brands the books are redrawn on every call, so the redraw above
		// can run twice.
		if(!AppConfig.isAskOrOneBrand) {
			redrawBooks(hasChanged);
			collectionChanged = false;
		}
	}

	public void attachAdapters(){
		processBookQueue(listAdapter, gridAdapter);
	}

	public void detachAdapters(){
		loadBookSource(listAdapter, gridAdapter);
	}

	public final boolean isActive(){
		return active;
	}

	/**
	 * Filters the given books by the current filter mode and then by the given pattern,
	 * matched against title, author, publisher and search key in that order.
	 */
	public final ArrayList<Book2> searchBooks(String pattern, ArrayList<Book2> bookMapValues) {
		ArrayList<Book2> searchResults = new ArrayList<Book2>();
		String needle;
		// The filter mode is applied before the pattern.
		ArrayList<Book2> bookList = filterBooks(filterMode, bookMapValues);

		// With no pattern, the filtered list itself is returned, not a copy.
		if (pattern == null || pattern.length() == 0 || pattern.equals("")) {
			searchResults = bookList;
		} else {
			needle = pattern.toLowerCase();
			// Each pass appends only books not found by an earlier pass. Title matches come first,
			// then author, publisher and search key, with no duplicates.
			for (Book2 book : bookList) {
				if (book.getTitle().toLowerCase().contains(needle)) {
					searchResults.add( book );
				}
			}

			for (Book2 book : bookList) {
				if (book.getAuthor().toLowerCase().contains( needle ) && !searchResults.contains( book ) ) {
					searchResults.add( book );
				}
			}

			for (Book2 book : bookList) {
				if (book.getPublisher().toLowerCase().contains( needle ) && !searchResults.contains( book ) ) {
					searchResults.add( book );
				}
			}

			for (Book2 book : bookList) {
				if (book.getSearchKey().toLowerCase().contains( needle ) && !searchResults.contains( book ) ) {
					searchResults.add( book );
				}
			}

		}
		return searchResults;
	}

	/**
	 * Add spacing rows at the bottom according to the view mode and device type.
	 */
	public final ArrayList<Book2> addRowMargins(ArrayList<Book2> bookList){
		// A null list yields a new empty list, and an empty list is returned unchanged without
		// margins.
		if(bookList == null) return new ArrayList<Book2>();

		if(bookList.isEmpty()){
			return bookList;
		} else {
			ArrayList<Book2> bookListCopy = new ArrayList<Book2>(bookList);
			// The same marginBook instance is added for every margin slot.
			final Book2 marginBook = new Book2(-7);
			marginBook.bookId =-7;
			marginBook.title ="";
			marginBook.author = "";
			marginBook.publisher = "";

			marginBook.setServerDate("RowMarginBook");
			marginBook.priceBaht = 0.0;
			marginBook.coverPrice = 0.0;
			marginBook.rating = 0.0;

			// List mode needs a single margin row.
			if(isListMode){
				bookListCopy.add(marginBook);
				GlobalVariables.traceInfo();
			} else {
				int colNum;

				boolean isTablet = GlobalVariables.isTablet(this);
				if(isTablet) {
					colNum = 5;
				} else
					colNum = 4;

				// Pads the last partial row and adds one full row. On a tablet, 12 books: 12 % 5 =
				// 2, so 10 - 2 = 8 margins and 20 cells make 4 rows. A full last row gets only the
				// 5 margins of one extra row.
				if (bookList.size() % colNum != 0) {
					colNum = colNum * 2 - bookList.size() % colNum;
				}

				new StringBuilder("addBookRowBottomMarginView ").append(colNum);
				GlobalVariables.traceInfo();
				for(int i=0; i<colNum; i++)
					bookListCopy.add(marginBook);
			}

			return bookListCopy;

		}
	}

	/**
	 * Refreshes the adapter of the currently shown view on the UI thread.
	 */
	public void notifyBookAdapters(){
		// Adapters must be notified on the UI thread. Only the adapter of the view in use is
		// refreshed.
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				if(isListMode){
					if(listAdapter!=null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					if(gridAdapter!=null) {
						gridAdapter.notifyDataSetChanged();
					}
				}

			}
		});
	}

	/**
	 * Re-sort the book list according to selection.
	 * @param position the selected sorting element sequence.
	 */
	public final void sortBooks(int position){
		if(allBooks == null){
			return;
		}

		// A copy is sorted and then put in place of allBooks. Positions with no matching branch
		// keep the current order.
		ArrayList<Book2> tempBookList = new ArrayList<Book2>(allBooks);
		// Magazine stores only offer two sort positions: 0 is latest issue and 1 is recent
		// activity.
		if( AppConfig.storeFeatures.contains("magazine") ) {
			if(position == 0) {
				LogD("MyBookActivity", "sort by latest issue");
				Collections.sort( tempBookList, new BookIdComparator() );
			} else if(position == 1){
				LogD("MyBookActivity", "sort by recent activity");
				Collections.sort( tempBookList, new LatestDateComparator() );
			}
		} else if(position == 0){
			LogD("MyBookActivity", "sort by recent activity");
			Collections.sort( tempBookList, new LatestDateComparator() );
		} else if(position == 1){
			LogD("MyBookActivity", "sort by title");
			// Ranked sorting is used only when the first cloud book has a rank. cloudBooks must
			// not be empty here.
			if(dualListEnabled && cloudBooks != null && cloudBooks.get(0).sortRank != 0){
				Collections.sort( tempBookList, new SortRankComparator() );
			} else Collections.sort( tempBookList, new TitleComparator() );
		} else if(position == 2){
			LogD("MyBookActivity", "sort by author");
			Collections.sort(tempBookList, new AuthorComparator() );
		} else if(position == 3){
			LogD("MyBookActivity", "sort by publisher");
			Collections.sort(tempBookList, new PublisherComparator() );
		} else if(position == 4){
			LogD("MyBookActivity", "sort by category");
			Collections.sort( tempBookList, new SearchKeyComparator() );
		}

		allBooks = tempBookList;
	}

	/**
	 * Creates the thumbnail directory if needed and downloads the thumbnail of the given book
	 * unless it is already stored.
	 * @param refreshIndex the book id, used in the stored file name
	 */
	public final void downloadThumbnail(int refreshIndex, String tmpThumbnailUrl){

		LogD("MyBookActivity", "downloadThumbnailByUrl : "+ tmpThumbnailUrl);
		final File thumbnailDir = new File(AppConfig.getThumbnailDir());
		final String thumbnailPath = AppConfig.getThumbnailDir()+ String.valueOf(refreshIndex) + ".jpgmeb";
		final String thumbnailUrl = tmpThumbnailUrl;
		final int thumbnailIndex = refreshIndex;
		final MyBookActivity activity = this;

			new AsyncTask() {

				@Override
				protected Object doInBackground(Object[] params) {
					// The directory is created off the UI thread. The existence check and download
					// start in onPostExecute, after the directory is in place.
					if (!thumbnailDir.isDirectory()){
						Boolean hasDirCreated = thumbnailDir.mkdirs();
						activity.LogD("MyBookActivity", "hasDirCreated = "+ hasDirCreated);
					}

					return null;
				}

				@Override
				protected void onPostExecute(Object object) {
					// A thumbnail already stored as "<id>.jpgmeb" is not downloaded again.
					if(!new File(thumbnailPath).exists()){
						final FileDownloadTask fileDownloadTask = new FileDownloadTask(
								"downloadThumbnailByUrl/" + thumbnailIndex, thumbnailPath, activity);
						// From API 11, execute() runs tasks one at a time, so the thread pool lets
						// several thumbnails load in parallel.
						if (Build.VERSION.SDK_INT >= 11) {
							fileDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{thumbnailUrl});
						} else {
							fileDownloadTask.execute(new String[]{thumbnailUrl});
						}
					}
				}
			}.execute();
	}

}
