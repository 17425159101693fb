/*
 * Dialog click handler that takes no action when its button is chosen.
 */
package com.belroto.meb.eink;

import android.content.DialogInterface;

class CancelDeleteClickListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel delete
	}

}
