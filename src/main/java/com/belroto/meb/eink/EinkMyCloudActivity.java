/*
 * Shows the user's cloud books on e-ink devices as a paged grid instead of a scrolling one,
 * building on MyCloudActivity and reusing its book list, search and thumbnail queue. onCreate
 * sizes and wires the views, creates bookList, bookIdQueue and bookThumbnailPaths, then calls
 * loadBooks. drawBooks6 and updateAdapters then cut bookList down to the current page through
 * paginateBooks and updatePageLabel, and install a fresh BookGridAdapter2. currentPage is shared
 * by the on-screen arrow buttons and the hardware PAGE_UP/PAGE_DOWN keys, and each turn redraws
 * through drawBooks6. Layout changes are watched to tell when the soft keyboard opens or closes,
 * which shows the close button or reruns the search.
 */
package com.belroto.meb.eink;

import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MyCloudActivity;
import com.belroto.meb.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.BookGridAdapter2;
import unnamed.FontUtil;

/* 
 * E-ink My Cloud screen with a paged book grid.
 * 
 * */
public class EinkMyCloudActivity extends MyCloudActivity implements View.OnKeyListener {

	private TextView pageLabel;
	/**
	 * Phone page size; with the 3 grid columns set in onCreate this gives 2 full rows per page.
	 */
	private int itemsPerPage = 6;
	/**
	 * Tablet page size; with the 4 grid columns set in onCreate this gives 3 full rows per page.
	 */
	private int itemsPerPageTablet = 12;
	/**
	 * One-based page index; paginateBooks pulls it back to totalPages when the list shrinks.
	 */
	private int currentPage = 1;
	/**
	 * Stays 0 until the first paginateBooks call, which always sets it to at least 1.
	 */
	private int totalPages = 0;
	/**
	 * Number of books paginateBooks spreads over pages; drawBooks6 and updateAdapters set it from
	 * bookList before each pagination.
	 */
	private int visibleBookCount = 0;
	private int totalBookCount = 0;
	private ImageButton nextPageButton;
	private ImageButton previousPageButton;
	private ImageButton closeButton;
	/**
	 * Set by MyBookActivity after it moves books to the cloud; the next resume loads the list again
	 * from the first page, as reloadRequired does for the phone cloud tab.
	 */
	public boolean needsRefresh;
	private boolean pageTurnReady = true;//turning page is not allowed during this is false.
	private BookGridAdapter2 bookAdapter;
	/**
	 * A Handler made with no arguments binds to the looper of the thread that constructs the
	 * activity; onKey uses it for the page-turn delay.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Calls notifyDataSetChanged on whichever adapter is current when it runs; drawBooks6 posts it
	 * before it builds its new adapter.
	 */
	private Runnable uiUpdater;
	
	public EinkMyCloudActivity() {
		uiUpdater = new Runnable() {
			
			@Override
			public void run() {
				LogD("Check", "UIThread: UIUpdater notify date change.");
				if (bookAdapter != null)
					bookAdapter.notifyDataSetChanged();
				
			}
		};
	}
	
