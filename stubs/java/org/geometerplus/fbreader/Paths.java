// Stand-in for FBReaderJ's org.geometerplus.fbreader.Paths: only the temp directory option the app sets.
package org.geometerplus.fbreader;

public abstract class Paths {
    public static final class StringOption {
        private String value;

        public StringOption(String defaultValue) {
            value = defaultValue;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public static final StringOption TempDirectoryOption = new StringOption("");
}
