package com.belroto.meb.eink;

final class EinkASKMuPDFActivity$10$1 implements Runnable {
	private EinkASKMuPDFActivity$10 owner;

	EinkASKMuPDFActivity$10$1(EinkASKMuPDFActivity$10 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The cast assumes reader is an EinkReaderView, or a ClassCastException is thrown here.
		owner.activity.updateTopButton();
		owner.activity.updateBottomButton();
	    ((EinkReaderView)owner.activity.reader).EinkpostSettle();
	}
}
