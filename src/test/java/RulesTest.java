/*
 * Checks GameModel's rules without keys or painting: setUp puts back the statics that any earlier
 * test may have changed and ties a fresh model to a new GameScreen, and each test builds its round
 * by hand and steps it with advance.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules of a round: placing, paying, the drop, winning, losing and standing still. */
public class RulesTest {
   private GameModel model;

   @Before
   public void setUp() throws Exception {
      GameScreen screen = new GameScreen(Emulator.start());
      GameConfig.paused = false;
      GameConfig.tipActive = false;
      GameConfig.outcome = 0;
      GameConfig.saveData.slot = 0;
      GameFlags.bonusOn = false;
      GameScreen.hardMode = false;
      GameModel.credits = 100;
      this.model = new GameModel();
      this.model.screen = screen;
   }

   /** Builds the round the way GameScreen does: init, release, the enemy list, start. */
   private void round(int mode, int world, int stage, int earned) {
      this.model.init(mode, world, stage, earned);
      this.model.clearBoard();
      this.model.resetCounts();
      // World 0 gets no list; mode 1 always reads world 4's lists, so round(1, 0, 4, 0) plays
      // layouts[3][4], enemies 25, 26 and 27.
      if (world > 0) {
         int[] layout = Tile.layouts[mode == 1 ? 3 : world - 1][stage % 5];
         for (int i = 0; i < layout.length; i++) {
            this.model.createTile(layout[i]).order = i;
         }
      }

      this.model.start();
   }

   private void play() {
      // Stops on a result, an outcome or 3000 steps, so a round that never ends still returns.
      for (int i = 0; i < 3000 && this.model.checkResult() == 0 && GameConfig.outcome == 0; i++) {
         this.model.advance();
      }
   }

   @Test
   public void placingSpendsThePriceOnAFreeCellOnly() {
      this.round(0, 1, 0, 0);
      this.model.pickTile(0);
      // The second pick of unit 0 adds nothing, so the slots hold units 0 and 12.
      this.model.pickTile(0);
      this.model.pickTile(12);
      assertEquals(2, this.model.placed.size());
      assertEquals(0, this.model.findAt(0));
      // Unit 12 is not earned yet: it sits in its slot but cannot be taken, unless the bonus is on.
      assertEquals(-1, this.model.findAt(1));
      GameFlags.bonusOn = true;
      assertEquals(12, this.model.findAt(1));
      Sprite unit = this.model.getSprite(0);
      assertTrue(this.model.tryPlace(unit, 2, 3));
      // Unit 0 costs 25 + 0 * 10 + 0 * 15 = 25, so 100 credits fall to 75.
      assertEquals(75, GameModel.credits);
      assertSame(unit, this.model.grid[3][2]);
      assertFalse(this.model.tryPlace(this.model.getSprite(0), 2, 3));
      GameModel.credits = 20;
      // At 20 credits the 25-credit unit can neither be taken nor placed, and nothing is charged.
      assertEquals(-1, this.model.findAt(0));
      assertFalse(this.model.tryPlace(this.model.getSprite(0), 3, 3));
      assertEquals(20, GameModel.credits);
      this.model.unlockSlot(0);
      assertEquals(12, ((Sprite)this.model.placed.elementAt(0)).tile.id);
   }

   @Test
   public void beatingEveryEnemyWinsAndSavesTheNextStage() {
      GameConfig.saveData.write(1, 4, 2);
      this.round(0, 1, 4, 2);
      Emulator.holdEveryRow(this.model);
      this.play();
      assertEquals(1, this.model.checkResult());
      assertEquals(100, this.model.getProgress());
      this.model.finish();
      int[] next = GameConfig.saveData.next();
      // Stage 4 is world 1's last, so the next start is world 2, stage 0, with earned up from 2 to
      // 3.
      assertArrayEquals(new int[]{2, 0, 3}, next);
      assertEquals(6, this.model.playerIndex);
   }

