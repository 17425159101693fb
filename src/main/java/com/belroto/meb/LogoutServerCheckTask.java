/*
 * Runs a server-reachability check and, when the server is valid, sends the logout request for the
 * current user. onServerValid puts GlobalVariables.userProfile.filePath under "token" in a JSON
 * body. It then executes an HttpRequestTask against StoreBookMagazineMainActivity.secureApiUrl,
 * passing the activity along. The reLogin flag only changes the first argument, appending
 * "/reLogin" to "userLogout". onServerInvalid just reports that logout failed.
 */
package com.belroto.meb;

import android.content.res.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpRequestTask;
import unnamed.ServerCheckTask;

final class LogoutServerCheckTask extends ServerCheckTask {
    private StoreBookMagazineMainActivity activity;
    private boolean reLogin;

    LogoutServerCheckTask(StoreBookMagazineMainActivity activity, boolean relogin) {
        this.activity = activity;
        reLogin = relogin;
    }

    @Override
    protected final void onServerValid() {
        boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The loading dialog appears only in portrait; in landscape the request goes out with no
        // dialog.
        if (!isLandscape)
            activity.showLoadingDialog("Logout", "Signing out...", true, false);
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("token", GlobalVariables.userProfile.filePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new HttpRequestTask("userLogout" + (reLogin?"/reLogin":"")
                , "Users"
                , "userLogout"
                , jsonRequest
                , activity,false).execute(StoreBookMagazineMainActivity.secureApiUrl);
    }

    @Override
    protected final void onServerInvalid() {
        activity.showAlertMessage("Unable to connect server. Cannot log out");
    }
}
