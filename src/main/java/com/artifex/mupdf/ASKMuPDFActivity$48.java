package com.artifex.mupdf;

/**
 * Prepares book packs on the UI thread. When autoHide is set, it only logs and skips this.
 */
final class ASKMuPDFActivity$48 implements Runnable {
	final ASKMuPDFActivity activity;

	ASKMuPDFActivity$48(ASKMuPDFActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (this.activity.autoHide) {
			this.activity.LogD("ASKMuPDFActivity", "ACTIVITY BACK stop download");
		} else {
			this.activity.runOnUiThread(new ASKMuPDFActivity$48$1(this));
		}
	}
}
