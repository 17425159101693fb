// Stand-in for MuPDF's MuPDFCore (MuPDF Android viewer over its native renderer). Page count, page
// size, drawing, text search, links and outline hand on to Apache PDFBox 3. The app's packs (.meb)
// are taken as plain PDF files; the access key and cipher keys are accepted and not used.
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import unnamed.RegionSet;

/**
 * Opens the pack at path through open(), which closes any document already loaded, reads the bytes
 * with readPack and parses them with PDFBox; a wrong or missing password leaves needsPassword set,
 * and authenticatePassword runs the same open again with the password. Until a document loads, the
 * page methods answer with an empty result: zero pages, a zero size, an empty link or outline
 * array, and null from searchPage. drawPage renders the whole page scaled to pageW, then copies
 * only the asked patch into the bitmap. searchPage matches without regard to case over the page's
 * text, putting a space between text runs. Link and search rectangles are measured from the page's
 * top left corner.
 */
public class MuPDFCore {
	private String path;
	private PDDocument doc;
	private PDFRenderer renderer;
	private boolean openingSuccess;
	private boolean needsPassword;
	private String watermark = "";

	public MuPDFCore(String path) throws Exception {
		this(path, null, null, null, null, null);
	}

	public MuPDFCore(String path, String fileLabel, String accessKey, String packNo, String cipherKeyOne,
			String cipherKeyTwo) throws Exception {
		this.path = path;
		if (!new File(path).exists())
			throw new Exception("Cannot open document " + path);
		openingSuccess = open(null);
	}

