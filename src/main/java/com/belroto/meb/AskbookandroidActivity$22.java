package com.belroto.meb;

import android.content.DialogInterface;

class AskbookandroidActivity$22 implements DialogInterface.OnClickListener
{
    AskbookandroidActivity$22(final AskbookandroidActivity askbookandroidActivity) {
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
    }
}
