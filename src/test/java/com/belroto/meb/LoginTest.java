package com.belroto.meb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {
    @Test
    public void loginOpensMainTabsAndStoresToken() {
        AskbookandroidActivity a = Robolectric.buildActivity(AskbookandroidActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.usernameEditText)).setText("reader1");
        ((EditText) a.findViewById(R.id.passwordEditText)).setText("secret1");
        click(a, R.id.loginButton);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainTabViewActivity.class.getName(), next.getComponent().getClassName());
        Cursor c = GlobalVariables.dbHelper.getReadableDatabase().rawQuery("SELECT enc_token FROM users WHERE user_name = ?", new String[] {"reader1"});
        assertTrue(c.moveToFirst());
        assertFalse(c.getString(0).isEmpty());
        c.close();
    }
}
