/*
 * Bundle item that the no-arg constructor marks as buyAsBundle; the JSON constructor fills its id,
 * title, prices, extend period and t1cPrice from the bundle_* keys.
 */
package unnamed;

import org.json.JSONObject;

public final class StoreBundleItem extends Book2 {
	public int itemId;
	public int extendPeriod;
	
	public StoreBundleItem() {
		super(0);
		this.buyAsBundle = true;
	}
	public StoreBundleItem(JSONObject json) {
		this();
		itemId = json.optInt("bundle_type_item_id");
		title = json.optString("bundle_type_item_name");
		priceBaht = json.optDouble("bundle_baht_price");
		priceDollar = json.optDouble("bundle_dollar_price");
		extendPeriod = json.optInt("bundle_extend_period");
		t1cPrice = json.optDouble("bundle_t1c_price");
	}
	
	/**
	 * Set true by StoreBundle on the duplicate copy it adds.
	 */
	public boolean highlighted = false;
}
