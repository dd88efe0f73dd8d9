import javax.microedition.lcdui.Graphics;

/**
 * The pages that the menus open (main-menu entries 2 to 4, pause items 2 and 4), each shown until
 * a confirm or back key returns to the screen that opened it, and the panels drawn under menus,
 * tips and results.
 */
public final class CutsceneHelper extends GameBase {
   // One colour a style or page: 0 selection screen, 1 to 5 the pages, 3 also the menus.
   private static final int[] COLOURS = {0x2C3E50, 0x3B2A4A, 0x27472F, 0x4A3A22, 0x203A4A, 0x4A2424};
   private GameBase opener;
   private int page;

   public CutsceneHelper() {
      super.setFullScreenMode(true);
   }

   public final void playFirst(GameCanvas canvas) {
      this.show(canvas, 1);
   }

   public final void playSecond(GameCanvas canvas) {
      this.show(canvas, 2);
   }

   public final void playThird(GameCanvas canvas) {
      this.show(canvas, 3);
   }

   public final void enter(GameScreen screen) {
      this.show(screen, 4);
   }

   public final void exit(GameScreen screen) {
      this.show(screen, 5);
   }

   private void show(GameBase opener, int page) {
      this.opener = opener;
      this.page = page;
      this.start();
   }

   public final void update() {
      this.repaint();
   }

   public final void handleKey(int key) {
      if (key == KEY_LEFT_SOFT || key == KEY_RIGHT_SOFT || key == KEY_FIRE || key == 5) {
         this.opener.onStart();
      }
   }

   public final void paint(Graphics graphics) {
      drawBackground(graphics, this.page);
      drawFrame(graphics);
      ImageDraw.draw(graphics, ImageLoader.load(GameConfig.imageTable, "/5.png"), WIDTH >> 1, 180, 17);
      drawFrame(graphics, 3, 2);
   }

   /** Darkens whatever lies under a tip with a grid of black lines. */
   public static void drawBackdrop(Graphics graphics) {
      graphics.setColor(0);
      for (int y = 0; y < HEIGHT; y += 2) {
         graphics.drawLine(0, y, WIDTH, y);
      }
   }

   public static void drawBackground(Graphics graphics, int n) {
      graphics.setColor(COLOURS[n % COLOURS.length]);
      graphics.fillRect(0, 0, WIDTH, HEIGHT);
   }

   /** The panel behind a result or a detail view. */
   public static void drawFrame(Graphics graphics) {
      graphics.setColor(0x101820);
      graphics.fillRect(30, 40, WIDTH - 60, 150);
      graphics.setColor(0xC8B478);
      graphics.drawRect(30, 40, WIDTH - 61, 149);
   }

   public static void drawFrame(Graphics graphics, int style) {
      drawFrame(graphics, style, 0);
   }

   /** Part 0 fills the screen, 1 outlines the slot column and 2 is the soft-key bar at the bottom. */
   public static void drawFrame(Graphics graphics, int style, int part) {
      graphics.setColor(COLOURS[style]);
      if (part == 0) {
         graphics.fillRect(0, 0, WIDTH, HEIGHT);
         graphics.setColor(0xC8B478);
         graphics.drawRect(4, 4, WIDTH - 9, HEIGHT - 9);
      } else if (part == 1) {
         graphics.drawRect(239, 6, WIDTH - 241, HEIGHT - 27);
      } else {
         graphics.fillRect(0, HEIGHT - 18, WIDTH, 18);
         // The left soft key confirms and the right one goes back.
         graphics.setColor(0xC8B478);
         graphics.fillTriangle(6, HEIGHT - 14, 6, HEIGHT - 4, 14, HEIGHT - 9);
         graphics.fillTriangle(WIDTH - 6, HEIGHT - 14, WIDTH - 6, HEIGHT - 4, WIDTH - 14, HEIGHT - 9);
      }
   }
}
