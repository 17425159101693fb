/*
 * Button listener whose only action is to dismiss the dialog held by the given store-book adapter.
 */
package unnamed;

import android.view.View;

public class StoreBookDialogCloseClickListener implements View.OnClickListener {

	StoreBookDialogCloseClickListener(StoreBookAdapter adapter) {
		this.adapter = adapter;
	}

	public void onClick(View v) {
		StoreBookAdapter.getDialog(adapter).dismiss();
	}

	private StoreBookAdapter adapter;
}
