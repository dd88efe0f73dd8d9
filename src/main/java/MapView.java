import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * The world map shown before the save menu: a flag walks the road through the five worlds and
 * stops at the farthest world any story save has reached; a few paints later the map is done.
 */
public final class MapView {
   private static final int[] WORLD_X = {40, 100, 160, 220, 280};
   private static final int[] WORLD_Y = {180, 90, 160, 70, 130};
   // Paints the flag takes between two worlds, and paints the map stays after it arrives.
   private static final int STEP = 8;
   private static final int HOLD = 20;
   private Hashtable imageCache = new Hashtable(1);
   private int frame = 0;
   private int farthest = 0;

   public MapView() {
      for (int slot = 0; slot < 3; slot++) {
         this.farthest = Math.max(this.farthest, Math.min(4, GameConfig.saveData.slots[slot * 3]));
      }
   }

   public final void update() {
      this.frame++;
   }

   public final boolean isDone() {
      return this.frame >= this.farthest * STEP + HOLD;
   }

   public final void draw(Graphics graphics) {
      graphics.setColor(0x284018);
      graphics.fillRect(0, 0, GameBase.WIDTH, GameBase.HEIGHT);
      graphics.setColor(0xC8B478);
      for (int world = 0; world < 5; world++) {
         if (world > 0) {
            graphics.drawLine(WORLD_X[world - 1], WORLD_Y[world - 1], WORLD_X[world], WORLD_Y[world]);
         }

         graphics.fillArc(WORLD_X[world] - 8, WORLD_Y[world] - 8, 16, 16, 0, 360);
      }

      // The flag moves along the road from world 0 at one road length per STEP paints.
      int travelled = Math.min(this.frame, this.farthest * STEP);
      int world = travelled / STEP;
      int x = WORLD_X[world];
      int y = WORLD_Y[world];
      if (world < this.farthest) {
         x += (WORLD_X[world + 1] - x) * (travelled % STEP) / STEP;
         y += (WORLD_Y[world + 1] - y) * (travelled % STEP) / STEP;
      }

      ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/flag1.png"), x, y, 33);
   }

   public final void dispose() {
      this.imageCache.clear();
   }
}
