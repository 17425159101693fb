/*
 * A progress dialog whose cancel() also sets a public cancelled flag that other code can poll; the
 * flag is set before the dialog's own cancel handling runs.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

public final class CancellableProgressDialog extends ProgressDialog {
    public boolean cancelled = false;

    public CancellableProgressDialog(final Context context) {
        super(context);
    }

    @Override
    public final void cancel() {
        this.cancelled = true;
        super.cancel();
    }
}
