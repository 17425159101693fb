/*
 * Parses one page's layout from JSON into its number, size and an array of PageStruct objects, and
 * offers two passes over that array that reset or set per-object flags.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PageData {
    int pageNo;
    public int pageWidth;
    public int pageHeight;
    public PageStruct[] pageObjects;

    public PageData(JSONObject pageData) {
        // optInt yields 0 for a missing or non-numeric key, so absent fields read as zero rather
        // than failing.
        this.pageNo = pageData.optInt("page_no");
        int imgCount = pageData.optInt("img_count");
        int vdoCount = pageData.optInt("vdo_count");
        int audCount = pageData.optInt("aud_count");
        int galCount = pageData.optInt("gal_count");
        int zoomCount = pageData.optInt("zoom_count");
        int webCount = pageData.optInt("web_count");
        int clickCount = pageData.optInt("click_count");
        int gadgetCount = pageData.optInt("gadget_count");
        this.pageWidth = pageData.optInt("page_width");
        this.pageHeight = pageData.optInt("page_height");
        JSONArray objsJson = pageData.optJSONArray("page_obj");
        // Without page_obj the array stays null, and both passes below need it, so they apply only
        // to pages whose JSON had one.
        if(objsJson != null) {
            this.pageObjects = new PageStruct[objsJson.length()];

            for(int i = 0; i < this.pageObjects.length; ++i) {
                JSONObject json = objsJson.optJSONObject(i);
                this.pageObjects[i] = new PageStruct(json);
            }
        }

        String background = pageData.optString("background");
    }

    public final void clearPageFlags() {
        for (int i = 0; i < this.pageObjects.length; ++i) {
            this.pageObjects[i].ready = false;
        }
    }

    public final void copyHighlights(){
        for (int i = 0; i < this.pageObjects.length; ++i) {
            // Non-click objects, including ones with a null mediaType, take onScreen from
            // autoPlay; click objects keep their current onScreen.
            if(!"click".equals(this.pageObjects[i].mediaType)) {
                this.pageObjects[i].onScreen = this.pageObjects[i].autoPlay;
            }
        }
    }

}
