/*
 * Sends a queue-to-borrow request for one book to the store adapter's HTTPS URL when a dialog
 * button is pressed. Without a connection it shows an offline message and stops. Otherwise it
 * shows a loading dialog, posts the user's token, the book id and the app ids synchronously, and
 * turns the reply's status into an alert for success, one of four known codes, or the raw message.
 * A reply that cannot be parsed produces only a printed stack trace, and the loading dialog is
 * closed afterwards.
 */
package unnamed;

import android.content.DialogInterface;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBookQueueBorrowClickListener implements DialogInterface.OnClickListener {

	public StoreBookQueueBorrowClickListener(StoreBookAdapter adapter, int bookId) {
		this.adapter = adapter;
		this.bookId = bookId;
	}

	public void onClick(DialogInterface dialog, int which) {
		ASKActivity askActivity = (ASKActivity) adapter.activity;
		// Logged before the connectivity check, so it runs even when nothing is sent.
		GlobalVariables.logServerRequest();
		if (!askActivity.checkInternetConnection()) {
			// Picks the offline wording by vendor code; the literal-first equals cannot throw on a
			// null vendorCode.
			if ("NIP".equals(AppConfig.vendorCode))
				askActivity.showAlertMessage("Internet connection appears to be offline \n\u0E44\u0E21\u0E48\u0E2A\u0E32\u0E21\u0E32\u0E23\u0E16\u0E40\u0E0A\u0E37\u0E48\u0E2D\u0E21\u0E15\u0E48\u0E2D\u0E2D\u0E34\u0E19\u0E40\u0E17\u0E2D\u0E23\u0E4C\u0E40\u0E19\u0E47\u0E15\u0E44\u0E14\u0E49");
			else
				askActivity.showAlertMessage("No internet connection. Cannot get the book");
		} else {
			askActivity.showLoadingDialog("Connect to Server", "Loading ... Please wait");
			JSONObject jsonObjSend = new JSONObject();
			// If a put throws, the error is only printed and the request still goes out with the
			// keys put so far.
			try {
				jsonObjSend.put("token", GlobalVariables.userProfile.filePath);
				jsonObjSend.put("book_id", bookId);
				jsonObjSend.put("app_id", AppConfig.appCode);
				jsonObjSend.put("app_type_id", AppConfig.storeType);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			String statusCmd = askActivity.connectToServerSynchronousMethod(StoreBookAdapter.API_URL_HTTPS, "Borrow", "userRequestQueueBorrowBook", jsonObjSend, 10000);
			Boolean jsonSuccess = Boolean.valueOf(false);
			try {
				// A missing or malformed reply throws here and skips every alert below.
				JSONObject e2 = new JSONObject(statusCmd);
				new StringBuilder().append("userRequestQueueBorrowBook jsonObjRecv = ").append(e2.toString());
				GlobalVariables.logServerResponse();
				JSONObject jsonRe = e2.getJSONObject("status");
				String message = jsonRe.getString("message");
				// success must be a JSON boolean for this cast; message, read just above, must
				// also exist, or the catch is reached.
				jsonSuccess = (Boolean) jsonRe.get("success");
				// A true success overrides the message; otherwise exact code matches choose the
				// alert, and unknown codes show the server's text.
				if (jsonSuccess.booleanValue()) {
					adapter.showAlert("Queue Success", "\u0E15\u0E48\u0E2D\u0E04\u0E34\u0E27\u0E22\u0E37\u0E21\u0E2B\u0E19\u0E31\u0E07\u0E2A\u0E37\u0E2D\u0E2A\u0E33\u0E40\u0E23\u0E47\u0E08");
				} else if (message.contentEquals("Borrow_userRequestQueueBorrowBook_AlreadyInQueue")) {
					adapter.showAlert("Cannot Queue", "You are already queue for this.\n\u0E04\u0E38\u0E13\u0E2D\u0E22\u0E39\u0E48\u0E43\u0E19\u0E04\u0E34\u0E27\u0E2A\u0E33\u0E2B\u0E23\u0E31\u0E1A\u0E22\u0E37\u0E21\u0E2B\u0E19\u0E31\u0E07\u0E2A\u0E37\u0E2D\u0E40\u0E25\u0E48\u0E21\u0E19\u0E35\u0E49\u0E41\u0E25\u0E49\u0E27");
				} else if (message.contentEquals("Borrow_userRequestQueueBorrowBook_OverLimitUserBorrowQuota")) {
					adapter.showAlert("Cannot Borrow", "You have no quota left for borrow.\n\u0E02\u0E2D\u0E2D\u0E20\u0E31\u0E22\u0E04\u0E48\u0E30 \u0E04\u0E38\u0E13\u0E22\u0E37\u0E21\u0E2B\u0E19\u0E31\u0E07\u0E2A\u0E37\u0E2D\u0E2B\u0E23\u0E37\u0E2D\u0E15\u0E48\u0E2D\u0E04\u0E34\u0E27\u0E22\u0E37\u0E21\u0E2B\u0E19\u0E31\u0E07\u0E2A\u0E37\u0E2D\u0E40\u0E15\u0E47\u0E21\u0E42\u0E04\u0E27\u0E15\u0E49\u0E32\u0E41\u0E25\u0E49\u0E27");
				} else if (message.contentEquals("Borrow_userRequestQueueBorrowBook_OverLimitBookQueue")) {
					adapter.showAlert("Cannot Queue", "Queue is full.\n\u0E02\u0E2D\u0E2D\u0E20\u0E31\u0E22\u0E04\u0E48\u0E30 \u0E21\u0E35\u0E04\u0E19\u0E15\u0E48\u0E2D\u0E04\u0E34\u0E27\u0E22\u0E37\u0E21\u0E2B\u0E19\u0E31\u0E07\u0E2A\u0E37\u0E2D\u0E40\u0E25\u0E48\u0E21\u0E19\u0E35\u0E49\u0E40\u0E04\u0E47\u0E21\u0E08\u0E33\u0E19\u0E27\u0E19\u0E41\u0E25\u0E49\u0E27 \u0E44\u0E21\u0E48\u0E2A\u0E32\u0E21\u0E32\u0E23\u0E16\u0E15\u0E48\u0E2D\u0E04\u0E34\u0E27\u0E40\u0E1E\u0E34\u0E48\u0E21\u0E44\u0E14\u0E49\u0E2D\u0E35\u0E01");
				} else if (message.contentEquals("Borrow_userRequestQueueBorrowBook_AlreadyHaveBook")) {
					adapter.showAlert("Cannot Queue", "You already have this Book \u0E04\u0E38\u0E13\u0E21\u0E35\u0E2B\u0E19\u0E31\u0E07\u0E2A\u0E37\u0E2D\u0E40\u0E25\u0E48\u0E21\u0E19\u0E35\u0E49\u0E2D\u0E22\u0E39\u0E48\u0E41\u0E25\u0E49\u0E27");
				} else {
					askActivity.showAlertDialog("Cannot Queue", message);
				}
			} catch (Exception e) {
				// Parse, missing-key and cast failures are only printed, so the user gets no alert
				// in that case.
				e.printStackTrace();
			}
			// Runs after the try block in either case, closing the loading dialog opened for this
			// request.
			askActivity.dismissLoadingDialog();
		}
	}

	/**
	 * The adapter provides the activity and shows the known-code alerts; bookId is sent as
	 * book_id.
	 */
	private StoreBookAdapter adapter;
	private int bookId;
}
