/*
 * Plays the same role as AddCodeConfirmListener but is created by AddCodeDialogListener: on the
 * dialog button it reads the EditText and passes its text to assignBundleByCode on the owner
 * activity.
 */
package com.belroto.meb;

import android.content.DialogInterface;
import android.widget.EditText;

class AddCodeDialogConfirmListener implements android.content.DialogInterface.OnClickListener {

    private AddCodeDialogListener owner;
    private EditText text;

    AddCodeDialogConfirmListener(AddCodeDialogListener o, EditText editText){

        owner = o;
        text = editText;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        StoreTabSectionViewActivity activity = owner.owner;
        String s = text.getText().toString();
        activity.assignBundleByCode(s);
    }
}
