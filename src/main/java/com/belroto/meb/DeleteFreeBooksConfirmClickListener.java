/*
 * Confirm-button handler for the delete-free-books dialog: it calls removeAllFreeBooks on the
 * activity held by its owning listener, then dismisses the dialog.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class DeleteFreeBooksConfirmClickListener implements DialogInterface.OnClickListener {

	private DeleteFreeBooksClickListener owner;
	
	DeleteFreeBooksConfirmClickListener (DeleteFreeBooksClickListener owner)
	{
		this.owner = owner;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    	owner.activity.removeAllFreeBooks();
    	dialog.dismiss();
    }
}
