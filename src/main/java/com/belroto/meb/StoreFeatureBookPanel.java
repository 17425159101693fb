/*
 * Builds a vertical store panel in code: a header row with a one-line title and a "See All"
 * button, above a GridView of Book2 items fed by a StoreBookAdapter. Every constructor funnels
 * into initView. The three framework constructors pass pageType 0, pageId 0 and an empty list,
 * which gives an empty "New Magazine" panel. pageType drives both the title text and the cache,
 * section and name that See All sends to StoreTabSectionViewActivity. The grid's height is set
 * from its row count instead of wrapping; refreshBooks and setTextColor act through the adapter,
 * and setOnItemClickListener hands taps to StoreFeatureMainActivity.
 */
package com.belroto.meb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.FontUtil;
import unnamed.StoreBookAdapter;

public class StoreFeatureBookPanel extends LinearLayout {
    private Context context;
    private LinearLayout headerLayout;
    private TextView titleView;
    private Button seeAllButton;
    private GridView gridView;
    private StoreBookAdapter adapter;
    private ArrayList<Book2> books;
    /**
     * Starts at 175 but is replaced in initView, first by 175dp in pixels and then by
     * StoreBookAdapter.gridCellHeight when that is non-zero. Despite the name, it serves as the
     * height of one grid row.
     */
    private int cellWidth = 175;
    /**
     * Set to 4 on tablets and 3 otherwise; it is passed to the adapter and also divides the book
     * count into rows.
     */
    private int columnCount = 3;
    private int pageId;
    private String pageName;
    /**
     * Compared with "bestseller" for the title and for the category See All section, so it must be
     * non-null for page types 1 and 2.
     */
    private String tabSection;
    /**
     * Selects the title and the See All target: 0 is new magazines, 1 a category group, 2 a
     * category, 3 top-hit books and 4 top-hit magazines. Types 3, 4 and any other value show
     * pageName as the title.
     */
    private int pageType;

    public StoreFeatureBookPanel(Context context) {
        super(context);
        initView(context,0,0,"New","newentry", new ArrayList<Book2>());
    }


    public StoreFeatureBookPanel(Context context, int pageType, int pageId, String pageName, String tabSection, ArrayList<Book2> books) {
        super(context);
        initView(context, pageType, pageId, pageName , tabSection, books);

    }

