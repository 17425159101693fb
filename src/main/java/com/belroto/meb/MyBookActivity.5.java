package com.belroto.meb;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.support.v4.app.ActivityCompat21;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageButton;
import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.BookPack;
import unnamed.HttpRequestTask;
import unnamed.Theme;

public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener {
	
	static final String apiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	
	public static final String[] shelfDeleteOptions = {"shelf", "delete"};
	public static final String[] archiveDeleteOptions = {"archive", "delete"};
	public static final String[] shelfArchiveDeleteOptions = {"shelf", "archive", "delete"};
	public static final String[] shelfCloudOptions = {"shelf", "cloud"};
	
	public static final String[] menuLabels;
	
	public static final int[] menuIcons;
	
	public boolean autoRefresh = false;
	
	public GridView bookGrid;
	
	private ImageButton themeButton;
	
	private HashMap<Integer, Theme> themeById;
	
	private ArrayList<Integer> newThemeIds;
	
	private int selectedThemeId;
	
	public ArrayList<Book2> bookList;
	
	public ArrayList<Book2> cloudBooks;
	
	private BookListAdapter listAdapter2;
	
	protected boolean isSyncing = false;
	
	public boolean bookListChanged = false;
	
	public static boolean dualListEnabled = false;
	
	public int collectionId;
	
	public boolean isListMode = false;
	
	private void handleThemeInfo(boolean success, JSONObject response) {
		if (success) {
			if (!AppConfig.isCubNipAsk) {
				GlobalVariables.logVerbose();
			} else if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode)
					|| "NIP".equals(AppConfig.vendorCode)) {
				try {
					JSONObject data = response.optJSONObject("data");
					if (data != null) {
						JSONObject defaultTheme = data.optJSONObject("default_theme");
						
						SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
						db.execSQL("UPDATE users SET default_theme_id = ? WHERE user_name = ?;",
								new Object[] { defaultTheme.getString("theme_id"),
										GlobalVariables.userProfile.getUserName() });
						db.close();
						
						// A stored selected_theme_id of 0 means the user never picked a theme, so
						// the server's default theme is used instead.
						int selectedThemeId = 0, defaultThemeId = 0;
						db = GlobalVariables.dbHelper.getReadableDatabase();
						Cursor c = db.rawQuery("SELECT * FROM users WHERE user_name = ?;",
								new String[] { GlobalVariables.userProfile.getUserName() });
						if (c.moveToFirst()) {
							selectedThemeId = c.getInt(c.getColumnIndex("selected_theme_id"));
							defaultThemeId = c.getInt(c.getColumnIndex("default_theme_id"));
						}
						c.close();
						db.close();
						
						this.selectedThemeId = selectedThemeId != 0 ?
								selectedThemeId : Integer.parseInt(defaultTheme.getString("theme_id"));
						
						JSONArray availableThemeList = data.getJSONArray("available_theme_list");
						newThemeIds = new ArrayList<Integer>();
						for (int i = 0; i < availableThemeList.length(); i++) {
							int themeId = availableThemeList.getJSONObject(i).getInt("theme_id");
							int themeEdition = availableThemeList.getJSONObject(i).getInt("theme_edition");
							// A theme counts as new if it is not known locally or its stored
							// revision differs from the server edition; nothing is collected while
							// themeById is still null.
							if (themeById != null) {
								boolean flag = !themeById.containsKey(themeId);
								if (!flag) {
									Theme theme = themeById.get(themeId);
									flag = (theme != null && theme.revision != themeEdition);
								}
								if (flag) {
									newThemeIds.add(themeId);
								}
							}
							// The themes table is kept to one row per user and theme: a row is
							// inserted the first time and only its edition is updated afterwards.
							if (countThemeById(themeId) == 0) {
								db = GlobalVariables.dbHelper.getReadableDatabase();
								ContentValues values = new ContentValues();
								values.put("user_name", GlobalVariables.userProfile.getUserName());
								values.put("theme_id", themeId);
								values.put("theme_edition", themeEdition);
								db.insert("themes", null, values);
								db.close();
							} else {
								db = GlobalVariables.dbHelper.getReadableDatabase();
								db.execSQL("UPDATE themes SET theme_edition = "
										+ themeEdition
										+ " WHERE user_name = ? AND theme_id = "
										+ themeId
										+ ";",
										new Object[] { GlobalVariables.userProfile.getUserName() });
								db.close();
							}
						}
						
						// Details are fetched only for new or changed themes, in a single request.
						if (newThemeIds.size() > 0) {
							ArrayList<Integer> themeIdList = newThemeIds;
							
							JSONObject reqData = new JSONObject();
							
							JSONArray themeIds = new JSONArray(themeIdList);
							
							try {
								String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
								reqData.put("theme_id_list", themeIds);
								reqData.put("theme_level", "1");
								reqData.put("app_id", AppConfig.appCode);
								reqData.put("app_type_id", AppConfig.storeType);
								reqData.put("app_platform", "AND");
								reqData.put("app_ver", appVersion);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							
							HttpRequestTask task = new HttpRequestTask(
									"userGetThemeInfo/",
									"Theme",
									"userGetThemeInfo",
									reqData,
									this,
									false);
							task.execute(apiUrl);
						}
						
						themeButton.setVisibility(View.VISIBLE);
						// The theme button is shown only when at least two themes are available;
						// no data or any error hides it.
						if (availableThemeList.length() < 2) {
							themeButton.setVisibility(View.GONE);
						}
						
					} else {
						themeButton.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					themeButton.setVisibility(View.GONE);
					
					e.printStackTrace();
				}
			}
		} else {
			themeButton.setVisibility(View.GONE);
		}
	}
	
	private void confirmBooksDeleted(boolean success, String message, JSONObject response) {
		GlobalVariables.logDebug();
		
		// The map is reloaded when it is null or empty, because the thumbnail step below looks
		// books up in it.
		if (GlobalVariables.bookMap == null || GlobalVariables.bookMap.isEmpty()) {
			loadBookMapFromDB();
		}
		
		long beforeTime = System.currentTimeMillis();
		
		if (success) {
			JSONObject data = response.optJSONObject("data");
			if (data != null) {
				JSONArray bookArray = data.optJSONArray("books");
				if (bookArray != null) {
					
					ArrayList<Integer> thumbnailIds = new ArrayList<Integer>();
					
					File thumbnailsDir = new File(AppConfig.getThumbnailDir());
					if (!thumbnailsDir.isDirectory()) {
						boolean hasDirCreated = thumbnailsDir.mkdirs();
						LogD("MyBookActivity", "hasDirCreated = " + hasDirCreated);
					}
					
					// Confirmed ids are collected into an SQL list such as "(3,7)"; if it stays
					// "()", no book was confirmed and the DELETE is skipped.
					String bookIdToDelete = "(";
					for (int i = 0; i < bookArray.length(); i++) {
						
						int bookId = bookArray.optJSONObject(i).optInt("book_id");
						boolean confirm = bookArray.optJSONObject(i).optInt("confirm", 0) == 1;
						
						if (confirm) {
							
							if (bookIdToDelete.length() > 1) {
								bookIdToDelete += ",";
							}
							bookIdToDelete += bookId;
							
							File bookDir = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + bookId);
							LogD("MyBookActivity", "confirmBooksDeleted book remove:" + bookDir);
							if (bookDir.isDirectory()) {
								GlobalVariables.deleteDirectoryRecursive(bookDir);
							}
							
							// This must run before removeBook, while the book can still be looked
							// up in bookMap.
							deleteThumbnail(GlobalVariables.bookMap.get(bookId));
							
							removeBook(bookId);
						} else {
							// Unconfirmed books are kept; any of them without a local ".jpgmeb"
							// thumbnail is queued for one thumbnail request.
							String path = AppConfig.getThumbnailDir() + bookId + ".jpgmeb";
							File file = new File(path);
							if (!file.exists()) {
								thumbnailIds.add(bookId);
							}
						}
					}
					
					new StringBuilder("confirmBooksDeleted request thumbnail ").append(thumbnailIds.size());
					GlobalVariables.logVerbose();
					
					if (!thumbnailIds.isEmpty()) {
						fetchThumbnailPaths(thumbnailIds);
					}
					
					bookIdToDelete += ")";
					
					new StringBuilder("bookIdToDelete '").append(bookIdToDelete).append("'");
					GlobalVariables.logDebug();
					
					if (!bookIdToDelete.equals("()")) {
						
						String sqlQuery = "DELETE FROM mybooks WHERE user_name = ?"
								+ " and book_id IN " + bookIdToDelete;
						new StringBuilder("*** SQL: ").append(sqlQuery);
						GlobalVariables.logDebug();
						
						SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
						db.execSQL(sqlQuery, new Object[] { GlobalVariables.userProfile.getUserName() });
						db.close();
					}
				}
			}
		} else {
			showAlertMessage("Delete book false , " + message);
		}
		
		new StringBuilder("confirmBooksDeleted ").append(System.currentTimeMillis() - beforeTime).append(" ms");
		GlobalVariables.logInfo();
		
		// The shelf is redrawn and the syncing flag is cleared even when the request failed, so a
		// failed delete does not leave syncing stuck on.
		drawBooks(true);
		
		isSyncing = false;
		
		new StringBuilder("syncingBook set ").append(isSyncing);
		GlobalVariables.logVerbose();
	}
	
	private void handleMultipleOptKeys(boolean success, JSONObject response) {
		new StringBuilder("userGetMultipleOptkey  success").append(success);
		GlobalVariables.logVerbose();
		
		if (success) {
			try {
				JSONArray books = response.getJSONObject("data").optJSONArray("book");
				// A parse error on any book ends the loop and skips refreshThemeVersion; the patch
				// cleanup below still runs because it has its own try.
				for (int i = 0; i < books.length(); i++) {
					JSONObject book = books.getJSONObject(i);
					new StringBuilder("userGetMultipleOptkey :").append(book.toString(2));
					GlobalVariables.logVerbose();

					int bookId = book.optInt("book_id");

					String optKey = book.optString("opt_key");
					int pageCount = book.optInt("page_count");
					String bookPath = book.optString("book_path");

					String altOptKey = book.optString("alter_opt_key");
					// A missing alter_page_count becomes -1; the other numbers default to 0.
					int altPageCount = book.optInt("alter_page_count", -1);
					String altBookPath = book.optString("alter_book_path");

					int pdfStart = book.optInt("pdf_start");
					int pdfEnd = book.optInt("pdf_end");

					String encOptKey = null, encAltOptKey = null;
					Book2 bookObj = null;

					if (GlobalVariables.bookMap == null) {
						loadBookMapFromDB();
					}

					if (!GlobalVariables.bookMap.containsKey(bookId)) {
						loadBookFromDb(bookId);
					}
					bookObj = GlobalVariables.bookMap.get(bookId);

					String deviceId = GlobalVariables.deviceUuid.toString();

					if (GlobalVariables.userProfile == null) {
						GlobalVariables.loadUserProfile(this);
					}

					// Empty keys and the literal text "null" are not encoded, and the encoded
					// value stays null.
					if (optKey != null && !"".equals(optKey)
							&& !"null".equals(optKey)) {
						// The encoder input is user name, then salt, then key, in that order; the
						// device id is passed separately.
						String sumStr = GlobalVariables.userProfile.getUserName()
								+ GlobalVariables.userProfile.salt + optKey;
						try {
							encOptKey = ActivityCompat21.a.a(deviceId,
									sumStr);

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						new StringBuilder("opt_key '").append(optKey).append("'");
						GlobalVariables.logWarn();
					}

					if (altOptKey != null && !"".equals(altOptKey)
							&& !"null".equals(altOptKey)) {
						String sumStr = GlobalVariables.userProfile.getUserName()
								+ GlobalVariables.userProfile.salt + altOptKey;
						try {
							encAltOptKey = ActivityCompat21.a.a(deviceId,
									sumStr);

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						new StringBuilder("alter_opt_key '").append(altOptKey).append("'");
						GlobalVariables.logWarn();
					}

					try {
						SQLiteDatabase db = GlobalVariables.dbHelper
								.getWritableDatabase();
						try {
							String sqlQuery = "UPDATE mybooks "
									+ "SET page_count = "
									+ pageCount
									+ ", alter_page_count = "
									+ altPageCount
									+ ", enc_optkey = \""
									+ encOptKey
									+ "\", "
									+ "alter_enc_optkey = \""
									+ encAltOptKey
									+ "\", pdf_start = \""
									+ pdfStart
									+ "\", pdf_end = \""
									+ pdfEnd
									+ "\" "
									+ "WHERE user_name = ?"
									+ " AND book_id = " + bookId + ";";
							new StringBuilder("sql: ").append(sqlQuery);
							GlobalVariables.logVerbose();
							db.execSQL(sqlQuery, new Object[] { GlobalVariables.userProfile.getUserName() });
						} finally {
							db.close();
						}
					} catch (SQLiteException e) {
						e.printStackTrace();
					}

					// The in-memory book gets the same values just written to the row, so it
					// matches the database without a reload.
					if (bookObj != null) {
						bookObj.readCount = pageCount;
						bookObj.altProgress = altPageCount;
						bookObj.filePath = encOptKey;
						bookObj.offlinePath = encAltOptKey;
						bookObj.viewCount = pdfStart;
						bookObj.downloadCount = pdfEnd;
					} else {
						GlobalVariables.logWarn();
					}

				}

				refreshThemeVersion();

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
						&& ActivityCompat21.a.g(GlobalVariables.userProfile.getUserName())
						&& GlobalVariables.userProfile.getUserName() != null) {
					// The patch name is per user, so clearing it deletes only that user's
					// checkupdate row.
					String patch = "6.84_requestmultipleoptkey_"
							+ GlobalVariables.userProfile.getUserName();
					if (ActivityCompat21.a.e(patch)) {
						new StringBuilder("clearPatch '").append(patch).append("'");
						GlobalVariables.logDebug();
						SQLiteDatabase dbUpdate = GlobalVariables.dbHelper
								.getWritableDatabase();
						try {
							dbUpdate.execSQL(
									"DELETE FROM checkupdate WHERE patch = ?;",
									new String[] { patch });
						} finally {
							dbUpdate.close();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns false when the date is null, empty or "NULL" in any case, so a missing expiry never
	 * counts as expired.
	 */
	public static boolean isExpired(String expiryDate) {
		
		boolean isExpired = false;
		
		new StringBuilder("isExpired '").append(expiryDate).append("'");
		GlobalVariables.logWarn();
		
		if (expiryDate != null && !"NULL".equalsIgnoreCase(expiryDate)
				&& !"".equals(expiryDate)) {
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
			Date date = null;
			try {
				// The date-only string is padded to 23:59:59, so a book stays valid through the
				// whole of its last day; for example "2020-01-31" becomes 2020-01-31 23:59:59
				// local time.
				date = dateFormat.parse(expiryDate + " 23:59:59");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			
			Calendar today = Calendar.getInstance();
			// The stored time difference is in seconds and is scaled by 1000 before being added,
			// so the device clock is shifted by that offset before comparing; a difference of 3600
			// moves "now" one hour ahead.
			today.setTimeInMillis(today.getTimeInMillis() + bytesToLong(GlobalVariables.userProfile.getTimeDifference()) * 1000L);
			
			new StringBuilder("borrow_exp: ").append(expiryDate).append(", time_dff: ")
					.append(bytesToLong(GlobalVariables.userProfile.getTimeDifference()));
			GlobalVariables.logInfo();
			new StringBuilder("borrow_exp = ").append(calendar.getTimeInMillis()).append(", today_adjusted = ")
					.append(today.getTimeInMillis());
			GlobalVariables.logInfo();
			
			// Expired only when the adjusted now is strictly after the end of the expiry day.
			isExpired = today.after(calendar);
		}
		
		return isExpired;
	}
	
	// Derives a 128-bit AES key deterministically from the given seed bytes.
	private static byte[] deriveAesKey(byte[] key)
		throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		// Seeding the generator before it produces any output makes the key depend only on the
		// seed, so the same seed gives the same 16-byte key on each call.
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		// On API 17 and up the "Crypto" provider is asked for by name; this throws
		// NoSuchProviderException if that provider is absent.
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		}
		sr.setSeed(key);
		keyGen.init(128, sr);
		SecretKey secKey = keyGen.generateKey();
		
		return secKey.getEncoded();
	}
	
	@SuppressLint("SimpleDateFormat")
	private static long secondsSinceDate(String datetime) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		Date date = null;
		try {
			date = dateFormat.parse(datetime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		Calendar today = Calendar.getInstance();
		// Whole seconds, truncated toward zero; 90500 ms gives 90, and a date in the future gives
		// a negative result.
		return (long) ((double) (today.getTimeInMillis() - calendar.getTimeInMillis()) / 1000);
	}
	
	private void moveToCollection(ArrayList<Book2> moveBookList) {
		
		String bookIdListStr = "(";
		
		GlobalVariables.logVerbose();
		
		if (GlobalVariables.userProfile == null) {
			GlobalVariables.loadUserProfile(this);
		}
		SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
		for (Book2 b : moveBookList) {
			// -5 marks a book pack that holds several books
			if (b.bookId != -5) {
				new StringBuilder("Book = ").append(b.getTitle()).append(" :: ready for moving isOpened :: ")
						.append(db.isOpen());
				GlobalVariables.logVerbose();
				bookIdListStr += b.bookId + ",";
				if (bookList.contains(b)) {
					bookList.remove(b);
				}
				if (dualListEnabled) {
					if (cloudBooks.contains(b)) {
						cloudBooks.remove(b);
					}
				}
			} else {
				// For a pack, every inner book id goes into the update and the pack itself is
				// taken off the shelf; cloudBooks is not changed for packs.
				BookPack bp = (BookPack) b;
				for (Book2 bb : bp.books) {
					new StringBuilder("Book = ").append(bb.getTitle()).append(" :: ready for moving isOpened :: ")
							.append(db.isOpen());
					GlobalVariables.logVerbose();
					bookIdListStr += bb.bookId + ",";
				}
				if (bookList.contains(bp)) {
					bookList.remove(bp);
				}
			}
		}
		
		new StringBuilder("before <movecollection> ***bookIdListStr = ").append(bookIdListStr);
		GlobalVariables.logVerbose();
		
		// The trailing comma is dropped, so ids 4 and 9 give "(4,9)"; with no ids the list is "()"
		// and the UPDATE matches no rows.
		if (bookIdListStr.endsWith(",")) {
			bookIdListStr = bookIdListStr.substring(0, bookIdListStr.length() - 1) + ")";
		} else {
			bookIdListStr += ")";
		}
		
		new StringBuilder("after <movecollection> ***bookIdListStr = ").append(bookIdListStr).append("   **   ")
				.append(GlobalVariables.bookMap.size());
		GlobalVariables.logVerbose();
		
		db.execSQL("UPDATE mybooks SET collection_id = " + collectionId + " WHERE user_name = ?"
				+ " AND book_id IN " + bookIdListStr + ";",
				new Object[] { GlobalVariables.userProfile.getUserName() });
		db.close();
		
		// This flag records that the shelf list was changed here.
		bookListChanged = true;
	}
	
	final class IdLabel {
		int index;
		String label;
		
		IdLabel(int index, String label) {
			this.index = index;
			this.label = label;
		}
	}
	
}
