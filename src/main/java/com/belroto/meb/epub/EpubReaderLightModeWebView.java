/*
 * Shows one EPUB chapter in a vertically scrolled WebView, with footnotes taken out of the HTML
 * and shown in a popup when their links are tapped. openBook must run first: it resets the load
 * state and rewrites the chapter HTML, removing footnotes, tagging anchors, scaling images and
 * injecting reader styles. It then loads the result under a base URL ending in
 * ".dontloadthisfile", which the WebViewClient and the long-click handler use to recognise
 * footnote links. After the page finishes, invalidate waits for a positive content height, stores
 * it, clears the loading flag and tells the activity the chapter is ready. While loading,
 * onTouchEvent only passes events to the WebView; afterwards a vertical drag that leaves the
 * scroll position unchanged asks the activity to change the text size, and jumpToAnchor queues
 * scroll targets that onScrollChanged restores if the view snaps back to the top.
 */
package com.belroto.meb.epub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.util.ArrayList;

import unnamed.FootnoteExtractor;
import unnamed.ThaiHtmlFormatter;

public class EpubReaderLightModeWebView extends MebEpubWebView {

    String htmlFilePath;
    /**
     * String forms of the offsets requested by jumpToAnchor; onScrollChanged consumes an entry
     * when the view jumps from that offset back to 0.
     */
    private ArrayList<String> scrollPositionQueue;

    EpubReaderLightModeActivity activity;
    FootnoteExtractor footnoteStore;
    private LayoutInflater inflater;

    private boolean layoutDone = false;

    private int pagePadding;

    private int lastPage = -1;

    /**
     * While false, each finished load asks the page for its body width through
     * HTMLOUT.getContentWidth; onPageFinished sets it true for an empty-footnote link into this
     * chapter.
     */
    boolean contentWidthKnown = false;

    /**
     * Display width divided by display height, computed in openBook.
     */
    private double resolutionScale;
    /**
     * Fraction of webViewWidth that a vertical drag must exceed in onTouchEvent before it counts
     * as a text-size gesture.
     */
    private double actionMoveThreshold = 0.05;
    private double moveThresholdY = 0.05;
    /**
     * Finger Y and scroll Y at ACTION_DOWN; a drag only changes the text size if the scroll Y
     * still equals touchDownScrollY.
     */
    private float touchDownY = 0;
    private float touchDownScrollY = 0;

    /**
     * Content height from getContentHeight, stored once the loaded page draws; jumpToAnchor uses
     * it for the last-column offset.
     */
    private int lastContentHeight = 0;

    // Set once the page has finished loading; -1 while no content height check is pending.
    int controlWebViewHeight = -1;

    /**
     * Page width in dp, first derived from the display in openBook and later recomputed by
     * getScrollXY.
     */
    private double javaScriptPageWidth = 0;

    /**
     * Last URL passed to shouldOverrideUrlLoading; the long-click handler reads it and then clears
     * it.
     */
    String pendingAnchorUrl;

