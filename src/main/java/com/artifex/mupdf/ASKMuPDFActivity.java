/*
 * Opens a paged book made of pack files and keeps one MuPDFCore per opened pack in packCores,
 * keyed by pack number; the reader view, its PackPageAdapter and the page lookups all share that
 * map. onCreate reads the intent extras and the mybooks row, opens the pack holding the saved page
 * (or pack 0), then either asks for a password or calls buildReader. Missing packs are fetched one
 * at a time: prepareBookPacks picks one, downloadPack first asks the server for the book's folder
 * URL, and the response handler refreshes the view or records a failure before posting the next
 * round. Reader settings go to table users; bookmarks and the page reached go to mybooks.
 */
package com.artifex.mupdf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.ASKPdfViewerActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.facebook.FacebookManager;
import com.facebook.UiLifecycleHelper;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.CancellableProgressDialog;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import unnamed.PackPageAdapter;
import unnamed.PdfToc;
import unnamed.StringUtils;
import unnamed.TextRegion;
import unnamed.TocEntry;

/**
 * The app's PDF reader. A book is a set of packs {bookFolderPath}/{bookFileNamePattern}{n}.meb
 * of packSize pages each (ASKPdfViewerActivity starts it with their names and keys). Pages are
 * shown by a ReaderView over a PackPageAdapter; a button overlay (buttons layout) holds the title,
 * page slider and number, page jump, search, table of contents, bookmarks, share, hand, orientation
 * and colour mode. Missing packs are downloaded while reading. The page reached is kept in
 * mybooks.current_page and handed back to the caller as extra "currentPage". The e-ink build's
 * EinkASKMuPDFActivity replaces the screen parts (its onCreate does the setup itself).
 */
public class ASKMuPDFActivity extends ASKActivity {
	/**
	 * Tag for the LogD calls in this class.
	 */
	private static final String TAG = "ASKMuPDFActivity";

	/** link highlight / page mode */
	public enum PageMode {
		/**
		 * Only b is tested in this class: when pageMode is b, onChildSetup turns link highlighting
		 * on for each page view it sets up.
		 */
		a, b, c
	}

	// core and views
	public MuPDFCore openedCore;
	/**
	 * Built in buildReader; it stays null when the password prompt is cancelled, so the key
	 * handling and onDestroy check it first.
	 */
	public ReaderView readerView;
	protected View buttonsView;
	/**
	 * True while the overlay's bar, slider, page number and jump field are visible; showButtons
	 * and hideButtons return early when it already matches.
	 */
	public boolean buttonsShown;
	protected EditText passwordField;
	protected TextView docNameText;
	protected Button tocButton;
	protected Button backButton;
	protected ImageView bookmarkButton;
	public SeekBar pageSlider;
	protected TextView pageNumberText;
	protected ImageButton searchButton;
	protected ImageButton cancelSearchButton;
	protected ViewSwitcher topBarSwitcher;
	/**
	 * Set by searchModeOn and cleared by searchModeOff; onBackPressed leaves search mode first
	 * instead of leaving the reader.
	 */
	protected boolean searchMode;
	protected ImageButton searchBackButton;
	protected ImageButton searchForwardButton;
	protected EditText searchText;
	protected AlertDialog.Builder alertBuilder;
	protected ImageButton handButton;
	protected ImageButton orientationButton;
	protected ImageButton colorModeButton;
	protected ImageButton shareButton;
	protected EditText jumpPage;
	// download and status views
	protected LinearLayout downloadStatusLayout;
	protected ProgressBar downloadProgressBar;
	protected LinearLayout loadingStatusLayout;
	protected TextView loadingStatusText;
	TextView downloadStatusTextView;
	// bookmarks
	protected ArrayList<Integer> bookmarks;
	protected ListView bookmarkListView;
	protected Dialog bookmarkDialog;
	// book data
	protected String bookIdStr;
	protected String bookFolderPath;
	protected String bookFileNamePattern;
	/**
	 * O and P come from the extras preOptKey and optKey and are handed to every MuPDFCore opened
	 * by openPack and to the adapter.
	 */
	protected String O;
	protected String P;
	/**
	 * Read from the intent extras (default 1) and handed to the adapter only.
	 */
	protected int expectedNumOfPacks = 1;
	/**
	 * Pages per pack, at least 1 so the many divisions by it never divide by zero; page p lives in
	 * pack p / packSize.
	 */
	protected int packSize = 1;
	protected String bookName;
	/**
	 * 0-based index of the shown page; onMoveToChild keeps it in step with the reader, and
	 * savePosition and sendReadingPage write it out.
	 */
	public int currentPage;
	public int pageCount;
	protected int screenShortSide;
	protected int screenLongSide;
	protected boolean hasToc;
	protected boolean openedFromPreviousIssue;
	protected String tocJson;
	protected PackPageAdapter pageAdapter;
	/**
	 * Each core opened by openPack is put here under its pack number, so packCore reuses it
	 * instead of opening the file again; onDestroy closes them all.
	 */
	protected HashMap<Integer, MuPDFCore> packCores = new HashMap<Integer, MuPDFCore>();
	public boolean isLandscape;
	protected boolean isSample;
	/**
	 * When true, page numbers are counted from the last page, and the reader, taps and volume keys
	 * move the other way.
	 */
	public boolean invertReadDirection;
	protected String paddedBookId;
	protected String paddedNativeBookId;
	public int leadingExtraPages;
	public int trailingExtraPages;
	protected int seriesId;
	protected int seriesIssueId;
	public boolean useRightHand;
	public String currentColorMode = "normal";
	/**
	 * 0 follows the device, 1 is portrait, 2 is landscape; taken from userProfile.updateCount in
	 * onCreate.
	 */
	protected int orientation;
	protected String aq;
	/**
	 * Set in onResume after a pause; when true, onBackPressed adds the message
	 * "checkIsMyBooksValidAsync" to its result.
	 */
	protected boolean ar;
	protected boolean isBack;
	protected String at;
	protected UiLifecycleHelper facebookUiHelper;
	protected String lastOpenDateColumn = "last_open_date";
	protected String fileTypeColumn = "file_type";
	/**
	 * 1 switches the two column names below and makes the download response prefer
	 * alter_book_path.
	 */
	protected int isUseAlter;
	protected float pxPerDp = 1f;
	protected float sizeScale = 1f;
	protected float textScale = 1f;
	protected Typeface regularFont;
	protected Typeface boldFont;
	/** name of the opened pack file */
	protected String packFileName;
	public PageMode pageMode = PageMode.a;

