package com.belroto.meb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import com.artifex.mupdf.ASKMuPDFActivity;
import com.belroto.meb.epub.EpubReaderActivity;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.Book2;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends AppTestSupport {
    static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> CONTROLLERS = new java.util.IdentityHashMap<>();

    /** Follows the activities started from a: the next one started is built, set up and returned. */
    static Activity next(Activity a) {
        waitClock(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            org.robolectric.android.controller.ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, i).setup();
            CONTROLLERS.put(ctl.get(), ctl);
            return ctl.get();
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }


    /** Downloads a book with its row's download button in the shelf's list. */
    static void download(MyBookActivity s, String user, int bookId) {
        if (!s.isListMode) click(s, R.id.isShowAsListButton);
        ListView lv = (ListView) s.findViewById(R.id.bookListView);
        Adapter a = lv.getAdapter();
        for (int p = 0; p < a.getCount(); p++)
            if (a.getItem(p) instanceof Book2 && ((Book2) a.getItem(p)).bookId == bookId) {
                lv.getAdapter().getView(p, null, lv).findViewById(R.id.buttonDownload).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        waitClock(() -> bookValue("download_date", user, bookId) != null && !bookValue("download_date", user, bookId).isEmpty());
    }

    /** Opens PDF book 101 from the shelf: the shelf starts the loader, which downloads the packs and starts the reader. */
    static ASKMuPDFActivity openPdf(MyBookActivity shelf) {
        tapBook(shelf, 101);
        Activity loader = next(shelf);
        assertTrue(loader instanceof ASKPdfViewerActivity);
        Activity r = next(loader);
        assertTrue(r instanceof ASKMuPDFActivity);
        return (ASKMuPDFActivity) r;
    }

    /** Whether the PDF reader shows page index (0-based), drawn. */
    static boolean showing(ASKMuPDFActivity r, int index) {
        View v = r.readerView == null ? null : r.readerView.getDisplayedView();
        // a page view holds its page's number within its pack (3 pages a pack)
        return r.readerView.getDisplayedViewIndex() == index && v instanceof com.artifex.mupdf.PageView && ((com.artifex.mupdf.PageView) v).f
                && ((com.artifex.mupdf.PageView) v).k() == index % 3;
    }

    /** The page the PDF reader shows (0-based) and its drawn picture. */
    static com.artifex.mupdf.PageView shownPage(ASKMuPDFActivity r) {
        waitClock(() -> r.readerView.getDisplayedView() instanceof com.artifex.mupdf.PageView && ((com.artifex.mupdf.PageView) r.readerView.getDisplayedView()).f);
        return (com.artifex.mupdf.PageView) r.readerView.getDisplayedView();
    }

    /** Saves a bitmap as a PNG under target/ and returns how many of its pixels are dark (text). */
    static int savePng(android.graphics.Bitmap bm, String name) throws Exception {
        int w = bm.getWidth(), h = bm.getHeight();
        int[] px = new int[w * h];
        bm.getPixels(px, 0, w, 0, 0, w, h);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, px, 0, w);
        new File("target").mkdirs();
        javax.imageio.ImageIO.write(img, "png", new File("target", name));
        int dark = 0;
        for (int c : px) if ((c & 0xff) < 128 && ((c >> 24) & 0xff) > 0) dark++;
        return dark;
    }

    /** The back key: an activity that finishes is then paused, stopped and destroyed, as the system does. */
    static void goBack(Activity a) {
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        if (a.isFinishing() && CONTROLLERS.containsKey(a)) CONTROLLERS.remove(a).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // job 1
    @Test
    public void pdfOpensTurnsJumpsAndResumes() throws Exception {
        String user = stock(newUser("rdpdf1"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        ASKMuPDFActivity r = openPdf(shelf);
        assertEquals(6, r.pageCount);
        com.artifex.mupdf.PageView page = shownPage(r);
        assertEquals(0, r.readerView.getDisplayedViewIndex());
        assertTrue("page 1 shows its text", savePng(page.getEntireBitmap(), "reader-pdf-page1.png") > 100);
        r.readerView.moveToNext();
        waitClock(() -> showing(r, 1));
        assertEquals(1, r.currentPage);
        r.readerView.moveToPrevious();
        waitClock(() -> showing(r, 0));
        android.widget.EditText jump = (android.widget.EditText) r.findViewById(R.id.jumpPage);
        jump.setText("5");
        jump.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        waitClock(() -> showing(r, 4));
        savePng(shownPage(r).getEntireBitmap(), "reader-pdf-page5.png");
        goBack(r);
        assertTrue(r.isFinishing());
        assertEquals("4", bookValue("current_page", user, 101));
        waitClock(() -> Integer.valueOf(5).equals(stubserver.ShelfApi.shelf(user).lastPage.get(101))); // sync on (default): page 5 sent
        ASKMuPDFActivity again = openPdf(shelf);
        waitClock(() -> showing(again, 4));
    }

    // a book read in inverted order: the download bar names the pages of the pack it fetches
    @Test
    public void pdfInvertedPackDownloadShowsItsPages() throws Exception {
        String user = stock(newUser("rdpdf6"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        GlobalVariables.dbHelper.getWritableDatabase().execSQL("UPDATE mybooks SET invert_read_direction = 1 WHERE user_name = ? AND book_id = 101", new Object[] {user});
        ASKMuPDFActivity r = openPdf(shelf);
        File pack1 = new File(unnamed.AppConfig.storageDir + user + "/101/0000000101_1.meb");
        waitClock(() -> pack1.length() > 0); // the loader's download
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pack1.delete());
        java.lang.reflect.Method fetch = ASKMuPDFActivity.class.getDeclaredMethod("prepareBookPacks");
        fetch.setAccessible(true);
        fetch.invoke(r); // the reader fetches the missing pack itself
        waitClock(() -> pack1.length() > 0);
        assertEquals("loading page 1 to 3", field(r, "downloadTitle")); // pack 1 holds view indices 3 to 5: pages 3, 2 and 1
    }

    // job 2
    @Test
    public void pdfSearchFindsAWordOnALaterPageOrSaysNotFound() throws Exception {
        String user = stock(newUser("rdpdf2"));
        ASKMuPDFActivity r = openPdf(shelfOf(user, "secret3"));
        waitClock(() -> showing(r, 0));
        click(r, R.id.searchButton);
        android.widget.EditText text = (android.widget.EditText) r.findViewById(R.id.searchText);
        text.setText(stubserver.ReaderApi.pageWord(5));
        click(r, R.id.searchForward);
        waitClock(() -> showing(r, 4));
        text.setText("zzz");
        click(r, R.id.searchForward);
        waitClock(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(r.getString(R.string.text_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(4, r.readerView.getDisplayedViewIndex());
    }

    static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    // job 3
    @Test
    public void pdfTableOfContentsListsAndJumps() throws Exception {
        String user = stock(newUser("rdpdf3"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        download(shelf, user, 101); // the shelf's download also fetches the book's table of contents into mybooks.toc
        assertEquals(stubserver.ReaderApi.pdfToc(6), bookValue("toc", user, 101));
        ASKMuPDFActivity r = openPdf(shelf);
        waitClock(() -> showing(r, 0));
        click(r, R.id.pdfViewTocButton);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ListView list = listIn(d.getWindow().getDecorView());
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(2).toString().startsWith("Chapter 3"));
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        waitClock(() -> showing(r, 4));
        assertFalse(d.isShowing());
    }

    /** Opens EPUB book 102 from the shelf: the shelf starts the loader, which downloads the book and starts the reader. */
    static EpubReaderActivity openEpub(MyBookActivity shelf) {
        tapBook(shelf, 102);
        Activity loader = next(shelf);
        assertTrue(loader instanceof ASKEpubViewerActivity);
        Activity r = next(loader);
        assertTrue(r.getClass().getName(), r instanceof EpubReaderActivity);
        return (EpubReaderActivity) r;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the super class
            } catch (IllegalAccessException e) { throw new AssertionError(e); }
        throw new AssertionError("no field " + name);
    }

    static android.webkit.WebView activeView(Activity r) { return field(r, "activeWebView"); }

    /** The chapter text the reader's shown web view was given (Robolectric's WebView runs no script). */
    static String shownText(Activity r) {
        org.robolectric.shadows.ShadowWebView sw = shadowOf(activeView(r));
        return sw.getLastLoadData() != null ? sw.getLastLoadData().data : sw.getLastLoadDataWithBaseURL() != null ? sw.getLastLoadDataWithBaseURL().data : String.valueOf(sw.getLastLoadedUrl());
    }

    /**
     * The host's part of a page load: Robolectric's WebView runs no script, so this answers the call the chapter's
     * script makes once laid out (window.HTMLOUT.getContentWidth(scrollWidth, width)) for a chapter of the given
     * number of screen-wide columns.
     */
    static void layOut(Activity r, int pages) throws Exception {
        android.webkit.WebView w = activeView(r);
        Object js = shadowOf(w).getJavascriptInterface("HTMLOUT");
        int screenDp = (Integer) w.getClass().getMethod("intPixelsToDp", int.class).invoke(w, r.getWindowManager().getDefaultDisplay().getWidth());
        java.lang.reflect.Method m = js.getClass().getDeclaredMethod("getContentWidth", String.class, String.class);
        m.setAccessible(true);
        m.invoke(js, String.valueOf(pages * screenDp), "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }


    static String fontSize(String html) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("font-size: *([0-9.]+)em").matcher(html);
        return m.find() ? m.group(1) : "";
    }

    // job 4
    @Test
    public void epubOpensTurnsTocAndSettings() throws Exception {
        String user = stock(newUser("rdepub4"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        EpubReaderActivity r = openEpub(shelf);
        assertTrue(shownText(r).contains(stubserver.ReaderApi.chapterWord(1)));
        layOut(r, 1);
        r.startScrollPage(-1, 1, (com.belroto.meb.epub.MebEpubWebView) activeView(r)); // a swipe to the next page: chapter 1 has one
        waitClock(() -> shownText(r).contains(stubserver.ReaderApi.chapterWord(2)));
        click(r, R.id.epubTocButton);
        android.app.Dialog toc = field(r, "tocDialog");
        assertTrue(toc.isShowing());
        ListView list = listIn(toc.getWindow().getDecorView());
        assertEquals(3, list.getAdapter().getCount());
        pick(toc, 2);
        waitClock(() -> shownText(r).contains(stubserver.ReaderApi.chapterWord(3)));
        assertFalse(fontSize(shownText(r)).startsWith("1.8"));
        click(r, R.id.buttonXL); // text size 4: the page's script is told setFontSize(1.8)
        assertEquals("4", userValue("fontSize", user));
        click(r, R.id.buttonNight);
        assertEquals("night", userValue("colorMode", user));
        click(r, R.id.epubFontButton);
        pick(field(r, "fontDialog"), 1); // a new font reloads the chapter: it shows all three settings
        String font = unnamed.ThaiHtmlFormatter.fontFamilies[1];
        waitClock(() -> shownText(r).contains("font-family: '" + font + "'"));
        String html = shownText(r);
        assertTrue(html.contains(stubserver.ReaderApi.chapterWord(3)));
        assertEquals("1.8", fontSize(html).substring(0, 3));
        assertTrue(html.contains("background-color:black"));
        assertEquals(font, userValue("fontFamily", user));
        click(r, R.id.epubLockOrientationButton);
        pick(field(r, "orientationDialog"), 2);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, r.getRequestedOrientation());
        assertEquals("2", userValue("orientation", user));
    }

    /** Goes to chapter k (1-based) with the reader's table of contents. */
    static void tocTo(EpubReaderActivity r, int k) {
        click(r, R.id.epubTocButton);
        pick(field(r, "tocDialog"), k - 1);
        waitClock(() -> shownText(r).contains(stubserver.ReaderApi.chapterWord(k)));
    }

    // job 5
    @Test
    public void epubBookmarksAddListJumpDelete() throws Exception {
        String user = stock(newUser("rdepub5"));
        EpubReaderActivity r = openEpub(shelfOf(user, "secret3"));
        layOut(r, 3);
        r.startScrollPage(-1, 1, (com.belroto.meb.epub.MebEpubWebView) activeView(r)); // page 2 of chapter 1
        click(r, R.id.bookmarkButton);
        android.app.Dialog d = field(r, "bookmarkDialog");
        assertTrue(d.isShowing());
        android.view.View dialogView = d.getWindow().getDecorView();
        dialogView.findViewById(R.id.bookmarkDialogAddButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String saved = bookValue("bookmark", user, 102);
        assertTrue(saved, saved.startsWith("epub#") && saved.length() > 5);
        d.dismiss();
        tocTo(r, 3);
        click(r, R.id.bookmarkButton);
        ListView list = (ListView) dialogView.findViewById(R.id.bookmarkDialogListView);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        waitClock(() -> shownText(r).contains(stubserver.ReaderApi.chapterWord(1)));
        assertFalse(d.isShowing());
        click(r, R.id.bookmarkButton);
        list.getAdapter().getView(0, null, list).findViewById(R.id.bookmarkRowImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("epub#", bookValue("bookmark", user, 102));
    }

    // job 6
    @Test
    public void backSavesPositionSyncSendsAndAppliesTheServers() throws Exception {
        String user = stock(newUser("rdepub6"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        ASKMuPDFActivity pdf = openPdf(shelf);
        waitClock(() -> showing(pdf, 0));
        goBack(pdf);
        assertEquals("0", bookValue("current_page", user, 101));
        EpubReaderActivity r = openEpub(shelf);
        tocTo(r, 2);
        layOut(r, 1);
        goBack(r);
        assertTrue(r.isFinishing());
        assertEquals("1", bookValue("current_chapter", user, 102));
        waitClock(() -> stubserver.ReaderApi.EPUB_POSITIONS.containsKey(user + "/102"));
        assertEquals(1, stubserver.ReaderApi.EPUB_POSITIONS.get(user + "/102").chapter);
        // another device reads on to chapter 3: the next open goes there
        Thread.sleep(1100);
        stubserver.ReaderApi.EPUB_POSITIONS.put(user + "/102", new stubserver.ReaderApi.EpubPosition(2, 0, new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())));
        stubserver.ShelfApi.shelf(user).lastPage.put(101, 3); // and to page 3 of the PDF book
        stubserver.ReaderApi.PDF_DATES.put(user + "/101", stubserver.ReaderApi.EPUB_POSITIONS.get(user + "/102").date);
        EpubReaderActivity again = openEpub(shelf);
        waitClock(() -> shownText(again).contains(stubserver.ReaderApi.chapterWord(3)));
        goBack(again);
        ASKMuPDFActivity pdfAgain = openPdf(shelf);
        waitClock(() -> showing(pdfAgain, 2));
    }

    // job 7
    @Test
    public void epubLightModeReaderOpensTheBook() throws Exception {
        String user = stock(newUser("rdepub7"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        // SettingActivity:1551 switches this for a row "Epub light mode", but none of its menus lists that row in any build
        GlobalVariables.userProfile.epubLightMode = true;
        tapBook(shelf, 102);
        Activity r = next(next(shelf));
        assertTrue(r.getClass().getName(), r instanceof com.belroto.meb.epub.EpubReaderLightModeActivity);
        waitClock(() -> shownText(r).contains(stubserver.ReaderApi.chapterWord(1)));
    }

    // job 8
    @Test
    public void epubFootnotePopupAndShareOpensReview() throws Exception {
        String user = stock(newUser("rdepub8"));
        EpubReaderActivity r = openEpub(shelfOf(user, "secret3"));
        layOut(r, 1);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"([^\"]*#fn1)\"").matcher(shownText(r));
        assertTrue(m.find());
        android.webkit.WebView w = activeView(r);
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, m.group(1)); // the WebView's part of a tap on the link
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.PopupWindow popup = ((com.belroto.meb.epub.MebEpubWebView) w).getPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Footnote one text.", ((android.widget.TextView) popup.getContentView().findViewById(R.id.popupTextview)).getText().toString());
        click(r, R.id.epubReviewButton);
        if (unnamed.AppConfig.hasDetailUrl) pick(field(r, "shareDialog"), 1);
        Intent i = shadowOf(r).getNextStartedActivity();
        assertEquals(StoreAddCommentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(102, i.getIntExtra("bookId", 0));
        Activity review = Robolectric.buildActivity(StoreAddCommentActivity.class, i).setup().get();
        assertFalse(review.isFinishing());
    }

    // rules under job 4: the settings kept in users are what the next open lays the chapter out with
    @Test
    public void epubSettingsKeptInUsersApplyOnTheNextOpen() throws Exception {
        String user = stock(newUser("rdepub9"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        EpubReaderActivity r = openEpub(shelf);
        click(r, R.id.buttonXL);
        click(r, R.id.buttonSepia);
        click(r, R.id.epubFontButton);
        pick(field(r, "fontDialog"), 2);
        goBack(r);
        EpubReaderActivity again = openEpub(shelf);
        String html = shownText(again);
        assertTrue(html.contains(stubserver.ReaderApi.chapterWord(1)));
        assertTrue(html.contains("font-family: '" + unnamed.ThaiHtmlFormatter.fontFamilies[2] + "'"));
        assertEquals("1.8", fontSize(html).substring(0, 3));
        assertTrue(html.contains("background-color:#F5EFDC") || html.toLowerCase().contains("f5efdc"));
    }

    // branches of the EPUB page turn: no chapter before the first nor after the last
    @Test
    public void epubStopsAtTheBeginningAndEndOfTheBook() throws Exception {
        String user = stock(newUser("rdepub10"));
        EpubReaderActivity r = openEpub(shelfOf(user, "secret3"));
        layOut(r, 2);
        r.startScrollPage(1, -1, (com.belroto.meb.epub.MebEpubWebView) activeView(r)); // back from page 1 of chapter 1
        assertTrue(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("Begining of book"));
        assertTrue(shownText(r).contains(stubserver.ReaderApi.chapterWord(1)));
        tocTo(r, 3);
        layOut(r, 1);
        r.startScrollPage(-1, 1, (com.belroto.meb.epub.MebEpubWebView) activeView(r));
        assertTrue(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("End of book"));
        assertTrue(shownText(r).contains(stubserver.ReaderApi.chapterWord(3)));
    }

    // a chapter's picture in a link to its own file, with a width before an id: the picture's own tag is sized, the link stays
    @Test
    public void epubPictureInALinkIsSizedInItsOwnTag() throws Exception {
        String user = stock(newUser("rdepubimg"));
        EpubReaderActivity r = openEpub(shelfOf(user, "secret3"));
        File folder = new File((String) field(activeView(r), "htmlPath")).getParentFile();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(folder, "map.png"));
        java.nio.file.Files.write(new File(folder, "chapter2.xhtml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<head><title>Map</title></head><body><p>" + stubserver.ReaderApi.chapterWord(2) + "</p><p><a href=\"map.png\"><img src=\"map.png\" width=\"50%\" id=\"map\"/></a></p>"
                + "</body></html>").getBytes("UTF-8"));
        tocTo(r, 2);
        String html = shownText(r);
        assertTrue(html, html.contains("<a href=\"map.png\"><img src=\"map.png\""));
        assertTrue(html, html.matches("(?s).*<img src=\"map.png\" +id=\"map\" height=\"[0-9]+%\" /></a>.*"));
    }

    /** Opens book 102 at chapter 2, written as the given html element and body, with 400x200 pictures map.png and key.png. */
    static String epubChapter(String user, String htmlTag, String body) throws Exception {
        EpubReaderActivity r = openEpub(shelfOf(user, "secret3"));
        File folder = new File((String) field(activeView(r), "htmlPath")).getParentFile();
        for (String png : new String[] {"map.png", "key.png"})
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(folder, png));
        java.nio.file.Files.write(new File(folder, "chapter2.xhtml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + htmlTag
                + "<head><title>Map</title></head><body><p>" + stubserver.ReaderApi.chapterWord(2) + "</p>" + body + "</body></html>").getBytes("UTF-8"));
        tocTo(r, 2);
        return shownText(r);
    }

    // a picture height with a unit is a pixel height, one that is no number counts as none: both pictures are sized
    @Test
    public void epubPictureHeightWithAUnitIsSized() throws Exception {
        String html = epubChapter(stock(newUser("rdepubpx")), "<html xmlns=\"http://www.w3.org/1999/xhtml\">",
                "<p><img src=\"map.png\" height=\"400px\" id=\"map\"/></p><p><img src=\"key.png\" height=\"auto\" id=\"key\"/></p>");
        assertTrue(html, html.matches("(?s).*<img src=\"map.png\" +id=\"map\" height=\"[0-9]+%\" />.*<img src=\"key.png\" +id=\"key\" height=\"[0-9]+%\" />.*"));
    }

    // an EPUB 3 chapter that declares the epub prefix already keeps one declaration, and its pictures are still sized
    @Test
    public void epubChapterDeclaringTheEpubPrefixKeepsOne() throws Exception {
        String html = epubChapter(stock(newUser("rdepubns")), "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">",
                "<p epub:type=\"note\"><img src=\"map.png\" width=\"50%\" id=\"map\"/></p>");
        assertEquals(html, 1, html.split("xmlns:epub=", -1).length - 1);
        assertTrue(html, html.matches("(?s).*<img src=\"map.png\" +id=\"map\" height=\"[0-9]+%\" />.*"));
    }

    // the sync setting off: back keeps the position on the device only
    @Test
    public void syncOffSendsNoReadingPosition() throws Exception {
        String user = stock(newUser("rdsync0"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        GlobalVariables.dbHelper.getWritableDatabase().execSQL("UPDATE users SET is_sync_reading_page_enabled = 0 WHERE user_name = ?", new Object[] {user});
        ASKMuPDFActivity pdf = openPdf(shelf);
        waitClock(() -> showing(pdf, 0));
        pdf.readerView.moveToNext();
        waitClock(() -> showing(pdf, 1));
        goBack(pdf);
        EpubReaderActivity r = openEpub(shelf);
        tocTo(r, 2);
        layOut(r, 1);
        goBack(r);
        assertEquals("1", bookValue("current_page", user, 101));
        assertEquals("1", bookValue("current_chapter", user, 102));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(stubserver.ShelfApi.shelf(user).lastPage.containsKey(101));
        assertFalse(stubserver.ReaderApi.EPUB_POSITIONS.containsKey(user + "/102"));
    }

    // search while a pack is not on the device yet (still downloading): its pages are not searched in another pack
    @Test
    public void pdfSearchSkipsPagesOfAPackNotYetThere() throws Exception {
        String user = stock(newUser("rdpdf4"));
        ASKMuPDFActivity r = openPdf(shelfOf(user, "secret3"));
        waitClock(() -> showing(r, 0));
        File pack1 = new File(unnamed.AppConfig.storageDir + user + "/101/0000000101_1.meb");
        waitClock(() -> pack1.length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pack1.delete()); // as while its download runs
        r.readerView.setDisplayedViewIndex(3);
        shadowOf(Looper.getMainLooper()).idle();
        click(r, R.id.searchButton);
        ((android.widget.EditText) r.findViewById(R.id.searchText)).setText(stubserver.ReaderApi.pageWord(2)); // on page 2, pack 0
        click(r, R.id.searchForward);
        waitClock(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(r.getString(R.string.text_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(3, r.readerView.getDisplayedViewIndex());
    }

    // a bookmark in the chapter shown: listing the bookmarks must not move the reader's page, so a tap scrolls there
    @Test
    public void epubBookmarkInTheSameChapterScrollsToItsPage() throws Exception {
        String user = stock(newUser("rdepub11"));
        EpubReaderActivity r = openEpub(shelfOf(user, "secret3"));
        layOut(r, 3);
        com.belroto.meb.epub.MebEpubWebView w = (com.belroto.meb.epub.MebEpubWebView) activeView(r);
        r.startScrollPage(-1, 1, w);
        shadowOf(Looper.getMainLooper()).idle();
        r.startScrollPage(-1, 1, w); // page 3 of 3 (the clock stands still: Robolectric's WebView does not scroll, so the view's focus loop would pull it back)
        shadowOf(Looper.getMainLooper()).idle();
        click(r, R.id.bookmarkButton);
        android.app.Dialog d = field(r, "bookmarkDialog");
        d.getWindow().getDecorView().findViewById(R.id.bookmarkDialogAddButton).performClick();
        d.dismiss();
        r.startScrollPage(1, -1, w);
        shadowOf(Looper.getMainLooper()).idle();
        r.startScrollPage(1, -1, w); // back on page 1
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, (int) (Integer) field(r, "currentPage"));
        click(r, R.id.bookmarkButton);
        ListView list = (ListView) d.getWindow().getDecorView().findViewById(R.id.bookmarkDialogListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", ((android.widget.TextView) r.findViewById(R.id.epubCurentPageTextView)).getText().toString());
    }

    /** A tap (down, then up 50 ms later) at the reader view's point (x, y), through the activity's window. */
    static void tap(ASKMuPDFActivity r, float x, float y) {
        int[] at = new int[2];
        r.readerView.getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        View root = r.getWindow().getDecorView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // past the double-tap time
    }

    /** A tap on the link of the shown page (its "Page n" lines, PDF rectangle 72 612 540 684 on a 612 x 792 page). */
    static void tapLink(ASKMuPDFActivity r) {
        View v = shownPage(r);
        tap(r, v.getLeft() + v.getWidth() * 306f / 612, v.getTop() + v.getHeight() * (792f - 648) / 792);
    }

    // job 9: a tap at the right or left edge turns one page; a page's link shows its target, in the first pack and a later one
    @Test
    public void pdfEdgeTapsTurnPagesAndLinksReachTheirPage() throws Exception {
        ASKMuPDFActivity r = openPdf(shelfOf(stock(newUser("rdpdf5")), "secret3"));
        waitClock(() -> showing(r, 0));
        tap(r, r.readerView.getWidth() * 0.95f, r.readerView.getHeight() / 2f);
        waitClock(() -> showing(r, 1));
        tap(r, r.readerView.getWidth() * 0.05f, r.readerView.getHeight() / 2f);
        waitClock(() -> showing(r, 0));
        tapLink(r); // page 1 links to page 3, the last of pack 0
        waitClock(() -> showing(r, 2));
        tap(r, r.readerView.getWidth() * 0.95f, r.readerView.getHeight() / 2f);
        waitClock(() -> showing(r, 3));
        tapLink(r); // page 4 links to page 6, the last of pack 1
        waitClock(() -> showing(r, 5));
    }
}
