/*
 * Robolectric tests for the store's book detail screen and everything it leads to: buying,
 * samples, wish list, follows, reviews, the cart, checkout and payment forms, and points
 * purchases. Each test signs in through the launcher helpers of AppTestSupport. It reaches a
 * StoreBookDetailActivity either through the store list (storeList, then tapBook) or by building
 * it directly (openDetail). It then drives the screen's buttons and checks both the views and the
 * stub server's recorded state in ShelfApi, DetailApi and StoreApi.Catalog. Replies from
 * background tasks are awaited with await, which puts the server's last calls into any timeout
 * message. Tests that change AppConfig codes, the store layout flag or the global cart depend on
 * putBackAppStatics running after every test.
 */
package com.belroto.meb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubserver.DetailApi;

/**
 * Book detail, buying, sample, wish list, follow, reviews, cart, checkout. Signed in from the launcher; job 1 reaches
 * the detail from the store's list; the other tests open the detail as the store list does (StoreBookDetailActivity with the
 * int extra bookId) to stay short. Each test that changes server data uses a user of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTestSupport {

    /**
     * The cast means the id must be a TextView or a subclass. Buttons qualify, so this also reads
     * button labels such as the wish list button's.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the detail screen of a book for the signed-in user and waits for its reply to be shown. */
    private StoreBookDetailActivity openDetail(MainTabViewActivity m, int bookId) {
        // The book id goes in as an int extra. The store list's own intent carries it the same
        // way, as tapBook checks with getIntExtra.
        Intent i = new Intent(m, StoreBookDetailActivity.class).putExtra("bookId", bookId);
        StoreBookDetailActivity d = Robolectric.buildActivity(StoreBookDetailActivity.class, i).setup().get();
        // A non-empty author field is taken as the sign that the detail reply was bound. Tests
        // that need the whole detail also wait on detailLoaded.
        await(() -> text(d, R.id.TextViewAuthor).length() > 0);
        return d;
    }

    /** waitFor, with the server's last calls in the failure message. */
    private static void await(java.util.function.BooleanSupplier c) {
        // Only the timeout is caught. Every other failure from the condition passes through
        // unchanged.
        try {
            waitFor(c);
        } catch (AssertionError e) {
            // The calls are copied first because the server keeps adding to the list while the
            // test reads it. Math.max keeps subList valid with fewer than 15 calls: with 4 calls
            // it takes subList(0, 4).
            List<String> r = new ArrayList<>(server.received);
            throw new AssertionError("timed out; last calls " + r.subList(Math.max(0, r.size() - 15), r.size()));
        }
    }

    /**
     * Signs in a user made by newUser, which always sets the password secret3.
     */
    private static MainTabViewActivity signInNew(String u) {
        return signIn(u, "secret3");
    }

    /** The main tabs' store button: the store home it opens, set up (it loads the user's book and wish list ids). */
    private static StoreTabViewActivity openStore(MainTabViewActivity m) {
        // The market button only records the intent under Robolectric. The test checks its target
        // and builds the store home from it, and the store home then loads the user's book and
        // wish list ids.
        click(m, R.id.marketButton);
        Intent next = shadowOf((android.app.Activity) m).getNextStartedActivity();
        assertEquals(StoreTabViewActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(StoreTabViewActivity.class, next).setup().get();
    }

    /** The next activity started by a (possibly embedded) activity or by one of its parents. */
    private static Intent nextStarted(android.app.Activity a) {
        // Starts by embedded tab activities can be recorded on a parent, so the chain is walked
        // upward. getNextStartedActivity consumes the intent it returns. The method gives null
        // when no activity in the chain started anything.
        for (android.app.Activity x = a; x != null; x = x.getParent()) {
            Intent i = shadowOf(x).getNextStartedActivity();
            if (i != null) return i;
        }
        return null;
    }

    /**
     * The store's "My List" section (follow and wish list tabs). The store home adds that tab only for a search or catalogue
     * brand (final flags set from the app code at start, StoreTabViewActivity 286/528), so it is started with the intent the
     * store home builds for that tab.
     */
    private static android.app.TabActivity openMyList(MainTabViewActivity m) {
        // The store home is opened only for what it loads. The activity it returns is not used
        // further.
        openStore(m);
        // These extras copy the intent the store home builds for My List. With tabSection follow,
        // the section opens on its follow tab.
        Intent i = new Intent(m, StoreTabSectionViewActivity.class).putExtra("pageCache", "mylist").putExtra("pageId", 0)
                .putExtra("pageName", "My List").putExtra("tabSection", "follow");
        return Robolectric.buildActivity(StoreTabSectionViewActivity.class, i).setup().get();
    }

    /** Taps a list row's view that shows the text (the nearest clickable view holding it), as a user taps a book in a list. */
    private static void clickText(ListView list, String text) {
        // Each row is built fresh through getView with no view to reuse. The first row holding the
        // text is the one tapped, and later matches are ignored.
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            View row = list.getAdapter().getView(pos, null, list);
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (found.isEmpty()) continue;
            // Rows from getView are not attached to the list, so this upward walk ends at the row
            // root. The first ancestor with a click listener gets the tap.
            for (View v = found.get(0); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    v.performClick();
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    return;
                }
            }
            // When nothing in the row has a click listener, the list's item click for that
            // position is used instead.
            shadowOf(list).performItemClick(pos);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return;
        }
        // With no match, every row's view tree goes into the failure message, so the test shows
        // what the list did display.
        StringBuilder seen = new StringBuilder();
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) dump(list.getAdapter().getView(pos, null, list), seen);
        fail("no row shows " + text + "; rows: " + seen);
    }

    /**
     * Returns false while the list has no adapter, so it can be polled before the list has loaded.
     */
    private static boolean shows(ListView list, String text) {
        if (list.getAdapter() == null) return false;
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            list.getAdapter().getView(pos, null, list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return true;
        }
        return false;
    }

    /**
     * Depth-first dump of a view tree. Each view's simple class name is written, TextView text is
     * quoted, and each entry ends with a space, e.g. "LinearLayout TextView'Startup Money' ".
     */
    private static void dump(View v, StringBuilder out) {
        out.append(v.getClass().getSimpleName());
        if (v instanceof TextView) out.append("'").append(((TextView) v).getText()).append("'");
        out.append(' ');
        if (v instanceof android.view.ViewGroup)
            for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) dump(((android.view.ViewGroup) v).getChildAt(k), out);
    }

    /**
     * The user's way to the store's book list: store button, the store's Best Seller section, its New Entry list (list layout
     * as the settings' store option sets it).
     */
    private static StoreMainActivity storeList(MainTabViewActivity m) {
        // The list layout is switched on before the store opens, so New Entry shows
        // bookStoreListView, which tapBook reads. putBackAppStatics sets the flag back to false.
        GlobalVariables.setStoreAsList(true);
        // The Best Seller tab's activity is itself a tab screen. Its newentry tab holds the book
        // list.
        android.app.TabActivity section = (android.app.TabActivity) openTab(openStore(m), "bestseller");
        StoreMainActivity list = (StoreMainActivity) openTab(section, "newentry");
        return list;
    }

    /** A tap on the book's row of the store list; the detail it starts, set up and loaded. */
    private static StoreBookDetailActivity tapBook(StoreMainActivity list, int bookId) {
        // The row index sits in an array so the lambda can write it.
        ListView lv = (ListView) list.findViewById(R.id.bookStoreListView);
        int[] row = {-1};
        // Every row is rescanned on each poll until the book appears, keeping the last matching
        // index. Items that are not Book2 are skipped.
        await(() -> {
            for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
                if (lv.getAdapter().getItem(i) instanceof unnamed.Book2 && ((unnamed.Book2) lv.getAdapter().getItem(i)).bookId == bookId) row[0] = i;
            return row[0] >= 0;
        });
        // The click passes the book id as the item id and the row index as its position.
        lv.performItemClick(lv.getAdapter().getView(row[0], null, lv), row[0], bookId);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The list is embedded two tab levels deep, so the detail intent may be recorded on a
        // parent. nextStarted walks up to find it.
        Intent i = nextStarted(list);
        assertEquals(StoreBookDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(bookId, i.getIntExtra("bookId", -1));
        // The detail is built from the intent the list started, so it gets exactly the extras the
        // app put in.
        StoreBookDetailActivity d = Robolectric.buildActivity(StoreBookDetailActivity.class, i).setup().get();
        await(() -> text(d, R.id.TextViewAuthor).length() > 0);
        return d;
    }

    /**
     * The full user path from the main tabs to a loaded detail.
     */
    private static StoreBookDetailActivity openDetailFromStore(MainTabViewActivity m, int bookId) {
        return tapBook(storeList(m), bookId);
    }

    /**
     * The app codes are captured when the test class is initialised, before any test assigns NIP,
     * ONE or BS7 to these static fields.
     */
    private static final String APP_CODE = unnamed.AppConfig.appCode, VENDOR_CODE = unnamed.AppConfig.vendorCode,
            BRAND_CODE = unnamed.AppConfig.brandCode;

    /**
     * Runs after every test. It restores the app codes and the list-layout flag, and empties the
     * global cart so no test starts with items left from an earlier one.
     */
    @org.junit.After
    public void putBackAppStatics() {
        unnamed.AppConfig.appCode = APP_CODE;
        unnamed.AppConfig.vendorCode = VENDOR_CODE;
        unnamed.AppConfig.brandCode = BRAND_CODE;
        GlobalVariables.setStoreAsList(false);
        // getMyCart can return null when no cart was made during the test.
        if (GlobalVariables.getMyCart() != null) GlobalVariables.getMyCart().items.clear();
    }

    /**
     * Builds n reviews for the book, numbered down from n. List index 0 is review n with row_id
     * 9000 + n, and only that first one is marked as a spoiler. For n = 7, index 0 is "Review
     * number 7" (spoiled, row 9007) and index 6 is "Review number 1" (row 9001).
     */
    private static void seedReviews(int bookId, int n) throws Exception {
        // A synchronized list, because the server thread reads it while a test may insert into it.
        List<JSONObject> l = Collections.synchronizedList(new ArrayList<>());
        for (int i = n; i >= 1; i--)
            l.add(new JSONObject().put("row_id", 9000 + i).put("user_id", 7).put("firstname", "Fan" + i).put("rating", "4")
                    .put("review_detail", "Review number " + i).put("review_date", "2024-01-0" + (i % 9 + 1) + " 10:00:00")
                    .put("is_spoiled", i == n ? 1 : 0));
        // Replaces any reviews the book already had on the server.
        DetailApi.reviews.put(bookId, l);
    }

    /**
     * Rebuilds the row through getView and reads its comment text.
     */
    private static String rowText(ListView l, int pos) {
        View row = l.getAdapter().getView(pos, null, l);
        return ((TextView) row.findViewById(R.id.textViewComment)).getText().toString();
    }

    @Test
    public void detailShowsBookReviewsRelatedAndPromotion() throws Exception {
        // Seven reviews, so the first page of 5 leaves 2 for the second page.
        seedReviews(1002, 7);
        // An existing account whose server data this test does not change.
        MainTabViewActivity m = signIn("reader1", "secret1");
        StoreMainActivity list = storeList(m);
        StoreBookDetailActivity d = tapBook(list, 1002);
        assertEquals("Harbor Lights", text(d, R.id.headerTextView));
        assertTrue(text(d, R.id.TextViewAuthor).contains("Anan Boonmee"));
        assertTrue(text(d, R.id.TextViewBookDetail).contains("Riverside Press"));
        assertTrue(((Button) d.findViewById(R.id.ButtonBuy)).getText().toString().contains("129"));
        ImageView cover = (ImageView) d.findViewById(R.id.icon);
        await(() -> cover.getDrawable() != null && cover.getVisibility() == View.VISIBLE);
        // Besides the shown drawable, the cover must also be saved under the store thumbnail
        // directory's large folder.
        assertTrue(new java.io.File(unnamed.AppConfig.storeThumbnailDir + "large/1002_1.jpgmeb").length() > 0);  // the downloaded cover
        // reviews: page 1 has 5, the spoiler row masked until the switch is on
        ListView reviews = (ListView) d.findViewById(R.id.commentListView);
        await(() -> reviews.getAdapter() != null && reviews.getAdapter().getCount() == 5);
        // Review 7 is the spoiler, so its text is replaced by a mask of 15 X characters.
        assertEquals("XXXXXXXXXXXXXXX", rowText(reviews, 0));
        assertEquals("Review number 6", rowText(reviews, 1));
        ((android.widget.CompoundButton) d.findViewById(R.id.spoilerCheckBox)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Review number 7", rowText(reviews, 0));
        // two reviews posted meanwhile wait for the next page 1: scrolled to the bottom, page 2 is asked for and appended, none repeated
        for (int k = 1; k <= 2; k++) DetailApi.reviews.get(1002).add(0, new JSONObject(DetailApi.reviews.get(1002).get(0).toString()).put("review_detail", "New " + k));
        com.belroto.meb.view.BottomDetectedScrollView sv = (com.belroto.meb.view.BottomDetectedScrollView) d.findViewById(R.id.bookdetailScrollView);
        View decor = d.getWindow().getDecorView();
        // Robolectric does not lay views out on its own. Measuring and laying out the window at
        // 480 x 800 gives the scroll view's child a real bottom to scroll to.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        // Scrolling to the child's bottom fires the scroll view's bottom detection, which asks for
        // the next review page.
        sv.scrollTo(0, sv.getChildAt(0).getBottom());
        await(() -> reviews.getAdapter().getCount() >= 7);
        java.util.Set<String> shown = new java.util.HashSet<>();
        // Set.add returns false on a repeat, so any row text shown twice fails here.
        for (int i = 0; i < reviews.getAdapter().getCount(); i++) assertTrue(shown.add(rowText(reviews, i)));
        assertEquals(7, reviews.getAdapter().getCount());
        // related books: the other books of its series
        assertTrue(text(d, R.id.relatedBookTextView).contains("The Harbor Chronicles"));
        // Two gallery entries: the other books of the series.
        assertEquals(2, ((com.belroto.meb.view.CircularGallery) d.findViewById(R.id.relatedBookGallery)).getRes().length);
        // a book on promotion shows its countdown
        StoreBookDetailActivity p = tapBook(list, 1007);
        // Moving the looper clock by 1.1 s lets the one-second ticker post at least once.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        String t1 = text(p, R.id.dateCountdown);
        // Two digits each for hours, minutes and seconds.
        assertTrue(t1, t1.matches("\\d\\d:\\d\\d:\\d\\d"));
        Thread.sleep(1100); // the countdown reads the wall clock; the ticker runs on the looper's clock
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        assertNotEquals(t1, text(p, R.id.dateCountdown));
        // a buy-one-get-one promotion lists the free book
        StoreBookDetailActivity g = tapBook(list, 1004);
        android.widget.AdapterView<?> freeList = (android.widget.AdapterView<?>) g.findViewById(R.id.promotionBenefitAll_bookGetFreeList);
        // The free-book list fills after its own load, so the count is awaited.
        await(() -> freeList.getAdapter() != null && freeList.getAdapter().getCount() == 1);
        View cell = freeList.getAdapter().getView(0, null, freeList);
        assertEquals("Rice and Curry", ((TextView) cell.findViewById(R.id.storeBookDetail_Promotionitem_bookName)).getText().toString());
    }

    @Test
    public void buyButtonGetsFreeBookCartsPricedRestoresDeletedAndAlertsOwned() throws Exception {
        // The user has its own ownership map, so the shop state can be set before sign-in.
        String u = newUser("detailuser");
        stubserver.StoreApi.Catalog.ownedBy(u).put(1004, true);   // bought, deleted from the shelf
        stubserver.StoreApi.Catalog.ownedBy(u).put(1002, false);  // bought, on the shelf
        MainTabViewActivity m = signInNew(u);
        StoreMainActivity list = storeList(m);
        // The detail learns that 1004 is owned-but-deleted from this id map. The test waits for
        // the store to load it before opening that detail.
        await(() -> GlobalVariables.myBookIdMap != null && GlobalVariables.myBookIdMap.containsKey(1004));
        // 1001 is free: buying puts it straight on the server shelf. The button is then disabled
        // and the book is marked pending locally.
        StoreBookDetailActivity free = tapBook(list, 1001);
        click(free, R.id.ButtonBuy);
        await(() -> stubserver.ShelfApi.owns(u, 1001));
        await(() -> !free.findViewById(R.id.ButtonBuy).isEnabled() && GlobalVariables.isBookPending(1001));
        // 1007 has a price: buying only adds it to the cart and the server shelf is untouched.
        StoreBookDetailActivity priced = tapBook(list, 1007);
        click(priced, R.id.ButtonBuy);
        assertTrue(GlobalVariables.getMyCart().items.stream().anyMatch(b -> b.bookId == 1007));
        assertFalse(stubserver.ShelfApi.owns(u, 1007));
        // Buying a deleted book restores it: owned and no longer deleted on the server.
        StoreBookDetailActivity deleted = tapBook(list, 1004);
        click(deleted, R.id.ButtonBuy);
        await(() -> stubserver.ShelfApi.owns(u, 1004) && !stubserver.ShelfApi.isDeleted(u, 1004));
        await(() -> !deleted.findViewById(R.id.ButtonBuy).isEnabled() && GlobalVariables.isBookPending(1004));
        // A book already on the shelf is not bought again. The alert checked below is shown
        // instead.
        StoreBookDetailActivity owned = tapBook(list, 1002);
        click(owned, R.id.ButtonBuy);
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(shadowOf(alert).getMessage().toString().contains("You already have this Book"));
    }

    @Test
    public void sampleButtonGetsTheSample() throws Exception {
        String u = newUser("detailuser");
        MainTabViewActivity m = signInNew(u);
        StoreBookDetailActivity d = openDetailFromStore(m, 1004);
        click(d, R.id.ButtonSample);
        // Samples are recorded per user on the server, and the detail then disables its sample
        // button.
        await(() -> DetailApi.samples.getOrDefault(u, Collections.emptySet()).contains(1004));
        await(() -> !d.findViewById(R.id.ButtonSample).isEnabled());
        assertTrue(GlobalVariables.isInShelfSample(1004)); // the app keeps it as a sample on the shelf
        // The success dialog is a plain AlertDialog, so it is read through the latest-dialog
        // shadow.
        android.app.Dialog done = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals("Success get Sample", String.valueOf(shadowOf((android.app.AlertDialog) done).getTitle()));
    }

    @Test
    public void wishListAddRemoveFromDetail() throws Exception {
        String u = newUser("detailuser");
        MainTabViewActivity m = signInNew(u);
        StoreBookDetailActivity d = openDetailFromStore(m, 1004);
        // The first tap adds to the wish list on the server, and the button label changes from its
        // add text to its remove text.
        click(d, R.id.ButtonAddtoWishList);
        await(() -> DetailApi.wishes.getOrDefault(u, Collections.emptySet()).contains(1004));
        assertEquals("\u0e44\u0e21\u0e48\u0e2d\u0e22\u0e32\u0e01\u0e44\u0e14\u0e49", text(d, R.id.ButtonAddtoWishList)); // the button now removes
        // Waits for the app's local wish list in GlobalVariables.bookCollection to pick up the
        // book as well.
        await(() -> GlobalVariables.bookCollection != null && wished(1004));
        // The second tap removes the book from the server set and from the local list.
        click(d, R.id.ButtonAddtoWishList);
        await(() -> !DetailApi.wishes.get(u).contains(1004));
        assertEquals("\u0e2d\u0e22\u0e32\u0e01\u0e44\u0e14\u0e49", text(d, R.id.ButtonAddtoWishList)); // and adds again
        await(() -> !wished(1004));
    }

    /** Whether the app's local wish list holds the book. */
    private static boolean wished(int bookId) {
        // Throws if bookCollection is null. Callers await a non-null collection first; the later
        // check in wishListAddRemoveFromDetail relies on the earlier one having seen it set.
        return GlobalVariables.bookCollection.getItems().stream().anyMatch(i -> i.itemId == bookId);
    }

    @Test
    public void wishListTabListsWishedBooksAndOpensDetail() throws Exception {
        // the store home here has no My List tab; the main tabs of a build with vendor code NIP have a wish list tab: the
        // codes set as the nip build has them (its own store users, "mebuser-", sign in with the same call as here)
        String u = newUser("mebuser-" + System.nanoTime());
        // The wish is seeded on the server before sign-in. The set is synchronized because server
        // threads read it, and a LinkedHashSet keeps insertion order.
        DetailApi.wishes.computeIfAbsent(u, k -> Collections.synchronizedSet(new java.util.LinkedHashSet<>())).add(1007);
        // The chained assignment sets all three codes to NIP. putBackAppStatics restores them
        // after the test.
        unnamed.AppConfig.vendorCode = unnamed.AppConfig.appCode = unnamed.AppConfig.brandCode = "NIP";
        MainTabViewActivity m = signIn(u, "secret3");
        // With these codes the main tabs include a wishlist tab, opened here directly.
        StoreMyWishListActivity wish = (StoreMyWishListActivity) openTab(m, "wishlist");
        ListView list = (ListView) wish.findViewById(R.id.storMyWishList_listview);
        await(() -> shows(list, "Startup Money"));
        clickText(list, "Startup Money");
        // The wish list is embedded in the main tabs, so its start may be recorded on the parent.
        Intent i = nextStarted(wish);
        assertNotNull(i);
        assertEquals(StoreBookDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1007, i.getIntExtra("bookId", -1));
    }

    @Test
    public void followFromDetailThenFollowTabListsAndEditModeUnfollows() throws Exception {
        // the detail's follow rows show for app codes ASK, CUB, ONE, ...: the app code set as the one build has it
        unnamed.AppConfig.appCode = "ONE";
        String u = newUser("detailuser");
        MainTabViewActivity m = signInNew(u);
        StoreBookDetailActivity d = openDetailFromStore(m, 1004);
        ListView rows = (ListView) d.findViewById(R.id.userfollowListView);
        // Three follow rows: author, publisher and category, as the follow strings below show.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, rows.getVisibility());
        for (int pos = 0; pos < 3; pos++) {
            View follow = rows.getAdapter().getView(pos, null, rows).findViewById(R.id.meb_addfollowButton);
            assertEquals(View.VISIBLE, follow.getVisibility());
            // Each tap sends one follow request. Waiting is left to the set-size check below.
            follow.performClick();
        }
        // The server's own set is polled, as the following await shows. Entries take the form
        // kind:value.
        java.util.Set<String> f = stubserver.StoreApi.Catalog.followsOf(u);
        await(() -> f.size() == 3);
        assertTrue(f.containsAll(List.of("author:Mali Srisuk", "publisher:102", "category:7")));
        android.app.TabActivity section = openMyList(m);
        StoreMyFollowBookActivity fol = (StoreMyFollowBookActivity) openTab(section, "myfollowing");
        ListView books = (ListView) fol.findViewById(R.id.bookStoreListView);
        await(() -> shows(books, "Love in Bangkok") && shows(books, "Island Hopping"));  // the author's book, the publisher's
        // The section header's edit button switches the follow tab into edit mode.
        click(section, R.id.buttonMyShelf);   // the header's edit button
        assertTrue(fol.isEditMode);
        ListView edit = (ListView) fol.findViewById(R.id.followListView);
        // Edit mode lists the three follows. Tapping the first row's follow button unfollows it,
        // so the server set shrinks to two.
        await(() -> edit.getAdapter() != null && edit.getAdapter().getCount() == 3);
        edit.getAdapter().getView(0, null, edit).findViewById(R.id.ButtonFollow).performClick();
        await(() -> f.size() == 2);
    }

    // My List opened on its follow tab, switched to the wish list tab: leaving the screen and coming back shows the wish list.
    @Test
    public void myListSwitchedToTheWishListTabShowsItOnReturn() throws Exception {
        String u = newUser("detailuser");
        // The wished book is seeded before sign-in, as in
        // wishListTabListsWishedBooksAndOpensDetail.
        DetailApi.wishes.computeIfAbsent(u, k -> Collections.synchronizedSet(new java.util.LinkedHashSet<>())).add(1007);
        android.app.TabActivity section = openMyList(signInNew(u));
        // Switches the section from its starting follow tab to the wish list tab.
        ListView list = (ListView) openTab(section, "mywishlist").findViewById(R.id.storMyWishList_listview);
        await(() -> shows(list, "Startup Money"));
        // A bare Instrumentation is enough to drive the section's onPause and onResume.
        new android.app.Instrumentation().callActivityOnPause(section);
        new android.app.Instrumentation().callActivityOnResume(section);
        await(() -> shows(list, "Startup Money"));
    }

    @Test
    public void reviewIsPostedAndListedEmptyReviewShowsMessage() throws Exception {
        String u = newUser("detailuser");
        MainTabViewActivity m = signInNew(u);
        StoreBookDetailActivity d = openDetailFromStore(m, 1006);
        // The comment button starts the add-review screen with the book id as an int extra.
        click(d, R.id.ButtonComment);
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(StoreAddCommentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1006, i.getIntExtra("bookId", -1));
        StoreAddCommentActivity c = Robolectric.buildActivity(StoreAddCommentActivity.class, i).setup().get();
        // Submitting with no text and no rating shows a toast instead of posting.
        click(c, R.id.submitButton);
        assertEquals("Please add a review or rating before submit", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Fails only if the review call was sent and a review was also stored for the book.
        assertFalse(server.received.contains("MyBook/addBookReview") && DetailApi.reviews.getOrDefault(1006, List.of()).size() > 0);
        ((android.widget.EditText) c.findViewById(R.id.reviewText)).setText("Loved the noodles " + u);
        // The five-star control supplies the rating, and the text makes the review unique to this
        // user.
        click(c, R.id.fiveRatting);
        click(c, R.id.submitButton);
        // The review screen closes with RESULT_OK and success "true" once the server accepts the
        // review.
        await(() -> shadowOf(c).getResultCode() == android.app.Activity.RESULT_OK);
        assertEquals("true", shadowOf(c).getResultIntent().getStringExtra("success"));
        // The result is handed back to the detail as the app would get it, and the detail then
        // reloads its reviews with the new one at row 0.
        shadowOf(d).receiveResult(i, android.app.Activity.RESULT_OK, shadowOf(c).getResultIntent());
        ListView reviews = (ListView) d.findViewById(R.id.commentListView);
        await(() -> reviews.getAdapter() != null && reviews.getAdapter().getCount() > 0
                && rowText(reviews, 0).equals("Loved the noodles " + u));
    }

    @Test
    public void cartListsTotalDeletesChecksOutUnpaidAndShelfSyncBringsPaidBookThenCheckoutSaysItIsOwned() throws Exception {
        String u = newUser("detailuser");
        MainTabViewActivity m = signInNew(u);
        // The cart is global and may hold items left over from sign-in, so it is emptied before
        // counting.
        GlobalVariables.getMyCart().items.clear();
        StoreMainActivity list = storeList(m);
        // Both books have a price, so each tap only adds its book to the cart.
        for (int id : new int[] {1007, 1004}) click(tapBook(list, id), R.id.ButtonBuy);
        StoreBookDetailActivity d = tapBook(list, 1007);
        click(d, R.id.ButtonBuy);   // the same book again: the cart keeps one copy and says it could not add
        assertEquals(2, GlobalVariables.getMyCart().items.size());
        // The alert title is checked against the app's exact text for a book it could not add.
        assertEquals("\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e15\u0e23\u0e30\u0e01\u0e23\u0e49\u0e32\u0e44\u0e14\u0e49",
                String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The checkout button starts the cart screen, built here from that intent.
        click(d, R.id.buttonCheckOutCart);
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(MyCartActivity.class.getName(), i.getComponent().getClassName());
        MyCartActivity cart = Robolectric.buildActivity(MyCartActivity.class, i).setup().get();
        ListView rows = (ListView) cart.findViewById(R.id.bookStoreListView);
        // Two rows, with 1007 first. The total of 349 less 1007's 250 means 1004 adds 99.
        assertEquals(2, rows.getAdapter().getCount());
        View row0 = rows.getAdapter().getView(0, null, rows);
        assertEquals("Startup Money", ((TextView) row0.findViewById(R.id.textViewBookName)).getText().toString());
        assertTrue(((TextView) row0.findViewById(R.id.textViewPrice)).getText().toString().contains("250"));
        assertTrue(text(cart, R.id.textViewTotal).contains("349"));
        // Deleting the second row (1004) leaves one item, and the total drops from 349 to 250.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.deleteButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, GlobalVariables.getMyCart().items.size());
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(text(cart, R.id.textViewTotal).contains("250"));
        // Proceeding posts the cart to the payment page in a web view.
        click(cart, R.id.buttonProceedCheckout);
        Intent pay = shadowOf(cart).getNextStartedActivity();
        assertEquals(WebViewClientActivity.class.getName(), pay.getComponent().getClassName());
        WebViewClientActivity web = Robolectric.buildActivity(WebViewClientActivity.class, pay).setup().get();
        // the page the web view got for the cart it posted: an unpaid order of the user
        String page = ((com.belroto.meb.host.LoadingWebView) org.robolectric.shadow.api.Shadow.extract(web.findViewById(R.id.webView1))).page;
        // The order number is taken from the page text and looked up in the server's orders.
        java.util.regex.Matcher no = java.util.regex.Pattern.compile("Order (\\d+) not paid").matcher(String.valueOf(page));
        assertTrue(page, no.find());
        assertEquals(u, DetailApi.orders.get(no.group(1)).getString("user"));
        assertFalse(stubserver.ShelfApi.owns(u, 1007));
        // The order is marked paid on the server. The book comes to the shelf only through the
        // next sync.
        assertTrue(DetailApi.markOrderPaid(no.group(1)));
        // back on the shelf (the main tabs resume): the sync brings the paid book
        openTab(m, "mybook");
        // The Instrumentation is fetched by reflection from androidx.test's registry and used to
        // pause and resume the main tabs.
        android.app.Instrumentation ins = (android.app.Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
                .getMethod("getInstrumentation").invoke(null);
        ins.callActivityOnPause(m);
        // Resuming the main tabs starts the shelf sync, which puts the paid book into bookMap.
        ins.callActivityOnResume(m);
        await(() -> GlobalVariables.bookMap != null && GlobalVariables.bookMap.containsKey(1007));
        // the paid book is still in the cart: an app that orders before its payment page (BS7) is refused, and says why
        unnamed.AppConfig.appCode = "BS7";
        // The same cart screen still holds 1007. With the BS7 code the order request comes first
        // and is refused, because the book is now owned.
        click(cart, R.id.buttonProceedCheckout);
        await(() -> latestAlert().contains("You already have this Book"));
    }

    // A new account made from the detail (its credentials come back as request 6114) signs in and the book goes to its
    // cart, also in the ONE app, whose user info call has its own name.
    @Test
    public void accountMadeFromDetailSignsInAndCartsTheBook() throws Exception {
        // putBackAppStatics restores the app code after the test.
        unnamed.AppConfig.appCode = "ONE";
        StoreBookDetailActivity d = openDetailFromStore(signInNew(newUser("detailuser")), 1007);
        GlobalVariables.getMyCart().items.clear();
        // A second account, standing for the one made from the detail.
        String u = newUser("detailnew");
        // The detail is handed the registration result directly, with the new credentials under
        // request code 6114.
        d.onActivityResult(6114, android.app.Activity.RESULT_OK, new Intent().putExtra("username", u).putExtra("password", "secret3"));
        // Done when the signed-in profile is the new user and the cart holds the detail's book.
        await(() -> u.equals(GlobalVariables.userProfile.getUserName()) && GlobalVariables.getMyCart().items.size() == 1);
    }

    // rule: the cart's delete takes out every entry of the book, its single copy and its subscription alike
    @Test
    public void cartDeleteTakesOutTheIssueAndItsSubscriptionTogether() throws Exception {
        MainTabViewActivity m = signInNew(newUser("detailuser"));
        GlobalVariables.getMyCart().items.clear();
        // 2002 is a magazine issue that has subscription packages.
        StoreBookDetailActivity d = openDetail(m, 2002);
        await(() -> d.detailLoaded);
        // Buy adds the single issue. Subscribe opens the package dialog, and picking its first
        // package adds a second cart entry for the same book.
        click(d, R.id.ButtonBuy);
        click(d, R.id.ButtonSubscribe);
        ListView packs = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listviewDialogListView);
        shadowOf(packs).performItemClick(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, GlobalVariables.getMyCart().items.size());
        click(d, R.id.buttonCheckOutCart);
        MyCartActivity cart = Robolectric.buildActivity(MyCartActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) cart.findViewById(R.id.bookStoreListView);
        // One delete on row 0 removes both entries, so the cart and its list both end empty.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.deleteButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, GlobalVariables.getMyCart().items.size());
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void checkOutAndOwnPaySendTheOrderRequest() throws Exception {
        String u = newUser("detailuser");
        MainTabViewActivity m = signInNew(u);
        GlobalVariables.getMyCart().items.clear();
        click(openDetailFromStore(m, 1007), R.id.ButtonBuy);
        // nothing in this build starts CheckOutActivity (notes slip 26): started as its code expects, with the cart's total
        Intent i = new Intent(m, CheckOutActivity.class).putExtra("totalPrice", 250);
        CheckOutActivity co = Robolectric.buildActivity(CheckOutActivity.class, i).setup().get();
        // Choosing counter service shows a fee. The method is then changed to credit before going
        // on.
        click(co, R.id.radioCounterService);
        assertTrue(text(co, R.id.textViewFee).length() > 0);
        click(co, R.id.radioCredit);
        // The count before checkout; the new order is found at that index in orderNumbers.
        int before = DetailApi.orderNumbers().size();
        click(co, R.id.buttonNext);
        await(() -> DetailApi.orderNumbers().size() == before + 1);
        org.json.JSONObject order = DetailApi.orders.get(DetailApi.orderNumbers().get(before));
        assertEquals(u, order.getString("user"));
        assertEquals(250.0, order.getDouble("amount"), 0.001);
        await(() -> shadowOf(co).peekNextStartedActivity() != null);
        Intent pay = shadowOf(co).getNextStartedActivity();
        assertEquals(WebViewClientActivity.class.getName(), pay.getComponent().getClassName());
        // The payment address carries the new order's number, and the order stays unpaid until
        // paid on the server.
        assertTrue(pay.getStringExtra("paysbuyURL").contains("order_no=" + order.getString("order_no")));
        assertFalse(order.getBoolean("paid"));
        // bank transfer: the own-pay form
        click(co, R.id.radioOwnPay);
        assertTrue(text(co, R.id.textViewTotal).contains("250"));
        click(co, R.id.buttonNext);
        Intent own = shadowOf(co).getNextStartedActivity();
        assertEquals(OwnPayActivity.class.getName(), own.getComponent().getClassName());
        OwnPayActivity op = Robolectric.buildActivity(OwnPayActivity.class, own).setup().get();
        // Four account parts of 3, 1, 5 and 1 digits: 10 in all, which the form accepts.
        String[] parts = {"123", "4", "56789", "0"};
        int[] ids = {R.id.bankAccountEditText1, R.id.bankAccountEditText2, R.id.bankAccountEditText3, R.id.bankAccountEditText4};
        for (int k = 0; k < 4; k++) ((android.widget.EditText) op.findViewById(ids[k])).setText(parts[k]);
        ((android.widget.EditText) op.findViewById(R.id.emailEditText)).setText(u + "@example.com");
        click(op, R.id.ownpaySendButton);
        await(() -> op.findViewById(R.id.ownpayResultForm).getVisibility() == View.VISIBLE);
        // The result shows the parts joined with hyphens.
        assertEquals("123-4-56789-0", text(op, R.id.ownpayResultBankAccountTextView));
        assertTrue(text(op, R.id.ownpayResultTotalAmountTextView).contains("250.00"));
        assertEquals("50.00 \u0e1a\u0e32\u0e17", text(op, R.id.ownpayResultTotalDiscountTextView));   // 250 baht, cover price 300
        // The latest order records which request made it.
        assertEquals("requestBuyBookViaOwnPay", DetailApi.orders.get(DetailApi.orderNumbers().get(DetailApi.orderNumbers().size() - 1)).getString("method"));
    }

    /**
     * Consumes the next started intent. The failure message names the class the test expected.
     */
    private static Intent started(android.app.Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void authorPublisherCategoryTagTapsAndOptionsMenuOpenTheirScreens() throws Exception {
        // An existing account whose server data this test does not change.
        MainTabViewActivity m = signIn("reader2", "secret2");
        StoreBookDetailActivity d = openDetailFromStore(m, 1002);
        // Tapping the author starts the search screen with the author's name.
        click(d, R.id.TextViewAuthor);
        Intent search = started(d, StoreSearchMainActivity.class);
        assertEquals("Anan Boonmee", search.getStringExtra("authorName"));
        // Tapping the publisher opens the publisher section for id 101, and tapping the category
        // opens category 8.
        click(d, R.id.detailTextViewPublisher);
        Intent pub = started(d, StoreTabSectionViewActivity.class);
        assertEquals("publisher", pub.getStringExtra("pageCache"));
        assertEquals(101, pub.getIntExtra("pageId", -1));
        click(d, R.id.TextViewCategory);
        Intent cat = started(d, StoreTabSectionViewActivity.class);
        assertEquals("category", cat.getStringExtra("pageCache"));
        assertEquals(8, cat.getIntExtra("pageId", -1));
        // The genre panel has one tag view. Tapping it opens the genre_tag section for id 1.
        android.view.ViewGroup tags = (android.view.ViewGroup) d.findViewById(R.id.genreTagPanel);
        assertEquals(1, tags.getChildCount());
        assertEquals("adventure", ((TextView) tags.getChildAt(0)).getText().toString());
        tags.getChildAt(0).performClick();
        Intent tag = started(d, StoreTabSectionViewActivity.class);
        assertEquals("genre_tag", tag.getStringExtra("pageCache"));
        assertEquals(1, tag.getIntExtra("pageId", -1));
        // the author's search screen searches, the publisher's list loads its books
        int n = server.received.size();
        // The recorded intents are built into screens so their loads reach the server. The test
        // waits until both the search call and the cache-books call appear among the later calls.
        Robolectric.buildActivity(StoreSearchMainActivity.class, search).setup();
        Robolectric.buildActivity(StoreTabSectionViewActivity.class, pub).setup();
        await(() -> callsSince(n).containsAll(List.of("Store/userSearchBooks", "Store/userGetCacheBooks")));
        // options menu
        shadowOf(d).clickMenuItem(0);
        started(d, StoreTabViewActivity.class);
        shadowOf(d).clickMenuItem(1);
        started(d, MainTabViewActivity.class);
        // The cart item is tapped with exactly one book in the cart.
        GlobalVariables.getMyCart().items.clear();
        click(d, R.id.ButtonBuy);
        shadowOf(d).clickMenuItem(2);
        started(d, MyCartActivity.class);
        shadowOf(d).clickMenuItem(3);
        started(d, StoreSearchMainActivity.class);
    }

    /**
     * Returns "" when no alert exists, otherwise "title / message", so one contains check matches
     * either part.
     */
    private static String latestAlert() {
        android.app.AlertDialog a = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return a == null ? "" : shadowOf(a).getTitle() + " / " + shadowOf(a).getMessage();
    }

    @Test
    public void serverRefusalsShowTheAppsMessagesAndShortBankAccountIsRejected() throws Exception {
        String u = newUser("detailuser");
        // 1001 and 1002 are owned and on the shelf, and 1004 is owned but deleted.
        stubserver.StoreApi.Catalog.ownedBy(u).put(1001, false);
        stubserver.StoreApi.Catalog.ownedBy(u).put(1002, false);
        stubserver.StoreApi.Catalog.ownedBy(u).put(1004, true);
        MainTabViewActivity m = signInNew(u);
        // opened straight away, before the store loaded the user's book ids: the server refuses, the app says why
        StoreBookDetailActivity free = openDetail(m, 1001);
        click(free, R.id.ButtonBuy);
        await(() -> latestAlert().contains("You already have this Book"));
        // After the refusal the button reads Owned and is disabled.
        assertEquals("Owned", ((Button) free.findViewById(R.id.ButtonBuy)).getText().toString());
        assertFalse(free.findViewById(R.id.ButtonBuy).isEnabled());
        StoreBookDetailActivity owned = openDetail(m, 1002);
        // A sample of an owned book is refused, and the sample button ends disabled.
        click(owned, R.id.ButtonSample);
        await(() -> latestAlert().startsWith("Get Sample Error"));
        assertFalse(owned.findViewById(R.id.ButtonSample).isEnabled());
        StoreBookDetailActivity deleted = openDetail(m, 1004);
        // Wishing for a deleted book is refused and the server's wish set stays without it.
        click(deleted, R.id.ButtonAddtoWishList);
        await(() -> latestAlert().contains("already in your deleted book"));
        assertFalse(DetailApi.wishes.getOrDefault(u, Collections.emptySet()).contains(1004));
        // bank transfer form: an account number that is not 10 digits is refused before any request
        GlobalVariables.getMyCart().items.clear();
        // 1007 goes into the cart before the own-pay form is opened without extras.
        click(openDetail(m, 1007), R.id.ButtonBuy);
        OwnPayActivity op = Robolectric.buildActivity(OwnPayActivity.class, new Intent(m, OwnPayActivity.class)).setup().get();
        int[] ids = {R.id.bankAccountEditText1, R.id.bankAccountEditText2, R.id.bankAccountEditText3, R.id.bankAccountEditText4};
        // The parts are "1", "2", "3" and "4": four digits in all, short of the 10 needed.
        for (int k = 0; k < 4; k++) ((android.widget.EditText) op.findViewById(ids[k])).setText("" + (k + 1));
        ((android.widget.EditText) op.findViewById(R.id.emailEditText)).setText(u + "@example.com");
        // Only calls after this point count, so the check holds however busy sign-in was.
        int calls = server.received.size();
        click(op, R.id.ownpaySendButton);
        // The form's own check rejects the account with a toast before any request is sent.
        assertEquals("incorrect bank account format, please check your bank account", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(callsSince(calls).contains("Store/requestBuyBookViaOwnPay"));
    }

    @Test
    public void magazineIssueShowsBackIssuesAndItsSubscriptionPackageGoesToTheCartIsPaidAndCounted() throws Exception {
        String u = newUser("detailuser");
        MainTabViewActivity m = signInNew(u);
        GlobalVariables.getMyCart().items.clear();
        StoreBookDetailActivity d = openDetail(m, 2002);
        await(() -> d.detailLoaded);
        // The related gallery lists four back issues of the magazine.
        assertTrue(text(d, R.id.relatedBookTextView).contains("Weekend Living"));
        assertEquals(4, ((com.belroto.meb.view.CircularGallery) d.findViewById(R.id.relatedBookGallery)).getRes().length);
        click(d, R.id.ButtonSubscribe);
        android.app.Dialog dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dlg);
        assertTrue(dlg.isShowing());
        ListView packs = (ListView) dlg.findViewById(R.id.listviewDialogListView);
        // The last package in the dialog is taken, expected to be the one with id 2012.
        int last = packs.getAdapter().getCount() - 1;
        shadowOf(packs).performItemClick(last);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(GlobalVariables.getMyCart().items.stream().anyMatch(b -> b.buyAsSubs && b.subsPackageId == 2012));
        // checked out from the cart (an app that orders before its payment page, BS7) and paid by the test
        unnamed.AppConfig.appCode = "BS7";
        click(d, R.id.buttonCheckOutCart);
        MyCartActivity cart = Robolectric.buildActivity(MyCartActivity.class, started(d, MyCartActivity.class)).setup().get();
        click(cart, R.id.buttonProceedCheckout);
        await(() -> shadowOf(cart).peekNextStartedActivity() != null);
        String no = shadowOf(cart).getNextStartedActivity().getStringExtra("order_no");
        assertEquals(549.0, DetailApi.orders.get(no).getDouble("amount"), 0.001);   // the 12-issue package's price
        // No subscription exists until the order is paid.
        assertTrue(stubserver.StoreApi.Catalog.subscriptionsOf(u).isEmpty());
        assertTrue(DetailApi.markOrderPaid(no));
        // the detail asks how many issues are still to come (the latest issue went to the shelf) and the subscribe button tells them
        StoreBookDetailActivity again = openDetail(m, 2002);
        await(() -> again.issuesLeft > 0);
        click(again, R.id.ButtonSubscribe);
        // Twelve issues less the one already delivered leaves 11, which the subscribe button's
        // alert shows.
        assertTrue(latestAlert(), latestAlert().contains(" 11 "));
        // The delivered issue is 2005, the latest.
        assertTrue(stubserver.ShelfApi.owns(u, 2005));
    }

    @Test
    public void pointsPurchaseFailsWithoutPointsAndSucceedsAfterATestGivesThem() throws Exception {
        String u = newUser("detailuser");
        // Links the user to a points account through customer_mobile_id before sign-in.
        server.users.get(u).put("customer_mobile_id", "MOB2000000000017");   // linked to a The 1 Card member
        MainTabViewActivity m = signInNew(u);
        StoreBookDetailActivity d = openDetailFromStore(m, 1007);
        // this build shows no Redeem button (isOneLegacy builds do): the confirmation its tap opens, then "continue"
        for (int points : new int[] {0, 1000}) {
            if (points > 0) assertTrue(DetailApi.addPoints(u, points));   // the test gives the member enough points
            // Calls the detail's static confirmation directly, then presses its positive button.
            StoreBookDetailActivity.confirmPointPurchase(d, 1007, false, 1000);
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> latestAlert().contains(points == 0 ? "Not enough The 1 Card points" : "Success get book"));
            // The book is owned only on the second pass.
            assertEquals(points > 0, stubserver.ShelfApi.owns(u, 1007));
        }
    }

    @Test
    public void twoReviewsInARowPostWithTheFacebookSwitchOn() throws Exception {
        String u = newUser("detailuser");
        MainTabViewActivity m = signInNew(u);
        StoreBookDetailActivity d = openDetailFromStore(m, 1006);
        // Each pass opens a fresh review screen from the detail's started intent.
        for (String text : new String[] {"First read ", "Second read "}) {
            click(d, R.id.ButtonComment);
            StoreAddCommentActivity c = Robolectric.buildActivity(StoreAddCommentActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
            // The review screen starts with sharing enabled.
            assertTrue(c.facebookPostEnabled);
            ((android.widget.EditText) c.findViewById(R.id.reviewText)).setText(text + u);
            click(c, R.id.fiveRatting);
            click(c, R.id.submitButton);   // the first time the app asks to share on Facebook too: yes
            android.app.AlertDialog share = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            // A confirmation appears only on the first submission; the second posts without any
            // tap on it.
            if (text.startsWith("First")) share.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            // Each review must reach the server's list for the book, matched by its user-specific
            // text.
            await(() -> DetailApi.reviews.getOrDefault(1006, List.of()).stream().anyMatch(r -> r.optString("review_detail").equals(text + u)));
        }
    }
}
