/*
 * Robolectric tests drive the e-ink screens through their real activities against the stub server,
 * checking both what the screens show and what the server, the local database and GlobalVariables
 * hold afterwards. Most tests first sign in with an inherited helper, then either reach a screen
 * through einkTabs or build it directly with start. The helpers then act on it by clicks, key
 * events and list item clicks, and drain the main looper (or wait with waitFor/waitClock) before
 * asserting. find and button search view trees depth-first, because dialogs and pickers are
 * reached through their decor view rather than by resource id, and latestAlert picks out the
 * newest real alert.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.belroto.meb.eink.EinkActivity;
import com.belroto.meb.eink.EinkAskbookandroidActivity;
import com.belroto.meb.eink.EinkCreateUserActivity;
import com.belroto.meb.eink.EinkGetApplication;
import com.belroto.meb.eink.EinkMainSettingActivity;
import com.belroto.meb.eink.EinkMyCloudActivity;
import com.belroto.meb.eink.EinkSettingActivity;
import com.belroto.meb.eink.EinkViewMyCollectionActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ShelfApi;
import stubserver.StoreApi;
import unnamed.Book2;
import unnamed.CollectionItem;
import unnamed.ShelfOptions;

/**
 * The e-ink screens' jobs: login, sign-up, shelf, cloud, collections, settings and app drawer. The shelf and the
 * setting screen run as tabs of the signed-in MainTabViewActivity (einkTabs); the others are started as their
 * callers start them, after a sign-in where the screen needs one (MainTabViewActivity, as
 * GlobalVariables.mainTabActivity, gives the scales and edit button the e-ink screens use).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EinkTest extends AppTestSupport {

    /**
     * setClass replaces any component already in the intent, so callers pass a bare Intent
     * carrying only extras. setup runs create, start and resume, and the idle afterwards runs work
     * posted during setup so the views are filled before the caller reads them.
     */
    private static <T extends android.app.Activity> T start(Class<T> c, Intent i) {
        i.setClass(RuntimeEnvironment.getApplication(), c);
        T a = Robolectric.buildActivity(c, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Fails with a ClassCastException if the view is not a TextView, and with a
     * NullPointerException if the id is not in the layout.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Pre-order search that returns the first Button whose text equals label. contentEquals
     * compares any CharSequence, so styled button text still matches. Returns null when nothing
     * matches, and callers then fail on performClick.
     */
    private static Button button(View v, String label) {
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Gives the main tab screen the e-ink build's shelf and setting tabs, with the tags and intents of
     * MainTabViewActivity.java:968-975 and 1176-1181 (this build's final AppConfig.isEinkReader gives those tags the
     * phone screens), once the phone shelf's sign-in sync is done; the e-ink shelf is the tab shown.
     */
    static MainTabViewActivity einkTabs(MainTabViewActivity m) {
        // The cast assumes the signed-in tab host's "mybook" tab is the phone MyBookActivity. It
        // is read before the tabs are cleared because afterwards the tag names the e-ink shelf.
        android.app.Activity phone = m.getLocalActivityManager().getActivity("mybook");
        waitClock(() -> !((MyBookActivity) phone).isSyncing);
        android.widget.TabHost host = m.getTabHost();
        // Removing all tabs and re-adding them under the same tags makes getActivity("mybook") and
        // getActivity("setting") return the e-ink activities. The tab added first becomes the
        // current one, which is why the shelf shows.
        host.clearAllTabs();
        host.addTab(host.newTabSpec("mybook").setIndicator("My Shelf").setContent(new Intent().setClass(m, EinkActivity.class)));
        host.addTab(host.newTabSpec("setting").setIndicator("Setting").setContent(new Intent().setClass(m, EinkMainSettingActivity.class)));
        // Lets the newly added tab activities finish starting before the tab host is handed back.
        settle();
        return m;
    }

    /** Signs in; the e-ink shelf in its tab. */
    static EinkActivity einkShelf(String user) {
        // The cast holds only because einkTabs put EinkActivity under the "mybook" tag. Callers
        // that need books on the shelf stock the user before calling.
        return (EinkActivity) einkTabs(signIn(user, "secret3")).getLocalActivityManager().getActivity("mybook");
    }


    /**
     * Pre-order search that checks v itself before its children and returns the first view of the
     * type, subclasses included. For example, asking for TextView would also match an EditText.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * ProgressDialog extends AlertDialog, so without the filter a sign-in or sync spinner would
     * count as the alert. Returning null for hidden dialogs lets waitFor keep polling until a real
     * alert is up.
     */
    private static AlertDialog latestAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }


    /** The e-ink login form: a wrong password shows the app's failure alert, the right one opens the main tabs. */
    @Test
    public void einkLoginRejectsWrongPasswordThenSignsIn() {
        EinkAskbookandroidActivity a = start(EinkAskbookandroidActivity.class, new Intent());
        EditText password = (EditText) a.findViewById(R.id.passwordEditText);
        ((EditText) a.findViewById(R.id.usernameEditText)).setText("reader1");
        password.setText("wrong");
        // IME_ACTION_GO submits the form the way the keyboard's Go key does, without tapping a
        // button.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> latestAlert() != null);
        AlertDialog alert = latestAlert();
        // The title is compared with the app's own string exactly as written in the code.
        assertEquals("\u0e25\u0e07\u0e0a\u0e37\u0e48\u0e2d\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27!",
                shadowOf(alert).getTitle().toString());
        assertEquals("Username or password is invalid.", shadowOf(alert).getMessage().toString());
        alert.dismiss();
        // A failed login must not start any screen.
        assertEquals(null, shadowOf(a).peekNextStartedActivity());

        // The test expects this password to be accepted for reader1, so a MainTabViewActivity
        // start follows.
        password.setText("secret1");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainTabViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The e-ink shelf: synced books in pages (4 a page as a list, 9 as a grid), page buttons and keys, sort kept, long-press menu. */
    @Test
    public void einkShelfPagesSortsAndShowsBookMenu() throws Exception {
        String user = newUser("einkshelf");
        // Gives the user ten catalog books, ids 1001 to 1010.
        for (int id = 1001; id <= 1010; id++) StoreApi.Catalog.ownedBy(user).put(id, false);
        EinkActivity shelf = einkShelf(user);
        click(shelf, R.id.syncMybookButton);
        final AbsListView books = (AbsListView) shelf.findViewById(shelf.isListMode ? R.id.bookListView : R.id.bookGridView);
        final int perPage = shelf.isListMode ? 4 : 9;
        // Ceiling division over the ten books. As a list, (10 + 3) / 4 = 3 pages; as a grid, (10 +
        // 8) / 9 = 2 pages.
        int pages = (10 + perPage - 1) / perPage;
        // The first page holds a full page of books, because ten is more than either page size.
        waitFor(() -> books.getCount() == perPage && !shelf.isSyncing);
        // Page 1 has no previous arrow, and a next arrow because there is more than one page.
        assertEquals("  1/" + pages + " >", text(shelf, R.id.currentPageTextNumber));

        click(shelf, R.id.nextPageButton);
        // In list mode page 2 of 3 still has a next arrow. In grid mode page 2 of 2 puts two
        // spaces where the arrow would be.
        assertEquals("< 2/" + pages + (pages > 2 ? " >" : "  "), text(shelf, R.id.currentPageTextNumber));
        click(shelf, R.id.previousPageButton);
        // Goes back to page 1 and then turns forward with PAGE_DOWN sent to the book list, not the
        // page button. The key is sent as ACTION_UP, so the expected page 2 shows the shelf turns
        // pages on key release.
        books.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_DOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("< 2/" + pages + (pages > 2 ? " >" : "  "), text(shelf, R.id.currentPageTextNumber));

        click(shelf, R.id.showSortButton);
        ListView sorts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewEinkDialogListView);
        // The sort dialog offers five options, and the one at index 1 is expected to be Title.
        assertEquals(5, sorts.getCount());
        sorts.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Title", ShelfOptions.getDefaultSortOption().label);
        // Changing the sort takes the shelf back to page 1.
        assertEquals("  1/" + pages + " >", text(shelf, R.id.currentPageTextNumber));
        String first = ((Book2) books.getItemAtPosition(0)).getTitle();
        String second = ((Book2) books.getItemAtPosition(1)).getTitle();
        // The first two titles must be in order ignoring case; equal titles pass through the <=
        // comparison.
        assertTrue(first + " before " + second, first.compareToIgnoreCase(second) <= 0);
        // The chosen sort is also stored in the user's database row, so it survives a restart.
        assertEquals("Title", userValue("sort_book_by", user));

        // Calls the long-click listener directly instead of simulating a press. Row 0 must already
        // be laid out as a child for getChildAt to return it.
        books.getOnItemLongClickListener().onItemLongClick(books, books.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ListView actions = find(menu.getWindow().getDecorView(), ListView.class);
        // The book menu has four actions. The second action's label is compared with the app's
        // string as written in the code.
        assertEquals(4, actions.getCount());
        assertEquals("\u0e22\u0e49\u0e32\u0e22\u0e44\u0e1b\u0e17\u0e35\u0e48\u0e04\u0e25\u0e32\u0e27\u0e14\u0e4c",
                ((TextView) actions.getChildAt(1).findViewById(R.id.actionTextView_eink)).getText().toString());
        menu.dismiss();
    }

    /** A book downloaded from its shelf row opens in the PDF reader when tapped. */
    @Test
    public void einkShelfOpensDownloadedBook() throws Exception {
        // stock gives the user two books, one of them book 101, which is why the list waits for
        // two rows.
        String user = stock(newUser("einkopen"));
        EinkActivity shelf = einkShelf(user);
        click(shelf, R.id.syncMybookButton);
        final ListView list = (ListView) shelf.findViewById(R.id.bookListView);
        waitFor(() -> list.getCount() == 2 && !shelf.isSyncing);
        assertTrue(shelf.isListMode);
        // Finds which of the two rows holds book 101, since the shelf order is not fixed.
        int p = ((Book2) list.getItemAtPosition(0)).bookId == 101 ? 0 : 1;
        View row = list.getAdapter().getView(p, null, list);
        row.findViewById(R.id.buttonDownload).performClick();
        // waitClock advances time until the download writes a non-empty download_date for the
        // book.
        waitClock(() -> bookValue("download_date", user, 101) != null && !bookValue("download_date", user, 101).isEmpty());
        // The downloaded pack must exist as a non-empty file under the user's storage folder for
        // book 101.
        assertTrue(new java.io.File(unnamed.AppConfig.storageDir + user + "/101", "0000000101_0.meb").length() > 0);

        p = ((Book2) list.getItemAtPosition(0)).bookId == 101 ? 0 : 1; // the download may re-sort the shelf (recent first)
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        waitClock(() -> shadowOf(shelf).peekNextStartedActivity() != null);
        Intent reader = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ASKPdfViewerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(101, reader.getIntExtra("bookId", 0));
        // bookOpened records that the shelf launched a book.
        assertTrue(shelf.bookOpened);
    }

    /** Edit mode, select a book, Move -> "move to cloud", confirm: the server moves it to the user's cloud. */
    @Test
    public void einkShelfMovesSelectedBookToCloud() throws Exception {
        String user = stock(newUser("einkmove"));
        EinkActivity shelf = einkShelf(user);
        click(shelf, R.id.syncMybookButton);
        final AbsListView books = (AbsListView) shelf.findViewById(shelf.isListMode ? R.id.bookListView : R.id.bookGridView);
        waitFor(() -> books.getCount() == 2 && !shelf.isSyncing);
        // Moves the main looper's clock on by one second so tasks posted with a delay up to that
        // run before edit mode starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        shelf.toggleEditMode();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.editMenuBar).getVisibility());
        final int bookId = ((Book2) books.getItemAtPosition(0)).bookId;
        // In edit mode an item click selects the book instead of opening it.
        books.performItemClick(books.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The Move button appears only once a book is selected.
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.editButtonMove).getVisibility());

        click(shelf, R.id.editButtonMove);
        ListView targets = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewEinkDialogListView);
        // The first move target is the cloud.
        assertEquals("cloud", targets.getItemAtPosition(0));
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = latestAlert();
        assertEquals("Move to Cloud", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server side proves the move: the book is in the deleted set and no longer in the
        // owned set.
        waitFor(() -> ShelfApi.shelf(user).deleted.contains(bookId));
        assertFalse(ShelfApi.shelf(user).owned.contains(bookId));
        // Locally the book leaves bookMap and the shelf shrinks from two rows to one.
        waitFor(() -> !GlobalVariables.bookMap.containsKey(bookId) && books.getCount() == 1);
    }

    /** The e-ink cloud lists the user's deleted books in pages, and a restore puts one back on the shelf. */
    @Test
    public void einkCloudListsDeletedBooksAndRestoresOne() throws Exception {
        String user = stock(newUser("einkcloud"));
        signIn(user, "secret3");
        EinkMyCloudActivity cloud = start(EinkMyCloudActivity.class, new Intent());
        final GridView grid = (GridView) cloud.findViewById(R.id.bookGridView);
        // Also waits for a positive id on the first item, so the id read below belongs to a loaded
        // book.
        waitFor(() -> grid.getCount() == 2 && ((Book2) grid.getItemAtPosition(0)).bookId > 0);
        // Two books fit on one page, so the page label shows neither arrow.
        assertEquals(" 1/1  ", text(cloud, R.id.currentPageTextNumber));
        final int bookId = ((Book2) grid.getItemAtPosition(0)).bookId;
        assertTrue(ShelfApi.shelf(user).deleted.contains(bookId));

        // Calls the restore method directly rather than going through its button.
        cloud.userRestoreDeletedBook(bookId);
        // The restored book leaves the cloud grid, and on the server it moves from deleted back to
        // owned.
        waitFor(() -> grid.getCount() == 1);
        assertTrue(ShelfApi.shelf(user).owned.contains(bookId));
        assertFalse(ShelfApi.shelf(user).deleted.contains(bookId));
        waitFor(() -> latestAlert() != null);
        assertEquals("Book sucessfully restored", shadowOf(latestAlert()).getTitle().toString());
    }

    /** Rule: on the e-ink cloud the keyboard's Done in the search box is no search (it used to throw), and Back on the book grid closes the screen. */
    @Test
    public void einkCloudSearchDoneAndBackKey() throws Exception {
        signIn(stock(newUser("einkkeys")), "secret3");
        EinkMyCloudActivity cloud = start(EinkMyCloudActivity.class, new Intent());
        final GridView grid = (GridView) cloud.findViewById(R.id.bookGridView);
        waitFor(() -> grid.getCount() == 2);
        ((EditText) cloud.findViewById(R.id.searchMyBookEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Focus goes to the grid so the Back key events reach it.
        grid.requestFocus();
        // Both the down and the up event are sent through the decor view because Back handling can
        // act on either one.
        cloud.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        cloud.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(cloud.isFinishing());
    }

    /** A grid cell reused for another book shows that book's title. */
    @Test
    public void einkCloudReusedCellShowsItsBooksTitle() throws Exception {
        // Reuses the stocked user's two cloud books.
        signIn(stock(newUser("einkreuse")), "secret3");
        EinkMyCloudActivity cloud = start(EinkMyCloudActivity.class, new Intent());
        final GridView grid = (GridView) cloud.findViewById(R.id.bookGridView);
        waitFor(() -> grid.getCount() == 2 && ((Book2) grid.getItemAtPosition(0)).bookId > 0);
        // Passes row 0's view as the convert view for row 1, as a grid does when it recycles a
        // cell. The title must then be row 1's, not row 0's.
        View cell = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
        assertEquals(((Book2) grid.getItemAtPosition(1)).getTitle(), ((TextView) cell.findViewById(R.id.bookName)).getText().toString());
    }

    /** Opens the picker's New/Rename dialog with the given button, types the name and presses OK. */
    private static void nameCollection(View opener, String name) {
        opener.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The name dialog is searched through its decor view because its fields are reached by
        // type and label rather than by id.
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(content, EditText.class).setText(name);
        // button returns null if the label differs from the dialog's, and performClick then fails.
        button(content, "\u0e15\u0e01\u0e25\u0e07").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The e-ink collection picker: new, rename and delete a collection, then pick one (its id and name go back). */
    @Test
    public void einkCollectionsNewRenameDeleteAndPick() throws Exception {
        signIn(newUser("einkcoll"), "secret3");
        EinkViewMyCollectionActivity picker = start(EinkViewMyCollectionActivity.class, new Intent());
        View root = picker.getWindow().getDecorView();
        nameCollection(button(root, "\u0e2a\u0e23\u0e49\u0e32\u0e07"), "Holiday");
        nameCollection(button(root, "\u0e2a\u0e23\u0e49\u0e32\u0e07"), "Work");
        // Collections keep their creation order, so Holiday is first.
        assertEquals(2, picker.collections.size());
        assertEquals("Holiday", picker.collections.get(0).collectionName);

        // This button switches the picker into edit mode, where rows show rename and delete
        // buttons.
        button(root, "\u0e41\u0e01\u0e49\u0e44\u0e02").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is looked up by a literal view id, not an R.id constant.
        ListView list = (ListView) picker.findViewById(1003);
        nameCollection(list.getAdapter().getView(0, null, list).findViewById(R.id.renamecollectionButton), "Trips");
        assertEquals("Trips", picker.collections.get(0).collectionName);
        // Deletes row 1 (Work), leaving only the renamed Trips.
        list.getAdapter().getView(1, null, list).findViewById(R.id.deletecollectionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, picker.collections.size());
        // Reads the database directly, proving that the rename and the delete were both written
        // and not only applied in memory.
        Cursor c = GlobalVariables.dbHelper.getReadableDatabase()
                .rawQuery("SELECT collection_name FROM collections WHERE user_name = ?", new String[]{"einkcoll"});
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("Trips", c.getString(0));
        c.close();

        // Leaves edit mode so that the next item click picks a collection instead of editing it.
        button(root, "\u0e40\u0e2a\u0e23\u0e47\u0e08").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The item is captured before the click because picking finishes the activity.
        CollectionItem item = picker.collections.get(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // -1 as the default tells a missing extra apart from a real collection id.
        assertEquals(item.collectionId, shadowOf(picker).getResultIntent().getIntExtra("collection_id", -1));
        assertEquals("Trips", shadowOf(picker).getResultIntent().getStringExtra("collection_name"));
    }

    /** E-ink settings rows: "Screen Refresh PDF" stores the chosen page count, "Sort My Shelf by" the chosen sort. */
    @Test
    public void einkSettingsRowsAreKept() throws Exception {
        String user = newUser("einkset");
        signIn(user, "secret3");
        // The "setting type" extra decides which rows the settings screen lists.
        EinkSettingActivity advance = start(EinkSettingActivity.class, new Intent().putExtra("setting type", "advance setting"));
        ListView rows = (ListView) advance.findViewById(R.id.menuListView);
        assertEquals("Screen Refresh PDF", rows.getItemAtPosition(2));
        rows.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewEinkDialogListView);
        // Screen Refresh PDF offers three choices; the one at index 1 is expected to store 5.
        assertEquals(3, choices.getCount());
        choices.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The choice must reach both the user's database row and the in-memory UserSettings
        // singleton.
        assertEquals(5, Integer.parseInt(userValue("refresh_pdf_page", user)));
        assertEquals(5, unnamed.UserSettings.getInstance().getRefreshPdfPage());

        EinkSettingActivity shelfSettings = start(EinkSettingActivity.class, new Intent().putExtra("setting type", "my shelf setting"));
        ListView shelfRows = (ListView) shelfSettings.findViewById(R.id.menuListView);
        assertEquals("Sort My Shelf by", shelfRows.getItemAtPosition(0));
        shelfRows.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView sorts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewEinkDialogListView);
        // The sort at index 2 in this dialog is expected to be Author.
        sorts.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Author", userValue("sort_book_by", user));
    }

    /** The e-ink setting tab's rows: sub-settings and "Contact Us" open their screens, "Sync My Shelf" brings the server's books to the shelf tab, "Logout" signs out. */
    @Test
    public void einkMainSettingRowsDoTheirJobs() throws Exception {
        String user = newUser("einkmain");
        MainTabViewActivity tabs = einkTabs(signIn(user, "secret3"));
        // The token is captured now because logout clears it; it is used afterwards to check that
        // the server forgot it.
        String token = GlobalVariables.userProfile.filePath;
        EinkActivity shelf = (EinkActivity) tabs.getLocalActivityManager().getActivity("mybook");
        EinkMainSettingActivity main = (EinkMainSettingActivity) openTab(tabs, "setting");
        // The label's prefix is compared with the app's string exactly as written in the code.
        assertEquals("ชื่อยูเซอร์: einkmain", text(main, R.id.usernameTextView));
        ListView rows = (ListView) main.findViewById(R.id.menuListView);
        // Rows are found by label, so a change in row order does not break the test. A missing
        // label leaves -1 and the click misses.
        int advance = -1, contact = -1, sync = -1, logout = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if ("Advance Setting".equals(rows.getItemAtPosition(i))) advance = i;
            if ("Contact Us".equals(rows.getItemAtPosition(i))) contact = i;
            if ("Sync My Shelf".equals(rows.getItemAtPosition(i))) sync = i;
            if ("Logout".equals(rows.getItemAtPosition(i))) logout = i;
        }
        rows.performItemClick(null, advance, advance);
        // getNextStartedActivity removes the intent it returns, so the next call sees the Contact
        // Us start.
        Intent sub = shadowOf(main).getNextStartedActivity();
        assertEquals(EinkSettingActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals("advance setting", sub.getStringExtra("setting type"));
        rows.performItemClick(null, contact, contact);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewClientActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(unnamed.AppConfig.contactUrl, web.getStringExtra("url"));

        StoreApi.Catalog.ownedBy(user).put(1001, false); // the store adds a book to the user's shelf
        // Before the sync the new book is not known locally.
        assertFalse(GlobalVariables.bookMap != null && GlobalVariables.bookMap.containsKey(1001));
        // callsSince(before) looks only at requests made after this count, so earlier syncs cannot
        // satisfy the wait.
        int before = server.received.size();
        rows.performItemClick(null, sync, sync);
        // The sync row switches the tab host to the shelf tab at once, before the request
        // finishes.
        assertEquals("mybook", tabs.getTabHost().getCurrentTabTag());
        final AbsListView books = (AbsListView) shelf.findViewById(shelf.isListMode ? R.id.bookListView : R.id.bookGridView);
        // The shelf must have called the sync endpoint and now list exactly the one new book.
        waitFor(() -> callsSince(before).contains("MyBook/syncMyBooks") && books.getCount() == 1 && !shelf.isSyncing);
        assertTrue(GlobalVariables.bookMap.containsKey(1001));

        // Switches back to the setting tab because the sync moved the tab host to the shelf.
        tabs.getTabHost().setCurrentTabByTag("setting");
        rows.performItemClick(null, logout, logout);
        assertEquals("mybook", tabs.getTabHost().getCurrentTabTag());
        // The login screen is started from the application context, so it is looked for on the
        // application's shadow.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AskbookandroidActivity.class.getName(), login.getComponent().getClassName()); // the e-ink build's EinkAskbookandroidActivity: MyBookActivity.java:513
        assertTrue(login.getBooleanExtra("isFromMybook", false));
        // After logout the server no longer maps the old token to any user, and the local row's
        // token is emptied.
        assertEquals(null, server.tokenUser(token));
        assertEquals("", userValue("enc_token", user));
        // Logout also finishes the shelf activity.
        assertTrue(shelf.isFinishing());
    }

    /** The three-page e-ink sign-up creates the user on the server. */
    @Test
    public void einkSignUpCreatesUser() {
        EinkCreateUserActivity form = start(EinkCreateUserActivity.class, new Intent());
        // Submit stays hidden until the last of the three form pages.
        assertEquals(View.GONE, form.findViewById(R.id.submitButton).getVisibility());
        ((EditText) form.findViewById(R.id.usernameEditText)).setText("einknew");
        ((EditText) form.findViewById(R.id.passwordEditText)).setText("pass1234");
        ((EditText) form.findViewById(R.id.confirmPasswordEditText)).setText("pass1234");
        ((EditText) form.findViewById(R.id.emailEditText)).setText("einknew@mail.example");
        ((EditText) form.findViewById(R.id.displayNameEditText)).setText("Eink New");
        click(form, R.id.nextPageCreateButton);
        ((EditText) form.findViewById(R.id.firstnameEditText)).setText("Ein");
        ((EditText) form.findViewById(R.id.lastnameEditText)).setText("New");
        click(form, R.id.nextPageCreateButton);
        assertEquals(View.VISIBLE, form.findViewById(R.id.submitButton).getVisibility());
        ((android.widget.RadioButton) form.findViewById(R.id.maleRadioButton)).setChecked(true);
        click(form, R.id.submitButton);
        waitFor(() -> server.users.containsKey("einknew"));
        JSONObject u = server.users.get("einknew");
        assertEquals("einknew@mail.example", u.optString("email"));
        assertEquals("Eink New", u.optString("display_name"));
        // Checking the male radio button sends gender "1".
        assertEquals("1", u.optString("gender"));
    }

    /** The e-ink app drawer lists the launcher apps 16 a page; the arrow turns the page. */
    @Test
    public void einkAppDrawerListsAppsInPages() {
        // Registers twenty launcher entries, each with its own package, activity name and label.
        for (int k = 0; k < 20; k++) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = "com.example.app" + k;
            ri.activityInfo.name = "com.example.app" + k + ".Main";
            ri.activityInfo.applicationInfo = new ApplicationInfo();
            ri.activityInfo.applicationInfo.packageName = ri.activityInfo.packageName;
            ri.nonLocalizedLabel = "App " + k;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        }
        EinkGetApplication drawer = start(EinkGetApplication.class, new Intent());
        GridView apps = (GridView) drawer.findViewById(R.id.apps_grid_view);
        // The total is read from the package manager, not assumed to be twenty, so any other
        // launcher entries are counted too.
        int total = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0).size();
        // The first page shows 16 apps, and "  1/2 >" holds only while the total is between 17 and
        // 32.
        assertEquals(16, apps.getCount());
        assertEquals("  1/2 >", text(drawer, R.id.currentPageTextView));
        click(drawer, R.id.nextApplicationPage);
        // The second page holds the remainder, four when there are exactly twenty entries.
        assertEquals(total - 16, apps.getCount());
        assertEquals("< 2/2  ", text(drawer, R.id.currentPageTextView));
    }
    /** Rule: in "My Shelf Option" a choice is stored, while the dialog's "Cancel" row keeps the stored option (it used to store 2 = grid). */
    @Test
    public void einkShelfOptionCancelKeepsTheChoice() throws Exception {
        String user = newUser("einkopt");
        signIn(user, "secret3");
        EinkSettingActivity shelfSettings = start(EinkSettingActivity.class, new Intent().putExtra("setting type", "my shelf setting"));
        ListView rows = (ListView) shelfSettings.findViewById(R.id.menuListView);
        // Row 1 of the shelf settings is My Shelf Option.
        assertEquals("My Shelf Option", rows.getItemAtPosition(1));
        rows.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewEinkDialogListView)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Integer.parseInt(userValue("show_as_list", user)));
        assertTrue(GlobalVariables.userProfile.showPrice);

        rows.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog options = ShadowDialog.getLatestDialog();
        ((ListView) options.findViewById(R.id.listviewEinkDialogListView)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(options.isShowing());
        assertEquals(1, Integer.parseInt(userValue("show_as_list", user)));
        assertTrue(GlobalVariables.userProfile.showPrice);
    }

    /** Error path: signing up with a taken username shows the app's "Registration failed!" alert and creates nobody. */
    @Test
    public void einkSignUpRejectsTakenUsername() {
        // The user count is taken before sign-up, so the check can show that no account was added.
        int users = server.users.size();
        EinkCreateUserActivity form = start(EinkCreateUserActivity.class, new Intent());
        ((EditText) form.findViewById(R.id.usernameEditText)).setText("reader1");
        ((EditText) form.findViewById(R.id.passwordEditText)).setText("pass1234");
        ((EditText) form.findViewById(R.id.confirmPasswordEditText)).setText("pass1234");
        ((EditText) form.findViewById(R.id.emailEditText)).setText("someone.else@mail.example");
        ((EditText) form.findViewById(R.id.displayNameEditText)).setText("Someone");
        // Clicks through both form pages without filling names, so the server's answer about the
        // username decides the result.
        click(form, R.id.nextPageCreateButton);
        click(form, R.id.nextPageCreateButton);
        click(form, R.id.submitButton);
        waitFor(() -> latestAlert() != null);
        assertEquals("Registration failed!", shadowOf(latestAlert()).getTitle().toString());
        assertEquals(users, server.users.size());
        // The existing account keeps its own email, so the taken username overwrote nothing.
        assertEquals("reader1@mail.example", server.users.get("reader1").optString("email"));
    }

    /** Rule: Move opens its dialog only for a selection (an empty selection used to throw in the click handler). */
    @Test
    public void einkMoveWithoutSelectionOpensNothing() throws Exception {
        EinkActivity shelf = einkShelf(stock(newUser("einknosel")));
        click(shelf, R.id.syncMybookButton);
        final AbsListView books = (AbsListView) shelf.findViewById(shelf.isListMode ? R.id.bookListView : R.id.bookGridView);
        waitFor(() -> books.getCount() == 2 && !shelf.isSyncing);
        shelf.toggleEditMode();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is captured before the click. The check below passes if no newer
        // dialog appeared or if the newest one is not showing.
        Dialog before = ShadowDialog.getLatestDialog();
        shelf.findViewById(R.id.editButtonMove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing());
    }
}
