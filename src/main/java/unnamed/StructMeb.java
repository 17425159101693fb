/*
 * Loads a book's structure JSON into a map of PageData keyed by page number, where "media_path" is
 * the remote base and "media_struct" holds one entry per page. When the given text is empty, the
 * structure is fetched from the server instead. Media names from each page's PageStruct objects
 * are mapped to local converted names (.mmp, .mma, .mmv, .mmf) under the volume's media directory,
 * while download URLs keep the original name appended to media_path. The same mapping drives the
 * completeness check, the bulk downloader and the per-page file list, and recycleBitmaps frees
 * bitmaps of pages away from the current one.
 */
package unnamed;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StructMeb {
	/**
	 * Keyed by PageData.pageNo, so a later entry with the same page number replaces an earlier
	 * one. After a failed parse the map is empty, not null.
	 */
	public HashMap<Integer, PageData> pages;
	public String mediaPath;
	public String mediaDir;
	/**
	 * When positive, pages whose pageNo exceeds it are left out of pages; zero or negative loads
	 * every page.
	 */
	public int sampleSize;
	private ASKActivity activity;

	/**
	 * Extension tables used by toMmName; each is matched against the lowercased name with a
	 * leading dot.
	 */
	private static String[] imageExtensions = {"png", "jpg", "jpeg", 
			"bmp", "gif"};
	private static String[] audioExtensions = {"mp3", };
	private static String[] videoExtensions = {"mp4", };

	/**
	 * Order matters. The media directory and its .nomedia marker are set up first. Then an empty
	 * structure string is replaced by a server download, which is also saved as
	 * structmeb.structmeb in the volume. Only then is the JSON parsed. A parse failure leaves
	 * mediaPath empty and pages empty, so later loops see no pages.
	 */
	public StructMeb(final String structMebString,  String voluemPath,
			ASKActivity activity, int sampleSize, final int bookId){
		new StringBuilder().append("StructMeb ---- sampleSize: ").append(sampleSize);
		GlobalVariables.logDebug();
		
		this.sampleSize = sampleSize;
		JSONObject structObject = null;
		
		// Normalizing the trailing slash lets mediaDir be built by plain concatenation, e.g.
		// "/sdcard/book" gives "/sdcard/book/media/".
		if (voluemPath != null && !voluemPath.endsWith("/"))
		{
			voluemPath += "/";
		}
		mediaDir = voluemPath + "media/";

		File folder = new File(mediaDir);
		if (!folder.isDirectory()){
			Boolean b = folder.mkdirs();
			new StringBuilder().append(folder).append(" hasDirCreated = ").append(b);
			GlobalVariables.logTrace();
		}
		
		// An empty .nomedia file keeps Android's media scanner from indexing the converted media
		// files in this directory.
		File nomedia = new File(mediaDir + ".nomedia");
		if (!nomedia.exists()) {
			new StringBuilder().append("create nomedia ").append(mediaDir);
			GlobalVariables.logInfo();
			
			StringBuilder empty = new StringBuilder("");

			GlobalVariables.writeStringToFile(empty, nomedia.getAbsolutePath());	
		}
		
		new StringBuilder().append("Structmeb : ").append(structMebString);
		GlobalVariables.logInfo();
		
		this.activity = activity;
		String structmebString = structMebString;
		String structMebFilePath;
		if (structmebString == null || "".equals(structmebString)) {
			new StringBuilder().append("StructMeb is invalid. reload StructMeb From server ")
			.append("bookId:").append(bookId);
			GlobalVariables.logNotice();
			
			String downloadedString = downloadStruct(this.activity, bookId);
			// A null or empty download leaves structmebString unusable, so the JSON parse below
			// fails and the else branch sets empty results.
			if(downloadedString != null && !"".equals(downloadedString))
			{
				structMebFilePath = voluemPath + File.separator + "structmeb.structmeb";
				File strcturmebFile = new File(structMebFilePath);
				if(strcturmebFile.exists()){
					GlobalVariables.deleteFileSafely(strcturmebFile);
				}
				GlobalVariables.writeStringToFile(new StringBuilder(downloadedString), structMebFilePath);
				structmebString = downloadedString;
			}
		}
		
		try {
			structObject = new JSONObject(structmebString);
		} catch	 (Exception e){
			e.printStackTrace();
		}
		if (structObject != null) {
			try {
				mediaPath=structObject.getString("media_path");

				if (mediaPath != null &&  !mediaPath.endsWith("/"))
				{
					mediaPath += "/";
				}				
				JSONArray mediaStruct=structObject.getJSONArray("media_struct");
				if (mediaPath == null || mediaStruct == null) {
					return;
				}
				
				pages=new HashMap<Integer, PageData>();
				int size = mediaStruct.length();
				// Example: sampleSize 5 keeps pages 1 to 5 and skips page 6 and above, whatever
				// their order in the array.
				if (sampleSize > 0) {
					size = sampleSize;
				}
				for (int i=0; i < mediaStruct.length(); i++) {
					PageData pageData = new PageData(mediaStruct.getJSONObject(i));
					if (sampleSize > 0) {
						if (pageData.pageNo > size) {
							new StringBuilder().append("**** media struct skip reading at page ").append(pageData.pageNo);
							GlobalVariables.logWarning();

							continue;
						}
					}
					
					pages.put(pageData.pageNo, pageData);
				}
				
			} catch (JSONException e) {

				new StringBuilder().append("structmeb: '").append(structmebString).append("'");
				GlobalVariables.logWarning();
				e.printStackTrace();
				mediaPath = "";
				pages = new HashMap<Integer, PageData>();
			}
		} else {
			new StringBuilder().append("structmeb: '").append(structmebString).append("'");
			GlobalVariables.logWarning();
			mediaPath = "";
			pages = new HashMap<Integer, PageData>();
		}
	}
	
	///////////////////////
	// ---- Structmeb helper
	//////////////////////
	public static String downloadStruct (ASKActivity activity, final int bookId) {
		// Shows an alert and returns null without contacting the server when there is no
		// connection or when GlobalVariables.isDownloading is false. Otherwise it posts the user
		// token and book id and returns the server's raw response, which may itself be null or
		// empty.
		if (!activity.checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)){
				activity.showAlertMessage("Internet connection appears to be offline " + '\n' + "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");

			} else {
				activity.showAlertMessage("No internet connection detected. Cannot download book");
			}
			return null;
		}	
		if (GlobalVariables.isDownloading == false) {
			activity.showAlertMessage("Unable to connect server. Cannot download book");
			return null;
		}
 		
 		JSONObject object = new JSONObject();
 		try {
 			object.put("token", GlobalVariables.userProfile.filePath);
 			object.put("book_id", bookId);
 			object.toString(2);
 			GlobalVariables.logTrace();
 		} catch (JSONException e1) {
 			e1.printStackTrace();
 		} 
 		
		String resp = activity.connectToServerSynchronousMethod("https://" + AppConfig.serverHost + "/private/meb/api/released/index.php","MyBook", "bookStructDownload", object, 6000);
		
		new StringBuilder().append("bookStructDownloadSync result: '").append(resp).append("'");
		GlobalVariables.logMessage();
		
		return resp;
	}
	
	//////////////////////
	// ---- helper
	//////////////////////
	public static String toMmName (String name) {
		// Lowercases the whole name, then swaps a known extension for its type's converted one, or
		// any other last-segment extension for .mmf. A name without a dot comes back only
		// lowercased, and null stays null. Examples: "Img/Cover.JPG" gives "img/cover.mmp",
		// "song.mp3" gives "song.mma" and "notes.txt" gives "notes.mmf". String.replace changes
		// every occurrence of the matched text, not just the suffix.
		if (name != null) {
			name = name.toLowerCase();
			
			for(int i=0;i<imageExtensions.length;i++){
				if (name.endsWith("."+imageExtensions[i])) 
					return name.replace("."+imageExtensions[i], ".mmp");
			}
			for(int i=0;i<audioExtensions.length;i++){
				if (name.endsWith("."+audioExtensions[i])) 
					return name.replace("."+audioExtensions[i], ".mma");
			}
			for(int i=0;i<videoExtensions.length;i++){
				if (name.endsWith("."+videoExtensions[i])) 
					return name.replace("."+videoExtensions[i], ".mmv");
			}
			//check for other file extension
			String lastPathSegment = Uri.parse(name).getLastPathSegment();
			if (lastPathSegment.contains("."))
				return name.replace(lastPathSegment.substring(lastPathSegment.lastIndexOf(".")), ".mmf");
			
			return name;
		} else {
			return null;
		}
	}	
	
	/**
	 * Resolves dir + target to a canonical path and accepts it only if it stays under dir. For
	 * example, "/v/media/" plus "../x.mmp" resolves to "/v/x.mmp" and is rejected, so every caller
	 * skips it. dir must end with a separator, since target is appended directly. Any IOException
	 * counts as outside.
	 */
	private static boolean isInMediaDir (String dir, String target) {
		try {
			String base = new File(dir).getCanonicalPath() + File.separator;
			return new File(dir + target).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Matches by suffix without the dot, so a name ending in "mmp" counts as converted;
	 * convertMediaFile uses this so it does not rename a file twice.
	 */
	public static boolean isConvertedFile (File f) {
		return f.getName().endsWith("mmp")||f.getName().endsWith("mma")||
				f.getName().endsWith("mmv")||f.getName().endsWith("mmf");
	}

	
	//////////////////////
	// ---- media file checking
	//////////////////////
	public static boolean isMediaDownloaded (String filePath,  ASKActivity activity, int sampleSize, final int bookId) {
		// A path that is null or is not a structmeb.structmeb file is reported as complete.
		// Otherwise the file is parsed with a full StructMeb, which also creates the media
		// directory and, for empty content, fetches from the server. The result is false at the
		// first referenced file missing from the media directory, whether it is a gallery entry or
		// a single file name.
		if (filePath == null || !filePath.toLowerCase().endsWith("structmeb.structmeb")) {
			return true;
		}
		File strcturmeb =new File(filePath);
		if(!strcturmeb.exists()){
			return false;
		}
		
		// The volume root is everything before the file name, matched ignoring case:
		// "/data/Book/StructMeb.structmeb" gives "/data/Book/".
		String volumeRoot = filePath.substring(0,filePath.toLowerCase().indexOf("structmeb.structmeb"));
		StringBuilder structmebJsonString = GlobalVariables.readFileToString(filePath);
	
		if (structmebJsonString == null) {
			GlobalVariables.logVerbose();
			return false; 
		}
		
		StructMeb structMeb = new StructMeb(structmebJsonString.toString(), volumeRoot, activity, sampleSize, bookId);
		for (PageData page: structMeb.pages.values()) {
			PageStruct[] xmls = page.pageObjects;
			if (xmls == null) {
				GlobalVariables.logNotice();
				continue;
			}
			
			for (int i=0; i<xmls.length; i++) {
				String fileName = xmls[i].fileName;
				String[] fileNames = xmls[i].fileNames;
				if(fileNames != null && fileNames.length>0) {
						for (int n=0;n<fileNames.length; n++) {
						if (fileNames[n]== null || fileNames[n].equals("")){
							continue;
						}
						if (!isInMediaDir(structMeb.mediaDir, toMmName(fileNames[n]))) {
							continue;
						}
						File file = new File(structMeb.mediaDir + toMmName(fileNames[n]));
						if (!file.exists()) {
							GlobalVariables.logNotice();
							return false;
						}
					}
				} else {
					new StringBuilder().append("isMediaFileDownloeded ").append("filenames is null on page ").append(page.pageNo);
					GlobalVariables.logNotice();
				}
				if (fileName== null || fileName.equals("")){
					new StringBuilder().append("isMediaFileDownloeded ").append("filename is null on page ").append(page.pageNo);
					GlobalVariables.logNotice();
			
					continue;
				}
								
				if (!isInMediaDir(structMeb.mediaDir, toMmName(fileName))) {
					continue;
				}
				File file = new File(structMeb.mediaDir + toMmName(fileName));
				if (!file.exists()) {
					GlobalVariables.logNotice();
					return false;
				}
			}
		}
		return true;
	}
	
	/////////////////////////
	// convert media file content
	/////////////////////////
	
	public static void convertMediaFile (final File file) {
		// Runs on an AsyncTask, so the caller returns at once. Directories, missing files and
		// names already converted are left alone; the rename to toMmName of the bare file name is
		// handed to GlobalVariables.queueRename.
		new AsyncTask() {

			@Override
			protected final Object doInBackground(Object[] params) {
				if (file != null && file.exists() && !file.isDirectory() && !isConvertedFile(file)) {
					try {
						String newName = toMmName(file.getName());
						GlobalVariables.queueRename(file, newName);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				return null;
			}
		}.execute();
	}
	
	/**
	 * Walks every referenced media target inside mediaDir and returns, as a percentage, the share
	 * already present or listed in badFileList. Each missing target starts a FileDownloadTask
	 * keyed "downloadMediaByUrl/" plus the converted name. With isSequence false, every missing
	 * file is started in parallel. With isSequence true, only the first missing one is started;
	 * the method then returns 0 at once unless allowCurrent is set, in which case it goes on
	 * counting without starting more.
	 */
	public final double downloadAllMediaFiles (boolean isSequence, boolean allowCurrent) {
		new StringBuilder().append("downloadAllMediaFile ").append(mediaDir);
		GlobalVariables.logTrace();
		
		if (mediaDir != null && !mediaDir.endsWith("/"))
			mediaDir += "/";

		File folder = new File(mediaDir);
		if (!folder.isDirectory() && !folder.exists()){
			Boolean b = folder.mkdirs();
			new StringBuilder().append(folder).append(" hasDirCreated = ").append(b);
			GlobalVariables.logTrace();
			
		} else {
			new StringBuilder().append(folder).append(" exists = ").append(folder.exists());
			GlobalVariables.logTrace();
			
			new StringBuilder().append(folder).append(" isDirectory = ").append(folder.isDirectory());
			GlobalVariables.logTrace();
		}

		
		int totalFile = 0;
		int doneFile = 0; // files already present or marked bad
		int inProgess = 0; // set once a sequential download has been started
		String fileUrl;
		for (PageData page: pages.values()){
			PageStruct[] xmls = page.pageObjects;
			if (xmls == null) {
				continue;
			}
			
			for (int i=0; i<xmls.length; i++) {
				String fileName = xmls[i].fileName;
				String[] fileNames = xmls[i].fileNames;
				if(fileNames != null && fileNames.length>0) {
					for (int n=0;n<fileNames.length; n++) {
						if (fileNames[n]== null || fileNames[n].equals("")){
							
							continue;
						}
						String target = toMmName(fileNames[n]);
						if (!isInMediaDir(mediaDir, target)) {
							continue;
						}
						totalFile ++;
						
						String keyId = "downloadMediaByUrl/" + target;
						// A null badFileList is treated as empty, and a file on that list counts
						// as done, so it is not fetched again.
						boolean isBadFile = badFileList!=null && badFileList.contains(keyId);
						
						int attemptCount = 0;
						if (attemptCounts != null && attemptCounts.get(keyId) != null){
							attemptCount = attemptCounts.get(keyId);
						}
						
						new StringBuilder().append("downloadAllMediaFile ").append("targetFile isBadFile ").append(isBadFile).append(" attemptCount ").append(attemptCount);
						GlobalVariables.logTrace();
						
						File targetFile = new File (new StringBuilder().append(mediaDir).append(target).toString());
						if (!isBadFile && !targetFile.exists()) {
							
							if (inProgess == 0) {
								// The URL uses the original name under mediaPath, while the file
								// is saved under its converted name in mediaDir.
								fileUrl = mediaPath + fileNames[n];
								new StringBuilder().append("download file ").append(mediaDir).append(target).append(" for page ").append(page.pageNo).append(" url(").append(fileUrl).append(")");
								GlobalVariables.logMessage();
								
								FileDownloadTask downloadTask = new FileDownloadTask(keyId, new StringBuilder().append(mediaDir).append(target).toString(), this.activity);
								
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUrl);
								else
									downloadTask.execute(fileUrl);
							
								if (isSequence) {
									if (!allowCurrent) {
										return 0;
									}
									inProgess = 1;
								}
							}
						} else {
							new StringBuilder().append("downloadAllMediaFile ").append("targetFile already exists ").append("isBadFile ").append(isBadFile);
							GlobalVariables.logNotice();
							
							doneFile += 1;
						}
					}
				}
				
				if (fileName== null || fileName.equals("")){
					continue;
				}
				
				String target = toMmName(fileName);
				if (!isInMediaDir(mediaDir, target)) {
					continue;
				}
				totalFile ++;
				String keyId = "downloadMediaByUrl/" + target;
				boolean isBadFile = badFileList!=null && badFileList.contains(keyId);
				int attemptCount = 0;
				if (attemptCounts != null && attemptCounts.get(keyId) != null){
					attemptCount = attemptCounts.get(keyId);
				}
				
				new StringBuilder().append("downloadAllMediaFile ").append("targetFile isBadFile ").append(isBadFile).append(" attemptCount ").append(attemptCount);
				GlobalVariables.logTrace();
				
				
				File targetFile = new File (mediaDir + target);
				
				if (	!isBadFile 
					&& !targetFile.exists()) {
					
					if (inProgess == 0) {
						fileUrl = mediaPath + fileName;
						new StringBuilder().append("download file ").append(mediaDir).append(target).append(" for page ").append(page.pageNo).append(" url(").append(fileUrl).append(")");
						GlobalVariables.logMessage();
				
						FileDownloadTask downloadTask = new FileDownloadTask(keyId, mediaDir + target, this.activity);
						downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUrl);
							
						if (isSequence) {
							if (!allowCurrent) {
								return 0;
							}
							inProgess = 1;
						}
					}
				} else {
					GlobalVariables.logNotice();
					doneFile += 1;
				}
			}	
		}
		
		// Example: 8 targets with 6 present or bad-listed gives 75.0. With no targets at all,
		// 100.0 is returned.
		if (totalFile != 0 && totalFile >= doneFile) {
			return 100.0 * doneFile / totalFile;
		} else {
			return 100.0;
		}
	}
	/**
	 * The page must exist in pages, because an unknown page number makes pages.get return null and
	 * the pageObjects access then throws; check hasPage first. Each object contributes its single
	 * file name and then each non-empty gallery name, skipping any that resolve outside mediaDir.
	 * In each entry, url keeps the raw name under mediaPath and filePath the converted name under
	 * mediaDir.
	 */
	public final ArrayList<PageStructFileObject> getPageFileObjects(int pageNo) {
		ArrayList<PageStructFileObject> fileObjects;
		if (this.mediaPath == null) {
			new StringBuilder().append(getClass().getName()).append(" mediaPath is null");
			GlobalVariables.logWarning();
			
			fileObjects = new ArrayList<PageStructFileObject>();
			
			return fileObjects;
		}
		
		fileObjects = new ArrayList<PageStructFileObject>();
		new StringBuilder().append("downloadMediaFilePage ").append(pageNo);
		GlobalVariables.logTrace();
		
		String fileName, fileUrl;
		
		PageStruct[] xmls = this.pages.get(pageNo).pageObjects;
		if (xmls == null) {
			
			return fileObjects;
		}
		
		for (int i=0; i<xmls.length; i++) {
			new StringBuilder().append("page ").append(pageNo).append(" ---- pagestruct ").append(i).append(": '").append(xmls[i]).append("'");
			GlobalVariables.logMessage();
			
			fileName = xmls[i].fileName;
			
			if (fileName != null 
				&& !fileName.equals("")
				&& isInMediaDir(mediaDir, toMmName(fileName))
				) {
				fileName = mediaDir + toMmName(fileName);
				fileUrl = this.mediaPath + xmls[i].fileName;
				
				fileObjects.add(new PageStructFileObject(fileUrl, fileName, pageNo));	
			}
			String[] fileNames = xmls[i].fileNames;
			if(		fileNames != null 
				&& fileNames.length>0
				) {
				for (int n=0;n<fileNames.length; n++) {
					if (fileNames[n]== null || fileNames[n].equals("")){
						
						continue;
					}

					if (!isInMediaDir(mediaDir, toMmName(fileNames[n]))) {
						continue;
					}
					fileName = mediaDir + toMmName(fileNames[n]);
					fileUrl = this.mediaPath + fileNames[n];
					
					fileObjects.add(new PageStructFileObject(fileUrl, fileName, pageNo));	
				}
			}
		}//for each page's objects
		
		return fileObjects;
	}
	
	/**
	 * Returns false when pages is null instead of throwing.
	 */
	public final boolean hasPage(int pageNo){
		return pages != null && pages.containsKey(Integer.valueOf(pageNo));
	}
	
	/**
	 * Returns null for an unknown page number.
	 */
	public final PageData getPage(int pageNo){
		return  pages.get(pageNo);
	}
	
	/**
	 * Set from outside this class. Keys have the form "downloadMediaByUrl/" plus the converted
	 * name, matching the FileDownloadTask ids built in downloadAllMediaFiles, and either field may
	 * be null.
	 */
	public HashMap<String, Integer> attemptCounts;
	public List<String> badFileList;
	
	/**
	 * Keeps the bitmaps of the current page and its two neighbours and recycles the rest, nulling
	 * each field so later code sees no bitmap rather than a recycled one. Example: traceOnPageNo
	 * 10 keeps pages 9, 10 and 11, while pages 8 and 12 are recycled. clearPageFlags is called on
	 * every page except the current one, including the neighbours.
	 */
	public final void recycleBitmaps (int traceOnPageNo) {
		for (PageData page: pages.values()) {
			if(page.pageObjects != null && (page.pageNo < traceOnPageNo - 1 || page.pageNo > traceOnPageNo + 1)){
				for (int i=0; i<page.pageObjects.length; i++) {
					PageStruct t = page.pageObjects[i];
						if (t.bitmap != null && !t.bitmap.isRecycled()){
							new StringBuilder().append("bitmapHolder hashcode = ").append(t.bitmap.hashCode());	
							GlobalVariables.logTrace();
							t.bitmap.recycle();
							t.bitmap = null;
						}
				}
			}
			if (page.pageNo != traceOnPageNo){
				page.clearPageFlags();	
			}	
		}//each page
	}
	
}