	// used by the share, search and download pieces (ShareItemClickListener, TextSearchTask, PackDownloadTask...)
	int pendingTaskId;
	Dialog shareDialog;
	final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onPause so the next onResume knows the activity came back from a pause.
	 */
	boolean autoHide;
	String bookFolder;
	String downloadTitle = "";
	long lastProgressTime;
	/**
	 * Folder URL of the packs on the server, null until a bookDownloadStartMeb reply gives one;
	 * while null, downloadPack asks for it instead of downloading.
	 */
	private String bookFolderUrl;
	/**
	 * Packs whose download failed; prepareBookPacks skips them for as long as this activity lives.
	 */
	private final HashSet<Integer> failedPacks = new HashSet<Integer>();
	/**
	 * True while a request or a pack download is in flight, so prepareBookPacks starts at most one
	 * at a time.
	 */
	private boolean downloading;
	private TextSearchTask searchTask;
	private Dialog tocDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the e-ink screen (a subclass) does all of its own setup in its onCreate
		if (AppConfig.isEinkReader || getClass() != ASKMuPDFActivity.class) {
			return;
		}
		if (GlobalVariables.userProfile == null) {
			GlobalVariables.loadUserProfile(this);
		}
		bookIdStr = getIntent().getStringExtra("bookIdStr");
		// Without a user, a book id or a database there is nothing to open; the reader closes at
		// once with RESULT_OK and an empty intent.
		if (GlobalVariables.userProfile == null || bookIdStr == null || GlobalVariables.dbHelper == null) {
			setResult(RESULT_OK, new Intent());
			finish();
			return;
		}
		String allowCaptureCode = getIntent().getStringExtra("allowCaptureCode");
		// When Book2.verifyHash rejects the capture code, FLAG_SECURE keeps the window out of
		// screenshots and screen recordings.
		if (!Book2.verifyHash(GlobalVariables.userProfile.userId, bookIdStr, allowCaptureCode)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		regularFont = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
		boldFont = Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);
		pxPerDp = GlobalVariables.dpToPx(1f, this);
		sizeScale = pxPerDp;
		textScale = 1f;
		alertBuilder = new AlertDialog.Builder(this);

		bookFolderPath = getIntent().getStringExtra("bookFolderPath");
		bookFileNamePattern = getIntent().getStringExtra("bookFileNamePattern");
		expectedNumOfPacks = getIntent().getIntExtra("expectedNumOfPacks", 1);
		// Math.max guards the later divisions: an extra of 0 or a negative value becomes 1.
		packSize = Math.max(1, getIntent().getIntExtra("packSize", 1));
		bookName = getIntent().getStringExtra("bookName");
		O = getIntent().getStringExtra("preOptKey");
		P = getIntent().getStringExtra("optKey");
		pageCount = getIntent().getIntExtra("pageCount", 0);
		aq = getIntent().getStringExtra("nativeBookIdStr");
		tocJson = getIntent().getStringExtra("toc");
		hasToc = getIntent().getBooleanExtra("hasToc", false);
		seriesId = getIntent().getIntExtra("series_id", 0);
		seriesIssueId = getIntent().getIntExtra("series_issue_id", 0);
		openedFromPreviousIssue = getIntent().getBooleanExtra("isOpenFromPreviousIssue", false);
		// Both padded ids are used by deleteTempPackFiles to match the names of leftover
		// downloads.
		paddedBookId = StringUtils.padLeft(bookIdStr, 10, "0");
		paddedNativeBookId = StringUtils.padLeft("" + aq, 10, "0");
		at = bookIdStr;
		bookFolder = bookFolderPath == null ? bookIdStr : new File(bookFolderPath).getName();
		// The hand is kept in userProfile.pageCount (nonzero means right hand) and the orientation
		// in userProfile.updateCount; toggleHand and chooseOrientation write them back.
		useRightHand = GlobalVariables.userProfile.pageCount != 0;
		currentColorMode = GlobalVariables.userProfile.mode == null ? "normal" : GlobalVariables.userProfile.mode;
		orientation = GlobalVariables.userProfile.updateCount;
		// The extra is only a default: a mybooks row for this user and book overrides it below.
		currentPage = getIntent().getIntExtra("currentPage", 0);

		SQLiteDatabase db = null;
		try {
			db = GlobalVariables.dbHelper.getReadableDatabase();
			Cursor query = db.rawQuery("SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;",
					new String[] { GlobalVariables.userProfile.getUserName(), bookIdStr });
			// Each matching row overwrites the values, so with several rows the last one wins; the
			// toc column is used only when no toc extra was given.
			for (query.moveToFirst(); !query.isAfterLast(); query.moveToNext()) {
				isSample = query.getInt(query.getColumnIndex("is_sample")) != 0;
				currentPage = query.getInt(query.getColumnIndex("current_page"));
				invertReadDirection = query.getInt(query.getColumnIndex("invert_read_direction")) != 0;
				isUseAlter = query.getInt(query.getColumnIndex("is_use_alter"));
				if (tocJson == null)
					tocJson = query.getString(query.getColumnIndex("toc"));
			}
			query.close();
		} catch (RuntimeException ex) {
			LogD(TAG, "mybooks read failed " + ex);
		} finally {
			if (db != null)
				db.close();
		}
		// A saved page outside 0 to pageCount - 1, or a book opened from a previous issue, starts
		// at page 0; with pageCount 0 every page fails this test.
		if (currentPage < 0 || currentPage >= pageCount || openedFromPreviousIssue)
			currentPage = 0;
		if (isUseAlter == 1) {
			lastOpenDateColumn = "last_open_date_alter";
			fileTypeColumn = "alter_file_type";
		}
		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		screenShortSide = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		screenLongSide = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

