/*
 * Builds a vertical store panel: a header row with a one-line italic title and a See All button,
 * above a grid of Book2 issues that a StoreBookAdapter fills. initView does all the work at
 * construction time. It sizes text, margins and grid height from tablet detection and
 * density-based scale factors. See All opens a section list activity, while grid taps reach the
 * store's detail screen only after setOnItemClickListener is called. The context must be an
 * Activity, because it is cast to one throughout.
 */
package com.belroto.meb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.FontUtil;
import unnamed.StoreBookAdapter;

public class StoreMagazineSubsIssuePanel extends LinearLayout {


    private LinearLayout headerLayout;
    private TextView titleView;
    private Button seeAllButton;
    private Context context;

    private GridView gridView;
    private ArrayList<Book2> issues;
    private StoreBookAdapter adapter;
    /**
     * These defaults are replaced in initView: by the computed width, and later possibly by the
     * adapter's cell height, which is then used as the height of each row.
     */
    private int itemWidth = 175, columnCount = 3;
    private float screenScale = 1, unitScale = 1;

    /**
     * Uses section name "New", code "newentry" and an empty list, so the grid gets zero rows and
     * zero height.
     */
    public StoreMagazineSubsIssuePanel(Context context){
        super(context);

        initView(context,0,0,"New","newentry",new ArrayList<Book2>());
    }
    public StoreMagazineSubsIssuePanel(Context context, int tabIndex, int sectionIndex, String sectionName,
                             String sectionCode, ArrayList<Book2> data) {
        super(context);
        // this panel always shows the "New Magazine" header, whatever tab it is created for
        initView(context,0,0,sectionName,sectionCode,data);

    }


