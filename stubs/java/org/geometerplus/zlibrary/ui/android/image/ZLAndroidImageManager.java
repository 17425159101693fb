// Stand-in for FBReaderJ's ZLAndroidImageManager: the app only creates it at start.
package org.geometerplus.zlibrary.ui.android.image;

public final class ZLAndroidImageManager {
    private static ZLAndroidImageManager ourInstance;

    public ZLAndroidImageManager() {
        ourInstance = this;
    }

    public static ZLAndroidImageManager Instance() {
        return ourInstance;
    }
}
