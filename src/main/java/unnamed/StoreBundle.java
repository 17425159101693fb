/*
 * Holds one store bundle, either built from a JSON object with its list of items or from plain
 * dates. The three image paths are built from the image URLs on first use and then cached.
 * getExpireDateLabel turns expireDate into a day-month-year label with the year raised by 543.
 * isExpired compares expireDate with the current time, adding the validUntilDate minus createdDate
 * gap and one day of grace.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreBundle {
	/**
	 * Unit sizes in milliseconds built from one another; MILLIS_PER_DAY comes to 86,400,000 and
	 * supplies the one-day grace in isExpired.
	 */
	private static long MILLIS_PER_SECOND = 1000;
	private static long MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60;
	private static long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;
	private static long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;
	
	public int bundleType = 0;
	public String typeName;
	public boolean showInStore = false;
	public Date expireDate;
	/**
	 * Last label built by getExpireDateLabel; it is handed back again only while expireDate is
	 * null.
	 */
	private String cachedExpireLabel;
	public String backgroundImageUrl;
	/**
	 * The path caches are filled on first use and never cleared, so the URLs and bundleType must
	 * be set before the first path call.
	 */
	private String backgroundPathCache;
	public String logoImageUrl;
	private String logoPathCache;
	public String miniLogoImageUrl;
	private String miniLogoPathCache;
	public Date validUntilDate;
	public Date createdDate;
	
	public ArrayList<StoreBundleItem> items;
	
	public static StoreBundle createSample() {
		GlobalVariables.logInfo();
		new StoreBundle(2, "2015-01-13 18:04:59");
		return null;
	}
	
	public StoreBundle() {
		super();
	} 
	public StoreBundle(int bundleType) {
		super();
		this.bundleType = bundleType;
	}
	private StoreBundle(int bundleType, String expireDateString) {
		this(2, expireDateString, null);
	}
	private StoreBundle(int bundleType, String expireDateString, String validUntilString) {
		this(bundleType, GlobalVariables.parseDate(expireDateString), GlobalVariables.parseDate(null), Calendar.getInstance().getTime());
	}
	
	/**
	 * Constructor the other date-based constructors chain into; it leaves items null, while the
	 * JSON constructor always creates the list.
	 */
	public StoreBundle(int bundleType, Date expireDate2, Date validUntilDate, Date createdDate) {
		super();
		this.bundleType = bundleType;
		this.expireDate = expireDate2;
		this.createdDate = createdDate;
		this.validUntilDate = validUntilDate;
		this.cachedExpireLabel = null;
	}
	public StoreBundle(JSONObject json, String expireDateString) {
		this(json, GlobalVariables.parseDate(expireDateString));
	}
	/**
	 * expireDate comes from the JSON expire_date, validUntilDate from the caller and createdDate
	 * from the construction time; isExpired uses the last two as an extra delay.
	 */
	public StoreBundle(JSONObject json, Date validUntilDate) {
		super();
		
		bundleType = json.optInt("bundle_type");
		typeName = json.optString("bundle_type_name");
		json.optString("bundle_type_description");
		showInStore = json.optInt("is_show_in_store") == 1;
		items = new ArrayList<StoreBundleItem>();
		JSONArray array = json.optJSONArray("bundle_type_item_list");
		if (array != null) {
			for (int i = 0 ; i < array.length(); i++) {
				try {
					StoreBundleItem item = new StoreBundleItem((JSONObject) array.get(i));
					items.add(item);
					// With isOneLegacy on and a positive t1cPrice, a second copy parsed from the
					// same element is appended right after it with highlighted set, so such an
					// item appears twice in a row.
					if(AppConfig.isOneLegacy && item.t1cPrice > 0.0){
						StoreBundleItem bundleItem = new StoreBundleItem(
								(JSONObject) array.get(i));
						bundleItem.highlighted = true;
						items.add(bundleItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		backgroundImageUrl = json.optString("store_background_img", null);
		backgroundPathCache = null;
		logoImageUrl = json.optString("store_logo_img", null);
		logoPathCache = null;
		miniLogoImageUrl = json.optString("store_mini_logo_img", null);
		miniLogoPathCache = null;
		expireDate = GlobalVariables.parseDate(json.optString("expire_date", null));
		this.validUntilDate = validUntilDate;
		this.createdDate = Calendar.getInstance().getTime();
		
		this.cachedExpireLabel = null;
	}
	
	
	/**
	 * Builds storeAppThemeDir + bundleType + "/" + the URL's file name with .jpgmeb, or bg.jpgmeb
	 * when there is no URL; e.g. type 3 and URL a/b/pic.png give <dir>3/pic.jpgmeb.
	 */
	public final String getBackgroundPath() {
		if (this.backgroundPathCache == null) { 
			String backgroundName = "bg.jpgmeb";
			if (this.backgroundImageUrl != null) {
				backgroundName = fileNameWithoutExtension(backgroundImageUrl) + ".jpgmeb";
				new StringBuilder("getBackgroundPath ").append(backgroundName);
				GlobalVariables.logDebug();
			}
			this.backgroundPathCache = AppConfig.storeAppThemeDir + bundleType + "/" + backgroundName; 
			new StringBuilder("getBackgroundPath backgroundPath ").append(this.backgroundPathCache);
			GlobalVariables.logDebug();
		}
		return this.backgroundPathCache;
	}
	/**
	 * Takes the text after the last slash and cuts it at the last dot only when that dot comes
	 * after the slash: a/b/pic.png gives pic, a.b/c gives c, and with no slash the scan starts at
	 * index 0.
	 */
	private static String fileNameWithoutExtension(String url) {
		int start = url.lastIndexOf("/") + 1;
		int end = url.lastIndexOf(".");
		return end >= start ? url.substring(start, end) : url.substring(start);
	}
	public final String getLogoPath() {
		if (this.logoPathCache == null) {
			// Without a URL the default logo.jpgmeb path is returned and not stored in the cache.
			if (this.logoImageUrl == null) {
				return AppConfig.storeAppThemeDir + bundleType + "/logo.jpgmeb";
			}
			String logoName = fileNameWithoutExtension(logoImageUrl) + ".jpgmeb";
			this.logoPathCache = AppConfig.storeAppThemeDir + bundleType + "/" + logoName; 
		}
		return this.logoPathCache;
	}
	public final String getMiniLogoPath() {
		if (this.miniLogoPathCache == null) {
			String miniLogoName = "logo_mini.jpgmeb";
			if (this.miniLogoImageUrl != null) {
				miniLogoName = fileNameWithoutExtension(miniLogoImageUrl) + ".jpgmeb";
			}
			this.miniLogoPathCache = AppConfig.storeAppThemeDir + bundleType + "/" + miniLogoName; 
		}
		return this.miniLogoPathCache;
	}
	
	/**
	 * Splits formatDate's output on dashes; three parts such as 2000, 05, 07 become 07-05-2543.
	 * Any other shape yields an empty string.
	 */
	public final String getExpireDateLabel() { 
		if (expireDate != null) { 
			String datestr = GlobalVariables.formatDate(expireDate);
			if (datestr != null && datestr.contains("-")) {
				String datearray[] = datestr.split("-");
				if (datearray.length == 3) {
					// Buddhist calendar year
					String year =  Integer.parseInt(datearray[0]) + 543 + "";
					String month = datearray[1];
					cachedExpireLabel = datearray[2] + "-" + month + "-" + year;
					new StringBuilder().append(toString()).append(" getExpireDateLabel ").append(cachedExpireLabel);
					GlobalVariables.logInfo();
					return cachedExpireLabel;
				}
			}
		} else if (cachedExpireLabel != null) {
			new StringBuilder().append(toString()).append(" getExpireDateLabel ").append(cachedExpireLabel);
			GlobalVariables.logDebug();
			return cachedExpireLabel;
		} else {
			new StringBuilder().append(toString()).append(" getExpireDateLabel ");
			GlobalVariables.logWarning();
		}
		return ""; 
	}
	
	@Override
	public final String toString() {
		return "StoreBundle[type:" + bundleType + ",name:" + typeName + ",expire date:"+ expireDate + "]";
	}
	public final String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}
	public final String getLogoImageUrl() {
		return logoImageUrl;
	}
	public final String getMiniLogoImageUrl() {
		return miniLogoImageUrl;
	}
	
	/**
	 * The bundle counts as expired when (expireDate − now) + (validUntilDate − createdDate, when
	 * both are set) + one day is at most zero, and also when expireDate is null. Example: an
	 * expiry 12 hours ago with no validity dates gives −12h + 24h = +12h, so not expired; 2 days
	 * ago gives −1 day, so expired.
	 */
	public final boolean isExpired() {
		Date now = Calendar.getInstance().getTime();
		long expireInt = 0;
		if (this.expireDate != null) {
			expireInt = expireDate.getTime() - now.getTime();
			long delay2expire = 0;
			if (validUntilDate != null && createdDate != null) { 
				delay2expire = validUntilDate.getTime() - createdDate.getTime();
			}
			expireInt = expireInt + delay2expire + MILLIS_PER_DAY;
		}
		return expireInt <= 0;
	}
}
