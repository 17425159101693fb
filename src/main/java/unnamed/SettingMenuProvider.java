/*
 * Holds the settings-menu labels for each account kind, along with a static account type. Guests
 * get five rows. Users get six, with the account row inserted at index 2, and publishers share the
 * users' arrays. The Thai arrays are built from the guest Thai array by index, so both languages
 * must keep the same order. getInstance creates the provider lazily, but the constructor also
 * overwrites the shared instance. The two getUserOne methods return new seven-entry arrays with
 * one extra literal label at index 1.
 */
package unnamed;

/**
 * Labels of the settings main menu per account kind (English and Thai, same order), kept by
 * UserSettings.settingMenuProvider. The rows are matched by their English label.
 */
public final class SettingMenuProvider {
    /**
     * Static, so it is shared by all instances; it starts as GUEST.
     */
    public static AccountType accountType = AccountType.GUEST;
    private static SettingMenuProvider instance;

    public final String[] guestTitles = {"Sync My Shelf", "My Shelf Setting", "Advance Setting", "Contact Us", "Logout"};
    public final String[] guestThaiTitles = {"\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d",
            "\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e0a\u0e31\u0e49\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d",
            "\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e02\u0e31\u0e49\u0e19\u0e2a\u0e39\u0e07",
            "\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e40\u0e23\u0e32", "\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e23\u0e30\u0e1a\u0e1a"};
    public final String[] userTitles = {"Sync My Shelf", "My Shelf Setting", "Account Setting", "Advance Setting", "Contact Us", "Logout"};
    /**
     * Reads guestThaiTitles while fields are still being initialized. This works only because
     * field initializers run in textual order and guestThaiTitles is declared above. Moved below
     * it, guestThaiTitles would still be null and this line would throw NullPointerException.
     */
    public final String[] userThaiTitles = {guestThaiTitles[0], guestThaiTitles[1],
            "\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e1a\u0e31\u0e0d\u0e0a\u0e35", guestThaiTitles[2], guestThaiTitles[3], guestThaiTitles[4]};
    /**
     * These are the same array objects as the user arrays, so changing an element here also
     * changes userTitles.
     */
    public final String[] pubTitles = userTitles;
    public final String[] pubThaiTitles = userThaiTitles;

    /**
     * Each construction replaces the shared instance, so getInstance returns the most recently
     * built provider.
     */
    public SettingMenuProvider() {
        instance = this;
    }

    public static SettingMenuProvider getInstance() {
        if (instance == null) {
            instance = new SettingMenuProvider();
        }
        return instance;
    }

    public static String[] getUserOneTitles() {
        String[] t = getInstance().userTitles;
        // A new array on each call, for example "Sync My Shelf", the extra label, "My Shelf
        // Setting", "Account Setting", "Advance Setting", "Contact Us", "Logout". The Thai variant
        // inserts the same English literal.
        return new String[]{t[0], "My The 1 Card", t[1], t[2], t[3], t[4], t[5]};
    }

    public static String[] getUserOneThaiTitles() {
        String[] t = getInstance().userThaiTitles;
        return new String[]{t[0], "My The 1 Card", t[1], t[2], t[3], t[4], t[5]};
    }
}
