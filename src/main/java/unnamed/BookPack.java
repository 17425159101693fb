/*
 * Groups Book2 entries into one entry with the fixed id -5, bounded by a capacity where -1 means
 * unlimited. addBook strips placeholder entries (id -1) before each insert and counts books with
 * positive ids, while removeBooksById drops matching entries. The pack's latest date is that of
 * its newest member, and getPreviewBooks picks three members in the current view-mode order.
 * getAdapter builds a StoreBookAdapter over books for each Activity and reuses it for repeat
 * calls.
 */
package unnamed;

import android.app.Activity;

import com.belroto.meb.GlobalVariables;

import java.util.ArrayList;
import java.util.Collections;

public final class BookPack extends Book2 {
	private StoreBookAdapter adapter;
	private Activity activity = null;
	/**
	 * Incremented by addBook for each added book whose id is above 0.
	 */
	private int paidBookCount = 0;
	public ArrayList<Book2> books;
	private int capacity;
	
	public BookPack(int _capacity) {
		super(-5);
		books = new ArrayList<Book2>();
		capacity = _capacity;
	}

	public BookPack(int altBookId, int _subsId, String title, int displayOrder, String publisher, int ranking, String searchKey, String author) {
		super(-5);
		books = new ArrayList<Book2>();
		capacity = -1;
		setTitle(title);
		if (altBookId != 0) {
			setAltBookId(altBookId);
		} else {
			setSubsId(_subsId);
		}
		setDisplayOrder(displayOrder);
		setPublisher(publisher);
		setRanking(ranking);
		setSearchKey(searchKey);
		setAuthor(author);
	}
	
	public final boolean addBook(Book2 book) {
		// Runs first so that placeholder entries never count against capacity.
		removePlaceholders();
		// With capacity -1 there is no slot limit, so the book is appended and counted
		// without the size check below.
		if (capacity == -1) {
			books.add(book);
			if (book.getBookId() > 0) {
				paidBookCount++;
			}
			return true;
		}
		if (books.size() >= capacity) {
			return false;
		}
		books.add(book);
		if (book.getBookId() > 0) {
			paidBookCount++;
		}
		return true;
	}
	
	public final void setPackInfo(int altBookId, int _subsId, String title, int displayOrder, String publisher, int ranking, String searchKey, String author) {
		setTitle(title);
		if (altBookId != 0) {
			setAltBookId(altBookId);
		} else {
			setSubsId(_subsId);
		}
		setDisplayOrder(displayOrder);
		setPublisher(publisher);
		setRanking(ranking);
		setSearchKey(searchKey);
		setAuthor(author);
	}

	/**
	 * Returns -1 when books is null, otherwise the number of id -1 entries removed. Stepping i
	 * back after a remove re-checks the element that shifted into slot i, so [-1, -1, 5] loses
	 * both placeholders and returns 2.
	 */
	public final int removePlaceholders() {
		if (books == null) {
			return -1;
		}
		int count = 0;
		for (int i = 0; i < books.size(); i++) {
			if (books.get(i).getBookId() == -1) {
				books.remove(i);
				i--;
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns -1 for a null or empty list, otherwise the number removed (0 when nothing matches).
	 * Every entry with the id goes, using the same index step-back as removePlaceholders.
	 */
	public final int removeBooksById(int id) {
		if (books == null || books.isEmpty()) {
			return -1;
		}
		new StringBuilder("remove book in pack : ").append(getTitle()).append(" size ").append(books.size()).append(" left");
		GlobalVariables.traceDebug();
		int count = 0;
		for (int i = 0;i < books.size(); i++) {
			Book2 book = books.get(i);
			if (book.getBookId() == id) {
				books.remove(i);
				i--;
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Returns the capacity, which is -1 for packs built with the detailed constructor.
	 */
	@Override
	public final int getPageCount() {
		return capacity;
	}
	
	public final boolean isEmpty() {
		return books == null || books.isEmpty();
	}
	
	/**
	 * Sorts a copy newest first so books keeps its order, then returns the top member's date. An
	 * empty pack returns the all-zero timestamp.
	 */
	@Override
	public final String getLatestDate() {
		if (books == null || books.isEmpty()) {
			return "0000-00-00 00:00:00";
		}
		ArrayList<Book2> cBooks = new ArrayList<Book2>(books);
		Collections.sort(cBooks, new LatestDateComparator());
		Book2 b = cBooks.get(0);
		return b.getLatestDate();
	}
	
	public final Book2 getFirstBook(int capacity) {
		return books.size() <= 0 ? null : books.get(0);
	}
	
	public final ArrayList<Book2> getBooks() {
		return books;
	}
	
	/**
	 * Needs at least three books; with fewer, bb.get(i) throws IndexOutOfBoundsException. View
	 * modes 0 to 4 select date, title, author, publisher or search-key order, and any other mode
	 * keeps insertion order. The result is the first three books in the chosen order.
	 */
	public final ArrayList<Book2> getPreviewBooks() {
		int numberOfBooks = 3;
		ArrayList<Book2> latestBooks = new ArrayList<Book2>();
		for (int i = 0; i < numberOfBooks; i++) {
			ArrayList<Book2> bb = new ArrayList<Book2>(books);
			if (GlobalVariables.getViewMode() == 0) {
				Collections.sort(bb, new LatestDateComparator());
			} else if(GlobalVariables.getViewMode() == 1) {
				Collections.sort(bb, new TitleComparator());
			} else if (GlobalVariables.getViewMode() == 2) {
				Collections.sort(bb, new AuthorComparator());
			} else if (GlobalVariables.getViewMode() == 3) {
				Collections.sort(bb, new PublisherComparator());
			} else if (GlobalVariables.getViewMode() == 4) {
				Collections.sort(bb, new SearchKeyComparator());
			}
			Book2 b = bb.get(i);
			latestBooks.add(b);
		}
		return latestBooks;
	}
	
	/**
	 * Creates a new adapter when none exists or a different Activity is passed. A repeat call with
	 * the same Activity gets the cached adapter after notifyDataSetChanged.
	 */
	public final StoreBookAdapter getAdapter(Activity activity) {
		GlobalVariables.traceDebug();
		if (adapter == null || activity != this.activity) {
			this.activity = activity;
			adapter = new StoreBookAdapter(this.activity, books, capacity);
		} else {
			GlobalVariables.traceAdapterRefresh();
			adapter.notifyDataSetChanged();
		}
		return adapter;
	}
}
