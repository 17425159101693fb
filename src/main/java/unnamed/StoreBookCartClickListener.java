/*
 * Button listener that dismisses the adapter's dialog first and then opens the cart through the
 * adapter.
 */
package unnamed;

import android.view.View;

public class StoreBookCartClickListener implements View.OnClickListener {

	StoreBookCartClickListener(StoreBookAdapter adapter) {
		this.adapter = adapter;
	}

	public void onClick(View v) {
		StoreBookAdapter.getDialog(adapter).dismiss();
		StoreBookAdapter.openCart(adapter);
	}

	private StoreBookAdapter adapter;
}
