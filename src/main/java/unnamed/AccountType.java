package unnamed;

/**
 * Kind of signed-in account, choosing which settings menus are shown (guest device account,
 * store user, publisher, The 1 Card user).
 */
public enum AccountType {
    GUEST, USER, PUBLISHER, USER_ONE
}
