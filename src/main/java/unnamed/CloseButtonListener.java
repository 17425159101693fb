/*
 * Click handler for the end-of-book close button. It forwards to the fragment's onCloseClicked and
 * does nothing when the callbacks are null, for example after onDetach.
 */
package unnamed;

import android.view.View;

public class CloseButtonListener implements View.OnClickListener {
   private EndOfBookFragment fragment;

   public CloseButtonListener(EndOfBookFragment endOfBookFragment) {
      fragment = endOfBookFragment;
   }

   @Override
   public void onClick(View view) {
      if (EndOfBookFragment.getCallbacks(fragment) != null) {
         EndOfBookFragment.getCallbacks(fragment).onCloseClicked();
      }
   }
}
