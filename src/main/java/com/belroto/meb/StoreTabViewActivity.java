/*
 * Builds a store screen as a tab bar whose tabs each run a child activity embedded in this one.
 * Which tabs exist, and in what order, is decided in onCreate from AppConfig flags, the vendor and
 * app codes, the storeFeatures set and whether GlobalVariables.currentBook is set. onCreate first
 * derives scale factors from screen metrics, may forward an ACTION_VIEW BookDetails link to
 * StoreBookDetailActivity, then adds tabs, selects the first and installs a tab-change listener.
 * refreshTabWidget restyles the tab bar at the end of onCreate and again on every onResume, so it
 * depends on tabHost having been assigned first. Each tab intent carries pageCache, pageId,
 * tabSection and pageName extras, and the camera checks write shared GlobalVariables flags.
 */
package com.belroto.meb;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import unnamed.AppConfig;
import unnamed.FontUtil;

/**
 * Relies on TabActivity for getTabHost and getTabWidget, so the content layout set in onCreate
 * must hold the TabHost views TabActivity expects, plus the tabBackgroundImage view that
 * refreshTabWidget looks up.
 */
public class StoreTabViewActivity extends TabActivity {
	
	/**
	 * Assigned in onCreate after setContentView; refreshTabWidget dereferences it without a null
	 * check, so refreshTabWidget must not run before that assignment.
	 */
	private TabHost tabHost;
	
	/**
	 * Loaded once from assets in onCreate and applied to every custom tab title; tabs built with
	 * the plain setIndicator(label, drawable) form use the platform indicator and never receive
	 * it.
	 */
	private Typeface tabTypeface;
	/**
	 * Holds the value GlobalVariables.dpToPx returns for 1.0f; it enters layoutScale as one of
	 * three multiplied factors.
	 */
	private float scaleFactor = 1.0f;
	/**
	 * Multiplies the 47 or 42 base tab heights and the 24 base icon size; it is computed once in
	 * onCreate and not recomputed on resume.
	 */
	private float layoutScale = 1.0f;
	/**
	 * Every custom tab title is sized as 18 times this value, so it carries both the density scale
	 * and layoutScale.
	 */
	private float textScale = 1.0f;

	/**
	 * Set from the launching intent's pageCache extra and overwritten only in the NIP bookstore
	 * branch; other branches declare locals with the same name that shadow this field.
	 */
	private String pageCache;
	/**
	 * The listener added by the most recent refreshTabWidget call, kept so the next call can
	 * detach it before adding a new one; this keeps one footer-sizing listener attached however
	 * many times the activity resumes.
	 */
	private OnPreDrawListener preDrawListener;
	/**
	 * Observer that preDrawListener was added to; it is replaced on every call that installs a new
	 * listener.
	 */
	private ViewTreeObserver tabWidgetObserver;

