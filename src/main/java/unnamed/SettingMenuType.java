/*
 * Names the sixteen settings list variants: the main menu, advanced, account and my-shelf lists,
 * each in GUEST, USER, PUB and USER_ONE forms.
 */
package unnamed;

public enum SettingMenuType {
    SETTING_MENU_ARR_GUEST,
    SETTING_MENU_ARR_USER,
    SETTING_MENU_ARR_PUB,
    SETTING_ADVANCED_ARR_GUEST,
    SETTING_ADVANCED_ARR_USER,
    SETTING_ADVANCED_ARR_USER_ONE,
    SETTING_ADVANCED_ARR_PUB,
    SETTING_ACCOUNT_ARR_GUEST,
    SETTING_ACCOUNT_ARR_USER,
    SETTING_ACCOUNT_ARR_PUB,
    SETTING_ACCOUNT_ARR_USER_ONE,
    SETTING_MENU_ARR_USER_ONE,
    SETTING_MY_SHELF_ARR_GUEST,
    SETTING_MY_SHELF_ARR_USER,
    SETTING_MY_SHELF_ARR_PUB,
    SETTING_MY_SHELF_ARR_USER_ONE
}
