package com.belroto.meb;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.AppConfig;
import unnamed.BookGridAdapter;
import unnamed.BookListAdapter;
import unnamed.BookPack;
import unnamed.Book2;
import unnamed.HttpRequestTask;

public class MyBookActivity extends ASKActivity
implements AbsListView.OnScrollListener
{

    private BookGridAdapter gridAdapter;
    public Button actionButton;
    public Button deleteButton;
    public boolean autoRefresh = false;
    public boolean isListMode = false;
    public boolean archiveMode = false;
    public boolean isEditMode;
    public ArrayList<Book2> bookList;
    public ArrayList<Book2> allBooks;
    public int collectionId;
    public GridView bookGrid;
    public int activeBookId;
    public static TextView statusText2;
    public TextView statusText;
    public ArrayList<Book2> cloudBooks;
    ArrayList<String> bookKeys;
    public ArrayList<Book2> cloudBooks2;
    public HashMap<Integer, Integer> bookIdToPos;
    public HashMap<Integer, Integer> bookIdMap2;
    public ArrayList<Integer> selectedIds;
    public static int currentCollectionId;
    static final String secureApiUrl;
    static final String apiUrl;
    public static final String[] shelfDeleteOptions = {
        "shelf", "delete"
    };
    public static final String[] archiveDeleteOptions = new String[] { "archive", "delete" };
    public static final String[] shelfArchiveDeleteOptions = new String[] { "shelf", "archive", "delete" };
    public static final String[] shelfCloudOptions = {
        "shelf", "cloud"
    };
    public static final String[] cloudOptions = {
        "cloud"
    };

    public static final String[] menuLabels;
    public static final int[] menuIcons;
    public static boolean dualListEnabled;
    private BookListAdapter listAdapter;
    private ArrayList<Book2> pendingBooks;
    private boolean processingDone;
    private int lastSortIndex;
    private boolean isPaused;
    private BookPack currentBookInfo;
    public final void setCurrentGroup(BookPack bookPack) {
        this.currentBookInfo = bookPack;
    }

    /**
     * Walks the adapter's books one at a time and can stop part-way. lastSortIndex records how far
     * it got, so a later call resumes at the same item instead of starting over.
     */
    public final void processBookQueue(BookListAdapter bookListAdapter, BookGridAdapter bookGridAdapter) {
        if (isListMode) {
            listAdapter = bookListAdapter;
        } else {
            gridAdapter = bookGridAdapter;
        }

        // An index of 0 means a fresh pass, so the queue is filled from whichever adapter matches
        // the current mode. A resumed pass keeps the queue as it is.
        if (lastSortIndex == 0) {
            if (isListMode) {
                for (int i=0; i < listAdapter.getBooks().size(); i++) {
                    pendingBooks.add(listAdapter.getBooks().get(i));
                }
            }
            else {
                for (int i = 0; i < gridAdapter.getBooks().size(); i++) {
                    pendingBooks.add(gridAdapter.getBooks().get(i));
                }
            }


        }
        // Starts at lastSortIndex so items handled before a pause are not handled again.
        for (int i = lastSortIndex; i < pendingBooks.size(); i++) {
            // Positive ids are single books. An id of -5 marks a BookPack, which is cast and
            // walked member by member below. Any other id only advances the index.
            if (pendingBooks.get(i).bookId > 0 ) {
                // The pause returns before lastSortIndex++, so this item is the first one handled
                // on the next call. The flag is cleared so that call is not stopped straight away.
                if (isPaused) {
                    isPaused = false;
                    return;
                }
                int bookId = pendingBooks.get(i).bookId;
                // Expiry is checked first, so an expired book never reaches the active, selected
                // or download branches below.
                if (isExpired(pendingBooks.get(i).pin)) {
                    if (AppConfig.hasMultiCatBuffet) {
                        if ("promotion".equals(pendingBooks.get(i).description)) {
                            showCannotOpenDialog(pendingBooks.get(i).bookId);
                        } else {
                            showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากสมาชิกหมดอายุแล้ว");
                        }
                    } else {
                        if (AppConfig.storeFeatures.contains("library")) {
                            showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากหนังสือหมดอายุแล้ว");
                        } else {
                            if ("promotion".equals(pendingBooks.get(i).description)) {
                                showCannotOpenDialog(pendingBooks.get(i).bookId);
                            } else {
                                showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากระยะโปรโมชั่นได้สิ้นสุดลงแล้ว กรุณาซื้อเล่มเต็มเพื่อเปิดอ่าน");
                            }
                        }
                    }

                } else if (this.activeBookId == bookId) {
                    finishDownload(bookId);
                } else if (isSelected(bookId)) {
                    removeSelected(bookId);
                } else {
                    downloadBook(bookId, true);
                }
            } else if (AppConfig.hasMagazine && pendingBooks.get(i).bookId == -5
                    ) {
                for (Book2 book : ((BookPack)pendingBooks.get(i)).books) {
                    // A pause inside a pack also skips the lastSortIndex++. The next call
                    // therefore starts again at the first book of this pack.
                    if (isPaused) {
                        isPaused = false;
                        return;
                    }

                    int bookId = book.bookId;
                    if (isExpired(book.pin)) {
                        if (AppConfig.hasMultiCatBuffet) {
                            if ("promotion".equals(pendingBooks.get(i).description)) {
                                showCannotOpenDialog(pendingBooks.get(i).bookId);
                            } else {
                                showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากสมาชิกหมดอายุแล้ว");
                            }
                        } else {
                            if (AppConfig.storeFeatures.contains("library")) {
                                showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากหนังสือหมดอายุแล้ว");
                            } else {
                                if ("promotion".equals(book.description)) {
                                    showCannotOpenDialog(book.bookId);
                                } else {
                                    showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากระยะโปรโมชั่นได้สิ้นสุดลงแล้ว กรุณาซื้อเล่มเต็มเพื่อเปิดอ่าน");
                                }
                            }
                        }
                    } else if (this.activeBookId == bookId) {
                        finishDownload(bookId);
                    } else if (isSelected(bookId)) {
                        removeSelected(bookId);
                    } else {
                        downloadBook(bookId, true);
                    }
                }
            }
            lastSortIndex++;
        }
        // A full pass empties the queue and resets the index, so the next call reloads from the
        // adapter.
        pendingBooks.clear();
        lastSortIndex = 0;
        processingDone = true;
    }

    public final void openBook(final int bookId, final boolean alter) {

		if (GlobalVariables.userProfile == null)
			GlobalVariables.loadUserProfile((Context) this);

		Book2 book = GlobalVariables.bookMap.get(bookId);
		// A pack member with a mode below 0 has no version chosen yet. E-ink readers go straight
		// to "mpub", and other devices ask the user. Either way the normal open path is skipped.
		if (book!=null && book.partOfPack && book.getMode()<0 ) {
		    if (AppConfig.isEinkReader) openBookWithAlter(book,"mpub", true, alter); else promptAlterVersion(book, true, alter);
			return;
		}
		GlobalVariables.logTrace();
        // the last book with a matching id wins
        if (book== null)
		for (Book2 b : allBooks) {
			if (b.bookId == bookId) {
				book = b;
			}
		}

        SQLiteDatabase rodb = GlobalVariables.dbHelper.getReadableDatabase();
		Cursor cursor = rodb.rawQuery("SELECT * FROM users WHERE user_name = ?;",
				new String[] { GlobalVariables.userProfile.getUserName() });
		// Stays 0 when the user has no row, which takes the plain offline open path.
		int isSync = 0;
		if (cursor.moveToFirst()) {
			isSync = cursor.getInt(cursor.getColumnIndex("is_sync_reading_page_enabled"));
		}
		new StringBuilder("isSync = ").append(isSync);
		GlobalVariables.logInfo();
		cursor.close();

		// Page sync needs both the per-user flag and a connection. The URL is fetched off the UI
		// thread, and the book is opened in onPostExecute.
		if (isSync!=0 && checkInternetConnection()) {
            final Book2 targetBook = book;
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    String URL =  fetchOpenBookUrl(targetBook);
                    return URL;
                }
                @Override
                protected void onPostExecute(Object result) {
                    String URL = (String) result;
                    GlobalVariables.logDebug();
                    updateThumbnailPath(MyBookActivity.this, URL, targetBook);
                    dismissLoadingDialog();
                    try {
                        // Java rejects a catch of a checked exception that nothing in the try can
                        // throw. This unreachable throw keeps the catch valid whatever the call
                        // declares.
                        if (false) {
                            throw (IOException) null;
                        }
						openLoadedBook(bookId, targetBook, alter);
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
                @Override
                protected void onPreExecute() {
					super.onPreExecute();
					showLoadingDialog("Connect to Server", "Loading ... Please wait");
                }
            }.execute();

		} else {
			openLoadedBook(bookId, book, alter);
		}
	}

	public final void addBook(Book2 book) {
        if (book == null ) return;
        // Only books whose selected flag differs from archiveMode belong to the current view. The
        // others are logged and dropped before any list is touched.
        if (archiveMode == book.selected ) {
            new StringBuilder("***addBook*** book_id ").append(book.bookId).append(" name ").append(book.getTitle()).append(" isActive  ").append(book.selected).append(" isInArchive ").append(archiveMode);
            GlobalVariables.logVerbose();
            return;
        }
        // bookKeys holds each search key once, even when books share a key.
        if (!bookKeys.contains(book.getSearchKey()))
            bookKeys.add(book.getSearchKey());
        // Without magazine support, or in archive mode, every book goes flat into bookList and is
        // never grouped.
        if (!AppConfig.hasMagazine || archiveMode) {
            bookList.add(book);
        } else {
            // A book with a subscription or alternate id goes into a grouped entry instead of
            // bookList, and only when it belongs to the current collection.
            if (book.subsId != 0 || book.altBookId != 0) {
                if (bookIdToPos == null) {
                    bookIdToPos = new HashMap<>();
                }
                if (bookIdMap2 == null) {
                    bookIdMap2 = new HashMap<>();
                }
                if (book.layoutWeight == currentCollectionId ) {
                    upsertBookEntry(book);
                    if (cloudBooks != null && !cloudBooks.isEmpty()) {
                        // The first element of cloudBooks defines the group. A book joins only if
                        // it shares that element's altBookId (when its subsId is 0) or its subsId
                        // (when its altBookId is 0). Duplicates are skipped.
                        if (book.subsId == 0 && dualListEnabled && cloudBooks.get(0).altBookId == book.altBookId) {
                            if (!cloudBooks.contains(book))
                                cloudBooks.add(book);
                        }
                        else if (book.altBookId == 0 && dualListEnabled && cloudBooks.get(0).subsId == book.subsId) {
                            if (!cloudBooks.contains(book))
                                cloudBooks.add(book);
                        }
                    }
                }
            }
            else if (book.layoutWeight == currentCollectionId) {
                bookList.add(book);
            }
        }
        // Every book that passes the archive check lands here, whatever its collection.
        cloudBooks2.add(book);

    }

	public final void setAlterSelected(Book2 val,int isUseAlter) {
		if (GlobalVariables.userProfile == null) {
			GlobalVariables.loadUserProfile((Context) this);
		}
		new StringBuilder("setBookAlterSelected ").append(isUseAlter);
		GlobalVariables.logInfo();
		
		// Nothing happens when the requested mode is already set.
		if(val.getMode() != isUseAlter) {
			String updateQuery = "UPDATE mybooks SET is_use_alter  = "+isUseAlter ;
			// A mode of -1 skips deleting the book's folder under storageDir/userName/bookId.
			if(val.getMode() != -1) {
				// remove old alter version from device
				String userName = GlobalVariables.userProfile.getUserName();
				File oldAlterBook = new File(AppConfig.storageDir + userName + File.separator + val.bookId);

				if (oldAlterBook.isDirectory()) {
					GlobalVariables.deleteDirectoryRecursive(oldAlterBook);


				}
			}
            SQLiteDatabase wdb;
            // If the database cannot be opened for writing, the method returns silently.
            // selectedIds and bookMap are then left unchanged.
            try {
                wdb = GlobalVariables.dbHelper.getWritableDatabase();
            } catch (Exception e) {
                return;
            }
            try {
                // The user name is bound as a parameter. isUseAlter and bookId are ints and are
                // concatenated into the SQL.
                wdb.execSQL(updateQuery + " WHERE user_name = ?" + " AND book_id = " + val.bookId + ";",
                        new Object[] { GlobalVariables.userProfile.getUserName() });
            } finally {
                wdb.close();
            }
            for (int i=0; i<selectedIds.size(); i++) {
                if (selectedIds.get(i)==val.bookId) selectedIds.remove(i);
            }
			// Updates the cached entry in place. If there is no cached entry, the book is reloaded
			// from the database.
			if(GlobalVariables.bookMap.get(val.bookId) !=null) {
				GlobalVariables.bookMap.get(val.bookId).subMode = isUseAlter;
			} else {
				loadBookFromDb(val.bookId);
			}
		}
	}


    protected final void openBookWithAlter(final Book2 book, final String alterFileType, final boolean isEnhanced, final boolean isReadNow)
    {
        // Mode 1 when the requested file type equals the book's altFileType, otherwise 0.
        setAlterSelected(book, !alterFileType.equals(book.altFileType) ? 0 : 1);
        // An enhanced request opens the book immediately, and any other request only downloads it.
        if(isEnhanced)
        {
            try
            {
                if (false) {
                    throw (IOException) null;
                }
                openBook(book.bookId, isReadNow);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            return;
        } else
        {
            downloadBook(book.bookId, false);
            return;
        }
    }

    /**
     * isMove 2 asks the server to delete, and 3 moves the books to a collection. Any other value
     * is written to is_active: 0 returns books to the shelf and removes their local folder, and 1
     * marks them selected.
     */
    public final void moveBooks(int isMove, ArrayList<Book2> bookMoveList){

        if (isEditMode) refreshViewState(true);

        if (bookMoveList != null && bookMoveList.size() != 0) {
            new StringBuilder("MovingBookList size = ").append(bookMoveList.size());
            GlobalVariables.logInfo();
        } else {
            GlobalVariables.logInfo();
        }

        // A null or empty list still leaves edit mode first, then returns without drawing.
        if (bookMoveList == null || bookMoveList.size() == 0) return;
        // Collects ids as an SQL IN list. For ids 12 and 34 the loop yields "(12,34," and the trim
        // below turns it into "(12,34)". With no ids it stays "()".
        String bookId = new String("(");
        if (isMove == 2){
            if(AppConfig.isAskOrOneBrand && (bookMoveList.size() > 1 ||  !bookMoveList.get(0).opened))
                showLoadingDialog("Moving to Cloud", "moving selected book to cloud, please wait...", true, false);
            else showLoadingDialog("Deleting book", "deleting selected book, please wait...", true, false);
            JSONObject jsonObjBookInfo = new JSONObject();
            JSONArray jsonArrBookOrder = new JSONArray();
            JSONObject jsonObjBook = new JSONObject();
            int bookPos = 0;
            // bookPos is the next slot in jsonArrBookOrder. Ids are stored as strings.
            for (Book2 b:bookMoveList) {
                if (b.bookId > 0) {
                    bookId += b.bookId + ",";
                    try {
                        jsonArrBookOrder.put(bookPos, b.bookId + "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    bookPos++;
                    continue;
                }
                if (AppConfig.hasMagazine && b.bookId == -5) {
                    for (Book2 p : ((BookPack)b).books) {
                        bookId += p.bookId + ",";
                        new StringBuilder("Book : ").append(p.getTitle()).append(" has  been ready to move");
                        GlobalVariables.logInfo();

                        try {
                            if (p.bookId > 0) {
                                jsonArrBookOrder.put(bookPos, p.bookId + "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        bookPos++;
                    }
                }
            }

            if (bookId.endsWith(","))
                bookId = bookId.substring(0,bookId.length()-1)+")";
            else
                bookId += ")";

            if (GlobalVariables.userProfile == null) {
                GlobalVariables.loadUserProfile((Context) this);
            }
            try {
                jsonObjBookInfo.put("token"         , GlobalVariables.userProfile.token);
                jsonObjBookInfo.put("book_id_list"  , jsonArrBookOrder);
                // The same id array is placed in both objects. The token travels only in
                // jsonObjBookInfo.
                jsonObjBook.put("books", jsonArrBookOrder);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

            new StringBuilder("deleteFromMyBook ---- jsonArrBookOrder ").append(jsonArrBookOrder);
            GlobalVariables.logDebug();
            HttpRequestTask checkDeleteAccess = new HttpRequestTask("deleteFromMyBook/" + jsonObjBook.toString(), "MyBook", "deleteFromMyBook", jsonObjBookInfo, this, false);
            checkDeleteAccess.execute(secureApiUrl);
        } else if (isMove == 3) {
            moveToCollection(bookMoveList);
        }
        else {
            SQLiteDatabase wdb;
            String localTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            // Loads the cached map first so the containsKey checks below see every book.
            if (GlobalVariables.bookMap == null || GlobalVariables.bookMap.isEmpty()) loadBookMapFromDB() ;
            for (Book2 b:bookMoveList) {
                // remove old version from device when moving back to the shelf
                if (isMove ==0) {
                    File oldBook = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + b.bookId);
                    if (oldBook.isDirectory()) {
                        // A failed delete shows an alert, and the move carries on.
                        if (!GlobalVariables.deleteDirectoryRecursive(oldBook)) GlobalVariables.showFileMissingAlert(this);
                    }
                }
                if (!GlobalVariables.bookMap.containsKey(b.bookId)) {
                    loadBookFromDb(b.bookId);
                }
                if (b.bookId != -5) {
                    bookId  += b.bookId + ",";
                    if (!GlobalVariables.bookMap.containsKey(b.bookId)) {
                        loadBookFromDb(b.bookId);
                    }
                    // A book still visible in this view leaves bookList and cloudBooks. Otherwise
                    // it is added back and its thumbnail requested.
                    if (archiveMode != b.selected) {
                        if(bookList.contains(b)) {
                            bookList.remove(b);
                            new StringBuilder("book list remove ").append(b.getTitle());
                            GlobalVariables.logDebug();
                        }else{
                            new StringBuilder("book list does not contain ").append(b.getTitle());
                            GlobalVariables.logDebug();
                        }
                        if (cloudBooks != null && cloudBooks.contains(b))
                            cloudBooks.remove(b);
                    } else {
                        if(!bookList.contains(b)) {
                            addBook(b);
                            new StringBuilder("book list add ").append(b.getTitle());
                            GlobalVariables.logDebug();
                        }
                        requestMissingThumbnail(b, false);
                    }
                    // Set after the list update because addBook filters on this flag against
                    // archiveMode.
                    b.selected = (isMove == 1);
                    b.setActiveFileType(localTime);
                } else {
                    BookPack bp = (BookPack) b;
                    for ( Book2 p : bp.books) {
                        bookId += p.bookId + ",";
                        if (!GlobalVariables.bookMap.containsKey(p.bookId)) {
                            loadBookFromDb(p.bookId);
                        }
                        // For packs, the whole pack is added or removed, decided per member. The
                        // contains checks keep it from being added twice.
                        if (archiveMode != p.selected) {
                            if(bookList.contains(bp)) {
                                bookList.remove(bp);
                                new StringBuilder("book list remove ").append(bp.getTitle());
                                GlobalVariables.logDebug();
                            }else{
                                new StringBuilder("book list does not contain ").append(bp.getTitle());
                                GlobalVariables.logDebug();
                            }
                        } else {
                            if(!bookList.contains(bp)) {
                                addBook(bp);
                                new StringBuilder("book list add ").append(bp.getTitle());
                                GlobalVariables.logDebug();
                            }
                            requestMissingThumbnail(p, false);
                        }
                        p.selected = (isMove == 1);
                        p.setActiveFileType(localTime);
                    }
                }
            }

            checkDownloadThumbnail();

            if (bookId.endsWith(","))
                bookId = bookId.substring(0,bookId.length()-1)+")";
            else
                bookId += ")";

            new StringBuilder("bookId to move ").append(bookId);
            GlobalVariables.logDebug();
            wdb = GlobalVariables.dbHelper.getWritableDatabase();
            // Every listed book gets the same is_active, collection_id and timestamp. The
            // timestamp is also passed to setActiveFileType above.
            wdb.execSQL("UPDATE mybooks SET is_active = " + isMove +
                            " , collection_id = " + collectionId +
                            " , local_buy_date  = \"" + localTime + "\"" +
                            " WHERE user_name = ?" +
                            " AND book_id IN " + bookId + ";",
                    new Object[] { GlobalVariables.userProfile.getUserName() }
            );
            wdb.close();
            new StringBuilder("CheckUpdateLastOpenDate moveSelectedBook ").append(bookId).append(" : ").append(localTime);
            GlobalVariables.logVerbose();

            new StringBuilder("SQL: 'UPDATE mybooks SET is_active = ").append(isMove)
                    .append(" , collection_id = ").append(collectionId)
                    .append(" , local_buy_date  = \"").append(localTime).append("\"")
                    .append(" WHERE user_name = \"").append(GlobalVariables.userProfile.getUserName()).append("\"")
                    .append(" AND book_id IN ").append(bookId).append(";'");
            GlobalVariables.logDebug();
            // Reloads each book after the update so cached entries reflect the new row.
            for (Book2 b: bookMoveList) {
                if (b.bookId != -5 )
                    loadBookFromDb(b.bookId);
                else {
                    BookPack bp = (BookPack) b;
                    for ( Book2 p : bp.books) {
                        loadBookFromDb(p.bookId);
                    }
                }
            }
            refreshThemeVersion();
        }
        // With dual lists on and no cloud books left, the view is drawn in its alternate form.
        if (dualListEnabled && cloudBooks.size()==0)
            drawBooks(true);
        else
            drawBooks(false);
        notifyBookAdapters();
        // The selection has been used up, so both actions are disabled until the user selects
        // again.
        deleteButton.setEnabled(false);
        actionButton.setEnabled(false);
	}


    final class IdLabel {
		int index;
		String label;
		IdLabel(int index, String label) {
			this.index = index; this.label = label;
		}
	}

    static final class StringPair {

        public StringPair(String k, String v)
        {
            key = k;
            value = v;
        }

        final String key;
        final String value;
    }

    static {
        // Both URLs are built once at class load from AppConfig.serverHost and differ only in
        // scheme.
        secureApiUrl = "https://"+AppConfig.serverHost + "/private/meb/api/released/index.php";
        apiUrl = "http://"+AppConfig.serverHost + "/private/meb/api/released/index.php";
    }
}
