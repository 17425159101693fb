package com.belroto.meb;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.ActivityCompat21;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.StoreBundle;
import unnamed.Theme;

public class MyBookActivity extends ASKActivity implements
        AbsListView.OnScrollListener
{
    public Button actionButton;
    public TextView statusText;

    public static final String[] shelfDeleteOptions = new String[] { "shelf",
            "delete" };
    public static final String[] archiveDeleteOptions = new String[] {
            "archive", "delete" };
    public static final String[] shelfArchiveDeleteOptions = new String[] {
            "shelf", "archive", "delete" };
    public static final String[] shelfCloudOptions = new String[] { "shelf",
            "cloud" };
    public static final String[] cloudOptions = new String[] { "cloud" };

    public static final String[] menuOptions;
    public static final int[] menuIcons;

    public static BaseAdapter activeAdapter;

    private ArrayList<Theme> themeList;

    private HashMap<Integer, Theme> themeById;
    private int selectedThemeId;
    public ListView bookListView;

    public ArrayList<Book2> books;
    public ArrayList<Book2> bookItems;

    private boolean collectionChanged = false;

    public boolean bookListChanged = false;

    public static int currentCollectionId;

    public boolean autoRefresh = false;

    private Book2 currentBook;

    private BookListAdapter listAdapter2;

    protected int listScrollPosition;

    public boolean isListMode = false;

    static final String apiUrl = "http://" + AppConfig.serverHost
            + "/private/meb/api/released/index.php";

    public boolean isEditMode;

    final class IndexedLabel
    {
        int index;
        String label;

        IndexedLabel(int index, String label)
        {
            this.index = index;
            this.label = label;
        }
    }

    final class ItemInfo
    {
        int bookId = 0;
        String title;
        String author;
        String coverPath;

        public ItemInfo(int b, String t, String a, String cp)
        {
            this.bookId = b;
            this.title = t;
            this.author = a;
            this.coverPath = cp;
        }
    }

    static final class StringPair
    {

        public final String key;
        public final String value;

        public StringPair(String key, String value)
        {
            this.key = key;
            this.value = value;
        }
    }

    public static boolean activityStarted;

    /**
     * Applies the server's reading position of a book to the local database
     * when the server's record is newer than the last local open.
     */
    static void onUserOpenBookResponse(MyBookActivity activity,
            String response, Book2 book)
    {
        Boolean.valueOf(false);
        new StringBuilder("Json Recieve :: ").append(response);
        GlobalVariables.logDebug();
        if (response != null && !"".equals(response))
        {
            try
            {
                JSONObject object = new JSONObject(response);
                JSONObject data = object.getJSONObject("data");
                JSONObject status = object.getJSONObject("status");
                status.getString("message");
                status.get("success");
                new StringBuilder("Json RecieveData :: ").append(data.toString());
                GlobalVariables.logDebug();
                // A missing page falls back to the local index plus one, which the minus one in
                // the update turns back into the same index.
                int currentPage = data.optInt("current_page_pdf",
                        book.pageIndex + 1);
                new StringBuilder("userOpenBook Current page = ").append(currentPage);
                GlobalVariables.logDebug();
                int currentChapter = data.optInt("current_chapter_epub");
                new StringBuilder("userOpenBook Current Chapter = ").append(currentChapter);
                GlobalVariables.logDebug();
                int currentPosition = data.optInt("current_position_epub");
                new StringBuilder("userOpenBook Current position = ").append(currentPosition);
                GlobalVariables.logDebug();
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar now = Calendar.getInstance();
                Date pdfDate;
                // A JSON null reaches getString as the text "null". That case falls back to the
                // current local time, formatted without milliseconds before parsing.
                if (data.getString("reading_pdf_date") != null
                        && !"null".equals(data.getString("reading_pdf_date")))
                {
                    pdfDate = GlobalVariables.parseDate(data
                            .getString("reading_pdf_date"));
                }
                else
                {
                    pdfDate = GlobalVariables.parseDate(format.format(now
                            .getTime()));
                }
                new StringBuilder("userOpenBook Reading PDF date = ").append(pdfDate);
                GlobalVariables.logInfo();
                Date epubDate;
                if (data.getString("reading_epub_date") != null
                        && !"null".equals(data.getString("reading_epub_date")))
                {
                    epubDate = GlobalVariables.parseDate(data
                            .getString("reading_epub_date"));
                }
                else
                {
                    epubDate = GlobalVariables.parseDate(format.format(now
                            .getTime()));
                }
                new StringBuilder("userOpenBook Reading Epub date = ").append(epubDate);
                GlobalVariables.logDebug();
                // server_datetime is required. A missing key throws JSONException and nothing is
                // written.
                Date serverDate = GlobalVariables.parseDate(data
                        .getString("server_datetime"));
                new StringBuilder("userOpenBook Reading Server date = ").append(serverDate);
                GlobalVariables.logDebug();
                // Set here because the log line before the update reads its title.
                if (activity.currentBook == null)
                {
                    activity.currentBook = book;
                }
                String fileTypeColumn;
                String dateColumn;
                // Mode 1 reads and writes the alternate-format columns of the same row.
                if (book.getMode() == 1)
                {
                    fileTypeColumn = "alter_file_type";
                    dateColumn = "last_open_date_alter";
                }
                else
                {
                    fileTypeColumn = "file_type";
                    dateColumn = "last_open_date";
                }
                Cursor cursor = GlobalVariables.dbHelper.getReadableDatabase()
                        .rawQuery(
                                "SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;",
                                new String[]
                                { GlobalVariables.userProfile.getUserName(),
                                        "" + book.bookId });
                // Expects a row for this user and book. With several rows, the last one read wins.
                cursor.moveToFirst();
                String fileType = "";
                Date lastOpenDate = null;
                while (!cursor.isAfterLast())
                {
                    lastOpenDate = GlobalVariables.parseDate(cursor
                            .getString(cursor.getColumnIndex(dateColumn)));
                    fileType = cursor.getString(cursor
                            .getColumnIndex(fileTypeColumn));
                    cursor.moveToNext();
                }
                cursor.close();
                new StringBuilder("LAST OPENED = ").append(lastOpenDate.toString())
                        .append(" File type = ").append(fileType);
                GlobalVariables.logDebug();
                SQLiteDatabase db = GlobalVariables.dbHelper
                        .getWritableDatabase();
                String sql = null;
                Object[] sqlArgs = null;
                // Only "meb" and "mpub" rows are synced. Any other file type leaves sql null and
                // the row untouched.
                if (fileType.equals("meb"))
                {
                    // Moves the local last-open time onto the server clock by taking off the skew
                    // (local now minus server now), then compares it with the server's record.
                    // Example: the local clock runs 300000 ms ahead, so a last open at 10:05 local
                    // becomes 10:00 server time. A server record at 10:02 then gives diff 120000,
                    // and the server position is applied.
                    long diff = pdfDate.getTime()
                            - (lastOpenDate.getTime() - (now.getTime()
                                    .getTime() - serverDate.getTime()));
                    new StringBuilder("PDF Local time= ")
                            .append(now.getTime().toString())
                            .append(" Server time = ").append(pdfDate.toString());
                    GlobalVariables.logDebug();
                    if (diff > 0L)
                    {
                        GlobalVariables.logDebug();
                        // The server page is one-based and the column is zero-based, so page 5 is
                        // stored as 4. The date column takes the server's record date.
                        sql = "UPDATE mybooks SET current_page = "
                                + (currentPage - 1) + ", " + dateColumn
                                + " = ? WHERE user_name = ? AND book_id = "
                                + book.bookId + ";";
                        sqlArgs = new Object[]
                        { format.format(pdfDate),
                                GlobalVariables.userProfile.getUserName() };
                        GlobalVariables.logInfo();
                    }
                    else
                    {
                        GlobalVariables.logDebug();
                    }
                }
                else if (fileType.equals("mpub"))
                {
                    // Same skew-corrected comparison as the PDF branch, using the server's epub
                    // reading date.
                    long diff = epubDate.getTime()
                            - (lastOpenDate.getTime() - (now.getTime()
                                    .getTime() - serverDate.getTime()));
                    new StringBuilder("EPUB Local time= ")
                            .append(now.getTime().toString())
                            .append(" Server time = ").append(epubDate.toString());
                    GlobalVariables.logDebug();
                    if (diff > 0L)
                    {
                        GlobalVariables.logDebug();
                        // For epub, the position within the chapter is kept in current_page, next
                        // to current_chapter.
                        sql = "UPDATE mybooks SET current_page = "
                                + currentPosition + ", current_chapter = "
                                + currentChapter + ", " + dateColumn
                                + " = ? WHERE user_name = ? AND book_id = "
                                + book.bookId + ";";
                        sqlArgs = new Object[]
                        { format.format(epubDate),
                                GlobalVariables.userProfile.getUserName() };
                    }
                    else
                    {
                        GlobalVariables.logDebug();
                    }
                }
                if (sql != null)
                {
                    new StringBuilder("CheckUpdateLastOpenDate connectUserOpenBook ")
                            .append(activity.currentBook.getTitle()).append(" : ");
                    GlobalVariables.logWarning();
                    db.execSQL(sql, sqlArgs);
                }
                db.close();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only pack books with a negative mode are asked for a format; for all others this method does
     * nothing. The two choices map to the "meb" and "mpub" file types checked when syncing reading
     * positions.
     */
    private void askOpenFormat(final Book2 b,
            boolean downloadToMyCloudIsChecked,
            boolean downloadForGiftPack)
    {
        final MyBookActivity  activity = this;
        if (b.partOfPack&&b.getMode()<0)
        {

            // Final copies so that the anonymous listeners can capture the flags.
            final boolean downloadToMyCloudIsChecked2 = downloadToMyCloudIsChecked;
            final boolean downloadForGiftPack2 = downloadForGiftPack;
            showAlertDialog(null, "Do you want to read in pdf or epub format?\n\nคุณต้องการอ่านไฟล์แบบ pdf หรือ epub\n(epubจะเป็นไฟล์ที่ปรับขนาดอักษรได้ เหมาะกับมือถือ)", "pdf",new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            activity.openBookWithAlter(b, "meb",
                                    downloadToMyCloudIsChecked2,
                                    downloadForGiftPack2);
                        }
                    }, null, null, "epub",new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            activity.openBookWithAlter(b, "mpub",
                                    downloadToMyCloudIsChecked2,
                                    downloadForGiftPack2);
                        }
                    });
           
        }
        
    }

    private HashMap<String, ArrayList<String>> errorDownloadPacks;

   

    public static void saveCurrentCategory(String type)
    {
        final SQLiteDatabase db = GlobalVariables.dbHelper
                .getReadableDatabase();
        db.execSQL("UPDATE users SET current_category = ? WHERE user_name = ?;",
                new Object[]
                { type, GlobalVariables.userProfile.getUserName() });

        new StringBuilder("UPDATE users SET current_category = \"").append(type)
                .append("\" WHERE user_name = \"")
                .append(GlobalVariables.userProfile.getUserName()).append("\";");
        GlobalVariables.logVerbose();
        db.close();

    }

   
    /**
     * Removes the books confirmed by the server from disk, memory and the mybooks table, then
     * redraws. On failure it only shows an alert.
     */
    private void handleDeleteResponse(final String urlString,
            boolean isSuccess, String response)
    {
        // Builds an SQL IN list from the returned ids. Ids 12 and 40 give "(12,40," which is later
        // closed to "(12,40)". With no ids the list is "()", which SQLite accepts and which
        // matches no row.
        String bookIdListStr = "(";
        if (isSuccess)
        {
            String rs = urlString.replace("deleteFromMyBook/", "");
            JSONObject jsonObject = null;
            JSONArray bookArray = null;
            try
            {
                jsonObject = new JSONObject(rs);
                bookArray = jsonObject.getJSONArray("books");
                
                new StringBuilder("DeleteFromMyBook Response json =  ").append(jsonObject.toString());
                GlobalVariables.logInfo();
                
                new StringBuilder("DeleteFromMyBook Response Book Size = ").append(bookArray.length());
                GlobalVariables.logInfo();

                // Each id is appended before its files are removed, and the catch sits outside the
                // loop. An exception therefore ends the loop, but the ids gathered so far are
                // still deleted from the table.
                for (int i = 0; i < bookArray.length(); i++)
                {
                  int  bookIdx = bookArray.getInt(i);
                  
                  bookIdListStr += bookIdx+",";
                  new StringBuilder("loop ***bookIdListStr = ").append(bookIdListStr);
                  GlobalVariables.logInfo();
                  File bookDir = new File(AppConfig.storageDir
                          + GlobalVariables.userProfile.getUserName() + File.separator
                          + bookIdx);
                  if (bookDir.isDirectory())
                  {
                      boolean deleteResult = GlobalVariables.deleteDirectoryRecursive(bookDir);
                      if (! deleteResult)
                      {
                          // A failed directory removal only alerts. The book is still dropped from
                          // memory and from the table.
                          GlobalVariables.showFileMissingAlert(this);
                      }
                  }
                  Book2 b = GlobalVariables.bookMap.get(bookIdx);
                  deleteThumbnail(b);
                  removeBook(bookIdx);
                  new StringBuilder("loop ***bookIdListStr = ").append(bookIdListStr);
                  GlobalVariables.logVerbose();
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
          
            
            new StringBuilder("before ***bookIdListStr = ").append(bookIdListStr);
            GlobalVariables.logInfo();

            if (bookIdListStr.endsWith(","))
            {
                bookIdListStr = bookIdListStr
                        .substring(0, bookIdListStr.length() - 1) + ")";
            }
            else
            {
                bookIdListStr += ")";
            }
            
           
            
            new StringBuilder("after ***bookIdListStr = ").append(bookIdListStr)
                    .append("   **   ").append(GlobalVariables.bookMap.size());
            GlobalVariables.logInfo();
            
            
            
            final SQLiteDatabase db = GlobalVariables.dbHelper
                    .getReadableDatabase();
           final String sql = "DELETE FROM mybooks WHERE user_name = ? AND book_id IN "
                    + bookIdListStr + ";";
            new StringBuilder("sql ").append(sql);
            GlobalVariables.logSql();

            db.execSQL(sql,
                    new Object[]
                    { GlobalVariables.userProfile.getUserName() });
            db.close();
            
            if(AppConfig.isAskOrOneBrand)
            {
                // Assumes this activity is hosted by MainTabViewActivity.
                MainTabViewActivity mainAct = (MainTabViewActivity) this.getParent();
                if(mainAct.myCloudTabActivity!=null||mainAct.eInkMyCloudTabActivity!=null)
                {
                    // The reader type decides which cloud tab is flagged for refresh.
                    if(AppConfig.isEinkReader)
                    {
                        mainAct.eInkMyCloudTabActivity.needsRefresh = true;
                    }
                    else
                    {
                        mainAct.myCloudTabActivity.needsRefresh = true;
                    }
                }
            }

            drawBooks(false);
            
        }
        else
        {
            GlobalVariables.logWarning();

            // The NIP vendor gets a fixed bilingual message; others see the server's response
            // text.
            if ("NIP".equals(AppConfig.vendorCode))
            {
                showAlertDialog("Remove book fail!",
                        "Delete failed! Please try again later. \n "
                                + "ไม่สามารถลบได้ กรุณาลองใหม่อีกครั้ง");
            }
            else
            {
                showAlertDialog("Remove book fail!", response);
            }

        }
    }
    /**
     * Reports the result of registering a bundle code, and on success rebuilds the shelf bundles.
     */
    private void handleRegisterResult(boolean isSuccess, String responseStr, JSONObject response)
    {
        GlobalVariables.logVerbose();
        if (isSuccess)
        {

            // The success alert is shown before the bundle list is parsed, so a parse failure
            // still reports success.
            showAlertDialog("Success",
                     "Registration Successful. \n "
                                + "ลงทะเบียนสมาชิกห้องสมุดสำเร็จ");
            
            try
            {
                JSONArray bundleArray = response.getJSONObject("data").optJSONArray("bundle_type_list");
                // Any previous bundles are dropped, even when the response has no
                // bundle_type_list.
                if(GlobalVariables.shelfBooks==null)
                {
                    GlobalVariables.shelfBooks = new TreeMap<Integer, StoreBundle>();
                } else {
                    GlobalVariables.shelfBooks.clear();
                }
                if(bundleArray!=null)
                {
                    for(int i=0; i<bundleArray.length();i++)
                    {
                        
                        JSONObject bundleType = (JSONObject)bundleArray.get(i);
                        int bundle_type = bundleType.optInt("bundle_type");
                        StoreBundle bundle = new StoreBundle(bundleType, Calendar.getInstance().getTime());
                        
                        // Keyed by bundle_type, so a repeated type keeps the last bundle.
                        GlobalVariables.shelfBooks.put(bundle_type, bundle);
                    }
                }
                if(GlobalVariables.mainTabActivity!=null)
                {
                    GlobalVariables.mainTabActivity.onBundleInfoLoaded();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            
           
        }
        else
        {
            // Errors are recognised by a substring of the raw response. The first matching check
            // wins.
            if(responseStr.contains("Bundle_userAssignBundleTypebyCode_InvalidInputToken"))
            {
                showAlertDialog(ActivityCompat21.a.b(R.string.register_failed),
                        ActivityCompat21.a.b(R.string.invalid_token));
                
            } else if(responseStr.contains("Bundle_userAssignBundleTypebyCode_AlreadyHaveBundleUser"))
            {
                showAlertDialog(ActivityCompat21.a.b(R.string.register_failed),
                        ActivityCompat21.a.b(R.string.bundle_alreadyused));
                
            } else if(responseStr.contains("Bundle_userAssignBundleTypebyCode_InvalidVerifyCode"))
            {
                // Pressing the button of this alert reopens the code entry dialog.
                final MyBookActivity  activity = this; 
                showAlertDialog(ActivityCompat21.a.b(R.string.register_failed),
                        ActivityCompat21.a.b(R.string.code_notfound), new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        activity.showEnterCodeDialog();
                    }
                });
                
            } else if(responseStr.contains("Bundle_userAssignBundleTypebyCode_VerifyCodeWasUsed"))
            {
                showAlertDialog(ActivityCompat21.a.b(R.string.register_failed),
                        ActivityCompat21.a.b(R.string.code_used));
                
            } else {
                showAlertDialog(ActivityCompat21.a.b(R.string.register_failed),
                        ActivityCompat21.a.b(R.string.unknown_error));
            }
            
           
            
        }

    }
    /**
     * Stores the themes of the theme list response and prepares them.
     * @param isSuccess
     * @param response
     */
    private void handleThemeList(boolean isSuccess, JSONObject response)
    {
        if (isSuccess)
        {
            try
            {

                JSONObject object = response.getJSONObject("data");
                JSONArray tArray = new JSONArray();
                
                    // A missing theme_list throws before themeList is replaced, so the previous
                    // list is kept. prepareThemes still runs below.
                    tArray = object.getJSONArray("theme_list");

                Theme t;
                themeList = new ArrayList<Theme>();

                final SQLiteDatabase db = GlobalVariables.dbHelper
                        .getReadableDatabase();
                for (int i = 0; i < tArray.length(); i++)
                {

                    t = new Theme(tArray.getJSONObject(i));
                    
                    themeList.add(t);

                    // Only updates rows that already exist. A theme id without a row gets none
                    // here.
                    db.execSQL("UPDATE themes SET theme_info = ? WHERE user_name = ? AND theme_id = "
                            + tArray.getJSONObject(i).getInt("theme_id") + ";",
                            new Object[]
                            { tArray.getJSONObject(i).toString(),
                                    GlobalVariables.userProfile.getUserName() });
                    
                    new StringBuilder("UPDATE themes SET theme_info = '")
                            .append(tArray.getJSONObject(i).toString())
                            .append("' WHERE user_name = '")
                            .append(GlobalVariables.userProfile.getUserName())
                            .append("' AND theme_id = ")
                            .append(tArray.getJSONObject(i).getInt("theme_id")).append(";");
                    GlobalVariables.logInfo();

                    GlobalVariables.bookDetailMap.put(
                            tArray.getJSONObject(i).getInt("theme_id"), t);
                    
                    // The theme matching selectedThemeId also becomes the current detail.
                    if (selectedThemeId == t.themeId)
                    {
                        GlobalVariables.bookDetail = t;
                    }
                }

                db.close();

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Runs after any successful response, even when parsing failed part way.
            prepareThemes();

        }
    }

    /**
     * Recomputes and stores the user's encrypted time stamp and time offset. A null argument
     * reuses the stored stamp; otherwise the given server stamp is used with a zero offset.
     * Synchronized so that concurrent calls don't interleave the read and the write of the same
     * row.
     */
    public static synchronized void updateTimeStamp(byte[] timestamp)
    {
        boolean timeFromServer = false;
        byte[] time_stamp = null;
        byte[] decryptedTimeDiff = null;
        byte[] tsk = null;
        byte[] tdk = null;

        try
        {
            // Both keys are derived per user from fixed labels. If derivation throws, the keys
            // stay null and the failure is only logged.
            tsk = deriveAesKey(encryptForUser("time_stamp"));
            tdk = deriveAesKey(encryptForUser("time_diff"));
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }
        if (timestamp == null)
        {
            // no timestamp given; use the one stored in the database
            final SQLiteDatabase db = GlobalVariables.dbHelper
                    .getReadableDatabase();
            final Cursor keyData = db
                    .rawQuery(
                            "SELECT users.time_stamp, users.time_diff FROM users WHERE user_name = ?",
                            new String[]
                            { GlobalVariables.userProfile.getUserName() });

            // With several rows, the last decrypted values win. With none, both stay null and
            // syncTimeOffset receives nulls.
            if (keyData.moveToFirst())
            {
                while (!keyData.isAfterLast())
                {
                    try
                    {
                        time_stamp = keyData.getBlob(keyData
                                .getColumnIndex("time_stamp"));
                        if (time_stamp != null)
                        {
                            time_stamp = ActivityCompat21.a.b(tsk, time_stamp);
                        }
                        decryptedTimeDiff = keyData.getBlob(keyData
                                .getColumnIndex("time_diff"));
                        if (decryptedTimeDiff != null)
                        {
                            decryptedTimeDiff = ActivityCompat21.a.b(tdk,
                                    decryptedTimeDiff);
                        }
                    }

                    catch (Exception e)
                    {
                        new StringBuilder("error: ").append(e.toString());
                        GlobalVariables.logWarning();
                        e.printStackTrace();
                    }
                    keyData.moveToNext();
                }
            }
            timestamp = time_stamp;
            keyData.close();
            db.close();
        }
        else
        {
            // A stamp passed in from the server starts from a zero offset.
            decryptedTimeDiff = longToBytes(0);
            timeFromServer = true;
        }

        final SQLiteDatabase db = GlobalVariables.dbHelper
                .getWritableDatabase();
        // "kk" gives hours 1 to 24, so midnight is written as 24. This differs from the "HH"
        // format used for reading dates.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd kk:mm:ss");
        // The stored stamp is always the local current time, not the timestamp passed in.
        String time_stamp_str = formatter.format(new Date());
        byte[] new_time_stamp = time_stamp_str.getBytes();
        byte[] newTimeOffset = syncTimeOffset(timestamp, decryptedTimeDiff,
                timeFromServer);
        try
        {
            db.execSQL(
                    "UPDATE users SET time_stamp = ?, time_diff = ? WHERE user_name = ?",
                    new Object[]
                    { ActivityCompat21.a.a(tsk, new_time_stamp),
                            ActivityCompat21.a.a(tdk, newTimeOffset),
                            GlobalVariables.userProfile.getUserName() });
            db.close();
        }
        catch (Exception e)
        {
            new StringBuilder("error: ").append(e.toString());
            GlobalVariables.logWarning();
            e.printStackTrace();
        }
        new StringBuilder("new time_stamp: ").append(new String(new_time_stamp));
        GlobalVariables.logDebug();
        // The profile is updated even when the database write failed.
        GlobalVariables.userProfile.storeTimeStamp(new_time_stamp,
                newTimeOffset);

        if (activeAdapter != null)
            activeAdapter.notifyDataSetChanged();
    }

    /**
     * True only when the pack number is recorded as failed for the book. Ids and pack numbers are
     * kept as strings in the map.
     */
    private boolean isFileErrorDownload(int bookId, int packNo)
    {
        if (errorDownloadPacks != null)
        {
            String strBookId = bookId + "";
            String strPackNo = packNo + "";
            if (errorDownloadPacks.containsKey(strBookId))
            {
                new StringBuilder("isFileErrorDownload bookId ").append(strBookId)
                        .append(" packNo ").append(strPackNo).append(": ")
                        .append(errorDownloadPacks.get(strBookId).contains(strPackNo));
                GlobalVariables.logInfo();

                return errorDownloadPacks.get(strBookId)
                        .contains(strPackNo);
            }
            return false;
        }
        return false;
    }

    /**
     * Always sets the flag and returns true, whatever the second argument.
     */
    static boolean markCollectionChanged(MyBookActivity activity, boolean changed)
    {
        activity.collectionChanged = true;
        return true;
    }

    /**
     * When the new theme's asset revision for suffix differs from the known one, queues deletion
     * of the cached page image of the known revision. Returns false when the theme isn't known
     * yet. Example: page "cover", theme 7 and old revision 3 queue appThemeDir +
     * "7/cover_7_3.jpgmeb".
     */
    private boolean removeOutdatedEdition(Theme themeNew, String themePage,
            String suffix)
    {
        String themeDir = AppConfig.appThemeDir + themeNew.themeId + "/";
        if (themeById == null || themeById.size() == 0
                || (!themeById.containsKey(themeNew.themeId)))
        {
            return false;
        }

        new StringBuilder("check edition filename :: ").append(themePage);
        GlobalVariables.logVerbose();
        Theme themeCurrent = themeById.get(themeNew.themeId);
        if (themeNew.getAsset(suffix).revision != themeCurrent
                .getAsset(suffix).revision)
        {
            // delete editionFile
            File editionFile = new File(themeDir + themePage +"_"
                    + themeCurrent.themeId + "_"
                    + themeCurrent.getAsset(suffix).revision + ".jpgmeb");

            // Deletion is queued rather than done at once.
            GlobalVariables.queueDelete(editionFile);

            return true;
        }
        return false;
    }
}
