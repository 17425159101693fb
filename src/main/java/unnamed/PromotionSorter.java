/*
 * Orders promotion category items. Items whose userId matches an id in the global alphabetical
 * order come first, in that order, followed by the rest sorted with CategoryComparator. Without a
 * global book map, the input list is returned unchanged.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class PromotionSorter extends CategoryItem {

	public PromotionSorter(JSONObject obj) {
		super(obj, 1);
	}
	
	
	public static ArrayList<CategoryItem> sortPromotions(ArrayList<CategoryItem> promotions) {

        ArrayList<CategoryItem> ret = new ArrayList<CategoryItem>();


        if (GlobalVariables.bookMap == null || GlobalVariables.bookMap.values() == null)
            return promotions;
        else {
            ArrayList<CategoryItem> pList = new ArrayList<CategoryItem>(promotions);
            for(int artistId : GlobalVariables.getAlphabeticalOrderIds()) {
                CategoryItem alpPromotion = null;
                for(CategoryItem pm : pList) {
                    // With duplicate userIds, only the last match is moved for that id; the others
                    // stay in the sorted remainder.
                    if (pm.userId == artistId)
                        alpPromotion = pm;
                }
                if (alpPromotion != null) {
                    pList.remove(alpPromotion);
                    ret.add(alpPromotion);
                }
            }
            Collections.sort(pList, new CategoryComparator());
            ret.addAll(pList);
            return ret;
        }
	}
}
