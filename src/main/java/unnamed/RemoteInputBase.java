package unnamed;

import android.os.Bundle;

/**
 * Base of RemoteInput (a notification's reply input, as the support library's later
 * RemoteInputCompatBase.RemoteInput): the values a remote input describes.
 */
public abstract class RemoteInputBase {
    protected abstract String getResultKey();

    protected abstract CharSequence getLabel();

    protected abstract CharSequence[] getChoices();

    protected abstract boolean getAllowFreeForm();

    protected abstract Bundle getExtras();

    /**
     * Makes RemoteInput objects; RemoteInput's class setup creates one.
     */
    public static class Factory {
        public Factory() {
        }
    }
}
