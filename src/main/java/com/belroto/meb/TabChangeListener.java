/*
 * Reacts to tab switches in the store section activity. It starts the store list load when needed,
 * updates the title, reloads books on some tabs for one vendor, and rebinds the shared shelf
 * button to a listener suited to the new tab. The child listeners reach the activity through this
 * object's owner field.
 */
package com.belroto.meb;

import android.app.Activity;
import android.widget.TabHost;

import unnamed.AppConfig;

final class TabChangeListener implements TabHost.OnTabChangeListener {
    final StoreTabSectionViewActivity owner;

    TabChangeListener(StoreTabSectionViewActivity activity) {
        owner = activity;
    }

    @Override
    public final void onTabChanged(String s) {
        // The list load is skipped on the newentry tab, and also once the list is already loaded.
        if (!GlobalVariables.isListLoaded() && !"newentry".equals(s)) {
            GlobalVariables.initStoreListOnce();
        }
        // debug message is built but its logging call takes no argument
        new StringBuilder("tabId InTabsection = ").append(s);
        GlobalVariables.debugTrace();
        owner.updateTitle();
        // Books reload only when a book is current and the vendor code is NIP, and only on the
        // newentry, bestseller and pop tabs. The current child activity is cast to
        // StoreMainActivity, so those tabs must host that type.
        if (GlobalVariables.currentBook != null && "NIP".equals(AppConfig.vendorCode) && (owner.tabHost.getCurrentTabTag().equals("newentry")
                || owner.tabHost.getCurrentTabTag().equals("bestseller") || owner.tabHost.getCurrentTabTag().equals("pop"))) {
            Activity activity = owner.getLocalActivityManager()
                    .getActivity(owner.getLocalActivityManager().getCurrentId());
            new StringBuilder("currentAct = ").append(activity);
            GlobalVariables.debugLog();
            ((StoreMainActivity) activity).reloadBooks();
        }
        if (s.equals("myfollowing")) {
            // The following activity is stored on the owner before FollowEditClickListener is
            // attached, because that listener reads it from there on each click.
            owner.myFollowActivity = (StoreMyFollowBookActivity) owner.getLocalActivityManager().getActivity("myfollowing");
            owner.myFollowActivity.setEditModeForButton(owner.myShelfButton);
            GlobalVariables.initStoreListOnce();
            owner.myShelfButton.setOnClickListener(new FollowEditClickListener(this));
        } else if (s.equals("mywishlist")) {
            // The wish list tab re-enables the button and reloads its list right away, and again
            // on each later click.
            owner.myShelfButton.setEnabled(true);
            owner.myWishListActivity = (StoreMyWishListActivity) owner.getLocalActivityManager().getActivity("mywishlist");
            owner.myWishListActivity.resetAndReload();
            owner.myShelfButton.setOnClickListener(new WishListClickListener(this));
        } else {
            // Each branch sets a new listener, so after every tab change the button's action
            // matches the current tab.
            owner.myShelfButton.setOnClickListener(new DefaultTabClickListener(this));
        }
    }
}
