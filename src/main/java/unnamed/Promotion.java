/*
 * Builds a promotion entry from a server JSON object and makes it display like a book: the first
 * item to buy supplies the Book2 fields, but the title is the promotion name. Each entry of the
 * benefit list becomes a PromotionBenefit and sets the matching has-flag; a T1C price benefit also
 * overwrites t1cPrice. The discount, saving and T1C price getters read the first buy item or the
 * first benefit, so they need those lists to be non-empty. Remaining time counts to one day past
 * endDate, optionally extended by the purchase window, and is rendered as days or as hh:mm:ss.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;

import com.belroto.meb.GlobalVariables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Promotion extends Book2 {
    private boolean hasPriceBenefit;
    private boolean hasT1cBenefit;
    private boolean hasFreeItemBenefit;
    private boolean hasRewardBenefit;
    private boolean hasLimitedTimeBenefit;
    public Date purchaseEnd;
    public Date purchaseStart;
    public ArrayList<PromotionBenefit> benefits;
    /**
     * Hex RGB colors without alpha; createGradient prefixes startAlpha or endAlpha to form ARGB
     * strings for Color.parseColor.
     */
    protected static String[] gradientColors = new String[]{"C1C1C1", "6BB4E8", "E4E86B"};
    private static String startAlpha = "FF";
    private static String endAlpha = "22";
    
	public int level;
	public String name;
	public Date endDate;
	private Date startDate;
	/**
	 * Millisecond units used to split the remaining time into days, hours, minutes and seconds.
	 */
	private static long secondMillis = 1000;
	private static long minuteMillis = 60 * secondMillis;
	private static long hourMillis = 60 * minuteMillis;
	private static long dayMillis = 24 * hourMillis;
	private ArrayList<StoreItem> buyItems;

	public Promotion(final JSONObject object) {
        super(0);
        this.hasPriceBenefit = false;
        this.hasFreeItemBenefit = false;
        this.hasRewardBenefit = false;
        this.hasT1cBenefit = false;
        this.hasLimitedTimeBenefit = false;
	  
		// Promotions start locked; a null JSON object returns here, leaving the name, dates,
		// buyItems and benefits unset.
		this.locked = true;
		if (object == null) return;
		
		int promotionId = object.optInt("promotion_id");		
		this.name = object.optString("promotion_name");
		this.level=object.optInt("promotion_level");
		String produstId = object.optString("app_id");		
		String salePlatform = object.optString("sale_platform");		
		boolean deleted = object.optBoolean("deleted");
		boolean expired = object.optBoolean("expired");
		boolean started = object.optBoolean("started");
		
		// Both dates go through GlobalVariables.parseDate and are kept for the remaining-time
		// display and toString.
		startDate = GlobalVariables.parseDate(object.optString("promotion_start_date"));
		endDate = GlobalVariables.parseDate(object.optString("promotion_end_date"));
		
		
		buyItems = new ArrayList<StoreItem>();
		JSONArray obj = object.optJSONArray("promotion_item_to_buy_list");
		for (int i = 0; i < obj.length(); i++) {
			JSONObject buyitem = null;
			try {
				// A buy-list element that is not a JSON object is logged and skipped, so buyItems
				// can be shorter than the array.
				buyitem = obj.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			
			buyItems.add(parseBuyItem(buyitem));
		}
		
		if (!buyItems.isEmpty()) {
			// copy first buy item as book, and display price
			Book2 i = buyItems.get(0).toBook();
			this.bookId = i.bookId;
			this.publisher =i.getPublisher();
			this.displayOrder =i.displayOrder;
			this.searchKey =i.getSearchKey();
			this.ranking =i.ranking;
			this.author =i.getAuthor();
			this.coverPrice =i.coverPrice;
			this.priceBaht =i.priceBaht;
			this.priceDollar =i.priceDollar;
			this.rating =i.rating;
			this.fileType =i.fileType;
	        this.hasStruct =i.hasStruct;
	        this.thumbnailPath=i.thumbnailPath;
	        
	        this.hasSubsPackage=i.hasSubsPackage;
	        this.subsId=i.subsId;
	        this.ratingCount=i.ratingCount;
	        this.subsName=i.subsName;
	        this.chapters=i.chapters;

	        this.hallMovie=i.hallMovie;
	        this.hallAward=i.hallAward;
	        this.hallBestseller=i.hallBestseller;

	        this.thumbnailEdition=i.thumbnailEdition;

			this.createdDate=i.createdDate;
			this.updateCount=i.updateCount;

			// The title is the promotion name rather than the first item's title, so list rows
			// show the promotion.
			this.title = this.name;
			this.pendingCount=i.pendingCount;
			
			this.buyAsSubs=i.buyAsSubs;
			
			this.t1cPrice=i.t1cPrice;

			// extraValue falls back to eight times the cover price when the item has none; e.g.
			// cover 120 gives 960.
			this.extraValue= i.extraValue != 0? i.extraValue : 8*i.coverPrice;
		}
		
		
		benefits = new ArrayList<PromotionBenefit>();
		// A missing benefit list is absorbed by the null check in the loop condition, leaving
		// benefits empty and every flag false.
		JSONArray jbenefits = object.optJSONArray("promotion_benefit_list");
		for (int j = 0; jbenefits != null && j < jbenefits.length(); j++) {
			JSONObject pbJson = null;
			try {
				pbJson = jbenefits.getJSONObject(j);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}

			PromotionBenefit pb = parseBenefit(pbJson);
			benefits.add(pb);
			// Each known benefit type sets its own flag; a type outside the five constants is
			// still kept in the list but sets no flag.
			if (pb.type == PromotionBenefit.PRICE_BENEFIT)
				this.hasPriceBenefit = true;
			else if (pb.type == PromotionBenefit.FREE_ITEM_BENEFIT)
				this.hasFreeItemBenefit = true;
			else if (pb.type == PromotionBenefit.REWARD_BENEFIT)
				this.hasRewardBenefit = true;
			else if (pb.type == PromotionBenefit.T1C_PRICE_BENEFIT) {
				this.hasT1cBenefit = true;
				// A T1C price benefit overrides the t1cPrice copied from the first buy item; with
				// several such benefits, the last one wins.
				this.t1cPrice = pb.t1cPrice;
			}
			else if (pb.type == PromotionBenefit.LIMITED_TIME_BENEFIT)
				this.hasLimitedTimeBenefit = true;
		}
	}

	 /**
	  * Picks a color by one-based productIndex, clamped to the array: 0 or 1 give the first color,
	  * 3 or more the last. The gradient runs horizontally from 70 percent of the width to the
	  * right edge, from opaque to translucent, and CLAMP extends the opaque start color to the
	  * left.
	  */
	 public static LinearGradient createGradient(final int productIndex, final int width, final int height) {
		 int index = (productIndex > gradientColors.length) ? gradientColors.length : productIndex;
		 index --;
		 if (index < 0)
			 index = 0;
	     return new LinearGradient(0.7f * width, 0.5f * height, width, 0.5f * height,
	                                      Color.parseColor("#" + startAlpha + gradientColors[index]),
	                                      Color.parseColor("#" + endAlpha + gradientColors[index]),
	                                      Shader.TileMode.CLAMP);
	 }

	// time left until one day after the end date, extended by the purchase window when both dates are set
	private long computeRemainingMillis() {
		// Stays 0 when endDate is null, which getTimeRemaining renders as 00:00:00.
		long timeRemain = 0;
		long currentTime = Calendar.getInstance().getTime().getTime();
		if (endDate != null) {
			long basictimeRemain = (endDate.getTime() - currentTime);
			if (purchaseEnd != null && purchaseStart != null) {
				long extenddate = purchaseEnd.getTime() - purchaseStart.getTime();
				// E.g. an end 2 hours away with a 3-day purchase window gives 3 days + 2 hours + 1
				// day, rendered as 4 days.
				timeRemain = (extenddate + basictimeRemain + dayMillis);
			}
			else {
				timeRemain = (basictimeRemain + dayMillis);
			}
		}
		return timeRemain;
	}

	/**
	 * Fills only the fields that belong to the benefit's type; a missing type key gives 0, which
	 * matches none of the constants, so an empty benefit is returned.
	 */
	private static PromotionBenefit parseBenefit(final JSONObject pb) {
		PromotionBenefit promotions = new PromotionBenefit();

		promotions.type = pb.optInt( "promotion_benefit_type");
		
		if (promotions.type == PromotionBenefit.PRICE_BENEFIT) {
			double promotionPriceBaht = pb.optDouble("promotion_price_baht");
			double promotionPriceDollar = pb.optDouble("promotion_price_dollar");
			double originalPriceBaht = pb.optDouble("original_price_baht");
			double originalPriceDollar = pb.optDouble("original_price_dollar");

		} else if (promotions.type == PromotionBenefit.FREE_ITEM_BENEFIT) {

			promotions.item = new StoreItem();
			promotions.item.itemId=pb.optInt("item_id_to_get_free");
			promotions.item.itemType= pb.optString("item_type_to_get_free");
			promotions.item.publisher=pb.optString("item_publisher");
			
			// A category id that is missing or not numeric falls back to 0 instead of failing the
			// whole parse.
			try {
				String aString = pb.optString("category_id");
				promotions.item.categoryId = Integer.parseInt(aString);
			} catch (Exception throwable) {
				promotions.item.categoryId = 0;
			}
			promotions.item.categoryName=pb.optString("category_name");
			promotions.item.itemName=pb.optString("item_name");
			promotions.item.author=pb.optString("item_author");
			
			// optDouble yields NaN for a missing price key, and the NaN carries into any price
			// arithmetic.
			promotions.item.coverPrice=pb.optDouble("item_cover_price");
			promotions.item.bahtPrice = pb.optDouble("item_baht_price");
			promotions.item.dollarPrice=pb.optDouble("item_dollar_price");
			int subsIssueNum = pb.optInt("subs_issue_num");
			
			promotions.item.ratings = pb.optDouble("item_ratings");
			promotions.item.fileType = pb.optString("file_type");
			
			promotions.item.hasStruct = pb.optBoolean("has_struct");
			
			boolean notSellInApple= pb.optBoolean("not_sell_in_apple");
			promotions.item.publisherUserId = pb.optInt("user_id_publisher");
			promotions.item.thumbnailPath = pb.optString("book_thumbnail_path");
			promotions.item.hasSubsPackage=pb.optBoolean("has_subs_package");
			promotions.item.subsId = pb.optInt("subs_id");
			
			promotions.item.ratingCount = pb.optInt("rating_count");
			promotions.item.subsName =pb.optString("subs_name");
			promotions.item.coverBookId =pb.optInt("cover_book_id");
			if ("NIP".equals(AppConfig.vendorCode)) {
				pb.optString("article_code");
				pb.optString("category_code");
				pb.optString("publisher_code");
				pb.optString("author_code");
			}
			
			promotions.item.hallMovie = pb.optBoolean("hall_movie");
			promotions.item.hallAward= pb.optBoolean("hall_award");
			promotions.item.hallBestseller = pb.optBoolean("hall_bestseller");
			promotions.item.thumbnailEdition = pb.optInt("thumbnail_edition");
		} else if (promotions.type == PromotionBenefit.REWARD_BENEFIT) {
			promotions.rewardType=pb.optString("reward_type_to_get_free");
			promotions.rewardAmount=pb.optInt("reward_amount_to_get_free");
			promotions.rewardUnit= pb.optString("reward_unit_to_get_free");
		} else if (promotions.type == PromotionBenefit.LIMITED_TIME_BENEFIT) {
			GlobalVariables.parseDate(pb.optString("limit_date"));
		} else if(promotions.type== PromotionBenefit.T1C_PRICE_BENEFIT) {
			promotions.t1cPrice = pb.optDouble("promotion_price_t1c");
			double originalt1cPrice = pb.optDouble("original_price_t1c");
		}
		
		return promotions;
	}

	/**
	 * Maps one buy-list entry to a StoreItem with the same fields as a free-item benefit, plus the
	 * item's T1C price.
	 */
	private static StoreItem parseBuyItem(final JSONObject obj) {
		StoreItem item = new StoreItem();
		item.itemId=obj.optInt("item_id_to_buy");
		item.itemType= obj.optString("item_type_to_buy");
		item.publisher=obj.optString("item_publisher");
		try {
			String aString = obj.optString("category_id");
			item.categoryId = Integer.parseInt(aString);
		} catch (Exception throwable) {
			item.categoryId = 0;
		}
		
		item.categoryName=obj.optString("category_name");
		item.itemName=obj.optString("item_name");
		item.author=obj.optString("item_author");
		
		item.coverPrice=obj.optDouble("item_cover_price");
		item.bahtPrice = obj.optDouble("item_baht_price");
		item.dollarPrice=obj.optDouble("item_dollar_price");
		int subsIssueNum = obj.optInt("subs_issue_num");
		
		item.ratings = obj.optDouble("item_ratings");
		item.fileType = obj.optString("file_type");
		item.hasStruct = obj.optBoolean("has_struct");
		
		boolean notSellInApple= obj.optBoolean("not_sell_in_apple");
		item.publisherUserId = obj.optInt("user_id_publisher");
		item.thumbnailPath = obj.optString("book_thumbnail_path");
		item.hasSubsPackage=obj.optBoolean("has_subs_package");
		item.subsId = obj.optInt("subs_id");
		
		item.ratingCount = obj.optInt("rating_count");
		item.subsName =obj.optString("subs_name");
		item.coverBookId =obj.optInt("cover_book_id");
		if ("NIP".equals(AppConfig.vendorCode)) {
			obj.optString("article_code");
			obj.optString("category_code");
			obj.optString("publisher_code");
			obj.optString("author_code");
		}
		
		item.hallMovie = obj.optBoolean("hall_movie");
		item.hallAward= obj.optBoolean("hall_award");
		item.hallBestseller = obj.optBoolean("hall_bestseller");
		item.thumbnailEdition = obj.optInt("thumbnail_edition");
		
		item.t1cPrice = obj.optDouble("item_t1c_price");
		
		return item;
	}
	
	public boolean hasPriceBenefit() {
		return hasPriceBenefit;
	}
	
	public boolean hasT1cBenefit() {
		return hasT1cBenefit;
	}

	public boolean hasFreeItemBenefit() {
		return hasFreeItemBenefit;
	}

	public boolean hasRewardBenefit() {
		return hasRewardBenefit;
	}

	public boolean hasLimitedTimeBenefit() {
		return hasLimitedTimeBenefit;
	}

	// total cover price of the free items among the benefits
	public final int getFreeItemsCoverPrice() {
		double total = 0.0;
		 
		if (this.benefits != null) {
			for (PromotionBenefit b : this.benefits) {
				if (b.type == PromotionBenefit.FREE_ITEM_BENEFIT && b.item != null) {
					Book2 book = b.item.toBook();
					
					// Each free item is converted to a Book2 and its cover price added; the int
					// cast drops the fraction of the total, e.g. 99.5 + 50 returns 149.
					total += book.coverPrice;
				}
			}
		}				
		
		return (int) total;
	}
 
	/**
	 * Returns a new list on each call, empty when there are no free-item benefits.
	 */
	public final ArrayList<Book2> getFreeItems() {
		ArrayList <Book2> ret = new ArrayList<Book2>(); 
		 
		if (this.benefits != null) {
			for (PromotionBenefit b : this.benefits) {
				if (b.type == PromotionBenefit.FREE_ITEM_BENEFIT && b.item != null) {
					Book2 book = b.item.toBook();
					
					ret.add(book);
				}
			}
		}				
		
		return ret;
	}	

	
	/**
	 * Truncated percent off the first buy item's cover price, e.g. cover 120 and baht price 99
	 * give 17; needs at least one buy item.
	 */
	public int getDiscountPercent() {
		 
		double coverPrice = this.buyItems.get(0).coverPrice;
		
		double discount = 100 * (coverPrice - this.buyItems.get(0).bahtPrice ) / coverPrice;
				 
		return (int) discount;
	}
	
	/**
	 * Percent saved when paying with The 1 points: cover 200 and points price 150 give 25.
	 */
	public int getT1cDiscountPercent() {
		return (int) (100 * (this.coverPrice - getT1cPrice()) / this.coverPrice);
	}

	/**
	 * Same formula as getDiscountPercent, but on the first buy item's scaled cover price and
	 * display price.
	 */
	public int getSavingPercent() {
		GlobalVariables.logDebug();
		
		double coverPrice = this.buyItems.get(0).getScaledCoverPrice();
		
		double discount = 100 * (coverPrice - this.buyItems.get(0).getDisplayPrice()) / coverPrice;
		
		return (int) discount;
	}
	

	/**
	 * Reads the first benefit whatever its type, so the value holds a T1C price only when that
	 * benefit is of the T1C type.
	 */
	public double getT1cPrice() {
		return this.benefits.get(0).t1cPrice;
	}
	
	/**
	 * E.g. 90061000 ms is 1 day 1 h 1 min 1 s and renders as 1 plus the Thai word for day; 3723000
	 * ms renders as 01:02:03; a negative value returns the Thai time-up message.
	 */
	public String getTimeRemaining() {
		long timeRemain = this.computeRemainingMillis();
		long renderSecond = (timeRemain / secondMillis) % 60;
		long renderMinute = (timeRemain / minuteMillis) % 60;
		long renderHour = (timeRemain / hourMillis) % 24;
		long renderDay = timeRemain / dayMillis;

		if(timeRemain<0) {
			return "หมดเวลาแล้ว";
		} else if (renderDay < 1) {
			return String.format("%02d", renderHour)+":"+String.format("%02d", renderMinute)+":"+String.format("%02d", renderSecond);
		}else {
			return renderDay+" วัน";
		}
		
	}
	
	public String getFirstItemName() {
		if (this.buyItems == null || this.buyItems.isEmpty())
			return "";
		return this.buyItems.get(0).toBook().getTitle();
	}
	
	
	@Override
	public String toString() {
		// Debug text with one segment per benefit, each repeating the promotion's dates and
		// remaining time.
		String promotionDesc = "Promotion sellprice "+this.priceBaht+" coverprice "+this.coverPrice ;
		String benefitDesc = "Benefit: ";
		if (this.benefits != null)
		for (PromotionBenefit pb :  this.benefits) {
			long timeRemain = this.computeRemainingMillis();
			benefitDesc += " type:"+pb.type+" start:"+this.startDate+" end:"+this.endDate+" time remain "+this.getTimeRemaining();
		}
		return promotionDesc + " "+benefitDesc;
	}
}
