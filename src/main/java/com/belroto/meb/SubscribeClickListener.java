/*
 * Decides what the subscribe button does once the book details are loaded. Cases are checked in
 * order: a verification block for vendor ABC, then a promo code, then a renewal confirmation when
 * issues remain, then the package dialog, and finally a sample request.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.view.View;

import unnamed.AppConfig;

class SubscribeClickListener implements View.OnClickListener {
    final StoreBookDetailActivity outer;

    SubscribeClickListener(StoreBookDetailActivity act) {
        this.outer = act;
    }

    @Override
    public void onClick(View view) {
        // Clicks before the details load do nothing.
        if (this.outer.detailLoaded) {
            // The profile is loaded first because the vendor check below reads verificationStatus
            // from it.
            if (GlobalVariables.userProfile == null) {
                GlobalVariables.loadUserProfile(this.outer);
            }

            // Because of short-circuiting, position is read only for vendor ABC, and a value of
            // zero or below blocks getting the book.
            if ("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.position <= 0) {
                this.outer.showAlertDialog("Verification needed", "You cannot get book until student verification is success. Please verify your student status or wait until verification process finish");
            } else if (this.outer.isPromoSubscription && this.outer.promoCode != null && !this.outer.promoCode.equals("null")) {
                this.outer.onBookSelected(this.outer.subsPackageId, this.outer.promoCode);
            } else if (this.outer.issuesLeft > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.outer);
                builder.setIcon(R.drawable.ic_meb);
                builder.setTitle("ยืนยันการต่ออายุสมาชิก");
                builder.setMessage("\tคุณรับ subscription ของหนังสือเล่มนี้อยู่แล้ว  และยังเหลือหนังสือที่จะได้รับอีก " + this.outer.issuesLeft + " เล่ม\n\n\tหากต้องการต่ออายุสมาชิกเพิ่ม ให้กด Continue");
                builder.setPositiveButton("Continue", new RenewSubscriptionClickListener(this));
                builder.setNegativeButton("Cancel", null);
                builder.show();
            } else if (this.outer.packageDialog != null) {
                this.outer.packageDialog.show();
            } else {
                this.outer.requestSample();
            }
        }

    }
}