	/**
	 * Styles the tab widget and is called from both onCreate and onResume, so it runs again on
	 * every resume. On API 11+ with showRating, each call replaces the pre-draw listener on the
	 * tab widget's observer.
	 */
	private void refreshTabWidget() {
	    // Below API 11 only the per-tab loop runs, so no footer image sizing and no footer colour
	    // are applied; the vendor white background further down still applies on every API level.
	    if (Build.VERSION.SDK_INT >= 11) {
	    	
	    	// Fetched once and captured by the anonymous listener, so each pre-draw measures this
	    	// same widget instance.
	    	final TabWidget tabWidget = tabHost.getTabWidget();
	    	
	    	if (AppConfig.showRating) {
		    	// Looked up in the activity's content view; storetabviewlayout must contain
		    	// tabBackgroundImage whenever showRating is set, because the listener reads its
		    	// height without a null check.
		    	final ImageView footerImage = (ImageView) this.findViewById(R.id.tabBackgroundImage);
	    		// Null on the first call from onCreate; on calls from onResume the previous
	    		// listener is removed first, so listeners do not accumulate across resumes.
	    		if (preDrawListener != null) {
	    			tabWidget.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
	    		}
	    		tabWidgetObserver = tabWidget.getViewTreeObserver();
	            // Runs before each draw of the window and returns true so the frame always
	            // proceeds. The footer is sized only while its height is still 0; once a layout
	            // pass gives it a non-zero height, each later call is just that one height check.
	            preDrawListener = new OnPreDrawListener() {
	                @Override
	                public boolean onPreDraw() {
	                	// Size the footer background to the tab widget once it has been measured
		    			if (footerImage.getHeight() == 0) {
		    				// Measured sizes are read here rather than in onCreate because
		    				// pre-draw runs after measure and layout, when they are no longer 0.
		    				int tabWidgetHeight = tabWidget.getMeasuredHeight();
		    				int tabWidgetWidth = tabWidget.getMeasuredWidth();
		    				
		    				footerImage.setImageResource(R.drawable.tab_footer_bg);
		    				// Gives the footer exactly the tab widget's measured pixel size, e.g.
		    				// 1080 by 126. RelativeLayout params are only valid if the footer's
		    				// parent in the layout is a RelativeLayout.
		    				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tabWidgetWidth, tabWidgetHeight);
		    				
		    				footerImage.setLayoutParams(layoutParams);
			    			// Size, image and visibility are set in the same pass, so the footer
			    			// appears already matching the tab bar.
			    			footerImage.setVisibility(View.VISIBLE);
			    		}
		    			
		    			return true;
	                }
	              
	            };
	            tabWidgetObserver.addOnPreDrawListener(preDrawListener);
	    	} else if (!"STP".equals(AppConfig.appCode)) {
	    		tabWidget.setBackgroundResource(R.color.storefootertabbgcolor);
	    	}
	    	
	    	for (int i = 0; i < tabWidget.getTabCount(); ++i) {
	    		tabWidget.getChildAt(i).findViewById(android.R.id.title);
	    		if (GlobalVariables.isTablet(this)) {
	    			GlobalVariables.logVerbose();
	    		}
	    	}
        
	    } else {
	    	// The pre-API-11 path leaves the widget's default background in place and installs no
	    	// listener.
	    	TabWidget tabWidget = tabHost.getTabWidget();
	    	for (int i = 0; i < tabWidget.getTabCount(); ++i) {
	    		tabWidget.getChildAt(i).findViewById(android.R.id.title);
	    		GlobalVariables.logVerbose();
	    	}
	    }
	    // Runs after the branches above, so for ASK, CUB, BS7 and NIP the white background
	    // replaces any storefootertabbgcolor set by the else-if; with showRating the footer image
	    // still sits behind it.
	    if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode) || "NIP".equals(AppConfig.vendorCode)) {
   			tabHost.getTabWidget().setBackgroundColor(Color.WHITE);
	   	}
	    
	    if ("one".equals("nwe")) {
   			tabHost.getTabWidget().setBackgroundColor(Color.BLACK);
	    }
	}
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate comes first; requestWindowFeature must then precede setContentView,
        // because the platform rejects window features requested after content has been added.
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Typeface.createFromAsset throws if the asset at FontUtil.boldFontPath cannot be loaded,
        // which would stop onCreate before any tab is built.
        tabTypeface = Typeface.createFromAsset(getAssets(), FontUtil.boldFontPath);
        
    	// On tablets heightScale is 0.8, so tab heights, icon sizes and, through textScale, title
    	// sizes all shrink to 80% of the phone value.
    	float heightScale = 1.0f;
		
		if (GlobalVariables.isTablet(this)) {
			heightScale = 0.8f;
		}
				
		scaleFactor = GlobalVariables.dpToPx(1.0f, this);
    	// layoutScale = heightScale × width scale × scaleFactor. Example: width scale 1.0 and
    	// scaleFactor 2.0 give 1.6 on a phone and 1.28 on a tablet; a 42-unit tab is then
    	// (int)(42×1.6)=67 px or (int)(42×1.28)=53 px, and a 24-unit icon 38 or 30 px.
    	layoutScale = heightScale * (FontUtil.getWidthScale(1.0f, this) * scaleFactor);
    	
    	FontUtil.getSmallDensityScale(1, this);
    	float scale = FontUtil.getDensityScale(1, StoreTabViewActivity.this);
    	
    	// Example: density scale 1.0 and layoutScale 1.6 give textScale 1.6, so titles become
    	// 18×1.6=28.8.
    	textScale = scale * layoutScale;
    	
    	// Loads the user profile only when no earlier screen has set it, and does so before the
    	// layout is inflated.
    	if (GlobalVariables.userProfile == null) {
    		GlobalVariables.logDebug();
			GlobalVariables.loadUserProfile(this);
		}
    	
    	setContentView(R.layout.storetabviewlayout);

        // Action on intent-filter
    	String action = getIntent().getAction();
    	
    	// Extract data from intent-filter
    	Uri uri = getIntent().getData();
    	
    	// Only a VIEW intent with a data URI is treated as a deep link; any other launch,
    	// including one with a null action, skips straight to tab building.
    	if (action != null && Intent.ACTION_VIEW.equals(action) && uri != null) {
    		new StringBuilder("StoreBookDetail action = ").append(action).append(" uri = ").append(uri);
    		GlobalVariables.logVerbose();
    		
    		// The URI's action query parameter picks the target; only the exact, case-sensitive
    		// value BookDetails is handled, and a missing parameter (null) or any other value
    		// falls through to the normal tabs.
    		String fragmentName = uri.getQueryParameter("action");
			
    		if ("BookDetails".equals(fragmentName)) {
    			String bookIdParamString = uri.getQueryParameter("book_id");
    			
    			try {
    				// Integer.parseInt throws NumberFormatException for a missing book_id (null)
    				// as well as for text such as abc, so both land in the catch. A valid link
    				// such as action=BookDetails&book_id=42 starts StoreBookDetailActivity with
    				// extra bookId 42.
    				int id = Integer.parseInt(bookIdParamString);
    				Intent intent = new Intent(getApplicationContext(), StoreBookDetailActivity.class);
    				intent.putExtra("bookId", id);
    				startActivity(intent);
    				// finish() asks for the activity to close but does not return from onCreate,
    				// so the tab building below still runs before the activity goes away.
    				finish();
    			} catch (NumberFormatException e) {
    				// A bad id is only logged; the link is then ignored and the store tabs are
    				// built as for a normal launch.
    				GlobalVariables.logError();
    				e.printStackTrace();
    			}
    			
    		}
    	}

        // Null when the launching intent has no pageCache extra.
        pageCache = getIntent().getStringExtra("pageCache");
        getIntent().getStringExtra("pageName");
        getIntent().getIntExtra("pageId", 0);
        getIntent().getStringExtra("tabSection");
        
        // Used only by the plain icon indicators further down.
        Resources res = getResources();
        // getTabHost needs the TabHost inflated from storetabviewlayout, so this must follow
        // setContentView.
        tabHost = getTabHost();
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab
        
        // Create Storelayout tabs 
        int tabWidth = -1;
        float minScreenDp = GlobalVariables.getMinScreenDp(this);
        // Width is a fraction of the smallest screen side in dp, converted by dpToPx and truncated
        // by the int cast. Example: a 360 dp side gives 360/6 = 60 dp per tab.
        tabWidth = (int) (GlobalVariables.dpToPx((minScreenDp/6.0f),  this));
        // Tablets whose smallest side is at least 600 dp use one seventh, e.g. 800/7 ≈ 114.3 dp; a
        // device reported as a tablet but under 600 dp keeps the one-sixth width.
        if (minScreenDp >= 600.0f) {
	        if (GlobalVariables.isTablet(this)) {
	        	tabWidth = (int) (GlobalVariables.dpToPx((minScreenDp/7.0f),  this));
	        }
        }
        
        // NIP overrides both earlier widths with one fifth, e.g. 360/5 = 72 dp, whatever the
        // device type.
        if ("NIP".equals(AppConfig.vendorCode)) {
        	tabWidth = (int) (GlobalVariables.dpToPx((minScreenDp/5.0f),  this));
        }
        
        // Default intent targeting this activity; every branch below assigns a fresh intent before
        // adding its tab, so this one never becomes tab content.
        intent = new Intent().setClass(this, StoreTabViewActivity.class);
    	
    	new StringBuilder("try to addTab currentStoreBundle ").append(GlobalVariables.currentBook);
    	GlobalVariables.logDebug();

        if ("one".equals("nwe") || "NIP".equals(AppConfig.vendorCode)) {
        	   tabHost.getTabWidget().setDividerDrawable(null);	
        }
        // Centres the tab views inside the widget; custom tabs keep their fixed tabWidth rather
        // than stretching.
        tabHost.getTabWidget().setGravity(Gravity.CENTER);
        
        // NIP builds its own tab set: a bookstore or publisher first tab, then an optional Scan
        // tab and always a trailing web tab. All NIP custom tabs use a 47-unit base height and set
        // title size explicitly in dip. If storeFeatures holds neither bookstore nor publisher, no
        // first tab is added.
        if ("NIP".equals(AppConfig.vendorCode)) {
        	if (AppConfig.storeFeatures.contains("bookstore")) {
        		
        		// bookstore is tested before publisher, so a feature set containing both gets only
        		// the bookstore tabs.
        		intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
        		pageCache = "feature";
        		// With a current book the feature page loads buffetstorefeature data instead; the
        		// value is also written to the pageCache field, but the tab id below stays the
        		// literal feature.
        		if (GlobalVariables.currentBook != null) {
        			pageCache = "buffetstorefeature";
        		} 
        		
        		// pageId 0 is what every tab passes, except the publisher tab, which passes
        		// AppConfig.publisherId.
        		intent.putExtra("pageCache", pageCache);
    	        intent.putExtra("pageId", 0);
    	        intent.putExtra("tabSection", "newentry");
    	        intent.putExtra("pageName", "Store");

        		// The literal id feature is what the tab-change listener compares against, so
        		// selecting this tab never triggers the store-list setup.
        		spec = tabHost.newTabSpec("feature");
	    		
	    		// Inflated with the tab widget as parent but attachToRoot false: passing the
	    		// parent gives the root layout params that the next lines can resize, while
	    		// TabHost attaches the view itself in addTab.
	    		View mTabView = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
	    				getTabWidget(), false);

	    		mTabView.getLayoutParams().width = tabWidth; 
	    		// Example: with layoutScale 1.6 a 47-unit NIP tab is (int)(47×1.6)=75 px high and
	    		// its icon (int)(24×1.6)=38 px square.
	    		mTabView.getLayoutParams().height = (int) (47 * layoutScale); 
	    		
	    		((ImageView) mTabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_feature);
	    		((ImageView) mTabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
	    		((ImageView) mTabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
	    		((TextView) mTabView.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.feature_tab_label));
	    		((TextView) mTabView.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
	    		if (!"one".equals("nwe")) {
	    		((TextView) mTabView.findViewById(R.id.tabindicator_title)).setTextColor(
	    				this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
	    		}
	    		((TextView) mTabView.findViewById(R.id.tabindicator_title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f * textScale);
	    		
	    		// setContent with an intent makes TabHost run that activity embedded in this one,
	    		// through the local activity manager TabActivity provides.
	    		spec.setIndicator(mTabView).setContent(intent);
	    		// addTab appends in call order, and the tab bar shows tabs in that order, so the
	    		// order of these blocks is the visible tab order.
	    		tabHost.addTab(spec);
	    		
	    		// My List is added only for search-brand apps with no current book, and it then
	    		// sits between the feature and categories tabs.
	    		if (AppConfig.hasSearchBrand && GlobalVariables.currentBook == null) {
	    	
		            intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
		            intent.putExtra("pageCache", "mylist");
		            intent.putExtra("pageId", 0);
		            intent.putExtra("pageName", "My List");
		            intent.putExtra("tabSection", "follow");
	
			    	spec = tabHost.newTabSpec("mylist");
			    		
			    	View mTabView2 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
			    				getTabWidget(), false);
	
			    	mTabView2.getLayoutParams().width = tabWidth; 
			    	mTabView2.getLayoutParams().height = (int) (47 * layoutScale); 
		    		
			    	((ImageView) mTabView2.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_follow);
			    	((ImageView) mTabView2.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
			    	((ImageView) mTabView2.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
			    	((TextView) mTabView2.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.follow_tablabel));
			    	((TextView) mTabView2.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
			    	if (!"one".equals("nwe")) {
			    		((TextView) mTabView2.findViewById(R.id.tabindicator_title)).setTextColor(
			    				this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
			    	}
			    		
			    	((TextView) mTabView2.findViewById(R.id.tabindicator_title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f * textScale);
			    	((TextView) mTabView2.findViewById(R.id.tabindicator_title)).setEllipsize(TextUtils.TruncateAt.END);
		    		((TextView) mTabView2.findViewById(R.id.tabindicator_title)).setSingleLine(true);
		    		
		    		spec.setIndicator(mTabView2).setContent(intent);
			    	tabHost.addTab(spec);
	    		}
	    		
	            // Create an Intent to launch an Activity for the tab (to be reused)
	            intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
	            intent.putExtra("pageCache", "categoriesRoot");
	            intent.putExtra("pageId", 0);
	            intent.putExtra("tabSection", "all");
	            intent.putExtra("pageName", "Categories & Publishers");

		    	// The categories tab is added in every bookstore case, whatever the search-brand
		    	// flag.
		    	spec = tabHost.newTabSpec("categoriesRoot");
		    		
		    	View mTabView3 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
		    				getTabWidget(), false);
	    		
		    	mTabView3.getLayoutParams().width = tabWidth; 
		    	mTabView3.getLayoutParams().height = (int) (47 * layoutScale); 
	    		
		    	((ImageView) mTabView3.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_category);
		    	((ImageView) mTabView3.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
			    ((ImageView) mTabView3.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
		    	((TextView) mTabView3.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.categories_tab_label));
		    	((TextView) mTabView3.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
		    	if (!"one".equals("nwe")) {
		    		((TextView) mTabView3.findViewById(R.id.tabindicator_title)).setTextColor(
		    				this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
		    	}
		    		
		    	((TextView) mTabView3.findViewById(R.id.tabindicator_title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f * textScale);

		    	spec.setIndicator(mTabView3).setContent(intent);
		    	tabHost.addTab(spec);
        	} else if (AppConfig.storeFeatures.contains("publisher")) {
        	
        		// Publisher stores pass AppConfig.publisherId as pageId instead of 0, and use
        		// section new instead of newentry.
        		intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
        		intent.putExtra("pageCache", "publisher");
    	        intent.putExtra("pageId", AppConfig.publisherId);
    	        intent.putExtra("tabSection", "new");
    	        intent.putExtra("pageName", "Store");

        		spec = tabHost.newTabSpec("publisherRoot ");
	    		
	    		View mTabView = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
	    				getTabWidget(), false);

	    		mTabView.getLayoutParams().width = tabWidth; 
	    		mTabView.getLayoutParams().height = (int) (47 * layoutScale); 
	    		
	    		((ImageView) mTabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_feature);
	    		((ImageView) mTabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
	    		((ImageView) mTabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
	    		((TextView) mTabView.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.store_tab_tabel));
	    		((TextView) mTabView.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
	    		if (!"one".equals("nwe")) {
	    		((TextView) mTabView.findViewById(R.id.tabindicator_title)).setTextColor(
	    				this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
	    		}
	    		((TextView) mTabView.findViewById(R.id.tabindicator_title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f * textScale);
	    		
	    		spec.setIndicator(mTabView).setContent(intent);
	    		tabHost.addTab(spec);

        	}
        	// Checked for every NIP app, whichever first tab was added; with a current book set no
        	// Scan tab is considered.
        	if (AppConfig.hasNoLibrary && GlobalVariables.currentBook == null) {
            	PackageManager pm = this.getPackageManager();
            	
                // check if this device has autofocus
            	if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
                    // no auto focus available
            		GlobalVariables.showAsListDefault = false;
                } else {
                	// showAsListDefault is written here with the autofocus result; the value stays
                	// in GlobalVariables after this screen and is set even if no Scan tab follows.
                	GlobalVariables.showAsListDefault = true;
                }
                // check if this device has a camera
            	if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    GlobalVariables.isAutoSync = false;
                } else {
                	// isAutoSync is written here with the camera result, again as shared state
                	// that outlives this screen.
                	GlobalVariables.isAutoSync = true;
                }
           	
        		new StringBuilder("hasCamera = ").append(GlobalVariables.isAutoSync).append(", hasAutoFocus = ")
        				.append(GlobalVariables.showAsListDefault);
        		GlobalVariables.logInfo();
           	
            	// A Scan tab needs both a camera and autofocus; either one missing leaves it out.
            	if (GlobalVariables.isAutoSync && GlobalVariables.showAsListDefault) {
            		// CameraTestActivity hosts the scan tab and receives the same four extras as
            		// the store tabs.
            		intent = new Intent().setClass(this, CameraTestActivity.class);
            		intent.putExtra("pageCache", "scanRoot");
    	            intent.putExtra("pageId", 0);
    	            intent.putExtra("tabSection", "all");
    	            intent.putExtra("pageName", "Scan");
    	    		spec = tabHost.newTabSpec("scanRoot");
    	    		
    	    		View mTabView4 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
    	    				getTabWidget(), false);
    	    		
    	           	mTabView4.getLayoutParams().width = tabWidth; 
    	           	mTabView4.getLayoutParams().height = (int) (47 * layoutScale); 
    	    		
		    		((ImageView) mTabView4.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_camera);
		    		((ImageView) mTabView4.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
		    		((ImageView) mTabView4.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
    	    		((TextView) mTabView4.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.scan_tab_label));
    	    		((TextView) mTabView4.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
    	    		if (!"one".equals("nwe")) {
    	    		((TextView) mTabView4.findViewById(R.id.tabindicator_title)).setTextColor(
    	    				this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
    	    		}
    	    		
    	    		((TextView) mTabView4.findViewById(R.id.tabindicator_title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f * textScale);
    	
    	    		spec.setIndicator(mTabView4).setContent(intent);
    	    		tabHost.addTab(spec);
            	}
        	}
        	
        	// WebView
        	GlobalVariables.logDebug();
        	
            // Create an Intent to launch an Activity for the tab (to be reused)
	        intent = new Intent().setClass(this, WebViewClientActivity.class);
	        // The web tab is appended last in every NIP configuration, after any scan tab.
	        intent.putExtra("pageCache", "web");
	        intent.putExtra("pageId", 0);
	        intent.putExtra("tabSection", "web");
	        intent.putExtra("pageName", "Social");
	        // Its tab id web is not feature, so selecting it can trigger the store-list setup in
	        // the listener.
	        spec = tabHost.newTabSpec("web");
        	
    		View mTabView5 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
    				getTabWidget(), false);
    		
           	mTabView5.getLayoutParams().width = tabWidth; 
           	mTabView5.getLayoutParams().height = (int) (47 * layoutScale); 
    		
    		((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_web);
    		((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
    		((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
    		((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.website_tab_label));
    		((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
    		if (!"one".equals("nwe")) {
    		((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTextColor(
    				this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
    		}
    		
    		((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f * textScale);

    		spec.setIndicator(mTabView5).setContent(intent);
    		tabHost.addTab(spec);
    		
        } else {
            
            // Add "newentry" tab only if not supports Publisher feature or Support Single tab
	        if (!AppConfig.storeFeatures.contains("publisher") && !AppConfig.storeFeatures.contains("singletab") && !AppConfig.storeFeatures.contains("hidenewentry")) {
	            
	            // Create an Intent to launch an Activity for the tab (to be reused)
	            intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
	            // Local that shadows the pageCache field. With a current book it becomes
	            // buffetstorefeature and is also the tab id, so this tab does not equal feature
	            // and selecting it triggers the store-list setup.
	            String pageCache = "feature";
	            if (GlobalVariables.currentBook != null) {
	            	pageCache = "buffetstorefeature";
	            }
	            
	            intent.putExtra("pageCache", pageCache);
	            intent.putExtra("pageId", 0);
	            intent.putExtra("tabSection", "newentry");
	            intent.putExtra("pageName", "Feature");
	            
	            spec = tabHost.newTabSpec(pageCache);
	            
	            View mTabView = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
	    				getTabWidget(), false);
		    		
	    		mTabView.getLayoutParams().width = tabWidth; 
	    		// Outside NIP, custom tabs use a 42-unit base height, e.g. (int)(42×1.6)=67 px.
	    		mTabView.getLayoutParams().height = (int) (42 * layoutScale); 
		    		
		    	  ((ImageView) mTabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_feature);
		    	  ((ImageView) mTabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
		    	  ((ImageView) mTabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
		    	  
		    	  // Only the label depends on the current book here; the icon is the same in both
		    	  // cases.
		    	  if (GlobalVariables.currentBook != null) {
		    		  ((TextView) mTabView.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.storebundle_newentry_tab_label));
		    	  } else {
		    		  ((TextView) mTabView.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.feature_tab_label));
		    	  }
		    	  ((TextView) mTabView.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
		    	  if (!"one".equals("nwe")) {
		    	  ((TextView) mTabView.findViewById(R.id.tabindicator_title)).setTextColor(
		    			  this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
		    	  }
		    	  ((TextView) mTabView.findViewById(R.id.tabindicator_title)).setTextSize(18 * textScale);
	     		  spec.setIndicator(mTabView).setContent(intent);
        
	            tabHost.addTab(spec);
	        	
	        } 
	        GlobalVariables.logDebug();
	        // Needs no publisher or singletab feature and no current book; hidenewentry alone does
	        // not suppress this block.
	        if (!AppConfig.storeFeatures.contains("publisher") && !AppConfig.storeFeatures.contains("singletab") && GlobalVariables.currentBook == null) {
            
	        	// Search- or catalog-brand apps get a custom My List tab, plus a Category tab for
	        	// BS7; every other app gets only a plain Category tab.
	        	if (AppConfig.hasSearchBrand || AppConfig.hasCatalogBrand) {
        			intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
        			intent.putExtra("pageCache", "mylist");
        			intent.putExtra("pageId", 0);
        			intent.putExtra("pageName", "My List");
        			intent.putExtra("tabSection", "follow");
	            
	        		spec = tabHost.newTabSpec("mylist");
        		
	        		View mTabView2 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
	    				getTabWidget(), false);
		    		
		    		mTabView2.getLayoutParams().width = tabWidth; 
		    		mTabView2.getLayoutParams().height = (int) (42 * layoutScale); 
		    		
		    		((ImageView) mTabView2.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_follow);
		    		((ImageView) mTabView2.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
			    	((ImageView) mTabView2.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
			    	((TextView) mTabView2.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.mylist_tab_label));
			    	((TextView) mTabView2.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
			    	if (!"one".equals("nwe")) {
			    		((TextView) mTabView2.findViewById(R.id.tabindicator_title)).setTextColor(
			    				this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
			    	}
			    		
		    		((TextView) mTabView2.findViewById(R.id.tabindicator_title)).setTextSize(18 * textScale);
		    		spec.setIndicator(mTabView2).setContent(intent);
	            
	            tabHost.addTab(spec);
	            
	            // BS7 gets its Category tab only through this branch, i.e. only when one of the
	            // brand flags is set.
	            if ("BS7".equals(AppConfig.vendorCode)) {

                  intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
                  intent.putExtra("pageCache", "categoryRoot");
                  intent.putExtra("pageId", 0);
                  intent.putExtra("pageName", "Category");
                  intent.putExtra("tabSection", "Category");
                  // hideTabHost is added only to the category and publisher root intents.
                  intent.putExtra("hideTabHost", true);
                  
                  spec = tabHost.newTabSpec("categoryRoot");
                  
                  View mTabView3 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
		    				getTabWidget(), false);
			    		
			    		mTabView3.getLayoutParams().width = tabWidth; 
			    		mTabView3.getLayoutParams().height = (int) (42 * layoutScale); 
			    		
			    		((ImageView) mTabView3.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_category);
			    		((ImageView) mTabView3.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
				    	((ImageView) mTabView3.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
				    	((TextView) mTabView3.findViewById(R.id.tabindicator_title)).setText("Category");
				    	((TextView) mTabView3.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
				    	if (!"one".equals("nwe")) {
				    		((TextView) mTabView3.findViewById(R.id.tabindicator_title)).setTextColor(
				    				this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
				    	}
				    		
			    		((TextView) mTabView3.findViewById(R.id.tabindicator_title)).setTextSize(18 * textScale);
		
			    		spec.setIndicator(mTabView3).setContent(intent);
            		tabHost.addTab(spec);
	            }
	        	} else {

					// Apps with neither search nor catalog brand get only this Category tab here.
					intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
					intent.putExtra("pageCache", "categoryRoot");
	                intent.putExtra("pageId", 0);
	                intent.putExtra("pageName", "Category");
	                intent.putExtra("tabSection", "Category");
	                intent.putExtra("hideTabHost", true);
	            	
 		            // On API 11+ phones the platform indicator shows only the icon (label null);
 		            // older versions and tablets also show the text Category. These platform
 		            // indicators ignore tabWidth, layoutScale and tabTypeface.
 		            if (Build.VERSION.SDK_INT >= 11 && !GlobalVariables.isTablet(this)) {
	               spec = tabHost.newTabSpec("categoryRoot").setIndicator(null,
	            		   res.getDrawable(R.drawable.ic_tab_category)).setContent(intent);
 		            } else {
	               spec = tabHost.newTabSpec("categoryRoot").setIndicator("Category",
	                           res.getDrawable(R.drawable.ic_tab_category)).setContent(intent);
 		            }
 		   
 		            tabHost.addTab(spec);
	        	}     
	            
	        }
	       
            // Exactly one of three tabs follows: library gives Most Popular, else the AMC app code
            // gives a publishers or categories tab, else a best-seller tab.
            if (AppConfig.storeFeatures.contains("library")) {   
            	GlobalVariables.logDebug();
            	
            	String libraryPageCache = "popular";
            	
                intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
                intent.putExtra("pageCache", libraryPageCache);
                intent.putExtra("pageId", 0);
                intent.putExtra("tabSection", "popular");
                intent.putExtra("pageName", "Most Popular");
                	
	            // Same rule as the Category tab: icon only on API 11+ phones, icon and Most
	            // Popular text otherwise.
	            if (Build.VERSION.SDK_INT >= 11 && !GlobalVariables.isTablet(this)) {
 		                spec = tabHost.newTabSpec(libraryPageCache).setIndicator(null,
 		                			res.getDrawable(R.drawable.ic_tab_bestseller)).setContent(intent);
 		            } else {
 		                spec = tabHost.newTabSpec(libraryPageCache).setIndicator("Most Popular",
 		                           res.getDrawable(R.drawable.ic_tab_bestseller)).setContent(intent);
 		            }
 		   
 		            tabHost.addTab(spec);
            } else if ("AMC".equals(AppConfig.appCode)) {
	        
	    		intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
	    		String currentBrandTitle = "Publishers";
	            String currentTab = "publisherRoot";
	            int iconResId = R.drawable.ic_tab_publisher;
	            intent.putExtra("pageId", 0);
                intent.putExtra("tabSection", "all");
                String currentBrandTitle2 = "Publisher";
                // hasCategoryBrand switches tab id, icon and both titles, e.g. with it set the tab
                // id and pageCache are categoriesRoot, the label Categories and pageName
                // Categories & Publishers.
                if (AppConfig.hasCategoryBrand) {
    			   currentBrandTitle = "Categories";
    			   currentTab = "categoriesRoot";
	    				  iconResId = R.drawable.ic_tab_category;
	    				  currentBrandTitle2 = "Categories & Publishers";
                }
                intent.putExtra("pageName", currentBrandTitle2);
                intent.putExtra("pageCache", currentTab);
		        				         	
		    	spec = tabHost.newTabSpec(currentTab);
		    		
		    	View mTabView4 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
		    				getTabWidget(), false);
	    		
		    	mTabView4.getLayoutParams().width = tabWidth; 
		    	mTabView4.getLayoutParams().height = (int) (42 * layoutScale); 
	    		
		    	((ImageView) mTabView4.findViewById(R.id.tabindicator_icon)).setImageResource(iconResId);
		    	((ImageView) mTabView4.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
			    ((ImageView) mTabView4.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
				// In language mode 0 the title is the fixed literal string; any other mode shows
				// currentBrandTitle.
				if (GlobalVariables.getEffectiveLanguageMode() == 0) {
			    	((TextView) mTabView4.findViewById(R.id.tabindicator_title)).setText("\u0e2b\u0e21\u0e27\u0e14\u0e2b\u0e21\u0e39\u0e48");
				} else {
		    	((TextView) mTabView4.findViewById(R.id.tabindicator_title)).setText(currentBrandTitle);
				}
		    	((TextView) mTabView4.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
		    	if (!"one".equals("nwe")) {
		    	((TextView) mTabView4.findViewById(R.id.tabindicator_title)).setTextColor(
		    			this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
		    	}
		    	((TextView) mTabView4.findViewById(R.id.tabindicator_title)).setTextSize(18 * textScale);
	
		    	spec.setIndicator(mTabView4).setContent(intent); 
	    		tabHost.addTab(spec);
            } else {
            	GlobalVariables.logDebug();
	            intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
	            String bestSellerPageCache = "bestseller";
	            
	            // With a current book the best-seller data uses buffetstorebestseller, which is
	            // also the tab id.
	            if (GlobalVariables.currentBook != null) {
	            	bestSellerPageCache = "buffetstorebestseller";
	            }
	            intent.putExtra("pageCache", bestSellerPageCache);
	            intent.putExtra("pageId", 0);
	            intent.putExtra("tabSection", "hit");
	            intent.putExtra("pageName", "Best Seller");               
	            // Initialize a TabSpec for each tab and add it to the TabHost
	            spec = tabHost.newTabSpec(bestSellerPageCache);
	            
	            View mTabView5 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
	            		getTabWidget(), false);
	            
	            mTabView5.getLayoutParams().width = tabWidth; 
	            mTabView5.getLayoutParams().height = (int) (42 * layoutScale); 
	            
	            ((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_bestseller);
	            ((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
	            ((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
	            ((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.bestseller_tab_label));
	            ((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
	            if (!"one".equals("nwe")) {
	            ((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTextColor(
	            		this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
	            }
	            ((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTextSize(18.0f * textScale);
	            
	            spec.setIndicator(mTabView5).setContent(intent);	
	            
	            tabHost.addTab(spec);
	        }
	        
	        // Special stores add a Series tab after the tab chosen above, whatever else is
	        // configured.
	        if (AppConfig.isSpecialStore) {
	        	GlobalVariables.logDebug();

            // Create an Intent to launch an Activity for the tab (to be reused)
	            intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
	            // Local that shadows the pageCache field; series serves as both cache key and tab
	            // id.
	            String pageCache = "series";
	            
	            intent.putExtra("pageCache", pageCache);
	            intent.putExtra("pageId", 0);
	            intent.putExtra("tabSection", "hit");
	            intent.putExtra("pageName", "Series");
	            
	            spec = tabHost.newTabSpec(pageCache);
				    	
    		   View mTabView5 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
	    				getTabWidget(), false);
    		
    		   mTabView5.getLayoutParams().width = tabWidth; 
    		   mTabView5.getLayoutParams().height = (int) (42 * layoutScale); 
    			
    		   ((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_series);
    		   ((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
    		   ((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
    		   ((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.series_tab_label));
    		   ((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
    		   if (!"one".equals("nwe")) {
    			   ((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTextColor(
    					   this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
    		   }
    		   ((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTextSize(18.0f * textScale);
				    		   
    		   spec.setIndicator(mTabView5).setContent(intent);			
    		   tabHost.addTab(spec);	
	        }
	        
	        // Promotion needs no current book and hasOneBookstore; ASK gets a custom indicator,
	        // every other vendor the platform one.
	        if (GlobalVariables.currentBook == null && AppConfig.hasOneBookstore) {
	 			// Create an Intent to launch an Activity for the tab (to be reused)
	            intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
	            
	            intent.putExtra("pageCache", "promotion");
	            intent.putExtra("pageId", 0);
	            intent.putExtra("tabSection", "promotion");
	            intent.putExtra("pageName", "Promotion");
	            
	            // Initialize a TabSpec for each tab and add it to the TabHost
	            if ("ASK".equals(AppConfig.vendorCode)) {
			    	spec = tabHost.newTabSpec("promotion");
    					    		
    				View mTabView = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
    	    				getTabWidget(), false);
	    		
			    	mTabView.getLayoutParams().width = tabWidth; 
			    	mTabView.getLayoutParams().height = (int) (42 * layoutScale); 
	    		
			    	((ImageView) mTabView.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_promotion);
			    	((ImageView) mTabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
			    	((ImageView) mTabView.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
    	    		((TextView) mTabView.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.promotion_tab_label));
    	    		((TextView) mTabView.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
    	    		if (!"one".equals("nwe")) {
    	    		((TextView) mTabView.findViewById(R.id.tabindicator_title)).setTextColor(
    	    				this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
    	    		}
    	    		((TextView) mTabView.findViewById(R.id.tabindicator_title)).setTextSize(18 * textScale);
    	        	
     	    		spec.setIndicator(mTabView).setContent(intent);
    	        	tabHost.addTab(spec);
	            } else {  
	            	// Same icon-only rule for API 11+ phones as the other platform indicators.
	            	if (Build.VERSION.SDK_INT >= 11 && !GlobalVariables.isTablet(this)) {
			    		spec = tabHost.newTabSpec("promotion").setIndicator(null,
			            		res.getDrawable(R.drawable.ic_tab_promotion)).setContent(intent);
		            	tabHost.addTab(spec);
		            } else {
		            	spec = tabHost.newTabSpec("promotion").setIndicator("Promotion",
		                         res.getDrawable(R.drawable.ic_tab_promotion))
		                      .setContent(intent); 
		            	tabHost.addTab(spec);
		            }
	            }
	            
	        }
	        GlobalVariables.logDebug();
            
	        // && binds tighter than ||, so this reads (no publisher and no singletab) or
	        // hasCategoryBrand; a publisher store with hasCategoryBrand set still takes this
	        // branch instead of the showcategory and showpublisher one.
	        if (!AppConfig.storeFeatures.contains("publisher") && !AppConfig.storeFeatures.contains("singletab") || AppConfig.hasCategoryBrand) {
	    
				// For AMC this slot holds a best-seller tab; other apps get a publishers or
				// categories tab, mirroring the AMC choice made earlier.
				if ("AMC".equals(AppConfig.appCode)) {
					GlobalVariables.logDebug();
				
					intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
	            	String bestSellerPageCache = "bestseller";
		            
		            if (GlobalVariables.currentBook != null) {
		            	bestSellerPageCache = "buffetstorebestseller";
		            }
		            intent.putExtra("pageCache", bestSellerPageCache);
		            intent.putExtra("pageId", 0);
		            intent.putExtra("tabSection", "hit");
		            intent.putExtra("pageName", "Best Seller");               
		            // Initialize a TabSpec for each tab and add it to the TabHost
		            spec = tabHost.newTabSpec(bestSellerPageCache);
		            
		            View mTabView5 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
		            		getTabWidget(), false);
		            
		            mTabView5.getLayoutParams().width = tabWidth; 
		            mTabView5.getLayoutParams().height = (int) (42 * layoutScale); 
		            
		            ((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_bestseller);
		            ((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
		            ((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
		            ((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.bestseller_tab_label));
		            ((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
		            if (!"one".equals("nwe")) {
		            ((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTextColor(
		            		this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
		            }
		            ((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTextSize(18.0f * textScale);
		            
		            spec.setIndicator(mTabView5).setContent(intent);	
		            
		            tabHost.addTab(spec);
					
				} else {

		            intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
		            String currentTab = "publisherRoot";
		            int iconResId = R.drawable.ic_tab_publisher;
		            String tabLabel = "Publishers";
		            String tabTitle = "Publisher";
		            intent.putExtra("pageId", 0);
		            intent.putExtra("tabSection", "all");

		            View mTabView5;
		    		// Same switch as the AMC branch: with hasCategoryBrand the id is
		    		// categoriesRoot, label Categories, pageName Categories & Publishers; without
		    		// it publisherRoot, Publishers, Publisher.
		    		if (AppConfig.hasCategoryBrand) {
						currentTab = "categoriesRoot";
						iconResId = R.drawable.ic_tab_category;
						tabLabel = "Categories";
						tabTitle = "Categories & Publishers";
		            }
		  	      	intent.putExtra("pageCache", currentTab);
		  	    	intent.putExtra("pageName", tabTitle);

				    	spec = tabHost.newTabSpec(currentTab);
				    		
				    	mTabView5 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
				   	   				getTabWidget(), false);
			    		
				    	mTabView5.getLayoutParams().width = tabWidth; 
				    	mTabView5.getLayoutParams().height = (int) (42 * layoutScale); 
			    		
				    	((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).setImageResource(iconResId);
				    	((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
				    	((ImageView) mTabView5.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
						// Language mode 0 uses the fixed literal title; any other mode uses
						// tabLabel.
						if (GlobalVariables.getEffectiveLanguageMode() == 0) {
					    	((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setText("\u0e2b\u0e21\u0e27\u0e14\u0e2b\u0e21\u0e39\u0e48");
						} else {
							((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setText(tabLabel);
						}
						((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
						if (!"one".equals("nwe")) {
				    	((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTextColor(
				    	this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
				    	}
				    	((TextView) mTabView5.findViewById(R.id.tabindicator_title)).setTextSize(18 * textScale);
			
				    	spec.setIndicator(mTabView5).setContent(intent);
					    tabHost.addTab(spec);
				}
		            
	       } else {
	    	   // Reached only for publisher or singletab stores without hasCategoryBrand;
	    	   // showcategory and showpublisher each add one tab independently, so both, either or
	    	   // neither may appear.
	    	   if (AppConfig.storeFeatures.contains("showcategory")) {
	    		   intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
	    		   intent.putExtra("pageCache", "categoryRoot");
	    		   intent.putExtra("pageId", 0);
	    		   intent.putExtra("pageName", "Categories");
	    		   intent.putExtra("tabSection", "Category");
	    		   intent.putExtra("hideTabHost", true);
	    		   
	    		   spec = tabHost.newTabSpec("categoryRoot");
	    		   
	    		   View mTabView6 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
	    				   getTabWidget(), false);
	    		   
	    		   mTabView6.getLayoutParams().width = tabWidth; 
	    		   mTabView6.getLayoutParams().height = (int) (42 * layoutScale); 
	    		   
	    		   ((ImageView) mTabView6.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_category);
	    		   ((ImageView) mTabView6.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
	    		   ((ImageView) mTabView6.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
	    		   ((TextView) mTabView6.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.categories_tab_label));
	    		   ((TextView) mTabView6.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
	    		   if (!"one".equals("nwe")) {
	    			   ((TextView) mTabView6.findViewById(R.id.tabindicator_title)).setTextColor(
	    					   this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
	    		   }
	    		   ((TextView) mTabView6.findViewById(R.id.tabindicator_title)).setTextSize(18 * textScale);
	    		   
	    		   spec.setIndicator(mTabView6).setContent(intent);
	    		   tabHost.addTab(spec);
	    	   }
	    	   if (AppConfig.storeFeatures.contains("showpublisher")) {
	    		   intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
	    		   intent.putExtra("pageCache", "publisherRoot");
	    		   intent.putExtra("pageId", 0);
	    		   intent.putExtra("tabSection", "all");
	    		   // hideTabHost is true here, as on the category root tabs.
	    		   intent.putExtra("hideTabHost", true);
	    		   intent.putExtra("pageName", "Publishers");
	    		   
	    		   spec = tabHost.newTabSpec("publisherRoot");
	    		   
	    		   View mTabView7 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
	    				   getTabWidget(), false);
	    		   
	    		   mTabView7.getLayoutParams().width = tabWidth; 
	    		   mTabView7.getLayoutParams().height = (int) (42 * layoutScale); 
	    		   
	    		   ((ImageView) mTabView7.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_publisher);
	    		   ((ImageView) mTabView7.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
	    		   ((ImageView) mTabView7.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
	    		   // Language mode 0 uses the fixed literal title; any other mode uses Publishers.
	    		   if (GlobalVariables.getEffectiveLanguageMode() == 0) {
	    			   ((TextView) mTabView7.findViewById(R.id.tabindicator_title)).setText("\u0e2a\u0e33\u0e19\u0e31\u0e01\u0e1e\u0e34\u0e21\u0e1e\u0e4c");
	    		   } else {
	    			   ((TextView) mTabView7.findViewById(R.id.tabindicator_title)).setText("Publishers");
	    		   }
	    		   ((TextView) mTabView7.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
	    		   if (!"one".equals("nwe")) {
	    			   ((TextView) mTabView7.findViewById(R.id.tabindicator_title)).setTextColor(
	    					   this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
	    		   }
	    		   ((TextView) mTabView7.findViewById(R.id.tabindicator_title)).setTextSize(18 * textScale);
	    		   
	    		   spec.setIndicator(mTabView7).setContent(intent);
	    		   tabHost.addTab(spec);
	    	   }
	       }
	       
	       // Same camera and autofocus checks as the NIP branch, writing the same shared flags;
	       // here Scan is the last non-NIP tab.
	       if (GlobalVariables.currentBook == null && AppConfig.hasNoLibrary) {
            	PackageManager pm = this.getPackageManager();
            	
                // check if this device has autofocus
            	if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
                    // no auto focus available
            		GlobalVariables.showAsListDefault = false;
                } else {
                	GlobalVariables.showAsListDefault = true;
                }
                // check if this device has a camera
            	if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    GlobalVariables.isAutoSync = false;
                } else {
                	GlobalVariables.isAutoSync = true;
                }
           	
            	if (GlobalVariables.isAutoSync && GlobalVariables.showAsListDefault) {
	            		intent = new Intent().setClass(this, CameraTestActivity.class);
	            		intent.putExtra("pageCache", "scanRoot");
	    	            intent.putExtra("pageId", 0);
	    	            intent.putExtra("tabSection", "all");
	    	            intent.putExtra("pageName", "Scan");
	    	    		spec = tabHost.newTabSpec("scanRoot");
	    	    		
	    	    		View mTabView4 = LayoutInflater.from(this).inflate(R.layout.maintabview_tabindicator,
	    	    				getTabWidget(), false);
	    	    		
	    	    		mTabView4.getLayoutParams().width = tabWidth; 
	    	    		mTabView4.getLayoutParams().height = (int) (42 * layoutScale); 
	    	    		
			    		((ImageView) mTabView4.findViewById(R.id.tabindicator_icon)).setImageResource(R.drawable.ic_tab_camera);
			    		((ImageView) mTabView4.findViewById(R.id.tabindicator_icon)).getLayoutParams().width = (int) (24 * layoutScale);
			    		((ImageView) mTabView4.findViewById(R.id.tabindicator_icon)).getLayoutParams().height = (int) (24 * layoutScale);
			    		((TextView) mTabView4.findViewById(R.id.tabindicator_title)).setText(ActivityCompat21.a.b(R.string.scan_tab_label));
			    		((TextView) mTabView4.findViewById(R.id.tabindicator_title)).setTypeface(tabTypeface);
			    		if (!"one".equals("nwe")) {
			    		((TextView) mTabView4.findViewById(R.id.tabindicator_title)).setTextColor(
			    		this.getResources().getColorStateList(R.drawable.tabtabel_no_bg_textcolor_selector));
			    		}
			    		((TextView) mTabView4.findViewById(R.id.tabindicator_title)).setTextSize(18 * textScale);
	    	
	    	    		spec.setIndicator(mTabView4).setContent(intent);
					 	tabHost.addTab(spec);
            	}
	        }          
        }

        GlobalVariables.logDebug();
        // Selects the first tab added, whichever branch produced it. The listener is registered
        // only after this, so the initial selection does not reach onTabChanged.
        tabHost.setCurrentTab(0);
        
        // tabId is the string given to newTabSpec, e.g. feature, mylist or bestseller.
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                new StringBuilder("tabId = ").append(tabId);
                GlobalVariables.logDebug();
                
                // Prepare the store list once when leaving the feature tab
                if (!GlobalVariables.isStoreAsList() && !"feature".equals(tabId)) {
                	// Skipped while the store is shown as a list. Switching to the literal feature
                	// tab never calls it; switching to any other tab, including
                	// buffetstorefeature, does.
                	GlobalVariables.initStoreListOnce();
                }
            }
        });

        // Runs after every tab exists, because it loops over getTabCount and sizes the footer from
        // the fully built widget.
        refreshTabWidget();
        
    }
	
	@Override
	protected void onDestroy() {
		// Clears GlobalVariables session state before the superclass teardown; this also runs when
		// the activity is destroyed for a configuration change the manifest does not handle.
		GlobalVariables.resetSession();
		
		super.onDestroy();
	}
	
	 @Override
	 public void onResume() {
		 
	    // super.onResume runs first; the refresh below then reapplies styling and replaces the
	    // footer listener, which is why refreshTabWidget detaches the previous one.
	    super.onResume();
	 
	    new StringBuilder("TabActivity RESUME").append(getIntent().getExtras() != null)
	    		.append(getIntent().getBooleanExtra("isBackFromStore", false));
	    GlobalVariables.logDebug();
	    
	    refreshTabWidget();
	}
	
}
