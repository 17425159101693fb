// Stand-in for Google Analytics v4's HitBuilders.ScreenViewBuilder.
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Lacks HitBuilders' setters, so hits carry only the type.
 */
public class ScreenViewBuilder {
    public Map<String, String> build() {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "screenview");
        return hit;
    }
}
