// Stand-in for MuPDF's PageView (MuPDF Android viewer, members named as the app calls them): one
// page as a view. The whole page is drawn into a bitmap of the fit-to-screen size by the subclass's
// a(Bitmap, ...) (drawPage); search hits and links are drawn over it.
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import unnamed.PageSetListener;

public abstract class PageView extends ViewGroup {
	private static final int HIGHLIGHT_COLOR = 0x802572AC;
	private static final int LINK_COLOR = 0x80AC7225;
	private static final int BACKGROUND_COLOR = 0xFFFFFFFF;

	protected final Context mContext;
	protected int mPageNumber;
	private Point mParentSize;
	/** page size in view pixels at scale 1 (fit to the parent) */
	protected Point mSize;
	/** page size in points */
	protected PointF mPageSize;
	protected float mSourceScale;
	private ImageView mEntire;
	private Bitmap mEntireBm;
	private View mOverlay;
	private ProgressBar mBusyIndicator;
	private RectF[] mSearchBoxes;
	protected LinkInfo[] mLinks;
	private boolean mHighlightLinks;
	private PageSetListener pageSetListener;
	private boolean mediaPlayed;
	/** true once a page has been set (drawn), false while blank */
	public boolean f;
	/** true while the page shows its "loading" state because its pack is not there yet */
	public boolean g;

	public PageView(Context c, Point parentSize) {
		super(c);
		mContext = c;
		mParentSize = parentSize;
		setBackgroundColor(BACKGROUND_COLOR);
	}

	/** drawPage: renders the patch (patchX, patchY, patchW, patchH) of the page scaled to sizeX x sizeY */
	protected abstract void a(Bitmap bm, int sizeX, int sizeY, int patchX, int patchY, int patchW, int patchH);

	/** getLinkInfo */
	protected abstract LinkInfo[] f();

	protected void setParentSize(Point parentSize) {
		mParentSize = parentSize;
	}

	private void reinit() {
		mPageNumber = 0;
		if (mSize == null)
			mSize = new Point(Math.max(1, mParentSize.x), Math.max(1, mParentSize.y));
		if (mEntire != null) {
			mEntire.setImageBitmap(null);
		}
		mSearchBoxes = null;
		mLinks = null;
		f = false;
	}

	/** blank: shows an empty page for page while its size is not known */
	public void a(int page) {
		reinit();
		mPageNumber = page;
		g = false;
		if (mBusyIndicator == null) {
			mBusyIndicator = new ProgressBar(mContext);
			mBusyIndicator.setIndeterminate(true);
			addView(mBusyIndicator);
		}
		setBackgroundColor(BACKGROUND_COLOR);
	}

	/** the page shown, or asked for */
	public int k() {
		return mPageNumber;
	}

	public void setLoadingPage(int page) {
		a(page);
		g = true;
	}

