/*
 * Dialog button listener that captures a store activity, an index, a flag and an amount, and
 * starts the T1C book purchase with them.
 */
package com.belroto.meb;

import android.content.DialogInterface;

public class StoreMainDialogClickListener implements DialogInterface.OnClickListener
{

    private StoreMainActivity activity;
    private int index;
    private boolean flag;
    private double amount;

    public StoreMainDialogClickListener(StoreMainActivity activity,int index,boolean flag,double amount)
    {
        this.activity = activity;
        this.index = index;
        this.flag = flag;
        this.amount = amount;
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        // The dialog and button arguments are ignored, so any button using this listener starts
        // the same purchase.
        StoreMainActivity.requestBuyBookViaT1C(activity, index, flag, amount);
    }
};
