package com.belroto.meb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import com.belroto.meb.view.BottomDetectedScrollView;
import com.belroto.meb.view.ScrollViewListener;
import java.io.IOException;
import java.util.ArrayList;
import unnamed.AnalyticsTracker;
import unnamed.ActionRecord;
import unnamed.AnalyticsReporter;
import unnamed.AnalyticsSession;
import unnamed.AppConfig;
import unnamed.StoreBundleItem;

public class StoreBookDetailActivity extends ASKActivity implements ScrollViewListener {

    /**
     * Built once when the class loads, so later changes to AppConfig.apiHost are not reflected
     * here.
     */
    static final String RELEASED_API_URL = "http://" + AppConfig.apiHost + "/private/meb/api/released/index.php";

    float densityScale;
    float density;
    float buttonTextScale;
    float textScale;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private Handler handler;
    private Runnable refreshRunnable;
    private SharedPreferences prefs;
    int bookId;
    String bookDescription;
    private String bookTitle;
    int currentPage;
    private boolean hasMorePages;
    private boolean appIndexed;
    String author;
    private LinearLayout loadMoreLayout;
    int issueId;
    boolean hasSubsPackage;
    String magazineName;
    private Switch spoilerSwitch;
    private ImageView headerImage;
    private int pendingLoads;

    String publisherName;
    int publisherId;
    String categoryName;
    int categoryId;
    private Uri appUrl;
    private Uri pageUri;
    private AnalyticsSession apiClient;

    Boolean statusFlag;
    int selectedOption;
    int optionCount;
    int screenHeight;
    private String articleCode;

    /**
     * Ids 0 to 3 are the menu entries. Every selection still goes on to the superclass, whether or
     * not it matched.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 0:
                LogD("StoreBookDetailActivity", "Back To Store menu selected");
                Intent storeView = new Intent(this, StoreTabViewActivity.class);
                // Opened for a result with request code 0 rather than finishing this screen.
                startActivityForResult(storeView, 0);
                break;
            case 1:
                LogD("StoreBookDetailActivity", "Back To Shelf menu selected");
                openLibrary();
                break;
            case 2:
                LogD("StoreBookDetailActivity", "View Cart menu selected");
                checkoutCart();
                break;
            case 3:
                LogD("StoreBookDetailActivity", "View search menu selected");
                openSearch2();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * One row per bundle option. The rows are taken from items, which the ArrayAdapter superclass
     * never receives.
     */
    final class PriceOptionAdapter extends ArrayAdapter<String> {
        private Context context;
        private ArrayList<StoreBundleItem> items;

        public PriceOptionAdapter(Context context, ArrayList<StoreBundleItem> values) {
            super(context, R.layout.epubfontrowlayout);
            this.context = context;
            this.items = values;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row is reused as is. Text, colour, padding and size are reset below on
            // every call, so no state from a previous position survives.
            if (rowView == null) {

                if (GlobalVariables.isTablet(StoreBookDetailActivity.this))
                    rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
                else
                    rowView = inflater.inflate(R.layout.actiontextview, parent, false);

            }
            TextView t = (TextView) rowView.findViewById(R.id.actionTextView);

            t.setPadding(0, (int) (density * 10), 0, (int) (density * 10));
            t.setTypeface(regularTypeface);
            // Language mode 0 selects the Thai wording. Every other mode uses English.
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                // Highlighted items are priced in points and all others in baht. The (int) cast
                // drops any fractional part of the price before display.
                if (items.get(position).highlighted) {
                    t.setText(items.get(position).extendPeriod + " วัน : "
                            + (int) items.get(position).pointPrice + " พอยท์");
                    t.setTextColor(getResources().getColor(R.color.button_no_bg_text_color_default));
                } else {
                    t.setText(items.get(position).extendPeriod + " วัน : "
                            + (int) items.get(position).bahtPrice + " บาท");
                    t.setTextColor(Color.BLACK);
                }
            } else {
                if (items.get(position).highlighted) {
                    t.setText(items.get(position).extendPeriod + " days : "
                            + (int) items.get(position).pointPrice + " Point");
                    t.setTextColor(getResources().getColor(R.color.button_no_bg_text_color_default));
                } else {
                    t.setText(items.get(position).extendPeriod + " days : "
                            + (int) items.get(position).bahtPrice + " Bth");
                    t.setTextColor(Color.BLACK);
                }
            }
            t.setBackgroundColor(getResources().getColor(R.color.app_theme_main_text_color));
            t.setTextSize(30 * textScale);

