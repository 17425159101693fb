/*
 * On click, opens the owner activity's input dialog with a fresh EditText and hands that same
 * EditText to the confirm listener, which reads it later.
 */
package com.belroto.meb;

import android.view.View;
import android.widget.EditText;

class AddCodeClickListener implements android.view.View.OnClickListener {
    final StoreTabSectionViewActivity owner;

    AddCodeClickListener(StoreTabSectionViewActivity activity) {
        owner = activity;
    }

    @Override
    public void onClick(View view) {
        EditText editText = new EditText(owner);
        owner.showInputDialog("กรุณากรอกรหัสรับสิทธิ์","กรุณากรอกรหัสรับสิทธิ์", editText, new AddCodeConfirmListener(this,editText), null);
    }
}
