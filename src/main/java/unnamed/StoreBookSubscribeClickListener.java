/*
 * Handles a dialog button press by asking the parent store tab activity to show its package
 * dialog. It reaches that activity through the adapter held by the enclosing get-button listener.
 */
package unnamed;

import android.content.DialogInterface;

import com.belroto.meb.StoreTabSectionViewActivity;

class StoreBookSubscribeClickListener implements DialogInterface.OnClickListener {

	StoreBookSubscribeClickListener(StoreBookGetButtonClickListener outer) {
		this.outer = outer;
	}

	/**
	 * The cast throws ClassCastException unless the activity is hosted inside a
	 * StoreTabSectionViewActivity.
	 */
	public void onClick(DialogInterface dialog, int which) {
		StoreTabSectionViewActivity p = (StoreTabSectionViewActivity) StoreBookAdapter.getActivity(outer.adapter).getParent();
		// Activity.getParent() is null when the activity is not embedded, so this call would then
		// throw NullPointerException.
		p.showPackageDialog();
	}

	private StoreBookGetButtonClickListener outer;
}
