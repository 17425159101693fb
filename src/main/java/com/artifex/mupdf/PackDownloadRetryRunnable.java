/*
 * Retries a pack download at most once. A task with a repeat count of 0 or less starts the same
 * pack again with the count raised by one. A task that was already retried ends the app's own
 * process instead.
 */
package com.artifex.mupdf;

final class PackDownloadRetryRunnable implements Runnable{
	private PackDownloadTask task;
	PackDownloadRetryRunnable(PackDownloadTask asyncTask) {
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