	/**
	 * Fills visibleBooks with the slice of bookList for currentPage and hiddenBooks with every
	 * book in bookList. The page count is the ceiling of visibleBookCount over the page size, and
	 * 1 when there are no books. Example on a tablet with 13 books: 13 % 12 is 1, so totalPages is
	 * 13 / 12 + 1 = 2; page 2 scans indexes 12 to 23, and only index 12 passes the i <
	 * visibleBookCount test.
	 */
	private void paginateBooks(ArrayList<Book2> visibleBooks, ArrayList<Book2> hiddenBooks) {
		
		//If E-Ink Tablet
		if (GlobalVariables.isTablet(this)) {
			//E Ink Paging Code
			
			//Number of Pages
			if (visibleBookCount != 0) {
				if (visibleBookCount % itemsPerPageTablet == 0) {
					totalPages = (visibleBookCount / itemsPerPageTablet);	
				} else {
					totalPages = (visibleBookCount / itemsPerPageTablet) + 1;
				}
			} else {
				totalPages = 1;
			}
			
			
			// Clamping here keeps the slice below inside the list after books are removed, e.g.
			// being on page 3 when only 2 pages remain.
			if (currentPage > totalPages && totalPages > 0) {
				currentPage = totalPages;
			}
			
			//Add Books to each page here
			if (visibleBookCount != 0) {
				// Page n covers indexes (n-1)*12 to n*12-1; the bounds test skips the empty tail
				// of the last page.
				for (int i= (currentPage*itemsPerPageTablet) - itemsPerPageTablet; i<(currentPage*itemsPerPageTablet); i++ ) {
					if (i<visibleBookCount && bookList.size() != 0)
						visibleBooks.add(bookList.get(i));
				}
			}
		} else {
			//If E-Ink Phone
			
			//Number of Pages
			if (visibleBookCount != 0) {
				if (visibleBookCount % itemsPerPage == 0) {
					totalPages = (visibleBookCount / itemsPerPage);	
				} else {
					totalPages = (visibleBookCount / itemsPerPage) + 1;
				}
			} else {
				totalPages = 1;
			}
			
			if (currentPage > totalPages) {
				currentPage = totalPages;
			}
			
			//Add Books to each page here
			if (visibleBookCount != 0) {
				for (int i= (currentPage*itemsPerPage) - itemsPerPage; i<(currentPage*itemsPerPage); i++ ) {
					if (i<visibleBookCount && bookList.size() != 0)
						visibleBooks.add(bookList.get(i));
				}
			}
		}
		
		// hiddenBooks always gets the whole list, whatever the page, and both lists go to the
		// adapter.
		for (int i = 0 ; i<bookList.size(); i++) {
			hiddenBooks.add(bookList.get(i));
		}
		
	}
	
