/*
 * Holds a settings menu's default and localized labels as two arrays, kept by reference as passed
 * in.
 */
package unnamed;

public final class SettingMenu {
    public final String[] labels;
    public final String[] localizedLabels;

    public SettingMenu(SettingMenuType type, String[] labels, String[] localizedLabels) {
        this.labels = labels;
        this.localizedLabels = localizedLabels;
    }
}
