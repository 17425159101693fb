/*
 * Dialog button handler that logs out through StoreBookMagazineMainActivity only when the activity
 * reports an internet connection. Otherwise it shows an offline alert, whose wording depends on
 * AppConfig.vendorCode, and does not call logout.
 */
package com.belroto.meb;

import android.content.DialogInterface;

import unnamed.AppConfig;

class LogoutConfirmClickListener implements DialogInterface.OnClickListener {
    private StoreBookMagazineMainActivity activity;

    LogoutConfirmClickListener(StoreBookMagazineMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        if (activity.checkInternetConnection()) {
            activity.logout();
        } else {
            if ("NIP".equals(AppConfig.vendorCode))
                activity.showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
            else
                activity.showAlertMessage("No internet connection detected. Cannot connect to server.");
        }
    }
}
