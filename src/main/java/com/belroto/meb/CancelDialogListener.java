/*
 * Dialog click handler whose onClick does nothing, whatever dialog or button reported the click.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

  @Override
  public void onClick( DialogInterface dialog, int which ) {
    // do nothing
  }
}
