/*
 * Holds the fixed shelf-menu data: sort choices with English and Thai labels and icon resource
 * pairs, plus parallel English and Thai label arrays for sort headers, refresh, account, sync and
 * settings menus. The static getters return the stored arrays themselves, not copies, so every
 * caller shares one array per list. English and Thai arrays line up by index, so a caller can
 * switch language arrays and keep the same position. The main and settings menu arrays near the
 * end are instance fields, so they are read through an object of this class rather than through a
 * getter.
 */
package unnamed;

import com.belroto.meb.R;

public final class ShelfOptions {
    /**
     * This field is not final and is package-visible, so code in this package can replace it. It
     * is its own instance, not sortOptions[0], and uses the plain recent icon instead of the eink
     * one, so an identity check against the array entries will not match it.
     */
    static SortOption defaultSortOption = new SortOption(SortType.SORT_BY_RECENT_ACTIVITY, "Recent Activity",
            "กิจกรรมล่าสุด", R.drawable.ic_sortby_recent, R.drawable.ic_sortby_recent_black);
    /**
     * Entries keep declaration order, so indexing by position gives recent activity at 0 and
     * category at 4. Each entry pairs a SortType with an English label, a Thai label and two
     * drawable ids.
     */
    private static final SortOption[] sortOptions = new SortOption[]{
            new SortOption(SortType.SORT_BY_RECENT_ACTIVITY, "Recent Activity", "กิจกรรมล่าสุด",
                    R.drawable.ic_sortby_recent_eink, R.drawable.ic_sortby_recent_black),
            new SortOption(SortType.SORT_BY_TITLE, "Title", "ชื่อหนังสือ", R.drawable.ic_sortby_title_eink,
                    R.drawable.ic_sortby_title_black),
            new SortOption(SortType.SORT_BY_AUTHOR, "Author", "ชื่อผู้แต่ง",
                    R.drawable.ic_sortby_author_eink, R.drawable.ic_sortby_author_black),
            new SortOption(SortType.SORT_BY_PUBLISHER, "Publisher", "ชื่อสำนักพิมพ์",
                    R.drawable.ic_sortby_publisher_eink, R.drawable.ic_sortby_publisher_black),
            new SortOption(SortType.SORT_BY_CATEGORY, "Category", "หมวดหนังสือ",
                    R.drawable.ic_sortby_category_eink, R.drawable.ic_sortby_category_black)
    };
    /**
     * Two header labels, with the Thai text for each at the same index in sortHeadersTh.
     */
    private static final String[] sortHeaders = {"Sort My Shelf by","My Shelf Option"};
    private static final String[] sortHeadersTh = {"การเรียงหนังสือในชั้น","รูปแบบของชั้นหนังสือ"};
    private static final String[] refreshOptions = {"Refresh Book Thumbnails", "Screen Refresh PDF", "Screen Refresh EPUB"};
    private static final String[] refreshOptionsTh = {"โหลดหน้าปกทั้งหมดใหม่", "รีเฟรชหน้าจอ PDF", "รีเฟรชหน้าจอ EPUB"};
    private static final String[] accountItems =  {"My Subscription","My Privilege","My Order History","My Devices"};
    /**
     * This is refreshOptions with a sync entry added at the front, so each refresh entry moves one
     * index later: Screen Refresh PDF is index 1 in refreshOptions and index 2 here.
     */
    private static final String[] syncRefreshOptions =  {"Sync Reading Page Across Devices","Refresh Book Thumbnails", "Screen Refresh PDF", "Screen Refresh EPUB"};
    private static final String[] accountItemsTh =  {"สถานะการรับสมาชิกนิตยสาร","สิทธิพิเศษของฉัน","ประวัติการสั่งซื้อของฉัน","อุปกรณ์ของฉัน"};
    private static final String[] syncRefreshOptionsTh =  {"ซิงค์หน้าที่อ่านล่าสุดระหว่างอุปกรณ์","โหลดหน้าปกทั้งหมดใหม่", "รีเฟรชหน้าจอ PDF", "รีเฟรชหน้าจอ EPUB"};
    /**
     * Each Alt array repeats its non-Alt counterpart entry for entry, but is a separate array
     * object.
     */
    private static final String[] accountItemsAlt =  {"My Subscription","My Privilege","My Order History","My Devices"};
    private static final String[] syncRefreshOptionsAlt =  {"Sync Reading Page Across Devices","Refresh Book Thumbnails", "Screen Refresh PDF", "Screen Refresh EPUB"};
    private static final String[] accountItemsThAlt =  {"สถานะการรับสมาชิกนิตยสาร","สิทธิพิเศษของฉัน","ประวัติการสั่งซื้อของฉัน","อุปกรณ์ของฉัน"};
    private static final String[] syncRefreshOptionsThAlt =  {"ซิงค์หน้าที่อ่านล่าสุดระหว่างอุปกรณ์","โหลดหน้าปกทั้งหมดใหม่", "รีเฟรชหน้าจอ PDF", "รีเฟรชหน้าจอ EPUB"};
    private static final String[] accountMenu = {"My Subscription", "My Privilege", "My Order History", "My Devices"};
    private static final String[] syncRefreshMenu = {"Sync Reading Page Across Devices", "Refresh Book Thumbnails", "Screen Refresh PDF", "Screen Refresh EPUB"};
    private static final String[] accountMenuTh = {"สถานะการรับสมาชิกนิตยสาร", "สิทธิพิเศษของฉัน", "ประวัติการสั่งซื้อของฉัน", "อุปกรณ์ของฉัน"};
    private static final String[] syncRefreshMenuTh = {"ซิงค์หน้าที่อ่านล่าสุดระหว่างอุปกรณ์", "โหลดหน้าปกทั้งหมดใหม่", "รีเฟรชหน้าจอ PDF", "รีเฟรชหน้าจอ EPUB"};
    private static final String[] settingsMenuTh = {"ซิงค์หนังสือกับเซิร์ฟเวอร์", "ตั้งค่าแอคเคาท์", "ตั้งค่าขั้นสูง", "ตั้งค่าชั้นหนังสือ", "ออกจากระบบ"};
    private static final String[] settingsMenu = {"Sync My Shelf", "Account Setting", "Advance Setting", "My Shelf Setting", "Logout"};
    /**
     * Unlike the static arrays above, this is an instance field. Index 2 reuses the text of
     * sortHeaders[0], and mainMenuTh holds the Thai label at each matching index.
     */
    public final String[] mainMenuEn = {"Sync My Shelf", "My Privilege",   "Sort My Shelf by",  "Advance Setting", "Login"};
    public final String[] mainMenuTh = {"ซิงค์หนังสือกับเซิร์ฟเวอร์",   "สิทธิพิเศษของฉัน", "การเรียงหนังสือในชั้น", "ตั้งค่าขั้นสูง", "เข้าสู่ระบบ"};
    public final String[] settingsMenuEn = {"Sync My Shelf", "Account Setting", "Advance Setting", "My Shelf Setting", "Logout"};
    /**
     * This array holds the same Thai entries as settingsMenuTh, not English text.
     */
    public final String[] settingsMenuEnAlt = {"ซิงค์หนังสือกับเซิร์ฟเวอร์", "ตั้งค่าแอคเคาท์","ตั้งค่าขั้นสูง", "ตั้งค่าชั้นหนังสือ", "ออกจากระบบ"};
    public final String[] settingsMenuEnExtra = {"Sync My Shelf", "Account Setting", "Advance Setting", "My Shelf Setting", "Logout"};
    public final String[] settingsMenuThExtra = {"ซิงค์หนังสือกับเซิร์ฟเวอร์", "ตั้งค่าแอคเคาท์","ตั้งค่าขั้นสูง", "ตั้งค่าชั้นหนังสือ","ออกจากระบบ"};

