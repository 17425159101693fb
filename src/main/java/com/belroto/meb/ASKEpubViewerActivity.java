/*
 * Prepares a stored book for the reader screen. It loads the book's row from the local mybooks
 * table, works out the starting pack and page, and makes sure the user and book folders exist.
 * When fewer .mpub files are on disk than the page count and pack size call for, it asks the
 * server for download details and then fetches the file. Server replies arrive in
 * getASKAsyncTaskFinishedResponseString, split by the request-key prefixes bookDownloadStartMeb
 * and downloadBookByUrl; these store keys and URLs, then call openBook and needsPackDownload.
 * openBook derives the keys handed to one of the two epub reader activities, launches it and
 * finishes this screen. Shared fields such as pageCount, packSize, encOptKey, bookFolderUrl and
 * the isDownloading, isReaderStarted and isFinishing flags carry state between lifecycle
 * callbacks, network callbacks and download checks.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat21;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.twmacinta.util.MD5;
import com.belroto.meb.epub.EpubReaderActivity;
import com.belroto.meb.epub.EpubReaderLightModeActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.FileDownloadTask;
import unnamed.HttpRequestTask;
import unnamed.ServerCheckTask;
import unnamed.StringUtils;

/**
 * Waiting screen shown while the pack file and key details are fetched; it stays open only until
 * openBook has launched the reader or an error closes it, and it reports a MYBOOKInvalidToken
 * message back to its caller through setResult.
 */
public class ASKEpubViewerActivity extends ASKActivity {

	/**
	 * Endpoint for bookDownloadStartMeb requests, used both by the blocking call in
	 * requestBookDownload and by the HttpRequestTask started from onCreate's server check.
	 */
	static final String apiUrl = "https://" + AppConfig.webHost + "/private/meb/api/released/index.php";

	/**
	 * Number of failed downloadBookByUrl responses tolerated before switching between the main and
	 * spare URL; the test is retryCount > retryLimit, so with 3 the switch happens on the fourth
	 * failure.
	 */
	private static int retryLimit = 3;

	static {
		new StringBuilder("http://").append(AppConfig.webHost).append("/private/meb/api/released/index.php");
	}

	/**
	 * Set in onCreate's onPostExecute to <book folder>/<paddedBookId>.mpub; openBook reads it, so
	 * openBook must not run before that task has finished.
	 */
	File bookFile;
    String bookFileName;
	/**
	 * Read from the intent extra "bookId", 0 when absent; used as the mybooks key, the bookMap key
	 * and the folder name.
	 */
	int bookId;
	/**
	 * Read from the book_id_offset column and only passed through to the reader intent.
	 */
	private int bookIdOffset;
	private String bookName;
	private String authorName;
	/**
	 * Unpadded decimal book id; the book's files live in storageDir + userName + separator + this
	 * name.
	 */
	private String bookFolderName;
	/**
	 * Base URL the next pack download uses. The bookDownloadStartMeb callback sets it to the main
	 * URL, and the retry logic later swaps it between main and spare. requestBookDownload sets it
	 * directly from book_path and leaves the main and spare fields alone.
	 */
	private String bookFolderUrl;
	private String bookFolderUrlMain;
	private String bookFolderUrlSpare;
	private TextView statusTextView;
	/**
	 * First taken from the intent for the FLAG_SECURE check in onCreate, then overwritten by the
	 * allow_capture_code column before it is passed to the reader.
	 */
	private String allowCaptureCode;
	private String validThroughDate;
	/**
	 * Cycles 0,1,2,3,4 in getASKAsyncTaskProgressUpdate to pick how many dots follow "Loading" on
	 * e-ink screens.
	 */
	private int loadingDotIndex = 0;

	/**
	 * Total pages of the active file: page_count for the main file or alter_page_count when the
	 * alternate file is in use.
	 */
	int pageCount;
	/**
	 * Last page read, from the current_page column; packNum and pageInPack are derived from it in
	 * onCreate.
	 */
	private int currentPage;
	/**
	 * Pack that holds currentPage; a finished download whose key carries this number triggers
	 * openBook.
	 */
	private int packNum;
	private int pageInPack;
	/**
	 * Pages per pack; onCreate forces it to at least 1, so the divisions by it elsewhere never
	 * divide by zero once the row has been loaded.
	 */
	int packSize;

	/**
	 * Holds the server's key while a response is processed; openBook replaces it with the value
	 * recovered from encOptKey, and that value goes to the reader.
	 */
	private String optKey;
	/**
	 * Stored form of the key, read from enc_optkey or alter_enc_optkey, or built from a server
	 * reply. When it is null, openBook first refreshes it with requestBookDownload.
	 */
	private String encOptKey;
	/**
	 * MD5 hex digest built by generatePreOptKey and passed to the reader as "preOptKey".
	 */
	private String preOptKey;
    /**
     * Comma-separated related_book column split into ids; stays null unless the store has the
     * bookstore feature and the column holds text.
     */
    private String[] relatedBooks;
    private int parentPackageId;
    private int seriesId = 0;
    private int seriesIssueId = 0;

	/**
	 * bookId run through StringUtils.padLeft with width 10 and fill "0"; with ".mpub" appended it
	 * names the book's file.
	 */
	String paddedBookId;
	private String buyDate;
	private String downloadDate;
	private String lastOpenDate;
	private String localBuyDate;
	private ProgressBar progressBar1;
	private ProgressBar progressBar2;

	/**
	 * Counts failed downloadBookByUrl responses; it is reset to 0 only when a spare URL exists and
	 * a switch happens, otherwise it keeps growing.
	 */
	private int retryCount = 0;
	/**
	 * True from the moment needsPackDownload decides a download is needed until a
	 * downloadBookByUrl response or cancel clears it. While true, needsPackDownload returns at
	 * once, so only one FileDownloadTask runs at a time.
	 */
	private boolean isDownloading = false;

	/**
	 * Column that receives the open timestamp in onCreate's final step; onCreate switches it to
	 * last_open_date_alter when the alternate file is active.
	 */
	String lastOpenDateColumn;
	private boolean isSample = false;
	/**
	 * Set once the reader has been launched; each later openBook call returns at once, and both
	 * response branches test it before calling openBook, so the reader is started at most once per
	 * screen.
	 */
	private boolean isReaderStarted = false;
	/**
	 * Set by onBackPressed so that any openBook call still arriving from a callback returns
	 * without launching the reader.
	 */
	private boolean isBackPressed = false;

	/**
	 * Set after the reader is launched or when the reader returns result code 0. It makes openBook
	 * and needsPackDownload return early. onCreate's startup task resets it to false after its own
	 * openBook call.
	 */
	boolean isFinishing = false;

	/**
	 * Only fixes the default last-open column; onCreate sets it again and may change it to the
	 * alter column.
	 */
	public ASKEpubViewerActivity() {
		File sdCard = Environment.getExternalStorageDirectory();
		this.lastOpenDateColumn = "last_open_date";
	}

