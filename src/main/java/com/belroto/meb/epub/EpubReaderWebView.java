/*
 * Displays one EPUB chapter in a WebView that lays the text out wider than the screen, with one
 * screen width per page, and turns pages by horizontal scroll position. openBook prepares the
 * chapter HTML by extracting footnotes, rewriting links, scaling images and injecting column
 * styling. It then loads the HTML, and each finished load asks the page script for the body
 * scrollWidth. That value returns through JavaScriptInterface.getContentWidth, which sets
 * pageCount, restores or remaps currentPage and starts the focus loop. Touch handling and the
 * gesture listener turn drags, edge taps and flings into EpubReaderActivity.startScrollPage calls,
 * while scrollTo and onScrollChanged block scrolls that run against the current movement or skip
 * pages. autoFocusRunnable repeats every 50 ms on handler while this view is active, recomputing
 * currentPage from the scroll offset and reporting pages to the activity.
 */
package com.belroto.meb.epub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.File;
import java.util.ArrayList;

import unnamed.AppConfig;
import unnamed.FootnoteExtractor;
import unnamed.ThaiHtmlFormatter;

/**
 * Suppresses the lint warning for overriding onTouchEvent without calling performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class EpubReaderWebView extends MebEpubWebView {


	/**
	 * Each constructor casts the context to EpubReaderActivity, so building this view in any other
	 * context throws ClassCastException; openBook later replaces the reference with the activity
	 * it is given.
	 */
	public EpubReaderWebView(Context context) {
		super(context);
		activity = (EpubReaderActivity) context;
	}

	public EpubReaderWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (EpubReaderActivity) context;
	}

	public EpubReaderWebView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		activity = (EpubReaderActivity) context;
	}

	EpubReaderActivity activity;
	private GestureDetector gestureDetector;
	/**
	 * Set once a drag passes the chapter threshold without passing the page threshold; it stops
	 * fling, scroll and middle-tap handling until the next ACTION_DOWN.
	 */
	private boolean isChapterSwiping = false;
	/**
	 * When true, the next autoFocusRunnable tick snaps to currentPage, and scrollTo lets a scroll
	 * through even if it runs against movingDirection.
	 */
	private boolean isInitialScroll = true;
	/**
	 * True only while getContentWidth remaps currentPage, so the focus loop does not recompute the
	 * page from a stale scroll offset meanwhile.
	 */
	private boolean isRestoringPage = false;
	/**
	 * Set after a saved position is restored; the next autoFocusRunnable tick scrolls to that page
	 * and clears it, and scrollTo does not block that scroll.
	 */
	private boolean isJumpedToLastPage = false;
	/**
	 * Set by jumpToAnchor("lastColumn"); after the font pass completes, getContentWidth moves
	 * currentPage to the last page and clears it.
	 */
	private boolean isJumpingToLastPage = false;
	/**
	 * False while the scroll offset is not exactly currentPage * webViewWidth; the focus loop sets
	 * it true once they match.
	 */
	private boolean isPageStable = true;
	/**
	 * Set when a drag passes moveThreshold; while set, scrollTo does not adopt a page from a
	 * nonzero x.
	 */
	private boolean isPageScrolling = false;
	private boolean isTouching = false;
	/**
	 * Set by a left-edge tap on page 1 so scrollTo allows the move to x 0; cleared when the focus
	 * loop sees page 0.
	 */
	private boolean isGoingToFirstPage = false;
	private boolean isAutoFocusing = false;
	/**
	 * Set by onPageFinished for a link inside the same chapter; the next scrollTo turns its x into
	 * a page jump and clears it.
	 */
	boolean isAnchorJump = false;

	/**
	 * Path of the shown chapter, null once releaseChapter runs; JavaScriptInterface compares its
	 * own path to this one to drop stale results.
	 */
	String htmlPath;
	String lastUrl;
	private String contentId;
	/**
	 * Fraction of webViewWidth a drag must travel before it turns a page; openBook divides it by
	 * the width/height ratio in landscape.
	 */
	private double moveThreshold = 0.05;
	private double chapterMoveThreshold = 0.05;
	/**
	 * Side margin in dp, equal to 2.5% of the screen width; with a 1080 px screen at 480 dpi this
	 * gives (int) 9.0 = 9.
	 */
	private int margin;
	/**
	 * Body scrollWidth last reported by the page script, or -1 until the first report after
	 * openBook.
	 */
	private int contentWidth = -1;
	private float touchDownX = 0.0f;
	private LayoutInflater layoutInflater;
	/**
	 * Page shown when the latest touch began; after a footnote popup opens, the view returns to
	 * this page if link navigation moved it.
	 */
	public int anchorPage = 0;
	private int lastScrollX = 0;
	/**
	 * Page that goToPage is scrolling to, or -1; while it is set, onScrollChanged does not filter
	 * scrolls.
	 */
	private int jumpTargetPage = -1;
	private boolean isChangingFont = false;
	/**
	 * previousPageCount and previousPage record the position before a font or colour reload, so
	 * the new page is chosen at the same fraction of the chapter.
	 */
	private int previousPageCount = -1;
	private int previousPage = -1;
	private int invalidatedHeight = 0;
	/**
	 * webViewHeight recorded when the chapter finishes loading; invalidate resets it to -1 once
	 * the content height comes within 1 of it.
	 */
	int controlHeight = -1;
	/**
	 * scrollX values, stored as strings, that onScrollChanged lets through once before removing
	 * them.
	 */
	private ArrayList<String> ignoredScrollXs;
	/**
	 * Page width in the page script's units, used to compute the gotoPage offset; getScrollXY
	 * recalibrates it from the measured scroll position.
	 */
	private double javaScriptPageWidth = 0;
	/**
	 * True while a focus run is posted or scheduled; startAutoFocusing does nothing while it is
	 * set.
	 */
	private boolean isFocusStarted = false;
	private int scrollRetryCount = 0;

	FootnoteExtractor footnotes;
	private double screenRatio;

	/**
	 * Does nothing if there is no progress bar or if it already has the requested visibility.
	 */
	final void setProgressVisibility(final int visibility) {

		if (progressBar != null
				&& progressBar.getVisibility() != visibility)
			progressBar.setVisibility(visibility);
	}

	/**
	 * Converts pixels to dp as 160 * px / densityDpi; 1080 px at 420 dpi gives 411.43.
	 */
	@Override
	public final double pixelsToDp(double pixels) {

		Activity context = (Activity) getContext();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		return 160d * pixels / displaymetrics.densityDpi;
	}

	/**
	 * Returns pageCount unless it is 0; otherwise it returns currentPage, or -1 when both are 0.
	 */
	@Override
	public final int getChapterPageCount() {

		return (pageCount != 0) ? pageCount : (currentPage != 0) ? currentPage
				: -1;
	}

	/**
	 * Reloads only when the family changes. The current page and page count are saved, and a
	 * snapshot covers the reload, so the remap in getContentWidth and autoFocusRunnable can keep
	 * the same relative position. For example, page 10 of 40 becomes page 12 of 50.
	 */
	@Override
	public final void reloadWithFontFamily(int fontFamily) {

		if (fontFamily != this.fontFamilyIndex) {
			(this).fontFamilyIndex = fontFamily;
			loading = true;
			setProgressVisibility(View.VISIBLE);
			isChangingFont = true;
			previousPageCount = pageCount;
			previousPage = currentPage;
			activity.showPageSnapshot();
			openBook(activity, htmlPath, contentId, progressBar, chapterIndex);
		}

	}

	/** a font picked while a chapter is shown reloads it in that font (reloadWithFontFamily above); before that it is only kept */
	@Override
	public void setFontFamilyIndex(int index) {
		if (htmlPath == null)
			super.setFontFamilyIndex(index);
		else
			reloadWithFontFamily(index);
	}

	@Override
	public void jumpToAnchor(String anchor) {

		// An empty or null anchor does nothing; "firstPage" scrolls directly, "lastColumn" asks
		// the script for its last page, and any other name is treated as an element anchor.
		if (anchor != null && !"".equals(anchor)) {

			new StringBuilder("Check").append(activity.webViewTag(this));
			new StringBuilder(" Jump to ").append(anchor);
			GlobalVariables.logDebug();
			if (anchor.equals("firstPage")) {
				scrollToPage(0);
			} else if (anchor.equals("lastColumn")) {
				new StringBuilder("Jump to ").append(anchor);
				GlobalVariables.logTrace();
				isJumpingToLastPage = true;
				this
						.loadUrl("javascript:gotoLastPage("
								+ pixelsToDp(webViewWidth) + ");");
			} else {
				String anchorLiteral = toJavaScriptStringContent(Uri.decode(anchor));
				if (Build.VERSION.SDK_INT < 11) {
					this
							.loadUrl("javascript:gotoAnchor('"
									+ anchorLiteral
									+ "',"
									+ pixelsToDp(webViewWidth)
									+ ","
									+ intPixelsToDp(10000) + ");");
				} else {
					this
							.loadUrl("javascript:gotoAnchorVer3('"
									+ anchorLiteral
									+ "',"
									+ pixelsToDp(webViewWidth)
									+ ","
									+ intPixelsToDp(10000) + ");");
				}
			}
		}
	}

	private static String toJavaScriptStringContent(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	/**
	 * Removes any pending focus run and clears isFocusStarted, so the next startAutoFocusing posts
	 * a new run.
	 */
	@Override
	public void stopAutoFocusing() {
		new StringBuilder("Check").append(activity.webViewTag(this));
		new StringBuilder("webview stopAutoFocusing ").append(autoFocusRunnable.hashCode());
		GlobalVariables.logDebug();
		handler.removeCallbacks(autoFocusRunnable);
		isFocusStarted = false;
	}

	/**
	 * Applies the size index as a scale and then asks for the content width again, so
	 * getContentWidth recounts pages at the new size. For example, index 3 gives 1.2 + 2 * 0.2 =
	 * 1.6 on a phone and 1.7 + 2 * 0.35 = 2.4 on a tablet.
	 */
	@Override
	public final void applyFontSize(int fontSize_Index) {
		new StringBuilder("check").append(activity.webViewTag(this));
		new StringBuilder("changeTextSize ").append(fontSize_Index);
		GlobalVariables.logDebug();

		(this).fontSize = fontSize_Index;
		loading = true;
		float newFontScale;

		if (GlobalVariables.isTablet(activity)) {
			newFontScale = 1.7f + (fontSize_Index - 1) * 0.35f;
		} else {
			newFontScale = 1.2f + (fontSize_Index - 1) * 0.2f;
		}

		this.loadUrl("javascript:setFontSize(" + newFontScale + ");");

		isInitialScroll = false;
		this.loadUrl("javascript:window.HTMLOUT.getContentWidth(document.getElementsByTagName('body')[0].scrollWidth,document.getElementsByTagName('body')[0].style.width);");
	}

	/**
	 * Works only after openBook has created popupWindow; the popup is centred on this view and
	 * sized to 60% of the screen width in landscape or 90% in portrait.
	 */
	public final void showFootnotePopup(String content) {
		if (popupWindow != null && activity != null) {

			popupTextView.setText(content.trim());
			popupTextView.setDrawingCacheEnabled(true);
			if (GlobalVariables.isTablet(activity)) {
				popupTextView.setTextSize(30);
				popupTextView.setPadding(30, 30, 30, 30);
			}
			// openBook sets a popup drawable; this replacement is used only if the background has
			// been cleared, so the window still has a background.
			if (popupWindow.getBackground() == null) {
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
			}


			int width;
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				width = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.6);
			} else {
				width = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.9);
			}

			popupWindow.setWidth(width);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

			popupWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * After this, getContentWidth ignores any late report from the old chapter, and
	 * setFontFamilyIndex only stores the index.
	 */
	@Override
	public final void releaseChapter() {
		contentId = null;
		htmlPath = null;
		handler.removeCallbacks(autoFocusRunnable);
		System.gc();
	}

	/**
	 * Reloads the chapter in the new colour mode and reuses the font-change path, so the page is
	 * remapped proportionally and the snapshot is shown until the reload ends.
	 */
	@Override
	public final void reloadWithColorMode(int colorIndex) {

		if (colorIndex != this.colorMode) {
			this.colorMode = colorIndex;

			loading = true;
			setProgressVisibility(View.VISIBLE);
			this.isChangingFont = true;
			this.previousPageCount = pageCount;
			this.previousPage = currentPage;

			activity.showPageSnapshot();
			openBook(activity, htmlPath, contentId, progressBar, chapterIndex);

		}

	}

	@Override
	public void clearView() {
		this.loadUrl("about:blank");
	}

	/**
	 * Density factor as densityDpi / 160, for example 480 dpi gives 3.0.
	 */
	@Override
	public final double getDensity() {

		double density = 0;

		Activity context = (Activity) getContext();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		density = ((1d * displaymetrics.densityDpi) / 160);
		return density;

	}

	/**
	 * Resets all per-chapter state, installs the script bridge, popup, clients and listeners, then
	 * loads the prepared HTML. Page counting happens later, when the page script reports its
	 * width.
	 */
	@Override
	public final void openBook(Activity activity, String filePath, String contentId,
			ProgressBar progressBar, int chapterIndex) {
		(this).chapterIndex = chapterIndex;
		// While this is true, the first width report reapplies the font size and the second one
		// ends the font pass; touches are ignored until then.
		changeTextSizeAfterLoad = true;

		this.isJumpingToLastPage = false;
		new StringBuilder("changeTextSizeAfterLoad: ").append(changeTextSizeAfterLoad);
		GlobalVariables.logTrace();

		new StringBuilder("htmlfile location: ").append(filePath);
		GlobalVariables.logDebug();

		if (Build.VERSION.SDK_INT > 15) {
			GlobalVariables.logEvent();
			this.clearView();
		}
		if (Build.VERSION.SDK_INT > 16) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		this.setDrawingCacheEnabled(true);
		// Stops the focus loop before the state it reads is reset.
		stopAutoFocusing();

		this.activity = (EpubReaderActivity) activity;
		gestureDetector = new GestureDetector(this.activity,
				gestureListener);
		// pageCount stays -1 until getContentWidth reports a nonzero count.
		pageCount = -1;

		if (progressBar == null) {
			(this).progressBar = new ProgressBar(activity);
		} else {
			(this).progressBar = progressBar;
		}

		changed = false;
		isChapterSwiping = false;
		contentWidth = -1;

		loading = true;
		htmlPath = filePath;
		// The trimmed id is stored, but processHtml below receives the untrimmed contentId
		// argument.
		this.contentId = contentId.trim();
		controlHeight = -1;
		invalidatedHeight = 0;

		if (isChangingFont) {
			currentPage = previousPage;
			this.activity.onPageChanged(currentPage, this);
		} else {
			if (this.activity.getPendingPage() != -1) {
				// placeholder page; the saved position is applied in getContentWidth
				currentPage = 7;
			} else {
				currentPage = 0;
			}
		}

		if (GlobalVariables.isTablet(this.activity)) {
			moveThreshold = 0.05;
			chapterMoveThreshold = 0.05;
		} else {
			moveThreshold = 0.05;
			chapterMoveThreshold = 0.05;
		}
		// The ratio adjusts the drag thresholds in landscape: a 1920x1080 screen gives 1.78, so
		// 0.05 becomes about 0.028 of the width.
		screenRatio = (double) this.activity.getWindowManager().getDefaultDisplay().getWidth() / (double) this.activity.getWindowManager().getDefaultDisplay().getHeight();
		new StringBuilder("resolutionScale: ").append(this.activity.getWindowManager().getDefaultDisplay().getWidth()).append("/")
				.append(this.activity.getWindowManager().getDefaultDisplay().getHeight()).append("=").append(screenRatio);
		GlobalVariables.logTrace();

		if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			moveThreshold = moveThreshold / screenRatio;
			chapterMoveThreshold = chapterMoveThreshold / screenRatio;
		}

		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);

		// The name HTMLOUT matches the window.HTMLOUT calls in this class; each open binds a new
		// interface to filePath.
		this
				.addJavascriptInterface(new JavaScriptInterface(filePath),
						"HTMLOUT");

		layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupLayout = (RelativeLayout) layoutInflater
				.inflate(R.layout.footnotepopuplayout, null, false);
		popupTextView = (TextView) popupLayout
				.findViewById(R.id.popupTextview);

		popupWindow = new PopupWindow(popupLayout, 400, 300, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// Only touches outside the popup dismiss it; all other touches are passed on.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					ret = true;
				}
				return ret;
			}

		});
		popupWindow.setBackgroundDrawable(this.activity.getResources().getDrawable(
				R.drawable.popup));
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				GlobalVariables.logInfo();
			}
		});

		this.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				new StringBuilder("\t\t\tonPageFinished url ").append(url);
				GlobalVariables.logVerbose();

				// The 18 characters of ".dontloadthisfile#" are skipped, so
				// "…ch1.html.dontloadthisfile#n3" yields "n3".
				if (url != null && url.contains(".dontloadthisfile#")) {
					String jumpTo = url.substring(url
							.indexOf(".dontloadthisfile#") + 18);
					if (!jumpTo.equals("")) {
						// A known footnote opens as a popup, and the view returns to the page
						// where the touch began. Any other target inside this chapter is treated
						// as an anchor jump, handled by the next scrollTo.
						if (!"".equals(footnotes.getFootnoteDetail(jumpTo))) {
							showFootnotePopup(footnotes
									.getFootnoteDetail(jumpTo));
							if (currentPage != anchorPage) {
								new StringBuilder("onPageFinished scrollToPage call from ").append(currentPage);
								GlobalVariables.logInfo();
								scrollToPage(anchorPage);
								EpubReaderWebView.this.activity.onPageChanged(anchorPage, EpubReaderWebView.this);
							}
						} else {
							if (url != null && htmlPath != null
									&& url.contains(htmlPath)) {
								GlobalVariables.logInfo();
								isAnchorJump = true;
								loading = true;
								setProgressVisibility(View.VISIBLE);
							}
						}
					}

				}
				// Asks for a fresh content width after each load, unless an anchor jump is
				// pending.
				if (!isAnchorJump) {
					GlobalVariables.logStatus();
					EpubReaderWebView.this
							.loadUrl("javascript:window.HTMLOUT.getContentWidth(document.getElementsByTagName('body')[0].scrollWidth,document.getElementsByTagName('body')[0].style.width);");

				}
				// Only loads whose URL contains the chapter path record controlHeight and report a
				// chapter change to the activity.
				if (url != null && htmlPath != null && url.contains(htmlPath)) {
					controlHeight = webViewHeight;
					new StringBuilder("onPageFinished ").append(url).append(" controllWebViewHeight ").append(controlHeight);
					GlobalVariables.logDebug();
					EpubReaderWebView.this.activity.onChapterChanged();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				new StringBuilder("\t\t\tonPageStarted url ").append(url);
				GlobalVariables.logVerbose();

				super.onPageStarted(view, url, favicon);
			}



			// Always returns true, so the WebView never navigates by itself. Marked file links
			// either show a footnote or jump to an anchor, other file links change chapter by
			// their last path segment, and non-file links open through an ACTION_VIEW intent.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				lastUrl = url;
				new StringBuilder("\t\t\tshouldOverrideUrlLoading url ").append(url);
				GlobalVariables.logVerbose();
				if (url.startsWith("file")) {
					if (url.contains("(ANDROID_ANCHOR_V19)")) {

						if (url.contains(".dontloadthisfile#")) {
							String jumpTo = url.substring(url
									.indexOf(".dontloadthisfile#") + 18);
							if (!jumpTo.equals("")) {
								if (!"".equals(footnotes
										.getFootnoteDetail(jumpTo))) {
									showFootnotePopup(footnotes
											.getFootnoteDetail(jumpTo));
									if (currentPage != anchorPage) {
										new StringBuilder("onPageFinished scrollToPage call from ").append(currentPage);
										GlobalVariables.logInfo();
										scrollToPage(anchorPage);
										EpubReaderWebView.this.activity.onPageChanged(anchorPage, EpubReaderWebView.this);
									}
								} else {
									if (url != null && htmlPath != null
											&& url.contains(htmlPath)) {
										new StringBuilder("shouldOverrideUrlLoading jump anchor same url: ").append(htmlPath);
										GlobalVariables.logInfo();
										// jumpTo is still percent-encoded; jumpToAnchor decodes
										// it.
										jumpToAnchor(jumpTo);
									}
								}
							}
						}
					} else {
						Uri uri = Uri.parse(url);
						String fileName = uri.getLastPathSegment();
						EpubReaderWebView.this.activity
								.changeChapterFromUrl(fileName);

					}
				} else {
					Uri uriUrl = Uri.parse(url);
					Intent launchBrowser = new Intent(
							Intent.ACTION_VIEW, uriUrl);
					EpubReaderWebView.this.activity
					.startActivity(launchBrowser);
				}

				return true;
			}

		});

		this.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				new StringBuilder("\t\t\tonProgressChanged newProgress ").append(newProgress);
				GlobalVariables.logVerbose();
				super.onProgressChanged(view, newProgress);
			}

		});

		this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		// pixelsToDp of 2.5% of the screen width, truncated to whole dp.
		margin = (int) pixelsToDp(activity.getWindowManager().getDefaultDisplay().getWidth() * 0.025);
		// With a null path, no HTML is prepared or loaded; only the listeners below are set.
		if (filePath != null) {
			footnotes = new FootnoteExtractor();
			footnotes.processHtml(contentId);
			String html = footnotes.html;
			html = ThaiHtmlFormatter.addEpubNamespace(html);
			if (Build.VERSION.SDK_INT >= 19) {
				// On API 19 and later, anchor links are rewritten against a base that carries the
				// ANDROID_ANCHOR_V19 and .dontloadthisfile markers, which shouldOverrideUrlLoading
				// checks for.
				html = ThaiHtmlFormatter.prefixAnchorLinks(html, "file://" + filePath + "(ANDROID_ANCHOR_V19)" + ".dontloadthisfile");
			}
			// Images are fitted into the screen minus five margins across and two margins down.
			html = ThaiHtmlFormatter.scaleImages(html, filePath, activity.getWindowManager().getDefaultDisplay().getWidth() - margin * 5, activity.getWindowManager().getDefaultDisplay().getHeight() - margin * 2, getDensity());

			new StringBuilder("WWWWWW ").append(activity.getWindowManager().getDefaultDisplay().getWidth())
					.append("HHHHHH ").append(activity.getWindowManager().getDefaultDisplay().getHeight());
			GlobalVariables.logVerbose();

			StringBuilder html2 = new StringBuilder();
			html2.append(html);
			GlobalVariables.logDebug();

			boolean usingSvgFont = EpubReaderWebView.usingSvgFont;
			new StringBuilder("sdk ").append(Build.VERSION.SDK_INT).append(" usingSvgFont ").append(usingSvgFont);
			GlobalVariables.logDebug();

			// Column styling, the trailing marker and the width calibration apply only when the
			// HTML has a </head>; otherwise it is loaded as it is.
			if (html2.toString().contains("</head>")) {

				webViewHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
				webViewWidth = activity.getWindowManager().getDefaultDisplay().getWidth();

				float newFontScale;
				if (GlobalVariables.isTablet(this.activity)) {
					newFontScale = 1.7f + (fontSize - 1) * 0.35f;
				} else {
					newFontScale = 1.2f + (fontSize - 1) * 0.2f;
				}

				html2.insert(html2.indexOf("</head>"),
						ThaiHtmlFormatter.buildColumnHtml(
								margin, intPixelsToDp(webViewHeight), margin, (int) webViewWidth - margin * 2, (int) pixelsToDp(webViewHeight * 0.9 * 0.09),
								fontFamilyIndex, usingSvgFont, newFontScale, colorMode).toString());

				// Appends an empty paragraph with id lastColumn as the final body element.
				html2.insert(html2.indexOf("</body>"), "<p id = " + "\"" + "lastColumn" + "\" ></p>");

				new StringBuilder("deviceDisplayHeught=").append(webViewHeight).append(", webViewHeight=").append(intPixelsToDp(webViewHeight))
						.append(", pageHeight=").append(intPixelsToDp((int) ((webViewHeight - 10) - (webViewHeight * 0.9 * 0.1))));
				GlobalVariables.logDebug();

				// From here on, webViewHeight is in dp, while webViewWidth stays in pixels.
				webViewHeight = intPixelsToDp(webViewHeight);

				// Rounds the page width up to whole dp and converts it back to pixels. For 1080 px
				// at 420 dpi: 411.43 dp becomes 412, and 412 * 100 / 38.095 = 1081.5 px, which is
				// not below 1080 and so stays. javaScriptPageWidth then becomes 412.0.
				int tmp = (int) pixelsToDp(webViewWidth);
				new StringBuilder("1 ---- webViewWidth ").append(webViewWidth).append(", tmp ").append(tmp)
						.append(", scaleDpi(webViewWidth) ").append(pixelsToDp(webViewWidth));
				GlobalVariables.logInfo();
				if (tmp < pixelsToDp(webViewWidth)) tmp += 1;
				webViewWidth = ((tmp * 100) / pixelsToDp(100));
				new StringBuilder("2 ---- webViewWidth ").append(webViewWidth).append(", tmp ").append(tmp)
						.append(", scaleDpi(webViewWidth) ").append(pixelsToDp(webViewWidth));
				GlobalVariables.logInfo();

				tmp = (int) webViewWidth;
				if (webViewWidth < activity.getWindowManager().getDefaultDisplay().getWidth()) webViewWidth = tmp + 1;
				javaScriptPageWidth = pixelsToDp(webViewWidth);
				new StringBuilder("3 ---- webViewWidth ").append(webViewWidth).append(", tmp ").append(tmp)
						.append(", scaleDpi(webViewWidth) ").append(pixelsToDp(webViewWidth));
				GlobalVariables.logInfo();

				new StringBuilder("CheckwebViewWidth ").append(this.hashCode());
				new StringBuilder("webViewWidth ").append(webViewWidth).append(" javaScriptPageWidth ").append(javaScriptPageWidth);
				GlobalVariables.logVerbose();
			} else {
				GlobalVariables.logDebug();
			}
			new StringBuilder().append(html2.toString().length()).append(" trim ").append(html2.toString().trim());
			GlobalVariables.logDebug();
			GlobalVariables.logInfo();
			// Deletes an existing log.txt under the meb folder of AppConfig.sdCardDir before each
			// load.
			File log = new File(AppConfig.sdCardDir + "/meb" + "/log.txt");
			if (log.exists()) {
				GlobalVariables.deleteFileSafely(log);
			}
			// The base URL is the chapter path plus ".dontloadthisfile", so links within the page
			// come back as ".dontloadthisfile#name", the form that onPageFinished and the
			// long-click handler look for.
			this.loadDataWithBaseURL("file://" + filePath + ".dontloadthisfile", ThaiHtmlFormatter.mapThaiGlyphs(html2.toString()), "text/html", "utf-8",null);
		}

		// The long click is always consumed. Below API 19, a long press on a link sends a
		// DPAD_CENTER press to activate it, then shows the footnote for the URL recorded in
		// lastUrl as a toast.
		this.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				GlobalVariables.logVerbose();

				WebView webView = (WebView) v;
				final WebView.HitTestResult result = webView
						.getHitTestResult();

				if (Build.VERSION.SDK_INT < 19) {
					if (result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE
							|| result.getType() == HitTestResult.SRC_ANCHOR_TYPE
							|| result.getType() == HitTestResult.ANCHOR_TYPE) {
						GlobalVariables.logVerbose();
						webView.dispatchKeyEvent(new KeyEvent(
								KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
						webView.dispatchKeyEvent(new KeyEvent(
								KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
						if (lastUrl != null && lastUrl.contains(".dontloadthisfile#")) {
							String jumpTo = lastUrl.substring(lastUrl.indexOf(".dontloadthisfile#") + 18);
							if (!"".equals(jumpTo)) {
								Toast.makeText(getContext(), footnotes.getFootnoteDetail(jumpTo), Toast.LENGTH_SHORT).show();

							}
						}

						lastUrl = null;
					}
				}
				return true;
			}
		});

	}


	/** page jump without the checks of goToPage */
	public final void scrollToPage(int page) {
		currentPage = page;
		if (currentPage >= pageCount) {
			currentPage = pageCount - 1;
		}
		new StringBuilder("scrollToPage to ").append(page);
		GlobalVariables.logInfo();
		ignoreNextScroll((int) (currentPage * webViewWidth));
		movingDirection = 0;
		this.scrollTo((int) (currentPage * webViewWidth),0);
		activity.onPageChanged(currentPage, this);
	}

	/**
	 * If the scroll already sits on the target, only currentPage is updated. Otherwise the page is
	 * capped at the last page and scrolled through the page script, with an offset of
	 * javaScriptPageWidth * page; page 3 at 412 gives 1236. Page changes other than 0 are
	 * reported, and the focus loop restarts after 100 ms.
	 */
	@Override
	public final void goToPage(final int targetPage) {
		if (targetPage * webViewWidth == this.getScrollX()) {
			new StringBuilder("Check").append(activity.webViewTag(this));
			GlobalVariables.logVerbose();
			currentPage = targetPage;
			if (currentPage >= pageCount) {
				currentPage = pageCount - 1;
			}
		} else {
			int page;
			if (targetPage < pageCount) {
				page = targetPage;
			} else {
				page = pageCount - 1;
			}

			jumpTargetPage = page;
			stopAutoFocusing();

			currentPage = page;
			new StringBuilder("javaScriptPageWidth ").append(javaScriptPageWidth);
			GlobalVariables.logDetail();
			double javaScriptPageWidth2 = javaScriptPageWidth;
			new StringBuilder("Jump to page ").append(page);
			GlobalVariables.logDebug();
			String url = "javascript:gotoPage(" + page + ","
					+ webViewWidth + "," + pixelsToDp(100) / 100.0 + ","
					+ javaScriptPageWidth2 * page + ");";
			new StringBuilder("Check").append(activity.webViewTag(this));
			new StringBuilder("jumpToPage --- ").append(url).append(" >> ").append(page * webViewWidth * (pixelsToDp(100) / 100.0));
			GlobalVariables.logInfo();
			this.loadUrl(url);

			if (page != 0) {
				activity.onPageChanged(page, this);
			}
			startAutoFocusing(100);

		}

	}

	/**
	 * Runs only on API 19 and later; a value already queued is not added again, so one entry lets
	 * exactly one matching scroll through.
	 */
	public final void ignoreNextScroll(int scrollX) {
		if (Build.VERSION.SDK_INT >= 19) {
			if (ignoredScrollXs == null) {
				ignoredScrollXs = new ArrayList<String>();
			}
			if (!ignoredScrollXs.contains("" + scrollX)) {
				ignoredScrollXs.add("" + scrollX);
			}
		}
	}

	/**
	 * Repeated calls do nothing until stopAutoFocusing() clears isFocusStarted. The runnable is posted only
	 * for the active view.
	 */
	public final void startAutoFocusing(int delay) {
		new StringBuilder("Check").append(activity.webViewTag(this));
		GlobalVariables.logDebug();

		if (!isFocusStarted) {
			isFocusStarted = true;
			handler.removeCallbacks(autoFocusRunnable);
			if (activity.isActiveWebView(this)) {
				new StringBuilder("Check").append(activity.webViewTag(this));
				new StringBuilder("webview startAutoFocusing ").append(autoFocusRunnable.hashCode());
				GlobalVariables.logTrace();
				handler.postDelayed(autoFocusRunnable, delay);
			}
		}
	}


	/**
	 * Integer version of pixelsToDp that truncates: 1080 px at 420 dpi gives 172800 / 420 = 411.
	 */
	@Override
	public final int intPixelsToDp(int pixels) {

		Activity context = (Activity) getContext();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		return (160 * pixels / displaymetrics.densityDpi);
	}


	/**
	 * Records the content height; when it is within 1 of controlHeight, controlHeight is reset to
	 * -1 so the match is handled only once per load.
	 */
	@Override
	public void invalidate() {
		super.invalidate();
		invalidatedHeight = this.getContentHeight();
		new StringBuilder("EpubReaderWebView ").append(hashCode()).append(" invalidate invalidatedWebViewHeight: ")
				.append(invalidatedHeight).append(", controllWebViewHeight ").append(controlHeight).append(", webViewHeight ").append(webViewHeight);
		GlobalVariables.logDebug();
		if (invalidatedHeight > 0 && controlHeight > 0 && ((controlHeight - 1) == invalidatedHeight
				|| controlHeight == invalidatedHeight || (controlHeight + 1) == invalidatedHeight)) {
			controlHeight = -1;
			new StringBuilder("EpubReaderWebView ").append(hashCode()).append(" invalidate call mActivity.preLoadChapter");
			GlobalVariables.logTrace();
		}
	}

	@Override
	public void loadUrl(final String url) {
		new StringBuilder("WebView loadUrl: ").append(url);
		GlobalVariables.logUrl();

		// Bridge callbacks run off the main thread, so loads requested there are posted to the UI
		// thread.
		if (Build.VERSION.SDK_INT >= 11 && Looper.myLooper() != Looper.getMainLooper()) {
			new StringBuilder("WebView loadUrlOnUiThread: ").append(url);
			GlobalVariables.logEvent();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadUrl(url);
				}
			});
		} else {
			new StringBuilder("WebView super.loadUrl: ").append(url);
			GlobalVariables.logUrl();
			super.loadUrl(url);
		}
	}

	/**
	 * On API 19 and later, scrolls of more than one page width with no vertical change are undone.
	 * For example, with a width of 1080, a move from 2160 to 4320 is reversed to 2160, and 2160 is
	 * queued so the reversing scroll itself passes.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(Build.VERSION.SDK_INT >= 19) {
			if(jumpTargetPage != -1) {
				// Same nearest-page rounding as the focus loop. Once the page jumped to by
				// goToPage is reached, normal scroll filtering resumes.
				int page = (int)((getScrollX() + 0.5 * webViewWidth) / webViewWidth);
				if(page == jumpTargetPage) {
					jumpTargetPage = -1;
				}
			}else {
				if(ignoredScrollXs != null && ignoredScrollXs.contains("" + l)) {
					ignoredScrollXs.remove("" + l);
				}else if(Math.abs(l - oldl) > webViewWidth && oldt == t) {
					ignoreNextScroll(oldl);
					this.scrollTo(oldl, oldt);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean ret = false;
		// Records the page at the start of every touch for the footnote-return logic.
		anchorPage = currentPage;
		// On API 19 and later, moves are not passed to the WebView, so only this class's page
		// logic reacts to drags.
		if (Build.VERSION.SDK_INT >= 19 && e.getAction() == MotionEvent.ACTION_MOVE) {
			new StringBuilder("Check").append(activity.webViewTag(this));
			GlobalVariables.logTrace();
		} else {
			new StringBuilder("Check").append(activity.webViewTag(this));
			GlobalVariables.logDebug();
			super.onTouchEvent(e);
		}
		new StringBuilder("Check").append(activity.webViewTag(this));
		new StringBuilder("isLoading ").append(loading).append(", changeTextSizeAfterLoad ").append(changeTextSizeAfterLoad);
		GlobalVariables.logInfo();

		// Touches do nothing while a chapter is loading or the font pass is unfinished.
		if (!loading && !changeTextSizeAfterLoad) {

			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				new StringBuilder("MotionEvent.ACTION_MOVE on currentPage = ").append(currentPage + 1).append("/").append(pageCount);
				GlobalVariables.logDebug();
				new StringBuilder("actionMoveThreshold: ").append(moveThreshold);
				GlobalVariables.logTrace();
				// A drag wider than moveThreshold * width (54 px at 1080 and 0.05) turns one page:
				// dragging right goes back, and dragging left goes forward.
				if (e.getX() > touchDownX + (webViewWidth * moveThreshold)) {
					movingDirection = -1;
					new StringBuilder("changePage MotionEvent.ACTION_MOVE DIRECTION_RIGHT on currentPage = ")
							.append(currentPage + 1).append("/").append(pageCount);
					GlobalVariables.logDebug();
					activity.startScrollPage(1, -1, this);
					changed = true;
					isPageScrolling = true;
				} else if (e.getX() < touchDownX
						- (webViewWidth * moveThreshold)) {
					movingDirection = 1;
					new StringBuilder("changePage MotionEvent.ACTION_MOVE DIRECTION_LEFT on currentPage = ")
							.append(currentPage + 1).append("/").append(pageCount);
					GlobalVariables.logDebug();
					activity.startScrollPage(-1, 1, this);
					changed = true;
					isPageScrolling = true;
				} else if (e.getX() > touchDownX
						+ (webViewWidth * chapterMoveThreshold)) {
					new StringBuilder("changeChapter MotionEvent.ACTION_MOVE DIRECTION_RIGHT on currentPage = ")
							.append(currentPage + 1).append("/").append(pageCount);
					GlobalVariables.logDebug();

					// The chapter-threshold branches turn a page only at the first or last page,
					// which lets the activity move into the neighbouring chapter.
					if (currentPage <= 0) {
						activity.startScrollPage(1, -1, this);
					}
					if (!isChapterSwiping) {
						isChapterSwiping = true;
					}
					ret = true;
				} else if (e.getX() < touchDownX
						- (webViewWidth * chapterMoveThreshold)) {
					new StringBuilder("changeChapter MotionEvent.ACTION_MOVE DIRECTION_LEFT on currentPage = ")
							.append(currentPage + 1).append("/").append(pageCount);
					GlobalVariables.logDebug();

					if (currentPage >= pageCount - 1) {
						activity.startScrollPage(-1, 1, this);
					}
					if (!isChapterSwiping) {
						isChapterSwiping = true;
					}
					ret = true;
				}

			} else {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {

					movingDirection = 0;
					touchDownX = e.getX();
					changed = false;
					isChapterSwiping = false;
					isPageScrolling = false;
					isTouching = true;
				} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
					isTouching = false;
					if (!this.isChapterSwiping && !this.changed) {
						// A plain tap within the right 8.5% (x above 988 at width 1080) or the
						// left 8.5% (below 91.8) turns a page, with the direction multiplied by
						// handMode; a tap on page 1 on the left marks the move to the first page.
						if(e.getX() > webViewWidth * 0.915) {
							movingDirection = 1 * activity.handMode;
							activity.startScrollPage(-1 * activity.handMode, 1 * activity.handMode, this);
							return true;
						}else if(e.getX() < webViewWidth * 0.085) {
							if(currentPage == 1) {
								isGoingToFirstPage = true;
							}
							movingDirection = -1 * activity.handMode;
							activity.startScrollPage(1 * activity.handMode, -1 * activity.handMode, this);
							return true;
						}
						new StringBuilder("x = ").append(this.getScrollX()).append(", page: ").append(this.getScrollX() / webViewWidth);
						GlobalVariables.logDebug();
						// Any other tap snaps back to the current page and then reaches the
						// gesture detector, which may toggle the controls.
						goToPage(currentPage);
					} else {
						goToPage(currentPage);
						return true;
					}
				}
				// ACTION_DOWN and the remaining ACTION_UP cases reach the gesture detector; its
				// result becomes the return value.
				ret = gestureDetector.onTouchEvent(e);
			}
		}
		return ret;

	}

	/**
	 * Filters every scroll, including the WebView's own, against the page state; lastScrollX is
	 * updated except when a scroll against movingDirection is dropped.
	 */
	@Override
	public void scrollTo(int x, int y) {
		new StringBuilder("Check").append(activity.webViewTag(this));
		new StringBuilder("calling scrollTo x").append(x).append(" y").append(y).append(" x*").append(currentPage * webViewWidth);
		GlobalVariables.logDebug();

		// After a link within the chapter, the WebView's target x is turned into a whole-page jump
		// and loading ends.
		if (isAnchorJump) {
			isAnchorJump = false;
			int p = (int) (x / webViewWidth);
			new StringBuilder("Check").append(activity.webViewTag(this));
			new StringBuilder("anchor jumpToPage ").append(p).append("(").append(x / webViewWidth).append(")");
			GlobalVariables.logAnchor();
			goToPage(p);
			loading = false;
			setProgressVisibility(View.INVISIBLE);
		} else if (x != 0 && currentPage == 0 && !isPageScrolling) {
			currentPage = (int) ((x + 0.5 * webViewWidth) / webViewWidth);
			if (currentPage >= pageCount) {
				currentPage = pageCount - 1;
			}
			activity.onPageChanged(currentPage, this);
			new StringBuilder("CheckEpubScrollTo").append(activity.webViewTag(this));
			new StringBuilder("x != 0 && currentPage == 0 && !isPageScrolling >> scrollTo Page ").append(currentPage);
			GlobalVariables.logInfo();
			super.scrollTo((int) (currentPage * webViewWidth), y);
		} else if (x == 0 && currentPage != 0 && !isTouching && !isGoingToFirstPage) {
			new StringBuilder("CheckEpubScrollTo").append(activity.webViewTag(this));
			new StringBuilder("dont scroll back to first (isTouching = ").append(isTouching).append(", isGoingToFirstPage = ")
					.append(isGoingToFirstPage).append(")");
			GlobalVariables.logTrace();
			super.scrollTo((int) (currentPage * webViewWidth), y);
		} else {
			if (!isPageStable && !isPageScrolling) {
				new StringBuilder("CheckEpubScrollTo").append(activity.webViewTag(this));
				GlobalVariables.logInfo();

			} else if ((movingDirection == 1 && x < lastScrollX) || (movingDirection == -1 && x > lastScrollX)) {
				new StringBuilder("Check").append(activity.webViewTag(this));
				new StringBuilder("\t\t\tWrong direction ").append(movingDirection);
				GlobalVariables.logTrace();

				if (!isJumpedToLastPage && !isInitialScroll && y == this.getScrollY()) {
					new StringBuilder("CheckEpubScrollTo").append(activity.webViewTag(this));
					GlobalVariables.logTrace();

					return;
				}else{
					new StringBuilder("CheckEpubScrollTo").append(activity.webViewTag(this));
					GlobalVariables.logTrace();

				}
			} else {

				// A scroll that passes the current page in the moving direction is clamped back to
				// that page, except while heading to the first page.
				if ((movingDirection == 1 && x > (currentPage * webViewWidth))
						|| (movingDirection == -1 && x < (currentPage * webViewWidth))) {
					new StringBuilder("CheckEpubScrollTo").append(activity.webViewTag(this));
					GlobalVariables.logTrace();
					if (isGoingToFirstPage) {
						new StringBuilder("CheckEpubScrollTo").append(activity.webViewTag(this));
						GlobalVariables.logTrace();
					} else {
						new StringBuilder("CheckEpubScrollTo").append(activity.webViewTag(this));
						new StringBuilder("\t\t\t!isGoingToFirstPage x ").append(x).append(" currentPage * webViewWidth ")
								.append(currentPage * webViewWidth);
						GlobalVariables.logTrace();
						new StringBuilder("CheckEpubScrollTo").append(activity.webViewTag(this));
						new StringBuilder("**** trying to croll to page ").append(x / webViewWidth).append(" when currentPage is ")
								.append(currentPage);
						GlobalVariables.logTrace();
						x = (int) (currentPage * webViewWidth);
					}

				} else {
					new StringBuilder("CheckEpubScrollTo").append(activity.webViewTag(this));
					new StringBuilder("normal call scrollTo direction ").append(movingDirection);
					GlobalVariables.logVerbose();
				}
			}
			super.scrollTo(x, y);
		}
		new StringBuilder("CheckEpubScrollTo").append(activity.webViewTag(this));
		new StringBuilder(">>> currentPage:").append(currentPage).append(" oldScrollX:").append(lastScrollX).append(" x:").append(x);
		GlobalVariables.logTrace();
		lastScrollX = x;
	}

	/**
	 * Each run moves or remaps the page on the first pass after a load or restore, derives
	 * currentPage and direction from the scroll, reports totals and page to the activity, and
	 * below API 19 snaps a misaligned page back. It then reschedules itself after 50 ms while this
	 * is the active view.
	 */
	private Runnable autoFocusRunnable = new Runnable() {

		@Override
		public void run() {
			if (isInitialScroll) {
				GlobalVariables.logDebug();
				ignoreNextScroll((int) (currentPage * webViewWidth));
				EpubReaderWebView.this.scrollTo((int) (currentPage * webViewWidth),0);
				isInitialScroll = false;
			}
			if (isJumpedToLastPage) {
				new StringBuilder("isFirstTimeAfterJumpToLastPage scrollTo currentPage = ").append(currentPage);
				GlobalVariables.logDebug();
				ignoreNextScroll((int) (currentPage * webViewWidth));
				EpubReaderWebView.this.scrollTo((int) (currentPage * webViewWidth), 0);
				isJumpedToLastPage = false;
			}
			if (isChangingFont) {
				// Integer remap of the old position: page 10 of 40 with 50 new pages gives 500 /
				// 40 = 12. While pageCount is not positive, isChangingFont stays set, so the next
				// run repeats this.
				currentPage = (pageCount * previousPage) / previousPageCount;

				if (currentPage >= pageCount) {
					currentPage = pageCount - 1;
				}
				if (pageCount > 0) {
					new StringBuilder("isChangingFont done on page ").append(currentPage).append("/").append(pageCount);
					GlobalVariables.logStatus();
					isChangingFont = false;
				} else {
					GlobalVariables.logStatus();
				}
				activity.hidePageSnapshot();
			} else {
				if (!isRestoringPage) {

					int previousPage = currentPage;
					// Rounds the offset to the nearest page: 1700 at width 1080 gives (1700 + 540)
					// / 1080 = 2.
					currentPage = (int) ((getScrollX() + 0.5 * webViewWidth) / webViewWidth);
					if (currentPage < 0) {
						currentPage = 0;
					} else if (currentPage >= pageCount) {
						currentPage = pageCount - 1;
					}
					if (previousPage != currentPage) {
						isPageStable = false;
						if (previousPage < currentPage) {
							movingDirection = 1;
						} else {
							movingDirection = -1;
						}
						new StringBuilder("PageChange from ").append(previousPage).append(" to ").append(currentPage)
								.append(" movingDirection ").append(movingDirection);
						GlobalVariables.logVerbose();
					} else {
						if (getScrollX() > (int) (currentPage * webViewWidth)) {
							isPageStable = false;
							movingDirection = 1;
							new StringBuilder("PageChange from ").append(previousPage).append(" to ").append(currentPage)
									.append(" DIRECTION_LEFT ").append(getScrollX()).append(":")
									.append((int) (currentPage * webViewWidth));
							GlobalVariables.logVerbose();
						} else if (getScrollX() < (int) (currentPage * webViewWidth)) {
							isPageStable = false;
							movingDirection = -1;
							new StringBuilder("PageChange from ").append(previousPage).append(" to ").append(currentPage)
									.append(" DIRECTION_RIGHT ").append(getScrollX()).append(":")
									.append((int) (currentPage * webViewWidth));
							GlobalVariables.logVerbose();
						} else {
							// On the first aligned run after movement, the page script is asked
							// for its scroll position so getScrollXY can recalibrate
							// javaScriptPageWidth.
							if (!isPageStable) {
								EpubReaderWebView.this.loadUrl("javascript:window.HTMLOUT.getScrollXY(getScrollXY()[0],getScrollXY()[1]);");
							}
							isPageStable = true;
						}
					}
					if (currentPage == 0 && isGoingToFirstPage) {
						isGoingToFirstPage = false;
						new StringBuilder("now on firstpage, set isGoingToFirstPage to ").append(isGoingToFirstPage);
						GlobalVariables.logInfo();
					}

				}
			}

			activity.setTotalPages(pageCount, EpubReaderWebView.this);
			EpubReaderWebView.this.activity.onPageChanged(currentPage, EpubReaderWebView.this);
			EpubReaderWebView.this.activity.updateTitleBar();
			if (loading) {
				EpubReaderWebView.this
						.setProgressVisibility(View.VISIBLE);
			} else {
				EpubReaderWebView.this
						.setProgressVisibility(View.INVISIBLE);
			}
			// Below API 19, a misaligned page is snapped with one goToPage; isAutoFocusing stops
			// repeats until the offset matches, and touching resets it.
			if (Build.VERSION.SDK_INT < 19) {
				if (isTouching) {
					isAutoFocusing = false;
					scrollRetryCount = 0;
				} else {
					if(!isPageStable) {
						if (scrollRetryCount < 0) {
							scrollRetryCount += 1;
							isAutoFocusing = false;
						} else {
							GlobalVariables.logInfo();
							int targetScroll = (int) (currentPage * webViewWidth);
							int currentScroll = EpubReaderWebView.this.getScrollX();
							EpubReaderWebView.this.movingDirection = 0;
							if (targetScroll != currentScroll) {
								if (!isAutoFocusing) {
									isAutoFocusing = true;
									new StringBuilder("auto focusing on page ").append(currentPage).append(" scrollTo ")
											.append(targetScroll).append(" from x: ").append(currentScroll);
									GlobalVariables.logDebug();
									goToPage(currentPage);
								} else if(Build.VERSION.SDK_INT >= 19) {
									new StringBuilder("auto focusing on page ").append(currentPage).append(" scrollTo ")
											.append(targetScroll).append(" from x: ").append(currentScroll);
									GlobalVariables.logTrace();
									goToPage(currentPage);
								}

							} else {
								if (isAutoFocusing) {
									GlobalVariables.logInfo();
									isAutoFocusing = false;
									scrollRetryCount = 0;
								} else {
									GlobalVariables.logStatus();
								}
							}

						}
					}
				}
			}
			// Reschedules itself. stopAutoFocusing() removes the callback and clears isFocusStarted to stop
			// the loop.
			if(activity.isActiveWebView(EpubReaderWebView.this)) {
				isFocusStarted = true;
				handler.postDelayed(this, 50);
			}
		}
	};

	/**
	 * onDown returns true so the detector keeps getting the gesture. Fling and scroll act only
	 * when no drag has turned a page and no chapter swipe is active.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean ret = true;
			new StringBuilder("Check").append(activity.webViewTag(EpubReaderWebView.this));
			GlobalVariables.logTrace();
			if (!changed && !isChapterSwiping) {
				// The direction comes from raw X: a fling that ends left of where it started goes
				// forward.
				if (e1.getRawX() > e2.getRawX()) {
					activity.startScrollPage(-1, 1, EpubReaderWebView.this);
				} else {
					activity.startScrollPage(1, -1, EpubReaderWebView.this);
				}
			} else {
				ret = false;
			}
			return ret;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			new StringBuilder("Check").append(activity.webViewTag(EpubReaderWebView.this));
			GlobalVariables.logTrace();
			boolean ret;
			if (!changed && !isChapterSwiping) {
				goToPage(currentPage);
				ret = true;
			} else {
				ret = false;
			}
			return ret;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Only taps in the middle half toggle controls, for example between 270 and 810 at
			// width 1080.
			if (!isChapterSwiping && e.getX() > webViewWidth * 0.25 && e.getX() < webViewWidth * 0.75) {
				activity.toggleControls();
			}
			return true;
		}
	};

	/**
	 * Created with the looper of the thread that builds the view; the focus loop and reposted
	 * bridge calls run on it.
	 */
	Handler handler = new Handler();

	/**
	 * Bridge bound to one chapter path. Its flag isLoadComplete alternates on each report while
	 * the font pass is pending, which splits the pass into an apply step and a finish step.
	 */
	class JavaScriptInterface {

		private EpubReaderWebView webView = EpubReaderWebView.this;
		private boolean isLoadComplete = true;
		private String chapterPath;

		JavaScriptInterface(String chapterPath) {
			this.chapterPath = chapterPath;
		}

		@JavascriptInterface
		public void getContentWidth(final String result_X, final String desiredWidth) {
			// Bridge calls arrive off the main thread, so the call is reposted through handler
			// before any state is touched.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						JavaScriptInterface.this.getContentWidth(result_X, desiredWidth);
					}
				});
				return;
			}
			new StringBuilder("Check").append(activity.webViewTag(webView));
			new StringBuilder("JavaScriptInterface getContentWidth scroll_x:").append(webView.getScrollX() / webViewWidth);
			GlobalVariables.logInfo();

			// Reports from a previous chapter, or with a missing value, are ignored.
			if (result_X != null && desiredWidth != null
					&& chapterPath.equals(htmlPath)) {
				int oldPageCount = pageCount;
				new StringBuilder("Result from javascript: ").append(result_X).append(", desiredWidth = ").append(desiredWidth);
				GlobalVariables.logDebug();

				contentWidth = Integer.parseInt(result_X);
				// Counts pages as content width divided by the screen width in dp, using integer
				// division: 3700 / 360 = 10.
				pageCount = contentWidth
						/ intPixelsToDp(activity
								.getWindowManager()
								.getDefaultDisplay()
								.getWidth());
				if (changeTextSizeAfterLoad && isLoadComplete) {
					isLoadComplete = false;
					new StringBuilder("****changeTextSizeAfterLoad_complete: ").append(isLoadComplete);
					GlobalVariables.logTrace();
				} else if (changeTextSizeAfterLoad && !isLoadComplete) {
					isLoadComplete = true;
					new StringBuilder("****changeTextSizeAfterLoad_complete: ").append(isLoadComplete);
					GlobalVariables.logTrace();
				}
				// A zero count means the layout is not ready yet, so the width is requested again.
				if (pageCount == 0) {
					webView
							.loadUrl("javascript:window.HTMLOUT.getContentWidth(document.getElementsByTagName('body')[0].scrollWidth,document.getElementsByTagName('body')[0].style.width);");
				} else {

					if (isChangingFont) {
						currentPage = (pageCount * previousPage)
								/ previousPageCount;
						if (currentPage >= pageCount) {
							currentPage = pageCount - 1;
						}

						new StringBuilder("ChangePage after change font to ").append(currentPage).append(" ")
								.append((pageCount * previousPage) / previousPageCount);
						GlobalVariables.logVerbose();
					} else {
						if (activity.getPendingPage() != -1) {

							// The saved position is in ten-thousandths of the chapter: 2500 with
							// 40 pages gives 10.0 + 0.05, so page 10. It is then cleared so it
							// applies once.
							currentPage = (int) (activity.getPendingPage() * pageCount / 10000d + 0.05);
							if (currentPage >= pageCount) {
								currentPage = pageCount - 1;
							}
							new StringBuilder("jump to last page from previous session : page ").append(currentPage)
									.append(", getPreviousSessionPage: ").append(activity.getPendingPage());
							GlobalVariables.logDebug();
							activity.clearPendingPage(-1);

							isJumpedToLastPage = true;

						} else {

							// A reader on page 0 stays there, except on the report that finishes
							// the font pass.
							if (currentPage == 0
									&& !(changeTextSizeAfterLoad && isLoadComplete)) {
								GlobalVariables.logVerbose();
							} else {

								isRestoringPage = true;

								new StringBuilder().append(currentPage).append(" :: ").append(oldPageCount).append(" > ").append(pageCount);
								GlobalVariables.logDebug();
								new StringBuilder("oldPage: ").append(currentPage).append(", position: ")
										.append((double) currentPage / (double) oldPageCount).append(", newPage: ")
										.append(pageCount * ((double) currentPage / (double) oldPageCount));
								GlobalVariables.logDebug();

								// The last page stays the last page; any other page keeps its
								// fraction, and the 0.0001 absorbs rounding such as 11.9999 for
								// 9/30 of 40 pages.
								if (currentPage == oldPageCount - 1 && currentPage != 0) {
									currentPage = pageCount - 1;
									new StringBuilder("totalPage change set page to lastpage:").append(currentPage);
									GlobalVariables.logInfo();

								} else {
									currentPage = (int) (pageCount * ((double) currentPage / (double) oldPageCount) + 0.0001);
									if (currentPage >= pageCount) {
										currentPage = pageCount - 1;
									}
									new StringBuilder("totalPage change set page to ").append(currentPage);
									GlobalVariables.logInfo();

								}
								new StringBuilder("currentPage ").append(currentPage);
								GlobalVariables.logDebug();
								isRestoringPage = false;
								isInitialScroll = true;
							}
						}
					}
					// The first report after openBook reapplies the font size, which requests
					// another report; that second report ends the pass, and it moves to the last
					// page if "lastColumn" was requested.
					if (changeTextSizeAfterLoad && !isLoadComplete) {
						GlobalVariables.logDetail();
						webView.applyFontSize(fontSize);
					} else {
						if (changeTextSizeAfterLoad && isLoadComplete) {
							GlobalVariables.logDetail();
							changeTextSizeAfterLoad = false;
							if (isJumpingToLastPage) {
								currentPage = pageCount - 1;
								new StringBuilder("isJumppingToLastPage: ").append(currentPage);
								GlobalVariables.logTrace();
								isJumpingToLastPage = false;
							}
							new StringBuilder("changeTextSizeAfterLoad: ").append(changeTextSizeAfterLoad);
						}
						GlobalVariables.logTrace();
					}

					// Reports the new count and page through the focus loop at once, then marks
					// loading as finished.
					startAutoFocusing(0);
					new StringBuilder("Totalpage: ").append(contentWidth).append("/")
							.append(intPixelsToDp(activity.getWindowManager().getDefaultDisplay().getWidth())).append(" = ")
							.append(pageCount);
					GlobalVariables.logDebug();
					loading = false;
				}
			} else {
				new StringBuilder("JavaScriptInterface getContentWidth no rusult ").append(result_X != null).append(" ")
						.append(desiredWidth != null).append(" ").append(chapterPath.equals(htmlPath));
				GlobalVariables.logTrace();
			}

		}

		/**
		 * Divides the script's x by the page index to get the real page width: 1236 at page 3
		 * gives 412. On page 0 the previous value is kept.
		 */
		@JavascriptInterface
		public void getScrollXY(int x, int y) {
			if(currentPage != 0) {
				webView.javaScriptPageWidth = (double) x / currentPage;
			}
			new StringBuilder("currentPage ").append(currentPage).append(" Result getScrollXY from javascript: x = ").append(x)
					.append(", y = ").append(y).append(" >> javaScriptPageWidth = ").append(webView.javaScriptPageWidth);
			GlobalVariables.logTrace();

		}

	}


	/** screen brightness, 0..100 (ReaderView2) */
	@Override
	public void setBrightness(int value) {
		android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Limits the value to 1..100 before scaling, so 0 becomes 0.01 and 150 becomes 1.0.
		lp.screenBrightness = Math.max(1, Math.min(100, value)) / 100f;
		activity.getWindow().setAttributes(lp);
	}
}
