/*
 * Dialog click handler that holds a code fixed at construction. Every click, whatever the button,
 * passes that same string to the activity's submitVerifyCode.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class SubmitVerifyCodeClickListener implements DialogInterface.OnClickListener
{
  private String code;
  private MainTabViewActivity activity;

  SubmitVerifyCodeClickListener(MainTabViewActivity paramMainTabViewActivity, String paramString)
  {
    activity = paramMainTabViewActivity;
    code = paramString;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    activity.submitVerifyCode(code);
  }
}
