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

@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTestSupport {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the detail screen of a book for the signed-in user and waits for its reply to be shown. */
    private StoreBookDetailActivity openDetail(MainTabViewActivity m, int bookId) {
        Intent i = new Intent(m, StoreBookDetailActivity.class).putExtra("bookId", bookId);
        StoreBookDetailActivity d = Robolectric.buildActivity(StoreBookDetailActivity.class, i).setup().get();
        await(() -> text(d, R.id.TextViewAuthor).length() > 0);
        return d;
    }

    /** waitFor, with the server's last calls in the failure message. */
    private static void await(java.util.function.BooleanSupplier c) {
        try {
            waitFor(c);
        } catch (AssertionError e) {
            List<String> r = new ArrayList<>(server.received);
            throw new AssertionError("timed out; last calls " + r.subList(Math.max(0, r.size() - 15), r.size()));
        }
    }

    private static int users;

    /** A user of this test alone (the server's data lives as long as the JVM). */
    private static String newUser() throws Exception {
        String u = "detail" + (++users) + "x" + (System.nanoTime() % 100000);
        stubserver.UsersApi.addUser(server, u, "pw" + users, u + "@example.com");
        return u;
    }

    private static MainTabViewActivity signInNew(String u) {
        return signIn(u, "pw" + u.substring(6, u.indexOf('x')));
    }

    /** The main tabs' store button: the store home it opens, set up (it loads the user's book and wish list ids). */
    private static StoreTabViewActivity openStore(MainTabViewActivity m) {
        click(m, R.id.marketButton);
        Intent next = shadowOf((android.app.Activity) m).getNextStartedActivity();
        assertEquals(StoreTabViewActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(StoreTabViewActivity.class, next).setup().get();
    }

    private static void seedReviews(int bookId, int n) throws Exception {
        List<JSONObject> l = Collections.synchronizedList(new ArrayList<>());
        for (int i = n; i >= 1; i--)
            l.add(new JSONObject().put("row_id", 9000 + i).put("user_id", 7).put("firstname", "Fan" + i).put("rating", "4")
                    .put("review_detail", "Review number " + i).put("review_date", "2024-01-0" + (i % 9 + 1) + " 10:00:00")
                    .put("is_spoiled", i == n ? 1 : 0));
        DetailApi.reviews.put(bookId, l);
    }

    private static String rowText(ListView l, int pos) {
        View row = l.getAdapter().getView(pos, null, l);
        return ((TextView) row.findViewById(R.id.textViewComment)).getText().toString();
    }

    @Test
    public void detailShowsBookReviewsRelatedAndPromotion() throws Exception {
        seedReviews(1002, 7);
        MainTabViewActivity m = signIn("reader1", "secret1");
        StoreBookDetailActivity d = openDetail(m, 1002);
        assertEquals("Harbor Lights", text(d, R.id.headerTextView));
        assertTrue(text(d, R.id.TextViewAuthor).contains("Anan Boonmee"));
        assertTrue(text(d, R.id.TextViewBookDetail).contains("Riverside Press"));
        assertTrue(((Button) d.findViewById(R.id.ButtonBuy)).getText().toString().contains("129"));
        ImageView cover = (ImageView) d.findViewById(R.id.icon);
        await(() -> cover.getDrawable() != null && cover.getVisibility() == View.VISIBLE);
        // reviews: page 1 has 5, the spoiler row masked until the switch is on
        ListView reviews = (ListView) d.findViewById(R.id.commentListView);
        await(() -> reviews.getAdapter() != null && reviews.getAdapter().getCount() == 5);
        assertEquals("XXXXXXXXXXXXXXX", rowText(reviews, 0));
        assertEquals("Review number 6", rowText(reviews, 1));
        ((android.widget.CompoundButton) d.findViewById(R.id.spoilerCheckBox)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Review number 7", rowText(reviews, 0));
        // scrolled to the bottom: page 2 is asked for and appended
        com.belroto.meb.view.BottomDetectedScrollView sv = (com.belroto.meb.view.BottomDetectedScrollView) d.findViewById(R.id.bookdetailScrollView);
        View decor = d.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        System.out.println("SV h " + sv.getHeight() + " child " + sv.getChildAt(0).getBottom());
        sv.scrollTo(0, sv.getChildAt(0).getBottom());
        await(() -> reviews.getAdapter().getCount() == 7);
        System.out.println("RELATED " + text(d, R.id.relatedBookTextView));
        System.out.println("RECEIVED " + server.received);
        // a book on promotion shows its countdown
        StoreBookDetailActivity p = openDetail(m, 1007);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        String t1 = text(p, R.id.dateCountdown);
        assertTrue(t1, t1.matches("\\d\\d:\\d\\d:\\d\\d"));
        Thread.sleep(1100); // the countdown reads the wall clock; the ticker runs on the looper's clock
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        assertNotEquals(t1, text(p, R.id.dateCountdown));
    }

    @Test
    public void buyButtonGetsFreeBookCartsPricedRestoresDeletedAndAlertsOwned() throws Exception {
        String u = newUser();
        stubserver.StoreApi.Catalog.ownedBy(u).put(1004, true);   // bought, deleted from the shelf
        stubserver.StoreApi.Catalog.ownedBy(u).put(1002, false);  // bought, on the shelf
        MainTabViewActivity m = signInNew(u);
        openStore(m);
        await(() -> GlobalVariables.myBookIdMap != null && GlobalVariables.myBookIdMap.containsKey(1004));
        StoreBookDetailActivity free = openDetail(m, 1001);
        click(free, R.id.ButtonBuy);
        await(() -> stubserver.ShelfApi.owns(u, 1001));
        StoreBookDetailActivity priced = openDetail(m, 1007);
        click(priced, R.id.ButtonBuy);
        assertTrue(GlobalVariables.getMyCart().items.stream().anyMatch(b -> b.bookId == 1007));
        assertFalse(stubserver.ShelfApi.owns(u, 1007));
        StoreBookDetailActivity deleted = openDetail(m, 1004);
        click(deleted, R.id.ButtonBuy);
        await(() -> stubserver.ShelfApi.owns(u, 1004) && !stubserver.ShelfApi.isDeleted(u, 1004));
        StoreBookDetailActivity owned = openDetail(m, 1002);
        click(owned, R.id.ButtonBuy);
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(shadowOf(alert).getMessage().toString().contains("You already have this Book"));
    }

    @Test
    public void sampleButtonGetsTheSample() throws Exception {
        String u = newUser();
        MainTabViewActivity m = signInNew(u);
        StoreBookDetailActivity d = openDetail(m, 1004);
        click(d, R.id.ButtonSample);
        await(() -> DetailApi.samples.getOrDefault(u, Collections.emptySet()).contains(1004));
        System.out.println("SAMPLE " + server.received);
    }

    @Test
    public void wishListAddRemoveFromDetail() throws Exception {
        String u = newUser();
        MainTabViewActivity m = signInNew(u);
        StoreBookDetailActivity d = openDetail(m, 1004);
        click(d, R.id.ButtonAddtoWishList);
        await(() -> DetailApi.wishes.getOrDefault(u, Collections.emptySet()).contains(1004));
        click(d, R.id.ButtonAddtoWishList);
        await(() -> !DetailApi.wishes.get(u).contains(1004));
    }
}
