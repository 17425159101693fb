package com.artifex.mupdf;

import android.content.DialogInterface;

/**
 * Logs the user out, whichever dialog button was pressed.
 */
class ASKMuPDFActivity$66 implements DialogInterface.OnClickListener {
	private ASKMuPDFActivity activity;

	ASKMuPDFActivity$66(ASKMuPDFActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.logout();
	}
}
