/*
 * Click handler that opens a confirmation dialog on the MyCloudActivity instead of deleting at
 * once; its Delete Forever button hands off to DeleteFreeBooksConfirmClickListener, and Cancel
 * only dismisses.
 */
package com.belroto.meb;

import android.content.DialogInterface;
import android.view.View;

class DeleteFreeBooksClickListener implements View.OnClickListener {

	/**
	 * Package-visible so the confirm listener can reach the activity through its owner reference.
	 */
	final MyCloudActivity activity;
	
	DeleteFreeBooksClickListener (MyCloudActivity activity)
	{
		this.activity = activity;
	}
	
    @Override
	public void onClick(View v) 
    {
    	activity.showAlertDialog(
    			"Confirm delete all free books from My Cloud", 
    			"คุณต้องการที่จะลบหนังสือฟรีทั้งหมดออกจาก My Cloud หรือไม่", 
    			"Delete Forever", 
    			new DeleteFreeBooksConfirmClickListener(this),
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
