package com.belroto.meb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import unnamed.Book2;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppTestSupport {

    private unnamed.StoreBundle bundleBefore;
    private String featuresBefore;

    @org.junit.Before
    public void keepAppStatics() {
        bundleBefore = GlobalVariables.currentBook;
        featuresBefore = unnamed.AppConfig.storeFeatures;
    }

    /** App statics these tests set (list layout, bundles, cart, the store session) are put back for the JVM's next test. */
    @org.junit.After
    public void putBackAppStatics() {
        GlobalVariables.setStoreAsList(false);
        GlobalVariables.currentBook = bundleBefore;
        unnamed.AppConfig.storeFeatures = featuresBefore;
        GlobalVariables.libraryBooks = null;
        GlobalVariables.shelfBooks = null;
        GlobalVariables.getMyCart().items.clear();
        GlobalVariables.resetSession();   // what closing the store does
    }

    /** Signs in and presses the main tabs' store button; the store home it opens, set up. */
    static StoreTabViewActivity openStore(String user, String password) {
        MainTabViewActivity m = signIn(user, password);
        click(m, R.id.marketButton);
        Intent next = shadowOf((Activity) m).getNextStartedActivity();
        assertNotNull("the store button starts nothing", next);
        assertEquals(StoreTabViewActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(StoreTabViewActivity.class, next).setup().get();
    }

    static List<String> tags(TabHost th) {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < th.getTabWidget().getTabCount(); i++) {
            th.setCurrentTab(i);
            tags.add(th.getCurrentTabTag());
        }
        th.setCurrentTab(0);
        return tags;
    }

    /** The store home's only section of this build (single-tab store): Best Seller, and in it the given list. */
    static StoreMainActivity openList(String user, String password, String tab) {
        StoreTabSectionViewActivity section = (StoreTabSectionViewActivity) openTab(openStore(user, password), "bestseller");
        return (StoreMainActivity) openTab(section, tab);
    }

    /** The books (not headers, packs or the loading cell) a store list shows. */
    static List<Book2> shownBooks(ListView lv) {
        List<Book2> books = new ArrayList<>();
        if (lv.getAdapter() == null) return books;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof unnamed.BookPack) {
                for (Book2 b : ((unnamed.BookPack) o).books) if (b != null && b.bookId > 0) books.add(b);
            } else if (o instanceof Book2 && ((Book2) o).bookId > 0) books.add((Book2) o);
        }
        return books;
    }

    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static ImageView firstImage(View v) {
        if (v instanceof ImageView) return (ImageView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView iv = firstImage(((ViewGroup) v).getChildAt(i));
            if (iv != null) return iv;
        }
        return null;
    }

    static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    // The store home of this build (storeFeatures "singletab,magazine") has the Best Seller tab, plus the scan
    // tab on a device with camera and autofocus; Best Seller holds New / Top Paid / Top Free lists.
    @Test
    public void storeHomeHasThisBuildsTabsAndEachOpensItsSection() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        StoreTabViewActivity store = openStore("reader1", "secret1");
        assertEquals(Arrays.asList("bestseller", "scanRoot"), tags(store.getTabHost()));

        StoreTabSectionViewActivity section = (StoreTabSectionViewActivity) openTab(store, "bestseller");
        assertEquals(Arrays.asList("newentry", "paid", "free"), tags(section.getTabHost()));
        for (String tab : new String[] {"newentry", "paid", "free"}) {
            StoreMainActivity list = (StoreMainActivity) openTab(section, tab);
            ListView lv = (ListView) list.findViewById(R.id.bookStoreListView);
            waitFor(() -> shownBooks(lv).size() >= 10);
            for (Book2 b : shownBooks(lv)) {
                if (tab.equals("paid")) assertTrue(b.title + " is free", b.priceBaht > 0);
                if (tab.equals("free")) assertEquals(b.title, 0, b.priceBaht, 0.001);
            }
        }
        assertTrue(openTab(store, "scanRoot") instanceof CameraTestActivity);
    }

    // A Feature list (as a bookstore build's section opens it) with a bundle selected opens with the bundle's books.
    @Test
    public void featureListWithABundleSelectedOpens() {
        MainTabViewActivity m = signIn("reader1", "secret1");
        unnamed.AppConfig.storeFeatures = "bookstore";
        GlobalVariables.currentBook = new unnamed.StoreBundle(GlobalVariables.lastOpenedId);
        Intent i = new Intent(m, StoreMainActivity.class).putExtra("pageCache", "bestseller").putExtra("pageId", 0)
                .putExtra("tabSection", "feature").putExtra("pageName", "Feature");
        StoreMainActivity list = Robolectric.buildActivity(StoreMainActivity.class, i).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.bookStoreListView);
        waitFor(() -> shownBooks(lv).size() > 0);
    }

    // A section's list shows a page (80) of books with title, price and cover; scrolling to its end loads the
    // next page; a tap opens the book's detail with bookId. (List layout: the user's store-as-list setting.)
    @Test
    public void bookListShowsAPageWithTitlePriceCoverPagesOnScrollAndOpensDetail() throws Exception {
        GlobalVariables.setStoreAsList(true);
        StoreMainActivity list = openList(newUser("listreader"), "secret3", "newentry");
        ListView lv = (ListView) list.findViewById(R.id.bookStoreListView);
        waitFor(() -> shownBooks(lv).size() == 80);
        assertEquals(1001, shownBooks(lv).get(0).bookId);   // the newest book first
        int row = lv.getHeaderViewsCount();
        waitFor(() -> firstImage(lv.getAdapter().getView(row + 1, null, lv)).getDrawable() != null);
        View second = lv.getAdapter().getView(row + 1, null, lv);
        assertEquals(Arrays.asList("Love in Bangkok", "Mali Srisuk", "\u0e3f99"), texts(second, new ArrayList<>()));

        list.onScroll(lv, lv.getAdapter().getCount() - 10, 10, lv.getAdapter().getCount());
        waitFor(() -> shownBooks(lv).size() == 100);
        int calls = java.util.Collections.frequency(server.received, "Store/userGetCacheBooks");
        list.onScroll(lv, lv.getAdapter().getCount() - 10, 10, lv.getAdapter().getCount());   // the last page is in: no more calls
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calls, java.util.Collections.frequency(server.received, "Store/userGetCacheBooks"));

        lv.performItemClick(null, row, 0);
        Intent detail = nextStarted(list);
        assertEquals(StoreBookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1001, detail.getIntExtra("bookId", 0));
    }

    // In the store's default grid layout: rows of 3 cells, each with cover, title and price; a cell opens the detail.
    @Test
    public void gridListShowsCellsWithTitlePriceCoverAndOpensDetail() throws Exception {
        GlobalVariables.setStoreAsList(false);   // the default; app statics may be left over from another test
        StoreMainActivity list = openList(newUser("gridreader"), "secret3", "newentry");
        ListView lv = (ListView) list.findViewById(R.id.bookStoreListView);
        waitFor(() -> shownBooks(lv).size() == 80);
        waitFor(() -> ((ImageView) gridCell(list, lv, 1004).findViewById(R.id.icon)).getDrawable() != null);
        View cell = gridCell(list, lv, 1004);
        assertEquals("Love in Bangkok", ((TextView) cell.findViewById(R.id.textViewBookName)).getText().toString());
        assertTrue(((TextView) cell.findViewById(R.id.textViewPrice)).getText().toString().contains("99"));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.icon).getVisibility());
        cell.performClick();
        Intent detail = nextStarted(list);
        assertEquals(StoreBookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1004, detail.getIntExtra("bookId", 0));
    }

    /** The banner pager's page view at a position (ViewPager.LayoutParams.position is package-private). */
    static View bannerPage(android.support.v4.view.ViewPager pager, int position) throws Exception {
        java.lang.reflect.Field f = android.support.v4.view.ViewPager.LayoutParams.class.getDeclaredField("position");
        f.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View c = pager.getChildAt(i);
            if (f.getInt(c.getLayoutParams()) == position) return c;
        }
        return null;
    }

    // The list's banners show, turn by themselves, and a tap goes where the banner's action says
    // (banner 1 gotobook 1001, banner 2 gotocategory 1 "Novels", banner 3 gotolist 1 "Staff Picks").
    @Test
    public void bannersShowTurnAndATapGoesWhereItsActionSays() throws Exception {
        GlobalVariables.setStoreAsList(true);
        StoreMainActivity list = openList("reader1", "secret1", "newentry");
        waitFor(() -> list.bannerPager != null && list.bannerPager.getAdapter() != null);
        waitFor(() -> { try { ImageView iv = firstImage(bannerPage(list.bannerPager, 0)); return iv != null && iv.getDrawable() != null; } catch (Exception e) { throw new RuntimeException(e); } });
        assertEquals(0, list.bannerPager.getCurrentItem());
        firstImage(bannerPage(list.bannerPager, 0)).performClick();
        Intent book = nextStarted(list);
        assertEquals(StoreBookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(1001, book.getIntExtra("bookId", 0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, list.bannerPager.getCurrentItem());
        firstImage(bannerPage(list.bannerPager, 1)).performClick();
        Intent category = nextStarted(list);
        assertEquals(StoreTabSectionViewActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("category", category.getStringExtra("pageCache"));
        assertEquals(1, category.getIntExtra("pageId", 0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, list.bannerPager.getCurrentItem());
        firstImage(bannerPage(list.bannerPager, 2)).performClick();
        Intent staffPicks = nextStarted(list);
        assertEquals("list", staffPicks.getStringExtra("pageCache"));
        assertEquals(1, staffPicks.getIntExtra("pageId", 0));
    }

    // The header's search button opens the search; a title term lists its matches; an empty term shows
    // the app's message; the cart button (empty cart) says so; the shelf button goes back to the main tabs.
    @Test
    public void headerButtonsAndSearchByTitle() {
        StoreTabSectionViewActivity section = (StoreTabSectionViewActivity) openTab(openStore("reader1", "secret1"), "bestseller");
        click(section, R.id.buttonSearch);
        Intent next = nextStarted(section);
        assertEquals(StoreSearchMainActivity.class.getName(), next.getComponent().getClassName());
        StoreSearchMainActivity search = Robolectric.buildActivity(StoreSearchMainActivity.class, next).setup().get();
        ((TextView) search.findViewById(R.id.searchTextView)).setText("harbor");
        click(search, R.id.buttonSearch);
        ListView lv = (ListView) search.findViewById(R.id.bookStoreListView);
        waitFor(() -> shownBooks(lv).size() == 3);
        List<Integer> ids = new ArrayList<>();
        List<Book2> found = shownBooks(lv);
        for (Book2 b : found) ids.add(b.bookId);
        assertEquals(Arrays.asList(1001, 1002, 1003), ids);
        ((TextView) search.findViewById(R.id.searchTextView)).setText("");
        click(search, R.id.buttonSearch);
        assertEquals("No keyword to search or keyword is too short", ShadowToast.getTextOfLatestToast());

        GlobalVariables.getMyCart().items.clear();   // the cart is app-wide; other tests of this JVM may have filled it
        click(section, R.id.buttonCheckOutCart);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No book in cart."));
        GlobalVariables.getMyCart().addBook(found.get(1));
        click(section, R.id.buttonCheckOutCart);
        assertEquals(MyCartActivity.class.getName(), nextStarted(section).getComponent().getClassName());
        click(section, R.id.buttonMyShelf);
        assertEquals(MainTabViewActivity.class.getName(), nextStarted(section).getComponent().getClassName());
    }

    // A search by author from elsewhere (extra authorName, as the book detail's author link sends it).
    @Test
    public void searchByAuthorFromExtra() {
        signIn("reader1", "secret1");
        // the screen searches in onCreate; as over a device's network the answer comes after its first layout, whose
        // spinner selections clear the list
        server.roundTripMillis = 1000;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreSearchMainActivity.class).putExtra("authorName", "Chef Prasert");
        StoreSearchMainActivity search = Robolectric.buildActivity(StoreSearchMainActivity.class, intent).setup().get();
        ListView lv = (ListView) search.findViewById(R.id.bookStoreListView);
        waitFor(() -> shownBooks(lv).size() == 2);
        for (Book2 b : shownBooks(lv)) assertEquals("Chef Prasert", b.author);
    }

    /** A category or publisher grid of the store home, reached from the launcher: storeFeatures set as the "bs7" build
     *  has it ("bookstore"; this build's "singletab" store offers no category or publisher tab), the store button, the
     *  home's root tab (categoryRoot or publisherRoot, StoreTabViewActivity) and the section's grid tab, loaded. */
    static StoreCategoryActivity openCategories(String user, String password) {
        return openCategories(user, password, "categoryRoot", "category", 2);
    }

    static StoreCategoryActivity openCategories(String user, String password, String root, String tab, int count) {
        unnamed.AppConfig.storeFeatures = "bookstore";   // put back after the test
        StoreTabSectionViewActivity section = (StoreTabSectionViewActivity) openTab(openStore(user, password), root);
        assertNotNull("the store home has no " + root + " tab", section);
        StoreCategoryActivity grid = (StoreCategoryActivity) openTab(section, tab);
        android.widget.GridView gv = (android.widget.GridView) grid.findViewById(R.id.bookStoreGridView);
        waitFor(() -> gv.getAdapter() != null && gv.getAdapter().getCount() == count);
        return grid;
    }

    static int indexOf(android.widget.GridView gv, String name) {
        for (int i = 0; i < gv.getAdapter().getCount(); i++) if (name.equals(((unnamed.CategoryItem) gv.getAdapter().getItem(i)).getName())) return i;
        return -1;
    }

    /** Taps a cell that has children: the nested grid it opens (the app finds the tapped id in the category tree), loaded. */
    static StoreCategoryActivity subGrid(StoreCategoryActivity grid, String name, int count) {
        android.widget.GridView gv = (android.widget.GridView) grid.findViewById(R.id.bookStoreGridView);
        gv.performItemClick(null, indexOf(gv, name), 0);
        Intent sub = nextStarted(grid);
        assertEquals(StoreCategoryActivity.class.getName(), sub.getComponent().getClassName());
        StoreCategoryActivity g = Robolectric.buildActivity(StoreCategoryActivity.class, sub).setup().get();
        android.widget.GridView sgv = (android.widget.GridView) g.findViewById(R.id.bookStoreGridView);
        waitFor(() -> sgv.getAdapter() != null && sgv.getAdapter().getCount() == count);
        return g;
    }

    static List<String> names(StoreCategoryActivity grid) {
        android.widget.GridView gv = (android.widget.GridView) grid.findViewById(R.id.bookStoreGridView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < gv.getAdapter().getCount(); i++) names.add(((unnamed.CategoryItem) gv.getAdapter().getItem(i)).getName());
        return names;
    }

    // The grid lists the groups; a group opens its own categories (not those of a category sharing its id),
    // a category with children its sub-grid, a category its book list.
    @Test
    public void categoryGridListsAndATapOpensTheCategorysList() {
        StoreCategoryActivity top = openCategories("reader1", "secret1");
        assertTrue(names(top).containsAll(Arrays.asList("Fiction", "Non-fiction")));
        StoreCategoryActivity grid = subGrid(top, "Fiction", 2);
        assertTrue(names(grid).containsAll(Arrays.asList("Novels", "Comics")));
        assertTrue(names(subGrid(top, "Non-fiction", 4)).containsAll(Arrays.asList("Business", "Travel", "Cooking", "Magazines")));
        android.widget.GridView gv = (android.widget.GridView) grid.findViewById(R.id.bookStoreGridView);

        gv.performItemClick(null, indexOf(gv, "Comics"), 0);
        Intent list = nextStarted(grid);
        assertEquals(StoreTabSectionViewActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("category", list.getStringExtra("pageCache"));
        assertEquals(2, list.getIntExtra("pageId", 0));
        StoreTabSectionViewActivity section = Robolectric.buildActivity(StoreTabSectionViewActivity.class, list).setup().get();
        StoreMainActivity books = (StoreMainActivity) openTab(section, section.getTabHost().getCurrentTabTag());
        ListView lv = (ListView) books.findViewById(R.id.bookStoreListView);
        waitFor(() -> shownBooks(lv).size() > 0);
        for (Book2 b : shownBooks(lv)) assertEquals(b.title, 2, stubserver.StoreApi.Catalog.book(b.bookId).categoryId);

        assertTrue(names(subGrid(grid, "Novels", 2)).containsAll(Arrays.asList("Romance", "Mystery")));
    }

    // Follow on a category's cell has no test: this build keeps that button GONE (final AppConfig.hasSearchBrand is
    // false for app code NWE, StoreCategoryAdapter:111,293), and no test clicks a hidden control.

    static EditTextHolder codeDialog(Activity section) {
        section.findViewById(R.id.showdialogverifycodeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        EditTextHolder h = new EditTextHolder();
        find(d.getWindow().getDecorView(), h);
        return h;
    }

    static class EditTextHolder { android.widget.EditText text; Button submit; }

    static void find(View v, EditTextHolder h) {
        if (v instanceof android.widget.EditText) h.text = (android.widget.EditText) v;
        else if (v instanceof Button) h.submit = (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), h);
    }

    // The bundle store (as a multi-category buffet build's buffet button opens it: a current bundle, then the
    // main tabs' store check; this build has no buffet button, final hasMultiCatBuffet, MainTabViewActivity:185,1503):
    // its section shows the bundle feature page and the bundle row; Enter code with a wrong code shows "Code not found.";
    // a valid code assigns the bundle on the server and makes it current.
    @Test
    public void bundleStoreEnterCodeAssignsTheBundleAndAWrongCodeIsRefused() throws Exception {
        stubserver.UsersApi.addUser(server, "bundlebuyer", "secretbb", "bb@mail.example");
        stubserver.StoreApi.Catalog.bundleCodes.put("ST701", 2);
        MainTabViewActivity m = signIn("bundlebuyer", "secretbb");
        GlobalVariables.currentBook = new unnamed.StoreBundle(GlobalVariables.lastOpenedId);
        m.checkStoreAccess();
        StoreTabViewActivity store = Robolectric.buildActivity(StoreTabViewActivity.class, shadowOf((Activity) m).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("buffetstorebestseller"), tags(store.getTabHost()));
        StoreTabSectionViewActivity section = (StoreTabSectionViewActivity) openTab(store, "buffetstorebestseller");
        assertTrue(openTab(section, "hit") instanceof StoreFeatureMainActivity);
        assertEquals(View.VISIBLE, section.findViewById(R.id.buffetButtonContainer).getVisibility());
        waitFor(() -> server.received.contains("Bundle/userSearchBundleType"));

        EditTextHolder wrong = codeDialog(section);
        wrong.text.setText("ZZ999");
        wrong.submit.performClick();
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && texts(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<>()).contains("Code not found."));
        assertTrue(stubserver.StoreApi.Catalog.bundlesOf("bundlebuyer").isEmpty());

        int featureCalls = java.util.Collections.frequency(server.received, "Bundle/userGetCacheBundleFeatureCategory");
        EditTextHolder valid = codeDialog(section);
        valid.text.setText("ST701");
        valid.submit.performClick();
        waitFor(() -> stubserver.StoreApi.Catalog.bundlesOf("bundlebuyer").containsKey(2));
        waitFor(() -> GlobalVariables.currentBook != null && GlobalVariables.currentBook.bundleType == 2);
        waitFor(() -> java.util.Collections.frequency(server.received, "Bundle/userGetCacheBundleFeatureCategory") > featureCalls);
        boolean success = false;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            success |= texts(d.getWindow().getDecorView(), new ArrayList<>()).contains("Success");
        assertTrue("no Success dialog", success);
    }

    // The bundle store's feature page asks for the signed-in user's gender: for a woman (reader2) the category other
    // women own most (Romance) comes before the one most owned by all (Mystery, owned by a man).
    @Test
    public void featurePageOfAWomanPutsWhatWomenOwnFirst() throws Exception {
        stubserver.ShelfApi.grant("reader1", 1001); // Mystery, three books owned by a man
        stubserver.ShelfApi.grant("reader1", 1002);
        stubserver.ShelfApi.grant("reader1", 1003);
        server.users.get(newUser("featureher")).put("gender", "2");
        stubserver.ShelfApi.grant("featureher", 1004); // Romance, owned by a woman
        MainTabViewActivity m = signIn("reader2", "secret2");
        GlobalVariables.currentBook = new unnamed.StoreBundle(GlobalVariables.lastOpenedId);
        m.checkStoreAccess();
        StoreTabViewActivity store = Robolectric.buildActivity(StoreTabViewActivity.class, shadowOf((Activity) m).getNextStartedActivity()).setup().get();
        StoreFeatureMainActivity page = (StoreFeatureMainActivity) openTab((StoreTabSectionViewActivity) openTab(store, "buffetstorebestseller"), "hit");
        ListView lv = (ListView) page.findViewById(R.id.bookStoreListView);
        List<Integer> order = new ArrayList<>();
        waitFor(() -> {
            order.clear();
            for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
                if (lv.getAdapter().getItem(i) instanceof unnamed.StoreFeature) order.add(((unnamed.StoreFeature) lv.getAdapter().getItem(i)).sortOrder);
            return order.contains(7) && order.contains(8);
        });
        assertTrue(order.toString(), order.indexOf(7) < order.indexOf(8));
    }

    /** The grid cell of a book in a grid-mode store list: the list's row view for the book's pack, then its cell. */
    static View gridCell(StoreMainActivity list, ListView lv, int bookId) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (!(o instanceof unnamed.BookPack)) continue;
            unnamed.BookPack pack = (unnamed.BookPack) o;
            for (int j = 0; j < pack.books.size(); j++)
                if (pack.books.get(j).bookId == bookId) return ((ViewGroup) lv.getAdapter().getView(i, null, lv)).getChildAt(j);
        }
        throw new AssertionError("no cell for " + bookId);
    }

    // The grid cell's price button (the store's default grid layout): a free book is got at once (the server
    // gives it to the user), a bought book deleted from the shelf is restored, a priced book goes to the cart.
    // (mpub books: a pdf without struct is refused as not supported on Android, by the app's rule.)
    @Test
    public void gridCellPriceButtonGetsFreeRestoresAndAddsToCart() throws Exception {
        stubserver.UsersApi.addUser(server, "cellbuyer", "secretcb", "cb@mail.example");
        stubserver.ShelfApi.shelf("cellbuyer").deleted.add(1004);
        GlobalVariables.setStoreAsList(false);
        StoreMainActivity list = openList("cellbuyer", "secretcb", "newentry");
        ListView lv = (ListView) list.findViewById(R.id.bookStoreListView);
        waitFor(() -> shownBooks(lv).size() == 80 && GlobalVariables.myBookIdMap != null);

        Button free = (Button) gridCell(list, lv, 1015).findViewById(R.id.textViewPrice);
        assertTrue(free.getText().toString(), Arrays.asList("FREE", "\u0e1f\u0e23\u0e35").contains(free.getText().toString()));
        free.performClick();
        waitFor(() -> stubserver.ShelfApi.shelf("cellbuyer").owned.contains(1015));

        gridCell(list, lv, 1004).findViewById(R.id.textViewPrice).performClick();
        waitFor(() -> stubserver.ShelfApi.shelf("cellbuyer").owned.contains(1004) && !stubserver.ShelfApi.shelf("cellbuyer").deleted.contains(1004));

        gridCell(list, lv, 1002).findViewById(R.id.textViewPrice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        boolean inCart = false;
        for (Object b : GlobalVariables.getMyCart().items) inCart |= b instanceof Book2 && ((Book2) b).bookId == 1002;
        assertTrue("1002 not in the cart", inCart);
        assertTrue(texts(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<>())
                .contains("Success add book to cart"));
    }

    // rule: a free book the server does not give (here the session has ended) is not marked Owned: its button stays usable
    @Test
    public void gridCellFreeBookTheServerRefusesIsNotMarkedOwned() throws Exception {
        String user = newUser("cellrefused");
        GlobalVariables.setStoreAsList(false);
        StoreMainActivity list = openList(user, "secret3", "newentry");
        ListView lv = (ListView) list.findViewById(R.id.bookStoreListView);
        waitFor(() -> shownBooks(lv).size() == 80 && GlobalVariables.myBookIdMap != null);
        server.tokens.values().removeIf(user::equals);
        Button free = (Button) gridCell(list, lv, 1015).findViewById(R.id.textViewPrice);
        String label = free.getText().toString();
        free.performClick();
        waitFor(() -> "Get Free Book Error".contentEquals(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals(label, free.getText().toString());
        assertTrue(free.isEnabled());
    }

    // Search error path: a term nothing matches gets the app's "not found" alert, and the loading
    // dialog of the search is closed.
    @Test
    public void searchWithNoMatchSaysSoAndClosesTheLoadingDialog() {
        signIn("reader1", "secret1");
        StoreSearchMainActivity search = Robolectric.buildActivity(StoreSearchMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoreSearchMainActivity.class)).setup().get();
        ((TextView) search.findViewById(R.id.searchTextView)).setText("zebra");
        click(search, R.id.buttonSearch);
        waitFor(() -> server.received.contains("Store/userSearchBooks") && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && !(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        List<String> alert = texts(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<>());
        assertTrue(alert.toString(), alert.contains("There is no result found") || alert.contains("\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e1c\u0e25\u0e25\u0e31\u0e1e\u0e18\u0e4c\u0e01\u0e32\u0e23\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e08\u0e32\u0e01\u0e23\u0e49\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d"));
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d instanceof android.app.ProgressDialog) assertFalse("loading dialog still up", d.isShowing());
    }

    // Publishers: the store home's Publishers tab (its All grid) lists the publishers; a tap opens that publisher's book list.
    @Test
    public void publisherGridListsAndATapOpensThePublishersList() {
        StoreCategoryActivity grid = openCategories("reader1", "secret1", "publisherRoot", "allPublisher", 4);
        android.widget.GridView gv = (android.widget.GridView) grid.findViewById(R.id.bookStoreGridView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < gv.getAdapter().getCount(); i++) names.add(((unnamed.CategoryItem) gv.getAdapter().getItem(i)).getName());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Riverside Press", "Lotus Books", "Somchai Writes", "Blue Sky Media")));
        gv.performItemClick(null, indexOf(gv, "Lotus Books"), 0);
        Intent list = nextStarted(grid);
        assertEquals(StoreTabSectionViewActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("publisher", list.getStringExtra("pageCache"));
        assertEquals(102, list.getIntExtra("pageId", 0));
    }

    // Search from the keyboard's search key: a second press for the same term keeps (re-lists) the matches.
    @Test
    public void keyboardSearchTwiceForTheSameTermKeepsTheMatches() {
        signIn("reader1", "secret1");
        StoreSearchMainActivity search = Robolectric.buildActivity(StoreSearchMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoreSearchMainActivity.class)).setup().get();
        TextView term = (TextView) search.findViewById(R.id.searchTextView);
        ListView lv = (ListView) search.findViewById(R.id.bookStoreListView);
        term.setText("harbor");
        term.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shownBooks(lv).size() == 3);
        term.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> shownBooks(lv).size() == 3);
    }

    // The store's web link (ACTION_VIEW ...index.php?action=BookDetails&book_id=N) opens that book's detail and closes the
    // store; a link with a bad book id just opens the store.
    @Test
    public void webLinkToABookOpensItsDetail() {
        signIn("reader1", "secret1");
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://www.ebook-market.example/index.php?action=BookDetails&book_id=1002"))
                .setClass(RuntimeEnvironment.getApplication(), StoreTabViewActivity.class);
        StoreTabViewActivity store = Robolectric.buildActivity(StoreTabViewActivity.class, link).setup().get();
        Intent detail = nextStarted(store);
        assertEquals(StoreBookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1002, detail.getIntExtra("bookId", 0));
        assertTrue(store.isFinishing());

        Intent bad = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://www.ebook-market.example/index.php?action=BookDetails&book_id=12a"))
                .setClass(RuntimeEnvironment.getApplication(), StoreTabViewActivity.class);
        StoreTabViewActivity plain = Robolectric.buildActivity(StoreTabViewActivity.class, bad).setup().get();
        assertNull(nextStarted(plain));
        assertFalse(plain.isFinishing());
        assertEquals("bestseller", plain.getTabHost().getCurrentTabTag());
    }

    // The category picker (a list's category filter; its button shows only in plain-bookstore builds, final
    // isPlainBookstore, StoreMainActivity:1436): it lists
    // "All Categories" and the category tree's top (the groups); a group opens its own categories; a pick becomes the
    // store's selected category and is returned.
    @Test
    public void categoryPickerListsAndReturnsThePick() {
        signIn("reader1", "secret1");
        StoreSelectCategoryActivity top = Robolectric.buildActivity(StoreSelectCategoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoreSelectCategoryActivity.class)).setup().get();
        ListView groups = (ListView) top.findViewById(R.id.categoryGroupListView);
        ListView topCats = (ListView) top.findViewById(R.id.categoryListView);
        waitFor(() -> topCats.getAdapter() != null && topCats.getAdapter().getCount() == 2 && groups.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (ListView l : new ListView[] {groups, topCats})
            for (int i = 0; i < l.getAdapter().getCount(); i++) names.add(((unnamed.CategoryItem) l.getAdapter().getItem(i)).getName());
        assertEquals(Arrays.asList("All Categories", "Fiction", "Non-fiction"), names);
        topCats.performItemClick(null, names.indexOf("Fiction") - 1, 0);
        StoreSelectCategoryActivity pick = Robolectric.buildActivity(StoreSelectCategoryActivity.class, nextStarted(top)).setup().get();
        ListView cats = (ListView) pick.findViewById(R.id.categoryListView);
        waitFor(() -> cats.getAdapter() != null && cats.getAdapter().getCount() == 2);
        for (int i = 0; i < cats.getAdapter().getCount(); i++)
            if ("Comics".equals(((unnamed.CategoryItem) cats.getAdapter().getItem(i)).getName())) cats.performItemClick(null, i, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertTrue(shadowOf(pick).getResultIntent().getBooleanExtra("isBackToStore", false));
        assertEquals(2, GlobalVariables.getSelectedCategory().getId());
    }
}
