/*
 * Runs on the UI thread, posted by ShelfDataListener after it replaces the sections, so the
 * fragment's list redraws.
 */
package unnamed;

final class AdapterRefreshRunnable implements Runnable {
   private ShelfDataListener listener;

   AdapterRefreshRunnable(ShelfDataListener shelfDataListener) {
      listener = shelfDataListener;
   }

   @Override
   public final void run() {
      listener.fragment.adapter.notifyDataSetChanged();
   }
}