		// The pack holding the saved page: with packSize 10 and page 23 this is pack 2, and
		// packFileName is the last path segment of that decoded path.
		String subFolder = Uri.decode(packPath(currentPage / packSize));
		packFileName = subFolder.substring(subFolder.lastIndexOf('/') + 1);
		openedCore = openPack(Uri.decode(packPath(currentPage / packSize)), currentPage);
		// If the saved page's pack is not on the device, pack 0 is tried; only when both fail does
		// the reader give up with an alert.
		if (openedCore == null)
			openedCore = openPack(Uri.decode(packPath(0)), 0);
		if (openedCore == null) {
			showAlertMessage("Cannot open this book");
			finish();
			return;
		}
		// A protected pack goes through the password prompt, which calls buildReader once the
		// password is accepted.
		if (openedCore.needsPassword()) {
			askPassword(savedInstanceState);
		} else {
			buildReader(savedInstanceState);
		}
		// With no toc text at hand but hasToc set, the table is read from mybooks; readToc shows
		// the button itself when it finds one.
		if (tocJson == null && hasToc) {
			readToc();
		} else if (tocJson != null) {
			showTocButton();
		}
		if (paddedNativeBookId != null && paddedBookId != null) {
			deleteTempPackFiles();
		}
		facebookUiHelper = new UiLifecycleHelper(this, FacebookManager.callback);
		facebookUiHelper.onCreate(savedInstanceState);
		// Posted rather than run, so pack preparation starts after onCreate has finished.
		uiHandler.post(new PreparePacksRunnable(this));
	}

	/** path of pack packNo */
	protected String packPath(int packNo) {
		// For example bookFolderPath "/b", pattern "book_" and pack 2 give "/b/book_2.meb";
		// callers run the result through Uri.decode.
		return bookFolderPath + File.separator + bookFileNamePattern + packNo + ".meb";
	}

	/** opens the pack at path for page (a whole-book index); null when it cannot be opened */
	protected MuPDFCore openPack(String path, int page) {
		// A pack file that is not on the device yet returns null instead of throwing, so callers
		// can fall back.
		if (path == null || !new File(path).exists())
			return null;
		try {
			// The pack number, page / packSize, is both part of the name handed to the core and
			// the key in packCores; page 25 with packSize 10 is stored under 2.
			MuPDFCore core = new MuPDFCore(path, bookFileNamePattern + (page / packSize), aq, String.valueOf(page / packSize), O, P);
			packCores.put(page / packSize, core);
			return core;
		} catch (Exception ex) {
			LogD(TAG, "cannot open " + path + " " + ex);
			return null;
		}
	}

	/** the core holding book page (opened when needed); the current core when its pack is not there */
	protected MuPDFCore coreForPage(int page) {
		// Falls back to openedCore so callers always get a core, even before the page's own pack
		// has been downloaded.
		MuPDFCore core = packCore(page);
		return core != null ? core : openedCore;
	}

	/** the core of the pack holding book page (opened when needed); null while that pack is not on the device */
	protected MuPDFCore packCore(int page) {
		MuPDFCore core = packCores.get(page / packSize);
		// A miss in packCores tries to open the file, which also caches it; the result is null
		// only while the file is absent or cannot be opened.
		return core != null ? core : openPack(Uri.decode(packPath(page / packSize)), page);
	}

	/** password prompt */
	public void askPassword(final Bundle savedInstanceState) {
		// A fresh field each time, because a wrong password calls this method again and builds a
		// new dialog.
		passwordField = new EditText(this);
		passwordField.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.setTransformationMethod(new PasswordTransformationMethod());
		AlertDialog alert = alertBuilder.create();
		alert.setTitle(com.belroto.meb.R.string.enter_password);
		alert.setView(passwordField);
		alert.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", (dialog, which) -> {
			// The password is checked on openedCore only; success builds the reader, failure asks
			// again, and Cancel leaves the activity.
			if (openedCore.authenticatePassword(passwordField.getText().toString()))
				buildReader(savedInstanceState);
			else
				askPassword(savedInstanceState);
		});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> finish());
		alert.show();
	}

	/** builds the reader view and its overlay */
	public void buildReader(Bundle savedInstanceState) {
		// Nothing to show without an opened core; this also keeps a stray call after a failed open
		// harmless.
		if (openedCore == null)
			return;
		readerView = new ReaderView(this) {
			@Override
			protected void onMoveToChild(int index) {
				if (openedCore == null)
					return;
				// currentPage follows every move of the reader, so the position saved on pause or
				// back is the page last shown.
				currentPage = index;
				showPageNumber(index);
			}

			@Override
			protected void onChildSetup(int index, View v) {
				if (v instanceof PageView) {
					// Search boxes are drawn only on the page that holds the current hit; every
					// other page gets null, which clears old boxes.
					TextRegion hit = TextRegion.instance;
					((PageView) v).setSearchBoxes(hit != null && hit.page == index ? hit.rects : null);
					((PageView) v).setLinkHighlighting(pageMode == PageMode.b);
				}
			}

			@Override
			public boolean onSingleTapUp(MotionEvent ev) {
				View v = getDisplayedView();
				if (v instanceof PageView) {
					// Tap coordinates are made relative to the page view before asking it for a
					// link.
					int target = ((PageView) v).hitLinkPage(ev.getX() - v.getLeft(), ev.getY() - v.getTop());
					if (target >= 0) {
						// the link's page is one of the pack's own pages
						setDisplayedViewIndex(getDisplayedViewIndex() / packSize * packSize + target);
						return true;
					}
				}
				// The left fifth turns back, the right fifth turns forward and the middle toggles
				// the overlay; on a 1000 px wide view that is x below 200, above 800, or in
				// between.
				if (ev.getX() < getWidth() / 5) {
					moveToPrevFocus(invertReadDirection);
				} else if (ev.getX() > getWidth() * 4 / 5) {
					moveToNextFocus(invertReadDirection);
				} else if (buttonsShown) {
					hideButtons();
				} else {
					showButtons();
				}
				return true;
			}
		};
		readerView.setBackgroundColor(currentColorMode.contains("night") ? Color.BLACK : Color.GRAY);
		// The adapter gets the same packCores map, so packs it opens and packs opened here are
		// shared.
		pageAdapter = new PackPageAdapter(this, openedCore, packCores, pageCount, bookFolderPath, bookFileNamePattern, expectedNumOfPacks, packSize, bookName, currentPage, bookIdStr, isLandscape, O, P, aq, false);
		// 1 means night, 0 anything else; the same test on the mode text sets the black or grey
		// background above.
		pageAdapter.colorMode = currentColorMode.contains("night") ? 1 : 0;
		readerView.setAdapter(pageAdapter);
		makeButtonsView();
		docNameText.setText(isSample ? bookName + " - sample" : bookName);
		loadBookmarks();
		pageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The page moves only when the drag ends; while dragging, only the label follows
				// the thumb.
				readerView.setDisplayedViewIndex(seekBar.getProgress());
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				pageNumberText.setText(pageLabel(progress));
			}
		});
		jumpPage.setOnEditorActionListener((v, actionId, event) -> {
			jumpToTypedPage();
			return true;
		});
		handButton.setOnClickListener(v -> toggleHand());
		orientationButton.setOnClickListener(v -> chooseOrientation());
		colorModeButton.setOnClickListener(v -> chooseColorMode());
		tocButton.setOnClickListener(v -> showToc());
		backButton.setOnClickListener(v -> onBackPressed());
		shareButton.setOnClickListener(v -> showShareDialog());
		searchButton.setOnClickListener(v -> searchModeOn());
		cancelSearchButton.setOnClickListener(v -> searchModeOff());
		// Both search arrows stay off until the search field holds text.
		searchBackButton.setEnabled(false);
		searchForwardButton.setEnabled(false);
		searchText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}

			public void afterTextChanged(Editable editable) {
				boolean haveText = editable.toString().length() > 0;
				searchBackButton.setEnabled(haveText);
				searchForwardButton.setEnabled(haveText);
				// Typing something other than the text of the current hit drops that hit, and
				// resetupChildren makes onChildSetup clear its boxes.
				if (TextRegion.instance != null && !searchText.getText().toString().equals(TextRegion.instance.text)) {
					TextRegion.instance = null;
					readerView.resetupChildren();
				}
			}
		});
		searchText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH)
				search(1);
			// Returning false lets the keyboard's own handling of the action go on after the
			// search starts.
			return false;
		});
		searchBackButton.setOnClickListener(v -> search(-1));
		searchForwardButton.setOnClickListener(v -> search(1));
		// A book opened from a previous issue and read right to left starts on its last index,
		// which is its first page in reading order.
		if (invertReadDirection && openedFromPreviousIssue) {
			readerView.setDisplayedViewIndex(pageCount - 1);
		} else {
			readerView.setDisplayedViewIndex(currentPage);
		}
		// The overlay starts visible unless a saved state says it was hidden; both keys are
		// written in onSaveInstanceState.
		if (savedInstanceState == null || !savedInstanceState.getBoolean("ButtonsHidden", false))
			showButtons();
		if (savedInstanceState != null && savedInstanceState.getBoolean("SearchMode", false))
			searchModeOn();
		applyOrientation(orientation);
		// The overlay is added after the reader, so it is drawn on top and gets touches first
		// where it has views.
		RelativeLayout layout = new RelativeLayout(this);
		layout.addView(readerView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(buttonsView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(layout);
	}

	private void jumpToTypedPage() {
		try {
			// Typed numbers are 1-based in reading order: with 12 pages, 3 goes to index 2, or to
			// index 9 when the direction is inverted; numbers outside 1 to 12 and non-numbers are
			// ignored.
			int typed = Integer.parseInt(jumpPage.getText().toString().trim());
			if (typed >= 1 && typed <= pageCount)
				readerView.setDisplayedViewIndex(invertReadDirection ? pageCount - typed : typed - 1);
		} catch (NumberFormatException ex) {
		}
		// The field is cleared and the keyboard hidden whether or not the jump happened.
		jumpPage.setText("");
		hideKeyboard();
	}

	/** inflates the button overlay */
	protected void makeButtonsView() {
		// Every view looked up here must exist in the buttons layout, or the casts and later calls
		// fail.
		buttonsView = getLayoutInflater().inflate(com.belroto.meb.R.layout.buttons, null);
		docNameText = (TextView) buttonsView.findViewById(com.belroto.meb.R.id.docNameText);
		docNameText.setTypeface(boldFont);
		tocButton = (Button) buttonsView.findViewById(com.belroto.meb.R.id.pdfViewTocButton);
		backButton = (Button) buttonsView.findViewById(com.belroto.meb.R.id.pdfbackButton);
		bookmarkButton = (ImageView) buttonsView.findViewById(com.belroto.meb.R.id.bookmarkButton);
		pageSlider = (SeekBar) buttonsView.findViewById(com.belroto.meb.R.id.pageSlider);
		pageNumberText = (TextView) buttonsView.findViewById(com.belroto.meb.R.id.pageNumber);
		searchButton = (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.searchButton);
		cancelSearchButton = (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.cancel);
		topBarSwitcher = (ViewSwitcher) buttonsView.findViewById(com.belroto.meb.R.id.switcher);
		searchBackButton = (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.searchBack);
		searchForwardButton = (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.searchForward);
		searchText = (EditText) buttonsView.findViewById(com.belroto.meb.R.id.searchText);
		handButton = (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.ImageButtonHand);
		orientationButton = (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.ImageButtonOrientation);
		colorModeButton = (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.ImageButtonColorMode);
		shareButton = (ImageButton) buttonsView.findViewById(com.belroto.meb.R.id.ImageButtonShare);
		jumpPage = (EditText) buttonsView.findViewById(com.belroto.meb.R.id.jumpPage);
		downloadStatusLayout = (LinearLayout) buttonsView.findViewById(com.belroto.meb.R.id.downloadingStatusLayout);
		downloadProgressBar = (ProgressBar) buttonsView.findViewById(com.belroto.meb.R.id.downloadingProgressBar);
		downloadStatusTextView = (TextView) buttonsView.findViewById(com.belroto.meb.R.id.downloadStatusTextView);
		loadingStatusLayout = (LinearLayout) buttonsView.findViewById(com.belroto.meb.R.id.loadingStatusLinearLayout);
		loadingStatusText = (TextView) buttonsView.findViewById(com.belroto.meb.R.id.loadingStatus);
		downloadStatusLayout.setVisibility(View.GONE);
		loadingStatusLayout.setVisibility(View.GONE);
		// The TOC button shows only when the toc text was already known; showTocButton turns it on
		// later.
		tocButton.setVisibility(tocJson != null ? View.VISIBLE : View.GONE);
		handButton.setImageResource(useRightHand ? com.belroto.meb.R.drawable.iconhandrightnew : com.belroto.meb.R.drawable.iconhandleftnew);
		// Slider positions are page indexes, 0 to pageCount - 1; never below 0 for an empty book.
		pageSlider.setMax(Math.max(0, pageCount - 1));
		// The overlay starts hidden; showButtons makes these four views visible.
		topBarSwitcher.setVisibility(View.INVISIBLE);
		pageSlider.setVisibility(View.INVISIBLE);
		pageNumberText.setVisibility(View.INVISIBLE);
		jumpPage.setVisibility(View.INVISIBLE);
	}

	/** shows the overlay */
	protected void showButtons() {
		if (openedCore == null || buttonsShown)
			return;
		buttonsShown = true;
		// Slider and label are brought to the shown page before they appear, since they are not
		// updated while hidden by a drag.
		int index = readerView.getDisplayedViewIndex();
		showPageNumber(index);
		pageSlider.setMax(Math.max(0, pageCount - 1));
		pageSlider.setProgress(index);
		if (searchMode)
			searchText.requestFocus();
		topBarSwitcher.setVisibility(View.VISIBLE);
		pageSlider.setVisibility(View.VISIBLE);
		pageNumberText.setVisibility(View.VISIBLE);
		jumpPage.setVisibility(View.VISIBLE);
	}

	/** hides the overlay */
	protected void hideButtons() {
		if (!buttonsShown)
			return;
		buttonsShown = false;
		// The keyboard goes with the overlay, so it never stays over the page once the bar is
		// hidden.
		hideKeyboard();
		topBarSwitcher.setVisibility(View.INVISIBLE);
		pageSlider.setVisibility(View.INVISIBLE);
		pageNumberText.setVisibility(View.INVISIBLE);
		jumpPage.setVisibility(View.INVISIBLE);
	}

	/** search mode on */
	protected void searchModeOn() {
		searchMode = true;
		showButtons();
		searchText.requestFocus();
		showKeyboard();
		// Child 0 of the switcher is the normal top bar and child 1 the search bar; the check
		// keeps showNext from moving past the search bar.
		if (topBarSwitcher.getDisplayedChild() == 0)
			topBarSwitcher.showNext();
	}

	/** search mode off, hits cleared */
	protected void searchModeOff() {
		searchMode = false;
		hideKeyboard();
		if (topBarSwitcher.getDisplayedChild() == 1)
			topBarSwitcher.showPrevious();
		// Clearing TextRegion.instance and re-setting the children removes the hit boxes from the
		// pages on screen.
		cancelSearch();
		TextRegion.instance = null;
		readerView.resetupChildren();
	}

	/** shows the keyboard */
	protected void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(searchText, 0);
	}

	/** hides the keyboard */
	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && searchText != null)
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	/** searches for the text of the search field, from the shown page (or the last hit) by direction */
	protected void search(int direction) {
		hideKeyboard();
		// An empty search field or an unopened book does nothing, not even a progress dialog.
		if (openedCore == null || searchText.getText().length() == 0)
			return;
		// At most one TextSearchTask runs: a new search cancels the previous one, and so does
		// cancelling the progress dialog.
		cancelSearch();
		CancellableProgressDialog progressDialog = new CancellableProgressDialog(this);
		progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(getString(com.belroto.meb.R.string.searching_));
		progressDialog.setOnCancelListener(dialog -> cancelSearch());
		// The progress dialog counts pages, up to pageCount.
		progressDialog.setMax(pageCount);
		searchTask = new TextSearchTask(this, progressDialog);
		// The direction, 1 forward or -1 back, is the task's only argument.
		searchTask.execute(Integer.valueOf(direction));
	}

	/** cancels a running search */
	protected void cancelSearch() {
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
	}

	/** page label and slider for page index */
	protected void showPageNumber(int pageIndex) {
		if (pageNumberText != null)
			pageNumberText.setText(pageLabel(pageIndex));
		if (pageSlider != null)
			pageSlider.setProgress(pageIndex);
	}

	/** label of page number pageNumber (1-based) */
	public String pageNumberLabel(int pageNumber) {
		return String.valueOf(pageNumber);
	}

	/** page label: "3 / 12" (counted from the end for right-to-left books) */
	String pageLabel(int pageIndex) {
		// With 12 pages, index 2 reads "3 / 12", or "10 / 12" when the direction is inverted,
		// since the count then starts from the end.
		return pageNumberLabel(invertReadDirection ? pageCount - pageIndex : pageIndex + 1) + " / " + pageCount;
	}

	/** table of contents dialog (mybooks.toc); a row jumps to its page */
	public void showToc() {
		if (tocJson == null)
			readToc();
		// An empty JSON array stands in when no toc text could be found, so the dialog opens empty
		// instead of failing.
		final PdfToc toc = new PdfToc(tocJson == null ? "[]" : tocJson);
		final ListView list = new ListView(this);
		ArrayList<String> titles = new ArrayList<String>();
		for (TocEntry entry : toc.entries) {
			StringBuilder indent = new StringBuilder();
			// Each level past the first adds three spaces: a level 3 entry is indented by six.
			for (int lv = 1; lv < entry.level; lv++)
				indent.append("   ");
			titles.add(indent + entry.title + "  " + entry.pageNumber);
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener((parent, view, position, id) -> {
			// Toc page numbers are 1-based; the reader wants a 0-based index.
			readerView.setDisplayedViewIndex(toc.getEntry(position).pageNumber - 1);
			tocDialog.dismiss();
		});
		tocDialog = new Dialog(this);
		tocDialog.setTitle(com.belroto.meb.R.string.table_of_content_text);
		tocDialog.setContentView(list);
		tocDialog.show();
	}

	/** a table of contents is there: the TOC button shows and opens it */
	protected void showTocButton() {
		if (tocButton != null) {
			tocButton.setVisibility(View.VISIBLE);
			tocButton.setOnClickListener(v -> showToc());
		}
	}

	/** reads the table of contents from mybooks.toc */
	protected void readToc() {
		SQLiteDatabase db = null;
		try {
			db = GlobalVariables.dbHelper.getReadableDatabase();
			Cursor query = db.rawQuery("SELECT toc FROM mybooks WHERE user_name = ? AND book_id = ?;",
					new String[] { GlobalVariables.userProfile.getUserName(), bookIdStr });
			if (query.moveToFirst())
				tocJson = query.getString(0);
			query.close();
		} catch (RuntimeException ex) {
			LogD(TAG, "toc read failed " + ex);
		} finally {
			if (db != null)
				db.close();
		}
		// Text of two characters or fewer, such as an empty JSON array, does not show the button.
		if (tocJson != null && tocJson.length() > 2)
			showTocButton();
	}

	/** removes leftover partial downloads of this book's packs */
	protected void deleteTempPackFiles() {
		File[] files = bookFolderPath == null ? null : new File(bookFolderPath).listFiles();
		if (files == null)
			return;
		for (File file : files) {
			String name = file.getName();
			// Only files that start with one of the two padded ids and end in ".tmp" are removed;
			// the pack files themselves stay.
			if ((name.startsWith(paddedBookId) || name.startsWith(paddedNativeBookId)) && name.endsWith(".tmp"))
				GlobalVariables.deleteFileSafely(file);
		}
	}

	// ---- orientation, hand, colour mode

	/** applies orientation 0 (follow the device), 1 (portrait) or 2 (landscape) */
	public void applyOrientation(int orient) {
		orientation = orient;
		// Any value other than 1 or 2 lets the device choose the orientation.
		if (orient == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (orient == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		if (orientationButton != null)
			orientationButton.setImageResource(orient == 1 ? com.belroto.meb.R.drawable.iconmodeportrait
					: orient == 2 ? com.belroto.meb.R.drawable.iconmodelandscape
							: com.belroto.meb.R.drawable.iconmodeorientation);
	}

	/** orientation dialog; the choice is kept in users.orientation */
	public void chooseOrientation() {
		final String[] names = { "Auto", "Portrait", "Landscape" };
		new AlertDialog.Builder(this).setTitle(com.belroto.meb.R.string.select_orientation_text)
				.setItems(names, (dialog, which) -> {
					// The list index 0, 1 or 2 is used directly as the orientation code of
					// applyOrientation.
					applyOrientation(which);
					GlobalVariables.userProfile.updateCount = which;
					saveUserSetting("orientation", String.valueOf(which));
				}).show();
	}

	/** colour mode dialog (normal / night) */
	public void chooseColorMode() {
		final String[] modes = { "normal", "night" };
		new AlertDialog.Builder(this).setTitle(com.belroto.meb.R.string.theme_text)
				.setItems(new String[] { "Day", "Night" }, (dialog, which) -> applyColorMode(modes[which])).show();
	}

	/** applies and keeps colour mode ("normal" or "night") */
	protected void applyColorMode(String colorMode) {
		currentColorMode = colorMode;
		GlobalVariables.userProfile.mode = colorMode;
		saveUserSetting("colorMode", colorMode);
		if (pageAdapter != null) {
			pageAdapter.colorMode = colorMode.contains("night") ? 1 : 0;
			readerView.setBackgroundColor(colorMode.contains("night") ? Color.BLACK : Color.GRAY);
			// the page views take the colour mode when the adapter makes them again
			int shown = readerView.getDisplayedViewIndex();
			// Setting the same adapter again makes the reader rebuild its page views with the new
			// colour mode; the shown index is restored after.
			readerView.setAdapter(pageAdapter);
			readerView.setDisplayedViewIndex(shown);
		}
	}

	/** toggles the reading hand */
	protected void toggleHand() {
		useRightHand = !useRightHand;
		handButton.setImageResource(useRightHand ? com.belroto.meb.R.drawable.iconhandrightnew : com.belroto.meb.R.drawable.iconhandleftnew);
		// The hand is written back to userProfile.pageCount as 1 for right and 0 for left,
		// matching the read in onCreate.
		GlobalVariables.userProfile.pageCount = useRightHand ? 1 : 0;
		saveUserSetting("useRightHand", useRightHand ? "1" : "0");
	}

	private void saveUserSetting(String column, String value) {
		try {
			SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
			try {
				// The column name is part of the SQL text and only the value and user name are
				// bound, so callers must pass an existing column of users.
				db.execSQL("UPDATE users SET " + column + " = ? WHERE user_name = ?;",
						new Object[] { value, GlobalVariables.userProfile.getUserName() });
			} finally {
				db.close();
			}
		} catch (SQLiteException ex) {
			LogD(TAG, "users update failed " + ex);
		}
	}

	// ---- bookmarks (mybooks.bookmark = "pdf#3,10,42", 0-based page indexes)

	/** reads the bookmarks and builds the bookmark dialog */
	protected void loadBookmarks() {
		bookmarks = new ArrayList<Integer>();
		String raw = null;
		SQLiteDatabase db = null;
		try {
			db = GlobalVariables.dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT bookmark FROM mybooks WHERE user_name = ? AND book_id = ?;",
					new String[] { GlobalVariables.userProfile.getUserName(), bookIdStr });
			if (cursor.moveToFirst())
				raw = cursor.getString(0);
			cursor.close();
		} catch (RuntimeException ex) {
			// A failed read leaves the list empty rather than stopping the reader.
			raw = null;
		} finally {
			if (db != null)
				db.close();
		}
		if (raw != null && raw.startsWith("pdf#")) {
			// Only text after "pdf#" is read; each comma part that does not parse as a number is
			// skipped.
			for (String part : raw.substring(4).split(",")) {
				try {
					if (part.length() > 0)
						bookmarks.add(Integer.parseInt(part.trim()));
				} catch (NumberFormatException ex) {
				}
			}
		}
		View dialogView = getLayoutInflater().inflate(com.belroto.meb.R.layout.bookmarkdialoglayout, null);
		((TextView) dialogView.findViewById(com.belroto.meb.R.id.bookmarkDialogTitleTextView))
				.setText(com.belroto.meb.R.string.bookmark_text);
		bookmarkListView = (ListView) dialogView.findViewById(com.belroto.meb.R.id.bookmarkDialogListView);
		((Button) dialogView.findViewById(com.belroto.meb.R.id.bookmarkDialogAddButton))
				.setOnClickListener(v -> addBookmark(readerView.getDisplayedViewIndex()));
		bookmarkListView.setOnItemClickListener((parent, view, position, id) -> {
			readerView.setDisplayedViewIndex(bookmarks.get(position));
			bookmarkDialog.dismiss();
		});
		refreshBookmarkList();
		bookmarkDialog = new Dialog(this);
		bookmarkDialog.setContentView(dialogView);
		bookmarkButton.setOnClickListener(v -> bookmarkDialog.show());
	}

	/** adds a bookmark on page pageNum */
	public void addBookmark(int pageNum) {
		if (bookmarks == null)
			bookmarks = new ArrayList<Integer>();
		// A page already in the list is not added again, but the list is still saved and redrawn.
		if (!bookmarks.contains(pageNum))
			bookmarks.add(pageNum);
		saveBookmarks();
		refreshBookmarkList();
	}

	/** removes bookmark row rank */
	public void removeBookmark(int rank) {
		// Positions outside the list are ignored; the list is then saved and redrawn as is.
		if (bookmarks != null && rank >= 0 && rank < bookmarks.size())
			bookmarks.remove(rank);
		saveBookmarks();
		refreshBookmarkList();
	}

	/** saves the bookmarks */
	protected void saveBookmarks() {
		StringBuilder sb = new StringBuilder("pdf#");
		for (int idx = 0; idx < bookmarks.size(); idx++)
			sb.append(idx == 0 ? "" : ",").append(bookmarks.get(idx));
		try {
			SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
			try {
				db.execSQL("UPDATE mybooks SET bookmark = ? WHERE user_name = ? AND book_id = ?;",
						new Object[] { bookmarks.isEmpty() ? "" : sb.toString(), GlobalVariables.userProfile.getUserName(), bookIdStr });
			} finally {
				db.close();
			}
		} catch (SQLiteException ex) {
			LogD(TAG, "bookmark save failed " + ex);
		}
	}

	/** refreshes the bookmark list */
	protected void refreshBookmarkList() {
		if (bookmarkListView == null)
			return;
		bookmarkListView.setAdapter(new BaseAdapter() {
			public int getCount() {
				return bookmarks.size();
			}

			public Object getItem(int position) {
				return bookmarks.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(final int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView
						: getLayoutInflater().inflate(com.belroto.meb.R.layout.bookmarkdialogrowlayout, parent, false);
				((TextView) row.findViewById(com.belroto.meb.R.id.bookmarkRowTextView)).setText("Page " + pageLabel(bookmarks.get(position)));
				// The listener is set again each time a row is bound, so a recycled row removes
				// the position it now shows.
				row.findViewById(com.belroto.meb.R.id.bookmarkRowImage).setOnClickListener(v -> removeBookmark(position));
				return row;
			}
		});
	}

	// ---- share

	private void showShareDialog() {
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new String[] { "Share To Facebook", "Write a review" }));
		list.setOnItemClickListener(new ShareItemClickListener(this));
		shareDialog = new Dialog(this);
		shareDialog.setTitle(com.belroto.meb.R.string.share_shorttext);
		shareDialog.setContentView(list);
		shareDialog.show();
	}

	// ---- next book (same series, next issue in my books)

	private int nextBookId() {
		// A book outside a series has no next issue.
		if (seriesId == 0)
			return 0;
		int next = 0;
		SQLiteDatabase db = null;
		try {
			db = GlobalVariables.dbHelper.getReadableDatabase();
			// The next issue is the user's book in the same series with the smallest
			// series_issue_id above this one; 0 when there is none or the read fails.
			Cursor cursor = db.rawQuery("SELECT book_id FROM mybooks WHERE user_name = ? AND series_id = ? AND series_issue_id > ? ORDER BY series_issue_id LIMIT 1;",
					new String[] { GlobalVariables.userProfile.getUserName(), String.valueOf(seriesId), String.valueOf(seriesIssueId) });
			if (cursor.moveToFirst())
				next = cursor.getInt(0);
			cursor.close();
		} catch (RuntimeException ex) {
			next = 0;
		} finally {
			if (db != null)
				db.close();
		}
		return next;
	}

	/** whether my books hold the next issue of this series */
	public boolean hasNextIssue() {
		return nextBookId() != 0;
	}

	/** opens the next issue of this series */
	public void openNextIssue() {
		int next = nextBookId();
		if (next == 0)
			return;
		// The position is saved before the next issue opens, since this reader finishes straight
		// after.
		savePosition();
		Intent intent = new Intent(this, ASKPdfViewerActivity.class);
		intent.putExtra("bookId", next);
		startActivity(intent);
		finish();
	}

	/** rate-app prompt, shown once; then leaves the reader */
	protected void promptRateApp() {
		// rateAppTime and rate_app_shown are set before the prompt, so it is marked as shown
		// whichever button is pressed.
		GlobalVariables.userProfile.rateAppTime = 1;
		saveUserSetting("rate_app_shown", "1");
		// Both buttons leave the reader through onBackPressed.
		showAlertDialog(AppConfig.appName, "Rate " + AppConfig.appName + "?", (dialog, which) -> onBackPressed(),
				(dialog, which) -> onBackPressed());
	}

	// ---- pack downloads while reading

	/** starts the download of the first missing pack, if any */
	void prepareBookPacks() {
		// Nothing starts while a download is running, while finishing, or for a book without
		// pages.
		if (downloading || isFinishing() || pageCount <= 0)
			return;
		// Pack count rounded up: 25 pages with packSize 10 give 3 packs.
		int packs = pageCount / packSize + (pageCount % packSize > 0 ? 1 : 0);
		int first = currentPage / packSize;
		for (int step = 0; step < packs; step++) {
			// The scan starts at the current page's pack and wraps: with page 14 of 3 packs it
			// checks packs 1, 2, 0 and downloads the first one missing and not failed.
			int pack = (first + step) % packs;
			if (!new File(Uri.decode(packPath(pack))).exists() && !failedPacks.contains(pack)) {
				downloadPack(pack, 0);
				return;
			}
		}
	}

	/** downloads pack packNo (asks the server for the book folder first) */
	void downloadPack(int packNo, int repeat) {
		// Without the folder URL, this call only asks the server for it; the pack asked for is not
		// kept, and a later prepareBookPacks finds it again because its file is still missing.
		if (bookFolderUrl == null) {
			if (!checkInternetConnection())
				return;
			// Set before the request so no second request starts; cleared when building the
			// request fails, or in the response handler.
			downloading = true;
			try {
				JSONObject data = new JSONObject();
				data.put("token", GlobalVariables.userProfile.filePath);
				data.put("book_id", Integer.parseInt(bookIdStr));
				data.put("app_id", AppConfig.appCode);
				data.put("app_type_id", AppConfig.storeType);
				new HttpRequestTask("bookDownloadStartMeb/" + bookIdStr, "MyBook", "bookDownloadStartMeb", data, this, false)
						.execute("https://" + AppConfig.serverHost + "/private/meb/api/released/index.php");
			} catch (Exception ex) {
				downloading = false;
			}
			return;
		}
		downloading = true;
		// split drops trailing empty strings, so for a URL ending ".../77/9/" parts[length - 2] is
		// "77"; padded to ten places, pack 3 becomes "0000000077_3.meb".
		String[] parts = bookFolderUrl.split("/");
		String url = bookFolderUrl + StringUtils.padLeft(parts[parts.length - 2], 10, "0") + "_" + packNo + ".meb";
		new PackDownloadTask(this, new File(bookFolderPath), repeat, packNo, url, Uri.decode(packPath(packNo))).execute();
	}

	boolean isFileErrorDownload(int packNo) {
		return failedPacks.contains(packNo);
	}

	void updateDownloadProgress(int progress) {
		if (downloadProgressBar != null)
			downloadProgressBar.setProgress(progress);
	}

	@Override
	public void getASKAsyncTaskProgressUpdate(int progress) {
		// Runs through runOnUiThread so the bar and text are touched on the main thread; the text
		// reads as the download title, a tab, "...", a tab and the percentage.
		runOnUiThread(new DownloadBarUpdateRunnable(this, progress, downloadTitle + "\t...\t" + progress + "%"));
	}

	@Override
	public void getASKAsyncTaskFinishedResponseString(String key, String result) {
		// Replies for other requests go to the base class untouched.
		if (key == null || !(key.startsWith("bookDownloadStartMeb") || key.startsWith("downloadBookByUrl"))) {
			super.getASKAsyncTaskFinishedResponseString(key, result);
			return;
		}
		// Any reply ends the running request, whether or not it succeeded.
		downloading = false;
		boolean success = false;
		String message = "";
		JSONObject json = null;
		try {
			json = new JSONObject(result);
			JSONObject status = json.getJSONObject("status");
			success = status.optBoolean("success");
			message = status.optString("message");
		} catch (Exception ex) {
			// A reply that is not JSON or has no status object counts as failed.
			success = false;
		}
		// An invalid token stops the download flow; both dialog buttons lead to the logout
		// listener.
		if ("MYBOOKInvalidToken".equals(message)) {
			showAlertDialog("Session expired", "Please log in again.", new LogoutClickListener(this),
					new LogoutClickListener(this));
			return;
		}
		if (key.startsWith("bookDownloadStartMeb")) {
			if (success) {
				JSONObject data = json.optJSONObject("data");
				// The path is looked up in the "data" object when it has book_path, else at the
				// top level of the reply.
				JSONObject src = data != null && data.has("book_path") ? data : json;
				String path = src.optString(isUseAlter == 1 ? "alter_book_path" : "book_path", null);
				// alter_book_path is asked for when isUseAlter is 1; a missing or empty one falls
				// back to book_path.
				if (path == null || path.length() == 0)
					path = src.optString("book_path", null);
				bookFolderUrl = path;
				if (bookFolderUrl != null)
					uiHandler.post(new PreparePacksRunnable(this));
			}
			return;
		}
		// The text after the first '/' of the key is the pack number, so a key ending "/3" means
		// pack 3.
		int packNo = Integer.parseInt(key.substring(key.indexOf('/') + 1));
		// The bar is set to 100 with an empty text whether the pack arrived or not.
		runOnUiThread(new DownloadBarUpdateRunnable(this, 100, ""));
		if (!success) {
			failedPacks.add(packNo);
		} else if (pageAdapter != null) {
			// a page of the new pack may be on screen, blank: show it
			if (Math.abs(packNo - readerView.getDisplayedViewIndex() / packSize) <= 1) {
				int shown = readerView.getDisplayedViewIndex();
				readerView.setAdapter(pageAdapter);
				readerView.setDisplayedViewIndex(shown);
			}
		}
		// Another round is posted after every pack, so missing packs are fetched one after another
		// until none is left or all remaining ones failed.
		uiHandler.post(new PreparePacksRunnable(this));
	}

	// ---- life cycle

	/** keeps the page reached in mybooks.current_page (and the last open date) */
	protected void savePosition() {
		// Returns quietly when onCreate left early, since these may still be null when onPause
		// runs.
		if (bookIdStr == null || GlobalVariables.dbHelper == null || GlobalVariables.userProfile == null)
			return;
		try {
			SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
			try {
				// Only current_page is written here, though its doc mentions the last open date.
				db.execSQL("UPDATE mybooks SET current_page = ? WHERE user_name = ? AND book_id = ?;",
						new Object[] { currentPage, GlobalVariables.userProfile.getUserName(), bookIdStr });
			} finally {
				db.close();
			}
		} catch (SQLiteException ex) {
			LogD(TAG, "current_page save failed " + ex);
		}
	}

	/** with reading-page sync on (users.is_sync_reading_page_enabled), tells the server the page reached (1-based) */
	protected void sendReadingPage() {
		if (bookIdStr == null || GlobalVariables.dbHelper == null || GlobalVariables.userProfile == null || !checkInternetConnection())
			return;
		int sync = 0;
		try {
			Cursor cursor = GlobalVariables.dbHelper.getReadableDatabase().rawQuery(
					"SELECT is_sync_reading_page_enabled FROM users WHERE user_name = ?;",
					new String[] { GlobalVariables.userProfile.getUserName() });
			if (cursor.moveToFirst())
				sync = cursor.getInt(0);
			cursor.close();
		} catch (RuntimeException ex) {
			LogD(TAG, "sync setting read failed " + ex);
		}
		// Only a users row with the value 1 sends the page; a missing row or a failed read leaves
		// sync at 0.
		if (sync != 1)
			return;
		try {
			JSONObject data = new JSONObject();
			data.put("token", GlobalVariables.userProfile.filePath);
			data.put("book_id", Integer.parseInt(bookIdStr));
			// The server gets a 1-based page: index 0 is sent as 1.
			data.put("current_page_pdf", currentPage + 1);
			data.put("app_id", AppConfig.appCode);
			data.put("app_type_id", AppConfig.storeType);
			data.put("app_platform", "AND");
			new HttpRequestTask("userSetCurrentReadingPage", "MyBook", "userSetCurrentReadingPage", data, this, false)
					.execute("https://" + AppConfig.serverHost + "/private/meb/api/released/index.php");
		} catch (Exception ex) {
			LogD(TAG, "userSetCurrentReadingPage not sent " + ex);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Marks the pause so onResume can restart pack preparation and set ar once.
		autoHide = true;
		// Saving on every pause keeps the page even if the activity is never resumed.
		savePosition();
		if (facebookUiHelper != null)
			facebookUiHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (autoHide) {
			autoHide = false;
			ar = true;
			uiHandler.post(new PreparePacksRunnable(this));
		}
		if (facebookUiHelper != null)
			facebookUiHelper.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The negation is stored because buildReader shows the overlay unless "ButtonsHidden" is
		// true.
		outState.putBoolean("ButtonsHidden", !buttonsShown);
		outState.putBoolean("SearchMode", searchMode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (facebookUiHelper != null)
			facebookUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookShareCallback(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (readerView != null && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return readerView.moveToNextFocus(invertReadDirection) || true;
		if (readerView != null && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			return readerView.moveToPrevFocus(invertReadDirection) || true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back first leaves search mode and clears the hits; only a second back leaves the reader.
		if (searchMode) {
			searchModeOff();
			return;
		}
		LogD(TAG, "Exit viewer, currentPage = " + currentPage);
		savePosition();
		sendReadingPage();
		Intent result = new Intent();
		// The page reached goes back to the caller as a 0-based index, with RESULT_CANCELED.
		result.putExtra("currentPage", currentPage);
		if (ar)
			result.putExtra("message", "checkIsMyBooksValidAsync");
		setResult(RESULT_CANCELED, result);
		finish();
		isBack = true;
	}

	@Override
	public void onDestroy() {
		cancelSearch();
		// The adapter, once built, takes care of the cores; without one, as after a cancelled
		// password prompt, each core in packCores is closed here.
		if (pageAdapter != null)
			pageAdapter.destroy();
		else
			for (MuPDFCore core : packCores.values())
				core.onDestroy();
		packCores.clear();
		// TextRegion.instance is static, so it is cleared here to keep the next reader from
		// drawing this book's hits.
		TextRegion.instance = null;
		if (facebookUiHelper != null)
			facebookUiHelper.onDestroy();
		super.onDestroy();
	}
}
