/*
 * Picks what the get or buy button does for one store book. The book is read from the adapter's
 * list at click time, using the position captured when the listener was made. Subscription-bought
 * books go straight to the free subscription request. When GlobalVariables.currentBook is set, a
 * chain of checks picks an alert, a borrow, a free get or a no-bundle message. Otherwise a book
 * with a subscription package shows its details, and a supported book is restored, borrowed, taken
 * free or bought. An unsupported book with none of these does nothing.
 */
package unnamed;

import android.support.v4.app.ActivityCompat21;
import android.view.View;
import android.widget.Button;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.StoreTabSectionViewActivity;

/**
 * Click handler for the get or buy button of the book at position.
 */
public class StoreBookGetButtonClickListener implements View.OnClickListener {

	/**
	 * Position and button are kept for click time; the button is passed on to getFreeBook.
	 */
	public StoreBookGetButtonClickListener(StoreBookAdapter adapter, int position, Button button) {
		this.adapter = adapter;
		this.position = position;
		this.button = button;
	}

	public void onClick(View v) {
		// The index is fixed but the list is read now, so the book is whatever sits at that
		// position when clicked; elements are cast to Book2.
		Book2 book = (Book2) StoreBookAdapter.getBooks(adapter).get(position);
		new StringBuilder().append(book.getTitle()).append(" HasSubsPackage ").append(book.hasSubsPackage);
		GlobalVariables.logBookInfo();
		// Books bought as a subscription go straight to the free subscription request, before any
		// ownership check.
		if (book.buyAsSubs) {
			// The package id and tag come from the book itself; no ownership or availability check
			// runs first.
			adapter.requestFreeSubscription(book.subsPackageId, book.tag);
		} else if (GlobalVariables.currentBook != null) {
			// Either flag counts as already having the book, and it shows the same alert as the
			// branch below.
			if (GlobalVariables.isBookPending(book.bookId) || GlobalVariables.isDummyBorrow(book.bookId))
				adapter.showAlert("Book purchase failed", "You already have this Book \u0E04\u0E38\u0E13\u0E21\u0E35\u0E2B\u0E19\u0E31\u0E07\u0E2A\u0E37\u0E2D\u0E40\u0E25\u0E48\u0E21\u0E19\u0E35\u0E49\u0E2D\u0E22\u0E39\u0E48\u0E41\u0E25\u0E49\u0E27");
			else if (AppConfig.storeFeatures.contains("library"))
				adapter.borrowBook(book.bookId);
			else if (book.priceBaht == 0 && AppConfig.storeType != 2 || GlobalVariables.isCurrentBookAvailable())
				adapter.getFreeBook(book, button);
			else if (!GlobalVariables.isCurrentBookAvailable())
				((ASKActivity) StoreBookAdapter.getActivity(adapter)).showUserNoBundle();
			else if (!GlobalVariables.shelfBooks.containsKey(GlobalVariables.lastOpenedId) && "AMC".equals(AppConfig.appCode))
				adapter.showPromoCodeDialog();
			else if (StoreBookAdapter.getActivity(adapter).getParent() instanceof StoreTabSectionViewActivity)
				((ASKActivity) StoreBookAdapter.getActivity(adapter)).showAlertDialog("Cannot Get Book",
						ActivityCompat21.a.b(R.string.dialog_request_subscribe),
						ActivityCompat21.a.b(R.string.dialog_subscribe), new StoreBookSubscribeClickListener(this), null,
						null, ActivityCompat21.a.b(R.string.dialog_close), null);
			else
				((ASKActivity) StoreBookAdapter.getActivity(adapter)).showAlertMessage(
						"\u0E04\u0E38\u0E13\u0E22\u0E31\u0E07\u0E44\u0E21\u0E48\u0E44\u0E14\u0E49\u0E2A\u0E21\u0E31\u0E04\u0E23\u0E2A\u0E21\u0E32\u0E0A\u0E34\u0E01\u0E2B\u0E23\u0E37\u0E2D\u0E2D\u0E32\u0E08\u0E08\u0E30\u0E1E\u0E49\u0E19\u0E2D\u0E32\u0E22\u0E38\u0E2A\u0E21\u0E32\u0E0A\u0E34\u0E01\u0E41\u0E25\u0E49\u0E27 \u0E2A\u0E21\u0E31\u0E04\u0E23\u0E2A\u0E21\u0E32\u0E0A\u0E34\u0E01\u0E40\u0E1E\u0E37\u0E48\u0E2D\u0E23\u0E31\u0E1A\u0E2A\u0E34\u0E17\u0E18\u0E34\u0E4C\u0E2D\u0E48\u0E32\u0E19\u0E2B\u0E19\u0E31\u0E07\u0E2A\u0E37\u0E2D\u0E1F\u0E23\u0E35");
		} else if (book.hasSubsPackage) {
			// Reached only when currentBook is null and the book is not bought as a subscription.
			adapter.showSubscriptionDetails(book);
		} else if (StoreBookAdapter.isBookSupported(adapter, book)) {
			// buyAsSubs is false here, so this blocks any book that is pending or dummy-borrowed.
			if (!GlobalVariables.isBookPending(book.bookId) && !GlobalVariables.isDummyBorrow(book.bookId) || book.buyAsSubs) {
				// Checked before the library and price tests, so an owned book is restored rather
				// than borrowed or bought again.
				if (GlobalVariables.isBookInMyBooks(book.bookId)) {
					StoreBookAdapter.restoreBookFor(adapter, book);
					return;
				} else if (AppConfig.storeFeatures.contains("library")) {
					// With the library feature on, borrowing wins over price, so a priced book is
					// borrowed rather than bought.
					adapter.borrowBook(book.bookId);
					return;
				} else if (book.priceBaht == 0) {
					// Only a priceBaht of exactly 0 is free; a price of 35, for example, goes to
					// buyBookFor below.
					adapter.getFreeBook(book, button);
				} else {
					StoreBookAdapter.buyBookFor(adapter, book);
				}
			} else {
				adapter.showAlert("Book purchase failed", "You already have this Book \u0E04\u0E38\u0E13\u0E21\u0E35\u0E2B\u0E19\u0E31\u0E07\u0E2A\u0E37\u0E2D\u0E40\u0E25\u0E48\u0E21\u0E19\u0E35\u0E49\u0E2D\u0E22\u0E39\u0E48\u0E41\u0E25\u0E49\u0E27");
				return;
			}
		}
	}

	final StoreBookAdapter adapter;
	private int position;
	private Button button;
}