	/**
	 * Picks the label text and arrow visibility from currentPage and totalPages, checked in order:
	 * first of several pages, any page but the last, last of several pages, then a single page.
	 * Example: page 2 of 3 fails the first test and passes currentPage != totalPages, so it shows
	 * "< 2/3 >" with both arrows. The null check covers calls made before onCreate has found the
	 * label.
	 */
	private void updatePageLabel() {
		// Hide left button if on page 1
		if (pageLabel != null) {
			if (currentPage == 1 && totalPages != 1) {
				pageLabel.setText("  " +currentPage + "/" + totalPages + " >");
				previousPageButton.setVisibility(View.INVISIBLE);
				nextPageButton.setVisibility(View.VISIBLE);
			} else if (currentPage != totalPages) {
				pageLabel.setText("< " +currentPage + "/" + totalPages + " >");
				previousPageButton.setVisibility(View.VISIBLE);
				nextPageButton.setVisibility(View.VISIBLE);
			} else if (currentPage == totalPages && totalPages != 1) {
				pageLabel.setText("< " +currentPage + "/" + totalPages + "  ");
				nextPageButton.setVisibility(View.INVISIBLE);
				previousPageButton.setVisibility(View.VISIBLE);
			} else if (totalPages == 1) {
				pageLabel.setText(" " +currentPage + "/" + totalPages + "  ");
				nextPageButton.setVisibility(View.INVISIBLE);
				previousPageButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void drawBooks6() {
		LogD("check", "draw book");
		LogD("Check", Thread.currentThread().getName() + " call drawBooks()");
		totalBookCount = bookList.size();
    	// visibleBookCount is kept only when it is exactly half of more than one book; in every
    	// other case it becomes the full count. Example: 5 of 10 stays 5, while 4 of 10 becomes
    	// 10.
    	if (visibleBookCount == (totalBookCount/2) &&  totalBookCount > 1){
    		visibleBookCount = totalBookCount/2;
    	} else {
    		visibleBookCount = totalBookCount;
    	}
    	
		prepareBookList();
    	
    	//Update UI in a UIThread
    	runOnUiThread(uiUpdater);
    	
    	// Both bulk buttons are enabled only with a connection and books shown; nothing here
    	// disables them again.
    	if (checkInternetConnection() && !noBooksShown) {
    		removeAllFreeButton.setEnabled(true);
    		restoreAllButton.setEnabled(true);
		}
    	
		ArrayList<Book2> visibleBooks = new ArrayList<Book2>();
		ArrayList<Book2> hiddenBooks = new ArrayList<Book2>();
		//Paginate Books
		paginateBooks(visibleBooks, hiddenBooks);
		
		updatePageLabel();
		//Pass VisibleBooks on Adapter
		//Here Books will be in previewMode = true;
		
		bookAdapter = new BookGridAdapter2(this, visibleBooks, hiddenBooks);
		bookAdapter.storeMode = true;
		bookGridView.setAdapter(bookAdapter);
        bookGridView.requestFocus();
		// A tap opens the context menu, which works because onCreate and switchListGridView
		// register the grid for it.
		bookGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {				
				//context menu opened
				openContextMenu(v);
			}
		});
				
		// Queues every book whose thumbnail file is missing and that is not already queued. Keys
		// come from the rising thumbnailCounter, so the TreeMap keeps books in the order they were
		// found; containsValue stops a second redraw from queueing the same book twice.
		for (Book2 book : bookList) {
			String thumbPath = AppConfig.getThumbnailDir() + String.valueOf(book.bookId) + ".jpgmeb";
			File file = new File(thumbPath);

			if (!file.exists() && !bookIdQueue.containsValue(book.bookId)) {
        		thumbnailCounter = thumbnailCounter + 1;
        		LogD("check", "thumbnail not found!: " + book.bookId + " adding to queue in " + thumbnailCounter);
        		bookIdQueue.put(new Integer(thumbnailCounter), book.bookId);
        		this.bookThumbnailPaths.put(book.bookId, thumbPath);        		
        	}
		}
		
		// Runs after the queue has been filled, so it sees every book found missing in the loop
		// above.
		fetchBookThumbnailLink();
	}
	
	
    
	@Override
	public void updateAdapters() {
		//clear list and redraw books.
		ArrayList<Book2> visibleBooks = new ArrayList<Book2>();
		ArrayList<Book2> hiddenBooks = new ArrayList<Book2>();
		totalBookCount = bookList.size();
    	if (visibleBookCount == (totalBookCount/2) &&  totalBookCount > 1){
    		visibleBookCount = totalBookCount/2;
    	} else {
    		visibleBookCount = totalBookCount;
    	}
		paginateBooks(visibleBooks, hiddenBooks);
		updatePageLabel();
		
		//Pass VisibleBooks on Adapter
		//Pass hiddenBooks for later use
		//Here Books will be in previewMode = true;
		bookAdapter = new BookGridAdapter2(this, visibleBooks, hiddenBooks);
		bookAdapter.storeMode = true;
		bookGridView.setAdapter(bookAdapter);
	}
	
	@Override
	public void switchListGridView() {
		if (bookGridView != null) {
			bookGridView.setBackgroundResource(R.drawable.list_selector_normal);
			registerForContextMenu(bookGridView);
			
			bookGridView.setVisibility(View.VISIBLE);
			drawBooks6();
		}
		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        if (GlobalVariables.isTablet(this)) {
        	setContentView(R.layout.einklayouttablet);
        } else {
        	setContentView(R.layout.einklayout);
        }
        
        if (GlobalVariables.userProfile == null) {
			LogD("MyBookActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
		}
        
        // Tablets take 80 percent of the width-based scale, so a 175-unit button that would be 175
        // * s px wide on a phone is 140 * s px.
        float scaleFactor = 1.0f;
        if (GlobalVariables.isTablet(this)) {
        	scaleFactor = 0.8f;
        }
        
        scaleDensity = GlobalVariables.dpToPx(1.0f, this);
        scaleLayout = FontUtil.getWidthScale(1.0f, this)*scaleDensity*scaleFactor;
        FontUtil.getSmallDensityScale(1, this);
        textScale = FontUtil.getDensityScale(1, this)*scaleLayout;
		typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
		
		searchEditText = (EditText)findViewById(R.id.searchMyBookEditText);
	    searchLayout = (LinearLayout)findViewById(R.id.searchMyBookLayout);
	    shelfTitleLabel = (TextView)findViewById(R.id.myshelfTextLabel);
		
	    View syncMyShelfBookButton = findViewById(R.id.syncMybookButton);
	    syncMyShelfBookButton.setVisibility(View.GONE);
		
	    myCloudMenuBar = (LinearLayout)findViewById(R.id.myCloudMenuBar);
	    // Sizes are design units multiplied by scaleLayout; text sizes use textScale instead.
	    myCloudMenuBar.getLayoutParams().width = (int)(380 * scaleLayout);
	    myCloudMenuBar.getLayoutParams().height = (int)(35 * scaleLayout);
	    myCloudMenuBar.setPadding(0, (int) (5*scaleLayout) , 0, 0);
	    
	    restoreAllButton = (Button)findViewById(R.id.myCloudButtonRestoreAll);
	    restoreAllButton.getLayoutParams().width = (int)(175 * scaleLayout);
	    restoreAllButton.getLayoutParams().height = (int)(26 * scaleLayout);
	    restoreAllButton.setTextSize(22 * textScale);
	    restoreAllButton.setTypeface(typeface);
	    
		removeAllFreeButton = (Button)findViewById(R.id.myCloudButtonRemoveAllFree);
	    removeAllFreeButton.getLayoutParams().width = (int)(185 * scaleLayout);
	    removeAllFreeButton.getLayoutParams().height = (int)(26 * scaleLayout);
	    removeAllFreeButton.setTextSize(22 * textScale);
	    removeAllFreeButton.setTypeface(typeface);
	    
	    //Make sure nextButton and previousbutton are changed here to match.
	    previousPageButton = (ImageButton)findViewById(R.id.previousPageButton);
	    // The page arrows, page label and close button use the scales of
	    // GlobalVariables.mainTabActivity, so that object must already be set when this screen is
	    // created.
	    previousPageButton.getLayoutParams().height = (int)(40 * GlobalVariables.mainTabActivity.scale);
	    previousPageButton.getLayoutParams().width = (int)(40 * GlobalVariables.mainTabActivity.scale);
	    //Make sure nextButton and previousbutton are changed here to match.
	    nextPageButton = (ImageButton)findViewById(R.id.nextPageButton);
	    nextPageButton.getLayoutParams().height = (int)(40 * GlobalVariables.mainTabActivity.scale);
	    nextPageButton.getLayoutParams().width = (int)(40 * GlobalVariables.mainTabActivity.scale);
	    
	    //Make sure this is changed here to match
	    pageLabel = (TextView)findViewById(R.id.currentPageTextNumber);
	    pageLabel.setTextSize(28 * GlobalVariables.mainTabActivity.smallTextScale);
	    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pageLabel.getLayoutParams();
	    // The negative bottom margin lowers the page label by 15 scaled units inside its
	    // FrameLayout.
	    params.setMargins(0, 0, 0, (int)(-15*scaleLayout));
	    
	    
	    closeButton = (ImageButton)findViewById(R.id.closeButton);
	    closeButton.getLayoutParams().height = (int)(15 * GlobalVariables.mainTabActivity.scale);
	    closeButton.getLayoutParams().width = (int)(15 * GlobalVariables.mainTabActivity.scale);
	    LinearLayout.LayoutParams closeButtonParam = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
	    closeButtonParam.setMargins((int)(3 * scaleLayout), 0, 0, 0);
	    
	    // Language mode 0 replaces both button labels with Thai text.
	    if (GlobalVariables.getEffectiveLanguageMode() == 0) {
			restoreAllButton.setText("รีสโตร์มาชั้นหนังสือทั้งหมด");
			removeAllFreeButton.setText("ลบหนังสือฟรีทั้งหมด");
		}
	    
		bookGridView = (GridView)findViewById(R.id.bookGridView);
		
		emptyTextView = (TextView)findViewById(R.id.bookEmptyTextView);
		emptyTextView.setTypeface(typeface);
		emptyTextView.setTextColor(Color.BLACK);
	    searchEditText.setFocusable(true);
		searchEditText.setTypeface(typeface);
		searchEditText.getLayoutParams().height = (int)(26 * scaleLayout);
		searchEditText.setTextSize(26 * textScale);
		searchEditText.clearFocus();
	    
		
	    // Hides the keyboard now and asks the window to keep it hidden when the screen opens.
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
        
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            // The event is null for plain IME actions, so the Enter check is guarded; either
	            // the search action or Enter runs the same path.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH||(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            	getApplicationContext();
	            	imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	            	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	            	GlobalVariables.onSearchAction();
	                // A search runs only when the text differs from searchFilter or reloadRequired
	                // is set.
	                if (!searchEditText.getText().toString().equals(searchFilter) || reloadRequired) {
	                	searchBooks(searchEditText.getText().toString());
					}
	                handled = true;
	            }
	            
	            return handled;
	        }
	    });
	    
	    final View rootView = findViewById(R.id.rootLayout);
	    
	    rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	        	Rect r = new Rect();
	            rootView.getWindowVisibleDisplayFrame(r);
	            int screenHeight = rootView.getRootView().getHeight();
	            
	            // r.bottom is the position above soft keypad or device button. 
	            // if keypad is shown, the r.bottom is smaller than that before. 
	            int keypadHeight = screenHeight - (r.bottom - r.top);
	            if (keypadHeight > 100) {
	            	//Keyboard visible
	            	keyboardShown = true;
	            	closeButton.setVisibility(View.VISIBLE);
	            } else if (keyboardShown){
	            	//Keyboard closed
	            	keyboardShown = false;
	            	// Search runs only when the text differs from searchFilter or reloadRequired is
	            	// set, so closing the keyboard without edits does not repeat a search.
	            	if (!searchEditText.getText().toString().equals(searchFilter) || reloadRequired) {
	                	searchBooks(searchEditText.getText().toString());
					}
	            } else {
	            	closeButton.setVisibility(View.INVISIBLE);
	            	new StringBuilder("heightDiff ").append(keypadHeight);
	            	GlobalVariables.onKeyboardHidden();
	            }
	        }
	    });
		
		headerMenuBar = (LinearLayout)findViewById(R.id.headerMenuBar);
		headerMenuBar.setVisibility(View.VISIBLE);
		editMenuBar = (LinearLayout)findViewById(R.id.editMenuBar);
		editMenuBar.setVisibility(View.GONE);
		
		// Sets the label before any books are drawn, while totalPages is still 0, so only the
		// first test can match here.
		if (currentPage == 1 && totalPages != 1) {
			pageLabel.setText("  " +currentPage + "/" + totalPages + " >");
			previousPageButton.setVisibility(View.INVISIBLE);
			nextPageButton.setVisibility(View.VISIBLE);
		} else if (totalPages == 1){
			pageLabel.setText(" " +currentPage + "/" + totalPages + "  ");
			nextPageButton.setVisibility(View.INVISIBLE);
			previousPageButton.setVisibility(View.INVISIBLE);
		}
		
		nextPageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops at the last page; drawBooks6 paginates and relabels for the new page.
				if (currentPage != totalPages) {
					currentPage++;
					drawBooks6();
				}
				
			}
		}
		);
		
		previousPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentPage != 1) {
					currentPage--;
					drawBooks6();
				}
				
			}
		}
		);
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The keyboard is closed with the focused view's window token, so nothing happens
				// to it when no view has focus.
				View curView = getCurrentFocus();
				if( curView != null) {
	                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(curView.getWindowToken(), 0);
				}
				closeButton.setVisibility(View.INVISIBLE);
				
			}
		}
		);
		
		if (GlobalVariables.isTablet(this)) {
			// Four columns by 12 items per page on tablets, and three columns by 6 on phones, give
			// whole rows.
			bookGridView.setNumColumns(4);
		} else {
			bookGridView.setNumColumns(3);
		}
		((FrameLayout.LayoutParams) bookGridView.getLayoutParams()).setMargins((int)(20 * GlobalVariables.mainTabActivity.scale), (int)(7 * GlobalVariables.mainTabActivity.scale), (int)(20 * GlobalVariables.mainTabActivity.scale), 0);
		
		//add Listener
		restoreAllButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAlertDialog("Confirm restore all books to My Shelf", "Are you sure that you want to restore all books to My Shelf?\n " +
								"คุณต้องการที่จะกู้หนังสือทั้งหมดกลับมาที่ My Shelf หรือไม่", "Restore All", 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int arg1) {
										// Passes -1, which this call uses for every book, and
										// closes the dialog after the restore call returns.
										userRestoreDeletedBook(-1); //-1 All books
										dialog.dismiss();
									}//onClick
								},
								null,null,
								"Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int arg1) {
										dialog.dismiss();
									}//onClick
								});
					}
				}
			);
		
		removeAllFreeButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAlertDialog("Confirm delete all free books from My Cloud",
								"คุณต้องการที่จะลบหนังสือฟรีทั้งหมดออกจาก My Cloud หรือไม่",
								"Delete Forever",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int arg1) {
										//Delete All free books
										removeAllFreeBooks();
										dialog.dismiss();
									}
								},
								null, null,
								"Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int arg1) {
										dialog.dismiss();
									}
								});
						
					}
				}
			);
		
		myCloudMenuBar.setVisibility(View.VISIBLE);
		
		
		RelativeLayout sortLayout = (RelativeLayout)findViewById(R.id.sortLayout);
		RelativeLayout filterLayout = (RelativeLayout)findViewById(R.id.filterLayout);
		RelativeLayout toggleLayout = (RelativeLayout)findViewById(R.id.toggleSortLayout);
		// Sort, filter and sort-toggle controls are hidden on this screen.
		sortLayout.setVisibility(View.GONE);
		filterLayout.setVisibility(View.GONE);
		toggleLayout.setVisibility(View.GONE);
		
		// Vendor codes "ASK" and "CUB" swap the empty-list text view for a centred, fixed-size
		// background image.
		if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode)) {
			//Set image if needed.
			emptyTextView.setBackgroundResource(R.drawable.nobook_bg);
			emptyTextView.setGravity(Gravity.CENTER);
			emptyTextView.setPadding((int)(60 * GlobalVariables.mainTabActivity.scale), 0, (int)(60 * GlobalVariables.mainTabActivity.scale), 0);
			emptyTextView.setTextSize(20 * GlobalVariables.mainTabActivity.smallTextScale);
			emptyTextView.getLayoutParams().height = (int)(240 * GlobalVariables.mainTabActivity.scale);
			emptyTextView.getLayoutParams().width = (int)(360 * GlobalVariables.mainTabActivity.scale);
		}
		
		if ("ONE".equals(AppConfig.appCode)) {
			// Reads userProfile, which the earlier loadUserProfile call fills when it was null.
			shelfTitleLabel.setText(GlobalVariables.userProfile.getDisplayName() + "'s Shelf");
			shelfTitleLabel.setTextSize(28 * GlobalVariables.mainTabActivity.smallTextScale);
			shelfTitleLabel.setTextColor(this.getResources().getColor(R.color.app_theme_main_text_color));
			shelfTitleLabel.setTypeface(typeface);
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			// Set the cache color to @android:color/transparent, which is the default color.
			bookGridView.setCacheColorHint(0x00000000);
			
			// On versions before Honeycomb the grid also turns off its scrolling cache.
			bookGridView.setScrollingCacheEnabled(false);
		}
		
		bookGridView.setBackgroundResource(R.drawable.list_selector_normal);
		// Routes hardware keys from the grid to onKey for page turning.
		bookGridView.setOnKeyListener(this);
		
		
		registerForContextMenu(bookGridView);
		bookGridView.setVisibility(View.VISIBLE);
		
		// This screen runs inside a TabActivity, so its parent is cast to one.
		tabActivity = (TabActivity)this.getParent();
		// These collections must exist before loadBooks, because drawBooks5 reads bookList,
		// bookIdQueue and bookThumbnailPaths.
		bookList = new ArrayList<Book2>();
		bookIdQueue = new TreeMap<Integer, Integer>();
		bookThumbnailPaths  = new HashMap<Integer, String>();
		
		loadBooks();
    }
    

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            // The flag is cleared first, so one request causes exactly one reload.
            needsRefresh = false;
            // A null filter makes searchBooks start over (reloadBooks) instead of loading more.
            String filter = searchFilter;
            searchFilter = null;
            searchBooks(filter);
        }
    }

    @Override
    public boolean onKey(View v, int keycode, KeyEvent event) {
    	if(event.getAction() == KeyEvent.ACTION_UP) {
    		switch (keycode)
    		{
        		case KeyEvent.KEYCODE_PAGE_UP:
        			if (currentPage != 1 && pageTurnReady) {
        				currentPage--;
        				drawBooks6();
        				pageTurnReady = false;
        			}
        			//Set Delay for page turn;
        			uiHandler.postDelayed(new Runnable() {
        				
						@Override
						public void run() {
							pageTurnReady = true;
						}
					}, 700);			
        			
        			return true; 	
        		case KeyEvent.KEYCODE_PAGE_DOWN:
        			if (currentPage != totalPages && pageTurnReady) {
        				currentPage++;
        				drawBooks6();				
        				pageTurnReady = false;
        			}
        				
        			//Set Delay for page turn;
        			uiHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							pageTurnReady = true;
						}
					}, 700);
        			return true;
    		}
    		
    	}
    	
    	// Every other key goes on to the grid's and the activity's own key handling.
    	return false;
    }
    
}
