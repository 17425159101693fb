// Stand-in for MuPDF's MuPDFPageView (MuPDF Android viewer): a PageView that draws one page of a
// MuPDFCore (here PDFBox) and knows its links.
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;

public class MuPDFPageView extends PageView {
	private MuPDFCore mCore;
	private int colorMode;
	private String bookId;
	private int bookPage;

	public MuPDFPageView(Context c, MuPDFCore core, Point parentSize) {
		super(c, parentSize);
		mCore = core;
	}

	public void setPage(int page, PointF size, boolean refresh) {
		setPage(page, size);
	}

	public void setRecyclingParams(Context c, MuPDFCore core, Point parentSize) {
		mCore = core;
		setParentSize(parentSize);
	}

	/** 0 normal, 1 night (colours inverted) */
	public void setColorMode(int colorMode) {
		this.colorMode = colorMode;
	}

	public void setBookIdAndPage(String bookId, int page) {
		this.bookId = bookId;
		this.bookPage = page;
	}

	/** the page's index in the whole book (setBookIdAndPage), the in-pack index otherwise */
	public int getBookPage() {
		return bookId == null ? k() : bookPage;
	}

	@Override
	protected void a(Bitmap bm, int sizeX, int sizeY, int patchX, int patchY, int patchW, int patchH) {
		if (mCore == null)
			return;
		mCore.drawPage(bm, k(), sizeX, sizeY, patchX, patchY, patchW, patchH);
		if (colorMode == 1) {
			int w = bm.getWidth(), h = bm.getHeight();
			int[] px = new int[w * h];
			bm.getPixels(px, 0, w, 0, 0, w, h);
			for (int i = 0; i < px.length; i++)
				px[i] = (px[i] & 0xFF000000) | (~px[i] & 0x00FFFFFF);
			bm.setPixels(px, 0, w, 0, 0, w, h);
		}
	}

	@Override
	protected LinkInfo[] f() {
		return mCore == null ? new LinkInfo[0] : mCore.getPageLinks(k());
	}
}