            t.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            return rowView;
        }

    }

    /**
     * Follow rows for author, publisher and category. In magazine view, the first row links to
     * back issues instead of an author.
     */
    final class BookOptionAdapter extends BaseAdapter {
        private Context context;
        private String[] labels;
        boolean[] followStates;
        private boolean isMagazineView;
        int followIconRes;
        int unfollowIconRes;

        String actionId = null;
        String actionType = null;
        String actionName = null;

        public BookOptionAdapter(Context context, boolean[] followstates, String[] values, boolean isMagazineView) {

            this.labels = values;
            this.context = context;
            this.followStates = followstates;
            this.isMagazineView = isMagazineView;
            if (GlobalVariables.isTablet(StoreBookDetailActivity.this)) {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    this.followIconRes = R.drawable.bookdetails_follow_th;
                    this.unfollowIconRes = R.drawable.bookdetails_unfollow_th;
                } else {
                    this.followIconRes = R.drawable.bookdetails_follow;
                    this.unfollowIconRes = R.drawable.bookdetails_unfollow;
                }
            } else {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    this.followIconRes = R.drawable.bookdetails_follow_th;
                    this.unfollowIconRes = R.drawable.bookdetails_unfollow_th;
                } else {
                    this.followIconRes = R.drawable.bookdetails_follow;
                    this.unfollowIconRes = R.drawable.bookdetails_unfollow;
                }
            }

        }

        public final void refreshFollowState() {

            // The order must match the row positions: 0 is author, 1 is publisher and 2 is
            // category. getView and the click handlers index followStates by position, so labels
            // must never have more than three entries.
            boolean[] followStates = new boolean[3];
            followStates[0] = GlobalVariables.filterIndex.isFollowingAuthor(author);
            followStates[1] = GlobalVariables.filterIndex.isFollowingPublisher(publisherId);
            followStates[2] = GlobalVariables.filterIndex.isFollowingCategory(categoryId);
            this.followStates = followStates;
            this.notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return labels.length;
        }

        @Override
        public final Object getItem(int position) {
            return labels[position];
        }

        @Override
        public final long getItemId(int position) {
            return (long) position;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            final BookOptionAdapter adapter = this;

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is ignored, so click listeners
            // bound to this position never carry over to another row.
            View rowView = inflater.inflate(R.layout.follow_list_item, parent, false);

            //root
            RelativeLayout root = (RelativeLayout) rowView
                    .findViewById(R.id.followListViewContainner);
            // Worked example: with a minimum screen of 360 dp and densityScale and density both 2,
            // screenWidth is 720 and layoutWidth is 680. The label width is then 680 - (90 + 35) *
            // 2 = 430, or 470 with the 70 dp NIP button. The magazine first row gets 680 - 60 =
            // 620.
            float screenWidth = ((float) GlobalVariables.getMinScreenDp(StoreBookDetailActivity.this))
                    * densityScale;

            float layoutWidth = screenWidth - (float) 20.0f * density;
            GlobalVariables.hookI();
            // Fixed row height of 60 dp, scaled by density.
            root.getLayoutParams().height = (int) (60.0f * density);

            int followBtnSize = 90;
            boolean isNIP = "NIP".equals(AppConfig.vendorCode);
            if (isNIP) {
                followBtnSize = 70;
            }

            // label width: container width minus the follow button and its paddings
            int size = (int) (layoutWidth - (followBtnSize + 25 + 10) * density);

            // the first row of a magazine view shows no follow button
            int buttonVisibility = View.VISIBLE;
            if (position == 0 && isMagazineView) {
                // The first row of a magazine view has no follow button, so the label takes the
                // button's space and keeps only 30 dp of margin.
                size = (int) (layoutWidth - 30.0f * density);
                buttonVisibility = View.GONE;
            }

            //label
            final TextView t = (TextView) rowView.findViewById(R.id.viewmorelabel);

            t.getLayoutParams().width = size;
            t.getLayoutParams().height = (int) (24.0f * density);
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0f * textScale);
            t.setTypeface(regularTypeface);

            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) t.getLayoutParams();
            layout.setMargins((int) (10 * density), 0, 0, 0);

            //type
            final TextView typeText = (TextView) rowView.findViewById(R.id.typetextview);

            typeText.getLayoutParams().width = size;

            typeText.getLayoutParams().height = (int) (26.0f * density);

            typeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26.0f * textScale);
            typeText.setTypeface(boldTypeface);
            RelativeLayout.LayoutParams typeLayout = (RelativeLayout.LayoutParams) typeText.getLayoutParams();
            typeLayout.setMargins((int) (20 * density), 0, 0, 0);
            // Legacy ONE builds use a dark row background with theme-coloured type text.
            if (AppConfig.isOneLegacy) {
                root.setBackgroundColor(Color.parseColor("#3e3e3e"));
                typeText.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));

            }
            final ImageView imageButton = (ImageView) rowView.findViewById(R.id.nipfollowButton);
            imageButton.getLayoutParams().width = (int) (80.0f * density);
            imageButton.getLayoutParams().height = (int) (30.0f * density);
            // Tablets use a slightly shorter image button.
            if (GlobalVariables.isTablet(StoreBookDetailActivity.this)) {
                imageButton.getLayoutParams().height = (int) (27.0f * density);

            }

            RelativeLayout.LayoutParams imageLayout = (RelativeLayout.LayoutParams) imageButton.getLayoutParams();
            imageLayout.setMargins((int) (5 * density), 0,
                    (int) (10 * density),
                    (int) (5 * density));

            final Button followButton = (Button) rowView.findViewById(R.id.meb_addfollowButton);

            followButton.getLayoutParams().width = (int) (followBtnSize * density);
            followButton.getLayoutParams().height = (int) (30.0f * density);
            if (isNIP) {
                followButton.getLayoutParams().height = (int) (25.0f * density);
            }

            followButton.setTextSize(30 * buttonTextScale);
            RelativeLayout.LayoutParams followLayout = (RelativeLayout.LayoutParams) followButton.getLayoutParams();
            followLayout.setMargins((int) (5 * density), 0,
                    (int) (10 * density), 0);
            followButton.setTypeface(regularTypeface);

            // NIP builds show the image button. ASK, CUB, ONE and BS7 builds show the text button.
            // All other builds show neither, and rows become label-only.
            if (isNIP) {
                imageButton.setVisibility(buttonVisibility);
                followButton.setVisibility(View.GONE);
            } else {
                if ("ASK".equals(AppConfig.appCode) || "CUB".equals(AppConfig.appCode) || "ONE".equals(AppConfig.appCode) || "BS7".equals(AppConfig.vendorCode)) {
                    imageButton.setVisibility(View.GONE);
                    followButton.setVisibility(buttonVisibility);

                } else {
                    imageButton.setVisibility(View.GONE);
                    followButton.setVisibility(View.GONE);
                }

            }
            if (isNIP) {
                // followStates must have at least as many entries as labels, or this index throws.
                if (this.followStates[position]) {

                    imageButton.setImageResource(unfollowIconRes);
                } else {

                    imageButton.setImageResource(followIconRes);

                }
            } else {
                // The follow and unfollow wording comes from the background drawable, so the
                // button text is kept empty.
                followButton.setText("");
                if (this.followStates[position]) {

                    if (GlobalVariables.getEffectiveLanguageMode() == 0) {

                        followButton.setBackgroundResource(R.drawable.unfollow_button_th);
                    } else {
                        followButton.setBackgroundResource(R.drawable.unfollow_button_en);
                    }
                    ColorStateList set = getResources().getColorStateList(R.color.unfollowlist_type_textcolor);
                    followButton.setTextColor(set);
                } else {
                    if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                        followButton.setBackgroundResource(R.drawable.follow_button_th);

                    } else {
                        followButton.setBackgroundResource(R.drawable.follow_button_en);

                    }
                    ColorStateList set = getResources().getColorStateList(R.color.followlist_type_textcolor);
                    followButton.setTextColor(set);
                }

            }

            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                if (position == 0) {
                    if (isMagazineView) {
                        t.setText("ชมนิตยสารฉบับย้อนหลัง");
                    } else {
                        t.setText("ติดตามผลงานทั้งหมดจากนักเขียน");
                    }
                } else if (position == 1) {
                    t.setText("ติดตามผลงานทั้งหมดจากสำนักพิมพ์");

                } else if (position == 2) {
                    t.setText("ติดตามผลงานทั้งหมดจากหมวดหมู่");
                }
            } else {
                if (position == 0) {
                    if (isMagazineView) {
                        t.setText("View back issue of this magazine");
                    } else {

                        t.setText("View more from this author");
                    }
                } else if (position == 1) {
                    t.setText("View more from this publisher");
                } else if (position == 2) {
                    t.setText("View more from this category");
                }
            }

            typeText.setText(labels[position]);

            typeText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Nothing happens when there is no connection. An IOException from
                    // openBookLink is only printed and the tap has no visible effect.
                    if (checkInternetConnection()) {
                        switch (position) {
                            case 0:
                                // Without a subscription package, the first row opens search
                                // instead of the back-issue list.
                                if (hasSubsPackage) {
                                    openBookDetail("back_issue_magazine", issueId, magazineName);
                                } else {
                                    openSearch();
                                }
                                break;
                            case 1:
                                try {
                                    openBookLink("publisher", publisherId, publisherName);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 2:
                                try {
                                    openBookLink("category", categoryId, categoryName);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                }
            });
            if (isNIP) {
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (position == 0) {
                            adapter.actionType = "author";
                            adapter.actionId = author;
                            adapter.actionName = author;
                        }
                        if (position == 1) {
                            adapter.actionType = "publisher";

                            // Publisher and category ids are sent as decimal strings. The author
                            // is identified by its name, which is used as both id and name.
                            adapter.actionId = publisherId + "";
                            adapter.actionName = publisherName;
                        }
                        if (position == 2) {
                            adapter.actionType = "category";
                            adapter.actionId = categoryId + "";
                            adapter.actionName = categoryName;
                        }
                        // On NIP the local state and icon flip at once, without waiting for the
                        // follow call to finish. A later refreshFollowState overwrites this with
                        // the values from filterIndex.
                        if (adapter.followStates[position]) {
                            unfollowSelected(adapter.actionType, adapter.actionId);
                            imageButton.setImageResource(adapter.followIconRes);
                            adapter.followStates[position] = false;
                        } else {
                            followSelected(adapter.actionType, adapter.actionId, adapter.actionName);
                            imageButton.setImageResource(adapter.unfollowIconRes);
                            adapter.followStates[position] = true;

                        }
                    }
                });

            } else {
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (position == 0) {
                            adapter.actionType = "author";
                            adapter.actionId = author;
                            adapter.actionName = author;
                        }
                        if (position == 1) {
                            adapter.actionType = "publisher";

                            adapter.actionId = publisherId + "";
                            adapter.actionName = publisherName;
                        }
                        if (position == 2) {
                            adapter.actionType = "category";
                            adapter.actionId = categoryId + "";
                            adapter.actionName = categoryName;
                        }
                        // Here followStates is left unchanged, so the button keeps its current
                        // look until the states are rebuilt, for example by refreshFollowState.
                        if (adapter.followStates[position]) {
                            unfollowSelected(adapter.actionType, adapter.actionId);
                        } else {
                            followSelected(adapter.actionType, adapter.actionId, adapter.actionName);
                        }
                    }
                });

            }

            return rowView;
        }

    }

    @Override
    protected void onPause() {
        GlobalVariables.hookQ();
        // Set before the loading dialog is dismissed and before the superclass pause runs.
        isPaused = true;
        dismissLoadingDialog();
        super.onPause();
        GlobalVariables.hookI();
        // Stops the periodic refresh while the screen is not visible. onResume restarts it through
        // startTicker under the same null check.
        if (handler != null) {

            handler.removeCallbacks(refreshRunnable);

        }
        // save spoil button state
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("spoilEnabled", spoilerSwitch.isChecked());
        editor.commit();


    }

    @Override
    protected void onRestart() {
        GlobalVariables.hookQ();
        super.onRestart();
    }


    @Override
    protected void onResume() {
        GlobalVariables.hookQ();
        isPaused = false;
        super.onResume();
        // Restarts the ticker removed in onPause. Only done once a handler exists.
        if (handler != null) {
            startTicker();


        }
        if(AppConfig.isOneLegacy){
            userGetCustomerInfoT1C();
        }

    }

    @Override
    public void onScrollChanged(BottomDetectedScrollView scrollView, int x, int y, int oldX,
                                int oldy) {
        // Bottom is detected by exact equality, so a scroll that stops even one pixel short does
        // not trigger a load. The pendingLoads guard keeps repeated scroll events at the bottom
        // from requesting the same next page more than once. hasMorePages must be false to stop
        // paging at the end.
        boolean isOnBottom = (scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom()
                - (scrollView.getHeight() + scrollView.getScrollY()) == 0);
        if (isOnBottom && hasMorePages && pendingLoads <= 0) {
            GlobalVariables.hookI();
            loadMoreLayout.setVisibility(View.VISIBLE);
            requestBookDetails(currentPage + 1);
            // Counted only after the request is issued. While the count is above zero, no further
            // page is requested.
            pendingLoads++;
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // onStop ends this session, and apiClient is started and stopped under the same isAskOrOne
        // condition.
        AnalyticsTracker.getInstance().startSession(this);
        if (AppConfig.isAskOrOne) {
            apiClient.start();
        }

    }
    /**
     * The view action is reported before apiClient.stop(), so the client is still running when the
     * report is sent.
     */
    @Override
    protected void onStop() {
        GlobalVariables.hookQ();
        AnalyticsTracker.getInstance().stopSession(this);
        if (AppConfig.isAskOrOne) {
            if (pageUri != null && appUrl != null && appIndexed) {
                String titleString = "Book Details: ";
                // Falls back to the numeric book id when no title is known.
                if (bookTitle != null) {
                    titleString += bookTitle;
                } else {
                    titleString += bookId;
                }
                final ActionRecord action = ActionRecord.create("http://schema.org/ViewAction", titleString, appUrl, pageUri);
                AnalyticsReporter.instance.report(apiClient, action);
                // Cleared so each indexing start is reported only once.
                appIndexed = false;
            }
            apiClient.stop();
        }
        super.onStop();
    }

}
