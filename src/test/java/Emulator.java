import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet in the emulator without a display, once per JVM, and
 * lets a test drive a screen the way the phone does: keys, taps, ticks of the loop and paints.
 */
final class Emulator {
   private static GameCanvas started;

   /** The canvas the MIDlet made; the loop is slowed to a stop so the test ticks by hand. */
   static synchronized GameCanvas start() throws Exception {
      if (started == null) {
         Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "320", "240", "GameMIDlet"});
         waitFor(() -> Display.getDisplay(GameBase.getMidlet()).getCurrent() instanceof GameCanvas);
         started = (GameCanvas)current();
         GameLoop.setPeriod(Integer.MAX_VALUE);
         Thread.sleep(300);
      }

      return started;
   }

   static Displayable current() {
      return Display.getDisplay(GameBase.getMidlet()).getCurrent();
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   static void waitFor(Condition condition) throws Exception {
      for (int i = 0; i < 300 && !condition.holds(); i++) {
         Thread.sleep(10);
      }

      if (!condition.holds()) {
         throw new AssertionError("timed out");
      }
   }

   /** Waits until the screen is shown and has heard so. */
   static void shown(Displayable screen) throws Exception {
      waitFor(() -> current() == screen);
      Thread.sleep(100);
   }

   static void keys(GameBase screen, int... keyCodes) {
      for (int code : keyCodes) {
         screen.keyPressed(code);
      }
   }

   static void ticks(GameBase screen, int count) {
      for (int i = 0; i < count; i++) {
         screen.update();
      }
   }

   /** Paints the screen once into an image, as the phone would. */
   static void paint(GameBase screen) {
      screen.paint(Image.createImage(GameBase.WIDTH, GameBase.HEIGHT).getGraphics());
   }

   static int intField(Object owner, String name) throws Exception {
      return ((Number)field(owner, name)).intValue();
   }

   static Object field(Object owner, String name) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   /** A canvas made as the MIDlet makes it, taken through the prompt, title and cover to the menu. */
   static GameCanvas menu() throws Exception {
      start();
      // A tip left open by an earlier round would take the new canvas's keys.
      if (TipDialog.instance != null) {
         TipDialog.instance.clear();
      }

      GameCanvas canvas = new GameCanvas();
      keys(canvas, GameBase.KEY_LEFT_SOFT);
      for (int i = 0; i < 60; i++) {
         paint(canvas);
      }

      keys(canvas, GameBase.KEY_DOWN);
      return canvas;
   }

   /** The story save menu, reached through the map. */
   static GameCanvas saveMenu() throws Exception {
      GameCanvas canvas = menu();
      keys(canvas, GameBase.KEY_FIRE, GameBase.KEY_RIGHT_SOFT);
      return canvas;
   }

   /** Starts the round of the save menu's row and ticks it through loading and the scroll. */
   static GameScreen round(GameCanvas canvas, int row) throws Exception {
      for (int i = 0; i < row; i++) {
         keys(canvas, GameBase.KEY_DOWN);
      }

      keys(canvas, GameBase.KEY_FIRE);
      GameScreen screen = canvas.menu;
      shown(screen);
      for (int i = 0; i < 200 && intField(screen, "state") != 5 && intField(screen, "state") != 6; i++) {
         screen.update();
      }

      return screen;
   }

   /** Six of the strongest units on every row hold the board against any stage. */
   static void holdEveryRow(GameModel model) {
      GameModel.credits = 9999;
      for (int row = 0; row < GameModel.ROWS; row++) {
         for (int column = 6; column < GameModel.COLUMNS; column++) {
            model.tryPlace(model.getSprite(19), column, row);
         }
      }
   }

   /** The text of the tip on screen, or null when none is. */
   static String tip() throws Exception {
      return TipDialog.instance == null ? null : ((Tip)field(TipDialog.instance, "current")).text;
   }
}
