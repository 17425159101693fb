package com.belroto.meb;

import android.content.DialogInterface;

/**
 * Dialog button handler that keeps the index, flag and price from when the dialog was built and
 * passes them unchanged to StoreBookDetailActivity.requestBuyBookViaT1C.
 */
class PointPurchaseConfirmClickListener implements DialogInterface.OnClickListener {
    private StoreBookDetailActivity activity;
    private int index;
    private boolean flag;
    private double price;

    PointPurchaseConfirmClickListener(StoreBookDetailActivity activity, int index, boolean flag, double price) {
        this.activity = activity;
        this.index = index;
        this.flag = flag;
        this.price = price;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {

        StoreBookDetailActivity.requestBuyBookViaT1C(activity, index, flag, price);
    }
}
