/*
 * Dialog button listener that ignores which button was pressed and asks the store-book adapter to
 * show its promo-code dialog.
 */
package unnamed;

import android.content.DialogInterface;

public class StoreBookPromoCodeClickListener implements DialogInterface.OnClickListener {

	StoreBookPromoCodeClickListener(StoreBookAdapter adapter) {
		this.adapter = adapter;
	}

	public void onClick(DialogInterface dialog, int which) {
		adapter.showPromoCodeDialog();
	}

	private StoreBookAdapter adapter;
}
