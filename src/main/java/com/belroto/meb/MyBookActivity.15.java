package com.belroto.meb;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.AbsListView;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.AppConfig;
import unnamed.CollectionItem;

public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener {

    /**
     * Built once when the class loads, so a later change to AppConfig.serverHost does not reach
     * this URL.
     */
    static final String secureApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

    public static final String[] archiveDeleteOptions = {"archive", "delete"};
    public static final String[] cloudOptions = {"cloud"};
    public static final String[] menuOptions;

    public ArrayList<CollectionItem> collections;

    public boolean showShelf = true;
    public boolean bookOpened = false;

    /**
     * Asks the server to borrow a book, shows the result to the user, then resyncs the shelf. The
     * network call blocks the calling thread for up to 4000 ms.
     */
    public final void borrowBook(final int book_id_var) {
        // Get App Version
        String appVersion = "0";
        try {
            appVersion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        GlobalVariables.traceLog();

        // check for internet connection
        if (!checkInternetConnection()) {

            if ("NIP".equals(AppConfig.vendorCode)) {
                showAlertMessage("Internet connection appears to be offline \n" + "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
            } else {
                showAlertMessage("No internet connection. Cannot get the book");
            }
            // Returns before the loading dialog is shown, so there is nothing to dismiss.
            return;
        }

        // make request json object
        JSONObject jsonObjSend = new JSONObject();
        try {
            jsonObjSend.put("token", GlobalVariables.userProfile.token);
            jsonObjSend.put("book_id", book_id_var);
            jsonObjSend.put("app_id", AppConfig.appCode);
            jsonObjSend.put("app_type_id", AppConfig.storeType);
            jsonObjSend.put("app_ver", "" + appVersion);
            jsonObjSend.put("app_platform", "AND");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // connect to server
        showLoadingDialog("Connect to Server", "Loading ... Please wait");
        // A null or non-JSON response makes the parse below throw. The broad catch swallows it, so
        // no message is shown, but the dialog is still dismissed and the shelf still synced.
        String serverResponse = connectToServerSynchronousMethod(MyBookActivity.secureApiUrl, "Borrow", "userRequestBorrowBooks", jsonObjSend, 4000);
        try {
            // receive json object
            JSONObject jsonObjRecv = new JSONObject(serverResponse);
            new StringBuilder("userRequestBorrowBooks jsonObjRecv = ").append(jsonObjRecv.toString());
            GlobalVariables.debugLog();
            JSONObject jsonObjStatus = jsonObjRecv.getJSONObject("status");
            String message = jsonObjStatus.getString("message");
            // Throws if "success" is missing or not a boolean. The catch below handles it the same
            // way as a bad response.
            boolean isSuc = (Boolean) jsonObjStatus.get("success");
            if (isSuc) {
                showAlertDialog("Success borrow book", "The book has add to your shelf. \n เพิ่มหนังสือใน shelf ของคุณเรียบร้อยแล้ว");
            } else {
                // book requested is over limit quota
                if (message.contentEquals("Borrow_userRequestBorrowBooks_OverLimitBookQuota")) {
                    // construct a Builder
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Cannot Borrow");
                    builder.setIcon(R.drawable.ic_meb);
                    builder.setMessage("No book left for borrow. Do you want to queue for this?\n" + // english message
                            "ขออภัยค่ะ หนังสือเล่มนี้ถูกยืมไปหมดแล้ว คุณต้องการจะต่อคิวเพื่อยืมหนังสือเล่มนี้หรือไม่"); // thai message
                    // add yes button
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // Captures book_id_var, which is why the parameter is final.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // add user to book queue
                            addBookToQueue(book_id_var);
                        }
                    });
                    // add no button
                    builder.setNegativeButton("No", null);
                    builder.show();
                }
                // user is over borrow quota limit
                else if (message.contentEquals("Borrow_userRequestBorrowBooks_OverLimitUserBorrowQuota")) {
                    showAlertDialog("Cannot Borrow", // english message
                            "You have no quota left for borrow.\n" + // english message
                                    "ขออภัยค่ะ คุณยืมหนังสือหรือต่อคิวยืมหนังสือเต็มโควต้าแล้ว"); // thai message
                } else if (message.contentEquals("Borrow_userRequestBorrowBooks_AlreadyInQueue")) {
                    showAlertDialog("Cannot Borrow", // english message
                            "You are already queue for this.\n" +  // english message
                                    "คุณอยู่ในคิวสำหรับยืมหนังสือเล่มนี้แล้ว"); // thai message
                } else if (message.contentEquals("Borrow_userRequestBorrowBooks_AlreadyHaveBook")) {
                    showAlertDialog("Cannot Borrow", // english message
                            "You already have this Book " +  // english message
                                    "คุณมีหนังสือเล่มนี้อยู่แล้ว"); // thai message
                } else {
                    // Any message code not listed above is shown to the user unchanged.
                    showAlertDialog("Cannot Borrow", message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        GlobalVariables.traceLog();
        dismissLoadingDialog();

        // Runs on every path after the connection check, including failures, so the shelf always
        // reflects the server.
        syncMyBooks(true);
    }

    public final void enable(boolean enable){
        showShelf = true;
    }

    public final void setLoading(boolean loading){
        bookOpened = loading;
    }

    /**
     * Returns true only when the server reports success. The book is removed locally only in that
     * case.
     */
    public final boolean returnBook(final int book_id_var) {
        new StringBuilder().append(this.hashCode());
        GlobalVariables.debugLog();
        GlobalVariables.debugLog();

        // make request json object
        JSONObject jsonObjSend = new JSONObject();
        try {
            jsonObjSend.put("token", GlobalVariables.userProfile.token);
            jsonObjSend.put("book_id", book_id_var);
            jsonObjSend.put("app_id", AppConfig.appCode);
            jsonObjSend.put("app_type_id", AppConfig.storeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // connect to server
        String serverResponse = connectToServerSynchronousMethod(MyBookActivity.secureApiUrl, "Borrow", "userReturnedBorrowBooks", jsonObjSend, 5000);

        // A null response skips all handling and returns false without an alert.
        if (serverResponse != null) {
            try {
                JSONObject status = new JSONObject(serverResponse).optJSONObject("status");
                // A response without a "status" object also returns false silently.
                if (status != null) {
                    // A missing "success" field counts as failure.
                    if (status.optBoolean("success", false)) {
                        deleteBook(book_id_var);
                        new StringBuilder("return true response : ").append(serverResponse);
                        GlobalVariables.debugLog();
                        return true;
                    }
                    showAlertMessage("error: " + ", " + status.optString("message", ""));
                    new StringBuilder("error: ").append(status.optString("message", ""));
                    GlobalVariables.errorLog();
                }
            } catch (JSONException e) {
                new StringBuilder("error: caught").append(e.toString());
                GlobalVariables.errorLog();
                e.printStackTrace();
            }
        }
        GlobalVariables.debugLog();
        return false;
    }
}
