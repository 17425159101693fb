/*
 * Progress dialog that sets the public wasCancelled flag whenever cancel() runs, before the normal
 * cancel proceeds.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

public final class CancellableProgressDialog2 extends ProgressDialog {
    public boolean wasCancelled = false;

    public CancellableProgressDialog2(Context context) {
        super(context);
    }

    @Override
    public final void cancel() {
        this.wasCancelled = true;
        super.cancel();
    }
}
