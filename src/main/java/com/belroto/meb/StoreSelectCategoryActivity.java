/*
 * Shows store categories as two stacked lists, category groups and categories, so the user can
 * drill into child categories, pick one, or follow and unfollow leaf categories. onCreate works
 * out the size factors, then fills the lists from cached JSON or calls fetchCategories. Server
 * replies come back through getASKAsyncTaskFinishedResponseString, which routes each reply by the
 * prefix of its request tag. Follow state lives in GlobalVariables.filterIndex: the follow-list
 * replies rebuild it and isCategoryFollowed reads it. Picking a leaf stores it globally and
 * finishes with a result that each parent page of this activity passes up until the stack unwinds.
 */
package com.belroto.meb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.CategoryComparator;
import unnamed.CategoryGroup;
import unnamed.CategoryItem;
import unnamed.FollowItem;
import unnamed.FontUtil;
import unnamed.HttpRequestTask;
import unnamed.ItemStateCache;

public class StoreSelectCategoryActivity extends ASKActivity {

    /**
     * Every request from this screen goes to this one endpoint. The action and module given to
     * HttpRequestTask pick the server operation.
     */
    static final String apiUrlHttps = "https://" + AppConfig.serverHost
            + "/private/meb/api/released/index.php";
	
	private ScrollView mainScrollView;
	protected ListView categoryGroupListView;
	protected ListView categoryListView;
	
	private TextView headerTextView;
		
	/**
	 * 0 means the top page. Any other value is the id of the category whose children are listed.
	 * onCreate reads it from the "pageId" intent extra.
	 */
	private int pageId = 0;
	/**
	 * Row height in dp that fitListHeight uses for every row. onCreate sets 92 on tablets and 62
	 * otherwise.
	 */
	private int cellHeight = 62;
	
	private CategoryAdapter categoryGroupAdapter;
	private CategoryAdapter categoryAdapter;

	/**
	 * The adapters are built over these lists. loadCategories clears and refills them in place.
	 */
	private ArrayList<CategoryItem> categoryGroups;
	private ArrayList<CategoryItem> categories;
	
	private Typeface typeface;
	/**
	 * baseScale is pixels per dp. The other factors are set in onCreate and size every margin,
	 * height and text in the header and rows.
	 */
	private float baseScale =  1.0f;
	float scale = 1.0f ;
	float buttonScale = 1.0f ;
    float textScale = 1.0f ;
    	
	/**
	 * Holds a row's child views on the row tag, so a recycled row skips the findViewById lookups.
	 */
	final class ViewHolder {
		public TextView nameText;
		public TextView arrowText;
		public Button followButton;
	}
	
	/**
	 * Renders rows for both lists. groupMode true is the group list, which never shows a follow
	 * button. groupMode false is the category list, whose leaf rows get follow or unfollow
	 * buttons.
	 */
	final class CategoryAdapter extends ArrayAdapter<CategoryItem> {
		private final Activity activity;
		private final ArrayList<CategoryItem> items;
	
		private boolean groupMode;
		
		public CategoryAdapter(Activity activity, ArrayList<CategoryItem> categories,
							   boolean groupMode ) {
			super(activity, R.layout.storecategorycellrowlayout, categories);
			this.activity = activity;
			this.items = categories;
			this.groupMode = groupMode;
		}
	
		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {
			View rowView;
			ViewHolder holder;
			// Typeface, sizes and margins are applied only when a row is first inflated. A
			// recycled row keeps them, so only per-item state is set again below.
			if (convertView == null) {
				LayoutInflater  inflater = (LayoutInflater) this.activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.storeselectcategoryrowlayout, parent, false);
				
												
				holder = new ViewHolder();
				holder.nameText = (TextView) rowView
						.findViewById(R.id.categoryNameTextView);
				holder.arrowText = (TextView) rowView
						.findViewById(R.id.textViewNext);
	
				// If the layout has no follow button, or brand search is off (the real button is
				// then hidden), a detached Button takes its place. Later calls on followButton
				// still work but show nothing on screen.
				holder.followButton = (Button) rowView.findViewById(R.id.ButtonFollow);
                if (holder.followButton == null) {
                    holder.followButton = new Button(activity);
                } else {
                    if (!AppConfig.hasSearchBrand) {
                        holder.followButton.setVisibility(View.GONE);
                        holder.followButton = new Button(activity);
                    }
                }
                if (holder.followButton.getLayoutParams() == null) holder.followButton.setLayoutParams(new LinearLayout.LayoutParams(0, 0)); // a detached stand-in has none; sized below

                // The cast requires the name view's parent in the row layout to be a LinearLayout.
                LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) holder.nameText.getLayoutParams();
				textLayoutParams.leftMargin= (int)(5 * scale);
					