    private void initView(Context context, int tabIndex, int sectionIndex, String sectionName, String sectionCode, ArrayList<Book2> data) {
        GlobalVariables.stubHookI();
        this.context = context;
        // The caller's list is kept by reference, and its size is read only once, here in
        // initView, to size the grid.
        issues = data;

        // normalize WidthScale
        float gWidthScale = GlobalVariables.isTablet((Activity) context) ? 0.8f : 1;
        screenScale = GlobalVariables.dpToPx(1, context);
        unitScale = FontUtil.getWidthScale(1, (Activity) context) * screenScale * gWidthScale;
        FontUtil.getDensityScale(1, (Activity) context);
        FontUtil.getDensityScale(1, (Activity) context);

        this.setOrientation(VERTICAL);

        //add title
        headerLayout = new LinearLayout(context);
        headerLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        headerLayout.setOrientation(HORIZONTAL);
        headerLayout.setBackgroundResource(R.drawable.relatebookbg);

        headerLayout.getLayoutParams().height = (int) (30* unitScale);

        titleView = new TextView(context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_VERTICAL;
        titleParams.weight = 1;
        titleView.setLayoutParams(titleParams);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setLines(1);
        titleView.setSingleLine(true);

        titleView.setTextColor(getResources().getColor(R.color.storebookrelatedcelltextcolor));
        if (GlobalVariables.isTablet((Activity) this.context)){
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            titleView.setPadding((int) GlobalVariables.dpToPx(20, context), 0, 0, 0);

        }else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            titleView.setPadding((int) GlobalVariables.dpToPx(10, context), 0, 0, 0);

        }
        titleView.setTypeface(null, Typeface.ITALIC);

        // With tabIndex 1 or 2, sectionCode must be non-null, since equals is called on it; any
        // other non-zero tab shows the bare section name.
        if(tabIndex== 0 ){
            titleView.setText("New Magazine");            //New  Magazine
        }else if(tabIndex==2||tabIndex==1){
            if (sectionCode.equals("bestseller")) {

                // Language mode 0 selects the Thai prefix, and any other mode the English one.
                titleView.setText(GlobalVariables.getEffectiveLanguageMode() == 0 ? "ยอดนิยมใน " + sectionName : "Top Hits in " + sectionName);
            }else{
                titleView.setText("New in " + sectionName);
            }
        }else {
            titleView.setText(sectionName);
        }
        seeAllButton = new Button(context);
        seeAllButton.setText("See All");
        if (Build.VERSION.SDK_INT >= 11)
            seeAllButton.setTextColor(getResources().getColor(R.color.storebookrelatedcelltextcolor));

        LinearLayout.LayoutParams seeparams;
        int margin;
        if (GlobalVariables.isTablet((Activity) this.context)) {
            seeparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) GlobalVariables.dpToPx(42, context));
            margin = (int) GlobalVariables.dpToPx(8, context);
            seeAllButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            seeparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) GlobalVariables.dpToPx(30, context));
            margin = (int) GlobalVariables.dpToPx(3, context);
            seeAllButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }

        // The left margin is half the others, so the button sits closer to the title than to the
        // panel edge.
        seeparams.setMargins(margin / 2, margin, margin, margin);
        seeparams.gravity = Gravity.CENTER_VERTICAL;
        seeAllButton.setLayoutParams(seeparams);
        // The extras are fixed, so the button opens the same list page whatever section the panel
        // was built for; request code 0 returns the result to the hosting activity.
        seeAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, StoreTabSectionViewActivity.class);
                                intent.putExtra("pageCache", "magazine_subs_issue");
                                intent.putExtra("pageId", 374);
                                intent.putExtra("tabSection", "list");
                                intent.putExtra("pageName", "New Magazine");
                ((Activity) context).startActivityForResult(intent, 0);

            }
        });

        headerLayout.addView(titleView);
        headerLayout.addView(seeAllButton);
        addView(headerLayout);

        // add grid images
        gridView = new GridView(context);

        // Both branches use the same 175 dp item width; only the column count differs, 4 on
        // tablets and 3 on phones.
        if(GlobalVariables.isTablet((Activity) this.context)) {
            // calculate column count for tablet
            itemWidth = (int) GlobalVariables.dpToPx(175,this.context);
            columnCount = 4;

        } else {
            itemWidth = (int) GlobalVariables.dpToPx(175,this.context);
            columnCount = 3;
        }
        addView(gridView);
        invalidate();
        // The adapter receives columnCount, so it must be built after the tablet branch has set
        // that value.
        adapter = new StoreBookAdapter((Activity) this.context, issues, columnCount);

        // force update layout
        gridView.setAdapter(adapter);
        adapter.setupGridLayout(gridView);

        // A non-zero static cell height from the adapter replaces the computed width as the height
        // of each row.
        if (StoreBookAdapter.gridCellHeight != 0)
            itemWidth = StoreBookAdapter.gridCellHeight;

        float gridWidthScale = GlobalVariables.isTablet((Activity) this.context) ? 0.8f : 1;
        float gridDensity = GlobalVariables.dpToPx(1, (Activity)this.context);
        float gridScale = gridWidthScale * (FontUtil.getWidthScale(1, (Activity) this.context) * gridDensity);
        // Dividing as a double makes ceil round partial rows up: 7 issues in 3 columns give 3
        // rows, and an empty list gives 0.
        int row = (int) Math.ceil((double) issues.size() / columnCount);
        GlobalVariables.stubHookI();
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // The height is the row count times the per-row spacing term plus one cell height; for
        // example, 3 rows give 3 × (spacing + itemWidth).
        params.height = (int) (FontUtil.getColumnCount((Activity)context) * gridScale * row + itemWidth * row);
        gridView.setLayoutParams(params);

        gridView.setBackgroundDrawable(new ColorDrawable(0x44FFFFFF));
        // Writing the constant first keeps the comparison from throwing when appCode is null; that
        // app code gets a fully transparent background instead of the translucent white one.
        if ("ONE".equals(AppConfig.appCode))
            gridView.setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Without this call, grid taps do nothing; each tapped item is cast to Book2, and its id and
     * thumbnail path go to the activity's detail lookup.
     */
    public void setOnItemClickListener(final StoreMainActivity activity) {
        final StoreMagazineSubsIssuePanel panel = this;
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Book2 book =  (Book2)panel.gridView.getItemAtPosition(position);
                activity.getBookDetail(book.bookId,book.thumbnailPath);
            }
        });
    }

    /**
     * Only the adapter's cells change colour; the header title keeps its resource colour.
     */
    public void setTextColor(int color) {
        adapter.setFontColor(color);
    }
}
