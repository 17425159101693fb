/*
 * Shows the search task's progress dialog when it runs, unless that dialog's cancelled flag is set
 * by then.
 */
package com.artifex.mupdf;

final class SearchProgressShowRunnable implements Runnable {
	private TextSearchTask task;
	SearchProgressShowRunnable(
			TextSearchTask asyncTask) {
		this.task = asyncTask;
	}
	@Override
	public final void run() {
		if (!this.task.progressDialog.cancelled) {
			this.task.progressDialog.show();
		}
	}
}
