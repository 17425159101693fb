package com.belroto.meb;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.util.ArrayList;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.CollectionItem;

/**
 * Book list screen whose move and manage dialogs route the selected book by option strings. A
 * currentCollectionId of 0 is treated as the shelf. That field is static, so every instance shares
 * it.
 */
public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener {

    /**
     * These literals are matched verbatim in the move dialog's click handler. Renaming one here
     * without changing the matching equals() checks leaves that option with no action.
     */
    public static final String[] shelfDeleteOptions = new String[]{"shelf","delete"};
    public static final String[] archiveDeleteOptions = new String[]{"archive","delete"};
    public static final String[] shelfArchiveDeleteOptions = new String[]{"shelf","archive","delete"};
    public static final String[] shelfCloudOptions = new String[]{"shelf","cloud"};
    public static final String[] cloudOptions = new String[]{"cloud"};
    public static final String[] menuOptions;
    public static final int[] menuIcons;
    public static final int[] bookTypes;
    public static int currentCollectionId;
    protected static int badThumbnailCount;
    public RadioGroup sortGroup;
    public Book2 selectedBook;
    public Dialog manageDialog;
    public Typeface typeface;
    MovingDialogAdapter bookAdapter;
    ManageDialogAdapter manageAdapter;
    public Dialog moveDialog;
    private BookListAdapter listAdapter;
    public ArrayList<Book2> bookList;
    public ArrayList<CollectionItem> collections;
    public SharedPreferences preferences;
    public boolean autoRefresh = false;
    public boolean showShelf = true;
    public boolean archiveMode = false;
    protected int itemIndex;
    public boolean isEditMode;
    public int collectionId;
    public float density;
    public float textScale;
    public boolean isCompact;

    final class IdLabel {
        int id;
        String label;

        IdLabel(int id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    static final class StringPair {
        final String key;
        final String value;

        public StringPair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

	public void showMoveDialog() {
		// The dialog is built on the parent activity's context. This needs the activity to be
		// embedded in a parent, because getParent() is null otherwise.
		moveDialog = new Dialog((Context) getParent());
		moveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
        LinearLayout dialogLayout = (LinearLayout)inflater.inflate(R.layout.listviewdialoglayout,null,false);
        TextView title = (TextView)dialogLayout.findViewById(R.id.listviewDialogTextView);
        LinearLayout separator = (LinearLayout)dialogLayout.findViewById(R.id.blanklayout);
        ListView lv = (ListView)dialogLayout.findViewById(R.id.listviewDialogListView);
        
        int borderColor = Color.parseColor("#e5e5e5");
        dialogLayout.setBackgroundColor(borderColor);

		// Side margins are 15% of the smaller screen dimension, e.g. 360 * 0.15 = 54. The result
		// goes straight into setMargins, which takes pixels.
		int left = (int)(GlobalVariables.getMinScreenDp(this)*0.15), right = (int)(GlobalVariables.getMinScreenDp(this)*0.15);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		TextView separatorText = new TextView(this);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		 ((LinearLayout.LayoutParams)separator.getLayoutParams()).setMargins(left, (int)(10*density), right, (int)(10*density));
		separator.setVisibility(View.VISIBLE);
		separatorText.setLayoutParams(params2);
		separatorText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		separatorText.setText("COLLECTIONS");
		separatorText.setVisibility(View.GONE);
		// Only the left padding scales with density; the other three sides are 5 raw pixels.
		separatorText.setPadding((int)(10*density), 5, 5, 5);//make like all  dialog title
		ListView collectionList = new ListView(this);
		collectionList.setLayoutParams(params);
		dialogLayout.addView(separatorText);
        dialogLayout.addView(collectionList);
        
        // Destinations
        if (archiveMode) {
            bookAdapter = new MovingDialogAdapter(this, shelfDeleteOptions);
        }
        else if (AppConfig.isAskOrOneBrand) {
        	// When the shelf is already current, brand builds offer only cloud, so a book can't be
        	// moved to the shelf it is on.
        	if (currentCollectionId == 0) {
        		// only cloud
        		bookAdapter = new MovingDialogAdapter(this, cloudOptions);
        	}
        	else {
        		// shelf + cloud
        		bookAdapter = new MovingDialogAdapter(this, shelfCloudOptions);
        	}
        }
        else {
        	new StringBuilder("currentCollectionIdUseforDrawBooks = ").append(currentCollectionId);
        	GlobalVariables.logInfo();
        	
	        if (currentCollectionId == 0 ) {
	        	//shelf
	            bookAdapter = new MovingDialogAdapter(this, archiveDeleteOptions);
	        }
	        else {
	            bookAdapter = new MovingDialogAdapter(this, shelfArchiveDeleteOptions);
	        }
	        
        }

        // The cloud and delete options both lead to confirmDelete(true) in the handler below.
        lv.setAdapter(bookAdapter);
        GlobalVariables.logInfo();
		// Collections have to be loaded before the size check below, which hides the header and
		// separator when there are none.
		loadCollectionsFromDb();

		if (collections.size() == 0) {
			separatorText.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}
		else {
			separatorText.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
		}

        // Collections Drop Down View
        listAdapter = new BookListAdapter(this);
        collectionList.setAdapter(listAdapter);
        // setOverScrollMode only exists from API 9, so calling it on older devices would fail at
        // runtime.
        if (Build.VERSION.SDK_INT > 8) {
        	lv.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        }
        // A transparent cache hint keeps the #e5e5e5 background visible while the list scrolls.
        lv.setCacheColorHint(0);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
            		final String item = bookAdapter.getItem(position);
            		new StringBuilder("destination ").append(item);
            		GlobalVariables.logDebug();

            		// "delete" and "cloud" both open the confirmation with moveToCloud true.
            		// "shelf" resets collectionId to 0 before applying sort order 1, and "archive"
            		// applies 0. Any other string falls through to dismiss with no action.
            		if (!"delete".equals(item) && !"cloud".equals(item)) {
            			if ("shelf".equals(item)) {
            				collectionId = 0;
            				applySortOrder(1);
            			}
            			else if ("archive".equals(item)) {
            				applySortOrder(0);
            			}
            		}
            		else {
            			confirmDelete(true);
            		}
            		 
            		 moveDialog.dismiss();
            }
        });
        collectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
            		// Tapping the collection that is already current does nothing, and the dialog
            		// stays open.
            		if (collections.get(position).id != currentCollectionId) {
		            	collectionId = collections.get(position).id;
	            		new StringBuilder("Choose ").append(collections.get(position).name).append(" At id = ").append(collectionId);
	            		GlobalVariables.logInfo();
	              		// Sort order 3 relies on collectionId having been set on the line above.
	              		applySortOrder(3);
	            		moveDialog.dismiss();
            		}
            }
        });
        title.setTypeface(typeface);
        title.setTextColor(Color.WHITE);
        separatorText.setTypeface(typeface);
        separatorText.setTextColor(Color.BLACK);

  		// Sizes scale with textScale and density. For example, with density 2.0 the title height
  		// is 80 px, or 100 px in archive mode.
  		title.setTextSize(25*textScale);
		LayoutParams type = (LinearLayout.LayoutParams) title.getLayoutParams();
		type.height = (int)(40*density);
		title.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));	
        ((LinearLayout.LayoutParams)title.getLayoutParams()).setMargins(0, 0, 0, 0);

		separatorText.setTextSize(30*textScale);										
		LayoutParams type2 = separatorText.getLayoutParams();
		type2.height = (int)(40*density);

		if (archiveMode) {
			updateButtonLabels();
			// Language mode 0 selects the alternate-language text. Any other mode uses English.
			if (GlobalVariables.getEffectiveLanguageMode() == 0) {
				title.setText("\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e01\u0e25\u0e31\u0e1a\u0e44\u0e1b\u0e22\u0e31\u0e07\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2b\u0e23\u0e37\u0e2d\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49");
			}
			else {
				title.setText("Add selected book back to My shelf or delete from this account");
			}
			type.height = (int)(50*density);
			// The window was created without a title bar, so the visible heading is the title
			// TextView, not this window title.
			moveDialog.setTitle("Move");
		}
		else {
			updateButtonLabels();
			// This text is always replaced by one of the language branches just below.
			title.setText("Move Book");

			moveDialog.setTitle("Move");
			if (GlobalVariables.getEffectiveLanguageMode() == 0) {
				title.setText("\u0e22\u0e49\u0e32\u0e22\u0e44\u0e1b");
				separatorText.setText("\u0e04\u0e2d\u0e25\u0e40\u0e25\u0e47\u0e04\u0e0a\u0e31\u0e48\u0e19");
			}
			else {
				title.setText("Move to");
				separatorText.setText("Collections");
			}

		}
	   
        // This only builds the dialog; it is never shown here.
        moveDialog.setContentView(dialogLayout);
	}

	/**
	 * The position is captured so that "Buy this Book" opens the details for the same entry.
	 * Cancel has no listener and just dismisses.
	 */
	public final void showCannotOpenDialog(final int position) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MyBookActivity.this);
	        builder.setTitle("Cannot Open Book");

	        builder.setIcon(R.drawable.ic_meb);
	       	builder.setMessage("Cannot Open Book. \n\n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e1b\u0e34\u0e14\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49 \u0e40\u0e19\u0e37\u0e48\u0e2d\u0e07\u0e08\u0e32\u0e01\u0e23\u0e30\u0e22\u0e30\u0e42\u0e1b\u0e23\u0e42\u0e21\u0e0a\u0e31\u0e48\u0e19\u0e44\u0e14\u0e49\u0e2a\u0e34\u0e49\u0e19\u0e2a\u0e38\u0e14\u0e25\u0e07\u0e41\u0e25\u0e49\u0e27 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e0b\u0e37\u0e49\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e40\u0e15\u0e47\u0e21\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e40\u0e1b\u0e34\u0e14\u0e2d\u0e48\u0e32\u0e19");
	       	
	       	builder.setPositiveButton("Buy this Book", 
	       	             new DialogInterface.OnClickListener() {
	       	          public void onClick(DialogInterface dialog, int which) {
	       	        	  getBookDetail(position);
	       	          }
	       	     });
	       	     
	       	     builder.setNegativeButton("Cancel", 
	       	             null);

	       	     builder.show();
	}

	public final void confirmDelete(final boolean moveToCloud) {
		// When offline, only an alert is shown. No confirmation is built and nothing is deleted.
		if(!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				showAlertMessage("No internet connection. Book cannot be deleted. \n \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2a\u0e31\u0e0d\u0e0d\u0e32\u0e13\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15");
			}
			else {
				showAlertMessage("No internet connection. Cannot delete this book");
			}
		}
		else {
			String ok = "Ok";
			String cancel = "Cancel";
	
			String msg;

			// The message names "archive" or "shelf" according to the current mode.
			msg ="Are you sure that you want to permanently delete this book? This action CANNOT be undone. \n\n\u0e01\u0e32\u0e23\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e08\u0e32\u0e01 " + (archiveMode ? "archive" : "shelf")
					+ " \u0e08\u0e30\u0e17\u0e33\u0e43\u0e2b\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2b\u0e32\u0e22\u0e44\u0e1b\u0e16\u0e32\u0e27\u0e23 \u0e41\u0e25\u0e30\u0e04\u0e38\u0e13\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e2d\u0e35\u0e01 \u0e41\u0e19\u0e48\u0e43\u0e08\u0e27\u0e48\u0e32\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49";
			String title =  "Permanently delete book confirmation";
			
			// Overrides are applied in order: the default text, then vendor "NIP", then the cloud
			// wording below. The cloud block does not reset cancel, so a "NIP" build keeps "No".
			if ("NIP".equals(AppConfig.vendorCode)) {
				cancel = "No";
				ok = "Yes";
				msg = "Are you sure that you want to permanently delete selected book(s)? " 
	    	        	+ "This action CANNOT be undone. \n\n "
	    	        	+ "\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e17\u0e35\u0e48\u0e08\u0e30\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2b\u0e23\u0e37\u0e2d\u0e44\u0e21\u0e48 \u0e40\u0e21\u0e37\u0e48\u0e2d\u0e25\u0e1a\u0e41\u0e25\u0e49\u0e27\u0e08\u0e30\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e44\u0e14\u0e49 ";
				title = "WARNING";
			}
			
			// && binds tighter than ||. The cloud wording is used when moveToCloud is set, or when
			// a selected book is unopened and its description isn't "promotion".
			if (AppConfig.isAskOrOneBrand && (moveToCloud 
				|| selectedBook != null && !selectedBook.opened 
					&& !"promotion".equals(selectedBook.description))) {
				ok = "Move to Cloud";	
				title = "Move to Cloud";
				msg = "Move to Cloud will delete selected book(s) in this device. You can restore purchased via My Cloud anytime.\n\n"
					+ "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e08\u0e30\u0e42\u0e14\u0e19\u0e25\u0e1a\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07 \u0e42\u0e14\u0e22\u0e40\u0e25\u0e48\u0e21\u0e17\u0e35\u0e48\u0e44\u0e21\u0e48\u0e43\u0e0a\u0e48 Sample \u0e08\u0e30\u0e16\u0e39\u0e01\u0e40\u0e01\u0e47\u0e1a\u0e44\u0e27\u0e49\u0e1a\u0e19 Cloud, \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e2d\u0e48\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e40\u0e2a\u0e21\u0e2d\u0e08\u0e32\u0e01\u0e40\u0e21\u0e19\u0e39 My Cloud"
					;
	        }
				 
	       	AlertDialog.Builder builder = new AlertDialog.Builder(MyBookActivity.this);

	       	builder.setTitle(title);
	       	builder.setIcon(R.drawable.ic_meb);
	       	builder.setMessage(msg);
	       	
	       	builder.setPositiveButton(ok, 
	       	      new DialogInterface.OnClickListener() {
	       	          public void onClick(DialogInterface dialog, int which) {
	       	        	  // The action depends on moveToCloud alone: sort order 2 when it is true,
	       	        	  // permanent deletion otherwise. It does not follow the button label.
	       	        	  if(moveToCloud){
	  	            		applySortOrder(2);
	       	        	  }else{
	       	        		  deleteBookPermanently();
	       	        	  }
	       	          }
	       		  }
	       	     );
	       	     
	       	     builder.setNegativeButton(cancel, null);
	
	       	     builder.show();
		}
	}

    public void showManageDialog() {
		// This uses the same parent-context requirement as showMoveDialog.
		manageDialog = new Dialog((Context) getParent());
		manageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
        LinearLayout dialogLayout = (LinearLayout)inflater.inflate(R.layout.listviewdialoglayout,null,false);
        TextView title = (TextView)dialogLayout.findViewById(R.id.listviewDialogTextView);
        ListView lv = (ListView)dialogLayout.findViewById(R.id.listviewDialogListView);
        
        int borderColor = Color.parseColor("#e5e5e5");
        dialogLayout.setBackgroundColor(borderColor);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
        manageAdapter =  new ManageDialogAdapter(this, menuOptions);
        lv.setAdapter(manageAdapter);
        if (Build.VERSION.SDK_INT > 8) {
        	lv.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        }
        lv.setCacheColorHint(0);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
            		final String item = manageAdapter.getItem(position);
            		new StringBuilder("destination ").append(item);
            		GlobalVariables.logDebug();

            		// "download" attaches adapters and "delete" detaches them. Every option,
            		// including any other string, then resets to compact, non-edit mode and
            		// refreshes the buttons before dismissing.
            		if ("download".equals(item)) {
						attachAdapters();
            		}
            		else if ("delete".equals(item)) {
						detachAdapters();
            		}
            		isCompact = true;
            		isEditMode = false;
        			refreshEditButtons();
            		 manageDialog.dismiss();
            
            }
        });
        title.setTypeface(typeface);
        title.setTextColor(Color.WHITE);
        title.setTextSize(25*textScale);
        LayoutParams type = (LinearLayout.LayoutParams) title.getLayoutParams();
		type.height = (int)(40*density);
		title.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
        ((LinearLayout.LayoutParams)title.getLayoutParams()).setMargins(0, 0, 0, 0);
		updateButtonLabels();
		title.setText("Manage book");
		
		manageDialog.setTitle("Manage book");
		// Language mode 0 selects the alternate-language title; otherwise the English title set
		// above stays.
		if (GlobalVariables.getEffectiveLanguageMode() == 0) {
			title.setText("\u0e08\u0e31\u0e14\u0e01\u0e32\u0e23\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d");
		}
		else {
			title.setText("Manage book");
		}
        
        // As with the move dialog, this builds the dialog but does not show it.
        manageDialog.setContentView(dialogLayout);
   }
}
