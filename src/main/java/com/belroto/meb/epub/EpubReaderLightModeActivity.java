/*
 * Lays out the light-mode EPUB reader screen and turns pages one spine chapter at a time on top of
 * the shared EpubReaderActivity state. bindViews inflates the layout, finishes early when no user
 * profile can be loaded, derives layout and font scale factors, and binds the inherited view
 * fields. turnPage moves currentChapter by one, decodes that chapter through epubJni into
 * activeWebView, and slides snapshot images across the screen. onChapterChanged then positions the
 * new chapter using scrollDirection, and the animation listeners and onChapterChanged coordinate
 * through scrollDirection and isMoving so refreshPage recaptures the page once both the load and
 * the slide are done.
 */
package com.belroto.meb.epub;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.AppConfig;
import unnamed.FontUtil;
import unnamed.ThaiHtmlFormatter;

public class EpubReaderLightModeActivity extends EpubReaderActivity
{
    /**
     * Inflates the layout and binds every view field the base reader uses; it must run before any
     * other method here touches those fields, and on the early return none of them are set.
     */
    @Override
    protected final void bindViews() {
        setContentView(R.layout.askepubreaderlightmodelayout);
        // The profile is loaded again from storage if it is missing, and the reader only proceeds
        // when that reload succeeds.
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.logDebug();
            GlobalVariables.loadUserProfile((Context) this);
            if (GlobalVariables.userProfile == null) {
                // 128 = FLAG_KEEP_SCREEN_ON
                getWindow().clearFlags(128);
                // With no profile the reader closes with result -1, which is Activity.RESULT_OK;
                // the "message" extra is added only when hasResumed is true.
                Intent result = new Intent();
                if (hasResumed)
                    result.putExtra("message", "checkIsMyBooksValidAsync");
                setResult(-1, result);
                finish();
                return;
            }
        }
        // Keeps the screen on while the book is open; the no-profile path above clears the same
        // flag instead.
        getWindow().addFlags(128);
        // layoutScale is the tablet factor times the width scale times the pixels per dp; for
        // example a tablet with 2 px per dp and width scale 1.0 gives 0.8 * 1.0 * 2 = 1.6, so the
        // back button below is 30 * 1.6 = 48 px tall.
        float tabletFactor = GlobalVariables.isTablet(this) ? 0.8F : 1.0F;
        densityScale = GlobalVariables.dpToPx(1.0F, this);
        layoutScale = (tabletFactor * (FontUtil.getWidthScale(1.0F, this) * densityScale));
        FontUtil.getSmallDensityScale(1, this);
        // fontScale builds on layoutScale, so text sizes shrink on tablets along with the layout.
        fontScale = FontUtil.getSmallDensityScale(1, this) * layoutScale;
        // readerTypeface uses the regular font and uiTypeface the bold one; the bold face is
        // applied to the back button.
        readerTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(),
                FontUtil.regularFontPath);
        uiTypeface = Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);
        rootLayout = ((RelativeLayout) findViewById(R.id.epubRootLayout));
        rootLayout.setDrawingCacheEnabled(true);
        // 0x2000000 is View.SCROLLBARS_OUTSIDE_OVERLAY.
        rootLayout.setScrollBarStyle(0x2000000);
        backButton = ((Button) findViewById(R.id.epubbackButton));
        backButton.getLayoutParams().height = ((int) (30.0F * layoutScale));
        // Only horizontal padding is applied; the top and bottom values multiply by zero and
        // always come to 0.
        backButton.setPadding((int) (3.0F * layoutScale), (int)
                (0.0F * layoutScale),
                (int) (3.0F * layoutScale), (int) (0.0F * layoutScale));

        // Tablets use 25 and phones 30 as the base text size, before fontScale is applied.
        if (GlobalVariables.isTablet(this))
            backButton.setTextSize(25.0F * fontScale);
        else
            backButton.setTextSize(30.0F * fontScale);
        backButton.setTypeface(uiTypeface);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EpubReaderLightModeActivity.this.finish();
            }
        });
        bookmarkButton = ((ImageView) findViewById(R.id.bookmarkButton));
        previousWebView = ((MebEpubWebView) findViewById(R.id.epubWebView_0));
        currentWebView = ((MebEpubWebView) findViewById(R.id.epubWebView_1));
        nextWebView = ((MebEpubWebView) findViewById(R.id.epubWebView_2));
        // The list keeps the three web views in previous, current, next order, and reading starts
        // in the middle one.
        webViews = new ArrayList();
        webViews.add(previousWebView);
        webViews.add(currentWebView);
        webViews.add(nextWebView);
        activeWebView = currentWebView;
        normalThemeButton = ((ToggleButton) findViewById(R.id.buttonNormal));
        sepiaThemeButton = ((ToggleButton) findViewById(R.id.buttonSepia));
        nightThemeButton = ((ToggleButton) findViewById(R.id.buttonNight));
        fontSizeSmallestButton = ((ToggleButton) findViewById(R.id.buttonSSS));
        fontSizeSmallButton = ((ToggleButton) findViewById(R.id.buttonSS));
        fontSizeMediumButton = ((ToggleButton) findViewById(R.id.buttonS));
        fontSizeLargeButton = ((ToggleButton) findViewById(R.id.buttonM));
        fontSizeXLargeButton = ((ToggleButton) findViewById(R.id.buttonL));
        fontSizeXxLargeButton = ((ToggleButton) findViewById(R.id.buttonXL));
        fontSizeXxxLargeButton = ((ToggleButton) findViewById(R.id.buttonXXL));
        // Overlap the toggle buttons' borders for this build
        if ("ONE".equals(AppConfig.appCode)) {
            ((RadioGroup.LayoutParams) this.normalThemeButton
                    .getLayoutParams()).rightMargin = new Integer(0).intValue();
            ((RadioGroup.LayoutParams) this.sepiaThemeButton
                    .getLayoutParams()).leftMargin = new Integer(-1).intValue();

            ((RadioGroup.LayoutParams) this.sepiaThemeButton
                    .getLayoutParams()).rightMargin = new Integer(0).intValue();
            ((RadioGroup.LayoutParams) this.nightThemeButton
                    .getLayoutParams()).leftMargin = new Integer(-1).intValue();

            ((RadioGroup.LayoutParams) this.fontSizeSmallestButton.getLayoutParams()).rightMargin = new Integer(0).intValue();
            ((RadioGroup.LayoutParams) this.fontSizeSmallButton
                    .getLayoutParams()).leftMargin = new Integer(-1).intValue();

            ((RadioGroup.LayoutParams) this.fontSizeSmallButton
                    .getLayoutParams()).rightMargin = new Integer(0).intValue();
            ((RadioGroup.LayoutParams) this.fontSizeMediumButton
                    .getLayoutParams()).leftMargin = new Integer(-2).intValue();

            ((RadioGroup.LayoutParams) this.fontSizeMediumButton
                    .getLayoutParams()).rightMargin = new Integer(0).intValue();
            ((RadioGroup.LayoutParams) this.fontSizeLargeButton
                    .getLayoutParams()).leftMargin = new Integer(-2).intValue();

            ((RadioGroup.LayoutParams) this.fontSizeLargeButton
                    .getLayoutParams()).rightMargin = new Integer(0).intValue();
            ((RadioGroup.LayoutParams) this.fontSizeXLargeButton
                    .getLayoutParams()).leftMargin = new Integer(-2).intValue();

            ((RadioGroup.LayoutParams) this.fontSizeXLargeButton
                    .getLayoutParams()).rightMargin = new Integer(0).intValue();
            ((RadioGroup.LayoutParams) this.fontSizeXxLargeButton
                    .getLayoutParams()).leftMargin = new Integer(-2).intValue();

            ((RadioGroup.LayoutParams) this.fontSizeXxLargeButton
                    .getLayoutParams()).rightMargin = new Integer(0).intValue();
            ((RadioGroup.LayoutParams) this.fontSizeXxxLargeButton
                    .getLayoutParams()).leftMargin = new Integer(-1).intValue();
        }
        // Both the text-size group and the theme group report to the same toggleCheckListener.
        fontSizeGroup = ((RadioGroup) findViewById(R.id.toggleGroupTextSize));
        fontSizeGroup.setOnCheckedChangeListener(toggleCheckListener);
        themeGroup = ((RadioGroup) findViewById(R.id.toggleGroupTheme));
        themeGroup.setOnCheckedChangeListener(toggleCheckListener);
        pageSeekBar = ((SeekBar) findViewById(R.id.epubPageSeekBar));
        fontLabel = ((TextView) findViewById(R.id.epubFontTextView));
        textSizeLabel = ((TextView) findViewById(R.id.epubTextSizeTextView));
        currentPageView = ((TextView) findViewById(R.id.epubCurentPageTextView));
        totalPageView = ((TextView) findViewById(R.id.epubTotalPageTextView));
        handModeButton = ((ImageButton) findViewById(R.id.epubHandModeButton));
        handModeLayout = ((LinearLayout) findViewById(R.id.epubHandModeButtonLayout));
        handModeLabel = ((TextView) findViewById(R.id.epubHandModeButtonTextView));
        currentPageImage = ((ImageView) findViewById(R.id.epubCurrentPage));
        currentPageImage.setScaleType(ImageView.ScaleType.FIT_END);
        currentPageImage.setVisibility(View.INVISIBLE);
        nextChapterImage = ((ImageView) findViewById(R.id.epubNextChapter));
        nextChapterImage.setScaleType(ImageView.ScaleType.FIT_END);
        nextChapterImage.setVisibility(View.INVISIBLE);
        progressBar = ((ProgressBar) findViewById(R.id.epubProgressBar));
        tocButton = ((ImageButton) findViewById(R.id.epubTocButton));
        tocButtonLabel = ((TextView) findViewById(R.id.epubTocButtonTextView));
        tocButtonLayout = ((LinearLayout) findViewById(R.id.epubTocButtonLayout));
        reviewButton = ((ImageButton) findViewById(R.id.epubReviewButton));
        reviewButtonLabel = ((TextView) findViewById(R.id.epubReviewButtonTextView));
        reviewButtonLayout = ((LinearLayout) findViewById(R.id.epubReviewButtonLayout));
        // In language mode 0 the font, size, share and contents labels are replaced with Thai
        // text.
        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            this.fontLabel.setText("ฟอนต์:");
            this.textSizeLabel.setText("ขนาด:");
            this.reviewButtonLabel.setText("แชร์");
            this.tocButtonLabel.setText("สารบัญ");
        }
        lockOrientationButton = ((ImageButton) findViewById(R.id.epubLockOrientationButton));
        lockOrientationLabel = ((TextView) findViewById(R.id.epubLockOrientationButtonTextView));
        lockOrientationLayout = ((LinearLayout) findViewById(R.id.epubLockOrientationButtonLayout));
        controlBar = ((LinearLayout) findViewById(R.id.epubButtonGroup));
        // The control bar starts hidden.
        controlBar.setVisibility(View.INVISIBLE);
        controlBarContainer = ((LinearLayout) findViewById(R.id.epubButtonGroupContainer));

        fontButton = ((Button) findViewById(R.id.epubFontButton));
        // The font button shows the entry at index 1 of fontFamilies, not the first one.
        fontButton.setText(ThaiHtmlFormatter.fontFamilies[1]);
        titleBarLabel = ((TextView) findViewById(R.id.epubBookTitleTextView));
        titleBarLabel.getLayoutParams().height = ((int) (30.0F * layoutScale));
        bookTitleView = ((TextView) findViewById(R.id.bookTitleTextview));
        bookAuthorView = ((TextView) findViewById(R.id.bookAuthorTextView));
        titleBar = ((LinearLayout) findViewById(R.id.epubBookTitleBar));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * direction 1 goes to the next spine item and -1 to the previous one; any other value skips
     * the chapter change but still runs the animations and sets scrollDirection to that value.
     */
    @Override
    public final void turnPage(int direction) {
        // Turns are ignored while the active web view is still changing, so a chapter load is never
        // started on top of another.
        if (activeWebView.isChanged()) {
            GlobalVariables.logVerbose();
            return;
        }
        GlobalVariables.logInfo();
        if (direction == 1) {
            // The last chapter has index size - 1, so a forward turn there shows an alert and
            // reports the last page (totalPages - 1) instead of loading anything.
            if (currentChapter >= opfPackage.spineItems.size() - 1) {
                showAlertMessage("End of book \n\n จบเล่มแล้วครับ");
                onPageChanged(totalPages - 1, activeWebView);
                return;
            }
            // The view is cleared before the index changes, so the old chapter is not shown while
            // the new one loads.
            activeWebView.clearView();
            // previousChapter keeps the index being left, so the prior position is still known
            // after the switch.
            previousChapter = currentChapter;
            currentChapter = (currentChapter + 1);
            new StringBuilder("prepareChangeChapter webView load chapter ").append(activeWebView.getChapterIndex());
            GlobalVariables.logDebug();
            // The chapter is rebuilt and opened only when the new index differs from the web
            // view's getChapterIndex(). Otherwise only the progress bar is reattached.
            if (currentChapter != activeWebView.getChapterIndex()) {
                new StringBuilder("indexOf('.') = ").append(opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('.'));
                GlobalVariables.logDebug();
                // The chapter file sits at bookDirPath + "/" + rootPath + itemRef.
                String filePath = bookDirPath + "/" + rootPath + opfPackage.spineItems.get(currentChapter).itemRef;
                // The base name is the part of itemRef between the last '/' and the last '.'; for
                // "Text/ch03.xhtml" that is substring(5, 9) = "ch03". Without a '/' it starts at
                // 0, and an itemRef with no '.' makes substring throw.
                String fileBaseName = opfPackage.spineItems.get(currentChapter).itemRef.substring(opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('/') + 1, opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('.'));
                // The decoded chapter text is built from the file together with the book's title,
                // category, publisher and date fields.
                String htmlContent = epubJni.loadDecodedText(filePath, fileBaseName, bookName, categoryName, publisherName, buyDate, localBuyDate, downloadDate, lastOpenDate);
                GlobalVariables.logDebug();
                activeWebView.openBook(this, filePath, htmlContent, progressBar, currentChapter);
                // The new chapter opens on page 0, and totalPages is set to -1 so the count is
                // marked unknown until it is reported again.
                onPageChanged(0, activeWebView);
                totalPages = -1;
            } else {
                activeWebView.setProgressBar(progressBar);
            }
        } else if (direction == -1) {
            // At the first chapter a backward turn reports page 0 and shows an alert instead of
            // loading anything.
            if (currentChapter <= 0) {
                new StringBuilder("FirstChapter ").append(currentChapter).append(" from ").append(opfPackage.spineItems.size());
                GlobalVariables.logInfo();
                onPageChanged(0, activeWebView);
                showAlertMessage("Begining of book \n\n หน้าแรกแล้วครับ");
                return;
            }
            activeWebView.clearView();
            previousChapter = currentChapter;
            currentChapter = (currentChapter - 1);
            new StringBuilder("prepareChangeChapter webView load chapter ").append(activeWebView.getChapterIndex());
            GlobalVariables.logVerbose();
            if (currentChapter != activeWebView.getChapterIndex()) {
                new StringBuilder("indexOf('.') = ").append(opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('.'));
                GlobalVariables.logDebug();
                String filePath = bookDirPath + "/" + rootPath + opfPackage.spineItems.get(currentChapter).itemRef;
                String fileBaseName = opfPackage.spineItems.get(currentChapter).itemRef.substring(opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('/') + 1, opfPackage.spineItems.get(currentChapter).itemRef.lastIndexOf('.'));
                String htmlContent = epubJni.loadDecodedText(filePath, fileBaseName, bookName, categoryName, publisherName, buyDate, localBuyDate, downloadDate, lastOpenDate);
                GlobalVariables.logDebug();
                // Unlike the forward branch, the page reset and the totalPages reset here happen
                // before openBook is called.
                onPageChanged(0, activeWebView);
                totalPages = -1;
                activeWebView.openBook(this, filePath, htmlContent, progressBar, currentChapter);
            } else {
                activeWebView.setProgressBar(progressBar);
            }
        }
        // The direction is kept in scrollDirection because onChapterChanged and the animation
        // listeners read it after this method has returned.
        scrollDirection = direction;
        // Slide the snapshot of the current page out and the new chapter in
        TranslateAnimation outAnim = new TranslateAnimation(0.0F, scrollDirection * rootLayout.getWidth(), 0.0F, 0.0F);
        outAnim.setDuration(animationDuration);
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                currentPageImage.setVisibility(View.GONE);
                System.gc();
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationStart(Animation animation) {
                // Before Jelly Bean the snapshot of the current page is also shown and animated;
                // on later versions only the incoming image is animated.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    currentPageImage.setVisibility(View.VISIBLE);
                }
                isMoving = true;
            }
        });
        TranslateAnimation inAnim = new TranslateAnimation(-1 * scrollDirection * rootLayout.getWidth(), 0.0F, 0.0F, 0.0F);
        inAnim.setDuration(animationDuration);
        inAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                nextChapterImage.setVisibility(View.GONE);
                // The page is refreshed here only if onChapterChanged has already reset
                // scrollDirection to 0; otherwise onChapterChanged refreshes it once isMoving is
                // false.
                if (scrollDirection == 0) {
                    GlobalVariables.logVerbose();
                    refreshPage();
                } else {
                    GlobalVariables.logWarning();
                }
                // Clearing isMoving lets onChapterChanged refresh directly if the chapter finishes
                // loading after the slide.
                isMoving = false;
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationStart(Animation animation) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    nextChapterImage.setVisibility(View.VISIBLE);
                }
                isMoving = true;
                // Marking the active view as changed here makes later calls to turnPage return
                // early.
                activeWebView.setIsChanged(true);
            }
        });
        // This check matches the one in onAnimationStart, so on newer versions the outgoing
        // snapshot neither animates nor becomes visible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            currentPageImage.startAnimation(outAnim);
        }
        nextChapterImage.startAnimation(inAnim);
        System.gc();
        // The progress bar is shown and both page labels read "?" until the new chapter reports
        // its pages.
        progressBar.setVisibility(View.VISIBLE);
        currentPageView.setText("?");
        totalPageView.setText("?");
    }

    @Override
    public final void updateTitleBar() {
        // The title shows this class name followed by the title of the current chapter.
        titleBarLabel.setText("EpubReaderLightModeActivity : " + chapterTitle(currentChapter));
    }

    /**
     * The size index goes straight to the active web view, so only the chapter on screen is
     * resized here.
     */
    public final void changeTextSize(int newFontIndex) {
        activeWebView.applyFontSize(newFontIndex);
    }

    /**
     * A new snapshot is taken when there is no cached bitmap, when the weak reference has been
     * cleared, or when the cached bitmap does not equal a fresh capture; captureCurrentPage can
     * therefore run twice in one call.
     */
    @Override
    public final void refreshPage() {
        GlobalVariables.logVerbose();
        if ((this.pageBitmap == null) || (this.pageBitmap.get() == null) || (!this.pageBitmap.get().equals(captureCurrentPage()))) {
            // The capture is copied into a new bitmap held only weakly, so it can be collected and
            // a later call will capture it again; the masked copy is what currentPageImage shows.
            this.pageBitmap = new WeakReference(Bitmap.createBitmap(captureCurrentPage()));
            this.currentPageImage.setImageBitmap(applyPageMask(this.pageBitmap.get()));
        }
    }

    /**
     * Runs after a chapter load. scrollDirection 0 means there is no pending turn; -1 jumps to the
     * "lastColumn" anchor so a backward turn lands at the end of the previous chapter; 2 jumps to
     * the stored anchor; 1 leaves the chapter at its start.
     */
    @Override
    public final void onChapterChanged() {
        new StringBuilder("EpubReaderLightModeActivity chapterChanged direction: ").append(scrollDirection);
        GlobalVariables.logInfo();
        if (scrollDirection == 0) {
            GlobalVariables.logVerbose();
        } else {
            if (scrollDirection == -1) {
                activeWebView.jumpToAnchor("lastColumn");
            } else if (scrollDirection == 2) {
                new StringBuilder("chapterChanged anchor = ").append(anchor);
                GlobalVariables.logDebug();
                activeWebView.jumpToAnchor(anchor);
            }
            // Resetting to 0 tells the incoming animation's end handler that the load is done, so
            // it can refresh the page.
            scrollDirection = 0;
            // While the slide is still running the refresh is left to the animation's end handler,
            // so the snapshot is taken only after the view has stopped moving.
            if (!isMoving) {
                GlobalVariables.logVerbose();
                refreshPage();
            }
        }
    }
}