    /**
     * Returns the stored array, not a copy, and every array getter below does the same.
     */
    public static String[] getSortHeaders() { return sortHeaders; }
    public static String[] getSortHeadersTh() { return sortHeadersTh; }
    public static String[] getRefreshOptions() {
        return refreshOptions;
    }
    public static String[] getRefreshOptionsTh() {return refreshOptionsTh;}
    public static String[] getAccountItems() { return accountItems; }
    public static String[] getSyncRefreshOptions() { return syncRefreshOptions; }
    public static String[] getAccountItemsTh() { return accountItemsTh; }
    public static String[] getSyncRefreshOptionsTh() { return syncRefreshOptionsTh; }
    public static String[] getAccountItemsAlt() { return accountItemsAlt; }
    public static String[] getSyncRefreshOptionsAlt() { return syncRefreshOptionsAlt; }
    public static String[] getAccountItemsThAlt() { return accountItemsThAlt; }
    public static String[] getSyncRefreshOptionsThAlt() { return syncRefreshOptionsThAlt; }
    public static String[] getAccountMenu() { return accountMenu; }
    public static String[] getSyncRefreshMenu() { return syncRefreshMenu; }
    public static String[] getAccountMenuTh() { return accountMenuTh; }
    public static String[] getSyncRefreshMenuTh() { return syncRefreshMenuTh; }
    public static String[] getSettingsMenuTh() { return settingsMenuTh; }
    public static String[] getSettingsMenu() { return settingsMenu; }
    /**
     * Always returns null, so a caller must check the result before using it.
     */
    public static SettingArrayKind getShelfSetting() { return null; }
    public static SortOption getDefaultSortOption() {
        return defaultSortOption;
    }

    /**
     * Returns the private array itself, so a caller that writes an element changes the list that
     * every later caller gets.
     */
    public static SortOption[] getSortOptions() {
        return sortOptions;
    }
}
