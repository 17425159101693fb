/*
 * Prepares a stored book for reading and hands it to the MuPDF reader activity. onCreate loads the
 * book's mybooks row, works out which pack file holds the saved page, creates the storage folders
 * in background tasks, and then either calls openBook directly or sends an asynchronous
 * bookDownloadStartMeb request. The server's reply arrives in
 * getASKAsyncTaskFinishedResponseString, which sets the page count, the download URLs and the
 * stored key, then calls openBook and downloadMissingPacks. Each finished pack download calls back
 * into the same handler, which opens the book once the saved page's pack exists and keeps queuing
 * single packs until the folder holds the expected count. The flags downloadInProgress, finishing,
 * bookOpened, backPressed and isPaused are shared by all these callbacks; they stop parallel
 * downloads and a second reader launch.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat21;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artifex.mupdf.ASKMuPDFActivity;
import com.belroto.meb.eink.EinkASKMuPDFActivity;
import com.twmacinta.util.MD5;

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

public class ASKPdfViewerActivity extends ASKActivity {
	  /**
	   * Endpoint for both the synchronous and the asynchronous bookDownloadStartMeb calls, built
	   * from the configured server host.
	   */
	  static final String apiUrl = "https://"+AppConfig.serverHost+"/private/meb/api/released/index.php";
	/**
	 * Taken from the launching intent. It keys the mybooks rows and the bookMap entry, and its
	 * decimal text is the name of the book's folder.
	 */
	int bookId;
	/**
	 * bookId minus bookIdOffset. Padded to 10 digits, it becomes the prefix of every pack file
	 * name.
	 */
	private int nativeBookId;
	/**
	 * Saved page read from current_page. It picks packNum and pageInPack, the start of the quick
	 * pack check, and is passed unchanged to the reader.
	 */
	private int currentPage;
	private int pageInPack;
	private int packNum;
	/**
	 * Pages per pack file. onCreate forces values of zero or below to 1, so the divisions and
	 * remainders by it elsewhere cannot divide by zero.
	 */
	int packSize = 1;
	/**
	 * Read from the row in onCreate and overwritten by each successful download-start reply. For
	 * mode 1 the reply's alter_page_count can be -1 when that key is absent.
	 */
	int pageCount;
	private String bookName;
	private String allowCaptureCode;
	private String[] relatedBooks;
	private int parentPackageBookId;
	/**
	 * optKey is what openBook recovers from encOptKey; preOptKey is the hash from
	 * generatePreOptKey. Both travel to the reader as extras.
	 */
	private String optKey;
	private String preOptKey;
	/**
	 * Stored form of the key, read from enc_optkey or alter_enc_optkey, or rebuilt from a
	 * download-start reply. openBook treats null as "ask the server again".
	 */
	private String encOptKey;
	File bookFile;
	/**
	 * Base URL used for downloads. It starts as mainBookFolderUrl on every reply and flips between
	 * main and spare after more than maxRetryCount failed downloads.
	 */
	private String bookFolderUrl;
	private String mainBookFolderUrl;
	private String spareBookFolderUrl;
	private String paddedBookId;
	/**
	 * Ten-digit zero-padded nativeBookId. Pack files are named prefix + "_" + pack index + ".meb".
	 */
	String bookFilePrefix;
	/**
	 * Decimal bookId. Packs live in storageDir + user name + separator + this folder.
	 */
	String bookFolderName;
	/**
	 * Name of the pack that holds the saved page. It is set in onCreate's folder task and again
	 * after a successful download-start reply.
	 */
	String packFileName;
	private TextView statusTextView;
	private ProgressBar primaryProgressBar;

	private ProgressBar secondaryProgressBar;
	/**
	 * Counts failed pack downloads since the last switch between the main and spare URLs; the
	 * switch happens once it exceeds maxRetryCount.
	 */
	private int retryCount = 0;
	private static int maxRetryCount = 3;
	/**
	 * Set when a pack download is queued and cleared when that download finishes or is cancelled.
	 * While it is set, downloadMissingPacks returns at once, so only one pack downloads at a time.
	 */
	private boolean downloadInProgress = false;
	/**
	 * Part of the preOptKey hash input, as "1" or "0".
	 */
	private boolean isSample = false;
	/**
	 * When set, every pack scan runs from the higher pack indices down to 0 instead of upward.
	 */
	private boolean invertReadDirection = false;
	
	/**
	 * Set once the reader has been started. It stops any later callback from launching a second
	 * reader.
	 */
	private boolean bookOpened = false;
	/**
	 * Makes openBook return without doing anything once the user has pressed back.
	 */
	private boolean backPressed = false;
	private int seriesId = 0;
	private int seriesIssueId = 0;
	private String toc;
	/**
	 * When true, downloadPack, downloadMissingPacks and openBook all return early.
	 */
	boolean finishing = false;
	private int bookIdOffset = 0;
	/**
	 * Column stamped with the open time in onCreate; mode 1 switches it to last_open_date_alter.
	 */
	String lastOpenDateColumn = "last_open_date";
	private String buyDate;
	/**
	 * Frame counter from 0 to 4 for the e-ink "Loading" dots animation.
	 */
	private int loadingDotsFrame = 0;

	private String validThroughDate = "";

	/**
	 * Compares the row's alter_file_type with mode and returns -1 when there is no row or the
	 * value is null (nothing is written), 1 when they match, and 0 otherwise. In the 1 and 0 cases
	 * the same flag goes into is_use_alter and into the cached Book2's subMode, so the database
	 * and the in-memory shelf agree. For example, "meb" against mode "meb" gives 1, and any other
	 * text gives 0. If the database cannot be opened, the activity is finished and -2 is returned.
	 */
	private int syncAlterUsage(int viewBook_id, String mode){
		int ret;
		int is_alter_on = 0;
		SQLiteDatabase db = null;
		try{
			db = GlobalVariables.dbHelper.getReadableDatabase();
		}catch(SQLiteException ex){
			finish();
			return -2; // error

		}
		if(db == null){
			finish();
			return -2;
		}
		// Only the first matching row is read; the cursor is closed before any write.
		Cursor cur = db.rawQuery("SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;",
				new String[]{GlobalVariables.userProfile.getUserName(), ""+viewBook_id});
		String active = null;
		if(cur.moveToFirst()){
			active = cur.getString(cur.getColumnIndex("alter_file_type"));
		}
		cur.close();
		if(active==null){
			ret = -1;//not use 
		}else if(active.equals(mode) ){
			ret =  1;//use
			is_alter_on =1;
			if (GlobalVariables.bookMap!=null && GlobalVariables.bookMap.containsKey(viewBook_id)){
				Book2 book = GlobalVariables.bookMap.get(viewBook_id);					
				book.subMode = is_alter_on;						
			}
			db.execSQL("UPDATE mybooks SET is_use_alter = " +is_alter_on+ " WHERE user_name = ? AND book_id = ?;",
					new String[]{GlobalVariables.userProfile.getUserName(), ""+viewBook_id});
		}else if(!active.equals(mode)){
			ret = 0;
			is_alter_on = 0;
			if (GlobalVariables.bookMap!=null && GlobalVariables.bookMap.containsKey(viewBook_id)){
				Book2 book = GlobalVariables.bookMap.get(viewBook_id);					
				book.subMode = is_alter_on;						
			}
			db.execSQL("UPDATE mybooks SET is_use_alter = " +is_alter_on+ " WHERE user_name = ? AND book_id = ?;",
					new String[]{GlobalVariables.userProfile.getUserName(), ""+viewBook_id});
		}else{
			ret = -2;//error 
		}

		return ret;
	}
	/**
	 * The result depends on the device UUID, the profile's user id, bookId, the sample flag and
	 * the page count text. openBook therefore calls it only after pageCount has its final value;
	 * the same book with a different page count gives a different hash. An
	 * UnsupportedEncodingException is only printed, and hashing then goes on with whatever the MD5
	 * object already holds.
	 */
	private String generatePreOptKey(String bookId, boolean isSample, String pageCountStr) {
		LogD("ASKPdfViewerActivity","generatePreOptKeyMeb "+bookId);
		MD5 md5ObjWaitSec = new MD5();

		try {
			md5ObjWaitSec.Update(GlobalVariables.deviceUuid.toString(), null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Hex MD5 of the device UUID text; this digest, not the raw UUID, becomes the first part
		// of the summed string.
		String encDeviceId = md5ObjWaitSec.asHex();
		LogD("ASKPdfViewerActivity", "encDeviceId = " + encDeviceId);

		String encKeySuffix = GlobalVariables.userProfile.userId.toString();
		
		// preOptKey = md5(md5(deviceId) + keySuffix + bookId + isSample + pageCount)
		
		String isSampleStr = Integer.toString(isSample ? 1 : 0);
		LogD("ASKPdfViewerActivity", "isSampleStr = " + isSampleStr);

		String preOptKeySumStr = encDeviceId + encKeySuffix + bookId
				+ isSampleStr + pageCountStr;

		MD5 md5Obj = new MD5();
		try {
			md5Obj.Update(preOptKeySumStr, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String preOptKeyStr = md5Obj.asHex();
		return preOptKeyStr;	
	}

	/**
	 * Blocking version of the download-start call, run on the caller's thread with a timeout
	 * argument of 4000. It does nothing without a connection. On success it copies either the main
	 * or the alternative fields into the activity, based on the cached Book2 mode, and stores both
	 * page counts and both stored keys in mybooks. This is the same work as the
	 * bookDownloadStartMeb branch of the asynchronous handler. Callers check encOptKey or
	 * bookFolderUrl afterwards to see whether it worked, because failures leave them unchanged.
	 */
	private void requestBookDownloadStart() {
		GlobalVariables.logVerbose();
		// download start API
		if (checkInternetConnection()) {
			// create message to send to server
			JSONObject obj = new JSONObject();
			try {
				obj.put("token", GlobalVariables.userProfile.filePath);
				obj.put("book_id", bookId);
				obj.put("app_id", AppConfig.appCode);
				obj.put("app_type_id", AppConfig.storeType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 String LoadstartDown = "";
			 LoadstartDown = connectToServerSynchronousMethod(apiUrl, 
						"MyBook", "bookDownloadStartMeb", obj,4000);
			// A reply that is not valid JSON, or that lacks "status", lands in the JSONException
			// catch, and no field changes.
			try {
				JSONObject jsonObjRecv = new JSONObject(LoadstartDown);

				JSONObject statusObj = jsonObjRecv.getJSONObject("status");

				String message = statusObj.getString("message");
				boolean success = (Boolean) statusObj.get("success");

				LogD("ASKPdfViewerActivity","success = "+success);
				LogD("ASKPdfViewerActivity","message = "+message);
				if (success) {
					int mode = 0;
					if (GlobalVariables.bookMap!=null && GlobalVariables.bookMap.containsKey(bookId)){
						Book2 book = GlobalVariables.bookMap.get(bookId);					
						mode = book.getMode();						
					}
					String optKey = null;
					int pageCouted = 0;
					String bookPath = null;
					String alter_opt = null;
					int pageCountAlter = -1;
					String alter_path = null;
					String bookPath_spare = null;
					String alter_path_spare = null;
					optKey = jsonObjRecv.optString("opt_key");
					// optInt gives 0 for a missing page_count, while alter_page_count defaults to
					// -1 on the next lines.
					pageCouted = jsonObjRecv.optInt("page_count");
					bookPath = jsonObjRecv.optString("book_path");
					alter_opt = jsonObjRecv.optString("alter_opt_key");
					pageCountAlter = jsonObjRecv.optInt("alter_page_count",-1);
					alter_path = jsonObjRecv.optString("alter_book_path");
					bookPath_spare = jsonObjRecv.optString("book_path_spare");
					alter_path_spare = jsonObjRecv.optString("alter_book_path_spare");
					//if the mode == 1 it will use alternatives
					//else the main files 		
					if(mode==1){
						pageCount = pageCountAlter;
						this.optKey = 	alter_opt;
						mainBookFolderUrl = alter_path;
						spareBookFolderUrl = alter_path_spare;				

					}else{
						pageCount = pageCouted;
						this.optKey = 	optKey;
						mainBookFolderUrl = bookPath;
						spareBookFolderUrl =bookPath_spare;					
					}
					// Every successful reply resets downloads to the main URL, even after an
					// earlier switch to the spare.
					bookFolderUrl = mainBookFolderUrl;
					LogD("ASKPdfViewerActivity","bookFolderUrl from json = "+bookFolderUrl);
					LogD("ASKPdfViewerActivity","bookFolderUrl from json = "+bookFolderUrl);
					

					String uuid = GlobalVariables.deviceUuid.toString();
					String sumStr;

					String optKeyEncString = null;
					// optString returns "" for a missing key. The literal text "null" is also
					// skipped, so no stored key is built from it and the variable stays null.
					if (optKey != null && !"".equals(optKey)
							&& !"null".equals(optKey)) {
						// The input to ActivityCompat21.a.a is user name + user id + key, with the
						// device UUID as the other argument. openBook strips the same user name +
						// user id prefix after ActivityCompat21.a.b.
						sumStr = GlobalVariables.userProfile.getUserName() + GlobalVariables.userProfile.userId
								+ optKey;
						try {
							optKeyEncString = ActivityCompat21.a.a(uuid, sumStr);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					String optKeyAlterEncString = null;
					if (alter_opt != null && !"".equals(alter_opt)
							&& !"null".equals(alter_opt)) {
						sumStr = GlobalVariables.userProfile.getUserName() + GlobalVariables.userProfile.userId
								+ alter_opt;
						try {
							optKeyAlterEncString = ActivityCompat21.a.a(uuid, sumStr);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Only the active mode's stored key is kept in memory; both are written to the
					// database below.
					if (mode == 1){
						this.encOptKey = optKeyAlterEncString ;
					}else{
						this.encOptKey = optKeyEncString ;						
					}
					
					// sync server date time
					String serverDateTime = jsonObjRecv
							.optString("server_datetime");
					String publicIpAddress = jsonObjRecv
							.optString("public_ip_address");

					// The reply's public IP address and server time are copied into the profile's
					// shortName and longName fields and into the users row.
					GlobalVariables.userProfile.shortName = publicIpAddress;
					GlobalVariables.userProfile.longName = serverDateTime;

					try {
						SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
						try {
							// String.valueOf writes a null key as the four-letter text "null" in
							// the enc_optkey columns.
							db.execSQL("UPDATE mybooks SET page_count = ?, alter_page_count = ?, enc_optkey = ?,"
									+ " alter_enc_optkey = ? WHERE user_name = ? AND book_id = ?;",
									new Object[] { pageCouted, pageCountAlter, String.valueOf(optKeyEncString),
											String.valueOf(optKeyAlterEncString),
											GlobalVariables.userProfile.getUserName(), bookId });
							db.execSQL("UPDATE users SET public_ip_address = ?, public_ip_capture_datetime = ?"
									+ " WHERE user_name = ?;",
									new Object[] { publicIpAddress, serverDateTime,
											GlobalVariables.userProfile.getUserName() });

						} finally {
							db.close();
						}
					} catch (SQLiteException ex) {
						ex.printStackTrace();
					}
					GlobalVariables.incrementUpdateCount();					
				
				} else {
					// An invalid-token reply opens the session dialog, whose button logs out; any
					// other failure shows the server's message.
					if ("MYBOOKInvalidToken".equals(message)) {
						showSessionExpiredDialog();
					} else {
						showAlertMessage("Connection Error , " + message);
						GlobalVariables.logError();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			GlobalVariables.logVerbose();
		}
	}
	
	
	/**
	 * Its only button calls logout, which returns MYBOOKInvalidToken to the caller and finishes
	 * this activity.
	 */
	private void showSessionExpiredDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ASKPdfViewerActivity.this);
		alertDialogBuilder.setTitle("Connection Error");
		alertDialogBuilder.setIcon(R.drawable.ic_meb);
		alertDialogBuilder
			.setMessage("User's connect lost,please login again.\n\n "+
            		"การเชื่อมต่อขัดข้อง กรุณา login ใหม่อีกครั้ง")
			.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					logout();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			// menampilkan alert dialog
			alertDialog.show();
	}
	
	/**
	 * Finds at most one missing pack and queues its download, returning true when one was found or
	 * when a download is already running or the activity is finishing. It returns false only when
	 * every scan finds all the packs it expects. The completion handler calls it again after each
	 * pack, so packs arrive one per call until the folder is complete. The scans run in three
	 * stages, and each later stage runs only if the earlier ones found nothing missing.
	 */
	private boolean downloadMissingPacks() {
		if (downloadInProgress || finishing) {
			return true;
		}
		boolean hasMissingPack = false;
		if (GlobalVariables.userProfile == null) {
			GlobalVariables.loadUserProfile(this);
		}
		
		
		int missingPackNum = 0;
		String nativeFileName;
		String bookPackPath;

		// Number of packs rounded up, for example 25 pages with packSize 10 gives 2 + 1 = 3 packs,
		// with indices 0 to 2.
		int numberOfPacks = pageCount / packSize;
		// add one more pack for the remaining pages
		if (pageCount % packSize > 0)
			numberOfPacks += 1;

		// quick check of the first pack in reading order, then of the packs from the current page on
		{
			// The division is integer before Math.ceil, so for 25 pages and packSize 10 this is 24
			// / 10 = 2, the last pack index. Inverted books start their check from that pack; all
			// others start from pack 0.
			missingPackNum = invertReadDirection ? (int) Math.ceil((pageCount - 1) / packSize) : 0;
			nativeFileName = bookFilePrefix + "_"
					+ Integer.toString(missingPackNum) + ".meb";
			bookPackPath = AppConfig.storageDir
					+ GlobalVariables.userProfile.getUserName() +File.separator+ bookFolderName
					+ "/" + nativeFileName;
			File bookFile = new File(bookPackPath);
			Boolean found = bookFile.exists();
			if (!found){
				hasMissingPack = true;
			}
			// If that first pack is absent, it becomes the pack to download and the scan from the
			// current page is skipped.
			if (found) {
				if (!invertReadDirection) {
					// The scan starts at the saved page's pack, for example currentPage 25 and
					// packSize 10 start at pack 2, and stops at the first absent file.
					int startPack = currentPage / packSize;
					int lastPack = (int) Math.ceil((pageCount - 1) / packSize);
					for (int i = startPack; i <= lastPack; i++) {
						nativeFileName = bookFilePrefix + "_"
								+ Integer.toString(i) + ".meb";
						bookPackPath = AppConfig.storageDir
								+ GlobalVariables.userProfile.getUserName() +File.separator+ bookFolderName
								+ "/" + nativeFileName;
						bookFile = new File(bookPackPath);
						found = bookFile.exists();
						if (!found) {
							hasMissingPack = true;
							missingPackNum = i;
							LogD("ASKPdfViewerActivity","bookPackPath not found: " + bookPackPath);
							break;
						} else {
							hasMissingPack = false;
							LogD("ASKPdfViewerActivity","bookPackPath found in device: "
											+ bookPackPath);
						}
					}
				} else {
					// For inverted books, the scan runs from the saved page's pack down to pack 0.
					int startPack = currentPage / packSize;
					int lastPack = 0;
					for (int i = startPack; i >= lastPack; i--) {
						nativeFileName = bookFilePrefix + "_"
								+ Integer.toString(i) + ".meb";
						bookPackPath = AppConfig.storageDir
								+ GlobalVariables.userProfile.getUserName() +File.separator+ bookFolderName
								+ "/" + nativeFileName;
						bookFile = new File(bookPackPath);
						found = bookFile.exists();
						if (!found) {
							hasMissingPack = true;
							missingPackNum = i;
							LogD("ASKPdfViewerActivity","bookPackPath not found: " + bookPackPath);
							break;
						} else {
							hasMissingPack = false;
							LogD("ASKPdfViewerActivity","bookPackPath found in device: "
									+ bookPackPath);
						}
					}					
				}
				GlobalVariables.logDebug();
			}
		}

		// slow check of all packs if the quick check found everything
		if (!hasMissingPack) {
			if (!invertReadDirection) {
				int startPack = 0;
				int lastPack = (int) Math.ceil((pageCount - 1) / packSize);
				for (int i = startPack; i <= lastPack; i++) {
					nativeFileName = bookFilePrefix + "_"
							+ Integer.toString(i) + ".meb";
					bookPackPath = AppConfig.storageDir
							+ GlobalVariables.userProfile.getUserName() +File.separator+ bookFolderName
							+ "/" + nativeFileName;
					File bookFile = new File(bookPackPath);
					Boolean found = bookFile.exists();
					if (!found) {
						hasMissingPack = true;
						missingPackNum = i;
						LogD("ASKPdfViewerActivity","bookPackPath not found: " + bookPackPath);
						break;
					} else {
						hasMissingPack = false;
						LogD("ASKPdfViewerActivity","bookPackPath found in device: "
								+ bookPackPath);
					}
				}
			} else {
				int startPack = (int) Math.ceil((pageCount - 1) / packSize);
				int lastPack = 0;
				for (int i = startPack; i >= lastPack; i--) {
					nativeFileName = bookFilePrefix + "_"
							+ Integer.toString(i) + ".meb";
					bookPackPath = AppConfig.storageDir
							+ GlobalVariables.userProfile.getUserName() +File.separator+ bookFolderName
							+ "/" + nativeFileName;
					File bookFile = new File(bookPackPath);
					Boolean found = bookFile.exists();
					if (!found) {
						hasMissingPack = true;
						missingPackNum = i;
						LogD("ASKPdfViewerActivity","bookPackPath not found: " + bookPackPath);
						break;
					} else {
						hasMissingPack = false;
						LogD("ASKPdfViewerActivity","bookPackPath found in device: "
								+ bookPackPath);
					}
				}					
			}
			GlobalVariables.logDebug();
		}

		// last check over the expected number of packs if still nothing is missing
		if (!hasMissingPack) {
			if (!invertReadDirection) {
				int startPack = 0;
				int lastPack = numberOfPacks-1;
				for (int i = startPack; i <= lastPack; i++) {
					nativeFileName = bookFilePrefix + "_"
							+ Integer.toString(i) + ".meb";
					bookPackPath = AppConfig.storageDir
							+ GlobalVariables.userProfile.getUserName() +File.separator+ bookFolderName
							+ "/" + nativeFileName;
					File bookFile = new File(bookPackPath);
					Boolean found = bookFile.exists();
					if (!found) {
						hasMissingPack = true;
						missingPackNum = i;
						LogD("ASKPdfViewerActivity","bookPackPath not found: " + bookPackPath);
						break;
					} else {
						hasMissingPack = false;
						LogD("ASKPdfViewerActivity","bookPackPath found in device: "
								+ bookPackPath);
					}
				}
			} else {
				int startPack = numberOfPacks-1;
				int lastPack = 0;
				for (int i = startPack; i >= lastPack; i--) {
					nativeFileName = bookFilePrefix + "_"
							+ Integer.toString(i) + ".meb";
					bookPackPath = AppConfig.storageDir
							+ GlobalVariables.userProfile.getUserName() +File.separator+ bookFolderName
							+ "/" + nativeFileName;
					File bookFile = new File(bookPackPath);
					Boolean found = bookFile.exists();
					if (!found) {
						hasMissingPack = true;
						missingPackNum = i;
						LogD("ASKPdfViewerActivity","bookPackPath not found: " + bookPackPath);
						break;
					} else {
						hasMissingPack = false;
						LogD("ASKPdfViewerActivity","bookPackPath found in device: "
								+ bookPackPath);
					}
				}					
			}
			GlobalVariables.logDebug();
		}
		
		
		if(hasMissingPack) {
			// If no download URL is known yet, the server is asked synchronously first;
			// downloadPack repeats this check and returns without downloading if the URL is still
			// missing.
			if ((this.bookFolderUrl == null || this.bookFolderUrl.isEmpty())){ 
				this.requestBookDownloadStart();
			}
			// Set before downloadPack is called; the cancel and finish callbacks clear it so the
			// next call can queue a pack.
			downloadInProgress = true;
			GlobalVariables.logDebug();
			downloadPack(missingPackNum,0);
		}
		return hasMissingPack;
	}

	/**
	 * Runs only once per activity and not after back was pressed. It recovers optKey from
	 * encOptKey through ActivityCompat21.a.b, using the device UUID, and asks the server once more
	 * when the result is null and a connection exists. If no key can be produced, it alerts and
	 * finishes. Next it picks the pack file to open: the saved page's bookFile, or else the
	 * lowest-numbered pack present. Finally it launches the reader with the book data as extras
	 * and that file as the intent data. If no pack file exists yet, nothing is launched, and later
	 * download callbacks call it again.
	 */
	public void openBook() {
		if(backPressed) {GlobalVariables.logWarn(); return ;}
		LogD("ASKPdfViewerActivity","openBook");
		if (bookOpened || finishing) {
			return;
		}
		
		// This server call blocks the calling thread until the reply or the timeout.
		if(this.encOptKey == null) {
			this.requestBookDownloadStart();
		}
		String bookIdStr = Integer.toString(bookId);
		Boolean isThisBookExist = true;

		// Set password for decryption
		String passPhrase = GlobalVariables.deviceUuid.toString();
		GlobalVariables.logDebug();
		
		GlobalVariables.logDebug();

		if (this.encOptKey != null ) {
			String decOptKeyStr = null;
			try {
				decOptKeyStr = ActivityCompat21.a.b(passPhrase, this.encOptKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (decOptKeyStr == null) {
				// Offline, a key that cannot be read is final: the screen-on flag is dropped and
				// the activity closes.
				if (!this.checkInternetConnection()) {
					GlobalVariables.logDebug();
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					showAlertMessage("No internet connection. Cannot open this book");
					finish();
					return;
				} else {
					requestBookDownloadStart();
					if (this.encOptKey == null) {
						GlobalVariables.logDebug();
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						showAlertMessage("Cannot open this book");
						finish();
						return;
					}else{
						try {
							decOptKeyStr = ActivityCompat21.a.b(passPhrase, this.encOptKey);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			GlobalVariables.logDebug();
			GlobalVariables.logDebug();
			if (decOptKeyStr == null) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				showAlertMessage("Cannot open this book");
				finish();
				return;
			}
			// Removes the user name + user id prefix added before storage. For example, for user
			// "reader" with id 7, "reader7abc" becomes "abc".
			this.optKey = decOptKeyStr.replace(
					GlobalVariables.userProfile.getUserName() + GlobalVariables.userProfile.userId, "");
			// pageCount has to be final here because it is part of the hash.
			this.preOptKey = generatePreOptKey(bookId + "", isSample, this.pageCount
					+ "");
		
			// Defaults used when the saved page's pack exists; the loop below overwrites them when
			// it does not.
			String bookFileNameWithoutExt = this.packFileName.replace(".meb", "");
			String packNumStr = Integer.toString(packNum);
			String bookFolderPath = AppConfig.storageDir+GlobalVariables.userProfile.getUserName()+File.separator+bookFolderName;
			int numOfPacksInt = pageCount / packSize;
			if (pageCount % packSize > 0)
				numOfPacksInt += 1;
			
			// bookFile is set in onCreate's folder task, so this method must not run before that
			// task has finished.
			isThisBookExist = this.bookFile.exists();
			File file;
			if (!isThisBookExist) {	
				file = null;
				// The first existing pack wins. For example, with 3 expected packs and only pack 1
				// on disk, the loop stops at i = 1 and the reader gets packNumStr "1".
				for (int i = 0; i <= numOfPacksInt - 1; i++) {
					bookFileNameWithoutExt = this.bookFilePrefix + "_"
							+ Integer.toString(i);
					packNumStr = Integer.toString(i);
					bookFileNameWithoutExt += ".meb";
					bookFolderPath = AppConfig.storageDir
							+ GlobalVariables.userProfile.getUserName()+File.separator+ this.bookFolderName;
					GlobalVariables.logVerbose();
					file = new File(bookFolderPath, bookFileNameWithoutExt);
					isThisBookExist = file.exists();

					if (isThisBookExist) {
						break;
					}
				}
			} else {
				file = this.bookFile;
			}

			GlobalVariables.logDebug();		
			
			if (isThisBookExist) {
				GlobalVariables.logDebug();
				Intent intent;
				// E-ink devices get their own reader activity; both receive the same extras.
				if( AppConfig.isEinkReader){
					intent = new Intent(this, EinkASKMuPDFActivity.class);
				}else{
					intent = new Intent(this, ASKMuPDFActivity.class);
				}
				intent.putExtra("bookIdStr", bookIdStr);
				intent.putExtra("nativeBookIdStr", this.nativeBookId+"");
				intent.putExtra("bookFileNameWithoutExt", bookFileNameWithoutExt);
				intent.putExtra("packNumStr", packNumStr);
				intent.putExtra("bookFolderPath", bookFolderPath);
				// Same text as bookFilePrefix + "_", since nativeBookId equals bookId -
				// bookIdOffset.
				intent.putExtra("bookFileNamePattern", StringUtils.padLeft(bookId-bookIdOffset+"",
						10, "0")+"_");
				intent.putExtra("expectedNumOfPacks", numOfPacksInt);
				intent.putExtra("packSize", packSize);
				intent.putExtra("bookName", bookName);
				intent.putExtra("pageInPack", pageInPack);
				intent.putExtra("currentPage", currentPage);
				intent.putExtra("pageCount", pageCount);
				intent.putExtra("preOptKey", preOptKey);
				intent.putExtra("optKey", optKey);
				intent.putExtra("toc",toc);
				intent.putExtra("hasStruct",getIntent().getBooleanExtra("hasStruct",false));
				intent.putExtra("hasToc",getIntent().getBooleanExtra("hasToc",false));
				intent.putExtra("isOpenFromPreviousIssue",getIntent().getBooleanExtra("isOpenFromPreviousIssue",false));
				intent.putExtra("series_id",this.seriesId);
				intent.putExtra("series_issue_id",this.seriesIssueId);
				intent.putExtra("allowCaptureCode",this.allowCaptureCode);
				intent.putExtra("valid_through_date",this.validThroughDate);
				intent.putExtra("related_books", this.relatedBooks);
				intent.putExtra("parent_package_id", this.parentPackageBookId);
				GlobalVariables.logInfo();
				GlobalVariables.logInfo();
				GlobalVariables.logInfo();
				GlobalVariables.logInfo();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.fromFile(file));
				GlobalVariables.logError();
				// Request code 0; the reader's result comes back through onActivityResult.
				startActivityForResult(intent, 0);
				// Clears the same MyBookActivity flag that onBackPressed and onDestroy clear.
				MyBookActivity.activityStarted = false;
				bookOpened = true;
			}
			// Once the reader is started, finishing stops further downloads and callbacks in this
			// activity. It stays open under the reader and closes in onActivityResult.
			if (bookOpened) {
				finishing = true;
			}
		} else {
			GlobalVariables.logDebug();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			showAlertMessage("Cannot open this book");
			finish();
		}
	}

	/**
	 * Queues the download of one pack file. If the base URL or the folder names are not known, it
	 * asks the server synchronously and returns without downloading. Otherwise a background task
	 * makes sure the book folder exists, and its onPostExecute starts a FileDownloadTask on the
	 * main thread. That task's tag carries packNum back to getASKAsyncTaskFinishedResponseString.
	 */
	public void downloadPack(final int packNum, final int isRetryNum) {
		if (finishing)
			return;
		if (this.bookFolderUrl == null || this.bookFolderUrl.isEmpty() || this.bookFolderName == null || this.bookFilePrefix == null) {
			this.requestBookDownloadStart();
			return;
		}
		String nativeFileName = this.bookFilePrefix + "_" + Integer.toString(packNum) + ".meb";
		GlobalVariables.logDebug();

	    String [] urlParts = this.bookFolderUrl.split("/");
	    
		// The second-to-last piece of bookFolderUrl split on "/" is padded to 10 digits and forms
		// the remote file name. For example, a piece "456" gives bookFolderUrl +
		// "0000000456_3.meb" for pack 3. Java's split drops trailing empty pieces, so a trailing
		// slash does not count as a piece.
		String secondBookId = StringUtils.padLeft(""+ urlParts[urlParts.length-2],10,"0");
				final String bookPackUrl = bookFolderUrl + secondBookId + "_" + Integer.toString(packNum) + ".meb";

		final String bookPackPath = AppConfig.storageDir + GlobalVariables.userProfile.getUserName() +File.separator+ bookFolderName + "/" + nativeFileName;

		AsyncTask<Object, Object, Object> ASyncTaskObj = new AsyncTask<Object, Object, Object>() {
			protected Object doInBackground(Object... msgs) {
				File bookFolder = new File(AppConfig.storageDir+GlobalVariables.userProfile.getUserName()+File.separator+bookFolderName);
				if (!bookFolder.isDirectory()){
					if (bookFolder.exists()){ // a file is in the way of the book folder
						GlobalVariables.deleteFileSafely(bookFolder);	
					}
					boolean didCreate = bookFolder.mkdirs();
					
					if (bookFolder.isDirectory() && didCreate){
						GlobalVariables.logVerbose();
					} else {  // something bad happened here
						// try again; if it still fails, retry the download once later, then kill the process
						bookFolder = new File(AppConfig.storageDir+GlobalVariables.userProfile.getUserName()+File.separator+bookFolderName);
						GlobalVariables.logVerbose();

						// remove the failed directory and try again
						GlobalVariables.deleteDirectoryRecursive(bookFolder);
						bookFolder.mkdirs();
						if (!bookFolder.isDirectory()){
							GlobalVariables.logError();
											
							// The retry runs on the main looper after 3000 ms. When the folder
							// still cannot be made, the first failure calls downloadPack again
							// with isRetryNum + 1, and a second failure ends the process.
							Handler handler = new Handler(Looper.getMainLooper());
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (isRetryNum <= 0){
										downloadPack(packNum, isRetryNum +1);	
									}else {
										int pid =  android.os.Process.myPid();

									   android.os.Process.killProcess(pid);
									}
									
								}
							}, 3000); 
						}


					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Object result) {
				// The tag "downloadBookByUrl/<packNum>" is split on "/" by the response handler to
				// recover the pack index.
				FileDownloadTask downloadTask = new FileDownloadTask(
						"downloadBookByUrl/" + packNum, bookPackPath,
						ASKPdfViewerActivity.this);
				if (Build.VERSION.SDK_INT >= 11) {
					// use the thread pool on SDK 11 and later
					downloadTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[] { bookPackUrl });
				} else {
					downloadTask.execute(new String[] { bookPackUrl });
				}
			}
		};
		ASyncTaskObj.execute();		
	}

	/**
	 * A cancelled pack download frees the slot, so the next downloadMissingPacks call can queue
	 * another.
	 */
	@Override
	public void getASKAsyncTaskCancel(String command) {
		if (command.startsWith("downloadBookByUrl")) {
			downloadInProgress = false;
		}
	}
	
	/**
	 * Routes replies by tag prefix: pack downloads, the download-start reply, and everything else.
	 * The status is parsed first; if that fails, success stays false and message stays null. A
	 * null reply is treated as a timeout: it alerts and closes the activity.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(final String tag, final String responseString){
		if(GlobalVariables.userProfile == null){
			LogD("ASKActivity","GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(ASKPdfViewerActivity.this);						
		}
		if (responseString != null) {
			JSONObject jsonObjRecv = null; 
			boolean success = false;
			String message = null;
			try {
				jsonObjRecv = new JSONObject(responseString);
				JSONObject statusObj = jsonObjRecv.getJSONObject("status");
				message = statusObj.getString("message");
				success = (Boolean) statusObj.get("success");
				LogD("ASKPdfViewerActivity","success = "+success);
				LogD("ASKPdfViewerActivity","message = "+message);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (tag.startsWith("downloadBookByUrl")) {
				
				downloadInProgress = false;
				// For the tag "downloadBookByUrl/3", tagData becomes {"downloadBookByUrl", "3"},
				// and tagData[1] is the pack that just finished.
				StringTokenizer tokens = new StringTokenizer(tag, "/");
				String[] tagData = new String[2];
				int i = 0;
				while (tokens.hasMoreElements()) {
					tagData[i++] = tokens.nextToken();
				}

				String bookPackTempName = tagData[1];
				// Refreshes the cached book's file count so the shelf shows the new progress.
				if (GlobalVariables.bookMap!=null){
					Book2 book = GlobalVariables.bookMap.get(bookId);
					if (book != null){
						book.countFiles();
						GlobalVariables.incrementUpdateCount();
					}
				}
			
				// Running out of space ends the flow: the dialog's button finishes the activity,
				// and no further pack is queued.
				if(message.contains("NotEnoughSpaceError")){
					
					showAlertDialog("Not enough space", "There is not enough free space in disk."+
                                    "\n\nคุณมีพื้นที่ในอุปกรณ์ไม่เพียงพอ ",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									finish();
								}
							});
					return;
				}else if(!success){
					retryCount++;
				}
				// After more than maxRetryCount failures, for example the 4th with a maximum of 3,
				// the base URL flips between main and spare and the counter restarts. Without a
				// spare URL the counter keeps growing and no flip happens.
				if (retryCount > maxRetryCount) {	
					GlobalVariables.logInfo();
					if (spareBookFolderUrl != null && !spareBookFolderUrl.isEmpty()){
						if (bookFolderUrl.equals(mainBookFolderUrl)){
							GlobalVariables.logInfo();	
							bookFolderUrl =  spareBookFolderUrl;
						}else{
							GlobalVariables.logInfo();
							bookFolderUrl =  mainBookFolderUrl;
						}	
						retryCount = 0;
					}
				}

				LogD("Check", tag + " isBaseViewerOpened" + bookOpened);
				// When the finished pack is the saved page's pack, the reader opens at once and
				// the rest need not finish first.
				if (Integer.valueOf(bookPackTempName) == packNum
						&& !bookOpened) {
					openBook();
				}
				File bookFolder = new File(AppConfig.storageDir+GlobalVariables.userProfile.getUserName()+File.separator+bookFolderName);
				// Counts the .meb files accepted by MebFileFilter in the book folder and compares
				// that with the rounded-up pack count. A shortfall queues the next pack unless the
				// activity is paused; a complete folder opens the book if that has not happened
				// yet.
				int numberOfPacks = listFiles(bookFolder,new MebFileFilter(),false).size();
				int expectedNumOfPacks =  pageCount/packSize+( (pageCount%packSize>0)?1:0);
				LogD("ASKPdfViewerActivity","numberOfPacks/expectedNumOfPacks = "+numberOfPacks+"/"+expectedNumOfPacks);
				if(isPaused){
					LogD("ASKPdfViewerActivity","ACTIVITY PAUSED stop download");
				}else if(numberOfPacks < expectedNumOfPacks){
					downloadMissingPacks();
				}else{
					LogD("ASKPdfViewerActivity","All file download has been finished");
					if(!bookOpened){
						this.openBook();
					}
				}
			} else if (tag.startsWith("bookDownloadStartMeb")) {
				LogD("ASKPdfViewerActivity","bookIdStr from downloadStartMeb response = "+tag.split("/")[1]);
				if (success) {
					try {
						int mode = 0;
						if (GlobalVariables.bookMap!=null && GlobalVariables.bookMap.containsKey(bookId)){
							Book2 book = GlobalVariables.bookMap.get(bookId);					
							mode = book.getMode();						
						}
						String optKey = null;
						int pageCouted = 0;
						String bookPath = null;
						String alter_opt = null;
						int pageCountAlter = -1;
						String alter_path = null;
						String bookPath_spare = null;
						String alter_path_spare = null;
						optKey = jsonObjRecv.optString("opt_key");
						pageCouted = jsonObjRecv.optInt("page_count");
						bookPath = jsonObjRecv.optString("book_path");
						alter_opt = jsonObjRecv.optString("alter_opt_key");
						pageCountAlter = jsonObjRecv.optInt("alter_page_count",-1);
						alter_path = jsonObjRecv.optString("alter_book_path");
						bookPath_spare = jsonObjRecv.optString("book_path_spare");
						alter_path_spare = jsonObjRecv.optString("alter_book_path_spare");
						if(mode==1){
							pageCount = pageCountAlter;
							this.optKey = 	alter_opt;
							mainBookFolderUrl = alter_path;
							spareBookFolderUrl = alter_path_spare;				

						}else{
							pageCount = pageCouted;
							this.optKey = 	optKey;
							mainBookFolderUrl = bookPath;
							spareBookFolderUrl =bookPath_spare;					
						}
						bookFolderUrl = mainBookFolderUrl;
						LogD("ASKPdfViewerActivity","bookFolderUrl from json = "+bookFolderUrl);
						

						String uuid = GlobalVariables.deviceUuid.toString();
						String sumStr;

						String optKeyEncString = null;
						if (optKey != null && !"".equals(optKey)
								&& !"null".equals(optKey)) {
							sumStr = GlobalVariables.userProfile.getUserName() + GlobalVariables.userProfile.userId
									+ optKey;
							try {
								optKeyEncString = ActivityCompat21.a.a(uuid, sumStr);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						String optKeyAlterEncString = null;
						if (alter_opt != null && !"".equals(alter_opt)
								&& !"null".equals(alter_opt)) {
							sumStr = GlobalVariables.userProfile.getUserName() + GlobalVariables.userProfile.userId
									+ alter_opt;
							try {
								optKeyAlterEncString = ActivityCompat21.a.a(uuid, sumStr);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (mode == 1){
							this.encOptKey = optKeyAlterEncString ;
						}else{
							this.encOptKey = optKeyEncString ;						
						}
						
						// sync server date time
						String serverDateTime = jsonObjRecv
								.optString("server_datetime");
						String publicIpAddress = jsonObjRecv
								.optString("public_ip_address");

						GlobalVariables.userProfile.shortName = publicIpAddress;
						GlobalVariables.userProfile.longName = serverDateTime;

						try {
							SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
							try {
								db.execSQL("UPDATE mybooks SET page_count = ?, alter_page_count = ?, enc_optkey = ?,"
										+ " alter_enc_optkey = ? WHERE user_name = ? AND book_id = ?;",
										new Object[] { pageCouted, pageCountAlter, String.valueOf(optKeyEncString),
												String.valueOf(optKeyAlterEncString),
												GlobalVariables.userProfile.getUserName(), bookId });
								db.execSQL("UPDATE users SET public_ip_address = ?, public_ip_capture_datetime = ?"
										+ " WHERE user_name = ?;",
										new Object[] { publicIpAddress, serverDateTime,
												GlobalVariables.userProfile.getUserName() });

							} finally {
								db.close();
							}
						} catch (SQLiteException ex) {
							ex.printStackTrace();
						}
						GlobalVariables.incrementUpdateCount();
						// packFileName is rebuilt from the current prefix and packNum; bookFile
						// keeps the value set in onCreate.
						this.packFileName = this.bookFilePrefix + "_"
								+ packNum + ".meb";
						// openBook runs before downloadMissingPacks, so a pack already on disk
						// opens the reader first; once the reader is open, finishing makes the
						// download call return at once.
						if (!bookOpened) {
							this.openBook();

						}
						downloadMissingPacks();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else {
					if ("MYBOOKInvalidToken".equals(message)) {
						showSessionExpiredDialog();
					} else {
						showAlertMessage("Connection Error , " + message);
					}
				}
			} else if (!success) {
				if ("MYBOOKInvalidToken".equals(message)) {
					showSessionExpiredDialog();
				} else {
					showAlertMessage("Connection Error , " + message);
				}
			}			
			super.getASKAsyncTaskFinishedResponseString(tag,responseString);
		} else { // connection time out...
			showAlertMessage("Connection timeout, cannot download this book");
			finish();
		}
	}
	
	/**
	 * On e-ink screens the text cycles through one to five dots per update, and the bar uses 5
	 * steps, so progress 60 becomes step 3. Other screens show progress 0 to 100 directly.
	 */
	@Override
	public void getASKAsyncTaskProgressUpdate(int progress) {
		if( AppConfig.isEinkReader){
			if(this.loadingDotsFrame ==0 ){
				statusTextView.setText("Loading.");
			}
			if(this.loadingDotsFrame ==1 ){
				statusTextView.setText("Loading..");
			}
			if(this.loadingDotsFrame ==2 ){
				statusTextView.setText("Loading...");
			}
			if(this.loadingDotsFrame ==3 ){
				statusTextView.setText("Loading....");
			}
			if(this.loadingDotsFrame ==4 ){
				statusTextView.setText("Loading.....");
			}
			this.loadingDotsFrame++;
			if(this.loadingDotsFrame == 5){
				this.loadingDotsFrame=0;
			}
			secondaryProgressBar.setMax(5);
			secondaryProgressBar.setProgress(progress/20);
		}else{
			secondaryProgressBar.setMax(100);
			secondaryProgressBar.setProgress(progress);
		}
	}

	/**
	 * Returns MYBOOKInvalidToken to the caller as the result message and closes this activity.
	 */
	@Override
	public void logout() {
		GlobalVariables.logVerbose();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("message", "MYBOOKInvalidToken");
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	
	/**
	 * Passes any message from the reader on as this activity's own result and logs out when that
	 * message is MYBOOKInvalidToken. Each branch that follows closes this activity. Only a
	 * RESULT_CANCELED result with extras saves the reader's page as the book's current_page.
	 * Setting finishing first stops any pending download callback from acting.
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode,
			android.content.Intent data) {
		GlobalVariables.logVerbose();
		super.onActivityResult(reqCode, resCode, data);
	
		if(data != null && data.getStringExtra("message") != null ) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("message", data.getStringExtra("message"));
			setResult(RESULT_OK, resultIntent);
			if ("MYBOOKInvalidToken".equals(data.getStringExtra("message"))) {
				logout();
			}
		}else{
			GlobalVariables.logVerbose();
		}
		
		// The profile can be null here when the process was rebuilt while the reader was open;
		// without it nothing can be saved, so the activity closes.
		if (GlobalVariables.userProfile == null) {
			LogD("ASKPdfViewerActivity","GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
			if (GlobalVariables.userProfile == null) {
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				finish();
				return;
			}
		}
		
		// A result with no extras carries no page, so no bookmark is written.
		if(data==null || data.getExtras()==null){
			this.finishing = true;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			finish();
			LogD("ASKPdfViewerActivity","back to My Shelf...");	
		}else if (resCode == RESULT_CANCELED) {
			// save the current page of the reader as bookmark
			int pageNumber = data.getIntExtra("currentPage", 0);
			LogD("ASKPdfViewerActivity","bookmark on page = "+ pageNumber);
			SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
			try {
				db.execSQL("UPDATE mybooks SET current_page = ? WHERE user_name = ? AND book_id = ?;",
						new Object[] { pageNumber, GlobalVariables.userProfile.getUserName(), bookId });
				GlobalVariables.incrementUpdateCount();

			} finally { db.close(); }
			
			this.finishing = true;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			finish();
			LogD("ASKPdfViewerActivity","back to My Shelf...");	
		} else {
			// Any other result goes back to the shelf too, with the reader's message set above.
			this.finishing = true;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			finish();
		}
	}

	/**
	 * backPressed makes any later openBook call, for example from a download that finishes
	 * afterwards, return without starting the reader.
	 */
	@Override
	public void onBackPressed() {
		this.backPressed = true;  
		MyBookActivity.activityStarted = false;
		super.onBackPressed();
	}

	/**
	 * Reads the book's row and sets the fields every other method depends on, then creates the
	 * folders in background tasks. The book folder task's onPostExecute decides between opening
	 * straight away and contacting the server. The activity closes when there is no profile, no
	 * database helper or no readable database.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlobalVariables.userProfile == null) {
			LogD("ASKPdfViewerActivity","GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
			if (GlobalVariables.userProfile == null) {
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				finish();
				return;
			}
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		isPaused = false;
		optKey = null;
		bookId = getIntent().getIntExtra("bookId", 0);
		String bookIdStr = Integer.toString(bookId);
		
		allowCaptureCode = getIntent().getStringExtra("allowCaptureCode");
		// On API 11 and above, the window is marked FLAG_SECURE unless Book2.verifyHash accepts
		// the intent's allowCaptureCode for this user and book. The row's allow_capture_code read
		// later only goes to the reader.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			if(!Book2.verifyHash(GlobalVariables.userProfile.userId, bookIdStr, allowCaptureCode)){
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}
		}

		if(AppConfig.isEinkReader){
		setContentView(R.layout.einkaskpdfviewerlayout);
		}else{
		setContentView(R.layout.askpdfviewerlayout);
		}
		statusTextView = (TextView) findViewById(R.id.statusTextView);
		if( AppConfig.isEinkReader ==false){
			primaryProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
			primaryProgressBar.setVisibility(View.VISIBLE);
		}else{
			statusTextView.setText("Loading");
		}
		secondaryProgressBar = (ProgressBar) findViewById(R.id.progressBar2);
		secondaryProgressBar.setVisibility(View.VISIBLE);

		if (GlobalVariables.dbHelper == null) {
			LogD("ASKPdfViewerActivity","ERROR! loading GlobalVariables.dbHelperObj is NULL!");
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			finish();
		} else {
			int mode = 0;

			SQLiteDatabase db;
			try {
				db = GlobalVariables.dbHelper.getReadableDatabase();
			} catch (SQLiteException ex) {
				GlobalVariables.logWarn();
				finish();
				return;
			}
			try{
				Cursor cur = db.rawQuery(
							"SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;",
							new String[] { GlobalVariables.userProfile.getUserName(), bookIdStr });
				try {
				// The query matches on user and book; if several rows match, the values from the
				// last one remain.
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					boolean isOpenFromPreviousIssue 
						= getIntent().getBooleanExtra("isOpenFromPreviousIssue", false);
					bookName = cur.getString(cur.getColumnIndex("book_name"));
					LogD("ASKPdfViewerActivity","cur.getInt(11) = "+cur.getInt(11));
					isSample = cur.getInt(cur.getColumnIndex("is_sample")) != 0;
					buyDate = cur.getString(cur.getColumnIndex("buy_date"));
					int alter_col;
					try{
						alter_col = cur.getColumnIndex("is_use_alter");
						alter_col  = cur.getInt(alter_col );
					}catch(Exception e){
						alter_col = 0;
					}
					// Mode 1 from syncAlterUsage selects the alternative page count, pack size and
					// stored key columns; other results use the main ones.
					mode = syncAlterUsage(bookId,"meb");
					if (mode ==1){
						pageCount = cur.getInt(cur.getColumnIndex("alter_page_count"));
						packSize = cur.getInt(cur.getColumnIndex("alter_pack_size"));
						encOptKey = cur.getString(cur.getColumnIndex("alter_enc_optkey"));
					}else{
						pageCount = cur.getInt(cur.getColumnIndex("page_count"));
						packSize = cur.getInt(cur.getColumnIndex("pack_size"));
						encOptKey = cur.getString(cur.getColumnIndex("enc_optkey"));
					}
					GlobalVariables.logTrace();
					currentPage = cur.getInt(cur.getColumnIndex("current_page"));
					bookIdOffset = cur.getInt(cur.getColumnIndex("book_id_offset"));
					toc =  cur.getString(cur.getColumnIndex("toc"));
					invertReadDirection = (cur.getInt(cur.getColumnIndex("invert_read_direction")) != 0);
					
					// For an inverted book opened from a previous issue, the saved page is ignored
					// and reading starts at page 0.
					if(invertReadDirection && isOpenFromPreviousIssue){
						currentPage = 0;
					}
					GlobalVariables.logInfo();
					
					seriesId = cur.getInt(cur.getColumnIndex("series_id"));
					seriesIssueId = cur.getInt(cur.getColumnIndex("series_issue_id"));
					GlobalVariables.logInfo();

					if (packSize<=0){
						packSize = 1;
					}
					
					allowCaptureCode = cur.getString(cur.getColumnIndex("allow_capture_code"));
					validThroughDate = cur.getString(cur.getColumnIndex("valid_through_date"));
					
					// related books are only read when the bookstore feature is on
					if (AppConfig.storeFeatures.contains("bookstore")){
						String relatedBookString = cur.getString(cur.getColumnIndex("related_book"));
						// A null column or the stored text "null" leaves relatedBooks null;
						// otherwise the text is split on commas.
						if(relatedBookString != null && !"null".equals(relatedBookString)){		
							GlobalVariables.logInfo();
							if (relatedBookString != null && !relatedBookString.isEmpty()){
								relatedBooks = relatedBookString.split(",");
							}
						}
					}
					parentPackageBookId = cur.getInt(cur.getColumnIndex("parent_package_book_id"));
					
					cur.moveToNext();
				}
				} finally {
					cur.close();
				}
			} catch (Exception e){
				if (GlobalVariables.bookMap!=null && GlobalVariables.bookMap.containsKey(bookId)){
					Book2 book = GlobalVariables.bookMap.get(bookId);					
					mode = book.getMode();						
				}
			} finally {
				db.close();
			}
			
			if(mode==1){
				lastOpenDateColumn ="last_open_date_alter";
			}
			nativeBookId = bookId -bookIdOffset;			
			

			// if starting at zero choose first page. if above zero calculate the 0-indexed pack & relative position of page to find it.
			if (currentPage==0){
				packNum = 0;
				pageInPack = 0;
			} else {
				packNum = currentPage/packSize; 
				pageInPack = currentPage % packSize;
			}
			final String packNumStr = Integer.toString(this.packNum);

			LogD("ASKPdfViewerActivity","this.currentPage = "+ currentPage);
			LogD("ASKPdfViewerActivity","this.packSize = "+ packSize);
			LogD("ASKPdfViewerActivity","this.packNum = "+ this.packNum);
			LogD("ASKPdfViewerActivity","this.pageInPack = "+ this.pageInPack);
		
			// mkdirs also creates missing parent folders, so the book folder task below does not
			// depend on this one finishing first.
			final File userFolder = new File(AppConfig.storageDir+GlobalVariables.userProfile.getUserName());
			AsyncTask<Object,Object,Object> createUserFolderTask = new AsyncTask<Object,Object,Object>(){
				@Override
				protected Object doInBackground(Object... params) {
					if (!userFolder.isDirectory()){
						LogD("ASKPdfViewerActivity","mkdir = "+ userFolder);
						userFolder.mkdirs();
					}		
					return null;
				}		
			};
			createUserFolderTask.execute();
			
			paddedBookId = StringUtils.padLeft(bookIdStr, 10, "0");
			// The folder uses bookId while file names use nativeBookId. For example, bookId 1234
			// with offset 100 gives folder "1234" and files "0000001134_N.meb".
			this.bookFilePrefix = StringUtils.padLeft(""+nativeBookId, 10, "0");
			
			// book folder
			bookFolderName = bookIdStr;
			final File bookFolder = new File(AppConfig.storageDir+GlobalVariables.userProfile.getUserName()+File.separator+this.bookFolderName);
			AsyncTask<Object,Object,Object> createBookFolderTask = new AsyncTask<Object,Object,Object>(){
				@Override
				protected Object doInBackground(Object... params) {
					if (!bookFolder.isDirectory()){
						bookFolder.mkdirs();
					}
					return null;
				}
				@Override
				protected void onPostExecute(final Object result) {
					packFileName = bookFilePrefix + "_" + packNumStr + ".meb";
					bookFile = new File(bookFolder, packFileName);
					MebFileFilter filter = new MebFileFilter();
					final int numberOfPacks = listFiles(bookFolder,filter,false).size();
					int expectedNumOfPacks =  pageCount/packSize+( (pageCount%packSize>0)?1:0);
					LogD("ASKPdfViewerActivity","numberOfPacks/expectedNumOfPacks = "+numberOfPacks+"/"+expectedNumOfPacks);
					if(numberOfPacks < expectedNumOfPacks){
						// not all packs are downloaded: ask the server for the download start, or open what is there
						if (checkInternetConnection()) 						
						{ new ServerCheckTask(){
							@Override
							public void onServerValid(){
								JSONObject obj = new JSONObject();
								try {
									obj.put("token", GlobalVariables.userProfile.filePath);
									obj.put("book_id", bookId);
									obj.put("app_id", AppConfig.appCode);
									obj.put("app_type_id", AppConfig.storeType);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								new HttpRequestTask("bookDownloadStartMeb/" + Integer.toString(bookId), "MyBook",
										"bookDownloadStartMeb", obj, ASKPdfViewerActivity.this,
										Boolean.valueOf(false)).execute(new String[] { apiUrl });
							}
							@Override
							public void onServerInvalid(){
							
								if(numberOfPacks > 0){
									// openBook is posted to the UI thread because it starts an
									// activity and changes the window.
									ASKPdfViewerActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											openBook();	

										}
									});
								}else{
									ASKPdfViewerActivity.this.showAlertMessage("Unable to connect to server. Cannot download this book");
									ASKPdfViewerActivity.this.finish();
								}
							}
						}.execute(new String[0]); } else{
							// Without a connection, the book opens from local packs; openBook
							// closes the activity itself if no key or pack can be found.
							openBook();
						}
					}else{
						LogD("ASKPdfViewerActivity","All pack has been downloaded");
						openBook();	
					}
					
					finishing = false;
					
					// Marks the book as opened: clears the new flags and stamps the local time,
					// formatted yyyy-MM-dd HH:mm:ss, into the mode's last-open column.
					String timeStamp = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(Calendar.getInstance().getTime());  
					SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
					db.execSQL("UPDATE mybooks SET has_new_edition = 0, is_new = 0, "+ lastOpenDateColumn +"  = ?"
									+ " WHERE user_name = ? AND book_id = ?;",
							new Object[] { timeStamp, GlobalVariables.userProfile.getUserName(), bookId });					
					db.close();		
					
					// Keeps the cached shelf entry in step with the row just written.
					if (GlobalVariables.bookMap!=null && GlobalVariables.bookMap.containsKey(bookId)){
						Book2 book = GlobalVariables.bookMap.get(bookId);					
						book.downloaded = false;			
						book.updating = false;
						book.setActiveSyncDate(timeStamp);
					}
					GlobalVariables.incrementUpdateCount();
				}
			};
			createBookFolderTask.execute();
		
		}

	}

	/**
	 * Clears the same MyBookActivity flag that onBackPressed and the reader launch clear.
	 */
	@Override
	public void onDestroy() {
		MyBookActivity.activityStarted = false;
		GlobalVariables.logVerbose();
		super.onDestroy();
	}
	
	/**
	 * While isPaused is true, a finished pack download does not queue the next one.
	 */
	@Override
	public void onPause() {
		GlobalVariables.logVerbose();
		isPaused = true;
		super.onPause();
	}

	/**
	 * Clears the pause flag so that later pack completions keep queuing downloads.
	 */
	@Override
	public void onResume() {
		GlobalVariables.logVerbose();
		isPaused = false;
		super.onResume();
	}
}
