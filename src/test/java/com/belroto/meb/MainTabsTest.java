/*
 * Signs in through the shared support helpers, then drives the main tab activity, its child tab
 * screens and its header under Robolectric. Tests check the intents started from the tabs or the
 * application, the token state on the stub server and in the users table, and files under the
 * configured storage paths. The patch test relies on flags kept between tab starts, so its second
 * launch must see the flags set by the first.
 */
package com.belroto.meb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.ActivityCompat21;
import android.view.View;
import java.io.File;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.AppConfig;

/** The main tabs' jobs: sign out from the tabs' options menu, the header's store and collection buttons, the one-time patches. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest extends AppTestSupport {

    @Test
    public void signOutFromTabsMenuClearsTokenAndReturnsToLogin() {
        // signIn returns the tabs activity after a real login, so the token read next belongs to
        // reader3.
        MainTabViewActivity m = signIn("reader3", "secret3");
        String token = GlobalVariables.userProfile.filePath;
        assertEquals("reader3", server.tokenUser(token));
        // Sign-out is clicked in the options menu of the mybook child screen.
        Activity shelf = openTab(m, "mybook");
        assertTrue(shadowOf(shelf).clickMenuItem(1)); // "Sign Out"
        // The login screen is started through the application, so the wait reads the application's
        // shadow rather than an activity's.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AskbookandroidActivity.class.getName(), back.getComponent().getClassName());
        assertNull(server.tokenUser(token)); // the server was told (Users/userLogout)
        assertEquals("", userValue("enc_token", "reader3"));
        assertTrue(shelf.isFinishing()); // the shelf closes behind the login screen

        // A launch from the returned intent must show the form, since the saved token was cleared.
        AskbookandroidActivity login = Robolectric.buildActivity(AskbookandroidActivity.class, back).setup().get();
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
    }

    @Test
    public void eachTabStartsItsScreenInsideTheTabs() {
        MainTabViewActivity m = signIn("reader1", "secret1");
        String[] tags = {"mybook", "mycloud", "web", "contact", "setting"};
        Class<?>[] screens = {MyBookActivity.class, MyCloudActivity.class, WebViewClientActivity.class, WebViewClientActivity.class,
                SettingActivity.class};
        // Both web and contact open WebViewClientActivity, and every child must report the tabs
        // activity as its parent.
        for (int i = 0; i < tags.length; i++) {
            Activity child = openTab(m, tags[i]);
            assertNotNull(tags[i], child);
            assertEquals(tags[i], screens[i], child.getClass());
            assertSame(tags[i], m, child.getParent());
        }
    }

    @Test
    public void languageChosenAtLoginLabelsTheTabsHeader() {
        AskbookandroidActivity a = Robolectric.buildActivity(AskbookandroidActivity.class).setup().get();
        // English is chosen on the login screen before signing in, and the tabs started afterwards
        // must use it.
        click(a, R.id.engRadioButton);
        ((android.widget.EditText) a.findViewById(R.id.usernameEditText)).setText("reader1");
        ((android.widget.EditText) a.findViewById(R.id.passwordEditText)).setText("secret1");
        click(a, R.id.loginButton);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The tabs are built from the intent the login started.
        MainTabViewActivity m = Robolectric.buildActivity(MainTabViewActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("Collection", label(m, R.id.collectionButton));
        // The store button shows AppConfig.storeName rather than a translated label.
        assertEquals(AppConfig.storeName, label(m, R.id.marketButton));
    }

    // A theme's colour in the short "#rgb" form colours the tabs' header as its "#rrggbb" form.
    @Test
    public void headerTakesAShortFormThemeColour() {
        MainTabViewActivity m = signIn("reader1", "secret1");
        m.applyHeaderColor("#fa0");
        // The test expects "#fa0" to become ff, aa and 00 by doubling each digit, with full alpha,
        // which gives 0xffffaa00.
        assertEquals(0xffffaa00, ((android.graphics.drawable.ColorDrawable) m.headerLayout.getBackground()).getColor());
    }

    @Test
    public void headerStoreAndCollectionButtonsOpenTheirScreens() {
        MainTabViewActivity m = signIn("reader1", "secret1");
        assertEquals("\u0e04\u0e2d\u0e25\u0e40\u0e25\u0e47\u0e04\u0e0a\u0e31\u0e48\u0e19", label(m, R.id.collectionButton)); // Thai by default
        // Each click's intent is taken before the next click, so each check sees one intent.
        click(m, R.id.marketButton);
        Intent store = shadowOf((Activity) m).getNextStartedActivity();
        assertNotNull("store not opened", store);
        assertEquals(StoreTabViewActivity.class.getName(), store.getComponent().getClassName());

        click(m, R.id.collectionButton);
        Intent collection = shadowOf((Activity) m).getNextStartedActivity();
        assertNotNull("collections not opened", collection);
        assertEquals(ViewMyCollectionActivity.class.getName(), collection.getComponent().getClassName());
        // The default of -99 shows up if the extra is missing, and the extra must equal the static
        // currentCollectionId.
        assertEquals(MainTabViewActivity.currentCollectionId, collection.getIntExtra("currentCollection", -99));
    }

    @Test
    public void oneTimeFilePatchesRunOnceAndAreFlagged() throws IOException {
        // One thumbnail under small/ and one .jpg under patchbook/media are made before sign-in,
        // so each patch has a file to act on.
        File small = new File(AppConfig.storeThumbnailDir + "small/");
        File media = new File(AppConfig.storageDir + "patchbook/media/");
        File thumb = touch(new File(small, "cover.jpgmeb"));
        File picture = touch(new File(media, "page.jpg"));

        MainTabViewActivity first = signIn("reader2", "secret2");
        // Both patch flags must be set and the media file must reappear with the .mmp extension,
        // while the thumbnail gains a _1 suffix.
        waitFor(() -> ActivityCompat21.a.e("6.84_renamestorethumbnailfile") && ActivityCompat21.a.e("6.84_renamemediafile")
                && new File(media, "page.mmp").exists());
        assertFalse(thumb.exists());
        assertTrue(new File(small, "cover_1.jpgmeb").exists());
        assertFalse(picture.exists());

        // flagged: the next start of the tabs leaves new files alone
        new File(small, "cover_1.jpgmeb").delete();
        File laterThumb = touch(new File(small, "later.jpgmeb"));
        File laterPicture = touch(new File(media, "later.jpg"));
        // A second tabs start reuses the first start's intent.
        Robolectric.buildActivity(MainTabViewActivity.class, first.getIntent()).setup();
        // With no state to wait on, the test idles the looper and sleeps 20 times at 25 ms, about
        // half a second, so any patch run could finish before the files are checked.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(laterThumb.exists());
        assertTrue(laterPicture.exists());
    }

    private static String label(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    private static File touch(File f) throws IOException {
        // Parent folders are made and any leftover file is deleted, so createNewFile must return
        // true.
        f.getParentFile().mkdirs();
        f.delete();
        assertTrue(f.createNewFile());
        return f;
    }

}
