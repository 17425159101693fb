/*
 * Wraps a CategoryItem loaded from JSON as a category group.
 */
package unnamed;

import org.json.JSONObject;

public final class CategoryGroup extends CategoryItem {

    public CategoryGroup(JSONObject jsonObject) {
        super(jsonObject, CategoryItem.type_category_group);
    }
}
