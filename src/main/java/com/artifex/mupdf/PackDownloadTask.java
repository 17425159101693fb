/*
 * Prepares the folder for one pack of a book, then starts the pack's download. doInBackground
 * makes sure the target folder exists. If mkdirs does not produce a directory, it deletes and
 * recreates the user's book folder, and if the target is still missing it schedules a retry on the
 * main thread after three seconds. onPostExecute runs on the UI thread, shows the page range of
 * the pack and starts a FileDownloadTask for the pack's URL and file path. The repeat count is
 * passed to PackDownloadRetryRunnable, which uses it to limit the retries.
 */
package com.artifex.mupdf;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.belroto.meb.GlobalVariables;

import java.io.File;

import unnamed.AppConfig;
import unnamed.FileDownloadTask;

final class PackDownloadTask extends AsyncTask<Object, Void, Object> {
	final ASKMuPDFActivity activity;
	private File file;
	/**
	 * repeat counts earlier attempts for this pack; packNumber is zero-based, so pack 0 covers the
	 * first packSize pages.
	 */
	final int repeat, packNumber;
	private String url, filePath;

	PackDownloadTask(ASKMuPDFActivity activity,
			File file, int repeat, int packNumber, String url, String file_path) {
		super();
		this.activity = activity;
		this.file = file;
		this.repeat = repeat;
		this.packNumber = packNumber;
		this.url = url;
		this.filePath = file_path;
	}


	@Override
	protected final Object doInBackground(Object... params) {
		// A plain file at the folder path is deleted first, so that mkdirs can create a directory
		// in its place.
		if (!this.file.isDirectory()) {
			if (this.file.exists()) {
				GlobalVariables.deleteFileSafely(this.file);
			}
			boolean mkDirResult = this.file.mkdirs();
			// Both must hold; mkdirs also returns false when the directory already exists, and
			// that case takes the recovery branch as well.
			if (this.file.isDirectory()
					&& mkDirResult) {
				new StringBuilder("bookFolder ").append(this.file.getAbsolutePath())
						.append(" was created");
				GlobalVariables.stubHookO();
			} else {
				// The path joins storageDir and the user name with no separator between them, so
				// storageDir has to end with one.
				File bookFolderMkDir = new File(AppConfig.storageDir
						+ GlobalVariables.userProfile.getUserName() + File.separator + this.activity.bookFolder);
				new StringBuilder("bookFolderMkDir mkdirs success ").append(mkDirResult);
				GlobalVariables.stubHookO();
				GlobalVariables.deleteDirectoryRecursive(bookFolderMkDir);
				bookFolderMkDir.mkdirs();
				if (!this.file.isDirectory()) {
					GlobalVariables.stubHookP();
					// retry on the main thread, this worker thread has no looper
					new Handler(Looper.getMainLooper()).postDelayed(new PackDownloadRetryRunnable(this), 3000);
				}
			}
			return null;
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		// The range text is shown only when the status views exist and the pack is not marked as a
		// failed download; the download below starts in either case.
		if (this.activity.downloadStatusLayout != null
				&& this.activity.downloadStatusTextView != null && !this.activity.isFileErrorDownload(this.packNumber)) {
			int pageEnd;
			int pageStart;
			// Page ranges are 1-based and inclusive. Example with pagesPerPack 10 and pageCount
			// 25: forward pack 2 gives 21 to 30, and inverted pack 0 gives 16 to 25.
			if (this.activity.invertReadDirection) {
				pageEnd = this.activity.pageCount - (this.packNumber * this.activity.packSize);
				pageStart = this.activity.pageCount - ((this.packNumber + 1) * this.activity.packSize) + 1;
			} else {
				pageStart = (this.packNumber * this.activity.packSize) + 1;
				pageEnd = (this.packNumber + 1) * this.activity.packSize;
			}
			// Clamps the last pack in either order. Example: inverted pack 2 computes -4 to 5,
			// which is shown as 1 to 5.
			if (pageEnd > this.activity.pageCount) {
				pageEnd = this.activity.pageCount;
			}
			if (pageStart <= 0) {
				pageStart = 1;
			}
			// Example: pack 0 with packSize 10 in forward order shows "loading page 1 to 10"
			// followed by a 0% marker.
			this.activity.downloadTitle = String.format("loading page %d to %d",
					Integer.valueOf(pageStart), Integer.valueOf(pageEnd));
			this.activity.downloadStatusTextView.setText(this.activity.downloadTitle + "\t...\t0%");
			this.activity.downloadStatusLayout.setVisibility(View.VISIBLE);
		} else {
			GlobalVariables.stubHookQ();
		}
		new StringBuilder("downloadBookByUrlAsync packNumber ").append(this.packNumber).append(
				" repeat ").append(this.repeat);
		GlobalVariables.stubHookI();
		// The task key joins a fixed prefix with the pack number, so each pack gets its own key.
		FileDownloadTask fileDownloadTask = new FileDownloadTask(
				"downloadBookByUrl/" + this.packNumber, this.filePath,
				this.activity);
		fileDownloadTask.callerName = "ASKMuPDFActivity";
		// From Honeycomb on, execute() runs AsyncTasks one at a time on a shared serial executor;
		// the thread pool lets this download run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			fileDownloadTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { this.url });
		} else {
			fileDownloadTask.execute(new String[] { this.url });
		}
	}
}
