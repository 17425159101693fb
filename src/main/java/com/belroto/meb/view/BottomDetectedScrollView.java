/*
 * Passes each scroll change of this ScrollView, after the superclass has handled it, to one
 * optional ScrollViewListener. The listener gets the view itself and the new and old offsets, from
 * which it can work out whether the bottom is reached.
 */
package com.belroto.meb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that passes every scroll change on to one ScrollViewListener, which tells whether
 * the bottom has been reached.
 */
public class BottomDetectedScrollView extends ScrollView {
    private ScrollViewListener scrollViewListener;

    public BottomDetectedScrollView(Context context) {
        super(context);
    }

    public BottomDetectedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomDetectedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // With no listener set, scroll changes are ignored; setting another listener replaces the
        // first.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
