package unnamed;

import android.content.DialogInterface;

import com.belroto.meb.StoreTabSectionViewActivity;

public class BookListAdapter2$2 implements DialogInterface.OnClickListener {

	public BookListAdapter2$2(BookListAdapter2 adapter) {
		this.adapter = adapter;
	}

	/**
	 * The cast throws ClassCastException unless the adapter's activity is hosted inside a
	 * StoreTabSectionViewActivity.
	 */
	public void onClick(DialogInterface dialog, int which) {
		StoreTabSectionViewActivity p = (StoreTabSectionViewActivity) BookListAdapter2.getActivity(adapter).getParent();
		p.getRootActivity();
	}

	private BookListAdapter2 adapter;
}
