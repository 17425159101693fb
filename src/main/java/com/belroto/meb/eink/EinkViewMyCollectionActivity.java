/*
 * Shows the signed-in user's collections as a paged list sized for an e-ink screen. The user can
 * pick a collection or their shelf, or create, rename and delete collections, and the choice goes
 * back to the caller through setResult. onCreate builds the whole layout in code, then
 * loadCollections reads the user's rows from SQLite into collections2 and copies the current page
 * into the inherited collections list, which CollectionAdapter renders. Flings, page-up/page-down
 * keys and the seek bar change currentPage and call refreshPage, which recomputes the page slice
 * and resets the adapter. The dialog from showCollectionDialog and the row buttons write through
 * the inherited insert, rename and delete helpers and then reload.
 */
package com.belroto.meb.eink;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.ViewMyCollectionActivity;

import java.util.ArrayList;

import unnamed.AppConfig;
import unnamed.CollectionItem;
import unnamed.FontUtil;

public class EinkViewMyCollectionActivity extends ViewMyCollectionActivity implements GestureDetector.OnGestureListener, View.OnKeyListener {
	private View.OnTouchListener touchListener;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	/**
	 * The single adapter for the list; after each data change it is set on the list again rather
	 * than replaced.
	 */
	CollectionAdapter adapter2;
	/**
	 * Regular font loaded once in onCreate from FontUtil.regularFontPath and applied to the
	 * labels, the dialog header and the rows.
	 */
	Typeface typeface;
	private LinearLayout shelfLayout;
	/**
	 * Rows shown per page; it starts at 5 and is recomputed in turnPage from the list's measured
	 * height, so it keeps 5 until the first page turn.
	 */
	private int itemsPerPage = 5;
	/**
	 * Ceiling of collections2.size() / itemsPerPage; refreshPage recomputes it only for a
	 * non-empty list and loadCollections only for more than one page, otherwise it keeps its last
	 * value.
	 */
	private int pageCount = 1;
	/** When the page is first loaded the page will go to currentPage */
	private int currentPage = 1;
	/** Saves the number of pages from before, so when checking, we can see whether number of pages increases or not */
	private int previousPageCount = 1;
	SeekBar seekBar;
	/** Whether the collections span more than one page, so the seekbar is shown */
	boolean paginated = false;
	/** A variable to check whether the page turns forward or backward, since we're using Key Events */
	private boolean forward = true;
	/**
	 * Every collection of the user in cursor order; the inherited collections list holds only the
	 * slice for currentPage, or is this same list when everything fits on one page.
	 */
	private ArrayList<CollectionItem> collections2;
	
	/** forward = whether the page is turning forward or not. If it's true then go forward, if it's false then go backward */
	private void turnPage(boolean forward){
		// Paging only happens with more than one page's worth of items; with 5 or fewer items at 5
		// per page, a fling or key does nothing.
		if(collections2.size()>itemsPerPage){
			if(forward){
				currentPage = ++currentPage;
			}
			else{
				currentPage = --currentPage;
			}
			// Rows that fit come from the measured list height: e.g. a 600 px list with a 10 px
			// divider and 110 px rows gives 600/120 = 5. itemHeight is whatever the adapter's last
			// getView recorded.
			itemsPerPage = listView.getHeight()/(listView.getDividerHeight()+adapter2.itemHeight);
			refreshPage();
			// Syncs the 0-based seek bar to the 1-based page; when the progress changes, the bar's
			// listener also sets currentPage and calls refreshPage again.
			seekBar.setProgress(currentPage-1);
		}
	}
	
	/**
	 * Recomputes pageCount from collections2 and fills collections with the slice for currentPage;
	 * called by turnPage and the seek bar listener.
	 */
	@SuppressWarnings("static-access")
	private void refreshPage(){
		// currentPage is held within 1..pageCount, so turning back from page 1 or past the last
		// page stays on the edge page.
		if(currentPage<=0){
			currentPage = 1;
		}
		// A fresh list is built instead of clearing the old one, because when everything fit on
		// one page collections was the same object as collections2 and clearing it would empty
		// both.
		collections = new ArrayList<CollectionItem>();
		if(collections2.size() !=0){
			// Ceiling division: 10 items at 5 per page gives 2 pages, 11 gives 3.
			if(collections2.size()%itemsPerPage == 0){
				pageCount = collections2.size()/itemsPerPage;
			}
			else{
				pageCount = (collections2.size()/itemsPerPage)+1;
			}
		}
		if(currentPage>pageCount){
			currentPage = pageCount;
		}
		// Copies indices from (currentPage-1)*itemsPerPage up to one page further, skipping those
		// past the end; with 12 items at 5 per page, page 3 copies indices 10 and 11.
		for(int j = (currentPage-1)*itemsPerPage;j<((currentPage-1)*itemsPerPage)+itemsPerPage;j++){
			if(j<collections2.size()){
				collections.add(collections2.get(j));
			}
		}
		// Setting the adapter again makes the list drop its rows and call getCount and getView
		// anew against the new collections list.
		listView.setAdapter(adapter2);
	}
	
