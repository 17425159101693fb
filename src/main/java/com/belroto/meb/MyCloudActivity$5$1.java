package com.belroto.meb;

import android.content.DialogInterface;

class MyCloudActivity$5$1 implements DialogInterface.OnClickListener {

	private MyCloudActivity$5 owner;
	
	MyCloudActivity$5$1 (MyCloudActivity$5 owner)
	{
		this.owner = owner;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    	// Confirm action for deleting all free books; the dialog closes after the call.
    	owner.activity.removeAllFreeBooks();
    	dialog.dismiss();
    }
}
