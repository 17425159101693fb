/*
 * Dialog click handler that does nothing; the activity passed to its constructor is not kept.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener
{
    NoOpClickListener(final AskbookandroidActivity askbookandroidActivity) {
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
    }
}
