package com.belroto.meb;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.belroto.meb.facebook.FacebookManager;
import com.belroto.meb.view.BookShelfGridView;
import com.facebook.UiLifecycleHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;
import unnamed.AnalyticsTracker;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.BookGridAdapter;
import unnamed.BookListAdapter;
import unnamed.FontUtil;

/**
 * This is the shelf screen. It shows the user's books as a list or a grid, with search, sort,
 * filter, edit-mode selection, and optional Facebook linking.
 */
public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener {
	public static TextView shelfTitleText;
	/**
	 * The API endpoint is built from the configured host over plain HTTP.
	 */
	static final String apiUrl = "http://" + AppConfig.apiHost + "/private/meb/api/released/index.php";
	public static final String[] shelfDeleteOptions = {
		"shelf", "delete",
	};
	public static final String[] archiveDeleteOptions = {
		"archive", "delete",
	};
	public static final String[] shelfArchiveDeleteOptions = {
		"shelf", "archive", "delete",
	};
	public static final String[] shelfCloudOptions = {
		"shelf", "cloud",
	};
	public static final String[] cloudOptions = {
		"cloud",
	};
	
	public static final String[] menuOptions;
    public static final String[] menuLabels;
    public static final int[] menuIcons;
    public static final int[] bookTypes;
    /**
     * These statics are shared by every instance and outlive activity recreation.
     */
    public static int currentCollectionId;
    public static boolean activityStarted;
	public static boolean dualListEnabled;
	public static BaseAdapter activeAdapter;
	private static RadioGroup.OnCheckedChangeListener sortCheckListener;
	public LinearLayout bottomBar;
	public ImageView clearSearchButton;
	public RelativeLayout emptyLayout;
	public Spinner sortSpinner;
	public RelativeLayout loadingLayout;
	public RelativeLayout contentLayout;
	public TextView emptyText;
	public ImageButton sortButton;
	protected TextView collectionTitleView;
	public RadioGroup sortGroup;
	public int archiveCount;
	public Book2 selectedBook;
	public String sortOrder;
	/**
	 * TreeMap keeps the keys in string order.
	 */
	public SortedMap<String,Integer> bookIdMap;
	public Dialog manageDialog;
	public Typeface typeface;
	public UiLifecycleHelper facebookHelper;
	public ArrayList<Integer> selectedIds;
    private BookListAdapter listAdapter;
    private BookGridAdapter gridAdapter;
	private ImageButton focusButton;
	private Spinner filterSpinner;
	private ImageButton themeButton;
	private ImageButton gridButton;
	private TextView filterTextView;
	protected ArrayList<String> badThumbnailIds;
	public LinearLayout topBar;
	public LinearLayout bottomBar2;
	public RelativeLayout emptyContainer;
	public LinearLayout actionBar;
	public ProgressBar progressBar;
	public Button actionButton;
	public Button selectAllButton;
	public Button deselectAllButton;
	public Button deleteButton;
	public ImageView coverImage;
	public RelativeLayout footerContainer;
	public TextView statusText;
	ShelfTask shelfTask;
	public Dialog moveDialog;
	public Dialog sortDialog;
	private RelativeLayout headerContainer;
	private ImageView bannerOverlay;
	private ImageView bannerImage;
	private ImageView shelfImage;
	RelativeLayout marketHintLayout;
	private TextView marketHintText;
	private ImageView marketHintCloseButton;
    private LinearLayout leftPanel;
    private LinearLayout otherButtonContainer;
	private ToggleButton recentToggle;
	private ToggleButton titleToggle;
	private ToggleButton authorToggle;
	private SpinnerAdapter filterAdapter;
    private Dialog themeDialog;
	Dialog filterDialog;
	ArrayList<String> bookKeys;
	public ArrayList<Book2> allBooks;
	public ArrayList<Book2> bookList;
	public ArrayList<Book2> cloudBooks2;
	public SharedPreferences preferences;
    public ListView bookListView;
    public GridView bookGrid;
	public EditText searchField;
	public boolean autoRefresh = false;
	public boolean isListMode = false;
	public boolean archiveMode = false;
	public int lastFirstVisible;
	protected int filterMode;
	protected String filterKeyword;
	public boolean isEditMode;
	public HashMap<Integer, Integer> idToPosition;
	public HashMap<Integer, Integer> positionToId;
	public boolean isSearching;
	public int itemCount;
	private ImageButton facebookMatchButton;
	private ImageButton lineLinkButton;
	public boolean isFirstLaunch;
	private float baseDensity;
	// scale factors for sizing the views of the shelf screen
	public float density;
	private float textScale2;
	public float textScale;

	/**
	 * This pairs a position with its display label.
	 */
	final class IdLabel {
		int index;
		String label;
		
		IdLabel(final int idx, final String lbl) {
			this.index = idx;
			this.label = lbl;
		}
	}

	/**
	 * This is an immutable key and value pair.
	 */
	static final class StringPair {
		final String key;
		
		final String value;
		
		public StringPair(final String akey, final String avalue) {
			this.key = akey;
			this.value = avalue;
		}
	}

    /**
     * This holds a book's ID, title, author and cover path. The ID is 0 until the constructor sets
     * it.
     */
    final class ItemInfo {
		int bookId =0;
			
		String title;
		String author;
		String coverPath;
    
		public ItemInfo(final int bookIdl,final String titlel, final String authorl, final String coverPathl) {
			this.bookId = bookIdl;
			this.title = titlel;
			this.author = authorl;
			this.coverPath = coverPathl;			
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		AnalyticsTracker.getInstance().setCustomDimension(AnalyticsTracker.TrackerType.APP_TRACKER,"My Shelf");
		
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(GlobalVariables.isTablet(this)){
			setContentView(R.layout.mybooklayouttablet);
		}else{
			setContentView(R.layout.mybooklayout);
		}
		final MyBookActivity activity = this;
		// The profile is loaded here because the users queries below read its user name.
		if(GlobalVariables.userProfile==null ){
			LogD("MyBookActivity","GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(activity);			
		}
		// A saved instance state wins over the launching intent, so archive mode survives activity
		// recreation. A missing extra means the normal shelf.
		if (savedInstanceState!= null && savedInstanceState.containsKey("isInArchive"))
		{
			archiveMode = savedInstanceState.getBoolean("isInArchive");
		}
		else
		{
			Intent intent = getIntent();
			archiveMode = intent.getBooleanExtra("isInArchive", false);
		}
		float widthScaleFactor = 1;
		if(GlobalVariables.isTablet(this)){
			widthScaleFactor = 0.8f;
		}
		baseDensity = GlobalVariables.dpToPx(1f,this);
		// Combines the tablet width factor, the font width scale and the pixels per dp. For
		// example, a tablet where dpToPx returns 2 and the width scale is 1 gets 0.8 * 1 * 2 =
		// 1.6, so a size of 30 becomes 48 px.
		density = widthScaleFactor * (FontUtil.getWidthScale(1f,this) * baseDensity);
		textScale2 = FontUtil.getSmallDensityScale(1,this)*density;
		// Both text scales already include density, so text shrinks by the same 0.8 factor on
		// tablets.
		textScale = FontUtil.getDensityScale(1,this)*density;
		new StringBuilder("Mybook ---- '").append(GlobalVariables.deviceUuid).append("'");
		GlobalVariables.logVerbose();
		typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
		preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		bookListView = (ListView)findViewById(R.id.bookListView);
		// Apps other than ONE use the shelf grid subclass. Both are kept in the same GridView
		// field.
		if(!"ONE".equals(AppConfig.appCode)){
			bookGrid = (BookShelfGridView)findViewById(R.id.bookGridView);
		}else{
			bookGrid = (GridView)findViewById(R.id.bookGridView);
		}
		
		// Column count is 5 on tablets and 4 on phones.
		if(GlobalVariables.isTablet(this)){
			bookGrid.setNumColumns(5);
		}else{
			bookGrid.setNumColumns(4);
		}
		emptyText = (TextView)findViewById(R.id.bookEmptyTextView);
		emptyText.setTextColor(Color.BLACK);
		if("ASK".equals(AppConfig.vendorCode))
		 emptyText.setTypeface(typeface);
		headerContainer =(RelativeLayout)findViewById(R.id.shelfBannerContainer);
		bannerOverlay =(ImageView)findViewById(R.id.shelfBannerBackground);
		bannerImage =(ImageView)findViewById(R.id.shelfBannerImage);
		shelfImage =(ImageView)findViewById(R.id.shelf_overlay_container);
		
		actionBar = (LinearLayout)findViewById(R.id.searchContainer);
		
		leftPanel = (LinearLayout)findViewById(R.id.showSortContainer);
		otherButtonContainer = (LinearLayout)findViewById(R.id.otherButtonContainer);
		new StringBuilder("Check one feature ").append(AppConfig.isOneLegacy);
		GlobalVariables.logDebug();
		if ("one".equals("nwe") && AppConfig.isOneLegacy)
		{
			
			emptyContainer = (RelativeLayout) findViewById(R.id.theoneScoreLayout);
			coverImage = (ImageView) findViewById(R.id.toggleOneScore);
			footerContainer = (RelativeLayout) findViewById(R.id.showTheOneScore);
			
			coverImage.setVisibility(View.VISIBLE);
			footerContainer.setVisibility(View.GONE);
			
			if(!GlobalVariables.isMebUser){
				emptyContainer.setVisibility(View.VISIBLE);
			}		
			coverImage.getLayoutParams().width = (int)(30* density );
			coverImage.getLayoutParams().height = (int)(60 * density);
			footerContainer.getLayoutParams().width =  (int)(120 * density );
			footerContainer.getLayoutParams().height =  (int)(60 *  density);
			
			statusText = (TextView) findViewById(R.id.theonescoreLabel);
			statusText.setTextSize(32* textScale);
			statusText.setTextColor(getResources().getColor(R.color.app_theme_main_color));
			statusText.setPadding(0, 0,  (int)(10*  density), 0);
			
			if("ASK".equals(AppConfig.vendorCode))
				statusText.setTypeface(typeface);
			
			progressBar = (ProgressBar) findViewById(R.id.theoneProgressbar);
			emptyContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isFirstLaunch){
						footerContainer.setVisibility(View.GONE);
						statusText.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);	
						isFirstLaunch = false;
						emptyContainer.requestLayout();
					}else{
						if(GlobalVariables.userProfile==null)
							GlobalVariables.loadUserProfile(activity);
						if(GlobalVariables.userProfile.theOneCardId==null||"null".equalsIgnoreCase( GlobalVariables.userProfile.theOneCardId)||"".equalsIgnoreCase( GlobalVariables.userProfile.theOneCardId)){
							showRequestTheOneLoginDialog(activity);
						}else{
							footerContainer.setVisibility(View.VISIBLE);
							statusText.setVisibility(View.VISIBLE);
							isFirstLaunch = true;
							emptyContainer.requestLayout();
							userGetCustomerInfoT1C();	
						}
					}
				}
			});
		}
		// Fixed sizes are multiplied by density. With density 1.6, the banner overlay is 1280 px
		// wide.
		bannerOverlay.getLayoutParams().width =  (int)(800* density );
		shelfTitleText = (TextView)findViewById(R.id.myshelfTextLabel);	
		shelfImage.getLayoutParams().width =  (int)(512 * density );
		shelfImage.getLayoutParams().height =  (int)(90 * density );
		searchField = (EditText)findViewById(R.id.searchMyBookEditText);
		searchField.setTypeface(typeface);
		searchField.getLayoutParams().height = (int)(26 * density);
		searchField.setTextSize(26 * textScale);
		bottomBar = (LinearLayout)findViewById(R.id.searchMyBookLayout);
		
		searchField.setFocusable(true);
		
		// clearSearchButton exists only for NIP. Everywhere else it is null, so callers check for
		// null before using it.
		if("NIP".equals(AppConfig.vendorCode))
			clearSearchButton = (ImageView)findViewById(R.id.clearSearchTextButton);
		else
			clearSearchButton = null;
		
		topBar = (LinearLayout)findViewById(R.id.headerMenuBar);
		topBar.setVisibility(View.VISIBLE);
		bottomBar2 = (LinearLayout)findViewById(R.id.editMenuBar);
		bottomBar2.setVisibility(View.GONE);
		emptyLayout = (RelativeLayout)findViewById(R.id.sortLayout);
		sortSpinner = (Spinner)findViewById(R.id.sortSpinner);
		
		themeButton = (ImageButton)findViewById(R.id.chooseThemeButton);
		themeButton.setVisibility(View.GONE);
		gridButton = (ImageButton)findViewById(R.id.showFilterButton);
		
		collectionTitleView = (TextView)findViewById(R.id.filterBookLabel);
		sortButton = (ImageButton)findViewById(R.id.showSortButton);
		findViewById(R.id.divider);
		findViewById(R.id.sortTextView);
		loadingLayout = (RelativeLayout)findViewById(R.id.filterLayout);
		filterSpinner = (Spinner)findViewById(R.id.filterSpinner);
		
		contentLayout = (RelativeLayout)findViewById(R.id.toggleSortLayout);
		filterTextView = (TextView)findViewById(R.id.filterTextView);
		sortGroup = (RadioGroup)findViewById(R.id.toggleGroupSort);
		// A null listener leaves the radio group without a checked-change callback.
		sortGroup.setOnCheckedChangeListener(sortCheckListener);
		recentToggle = (ToggleButton)findViewById(R.id.buttonRecent);
		titleToggle = (ToggleButton)findViewById(R.id.buttonTitle);
		authorToggle = (ToggleButton)findViewById(R.id.buttonAuthor);
		
		if(GlobalVariables.userProfile==null )
			GlobalVariables.loadUserProfile(activity);
		SQLiteDatabase readerDb = GlobalVariables.dbHelper.getReadableDatabase();
	    Cursor cursor = readerDb.rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[] {GlobalVariables.userProfile.getUserName()});		    
	    if (cursor.moveToFirst()) {
	    	filterKeyword = cursor.getString(cursor.getColumnIndex("current_category"));	    	
	    	filterMode =-1;
	    }
	   
	    // A stored category of "all", "NULL", empty or no value means every book (mode 0). "book",
	    // "magazine" and "sample" map to modes 1, 2 and 3 and clear the keyword. Any other stored
	    // value stays in filterKeyword as a collection name with filterMode -1. With no users row,
	    // filterKeyword stays null and the mode becomes 0.
	    if("all".equals(filterKeyword)|| "NULL".equals(filterKeyword)|| "".equals(filterKeyword)||filterKeyword==null){
	    	filterMode = 0;
	    	filterKeyword = null;
	    }else if ("book".equals(filterKeyword)){
	    	filterMode= 1;
	    	filterKeyword = null;
	    }else if ("magazine".equals(filterKeyword)){
	    	filterMode= 2;
	    	filterKeyword = null;
	    }else if ("sample".equals(filterKeyword)){
	    	filterMode= 3;
	    	filterKeyword = null;
	    }
	    new StringBuilder("filterCategoryStr loaded from database = ").append(filterKeyword).append(" filterMode = ").append(filterMode);
	    GlobalVariables.logInfo();
	    
	    cursor.close();

		// hint that points the user to the market
		if("ASK".equals(AppConfig.vendorCode) && !AppConfig.isEinkReader && !"ONE".equals(AppConfig.appCode))
		{
			// The market hint exists only for ASK vendor builds that are neither e-ink nor the ONE
			// app.
			marketHintLayout = (RelativeLayout)findViewById(R.id.gotoMarketHintlayout);
			marketHintText = (TextView)findViewById(R.id.gotoMarketHintTextView);
			marketHintCloseButton = (ImageView)findViewById(R.id.gotoMarketcloseBtn);
			marketHintLayout.getLayoutParams().width = (int)(250*density);
			marketHintLayout.getLayoutParams().height = (int)(110*density);

			marketHintLayout.setPadding((int) (10*density), (int) (25*density), (int) (10*density), 5);
			//Set alignment of TextView for close button.
			((RelativeLayout.LayoutParams)marketHintText.getLayoutParams()).setMargins(0, 0, 0, (int)(18*density));
			marketHintText.setTypeface(typeface);

			if (GlobalVariables.isTablet(this)) {
				marketHintText.setTextSize(20*textScale);
			}
			else {
				marketHintText.setTextSize(22*textScale);
			}	
		
			marketHintCloseButton.getLayoutParams().width = (int)(25*density);
			marketHintCloseButton.getLayoutParams().height = (int)(25*density);
			marketHintCloseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					marketHintLayout.setVisibility(View.GONE);
				}
			});
			
			// Without a profile the hint is always shown. Otherwise the stored flag is keyed by
			// user name, so each user is tracked separately.
			boolean isShowAgain = (GlobalVariables.userProfile == null) ? true : 
				!ActivityCompat21.a.e("3.21_isshowmarkethinttext" + GlobalVariables.userProfile.getUserName());
			
			if (isShowAgain) {
				marketHintLayout.setVisibility(View.VISIBLE);
				ActivityCompat21.a.e();
			} 
		}	    
		    	    
	    bookKeys = new ArrayList<String>();
	    //Set default
	    if("NIP".equals(AppConfig.vendorCode))
	    {
	    	emptyLayout.setVisibility(View.GONE);
	    	loadingLayout.setVisibility(View.VISIBLE);
	    	contentLayout.setVisibility(View.GONE);
	    }
	    else
	    {
	    	emptyLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.GONE);
	    }
	    
	    
	    if(AppConfig.hasSearchBrand)
		{
			// The theme button is hidden above and shown only when the search brand is enabled.
			themeButton.setVisibility(View.VISIBLE);
		}
	    if(!"one".equals("nwe"))
	    	sortButton.setVisibility(View.VISIBLE);
	    	
		focusButton = ((ImageButton)findViewById(R.id.isShowAsListButton));
		
		new StringBuilder(" before ").append(isListMode);
		GlobalVariables.logVerbose();
		// isListMode must come from the profile before the list/grid branch below uses it.
		isListMode = GlobalVariables.userProfile.showAsList;

		if ("one".equals("nwe")) {
			shelfTitleText.setText(GlobalVariables.userProfile.getDisplayName()+"'s Shelf");
			shelfTitleText.setTextSize(textScale * 28);
			shelfTitleText.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
			shelfTitleText.setTypeface(typeface);
			if(!GlobalVariables.isTablet(this)){
				bottomBar.setWeightSum(1.33f);
				((LinearLayout.LayoutParams)leftPanel.getLayoutParams()).weight = 0.4f;
				((LinearLayout.LayoutParams)actionBar.getLayoutParams()).weight = 0.465f ;
				((LinearLayout.LayoutParams)otherButtonContainer.getLayoutParams()).weight = 0.465f;
			}else{
				bottomBar.setWeightSum(1f);
				((LinearLayout.LayoutParams)leftPanel.getLayoutParams()).weight = 0.45f;
				((LinearLayout.LayoutParams)actionBar.getLayoutParams()).weight = 0.35f ;
				((LinearLayout.LayoutParams)otherButtonContainer.getLayoutParams()).weight = 0.2f;
			}
		}
		
		if("ASK".equals(AppConfig.appCode)){
			
			collectionTitleView.setTextSize(20 * textScale);
	    	collectionTitleView.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
	    	collectionTitleView.setTypeface(typeface);
	    	collectionTitleView.setPadding((int)(density * 5), (int)(density * 5), (int)(density * 5), (int)(density * 5));
	    	((RelativeLayout.LayoutParams)collectionTitleView.getLayoutParams()).setMargins((int)(density * 5), (int)(density * 5), (int)(density * 5), (int)(density * 5));
	    	
			applyPanelWeights();	    	
		}
		else if ("one".equals("nwe"))
		{
			collectionTitleView.setTextSize(20 * textScale);
			collectionTitleView.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
			collectionTitleView.setTypeface(typeface);
			collectionTitleView.setPadding((int)(density * 5), (int)(density * 5), (int)(density * 5), (int)(density * 5));
		}
		else if(!"NIP".equals(AppConfig.vendorCode) && !"ONE".equals(AppConfig.appCode))
		{
			//Adjust right panel weight
			((LinearLayout.LayoutParams)leftPanel.getLayoutParams()).weight = 0.45f;
			((LinearLayout.LayoutParams)actionBar.getLayoutParams()).weight = 0.35f ;
			((LinearLayout.LayoutParams)otherButtonContainer.getLayoutParams()).weight = 0.4f;
		}
	    
		new StringBuilder(" after ").append(isListMode);
		GlobalVariables.logVerbose();
		// Before API 11, a list with a non-transparent cache colour hint or scrolling cache can
		// flash a solid background while scrolling.
		if (Build.VERSION.SDK_INT < 11){
			bookListView.setCacheColorHint(0);
			bookListView.setScrollingCacheEnabled(false);
			bookGrid.setCacheColorHint(0);
			bookGrid.setScrollingCacheEnabled(false);
		}
		
		// Only the visible view gets the scroll listener and, for vendors other than ASK, the
		// context menu. Switching modes therefore has to re-register on the other view.
		if( isListMode  )
		{		
			bookListView.setBackgroundResource(R.drawable.list_selector_normal);
			bookListView .setOnScrollListener(this);
			if(!"ASK".equals(AppConfig.vendorCode))
			registerForContextMenu(bookListView);
			
			bookListView.setVisibility(View.VISIBLE);
			bookGrid.setVisibility(View.GONE);
			focusButton.setBackgroundDrawable(getResources().getDrawable( R.drawable.iconviewasgrid_tmp));		
		} else {
		
			bookGrid.setBackgroundResource(R.drawable.list_selector_normal);
			bookGrid .setOnScrollListener(this);
			if(!"ASK".equals(AppConfig.vendorCode))
			registerForContextMenu(bookGrid);
			
			bookListView.setVisibility(View.GONE);
			bookGrid.setVisibility(View.VISIBLE);		
			focusButton.setBackgroundDrawable(getResources().getDrawable( R.drawable.iconviewaslist_tmp));
		}
		
		if("ASK".equals(AppConfig.vendorCode) 
				||"CUB".equals(AppConfig.vendorCode)
				||"NIP".equals(AppConfig.vendorCode))
		{
			// The theme dialog is built before the listener that shows it.
			showThemeDialog();
			themeButton.setBackgroundResource(R.drawable.choosetheme_img);
			themeButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The null and isShowing checks stop a double tap from stacking a second copy
					// of the dialog.
					if(themeDialog != null && !themeDialog.isShowing()) {
						themeDialog.show();	
					}
				}
			});
		}
		if(AppConfig.enableBanner){
			gridButton.setBackgroundResource(R.drawable.ic_filter);
			gridButton.setOnClickListener( new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					if(filterDialog != null && !filterDialog.isShowing()) {
						filterDialog.show();							
					}
					
				}
			});
			gridButton.setVisibility(View.VISIBLE);
		}
		
		applyThemeColors();
		if(AppConfig.hasSearchBrand )
			initSearchBrand();	   		
	    // The sort dialog must exist before the sort button can show it. The listener still guards
	    // against null.
	    showSortDialog();
		sortButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if(sortDialog != null && !sortDialog.isShowing()) {
					sortDialog.show();					
				}
				
			}
		});
		
		 selectAllButton = (Button)findViewById(R.id.editBottonSelectAll); 
		 selectAllButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v){ 
					// Delete and manage are enabled only if select-all actually selected
					// something. An empty shelf leaves both disabled.
					if(isListMode){
						listAdapter.selectAll();
						deleteButton.setEnabled(listAdapter.getSelected()!=null&&listAdapter.getSelected().size()>0);
						actionButton.setEnabled(listAdapter.getSelected()!=null&&listAdapter.getSelected().size()>0);
					}else{
						gridAdapter.selectAll();
						deleteButton.setEnabled(gridAdapter.getSelected()!=null&&gridAdapter.getSelected().size()>0);
						actionButton.setEnabled(gridAdapter.getSelected()!=null&&gridAdapter.getSelected().size()>0);
					}
				}
			});
		 deselectAllButton = (Button)findViewById(R.id.editBottonDeselectAll); 
		 deselectAllButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// After deselecting, nothing is selected, so both actions are disabled without
					// asking the adapter.
					if(isListMode){
						listAdapter.deselectAll();
					}else{
						gridAdapter.deselectAll();
					}
					deleteButton.setEnabled(false);
					actionButton.setEnabled(false);
				}
			});
		 actionButton = (Button)findViewById(R.id.editBottonManage); 
		 deleteButton = (Button)findViewById(R.id.editButtonMove); 
		 showManageDialog();
		 actionButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					manageDialog.show();
				}				
			});
		 showMoveDialog();
		 // Nothing happens with an empty or null selection, so the move dialog never opens with
		 // nothing to act on.
		 deleteButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isListMode){
						if(listAdapter.getSelected()==null || listAdapter.getSelected().size()==0)
							return;
					}else{
						if(gridAdapter.getSelected()==null || gridAdapter.getSelected().size()==0)
							return;
					}
					if(moveDialog != null && !moveDialog.isShowing()) {
						moveDialog.show();
					}
				}
		 });
		 updateButtonLabels();
		actionButton.setTypeface(typeface);
		selectAllButton.setTypeface(typeface);
		deselectAllButton.setTypeface(typeface);
		deleteButton.setTypeface(typeface);
		 
		 // The size is in dp and scaled by the small-text scale, which already includes density.
		 actionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35 * textScale2);
		 actionButton.getLayoutParams().height = (int)(density * 28);
		 actionButton.getLayoutParams().width = (int)(100 * density);
		 actionButton.setGravity(Gravity.CENTER);
		  
		 selectAllButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35 * textScale2);
		 selectAllButton.getLayoutParams().height = (int)(density * 28);
		 selectAllButton.getLayoutParams().width = (int)(80 * density);
		 selectAllButton.setGravity(Gravity.CENTER);
		 
		 deselectAllButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35 * textScale2);
		 deselectAllButton.getLayoutParams().height = (int)(density * 28);
		 deselectAllButton.getLayoutParams().width = (int)(100 * density);
		 deselectAllButton.setGravity(Gravity.CENTER);
		 
		 deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35 * textScale2);
		 deleteButton.getLayoutParams().height = (int)(density * 28);
		 deleteButton.getLayoutParams().width = (int)(60 * density);
		 deleteButton.setGravity(Gravity.CENTER);
		 
		 if("ASK".equals(AppConfig.vendorCode) 
					||"BS7".equals(AppConfig.vendorCode)
					||"CUB".equals(AppConfig.vendorCode))
		 {
			 emptyText.setBackgroundResource(R.drawable.nobook_bg);
			 emptyText.setGravity(Gravity.CENTER);
			 emptyText.setPadding((int)(60*density), 0, (int)(60*density), 0);
			 emptyText.getLayoutParams().height = (int)(240*density);
			 emptyText.getLayoutParams().width = (int)(360*density);
			 emptyText.setTextSize(20* textScale);
		 }
		 else
			 emptyText.setTextSize(textScale * 28);
		 
		 emptyText.setTypeface(typeface);
		 
		 // Collections are reloaded each time the move dialog opens, so ones created since the
		 // last showing appear.
		 if(!AppConfig.isEinkReader && moveDialog != null)
		 {
			 moveDialog.setOnShowListener( new DialogInterface.OnShowListener() {
		
					@Override
					public void onShow(DialogInterface dialog) {
						GlobalVariables.logDebug();
						loadCollectionsFromDb();
					} 
				});
		 }
		//List or Grid view button
		focusButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						// This flips the mode, then persists it to users.show_as_list as 1 or 0.
						// Bound parameters keep quotes in a user name from breaking the statement.
						GlobalVariables.userProfile.showAsList = !isListMode;						
						isListMode = GlobalVariables.userProfile.showAsList;
						
						int show_as_list = 0;
						if (isListMode)
							show_as_list = 1;		
						// Books are reloaded in the new mode before the view is switched by
						// updateBookView.
						reloadBooks(true);
						new StringBuilder("loaduserprofile setShowAsList show_as_list: '").append(show_as_list).append("'");
						GlobalVariables.logVerbose();
						new StringBuilder("UPDATE users SET show_as_list = ").append(show_as_list).append(" WHERE user_name = \"")
								.append(GlobalVariables.userProfile.getUserName()).append("\";");
						GlobalVariables.logVerbose();
						SQLiteDatabase writerDB = GlobalVariables.dbHelper.getWritableDatabase();
						writerDB.execSQL("UPDATE users SET show_as_list = ? WHERE user_name = ?;",
								new Object[] {show_as_list, GlobalVariables.userProfile.getUserName()});		 
						writerDB.close();
						
						updateBookView();
					}
		});
		
		// These collections must exist before drawBooks and the search watcher read them.
		bookList = new ArrayList<Book2>();
		 
		bookIdMap = new TreeMap<String, Integer>();
		selectedIds =new ArrayList<Integer>();
		GlobalVariables.logTrace();
		
		 if(!AppConfig.isEinkReader)
		 {
			 if(!archiveMode )
			 {
				// ABC users with studentStatus of zero or less get a verification notice instead
				// of the usual empty-shelf text.
				if("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.studentStatus<=0){
					emptyText.setText("\n      You will not able to get the books until student verification process completed.\n\n     Please verify your student status by clicking at \"Student Verification\" button at the upper left of screen.");
				}
				else{
					emptyText.setText(R.string.myshelf_empty);
				}
			 	
				if (bookList != null && !bookList.isEmpty())
					drawBooks(true);
				else
					drawBooks(true);
				
				final boolean isFlag=AppConfig.isFlagOn;
				
	    		if(GlobalVariables.userProfile==null )
	    			GlobalVariables.loadUserProfile(getApplicationContext());
	    		
	    		// The profile must be initialized before the book map is loaded from the database.
	    		if(!GlobalVariables.userProfile.isInitialized){
	    			GlobalVariables.userProfile.initialize();
	    		}
				loadBookMapFromDB();
				GlobalVariables.logMarker();
				// Books are reloaded with true when unverified book maps exist, otherwise with
				// false.
				if(hasUnverifiedBookmaps())			
				{
					GlobalVariables.logMarker();
					reloadBooks(true);	
				}
				else				
					reloadBooks(false);

			 }
				else
				{
					emptyText.setText(R.string.archive_empty);
					drawBooks(true);
				}
		  	}
		
		// The same studentStatus rule also decides which set of tabs the main tab activity shows.
		if("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.studentStatus<=0 )
			GlobalVariables.mainTabActivity.showUnverifiedTabs();
		else
			GlobalVariables.mainTabActivity.showDefaultTabs();
		
		// INVISIBLE rather than GONE keeps the space for the empty text and bottom bar, so the
		// layout does not jump when they are shown.
		emptyText.setVisibility(View.INVISIBLE);
		if(!"NIP".equals(AppConfig.vendorCode))
		{
			emptyLayout.setVisibility(View.INVISIBLE);
		}
		
		contentLayout.setVisibility(View.GONE);
		bottomBar.setVisibility(View.INVISIBLE);
		
		//Sort
    	if("NIP".equals(AppConfig.vendorCode))
    	{   		
    		//InitFilterUI
    		if(GlobalVariables.isTablet(this))
    		{   			
    			String[] mStrings;
    			if(GlobalVariables.getEffectiveLanguageMode()==0)
    				mStrings = getResources().getStringArray(R.array.filter_menu_th);
    			else
    				mStrings = getResources().getStringArray(R.array.filter_menu);
    			filterAdapter = new SpinnerAdapter(this, mStrings);
    			filterAdapter.setDropDownViewResource(R.layout.spinner_list_itemtablet);
    		}
    		else
    		{
    			String[] mStrings;
    			if(GlobalVariables.getEffectiveLanguageMode()==0)
    				mStrings = getResources().getStringArray(R.array.filter_menu_th);
    			else
    				mStrings = getResources().getStringArray(R.array.filter_menu_th);
    			filterAdapter = new SpinnerAdapter(this, mStrings);
    		}
    		filterSpinner.setAdapter(filterAdapter);
    		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The spinner position is used directly as filterMode. The order of the filter
					// menu entries must therefore match the mode numbers 0 to 3 that the users row
					// maps to.
					filterMode = arg2;		
					drawBooks(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
    			
    		});
    	}
    	else
    	{
    		// Stores with the "magazine" feature get the sort menu variant that includes
    		// magazines.
    		int m_array_id = R.array.sort_menu;
    		if(AppConfig.storeFeatures.contains("magazine"))
    			m_array_id = R.array.sort_menu_magazine;
    		if(GlobalVariables.isTablet(this)){
        		ArrayAdapter<CharSequence> mAdapter = ArrayAdapter.createFromResource(this, m_array_id, R.layout.spinner_itemtablet);
        		mAdapter.setDropDownViewResource(R.layout.spinner_list_itemtablet);
        		sortSpinner.setAdapter(mAdapter);
    		}else{
	    		ArrayAdapter<CharSequence> mAdapter = ArrayAdapter.createFromResource(this, m_array_id, R.layout.spinner_item);	
	    		// Before API 11 the platform's one-line drop-down item is used instead of the
	    		// custom one.
	    		if(Build.VERSION.SDK_INT >= 11) {
	    			mAdapter.setDropDownViewResource(R.layout.spinner_list_item);
	    		}
	    		else {
	    			mAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
	    		}
	    		sortSpinner.setAdapter(mAdapter);
    		}

        	
    		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					lastFirstVisible = arg2;	
				
					drawBooks(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
    			
    		});
    	}
    	
    	// The keyboard is hidden at start, and ALWAYS_HIDDEN keeps focus on the search field from
    	// raising it when the screen appears.
    	searchField.clearFocus();
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchField.getWindowToken(), 0 );
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    searchField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId,
	                KeyEvent event) {
	        	boolean handled = false;
	            // This handles the IME search action or a hardware Enter key. The event is null
	            // when the action comes from the IME. Only these return true, so other actions
	            // keep their default handling.
	            if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
	            		(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {	                	
	               // hide keyboard
	                getApplicationContext();
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	               
                	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                	GlobalVariables.logTrace();
                	
                	handled = true;
            	}	            
                return handled;
            }
	    });
        searchField.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void afterTextChanged(Editable s) {
	            // Text counts as a search only when it is non-empty and not the literal "null".
	            // Anything else restores the filtered shelf.
	            if (searchField.getText() != null  && !"".equals(searchField.getText().toString()) && !"null".equals(searchField.getText().toString())) {

					collectionTitleView.setVisibility(View.GONE);
					isSearching = true;

					dualListEnabled = false;
					GlobalVariables.isDebugMode = false;

					if ("nip".equals("nwe")) {
						loadingLayout.setVisibility(View.INVISIBLE);
						if(!archiveMode)
							if(GlobalVariables.getEffectiveLanguageMode()==0){
								GlobalVariables.mainTabActivity.titleText.setText("ชั้นหนังสือของ " + GlobalVariables.userProfile.getDisplayName());
							}else{
								GlobalVariables.mainTabActivity.titleText.setText(GlobalVariables.userProfile.getDisplayName()+ "'s Shelf");
							}

					}

					// While searching, results come from cloudBooks2 rather than bookList, and the
					// collection and category filters are not applied.
					allBooks = searchBooks(searchField.getText().toString(), cloudBooks2);

					sortBooks(GlobalVariables.getViewMode());

					// Sorting runs before addRowMargins, so the sort does not reorder what
					// addRowMargins adds.
					allBooks = addRowMargins(allBooks);

					// The adapter gets its own copy, so later reassignments of allBooks do not
					// change the list already on screen.
					ArrayList<Book2> temBooks = new ArrayList<Book2>();

					temBooks.addAll(allBooks);
					if(isListMode){						
						// A new adapter is built on every text change and must be given the
						// current editMode and archiveMode. activeAdapter is static and always
						// points at whichever adapter is currently installed.
						listAdapter = new BookListAdapter(activity, temBooks);
						listAdapter.editMode = isEditMode;
						listAdapter.archiveMode = archiveMode;
						bookListView.setAdapter(listAdapter);
						final boolean flag=AppConfig.isFlagOn;
						activeAdapter = listAdapter;
					}else{
						gridAdapter = new BookGridAdapter(activity, temBooks);						
						gridAdapter.editMode = isEditMode;
						gridAdapter.archiveMode = archiveMode;
						bookGrid.setAdapter(gridAdapter);
						final boolean flag=AppConfig.isFlagOn;
						activeAdapter = gridAdapter;
					}
					if(clearSearchButton!=null)
						clearSearchButton.setVisibility(View.VISIBLE);
	            }
	            else
	            {
					isSearching = false;
					if ("ASK".equals(AppConfig.appCode) && filterMode != 0) {
						collectionTitleView.setVisibility(View.VISIBLE);
					}
					if ("one".equals("nwe")) {
						collectionTitleView.setVisibility(View.VISIBLE);
					}
					if("nip".equals("nwe"))
					{
						loadingLayout.setVisibility(View.VISIBLE);
						if(!archiveMode)
							if(GlobalVariables.getEffectiveLanguageMode()==0){
								if(currentCollectionId == 0)
									GlobalVariables.mainTabActivity.titleText.setText("ชั้นหนังสือของ " + GlobalVariables.userProfile.getDisplayName());
								else
									GlobalVariables.mainTabActivity.titleText.setText(GlobalVariables.defaultShelfName);
							}else{
								if(currentCollectionId == 0)
									GlobalVariables.mainTabActivity.titleText.setText( GlobalVariables.userProfile.getDisplayName()+ "'s Shelf");
								else
									GlobalVariables.mainTabActivity.titleText.setText(GlobalVariables.defaultShelfName);
							}
					}
					
	            	new StringBuilder("searchMyBookEditText (1) bookList size = ").append(allBooks.size());
	            	GlobalVariables.logDebug();
	            	// This rebuilds an empty list if bookList was dropped, so the filter calls
	            	// below never receive null.
	            	if(bookList == null){
	            		bookList = new ArrayList<Book2>();
	            		drawBooks(false);
	            	}
	            	new StringBuilder("searchMyBookEditText (2) bookList size = ").append(allBooks.size());
	            	GlobalVariables.logDebug();
	            	// A non-null filterKeyword means a named collection was chosen, and that takes
	            	// precedence over filterMode. This matches how the two are set from the users
	            	// row in onCreate.
	            	if(filterKeyword != null)
	            	{
	            		allBooks = filterByCollection(bookList);
	            	}
	            	else
	            	{
	            		allBooks = filterBooks(filterMode, bookList);
	            	}
	            	sortBooks(GlobalVariables.getViewMode());
	            	
	            	new StringBuilder("searchMyBookEditText (3) bookList size = ").append(allBooks.size());
	            	GlobalVariables.logDebug();
					allBooks = addRowMargins(allBooks);
					new StringBuilder("searchMyBookEditText (4) bookList size = ").append(allBooks.size());
					GlobalVariables.logDebug();
					ArrayList<Book2> temBooks = new ArrayList<Book2>();

					temBooks.addAll(allBooks);
					if(isListMode){						
						listAdapter = new BookListAdapter(activity, temBooks);
						listAdapter.editMode = isEditMode;
						listAdapter.archiveMode = archiveMode;
						bookListView.setAdapter(listAdapter);
						final boolean flag=AppConfig.isFlagOn;
						activeAdapter = listAdapter;
					}else{
						gridAdapter = new BookGridAdapter(activity, temBooks);						
						gridAdapter.editMode = isEditMode;
						gridAdapter.archiveMode = archiveMode;
						bookGrid.setAdapter(gridAdapter);
						final boolean flag= AppConfig.isFlagOn;
						activeAdapter = gridAdapter;
					}
					
					if(clearSearchButton!=null)
						clearSearchButton.setVisibility(View.GONE);
	            }
	            notifyBookAdapters();
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
			}

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,
	                int count) {
	        }        
	    });
	    
	    readerDb = GlobalVariables.dbHelper.getReadableDatabase();
	    cursor = readerDb.rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[] {GlobalVariables.userProfile.getUserName()});
	    // This is the default when the users table has no row for this user name.
	    sortOrder = "Recent";

	    if (cursor.moveToFirst())
	    {
	    	sortOrder = cursor.getString(cursor.getColumnIndex("sort_book_by"));
	    }
	    
	    cursor.close();
	    // The readable database is closed here, after the second users query.
	    readerDb.close();
	    
	    // The stored sort name is matched by prefix and maps to view mode 0 to 4 (Recent, Title,
	    // Author, Publisher, Category). Any other value leaves the view mode and the sort button
	    // background unchanged.
	    if(sortOrder.startsWith("Recent"))
	    {
	    	GlobalVariables.setViewMode(0); 
	    	sortButton.setBackgroundResource(R.drawable.ic_sortby_recent);
	    }
	    else if (sortOrder.startsWith("Title"))
	    {
	    	GlobalVariables.setViewMode(1); 
	    	sortButton.setBackgroundResource(R.drawable.ic_sortby_title);
	    }
	    else if (sortOrder.startsWith("Author"))
	    {
	    	GlobalVariables.setViewMode(2); 
	    	sortButton.setBackgroundResource(R.drawable.ic_sortby_author);
	    }
	    else if (sortOrder.startsWith("Publisher"))
	    {
	    	GlobalVariables.setViewMode(3); 
	    	sortButton.setBackgroundResource(R.drawable.ic_sortby_publisher);
	    }
	    else if (sortOrder.startsWith("Category"))
	    {
	    	GlobalVariables.setViewMode(4);
	    	sortButton.setBackgroundResource(R.drawable.ic_sortby_category);
	    }
	    
	 // Facebook handle
		if(AppConfig.isAskBrand||AppConfig.hasDetailUrl){
			facebookHelper = new UiLifecycleHelper(this, FacebookManager.callback);								
			// UiLifecycleHelper has to see the same saved state as the activity so it can restore
			// a pending session.
			facebookHelper.onCreate(savedInstanceState);
		}
	    
		facebookMatchButton = (ImageButton)findViewById(R.id.fbMatchButton);
		if(AppConfig.isAskBrand){
			if(!GlobalVariables.isMebUser && !GlobalVariables.userProfile.isFacebookLinked ){
				facebookMatchButton.setVisibility(View.VISIBLE);		
				// On ONE phones, the visible link button takes room from the search and button
				// panels.
				if ("ONE".equals(AppConfig.appCode) && !GlobalVariables.isTablet(this) ) {
					((LinearLayout.LayoutParams)actionBar.getLayoutParams()).weight = 0.45f ;
					((LinearLayout.LayoutParams)otherButtonContainer.getLayoutParams()).weight = 0.45f;
				}
				facebookMatchButton.setOnClickListener(new View.OnClickListener(){
	
					@Override
					    public void onClick(final View arg0) {
						// The link state is checked again on click, because linking may have
						// finished since the button was shown.
						if(!GlobalVariables.userProfile.isFacebookLinked){
							showLoadingDialog("Facebook Linking","Linking MEB account with Facebook...Please wait.",true,false);
							FacebookManager.matchWithFacebookAccount(activity, facebookHelper);
						}else{
							showAlertDialog("Facebook Info.","Your account have been successfully linked with Facebook. Now, you can login using Facebook Login feature");
						}
					
					}
				});
			}else{
				facebookMatchButton.setVisibility(View.GONE);		
			}
		}else{
			facebookMatchButton.setVisibility(View.GONE);
		}
		
		lineLinkButton = (ImageButton) findViewById(R.id.lineMatchButton);
		lineLinkButton.setVisibility(View.GONE);
		
		// if one user don't have the one account show request login dialog.
		if (!GlobalVariables.isMebUser && "one".equals("nwe") && !ActivityCompat21.a.f()) {
			
			new StringBuilder("check request : ").append(GlobalVariables.userProfile.hasTheOneAccount()).append(" : ")
					.append(GlobalVariables.userProfile.theOneCardId);
			GlobalVariables.logDebug();
			if(!GlobalVariables.userProfile.hasTheOneAccount()){
				showRequestTheOneLoginDialog(this, true);
			}
			ActivityCompat21.a.g();
		}

		// This prompt appears on every creation on Onyx devices, for the ASK and ONE apps, when
		// the build is not an e-ink reader. Both buttons only dismiss it.
		if (("ASK".equals(AppConfig.appCode) || "ONE".equals(AppConfig.appCode)) && Build.MANUFACTURER.equals("Onyx") && !AppConfig.isEinkReader )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("No, Thanks", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.setNegativeButton("Download", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			View title = getLayoutInflater().inflate(R.layout.title_custom_eink, null);
			builder.setCustomTitle(title);
			builder.setMessage(ActivityCompat21.a.b(R.string.dialog_downloadmebeink_text));
			builder.show();
		}
    }    
}
