package com.belroto.meb;

import android.content.DialogInterface;

class MyCloudActivity$4$1 implements DialogInterface.OnClickListener {

	private MyCloudActivity$4 owner;
	
	MyCloudActivity$4$1 (MyCloudActivity$4 owner)
	{
		this.owner = owner;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    	// Confirm action for restore-all; passes -1 instead of a single book id.
    	owner.activity.userRestoreDeletedBook(-1);
    	dialog.dismiss();
    }
}