	public void setPage(int page, PointF size) {
		reinit();
		g = false;
		mPageNumber = page;
		if (mBusyIndicator != null) {
			removeView(mBusyIndicator);
			mBusyIndicator = null;
		}
		if (size == null || size.x <= 0 || size.y <= 0)
			size = new PointF(Math.max(1, mParentSize.x), Math.max(1, mParentSize.y));
		mPageSize = size;
		int pw = Math.max(1, mParentSize.x), ph = Math.max(1, mParentSize.y);
		mSourceScale = Math.min(pw / size.x, ph / size.y);
		mSize = new Point(Math.max(1, (int) (size.x * mSourceScale)), Math.max(1, (int) (size.y * mSourceScale)));
		if (mEntire == null) {
			mEntire = new ImageView(mContext);
			mEntire.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(mEntire);
		}
		if (mOverlay == null) {
			mOverlay = new View(mContext) {
				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					drawOverlay(canvas, getWidth());
				}
			};
			mOverlay.setWillNotDraw(false);
			addView(mOverlay);
		}
		// render the whole page at the fit size
		try {
			mEntireBm = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
			mEntireBm.eraseColor(Color.WHITE);
			a(mEntireBm, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y);
			mEntire.setImageBitmap(mEntireBm);
		} catch (RuntimeException e) {
			// a page that cannot be drawn stays white
		}
		mLinks = f();
		f = true;
		requestLayout();
		if (mOverlay != null)
			mOverlay.invalidate();
		if (pageSetListener != null)
			pageSetListener.onPageSet(page);
	}

	/** the rendered whole-page bitmap (null while blank) */
	public Bitmap getEntireBitmap() {
		return mEntireBm;
	}

	private void drawOverlay(Canvas canvas, int width) {
		if (mSize == null || mSize.x == 0)
			return;
		float scale = mSourceScale * (float) width / (float) mSize.x;
		Paint paint = new Paint();
		if (mSearchBoxes != null) {
			paint.setColor(HIGHLIGHT_COLOR);
			for (RectF r : mSearchBoxes)
				canvas.drawRect(r.left * scale, r.top * scale, r.right * scale, r.bottom * scale, paint);
		}
		if (mLinks != null && mHighlightLinks) {
			paint.setColor(LINK_COLOR);
			for (LinkInfo l : mLinks)
				canvas.drawRect(l.rect.left * scale, l.rect.top * scale, l.rect.right * scale,
						l.rect.bottom * scale, paint);
		}
	}

	public void setSearchBoxes(RectF[] searchBoxes) {
		mSearchBoxes = searchBoxes;
		if (mOverlay != null)
			mOverlay.invalidate();
	}

	public RectF[] getSearchBoxes() {
		return mSearchBoxes;
	}

	public void setLinkHighlighting(boolean highlight) {
		mHighlightLinks = highlight;
		if (mOverlay != null)
			mOverlay.invalidate();
	}

	/** Page number of the link at view point (x, y) relative to this view's left/top, or -1. */
	public int hitLinkPage(float x, float y) {
		if (mLinks == null || mSize == null || getWidth() == 0)
			return -1;
		float scale = mSourceScale * (float) getWidth() / (float) mSize.x;
		float docX = x / scale, docY = y / scale;
		for (LinkInfo l : mLinks)
			if (l.rect.contains(docX, docY))
				return l.pageNumber;
		return -1;
	}

	public void setOnPageSetListener(PageSetListener listener) {
		pageSetListener = listener;
	}

	public void setMediaplayed(boolean played) {
		mediaPlayed = played;
	}

	/** start (media) */
	public void a() {
	}

	/** update: redraws the page */
	public void b() {
		if (mPageSize != null && f)
			setPage(mPageNumber, mPageSize);
	}

	/** addHq: the view area shown on screen; the whole page bitmap is scaled, no separate patch */
	public void a(Rect viewArea) {
		if (mEntire != null)
			mEntire.invalidate();
	}

	/** settle (updateHq) */
	public void c() {
		a(new Rect(getLeft(), getTop(), getRight(), getBottom()));
	}

	/** removeHq / release */
	public void d() {
	}

	/** marks the page blank (no content to draw) */
	public void j() {
		f = false;
		if (mBusyIndicator != null) {
			removeView(mBusyIndicator);
			mBusyIndicator = null;
		}
	}

	public void releaseResources() {
		reinit();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int x, y;
		switch (MeasureSpec.getMode(widthMeasureSpec)) {
		case MeasureSpec.UNSPECIFIED:
			x = mSize != null ? mSize.x : mParentSize.x;
			break;
		default:
			x = MeasureSpec.getSize(widthMeasureSpec);
		}
		switch (MeasureSpec.getMode(heightMeasureSpec)) {
		case MeasureSpec.UNSPECIFIED:
			y = mSize != null ? mSize.y : mParentSize.y;
			break;
		default:
			y = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(x, y);
		if (mBusyIndicator != null) {
			int limit = Math.max(1, Math.min(mParentSize.x, mParentSize.y) / 2);
			mBusyIndicator.measure(MeasureSpec.AT_MOST | limit, MeasureSpec.AT_MOST | limit);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left, h = bottom - top;
		if (mEntire != null) {
			mEntire.measure(MeasureSpec.EXACTLY | w, MeasureSpec.EXACTLY | h);
			mEntire.layout(0, 0, w, h);
		}
		if (mOverlay != null) {
			mOverlay.measure(MeasureSpec.EXACTLY | w, MeasureSpec.EXACTLY | h);
			mOverlay.layout(0, 0, w, h);
		}
		if (mBusyIndicator != null) {
			int bw = mBusyIndicator.getMeasuredWidth(), bh = mBusyIndicator.getMeasuredHeight();
			mBusyIndicator.layout((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
		}
	}
}
