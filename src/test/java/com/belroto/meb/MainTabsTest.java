package com.belroto.meb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TabHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest extends AppTestSupport {
    @Test
    public void mainTabsHaveThisBuildsTabs() {
        MainTabViewActivity m = signIn("reader1", "secret1");
        for (String tag : new String[] {"mybook", "mycloud", "web", "contact", "setting"}) {
            Activity child = openTab(m, tag);
            System.out.println("TAB " + tag + " -> " + child + " parent " + (child == null ? null : child.getParent()));
        }
    }
}
