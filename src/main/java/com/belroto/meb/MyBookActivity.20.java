package com.belroto.meb;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.facebook.UiLifecycleHelper;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.SortedMap;
import unnamed.AnalyticsTracker;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.BookPack;
import unnamed.CollectionItem;
import unnamed.Controller;
import unnamed.Theme;

public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener
{

	/** constant URL */
	final static String apiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	/** Hook for Facebook activity life cycle events */
	public UiLifecycleHelper facebookHelper;
	/** Book displayed in the list view (true) or in the grid view (false) */
	public boolean isListMode = false;
	public boolean autoRefresh = false;
	public ArrayList<CollectionItem> collections;
	public ArrayList<Book2> bookList, allBooks;
	public ArrayList<Book2> cloudBooks,cloudBooks2;	
	public TextView statusText;
	public static TextView statusText2;
	public EditText 	searchField;
	public ImageView 	clearSearchButton;
	public LinearLayout bottomBar;
	public RadioGroup sortGroup;
	public GridView bookGrid;
	public ListView bookListView;
	private ArrayList<Theme> themeList;
	private ImageButton focusButton;
	public Typeface typeface;
	public int selectedIndex;
	public Book2 selectedBook;
	public String sortOrder;
	public float density;
	public float textScale;
	public static int  currentCollectionId;
	public static final String[] shelfDeleteOptions = {"shelf","delete"};

	public static final String[] archiveDeleteOptions = {"archive","delete"};
	public static final String[] shelfArchiveDeleteOptions = {"shelf", "archive", "delete"};
	public static final String[] shelfCloudOptions = {"shelf","cloud"};
	public static final String[] cloudOptions = {"cloud"};
	
	public static final String[] 	menuLabels;
	public static final int[] 	menuIcons;
	public static final int[] bookTypes;
	public static boolean activityStarted;
	protected static int badThumbnailCount;
	protected TextView collectionTitleView;
	Dialog filterDialog;
	ArrayList<String> bookKeys;
	public boolean showShelf = true ;
	public boolean archiveMode = false;
	public int lastFirstVisible;
	public static boolean dualListEnabled;
	protected int scrollTarget;
	public HashMap<Integer, Integer> bookIdMap2;
	public boolean isEditMode;
	protected boolean isSyncing;	
	protected SortedMap<String, Integer> indexByName;
	public int columnCount;
	public int archiveCount;

    /* Context menu 
     * 0 = Cancel
     * 1 = Re-download / Continue borrowing
     * 2 = Move to Archive / Add to My Shelf
     * 3 = Delete, return or move this book to cloud
     * 4 = Buy this book
     * 5 = More from the author
     * */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	// The item id picks the action and the order argument picks the position. In the library
    	// branch Cancel is given order 4 so it always sorts last; elsewhere the running counter k
    	// keeps the insertion order.
    	super.onCreateContextMenu(menu, v, menuInfo);
    	int position = 0;
    	Book2 book;
    	// In edit mode no items are added, so the menu holds only what the superclass added.
    	if (! isEditMode)
    	{
        	// This cast needs the menu to be registered on the grid or the list, both
        	// AdapterViews.
        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;        	
	    	if (isListMode)
	    	{
	    		// Ignore positions beyond the item count
	    		if (info.position >= bookListView.getCount())
					return;
	    		position = info.position;
	    		book = (Book2)bookListView.getItemAtPosition(position);
	    	}
	    	else
	    	{
	    		// Ignore positions beyond the item count
	    		if (info.position >= bookGrid.getCount())
					return;
	    		position = info.position;
	    		book = (Book2)bookGrid.getItemAtPosition(position);
	    	}
	    	// selectedIndex stores the book id, not the list position. Later actions look the book
	    	// up by this id in GlobalVariables.bookMap.
	    	menu.setHeaderTitle(book.getTitle()); 
	    	selectedIndex = book.bookId;
	    	selectedBook = book;
	        boolean flagOn = AppConfig.isFlagOn;
	        // The selected id must have an entry in bookMap. A missing entry leaves mapBook null
	        // and the next line throws.
	        Book2 mapBook = GlobalVariables.bookMap.get(selectedIndex);
	        String productCode = mapBook.pin;
	    	if (AppConfig.storeFeatures.contains("library"))
	    	{
	    		if (archiveMode)
	    		{	
	    			menu.add(0, 2, 2, "Add this book to My Shelf");
	    			// All three labels share id 3, so the handler gets the same id whichever label
	    			// is shown. Expired product codes get a plain delete, an empty pin gets
	    			// account deletion, and any other book gets a return.
	    			if (isExpired(productCode))
	    				menu.add(0, 3, 3, "Delete this book");
	    			else
	    			if (mapBook.isPinEmpty())
	    				menu.add(0, 3, 3, "Delete this book from account");
	    			else
	    				menu.add(0, 3, 3, "Return this book");
	    			menu.add(0, 0, 4, "Cancel");
	    		}
	    		else
	    		{
	    			// Id 1 means "Continue borrowing" for an expired product code and
	    			// "Re-download" otherwise.
	    			if (isExpired(productCode))
	    				menu.add(0, 1, 1, "Continue borrowing this book");
	    			else   
	    				menu.add(0, 1, 1, "Re-download");
	    			menu.add(0, 2, 2, "Move this book to archive");
	    			if (isExpired(productCode))
	    				menu.add(0, 3, 3, "Delete this book");
	    			else if (mapBook.isPinEmpty())
	    				menu.add(0, 3, 3, "Delete this book from account");
	    			else
	    				menu.add(0, 3, 3, "Return this book");
	    			menu.add(0, 0, 4, "Cancel");
	    		}
	    	}
	    	else
	    	{
	    		if (archiveMode) {
	    			int k=0;
	    			menu.add(0, 2, k++, "Add this book to My Shelf");
	    			menu.add(0, 3, k++, "Delete this book from account");    			
	    			menu.add(0, 0, k++, "Cancel");
	    		}
	    		else {
	    			int k=0;	    			
	    			// "Buy" is offered only for books with opened set. Its order of 0 puts it
	    			// first.
	    			if(book.opened){
	    				menu.add(0, 4, k++, "Buy this book");
	    			}
	    			if(!AppConfig.hasMultiCatBuffet)
					{
						menu.add(0, 1, k++, "Re-download");
					}else
					{
						// With the multi-category buffet, re-download is hidden for expired
						// product codes and for books whose description is "promotion".
						if(!( isExpired(productCode) || "promotion".equals(book.description) ))
			    			menu.add(0, 1, k++, "Re-download");
					}	    			
	    			menu.add(0, 5, k++, "More from " + book.getAuthor());
	    			if (AppConfig.isAskOrOneBrand )
					{				
						// Id 3 means account deletion for opened books and "Move to Cloud" for the
						// rest.
						if( book.opened )
	    					menu.add(0, 3, k++, "Delete this book from account"); 
						else
   							menu.add(0, 3, k++, "Move to Cloud");	    					
					}
	    			else
	    			{
	    				menu.add(0, 2, k++, "Move this book to archive");
	    				menu.add(0, 3, k++, "Delete this book from account");	    				
					}
	    			menu.add(0, 0, k++, "Cancel");
	    					        			
	    		}
	    	}
    	}
    };
    

    /** Options menu 
     * 1 = Sign Out 
     * 2 = Sync My Shelf
     * */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		// Sync is added second, but its order of 0 lists it above Sign Out.
		menu.add(0, 1, 1, "Sign Out").setIcon(R.drawable.ic_menu_exit);
		menu.add(0, 2, 0, "Sync My Shelf").setIcon(android.R.drawable.ic_menu_rotate);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		switch (item.getItemId())
		{
			case 1:
				LogD("MyBookActivity", "Sign out menu selected");
				logout();
				break;
			case 2:
				LogD("MyBookActivity", "Sync My Shelf selected");
				syncMyBooks(true);
				break;
		}
		// True is returned for every item, including unhandled ids, so the selection is always
		// consumed.
		return true;
	}

	@Override
	public void onPause()
	{
		GlobalVariables.stubHookI();	
		this.isPaused = true;
		// The soft keyboard is hidden only while the search field is visible.
		if (searchField.getVisibility() == View.VISIBLE)
		{
			this.getApplicationContext();
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		}
		
		boolean flagOn = AppConfig.isFlagOn;
		this.updateTimeStamp((byte[]) null);
		super.onPause();
		if (this.facebookHelper != null)
			this.facebookHelper.onPause();
	}
	
	@Override
	public void onResume()
	{	
		this.isPaused = false;
		new StringBuilder().append(getClass().getName()).append(" ---- onResume syncingBook ").append(isSyncing);
		GlobalVariables.stubHookO();	
		updateButtonLabels();
		updateCollectionTitle();
		// The filter dialog is rebuilt on every resume. It takes the parent activity as its
		// context because this activity runs inside the tab host's LocalActivityManager.
		filterDialog = new Dialog(this.getParent());
		filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater layoutinflater = (LayoutInflater) this.getSystemService(
	        Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout dialogLayout = (LinearLayout) layoutinflater.inflate(R.layout.listviewdialoglayout,null, false);
		
		TextView tvDialogTitle = (TextView) dialogLayout.findViewById(R.id.listviewDialogTextView);
		final LinearLayout blankLayout = (LinearLayout) dialogLayout.findViewById(R.id.blanklayout);
		final ListView veewOne = (ListView) dialogLayout.findViewById(R.id.listviewDialogListView);

		dialogLayout.setBackgroundColor(Color.parseColor("#e5e5e5"));
		tvDialogTitle.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
		
		LayoutParams parms = (LayoutParams)blankLayout.getLayoutParams();
		// The side margins are 15% of getMinScreenDp, so 360 gives 54 on each side. The vertical
		// margin is 10 × density, which is 30 at density 3.
		int left = (int) (GlobalVariables.getMinScreenDp(this) * 0.15);
		int top = (int)(10 * density);
		int right = (int) (GlobalVariables.getMinScreenDp(this) * 0.15);
		int bottom = top;
		parms.setMargins(left, top, right, bottom);
		blankLayout.setVisibility(View.VISIBLE);
		
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		final TextView tv = new TextView(this);
		tv.setLayoutParams(params);
		tvDialogTitle.setTextSize(30 * textScale);
		LayoutParams parms1 = (LayoutParams) tvDialogTitle.getLayoutParams();
		// The title height is 40 × density, for example 80 px at density 2.
		parms1.height = (int) (40 * density);
		tvDialogTitle.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
		LayoutParams parms2 = (LayoutParams) tvDialogTitle.getLayoutParams();
		// The title gets zero margins so it spans the dialog edge to edge.
		left = 0;
		right = 0;
		top = 0;
		bottom = 0;
		parms2.setMargins(left, top, right, bottom);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER);
		tv.setPadding((int) (10*density), 5, 5, 5);
			
		final ListView otherView = new ListView(this);
		LayoutParams paramsListView = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		otherView.setLayoutParams(paramsListView);
		
		// The category header and list are appended below the book-type list that comes from the
		// layout.
		dialogLayout.addView(tv);
		dialogLayout.addView(otherView);		
		
		
		tvDialogTitle.setTypeface(typeface);
		tvDialogTitle.setTextColor(Color.WHITE);
		tv.setTypeface(typeface);
		tv.setTypeface(typeface);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(30 * textScale);
		LayoutParams parms3 = (LayoutParams) tv.getLayoutParams();
		parms3.height = (int) (40 * density);		
		// bookKeys is sorted in place on each resume and must be non-null here.
		Collections.sort(bookKeys);		
		// Language mode 0 shows the Thai labels; any other value shows English.
		if(GlobalVariables.getEffectiveLanguageMode() == 0)
		{
			tvDialogTitle.setText("การแสดงหนังสือ");
			tv.setText("หมวดหมู่");
		}else
		{
			tvDialogTitle.setText("Displayed Book");
			tv.setText("CATEGORIES");
		}

		// The four choices map in order to filter indexes 0 to 3, which is the position passed to
		// setFilterIndex.
		final String[] filterBook = {	ActivityCompat21.a.b(R.string.dialog_filterbook_text_show_all), 
										ActivityCompat21.a.b(R.string.dialog_filterbook_text_book), 
										ActivityCompat21.a.b(R.string.dialog_filterbook_text_magazine),
										ActivityCompat21.a.b(R.string.dialog_filterbook_text_sample)};
		
		final ChoiceAdapter adapter2 = new ChoiceAdapter(this, filterBook);		
		veewOne.setAdapter(adapter2);		
		veewOne.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,long id) {
				// The tapped row's position becomes the filter index. The books are redrawn before
				// the dialog closes.
				GlobalVariables.setFilterIndex(pos);
				drawBooks(false);
				filterDialog.dismiss();
			}
			
		});
		
		final CategoryAdapter adapter1 = new CategoryAdapter(this);
		otherView.setAdapter(adapter1);
		otherView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,long id) {
				// The previous pane filter is cleared before the new index is set, so only the
				// tapped category applies.
				GlobalVariables.clearePaneIndexFilter();
				GlobalVariables.setPaneIndex(pos);
				drawBooks(false);
				filterDialog.dismiss();
			}
			
		});
			
		filterDialog.setContentView(dialogLayout);
		
		// The vendor code selects the tab widget background.
		if( "ASK".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) )
		{
			GlobalVariables.mainTabActivity.tabHost.getTabWidget().setBackgroundColor(Color.WHITE);
			if("one".equals("nwe"))
				GlobalVariables.mainTabActivity.tabHost.getTabWidget().setBackgroundColor(Color.BLACK);
		}else if( "NIP".equals(AppConfig.vendorCode) )
		{
			GlobalVariables.mainTabActivity.tabHost.getTabWidget().setBackgroundColor(Color.WHITE);
		}
		
		if("one".equals("nwe"))
			statusText2.setText( GlobalVariables.userProfile.getDisplayName() + "'s Shelf" );
		
		if (searchField != null)
		{
			searchField.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
			// Keep the soft keyboard hidden
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		if (focusButton != null)
			focusButton.requestFocus();
		
		// The profile and the book map are loaded only when they are absent or empty.
		if (GlobalVariables.userProfile == null)
			GlobalVariables.loadUserProfile(this);
		if (GlobalVariables.bookMap == null || GlobalVariables.bookMap.isEmpty())
			loadBookMapFromDB();
		
		
		// E-ink readers keep their current mode instead of the profile's list mode.
		if (GlobalVariables.userProfile != null && ! AppConfig.isEinkReader)
			isListMode = GlobalVariables.userProfile.listMode;
		if (bookListView != null && bookGrid != null)
		{	
			// allBooks is copied from bookList only when the search text is empty, so a
			// search-filtered list never replaces the full list.
			if (bookList != null && searchField != null && "".equals(searchField.getText().toString()))
				allBooks = new ArrayList<Book2>(bookList);

			if (allBooks != null)
				updateBookView();
		}
		if (AppConfig.isCubNipAsk && themeList != null)
			this.prepareThemes();

		this.showMoveDialog();
		this.showManageDialog();
		this.updateSortIcon();
		this.updateTimeStamp((byte[]) null);
		this.clearCaches();

		this.processDownloadQueue();
		
		this.setupFilterSpinner();
		// super.onResume runs after all view setup, and the Facebook helper is resumed after it.
		super.onResume();
		if (this.facebookHelper != null)
			this.facebookHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// archiveMode is saved under the key "isInArchive".
		outState.putBoolean("isInArchive", archiveMode);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Each scroll records the first visible position and the number of visible items.
		columnCount = firstVisibleItem;
		archiveCount = visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AnalyticsTracker.getInstance().startSession(this);
	}
	
	@Override
    protected void onStop()
    {
        // The analytics session is stopped and the controller marked inactive before super.onStop.
        AnalyticsTracker.getInstance().stopSession(this);
        Controller.getInstance().state.setActive(false);
       	super.onStop();
	}

	/** Book sorting toggle button event */
	public void onToggleSort(View v)
	{
		// Tapping the already checked button re-checks it, so a sort button cannot be switched
		// off.
		if (sortGroup.getCheckedRadioButtonId() == v.getId())
			((ToggleButton)v).setChecked(true);
		else
		{
			sortGroup.check(v.getId());
			switch (v.getId())
			{
				case R.id.buttonRecent:
					// The value passed to setViewMode follows the button: Recent gives 0, Title
					// gives 1, Author gives 2.
					lastFirstVisible = 0;
					GlobalVariables.setViewMode(lastFirstVisible);
					setupFilterSpinner();
					drawBooks(false);
					break;
				case R.id.buttonTitle:
					lastFirstVisible = 1;
					GlobalVariables.setViewMode(lastFirstVisible);
					setupFilterSpinner();
					drawBooks(false);
					break;
				case R.id.buttonAuthor:
					lastFirstVisible = 2;
					GlobalVariables.setViewMode(lastFirstVisible);
					setupFilterSpinner();
					drawBooks(false);
					break;
				default:
					break;
			}
		}
	}


	/** Move the book to archive. */
	public final void moveBookToArchive()
	{
		LogD("MyBookActivity", "perform move book to archive");		
		
		if (GlobalVariables.userProfile == null)
			GlobalVariables.loadUserProfile(this);
		
		// The path is storageDir + user name + separator + selectedIndex. For book 42 and user "u"
		// that is storageDir + "u/42".
		final File bookDirectory = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + selectedIndex);
		
		// The directory is deleted in the background. The database and list updates then run in
		// onPostExecute on the UI thread, after the deletion has finished.
		new AsyncTask()
		{
			@Override
			protected void onPostExecute(Object result)
			{
				// Update the BookMap
				if (GlobalVariables.bookMap != null)
					if( GlobalVariables.bookMap.isEmpty() ){}
				
				SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String formatDateTime = format1.format(Calendar.getInstance().getTime());
				
				// Update LOCAL mybooks table
				new StringBuilder("Book id for move to archive : ").append(getBookIndex());
				GlobalVariables.stubHookI();	
				SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
				// A single book is updated when getBookIndex() is not -5 and there is no current
				// BookPack. Otherwise every book in the current pack is updated.
				if( getBookIndex() != -5  && getCurrentBookInfo() == null )
				{
					db.execSQL("UPDATE mybooks SET is_active = 0 , local_buy_date  = ? "+ 
							"WHERE user_name = ? AND book_id = " + getBookIndex() + ";",
							new Object[] { formatDateTime, GlobalVariables.userProfile.getUserName() });
					
					
				}
				else
				{
					// For pack ids 3 and 7 this builds "(3,7)"; an empty pack gives "()".
					String groupIds ="(";
					for(Book2 item : getCurrentBookInfo().books ) 
					{
						groupIds+=item.bookId+",";
					}
					
					if (groupIds.endsWith(",")) 
						groupIds = groupIds.substring(0, groupIds.length() - 1)+")";
					else 
						groupIds = groupIds+")";
					
					db.execSQL("UPDATE mybooks SET is_active = 0 , local_buy_date  = ? "+ 
							"WHERE user_name = ? AND book_id IN " + groupIds + ";",
							new Object[] { formatDateTime, GlobalVariables.userProfile.getUserName() });
				}
				
				// The database is closed before the in-memory books are updated.
				db.close();

				// Update the internal book reference
				if( getBookIndex() != -5  && getCurrentBookInfo() == null )
				{
					new StringBuilder("CheckUpdateLastOpenDate (2) moveBookToArchive ").append(GlobalVariables.bookMap.get(getBookIndex()).getTitle()).append(" : ").append(formatDateTime);
					GlobalVariables.stubHookL();
					if (GlobalVariables.bookMap.containsKey(getBookIndex()))
					{
						Book2 theBook = GlobalVariables.bookMap.get(getBookIndex());
						theBook.dirty = false;
						theBook.isSelected = false;
						theBook.setActiveFileType(formatDateTime);
						// In the archive view the archived book is added to the list and its
						// thumbnail requested. In the shelf view it is removed.
						if (getArchiveMode())
						{
							if (! bookList.contains(theBook))
								addBook(theBook);
							requestMissingThumbnail(theBook, false);
						}
						else if (bookList.contains(theBook))
							bookList.remove(theBook);
						// With dual lists on, the book also leaves the cloud list.
						if( dualListEnabled && cloudBooks != null )
						{
							if( cloudBooks.contains(theBook) )
								cloudBooks.remove(theBook);
						}
						// If needed, load the book from database manager
					} else
						loadBookFromDb(getBookIndex());
				}
				else
				{
					new StringBuilder("CheckUpdateLastOpenDate (1) moveBookToArchive ").append(getCurrentBookInfo().getTitle()).append(" : ").append(formatDateTime);
					GlobalVariables.stubHookL();
					BookPack pack = getCurrentBookInfo();
					for( Book2 theBook2 : pack.books ) 
					{
						if ( GlobalVariables.bookMap.containsKey(theBook2.bookId) )
						{
							Book2 theBook = GlobalVariables.bookMap.get(theBook2.bookId);
							theBook.dirty = false;
							theBook.isSelected = false;
							theBook.setActiveFileType(formatDateTime);
						}
						else
							loadBookFromDb(theBook2.bookId);
					}

					// Outside archive mode the pack is removed from bookList as a single entry.
					// The current group is cleared afterwards.
					if (!getArchiveMode() && bookList.contains(pack))
						bookList.remove(pack);
					
					setCurrentGroup(null);
				}
				
				// drawBooks(true) is used only when dual lists are on and the cloud list is empty.
				if (dualListEnabled && cloudBooks != null)
				{
					if (cloudBooks.size() == 0)
						drawBooks(true);
					else
						drawBooks(false);
				}
				else
					drawBooks(false);
							
								
				// The archive tab's activity, if it exists, is re-enabled after the move.
				MyBookActivity bookcase2 = (MyBookActivity) GlobalVariables.mainTabActivity.getLocalActivityManager().getActivity("archive");
				if(bookcase2!=null)
				   bookcase2.enable(true);
				
			}
			/** Execute in background to remove the book directory */
			@Override
			protected Object doInBackground(Object[] params)
			{
				if (bookDirectory.isDirectory())
				{
					// delete the directory
					boolean success = GlobalVariables.deleteDirectoryRecursive(bookDirectory);
					if (!success)
					{
						GlobalVariables.getMinScreenPixels(MyBookActivity.this);
					}
				}
				return null;
			}
		}.execute();	
	}
	
	/**
	 * Returns false for collection 0. Otherwise the collections are reloaded into a fresh list,
	 * and the method returns false when the static currentCollectionId equals any loaded id. The
	 * parameter is used only for the zero check.
	 */
	public final boolean isDeletableCollection(int currentCollection){
		collections = new ArrayList<CollectionItem>();
		if( currentCollection != 0 )
		{
			loadCollectionsFromDb();
			for( CollectionItem theCollection : collections )
			{
				new StringBuilder("delete? between collectionID = ").append(currentCollection).append(" AND collectionID = ").append(theCollection.id);
				GlobalVariables.stubHookI();
			    if(currentCollectionId == theCollection.id)
			    	return false;				
			}			
		}
		else
			return false;
		return true;
	}

	/** Move the book to My Shelf. */
	public final void moveBookToMyShelf()
	{
		LogD("MyBookActivity", "perform move book to my shelf");			
		// local_buy_date is written as "yyyy-MM-dd HH:mm:ss" in the default locale and time zone.
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formatDateTime = format1.format(Calendar.getInstance().getTime());
		// Load the local data base to the book map (in case it has not been done)
		if (GlobalVariables.bookMap == null || GlobalVariables.bookMap.isEmpty())
			loadBookMapFromDB();
		// Load the user profile
		if (GlobalVariables.userProfile == null)
			GlobalVariables.loadUserProfile(this);
		// Update LOCAL mybooks table
	    SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
	    // Restoring to the shelf sets is_active to 1 and resets collection_id to 0.
	    db.execSQL("UPDATE mybooks SET is_active = 1, collection_id = 0 , local_buy_date  = ? "+
	    			"WHERE user_name = ? AND book_id = " + selectedIndex + ";",
	    			new Object[] { formatDateTime, GlobalVariables.userProfile.getUserName() });
	    db.close();

	    // Update the internal book reference

		new StringBuilder("CheckUpdateLastOpenDate moveBookToMyShelf ").append(GlobalVariables.bookMap.get(selectedIndex).getTitle()).append(" : ").append(formatDateTime);
		GlobalVariables.stubHookL();
	    if (GlobalVariables.bookMap.containsKey(selectedIndex)) {
	    	
	    	Book2 theBook = GlobalVariables.bookMap.get(selectedIndex);
	    	theBook.isSelected = true;
	    	theBook.setActiveFileType(formatDateTime);
	    	// The archive view drops the restored book; the shelf view adds it and requests its
	    	// thumbnail.
	    	if (archiveMode) {
	    		if (bookList.contains(theBook))
					bookList.remove(theBook);
			} else {
				if (! bookList.contains(theBook))
					addBook(theBook);
				requestMissingThumbnail(theBook, false);
			}
		} else// If needed, load the book from database manager
			loadBookFromDb(selectedIndex);
	    
	    // Refresh the view
	    drawBooks(false);
	 
	    // The shelf tab's activity, if it exists, is told to show the shelf.
	    MyBookActivity bookcase = (MyBookActivity) GlobalVariables.mainTabActivity.getLocalActivityManager().getActivity("mybook");
		if(bookcase!=null)
		{			bookcase.showShelf = true;
	    	
		}
	}
	
	public final void confirmDeleteBook() {
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Deleting book confirmation");
		builder.setIcon(R.drawable.ic_meb);
		builder.setMessage("Are you sure that you want to delete this book?. \n\nคุณต้องการลบหนังสือเล่มนี้?");

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The deletion targets getBookIndex(), not selectedIndex.
				deleteBook(getBookIndex());
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}
	
	@Override
	public boolean requestDownlaodMissingThumbnail(Book2 theBook)
	{
		// This path passes true to requestMissingThumbnail, while the move methods pass false.
		return requestMissingThumbnail(theBook, true);
	}
	
	final class IdLabel
	{
	  int index;
	  String label;
	  
	  IdLabel(int index, String label)
	  {
	    this.index = index;
	    this.label = label;
	  }
	}
	
	final class ItemInfo
    {
    	int bookId;
    	String title;
    	String author;
    	String coverPath;

    	public ItemInfo(int bookId, String title,String author, String cover)
    	{
    		this.bookId = 0;
    		this.bookId = bookId;
    		this.title = title;
    		this.author = author;
    		this.coverPath = cover;
    	}
    }
	
	static final class StringPair
	{
	  final String key;
	  final String value;
	  
	  public StringPair(String key, String value)
	  {
	    this.key = key;
	    this.value = value;
	  }
	}
}
