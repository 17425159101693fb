/*
 * Dialog click handler that ignores which button was pressed and always calls the stored
 * activity's openPlayStore with 0 and true.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class OpenPlayStoreClickListener implements DialogInterface.OnClickListener
{
    private AskbookandroidActivity activity;
    
    OpenPlayStoreClickListener(final AskbookandroidActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        this.activity.openPlayStore(0, true);
    }
}
