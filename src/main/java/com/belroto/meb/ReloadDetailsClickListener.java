/*
 * Dialog button handler for the subscribe prompt built by GetBookClickListener. It reaches the
 * detail activity through that listener's outer field and reloads the book details.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class ReloadDetailsClickListener implements DialogInterface.OnClickListener {
    private GetBookClickListener parent;

    ReloadDetailsClickListener(GetBookClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.parent.outer.reloadDetails();
    }
}
