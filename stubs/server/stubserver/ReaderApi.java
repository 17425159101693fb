// Stand-in for the store server's reading-position calls the readers make (MyBook/userSetCurrentReadingPage,
// MyBook/userOpenBook), with positions kept per user and book; plus makers of book files for the readers:
// a PDF whose every page holds its own words (so search can be tried) and an EPUB with several chapters, a
// table of contents and a footnote. Book downloads themselves are served by ShelfApi.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ReaderApi {
    /** An EPUB reading position the app sent: chapter index, position in 1/10000 of the chapter, when. */
    public static final class EpubPosition {
        public final int chapter, position;
        public final String date;
        public EpubPosition(int chapter, int position, String date) { this.chapter = chapter; this.position = position; this.date = date; }
    }

    /** "user/bookId" -> last EPUB position sent with userSetCurrentReadingPage. */
    public static final Map<String, EpubPosition> EPUB_POSITIONS = new ConcurrentHashMap<>();
    /** "user/bookId" -> when the last PDF page (kept as the user's ShelfApi.Shelf.lastPage) was sent. */
    public static final Map<String, String> PDF_DATES = new ConcurrentHashMap<>();
    /** The reading date of a book no device has sent a position for: long ago, so the device's own position stands. */
    static final String NEVER = "2000-01-01 00:00:00";

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    public static void install(StubServer s) {
        s.on("MyBook/userSetCurrentReadingPage", (d, c) -> {
            if (c.user() == null) return StubServer.fail("MYBOOKInvalidToken");
            int bookId = Integer.parseInt(d.optString("book_id", "0").trim());
            if (!ShelfApi.owns(c.user(), bookId)) return StubServer.fail("MyBook_userSetCurrentReadingPage_BookNotFound");
            String key = c.user() + "/" + bookId;
            if (d.has("current_chapter_epub"))
                EPUB_POSITIONS.put(key, new EpubPosition(d.optInt("current_chapter_epub"), d.optInt("current_position_epub"), now()));
            if (d.has("current_page_pdf")) {
                PDF_DATES.put(key, now());
                ShelfApi.shelf(c.user()).lastPage.put(bookId, d.optInt("current_page_pdf"));
            }
            return StubServer.ok(null);
        });
        s.on("MyBook/userOpenBook", (d, c) -> {
            if (c.user() == null) return StubServer.fail("MYBOOKInvalidToken");
            int bookId = Integer.parseInt(d.optString("book_id", "0").trim());
            if (!ShelfApi.owns(c.user(), bookId)) return StubServer.fail("MyBook_userOpenBook_BookNotFound");
            String key = c.user() + "/" + bookId;
            EpubPosition p = EPUB_POSITIONS.get(key);
            int page = ShelfApi.shelf(c.user()).lastPage.getOrDefault(bookId, 1);
            return StubServer.ok(new JSONObject().put("current_page_pdf", page)
                    .put("current_chapter_epub", p == null ? 0 : p.chapter).put("current_position_epub", p == null ? 0 : p.position)
                    .put("reading_pdf_date", PDF_DATES.getOrDefault(key, NEVER))
                    .put("reading_epub_date", p == null ? NEVER : p.date).put("server_datetime", now()));
        });
    }

    // ---- book file makers (ShelfApi serves them) ----

    /** The word only page n (1-based) of a made PDF holds, e.g. "word3". */
    public static String pageWord(int page) { return "word" + page; }

    /**
     * A PDF of pages first..last (1-based) of a book: title, "Page n" and pageWord(n) on page n; on its first page those two
     * lines link to its last page; its outline has a "Chapter k" entry on each chapter start in the range (chapter k starts
     * on page 2k-1, as pdfToc lists them).
     */
    public static byte[] pdf(String title, int first, int last) throws Exception {
        List<String> objs = new ArrayList<>();
        int n = last - first + 1;
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(4 + i * 2).append(" 0 R ");
        List<Integer> starts = new ArrayList<>();
        for (int p = first; p <= last; p++) if (p % 2 == 1) starts.add(p);
        int outline = 4 + n * 2;
        objs.add("<< /Type /Catalog /Pages 2 0 R" + (starts.isEmpty() ? "" : " /Outlines " + outline + " 0 R") + " >>");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        String t = title.replace("(", "").replace(")", "").replace("\\", "");
        for (int i = 0; i < n; i++) {
            int page = first + i;
            String text = "BT /F1 24 Tf 72 700 Td (" + t + ") Tj 0 -40 Td (Page " + page + ") Tj 0 -40 Td (" + pageWord(page) + ") Tj ET";
            String link = i == 0 && n > 1 ? " /Annots [<< /Type /Annot /Subtype /Link /Rect [72 612 540 684] /Border [0 0 0] /Dest [" + (4 + (n - 1) * 2) + " 0 R /Fit] >>]" : "";
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + i * 2) + " 0 R" + link + " >>");
            objs.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        if (!starts.isEmpty()) {
            objs.add("<< /Type /Outlines /First " + (outline + 1) + " 0 R /Last " + (outline + starts.size()) + " 0 R /Count " + starts.size() + " >>");
            for (int k = 0; k < starts.size(); k++)
                objs.add("<< /Title (Chapter " + (starts.get(k) + 1) / 2 + ") /Parent " + outline + " 0 R"
                        + (k > 0 ? " /Prev " + (outline + k) + " 0 R" : "") + (k < starts.size() - 1 ? " /Next " + (outline + k + 2) + " 0 R" : "")
                        + " /Dest [" + (4 + (starts.get(k) - first) * 2) + " 0 R /Fit] >>");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        List<Integer> offs = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            offs.add(out.size());
            out.write(((i + 1) + " 0 obj\n" + objs.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offs) x.append(String.format("%010d 00000 n \n", o));
        x.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(x.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /** The TOC that ShelfApi.toc reads from the outline of a made PDF of pageCount pages: "Chapter k" every 2 pages (page_no 1-based); tests compare mybooks.toc with it. */
    public static String pdfToc(int pageCount) throws Exception {
        JSONArray a = new JSONArray();
        for (int p = 1, k = 1; p <= pageCount; p += 2, k++)
            a.put(new JSONObject().put("seq_id", k).put("title", "Chapter " + k).put("level", 1).put("page_no", p));
        return a.toString();
    }

    /** The word only chapter k (1-based) of a made EPUB holds, e.g. "epubword2". */
    public static String chapterWord(int chapter) { return "epubword" + chapter; }

    /**
     * An EPUB (OCF zip): mimetype, META-INF/container.xml, OEBPS/content.opf, OEBPS/toc.ncx and
     * OEBPS/chapterK.xhtml ("Chapter K", chapterWord(K)); chapter 1 has a footnote link (id fn1, class footnote).
     */
    public static byte[] epub(int bookId, String title, String author, int chapters) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            ZipEntry m = new ZipEntry("mimetype");
            m.setMethod(ZipEntry.STORED);
            byte[] mt = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            m.setSize(mt.length);
            CRC32 crc = new CRC32();
            crc.update(mt);
            m.setCrc(crc.getValue());
            z.putNextEntry(m);
            z.write(mt);
            put(z, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
            for (int k = 1; k <= chapters; k++) {
                manifest.append("<item id=\"ch").append(k).append("\" href=\"chapter").append(k).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"ch").append(k).append("\"/>");
                nav.append("<navPoint id=\"n").append(k).append("\" playOrder=\"").append(k).append("\"><navLabel><text>Chapter ").append(k)
                        .append("</text></navLabel><content src=\"chapter").append(k).append(".xhtml\"/></navPoint>");
                String note = k == 1 ? "<p>See the note<a href=\"#fn1\" epub:type=\"noteref\">1</a>.</p>"
                        + "<aside id=\"fn1\" epub:type=\"footnote\" class=\"footnote\"><p>Footnote one text.</p></aside>" : "";
                put(z, "OEBPS/chapter" + k + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" "
                        + "xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>" + title + "</title></head><body><h1>Chapter " + k + "</h1><p>"
                        + title + " by " + author + ". This is " + chapterWord(k) + ".</p>" + note + "</body></html>");
            }
            put(z, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + author
                    + "</dc:creator><dc:identifier id=\"id\">book-" + bookId + "</dc:identifier><dc:language>en</dc:language></metadata>"
                    + "<manifest>" + manifest + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>"
                    + "<spine toc=\"ncx\">" + spine + "</spine></package>");
            put(z, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>"
                    + title + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
        }
        return b.toByteArray();
    }

    static void put(ZipOutputStream z, String name, String text) throws Exception {
        z.putNextEntry(new ZipEntry(name));
        z.write(text.getBytes(StandardCharsets.UTF_8));
        z.closeEntry();
    }

    private ReaderApi() {
    }
}
