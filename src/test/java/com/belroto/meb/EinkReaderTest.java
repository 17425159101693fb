package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import com.artifex.mupdf.ASKMuPDFActivity;
import com.artifex.mupdf.PageView;
import com.belroto.meb.eink.EinkASKMuPDFActivity;
import com.belroto.meb.eink.EinkActivity;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.ReaderApi;
import unnamed.Book2;

/**
 * The e-ink PDF reader (job 7), reached as a user does: sign in, the e-ink shelf (in its tab of the main tab screen,
 * EinkTest.einkTabs) downloads and opens PDF book 101 (6 pages, packs of 3, a TOC of 3 chapters), the loader
 * ASKPdfViewerActivity builds the reader's intent. The e-ink build's loader starts EinkASKMuPDFActivity with it; this
 * build ("nwe", AppConfig.isEinkReader false) starts ASKMuPDFActivity, so the test starts EinkASKMuPDFActivity with
 * that same intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EinkReaderTest extends AppTestSupport {

    /** The loader (ASKPdfViewerActivity) that started the reader openBook last opened. */
    private static ASKPdfViewerActivity loader;

    /** Signs in, downloads book 101 (its row's button) on the e-ink shelf, taps it and starts the reader with the loader's intent. */
    private static EinkASKMuPDFActivity openBook(String user) {
        int calls0 = server.received.size();
        MainTabViewActivity tabs = signIn(stock(user), "secret3");
        // the sign-in's shelf tab syncs the books; the e-ink shelf then lists them
        Activity tab = tabs.getLocalActivityManager().getActivity("mybook");
        waitClock(() -> bookValue("book_id", user, 101) != null && !(tab instanceof MyBookActivity && ((MyBookActivity) tab).isSyncing));
        EinkActivity shelf = (EinkActivity) EinkTest.einkTabs(tabs).getLocalActivityManager().getActivity("mybook");
        ListView list = (ListView) shelf.findViewById(R.id.bookListView);
        waitFor(() -> list.getCount() == 2 && !shelf.isSyncing);
        list.getAdapter().getView(row101(list), null, list).findViewById(R.id.buttonDownload).performClick();
        waitClock(() -> bookValue("download_date", user, 101) != null && !bookValue("download_date", user, 101).isEmpty());
        int p = row101(list); // the download may reorder the list
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        waitClock(() -> shadowOf(shelf).peekNextStartedActivity() != null);
        loader = Robolectric.buildActivity(ASKPdfViewerActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
        waitClock(() -> shadowOf(loader).peekNextStartedActivity() != null);
        Intent reader = shadowOf(loader).getNextStartedActivity();
        assertEquals(ASKMuPDFActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("101", reader.getStringExtra("bookIdStr"));
        assertEquals("pages of book 101 in " + reader.getExtras() + ", packs " + java.util.Arrays.toString(
                new java.io.File(reader.getStringExtra("bookFolderPath")).list()) + " calls " + server.received.subList(calls0, server.received.size()), 6, reader.getIntExtra("pageCount", 0));
        reader.setClass(RuntimeEnvironment.getApplication(), EinkASKMuPDFActivity.class);
        EinkASKMuPDFActivity r = Robolectric.buildActivity(EinkASKMuPDFActivity.class, reader).setup().get();
        waitShows(r, 0);
        return r;
    }

    private static int row101(ListView list) {
        return ((Book2) list.getItemAtPosition(0)).bookId == 101 ? 0 : 1;
    }

    /** Whether the reader shows page index (0-based), drawn (a page view holds its page's number within its pack of 3). */
    private static boolean shows(EinkASKMuPDFActivity r, int index) {
        View v = r.readerView == null ? null : r.readerView.getDisplayedView();
        return r.currentPage == index && r.readerView.getDisplayedViewIndex() == index && v instanceof PageView && ((PageView) v).f
                && ((PageView) v).k() == index % 3;
    }

    /** Waits until the reader shows page index, drawn; on timeout says what it shows. */
    private static void waitShows(EinkASKMuPDFActivity r, int index) {
        try {
            waitClock(() -> shows(r, index));
        } catch (AssertionError e) {
            View v = r.readerView.getDisplayedView();
            // background tasks still running (a search waits behind earlier AsyncTasks of the serial executor)
            Thread.getAllStackTraces().forEach((t, st) -> {
                if (t.getName().startsWith("AsyncTask") || t.getName().startsWith("SerialExecutor"))
                    System.out.println("EinkReaderTest: " + t + " " + t.getState() + " at " + java.util.Arrays.toString(java.util.Arrays.copyOf(st, Math.min(8, st.length))));
            });
            throw new AssertionError("page " + index + " not shown: currentPage=" + r.currentPage + " view index=" + r.readerView.getDisplayedViewIndex() + " view=" + v
                    + (v instanceof PageView ? " drawn=" + ((PageView) v).f + " k=" + ((PageView) v).k() : "")
                    + " packs=" + java.util.Arrays.toString(new java.io.File(r.getIntent().getStringExtra("bookFolderPath")).list())
                    + " latest alert=" + (ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        }
    }

    private static int darkPixels(android.graphics.Bitmap bm) {
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        int dark = 0;
        for (int c : px) if ((c & 0xff) < 128 && ((c >> 24) & 0xff) > 0) dark++;
        return dark;
    }

    private static void key(Activity a, int code) {
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the reader's "text not found" alert is up. */
    private static boolean notFoundShown(Activity r) {
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        return a != null && a.isShowing() && r.getString(R.string.text_not_found).equals(String.valueOf(shadowOf(a).getTitle()));
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** The book opens on page 1 showing its text; page keys (and volume keys) turn pages; the menu key's page field jumps. */
    @Test
    public void opensOnPage1TurnsPagesWithKeysAndJumps() throws Exception {
        EinkASKMuPDFActivity r = openBook(newUser("einkrd1"));
        assertEquals(6, r.pageCount);
        assertTrue("page 1 holds its own word", r.openedCore.searchPage(0, ReaderApi.pageWord(1)).length > 0);
        assertTrue("page 1 is drawn with its text", darkPixels(((PageView) r.readerView.getDisplayedView()).getEntireBitmap()) > 100);

        key(r, KeyEvent.KEYCODE_PAGE_DOWN);
        waitShows(r, 1);
        key(r, KeyEvent.KEYCODE_VOLUME_DOWN);
        waitShows(r, 2);
        key(r, KeyEvent.KEYCODE_PAGE_UP);
        waitShows(r, 1);

        key(r, KeyEvent.KEYCODE_MENU);
        EditText jump = (EditText) r.findViewById(R.id.jumpPage);
        assertEquals(View.VISIBLE, jump.getVisibility());
        jump.setText("5");
        jump.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitShows(r, 4); // page 5 is the second pack's second page
    }

    /** Back from the reader (after its rate-app question): the loader under it keeps the page reached as the book's bookmark. */
    @Test
    public void backKeepsThePageReachedAsTheBookmark() throws Exception {
        String user = newUser("einkrd6");
        EinkASKMuPDFActivity r = openBook(user);
        key(r, KeyEvent.KEYCODE_PAGE_DOWN);
        waitShows(r, 1);
        r.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(r.isFinishing());
        // the system hands the reader's result to the activity that started it, while that one is still open
        if (!loader.isFinishing()) loader.onActivityResult(0, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        assertEquals("1", bookValue("current_page", user, 101));
        assertTrue(loader.isFinishing());
    }

    /** The page field jumps back to page 1 (view index 0 in a book without leading extra pages). */
    @Test
    public void jumpToPage1GoesToTheFirstPage() throws Exception {
        EinkASKMuPDFActivity r = openBook(newUser("einkrd5"));
        key(r, KeyEvent.KEYCODE_PAGE_DOWN);
        waitShows(r, 1);
        key(r, KeyEvent.KEYCODE_MENU);
        EditText jump = (EditText) r.findViewById(R.id.jumpPage);
        jump.setText("1");
        jump.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitShows(r, 0);
    }

    /** Page keys at either end of the book say so and stay; a page number beyond the book jumps nowhere and clears the field. */
    @Test
    public void pageKeysStopAtTheEndsAndJumpBeyondTheBookStays() throws Exception {
        EinkASKMuPDFActivity r = openBook(newUser("einkrd4"));
        key(r, KeyEvent.KEYCODE_PAGE_UP);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Beginning of book"));
        waitShows(r, 0);

        key(r, KeyEvent.KEYCODE_MENU);
        EditText jump = (EditText) r.findViewById(R.id.jumpPage);
        jump.setText("9");
        jump.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("", jump.getText().toString());
        waitShows(r, 0);
        jump.setText("6");
        jump.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitShows(r, 5);
        key(r, KeyEvent.KEYCODE_PAGE_DOWN);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("End of book"));
        waitShows(r, 5);
        assertFalse(r.isFinishing());
    }

    /** Search forward and back finds the page holding the word; a word no page holds says so and stays put. */
    @Test
    public void searchFindsWordOrSaysNotFound() throws Exception {
        EinkASKMuPDFActivity r = openBook(newUser("einkrd2"));
        click(r, R.id.searchButton);
        EditText text = (EditText) r.findViewById(R.id.searchText);
        text.setText(ReaderApi.pageWord(6));
        click(r, R.id.searchForward);
        waitShows(r, 5);
        text.setText(ReaderApi.pageWord(2));
        click(r, R.id.searchBack);
        waitShows(r, 1);

        text.setText("nosuchword");
        click(r, R.id.searchForward);
        waitClock(() -> notFoundShown(r));
        assertEquals(1, r.currentPage);
    }

    /** The TOC button lists the book's chapters; picking one shows its page and closes the list. */
    @Test
    public void tocListsChaptersAndJumps() throws Exception {
        EinkASKMuPDFActivity r = openBook(newUser("einkrd3"));
        click(r, R.id.pdfViewTocButton);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ListView list = listIn(d.getWindow().getDecorView());
        assertNotNull(list);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Chapter 3", ((android.widget.TextView) row.findViewById(R.id.epubFontFamilyCellRowTextView)).getText().toString());
        list.performItemClick(row, 2, 2);
        waitShows(r, 4); // chapter 3 starts on page 5
        assertFalse(d.isShowing());
    }
}
