/*
 * Defines three fixed screen orientation choices, AUTO, PORTRAIT and LANDSCAPE, each pairing an
 * ActivityInfo orientation code with its list position, English and Thai labels and an icon. E-ink
 * builds use non-sensor orientations and default to the manual list.
 */
package unnamed;

import android.content.pm.ActivityInfo;

import com.belroto.meb.R;

public final class ScreenOrientation {
  /**
   * Private, so it is reachable only through ALL and getDefault().
   */
  private static ScreenOrientation AUTO = new ScreenOrientation(
          ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
          0,
          "Auto",
          "อัตโนมัติ",
          R.drawable.iconmodeorientation);

	/**
	 * The position is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, which is 1, so positions 0, 1 and
	 * 2 match each option's index in ALL.
	 */
	public static final ScreenOrientation PORTRAIT = new ScreenOrientation(
	    AppConfig.isEinkReader ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
	    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
	    "Portrait",
	    "แนวตั้ง",
	    R.drawable.iconmodeportrait);
	public static final ScreenOrientation LANDSCAPE = new ScreenOrientation(
	    AppConfig.isEinkReader ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, 
	    2,
	    "Landscape",
	    "แนวนอน",
	    R.drawable.iconmodelandscape);

	public static final ScreenOrientation ALL[] = {
	    AUTO,
	    PORTRAIT,
	    LANDSCAPE
	  };
	  /* only manual modes */
	  public static final ScreenOrientation MANUAL_MODES[] = {
	    PORTRAIT,
	    LANDSCAPE,
	  };

	public final int code;
	  public final int position;
	  public final String label,localizedLabel;
	  public final int iconRes;
  
	  private ScreenOrientation(int code, int position, String label, String localizedLabel,int iconRes) {
	    this.code = code;
	    this.position = position;
	    this.label = label;
	    this.localizedLabel = localizedLabel;
	    this.iconRes = iconRes;
	  }

	  public static ScreenOrientation getDefault() {
	    // E-ink builds get PORTRAIT; all others get AUTO.
	    return AppConfig.isEinkReader ? MANUAL_MODES[0] : ALL[0];
	  }
}
