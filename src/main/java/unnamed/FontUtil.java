/*
 * Static helpers that turn screen width and display density into size multipliers for text and
 * views, plus the shelf column count for phones versus tablets.
 */
package unnamed;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.belroto.meb.GlobalVariables;

public final class FontUtil {
    public static String regularFontPath = "fonts/Roboto.ttf";
    public static String boldFontPath = "fonts/RobotoB.ttf";

    public static float mainScale = 0.2857143F,
                        smallScale = 0.16883117F;
    /**
     * Computed once when the class loads, so later changes to mainScale do not reach it.
     */
    private static float smallBase = 0.7F * mainScale;

    public static float getWidthScale(float density, Activity activity) {
        float scale = 1.0F;
        float deviceWidthDp = GlobalVariables.getMinScreenDp(activity);

        String message = "convertSizeWithScaleFactor deviceWidthDP " + deviceWidthDp;
        GlobalVariables.logInfo();

        // Scales against a 360dp baseline; a 411dp minimum width gives about 1.14.
        scale *= deviceWidthDp / 360;

        return scale;
    }

    public static float getDensityScale(int device, Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        // At 320 dpi this equals mainScale; at 480 dpi it is about 0.19.
        float scale = 1.0F * mainScale * 320.0F / dm.densityDpi;

        return scale;
    }

    public static float getSmallDensityScale(int device, Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        float scale = 1.0F * smallBase * 320.0F / dm.densityDpi;

        return scale;
    }

    public final static float getColumnCount(Activity activity) {
        return GlobalVariables.isTablet(activity) ? 4.0f : 3.0f;
    }
}
