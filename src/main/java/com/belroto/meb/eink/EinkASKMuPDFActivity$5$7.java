package com.belroto.meb.eink;

final class EinkASKMuPDFActivity$5$7 implements Runnable {
	private EinkASKMuPDFActivity$5 owner;

	EinkASKMuPDFActivity$5$7(EinkASKMuPDFActivity$5 owner) {
		this.owner = owner;
	}

	/**
	 * Refreshes the top button, then the bottom one, for the owner's activity.
	 */
	@Override
	public final void run() {
		owner.activity.updateTopButton();
		owner.activity.updateBottomButton();
	}
}
