/*
 * Runs the e-ink shelf screen. It builds the visible book list from the shared book map and
 * narrows it by archive mode, open pack and search text. It then sorts the list by the default
 * sort option and cuts it into fixed-size pages, shown in a list or a grid. drawBooks is the hub:
 * page buttons, page keys, search submit, sort choices and onResume change currentPage or the
 * filter state and then call it, and it installs a new adapter and new click listeners for the
 * current page. Long presses open a per-book action dialog, and edit mode feeds selected books to
 * the move and manage dialogs.
 */
package com.belroto.meb.eink;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat21;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MyBookActivity;
import com.belroto.meb.R;
import com.belroto.meb.StoreAddCommentActivity;
import com.belroto.meb.facebook.FacebookManager;
import com.facebook.UiLifecycleHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

import unnamed.AnalyticsTracker;
import unnamed.AppConfig;
import unnamed.AuthorComparator;
import unnamed.Book2;
import unnamed.BookGridAdapter2;
import unnamed.BookListAdapter3;
import unnamed.BookPack;
import unnamed.FontUtil;
import unnamed.LatestDateComparator;
import unnamed.PublisherComparator;
import unnamed.UserSettings;
import unnamed.SearchKeyComparator;
import unnamed.ShelfOptions;
import unnamed.SortOption;
import unnamed.SortType;
import unnamed.TitleComparator;

/**
 * Raw types are needed in sortBooks, where the copy of allBooks is an untyped ArrayList handed to
 * the comparators.
 */
