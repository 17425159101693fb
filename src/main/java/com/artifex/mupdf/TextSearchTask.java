/*
 * Searches the book for the activity's search text one page at a time in the background. It steps
 * forward or backward by the signed step passed as its only parameter. The progress dialog appears
 * only after a 200 ms delay, and its progress follows the page being searched. The first page with
 * hits becomes the displayed page and the shared TextRegion.instance. If no page matches, a
 * not-found alert is shown.
 */
package com.artifex.mupdf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.belroto.meb.R;

import unnamed.CancellableProgressDialog;
import unnamed.TextRegion;

final class TextSearchTask extends AsyncTask<Integer, Integer, TextRegion> {
	private ASKMuPDFActivity activity;
	final CancellableProgressDialog progressDialog;

	TextSearchTask(ASKMuPDFActivity activity, CancellableProgressDialog progressDialog) {
		super();
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	@Override
	protected final TextRegion doInBackground(Integer... params) {
		// A new search starts on the displayed page, and a repeat search starts one step past the
		// last hit. Example: last hit on page 7 with step -1 starts at page 6.
		int n = TextRegion.instance == null ? this.activity.readerView
				.getDisplayedViewIndex() : TextRegion.instance.page
				+ params[0].intValue();
		// The loop returns null after passing either end of the book; a cancel also ends it, and
		// then onCancelled runs instead of onPostExecute.
		while (n >= 0 && n < this.activity.pageCount && !isCancelled()) {
			publishProgress(new Integer[] { Integer.valueOf(n) });
			// a page whose pack is not on the device yet is skipped, not searched in another pack
			MuPDFCore core = this.activity.packCore(n);
			// A page is addressed inside its pack by n % packSize. Example: with packSize 10, page
			// 23 is page 3 of its pack.
			RectF[] searchHits = core == null ? null : core.searchPage(n % this.activity.packSize,
					this.activity.searchText.getText().toString());
			if (searchHits != null && searchHits.length > 0) {
				return new TextRegion(this.activity.searchText.getText()
						.toString(), n, searchHits);
			}
			n += params[0].intValue();
		}
		return null;
	}

	@Override
	protected final void onCancelled() {
		super.onCancelled();
		// The cancel listener is removed first, so that cancelling the dialog here does not fire
		// that listener again.
		this.progressDialog.setOnCancelListener(null);
		this.progressDialog.cancel();
	}

	@Override
	protected final void onPostExecute(TextRegion result) {
		this.progressDialog.cancel();
		if (result != null) {
			this.activity.readerView.setDisplayedViewIndex(result.page);
			TextRegion.instance = result;
			this.activity.readerView.resetupChildren();
			return;
		}
		this.activity.alertBuilder.setTitle(R.string.text_not_found);
		AlertDialog alert = this.activity.alertBuilder.create();
		// The null listener only closes the alert.
		alert.setButton(
				DialogInterface.BUTTON_POSITIVE,
				"Dismiss",
				(DialogInterface.OnClickListener) null);
		alert.show();
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		// The delay keeps the dialog from appearing for searches that finish quickly;
		// SearchProgressShowRunnable checks the dialog's cancelled flag before showing it.
		this.activity.uiHandler.postDelayed(new SearchProgressShowRunnable(this), 200);
	}

	@Override
	protected final void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		this.progressDialog.setProgress(values[0].intValue());
	}
}
