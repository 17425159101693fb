/*
 * Switches the following tab in or out of edit mode from the shelf button, relabelling and
 * resizing the button to match. An effective language mode of 0 selects the Thai labels, and any
 * other value selects English.
 */
package com.belroto.meb;

import android.view.View;

class FollowEditClickListener implements android.view.View.OnClickListener {
    private TabChangeListener outerListener;

    FollowEditClickListener(TabChangeListener o) {
        outerListener = o;

    }

    @Override
    public void onClick(View view) {
        if(GlobalVariables.getEffectiveLanguageMode() == 0) {
            // When edit mode is on, the activity is told to leave it, and the button goes back to
            // its wider edit label.
            if (outerListener.owner.myFollowActivity.isEditMode) {
                outerListener.owner.myFollowActivity.setEditMode(false, outerListener.owner.myShelfButton);
                outerListener.owner.myShelfButton.setText("\u0E41\u0E01\u0E49\u0E25\u0E34\u0E2A\u0E15\u0E4C\u0E17\u0E35\u0E48\u0E15\u0E34\u0E14\u0E15\u0E32\u0E21");
                // Each width is a base size multiplied by the owner's scaleFactor and truncated,
                // so a scaleFactor of 1.5 gives 120 × 1.5 = 180.
                outerListener.owner.myShelfButton.getLayoutParams().width = (int) (120F * outerListener.owner.scaleFactor);
            } else {
                // The other branch calls loadFollowList instead of setEditMode, then switches the
                // button to its done label with a base width of 90.
                outerListener.owner.myFollowActivity.loadFollowList();
                outerListener.owner.myShelfButton.setText("\u0E40\u0E2a\u0E23\u0E47\u0E08");
                outerListener.owner.myShelfButton.getLayoutParams().width = (int) (90F * outerListener.owner.scaleFactor);
            }
        } else {
            if (outerListener.owner.myFollowActivity.isEditMode) {
                outerListener.owner.myFollowActivity.setEditMode(false, outerListener.owner.myShelfButton);
                outerListener.owner.myShelfButton.setText("Edit Following");
                // The English edit label uses a base width of 110 instead of the 120 used for the
                // Thai label.
                outerListener.owner.myShelfButton.getLayoutParams().width = (int) (110F * outerListener.owner.scaleFactor);
            } else {
                outerListener.owner.myFollowActivity.loadFollowList();
                outerListener.owner.myShelfButton.setText("Done");
                outerListener.owner.myShelfButton.getLayoutParams().width = (int) (90F * outerListener.owner.scaleFactor);
            }
        }
    }


}
