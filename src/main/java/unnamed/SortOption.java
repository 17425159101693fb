package unnamed;

/** One sort choice of the e-ink shelf: its type, English and Thai labels and its two icons. */
public final class SortOption {
    public final SortType type;
    public final String label;
    public final String thaiLabel;
    public final int einkIcon;
    public final int blackIcon;

    public SortOption(SortType type, String label, String thaiLabel, int einkIcon, int blackIcon) {
        this.type = type;
        this.label = label;
        this.thaiLabel = thaiLabel;
        this.einkIcon = einkIcon;
        this.blackIcon = blackIcon;
    }
}
