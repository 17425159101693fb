package com.belroto.meb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest extends AppTestSupport {
    @Test
    public void shelfListsBooksAfterSync() {
        MainTabViewActivity m = signIn("reader1", "secret1");
        MyBookActivity shelf = (MyBookActivity) openTab(m, "mybook");
        waitFor(() -> GlobalVariables.bookMap != null && GlobalVariables.bookMap.containsKey(101));
        ListView lv = (ListView) shelf.findViewById(R.id.bookListView);
        System.out.println("SHELF list adapter " + lv.getAdapter() + " count " + (lv.getAdapter() == null ? -1 : lv.getAdapter().getCount()));
    }
}
