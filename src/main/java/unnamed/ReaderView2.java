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
	 * The ProgressBar given here can be replaced later through setProgressBar. colorChoice is
	 * passed as an int, like the value given to setColorMode.
	 */
	void openBook(Activity parent, String path, String cachePath, ProgressBar progressBar, int colorChoice);
	void setIsChanged(boolean isChanged);
	void setHtmlSource(String htmlSource);
	void setProgressBar(ProgressBar aProgressBar);
	void refresh();															//refresh the whole reader view
	void clearView();
	void stopLoading();															//stop the loading task
	boolean isChanged();														//check whether a page or chapter change is under way (see setIsChanged)
	int getChapterPageCount();														//get the number of pages of the chapter shown
	int getCurrentPage();														//get the current page index
	int getChapterIndex();														//get the index of the chapter shown (the last argument of openBook)
	void setPageIndex(int idx);												//set the current page index
	boolean isChangingTextSizeAfterLoad();													//check whether the text size is still to be applied after the load
	boolean isLoading();														//check whether the chapter is still loading
	void setLineSpacing(int totalSpacing);										//set the extra line spacing
	void setMargin(int totalMargin);											//set the page margin
	void setFontSize(int size);													//set the font size
	void setMovingDirection(int direction);										//set the requested moving direction
	void setBrightness(int value);												//set the screen brightness
	void setColorMode(int colorChoice);										//set color mode of the output bitmap
	void setFontFamilyIndex(int index);
	void setBackgroundColor(int mode);
	void scrollToTop();															//scroll the view to the top
	void setScrollPosition(int y);												//scroll the view to y
	PopupWindow getPopupWindow();												//get the popup window that is currently being showed
}
