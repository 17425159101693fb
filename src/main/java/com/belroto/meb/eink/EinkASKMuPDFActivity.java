/*
 * Runs the e-ink PDF reading screen. onCreate loads the user profile, intent extras and the
 * mybooks row for this book, opens the pack holding the saved page (retrying with pack 0 on
 * failure), then calls buildReader to wire the reader view, the button overlay and the
 * orientation, color mode, zoom and bookmark dialogs. Pages move through the page up/down buttons,
 * the volume and page keys in onKeyDown, the jump field, the slider, TOC rows, bookmark rows and
 * search hits; after each move the nav icons are refreshed and EinkpostSettle is often posted. The
 * TOC and bookmark lists are paged by hand: one sample row is measured to find how many rows fit,
 * and page counters choose the visible slice and which arrows show. Hand and orientation choices
 * are written to the users table, and search runs page by page on an AsyncTask.
 */
package com.belroto.meb.eink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.artifex.mupdf.ASKMuPDFActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.facebook.FacebookManager;
import com.facebook.UiLifecycleHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import unnamed.PackPageAdapter;
import unnamed.PdfToc;
import unnamed.TocEntry;
import unnamed.Book2;
import unnamed.AppConfig;
import unnamed.FontUtil;
import unnamed.CancellableProgressDialog2;
import unnamed.RegionSet;
import unnamed.ScreenOrientation;
import unnamed.UserSettings;
import unnamed.StructMeb;
import unnamed.StringUtils;

/**
 * E-ink reader screen on top of ASKMuPDFActivity. It adds a button overlay (buttonsView) over the reader
 * view readerView, plus page jump, zoom, orientation, color mode, bookmark, TOC and search dialogs. The
 * reader view and overlay exist only when buildReader(Bundle) ran with a non-null openedCore, and most methods here
 * assume both.
 */
public class EinkASKMuPDFActivity extends ASKMuPDFActivity{

	/**
	 * Order matters: list position 0 becomes orientation 1 (portrait) and position 1 becomes orientation 2
	 * (landscape) in the orientation dialog.
	 */
	private static String[] orientationNames = {"Portrait", "Landscape"};
	/**
	 * Same order as orientationNames, and used instead of it when getEffectiveLanguageMode()
	 * returns 0.
	 */
	private static String[] orientationNamesThai = {"\u0e41\u0e19\u0e27\u0e15\u0e31\u0e49\u0e07", "\u0e41\u0e19\u0e27\u0e19\u0e2d\u0e19"};
	/**
	 * Display names for colorModeValues in the same order. ColorModeAdapter gives position 1 the
	 * moon icon and every other position the sun icon.
	 */
	private static String[] colorModeNames = {"Day Color Mode", "Night Color Mode"};
	/**
	 * Replaces colorModeNames when the language mode is 0, so it must keep the same two-entry
	 * order.
	 */
	private static String[] colorModeNamesThai = {"\u0e18\u0e35\u0e21\u0e1b\u0e01\u0e15\u0e34",
			"\u0e18\u0e35\u0e21\u0e01\u0e25\u0e32\u0e07\u0e04\u0e37\u0e19"};
	/**
	 * currentColorMode holds one of these values and is tested with contains("night"). The name arrays above
	 * must keep the same order, because a tapped position indexes this array.
	 */
	public static final String[] colorModeValues = {"normal", "night"};
	/**
	 * Has one element, so the zoom dialog list has exactly one row. That row's label shows the
	 * reader's live scale, not this value.
	 */
	private static String[] zoomItems = {"1"};

	/**
	 * Reassigned every time ZoomAdapter.getView builds or rebinds its row.
	 */
	public TextView zoomLabel;
	/**
	 * Slice of bookmarks shown on the current bookmark page. The paging buttons, addBookmark and
	 * removeBookmark clear and refill it, then wrap it in a new adapter.
	 */
	protected ArrayList<Integer> visibleBookmarks;
	private SeekBar contrastBar;
	private SeekBar brightnessBar;
	/**
	 * Set in onCreate from getRefreshPdfPage(). When that setting is not 1, the landscape and
	 * night counts are half of it with integer division: 6 gives 6, 3, 3 and 5 gives 5, 2, 2.
	 */
	int flashEveryDayPortrait;
	int flashEveryDayLandscape;
	int flashEveryNightPortrait;
	private Dialog bookmarkDialog;
	private Dialog orientationDialog;
	private Dialog colorModeDialog;
	/**
	 * The running search. cancelSearch cancels and clears it, and search() calls cancelSearch
	 * before starting a new one, so at most one runs at a time.
	 */
	private AsyncTask<Integer,Integer,RegionSet> searchTask;
	private UserSettings displayConfig;
	private Dialog tocDialog;
	private Dialog zoomDialog;
	private TocAdapter tocAdapter;
	private ImageButton zoomSelectButton;
	/**
	 * Its hint shows "current/total" from updatePageHint. Its key listener turns typed numbers
	 * into view indices.
	 */
	EditText jumpPageField;
	private ImageButton pageDownButton;
	private ImageButton pageUpButton;
	private RelativeLayout lowerButtonsLayout;
	private View dividerLine;
	private BookmarkAdapter pageBookmarkAdapter;
	private ImageButton nextBookmarkButton;
	private ImageButton prevBookmarkButton;
	private BookmarkAdapter allBookmarkAdapter;
	private DecimalFormat zoomFormat;
	/**
	 * Created with the activity, so it posts to the main thread. Used for the delayed icon
	 * refreshes, settle calls and the fullscreen step in onCreate.
	 */
	final Handler uiHandler = new Handler();
	boolean buttonsEnabled = true;
	/**
	 * Unlike the other three flash counts, onCreate never changes it, so it stays 1.
	 */
	public int flashEveryNightLandscape = 1;
	/**
	 * Target scale set by the zoom buttons: the reader's current scale plus or minus zoomStep, and
	 * never below 1 on the way down.
	 */
	public float zoomScale = 1.0F;
	public float zoomStep = 0.05F;
	/**
	 * 1-based page shown in the bookmark dialog. bookmarkPageCount is the ceiling of
	 * bookmarks.size() / bookmarksPerPage, and 1 when there are no bookmarks.
	 */
	private int bookmarkPageIndex = 1;
	private int bookmarkPageCount = 1;
	/**
	 * Stays 1 until a bookmark row is measured. needsMeasure makes that measurement happen only
	 * once, either at load or at the first added bookmark.
	 */
	private int bookmarksPerPage = 1;
	private int bookmarkRowHeight = 1;
	private boolean needsMeasure = true;
	/**
	 * TOC paging mirrors bookmark paging: tocPage is 1-based, and tocItemsPerPage and tocRowHeight
	 * are recomputed each time showToc runs.
	 */
	private int tocPage = 1;
	private int tocPageCount = 1;
	private int tocItemsPerPage = 1;
	private int tocRowHeight = 1;
	/**
	 * Set by the first layout pass that sees the keyboard. Only later passes move the lower
	 * buttons, and nothing here resets it to false.
	 */
	private boolean keyboardVisible = false;
	/**
	 * View index chosen by the jump field. It is -1 when getJumpIndex rejects the typed number.
	 */
	private int jumpTargetIndex = 0;
	// page-move state of EinkPageReaderView: last index, moves since the last flash, last child x
	// and its shift
	int lastPageIndex;
	int movesSinceFlash;
	int lastChildX;
	int childXShift;
	// set while a release should step the focus (EinkPageReaderView.onTouchEvent)
	boolean settleOnRelease;

	final void setMovesSinceFlash(int offset) {
		movesSinceFlash = offset;
	}

	// Locks (or unlocks) the reader view against touch while a page move settles
	final void LockScreen(boolean lock) {
		// The null check covers calls made before buildReader has created the view, or when
		// openedCore stayed null and no view was ever built.
		if (readerView != null)
			readerView.setEnabled(!lock);
	}

	// The loading status line tells that the shown page is not there and there is no connection
	final void showOfflineNotice() {
		// The status views live in buttonsView, so before makeButtonsView has run they are null
		// and the notice is skipped.
		if (loadingStatusLayout != null) {
			loadingStatusText.setText("No internet connection");
			loadingStatusLayout.setVisibility(View.VISIBLE);
		}
	}

	final void hideOfflineNotice() {
		if (loadingStatusLayout != null)
			loadingStatusLayout.setVisibility(View.GONE);
	}

	/**
	 * The icons depend on where the view sits on the page. Callers run this after a move, some
	 * directly and some through a 200 ms delayed post.
	 */
	final void updateNavButtons() {
		updateTopButton();
		updateBottomButton();
	}

	// Briefly flashes the buttons overlay in the opposite color
	protected final void flashBackground() {
		// Night mode: white, black at 200 ms, then cleared at 450 ms. Day mode: black, white at
		// 200 ms, then cleared at 350 ms. setBackgroundResource(0) removes the color so the
		// overlay has no background again.
		final Handler h = new Handler();
		if (currentColorMode.contains("night")) {
			buttonsView.setBackgroundColor(Color.WHITE);
			h.postDelayed(new Runnable() { 
				public void run() { 
					buttonsView.setBackgroundColor(Color.BLACK); 
				} 
			}, 200);
			h.postDelayed(new Runnable() { 
				public void run() { 
					buttonsView.setBackgroundResource(0); 
				} 
			}, 450);
		} else {
			buttonsView.setBackgroundColor(Color.BLACK);
			h.postDelayed(new Runnable() { 
				public void run() { 
					buttonsView.setBackgroundColor(Color.WHITE); 
				} 
			}, 200);
			h.postDelayed(new Runnable() { 
				public void run() { 
					buttonsView.setBackgroundResource(0); 
				} 
			}, 350);
		}
	}

	/**
	 * Chooses the page-up icon from the view position. The very start gets the first-page icon,
	 * the top of any other page gets the previous-page icon, and a spot with more of the page
	 * above gets the up arrow.
	 */
	protected final void updateTopButton() {
		if(!invertReadDirection) {
			// Without invertReadDirection, the first screen gets the first-page icon. With invertReadDirection, the roles of first
			// and last screen are swapped, as in updateBottomButton.
			if(((EinkReaderView)readerView).isFristScreen() && ((EinkReaderView)readerView).isTopScreen()){
				pageUpButton.setImageResource(com.belroto.meb.R.drawable.firstpage);
			}else if(((EinkReaderView)readerView).isTopScreen()) {
				pageUpButton.setImageResource(com.belroto.meb.R.drawable.ic_eink_move_previous_page);
			}else {
				pageUpButton.setImageResource(com.belroto.meb.R.drawable.ic_eink_move_up);
			}
		} else {
			if(((EinkReaderView)readerView).isLastScreen() && ((EinkReaderView)readerView).isTopScreen()){
				pageUpButton.setImageResource(com.belroto.meb.R.drawable.firstpage);
			}else if(((EinkReaderView)readerView).isTopScreen()) {
				pageUpButton.setImageResource(com.belroto.meb.R.drawable.ic_eink_move_previous_page);
			} else {
				pageUpButton.setImageResource(com.belroto.meb.R.drawable.ic_eink_move_up);
			}
		}
	}

	/**
	 * At the bottom of the last screen the icon becomes the transparent drawable, so the button
	 * shows nothing. Within a page it is a down arrow, and at a page bottom it is the next-page
	 * icon. With invertReadDirection the first screen takes the last screen's role.
	 */
	protected final void updateBottomButton() {
		if(!invertReadDirection) {
			if(((EinkReaderView)readerView).isLastScreen() && ((EinkReaderView)readerView).isLowScreen()){
				pageDownButton.setImageResource(com.belroto.meb.R.drawable.transperent_color);
			}else if(!((EinkReaderView)readerView).isLowScreen()) {
				pageDownButton.setImageResource(com.belroto.meb.R.drawable.ic_eink_move_down);
			}else {
				pageDownButton.setImageResource(com.belroto.meb.R.drawable.ic_eink_move_next_page);
			}
		} else {
			if(((EinkReaderView)readerView).isFristScreen() && ((EinkReaderView)readerView).isLowScreen()){
				pageDownButton.setImageResource(com.belroto.meb.R.drawable.transperent_color);
			}else if(!((EinkReaderView)readerView).isLowScreen()) {
				pageDownButton.setImageResource(com.belroto.meb.R.drawable.ic_eink_move_down);
			}else {
				pageDownButton.setImageResource(com.belroto.meb.R.drawable.ic_eink_move_next_page);
			}
		}
	}

