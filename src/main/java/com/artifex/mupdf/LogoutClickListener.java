/*
 * Dialog button listener that logs the user out through the activity, whichever button was
 * pressed.
 */
package com.artifex.mupdf;

import android.content.DialogInterface;

class LogoutClickListener implements DialogInterface.OnClickListener {
	private ASKMuPDFActivity activity;

	LogoutClickListener(ASKMuPDFActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.logout();
	}
}
