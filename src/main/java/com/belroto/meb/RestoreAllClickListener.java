/*
 * Click handler that asks for confirmation, in English and Thai, before restoring all books to My
 * Shelf; Restore All passes control to RestoreAllConfirmClickListener, and Cancel only dismisses
 * the dialog.
 */
package com.belroto.meb;

import android.content.DialogInterface;
import android.view.View;

class RestoreAllClickListener implements View.OnClickListener {

	/**
	 * Read by the confirm listener through its owner reference.
	 */
	final MyCloudActivity activity;
	
	RestoreAllClickListener (MyCloudActivity activity)
	{
		this.activity = activity;
	}
	
    @Override
	public void onClick(View v) 
    {
    	activity.showAlertDialog(
    			"Confirm restore all books to My Shelf",
    			"Are you sure that you want to restore all books to My Shelf?\n " +
    			"คุณต้องการที่จะกู้หนังสือทั้งหมดกลับมาที่ My Shelf หรือไม่", 
    			"Restore All",
    			new RestoreAllConfirmClickListener(this),
    			null, 
    			null, 
    			"Cancel",
    			(new DialogInterface.OnClickListener() {
    			    @Override
    			    public void onClick(DialogInterface dialog, int which)
    			    {
    			    	dialog.dismiss();
    			    }
    			}));
    }
}
