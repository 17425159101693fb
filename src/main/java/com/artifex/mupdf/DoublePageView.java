/*
 * Shows two PageView objects side by side in a horizontal LinearLayout, each inside its own
 * FrameLayout that takes half the width, so a spread of two pages acts as one item. initPage
 * installs the pages for a spread, using a placeholder page when a slot gets null and hiding a
 * page that falls outside the book. The container also registers itself as each page's page-set
 * listener. The MediaPlayback calls are forwarded to both pages; stop first works out which part
 * of each page lies on screen, then hands that area to the page or releases it. The constructor
 * ends by calling initPage, so leftPage and rightPage are both non-null afterwards.
 */
package com.artifex.mupdf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belroto.meb.GlobalVariables;

import unnamed.MediaPlayback;
import unnamed.PageSetListener;

public class DoublePageView extends LinearLayout implements MediaPlayback, PageSetListener {

	/**
	 * Current pages of the spread; after initPage neither is null, and refresh, stop, release and
	 * isPlaying call them without checks.
	 */
	PageView leftPage;
	PageView rightPage;
	private Context context;
	/**
	 * Each container holds only the current page of its side, because initPage removes the old
	 * page before it adds a new one.
	 */
	private FrameLayout leftContainer;
	private FrameLayout rightContainer;

	public DoublePageView(Context context, PageView leftPage,
			PageView rightPage, int i, int pageCount) {
		super(context);
		this.context = context;

		leftContainer = new FrameLayout(this.context);
		// Width -1 (MATCH_PARENT) with weight 0.5 gives each container half of the row, so both
		// pages get the same width.
		leftContainer.setLayoutParams(new LayoutParams(-1, -1, 0.5f));
		addView(leftContainer);

		rightContainer = new FrameLayout(this.context);
		rightContainer.setLayoutParams(new LayoutParams(-1, -1, 0.5f));
		addView(rightContainer);

		setLayoutParams(new LayoutParams(-1, -1));

		setOrientation(HORIZONTAL);

		// Must come after both containers exist, because initPage adds the pages into them.
		initPage(leftPage, rightPage, i, pageCount);
	}

	/**
	 * Builds a placeholder page of the given size for a slot that has no real page; the
	 * DummyPageView override of a(index) also calls j() after the index is set.
	 */
	private PageView createDummyPageview(int index, Point point) {
		new StringBuilder("DoublePageView createDummyPageview index ").append(index);
		GlobalVariables.stubHookI();
		PageView pv = new DummyPageView(this.context, point);
		pv.a(index);
		return pv;
	}

	@Override
	public final void start() {
		if (leftPage != null) {
			leftPage.a();
		}
		if (rightPage != null) {
			rightPage.a();
		}
	}

	/**
	 * Looks for a blank page: when exactly one of the two pages has flag f set, that page is taken
	 * as blank and, unless its flag g is set, is put into a loading state for its own index k().
	 */
	@Override
	public final void onPageSet(int pageIndex) {
		new StringBuilder("DoublePageView onPageSet ").append(pageIndex);
		GlobalVariables.stubHookN();

		if (leftPage != null && rightPage != null) {
			// find blank page
			PageView blankPage = null;
			// Example: left f false and right f true picks the right page; when both flags are
			// equal, no page is picked and nothing changes.
			if (!leftPage.f && rightPage.f) {
				blankPage = rightPage;
			} else if (!rightPage.f && leftPage.f) {
				blankPage = leftPage;
			}

			if (blankPage != null) {
				if (!blankPage.g) {
					new StringBuilder("DoublePageView onPageSet ").append(
							blankPage.k()).append(" setPageBlank");
					GlobalVariables.stubHookN();
					blankPage.setLoadingPage(blankPage.k());
				}
			}
		}
	}

	/**
	 * A slot is rebuilt only when its page differs by identity from the one given, so passing the
	 * same PageView again leaves it attached as it is. A null page becomes a placeholder that is
	 * half the screen width wide and the full screen height tall.
	 */
	public final void initPage(PageView newLeftPage, PageView newRightPage,
			int leftPageIndex,
			int pageCount) {
		new StringBuilder("DoublePageView initPage leftPageindex ")
				.append(leftPageIndex).append(" pageCount ").append(pageCount);
		GlobalVariables.stubHookI();

		boolean isLandscape;
		// In landscape the width is the larger screen dimension and the height the smaller; in
		// portrait the reverse. Example: an 800 by 1280 screen in landscape gives width 1280 and
		// height 800, so each placeholder is 640 by 800.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
		} else {
			isLandscape = false;
		}

