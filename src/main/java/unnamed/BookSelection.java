package unnamed;

import java.util.HashSet;

/**
 * Base for a set of selected book ids. Starts disabled and empty; subclasses define add, contains
 * and reset.
 */
public abstract class BookSelection {

    protected boolean enabled;
    protected HashSet<String> set;
    protected int count;

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract boolean add(String bookId);

    public abstract boolean isEmpty();

    public abstract boolean contains(String bookId);

    public abstract void reset();

    /** An in-app flow (store, share, reader) is running: coming back from it does not lock. */
    public abstract void setActive(boolean active);

    /** A sign-in is in progress: no lock while it runs. */
    public abstract void setBusy(boolean busy);

    public abstract boolean isPasscodeSet();

    public BookSelection() {
        enabled = false;
        set = new HashSet<String>();
        count = 0;
    }

}
