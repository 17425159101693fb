/*
 * Parses a JSON array of contents objects, each with seq_id, title, level and page_no, into
 * TocEntry items kept in array order.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class PdfToc {
    public ArrayList<TocEntry> entries = new ArrayList<TocEntry>();

    public PdfToc(String data) {
        new StringBuilder("PDFToc DATA :: '").append(data).append("'");
        GlobalVariables.stubHookI();
        // A malformed element or a missing key stops parsing at that element; entries added before
        // it stay, and text that is not a JSON array leaves the list empty.
        try {
            JSONArray jsonArray = new JSONArray(data);
            int i = 0;
            while (i < jsonArray.length()) {
                final int seqId = jsonArray.getJSONObject(i).getInt("seq_id");
                final String title = jsonArray.getJSONObject(i).getString("title");
                final int level = jsonArray.getJSONObject(i).getInt("level");
                final int pageNumber = jsonArray.getJSONObject(i).getInt("page_no");
                this.entries.add(new TocEntry(seqId, title, level, pageNumber));
                ++i;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list; returns null only if the
     * public entries field was set to null.
     */
    public final TocEntry getEntry(final int index) {
        if (this.entries != null) {
            return this.entries.get(index);
        }
        return null;
    }
}
