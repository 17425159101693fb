/*
 * Moves pack preparation to the UI thread by posting PreparePacksUiRunnable, unless the activity's
 * autoHide flag is set, in which case it only logs that the download stops.
 */
package com.artifex.mupdf;

final class PreparePacksRunnable implements Runnable {
	final ASKMuPDFActivity activity;

	PreparePacksRunnable(ASKMuPDFActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (this.activity.autoHide) {
			this.activity.LogD("ASKMuPDFActivity", "ACTIVITY BACK stop download");
		} else {
			this.activity.runOnUiThread(new PreparePacksUiRunnable(this));
		}
	}
}
