// Stand-in for the Google Play services API client used for app indexing (GoogleApiClient); it connects to nothing.
package unnamed;

import android.content.Context;

public class AnalyticsSession {
    private boolean connected = false;

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setReporter(AnalyticsReporter reporter) {
            return this;
        }

        public Builder setConfig(AnalyticsReporter config) {
            return this;
        }

        public AnalyticsSession build() {
            return new AnalyticsSession();
        }
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public void start() {
        connect();
    }

    public void stop() {
        disconnect();
    }

    public boolean isConnected() {
        return connected;
    }
}