		int PPscreenWidth;
		if (isLandscape) {
			PPscreenWidth = (int) GlobalVariables
					.getMaxScreenPixels((Activity) context);
		} else {
			PPscreenWidth = (int) GlobalVariables
					.getMinScreenPixels((Activity) context);
		}
		int screenHeight;
		if (isLandscape) {
			screenHeight = (int) GlobalVariables
					.getMinScreenPixels((Activity) context);
		} else {
			screenHeight = (int) GlobalVariables
					.getMaxScreenPixels((Activity) context);
		}

		// init left page
		if (leftPage == null || leftPage != newLeftPage) {
			if (leftPage != null) {
				leftContainer.removeView(leftPage);
			}

			leftPage = newLeftPage;
			if (leftPage == null) {

				leftPage = createDummyPageview(leftPageIndex,
						new Point(PPscreenWidth / 2, screenHeight));
			}
			// -2 is WRAP_CONTENT; the left page sits at the right edge of its half and the right
			// page at the left edge of its half, so the two meet at the middle of the spread.
			leftContainer.addView(leftPage, new FrameLayout.LayoutParams(-2,
					-2, Gravity.CENTER_VERTICAL
							| Gravity.RIGHT));
			leftPage.setOnPageSetListener(this);
		}

		// init right page
		if (rightPage == null || rightPage != newRightPage) {
			if (rightPage != null) {
				rightContainer.removeView(rightPage);
			}

			rightPage = newRightPage;
			if (rightPage == null) {
				rightPage = createDummyPageview(leftPageIndex + 1, new Point(
						PPscreenWidth / 2, screenHeight));
			}
			rightContainer.addView(rightPage, new FrameLayout.LayoutParams(-2,
					-2, Gravity.CENTER_VERTICAL
							| Gravity.LEFT));
			rightPage.setOnPageSetListener(this);
		}

		// When both slots carry the same index, only one is shown: index 0 or below hides the left
		// page, otherwise the right page is hidden. In all other cases the left page shows only
		// when k() > 0 and the right page only when k() < pageCount. Example with pageCount 10:
		// indices 0 and 1 hide the left page, and 9 and 10 hide the right page.
		if (leftPage != null && rightPage != null && leftPage.k() == rightPage.k()) {
			if (leftPage.k() <= 0) {
				leftPage.setVisibility(View.INVISIBLE);
			} else {
				rightPage.setVisibility(View.INVISIBLE);
			}
		} else {
			if (leftPage.k() > 0) {
				leftPage.setVisibility(View.VISIBLE);
			} else {
				leftPage.setVisibility(View.INVISIBLE);
			}
			if (rightPage.k() < pageCount) {
				rightPage.setVisibility(View.VISIBLE);
			} else {
				rightPage.setVisibility(View.INVISIBLE);
			}
		}
		new StringBuilder("DoublePageView getVisibility ").append(leftPage.k())
				.append(" ").append(leftPage.getVisibility() == View.VISIBLE)
				.append(", ").append(rightPage.k()).append(" ").append(
						rightPage.getVisibility() == View.VISIBLE);
		GlobalVariables.stubHookI();

