// Stand-in for MuPDF's OutlineItem (MuPDF Android viewer): one outline (bookmarks tree) row.
package com.artifex.mupdf;

public class OutlineItem {
	public final int level;
	public final String title;
	public final int page;

	public OutlineItem(int level, String title, int page) {
		this.level = level;
		this.title = title;
		this.page = page;
	}
}
