/*
 * Draws one dot per adapter page of a bound ViewPager, centred in the view, and fills the dot of
 * currentPage. setViewPager makes this view the pager's page change listener, so onPageSelected
 * keeps currentPage in step and redraws. All three page events are then relayed to the listener
 * given to setOnPageChangeListener, because the pager holds only this view as its listener.
 */
package com.belroto.meb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a ViewPager: one dot a page, the current page's dot filled. Page changes of
 * the pager are passed on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private float radius;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The radius is 3 dp in pixels, and onDraw spaces dot centres three radii apart, which is
		// 9 dp.
		radius = 3 * context.getResources().getDisplayMetrics().density;
		pagePaint.setStyle(Paint.Style.FILL);
		pagePaint.setColor(0x88FFFFFF);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xFFFFFFFF);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count <= 0) {
			return;
		}
		float gap = radius * 3;
		// Centres the row of dots: with 4 dots, radius 6 px and width 200, the gap is 18 and the
		// span is 54. The first centre is at (200-54)/2 = 73, then 91, 109 and 127.
		float left = (getWidth() - gap * (count - 1)) / 2f;
		float cy = getHeight() / 2f;
		int fill = getFillPage();
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * gap, cy, radius, i == fill ? fillPaint : pagePaint);
		}
	}

	/** The page whose dot is filled. */
	protected int getFillPage() {
		return currentPage;
	}

	/** Number of dots. */
	protected int getPageCount() {
		if (viewPager == null || viewPager.getAdapter() == null) {
			return 0;
		}
		return viewPager.getAdapter().getCount();
	}

	protected ViewPager getViewPager() {
		return viewPager;
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again does nothing; binding a different one first removes this
		// listener from the old pager.
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(null);
		}
		viewPager = view;
		// view must be non-null here, because it is used at once.
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		viewPager.setCurrentItem(item);
		// currentPage is set here as well as in onPageSelected, so the filled dot follows the
		// requested item straight away.
		currentPage = item;
		invalidate();
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}
}
