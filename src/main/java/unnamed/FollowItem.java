package unnamed;

/**
 * One entry of the user's follow list: a category, publisher or author.
 */
public final class FollowItem {

    /** "category", "publisher" or "author". */
    public String type;
    /** Category or publisher id; the author name for authors. */
    public String key;
    /** Name shown in the list. */
    public String name;

    public FollowItem(String type, String key, String name) {
        this.type = type;
        this.key = key;
        this.name = name;
    }
}