    /**
     * Decides whether the alternate file applies. Returns -2 when the database cannot be opened
     * (after calling finish), -1 when there is no row or alter_file_type is null or empty, 1 when
     * alter_file_type equals activeBookType, and 0 otherwise. For 1 or 0 it also writes
     * is_use_alter and sets subMode on the cached Book2. Example: onCreate passes "mpub", so a row
     * whose alter_file_type is "mpub" gives 1, and any other non-empty value gives 0.
     */
    private int updateAlterFlag(int bookId, String activeBookType) {

        int rowResult =-2 ;
        SQLiteDatabase dbReadable;
        try {
            dbReadable = GlobalVariables.dbHelper.getReadableDatabase();
        } catch (SQLiteException localSQLiteException) {
            finish();
            return rowResult ;
        }
        if (dbReadable == null) {
            finish();
            return rowResult;
        }
        //query the alternate file type of the book
        Cursor cur = dbReadable.rawQuery("SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;", new String[]{GlobalVariables.userProfile.getUserName(), "" + bookId});
        String jsonAlterFileType = null;
        // With no matching row the value stays null and the method returns -1, which onCreate
        // treats like 0 and so reads the main-file columns.
        if (cur.moveToFirst()) {
            jsonAlterFileType = cur.getString(cur.getColumnIndex("alter_file_type"));
        }
        cur.close();
        // compare the alternate type with the requested type
        if (jsonAlterFileType == null || jsonAlterFileType.equals("")) {
            //no alternate file
            return -1;
        } else {
            if (jsonAlterFileType.equals(activeBookType)) {
                //alternate file matches -> use the alternate file
                if (GlobalVariables.bookMap != null  && GlobalVariables.bookMap.containsKey(bookId)) {
                    Book2 currentBook = GlobalVariables.bookMap.get(bookId);
                    currentBook.subMode = 1;
                }
                dbReadable.execSQL(
                        "UPDATE mybooks SET is_use_alter = 1 WHERE user_name = ? AND book_id = ?;",
                        new String[]{GlobalVariables.userProfile.getUserName(), "" + bookId});
                return 1;
            } else if(!jsonAlterFileType.equals(activeBookType)) {
                //alternate file does not match -> use the main file
                if (GlobalVariables.bookMap != null  && GlobalVariables.bookMap.containsKey(bookId)) {
                    Book2 currentBook = GlobalVariables.bookMap.get(bookId);
                    currentBook.subMode = 0;
                }
                dbReadable.execSQL(
                        "UPDATE mybooks SET is_use_alter = 0 WHERE user_name = ? AND book_id = ?;",
                        new String[]{GlobalVariables.userProfile.getUserName(), "" + bookId});
                return 0;
            }
        }
        return  rowResult;

    }

	/**
	 * Builds the pre-key in two MD5 rounds. First the device UUID string is hashed to hex. Then
	 * encDeviceId + userId + bookIdStr + ("1" for a sample, "0" otherwise) + pageCountStr is
	 * hashed and returned as hex. Example: book "42", not a sample, 300 pages gives 32 hex digits,
	 * then the user id, then "420300" before the second hash. Changing the order or any part
	 * changes the result handed to the reader.
	 */
	private String generatePreOptKey(String bookIdStr,boolean isSample ,String pageCountStr) {

		LogD("ASKEpubViewerActivity", "generatePreOptKeyMeb");
        MD5 deviceIdMd5Maker = new MD5();
        try {
            deviceIdMd5Maker.Update(GlobalVariables.deviceUuid.toString(), null);
        } catch (UnsupportedEncodingException localUnsupportedEncodingException1) {
            localUnsupportedEncodingException1.printStackTrace();
        }
        String encDeviceId = deviceIdMd5Maker.asHex();
		LogD("ASKEpubViewerActivity", "encDeviceId = " + encDeviceId);
        String salt = GlobalVariables.userProfile.userId.toString();
		int isSampleInt = isSample?1:0;
		String isSampleStr = Integer.toString(isSampleInt);
		LogD("ASKEpubViewerActivity", "isSampleStr = " + isSampleStr);
		String valuesToMd5ForPreKey = encDeviceId+salt+bookIdStr+isSampleStr+pageCountStr;
		LogD("ASKEpubViewerActivity", "sum preOptKey string BEFORE MD5 = " + valuesToMd5ForPreKey);
        MD5 preOptKeyMd5Maker = new MD5();
        try {
            preOptKeyMd5Maker.Update(valuesToMd5ForPreKey, null);
        } catch (UnsupportedEncodingException localUnsupportedEncodingException1) {
            localUnsupportedEncodingException1.printStackTrace();
        }
        String preOptKey = preOptKeyMd5Maker.asHex();
		LogD("ASKEpubViewerActivity", "preOptKey = " + preOptKey);


		return preOptKey;

	}

