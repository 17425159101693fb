/*
 * Adapts the circle indicator to an EndlessViewPager: it counts pages from the real adapter behind
 * the endless wrapper and maps the fill position onto that range.
 */
package com.belroto.meb.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class EndlessCirclePageIndicator extends CirclePageIndicator {

	public EndlessCirclePageIndicator(Context context) {
		super(context);
	}

	public EndlessCirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EndlessCirclePageIndicator(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected int getFillPage(){
		// Reduces the position from super modulo the real page count; with 5 pages, position 12
		// fills dot 2.
		int page = super.getFillPage()%getPageCount();
		return page;
	}
	@Override
	protected int getPageCount(){
		ViewPager pager = getViewPager();
		
		if(pager==null) return super.getPageCount();
		// Other pagers, or no pager, fall back to the superclass count.
		if(pager instanceof EndlessViewPager){
			EndlessViewPager endViewPager = (EndlessViewPager) pager;
			return endViewPager.getPageCount();
		}else{
			return super.getPageCount();
		}				
	}
}
