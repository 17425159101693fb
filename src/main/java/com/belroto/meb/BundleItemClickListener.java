/*
 * Handles a tap in the bundle list by leaving following mode, selecting the tapped entry's bundle
 * type and closing the bundle dialog.
 */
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

       activity.isFollowingMode = false;
       // The tapped position indexes the array given at construction, so that array must match the
       // adapter's order and length.
       activity.selectBundle(items[i].bundleType);
       activity.bundleDialog.dismiss();
    }
}
