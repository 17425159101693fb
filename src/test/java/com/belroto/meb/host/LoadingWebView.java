package com.belroto.meb.host;

import android.webkit.WebView;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of a web view: Robolectric's WebView records the URL it is given and fetches nothing. A device's
 * web view asks the server for the page (posting the form it is given, keeping the site's cookies); this one does
 * the same and keeps the page's text for a test to read (it draws nothing).
 */
@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {
    static {
        if (CookieHandler.getDefault() == null) CookieHandler.setDefault(new CookieManager());
    }

    /** The text of the last page asked for, or null when it could not be had. */
    public String page;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        page = fetch(url, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        super.loadUrl(url);
        page = fetch(url, postData);
    }

    private static String fetch(String url, byte[] postData) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(5000);
            if (postData != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(postData);
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
