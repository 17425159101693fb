/*
 * Keeps the app's SQLite user database file in place and brings older copies up to schema version
 * 41. upgradeDatabase first probes the file at the configured path through databaseExists, which
 * also records the file's stored version in the version field. When that version is below 41, it
 * runs a chain of version steps. Each step adds tables or columns through addDatabaseColumn and
 * stores the new version. The step from 17 also rewrites per-user and per-book values through
 * updateStoredTimestamps, which relies on generateAesKey and computeHash. If no file can be opened
 * afterwards, a prebuilt copy is taken from the assets, while openDatabase and close manage a
 * separately held connection to the same path.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.support.v4.app.ActivityCompat21;

import com.belroto.meb.GlobalVariables;
import com.twmacinta.util.MD5;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.KeyGenerator;

/**
 * The helper is built with version 41, but onCreate and onUpgrade only log, so schema work happens
 * only in upgradeDatabase. Opening an older file at the helper's own path through
 * getReadableDatabase or getWritableDatabase would let the library stamp version 41 without
 * running any step.
 */
public final class UserDatabaseHelper extends SQLiteOpenHelper {
	private static String TAG = "DatabaseHelper";
	/**
	 * Stored schema version, read by databaseExists and then advanced step by step in
	 * upgradeDatabase; it stays 0 until a file has been opened.
	 */
	public int version = 0;
	// destination path (location) of our database on device
	private static String databasePath = AppConfig.getDatabaseDir();
	/**
	 * Used both as the file name under databasePath and as the asset name that
	 * copyDatabaseFromAssets reads.
	 */
	private static String databaseName = "UserDatabaseAndroid.sql";
	private final Context context;
	/**
	 * Connection opened by openDatabase and released by close; it is null until openDatabase runs.
	 */
	private SQLiteDatabase database;

	public UserDatabaseHelper(Context context) {
		super(context, databaseName, null, 41);
		this.context = context;
	}

	/**
	 * Returns the MD5 hex digest of the fields joined in this order with the app code and salt.
	 * For example, user u1, book 5, file types "" and isSample 0 hash the text u1 + appCode + "5"
	 * + "" + "0" + salt, so equal inputs always give an equal string, and any change of order or
	 * field changes the result.
	 */
	public static String computeHash(String userName, int bookId,
			String fileTypes, int isSample) {
		MD5 md5 = new MD5();
		try {
			md5.Update(
					userName + AppConfig.appCode + bookId + fileTypes + isSample
							+ AppConfig.encryptionSalt, null);
		} catch (UnsupportedEncodingException e) {
			// The exception is only printed, and a digest is still returned below.
			e.printStackTrace();
		}
		return md5.asHex();
	}

	/**
	 * Adds the column only when columnExists reports it missing, so an upgrade step can run again
	 * after an interrupted run without failing on a duplicate column.
	 */
	private void addDatabaseColumn(String tableName, String columnName,
			String newCoulumnType, String newColumnDefaultValue,
			SQLiteDatabase database) {
		boolean columnExistBefore = columnExists(columnName, tableName,
				database);
		GlobalVariables.logDatabaseEvent();
		if (!columnExistBefore) {
			// The default is pasted into the SQL as written, so callers pass SQL literals such as
			// NULL, 0 or a quoted value; rows already in the table take this default.
			database.execSQL("ALTER TABLE " + tableName + " ADD " + columnName
					+ " " + newCoulumnType + " DEFAULT "
					+ newColumnDefaultValue);
			// check the column again after adding it
			columnExists(columnName, tableName, database);
			GlobalVariables.logDatabaseEvent();
		}
	}

	/**
	 * Probes by selecting the column. A missing table or column makes rawQuery throw, which leaves
	 * cs null and the result false; with a cursor, the column's index in the result decides.
	 */
	private static boolean columnExists(String columnName, String tableName,
			SQLiteDatabase database) {
		boolean exists = false;
		Cursor cs = null;

		// LIMIT 0,1 reads at most one row from offset 0; an empty table still yields a cursor that
		// carries the column names.
		String sql = "SELECT " + columnName + " FROM " + tableName
				+ " LIMIT 0,1";

		GlobalVariables.logDatabaseEvent();

		try {
			cs = database.rawQuery(sql, null);
		} catch (Exception e) {
			GlobalVariables.logDatabaseEvent();
		}
		if (cs != null) {
			GlobalVariables.logDatabaseEvent();
			exists = (cs.getColumnIndex(columnName) != -1);
			cs.close();
		}

		return exists;
	}

