package unnamed;

/**
 * Which settings list the e-ink settings screen shows (by user kind), and the English texts of
 * those lists. The texts are ShelfOptions' tables; the methods are static, so they answer through
 * ShelfOptions.getShelfSetting() (null) as well.
 */
public enum SettingArrayKind {
    SETTING_ADVANCED_ARR_USER_ONE, SETTING_ADVANCED_ARR_GUEST, SETTING_ADVANCED_ARR_USER, SETTING_ADVANCED_ARR_PUB,
    SETTING_ACCOUNT_ARR_USER_ONE, SETTING_ACCOUNT_ARR_GUEST, SETTING_ACCOUNT_ARR_USER, SETTING_ACCOUNT_ARR_PUB,
    SETTING_MY_SHELF_ARR_USER_ONE, SETTING_MY_SHELF_ARR_GUEST, SETTING_MY_SHELF_ARR_USER, SETTING_MY_SHELF_ARR_PUB;

    public static String[] getSortHeaders() { return ShelfOptions.getSortHeaders(); }
    public static String[] getRefreshOptions() { return ShelfOptions.getRefreshOptions(); }
    public static String[] getSyncRefreshOptions() { return ShelfOptions.getSyncRefreshOptions(); }
    public static String[] getSyncRefreshOptionsAlt() { return ShelfOptions.getSyncRefreshOptionsAlt(); }
    public static String[] getAccountItems() { return ShelfOptions.getAccountItems(); }
    public static String[] getAccountItemsAlt() { return ShelfOptions.getAccountItemsAlt(); }
    public static String[] getAccountMenu() { return ShelfOptions.getAccountMenu(); }
    /** The advanced list of the ONE build's users: the sync-and-refresh menu. */
    public static String[] getAdvancedItemsOne() { return ShelfOptions.getSyncRefreshMenu(); }
}
