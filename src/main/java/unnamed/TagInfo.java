/*
 * Reads an integer tag_id, a string tag_name and an integer tag_level from a JSON object. A
 * missing or mistyped key prints the stack trace.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class TagInfo {
   public TagInfo(JSONObject jsonObject) {
      try {
         int tagID = jsonObject.getInt("tag_id");
         String tagName = jsonObject.getString("tag_name");
         int tagLevel = jsonObject.getInt("tag_level");
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }
}
