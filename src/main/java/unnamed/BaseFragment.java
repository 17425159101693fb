package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Base of the app's fragments (The 1 Card screens): a support DialogFragment that works both as
 * a page in a container and, shown on its own, as a dialog. A dialog subclass builds its dialog
 * in the no-argument onCreateDialog(), which is then kept in {@link #dialog}.
 */
public class BaseFragment extends DialogFragment {
    protected Dialog dialog;

    /**
     * The dialog to show when this fragment is shown as a dialog; a plain one by default.
     */
    public Dialog onCreateDialog() {
        return super.onCreateDialog(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = onCreateDialog();
        return dialog;
    }
}
