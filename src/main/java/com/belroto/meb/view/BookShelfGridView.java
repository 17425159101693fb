package com.belroto.meb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The shelf's grid of book covers (R.id.bookGridView in mybooklayout). A plain GridView: the shelf
 * art is drawn by the layout's background.
 */
public class BookShelfGridView extends GridView {

    public BookShelfGridView(Context context) {
        super(context);
    }

    public BookShelfGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookShelfGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
