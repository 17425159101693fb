package com.belroto.meb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import stubserver.StubServer;

/** Test helper: the store server stand-in up, and waiting for the app's background calls. */
public abstract class AppTestSupport {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    /**
     * Each test is a fresh start of the app's process on a fresh server: Robolectric gives it new data
     * folders but keeps the app's static fields, so the ones that hold the last process's paths and user
     * are set anew; the server stand-in drops what users did in earlier tests.
     */
    @org.junit.Before
    public void freshProcess() throws Exception {
        server.resetUsers();
        java.lang.reflect.Field f = unnamed.UserDatabaseHelper.class.getDeclaredField("databasePath");
        f.setAccessible(true);
        f.set(null, unnamed.AppConfig.getDatabaseDir());
        GlobalVariables.userProfile = null;
        java.lang.reflect.Field list = GlobalVariables.class.getDeclaredField("useStoreAsList");
        list.setAccessible(true);
        list.set(null, null);
        GlobalVariables.bookMap = null;
        MyBookActivity.activityStarted = false;
        MyBookActivity.isPackOpen = false;
        MyBookActivity.currentCollectionId = 0;
        MainTabViewActivity.currentCollectionId = 0;
        // the host's part of an installed app: its native library folder, with the PDF library the shelf checks for
        android.content.pm.ApplicationInfo ai = org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo();
        if (ai.nativeLibraryDir == null) ai.nativeLibraryDir = new java.io.File(ai.dataDir, "lib").getAbsolutePath();
        new java.io.File(ai.nativeLibraryDir).mkdirs();
        new java.io.File(ai.nativeLibraryDir, "libmupdf.so").createNewFile();
        // a device's ANDROID_ID, and the phone-state permission the manifest asks for, granted
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e3f");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out waiting");
    }

    /** Signs in from the launcher's form and returns the main tabs it opens, set up. */
    protected static MainTabViewActivity signIn(String user, String password) {
        AskbookandroidActivity a = Robolectric.buildActivity(AskbookandroidActivity.class).setup().get();
        ((android.widget.EditText) a.findViewById(R.id.usernameEditText)).setText(user);
        ((android.widget.EditText) a.findViewById(R.id.passwordEditText)).setText(password);
        click(a, R.id.loginButton);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        android.content.Intent next = shadowOf(a).getNextStartedActivity();
        MainTabViewActivity m = Robolectric.buildActivity(MainTabViewActivity.class, next).setup().get();
        settle();
        return m;
    }

    /**
     * Waits until the app is quiet: no background task running or queued and nothing due on the main looper
     * (e.g. the shelf's sync that sign-in starts, which closes the shared database and shows its own dialogs).
     */
    protected static void settle() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Selects a tab of a tab screen; its activity (started by the host's TabHost) is returned. */
    protected static Activity openTab(android.app.TabActivity host, String tag) {
        host.getTabHost().setCurrentTabByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        return host.getLocalActivityManager().getActivity(tag);
    }

    /** A user of the test's own (password secret3), whose server data the test may change. */
    protected static String newUser(String name) throws Exception {
        stubserver.UsersApi.addUser(server, name, "secret3", name + "@mail.example");
        return name;
    }

    /** A test's own grant of a stocked shelf: 101 (PDF) and 102 (EPUB) on the user's shelf, 103 (paid) and 104 (free) in the cloud, 105 queued to borrow. */
    protected static String stock(String user) {
        stubserver.ShelfApi.Shelf sh = stubserver.ShelfApi.shelf(user);
        sh.owned.addAll(java.util.List.of(101, 102));
        sh.deleted.addAll(java.util.List.of(103, 104));
        stubserver.ShelfApi.queue(user, 105);
        return user;
    }

    /** Runs the main looper, its clock moving on (polls post themselves with a delay), until the condition holds. */
    protected static void waitClock(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out waiting");
    }

    /** The server calls received after the first n (a copy: the server adds while a test reads). */
    protected static java.util.List<String> callsSince(int n) {
        java.util.List<String> all = new java.util.ArrayList<>(server.received);
        return all.subList(n, all.size());
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A column of the user's row in the local users table (null when there is none). */
    protected static String userValue(String column, String user) {
        try (android.database.Cursor c = GlobalVariables.dbHelper.getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM users WHERE user_name = ?", new String[] {user})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A column of the user's mybooks row of the book (null when there is none). */
    protected static String bookValue(String column, String user, int bookId) {
        try (android.database.Cursor c = GlobalVariables.dbHelper.getReadableDatabase().rawQuery(
                "SELECT " + column + " FROM mybooks WHERE user_name = ? AND book_id = ?", new String[] {user, String.valueOf(bookId)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The shelf's list or grid, whichever it shows. */
    protected static android.widget.AbsListView shownView(MyBookActivity s) {
        View lv = s.findViewById(R.id.bookListView);
        return (android.widget.AbsListView) (lv.getVisibility() == View.VISIBLE ? lv : s.findViewById(R.id.bookGridView));
    }

    /** Ids of the real books the shelf shows, in order. */
    protected static java.util.List<Integer> shown(MyBookActivity s) {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        android.widget.Adapter a = shownView(s).getAdapter();
        if (a == null) return ids;
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof unnamed.Book2 && ((unnamed.Book2) o).bookId > 0) ids.add(((unnamed.Book2) o).bookId);
        }
        return ids;
    }

    /** The book's position in the shelf's list or grid. */
    protected static int position(MyBookActivity s, int bookId) {
        android.widget.Adapter a = shownView(s).getAdapter();
        for (int i = 0; i < a.getCount(); i++) if (a.getItem(i) instanceof unnamed.Book2 && ((unnamed.Book2) a.getItem(i)).bookId == bookId) return i;
        throw new AssertionError("book " + bookId + " not shown");
    }

    /** Taps the book on the shelf. */
    protected static void tapBook(MyBookActivity s, int bookId) {
        android.widget.AbsListView v = shownView(s);
        int p = position(s, bookId);
        v.performItemClick(v.getAdapter().getView(p, null, v), p, p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in and returns the shelf tab once it shows the books the server holds for the user. */
    protected static MyBookActivity shelfOf(String user, String password) {
        MainTabViewActivity m = signIn(user, password);
        MyBookActivity shelf = (MyBookActivity) openTab(m, "mybook");
        java.util.List<Integer> owned = new java.util.ArrayList<>(stubserver.ShelfApi.shelf(user).owned);
        waitFor(() -> !shown(shelf).isEmpty() && shown(shelf).containsAll(owned));
        return shelf;
    }

    /** Picks the item at the position in the dialog's list. */
    protected static void pick(android.app.Dialog d, int position) {
        android.widget.ListView list = findList((android.view.ViewGroup) d.getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first list in a view tree. */
    protected static android.widget.ListView findList(android.view.ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof android.widget.ListView) return (android.widget.ListView) c;
            if (c instanceof android.view.ViewGroup) { android.widget.ListView l = findList((android.view.ViewGroup) c); if (l != null) return l; }
        }
        return null;
    }
}
