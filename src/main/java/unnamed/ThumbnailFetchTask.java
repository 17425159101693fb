/*
 * Looks up thumbnail paths off the UI thread for a ThumbnailLoader, using the book ids and type
 * given at construction; the params passed to execute are not read. Shelf ids are sent only when
 * their local file is missing, after the thumbnail directory is created; store ids are all sent,
 * and fetchThumbnailPaths then queues any downloads.
 */
package unnamed;

import android.os.AsyncTask;

import com.belroto.meb.GlobalVariables;

import java.io.File;
import java.util.ArrayList;

public final class ThumbnailFetchTask extends AsyncTask {

    private ThumbnailLoader loader;
    private String[] bookIds;
    private ThumbnailLoader.ThumbnailType type;

    public ThumbnailFetchTask(ThumbnailLoader loader, ThumbnailLoader.ThumbnailType type, String[] bookIds) {
        super();
        this.loader = loader;
        this.type = type;
        this.bookIds = bookIds;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        if (type == ThumbnailLoader.ThumbnailType.SHELF_THUMBNAIL) {
            GlobalVariables.logDebug();
            ArrayList idsMissingPath = new ArrayList();
            ArrayList idsWithPath = new ArrayList();
            File bookId = new File(AppConfig.getThumbnailDir());

            if (!bookId.isDirectory()) {
                Boolean.valueOf(bookId.mkdirs());
            }
            // Edition 0 does not matter here, since shelf paths contain no edition.
            for (String path: bookIds) {
                String thumbnailPath = loader.getThumbnailPath(path, ThumbnailLoader.ThumbnailType.SHELF_THUMBNAIL, 0);
                File thumbnailFile = new File(thumbnailPath);
                if (thumbnailFile.exists()) {
                    idsWithPath.add(path);
                } else {
                    idsMissingPath.add(path);
                }
            }
            // If every shelf file already exists, no request is made.
            if (!idsMissingPath.isEmpty()) {
                loader.fetchThumbnailPaths(idsMissingPath, ThumbnailLoader.ThumbnailType.SHELF_THUMBNAIL);
            }
        } else {
            GlobalVariables.logDebug();
            // Store file names include the edition, which comes from the server's answer, so every
            // id is sent without a file check.
            ArrayList bookIdList = new ArrayList();
            String[] ids = bookIds;
            int length = ids.length;

            for (int i = 0; i < length; ++i) {
                String id = ids[i];
                bookIdList.add(id);
            }

            if (!bookIdList.isEmpty()) {
                loader.fetchThumbnailPaths(bookIdList, ThumbnailLoader.ThumbnailType.STORE_THUMBNAIL);
            }
        }

        return null;
    }
}
