/*
 * Shows the user's deleted books, which the server keeps apart from the shelf. They load page by
 * page from a JSON API, and the user can restore them to the shelf or move them to the server
 * archive ("Delete Forever"), one at a time through a context menu or in bulk. Each request is an
 * HttpRequestTask whose string key carries the operation and its parameters, and
 * getASKAsyncTaskFinishedResponseString handles the answers by dispatching on that key. It then
 * fills or trims bookList and redraws through drawBooks6, which feeds one list adapter and one
 * grid adapter; only the view chosen by showAsList is visible, and a bookId -1 loading placeholder
 * stays at the end while pages remain. Thumbnails go through two queues: books with a link go
 * straight to a download queue, others first need a link lookup. Counters capped at 10 limit page
 * loads and lookups in flight, and page results whose echoed filter no longer matches searchFilter
 * are dropped.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.eink.EinkAskbookandroidActivity;
import com.belroto.meb.facebook.FacebookManager;
import com.facebook.UiLifecycleHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpRequestTask;
import unnamed.Theme;
import unnamed.Book2;
import unnamed.BookPack;
import unnamed.RequestLimiter;
import unnamed.AppConfig;
import unnamed.FileDownloadTask;
import unnamed.BookListAdapter;
import unnamed.BookGridAdapter;
import unnamed.FontUtil;

public class MyCloudActivity extends ASKActivity implements OnScrollListener {

	/**
	 * Every HttpRequestTask in this activity is executed against this HTTPS endpoint; the
	 * operation name and the JSON body travel as the task's constructor arguments, not in the URL.
	 */
	private static final String apiUrlHttps = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php"; 
	private static final String apiUrlHttp = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php"; 
	
	/**
	 * Parent tab host, taken from getParent() in onCreate; goToShelf switches its tab and the
	 * restore handler casts it to MainTabViewActivity.
	 */
	public TabActivity tabActivity;
    
	public Typeface typeface;
	
    private ListView bookListView;    // book list view
    public GridView bookGridView;    // book grid view
    public TextView emptyTextView;    // empty text view
    public TextView shelfTitleLabel;
    private BookListAdapter bookListAdapter;    // adapter of the list view
    private BookGridAdapter bookGridAdapter;    // adapter of the grid view
	
	public EditText searchEditText;
	public LinearLayout searchLayout;
	private RelativeLayout shelfBannerContainer;
	private ImageView shelfBannerImage;
	private ImageView shelfOverlayContainer;
	private ImageView shelfBannerBackground;
	
	private ImageButton chooseThemeButton;
	private ImageButton showFilterButton;
	private ImageButton showAsListButton;
	private ImageButton showSortButton;
	
	/**
	 * Start and size of the visible window of rows, refreshed on every onScroll; in list mode a
	 * finished thumbnail download only triggers a redraw when its book lies inside this window.
	 */
	private int firstVisibleIndex = 0;
	private int visibleCount = 0;
	/**
	 * Books shown by both adapters, each of which gets this same list object when created;
	 * reloadBooks clears it in place, and prepareBookList adds or removes the bookId -1 loading
	 * placeholder at its end.
	 */
	public ArrayList<Book2> bookList;
	/**
	 * Books that still need a thumbnail link, keyed by thumbnailCounter so iteration follows the
	 * order they were queued; fetchBookThumbnailLink asks for the first entry, and the entry is
	 * removed only when a successful lookup comes back.
	 */
	public SortedMap<Integer, Integer> bookIdQueue;
	/**
	 * Local target path for each book waiting in bookIdQueue, recorded by
	 * requestDownlaodMissingThumbnail and taken out when that book's link lookup succeeds.
	 */
	public HashMap<Integer, String> bookThumbnailPaths;
	/**
	 * Downloads waiting for a free slot, keyed by book id; as a TreeMap the lowest book id starts
	 * first, and queueing the same id again replaces the older request.
	 */
	private TreeMap<Integer, RequestLimiter> thumbnailQueue;
	/**
	 * Downloads already handed to a FileDownloadTask, keyed by book id; an entry leaves when the
	 * matching downloadThumbnailByUrl response arrives.
	 */
	private TreeMap<Integer, RequestLimiter> downloadingThumbnails;
	/**
	 * Books received so far for the current filter, sent as item_no to fetch the next page; reset
	 * to 0 by reloadBooks and lowered by one when a book is deleted or restored.
	 */
	private int itemNo = 0;
	/**
	 * Book count reported by the server in data.count; while itemNo is below it, prepareBookList
	 * keeps the loading placeholder and onScroll may ask for more.
	 */
	private int totalCount = 0;
	/**
	 * How many bookId -1 placeholders bookList holds, kept in step by prepareBookList so
	 * searchBooks can count real books as bookList.size() - dummyCount.
	 */
	private int dummyCount = 0;
	/**
	 * True from the moment a remove-all-free request is sent until its response arrives, so
	 * repeated taps send only one request.
	 */
	private boolean removeAllPending = false;

	public Button restoreAllButton;
	public Button removeAllFreeButton;
	public LinearLayout headerMenuBar;
	public LinearLayout editMenuBar;
	/**
	 * True shows bookListView, false shows bookGridView; loaded from userProfile.showPrice and
	 * flipped by the view toggle button.
	 */
	private boolean showAsList = false;
	/**
	 * Set by the layout listener while the soft keyboard appears open; its change from true to
	 * false is treated as finishing a search.
	 */
	public boolean keyboardShown = false;
	public LinearLayout myCloudMenuBar;
	
	/**
	 * True while the empty-result message is showing; it stops prepareBookList from adding the
	 * placeholder and drawBooks6 from enabling the bulk buttons.
	 */
	public boolean noBooksShown = false;
	/**
	 * Set when a first-page search fails, so the next submit or keyboard close queries again even
	 * if the text equals searchFilter; cleared by the next successful search response.
	 */
	public boolean reloadRequired = false;
	
	private ImageButton fbMatchButton = null;
	private ImageButton lineMatchButton = null;
	/**
	 * True until the first drawBooks6 call, which creates the adapters and the grid click
	 * listener; while it is still true, onResume also triggers a full reload.
	 */
	private Boolean firstLoad = true;
	
	/**
	 * Ever-increasing key for bookIdQueue, so later additions sort after earlier ones.
	 */
	public int thumbnailCounter = 0;
	
    // Context menu IDs
	private static int defaultMenuId = 0;
    /**
     * Item ids added in onCreateContextMenu and checked in onContextItemSelected; the Cancel entry
     * uses id 0, which matches neither and so does nothing.
     */
    private static int restoreMenuId = 2;
    private static int deleteMenuId = 4;
    // Current selected book
    private int contextBookId;
    /**
     * Stored by onCreateContextMenu so onContextItemSelected can act on the pressed book and its
     * price.
     */
    private Book2 contextBook;    
    
	/**
	 * Thumbnail link lookups counted as in flight, capped at 10; fetchBookThumbnailLink gives the
	 * slot back when its queue is empty, and each getBookThumbnailLink response gives one back.
	 */
	private int loadMoreCounter = 0;
	/**
	 * Set in onPause so the next onResume clears the search box and reloads the list.
	 */
	boolean paused = false;
	
	/**
	 * Filter of the results now shown, never null; it is sent with every page request and echoed
	 * in the request key, so a response for an older filter can be recognised.
	 */
	public String searchFilter = "";
	public float scaleDensity = 1;
	public float scaleLayout = 1;
	public float textScale = 1;
	
	/**
	 * Page requests counted as in flight, capped at 10: callers increment it before loadBooks,
	 * loadBooks gives it back when offline, and every branch of the userSearchMyDeleteBooks
	 * response gives one back.
	 */
	private int loadingRequests = 0;
	
	/**
	 * Facebook session helper, created only for AppConfig.isAskBrand; the lifecycle callbacks
	 * check it for null before forwarding.
	 */
	protected UiLifecycleHelper facebookHelper;
	
	/**
	 * Shared redraw task posted with runOnUiThread; it notifies only the adapter of the view
	 * currently shown.
	 */
	private Runnable uiUpdater;
	
	/**
	 * Builds uiUpdater once per instance; the runnable reads showAsList when it runs, so it
	 * follows later list/grid switches.
	 */
	public MyCloudActivity() {
		final MyCloudActivity activity = this;
		uiUpdater = new Runnable() {
			public void run() {
				activity.LogD("Check", "UIThread: UIUpdater notify date change.");
				if (activity.showAsList) {
					if (activity.bookListAdapter != null) {
						activity.bookListAdapter.notifyDataSetChanged();
					}
				} else if (activity.bookGridAdapter != null) {
					activity.bookGridAdapter.notifyDataSetChanged();
				}
			}
		};
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        if(GlobalVariables.isTablet(this)) {
        	setContentView(com.belroto.meb.R.layout.mybooklayouttablet);
        } else {
        	setContentView(com.belroto.meb.R.layout.mybooklayout);
        }
        // Later setup reads GlobalVariables.userProfile (shelf title, Facebook button, saved view
        // mode), so it is loaded first if missing.
        if(GlobalVariables.userProfile == null)
        {
			LogD("MyBookActivity", "GlobalVariables.loadUserProfile");
        	GlobalVariables.loadUserProfile((Context) this);
        }
		
        // scaleLayout multiplies a 0.8 tablet factor by the width scale and the pixels per dp;
        // with dpToPx(1) = 2 and a width scale of 1, a tablet gets 0.8 * 1 * 2 = 1.6 and a phone
        // gets 2.
        float scaleTablet = GlobalVariables.isTablet(this) ? 0.8f : 1.0f;
		scaleDensity = GlobalVariables.dpToPx(1.0f, this);
		scaleLayout = scaleTablet * (FontUtil.getWidthScale(1.0f, this) * scaleDensity);
		FontUtil.getSmallDensityScale(1, this);
		// Text sizes below use textScale, so they grow with both the density scale and
		// scaleLayout.
		textScale = FontUtil.getDensityScale(1, this) * scaleLayout;
		
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
        
        searchEditText = (EditText) findViewById(com.belroto.meb.R.id.searchMyBookEditText);
    	searchLayout = (LinearLayout) findViewById(com.belroto.meb.R.id.searchMyBookLayout);
        shelfBannerContainer = (RelativeLayout)findViewById(com.belroto.meb.R.id.shelfBannerContainer);
        shelfBannerImage = (ImageView)findViewById(com.belroto.meb.R.id.shelfBannerImage);
        shelfOverlayContainer = (ImageView)findViewById(com.belroto.meb.R.id.shelf_overlay_container);
    	shelfBannerBackground = (ImageView)findViewById(com.belroto.meb.R.id.shelfBannerBackground);
    	chooseThemeButton = (ImageButton)findViewById(com.belroto.meb.R.id.chooseThemeButton); 
    	chooseThemeButton.setVisibility(View.GONE);
    	showFilterButton = (ImageButton)findViewById(com.belroto.meb.R.id.showFilterButton); 
    	showFilterButton.setVisibility(View.GONE);
    	shelfTitleLabel = (TextView)findViewById(com.belroto.meb.R.id.myshelfTextLabel);
    	myCloudMenuBar = (LinearLayout)findViewById(com.belroto.meb.R.id.myCloudMenuBar);
    	// Sizes here are design units times scaleLayout; with scaleLayout 1.6 the menu bar becomes
    	// 576 by 56 pixels with 8 pixels of top padding.
    	myCloudMenuBar.getLayoutParams().width = (int)(360 * scaleLayout);
    	myCloudMenuBar.getLayoutParams().height = (int)(35 * scaleLayout);
    	myCloudMenuBar.setPadding(0, (int)(5 * scaleLayout), 0, 0);
    	restoreAllButton = (Button) findViewById(com.belroto.meb.R.id.myCloudButtonRestoreAll);
    	restoreAllButton.getLayoutParams().width = (int)(175 * scaleLayout);
    	restoreAllButton.getLayoutParams().height = (int)(26 * scaleLayout);
    	restoreAllButton.setTextSize(26 * textScale);
    	restoreAllButton.setTypeface(typeface);
    	removeAllFreeButton = (Button) findViewById(com.belroto.meb.R.id.myCloudButtonRemoveAllFree);
    	removeAllFreeButton.getLayoutParams().width = (int)(185 * scaleLayout);
    	removeAllFreeButton.getLayoutParams().height = (int)(26 * scaleLayout);
    	removeAllFreeButton.setTextSize(26 * textScale);
    	removeAllFreeButton.setTypeface(typeface);
    	// Language mode 0 replaces the layout's button text with the escaped labels; onResume sets
    	// the labels again for both modes.
    	if(GlobalVariables.getEffectiveLanguageMode() == 0) {
    		restoreAllButton.setText("\u0e23\u0e35\u0e2a\u0e42\u0e15\u0e23\u0e4c\u0e21\u0e32\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14");
            removeAllFreeButton.setText("\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e1f\u0e23\u0e35\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14");
    	}
		
		bookListView = (ListView) findViewById(com.belroto.meb.R.id.bookListView);
		bookGridView = (GridView) findViewById(com.belroto.meb.R.id.bookGridView);
		emptyTextView = (TextView) findViewById(com.belroto.meb.R.id.bookEmptyTextView);
		emptyTextView.setTypeface(typeface);
		emptyTextView.setTextColor(Color.BLACK);
		
    	showSortButton = (ImageButton) findViewById(com.belroto.meb.R.id.showSortButton);
    	showSortButton.setVisibility(View.GONE);
 
		searchEditText.setFocusable(true);
		searchEditText.setTypeface(typeface);
		searchEditText.getLayoutParams().height = (int)(26 * scaleLayout);
		searchEditText.setTextSize(26 * textScale);

		// The search box starts unfocused with the soft keyboard hidden, so opening the screen
		// does not pop up the keyboard.
		searchEditText.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		 
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			 
		final MyCloudActivity activity = this;
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret;
				// Only the search action or an Enter key event submits; returning false for
				// anything else lets the editor handle it as usual.
				if(actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER))
				{
					ret = false;
				} else {
					activity.getApplicationContext();
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(activity.searchEditText.getWindowToken(), 0);
					 
					activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					GlobalVariables.logInput();
					
					// A search is sent only when the text differs from the active filter or the
					// previous first-page load failed, so repeated Enter presses do not reload the
					// same results.
					if(!activity.searchEditText.getText().toString().equals(activity.searchFilter) 
							|| activity.reloadRequired) {
						activity.searchBooks(activity.searchEditText.getText().toString());
					}
					ret = true;
				}

				return ret;
			}
		});
		
		final View rootLayout = findViewById(com.belroto.meb.R.id.rootLayout);
        
		// Detects the soft keyboard from layout changes; closing it counts as submitting the
		// search, under the same rule as the editor action.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// r will be populated with the visible area of the window
				Rect r = new Rect();

				rootLayout.getWindowVisibleDisplayFrame(r);
				// Height hidden from the window: a 1920-pixel root with a 1100-pixel visible frame
				// gives 820, above the 100-pixel threshold, so the keyboard is taken as open.
				int heightDiff = rootLayout.getRootView().getHeight() - (r.bottom - r.top);

				if(heightDiff > 100) {
					activity.keyboardShown = true;
				} else {
					// Only the change from open to closed triggers a search; later layouts with
					// the keyboard closed do nothing.
					if(activity.keyboardShown) {
						activity.keyboardShown = false;
						if(!activity.searchEditText.getText().toString().equals(activity.searchFilter) 
								|| activity.reloadRequired) {
							activity.searchBooks(activity.searchEditText.getText().toString());
						}
					} else {
						new StringBuilder("heightDiff ").append(heightDiff);
						GlobalVariables.logDebug();
					}
				}
			}
		});	
		headerMenuBar = (LinearLayout)findViewById(com.belroto.meb.R.id.headerMenuBar);
		headerMenuBar.setVisibility(View.VISIBLE);
		editMenuBar = (LinearLayout)findViewById(com.belroto.meb.R.id.editMenuBar);
		editMenuBar.setVisibility(View.GONE);
		
		restoreAllButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new RestoreAllClickListener(activity).onClick(v); // asks, then restores every deleted book
			}
		});
		removeAllFreeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new DeleteFreeBooksClickListener(activity).onClick(v); // asks, then removeAllFreeBooks()
			}
		});
		
		shelfBannerContainer.setVisibility(View.GONE);
		
		myCloudMenuBar.setVisibility(View.VISIBLE);
		
		RelativeLayout sortBar = (RelativeLayout)findViewById(com.belroto.meb.R.id.sortLayout);
		RelativeLayout filterBar = (RelativeLayout)findViewById(com.belroto.meb.R.id.filterLayout);
		RelativeLayout toggleView = (RelativeLayout)findViewById(com.belroto.meb.R.id.toggleSortLayout);
		sortBar.setVisibility(View.GONE);
		filterBar.setVisibility(View.GONE);
		toggleView.setVisibility(View.GONE);
		
		// For vendor codes ASK and CUB the empty message becomes a centred panel sized from
		// GlobalVariables.mainTabActivity's scale, so that activity must already exist.
		if("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode)) {
			emptyTextView.setBackgroundResource(com.belroto.meb.R.drawable.nobook_bg);
			emptyTextView.setGravity(Gravity.CENTER);
			emptyTextView.setPadding((int)(60 * GlobalVariables.mainTabActivity.scale), 0, (int)(60 * GlobalVariables.mainTabActivity.scale), 0);
			emptyTextView.setTextSize(20f * GlobalVariables.mainTabActivity.smallTextScale);
			emptyTextView.getLayoutParams().height = (int)(240 * GlobalVariables.mainTabActivity.scale);
			emptyTextView.getLayoutParams().width = (int)(360 * GlobalVariables.mainTabActivity.scale);
		}
		if ("ONE".equals(AppConfig.appCode)) {
			shelfTitleLabel.setText(GlobalVariables.userProfile.getDisplayName() + "'s Shelf");
			shelfTitleLabel.setTextSize(28f * GlobalVariables.mainTabActivity.smallTextScale);
			shelfTitleLabel.setTextColor(getResources().getColor(com.belroto.meb.R.color.app_theme_main_text_color));
			shelfTitleLabel.setTypeface(typeface);
		}
		
		fbMatchButton = (ImageButton) findViewById(com.belroto.meb.R.id.fbMatchButton);		
		
		GlobalVariables.loadUserProfile(this.getApplicationContext());
		// The Facebook link button is shown only for AppConfig.isAskBrand when
		// GlobalVariables.isMebUser and userProfile.purchased are both false.
		if(AppConfig.isAskBrand) {
			facebookHelper = new UiLifecycleHelper(this, FacebookManager.callback);            
			facebookHelper.onCreate(savedInstanceState);
			if (!GlobalVariables.isMebUser && !GlobalVariables.userProfile.purchased) {			
				fbMatchButton.setVisibility(View.VISIBLE);
				fbMatchButton.setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View arg0) {
						// purchased is read again when tapped: false starts the linking flow
						// behind a progress dialog, true shows only an info alert.
						if(!GlobalVariables.userProfile.purchased) {
							// Put up progress dialog
							activity.showLoadingDialog("Facebook Linking", "Linking MEB account with Facebook...Please wait.", true, false);
							FacebookManager.matchWithFacebookAccount(activity, activity.facebookHelper);
						} else {
							activity.showAlertDialog("Facebook Info.", "Your account have been successfully linked with Facebook. Now, you can login using Facebook Login feature");
						}
					}
				});
			} else {
				fbMatchButton.setVisibility(View.GONE);
			}
		} else {
			fbMatchButton.setVisibility(View.GONE);
		}
		
		lineMatchButton = (ImageButton) findViewById(com.belroto.meb.R.id.lineMatchButton); 
		lineMatchButton.setVisibility(View.GONE);
    		
		showAsListButton = (ImageButton) findViewById(com.belroto.meb.R.id.isShowAsListButton); 
		showAsListButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	        	// Flips the saved view mode. With the list shown, showAsList becomes false,
	        	// showAsListValue 0 is written for this user, and switchListGridView brings up the
	        	// grid.
	        	int showAsListValue = 1;
	        	GlobalVariables.userProfile.showPrice = !activity.showAsList;
	        	activity.showAsList = GlobalVariables.userProfile.showPrice;
	        	if(!activity.showAsList) {
	        		showAsListValue = 0;
	        	}
	        	new StringBuilder("loaduserprofile setShowAsList show_as_list: '").append(showAsListValue).append("'");
	        	GlobalVariables.logTrace();
	        	new StringBuilder("UPDATE users SET show_as_list = ").append(showAsListValue).append(" WHERE user_name = \"")
	        			.append(GlobalVariables.userProfile.getUserName()).append("\";");
	        	GlobalVariables.logTrace();
	        	SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
	        	// The user name is bound as a parameter and only the 0/1 int is concatenated; the
	        	// database is closed right after the update.
	        	db.execSQL("UPDATE users SET show_as_list = " + showAsListValue + " WHERE user_name = ?;",
	        			new Object[] { GlobalVariables.userProfile.getUserName() });
	        	db.close();
	        	activity.switchListGridView();
			}
		});	
		new StringBuilder(" before ").append(showAsList);
		GlobalVariables.logTrace();
		// Restores the last chosen view mode before the views are configured below.
		showAsList = GlobalVariables.userProfile.showPrice;
		new StringBuilder(" after ").append(showAsList);
		GlobalVariables.logTrace();

		// Below API 11, a transparent cache colour hint and no scrolling cache keep the custom
		// background visible while scrolling.
		if (Build.VERSION.SDK_INT < 11) { 
  			bookListView.setCacheColorHint(0);
  			bookListView.setScrollingCacheEnabled(false);	
  			bookGridView.setCacheColorHint(0);
  			bookGridView.setScrollingCacheEnabled(false);
  		}			
  		
  		// Only the visible view gets the scroll listener and context menu registration here;
  		// switchListGridView repeats the same setup when the mode changes.
  		if(showAsList) {
  			bookListView.setBackgroundResource(com.belroto.meb.R.drawable.list_selector_normal);
  			bookListView.setOnScrollListener(this);
  			registerForContextMenu(bookListView);
  			bookListView.setVisibility(View.VISIBLE);
  			bookGridView.setVisibility(View.GONE);
  			showAsListButton.setBackgroundDrawable(getResources().getDrawable(com.belroto.meb.R.drawable.iconviewasgrid_tmp));
  		} else {
  			bookGridView.setBackgroundResource(com.belroto.meb.R.drawable.list_selector_normal);
  			bookGridView.setOnScrollListener(this);
  			registerForContextMenu(bookGridView);
  			bookListView.setVisibility(View.GONE);
  			bookGridView.setVisibility(View.VISIBLE);
  			showAsListButton.setBackgroundDrawable(getResources().getDrawable(com.belroto.meb.R.drawable.iconviewaslist_tmp));
  		}

		// The parent must be a TabActivity; goToShelf and the restore handler use it.
		tabActivity = (TabActivity)this.getParent();
        // The collections are created before the first load, so the response handler and the
        // thumbnail queueing find them in place.
        bookList = new ArrayList<Book2>();
        bookIdQueue = new TreeMap<Integer, Integer>();
		bookThumbnailPaths = new HashMap<Integer, String>();	
		 
        // Takes a page-request slot before the first load; on a fresh activity loadingRequests is
        // 0, so this check passes.
        if(loadingRequests < 10) {
        	loadingRequests++;
	        loadBooks();
        }
    }
    
    /**
     * Restarts paging for the current searchFilter. It empties bookList, resets itemNo and
     * totalCount, redraws, and disables the bulk buttons until drawBooks6 enables them again. It
     * then requests page 0 if a slot is free.
     */
    private void reloadBooks()
    {
    	clearNoBookMessage();
    	if(bookList == null) 
    	{
    		bookList = new ArrayList<Book2>();
    	} else {
    		bookList.clear();
    	}
    	// Adapters are notified right after clearing, so neither view draws stale rows from the
    	// emptied list.
    	updateAdapters();
    	
	    totalCount = 0;
	    itemNo = 0;
	    drawBooks6();
	    
	    removeAllFreeButton.setEnabled(false);
	    restoreAllButton.setEnabled(false);
        if(loadingRequests < 10) {
        	loadingRequests++;
        	loadBooks();
        }
    }

	/**
	 * Hides the empty-result message and resets noBooksShown on the UI thread, then redraws so
	 * prepareBookList may add the loading placeholder again.
	 */
	private void clearNoBookMessage() {
		if(emptyTextView != null) {
			 runOnUiThread(new Runnable() {
				 public void run() {
					 noBooksShown = false;
					 drawBooks6();
					 emptyTextView.setText("");
					 emptyTextView.setVisibility(View.GONE);
				 }
			 });
		 }
	}
	
	/**
	 * Shows the message in place of the list. The bulk buttons are disabled at once; then, on the
	 * UI thread, it sets noBooksShown, empties bookList and redraws, so no placeholder row remains
	 * under the message.
	 */
	private void showNoBookMessage(final String message) {
		
		if(emptyTextView != null) {
			removeAllFreeButton.setEnabled(false);
			restoreAllButton.setEnabled(false);
			 runOnUiThread(new Runnable() {
				 public void run() {
					 noBooksShown = true;
					 if(bookList != null) {
						 bookList.clear();
					 }
					 drawBooks6();
					 emptyTextView.setText(message);
					 emptyTextView.setVisibility(View.VISIBLE);
					 new StringBuilder("showNoBookTextView ").append(message);
					 GlobalVariables.logDebug();
				 }
			 });
		 }
	}

    /**
     * When online it passes the current searchFilter, which makes searchBooks send a request for
     * the page starting at itemNo instead of resetting.
     */
    public final void loadBooks() {
	    // Offline, searchBooks sends no request, so the slot the caller took for it is given back.
	    if(!checkInternetConnection()) {
	    	loadingRequests--;
	    }
	    searchBooks(searchFilter);
	}
	
	/**
	 * Adds or replaces the pending download for bookId, then tries to start one download right
	 * away.
	 */
	protected final void queueThumbnail(int bookId, String link, String path) {
		
		if(thumbnailQueue == null) {
			thumbnailQueue = new TreeMap<Integer, RequestLimiter>();
		}
		thumbnailQueue.put(bookId, new RequestLimiter(bookId, link, path));		
		checkDownloadThumbnail();
	}  
	
	/**
	 * Moves one book to the server archive. Offline it shows the offline message, which also
	 * empties the list. A book with priceBaht above 0 must be confirmed in a dialog first, while a
	 * free one is sent at once: priceBaht 0 sends immediately, 35.0 asks first.
	 */
	public final void deleteBook(final int bookId, double priceBaht)
	{
		if(!checkInternetConnection()) {
			if("NIP".equals(AppConfig.vendorCode)) {
		 		showNoBookMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");		
	     	} else {
	     		showNoBookMessage("No internet connection. Cannot load website.");		
	     	}
		} else if (priceBaht > 0) {
			if(!checkInternetConnection()) {
				if("NIP".equals(AppConfig.vendorCode)) {
			 		showAlertMessage("No internet connection. Book cannot be deleted. \n \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2a\u0e31\u0e0d\u0e0d\u0e32\u0e13\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15");		
		     	} else {
		     		showAlertMessage("No internet connection. Cannot delete this book");		
		     	}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("WARNING");
				builder.setIcon(com.belroto.meb.R.drawable.ic_meb);
				builder.setMessage("\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e44\u0e21\u0e48\u0e43\u0e0a\u0e48\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e1f\u0e23\u0e35 \u0e04\u0e38\u0e13\u0e41\u0e19\u0e48\u0e43\u0e08\u0e2b\u0e23\u0e37\u0e2d\u0e27\u0e48\u0e32\u0e08\u0e30\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01 My Cloud \u0e0b\u0e36\u0e48\u0e07\u0e2b\u0e32\u0e01\u0e25\u0e1a\u0e41\u0e25\u0e49\u0e27\u0e08\u0e30\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e01\u0e39\u0e49\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e44\u0e14\u0e49\u0e2d\u0e35\u0e01");
				 
				builder.setPositiveButton("Delete Forever",
				  new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int id) {
				    	  String appVersionString = "";
				    	  JSONObject jsonObj = new JSONObject();
				    	  try {
				    		  try {
				    			  PackageInfo manager = getPackageManager().getPackageInfo(getPackageName(), 0);
				    			  appVersionString = manager.versionName;
				    		  } catch (NameNotFoundException e) {
				    			  e.printStackTrace();
				    		  }
				    		  JSONArray bookIdList = new JSONArray();
				    		  bookIdList.put(bookId);
				    		  // Request body: the profile's filePath as token, a one-element
				    		  // book_id_list, app id, platform AND and the installed version name,
				    		  // left empty if the package lookup fails.
				    		  jsonObj.put("token", GlobalVariables.userProfile.filePath);
				    		  jsonObj.put("book_id_list", bookIdList);
				    		  jsonObj.put("app_id", AppConfig.appCode);
				    		  jsonObj.put("app_platform", "AND");
				    		  jsonObj.put("app_ver", appVersionString);
				    	  } catch (JSONException e) {
				    		  e.printStackTrace();
				    	  }
				    	  
				    	  // The book id is appended to the key so the response handler can find
				    	  // the book to drop from bookList.
				    	  HttpRequestTask httpRequestTask = new HttpRequestTask(
				    			  "userMoveBookFromMyCloudToArchive/" + bookId,
				    			  "MyBook", 
				    			  "userMoveBookFromMyCloudToArchive",
				    			  jsonObj,
				    			  MyCloudActivity.this,
				    			  false);
				    	  httpRequestTask.execute(apiUrlHttps);
				      }
				  });
				// Cancel only closes the dialog; nothing is sent.
				builder.setNegativeButton("Cancel", null);
				builder.show();
			}
		} else {
			String appVersionString = "";
			JSONObject jsonObj = new JSONObject();
			try {
				try {
					PackageInfo manager = getPackageManager().getPackageInfo(getPackageName(), 0);
					appVersionString = manager.versionName;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				JSONArray bookIdList = new JSONArray();
				bookIdList.put(bookId);
				jsonObj.put("token", GlobalVariables.userProfile.filePath);
				jsonObj.put("book_id_list", bookIdList);
				jsonObj.put("app_id", AppConfig.appCode);
				jsonObj.put("app_platform", "AND");
				jsonObj.put("app_ver", appVersionString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	  		
			HttpRequestTask httpRequestTask = new HttpRequestTask(
					"userMoveBookFromMyCloudToArchive/" + bookId,
					"MyBook", 
					"userMoveBookFromMyCloudToArchive",
					jsonObj,
					this,
					false);
			httpRequestTask.execute(apiUrlHttps);
		}
	}
	
	/**
	 * Asks the server to put a book back on the shelf; the key ends in the book id so the response
	 * handler can drop that book from this list.
	 */
	@Override
	public void userRestoreDeletedBook(int bookId)
	{
		if(!checkInternetConnection()) {
			if("NIP".equals(AppConfig.vendorCode)) {
				showNoBookMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showNoBookMessage("No internet connection. Cannot load website.");
			}
		} else {
			String appVersionString = "";
			JSONObject jsonObj = new JSONObject();
			try {
				try {
					PackageInfo manager = getPackageManager().getPackageInfo(getPackageName(), 0);
					appVersionString = manager.versionName;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				jsonObj.put("token", GlobalVariables.userProfile.filePath);
				jsonObj.put("book_id", bookId);
				jsonObj.put("app_id", AppConfig.appCode);
				jsonObj.put("app_type_id", AppConfig.storeType);
				jsonObj.put("app_platform", "AND");
				jsonObj.put("app_ver", appVersionString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The key prefix is spelled myClound_ and must stay identical to the prefix checked in
			// the response handler.
			HttpRequestTask httpRequestTask = new HttpRequestTask(
					"myClound_userRestoreDeletedBook/" + bookId,
					"Users",
					"userRestoreDeletedBook",
					jsonObj,
					this,
					false);
			httpRequestTask.execute(apiUrlHttps);
		}
	}
	
	/**
	 * Entry point for new searches and for next pages. A filter different from searchFilter
	 * becomes the new filter and restarts from page 0 through reloadBooks, which comes back here
	 * with matching filters. A matching filter sends the request for the page at itemNo.
	 */
	public final void searchBooks(final String filter)
 	{
 		if(!checkInternetConnection()) {
 			// Offline, the message replaces the list only when it holds no real books: a list with
 			// just the placeholder has size 1 and dummyCount 1, giving 0.
 			if(bookList == null || bookList.size() - dummyCount <= 0) {
 				if("NIP".equals(AppConfig.vendorCode)) {
 			 		showNoBookMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");		
 		     	} else {
 		     		showNoBookMessage("No internet connection. Cannot load website.");		
 		     	}
 			}
 		} else {
 			new StringBuilder("userSearchMyDeleteBooks filter ").append(filter);
 			GlobalVariables.logVerbose();
		    
		    // A null filter is treated as the empty filter, which lists all books.
		    String filter_str = filter != null ? filter : "";
	    	if(searchFilter != null && filter_str.equals(searchFilter)) {
	    		JSONObject jsonObj = new JSONObject();
	    		JSONObject jsonParam = new JSONObject();
	    		try {
	    			String appVersionString = "";
	    			try {
	    				PackageInfo manager = getPackageManager().getPackageInfo(getPackageName(), 0);
	    				appVersionString = manager.versionName;
	    			} catch (NameNotFoundException e) {
	    				e.printStackTrace();
	    			}
	    			JSONObject filterJsonObj = new JSONObject();
	    			filterJsonObj.put("type", "all");
	    			filterJsonObj.put("value", searchFilter);
	    			jsonObj.put("token", GlobalVariables.userProfile.filePath);
	    			jsonObj.put("filter", filterJsonObj);
	    			// Pages hold up to 60 books starting at offset itemNo; the filter object
	    			// always has type all with searchFilter as its value.
	    			jsonObj.put("result_per_page", 60);
	    			jsonObj.put("item_no", itemNo);
	    			jsonObj.put("app_id", AppConfig.appCode);
	    			jsonObj.put("app_type_id", AppConfig.storeType);
	    			jsonObj.put("app_platform", "AND");
	    			jsonObj.put("app_ver", appVersionString);
	    			new StringBuilder("userSearchMyDeleteBooks: ").append(jsonObj.toString(2));
	    			GlobalVariables.logDebug();
	    			
	    			// item_no and filter are copied into the request key so the response can be
	    			// matched to its page and filter; itemNo 60 with filter abc puts both values
	    			// in the key's JSON tail.
	    			jsonParam.put("item_no", itemNo);
	    			jsonParam.put("filter", searchFilter);
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	    		
	    		HttpRequestTask httpRequestTask = new HttpRequestTask(
	    				"userSearchMyDeleteBooks/" + jsonParam, 
	    				"MyBook", 
	    				"userSearchMyDeleteBooks", 
	    				jsonObj, 
	    				this, 
	    				false);
	    		httpRequestTask.execute(apiUrlHttps);
	     	} else {
	     		searchFilter = filter_str;
	     		reloadBooks();
	     	}
 		}
	}
	
	/**
	 * Switches the parent tab host to the mybook tab and calls that tab's
	 * MyBookActivity.syncMyBooks with true.
	 */
	public final void goToShelf(boolean isSync){
		tabActivity.getTabHost().setCurrentTabByTag("mybook");
		((MyBookActivity) tabActivity.getLocalActivityManager().getActivity("mybook")).syncMyBooks(true);
	}

	/**
	 * Sends one request that moves every free book to the archive. Offline it shows the offline
	 * message instead, and while an earlier request is pending, removeAllPending makes further
	 * calls do nothing.
	 */
	public final void removeAllFreeBooks() {
		if(!checkInternetConnection()) {
			if("NIP".equals(AppConfig.vendorCode)) {
		 		showNoBookMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");		
	     	} else {
	     		showNoBookMessage("No internet connection. Cannot load website.");		
	     	}
		} else if(!removeAllPending) {
	    	removeAllPending = true;
            String appVersionString = "";
            JSONObject jsonObj = new JSONObject();
            try {
            	try {
            		PackageInfo manager = getPackageManager().getPackageInfo(getPackageName(), 0);
            		appVersionString = manager.versionName;
            	} catch (NameNotFoundException e) {
            		e.printStackTrace();
            	}
            	jsonObj.put("token", GlobalVariables.userProfile.filePath); 
            	jsonObj.put("app_id", AppConfig.appCode);
            	jsonObj.put("app_type_id", AppConfig.storeType);
            	jsonObj.put("app_platform", "AND");
            	jsonObj.put("app_ver", appVersionString);
            } catch (JSONException e) {
            	e.printStackTrace();
            }
		   
            HttpRequestTask httpRequestTask = new HttpRequestTask(
            		"userMoveAllFreeBookFromMyCloudToArchive",
            		"MyBook", 
            		"userMoveAllFreeBookFromMyCloudToArchive",
            		jsonObj,
            		this,
            		false);
            httpRequestTask.execute(apiUrlHttps);
       	}
    }

	/**
	 * Starts a link lookup for the oldest book in bookIdQueue; the caller has already taken a
	 * loadMoreCounter slot for it.
	 */
	public final void fetchBookThumbnailLink() {
		if(!bookIdQueue.isEmpty()) {
			// The entry stays queued until a successful response removes it, so after a failed
			// lookup the next call asks for the same book again.
			int bookid = bookIdQueue.get(bookIdQueue.firstKey()).intValue();
			String screenSize = Book2.getScreenSize(this);
			
			LogD("MyBookActivity", "getBookThumbnailLink bookid : " + bookid);
	        JSONObject jsonObj = new JSONObject();
			try {
				// size comes from Book2.getScreenSize, the same value
				// requestDownlaodMissingThumbnail appends to direct links.
				jsonObj.put("size", screenSize);
				jsonObj.put("book_id", bookid);
				jsonObj.toString(2);
				GlobalVariables.logTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
			HttpRequestTask httpRequestTask = new HttpRequestTask(
				    "getBookThumbnailLink/" + bookid, 
			        "MyBook", 
			        "getBookThumbnailLink", 
			        jsonObj, 
			        this, 
			        false);
	        httpRequestTask.execute(apiUrlHttps);
		} else {
			// No request goes out, so the slot the caller took for it is given back.
			loadMoreCounter--;
		}
	}
	
	/**
	 * Starts at most one queued download per call and only while RequestLimiter has room; each
	 * finished download calls this again, so the queue drains one download per completion. It is
	 * synchronized so two callers cannot both take the same head entry.
	 */
	@Override
	public synchronized void checkDownloadThumbnail() {
		if(thumbnailQueue != null && !thumbnailQueue.isEmpty() && !RequestLimiter.isLimitReached()) {
			RequestLimiter request = thumbnailQueue.get(thumbnailQueue.firstKey());
			if(downloadingThumbnails == null) {
				downloadingThumbnails = new TreeMap<Integer, RequestLimiter>();
			}
			// request.priority is used as the book id: it keys the downloading map, removes the
			// queue entry and is sent as book_id, which lets the completion handler free the right
			// slot.
			downloadingThumbnails.put(request.priority, request);
			thumbnailQueue.remove(request.priority);
			RequestLimiter.increment();
			JSONObject jsonParam = new JSONObject();
			try {
				jsonParam.put("book_id", request.priority);
				// searchFilter is recorded with the download so the completion handler only
				// redraws when the results it belongs to are still shown.
				jsonParam.put("filter", searchFilter);
			} catch (Exception e) {
				new StringBuilder("Exception: ").append(e.getStackTrace());
				GlobalVariables.logWarning();
			}			
			
			FileDownloadTask task = new FileDownloadTask("downloadThumbnailByUrl/" + jsonParam, request.source, this);
			// On these platforms plain AsyncTask.execute runs tasks one after another, so the
			// thread pool executor lets several thumbnail downloads run together.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request.label);
			} else {
				task.execute(request.label);
			}							
			new StringBuilder("checkDownloadThumbnail url:'").append(request.label).append("' ").append(RequestLimiter.getActiveCount())
					.append(" downloading :: ").append(thumbnailQueue.size()).append(" in queue");
			GlobalVariables.logVerbose();
		}
	}
	
    /**
     * Redraws the shelf from bookList. The first call builds both adapters, focuses the visible
     * view and wires grid taps to the context menu. Later calls refresh the placeholder, notify
     * the visible adapter and enable the bulk buttons when online with books shown. Every call may
     * also start one thumbnail link lookup.
     */
    public void drawBooks6()
    {
		LogD("check", "draw book");
		LogD("Check", Thread.currentThread().getName() + " call drawBooks()");
	    
	    if (firstLoad) {
			firstLoad = false;
			prepareBookList();
			
			if (bookListAdapter == null) {
				bookListAdapter = new BookListAdapter(this, bookList);
				bookListAdapter.restoreMode = true;
				bookListView.setAdapter(bookListAdapter);
			} else {
				bookListAdapter.notifyDataSetChanged();
			}
			if (bookGridAdapter == null) {
				bookGridAdapter = new BookGridAdapter(this, bookList);
				bookGridAdapter.storeMode = true;
				bookGridView.setAdapter(bookGridAdapter);
			} else {
				bookGridAdapter.notifyDataSetChanged();
			}
			if (showAsList) {
				bookListView.requestFocus();
			} else {
				bookGridView.requestFocus();
			}
			
			final MyCloudActivity activity = this;
			// Grid items open the context menu on a plain tap; the list relies on the long-press
			// that registerForContextMenu provides.
			bookGridView.setOnItemClickListener(new OnItemClickListener(){
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					activity.openContextMenu(view);
				}
				
			});
		} else {
			prepareBookList();
			
			// Posted through runOnUiThread so adapter notification happens on the UI thread
			// whichever thread calls drawBooks6.
			runOnUiThread(uiUpdater);
			
			// This is the only place the bulk buttons are enabled; they stay disabled on the first
			// draw, while offline and while the empty message shows.
			if(checkInternetConnection() && !noBooksShown) {
				removeAllFreeButton.setEnabled(true);
	            restoreAllButton.setEnabled(true);
			}
		}
	
		// Takes a lookup slot if fewer than 10 are in use; fetchBookThumbnailLink gives it back
		// when bookIdQueue is empty.
		if(loadMoreCounter < 10) {
			loadMoreCounter++;
			fetchBookThumbnailLink();
		}
	}

    /**
     * Removes duplicated books and loading placeholders, then appends a loading
     * placeholder while more books remain to be fetched.
     */
	public final void prepareBookList() {
		if (bookList != null) {
			if (bookList != null) 
			{
				// Removes later copies of any book id and keeps the first; j steps back after each
				// removal so the shifted element is also checked. Two responses for the same page
				// would otherwise leave duplicate rows.
				for (int i=0; i < bookList.size(); i++) {
					Book2 b1 = bookList.get(i);
					for (int j=i+1; j < bookList.size(); j++) {
						Book2 b2 = bookList.get(j);
		                if (b1.bookId == b2.bookId) {
		                	bookList.remove(j);
		                	j--;
		                }
					}
				}
			}
			// Drops every placeholder and lowers dummyCount for each, so the step below can add a
			// single fresh placeholder at the end.
			int itemsRemoved = 0;
			for (int i=0; i < bookList.size(); i++) {
				if (bookList.get(i).bookId == -1) {
					bookList.remove(i);
					i--;
					itemsRemoved++;
					dummyCount--;
	            }
			}
		}
		
		// A placeholder is appended while pages remain or before the first page arrives: itemNo 60
		// of totalCount 130 adds one, 130 of 130 adds none, 0 of 0 adds one. None is added while
		// the empty message shows.
		if (!noBooksShown && (itemNo < totalCount || (totalCount == 0 && itemNo == 0))){
			for (int i=0; i <= 0; i++)
			{
				Book2 book = new Book2(-1);
				book.bookId = -1;
				book.title = "loading...";
				book.author = "loading...";
				book.publisher = "loading...";
				book.setServerDate("loading...");
				book.priceBaht = 0;
				book.coverPrice = 0;
				book.rating = 0;
				bookList.add(book);
				dummyCount++;
			}
		}
	}
    
    /**
     * Creates each adapter on first use over bookList, otherwise only notifies it; the list
     * adapter runs in restoreMode and the grid adapter in storeMode, as in drawBooks6.
     */
    public void updateAdapters() {
    	if (bookListAdapter == null) {
    		bookListAdapter = new BookListAdapter(this, bookList);
    		bookListAdapter.restoreMode = true;
    		bookListView.setAdapter(bookListAdapter);
		} else {				
			bookListAdapter.notifyDataSetChanged();
		}    	 
    	if (bookGridAdapter == null) {
    		bookGridAdapter = new BookGridAdapter(this, bookList);
    		bookGridAdapter.storeMode = true;
    		bookGridView.setAdapter(bookGridAdapter);        				
		} else {
			bookGridAdapter.notifyDataSetChanged();
		}
    }

    /**
     * Applies showAsList to the views and redraws; the null check covers calls made before
     * onCreate has looked up the views.
     */
    public void switchListGridView () {
    	if(bookListView == null || bookGridView == null) return;
    	if(showAsList) {
			bookListView.setBackgroundResource(com.belroto.meb.R.drawable.list_selector_normal);
			bookListView.setOnScrollListener(this);
			registerForContextMenu(bookListView);
			bookListView.setVisibility(View.VISIBLE);
			bookGridView.setVisibility(View.GONE);
			showAsListButton.setBackgroundDrawable(getResources().getDrawable(com.belroto.meb.R.drawable.iconviewasgrid_tmp));
		} else {
			bookGridView.setBackgroundResource(com.belroto.meb.R.drawable.list_selector_normal);
			bookGridView.setOnScrollListener(this);
			registerForContextMenu(bookGridView);
			bookListView.setVisibility(View.GONE);
			bookGridView.setVisibility(View.VISIBLE);
			showAsListButton.setBackgroundDrawable(getResources().getDrawable(com.belroto.meb.R.drawable.iconviewaslist_tmp));
		}
    	drawBooks6();
    }

	/**
	 * Completion callback for the requests started here, dispatched on the key.
	 * downloadThumbnailByUrl keys come from FileDownloadTask. The other keys are JSON API answers,
	 * whose status.success and status.message are read first. userLogout is the only key passed on
	 * to the base class.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(String key, String result){
         new StringBuilder("key: ").append(key).append(", result:").append(result);
         GlobalVariables.logDebug();
         
         if(GlobalVariables.userProfile == null)
         {
        	 LogD("ASKActivity", "GlobalVariables.loadUserProfile");
        	 GlobalVariables.loadUserProfile((Context) this);
         }
         
         if(key.contains("downloadThumbnailByUrl")) {
        	 try {
        		 // The key's tail is the JSON built in checkDownloadThumbnail, holding book_id and
        		 // filter.
        		 JSONObject jsonParam = new JSONObject(key.replace("downloadThumbnailByUrl/", ""));
        		 int bookId = jsonParam.getInt("book_id");
        		 // Redraws only if the download belongs to the filter now shown; the slot
        		 // bookkeeping after this block runs either way.
        		 if(jsonParam.optString("filter", "").equals(searchFilter)) {
        			 if(showAsList) {
        				 // In list mode only visible rows are checked: firstVisibleIndex 10 and
        				 // visibleCount 8 scan positions 10 to 17, capped at the view's item
        				 // count, and the scan stops at the first hit.
        				 for(int y = firstVisibleIndex; y < firstVisibleIndex + visibleCount && y < bookListView.getCount(); y++) {
        					 Book2 item = (Book2)bookListView.getItemAtPosition(y);
        					 if (item == null) continue;
							
        					 // An item with bookId -5 is a BookPack, so the downloaded book may be
        					 // one of its members.
        					 if (item.bookId == -5) {
        						 for (Book2 book : ((BookPack)item).books) {
        							 if (book.bookId == bookId) {
        								 runOnUiThread(new Runnable() {
        									 @Override
        									 public void run() {
        										 bookListAdapter.notifyDataSetChanged();
        									 }
        								 });
        								 break;
        							 }
        						 }
        					 } else if (item.bookId == bookId) 
        					 {
        						 runOnUiThread(uiUpdater);
        						 break;
        					 }
        				 }
        			 } else {
        				 // In grid mode the visible adapter is refreshed without checking
        				 // positions.
        				 runOnUiThread(uiUpdater);
        			 }
        		 }
        		 // Frees the slot and starts the next queued download, also for downloads from an
        		 // old filter, so the queue keeps moving.
        		 downloadingThumbnails.remove(bookId);
        		 RequestLimiter.decrement();
        		 checkDownloadThumbnail();
        		 Book2.discardPages(AppConfig.storeThumbnailDir + "small/", bookId);
        	 } catch (JSONException e) {
        		 new StringBuilder("JSONException: ").append(e.getStackTrace());
        		 GlobalVariables.logError();
        		 e.printStackTrace();
        	 }
         }
         else if (key.contentEquals("downloadThumbnail")) 
         {
        	 StringTokenizer tokens = new StringTokenizer(key, "/");
        	 String[] keyParts = new String[2];
        	 int tokenCount = 0;
        	 while (tokens.hasMoreElements())
        	 {
        		 keyParts[tokenCount] = tokens.nextToken();
        		 tokenCount++;
        	 }
        	 String bookIdString = keyParts[1]; 
        	 LogD("MyBookActivity", "thumbnail bookId = " + bookIdString);
        	 File thumbnailDir = new File(AppConfig.storeThumbnailDir + "small/");
        	 if(!thumbnailDir.isDirectory())
        	 {
        		 LogD("MyBookActivity", "hasDirCreated = " + thumbnailDir.mkdirs());
        	 }
        	 File thumbnailFile = new File(thumbnailDir,  bookIdString + "_1.jpgmeb");
        	 try
        	 {
        		 new String(result.getBytes(), "UTF-8");
        	 } catch(UnsupportedEncodingException e)
        	 {
        		 e.printStackTrace();
        	 }
		     
        	 try{
        		 BufferedWriter writter = new BufferedWriter(new FileWriter(thumbnailFile), 8192);
        		 writter.write( result );
        		 LogD("MyBookActivity", "Report successfully saved to: " + thumbnailFile.getAbsolutePath());
        		 writter.close();
        	 } catch (IOException e) {
        		 e.printStackTrace();
        	 }
         }
         else {
        	 Boolean success = false;
        	 String message = "";
        	 JSONObject jsonObjRecv;
        	 // A null or empty result counts as failure with the offline message; otherwise
        	 // success and message come from the status object, and a parse error keeps whatever
        	 // was read before it, by default false and empty.
        	 if(result != null && !"".equals(result)) {
        		 jsonObjRecv = null;
        		 try {
        			 jsonObjRecv = new JSONObject(result);
        			 LogD("MyBookActivity", "jsonObjRecv = " + jsonObjRecv.toString());
        			 JSONObject jsonStatus = jsonObjRecv.getJSONObject("status");
        			 if(jsonStatus == null) {
        				 showAlertMessage("No internet connection. Cannot load website.");
        				 dismissLoadingDialog();
        				 return;
        			 }
        			 message = jsonStatus.getString("message");
        			 success = (Boolean) jsonStatus.get("success");
        			 LogD("MyBookActivity", "success = " + success);
        			 LogD("MyBookActivity", "message = " + message);                
        		 } catch (JSONException e) {
        			 e.printStackTrace();
        		 }
        	 } else {
        		 success = false;
        		 if("NIP".equals(AppConfig.vendorCode)) {
        			 message = "\n    Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49";		
        			 jsonObjRecv = null;
        		 } else {
        			 message = "\n    No internet connection. Cannot load website.";		
        			 jsonObjRecv = null;
        		 }
        	 }
		
        	 // Answer to a link lookup; the book id is the text after the prefix and its slash, so
        	 // getBookThumbnailLink/123 gives 123.
        	 if (key.startsWith("getBookThumbnailLink"))
        	 {
        		 LogD("MyBookActivity", "key " + key + " bookid = " + key.substring("getBookThumbnailLink".length() + 1));
			
        		 int bookid = Integer.parseInt(key.substring("getBookThumbnailLink".length() + 1));
        		 if (success)
        		 {
        			 if(jsonObjRecv != null)
        			 {
        				 try {
        					 String link = jsonObjRecv.getString("link");
        					 LogD("MyBookActivity", "link from json = " + link);
        					 String path = AppConfig.storeThumbnailDir + "small/" + bookid + "_1.jpgmeb";
        					 // A path recorded when the book was queued replaces the default
        					 // small/<id>_1.jpgmeb path and is used up here.
        					 if(bookThumbnailPaths.containsKey(bookid)) {
        						 path = bookThumbnailPaths.get(bookid);								
        						 bookThumbnailPaths.remove(bookid);
        					 }
        					 // downloadThumbnailFromLink ends by putting the link into the
        					 // download queue.
        					 downloadThumbnailFromLink(key, link, path);
        				 } catch (JSONException e) {
        					 e.printStackTrace();
        				 }
        			 }

        			 // The finished book's entry is found by value, because bookIdQueue is keyed
        			 // by counter, not by book id.
        			 if (!bookIdQueue.isEmpty())
        			 {
        				 Integer key2 = findKeyByValue(bookIdQueue, bookid);
        				 LogD("MyBookActivity", "bookIdQueue remove key = " + key2);
        				 LogD("MyBookActivity", "bookIdQueue remove bookid = " + bookid);
        				 bookIdQueue.remove(key2);
        			 }
        			 // After a success the next lookup starts if a slot is free; a failed answer
        			 // starts none and leaves its book queued.
        			 if(loadMoreCounter < 10) {
        				 loadMoreCounter++;
        				 fetchBookThumbnailLink();
        			 }
        		 }
        		 // Gives back the slot of the lookup that just finished, on success and failure
        		 // alike.
        		 loadMoreCounter--;
        	 }
        	 else if (key.startsWith("userSearchMyDeleteBooks/"))
        	 {
        		 if (success)
        		 {
        			 // The query worked, so an unchanged search text no longer forces a reload.
        			 reloadRequired = false;
        			 try {
        				 JSONObject jsonParam = new JSONObject(key.replace("userSearchMyDeleteBooks/", ""));
        				 String readysearchitem = jsonParam.optString("filter", "");
        				 int readItemNo = jsonParam.getInt("item_no");
				   
        				 // A page for an older filter is dropped without touching the list or the
        				 // paging counters.
        				 if(readysearchitem.equals(searchFilter))
        				 {
        					 JSONObject JSONObjdata = jsonObjRecv.getJSONObject("data");
        					 totalCount = JSONObjdata.optInt("count");
        					 JSONArray jsonArr = JSONObjdata.getJSONArray("books");
					   
        					 // itemNo becomes the offset after this page: a page requested at
        					 // item_no 60 that returns 60 books sets it to 120. A result of 0
        					 // means page 0 came back empty.
        					 itemNo = readItemNo + jsonArr.length();
					   
        					 new StringBuilder("userSearchMyDeleteBooks curItemNo ").append(itemNo);
        					 GlobalVariables.logInfo();
        					 // An empty first page shows one message for the unfiltered list and
        					 // another that names the search text; each path releases its page
        					 // slot before returning.
        					 if (itemNo <= 0)
        					 {
        						 if(("").equals(readysearchitem)) {
        							 showNoBookMessage("\n    \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e22\u0e49\u0e32\u0e22\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e21\u0e32\u0e40\u0e01\u0e47\u0e1a\u0e44\u0e27\u0e49\u0e43\u0e19 My Cloud \u0e44\u0e14\u0e49\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e43\u0e2b\u0e49\u0e44\u0e21\u0e48\u0e40\u0e1b\u0e25\u0e37\u0e2d\u0e07\u0e1e\u0e37\u0e49\u0e19\u0e17\u0e35\u0e48\u0e40\u0e01\u0e47\u0e1a\u0e43\u0e19\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07 \u0e41\u0e25\u0e30\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e22\u0e49\u0e32\u0e22\u0e44\u0e1b\u0e08\u0e30\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e2d\u0e48\u0e32\u0e19\u0e43\u0e2b\u0e21\u0e48\u0e44\u0e14\u0e49\u0e17\u0e38\u0e01\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e1c\u0e48\u0e32\u0e19\u0e40\u0e21\u0e19\u0e39 \"My Cloud\" (\u0e22\u0e01\u0e40\u0e27\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d Sample \u0e08\u0e30\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e21\u0e32\u0e40\u0e01\u0e47\u0e1a\u0e44\u0e27\u0e49\u0e43\u0e19 My Cloud)");
        							 loadingRequests--;
        							 return;
        						 }
        						 showNoBookMessage("\n    No Results Found - \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e1c\u0e25\u0e25\u0e31\u0e1e\u0e17\u0e4c\u0e01\u0e32\u0e23\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e08\u0e32\u0e01\u0e04\u0e33\u0e27\u0e48\u0e32 "
        								 + readysearchitem + " \u0e1a\u0e19 My Cloud");
        						 loadingRequests--;
        						 return;
        					 }
        					 // Data arrived, so the empty message is hidden before the new rows
        					 // are added.
        					 clearNoBookMessage();
							
        					 if(bookList == null) {
        						 bookList = new ArrayList<Book2>();
        					 } 
							
        					 updateAdapters();		
        					 new StringBuilder("userSearchMyDeleteBooks receive ").append(jsonArr.length());
        					 GlobalVariables.logWarning();
        					 for (int i=0; i < jsonArr.length(); i++)
        					 {
        						 // JSON fields land in Book2 as assigned below: publisher_id in
        						 // displayOrder, category_id in ranking, category_name in
        						 // searchKey, is_sample of 1 in opened. A missing book_baht_price
        						 // becomes NaN, which deleteBook treats as free because NaN > 0 is
        						 // false.
        						 JSONObject tempJsonObj = jsonArr.getJSONObject(i);
        						 int book_id = tempJsonObj.optInt("book_id");
        						 int displayOrder = tempJsonObj.optInt("publisher_id");
        						 String publisher = tempJsonObj.optString("publisher_name");
        						 int ranking = tempJsonObj.optInt("category_id");
        						 String searchKey = tempJsonObj.optString("category_name");
        						 String title = tempJsonObj.optString("book_name");
        						 String author = tempJsonObj.optString("book_author");
        						 boolean isDemo = tempJsonObj.optInt("is_sample") == 1;
        						 String themeName1 = tempJsonObj.optString("book_thumbnail_path");
        						 int subscriptionID = tempJsonObj.optInt("subs_id");
        						 String subscriptionName = tempJsonObj.optString("subs_name");
        						 int thumbnailEdition = tempJsonObj.optInt("thumbnail_edition");
        						 double priceBaht = tempJsonObj.optDouble("book_baht_price");
								
        						 Book2 book = new Book2(book_id);
        						 book.displayOrder = displayOrder;
        						 book.publisher = publisher;
        						 book.ranking = ranking;
        						 book.searchKey = searchKey;
        						 book.title = title;
        						 book.author = author;
        						 book.opened = isDemo;
        						 book.thumbnailPath = themeName1;
        						 book.thumbnailEdition = thumbnailEdition;
        						 book.subsId = subscriptionID;
        						 book.subsName = subscriptionName;
        						 book.priceBaht = priceBaht;
			
        						 bookList.add(book);
        						 // Each new book queues its thumbnail, either for direct download
        						 // or for a link lookup.
        						 requestDownlaodMissingThumbnail(book);
        					 }
							
        					 // The redraw runs prepareBookList, which removes duplicates and moves
        					 // the placeholder behind the new books.
        					 drawBooks6();
        					 if(loadMoreCounter < 10) {
        						 loadMoreCounter++;
        						 fetchBookThumbnailLink();
        					 }
        				 }
        			 } catch (JSONException e) {
        				 e.printStackTrace();
        			 }
        		 } else {
        			 // A failure before any book arrived shows the message in place of the list
        			 // and sets reloadRequired; a failure on a later page keeps the list and only
        			 // alerts.
        			 if(itemNo <= 0) {
        				 reloadRequired = true;
        				 showNoBookMessage(message);
        			 } else {
        				 showAlertMessage("Can't delete book : " + message);
        			 }
        		 }
		   
        		 // Releases the page slot for every path that reaches this point.
        		 loadingRequests--;
        	 }
        	 else if (key.startsWith("userMoveAllFreeBookFromMyCloudToArchive"))
        	 {
        		 // The pending flag and dialog are cleared first, so any outcome allows a new bulk
        		 // request.
        		 removeAllPending = false;
        		 dismissLoadingDialog();
        		 if (success)
        		 {
        			 showAlertMessage("Books sucessfully deleted");
        			 // Reloads from page 0, since many books may have left the list at once.
        			 reloadBooks();
        		 }
        		 else if (message.contentEquals("MyBooks_userMoveAllFreeBookFromMyCloudToArchive_NoBookReadyToMove"))
        		 {
        			 showAlertMessage("No free book left in My Cloud.\n\u0e43\u0e19 My Cloud \u0e44\u0e21\u0e48\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e1f\u0e23\u0e35\u0e40\u0e2b\u0e25\u0e37\u0e2d\u0e41\u0e25\u0e49\u0e27\u0e08\u0e49\u0e32");
        		 } else if (message.contentEquals("MyBooks_userMoveAllFreeBookFromMyCloudToArchive_InvalidInputToken") || 
        				 message.contentEquals("MyBooks_userMoveAllFreeBookFromMyCloudToArchive_InvalidToken"))
        		 {
        			 showAlertMessage("\u0e40\u0e01\u0e34\u0e14\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14\u0e23\u0e30\u0e2b\u0e27\u0e48\u0e32\u0e07\u0e01\u0e32\u0e23\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d \u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
        		 }
        		 else
        		 {
        			 showAlertMessage("Error: " + message);
        		 }
        	 } else if (key.startsWith("userMoveBookFromMyCloudToArchive/"))
        	 {
        		 dismissLoadingDialog();
        		 // NoBookReadyToMove is handled like success, and the book is dropped locally
        		 // either way.
        		 if (success || message.contentEquals("MyBooks_userMoveBookFromMyCloudToArchive_NoBookReadyToMove"))
        		 {
        			 int bookId;
        			 try {
        				 bookId = Integer.parseInt(key.replace("userMoveBookFromMyCloudToArchive/", ""));
        			 } catch (Exception e) {
        				 new StringBuilder("Exception: ").append(e.getStackTrace());
        				 bookId = -1;
        				 GlobalVariables.logWarning();
        			 }
        			 Book2 foundBook = null;
        			 for(Book2 book : bookList) {
        				 if(book.bookId == bookId) {
        					 foundBook = book;
        					 break;
        				 }
        			 }
        			 // Removing a book lowers both itemNo and totalCount, so the next page offset
        			 // still lines up with the server's shortened list; an emptied list shows the
        			 // empty message, otherwise the list is redrawn.
        			 if(foundBook != null) {
        				 itemNo--;
        				 totalCount--;
        				 bookList.remove(foundBook);
        				 if(bookList.size() == 0) {
        					 if(("").equals(searchFilter)) {					
        						 showNoBookMessage("\n    \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e22\u0e49\u0e32\u0e22\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e21\u0e32\u0e40\u0e01\u0e47\u0e1a\u0e44\u0e27\u0e49\u0e43\u0e19 My Cloud \u0e44\u0e14\u0e49\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e43\u0e2b\u0e49\u0e44\u0e21\u0e48\u0e40\u0e1b\u0e25\u0e37\u0e2d\u0e07\u0e1e\u0e37\u0e49\u0e19\u0e17\u0e35\u0e48\u0e40\u0e01\u0e47\u0e1a\u0e43\u0e19\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07 \u0e41\u0e25\u0e30\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e22\u0e49\u0e32\u0e22\u0e44\u0e1b\u0e08\u0e30\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e2d\u0e48\u0e32\u0e19\u0e43\u0e2b\u0e21\u0e48\u0e44\u0e14\u0e49\u0e17\u0e38\u0e01\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e1c\u0e48\u0e32\u0e19\u0e40\u0e21\u0e19\u0e39 \"My Cloud\" (\u0e22\u0e01\u0e40\u0e27\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d Sample \u0e08\u0e30\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e21\u0e32\u0e40\u0e01\u0e47\u0e1a\u0e44\u0e27\u0e49\u0e43\u0e19 My Cloud)");
        					 } else {
        						 showNoBookMessage("\n    No Results Found - \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e1c\u0e25\u0e25\u0e31\u0e1e\u0e17\u0e4c\u0e01\u0e32\u0e23\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e08\u0e32\u0e01\u0e04\u0e33\u0e27\u0e48\u0e32 "
        								 + searchFilter + " \u0e1a\u0e19 My Cloud");
        					 }
        				 }
        				 else {
        					 drawBooks6();
        				 }
        			 }
        			 // Both success paths end here with the alert and return before the error
        			 // checks.
        			 showAlertMessage("Book sucessfully deleted");
        			 return;
        		 }
        		 // Token and input errors share one escaped error alert; SomeBookIsNotReadyToMove
        		 // shows the same alert and also reloads the list.
        		 if (message.contentEquals("MyBooks_userMoveBookFromMyCloudToArchive_InvalidInputToken") || 
        				 message.contentEquals("MyBooks_userMoveBookFromMyCloudToArchive_InvalidInputBookIdList") || 
        				 message.contentEquals("MyBooks_userMoveBookFromMyCloudToArchive_InvalidToken"))
        		 {
        			 showAlertMessage("\u0e40\u0e01\u0e34\u0e14\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14\u0e23\u0e30\u0e2b\u0e27\u0e48\u0e32\u0e07\u0e01\u0e32\u0e23\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d \u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
        		 }
        		 else if (message.contentEquals("MyBooks_userMoveBookFromMyCloudToArchive_SomeBookIsNotReadyToMove"))
        		 {
        			 showAlertMessage("\u0e40\u0e01\u0e34\u0e14\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14\u0e23\u0e30\u0e2b\u0e27\u0e48\u0e32\u0e07\u0e01\u0e32\u0e23\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d \u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
        			 reloadBooks();
        		 }
        		 else
        		 {
        			 showAlertMessage("Error: " + message);
        		 }
        	 } else if (key.startsWith("myClound_userRestoreDeletedBook/"))
        	 {
        		 dismissLoadingDialog();
        		 // A restored book leaves this list with the same counter and empty-message
        		 // handling as a delete.
        		 if (success)
        		 {
        			 int bookId;
        			 try {
        				 bookId = Integer.parseInt(key.replace("myClound_userRestoreDeletedBook/", ""));
        			 } catch (Exception e) {
        				 new StringBuilder("Exception: ").append(e.getStackTrace());
        				 bookId = -1;
        				 GlobalVariables.logWarning();
        			 }
        			 if(bookId != -1) {
        				 Book2 foundBook = null;
        				 for(Book2 book : bookList) {
        					 if(book.bookId == bookId) {
        						 foundBook = book;
        						 break;
        					 }
        				 }
        				 if(foundBook != null) {
        					 itemNo--;
        					 totalCount--;
        					 bookList.remove(foundBook);
        					 if(bookList.size() == 0) {
        						 if(("").equals(searchFilter)) {
        							 showNoBookMessage("\n    \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e22\u0e49\u0e32\u0e22\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e21\u0e32\u0e40\u0e01\u0e47\u0e1a\u0e44\u0e27\u0e49\u0e43\u0e19 My Cloud \u0e44\u0e14\u0e49\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e43\u0e2b\u0e49\u0e44\u0e21\u0e48\u0e40\u0e1b\u0e25\u0e37\u0e2d\u0e07\u0e1e\u0e37\u0e49\u0e19\u0e17\u0e35\u0e48\u0e40\u0e01\u0e47\u0e1a\u0e43\u0e19\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07 \u0e41\u0e25\u0e30\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e22\u0e49\u0e32\u0e22\u0e44\u0e1b\u0e08\u0e30\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e2d\u0e48\u0e32\u0e19\u0e43\u0e2b\u0e21\u0e48\u0e44\u0e14\u0e49\u0e17\u0e38\u0e01\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e1c\u0e48\u0e32\u0e19\u0e40\u0e21\u0e19\u0e39 \"My Cloud\" (\u0e22\u0e01\u0e40\u0e27\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d Sample \u0e08\u0e30\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e21\u0e32\u0e40\u0e01\u0e47\u0e1a\u0e44\u0e27\u0e49\u0e43\u0e19 My Cloud)");
        						 }
        						 else {
        							 showNoBookMessage("\n    No Results Found - \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e1c\u0e25\u0e25\u0e31\u0e1e\u0e17\u0e4c\u0e01\u0e32\u0e23\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e08\u0e32\u0e01\u0e04\u0e33\u0e27\u0e48\u0e32 "
        									 + searchFilter + " \u0e1a\u0e19 My Cloud");
        						 }
        					 } else {
        						 drawBooks6();
        					 }
        				 }
        			 } else {
        				 // When the id could not be read from the key, the whole list is cleared
        				 // and the empty message shown.
        				 itemNo--;
        				 totalCount--;
        				 bookList.clear();
        				 if(("").equals(searchFilter)) {
        					 showNoBookMessage("\n    \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e22\u0e49\u0e32\u0e22\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e21\u0e32\u0e40\u0e01\u0e47\u0e1a\u0e44\u0e27\u0e49\u0e43\u0e19 My Cloud \u0e44\u0e14\u0e49\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e43\u0e2b\u0e49\u0e44\u0e21\u0e48\u0e40\u0e1b\u0e25\u0e37\u0e2d\u0e07\u0e1e\u0e37\u0e49\u0e19\u0e17\u0e35\u0e48\u0e40\u0e01\u0e47\u0e1a\u0e43\u0e19\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07 \u0e41\u0e25\u0e30\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e22\u0e49\u0e32\u0e22\u0e44\u0e1b\u0e08\u0e30\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e2d\u0e48\u0e32\u0e19\u0e43\u0e2b\u0e21\u0e48\u0e44\u0e14\u0e49\u0e17\u0e38\u0e01\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e1c\u0e48\u0e32\u0e19\u0e40\u0e21\u0e19\u0e39 \"My Cloud\" (\u0e22\u0e01\u0e40\u0e27\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d Sample \u0e08\u0e30\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e21\u0e32\u0e40\u0e01\u0e47\u0e1a\u0e44\u0e27\u0e49\u0e43\u0e19 My Cloud)");
        				 } else {
        					 showNoBookMessage("\n    No Results Found - \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e1c\u0e25\u0e25\u0e31\u0e1e\u0e17\u0e4c\u0e01\u0e32\u0e23\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e08\u0e32\u0e01\u0e04\u0e33\u0e27\u0e48\u0e32 "
        							 + searchFilter + " \u0e1a\u0e19 My Cloud");
        				 }
        			 }
        			 if (tabActivity != null) ((MainTabViewActivity)tabActivity).isSynced = false;	
				
        			 final MyCloudActivity activity = this;
        			 // Back to Shelf switches to the shelf tab and syncs it; Keep Restoring only
        			 // closes the dialog.
        			 showAlertDialog("Book sucessfully restored",
        					 "\u0e40\u0e23\u0e35\u0e22\u0e01\u0e04\u0e37\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08\n Restore E-Book successfully.",
        					 "Back to Shelf", new DialogInterface.OnClickListener() {
        				 public void onClick(DialogInterface dialog, int which) {
        					 activity.goToShelf(true);
        				 }
        			 }, null, null, "Keep Restoring", new DialogInterface.OnClickListener() {
        				 public void onClick(DialogInterface dialog, int which) {
        				 }
        			 });
        		 }
        		 else if (message.contentEquals("Users_userRestoreDeletedBook_InvalidInputToken") || 
        				 message.contentEquals("Users_userRestoreDeletedBook_InvalidInputBookId") || 
        				 message.contentEquals("Users_userRestoreDeletedBook_InvalidInputFilterType") || 
        				 message.contentEquals("Users_userRestoreDeletedBook_ErrorUpdateData"))
        		 {
        			 showAlertMessage("\u0e40\u0e01\u0e34\u0e14\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14\u0e23\u0e30\u0e2b\u0e27\u0e48\u0e32\u0e07\u0e01\u0e32\u0e23\u0e40\u0e23\u0e35\u0e22\u0e01\u0e04\u0e37\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d \u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
        		 }
        		 else
        		 {
        			 showAlertMessage("Error: " + message);
        		 }
        	 }
         }
         // Sign Out (options menu, ASKActivity.logout) is answered by the base class: it clears the token and opens sign-in.
         if (key.equals("userLogout")) super.getASKAsyncTaskFinishedResponseString(key, result);
	}
    
    /**
     * Facebook results are forwarded first. A RESULT_OK carrying message MYBOOKInvalidToken opens
     * the sign-in screen (the e-ink one when AppConfig.isEinkReader). It then blanks enc_token and
     * device_token for this user, clears the profile note and finishes this activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    GlobalVariables.logEvent();
	    if (facebookHelper != null) {
	    	FacebookManager.handleOnActivityResultByDefault(this, facebookHelper, requestCode, resultCode, data);
	    }
	    if (resultCode == RESULT_OK && data != null) {
	       String message = data.getStringExtra("message");
	       new StringBuilder("MyBookActivity onActivityResult message: ").append(message);
	       GlobalVariables.logTrace();
	       if("MYBOOKInvalidToken".equals(message))
	       {
	    	   Intent intent;
	           if (AppConfig.isEinkReader) {
	        	   intent = new Intent(MyCloudActivity.this, EinkAskbookandroidActivity.class);
	           } else {
	        	   intent = new Intent(MyCloudActivity.this, AskbookandroidActivity.class);
	           }
	           GlobalVariables.logEvent();
	           startActivityForResult(intent, 0);
	           SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();         
	           // clear enc_token and device_token of the signed-in user
	           db.execSQL("UPDATE users SET enc_token = \"\" , device_token = \"\" WHERE user_name = ?;",
	        		   new Object[] { GlobalVariables.userProfile.getUserName() });
	           db.close();
	           GlobalVariables.userProfile.setNote("");
	           ActivityCompat21.a.a(this, false); 
	           GlobalVariables.logTrace();
	           this.finish();
	       }
	    }
    }    

	/**
	 * Stores the pressed book for onContextItemSelected, read from whichever view is shown; the
	 * placeholder row gets no menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    
	    if(showAsList) {
	    	contextBook = (Book2)bookListView.getItemAtPosition(aInfo.position);
	    } else {
	    	contextBook = (Book2)bookGridView.getItemAtPosition(aInfo.position);
	    }
	    if (contextBook.bookId == -1)
	    {
	    	closeContextMenu();
	    }
	    else
	    {
	    	menu.setHeaderTitle(contextBook.getTitle());
	    	contextBookId = contextBook.bookId;
	        // Language mode 0 uses escaped labels; the ids and order (restore, delete, cancel)
	        // match the English menu.
	        if(GlobalVariables.getEffectiveLanguageMode() == 0) {
	        	menu.add(0, restoreMenuId, 0, "\u0e23\u0e35\u0e2a\u0e42\u0e15\u0e23\u0e4c\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e17\u0e35\u0e48\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
	        	menu.add(0, deleteMenuId, 1, "\u0e25\u0e1a\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e21\u0e32\u0e22\u0e04\u0e25\u0e32\u0e27\u0e14\u0e4c");
	        	menu.add(0, 0, 2, "\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01");
	        } else {
	        	menu.add(0, restoreMenuId, 0, "Restore to My Shelf");
	        	menu.add(0, deleteMenuId, 1, "Delete from My Cloud");
	        	menu.add(0, 0, 2, "Cancel");
	        }
	    }
	}        

	/**
	 * Restore uses the stored id; delete passes the stored book's price so deleteBook can decide
	 * whether to confirm. Every item, Cancel included, is reported as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == restoreMenuId) {
			userRestoreDeletedBook(contextBookId);
		} else if (item.getItemId() == deleteMenuId) {
			Book2 book = contextBook;
			if (book != null) {
				deleteBook(book.bookId, book.priceBaht);
			}
		}
		return true;
	}

	/**
	 * Finds the key of a given value in a map.
	 */
	private static <T, E> T findKeyByValue(SortedMap<T, E> mapObj, E val){
	    // Linear scan in ascending key order, so the first match wins; returns null when no entry
	    // holds val, and val must not be null.
	    for(Map.Entry<T, E> entry : mapObj.entrySet()){
	        if(val.equals(entry.getValue())) {
	            return entry.getKey();
	        }
	    }
	    return null;
	}  

	/**
	 * Ids 1 and 2 are handled in onOptionsItemSelected; the order values put Sync My Shelf (0)
	 * before Sign Out (1).
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, 1, 1, "Sign Out").setIcon(com.belroto.meb.R.drawable.ic_menu_exit); //logout menu option
        menu.add(0, 2, 0, "Sync My Shelf").setIcon(android.R.drawable.ic_menu_rotate); //sync menu option
		
        return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Returns true for every item, including ids it does not know.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) { 
	       case 1: 
	            // Logout Menu
	            LogD("MyBookActivity", "Sign out menu selected");
	            logout();
	            break;
	       case 2: 
	            // Sync Menu
	            LogD("MyBookActivity", "Sync My Shelf selected");
	            goToShelf(true);
	            break;
	       default:
	            break;
	    } 
	    return true; 
	}	

    /**
     * Records the visible range and loads the next page when the last row comes into view.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

         new StringBuilder("onScroll firstVisibleItem:").append(firstVisibleItem)
                 .append(", visibleItemCount:").append(visibleItemCount)
                 .append(", totalItemCount").append(totalItemCount)
                 .append(", totalItemCount").append(totalItemCount)
                 .append(", curItemNo").append(itemNo);
         GlobalVariables.logEvent();
         // The last row is in view when first + visible >= total: first 50, visible 11 and total
         // 61 give 61 >= 61.
         boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
         firstVisibleIndex = firstVisibleItem;
         visibleCount = visibleItemCount;
         // Loads more only with more than one row, so a lone placeholder never triggers it; books
         // must still be missing (itemNo 60 below totalCount 130) and a page slot must be free.
         if(loadMore && totalItemCount > 1 && itemNo < totalCount && loadingRequests < 10) {
             new StringBuilder("onScroll = Loadmore totalItemCount ").append(totalItemCount).append(", default_view 1")
                     .append(" booklist size ").append(bookList.size()).append(" dummy count ").append(dummyCount);
             GlobalVariables.logTrace();
             loadingRequests++;
             loadBooks();
         }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
            
    }    
 
    /**
     * Queues one book's thumbnail. A usable link (not null, not the text null, not empty) gets the
     * screen size and .gif appended and goes straight to the download queue. Otherwise the book id
     * goes into bookIdQueue for a link lookup. Returns true in both cases.
     */
    @Override
    public boolean requestDownlaodMissingThumbnail(Book2 book)
    {			
		String dirPath = AppConfig.storeThumbnailDir + "small/";
		File thumbnailDir = new File(dirPath);
		if(!thumbnailDir.isDirectory())
		{
			LogD("MyBookActivity", "hasDirCreated = " + thumbnailDir.mkdirs());
		}
		String fileName = book.getFileName();
		String link = book.thumbnailPath;
		int bookId = book.bookId;
		String path = dirPath + fileName;
		
		if (link != null && !"null".equals(link) && !"".equals(link)) {
			link = link + Book2.getScreenSize(this) + ".gif";
			
			LogD("Check", "thumbnail not found. get from link: " + link);
			queueThumbnail(bookId, link, path);
		} else {
			// containsValue keeps a book from being queued twice while its lookup is pending; the
			// path is remembered for when the link arrives.
			if (!bookIdQueue.containsValue(bookId)) {
	 			thumbnailCounter++; 
				LogD("check", "thumbnail not found!: " + bookId + " adding to queue in " + thumbnailCounter);
				bookIdQueue.put(new Integer(thumbnailCounter), bookId);
				bookThumbnailPaths.put(bookId, path);
			}
		}
		return true;
	}


	/**
	 * Marks the activity paused so onResume reloads, and forwards the pause to the Facebook
	 * helper.
	 */
	@Override
	public void onPause() {
		GlobalVariables.logDebug();
		super.onPause();
		
		if(facebookHelper != null) {
			facebookHelper.onPause();
		}
		paused = true;		
	}
	
	/**
	 * On each resume it reapplies the shelf title, theme colours and images and the labels for the
	 * current language. It then reloads the list when coming back from a pause or before the first
	 * draw.
	 */
	@Override
	public void onResume() {
		if(GlobalVariables.userProfile == null) {
			GlobalVariables.loadUserProfile((Context) this);
		}
		 
		if ("ONE".equals(AppConfig.appCode)) {
			shelfTitleLabel.setText(GlobalVariables.userProfile.getDisplayName() + "'s Shelf");
		}
	
		if(!AppConfig.isCubNipAsk) {
			shelfOverlayContainer.setVisibility(View.GONE);
		}
		
		// apply the selected shelf theme
		if(GlobalVariables.bookDetail != null) {
			Theme theme = GlobalVariables.bookDetail;
			// Theme id 1 uses the built-in banner and app colours; ASK gets a fitted banner on the
			// theme background colour, other app codes a cropped banner on a fixed tab background
			// colour.
			if(theme.themeId == 1){
			    shelfBannerImage.setImageResource(com.belroto.meb.R.drawable.shelfbanner2);
			    if ("ASK".equals(AppConfig.appCode)) {
			    	shelfBannerImage.setScaleType(ScaleType.FIT_CENTER);
			    	shelfBannerBackground.setBackgroundColor(getResources().getColor(com.belroto.meb.R.color.app_theme_main_color));
			    	GlobalVariables.mainTabActivity.tabHost.setBackgroundColor(getResources().getColor(com.belroto.meb.R.color.app_theme_background_color));
			    } else {
			    	shelfBannerImage.setScaleType(ScaleType.CENTER_CROP);
			    	GlobalVariables.mainTabActivity.tabHost.setBackgroundColor(Color.parseColor("#e5e5e5"));
			    }
			    GlobalVariables.mainTabActivity.findViewById(android.R.id.tabcontent).setBackgroundColor(0);
			    shelfOverlayContainer.setVisibility(View.GONE);
			    GlobalVariables.mainTabActivity.applyHeaderColor(getString(com.belroto.meb.R.color.app_theme_main_color));
				editMenuBar.setBackgroundColor(getResources().getColor(com.belroto.meb.R.color.app_theme_main_color));
				headerMenuBar.setBackgroundColor(getResources().getColor(com.belroto.meb.R.color.app_theme_main_color));		
				searchLayout.setBackgroundColor(getResources().getColor(com.belroto.meb.R.color.app_theme_main_color));

			} else {
				// Other themes read image paths and colours from the theme JSON; each image is
				// used when its file exists, otherwise the matching colour. A missing key raises
				// JSONException, which skips the rest of the theming.
				try{
					JSONObject jsonObj = new JSONObject(theme.toJson());
					BitmapFactory.Options bmOptions2 = new BitmapFactory.Options();
					
					new StringBuilder("Theme_shelfBanner = ").append(jsonObj.getJSONObject("shelf_banner_img").getString("value"));
					GlobalVariables.logDebug();
					File imgDir = new File(jsonObj.getJSONObject("shelf_banner_img").getString("value"));
					if(imgDir.exists()) {
						Drawable backgroundImage = Drawable.createFromPath(imgDir.getAbsolutePath());
						shelfBannerContainer.setBackgroundDrawable(backgroundImage);
					}
					else {
						shelfBannerContainer.setBackgroundColor(Color.parseColor(jsonObj.getJSONObject("main_color").getString("value")));
					}
				    
					new StringBuilder("Theme_mainLogo = ").append(jsonObj.getJSONObject("main_logo_img").getString("value"));
					GlobalVariables.logDebug();
					imgDir = new File(jsonObj.getJSONObject("main_logo_img").getString("value"));
					if(imgDir.exists()) {
						Bitmap b2 = BitmapFactory.decodeFile(imgDir.getAbsolutePath(), bmOptions2);
						shelfBannerImage.setImageBitmap(b2);
					}
					else {
						shelfBannerImage.setImageResource(com.belroto.meb.R.drawable.shelfbanner2);
					}
					new StringBuilder("File ").append(theme.themeName).append(" width = ").append(bmOptions2.outWidth);
					GlobalVariables.logError();
					// outWidth is filled only when the logo file was decoded; a logo wider than
					// 1024 pixels is cropped, anything else, including no decode (width 0), is
					// fitted.
					if (bmOptions2.outWidth > 1024) {
						shelfBannerImage.setScaleType(ScaleType.CENTER_CROP);
					} else {
						shelfBannerImage.setScaleType(ScaleType.FIT_CENTER);
					}
					    
					shelfOverlayContainer.setVisibility(View.GONE);
					new StringBuilder("Theme_shelfBack = ").append(jsonObj.getJSONObject("shelf_background_img").getString("value"));
					GlobalVariables.logDebug();
					imgDir = new File(jsonObj.getJSONObject("shelf_background_img").getString("value"));
					if(imgDir.exists()) {
						Drawable backgroundImage = Drawable.createFromPath(imgDir.getAbsolutePath());
						GlobalVariables.mainTabActivity.findViewById(android.R.id.tabcontent).setBackgroundDrawable(backgroundImage);
					}
					else {
						GlobalVariables.mainTabActivity.findViewById(android.R.id.tabcontent).setBackgroundColor(Color.parseColor(jsonObj.getJSONObject("shelf_color").getString("value")));
					}
					GlobalVariables.mainTabActivity.applyHeaderColor(jsonObj.getJSONObject("main_color").getString("value"));
					searchLayout.setBackgroundColor(GlobalVariables.parseHexColor(jsonObj.getJSONObject("main_color").getString("value")));
					headerMenuBar.setBackgroundColor(GlobalVariables.parseHexColor(jsonObj.getJSONObject("main_color").getString("value")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Labels are set for both language modes on every resume, so a language change shows when
		// returning to this tab.
		if(GlobalVariables.getEffectiveLanguageMode() == 0) {
			restoreAllButton.setText("\u0e23\u0e35\u0e2a\u0e42\u0e15\u0e23\u0e4c\u0e21\u0e32\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14");
			removeAllFreeButton.setText("\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e1f\u0e23\u0e35\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14");
			shelfTitleLabel.setText("\u0e21\u0e32\u0e22\u0e04\u0e25\u0e32\u0e27\u0e14\u0e4c");
		} else {
			restoreAllButton.setText("Restore all Books");
			removeAllFreeButton.setText("Remove all Free Books");
			shelfTitleLabel.setText("My Cloud");
		}
		if(searchEditText != null) {
			searchEditText.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		if(showAsListButton != null) {
			showAsListButton.requestFocus();
		}
		// Coming back from a pause, or resuming before the first draw, clears the search box and
		// reloads from page 0.
		if(paused || firstLoad) {
			paused = false;
			searchEditText.setText("");
			reloadBooks();
		}
		super.onResume();
		if(facebookHelper != null) {
			facebookHelper.onResume();
		}
	}    

	/**
	 * Offline it only alerts. Otherwise it takes the book id from the key and makes sure the
	 * thumbnail directory exists on a background thread. The download is queued from
	 * onPostExecute.
	 */
	private void downloadThumbnailFromLink(final String key, final String link, final String path) {
		LogD("check", "download thumbnail from link:" + link);
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection. Cannot load website.");
			}
		} else {
			// key format: <request>/<bookId>
			StringTokenizer tokens = new StringTokenizer(key, "/");
			String[] keyParts = new String[2];
			int tokenCount = 0;
			while (tokens.hasMoreElements()) {
				keyParts[tokenCount] = tokens.nextToken();
				tokenCount++;
			}
			final String bookIdString = keyParts[1];
			LogD("MyBookActivity", "thumbnail bookId = " + bookIdString);
			final File thumbnailDir = new File(AppConfig.storeThumbnailDir + "small/");
			// Directory creation is file I/O, so it runs in doInBackground; queueing waits for
			// onPostExecute on the UI thread, so the directory exists before the download starts.
			new AsyncTask<Void, Void, Object>() {
				@Override
				protected Object doInBackground(Void... params) {
					if (!thumbnailDir.isDirectory()) {
						Boolean hasDirCreated = thumbnailDir.mkdirs();
						LogD("MyBookActivity", "hasDirCreated = " + hasDirCreated);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object results) {
					MyCloudActivity.this.queueThumbnail(Integer.parseInt(bookIdString), link, path);
				}
			}.execute();
		}
	}
}
