/*
 * Dialog button handler that reaches the activity through the parent SubscribeClickListener's
 * outer field. It shows the activity's packageDialog if one has been built; otherwise it calls
 * requestSample.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class RenewSubscriptionClickListener implements DialogInterface.OnClickListener {
    private SubscribeClickListener parent;


    RenewSubscriptionClickListener(SubscribeClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (this.parent.outer.packageDialog != null) {
            this.parent.outer.packageDialog.show();
        } else {
            this.parent.outer.requestSample();
        }
    }
}
