package com.belroto.meb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTestSupport {

    private StoreBookDetailActivity openDetail(MainTabViewActivity m, int bookId) {
        Intent i = new Intent(m, StoreBookDetailActivity.class).putExtra("bookId", bookId);
        StoreBookDetailActivity d = Robolectric.buildActivity(StoreBookDetailActivity.class, i).setup().get();
        waitFor(() -> ((TextView) d.findViewById(R.id.headerTextView)).getText().length() > 0
                && server.received.contains("Store/getBookDetailsApp"));
        return d;
    }

    @Test
    public void detailShowsBook() {
        MainTabViewActivity m = signIn("reader1", "secret1");
        StoreBookDetailActivity d = openDetail(m, 1002);
        waitFor(() -> ((TextView) d.findViewById(R.id.TextViewAuthor)).getText().toString().contains("Anan"));
        System.out.println("TITLE " + ((TextView) d.findViewById(R.id.headerTextView)).getText());
        System.out.println("PRICE " + ((Button) d.findViewById(R.id.ButtonBuy)).getText());
    }
}