				holder.nameText.setText(GlobalVariables.cleanText(items.get(position).getName()));
				holder.nameText.setTypeface(typeface);
				holder.nameText.setTextSize(26*textScale);
				holder.arrowText.setTextSize(26*textScale);
				holder.arrowText.setTypeface(typeface);
				holder.followButton.setTypeface(typeface);	
				
                // At scale 2.0 the button becomes 64 px high and 180 px wide.
                holder.followButton.getLayoutParams().height = (int)(32 * scale);
                holder.followButton.getLayoutParams().width = (int)(90 * scale);
                holder.followButton.setTextSize(35*buttonScale);
				rowView.setTag(holder);
			} else {
				rowView = convertView;
				holder = (ViewHolder) rowView.getTag();
			}
			// The name is set on every call because a recycled row still holds the text of its
			// previous position.
			holder.nameText.setText(GlobalVariables.cleanText(items.get(position).getName()));
			
	
			// The arrow is cleared here and hidden further down unless the item has children, so a
			// recycled row never keeps a stale arrow.
			holder.arrowText.setText("");

			if (groupMode) {
				holder.nameText.setTextColor(activity.getResources().getColor(
						R.color.button_no_bg_text_color_default));
                holder.followButton.setVisibility(View.GONE);
			} else {
				holder.nameText.setTextColor(activity.getResources().getColor(
						R.color.app_theme_shelf_text_color));
			}
			boolean hasNext = false;
			// getHasChildren returns a Boolean that may be null. Null counts as having no
			// children.
			if (items.get(position).getHasChildren() != null && items.get(position).getHasChildren()) {
				holder.arrowText.setText(">");

				holder.arrowText
						.setTextColor(activity.getResources().getColor(R.color.button_no_bg_text_color_default));
				holder.arrowText.setTextSize(50*textScale);
			
				holder.arrowText.setVisibility(View.VISIBLE);
                // Rows that have children never show a follow button. Only leaf rows in the
                // category list can be followed.
                holder.followButton.setVisibility(View.GONE);

				hasNext = true;
			}
						
			if (!hasNext) {
				holder.arrowText.setVisibility(View.GONE);
			}
			
            // On the detached button the params set at creation are LinearLayout params, so this
            // cast holds for both kinds of button.
            LinearLayout.LayoutParams followLayoutParams = (LinearLayout.LayoutParams) holder.followButton.getLayoutParams();
            followLayoutParams.rightMargin = (int) (5 * scale);
			
