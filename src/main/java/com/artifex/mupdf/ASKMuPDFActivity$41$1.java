package com.artifex.mupdf;

/**
 * Shows the search progress dialog unless the search was already cancelled.
 */
final class ASKMuPDFActivity$41$1 implements Runnable {
	private ASKMuPDFActivity$41 task;
	ASKMuPDFActivity$41$1(
			ASKMuPDFActivity$41 asyncTask) {
		this.task = asyncTask;
	}
	@Override
	public final void run() {
		// Skips the dialog if the search was cancelled within the 200 ms delay.
		if (!this.task.progressDialog.cancelled) {
			this.task.progressDialog.show();
		}
	}
}
