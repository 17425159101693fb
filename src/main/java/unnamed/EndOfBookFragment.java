/*
 * The end-of-book screen. Given the finished book's id and name, whether it is a sample, optional
 * next-issue data and two optional id lists, it builds up to four sections in order: buy the full
 * version, next issue, other books in the package, and related books. These are shown in a
 * ListView beneath a title and a close button. newInstance packs the arguments, and onCreateView
 * reads them back, loads the books, derives the UI scale values and builds the list. A
 * ThumbnailLoader created in onAttach supplies thumbnail paths and bitmaps, and its listener
 * rebuilds the sections when its queue changes. Taps reach the host activity through
 * NavigationCallbacks, which the activity must implement.
 */
package unnamed;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat21;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.view.GoToBookView;
import com.belroto.meb.view.RelatedBookNavigationView;

import java.util.ArrayList;
import java.util.List;

public final class EndOfBookFragment extends Fragment {
    /**
     * Package-visible so that ShelfDataListener can refresh it or replace its sections. It is null
     * before onCreateView and after onDetach, and the listener checks for that.
     */
    EndOfBookAdapter adapter;
    private Typeface typeface;
    /**
     * Pixels per dp, taken from dpToPx(1).
     */
    private float baseScale;
    /**
     * Layout scale: the font width scale times pixels per dp, times 0.8 on tablets. The title
     * margins and every section view use it.
     */
    private float scaleFactor;
    /**
     * scaleFactor times the regular density scale. It sizes the title at 32 and the close button
     * at 18.
     */
    private float textScale;
    /**
     * scaleFactor times the small density scale, passed to the single-book views.
     */
    private float smallTextScale;
    private ListView listView;
    private View contentView;
    /**
     * The host activity as its callback interface, set in onAttach and cleared in onDetach. Every
     * click path checks it for null.
     */
    private NavigationCallbacks callbacks;
    private String bookName;
    private String bookId;
    private boolean isSample;
    private String nextIssueId;
    private String nextIssueName;
    private int nextIssueNum;
    /**
     * Package books are resolved with titles from bookMap or the mybooks table, while related
     * books are bare Book2 objects built from ids alone.
     */
    private Book2[] booksInPackage;
    private Book2[] relatedBooks;
    private TextView titleView;
    private Button closeButton;

    /**
     * Makes loadRelatedThumbnails start at most one fetch for each fragment instance.
     */
    private boolean relatedRequested;
    private int selectedPosition;
    private ThumbnailLoader shelfLoader;

    /**
     * Final and created with the fragment, so the instance added to the loader in onAttach is the
     * same one removed in onDetach.
     */
    private final ThumbnailLoader.ThumbnailListener dataListener = new ShelfDataListener(this);
    private View.OnClickListener itemClickListener;

