/*
 * Confirm-button handler for the restore-all dialog: it calls userRestoreDeletedBook with -1 on
 * the owner's activity, then dismisses the dialog.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class RestoreAllConfirmClickListener implements DialogInterface.OnClickListener {

	private RestoreAllClickListener owner;
	
	RestoreAllConfirmClickListener (RestoreAllClickListener owner)
	{
		this.owner = owner;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    	owner.activity.userRestoreDeletedBook(-1);
    	dialog.dismiss();
    }
}