	/**
	 * Joins user name, app code, column name and salt, then takes the bytes in the platform
	 * default charset. Passing a different column name, as with time_stamp and time_diff, gives
	 * each column its own seed for the same user.
	 */
	public static byte[] buildSeedBytes(String userName, String columnName) {
		return (userName + AppConfig.appCode + columnName + AppConfig.encryptionSalt)
				.getBytes();
	}

	/**
	 * Derives a 128-bit (16-byte) AES key from a SHA1PRNG generator that is given the seed before
	 * any output is drawn. From SDK 17 on, the generator must come from the provider named Crypto;
	 * if that provider is absent, NoSuchProviderException reaches the caller.
	 */
	public static byte[] generateAesKey(byte[] seed)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		if (Build.VERSION.SDK_INT >= 17) {
			random = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		}
		random.setSeed(seed);
		keyGenerator.init(128, random);
		byte[] randomKey = keyGenerator.generateKey().getEncoded();
		return randomKey;
	}

	/**
	 * Fills the time_stamp, time_diff, valid_through_date and valid_through_validation columns
	 * added in the step from version 17. It takes its own connection from GlobalVariables.dbHelper
	 * twice, one pass for users and one for mybooks, and closes it between the passes.
	 */
	private static void updateStoredTimestamps() {
		// update time_stamp + time_diff in users table
		SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();

		Cursor cursorUserName = db
				.rawQuery("SELECT user_name FROM users", null);

		if (cursorUserName.moveToFirst()) {
			// Each row advances the cursor in both the try and the catch, so a row that throws is
			// skipped and the loop still reaches the end.
			while (!cursorUserName.isAfterLast()) {
				try {
					String userName = cursorUserName
							.getString(cursorUserName
									.getColumnIndex("user_name"));
					// Two keys per user, told apart only by the column name in the seed.
					byte[] timeStampKey = generateAesKey(buildSeedBytes(
							userName, "time_stamp"));
					byte[] timeDiffKey = generateAesKey(buildSeedBytes(
							userName, "time_diff"));
					// kk is the 1-24 hour field, so this text holds the current local time to the
					// second.
					String currentDate = new SimpleDateFormat(
							"yyyy-MM-dd kk:mm:ss").format(new Date());
					byte[] currentDateBytes = currentDate.getBytes();
					// Eight big-endian bytes of the long 0, so time_diff starts at zero for every
					// user.
					byte[] timeDiffValue = ByteBuffer.allocate(8)
							.putLong(0).array();

					// Binds the values returned by ActivityCompat21.a.a for the two columns, plus
					// the user name that picks the row.
					db.execSQL(
							"UPDATE users SET time_stamp = ?, "
									+ "time_diff = ? WHERE user_name = ?",
							new Object[] {
									ActivityCompat21.a.a(timeStampKey, currentDateBytes),
									ActivityCompat21.a.a(timeDiffKey, timeDiffValue),
									userName });

					cursorUserName.moveToNext();
					GlobalVariables.logRowUpdate();
				} catch (Exception exception) {
					GlobalVariables.logRowUpdate();
					exception.printStackTrace();
					// skip the failed row
					cursorUserName.moveToNext();
				}
			}
		}

		cursorUserName.close();
		db.close();

		// update valid_through_date + valid_through_validation in mybooks
		db = GlobalVariables.dbHelper.getWritableDatabase();

		Cursor cursorMyBook = db.rawQuery(
				"SELECT user_name, book_id, is_sample FROM mybooks", null);

		if (cursorMyBook.moveToFirst()) {
			while (!cursorMyBook.isAfterLast()) {
				try {
					String userName = cursorMyBook.getString(cursorMyBook
							.getColumnIndex("user_name"));
					int bookId = cursorMyBook.getInt(cursorMyBook
							.getColumnIndex("book_id"));
					int isSample = cursorMyBook.getInt(cursorMyBook
							.getColumnIndex("is_sample"));

					// valid_through_date is set to empty text, and valid_through_validation to
					// computeHash over the row's user, book and sample flag with "" in the
					// file-types slot. The WHERE clause matches on book_id alone.
					db.execSQL(
							"UPDATE mybooks SET valid_through_date = ?, "
									+ "valid_through_validation = ? WHERE book_id = ?",
							new Object[] {
									"",
									computeHash(userName, bookId, "",
											isSample), bookId });

					cursorMyBook.moveToNext();
					GlobalVariables.logRowUpdate();
				} catch (Exception exception) {
					GlobalVariables.logRowUpdate();
					exception.printStackTrace();
					// skip the failed row
					cursorMyBook.moveToNext();
				}
			}
		}

		cursorMyBook.close();
		db.close();
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 *
	 * @return true if it exists, false if it doesn't
	 */
	private boolean databaseExists() {
		SQLiteDatabase db = null;
		GlobalVariables.logDatabaseEvent();
		try {
			db = SQLiteDatabase.openDatabase(databasePath + databaseName, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) { // database doesn't exist yet.
			GlobalVariables.logDatabaseEvent();
		}
		// Opening succeeded, so the stored schema version is recorded before closing;
		// upgradeDatabase reads it right after. When opening fails, version keeps its earlier
		// value.
		if (db != null) {
			version = db.getVersion();
			GlobalVariables.logDatabaseEvent();
			db.close();
		}
		return db != null;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring byte stream.
	 */
	private void copyDatabaseFromAssets() throws IOException {
		int length;
		GlobalVariables.logDatabaseEvent();
		InputStream myInput = context.getAssets().open(databaseName);

		GlobalVariables.logSchemaChange();
		// Same path that databaseExists, upgradeDatabase and openDatabase open.
		String outFileName = databasePath + databaseName;
		GlobalVariables.logSchemaChange();
		OutputStream myOutput = new FileOutputStream(outFileName);
		GlobalVariables.logSchemaChange();

		// Copies in 1 KB chunks until read returns -1 at the end of the stream; the
		// FileOutputStream replaces any file already at the path.
		byte[] buffer = new byte[1024];
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Each step tests the exact current version and ends by writing the next one with setVersion,
	 * so steps fall through in order within one call. For example, a file at 38 runs steps 38, 39
	 * and 40 and ends at 41. If a step throws, the stored version stays at the last finished step,
	 * and that step runs again on the next call.
	 */
	public final void upgradeDatabase() throws IOException {
		GlobalVariables.logDatabaseEvent();
		boolean dbExist = databaseExists();
		GlobalVariables.logDatabaseEvent();
		if (dbExist) {
			GlobalVariables.logDatabaseEvent();
			// The literal 41 matches the version given to the superclass constructor.
			if (41 > version) {
				GlobalVariables.logUpgradeStart();
				SQLiteDatabase sqlDB = SQLiteDatabase.openDatabase(databasePath
						+ databaseName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				try {
					String SqlQuery = "";
					// Version 1 only drops android_metadata before moving to 2.
					if (version == 1) {
						GlobalVariables.logSchemaChange();
						sqlDB.execSQL("DROP TABLE IF EXISTS android_metadata");
						version = 2;
						sqlDB.setVersion(version);
					}

					// 2 and 3 go straight to 8 with no schema change.
					if (version == 2 || version == 3) {
						version = 8;
						sqlDB.setVersion(version);
					}

					// Step 8 drops and recreates collections, so any rows in it are lost, then
					// gives mybooks a collection_id that defaults to 0.
					if (version == 8) {
						GlobalVariables.logSchemaChange();
						sqlDB.execSQL("DROP TABLE IF EXISTS collections");
						SqlQuery = "CREATE TABLE collections "
								+ "(collection_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
								+ "user_name text NOT NULL,"
								+ "collection_name text NOT NULL DEFAULT \"my new collection\","
								+ "CONSTRAINT fk_user_name FOREIGN KEY (user_name) REFERENCES users (user_name)"
								+ " ON DELETE CASCADE ON UPDATE CASCADE" + ")";
						sqlDB.execSQL(SqlQuery);

						addDatabaseColumn("mybooks", "collection_id",
								"integer", "0", sqlDB);
						version = 9;
						sqlDB.setVersion(version);
					}

					if (version == 9) {
						GlobalVariables.logSchemaChange();
						addDatabaseColumn("users", "sharp_mode", "integer",
								"0", sqlDB);
						version = 10;
						sqlDB.setVersion(version);
					}

					if (version == 10) {
						GlobalVariables.logSchemaChange();
						addDatabaseColumn("users", "bundleType", "integer",
								"NULL", sqlDB);
						version = 11;
						sqlDB.setVersion(version);
					}

					if (version == 11) {
						GlobalVariables.logSchemaChange();
						addDatabaseColumn("mybooks", "related_book", "text",
								"NULL", sqlDB);
						addDatabaseColumn("mybooks", "related_score", "text",
								"NULL", sqlDB);
						version = 12;
						sqlDB.setVersion(version);
					}
					if (version == 12) {
						GlobalVariables.logSchemaChange();
						addDatabaseColumn("users", "orientation", "integer",
								"0", sqlDB);
						version = 13;
						sqlDB.setVersion(version);
					}
					if (version == 13) {
						GlobalVariables.logSchemaChange();
						addDatabaseColumn("users", "showFilter", "integer",
								"0", sqlDB);
						addDatabaseColumn("mybooks", "subs_id", "integer",
								"NULL", sqlDB);
						addDatabaseColumn("mybooks", "subs_name", "text",
								"NULL", sqlDB);

						// wishlist is dropped and recreated, so earlier rows do not carry over;
						// its key is the pair of user_name and book_id.
						sqlDB.execSQL("DROP TABLE IF EXISTS wishlist");
						SqlQuery = "CREATE TABLE wishlist (user_name Varchar(100,0) NOT NULL"
								+ ",book_id integer NOT NULL,naiin_id Varchar,book_name Varchar(255,0),author Varchar(255,0),publisher_id integer,publisher_name Varchar(255,0),category_id Smallint,category_name Varchar,has_struct Boolean,file_type Varchar,add_date Varchar"
								+ ",PRIMARY KEY(user_name,book_id)" + ")";
						sqlDB.execSQL(SqlQuery);
						
						addDatabaseColumn("mybooks", "book_id_offset",
								"integer", "0", sqlDB);
						
						version = 14;
						sqlDB.setVersion(version);
					}

					if (version == 14) {
						GlobalVariables.logSchemaChange();
						addDatabaseColumn("users", "show_as_list", "integer",
								"-1", sqlDB);
						version = 15;
						sqlDB.setVersion(version);
					}

					if (version == 15) {
						GlobalVariables.logSchemaChange();
						addDatabaseColumn("users", "device_token", "text",
								"NULL", sqlDB);
						addDatabaseColumn("mybooks",
								"invert_read_direction", "integer", "0", sqlDB);
						version = 16;
						sqlDB.setVersion(version);
					}

					if (version == 16) {
						GlobalVariables.logSchemaChange();
						addDatabaseColumn("users", "mobile_network_ignored",
								"integer", "0", sqlDB);
						version = 17;
						sqlDB.setVersion(version);
					}

					if (version == 17) {
						GlobalVariables.logSchemaChange();
						addDatabaseColumn("mybooks", "valid_through_date",
								"text", "NULL", sqlDB);
						addDatabaseColumn("mybooks",
								"valid_through_validation", "text", "NULL",
								sqlDB);

						addDatabaseColumn("users", "time_stamp", "blob",
								"NULL", sqlDB);
						addDatabaseColumn("users", "time_diff", "blob",
								"NULL", sqlDB);

						// Must follow the four addDatabaseColumn calls above, because
						// updateStoredTimestamps writes those columns through its own connection.
						updateStoredTimestamps();

						version = 18;
						sqlDB.setVersion(version);
					}

					if (version == 18) {
						GlobalVariables.logSchemaChange();
						addDatabaseColumn("users", "isFacebookMatched",
								"integer", "0", sqlDB);
						addDatabaseColumn("users", "isAllowFacebookToPost",
								"integer", "1", sqlDB);
						addDatabaseColumn("users", "allowFacebookShow",
								"integer", "1", sqlDB);
						version = 19;
						sqlDB.setVersion(version);
					}

					if (version == 19) {
						GlobalVariables.logSchemaChange();
						addDatabaseColumn("users", "display_name", "text",
								"NULL", sqlDB);
						addDatabaseColumn("users", "is_sync_reading_page",
								"integer", "0", sqlDB);
						version = 20;
						sqlDB.setVersion(version);
					}

					if (version == 20) {
						// checkupdate and themes are dropped and recreated empty; patch is the
						// only column of checkupdate and its primary key.
						sqlDB.execSQL("DROP TABLE IF EXISTS checkupdate");
						SqlQuery = "CREATE TABLE checkupdate (patch Varchar(100,0) NOT NULL"
								+ ",PRIMARY KEY(patch))";
						sqlDB.execSQL(SqlQuery);

						addDatabaseColumn("users", "default_theme_id",
								"integer", "NULL", sqlDB);
						addDatabaseColumn("users", "selected_theme_id",
								"integer", "NULL", sqlDB);
						sqlDB.execSQL("DROP TABLE IF EXISTS themes");
						String tb_theme = "CREATE TABLE themes (user_name Varchar(100,0) NOT NULL,theme_id integer NOT NULL,theme_edition integer NOT NULL,theme_info text ,theme_modify text ,PRIMARY KEY(user_name, theme_id) );";
						sqlDB.execSQL(tb_theme);

						version = 21;
						sqlDB.setVersion(version);
					}

					if (version == 21) {
						addDatabaseColumn("users", "is_sync_reading_page_enabled", "integer", "1", sqlDB);
						version = 22;
						sqlDB.setVersion(version);
					}
					
					if (version == 22) {
						addDatabaseColumn("mybooks", "book_thumbnail_path", "text", "NULL", sqlDB);
						version = 23;
						sqlDB.setVersion(version);
					}
					
					if (version == 23) {
						addDatabaseColumn("users", "language_mode", "integer", "0", sqlDB);
						addDatabaseColumn("mybooks", "alter_is_available", "integer", "0", sqlDB);
						addDatabaseColumn("mybooks", "alter_file_type", "text", "NULL", sqlDB);
						addDatabaseColumn("mybooks", "alter_book_file_size", "integer", "-1", sqlDB);
						addDatabaseColumn("mybooks", "alter_sample_file_size", "integer", "-1", sqlDB);
						addDatabaseColumn("mybooks", "alter_book_edition", "integer", "-1", sqlDB);
						addDatabaseColumn("mybooks", "alter_pack_size", "integer", "-1", sqlDB);
						addDatabaseColumn("mybooks", "alter_page_count", "integer", "-1", sqlDB);
						addDatabaseColumn("mybooks", "is_use_alter", "integer", "-1", sqlDB);
						// Unlike the bare numbers around it, this default is passed as a quoted
						// literal for a text column.
						addDatabaseColumn("mybooks", "last_open_date_alter", "text", "\"0\"", sqlDB);
						addDatabaseColumn("mybooks", "toc_ver", "integer", "0", sqlDB);
						addDatabaseColumn("mybooks", "series_id", "integer", "0", sqlDB);
						addDatabaseColumn("mybooks", "series_name", "text", "NULL", sqlDB);
						addDatabaseColumn("mybooks", "series_issue_id", "integer", "0", sqlDB);
						version = 24;
						sqlDB.setVersion(version);
					}
					
					if (version == 24) {
						addDatabaseColumn("users", "the_one_email", "text", "NULL", sqlDB);
						addDatabaseColumn("users", "the_one_customer_mobile_id", "text", "NULL", sqlDB);
						addDatabaseColumn("users", "allow_google_analytics", "integer", "1", sqlDB);
						version = 25;
						sqlDB.setVersion(version);
					}
					
					if (version == 25) {
						addDatabaseColumn("mybooks", "toc", "text", "NULL", sqlDB);
						version = 26;
						sqlDB.setVersion(version);
					}
					
					if (version == 26) {
						addDatabaseColumn("mybooks", "alter_enc_optkey", "blob", "NULL", sqlDB);
						version = 27;
						sqlDB.setVersion(version);
					}
					
					if (version == 27) {
						addDatabaseColumn("mybooks", "allow_capture_code", "text", "NULL", sqlDB);
						version = 28;
						sqlDB.setVersion(version);
					}
					
					if (version == 28) {
						// keychain holds name and value pairs, with value stored as a blob.
						sqlDB.execSQL("CREATE TABLE keychain (name TEXT NOT NULL,value BLOB)");
						version = 29;
						sqlDB.setVersion(version);
					}

					if (version == 29) {
						addDatabaseColumn("users", "current_category", "text", "NULL", sqlDB);
						version = 30;
						sqlDB.setVersion(version);
					}
					
					if (version == 30) {
						// reading_history is recreated empty; its three-part key allows one row
						// per user, book and reading_date.
						sqlDB.execSQL("DROP TABLE IF EXISTS \"reading_history\";");
						sqlDB.execSQL("CREATE TABLE \"reading_history\" (\"user_name\" text NOT NULL,\"book_id\" integer NOT NULL,\"reading_date\" text NOT NULL,PRIMARY KEY(\"user_name\",\"book_id\",\"reading_date\"));");
						version = 31;
						sqlDB.setVersion(version);
					}
					
					if (version == 31) {
						addDatabaseColumn("mybooks", "current_page_position", "text", "NULL", sqlDB);
						version = 32;
						sqlDB.setVersion(version);
					}
					
					if (version == 32) {
						addDatabaseColumn("users", "refresh_pdf_page", "integer", "10", sqlDB);
						addDatabaseColumn("users", "refresh_epub_page", "integer", "20", sqlDB);
						version = 33;
						sqlDB.setVersion(version);
					}
					
					if (version == 33) {
						addDatabaseColumn("mybooks", "pdf_start", "integer", "0", sqlDB);
						addDatabaseColumn("mybooks", "pdf_end", "integer", "0", sqlDB);
						version = 34;
						sqlDB.setVersion(version);
					}
					
					if (version == 34) {
						addDatabaseColumn("users", "epubAlignment", "integer", "0", sqlDB);
						version = 35;
						sqlDB.setVersion(version);
					}
					
					if (version == 35) {
						addDatabaseColumn("users", "pdf_invert_background", "integer", "0", sqlDB);
						version = 36;
						sqlDB.setVersion(version);
					}
					
					if (version == 36) {
						addDatabaseColumn("mybooks", "parent_package_book_id", "integer", "0", sqlDB);
						version = 37;
						sqlDB.setVersion(version);
					}
					
					if (version == 37) {
						addDatabaseColumn("mybooks", "expire_type", "text", "NULL", sqlDB);
						version = 38;
						sqlDB.setVersion(version);
					}
					
					if (version == 38) {
						addDatabaseColumn("users", "show_hint_drawer_enable", "integer", "1", sqlDB);
						version = 39;
						sqlDB.setVersion(version);
					}
					
					if (version == 39) {
						addDatabaseColumn("users", "is_line_match", "integer", "0", sqlDB);
						version = 40;
						sqlDB.setVersion(version);
					}
					
					if (version == 40) {
						addDatabaseColumn("users", "public_ip_address", "text", "NULL", sqlDB);
						addDatabaseColumn("users", "public_ip_capture_datetime", "text", "NULL", sqlDB);
						version = 41;
						sqlDB.setVersion(version);
					}
					
				} finally {
					// Closing in finally releases the file even when a step throws; the exception
					// still leaves this method.
					sqlDB.close();
				}
			}
		}

		// The second probe succeeds after a migration or for a file already at 41, so the asset
		// copy runs only when nothing could be opened at the path. It also refreshes version.
		if (!databaseExists()) {
			GlobalVariables.logDatabaseEvent();
			// By calling this method and empty database will be created into
			// the default system path
			// of your application so we are going to be able to overwrite that
			// database with our database.
			this.getReadableDatabase();
			// Closes the helper's connection before the file is overwritten by the copy.
			this.close();
			try {
				// Copy your database from assets
				copyDatabaseFromAssets();
			} catch (IOException e) {
				e.printStackTrace();
				// The IOException is turned into an Error, so a failed copy stops the caller
				// rather than returning with no database.
				throw new Error("Error copying database");
			}
		}
		GlobalVariables.logDatabaseEvent();
	}

	public final void openDatabase() {
		// No OPEN_READONLY flag is passed, so the handle kept in database is opened read-write at
		// the same path the upgrade uses.
		String myPath = databasePath + databaseName;
		GlobalVariables.logDatabaseEvent();
		database = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	@Override
	public final synchronized void close() {
		if (database != null) {
			database.close();
		}
		super.close();
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		GlobalVariables.logDatabaseEvent();
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		GlobalVariables.logDatabaseEvent();
	}
}
