/*
 * Base class for the reader's web views that holds the load, page, font and colour state shared
 * with subclasses and the activity, and exposes it through ReaderView2 getters and setters. It
 * also converts pixels to density-independent units from the current display metrics, which
 * requires the view's context to be an Activity.
 */
package com.belroto.meb.epub;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.ReaderView2;

/**
 * Shared state and display helpers for the EPUB reader web views.
 */
public abstract class MebEpubWebView extends WebView implements ReaderView2 {

    /**
     * True only for SDK versions 15 through 20; the subclass passes it to the injected reader
     * styles.
     */
    protected static final boolean usingSvgFont = android.os.Build.VERSION.SDK_INT >= 15 && android.os.Build.VERSION.SDK_INT < 21;

    public boolean loading = true;

    public boolean changed = false;
    protected TextView popupTextView;
    protected RelativeLayout popupLayout;
    public PopupWindow popupWindow;
    public boolean changeTextSizeAfterLoad = false;
    public int chapterIndex = -1;
    public int fontSize = 2;
    public int colorMode = 0;
    public int fontFamilyIndex = 1;
    /**
     * Both start at 1; the subclass overwrites them with display sizes while rewriting a chapter.
     */
    public double webViewWidth = 1;
    public int webViewHeight = 1;
    public int currentPage = 0;

    /**
     * -1 until a page count is known; the subclass's getChapterPageCount returns it whenever it is
     * non-zero.
     */
    public int pageCount = -1;
    public int movingDirection = 0;
    public int pageBeforeTouch = 0;
    public ProgressBar progressBar = null;

    protected MebEpubWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected MebEpubWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected MebEpubWebView(Context context) {
        super(context);
    }

    /**
     * Scales by 160 over densityDpi: 1080 pixels at 480 dpi is 360 dp. A non-Activity context
     * makes the cast throw.
     */
    public double pixelsToDp(double pixels) {
        Activity activity = (Activity) getContext();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (pixels * 160) / metrics.densityDpi;
    }

    public double getDensity() {
        Activity activity = (Activity) getContext();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // DENSITY_DEFAULT is 160, so 480 dpi gives 3.0.
        return metrics.densityDpi*1.0 / DisplayMetrics.DENSITY_DEFAULT;
    }

    @Override
    public final boolean isLoading() {
        return loading;
    }

    @Override
    public final boolean isChangingTextSizeAfterLoad() {
        return changeTextSizeAfterLoad;
    }

    @Override
    public final int getChapterIndex() {
        return chapterIndex;
    }

    @Override
    public final int getCurrentPage() {
        return currentPage;
    }

    public int intPixelsToDp(int pixels) {
        Activity activity = (Activity) getContext();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer division drops the fraction: 1920 pixels at 420 dpi gives 731, not 731.43.
        // pixels * 160 is int arithmetic and overflows above about 13.4 million pixels.
        return ((pixels * 160) / metrics.densityDpi);
    }

    @Override
    public final boolean isChanged() {
        return changed;
    }

    @Override
    public final PopupWindow getPopupWindow() {
        return popupWindow;
    }

    @Override
    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
    }

    @Override
    public void setFontFamilyIndex(int fontFamilyIndex) {
        this.fontFamilyIndex = fontFamilyIndex;
    }

    @Override
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public void setIsChanged(boolean b) {
        changed = b;
    }


    @Override
    public void setMovingDirection(int i) {
        movingDirection = i;
    }

    @Override
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
}
