// Stand-in for Google app indexing (AppIndex.API / AppIndex.AppIndexApi); actions are reported nowhere.
package unnamed;

public class AnalyticsReporter {
    public static final AnalyticsReporter INSTANCE = new AnalyticsReporter();
    public static final AnalyticsReporter instance = INSTANCE;
    public static final AnalyticsReporter defaultReporter = INSTANCE;
    public static final AnalyticsReporter config = INSTANCE;

    /**
     * Reports nothing and returns void; AppIndexApi.start returns a PendingResult.
     */
    public void startAction(AnalyticsSession session, ActionRecord action) {
    }

    public void endAction(AnalyticsSession session, ActionRecord action) {
    }

    public void report(AnalyticsSession session, ActionRecord action) {
    }
}
