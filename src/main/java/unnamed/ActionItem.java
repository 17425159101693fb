/*
 * Holds an action entry's path, action, description, name and value strings; the constructor
 * passes -2 to the Book2 superclass.
 */
package unnamed;

public final class ActionItem extends Book2 {
    public String action;
    public String description2;
    public String name;
    public String path;
    public String value;

    public ActionItem() {
        super(-2);
    }

    @Override
    public final String toString() {
        // The value field is left out of this text.
        return "Path: " + this.path + " Action:" + this.action + " Description: " + this.description2 + " Name: " + this.name;
    }
}
