/*
 * Drives GameCanvas through the emulator with keys and paints, then reads its private fields by
 * name to check where each screen leads. The map (state 11) plays music, and its right soft key
 * stops it and opens the save list (state 10). The save list picks a slot in the
 * GameConfig.saveData object shared by all tests and starts a round. Pages open in canvas.cutscene
 * and must hand keys back to the screen that opened them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** GameCanvas's screens: the map, the save menus and the pages. */
public class ScreensTest {
   /** The billing answers paid: test code alone may open a purchase gate. */
   static void pay(GameScreen screen) {
      // Replaces the screen's billing with one that answers every item paid, so saveData must
      // already exist on that screen.
      screen.saveData.billing = new Billing() {
         public boolean pay(int item) {
            return true;
         }
      };
   }

   @Test
   public void mapLeadsToTheStorySavesWhoseRowStartsItsSlot() throws Exception {
      GameCanvas canvas = Emulator.menu();
      Emulator.keys(canvas, GameBase.KEY_FIRE);
      assertEquals(11, Emulator.intField(canvas, "state"));
      assertNotNull(Emulator.field(canvas.music, "player"));
      Emulator.paint(canvas);
      Emulator.keys(canvas, GameBase.KEY_RIGHT_SOFT);
      assertEquals(10, Emulator.intField(canvas, "state"));
      assertNull(Emulator.field(canvas.music, "player"));
      // Four entries wrap at both ends.
      Emulator.keys(canvas, GameBase.KEY_UP);
      assertEquals(3, Emulator.intField(canvas, "cursorIndex"));
      // From 3, two presses of '8' move down past the end, 3 to 0 to 1, so '8' steps like
      // KEY_DOWN.
      Emulator.keys(canvas, '8', '8');
      assertEquals(1, Emulator.intField(canvas, "cursorIndex"));
      Emulator.paint(canvas);
      // Slot data is set before the round is built; the round then shows player 5 unlocked and
      // player 6 still locked.
      GameConfig.saveData.slots[5] = 2;
      GameScreen screen = Emulator.round(canvas, 0);
      assertEquals(1, GameConfig.saveData.slot);
      assertEquals(0, Emulator.intField(screen, "mode"));
      assertEquals(1, screen.model.world);
      assertEquals(0, screen.model.stage);
      assertEquals(0, screen.model.players[5].tile.locked);
      assertEquals(1, screen.model.players[6].tile.locked);
   }

   @Test
   public void resetWritesFreshSavesThatSurviveARestart() throws Exception {
      GameCanvas canvas = Emulator.saveMenu();
      GameConfig.saveData.slot = 0;
      // Data is written and flushed first, so the checks below show that the reset replaced it.
      GameConfig.saveData.write(3, 2, 5);
      GameConfig.saveData.flush();
      Emulator.keys(canvas, GameBase.KEY_UP, GameBase.KEY_FIRE);
      assertEquals(10, Emulator.intField(canvas, "state"));
      int[] fresh = {0, 0, 0, 1, 0, 0, 1, 0, 0};
      for (int i = 0; i < fresh.length; i++) {
         assertEquals(fresh[i], GameConfig.saveData.slots[i]);
      }

      // A second SaveData under the same name stands for a restart and must read back the same
      // nine values.
      SaveData restarted = new SaveData("save", new int[13]);
      for (int i = 0; i < fresh.length; i++) {
         assertEquals(fresh[i], restarted.slots[i]);
      }
   }

   @Test
   public void modeOneMenuKeepsOrZeroesSlotThree() throws Exception {
      GameCanvas canvas = Emulator.menu();
      // A fresh screen is given the paying billing so the key sequence gets past its purchase
      // gate.
      canvas.menu = new GameScreen(canvas);
      pay(canvas.menu);
      Emulator.keys(canvas, GameBase.KEY_DOWN, GameBase.KEY_FIRE, GameBase.KEY_FIRE, GameBase.KEY_FIRE);
      assertEquals(10, Emulator.intField(canvas, "state"));
      Emulator.paint(canvas);
      Emulator.keys(canvas, GameBase.KEY_RIGHT_SOFT);
      assertEquals(1, Emulator.intField(canvas, "state"));
      Emulator.keys(canvas, GameBase.KEY_FIRE);
      // Slot 3's stored values: the kept slot takes its stage, 7, from slots[10].
      GameConfig.saveData.slots[9] = 2;
      GameConfig.saveData.slots[10] = 7;
      // The first entry goes on with slot 3 as it stands.
      GameScreen screen = Emulator.round(canvas, 0);
      assertEquals(3, GameConfig.saveData.slot);
      assertEquals(1, Emulator.intField(screen, "mode"));
      assertEquals(7, screen.model.stage);
      canvas.enterMenu();
      Emulator.keys(canvas, GameBase.KEY_FIRE);
      // The second entry starts slot 3 anew.
      screen = Emulator.round(canvas, 1);
      assertEquals(0, GameConfig.saveData.slots[9]);
      assertEquals(0, screen.model.stage);
      assertEquals(1, Emulator.intField(screen, "mode"));
   }

   @Test
   public void pagesReturnToTheScreenThatOpenedThem() throws Exception {
      GameCanvas canvas = Emulator.menu();
      // Entries 2 to 4 open pages 1 to 3; 0 passes no key, so only entry 2 needs two downs and
      // each later one needs one more.
      for (int entry = 2; entry <= 4; entry++) {
         Emulator.keys(canvas, GameBase.KEY_DOWN);
         Emulator.keys(canvas, entry == 2 ? GameBase.KEY_DOWN : 0, GameBase.KEY_FIRE);
         Emulator.shown(canvas.cutscene);
         assertEquals(entry - 1, Emulator.intField(canvas.cutscene, "page"));
         Emulator.keys(canvas.cutscene, GameBase.KEY_RIGHT_SOFT);
         Emulator.shown(canvas);
         assertEquals(1, Emulator.intField(canvas, "state"));
      }

      // The cursor is left at 4, so two downs wrap through 5 to entry 0, which opens the map;
      // right soft skips it to the save list.
      Emulator.keys(canvas, GameBase.KEY_DOWN, GameBase.KEY_DOWN, GameBase.KEY_FIRE, GameBase.KEY_RIGHT_SOFT);
      GameScreen screen = Emulator.round(canvas, 0);
      // The tutorial's first tip takes the first key.
      Emulator.keys(screen, GameBase.KEY_FIRE);
      // Pause menu items 2 and 4 open pages 4 and 5, and '5' closes a page.
      for (int item = 2; item <= 4; item += 2) {
         Emulator.keys(screen, GameBase.KEY_RIGHT_SOFT);
         for (int i = 0; i < item; i++) {
            Emulator.keys(screen, GameBase.KEY_DOWN);
         }

         Emulator.keys(screen, GameBase.KEY_FIRE);
         Emulator.shown(canvas.cutscene);
         assertEquals(item == 2 ? 4 : 5, Emulator.intField(canvas.cutscene, "page"));
         Emulator.keys(canvas.cutscene, '5');
         Emulator.shown(screen);
         // Back on the round, its pause menu is still open.
         assertTrue(screen.inMenu);
         Emulator.keys(screen, GameBase.KEY_RIGHT_SOFT);
         assertFalse(screen.inMenu);
      }
   }
}