   @Test
   public void lastStageEndsTheGameAndModeOneGoesOn() {
      this.round(0, 4, 4, 0);
      Emulator.holdEveryRow(this.model);
      this.play();
      // The story's last stage gives 100 in place of 1.
      assertEquals(100, this.model.checkResult());
      GameConfig.saveData.slot = 3;
      GameConfig.saveData.slots[12] = 0;
      this.round(1, 0, 4, 0);
      Emulator.holdEveryRow(this.model);
      this.play();
      assertEquals(2, this.model.checkResult());
      this.model.finish();
      // A mode-1 win gives 2; finish saves {1, 5, 1} in slot 3 and raises its best world, value
      // 12, from 0 to 1.
      assertArrayEquals(new int[]{1, 5, 1}, GameConfig.saveData.next());
      assertEquals(1, GameConfig.saveData.slots[12]);
   }

   @Test
   public void anEnemyPastTheLeftEdgeLosesTheRound() {
      this.round(0, 0, 0, 0);
      // A unit with one point of health left is bitten away on the way.
      assertTrue(this.model.tryPlace(this.model.getSprite(2), 0, 2));
      this.model.grid[2][0].hp = 1;
      this.play();
      assertEquals(3, GameConfig.outcome);
      // The loss shows in outcome 3 while checkResult stays 0, and the unit's cell is emptied.
      assertEquals(0, this.model.checkResult());
      assertNull(this.model.grid[2][0]);
   }

   @Test
   public void dropSweepsItsRowOnly() {
      this.round(0, 1, 1, 0);
      for (int i = 0; i < 200; i++) {
         this.model.advance();
      }

      Sprite first = (Sprite)this.model.enemies.elementAt(0);
      Sprite drop = this.model.getSprite(13);
      // x 0 is the board's left edge, so the drop runs the enemy's whole row.
      drop.setPosition(0, first.y);
      Sprite.drop(drop);
      for (int i = 0; i < 40; i++) {
         this.model.advance();
      }

      // Within 40 steps the drop is gone from the list and its kills have raised the progress.
      assertTrue(this.model.drops.isEmpty());
      for (int i = 0; i < this.model.enemies.size(); i++) {
         assertTrue(((Sprite)this.model.enemies.elementAt(i)).y != first.y);
      }

      assertTrue(this.model.getProgress() > 0);
   }

   @Test
   public void rulesStandStillWhilePausedOrATipOrTheMenuIsUp() {
      this.round(0, 1, 0, 0);
      for (int i = 0; i < 40; i++) {
         this.model.advance();
      }

      Sprite enemy = (Sprite)this.model.enemies.elementAt(0);
      int x = enemy.x;
      // Each of the three holds alone must stop the step: the pause, an open tip, the menu.
      GameConfig.paused = true;
      this.model.advance();
      GameConfig.paused = false;
      GameConfig.tipActive = true;
      this.model.advance();
      GameConfig.tipActive = false;
      this.model.screen.inMenu = true;
      this.model.advance();
      assertEquals(x, enemy.x);
      this.model.screen.inMenu = false;
      this.model.advance();
      assertTrue(enemy.x < x);
   }

   @Test
   public void strongUnitsHitTwiceAsHardOnceBought() {
      int[] hp = new int[2];
      for (int bought = 0; bought < 2; bought++) {
         GameScreen.hardMode = bought == 1;
         this.round(0, 1, 0, 0);
         // Unit 1 reaches 5 - 1 % 3 * 2 = 3 cells with attack 4, and a fresh unit's timer of -RATE
         // lets it strike at once.
         assertTrue(this.model.tryPlace(this.model.getSprite(1), 8, 2));
         for (int i = 0; i < 300 && this.model.enemies.isEmpty(); i++) {
            this.model.advance();
         }

         Sprite enemy = (Sprite)this.model.enemies.elementAt(0);
         // x CELL * 9 and the unit's y set the enemy on row 2, within that reach.
         enemy.setPosition(GameModel.CELL * 9, this.model.grid[2][8].y);
         this.model.advance();
         hp[bought] = enemy.tile.hp - enemy.hp;
      }

      // One step's damage doubles once hardMode is on, and it must not be zero.
      assertEquals(2 * hp[0], hp[1]);
      assertTrue(hp[0] > 0);
   }
}
