/*
 * Dialog button listener that ignores which button was pressed and asks the book-list adapter to
 * show its code-entry dialog.
 */
package unnamed;

import android.content.DialogInterface;

public class BookListEnterCodeClickListener implements DialogInterface.OnClickListener {

	private BookListAdapter2 adapter;

	BookListEnterCodeClickListener(BookListAdapter2 adapter) {
		this.adapter = adapter;
	}

	public void onClick(DialogInterface dialog, int which) {
		adapter.showCodeDialog();
	}
}
