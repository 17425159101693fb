/*
 * Runs on the UI thread, posted by ShelfDataListener, to tell the fragment's list adapter that its
 * data changed.
 */
package unnamed;

final class AdapterRefreshErrorRunnable implements Runnable {
   private ShelfDataListener listener;

   AdapterRefreshErrorRunnable(ShelfDataListener shelfDataListener) {
      listener = shelfDataListener;
   }

   @Override
   public final void run() {
      listener.fragment.adapter.notifyDataSetChanged();
   }
}
