package com.artifex.mupdf;

/**
 * Runs prepareBookPacks. PreparePacksRunnable posts it to the UI thread.
 */
final class PreparePacksUiRunnable implements Runnable{
	private PreparePacksRunnable owner;

	PreparePacksUiRunnable(PreparePacksRunnable preparePacksRunnable) {
		owner = preparePacksRunnable;
	}

	@Override
	public final void run() {
		this.owner.activity.prepareBookPacks();
	}
}
