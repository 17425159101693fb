/*
 * Drives the app's account and settings screens under Robolectric against the in-process stub
 * server: sign-up, profile and password changes, the settings rows, web pages, barcode search,
 * social sign-in, push notifications, card linking and student verification. Each test builds the
 * activities a user would pass through and hands results from one to the next by replaying
 * recorded intents. It waits on app or server state through the inherited helpers, then checks
 * both what the screen shows and what the server or `GlobalVariables` now holds. The helpers here
 * read dialogs, toasts, tab labels, web pages and settings rows so the tests can assert on visible
 * text.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.AccountApi;
import stubserver.DetailApi;
import stubserver.StoreApi;
import stubserver.UsersApi;
import unnamed.Book2;
import unnamed.BookPack;

/** Account and settings jobs, each from where a user reaches it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

    /**
     * Sets the field's text directly, with no key events, so any text watchers fire once with the
     * whole value.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns "" unless the newest dialog is an `AlertDialog` that is still showing, so a
     * condition like `dialogText().contains(...)` stays false until the wanted dialog is up and
     * goes false again once it is dismissed.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) return "";
        // Joins title and message as "title | message"; the `startsWith("Success | ")` check in
        // the student test relies on this exact separator.
        return shadowOf((AlertDialog) d).getTitle() + " | " + shadowOf((AlertDialog) d).getMessage();
    }

    private static String toast() {
        // `String.valueOf` turns a missing toast into the text "null", so a `contains` check fails
        // cleanly instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The next activity a tab host started (its shadow is the host's own ShadowActivity subclass). */
    private static Intent started(Activity host) {
        // `getNextStartedActivity` takes the intent off the host's queue, so a second call returns
        // the start after it, or null.
        return ((ShadowActivity) org.robolectric.shadow.api.Shadow.extract(host)).getNextStartedActivity();
    }

    /**
     * Collects the labels of all tabs in order as one string, so two calls can be compared to tell
     * whether a language switch relabeled anything.
     */
    private static String tabTexts(MainTabViewActivity m) {
        StringBuilder sb = new StringBuilder();
        android.widget.TabWidget tabs = m.getTabHost().getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) collectTexts(tabs.getChildTabViewAt(i), sb);
        return sb.toString();
    }

    /**
     * Depth-first: a `TextView` adds its text and a '|' separator; a `ViewGroup` adds the texts of
     * its children in child order.
     */
    private static void collectTexts(View v, StringBuilder sb) {
        if (v instanceof android.widget.TextView) sb.append(((android.widget.TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectTexts(((android.view.ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The Facebook login page on the device (the host's part): the tests play it by answering its result. */
    private static void facebookLoginPage() {
        // Registering the component makes an intent naming "com.facebook.LoginActivity" resolve
        // through the package manager; the tests then answer that start themselves through
        // `receiveResult`.
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName(app, "com.facebook.LoginActivity"));
    }

    /** The text of the page a web screen's web view got from the server. */
    private static String pageOf(WebViewClientActivity web) {
        // The shadow of `webView1` is cast to the host's `LoadingWebView`, whose `page` field
        // holds the text the server returned for the loaded URL.
        return ((com.belroto.meb.host.LoadingWebView) org.robolectric.shadow.api.Shadow.extract(web.findViewById(R.id.webView1))).page;
    }

    /** The page of a settings row that opens a web screen. */
    private static String settingsPage(SettingActivity settings, String label) {
        // The row is clicked through the list's shadow, which reaches the activity's item-click
        // listener without drawing the list.
        ListView menu = settings.findViewById(R.id.menuListView);
        shadowOf(menu).performItemClick(row(menu, label));
        // The settings screen's next started intent is consumed here, so each call must follow its
        // own row click; `String.valueOf` turns a page that never loaded into "null", so the
        // caller's `contains` check fails instead of throwing.
        return String.valueOf(pageOf(Robolectric.buildActivity(WebViewClientActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get()));
    }

    /**
     * Finds the row by comparing each adapter item to the label with `equals`, so the items must
     * be the plain label strings.
     */
    private static int row(ListView menu, String label) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.equals(menu.getAdapter().getItem(i))) return i;
        }
        // Throwing `AssertionError` fails the test with the missing label's name, rather than
        // clicking a wrong index.
        throw new AssertionError("no settings row " + label);
    }


    /** Register from the login screen; the new user signs in and reaches the main tabs; the app's messages on bad input. */
    @Test
    public void registerFromLoginScreen() {
        // `setup()` runs create, start and resume, so the login screen's buttons are wired before
        // the click.
        AskbookandroidActivity login = Robolectric.buildActivity(AskbookandroidActivity.class).setup().get();
        click(login, R.id.registerButton);
        // The registration form is started for a result, so its answer must come back through the
        // login screen's `receiveResult` below.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(CreateUserActivity.class.getName(), started.intent.getComponent().getClassName());
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class, started.intent).setup().get();

        type(form, R.id.usernameEditText, "acctnew1");
        type(form, R.id.passwordEditText, "pass1234");
        // Confirm differs from the password, so the first submit is refused on screen with the
        // mismatch message.
        type(form, R.id.confirmPasswordEditText, "other");
        type(form, R.id.emailEditText, "acctnew1@mail.example");
        type(form, R.id.displayNameEditText, "New Reader");
        click(form, R.id.submitButton);
        // The toast is read right after the click, with no waiting, so this check happens before
        // any server call.
        assertTrue(toast(), toast().contains("confirmed password is not matched"));
        type(form, R.id.confirmPasswordEditText, "pass1234");
        // Once the passwords match, the empty display name is the next thing refused.
        type(form, R.id.displayNameEditText, "");
        click(form, R.id.submitButton);
        assertTrue(toast(), toast().contains("Required field is empty"));

        // "reader1" already exists on the stub server, so this submit reaches the server and is
        // refused there, and the answer shows as a dialog.
        type(form, R.id.usernameEditText, "reader1");
        type(form, R.id.displayNameEditText, "New Reader");
        click(form, R.id.submitButton);
        waitFor(() -> dialogText().contains("Username has already been used"));

        type(form, R.id.usernameEditText, "acctnew1");
        click(form, R.id.submitButton);
        // A new username makes the server create the user, and the form then finishes itself.
        waitFor(form::isFinishing);
        assertTrue(server.users.containsKey("acctnew1"));
        // Drops the queued record of the form's own start, so the next peek sees only what the
        // returned result triggers.
        shadowOf(login).getNextStartedActivity(); // the form itself, started above
        // Hands the form's result code and data to the login screen's result handler, which signs
        // the new user in and opens the main tabs.
        shadowOf(login).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainTabViewActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** A guest's Create Account from a book's price button: the form signs the new user in, and the screen says so. */
    @Test
    public void guestRegistersFromAPriceButtonAndIsToldOfTheSignIn() {
        AskbookandroidActivity login = Robolectric.buildActivity(AskbookandroidActivity.class).setup().get();
        // The device button enters without an account; the wait covers the start of the main tabs,
        // which is queued.
        click(login, R.id.deviceLoginButton);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        shadowOf(login).getNextStartedActivityForResult(); // the main tabs
        CameraTestActivity scan = Robolectric.buildActivity(CameraTestActivity.class).setup().get();
        // The scan screen is built on its own and searched by typed ISBN, without going through
        // the tabs.
        type(scan, R.id.scanText, AccountApi.isbn13(1002));
        click(scan, R.id.buttonSearch);
        ListView list = scan.findViewById(R.id.scanListView);
        // Waits until the first list item is a `BookPack`, so the price button it taps belongs to
        // a loaded book.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof BookPack);
        ((android.view.ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0).findViewById(R.id.textViewPrice).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Create Account
        // Idling the main looper runs the work the dialog button posted, so the form's start is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(scan).getNextStartedActivityForResult();
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class, started.intent).setup().get();
        type(form, R.id.usernameEditText, "acctnew2");
        type(form, R.id.passwordEditText, "pass1234");
        type(form, R.id.confirmPasswordEditText, "pass1234");
        type(form, R.id.emailEditText, "acctnew2@mail.example");
        type(form, R.id.displayNameEditText, "Guest Reader");
        click(form, R.id.submitButton);
        waitFor(form::isFinishing);
        // The form signs the new user in itself: the shared profile already names "acctnew2"
        // before the scan screen sees any result.
        assertEquals("acctnew2", GlobalVariables.userProfile.getUserName());
        shadowOf(scan).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        boolean told = false;
        // Every shown dialog is scanned because others may have opened after the "Login Success!"
        // alert; `|=` keeps `told` true once a match is found.
        for (Dialog d : ShadowDialog.getShownDialogs()) told |= d instanceof AlertDialog && "Login Success!".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
        assertTrue(told);
    }

    /** The settings rows: language relabels, switches kept in users, store option, refresh thumbnails, sync, logout. */
    @Test
    public void settingsRowsDoTheirJobs() {
        MainTabViewActivity m = signIn("reader1", "secret1");
        SettingActivity settings = (SettingActivity) openTab(m, "setting");
        ListView menu = settings.findViewById(R.id.menuListView);

        // The Thai labels are captured first so that switching back can be checked against them.
        String thaiTabs = tabTexts(m);
        click(settings, R.id.engRadioButton);
        // The mode is checked in memory (English is 1) and in the user's stored row, so both
        // copies must change on one click.
        assertEquals(1, GlobalVariables.getEffectiveLanguageMode());
        assertEquals(1, Integer.parseInt(userValue("language_mode", "reader1")));
        assertFalse(thaiTabs, thaiTabs.equals(tabTexts(m)));
        click(settings, R.id.thaiRadioButton);
        assertEquals(0, GlobalVariables.getEffectiveLanguageMode());
        // Switching back to Thai (0) must give exactly the first labels, not just different ones.
        assertEquals(thaiTabs, tabTexts(m));

        // The flag read before the click decides which dialog row is tapped: row 0 when it is
        // true, row 1 when false, so the pick always flips it.
        boolean asList = android.support.v4.app.ActivityCompat21.a.e("3.01_usestoreaslist"); // the store's list/grid choice
        shadowOf(menu).performItemClick(row(menu, "Store option"));
        ListView storeChoices = ShadowDialog.getLatestDialog().findViewById(R.id.listviewDialogListView);
        shadowOf(storeChoices).performItemClick(asList ? 0 : 1);
        // After the pick, the same read must give the opposite of the earlier value.
        assertEquals(!asList, android.support.v4.app.ActivityCompat21.a.e("3.01_usestoreaslist"));

        shadowOf(menu).performItemClick(row(menu, "Sort My Shelf by"));
        ListView sortChoices = ShadowDialog.getLatestDialog().findViewById(R.id.listviewDialogListView);
        // Picking the second sort row sets the view mode to 1, its zero-based index.
        shadowOf(sortChoices).performItemClick(1);
        assertEquals(1, GlobalVariables.getViewMode());

        boolean sync = unnamed.UserSettings.getInstance().isSyncReadingPageEnabled();
        // The row view is built fresh from the adapter with no recycled view, and its child with
        // id 5002 is clicked to flip the switch.
        menu.getAdapter().getView(row(menu, "Sync reading page across devices"), null, menu).findViewById(5002).performClick();
        assertEquals(!sync, unnamed.UserSettings.getInstance().isSyncReadingPageEnabled());
        // The stored value is 0 or 1: a switch that was on before must now be stored as 0, one
        // that was off as 1.
        assertEquals(sync ? 0 : 1, Integer.parseInt(userValue("is_sync_reading_page_enabled", "reader1")));

        int analytics = Integer.parseInt(userValue("allow_google_analytics", "reader1"));
        menu.getAdapter().getView(row(menu, "Allow Google Analytics"), null, menu).findViewById(5002).performClick();
        // `1 - analytics` is the flipped stored value: 0 becomes 1 and 1 becomes 0.
        assertEquals(1 - analytics, Integer.parseInt(userValue("allow_google_analytics", "reader1")));

        int invert = Integer.parseInt(userValue("pdf_invert_background", "reader1"));
        menu.getAdapter().getView(row(menu, "Use Invert background color in viewer"), null, menu).findViewById(5002).performClick();
        assertEquals(1 - invert, Integer.parseInt(userValue("pdf_invert_background", "reader1")));

        settle(); // the refresh's background task reads the database the shelf's sync closes on the main thread
        // A nonzero timestamp is set first, so the wait below can only end once the refresh has
        // reset it to 0.
        GlobalVariables.setLastDownloadTimestamp(123);
        shadowOf(menu).performItemClick(row(menu, "Refresh Book Thumbnails"));
        waitFor(() -> GlobalVariables.lastDownloadTimestamp == 0);

        // The count of received calls is taken before the click, so `callsSince` sees only calls
        // the sync itself made.
        int before = server.received.size();
        shadowOf(menu).performItemClick(row(menu, "Sync My Shelf"));
        waitFor(() -> callsSince(before).stream().anyMatch(c -> c.startsWith("MyBook/")));

        shadowOf(menu).performItemClick(row(menu, "Logout")); // the shelf tab's sign-out (MainTabsTest follows it to the login screen)
        // The test ends once the server has received the logout call; where the app goes next is
        // not checked here.
        waitFor(() -> server.received.contains("Users/userLogout"));
    }

    /** Rule: the sort row, drawn again after a pick, shows the picked sort (it kept the one read when the screen opened). */
    @Test
    public void pickedSortShowsWhenTheSortRowIsDrawnAgain() {
        SettingActivity settings = (SettingActivity) openTab(signIn("reader1", "secret1"), "setting");
        ListView menu = settings.findViewById(R.id.menuListView);
        // The sort dialog is opened from a freshly signed-in settings screen, so the row text
        // starts from the sort read when the screen opened.
        shadowOf(menu).performItemClick(row(menu, "Sort My Shelf by"));
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewDialogListView)).performItemClick(1);
        View sortRow = menu.getAdapter().getView(row(menu, "Sort My Shelf by"), null, menu);
        // The row is rebuilt after the pick, and the label with id 5001 must end with ": " and
        // entry 1 of `sortOptionsThai`, the same index that was picked.
        assertTrue(((android.widget.TextView) sortRow.findViewById(5001)).getText().toString().endsWith(": " + SettingActivity.sortOptionsThai[1]));
    }

    /** Edit profile shows the server's profile, saves a change, and the display name is updated. */
    @Test
    public void editProfileSavesDisplayName() throws Exception {
        // A fresh user per test keeps profile edits from reaching the shared "reader1" account.
        UsersApi.addUser(server, "acctedit", "editpass1", "acctedit@mail.example");
        MainTabViewActivity m = signIn("acctedit", "editpass1");
        // Waits for the sign-in's background work before the settings tab is opened.
        settle();
        SettingActivity settings = (SettingActivity) openTab(m, "setting");
        ListView menu = settings.findViewById(R.id.menuListView);
        shadowOf(menu).performItemClick(row(menu, "Edit profile"));
        // Settings is hosted in the tab activity, so the edit screen's start is read from the tab
        // host's shadow.
        Intent intent = started(m);
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        // Waits until the server's profile has filled the form; the e-mail given to `addUser`
        // marks that the load is done.
        waitFor(() -> ((EditText) edit.findViewById(R.id.emailEditText)).getText().toString().equals("acctedit@mail.example"));

        type(edit, R.id.displayNameEditText, "Edited Name");
        type(edit, R.id.passwordEditText, "wrongpass");
        click(edit, R.id.submitButton);
        // A wrong current password is refused by the server in a dialog, and the stored display
        // name keeps its value from `addUser`, here the username.
        waitFor(() -> dialogText().contains("Password is not valid"));
        assertEquals("acctedit", server.users.get("acctedit").getString("display_name"));

        type(edit, R.id.passwordEditText, "editpass1");
        click(edit, R.id.submitButton);
        waitFor(edit::isFinishing);
        assertEquals("Edited Name", server.users.get("acctedit").getString("display_name"));
        // The new name must reach both the server's record and the app's stored user row.
        assertEquals("Edited Name", userValue("display_name", "acctedit"));
    }

    /** Change password: the server checks the old one; unequal new ones are refused; the new one signs in. */
    @Test
    public void changePasswordThenSignInWithNewOne() throws Exception {
        UsersApi.addUser(server, "acctpw", "oldpass1", "acctpw@mail.example");
        MainTabViewActivity m = signIn("acctpw", "oldpass1");
        settle();
        SettingActivity settings = (SettingActivity) openTab(m, "setting");
        ListView menu = settings.findViewById(R.id.menuListView);
        shadowOf(menu).performItemClick(row(menu, "Change password"));
        Intent intent = started(m);
        assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
        ChangePasswordActivity form = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();

        type(form, R.id.passwordEditText, "badold12");
        type(form, R.id.newPasswordEditText, "newpass22");
        type(form, R.id.confirmNewPasswordEditText, "newpass22");
        click(form, R.id.submitButton);
        // The server checks the old password; the refusal shows as a dialog and the form stays
        // open.
        waitFor(() -> dialogText().contains("Incorrect old password"));
        assertFalse(form.isFinishing());

        type(form, R.id.passwordEditText, "oldpass1");
        type(form, R.id.confirmNewPasswordEditText, "newpass23");
        click(form, R.id.submitButton);
        // Checked right after the click, with no waiting: unequal new passwords leave the form
        // open.
        assertFalse(form.isFinishing());

        type(form, R.id.confirmNewPasswordEditText, "newpass22");
        click(form, R.id.submitButton);
        waitFor(form::isFinishing);
        // Signing in again with the new password must succeed, which shows the server stored it.
        assertNotNull(signIn("acctpw", "newpass22"));
    }

    /** The web and contact tabs and the settings pages open WebViewClientActivity at their URL; a callback URL is acted on. */
    @Test
    public void webPagesOpenAndCallbackUrlIsHandled() {
        MainTabViewActivity m = signIn("reader1", "secret1");
        WebViewClientActivity web = (WebViewClientActivity) openTab(m, "web");
        // `startsWith` lets the tab's URL carry more text after the configured news-feed address.
        assertTrue(web.onCreateURL, web.onCreateURL.startsWith(unnamed.AppConfig.newsfeedMobileUrl));
        assertTrue(pageOf(web), pageOf(web).contains("<h1>News</h1>"));

        SettingActivity settings = (SettingActivity) openTab(m, "setting");
        ListView menu = settings.findViewById(R.id.menuListView);
        shadowOf(menu).performItemClick(row(menu, "My Devices"));
        Intent devices = shadowOf(settings).getNextStartedActivity();
        // The device list page is opened with its address in the "url" extra.
        assertEquals(unnamed.AppConfig.deviceListUrl, devices.getStringExtra("url"));
        WebViewClientActivity page = Robolectric.buildActivity(WebViewClientActivity.class, devices).setup().get();
        WebView pageView = page.findViewById(R.id.webView1);
        // Calls the web view client directly with a finished URL whose action is "registered", as
        // if the page had loaded it.
        shadowOf(pageView).getWebViewClient().onPageFinished(pageView,
                "https://www.ebook-market.example/Page.php?action=registered&username=newone&password=pw123");
        // Idling runs whatever the callback posted, so the screen's finish and result are recorded
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The username in the result is read from the callback URL's query, here "newone".
        assertEquals("newone", shadowOf(page).getResultIntent().getStringExtra("username"));
    }

    /** The scan tab decodes an ISBN barcode frame, the search lists the book, a tap opens its detail. */
    @Test
    public void barcodeSearchOpensBookDetail() throws Exception {
        signIn("reader1", "secret1");
        CameraTestActivity scan = Robolectric.buildActivity(CameraTestActivity.class).setup().get();
        // Reflection reaches the screen's private camera and preview callback, since no preview
        // surface exists under Robolectric to attach them.
        Field f = CameraTestActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(scan);
        Field cb = CameraTestActivity.class.getDeclaredField("previewCallback");
        cb.setAccessible(true);
        camera.setPreviewCallback((Camera.PreviewCallback) cb.get(scan)); // what CameraPreview does once its surface exists
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Frame size for a YUV 4:2:0 preview: one luma byte per pixel plus half as many for
        // chroma; a 640x480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 255 makes every luma byte white, so only the drawn bars are dark.
        Arrays.fill(frame, (byte) 255);
        // The barcode is 40 pixels narrower than the frame and a third of its height, so a
        // 20-pixel margin fits on each side.
        BitMatrix bars = new EAN13Writer().encode(AccountApi.isbn13(1001), BarcodeFormat.EAN_13, size.width - 40, size.height / 3);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                // Paints black luma pixels row by row, shifted 20 rows down and 20 columns right;
                // bar pixel (0,0) lands at index 20 * width + 20.
                if (bars.get(x, y)) frame[(y + 20) * size.width + x + 20] = 0;
            }
        }
        // Feeds the frame through the screen's callback, which decodes it and fills the scan text.
        shadowOf(camera).invokePreviewCallback(frame);
        // The decoded digits are compared with a fixed literal rather than a fresh call to
        // `isbn13`.
        assertEquals("9780000010018", ((EditText) scan.findViewById(R.id.scanText)).getText().toString());

        ListView list = scan.findViewById(R.id.scanListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof BookPack);
        Book2 book = ((BookPack) list.getAdapter().getItem(0)).getBooks().get(0);
        assertEquals(1001, book.bookId);
        // Calls the selection handler directly instead of clicking the row.
        scan.onBookSelected(book);
        Intent detail = shadowOf(scan).getNextStartedActivity();
        assertEquals(StoreBookDetailActivity.class.getName(), detail.getComponent().getClassName());
        // -1 as the default makes a missing `bookId` extra fail the check instead of passing as 0.
        assertEquals(1001, detail.getIntExtra("bookId", -1));
    }

    /**
     * Facebook and LINE buttons end in the app's messages; a pushed message shows a notification whose tap opens the app,
     * and a push telling that messages were deleted shows the count.
     */
    @Test
    public void facebookLineAndPush() throws Exception {
        AskbookandroidActivity login = Robolectric.buildActivity(AskbookandroidActivity.class).setup().get();
        facebookLoginPage();
        click(login, R.id.lineLoginButton);
        // The LINE app is not installed on the test device, so the button ends in the failure
        // toast.
        waitFor(() -> toast().contains("Failed launching LINE application"));

        click(login, R.id.facebookLoginButton);
        // The button starts the registered login activity for a result; the test answers it below
        // with a token.
        ShadowActivity.IntentForResult fb = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.LoginActivity", fb.intent.getComponent().getClassName());
        shadowOf(login).receiveResult(fb.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "expired-token"));
        // The stub server does not accept "expired-token", so the app shows its failure toast.
        waitFor(() -> toast().contains("Fail to login, please try again."));

        // The service is built and created, then its intent handler is called directly, on the
        // test thread.
        GCMIntentService push = Robolectric.buildService(GCMIntentService.class).create().get();
        push.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New books this week"));
        NotificationManager nm = (NotificationManager) push.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification the manager holds is checked.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New books this week", String.valueOf(shadowOf(n).getContentText()));
        // The notification's pending intent is unwrapped to the intent it saved, which must open
        // the login screen and carry the message.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AskbookandroidActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("New books this week", tap.getStringExtra("notification_message"));

        push.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages")
                .putExtra("total_deleted", "3"));
        assertEquals("The server deleted 3 pending messages.", String.valueOf(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText()));
    }

    /** Rule: each build's push service posts its notification with an icon, and a second message's tap carries that message, not the first. */
    @Test
    public void eachPushServiceShowsTheLatestMessage() {
        for (Class<? extends com.google.android.gcm.GCMBaseIntentService> c : Arrays.asList(GCMIntentService.class, com.belroto.one.GCMIntentService.class,
                com.belroto.ned.GCMIntentService.class, com.belroto.ok.GCMIntentService.class, com.belroto.nationweekend.GCMIntentService.class)) {
            com.google.android.gcm.GCMBaseIntentService push = Robolectric.buildService(c).create().get();
            push.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "First " + c.getName()));
            push.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Second " + c.getName()));
            // Notification 0 must come from the second message, and the tap check below proves its
            // intent was not kept from the first one.
            Notification n = shadowOf((NotificationManager) push.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
            // The class name is the failure message, so a missing icon names the build it came
            // from.
            assertNotNull(c.getName(), n.getSmallIcon());
            assertEquals("Second " + c.getName(), shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notification_message"));
        }
    }

    /** A push registration's token, handed to the service with its own context, is kept where the login reads it. */
    @Test
    public void pushRegistrationKeepsTheToken() {
        for (Class<? extends com.google.android.gcm.GCMBaseIntentService> c : Arrays.asList(GCMIntentService.class, com.belroto.one.GCMIntentService.class)) {
            com.google.android.gcm.GCMBaseIntentService push = Robolectric.buildService(c).create().get();
            // The registration intent carries the id the test expects to read back for this
            // service.
            push.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "regid-" + c.getName()));
            // Passing the service itself as the context reads back what its registration stored.
            assertEquals("regid-" + c.getName(), android.support.v4.app.ActivityCompat21.a.f(push));
        }
    }

    /** The 1 Card screen's login: a wrong password shows the server's refusal; the right one links the card to the user. */
    @Test
    public void theOneCardLoginRefusesWrongPasswordAndLinksTheCard() throws Exception {
        UsersApi.addUser(server, "acctt1c", "t1cuser1", "acctt1c@mail.example");
        signIn("acctt1c", "t1cuser1");
        // Also gives the user's sign-in state time to settle before the card screen reads it.
        settle(); // the shelf's sync dialogs would come after (and hide) the ones this test reads
        com.belroto.one.TheOneCardLoginActivity t1c = Robolectric.buildActivity(com.belroto.one.TheOneCardLoginActivity.class).setup().get();
        // The same button first picks the login action and then, clicked again at 418, submits the
        // filled form.
        click(t1c, R.id.loginButton); // the action choice's "login"
        type(t1c, R.id.usernameEditText, "t1c.member@mail.example");
        type(t1c, R.id.passwordEditText, "wrong");
        click(t1c, R.id.loginButton);
        // The server's refusal shows in a dialog containing "incorrect"; the form stays open for a
        // second try.
        waitFor(() -> dialogText().contains("incorrect"));
        type(t1c, R.id.passwordEditText, "t1cpass");
        click(t1c, R.id.loginButton);
        waitFor(t1c::isFinishing);
        // The linked member's e-mail is kept in the profile's `author` field.
        assertEquals("t1c.member@mail.example", GlobalVariables.userProfile.author);
        // Linking stores a mobile id on the user's server record; the expected value is a fixed
        // literal.
        assertEquals("MOB2000000000017", server.users.get("acctt1c").getString("customer_mobile_id"));
    }

    /**
     * Student verification. The ABAC tab: an empty name is refused on screen and nothing is sent; the code typed (student
     * id + name) is checked by the server, which assigns the bundle (the app only logs its answer). The public tab: the card
     * photo is uploaded and the app shows the answer.
     */
    @Test
    public void studentVerificationCodeCheckedByServer() throws Exception {
        JSONObject user = UsersApi.addUser(server, "acctstudent", "student1", "acctstudent@mail.example");
        // The membership code is the student id followed by the name, mapped to bundle 1.
        AccountApi.addMembershipCode("6012345Somchai", 1);
        signIn("acctstudent", "student1");
        StudentVerificationActivity form = Robolectric.buildActivity(StudentVerificationActivity.class).setup().get();
        click(form, R.id.buttonABACStudent);
        type(form, R.id.studentIdEditText, "6012345");
        // Counting calls before the first submit lets the check at 446 prove that the empty-name
        // submit sent nothing.
        int calls = server.received.size();
        click(form, R.id.submitButton);
        // Read right after the click, with no waiting: the empty name is refused before any
        // request.
        assertEquals("Required field is empty.", toast());
        type(form, R.id.studentNameEditText, "Somchai");
        click(form, R.id.submitButton);
        // The wait ends when the server has assigned bundle 1 to this user.
        waitFor(() -> stubserver.StoreApi.Catalog.bundlesOf("acctstudent").containsKey(1));
        // Exactly one call since the count: the code check, and nothing from the refused submit.
        assertEquals(Arrays.asList("Bundle/userAssignBundleTypebyCode"), callsSince(calls));

        click(form, R.id.buttonPublicStudent);
        // The public tab shows its own form; the submit button is shared with the other tab.
        assertEquals(View.VISIBLE, form.findViewById(R.id.publicForm).getVisibility());
        Field photo = StudentVerificationActivity.class.getDeclaredField("capturedImage");
        photo.setAccessible(true);
        // The private photo field is set by reflection, since no camera runs here.
        photo.set(form, android.graphics.Bitmap.createBitmap(64, 40, android.graphics.Bitmap.Config.ARGB_8888)); // the camera's picture
        click(form, R.id.submitButton);
        String userId = user.getString("user_id");
        // Waits for both the server's record of an upload and the app's success dialog, since
        // either can come first.
        waitFor(() -> AccountApi.verifyUploads.containsKey(userId) && dialogText().startsWith("Success | "));
        // The recorded upload for this user must be non-empty.
        assertTrue(AccountApi.verifyUploads.get(userId) > 0);
        assertTrue(dialogText(), dialogText().contains("3-4")); // the app's own text for a sent card: staff check it in 3-4 days
    }

    /**
     * The public tab's camera gives back only a thumbnail (it saves no file): the thumbnail is the card photo, and a
     * photo the gallery held before is neither taken nor deleted by the reset.
     */
    @Test
    public void studentCardThumbnailLeavesGalleryPhotoAlone() throws Exception {
        UsersApi.addUser(server, "acctcamera", "camera12", "acctcamera@mail.example");
        signIn("acctcamera", "camera12");
        // A file kept before the test stands for a photo the user already had in the gallery.
        java.io.File holiday = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "holiday.jpg");
        java.nio.file.Files.write(holiday.toPath(), new byte[]{1, 2, 3});
        // An in-memory database plays the device's media store, with one image row dated a day
        // earlier.
        android.database.sqlite.SQLiteDatabase media = android.database.sqlite.SQLiteDatabase.create(null); // the device's media store
        media.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, datetaken INTEGER, date_added INTEGER, _data TEXT)");
        long yesterday = System.currentTimeMillis() - 86400000L;
        // `datetaken` is in milliseconds and `date_added` in seconds, hence the division by 1000.
        media.execSQL("INSERT INTO images VALUES (1, ?, ?, ?)", new Object[]{yesterday, yesterday / 1000, holiday.getPath()});
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new android.content.ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
                // A URI with more than three path segments names one item by id, as with
                // external/images/media/1, and is queried by that id; shorter URIs query the whole
                // table with the caller's filter and order.
                return uri.getPathSegments().size() > 3 ? media.query("images", columns, "_id = " + uri.getLastPathSegment(), null, null, null, null)
                        : media.query("images", columns, where, args, null, null, order);
            }
            public String getType(android.net.Uri uri) { return null; }
            public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
            // Delete and update change nothing and return 0, so the file can only be removed by
            // the app itself.
            public int delete(android.net.Uri uri, String where, String[] args) { return 0; }
            public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) { return 0; }
        });
        StudentVerificationActivity form = Robolectric.buildActivity(StudentVerificationActivity.class).setup().get();
        click(form, R.id.buttonPublicStudent);
        click(form, R.id.cameraButton);
        // The camera button's start for a result is read, and the test answers it with a thumbnail
        // and no file.
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        android.graphics.Bitmap thumbnail = android.graphics.Bitmap.createBitmap(160, 120, android.graphics.Bitmap.Config.ARGB_8888);
        // The thumbnail is returned in the "data" extra, the way a camera gives back a small
        // picture.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        Field photo = StudentVerificationActivity.class.getDeclaredField("capturedImage");
        photo.setAccessible(true);
        // An identity check: the screen must keep the very bitmap from the result, not a copy or a
        // picture it looked up.
        assertTrue(photo.get(form) == thumbnail);
        click(form, R.id.resetButton);
        // After the reset, the gallery photo the test wrote must still be on disk.
        assertTrue(holiday.exists());
    }

    /** Facebook sign-in of a user linked to Facebook: the stand-in's login page answers with that user's token; the main tabs open. */
    @Test
    public void facebookSignInOfLinkedUser() throws Exception {
        // The user is created with a linked id, so a sign-in whose token resolves to that id can
        // find the account.
        UsersApi.addUser(server, "acctfb", "fbuser12", "acctfb@mail.example").put("facebook_id", "fb7001");
        AskbookandroidActivity login = Robolectric.buildActivity(AskbookandroidActivity.class).setup().get();
        facebookLoginPage();
        click(login, R.id.facebookLoginButton);
        ShadowActivity.IntentForResult fb = shadowOf(login).getNextStartedActivityForResult();
        // Drops the plain started record of the same login page, so the peek below sees only the
        // main tabs.
        shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(fb.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "fbtoken-fb7001"));
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainTabViewActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The shared profile must now name the linked user.
        assertEquals("acctfb", GlobalVariables.userProfile.getUserName());
    }

    /** The 1 Card register links an unregistered card (a wrong personal id is refused first); forgot password answers by e-mail. */
    @Test
    public void theOneCardRegisterAndForgotPasswordAnswers() throws Exception {
        UsersApi.addUser(server, "acctt1creg", "t1creg12", "acctt1creg@mail.example");
        signIn("acctt1creg", "t1creg12");
        settle();
        com.belroto.one.TheOneCardLoginActivity t1c = Robolectric.buildActivity(com.belroto.one.TheOneCardLoginActivity.class).setup().get();
        // As on the login side, the button first picks the action and then, at 526, submits the
        // form.
        click(t1c, R.id.registerButton); // the action choice's "register"
        type(t1c, R.id.registerFormUsernameEditText, "acct.t1c@mail.example");
        type(t1c, R.id.registerFormPasswordEditText, "card1234");
        type(t1c, R.id.confirmPasswordEditText, "card1234");
        type(t1c, R.id.cardNumberEditText, "2000000000025");
        type(t1c, R.id.personalIdEditText, "1101700000011");
        click(t1c, R.id.registerButton);
        // The first personal id does not match the card, and the server's refusal shows as a
        // dialog.
        waitFor(() -> dialogText().contains("personal ID does not match"));
        type(t1c, R.id.personalIdEditText, "1101700000029");
        click(t1c, R.id.registerButton);
        waitFor(t1c::isFinishing);
        // Linking stores the card login's e-mail on the user's server record.
        assertEquals("acct.t1c@mail.example", server.users.get("acctt1creg").getString("t1c_email"));

        // A new screen starts from the action choice again, where the forgot button is offered.
        com.belroto.one.TheOneCardLoginActivity again = Robolectric.buildActivity(com.belroto.one.TheOneCardLoginActivity.class).setup().get();
        click(again, R.id.forgotButton);
        Dialog forgot = ShadowDialog.getLatestDialog();
        ((EditText) forgot.findViewById(R.id.theOneCardNumberEditText)).setText("2000000000025");
        ((AlertDialog) forgot).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer to the forgot request is a toast saying the password went by e-mail.
        waitFor(() -> toast().contains("password sent to your email"));
    }

    /** The subscription (here one got free with a promotion code), privilege, order history and device pages list the signed-in user's own data. */
    @Test
    public void accountPagesListTheUsersOwnOrdersBundlesAndDevices() throws Exception {
        // Two new users: the first gets an unpaid order and a subscription, the second a bundle,
        // so each page must show one user's data and not the other's.
        String a = newUser("acctpagesa"), b = newUser("acctpagesb");
        DetailApi.orders.put("9001", new JSONObject().put("order_no", "9001").put("user", a).put("amount", 250.0).put("paid", false)
                .put("items", new org.json.JSONArray().put(new JSONObject().put("item_type", "book").put("item_id", 1007))));
        // Bundle 1 for the second user runs thirty days from now, one day being 86400000 ms.
        StoreApi.Catalog.bundlesOf(b).put(1, new java.util.Date(System.currentTimeMillis() + 86400000L * 30));

        MainTabViewActivity m = signIn(a, "secret3");
        // the detail as the scan screen's promotion list opens it (CameraTestActivity.openBookDetail): its Subscribe takes the code
        StoreBookDetailActivity d = Robolectric.buildActivity(StoreBookDetailActivity.class, new Intent(m, StoreBookDetailActivity.class).putExtra("bookId", 2005)
                .putExtra("promo_code", "FREEMAG").putExtra("promo_code_subscription", true).putExtra("subs_package_id", 2011)).setup().get();
        // Subscribe is clicked only after the detail has loaded, so the promotion extras are in
        // place.
        waitFor(() -> d.detailLoaded);
        click(d, R.id.ButtonSubscribe);
        // The free subscription ends in a success dialog before the pages are read.
        waitFor(() -> dialogText().startsWith("Success"));
        SettingActivity mine = (SettingActivity) openTab(m, "setting");
        // Each page call clicks its own row and opens its own web screen.
        String subscriptions = settingsPage(mine, "My Subscription"), orders = settingsPage(mine, "My Order History");
        assertTrue(subscriptions, subscriptions.contains(StoreApi.Catalog.magazineTitles.get(201) + ": 2 issues to come"));
        // The unpaid order shows its number, a title, the amount in THB and "not paid".
        assertTrue(orders, orders.contains("Order 9001: Startup Money 250.0 THB not paid"));
        assertTrue(settingsPage(mine, "My Privilege").contains("None yet"));

        // The second user signs in on a fresh main tab screen before reading its pages.
        SettingActivity theirs = (SettingActivity) openTab(signIn(b, "secret3"), "setting");
        String privileges = settingsPage(theirs, "My Privilege"), devices = settingsPage(theirs, "My Devices");
        assertTrue(privileges, privileges.contains(StoreApi.Catalog.bundles.get(1).name + " until "));
        assertTrue(devices, devices.contains("<li>Device "));
        // The second user has no orders, so the first user's order must not appear.
        assertTrue(settingsPage(theirs, "My Order History").contains("None yet"));
    }
}
