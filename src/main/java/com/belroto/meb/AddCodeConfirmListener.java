/*
 * When the code dialog is confirmed, reads the typed text and passes it unchanged to the
 * activity's assignBundleByCode, reaching the activity through the click listener that created
 * this one.
 */
package com.belroto.meb;

import android.content.DialogInterface;
import android.widget.EditText;

class AddCodeConfirmListener implements android.content.DialogInterface.OnClickListener {
    private AddCodeClickListener owner;
    private EditText text;

    AddCodeConfirmListener(AddCodeClickListener o, EditText editText) {

        owner = o;
        text = editText;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        StoreTabSectionViewActivity activity = owner.owner;
        String s = text.getText().toString();
        activity.assignBundleByCode(s);
    }
}