    /**
     * Every constructor casts the context to EpubReaderLightModeActivity, so any other context
     * throws ClassCastException.
     */
    public EpubReaderLightModeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        activity = (EpubReaderLightModeActivity) context;
    }

    public EpubReaderLightModeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        activity = (EpubReaderLightModeActivity) context;
    }

    public EpubReaderLightModeWebView(Context context) {
        super(context);

        activity = (EpubReaderLightModeActivity) context;
    }

    /**
     * Strings let the queue be searched and removed by value; the list is created on first use.
     */
    private void addScrollPosition(int value) {
        if (scrollPositionQueue == null) {
            scrollPositionQueue = new ArrayList<String>();
        }

        // Avoid adding the same position more than once
        if (!scrollPositionQueue.contains("" + value)) {
            scrollPositionQueue.add("" + value);
            GlobalVariables.i("scrollPositionQueue add " + value);
        }
    }

    /**
     * Does nothing until a progress bar exists, and skips the call when the visibility already
     * matches.
     */
    final void setProgressVisibility(int i) {
        if (progressBar != null) {
            if (progressBar.getVisibility() != i) {
                progressBar.setVisibility(i);
            }
        }
    }

    /**
     * A non-zero pageCount wins, including the -1 set by openBook; only when pageCount is 0 does a
     * non-zero currentPage stand in, and 0 for both gives -1.
     */
    @Override
    public final int getChapterPageCount() {
        if (pageCount != 0) {
            return pageCount;
        } else if (currentPage != 0) {
            return currentPage;
        } else {
            return -1;
        }
    }

    @Override
    public final void reloadWithFontFamily(int fontFamily) {
    }

    /**
     * Must run before any link, footnote or touch handling, because it creates footnoteStore and
     * popupWindow and installs the clients. Load flags, height tracking, thresholds, popup and
     * clients are all set before the rewritten HTML is loaded, so the callbacks of the new load
     * see this chapter's values.
     */
    @Override
    public final void openBook(final Activity activity, final String htmlFilePath, final String htmlSource, ProgressBar pb, int chapterIndex) {
        this.chapterIndex = chapterIndex;
        changeTextSizeAfterLoad = true;
        GlobalVariables.q("changeTextSizeAfterLoad: " + changeTextSizeAfterLoad);
        GlobalVariables.n("htmlfile location: " + htmlFilePath);
        // Above SDK 15 the previous chapter is blanked through the clearView override, which loads
        // about:blank; that load only arms the height check if its URL contains htmlFilePath.
        if (android.os.Build.VERSION.SDK_INT > 15) {
            GlobalVariables.k();
            clearView();
        }
        if (android.os.Build.VERSION.SDK_INT > 16) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        setProgressVisibility(View.VISIBLE);

        this.activity = (EpubReaderLightModeActivity) activity;
        // With pageCount at -1, getChapterPageCount reports -1 until something else sets it.
        pageCount = -1;
        // Without a supplied bar a detached ProgressBar is created, so setProgressVisibility calls
        // still have a target.
        if (pb == null) {
            progressBar = new ProgressBar(this.activity);
        } else {
            progressBar = pb;
        }

        changed = false;
        // loading stays true until invalidate sees a content height, which keeps onTouchEvent from
        // acting on gestures while the chapter renders.
        loading = true;
        this.htmlFilePath = htmlFilePath;
        htmlSource.trim();

        // Disarms the height check and forgets the old height, so invalidate waits for this load's
        // onPageFinished before reporting the chapter.
        controlWebViewHeight = -1;
        lastContentHeight = 0;

        if (this.activity.getPendingPage() != -1) {
            currentPage = 7;
        } else {
            currentPage = 0;
        }
        GlobalVariables.isTablet(this.activity);
        actionMoveThreshold = 0.05;
        moveThresholdY = 0.05;
        // Example: a 1920 by 1080 landscape display gives a scale of about 1.78, so both
        // thresholds drop from 0.05 to about 0.028 of the view width; portrait keeps 0.05.
        resolutionScale = (double) this.activity.getWindowManager().getDefaultDisplay().getWidth() / (double) this.activity.getWindowManager().getDefaultDisplay().getHeight();
        GlobalVariables.q("resolutionScale: " + this.activity.getWindowManager().getDefaultDisplay().getWidth() + "/" + this.activity.getWindowManager().getDefaultDisplay().getHeight() + "=" + resolutionScale);
        // adjust Y threshold base on resolution scaling
        if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            actionMoveThreshold = actionMoveThreshold / resolutionScale;
            moveThresholdY = moveThresholdY / resolutionScale;
        }

        // JavaScript must be on for the HTMLOUT call that onPageFinished makes.
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.addJavascriptInterface(new JavaScriptInterface(this, htmlFilePath), "HTMLOUT");

        // Set up popup for footnotes

        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupLayout = (RelativeLayout) inflater.inflate(R.layout.footnotepopuplayout, null, false);
        popupTextView = (TextView) popupLayout.findViewById(R.id.popupTextview);
        // The 400 by 300 size is only a start; showFootnotePopup resets the width to a share of
        // the display and the height to wrap its content.
        popupWindow = new PopupWindow(popupLayout, 400, 300, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        final EpubReaderLightModeWebView webView = this;
        // Touches outside the popup dismiss it and are consumed; all other touches are left to the
        // popup.
        popupWindow.setTouchInterceptor(new OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                boolean handled = false;

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    webView.popupWindow.dismiss();
                    handled = true;
                }

                return handled;
            }

        });
        popupWindow.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.popup));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                GlobalVariables.o();
            }
        });

        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Always returned as true, so the WebView itself never navigates; each URL is
                // handled here.
                boolean result = true;

                // Recorded before any branch, so the long-click handler can read the URL even when
                // no branch below acts on it.
                webView.pendingAnchorUrl = url;

                GlobalVariables.p("\t\t\tshouldOverrideUrlLoading url " + url);

                // file URLs with the marker added by prefixAnchorLinks on SDK 19 and above are
                // in-chapter anchors, other file URLs name another chapter file, and anything else
                // goes to an external viewer.
                if (url.startsWith("file")) {
                    if (url.contains("(ANDROID_ANCHOR_V19)")) {
                        if (url.contains(".dontloadthisfile#")) {
                            // 18 is the length of ".dontloadthisfile#", so the key is everything
                            // after the hash: a URL ending in ".dontloadthisfile#n1" gives the key
                            // "n1".
                            String footnoteKey = url.substring(url.indexOf(".dontloadthisfile#") + 18);
                            if (!footnoteKey.equals("")) {
                                if (!"".equals(footnoteStore.getFootnoteDetail(footnoteKey))) {
                                    showFootnotePopup(footnoteStore.getFootnoteDetail(footnoteKey));
                                    // If currentPage changed since the touch began, onPageChanged
                                    // gets the page recorded when the touch arrived.
                                    if (currentPage != pageBeforeTouch) {
                                        GlobalVariables.o("onPageFinished scrollToPage call from " + currentPage);
                                        webView.activity.onPageChanged(pageBeforeTouch, webView);
                                    }
                                } else {
                                    // With no footnote text for the key, a link into the current
                                    // file is passed on as an anchor. jumpToAnchor only acts on
                                    // "lastColumn" and "firstPage".
                                    if (url != null && htmlFilePath != null && url.contains(htmlFilePath)) {
                                        GlobalVariables.o("shouldOverrideUrlLoading jump anchor same url: " + htmlFilePath);
                                        webView.jumpToAnchor(footnoteKey);

                                    }
                                }
                            }
                        }
                    } else {
                        // Only the last path segment, the file name, is handed to the activity to
                        // pick the chapter.
                        Uri uri = Uri.parse(url);
                        webView.activity.changeChapterFromUrl(uri.getLastPathSegment());

                    }

                } else {
                    // Non-file links open in another app through a VIEW intent.
                    webView.activity.startActivity(new Intent("android.intent.action.VIEW", Uri
                            .parse(url)));
                }
                return result;
            }


            @Override
            public void onPageStarted(WebView view,
                                      java.lang.String url,
                                      android.graphics.Bitmap favicon) {

                GlobalVariables.p("\t\t\tonPageStarted url " + url);

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {


                GlobalVariables.p("\t\t\tonPageFinished url " + url);

                // Repeats the footnote handling for URLs that reach this callback rather than
                // shouldOverrideUrlLoading; relative fragment links resolve against the
                // .dontloadthisfile base URL and so carry the same marker.
                if (url != null && url.contains(".dontloadthisfile#")) {
                    String footnoteKey = url.substring(url.indexOf(".dontloadthisfile#") + 18);
                    if (!footnoteKey.equals("")) {
                        if (!"".equals(footnoteStore.getFootnoteDetail(footnoteKey))) {
                            showFootnotePopup(footnoteStore.getFootnoteDetail(footnoteKey));
                            if (currentPage != pageBeforeTouch) {
                                GlobalVariables.o("onPageFinished scrollToPage call from " + currentPage);
                                webView.activity.onPageChanged(pageBeforeTouch, webView);
                            }
                        } else {
                            // A key without footnote text inside this chapter marks the width as
                            // known and puts the view back into the loading state with the
                            // progress bar shown.
                            if (url != null && htmlFilePath != null && url.contains(htmlFilePath)) {
                                GlobalVariables.o();
                                webView.contentWidthKnown = true;
                                webView.loading = true;
                                webView.setProgressVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                if (!contentWidthKnown) {
                    GlobalVariables.i();
                    // Passes the body scrollWidth and style width to HTMLOUT.getContentWidth,
                    // which does not use either value.
                    webView.loadUrl("javascript:window.HTMLOUT.getContentWidth(" +
                            "document.getElementsByTagName('body')[0].scrollWidth," +
                            "document.getElementsByTagName('body')[0].style.width" +
                            ");");
                }

                // Only loads whose URL contains htmlFilePath arm invalidate, copying the dp height
                // set during the HTML rewrite; any positive value lets the next draw with content
                // finish the load.
                if (url != null && htmlFilePath != null && url.contains(htmlFilePath)) {
                    //restore oncontentheightchanged needed stuff
                    controlWebViewHeight = webViewHeight;
                    GlobalVariables.n("onPageFinished " + url + " controllWebViewHeight " + controlWebViewHeight);
                }

                super.onPageFinished(view, url);

            }


        });
        // Only logs progress; no load state depends on it.
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                GlobalVariables.p("\t\t\tonProgressChanged newProgress " + progress);
                super.onProgressChanged(view, progress);
            }
        });

        // Set up View properties
        this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);

        // Padding is 2.5% of the screen width.
        pagePadding = (int) pixelsToDp(activity.getWindowManager().getDefaultDisplay().getWidth() * 0.025);

        // Without a file path footnoteStore stays null and nothing is loaded.
        if (this.htmlFilePath != null) {
            // Remove any footnotes from the processed html
            footnoteStore = new FootnoteExtractor();
            footnoteStore.processHtml(htmlSource);

            String resultHtml = ThaiHtmlFormatter.addEpubNamespace(footnoteStore.html);

            // On SDK 19 and above anchor links get the (ANDROID_ANCHOR_V19) marker and the
            // .dontloadthisfile suffix that shouldOverrideUrlLoading tests for.
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                resultHtml = ThaiHtmlFormatter.prefixAnchorLinks(resultHtml, "file://" + htmlFilePath + "(ANDROID_ANCHOR_V19).dontloadthisfile");
            }

            // Scale images to fit the page
            resultHtml = ThaiHtmlFormatter.scaleImages(resultHtml, this.htmlFilePath,
                    activity.getWindowManager().getDefaultDisplay().getWidth() - pagePadding * 5,
                    activity.getWindowManager().getDefaultDisplay().getHeight() - pagePadding * 2, getDensity());

            GlobalVariables.p("WWWWWW " + activity.getWindowManager().getDefaultDisplay().getWidth() + "HHHHHH " + activity.getWindowManager().getDefaultDisplay().getHeight());

            StringBuilder stringBuilder = new StringBuilder(resultHtml);
            GlobalVariables.n();

            GlobalVariables.n("sdk " + android.os.Build.VERSION.SDK_INT + " usingSvgFont " + usingSvgFont);

            // Styles are only injected, and the view size only converted, when the document has a
            // head end tag; otherwise webViewHeight and webViewWidth keep their earlier values.
            if (stringBuilder.toString().contains("</head>")) {

                webViewHeight = this.activity.getWindowManager().getDefaultDisplay().getHeight();
                webViewWidth = this.activity.getWindowManager().getDefaultDisplay().getWidth();

                // Line spacing grows with the font size step
                int fontStep = fontSize - 1;
                // Example: the default fontSize 2 gives step 1, so line spacing is 1.4 on a phone
                // and 2.05 on a tablet.
                float lineSpacing = GlobalVariables.isTablet(this.activity) ? 1.7F + fontStep * 0.35F : 1.2F + 0.2F * fontStep;

                // Inject the reader styles and scripts before </head>
                stringBuilder.insert(stringBuilder.indexOf("</head>"),
                        ThaiHtmlFormatter.buildScrollHtml(
                                pagePadding,
                                (int) pixelsToDp(webViewHeight * 0.9 * 0.09),
                                fontFamilyIndex,
                                usingSvgFont,
                                lineSpacing,
                                colorMode
                        ).toString());

                GlobalVariables.n("deviceDisplayHeught=" + webViewHeight +
                        ", webViewHeight=" + intPixelsToDp(webViewHeight) +
                        ", pageHeight=" + intPixelsToDp((int) ((double) webViewHeight - 10 - webViewHeight * 0.9 * 0.1))
                );

                // From here on, webViewHeight holds dp, not pixels. controlWebViewHeight and
                // jumpToAnchor use this dp value.
                webViewHeight = intPixelsToDp(webViewHeight);
                // tmp becomes the display width in whole dp, rounded up, and is then converted
                // back to pixels: 1080 pixels at 420 dpi is 411.43 dp, rounded up to 412 dp, which
                // is 1081.5 pixels.
                int tmp = (int) pixelsToDp(webViewWidth);
                GlobalVariables.o("1 ---- webViewWidth " + webViewWidth + ", tmp " + tmp + ", scaleDpi(webViewWidth) " + pixelsToDp(webViewWidth));

                if (tmp < pixelsToDp(webViewWidth)) {
                    tmp += 1;
                }
                webViewWidth = tmp * 100 / pixelsToDp((double) 100);
                GlobalVariables.o("2 ---- webViewWidth " + webViewWidth + ", tmp " + tmp + ", scaleDpi(webViewWidth) " + pixelsToDp(webViewWidth));

                tmp = (int) webViewWidth;
                // Catches floating-point rounding that leaves the converted width below the
                // display width: at 480 dpi, 1080 pixels is exactly 360 dp, and a round trip
                // landing just under 1080 becomes 1080.
                if (webViewWidth < activity.getWindowManager().getDefaultDisplay().getWidth()) {
                    webViewWidth = tmp + 1;
                }

                // At 420 dpi the 1081.5 pixel width above gives a page width of 412 dp.
                javaScriptPageWidth = pixelsToDp(webViewWidth);
                GlobalVariables.o("3 ---- webViewWidth " + webViewWidth + ", tmp " + tmp + ", scaleDpi(webViewWidth) " + pixelsToDp(webViewWidth));
                GlobalVariables.p("webViewWidth " + webViewWidth + " javaScriptPageWidth " + javaScriptPageWidth);

            } else {
                GlobalVariables.n();
            }
            GlobalVariables.n(stringBuilder.toString().length() + " trim " + stringBuilder.toString().trim());

            GlobalVariables.o();

            // The base URL is the chapter path plus .dontloadthisfile, so relative and fragment
            // links resolve to URLs that the handlers above recognise.
            loadDataWithBaseURL(
                    "file://" + htmlFilePath + ".dontloadthisfile",
                    ThaiHtmlFormatter.mapThaiGlyphs(stringBuilder.toString()), "text/html", "utf-8", null);

        }

        // On older devices turn a long-press on a link into a click.
        this.setOnLongClickListener(new OnLongClickListener() {

            // Returns true for every long press, marking it handled; below SDK 19 a press on a
            // link is replayed as a D-pad click instead.
            @Override
            public boolean onLongClick(View v) {

                GlobalVariables.p();

                WebView webView = (WebView) v;
                EpubReaderLightModeWebView.HitTestResult hitTestResult = webView.getHitTestResult();


                if ((android.os.Build.VERSION.SDK_INT) < 19
                        && (hitTestResult.getType() == EpubReaderLightModeWebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                        || hitTestResult.getType() == EpubReaderLightModeWebView.HitTestResult.SRC_ANCHOR_TYPE
                        || hitTestResult.getType() == EpubReaderLightModeWebView.HitTestResult.ANCHOR_TYPE)) {
                    GlobalVariables.p();
                    webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)); //These simulate a click (down key then up key)
                    webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
                    // If the URL last seen by shouldOverrideUrlLoading is a footnote link, its
                    // text is shown as a short toast; clearing it afterwards stops a later long
                    // press from showing the same note.
                    if (pendingAnchorUrl != null && pendingAnchorUrl.contains(".dontloadthisfile#")) {
                        String footnoteKey = pendingAnchorUrl.substring(pendingAnchorUrl.indexOf(".dontloadthisfile#") + 18);
                        if (!"".equals(footnoteKey)) {
                            Toast.makeText(getContext(), footnoteStore.getFootnoteDetail(footnoteKey), Toast.LENGTH_SHORT).show();
                        }
                    }

                    pendingAnchorUrl = null;
                }

                return true;
            }
        });
    }


    /**
     * The argument is an anchor key, and only "lastColumn" and "firstPage" have an effect. Each
     * target is queued before scrollTo, so onScrollChanged can undo a reset to the top. Example:
     * content height 3000 and webViewHeight 640 at density 2 scroll to (3000 - 640) * 2 = 4720.
     */
    @Override
    public final void jumpToAnchor(final String anchor) {
        GlobalVariables.i("EpubReaderLightModeWebView jumpToAnchor '" + anchor + "' " + "lastColumn".equals(anchor));

        if ("lastColumn".equals(anchor)) {
            GlobalVariables.i("EpubReaderLightModeWebView LAST_PAGE Y " + lastContentHeight + " :: " + webViewHeight + " :: " + GlobalVariables.dpToPx(1f, activity));
            // If invalidate has not yet stored a content height, lastContentHeight is 0 and the
            // target is negative: (0 - 640) * 2 gives -1280.
            int lastColumnY = (int) ((lastContentHeight - webViewHeight) * getResources().getDisplayMetrics().density);
            addScrollPosition(lastColumnY);
            scrollTo(0, lastColumnY);

        } else if ("firstPage".equals(anchor)) {
            GlobalVariables.i();

            addScrollPosition(0);
            scrollTo(0, 0);
        }
    }


    @Override
    public final void stopAutoFocusing() {
    }

    @Override
    public final void applyFontSize(int fontSizeIndex) {

    }


    /**
     * Needs openBook to have created the popup; before that the call does nothing.
     */
    public final void showFootnotePopup(String text) {
        if (popupWindow != null && activity != null) {
            popupTextView.setText(text.trim());
            popupTextView.setDrawingCacheEnabled(true);
            if (GlobalVariables.isTablet(activity)) {
                // setTextSize(float) takes scaled pixels and setPadding takes pixels, so tablets
                // get larger text and a 30 pixel inner margin.
                popupTextView.setTextSize(30f);
                popupTextView.setPadding(30, 30, 30, 30);

            }
            if (popupWindow.getBackground() == null) {
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
            }

            int popupWidth;
            // Example: a 1920 pixel wide landscape display gives a 1152 pixel popup; a 1080 pixel
            // portrait display gives 972.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                popupWidth = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.6);
            } else {
                popupWidth = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.9);
            }
            popupWindow.setWidth(popupWidth);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

            popupWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
        }

    }

    /**
     * Registered as HTMLOUT in openBook; page scripts call its methods on a WebView thread rather
     * than the main thread.
     */
    class JavaScriptInterface {
        private EpubReaderLightModeWebView webView;

        JavaScriptInterface(EpubReaderLightModeWebView webView, String path) {

            this.webView = webView;
        }

        @JavascriptInterface
        public void getScrollXY(int x, int y) {
            // Divides the scroll offset by the page number: x 2160 on currentPage 3 gives a page
            // width of 720; on page 0 the old width is kept, avoiding a division by zero.
            if (currentPage != 0) {
                javaScriptPageWidth = x / (double) currentPage;
            }

            GlobalVariables.q("currentPage " + currentPage + " Result getScrollXY from javascript: x = " + x + ", y = " + y + " >> javaScriptPageWidth = " + javaScriptPageWidth);
        }

        @JavascriptInterface
        public void getContentWidth(String result, String s1) {
            activity.webViewTag(webView);
            // Scroll position in page widths, only logged: scrollX 2160 with a 1080 width gives
            // 2.0.
            double scroll_x = webView.getScrollX() / webView.webViewWidth;

            GlobalVariables.o("JavaScriptInterface getContentWidth scroll_x:" + scroll_x);
        }
    }

    @Override
    public final void releaseChapter() {
    }

    @Override
    public final void reloadWithColorMode(int colorIndex) {
    }

    /**
     * Loads about:blank through the overridden loadUrl, so a call from another thread is posted to
     * the UI thread.
     */
    @Override
    public void clearView() {
        loadUrl("about:blank");
    }

    @Override
    public final void setBrightness(int brightness) {
    }

    @Override
    public final void goToPage(int targetPage) {
    }

    /**
     * Runs on every redraw, but the check only passes after onPageFinished has armed
     * controlWebViewHeight and the content height is positive; resetting it to -1 stops later
     * redraws from calling onChapterChanged again until the next arming.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        // Once a loaded page reports its content height, remember it
        // and let the activity preload.
        int invalidatedWebViewHeight = getContentHeight();
        GlobalVariables.n("EpubReaderWebView " + this.hashCode() + " invalidate invalidatedWebViewHeight: " + invalidatedWebViewHeight + ", controllWebViewHeight " + controlWebViewHeight + ", webViewHeight " + webViewHeight);

        if (invalidatedWebViewHeight > 0 && controlWebViewHeight > 0) {
            controlWebViewHeight = -1;

            // Saved for jumpToAnchor("lastColumn").
            lastContentHeight = invalidatedWebViewHeight;

            // Clearing loading turns on the gesture handling in onTouchEvent.
            loading = false;

            setProgressVisibility(View.INVISIBLE);

            GlobalVariables.q("EpubReaderWebView " + this.hashCode() + " invalidate call mActivity.preLoadChapter");
            activity.onChapterChanged();
        }
    }

    @Override
    public void loadUrl(final String url) {

        GlobalVariables.l("WebView loadUrl: " + url);
        // Below SDK 11 every call goes straight to the WebView; from 11 on, calls made off the
        // main thread are posted to the UI thread.
        if (android.os.Build.VERSION.SDK_INT >= 11 && Looper.myLooper() != Looper.getMainLooper()) {

            GlobalVariables.k("WebView loadUrlOnUiThread: " + url);

            //post the runnable instead of swapping between loadUrl and super.loadUrl
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // By the time this runs the current looper is the main one, so the recursive
                    // call takes the super.loadUrl branch.
                    loadUrl(url);
                }
            });

        } else {
            GlobalVariables.l("WebView super.loadUrl: " + url);
            super.loadUrl(url);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The deltas are only logged.
        int x = l - oldl;
        int y = t - oldt;

        GlobalVariables.j("onScrollChanged x:" + x + ", y:" + y);
        // Since t is 0, oldt - t is the offset just left. Example: after jumpToAnchor queued 4720,
        // a jump from 4720 to 0 removes "4720" and scrolls back to 4720; a second jump to the top
        // is not undone because the entry is gone.
        if (t == 0) {
            // Undo a jump back to the top that matches a queued scroll position.
            GlobalVariables.i("onScrollChanged back to top check '" + (oldt - t) + "'");
            if (scrollPositionQueue != null && scrollPositionQueue.contains("" + (oldt - t))) {
                GlobalVariables.i("onScrollChanged scrollPositionQueue remove " + (oldt - t));
                scrollPositionQueue.remove("" + (oldt - t));
                GlobalVariables.l();
                scrollTo(oldl, oldt);
            }
        }

    }


    /**
     * The WebView handles every event first; this method only adds gestures, returning true for
     * non-move events once loading is over and false otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // Saved before the WebView handles the event, so link handlers triggered by this touch can
        // tell whether the page changed.
        pageBeforeTouch = currentPage;

        GlobalVariables.n("Check" + activity.webViewTag(this));

        super.onTouchEvent(event);

        activity.webViewTag(this);
        GlobalVariables.o("isLoading " + loading + ", changeTextSizeAfterLoad " + changeTextSizeAfterLoad);

        if (!loading) {

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                GlobalVariables.n("MotionEvent.ACTION_MOVE on currentPage = " + (currentPage + 1) + "/" + pageCount);
                float y = event.getY();

                GlobalVariables.q("actionMoveThreshold: " + actionMoveThreshold);
                // The distance is measured against the view width, not its height: with
                // webViewWidth 1080 and threshold 0.05 the finger must move 54 pixels. Dragging
                // down asks for direction -1 and dragging up for +1.
                if (y > (touchDownY + webViewWidth * actionMoveThreshold)) {
                    GlobalVariables.k();

                    // Only drags that left the scroll position unchanged since ACTION_DOWN count
                    // as a text-size gesture.
                    if (touchDownScrollY == getScrollY()) {
                        GlobalVariables.l();
                        movingDirection = -1;
                        activity.changeTextSize(movingDirection);
                    }
                } else if (y < (touchDownY - webViewWidth * actionMoveThreshold)) {
                    GlobalVariables.k();
                    if (touchDownScrollY == getScrollY()) {
                        GlobalVariables.l();
                        movingDirection = 1;
                        activity.changeTextSize(movingDirection);
                    }
                }

            } else {
                // Sets the baseline that the move checks compare against and clears the changed
                // flag.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    movingDirection = 0;
                    touchDownY = event.getY();
                    touchDownScrollY = getScrollY();
                    changed = false;
                    GlobalVariables.l("onTouchEvent ACTION_DOWN oldScrollY " + touchDownScrollY);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                }
                result = true;
            }

        }

        return result;
    }

    @Override
    public void scrollTo(int l, int t) {
        GlobalVariables.i("EpubReaderLightModeWebView scrollTo x " + l + " y " + t);
        super.scrollTo(l, t);
    }
}
