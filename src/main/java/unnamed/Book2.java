/*
 * Holds one book entry: store data read by fromJson and written back by toJson, the reading
 * position, and several timestamps folded into a single newest date. Every date setter first
 * normalizes its input and then calls refreshLatestDate, so getLatestDate follows the newest of
 * the server, read, update and active sync dates. When isPartOfPack is set, getMode returns
 * subMode, and in mode 1 the active accessors switch to the alt page, path, type and offline date
 * fields. countFiles scans the user's book folder to set fileCount2 and, for pack items with no
 * mode yet, chooses subMode. Static helpers delete page files, build md5 hashes and cache a screen
 * size class.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MyBookActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Book2 {
	/**
	 * Set by the first getScreenSize call and returned unchanged by every later call.
	 */
	private static String cScreenSize = null;
	public boolean selected;
	public boolean downloaded;
	public boolean updating;
	public int bookId;
	public int sequence;
	public String title;
	public String author;
	public String publisher;
	public double priceBaht;
	public double priceDollar;
	public double coverPrice;
	public double rating;
	public int ratingCount;
	public int updateCount;
	public int readCount;
	public int progress;
	public int pages;     // total pages
	public int lastPage;
	public int remoteVersion;
	public String serverDate;
	public String updatedDate;
	public String syncDate;
	public String lastReadDate;
	public String thumbnailPath;
	public int subsId;
	/** Subscription package id of a cart item (saved as "subs_package_id"). */
	public int subsPackageId;
	/** Promotion benefit types of a store row (first == 5 shows "FREE*"). */
	public ArrayList<Integer> productLabels;
	/** Cover book id of the subscription (store item). */
	public int subsBookId;
	public String subsName;
	public String fileType;
	public int version;
	public String articleCode;
	public boolean hasSubsPackage = false;
	public boolean buyAsSubs = false;
	public boolean buyAsBundle = false;
	public boolean hasStruct = false;
	
	public boolean inStore = false;
	public boolean bundleSelected = false;
	public boolean hallMovie = false;
	public boolean hallAward = false;
	public boolean hallBestseller = false;
	public PdfToc viewer;
	public double t1cPrice;

	public int displayOrder;
	public int ranking;
	public String searchKey;
	public boolean opened;
	public String description;
	public String hint;
	public int thumbnailEdition = 1;
	public String filePath;
	public int fileCount2 = -1; // file count of the book, it will be set after countFiles is called
	public int sequence2;
	public boolean dirty = false;
	double extraValue;
	public double discount = 0.0;
	public String pin = null;
	public String sharedCode = null;
	public String tag = null;
	public boolean locked = false;
	
	public boolean isPartOfPack = false;
	public String altFileType = null;
	public int altPage = -1;
	public int altCurrentPage = -1;
	public int packIndex = -1;
	public int altPages = -1;
	public int altProgress = -1;
	/**
	 * -1 means no mode has been chosen. getMode reads this only when isPartOfPack is true.
	 * countFiles treats a negative mode as a pack still to resolve and sets it to 0 or 1.
	 */
	public int subMode = -1;
	public String coverUrl;
	public int altBookId;
	public int sortOrder;
	public int sortRank;
	/**
	 * Starts as "0" rather than the zero timestamp. Because "0" is a prefix of "0000-00-00
	 * 00:00:00", it compares lower, so refreshLatestDate never picks it.
	 */
	private String offlineDate = "0";
	public String offlinePath;
	ArrayList<Integer> selectedIds;
	public String note;
	public String encryptedId = "";
	public int viewCount = 0;
	public int downloadCount = 0;
	public int layoutWeight;
	Date createdDate;
	/**
	 * Newest timestamp seen so far. The string comparisons rely on every date sharing the same
	 * fixed-width year-first layout, so that text order matches time order.
	 */
	private String cDate;
	ArrayList<SubscribePackage> chapters;
	int pendingCount;
	
	public Book2(int id) {
		bookId = id;
	}
	
	public Book2(int id, String label) {
		bookId = id;
		tag = label;
	}

	/**
	 * Only book_id, book_name, book_author and book_publisher are required: a missing one makes
	 * getInt or getString throw, and the catch turns any exception into a null result. Missing
	 * prices and ratings become NaN through optDouble, and toJson later skips them. Each 0/1 flag
	 * becomes true only for exactly 1, so 2 or a missing key gives false.
	 */
	public static Book2 fromJson(JSONObject json) {
		Book2 ins = null;
		try {
			int id = json.getInt("book_id");
			String title = json.getString("book_name");
			String author = json.getString("book_author");
			String pub = json.getString("book_publisher");
			double costBaht = json.optDouble("book_baht_price");
			double costDollar = json.optDouble("book_dollar_price");
			double ratings = json.optDouble("book_ratings");
			int ratingCount = json.optInt("rating_count");
			// The null fallback keeps a missing path null, instead of the empty string that plain
			// optString returns.
			String thumbPath = json.optString("book_thumbnail_path", null);
			String artCode = json.optString("article_code");
			int hasSubsStructVal = json.optInt("has_struct", 0); // 0,1
			boolean hasSubsStruct = false;
			if (hasSubsStructVal == 1) {
				hasSubsStruct = true;
			}
			String fileType = json.optString("file_type");
			int isHallMovieVal = json.optInt("hall_movie", 0); // 0,1
			boolean isHallMovie = false;
			if (isHallMovieVal == 1) {
				isHallMovie = true;
			}
			int isHallAward2 = json.optInt("hall_award", 0);
			boolean isHallAward = false;
			if (isHallAward2 == 1) {
				isHallAward = true;
			}
			int isHallBestVal = json.optInt("hall_bestseller", 0);
			boolean isHallBest = false;
			if (isHallBestVal == 1) {
				isHallBest = true;
			}
			double cost = json.optDouble("book_cover_price");
			int hasSubPackVal = json.optInt("has_subs_package", 0);
			boolean hasSubsPackage = false;
			if (hasSubPackVal == 1) {
				hasSubsPackage = true;
			}
			int subsId = json.optInt("subs_id", 0);
			// A missing subs_name falls back to "Magazine", and a missing thumbnail_edition falls
			// back to 1.
			String subsName = json.optString("subs_name", "Magazine");
			int edition = json.optInt("thumbnail_edition", 1);
			double t1c = json.optDouble("book_t1c_price");
			ins = new Book2(id);
			ins.bookId = id;
			ins.title = title;
			ins.author = author;
			ins.publisher = pub;
			ins.priceBaht = costBaht;
			ins.coverPrice = cost;
			ins.priceDollar = costDollar;
			ins.rating = ratings;
			ins.ratingCount = ratingCount;
			ins.thumbnailPath = thumbPath;
			// A missing subs_package_id gives 0.
			ins.subsPackageId = json.optInt("subs_package_id");
			ins.setThumbnailEdition(edition);
			ins.setSubsId(subsId);
			ins.setSubsName(subsName);
			ins.hasSubsPackage = hasSubsPackage;
			ins.setArticleCode(artCode);
			ins.hasStruct = hasSubsStruct;
			ins.fileType = fileType;
			ins.hallMovie = isHallMovie;
			ins.hallAward = isHallAward;
			ins.hallBestseller = isHallBest;
			ins.t1cPrice = t1c;
			int buyAsSubs = json.optInt("buy_as_subs", 0);
			ins.buyAsSubs = false;
			if (buyAsSubs == 1) {
				ins.buyAsSubs = true;
			}
			int buyAsBundle = json.optInt("buy_as_bundle", 0);
			ins.buyAsBundle = false;
			if (buyAsBundle == 1) {
				ins.buyAsBundle = true;
			}
		} catch (Exception ex) {
			ins = null;
		}
		return ins;
	}

	public final int getBookId() {
		return bookId;
	}

	public final void setBookId(int _bookId) {
		bookId = _bookId;
	}

	public final int getSequence() {
		return sequence;
	}

	public final void setSequence(int _sequence) {
		sequence = _sequence;
	}

	/**
	 * Like getAuthor, getPublisher and getSearchKey, this returns "" for a null field, so the
	 * comparators can call String methods on the result directly.
	 */
	public final String getTitle() {
		return title == null ? "" : title;
	}

	public final void setTitle(String _title) {
		title = _title;
	}

	public final String getAuthor() {
		return author == null ? "" : author;
	}

	public final void setAuthor(String _author) {
		author = _author;
	}

	public final String getPublisher() {
		return publisher == null ? "" : publisher;
	}

	public final void setPublisher(String _publisher) {
		publisher = _publisher;
	}

	public final double getPriceBaht() {
		return priceBaht;
	}

	public final void setPriceBaht(double _priceBaht) {
		priceBaht = _priceBaht;
	}

	public final double getPriceDollar() {
		return priceDollar;
	}

	public final void setPriceDollar(double _priceDollar) {
		priceDollar = _priceDollar;
	}

	public final double getCoverPrice() {
		return coverPrice;
	}

	public final void setCoverPrice(double _coverPrice) {
		coverPrice = _coverPrice;
	}

	public final double getRating() {
		return rating;
	}

	public final void setRating(double _rating) {
		rating = _rating;
	}

	public final int getRatingCount() {
		return ratingCount;
	}

	public final void setRatingCount(int _ratingCount) {
		ratingCount = _ratingCount;
	}

	public final int getUpdateCount() {
		return updateCount;
	}

	public final void setUpdateCount(int _updateCount) {
		updateCount = _updateCount;
	}

	public final int getReadCount() {
		return readCount;
	}

	public final void setReadCount(int _readCount) {
		readCount = _readCount;
	}

	public final int getProgress() {
		return progress;
	}

	public final void setProgress(int _progress) {
		progress = _progress;
	}

	/**
	 * In mode 1 this returns altPage; in every other mode it returns lastPage.
	 */
	public final int getLastPage() {
		switch (getMode()) {
		case 1:
			return altPage;
		default:
			return lastPage;
		}
	}

	public final void setLastPage(int _lastPage) {
		lastPage = _lastPage;
	}

	public final int getRemoteVersion() {
		return remoteVersion;
	}

	public final void setRemoteVersion(int _remoteVersion) {
		remoteVersion = _remoteVersion;
	}
	
	public final boolean isDownloaded() {
		return downloaded;
	}

	public final void setDownloaded(boolean _downloaded) {
		downloaded = _downloaded;
	}

	public final boolean isUpdating() {
		return updating;
	}

	public final void setUpdating(boolean value) {
		updating = value;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final void setSelected(boolean _selected) {
		selected = _selected;
	}

	public final String getServerDate() {
		return serverDate;
	}

	/**
	 * A null value, "0", or a value whose text sorts after the current time formatted with the
	 * same pattern is replaced by that current time. Future server dates therefore never become
	 * the latest date.
	 */
	public final void setServerDate(String d) {
		String ds = "yyyy-MM-dd HH:mm:ss.SSS";
		SimpleDateFormat df = new SimpleDateFormat(ds);
		Date dd0 = new Date();
		String zeroDate = df.format(dd0);
		serverDate = d;
		// The "0" check is needed because "0" sorts before any real timestamp, so the future test
		// alone would let it through.
		if (this.serverDate == null || serverDate.equals("0") || serverDate.compareTo(zeroDate) > 0) {
			serverDate = zeroDate;
		}
		refreshLatestDate();
	}

	public final String getUpdatedDate() {
		return updatedDate;
	}

	/**
	 * A null value or "0" becomes Date(0) formatted in the device's default time zone, which sorts
	 * below any real update date. Unlike setServerDate, future values are kept.
	 */
	public final void setUpdatedDate(String d) {
		String ds = "yyyy-MM-dd HH:mm:ss.SSS";
		updatedDate = d;
		if (this.updatedDate == null || updatedDate.equals("0")) {
			SimpleDateFormat df = new SimpleDateFormat(ds);
			Date dd0 = new Date(0);
			updatedDate = df.format(dd0);
		}
		refreshLatestDate();
	}

	/**
	 * Mode 1 reads offlineDate, so refreshLatestDate folds in whichever sync date is active for
	 * the current mode.
	 */
	private String getSyncDate() {
		switch (getMode()) {
		case 1:
			return offlineDate;
		default:
			return syncDate;
		}
		
	}

	/**
	 * A null value or "0" becomes the all-zero timestamp, the same floor refreshLatestDate starts
	 * from, so an unsynced book never raises the latest date.
	 */
	public final void setSyncDate(String d) {
		syncDate = d;
		if (syncDate == null || syncDate.equals("0")) {
			syncDate = new String("0000-00-00 00:00:00");
		}
		refreshLatestDate();
	}
	
	/**
	 * Writes offlineDate in mode 1 and syncDate otherwise. Both setters refresh the latest date
	 * afterwards.
	 */
	public final void setActiveSyncDate(String value) {
		switch (getMode()) {
		case 1:
			setOfflineDate(value);
			break;
		default:
			setSyncDate(value);
			break;
		}
	}

	/**
	 * Same null and "0" normalization as setSyncDate.
	 */
	public final void setLastReadDate(String d) {
		lastReadDate = d;
		if (lastReadDate == null || lastReadDate.equals("0")) {
			lastReadDate = new String("0000-00-00 00:00:00");
		}
		refreshLatestDate();
	}

	// keeps cDate at the newest of the server, read, update and sync dates
	private void refreshLatestDate() {
		// Seeds the floor on the first call so that every comparison below has a non-null target.
		if (cDate == null) {
			cDate = "0000-00-00 00:00:00";
		}
		// Each step can only raise cDate. For example, if cDate already holds the server date,
		// setting an earlier read date leaves cDate unchanged.
		if (serverDate != null && serverDate.compareTo(cDate) > 0) {
			cDate = serverDate;
		}
		if (lastReadDate != null && lastReadDate.compareTo(cDate) > 0) {
			cDate = lastReadDate;
		}
		if (updatedDate != null && updatedDate.compareTo(cDate) > 0) {
			cDate = updatedDate;
		}
		if (getSyncDate() != null && getSyncDate().compareTo(cDate) > 0) {
			cDate = getSyncDate();
		}
	}

	/**
	 * Before any date setter has run, cDate is null. The refresh then sets the all-zero floor and
	 * folds in whatever dates exist, so the result is never null.
	 */
	public String getLatestDate() {
		if (cDate == null) {
			refreshLatestDate();
		}
		return cDate;
	}

	/**
	 * Reports 1 when pages is unset (0). BookPack overrides this to return its capacity.
	 */
	public int getPageCount() {
		return pages == 0 ? 1 : pages;
	}

	public final void setPages(int value) {
		pages = value;
	}

	/**
	 * Returns 1 when pages is 0. Otherwise it returns altPages in mode 1 and pages in other modes.
	 */
	public final int getCurrentPageIndex() {
		switch (getMode()) {
		case 1:
			return pages == 0 ? 1 : altPages;
		default:
			return pages == 0 ? 1 : pages;
		}
	}

	/**
	 * Mode 1 reads altCurrentPage; other modes read progress.
	 */
	public final int getCurrentPage() {
		switch (getMode()) {
		case 1:
			return altCurrentPage;
		default:
			return progress;
		}
	}

	public final String getThumbnailPath() {
		return thumbnailPath;
	}

	public final void setThumbnailPath(String path) {
		thumbnailPath = path;
	}

	public final void setThumbnailEdition(int value) {
		thumbnailEdition = value;
	}

	public final int getSubsId() {
		return subsId;
	}

	public final void setSubsId(int id) {
		subsId = id;
	}

	public final boolean isHasSubsPackage() {
		return hasSubsPackage;
	}

	public final void setHasSubsPackage(boolean value) {
		hasSubsPackage = value;
	}

	public final boolean isBuyAsSubs() {
		return buyAsSubs;
	}

	public final String getArticleCode() {
		return articleCode;
	}

	public final void setArticleCode(String _articleCode) {
		articleCode = _articleCode;
	}

	public final String getSubsName() {
		return subsName;
	}

	public final void setSubsName(String _subsName) {
		subsName = _subsName;
	}

	public final String getFileType() {
		return fileType;
	}

	public final void setFileType(String _fileType) {
		fileType = _fileType;
	}

	public final int getVersion() {
		return version;
	}

	public final void setVersion(int _version) {
		version = _version;
	}
	
	public final boolean isHasStruct() {
		return hasStruct;
	}
	
	public final void setHasStruct(boolean value) {
		hasStruct = value;
	}
	
	public final void setInStore(boolean value) {
		inStore = value;
	}
	
	public final boolean isPartOfPack() {
		return isPartOfPack;
	}
	
	public final void setPartOfPack(boolean value) {
		isPartOfPack = value;
	}
	
	public final boolean isBundleSelected() {
		return bundleSelected;
	}
	
	public final void setBundleSelected(boolean value) {
		bundleSelected = value;
	}
	
	public final boolean isHallMovie() {
		return hallMovie;
	}
	
	public final void setHallMovie(boolean value) {
		hallMovie = value;
	}
	
	public final boolean isHallAward() {
		return hallAward;
	}
	
	public final void setHallAward(boolean value) {
		hallAward = value;
	}
	
	public final boolean isHallBestseller() {
		return hallBestseller;
	}
	
	public final void setHallBestseller(boolean value) {
		hallBestseller = value;
	}

	public final void setViewer(PdfToc _viewer) {
		viewer = _viewer;
	}

	public final void setSelectedIds(ArrayList<Integer> ids) {
		selectedIds = ids;
	}

	public final void setT1cPrice(double value) {
		t1cPrice = value;
	}
	
	/**
	 * Builds "<parent>/<bookId>" as a file-name prefix and deletes its page files. For example,
	 * parent "/books", id 7 and pages 3 delete "/books/7_1.jpgmeb" and "/books/7_2.jpgmeb".
	 */
	public static void removeFilesFromFolder(String parent, int bookId, int pages) {
		if (!parent.endsWith("/")) {
			parent += "/";
		}
		parent += bookId;
		removePageFiles(parent, pages);
	}
	
	public static void discardPages(String filePath, int pages) {
	}
	
	private static void removePageFiles(String prefix, int pages) {
		GlobalVariables.traceFileCleanup();
		// The loop runs from 1 to pages - 1, so a pages value of 1 or less deletes nothing.
		for (int i = 1; i < pages; i++) {
			String fileName = prefix + "_" + i + ".jpgmeb";
			File file = new File(fileName);
			GlobalVariables.deleteFileSafely(file);
		}
	}
	
	/**
	 * Builds the same input layout as makeHash with isSample true and time in the userKey
	 * position, then compares with equals. The hash must therefore match the md5Hex output
	 * character for character.
	 */
	public static boolean verifyHash(String time, String key, String hash) {
		return GlobalVariables.md5Hex("true" + key + time).equals(hash);
	}
	
	public final String getSharedCode() {
		return sharedCode;
	}

	public final void setSharedCode(String value) {
		sharedCode = value;
	}
	
	/**
	 * Treats null, "" and "NULL" in any letter case as having no pin.
	 */
	public final boolean isPinEmpty() {
		return pin == null || "".equals(pin) || "NULL".equalsIgnoreCase(pin); 
	}
	
	public final boolean isPinValid() {
		// A pin is valid only when it is non-empty in the isPinEmpty sense and
		// MyBookActivity.isExpired reports the trimmed pin as not expired.
		return pin != null && !pin.equals("") && !pin.equalsIgnoreCase("NULL") ? !MyBookActivity.isExpired(pin.trim()) : false;
	}
	
	public final String getPin() {
		return pin;
	}

	public final void setPin(String value) {
		pin = value;
	}
	
	/**
	 * Produces the cover file name "<id>_<thumbnailEdition>.jpgmeb", using altBookId for entries
	 * whose bookId is -8. For example, id 42 with edition 3 gives "42_3.jpgmeb".
	 */
	public final String getFileName() {
		return bookId == -8 ? altBookId + "_" + thumbnailEdition + ".jpgmeb" : bookId + "_" + thumbnailEdition + ".jpgmeb";
	}
	
	public final int getViewCount() {
		return viewCount;
	}
	
	public final void setViewCount(int value) {
		viewCount = value;
	}
	
	public final int getDownloadCount() {
		return downloadCount;
	}
	
	public final void setDownloadCount(int value) {
		downloadCount = value;
	}
	
	public final int getDisplayOrder() {
		return displayOrder;
	}

	public final void setDisplayOrder(int _displayOrder) {
		displayOrder = _displayOrder;
	}

	public final int getRanking() {
		return ranking;
	}

	public final void setRanking(int _ranking) {
		ranking = _ranking;
	}

	public final String getSearchKey() {
		return searchKey == null ? "" : searchKey;
	}

	public final void setSearchKey(String _searchKey) {
		searchKey = _searchKey;
	}
	
	public final boolean isOpened() {
		return opened;
	}

	public final void setOpened(boolean _opened) {
		opened = _opened;
	}
	
	public final String getDescription() {
		return description;
	}

	public final void setDescription(String value) {
		description = value;
	}
	
	public final String getHint() {
		return hint;
	}

	public final void setHint(String value) {
		hint = value;
	}
	
	/**
	 * Outside a pack this is always 0, so every active accessor falls back to the main fields.
	 * Inside a pack it returns subMode, which stays -1 until countFiles resolves it.
	 */
	public final int getMode() {
		return isPartOfPack ? subMode : 0;
	}
	
	public final void setSubMode(int m) {
		subMode = m;
	}
	
	public final int getPackIndex() {
		return packIndex;
	}
	
	public final void setPackIndex(int index) {
		packIndex = index;
	}
	
	public final String getAltFileType() {
		return altFileType;
	}
	
	public final void setAltFileType(String value) {
		altFileType = value;
	}
	
	public final int getAltPage() {
		return altPage;
	}
	
	public final void setAltPage(int value) {
		altPage = value;
	}
	
	public final int getAltCurrentPage() {
		return altCurrentPage;
	}
	
	public final void setAltCurrentPage(int value) {
		altCurrentPage = value;
	}
	
	public final int getAltPages() {
		return altPages;
	}

	public final void setAltPages(int _altPages) {
		altPages = _altPages;
	}

	public final int getAltProgress() {
		return altProgress;
	}

	public final void setAltProgress(int _altProgress) {
		altProgress = _altProgress;
	}
	
	/**
	 * Mode 1 returns altProgress; other modes return readCount.
	 */
	public final int getActiveReadCount() {
		switch (getMode()) {
		case 1:
			return altProgress;
		default:
			return readCount;
		}
	}
	
	public final String getCoverUrl() {
		return coverUrl;
	}
	
	public final void setCoverUrl(String _coverUrl) {
		coverUrl = _coverUrl;
	}
	
	public final int getAltBookId() {
		return altBookId;
	}
	
	public final void setAltBookId(int _altBookId) {
		altBookId = _altBookId;
	}
	
	public final int getSortOrder() {
		return sortOrder;
	}
	
	public final void setSortOrder(int _sortOrder) {
		sortOrder = _sortOrder;
	}
	
	public final int getSortRank() {
		return sortRank;
	}
	
	public final void setSortRank(int _sortRank) {
		sortRank = _sortRank;
	}

	public final String getNote() {
		return note;
	}

	public final void setNote(String value) {
		note = value;
	}
	
	public final void setOfflineDate(String value) {
		offlineDate = value;
		if (offlineDate == null || offlineDate.equals("0")) {
			offlineDate = new String("0000-00-00 00:00:00");
		}
		refreshLatestDate();
	}
	
	/**
	 * Mode 1 returns offlinePath; other modes return filePath. getActiveFileType follows the same
	 * pattern with altFileType and fileType.
	 */
	public final String getActiveFilePath() {
		switch (getMode()) {
		case 1:
			return offlinePath;
		default:
			return filePath;
		}
	}

	public final String getActiveFileType() {
		switch (getMode()) {
		case 1:
			return altFileType;
		default:
			return fileType;
		}
	}
	
	public final String getEncryptedId() {
		return encryptedId;
	}
	
	/**
	 * Hashes the decimal bookId with the current user's id through makeHash.
	 * GlobalVariables.userProfile must already be set.
	 */
	public final void setEncryptedIdFor(boolean isSample) {
		String userKey = GlobalVariables.userProfile.userId;
		String key = Integer.toString(bookId);
		encryptedId = makeHash(userKey, key, isSample);
	}

	/**
	 * Sums file lengths recursively through subfolders. listFiles returns null for a non-directory
	 * or on an I/O error, and that case counts as 0.
	 */
	public final long getFolderSize(File folder) {
		File[] files = folder.listFiles();
		long size = 0L;
		if (files == null) {
			return size;
		}
		for (File file : files) {
			if (file.isFile()) {
				size += file.length();
			} else {
				size += getFolderSize(file);
			}
		}
		return size;
	}

	/**
	 * Keys and 0/1 flags mirror fromJson. A NaN price or rating leaves its key out. A null string
	 * removes its key.
	 */
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("book_id", bookId);
			json.put("book_name", title);
			json.put("book_author", author);
			json.put("book_publisher", publisher);
			if (!Double.isNaN(coverPrice)) json.put("book_cover_price", coverPrice);
			if (!Double.isNaN(priceBaht)) json.put("book_baht_price", priceBaht);
			if (!Double.isNaN(priceDollar)) json.put("book_dollar_price", priceDollar);
			if (!Double.isNaN(rating)) json.put("book_ratings", rating);
			json.put("rating_count", ratingCount);
			json.put("book_thumbnail_path", thumbnailPath);
			json.put("article_code", articleCode);
			json.put("has_struct", hasStruct ? 1 : 0);
			json.put("file_type", fileType);
			json.put("hall_movie", hallMovie ? 1 : 0);
			json.put("hall_award", hallAward ? 1 : 0);
			json.put("hall_bestseller", hallBestseller ? 1 : 0);
			json.put("has_subs_package", hasSubsPackage ? 1 : 0);
			json.put("subs_id", subsId);
			json.put("subs_name", subsName);
			json.put("thumbnail_edition", thumbnailEdition);
			if (!Double.isNaN(t1cPrice)) json.put("book_t1c_price", t1cPrice);
			json.put("buy_as_subs", buyAsSubs ? 1 : 0);
			json.put("buy_as_bundle", buyAsBundle ? 1 : 0);
			json.put("subs_package_id", subsPackageId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Inserts a "/" between prefix and the cover name only when prefix does not already end with
	 * one.
	 */
	public final boolean hasLocalCopy(String prefix) {
		String fileName = prefix.endsWith("/") ? prefix + getFileName() : prefix + "/" + getFileName();
		File file = new File(fileName);
		if (file.exists()) {
			return true;
		} else {
			// When the cover file is missing, deletes "<prefix>/<id>_1.jpgmeb" up to
			// "<prefix>/<id>_<thumbnailEdition-1>.jpgmeb". With edition 1 nothing is removed.
			removeFilesFromFolder(prefix, bookId == -8 ? altBookId : bookId, thumbnailEdition);
		}
		return false;
	}

	public final int getFileCount() {
		return fileCount2;
	}
	
	/**
	 * The context must be an Activity, or the cast throws. The result is "middle" for ydpi above
	 * 400, or above 300 on a tablet, and "small" otherwise. For example, ydpi 320 gives "middle"
	 * on a tablet and "small" on a phone. The first answer is cached for all later calls.
	 */
	public static String getScreenSize(Context context) {
		if (cScreenSize == null) {
			DisplayMetrics metrics = new DisplayMetrics();
			Activity app = (Activity) context;
			app.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float ydpi = metrics.ydpi;
			if (ydpi > 400 || (GlobalVariables.isTablet((Activity) context) && ydpi > 300)) {
				cScreenSize = "middle";
			} else {
				cScreenSize = "small";
			}
		}
		return cScreenSize;
	}
	
	/**
	 * Hashes "true" or "false", then key, then userKey with md5Hex. For example, isSample false,
	 * key "42" and userKey "u1" hash "false42u1".
	 */
	public static String makeHash(String userKey, String key, boolean isSample) {
		String mode = isSample ? "true" : "false";
		String input = mode + key + userKey;
		return GlobalVariables.md5Hex(input);
	}
	
	/**
	 * Looks in AppConfig.storageDir + user name + separator + bookId. For an mpub or meb book it
	 * clears that type's temp files and counts the remaining files of that type. A pack item whose
	 * mode is still negative checks both types; if both have files, the meb pass runs last and its
	 * count and type win.
	 */
	public final void countFiles() {
		int fileCountT = 0;
		String fileTypeT = null;
		boolean isPack = false;
		if (getMode() < 0) {
			isPack = true;
		}
		File rootDir = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + bookId);
		if ("mpub".equals(getActiveFileType()) || isPack) {
			GlobalVariables.deleteFilesInDirectory(rootDir, "start", StringUtils.padLeft("" + bookId, 10, "0"), "mpubtmp", false);
			List<File> files = BookListAdapter.listFiles(rootDir, new ASKActivity.MpubFileFilter(), false);
			if (files.size() > 0) {
				fileCountT = files.size();
				fileTypeT = "mpub";
			}
		}
		if ("meb".equals(getActiveFileType()) || isPack) {
			GlobalVariables.deleteFilesInDirectory(rootDir, "start", StringUtils.padLeft("" + bookId, 10, "0"), "mebtmp", false);  // delete temp files
			List<File> files = BookListAdapter.listFiles(rootDir, new BookListAdapter.MebFileFilter(), false);  // get latest file list
			if (files.size() > 0) {
				fileCountT = files.size();
				fileTypeT = "meb";
			}
		}
		// if subMode already set to something, don't reset to net
		// if this is a pack
		if (isPack) {
			if (fileTypeT != null) {
				// subMode becomes 1 when the type found matches altFileType and 0 otherwise. When
				// neither type has files it stays negative, so the next call scans both types
				// again.
				if (fileTypeT.equals(altFileType)) {
					subMode = 1;
				} else {
					subMode = 0;	
				}
			}
		}
		// Ends as 0 when no matching files were found, replacing the initial -1.
		fileCount2 = fileCountT;
	}

	public final String idString() {
		return "" + bookId;
	}
}
