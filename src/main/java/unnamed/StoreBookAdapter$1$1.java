package unnamed;

import android.content.DialogInterface;

import com.belroto.meb.StoreTabSectionViewActivity;

class StoreBookAdapter$1$1 implements DialogInterface.OnClickListener {

	StoreBookAdapter$1$1(StoreBookAdapter$1 outer) {
		this.outer = outer;
	}

	/**
	 * The cast throws ClassCastException unless the activity is hosted inside a
	 * StoreTabSectionViewActivity.
	 */
	public void onClick(DialogInterface dialog, int which) {
		StoreTabSectionViewActivity p = (StoreTabSectionViewActivity) StoreBookAdapter.getActivity(outer.adapter).getParent();
		p.getRootActivity();
	}

	private StoreBookAdapter$1 outer;
}
