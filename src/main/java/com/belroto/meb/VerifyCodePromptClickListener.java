/*
 * Dialog click handler that opens a second input dialog for entering a code, then forwards the
 * typed text to the activity's submitVerifyCode.
 */
package com.belroto.meb;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat21;
import android.widget.EditText;

class VerifyCodePromptClickListener implements DialogInterface.OnClickListener
{
  final MainTabViewActivity activity;

  VerifyCodePromptClickListener(MainTabViewActivity paramMainTabViewActivity)
  {
    activity = paramMainTabViewActivity;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // A new EditText is made on each click, so each prompt starts empty.
    final EditText localEditText = new EditText(activity);
    activity.showInputDialog("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01\u0e23\u0e2b\u0e31\u0e2a\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c", ActivityCompat21.a.b(R.string.entercode_text), localEditText, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        // The text is read when this listener fires, not when the dialog is built. Nothing is
        // checked, so an empty field submits an empty string.
        String str = localEditText.getText().toString();
        activity.submitVerifyCode(str);
      }
    }, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {}
    });
  }
}
