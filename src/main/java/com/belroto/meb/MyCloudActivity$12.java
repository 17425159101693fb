package com.belroto.meb;

import android.content.DialogInterface;

/**
 * Passes the row position given at construction with 0.0, whatever button was pressed.
 */
class MyCloudActivity$12 implements DialogInterface.OnClickListener {

	private MyCloudActivity activity;
	private int position;
	
	MyCloudActivity$12 (MyCloudActivity activity, int position)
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
