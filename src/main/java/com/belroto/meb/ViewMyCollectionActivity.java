/*
 * Screen that lists the current user's collections from the SQLite "collections" table and hands
 * the chosen one back to the caller as an activity result. onCreate builds the whole layout in
 * code, sizes it with the scale factors, fills the shared collections list through loadCollections
 * and binds CollectionAdapter, which reads that list and the editMode flag each time it draws
 * rows. The Edit button toggles editMode, and in edit mode rows offer rename and delete. Renaming
 * goes through showCollectionDialog, which only builds the dialog field, and renameCollection,
 * which acts on whatever collectionId was set last. Deleting removes the collection row and moves
 * its books to collection 0.
 */
package com.belroto.meb;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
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
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.CollectionItem;
import unnamed.FontUtil;

public class ViewMyCollectionActivity extends ASKActivity {
    Typeface font;
    /**
     * Replaced by a new list on every loadCollections call, never cleared in place, so code that
     * kept the old reference will not see reloads; the adapter always reads this field afresh.
     */
    public ArrayList< CollectionItem> collections;
    /**
     * Id of the collection last tapped or chosen for rename; renameCollection updates the row with
     * this id, so it has to be set before the rename dialog's OK is pressed.
     */
    public int collectionId;

    public RelativeLayout rootLayout;
    public TextView titleView;
    public Button backButton,   addButton, editButton;
    public TextView shelfView;
    public ListView listView;
    public LinearLayout buttonBar;
    /**
     * Created once in onCreate and re-set on listView after each change so the rows are rebuilt.
     */
    CollectionAdapter adapter;
    /**
     * Replaced by each showCollectionDialog call; callers show it afterwards, and its OK and
     * Cancel handlers dismiss whatever dialog this field holds at that moment.
     */
    public Dialog dialog;
    /**
     * Book ids gathered by clearBooksInCollection to build its bulk update.
     */
    private ArrayList< Book2 > books;
    /**
     * When true, rows show rename and delete buttons, the New button is disabled and tapping a row
     * opens the rename dialog instead of returning a result.
     */
    public boolean editMode;

    /**
     * Size multipliers computed in onCreate; the default of 1 leaves sizes unscaled until then.
     */
    public float density =1;
    public float scale=1;
    public float buttonScale=1;
    public float textScale=1;

    /**
     * Deletes only the collection row; books that point to it are left as they are, which is why
     * the row's delete button follows this with clearBooksInCollection.
     */
    public static void deleteCollection( int id) {
        SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
        db.delete("collections", "collection_id = " + id, null);
        db.close();
    }
    /**
     * Static, so SaveCollectionListener can call it without an instance. No collection_id is put,
     * so the new row gets whatever id the table's schema assigns.
     */
    public static void insertCollection(String collectionName){
        SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("user_name", GlobalVariables.userProfile.getUserName());
        row.put("collection_name", collectionName);
        db.insert("collections", null, row);
        db.close();
    }

