/*
 * Dialog button handler that, when clicked, calls deleteBook on its MyCloudActivity with the list
 * position it was built with and 0.0.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class DeleteBookClickListener implements DialogInterface.OnClickListener {

	private MyCloudActivity activity;
	private int position;
	
	DeleteBookClickListener (MyCloudActivity activity, int position)
	{
		this.activity = activity;
		this.position = position;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.deleteBook(position, 0.0);
	}
}
