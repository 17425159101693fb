package com.belroto.meb.host;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The host's part of android.app.DownloadManager: Robolectric's DownloadManager only records requests and
 * never carries them out. This shadow (robolectric.properties) fetches an enqueued request's URI to its
 * destination file on a background thread, reports it through query() the way DownloadManager does
 * (STATUS_RUNNING, then STATUS_SUCCESSFUL with its size, or STATUS_FAILED) and sends
 * ACTION_DOWNLOAD_COMPLETE with EXTRA_DOWNLOAD_ID on the main looper. Requests themselves keep
 * Robolectric's shadow (which, like Android 10+, accepts only standard public directories).
 */
@Implements(DownloadManager.class)
public class Downloads extends ShadowDownloadManager {

    @Override
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        final long id = super.enqueue(request);
        final ShadowRequest r = Shadow.extract(request);
        r.setStatus(DownloadManager.STATUS_RUNNING);
        final Uri from = r.getUri();
        final Uri to = r.getDestination();
        Thread t = new Thread(() -> {
            try (InputStream in = new URL(from.toString()).openStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                File f = new File(to.getPath());
                if (f.getParentFile() != null) f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    buf.writeTo(out);
                }
                r.setTotalSize(buf.size());
                r.setBytesSoFar(buf.size());
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                r.setStatus(DownloadManager.STATUS_FAILED);
            }
            new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
        }, "download-" + id);
        t.setDaemon(true);
        t.start();
        return id;
    }
}
