/*
 * Handles a choice in the share list. Position 0 shares the current book on Facebook, and any
 * other position opens the comment screen for the book. The share dialog is closed afterwards in
 * every case. The Facebook path needs an internet connection. It shares the book by id or shares a
 * link to its detail page, depending on AppConfig.enableLogin.
 */
package com.artifex.mupdf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.StoreAddCommentActivity;
import com.belroto.meb.facebook.FacebookManager;

import unnamed.AppConfig;
import unnamed.Controller;

final class ShareItemClickListener implements
		AdapterView.OnItemClickListener {
	private ASKMuPDFActivity activity;
	ShareItemClickListener(ASKMuPDFActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (position == 0) {
			// Set before the connection check, so the controller state stays active even when no
			// share is started.
			Controller.getInstance().state.setActive(true);

			if (FacebookManager.checkInternetConnection(this.activity)&& !AppConfig.enableLogin) {
				new StringBuilder("sharebook_bookid = ").append(this.activity.bookIdStr);
				GlobalVariables.stubHookN();
				// Stores the book id so that FacebookShareCallback can retry the same share after
				// an error.
				this.activity.pendingTaskId = Integer
						.valueOf(this.activity.bookIdStr);
				FacebookManager.shareBookOnFacebook(this.activity, Integer.valueOf(this.activity.bookIdStr), 0,
						this.activity.facebookUiHelper);
			}else if (FacebookManager.checkInternetConnection(this.activity) && AppConfig.enableLogin) {
				this.activity.pendingTaskId = Integer.valueOf(this.activity.bookIdStr);
				FacebookManager.shareLinkOnFacebook(this.activity, AppConfig.bookDetailUrlPrefix + this.activity.bookIdStr, this.activity.bookName, Integer.parseInt(this.activity.bookIdStr),this.activity.facebookUiHelper);
			} else {
				Toast.makeText(this.activity,
						"No internet connection. Cannot connect to Facebook",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Intent commentIntent = new Intent(
					this.activity.getApplicationContext(),
					StoreAddCommentActivity.class);
			// bookIdStr must parse as an integer on every path here; Integer.valueOf throws
			// NumberFormatException otherwise.
			commentIntent.putExtra("bookId", Integer.valueOf(this.activity.bookIdStr));
			commentIntent.putExtra("bookName", this.activity.bookName);
			this.activity.startActivity(commentIntent);
		}
		this.activity.shareDialog.dismiss();
	}
}
