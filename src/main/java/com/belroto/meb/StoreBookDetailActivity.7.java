package com.belroto.meb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat21;
import android.util.Log;
import com.belroto.meb.view.ScrollViewListener;
import com.twmacinta.util.MD5;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Crypto;
import unnamed.HttpRequestTask;

public class StoreBookDetailActivity extends ASKActivity implements
		ScrollViewListener {

	static final String secureApiUrl = "https://" + AppConfig.serverHost
			+ "/private/meb/api/released/index.php";
	static final String httpApiUrl = "http://" + AppConfig.serverHost
			+ "/private/meb/api/released/index.php";

	private Uri pendingUri;
	private int magId;
	Boolean bookFlag;
	int bookId;
	String appVersion;
	String author;
	int bookCount;
	double price;
	String bookName;
	Boolean hasStruct;
	String fileType2;
	int currentPage;
	int totalPage;
	String promoCode;
	int layoutType;
	float densityScale;

	private static final int REQUEST_CODE_CREATE_USER = 6114;

    public final void openBookDetail(String fileType, int bookid, String bookname) {
        Intent intent = new Intent(this, StoreTabSectionViewActivity.class);
        intent.putExtra("pageCache", fileType);
        intent.putExtra("pageId", bookid);
        intent.putExtra("tabSection", "list");
        intent.putExtra("pageName", bookname);
        startActivityForResult(intent, 0);
    }

    public final void requestSample() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("subs_id", this.magId);
            jsonObj.put("app_id", AppConfig.appCode);
            jsonObj.put("app_type_id", AppConfig.storeType);
            jsonObj.put("app_platform", "AND");
            jsonObj.put("app_ver", this.appVersion);
            LogD("StoreBookDetailActivity", "jsonObj for getSubscriptionDetailsApp = " + jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequestTask dserviceCmdTask = new HttpRequestTask("getSubscriptionDetailsApp/" + String.valueOf(this.magId), "Store", "getSubscriptionDetailsApp", jsonObj, this, false);
        dserviceCmdTask.execute(new String[]{httpApiUrl});
        showLoadingDialog("Connect to Server", "Loading ... Please wait", true, false);
    }

    public final void openSearch() {
        Intent intent = new Intent(this, StoreSearchMainActivity.class);
        intent.putExtra("authorName", this.author);
        startActivity(intent);
    }

    @Override
    public void doUserLogin(String mebusername_valueing, String mebpassword_valuing) {
		if (waitingForLogin) {
			return;
		}
		UUID deviceUuid = GlobalVariables.deviceUuid = GlobalVariables.getDeviceUuid(this);
		MD5 md5 = new MD5();
		String encDeviceUuid = null;
		try {
			md5.Update(deviceUuid.toString(), null);
		} catch (UnsupportedEncodingException e5) {
			e5.printStackTrace();
		}
		encDeviceUuid = md5.asHex();
		LogD("StoreBookDetailActivity", "encDeviceUuid = " + encDeviceUuid);

		String deviceName = android.os.Build.MODEL;
        LogD("StoreBookDetailActivity", "deviceName = " + deviceName);

		String serviceName = "Users";
		String methodName = "userLoginStartWithHashPassword";
		String hashMebPW = null;
		JSONObject jsonObj = new JSONObject();
		try {
			hashMebPW = GlobalVariables.md5Hex(mebpassword_valuing);
			jsonObj.put("device_id", encDeviceUuid);
			jsonObj.put("device_name", deviceName);
			jsonObj.put("username", mebusername_valueing);
			if ("NIP".equals(AppConfig.vendorCode)
					&& !mebusername_valueing.startsWith("mebuser-")
					|| "ONE".equals(AppConfig.appCode)) {
				jsonObj.put("password", mebpassword_valuing);
			} else {
				jsonObj.put("hash_password", hashMebPW);
			}
			jsonObj.put("app_id", AppConfig.appCode);
			jsonObj.put("app_type_id", AppConfig.storeType);
			jsonObj.put("app_ver", "" + appVersion);
			jsonObj.put("app_platform", "AND");
			// log the request without its password fields
			JSONObject logObj = new JSONObject(jsonObj.toString());
			logObj.remove("password");
			logObj.remove("hash_password");
			Log.i("StoreBookDetailActivity", logObj.toString(2));
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		// NIP accounts other than "mebuser-" ones log in remotely
		if ("NIP".equals(AppConfig.vendorCode)
				&& !mebusername_valueing.startsWith("mebuser-")) {
			methodName = "userRemoteLoginStart";
		} else if (AppConfig.isOneLegacy) {
			methodName = "userLoginStartMebAndT1C";
			serviceName = "T1C";
			try {
				jsonObj.put(
						"password",
						Crypto.encrypt(mebpassword_valuing.getBytes()));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		HttpRequestTask dserviceCmdTask = new HttpRequestTask(methodName,
				serviceName, methodName, jsonObj, this, false);
		dserviceCmdTask.execute(new String[] {secureApiUrl});
	}

    public final void requestBookPurchase() {
        GlobalVariables.onUserAction();
        if (!checkInternetConnection()) {
            if ("NIP".equals(AppConfig.vendorCode)) {
                showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
            } else {
                showAlertMessage("No internet connection. Cannot get the book");
            }
        } else {
            if ("mpub".contentEquals(this.fileType2) && !this.hasStruct) {
                // request summary is built but not used
                new StringBuilder("token: ").append(GlobalVariables.userProfile.token).append(", book_id: ").append(this.bookId).append(", app_id: ").append(AppConfig.appCode).append(", app_ver: ").append(this.appVersion).append(", app_platform: AND, fileType: ").append(this.fileType2);
                GlobalVariables.logDebug();
            } else if (!this.hasStruct && (this.hasStruct || !"meb".contentEquals(this.fileType2) && !"mpub".contentEquals(this.fileType2) && !"alter".contentEquals(this.fileType2) && !"null".contentEquals(this.fileType2) && !"".contentEquals(this.fileType2))) {
                showAlertDialog("Book currently not support", "\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e02\u0e13\u0e30\u0e19\u0e35\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e1a\u0e19 Android");
                return;
            }
            boolean isBookAvaiable = GlobalVariables.isCurrentBookAvailable();
            if (price <= 0.0 || isBookAvaiable) {
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("token", GlobalVariables.userProfile.token);
                    if (promoCode != null && !promoCode.equals("null")) {
                        jsonObj.put("promo_code", promoCode);
                        jsonObj.put("book_id", bookId);
                    } else {
                        jsonObj.put("book_id", bookId);
                    }
                    if (GlobalVariables.currentBook != null) {
                        jsonObj.put("bundle_type", GlobalVariables.currentBook.bundleType);
                    }
                    jsonObj.put("app_id", AppConfig.appCode);
                    jsonObj.put("app_type_id", AppConfig.storeType);
                    jsonObj.put("app_ver", "" + appVersion);
                    jsonObj.put("app_platform", "AND");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                String serviceName = "Store";
                String methodName = "requestFreeBookViaWeb";
                if (GlobalVariables.currentBook != null) {
                    if (!isBookAvaiable) {
                        showAlertDialog("Cannot Get Book", ActivityCompat21.a
                                        .b(R.string.dialog_request_subscribe),
                                ActivityCompat21.a
                                        .b(R.string.dialog_subscribe),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        reloadDetails();
                                    }
                                }, null, null, ActivityCompat21.a
                                        .b(R.string.dialog_close), null);
                        return;
                    } else {
                        serviceName = "Bundle";
                        methodName = "userRequestGetBundleBook";
                    }
                }
                showLoadingDialog("Connect to Server",
                        "Loading ... Please wait", true, false);
                HttpRequestTask dserviceCmdTask = new HttpRequestTask("requestFreeBookViaWeb"
                        + "/" + bookId, serviceName, methodName, jsonObj, this,
                        false);
                dserviceCmdTask.execute(new String[]{secureApiUrl});
            }
        }
    }

    protected final void onStoreResume() {
        if (isPaused) {
            // message is built but not used
            new StringBuilder().append(getClass().getName()).append(" showGuestBuyBookDialog when activity is paused");
            GlobalVariables.logWarning();
        } else {
            final StoreBookDetailActivity activity = this;
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setIcon(R.drawable.ic_meb);
            b.setTitle("Not Login");
            b.setMessage("please login before add book to cart.\n\n" +
                    "\u0E01\u0E23\u0E38\u0E13\u0E32\u0E25\u0E07\u0E0A\u0E37\u0E48\u0E2D\u0E40\u0E02\u0E49\u0E32\u0E43\u0E0A\u0E49\u0E01\u0E48\u0E2D\u0E19\u0E40\u0E1E\u0E34\u0E48\u0E21\u0E2B\u0E19\u0E31\u0E07\u0E2A\u0E37\u0E2D\u0E25\u0E07\u0E15\u0E30\u0E01\u0E23\u0E49\u0E32");
            b.setNeutralButton("Login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!checkInternetConnection()) {
                        if ("NIP".equals(AppConfig.vendorCode)) {
                            showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                        } else {
                            showAlertMessage("No internet connection detected. Cannot connect to server.");
                        }
                    } else {
                        logout2(true);
                    }
                }
            });
            b.setPositiveButton("Create Account", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!checkInternetConnection()) {
                        if ("NIP".equals(AppConfig.vendorCode)) {
                            showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                        } else {
                            showAlertMessage("No internet connection detected. Cannot connect to server.");
                        }
                    } else {
                        Intent registerIntent;
                        if (AppConfig.vendorCode.equals("CUB")) {
                            registerIntent = new Intent(activity, WebViewClientActivity.class);
                            registerIntent.putExtra("url", "https://secure.vendor-one.example/e-book/Register_app_ebook.php");
                        } else if (AppConfig.vendorCode.equals("NIP")) {
                            registerIntent = new Intent(activity, WebViewClientActivity.class);
                            registerIntent.putExtra("url", "https://www.vendor-two.example/member-registration");
                        } else {
                            registerIntent = new Intent(activity, CreateUserActivity.class);
                        }

                        startActivityForResult(registerIntent, REQUEST_CODE_CREATE_USER);
                    }
                }
            });
            b.setNegativeButton("Cancel", null);
            b.show();
        }
    }

    public final void loadBookDetails() {
        GlobalVariables.onUserAction();
        if (!checkInternetConnection()) {
            if ("NIP".equals(AppConfig.vendorCode)) {
                showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
            } else {
                showAlertMessage("No internet connection. Cannot get the book");
            }
            return;
        }

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", GlobalVariables.userProfile.token);
            jsonObj.put("book_id", bookId);
            jsonObj.put("app_id", AppConfig.appCode);
            jsonObj.put("app_type_id", AppConfig.storeType);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        showLoadingDialog("Connect to Server", "Loading ... Please wait");

        HttpRequestTask dserviceCmdTask = new HttpRequestTask(
                "userRequestQueueBorrowBook/" + bookId, "Borrow",
                "userRequestQueueBorrowBook", jsonObj, this, false);
        dserviceCmdTask.execute(new String[]{secureApiUrl});
    }

    @Override
    public void getASKAsyncTaskFinishedResponseStream(final String commandTag, final InputStream responseStream) {
    }
}
