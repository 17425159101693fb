package com.belroto.meb.view;

/**
 * Receives the scroll position changes of a BottomDetectedScrollView.
 */
public interface ScrollViewListener {
    void onScrollChanged(BottomDetectedScrollView scrollView, int x, int y, int oldX, int oldY);
}
