/*
 * On the wish list tab, a click on the shelf button resets and reloads the wish list activity that
 * TabChangeListener stored on the owner.
 */
package com.belroto.meb;

import android.view.View;

class WishListClickListener implements android.view.View.OnClickListener {
    private TabChangeListener outerListener;

    WishListClickListener(TabChangeListener o) {

        outerListener = o;
    }

    @Override
    public void onClick(View view) {
        outerListener.owner.myWishListActivity.resetAndReload();
    }
}
