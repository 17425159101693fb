package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.StoreBookDetailActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The store's list of books (store main, search, wish list, follow list): one row a book with its
 * cover, title, author and a price button. The button opens the book's action list (row 0: open,
 * get free, or buy the book; further rows: its subscription), handled by BookListActionItemClickListener.
 */
public class BookListAdapter2 extends BaseAdapter {

    static final String secureApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

    /** One entry of the action list shown for a book. */
    public static final class Item {
        public Book2 book;
        public String label;

        Item(Book2 book, String label) {
            this.book = book;
            this.label = label;
        }
    }

    public final Activity activity;
    private final ArrayList<Book2> books;
    private final String title;
    /** Action list row the user picked last (BookListActionItemClickListener). */
    public int selectedPosition = -1;
    /** The book's action list dialog while it is shown. */
    public AlertDialog alertDialog;
    /** Row background colour or active bundle the screen passes with setPosition. */
    private int position;
    private Item[] items = new Item[0];

    public BookListAdapter2(Activity activity, ArrayList<Book2> books, String title) {
        this.activity = activity;
        this.books = books;
        this.title = title;
    }

    public static Activity getActivity(BookListAdapter2 adapter) {
        return adapter.activity;
    }

    public static Item[] getItems(BookListAdapter2 adapter) {
        return adapter.items;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getCount() {
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int index) {
        return books.get(index);
    }

    @Override
    public long getItemId(int index) {
        return books.get(index).bookId;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        if (books.get(index) instanceof BookPack) { // a pack row (store grid mode): its books as cells side by side
            StoreBookAdapter cells = ((BookPack) books.get(index)).getAdapter(activity);
            LinearLayout packRow = new LinearLayout(activity);
            packRow.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < cells.getCount(); i++) {
                final Book2 cellBook = ((BookPack) books.get(index)).books.get(i);
                View cellView = cells.getView(i, null, packRow);
                cellView.setOnClickListener(new View.OnClickListener() { // a tap on a cell opens that book's detail
                    public void onClick(View v) {
                        if (activity instanceof com.belroto.meb.ASKActivity) ((com.belroto.meb.ASKActivity) activity).getBookDetail(cellBook.bookId, cellBook.thumbnailPath);
                        else { Intent it = new Intent(activity, StoreBookDetailActivity.class); it.putExtra("bookId", cellBook.bookId); activity.startActivity(it); }
                    }
                });
                packRow.addView(cellView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
            return packRow;
        }
        final Book2 book = books.get(index);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        if (position != 0 && position != -1 && (position & 0xff000000) != 0) {
            row.setBackgroundColor(position);
        }
        ImageView cover = new ImageView(activity);
        File thumb = new File(AppConfig.storeThumbnailDir + "small/" + book.getFileName());
        if (thumb.exists()) {
            cover.setImageBitmap(BitmapFactory.decodeFile(thumb.getAbsolutePath()));
        }
        row.addView(cover, new LinearLayout.LayoutParams((int) GlobalVariables.dpToPx(60, activity), (int) GlobalVariables.dpToPx(80, activity)));
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(activity);
        name.setText(book.title);
        name.setTextColor(Color.BLACK);
        TextView author = new TextView(activity);
        author.setText(book.author);
        texts.addView(name);
        texts.addView(author);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button price = new Button(activity);
        price.setText(actionLabel(book));
        price.setFocusable(false);
        price.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showBookActions(book);
            }
        });
        row.addView(price);
        return row;
    }

    private String actionLabel(Book2 book) {
        if (GlobalVariables.isBookInMyBooks(book.bookId)) {
            return "Open";
        }
        return book.priceBaht == 0 ? "Free" : ("\u0e3f" + (int) book.priceBaht);
    }

    /** The action list of a book: row 0 the book itself, row 1 its subscription when it has one. */
    public void showBookActions(Book2 book) {
        ArrayList<Item> list = new ArrayList<Item>();
        list.add(new Item(book, actionLabel(book) + " - " + book.title));
        if (book.hasSubsPackage && book.subsId != 0) {
            list.add(new Item(book, "Subscription: " + book.subsName));
        }
        items = list.toArray(new Item[list.size()]);
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            labels[i] = items[i].label;
        }
        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new BookListActionItemClickListener(this, true));
        alertDialog = new AlertDialog.Builder(activity).setTitle(title != null ? title : book.title).setView(listView).create();
        alertDialog.show();
    }

    public void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    public void showAlert(String title, String message) {
        showMessageDialog(title, message);
    }

    /** The promo / redeem code is entered on the book's page, so this opens it. */
    public void showCodeDialog() {
        if (items.length > 0) {
            purchaseBookFor(this, items[0].book);
        }
    }

    /** Offers the subscription of the picked book: the store's subscription tab, or the code entry. */
    public void checkSubscriptionIssueLeft(int subsId, boolean checkIssues) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle("Subscription")
                .setMessage("Get the issues of this subscription?")
                .setNegativeButton("Enter code", new BookListEnterCodeClickListener(this));
        if (activity.getParent() instanceof com.belroto.meb.StoreTabSectionViewActivity) {
            b.setPositiveButton("Subscribe", new BookListSubscribeClickListener(this));
        }
        b.show();
    }

    /** A free book: its page gets it for the user. */
    public void selectItem(Book2 book) {
        purchaseBookFor(this, book);
    }

    /** A book the user owns: back to the shelf, where it opens. */
    public static void openBookFor(BookListAdapter2 adapter, Book2 book) {
        if (GlobalVariables.mainTabActivity != null) {
            GlobalVariables.mainTabActivity.tabHost.setCurrentTabByTag("mybook");
        }
        Activity top = adapter.activity.getParent() != null ? adapter.activity.getParent() : adapter.activity;
        top.finish();
    }

    /** A book to buy: its detail page. */
    public static void purchaseBookFor(BookListAdapter2 adapter, Book2 book) {
        Intent intent = new Intent(adapter.activity, StoreBookDetailActivity.class);
        intent.putExtra("bookId", book.bookId);
        adapter.activity.startActivity(intent);
    }

    /** Library builds: queue for a book that is out (BookListQueueBorrowClickListener asks the server). */
    public DialogInterface.OnClickListener queueListener(int bookId) {
        return new BookListQueueBorrowClickListener(this, bookId);
    }
}