	/**
	 * With isPageNumber true, pageIndex is a typed 1-based number and is shown unchanged.
	 * Otherwise it is a view index that goes through pageNumberLabel(). The total leaves out extra
	 * pages: pageCount=120 with 2 leading and 1 trailing pages shows /117.
	 */
	final void updatePageHint(int pageIndex, boolean isPageNumber) {
		if (openedCore != null) {
			if (isPageNumber) {
				jumpPageField.setHint(String.format("%s/%d", pageIndex,
						pageCount - (leadingExtraPages + trailingExtraPages)));
			} else {
				if (invertReadDirection) {
					// Counts from the end: for pageCount=120, view index 0 passes 120 to pageNumberLabel() and index 119
					// passes 1.
					jumpPageField.setHint(String.format("%s/%d",
							pageNumberLabel(pageCount - pageIndex),
							pageCount - (leadingExtraPages + trailingExtraPages)));
				} else {
					// Counts from the start: view index 0 passes 1 to pageNumberLabel().
					jumpPageField.setHint(String.format("%s/%d", pageNumberLabel(pageIndex + 1), pageCount - (leadingExtraPages + trailingExtraPages)));
				}
			}
		}
	}

	// Maps a zero-based page index to a reader view index, -1 when out of range
	private int getJumpIndex(int index) {
		// Example with invertReadDirection false and leadingExtraPages=2: index 0 maps to view 2, as long as index <= pageCount-trailingExtraPages. With
		// invertReadDirection, the index is returned unchanged if it is at most pageCount-leadingExtraPages.
		if (invertReadDirection) {
			if (pageCount - leadingExtraPages >= index) {
				return index;
			}
		} else if (pageCount - trailingExtraPages >= index) {
			return index + leadingExtraPages;
		}
		return -1;
	}

