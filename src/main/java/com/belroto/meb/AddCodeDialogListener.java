/*
 * Chains a second dialog: pressing a button in one dialog opens the activity's input dialog for
 * entering a code, and that dialog's confirm listener submits the text.
 */
package com.belroto.meb;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat21;
import android.widget.EditText;

class AddCodeDialogListener implements android.content.DialogInterface.OnClickListener {
    final StoreTabSectionViewActivity owner;

    AddCodeDialogListener(StoreTabSectionViewActivity activity) {
        owner = activity;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        EditText edittext = new EditText(owner);
        // The message comes from the entercode_text resource through ActivityCompat21.a.b, and the
        // last listener argument is an empty handler rather than null as in AddCodeClickListener.
        owner.showInputDialog("\u0E01\u0E23\u0E38\u0E13\u0E32\u0E01\u0E23\u0E2D\u0E01\u0E23\u0E2B\u0E31\u0E2A\u0E23\u0E31\u0E1A\u0E2A\u0E34\u0E17\u0E18\u0E34\u0E4C", ActivityCompat21.a.b(R.string.entercode_text), edittext, new AddCodeDialogConfirmListener(this,edittext),new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialoginterface, int i1) {
            }
        });
    }
}
