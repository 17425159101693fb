/*
 * Holds one parsed promotion benefit; type decides which of item, the reward fields and t1cPrice
 * are filled, and -1 marks a benefit that was never parsed.
 */
package unnamed;

public final class PromotionBenefit {
    public static final int PRICE_BENEFIT = 1;
    public static final int FREE_ITEM_BENEFIT = 2;
    public static final int REWARD_BENEFIT = 3;
    public static final int LIMITED_TIME_BENEFIT = 5;
    public static final int T1C_PRICE_BENEFIT = 4;
    public int type;
    
    public StoreItem item;
    public String rewardType;
    public int rewardAmount;
    public String rewardUnit;
    public double t1cPrice;
    public PromotionBenefit() {
        this.type = -1;
    }
}
