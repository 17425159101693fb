package com.belroto.meb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.support.v4.app.ActivityCompat21;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.HttpRequestTask;
import unnamed.LatestDateComparator;
import unnamed.PdfToc;
import unnamed.Book2;

public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener {
	public static final String[] archiveDeleteOptions = {"archive", "delete"};
	public static final String[] shelfArchiveDeleteOptions = {"shelf", "archive", "delete"};
	public static final String[] shelfCloudOptions = {"shelf", "cloud"};
	public static final String[] cloudOptions = {"cloud"};
	public static final int[] menuIcons;
	
	public boolean isListMode = false;
	public Button actionButton;
	public ArrayList<Book2> bookList;
	public ArrayList<Integer> selectedIds;
	public HashMap<Integer, Integer> bookIdToPos;
	public boolean bookListChanged = false;
	public GridView bookGrid;
	public TextView dialogTitle;
	public static boolean dualListEnabled;
	protected boolean isSyncing;

	private TreeMap<Integer, String> thumbnailPaths;
	protected ArrayList<String> badThumbnailIds;

	/**
	 * Endpoint for the confirmBooksDeleted request sent after a sync.
	 */
	static final String secureApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

	final class IdLabel {
		int index;
		String label;
		
		IdLabel(int index, String label) {
			this.index = index;
			this.label = label;
		}
	}

	/**
	 * Handles the mybooks sync response. It checks the verify code, stores server time and bundle
	 * type, then merges the server book list into bookMap and the mybooks table. After that it
	 * expires, deletes or reports books the server no longer lists, and finally redraws the shelf.
	 */
	private void syncMyBooks(boolean success, String tag, JSONObject result) {
		// isSyncing is true for the whole pass. Its final value comes from keepSyncing at the end.
		isSyncing = true;
		new StringBuilder("syncingBook set ").append(isSyncing);
		GlobalVariables.logDebug();
		if (!loadingDialogIsShowing()) showLoadingDialog("My Shelf", "Syncing books...Please wait.", true, false);

		new StringBuilder("---- syncMyBooks success: ").append(success).append(",message :").append(tag);
		GlobalVariables.logVerbose();

		boolean keepSyncing = false;
		boolean firstSync = false;
		boolean hasUpdates = false;
		
		if (success) {
			String serverVerifyCode = result.optString("server_verifycode", null);
			
			// On a failed verify code the method returns before anything is stored, not even the
			// server timestamp, and clears isSyncing.
			if (!checkVerifyCode(serverVerifyCode, result)) {
				GlobalVariables.logVerbose();
				GlobalVariables.logInfo();
				dismissLoadingDialog();
				isSyncing = false;
				return;
			}
			
			GlobalVariables.logVerbose();
			new StringBuilder("@sync: server_datetime: ").append(result.optString("server_datetime"));
			GlobalVariables.logVerbose();
			// The server time is stored before any book is processed, so it is kept even if a
			// later JSON error stops the merge.
			this.updateTimeStamp(result.optString("server_datetime").getBytes());
			
			int bundleType = result.optInt("bundle_type");
			String userName = GlobalVariables.userProfile.getUserName();
			
			SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[] {userName});
			
			// The bundle type is written, in the table and in the profile, only when a users row
			// exists for this user name. The read handle is closed before a writable one is
			// opened.
			if (c.moveToFirst()) {
				LogD("MyBookActivity", "rows = " + c.getCount());
				c.close();
				db.close();
				
				db = GlobalVariables.dbHelper.getWritableDatabase();
				
				try {
					db.execSQL("UPDATE users SET bundleType = ? WHERE user_name = ?",
							new Object[] {String.valueOf(bundleType), userName});
				} finally {
					db.close();
				}
				
				GlobalVariables.userProfile.bundleType = bundleType;
			}

			// Taken before the merge so drawBooks can tell whether the shelf was empty before this
			// sync.
			firstSync = (bookList == null) || (bookList.isEmpty());
			
			// Loads local state first so the bookMap.containsKey checks below compare against
			// stored books.
			if ((GlobalVariables.bookMap == null) || (GlobalVariables.bookMap.isEmpty())) {
				loadBookMapFromDB();
			}
			
			ArrayList<Integer> bookIdsMissingThumbs = new ArrayList<Integer>();
			
			long start = System.currentTimeMillis();

			try {
				// getInt throws if "update" is missing. The catch below then leaves hasUpdates
				// false and the method ends by exiting edit mode.
				hasUpdates = (result.getInt("update") == 1);
				
				if (!hasUpdates) {
					LogD("MyBookActivity", "no update, mybooks is up to date");

					if (!"amc".equals("nwe") && !"onelibrary".equals("nwe")
							|| GlobalVariables.cachedItems != null && !GlobalVariables.cachedItems.isEmpty()
							|| AppConfig.storeType != 2) {
						showAlertMessage("My Shelf is up to date.");
					}
				} else {
					LogD("MyBookActivity", "has update...");

					String version;
					Integer count = 0;
					
					dualListEnabled = false;
					GlobalVariables.isDebugMode = false;
					
					JSONObject data = result.getJSONObject("data");
					version = data.getString("version");
					count = data.getInt("count");
					
					JSONArray books = data.getJSONArray("books");
					
					GlobalVariables.mainTabActivity.resetShelfState();
					
					// Builds a SQL IN list such as "(12,34)" for ids 12 and 34: the first id goes
					// in here and later ids are appended at the i > 0 step, so this relies on
					// count being non-zero whenever books has entries. With no books it ends as
					// "()" and no NOT IN clause is added.
					String bookIdList = "(";
					
					if (count != 0) {
						bookIdList = "(" + books.getJSONObject(0).getInt("book_id");
					}
					
					ArrayList<String> updatedBookIds = new ArrayList<>();
					
					SQLiteDatabase db0;
					
					// If no writable database can be opened, the method returns here and the
					// ending steps (isSyncing reset, dialog handling, redraw) do not run.
					try {
						db0 = GlobalVariables.dbHelper.getWritableDatabase();
					} catch (SQLiteException e) {
						e.printStackTrace();
						return;
					}
					
					try {
						// One transaction covers the per-book updates, the wishlist deletes and
						// the batch insert of new books. It ends before the mybooks_version update
						// and the expire or delete pass, so those writes run outside it.
						db0.beginTransaction();
						
						ArrayList<Book2> newBookList = new ArrayList<Book2>();
						
						new StringBuilder("books.length: ").append(books.length());
						GlobalVariables.logTiming();
						long start1 = System.currentTimeMillis();
						
						for (int i = 0; i < books.length(); i++) {
							JSONObject obj = books.getJSONObject(i);
							
							start1 = System.currentTimeMillis();
							int bookId = obj.getInt("book_id");
							String bookName = GlobalVariables.cleanText(obj.optString("book_name"));
							String author = GlobalVariables.cleanText(obj.optString("book_author"));
							int publisherId = obj.optInt("publisher_id");
							String publisherName = GlobalVariables.cleanText(obj.optString("publisher_name"));
							int categoryId = obj.optInt("category_id");
							String categoryName = GlobalVariables.cleanText(obj.optString("category_name"));
							int isSample = obj.optInt("is_sample");
							int bookFileSize = obj.optInt("book_file_size");
							int bookFileCount = obj.optInt("book_file_count");
							int sampleFileSize = obj.optInt("sample_file_size");
							int sampleFileCount = obj.optInt("sample_file_count");
							int bookEdition = obj.optInt("book_edition");
							String buyDate = obj.optString("buy_date");
							int pdfStart = obj.optInt("pdf_start");
							int pdfEnd = obj.optInt("pdf_end");
							
							bookIdList = i > 0 ? bookIdList + "," + bookId : bookIdList;
							updatedBookIds.add("" + bookId);
							
							// serverDate defaults to now in the same fixed-width, zero-padded form
							// as buy_date, so comparing the strings with compareTo orders them by
							// time. A buy_date of "0" is treated as no date.
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String serverDate = format.format(new Date());
							
							// a buy date in the future is replaced by the current time
							if (buyDate != null && !buyDate.equals("0") && buyDate.compareTo(serverDate) <= 0) {
								serverDate = buyDate;
							}
							
							obj.optDouble("book_cover_price");
							obj.optDouble("book_baht_price");
							obj.optDouble("book_dollar_price");
							obj.optDouble("book_ratings");
							String fileType = obj.optString("file_type");
							int hasStruct = obj.optInt("has_struct");
							int packSize = obj.optInt("pack_size");
							String thumbnailPath = obj.optString("book_thumbnail_path");
							String relatedBook = obj.optString("book_related");
							String relatedScore = obj.optString("book_related_score");
							int subsId = obj.optInt("subs_id");
							String subsName = GlobalVariables.cleanText(obj.optString("subs_name"));
							int bookIdOffset = obj.optInt("book_id_offset");
							int invertReadDirection = obj.optInt("invert_read_direction");
							int parentPackageBookId = obj.optInt("parent_package_book_id");
							String expireType = obj.optString("expire_type");
							
							// The server can send the literal string "null"; such paths, and empty
							// ones, are not recorded.
							if (thumbnailPath != null && !"null".equals(thumbnailPath) && !"".equals(thumbnailPath)) {
								if (thumbnailPaths == null) {
									thumbnailPaths = new TreeMap<>();
								}
								
								thumbnailPaths.put(bookId, thumbnailPath);
							}
							
							// For a full book the page count is the full file count.
							// sampleFileCount is the value stored as page_count.
							if (isSample != 1) {
								sampleFileCount = bookFileCount;
							}
							
							int alterIsAvailable = obj.optInt("alter_is_available");
							// -1 marks an alternate-file field as absent. The same -1 values are
							// written to the table when no alternate is available.
							int alterBookFileSize = -1;
							int alterBookFileCount = -1;
							int alterSampleFileSize = -1;
							int alterSampleFileCount = -1;
							int alterBookEdition = -1;
							int alterPackSize = -1;
							String alterFileType = "";
							
							if (alterIsAvailable == 1) {
								alterBookFileSize = obj.optInt("alter_book_file_size", -1);
								alterBookFileCount = obj.optInt("alter_book_file_count", -1);
								alterSampleFileSize = obj.optInt("alter_sample_file_size", -1);
								alterSampleFileCount = obj.optInt("alter_sample_file_count", -1);
								alterBookEdition = obj.optInt("alter_book_edition", -1);
								alterPackSize = obj.optInt("alter_pack_size", -1);
								alterFileType = obj.optString("alter_file_type");
								obj.optInt("alter_page_count", -1);
							}

							if (isSample != 1) {
								alterSampleFileCount = alterBookFileCount;
							}
							
							int tocVer = obj.optInt("toc_ver");
							int seriesId = obj.optInt("series_id");
							String seriesName = obj.optString("series_name");
							int seriesIssueId = obj.optInt("series_issue_id");
							boolean allowCapture = obj.optInt("allow_capture") == 1;
							
							// With the library feature, a missing borrow date defaults to the
							// epoch start, which counts as already expired. Otherwise it is null.
							String validThroughDate = obj.optString("borrow_expired_date",
									AppConfig.storeFeatures.contains("library") ? "1970-01-01 00:00:00" : null);
							// The validation code depends on book id, valid-through date and
							// sample flag. A mismatch with the stored code forces a row update.
							String validation = computeValidationCode(bookId, validThroughDate, isSample);
							
							String bookIdStr = String.valueOf(bookId);
							
							if (GlobalVariables.bookMap.containsKey(bookId)) {
								boolean fileHasUpdate = false;
								boolean updateDBInfo = false;
								Book2 localBook;
								
								if (GlobalVariables.bookMap.containsKey(bookId)) {
									localBook = GlobalVariables.bookMap.get(bookId);
								} else {
									localBook = new Book2(bookId);
									GlobalVariables.bookMap.put(bookId, localBook);
									
									addBook(localBook);
								}
								
								if (localBook.validThroughValidation == null || localBook.validThroughDate == null
										|| !localBook.validThroughValidation.equals(validation)) {
									updateDBInfo = true;
								}
								
								int currentBookEdition = localBook.bookEdition;
								int hasNewEdition = 0;
								int wasSample = localBook.sample ? 1 : 0;
								int isActive = localBook.active ? 1 : 0;
								int useAlterFile = localBook.getUseAlter();
								
								// A newer edition of either the main or the alternate file drops
								// the cached thumbnail and sets has_new_edition.
								if (alterBookEdition > localBook.alterBookEdition || bookEdition > currentBookEdition) {
									deleteThumbnail(localBook);
									hasNewEdition = 1;
									updateDBInfo = true;
								}
								
								boolean deleteAlterBookFile = false;
								
								// useAlterFile > 0 means the local copy reads the alternate file.
								// If the server withdraws the alternate, the book falls back to
								// the main file and the alternate files are deleted. A newer
								// alternate edition or a changed alternate file type forces a
								// re-download.
								if (useAlterFile > 0) {
									if (alterIsAvailable == 0) {//alter stop, switch to use main file
										deleteAlterBookFile = true;
										useAlterFile = 0;
										updateDBInfo = true;
										fileHasUpdate = false;
									} else if (alterBookEdition > localBook.alterBookEdition) {
										fileHasUpdate = true;
									} else if (!alterFileType.equals(localBook.alterFileType)) {//alter file type changed
										updateDBInfo = true;
										fileHasUpdate = true;
									}
								} else {
									if (currentBookEdition < bookEdition) {
										fileHasUpdate = true;
									}
									
									if (!fileType.equals(localBook.fileType)) {
										// ถ้ามีการเปลี่ยนแปลง filetype
										fileHasUpdate = true;
										updateDBInfo = true;
									}
									
									if (!localBook.alterAvailable && alterIsAvailable == 1) {//start to have alter file
										// -1 marks an alternate file as available but not yet
										// chosen. New books get the same value.
										useAlterFile = -1;
										hasNewEdition = 1;
										updateDBInfo = true;
									}
								}

								new StringBuilder("Test hasNewEdition before = ").append(hasNewEdition);
								GlobalVariables.logDebug();
								
								// Switching between sample and full reactivates the book and
								// forces its files to be fetched again, since fileHasUpdate leads
								// to the local folder being deleted below.
								if (isSample != wasSample) {
									isActive = 1;
									hasNewEdition = 1;
									fileHasUpdate = true;
									updateDBInfo = true;
								}

								new StringBuilder("Test hasNewEdition before = ").append(hasNewEdition);
								GlobalVariables.logDebug();
								
								boolean seriesChanged;
								
								if (seriesId == localBook.seriesId && seriesIssueId == localBook.seriesIssueId) {
									seriesChanged = false;
								} else {
									updateDBInfo = true;
									seriesChanged = true;
								}

								// Checked only when no earlier rule has already asked for a write.
								// Any server field that differs from the in-memory book forces a
								// full row update.
								if (!updateDBInfo && (bookEdition != localBook.bookEdition
										|| !bookName.equals(localBook.getBookName())
										|| !author.equals(localBook.getAuthor())
										|| publisherId != localBook.publisherId
										|| !publisherName.equals(localBook.getPublisherName())
										|| categoryId != localBook.categoryId
										|| !categoryName.equals(localBook.getCategoryName())
										|| localBook.sample != (isSample == 1)
										|| bookFileSize != localBook.bookFileSize
										|| sampleFileCount != localBook.pageCount
										|| sampleFileSize != localBook.sampleFileSize
										|| !serverDate.equals(localBook.buyDate)
										|| packSize != localBook.getPackSize()
										|| localBook.hasStruct != (hasStruct == 1)
										|| !relatedBook.equals(localBook.relatedBook)
										|| !relatedScore.equals(localBook.relatedScore)
										|| subsId != localBook.subsId
										|| expireType != localBook.expireType
										|| !subsName.equals(localBook.subsName)
										|| bookIdOffset != localBook.bookIdOffset
										|| localBook.invertReadDirection != (invertReadDirection == 1)
										|| localBook.bookFileSize == 0 && localBook.sampleFileSize == 0
										|| alterBookEdition > localBook.alterBookEdition
										|| alterBookFileSize != localBook.alterBookFileSize
										|| alterSampleFileSize != localBook.alterSampleFileSize
										|| alterSampleFileCount != localBook.alterPageCount
										|| alterPackSize != localBook.alterPackSize
										|| allowCapture == Book2.verifyCaptureCode(GlobalVariables.userProfile.verifyKey,
												Integer.toString(localBook.bookId), localBook.allowCaptureCode)
										|| tocVer != localBook.tocVer
										|| seriesName != localBook.seriesName
										|| pdfStart != localBook.pdfStart
										|| pdfEnd != localBook.pdfEnd
										|| parentPackageBookId != localBook.parentPackageBookId)) {
									new StringBuilder("'").append(localBook.getBookName()).append("' db update 2 '").append(bookName).append("'").append(localBook.getBookName().equals(bookName));
									GlobalVariables.logDetail();
									updateDBInfo = true;
								}

								boolean updateThumbnail;
								
								if (thumbnailPath != null && !thumbnailPath.equals(localBook.thumbnailPath)) {
									new StringBuilder("'").append(localBook.getBookName()).append("' db update 3 thumbnailpath");
									GlobalVariables.logDetail();
									updateThumbnail = true;
									updateDBInfo = true;
								} else {
									updateThumbnail = false;
								}
								
								// The book folder is deleted so old files are never read as the
								// new edition, and countFiles refreshes the cached file count. The
								// book is also dropped from the current selection.
								if (fileHasUpdate || deleteAlterBookFile) {
									new StringBuilder("Sync ").append(localBook.getBookName()).append(" bookFileHasUpdate ").append(fileHasUpdate).append(" deleteAlterBookFile ").append(deleteAlterBookFile);
									GlobalVariables.logInfo();

									File bookFolderPath = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + bookIdStr);
									
									if (bookFolderPath.isDirectory()) {
										GlobalVariables.deleteDirectoryRecursive(bookFolderPath);
										localBook.countFiles();
									}
									
									for (int i1 = 0; i1 < selectedIds.size(); i1++) {
										if (selectedIds.get(i1).intValue() == bookId) {
											selectedIds.remove(i1);
										}
									}
								}

								if (updateDBInfo) {
									// The placeholders in this SET list follow the order of the
									// args array below. Appended clauses take their values from
									// extraArgs in the order they are appended, and the WHERE
									// user_name and book_id values go last, so any column added
									// here needs a matching entry in the same place in each list.
									String sql = "UPDATE " + "mybooks" + " SET book_edition = ?,book_name = ?,author = ?,publisher_id = ?,publisher_name = ?,category_id = ?,category_name = ?,is_sample = ?,book_filesize = ?,page_count = ?,sample_filesize = ?,buy_date = ?,pack_size = ?, has_new_edition = ?, file_type = ?, has_struct = ?, is_active = ?,related_book = ?,related_score = ?,subs_id = ?,subs_name = ?,book_id_offset = ?,invert_read_direction = ?, valid_through_date = ?, valid_through_validation = ?, toc_ver = ?, series_id = ?, series_name = ?, series_issue_id = ?, pdf_start = ?, pdf_end = ?, parent_package_book_id = ?,expire_type = ?";
									ArrayList<Object> extraArgs = new ArrayList<Object>();
									
									// The reading position and bookmark are cleared when the file
									// type changes.
									if (!fileType.equals(localBook.fileType)) {
										sql += ", current_page = 0, current_chapter = 0, bookmark = NULL";
									}
									
									if (alterIsAvailable == 1) {
										sql += ", alter_is_available = 1, alter_file_type = ?, alter_book_file_size = ?"
												+ ", alter_sample_file_size = ?, alter_book_edition = ?"
												+ ", alter_pack_size = ?, alter_page_count = ?"
												+ ", is_use_alter = ?";
										extraArgs.add(alterFileType);
										extraArgs.add(alterBookFileSize);
										extraArgs.add(alterSampleFileSize);
										extraArgs.add(alterBookEdition);
										extraArgs.add(alterPackSize);
										extraArgs.add(alterSampleFileCount);
										extraArgs.add(useAlterFile);
									} else {
										sql += ", alter_is_available = 0, alter_file_type = NULL, alter_book_file_size = -1, alter_sample_file_size = -1, alter_book_edition = -1, alter_pack_size = -1, alter_page_count = -1, is_use_alter = -1";
									}

									if (tocVer != localBook.tocVer) {
										sql += ", toc = NULL";
									}

									// These local-only fields are not sent by the server. They are
									// saved here and written back after the refresh so it keeps
									// them.
									int currentPage = localBook.currentPage;
									boolean newFlag = localBook.newFlag;
									String lastReadDate = localBook.lastReadDate;
									String syncDate = localBook.syncDate;
									String localBuyDate = localBook.localBuyDate;
									
									// local_buy_date is refreshed only when the files must be
									// fetched again.
									if (fileHasUpdate) {
										localBuyDate = format.format(Calendar.getInstance().getTime());
										sql += ", local_buy_date = ?";
										extraArgs.add(localBuyDate);
									}

									if (updateThumbnail) {
										sql += ", book_thumbnail_path = ?";
										extraArgs.add(thumbnailPath);
										localBook.thumbnailPath = thumbnailPath;
									}
									
									localBook.setAllowCapture(allowCapture);
									
									sql += ", allow_capture_code = ?";
									extraArgs.add(String.valueOf(localBook.allowCaptureCode));
									
									Object[] args = {
										bookEdition,
										bookName,
										author,
										publisherId,
										publisherName,
										categoryId,
										categoryName,
										isSample,
										bookFileSize,
										sampleFileCount,
										sampleFileSize,
										serverDate,
										packSize,
										hasNewEdition,
										fileType,
										hasStruct,
										isActive,
										relatedBook,
										relatedScore,
										subsId,
										subsName,
										bookIdOffset,
										invertReadDirection,
										validThroughDate,
										validation,
										tocVer,
										seriesId,
										seriesName,
										seriesIssueId,
										pdfStart,
										pdfEnd,
										parentPackageBookId,
										expireType
									};
									
									ArrayList<Object> bindArgs = new ArrayList<Object>();
									Collections.addAll(bindArgs, args);
									bindArgs.addAll(extraArgs);
									bindArgs.add(GlobalVariables.userProfile.getUserName());
									bindArgs.add(bookId);
									
									db0.execSQL(sql + " WHERE user_name = ? AND book_id = ?", bindArgs.toArray());
									
									localBook.bookEdition = bookEdition;
									localBook.bookName = bookName;
									localBook.author = author;
									localBook.publisherId = publisherId;
									localBook.publisherName = publisherName;
									localBook.categoryId = categoryId;
									localBook.categoryName = categoryName;
									localBook.sample = isSample == 1;
									localBook.bookFileSize = bookFileSize;
									localBook.pageCount = sampleFileCount;
									localBook.sampleFileSize = sampleFileSize;
									localBook.setBuyDate(serverDate);
									localBook.packSize = packSize;
									localBook.hasNewEdition = hasNewEdition == 1;
									localBook.fileType = fileType;
									localBook.hasStruct = hasStruct == 1;
									localBook.active = isActive == 1;
									localBook.relatedBook = relatedBook;
									localBook.relatedScore = relatedScore;
									localBook.subsId = subsId;
									localBook.subsName = subsName;
									localBook.bookIdOffset = bookIdOffset;
									localBook.invertReadDirection = invertReadDirection == 1;
									localBook.currentPage = currentPage;
									localBook.newFlag = newFlag;
									localBook.setLastReadDate(lastReadDate);
									localBook.setSyncDate(syncDate);
									localBook.setLocalBuyDate(localBuyDate);
									localBook.pdfStart = pdfStart;
									localBook.pdfEnd = pdfEnd;
									localBook.alterAvailable = alterIsAvailable == 1;
									localBook.alterFileType = alterFileType;
									localBook.alterBookFileSize = alterBookFileSize;
									localBook.alterSampleFileSize = alterSampleFileSize;
									localBook.alterBookEdition = alterBookEdition;
									localBook.alterPackSize = alterPackSize;
									localBook.alterPageCount = alterSampleFileCount;
									localBook.useAlter = useAlterFile;
									localBook.tocVer = tocVer;
									localBook.expireType = expireType;
									localBook.setParentPackageBookId(parentPackageBookId);
									
									if (tocVer != 0) {
										localBook.setHasToc(true);
									}
									
									if (localBook.getTocVersion() != tocVer) {
										localBook.setToc((PdfToc) null);
									}
									
									localBook.setSeriesId(seriesId);
									localBook.setSeriesName(seriesName);
									localBook.setSeriesIssueId(seriesIssueId);
									
									localBook.setValidThroughDate(validThroughDate);
									localBook.setValidThroughValidation(validation);
									
									// A book whose active state equals the archive mode does not
									// belong in the current view and is taken out of bookList.
									// Otherwise its thumbnail is requested.
									if (getArchiveMode() == localBook.isActive()) {
										if (bookList.contains(localBook)) {
											bookList.remove(localBook);
										}
									} else {
										requestMissingThumbnail(localBook, false);
									}
								}
								
								// A changed series id or issue id needs the shelf entry regrouped.
								if (seriesChanged) {
									upsertBookEntry(localBook);
								}
								
							} else {
								// Books read in reverse direction open at the last page: 120 pages
								// gives start page 119.
								int startPage = invertReadDirection == 1 ? (sampleFileCount - 1) : 0;
								boolean groupChanged = false;
								boolean foundInMap = true;
								Book2 localBook;
								
								if (GlobalVariables.bookMap.containsKey(bookId)) {
									localBook = GlobalVariables.bookMap.get(bookId);
									
									if (localBook.getSeriesId() != seriesId || localBook.getSubsId() != subsId) {
										groupChanged = true;
									}
								} else {
									localBook = new Book2(bookId);
									GlobalVariables.bookMap.put(bookId, localBook);
									foundInMap = false;
								}
								
								localBook.setBookEdition(bookEdition);
								localBook.setBookName(bookName);
								localBook.setAuthor(author);
								localBook.setPublisherId(publisherId);
								localBook.setPublisherName(publisherName);
								localBook.setCategoryId(categoryId);
								localBook.setCategoryName(categoryName);
								localBook.setSample(isSample == 1);
								localBook.setBookFileSize(bookFileSize);
								localBook.setPageCount(sampleFileCount);
								localBook.setSampleFileSize(sampleFileSize);
								localBook.setBuyDate(serverDate);
								localBook.setSyncDate("0");
								localBook.setPackSize(packSize);
								localBook.setHasNewEdition(false);
								localBook.setFileType(fileType);
								localBook.setHasStruct(hasStruct == 1);
								localBook.setActive(true);
								localBook.setRelatedBook(relatedBook);
								localBook.setRelatedScore(relatedScore);
								localBook.setSubsId(subsId);
								localBook.setSubsName(subsName);
								localBook.setBookIdOffset(bookIdOffset);
								localBook.setInvertReadDirection(invertReadDirection == 1);
								localBook.setCurrentPage(startPage);
								localBook.setNewFlag(true);
								localBook.setLastReadDate("0");
								localBook.setPdfStart(pdfStart);
								localBook.setPdfEnd(pdfEnd);
								localBook.setAlterAvailable(alterIsAvailable == 1);
								localBook.setAlterFileType(alterFileType);
								localBook.setAlterBookFileSize(alterBookFileSize);
								localBook.setAlterSampleFileSize(alterSampleFileSize);
								localBook.setAlterBookEdition(alterBookEdition);
								localBook.setAlterPackSize(alterPackSize);
								localBook.setAlterPageCount(alterSampleFileCount);
								localBook.setUseAlter(-1);
								localBook.setOfflineDate("0");
								localBook.setTocVer(tocVer);
								localBook.setSeriesId(seriesId);
								localBook.setSeriesName(seriesName);
								localBook.setSeriesIssueId(seriesIssueId);
								localBook.setExpireType(expireType);
								localBook.setParentPackageBookId(parentPackageBookId);
								
								if (tocVer != 0) {
									localBook.setHasToc(true);
								}
								
								if (localBook.getTocVersion() != tocVer) {
									localBook.setToc((PdfToc) null);
								}
								
								localBook.setValidThroughDate(validThroughDate);
								localBook.setValidThroughValidation(validation);
								
								localBook.setThumbnailPath(thumbnailPath);
								localBook.setAllowCapture(allowCapture);
								
								if (!foundInMap) {
									addBook(localBook);
								} else if (groupChanged) {
									upsertBookEntry(localBook);
								}
								
								// New books are gathered here and inserted in one batch after the
								// loop.
								newBookList.add(localBook);
								
								if (getArchiveMode() == localBook.isActive() && bookList.contains(localBook)) {
									bookList.remove(localBook);
								}
							}
							
							// For vendor "NIP", a purchased (non-sample) book is removed from that
							// user's wishlist.
							if ("NIP".equals(AppConfig.vendorCode) && isSample == 0) {
								Cursor c0 = db0.rawQuery("SELECT * FROM wishlist WHERE user_name = ? AND book_id = ?", new String[] {GlobalVariables.userProfile.getUserName(), "" + bookId});
								
								if (c0.moveToFirst()) {
									c0.close();
									
									db0.execSQL("DELETE FROM wishlist WHERE user_name = ? AND book_id = ?", new Object[] {GlobalVariables.userProfile.getUserName(), bookId});
								} else {
									c0.close();
								}
							}
						}
						
						long end = System.currentTimeMillis();
						
						if (!newBookList.isEmpty()) {
							DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
							// The list is sorted with LatestDateComparator and inserted from the
							// end, so insert order is the reverse of the comparator order. Each
							// row gets its own local_buy_date with milliseconds.
							Collections.sort(newBookList, new LatestDateComparator());
							
							for (int j = newBookList.size() - 1; j >= 0; j--) {
								Book2 book = newBookList.get(j);
								
								if (book.getFileCount() < 0) {
									book.countFiles();
								}

								// Books that have files on disk but no active file path are queued
								// for requestMultipleOptKeys.
								if (book.getFileCount() > 0
										&& (book.getActiveFilePath() == null || "null".equals(book.getActiveFilePath()) || "".equals(book.getActiveFilePath()))) {
									bookIdsMissingThumbs.add(book.getBookId());
								}

								String localBuyDate = format.format(Calendar.getInstance().getTime());
								
								GlobalVariables.bookMap.get(book.getBookId()).setLocalBuyDate(localBuyDate);
								
								db0.execSQL("INSERT INTO " + "mybooks" + " (user_name,book_id,book_edition,book_name,author,publisher_id,publisher_name,category_id,category_name,is_sample,book_filesize,page_count,sample_filesize,buy_date,local_buy_date,pack_size,file_type,has_struct,related_book,related_score,subs_id,subs_name,book_id_offset,invert_read_direction,current_page,valid_through_date, valid_through_validation,book_thumbnail_path,alter_is_available,is_use_alter,alter_file_type,alter_book_file_size,alter_sample_file_size,alter_book_edition,alter_pack_size,alter_page_count,toc_ver,series_id,series_name,series_issue_id,allow_capture_code,pdf_start,pdf_end,parent_package_book_id,expire_type) VALUES (?,?,?,?,? ,?,?,?,?,? ,?,?,?,?,? ,?,?,?,?,? ,?,?,?,?,? ,?,? ,?,?,? ,?,?,?,?,?,? ,?,?,?,?,? ,?,?,?,?)",
									new Object[] {
										GlobalVariables.userProfile.getUserName(),
										book.getBookId(),
										book.getBookEdition(),
										book.getBookName(),
										book.getAuthor(),
										book.getPublisherId(),
										book.getPublisherName(),
										book.getCategoryId(),
										book.getCategoryName(),
										book.isSample(),
										book.getPackSize(),
										book.getPageCount(),
										book.getSampleFileSize(),
										book.getBuyDate(),
										book.getLocalBuyDate(),
										book.getPackSize(),
										book.getFileType(),
										book.isHasStruct(),
										book.getRelatedBook(),
										book.getRelatedScore(),
										book.getSubsId(),
										book.getSubsName(),
										book.getBookIdOffset(),
										book.isInvertReadDirection() ? 1 : 0,
										book.getCurrentPage(),
										book.getValidThroughDate(),
										book.getValidThroughValidation(),
										book.getThumbnailPath() == null ? "" : book.getThumbnailPath(),
										book.isAlterAvailable() ? 1 : 0,
										book.isAlterAvailable() ? -1 : 0,
										book.getAlterFileType(),
										book.getAlterBookFileSize(),
										book.getAlterSampleFileSize(),
										book.getAlterBookEdition(),
										book.getAlterPackSize(),
										book.getAlterPageCount(),
										book.getTocVersion(),
										book.getSeriesId(),
										book.getSeriesName(),
										book.getSeriesIssueId(),
										book.getAllowCaptureCode(),
										book.getPdfStart(),
										book.getPdfEnd(),
										book.getParentPackageBookId(),
										book.getExpireType()
									}
								);
							}
						}
						
						db0.setTransactionSuccessful();
						db0.endTransaction();
					
						db0.execSQL("UPDATE users SET mybooks_version = ? WHERE user_name = ?",
								new Object[] {version, GlobalVariables.userProfile.getUserName()});
						
						// parseInt throws NumberFormatException on a non-numeric version, and the
						// JSONException catch below does not handle that.
						GlobalVariables.userProfile.setMybooksVersion(Integer.parseInt(version));
						
						bookIdList = bookIdList + ")";
						String notInClause = "";
						
						if (!bookIdList.equals("()")) {
							notInClause = " and book_id NOT IN " + bookIdList;
						}
						
						if (AppConfig.storeFeatures.contains("library")) {
							// books missing from the server list are marked as expired
							for (Integer id : GlobalVariables.bookMap.keySet()) {
								if (!updatedBookIds.contains("" + id)) {
									Book2 book = GlobalVariables.bookMap.get(id);
									
									int sampleFlag = book.isSample() ? 1 : 0;
									String expiredValidation = computeValidationCode(id.intValue(), "1970-01-01 00:00:00", sampleFlag);
									
									book.setValidThroughDate("1970-01-01 00:00:00");
									book.setValidThroughValidation(expiredValidation);

									new StringBuilder("set Expired Book: ").append(book.getBookName());
									GlobalVariables.logStats();
									db0.execSQL("UPDATE " + "mybooks" + " SET valid_through_date = ?, valid_through_validation = ? WHERE user_name = ? AND book_id = ?", new Object[] {"1970-01-01 00:00:00", expiredValidation, GlobalVariables.userProfile.getUserName(), id});
								}
							}
							
							keepSyncing = false;
						} else {
							// Removes sample rows that are not in the server list. If the list was
							// empty, notInClause is empty and every sample row of this user is
							// deleted.
							String sql = "DELETE FROM mybooks WHERE is_sample = 1 and user_name = ?" + notInClause;
							new StringBuilder("*** SQL: ").append(sql);
							GlobalVariables.logVerbose();
							db0.execSQL(sql, new Object[] {GlobalVariables.userProfile.getUserName()});
							
							JSONArray mybooksToDelete = new JSONArray();
							boolean hasBooksToDelete = false;
							ArrayList<Integer> bookIdsToDelete = new ArrayList<Integer>();
							
							for (Integer id : GlobalVariables.bookMap.keySet()) {
								if (!updatedBookIds.contains("" + id)) {
									String expireDate = GlobalVariables.bookMap.get(id).getValidThroughDate();
									
									// Read as !hasMultiCatBuffet || (not expired && not
									// "promotion"). Without multi-cat buffet every book absent
									// from the server list is handled; with it, only unexpired
									// non-promotion books are.
									if (!AppConfig.hasMultiCatBuffet || !isExpired(expireDate)
											&& !"promotion".equals(GlobalVariables.bookMap.get(id).getExpireType())) {
										// Samples are deleted locally at once (folder, thumbnail,
										// then the entry after the loop). Full books stay in
										// bookMap and are only reported to the server through
										// confirmBooksDeleted.
										if (GlobalVariables.bookMap.get(id).isSample()) {//is sample
											new StringBuilder("delete sample ").append(id);
											GlobalVariables.logVerbose();
											
											File sampleDir = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + id);
											
											LogD("MyBookActivity", "book remove:" + sampleDir);
											
											if (sampleDir.isDirectory() && !GlobalVariables.deleteDirectoryRecursive(sampleDir)) {
												GlobalVariables.showFileMissingAlert(this);
											}
											
											deleteThumbnail(GlobalVariables.bookMap.get(id));
											
											bookIdsToDelete.add(id);
											continue;
										}
										
										new StringBuilder("MYBOOKS confirmBooksDeleted ").append(id);
										GlobalVariables.logVerbose();
										mybooksToDelete.put(id);
										hasBooksToDelete = true;
									}
								}
							}
							
							for (Integer id : bookIdsToDelete) {
								removeBook(id.intValue());
							}
							
							if (hasBooksToDelete) {
								new StringBuilder("book_id_list: ").append(mybooksToDelete.toString());
								GlobalVariables.logVerbose();
								JSONObject jsonIds = new JSONObject();
								jsonIds.put("token", GlobalVariables.userProfile.getToken());
								jsonIds.put("book_id_list", mybooksToDelete);
								
								new StringBuilder("confirmBooksDeleted jsonObj: ").append(jsonIds.toString());
								GlobalVariables.logVerbose();
								new HttpRequestTask("confirmBooksDeleted", "MyBook", "confirmBooksDeleted", jsonIds, this, false).execute(secureApiUrl);
								
								// The sync stays open until the confirmBooksDeleted response
								// arrives.
								keepSyncing = true;
							} else {
								keepSyncing = false;
							}
						}
					} finally {
						if (db0 != null) {
							db0.close();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			new StringBuilder("syncmybook process time ").append(System.currentTimeMillis() - start).append(" ms");
			GlobalVariables.logStats();

			// Under this condition the missing-path scan covers every book in bookMap, skipping
			// ids already queued.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && ActivityCompat21.a.g(GlobalVariables.userProfile.getUserName())) {
				for (Book2 book : GlobalVariables.bookMap.values()) {
					if (book.getFileCount() < 0) {
						book.countFiles();
					}
					
					if (!bookIdsMissingThumbs.contains(book.getBookId()) && book.getFileCount() > 0
							&& (book.getActiveFilePath() == null || "null".equals(book.getActiveFilePath()) || "".equals(book.getActiveFilePath()))) {
						bookIdsMissingThumbs.add(book.getBookId());
					}
				}
			}

			if (!bookIdsMissingThumbs.isEmpty()) {
				requestMultipleOptKeys(bookIdsMissingThumbs);
			}
		} else if ("MYBOOKInvalidToken".equals(tag)) {
			showConnectionError();
		}
		
		// isSyncing stays true only when a confirmBooksDeleted request was sent. That keeps the
		// loading dialog up while the request is pending.
		isSyncing = keepSyncing;
		new StringBuilder("syncingBook set ").append(isSyncing);
		GlobalVariables.logDetail();
		
		// A redraw happens only when the server sent updates; otherwise the shelf just leaves edit
		// mode.
		if (success) {
			if (hasUpdates) {
				refreshThemeVersion();

				drawBooks(firstSync);
			} else {
				exitEditMode();
			}
			
			if (isSyncing) {
				showLoadingDialog("My Shelf", "Syncing books...Please wait.", true, false);
			} else {
				GlobalVariables.logInfo();
				dismissLoadingDialog();
			}
		} else {
			dismissLoadingDialog();
		}

		// Cleared and set to null at the end of every pass that gets this far.
		if (badThumbnailIds != null) {
			badThumbnailIds.clear();
			badThumbnailIds = null;
		}
	}
}
