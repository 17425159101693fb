/*
 * A ViewPager that wraps every adapter in an EndlessPagerAdapter and, through reflection, swaps
 * its private scroller for a CustomDurationScroller. A gesture detector flags scrolls that are
 * mainly horizontal, then asks the parent not to intercept them until the finger lifts. The
 * duration factor drops to 1 on touch down and returns to 4 when a scroll nearly reaches the next
 * page. Swipes therefore settle at normal speed, while scrolls started without a touch take four
 * times as long.
 */
package com.belroto.meb.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.reflect.Field;

import android.support.v4.view.PagerAdapter;

public class EndlessViewPager extends ViewPager  implements GestureDetector.OnGestureListener {

	/**
	 * Null until setAdapter succeeds in installing it; stays null if the reflection fails.
	 */
	public CustomDurationScroller scroller;
	private boolean mScrolling = false;

	private boolean isLeftDirection= false;

	private Context context;
	private ListView myListView;
	
	// must set when set adapter
	private EndlessPagerAdapter mEndlessPagerAdapter;

	
	private GestureDetector mGestureDetector;
	/**
	 * Becomes true once the detector sees a mainly horizontal scroll, and stays true until
	 * ACTION_UP.
	 */
	private boolean mIsLockOnHorizontalAxis = false;

	
	class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// True when horizontal movement dominates; distanceX -12 with distanceY 5 gives true.
			return Math.abs(distanceX) > Math.abs(distanceY);
		}
	}
	
	
	public EndlessViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mGestureDetector = new GestureDetector(context,new XScrollDetector());
	}

	public EndlessViewPager(Context context) {
		super(context);
		this.context = context;
		mGestureDetector = new GestureDetector(context,new XScrollDetector());
	}



	private void setViewPagerScroller() {

		try {

			// Reaches private fields of ViewPager by name; any failure is printed, and the default
			// scroller stays in place.
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);

			Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
			interpolatorField.setAccessible(true);

			// Reuses ViewPager's own interpolator, so only the duration changes and not the
			// easing.
			scroller = new CustomDurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
			scrollerField.set(this, scroller);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Package-private so EndlessCirclePageIndicator can read it; returns the real adapter's count,
	 * or 0 before any adapter is set.
	 */
	int getPageCount(){
		PagerAdapter adapter = getRealAdapter();
		if (adapter != null){
			return adapter.getCount();
		}else{
			return 0;
		}			
	}

	public PagerAdapter getRealAdapter(){
		return (mEndlessPagerAdapter != null) ? mEndlessPagerAdapter.getPagerAdapter() : null;
	}

	public CustomDurationScroller getScroller(){
		return scroller;
	}

	@Override
	public void setAdapter(PagerAdapter adapter){

		// Each call wraps the new adapter, returns to item 0 and installs a fresh scroller.
		mEndlessPagerAdapter = new EndlessPagerAdapter(adapter);
		super.setAdapter(mEndlessPagerAdapter);
		setCurrentItem(0);


		setViewPagerScroller();




	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mIsLockOnHorizontalAxis = false;
		}else if(event.getAction() == MotionEvent.ACTION_DOWN){
			// Touch-driven scrolls run at normal speed.
			if(scroller!=null) scroller.setScrollDurationFactor(1d);
		}
		
		if (!mIsLockOnHorizontalAxis) {
			mIsLockOnHorizontalAxis = mGestureDetector.onTouchEvent(event);
		}
		
		// While the lock holds, the parent may not steal the gesture, so vertical parents leave
		// horizontal swipes to the pager.
		getParent().requestDisallowInterceptTouchEvent(mIsLockOnHorizontalAxis);
		return super.onInterceptTouchEvent(event);
	}


	//for detect Fling
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// Shows a short toast naming the fling direction and returns false, so the event is not
		// consumed.
		if(velocityX < 0){
			Toast.makeText(context, "velocityX < 0", 0).show();
		}else if(velocityX > 0){
			Toast.makeText(context, "velocityX > 0", 0).show();
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}


	
	@Override
	protected void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
		// An offset above 0.99 means the page is almost settled, so the slow factor 4 is restored
		// for the next non-touch scroll.
		if(positionOffset > 0.99d && scroller != null){
			scroller.setScrollDurationFactor(4d);
		}
		
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}


}
