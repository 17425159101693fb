/*
 * Downloads book thumbnails to local files and notifies listeners. fetchThumbnailPaths asks the
 * server for each book's thumbnail path and edition, records them, and for shelf books also saves
 * the path to the mybooks table and the book map. Ids whose file is missing go into pendingQueue;
 * onQueueChanged starts downloads from it, and each download's callback calls it again so the next
 * one starts. Ids with no usable path or a failed download land in badIds and are skipped until a
 * later server answer gives a valid path. The shared queue, maps, bad list and counter are changed
 * under this object's monitor.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.belroto.meb.GlobalVariables;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ThumbnailLoader {

    public List<ThumbnailListener> listeners;
    private final Context context;
    /**
     * Book ids, as strings, that had no usable path or failed to download; a later valid path from
     * the server removes an id again.
     */
    private ArrayList<String> badIds;
    public Map<String, ThumbnailInfo> thumbnailInfos;

    private LinkedList<String> pendingQueue;
    private Map<String, ThumbnailType> typeByBookId;
    /**
     * Ids currently downloading, with key and value both the id; addBadBookId uses its presence to
     * decide whether to release a pendingCount slot.
     */
    private Map<String, String> inProgressIds;

    /**
     * Downloads started and not yet finished: raised when a download starts, lowered on success or
     * by addBadBookId.
     */
    int pendingCount;

    public ThumbnailLoader(Context context) {
        this.listeners = new ArrayList();
        this.badIds = new ArrayList();
        this.thumbnailInfos = new HashMap();
        this.pendingQueue = new LinkedList();
        this.typeByBookId = new HashMap();
        this.inProgressIds = new HashMap();
        this.pendingCount = 0;
        this.context = context;
    }

    /**
     * Shelf paths ignore edition and size: book "42" gives getThumbnailDir() + "42.jpgmeb". Store
     * paths nest by size, so edition 3 and size s give storeThumbnailDir + s + "/42_3.jpgmeb", and
     * a new edition gets a new file name.
     */
    private static String buildThumbnailPath(String bookId, ThumbnailType type, int edition, String size) {
        return (type == ThumbnailType.SHELF_THUMBNAIL) ?
                AppConfig.getThumbnailDir() + bookId + ".jpgmeb" :
                AppConfig.storeThumbnailDir + size + "/" + bookId + "_" + edition + ".jpgmeb";
    }

    /**
     * Takes ids from the head of the queue until it starts one download: ids without a URL are
     * marked bad and ids whose file already exists are dropped, both letting the loop move on. It
     * is also called while fetchThumbnailPaths holds the monitor, which simply reenters it.
     */
    final synchronized void onQueueChanged() {
        // At most 10 downloads run at the same time.
        while (pendingQueue != null && !pendingQueue.isEmpty() && pendingCount < 10 && pendingQueue.size() > 0) {
            final String bookId = pendingQueue.getFirst();
            pendingQueue.removeFirst();
            ThumbnailType thumbnailType = typeByBookId.remove(bookId);

            ThumbnailInfo info = thumbnailInfos.get(bookId);
            int edition = info.edition;
            String url = info == null ? null : info.path;
            if (url == null && GlobalVariables.bookMap != null && GlobalVariables.bookMap.containsKey(bookId)) {
                url = GlobalVariables.bookMap.get(bookId).thumbnailPath;
            }
            // The literal text "null" counts as no path, the same screening fetchThumbnailPaths
            // applies to answers.
            if (url == null || url.equals("null") || url.equals("")) {
                addBadBookId(bookId);
            } else {
                new StringBuilder("download thumbnail book id ").append(bookId).append(" Queue size :: ").append(pendingCount);
                GlobalVariables.logDebug();
                // The download URL is the server path followed by the screen size and ".gif"; the
                // local file name comes from the id, type and edition instead.
                String screenSize = Book2.getScreenSize(this.context);
                String thumbnailPath = buildThumbnailPath(bookId, thumbnailType, edition, screenSize);
                String urlEntry = url + screenSize + ".gif";

                File directory1 = thumbnailType == ThumbnailType.SHELF_THUMBNAIL ? new File(AppConfig.getThumbnailDir()) : new File(AppConfig.storeThumbnailDir);
                if (!directory1.isDirectory()) Boolean.valueOf(directory1.mkdirs());

                File fileEntry = new File(thumbnailPath);
                if (fileEntry.exists()) {
                    continue;
                }

                // Recording the id as in progress and counting it before starting keeps
                // fetchThumbnailPaths from queuing it again and holds its slot until the callback
                // or addBadBookId releases it.
                this.inProgressIds.put("" + bookId, bookId);
                ++this.pendingCount;
                File thumbnailFile = new File(thumbnailPath);
                File directory2 = thumbnailFile.getParentFile();
                if (!directory2.isDirectory()) {
                    Boolean.valueOf(directory2.mkdirs());
                }

                if (!thumbnailFile.exists()) {
                    new StringBuilder("Do download thumbnail: ").append(thumbnailPath);
                    GlobalVariables.logInfo();
                    // On success the slot is released and listeners hear of the new file; on
                    // failure addBadBookId releases it. Either way the queue runs again so the
                    // next waiting id can start.
                    FileDownloadTask downloadTask = new FileDownloadTask("downloadThumbnailByUrl/" + bookId, thumbnailPath, new FileDownloadTask.DownloadCallback() {
                        @Override
                        public final void onFinished(boolean kbps) {
                            if (kbps) {
                                synchronized (ThumbnailLoader.this) {
                                    --ThumbnailLoader.this.pendingCount;
                                    ThumbnailLoader.this.inProgressIds.remove(bookId);
                                }
                                ThumbnailLoader.this.notifyFetched(new String[]{bookId});
                                ThumbnailLoader.this.onQueueChanged();
                            } else {
                                ThumbnailLoader.this.addBadBookId(bookId);
                                ThumbnailLoader.this.onQueueChanged();
                            }

                        }
                    });
                    // executeOnExecutor with the thread pool, available from API 11, lets several
                    // downloads run side by side instead of one after another.
                    if(Build.VERSION.SDK_INT >= 11) {
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{urlEntry});
                    } else {
                        downloadTask.execute(new String[]{urlEntry});
                    }

                }
                // Only one download starts per call; more start as fetches and finished downloads
                // call this method again.
                break;
            }
        }
    }

    private void notifyQueueChanged() {
        for (ThumbnailListener l : this.listeners) {
            l.onQueueChanged();
        }

    }

    /**
     * Marks an id bad and removes it from the queue, the type map and the in-progress map; if it
     * was downloading, its slot is released, so a failed download frees room for the next.
     */
    private synchronized void addBadBookId(String bookId) {
        int count = 0;
        if (this.badIds == null ) {
            this.badIds = new ArrayList();
        }
        this.badIds.add("" + bookId);
        this.pendingQueue.remove(bookId);
        this.typeByBookId.remove(bookId);
        if (this.inProgressIds != null && this.inProgressIds.containsKey("" + bookId)) {
            this.inProgressIds.remove("" + bookId);
            --this.pendingCount;
        }

        new StringBuilder("addBadThumbnailBookId ").append(bookId).append(" ")
                .append(this.pendingQueue == null ? 0 : this.pendingQueue.size()).append(" ")
                .append(this.inProgressIds != null ? this.inProgressIds.size() : count);
        GlobalVariables.logDebug();
    }

    /**
     * Decodes the shelf thumbnail for a book, or returns null when its file has not been
     * downloaded yet.
     */
    public final Bitmap loadBitmap(String bookId) {
        String path = this.getThumbnailPath(bookId, ThumbnailType.SHELF_THUMBNAIL, 0);
        File imgFile = new File(path);
        return (imgFile.exists()) ? BitmapFactory.decodeFile(imgFile.getAbsolutePath()) : null;
    }

    public String getThumbnailPath(String bookId, ThumbnailType type, int edition) {
        return type == ThumbnailType.STORE_THUMBNAIL ?
                buildThumbnailPath(bookId, type, edition, Book2.getScreenSize(this.context)) :
                buildThumbnailPath(bookId, type, edition, "");
    }

    /**
     * Sends all ids in one request and waits for the answer, which is why ThumbnailFetchTask calls
     * it from doInBackground.
     */
    void fetchThumbnailPaths(List<String> bookIdList, ThumbnailType type) {
        Boolean success = false;
        JSONObject body = null;
        JSONObject jsonObj = new JSONObject();
        JSONArray jsonValues = new JSONArray(bookIdList);

        try {
            jsonObj.put("book_id_list", jsonValues);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String resp = HttpRequestTask.postRequest("https://" + AppConfig.serverHost + "/private/meb/api/released/index.php", "Store", "getBookThumbnailPath", jsonObj, 10000, false);
        if (resp != null) {
            try {
                body = new JSONObject(resp);
                JSONObject status = body.getJSONObject("status");
                String message = status.optString("message");
                success = status.optBoolean("success", false);
            } catch (JSONException e) {
                new StringBuilder("JSON exception - ").append(resp);
                GlobalVariables.logError();
                e.printStackTrace();
            }
        }
        // A null response, unreadable JSON or a false status.success all leave success false, so
        // nothing is recorded, queued or notified.
        if (success) {
            try {
                JSONObject data = body.getJSONObject("data");
                JSONArray books = data.getJSONArray("books");
                List<String> existingList = new ArrayList();

                for (int i = 0; i < books.length(); ++i) {
                    JSONObject book = books.getJSONObject(i);
                    String ex = book.getString("book_thumbnail_path");
                    int bookId = book.getInt("book_id");
                    int edition = book.getInt("thumbnail_edition");
                    if (ex != null && !"null".equals(ex) && !"".equals(ex)) {

                        synchronized (this) {
                            thumbnailInfos.put("" + bookId, new ThumbnailInfo("" + bookId, edition, ex));
                        }
                        // Shelf answers are also written to the current user's mybooks row and to
                        // the in-memory book map, which onQueueChanged falls back on for a URL.
                        if (type == ThumbnailType.SHELF_THUMBNAIL) {
                            SQLiteDatabase db = null;
                            try {
                                db = GlobalVariables.dbHelper.getWritableDatabase();
                            } catch (SQLiteException e) {
                                e.printStackTrace();
                            }

                            if (db != null) {
                                try {
                                    db.execSQL("UPDATE mybooks SET book_thumbnail_path = ? WHERE user_name = ? AND book_id = ?", new Object[]{ex, GlobalVariables.userProfile.getUserName(), Integer.valueOf(bookId)});
                                } finally {
                                    db.close();
                                }
                            }
                            if (GlobalVariables.bookMap != null && GlobalVariables.bookMap.containsKey(bookId)) {
                                GlobalVariables.bookMap.get(bookId).thumbnailPath = ex;
                            }
                        }
                        // A valid path gives a previously bad id another chance to be queued
                        // below.
                        synchronized (this) {
                            if (this.badIds != null && this.badIds.contains("" + bookId)) {
                                this.badIds.remove("" + bookId);
                            }
                        }

                    } else {
                        this.addBadBookId("" + bookId);
                    }

                    File directory = new File(AppConfig.getThumbnailDir());
                    String path = this.getThumbnailPath("" + bookId, type, edition);
                    if (!directory.isDirectory()) Boolean.valueOf(directory.mkdirs());
                    File imgFile = new File(path);
                    // Only a missing file leads to queuing; a file already present is reported to
                    // listeners after the loop.
                    if (!imgFile.exists()) {
                        String id = "" + bookId;
                        synchronized (this) {
                            if (this.badIds == null || !this.badIds.contains(id)) {
                                int queuedEdition = 0;
                                ThumbnailInfo info;
                                if (type == ThumbnailType.STORE_THUMBNAIL && (info = this.thumbnailInfos.get(id)) != null) {
                                    queuedEdition = info.edition;
                                }

                                // An id is queued only if its file is still missing and it is
                                // neither downloading nor waiting, so repeated fetches of the same
                                // ids do not duplicate work.
                                if (!(new File(this.getThumbnailPath(id, type, queuedEdition))).exists() && !this.inProgressIds.containsKey(id) && !this.pendingQueue.contains(id)) {
                                    this.typeByBookId.put(id, type);
                                    this.pendingQueue.addLast(id);
                                }

                                // Called even when this id was not added, so any waiting id can
                                // start while slots are free.
                                this.onQueueChanged();
                            }
                        }
                    } else {
                        existingList.add("" + bookId);
                    }
                }
                this.notifyQueueChanged();
                // Listeners hear of queue changes once per answer, then get one onFetched call if
                // any book's file was already present.
                if (!existingList.isEmpty()) {
                    this.notifyFetched(existingList.toArray(new String[existingList.size()]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each listener's onFetched is called without the ids, so listeners must look up what changed
     * themselves.
     */
    void notifyFetched(String[] downloaded) {
        for (ThumbnailListener listener : this.listeners) {
            listener.onFetched();
        }
    }

    /**
     * Server answer for one book: the edition that names its store file and the path used as the
     * download URL prefix.
     */
    public static final class ThumbnailInfo {
        public final int edition;
        final String path;

        private ThumbnailInfo(String bookId, int edition, String path) {
            this.edition = edition;
            this.path = path;
        }
    }

    public static enum ThumbnailType {
        SHELF_THUMBNAIL,
        STORE_THUMBNAIL;

        private ThumbnailType() {
        }
    }

    public interface ThumbnailListener {
        void onQueueChanged();

        void onFetched();
    }
}
