/*
 * Downloads a URL to filePath in the background and reports the outcome to an ASKActivity, a
 * StoreTabSectionViewActivity or a DownloadCallback, whichever constructor was used. For ".meb"
 * and ".mpub" targets on API 9 and later, it hands the job to the system DownloadManager, reusing
 * a pending or running download of the same temporary file. It then polls that download on the UI
 * thread every 500 ms. Other targets, or a DownloadManager setup that throws, take the stream path
 * instead: the URL is copied into filePath plus ".tmp", which is then renamed. Finished ".meb"
 * files pass through sanitizeMebFile. Each path ends in one sendFinishedResponse call, from the
 * poller or from onPostExecute, and the public status field moves from 0 through 1 to 2 or 3.
 */
package unnamed;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.ASKYouTubeBaseActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.StoreTabSectionViewActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public final class FileDownloadTask extends AsyncTask<String, Integer, String> {

    /**
     * Static, so every task in the process shares one instance; getDownloadManager fills it lazily
     * from whichever activity first asks.
     */
    private static DownloadManager downloadManager;

    /**
     * Identifies the task to the receiver and starts every failure message; for media downloads it
     * also carries a JSON part that sendProgressUpdate parses for page_no.
     */
    private String taskKey;
    /**
     * Its suffix picks the download path, and the stream path writes to this path plus ".tmp"
     * before renaming.
     */
    private final String filePath;
    /**
     * Content length reported by the connection, -1 when the server sends none; raised to the real
     * byte count if more bytes arrived.
     */
    private long totalSize;

    private ASKActivity askActivity;
    private StoreTabSectionViewActivity storeActivity;
    private ASKYouTubeBaseActivity youTubeActivity;
    /**
     * When non-null it takes the place of the JSON response, so only the success flag reaches it.
     */
    private final DownloadCallback callback;
    /**
     * Activity used for runOnUiThread and getSystemService; copied from askActivity or
     * storeActivity.
     */
    private Activity activity;
    /**
     * Created inside the polling runnable, which runs on the UI thread, so each postDelayed
     * re-posts to that thread.
     */
    private Handler handler = null;
    /**
     * Set by the first sendFinishedResponse call, so later calls deliver nothing.
     */
    private boolean finished = false;
    /**
     * Holds the raw first argument, before backslashes are stripped and the nocache query is
     * added.
     */
    public String url = null;
    public int status = 0; //0=init 1=downloading 2=complete 3=fail
    /** A stream-path failure, e.g. ":FileSizeError", for onPostExecute to report; "" if none. */
    private String failMessage = "";
    /**
     * -1 until a DownloadManager id is found or enqueued.
     */
    private long downloadId = -1;
    /**
     * True while the DownloadManager path owns the result; onPostExecute then stays silent because
     * the poller reports instead.
     */
    private boolean usingDownloadManager = false;
    public String callerName = "";
    
    /**
     * Receives only success or failure; the message text built for the activities is not passed
     * on.
     */
    public interface DownloadCallback {
        public void onFinished(boolean success);
    }

    /**
     * Only this receiver gets progress updates, cancel notices and the storage alert shown when a
     * finished file cannot be kept.
     */
    public FileDownloadTask(String taskKey, String filePath, ASKActivity activity) {
        super();
        this.filePath = filePath;
        this.taskKey = taskKey;
        this.askActivity = activity;
        this.storeActivity = null;
        this.youTubeActivity = null;
        this.callback = null;
    }

    /**
     * The store activity is told only the final JSON result, through onTaskFinished; it gets no
     * progress.
     */
    public FileDownloadTask(String taskKey, String filePath, StoreTabSectionViewActivity storeActivity) {
        super();
        this.filePath = filePath;
        this.taskKey = taskKey;
        this.askActivity = null;
        this.storeActivity = storeActivity;
        this.youTubeActivity = null;
        this.callback = null;
    }

    /**
     * No activity is stored here, so progress updates are dropped, and the outcome reaches the
     * callback as a boolean.
     */
    public FileDownloadTask(String taskKey, String filePath, DownloadCallback callback) {
        super();
        this.filePath = filePath;
        this.taskKey = taskKey;
        this.askActivity = null;
        this.storeActivity = null;
        this.youTubeActivity = null;
        this.callback = callback;
    }

    /**
     * Free bytes on the data partition, found by multiplying available blocks by block size. For
     * example, 2,000 blocks of 4,096 bytes give 8,192,000, which is below the 10,000,000 threshold
     * the poller uses to report a space error.
     */
    public static long getAvailableSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /** 參數是下載的URL */
    private String doDownload(String... sUrl) {
        // Always returns null; the result travels through sendFinishedResponse. A null path is
        // reported at once with ":FilePathError". The later onPostExecute call is then dropped by
        // the finished flag.
        if (this.filePath == null) {
            sendFinishedResponse(false, this.taskKey + ":FilePathError");
            return null;
        }

        url = sUrl[0];
        String url = sUrl[0].replace("\\", "");

        boolean storeBookProject = filePath.endsWith(".meb") || filePath.endsWith(".mpub");// storeBookProject是下載
                                                                                           // meb 或 mpub
        if (storeBookProject) {
            // The millisecond timestamp makes every request URL unique, so no cache between the
            // device and the server can return an older copy of the book.
            url += "?nocache=" + System.currentTimeMillis();
        }

        // DownloadManager exists from API 9; older devices and other file types go to the stream
        // path below.
        if (Build.VERSION.SDK_INT >= 9 && storeBookProject) {
            usingDownloadManager = true;
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                // Allows mobile and Wi-Fi transfers but not roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                // Hiding the notification needs the API 11 request method.
                if (Build.VERSION.SDK_INT >= 11) {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                }
                GlobalVariables.logTaskTrace();
                
                // Splits filePath into a directory relative to external storage and a file name.
                // For example, "/storage/emulated/0/Books/a.meb" with root "/storage/emulated/0"
                // gives fileName "a.meb" and dir "/Books/".
                Uri destinationUri = Uri.parse(filePath);
                String fileName = destinationUri.getLastPathSegment();
                String dir = destinationUri.getPath();
                dir = dir.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
                dir = dir.replace(fileName, "");
                
                GlobalVariables.logDownloadEvent();
        
                // "tmp" is appended without a dot, for example "a.mebtmp". The success branch and
                // findRunningDownloadId both expect that name.
                request.setDestinationInExternalPublicDir(dir, fileName + "tmp");

                // If a pending or running download already writes the same temporary file, its id
                // is monitored and no duplicate is enqueued.
                downloadId = findRunningDownloadId();
                if(downloadId == -1 ) {
                    downloadId = getDownloadManager().enqueue(request);
                    //非下載中的話 列印出ID
                    GlobalVariables.logDownloadEvent();
                }else{
                    //下載中的話 繼續下載
                    GlobalVariables.logDownloadNotice();
                }
                
                // A final copy is needed for the anonymous Runnable to capture the id.
                final long monitorDownloadId = downloadId;

                if (this.askActivity != null) {
                    activity = this.askActivity;
                } else if (this.storeActivity != null) {
                    activity = this.storeActivity;
                }

                // 在UI執行緒每500ms查詢一次下載狀態 直到完成或失敗
                activity.runOnUiThread(new Runnable() {
                    // Each run is one poll. It either sends the final response or re-posts itself
                    // 500 ms later, so the loop stops only when sendResponse becomes true.
                    public void run() {
                        if (filePath == null) {
                            sendFinishedResponse(false, taskKey + ":FilePathError");
                            return;
                        }

                        boolean sendResponse = false, isSuccess = true;
                        String message = "";

                        DownloadManager dm = getDownloadManager();
                        DownloadManager.Query query = new DownloadManager.Query();

                        query.setFilterById(monitorDownloadId);
                        // Sizes are read as int columns; a total size of -1 means the size is not
                        // yet known.
                        int downloadProgress = 0, dmStatus = -1, downloadSize = 0, downloadedSize = 0;
                        String uriString = null;

                        message = taskKey;
                        Cursor c = dm.query(query);
                        if (c.moveToFirst()) {
                            downloadedSize = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            downloadSize = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            dmStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                            GlobalVariables.logDownloadInfo();

                            switch (dmStatus) {
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    if (uriString != null) {
                                        try {
                                            String tempFileName = uriString;
                                            if (tempFileName.endsWith(".mebtmp")) {
                                                tempFileName.replace(".mebtmp", ".meb");
                                            } else if (tempFileName.endsWith(".mpubtmp")) {
                                                tempFileName.replace(".mpubtmp", ".mpub");
                                            }
                                            // Moves the file at the reported local URI to
                                            // filePath, through tempTargetFile when the two URIs
                                            // differ. Renames whose source and destination already
                                            // match are skipped.
                                            File targetFile = new File(filePath);
                                            File temp = new File(new URI(uriString));
                                            File tempTargetFile = new File(new URI(tempFileName));
                                            if (!uriString.equals(tempFileName)) {
                                                GlobalVariables.renameFileTo(temp, tempTargetFile);
                                            }
                                            if (!tempTargetFile.getAbsolutePath().equals(targetFile.getAbsolutePath())) {
                                                GlobalVariables.renameFileTo(tempTargetFile, targetFile);
                                            }
                                        } catch (URISyntaxException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Success depends on filePath existing after the renames. Only
                                    // ".meb" files are sanitized, using the file's actual length;
                                    // ".mpub" files are kept as they are.
                                    File fileTargeted = new File(filePath);
                                    if (!fileTargeted.exists()) {
                                        isSuccess = false;
                                        message += ":DownloadManagerErrorFileCannotRename";
                                    } else if (fileTargeted.exists() && filePath.endsWith(".meb")) {
                                        isSuccess = sanitizeMebFile(fileTargeted, fileTargeted.length());
                                        if (!isSuccess) {
                                            message += ":DownloadManagerErrorFileCannotModify";
                                            GlobalVariables.logDownloadNotice();
                                        }
                                    }
                                    // A file that failed sanitizing is deleted, so no
                                    // half-processed book stays at filePath.
                                    if (isSuccess) {
                                        status = 2;
                                    } else {
                                        status = 3;
                                        if (askActivity != null) {
                                            askActivity.showAlertMessage("Cannot save file to storage");
                                        }
                                        GlobalVariables.deleteFileSafely(fileTargeted);
                                    }
                                    sendResponse = true;
                                    break;
                                // A failed download is reported as a space error when less than
                                // 10,000,000 bytes are free on the data partition, and as a
                                // generic failure otherwise.
                                case DownloadManager.STATUS_FAILED:
                                    sendResponse = true;
                                    isSuccess = false;
                                    status = 3;
                                    
                                    if (FileDownloadTask.getAvailableSpace() < 10000000) {
                                        message += ":NotEnoughSpaceError";
                                    } else {
                                        message += ":DownloadManagerErrorStatusFailed";
                                    }
                                    break;
                                // Pending, running and paused states all keep polling with status
                                // 1 and no response.
                                default:
                                    status = 1;
                                    sendResponse = false;
                                    isSuccess = true;
                                    break;
                            }

                            // Integer percentage, for example 3,000,000 of 12,000,000 bytes gives
                            // 25. With an unknown total of -1, 500 bytes give -50,000, which the
                            // clamp below turns into 0.
                            downloadProgress = 0;
                            if (downloadSize != 0) {
                                downloadProgress = downloadedSize * 100 / downloadSize;
                            }
                            if (downloadProgress < 0) {
                                downloadProgress = 0;
                            }

                            GlobalVariables.logDownloadInfo();

                            // Progress is sent on every poll, including the last one.
                            sendProgressUpdate(downloadProgress);
                        } else {
                            // No row for the id: with id -1 this ends in failure. Any other id
                            // keeps polling without a response.
                            sendResponse = true;
                            isSuccess = false;
                            
                            GlobalVariables.logDownloadInfo();
                            if (monitorDownloadId == -1) {
                                message += ":DownloadManagerErrorNoResultForMonitorDownloadID";
                            } else {
                                sendResponse = false;
                            }
                        }
                        c.close();

                        // Any failure removes both filePath and its ".tmp" sibling before the
                        // receiver is told.
                        if (sendResponse) {
                            if (!isSuccess) {
                                File fileTarget = new File(filePath);
                                GlobalVariables.logTaskTrace();
                                GlobalVariables.logTaskTrace();
                                if (fileTarget.exists())
                                    GlobalVariables.deleteFileSafely(fileTarget);
                                fileTarget = new File(filePath + ".tmp");
                                if (fileTarget.exists())
                                    GlobalVariables.deleteFileSafely(fileTarget);
                            }
                            sendFinishedResponse(isSuccess, message);
                        } else {
                            if (handler == null) {
                                handler = new Handler();
                            }
                            // Re-posts this same runnable, so state such as monitorDownloadId
                            // carries over to the next poll.
                            handler.postDelayed(this, 500);
                        }
                    }
                });

            } catch (Exception e) {
                // Any exception during setup or enqueue clears the flag, so the stream path below
                // runs in the same call.
                e.printStackTrace();
                usingDownloadManager = false;
            }
        }

        if (!usingDownloadManager) {
            try {
                File fileTemp = null;
                URL targetUrl = new URL(url);
                // This connection is used only to read the content length; the bytes come from a
                // second stream opened by openStream.
                URLConnection conn = targetUrl.openConnection();
                
                GlobalVariables.logTaskTrace();
               
                conn.connect();
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                totalSize = conn.getContentLength();

                // download the file
                fileTemp = new File(this.filePath + ".tmp");
                // A ".tmp" file left from an earlier attempt is removed so the new bytes start
                // from an empty file.
                if (fileTemp.exists())
                    GlobalVariables.deleteFileSafely(fileTemp);
                InputStream input = new BufferedInputStream(targetUrl.openStream());
                OutputStream output = new FileOutputStream(this.filePath + ".tmp");

                // The file is copied in 1 KB chunks, with a progress update after each chunk. For
                // example, 51,200 of 204,800 bytes publishes 25.
                byte data[] = new byte[1024];
                long count, total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) (total * 100 / totalSize));
                    output.write(data, 0, (int) count);
                    status = 1;
                }
                
                GlobalVariables.logTaskTrace();
                
                // Cancellation is checked only after the whole body is read. AsyncTask then calls
                // onCancelled instead of onPostExecute, so no finished response is sent.
                if (isCancelled()) {
                    GlobalVariables.logTaskTrace();
                    return null;
                }
                // The download is accepted when at least the expected size arrived, or the size
                // was unknown, and at least one byte was read. With totalSize 204,800: 204,800
                // bytes pass, but 150,000 fall to the ":FileSizeError" branch. Zero bytes with an
                // unknown size also fail.
                if (((total >= totalSize && !isCancelled()) || totalSize == -1) && total != 0) { // 取不到檔案大小時 totalSize 為 -1
                    output.flush();
                    output.close();
                    input.close();
                    
                    // The larger count replaces the header value, so sanitizeMebFile looks for the
                    // trailer at the real end of the file.
                    if (total > totalSize) {
                        GlobalVariables.logTaskTrace();
                        totalSize = total;
                    }

                    fileTemp = new File(this.filePath + ".tmp");
                    if (fileTemp.exists()) {
                        // Sanitizing happens on the temporary file before the rename. If it fails,
                        // the method returns early, and onPostExecute judges the result only by
                        // whether filePath exists.
                        if (filePath.endsWith(".meb")) {
                            if (!sanitizeMebFile(fileTemp, totalSize))
                                return null;
                        }
                    }
                    
                    GlobalVariables.logDownloadInfo();
                    
                    fileTemp = new File(this.filePath + ".tmp");
                    GlobalVariables.logDownloadInfo();
                    // onPostExecute checks afterwards whether filePath exists; that check, not
                    // this call, decides the reported success.
                    fileTemp.renameTo(new File (this.filePath));
                    status = 2;
                } else {
                    GlobalVariables.logDownloadState();
                    // remove meb or mpub files that are partially downloaded...
                    File fileTarget = new File(this.filePath);                   
                    GlobalVariables.logTaskTrace();
                    
                    GlobalVariables.logTaskTrace();
                    if (fileTarget.exists())
                        GlobalVariables.deleteFileSafely(fileTarget);
                    fileTarget = new File(this.filePath + ".tmp");
                    if (fileTarget.exists())
                        GlobalVariables.deleteFileSafely(fileTarget);
                    
                    GlobalVariables.logTaskTrace();
                    
                    // onPostExecute reports failure whenever this is non-empty, whatever is on
                    // disk.
                    failMessage = ":FileSizeError";
                }
            } catch (Exception e) {
            	GlobalVariables.logDownloadInfo();
                // Only an ENOSPC message is kept for onPostExecute to report. Other exceptions are
                // just logged.
                if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                    failMessage = ":NotEnoughSpaceError";
                } else {
                    try {
                        throw e;
                    } catch (Exception e1) {
                        GlobalVariables.logTaskTrace();
                        e1.printStackTrace();
                    }
                }
                GlobalVariables.logTaskTrace();
            }

            // Any run that did not reach the rename ends with status 3.
            if (status != 2) {
                status = 3;
            }
        }
		return null;
    }

    // 將檔案開頭8個byte清為0 若結尾是%%EOF也一併清為0
    private boolean sanitizeMebFile(File meb, long downloadLength) {
        // Files shorter than 6 bytes are left untouched and count as a failure. Otherwise the
        // first 8 bytes are overwritten with zeros. Then the 5 bytes ending one byte before the
        // end are compared with "%%EOF".
        GlobalVariables.logTaskTrace();
        byte emptyByte = (byte) 0x00;
        if (downloadLength >= 6) {
            byte[] emptyWriteBuffer = new byte[8];
            for (int i = 0; i < emptyWriteBuffer.length; i++) {
                emptyWriteBuffer[i] = emptyByte;
            }
            try {
                GlobalVariables.logTaskTrace();
                RandomAccessFile raf = new RandomAccessFile(meb, "rw");
                raf.seek(0);
                raf.write(emptyWriteBuffer);
                // For a 1,000-byte file this reads offsets 994 to 998 and leaves the last byte,
                // offset 999, alone.
                raf.seek(downloadLength - 6);

                // %%EOF
                byte[] readBuffer = new byte[5];
                raf.read(readBuffer);
                char[] compareBuffer = "%%EOF".toCharArray();
                boolean diff = false;
                for (int i = 0; i < 5; i++) {
                    if (readBuffer[i] != (byte) compareBuffer[i]) {
                        diff = true;
                        break;
                    }
                }
                // Only a matching marker is zeroed; a file without it still counts as success once
                // the header is cleared.
                if (!diff) {
                    raf.seek(downloadLength - 6);
                    raf.write(emptyWriteBuffer, 0, 5);
                }
                raf.close();
                GlobalVariables.logTaskTrace();
                // true means the header was cleared; I/O errors return false so callers can delete
                // the file.
                return true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * synchronized is required because wait needs this object's monitor. The method scans pending
     * and running downloads for one whose local file is filePath plus "tmp". It returns that id,
     * or -1 when none matches.
     */
    private synchronized long findRunningDownloadId() {
        DownloadManager dm = getDownloadManager();
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);

        Cursor c = dm.query(query);
        if (c.moveToFirst()) {
            GlobalVariables.logDownloadInfo();
            int counting = 0;
            while (!c.isAfterLast()) {
                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                int downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                GlobalVariables.logQueryResult();

                // A pending row, or one with no local URI yet, is re-read after a 300 ms wait.
                // After 30 retries the scan moves on to the next row.
                if (downloadStatus == DownloadManager.STATUS_PENDING || uriString == null) {
                    try {
                        GlobalVariables.logDownloadState();
                        wait(300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (counting < 30) { // 同一筆最多等30*300ms=9秒 再換下一筆
                        counting++;
                        continue;
                    }
                    
                    counting = 0;
                    c.moveToNext();
                    continue;
                }

                if (uriString != null && !"null".equals(uriString)) {
                    // For "/storage/emulated/0/Books/a.meb" this is
                    // "/storage/emulated/0/Books/a.mebtmp", the name doDownload gives the
                    // DownloadManager request.
                    File targetFile = new File(filePath + "tmp");

                    File temp = null;
                    try {
                        temp = new File(new URI(uriString));
                    } catch (URISyntaxException e) {
                        // A malformed URI stops the search, so the caller enqueues a new download.
                        e.printStackTrace();
                        c.close();
                        return -1;
                    }
                    if (temp.getAbsolutePath().equals(targetFile.getAbsolutePath())) {
                        GlobalVariables.logDownloadState();
                        c.close();
                        return id;
                    }
                }

                counting = 0;
                c.moveToNext();
            }
        }else{
            GlobalVariables.logDownloadInfo();
        }

        c.close();
        return -1;
    }

    /**
     * Notify the Activity that the download has been completed(or failed for one reason or another)
     * 
     * @param isSuccess
     *            true if the download was successful
     */
    protected void sendFinishedResponse(boolean isSuccess, String message) {
        
        GlobalVariables.logDownloadEvent();

            // Only the first call delivers. For example, the onPostExecute call that follows a
            // ":FilePathError" report is dropped here.
            if (finished)
                return;
            else
                finished = true;
        String responseString;

       
            if (callback != null) {
                callback.onFinished(isSuccess);
            } else {
                // Quotes are escaped so the message stays a valid JSON string; a"b becomes a\"b.
                if (message.contains("\""))
                    message = message.replace("\"", "\\\"");
                // For example {"status":{"message":"key:NotEnoughSpaceError","success":false}}.
                responseString = "{\"status\":{\"message\":\"" + message + "\",\"success\":" + isSuccess + "}}";
                // Each non-null activity gets the same string. The constructors shown set at most
                // one of them.
                if (this.askActivity != null) {
                    this.askActivity.getASKAsyncTaskFinishedResponseString(this.taskKey, responseString);
                }
                if (this.storeActivity != null) {
                    this.storeActivity.onTaskFinished(this.taskKey, responseString);
                }
                if (this.askActivity == null && this.storeActivity == null) {
                    GlobalVariables.logTaskTrace();
                }
            }
        
    }

    /** Send an update of the task's progress to the Activity */
    protected void sendProgressUpdate(Integer... progress) {
        // taskKey 格式: downloadMediaFileFromUrl/{含 page_no 的 JSON}
        if (this.taskKey.startsWith("downloadMediaFileFromUrl")) {      	
            // Only askActivity receives progress. Media tasks also pass the page number taken from
            // the task key.
            if (this.askActivity != null) {
                // Stays -1 when the JSON cannot be parsed.
                // "downloadMediaFileFromUrl/{\"page_no\":3}" gives 3.
                int pageNo = -1;
                try {
                    if (this.taskKey.contains("downloadMediaFileFromUrl")) {
                        String infoJSONKey = this.taskKey.replace("downloadMediaFileFromUrl/", "");
                        JSONObject infoJSON = new JSONObject(infoJSONKey);
                        pageNo = infoJSON.getInt("page_no");
                    } else {
                        GlobalVariables.logTaskTrace();
                    }
                } catch (Exception e) {
                    GlobalVariables.logTaskTrace();
                }
                this.askActivity.getASKAsyncTaskMediaProgressUpdate(progress[0], pageNo);
            }
        } else {
            if (this.askActivity != null) {
                this.askActivity.getASKAsyncTaskProgressUpdate(progress[0]);
            }
        }
    }

    // one DownloadManager shared by all download tasks
    protected DownloadManager getDownloadManager() {
        // The first caller's activity supplies the system service. Later tasks reuse that instance
        // even when their own activity differs.
        if (downloadManager == null) {
            if (activity == null) {
                if (this.askActivity != null) {
                    activity = this.askActivity;
                } else if (storeActivity != null) {
                    activity = this.storeActivity;

                }
            }

            downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        return downloadManager;
    }

    @Override
    protected String doInBackground(String[] sUrl) {
        // On the DownloadManager path this returns once the poller is posted, while the download
        // continues. onPostExecute therefore runs before the download ends.
        return doDownload(sUrl);
    }

    @Override
    protected void onCancelled() {
        // Only askActivity is told of the cancellation; no finished response is sent.
        super.onCancelled();
        GlobalVariables.logDownloadInfo();
        
        if (this.askActivity != null) {
            this.askActivity.getASKAsyncTaskCancel(this.taskKey);
        }

    }

    @Override
    protected void onPostExecute(String result) {
        // Stream path only. Success means no failMessage and a file at filePath; the message is
        // taskKey followed by failMessage, for example "key:FileSizeError".
        if (!usingDownloadManager)
            sendFinishedResponse(failMessage.isEmpty() && (filePath != null ? new File(filePath).exists() : false),
                    taskKey + failMessage);
    }

    @Override
    protected void onProgressUpdate(Integer[] values) {
        // Runs on the UI thread with the values passed to publishProgress during the stream copy.
        sendProgressUpdate(values);
    }
}
