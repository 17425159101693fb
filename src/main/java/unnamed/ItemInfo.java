/*
 * Mutable holder for a list entry's label, index, path, summary, and selected and visible flags.
 * The constructor's int argument is not stored, and the setters keep values as given.
 */
package unnamed;

public final class ItemInfo {

    String label;
    int index;
    String path;
    public boolean selected;
    public String summary;
    public boolean visible;

    public ItemInfo(int i) {
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setSelected(boolean b)
    {
    	selected = b;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final void setSummary(String summary) {
        this.summary = summary;
    }
}