		new StringBuilder("DoublePageView getChildCount ").append(leftPage.k())
				.append(" ").append(leftContainer.getChildCount())
				.append(", ").append(rightPage.k())
				.append(" ").append(rightPage.getChildCount());
		GlobalVariables.stubHookI();

	}

	/**
	 * Android rejects a child that already has a parent, so a view held by another group is
	 * detached from it first, and a view that is already in this layout is not added again.
	 */
	@Override
	public void addView(View view, int index) {
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		if (viewGroup == null) {
			GlobalVariables.stubHookN();
			super.addView(view, index);
		} else if (viewGroup != null
				&& viewGroup != this) {

			new StringBuilder("-------- addView wrong parent name : ").append(
					viewGroup.getClass().getName()).append(
					" parent.hashCode : ").append(viewGroup.hashCode()).append(
					" this.hashCode : ").append(this.hashCode());
			GlobalVariables.stubHookN();

			viewGroup.removeView(view);
			super.addView(view, index);
		} else {
			GlobalVariables.stubHookN();
		}
	}

	/**
	 * Forwards to both pages and relies on initPage having filled both slots.
	 */
	@Override
	public final void refresh() {
		leftPage.b();
		rightPage.b();
	}

	/**
	 * Works out, in the parent's coordinates, the area each page covers and passes it on with
	 * a(rect), or calls d() when the page is wholly off screen. The right page's area starts at
	 * the left page's right edge and is widened by rightPage.getRight(), the page's right edge
	 * inside its own container. Example: spread left -300, left page 0 to 640, right page right
	 * 600, screen width 1280: the left area is -300 to 340 and is kept since 340 > 0; the right
	 * area is 340 to 940 and is kept since 340 < 1280.
	 */
	@Override
	public final void stop() {
		// getLeft and the other edges are positions inside the parent, so a spread that is
		// scrolled partly off screen can have a negative left.
		Rect rect = new Rect(getLeft(), getTop(), getRight(), getBottom());

		int PPleftViewWidth = leftPage.getLeft();
		int PP2RightViewWidth = leftPage.getRight()
				+ rightPage.getRight();
		int PPscreenWidth;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			PPscreenWidth = (int) GlobalVariables
					.getMaxScreenPixels((Activity) context);
		} else {
			PPscreenWidth = (int) GlobalVariables
					.getMinScreenPixels((Activity) context);
		}

		// find left page's viewArea
		Rect viewArea = new Rect(rect.left + PPleftViewWidth, rect.top
				+ leftPage.getTop(), rect.left + leftPage.getRight(), rect.top
				+ leftPage.getBottom());
		new StringBuilder("DoublePageView addHq viewArea viewAreaLeft l").append(
				viewArea.left).append(" t").append(viewArea.top).append(" r")
				.append(viewArea.right).append(" b").append(viewArea.bottom);
		GlobalVariables.stubHookK();

		new StringBuilder(
				"DoublePageView addHq leftPage screenWidth ")
				.append(PPscreenWidth)
				.append(" viewAreaLeft width ").append(
						viewArea.width());
		GlobalVariables.stubHookI();

		// if the left page has any overlay region with screen
		if (rect.left + leftPage.getRight() > 0) {
			GlobalVariables.stubHookI();
			leftPage.a(viewArea);
		} else {
			GlobalVariables.stubHookI();
			leftPage.d();
		}

		// find right page's viewArea
		Rect rightViewArea = new Rect(
				rect.left + leftPage.getRight(),
				rect.top + rightPage.getTop(), rect.left
						+ PP2RightViewWidth, rect.top
						+ rightPage.getBottom());

		// if the right page has any overlay region with screen
		if ((rect.left + leftPage.getRight()) < PPscreenWidth) {
			rightPage.a(rightViewArea);
		} else {
			rightPage.d();
		}
	}

	/**
	 * Releases both pages through d(), the same call stop uses for a page that is off screen.
	 */
	@Override
	public final void release() {
		GlobalVariables.stubHookI();
		leftPage.d();
		rightPage.d();
	}

	/**
	 * Reports playing only when both pages have flag f set.
	 */
	@Override
	public final boolean isPlaying() {
		return leftPage.f && rightPage.f;
	}

	/**
	 * Mode 0 is MeasureSpec.UNSPECIFIED; when both dimensions are unspecified and a parent exists,
	 * the spread takes the parent's measured size instead of letting LinearLayout size it from its
	 * children.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (widthMode == 0 && heightMode == 0
				&& getParent() != null) {
			setMeasuredDimension(((View) getParent()).getMeasuredWidth(),
					((View) getParent()).getMeasuredHeight());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		new StringBuilder("DoublePageView onMeasure widthMeasureSpec ")
				.append(MeasureSpec.getSize(widthMeasureSpec))
				.append(" heightMeasureSpec ")
				.append(MeasureSpec.getSize(heightMeasureSpec));
		GlobalVariables.stubHookI();
	}

	/**
	 * Passes the flag to each page that is present.
	 */
	@Override
	public void setMediaplayed(boolean isPlay) {
		if (leftPage != null)
			leftPage.setMediaplayed(isPlay);
		if (rightPage != null)
			rightPage.setMediaplayed(isPlay);
	}

	/**
	 * Placeholder page for an empty slot: its bitmap callback does nothing, it reports no links,
	 * and setting its index also calls j().
	 */
	final class DummyPageView extends PageView {
		public DummyPageView(Context context, Point point) {
			super(context, point);
		}

		@Override
		public final void a(int index) {
			super.a(index);
			j();
		}

		@Override
		protected final void a(Bitmap bitmap, int i, int i1, int i2, int i3,
				int i4, int i5) {
		}

		@Override
		protected final LinkInfo[] f() {
			return new LinkInfo[0];
		}
	}
}
