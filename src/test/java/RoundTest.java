/*
 * Plays whole rounds in the emulator: each test reaches a GameScreen through the save menu, sends
 * it keys and calls update or paint itself in place of the game loop, reading private fields by
 * reflection. The states waited for are 15 while loading, 6 the selection screen and 5 play;
 * GameConfig.outcome reads 2 on a win, 3 on a loss and 4 after the last stage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The round as GameCanvas starts it: loading, selection, play, results, tutorial, pause menu. */
public class RoundTest {
   private static int state(GameScreen screen) throws Exception {
      return Emulator.intField(screen, "state");
   }

   /** Ticks the round until it reaches the state, as the loop would. */
   private static void tickTo(GameScreen screen, int state) throws Exception {
      // At most 3000 ticks, so a round that never gets there fails on the assertion below instead
      // of hanging.
      for (int i = 0; i < 3000 && state(screen) != state; i++) {
         screen.update();
      }

      assertEquals(state, state(screen));
   }

   /** The round of story slot 1 set to world and stage, started from the save menu. */
   static GameScreen story(int world, int stage) throws Exception {
      // Save slot 1 is overwritten once the save menu is up, so row 1 starts this world and stage
      // with nothing earned.
      GameCanvas canvas = Emulator.saveMenu();
      GameConfig.saveData.slot = 1;
      GameConfig.saveData.write(world, stage, 0);
      return Emulator.round(canvas, 1);
   }

   @Test
   public void roundLoadsScrollsAndFirstWorldPicksItsOwnUnits() throws Exception {
      GameCanvas canvas = Emulator.saveMenu();
      Emulator.keys(canvas, GameBase.KEY_FIRE);
      GameScreen screen = canvas.menu;
      Emulator.shown(screen);
      assertEquals(15, state(screen));
      screen.update();
      assertTrue(TipDialog.instance.isShowing(2));
      Emulator.paint(screen);
      // Once the round reaches state 4 the loading tip is gone and no tip holds the rules.
      tickTo(screen, 4);
      assertNull(TipDialog.instance);
      assertFalse(GameConfig.tipActive);
      Emulator.paint(screen);
      tickTo(screen, 5);
      assertFalse(BoardRenderer.hasLeft());
      // This round skips the selection and reaches play with one unit already in the slots.
      assertEquals(1, screen.model.placed.size());
      // Every other round stops at the selection screen.
      assertEquals(6, state(story(1, 1)));
   }

   @Test
   public void selectionPicksUnitsShowsDetailsAndStarts() throws Exception {
      GameScreen screen = story(1, 1);
      Emulator.paint(screen);
      // The cursor starts on grid cell 2; right and down move it to cell 8.
      Emulator.keys(screen, GameBase.KEY_LEFT_SOFT, '6', GameBase.KEY_DOWN, '5');
      // The left soft key and '5' both pick the cell under the cursor, so cells 2 and 8 fill the
      // first two slots in order.
      assertEquals(2, screen.model.placed.size());
      assertEquals(8, ((Sprite)screen.model.placed.elementAt(1)).tile.id);
      Emulator.keys(screen, GameBase.KEY_FIRE);
      assertSame(screen.model.spriteAt(8), Emulator.field(screen, "hoverSprite"));
      Emulator.paint(screen);
      Emulator.keys(screen, GameBase.KEY_RIGHT_SOFT, GameBase.keyRight, GameBase.keyRight, GameBase.KEY_FIRE);
      assertNull(Emulator.field(screen, "hoverSprite"));
      // Two steps right in the enemy list show tile 21 with no sprite; world 1 stage 1 lists
      // enemies 20 and 21.
      assertEquals(21, ((Tile)Emulator.field(screen, "hoverItem")).id);
      Emulator.paint(screen);
      // Row 4 holds only the slot columns 6 and 7, and steps wrap between them.
      Emulator.keys(screen, GameBase.KEY_RIGHT_SOFT, GameBase.keyRight, GameBase.KEY_UP, GameBase.KEY_UP, GameBase.keyRight, GameBase.keyRight);
      assertEquals(4, Emulator.intField(screen, "cursorRow"));
      assertEquals(6, Emulator.intField(screen, "cursorCol"));
      Emulator.keys(screen, GameBase.keyLeft);
      assertEquals(7, Emulator.intField(screen, "cursorCol"));
      Emulator.keys(screen, '*');
      tickTo(screen, 5);
   }

   @Test
   public void playTakesPlacesAndLetsGoOfUnitsAndFiresTheDrop() throws Exception {
      GameScreen screen = story(0, 1);
      Emulator.keys(screen, GameBase.KEY_FIRE);
      Emulator.holdEveryRow(screen.model);
      GameModel.credits = 100;
      screen.model.pickTile(2);
      screen.model.pickTile(3);
      // The highlighted slot is the one taken: row 1, column 1 is slot 3.
      Emulator.keys(screen, GameBase.KEY_DOWN, GameBase.KEY_LEFT_SOFT);
      assertEquals(3, screen.selectedSprite.tile.id);
      Emulator.keys(screen, '#');
      assertNull(screen.selectedSprite);
      Emulator.keys(screen, GameBase.KEY_UP, '4', GameBase.KEY_FIRE, GameBase.keyRight, '8');
      assertEquals(0, screen.selectedSprite.tile.id);
      Emulator.paint(screen);
      Emulator.keys(screen, '5');
      assertNotNull(screen.model.grid[4][3]);
      // Unit 0 costs 25 + 0 * 10 + 0 * 15 = 25, so 100 credits fall to 75; grid is indexed row
      // first, so the cell above is row 4, column 3.
      assertEquals(75, GameModel.credits);
      Emulator.keys(screen, '3');
      assertTrue(BoardRenderer.hasLeft());
      Emulator.keys(screen, '1');
      assertFalse(BoardRenderer.hasLeft());
      for (int i = 0; i < 3000 && Emulator.intField(screen, "countdown") < 10; i++) {
         screen.update();
      }

      assertTrue(screen.model.getProgress() >= 40);
      Emulator.paint(screen);
      Emulator.keys(screen, '*');
      Emulator.ticks(screen, 24);
      assertEquals(0, Emulator.intField(screen, "countdown"));
      // One drop on each of the five rows.
      assertEquals(5, screen.model.drops.size());
   }