    public StoreFeatureBookPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context,0,0,"New","newentry", new ArrayList<Book2>());

    }

    public StoreFeatureBookPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context,0,0,"New","newentry", new ArrayList<Book2>());

    }


    /**
     * Stores the arguments, then builds the header, the See All listener, the grid, the adapter
     * and the grid height, in that order. The context is cast to Activity in several places, so
     * the panel must be created with an Activity context.
     */
    private void initView(Context context, int pageType, int pageId, String pageName, String tabSection, ArrayList<Book2> books) {
        GlobalVariables.logDebug();
        this.context = context;
        this.books = books;
        this.pageId = pageId;
        this.pageName = pageName;
        this.pageType = pageType;
        this.tabSection = tabSection;
        // Final reference the anonymous listener uses to read pageType, pageId, pageName and
        // tabSection when clicked.
        final StoreFeatureBookPanel panel = this;
        this.setOrientation(VERTICAL);
        headerLayout = new LinearLayout(context);
        headerLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setBackgroundResource(R.drawable.relatebookbg);
        titleView = new TextView(context);
        LayoutParams titleViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleViewParams.gravity = Gravity.CENTER_VERTICAL;
        // Weight 1 gives the title whatever width the See All button leaves, and the end ellipsis
        // cuts long names to one line.
        titleViewParams.weight = 1;
        titleView.setLayoutParams(titleViewParams);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setLines(1);
        titleView.setSingleLine(true);
        titleView.setTextColor(this.getResources().getColor(R.color.storebookrelatedcelltextcolor));
        if(GlobalVariables.isTablet((Activity)this.context)) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            titleView.setPadding((int)GlobalVariables.dpToPx(20,context),0,0,0);
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            titleView.setPadding((int)GlobalVariables.dpToPx(10,context),0,0,0);
        }
        titleView.setTypeface(null, Typeface.ITALIC);
        // Example: for pageType 2, tabSection "bestseller" and pageName "Comics", the title is
        // "Top Hits in Comics", or the other prefix when the effective language mode is 0. Any
        // other section gives "New in Comics".
        if (pageType == 0) {
            titleView.setText("New Magazine");
        }
        else if(pageType == 2 || pageType == 1) {

            if (tabSection.equals("bestseller")) {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    titleView.setText("ยอดนิยมใน " + pageName);
                } else {
                    titleView.setText("Top Hits in "+pageName);
                }
            } else {
                titleView.setText("New in " + pageName);
            }
        }
        else {
            titleView.setText(pageName);
        }
        seeAllButton = new Button(context);
        seeAllButton.setText("See All");
        // Text color is only set on Honeycomb and later; earlier versions keep the default button
        // color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            seeAllButton.setTextColor(this.getResources().getColor(R.color.storebookrelatedcelltextcolor));
        // m holds the margin in pixels, from 8dp on tablets or 3dp on phones. The left margin is
        // m/2; the top, right and bottom margins are m.
        int m = 0;
        if(GlobalVariables.isTablet((Activity) this.context)) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,(int)GlobalVariables.dpToPx(42,context));
            m = (int)GlobalVariables.dpToPx(8,context);
            seeAllButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            params.setMargins(m/2,m,m,m);
            params.gravity = Gravity.CENTER_VERTICAL;
            seeAllButton.setLayoutParams(params);
        } else {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,(int)GlobalVariables.dpToPx(30,context));
            m = (int)GlobalVariables.dpToPx(3,context);
            seeAllButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            params.setMargins(m/2,m,m,m);
            params.gravity = Gravity.CENTER_VERTICAL;
            seeAllButton.setLayoutParams(params);
        }
        seeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pageId is always put first, and types 1 and 2 put it again with the same value.
                // Types 3 and 4 send the "bestseller" section whatever tabSection holds, while
                // type 2 maps "bestseller" to "pop" and anything else to "new". Any other pageType
                // starts the activity with pageId alone.
                Intent i = new Intent(panel.context, StoreTabSectionViewActivity.class);
                i.putExtra("pageId",panel.pageId);
                if(panel.pageType == 0) { // New Magazine
                    i.putExtra("pageCache", "newmagazine");
                    i.putExtra("tabSection", "newmagazine");
                    i.putExtra("pageName", "New Magazine");
                }
                else if(panel.pageType == 4) { //top hits magazine
                    i.putExtra("pageCache", "buffet_pop_magazine");
                    i.putExtra("tabSection", "bestseller");
                    i.putExtra("pageName", "Top Hits Magazines");
                }
                else if(panel.pageType == 3) { //top hits books
                    i.putExtra("pageCache", "buffet_pop_book");
                    i.putExtra("tabSection", "bestseller");
                    i.putExtra("pageName", "Top Hits Books");
                }
                else if(panel.pageType == 2) { // Category
                    i.putExtra("pageCache", "category");
                    if(panel.tabSection.equals("bestseller")) {
                        i.putExtra("tabSection", "pop");
                    }
                    else {
                        i.putExtra("tabSection", "new");
                    }
                    i.putExtra("pageName", panel.pageName);
                    i.putExtra("pageId", panel.pageId);
                }
                else if(panel.pageType == 1) { // Category Group
                    i.putExtra("pageCache", "category_group");
                    i.putExtra("tabSection", "new");
                    i.putExtra("pageName", panel.pageName);
                    i.putExtra("pageId", panel.pageId);
                }
                ((Activity)panel.context).startActivityForResult(i, 0);
            }
        });
        headerLayout.addView(titleView);
        headerLayout.addView(seeAllButton);
        this.addView(headerLayout);
        gridView = new GridView(context);
        // Both branches use 175dp; only the column count differs between tablet and phone.
        if(GlobalVariables.isTablet((Activity) this.context)) {
            cellWidth = (int)GlobalVariables.dpToPx(175,this.context);
            columnCount = 4;
        }
        else {
            cellWidth = (int)GlobalVariables.dpToPx(175,this.context);
            columnCount = 3;
        }
        this.addView(gridView);

        this.invalidate();
        // columnCount is passed here so the adapter and the row calculation below use the same
        // number of columns.
        adapter = new StoreBookAdapter((Activity)context, books, columnCount);
        gridView.setAdapter(adapter);
        adapter.setupGridLayout(gridView);
        // gridCellHeight is a static adapter value read after setupGridLayout; when it is non-zero
        // it replaces the 175dp row height.
        if (StoreBookAdapter.gridCellHeight != 0)
            cellWidth = StoreBookAdapter.gridCellHeight;

        // Extra height per row in pixels: 0.8 on tablets or 1.0 on phones, times the pixels in
        // 1dp, times FontUtil's width scale. It is multiplied by FontUtil.getColumnCount below.
        float widthScale = GlobalVariables.isTablet((Activity)context) ? .8F : 1.0f;
        widthScale *= GlobalVariables.dpToPx(1.0f, (Activity)context);
        widthScale *= FontUtil.getWidthScale(1.0f, (Activity)context);
        // Setting view height
        int rowCount = (int)Math.ceil(books.size() / (double)columnCount);
        new StringBuilder("initView rowCount ").append(rowCount);
        GlobalVariables.logDebug();
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Example: 7 books in 3 columns give ceil(7/3.0) = 3 rows, so the height is 3 times the
        // row height plus 3 times widthScale times getColumnCount, truncated to int. An empty list
        // gives 0 rows and a zero-height grid.
        params.height = (int) ((rowCount * cellWidth) + (rowCount * widthScale * FontUtil.getColumnCount((Activity)context)));
        gridView.setLayoutParams(params);
        // Translucent white background with alpha 68, replaced by a transparent one when
        // AppConfig.appCode is "ONE".
        gridView.setBackgroundDrawable(new ColorDrawable(Color.argb(68, 255, 255, 255)));
        if("ONE".equals(AppConfig.appCode))
            gridView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Only notifies the adapter that its data changed; the null check makes the call a no-op if no
     * adapter was built.
     */
    public final void refreshBooks() {
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * set Listener of GridView's child onClick event.
     * @param activity An activity that listener need to pass object.
     * Receives the clicked book through its getBookDetail method.
     */
    public void setOnItemClickListener(final StoreFeatureMainActivity activity){
        // Items are read back from the grid by position and cast to Book2, and the tapped book's
        // bookId and thumbnailPath go to activity.getBookDetail.
        final StoreFeatureBookPanel panel = this;
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Book2 item = (Book2) panel.gridView.getItemAtPosition(position);
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    activity.getBookDetail(item.bookId, item.thumbnailPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes the color to the adapter without a null check, so it relies on initView having built
     * the adapter.
     */
    public void setTextColor(int color) {
        adapter.setFontColor(color);
    }
}