    /**
     * Language mode 0 selects the Thai strings and any other value English. onCreate calls this
     * last so these texts replace the English defaults set while building the views.
     */
    public void updateLabels( ) {
        if (GlobalVariables.getEffectiveLanguageMode() == 0){
            titleView.setText("คอลเล็คชั่น");
            shelfView.setText("ชั้นหนังสือ");
            backButton.setText("กลับ");
            addButton.setText("สร้าง");
            editButton.setText("แก้ไข");
        } else{
            titleView.setText("My Collection");
            shelfView.setText("My Shelf");
            backButton.setText("Back");
            addButton.setText("New");
            editButton.setText("Edit");
        }

    }
    /**
     * Builds, but does not show, a dialog with a title, a text field and OK and Cancel buttons,
     * and stores it in the dialog field; callers then call dialog.show(). A name of "New" inserts
     * a collection on OK; any other name renames the collection with id collectionId, and "Edit"
     * also fills the field with oldName.
     */
    public void showCollectionDialog(final String name, final String oldName) {
        dialog = new Dialog(this);
        // Must come before setContentView at the end of this method, or the platform refuses the
        // window feature request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout.LayoutParams layoutParams;
        LinearLayout dialogView = new LinearLayout(this);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dialogView.setOrientation(LinearLayout.VERTICAL);
        dialogView.setLayoutParams(layoutParams);
        dialogView.setBackgroundColor(getResources().getColor(R.color.maintabviewbuttontextcolor));

        TextView dialogTitleView = new TextView(this);
        dialogTitleView.setTypeface(this.font);
        dialogTitleView.setTextColor(Color.WHITE);
        dialogTitleView.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
        String title = "";
        if ("New".equals(name)) {
            if (GlobalVariables.getEffectiveLanguageMode() == 0){
                title = "สร้างคอลเล็คชั่นใหม่";
            }  else{
                title = "New Collection";
            }

        } else {
            if (GlobalVariables.getEffectiveLanguageMode() == 0){
                title = "แก้ไขชื่อคอลเล็คชั่น";
            }  else{
                title = "Edit Collection";
            }
        }
        dialogTitleView.setText(title);
        dialogTitleView.setId(1000);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Keeps a 5 dp gap between the title and the text field.
        layoutParams.bottomMargin = (int) GlobalVariables.dpToPx(5, this);
        dialogTitleView.setGravity(Gravity.CENTER);
        dialogTitleView.setLayoutParams(layoutParams);
        // The fixed width replaces MATCH_PARENT: 300 scaled units, so a scale of 2 gives a 600 px
        // wide title, which also sets the dialog's width.
        dialogTitleView.getLayoutParams().width = (int) (300*scale);
        dialogView.addView(dialogTitleView);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent, so layout attributes on the layout's root are dropped and the
        // dialog's LinearLayout gives it default params.
        final EditText edittext = (EditText) inflater.inflate(R.layout.newcollection_edittext, null);
        edittext.setHint("type your new collection");
        // Default text for a new collection; for "Edit" it is replaced with the old name just
        // below.
        edittext.setText("New Collection");
        edittext.setFocusable(true);
        edittext.setFocusableInTouchMode(true);
        edittext.setTextColor(Color.BLACK);
        edittext.setGravity(Gravity.CENTER);
        edittext.setBackgroundResource(R.drawable.rounded_edittext);

        dialogView.addView(edittext);
        if ("Edit".equals(name)) {
            edittext.setText(oldName);
        }

        // Each time focus changes on the field, the dialog window is told to keep the soft
        // keyboard visible.
        edittext.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            }
        });

        LinearLayout buttons = new LinearLayout(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins inset the button row 10 dp from the sides and 5 dp from the field and bottom
        // edge.
        layoutParams.topMargin = (int) GlobalVariables.dpToPx(5, this);
        layoutParams.rightMargin=(int) GlobalVariables.dpToPx(10, this);
        layoutParams.leftMargin=(int) GlobalVariables.dpToPx(10, this);
        layoutParams.bottomMargin=(int) GlobalVariables.dpToPx(5, this);
        buttons.setLayoutParams(layoutParams);
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        final Button btnOk = new Button(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both buttons carry weight 1, so the row is split evenly between OK and Cancel.
        params.weight =1.0f;
        btnOk.setText("OK");
        btnOk.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        btnOk.setGravity(Gravity.CENTER);
        btnOk.setLayoutParams(params);
        buttons.addView(btnOk);
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the save, so the alert below appears on its own.
                dialog.dismiss();
                // An empty name or one made only of spaces skips the save. Other names are stored
                // as typed.
                if (!"".equals( edittext.getText().toString().trim() ) ) {
                    if ("New".equals(name)) {
                        insertCollection( edittext.getText().toString() );
                        loadCollections();
                        // Re-enables Edit, which onCreate or the last delete turned off when the
                        // list was empty.
                        if (collections.size() > 0) {
                            editButton.setEnabled(true);
                        }
                    } else {
                        renameCollection(
                                 edittext.getText().toString());
                        // Reload so the renamed entry shows its new name.
                        loadCollections();
                    }
                }

                // This alert appears when the name was empty or only spaces and nothing was saved.
                if ("".equals(edittext.getText().toString().trim())) {
                    // This message is in Thai whatever the language mode.
                    showAlertMessage("กรุณาใส่ชื่อของคอลเล็คชั่น");
                }
                // Re-setting the adapter rebuilds the rows from the reloaded collections list; it
                // also runs when nothing was saved.
                listView.setAdapter(adapter);
            }
        });

        final Button btnCancel = new Button(this);

        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // An 8 dp gap separates Cancel from OK.
        cancelParams.leftMargin =(int)  GlobalVariables.dpToPx(8, this);
        cancelParams.weight =1.0f;
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(getResources().getColor(R.color.app_theme_shelf_text_color));
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setLayoutParams(cancelParams);
        buttons.addView(btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Replaces the button texts and hint set above with the ones for the current language.
        if (GlobalVariables.getEffectiveLanguageMode() == 0){
            btnOk.setText("ตกลง");
            btnCancel.setText("ยกเลิก");
            edittext.setHint("พิมพ์ชื่อคอลเล็คชั่นใหม่");
        }  else{
            btnOk.setText("OK");
            btnCancel.setText("Cancel");
            edittext.setHint("type your new collection");
        }
        dialogView.addView(buttons);
        dialogTitleView.setTextSize(30 * textScale);
        // Title height is fixed at 40 scaled units, e.g. 60 px at a scale of 1.5.
        dialogTitleView.getLayoutParams().height = (int) (40*scale);
        dialog.setContentView(dialogView);
    }

    /**
     * Replaces collections with the current user's rows from the collections table and stores
     * their count in GlobalVariables.displayCount. Both branches assign a new list, so collections
     * is never null afterwards and is empty when the user has no rows.
     */
    public void loadCollections() {
        SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
        String[] selectArgs = {GlobalVariables.userProfile.getUserName()} ;
        // The user name is bound as a query argument, not joined into the SQL text.
        Cursor cursor = db.rawQuery("SELECT * FROM collections WHERE user_name = ?", selectArgs);
        if (cursor.moveToFirst()) {
            new StringBuilder("loadCollectionFromDB total collection in database ").append(cursor.getCount());
            GlobalVariables.getDebugTag();
        collections = new ArrayList< CollectionItem>();
            // Walks every row from the first, adding one CollectionItem per row in the order the
            // query returns them.
            while (cursor.isAfterLast() == false) {
                final CollectionItem c = new CollectionItem();
                c.collectionId = cursor.getInt(cursor.getColumnIndex("collection_id"));
                c.collectionName = cursor.getString(cursor.getColumnIndex("collection_name"));
                new StringBuilder("Collection ").append(cursor.getString(cursor.getColumnIndex("collection_name")))
                        .append(" id = ").append(cursor.getInt(cursor.getColumnIndex("collection_id")));
                GlobalVariables.getInfoTag();
                collections.add(c);
                cursor.moveToNext();
            }
        } else {
            collections = new ArrayList< CollectionItem>();
        }
        GlobalVariables.displayCount=collections.size();
        cursor.close();
        // Each database method here opens its own connection and closes it when done.
        db.close();
    }

    /**
     * Moves every book of the given collection back to collection 0 for the current user. It first
     * reads the matching book ids from mybooks into books, then issues a single UPDATE whose IN
     * list is built from those ids.
     */
    public final void clearBooksInCollection(int collectionId) {
        SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
        // The collection id is passed as a string argument alongside the user name.
        Cursor cursor = db.rawQuery("SELECT * FROM mybooks WHERE user_name = ? and collection_id = ?", new String[]{GlobalVariables.userProfile.getUserName(), "" + collectionId});
        if(cursor.moveToFirst()) {
            new StringBuilder("loadBookMapFromDB total book in database ").append(cursor.getCount());
            GlobalVariables.getDebugTag();
            this.books = new ArrayList<Book2>();
            while(!cursor.isAfterLast()) {
                Book2 bookFromDB = new Book2(cursor.getInt(cursor.getColumnIndex("book_id")));
                bookFromDB.layoutWeight = cursor.getInt(cursor.getColumnIndex("collection_id"));
                this.books.add(bookFromDB);
                cursor.moveToNext();
            }
        }

        cursor.close();
        db.close();
        // A second writable connection is opened for the update after the reading one is closed.
        SQLiteDatabase updateDb = GlobalVariables.dbHelper.getWritableDatabase();
        // Builds "(id,id,...)": each id is followed by a comma and the last comma is then swapped
        // for ")". For ids 4 and 9, "(4,9," becomes "(4,9)"; with no ids the result is "()".
        String bookIds= "(";
        if (this.books != null) {
            for ( Book2 book : this.books) {
                new StringBuilder("Book = ").append(book.getTitle()).append(" :: ready for moving isOpened :: ")
                        .append(updateDb.isOpen());
                GlobalVariables.getInfoTag();
                bookIds += book.bookId + ",";
            }
        }
        if (bookIds.endsWith(",")){
            bookIds = bookIds.substring(0, bookIds.length() -1)+")";
        } else bookIds +=")";
        // Only the user name is bound; the id list is part of the SQL text and holds integer ids
        // only.
        updateDb.execSQL("UPDATE mybooks SET collection_id = 0 WHERE user_name = ? AND book_id IN " + bookIds + ";",
                new Object[]{GlobalVariables.userProfile.getUserName()});
        updateDb.close();
    }
    /**
     * Renames the row identified by the collectionId field, not by a parameter, so callers must
     * set collectionId first; the user_name condition restricts the update to the current user's
     * rows.
     */
    public final void renameCollection(String newName) {
            SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
            db.execSQL("UPDATE collections SET collection_name = ? WHERE user_name = ? AND collection_id = ?;",
                    new Object[]{newName, GlobalVariables.userProfile.getUserName(), collectionId});
            new StringBuilder("UPDATE collections SET collection_name = \"").append(newName).append("\" WHERE user_name = \"")
                    .append(GlobalVariables.userProfile.getUserName()).append("\" AND collection_id =").append(collectionId).append(";");
            GlobalVariables.getInfoTag();
            db.close();
    }


    /**
     * Builds the screen, wires every handler, then loads collections and applies the labels. Sizes
     * are set from the scale factors once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Later queries read the user name from userProfile, so a profile is loaded first when
        // none exists.
        if (GlobalVariables.userProfile == null) {
            LogD("StoreMyCollectionActivity" , "GlobalVariables.loadUserProfile");
            GlobalVariables.loadUserProfile(this);
        }
        getIntent().getIntExtra("currentCollection", 0);
        float widthFactor = 1;
        // On tablets widths shrink to 80 percent.
        if (GlobalVariables.isTablet(this)) widthFactor = (float) 0.8;
        density = GlobalVariables.dpToPx(1,this);
        // scale multiplies FontUtil's width scale, dpToPx(1) and the width factor, e.g. 1 × 2 ×
        // 0.8 gives 1.6 on a tablet.
        scale = ( FontUtil.getWidthScale(1,this) *density * widthFactor);
        // buttonScale and textScale multiply scale by further FontUtil factors, so all three grow
        // together.
        buttonScale = FontUtil.getSmallDensityScale(1, this) * scale;
        textScale = FontUtil.getDensityScale(1, this) * scale;

        font = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);
        RelativeLayout.LayoutParams rootLayoutParams, headerLayoutParams, titleLayoutParams;
        rootLayout = new RelativeLayout(this);
        rootLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Ids 1000 to 1004 let the RelativeLayout rules below place views BELOW and ABOVE one
        // another.
        rootLayout.setId(1000);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setBackgroundColor(getResources().getColor(R.color.maintabviewbuttontextcolor));

        //Create header layout
        RelativeLayout headerLayout = new RelativeLayout(this);
        // The MATCH_PARENT height is replaced later by 60 scaled units.
        headerLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        headerLayout.setId(1001);
        headerLayout.setLayoutParams(headerLayoutParams);
        headerLayout.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));

        titleView = new TextView(this);
        titleLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, (int) GlobalVariables.dpToPx(70, this));
        titleLayoutParams.bottomMargin = (int) GlobalVariables.dpToPx(5, this);
        titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView.setGravity(Gravity.CENTER);
        titleView.setLayoutParams(titleLayoutParams);
        titleView.setText("My Collection");
        titleView.setTypeface(font);
        // Apps with code DMR get black title text; every other app gets white.
        if ("DMR".equals(AppConfig.appCode))
             titleView.setTextColor(Color.BLACK);
        else titleView.setTextColor(Color.WHITE);

        headerLayout.addView(titleView);
        backButton = new Button(this);
        RelativeLayout.LayoutParams backLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The back button sits at the right edge of the header, centred vertically.
        backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        backLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButton.setLayoutParams(backLayoutParams);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setText("Cancel");
        backButton.setTypeface(font);
        backButton.setTextColor( getResources().getColorStateList( R.drawable.button_no_bg_textcolor_selector ) );
        headerLayout.addView(backButton);
        rootLayout.addView(headerLayout);

        //Create shelfLayout
        LinearLayout shelfLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams llaparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)GlobalVariables.dpToPx(70, this));
        llaparams.rightMargin = (int) (5*scale);
        llaparams.leftMargin = (int) (5*scale);
        llaparams.topMargin= (int) (5*scale);
        // The shelf row sits directly under the header.
        llaparams.addRule(RelativeLayout.BELOW, headerLayout.getId());
        shelfLayout.setId(1002);
        shelfLayout.setLayoutParams(llaparams);
        shelfLayout.setGravity(Gravity.CENTER_VERTICAL);
        shelfLayout.setClickable(true);

        // Only the ONE app uses its own row background.
        if ("ONE".equals(AppConfig.appCode)){
        shelfLayout.setBackgroundResource(R.drawable.collection_item_one);
        }else{
        shelfLayout.setBackgroundResource(R.drawable.collection_item_background);
        }

        shelfView = new TextView(this);
        LinearLayout.LayoutParams shelfViewParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shelfViewParams.leftMargin = (int) GlobalVariables.dpToPx(20, this);
        shelfView.setLayoutParams(shelfViewParams);
        shelfView.setClickable(true);
        shelfView.setText("My Shelf");
        shelfView.setTypeface(font);
        if ("ASK".equals(AppConfig.appCode))
            shelfView.setTextColor(Color.parseColor("#87B744"));
        else if ("DMR".equals(AppConfig.appCode))
            shelfView.setTextColor(getResources().getColor(R.color.app_theme_text_color_highlight));
        else if ("nwe".equals("dnt"))
            shelfView.setTextColor(Color.parseColor("#7f8c8d"));
        else shelfView.setTextColor(getResources().getColor(R.color.app_theme_main_color));
        shelfLayout.addView(shelfView);
        rootLayout.addView(shelfLayout);
        //Create buttonBar
         buttonBar = new LinearLayout(this);
        RelativeLayout.LayoutParams buttonBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The button bar is pinned to the bottom of the screen.
        buttonBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonBar.setId(1004);
        buttonBar.setLayoutParams(buttonBarParams);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);

        addButton = new Button(this);
        LinearLayout.LayoutParams addButtonParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both bar buttons have weight 1, so leftover width is shared equally between them.
        addButtonParams.weight=1;
        addButtonParams.rightMargin=(int) GlobalVariables.dpToPx(5, this);
        addButton.setLayoutParams(addButtonParams);
        addButton.setText("New");
        addButton.setTypeface(this.font);
        addButton.setBackgroundResource(R.drawable.button_round_corner);
        addButton.setTextColor(getResources().getColor(R.color.maintabviewbuttontextcolor));
        buttonBar.addView(addButton);

        editButton = new Button(this);
        LinearLayout.LayoutParams editButtonParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editButtonParams.weight=1;
        editButtonParams.leftMargin=(int)GlobalVariables.dpToPx(5, this);
        editButton.setLayoutParams(editButtonParams);
        editButton.setText("Edit");
        editButton.setTypeface(this.font);
        editButton.setBackgroundResource(R.drawable.button_round_corner);
        editButton.setTextColor(getResources().getColor(R.color.maintabviewbuttontextcolor));
        buttonBar.addView(editButton);

        rootLayout.addView(buttonBar);
        //Create listview
        listView = new ListView (this);
        RelativeLayout.LayoutParams listLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The list fills the space between the shelf row and the button bar.
        listLayoutParams.addRule(RelativeLayout.BELOW, shelfLayout.getId());
        listLayoutParams.addRule(RelativeLayout.ABOVE, buttonBar.getId());
        // Side margins scale with the screen, while the top and bottom margins stay 10 px.
        listLayoutParams.setMargins((int) (5*scale), 10, (int) (5*scale), 10);
        listView.setId(1003);
        listView.setLayoutParams(listLayoutParams);
        rootLayout.addView(listView);
        // The sizes below change the layout params objects already attached to the views, so they
        // take effect at the first layout pass after setContentView.
        headerLayout.getLayoutParams().height = (int) (60*scale);
        titleView.setTextSize(40 * textScale);
        titleView.getLayoutParams().height = (int) (40*scale);
        backButton.setTextSize(38 * buttonScale);
        shelfView.setTextSize(28*textScale);
        shelfView.getLayoutParams().height = (int) (28*scale);
        // buttonBarParams is the object already set on buttonBar, so changing its margins here
        // still applies.
        buttonBarParams.leftMargin = (int) (20*scale);
        buttonBarParams.rightMargin = (int) (20*scale);
        buttonBarParams.bottomMargin = (int) (10*scale);
        addButton.getLayoutParams().height = (int) (40*scale);
        addButton.getLayoutParams().width = (int) (90*scale);
        addButton.setTextSize(36 * buttonScale);
        editButton.setTextSize(36 * buttonScale);
        editButton.getLayoutParams().height = (int) (40*scale);
        editButton.getLayoutParams().width = (int) (90*scale);
        setContentView(rootLayout);
        editMode = false;

        // Builds a fresh "New" dialog on each tap before showing it.
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCollectionDialog("New", "");
                dialog.show();
            }
        });
        // collections has to be filled before the adapter is created and bound, since the adapter
        // reads it on first draw.
        loadCollections();
        adapter = new CollectionAdapter(this);
        listView.setAdapter(adapter);
        listView.setDivider( getResources().getDrawable(R.drawable.transperent_color));
        listView.setDividerHeight(10);
        listView.setOnItemClickListener(new OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
              // In edit mode a tap selects the collection for renaming; otherwise it returns that
              // collection's id and name to the caller and closes.
              if (editMode) {
                  final CollectionItem c = (CollectionItem) adapter.getItem(position);
                  collectionId = c.collectionId;
                  showCollectionDialog("Edit", c.collectionName);
                  dialog.show();

              } else {
                  final CollectionItem c = (CollectionItem) adapter.getItem(position);
                  collectionId = c.collectionId;
                  Intent returnCollection = new Intent();
                  returnCollection.putExtra("collection_id", collectionId);
                  returnCollection.putExtra("collection_name", c.collectionName);
                  // The chosen name is also stored globally for other screens.
                  GlobalVariables.defaultShelfName = c.collectionName;
                  setResult(RESULT_OK, returnCollection);
                  finish();
              }
         }
        });

        // Choosing the shelf returns collection id 0, named as the user name plus "'s Shelf", and
        // sets the global shelf name to "My Shelf".
        shelfView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnCollection = new Intent();
                returnCollection.putExtra("collection_id", 0);
                returnCollection.putExtra("collection_name", GlobalVariables.userProfile.getUserName() + "'s Shelf");
                GlobalVariables.defaultShelfName = "My Shelf";
                setResult(RESULT_OK, returnCollection);
                finish();
            }
        });

        // Back leaves without a choice, returning RESULT_CANCELED.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Returns the same result as tapping the shelf label, except that
        // GlobalVariables.defaultShelfName is left unchanged.
        shelfLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                {
                    Intent returnCollection = new Intent();
                    returnCollection.putExtra("collection_id", 0);
                    returnCollection.putExtra("collection_name", GlobalVariables.userProfile.getUserName() + "'s Shelf");
                    setResult(RESULT_OK, returnCollection);
                    finish();

                }
            }
        });
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-setting the adapter rebuilds the rows; they are drawn after this handler
                // returns, so they see the editMode value set below.
                listView.setAdapter(adapter);
                if (!editMode) {
                    editButton.setText("Done");
                    editButton.setBackgroundResource(R.drawable.newcollectionbutton);
                    // New is disabled while editing and enabled again when leaving edit mode.
                    addButton.setEnabled(false);
                    editMode = true;
                    // In Thai mode the English text just set is replaced.
                    if (GlobalVariables.getEffectiveLanguageMode() == 0)
                        editButton.setText("เสร็จ");


                } else {
                    editButton.setText("Edit");
                    editButton.setBackgroundResource(R.drawable.button_round_corner);
                    addButton.setEnabled(true);
                    editMode = false;
                    if (GlobalVariables.getEffectiveLanguageMode() == 0)
                        editButton.setText("แก้ไข");
                }
            }
        });




        // With no collections there is nothing to edit, so Edit starts disabled.
        if (this.collections.size() == 0){
            editButton.setEnabled(false);
        }
        // Runs last so the language-specific labels replace the English defaults set above.
        updateLabels();

    }


    /**
     * The back key finishes with RESULT_CANCELED and an empty intent; the method returns false for
     * every key, including back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent returnCollection = new Intent();
            setResult(RESULT_CANCELED, returnCollection);
            finish();
        }
        return false;
    }
    /**
     * Inner adapter that reads the outer collections list and editMode on every call, so changes
     * show once notifyDataSetChanged runs or the adapter is set again.
     */
    public final class CollectionAdapter extends BaseAdapter {
        private Context context; // reference to context

        public CollectionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reports 0 rows while collections is still null.
            return (collections != null) ? collections.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return collections.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just its position, since rows are looked up by index in collections.
            return position;
        }

        /**
         * Builds each row: the collection name, plus rename and delete buttons that are shown only
         * in edit mode. The click handlers capture position, so they act on whatever item sits at
         * that index when the button is pressed.
         */
        @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.collection_item, parent,
                    false);

            final TextView txtcontent = (TextView) rowView
                    .findViewById(R.id.collectionContent);
            txtcontent.setText(collections.get(position).collectionName);
            txtcontent.setTypeface(font);
            txtcontent.setTextSize(28*textScale);
            // The name's height is 28 scaled units, matching its 28-unit text size.
            txtcontent.getLayoutParams().height = (int) (28*scale);

            if ("DMR".equals(AppConfig.appCode))
                   txtcontent.setTextColor(getResources().getColor(R.color.app_theme_text_color_highlight));
            else if ("dnt".equals("nwe"))
                  txtcontent.setTextColor(Color.parseColor("#7f8c8d"));
            else txtcontent.setTextColor(getResources().getColor(R.color.app_theme_main_color));

            final Button renameBtn = (Button) rowView
                    .findViewById(R.id.renamecollectionButton);
            renameBtn.setTypeface(font);

            final Button deleteBtn = (Button) rowView
                    .findViewById(R.id.deletecollectionButton);
            deleteBtn.setTypeface(font);
            if (!editMode) {
                deleteBtn.setVisibility(View.GONE);
                renameBtn.setVisibility(View.GONE);
            } else {
                deleteBtn.setVisibility(View.VISIBLE);
                renameBtn.setVisibility(View.VISIBLE);
            }
            // Inflating with a parent gives the row layout params, so they can be changed here;
            // tablets get 80 dp rows.
            ViewGroup.LayoutParams layoutParams = rowView.getLayoutParams();
            if ( GlobalVariables.isTablet(ViewMyCollectionActivity.this) ) {
                layoutParams.height = (int) GlobalVariables.dpToPx(80  , this.context);
            }
            // Language mode 0 selects the Thai button texts and any other value English.
            if ( GlobalVariables.getEffectiveLanguageMode() == 0){
                deleteBtn.setText("ลบ");
                renameBtn.setText("\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19\u0e0a\u0e37\u0e48\u0e2d");
            } else{
                deleteBtn.setText("Delete");
                renameBtn.setText("Rename");
            }

            renameBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets collectionId before the dialog is built, since its OK handler renames
                    // by that field.
                    final CollectionItem c = (CollectionItem) adapter.getItem(position);
                    collectionId = c.collectionId;
                    showCollectionDialog("Edit", c.collectionName);
                    dialog.show();
                }
            });
            deleteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both calls read collections.get(position) before loadCollections replaces
                    // the list, so the item is looked up in the list that is shown. The collection
                    // row is deleted first, then its books move to collection 0.
                    ViewMyCollectionActivity.deleteCollection( collections.get(position).collectionId);
                    clearBooksInCollection(collections.get(position).collectionId);
                    loadCollections();
                    // Once the last collection is deleted, edit mode ends and its button state is
                    // reset; here mode 1 selects English and any other value Thai.
                    if (collections.size() == 0) {
                        editButton.setEnabled(false);
                        addButton.setEnabled(true);
                        editMode = false;
                        if ( GlobalVariables.getEffectiveLanguageMode() == 1){
                            editButton.setText("Edit");
                        } else{
                            editButton.setText("แก้ไข");
                        }
                        editButton.setBackgroundResource(R.drawable.button_round_corner);
                    }
                    adapter.notifyDataSetChanged();
                    // Setting the adapter again after notifying rebuilds every row from the
                    // reloaded list.
                    listView.setAdapter(adapter);
                }
            });

            return rowView;
        }

    }

}
