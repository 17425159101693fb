package unnamed;

import android.app.Activity;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

/**
 * Operations a book reader view offers its host activity: loading a book, paging, display settings
 * and the popup currently shown.
 */
public interface ReaderView2 {
	/**
	 * The ProgressBar given here can be replaced later through setProgressBar. chapterIndex is
	 * the spine index of the chapter, returned later by getChapterIndex.
	 */
	void openBook(Activity parent, String path, String cachePath, ProgressBar progressBar, int chapterIndex);
	void setIsChanged(boolean isChanged);
	void jumpToAnchor(String anchor);
	void setProgressBar(ProgressBar aProgressBar);
	void stopAutoFocusing();															//stop the auto-focus loop
	void clearView();
	void stopLoading();															//stop the loading task
	boolean isChanged();														//check whether a page or chapter change is under way (see setIsChanged)
	int getChapterPageCount();														//get the number of pages of the chapter shown
	int getCurrentPage();														//get the current page index
	int getChapterIndex();														//get the index of the chapter shown (the last argument of openBook)
	void reloadWithFontFamily(int fontFamily);												//reload the chapter in another font family
	boolean isChangingTextSizeAfterLoad();													//check whether the text size is still to be applied after the load
	boolean isLoading();														//check whether the chapter is still loading
	void applyFontSize(int fontSizeIndex);										//apply a font size index to the chapter shown
	void goToPage(int page);											//go to a page of the chapter shown
	void setFontSize(int size);													//set the font size
	void setMovingDirection(int direction);										//set the requested moving direction
	void setBrightness(int value);												//set the screen brightness
	void setColorMode(int colorChoice);										//set color mode of the output bitmap
	void setFontFamilyIndex(int index);
	void setBackgroundColor(int mode);
	void releaseChapter();															//forget the chapter shown and stop the auto-focus loop
	void reloadWithColorMode(int colorMode);												//reload the chapter in another colour mode
	PopupWindow getPopupWindow();												//get the popup window that is currently being showed
}
