/*
 * Reading position stored as JSON under chapter_index, paragraph_index, word_index and
 * character_index. A flag records whether the source data was usable, and an unusable position
 * prints as an empty string.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonPosition extends ReadingPosition {
    private boolean valid;

    /**
     * Goes through the superclass's four-int constructor, so the scaled progress is 0 out of
     * 10000.
     */
    public JsonPosition(final int n, final int n2, final int n3, final int n4) {
        super(n, n2, n3, n4);
        this.valid = true;
    }

    /**
     * The implicit super() leaves chapter, paragraph, word and character at -1 for null or empty
     * input. Keys missing from the JSON become 0, so "{}" is valid with all four at 0.
     */
    public JsonPosition(final String s) {
        if (s == null || s.isEmpty()) {
            this.valid = false;
            return;
        }
        try {
            final JSONObject jsonObject = new JSONObject(s);
            this.chapter = jsonObject.optInt("chapter_index");
            this.paragraph = jsonObject.optInt("paragraph_index");
            this.character = jsonObject.optInt("character_index");
            this.word = jsonObject.optInt("word_index");
            this.valid = true;
        } catch (JSONException ex) {
            ex.printStackTrace();
            this.valid = false;
        }
    }

    /**
     * Writes the same keys the string constructor reads, so the output parses back to the same
     * indexes.
     */
    @Override
    public final String toString() {
        JSONObject jsonObject;
        if (this.valid) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("chapter_index", this.chapter);
                jsonObject.put("paragraph_index", this.paragraph);
                jsonObject.put("word_index", this.word);
                jsonObject.put("character_index", this.character);
            } catch (JSONException ex) {
                jsonObject = null;
            }
        } else {
            jsonObject = null;
        }
        return (jsonObject != null) ? jsonObject.toString() : "";
    }
}
