/*
 * Delayed follow-up for PageFocusClickListener that refreshes both buttons, then calls
 * EinkpostSettle on the activity's reader view.
 */
package com.belroto.meb.eink;

final class PageFocusRunnable
    implements Runnable {
	private PageFocusClickListener owner;

	@Override
	public final void run() {
		owner.activity.updateTopButton();
		owner.activity.updateBottomButton();
		((EinkReaderView) owner.activity.readerView).EinkpostSettle();
	}

	PageFocusRunnable(PageFocusClickListener owner) {
		super();
		this.owner = owner;
	}
}
