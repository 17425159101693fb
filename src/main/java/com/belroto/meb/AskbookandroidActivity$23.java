package com.belroto.meb;

import android.content.DialogInterface;

class AskbookandroidActivity$23 implements DialogInterface.OnClickListener
{
    private AskbookandroidActivity activity;
    
    AskbookandroidActivity$23(final AskbookandroidActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        this.activity.openPlayStore(0, true);
    }
}
