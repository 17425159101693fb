package com.belroto.meb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import unnamed.Book2;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest extends AppTestSupport {

    // job 1
    @Test
    public void shelfListsSortsFiltersAndSearches() throws Exception {
        String user = stock(newUser("shelfsort"));
        stubserver.ShelfApi.grant(user, 108); // a later id with an older buy date than 101/102
        MyBookActivity shelf = shelfOf(user, "secret3");
        waitFor(() -> shown(shelf).size() == 3);
        boolean wasList = shelf.isListMode;
        click(shelf, R.id.isShowAsListButton); // list <-> grid, kept in users.show_as_list
        assertEquals(!wasList, shelf.isListMode);
        assertEquals(wasList ? "0" : "1", userValue("show_as_list", user));
        assertEquals(View.VISIBLE, shelf.findViewById(wasList ? R.id.bookGridView : R.id.bookListView).getVisibility());
        assertEquals(Arrays.asList(101, 102, 108), sorted(shown(shelf)));

        click(shelf, R.id.showSortButton); // this build's sort menu: 0 latest issue, 1 recent activity
        pick(ShadowDialog.getLatestDialog(), 1);
        List<String> dates = new ArrayList<>();
        for (int id : shown(shelf)) dates.add(GlobalVariables.bookMap.get(id).getLatestDate());
        List<String> newestFirst = new ArrayList<>(dates);
        newestFirst.sort(java.util.Collections.reverseOrder());
        assertEquals(newestFirst, dates);
        click(shelf, R.id.showSortButton);
        pick(ShadowDialog.getLatestDialog(), 0);
        assertEquals(Arrays.asList(108, 102, 101), shown(shelf));
        assertEquals(MyBookActivity.sortLabels[0], userValue("sort_book_by", user));

        assertEquals(View.GONE, shelf.findViewById(R.id.showFilterButton).getVisibility()); // only banner builds offer the button
        shelf.filterDialog.show(); // what that button does
        pick(shelf.filterDialog, 2); // magazines only: none of these
        assertEquals(Arrays.asList(), shown(shelf));
        shelf.filterDialog.show();
        pick(shelf.filterDialog, 0); // all
        assertEquals(3, shown(shelf).size());

        ((android.widget.EditText) shelf.findViewById(R.id.searchMyBookEditText)).setText("ben");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(102), shown(shelf)); // Ben Author's book
    }

    static List<Integer> sorted(List<Integer> l) { List<Integer> c = new ArrayList<>(l); java.util.Collections.sort(c); return c; }

    static void listMode(MyBookActivity s) {
        if (!s.isListMode) click(s, R.id.isShowAsListButton);
        assertTrue(s.isListMode);
    }

    /** Clicks a button of the book's row in the shelf list. */
    static void clickRowButton(MyBookActivity s, int bookId, int buttonId) {
        ListView lv = (ListView) s.findViewById(R.id.bookListView);
        View row = lv.getAdapter().getView(position(s, bookId), null, lv);
        View b = row.findViewById(buttonId);
        assertEquals(View.VISIBLE, b.getVisibility());
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CharSequence rowText(MyBookActivity s, int bookId, int viewId) {
        ListView lv = (ListView) s.findViewById(R.id.bookListView);
        return ((android.widget.TextView) lv.getAdapter().getView(position(s, bookId), null, lv).findViewById(viewId)).getText();
    }


    // job 3
    @Test
    public void downloadThenOpenInReader() throws Exception {
        String user = stock(newUser("shelfdl"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        listMode(shelf);
        File dir = new File(unnamed.AppConfig.storageDir + user + "/101");
        clickRowButton(shelf, 101, R.id.buttonDownload);
        waitFor(() -> "Downloading...".contentEquals(rowText(shelf, 101, R.id.TextViewDownloadStatus))); // progress shows on the row
        assertEquals("Stop", rowText(shelf, 101, R.id.buttonDownload));
        waitClock(() -> !"".equals(String.valueOf(bookValue("download_date", user, 101)).replace("null", "")));
        assertTrue(new File(dir, "0000000101_0.meb").length() > 0);
        assertTrue(new File(dir, "0000000101_1.meb").length() > 0);
        tapBook(shelf, 101);
        waitClock(() -> shadowOf(shelf).peekNextStartedActivity() != null);
        Intent i = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ASKPdfViewerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(101, i.getIntExtra("bookId", 0));
        assertFalse(i.getBooleanExtra("hasStruct", true));
        assertTrue(i.hasExtra("hasToc") && i.hasExtra("allowCaptureCode") && i.hasExtra("valid_through_date"));
        MyBookActivity.activityStarted = false; // the reader clears it when it closes

        clickRowButton(shelf, 102, R.id.buttonDownload); // the EPUB book: one .mpub
        waitClock(() -> !"".equals(String.valueOf(bookValue("download_date", user, 102)).replace("null", "")));
        assertTrue(new File(unnamed.AppConfig.storageDir + user + "/102", "0000000102.mpub").length() > 0);
        tapBook(shelf, 102);
        waitClock(() -> shadowOf(shelf).peekNextStartedActivity() != null);
        i = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ASKEpubViewerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(102, i.getIntExtra("bookId", 0));
    }

    // job 3: a download that ends short of its announced size is reported (on the main thread) as failed, and the shelf tries it again
    @Test
    @SuppressWarnings("unchecked")
    public void shortDownloadFailsAndIsRetried() throws Exception {
        String user = stock(newUser("shelfshort"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        listMode(shelf);
        java.lang.reflect.Field gets = stubserver.StubServer.class.getDeclaredField("gets");
        gets.setAccessible(true);
        stubserver.StubServer.GetHandler files = ((java.util.Map<String, stubserver.StubServer.GetHandler>) gets.get(server)).get("/shelfbooks/");
        java.util.concurrent.atomic.AtomicInteger n = new java.util.concurrent.atomic.AtomicInteger();
        server.get("/shelfbooks/", (path, q) -> { // the .mpub's first body breaks off halfway (its size is asked first)
            byte[] b = files.get(path, q);
            return path.endsWith(".mpub") && n.getAndIncrement() == 1 ? Arrays.copyOf(b, b.length / 2) : b;
        });
        clickRowButton(shelf, 102, R.id.buttonDownload);
        waitClock(() -> !"".equals(String.valueOf(bookValue("download_date", user, 102)).replace("null", "")));
        assertEquals(4, n.get()); // the cut file, then a whole one
        assertTrue(new File(unnamed.AppConfig.storageDir + user + "/102", "0000000102.mpub").length() > 0);
    }

    // job 2
    @Test
    public void syncMyShelfFetchesServerBooksAndDropsRemoved() throws Exception {
        String user = stock(newUser("shelfsync"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        assertEquals(Arrays.asList(101, 102), sorted(shown(shelf)));
        stubserver.ShelfApi.shelf(user).owned.remove(102); // the server drops 102 ...
        stubserver.ShelfApi.grant(user, 108);               // ... and holds 108
        shadowOf(shelf).clickMenuItem(2); // Sync My Shelf
        waitFor(() -> sorted(shown(shelf)).equals(Arrays.asList(101, 108)));
        assertNotNull(bookValue("book_name", user, 108));
        assertNull(bookValue("book_name", user, 102));
    }

    // job 2: a synced book is stored with the server's file size and page count, and a later start reads them back
    @Test
    public void syncedBookSizesAreStoredAndReadBackAtTheNextStart() throws Exception {
        String user = stock(newUser("shelfsizes"));
        shelfOf(user, "secret3");
        int size = GlobalVariables.bookMap.get(101).getLastPage(); // the sync's book_file_size
        assertTrue(size > 3);
        assertEquals(String.valueOf(size), bookValue("book_filesize", user, 101)); // not its pack size (3)
        assertEquals("6", bookValue("page_count", user, 101)); // its 6 pages
        MyBookActivity shelf = shelfOf(user, "secret3"); // the next start loads the stored rows
        assertEquals(size, GlobalVariables.bookMap.get(101).getLastPage());
        listMode(shelf);
        ListView lv = (ListView) shelf.findViewById(R.id.bookListView);
        assertEquals(View.VISIBLE, lv.getAdapter().getView(position(shelf, 101), null, lv).findViewById(R.id.buttonDownload).getVisibility());
    }

    static ListView actionList(Dialog d) {
        return findList((android.view.ViewGroup) d.getWindow().getDecorView());
    }

    /** Long-presses the book and picks the menu entry whose label starts with the given text. */
    static void bookMenu(MyBookActivity s, int bookId, String label) {
        AbsListView v = shownView(s);
        int p = position(s, bookId);
        v.getOnItemLongClickListener().onItemLongClick(v, v.getAdapter().getView(p, null, v), p, p);
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = actionList(s.actionDialog);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            String text = textOf(row);
            labels.add(text);
            if (text.startsWith(label)) {
                lv.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + label + " in " + labels);
    }

    static String textOf(View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                String t = textOf(((android.view.ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) return t;
            }
        }
        return "";
    }

    // job 4
    @Test
    public void longPressMenuActions() throws Exception {
        String user = stock(newUser("shelfmenu"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        bookMenu(shelf, 101, "ดูรายละเอียดหนังสือ"); // this build shows the Thai menu (language mode 0)
        Intent i = shadowOf(shelf).getNextStartedActivity();
        assertEquals(StoreBookDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(101, i.getIntExtra("bookId", 0));
        bookMenu(shelf, 101, "ไปที่ Anna Writer");
        i = shadowOf(shelf).getNextStartedActivity();
        assertEquals(StoreSearchMainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Anna Writer", i.getStringExtra("authorName"));
        bookMenu(shelf, 101, "เขียนรีวิว");
        i = shadowOf(shelf).getNextStartedActivity();
        assertEquals(StoreAddCommentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Stub PDF Book", i.getStringExtra("bookName"));

        bookMenu(shelf, 101, "รีดาวน์โหลด"); // fetches the packs again into the book folder
        File dir = new File(unnamed.AppConfig.storageDir + user + "/101");
        waitClock(() -> new File(dir, "0000000101_1.meb").exists());

        bookMenu(shelf, 102, "ย้ายไปที่คลาวด์"); // asks, then the server and the local row
        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stubserver.ShelfApi.isDeleted(user, 102) && bookValue("book_name", user, 102) == null);
        waitFor(() -> shown(shelf).equals(Arrays.asList(101)));
    }

    // job 4: builds whose vendor isn't ASK (and app code not ONE/OLB) have the archive tab and the archive entries
    @Test
    public void longPressMovesToArchiveAndBack() throws Exception {
        String user = stock(newUser("shelfarch"));
        boolean brand = unnamed.AppConfig.isAskOrOneBrand;
        unnamed.AppConfig.isAskOrOneBrand = false;
        try {
            MainTabViewActivity m = signIn(user, "secret3");
            MyBookActivity shelf = (MyBookActivity) openTab(m, "mybook");
            waitFor(() -> shown(shelf).size() == 2);
            bookMenu(shelf, 101, "ย้ายหนังสือไปอาร์ไคฟ์"); // move this book to archive
            waitFor(() -> shown(shelf).equals(Arrays.asList(102)));
            assertEquals("0", bookValue("is_active", user, 101));
            MyBookActivity archive = (MyBookActivity) openTab(m, "archive");
            waitFor(() -> shown(archive).equals(Arrays.asList(101)));
            bookMenu(archive, 101, "Add this book to My Shelf");
            waitFor(() -> shown(archive).isEmpty());
            assertEquals("1", bookValue("is_active", user, 101));
            openTab(m, "mybook"); // the tab switch pauses the archive and resumes the shelf, which redraws on the changed count
            new android.app.Instrumentation().callActivityOnPause(archive);
            new android.app.Instrumentation().callActivityOnResume(shelf);
            waitFor(() -> sorted(shown(shelf)).equals(Arrays.asList(101, 102)));
        } finally {
            unnamed.AppConfig.isAskOrOneBrand = brand;
        }
    }

    static void selectAllAndMove(MainTabViewActivity m, MyBookActivity shelf, String destination) {
        editMode(m, shelf, true);
        click(shelf, R.id.editBottonSelectAll);
        click(shelf, R.id.editButtonMove);
        ListView lv = (ListView) shelf.moveDialog.findViewById(R.id.listviewDialogListView);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (destination.equals(lv.getAdapter().getItem(i))) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no destination " + destination);
    }

    // job 5
    @Test
    public void editBarMovesSelectedBooks() throws Exception {
        String user = stock(newUser("shelfedit"));
        MainTabViewActivity m = signIn(user, "secret3");
        MyBookActivity shelf = (MyBookActivity) openTab(m, "mybook");
        waitFor(() -> shown(shelf).size() == 2);
        GlobalVariables.dbHelper.getWritableDatabase().execSQL("INSERT INTO collections (user_name, collection_name) VALUES (?, ?)", new Object[] {user, "Favourites"});
        // as after the collection screen: the tab screen resumes, and with it the shelf (its move menu lists collections)
        new android.app.Instrumentation().callActivityOnPause(shelf);
        new android.app.Instrumentation().callActivityOnResume(shelf);
        moveIntoFirstCollection(m, shelf, 101);
        assertNotEquals("0", bookValue("collection_id", user, 101));
        assertEquals("0", bookValue("collection_id", user, 102));
        waitFor(() -> shown(shelf).equals(Arrays.asList(102))); // the shelf shows collection 0 only

        editMode(m, shelf, true);
        click(shelf, R.id.editBottonSelectAll);
        click(shelf, R.id.editButtonMove); // this build: move to the cloud (= off the shelf), after asking
        ListView dest = (ListView) shelf.moveDialog.findViewById(R.id.listviewDialogListView);
        assertEquals("cloud", dest.getAdapter().getItem(0));
        dest.performItemClick(dest.getAdapter().getView(0, null, dest), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        waitFor(() -> stubserver.ShelfApi.isDeleted(user, 102) && bookValue("book_name", user, 102) == null);
    }

    /** Edit bar: selects the book and moves it into the first collection of the move menu. */
    static void moveIntoFirstCollection(MainTabViewActivity m, MyBookActivity shelf, int bookId) {
        editMode(m, shelf, true);
        AbsListView v = shownView(shelf);
        int p = position(shelf, bookId);
        v.performItemClick(v.getAdapter().getView(p, null, v), p, p); // select
        click(shelf, R.id.editButtonMove);
        assertTrue(shelf.moveDialog.isShowing());
        ListView cols = findLists((android.view.ViewGroup) shelf.moveDialog.getWindow().getDecorView()).get(1);
        cols.performItemClick(cols.getAdapter().getView(0, null, cols), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tab screen's Edit button toggles the shelf's edit bar. */
    static void editMode(MainTabViewActivity m, MyBookActivity shelf, boolean on) {
        if (shelf.isEditMode != on) click(m, R.id.editButton);
        assertEquals(on, shelf.isEditMode);
    }

    static List<ListView> findLists(android.view.ViewGroup g) {
        List<ListView> out = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof ListView) out.add((ListView) c);
            else if (c instanceof android.view.ViewGroup) out.addAll(findLists((android.view.ViewGroup) c));
        }
        return out;
    }

    // job 6
    @Test
    public void collectionsNewRenameDeleteAndPick() throws Exception {
        String user = stock(newUser("shelfcoll"));
        MainTabViewActivity m = signIn(user, "secret3");
        MyBookActivity shelf = (MyBookActivity) openTab(m, "mybook");
        waitFor(() -> shown(shelf).size() == 2);
        click(m, R.id.collectionButton);
        org.robolectric.shadows.ShadowActivity sm = org.robolectric.shadow.api.Shadow.extract(m);
        Intent i = sm.getNextStartedActivity();
        assertEquals(ViewMyCollectionActivity.class.getName(), i.getComponent().getClassName());
        ViewMyCollectionActivity c = org.robolectric.Robolectric.buildActivity(ViewMyCollectionActivity.class, i).setup().get();
        c.addButton.performClick();
        ((android.widget.EditText) findEdit((android.view.ViewGroup) c.dialog.getWindow().getDecorView())).setText("Novels");
        clickButton(c.dialog, "ตกลง"); // OK (this build shows Thai)
        c.addButton.performClick();
        ((android.widget.EditText) findEdit((android.view.ViewGroup) c.dialog.getWindow().getDecorView())).setText("Old");
        clickButton(c.dialog, "ตกลง"); // OK (this build shows Thai)
        assertEquals(2, c.listView.getAdapter().getCount());
        c.editButton.performClick(); // edit mode: rename and delete
        View row1 = c.listView.getAdapter().getView(1, null, c.listView);
        row1.findViewById(R.id.renamecollectionButton).performClick();
        ((android.widget.EditText) findEdit((android.view.ViewGroup) c.dialog.getWindow().getDecorView())).setText("Magazines");
        clickButton(c.dialog, "ตกลง"); // OK (this build shows Thai)
        List<String> names = new ArrayList<>();
        for (int k = 0; k < c.listView.getAdapter().getCount(); k++) names.add(((unnamed.CollectionItem) c.listView.getAdapter().getItem(k)).collectionName);
        assertTrue(names.toString(), names.contains("Magazines") && !names.contains("Old"));
        int del = names.indexOf("Magazines");
        c.listView.getAdapter().getView(del, null, c.listView).findViewById(R.id.deletecollectionButton).performClick();
        assertEquals(1, c.listView.getAdapter().getCount());
        c.editButton.performClick();
        sm.receiveResult(i, android.app.Activity.RESULT_CANCELED, null); // back to the shelf
        new android.app.Instrumentation().callActivityOnResume(shelf); // the tab screen resumes its shelf
        moveIntoFirstCollection(m, shelf, 102); // 102 into "Novels"
        waitFor(() -> shown(shelf).equals(Arrays.asList(101)));
        editMode(m, shelf, false); // done editing
        click(m, R.id.collectionButton);
        i = sm.getNextStartedActivity();
        c = org.robolectric.Robolectric.buildActivity(ViewMyCollectionActivity.class, i).setup().get();
        assertEquals("Novels", ((unnamed.CollectionItem) c.listView.getAdapter().getItem(0)).collectionName);
        c.listView.performItemClick(c.listView.getAdapter().getView(0, null, c.listView), 0, 0); // pick "Novels"
        assertTrue(c.isFinishing());
        sm.receiveResult(i, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        new android.app.Instrumentation().callActivityOnResume(shelf); // then the tab screen resumes its shelf
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> shown(shelf).equals(Arrays.asList(102)));

        selectAllAndMove(m, shelf, "shelf"); // edit bar inside a collection: back to the shelf itself
        waitFor(() -> "0".equals(bookValue("collection_id", user, 102)));
        waitFor(() -> shown(shelf).isEmpty()); // the collection is empty now
    }

    static View findEdit(android.view.ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof android.widget.EditText) return c;
            if (c instanceof android.view.ViewGroup) { View e = findEdit((android.view.ViewGroup) c); if (e != null) return e; }
        }
        return null;
    }

    static void clickButton(Dialog d, String text) {
        View b = findButton((android.view.ViewGroup) d.getWindow().getDecorView(), text);
        assertNotNull(text, b);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View findButton(android.view.ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof android.widget.Button && text.contentEquals(((android.widget.Button) c).getText())) return c;
            if (c instanceof android.view.ViewGroup) { View e = findButton((android.view.ViewGroup) c, text); if (e != null) return e; }
        }
        return null;
    }

    static List<Integer> shownIds(AbsListView v) {
        List<Integer> ids = new ArrayList<>();
        Adapter a = v.getAdapter();
        if (a == null) return ids;
        for (int i = 0; i < a.getCount(); i++) if (a.getItem(i) instanceof Book2 && ((Book2) a.getItem(i)).bookId > 0) ids.add(((Book2) a.getItem(i)).bookId);
        return ids;
    }

    static AbsListView cloudView(Activity c) {
        View lv = c.findViewById(R.id.bookListView);
        return (AbsListView) (lv.getVisibility() == View.VISIBLE ? lv : c.findViewById(R.id.bookGridView));
    }

    static void confirm() {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // job 7
    @Test
    public void cloudPagesRestoresAndArchivesFreeBooks() throws Exception {
        String user = stock(newUser("shelfcloud"));
        stubserver.ShelfApi.Shelf sh = stubserver.ShelfApi.shelf(user);
        for (int id = 2000; id < 2065; id++) { stubserver.ShelfApi.grant(user, id); sh.owned.remove(id); sh.deleted.add(id); } // 65 + 103, 104 in the cloud
        MainTabViewActivity m = signIn(user, "secret3");
        MyCloudActivity cloud = (MyCloudActivity) openTab(m, "mycloud");
        waitFor(() -> shownIds(cloudView(cloud)).size() == 60); // first page
        AbsListView v = cloudView(cloud);
        cloud.onScroll(v, v.getAdapter().getCount() - 5, 5, v.getAdapter().getCount()); // scrolled to the end
        waitFor(() -> shownIds(cloudView(cloud)).size() == 67);

        if (cloudView(cloud) != cloud.findViewById(R.id.bookListView)) click(cloud, R.id.isShowAsListButton);
        ListView lv = (ListView) cloud.findViewById(R.id.bookListView);
        waitFor(() -> shownIds(lv).size() == 67);
        cloudRowButton(lv, 2000, R.id.buttonOpen); // restore one: the row's Restore button
        waitFor(() -> !shownIds(cloudView(cloud)).contains(2000));
        assertTrue(stubserver.ShelfApi.owns(user, 2000));
        click(cloud, R.id.myCloudButtonRemoveAllFree); // free books go to the archive, after asking
        confirm();
        waitFor(() -> sh.archived.contains(104));
        assertFalse(stubserver.ShelfApi.owns(user, 104) || sh.deleted.contains(104));
        assertTrue(sh.deleted.contains(103)); // the paid book stays in the cloud
        click(cloud, R.id.myCloudButtonRestoreAll); // restore all, after asking
        confirm();
        waitFor(() -> sh.deleted.isEmpty() && stubserver.ShelfApi.owns(user, 103));
    }

    // job 8, library shelves (storeFeatures with "library"): the borrow queue tab; a lapsed loan borrowed again; a loan returned
    @Test
    public void libraryShelfQueueBorrowAgainAndReturn() throws Exception {
        String user = stock(newUser("shelflend"));
        stubserver.ShelfApi.Shelf sh = stubserver.ShelfApi.shelf(user);
        sh.borrowExpiry.put(101, "2099-12-31"); // 101 is lent until the end of 2099; 105 is queued
        String features = unnamed.AppConfig.storeFeatures;
        unnamed.AppConfig.storeFeatures = features + ",library";
        try {
            MainTabViewActivity m = signIn(user, "secret3");
            MyBorrowQueueActivity q = (MyBorrowQueueActivity) openTab(m, "borrowqueue");
            ListView lv = (ListView) q.findViewById(R.id.queueListView);
            waitFor(() -> shownIds(lv).equals(Arrays.asList(105)));
            lv.getAdapter().getView(0, null, lv).findViewById(R.id.cancelButton).performClick();
            waitFor(() -> shownIds(lv).isEmpty() && sh.queue.isEmpty());

            MyBookActivity shelf = (MyBookActivity) openTab(m, "mybook");
            waitFor(() -> "2099-12-31".equals(bookValue("valid_through_date", user, 101)));
            sh.owned.remove(101); // the loan ends: the server no longer lists it
            shadowOf(shelf).clickMenuItem(2); // Sync My Shelf: the shelf keeps it, expired
            waitFor(() -> "1970-01-01 00:00:00".equals(bookValue("valid_through_date", user, 101)));
            bookMenu(shelf, 101, "Continue borrowing this book");
            waitFor(() -> stubserver.ShelfApi.owns(user, 101) && !shelf.isSyncing
                    && sh.borrowExpiry.get(101).equals(bookValue("valid_through_date", user, 101)));
            bookMenu(shelf, 101, "คืนหนังสือ"); // return this book
            waitFor(() -> !stubserver.ShelfApi.owns(user, 101) && bookValue("book_name", user, 101) == null);
            waitFor(() -> shown(shelf).equals(Arrays.asList(102)));
        } finally {
            unnamed.AppConfig.storeFeatures = features;
        }
    }

    // library shelves: leaving the borrow queue and coming back while its first page is still loading lists each entry once
    @Test
    public void borrowQueueLeftAndResumedWhileLoadingListsEachEntryOnce() throws Exception {
        String user = stock(newUser("shelfqueue"));
        String features = unnamed.AppConfig.storeFeatures;
        unnamed.AppConfig.storeFeatures = features + ",library";
        try {
            MainTabViewActivity m = signIn(user, "secret3");
            m.getTabHost().setCurrentTabByTag("borrowqueue"); // opened, its first page asked for; no reply let in yet
            MyBorrowQueueActivity q = (MyBorrowQueueActivity) m.getLocalActivityManager().getActivity("borrowqueue");
            q.onPause();
            q.onResume();
            ListView lv = (ListView) q.findViewById(R.id.queueListView);
            waitFor(() -> !shownIds(lv).isEmpty());
            settle();
            assertEquals(Arrays.asList(105), shownIds(lv));
        } finally {
            unnamed.AppConfig.storeFeatures = features;
        }
    }

    // library shelves: a loan past the book's quota (the detail's) gets the app's over-limit message; a returned loan stays gone
    @Test
    public void loanPastTheBookQuotaIsRefusedAndAReturnedLoanStaysGone() throws Exception {
        String user = newUser("shelfquota");
        stubserver.ShelfApi.shelf("lender1").borrowExpiry.put(1007, "2099-12-31"); // one of the book's two copies is out
        String features = unnamed.AppConfig.storeFeatures;
        unnamed.AppConfig.storeFeatures = features + ",library";
        try {
            MainTabViewActivity m = signIn(user, "secret3");
            StoreBookDetailActivity d = org.robolectric.Robolectric.buildActivity(StoreBookDetailActivity.class,
                    new Intent(m, StoreBookDetailActivity.class).putExtra("bookId", 1007)).setup().get();
            waitFor(() -> "Borrow This".contentEquals(((android.widget.Button) d.findViewById(R.id.ButtonBorrow)).getText()));
            stubserver.ShelfApi.shelf("lender2").borrowExpiry.put(1007, "2099-12-31"); // meanwhile the other copy goes out
            click(d, R.id.ButtonBorrow);
            waitFor(() -> alert().startsWith("Cannot Borrow / No book left for borrow."));
            assertFalse(stubserver.ShelfApi.owns(user, 1007));
            stubserver.ShelfApi.shelf("lender2").borrowExpiry.remove(1007); // a copy comes back
            click(d, R.id.ButtonBorrow);
            waitFor(() -> alert().startsWith("Success borrow book"));

            MyBookActivity shelf = (MyBookActivity) openTab(m, "mybook");
            shadowOf(shelf).clickMenuItem(2); // Sync My Shelf
            waitFor(() -> shown(shelf).contains(1007) && !shelf.isSyncing);
            stubserver.ShelfApi.grant(user, 1009); // the shelf is written to the store's owned list while the loan runs
            bookMenu(shelf, 1007, "คืนหนังสือ"); // return this book
            waitFor(() -> !shown(shelf).contains(1007) && !shelf.isSyncing);
            assertFalse(stubserver.ShelfApi.owns(user, 1007));
        } finally {
            unnamed.AppConfig.storeFeatures = features;
        }
    }

    static String alert() {
        android.app.AlertDialog a = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return a == null || !a.isShowing() ? "" : shadowOf(a).getTitle() + " / " + shadowOf(a).getMessage();
    }

    // job 9
    @Test
    public void missingThumbnailsAreFetched() throws Exception {
        String user = stock(newUser("shelfthumb"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        waitClock(() -> new File(unnamed.AppConfig.getThumbnailDir() + "101.jpgmeb").exists()
                && new File(unnamed.AppConfig.getThumbnailDir() + "102.jpgmeb").exists());
        listMode(shelf);
        ListView lv = (ListView) shelf.findViewById(R.id.bookListView);
        View row = lv.getAdapter().getView(position(shelf, 101), null, lv);
        android.widget.ImageView cover = (android.widget.ImageView) row.findViewById(R.id.icon);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertTrue(cover.getDrawable() instanceof android.graphics.drawable.BitmapDrawable); // the fetched cover is shown
    }

    // job 10 (the shelf's Sign Out: MainTabsTest) from the other shelf tab: the cloud's options menu signs out through
    // ASKActivity's logout, not the shelf's: the local token is cleared and sign-in opens
    @Test
    public void signOutFromCloudReturnsToLogin() throws Exception {
        String user = newUser("shelfout2");
        MainTabViewActivity m = signIn(user, "secret3");
        MyCloudActivity cloud = (MyCloudActivity) openTab(m, "mycloud");
        shadowOf(cloud).clickMenuItem(1); // Sign Out
        waitFor(() -> shadowOf(cloud).peekNextStartedActivity() != null);
        assertEquals(AskbookandroidActivity.class.getName(), shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", userValue("enc_token", user));
    }

    // rule: a sync answered "invalid token" (signed in elsewhere / token ended) asks to sign in again, then opens sign-in
    @Test
    public void syncWithEndedTokenAsksToSignInAgain() throws Exception {
        String user = stock(newUser("shelftoken"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        server.tokens.values().removeIf(user::equals); // the server ended the session
        shadowOf(shelf).clickMenuItem(2); // Sync My Shelf
        waitFor(() -> { android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && "Connection Error".contentEquals(shadowOf(d).getTitle()); });
        confirm();
        Intent i = shadowOf(shelf).getNextStartedActivity();
        assertEquals(AskbookandroidActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("", userValue("enc_token", user));
        assertEquals(Arrays.asList(101, 102), sorted(shown(shelf))); // nothing was dropped from the shelf
    }

    // rule: deleting from the cloud asks first only for a paid book; both go to the archive (off shelf and cloud)
    @Test
    public void cloudDeleteAsksOnlyForPaidBooks() throws Exception {
        String user = stock(newUser("shelfcdel"));
        MainTabViewActivity m = signIn(user, "secret3");
        MyCloudActivity cloud = (MyCloudActivity) openTab(m, "mycloud");
        waitFor(() -> sorted(shownIds(cloudView(cloud))).equals(Arrays.asList(103, 104)));
        if (cloudView(cloud) != cloud.findViewById(R.id.bookListView)) click(cloud, R.id.isShowAsListButton);
        ListView lv = (ListView) cloud.findViewById(R.id.bookListView);
        waitFor(() -> shownIds(lv).size() == 2);
        android.app.AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        cloudRowButton(lv, 104, R.id.buttonDownload); // "Delete" of the free book: no question
        waitFor(() -> stubserver.ShelfApi.shelf(user).archived.contains(104));
        assertSame(before, org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        cloudRowButton(lv, 103, R.id.buttonDownload); // the paid one asks first
        assertFalse(stubserver.ShelfApi.shelf(user).archived.contains(103));
        confirm(); // Delete Forever
        waitFor(() -> stubserver.ShelfApi.shelf(user).archived.contains(103));
        assertFalse(stubserver.ShelfApi.owns(user, 103) || stubserver.ShelfApi.isDeleted(user, 103));
    }

    // issue 28: each cloud search with no result gives its load slot back, so a search with results still loads after ten
    @Test
    public void cloudSearchStillLoadsAfterManyEmptySearches() throws Exception {
        MyCloudActivity cloud = (MyCloudActivity) openTab(signIn(stock(newUser("shelfcnohit")), "secret3"), "mycloud");
        waitFor(() -> shownIds(cloudView(cloud)).size() == 2);
        for (int i = 0; i <= 10; i++) {
            String q = i < 10 ? "nohit" + i : "Paid";
            cloud.searchEditText.setText(q);
            cloud.searchEditText.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            if (i < 10) waitFor(() -> cloud.emptyTextView.getText().toString().contains(q));
        }
        waitFor(() -> shownIds(cloudView(cloud)).equals(Arrays.asList(103)));
    }

    // issue 28: scroll loads tried offline give their load slot back, so paging goes on once online again
    @Test
    public void cloudPagingGoesOnAfterOfflineScrolls() throws Exception {
        String user = stock(newUser("shelfcoffline"));
        for (int id = 2000; id < 2065; id++) { stubserver.ShelfApi.grant(user, id); stubserver.ShelfApi.shelf(user).owned.remove(id); stubserver.ShelfApi.shelf(user).deleted.add(id); }
        MyCloudActivity cloud = (MyCloudActivity) openTab(signIn(user, "secret3"), "mycloud");
        waitFor(() -> shownIds(cloudView(cloud)).size() == 60); // first page
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) cloud.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        AbsListView v = cloudView(cloud);
        int n = v.getAdapter().getCount();
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int i = 0; i < 10; i++) cloud.onScroll(v, n - 5, 5, n); // scrolled to the end, offline
        shadowOf(cm).setActiveNetworkInfo(online);
        cloud.onScroll(v, n - 5, 5, n);
        waitFor(() -> shownIds(cloudView(cloud)).size() == 67);
    }

    static void cloudRowButton(ListView lv, int bookId, int buttonId) {
        for (int p = 0; p < lv.getAdapter().getCount(); p++) {
            Object o = lv.getAdapter().getItem(p);
            if (o instanceof Book2 && ((Book2) o).bookId == bookId) {
                View b = lv.getAdapter().getView(p, null, lv).findViewById(buttonId);
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row for " + bookId);
    }

    // rule: offline, the shelf neither downloads nor deletes, and says why; server and local rows stay as they are
    @Test
    public void offlineShelfNeitherDownloadsNorDeletes() throws Exception {
        String user = stock(newUser("shelfoffline"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        listMode(shelf);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) shelf.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        int calls = server.received.size();
        clickRowButton(shelf, 101, R.id.buttonDownload);
        assertEquals("No internet connection. Cannot download this book", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        bookMenu(shelf, 102, "ย้ายไปที่คลาวด์"); // move to cloud
        assertEquals("No internet connection. Cannot delete this book", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(calls, server.received.size());
        assertTrue(stubserver.ShelfApi.owns(user, 102));
        assertNotNull(bookValue("book_name", user, 102));
        assertFalse(new File(unnamed.AppConfig.storageDir + user + "/101").exists());
        assertEquals(Arrays.asList(101, 102), sorted(shown(shelf)));
    }

    // rule: a shelf answer whose verify code does not match (signed for another user id) changes nothing
    @Test
    public void syncAnswerFailingVerificationIsNotStored() throws Exception {
        String user = stock(newUser("shelfverify"));
        MyBookActivity shelf = shelfOf(user, "secret3");
        waitFor(() -> shown(shelf).size() == 2);
        String realId = server.users.get(user).getString("user_id");
        server.users.get(user).put("user_id", "9999"); // the server now signs its answers for another user id
        stubserver.ShelfApi.shelf(user).owned.remove(102);
        stubserver.ShelfApi.grant(user, 108);
        int syncs = java.util.Collections.frequency(server.received, "MyBook/syncMyBooks");
        shadowOf(shelf).clickMenuItem(2); // Sync My Shelf
        waitFor(() -> java.util.Collections.frequency(server.received, "MyBook/syncMyBooks") > syncs && !shelf.isSyncing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(101, 102), sorted(shown(shelf)));
        assertNotNull(bookValue("book_name", user, 102));
        assertNull(bookValue("book_name", user, 108));
        server.users.get(user).put("user_id", realId);
        shadowOf(shelf).clickMenuItem(2); // again, now verified: stored
        waitFor(() -> sorted(shown(shelf)).equals(Arrays.asList(101, 108)));
    }
}
