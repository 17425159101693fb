package com.belroto.meb;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.CollectionItem;
import unnamed.Theme;

/**
 * Resources.getColor(int) is deprecated from API 23 on, and every adapter below calls it.
 */
@SuppressWarnings("deprecation")
public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener {

   /**
    * Entries for the shelf popup. ShelfAdapter sizes and labels its rows from this list.
    */
   private ArrayList<IdLabel> actionItems; // For shelf popup menu
   /**
    * These arrays hold keys, not display text. MovingDialogAdapter turns "shelf", "archive",
    * "delete", "cloud" and "cancel" into labels, so a new key needs a branch there in both
    * language modes.
    */
   public static final String [] shelfDeleteOptions = {"shelf", "delete"};
   public static final String [] archiveDeleteOptions = {"archive", "delete"};
   public static final String [] shelfArchiveDeleteOptions = {"shelf", "archive", "delete"};
   public static final String [] shelfCloudOptions = {"shelf", "cloud"};
   public static final String [] cloudOptions = {"cloud"};
   public static final String [] choiceLabels;
   public static final String [] spinnerLabels;
   public static final int [] typeIds;
   public static final int [] bookTypes;
   /**
    * These static fields are shared by every instance of the activity.
    */
   public static TextView titleView;
   /**
    * Compared with CollectionItem.id in BookListAdapter to mark the collection in use.
    */
   public static int currentCollectionId;
   public static boolean isShelf;
   public Typeface typeface;
   public TextView infoTextView;
   ArrayList<String> bookKeys;
   public ArrayList<Book2> books;
   public ArrayList<CollectionItem> collections;
   /**
    * Row position that ChoiceAdapter highlights while filterKeyword is null.
    */
   protected int selectedIndex;
   /**
    * Category key CategoryAdapter highlights. A null value turns the category highlight off and
    * lets ChoiceAdapter highlight instead.
    */
   protected String filterKeyword;
   /**
    * Display density, used to turn dp values into pixel sizes in the adapters.
    */
   public float density;
   /**
    * Multiplier applied to every sp text size in the adapters.
    */
   public float textScale;
   
   /**
    * Pairs an integer index with the label a popup row shows.
    */
   final class IdLabel {
      IdLabel(int index, String label) {
         this.index = index;
         this.label = label;
      }
      
      int index;
      String label;
   }

   
   // Popup dialog options
   final class PopupDialogAdapter extends ArrayAdapter<String> {
      private Context context;
      private String[] items;
      private MyBookActivity activity;
      
      public PopupDialogAdapter(Context context, String[] rowItems) {
         super(context, R.layout.epubfontrowlayout, rowItems);
         activity = MyBookActivity.this;
         items = rowItems;
         this.context = context;
         new StringBuilder("MovingDialogArrayAdapter resource length ").append(3);
         GlobalVariables.logDebug();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         statView.setText(items[position]);
         statView.setTextColor(activity.getResources().getColor(R.color.popupdialogtextcolor));
         statView.setBackgroundColor(activity.getResources().getColor(R.drawable.popupdialogbgcolorselector));

         if (GlobalVariables.isTablet(activity)) {
            // Tablet rows only: text goes to 30 sp, and the 10 px vertical padding is raw pixels,
            // not scaled by density.
            statView.setTextSize(30);
            rowView.setPadding(0, 10, 0, 10);
         }
         
         return rowView;
      }
   }   
   
   // Orientation choices with icons
   final class OrientationRowAdapter extends ArrayAdapter<String> {
      
      private Context context;
      private String[] items;
      private MyBookActivity activity;
      
      public OrientationRowAdapter(Context context, String[] rowItems) {
         super(context, R.layout.epubfontrowlayout, rowItems);
         activity = MyBookActivity.this;
         items = rowItems;
         this.context = context;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            rowView = inflater.inflate(R.layout.orientationrowlayout, parent, false);
         }

         TextView statView = (TextView) rowView.findViewById(R.id.orientationTextView);
         ImageView statIcon = (ImageView) rowView.findViewById(R.id.orientationIcon);
   
         statView.setText(items[position]);
         // Icons come from bookTypes by row position, so bookTypes needs at least as many entries
         // as items, in the same order. Each entry is passed as a drawable resource id.
         statIcon.setImageResource(bookTypes[position]);

         statView.setTypeface(activity.typeface);
         // No unit is given, so the size is in sp. A textScale of 1.0 gives 30 sp.
         statView.setTextSize(activity.textScale * 30);
         // Height is 35 dp converted to pixels and truncated. Density 1.5 gives 52.5, which
         // becomes 52 px; density 2.0 gives 70 px.
         statView.getLayoutParams().height = (int) (35 * activity.density);
         statView.setTextColor(activity.getResources().getColor(R.color.app_theme_shelf_text_color));
         statView.setGravity(Gravity.CENTER_VERTICAL);
         
         LinearLayout.LayoutParams txtParams = (LinearLayout.LayoutParams) statView.getLayoutParams();
         // Margins are given in dp and scaled to pixels. With density 2.0 this gives a 20 px text
         // margin and a 60 px icon margin.
         txtParams.leftMargin = (int)(10 * activity.density);
         
         LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) statIcon.getLayoutParams();
         iconParams.leftMargin = (int)(30 * activity.density);
         
         LinearLayout rowLayout = (LinearLayout) rowView;
         rowLayout.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_shelf_color));
         
         return rowView;
      }
   }      
   
   final class DocumentAdapter extends ArrayAdapter<String> {
      private MyBookActivity activity;
      private Context context;
      ArrayList<Theme> documents;
      
      public DocumentAdapter(Context context, ArrayList<Theme> docs) {
         // The adapter gets no backing array. getCount and getView read documents directly, so
         // docs must be non-null. Each row shows that Theme's themeName.
         super(context, R.layout.epubfontrowlayout);
         this.context = context;
         documents = docs;
         activity = MyBookActivity.this;
      }

      @Override
      public int getCount() {
         return documents.size();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         statView.setText(documents.get(position).themeName);
         statView.setTextColor(Color.BLACK);
         statView.setTypeface(activity.typeface);
         statView.setTextSize(24);
         statView.setBackgroundColor(Color.parseColor("#ffffff"));

         statView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * activity.textScale);
         statView.getLayoutParams().height = (int) (35 * activity.density);
         
         return rowView;
      }
      
   }
   
   // Option choices; highlights the selected one
   final class ChoiceAdapter extends ArrayAdapter<String> {
      
      private Context context;
      private String[] items;
      private MyBookActivity activity;
      
      public ChoiceAdapter(Context context, String[] rowItems) {
         // No array is passed to the superclass. The row count comes from items.length, so
         // rowItems must be non-null.
         super(context, R.layout.epubfontrowlayout);
         activity = MyBookActivity.this;
         this.context = context;
         items = rowItems;
      }

      @Override
      public int getCount() {
         return items.length;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         statView.setText(items[position]);
         statView.setTypeface(activity.typeface);
         
         // Determine the option that's currently selected and highlight it
         if (position == activity.selectedIndex && activity.filterKeyword == null) { 
            statView.setTextColor(activity.getResources().getColor(R.color.button_no_bg_text_color_default));
         } else {
            statView.setTextColor(activity.getResources().getColor(R.color.app_theme_shelf_text_color));
         }
            
         statView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_shelf_color));
         
         // This runs after the highlight choice and replaces both colours. Under isOneLegacy every
         // row looks the same and the selected one is not marked.
         if (AppConfig.isOneLegacy) {
            statView.setTextColor(activity.getResources().getColor(R.color.app_theme_main_color));
            statView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_main_text_color));
         }

         // 26 sp multiplied by the app's text scale. A textScale of 1.2 gives 31.2 sp.
         statView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * activity.textScale);
         statView.getLayoutParams().height = (int) (35 * activity.density);
         
         return rowView;
      }
   }
   
   // Category menu options
   final class CategoryAdapter extends ArrayAdapter<String> {
      
      private Context context;
      private MyBookActivity activity;
      
      public CategoryAdapter(Context context) {
         super(context, R.layout.epubfontrowlayout);
         activity = MyBookActivity.this;
         this.context = context;
      }

      @Override
      public int getCount() {
         return activity.bookKeys.size();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         statView.setText(activity.bookKeys.get(position));
         statView.setTypeface(activity.typeface);
         
         // Determine the option that's currently selected and highlight it
         if (activity.bookKeys.get(position).equals(activity.filterKeyword)) { 
            statView.setTextColor(activity.getResources().getColor(R.color.button_no_bg_text_color_default));
         } else {
            statView.setTextColor(activity.getResources().getColor(R.color.app_theme_shelf_text_color));
         }
            
         statView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_shelf_color));

         if (AppConfig.isOneLegacy) {
            statView.setTextColor(activity.getResources().getColor(R.color.app_theme_main_color));
            statView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_main_text_color));
         }

         statView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * activity.textScale);
         statView.getLayoutParams().height = (int) (35 * activity.density);
         
         return rowView;
      }
      
   }
   
   final class BookListAdapter extends ArrayAdapter<String> {
      
      private Context context;
      private MyBookActivity activity;
      
      public BookListAdapter(Context context) {
         super(context, R.layout.epubfontrowlayout);
         activity = MyBookActivity.this;
         this.context = context;
      }

      @Override
      public int getCount() {
         // A null collections list gives an empty list rather than an exception. CategoryAdapter
         // and ShelfAdapter do no such check, so bookKeys and actionItems must be set before those
         // adapters are shown.
         return (activity.collections != null) ? activity.collections.size() : 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         statView.setText(activity.collections.get(position).name);
         statView.setTypeface(activity.typeface);
         
         // Grey out the current collection
         if (activity.collections.get(position).id == currentCollectionId) 
            statView.setTextColor(Color.parseColor("#e5e5e5")); // grey
         else
            statView.setTextColor(Color.BLACK);
            
         statView.setBackgroundColor(Color.parseColor("#ffffff")); // white

         statView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * activity.textScale);
         statView.getLayoutParams().height = (int) (35 * activity.density);
         
         return rowView;
      }
      
   }
   
   // Spinner entries
   final class SpinnerAdapter extends ArrayAdapter<String> {
      
      private Context context;
      private String[] items;
      private MyBookActivity activity;
      
      public SpinnerAdapter(Context context, String[] rowItems) {
         super(context, R.layout.search_spinner_item, rowItems);
         activity = MyBookActivity.this;
         GlobalVariables.logTrace();
         this.context = context;
         this.items = rowItems;
      }

      // Used to modify the spinner's pulldown display
      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {
         TextView rowView = (TextView) convertView;
         
         if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The context passed in must be an Activity, or this cast throws.
            if (GlobalVariables.isTablet((Activity) context)) {
               // Inflating with a null parent means the root element's layout_ attributes are not
               // applied to the row.
               rowView = (TextView) inflater.inflate(R.layout.search_spinner_list_itemtablet, null, false);
            } else  {
               rowView = (TextView) inflater.inflate(R.layout.search_spinner_list_item, null, false);
            }
         }

         rowView.setTextColor(activity.getResources().getColor(R.color.app_theme_text_color));
         rowView.setTypeface(activity.typeface);
         // The label stays on one line and is cut with an ellipsis, both in the dropdown and in
         // the closed spinner.
         rowView.setMaxLines(1);
         rowView.setEllipsize(TextUtils.TruncateAt.END);
         rowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25 * activity.textScale);
 
         rowView.setText(items[position]);
         
         return rowView;
      }
      
      // Used to modify what is displayed on the spinner
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         TextView rowView = (TextView) convertView;
         
         if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (GlobalVariables.isTablet((Activity) context)) {
               rowView = (TextView) inflater.inflate(R.layout.spinner_itemtablet, null, false);
            } else {
               rowView = (TextView) inflater.inflate(R.layout.spinner_item, null, false);
            }
         }

         rowView.setTextColor(activity.getResources().getColor(R.color.app_theme_text_color));
         rowView.setTypeface(activity.typeface);
         rowView.setMaxLines(1);
         rowView.setEllipsize(TextUtils.TruncateAt.END);
         rowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25 * activity.textScale);
         rowView.setText(items[position]);

         return rowView;
      }
      
   }
   
   final class ShelfAdapter extends ArrayAdapter<String> {
      
      private Context context;
      private MyBookActivity activity;
      
      public ShelfAdapter(Context context) {
         super(context, R.layout.epubfontrowlayout);
         activity = MyBookActivity.this;
         this.context = context;
      }

      @Override
      public int getCount() {
         return activity.actionItems.size();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         statView.setText(activity.actionItems.get(position).label);
         statView.setTypeface(activity.typeface);
         
         statView.setTextColor(activity.getResources().getColor(R.color.app_theme_shelf_text_color));
         statView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_shelf_color));
         
         if (AppConfig.isOneLegacy) {
            statView.setTextColor(activity.getResources().getColor(R.color.app_theme_main_color));
            statView.setBackgroundColor(activity.getResources().getColor(R.color.app_theme_main_text_color));
         }

         statView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * activity.textScale);
         statView.getLayoutParams().height = (int) (35 * activity.density);
         new StringBuilder("priceTextView layout height = ").append((int) (35 * activity.density));
         GlobalVariables.logTrace();

         return rowView;
      }
      
   }
   
   final class MovingDialogAdapter extends ArrayAdapter<String> {
      private Context context;
      private String[] items;
      private MyBookActivity activity;
      
      public MovingDialogAdapter(Context context, String[] rowItems) {
         super(context, R.layout.epubfontrowlayout, rowItems);
         activity = MyBookActivity.this;
         items = rowItems;
         this.context = context;
         new StringBuilder("MovingDialogArrayAdapter resource length ").append(rowItems.length);
         GlobalVariables.logDebug();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         // Each key maps to a fixed label: Thai when the effective language mode is 0, English for
         // any other mode. A key outside these five sets no text, so a recycled row keeps the
         // label it had before.
         if (items != null) {
            GlobalVariables.logTrace();
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
               if (items[position].equals("shelf")) {
                  statView.setText("ย้ายกลับไปที่ชั้นหนังสือ");
               } else if (items[position].equals("archive")) {
                  statView.setText("ย้ายหนังสือไปอาร์ไคฟ์");
               } else if (items[position].equals("delete")) {
                  statView.setText("ลบเล่มนี้");
               } else if (items[position].equals("cloud")) {
                  statView.setText("ย้ายไปที่คลาวด์");
               } else if (items[position].equals("cancel")) {
                  statView.setText("ยกเลิก");
               }               
            } else { 
               // Other language modes
               if (items[position].equals("shelf")) {
                  statView.setText("add to My shelf");
               } else if (items[position].equals("archive")) {
                  statView.setText("move to archive");
               } else if (items[position].equals("delete")) {
                  statView.setText("delete from account");
               } else if (items[position].equals("cloud")) {
                  statView.setText("move to cloud");
               } else if (items[position].equals("cancel")) {
                  statView.setText("cancel");
               }
            }
         } else {
            GlobalVariables.logTrace();
            // With no key array, the label comes from collections at the same position.
            statView.setText(activity.collections.get(position).name);
         }
         statView.setTypeface(activity.typeface);
         statView.setTextColor(Color.BLACK);
         statView.setBackgroundColor(Color.parseColor("#ffffff"));

         statView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * activity.textScale);
         statView.getLayoutParams().height = (int) (35 * activity.density);
         
         return rowView;
      }

   }
      
   final class ManageDialogAdapter extends ArrayAdapter<String> {
      private Context context;
      private String[] items;
      private MyBookActivity activity;
      
      public ManageDialogAdapter(Context context, String[] rowItems) {
         super(context, R.layout.epubfontrowlayout, rowItems);
         activity = MyBookActivity.this;
         items = rowItems;
         this.context = context;
         new StringBuilder("ManageDialogArrayAdapter resource length ").append(rowItems.length);
         GlobalVariables.logDebug();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;
         LayoutInflater inflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (rowView == null) {
            if (GlobalVariables.isTablet(activity)) {
               rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
            } else {
               rowView = inflater.inflate(R.layout.actiontextview, parent, false);
            }
         }

         TextView statView = (TextView) rowView.findViewById(R.id.actionTextView);
         // Only "download" and "delete" get a label here. In this dialog "delete" reads as
         // removing the file from the device, whereas MovingDialogAdapter shows the same key as
         // deleting from the account.
         if (items != null) {
            GlobalVariables.logTrace();
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
               // Language mode = 0
               if (items[position].equals("download")) {
                  statView.setText("ดาวน์โหลดหนังสือ");
               } else if (items[position].equals("delete")) {
                  statView.setText("ลบไฟล์หนังสือ");
               }               
            } else { 
               // Other language modes
               if (items[position].equals("download")) {
                  statView.setText("download");
               } else if (items[position].equals("delete")) {
                  statView.setText("delete file from device");
               }
            }
         }
         statView.setTypeface(activity.typeface);
         statView.setTextColor(Color.BLACK);
         statView.setBackgroundColor(Color.parseColor("#ffffff"));

         statView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * activity.textScale);
         statView.getLayoutParams().height = (int) (35 * activity.density);
         
         return rowView;
      }

   }
      
   /**
    * An immutable key and value pair; both fields are fixed at construction.
    */
   static final class StringPair {
      final String key;
      final String value;

      public StringPair(String key, String value) {
         this.key = key;
         this.value = value;
      }
   }
   
   /**
    * Book summary with id, title, author and cover path. bookId starts at 0 but is always set by
    * the constructor.
    */
   final class ItemInfo {
      int bookId = 0;
      String title;
      String author;
      String coverPath;
   
      public ItemInfo(int bookId, String title, String author, String coverPath) {
         this.bookId = bookId;
         this.title = title;
         this.author = author;
         this.coverPath = coverPath;
      }
   }

}