	@Override
	@SuppressWarnings("static-access")
	public final void updateLabels(){
		// A zero in ActivityCompat21.a.d selects the Thai labels and any other value selects
		// English; the same check picks the dialog and row-button texts.
		if(ActivityCompat21.a.d==0) {
			titleView.setText("คอลเล็คชั่น");
			shelfView.setText("ชั้นหนังสือ");
			backButton.setText("กลับ");
			addButton.setText("สร้าง");
			editButton.setText("แก้ไข");
		}else {
			titleView.setText("My Collection");
			shelfView.setText("My Shelf");
			backButton.setText("Back");
			addButton.setText("New");
			editButton.setText("Edit");
		}
	}
	
	/**
	 * Builds, but does not show, the name dialog into the inherited dialog field; callers call
	 * dialog.show() afterwards. Mode "New" inserts a collection on OK, any other mode renames, and
	 * collectionName pre-fills the box only in "Edit" mode.
	 */
	@SuppressWarnings("static-access")
	@Override
	public final void showCollectionDialog(final String mode,String collectionName){
		dialog = new Dialog(this);
		//Remove default title bar
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Dialog layout
		LinearLayout linearLayout = null;
		linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(linearLayoutParams);
		linearLayout.setBackgroundResource(R.drawable.header_line_dialog_eink); 
		
		// Title of dialog
		TextView headerTextView;
		headerTextView = new TextView(this);
		headerTextView.setTypeface(typeface);
		headerTextView.setTextColor(Color.BLACK);
		headerTextView.setBackgroundResource(R.drawable.header_line_dialog_eink);
		if("New".equals(mode)){
			if(ActivityCompat21.a.d==0) {
				headerTextView.setText("สร้างคอลเล็คชั่นใหม่");
			}else {
			headerTextView.setText("New Collection");}
		}else{
			if(ActivityCompat21.a.d==0) {
			headerTextView.setText("แก้ไขชื่อคอลเล็คชั่น");}
			else {
			headerTextView.setText("Edit Collection");
			}
		}
		headerTextView.setId(1000);
		LinearLayout.LayoutParams headerTextViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);	
		headerTextViewParams.bottomMargin = (int)GlobalVariables.dpToPx(5, EinkViewMyCollectionActivity.this);
		headerTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		headerTextView.setLayoutParams(headerTextViewParams);
		// Width here, and header height and text size further down, use the scale and textScale
		// factors computed in onCreate, so the dialog follows the screen size.
		headerTextView.getLayoutParams().width=(int) (300*scale);
		linearLayout.addView(headerTextView);
		
		// Edittext for type the collection name
		final EditText newCollectionEditText;
		newCollectionEditText = (EditText)getLayoutInflater().inflate(R.layout.newcollection_edittext, null);
		// This English hint is replaced further down by the language check, which sets the hint
		// for both languages.
		newCollectionEditText.setHint("type your new collection");
		newCollectionEditText.setFocusable(true);
		newCollectionEditText.setFocusableInTouchMode(true);
		newCollectionEditText.setTextColor(Color.BLACK);
		newCollectionEditText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

		linearLayout.addView(newCollectionEditText);
		
		if("Edit".equals(mode)){
			newCollectionEditText.setText(collectionName);
		}
		
		newCollectionEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {	
				// Any focus change, gained or lost, asks the dialog window to keep the soft
				// keyboard visible.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}});
		
		// Horizontal Layout for containing the button
		LinearLayout buttonLayout;
		buttonLayout = new LinearLayout(this);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.topMargin = (int)GlobalVariables.dpToPx(5, EinkViewMyCollectionActivity.this);
		buttonLayoutParams.rightMargin = (int)GlobalVariables.dpToPx(10, EinkViewMyCollectionActivity.this);
		buttonLayoutParams.leftMargin = (int)GlobalVariables.dpToPx(10, EinkViewMyCollectionActivity.this);
		buttonLayoutParams.bottomMargin = (int)GlobalVariables.dpToPx(5, EinkViewMyCollectionActivity.this);
		buttonLayout.setLayoutParams(buttonLayoutParams);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		// Button OK
		Button okButton;
		okButton = new Button(this);
		LinearLayout.LayoutParams okButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		okButtonParams.weight = 1;
		okButton.setText("OK");
		okButton.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
		okButton.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		okButton.setLayoutParams(okButtonParams);          
		buttonLayout.addView(okButton);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog closes before the name is checked, so an empty name only shows an
				// alert and the user must reopen the dialog to try again.
				dialog.dismiss();
				// An empty name or one made only of spaces counts as no name and is not saved.
				if(!"".equals(newCollectionEditText.getText().toString().trim())){
					if("New".equals(mode)){
						// The untrimmed text is stored; only the emptiness test trims, so "  a "
						// is saved with its spaces.
						insertCollection(newCollectionEditText.getText().toString());
						
						// Reloading rebuilds collections2 and the page slice; Edit is enabled once
						// at least one collection exists, undoing the disable that onCreate
						// applies to an empty list.
						EinkViewMyCollectionActivity.this.loadCollections();
						if(EinkViewMyCollectionActivity.this.collections.size() > 0) {
							EinkViewMyCollectionActivity.this.editButton.setEnabled(true);
						}
					}else{
						// renameCollection is handed only the new name; the callers that open
						// "Edit" mode store the chosen id in collectionId just before.
						renameCollection(newCollectionEditText.getText().toString());
						loadCollections();
					}
				}
				if("".equals(newCollectionEditText.getText().toString().trim())){
					showAlertMessage("กรุณาใส่ชื่อของคอลเล็คชั่น");
				}
				// Moves the seek bar to the last page; when this changes the progress, the bar's
				// listener sets currentPage and calls refreshPage.
				EinkViewMyCollectionActivity.this.seekBar.setProgress(pageCount-1);
				// The adapter is reset so the list redraws from the reloaded data, and the bar is
				// shown only when loadCollections found more than one page.
				listView.setAdapter(adapter2);
				if(paginated){
					seekBar.setVisibility(View.VISIBLE);
				}
				else{
					seekBar.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		// Button Cancel
		Button cancelButton;
		cancelButton = new Button(this);
		LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		cancelButtonParams.leftMargin = (int)GlobalVariables.dpToPx(8, EinkViewMyCollectionActivity.this);
		cancelButtonParams.weight = 1;
		cancelButton.setText("Cancel");
		cancelButton.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
		cancelButton.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		cancelButton.setLayoutParams(cancelButtonParams); 
		buttonLayout.addView(cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		
		if(ActivityCompat21.a.d==0) {
			okButton.setText("ตกลง");
			cancelButton.setText("ยกเลิก");
			newCollectionEditText.setHint("พิมพ์ชื่อคอลเล็คชั่นใหม่");
		}else {
			okButton.setText("OK");
			cancelButton.setText("Cancel");
			newCollectionEditText.setHint("type your new collection");
		}
		
		
		// Add layout to main linearLayout
		linearLayout.addView(buttonLayout);
		
		// Text size and header height are set after the views are added, editing the same
		// LayoutParams before the dialog is laid out.
		headerTextView.setTextSize(30*textScale);
		headerTextView.getLayoutParams().height= (int)(40*scale);
		dialog.setContentView(linearLayout);
	}

	
	
	/**
	 * Reads every collection row for the current user name into collections2. With more rows than
	 * itemsPerPage it copies the slice for currentPage into collections and sets paginated;
	 * otherwise both fields share one list. It keeps pageCount and the seek bar maximum in step
	 * and records the shown count in GlobalVariables.displayCount; callers reset the list adapter
	 * afterwards.
	 */
	@Override
	public final void loadCollections(){
		SQLiteDatabase database = GlobalVariables.dbHelper.getReadableDatabase();
		String[] selection = {GlobalVariables.userProfile.getUserName()};
		// The user name is passed as a bound argument, so names containing quotes need no
		// escaping.
		Cursor cursor = database.rawQuery("SELECT * FROM collections WHERE user_name = ?", selection);
		if(cursor.moveToFirst()){
			new StringBuilder("loadCollectionFromDB total collection in database ").append(cursor.getCount());
			GlobalVariables.logDebug();
			// Both lists are recreated on each load so deleted rows disappear; when the cursor is
			// empty only collections2 is replaced, and collections takes that list below.
			collections = new ArrayList<CollectionItem> ();
			collections2 = new ArrayList<CollectionItem> ();
			while(!cursor.isAfterLast()){
				CollectionItem item = new CollectionItem();
				item.collectionId = cursor.getInt(cursor.getColumnIndex("collection_id"));
				
				item.collectionName = cursor.getString(cursor.getColumnIndex("collection_name"));
				new StringBuilder("Collection ").append(cursor.getString(cursor.getColumnIndex("collection_name"))).append(" id = ").append(cursor.getInt(cursor.getColumnIndex("collection_id")));
				GlobalVariables.logInfo();
				collections2.add(item);
				cursor.moveToNext();
			}
		}else{
			collections2 = new ArrayList<CollectionItem> ();
		}
		// With more rows than one page holds, pageCount is recomputed by ceiling division, e.g. 7
		// rows at 5 per page gives 2.
		if(collections2.size()>itemsPerPage){
			if(collections2.size() !=0){
				if(collections2.size()%itemsPerPage == 0){
					pageCount = collections2.size()/itemsPerPage;
				}
				else{
					pageCount = (collections2.size()/itemsPerPage)+1;
				}
			}
			// If deletions removed the current page, e.g. page 3 of what is now 2 pages, the view
			// falls back to the last page and the bar is moved there.
			if(currentPage>pageCount){
				currentPage = pageCount;
				seekBar.setProgress(pageCount-1);
				collections.clear();
			}
			for(int p = (currentPage-1)*itemsPerPage;p<((currentPage-1)*itemsPerPage)+itemsPerPage;p++){
				if(p<collections2.size()){
					collections.add(collections2.get(p));
				}
			}
			//set paginated to true so the seekbar will remain visible.
			paginated = true;
		}
		else{
			// Everything fits on one page, so both fields point at the same list; refreshPage
			// later replaces collections rather than clearing it.
			collections = collections2;
			paginated = false;
		}
		// The maximum is updated only when the page count changed, e.g. going from 5 to 6 rows at
		// 5 per page raises pageCount from 1 to 2 and the maximum from 0 to 1.
		if(seekBar != null && (previousPageCount>pageCount||previousPageCount<pageCount)){
			seekBar.setMax(pageCount-1);
		}
		previousPageCount = pageCount;
		GlobalVariables.displayCount = collections.size();
		// The cursor and database are closed only after the rows have been copied into
		// CollectionItem objects.
		cursor.close();
		database.close();
	}
	
	/**
	 * Builds the screen in code: a header with title and back button, a tappable shelf row, a
	 * bottom New/Edit bar, the list between them and a seek bar above the bar. It then loads the
	 * collections, wires the listeners and sets the labels; loadCollections runs after seekBar
	 * exists because it may set the bar's progress and maximum.
	 */
	@SuppressWarnings("static-access")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The profile is loaded when missing, because loadCollections and the shelf result both
		// read the user name from it.
		if (GlobalVariables.userProfile == null){
			LogD("StoreMyCollectionActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile((Context) this);
		}
		
		Intent i = getIntent();
		int currentCollectionId = i.getIntExtra("currentCollection", 0);
		
		// Sizes follow screen width and density, reduced to 80% on tablets: e.g. a density of 2
		// and a width scale of 1.0 give scale 2.0 on a phone and 1.6 on a tablet. buttonScale and
		// textScale multiply in the small-density and density font factors.
		float tab = 1.0f;
		if (GlobalVariables.isTablet(this)) {
				tab = 0.8f;
		}
		density = GlobalVariables.dpToPx(1.0f, this);
		scale = tab * (FontUtil.getWidthScale(1.0f, this) * density);
		buttonScale = scale * FontUtil.getSmallDensityScale(1, this);
		textScale = scale * FontUtil.getDensityScale(1, this);

		typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
		
		rootLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams rootLayoutParams;
		rootLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The ids let RelativeLayout rules refer to siblings: the shelf row sits below the header
		// (1001), the list sits between the shelf (1002) and the button bar (1004), and the seek
		// bar sits above the bar.
		rootLayout.setId(1000); //use as a relative layout id
		rootLayout.setLayoutParams(rootLayoutParams);
		rootLayout.setBackgroundResource(R.drawable.border_shape_eink);
		
		// set header layout containing the title and the back button
				RelativeLayout linearLayout;
				linearLayout = new RelativeLayout(this);
				RelativeLayout.LayoutParams linearLayoutArams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				linearLayout.setId(1001);
				linearLayout.setLayoutParams(linearLayoutArams);
				linearLayout.setBackgroundResource(R.drawable.border_shape_eink);
				
				// set title bar TextView
				titleView= new TextView(this);
				RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)GlobalVariables.dpToPx(70, EinkViewMyCollectionActivity.this));
				titleViewParams.bottomMargin = (int)GlobalVariables.dpToPx(5, EinkViewMyCollectionActivity.this);
				titleViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				titleView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				titleView.setLayoutParams(titleViewParams);
				titleView.setText("My Collection");
				titleView.setTypeface(typeface);
				titleView.setTextColor(Color.BLACK);
				linearLayout.addView(titleView);
				
				
				// set close Button
				backButton = new Button(this);
				RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				closeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
				closeButtonParams.rightMargin = (int) (10*scale);
				closeButtonParams.topMargin = (int) (10*scale);
				closeButtonParams.bottomMargin = (int) (10*scale);
				backButton.setLayoutParams(closeButtonParams);
				backButton.setText("Cancel");
				backButton.setTypeface(typeface);
				
				linearLayout.addView(backButton);
				rootLayout.addView(linearLayout);
				
				// set myshelf LinearLayout
				shelfLayout = new LinearLayout(this);
				RelativeLayout.LayoutParams shelfLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)GlobalVariables.dpToPx(70, EinkViewMyCollectionActivity.this));
				shelfLayoutParams.rightMargin = (int)(scale*5);
				shelfLayoutParams.leftMargin = (int)(scale*5);
				shelfLayoutParams.topMargin = (int)(scale*5);
				shelfLayoutParams.addRule(RelativeLayout.BELOW, linearLayout.getId());
				shelfLayout.setId(1002);
				shelfLayout.setLayoutParams(shelfLayoutParams);
				shelfLayout.setGravity(Gravity.CENTER_VERTICAL);
				shelfLayout.setClickable(true);
				shelfLayout.setBackgroundResource(R.drawable.border_shape_eink);
				
				// set myShelf TextView
				shelfView = new TextView(this);
				LinearLayout.LayoutParams shelfViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				shelfViewParams.leftMargin = (int) GlobalVariables.dpToPx(20, EinkViewMyCollectionActivity.this);
				shelfView.setLayoutParams(shelfViewParams);
				shelfView.setClickable(true);
				shelfView.setText("My Shelf");
				shelfView.setTypeface(typeface);
				// The shelf text colour depends on AppConfig.appCode: black for ASK, the highlight
				// colour for DMR and the main theme colour otherwise.
				if("ASK".equals(AppConfig.appCode)) {
					shelfView.setTextColor(Color.BLACK);
				}else if("DMR".equals(AppConfig.appCode)) {
					shelfView.setTextColor(getResources().getColor(R.color.app_theme_text_color_highlight));
				}else {
					shelfView.setTextColor(getResources().getColor(R.color.app_theme_main_color));
				}
				shelfLayout.addView(shelfView);
				rootLayout.addView(shelfLayout);
				
				// Horizontal Layout for containing the button
				buttonBar = new LinearLayout(this);
				RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				buttonBar.setId(1004);
				buttonBar.setLayoutParams(buttonLayoutParams);
				buttonBar.setOrientation(LinearLayout.HORIZONTAL);
				
				// Button NEW
				addButton= new Button(this);
				LinearLayout.LayoutParams addButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				addButtonParams.weight = 1;
				addButtonParams.rightMargin = (int) GlobalVariables.dpToPx(5, EinkViewMyCollectionActivity.this);
				addButton.setLayoutParams(addButtonParams);
				addButton.setText("New");
				addButton.setTypeface(typeface);
				buttonBar.addView(addButton);
				
				
				// Button EDIT
				editButton = new Button(this);
				LinearLayout.LayoutParams editButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				editButtonParams.weight = 1;
				editButtonParams.leftMargin = (int) GlobalVariables.dpToPx(5, EinkViewMyCollectionActivity.this);
				editButton.setLayoutParams(editButtonParams);
				editButton.setText("Edit");
				editButton.setTypeface(typeface);
				buttonBar.addView(editButton);
				
				rootLayout.addView(buttonBar);
				
				listView = new ListView(this);
				RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				listViewParams.addRule(RelativeLayout.BELOW, shelfLayout.getId());
				listViewParams.addRule(RelativeLayout.ABOVE, buttonBar.getId());
				// The list's side margins follow scale, while its top and bottom margins are 10
				// raw pixels.
				listViewParams.setMargins((int) (5*scale), 10, (int) (5*scale), 10);
				listView.setId(1003);
				listView.setLayoutParams(listViewParams);
				// Key events on the list go to onKey, which handles the page keys and Back.
				listView.setOnKeyListener(this);
				rootLayout.addView(listView);
				
				seekBar = new SeekBar(this);
				RelativeLayout.LayoutParams seekBarParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				seekBarParams.addRule(RelativeLayout.ABOVE, buttonBar.getId());
				seekBarParams.setMargins((int) (10*scale), 0, (int) (10*scale), (int) (1*scale));
				seekBar.setId(1005);
				seekBar.setLayoutParams(seekBarParams);
				rootLayout.addView(seekBar);
				// Hidden until loadCollections reports more than one page; INVISIBLE keeps the
				// bar's space in the layout.
				seekBar.setVisibility(View.INVISIBLE);
				
				// These sizes edit LayoutParams already attached to the views; they take effect
				// because setContentView and the first layout pass come afterwards.
				linearLayout.getLayoutParams().height = (int)(60*scale);
				titleView.setTextSize(40*textScale);
				titleView.getLayoutParams().height=(int)(40*scale);
				backButton.setTextSize(38*buttonScale);
				backButton.getLayoutParams().width=(int)(80*scale);
				shelfView.setTextSize(28*textScale);
				shelfView.getLayoutParams().height=(int)(28*scale);
				
				buttonLayoutParams.leftMargin=(int)(20*scale);
				buttonLayoutParams.rightMargin=(int)(20*scale);
				buttonLayoutParams.bottomMargin=(int)(10*scale);
				addButton.getLayoutParams().height=(int)(40*scale);
				addButton.getLayoutParams().width=(int)(90*scale);
				addButton.setTextSize(36*buttonScale);
				editButton.setTextSize(36*buttonScale);
				editButton.getLayoutParams().height=(int)(40*scale);
				editButton.getLayoutParams().width=(int)(90*scale);
				
				setContentView(rootLayout);
				
		// Gesturing
		gestureDetector = new GestureDetector(this); 
		scaleDetector = new ScaleGestureDetector(getBaseContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener());
		@SuppressWarnings("unused")
		Scroller scroller = new Scroller(getBaseContext());
		editMode = false;
		
		touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result lets the list keep the touch for scrolling and
				// item clicks, since onDown returns false.
				return gestureDetector.onTouchEvent(event);
			}};
			
			listView.setOnTouchListener(touchListener);
			
			addButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					showCollectionDialog("New", "");
					dialog.show();
					
				}
				});			
			adapter2 = new CollectionAdapter(this);
			
			this.loadCollections();
			
			
			seekBar.setProgress(0);
			// The maximum is the last 0-based page index, e.g. 3 pages give a bar from 0 to 2.
			seekBar.setMax(pageCount-1);
			if(paginated){
				seekBar.setVisibility(View.VISIBLE);
			}
			else{
				seekBar.setVisibility(View.INVISIBLE);
			}
			
			//add divider and set the divider height
			listView.setAdapter(adapter2);
			listView.setDivider(getResources().getDrawable(R.drawable.transperent_color));
			// The 10 px divider also enters turnPage's rows-per-page arithmetic.
			listView.setDividerHeight(10);
			
			
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// In edit mode a tap opens the rename dialog; otherwise the collection's id
					// and name go back to the caller with RESULT_OK and the screen closes.
					if(editMode){
						CollectionItem obj = (CollectionItem) adapter2.getItem(position);
						collectionId = obj.collectionId;
						showCollectionDialog("Edit",obj.collectionName);
						dialog.show();
					}
					else{
						CollectionItem obj = (CollectionItem) adapter2.getItem(position);
						collectionId = obj.collectionId;
						Intent intent = new Intent();
						intent.putExtra("collection_id", collectionId);
						intent.putExtra("collection_name", obj.collectionName);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			});
			// The shelf is returned as collection id 0, named after the user. The text view needs
			// its own handler because, being clickable, it takes the taps on its area before
			// shelfLayout sees them.
			shelfView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.putExtra("collection_id", 0);
					intent.putExtra("collection_name", GlobalVariables.userProfile.getUserName() + "'s Shelf");
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Back returns RESULT_CANCELED with no data.
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			});
			shelfLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.putExtra("collection_id", 0);
					intent.putExtra("collection_name", GlobalVariables.userProfile.getUserName() + "'s Shelf");
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
			editButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Resetting the adapter rebuilds every row at the next layout, after editMode
					// below has been toggled, so getView shows or hides the Rename and Delete
					// buttons to match.
					listView.setAdapter(adapter2);

					// While editing, New is disabled. Each label is first set in English and then
					// overwritten in Thai when ActivityCompat21.a.d is zero.
					if(!editMode){
						editButton.setText("Done");
						addButton.setEnabled(false);
						editMode = true;
						if(ActivityCompat21.a.d==0) {
							editButton.setText("เสร็จ");
						}
					}
					else{
						editButton.setText("Edit");
						addButton.setEnabled(true);
						editMode = false;
						if(ActivityCompat21.a.d==0) {
							editButton.setText("แก้ไข");
						}
					}
				}
			});
			
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

				@Override
				public void onProgressChanged(SeekBar arg0, int arg1,
						boolean arg2) {
					// Progress is 0-based and pages 1-based, so progress 2 shows page 3; this runs
					// for user drags and for setProgress calls from turnPage, loadCollections and
					// the OK button.
					currentPage = arg0.getProgress()+1;
					refreshPage();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}});
			
			// With no collections Edit starts disabled; adding one enables it again and deleting
			// the last disables it.
			if(collections.size() == 0) {
				editButton.setEnabled(false);
			}
			
			updateLabels();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	//Drag by swiping left or right
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only horizontal movement decides the direction: a swipe to the right goes back a page
		// and a swipe to the left goes forward, whichever way the finger moved vertically. forward
		// keeps its initial true here, so !forward means backward.
		if(e2.getY()-e1.getY()>0){
			if(e2.getX()-e1.getX()>0){
				turnPage(!forward);
			}
			else{
				turnPage(forward);
			}
		}
		else{
			if(e2.getX()-e1.getX()>0){
				turnPage(!forward);
			}
			else{
				turnPage(forward);
			}
		}
		return true;
	}
	
	//Page keys and back button OnKey event
	 @Override
	    public boolean onKey(View v, int keyCode, KeyEvent event) {
	        // Page keys act on key-up only, so one press turns one page rather than one for the
	        // down event and one for the up event.
	        if (event.getAction() == KeyEvent.ACTION_UP) {
	            //if the user presses page down(93) or page up(92), turn pages
	            if (keyCode == 93) {
	                turnPage(forward);
	            }
	            if (keyCode == 92) {
	                turnPage(!forward);
	            }
	        }
	 
	       //The user can go back by pressing the button
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            Intent returnMain = new Intent();
	            setResult(RESULT_CANCELED, returnMain);
	            finish();
	        }
	        // Every key is reported as handled, so the list does no key handling of its own, such
	        // as arrow navigation.
	        return true;
	    }
	
	
	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	
	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Let the ScaleGestureDetector and the GestureDetector inspect all events.
		scaleDetector.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		
		// Returning true marks every touch the activity receives as handled.
		return true;
	}
	
	/**
	 * Renders the inherited collections list, which holds only the current page, as rows with a
	 * name plus Rename and Delete buttons that are visible only in edit mode. It reads the outer
	 * activity's fields on each call, so replacing collections and resetting the adapter is enough
	 * to update the list.
	 */
	public final class CollectionAdapter extends BaseAdapter{
		private Context context;
		/**
		 * Height of the last row built, read by turnPage to work out rows per page; it is 0 until
		 * the first getView.
		 */
		int itemHeight = 0;
        public CollectionAdapter(Context context) { //save activity to Adapter
            this.context = context;
        }
        
        @Override
        public final int getCount() {
                return (EinkViewMyCollectionActivity.this.collections != null) ? EinkViewMyCollectionActivity.this.collections.size() : 0;
        }
        @Override
        public final Object getItem(int i) {
                return EinkViewMyCollectionActivity.this.collections.get(i);
        }
        @Override
        public final long getItemId(int i) {
                // The id is the row's position within the current page, not the collection id.
                return i;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
                // Inflate the layout
                LayoutInflater inflater = (LayoutInflater)
                                this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //inflate collection_item layout with rename and delete buttons
                View itemLayout = inflater.inflate(R.layout.collection_item, parent, false);
                // A new row is inflated on every call without using convertView, so each row gets
                // fresh listeners bound to its own position.
                itemLayout.setBackgroundResource(R.drawable.border_shape_eink);
                //Set title
                TextView collectionName = (TextView) itemLayout.findViewById(R.id.collectionContent);
                collectionName.setText(collections.get(position).collectionName);
                collectionName.setTypeface(EinkViewMyCollectionActivity.this.typeface);
                collectionName.setTextSize(EinkViewMyCollectionActivity.this.textScale*28);
                collectionName.getLayoutParams().height = (int)(EinkViewMyCollectionActivity.this.scale*28);
                collectionName.setTextColor(Color.BLACK);
                
                //rename button
                Button renameButton = (Button) itemLayout.findViewById(R.id.renamecollectionButton);
                renameButton.setTextColor(Color.BLACK);
                renameButton.setBackgroundResource(R.drawable.border_shape_eink);
                renameButton.setTypeface(EinkViewMyCollectionActivity.this.typeface);
                
                //delete button
                Button deleteButton = (Button) itemLayout.findViewById(R.id.deletecollectionButton);
                deleteButton.setTextColor(Color.BLACK);
                deleteButton.setBackgroundResource(R.drawable.border_shape_eink);
                deleteButton.setTypeface(EinkViewMyCollectionActivity.this.typeface);
               
                if(!EinkViewMyCollectionActivity.this.editMode){
                	deleteButton.setVisibility(View.GONE);
					renameButton.setVisibility(View.GONE);
                }
                else{
                	deleteButton.setVisibility(View.VISIBLE);
                	renameButton.setVisibility(View.VISIBLE);

                }
                
                // On tablets the row height is forced to 80 dp; elsewhere it keeps the height the
                // row got when inflated against the list. Either value is saved as itemHeight.
                LayoutParams params = itemLayout.getLayoutParams();
		
                if (GlobalVariables.isTablet(EinkViewMyCollectionActivity.this)) {
					params.height = (int) GlobalVariables.dpToPx(80, this.context);
		            
				}
                itemHeight = params.height;
                
				//change language every time
				if(ActivityCompat21.a.d==0) {
					deleteButton.setText("ลบ");
					renameButton.setText("เปลี่ยนชื่อ");
				}else {
					deleteButton.setText("Delete");
					renameButton.setText("Rename");
				}
				
                renameButton.setOnClickListener(new OnClickListener(){
                		
                		@Override
                		public void onClick(View v) {
                    		// Stores the id and opens the Edit dialog, as a tap on the row does in
                    		// edit mode.
                    		CollectionItem obj = (CollectionItem) adapter2.getItem(position);
							collectionId = obj.collectionId;
							showCollectionDialog("Edit",obj.collectionName);	
							dialog.show();	
                		}
                });
                
                deleteButton.setOnClickListener(new OnClickListener(){
        		
					@Override
					public void onClick(View v) {
                		// position indexes the current page's list, read twice before the reload
                		// replaces it; the collection is deleted first, then
                		// clearBooksInCollection runs for the same id.
                		deleteCollection(collections.get(position).collectionId);
		            	clearBooksInCollection(collections.get(position).collectionId);
		            	EinkViewMyCollectionActivity.this.loadCollections();

		            
				        // Deleting the last collection leaves edit mode and enables New again. The
				        // Edit label here follows GlobalVariables.getEffectiveLanguageMode(): 1
				        // gives English and any other value gives Thai.
				        if(EinkViewMyCollectionActivity.this.collections.size() == 0) {
				        	EinkViewMyCollectionActivity.this.editButton.setEnabled(false);
				        	EinkViewMyCollectionActivity.this.addButton.setEnabled(true);
				        	EinkViewMyCollectionActivity.this.editMode = false;
				        	
				        	if(GlobalVariables.getEffectiveLanguageMode() == 1) {
				        		EinkViewMyCollectionActivity.this.editButton.setText("Edit");
				        	} else {
				        		EinkViewMyCollectionActivity.this.editButton.setText("แก้ไข");
				        	}
				        }
				        
				        // Both calls make the list rebuild from the reloaded page; if the current
				        // page no longer exists, loadCollections has already moved to the last
				        // one.
				        EinkViewMyCollectionActivity.this.adapter2.notifyDataSetChanged();
						listView.setAdapter(adapter2);
						if(paginated){
        					seekBar.setVisibility(View.VISIBLE);
        				}
        				else{
        					seekBar.setVisibility(View.INVISIBLE);
        				}
                	}
                });
                //return view
                return itemLayout;
        }
	}
	
}
