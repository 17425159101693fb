package com.belroto.meb.eink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.belroto.meb.R;

import unnamed.CancellableProgressDialog2;
import unnamed.RegionSet;

final class EinkASKMuPDFActivity$29 extends AsyncTask {
	private EinkASKMuPDFActivity activity;
	final CancellableProgressDialog2 progressDialog;

	EinkASKMuPDFActivity$29(EinkASKMuPDFActivity activity,
			CancellableProgressDialog2 progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	@Override
	protected final Object doInBackground(Object[] paramArrayOfObject) {
		// params[0] is the page step, so its sign sets the search direction.
		Integer[] params = (Integer[]) paramArrayOfObject;

		// Continue from the last hit, stepping by the given direction
		int index = RegionSet.instance == null ? activity.reader
				.getDisplayedViewIndex() : RegionSet.instance.index
				+ params[0].intValue();
		// Stops at page 0, at pageCount - 1, or on cancel.
		for (; index >= 0 && index < activity.pageCount && !isCancelled(); index += params[0]
				.intValue()) {
			publishProgress(new Integer[] { index });
			RectF[] results;
			if ((results = activity.core
					.searchPage(index, activity.searchText.getText()
							.toString())) != null && results.length > 0)
				return new RegionSet(activity.searchText.getText()
						.toString(), index, results);
		}

		// Null means no page in this direction matched.
		return null;
	}

	@Override
	protected final void onCancelled() {
		super.onCancelled();
		// onPostExecute does not run after a cancel, so the dialog is closed here.
		progressDialog.cancel();
	}

	@Override
	protected final void onPostExecute(Object result) {
		RegionSet rs = (RegionSet) result;
		progressDialog.cancel();
		if (rs != null) {
			activity.reader.setDisplayedViewIndex(rs.index);
			// Later searches start from this index, so the next search moves past this page.
			RegionSet.instance = rs;
			activity.reader.resetupChildren();
		} else {

			activity.alertBuilder.setTitle(R.string.text_not_found);
			AlertDialog dialog = activity.alertBuilder.create();
			// -1 is DialogInterface.BUTTON_POSITIVE. With a null listener the button only
			// dismisses the dialog.
			dialog.setButton(
					-1,
					"Dismiss",
					(DialogInterface.OnClickListener) null);
			dialog.show();
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		// The 200 ms delay lets short searches end before any dialog appears.
		activity.rootView.postDelayed(new EinkASKMuPDFActivity$29$1(this), 200);
	}

	@Override
	protected final void onProgressUpdate(Object[] progress) {
		Integer[] n;
		super.onProgressUpdate(n = (Integer[]) progress);
		// Progress is the page index being searched, not a count of pages done.
		progressDialog.setProgress(n[0]);
	}

}
