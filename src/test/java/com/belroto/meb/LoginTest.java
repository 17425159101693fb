/*
 * Drives the launcher activity under Robolectric against the stub server by typing into the
 * username and password fields and clicking buttons. It then checks what follows: the next started
 * activity, the latest dialog or toast, the users table row and which server calls arrived. Each
 * test builds its own launcher instance. The shared server, GlobalVariables and database carry
 * state from a sign-in into later launches in the same test, as the saved-token test relies on.
 * Asynchronous results are awaited through waitFor before any assertion reads them.
 */
package com.belroto.meb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.ActivityCompat21;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.UsersApi;

/** The login screen's jobs, run from the launcher against the stub server: sign-in, its refusals, forgot password, device login, language, saved token, device limit. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {
    /** Thai title of the app's "login failed" dialog (language mode 0, the default). */
    private static final String LOGIN_FAILED_TH = "\u0e25\u0e07\u0e0a\u0e37\u0e48\u0e2d\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27!";

    @Test
    public void loginOpensMainTabsAndStoresToken() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        AskbookandroidActivity a = Robolectric.buildActivity(AskbookandroidActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.usernameEditText)).setText("reader1");
        ((EditText) a.findViewById(R.id.passwordEditText)).setText("secret1");
        click(a, R.id.loginButton);
        // The started intent appears only after the login round trip, so the test waits on peek,
        // which leaves the intent queued for getNextStartedActivity to take.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainTabViewActivity.class.getName(), next.getComponent().getClassName());
        // Reads the token row straight from the app's database helper, keyed by the typed
        // username.
        Cursor c = GlobalVariables.dbHelper.getReadableDatabase().rawQuery("SELECT enc_token FROM users WHERE user_name = ?", new String[] {"reader1"});
        assertTrue(c.moveToFirst());
        assertFalse(c.getString(0).isEmpty());
        // the stored token is the server's token, encrypted (not the plain token)
        assertNotEquals(GlobalVariables.userProfile.filePath, c.getString(0));
        // The server must map the value derived from the stored row back to reader1, which ties
        // the database row to the live server session.
        assertEquals("reader1", server.tokenUser(ActivityCompat21.a.d(c.getString(0))));
        c.close();
        // The launcher finishes itself once the tabs are started.
        assertTrue(a.isFinishing());
    }

    @Test
    public void wrongPasswordUnknownUserAndEmptyFieldShowMessageAndStay() {
        AskbookandroidActivity a = launcher();
        // Three refusals run on one activity: a wrong password, an unregistered user and an empty
        // username, and expected[i] is the message paired with cases[i].
        String[][] cases = {{"reader2", "wrong"}, {"nobody-here", "secret2"}, {"", "secret2"}};
        String[] expected = {"Username or password is invalid.", "This username is not registered.", "Please fill in username and password."};
        for (int i = 0; i < cases.length; i++) {
            // The latest dialog before this click is captured so that the wait can tell a new
            // dialog from the one left by the previous case.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            type(a, cases[i][0], cases[i][1]);
            click(a, R.id.loginButton);
            // ProgressDialog extends AlertDialog, so the wait skips the progress dialog and holds
            // out for the result dialog.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(LOGIN_FAILED_TH, shadowOf(d).getTitle().toString());
            assertEquals(expected[i], shadowOf(d).getMessage().toString());
            // Each refusal also clears the password field, starts nothing and keeps the launcher
            // open.
            assertEquals("", text(a, R.id.passwordEditText));
            assertNull(shadowOf(a).peekNextStartedActivity());
            assertFalse(a.isFinishing());
            // Dismissed before the next case so it does not sit over the form.
            d.dismiss();
        }
    }

    @Test
    public void forgotPasswordSendsRequestForTypedUserAndShowsAnswer() {
        AskbookandroidActivity a = launcher();
        // resetMails keeps entries across tests, so the count taken here marks where this test's
        // entries begin, and index mails is the first mail sent after it.
        int mails = UsersApi.resetMails.size();
        // Only the username is needed for a reset request, so the password is left empty.
        type(a, "reader2", "");
        click(a, R.id.forgotButton);
        // The reset result arrives as a toast rather than a dialog, so the wait matches the latest
        // toast's exact text.
        waitFor(() -> "\u0e40\u0e23\u0e32\u0e2a\u0e48\u0e07\u0e2d\u0e35\u0e40\u0e21\u0e25\u0e4c\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e23\u0e35\u0e40\u0e0b\u0e47\u0e15\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19\u0e44\u0e1b\u0e17\u0e35\u0e48\u0e2d\u0e35\u0e40\u0e21\u0e25\u0e4c\u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e41\u0e25\u0e49\u0e27"
                .equals(ShadowToast.getTextOfLatestToast()));
        // The reset mail goes to the address the stub holds for reader2, not to the typed name.
        assertEquals("reader2@mail.example", UsersApi.resetMails.get(mails));

        type(a, "nobody-here", "");
        click(a, R.id.forgotButton);
        waitFor(() -> "\u0e44\u0e21\u0e48\u0e1e\u0e1a user \u0e19\u0e35\u0e49\u0e43\u0e19\u0e23\u0e30\u0e1a\u0e1a".equals(ShadowToast.getTextOfLatestToast()));
        // The unknown user still gets a toast but adds no mail, so the count is exactly one past
        // the start.
        assertEquals(mails + 1, UsersApi.resetMails.size());
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void deviceLoginCreatesDeviceAccountAndSignsIn() {
        AskbookandroidActivity a = launcher();
        // Nothing is typed, because the device button alone must create an account on the server
        // and sign it in.
        click(a, R.id.deviceLoginButton);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainTabViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        String user = GlobalVariables.userProfile.getUserName();
        // The generated name must carry the mebuser- prefix, and the message argument shows the
        // actual name if it does not.
        assertTrue(user, user.startsWith("mebuser-"));
        assertTrue(server.users.containsKey(user));
        assertTrue(GlobalVariables.isMebUser);
        // The server resolves userProfile.filePath to the new device user, the same check the
        // other sign-in tests make.
        assertEquals(user, server.tokenUser(GlobalVariables.userProfile.filePath));
    }

    @Test
    public void languageRadioRelabelsAndIsKeptForNextStart() {
        // The controller is kept so this first instance can be torn down before the second launch.
        ActivityController<AskbookandroidActivity> c = Robolectric.buildActivity(AskbookandroidActivity.class).setup();
        AskbookandroidActivity a = c.get();
        // Clicking a radio relabels the buttons at once, with no restart.
        click(a, R.id.engRadioButton);
        assertEquals("Login", text(a, R.id.loginButton));
        assertEquals("Forgot password", text(a, R.id.forgotButton));
        click(a, R.id.thaiRadioButton);
        assertEquals("\u0e40\u0e02\u0e49\u0e32\u0e2a\u0e39\u0e48\u0e23\u0e30\u0e1a\u0e1a", text(a, R.id.loginButton));
        // English is chosen last, so it is the value that must survive the restart.
        click(a, R.id.engRadioButton);
        // The first instance is fully torn down, so the second launch can learn the language only
        // from stored state.
        c.pause().stop().destroy();

        AskbookandroidActivity next = launcher();
        assertTrue(((RadioButton) next.findViewById(R.id.engRadioButton)).isChecked());
        assertEquals("Login", text(next, R.id.loginButton));
        // The device button's label follows the stored language too, not only the two labels
        // checked earlier.
        assertEquals("Use without account", text(next, R.id.deviceLoginButton));
    }

    @Test
    public void nextStartSignsInFromSavedTokenAndBadTokenShowsForm() {
        // A real sign-in comes first, so a token is saved for reader2 before the next launch.
        signIn("reader2", "secret2");
        // Server calls counted from here show what the automatic sign-in itself sent.
        int calls = server.received.size();
        AskbookandroidActivity again = launcher();
        // There is no click and no wait: the automatic sign-in must have started the tabs by the
        // time setup() returns.
        Intent next = shadowOf(again).getNextStartedActivity();
        assertNotNull("no auto sign-in", next);
        assertEquals(MainTabViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertEquals("reader2", server.tokenUser(GlobalVariables.userProfile.filePath));
        assertFalse(new java.util.ArrayList<>(callsSince(calls))
                .contains("T1C/userLoginStartMebAndT1C")); // no login call: the saved token was used

        // The good token is kept so it can be written back later with a missing user id.
        String saved = userValue("enc_token", "reader2");
        assertNotNull(saved);
        // Replaces the saved token with a value that is not a token.
        GlobalVariables.dbHelper.getWritableDatabase().execSQL("UPDATE users SET enc_token = ? WHERE user_name = ?",
                new Object[] {"not-a-token", "reader2"});
        AskbookandroidActivity form = launcher();
        assertNull(shadowOf(form).peekNextStartedActivity());
        assertFalse(form.isFinishing());
        // The form is shown instead of the tabs, with its login button visible.
        assertEquals(View.VISIBLE, form.findViewById(R.id.loginButton).getVisibility());
        assertEquals("", userValue("enc_token", "reader2")); // the bad token is dropped

        // a good token whose user id is missing is not trusted either
        GlobalVariables.dbHelper.getWritableDatabase().execSQL("UPDATE users SET enc_token = ?, enc_user_id = NULL WHERE user_name = ?",
                new Object[] {saved, "reader2"});
        AskbookandroidActivity form2 = launcher();
        assertNull(shadowOf(form2).peekNextStartedActivity());
        // The row's token is emptied in this case as well, and no tabs are started.
        assertEquals("", userValue("enc_token", "reader2"));
    }


    @Test
    public void deviceLimitShowsAppMessageAndOffersDeviceList() throws Exception {
        // Five other devices are registered for the fresh account before it logs in here, so this
        // login must be refused for the device limit.
        UsersApi.addUser(server, "limited1", "pass1", "limited1@mail.example");
        for (int i = 0; i < 5; i++) UsersApi.signedInOn("limited1", "other-device-" + i);
        AskbookandroidActivity a = launcher();
        type(a, "limited1", "pass1");
        click(a, R.id.loginButton);
        // No earlier dialog is captured here, so any result dialog that is not a progress dialog
        // ends the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login Failed!", shadowOf(d).getTitle().toString());
        assertEquals("\u0e1a\u0e31\u0e0d\u0e0a\u0e35\u0e19\u0e35\u0e49\u0e40\u0e02\u0e49\u0e32\u0e2a\u0e39\u0e48\u0e23\u0e30\u0e1a\u0e1a\u0e04\u0e23\u0e1a\u0e08\u0e33\u0e19\u0e27\u0e19\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e17\u0e35\u0e48\u0e2d\u0e19\u0e38\u0e0d\u0e32\u0e15\u0e41\u0e25\u0e49\u0e27",
                shadowOf(d).getMessage().toString()); // the app's own (Thai) device-limit text, not the server's
        assertNull(shadowOf(a).peekNextStartedActivity());
        // The positive button leads to the device list, and idling the main looper runs the
        // click's posted work before the intent is read.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewClientActivity.class.getName(), web.getComponent().getClassName());
        // The web screen receives the configured device-list address through its url extra.
        assertEquals(unnamed.AppConfig.deviceListUrl, web.getStringExtra("url"));
    }

    @Test
    public void offlineOrBadServerCheckShowsMessageWithoutLoginCall() {
        AskbookandroidActivity a = launcher();
        // Counting starts after launch, so only calls caused by the clicks are compared.
        int calls = server.received.size();
        // The server-check reply is swapped for another value, so the app must stop before sending
        // a login call.
        server.on("Users/isServerValid", (d, c) -> "maintenance");
        try {
            type(a, "reader2", "secret2");
            click(a, R.id.loginButton);
            waitFor(() -> "Unable to connect to server. Cannot login".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The finally block restores the normal reply even if the wait fails.
            server.on("Users/isServerValid", (d, c) -> "meb server mebok");
        }
        // Exactly one call arrived after the count: the server check, with no login call after it.
        assertEquals(java.util.Collections.singletonList("Users/isServerValid"),
                new java.util.ArrayList<>(callsSince(calls)));

        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network the app refuses before any request, and the toast is read at once
        // without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(a, "reader2", "secret2");
        click(a, R.id.loginButton);
        assertEquals("No internet connection. Cannot login", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a, R.id.passwordEditText));
        // The single extra call is the server check from the first half, and the offline attempt
        // added none.
        assertEquals(calls + 1, server.received.size());
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void loginOpenedFromStoreReturnsToItInsteadOfOpeningTabs() {
        // The fromStore extra marks a login that was opened from the store.
        Intent fromStore = new Intent(RuntimeEnvironment.getApplication(), AskbookandroidActivity.class).putExtra("fromStore", true);
        AskbookandroidActivity a = Robolectric.buildActivity(AskbookandroidActivity.class, fromStore).setup().get();
        type(a, "reader1", "secret1");
        click(a, R.id.loginButton);
        // Here finishing is the sign of success, since no tabs are started.
        waitFor(a::isFinishing);
        // The store caller gets RESULT_OK back while the session token is still set up as in a
        // normal login.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertEquals("reader1", server.tokenUser(GlobalVariables.userProfile.filePath));
    }

    // helpers

    private static AskbookandroidActivity launcher() {
        // Builds and fully sets up a fresh launcher with no intent extras.
        return Robolectric.buildActivity(AskbookandroidActivity.class).setup().get();
    }

    /**
     * Sets both fields, and an empty string clears a field.
     */
    private static void type(AskbookandroidActivity a, String user, String password) {
        ((EditText) a.findViewById(R.id.usernameEditText)).setText(user);
        ((EditText) a.findViewById(R.id.passwordEditText)).setText(password);
    }

    /**
     * Works for buttons as well, since Button extends TextView.
     */
    private static String text(AskbookandroidActivity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }
}
