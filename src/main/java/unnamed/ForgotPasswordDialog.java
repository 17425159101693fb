/*
 * Builds a dialog that collects a value, prefilled from the user profile, and on OK sends it as a
 * password request over HTTP. The request is sent only for non-empty input and only when a boolean
 * check on the activity passes. ForgotPasswordResponseHandler parses the reply and reports
 * success, or an error text, to the listener the host activity supplied in onAttach. The handler
 * takes the listener's value at the moment OK is pressed, so the host must be attached by then for
 * results to arrive.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat21;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This dialog asks the user for the email to request a The 1 Card password
 */
public final class ForgotPasswordDialog extends BaseFragment {
    /**
     * Set in onAttach only if the host implements the interface. Otherwise it stays null, and the
     * response handler then drops the result without any callback.
     */
    public ForgotPasswordListener listener = null;

    private EditText numberEditText;


    /**
     * Receives the result of the password request
     */
    public interface ForgotPasswordListener {
        void onSuccess();
        void onError(String errorMessage);
    }

    @Override
    public final Dialog onCreateDialog() {
        final ForgotPasswordDialog dialog = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate the layout with null view
        View view = inflater.inflate(R.layout.dialog_forgot_the_one_password, null);

        numberEditText = (EditText)view.findViewById(R.id.theOneCardNumberEditText);

        // get theonecard Number from userProfile (if there was no register, no data already on mobile)
        String theone_number = GlobalVariables.userProfile.url;
        // The field is prefilled from userProfile.url only when that value is non-null and
        // non-empty; otherwise the layout's own content stays.
        if (theone_number != null && !theone_number.isEmpty()) {
            numberEditText.setText(theone_number);
        }


        // Pass the view object (dialog layout) to the method builder method AlertDialog.Builder.setView():
        builder.setView(view)
                // Add action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // The text is read when OK is clicked, not when the dialog is built. Empty
                        // input sends nothing and shows no message.
                        String number = getNumberEditText(dialog).getText().toString();
                        // the field shall not be empty
                        if (number != null && number.length() > 0) {
                            // Check Internet Connection
                            Boolean isInternetPresent;
                            isInternetPresent = ActivityCompat21.a.a(dialog.getActivity());

                            // When the boolean check returns false, a message is passed to a
                            // second call and no request is made.
                            if (!isInternetPresent) {
                                // Internet Connection is not present
                                ActivityCompat21.a.a("No internet connection. Cannot load website",dialog.getActivity());
                            } else {
                                //Send request
                                //add json object
                                JSONObject jsonObjSend = new JSONObject();
                                try {
                                    // The typed value is sent under the key email. If put throws,
                                    // the exception is only printed, and the request still goes
                                    // out with an empty object.
                                    jsonObjSend.put("email", number);
                                    new StringBuilder("jsonObj for userRequestPasswordT1C = ").append(jsonObjSend.toString());
                                    GlobalVariables.traceRequest();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                //End add json object

                                HttpRequestTask requestResetPassword =
                                        new HttpRequestTask("userRequestPasswordT1C", "T1C", "userRequestPasswordT1C", jsonObjSend,
                                                new ForgotPasswordResponseHandler(listener), false, false, 10000);
                                // The handler receives the listener field's value at click time,
                                // so a later change to listener does not reach this request. The
                                // URL is built from AppConfig.serverHost.
                                requestResetPassword.execute("https://" + AppConfig.serverHost + "/private/meb/api/released/index.php");
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Cancel closes the dialog without sending anything.
                        ForgotPasswordDialog.this.dialog.cancel();
                    }
                });
        return builder.create();
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        if (activity instanceof ForgotPasswordListener) {
            this.listener = (ForgotPasswordListener) activity;
        }
    }

    /**
     * @return the numberEditText
     */
    public final static EditText getNumberEditText(ForgotPasswordDialog instance) {
        // Static accessor used by the OK handler to reach the field through the captured dialog
        // instance.
        return instance.numberEditText;
    }

    /**
     * Listens to HTTP response for new password request. The response is <code>String</code>.
     */
    public final static class ForgotPasswordResponseHandler implements HttpRequestTask.ResultListener {
        /**
         * Fixed at construction and may be null; when it is null, the result is discarded.
         */
        private final ForgotPasswordListener listener;

        /**
         * Private, so only the enclosing dialog creates handlers.
         */
        private ForgotPasswordResponseHandler(ForgotPasswordListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(String responseType, String result) {
            // Failure is the default. A null or empty reply, or a JSONException while reading
            // status, message or success, leaves isSuccess false and errorStr as Unknown error.
            Boolean isSuccess = false;
            String errorStr = "Unknown error";


            if (result == null || "".equals(result)) {
                isSuccess = false;
            } else {
                try {
                    JSONObject jsonObjRecv = new JSONObject(result);

                    new StringBuilder("jsonObjRecv = ").append(jsonObjRecv.toString());
                    GlobalVariables.traceResponse();

                    //Get response about status
                    JSONObject status = jsonObjRecv.getJSONObject("status");
                    String statusMsg = status.getString("message");
                    // The success value must be present; description is optional and falls back to
                    // Unknown error. Example: {"status":{"message":"ok","success":true}} leads to
                    // onSuccess. With success false and description "X", the result is
                    // onError("X").
                    isSuccess = (Boolean) status.get("success");
                    errorStr = status.optString("description", "Unknown error");
                    status.optInt("code", 99);

                    new StringBuilder("success = ").append(isSuccess);
                    GlobalVariables.traceResponse();
                    new StringBuilder("message = ").append(statusMsg);
                    GlobalVariables.traceResponse();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // send to the listener
            if (isSuccess) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onError(errorStr);
                }
            }

        }

    }
}
