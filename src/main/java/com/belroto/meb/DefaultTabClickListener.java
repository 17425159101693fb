/*
 * On any tab other than following or wish list, a click on the shelf button only asks the owner
 * activity to refresh.
 */
package com.belroto.meb;

import android.view.View;

class DefaultTabClickListener implements android.view.View.OnClickListener {
    private TabChangeListener outerListener;

    DefaultTabClickListener(TabChangeListener o) {

        outerListener = o;
    }

    @Override
    public void onClick(View view) {
        outerListener.owner.onRefresh();
    }
}