@SuppressWarnings ( { "rawtypes", "unchecked" } )
public class EinkActivity extends MyBookActivity implements
        View.OnKeyListener {
    // Replaced by a new BookListAdapter3 on every drawBooks call past its early return and on
    // every search text change. Read only while isListMode is true, and null until the first
    // list-mode draw.
    protected BookListAdapter3 listAdapter;
    // Grid counterpart of listAdapter. It is replaced on each draw and each search text change,
    // and its trashMode follows archiveMode.
    protected BookGridAdapter2 gridAdapter;
    // Set in buildMoveDialog from one of the option key arrays. The row click reads the key back
    // through getItem and compares it with "shelf", "archive", "delete" and "cloud".
    MovingDialogAdapter movingAdapter;
    // Built from menuOptions in buildManageDialog. Its click handler reads the "download" or
    // "delete" key back by position.
    ManageDialogAdapter manageAdapter;
    // Lists the collection names shown under the COLLECTIONS header of the move dialog. Its row
    // count follows the collections list live, so it changes after each reload from the database.
    private CollectionDialogAdapter collectionAdapter;
    // Rows of the per-book action dialog, rebuilt from empty on each showBookDialog call.
    // ActionListAdapter takes its count and labels from this list, and the dialog's click handler
    // switches on the action code at the tapped position.
    private ArrayList<ActionItem> actionItems;
    // Null until onCreate looks it up. drawBooks returns at once while it is null, which covers
    // draws started from the base class before this screen's views exist.
    private TextView pageNumberText;
    private ImageButton nextPageButton;
    private ImageButton previousPageButton;
    private ImageView magnifyingGlass;
    // Source of the list-or-grid choice. onCreate and onResume both read isShowAsList from it, so
    // a change made elsewhere takes effect on the next resume.
    private UserSettings readerSettings;
    // Index order matters. onCreate maps the stored sort names Recent, Title, Author, Publisher
    // and Category to indices 0 to 4, and onToggleSort uses indices 0 to 2 for its three buttons.
    private SortOption[] sortOptions;
    // Selection read from the outgoing adapter at each drawBooks call. The page buttons and page
    // keys put it back on the new adapter, so books picked on one page stay selected after a page
    // turn. It keeps its last value when reading the selection throws.
    private ArrayList<Book2> movingBooks;
    private ImageButton closeButton;
    private Button syncButton;
    // Books per page on phones. 9 fills the three-column grid as three rows, and onCreate and
    // onResume lower it to 4 in list mode.
    private int booksPerPage = 9;
    // Books per page on tablets, three rows of the four-column grid. paginateBooks uses this value
    // for every tablet layout, list mode included.
    private int booksPerPageTablet = 12;
    // Shelf page remembered when a pack is opened and restored when the -6 entry is tapped, so
    // leaving a pack returns to the page it was opened from.
    private int savedPage = 1;
    // One-based page index. paginateBooks pulls it down to pageCount when the list has shrunk.
    private int currentPage = 1;
    // Set only by paginateBooks to the number of pages of allBooks. It is at least 1 once that has
    // run, even for an empty list.
    private int pageCount = 0;
    // Throttle for the hardware page keys. It is cleared after a turn and set again 700 ms later
    // by a runnable posted to handler.
    private boolean pageTurnEnabled = true;
    // Created while the activity is constructed on the main thread, so its runnables run on the
    // main looper. Only the page-key throttle uses it.
    private Handler handler = new Handler();
    // Set in onPause. The global layout listener does nothing while it is true.
    private boolean paused = false;

    // Keeps the ToggleButtons inside a RadioGroup in step with the group: each child is checked
    // exactly when its id equals checkedId. Every child must be a ToggleButton, or the cast throws
    // ClassCastException. Being static, it holds no reference to an activity.
    private static RadioGroup.OnCheckedChangeListener toggleSortListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(RadioGroup group,
                int checkedId) {
            for (int j = 0; j < group.getChildCount(); j++) {
                ToggleButton toggleButton = (ToggleButton) group
                        .getChildAt(j);
                toggleButton.setChecked(toggleButton.getId() == checkedId);
            }
        }
    };

    // One row of the book action dialog. action is the code the click handler dispatches on: 0
    // only closes, 1 re-downloads or borrows, 11 re-downloads with argument 1, 2 moves between
    // shelf and archive, 3 deletes or returns, and 6 opens the review screen. label is the shown
    // text.
    final class ActionItem {
        int action;

        String label;

        ActionItem(int action, String label) {
            this.action = action;
            this.label = label;
        }

    }

    // Nothing is passed to the ArrayAdapter's own list, so getCount and getView read the
    // activity's collections directly. The rows shown follow whatever loadCollectionsFromDb loaded
    // last.
    final class CollectionDialogAdapter extends ArrayAdapter<String> {

        private EinkActivity self;

        private Context context;

        public CollectionDialogAdapter(Context context) {
            super(context, R.layout.epubfontrowlayout);
            this.self = EinkActivity.this;
            this.context = context;
        }

        @Override
        public final int getCount() {
            // A null collections list gives zero rows instead of throwing.
            return self.collections != null ? self.collections.size() : 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService("layout_inflater");
            // A recycled row is reused as it is. Text, font, color, size and height are all set
            // again below, so no earlier row's values remain.
            View row = convertView;
            if (row == null) {
                row = inflater.inflate(R.layout.actiontextviewcollection_eink, parent, false);

            }

            TextView actionTextView = (TextView) row.findViewById(R.id.actionTextView_eink);
            actionTextView.setText(self.collections.get(position).collectionName);
            actionTextView.setTypeface(self.typeface);
            actionTextView.setTextColor(Color.BLACK);
            // Sizes scale with the main tab activity: text is 26 times textScale, and row height
            // is 35 times scale, cut to whole pixels. For example, a scale of 1.5 gives 52.5,
            // stored as 52.
            actionTextView
                    .setTextSize(GlobalVariables.mainTabActivity.textScale * 26);
            actionTextView
                    .getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 35);

            return row;
        }
    }

    // Renders actionItems for the book action dialog. The adapter's own list stays empty, so
    // getCount and getView read actionItems. showBookDialog fills that list before it hands this
    // adapter to the list view.
    final class ActionListAdapter extends ArrayAdapter<String> {

        private EinkActivity self;

        private Context context;

        public ActionListAdapter(Context context) {
            super(context, R.layout.epubfontrowlayout);
            this.self = EinkActivity.this;
            this.context = context;
        }

        @Override
        public final int getCount() {
            // actionItems is assigned in showBookDialog before this adapter is created, so it is
            // not null when the dialog list asks for rows.
            return self.actionItems.size();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService("layout_inflater");
            View row = convertView;
            if (row == null) {
                row = inflater.inflate(R.layout.actiontextview_eink, parent, false);

            }

            TextView actionTextView = (TextView) row.findViewById(R.id.actionTextView_eink);
            // The label is taken as written, with no language lookup, since showBookDialog already
            // chose the text per language.
            actionTextView.setText(self.actionItems.get(position).label);
            actionTextView.setTypeface(self.typeface);
            actionTextView
                    .setTextSize(GlobalVariables.mainTabActivity.textScale * 26);
            actionTextView
                    .getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 35);
            return row;
        }
    }

    // Renders the move dialog rows. Each key ("shelf", "archive", "delete", "cloud", "cancel") is
    // turned into a label for the current language, while getItem still returns the raw key, which
    // the dialog's click handler compares.
    final class MovingDialogAdapter extends ArrayAdapter<String> {
        private Context context;

        private String[] items;

        private EinkActivity self;

        /**
         * res becomes the adapter's item list, so getCount is res.length and getItem(position)
         * returns the key at that position.
         */
        public MovingDialogAdapter(Context context, String[] res) {
            super(context, R.layout.epubfontrowlayout, res);
            this.self = EinkActivity.this;
            this.items = res;
            this.context = context;
            new StringBuilder("MovingDialogArrayAdapter resource length ").append(res.length);
            GlobalVariables.logVerbose();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService("layout_inflater");
            View row = convertView;

            if (row == null) {
                row = inflater.inflate(R.layout.actiontextview_eink, parent, false);
            }

            TextView actionTextView = (TextView) row.findViewById(R.id.actionTextView_eink);
            if (this.items != null) {
                GlobalVariables.logDebug();
                // Language mode 0 gets its own labels for each key. The "archive" key shows the
                // same English text in both modes.
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    if (this.items[position].equals("shelf")) {
                        actionTextView.setText("\u0e22\u0e49\u0e32\u0e22\u0e01\u0e25\u0e31\u0e1a\u0e44\u0e1b\u0e17\u0e35\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
                    } else if (this.items[position].equals("archive")) {
                        actionTextView.setText("move to archive");
                    } else if (this.items[position].equals("delete")) {
                        actionTextView.setText("\u0e25\u0e1a\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e1a\u0e31\u0e0d\u0e0a\u0e35");
                    } else if (this.items[position].equals("cloud")) {
                        actionTextView.setText("\u0e22\u0e49\u0e32\u0e22\u0e44\u0e1b\u0e17\u0e35\u0e48\u0e04\u0e25\u0e32\u0e27\u0e14\u0e4c");
                    } else if (this.items[position].equals("cancel")) {
                        actionTextView.setText("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01");
                    }
                } else {
                    if (this.items[position].equals("shelf")) {
                        actionTextView.setText("add to My shelf");
                    } else if (this.items[position].equals("archive")) {
                        actionTextView.setText("move to archive");
                    } else if (this.items[position].equals("delete")) {
                        actionTextView.setText("delete from account");
                    } else if (this.items[position].equals("cloud")) {
                        actionTextView.setText("move to cloud");
                    } else if (this.items[position].equals("cancel")) {
                        actionTextView.setText("cancel");
                    }

                }
            } else {
                GlobalVariables.logDebug();
                actionTextView.setText(self.collections.get(position).collectionName);
            }

            // Font, color, size and height are set after the text on every call, so recycled and
            // new rows look the same.
            actionTextView.setTypeface(self.typeface);
            actionTextView.setTextColor(Color.BLACK);
            actionTextView
                    .setTextSize(GlobalVariables.mainTabActivity.textScale * 26);
            actionTextView
                    .getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 35);
            return row;
        }
    }

    // Rows of the manage dialog. The keys "download" and "delete" get labels for the current
    // language, and getItem returns the raw key for the click handler.
    final class ManageDialogAdapter extends ArrayAdapter<String> {
        private Context context;

        private String[] items;

        private EinkActivity self;

        public ManageDialogAdapter(Context context, String[] res) {
            super(context, R.layout.epubfontrowlayout, res);
            this.self = EinkActivity.this;
            this.items = res;
            this.context = context;
            new StringBuilder("ManageDialogArrayAdapter resource length ").append(res.length);
            GlobalVariables.logVerbose();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService("layout_inflater");
            View row = convertView;
            // The tablet or phone row layout is chosen only when a row is inflated. A recycled row
            // keeps the layout it was inflated with.
            if (row == null) {

                if (GlobalVariables.isTablet(self)) {
                    row = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
                } else {
                    row = inflater.inflate(R.layout.actiontextview, parent, false);
                }
            }

            // This adapter looks up R.id.actionTextView, not the e-ink id the other dialog
            // adapters use, matching its own row layouts.
            TextView actionTextView = (TextView) row.findViewById(R.id.actionTextView);
            if (this.items != null) {
                GlobalVariables.logDebug();
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    if (this.items[position].equals("download")) {
                        actionTextView.setText("\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
                    } else if (this.items[position].equals("delete")) {
                        actionTextView.setText("\u0e25\u0e1a\u0e44\u0e1f\u0e25\u0e4c\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
                    }

                } else {
                    if (this.items[position].equals("download")) {
                        actionTextView.setText("download");
                    } else if (this.items[position].equals("delete")) {
                        actionTextView.setText("delete file from device");
                    }
                }
            }

            actionTextView.setTypeface(self.typeface);
            actionTextView.setTextColor(Color.BLACK);
            actionTextView.setBackgroundColor(Color.parseColor("#ffffff"));

            // Unlike the other adapters, sizes come from this activity's textScale and density,
            // not from the main tab activity.
            actionTextView
                    .setTextSize(self.textScale * 26);

            actionTextView
                    .getLayoutParams().height = (int) (self.density * 35);
            return row;
        }
    }

    // Rows of the sort dialog. The label comes from the passed options and the icon from
    // self.sortOptions; buildSortDialog passes that same array, so the positions line up.
    final class SortOrientationAdapter extends ArrayAdapter<SortOption> {

        /**
         * The array shown by this adapter, used only for the label text. The icons come from the
         * activity's sortOptions at the same position.
         */
        private SortOption[] items;

        private Context context;

        private EinkActivity self;

        public SortOrientationAdapter(Context context, SortOption[] res) {

            super(context, R.layout.epubfontrowlayout, res);
            this.self = EinkActivity.this;
            this.items = res;
            this.context = context;

        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService("layout_inflater");
            View row;
            if (convertView == null) {
                row = inflater.inflate(R.layout.orientationrowlayout, parent, false);
            } else {
                row = convertView;
            }

            TextView fontTextLabel = (TextView) row.findViewById(R.id.orientationTextView);
            ImageView fontIcon = (ImageView) row.findViewById(R.id.orientationIcon);
            // Language mode 0 shows thaiLabel. Any other mode shows label, which is also the text
            // written to the database when a row is picked.
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                fontTextLabel.setText(this.items[position].thaiLabel);
            } else {
                fontTextLabel.setText(this.items[position].label);
            }
            fontIcon.setImageResource(self.sortOptions[position].einkIcon);

            fontTextLabel.setTypeface(self.typeface);
            fontTextLabel.setTextSize(GlobalVariables.mainTabActivity.textScale * 30);

            fontTextLabel
                    .getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 35);

            // Label 10 and icon 30 scaled pixels from the left edge. Each row gets the e-ink
            // dialog border as its background.
            fontTextLabel.setTextColor(self.getResources()
                    .getColor(R.color.app_theme_shelf_text_color));
            fontTextLabel.setGravity(Gravity.CENTER_VERTICAL);
            ((LinearLayout.LayoutParams) fontTextLabel.getLayoutParams()).leftMargin = (int) (10 * GlobalVariables.mainTabActivity.scale);

            ((LinearLayout.LayoutParams) fontIcon.getLayoutParams()).leftMargin = (int) (30 * GlobalVariables.mainTabActivity.scale);

            ((LinearLayout) row).setBackgroundResource(R.drawable.border_dialog_eink);

            return row;
        }
    }

    // Chooses the label and the arrow buttons from currentPage and pageCount, testing the cases in
    // order. A first page of several shows "  1/3 >" with only next visible. Any other page before
    // the last shows "< 2/3 >" with both. The last of several shows "< 3/3  " with only previous.
    // A single page shows " 1/1  " with neither. It must run after paginateBooks, which sets
    // pageCount.
    private void updatePageIndicator() {
        if (this.currentPage == 1 && this.pageCount != 1) {
            this.pageNumberText.setText("  " + this.currentPage + "/" + this.pageCount + " >");
            this.previousPageButton.setVisibility(View.INVISIBLE);
            this.nextPageButton.setVisibility(View.VISIBLE);
        } else if (this.currentPage != this.pageCount) {
            this.pageNumberText.setText("< " + this.currentPage + "/" + this.pageCount + " >");
            this.previousPageButton.setVisibility(View.VISIBLE);
            this.nextPageButton.setVisibility(View.VISIBLE);
        } else if (this.currentPage == this.pageCount && this.pageCount != 1) {
            this.pageNumberText.setText("< " + this.currentPage + "/" + this.pageCount + "  ");
            this.nextPageButton.setVisibility(View.INVISIBLE);
            this.previousPageButton.setVisibility(View.VISIBLE);
        } else if (this.pageCount == 1) {
            this.pageNumberText.setText(" " + this.currentPage + "/" + this.pageCount + "  ");
            this.nextPageButton.setVisibility(View.INVISIBLE);
            this.previousPageButton.setVisibility(View.INVISIBLE);
        }
    }

    // Fills pageBooks with the books of the current page and shownBooks with every book
    private void paginateBooks(ArrayList<Book2> pageBooks, ArrayList<Book2> shownBooks) {
        // Page count is the ceiling of list size over page size, and 1 for an empty list. For
        // example, 30 books on a tablet give 30 % 12 = 6, which is not zero, so 30 / 12 + 1 = 3
        // pages.
        if (GlobalVariables.isTablet(this)) {
            if (this.allBooks.size() != 0) {
                if (this.allBooks.size() % this.booksPerPageTablet == 0) {
                    this.pageCount = (this.allBooks.size() / this.booksPerPageTablet);
                } else {
                    this.pageCount = (this.allBooks.size() / this.booksPerPageTablet + 1);
                }
            } else {
                this.pageCount = 1;
            }
            // Clamping goes through setCurrentPage so that listOffset follows. For example, after
            // deletions shrink the shelf from 3 pages to 2 while page 3 is shown, page 2 is drawn.
            if (this.currentPage > this.pageCount) {
                setCurrentPage(this.pageCount);
            }
            // Page p covers indices (p - 1) * 12 up to p * 12 - 1. The bound check drops indices
            // past the end, so page 3 of 30 books holds only indices 24 to 29.
            for (int i = this.currentPage * this.booksPerPageTablet - this.booksPerPageTablet; i < this.currentPage
                    * this.booksPerPageTablet; i++) {
                if (i < this.allBooks.size()) {
                    pageBooks.add(this.allBooks.get(i));
                }
            }
        } else {
            if (this.allBooks.size() != 0) {
                if (this.allBooks.size() % this.booksPerPage == 0) {
                    this.pageCount = (this.allBooks.size() / this.booksPerPage);
                } else {
                    this.pageCount = (this.allBooks.size() / this.booksPerPage + 1);
                }
            } else {
                this.pageCount = 1;
            }
            if (this.currentPage > this.pageCount) {
                setCurrentPage(this.pageCount);
            }
            // Same slicing with the phone page size. For example, 20 books at 9 a page put indices
            // 18 and 19 on page 3, and the rest of the range is skipped.
            for (int i = this.currentPage * this.booksPerPage - this.booksPerPage; i < this.currentPage
                    * this.booksPerPage; i++) {
                if (i < this.allBooks.size()) {
                    pageBooks.add(this.allBooks.get(i));
                }
            }
        }
        // shownBooks receives every book of allBooks in sorted order. Both lists go to the new
        // adapter's constructor together.
        for (int i = 0; i < this.allBooks.size(); i++) {
            shownBooks.add(this.allBooks.get(i));
        }
    }

    // Can be called from any thread: runOnUiThread runs the body at once on the UI thread or posts
    // it there. Only the adapter of the current mode is notified, and a null adapter is skipped.
    @Override
    public final void notifyBookAdapters() {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (isListMode) {
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    // Does nothing when allBooks is null. The comparator is picked by the option's type, and
    // SORT_BY_CATEGORY sorts with SearchKeyComparator. drawBooks and the search watcher pass
    // ShelfOptions.getDefaultSortOption().
    public final void sortBooks(SortOption sortOption) {
        if (this.allBooks != null) {
            // Sorting works on a copy that then replaces allBooks. allBooks can be the openPackBooks
            // list itself when a pack is open and there is no search box, so sorting in place
            // would reorder openPackBooks too. A type matched by none of the branches leaves the copy
            // in its old order.
            ArrayList localArrayList = new ArrayList<>(this.allBooks);
            if (sortOption.type == SortType.SORT_BY_RECENT_ACTIVITY) {
                LogD("einkActivity", "sort by recent activity");
                Collections.sort(localArrayList, new LatestDateComparator());
            } else if (sortOption.type == SortType.SORT_BY_TITLE) {
                LogD("einkActivity", "sort by title");
                Collections.sort(localArrayList, new TitleComparator());
            } else if (sortOption.type == SortType.SORT_BY_AUTHOR) {
                LogD("einkActivity", "sort by author");
                Collections.sort(localArrayList, new AuthorComparator());
            } else if (sortOption.type == SortType.SORT_BY_PUBLISHER) {
                LogD("einkActivity", "sort by publisher");
                Collections.sort(localArrayList, new PublisherComparator());
            } else if (sortOption.type == SortType.SORT_BY_CATEGORY) {
                LogD("einkActivity", "sort by category");
                Collections.sort(localArrayList, new SearchKeyComparator());
            }
            this.allBooks = localArrayList;
        }
    }

    // Works like notifyBookAdapters, and also sets selectionMode to flag on the adapter of the
    // current mode, after the notify call.
    @Override
    public final void refreshAdapters(final boolean flag) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (isListMode) {
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                        listAdapter.selectionMode = flag;
                    }
                } else if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();
                    gridAdapter.selectionMode = flag;
                }
            }
        });
    }

    @Override
    public final void updateButtonLabels() {
        // manageButton is assigned from the layout here on each call before its text is set.
        manageButton = (Button) findViewById(R.id.editBottonManage);

        // Sets the edit bar texts and the empty-shelf message for the current language and brand.
        // Later setText calls win, so the appCode checks override the default message, and outside
        // language mode 0 the archive text overrides everything before it.
        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            selectAllButton.setText("\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14");
            // Widths differ by language: select-all gets 90 scaled pixels in language mode 0 and
            // 80 otherwise, and deselect-all gets 100 in both.
            selectAllButton.getLayoutParams().width = (int) (90 * GlobalVariables.mainTabActivity.scale);
            deselectAllButton
                    .getLayoutParams().width = (int) (GlobalVariables.mainTabActivity.scale * 100);
            deselectAllButton.setText("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14");
            moveButton.setText("\u0e22\u0e49\u0e32\u0e22");
            manageButton.setText("\u0e08\u0e31\u0e14\u0e01\u0e32\u0e23\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
            emptyText
                    .setText("You can get new book at the Book Store. on www.readerhub.example   \n\n   \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2a\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49\u0e08\u0e32\u0e01  \u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c www.readerhub.example");
            // A null syncButton is skipped. The other buttons used here are not checked and must
            // already be assigned.
            if (this.syncButton != null) {
                this.syncButton.setText("\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
            }
            if (("ONE".equals(AppConfig.appCode))) {
                emptyText
                        .setText("You can get new book at the Book Store. on www.partnershop.example   \n\n   \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2a\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49\u0e08\u0e32\u0e01\u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c www.partnershop.example");
            }
        } else {
            selectAllButton.setText("select all");
            deselectAllButton.setText("deselect all");
            selectAllButton.getLayoutParams().width = (int) (80 * GlobalVariables.mainTabActivity.scale);
            deselectAllButton
                    .getLayoutParams().width = (int) (GlobalVariables.mainTabActivity.scale * 100);
            moveButton.setText("move");
            manageButton.setText("manage book");

            emptyText
                    .setText("You can get new book at the Book Store. on www.readerhub.example   \n\n   \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2a\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49\u0e08\u0e32\u0e01  \u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c www.readerhub.example");
            if (this.syncButton != null) {
                this.syncButton.setText("Sync My Shelf");
            }
            // Outside language mode 0, appCode "ONE" and "CUB" each get their own message, and any
            // other app falls back to the myshelf_empty string resource.
            if (("ONE".equals(AppConfig.appCode))) {
                emptyText
                        .setText("You can get new book at the Book Store. on www.partnershop.example   \n\n   \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2a\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49\u0e08\u0e32\u0e01\u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c www.partnershop.example");
            } else if (("CUB".equals(AppConfig.appCode))) {
                emptyText
                        .setText("You can get new book at the Campus Reader Store. Which is locate at upper right button of the screen   \n\n   \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e2a\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49\u0e08\u0e32\u0e01 Campus Reader Store \u0e42\u0e14\u0e22\u0e01\u0e14\u0e17\u0e35\u0e48\u0e1b\u0e38\u0e48\u0e21 eBookStore \u0e17\u0e35\u0e48\u0e2d\u0e22\u0e39\u0e48\u0e17\u0e32\u0e07\u0e02\u0e27\u0e32\u0e1a\u0e19\u0e02\u0e2d\u0e07\u0e08\u0e2d \u0e2b\u0e23\u0e37\u0e2d\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e0b\u0e37\u0e49\u0e2d\u0e08\u0e32\u0e01\u0e40\u0e27\u0e47\u0e1a\u0e44\u0e0b\u0e15\u0e4c www.campusshop.example");
            } else {
                emptyText
                        .setText(getResources().getString(
                                R.string.myshelf_empty));
            }
            // The archive explanation replaces any shelf message when archiveMode is on. The
            // language mode 0 branch above has no such override.
            if (archiveMode) {
                emptyText
                        .setText("Archive page is for keep the book removed from my shelf.  The book in Archive will not consume disk space and cannot open until move back to My Shelf    \n\n   \u0e2b\u0e19\u0e49\u0e32 Archive \u0e43\u0e0a\u0e49\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e40\u0e01\u0e47\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e04\u0e38\u0e13\u0e25\u0e1a\u0e08\u0e32\u0e01 shelf \u0e40\u0e0a\u0e48\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e2d\u0e48\u0e32\u0e19\u0e08\u0e1a\u0e41\u0e25\u0e49\u0e27  \u0e42\u0e14\u0e22\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e40\u0e01\u0e47\u0e1a\u0e43\u0e19 archive \u0e08\u0e30\u0e44\u0e21\u0e48\u0e01\u0e34\u0e19\u0e40\u0e19\u0e37\u0e49\u0e2d\u0e17\u0e35\u0e48  \u0e41\u0e15\u0e48\u0e08\u0e30\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e1b\u0e34\u0e14\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e08\u0e19\u0e01\u0e27\u0e48\u0e32\u0e08\u0e30\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e44\u0e1b\u0e17\u0e35\u0e48 shelf \u0e41\u0e25\u0e30\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
            }
        }

    }

    // Builds the action dialog for one book without showing it: a title view above a list of
    // actionItems. Each call replaces dialogTitle with a new view, so callers show the dialog and
    // then set dialogTitle's text. The rows depend on the library feature, archiveMode, language
    // mode 0, the book's pin state, pack membership, file type and the brand flag. The click
    // handler maps each row's code back to an operation and then dismisses.
    @Override
    public final void showBookDialog(Book2 paramBook) {
        // The dialog uses the parent activity as its context, as the sort, move and manage dialogs
        // do.
        actionDialog = new Dialog(getParent());
        // Feature 1 is Window.FEATURE_NO_TITLE. dialogTitle stands in for the window title.
        actionDialog.requestWindowFeature(1);
        LinearLayout localLinearLayout1 = new LinearLayout(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and orientation 1 is VERTICAL, so the title
        // sits above the list at full width.
        localLinearLayout1.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        localLinearLayout1.setOrientation(1);
        this.dialogTitle = new TextView(this);
        this.dialogTitle.setLines(1);
        this.dialogTitle.setSingleLine(true);
        this.dialogTitle.setTypeface(this.typeface);
        this.dialogTitle.setTextColor(Color.BLACK);
        this.dialogTitle.setBackgroundResource(R.drawable.header_line_dialog_eink);
        LinearLayout.LayoutParams localLayoutParams2 = new LinearLayout.LayoutParams(-1, -2);
        this.dialogTitle.setGravity(Gravity.CENTER);
        this.dialogTitle.setLayoutParams(localLayoutParams2);
        ListView localListView = new ListView(this);
        localListView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        localListView.setBackgroundResource(R.drawable.header_line_dialog_eink);
        localLinearLayout1.addView(this.dialogTitle);
        localLinearLayout1.addView(localListView);
        this.actionItems = new ArrayList<>();
        ActionListAdapter localActionListAdapter = new ActionListAdapter(this);
        // Only with hasMagazine does a pack entry (id -5) become the current group here. The
        // long-press handlers have already set it before calling this.
        if (AppConfig.hasMagazine && paramBook.bookId == -5) {
            setCurrentGroup((BookPack) paramBook);
        }
        // actionBookId and selectedBook are read later by the click handler, which runs after this
        // method has returned.
        setActionBookId(paramBook.bookId);
        selectedBook = paramBook;
        Book2 temBook = null;
        String currentBookPin = null;
        boolean flag = AppConfig.isFlagOn;
        // For id -5 the lookup is skipped, so temBook and currentBookPin stay null. Every other id
        // must be a key of bookMap, since pin is read from the result.
        if (actionBookId != -5) {
            temBook = GlobalVariables.bookMap.get(actionBookId);
            currentBookPin = temBook.pin;
        }
        // With the library feature, the archive view offers shelf, delete-or-return and cancel.
        // The action-3 label follows the pin: expired, empty (or no book), or any other pin. These
        // are the same three cases action 3 tells apart in the click handler.
        if (AppConfig.storeFeatures.contains("library")) {
            if (this.archiveMode) {
                this.actionItems.add(new ActionItem(2, "Add this book to My Shelf"));
                if (isExpired(currentBookPin)) {
                    this.actionItems.add(new ActionItem(3, "Delete this book"));
                } else if (temBook == null || temBook.isPinEmpty()) {
                    this.actionItems.add(new ActionItem(3,
                            "Delete this book from account"));
                } else {
                    this.actionItems.add(new ActionItem(3, "Return this book"));
                }
                this.actionItems.add(new ActionItem(0, "CANCEL"));
            } else if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                // An expired pin gets action 1 as a borrowing row, which the click handler sends
                // to borrowBook. Otherwise pack books get two re-download rows and other positive
                // ids get one.
                if (isExpired(currentBookPin)) {
                    actionItems.add(new ActionItem(1,
                            "Continue borrowing this book"));
                } else if (paramBook.isPartOfPack) {
                    // The pdf-labelled row comes first either way, but its code depends on the
                    // file type. For "mpub" it carries 11, so redownloadBook(1) runs. For other
                    // types it carries 1, so redownloadBook(0) runs, and the epub row takes the
                    // other code.
                    if ("mpub".equals(paramBook.fileType)) {
                        actionItems.add(new ActionItem(11,
                                "\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e43\u0e2b\u0e21\u0e48\u0e40\u0e1b\u0e47\u0e19 pdf"));
                        actionItems.add(new ActionItem(1,
                                "\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e43\u0e2b\u0e21\u0e48\u0e40\u0e1b\u0e47\u0e19 epub"));
                    } else {
                        actionItems.add(new ActionItem(1,
                                "\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e43\u0e2b\u0e21\u0e48\u0e40\u0e1b\u0e47\u0e19 pdf"));
                        actionItems.add(new ActionItem(11,
                                "\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e43\u0e2b\u0e21\u0e48\u0e40\u0e1b\u0e47\u0e19 epub"));
                    }
                } else if (paramBook.bookId > 0) {
                    actionItems.add(new ActionItem(1,
                            "\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e43\u0e2b\u0e21\u0e48"));
                }

                // The archive row, the delete-or-return row and the cancel row follow in every
                // non-archive library case, whatever came before.
                actionItems.add(new ActionItem(2, "Move this book to archive"));
                if (isExpired(currentBookPin)) {
                    actionItems.add(new ActionItem(3, "\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d"));
                } else if (temBook == null || temBook.isPinEmpty()) {
                    actionItems.add(new ActionItem(3,
                            "\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e1a\u0e31\u0e0d\u0e0a\u0e35"));
                } else {
                    actionItems.add(new ActionItem(3, "\u0e04\u0e37\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d"));
                }
                actionItems.add(new ActionItem(0, "\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01"));
            } else {
                if (isExpired(currentBookPin)) {
                    actionItems.add(new ActionItem(1,
                            "Continue borrowing this book"));
                } else if (paramBook.isPartOfPack) {
                    // Same code order as the language mode 0 branch: for "mpub" the pdf row
                    // carries 11 and the epub row carries 1, and for other types the codes swap.
                    if ("mpub".equals(paramBook.fileType)) {
                        actionItems.add(new ActionItem(11,
                                "Re-download as pdf"));
                        actionItems.add(new ActionItem(1,
                                "Re-download as epub"));
                    } else {
                        actionItems.add(new ActionItem(1,
                                "Re-download as pdf"));
                        actionItems.add(new ActionItem(11,
                                "Re-download as epub"));
                    }
                } else if (paramBook.bookId > 0) {
                    actionItems.add(new ActionItem(1, "Re-download"));
                }

                actionItems.add(new ActionItem(2, "Move this book to archive"));
                if (isExpired(currentBookPin)) {
                    actionItems.add(new ActionItem(3, "Delete this book"));
                } else if (temBook == null || temBook.isPinEmpty()) {
                    actionItems.add(new ActionItem(3,
                            "Delete this book from account"));
                } else {
                    actionItems.add(new ActionItem(3, "Return this book"));
                }
                actionItems.add(new ActionItem(0, "Cancel"));
            }

        } else if (this.archiveMode) {
            this.actionItems.add(new ActionItem(2, "Add this book to My Shelf"));
            actionItems.add(new ActionItem(3, "Delete this book from account"));
            actionItems.add(new ActionItem(0, "Cancel"));
        } else if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            // Re-download rows are left out only when hasMultiCatBuffet is on and the pin has
            // expired. In every other case they are offered as in the library branch.
            if (!AppConfig.hasMultiCatBuffet || !isExpired(currentBookPin)) {
                if (paramBook.isPartOfPack) {
                    if ("mpub".equals(paramBook.fileType)) {
                        actionItems.add(new ActionItem(11,
                                "\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e43\u0e2b\u0e21\u0e48\u0e40\u0e1b\u0e47\u0e19 pdf"));
                        actionItems.add(new ActionItem(1,
                                "\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e43\u0e2b\u0e21\u0e48\u0e40\u0e1b\u0e47\u0e19 epub"));
                    } else {
                        actionItems.add(new ActionItem(1,
                                "\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e43\u0e2b\u0e21\u0e48\u0e40\u0e1b\u0e47\u0e19 pdf"));
                        actionItems.add(new ActionItem(11,
                                "\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e43\u0e2b\u0e21\u0e48\u0e40\u0e1b\u0e47\u0e19 epub"));
                    }
                } else if (paramBook.bookId > 0) {
                    actionItems.add(new ActionItem(1,
                            "\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e43\u0e2b\u0e21\u0e48"));
                }
            }

            // For isAskOrOneBrand, the label of the action-3 entry depends on whether the book was
            // opened. Both labels run confirmDelete(false) in the click handler.
            if (AppConfig.isAskOrOneBrand) {
                if (paramBook.opened) {
                    actionItems.add(new ActionItem(3,
                            "\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e1a\u0e31\u0e0d\u0e0a\u0e35"));
                } else {
                    actionItems.add(new ActionItem(3,
                            "\u0e22\u0e49\u0e32\u0e22\u0e44\u0e1b\u0e17\u0e35\u0e48\u0e04\u0e25\u0e32\u0e27\u0e14\u0e4c"));
                }

            } else {
                // Brands other than isAskOrOneBrand get both an archive row and a delete row.
                actionItems.add(new ActionItem(2, "Move this book to archive"));
                actionItems.add(new ActionItem(3, "Delete this book from account"));
            }

            // The review row is offered only for positive ids. Its action 6 starts
            // StoreAddCommentActivity with the book's id and title.
            if (paramBook.bookId > 0) {
                actionItems.add(new ActionItem(6,
                        "\u0e40\u0e02\u0e35\u0e22\u0e19\u0e23\u0e35\u0e27\u0e34\u0e27\u0e41\u0e25\u0e30\u0e43\u0e2b\u0e49\u0e40\u0e23\u0e15\u0e15\u0e34\u0e49\u0e07"));
            }

            actionItems.add(new ActionItem(0, "\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01"));

        } else {
            if (!AppConfig.hasMultiCatBuffet || !isExpired(currentBookPin)) {
                if (paramBook.isPartOfPack) {
                    // Same code order as above: the pdf row carries 11 only for "mpub" files.
                    if ("mpub".equals(paramBook.fileType)) {
                        actionItems.add(new ActionItem(11,
                                "Re-download as pdf"));
                        actionItems.add(new ActionItem(1,
                                "Re-download as epub"));
                    } else {
                        actionItems.add(new ActionItem(1,
                                "Re-download as pdf"));
                        actionItems.add(new ActionItem(11,
                                "Re-download as epub"));
                    }
                } else if (paramBook.bookId > 0) {
                    actionItems.add(new ActionItem(1, "Re-download"));
                }

            }

            // Same choice as the language-0 branch above: both labels lead to confirmDelete(false).
            if (AppConfig.isAskOrOneBrand) {
                if (paramBook.opened) {
                    actionItems.add(new ActionItem(3,
                            "Delete this book from account"));
                } else {
                    actionItems.add(new ActionItem(3, "Move to Cloud"));
                }

            } else {
                actionItems.add(new ActionItem(2, "Move this book to archive"));
                actionItems.add(new ActionItem(3, "Delete this book from account"));
            }

            if (paramBook.bookId > 0) {
                actionItems.add(new ActionItem(6, "Add Review & Rating"));
            }

            actionItems.add(new ActionItem(0, "Cancel"));

        }
        // The adapter is attached only after actionItems is complete, so the list reads the final
        // rows.
        localListView.setAdapter(localActionListAdapter);

        localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The book is read from bookMap again when a row is tapped, so the pin tested
                // below is the one current at click time rather than when the dialog was built.
                String tempPin = null;
                Book2 tempbook = GlobalVariables.bookMap.get(actionBookId);
                boolean flag = AppConfig.isFlagOn;
                if (actionBookId != -5) {
                    tempbook = GlobalVariables.bookMap.get(actionBookId);
                    tempPin = tempbook.pin;
                }

                // Action 1 sits in its own if. The chain below then finds no match for code 1, so
                // only the dismiss at the end also runs.
                if (actionItems.get(position).action == 1) {
                    // The borrow path needs both the library feature and an expired pin, the same
                    // case in which the row was labelled for borrowing.
                    if (AppConfig.storeFeatures.contains("library") && MyBookActivity.isExpired(tempPin)) {
                        borrowBook(actionBookId);
                    } else {
                        redownloadBook(0);
                    }
                }

                if (actionItems.get(position).action == 11) {
                    redownloadBook(1);
                } else if (actionItems.get(position).action == 2) {
                    // Action 2 moves the book away from whichever view is showing: back to the
                    // shelf from the archive, or into the archive from the shelf.
                    // refreshThemeVersion runs after either move.
                    if (archiveMode) {
                        moveBookToMyShelf();
                    } else {
                        moveBookToArchive();
                    }
                    refreshThemeVersion();
                } else if (actionItems.get(position).action == 3) {
                    // With the library feature, action 3 has three paths: an expired pin confirms
                    // deletion of the book, an empty pin or missing book confirms deletion from
                    // the account, and any other pin returns the book. This follows the three
                    // labels built above.
                    if (AppConfig.storeFeatures.contains("library")) {
                        if (MyBookActivity.isExpired(tempPin)) {
                            confirmDeleteBook();
                        } else if (tempbook == null || tempbook.isPinEmpty()) {
                            confirmDelete(false);
                        } else {
                            returnBook(actionBookId);
                        }
                    } else {
                        confirmDelete(false);
                    }
                } else if (actionItems.get(position).action == 4) {
                    getBookDetail(actionBookId);
                } else if (actionItems.get(position).action == 5) {
                    searchByAuthor(selectedBook.getAuthor());
                } else if (actionItems.get(position).action == 6) {
                    Intent intent = new Intent(getApplicationContext(),
                            StoreAddCommentActivity.class);

                    // The id is sent as an Integer extra along with the title. tempbook is set
                    // here because the review row exists only for positive ids.
                    intent.putExtra("bookId", Integer.valueOf(tempbook.bookId));
                    intent.putExtra("bookName", tempbook.getTitle());
                    startActivity(intent);
                } else if (actionItems.get(position).action == 7) {
                    getBookDetail(tempbook.bookId);
                } else if (actionItems.get(position).action == 8) {
                    shareBook(tempbook);
                }
                // Every row, cancel included, closes the dialog after its action has started.
                actionDialog.dismiss();
            }
        });
        // Title text is 30 times textScale and its height 60 times scale. For example, a scale of
        // 1.5 gives a 90-pixel header.
        this.dialogTitle.setTextSize(30 * GlobalVariables.mainTabActivity.textScale);
        this.dialogTitle.getLayoutParams().height = (int) (60 * GlobalVariables.mainTabActivity.scale);
        actionDialog.setContentView(localLinearLayout1);
    }

    @Override
    public final void syncMyBooks(boolean refresh) {
        // GlobalVariables.isDebugMode is kept equal to isPackOpen throughout this class. Any new
        // code that enters or leaves a pack must set both.
        if (isPackOpen) {
            isPackOpen = false;

            GlobalVariables.isDebugMode = false;
        }
        // Setting the page before the base sync means the next drawBooks starts at page 1 of the
        // shelf.
        this.currentPage = 1;
        super.syncMyBooks(refresh);
    }

    // Changes the page without redrawing. Callers follow it with drawBooks, and paginateBooks uses
    // it to clamp an out-of-range page.
    public final void setCurrentPage(int page) {
        this.currentPage = page;
        // listOffset moves in steps of 6: page 1 gives 0 and page 3 gives 12.
        listOffset = (this.currentPage - 1) * 6;
    }

    // Builds the sort dialog without showing it, with one row per sort option from
    // listvieweinkdialoglayout. The sort button set up in onCreate shows it. A null sortOptions is
    // loaded from ShelfOptions first.
    @Override
    public final void buildSortDialog() {
        sortDialog = new Dialog(getParent());
        sortDialog.requestWindowFeature(1);
        LinearLayout localLinearLayout = (LinearLayout) ((LayoutInflater) getSystemService("layout_inflater"))
                .inflate(R.layout.listvieweinkdialoglayout, null, false);
        TextView localTextView = (TextView) localLinearLayout.findViewById(R.id.listviewEinkDialogTextView);
        ListView localListView = (ListView) localLinearLayout.findViewById(R.id.listviewEinkDialogListView);
        localLinearLayout.setBackgroundResource(R.drawable.header_line_dialog_eink);
        localTextView.setBackgroundResource(R.drawable.header_line_dialog_eink);

        localTextView.setTextColor(Color.BLACK);
        localTextView.setText("Sort My Shelf by");
        localTextView.setTypeface(typeface);
        localTextView.getLayoutParams().height = (int) (60 * GlobalVariables.mainTabActivity.scale);
        localTextView
                .setTextSize(30 * GlobalVariables.mainTabActivity.textScale);

        if (sortOptions == null) {
            this.sortOptions = ShelfOptions.getSortOptions();
        }
        localListView
                .setAdapter(new SortOrientationAdapter(getApplicationContext(),
                        this.sortOptions));
        localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A pick updates UserSettings, then stores the option's label in
                // users.sort_book_by for the signed-in user. onCreate reads that value back by
                // prefix on the next start.
                UserSettings.setDelegate(sortOptions[position]);
                SQLiteDatabase localSQLiteDatabase = GlobalVariables.dbHelper
                        .getWritableDatabase();
                localSQLiteDatabase.execSQL("UPDATE users SET sort_book_by = ? WHERE user_name = ?;",
                        new Object[]{sortOptions[position].label, GlobalVariables.userProfile.getUserName()});
                // The writable database is closed right after the single update.
                localSQLiteDatabase.close();
                // The new order starts from page 1 before the redraw, and the button then takes
                // the black icon of the chosen option.
                currentPage = 1;
                drawBooks(false);

                sortButton.setBackgroundResource(sortOptions[position].blackIcon);
                sortDialog.dismiss();
            }
        });

        sortDialog.setContentView(localLinearLayout);
    }

    // Passes the selection of the adapter for the current mode. The destinations used in this
    // class are 0 for archive, 1 for shelf and 3 for a collection, all from the move dialog.
    @Override
    public final void moveSelectedBooks(int destination) {
        moveBooks(destination, isListMode ? listAdapter.getSelectedItems() : gridAdapter.getSelectedItems());
    }

    // Rebuilds the shelf view. It refreshes bookList from the book map when needed, takes allBooks
    // from the open pack, the search or the full list, then sorts and pages it. It installs a new
    // adapter and new click listeners for the current mode and updates the empty-state and search
    // controls. Page turns, sort changes, search submit and resume all call it, so the rebuild at
    // the top is skipped unless it is due.
    @Override
    public final void drawBooks(boolean refreshBookList) {
        // MyBookActivity.onCreate (run first by super.onCreate) draws before this screen's views
        // exist; this screen's own onCreate draws once they do.
        if (this.pageNumberText == null) {
            return;
        }
        new StringBuilder("drawBooks ").append(Looper.myLooper() == Looper.getMainLooper());
        GlobalVariables.markTiming();
        // A missing profile is loaded before anything below reads it.
        if (GlobalVariables.userProfile == null) {
            LogD("einkActivity", "GlobalVariables.loadUserProfile");
            GlobalVariables.loadUserProfile(this);
        }

        LogD("einkActivity", "draw books isBookMapUpdate " + autoRefresh
                + " refreshBooklist " + refreshBookList);

        // bookList is rebuilt when it is empty, when refreshBookList is true, or when the book map
        // has changed since the last draw. Otherwise only filtering, sorting and paging run again.
        if (this.bookList == null || this.bookList.isEmpty() || refreshBookList || autoRefresh) {
            // The loading dialog is shown only if none is showing already, and only the call that
            // showed it dismisses it. A nested or concurrent draw therefore leaves the other
            // caller's dialog alone.
            boolean flag = !loadingDialogIsShowing();
            if (flag) {
                showLoadingDialog("My Shelf",
                        "Syncing books...Please wait.", true, false);
            }

            // When the map has books and no change flag is set, bookList, viewBooks and the two
            // pack indexes are cleared first, so addBook fills them from empty.
            if (GlobalVariables.bookMap != null
                    && !GlobalVariables.bookMap.isEmpty() && !bookListChanged) {
                GlobalVariables.logVerbose();
                if (this.bookList == null) {
                    this.bookList = new ArrayList<>();
                } else {
                    this.bookList.clear();
                }
                if (this.viewBooks == null) {
                    this.viewBooks = new ArrayList<>();
                } else {
                    this.viewBooks.clear();
                }
                if (this.packIndexByPackId != null) {
                    this.packIndexByPackId.clear();
                }
                if (this.packIndexBySubsId != null) {
                    this.packIndexBySubsId.clear();
                }

                for (Book2 nowBook : GlobalVariables.bookMap.values()) {
                    // A book goes to this view's list when its selected flag differs from
                    // archiveMode. The shelf view keeps books with selected true and the
                    // archive view keeps those with selected false, so flipping either side swaps
                    // what the two views show.
                    if (this.archiveMode != nowBook.selected) {
                        addBook(nowBook);
                        // A thumbnail request is queued for each book added, and the queue is
                        // worked through at the end of this method.
                        requestMissingThumbnail(nowBook, false);
                    }
                }
            } else {
                // With an empty or null map, or once bookListChanged is set, the map is loaded
                // from the database instead, and the change flag is cleared.
                GlobalVariables.logVerbose();
                loadBookMapFromDB();
                bookListChanged = false;
            }

            if (flag) {
                GlobalVariables.onBooksLoaded();
                dismissLoadingDialog();
            }
            autoRefresh = false;
        }

        // A pack whose list has become empty is closed, and edit mode ends with the edit buttons
        // refreshed.
        if (this.isPackOpen && this.openPackBooks != null && this.openPackBooks.size() == 0) {
            this.isPackOpen = false;

            GlobalVariables.isDebugMode = false;
            this.isEditMode = false;
            refreshEditButtons();
        }
        // The archive view never shows a pack, so pack mode is switched off here every time.
        if (archiveMode) {
            isPackOpen = false;

            GlobalVariables.isDebugMode = false;
        }
        // Perform Search
        if (this.searchField != null) {

            // Logs at most the first 20 titles of the unfiltered list.
            for (int i = 0; i < this.bookList.size() && i < 20; i++) {
                new StringBuilder("filterBookSearch bookList_no_filter :: ").append(this.bookList.get(i).getTitle()).append(" ; ");
                GlobalVariables.logDebug();
            }

            // The search runs over the open pack first, then over viewBooks while a search
            // is active, and otherwise over bookList.
            if (isPackOpen) {
                this.allBooks = searchBooks(this.searchField.getText().toString(),
                        this.openPackBooks);
            } else if (isSearching) {
                this.allBooks = searchBooks(this.searchField.getText().toString(),
                        this.viewBooks);
            } else {
                this.allBooks = searchBooks(this.searchField.getText().toString(),
                        this.bookList);
            }
        } else {
            // Without a search field, the pack list is used as is, while the shelf list is copied.
            if (isPackOpen) {
                this.allBooks = this.openPackBooks;
            } else {
                this.allBooks = new ArrayList<>(this.bookList);
            }
            GlobalVariables.logDebug();
        }

        new StringBuilder("sortMode ").append(ShelfOptions.getDefaultSortOption().label);
        GlobalVariables.logDebug();

        // Sorting happens after the search and before paging, so each page holds a slice of the
        // sorted results.
        sortBooks(ShelfOptions.getDefaultSortOption());

        // The back entry is added after sorting, so the comparator never moves it.
        if (isPackOpen && this.openPackBooks != null) {
            this.allBooks = addBackButton(this.allBooks);
        }

        // Falls back to a copy of the whole shelf if nothing above produced a list.
        if (this.allBooks == null) {
            this.allBooks = new ArrayList<>(this.bookList);
        }
        ArrayList<Book2> pageBooks = new ArrayList<>();
        ArrayList<Book2> shownBooks = new ArrayList<>();
        // Fills the two lists and may lower currentPage. The page indicator is updated afterward
        // because it reads the pageCount set there.
        paginateBooks(pageBooks, shownBooks);

        updatePageIndicator();

        // itemCount is the total over all pages, not the number on this page.
        itemCount = this.allBooks.size();

        // The selection is taken from the adapter about to be replaced. On the very first draw
        // that adapter is still null, the NullPointerException is caught and logged, and
        // movingBooks keeps its value.
        try {
            if (isListMode) {
                this.movingBooks = this.listAdapter.getSelectedItems();
            } else {
                this.movingBooks = this.gridAdapter.getSelectedItems();
            }
        } catch (Exception e) {
            new StringBuilder("Get movingBookList Exception : ").append(e);
            GlobalVariables.logInfo();
        }

        // A new adapter is built on every draw, with selectionMode from isEditMode. deleteMode
        // (list) or trashMode (grid) comes from archiveMode.
        if (isListMode) {
            this.listAdapter = new BookListAdapter3(this,
                    pageBooks, shownBooks);
            listAdapter.selectionMode = this.isEditMode;
            listAdapter.deleteMode = this.archiveMode;
            this.bookListView.setAdapter(this.listAdapter);
            this.bookGrid.requestFocus();
            // The static currentAdapter is updated only when the store has the library feature.
            if (AppConfig.storeFeatures.contains("library")) {
                currentAdapter = this.listAdapter;
            }
        } else {
            this.gridAdapter = new BookGridAdapter2(this,
                    pageBooks, shownBooks);
            gridAdapter.selectionMode = this.isEditMode;
            gridAdapter.trashMode = this.archiveMode;
            this.bookGrid.setAdapter(this.gridAdapter);
            this.bookGrid.requestFocus();
            if (AppConfig.storeFeatures.contains("library")) {
                currentAdapter = this.gridAdapter;
            }
        }

        // Book ids: -5 is a book pack, -6 leaves the opened pack
        this.bookListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(
                            AdapterView<?> parent,
                            View view, int position,
                            long id) {
                        GlobalVariables.logInfo();
                        // Positions at or past the list's count are ignored.
                        if (position < bookListView.getCount()) {
                            Book2 bookTemp = ((Book2) bookListView
                                    .getItemAtPosition(position));
                            if (isEditMode && bookTemp.bookId != -6 && bookTemp.bookId != -7) {
                                // in edit mode a click toggles the selection
                                listAdapter
                                        .toggleSelection((Book2) bookListView
                                                .getItemAtPosition(position));
                                // Move and manage are visible and enabled only while at least one
                                // book is selected, and are hidden again when the last one is
                                // cleared.
                                if (listAdapter.getSelectedItems() != null
                                        && listAdapter.getSelectedItems().size() > 0) {
                                    moveButton.setVisibility(View.VISIBLE);
                                    manageButton.setVisibility(View.VISIBLE);
                                } else {
                                    moveButton.setVisibility(View.INVISIBLE);
                                    manageButton.setVisibility(View.INVISIBLE);
                                }

                                if (moveButton != null) {
                                    moveButton
                                            .setEnabled(listAdapter.getSelectedItems() != null
                                                    && listAdapter.getSelectedItems().size() > 0);
                                }
                                if (manageButton != null) {
                                    manageButton.setEnabled(listAdapter.getSelectedItems() != null
                                            && listAdapter.getSelectedItems().size() > 0);
                                }
                            } else if (!archiveMode) {
                                // A pack holding one book opens that book directly instead of
                                // opening the pack.
                                if (AppConfig.hasMagazine
                                        && bookTemp.bookId == -5
                                        && ((BookPack) bookTemp).books.size() == 1) {
                                    bookTemp = ((BookPack) bookTemp).books
                                            .get(0);
                                }

                                new StringBuilder("changtopdf id = ").append(bookTemp.bookId);
                                GlobalVariables.logInfo();

                                // Only positive ids are books that can be opened; an expired pin
                                // shows the alert instead. If openBook throws IOException, the
                                // stack trace is printed and bookOpened is left unchanged.
                                if (bookTemp.bookId > 0) {
                                    if (MyBookActivity.isExpired(bookTemp.pin)) {
                                        showAlertMessage("\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22 \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49 \u0e40\u0e19\u0e37\u0e48\u0e2d\u0e07\u0e08\u0e32\u0e01\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e21\u0e14\u0e2d\u0e32\u0e22\u0e38\u0e41\u0e25\u0e49\u0e27");

                                    } else {
                                        GlobalVariables.logVerbose();
                                        try {
                                            // beforeOpenBook runs first and markTiming after a
                                            // successful open, and bookOpened is set only when
                                            // openBookById returns without throwing.
                                            GlobalVariables.beforeOpenBook();
                                            openBookById(bookTemp.bookId);
                                            GlobalVariables.markTiming();
                                            bookOpened = true;
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                } else if (bookTemp.bookId == -6) {
                                    // Leaving the pack ends pack mode, and drawBooks(true) then
                                    // rebuilds bookList from the book map.
                                    MyBookActivity.isPackOpen = true;
                                    MyBookActivity.isPackOpen = false;
                                    GlobalVariables.isDebugMode = false;

                                    // restore the page saved when the pack was opened
                                    currentPage = savedPage;
                                    drawBooks(true);

                                } else if (AppConfig.hasMagazine
                                        && bookTemp.bookId == -5) {
                                    // Entering a pack: the shelf page is kept in savedPage for the
                                    // way back, and the pack opens on its own page 1. openPackBooks is
                                    // a new list filled from the pack, so later changes to
                                    // openPackBooks leave the BookPack's list as it was.
                                    // drawBooks(false) reuses bookList.
                                    savedPage = currentPage;
                                    currentPage = 1;
                                    MyBookActivity.isPackOpen = true;
                                    GlobalVariables.isDebugMode = true;

                                    // The list's scroll state is saved through onSaveInstanceState
                                    // before the pack's books replace the shelf.
                                    bookListView.onSaveInstanceState();
                                    openPackBooks = new ArrayList<>();
                                    openPackBooks
                                            .addAll(((BookPack) bookTemp).books);
                                    drawBooks(false);
                                }

                            }
                        }
                    }
                });

        // Opens the action dialog for the pressed entry. A pack becomes the current group and any
        // other entry clears it, and a pack of one book is treated as that book. The -6 and -7
        // entries get no dialog. Returning true consumes the long press, which also keeps the
        // context menu registered in onCreate from opening.
        this.bookListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public final boolean onItemLongClick(
                            AdapterView<?> parent,
                            View view, int position,
                            long id) {
                        Book2 localObject = (Book2) bookListView
                                .getItemAtPosition(position);
                        if (AppConfig.hasMagazine
                                && localObject.bookId == -5) {
                            setCurrentGroup((BookPack) localObject);
                            if (((BookPack) localObject).books
                                    .size() == 1) {
                                localObject = ((BookPack) localObject).books
                                        .get(0);
                            }

                        } else {
                            // reset to normal book
                            setCurrentGroup((BookPack) null);
                        }
                        if (localObject.bookId != -6
                                && localObject.bookId != -7) {
                            LogD("einkActivity", "bookObj.getBookId() = "
                                    + localObject.bookId);
                            LogD("einkActivity", "bookObj.getBookName() = "
                                    + localObject.getTitle());
                            // The dialog is built, then shown, and only then titled, because
                            // showBookDialog creates a new dialogTitle on each call.
                            showBookDialog(localObject);
                            actionDialog.show();
                            dialogTitle.setText(localObject.getTitle());
                        }
                        return true;
                    }
                });

        // Grid version of the item click: edit mode toggles selection, otherwise books open and
        // packs are entered or left, as in the list listener.
        this.bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                GlobalVariables.logInfo();

                if (position < bookGrid.getCount()) {
                    Book2 bookTemp = ((Book2) bookGrid.getItemAtPosition(position));

                    if (isEditMode) {
                        // Before toggling, the adapter's selection is replaced with movingBooks,
                        // the selection read from the previous adapter, so picks made on other
                        // pages are kept. A pack entry is toggled as a whole.
                        if (AppConfig.hasMagazine
                                && bookTemp.bookId == -5) {
                            BookPack localBookPack = (BookPack) bookTemp;
                            gridAdapter.setSelectedItems(movingBooks);
                            gridAdapter.toggleSelection((Book2) localBookPack);
                        } else if (bookTemp.bookId != -6
                                && bookTemp.bookId != -7) {
                            gridAdapter.setSelectedItems(movingBooks);
                            gridAdapter.toggleSelection(bookTemp);
                        }

                        // Both blocks set the same visibility from the selection size. Each is
                        // guarded on its own button, so a null button skips only its own block.
                        if (moveButton != null) {
                            if (gridAdapter.getSelectedItems() != null
                                    && gridAdapter.getSelectedItems().size() > 0) {
                                moveButton.setVisibility(View.VISIBLE);
                                manageButton.setVisibility(View.VISIBLE);
                            } else {
                                moveButton.setVisibility(View.INVISIBLE);
                                manageButton.setVisibility(View.INVISIBLE);
                            }

                            moveButton
                                    .setEnabled(gridAdapter.getSelectedItems() != null
                                            && gridAdapter.getSelectedItems().size() > 0);
                        }
                        if (manageButton != null) {
                            if (gridAdapter.getSelectedItems() != null
                                    && gridAdapter.getSelectedItems().size() > 0) {
                                moveButton.setVisibility(View.VISIBLE);
                                manageButton.setVisibility(View.VISIBLE);
                            } else {
                                moveButton.setVisibility(View.INVISIBLE);
                                manageButton.setVisibility(View.INVISIBLE);
                            }
                            manageButton
                                    .setEnabled(gridAdapter.getSelectedItems() != null
                                            && gridAdapter.getSelectedItems().size() > 0);

                        }
                    } else if (!archiveMode) {
                        // As in the list listener, a pack of one book opens its book directly.
                        // Expired pins show the alert instead of opening.
                        if (AppConfig.hasMagazine
                                && bookTemp.bookId == -5
                                && ((BookPack) bookTemp).books.size() == 1) {
                            bookTemp = ((BookPack) bookTemp).books
                                    .get(0);
                        }

                        if (bookTemp.bookId > 0) {
                            if (MyBookActivity.isExpired(bookTemp.pin)) {
                                showAlertMessage("\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22 \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49 \u0e40\u0e19\u0e37\u0e48\u0e2d\u0e07\u0e08\u0e32\u0e01\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e2b\u0e21\u0e14\u0e2d\u0e32\u0e22\u0e38\u0e41\u0e25\u0e49\u0e27");
                            } else {
                                GlobalVariables.logVerbose();
                                try {
                                    GlobalVariables.beforeOpenBook();
                                    openBookById(bookTemp.bookId);
                                    GlobalVariables.markTiming();
                                    bookOpened = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        } else if (bookTemp.bookId == -6) {
                            // Leaving a pack restores savedPage and rebuilds bookList through
                            // drawBooks(true).
                            MyBookActivity.isPackOpen = true;
                            MyBookActivity.isPackOpen = false;
                            GlobalVariables.isDebugMode = false;

                            // restore the page saved when the pack was opened
                            currentPage = savedPage;
                            drawBooks(true);

                        } else if (AppConfig.hasMagazine
                                && bookTemp.bookId == -5) {
                            // Entering a pack saves the shelf page, starts the pack at page 1 and
                            // copies the pack's books into a new openPackBooks list before
                            // redrawing.
                            savedPage = currentPage;
                            currentPage = 1;
                            MyBookActivity.isPackOpen = true;
                            GlobalVariables.isDebugMode = true;

                            bookGrid.onSaveInstanceState();
                            openPackBooks = new ArrayList<>();
                            openPackBooks
                                    .addAll(((BookPack) bookTemp).books);
                            drawBooks(false);
                        }
                    }

                }
            }
        });
        // Same handling as the list's long press: the dialog is built, shown and titled, and true
        // is returned for every entry.
        this.bookGrid
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public final boolean onItemLongClick(
                            AdapterView<?> parent,
                            View view, int position,
                            long id) {
                        Book2 localObject = (Book2) bookGrid
                                .getItemAtPosition(position);
                        if (AppConfig.hasMagazine
                                && localObject.bookId == -5) {
                            setCurrentGroup((BookPack) localObject);
                            if (((BookPack) localObject).books
                                    .size() == 1) {
                                localObject = ((BookPack) localObject).books
                                        .get(0);
                            }

                        } else {
                            // reset to normal book
                            setCurrentGroup((BookPack) null);
                        }
                        if (localObject.bookId != -6
                                && localObject.bookId != -7) {
                            LogD("einkActivity", "bookObj.getBookId() = "
                                    + localObject.bookId);
                            LogD("einkActivity", "bookObj.getBookName() = "
                                    + localObject.getTitle());
                            showBookDialog(localObject);
                            actionDialog.show();
                            dialogTitle.setText(localObject.getTitle());
                        }
                        return true;
                    }
                });
        // A non-empty shelf shows the edit button and search controls and hides the empty message.
        // "NIP" also shows the filter and toggle-sort bars, and every other vendor hides
        // sortLayout.
        if ((this.bookList != null) && (!this.bookList.isEmpty())) {
            GlobalVariables.mainTabActivity.editButton.setVisibility(View.VISIBLE);
            this.emptyText.setVisibility(View.INVISIBLE);

            if (("NIP".equals(AppConfig.vendorCode))) {
                this.filterLayout.setVisibility(View.VISIBLE);
                this.toggleSortLayout.setVisibility(View.VISIBLE);
            } else {
                this.sortLayout.setVisibility(View.GONE);
            }
            this.searchLayout.setVisibility(View.VISIBLE);
            this.searchContainer.setVisibility(View.VISIBLE);

        } else {
            LogD(
                    "einkActivity",
                    "booklist is empty "
                            + (this.bookList == null)
                            + " "
                            + this.bookList.isEmpty()
                            + " false"
                            + " " + pageBooks.isEmpty());
            // For "ABC" with a profile position of zero or below, the edit button stays visible
            // even on an empty shelf. refreshEditButtons labels it for student verification in
            // that case.
            if ((("ABC".equals(AppConfig.vendorCode)) && (GlobalVariables.userProfile.position <= 0))) {
                GlobalVariables.mainTabActivity.editButton.setVisibility(View.VISIBLE);

            } else {
                GlobalVariables.mainTabActivity.editButton.setVisibility(View.INVISIBLE);
            }

            this.emptyText.setVisibility(View.VISIBLE);
            // Only "NIP" keeps sortLayout as it was. isOneLegacy keeps the search bar but hides
            // its container and the sort bar.
            if (!("NIP".equals(AppConfig.vendorCode)))
                this.sortLayout.setVisibility(View.INVISIBLE);
            this.toggleSortLayout.setVisibility(View.GONE);
            if (AppConfig.isOneLegacy) {
                this.searchLayout.setVisibility(View.VISIBLE);
                this.sortLayout.setVisibility(View.GONE);
                this.searchContainer.setVisibility(View.INVISIBLE);
            } else {
                this.searchLayout.setVisibility(View.INVISIBLE);
            }
            // An empty shelf ends edit mode, since there is nothing to select.
            if (this.isEditMode) {

                this.isEditMode = false;
                refreshEditButtons();
            }
        }

        // clearSearchButton exists only for "NIP", as onCreate sets it to null otherwise. It shows
        // when the text is neither empty nor "null". Clearing the text fires the search watcher's
        // empty branch, which shows the unfiltered shelf again.
        if (this.clearSearchButton != null) {
            if (this.searchField.getText() != null && !"".equals(this.searchField
                    .getText().toString()) && !"null".equals(this.searchField
                    .getText().toString())) {
                this.clearSearchButton.setVisibility(View.VISIBLE);
            } else {
                this.clearSearchButton.setVisibility(View.GONE);
            }
            this.clearSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchField.setText("");
                }
            });
        }

        // Thumbnail requests queued during the rebuild are processed now. With nothing queued,
        // GlobalVariables is told so instead.
        if (!this.thumbnailDownloadQueue.isEmpty()) {
            processDownloadQueue();
        } else {
            GlobalVariables.onNoPendingBooks();
        }

        showShelf = false;
        GlobalVariables.clearShelfSampleIds();
    }

    // Builds the move dialog without showing it. Move options chosen by mode go in the inflated
    // list, and a second list of collections is added below a header that shows only when
    // collections exist. The two click handlers turn a row key or a collection id into a
    // moveSelectedBooks destination.
    @Override
    public final void buildMoveDialog() {
        moveDialog = new Dialog(getParent());
        moveDialog.requestWindowFeature(1);
        LinearLayout localLinearLayout = (LinearLayout) ((LayoutInflater) getSystemService("layout_inflater"))
                .inflate(R.layout.listvieweinkdialoglayout, null, false);
        TextView localTextView = (TextView) localLinearLayout.findViewById(R.id.listviewEinkDialogTextView);
        ListView localListView = (ListView) localLinearLayout.findViewById(R.id.listviewEinkDialogListView);
        localLinearLayout.setBackgroundResource(R.drawable.header_line_dialog_eink);
        TextView collectionTitle = new TextView(this);
        collectionTitle.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // Gravity 19 is CENTER_VERTICAL (16) combined with LEFT (3).
        collectionTitle.setGravity(19);
        collectionTitle.setText("COLLECTIONS");
        collectionTitle.setBackgroundResource(R.drawable.header_line_dialog_eink);
        collectionTitle.setVisibility(View.GONE);
        // Left padding scales with the screen, while the other three sides stay at a raw 5 pixels.
        collectionTitle.setPadding((int) (10 * GlobalVariables.mainTabActivity.scale), 5, 5, 5);
        ListView collectionListView = new ListView(this);
        collectionListView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        collectionListView.setBackgroundResource(R.drawable.header_line_dialog_eink);
        localLinearLayout.addView(collectionTitle);
        localLinearLayout.addView(collectionListView);
        // The option keys depend on the mode. The archive view uses shelfDeleteOptions. Brands
        // with isAskOrOneBrand use cloudOptions in collection 0 and shelfCloudOptions elsewhere.
        // All others use archiveDeleteOptions in collection 0 and shelfArchiveDeleteOptions
        // elsewhere.
        if (archiveMode) {
            movingAdapter = new MovingDialogAdapter(this, shelfDeleteOptions);
        } else if (AppConfig.isAskOrOneBrand) {
            if (currentCollectionId == 0) {
                movingAdapter = new MovingDialogAdapter(this, cloudOptions);
            } else {
                movingAdapter = new MovingDialogAdapter(this, shelfCloudOptions);
            }
        } else {
            new StringBuilder("currentCollectionIdUseforDrawBooks = ").append(currentCollectionId);
            GlobalVariables.logDebug();
            if (currentCollectionId == 0) {
                movingAdapter = new MovingDialogAdapter(this, archiveDeleteOptions);
            } else {
                movingAdapter = new MovingDialogAdapter(this, shelfArchiveDeleteOptions);
            }
        }
        localListView.setAdapter(movingAdapter);
        GlobalVariables.logDebug();
        // Collections are loaded now to decide the header's visibility. The show listener set in
        // onCreate loads them again each time the dialog opens.
        loadCollectionsFromDb();
        if (collections.size() == 0) {
            collectionTitle.setVisibility(View.GONE);
        } else {
            collectionTitle.setVisibility(View.VISIBLE);
        }
        collectionAdapter = new CollectionDialogAdapter(this);
        collectionListView.setAdapter(collectionAdapter);
        // A cache color hint of 0, which is transparent, draws no solid color behind rows while
        // the list scrolls.
        localListView.setCacheColorHint(0);
        localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = movingAdapter.getItem(position);
                new StringBuilder("destination ").append(item);
                GlobalVariables.logVerbose();
                // Row keys: "delete" and "cloud" both run confirmDelete(true). "shelf" sets
                // collectionId to 0 before moving with destination 1, "archive" moves with
                // destination 0, and "cancel" only closes.
                if (!"delete".equals(item) && !"cloud".equals(item)) {
                    if ("shelf".equals(item)) {
                        collectionId = 0;
                        moveSelectedBooks(1);
                    } else if ("archive".equals(item)) {
                        moveSelectedBooks(0);
                    }
                } else {
                    confirmDelete(true);
                }
                moveDialog.dismiss();
            }
        });
        collectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking the collection the books are already in does nothing and leaves the
                // dialog open. collectionId is set before moveSelectedBooks(3), which reads
                // it.
                if (collections.get(position).collectionId != MyBookActivity.currentCollectionId) {
                    collectionId = collections.get(position).collectionId;
                    new StringBuilder("Choose ").append(collections.get(position).collectionName)
                            .append(" At id = ").append(collectionId);
                    GlobalVariables.logDebug();
                    moveSelectedBooks(3);
                    moveDialog.dismiss();
                }
            }
        });
        localTextView.setTypeface(typeface);
        localTextView.setTextColor(Color.BLACK);
        collectionTitle.setTypeface(typeface);
        collectionTitle.setTextColor(Color.BLACK);
        localTextView.setBackgroundResource(R.drawable.header_line_dialog_eink);
        localTextView.setTextSize(GlobalVariables.mainTabActivity.textScale * 30);
        localTextView.getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 40);
        ((LinearLayout.LayoutParams) localTextView.getLayoutParams()).setMargins(0, 0, 0, 0);
        collectionTitle.setTextSize(GlobalVariables.mainTabActivity.textScale * 30);
        collectionTitle.getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 40);
        // Both branches refresh the edit bar labels. The archive view gets a longer header, 50
        // scaled pixels high instead of 40, while the shelf view gets a language-dependent header
        // and collections title.
        if (archiveMode) {
            updateButtonLabels();
            localTextView.setText("Add selected book back to My shelf or delete from this account");
            localTextView.getLayoutParams().height = (int) (50 * GlobalVariables.mainTabActivity.scale);
            moveDialog.setTitle("Move");
        } else {
            updateButtonLabels();
            localTextView.setText("Move Book");
            moveDialog.setTitle("Move");
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                localTextView.setText("\u0e22\u0e49\u0e32\u0e22\u0e44\u0e1b");
                collectionTitle.setText("\u0e04\u0e2d\u0e25\u0e40\u0e25\u0e47\u0e04\u0e0a\u0e31\u0e48\u0e19");
            } else {
                localTextView.setText("Move to");
                collectionTitle.setText("Collections");
            }
        }
        moveDialog.setContentView(localLinearLayout);
    }

    // Builds the manage dialog without showing it: a list of download and delete actions applied
    // to the selected books, with edit mode ending after either choice.
    @Override
    public final void buildManageDialog() {
        manageDialog = new Dialog(getParent());
        manageDialog.requestWindowFeature(1);
        LinearLayout localLinearLayout = (LinearLayout) ((LayoutInflater) getSystemService("layout_inflater"))
                .inflate(R.layout.listvieweinkdialoglayout, null, false);
        TextView localTextView = (TextView) localLinearLayout.findViewById(R.id.listviewEinkDialogTextView);
        ListView localListView = (ListView) localLinearLayout.findViewById(R.id.listviewEinkDialogListView);
        localLinearLayout.setBackgroundResource(R.drawable.header_line_dialog_eink);
        new LinearLayout.LayoutParams(-1, -2);
        manageAdapter = new ManageDialogAdapter(this, menuOptions);
        localListView.setAdapter(manageAdapter);
        // setOverScrollMode exists from API 9. Mode 1 is OVER_SCROLL_IF_CONTENT_SCROLLS.
        if (Build.VERSION.SDK_INT > 8) {
            localListView.setOverScrollMode(1);
        }
        localListView.setCacheColorHint(0);
        localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = manageAdapter.getItem(position);
                new StringBuilder("destination ").append(item);
                GlobalVariables.logVerbose();
                // Both adapters are passed, whichever mode is showing, and the called method works
                // from them.
                if ("download".equals(item)) {
                    processBookQueue(listAdapter, gridAdapter);
                } else if ("delete".equals(item)) {
                    deleteDownloadedBooks(listAdapter, gridAdapter);
                }
                // keepWorkingState is set before refreshEditButtons, whose first step is
                // releaseWorkingState. Edit mode then ends and the dialog closes, whichever row
                // was picked.
                keepWorkingState = true;
                isEditMode = false;
                refreshEditButtons();
                manageDialog.dismiss();
            }
        });
        localTextView.setTypeface(typeface);
        localTextView.setTextColor(Color.WHITE);
        // Sizes use this activity's textScale and density, like ManageDialogAdapter does.
        localTextView.setTextSize(25 * textScale);
        localTextView.getLayoutParams().height = (int) (40 * density);
        localTextView.setBackgroundResource(R.drawable.header_line_dialog_eink);
        ((LinearLayout.LayoutParams) localTextView.getLayoutParams()).setMargins(0, 0, 0, 0);
        updateButtonLabels();
        localTextView.setText("Manage book");
        manageDialog.setTitle("Manage book");
        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            localTextView.setText("\u0e08\u0e31\u0e14\u0e01\u0e32\u0e23\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
        } else {
            localTextView.setText("Manage book");
        }
        manageDialog.setContentView(localLinearLayout);
    }

    // Switches between edit and normal bars from isEditMode, and relabels the main tab's edit
    // button per vendor and language. The selection of the current mode's adapter is cleared in
    // both modes. That adapter must exist, since selectionMode is written directly.
    @Override
    public final void refreshEditButtons() {
        releaseWorkingState();
        if (isEditMode) {
            // For "ABC" with a position of zero or below, the button reads "Student Verification"
            // in both states, at text size 16 on tablets and 9 on phones, 80 scaled pixels wide.
            if ("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.position <= 0) {
                GlobalVariables.mainTabActivity.editButton.setText("Student Verification");
                int textSize = GlobalVariables.isTablet(this) ? 16 : 9;
                GlobalVariables.mainTabActivity.editButton.setTextSize(textSize);
                GlobalVariables.mainTabActivity.editButton.getLayoutParams().width = (int) (80 * GlobalVariables.mainTabActivity.scale);
            } else if ("NIP".equals(AppConfig.vendorCode)) {
                if (GlobalVariables.isTablet(this)) {
                    GlobalVariables.mainTabActivity.editButton.setTextSize(18.0F);
                } else {
                    GlobalVariables.mainTabActivity.editButton.setTextSize(12.0F);
                }
                GlobalVariables.mainTabActivity.editButton.setText("Done");
            } else {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    GlobalVariables.mainTabActivity.editButton.setText("\u0e40\u0e2a\u0e23\u0e47\u0e08");
                } else {
                    GlobalVariables.mainTabActivity.editButton.setText("Done");
                }
                // The collection button is hidden in edit mode and shown again outside it, but
                // only in this default vendor branch.
                GlobalVariables.mainTabActivity.collectionButton.setVisibility(View.GONE);
                GlobalVariables.isTablet(this);
                GlobalVariables.mainTabActivity.editButton.setTextSize(38 * GlobalVariables.mainTabActivity.textScale);
            }
            editMenuBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);
            // On entering edit mode, move and manage are shown and enabled only if the adapter
            // already holds a selection.
            if (isListMode) {
                listAdapter.selectionMode = true;
                if (listAdapter.getSelectedItems() != null && listAdapter.getSelectedItems().size() > 0) {
                    moveButton.setVisibility(View.VISIBLE);
                    manageButton.setVisibility(View.VISIBLE);
                } else {
                    moveButton.setVisibility(View.INVISIBLE);
                    manageButton.setVisibility(View.INVISIBLE);
                }
                moveButton.setEnabled(listAdapter.getSelectedItems() != null && listAdapter.getSelectedItems().size() > 0);
                manageButton.setEnabled(listAdapter.getSelectedItems() != null && listAdapter.getSelectedItems().size() > 0);
            } else {
                gridAdapter.selectionMode = true;
                if (gridAdapter.getSelectedItems() != null && gridAdapter.getSelectedItems().size() > 0) {
                    moveButton.setVisibility(View.VISIBLE);
                    manageButton.setVisibility(View.VISIBLE);
                } else {
                    moveButton.setVisibility(View.INVISIBLE);
                    manageButton.setVisibility(View.INVISIBLE);
                }
                moveButton.setEnabled(gridAdapter.getSelectedItems() != null && gridAdapter.getSelectedItems().size() > 0);
                manageButton.setEnabled(gridAdapter.getSelectedItems() != null && gridAdapter.getSelectedItems().size() > 0);
            }
        } else {
            if ("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.position <= 0) {
                GlobalVariables.mainTabActivity.editButton.setText("Student Verification");
                int textSize = GlobalVariables.isTablet(this) ? 16 : 9;
                GlobalVariables.mainTabActivity.editButton.setTextSize(textSize);
                GlobalVariables.mainTabActivity.editButton.getLayoutParams().width = (int) (80 * GlobalVariables.mainTabActivity.scale);
            } else if ("NIP".equals(AppConfig.vendorCode)) {
                if (GlobalVariables.isTablet(this)) {
                    GlobalVariables.mainTabActivity.editButton.setTextSize(18.0F);
                } else {
                    GlobalVariables.mainTabActivity.editButton.setTextSize(12.0F);
                }
                GlobalVariables.mainTabActivity.editButton.setText("Edit");
            } else {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    GlobalVariables.mainTabActivity.editButton.setText("\u0e40\u0e25\u0e37\u0e2d\u0e01");
                } else {
                    GlobalVariables.mainTabActivity.editButton.setText("Edit");
                }
                GlobalVariables.mainTabActivity.collectionButton.setVisibility(View.VISIBLE);
                GlobalVariables.isTablet(this);
                GlobalVariables.mainTabActivity.editButton.setTextSize(38 * GlobalVariables.mainTabActivity.textScale);
            }
            topBar.setVisibility(View.VISIBLE);
            editMenuBar.setVisibility(View.GONE);
            if (isListMode) {
                listAdapter.selectionMode = false;
            } else {
                gridAdapter.selectionMode = false;
            }
        }
        // The selection is cleared whether edit mode was entered or left.
        if (isListMode) {
            listAdapter.clearSelection();
        } else {
            gridAdapter.clearSelection();
        }
        if (selectedIds == null) {
            notifyBookAdapters();
        }
        if (isListMode) {
            bookListView.refreshDrawableState();
        } else {
            bookGrid.refreshDrawableState();
        }
    }

    // Sets the sort button's e-ink icon from the current default option's type. A type matched by
    // none of the branches leaves the icon unchanged.
    @Override
    public final void updateSortIcon() {
        if (ShelfOptions.getDefaultSortOption().type == SortType.SORT_BY_RECENT_ACTIVITY) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_recent_eink);
        } else if (ShelfOptions.getDefaultSortOption().type == SortType.SORT_BY_TITLE) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_title_eink);
        } else if (ShelfOptions.getDefaultSortOption().type == SortType.SORT_BY_AUTHOR) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_author_eink);
        } else if (ShelfOptions.getDefaultSortOption().type == SortType.SORT_BY_PUBLISHER) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_publisher_eink);
        } else if (ShelfOptions.getDefaultSortOption().type == SortType.SORT_BY_CATEGORY) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_category_eink);
        }
    }

    // Order matters here. super.onCreate runs first, then the layout, settings and view lookups,
    // then the dialogs and button handlers, the keyboard listener, the first drawBooks, the stored
    // sort order, and finally the page and close handlers.
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tags analytics with the "My Shelf" dimension before anything is drawn.
        AnalyticsTracker.getInstance().setCustomDimension(
                AnalyticsTracker.TrackerType.APP_TRACKER, "My Shelf");

        if (GlobalVariables.isTablet(this)) {
            setContentView(R.layout.einklayouttablet);
        } else {
            setContentView(R.layout.einklayout);
        }
        this.readerSettings = UserSettings.getInstance();
        this.sortOptions = ShelfOptions.getSortOptions();
        this.isListMode = this.readerSettings.isShowAsList();
        // List mode shows 4 rows per phone page instead of the grid's 9.
        if (this.isListMode) {
            this.booksPerPage = 4;
        }
        if (GlobalVariables.userProfile == null) {
            LogD("einkActivity", "GlobalVariables.loadUserProfile");
            GlobalVariables.loadUserProfile(this);
        }
        // A saved archive flag takes priority over the intent extra, so the screen keeps its mode
        // across re-creation.
        if ((savedInstanceState != null)
                && (savedInstanceState.containsKey("isInArchive"))) {
            this.archiveMode = savedInstanceState.getBoolean("isInArchive");
        } else {
            this.archiveMode = getIntent().getBooleanExtra("isInArchive", false);
        }

        new StringBuilder("Mybook ---- '").append(GlobalVariables.deviceUuid).append("'");
        GlobalVariables.logVerbose();
        // One typeface loaded from assets is shared by every adapter and dialog in this class.
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
        // Mode 0 is MODE_PRIVATE.
        preferences = getSharedPreferences("MyPrefs", 0);

        this.bookListView = ((ListView) findViewById(R.id.bookListView));
        this.bookGrid = ((GridView) findViewById(R.id.bookGridView));
        // Four columns on tablets and three on phones, so the page sizes of 12 and 9 fill exactly
        // three rows.
        if (GlobalVariables.isTablet(this)) {
            this.bookGrid.setNumColumns(4);

        } else {
            this.bookGrid.setNumColumns(3);
        }
        ((FrameLayout.LayoutParams) this.bookListView
                .getLayoutParams())
                .setMargins((int) (GlobalVariables.mainTabActivity.scale * 28), 0, (int) (GlobalVariables.mainTabActivity.scale * 28), 0);
        ((FrameLayout.LayoutParams) this.bookGrid
                .getLayoutParams())
                .setMargins((int) (20 * GlobalVariables.mainTabActivity.scale), (int) (5 * GlobalVariables.mainTabActivity.scale), (int) (20 * GlobalVariables.mainTabActivity.scale), 0);

        this.emptyText = ((TextView) findViewById(R.id.bookEmptyTextView));
        this.emptyText.setTextColor(Color.BLACK);
        // Only "ASK" renders the empty message in the app typeface.
        if ("ASK".equals(AppConfig.vendorCode))
            this.emptyText.setTypeface(this.typeface);
        this.searchContainer = ((LinearLayout) findViewById(R.id.searchContainer));
        // "ONE" with isOneLegacy gets a score panel that opens and closes on tap. Opening needs a
        // profile url that is not null, not "null" and not empty; without one, a login dialog is
        // shown instead.
        if ("ONE".equals(AppConfig.appCode)
                && AppConfig.isOneLegacy) {
            scoreLayout = ((RelativeLayout) findViewById(R.id.theoneScoreLayout));
            this.scoreToggle = ((ImageView) findViewById(R.id.toggleOneScore));
            this.scoreContainer = ((RelativeLayout) findViewById(R.id.showTheOneScore));
            this.scoreToggle.setVisibility(View.VISIBLE);
            this.scoreContainer.setVisibility(View.GONE);
            if (!GlobalVariables.isMebUser) {
                scoreLayout.setVisibility(View.VISIBLE);
            }

            this.scoreToggle
                    .getLayoutParams().width = (int) (30 * GlobalVariables.mainTabActivity.scale);
            this.scoreToggle
                    .getLayoutParams().height = (int) (60 * GlobalVariables.mainTabActivity.scale);
            this.scoreContainer
                    .getLayoutParams().width = (int) (120 * GlobalVariables.mainTabActivity.scale);
            this.scoreContainer
                    .getLayoutParams().height = (int) (60 * GlobalVariables.mainTabActivity.scale);

            this.scoreLabel = ((TextView) findViewById(R.id.theonescoreLabel));
            this.scoreLabel
                    .setTextSize(32 * GlobalVariables.mainTabActivity.textScale);

            this.scoreLabel
                    .setTextColor(getResources()
                            .getColor(
                                    R.color.app_theme_main_color));
            this.scoreLabel.setPadding(0, 0, (int) (10 * GlobalVariables.mainTabActivity.scale),
                    0);
            if ("ASK".equals(AppConfig.vendorCode))
                this.scoreLabel.setTypeface(this.typeface);
            this.scoreProgressBar = ((ProgressBar) findViewById(R.id.theoneProgressbar));

            scoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing hides the container, label and progress bar. Opening shows the
                    // container and label, then fetches customer info.
                    if (isScoreShown) {
                        scoreContainer
                                .setVisibility(View.GONE);
                        scoreLabel.setVisibility(View.GONE);
                        scoreProgressBar.setVisibility(View.GONE);
                        isScoreShown = false;
                        scoreLayout.requestLayout();
                    } else {
                        if (GlobalVariables.userProfile == null) {
                            GlobalVariables.loadUserProfile(EinkActivity.this);
                        }
                        if (GlobalVariables.userProfile.url != null
                                && !"null".equalsIgnoreCase(GlobalVariables.userProfile.url)
                                && !"".equalsIgnoreCase(GlobalVariables.userProfile.url)) {
                            scoreContainer
                                    .setVisibility(View.VISIBLE);
                            scoreLabel.setVisibility(View.VISIBLE);
                            isScoreShown = true;
                            scoreLayout.requestLayout();
                            userGetCustomerInfoT1C();
                        } else {
                            ASKActivity.showRequestTheOneLoginDialog(EinkActivity.this);
                        }
                    }
                }
            });

        }

        // buttonScale is the same value as textScale. widthScale is used for heights and widths in
        // pixels.
        float widthScale = GlobalVariables.mainTabActivity.scale;
        float textScale = GlobalVariables.mainTabActivity.textScale;
        float buttonScale = GlobalVariables.mainTabActivity.textScale;

        this.shelfTitleText = ((TextView) findViewById(R.id.myshelfTextLabel));
        this.magnifyingGlass = ((ImageView) findViewById(R.id.magnifyingGlass));
        this.searchField = ((EditText) findViewById(R.id.searchMyBookEditText));
        this.searchField.setTypeface(this.typeface);
        this.searchField.getLayoutParams().height = (int) (26 * widthScale);
        this.searchField.setTextSize(textScale * 26);
        this.searchLayout = ((LinearLayout) findViewById(R.id.searchMyBookLayout));
        this.magnifyingGlass.setFocusable(true);

        // Only "NIP" has a clear-search button. A null field is what drawBooks and the search
        // watcher test for.
        if ("NIP".equals(AppConfig.vendorCode)) {
            this.clearSearchButton = ((ImageView) findViewById(R.id.clearSearchTextButton));
        } else {
            this.clearSearchButton = null;
        }

        this.topBar = ((LinearLayout) findViewById(R.id.headerMenuBar));
        this.topBar.setVisibility(View.VISIBLE);
        this.editMenuBar = ((LinearLayout) findViewById(R.id.editMenuBar));
        this.editMenuBar.setVisibility(View.GONE);

        this.sortLayout = ((RelativeLayout) findViewById(R.id.sortLayout));
        this.filterLayout = ((RelativeLayout) findViewById(R.id.filterLayout));
        this.sortSpinner = ((Spinner) findViewById(R.id.sortSpinner));
        this.sortButton = ((ImageButton) findViewById(R.id.showSortButton));
        findViewById(R.id.sortTextView);
        this.toggleSortLayout = ((RelativeLayout) findViewById(R.id.toggleSortLayout));
        findViewById(R.id.divider);
        this.sortGroup = ((RadioGroup) findViewById(R.id.toggleGroupSort));
        // The shared static listener keeps exactly one sort ToggleButton checked.
        this.sortGroup.setOnCheckedChangeListener(toggleSortListener);
        this.pageNumberText = ((TextView) findViewById(R.id.currentPageTextNumber));
        this.nextPageButton = ((ImageButton) findViewById(R.id.nextPageButton));
        this.previousPageButton = ((ImageButton) findViewById(R.id.previousPageButton));
        this.closeButton = ((ImageButton) findViewById(R.id.closeButton));
        this.syncButton = ((Button) findViewById(R.id.syncMybookButton));
        this.bookListView.setDrawingCacheEnabled(true);
        this.bookListView.setDrawingCacheBackgroundColor(Color.WHITE);
        // A single key listener serves the list, the search field and the grid, so the page keys
        // work whichever has focus.
        this.bookListView.setOnKeyListener(this);
        this.searchField.setOnKeyListener(this);
        this.bookGrid.setOnKeyListener(this);

        // "NIP" shows the filter bar only. Other vendors hide all three bars until drawBooks finds
        // books.
        if (("NIP".equals(AppConfig.vendorCode))) {
            this.sortLayout.setVisibility(View.GONE);
            this.filterLayout.setVisibility(View.VISIBLE);
            this.toggleSortLayout.setVisibility(View.GONE);
        } else {
            this.sortLayout.setVisibility(View.GONE);
            this.filterLayout.setVisibility(View.GONE);
            this.toggleSortLayout.setVisibility(View.GONE);
        }

        if (!"one".equals("nwe"))
            this.sortButton.setVisibility(View.VISIBLE);

        if ("one".equals("nwe")) {
            this.shelfTitleText.setText(GlobalVariables.userProfile.getDisplayName() + "'s Shelf");
            this.shelfTitleText.setTextSize(GlobalVariables.mainTabActivity.textScale * 28);
            this.shelfTitleText.setTextColor(getResources().getColor(
                    R.color.app_theme_main_text_color));
            this.shelfTitleText.setTypeface(this.typeface);

        }

        // Before API 11 the lists get a transparent cache color hint and no scrolling cache.
        if (Build.VERSION.SDK_INT < 11) {
            this.bookListView.setCacheColorHint(0);
            this.bookListView.setScrollingCacheEnabled(false);
            this.bookGrid.setCacheColorHint(0);
            this.bookGrid.setScrollingCacheEnabled(false);
        }
        // Only the view for the current mode is shown. Both register for context menus unless the
        // vendor is "ASK".
        if (this.isListMode) {
            this.bookListView.setBackgroundResource(R.drawable.list_selector_normal);
            if (!("ASK".equals(AppConfig.vendorCode))) {
                registerForContextMenu(this.bookListView);
            }
            this.bookListView.setVisibility(View.VISIBLE);
            this.bookGrid.setVisibility(View.GONE);
        } else {
            this.bookGrid.setBackgroundResource(R.color.white);
            if (!("ASK".equals(AppConfig.vendorCode))) {
                registerForContextMenu(this.bookGrid);
            }
            this.bookGrid.setVisibility(View.VISIBLE);
            this.bookListView.setVisibility(View.GONE);
        }
        // The sort dialog must exist before the sort button's listener can show it.
        buildSortDialog();

        this.sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortDialog.show();
            }
        });

        // Select all marks every book of the current adapter, then shows and enables move and
        // manage if anything was selected.
        this.selectAllButton = ((Button) findViewById(R.id.editBottonSelectAll));
        this.selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isListMode) {
                    listAdapter.selectAll();
                    if (listAdapter.getSelectedItems() != null
                            && listAdapter.getSelectedItems().size() > 0) {
                        moveButton.setVisibility(View.VISIBLE);
                        manageButton.setVisibility(View.VISIBLE);
                    } else {
                        moveButton.setVisibility(View.INVISIBLE);
                        manageButton.setVisibility(View.INVISIBLE);
                    }
                    moveButton
                            .setEnabled(listAdapter.getSelectedItems() != null
                                    && listAdapter.getSelectedItems().size() > 0);
                    manageButton.setEnabled(listAdapter.getSelectedItems() != null
                            && listAdapter.getSelectedItems().size() > 0);
                } else {
                    gridAdapter.selectAll();
                    if (gridAdapter.getSelectedItems() != null
                            && gridAdapter.getSelectedItems().size() > 0) {
                        moveButton.setVisibility(View.VISIBLE);
                        manageButton.setVisibility(View.VISIBLE);
                    } else {
                        moveButton.setVisibility(View.INVISIBLE);
                        manageButton.setVisibility(View.INVISIBLE);
                    }
                    moveButton
                            .setEnabled(gridAdapter.getSelectedItems() != null
                                    && gridAdapter.getSelectedItems().size() > 0);
                    manageButton
                            .setEnabled(gridAdapter.getSelectedItems() != null
                                    && gridAdapter.getSelectedItems().size() > 0);
                }
            }
        });
        // Deselect all always disables and hides both buttons.
        this.deselectAllButton = ((Button) findViewById(R.id.editButtonDeselectAll));
        this.deselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isListMode) {
                    listAdapter.clearSelection();
                } else {
                    gridAdapter.clearSelection();
                }
                moveButton.setEnabled(false);
                manageButton.setEnabled(false);
                moveButton.setVisibility(View.INVISIBLE);
                manageButton.setVisibility(View.INVISIBLE);
            }
        });

        // Both buttons are looked up before buildManageDialog, because that method calls
        // updateButtonLabels, which sets their texts.
        this.moveButton = ((Button) findViewById(R.id.editButtonMove));
        this.manageButton = ((Button) findViewById(R.id.editBottonManage));
        buildManageDialog();

        this.manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manageDialog.show();
            }
        });
        buildMoveDialog();
        this.moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In list mode the dialog opens only with a non-empty selection. In grid mode a
                // non-null movingBooks is enough, even with an empty grid selection.
                if (isListMode && (listAdapter.getSelectedItems() != null
                        && listAdapter.getSelectedItems().size() != 0)) {
                    moveDialog.show();
                } else if (!isListMode && (movingBooks != null
                        || gridAdapter.getSelectedItems() != null
                        && gridAdapter.getSelectedItems().size() != 0)) {
                    moveDialog.show();
                }
            }
        });

        // onCreate sets emptyText's text again further down, after this call, so those texts are
        // the ones shown just after creation.
        updateButtonLabels();

        this.selectAllButton.setTypeface(this.typeface);
        this.deselectAllButton.setTypeface(this.typeface);
        this.moveButton.setTypeface(this.typeface);
        this.manageButton.setTypeface(this.typeface);
        // Sync button text is 38 times textScale in dip units, and the button is 100 by 28 scaled
        // pixels.
        this.syncButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 38 * buttonScale);
        this.syncButton.getLayoutParams().height = (int) (28 * widthScale);
        this.syncButton.getLayoutParams().width = (int) (100 * widthScale);
        this.syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncMyBooks(true);
            }
        });
        this.syncButton.setVisibility(View.VISIBLE);

        this.selectAllButton
                .setTextSize(GlobalVariables.mainTabActivity.textScale * 35);
        this.selectAllButton
                .getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 28);
        this.selectAllButton
                .getLayoutParams().width = (int) (80 * GlobalVariables.mainTabActivity.scale);
        this.selectAllButton.setGravity(Gravity.CENTER);
        this.deselectAllButton
                .setTextSize(GlobalVariables.mainTabActivity.textScale * 35);
        this.deselectAllButton
                .getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 28);
        this.deselectAllButton
                .getLayoutParams().width = (int) (100 * GlobalVariables.mainTabActivity.scale);
        this.deselectAllButton.setGravity(Gravity.CENTER);
        this.moveButton
                .setTextSize(GlobalVariables.mainTabActivity.textScale * 35);
        this.moveButton
                .getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 28);
        this.moveButton
                .getLayoutParams().width = (int) (60 * GlobalVariables.mainTabActivity.scale);
        this.moveButton.setGravity(Gravity.CENTER);
        this.manageButton
                .setTextSize(GlobalVariables.mainTabActivity.textScale * 35);
        this.manageButton
                .getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 28);
        this.manageButton
                .getLayoutParams().width = (int) (60 * GlobalVariables.mainTabActivity.scale);
        this.manageButton.setGravity(Gravity.CENTER);
        this.previousPageButton
                .getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 35);
        this.previousPageButton
                .getLayoutParams().width = (int) (GlobalVariables.mainTabActivity.scale * 35);
        this.nextPageButton
                .getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 35);
        this.nextPageButton
                .getLayoutParams().width = (int) (GlobalVariables.mainTabActivity.scale * 35);

        this.closeButton
                .getLayoutParams().height = (int) (12 * GlobalVariables.mainTabActivity.scale);
        this.closeButton
                .getLayoutParams().width = (int) (12 * GlobalVariables.mainTabActivity.scale);

        ((LinearLayout.LayoutParams) closeButton
                .getLayoutParams()).setMargins((int) (3 * widthScale), 0, 0, 0);
        this.pageNumberText.setTextSize(25 * GlobalVariables.mainTabActivity.textScale);
        ((FrameLayout.LayoutParams) this.pageNumberText
                .getLayoutParams()).setMargins(0, 0, 0, (int) (widthScale * -15));
        // "NIP" gets taller edit buttons, 35 scaled pixels instead of 28. The manage button keeps
        // 28.
        if (("NIP".equals(AppConfig.vendorCode))) {

            this.selectAllButton.getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 35);
            this.deselectAllButton.getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 35);
            this.moveButton.getLayoutParams().height = (int) (GlobalVariables.mainTabActivity.scale * 35);
        }

        // These three vendors show the empty message centered on the nobook background in a 360 by
        // 240 scaled box.
        if ("ASK".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)
                || "CUB".equals(AppConfig.vendorCode)) {
            this.emptyText
                    .setBackgroundResource(R.drawable.nobook_bg);
            this.emptyText.setGravity(Gravity.CENTER);
            this.emptyText.setPadding((int) (60 * GlobalVariables.mainTabActivity.scale), 0, (int) (60 * GlobalVariables.mainTabActivity.scale), 0);
            this.emptyText
                    .setTextSize(20 * GlobalVariables.mainTabActivity.textScale);
            this.emptyText.getLayoutParams().height = (int) (240 * GlobalVariables.mainTabActivity.scale);
            this.emptyText.getLayoutParams().width = (int) (360 * GlobalVariables.mainTabActivity.scale);
        }
        // Collections are reloaded from the database every time the move dialog opens.
        this.moveDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialog) {
                GlobalVariables.logDebug();
                loadCollectionsFromDb();
            }
        });

        // Infers the soft keyboard from the visible frame. If the root view is more than 100
        // pixels taller than the visible area, the keyboard counts as open: a 1024-pixel root with
        // 624 visible gives 400. Focus then moves to the search field and the close button shows.
        // Otherwise focus returns to the list or grid and the close button hides.
        final View rootView = findViewById(R.id.rootLayout);
        final EinkActivity parentActivity = this;
        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public final void onGlobalLayout() {
                        Rect localRect = new Rect();
                        rootView.getWindowVisibleDisplayFrame(localRect);

                        // After onPause sets paused, layout passes no longer move focus.
                        if (!parentActivity.paused) {
                            if (rootView.getRootView().getHeight()
                                    - (localRect.bottom - localRect.top) > 100) { // Soft Keyboard is opened
                                if (parentActivity.isListMode) {
                                    parentActivity.bookListView
                                            .clearFocus();
                                } else {
                                    parentActivity.bookGrid
                                            .clearFocus();
                                }
                                parentActivity.searchField
                                        .requestFocus();
                                parentActivity.closeButton.setVisibility(View.VISIBLE);
                            } else { // soft keyboard is closed
                                parentActivity.searchField.clearFocus();
                                if (parentActivity.isListMode) {
                                    parentActivity.bookListView
                                            .requestFocus();
                                } else {
                                    parentActivity.bookGrid
                                            .requestFocus();
                                }
                                parentActivity.closeButton.setVisibility(View.INVISIBLE);
                            }
                        }

                    }
                });

        // Starts with an empty bookList, so the first drawBooks rebuilds it from the book map. The
        // TreeMap holds the thumbnail queue that drawBooks processes.
        this.bookList = new ArrayList<>();
        this.thumbnailDownloadQueue = new TreeMap<>();
        selectedIds = new ArrayList<>();

        GlobalVariables.markTiming();

        // The shelf view draws at once, then loads the book map from the database and syncs when
        // maps are unverified or hasMultiCatBuffet is on. The archive view only draws.
        if (!this.archiveMode) {

            // "ABC" users with a position of zero or below get the student verification message
            // instead of the empty-shelf string.
            if (("ABC".equals(AppConfig.vendorCode)) && (GlobalVariables.userProfile.position <= 0)) {
                this.emptyText
                        .setText("\n      You will not able to get the books until student verification process completed.\n\n     Please verify your student status by clicking at \"Student Verification\" button at the upper left of screen.");
            } else {
                this.emptyText
                        .setText(R.string.myshelf_empty);
            }

            if (this.bookList != null && !this.bookList.isEmpty()) {
                drawBooks(true);
            } else {
                drawBooks(true);
            }

            boolean enableSyncOneScore = AppConfig.isFlagOn;
            if (GlobalVariables.userProfile == null) {
                GlobalVariables.loadUserProfile(getApplicationContext());
            }
            // The time difference is loaded from the database only if the profile does not have
            // one yet.
            if (!GlobalVariables.userProfile.hasTimeDiff) {
                GlobalVariables.userProfile.loadTimeDiffFromDb();
            }

            loadBookMapFromDB();
            GlobalVariables.logInfo();
            if (hasUnverifiedBookmaps() || AppConfig.hasMultiCatBuffet) {
                GlobalVariables.logInfo();
                syncMyBooks(true);
            }

        } else {
            emptyText.setText(R.string.archive_empty);
            drawBooks(true);

        }

        // This runs after the first drawBooks and overrides the edit button, empty text, sort and
        // search visibility it set. onResume's drawBooks sets them again from the shelf contents.
        if (("ABC".equals(AppConfig.vendorCode)) && (GlobalVariables.userProfile.position <= 0)) {
            GlobalVariables.mainTabActivity.editButton.setVisibility(View.VISIBLE);

        } else {
            GlobalVariables.mainTabActivity.editButton.setVisibility(View.INVISIBLE);
        }

        emptyText.setVisibility(View.INVISIBLE);
        if (!("NIP".equals(AppConfig.vendorCode)))
            this.sortLayout.setVisibility(View.INVISIBLE);

        this.toggleSortLayout.setVisibility(View.GONE);

        this.searchLayout.setVisibility(View.INVISIBLE);

        if (("NIP".equals(AppConfig.vendorCode))) {
            if (GlobalVariables.isTablet(this)) {
                ArrayAdapter.createFromResource(
                        this, R.array.filter_menu,
                        R.layout.spinner_itemtablet)
                        .setDropDownViewResource(R.layout.spinner_list_itemtablet);
            } else {
                ArrayAdapter<CharSequence> localArrayAdapter = ArrayAdapter.createFromResource(
                        this, R.array.filter_menu, R.layout.spinner_item);
                if (Build.VERSION.SDK_INT >= 11) {
                    localArrayAdapter
                            .setDropDownViewResource(R.layout.spinner_list_item);
                } else {
                    localArrayAdapter
                            .setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                }

            }
        } else {
            // The sort spinner uses the magazine menu when the store has the "magazine" feature.
            int arrayId = R.array.sort_menu;
            if (AppConfig.storeFeatures.contains("magazine")) {
                arrayId = R.array.sort_menu_magazine;
            }
            ArrayAdapter<CharSequence> localArrayAdapter;
            if (GlobalVariables.isTablet(this)) {
                localArrayAdapter = ArrayAdapter.createFromResource(
                        this, arrayId, R.layout.spinner_itemtablet);
                localArrayAdapter
                        .setDropDownViewResource(R.layout.spinner_list_itemtablet);
            } else {
                localArrayAdapter = ArrayAdapter.createFromResource(
                        this, arrayId, R.layout.spinner_item);
                // From API 11 the custom dropdown row is used, and earlier versions fall back to
                // the platform's one-line dropdown item.
                if (Build.VERSION.SDK_INT >= 11) {
                    localArrayAdapter
                            .setDropDownViewResource(R.layout.spinner_list_item);
                } else {
                    localArrayAdapter
                            .setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                }
            }
            this.sortSpinner.setAdapter(localArrayAdapter);
            this.sortSpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public final void onItemSelected(AdapterView<?> parent,
                                View view,
                                int position, long id) {
                            // The spinner position becomes sortMode, and the shelf redraws.
                            sortMode = position;
                            drawBooks(false);
                        }

                        @Override
                        public final void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
        }

        // The keyboard starts hidden. Soft input mode 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN.
        this.searchField.clearFocus();
        InputMethodManager localInputMethodManager = (InputMethodManager) getSystemService("input_method");

        localInputMethodManager.hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
        getWindow().setSoftInputMode(3);
        localInputMethodManager.isAcceptingText();
        GlobalVariables.markTiming();
        this.searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView,
                    int actionId,
                    KeyEvent keyEvent) {
                // actionId 3 is IME_ACTION_SEARCH and key code 66 is KEYCODE_ENTER. Either one
                // hides the keyboard and redraws, and drawBooks then searches bookList or
                // viewBooks.
                if ((actionId == 3)
                        || (keyEvent != null && keyEvent.getKeyCode() == 66)) {
                    getApplicationContext();
                    ((InputMethodManager) getSystemService("input_method"))
                            .hideSoftInputFromWindow(searchField.getWindowToken(),
                                    0);
                    getWindow().setSoftInputMode(3);
                    drawBooks(false);
                    return true;
                }
                return false;
            }
        });
        this.searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public final void afterTextChanged(Editable editable) {
                // Any non-empty text other than "null" starts a search over viewBooks and
                // leaves any open pack. The current page is kept, and paginateBooks pulls it back
                // when there are fewer results. For example, on page 3 with 5 results at 9 a page,
                // the page becomes 1.
                if (searchField.getText() != null
                        && !"".equals(searchField.getText()
                                .toString()) && !"null".equals(searchField
                        .getText().toString())) {
                    isSearching = true;
                    MyBookActivity.isPackOpen = false;

                    GlobalVariables.isDebugMode = false;

                    // This path rebuilds allBooks without drawBooks: search, sort, page and a new
                    // adapter. Item click listeners from the last drawBooks stay on the views,
                    // since setAdapter leaves them in place.
                    allBooks = searchBooks(searchField.getText().toString(),
                            viewBooks);
                    sortBooks(ShelfOptions.getDefaultSortOption());
                    ArrayList<Book2> localArrayList1 = new ArrayList<>();
                    ArrayList<Book2> localArrayList2 = new ArrayList<>();
                    paginateBooks(localArrayList1, localArrayList2);
                    if (isListMode) {
                        listAdapter = new BookListAdapter3(EinkActivity.this, localArrayList1,
                                localArrayList2);
                        listAdapter.selectionMode = isEditMode;
                        listAdapter.deleteMode = archiveMode;
                        bookListView
                                .setAdapter(listAdapter);
                        boolean enableSyncOneScore = AppConfig.isFlagOn;
                        EinkActivity.currentAdapter = listAdapter;
                    } else {
                        // itemCount is refreshed here only on the grid path.
                        itemCount = allBooks.size();
                        gridAdapter = new BookGridAdapter2(EinkActivity.this, localArrayList1,
                                localArrayList2);
                        gridAdapter.selectionMode = isEditMode;
                        gridAdapter.trashMode = archiveMode;
                        bookGrid.setAdapter(gridAdapter);
                        boolean enableSyncOneScore = AppConfig.isFlagOn;
                        EinkActivity.currentAdapter = gridAdapter;
                    }
                    if (clearSearchButton != null)
                        clearSearchButton.setVisibility(View.VISIBLE);
                } else {
                    // Empty text ends the search and shows collection 0 of bookList again.
                    isSearching = false;
                    // A null bookList is replaced and drawn before filtering, so filterBooks gets
                    // a list to work on.
                    if (bookList == null) {
                        bookList = new ArrayList<>();
                        drawBooks(false);
                    }

                    allBooks = filterBooks(0, bookList);
                    sortBooks(ShelfOptions.getDefaultSortOption());
                    ArrayList<Book2> localArrayList1 = new ArrayList<>();
                    ArrayList<Book2> localArrayList2 = new ArrayList<>();
                    paginateBooks(localArrayList1, localArrayList2);
                    if (isListMode) {
                        listAdapter = new BookListAdapter3(EinkActivity.this, localArrayList1,
                                localArrayList2);
                        listAdapter.selectionMode = isEditMode;
                        listAdapter.deleteMode = archiveMode;
                        bookListView
                                .setAdapter(listAdapter);
                        boolean enableSyncOneScore = AppConfig.isFlagOn;
                        EinkActivity.currentAdapter = listAdapter;
                    } else {
                        itemCount = allBooks.size();
                        gridAdapter = new BookGridAdapter2(EinkActivity.this, localArrayList1,
                                localArrayList2);
                        gridAdapter.selectionMode = isEditMode;
                        gridAdapter.trashMode = archiveMode;
                        bookGrid.setAdapter(gridAdapter);
                        boolean enableSyncOneScore = AppConfig.isFlagOn;
                        EinkActivity.currentAdapter = gridAdapter;
                    }
                    if (clearSearchButton != null)
                        clearSearchButton.setVisibility(View.GONE);
                }
                // Both branches end by notifying the new adapter and updating the page indicator
                // from the pageCount paginateBooks just set.
                notifyBookAdapters();

                updatePageIndicator();
            }

            @Override
            public final void beforeTextChanged(CharSequence sequence, int start, int count,
                    int after) {
            }

            @Override
            public final void onTextChanged(CharSequence sequence, int start, int before,
                    int count) {
            }
        });
        // Reads the stored sort name for the signed-in user, falling back to "Recent" when no user
        // row exists.
        SQLiteDatabase localSQLiteDatabase = GlobalVariables.dbHelper
                .getReadableDatabase();
        Cursor localCursor = localSQLiteDatabase.rawQuery(
                "SELECT * FROM users WHERE user_name = ?;",
                new String[]{GlobalVariables.userProfile.getUserName()});
        this.sortOrder = "Recent";
        if (localCursor.moveToFirst())
            this.sortOrder = localCursor.getString(localCursor
                    .getColumnIndex("sort_book_by"));
        localCursor.close();
        localSQLiteDatabase.close();

        // The stored name is matched by prefix to sortOptions 0 to 4. For example, "Title" selects
        // sortOptions[1] and the title icon. A name matching no prefix leaves both unchanged.
        if (this.sortOrder.startsWith("Recent")) {
            UserSettings.setDelegate(this.sortOptions[0]);
            this.sortButton
                    .setBackgroundResource(R.drawable.ic_sortby_recent_eink);
        } else if (this.sortOrder.startsWith("Title")) {
            UserSettings.setDelegate(this.sortOptions[1]);
            this.sortButton
                    .setBackgroundResource(R.drawable.ic_sortby_title_eink);
        } else if (this.sortOrder.startsWith("Author")) {
            UserSettings.setDelegate(this.sortOptions[2]);
            this.sortButton
                    .setBackgroundResource(R.drawable.ic_sortby_author_eink);
        } else if (this.sortOrder.startsWith("Publisher")) {
            UserSettings.setDelegate(this.sortOptions[3]);
            this.sortButton
                    .setBackgroundResource(R.drawable.ic_sortby_publisher_eink);
        } else if (this.sortOrder.startsWith("Category")) {
            UserSettings.setDelegate(this.sortOptions[4]);
            this.sortButton
                    .setBackgroundResource(R.drawable.ic_sortby_category_eink);
        }

        // The UiLifecycleHelper exists only for isAskBrand or hasDetailUrl, and onPause forwards
        // to it only when it is not null.
        if ((AppConfig.isAskBrand)
                || (AppConfig.hasDetailUrl)) {
            uiHelper = new UiLifecycleHelper(this, FacebookManager.callback);
            uiHelper.onCreate(savedInstanceState);
        }

        if ((!GlobalVariables.isMebUser) && (("one".equals("nwe")))
                && (!ActivityCompat21.a.f())) {

            new StringBuilder("check request : ").append(GlobalVariables.userProfile.hasUrl())
                    .append(" : ").append(GlobalVariables.userProfile.url);
            GlobalVariables.logDebug();
            if (!GlobalVariables.userProfile.hasUrl()) {
                showRequestTheOneLoginDialog(this,
                        true);
            }
            ActivityCompat21.a.g();
        }

        // The indicator is set from the page state left by the first draw.
        updatePageIndicator();

        // ++currentPage raises the field, setCurrentPage stores it again and sets listOffset, and
        // drawBooks shows the page. The selection saved in movingBooks then goes back onto the new
        // adapter: replaceItems for the list, setSelectedItems for the grid.
        this.nextPageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (currentPage != pageCount) {
                    setCurrentPage(++currentPage);
                    drawBooks(false);
                    if (movingBooks != null) {
                        if (isListMode) {
                            listAdapter
                                    .replaceItems(movingBooks);
                        } else {
                            gridAdapter
                                    .setSelectedItems(movingBooks);
                        }
                    }

                }
            }
        });

        // Same steps as the next button, stopping at page 1.
        this.previousPageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (currentPage != 1) {
                    setCurrentPage(--currentPage);
                    drawBooks(false);
                    if (movingBooks != null) {
                        if (isListMode) {
                            listAdapter
                                    .replaceItems(movingBooks);
                        } else {
                            gridAdapter
                                    .setSelectedItems(movingBooks);
                        }
                    }

                }
            }
        });

        // Hides the keyboard of whichever view has focus. The layout listener then sees the
        // keyboard closed and hides this button.
        this.closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View view = getCurrentFocus();
                if (view != null) {
                    ((InputMethodManager) getSystemService("input_method"))
                            .hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
    }

    // One key handler serves the list, grid and search field. Volume keys are mapped to page keys
    // first. Back and page turns act on key-up, where action 1 is ACTION_UP.
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // volume keys turn pages like the page keys
        if ((keyCode == 24) || (keyCode == 92))
            keyCode = 92;
        else if ((keyCode == 25) || (keyCode == 93))
            keyCode = 93;

        new StringBuilder("Check onKey = ").append(keyEvent);
        GlobalVariables.logVerbose();
        if (keyEvent.getAction() == 1) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK: {
                    this.finish();
                    break;
                }
                // A turn clears pageTurnEnabled, and further turns are refused until the posted
                // runnable sets it again 700 ms later. A runnable is posted on every page key-up,
                // whether or not a page was turned. Exceptions from drawBooks are caught and
                // logged.
                case KeyEvent.KEYCODE_PAGE_UP: {
                    if (currentPage != 1 && pageTurnEnabled) {
                        setCurrentPage(--currentPage);
                        try {
                            drawBooks(false);
                        } catch (Exception ex) {
                            new StringBuilder("DrawBook onKey = ").append(ex);
                            GlobalVariables.logVerbose();
                        }

                        if (movingBooks != null) {
                            if (isListMode) {
                                listAdapter
                                        .replaceItems(movingBooks);
                            } else {
                                gridAdapter
                                        .setSelectedItems(movingBooks);
                            }
                        }
                        pageTurnEnabled = false;
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            pageTurnEnabled = true;
                        }
                    }, 700);
                    // Returning true consumes the page key, so no other handler sees it.
                    return true;

                }
                case KeyEvent.KEYCODE_PAGE_DOWN: {
                    if (currentPage != pageCount && pageTurnEnabled) {
                        setCurrentPage(++currentPage);
                        try {
                            drawBooks(false);
                        } catch (Exception ex) {
                            new StringBuilder("DrawBook onKey = ").append(ex);
                            GlobalVariables.logVerbose();
                        }

                        if (movingBooks != null) {
                            if (isListMode) {
                                listAdapter
                                        .replaceItems(movingBooks);
                            } else {
                                gridAdapter
                                        .setSelectedItems(movingBooks);
                            }
                        }
                        pageTurnEnabled = false;
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            pageTurnEnabled = true;
                        }
                    }, 700);
                    return true;

                }
                default:
                    break;
            }
        } else {
            // Key code 67 is KEYCODE_DEL, and its key-down goes to onKeyDown. Every other
            // key-down, where action 0 is ACTION_DOWN, is consumed.
            if (keyCode == 67) {
                return super.onKeyDown(keyCode, keyEvent);
            } else if (keyEvent.getAction() == 0) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    // Clears the current adapter's selection and sets both pause flags. It also hides the keyboard
    // if the search field is visible, then writes the timestamp before the base class pauses. The
    // adapter for the current mode must exist.
    @Override
    public void onPause() {
        GlobalVariables.logDebug();

        if (isListMode) {
            bookListView.clearFocus();
            if (listAdapter.getSelectedItems() != null) {
                listAdapter.clearSelection();
            }
        } else {
            bookGrid.clearFocus();
            if (gridAdapter.getSelectedItems() != null) {
                gridAdapter.clearSelection();
            }

        }

        // paused gates this screen's layout listener, and isPaused is the shared flag set
        // alongside it.
        this.paused = true;
        isPaused = true;

        if (this.searchField.getVisibility() == View.VISIBLE) {
            this.searchField.clearFocus();
            getApplicationContext();
            ((InputMethodManager) getSystemService("input_method"))
                    .hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
            getWindow().setSoftInputMode(3);
        }

        boolean enableSyncOneScore = AppConfig.isFlagOn;
        updateTimeStamp((byte[]) null);
        super.onPause();
        if (uiHelper != null) {
            uiHelper.onPause();
        }
    }

    @Override
    public void onResume() {
        // The list-or-grid choice is read again before the base resume, since it may have changed
        // while this screen was paused.
        this.isListMode = this.readerSettings.isShowAsList();
        super.onResume();
        // allBooks restarts from a copy of the full shelf; drawBooks then filters, sorts and pages
        // it again.
        this.allBooks = new ArrayList<>(this.bookList);

        // Page sizes are reset for the mode read above: 4 in list mode, 12 on tablets, 9 for the
        // phone grid.
        if (isListMode) {
            this.booksPerPage = 4;
        } else if (GlobalVariables.isTablet(this)) {
            this.booksPerPageTablet = 12;
        } else {
            this.booksPerPage = 9;
        }

        if (isListMode) {
            bookListView.clearFocus();
        } else {
            bookGrid.clearFocus();
        }

        // Redraws from the fresh copy of bookList, keeping the current page unless paginateBooks
        // has to clamp it.
        drawBooks(false);
    }

    @Override
    public void onToggleSort(View v) {
        // A ToggleButton flips itself before this runs, so clicking the checked one would leave
        // none checked; it is set back on. The three buttons map to sortMode and sortOptions
        // 0 to 2.
        if (sortGroup.getCheckedRadioButtonId() == v.getId()) {
            ((ToggleButton) v).setChecked(true);
        } else {
            // sortGroup.check fires the group's change listener, which unchecks the other
            // ToggleButtons before the sort is applied.
            sortGroup.check(v.getId());
            switch (v.getId()) {
                case R.id.buttonRecent:
                    this.sortMode = 0;
                    UserSettings.setDelegate(sortOptions[0]);
                    drawBooks(false);
                    break;
                case R.id.buttonTitle:
                    this.sortMode = 1;
                    UserSettings.setDelegate(sortOptions[1]);
                    drawBooks(false);
                    break;
                case R.id.buttonAuthor:
                    this.sortMode = 2;
                    UserSettings.setDelegate(sortOptions[2]);
                    drawBooks(false);
                    break;
                default:
                    break;
            }

        }

    }
}