	/**
	 * A correct password calls buildReader. A wrong one calls this method again, which builds a
	 * new field and dialog. Cancel finishes the activity. savedInstanceState is passed along so
	 * buildReader can restore the hidden-buttons and search-mode state.
	 */
	@Override
	public final void askPassword(final Bundle savedInstanceState) {
		passwordField = new EditText(this);
		passwordField.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.setTransformationMethod(new PasswordTransformationMethod());

		// alertBuilder is the one created in onCreate, so create() inherits any title search left
		// on it. setTitle on the next line replaces that title.
		final AlertDialog alert = alertBuilder.create();
		alert.setTitle(com.belroto.meb.R.string.enter_password);
		alert.setView(passwordField);
		alert.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (openedCore.authenticatePassword(passwordField.getText()
						.toString())) {
					buildReader(savedInstanceState);
				} else {
					askPassword(savedInstanceState);
				}
			}
		});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alert.show();
	}
	
	/**
	 * Builds a new dialog on each call: a title bar over a list panel with up/down arrows and a "<
	 * page/count >" label. Entries come from tocJson, which is loaded from the mybooks row when it
	 * is null, and tocItemsPerPage of them show at a time. Tapping an entry jumps to its 1-based
	 * pageNumber minus one.
	 */
	@Override
	public final void showToc() {
		tocDialog = new Dialog(this);
		tocDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Each opening starts from the first TOC page, whatever page was shown last time.
		tocPage = 1;
		final ArrayList<TocEntry> items = new ArrayList<TocEntry>();
		final LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout titleLayout = new RelativeLayout(this);
		titleLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (60 * sizeScale)));
		titleLayout.setBackgroundResource(com.belroto.meb.R.drawable.header_line_dialog_eink);

		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView title = new TextView(this);
		title.setTypeface(regularFont);
		title.setTextColor(Color.BLACK);
		title.setLayoutParams(titleParams);
		titleLayout.addView(title);

		final RelativeLayout listLayout = new RelativeLayout(this);
		// On a landscape display the width is replaced by the height, so the shorter side is used.
		// The list is 75% of it: an 800x600 display gives 600 and a 450 px list.
		Display display = getWindowManager().getDefaultDisplay();
		int dialogWidth = display.getWidth();
		if (display.getHeight() < display.getWidth()) {
			dialogWidth = display.getWidth();
			dialogWidth = display.getHeight();
		}
		int dialogHeight = (int) (dialogWidth * 0.75);
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,dialogHeight);
		listLayout.setBackgroundResource(com.belroto.meb.R.drawable.header_line_dialog_eink);
		listLayout.setLayoutParams(listParams);	
		listLayout.setPadding((int) (3 * sizeScale), (int) (3 * sizeScale),
				(int) (3 * sizeScale), (int) (3 * sizeScale));
		
		final ListView tocList = new ListView(this);
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tocList.setLayoutParams(lparams);
		tocList.setBackgroundColor(Color.WHITE);

		final ImageButton upBtn = new ImageButton(this);
		upBtn.setImageResource(com.belroto.meb.R.drawable.ic_eink_move_up);
		upBtn.setBackgroundResource(com.belroto.meb.R.drawable.transperent_color);
		RelativeLayout.LayoutParams lUp = new RelativeLayout.LayoutParams((int)(50*sizeScale),(int)(50*sizeScale));
		lUp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lUp.rightMargin = (int)(10 * sizeScale);
		upBtn.setLayoutParams(lUp);
		
		final ImageButton dowBtn = new ImageButton(this);
		dowBtn.setImageResource(com.belroto.meb.R.drawable.ic_eink_move_down);
		dowBtn.setBackgroundResource(com.belroto.meb.R.drawable.transperent_color);
		RelativeLayout.LayoutParams lDow = new RelativeLayout.LayoutParams((int)(50*sizeScale),(int)(50*sizeScale));
		lDow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lDow.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lDow.rightMargin = (int)(10 * sizeScale);
		lDow.bottomMargin = (int)(5 * sizeScale);
		dowBtn.setLayoutParams(lDow);
		
		final TextView displayTxt = new TextView(this);
		displayTxt.setTextSize(15*textScale);
		RelativeLayout.LayoutParams lDis = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lDis.addRule(RelativeLayout.CENTER_IN_PARENT);
		lDis.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lDis.bottomMargin = (int)(3*sizeScale);
		displayTxt.setLayoutParams(lDis);
		
		listLayout.addView(tocList);
		listLayout.addView(upBtn);
		listLayout.addView(dowBtn);
		listLayout.addView(displayTxt);
		
		layout.addView(titleLayout);
		layout.addView(listLayout);

		// Language mode 0 gets the escaped title and any other mode gets the English one.
		if (GlobalVariables.getEffectiveLanguageMode() == 0) {
			title.setText("\u0e2a\u0e32\u0e23\u0e1a\u0e31\u0e0d");
		} else {
			title.setText("Table of content");
		}
		title.setTypeface(regularFont);

		// The database is opened before tocJson is checked, so a failure here closes the screen
		// even when a TOC is already in memory.
		SQLiteDatabase db = null;
		try {
			db = GlobalVariables.dbHelper.getReadableDatabase();
		} catch (SQLiteException e) {
			GlobalVariables.onDatabaseError();
			finish();
			return;
		}
		final PdfToc toc;
		if (tocJson != null) {
			toc = new PdfToc(tocJson);
		} else {
			// If several rows match, the last one's toc column wins. Because the value is stored
			// in the tocJson field, later openings skip this query.
			Cursor query = db
					.rawQuery(
							"SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;",
							new String[] { GlobalVariables.userProfile.getUserName(),
									bookIdStr });
			query.moveToFirst();
			while (!query.isAfterLast()) {
				tocJson = query.getString(query.getColumnIndex("toc"));
				query.moveToNext();
			}
			query.close();
			toc = new PdfToc(tocJson);
		}

		//page up
		upBtn.setOnClickListener(new View.OnClickListener() {
			// Does nothing on page 1. Otherwise it steps back and refills items with entries
			// (tocPage-1)*n through tocPage*n-1; with n=8, going from page 2 to page 1 shows
			// entries 0..7. The next arrow is shown again, and the previous arrow hides on page 1.
			public void onClick(View v) {
				if(tocPage == 1){
				}else{
					tocPage--;
					items.clear();
					for (int i = tocPage*tocItemsPerPage-tocItemsPerPage; i < tocPage*tocItemsPerPage; i++) {
						if(i <toc.entries.size())
							items.add(toc.entries.get(i));
					}
					tocAdapter = new TocAdapter(EinkASKMuPDFActivity.this, items);
					tocList.setAdapter(tocAdapter);
					dowBtn.setVisibility(View.VISIBLE);
					if(tocPage == 1){
						upBtn.setVisibility(View.INVISIBLE);
					}
					displayTxt.setText("< "+tocPage+"/"+tocPageCount+" >");
				}					
			}
		});
		
		//page down
		dowBtn.setOnClickListener(new View.OnClickListener() {			
			// The size check skips indices past the end, so the last page may hold fewer rows.
			// With 20 entries at 8 per page, page 3 shows entries 16..19.
			public void onClick(View v) {
				if(tocPage == tocPageCount){
					
				}else{
					tocPage++;
					items.clear();
					for (int i = tocPage*tocItemsPerPage-tocItemsPerPage; i < tocPage*tocItemsPerPage; i++) {
						if(i < toc.entries.size())
							items.add(toc.entries.get(i));
					}
					tocAdapter = new TocAdapter(EinkASKMuPDFActivity.this, items);
					tocList.setAdapter(tocAdapter);
					upBtn.setVisibility(View.VISIBLE);
					if(tocPage == tocPageCount){
						dowBtn.setVisibility(View.INVISIBLE);
					}
					displayTxt.setText("< "+tocPage+"/"+tocPageCount+" >");		
				}					
			}
		});

		title.setTextSize(40 * textScale);	

		// items gets one entry and the full list is set only so row 0 can be built and measured
		// below. Both are replaced before the dialog shows.
		items.add(toc.entries.get(0));
		tocAdapter = new TocAdapter(this, toc.entries);
		tocList.setAdapter(tocAdapter);

		// Measure one row to work out how many entries fit on a page
		View mItemList = tocList.getAdapter().getView(0, null, tocList);
		mItemList.measure(0,0);
		// The row height includes the divider. A 52 px row with a 2 px divider gives 54, so a 450
		// px list fits 8 rows per page (450/54 rounds down).
		tocRowHeight = mItemList.getMeasuredHeight() + tocList.getDividerHeight();
	
		tocItemsPerPage = dialogHeight / tocRowHeight;
		// Ceiling division: 20 entries at 8 per page gives 3 pages, and 16 entries gives 2. An
		// empty list counts as 1 page.
		if (toc.entries.size() != 0) {
			if (toc.entries.size() % tocItemsPerPage == 0)
				tocPageCount = toc.entries.size() / tocItemsPerPage;
			else
				tocPageCount = toc.entries.size() / tocItemsPerPage + 1;
		} else
			tocPageCount = 1;

		displayTxt.setText("< "+tocPage+"/"+tocPageCount+" >");
		
		// With a single page, both arrows start hidden.
		if(tocPage == 1){
			upBtn.setVisibility(View.INVISIBLE);
		}
		
		if(tocPage == tocPageCount){
			dowBtn.setVisibility(View.INVISIBLE);
		}
		
		items.clear();
		for (int i = 0; i < tocItemsPerPage && i < toc.entries.size(); i++) {
			items.add(toc.entries.get(i));
		}
		tocAdapter = new TocAdapter(this, items);
		tocList.setAdapter(tocAdapter);

		tocList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is the row within the visible page, so the rows of earlier pages are
				// added first. On page 3 at 8 per page, row 2 is entry 18.
				TocEntry tocItem = toc.getEntry((tocPage-1) * tocItemsPerPage
						+ position);
				readerView.setDisplayedViewIndex(tocItem.pageNumber - 1);
				tocDialog.dismiss();
			}
		});

		tocDialog.setContentView(layout);
		tocDialog.show();
	}
	
	/**
	 * Does nothing when openedCore is null. Otherwise it creates the reader view, whose
	 * onMoveToChild reports page moves back here. It attaches the struct when enabled, sets the
	 * page adapter, builds the overlay and bookmarks, wires every listener and dialog, restores
	 * the page, and finally sets a layout holding the reader under the overlay.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final void buildReader(Bundle savedInstanceState) {
		if (openedCore != null) {
			readerView = new EinkReaderView(this) {
				@Override
				protected void onMoveToChild(int i) {
					// A move that arrives after the core is gone is dropped. Otherwise
					// currentPage, the hint and the nav icons follow the move.
					if (EinkASKMuPDFActivity.this.openedCore == null)
						return;
					EinkASKMuPDFActivity.this.currentPage = i;
					EinkASKMuPDFActivity.this.showPageNumber(i);
					EinkASKMuPDFActivity.this.updateNavButtons();
				}
			};
			// Above API level 16, the reader lays out as if fullscreen and stable, so showing or
			// hiding the status bar does not change its layout area.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
				readerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
			if(currentColorMode.contains("night")){
				readerView.setBackgroundColor(Color.BLACK);
			}else{
				readerView.setBackgroundColor(Color.WHITE);
			}

			if(GlobalVariables.isTablet(this)){
				((EinkReaderView)readerView).setTablet(true);
			}else{
				((EinkReaderView)readerView).setTablet(false);
			}
			//create struct
			if(AppConfig.hasNoEink && getIntent().getBooleanExtra("hasStruct", false)){
				// Runs only when AppConfig.hasNoEink and the intent's hasStruct extra are both
				// true. A structmeb file already in the book folder is read directly. Otherwise
				// the text from downloadStruct is written there and read back.
				String structPath = bookFolderPath+File.separator+"structmeb.structmeb";
				if (new File(structPath).exists()) {
					new StringBuilder("---- create struct on pageCount: ").append(pageCount);
					GlobalVariables.logDebug();
					StructMeb struct = new StructMeb(GlobalVariables.readFileToString(structPath).toString(), bookFolderPath+File.separator,this,pageCount,Integer.parseInt(bookIdStr));
					new StringBuilder("getMediaPath: ").append(struct.mediaPath);
					GlobalVariables.logVerbose();
					readerView.setStruct(struct);
				}else{
					new StringBuilder("no struct file at ").append(structPath).append(" pageCount ").append(pageCount);
					GlobalVariables.logVerbose();
					String structStr = StructMeb.downloadStruct(this, Integer.parseInt(bookIdStr));
					new StringBuilder("before open book ----- structStr: ").append(structStr);
					GlobalVariables.logInfo();
					// A null or empty result shows an alert, and the reader view gets no struct.
					if(structStr != null && !"".equals(structStr)){
						GlobalVariables.writeStringToFile(new StringBuilder(structStr), structPath);
						if (new File(structPath).exists()) {
							new StringBuilder("---- create struct on sampleSize: ").append(pageCount);
							GlobalVariables.logDebug();
							StructMeb struct = new StructMeb(GlobalVariables.readFileToString(structPath).toString(), bookFolderPath, this,pageCount,Integer.parseInt(bookIdStr));
							readerView.setStruct(struct);
						}else{
							new StringBuilder("downloadBookMediaFile -------- structmeb file: ").append(structPath)
									.append(" doesn't exisit");
							GlobalVariables.logVerbose();
						}

					}else{
						showAlertMessage("Cannot download media file");
					}
				}
			}		

			// The adapter receives the opened core, packCores, the pack naming data read in
			// onCreate and currentPage. The reader view takes its pages from this adapter.
			pageAdapter = new PackPageAdapter(this,openedCore,
					packCores,pageCount,bookFolderPath,bookFileNamePattern,
					expectedNumOfPacks,packSize,bookName,currentPage,bookIdStr,
					isLandscape, O, P, aq,false);
			
			readerView.setAdapter(pageAdapter);
			// makeButtonsView must follow the reader view's creation because it casts and queries
			// readerView. loadBookmarks must follow makeButtonsView because it wires backButton
			// and bookmarkButton, which are found there.
			makeButtonsView();
			// isSample comes from the mybooks row, and is true when that query failed.
			if(isSample){
				docNameText.setText(bookName+" - sample");
			}else{
				docNameText.setText(bookName);
			}
			loadBookmarks();

			// Dragging only updates the hint and icons. The view moves once, on release, to the
			// slider value used as a view index.
			pageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
					readerView.setDisplayedViewIndex(seekBar.getProgress());
				}

				public void onStartTrackingTouch(SeekBar seekBar) {}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					showPageNumber(progress);
					updateNavButtons();
				}
			});

			handButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleHand();
				}
			});
			
			//jump page
			jumpPageField.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter, and the Home key code, act as submit. After a jump attempt the field
					// is cleared. hideKeyboard runs even when parsing throws.
					if (keyCode == KeyEvent.KEYCODE_HOME
							|| keyCode == KeyEvent.KEYCODE_ENTER) {
						try {
							if (!jumpPageField.getText().toString()
									.equals("")) {
								if (invertReadDirection) {
									// The typed number counts from the end. Example: pageCount=120, leadingExtraPages=2,
									// typed 1 gives 120-(1+2)=117.
									jumpTargetIndex = getJumpIndex(pageCount
											- (Integer.parseInt(jumpPageField
													.getText().toString()) + leadingExtraPages));
								} else {
									// The typed number is 1-based, so 1 is subtracted before
									// getJumpIndex adds leadingExtraPages. Example: leadingExtraPages=2, typed 5 gives view 6.
									jumpTargetIndex = getJumpIndex(Integer
											.parseInt(jumpPageField.getText()
													.toString()) - 1);
								}
								// Jumps only to 1..pageCount-(leadingExtraPages+trailingExtraPages) and only when getJumpIndex didn't
								// return its -1 rejection value. Non-numeric text throws and is
								// ignored by the catch, which leaves the text in the field.
								if (Integer.parseInt(jumpPageField.getText()
										.toString()) > 0
										&& Integer.parseInt(jumpPageField
												.getText().toString()) <= pageCount
												- (leadingExtraPages + trailingExtraPages)
												&& jumpTargetIndex >= 0) {
									readerView.setDisplayedViewIndex(jumpTargetIndex);
									// The hint then shows the typed number itself rather than a
									// label derived from the view index.
									updatePageHint(Integer
											.parseInt(jumpPageField.getText()
													.toString()), true);
								}
							}
							jumpPageField.setText("");
						} catch (Exception ex) {
						}
						hideKeyboard();
					}
					// Returning false also leaves the key to the field's default handling.
					return false;
				}
			});
			
			//page up
			pageUpButton.setOnClickListener(new View.OnClickListener() {
				// Icons refresh and the view settles right away here, while page down does the
				// same 200 ms after its move.
				public void onClick(View v) {
					readerView.moveToPrevFocus(invertReadDirection);
					updateNavButtons();
					((EinkReaderView)readerView).EinkpostSettle();
				}
			});
			
			//page down
			pageDownButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Page down leaves search mode first, which flips the top bar back and clears
					// the highlights.
					if (searchMode)
						searchModeOff();
					readerView.moveToNextFocus(invertReadDirection);
					uiHandler.postDelayed(new Runnable() {
						public void run() {
							updateNavButtons();
							((EinkReaderView)readerView).EinkpostSettle();
						}
					}, 200);
				}
			});

			//zoom select 
			zoomSelectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					zoomDialog.show();
				}
			});
			// Builds orientationDialog here. The orientation button listener below only shows it,
			// so the dialog must exist before that button can be tapped.
			chooseOrientation();
			//zoom dialog
			zoomDialog = new Dialog(this);
			zoomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			final LinearLayout zlayout = new LinearLayout(this);
			zlayout.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			zlayout.setOrientation(LinearLayout.VERTICAL);
			zlayout.setBackgroundResource(com.belroto.meb.R.drawable.header_line_dialog_eink);
			
			RelativeLayout zTitleLayout = new RelativeLayout(this);
			zTitleLayout.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) (60 * sizeScale)));

			RelativeLayout.LayoutParams ztitleParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			ztitleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			TextView ztitle = new TextView(this);
			ztitle.setTextSize(40 * textScale);
			ztitle.setTypeface(regularFont);
			ztitle.setTextColor(Color.BLACK);
			ztitle.setLayoutParams(ztitleParams);
			zTitleLayout.addView(ztitle);
			
			final ListView zlist = new ListView(this);
			zlist.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			zlayout.addView(zTitleLayout);					
			zlist.setBackgroundResource(com.belroto.meb.R.drawable.header_line_dialog_eink);
			zlayout.addView(zlist);

			ztitle.setText("Zoom Select");
			ztitle.setTypeface(regularFont);

			zlist.setDrawingCacheEnabled(true);
			zlist.setDrawingCacheBackgroundColor(getResources().getColor(com.belroto.meb.R.color.white));
			zlist.setAdapter(new ZoomAdapter(this, zoomItems));

			zoomDialog.setTitle("Select Zoom Select");
			zoomDialog.setContentView(zlayout);
			
			//orientation mode
			orientationButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					orientationDialog.show();
				}
			});
			// Builds colorModeDialog, which the color mode button listener below only shows.
			chooseColorMode();
			
			//color mode
			colorModeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					colorModeDialog.show();
				}
			});
			
			//search mode
			searchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					searchModeOn();
				}
			});
			cancelSearchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					searchModeOff();
				}
			});
			// The search arrows start disabled. The watcher below enables them only while the
			// field has text.
			searchBackButton.setEnabled(false);
			searchForwardButton.setEnabled(false);
			searchText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence sequence, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence sequence, int start,
						int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					boolean haveText = editable.toString().length() > 0;
					searchBackButton.setEnabled(haveText);
					searchForwardButton.setEnabled(haveText);
					// Remove any previous search results
					if (RegionSet.instance != null && !searchText.getText().toString().equals(RegionSet.instance.name)) {
						// Dropping the instance also makes the next search start from the shown
						// page instead of continuing from the last hit.
						RegionSet.instance = null;
						readerView.resetupChildren();
					}
				}
			});
			searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// The keyboard's Done action searches forward.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						search(1);
					}
					return false;
				}
			});
			searchText.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only key-down counts, so holding Enter starts a search only on the press and
					// not on the release.
					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& keyCode == KeyEvent.KEYCODE_ENTER) {
						search(1);
					}
					return false;
				}
			});
			// search(-1) steps backwards through the pages and search(1) steps forwards.
			searchBackButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					search(-1);
				}
			});
			searchForwardButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					search(1);
				}
			});

			// The saved page is restored unless the book was opened from a previous issue. With
			// invertReadDirection, that case starts at the last index.
			if (!openedFromPreviousIssue) {
				readerView.setDisplayedViewIndex(currentPage);
			}
			if(invertReadDirection && openedFromPreviousIssue) {
				readerView.setDisplayedViewIndex(pageCount - 1);
			}
			// The overlay starts shown unless the saved state marks it hidden. Search mode is
			// restored from the same saved state.
			if (savedInstanceState == null
					|| !savedInstanceState.getBoolean("ButtonsHidden", false))			
				showButtons();
			if (savedInstanceState != null
					&& savedInstanceState.getBoolean("SearchMode", false))
				searchModeOn();
			// Stick the document view and the buttons overlay into a parent view
			RelativeLayout layout = new RelativeLayout(this);
			// The overlay is added after the reader, so it draws on top of it.
			layout.addView(readerView);
			layout.addView(buttonsView);
			layout.setBackgroundResource(com.belroto.meb.R.color.white);
			setContentView(layout);
		}
	}

	//Orientation
	@Override
	public final void applyOrientation(int orient) {
		// 1 locks portrait and 2 locks landscape through the ScreenOrientation codes. Any other
		// value follows the full sensor and shows the portrait icon.
		switch (orient) {
		case 1:
			orientationButton
			.setImageResource(com.belroto.meb.R.drawable.einkiconmodeportrait);
			setRequestedOrientation(ScreenOrientation.PORTRAIT.code);
			break;
		case 2:
			orientationButton
			.setImageResource(com.belroto.meb.R.drawable.einkiconmodelandscape);
			setRequestedOrientation(ScreenOrientation.LANDSCAPE.code);
			break;
		default:
			orientationButton
			.setImageResource(com.belroto.meb.R.drawable.einkiconmodeportrait);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			break;
		}
	}

	@Override
	public final void chooseOrientation() {
		// Builds orientationDialog without showing it. Tapping row n stores n+1 in orientation and
		// in the profile's updateCount, applies it, and writes it to the users row. A database
		// error is only printed, so the choice still applies for this session.
		orientationDialog = new Dialog(this);
		orientationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundResource(com.belroto.meb.R.drawable.header_line_dialog_eink);

		RelativeLayout titleLayout = new RelativeLayout(this);
		titleLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (60 * sizeScale)));
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView title = new TextView(this);
		title.setTextSize(40 * textScale);
		title.setTypeface(regularFont);
		title.setTextColor(Color.BLACK);
		title.setLayoutParams(titleParams);
		titleLayout.addView(title);

		final ListView orientationList = new ListView(this);
		orientationList.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(titleLayout);
		orientationList.setBackgroundResource(com.belroto.meb.R.drawable.header_line_dialog_eink);
		layout.addView(orientationList);

		title.setText("Select Orientation");
		title.setTypeface(regularFont);
		orientationList.setDrawingCacheEnabled(true);
		orientationList.setDrawingCacheBackgroundColor(Color.WHITE);
		if(GlobalVariables.getEffectiveLanguageMode()==0){
			orientationList.setAdapter(new OrientationAdapter(this, orientationNamesThai));
		}else{
			orientationList.setAdapter(new OrientationAdapter(this, orientationNames));
		}
		orientationDialog.setTitle("Select Orientation");
		orientationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
				// The profile can be null here, so it is reloaded before updateCount is written.
				if (GlobalVariables.userProfile == null) {
					GlobalVariables.loadUserProfile(EinkASKMuPDFActivity.this);
				}
				orientation = position + 1;
				GlobalVariables.userProfile.updateCount = orientation;
				applyOrientation(orientation);
				try {
					SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
					try {
						db.execSQL("UPDATE users SET orientation = ? WHERE user_name = ?;",
								new Object[] { orientation, GlobalVariables.userProfile.getUserName() });
					} finally {
						// close() in finally runs even when execSQL throws, and the outer catch
						// then handles the SQLiteException.
						db.close();
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
				orientationDialog.dismiss();
			}
		});
		orientationDialog.setContentView(layout);
	}

	@Override
	protected final void showPageNumber(int pageIndex) {
		// Takes a view index, so isPageNumber is false and the hint goes through
		// pageNumberLabel().
		updatePageHint(pageIndex, false);
	}

	/**
	 * Reuses convertView when one is given. Position 0 gets the portrait icon and position 1 the
	 * landscape icon, matching the order of the name arrays.
	 */
	final class OrientationAdapter extends ArrayAdapter<String> {
		private Context context;
		private String[] values;		
		public OrientationAdapter(Context con, String[] value) {			
			super(con, com.belroto.meb.R.layout.epubfontrowlayout, value);
			this.values = value;
			context = con;			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (convertView == null) {
				convertView = inflater.inflate(com.belroto.meb.R.layout.orientationrowlayout,
						parent, false);
			}
			TextView txtView = (TextView) convertView
					.findViewById(com.belroto.meb.R.id.orientationTextView);
			ImageView imgView = (ImageView) convertView
					.findViewById(com.belroto.meb.R.id.orientationIcon);
			txtView.setText(values[position]);
			
			switch (position) {
			case 0:
				imgView.setImageResource(com.belroto.meb.R.drawable.einkiconmodeportrait);
				break;
			case 1:
				imgView.setImageResource(com.belroto.meb.R.drawable.einkiconmodelandscape);
				break;
			default:
				break;
			}
			txtView.setPadding((int) (5 * sizeScale), (int) (10 * sizeScale),
					(int) (5 * sizeScale), (int) (10 * sizeScale));
			txtView.setTextSize(35*textScale);
			txtView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			txtView.setTypeface(regularFont);
			LinearLayout rowBg = (LinearLayout) convertView.findViewById(com.belroto.meb.R.id.orientationRowBg);
			rowBg.setBackgroundResource(com.belroto.meb.R.drawable.border_dialog_eink);
			return convertView;
		}
	}
	
	/**
	 * getView reads the reader's current scale for the label on every call. The buttons step the
	 * scale by zoomStep, up only while it is below 300 and down only while it is above 1. They
	 * then call notifyDataSetChanged so getView runs again and the label shows the new value.
	 */
	final class ZoomAdapter extends ArrayAdapter<String> {
		private Context context;

		public ZoomAdapter(Context con, String[] value) {			
			super(con, com.belroto.meb.R.layout.epubfontrowlayout, value);
			
			context = con;			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(com.belroto.meb.R.layout.zoomrowlayout, parent, false);
			}
			zoomFormat = new DecimalFormat("#0.00");
			zoomLabel = (TextView) convertView.findViewById(com.belroto.meb.R.id.zoomTextView);
			// The label is getmScale()*100 with two decimals: a scale of 1.05 shows 105.00%.
			zoomLabel.setText(zoomFormat.format(readerView.getmScale() * 100) + "%");
			zoomLabel.setPadding((int) (5 * sizeScale), (int) (10 * sizeScale),
					(int) (5 * sizeScale), (int) (10 * sizeScale));
			zoomLabel.setTextSize(35 * textScale);
			zoomLabel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;						
			zoomLabel.setTypeface(regularFont);
			
			Button zoomIn = (Button)convertView.findViewById(com.belroto.meb.R.id.buttonZoomIn);
			zoomIn.setHeight((int) (40*sizeScale));
			zoomIn.setWidth((int) (60*sizeScale));
			zoomIn.setTextSize(30* textScale);
			zoomIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Example: a scale of 1.00 becomes 1.05, which setToggleActualZoomTo then
					// applies.
					if (readerView.getmScale() < 300) {
						zoomScale = readerView.getmScale() + zoomStep;
						notifyDataSetChanged();
						readerView.setToggleActualZoomTo(zoomScale);
						((EinkReaderView)readerView).EinkpostSettle();
					}					
				}
			});
			
			Button zoomOut = (Button)convertView.findViewById(com.belroto.meb.R.id.buttonZoomOut);
			zoomOut.setHeight((int) (40*sizeScale));
			zoomOut.setWidth((int) (60*sizeScale));
			zoomOut.setTextSize(30* textScale);
			zoomOut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					if (readerView.getmScale() > 1) {
						// Example: a scale of 1.03 gives 0.98, which the check below raises to 1.
						zoomScale = readerView.getmScale() - zoomStep;
						if(zoomScale < 1)
							zoomScale = 1;
						notifyDataSetChanged();
						readerView.setToggleActualZoomTo(zoomScale);
						((EinkReaderView)readerView).EinkpostSettle();
					}
				}
			});
			LinearLayout rowBg = (LinearLayout) convertView.findViewById(com.belroto.meb.R.id.zoomRowBg);
			rowBg.setBackgroundResource(com.belroto.meb.R.drawable.border_dialog_eink);
			return convertView;
		}
	}

	/**
	 * Extends ArrayAdapter<String> but keeps its own TocEntry list, and getCount is overridden so
	 * the row count follows that list. Each row shows the title in black, with an indent cell in
	 * front of it.
	 */
	final class TocAdapter extends ArrayAdapter<String> {
		private Context context;
		private ArrayList<TocEntry> entries;

		public TocAdapter(Context con, ArrayList<TocEntry> objects) {
			super(con, com.belroto.meb.R.layout.epubfontrowlayout);
			context = con;
			entries = objects;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(com.belroto.meb.R.layout.epubfontrowlayout, parent, false);
			}
			TextView txtView = (TextView) convertView
					.findViewById(com.belroto.meb.R.id.epubFontFamilyCellRowTextView);
			txtView.setPadding(0, (int) (sizeScale * 10), 0, (int) (sizeScale * 10));
			txtView.setGravity(Gravity.LEFT);
			txtView.setTypeface(regularFont);
			txtView.setText(entries.get(position).title);
			txtView.setTextColor(Color.BLACK);
			// Indent the entry according to its level in the outline
			int level = entries.get(position).level;
			// Four spaces per outline level: level 2 puts eight spaces in the indent cell and
			// level 0 leaves it empty.
			String indent = "";
			for (int i = 0; i < level; i++) {
				indent = indent + "    ";
			}
			((TextView) convertView.findViewById(com.belroto.meb.R.id.epubFontFamilyCellRowIndentTextView)).setText(indent);
			txtView.setTextSize(25 * textScale);
			txtView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			return convertView;
		}
	}
	
	@Override
	protected final void showButtons() {
		if (openedCore != null) {
			// The buttonsShown flag makes repeated calls no-ops. The slider max is pageCount-1 because view indices
			// are 0-based. Page up/down buttons appear only in landscape (isLandscape).
			if (!buttonsShown) {
				buttonsShown = true;
				// Update page number text
				int index = readerView.getDisplayedViewIndex();			
				updatePageHint(index, false);
				pageSlider.setMax(pageCount - 1);
				pageSlider.setProgress(index);
				if (searchMode)
					searchText.requestFocus();
				if(isLandscape){
					pageUpButton.setVisibility(View.VISIBLE);
					pageDownButton.setVisibility(View.VISIBLE);
				}
				zoomSelectButton.setVisibility(View.VISIBLE);				
				jumpPageField.setVisibility(View.VISIBLE);
				topBarSwitcher.setVisibility(View.VISIBLE);
				pageSlider.setVisibility(View.VISIBLE);
				handButton.setVisibility(View.VISIBLE);
				orientationButton.setVisibility(View.VISIBLE);
				colorModeButton.setVisibility(View.VISIBLE);
				dividerLine.setVisibility(View.VISIBLE);
				
				// Clearing FLAG_FULLSCREEN brings the status bar back while the overlay is up.
				// hideButtons sets the flag again.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	@Override
	protected final void hideButtons() {
		// The keyboard is hidden first, while searchText still has a window token. Page up/down buttons are
		// left as they are.
		if (buttonsShown) {
			buttonsShown = false;
			hideKeyboard();

			zoomSelectButton.setVisibility(View.INVISIBLE);
			jumpPageField.setVisibility(View.INVISIBLE);
			topBarSwitcher.setVisibility(View.INVISIBLE);
			pageNumberText.setVisibility(View.INVISIBLE);
			pageSlider.setVisibility(View.INVISIBLE);
			handButton.setVisibility(View.INVISIBLE);
			orientationButton.setVisibility(View.INVISIBLE);
			colorModeButton.setVisibility(View.INVISIBLE);
			dividerLine.setVisibility(View.INVISIBLE);
			// Going fullscreen again hides the status bar together with the overlay controls.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	@Override
	protected final void searchModeOn() {
		// Focus moves to searchText before showKeyboard, and the keyboard is shown for that field.
		searchMode = true;
		searchText.requestFocus();
		showKeyboard();
		// The switcher flips between the normal toolbar and the search bar. searchModeOff() flips back and
		// clears highlights.
		topBarSwitcher.showNext();
	}
	
	@Override
	protected final void searchModeOff() {
		searchMode = false;
		hideKeyboard();
		topBarSwitcher.showPrevious();
		// Clearing RegionSet.instance and calling resetupChildren removes the highlights, and the
		// next search starts from the shown page.
		RegionSet.instance = null;
		readerView.resetupChildren();
	}
	
	@Override
	protected final void makeButtonsView() {
		// Inflates the overlay and binds every overlay field the other methods use. Most controls
		// start invisible until showButtons runs.
		buttonsView = getLayoutInflater().inflate(
				com.belroto.meb.R.layout.einkbuttons,null);
		tocButton = (Button) buttonsView.findViewById(com.belroto.meb.R.id.pdfViewTocButton);
		backButton = (Button) buttonsView.findViewById(com.belroto.meb.R.id.pdfbackButton);
		
		docNameText = (TextView) buttonsView.findViewById(com.belroto.meb.R.id.docNameText);
		docNameText.setTypeface(boldFont);
		docNameText.setTextSize(textScale * 30);
		docNameText.setTextColor(Color.BLACK);
		bookmarkButton = (ImageView) buttonsView.findViewById(com.belroto.meb.R.id.bookmarkButton);
		bookmarkButton.getLayoutParams().height =  (int) (sizeScale * 30);
		
		//buttons page change
		pageSlider = (SeekBar) buttonsView.findViewById(com.belroto.meb.R.id.pageSlider);
		brightnessBar = (SeekBar) buttonsView.findViewById(com.belroto.meb.R.id.TestBrightnessBar);
		contrastBar = (SeekBar) buttonsView.findViewById(com.belroto.meb.R.id.TestContrastBar);
		buttonsView.findViewById(com.belroto.meb.R.id.TestBrightnessText);
		buttonsView.findViewById(com.belroto.meb.R.id.TestContrastText);
		colorModeButton = (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.ImageButtonColorMode);
		if(currentColorMode.contains("night")){
			colorModeButton.setImageResource(com.belroto.meb.R.drawable.einkiconmodemoon);
		}else{
			colorModeButton.setImageResource(com.belroto.meb.R.drawable.einkiconmodesun);
		}
		handButton = (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.ImageButtonHand);
		if(useRightHand){
			handButton.setImageResource(com.belroto.meb.R.drawable.einkiconhandrightnew);
		}else{
			handButton.setImageResource(com.belroto.meb.R.drawable.einkiconhandleftnew);
		}
		orientationButton =  (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.ImageButtonOrientation);
		
		// orientationButton must already be assigned, because applyOrientation(orientation) sets its icon.
		applyOrientation(orientation);

		pageNumberText = (TextView) buttonsView.findViewById(com.belroto.meb.R.id.pageNumber);
		//buttons search
		searchButton =(ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.searchButton);
		cancelSearchButton =(ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.cancel);
		buttonsView.findViewById(com.belroto.meb.R.id.outlineButton);
		topBarSwitcher = (ViewSwitcher) buttonsView.findViewById(com.belroto.meb.R.id.switcher);
		// Keep the switcher below the status bar
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topBarSwitcher.getLayoutParams();
		// status_bar_height is looked up as a platform dimen. If it is missing, the id is 0 and no
		// top margin is added.
		int topId = getResources().getIdentifier("status_bar_height",  "dimen", "android");
		int padding = 0;
		if (topId > 0) {
		   padding = getResources().getDimensionPixelSize(topId);
		}
		lp.setMargins(0,padding,0,0);
		searchBackButton =(ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.searchBack);
		searchForwardButton= (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.searchForward);
		searchText =(EditText) buttonsView.findViewById(com.belroto.meb.R.id.searchText);
		dividerLine = buttonsView.findViewById(com.belroto.meb.R.id.lineDivide);
		
		//jump page, text$button
		pageDownButton = (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.buttonDown);
		pageUpButton = (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.buttonUp);
		jumpPageField = (EditText) buttonsView.findViewById(com.belroto.meb.R.id.jumpPage);
		zoomSelectButton = (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.zoomSelectButtom);
		
		lowerButtonsLayout = (RelativeLayout) buttonsView
				.findViewById(com.belroto.meb.R.id.lowerButtons);
		// isLandscape is true only in landscape, and the page buttons start hidden otherwise.
		if(!isLandscape) {	//portrait on start-up app
	    	pageDownButton.setVisibility(View.INVISIBLE);
			pageUpButton.setVisibility(View.INVISIBLE);
	    }  
		
		jumpPageField.setVisibility(View.INVISIBLE);
		topBarSwitcher.setVisibility(View.INVISIBLE);
		pageNumberText.setVisibility(View.INVISIBLE);
		pageSlider.setVisibility(View.INVISIBLE);
		handButton.setVisibility(View.INVISIBLE);
		colorModeButton.setVisibility(View.INVISIBLE);
		orientationButton.setVisibility(View.INVISIBLE);
		dividerLine.setVisibility(View.INVISIBLE);
		zoomSelectButton.setVisibility(View.INVISIBLE);
		downloadStatusLayout = (LinearLayout) buttonsView.findViewById(com.belroto.meb.R.id.downloadingStatusLayout);
		downloadProgressBar = (ProgressBar) buttonsView.findViewById(com.belroto.meb.R.id.downloadingProgressBar);
		//Hide downloading layout on startup
		downloadStatusLayout.setVisibility(View.GONE);
		
		loadingStatusLayout = (LinearLayout) buttonsView.findViewById(com.belroto.meb.R.id.loadingStatusLinearLayout);
		loadingStatusText = (TextView) buttonsView.findViewById(com.belroto.meb.R.id.loadingStatus);
		loadingStatusLayout.setVisibility(View.GONE);

		if(GlobalVariables.isTablet(this)){			
			backButton.setTextSize(25 * textScale);
		}else{
			backButton.setTextSize(textScale * 30);
		}
		
		// Contrast runs 0..150 starting at 30, and brightness runs 0..120 starting at 80. No
		// change listener is attached here.
		contrastBar.setMax(150);
		contrastBar.setProgress(30);
		
		brightnessBar.setMax(120); 
		brightnessBar.setProgress(80);
		
		//set size for back button
		backButton.getLayoutParams().height = (int) (sizeScale * 30);
		backButton.getLayoutParams().width =  (int) (60 * sizeScale);
		
		if(GlobalVariables.getEffectiveLanguageMode() == 0){
			backButton.setText("\u0e01\u0e25\u0e31\u0e1a");
		} else {
			backButton.setText("Back");
		}
		backButton.setTypeface(boldFont);
		// This must run after the reader view readerView exists, because both calls cast and query it.
		updateTopButton();
		updateBottomButton();			
	}
	
	/**
	 * Builds colorModeDialog without showing it. A tapped row's position indexes colorModeValues.
	 */
	@Override
	public final void chooseColorMode() {
		colorModeDialog = new Dialog(this);
		colorModeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundResource(com.belroto.meb.R.drawable.header_line_dialog_eink);
		
		RelativeLayout titleLayout = new RelativeLayout(this);
		titleLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (60 * sizeScale)));
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView title = new TextView(this);
		title.setTextSize(40 * textScale);
		title.setTypeface(regularFont);
		title.setTextColor(Color.BLACK);
		title.setLayoutParams(titleParams);
		titleLayout.addView(title);
		
		final ListView colorModeList = new ListView(this);
		colorModeList.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		colorModeList.setBackgroundResource(com.belroto.meb.R.drawable.header_line_dialog_eink);
		
		layout.addView(titleLayout);
		layout.addView(colorModeList);
		
		title.setText("Select Color Mode");
		title.setTypeface(regularFont);
		colorModeList.setDrawingCacheEnabled(true);
		colorModeList.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		if(GlobalVariables.getEffectiveLanguageMode()==0){
			colorModeList.setAdapter(new ColorModeAdapter(this, colorModeNamesThai));
		}else{
			colorModeList.setAdapter(new ColorModeAdapter(this, colorModeNames));
		}
		colorModeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
				// applyColorMode(currentColorMode) runs only when the mode actually changes.
				if (!currentColorMode.equals(colorModeValues[position])) {										
					currentColorMode = colorModeValues[position];								
					applyColorMode(currentColorMode);					
				}
				colorModeDialog.dismiss();
			}
		});
		colorModeDialog.setContentView(layout);
	}
	
	/**
	 * Reuses the orientation row layout and its ids. Position 1 gets the moon icon and every other
	 * position the sun icon, matching colorModeValues.
	 */
	final class ColorModeAdapter extends ArrayAdapter<String> {
		private Context context;
		private String[] values;
		
		public ColorModeAdapter(Context con, String[] value) {			
			super(con, com.belroto.meb.R.layout.epubfontrowlayout, value);
			this.values = value;
			context = con;			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(com.belroto.meb.R.layout.orientationrowlayout,
						parent, false);
			}
			TextView txtView = (TextView) convertView
					.findViewById(com.belroto.meb.R.id.orientationTextView);
			ImageView imgView = (ImageView) convertView
					.findViewById(com.belroto.meb.R.id.orientationIcon);
			txtView.setText(values[position]);
			
			switch (position) {
			case 1:
				imgView.setImageResource(com.belroto.meb.R.drawable.einkiconmodemoon);
				break;
			default:
				imgView.setImageResource(com.belroto.meb.R.drawable.einkiconmodesun);
				break;
			}
			txtView.setPadding((int) (5 * sizeScale), (int) (10 * sizeScale),
					(int) (5 * sizeScale), (int) (10 * sizeScale));
			txtView.setTextSize(35 * textScale);
			txtView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;						
			txtView.setTypeface(regularFont);
			LinearLayout rowBg = (LinearLayout) convertView.findViewById(com.belroto.meb.R.id.orientationRowBg);
			rowBg.setBackgroundResource(com.belroto.meb.R.drawable.border_dialog_eink);
			return convertView;
		}
	}
	
	/**
	 * Reads the mybooks bookmark column, builds the bookmark dialog with its add and paging
	 * buttons, and attaches it to bookmarkButton. It also wires backButton to finish. Rows show
	 * bookmarksPerPage view indices at a time.
	 */
	@Override
	protected final void loadBookmarks() {
		SQLiteDatabase readableDatabase = null;
		
		bookmarks = new ArrayList<Integer>();
		visibleBookmarks = new ArrayList<Integer>();

		// The bookmark list is 70% of the shorter side. Example: screenShortSide=600 gives 420 px, and 60 px
		// rows give 7 per page.
		final int largestDim = (int) (screenShortSide * 0.7);
		String rawBookmark = "";
		
		if (GlobalVariables.userProfile == null) {
			GlobalVariables.loadUserProfile(this);
		}
	
		try {
			// If several rows match, the last one's bookmark column wins. An SQLiteException
			// leaves the list empty.
			readableDatabase = GlobalVariables.dbHelper.getWritableDatabase();
			Cursor cursor = readableDatabase.rawQuery("SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;", new String[]{ GlobalVariables.userProfile.getUserName(), bookIdStr });
			for (cursor.moveToFirst() ;!cursor.isAfterLast(); cursor.moveToNext()) {
				rawBookmark = cursor.getString(cursor.getColumnIndex("bookmark"));
			}
			cursor.close();
		} catch (SQLiteException e) {
			rawBookmark = "";
		} finally {
			if (readableDatabase != null) {
				readableDatabase.close();
			}
		}
		
		String[] bookmarkSplit;
		
		if (rawBookmark != null && !"".equals(rawBookmark)) {
			// Example: "pdf#3,17,40" gives [3, 17, 40]. Text without the prefix is ignored. A
			// non-numeric item stops parsing there and keeps the numbers read before it.
			if (rawBookmark.startsWith("pdf#")) {
				try {
					rawBookmark = rawBookmark.replace("pdf#", "");
					if (rawBookmark.contains(",")) {
						bookmarkSplit = rawBookmark.split(",");
						for (int i = 0; i < bookmarkSplit.length; i++)
							bookmarks.add(Integer.parseInt(bookmarkSplit[i]));
					} else {
						bookmarks.add(Integer.parseInt(rawBookmark));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View bookmarkDialogView = layoutInflater.inflate(com.belroto.meb.R.layout.einkbookmarkdialoglayout, null, false);
		Button addBookmarkButton = (Button) bookmarkDialogView.findViewById(com.belroto.meb.R.id.bookmarkDialogAddButton);
		prevBookmarkButton = (ImageButton) bookmarkDialogView.findViewById(com.belroto.meb.R.id.prevBookmarkPageButton);
		nextBookmarkButton = (ImageButton) bookmarkDialogView.findViewById(com.belroto.meb.R.id.nextBookmarkPageButton);
		
		addBookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding is skipped when currentPage is already bookmarked, so this button never
				// adds duplicates.
				if (!bookmarks.contains(currentPage)) {
					addBookmark(currentPage);
					// If the list was empty at load, no row could be measured then, so the first
					// added bookmark is measured here.
					if (needsMeasure) {
						needsMeasure = false;
						View mItemList = bookmarkListView.getAdapter().getView(0, null, bookmarkListView);
						mItemList.measure(0,0);
						bookmarkRowHeight = mItemList.getMeasuredHeight() + bookmarkListView.getDividerHeight();
						bookmarksPerPage = largestDim / bookmarkRowHeight;
					}
					
					// Ceiling division: 15 bookmarks at 7 per page gives 3 pages, and 14 gives 2.
					if (bookmarks.size() != 0) {
						if (bookmarks.size() % bookmarksPerPage == 0) {
							bookmarkPageCount = bookmarks.size() / bookmarksPerPage;
						} else {
							bookmarkPageCount = (bookmarks.size() / bookmarksPerPage) + 1;
						}
					} else {
						bookmarkPageCount = 1;
					}
					
					if (bookmarkPageIndex == 1) {
						prevBookmarkButton.setVisibility(View.INVISIBLE);
					}
					if (bookmarkPageIndex == bookmarkPageCount) {
						nextBookmarkButton.setVisibility(View.INVISIBLE);
					}
					// The next arrow reappears once the bookmarks overflow the current page, for
					// example 8 bookmarks at 7 per page while page 1 is shown.
					if (bookmarks.size() > bookmarkPageIndex * bookmarksPerPage) {
						nextBookmarkButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		prevBookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors the TOC up arrow: it steps back, refills visibleBookmarks with that
				// page's slice, shows the next arrow and hides the previous arrow on page 1.
				if (bookmarkPageIndex != 1) {
					bookmarkPageIndex--;
					visibleBookmarks.clear();
					for (int i = (bookmarkPageIndex * bookmarksPerPage) - bookmarksPerPage; i < bookmarkPageIndex * bookmarksPerPage; i++) {
						if (i < bookmarks.size()) {
							visibleBookmarks.add(bookmarks.get(i));
						}
					}
					allBookmarkAdapter = new BookmarkAdapter(EinkASKMuPDFActivity.this, visibleBookmarks);
					bookmarkListView.setAdapter(allBookmarkAdapter);
					nextBookmarkButton.setVisibility(View.VISIBLE);
					if (bookmarkPageIndex == 1) {
						prevBookmarkButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		
		nextBookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The size check lets the last page hold fewer rows: 10 bookmarks at 7 per page
				// put indices 7..9 on page 2.
				if (bookmarkPageIndex != bookmarkPageCount) {
					bookmarkPageIndex++;
					visibleBookmarks.clear();
					for (int i = (bookmarkPageIndex * bookmarksPerPage) - bookmarksPerPage; i < bookmarkPageIndex * bookmarksPerPage; i++) {
						if (i < bookmarks.size()) {
							visibleBookmarks.add(bookmarks.get(i));
						}
					}
					allBookmarkAdapter = new BookmarkAdapter(EinkASKMuPDFActivity.this, visibleBookmarks);
					bookmarkListView.setAdapter(allBookmarkAdapter);
					prevBookmarkButton.setVisibility(View.VISIBLE);
					if (bookmarkPageIndex == bookmarkPageCount) {
						nextBookmarkButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		
		if (GlobalVariables.isTablet(this)) {
			addBookmarkButton.getLayoutParams().height = (int)GlobalVariables.dpToPx(54, this);
			addBookmarkButton.setTextSize(21f);
			((TextView) bookmarkDialogView.findViewById(com.belroto.meb.R.id.bookmarkDialogTitleTextView)).setTextSize(32f);		
		}
		
		bookmarkListView = (ListView) bookmarkDialogView.findViewById(com.belroto.meb.R.id.bookmarkDialogListView);
		
		bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row is shifted by earlier pages to find its page. The view only moves
				// when it differs from currentPage.
				if(currentPage != bookmarks.get(((bookmarkPageIndex - 1) * bookmarksPerPage) + position).intValue()) {
					currentPage = bookmarks.get(((bookmarkPageIndex - 1) * bookmarksPerPage) + position);
					readerView.setDisplayedViewIndex(currentPage);
				}
				bookmarkDialog.dismiss();
			}
		});
		
		// Restores the status bar, then finishes directly. Unlike onBackPressed, this sets no
		// result intent and shows no rate prompt.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				finish();
			}
		});
		
		// An adapter over all bookmarks lets row 0 be measured. It is replaced by the first page's
		// slice below.
		allBookmarkAdapter = new BookmarkAdapter(this, bookmarks);
		bookmarkListView.setAdapter(allBookmarkAdapter);
		
		// Measures only when a row exists. With no bookmarks, bookmarksPerPage stays 1 until the
		// first add measures it.
		if (needsMeasure && bookmarkListView.getCount() > 0) {
			needsMeasure = false;
			View mItemList = bookmarkListView.getAdapter().getView(0, null, bookmarkListView);
			mItemList.measure(0,0);
			bookmarkRowHeight = mItemList.getMeasuredHeight() + bookmarkListView.getDividerHeight();
			bookmarksPerPage = largestDim / bookmarkRowHeight;
			
			if (bookmarks.size() != 0) {
				if (bookmarks.size() % bookmarksPerPage == 0) {
					bookmarkPageCount = bookmarks.size() / bookmarksPerPage;
				} else {
					bookmarkPageCount = (bookmarks.size() / bookmarksPerPage) + 1;
				}
			} else {
				bookmarkPageCount = 1;
			}
		}
		
		// The next arrow is shown here only when more than one bookmark page exists.
		if (bookmarkPageIndex < bookmarkPageCount)
			nextBookmarkButton.setVisibility(View.VISIBLE);
		
		for (int i = 0; i < bookmarksPerPage && i < bookmarks.size(); i++) {
			visibleBookmarks.add(bookmarks.get(i));
		}
		
		pageBookmarkAdapter = new BookmarkAdapter(this, visibleBookmarks);
		bookmarkListView.setAdapter(pageBookmarkAdapter);
		// The list height is fixed to largestDim, the same height used to compute
		// bookmarksPerPage.
		bookmarkListView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, largestDim));
		
		bookmarkDialog = new Dialog(this);
		bookmarkDialog.setCanceledOnTouchOutside(true);
		bookmarkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		bookmarkDialog.setContentView(bookmarkDialogView);
		
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bookmarkDialog.show();
			}
		});
	}

	@Override
	protected final void showKeyboard() {
		// The keyboard is shown for searchText, so searchModeOn must give it focus first.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(searchText, 0);
		}
	}
	
	@Override
	protected final void hideKeyboard() {
		// Uses searchText's window token, so this works only while searchText is attached to a
		// window.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		}
	}

	/**
	 * Cancels any running search, then scans pages on a background task, starting from the last
	 * hit plus direction or from the shown page, and stops at the first page with matches. On a
	 * hit the view jumps there and the RegionSet becomes the shared highlight set. With no hit, a
	 * not-found alert shows.
	 */
	@Override
	protected final void search(final int direction) {
		hideKeyboard();
		if (openedCore == null) {
			return;
		}
		cancelSearch();
		
		final CancellableProgressDialog2 progressDlg = new CancellableProgressDialog2(this);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDlg.setTitle(getString(com.belroto.meb.R.string.searching_));
		progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelSearch();
			}
		});
		// The maximum is pageCount and the progress is the page index being checked, so a backward
		// search moves the bar down.
		progressDlg.setMax(pageCount);
		searchTask = new AsyncTask<Integer, Integer, RegionSet>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The 200 ms delay lets short searches end before any dialog appears. A dialog
				// cancelled before then is never shown.
				buttonsView.postDelayed(new Runnable() {
					public void run() {
						if (!progressDlg.wasCancelled)
							progressDlg.show();
					}
				}, 200);
			}
			
			@Override
			protected RegionSet doInBackground(Integer... params) {
				// params[0] is the page step, so its sign sets the search direction. The search
				// continues from the last hit, or from the shown page.
				int index = RegionSet.instance == null ? readerView.getDisplayedViewIndex()
						: RegionSet.instance.index + params[0].intValue();
				// Example: last hit on page 10 with direction -1 checks 9, 8 and so on down to 0.
				// With no earlier hit, the shown page itself is checked first.
				for (; index >= 0 && index < pageCount && !isCancelled(); index += params[0].intValue()) {
					publishProgress(index);
					// index % packSize is the page within its pack: with packSize 20, index 57 is
					// page 17 of the core returned for index 57.
					RectF[] results = coreForPage(index).searchPage(index % packSize, searchText.getText().toString());
					if (results != null && results.length > 0)
						return new RegionSet(searchText.getText().toString(), index, results);
				}
				return null;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// The cancel listener is removed first, so cancelling the dialog does not call
				// cancelSearch again.
				progressDlg.setOnCancelListener(null);
				progressDlg.cancel();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				progressDlg.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(RegionSet result) {
				progressDlg.cancel();
				if (result != null) {
					readerView.setDisplayedViewIndex(result.index);
					// Setting the instance after the move lets resetupChildren redraw with the
					// highlights. A later search continues from result.index.
					RegionSet.instance = result;
					readerView.resetupChildren();
				} else {
					// The title stays set on the shared alertBuilder, so later dialogs created
					// from it carry it unless they set their own.
					alertBuilder.setTitle(com.belroto.meb.R.string.text_not_found);
					AlertDialog dialog = alertBuilder.create();
					// With a null listener the button only dismisses the dialog.
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Dismiss",
							(DialogInterface.OnClickListener) null);
					dialog.show();
				}
			}
		};
		
		searchTask.execute(direction);
	}
	
	@Override
	protected final void cancelSearch() {
		// cancel(true) may interrupt doInBackground. The loop also checks isCancelled before each
		// page.
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
	}
	
	/**
	 * Appends, saves, refreshes, then rebuilds the current page's slice and sets it with a new
	 * adapter, because BookmarkAdapter's row count is fixed when it is built.
	 */
	@Override
	public final void addBookmark(int pageNum) {
		if (bookmarks == null)
			bookmarks = new ArrayList<Integer>();
		
		// Added at the end, so bookmarks stay in the order they were added rather than in page
		// order.
		bookmarks.add(pageNum);

		saveBookmarks();
		refreshBookmarkList();
		
		visibleBookmarks.clear();
		for (int i = (bookmarkPageIndex * bookmarksPerPage) - bookmarksPerPage; i < bookmarkPageIndex * bookmarksPerPage; i++) {
			if (i < bookmarks.size()) {
				visibleBookmarks.add(bookmarks.get(i));
			}
		}
		allBookmarkAdapter = new BookmarkAdapter(this, visibleBookmarks);
		bookmarkListView.setAdapter(allBookmarkAdapter);
	}
	
	@Override
	public final void removeBookmark(int rank) {
		if (bookmarks == null)
			bookmarks = new ArrayList<Integer>();
		
		// remove(int) picks the int overload, so this deletes by position, not by page value. rank
		// is the row within the current bookmark page, so it is turned into an absolute index
		// first. Example: 7 per page, page 2, row 3 removes bookmarks[10].
		bookmarks.remove(((bookmarkPageIndex - 1) * bookmarksPerPage) + rank);

		saveBookmarks();			
		refreshBookmarkList();

		visibleBookmarks.clear();
		// If the removal empties the last page, the page count drops, and when that page was shown
		// the dialog steps back one page. Example: 8 bookmarks at 7 per page on page 2; removing
		// one leaves 7, which is at most 7, so page 1 of 1 shows.
		if (bookmarks.size() <= (bookmarkPageCount - 1)	* bookmarksPerPage) {
			if (bookmarkPageCount != 1) {
				if (bookmarkPageIndex == bookmarkPageCount)
					bookmarkPageIndex--;
				bookmarkPageCount--;
			}
			if (bookmarkPageIndex == 1) {
				prevBookmarkButton.setVisibility(View.INVISIBLE);
			}
			if (bookmarkPageIndex == bookmarkPageCount) {
				nextBookmarkButton.setVisibility(View.INVISIBLE);
			}
		}
		for (int i = (bookmarkPageIndex * bookmarksPerPage) - bookmarksPerPage; i < bookmarkPageIndex
				* bookmarksPerPage; i++) {
			if (i < bookmarks.size()) {
				visibleBookmarks.add(bookmarks.get(i));
			}
		}
		allBookmarkAdapter = new BookmarkAdapter(this, visibleBookmarks);
		bookmarkListView.setAdapter(allBookmarkAdapter);
	}
	
	final class BookmarkAdapter extends ArrayAdapter<Integer> {
		
		private ArrayList<Integer> pages;
		private Context context;
		
		public BookmarkAdapter(Context con, ArrayList<Integer> objects) {
			// ArrayAdapter takes its count from this array's length, fixed at construction, while
			// rows read from pages. When bookmarks or visibleBookmarks changes size, a new adapter has to
			// be set, which is why every change below builds one.
			super(con, com.belroto.meb.R.layout.epubfontrowlayout, new Integer[objects.size()]);
			pages = objects;
			context = con;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(com.belroto.meb.R.layout.einkbookmarkdialogrowlayout,
						parent, false);
			}
			
			TextView textView = (TextView) convertView
					.findViewById(com.belroto.meb.R.id.bookmarkRowTextView);
			ImageView imageView = (ImageView) convertView
					.findViewById(com.belroto.meb.R.id.bookmarkRowImage);
			if (invertReadDirection) {
				// With invertReadDirection, the label counts from the end: for pageCount=120, page index 0 passes 120 to
				// pageNumberLabel().
				textView.setText("Page " + pageNumberLabel(pageCount - pages.get(position)));
			} else {
				textView.setText("Page "+ pageNumberLabel(pages.get(position) + 1));
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is the row within the visible page. removeBookmark() converts it to an absolute
					// index.
					removeBookmark(position);
				}
			});

			// Tablet rows get size-30 text, 25 px side padding and a 48 dp remove icon.
			if (GlobalVariables.isTablet(EinkASKMuPDFActivity.this)) {
				textView.setTextSize(30);
				convertView.setPadding(25, 0, 25, 0);
				imageView.getLayoutParams().width = (int) GlobalVariables.dpToPx(48f, EinkASKMuPDFActivity.this);
				imageView.getLayoutParams().height = (int) GlobalVariables.dpToPx(48f, EinkASKMuPDFActivity.this);
			}
			return convertView;
		}
	}

	/**
	 * Volume keys are folded into page up and page down. The hand setting and invertReadDirection
	 * choose the direction. In landscape a press steps one screen within the page, and in portrait
	 * it turns a whole page. Each move posts EinkpostSettle 100 ms later. Returning true consumes
	 * the key, so the volume keys do not change the volume here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys act as page up/down keys
		if (keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			keyCode = KeyEvent.KEYCODE_PAGE_UP;
		} else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			keyCode = KeyEvent.KEYCODE_PAGE_DOWN;
		}

		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				if (!buttonsShown) {
					showButtons();
				} else {
					hideButtons();				
				}
				return true;
			case KeyEvent.KEYCODE_PAGE_UP:
				if (buttonsShown)
					hideButtons();

				// Taken when exactly one of useRightHand and invertReadDirection is true. In that case page up moves in one
				// direction; otherwise it moves in the other.
				if (useRightHand && !invertReadDirection || !useRightHand
						&& invertReadDirection) {
					// In landscape (isLandscape), the move is one screen step within the page. When none is
					// left, the end-of-book alert is shown. Otherwise whole pages are turned and currentPage
					// is checked against the first and last index.
					if(isLandscape) {
						if (!readerView.moveToPrevFocus(invertReadDirection)) {
							if(!invertReadDirection) {
								showAlertMessage("Begining of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							}else{
								showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
								// openNextIssue() runs only when hasNextIssue() returns true, and only at the reading end
								// of the book.
								if(hasNextIssue()) {
									openNextIssue();
								}
							}

						} else {
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									updateTopButton();
									updateBottomButton();
								}
							}, 200);						
						}
					} else {					
						// In portrait the page turns first, and the end alerts then test
						// currentPage against 0 and pageCount - 1.
						if(invertReadDirection)
							readerView.moveToNext();
						else
							readerView.moveToPrevious();

						// With invertReadDirection, index 0 is the reading end, so it offers the
						// next issue. Without it, index 0 is the beginning.
						if (currentPage == 0) {
							if(invertReadDirection) {
								showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
								if(hasNextIssue()) {
									openNextIssue();
								}
							} else {
								showAlertMessage("Beginning of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							}
						} 
						else if (currentPage == pageCount - 1) {
							if(invertReadDirection) {
								showAlertMessage("Begining of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							}else{								
								showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
								if(hasNextIssue()) {
									openNextIssue();
								}
							}
						}
					}				
				} else {	
					// The mirror branch: the same landscape step, but in portrait the whole-page
					// turn goes the opposite way from the branch above.
					if(isLandscape) {
						if (!readerView.moveToPrevFocus(invertReadDirection)) {
							
							if(!invertReadDirection) {
								showAlertMessage("Begining of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							} else {
								showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
								if(hasNextIssue()){
									openNextIssue();
								}
							}
						} else {
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									updateTopButton();
									updateBottomButton();
								}
							}, 200);							
						}
					} else {					
						if(invertReadDirection)
							readerView.moveToPrevious();						
						else
							readerView.moveToNext();
						if (currentPage == 0) {
							if(invertReadDirection) {
								showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
								if(hasNextIssue()) {
									openNextIssue();	
								}
							} else {
								showAlertMessage("Beginning of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							}
						} else if (currentPage == pageCount - 1) {
							if(invertReadDirection) {
								showAlertMessage("Begining of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							} else {
								showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
								if(hasNextIssue()) {
									openNextIssue();
								}
							}
						}
					}
				}
				// Posted after any branch, including those that only showed an alert.
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						((EinkReaderView)readerView).EinkpostSettle();
					}
				}, 100);
				return true;
			// Mirrors page up with moveToNextFocus. In portrait it turns the page the other way
			// from page up for the same hand and direction: with the right hand and normal
			// direction, page down moves next and page up moves back.
			case KeyEvent.KEYCODE_PAGE_DOWN:
				if (buttonsShown)
					hideButtons();
				if (useRightHand && !invertReadDirection || !useRightHand
						&& invertReadDirection) {
					if(isLandscape) {
						// In landscape a failed step always shows the end alert, whatever
						// invertReadDirection is.
						if (!readerView.moveToNextFocus(invertReadDirection)) {
							showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if(hasNextIssue()) {
								openNextIssue();
							}
						} else {
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									updateTopButton();
									updateBottomButton();			
								}
							}, 200);							
						}
					} else {
						if (invertReadDirection) {
							readerView.moveToPrevious();
						} else {
							readerView.moveToNext();
						}
						if(currentPage == pageCount - 1) {
							if(invertReadDirection) {
								showAlertMessage("Begining of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							}else{								
								showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
								if(hasNextIssue()) {
									openNextIssue();
								}
							}
						} else if (currentPage == 0) { 
							if(invertReadDirection) {
								showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
								if(hasNextIssue()) {
									openNextIssue();
								}
							} else {
								showAlertMessage("Beginning of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							}
						}
					}
				} else {
					if (isLandscape) {
						if (!readerView.moveToNextFocus(invertReadDirection)) {
							showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if(hasNextIssue()) {
								openNextIssue();
							}
						} else {
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									updateTopButton();
									updateBottomButton();								
								}
							}, 200);							
						}
					} else {				
						if (invertReadDirection) {
							readerView.moveToNext();
						} else {
							readerView.moveToPrevious();
						}
						if (currentPage == pageCount - 1) {
							if(invertReadDirection) {
								showAlertMessage("Begining of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							} else {
								showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
								if(hasNextIssue()) {
									openNextIssue();
								}
							}
						} else if (currentPage == 0) { 
							if(invertReadDirection) {
								showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
								if(hasNextIssue()) {
									openNextIssue();						
								}
							} else {
								showAlertMessage("Beginning of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							}
						}
					}
				}
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						((EinkReaderView)readerView).EinkpostSettle();
					}
				}, 100);
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onBackPressed() {		
		// GlobalVariables.userProfile is dereferenced here and below without a null check.
		new StringBuilder("Eink onBackPressed GlobalVariables.currentUserProfile.getHasRateAppShown() ")
				.append(GlobalVariables.userProfile.hasRateAppShown()).append(" isResumed ").append(ar);
		GlobalVariables.logWarning();
		// While the rate prompt hasn't been shown, back calls promptRateApp() instead of leaving.
		if (!GlobalVariables.userProfile.hasRateAppShown()) {
			promptRateApp();
		} else {
			LogD("EinkASKMuPDFActivity", "Exit viewer, currentPage = "
					+ currentPage +" isBack "+isBack);
			Intent result = new Intent();
			result.putExtra("currentPage", currentPage);

			if (ar) {
				result.putExtra("message", "checkIsMyBooksValidAsync");
			}
			setResult(RESULT_CANCELED, result);
			finish();
			isBack = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This runs only when the activity handles orientation changes itself. Otherwise it is
		// recreated and onCreate sets isLandscape. Page buttons follow landscape, and the overlay is hidden
		// after the re-render.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
			pageDownButton.setVisibility(View.VISIBLE);
			pageUpButton.setVisibility(View.VISIBLE);
			readerView.reRender();
			hideButtons();
			((EinkReaderView)readerView).einkRequestLayout();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			isLandscape = false;
			pageDownButton.setVisibility(View.INVISIBLE);
			pageUpButton.setVisibility(View.INVISIBLE);
			readerView.reRender();
			hideButtons();
			((EinkReaderView)readerView).einkRequestLayout();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		new StringBuilder("EinkASKMuPDFActivity").append(hashCode()).append(" oncreate");
		GlobalVariables.logVerbose();
		// Loads the profile, display settings and intent extras, applies the secure flag, computes
		// size scales, reads the mybooks row, measures the screen, opens the pack for the saved
		// page and calls buildReader. Several early exits set RESULT_OK and finish before anything
		// is built: no profile, a missing bookIdStr or extras, or no dbHelper.
		super.onCreate(savedInstanceState);

		//try reLoad user profile
		if(GlobalVariables.userProfile == null){
			LogD("EinkASKMuPDFActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
			if(GlobalVariables.userProfile == null){
				Intent result = new Intent();
				if (ar) {
					result.putExtra("message", "checkIsMyBooksValidAsync");
				}
				setResult(RESULT_OK, result);
				finish();
				return;
			}
		}

		displayConfig = UserSettings.getInstance();
		// A setting of 1 makes all three flash counts 1. Any other value v gives v, v/2 and v/2.
		if(displayConfig.getRefreshPdfPage() != 1){
			flashEveryDayPortrait = displayConfig.getRefreshPdfPage();
			flashEveryDayLandscape = displayConfig.getRefreshPdfPage()/2;
			flashEveryNightPortrait = displayConfig.getRefreshPdfPage()/2;
		}else{
			flashEveryDayPortrait = displayConfig.getRefreshPdfPage();
			flashEveryDayLandscape = displayConfig.getRefreshPdfPage();
			flashEveryNightPortrait = displayConfig.getRefreshPdfPage();
		}

		// Going fullscreen and settling the e-ink view is postponed 1600 ms, after the first
		// layout. readerView may still be null if the activity closed early or openedCore stayed null.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				if(readerView != null) {
					((EinkReaderView)readerView).einkRequestLayout();
					((EinkReaderView)readerView).EinkpostSettle();
				}
			}
		}, 1600);

		bookIdStr = getIntent().getStringExtra("bookIdStr");
		String allowCaptureCode = getIntent().getStringExtra("allowCaptureCode");
		// FLAG_SECURE blocks screenshots and insecure display unless verifyHash accepts
		// allowCaptureCode for this user and book.
		if (Build.VERSION.SDK_INT >= 11 && !Book2.verifyHash(GlobalVariables.userProfile.userId, bookIdStr, allowCaptureCode)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		regularFont = Typeface.createFromAsset(this.getApplicationContext().getAssets(), FontUtil.regularFontPath);
		boldFont = Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);

		float defaultRate = GlobalVariables.isTablet(this) ? 0.8f : 1f;
		pxPerDp = GlobalVariables.dpToPx(1f,this);
		// sizeScale is px per dp times a width scale, reduced to 80% on tablets. Example: density 2 and
		// width scale 1 give sizeScale=2 on a phone and 1.6 on a tablet. textScale also multiplies in the
		// density scale and is used for text sizes.
		sizeScale = defaultRate*(FontUtil.getWidthScale(1f,this)*pxPerDp);
		FontUtil.getSmallDensityScale(1,this);
		textScale = FontUtil.getDensityScale(1,this) * sizeScale;

		alertBuilder = new AlertDialog.Builder(this);

		//get extra
		getIntent().getStringExtra("bookFileNameWithoutExt");
		getIntent().getStringExtra("packNumStr");
		bookFolderPath = getIntent().getStringExtra("bookFolderPath");
		bookFileNamePattern = getIntent().getStringExtra("bookFileNamePattern");
		expectedNumOfPacks = getIntent().getIntExtra("expectedNumOfPacks", 1);
		packSize = getIntent().getIntExtra("packSize", 1);
		bookName = getIntent().getStringExtra("bookName");
		O = getIntent().getStringExtra("preOptKey");
		P = getIntent().getStringExtra("optKey");
		// Defaults to 0 when the extra is missing. The saved-page check below then accepts only
		// page 0.
		pageCount = getIntent().getIntExtra("pageCount", 0);
		aq = getIntent().getStringExtra("nativeBookIdStr");
		tocJson = getIntent().getStringExtra("toc");
		hasToc = getIntent().getBooleanExtra("hasToc", false);

		seriesId = getIntent().getIntExtra("series_id", 0);
		seriesIssueId = getIntent().getIntExtra("series_issue_id", 0);
		openedFromPreviousIssue = getIntent().getBooleanExtra(
				"isOpenFromPreviousIssue", false);
		// This check runs after the extras were read. getStringExtra and the other getters return
		// defaults when extras are missing, so nothing throws before it.
		if (bookIdStr == null || getIntent().getExtras() == null) {
			Intent result = new Intent();
			if (ar) {
				result.putExtra("message", "checkIsMyBooksValidAsync");
			}
			setResult(RESULT_OK, result);
			finish();
			return;
		}

		paddedBookId = StringUtils.padLeft(bookIdStr, 10, "0");
		// "" + aq turns a null aq into the text "null", padded to "000000null", so paddedNativeBookId is never
		// null here.
		paddedNativeBookId = StringUtils.padLeft("" + aq, 10, "0");
		at = bookIdStr;

		// The profile's pageCount field holds the hand choice that toggleHand writes: 0 means left
		// and any other value means right.
		if (GlobalVariables.userProfile.pageCount == 0) {
			useRightHand = false;
		} else {
			useRightHand = true;
		}
		
		currentColorMode = GlobalVariables.userProfile.mode;
		// orientation comes from updateCount, the field chooseOrientation writes, and
		// makeButtonsView applies it through applyOrientation.
		orientation = GlobalVariables.userProfile.updateCount;

		if (GlobalVariables.dbHelper == null) {
			LogD("EinkASKMuPDFActivity", "ERROR! loading GlobalVariables.dbHelperObj is NULL!");
			Intent result = new Intent();
			if (ar) {
				result.putExtra("message", "checkIsMyBooksValidAsync");
			}
			setResult(RESULT_OK, result);
			finish();
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = GlobalVariables.dbHelper.getReadableDatabase(); 
			Cursor query = db
					.rawQuery(
							"SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;",
							new String[] { GlobalVariables.userProfile.getUserName(),
									bookIdStr });
			query.moveToFirst();
			// If several rows match, the last one's values win.
			while (!query.isAfterLast()) {
				isSample = query.getInt(query
						.getColumnIndex("is_sample")) != 0;
				currentPage = query.getInt(query.getColumnIndex("current_page"));
				// A stored page outside 0..pageCount is reset to the first page. Opening from a previous
				// issue (openedFromPreviousIssue) always resets it.
				if (currentPage < 0 || currentPage > pageCount || openedFromPreviousIssue) {
					currentPage = 0;
				}

				invertReadDirection = query.getInt(query.getColumnIndex("invert_read_direction")) != 0;
				isUseAlter = query.getInt(query.getColumnIndex("is_use_alter"));
				query.moveToNext();
			}
			query.close();
		} catch (SQLiteException e) {
			// If the query fails, the book opens as a sample at page 0 in normal reading
			// direction. isUseAlter comes from bookMap when the book is listed there.
			isSample = true;
			currentPage = 0;
			invertReadDirection = false;
			int bookId = Integer.parseInt(bookIdStr);
			if(GlobalVariables.bookMap!=null && GlobalVariables.bookMap.containsKey(bookId)){
				isUseAlter = GlobalVariables.bookMap.get(bookId).subMode;
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
		// With isUseAlter == 1, the column names in lastOpenDateColumn and fileTypeColumn switch to their alter variants.
		if (isUseAlter == 1) {
			lastOpenDateColumn = "last_open_date_alter";
			fileTypeColumn = "alter_file_type";
		}

		new StringBuilder("onCreate ---- currentPage ").append(currentPage).append(" isInvertReadDireaction ")
				.append(invertReadDirection);
		GlobalVariables.logInfo();

		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		Display display = getWindowManager().getDefaultDisplay();
		screenShortSide = display.getWidth();
		screenLongSide = display.getHeight();
		// After the swap, screenShortSide is always the shorter side and screenLongSide the longer. An 800x600 screen gives
		// screenShortSide=600, screenLongSide=800. loadBookmarks() relies on screenShortSide being the short side for the bookmark list height.
		if(screenLongSide < screenShortSide) {
			screenLongSide = display.getWidth();
			screenShortSide = display.getHeight();
		}

		// packPath() is called with currentPage / packSize, where packSize comes from the packSize extra. Example: currentPage=57, packSize=20
		// passes 2. Only the text after the last '/' is kept in packFileName.
		String subFolder = Uri.decode(packPath(currentPage / packSize));
		int lastSlash = subFolder.lastIndexOf('/');
		if (lastSlash != -1)
			subFolder = subFolder.substring(lastSlash + 1);
		packFileName = new String(subFolder);
		// Opens the pack that holds currentPage, passing the same decoded path whose last segment
		// became packFileName.
		openedCore = openPack(Uri.decode(packPath(currentPage/packSize)), currentPage);

		// If opening at currentPage fails, retry with 0 in both arguments before building the view.
		if (openedCore == null ) {
			LogD("ASKMuPDFAct","core=null");
			openedCore = openPack(Uri.decode(packPath(0)), 0);
		}
		
		buildReader(savedInstanceState);

		// A toast shows when reading is inverted and the saved page is the last index, which is
		// where an inverted book starts.
		if (invertReadDirection && currentPage == pageCount - 1) {
			final Toast toast = Toast.makeText(this, "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e40\u0e1b\u0e34\u0e14\u0e2d\u0e48\u0e32\u0e19\u0e08\u0e32\u0e01\u0e02\u0e27\u0e32\u0e44\u0e1b\u0e0b\u0e49\u0e32\u0e22\u0e15\u0e32\u0e21\u0e15\u0e49\u0e19\u0e09\u0e1a\u0e31\u0e1a", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER,
						toast.getXOffset() / 2,
						toast.getYOffset() / 2);
			toast.show();
		}

		// With hasToc set and no toc extra, readToc is called. When both are present, the TOC
		// button is shown directly.
		if(tocJson == null && hasToc) {
			readToc();
		} else if(tocJson != null && hasToc){
			showTocButton();
		}

		if(paddedNativeBookId != null && paddedBookId != null){
			deleteTempPackFiles();		
		}

		//Facebook initial
		facebookUiHelper = new UiLifecycleHelper(this, FacebookManager.callback);
		facebookUiHelper.onCreate(savedInstanceState);

		// Move the lower buttons above the soft keyboard while it is open
		final RelativeLayout parentLayout = (RelativeLayout) findViewById(com.belroto.meb.R.id.rootEinkButtonLayout);
		if(parentLayout != null){
			parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Rect r = new Rect();
					parentLayout.getWindowVisibleDisplayFrame(r);
					// heightDiff is the root view height minus the visible frame height. Over 100
					// px counts as the keyboard being open: a 1280 px root with a 900 px visible
					// frame gives 380.
					int heightDiff = parentLayout.getRootView().getHeight()-(r.bottom - r.top);
					if (heightDiff > 100) {
						//keyboard is opened
						if(keyboardVisible){
							if(((RelativeLayout.LayoutParams)lowerButtonsLayout.getLayoutParams()).bottomMargin <= 0){
								RelativeLayout.LayoutParams lpPageUpDown = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
								lpPageUpDown.setMargins(0, 0, 0, 315);
								lowerButtonsLayout.setLayoutParams(lpPageUpDown);
							}
						}else{
							keyboardVisible = true;
						}
					} else {
						//keyboard is hidden
						if(((RelativeLayout.LayoutParams)lowerButtonsLayout.getLayoutParams()).bottomMargin > 0){
							RelativeLayout.LayoutParams lpPageUpDown = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
							lpPageUpDown.setMargins(0, 0,0, 0);
							lowerButtonsLayout.setLayoutParams(lpPageUpDown);
						}
					}
				}
			});
		}
	}

	@Override
	protected final void toggleHand() {
		// Flips the hand, updates the icon, and stores 1 or 0 in the profile's pageCount field
		// and, as a string, in the users table's useRightHand column. onCreate reads the profile
		// field back. A database error is only printed.
		useRightHand = !useRightHand;
		if(useRightHand){
			handButton.setImageResource(com.belroto.meb.R.drawable.einkiconhandrightnew);
		}else{
			handButton.setImageResource(com.belroto.meb.R.drawable.einkiconhandleftnew);
		}
		int number = useRightHand?1:0;

		if (GlobalVariables.userProfile == null) {
			GlobalVariables.loadUserProfile(this);
		}
		GlobalVariables.userProfile.pageCount = number;
		
		try {
			SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
			try {
				db.execSQL("UPDATE users SET useRightHand = ? WHERE user_name = ?;",
						new Object[] { String.valueOf(number), GlobalVariables.userProfile.getUserName() });
			} finally {
				db.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
}
