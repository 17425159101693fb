// Stand-in for Google Analytics v4's Tracker; it keeps the values set and sends nothing.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ScreenTracker {
    private final Map<String, String> values = new HashMap<String, String>();

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void send(Map<String, String> hit) {
    }
}
