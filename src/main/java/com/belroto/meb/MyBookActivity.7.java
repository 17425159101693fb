package com.belroto.meb;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat21;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.BookPack;
import unnamed.CollectionItem;
import unnamed.HttpRequestTask;
import unnamed.StructMeb;
import unnamed.UserAccount;
import unnamed.UserDatabaseHelper;

public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener
{
	static final String secureApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	static final String plainApiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	public static final String[] shelfDeleteOptions = {"shelf", "delete"};
	public static final String[] archiveDeleteOptions = {"archive", "delete"};
	public static final String[] shelfArchiveDeleteOptions = {"shelf", "archive", "delete"};
	public static final String[] shelfCloudOptions = {"shelf", "cloud"};
	public static final String[] cloudOptions = {"cloud"};
	public static final String[] menuOptions;
	public static final String[] menuLabels;
	public static final int[] menuIcons;
	public static final int[] bookTypes;
	/**
	 * Static, so the count is shared by every instance of this activity.
	 */
	protected static int badThumbnailCount;
	protected SortedMap<String, Integer> thumbnailQueue;

	final class IdLabel {
        int id;
        String label;

        IdLabel(int a, String b) {
            id = a;
            label = b;
        }
    }

    static final class StringPair {
        final String first;
        final String second;

        public StringPair(String a, String b) {
            first = a;
            second = b;
        }
    }

    public int activeBookId;
	public ArrayList<Integer> selectedIds;
	/**
	 * Maps a groupId to its pack's position in bookList. removeBook keeps it in step.
	 */
	public HashMap<Integer, Integer> bookIdMap2;
	public GridView bookGrid;
	public LinearLayout searchLayout;
	public ImageView clearSearchButton;
    public RelativeLayout emptyLayout;
    public RelativeLayout loadingLayout;
    public RelativeLayout bottomLayout;
    private BookPack currentBookInfo;
	public SortedMap<String, Integer> bookIdMap;
	protected ArrayList<String> badThumbnailIds;
	private String bookUrl;
	private String bookUrlSpare;
	private String bookFolderUrl;
	private StructMeb currentDownloadTask;
	private boolean wakeLockHeld;
	private PowerManager.WakeLock wakeLock;

    /**
     * A null book is ignored. The thumbnail file is the thumbnail dir plus the book id plus
     * ".jpgmeb".
     */
    public static void deleteThumbnail(Book2 book) {
        if (book != null) {
            File thumbnail = new File(AppConfig.getThumbnailDir() + book.bookId + ".jpgmeb");
            if (thumbnail.exists()) {
                GlobalVariables.deleteFileSafely(thumbnail);
            }
        }
    }

    /**
     * Sends nothing when the list is empty or there is no connection. The response is routed by
     * the "userGetMultipleOptkey" tag given to HttpRequestTask.
     */
    private void requestMultipleOptKeys(ArrayList<Integer> bookIds)
	{
		// Later lines dereference userProfile, so it is loaded first if absent.
		if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile((Context) this); }
		if (!bookIds.isEmpty() && this.checkInternetConnection())
		{
			JSONObject json = new JSONObject();
			try
			{
				final String token = GlobalVariables.userProfile.filePath;
				// Falls back to an empty version string if the package lookup fails.
				String appVersion = "";
				try {
					appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				JSONArray book_ids = new JSONArray();
				Iterator iterator = bookIds.iterator();
				while (iterator.hasNext())
				{
					Integer bookId = (Integer)iterator.next();
					book_ids.put(bookId);
				}
				json.put("token", token);
				json.put("book_id", book_ids);
				json.put("app_id", AppConfig.appCode);
				json.put("app_type_id", AppConfig.storeType);
				json.put("app_platform", "AND");
				json.put("app_ver", appVersion);
                LogD("MyBookActivity", "userGetMultipleOptkey: " + json.toString(2));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			new StringBuilder("json send :: ").append(json.toString());
            GlobalVariables.stubHookI();
            (new HttpRequestTask("userGetMultipleOptkey", "MyBook", "userGetMultipleOptkey", json, this,
                    Boolean.valueOf(false))).execute(new String[] {secureApiUrl});
		}
	}

    /**
     * Requires a loaded userProfile. There is no lazy load here.
     */
    private static byte[] encryptForUser(String value)
	{
        String userName = GlobalVariables.userProfile.getUserName();
        return UserDatabaseHelper.buildSeedBytes(userName, value);
	}

    public final int getBookIndex() {
        return selectedIndex;
    }

    public final BookPack getCurrentBookInfo()
    {
        return currentBookInfo;
    }

    public final boolean isBookListEmpty() {
        return allBooks.isEmpty();
    }

    public ArrayList<Book2> allBooks;
	public int selectedIndex;
    public ArrayList<CollectionItem> collections;
	/**
	 * Static, so the selected collection survives across activity instances.
	 */
	public static int currentCollectionId;
	public ArrayList<Book2> bookList;
	public ArrayList<Book2> displayedBooks;
	public SharedPreferences preferences;
	public boolean autoRefresh = false;
	/**
	 * Files a book under its pack (by packId) or else its group (by groupId), creating the
	 * BookPack in bookList on first sight. Returns the pack's position in bookList, or -1 for a
	 * null book or one with neither id.
	 */
	private int upsertBookEntry(Book2 book)
	{
		int bookPackIndex = -1;
        if (book != null)
		{
            BookPack bookPack = null;
            if (book.packId != 0)
			{
				// A non-zero packId takes precedence, so a book with both ids is tracked only in
				// bookIdToPos, never in bookIdMap2.
				if (!bookIdToPos.containsKey(book.packId))
				{
                    bookPack = new BookPack(book.packId, book.groupId, book.packName,
                            book.publisherName, book.getAuthorName(), book.categoryName,
							book.getCoverUrl(), book.getReleaseDate());
					bookList.add(bookPack);
					// The new pack is the last element, so its position is size - 1. With 3
					// entries already present, the pack lands at position 3.
					bookIdToPos.put(book.packId, bookList.size() - 1);
					bookPackIndex = bookList.size() - 1;
				}
				 else
				 {
					 bookPack = (BookPack) bookList.get(bookIdToPos.get(book.packId));
					 if (bookPack != null)
					 {
                         bookPack.update(book.packId, book.groupId, book.packName,
                                 book.publisherName, book.getAuthorName(), book.categoryName,
								 book.getCoverUrl(), book.getReleaseDate());
                         bookPackIndex = bookIdToPos.get(book.packId);
					 }
					 else
					 {
						 // If the mapped slot holds null, the caller gets position 0 and the book
						 // is not added to any pack.
						 bookPackIndex = 0;
					 }
				 }
            }
			else if (book.groupId != 0)
			{
				if (!bookIdMap2.containsKey(book.groupId))
				{
                    bookPack = new BookPack(book.packId, book.groupId, book.groupName,
                            book.publisherName, book.getAuthorName(), book.categoryName,
							book.getCoverUrl(), book.getReleaseDate());
					bookList.add(bookPack);
					bookIdMap2.put(book.groupId, bookList.size() - 1);
					bookPackIndex = bookList.size() - 1;
				}
				 else
				 {
					 bookPack = (BookPack) bookList.get(bookIdMap2.get(book.groupId));
					 if (bookPack != null)
					 {
                         bookPack.update(book.packId, book.groupId, book.groupName,
                                 book.publisherName, book.getAuthorName(), book.categoryName,
								 book.getCoverUrl(), book.getReleaseDate());
                         bookPackIndex = bookIdMap2.get(book.groupId);
					 }
					 else
					 {
						 bookPackIndex = 0;
					 }
				 }
            }
			else
			{
				// Books with neither a pack nor a group id leave bookList and both maps untouched.
				return bookPackIndex;
			}
			 if (bookPack != null)
			 {
                 boolean alreadyInPack = false;
                 int targetId = book.bookId;
                 if (bookPack.books != null)
                 {

                     // Duplicates are detected by bookId, not by object identity, so a fresh Book2
                     // with an existing id is not added twice.
                     for (Object book1 : bookPack.books)
                     {
                         Book2 book2 = (Book2) book1;
                         if (book2.bookId == targetId)
                         {
                             alreadyInPack = true;
                             break;
                         }
                     }
                 }
				 if (!alreadyInPack)
				 {
					 // A book shown on its own in bookList is taken out before it joins the pack,
					 // so it does not appear twice. removeBook also shifts the stored positions.
					 if (bookList.contains(book))
					 {
						 removeBook(book);
					 }
					 bookPack.addBook(book);
				 }
			 }
        }
        return bookPackIndex;
	}

    /**
     * Unlike the other requests, this one carries no token and does not check connectivity first.
     */
    private void requestBookToc(Book2 book)
	{
		if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile((Context) this); }
		GlobalVariables.stubHookI();
		String appVersion = "";
		try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
		try
		{
			UserAccount account = GlobalVariables.userProfile;
			json.put("book_id", book.bookId);
			json.put("app_id", AppConfig.appCode);
			json.put("app_type_id", AppConfig.storeType);
			json.put("app_platform", "AND");
			json.put("app_ver", appVersion);
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		new StringBuilder("jsonGetBookToc send :: ").append(json.toString());
        GlobalVariables.stubHookI();
        (new HttpRequestTask("userGetBookToc", "Store", "userGetBookToc", json,
				this, Boolean.valueOf(false))).execute(new String[] {MyBookActivity.secureApiUrl});
	}

    /**
     * Returns true as soon as any cached book lacks its license key or license data. An empty
     * bookMap gives false. Every value in the map must be non-null.
     */
    public static boolean hasUnverifiedBookmaps()
	{
        boolean hasInvalidBook = false;
		Iterator bookIds = GlobalVariables.bookMap.keySet().iterator();
		while (bookIds.hasNext())
		{
            Book2 book = GlobalVariables.bookMap.get(bookIds.next());
            new StringBuilder("verify bookmap: ").append(book.licenseKey).append(", ").append(book.licenseData);
            GlobalVariables.stubHookO();
            if (book.licenseKey == null || book.licenseData == null)
            {
                hasInvalidBook = true;
                break;
            }
        }
        return hasInvalidBook;
	}

	/**
	 * Maps a packId to its pack's position in bookList. removeBook keeps it in step.
	 */
	public HashMap<Integer, Integer> bookIdToPos;
	/**
	 * Both position maps must keep pointing at the right bookList slots. Every stored position
	 * after the removed index moves down by one, so removing index 2 turns a stored 5 into 4.
	 */
	private void removeBook(Book2 book)
	{
		int index = bookList.indexOf(book);
		if (index >= 0)
		{

			if (bookIdToPos != null && !bookIdToPos.isEmpty())
			{
                for (Object o : bookIdToPos.keySet())
                {
                    Integer key = (Integer) o;
                    int value = bookIdToPos.get(key);
                    if (value > index)
                    {
                        bookIdToPos.put(key, value - 1);
                    }
                }
			}
			 if (bookIdMap2 != null && !bookIdMap2.isEmpty())
			 {
				 Iterator iterator = bookIdMap2.keySet().iterator();
                 while (iterator.hasNext())
				 {
                     Integer key = (Integer)iterator.next();
					 int value = this.bookIdMap2.get(key);
					 if (value > index)
					 {
						 this.bookIdMap2.put(key, value - 1);
					 }
				 }
             }
			 if (book.bookId != -5)
			 {
				 bookList.remove(book);
			 }
		}
	}

	/**
	 * A structure file already on disk skips the network entirely and goes straight to building
	 * the download from it.
	 */
	private void startBookDownload(Book2 book)
	{
		if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile((Context) this); }
        new StringBuilder("Start download Media file bookID ").append(book.bookId);
        GlobalVariables.stubHookL();
		String dirName = AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator
		+ book.getFolderName();
        File structFileCheck = new File(dirName + "/structmeb.structmeb");
        if (structFileCheck.exists())
		{
			this.createBookStruct(book);
		}
        else
		{
            if (!this.checkInternetConnection())
            {
                if ("NIP".equals(AppConfig.vendorCode)) {
                    showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
                }
                else {
                    showAlertMessage("No internet connection detected. Cannot download book");
                }
            }
            else if (GlobalVariables.isDownloading)
            {
                JSONObject json = new JSONObject();
                try
                {
                    if (GlobalVariables.userProfile == null)
                    {
                        GlobalVariables.loadUserProfile((Context) this);
                    }
                    json.put("token", GlobalVariables.userProfile.filePath);
                    json.put("book_id", book.bookId);
                    LogD("MyBookActivity", json.toString(2));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // The book id is part of the task tag, so each book's response can be told apart.
                new HttpRequestTask("bookStructDownload/" + book.bookId, "MyBook",
                        "bookStructDownload", json, this, false).
                        execute(new String[]{MyBookActivity.secureApiUrl});
            }
            else
            {
                showAlertMessage("Unable to connect server. Cannot download book");
            }
		}
	}

    /**
     * Blocks until the server answers. A null response is retried exactly once, because the retry
     * passes true, so there are at most two attempts.
     */
    private void connectBookDownloadStart(boolean flag)
	{
		if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile((Context) this); }
        if (this.checkInternetConnection()) {
			JSONObject json = new JSONObject();
			try
			{
				json.put("token", GlobalVariables.userProfile.filePath);
				json.put("book_id", this.activeBookId);
				json.put("app_id", AppConfig.appCode);
				json.put("app_type_id", AppConfig.storeType);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
            String respondString = this.connectToServerSynchronousMethod(MyBookActivity.secureApiUrl, "MyBook",
                    "bookDownloadStartMeb", json, 4000);
			new StringBuilder("respondString = ").append(respondString);
            GlobalVariables.stubHookN();
			if (respondString != null)
			{
				try
				{
					JSONObject jsonObjRecv = new JSONObject(respondString);
                    LogD("MyBookActivity", "jsonObjRecv = "
							+ jsonObjRecv.toString());
					JSONObject jsonObjDataRecv = jsonObjRecv.getJSONObject("status");
                    String messageRecv = jsonObjDataRecv.getString("message");
                    Object obj = jsonObjDataRecv.get("success");
                    // The server must send "success" as a JSON boolean. Any other type throws
                    // ClassCastException, which the JSONException handler does not catch.
                    boolean success = (Boolean)obj;
					LogD("MyBookActivity", "success = " + success);
					LogD("MyBookActivity", "message = " + messageRecv);
					if (success)
                    {
						Book2 book = null;
						int isNewPublish = 0;
						if (GlobalVariables.bookMap.containsKey(this.activeBookId))
						{
							book = (Book2) GlobalVariables.bookMap.get(this.activeBookId);
							isNewPublish = book.getAlterMode();
						}
						int pageCount = jsonObjRecv.getInt("page_count");
                        String optKey = jsonObjRecv.getString("opt_key");
                        String bookPath = jsonObjRecv.optString("book_path");
						// A missing alter_page_count is stored as -1. Missing strings become ""
						// and missing PDF bounds become 0.
						int altPageCount = jsonObjRecv.optInt("alter_page_count", -1);
                        String altOptKey = jsonObjRecv.optString("alter_opt_key");
                        String altBookPath = jsonObjRecv.optString("alter_book_path");
                        String bookPathSpare = jsonObjRecv.optString("book_path_spare");
                        String altBookPathSpare = jsonObjRecv.optString("alter_book_path_spare");
                        int startPage = jsonObjRecv.optInt("pdf_start");
                        int endPage = jsonObjRecv.optInt("pdf_end");
						// Only alter mode 1 picks the alternate paths. A book not in bookMap
						// counts as mode 0.
						if (isNewPublish == 1)
						{
							this.bookUrl = altBookPath;
							this.bookUrlSpare = altBookPathSpare;
						}
						 else
						 {
							 this.bookUrl = bookPath;
							 this.bookUrlSpare = bookPathSpare;
						 }
						this.bookFolderUrl = this.bookUrl;
						LogD("MyBookActivity", "optKey from json = " + optKey);
						LogD("MyBookActivity", "bookFolderUrl from json = "
								+ this.bookFolderUrl);
                        String encOptKey = null;
						String altEncOptKey = null;
						String deviceID = GlobalVariables.deviceUuid.toString();
						// A literal "null" string from the server is treated as no key. The
						// variable then stays null, and String.valueOf writes the text "null" into
						// the row.
						if (optKey != null && !"".equals(optKey) && !"null".equals(optKey))
						{
							// The key input is the user name, login key and opt key concatenated
							// in that order, combined with the device id.
							String sumStr = GlobalVariables.userProfile.getUserName()
                                    + GlobalVariables.userProfile.loginKey + optKey;
							LogD("MyBookActivity", "sumStr = " + sumStr);
							try
							{
								encOptKey = ActivityCompat21.a.a(deviceID, sumStr);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (altOptKey != null && !"".equals(altOptKey) && !"null".equals(altOptKey))
						{
							String sumStr = GlobalVariables.userProfile.getUserName()
                                    + GlobalVariables.userProfile.loginKey + altOptKey;
							LogD("MyBookActivity", "sumStr = " + sumStr);
							try
							{
								altEncOptKey = ActivityCompat21.a.a(deviceID, sumStr);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						String serverDateTime = jsonObjRecv.optString("server_datetime");
                        String publicIpAddress = jsonObjRecv.optString("public_ip_address");
                        GlobalVariables.userProfile.publicIpAddress = publicIpAddress;
                        GlobalVariables.userProfile.publicIpCaptureDatetime = serverDateTime;
                        // A SQLiteException is only logged, so the in-memory book below is still
                        // updated. The finally block closes the database on both paths.
                        try
						{
							SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
							try
							{
								db.execSQL("UPDATE mybooks SET page_count = ?, "
										+ "alter_page_count = ?, "
										+ "enc_optkey = ?, "
										+ "alter_enc_optkey = ?, "
										+ "pdf_start = ?, "
										+ "pdf_end = ? "
										+ "WHERE user_name = ? AND book_id = ?;",
										new Object[]{pageCount, altPageCount, String.valueOf(encOptKey),
												String.valueOf(altEncOptKey), String.valueOf(startPage),
												String.valueOf(endPage),
												String.valueOf(GlobalVariables.userProfile.getUserName()),
												this.activeBookId});
								db.execSQL("UPDATE users SET public_ip_address = ?, "
										+ "public_ip_capture_datetime = ? "
										+ "WHERE user_name = ?;",
										new Object[]{publicIpAddress, serverDateTime,
												String.valueOf(GlobalVariables.userProfile.getUserName())});
							}
							finally
							{
								db.close();
							}
						}
						catch (SQLiteException e)
						{
							e.printStackTrace();
						}

						// Keeps the cached book in step with the row just written. An uncached
						// book is reloaded from the database, which now holds the new values.
						if (book != null)
						{
							book.pageCount = pageCount;
							book.alterPageCount = altPageCount;
							book.encOptKey = encOptKey;
							book.alterEncOptKey = altEncOptKey;
                            book.pdfStart = startPage;
                            book.pdfEnd = endPage;
                        }
						 else
						 {
							 this.loadBookFromDb(this.activeBookId);
						 }
					}
					 else if ("MYBOOKInvalidToken".equals(messageRecv))
					 {
						 this.showConnectionError();
					 }
					 else
					 {
						 this.showAlertMessage("Connection Error , " + messageRecv);
					 }
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
            }
			else if (!flag)
			{
				this.connectBookDownloadStart(true);
			}
        }
	}

    /**
     * A negative or absent sample size becomes 0. Without the structure file, currentDownloadTask
     * is left null.
     */
    private void createBookStruct(Book2 book)
	{
		if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile((Context) this); }
        String dir = AppConfig.storageDir + GlobalVariables.userProfile.getUserName()
				+ File.separator + book.getFolderName() + "/";
        int sampleSize = 0;
        if (book.hasSampleSize)
		{
			sampleSize = book.getSampleSize();
			if (sampleSize < 0)
			{
				sampleSize = 0;
			}
		}
        File structFileCheck = new File(dir + "structmeb.structmeb");
        if (structFileCheck.exists())
		{
			new StringBuilder("---- create struct on sampleSize: ").append(sampleSize);
			GlobalVariables.stubHookM();
			StringBuilder buffer = GlobalVariables.readFileToString(dir + "structmeb.structmeb");
			this.currentDownloadTask = new StructMeb(buffer.toString(), dir, this,
					sampleSize, book.bookId);
			this.currentDownloadTask.downloadAllMediaFiles(true, false);
		}
		 else
		 {
			 new StringBuilder("downloadBookMediaFile -------- structmeb file: ").append(dir)
                     .append("structmeb.structmeb doesn't exisit");
			 GlobalVariables.stubHookP();
			 this.currentDownloadTask = null;
        }
    }

    /**
     * Stamps local time as "yyyy-MM-dd HH:mm:ss". The database is written before the cache, so a
     * reload from the database also sees the date. The grid is redrawn last.
     */
    private void markBookDownloaded(Book2 book)
	{
		if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile((Context) this); }
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDate = dateFormat.format(Calendar.getInstance().getTime());
		SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
		db.execSQL("UPDATE mybooks SET download_date  = ? WHERE user_name = ? AND book_id = ?;",
				new Object[]{currentDate, String.valueOf(GlobalVariables.userProfile.getUserName()), book.bookId});
		new StringBuilder("CheckUpdateLastOpenDate setBookFinishDownload ").
                append(book.getTitle()).append(" : ").append(currentDate);
        GlobalVariables.stubHookL();
		db.close();
		if (GlobalVariables.bookMap.get(book.bookId) != null)
		{
			GlobalVariables.bookMap.get(book.bookId).setDownloadDate(currentDate);
		}
		else
		{
			this.loadBookFromDb(book.bookId);
		}
		this.drawBooks(false);
	}

    /**
     * Ids are stored as decimal strings because thumbnailQueue is keyed by strings. Repeated calls
     * append the id again.
     */
    private void addBadThumbnailId(int bookId)
	{
		if (this.badThumbnailIds == null)
		{
			this.badThumbnailIds = new ArrayList<>();
		}
		badThumbnailIds.add("" + bookId);
		if (this.bookIdMap != null && this.bookIdMap.containsValue(bookId))
		{
            this.bookIdMap.remove(findKeyByValue(this.bookIdMap, Integer.valueOf(bookId)));
        }
		 if (this.thumbnailQueue != null && this.thumbnailQueue.containsKey("" + bookId))
		 {
			 this.thumbnailQueue.remove("" + bookId);
			 // The shared counter drops only when a queued entry was actually removed.
			 --badThumbnailCount;
		 }
		new StringBuilder("addBadThumbnailBookId ").append(bookId).
				append(" ").append(this.bookIdMap == null ? 0 : this.bookIdMap.size()).
				append(" ").append(this.thumbnailQueue == null ? 0 : this.thumbnailQueue.size());
		GlobalVariables.stubHookI();
	}

    /**
     * Files are deleted on a background thread. The database row and list entries are removed in
     * onPostExecute on the UI thread, followed by a redraw.
     */
    private void deleteBook(final int bookId)
	{
		new StringBuilder("delete: ").append(bookId);
		GlobalVariables.stubHookN();
        if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile((Context) this); }
		final MyBookActivity myBookActivity = this;
        (new AsyncTask<Object, Object, Object>()
		{
            @Override
            protected final Object doInBackground(Object... params) {
                File bookDir = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName()
                        + File.separator + myBookActivity.getBookIndex());
                if (bookDir.isDirectory())
				{
					GlobalVariables.deleteDirectoryRecursive(bookDir);
                }
				return null;
            }

            @Override
            protected final void onPostExecute(Object obj) {
                myBookActivity.removeBookById(bookId);
				SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
                db.execSQL("DELETE FROM mybooks WHERE user_name = ? AND book_id = ?",
                        new Object[]{GlobalVariables.userProfile.getUserName(), String.valueOf(bookId)});
                db.close();
                Book2 book = null;
                Iterator iterator = myBookActivity.allBooks.iterator();
                // Stops at the first book with a matching id, so only that one is removed from
                // allBooks and bookList.
                do {
					if (!iterator.hasNext())
					{
						break;
					}
					Book2 nextBook = (Book2)iterator.next();
					if (nextBook.bookId != bookId) { continue; }
					book = nextBook;
					break;
                } while (true);
				if (book != null)
				{
					myBookActivity.allBooks.remove(book);
					myBookActivity.bookList.remove(book);
                }
				myBookActivity.drawBooks(false);
            }

        }).execute(new Object[] {

        });
	}

	/**
	 * Returns the number of matching theme rows, or 0 when the query yields nothing. The finally
	 * block closes the cursor and database even on the early return.
	 */
	private int countThemeById(int themeId)
	{
		if (GlobalVariables.userProfile == null) { GlobalVariables.loadUserProfile((Context) this); }
        Cursor cursor = null;
		SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
		try
		{
			db = GlobalVariables.dbHelper.getReadableDatabase();
            cursor = db.rawQuery("select count(*) from themes "
					+ "where user_name = ? AND theme_id = ? ", new String[]{
					GlobalVariables.userProfile.getUserName(), themeId + ""});
            if (cursor.moveToFirst())
            {
                return cursor.getInt(0);
            }
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			if (db != null)
			{
				db.close();
			}
		}
		return 0;
	}

	private void connectToStartDownloadAndRender(int bookId)
	{
		new StringBuilder("connectToStartDownloadAndRender bookId: ").append(bookId);
		GlobalVariables.stubHookN();
		int orientation = this.getResources().getConfiguration().orientation;
		// 2 is Configuration.ORIENTATION_LANDSCAPE. The loading dialog is dismissed only in other
		// orientations.
		boolean isLandscape = orientation == 2;
		if (!isLandscape)
		{
			GlobalVariables.stubHookJ();
			this.dismissLoadingDialog();
		}
		 if (!GlobalVariables.isDownloading)
		 {
			 this.showAlertMessage("Unable to connect to server. Cannot download this book");
			 this.releaseWorkingState();
		 }
		 else
		 {
			 // Level 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU running while the
			 // screen may turn off. wakeLockHeld ensures it is acquired only once.
			 if (!this.wakeLockHeld)
			 {
				 this.wakeLock = ((PowerManager) this.getApplicationContext().
						 getSystemService(Context.POWER_SERVICE)).newWakeLock(1, "MyWakeLock");
				 LogD("MyBookActivity", "wakeLock acquire");
				 this.wakeLockHeld = true;
				 this.wakeLock.acquire();
			 }
			// selectedIds works as the download queue. A book id already queued is not added
			// again.
			if (this.selectedIds == null)
			{
				this.selectedIds = new ArrayList<>();
			}
			boolean existInList = false;
			int size = this.selectedIds.size();
			for (int i = 0; i < size; ++i)
			{
				int selectedBookId = this.selectedIds.get(i);
				if (selectedBookId == bookId)
				{
					existInList = true;
				}
			}
			if (!existInList)
			{
				this.selectedIds.add(bookId);
			}
			 else
			 {
				 new StringBuilder("**** bookID ").append(bookId).append(" already in queue");
				 GlobalVariables.stubHookP();
			 }

			 // -99 marks that no book is active. The first queued book becomes active and starts
			 // the pack check.
			 if (this.activeBookId == -99)
			 {
				 this.activeBookId = bookId;
				 this.checkAndDownloadMissingPacks();
			 }
			this.notifyBookAdapters();
		}
	}

}
