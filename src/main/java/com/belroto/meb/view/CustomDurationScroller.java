/*
 * Stretches the duration of every scroll started through startScroll by a shared multiplier.
 */
package com.belroto.meb.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class CustomDurationScroller extends Scroller {

    /**
     * Static, so setting the factor on any instance changes it for all of them; the default is 4.
     */
    private static double scrollFactor = 4;
 
    public CustomDurationScroller(Context context) {
        super(context);
    }
 
    public CustomDurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }
    
    public double getScrollFactor(){
    	return scrollFactor;
    }
    public void setScrollDurationFactor(double factor){
        scrollFactor = factor;
    }
 
    @Override 
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // With a factor of 4, a 250 ms scroll runs for 1000 ms; the product is truncated to an
        // int.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
    }


}
