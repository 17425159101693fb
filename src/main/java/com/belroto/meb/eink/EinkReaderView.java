/*
 * Adapts a paged reader view to e-ink page turning. At zoom 1 or less, a horizontal swipe of more
 * than 300 px from the touch-down point turns exactly one page per gesture, and flings do nothing.
 * Above zoom 1, scroll gestures pan the page instead. Focus moves first scroll a tall page by up
 * to 96% of the view height, and only turn the page once its edge is on screen. Every page turn
 * ends in setEinkDisplayedView, which moves mCurrent, notifies the parent and GlobalVariables, and
 * requests layout. The private flags carry state from the focus methods into moveToNext and
 * moveToPrevious.
 */
package com.belroto.meb.eink;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.artifex.mupdf.PageView;
import com.artifex.mupdf.ReaderView;
import com.belroto.meb.GlobalVariables;

import unnamed.AppConfig;

public class EinkReaderView extends ReaderView {
    private EinkASKMuPDFActivity activity = new EinkASKMuPDFActivity();

    public EinkReaderView(Context context) {
        super(context);
    }

    /**
     * Holds the page view that EinkpostSettle last looked up, or null if none was stored at
     * mCurrent.
     */
    private View currentPageView;

    /**
     * Shows the current page at once with d(), then calls c() on it 500 ms later through a Handler
     * bound to the calling thread's Looper. Each delayed call settles the view that was current
     * when it was posted.
     */
    public void EinkpostSettle() {
        Handler postSettleHandler = new Handler();
        currentPageView = mChildViews.get(mCurrent);
        if (currentPageView != null) {
            ((PageView) currentPageView).d();
            // The anonymous Runnable can only capture a final local. The field may be reassigned
            // by a later call before the 500 ms delay ends.
            final View settleView = currentPageView;
            postSettleHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ((PageView) settleView).c();
                }
            }, 500);
        }
    }


    /**
     * EinkTouch 시 페이지가 넘어감
     */
    private boolean EinkTouchPage_Landscape = false;

    /**
     * 이전 페이지로 넘어갔을 때
     */
    private boolean EinkTouchPrevPage_Landscape = false;

    /**
     * 다음페이지, 이전페이지 를 정의해줌
     */
    private boolean nextPage = true;
    /**
     * Used as fixed direction arguments: true (nextPage) makes setEinkDisplayedView increment
     * mCurrent, and false (prevPage) makes it decrement.
     */
    private boolean prevPage = false;

    /**
     * 현재 페이지 뷰를 새로 검
     */
    protected void einkRequestLayout() {

        // Sets the parent's reset flag before requesting layout, so the coming layout pass sees
        // it.
        mResetLayout = true;

        requestLayout();

    }


    public boolean isFristScreen() {
        // Reports the first screen whenever no view is stored at mCurrent - 1, so the answer
        // depends on which neighbours are currently held.
        View prevView = mChildViews.get(mCurrent - 1);
        if (prevView != null) {
            return false;
        } else {
            return true;
        }

    }

    public boolean isLastScreen() {
        View nextView = mChildViews.get(mCurrent + 1);
        if (nextView != null) {
            return false;
        } else {
            return true;
        }

    }

    public boolean isLowScreen() {
        View pageView = mChildViews.get(mCurrent);
        boolean isLow;
        if (pageView != null) {
            // Bottom edge of the page in this view's coordinates. For example, a page 2000 high
            // with top -1200 gives 800; in a 1000-high view that is true, because the page's end
            // is visible.
            int bottom = pageView.getHeight();
            bottom += pageView.getTop();
            if (bottom <= getHeight()) {
                isLow = true;
            } else {
                isLow = false;
            }
        } else {
            isLow = false;
        }


        return isLow;
    }


    private boolean isTablet = false;

    /**
     * Besides returning whether the page top is at or below the view top, this snaps the page back
     * horizontally first when movePage is set.
     */
    public boolean isTopScreen() {
        View pageView = mChildViews.get(mCurrent);

        if (movePage) {
            moveToLeft(pageView);
        }

        if (pageView != null) {
            return pageView.getTop() >= 0 ? true: false;
        } else {
            return false;
        }

    }

    public void moveToLeft(View view) {
        mScrollerLastY = 0;
        mScrollerLastX = 0;
        // Scrolls only if a correction is needed. X goes to the correction and Y to -top, which
        // brings the page's top edge to the view's top.
        Point correction = getCorrection(getScrollBounds(view));
        if ((correction.x != 0) || (correction.y != 0)) {
            mScrollerLastY = 0;
            mScrollerLastX = 0;
            mScroller.setFinalX(correction.x);
            mScroller.setFinalY(-view.getTop());
            post(this);
        }
    }


    /**
     * Returns false without acting, so a fling never scrolls or turns a page here. Swipe page
     * turns come from the 300 px check in onTouchEvent.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                            float velocityY) {


        return false;

    }

    /**
     * Counts moveToPrevious calls made while EinkTouchPage_Landscape is set. It wraps to 0 at 3,
     * and moveToNext resets it.
     */
    private int countPrevPage = 0;
    private int countForRefreshPage = 0;


    /**
     * X of the last ACTION_DOWN, the origin for the 300 px swipe threshold.
     */
    private float oldPostionX = 0;
    /**
     * Lets one swipe turn at most one page. It is cleared on the turn and set again on ACTION_UP.
     */
    private boolean onMoveOnePage = true;


    private int PageNumber = 0;
    private int movePlusPosition = 0;


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean result;
        // Panning applies only when zoomed in. At scale 1 or less this returns false, and swipes
        // are left to onTouchEvent.
        if (getmScale() > 1) {

            totaldistanceX += distanceX;

            if (!mScrollDisabled) {
                boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                if (isLandscape) {
                    // In landscape, horizontal steps smaller than 10 px either way are dropped.
                    // For example, distanceX 6 leaves mXScroll unchanged, while 12 lowers it by
                    // 12. Vertical movement is always applied.
                    if (distanceX >= 10 || distanceX <= -10) {
                        mXScroll -= distanceX;
                    }
                } else {
                    mXScroll -= distanceX;
                }


                mYScroll -= distanceY;
                requestLayout();
            }


            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The scale detector sees every event, while the gesture detector is skipped during a
        // pinch so a scale does not also scroll.
        mScaleGestureDetector.onTouchEvent(event);
        removeLine();

        if (!mScaling) {
            mGestureDetector.onTouchEvent(event);
        }


        if (!AppConfig.isOldSdk) {
            final int action = event.getActionMasked();
            final boolean up = action == MotionEvent.ACTION_UP;
            final boolean down = action == MotionEvent.ACTION_DOWN;

            if (event.getAction() == MotionEvent.ACTION_MOVE && getmScale() <= 1) {

                // For example, a touch-down at x 500 that moves to 850 turns to the previous page,
                // and one that moves to 150 turns to the next. Further moves in the same gesture
                // are ignored until ACTION_UP.
                if (event.getX() > (oldPostionX + 300)) {
                    if (onMoveOnePage) {
                        moveToPrevious();
                        onMoveOnePage = false;
                    }
                } else if (event.getX() < (oldPostionX - 300)) {
                    if (onMoveOnePage) {
                        moveToNext();
                        onMoveOnePage = false;
                    }
                }

            }
            if (down) {
                oldPostionX = event.getX();
                mUserInteracting = true;
                pageIndexBeforeScroll = mCurrent;
            }
            if (up) {
                mScrollDisabled = false;
                mUserInteracting = false;
                totaldistanceX = 0;
                onMoveOnePage = true;

                final View v = mChildViews.get(mCurrent);
                if (v != null) {
                    if (mScroller.isFinished()) {
                        slideViewOntoScreen(v);
                    }
                    // The scroller is re-checked after slideViewOntoScreen, so postSettle runs
                    // only if it is still finished after that call.
                    if (mScroller.isFinished()) {
                        postSettle(v);
                    }
                }
            }
        } else {
            // Same handling as the branch above, but comparing raw getAction() values instead of
            // masked actions.
            final int actionOld = event.getAction();

            final boolean upOld = actionOld == MotionEvent.ACTION_UP;
            final boolean downOld = actionOld == MotionEvent.ACTION_DOWN;

            if (event.getAction() == MotionEvent.ACTION_MOVE && getmScale() <= 1) {

                if (event.getX() > (oldPostionX + 300)) {
                    if (onMoveOnePage) {
                        moveToPrevious();
                        onMoveOnePage = false;
                    }
                } else if (event.getX() < (oldPostionX - 300)) {
                    if (onMoveOnePage) {
                        moveToNext();
                        onMoveOnePage = false;
                    }
                }

            }
            if (downOld) {
                oldPostionX = event.getX();
                mUserInteracting = true;
                pageIndexBeforeScroll = mCurrent;
            }
            if (upOld) {
                mScrollDisabled = false;
                mUserInteracting = false;
                totaldistanceX = 0;
                onMoveOnePage = true;

                final View v = mChildViews.get(mCurrent);
                if (v != null) {
                    if (mScroller.isFinished()) {
                        slideViewOntoScreen(v);
                    }
                    if (mScroller.isFinished()) {
                        postSettle(v);
                    }
                }
            }
        }

        // Every event triggers a layout and is consumed, so parent views never receive touches
        // from this view.
        requestLayout();
        return true;
    }

    public void setEinkDisplayedView(boolean nextPage) {
        // Going back while the previous-page flag is set resets layout, sets movePage so the next
        // isTopScreen call realigns the page horizontally, and clears the flag.
        if (EinkTouchPrevPage_Landscape && !nextPage) {
            mResetLayout = true;
            EinkTouchNextPage = true;
            EinkTouchPrevPage_Landscape = false;
            movePage = true;
        }
        // mCurrent changes by exactly one per call, and the parent is told of the new index before
        // layout is requested.
        if (nextPage) {
            mCurrent++;
            onMoveToChild(mCurrent);
        } else {
            mCurrent--;
            onMoveToChild(mCurrent);
        }
        new StringBuilder("mCurrent = ").append(mCurrent);
        GlobalVariables.onPageMoved();

        requestLayout();
    }

    public void setTablet(boolean isTablet) {
        this.isTablet = isTablet;
    }


    @Override
    public boolean moveToNextFocus(boolean infinity) {
        View v = mChildViews.get(mCurrent);

        final boolean moved;
        if (v != null) {
            int bottom = v.getHeight();
            bottom += v.getTop();
            if (bottom > getHeight()) {
                mScrollerLastX = mScrollerLastY = 0;
                // For example, in a 1000-high view with a page at top -200 and height 2500, the
                // bottom is 2300. The overflow is 1300, capped at 960, so the page scrolls up 960
                // and addLine receives 1000 + 200 = 1200.
                int scrollBy = (int) Math.min(bottom - getHeight(), 0.96D * getHeight());

                addLine(v.getHeight() - v.getBottom() + getHeight());
                mScroller.setFinalX(0);
                mScroller.setFinalY(-scrollBy);
                post(this);
                moved = true;
            } else {
                // When the page end is already visible, the call turns the page instead. With
                // infinity set, the direction is reversed to previous.
                if (infinity) {
                    EinkTouchPage_Landscape = true;
                    moved = moveToPrevious();
                } else {
                    EinkTouchPage_Landscape = true;
                    moved = moveToNext();
                }
            }
        } else {
            moved = false;
        }
        return moved;
    }

    @Override
    public boolean moveToPrevFocus(boolean infinity) {
        View v = mChildViews.get(mCurrent);

        final boolean moved;
        if (v != null) {
            int top = v.getTop();
            if (top < 0) {
                mScrollerLastX = mScrollerLastY = 0;
                // For example, with top -1500 in a 1000-high view, the page scrolls down min(1500,
                // 960) = 960, and addLine receives 1500.
                int scrollBy = (int) Math.min(-top, 0.96D * getHeight());

                addLine(-v.getTop());
                mScroller.setFinalX(0);
                mScroller.setFinalY(scrollBy);
                post(this);
                moved = true;
            } else {
                if (infinity) {
                    EinkTouchPage_Landscape = true;
                    moved = moveToNext();
                } else {
                    EinkTouchPage_Landscape = true;
                    moved = moveToPrevious();
                }
            }
        } else {
            moved = false;
        }
        return moved;
    }

    @Override
    public boolean moveToPrevious() {
        View v = getPageView(prevPage);

        final boolean moved;
        if (v != null) {
            // The landscape flag set by the focus methods is consumed here. Only while it is set
            // does the call advance countPrevPage.
            if (EinkTouchPage_Landscape) {
                countPrevPage++;
                if (countPrevPage >= 3) {
                    countPrevPage = 0;
                    EinkTouchPrevPage_Landscape = false;
                }
                EinkTouchPage_Landscape = false;
            }
            setEinkDisplayedView(prevPage);
            moved = true;
        } else {
            moved = false;
        }
        return moved;
    }

    @Override
    public boolean moveToNext() {
        countPrevPage = 0;
        View v = getPageView(nextPage);

        final boolean moved;
        if (v != null) {
            // A turn that comes from a focus move slides the new page to the top through
            // slideViewOntoTopScreenNext, which also updates mCurrent. Other turns update mCurrent
            // directly.
            if (EinkTouchPage_Landscape) {
                slideViewOntoTopScreenNext(v);
                EinkTouchPage_Landscape = false;
            } else {
                setEinkDisplayedView(nextPage);
            }
            moved = true;
        } else {
            moved = false;
        }
        return moved;
    }

    /**
     * 페이지 누를 시 한 장 넘기기
     */
    private int OldXPosition = 0;
    /**
     * Slides the page top into view with no horizontal offset.
     */
    @Override
    public void slideViewOntoTopScreen(View view)
    {
        slideViewOntoTopScreen(view, 0 , 0);
    }

    public void slideViewOntoTopScreen(View view, int offsetX, int paramInt2)
    {

        mScrollerLastY = (mScrollerLastX = 0);
        // X goes to -offsetX and Y to -top, so the page's top edge ends at the view's top.
        // post(this) then runs the scroll.
        mScroller.setFinalX(-offsetX);
        mScroller.setFinalY(-view.getTop());
        post(this);

    }
    @Override
    public void slideViewOntoTopScreenNext(View view)
    {
        // The first call only records X. Later, a shift strictly within one page width becomes
        // movePlusPosition, a larger shift only updates the record, and a shift of exactly one
        // width changes neither.
        if (OldXPosition != 0) {
            if (OldXPosition != (int) view.getX()) {
                if((int) view.getX() - OldXPosition < view.getWidth() && (int) view.getX() - OldXPosition > -view.getWidth())  {
                    movePlusPosition = (int) view.getX() - OldXPosition;
                    OldXPosition = (int) view.getX();
                } else if ((int) view.getX() - OldXPosition > view.getWidth() || (int) view.getX() - OldXPosition < -view.getWidth()) {
                    OldXPosition = (int) view.getX();
                }
            }
        } else {
            OldXPosition = (int) view.getX();
        }
        mScrollerLastY = (mScrollerLastX = 0);
        setEinkDisplayedView(nextPage);
        // For example, with width 800 and a recorded X of 100 that is now 130, movePlusPosition is
        // 30, so the final X is -830. X is read before setEinkDisplayedView changes mCurrent.
        mScroller.setFinalX(-view.getWidth() - movePlusPosition);
        mScroller.setFinalY(-view.getTop());
        post(this);

    }


}
