package com.belroto.meb;

import android.app.Activity;
import android.widget.TabHost;

import unnamed.AppConfig;

/**
 * Reacts to a tab switch: prepares shared store state, refreshes the shown tab and rebinds the
 * edit button to the newly selected tab.
 */
final class TabChangeListener implements TabHost.OnTabChangeListener {
    final StoreTabSectionViewActivity owner;

    TabChangeListener(StoreTabSectionViewActivity activity) {
        owner = activity;
    }

    @Override
    public final void onTabChanged(String s) {
        GlobalVariables.initStoreListOnce();
        // Tab state is prepared on the first switch to any tab other than "newentry".
        if (!GlobalVariables.isTabStateReady() && !"newentry".equals(s)) {
            GlobalVariables.prepareTabState();
        }
        // debug message is built but its logging call takes no argument
        new StringBuilder("tabId InTabsection = ").append(s);
        GlobalVariables.debugTrace();
        StoreTabSectionViewActivity.access$3200(owner, s);
        // For the NIP vendor with a current book on one of three listing tabs, the current child
        // activity is cast to StoreMainActivity, so those tabs must host that class.
        if (GlobalVariables.currentBook != null && "NIP".equals(AppConfig.vendorCode) && (owner.tabHost.getCurrentTabTag().equals("newentry")
                || owner.tabHost.getCurrentTabTag().equals("bestseller") || owner.tabHost.getCurrentTabTag().equals("pop"))) {
            Activity activity = owner.getLocalActivityManager()
                    .getActivity(owner.getLocalActivityManager().getCurrentId());
            new StringBuilder("currentAct = ").append(activity);
            GlobalVariables.debugLog();
            ((StoreMainActivity) activity).reloadBooks();
        }
        if (owner.refreshTimer != null) {
            owner.resetRefreshTimer();
        }
        // A fresh click listener is installed on every switch, so the edit button only ever acts
        // for the tab shown last.
        if (s.equals("myfollowing")) {
            owner.followActivity = (StoreMyFollowBookActivity) owner.getLocalActivityManager().getActivity("myfollowing");
            owner.followActivity.setEditModeForButton(owner.editButton);
            GlobalVariables.initStoreListOnce();
            owner.editButton.setOnClickListener(new FollowEditClickListener(this));
        } else if (s.equals("mywishlist")) {
            owner.editButton.setEnabled(true);
            owner.wishListActivity = (StoreMyWishListActivity) owner.getLocalActivityManager().getActivity("mywishlist");
            owner.wishListActivity.resetAndReload();
            owner.editButton.setOnClickListener(new WishListClickListener(this));
        } else {
            owner.editButton.setOnClickListener(new DefaultTabClickListener(this));
        }
    }
}
