package com.belroto.meb;

import android.view.View;
import android.widget.AdapterView;

import unnamed.StoreBundle;

final class BundleItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    private StoreTabSectionViewActivity activity;
    private StoreBundle[] items;

    BundleItemClickListener(StoreTabSectionViewActivity owner, StoreBundle[] bundles) {

        activity = owner;
        items = bundles;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {

       // Position i indexes the bundles array directly, so the adapter must list bundles in the
       // same order and count.
       StoreTabSectionViewActivity.access$3400(activity, false);
       activity.openBundle(items[i].bundleType);
       // The dialog is dismissed only after openBundle returns.
       activity.dialog.dismiss();
    }
}
