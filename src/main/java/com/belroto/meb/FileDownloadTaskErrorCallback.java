package com.belroto.meb;

import java.io.File;

import unnamed.FileDownloadTask;

/**
 * Fetches one file of the book being downloaded on the shelf (one .meb pack, or the .mpub) into
 * its book folder. The result reaches the shelf's getASKAsyncTaskFinishedResponseString under the
 * key "downloadBookByUrl/&lt;bookId&gt;:&lt;pack&gt;" (packs) or "downloadBookMpub/&lt;bookId&gt;:&lt;file&gt;"
 * (mpub), where the shelf goes on with the next pack or marks the book downloaded.
 */
public class FileDownloadTaskErrorCallback {

    private final MyBookActivity activity;
    private final File dir;
    private final String taskKey;
    private final String savePath;
    private final String url;

    /** The .mpub file of the active book. */
    public FileDownloadTaskErrorCallback(MyBookActivity activity, File dir, String fileName, String savePath, String url) {
        this(activity, dir, "downloadBookMpub/" + activity.activeBookId + ":" + fileName, savePath, url, true);
    }

    /** Pack number {@code pack} (.meb) of the active book. */
    public FileDownloadTaskErrorCallback(MyBookActivity activity, File dir, int pack, String savePath, String url) {
        this(activity, dir, "downloadBookByUrl/" + activity.activeBookId + ":" + pack, savePath, url, true);
    }

    private FileDownloadTaskErrorCallback(MyBookActivity activity, File dir, String taskKey, String savePath, String url, boolean unused) {
        this.activity = activity;
        this.dir = dir;
        this.taskKey = taskKey;
        this.savePath = savePath;
        this.url = url;
    }

    /** Makes the book folder and starts the download. */
    public void execute() {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        new FileDownloadTask(taskKey, savePath, activity).execute(url);
    }

    /** Called with the url and the saved file when a caller wants to act on the finished file. */
    protected void onFileDownloadComplete(String fileUrl, String status) {
    }
}