	/**
	 * Blocking version of the bookDownloadStartMeb request, used by openBook and needsPackDownload
	 * when a key or URL is missing. It does nothing without an internet connection. On success it
	 * fills optKey, pageCount, bookFolderUrl and encOptKey for the active file, writes both files'
	 * counts and keys to mybooks, records the server's IP and time, and mirrors the values into
	 * the cached Book2.
	 */
	private void requestBookDownload() {
		if(this.checkInternetConnection()) {
            JSONObject jsonObjSend = new JSONObject();
            try {
            	jsonObjSend.put("token", GlobalVariables.userProfile.filePath);
            	jsonObjSend.put("book_id", this.bookId);
            	jsonObjSend.put("app_id", AppConfig.appCode);
            	jsonObjSend.put("app_type_id", AppConfig.storeType);

            	LogD("ASKEpubViewerActivity", jsonObjSend.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = apiUrl;
            String referer = "MyBook";
            GlobalVariables.logDebug();
            // Waits for connectToServerSynchronousMethod to return before parsing. Any
            // JSONException below is only logged, which leaves every field as it was.
            String responseBookDownloadstartmeb = this.connectToServerSynchronousMethod(url, referer, "bookDownloadStartMeb", jsonObjSend, 4000);
            try {
            new StringBuilder("Response bookDownloadStartMeb: ").append(responseBookDownloadstartmeb);
            GlobalVariables.logDebug();
            JSONObject jsonObjRecv = new JSONObject(responseBookDownloadstartmeb);

            LogD("ASKEpubViewerActivity", "jsonObjRecv = " + jsonObjRecv.toString());

            JSONObject jsonObjStatus = jsonObjRecv.getJSONObject("status");
            String message = jsonObjStatus.getString("message");
            Object ObjSuccess = jsonObjStatus.get("success");
            // status.success is cast straight to Boolean, so the server must send a JSON boolean
            // there.
            boolean success = ((Boolean)ObjSuccess).booleanValue();
            LogD("ASKEpubViewerActivity", "success = " + success);
            LogD("ASKEpubViewerActivity", "message = " + message);

            if (success) {
                Book2 currentBook = null;
                // getMode() of the cached book picks the file set: 1 selects the alter_* fields,
                // and any other mode, including no cached book, selects the main fields.
                int activeFileType = 0;
                if (GlobalVariables.bookMap != null  && GlobalVariables.bookMap.containsKey(this.bookId)) {
                    currentBook = GlobalVariables.bookMap.get(this.bookId);
                    activeFileType = currentBook.getMode();
                }
                String jsonOptKey = jsonObjRecv.optString("opt_key");
				int jsonPageCount = jsonObjRecv.getInt("page_count");
                String jsonBookPath = jsonObjRecv.getString("book_path");
                String jsonOptKeyAlter = jsonObjRecv.optString("alter_opt_key");
                // Defaults to -1 when the reply has no alternate file, and that -1 is also what
                // gets written to alter_page_count below.
                int jsonPageCountAlter = jsonObjRecv.optInt("alter_page_count", -1);
                String jsonBookPathAlter = jsonObjRecv.optString("alter_book_path");

                if(activeFileType==1){
                    this.optKey=jsonOptKeyAlter;
                    this.pageCount = jsonPageCountAlter;
                    this.bookFolderUrl= jsonBookPathAlter;
                }else{
                    this.optKey=jsonOptKey;
                    this.pageCount= jsonPageCount;
                    this.bookFolderUrl = jsonBookPath;
                }

                LogD("ASKEpubViewerActivity", "optKey from json = " + this.optKey);
				LogD("ASKEpubViewerActivity", "bookFolderUrl from json = " + this.bookFolderUrl);
				String encOptKey = null;
                String privateKey = GlobalVariables.deviceUuid.toString();
                // optString returns "" for a missing key, and the literal text "null" is excluded
                // too, so the stored key stays null in both cases. The combined text is userName +
                // userId + opt_key; for example user "u", id 7 and key "k" give "u7k". openBook
                // removes the "u7" part again after ActivityCompat21.a.b.
                if (jsonOptKey != null && !"".equals(jsonOptKey) && !"null".equals(jsonOptKey)) {
                    String userName =GlobalVariables.userProfile.getUserName();
                    String sum = userName + GlobalVariables.userProfile.userId + jsonOptKey;
                    LogD("ASKEpubViewerActivity", "sumStr = " + sum);


                    try {
                        encOptKey = ActivityCompat21.a.a(privateKey, sum);
                    } catch (Exception localException1) {
                        localException1.printStackTrace();
                    }
                }

               // Both keys are computed whichever file is active, because both are written to the
               // database.
               String encOptKeyAlter = null;
                if (jsonOptKeyAlter != null && !"".equals(jsonOptKeyAlter) && !"null".equals(jsonOptKeyAlter)) {
                    String userName =GlobalVariables.userProfile.getUserName();
                    String sum = userName + GlobalVariables.userProfile.userId + jsonOptKeyAlter;
                    LogD("ASKEpubViewerActivity", "sumStr = " + sum);


                    try {
                        encOptKeyAlter = ActivityCompat21.a.a(privateKey, sum);
                    } catch (Exception localException1) {
                        localException1.printStackTrace();
                    }
                }

                if(activeFileType==1){
                    this.encOptKey = encOptKeyAlter;
                }else {
                    this.encOptKey = encOptKey;
                }

                String serverDatetime = jsonObjRecv.optString("server_datetime");
                String publicIpAddress = jsonObjRecv.optString("public_ip_address");
                // The reply's public_ip_address and server_datetime are kept in the profile's
                // shortName and longName fields and also written to the users table.
                GlobalVariables.userProfile.shortName = publicIpAddress;
                GlobalVariables.userProfile.longName = serverDatetime;


                try {
                    SQLiteDatabase dbWritable = GlobalVariables.dbHelper.getWritableDatabase();
                    try {
                        // Page counts and the book id are concatenated into the SQL, while the
                        // keys and user name are bound. String.valueOf turns a key that was not
                        // computed into the text "null", not SQL NULL.
                        String query = "UPDATE mybooks SET page_count = " + jsonPageCount + ", alter_page_count = " + jsonPageCountAlter + ", enc_optkey = ?, alter_enc_optkey = ? WHERE user_name = ? AND book_id = " + this.bookId + ";";
                        dbWritable.execSQL(query, new Object[]{String.valueOf(encOptKey), String.valueOf(encOptKeyAlter), GlobalVariables.userProfile.getUserName()});
                        dbWritable.execSQL("UPDATE users SET public_ip_address = ?, public_ip_capture_datetime = ? WHERE user_name = ?;", new Object[]{publicIpAddress, serverDatetime, GlobalVariables.userProfile.getUserName()});
                    } catch (SQLiteException localSQLiteException) {
                        localSQLiteException.printStackTrace();
                    } finally {
                        // The finally block closes the writable database even when an update
                        // fails; the outer catch covers getWritableDatabase itself failing.
                        dbWritable.close();
                    }
                } catch(SQLiteException localSQLiteException3){
                    localSQLiteException3.printStackTrace();
                }



                // The cached Book2 stores the main page count in readCount, the alternate count in
                // altProgress, and the two key values in filePath and offlinePath.
                if(currentBook != null) {
                    currentBook.readCount = jsonPageCount;
                    currentBook.altProgress = jsonPageCountAlter;
                    currentBook.filePath = encOptKey;
                    currentBook.offlinePath = encOptKeyAlter;
                } else {
                    GlobalVariables.logWarning();
                }
                GlobalVariables.incrementUpdateCount();

            } else {
                new StringBuilder("success false, message = '").append(message).append("'");
                GlobalVariables.logDebug();
                // A MYBOOKInvalidToken message leads to the session dialog, whose OK button logs
                // out; any other failure only shows its message.
                if("MYBOOKInvalidToken".equals(message)) {
                    this.showSessionExpired();
                } else {
                    this.showAlertMessage("Connection Error , "+message);
                }
            }
        } catch (JSONException e){
                GlobalVariables.logError();
                e.printStackTrace();
            }

        }
	}

    /**
     * Checks the pack files on the device and starts downloading a missing one.
     * @return true if a pack still has to be downloaded or the screen is closing, false if all packs are on the device
     * */
	private boolean needsPackDownload() {

		// Returning true here tells the callers that a download is still pending, which stops them
		// from starting a second FileDownloadTask while one runs or after the screen began
		// closing.
		if(this.isDownloading || this.isFinishing) {
			return true;
		}

        if (GlobalVariables.userProfile == null) {
            GlobalVariables.loadUserProfile((Context) this);
        }
        // Ceiling division for the pack count: 250 pages with packSize 100 gives 2 with remainder
        // 50, so 3 packs.
        int expectedNumOfPacks = this.pageCount / this.packSize;
        String bookFolderPath = AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + this.bookFolderName;

		int remain = this.pageCount % this.packSize;
		if (remain > 0) {
			expectedNumOfPacks += 1;
		}
		int bookPackPathIndex = 0;
		Boolean isNeededToDownload = false;
		// Every existence check in this method, including the three loops, builds the same path
		// <paddedBookId>.mpub, so the decision depends on that one file.
		String bookFileName = this.paddedBookId + ".mpub";
		String bookPackPath = bookFolderPath + "/" + bookFileName;
		File bookPackFile = new File(bookPackPath);
		if (!bookPackFile.exists()) {
			isNeededToDownload = true;
		}
		if (!isNeededToDownload) {
			int l = this.currentPage / packSize;
			// The bound (pageCount-1)/packSize uses integer division, so Math.ceil sees a whole
			// number. For 250 pages and packSize 100 it is 2, and the loop starts at
			// currentPage/packSize.
			for (bookPackPathIndex = l; bookPackPathIndex <= Math.ceil((this.pageCount-1) / this.packSize); bookPackPathIndex++) {
				bookFileName = this.paddedBookId + ".mpub";
				bookPackPath = bookFolderPath + "/" + bookFileName;
				bookPackFile = new File(bookPackPath);
				if (!bookPackFile.exists()) {
					LogD("ASKEpubViewerActivity", "bookPackPath not found: " + bookPackPath);
					isNeededToDownload = true;
					break;
				} else {
					LogD("ASKEpubViewerActivity", "1 bookPackPath found in device: " + bookPackPath);
					isNeededToDownload = false;
				}
			}
		}

		if (!isNeededToDownload) {
			for (bookPackPathIndex = 0; bookPackPathIndex <= Math.ceil((this.pageCount-1) / this.packSize); bookPackPathIndex++) {
				bookFileName = this.paddedBookId + ".mpub";
				bookPackPath = bookFolderPath + "/" + bookFileName;
				bookPackFile = new File(bookPackPath);
				if (!bookPackFile.exists()) {
					LogD("ASKEpubViewerActivity", "bookPackPath not found: " + bookPackPath);
					isNeededToDownload = true;
					break;
				} else {
					LogD("ASKEpubViewerActivity", "2 bookPackPath found in device: " + bookPackPath);
					isNeededToDownload = false;
				}
			}
		}

		if (!isNeededToDownload) {
			// Third pass, over indices 0 to expectedNumOfPacks-1; bookPackPathIndex keeps its
			// value after a loop and later becomes part of the request key.
			for (bookPackPathIndex = 0; bookPackPathIndex < expectedNumOfPacks; bookPackPathIndex++) {
				bookFileName = this.paddedBookId + ".mpub";
				bookPackPath = bookFolderPath + "/" + bookFileName;
				bookPackFile = new File(bookPackPath);
				if (!bookPackFile.exists()) {
					LogD("ASKEpubViewerActivity", "bookPackPath not found: " + bookPackPath);
					isNeededToDownload = true;
					break;
				} else {
					LogD("ASKEpubViewerActivity", "3 bookPackPath found in device: " + bookPackPath);
					isNeededToDownload = false;
				}
			}
		}

		// isDownloading is set even when the URL is still missing, so later calls return early
		// until a downloadBookByUrl cancel or response clears it.
		if (isNeededToDownload) {
			LogD("Check", "---- foundUndownloadPage");
			if(this.bookFolderUrl == null || this.bookFolderUrl.isEmpty()){
				this.requestBookDownload();
			}
			this.isDownloading = true;
		} else {
			LogD("Check", "---- not foundUndownloadPage");
			// When nothing is missing, deleteFilesInDirectory is called on the book folder with
			// the padded id as a "start" prefix, once for "txt" and once for "mpubtmp".
			if (Build.VERSION.SDK_INT >= 9) {
			// delete leftover .txt files
				GlobalVariables.deleteFilesInDirectory(
						new File(bookFolderPath),
						"start",
						StringUtils.padLeft(""+this.bookId, 10, "0"),
						"txt",
						false
						);
			// delete leftover .mpubtmp files
				GlobalVariables.deleteFilesInDirectory(
						new File(bookFolderPath),
						"start",
						StringUtils.padLeft(""+this.bookId, 10, "0"),
						"mpubtmp",
						false
						);
			}
		}

		if (isNeededToDownload) {
			if (!this.isFinishing) {
				// A download can only start with a known URL and folder name; otherwise the
				// blocking requestBookDownload below fetches the details without starting a
				// download itself.
				if (bookFolderUrl != null && !bookFolderUrl.isEmpty() && this.bookFolderName != null) {
					String[] tokens = bookFolderUrl.split("/");
					// split drops trailing empty strings, so both "a/b/c/" and "a/b/c" yield
					// ["a","b","c"] and the second-to-last entry "b" is taken. That segment is
					// padded and appended to bookFolderUrl with ".mpub" to form the file URL.
					String bookFolderUrlStr = tokens[tokens.length - 2];
					String fileNameWithZeroPad = StringUtils.padLeft(String.valueOf(bookFolderUrlStr), 10, "0");
					final String fileNameWithZeroPadFinal = fileNameWithZeroPad;
					String bookFileNameToDownload = ((Object)this.paddedBookId)+".mpub";
					final String bookUrlToDownload = bookFolderUrl+fileNameWithZeroPadFinal+".mpub";
					bookPackPath = AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + this.bookFolderName + "/" + bookFileNameToDownload;
					final String bookPackPathFinal = bookPackPath;
					// The key carries the pack index after the slash, and the response handler
					// parses it to compare with packNum. When the very first existence check
					// fails, the loops are skipped and the key is "downloadBookByUrl/0".
					final String requestKey = "downloadBookByUrl"+"/"+bookPackPathIndex;
					final File folderDirectory = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + this.bookFolderName);

					// Folder work runs off the main thread. A plain file sitting at the folder
					// path is removed before mkdirs, and the download starts in onPostExecute only
					// after the folder is in place.
					new AsyncTask<Void, Integer, Void>(){

			            @Override
			            protected final Void doInBackground(Void[] neverUsed_) {
							if(!folderDirectory.isDirectory()) {
								if(folderDirectory.exists()) {
									GlobalVariables.deleteFileSafely(folderDirectory);
								}
								folderDirectory.mkdirs();
							}
							return null;
			            }

			            @Override
			            protected final void onPostExecute(Void result) { 
							new FileDownloadTask(requestKey, bookPackPathFinal, ASKEpubViewerActivity.this).execute(bookUrlToDownload);
			            }
					}.execute();
					
				} else {
					this.requestBookDownload();
				}
			}
		}
		return isNeededToDownload;
	}

	/**
	 * The dialog's OK button calls logout, which returns the invalid-token message to the
	 * launching activity and closes this screen.
	 */
	private void showSessionExpired() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Connection Error");
		builder.setIcon(R.drawable.ic_meb);
		builder.setMessage("User's connect lost,please login again." +"\n\n "+ "การเชื่อมต่อขัดข้อง กรุณา login ใหม่อีกครั้ง");
		final ASKEpubViewerActivity activity = this;
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	activity.logout();
		    }
		});
		builder.show();
	}

    /**
     * open meb reader
     * */
	public final void openBook() {

		boolean isBookFileFound;
		File bookFileToOpen;

		 if (this.isBackPressed == true) {
			 GlobalVariables.logInfo();
			return;
		}
		LogD("ASKEpubViewerActivity", "openBook");

		if(this.isReaderStarted || this.isFinishing) {
			return;
		}
		String categoryIdStr = Integer.toString(0);
		String publisherIdStr = Integer.toString(0);

		// A missing stored key is first refreshed with the blocking server call, which may set
		// encOptKey.
		if(this.encOptKey == null) {
			this.requestBookDownload();
		}
		String bookIdStr = Integer.toString(this.bookId);
		// Relies on bookFileName having been set in onCreate's onPostExecute; every caller runs
		// after that point.
		String bookFileNameWithoutExt = this.bookFileName.replace(".mpub", "");
		String packNumStr = Integer.toString(this.packNum);
		String bookFolderPath = AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + this.bookFolderName;
        String privateKey = GlobalVariables.deviceUuid.toString();

        if (this.encOptKey != null) {
            String decryptedOptKey;
            try {
                // The stored key and the device UUID go to ActivityCompat21.a.b. If this throws or
                // returns null, the key is refreshed from the server once and tried again. If it
                // is still null, the method returns and the waiting screen stays open.
                decryptedOptKey = ActivityCompat21.a.b(privateKey, this.encOptKey);
            } catch (Exception localException) {
                localException.printStackTrace();
                decryptedOptKey = null;
            }
            if (decryptedOptKey == null) {
                this.requestBookDownload();
                if (this.encOptKey == null) {
                    return;
                }
                try {
                    decryptedOptKey = ActivityCompat21.a.b(privateKey, this.encOptKey);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
            if (decryptedOptKey == null) {
                return;
            }

            // replace removes every occurrence of userName + userId from the recovered text,
            // undoing the prefix added when the key was stored; for example "u7k" becomes "k".
            this.optKey = (decryptedOptKey.replace(GlobalVariables.userProfile.getUserName() + GlobalVariables.userProfile.userId, ""));
            this.preOptKey  = generatePreOptKey(bookIdStr,this.isSample,Integer.toString(this.pageCount));
            int expectedNumOfPacks = this.pageCount / this.packSize;
            int remain = this.pageCount % this.packSize;
            if (remain > 0) {
                expectedNumOfPacks += 1;
            }

            // If bookFile is missing, the fallback loop checks <paddedBookId>.mpub in the folder
            // expectedNumOfPacks-1 times. With a single pack it runs zero times.
            isBookFileFound = this.bookFile.exists();
            bookFileToOpen = this.bookFile;
            if (!isBookFileFound) {
                for (int i = 0; i < expectedNumOfPacks - 1; i++) {
                    packNumStr = Integer.toString(i);
                    bookFileNameWithoutExt = this.paddedBookId + ".mpub";
                    bookFolderPath = AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + this.bookFolderName;
                    File nextBookFile2 = new File(bookFolderPath, bookFileNameWithoutExt);
                    if (nextBookFile2.exists()) {
                        bookFileToOpen = nextBookFile2;
                        isBookFileFound = true;
                        break;
                    }
                }

            }

            if (isBookFileFound) {
                if (GlobalVariables.userProfile == null) {
                    GlobalVariables.loadUserProfile((Context) this);
                }
                // The profile's epubLightMode setting picks which reader activity receives all the
                // values below.
                Intent theIntent = new Intent(this, GlobalVariables.userProfile.epubLightMode ? EpubReaderLightModeActivity.class : EpubReaderActivity.class);
                theIntent.putExtra("bookIdStr", bookIdStr);
                theIntent.putExtra("bookIdOffset", this.bookIdOffset);
                theIntent.putExtra("categoryIdStr", categoryIdStr);
                theIntent.putExtra("publisherIdStr", publisherIdStr);
                theIntent.putExtra("buyDate", this.buyDate);
                theIntent.putExtra("downloadDate", this.downloadDate);
                theIntent.putExtra("lastOpenDate", this.lastOpenDate);
                theIntent.putExtra("localBuyDate", this.localBuyDate);
                theIntent.putExtra("bookFileNameWithoutExt", bookFileNameWithoutExt);
                theIntent.putExtra("packNumStr", packNumStr);
                theIntent.putExtra("bookFolderPath", bookFolderPath);
                theIntent.putExtra("bookFileNamePattern", this.paddedBookId + "_");
                theIntent.putExtra("expectedNumOfPacks", expectedNumOfPacks);
                theIntent.putExtra("packSize", this.packSize);
                theIntent.putExtra("bookName", this.bookName);
                theIntent.putExtra("authorName", this.authorName);
                theIntent.putExtra("categoryName", (String) null);
                theIntent.putExtra("publisherName", (String) null);
                theIntent.putExtra("pageInPack", this.pageInPack);
                theIntent.putExtra("currentPage", this.currentPage);
                theIntent.putExtra("pageCount", this.pageCount);
                theIntent.putExtra("preOptKey", this.preOptKey);
                theIntent.putExtra("optKey", this.optKey);
                theIntent.putExtra("source", bookFolderPath+"/"+bookFileNameWithoutExt + ".mpub");
                theIntent.putExtra("allowCaptureCode", this.allowCaptureCode);
                theIntent.putExtra("valid_through_date", this.validThroughDate);
                theIntent.putExtra("series_id", this.seriesId);
                theIntent.putExtra("series_issue_id", this.seriesIssueId);

                // The isOpenFromPreviousIssue flag from the intent that opened this screen is
                // passed on to the reader unchanged.
                boolean isOpenFromPreviousIssue = getIntent().getBooleanExtra("isOpenFromPreviousIssue", false);
                theIntent.putExtra("isOpenFromPreviousIssue", isOpenFromPreviousIssue);

                theIntent.putExtra("related_books", this.relatedBooks);
                theIntent.putExtra("parent_package_id", this.parentPackageId);
                theIntent.putExtra("isSample", this.isSample);
                theIntent.setAction("android.intent.action.VIEW");
                theIntent.setData(Uri.fromFile(bookFileToOpen));
                // Request code 0; the reader's result comes back through onActivityResult, which
                // forwards its message and closes this screen on result code 0.
                this.startActivityForResult(theIntent, 0);
                MyBookActivity.activityStarted = false;

                this.isReaderStarted = true;

            }
        }
        // Once the reader is up this screen finishes, and isFinishing makes any pending download
        // callback skip further work.
        if(this.isReaderStarted) {
			this.isFinishing = true;
			this.finish();
		}
	}

	@Override
	public void getASKAsyncTaskCancel(final String response) {

		String receiverKey = response;
		if(receiverKey.startsWith("downloadBookByUrl")) {
			this.isDownloading = false;
		}

	}

	@Override
	public void getASKAsyncTaskFinishedResponseString(String requestKey, String receivedString) {

		boolean success = false;
		JSONObject jsonObjRecv = null;
		String message = null;
		if(GlobalVariables.userProfile == null) {
			LogD("ASKActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile((Context) this);
		}
		if(receivedString != null) {
			try {
				// When parsing fails, message stays null and success stays false, so the reply is
				// handled as a failure below.
				jsonObjRecv = new JSONObject(receivedString);
				LogD("ASKEpubViewerActivity", "jsonObjRecv = "+ jsonObjRecv.toString());
				JSONObject jsonObjStatus = jsonObjRecv.getJSONObject("status");
				message = jsonObjStatus.getString("message");
				
				Object ObjSuccess = jsonObjStatus.get("success");
				success = ((Boolean)ObjSuccess).booleanValue();
				LogD("ASKEpubViewerActivity", "success = " + success);
				LogD("ASKEpubViewerActivity", "message = " + message);
				
			} catch (JSONException e) {
				e.printStackTrace();
				if(receivedString == null) {
					this.showAlertMessage("Connection timeout, cannot download this book");
					this.finish();
					return;
				}
			}
			
		} else {
			message = "conntection timeout";
		}

		// bookDownloadStartMeb failures are reported in their own branch below; every other failed
		// key, including each failed pack download, shows an alert here.
		if(!success && !requestKey.startsWith("bookDownloadStartMeb")) {
			new StringBuilder("Key: ").append(requestKey).append(", success false, massage: '").append(message).append("'");
			GlobalVariables.logDebug();
			new StringBuilder("\"MYBOOKInvalidToken\".equals(message) = ").append("MYBOOKInvalidToken".equals(message));
			GlobalVariables.logDebug();
			if("MYBOOKInvalidToken".equals(message)) { 
				this.showSessionExpired();
			} else {
				this.showAlertMessage("Connection Error , "+message);
			}
		}

		if(requestKey.startsWith("downloadBookByUrl")) {
			Book2 currentBook = null;
			this.isDownloading = false;
			// tokens has room for exactly two parts, matching keys built as
			// downloadBookByUrl/<index>.
			StringTokenizer st = new StringTokenizer(requestKey, "/");
			   String[] tokens = new String[2];
			   int tokensLen = 0;
			   while(st.hasMoreElements()) {
			       tokens[tokensLen] = st.nextToken();
			       ++tokensLen;
			   }
			String bookFileNameToDownload = tokens[1];
			if(GlobalVariables.bookMap != null) {
				currentBook = GlobalVariables.bookMap.get(this.bookId);
			}
			if(currentBook != null) {
				// countFiles is called on the cached book after each finished download, whatever
				// its result.
				currentBook.countFiles();
				GlobalVariables.incrementUpdateCount();
			}
			
			// A full disk ends the flow: the dialog closes the screen on OK, and the return skips
			// the retry logic and further downloads.
			if(message != null && message.contains("NotEnoughSpaceError")) {
				final ASKEpubViewerActivity activity = this;
				this.showAlertDialog("Not enough space", "There is not enough free space in disk."+"\n\n"+"คุณมีพื้นที่ในอุปกรณ์ไม่เพียงพอ ", 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}
						});
				return;
				
			}
			
			if (success == false) {
				retryCount++;
			}

			// Example with retryLimit 3: failures one to three keep the URL, and the fourth swaps
			// main and spare and resets the count. Without a spare URL nothing swaps and the count
			// keeps growing, while needsPackDownload below retries the same URL.
			if (retryCount > retryLimit) {
				//switch between the main and the spare download url
				GlobalVariables.logVerbose();
				if (this.bookFolderUrlSpare != null && !this.bookFolderUrlSpare.isEmpty()) {

					if (bookFolderUrl.equals(this.bookFolderUrlMain)) {
						new StringBuilder("errorDownloadPack bookFolderUrl_spare ").append(this.bookFolderUrlSpare);
						GlobalVariables.logVerbose();
						bookFolderUrl = this.bookFolderUrlSpare;
					} else {
						new StringBuilder("errorDownloadPack bookFolderUrl_main ").append(this.bookFolderUrlMain);
						GlobalVariables.logVerbose();
						bookFolderUrl = this.bookFolderUrlMain;
					}
					retryCount = 0;
				}
			}

			// The index after the slash must be numeric. When it equals packNum, the pack holding
			// the current page is present, so the reader can open before the remaining packs
			// arrive.
			int packNum_from_request = Integer.valueOf(bookFileNameToDownload).intValue();
			// received downloaded pack number is equal to the packNum
			// needed to download then open it!
			if ((packNum_from_request == this.packNum) && !this.isReaderStarted) {
				this.openBook();
			}
			// Compares the number of files accepted by MpubFileFilter with the ceiling of
			// pageCount / packSize. Fewer means another needsPackDownload round; otherwise the
			// book is opened.
			int numberOfPacks = listFiles(new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + this.bookFolderName), new MpubFileFilter(), false).size();
			int expectedNumOfPacks = this.pageCount / this.packSize;
			int remain = this.pageCount % this.packSize;
			if (remain > 0) {
				expectedNumOfPacks+=1;
			}
			LogD("ASKEpubViewerActivity", "numberOfPacks/expectedNumOfPacks = " + numberOfPacks + "/" + expectedNumOfPacks);
			if (numberOfPacks < expectedNumOfPacks) {
				needsPackDownload();
			} else {
				LogD("ASKEpubViewerActivity", "All file download has been finished");
				if (!this.isReaderStarted) {
					this.openBook();
				}
			}
		} else if(requestKey.startsWith("bookDownloadStartMeb")){
			// The book id is taken from the key only for logging; the branch works on this.bookId.
			String bookIdStr = requestKey.split("/")[1];
			LogD("ASKEpubViewerActivity", "bookIdStr from downloadStartMeb response = "+ bookIdStr);
					if (success) {
						Book2 currentBook = null;

						int activeFileType = 0;
						if (GlobalVariables.bookMap != null && GlobalVariables.bookMap.containsKey(this.bookId)) {
							currentBook = GlobalVariables.bookMap.get(this.bookId);
							activeFileType = currentBook.getMode();
						}

						String jsonOptKey = jsonObjRecv.optString("opt_key");


						// Unlike the blocking path, a missing page_count gives 0 here instead of
						// an exception, and the spare URLs are also read.
						int jsonPageCount = jsonObjRecv.optInt("page_count");
						String jsonBookPath = jsonObjRecv.optString("book_path");
						String jsonOptKeyAlter = jsonObjRecv.optString("alter_opt_key");
						int jsonPageCountAlter = jsonObjRecv.optInt("alter_page_count", -1);
						String jsonBookPathAlter = jsonObjRecv.optString("alter_book_path");
						String jsonBookPathSpare = jsonObjRecv.optString("book_path_spare");
						String jsonBookPathAlterSpare = jsonObjRecv.optString("alter_book_path_spare");

						if (activeFileType == 1) {
							this.optKey = jsonOptKeyAlter;
							this.pageCount = jsonPageCountAlter;
							this.bookFolderUrlMain = jsonBookPathAlter;
							this.bookFolderUrlSpare = jsonBookPathAlterSpare;

						} else {
							this.optKey = jsonOptKey;
							this.pageCount = jsonPageCount;
							this.bookFolderUrlMain = jsonBookPath;
							this.bookFolderUrlSpare = jsonBookPathSpare;
						}

						//initial using main domain
						this.bookFolderUrl = this.bookFolderUrlMain;

						LogD("ASKEpubViewerActivity", "optKey from json = " + this.optKey);
						LogD("ASKEpubViewerActivity", "bookFolderUrl from json = " + this.bookFolderUrl);
						String encOptKey = null;
						String privateKey = GlobalVariables.deviceUuid.toString();
						if (jsonOptKey != null && !"".equals(jsonOptKey) && !"null".equals(jsonOptKey)) {
							String userName = GlobalVariables.userProfile.getUserName();
							String sum = userName + GlobalVariables.userProfile.userId + jsonOptKey;
							LogD("ASKEpubViewerActivity", "sumStr = " + sum);

							try {
								encOptKey = ActivityCompat21.a.a(privateKey, sum);
							} catch (Exception localException1) {
								localException1.printStackTrace();
							}
						}

						String encOptKeyAlter = null;
						if (jsonOptKeyAlter != null && !"".equals(jsonOptKeyAlter) && !"null".equals(jsonOptKeyAlter)) {
							String userName = GlobalVariables.userProfile.getUserName();
							String sum = userName + GlobalVariables.userProfile.userId + jsonOptKeyAlter;
							LogD("ASKEpubViewerActivity", "sumStr = " + sum);

							try {
								encOptKeyAlter = ActivityCompat21.a.a(privateKey, sum);
							} catch (Exception localException1) {
								localException1.printStackTrace();
							}
						}

						if (activeFileType == 1) {
							this.encOptKey = encOptKeyAlter;
						} else {
							this.encOptKey = encOptKey;
						}

						String serverDatetime = jsonObjRecv.optString("server_datetime");
						String publicIpAddress = jsonObjRecv.optString("public_ip_address");
						GlobalVariables.userProfile.shortName = publicIpAddress;
						GlobalVariables.userProfile.longName = serverDatetime;

						try {
							SQLiteDatabase dbWritable = GlobalVariables.dbHelper.getWritableDatabase();
							try {
								String query = "UPDATE mybooks SET page_count = " + jsonPageCount + ", alter_page_count = " + jsonPageCountAlter + ", enc_optkey = ?, alter_enc_optkey = ? WHERE user_name = ? AND book_id = " + this.bookId + ";";
								dbWritable.execSQL(query, new Object[]{String.valueOf(encOptKey), String.valueOf(encOptKeyAlter), GlobalVariables.userProfile.getUserName()});
								dbWritable.execSQL("UPDATE users SET public_ip_address = ?, public_ip_capture_datetime = ? WHERE user_name = ?;", new Object[]{publicIpAddress, serverDatetime, GlobalVariables.userProfile.getUserName()});
							} catch (SQLiteException localSQLiteException) {
								localSQLiteException.printStackTrace();
							} finally {
								dbWritable.close();
							}
						} catch (SQLiteException localSQLiteException3) {
							localSQLiteException3.printStackTrace();
						}

						GlobalVariables.incrementUpdateCount();

                        bookFileName = this.paddedBookId + ".mpub";
						// openBook runs before needsPackDownload. If a file is already on disk the
						// reader launches and isFinishing is set, so needsPackDownload then
						// returns without downloading.
						if (!this.isReaderStarted) {
							this.openBook();
						}
						needsPackDownload();
					} else {
						if ("MYBOOKInvalidToken".equals(message)) {
							this.showSessionExpired();
						} else {
							this.showAlertMessage("Connection Error , " + message);
						}
					}
				}

		super.getASKAsyncTaskFinishedResponseString(requestKey, receivedString);
	}

	@Override
	public void getASKAsyncTaskProgressUpdate(int progress) {

		if(AppConfig.isEinkReader) {
			if(loadingDotIndex==0) statusTextView.setText("Loading.");
			if(loadingDotIndex==1) statusTextView.setText("Loading..");
			if(loadingDotIndex==2) statusTextView.setText("Loading...");
			if(loadingDotIndex==3) statusTextView.setText("Loading....");
			if(loadingDotIndex==4) statusTextView.setText("Loading.....");

			loadingDotIndex++;
			if(loadingDotIndex==5) loadingDotIndex = 0;

			this.progressBar2.setMax(5);
			progress = progress / 20;
		} else {
			this.progressBar2.setMax(100);
		}

		this.progressBar2.setProgress(progress);
	}

	@Override
	public void logout() {
		GlobalVariables.logDebug();
		Intent data = new Intent();
		data.putExtra("message", "MYBOOKInvalidToken");
		super.setResult(RESULT_OK, data);
		super.finish();		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.getStringExtra("message") != null) {
			Intent result = new Intent();
			result.putExtra("message", data.getStringExtra("message"));
			setResult(RESULT_OK, result);
		} else {
			GlobalVariables.logDebug();
		}
		if (resultCode == 0) {
			this.isFinishing = true;
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			super.finish();
			LogD("ASKEpubViewerActivity", "back to My Shelf...");
		}

	}

	@Override
	public void onBackPressed() {
		this.isBackPressed = true;
		MyBookActivity.activityStarted = false;
		super.onBackPressed();		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if(GlobalVariables.userProfile == null) {
			LogD("ASKEpubViewerActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile((Context) this);
		}


		//Prevent screen sleep - sleep mode
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//** Show ASKEpubViewerLayout for waiting while pack file, encryption key and related information has been downloaded.
		this.bookId = this.getIntent().getIntExtra("bookId", 0);
		this.allowCaptureCode = this.getIntent().getStringExtra("allowCaptureCode");
		this.validThroughDate = this.getIntent().getStringExtra("valid_through_date");

		// On Honeycomb and later, FLAG_SECURE blocks screenshots unless Book2.verifyHash accepts
		// the user id, book id and capture code from the intent.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			boolean isUserAllowCapture = Book2.verifyHash(GlobalVariables.userProfile.userId, Integer.toString(this.bookId), this.allowCaptureCode);
			if (!isUserAllowCapture) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}
		}

		if(AppConfig.isEinkReader) {
			setContentView(R.layout.einkaskpdfviewerlayout);
		} else {
			setContentView(R.layout.askpdfviewerlayout);
		}
		this.statusTextView = (TextView) this.findViewById(R.id.statusTextView);
		if(!AppConfig.isEinkReader) {
			this.progressBar1 = (ProgressBar) this.findViewById(R.id.progressBar1);
			this.progressBar1.setVisibility(View.VISIBLE);
		} else {
			this.statusTextView.setText("Loading");
		}
		this.progressBar2 = (ProgressBar) this.findViewById(R.id.progressBar2);
		this.progressBar2.setVisibility(View.VISIBLE);
		// isPaused comes from ASKActivity and is kept in step by onPause and onResume.
		this.isPaused = false;

		this.optKey = null;

		String bookIdStr = Integer.toString(this.bookId);

		if (GlobalVariables.dbHelper == null) {
			LogD("ASKEpubViewerActivity", "ERROR! loading GlobalVariables.dbHelperObj is NULL!");
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			this.finish();
			return;
		}
		SQLiteDatabase dbReadable;
		try {
			dbReadable = GlobalVariables.dbHelper.getReadableDatabase();
		} catch (SQLiteException localSQLiteException) {
			finish();
			return;
		}
		if (dbReadable == null) {
			finish();
			return;
		}
		try {
			int bookIdInt = Integer.parseInt(bookIdStr);
				this.lastOpenDateColumn = "last_open_date";

			if(GlobalVariables.bookMap != null  && GlobalVariables.bookMap.containsKey(bookIdInt)) {
				GlobalVariables.bookMap.get(bookIdInt);
			} else {
				Cursor cur = dbReadable.rawQuery("SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;", new String[]{GlobalVariables.userProfile.getUserName(), ""+bookIdStr});
				if (cur.moveToFirst()) {
					cur.getInt(cur.getColumnIndex("is_use_alter"));
				}
				cur.close();
			}
			// The alternate-file decision picks the columns read below: 1 selects the alter_*
			// columns and the alter last-open column, while 0 or -1 keep the main ones.
			int alterFlag = this.updateAlterFlag(bookIdInt,"mpub");
			if (alterFlag == -2) {
				finish();
				return;
			}
			String pageCountColumnName;
			String packSizeColumnName;
			String optKeyColumnName;

			if(alterFlag ==1){
				this.lastOpenDateColumn = "last_open_date_alter";
				pageCountColumnName = "alter_page_count";
				packSizeColumnName = "alter_pack_size";
				optKeyColumnName = "alter_enc_optkey";

			}else{
				pageCountColumnName = "page_count";
				packSizeColumnName = "pack_size";
				optKeyColumnName = "enc_optkey";
			}
			Cursor cur = dbReadable.rawQuery("SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;", new String[]{GlobalVariables.userProfile.getUserName(), bookIdStr});
			// Each matching row overwrites the fields, so the last row wins. With no row the
			// fields keep their defaults, and packSize 0 is raised to 1 by the check after the
			// loop.
			cur.moveToFirst();
			while (!cur.isAfterLast()) {

				this.bookName = cur.getString(cur.getColumnIndex("book_name"));
				this.authorName = cur.getString(cur.getColumnIndex("author"));
				LogD("ASKEpubViewerActivity", "cur.getInt(11) = "+ cur.getInt(11));
				int jsonIsSample = cur.getInt(cur.getColumnIndex("is_sample"));
				this.isSample = (jsonIsSample == 0 ? false : true);
				this.buyDate = cur.getString(cur.getColumnIndex("buy_date"));
				this.downloadDate = cur.getString(cur.getColumnIndex("download_date"));
				this.lastOpenDate = cur.getString(cur.getColumnIndex(this.lastOpenDateColumn));
				this.localBuyDate = cur.getString(cur.getColumnIndex("local_buy_date"));
				this.encOptKey = cur.getString(cur.getColumnIndex(optKeyColumnName));
				this.currentPage = cur.getInt(cur.getColumnIndex("current_page"));

				this.pageCount = cur.getInt(cur.getColumnIndex(pageCountColumnName));
				this.packSize = cur.getInt(cur.getColumnIndex(packSizeColumnName));
				this.bookIdOffset = cur.getInt(cur.getColumnIndex("book_id_offset"));
				this.allowCaptureCode = cur.getString(cur.getColumnIndex("allow_capture_code"));

				this.seriesId = cur.getInt(cur.getColumnIndex("series_id"));
				this.seriesIssueId = cur.getInt(cur.getColumnIndex("series_issue_id"));

				// Related books are read only for stores with the bookstore feature; the literal
				// text "null" counts as none.
				if(AppConfig.storeFeatures.contains("bookstore")) {
					String jsonRelatedBooks = cur.getString(cur.getColumnIndex("related_book"));
                    if (jsonRelatedBooks != null && !"null".equals(jsonRelatedBooks)) {
						new StringBuilder("related book = ").append(jsonRelatedBooks);
						GlobalVariables.logVerbose();
                        if (jsonRelatedBooks != null && !jsonRelatedBooks.isEmpty()) {
                            this.relatedBooks = jsonRelatedBooks.split(",");
                        }

                    }
				}
				this.parentPackageId = cur.getInt(cur.getColumnIndex("parent_package_book_id"));

				if(this.packSize <= 0) {
					this.packSize = 1;
				}

				// Sample copies get " - sample" appended to the title passed to the reader.
				if(this.isSample) {
					this.bookName += " - sample";
				}
				cur.moveToNext();
			}
			cur.close();
			
			if(this.packSize <= 0) {
				this.packSize = 1;
			}
		} finally {
			dbReadable.close();
		}

		// Example: currentPage 250 and packSize 100 give packNum 2 and pageInPack 50. Page 0 gives
		// 0 and 0, the same values the formula would produce.
		if(this.currentPage == 0) {
			this.packNum = 0;
			this.pageInPack = 0;
		} else {
			this.packNum = this.currentPage / this.packSize;
			this.pageInPack = this.currentPage % this.packSize;
		}
		LogD("ASKEpubViewerActivity", "this.currentPage = " + this.currentPage);
		LogD("ASKEpubViewerActivity", "this.packSize = " + this.packSize);
		LogD("ASKEpubViewerActivity", "this.packNum = " + this.packNum);
		LogD("ASKEpubViewerActivity", "this.pageInPack = " + this.pageInPack);
		
    // Creates the user's library folder in the background; nothing waits for this task.
    final File libraryDir = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName());

    final ASKEpubViewerActivity self = this;
	new AsyncTask<Void, Integer, Void>(){

		@Override
		protected final Void doInBackground(Void[] neverUsed_) {
			if(!libraryDir.isDirectory()) {
				self.LogD("ASKEpubViewerActivity", "mkdir = "+ libraryDir);
				libraryDir.mkdirs();
			}
			return null;
		}
	}.execute();
	
	this.paddedBookId = StringUtils.padLeft(""+bookIdStr, 10, "0" );
	this.bookFolderName = bookIdStr;

     // The book folder is created in a second task, and its onPostExecute on the main thread
     // continues the startup only after the folder exists.
     final File bookDirectory = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() +  File.separator + this.bookFolderName);

	 new AsyncTask<Void, Integer, Void>(){

		 @Override
		 protected final Void doInBackground(Void[] neverUsed_) {
		 if(!bookDirectory.isDirectory()) bookDirectory.mkdirs();
		 return null; }

		 @Override
		 protected final void onPostExecute(Void result) {
			 // bookFileName and bookFile must be set here before any openBook call below reads
			 // them.
			 ASKEpubViewerActivity.this.bookFileName = ASKEpubViewerActivity.this.paddedBookId + ".mpub";

			 ASKEpubViewerActivity.this.bookFile = new File(bookDirectory, ASKEpubViewerActivity.this.bookFileName);

			 final int numberOfPacks = listFiles(bookDirectory, new MpubFileFilter(), false).size();
			 int expectedNumOfPacks = ASKEpubViewerActivity.this.pageCount / ASKEpubViewerActivity.this.packSize;

			 int remain = ASKEpubViewerActivity.this.pageCount % ASKEpubViewerActivity.this.packSize;
			 if (remain > 0) {
				 expectedNumOfPacks += 1;
			 }
			 ASKEpubViewerActivity.this.LogD("ASKEpubViewerActivity", "numberOfPacks/expectedNumOfPacks = " + numberOfPacks + "/" + expectedNumOfPacks);
			 // When packs are missing and a connection exists, ServerCheckTask decides what
			 // follows. A valid server gets the asynchronous bookDownloadStartMeb request,
			 // answered in getASKAsyncTaskFinishedResponseString. An unreachable server still
			 // opens the book when at least one .mpub file is on disk, and otherwise shows an
			 // alert and closes.
			 if (numberOfPacks < expectedNumOfPacks) {
				new StringBuilder().append("missing ").append(expectedNumOfPacks - numberOfPacks).append(" file");
				GlobalVariables.logInfo();
				if (ASKEpubViewerActivity.this.checkInternetConnection()) {
					new ServerCheckTask() {
						@Override
						public final void onServerValid() {
							String receiverKey;
							ASKEpubViewerActivity activity = ASKEpubViewerActivity.this;

							JSONObject jsonObjSend = new JSONObject();
							try {
								jsonObjSend.put("token", GlobalVariables.userProfile.filePath);
								jsonObjSend.put("book_id", activity.bookId);
								jsonObjSend.put("app_id", AppConfig.appCode);
								jsonObjSend.put("app_type_id", AppConfig.storeType);

								activity.LogD("ASKEpubViewerActivity", jsonObjSend.toString(2));

							} catch (JSONException e) {
								e.printStackTrace();
							}
							GlobalVariables.logDebug();
							// The key is "bookDownloadStartMeb/<bookId>"; the response handler
							// selects its branch by this prefix.
							receiverKey = "bookDownloadStartMeb/"+ Integer.toString(activity.bookId);
							String url = ASKEpubViewerActivity.apiUrl;
							String referer = "MyBook";
							HttpRequestTask httpRequestTask = new HttpRequestTask(receiverKey, referer, "bookDownloadStartMeb", jsonObjSend, activity, false);

							httpRequestTask.execute(new String[]{url});
						}

						@Override
						public final void onServerInvalid() {

							if(numberOfPacks > 0) {
								// openBook is posted to the UI thread from the onServerInvalid
								// callback.
								ASKEpubViewerActivity.this.runOnUiThread(new Runnable(){
									@Override
									public final void run() {
										ASKEpubViewerActivity.this.LogD("ASKEpubViewerActivity", "openBook ---- if cannot connect server");
										ASKEpubViewerActivity.this.openBook();
									}
								});
							} else {
								ASKEpubViewerActivity.this.showAlertMessage("Unable to connect to server. Cannot download this book");
								ASKEpubViewerActivity.this.finish();
							}
						}

					}.execute();
				} else {
					// Without a connection the book is opened with whatever is already on disk.
					ASKEpubViewerActivity.this.LogD("ASKEpubViewerActivity", "openBook ---- no internet connection.. open as many as it can");
					ASKEpubViewerActivity.this.openBook();
				}
			} else {
				ASKEpubViewerActivity.this.LogD("ASKEpubViewerActivity", "openBook ---- All pack has been downloaded");
				ASKEpubViewerActivity.this.openBook();
			}

			// This and the steps below run after whichever branch above ran, including right after
			// a synchronous openBook launch.
			ASKEpubViewerActivity.this.isFinishing = false;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			String nowText = format.format(cal.getTime());
			SQLiteDatabase dbWritable = GlobalVariables.dbHelper.getWritableDatabase();
			// Clears has_new_edition and is_new and stamps the chosen last-open column with local
			// time in yyyy-MM-dd HH:mm:ss. The column name comes only from the two fixed values
			// set earlier.
			dbWritable.execSQL("UPDATE mybooks SET has_new_edition = "+0+", is_new = "+0+", "+ ASKEpubViewerActivity.this.lastOpenDateColumn +" "+" = ? WHERE user_name = ? AND book_id = "+ ASKEpubViewerActivity.this.bookId+";", new Object[]{nowText, GlobalVariables.userProfile.getUserName()});
			dbWritable.close();
			Book2 currentBook = null;
			if(GlobalVariables.bookMap != null  && GlobalVariables.bookMap.containsKey(ASKEpubViewerActivity.this.bookId)) {
				currentBook = GlobalVariables.bookMap.get(ASKEpubViewerActivity.this.bookId);
				// The cached book's downloaded and updating flags are cleared and its active sync
				// date gets the same timestamp.
				currentBook.downloaded = false;
				currentBook.updating = false;
				currentBook.setActiveSyncDate(nowText);
			}
			GlobalVariables.incrementUpdateCount();
		}
	 }.execute();
	}

	@Override
	public void onDestroy() {
		// MyBookActivity.activityStarted is also cleared when the reader launches and on back;
		// this covers every other way the screen closes.
		MyBookActivity.activityStarted = false;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Keeps the inherited isPaused flag in step with the lifecycle.
		this.isPaused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		this.isPaused = false;
		super.onResume();
	}
}
