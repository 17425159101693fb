/*
 * Hides the button bars if they are shown, steps reading focus back, then schedules a
 * PageFocusRunnable 200 ms later to refresh the buttons.
 */
package com.belroto.meb.eink;

import android.view.View;

class PageFocusClickListener implements View.OnClickListener {
	final EinkASKMuPDFActivity activity;

	@Override
	public void onClick(View v) {
		if (activity.buttonsShown) {
			activity.hideButtons();
		}

		activity.readerView.moveToPrevFocus(activity.invertReadDirection);
		activity.uiHandler.postDelayed(new PageFocusRunnable(this), 200);
	}

	PageFocusClickListener(EinkASKMuPDFActivity activity) {
		super();
		this.activity = activity;
	}
}
