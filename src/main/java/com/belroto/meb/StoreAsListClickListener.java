/*
 * Dialog click handler that ignores which dialog and button fired. It calls ActivityCompat21.a.b()
 * and then openNewEntry(true) on its activity, in that order.
 */
package com.belroto.meb;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat21;

class StoreAsListClickListener
  implements DialogInterface.OnClickListener
{
  private MainTabViewActivity activity;

  StoreAsListClickListener(MainTabViewActivity paramMainTabViewActivity)
  {
    activity = paramMainTabViewActivity;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    ActivityCompat21.a.b();
    activity.openNewEntry(true);
  }
}