	private synchronized boolean open(String password) {
		close();
		try {
			byte[] bytes = readPack(path);
			doc = password == null ? Loader.loadPDF(bytes) : Loader.loadPDF(bytes, password);
			renderer = new PDFRenderer(doc);
			needsPassword = false;
			return true;
		} catch (org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException e) {
			needsPassword = true;
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The pack's bytes as a PDF: the app blanks the first 8 bytes (the "%PDF-1.x" header) and the
	 * closing "%%EOF" of a downloaded pack (FileDownloadTask.sanitizeMebFile); the native reader
	 * read packs that way, so both marks are put back here before PDFBox parses them.
	 */
	static byte[] readPack(String path) throws IOException {
		byte[] raw = java.nio.file.Files.readAllBytes(new File(path).toPath());
		if (raw.length >= 8 && !(raw[0] == '%' && raw[1] == 'P' && raw[2] == 'D' && raw[3] == 'F')) {
			System.arraycopy("%PDF-1.4".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0, raw, 0, 8);
		}
		String tail = new String(raw, Math.max(0, raw.length - 32), Math.min(32, raw.length),
				java.nio.charset.StandardCharsets.ISO_8859_1);
		if (!tail.contains("%%EOF")) {
			byte[] fixed = java.util.Arrays.copyOf(raw, raw.length + 7);
			System.arraycopy("\n%%EOF\n".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0, fixed, raw.length, 7);
			raw = fixed;
		}
		return raw;
	}

	private synchronized void close() {
		if (doc != null) {
			try {
				doc.close();
			} catch (IOException e) {
			}
		}
		doc = null;
		renderer = null;
	}

	public synchronized boolean reOpenFileASKStyle(String path, String fileLabel, String accessKey, String packNo,
			String cipherKeyOne, String cipherKeyTwo) {
		this.path = path;
		return open(null);
	}

	public boolean isOpeningSuccess() {
		return openingSuccess;
	}

	public void setIsOpeningSuccess(boolean success) {
		openingSuccess = success;
	}

	public boolean needsPassword() {
		return needsPassword;
	}

	public synchronized boolean authenticatePassword(String password) {
		openingSuccess = open(password);
		return openingSuccess;
	}

	public synchronized int countPages() {
		return doc == null ? 0 : doc.getNumberOfPages();
	}

	private PDPage page(int index) {
		if (doc == null || index < 0 || index >= doc.getNumberOfPages())
			return null;
		return doc.getPage(index);
	}

	/** Page size in points (1/72 inch), rotation applied. */
	public synchronized PointF getPageSize(int index) {
		PDPage p = page(index);
		if (p == null)
			return new PointF(0, 0);
		PDRectangle box = p.getCropBox();
		if (p.getRotation() % 180 != 0)
			return new PointF(box.getHeight(), box.getWidth());
		return new PointF(box.getWidth(), box.getHeight());
	}

	public void setWatermarkText(String text, String subtext, String footer, int size, float angle, Typeface tf) {
		watermark = text;
	}

	/**
	 * Draws the part (patchX, patchY, patchW, patchH) of page index scaled to pageW x pageH into bm,
	 * from bm's top left corner.
	 */
	public synchronized void drawPage(Bitmap bm, int index, int pageW, int pageH, int patchX, int patchY,
			int patchW, int patchH) {
		PDPage p = page(index);
		if (p == null || pageW <= 0 || pageH <= 0)
			return;
		PointF size = getPageSize(index);
		try {
			BufferedImage img = renderer.renderImage(index, pageW / size.x, ImageType.RGB);
			int w = Math.min(Math.min(patchW, bm.getWidth()), img.getWidth() - patchX);
			int h = Math.min(Math.min(patchH, bm.getHeight()), img.getHeight() - patchY);
			if (w <= 0 || h <= 0)
				return;
			int[] pixels = img.getRGB(patchX, patchY, w, h, null, 0, w);
			bm.setPixels(pixels, 0, w, 0, 0, w, h);
		} catch (IOException e) {
		}
	}

	/** Places of text on the page, in page points from the top left corner; null when none. */
	public synchronized RectF[] searchPage(int index, String text) {
		if (page(index) == null || text == null || text.length() == 0)
			return null;
		final List<TextPosition> positions = new ArrayList<TextPosition>();
		final StringBuilder chars = new StringBuilder();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String s, List<TextPosition> textPositions) throws IOException {
					for (TextPosition tp : textPositions) {
						String u = tp.getUnicode();
						for (int i = 0; i < u.length(); i++) {
							chars.append(u.charAt(i));
							positions.add(tp);
						}
					}
					chars.append(' ');
					positions.add(null);
				}
			};
			stripper.setSortByPosition(true);
			stripper.setStartPage(index + 1);
			stripper.setEndPage(index + 1);
			stripper.getText(doc);
		} catch (IOException e) {
			return null;
		}
		String hay = chars.toString().toLowerCase();
		String needle = text.toLowerCase();
		List<RectF> hits = new ArrayList<RectF>();
		int at = hay.indexOf(needle);
		while (at >= 0) {
			RectF r = null;
			for (int i = at; i < at + needle.length(); i++) {
				TextPosition tp = positions.get(i);
				if (tp == null)
					continue;
				RectF c = new RectF(tp.getXDirAdj(), tp.getYDirAdj() - tp.getHeightDir(),
						tp.getXDirAdj() + tp.getWidthDirAdj(), tp.getYDirAdj());
				if (r == null)
					r = c;
				else
					r.union(c);
			}
			if (r != null)
				hits.add(r);
			at = hay.indexOf(needle, at + needle.length());
		}
		return hits.isEmpty() ? null : hits.toArray(new RectF[hits.size()]);
	}

	/** 1 when the page holds the text (out is then filled with its hits), else 0. */
	public int searchPageForFirstMatch(int index, RegionSet out, boolean backward) {
		RectF[] hits = searchPage(index, out == null ? null : out.name);
		if (hits == null)
			return 0;
		RegionSet.instance = new RegionSet(out.name, index, hits);
		return 1;
	}

	public synchronized LinkInfo[] getPageLinks(int index) {
		PDPage p = page(index);
		if (p == null)
			return new LinkInfo[0];
		List<LinkInfo> links = new ArrayList<LinkInfo>();
		try {
			float pageH = p.getCropBox().getHeight();
			float x0 = p.getCropBox().getLowerLeftX(), y0 = p.getCropBox().getLowerLeftY();
			for (PDAnnotation a : p.getAnnotations()) {
				if (!(a instanceof PDAnnotationLink))
					continue;
				PDAnnotationLink link = (PDAnnotationLink) a;
				PDRectangle r = link.getRectangle();
				int target = -1;
				String uri = null;
				PDDestination dest = link.getDestination();
				PDAction action = link.getAction();
				if (dest == null && action instanceof PDActionGoTo)
					dest = ((PDActionGoTo) action).getDestination();
				if (action instanceof PDActionURI)
					uri = ((PDActionURI) action).getURI();
				if (dest instanceof org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination)
					dest = doc.getDocumentCatalog().findNamedDestinationPage(
							(org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination) dest);
				if (dest instanceof PDPageDestination)
					target = ((PDPageDestination) dest).retrievePageNumber();
				links.add(new LinkInfo(r.getLowerLeftX() - x0, pageH - (r.getUpperRightY() - y0),
						r.getUpperRightX() - x0, pageH - (r.getLowerLeftY() - y0), target, uri));
			}
		} catch (IOException e) {
		}
		return links.toArray(new LinkInfo[links.size()]);
	}

	public synchronized boolean hasOutline() {
		return doc != null && doc.getDocumentCatalog().getDocumentOutline() != null;
	}

	public synchronized OutlineItem[] getOutline() {
		List<OutlineItem> items = new ArrayList<OutlineItem>();
		PDDocumentOutline outline = doc == null ? null : doc.getDocumentCatalog().getDocumentOutline();
		if (outline != null)
			addOutline(outline.getFirstChild(), 0, items);
		return items.toArray(new OutlineItem[items.size()]);
	}

	private void addOutline(PDOutlineItem item, int level, List<OutlineItem> items) {
		for (; item != null; item = item.getNextSibling()) {
			int pageNo = -1;
			try {
				PDPage p = item.findDestinationPage(doc);
				if (p != null)
					pageNo = doc.getPages().indexOf(p);
			} catch (IOException e) {
			}
			items.add(new OutlineItem(level, item.getTitle(), pageNo));
			addOutline(item.getFirstChild(), level + 1, items);
		}
	}

	public void onDestroy() {
		close();
	}
}
