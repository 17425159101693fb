package com.artifex.mupdf;

/**
 * Retries the pack once with repeat + 1. A second failure (repeat above 0) kills the process.
 */
final class ASKMuPDFActivity$62$1 implements Runnable{
	private ASKMuPDFActivity$62 task;
	ASKMuPDFActivity$62$1(ASKMuPDFActivity$62 asyncTask) {
		this.task = asyncTask;
	}

	@Override
	public final void run() {
		if (this.task.repeat <= 0) {
			this.task.activity.downloadPack(this.task.packNumber, this.task.repeat + 1);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
