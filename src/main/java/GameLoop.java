/**
 * The game loop: one thread that ticks whichever screen was attached last. Each tick calls the
 * screen's update, which advances it and asks for a repaint.
 */
public final class GameLoop implements Runnable {
   private static GameBase screen;
   // Milliseconds from the start of one tick to the start of the next.
   private static int period = 100;
   private Thread thread;

   public static void attach(GameBase newScreen) {
      screen = newScreen;
   }

   public static void setPeriod(int milliseconds) {
      period = milliseconds;
   }

   /** Starts the loop; later calls find it running and leave it as it is. */
   public final void start() {
      if (this.thread == null) {
         this.thread = new Thread(this);
         this.thread.start();
      }
   }

   public final void run() {
      while (true) {
         long tickStart = System.currentTimeMillis();
         GameBase current = screen;
         if (current != null) {
            current.update();
         }

         long wait = period - (System.currentTimeMillis() - tickStart);
         try {
            Thread.sleep(wait > 1 ? wait : 1);
         } catch (InterruptedException e) {
            return;
         }
      }
   }
}
