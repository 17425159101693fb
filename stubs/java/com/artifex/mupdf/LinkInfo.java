// Stand-in for MuPDF's LinkInfo (MuPDF Android viewer): a link rectangle on a page, in page points,
// and the 0-based page it leads to (-1 when it leads outside the document, uri then holds the target).
package com.artifex.mupdf;

import android.graphics.RectF;

public class LinkInfo {
	public final RectF rect;
	public final int pageNumber;
	public final String uri;

	public LinkInfo(float l, float t, float r, float b, int pageNumber, String uri) {
		this.rect = new RectF(l, t, r, b);
		this.pageNumber = pageNumber;
		this.uri = uri;
	}
}
