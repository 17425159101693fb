// Stand-in for the old LINE SDK's login manager (the LINE SDK jar is not on Maven Central). Login needs the
// LINE app (jp.naver.line.android) or LINE's web login page; neither exists here, so login() always ends, on
// the main thread, in a failed LineAuthResult carrying LineAuthException(FAILED_START_LOGIN_ACTIVITY).
// Sign-in never succeeds on its own.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class LineAuthManager {
    static final String LINE_PACKAGE = "jp.naver.line.android";

    LineAuthManager(Context context) {
    }

    public LineLoginFuture login(final Activity activity) {
        final LineLoginFuture future = new LineLoginFuture();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                future.complete(new LineAuthResult(LineAuthResult.ResponseCode.FAILED, null,
                        new LineAuthException(LineAuthError.FAILED_START_LOGIN_ACTIVITY,
                                activity == null ? "Activity is null" : "LINE application (" + LINE_PACKAGE + ") and WebLoginActivity are not available")));
            }
        });
        return future;
    }
}
