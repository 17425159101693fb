package com.belroto.meb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import com.artifex.mupdf.ASKMuPDFActivity;
import com.artifex.mupdf.ReaderView;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.Book2;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends AppTestSupport {

    @Before
    public void installedApp() throws Exception {
        GlobalVariables.bookMap = null;
        // the host's part of an installed app: its native library folder, holding the PDF renderer library the shelf checks for
        android.content.pm.ApplicationInfo ai = org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo();
        if (ai.nativeLibraryDir == null) ai.nativeLibraryDir = new File(ai.dataDir, "lib").getAbsolutePath();
        new File(ai.nativeLibraryDir).mkdirs();
        new File(ai.nativeLibraryDir, "libmupdf.so").createNewFile();
    }

    /** A user of the test's own (password secret3) owning the seed books. */
    static String newUser(String name) throws Exception {
        JSONObject r = new JSONObject(server.users.get("reader3").toString());
        r.put("user_id", String.valueOf(8000 + Math.abs(name.hashCode() % 1000))).put("display_name", name);
        server.users.put(name, r);
        return name;
    }

    static void waitClock(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out waiting");
    }

    static AbsListView shownView(MyBookActivity s) {
        View lv = s.findViewById(R.id.bookListView);
        return (AbsListView) (lv.getVisibility() == View.VISIBLE ? lv : s.findViewById(R.id.bookGridView));
    }

    static boolean shows(MyBookActivity s, int bookId) {
        Adapter a = shownView(s).getAdapter();
        if (a == null) return false;
        for (int i = 0; i < a.getCount(); i++) if (a.getItem(i) instanceof Book2 && ((Book2) a.getItem(i)).bookId == bookId) return true;
        return false;
    }

    static MyBookActivity shelfOf(String user, String password) {
        MainTabViewActivity m = signIn(user, password);
        MyBookActivity shelf = (MyBookActivity) openTab(m, "mybook");
        waitFor(() -> shows(shelf, 101) && shows(shelf, 102));
        return shelf;
    }

    static void tapBook(MyBookActivity s, int bookId) {
        AbsListView v = shownView(s);
        Adapter a = v.getAdapter();
        for (int p = 0; p < a.getCount(); p++)
            if (a.getItem(p) instanceof Book2 && ((Book2) a.getItem(p)).bookId == bookId) {
                v.performItemClick(a.getView(p, null, v), p, p);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("book " + bookId + " not shown");
    }

    /** Follows the activities started from a: the next one started is built, set up and returned. */
    static Activity next(Activity a) {
        waitClock(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            return Robolectric.buildActivity(c, i).setup().get();
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    static String bookValue(String column, String user, int bookId) {
        Cursor c = GlobalVariables.dbHelper.getReadableDatabase().rawQuery("SELECT " + column + " FROM mybooks WHERE user_name = ? AND book_id = ?",
                new String[] {user, String.valueOf(bookId)});
        try { return c.moveToFirst() ? c.getString(0) : null; } finally { c.close(); }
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
        View v = r.c == null ? null : r.c.getDisplayedView();
        // a page view holds its page's number within its pack (3 pages a pack)
        return r.c.getDisplayedViewIndex() == index && v instanceof com.artifex.mupdf.PageView && ((com.artifex.mupdf.PageView) v).f
                && ((com.artifex.mupdf.PageView) v).k() == index % 3;
    }

    /** The page the PDF reader shows (0-based) and its drawn picture. */
    static com.artifex.mupdf.PageView shownPage(ASKMuPDFActivity r) {
        waitClock(() -> r.c.getDisplayedView() instanceof com.artifex.mupdf.PageView && ((com.artifex.mupdf.PageView) r.c.getDisplayedView()).f);
        return (com.artifex.mupdf.PageView) r.c.getDisplayedView();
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

    static void goBack(Activity a) {
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // job 1
    @Test
    public void pdfOpensTurnsJumpsAndResumes() throws Exception {
        String user = newUser("rdpdf1");
        MyBookActivity shelf = shelfOf(user, "secret3");
        ASKMuPDFActivity r = openPdf(shelf);
        assertEquals(6, r.U);
        com.artifex.mupdf.PageView page = shownPage(r);
        assertEquals(0, r.c.getDisplayedViewIndex());
        assertTrue("page 1 shows its text", savePng(page.getEntireBitmap(), "reader-pdf-page1.png") > 100);
        r.c.moveToNext();
        waitClock(() -> showing(r, 1));
        assertEquals(1, r.T);
        r.c.moveToPrevious();
        waitClock(() -> showing(r, 0));
        android.widget.EditText jump = (android.widget.EditText) r.findViewById(R.id.jumpPage);
        jump.setText("5");
        jump.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        waitClock(() -> showing(r, 4));
        savePng(shownPage(r).getEntireBitmap(), "reader-pdf-page5.png");
        goBack(r);
        assertTrue(r.isFinishing());
        assertEquals("4", bookValue("current_page", user, 101));
        ASKMuPDFActivity again = openPdf(shelf);
        waitClock(() -> showing(again, 4));
    }
}
