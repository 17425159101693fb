/*
 * Handles a tap on a row of the book-action list. Row 0 acts on the book of the adapter's first
 * item, while any later row records the position and asks the adapter to check the subscription
 * issues left. The adapter's alert dialog is dismissed after each branch.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.GlobalVariables;

final class BookListActionItemClickListener implements AdapterView.OnItemClickListener {
	
	/**
	 * checkIssues is passed unchanged to checkSubscriptionIssueLeft whenever a row after the first
	 * is tapped.
	 */
	BookListActionItemClickListener(BookListAdapter2 adapter, boolean checkIssues) {
		this.adapter = adapter;
		this.checkIssues = checkIssues;
	}

	public final void onItemClick(AdapterView<?> parent, View v,
			int position, long id) {
		Book2 book = BookListAdapter2.getItems(adapter)[0].book;
		// For row 0 the checks run in order and the first match wins: a pending purchase not
		// bought as a subscription, then an owned book, then a zero price, and otherwise a
		// purchase.
		if (position > 0) {
			adapter.selectedPosition = position;
			adapter.checkSubscriptionIssueLeft(
					BookListAdapter2.getItems(adapter)[0].book.subsId,
					checkIssues);
		} else if (GlobalVariables.isBookPending(book.bookId) && !book.buyAsSubs) {
			adapter.showAlert("Book purchase failed",
					"You already have this Book คุณมีหนังสือเล่มนี้อยู่แล้ว");
		} else if (GlobalVariables.isBookInMyBooks(book.bookId)) {
			BookListAdapter2.openBookFor(adapter, book);
		} else if (book.priceBaht == 0) {
			adapter.selectItem(book);
		} else {
			BookListAdapter2.purchaseBookFor(adapter, book);
		}
		// This sits outside every branch, so the dialog closes whatever action was taken.
		adapter.alertDialog.dismiss();
	}
	
	private BookListAdapter2 adapter;
	
	private boolean checkIssues;
}
