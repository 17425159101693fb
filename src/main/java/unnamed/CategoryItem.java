/*
 * Builds category, publisher and category-group entries from JSON and keeps a tree of child
 * categories. load picks the JSON keys by type and recursively builds nested child_data entries,
 * which are stored by id. findById walks that tree depth-first. sortForDisplay reorders a
 * top-level list: first by the popularity ids from GlobalVariables, matched directly or through a
 * descendant, and then by name for the rest.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryItem {
	
	private int id;
    private String name;
    public Boolean isPublisher = false;
    protected int userId;
    public boolean isGroup = false;
    private Boolean hasChildren = false;
    private int bookId;
    private int thumbnailEdition = 1;
    private String thumbnail;
    /**
     * Keyed by child id, so getChildren returns children in ascending id order, and a repeated id
     * replaces the earlier child. It stays null until load sees child == 1.
     */
    private TreeMap<Integer,CategoryItem> children = null;
    private String overrideUrl = null;

    public CategoryItem(JSONObject jsonObject) {
    	// It's a category.
        load(jsonObject, CategoryItem.type_category);
    }

    public CategoryItem(JSONObject jsonObject, int type) {
        load(jsonObject, type);
    }
    
    /**
     * These codes select the JSON keys in load. Any type other than 1 or 2 is read as a plain
     * category.
     */
    static final int type_publisher = 1;
    static final int type_category = 0;
    static final int type_category_group = 2;

    /**
     * The argument is not stored: only id is set, and name and children stay null.
     */
    public CategoryItem(int type_Category_group) {
		this.id = 0;
	}
    
    private void load(JSONObject jsonObject, int type){
    	if(type == type_publisher)
    	{
            isPublisher = true;
            isGroup = false;
            // A publisher's id is its user_id, so findById and sortForDisplay match a publisher by
            // user id. optInt yields 0 when the key is absent.
            this.id = jsonObject.optInt("user_id");
    		this.userId = jsonObject.optInt("user_id");
            this.name = jsonObject.optString("publisher_name");
    	}
    	else if(type == type_category_group)
    	{
    		// It's a categorygroup.
            isPublisher = false;
    		isGroup = true;
    		this.id = jsonObject.optInt("category_group_id");
            this.name = jsonObject.optString("category_group_name");
    	}
    	else
    	{
    		// It's a category.
            isPublisher = false;
    		isGroup = false;
    		this.id = jsonObject.optInt("category_id");
            this.name = jsonObject.optString("category_name");
    	}
    	// Only a child value of exactly 1 marks children. A missing key gives 0 and clears the
    	// flag, but an existing children map is left in place.
    	if(jsonObject.optInt("child") == 1){
            hasChildren = true;
    	}else
    		hasChildren = false;

    	if(hasChildren){
    		// Reloading into an existing map clears it first, so children from an earlier load do
    		// not remain.
    		if(children == null)
                children = new TreeMap<Integer,CategoryItem>();
    		else
                children.clear();
    		JSONArray jsonArray = jsonObject.optJSONArray("child_data");
    		if(jsonArray != null){
    			int len = jsonArray.length();
    			for(int j=0; j<len; j++){
    				try {
    					// Every child is built as a plain category whatever the parent's type, and
    					// its own child_data recurses into deeper levels. An entry that cannot be
    					// read as an object is skipped after its stack trace is printed.
    					CategoryItem item = new CategoryItem(jsonArray.getJSONObject(j));
                        children.put(item.id, item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
    			}
    		}
    	}
        bookId = jsonObject.optInt("book_id");
        if (type == type_publisher) {
            thumbnail = jsonObject.optString("publisher_thumbnail_small");
        } else {
            // Publishers never read thumbnail_edition, so theirs stays at the field's initial
            // value of 1.
            thumbnail = jsonObject.optString("book_thumbnail_path");
            // thumbnailEdition defaults to 1
            thumbnailEdition = jsonObject.optInt("thumbnail_edition",1);
        }
    }
    public final int getId()
    {
    	return id;
    }
    public final void setName(String name){
        this.name = name;
    }
    public final String getName(){
        return name;
    }
    public final void setPublisher(Boolean isPublisher)
    {
    	this.isPublisher = isPublisher;
    }
    public final void setOverrideUrl(String url) {
        overrideUrl = url;
    }
    public final void setHasChildren(Boolean hasChildren){
        this.hasChildren = hasChildren;
    }
    public final Boolean getHasChildren(){
        return hasChildren;
    }
    public final Boolean isPublisher(){
        return isPublisher;
    }
    public final int getUserId()
    {
    	return userId;
    }
    public final void setGroup(Boolean isGroup)
    {
    	this.isGroup = isGroup;
    }

    public final String getThumbnail() {
        return thumbnail;
    }
    public final int getBookId()
    {
    	return bookId;
    }
    public final String getImageUrl() {
        // A URL set through setOverrideUrl takes precedence. Otherwise book 42 with edition 3
        // yields storeThumbnailDir + "small/42_3.jpgmeb", and a publisher uses its userId under
        // publisherThumbnailDir.
        if (overrideUrl != null) {
            return overrideUrl;
        }
        if (isPublisher)
            return AppConfig.publisherThumbnailDir + "small/" + userId + ".jpgmeb";
        else
            return AppConfig.storeThumbnailDir + "small/" + bookId + "_" + thumbnailEdition + ".jpgmeb";
    }
    public final Boolean isGroup(){
        return isGroup;
    }

    /**
     * The search checks this item first, then each child in ascending id order, recursing into
     * each. It returns the first match, or null when no id in the subtree equals searchId.
     */
    public final CategoryItem findById(int searchId)
    {
    	CategoryItem item = null;
    	if(searchId == id)
    		item = this;
    	else if(hasChildren == true){
			Iterator<CategoryItem> iter = children.values().iterator();
		    while (iter.hasNext()) {
		    	CategoryItem cat_item = iter.next();
		    	CategoryItem m = cat_item.findById(searchId);
		    	if(m != null){
		    		item = m;
		    		break;
		    	}
		    }
    	}
    	return item;
    }
    public final ArrayList<CategoryItem> getChildren() {
    	if (children == null)
    		return new ArrayList<CategoryItem>();
    	ArrayList<CategoryItem> arrayList = new ArrayList<CategoryItem>(children.values());
        return arrayList;
    }
    // returns a display-ordered copy of the list, or the list itself when no book map is loaded.
    public static ArrayList<CategoryItem> sortForDisplay(ArrayList<CategoryItem> categoryArray)
    {
    	ArrayList<CategoryItem> result = categoryArray;
    	// With no book map, the caller's own list is returned unchanged. Otherwise a new list is
    	// built and the argument is not modified.
    	if(GlobalVariables.bookMap != null)
    	{
    		if(GlobalVariables.bookMap.values() != null)
    		{
    			result = new ArrayList<CategoryItem>();
    			ArrayList<CategoryItem> copyOfCategoryArray = new ArrayList<CategoryItem>(categoryArray);
    			
    			// Each popularity id pulls out at most one top-level item, and ids that match
    			// nothing are skipped. Removing the found item keeps it from being added twice.
    			// For example, with ids [7, 3], A (id 3) and B (id 5 with child 7), the result is
    			// B, A, and then the rest by name.
    			for(int globalPopularityIndex:GlobalVariables.getPopularityOrderIds())
    			{
    				// the last top-level item that matches the id itself or through a child wins
    				CategoryItem foundCatItem = null;
    				for(CategoryItem eachCatItem:copyOfCategoryArray)
					{
        				if(eachCatItem.id == globalPopularityIndex)
        				{
        					foundCatItem = eachCatItem;
        				}
        				else if(eachCatItem.getHasChildren())
        				{
        					CategoryItem nestedSearchResult = eachCatItem.findById(globalPopularityIndex);
        					if(nestedSearchResult != null)
        						foundCatItem = eachCatItem;
        				}
    				}
    				if(foundCatItem != null)
    				{
    					copyOfCategoryArray.remove(foundCatItem);
						result.add(foundCatItem);
    				}
    			}
    			
    			// the remaining catItems are sorted by their names.
				Collections.sort(copyOfCategoryArray, new CategoryComparator());
				
				// adds the remaining ones to end of list
				result.addAll(copyOfCategoryArray);
    		}
    	}
    	return result;
    }
}
