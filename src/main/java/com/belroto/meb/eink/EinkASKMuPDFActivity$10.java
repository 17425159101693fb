package com.belroto.meb.eink;

import android.view.View;

class EinkASKMuPDFActivity$10 implements View.OnClickListener {
	final EinkASKMuPDFActivity activity;

	EinkASKMuPDFActivity$10(EinkASKMuPDFActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (activity.searchActive)
			activity.clearSearch();
		activity.reader.moveToNextFocus(activity.nextFocus);
		// Buttons are refreshed 200 ms later on uiHandler, not within this click.
		activity.uiHandler.postDelayed(new EinkASKMuPDFActivity$10$1(this), 200);

	}
}
