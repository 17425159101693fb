/*
 * Pairs a File with a display name; both fields are public and mutable.
 */
package unnamed;

import java.io.File;

public final class FileEntry {
    public File file;
    public String name;

    public FileEntry(File file, String name) {
        this.file = file;
        this.name = name;
    }
}
