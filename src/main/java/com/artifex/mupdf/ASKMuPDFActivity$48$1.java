package com.artifex.mupdf;

/**
 * Runs prepareBookPacks. ASKMuPDFActivity$48 posts it to the UI thread.
 */
final class ASKMuPDFActivity$48$1 implements Runnable{
	private ASKMuPDFActivity$48 owner;

	ASKMuPDFActivity$48$1(ASKMuPDFActivity$48 askMuPDFActivity$48) {
		owner = askMuPDFActivity$48;
	}

	@Override
	public final void run() {
		this.owner.activity.prepareBookPacks();
	}
}
