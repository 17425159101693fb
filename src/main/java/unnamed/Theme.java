/*
 * Reads a theme object with theme_id, theme_name and seven asset entries, each holding value,
 * modable and edition, into three parallel structures. values keeps the raw values, paths keeps a
 * local file path for image assets and the raw value for colors, and assets maps each key to a
 * ThemeAsset. toJson rebuilds the theme from paths and assets, putting those paths in place of the
 * values, and caches the result in modifiedJson; setJson replaces that cache directly.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class Theme {
    /**
     * Raw "value" strings in parse order.
     */
    public ArrayList<String> values;
    public int themeId;
    public String themeName;
    public int revision;
    public JSONObject themeJson;
    /**
     * Filled in the fixed order main_logo_img, mini_logo_img, main_color, shelf_overlay_img,
     * shelf_color, shelf_background_img, shelf_banner_img; toJson reads them back by index in that
     * order.
     */
    private ArrayList<String> paths;
    private HashMap<String, ThemeAsset> assets;
    /**
     * Null until toJson or setJson first sets it; once it is set, toJson returns it without
     * rebuilding.
     */
    private JSONObject modifiedJson;

    public Theme(final JSONObject themeObject) {
        this(themeObject, false);
    }

    private Theme(final JSONObject themeObject, final boolean flag) {
        this.assets = new HashMap<String, ThemeAsset>();
        this.values = new ArrayList<String>();
        this.paths = new ArrayList<String>();
        // optInt and optString give 0 and "" when these keys are missing, so construction still
        // proceeds.
        this.themeId = themeObject.optInt("theme_id");
        this.themeName = themeObject.optString("theme_name");
        new StringBuilder("THEME NAME :: ").append(this.themeName);
        GlobalVariables.stubHookI();
        this.themeJson = themeObject;
        // Assets are read one by one. The first missing or wrongly typed key throws JSONException,
        // which ends the parse there and leaves only the earlier assets in values, paths and
        // assets.
        try {
            final String string = themeObject.getJSONObject("main_logo_img").getString("value");
            // Only a modable of exactly 1 counts as true. The two logo entries use optInt, so a
            // missing modable or edition reads as 0, while the later entries use getInt and
            // require both keys.
            final boolean b = themeObject.getJSONObject("main_logo_img").optInt("modable") == 1;
            final int optInt = themeObject.getJSONObject("main_logo_img").optInt("edition");
            new StringBuilder("main_logo_img : ").append(string);
            GlobalVariables.stubHookI();
            this.values.add(string);
            // Local file name built from theme id and edition: theme 12 with edition 3 gives
            // "12/main_logo_img_12_3.jpgmeb" after AppConfig.appThemeDir.
            final String string2 = AppConfig.appThemeDir + this.themeId + "/main_logo_img_" + this.themeId + "_" + optInt + ".jpgmeb";
            this.paths.add(string2);
            this.assets.put("main_logo_img", new ThemeAsset(string, null, b, optInt, string2));
            final String string3 = themeObject.getJSONObject("mini_logo_img").getString("value");
            final boolean b2 = themeObject.getJSONObject("mini_logo_img").optInt("modable") == 1;
            final int optInt2 = themeObject.getJSONObject("mini_logo_img").optInt("edition");
            new StringBuilder("mini_logo_img : ").append(string3);
            GlobalVariables.stubHookI();
            this.values.add(string3);
            final String string4 = AppConfig.appThemeDir + this.themeId + "/mini_logo_img_" + this.themeId + "_" + optInt2 + ".jpgmeb";
            this.paths.add(string4);
            this.assets.put("mini_logo_img", new ThemeAsset(string3, null, b2, optInt2, string4));
            final String string5 = themeObject.getJSONObject("main_color").getString("value");
            final boolean b3 = themeObject.getJSONObject("main_color").getInt("modable") == 1;
            final int int1 = themeObject.getJSONObject("main_color").getInt("edition");
            new StringBuilder("main_color : ").append(string5);
            GlobalVariables.stubHookI();
            this.values.add(string5);
            // A color has no file: its value doubles as its path and goes into the second
            // ThemeAsset argument instead of the first.
            this.paths.add(string5);
            this.assets.put("main_color", new ThemeAsset(null, string5, b3, int1, string5));
            final String string6 = themeObject.getJSONObject("shelf_overlay_img").getString("value");
            final boolean b4 = themeObject.getJSONObject("shelf_overlay_img").getInt("modable") == 1;
            final int int2 = themeObject.getJSONObject("shelf_overlay_img").getInt("edition");
            new StringBuilder("shelf_overlay_img : ").append(string6);
            GlobalVariables.stubHookI();
            this.values.add(string6);
            final String string7 = AppConfig.appThemeDir + this.themeId + "/shelf_overlay_img_" + this.themeId + "_" + int2 + ".jpgmeb";
            this.paths.add(string7);
            this.assets.put("shelf_overlay_img", new ThemeAsset(string6, null, b4, int2, string7));
            final String string8 = themeObject.getJSONObject("shelf_color").getString("value");
            final boolean b5 = themeObject.getJSONObject("shelf_color").getInt("modable") == 1;
            final int int3 = themeObject.getJSONObject("shelf_color").getInt("edition");
            new StringBuilder("shelf_color : ").append(string8);
            GlobalVariables.stubHookI();
            this.values.add(string8);
            this.paths.add(string8);
            this.assets.put("shelf_color", new ThemeAsset(null, string8, b5, int3, string8));
            final String string9 = themeObject.getJSONObject("shelf_background_img").getString("value");
            final boolean b6 = themeObject.getJSONObject("shelf_background_img").getInt("modable") == 1;
            final int int4 = themeObject.getJSONObject("shelf_background_img").getInt("edition");
            new StringBuilder("shelf_background_img : ").append(string9);
            GlobalVariables.stubHookI();
            this.values.add(string9);
            final String string10 = AppConfig.appThemeDir + this.themeId + "/shelf_background_img_" + this.themeId + "_" + int4 + ".jpgmeb";
            this.paths.add(string10);
            this.assets.put("shelf_background_img", new ThemeAsset(string9, null, b6, int4, string10));
            final String string11 = themeObject.getJSONObject("shelf_banner_img").getString("value");
            final boolean b7 = themeObject.getJSONObject("shelf_banner_img").getInt("modable") == 1;
            final int int5 = themeObject.getJSONObject("shelf_banner_img").getInt("edition");
            new StringBuilder("shelf_banner_img : ").append(string11);
            GlobalVariables.stubHookI();
            this.values.add(string11);
            final String string12 = AppConfig.appThemeDir + this.themeId + "/shelf_banner_img_" + this.themeId + "_" + int5 + ".jpgmeb";
            this.paths.add(string12);
            this.assets.put("shelf_banner_img", new ThemeAsset(string11, null, b7, int5, string12));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds output only when nothing is cached; modable is written back as 1 or 0 and edition
     * unchanged.
     */
    public final String toJson() {
        int enabled = 1;
        if (this.modifiedJson == null) {
            // Needs all seven paths and assets; after a partial parse paths.get throws
            // IndexOutOfBoundsException, which this catch handles like a JSONException.
            JSONObject themeJson = new JSONObject();
            try {
                themeJson.put("theme_id", this.themeId);
                // putOpt skips the key when themeName is null.
                themeJson.putOpt("theme_name", themeName);
                JSONObject assetJson = new JSONObject();
                int modable = 0;
                // The local path replaces the original value, so the cached JSON refers to local
                // file paths for images rather than the source values.
                assetJson.put("value", this.paths.get(0));
                if ((this.getAsset("main_logo_img").modable)) {
                    modable = enabled;
                }
                assetJson.put("modable", modable);
                assetJson.put("edition", this.getAsset("main_logo_img").edition);
                themeJson.put("main_logo_img", assetJson);
                assetJson = new JSONObject();
                assetJson.put("value", this.paths.get(1));
                assetJson.put("modable", this.getAsset("mini_logo_img").modable ? 1 : 0);
                assetJson.put("edition", this.getAsset("mini_logo_img").edition);
                themeJson.put("mini_logo_img", assetJson);
                assetJson = new JSONObject();
                assetJson.put("value", this.paths.get(2));
                assetJson.put("modable", this.getAsset("main_color").modable ? 1 : 0);
                assetJson.put("edition", this.getAsset("main_color").edition);
                themeJson.put("main_color", assetJson);
                assetJson = new JSONObject();
                assetJson.put("value", this.paths.get(3));
                assetJson.put("modable", this.getAsset("shelf_overlay_img").modable ? 1 : 0);
                assetJson.put("edition", this.getAsset("shelf_overlay_img").edition);
                themeJson.put("shelf_overlay_img", assetJson);
                assetJson = new JSONObject();
                assetJson.put("value", this.paths.get(4));
                assetJson.put("modable", this.getAsset("shelf_color").modable ? 1 : 0);
                assetJson.put("edition", this.getAsset("shelf_color").edition);
                themeJson.put("shelf_color", assetJson);
                assetJson = new JSONObject();
                assetJson.put("value", this.paths.get(5));
                assetJson.put("modable", this.getAsset("shelf_background_img").modable ? 1 : 0);
                assetJson.put("edition", this.getAsset("shelf_background_img").edition);
                themeJson.put("shelf_background_img", assetJson);
                assetJson = new JSONObject();
                assetJson.put("value", this.paths.get(6));
                assetJson.put("modable", this.getAsset("shelf_banner_img").modable ? 1 : 0);
                assetJson.put("edition", this.getAsset("shelf_banner_img").edition);
                themeJson.put("shelf_banner_img", assetJson);
                new StringBuilder("modify json :: ").append(themeJson.toString());
                GlobalVariables.stubHookI();
            } catch (JSONException | IndexOutOfBoundsException ex) {
                ex.printStackTrace();
                // On failure the unmodified input object is used instead.
                themeJson = this.themeJson;
            }
            // Cached even when it is the fallback, so a failed build is not retried on later
            // calls.
            this.modifiedJson = themeJson;
        }
        return this.modifiedJson.toString();
    }

    /**
     * Text that is not valid JSON is ignored and the previous cache is kept. Valid text becomes
     * what toJson returns from then on, until the next successful setJson.
     */
    public final void setJson(final String s) {
        try {
            this.modifiedJson = new JSONObject(s);
        } catch (JSONException ex) {
        }
    }

    /**
     * Returns null for an unknown key or for an asset the constructor did not reach.
     */
    public final ThemeAsset getAsset(final String s) {
        ThemeAsset asset;
        if (this.assets != null && this.assets.containsKey(s)) {
            asset = this.assets.get(s);
        } else {
            asset = null;
        }
        return asset;
    }
}
