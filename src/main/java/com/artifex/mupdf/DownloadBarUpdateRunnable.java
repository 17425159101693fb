/*
 * Runs on the UI thread to update the activity's download bar: a progress value below 100 shows
 * the bar with the message and progress and records when this update happened, and 100 or more
 * hides the bar.
 */
package com.artifex.mupdf;

import android.view.View;

import java.util.Calendar;

final class DownloadBarUpdateRunnable implements Runnable {

	private ASKMuPDFActivity activity;
	private int progress;
	private String message;

	DownloadBarUpdateRunnable(ASKMuPDFActivity activity,
			int progress, String message) {
		this.activity=activity;
		this.progress = progress;
		this.message = message;
	}

	@Override
	public final void run() {
		// Any value of 100 or above counts as finished, and the message is then not shown.
		if (this.progress < 100) {
			this.activity.downloadStatusLayout.setVisibility(View.VISIBLE);
			this.activity.downloadStatusTextView.setText(this.message);
			this.activity.updateDownloadProgress(this.progress);
			this.activity.lastProgressTime = Calendar.getInstance()
					.getTimeInMillis();
			return;
		}
		this.activity.downloadStatusLayout.setVisibility(View.GONE);
	}
}
