/*
 * Binds the CategoryItem rows of a store category list, sizing text and heights with scale factors
 * the constructor works out once. A row is a group header, a node with a > arrow when it has
 * children, or a leaf with a follow/unfollow button. The leaf's button state comes from the shared
 * GlobalVariables.filterIndex, and a click sends an HttpRequestTask through the hosting
 * StoreCategoryActivity. Row views are reused through a ViewHolder kept in the view's tag, so each
 * bind resets the visibility, colors and listeners it relies on. An icon is loaded from a local
 * file when one exists; otherwise a spinner shows.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.StoreCategoryActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoreCategoryAdapter extends ArrayAdapter<CategoryItem> {
	private final Activity activity;
	private final ArrayList<CategoryItem> items;
	private Typeface typeface;
	/**
	 * Number of consecutive rows that share one background shade; it must be at least 1, because
	 * getView divides the position by it for vendors other than ASK, CUB and BS7.
	 */
	private int rowGroupSize = 1;
	private float dpScale = 1;
	private float cellScale = 1;
	private float textScale = 1;
	
	public StoreCategoryAdapter(Activity activity, ArrayList<CategoryItem> items, int rowGroupSize) { 
		super(activity, R.layout.storecategorycellrowlayout, items);

		this.activity = activity;
		this.items = items;
		this.rowGroupSize = rowGroupSize;
     
		this.typeface = Typeface.createFromAsset(activity.getAssets(),FontUtil.regularFontPath);
		
		
		// Tablets shrink cells to 80%. cellScale = t × width scale × pixels per dp, and textScale
		// multiplies that by the density scale; e.g. a tablet with width scale 1 and 2 px per dp
		// gets cellScale 1.6, so a 40-unit height becomes 64 px.
		float t = 1f; 
		if (GlobalVariables.isTablet(activity)) {
			t = 0.8f;
		} else {
			t = 1.0f;
		}
		this.dpScale = GlobalVariables.dpToPx(1f, activity);
		this.cellScale = t * (FontUtil.getWidthScale(1f, activity) * this.dpScale);
		this.textScale = this.cellScale * FontUtil.getDensityScale(1, activity);
		FontUtil.getSmallDensityScale(1, activity);
		
	}

	/**
	 * Child views looked up once for each inflated row and kept in its tag, so a reused row skips
	 * findViewById.
	 */
	static final class ViewHolder {
		public TextView nameView;
		public TextView nextView;
		public ImageButton followButton;
		public ImageView iconView;
		public ProgressBar loadingView;
	} 

	@Override
	public final View getView(final int position, final View convertView, ViewGroup parent) {
		 View view = null;
		    // Create a temporary reference to the existing row view
		    view = convertView;
		    final ViewHolder holder;
		    // Row view does not exist, create a new one
		    if (view == null) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.storecategorycellrowlayout, parent, false);
			    holder = new ViewHolder();
			    holder.nameView = (TextView)view.findViewById(R.id.textViewCategoryName);
			    holder.nameView.setTypeface(this.typeface);
			    holder.nameView.setGravity(Gravity.CENTER_VERTICAL);
			    holder.nameView.setTextSize(26f * this.textScale);
			    holder.nameView.getLayoutParams().height = (int)(40f*this.cellScale);

			    holder.nextView = (TextView)view.findViewById(R.id.textViewNext); 
			    holder.nextView.setTextSize(42f * this.textScale);
			    holder.nextView.setTypeface(this.typeface);
				holder.nextView.setTextColor(activity.getResources().getColor(R.color.app_theme_text_color_highlight));
			    holder.nextView.getLayoutParams().height = (int)(40f*this.cellScale);
			    
			    holder.followButton = (ImageButton)view.findViewById(R.id.ButtonFollow);
			    holder.followButton.setFocusable(false);
				if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
					holder.followButton.getLayoutParams().height = (int)(32f*this.cellScale);
					holder.followButton.getLayoutParams().width = (int)(90f*this.cellScale);
				}else{
					holder.followButton.getLayoutParams().height = (int)(25f*this.cellScale);
				}
			    holder.iconView = (ImageView)view.findViewById(R.id.categoryIcon);
			    holder.loadingView = (ProgressBar)view.findViewById(R.id.spinner);
			    view.setTag(holder);
				if(holder.followButton == null){
					holder.followButton = new ImageButton(activity);
				}else{
					// The button is hidden here when brand search is off or a current book is set;
					// the same test runs again after binding, because the leaf branch makes the
					// button visible again.
					if(!AppConfig.hasSearchBrand || GlobalVariables.currentBook != null){
						holder.followButton.setVisibility(View.GONE);
					}
				}
		    } else {
		        // Get a ViewHolder from the existing reference
		        holder = (ViewHolder) view.getTag();
		    }
		    
		    holder.nameView.setText(GlobalVariables.cleanText(this.items.get(position).getName()));
			
			this.items.get(position);
			// isGroup is checked before getHasChildren, so a group header never shows the arrow
			// even when it has children.
			if (this.items.get(position).isGroup) {
				holder.nextView.setText("");
				holder.nextView.setVisibility(View.GONE);
				holder.followButton.setVisibility(View.GONE);
				if ("NIP".equals(AppConfig.vendorCode)){
					holder.nameView.setTextColor(activity.getResources().getColor(R.color.textcolorhighlight));
				}else{
					holder.nameView.setTextColor(activity.getResources().getColor(R.color.textviewtextcolor_on_bookcell_bg_highlight_v11));
				}
			} else if (this.items.get(position).getHasChildren()) {
				holder.nextView.setText(">");
			    
				holder.nextView.setTextColor(this.activity.getResources().getColor(R.color.button_no_bg_text_color_default));
			    // Arrow rows enlarge the > to 50 × textScale, and a reused row keeps that size,
			    // since the 42 size is set only when the row is created.
			    holder.nextView.setTextSize(50f * this.textScale);
				holder.nextView.setVisibility(View.VISIBLE);
				holder.followButton.setVisibility(View.GONE);
				if ("NIP".equals(AppConfig.vendorCode)){
					holder.nameView.setTextColor(activity.getResources().getColor(R.color.defaulttextcolor));
				}else{
					holder.nameView.setTextColor(activity.getResources().getColor(R.color.app_theme_shelf_text_color));
				}
			} else {
				holder.nextView.setText("");
				holder.nextView.setVisibility(View.GONE);
				holder.followButton.setVisibility(View.VISIBLE);
				if ("NIP".equals(AppConfig.vendorCode)){
					holder.nameView.setTextColor(activity.getResources().getColor(R.color.defaulttextcolor));
				}else{
					holder.nameView.setTextColor(activity.getResources().getColor(R.color.app_theme_shelf_text_color));
				}
 
			 
				// Leaf rows need the hosting activity to be a StoreCategoryActivity; its pageCache
				// names the page type and decides which filterIndex set is checked.
				final StoreCategoryActivity storeActivity = (StoreCategoryActivity)this.activity;
				
				final CategoryItem item = this.items.get(position);
				final int categoryID = item.getId();
				
				boolean followingCategoryCondition = false;
				
				// A pageCache containing category checks filterIndex shelf items and one
				// containing publisher checks store items; any other page, or a null filterIndex,
				// counts as not followed.
				if (GlobalVariables.filterIndex != null) {
					if (storeActivity.pageCache.contains("category")) {
						followingCategoryCondition = GlobalVariables.filterIndex.containsShelfItem(categoryID);
					} else if (storeActivity.pageCache.contains("publisher")) {
						followingCategoryCondition = GlobalVariables.filterIndex.containsStoreItem(categoryID);
					}
				}
				else {
					followingCategoryCondition = false;
				}
				
				// The listener is replaced on every bind so a reused row never keeps the previous
				// row's action; position is captured and the item is read again when the click
				// happens.
				if (followingCategoryCondition) {
					//set unfollow button
					if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
						// Language mode 0 picks the _th drawables. ASK, CUB and BS7 set a
						// background, and other vendors set the image plus a 70-unit width.
						if(GlobalVariables.getEffectiveLanguageMode() == 0)
						{
							holder.followButton.setBackgroundResource(R.drawable.unfollow_button_th);
						}
						else
						{
							holder.followButton.setBackgroundResource(R.drawable.unfollow_button_en);
						}
					}else{
						if(GlobalVariables.getEffectiveLanguageMode() == 0)
						{
							holder.followButton.getLayoutParams().width = (int)(70f*this.cellScale);
							holder.followButton.setImageResource(R.drawable.bookdetails_unfollow_th);
						}else{
							holder.followButton.setImageResource(R.drawable.bookdetails_unfollow);
							holder.followButton.getLayoutParams().width = (int)(70f*this.cellScale);
						}
					}
				 
					//handle unfollow logic
				    holder.followButton.setOnClickListener(new View.OnClickListener() { 
						@Override
						public void onClick(View v) { 
							// Builds type and id from the page type and the row's id, adds the
							// user profile's filePath as the token, and posts to
							// userDeleteFollowList at httpsIndexUrl.
							String categoryIdStr = "" + items.get(position).getId();
							String type = storeActivity.pageCache;  
							JSONObject jsonObj = new JSONObject();
							String token = GlobalVariables.userProfile.filePath;
							String categoryJsonString = "";

							try {
								jsonObj.put("type", type);
								jsonObj.put("id", categoryIdStr);
								 
								// The JSON text joins the request path before the token is added,
								// so the token is carried only in the body.
								categoryJsonString += jsonObj;
								
								jsonObj.put("token", token);
								storeActivity.LogD("StoreCategoryActivity", "jsonObj for userDeleteFollowList = " + jsonObj.toString());
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							new HttpRequestTask("userDeleteFollowList/" + categoryJsonString, "Store", "userDeleteFollowList", jsonObj, storeActivity, false)
							.execute(StoreCategoryActivity.httpsIndexUrl);
						}
					});
				}else{
					//set follow button
					if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
						if(GlobalVariables.getEffectiveLanguageMode() == 0)
						{
							holder.followButton.setBackgroundResource(R.drawable.follow_button_th);
						}
						else
						{
							holder.followButton.setBackgroundResource(R.drawable.follow_button_en);
						}
					}else{
						if(GlobalVariables.getEffectiveLanguageMode() == 0)
						{
							holder.followButton.getLayoutParams().width = (int)(70f*this.cellScale);
							holder.followButton.setImageResource(R.drawable.bookdetails_follow_th);
						}
						else
						{
							holder.followButton.getLayoutParams().width = (int)(70f*this.cellScale);
							holder.followButton.setImageResource(R.drawable.bookdetails_follow);
						}
					}

					//handle follow logic
				    holder.followButton.setOnClickListener(new View.OnClickListener() { 
						@Override
						public void onClick(View v) { 
							// Same request as unfollow but to userAddFollowList, with the category
							// name also included in the path text.
							String categoryIdStr = "" + items.get(position).getId();
							String categoryNameStr = items.get(position).getName();
							String type = storeActivity.pageCache;  
							JSONObject jsonObj = new JSONObject();
							String token = GlobalVariables.userProfile.filePath;
							String categoryJsonString = "";

							try {
								jsonObj.put("type", type);
								jsonObj.put("id", categoryIdStr);
								jsonObj.put("name", categoryNameStr);
								categoryJsonString += jsonObj;
								
								// name stays in the path text but is removed from the body, which
								// then carries type, id and token.
								jsonObj.remove("name");
								jsonObj.put("token", token);
								storeActivity.LogD("StoreCategoryActivity", "jsonObj for userAddFollowList = " + jsonObj.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							new HttpRequestTask("userAddFollowList/" + categoryJsonString, "Store", "userAddFollowList", jsonObj, storeActivity, false)
							.execute(StoreCategoryActivity.httpsIndexUrl);
						}
					});
				}
			}
			
			// Runs after every bind and overrides the VISIBLE that the leaf branch set.
			if (!AppConfig.hasSearchBrand || GlobalVariables.currentBook != null) {
				holder.followButton.setVisibility(View.GONE);
			}
			
			this.items.get(position).isPublisher().booleanValue();
			// getImageUrl is used as a local file path; when no file exists there, only the
			// spinner shows.
			String imagePath = this.items.get(position).getImageUrl();
			
			File f = new File(imagePath);
			if (f.exists()) { // display immediate image
				holder.loadingView.setVisibility(View.INVISIBLE);
				holder.iconView.setVisibility(View.VISIBLE);

				// decode the image file
				Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
				holder.iconView.setImageBitmap(bm);

				// setsize for image view after its loaded
				int imageHeight = holder.iconView.getDrawable().getIntrinsicHeight();
				int imageWidth = holder.iconView.getDrawable().getIntrinsicWidth();

				int maxWidth = 0;
				int maxHeight = 0;
				if (GlobalVariables.isTablet(this.activity)) {
					maxWidth = (int) GlobalVariables.dpToPx(90f, this.activity);
					maxHeight = (int) GlobalVariables.dpToPx(115f, this.activity);
				} else {
					maxWidth = (int) GlobalVariables.dpToPx(80f, this.activity);
					maxHeight = (int) GlobalVariables.dpToPx(84f, this.activity);
				}

				int finalWidth = 0;
				int finalHeight = 0;

				if(imageHeight ==0 || maxHeight ==0 || imageWidth ==0){
					if (GlobalVariables.isTablet(this.activity)) {
						finalWidth = 90;
						finalHeight = 115;
					}else {
						finalWidth = 80;
						finalHeight = 80;
					}
				} else {
					if ((imageWidth / imageHeight) > (maxWidth / maxHeight)) {
						finalWidth = maxWidth;
						finalHeight = imageHeight * maxWidth / imageWidth;
					} else {
						finalHeight = maxHeight;
						finalWidth = imageWidth * maxHeight / imageHeight;
					}
				}

				new StringBuilder().append(items.get(position).getName()).append(" w/h: ").append(finalWidth).append("/").append(finalHeight);
				GlobalVariables.logVerbose();
				// The icon is sized to 50 × 70 scaled by cellScale, e.g. 80 × 112 px at a
				// cellScale of 1.6.
				holder.iconView.getLayoutParams().width = (int)(50f * this.cellScale);
				holder.iconView.getLayoutParams().height = (int)(70f * this.cellScale);

			} else {
				holder.iconView.setVisibility(View.INVISIBLE);
				holder.loadingView.setVisibility(View.VISIBLE);
			}

		    
		    // ASK, CUB and BS7 use one background for every row; other vendors alternate by group,
		    // e.g. rowGroupSize 2 gives row_button for positions 0–1, row_button_odd for 2–3, then
		    // row_button again.
		    if (view.findViewById(R.id.rowBgContainer) != null) {
		    	if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
		    		view.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.collection_item_background);
				}
			    else if (((position / this.rowGroupSize) % 2 ) == 0) {
			    	view.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button);
			    } else {
			    	view.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button_odd);
			    }
		    } else {
		    	// row background container is missing from the layout
		    	GlobalVariables.logError();
		    }

		    // Row height is 90 × cellScale, which is 144 px at a cellScale of 1.6.
		    view.findViewById(R.id.rowBgContainer).getLayoutParams().height = (int)(90f*this.cellScale);
		    
		    return view;
	}
}
