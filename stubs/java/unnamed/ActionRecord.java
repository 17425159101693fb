// Stand-in for Google app indexing's Action (Action.newAction(type, title, webUrl, appUri)).
package unnamed;

import android.net.Uri;

public class ActionRecord {
    public final String type;
    public final String title;
    public final Uri webUri;
    public final Uri appUri;

    private ActionRecord(String type, String title, Uri webUri, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUri = webUri;
        this.appUri = appUri;
    }

    public static ActionRecord create(String type, String title, Uri webUri, Uri appUri) {
        return new ActionRecord(type, title, webUri, appUri);
    }
}
