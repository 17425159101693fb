/*
 * Handles taps on the get-book control of a StoreBookDetailActivity by running a chain of checks
 * on shared GlobalVariables state. Nothing happens until the activity's detailLoaded flag is set.
 * The user profile is loaded on demand first, because the vendor check reads its position. The
 * first matching branch wins: a verification alert, an already-owned alert for pending books,
 * restoring a confirmed book, a purchase request, a subscription or bundle prompt when a current
 * book exists, and finally adding to the cart if the book is readable.
 */
package com.belroto.meb;

import android.support.v4.app.ActivityCompat21;
import android.view.View;

import unnamed.AppConfig;

class GetBookClickListener implements View.OnClickListener {
    /**
     * Kept package-visible so ReloadDetailsClickListener can reach the activity through this
     * listener.
     */
    final StoreBookDetailActivity outer;

    GetBookClickListener(StoreBookDetailActivity activity) {
        this.outer = activity;
    }

    @Override
    public void onClick(final View v) {
        if (outer.detailLoaded) {
            if (GlobalVariables.userProfile == null) {
                GlobalVariables.loadUserProfile(outer);
            }
            if ("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.position <= 0) {
                outer.showAlertDialog("Verification needed", "You cannot get book until student verification is success. Please verify your student status or wait until verification process finish");
            } else if (GlobalVariables.isBookPending(outer.bookId)) {
                outer.showAlertDialog("Book purchase failed", "You already have this Book คุณมีหนังสือเล่มนี้อยู่แล้ว");
            } else if (GlobalVariables.isBookConfirmed(outer.bookId)) {
                outer.userRestoreDeletedBook(outer.bookId);
            } else if (outer.bahtPrice == 0 || GlobalVariables.isCurrentBookAvailable()) {
                outer.requestBookPurchase();
            } else if (GlobalVariables.currentBook != null) {
                if (GlobalVariables.isCurrentBookAvailable()) {
                    // this current book is subscribed books
                    if("AMC".equals(AppConfig.appCode) && GlobalVariables.shelfBooks != null && !GlobalVariables.shelfBooks.containsKey(GlobalVariables.lastOpenedId))
                        outer.retryLogin();
                    else {
                        ((StoreBookDetailActivity) outer).showAlertDialog("Cannot Get Book",
                                ActivityCompat21.a.b(R.string.dialog_request_subscribe),
                                ActivityCompat21.a.b(R.string.dialog_subscribe),
                                new ReloadDetailsClickListener(this), null, null,
                                ActivityCompat21.a.b(R.string.dialog_close), null);
                    }
                } else {
                    outer.showUserNoBundle();
                }
            } else if(StoreBookDetailActivity.checkBookReadable(outer)){
                outer.addBookToCart();
            }
        }
    }
}
