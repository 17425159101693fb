/*
 * Adapter that turns an array of subscription packages into one styled text row each. Every
 * getView call recomputes size scales from FontUtil and GlobalVariables, builds a price line in
 * Thai or English depending on the language mode, and colors the row from theme resources. The
 * adapter casts its context to ASKActivity, so it must be created from that activity. When
 * showPoints is set, prices come from priceT1c instead of priceBaht.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.text.DecimalFormat;

public final class SubscribePackageAdapter extends ArrayAdapter<SubscribePackage> {
    private Typeface medFont;
    private SubscribePackage[] items;
    private float resWidthScale = 1.0F;
    private float resScale = 1.0F;
    private float resTextScale = 1.0F;
    private ASKActivity activity;

    private boolean showPoints = false;

    public SubscribePackageAdapter(Context context, SubscribePackage[] resource) {
        // Delegates with showPoints false, then loads the regular font a second time.
        this(context, resource, false);

        medFont = Typeface.createFromAsset(context.getAssets(), FontUtil.regularFontPath);
        Typeface medFontBold = Typeface.createFromAsset(context.getAssets(), FontUtil.boldFontPath);
    }

    public SubscribePackageAdapter(Context context, SubscribePackage[] resource, boolean showPoints) {
        super(context, R.layout.epubfontrowlayout, resource);
        this.items = resource;
        this.activity = (ASKActivity) context;
        this.showPoints = showPoints;

        medFont = Typeface.createFromAsset(context.getAssets(), FontUtil.regularFontPath);
        Typeface medFontBold = Typeface.createFromAsset(context.getAssets(), FontUtil.boldFontPath);

        String message = "SubscribePackageAdapter resource length " + resource.length;

        GlobalVariables.logDebug();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only fresh rows are inflated; a recycled view keeps the tablet or phone layout it was
        // created with.
        if (convertView == null) {
            if (GlobalVariables.isTablet(activity)) {
                convertView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
        }

        float deviceScale = 1.0F;
        if (GlobalVariables.isTablet(activity)) {
            deviceScale = 0.8f;
        }

        // Recomputed on every call: resScale is one dp in pixels times the width scale, reduced by
        // a fifth on tablets, and the text scale multiplies that by the density scale.
        resWidthScale = GlobalVariables.dpToPx(1.0F, activity);
        resScale = resWidthScale * FontUtil.getWidthScale(1.0F, activity) * deviceScale;
        float small = FontUtil.getSmallDensityScale(1, activity);
        resTextScale = resScale * FontUtil.getDensityScale(1, activity);

        TextView textView = (TextView) convertView.findViewById(R.id.actionTextView);

        // Percent saved against the full price: priceBaht 150 and priceFull 200 give 100 - 75 =
        // 25.
        int save = (int) (100 - (items[position].priceBaht * 100 / items[position].priceFull));
        DecimalFormat df = new DecimalFormat("#.00");

        // Stays "free" when the chosen price, points or baht, is zero.
        String priceText = "free";
        // Mode 0 picks the Thai strings; any other mode picks the English ones, built the same
        // way.
        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            if (showPoints) {
                if (items[position].priceT1c != 0) {
                    priceText = df.format(items[position].priceT1c) + " พอยต์";
                }
            } else {
                if (items[position].priceBaht != 0) {
                    priceText = df.format(items[position].priceBaht) + " บาท  ประหยัด " + save + " %";
                }
            }

            if (items[position].issueNum == 1) {
                //is only This issue
                String msg = "position " + position + ", price " + items[position].priceBaht;
                GlobalVariables.logTrace();
                // Only the first row of a single-issue list checks ownership of items[0].book; the
                // pending check runs first, so a book that is both pending and confirmed shows the
                // already-have message.
                if (position == 0 && GlobalVariables.isBookPending(items[0].book.bookId)) {
                    textView.setText("คุณมีนิตยสารฉบับนี้อยู่แล้ว");
                } else if (position == 0 && GlobalVariables.isBookConfirmed(items[0].book.bookId)) {
                    textView.setText("restore this issue");
                } else {
                    textView.setText("เฉพาะฉบับนี้: " + priceText);
                }
            } else {
                // Bundles show the issue count before the price, for example "3 issues: 450.00 Bht
                // save 25 %" in English mode.
                textView.setText(items[position].issueNum + " ฉบับ: " + priceText);
            }
        } else {
            if (showPoints) {
                if (items[position].priceT1c != 0) {
                    priceText = df.format(items[position].priceT1c) + " Point";
                }
            } else {
                if (items[position].priceBaht != 0) {
                    priceText = df.format(items[position].priceBaht) + " Bht  save " + save + " %";
                }
            }

            if (items[position].issueNum == 1) {
                //is only This issue
                String msg = "position " + position + ", price " + items[position].priceBaht;
                GlobalVariables.logTrace();
                if (position == 0 && GlobalVariables.isBookPending(items[0].book.bookId)) {
                    textView.setText("you're already have this issue");
                } else if (position == 0 && GlobalVariables.isBookConfirmed(items[0].book.bookId)) {
                    textView.setText("restore this issue");
                } else {
                    textView.setText("Only this issue: " + priceText);
                }
            } else {
                textView.setText(items[position].issueNum + " issues: " + priceText);
            }
        }

        textView.setTextColor(activity.getResources().getColor(R.color.app_theme_text_color));
        // Row height is 34 and text size 28, both multiplied by the scales computed above.
        textView.getLayoutParams().height = (int) (resScale * 34);
        textView.setTextSize(resTextScale * 28.0F);
        textView.setTypeface(medFont);

        textView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_shelf_color));
        // Set after the defaults so that in this configuration the theme's main colors replace
        // both background and text colors.
        if (AppConfig.isOneLegacy) {
            textView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_main_text_color));
            textView.setTextColor(activity.getResources().getColor(R.color.app_theme_main_color));
        }

        // Tablet rows get 10 pixels of top and bottom padding on the row view.
        if (GlobalVariables.isTablet(activity)) convertView.setPadding(0, 10, 0, 10);

        return convertView;
    }
}
