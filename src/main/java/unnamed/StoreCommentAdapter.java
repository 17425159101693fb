/*
 * Binds each ItemInfo in the list to a comment row showing the author label, the comment text, the
 * date and a star rating, with spoiler masking. getView inflates and sizes a row only when no
 * recycled view is given, keeps its child views in a ViewHolder stored as the view tag, and then
 * fills every field from the entry at that position on each bind. Spoiler state lives on the
 * shared ItemInfo objects: selected marks an entry as a spoiler, and visible is true while the row
 * shows the masked text. Both getView and the row's click listener read and write these flags. The
 * public showHiddenComment flag picks between showing spoilers in clear and masking them, and
 * takes effect on the next bind.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.util.ArrayList;

public final class StoreCommentAdapter extends ArrayAdapter<ItemInfo> {
    private final Activity activity;
    private final ArrayList<ItemInfo> comments;
    /**
     * When true, spoiler rows show their cleaned text and a toggle label; when false, their text
     * is replaced by X characters and shown in the hint colour.
     */
    public boolean showHiddenComment = false;

    public StoreCommentAdapter(Activity context, ArrayList<ItemInfo> myComments) {
        super(context, R.layout.storecommentrowlayout, myComments);
        activity = context;
        comments = myComments;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.storecommentrowlayout, parent, false);
            holder = new ViewHolder();
            // pixelScale is pixels per dp, scaled down to 0.75 on tablets. With dp1 = 2 and a
            // width scale of 1.0, a phone gets pixelScale 2, so the user name row is 26 * 2 = 52
            // px high; a tablet gets 1.5, so it is 39 px.
            float dp1 = GlobalVariables.dpToPx(1f, activity);
            float pixelScaleX = GlobalVariables.isTablet(activity)? 0.75f: 1.0f;
            float pixelScale = FontUtil.getWidthScale(1.0f, activity) * dp1 * pixelScaleX;
            // Typefaces are built only when a row is inflated, not on each bind, because a
            // recycled row keeps the typeface it was given.
            Typeface tfRegular = Typeface.createFromAsset(activity.getAssets(), FontUtil.regularFontPath);
            Typeface.createFromAsset(activity.getAssets(), FontUtil.boldFontPath);
            TableLayout rootLayout = (TableLayout) convertView.findViewById(R.id.rootLayout);
            holder.userName = (TextView) convertView.findViewById(R.id.textViewUserName);
            holder.comment = (TextView) convertView.findViewById(R.id.textViewComment);
            holder.commentDate = (TextView) convertView.findViewById(R.id.textViewCommentDate);
            holder.spoilerText = (TextView) convertView.findViewById(R.id.toggleSpoilerTextView);

            // Only one of ratingBarImage and ratingBar is assigned, and the other stays null, so
            // every later use must test the same three vendor codes before touching either view.
            if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
                holder.ratingBarImage = (ImageView) convertView.findViewById(R.id.ratingBarImageView);
            } else {
                holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar1);
            }
            // The legacy theme gets a fixed dark row background and the theme's main text colour
            // for the date.
            if (AppConfig.isOneLegacy) {
                rootLayout.setBackgroundColor(Color.parseColor("#3e3e3e"));
                holder.commentDate.setTextColor(activity.getResources().getColor(R.color.app_theme_main_text_color));
            }

            if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
                convertView.setPadding(0, (int)(5 * pixelScale), 0, (int)(5 * pixelScale));
                rootLayout.setPadding((int)(5 * pixelScale), (int)(5 * pixelScale), (int)(5 * pixelScale), (int)(5 * pixelScale));
                holder.userName.getLayoutParams().height = (int)(26 * pixelScale);
                // setTextSize takes sp, so dividing by dp1 turns the pixel size back into units.
                // On a phone with dp1 = 2, 13 * 2 / 2 = 13; on a tablet, 13 * 1.5 / 2 = 9.75.
                holder.userName.setTextSize(13 * pixelScale / dp1);
                holder.userName.setPadding((int)(5 * pixelScale), (int)(2 * pixelScale), (int)(5 * pixelScale), (int)(5 * pixelScale));
                holder.userName.setTypeface(tfRegular);
                holder.comment.setTextSize(13 * pixelScale / dp1);
                holder.comment.setPadding((int)(5 * pixelScale), (int)(2 * pixelScale), (int)(5 * pixelScale), (int)(5 * pixelScale));
                holder.comment.setTypeface(tfRegular);
                holder.spoilerText.setTextSize(13 * pixelScale / dp1);
                holder.spoilerText.setPadding((int)(5 * pixelScale), (int)(2 * pixelScale), (int)(5 * pixelScale), (int)(5 * pixelScale));
                holder.spoilerText.setTypeface(tfRegular);
                holder.commentDate.getLayoutParams().width = (int)(120 * pixelScale);
                holder.commentDate.getLayoutParams().height = (int)(22 * pixelScale);
                holder.commentDate.setTextSize(11 * pixelScale / dp1);
                holder.commentDate.setPadding((int) (5 * pixelScale), (int) (2 * pixelScale), (int) (5 * pixelScale), (int) (5 * pixelScale));
                holder.commentDate.setTypeface(tfRegular);
                holder.ratingBarImage.getLayoutParams().width = (int)(80 * pixelScale);
                holder.ratingBarImage.getLayoutParams().height = (int)(16 * pixelScale);
            } else {
                holder.ratingBar.getLayoutParams().width = (int)(80 * pixelScale);
                holder.ratingBar.getLayoutParams().height = (int)(16 * pixelScale);
                holder.commentDate.getLayoutParams().width = (int)(120 * pixelScale);
                holder.commentDate.getLayoutParams().height = (int)(22 * pixelScale);
                holder.commentDate.setTextSize(11 * pixelScale / dp1);
                holder.commentDate.setPadding((int)(5 * pixelScale), (int)(2 * pixelScale), (int)(5 * pixelScale), (int)(5 * pixelScale));
                holder.commentDate.setTypeface(tfRegular);
                holder.userName.getLayoutParams().height = (int)(26 * pixelScale);
                holder.userName.setTextSize(13 * pixelScale / dp1);
                holder.userName.setPadding((int)(5 * pixelScale), (int)(2 * pixelScale), (int)(5 * pixelScale), (int)(5 * pixelScale));
                holder.userName.setTypeface(tfRegular);
                holder.comment.setTextSize(13 * pixelScale / dp1);
                holder.comment.setPadding((int)(5 * pixelScale), (int)(2 * pixelScale), (int)(5 * pixelScale), (int)(5 * pixelScale));
                holder.comment.setTypeface(tfRegular);
            }
            // The tag lets a recycled row skip the inflation and sizing above and go straight to
            // binding.
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }

        // A summary that is null, empty or the literal text "null" counts as a rating without a
        // comment: the label ends in " rates this:" and the comment view is hidden. Otherwise the
        // label ends in " says:" and the cleaned summary is shown.
        if (comments.get(position).summary == null || "".equals(comments.get(position).summary) || "null".equals(comments.get(position).summary)) {
            holder.userName.setText(GlobalVariables.cleanText(comments.get(position).label) + " rates this:");
            holder.comment.setVisibility(View.GONE);
        } else {
            holder.userName.setText(GlobalVariables.cleanText(comments.get(position).label) + " says:");
            holder.comment.setText(GlobalVariables.cleanText(comments.get(position).summary));
            holder.comment.setVisibility(View.VISIBLE);
        }

        new StringBuilder("isShowHidenComment = ").append(showHiddenComment).append(" isSpoil = ").append(comments.get(position).selected)
                .append(" pos = ").append(position).append(" comment = ").append(comments.get(position).summary);
        GlobalVariables.logCommentRow();
        // Row 0 is not reset here in shown mode, so it keeps whatever the last click left.
        // Every other row is reset on each bind, so a toggle lasts only until that row is bound
        // again.
        if (showHiddenComment) {
            if (position != 0) {
                comments.get(position).visible = false;
            }

            // In shown mode, a spoiler row shows the toggle with its first label and the text in
            // the normal colour; the click handler can then mask it.
            if (comments.get(position).selected) {
                holder.spoilerText.setText("\u0e0b\u0e48\u0e2d\u0e19\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21");
                holder.comment.setTextColor(activity.getResources().getColor(R.color.app_theme_text_color));
                holder.spoilerText.setVisibility(View.VISIBLE);
            } else {
                holder.spoilerText.setVisibility(View.GONE);
                holder.comment.setTextColor(activity.getResources().getColor(R.color.app_theme_text_color));
            }
        } else {
            if (position != 0) {
                comments.get(position).visible = true;
            }

            // In hidden mode, a spoiler row always starts masked. visible is set to true so that
            // the first click unmasks it. For example, "ab\ncd" is shown as "XX\nXX".
            if (comments.get(position).selected) {
                holder.spoilerText.setText("\u0e41\u0e2a\u0e14\u0e07\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21\u0e17\u0e35\u0e48\u0e16\u0e39\u0e01\u0e0b\u0e48\u0e2d\u0e19 (Spoiled)");
                holder.spoilerText.setVisibility(View.VISIBLE);

                // The summary is trimmed before masking, so leading and trailing blank lines add
                // no X lines; a null summary masks to an empty string.
                holder.comment.setText(maskText(comments.get(position).summary == null ? "" : comments.get(position).summary.trim()));
                comments.get(position).visible = true;
                holder.comment.setTextColor(activity.getResources().getColor(R.color.app_theme_shelf_hint_color));
            } else {
                holder.spoilerText.setVisibility(View.GONE);
                holder.comment.setTextColor(activity.getResources().getColor(R.color.app_theme_text_color));
            }
        }

        final StoreCommentAdapter adapter = this;
        final ViewHolder capturedHolder = holder;
        // A new listener is set on every bind, so it always acts on the position that is bound now
        // and not on the one the recycled row held before.
        capturedHolder.spoilerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only spoiler entries react to clicks. Each click flips between clear text in the
                // normal colour and masked text in the hint colour, and flips visible to match, so
                // the next bind of row 0 and the next click both see the current state.
                if (comments.get(position).selected) {
                    if (comments.get(position).visible) {
                        capturedHolder.spoilerText.setText("\u0e0b\u0e48\u0e2d\u0e19\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21");
                        capturedHolder.comment.setText(GlobalVariables.cleanText(comments.get(position).summary));

                        capturedHolder.comment.setTextColor(StoreCommentAdapter.getActivity(adapter).getResources().getColor(R.color.app_theme_text_color));
                        comments.get(position).visible = false;
                    } else {
                        capturedHolder.spoilerText.setText("\u0e41\u0e2a\u0e14\u0e07\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21\u0e17\u0e35\u0e48\u0e16\u0e39\u0e01\u0e0b\u0e48\u0e2d\u0e19 (Spoiled)");
                        capturedHolder.comment.setText(StoreCommentAdapter.maskText(comments.get(position).summary == null ? "" : comments.get(position).summary.trim()));
                        capturedHolder.comment.setTextColor(StoreCommentAdapter.getActivity(adapter).getResources().getColor(R.color.app_theme_shelf_hint_color));
                        comments.get(position).visible = true;
                    }
                }
            }
        });
        // The date text comes from the entry's path field.
        holder.commentDate.setText(GlobalVariables.cleanText(comments.get(position).path));
        if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
            // The image is reset to ratingbar_0 first, so a recycled row never keeps the previous
            // entry's stars.
            holder.ratingBarImage.setImageResource(R.drawable.ratingbar_0);
            // Index 0 hides the image but keeps its space; 1 to 5 pick the matching image; any
            // other value shows the ratingbar_0 image.
            switch (comments.get(position).index) {
                case 0:
                    holder.ratingBarImage.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    holder.ratingBarImage.setImageResource(R.drawable.ratingbar_1);
                    holder.ratingBarImage.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.ratingBarImage.setImageResource(R.drawable.ratingbar_2);
                    holder.ratingBarImage.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    holder.ratingBarImage.setImageResource(R.drawable.ratingbar_3);
                    holder.ratingBarImage.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    holder.ratingBarImage.setImageResource(R.drawable.ratingbar_4);
                    holder.ratingBarImage.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    holder.ratingBarImage.setImageResource(R.drawable.ratingbar_5);
                    holder.ratingBarImage.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.ratingBarImage.setImageResource(R.drawable.ratingbar_0);
                    holder.ratingBarImage.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            // The RatingBar takes the integer index directly as its rating.
            holder.ratingBar.setRating(comments.get(position).index);
        }

        return convertView;
    }

    /**
     * Caches a row's child views so rebinding avoids findViewById. Only one of the two rating
     * fields is set for a given vendor code.
     */
    public static final class ViewHolder {
        public TextView userName;
        public TextView comment;
        public TextView commentDate;
        public TextView spoilerText;
        public ImageView ratingBarImage;
        public RatingBar ratingBar;

        ViewHolder() {}
    }

    // Replaces every character of each line with 'X', keeping the line breaks.
    public static String maskText(String text) {
        String result = "";

        // split drops trailing empty strings, so "ab\n" gives one line and the result is "XX". An
        // empty text gives one empty line, so the result is "".
        String[] lines = text.split("\n");
        for (String line : lines) {
            // Each line gives a run of X as long as the line, followed by a newline.
            result += StringUtils.padLeft("", line.length(), "X") + "\n";
        }

        // Removes the newline the loop adds after the last line, so the output has exactly as many
        // line breaks as kept lines.
        if (result.endsWith("\n")) {
            return result.substring(0, result.length() - 1);
        } else {
            return result;
        }
    }

    public static ArrayList getComments(StoreCommentAdapter adapter) {
        return adapter.comments;
    }

    /**
     * Used by the click listener to reach the activity's resources for the text colours.
     */
    public static Activity getActivity(StoreCommentAdapter adapter) {
        return adapter.activity;
    }
}
