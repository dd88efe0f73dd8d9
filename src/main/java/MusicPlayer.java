import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI track at a time. The sound setting is shared by every player: the sound prompt
 * sets it and the pause menu toggles it, and a track only starts while it is on.
 */
public final class MusicPlayer {
   private static boolean on = true;
   private Player player;
   private boolean paused = false;

   public static void setEnabled(boolean enabled) {
      on = enabled;
   }

   public static boolean isOn() {
      return on;
   }

   /** Starts path (such as "mid/bg2.mid") in place of the current track; loops -1 repeats it. */
   public final void play(String path, int loops) {
      this.stop();
      if (on) {
         try {
            InputStream in = this.getClass().getResourceAsStream("/" + path);
            this.player = Manager.createPlayer(in, "audio/midi");
            this.player.realize();
            this.player.setLoopCount(loops);
            this.player.start();
         } catch (Exception e) {
            // A phone without a sound device still runs the game, only silently.
            System.out.println("no sound: " + e);
         }
      }
   }

   public final void stop() {
      if (this.player != null) {
         this.player.close();
         this.player = null;
      }

      this.paused = false;
   }

   /** Holds the track where it is while the screen is hidden. */
   public final void pause() {
      if (this.player != null && this.player.getState() == Player.STARTED) {
         try {
            this.player.stop();
            this.paused = true;
         } catch (Exception e) {
            System.out.println("no sound: " + e);
         }
      }
   }

   public final void resume() {
      if (this.paused && on) {
         try {
            this.player.start();
            this.paused = false;
         } catch (Exception e) {
            System.out.println("no sound: " + e);
         }
      }
   }
}