			if (!groupMode) {
				if (!hasNext) {
                    holder.followButton.setVisibility(View.VISIBLE);

					// Follow state comes from filterIndex. The drawable variant depends on whether
					// the effective language mode is 0.
					if (isCategoryFollowed(items.get(position).getId())) {
						holder.followButton.setText("");

						if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                            holder.followButton.setBackgroundResource(R.drawable.unfollow_button_th);
						} else {
                            holder.followButton.setBackgroundResource(R.drawable.unfollow_button_en);
						}
													
						holder.followButton.setTextColor(activity.getResources()
								.getColor(R.color.unfollowlist_type_textcolor));
						
						// A new listener is attached on every getView, so a recycled row's button
						// always acts on its current position.
						holder.followButton.setOnClickListener(new View.OnClickListener() {
							@Override
						    public void onClick(View v) {
								// The request body carries type, id and token. The tag carries the
								// same JSON without the token, for example
								// userDeleteFollowList/{"type":"category","id":"12"}, so the reply
								// handler knows which item to remove.
								String categoryId = "" + items.get(position).getId();
		                        JSONObject jsonObjSend = new JSONObject();
		                        String jsonHashTag ="";
		                        String token = GlobalVariables.userProfile.filePath;
		                        try {
		                            jsonObjSend.put("type", "category");
		                            jsonObjSend.put("id", categoryId);
		                            // The request tag carries the follow item (without the token) for the response handler
		                            jsonHashTag = ""+jsonObjSend;
		                            jsonObjSend.put("token", token);
		                            LogD("Check", "jsonObj for userDeleteFollowList = " + jsonHashTag);
		                        } catch (JSONException e) {
		                            e.printStackTrace();
		                        }
		                        // The reply arrives in getASKAsyncTaskFinishedResponseString under
		                        // this tag.
		                        HttpRequestTask userDeleteFollowListTask = new HttpRequestTask(
		                        		"userDeleteFollowList/"+jsonHashTag, "Store", "userDeleteFollowList", jsonObjSend,
		                                StoreSelectCategoryActivity.this, false);
		                        userDeleteFollowListTask.execute(apiUrlHttps);

		                    }
						});
					} else {
						holder.followButton.setText("");
						
						if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                            holder.followButton.setBackgroundResource(R.drawable.follow_button_th);
						} else {
                            holder.followButton.setBackgroundResource(R.drawable.follow_button_en);
						}
						
						holder.followButton.setTextColor(activity.getResources().getColor(
								R.color.followlist_type_textcolor));

						holder.followButton.setOnClickListener(new View.OnClickListener() {
							@Override
		                    public void onClick(View v) {
		                		// The name goes only into the tag, so the reply handler can build
		                		// a FollowItem with a label. It is removed before the token is
		                		// added, so the body sends type, id and token.
		                		String categoryId = ""+items.get(position).getId();
		                		String categoryName = items.get(position).getName();
		                        JSONObject jsonObjSend = new JSONObject();
		                        String jsonHashTag ="";
		                        String token = GlobalVariables.userProfile.filePath;
		                        try {
		                            jsonObjSend.put("type", "category");
		                            jsonObjSend.put("id", categoryId);
		                            jsonObjSend.put("name", categoryName);
		                            // The request tag keeps the name; the request itself does not send it
		                            jsonHashTag = ""+jsonObjSend;
		                            jsonObjSend.remove("name");
		                            jsonObjSend.put("token", token);
		                            LogD("Check", "jsonObj for userAddFollowList = " + jsonHashTag);
		                        } catch (JSONException e) {
		                            e.printStackTrace();
		                        }
						       HttpRequestTask userAddFollowListTask = new HttpRequestTask(
								                        		"userAddFollowList/"+jsonHashTag, "Store", "userAddFollowList", jsonObjSend,
								                                StoreSelectCategoryActivity.this, false);
						        userAddFollowListTask.execute(apiUrlHttps);							
						}} );
					}
				} 
			}
											
			// Background and height are set on every call, new or recycled. Each row is 60 * scale
			// pixels high.
			View rowContainer = rowView.findViewById(R.id.rowBgContainer);
			
			rowContainer.setBackgroundResource(R.drawable.collection_item_background);
			
			
			ViewGroup.LayoutParams rowContainerLayoutParams = rowContainer.getLayoutParams();
			
			rowContainerLayoutParams.height = (int)(60 * scale);

			
			return rowView;
		}
	}

	/**
	 * The first call sorts the groups, creates the adapter and attaches the click listener. Later
	 * calls only notify the adapter, so groups refilled later are not sorted again.
	 */
	private void populateGroupList() {
	
		if (categoryGroupAdapter == null) {
			Collections.sort(categoryGroups, new CategoryComparator());
			categoryGroupAdapter = new CategoryAdapter(this, categoryGroups, true);
			categoryGroupListView.setAdapter(categoryGroupAdapter);
			
			categoryGroupListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							CategoryItem c = (CategoryItem) categoryGroupListView.getItemAtPosition(position);
							// Boolean.TRUE.equals treats a null flag as false. Items with children
							// open a new page for that id; any other item ends the selection.
							if (Boolean.TRUE.equals(c.getHasChildren())) {
								openCategoryPage(c.getId(), c.getName());
							} else {
								finishWithCategory(c);
							}
						}
					});
			
		} else {
			categoryGroupAdapter.notifyDataSetChanged();
		}
		// The height is refitted after every fill, because the list sits inside a ScrollView and
		// cannot scroll by itself.
		fitListHeight(categoryGroupListView);
	}
	
	// Sizes the list to show all rows, since it sits inside a ScrollView
	private void fitListHeight(ListView list) {
		
		
		// The height comes from the fixed cell height, not from each row's measured size. For
		// example, 5 rows at 62 dp with 2 px per dp give 620 px, plus 4 dividers of 10 px, for 660
		// px.
		int totalHeight = 0;
        
        ListAdapter adapter = list.getAdapter();
        
        if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                        View listItem = adapter.getView(i, null, list);
                        listItem.measure(0, 0);
                        GlobalVariables.debugLog();
                        totalHeight += (int) GlobalVariables.dpToPx(cellHeight, this);
                }

                ViewGroup.LayoutParams params = list.getLayoutParams();
                int divH = list.getDividerHeight();
                params.height = totalHeight + divH*(adapter.getCount()-1);
                GlobalVariables.debugLog();
               
                list.setLayoutParams(params);
                list.requestLayout();
        }
	}

	/**
	 * Reads the "data" array as categories. Only on page 0 does it also read "category_group",
	 * which becomes an empty array when absent, so page 0 always shows the group list. On other
	 * pages categoryGroups stays null and the group list is hidden.
	 */
	private void loadCategories(JSONObject jsonObjRecv) {
       
        try {
        	
        	JSONArray categories = null;
        	JSONArray categoryGroups = null;
        	
            categories = jsonObjRecv.optJSONArray("data");

            LogD("StoreSelectCategoryActivity", "categories = " + categories);
                        
            if (pageId == 0) {
            	categoryGroups = jsonObjRecv.optJSONArray("category_group");
            	if (categoryGroups == null)
            	{
            		categoryGroups = new JSONArray();
            	}
            	
                LogD("StoreSelectCategoryActivity", "categoryGroups = " + categoryGroups.toString());
                
            }

            // The dialog is dismissed here because this method also runs from cached JSON in
            // onCreate, where no network reply will dismiss it.
            dismissLoadingDialog();
            
            // Both can be null only on a page other than 0 whose reply has no "data".
            if (categories == null && categoryGroups == null) {
                LogD("StoreSelectCategoryActivity", "getCategoriesPage: data is null!");
            }
            else {
            
	            if (categories != null)
	            {
	            	if (this.categories == null)
	            	{
	            		this.categories = new ArrayList<CategoryItem>();
	            	}
	            	else
	            	{
	            		this.categories.clear();
	            	}
	                for (int i = 0; i < categories.length(); i++) {
	                	JSONObject categoryRow = categories.getJSONObject(i);
	                	LogD("StoreSelectCategoryActivity", "categoryRow = " + categoryRow);
	                    CategoryItem categoryItem = new CategoryItem(categoryRow);
	                    this.categories.add(categoryItem);
	                }
	                // On a child page the whole tree is parsed, then each top-level item is
	                // searched with findById. The children of the last match become the list. If
	                // nothing matches, the list is empty.
	                if (pageId != 0) {
	                	ArrayList<CategoryItem> newCategories = new ArrayList<CategoryItem>();
	                	for (CategoryItem category: this.categories) {
	                		CategoryItem match = category.findById(pageId);
	                		if (match != null)
	                		{
	                			newCategories = match.getChildren();
	                		}
	                	}
	                	this.categories = newCategories;
	                }
	                
					// When the follow index has not been loaded yet, it is requested first. The
					// adapter is refreshed when that reply arrives, and until then every row shows
					// as unfollowed.
					if (GlobalVariables.filterIndex == null) 
					{
						JSONObject jsonObjSend = new JSONObject();

				      	String token = GlobalVariables.userProfile.filePath;
				      	try {
					      	jsonObjSend.put("token",token);
					      	jsonObjSend.put("is_detail", 1);
					        LogD("StoreSelectCategoryActivity", "jsonObj for userGetFollowList: is_detail = " + jsonObjSend.optInt("is_detail"));
				      	} catch (JSONException e) {
				      		e.printStackTrace();
				      	}
				      	HttpRequestTask userGetFollowListTask = new HttpRequestTask("userGetFollowList", "Store", "userGetFollowList", jsonObjSend, this, false);
				      	userGetFollowListTask.execute(apiUrlHttps);	
					}
					else
					{
		                if (categoryAdapter != null) {
	                		categoryAdapter.notifyDataSetChanged();	                	
	                	}	
					}
					
					populateCategoryList();
	            }
	            
	            if (categoryGroups != null)
	            {
	            	if (this.categoryGroups == null)
	            	{
	            		this.categoryGroups = new ArrayList<CategoryItem>();
	            	}
	            	else
	            	{
	            		this.categoryGroups.clear();
	            	}
            		// A root group with id 0 is always first. Its hasChildren is false, so tapping
            		// it goes through finishWithCategory.
            		CategoryItem rootCategoryGroup = new CategoryItem(0);
            		rootCategoryGroup.setName("All Categories");
            		rootCategoryGroup.setHasChildren(false);
            		rootCategoryGroup.setPublisher(false);
            		rootCategoryGroup.setGroup(true);
            		this.categoryGroups.add(rootCategoryGroup);
            		
	                for (int i = 0; i < categoryGroups.length(); i++) {
	                	JSONObject categoryGroupRow = categoryGroups.getJSONObject(i);
	                	LogD("StoreSelectCategoryActivity", "categoryGroupRow = " + categoryGroupRow);
	                    CategoryGroup categoryGroupItem = new CategoryGroup(categoryGroupRow);
	                    this.categoryGroups.add(categoryGroupItem);
	                }
	                categoryGroupListView.setVisibility(View.VISIBLE);
	                populateGroupList();            
	            
	            }
	            else
	            {
					categoryGroupListView.setVisibility(View.GONE);  
	            }
	            
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Returns false for every id until the follow list has been loaded into filterIndex.
	 */
	public static boolean isCategoryFollowed(int categoryId){
		if (GlobalVariables.filterIndex == null) {
			return false;
		}
		return GlobalVariables.filterIndex.containsShelfItem(categoryId);
	}
		
	/**
	 * Mirrors populateGroupList for the category list, but without sorting.
	 */
	private void populateCategoryList() {
	
		if (categoryAdapter == null) {
			categoryAdapter = new CategoryAdapter(this, categories, false);
	
			categoryListView.setAdapter(categoryAdapter);
			
			categoryListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							CategoryItem c = (CategoryItem) categoryListView.getItemAtPosition(position);
							if (Boolean.TRUE.equals(c.getHasChildren())) {
								openCategoryPage(c.getId(), c.getName());
							} else {
								finishWithCategory(c);
							}
						}
					});
			
		} else {
			categoryAdapter.notifyDataSetChanged();
		}
		fitListHeight(categoryListView);
	}
	
	/**
	 * Builds the request body, shows the loading dialog, and picks an action. With a current book
	 * it uses the bundle action. If store features include "library" it uses the borrow action.
	 * Otherwise it uses the general store action. The tag "getCategoriesPage_/" + pageId is
	 * matched by prefix in the reply handler.
	 */
	private void fetchCategories() { 
		JSONObject jsonObjSend = new JSONObject();

		try {
			jsonObjSend.put("app_platform", "AND");
			jsonObjSend.put("app_id", AppConfig.appCode);
			
			jsonObjSend.put("app_type_id", AppConfig.storeType);
			
			if (GlobalVariables.currentBook != null) {
				jsonObjSend.put("bundle_type", GlobalVariables.currentBook.bundleType);
			}
			
			
			GlobalVariables.debugLog();
	
			showLoadingDialog("Connect to Server",
					"Loading ... Please wait", true, false);
			
			String action = "getCategoriesPageAll";
			String module = "Store";
			
			if (GlobalVariables.currentBook != null) {
				action = "userGetCategoriesPageAllBundle";
				module = "Bundle";
			} else if (AppConfig.storeFeatures.contains("library")) {
				action = "userGetBorrowCategoriesPage";
				module = "Borrow";
			}
		
			HttpRequestTask getCategoriesPageAllTask = new HttpRequestTask(
					"getCategoriesPage_/"+pageId, module, action, jsonObjSend,
					this, false);
			getCategoriesPageAllTask.execute(apiUrlHttps);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a new instance of this activity for the given category, but only when there is a
	 * connection. Its result comes back to onActivityResult with request code 0.
	 */
	public final void openCategoryPage(int categoryId, String categoryName) {
		
        if (checkInternetConnection()) {
        	
        	
        	
        	Intent intent = new Intent(this, StoreSelectCategoryActivity.class);
	  		
	  		intent.putExtra("pageCache", "category");
	  		intent.putExtra("pageId", categoryId);
	  	
	  	    intent.putExtra("tabSection", "category");
	  	
            
        	intent.putExtra("pageName", categoryName);
        	startActivityForResult(intent, 0); 
        } else {
        	// Vendor code NIP gets its own offline message text; other vendors get the plain
        	// English one.
        	if ("NIP".equals(AppConfig.vendorCode)) {
        		showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
        	} else { 
        		showAlertMessage("No internet connection. Cannot change view");
        	}
        }
	}
	
	/**
	 * Stores the choice globally, then returns RESULT_OK with isBackToStore set, which parent
	 * pages forward in onActivityResult.
	 */
	public final void finishWithCategory(CategoryItem c) {
		GlobalVariables.setSelectedCategory(c);
    	Intent data = new Intent();

		data.putExtra("isBackToStore", true);
    	setResult(-1, data);
    	finish();
	}
	
	/**
	 * Parses the common status block once, then routes the reply by the prefix of the tag that was
	 * given to HttpRequestTask.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(String methodName,
	                                                  String responseString) {
	    // The profile is loaded here if missing, because its filePath is sent as the token in
	    // follow requests.
	    if (GlobalVariables.userProfile == null) {
	        LogD("ASKActivity", "GlobalVariables.loadUserProfile");
	        GlobalVariables.loadUserProfile(this);
	    }
	
	    Boolean success = false;
	    String message = "";
	    JSONObject jsonObjRecv = null;
	    // If the reply is empty or fails to parse, success stays false and message stays empty.
	    if (responseString != null && responseString != "") {
	        try {
	            jsonObjRecv = new JSONObject(responseString);
	            LogD("StoreSelectCategoryActivity", "jsonObjRecv = "
	                    + jsonObjRecv.toString());
	
	            JSONObject status = jsonObjRecv.getJSONObject("status");
	            message = status.getString("message");
	            success = (Boolean) status.get("success");
	            LogD("StoreSelectCategoryActivity", "success = " + success);
	            LogD("StoreSelectCategoryActivity", "message = " + message);
	
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	    }
	
	    // A successful category reply is cached before loading. Later pages then read the same
	    // full tree in onCreate instead of fetching it again.
	    if (methodName.startsWith("getCategoriesPage_")) {
	        if (responseString == null || "".equals(responseString)) {
	            showAlertMessage("No internet connection. Cannot load website.");
	        }
	
	        if (success) {
	            GlobalVariables.setCachedJson(jsonObjRecv);
	            loadCategories(jsonObjRecv);
	        } else {
	            if (responseString != null && !"".equals(responseString)) {
	                // The pattern has no regex metacharacters, so it only matches that exact
	                // message. That message suppresses the connection dialog.
	                if (message != null && !message
	                        .matches("STOREUsGetCachDataErrorCache")) {
	                    showAlertDialog("Connection Error",
	                            "Cannot connect to server");
	                }
	            }
	        }
	        // Runs for every category reply, so the dialog closes on success or failure.
	        dismissLoadingDialog();
	    } else if (methodName.startsWith("userAddFollowList/")) {
	        // An already-followed reply counts as success, so the local index still gains the
	        // item.
	        if (!success && !message.contentEquals("Store_userAddFollowList_AlreadyFollowList")) {
	            if (message.equals("Store_userAddFollowList_OverFollowLimit")) {
	                showAlertDialog("Add Follow Error","The follow lists limit exceed.\n\n\u0e04\u0e38\u0e13\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e15\u0e34\u0e14\u0e15\u0e32\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e15\u0e47\u0e21\u0e08\u0e33\u0e19\u0e27\u0e19\u0e41\u0e25\u0e49\u0e27 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e1a\u0e32\u0e07\u0e2a\u0e48\u0e27\u0e19\u0e01\u0e48\u0e2d\u0e19\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e43\u0e2b\u0e21\u0e48");
	            } else {
	                showAlertMessage("Add Follow Error: " + message);
	            }
	        } else {
	            GlobalVariables.markFollowListChanged();
	            // Removing the prefix leaves the tag JSON with type, id and name. A parse failure
	            // is ignored and the index is left unchanged.
	            String method = methodName.replace("userAddFollowList/", "");
	            try {
	                jsonObjRecv = new JSONObject(method);
	                String type = jsonObjRecv.optString("type", "");
	                String id = jsonObjRecv.optString("id", "");
	                String name = jsonObjRecv.optString("name", "");
	                GlobalVariables.addFilter(new FollowItem(type, id, name));
	
	            } catch (Exception ex) {
	            }
	
	            if (categoryAdapter != null) {
	                categoryAdapter.notifyDataSetChanged();
	            }
	        }
	    } else if (methodName.startsWith("userDeleteFollowList/")) {
	        if (success) {
	            GlobalVariables.markFollowListChanged();
	            // Removing the prefix leaves the tag JSON with type and id, used to find the item
	            // to remove from the local index.
	            String method = methodName.replace("userDeleteFollowList/", "");
	            try {
	                jsonObjRecv = new JSONObject(method);
	                String type = jsonObjRecv.optString("type", "");
	                String id = jsonObjRecv.optString("id", "");
	                GlobalVariables.removeFilter(new FollowItem(type, id, "unfollowed"));
	            } catch (Exception ex) {
	            }
	
	            if (categoryAdapter != null) {
	                categoryAdapter.notifyDataSetChanged();
	            }
	        } else {
	            showAlertMessage("Delete Follow Error: " + message);
	        }
	
	    } else if (methodName.startsWith("userGetFollowList")) {
	        if (success == true) {
	            try {
	                JSONObject jsonData = jsonObjRecv.getJSONObject("data");
	                if (GlobalVariables.filterIndex == null) {
	                    GlobalVariables.filterIndex = new ItemStateCache();
	                } else {
	                    GlobalVariables.filterIndex.clearAll();
	                }
	
	
	                JSONArray categoryArray = jsonData.getJSONArray("category_list");
	                for (int i = 0; i < categoryArray.length(); i++) {
	                    GlobalVariables.addFilter(new FollowItem("category", categoryArray.getJSONObject(i).optString("category_id", ""), categoryArray.getJSONObject(i).optString("category_name", "")));
	                }
	
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        } else {
	            if ("Store_userGetFollowList_NotFoundFollowList".contentEquals(message)) {
	                if (GlobalVariables.filterIndex == null) {
	                    GlobalVariables.filterIndex = new ItemStateCache();
	                } else {
	                    GlobalVariables.filterIndex.clearAll();
	                }
	            } else {
	                showAlertMessage("Get Follow Error: " + message);
	            }
	        }
			// Rows are redrawn after every follow-list reply, so the buttons show the new state.
			if (categoryAdapter != null) {
				categoryAdapter.notifyDataSetChanged();
			}
	    }
	
	    // The base class handles the reply after this screen's handling.
	    super.getASKAsyncTaskFinishedResponseString(methodName, responseString);
	}
	
	/**
	 * When a child page finished with isBackToStore, this page passes the same result up and
	 * finishes, so a chain of nested pages unwinds to the first caller. With RESULT_OK, data is
	 * assumed to carry extras.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data); 
		
		if (resultCode == RESULT_OK) {
        	boolean isBackToStore = data.getExtras().getBoolean("isBackToStore", false);

    		if (isBackToStore) {
            	data.putExtra("isBackToStore", true);
            	setResult(-1, data);
            	finish();
    		}
    	}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.storeselectcategorylayout);
		
		categoryGroupListView = (ListView) findViewById(R.id.categoryGroupListView);
		categoryListView = (ListView) findViewById(R.id.categoryListView);
		// Without the extra this is the top page, 0.
		pageId = getIntent().getIntExtra("pageId", 0);
		if (GlobalVariables.isTablet(this )) {
			cellHeight = 92;
		} else {
			cellHeight = 62;
		}
		
		typeface = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
				
        float scaleFactor = 1 ;
				
		if (GlobalVariables.isTablet(this)) {
			scaleFactor = 0.8f;
		} 
        
        // Example: a phone (factor 1) with 2 px per dp and a width scale of 1 gives scale 2, so
        // the header is 120 px high.
        baseScale = GlobalVariables.dpToPx(1.0f, this);
		scale = scaleFactor * (FontUtil.getWidthScale(1.0f, this) * baseScale);
		buttonScale = FontUtil.getSmallDensityScale(1, this) * scale ;
        textScale = FontUtil.getDensityScale(1, this) * scale ;
		
		mainScrollView = (ScrollView) findViewById(R.id.mainLayout);
		headerTextView = (TextView) findViewById(R.id.headerTextView);
		ViewGroup.LayoutParams headerTextViewLp = headerTextView.getLayoutParams();
		headerTextViewLp.height = (int) (60 * scale);
		headerTextView.setTypeface(typeface);
		headerTextView.setTextSize(35 * textScale);
        headerTextView.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
        headerTextView.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
		categoryGroupListView.setDividerHeight((int)(5 * scale));
		categoryListView.setDividerHeight((int)(5 * scale));
		// Opaque light grey in ARGB, used unless the legacy theme below overrides it.
		int bgColor = 0xFFE5E5E5 ;
		mainScrollView.setBackgroundColor(bgColor);
		
		// The legacy theme swaps the header and background colours and removes the dividers
		// between rows.
		if (AppConfig.isOneLegacy)
		{
			headerTextView.setBackgroundColor(getResources().getColor(R.color.app_theme_background_color));
			mainScrollView.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
			categoryGroupListView.setDividerHeight((int)(0 * scale));
			categoryListView.setDividerHeight((int)(0 * scale));
		}
					
		// Cached JSON holds the full category tree, so a child page can filter it by pageId
		// without a network request.
		JSONObject cachedJson = GlobalVariables.getCachedJson();
		
		if (cachedJson != null) {
			GlobalVariables.logMemory();
			loadCategories(cachedJson);
		} else {
			fetchCategories();
		}
				
	}
	
}
