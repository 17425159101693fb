/*
 * Contract for playback objects: start, refresh, stop, release and a played flag.
 */
package unnamed;

public interface MediaPlayback {
   public void start();
   public void refresh();
   public void stop();
   public void release();
   boolean isPlaying();
   public void setMediaplayed(boolean val);
}