    public EndOfBookFragment() {
        this.selectedPosition = 0;
        this.relatedRequested = false;
        // Shared by the sample and next-issue views. The target type, which getView sets on each
        // view, chooses the shelf or store callback. Clicks on any view that is not a GoToBookView
        // are ignored.
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof GoToBookView) {
                    GoToBookView goToView = (GoToBookView) v;
                    String bookID = goToView.getBookID();
                    if (goToView.getTargetType() == GoToBookView.GoToTargetType.BOOK_IN_SHELF) {
                        // goto book in shelf
                        if (getCallbacks(EndOfBookFragment.this) != null) {
                            getCallbacks(EndOfBookFragment.this).onOpenBookInShelf(bookID);
                        }
                    } else {
                        // goto store
                        if (getCallbacks(EndOfBookFragment.this) != null) {
                            getCallbacks(EndOfBookFragment.this).onOpenBookInStore(bookID);
                        }
                    }
                }
            }
        };
    }

    /**
     * Packs the arguments into the fragment's Bundle so they survive recreation. The next-issue
     * name and number are stored only when nextIssueID is non-null. A null array leaves its key
     * absent, which onCreateView treats as no section. relatedBookIDs feeds BooksInPackage and
     * samePublisherIDs feeds RelatedBooks.
     */
    public static EndOfBookFragment newInstance(String bookID, String bookName, boolean isSample, String nextIssueID, String nextIssueName, int nextIssueNum, String[] relatedBookIDs, String[] samePublisherIDs) {
        EndOfBookFragment fragment = new EndOfBookFragment();

        Bundle args = new Bundle();
        args.putString("BookID", bookID);
        args.putString("BookName", bookName);
        args.putBoolean("IsSample", isSample);
        if (nextIssueID != null) {
            args.putString("NextIssueID", nextIssueID);
            args.putString("NextIssueName", nextIssueName);
            args.putInt("NextIssueNum", nextIssueNum);
        }
        if (relatedBookIDs != null) {
            args.putStringArray("BooksInPackage", relatedBookIDs);
        }
        if (samePublisherIDs != null) {
            args.putStringArray("RelatedBooks", samePublisherIDs);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds bare Book2 objects from id strings without any lookup. An id that isn't a decimal
     * integer is logged and skipped; for example, {"5","x","9"} gives books 5 and 9 in that order.
     */
    private static Book2[] toBooks(String[] ids) {
        List<Book2> list = new ArrayList<Book2>();
        for (int i=0; i<ids.length; i++) {
            String id = ids[i];
            try {
                Book2 book = new Book2(Integer.parseInt(id));
                list.add(book);
            } catch (NumberFormatException e) {
                GlobalVariables.logError();
            }
        }
        return list.toArray(new Book2[list.size()]);
    }

    public static NavigationCallbacks getCallbacks(EndOfBookFragment fragment) {
        return fragment.callbacks;
    }

    /**
     * Resolves ids to full books. When the in-memory bookMap exists it is used, and only ids
     * present there are kept. Otherwise the books come from the current user's rows in the mybooks
     * table. With the map, the result follows the order of the id list; with the query, it follows
     * the order of the returned rows.
     */
    private Book2[] loadBooks(String[] idList) {
        List<Book2> list = new ArrayList<Book2>();
        if (GlobalVariables.bookMap != null) {
            for (String id : idList) {
                try {
                    int intID = Integer.parseInt(id);
                    // Ids missing from bookMap and ids that aren't numeric are both dropped
                    // without logging.
                    Book2 book = GlobalVariables.bookMap.get(intID);
                    if (book != null) {
                        list.add(book);
                    }
                } catch (NumberFormatException e) {
                }
            }
        } else if (idList.length > 0) {
            // The profile must be loaded first, because the query is limited to this user's name.
            if (GlobalVariables.userProfile == null) {
                GlobalVariables.loadUserProfile(getActivity());
            }
            String userName = GlobalVariables.userProfile.getUserName();
            SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
            try {
                StringBuilder queryBuilder = new StringBuilder();
                // the book IDs are bound as query arguments after the user name
                List<String> queryArgs = new ArrayList<String>();
                queryArgs.add(userName);
                queryBuilder.append("SELECT * FROM mybooks WHERE user_name = ? AND book_id IN (");
                // One placeholder is added per id, separated by commas, and the last one is added
                // after the loop with no trailing comma. For example, ids {"4","7"} give "IN
                // (?,?)" with the arguments user name, "4" and "7".
                for (int i=0; i<idList.length - 1; i++) {
                    queryBuilder.append("?,");
                    queryArgs.add(idList[i]);
                }
                queryBuilder.append("?");
                queryArgs.add(idList[idList.length - 1]);
                queryBuilder.append(");");
                Cursor cursor = db.rawQuery(queryBuilder.toString(), queryArgs.toArray(new String[queryArgs.size()]));
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        int bookID = cursor.getInt(cursor.getColumnIndex("book_id"));
                        String bookName = cursor.getString(cursor.getColumnIndex("book_name"));
                        int isNew = cursor.getInt(cursor.getColumnIndex("is_new"));
                        Book2 book = new Book2(bookID);
                        book.title = bookName;
                        // A non-zero is_new marks the book as updating.
                        book.updating = 0 != isNew;
                        list.add(book);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        return list.toArray(new Book2[list.size()]);
    }

    /**
     * Asks the loader, on a new thread, for the store thumbnail paths of all related books. It
     * does nothing if a fetch was already requested or if there are no related books. The flag is
     * set before the thread starts, so later calls never queue a second fetch.
     */
    public final void loadRelatedThumbnails() {
        if (!relatedRequested && relatedBooks != null) {
            List<String> badIDs = new ArrayList<String>();
            for (Book2 book : relatedBooks) {
                badIDs.add("" + book.bookId);
            }
            relatedRequested = true;
            if (badIDs.size() > 0) {
                new Thread(() -> shelfLoader.fetchThumbnailPaths(badIDs, ThumbnailLoader.ThumbnailType.STORE_THUMBNAIL)).start();
            }
        }
    }

    /**
     * Builds the sections in a fixed order. The sample offer (type 0) is added when the book is a
     * sample, the next issue (type 1) when its id is non-empty, and the package books (type 2) and
     * related books (type 3) when those arrays are non-empty. ShelfDataListener calls this again
     * when the loader's queue changes, and the books' thumbnail paths are refreshed from the
     * loader each time.
     */
    final List<BookSection> buildItems() {
        List<BookSection> items = new ArrayList<BookSection>();
        if (isSample) {
            items.add(new BookSection(0, new Book2(Integer.parseInt(bookId))));
        }
        if (nextIssueId != null && !nextIssueId.isEmpty()) {
            items.add(new BookSection(1, new Book2(Integer.parseInt(nextIssueId))));
        }
        if (booksInPackage != null && booksInPackage.length > 0) {
            for (Book2 book : booksInPackage) {
                String bookID = "" + book.bookId;
                // Package books use shelf thumbnails at version 0. A missing path becomes an empty
                // string rather than null.
                String imagePath = shelfLoader.getThumbnailPath(bookID, ThumbnailLoader.ThumbnailType.SHELF_THUMBNAIL, 0);
                if (imagePath != null) {
                    book.thumbnailPath = imagePath;
                } else {
                    book.thumbnailPath = "";
                }
            }
            items.add(new BookSection(2, booksInPackage, (byte) 0));
        }
        if (relatedBooks != null && relatedBooks.length > 0) {
            for (Book2 book : relatedBooks) {
                String bookID = "" + book.bookId;
                // Related books ask for the store thumbnail of the edition the loader recorded, or
                // version 1 when there is no info. For example, an edition of "3" asks for version
                // 3.
                ThumbnailLoader.ThumbnailInfo info = shelfLoader.thumbnailInfos.get(bookID);
                int version = 1;
                if (info != null) {
                    version = Integer.valueOf(info.edition).intValue();
                }
                String imagePath = shelfLoader.getThumbnailPath(bookID, ThumbnailLoader.ThumbnailType.STORE_THUMBNAIL, version);
                if (imagePath != null) {
                    book.thumbnailPath = imagePath;
                } else {
                    book.thumbnailPath = "";
                }
            }
            items.add(new BookSection(3, relatedBooks, (byte) 0));
        }
        return items;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Requires the activity to implement NavigationCallbacks and otherwise fails at once with a
     * ClassCastException. It then creates a fresh ThumbnailLoader and registers this fragment's
     * listener, so loader events refresh this list.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callbacks = (NavigationCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

        this.shelfLoader = new ThumbnailLoader(activity);
        this.shelfLoader.listeners.add(this.dataListener);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // Restores the value written by onSaveInstanceState.
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        selectedPosition = this.selectedPosition;
    }

    /**
     * Reads the arguments, resolves the two book lists and computes the scale values before
     * building the list. buildItems needs those fields and the loader from onAttach, so it runs
     * only after these steps.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView = inflater.inflate(R.layout.fragment_end_of_book_navigation_drawer, container, false);

        View rootView = this.contentView;
        this.bookName = getArguments().getString("BookName");
        this.bookId = getArguments().getString("BookID");
        this.isSample = getArguments().getBoolean("IsSample");
        this.nextIssueId = getArguments().getString("NextIssueID");
        this.nextIssueName = getArguments().getString("NextIssueName");
        this.nextIssueNum = getArguments().getInt("NextIssueNum");

        String[] idList = getArguments().getStringArray("BooksInPackage");
        // An absent array leaves the field null, and buildItems then skips that section.
        if (idList != null) {
            this.booksInPackage = loadBooks(idList);
        }
        idList = getArguments().getStringArray("RelatedBooks");
        if (idList != null) {
            this.relatedBooks = EndOfBookFragment.toBooks(idList);
        }
        // For example, on a tablet with 2 px per dp and a font width scale of 1.5, scaleFactor is
        // 0.8 × 1.5 × 2 = 2.4.
        float widthScale = GlobalVariables.isTablet(getActivity()) ? 0.800000f : 1.0f;
        this.baseScale = GlobalVariables.dpToPx(1.0f, getActivity());
        this.scaleFactor = widthScale * (FontUtil.getWidthScale(1.0f, getActivity()) * this.baseScale);
        this.smallTextScale = this.scaleFactor * FontUtil.getSmallDensityScale(1, getActivity());
        this.textScale = this.scaleFactor * FontUtil.getDensityScale(1, getActivity());

        this.typeface = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), FontUtil.regularFontPath);

        this.titleView = (TextView) rootView.findViewById(R.id.titleTextView);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.titleView.getLayoutParams();
        // The margins are 16 scaled units left and right and 8 top and bottom, so with scaleFactor
        // 2.4 they become 38 and 19 pixels.
        params.setMargins((int) (scaleFactor * 16.0f), (int) (scaleFactor * 8.0f), (int) (scaleFactor * 16.0f), (int) (scaleFactor * 8.0f));
        this.titleView.setTypeface(this.typeface, Typeface.BOLD);
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScale * 32.0f);
        if (!this.isSample) {
            this.titleView.setText(bookName);
        } else {
            this.titleView.setText(bookName + " (Sample)");
        }
        List<BookSection> items = buildItems();
        this.listView = (ListView) rootView.findViewById(R.id.listView);
        this.adapter = new EndOfBookAdapter(this, items);
        this.listView.setAdapter(this.adapter);

        this.closeButton = (Button) rootView.findViewById(R.id.closeButton);
        this.closeButton.setTypeface(this.typeface);
        this.closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScale * 18.0f);
        this.closeButton.setText(ActivityCompat21.a.b(R.string.close_this_window_text));
        // Closing goes through the activity's onCloseClicked and is ignored once the callbacks are
        // cleared.
        this.closeButton.setOnClickListener(new CloseButtonListener(EndOfBookFragment.this));
        return contentView;
    }

    /**
     * Unregisters the listener and drops the loader, callbacks and adapter. Later loader events
     * and clicks then find null references and do nothing. The list's adapter is cleared only if a
     * view was built.
     */
    @Override
    public final void onDetach() {
        super.onDetach();
        this.shelfLoader.listeners.remove(this.dataListener);
        this.shelfLoader = null;
        this.callbacks = null;
        this.adapter = null;

        if (this.listView != null) {
            this.listView.setAdapter(null);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }



    /**
     * Implemented by the host activity: close the screen, open an owned book in the shelf, or show
     * a book in the store. Each book is passed as a decimal id string.
     */
    public interface NavigationCallbacks {
        void onCloseClicked();
        void onOpenBookInShelf(String bookID);
        void onOpenBookInStore(String bookID);
    }

    /**
     * Click handler for a book row inside a package or related-books view. The position indexes
     * the section's books array, and the target type fixed at creation chooses the shelf or store
     * callback.
     */
    final static class BookItemClickListener implements AdapterView.OnItemClickListener {
        private final BookSection section;
        private final EndOfBookFragment fragment;
        private final GoToBookView.GoToTargetType targetType;

        public BookItemClickListener(GoToBookView.GoToTargetType tt, BookSection bookSection, EndOfBookFragment endOfBookFragment) {
            targetType = tt;
            section = bookSection;
            fragment = endOfBookFragment;
        }

        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // open the selected book in the shelf or in the store, depending on the target type
            Book2 book = section.books[position];
            if (targetType == GoToBookView.GoToTargetType.BOOK_IN_SHELF) {
                // goto book in shelf
                if (getCallbacks(fragment) != null) {
                    getCallbacks(fragment).onOpenBookInShelf("" + book.bookId);
                }
            } else {
                // goto store
                if (getCallbacks(fragment) != null) {
                    getCallbacks(fragment).onOpenBookInStore("" + book.bookId);
                }
            }
        }
    }

    /**
     * One list row. Its type selects the view built in getView: 0 is the sample offer, 1 the next
     * issue, 2 the package books and 3 the related books. books holds either a single book or the
     * whole group.
     */
    final static class BookSection {
        final Book2[] books;
        final int type;

        public BookSection(int sectionType, Book2 book) {
            type = sectionType;
            books = new Book2[] {book};
        }

        private BookSection(int sectionType, Book2[] bookList) {
            type = sectionType;
            books = bookList;
        }

        /**
         * The byte argument is ignored. This package-visible constructor only forwards to the
         * private array constructor.
         */
        BookSection(int sectionType, Book2[] bookList, byte b) {
            this(sectionType, bookList);
        }
    }

    /**
     * Builds a new view from its BookSection on every getView call, without reusing convertView.
     * The view reads the fragment's fonts, scales and loader directly.
     */
    final static class EndOfBookAdapter extends BaseAdapter {
        private final EndOfBookFragment fragment;
        List<BookSection> sections;

        public EndOfBookAdapter(EndOfBookFragment endOfBookFragment, List<BookSection> sectionList) {
            fragment = endOfBookFragment;
            sections = sectionList;
        }

        @Override
        public final int getCount() {
            return Math.min(2, sections.size());
        }

        @Override
        public final Object getItem(int position) {
            // Both the item and its id are simply the position.
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View section = null;
            // create next view according to position
            BookSection items = sections.get(position);
            // The sample offer targets the store with the current book's id, and the next issue
            // targets the shelf. Both use the fragment's shared click listener.
            if (items.type == 0) {
                // offer the full version of a sample
                GoToBookView gotoShelfView = new GoToBookView(fragment.getActivity());
                gotoShelfView.setTitle(ActivityCompat21.a.b(R.string.buy_full_version_text) + ": " + fragment.bookName);
                gotoShelfView.setBookID(fragment.bookId);
                gotoShelfView.setGotoButtonText(ActivityCompat21.a.b(R.string.buy_text));
                gotoShelfView.setTypeface(fragment.typeface);
                gotoShelfView.scaleUIElements(fragment.scaleFactor, fragment.smallTextScale, fragment.textScale);
                // The loader supplies a bitmap by book id; when none is returned, no thumbnail
                // image is set.
                Bitmap bitmap = fragment.shelfLoader.loadBitmap(fragment.bookId);
                if (bitmap != null) {
                    gotoShelfView.setThumbnailImage(bitmap);
                }
                gotoShelfView.setTargetType(GoToBookView.GoToTargetType.BOOK_IN_STORE);
                gotoShelfView.setOnClickListener(fragment.itemClickListener);
                section = gotoShelfView;
            } else if (1 == items.type) {
                // create and add a next issue view with next issue info included
                GoToBookView gotoShelfView = new GoToBookView(fragment.getActivity());
                // The title joins the localized label, ": #", the issue number, a space and the
                // issue name, for example label + ": #5 " + name.
                gotoShelfView.setTitle(ActivityCompat21.a.b(R.string.next_issue_text) + ": #" + fragment.nextIssueNum + " " + fragment.nextIssueName);
                gotoShelfView.setBookID(fragment.nextIssueId);
                gotoShelfView.setGotoButtonText(ActivityCompat21.a.b(R.string.read_now_text));
                gotoShelfView.setTypeface(fragment.typeface);
                gotoShelfView.scaleUIElements(fragment.scaleFactor, fragment.smallTextScale, fragment.textScale);
                Bitmap bitmap = fragment.shelfLoader.loadBitmap(fragment.nextIssueId);
                if (bitmap != null) {
                    gotoShelfView.setThumbnailImage(bitmap);
                }
                gotoShelfView.setTargetType(GoToBookView.GoToTargetType.BOOK_IN_SHELF);
                gotoShelfView.setOnClickListener(fragment.itemClickListener);
                section = gotoShelfView;
            } else if (2 == items.type) {
                // create and add the other books in the package
                RelatedBookNavigationView relatedBooksNavigationView = new RelatedBookNavigationView(fragment.getActivity());
                relatedBooksNavigationView.setTypeface(fragment.typeface);
                relatedBooksNavigationView.setScaleFactor(fragment.scaleFactor, fragment.textScale);
                relatedBooksNavigationView.setTitle(ActivityCompat21.a.b(R.string.read_others_in_package_text));
                relatedBooksNavigationView.initAdapter(fragment.getActivity(), items.books);
                // Rows in the package view open in the shelf, while rows in the related view (type
                // 3) open in the store.
                relatedBooksNavigationView.setOnItemClickListener(new BookItemClickListener(GoToBookView.GoToTargetType.BOOK_IN_SHELF, items, fragment));
                section = relatedBooksNavigationView;
            } else if (3 == items.type) {
                // create and add a related books
                RelatedBookNavigationView relatedBooksNavigationView = new RelatedBookNavigationView(fragment.getActivity());
                relatedBooksNavigationView.setTypeface(fragment.typeface);
                relatedBooksNavigationView.setScaleFactor(fragment.scaleFactor, fragment.textScale);
                relatedBooksNavigationView.setTitle(ActivityCompat21.a.b(R.string.you_may_also_like_text));
                relatedBooksNavigationView.initAdapter(fragment.getActivity(), items.books);
                relatedBooksNavigationView.setOnItemClickListener(new BookItemClickListener(GoToBookView.GoToTargetType.BOOK_IN_STORE, items, fragment));
                section = relatedBooksNavigationView;
            }
            return section;
        }
    }
}
