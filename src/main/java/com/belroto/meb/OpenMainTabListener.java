/*
 * Dialog button listener that, on any button press, sends the user from the cart screen to the
 * main tab through openMainTab.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class OpenMainTabListener implements DialogInterface.OnClickListener {

	private MyCartActivity activity;

	OpenMainTabListener(MyCartActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
			activity.openMainTab();
    }
}
