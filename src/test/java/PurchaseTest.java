import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The purchase gates: shut while the billing answers unpaid, open once a test pays. */
public class PurchaseTest {
   @Before
   public void unpaid() throws Exception {
      Emulator.start();
      GameScreen.hardMode = false;
      try {
         RecordStore.deleteRecordStore("buy");
      } catch (Exception e) {
         // Nothing was bought yet.
      }
   }

   private static GameScreen selection(int world, int stage) throws Exception {
      GameCanvas canvas = Emulator.saveMenu();
      GameConfig.saveData.slot = 1;
      GameConfig.saveData.write(world, stage, 0);
      canvas.menu = new GameScreen(canvas);
      return canvas.menu;
   }

   private static int state(GameBase screen) throws Exception {
      return Emulator.intField(screen, "state");
   }

   /** The colour the slot column shows where slot i's lock mark goes. */
   private static int lockPixel(GameScreen screen, int slot) {
      Image image = Image.createImage(GameBase.WIDTH, GameBase.HEIGHT);
      screen.paint(image.getGraphics());
      int[] pixel = new int[1];
      image.getRGB(pixel, 0, 1, 243 + slot % 2 * 39 + 8, 10 + slot / 2 * 41 + 8, 1, 1);
      return pixel[0] & 0xFFFFFF;
   }

   @Test
   public void unpaidGatesStayShutAndTheGameGoesOn() throws Exception {
      GameCanvas canvas = Emulator.menu();
      Emulator.keys(canvas, GameBase.KEY_DOWN, GameBase.KEY_FIRE, GameBase.KEY_FIRE, GameBase.KEY_FIRE);
      assertEquals(1, state(canvas));
      assertEquals(0, canvas.menu.saveData.get(1));
      GameScreen screen = RoundTest.story(1, 0);
      Emulator.keys(screen, GameBase.KEY_LEFT_SOFT, '*', '*', '*', '*');
      assertEquals(6, state(screen));
      assertEquals(0, screen.saveData.get(0));
      // Slot 5, past the five open ones, keeps its lock: left from grid column 2 wraps to the slots.
      Emulator.keys(screen, GameBase.keyLeft, GameBase.keyLeft, GameBase.keyLeft, GameBase.KEY_DOWN, GameBase.KEY_DOWN, GameBase.KEY_LEFT_SOFT);
      assertEquals(5, screen.saveData.get(5));
      assertEquals(0x909090, lockPixel(screen, 5));
      // The round goes on: the selection still picks units.
      Emulator.keys(screen, GameBase.keyRight, GameBase.KEY_LEFT_SOFT);
      assertEquals(2, screen.model.placed.size());
   }

   @Test
   public void paidCountsOpenTheirGatesAndSurviveARestart() throws Exception {
      GameScreen screen = RoundTest.story(1, 0);
      ScreensTest.pay(screen);
      // Slot 5 opens.
      Emulator.keys(screen, GameBase.keyLeft, GameBase.keyLeft, GameBase.keyLeft, GameBase.KEY_DOWN, GameBase.KEY_DOWN, GameBase.KEY_LEFT_SOFT);
      assertEquals(6, screen.saveData.get(5));
      assertTrue(lockPixel(screen, 5) != 0x909090);
      assertEquals(0x909090, lockPixel(screen, 6));
      assertEquals(6, new SaveData2(screen).get(5));
      // The strong units of grid cells 1, 7 and 17 are bought on the second pick.
      Emulator.keys(screen, GameBase.KEY_UP, GameBase.KEY_UP, GameBase.keyRight, GameBase.keyRight, GameBase.KEY_LEFT_SOFT);
      assertFalse(GameScreen.hardMode);
      Emulator.keys(screen, GameBase.KEY_LEFT_SOFT);
      assertTrue(GameScreen.hardMode);
      // World 1 stage 0 starts once three presses of the start key are paid.
      Emulator.keys(screen, '*', '*', '*');
      assertEquals(6, state(screen));
      assertEquals(3, screen.saveData.get(0));
      Emulator.keys(screen, '*');
      assertEquals(4, state(screen));
   }

   @Test
   public void paidDropAndCreditsTakeEffectOnce() throws Exception {
      GameScreen screen = selection(1, 1);
      ScreensTest.pay(screen);
      screen.saveData.store.setValue(4, 1);
      screen.setMode(0);
      screen.start();
      Emulator.shown(screen);
      for (int i = 0; i < 200 && state(screen) != 6; i++) {
         screen.update();
      }

      assertEquals(9999, GameModel.credits);
      assertTrue(screen.showAll);
      assertEquals(0, screen.saveData.get(3));
      Emulator.keys(screen, GameBase.KEY_LEFT_SOFT, '*');
      for (int i = 0; i < 3000 && Emulator.intField(screen, "countdown") < 10; i++) {
         screen.update();
      }

      Emulator.keys(screen, '*');
      assertEquals(24, Emulator.intField(screen, "delayFrames"));
      assertEquals(0, screen.saveData.get(2));
   }
}
