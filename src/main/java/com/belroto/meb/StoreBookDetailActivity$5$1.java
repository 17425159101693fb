package com.belroto.meb;

import android.content.DialogInterface;

/**
 * Dialog button handler that reloads the book details of the activity owning the enclosing
 * listener.
 */
class StoreBookDetailActivity$5$1 implements DialogInterface.OnClickListener {
    private StoreBookDetailActivity$5 parent;

    StoreBookDetailActivity$5$1(StoreBookDetailActivity$5 parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.parent.outer.reloadDetails();
    }
}
