/*
 * Dialog button handler that opens a registration screen when the device is online. The vendor
 * code picks the screen: "CUB" and "NIP" each get WebViewClientActivity with a fixed page in the
 * "url" extra, and "NIP" also sets "fromStore". Any other vendor gets CreateUserActivity. Every
 * case starts for a result with request code 6114, so the outcome returns to the activity's
 * onActivityResult. When offline, only an alert is shown.
 */
package com.belroto.meb;

import android.content.DialogInterface;
import android.content.Intent;

import unnamed.AppConfig;

class RegisterClickListener implements DialogInterface.OnClickListener {
    private StoreBookMagazineMainActivity activity;

    RegisterClickListener(StoreBookMagazineMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        if (activity.checkInternetConnection()) {
            Intent i;
            if(AppConfig.vendorCode.equals("CUB")) {
                i = new Intent(activity, WebViewClientActivity.class);
                i.putExtra("url", "https://secure.store-one.example/e-book/Register_app_ebook.php");
            } else if(AppConfig.vendorCode.equals("NIP")) {
                i = new Intent(activity, WebViewClientActivity.class);
                i.putExtra("url", "https://www.store-two.example/member-registration");
                i.putExtra("fromStore",true);
            } else
                 i = new Intent(activity, CreateUserActivity.class);
            activity.startActivityForResult(i, 6114);
        } else {
            if("NIP".equals(AppConfig.vendorCode))
                activity.showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
            else
                activity.showAlertMessage("No internet connection detected. Cannot connect to server.");
        }
    }
}
