/*
 * Binds the cart's Book2 list to list-view rows. Each row shows the title, a whole-number price or
 * FREE, a thumbnail read from local storage, and a delete button. getView computes density and
 * width scales and picks a tablet or phone row layout. It caches the looked-up views in a
 * ViewHolder tag, so recycled rows skip the lookups. The delete handler removes the book from the
 * global cart and from the activity's cartBooks list, then asks the activity to refresh, which
 * requires the activity passed in to be a MyCartActivity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MyCartActivity;
import com.belroto.meb.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public final class MyCartAdapter extends ArrayAdapter<Book2> {
    /**
     * The same list handed to the superclass, so positions match the adapter's rows; the delete
     * handler reads book ids from it by position.
     */
    private final ArrayList<Book2> items;
    /**
     * Recomputed on every getView call: baseScale is one dp in pixels, itemScale adds the width
     * scale and the tablet factor, and textScale adds the density scale.
     */
    private float baseScale = 1.0f;
    private float itemScale = 1.0f;
    private float textScale = 1.0f;
    
    private final Activity activity;
	// View holder so row views are not looked up again
 	static final class ViewHolder {
 		public TextView bookName;
 		public TextView price;
 		public ImageView icon;
 		public ImageButton deleteButton;
 		public ProgressBar spinner;
 		public LinearLayout bgContainer;
 	}
 	
 	/**
 	 * Loaded once from the assets in the constructor and applied to the title and price views of
 	 * each newly inflated row.
 	 */
 	private Typeface typeface;
	  public MyCartAdapter(Activity activity, ArrayList<Book2> items) {
	        super(activity, R.layout.mycartrowlayout, items);
	        this.activity = activity;
	        this.items = items;
	        typeface = Typeface.createFromAsset(activity.getAssets(), FontUtil.regularFontPath); 
	    }

	/**
	 * Static accessors through which the anonymous click listener reaches the adapter's list and
	 * activity.
	 */
	public static ArrayList<Book2> getItems(MyCartAdapter adapter) {
		return adapter.items;
	}

	public static Activity getActivity(MyCartAdapter adapter) {
		return adapter.activity;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater;
		View rowView = convertView;
		
		// Tablets shrink every item dimension to 80 percent; e.g. with dpToPx(1) = 2, width scale
		// 1 and a tablet, itemScale is 1.6 and the title height becomes 48 px.
		float heightdensity= 1.0f;	 
		if (GlobalVariables.isTablet(activity)) heightdensity = 0.8f;
		
		
		baseScale = GlobalVariables.dpToPx(1.0f, activity);
		itemScale = baseScale * FontUtil.getWidthScale(1.0f, activity)*heightdensity;
		float smallBaseTextScale = FontUtil.getSmallDensityScale(1,activity);
		textScale =  itemScale * FontUtil.getDensityScale(1,activity);
		
		ViewHolder holder = null;		

		  // Sizes, colors and typefaces are set only on a freshly inflated row; a recycled row
		  // keeps the values from when it was inflated.
		  if (convertView == null) {			  
	           	inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	           	if (GlobalVariables.isTablet(activity)) {
	               	rowView = inflater.inflate(R.layout.mycartrowlayouttablet,
	               			parent, false);
	           	}else {
	           		rowView = inflater.inflate(R.layout.mycartrowlayout,
	               			parent, false);
	           	}

	            holder = new ViewHolder();
	            holder.bookName = (TextView) rowView.findViewById(R.id.textViewBookName);
	            holder.bookName.setTextSize(textScale*30.0f);            	
            	holder.bookName.getLayoutParams().height= (int) (30 * itemScale);

	            if (AppConfig.isOneLegacy) holder.bookName.setTextColor(activity.getResources().getColor(R.color.app_theme_main_text_color));

	            holder.price = (TextView) rowView.findViewById(R.id.textViewPrice);	
	            holder.price.setTextColor(activity.getResources().getColor(R.color.app_theme_shelf_text_color));
	            holder.price.setTextSize(textScale*30.0f);  
	            holder.price.getLayoutParams().height= (int) (30 * itemScale);
	            holder.price.getLayoutParams().width = (int) (70 * itemScale);

	            holder.icon = (ImageView) rowView.findViewById(R.id.icon);
	            holder.icon.setBackgroundDrawable(null); 	            
	            holder.spinner = (ProgressBar) rowView.findViewById(R.id.spinner);	  
	            holder.deleteButton = (ImageButton) rowView.findViewById(R.id.deleteButton);	            
	            holder.deleteButton.getLayoutParams().height= (int) (30 * itemScale);
	            holder.deleteButton.getLayoutParams().width = (int) (60 * itemScale);
	            holder.bgContainer = (LinearLayout) rowView.findViewById(R.id.bgContainer);

	            holder.bookName.setTypeface(typeface);
	            holder.price.setTypeface(typeface);
	            // Stores the holder so the else branch can retrieve it when this view comes back
	            // as convertView.
	            rowView.setTag(holder);
	        }else {
	            holder = (ViewHolder) convertView.getTag();
	        }
 		  
 		  // Odd and even rows receive the same background resource.
 		  if (holder.bgContainer != null) {
 		  // shelf color scheme
 		  if (position%2 != 0) {
 			  holder.bgContainer.setBackgroundResource(R.drawable.collection_item_background);	
 		  }else {
 			holder.bgContainer.setBackgroundResource(R.drawable.collection_item_background);	
 		 }
 		  }else {
 			GlobalVariables.logTrace();
 			holder.bgContainer.setBackgroundResource(R.drawable.collection_item_background);	
 		 }
 		  
 		  holder.bookName.setText(GlobalVariables.cleanText(items.get(position).getTitle()));
 		  double book_price = items.get(position).priceBaht;
 		  
 		  // The pattern "0" prints a whole number with no decimals, e.g. 35.7 formats as 36.
 		  DecimalFormat df = new DecimalFormat("0");
 			 		  
 		  holder.price.setText(df.format(book_price)+" บาท");
 		  // A zero price replaces the formatted text with FREE.
 		  if (book_price == 0) {
 			  holder.price.setText("FREE");
 		  }
 		  
 		 // Thumbnails are looked up under the small subfolder of the store thumbnail directory by
 		 // the book's file name; while the file is absent, the spinner is shown in place of the
 		 // icon.
 		 String iconPath = AppConfig.storeThumbnailDir + "small" + "/" + items.get(position).getFileName();
		 File icon = new File(iconPath);		 
		 Bitmap bbb = null;
		 if (icon.exists()){
			 holder.spinner.setVisibility(View.INVISIBLE);
			 holder.icon.setVisibility(View.VISIBLE);
			 bbb = BitmapFactory.decodeFile(icon.getAbsolutePath());
			 holder.icon.setImageBitmap(bbb);
			 // Resize the image manually to fit the thumbnail box
			 
			 int iHeight = holder.icon.getDrawable().getIntrinsicHeight();  
			 int iWidth = holder.icon.getDrawable().getIntrinsicWidth();
			 // The target box is 72x80 dp on phones and 117x130 dp on tablets; the image is fitted
			 // inside it, keeping its aspect ratio.
			 int tWidth = (int)GlobalVariables.dpToPx(72.0f, activity);
			 int tHeight = (int)GlobalVariables.dpToPx(80.0f, activity);
			 
			 if (GlobalVariables.isTablet(activity)) {
				 tWidth = (int)GlobalVariables.dpToPx(117.0f, activity);
				 tHeight = (int)GlobalVariables.dpToPx(130.0f, activity);	 
			 }

			 int sHeight;
			 int sWidth;
			 // The ratios are compared by cross-multiplying, so the width-fit branch runs when the
			 // image is relatively wider than the box.
			 // E.g. 300x400 is relatively narrower than the box, so it fits to tHeight.
			 if (iWidth * tHeight > tWidth * iHeight) {
				 // Width-fit: e.g. a 400x200 image in a 144x160 px box gets width 144 and height
				 // 144*200/400 = 72.
				 sHeight = tWidth*iHeight/iWidth;
				 sWidth = tWidth;
				 
			 }else{
				 // Height-fit: e.g. a 300x400 image in the same box gets height 160 and width
				 // 160*300/400 = 120.
				 sWidth = tHeight*iWidth/iHeight;
				 sHeight = tHeight;
			 } 
			
			 holder.icon.getLayoutParams().height = sHeight;
			 holder.icon.getLayoutParams().width = sWidth;
			 
			 
		 }else {
			 holder.icon.setVisibility(View.INVISIBLE);
			 holder.spinner.setVisibility(View.VISIBLE);
		 }	
		 
		 // The listener is set again on every bind, so it captures the current position and
		 // replaces any listener left from the row's previous use.
		 final MyCartAdapter adapter = this; 
		 holder.deleteButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        String bookId = String.valueOf(MyCartAdapter.getItems(adapter).get(position).bookId);
		        	MyCartActivity box = (MyCartActivity)MyCartAdapter.getActivity(adapter);		        		        	
		        	box.LogD("MyCartActivity","removeBookFromCart");
		    		
		    		// Loads the user profile when the global cart is not yet available, so the
		    		// removal below has a cart to act on.
		    		if (GlobalVariables.getMyCart() == null)
		    			GlobalVariables.loadUserProfile((Context) box);
		    		
		    		GlobalVariables.getMyCart().removeById(bookId);
			
		    		// Removes every matching entry; decrementing i after a removal keeps the loop
		    		// from skipping the element that shifts into slot i.
		    		for (int i = 0; i < box.cartBooks.size(); i++) {
			        	if (box.cartBooks.get(i).bookId == Integer.parseInt(bookId)) {
			        		box.cartBooks.remove(i--);	
			        	}
		        	}
		    		
					 
					// Refreshes the cart screen after both lists have dropped the book.
					box.updateCartView(false);
		        }
		    });
		 
        return rowView;
	}

}
