// Stand-in for FBReaderJ's ZLAndroidLibrary: the app only creates it at start with its Application.
package org.geometerplus.zlibrary.ui.android.library;

import android.app.Application;

public final class ZLAndroidLibrary {
    private static ZLAndroidLibrary ourInstance;
    private final Application application;

    public ZLAndroidLibrary(Application application) {
        this.application = application;
        ourInstance = this;
    }

    public static ZLAndroidLibrary Instance() {
        return ourInstance;
    }

    public Application getApplication() {
        return application;
    }
}
