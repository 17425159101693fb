package com.belroto.meb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppTestSupport {

    /** Signs in and presses the main tabs' store button; the store home it opens, set up. */
    static StoreTabViewActivity openStore(String user, String password) {
        MainTabViewActivity m = signIn(user, password);
        click(m, R.id.marketButton);
        Intent next = shadowOf((Activity) m).getNextStartedActivity();
        assertNotNull("store button starts nothing", next);
        assertEquals(StoreTabViewActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(StoreTabViewActivity.class, next).setup().get();
    }

    @Test
    public void storeHomeTabsOpenTheirSections() {
        StoreTabViewActivity store = openStore("reader1", "secret1");
        TabHost th = store.getTabHost();
        int n = th.getTabWidget().getTabCount();
        System.out.println("TABS " + n + " current " + th.getCurrentTabTag());
        for (int i = 0; i < n; i++) {
            th.setCurrentTab(i);
            String tag = th.getCurrentTabTag();
            Activity child = openTab(store, tag);
            System.out.println("TAB " + tag + " -> " + child);
            if (child instanceof android.app.TabActivity) {
                TabHost h2 = ((android.app.TabActivity) child).getTabHost();
                for (int j = 0; j < h2.getTabWidget().getTabCount(); j++) {
                    h2.setCurrentTab(j);
                    String t2 = h2.getCurrentTabTag();
                    Activity c2 = openTab((android.app.TabActivity) child, t2);
                    System.out.println("  SUB " + t2 + " -> " + c2);
                }
            }
        }
        System.out.println("RECEIVED " + server.received);
    }
}
