/*
 * Dialog button listener that opens the package dialog on the parent of the adapter's activity;
 * that parent must be a StoreTabSectionViewActivity, or the cast throws.
 */
package unnamed;

import android.content.DialogInterface;

import com.belroto.meb.StoreTabSectionViewActivity;

public class BookListSubscribeClickListener implements DialogInterface.OnClickListener {

	public BookListSubscribeClickListener(BookListAdapter2 adapter) {
		this.adapter = adapter;
	}

	public void onClick(DialogInterface dialog, int which) {
		StoreTabSectionViewActivity p = (StoreTabSectionViewActivity) BookListAdapter2.getActivity(adapter).getParent();
		p.showPackageDialog();
	}

	private BookListAdapter2 adapter;
}
