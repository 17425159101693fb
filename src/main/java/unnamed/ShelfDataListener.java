/*
 * Receives ThumbnailLoader callbacks for an EndOfBookFragment and refreshes its list on the UI
 * thread. Both callbacks do nothing once the fragment's adapter is null, as it is after onDetach.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import java.util.List;

final class ShelfDataListener implements ThumbnailLoader.ThumbnailListener {
   final EndOfBookFragment fragment;

   ShelfDataListener(EndOfBookFragment endOfBookFragment) {
      fragment = endOfBookFragment;
   }

   @Override
   public final void onFetched() {
      GlobalVariables.logEvent();
      if (fragment.adapter != null) {
         fragment.getActivity().runOnUiThread(new AdapterRefreshErrorRunnable(this));
      }
   }

   @Override
   public final void onQueueChanged() {
      List<EndOfBookFragment.BookSection> items;
      if (fragment.adapter != null) {
         // A queue change rebuilds the sections so new thumbnail paths are picked up, and only
         // then is the adapter told to redraw.
         items = fragment.buildItems();
         fragment.adapter.sections = items;
         fragment.getActivity().runOnUiThread(new AdapterRefreshRunnable(this));
      }
   }
}