   @Test
   public void wonRoundSavesAndStartsTheNextStage() throws Exception {
      GameScreen screen = story(0, 1);
      Emulator.keys(screen, GameBase.KEY_FIRE);
      Emulator.holdEveryRow(screen.model);
      for (int i = 0; i < 3000 && GameConfig.outcome == 0; i++) {
         screen.update();
      }

      assertEquals(2, GameConfig.outcome);
      assertEquals("19", Emulator.tip());
      // The win saved world 1, stage 0 with 1 unit earned as the slot's next start.
      assertArrayEquals(new int[]{1, 0, 1}, GameConfig.saveData.next());
      Emulator.keys(screen, GameBase.KEY_FIRE);
      Emulator.paint(screen);
      Emulator.keys(screen, GameBase.KEY_LEFT_SOFT);
      tickTo(screen, 6);
      assertEquals(1, screen.model.world);
   }

   @Test
   public void lostRoundPlaysTheFailTrackAndGoesBack() throws Exception {
      GameScreen screen = story(0, 1);
      Emulator.keys(screen, GameBase.KEY_FIRE);
      // Without holdEveryRow nothing holds the rows, and the round ends on outcome 3, a loss.
      for (int i = 0; i < 3000 && GameConfig.outcome == 0; i++) {
         screen.update();
      }

      assertEquals(3, GameConfig.outcome);
      // A player is left only when a track started, since play leaves none while the sound is off.
      assertNotNull(Emulator.field(screen.music, "player"));
      Emulator.paint(screen);
      Emulator.keys(screen, '5');
      Emulator.shown(screen.app);
   }

   @Test
   public void lastStageEndsTheGame() throws Exception {
      // World 4 stage 4 plays Tile.layouts[3][4], enemies 25, 26 and 27, the last list.
      GameScreen screen = story(4, 4);
      Emulator.keys(screen, GameBase.KEY_LEFT_SOFT, '*');
      tickTo(screen, 5);
      Emulator.holdEveryRow(screen.model);
      for (int i = 0; i < 3000 && GameConfig.outcome == 0; i++) {
         screen.update();
      }

      // Outcome 4 ends the story: the soft key goes back to the app screen, not on to a stage.
      assertEquals(4, GameConfig.outcome);
      Emulator.paint(screen);
      Emulator.keys(screen, GameBase.KEY_LEFT_SOFT);
      Emulator.shown(screen.app);
   }

   @Test
   public void tutorialTipsFollowThePlayer() throws Exception {
      // Row 0 is the tutorial: each key step below closes one tip and raises the next, texts 0 to
      // 4, and tipActive stays set until the last closes.
      GameScreen screen = Emulator.round(Emulator.saveMenu(), 0);
      assertEquals("0", Emulator.tip());
      assertTrue(GameConfig.tipActive);
      Emulator.keys(screen, GameBase.KEY_FIRE, GameBase.keyLeft);
      assertEquals("1", Emulator.tip());
      Emulator.keys(screen, '5', GameBase.KEY_FIRE);
      assertEquals("2", Emulator.tip());
      Emulator.keys(screen, GameBase.KEY_LEFT_SOFT, GameBase.KEY_FIRE);
      assertEquals("3", Emulator.tip());
      Emulator.keys(screen, GameBase.KEY_FIRE, GameBase.KEY_FIRE);
      assertEquals("4", Emulator.tip());
      Emulator.keys(screen, '5');
      assertNull(Emulator.tip());
      assertFalse(GameConfig.tipActive);
   }

   @Test
   public void pauseMenuHoldsTheRoundAndDoesEachItem() throws Exception {
      GameScreen screen = story(0, 1);
      Emulator.keys(screen, GameBase.KEY_FIRE, GameBase.KEY_RIGHT_SOFT);
      assertTrue(GameConfig.paused);
      Emulator.paint(screen);
      int credits = GameModel.credits;
      // Forty paused ticks leave credits untouched, so the rules did not run.
      Emulator.ticks(screen, 40);
      assertEquals(credits, GameModel.credits);
      // Four steps up reach the sound entry; '5' turns the shared sound setting off.
      Emulator.keys(screen, GameBase.KEY_UP, GameBase.KEY_UP, GameBase.KEY_UP, GameBase.KEY_UP, '5');
      assertFalse(MusicPlayer.isOn());
      // '5' turns it back on; two steps up is the entry that reloads the round into state 15.
      Emulator.keys(screen, '5', GameBase.KEY_UP, GameBase.KEY_UP, '5');
      assertTrue(MusicPlayer.isOn());
      assertEquals(15, state(screen));
      assertFalse(screen.inMenu);
      tickTo(screen, 5);
      Emulator.keys(screen, GameBase.KEY_FIRE, GameBase.KEY_RIGHT_SOFT, GameBase.KEY_FIRE);
      assertFalse(screen.inMenu);
      assertFalse(GameConfig.paused);
      Emulator.keys(screen, GameBase.KEY_RIGHT_SOFT, GameBase.KEY_UP, GameBase.KEY_UP, GameBase.KEY_FIRE);
      Emulator.shown(screen.app);
      assertEquals(1, Emulator.intField(screen.app, "state"));
   }
}
