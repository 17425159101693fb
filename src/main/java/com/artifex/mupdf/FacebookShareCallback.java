/*
 * Receives the result of a Facebook share dialog for the reader activity. Success shows a short
 * confirmation. An error offers a retry dialog whose positive button shares the book again.
 */
package com.artifex.mupdf;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.facebook.FacebookManager;
import com.facebook.widget.FacebookDialog;

final class FacebookShareCallback implements
		FacebookDialog.Callback {
	private final ASKMuPDFActivity activity;

	FacebookShareCallback(ASKMuPDFActivity activity) {
		this.activity = activity;
	}


	@Override
	public final void onComplete(
			FacebookDialog.PendingCall pendingCall, Bundle data) {
		GlobalVariables.stubHookO();
		this.activity.showAlertMessage("facebook shared.", 0);
	}

	@Override
	public final void onError(FacebookDialog.PendingCall pendingCall, Exception error,
			Bundle data) {
		new StringBuilder("onActivityResults - Error: ").append(error.toString());
		GlobalVariables.stubHookO();
		// The retry uses activity.pendingTaskId, so that field must still hold the book id that
		// was stored when the share began.
		DialogInterface.OnClickListener positiveCallback = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				//share again
				FacebookManager.shareBookOnFacebook(activity, activity.pendingTaskId, 0, activity.facebookUiHelper);
				dialog.dismiss();
			}
		};
		this.activity.showAlertDialog(
				"Facebook Sharing Failed!",
				"Something went wrong while sharing your post. Do you want to retry?",
				positiveCallback, null);
	}
}
