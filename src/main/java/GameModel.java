import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The rules of a round. Enemies walk in from the right end of the five rows; units bought with
 * credits strike the nearest enemy ahead of them in their row, and an enemy that meets a unit stops
 * to bite it. The round is won when every enemy of the stage is beaten and lost when one walks
 * off the left edge. The rules stand still while a tip, the pause menu or another screen is up.
 */
public final class GameModel {
   public static final int ROWS = 5;
   public static final int COLUMNS = 12;
   public static final int CELL = 36;
   public static final int TOP = 30;
   /** Ticks between two strikes of one unit or enemy. */
   public static final int RATE = 10;
   /** The units earned from the start; each won round of the story earns the next. */
   private static final int FIRST_EARNED = 4;
   private static final int UNITS = 20;

   public static int credits = 100;
   /** The cells the tutorial points at, as row * COLUMNS + column. */
   public static Hashtable hintMap = new Hashtable(1);
   public GameScreen screen;
   public int world;
   public int stage;
   public Sprite[] players;
   /** The unit the last won round earned, which the result shows. */
   public int playerIndex = 0;
   public Vector placed = new Vector(10);
   public String info;
   public Sprite[][] grid = new Sprite[ROWS][COLUMNS];
   Vector units = new Vector(8);
   Vector enemies = new Vector(8);
   Vector drops = new Vector(5);
   private int mode;
   private int earned;
   private Tile[] kinds;
   private Vector stageTiles = new Vector(3);
   private int tick;
   private int infoTimer;
   private int total;
   private int gap;
   private int spawned;
   private int defeated;

   /** Sets up the round of world and stage with the units earned so far. */
   public final void init(int mode, int world, int stage, int earned) {
      this.mode = mode;
      this.world = world;
      this.stage = stage;
      this.earned = earned;
      this.kinds = new Tile[Tile.ENEMY + 8];
      this.players = new Sprite[UNITS];
      for (int i = 0; i < UNITS; i++) {
         this.players[i] = this.getSprite(i);
         this.players[i].tile.locked = i < FIRST_EARNED + earned ? 0 : 1;
      }

      this.placed.removeAllElements();
      this.stageTiles.removeAllElements();
   }

   /** Clears the board of the last round's units, enemies and drops. */
   public final void clearBoard() {
      this.units.removeAllElements();
      this.enemies.removeAllElements();
      this.drops.removeAllElements();
      this.grid = new Sprite[ROWS][COLUMNS];
   }

   /** Forgets the last round's counts, message and hints. */
   public final void resetCounts() {
      this.tick = 0;
      this.spawned = 0;
      this.defeated = 0;
      this.info = null;
      hintMap.clear();
   }

   /**
    * Starts the clock: the stage sends 4 enemies, and 2 more for each world and stage, one every
    * 60 ticks, 3 sooner for each world and stage but never closer than 20.
    */
   public final void start() {
      this.total = 4 + 2 * this.world + 2 * this.stage;
      this.gap = Math.max(20, 60 - 3 * (this.world + this.stage));
      if (this.stageTiles.size() == 0) {
         // The first world has no enemy list; its enemies are the first kind, one a row.
         Tile first = this.createTile(Tile.ENEMY);
         first.order = 2;
      }

      if (this.mode == 0 && this.world == 0 && this.stage == 0) {
         hintMap.put(new Integer(3 * COLUMNS + 2), Boolean.TRUE);
      }
   }

   public final Tile createTile(int id) {
      Tile tile = new Tile(id);
      tile.info = this.lookupTile(id);
      if (id >= Tile.ENEMY) {
         // The list is made anew each time the board scrolls out; an entry replaces its old self.
         for (int i = this.stageTiles.size() - 1; i >= 0; i--) {
            if (((Tile)this.stageTiles.elementAt(i)).id == id) {
               this.stageTiles.removeElementAt(i);
            }
         }

         this.stageTiles.addElement(tile);
      }

      return tile;
   }

   public final Tile lookupTile(int id) {
      if (this.kinds[id] == null) {
         this.kinds[id] = new Tile(id);
      }

      return this.kinds[id];
   }

   public final Sprite getSprite(int id) {
      Sprite sprite = new Sprite(this.lookupTile(id));
      sprite.model = this;
      return sprite;
   }

   public final Sprite spriteAt(int i) {
      return this.players[i];
   }

   /** Puts unit i of the grid into the next slot, once, while an open slot is free. */
   public final void pickTile(int i) {
      if (!this.picked(i) && this.placed.size() < Math.min(10, this.screen.saveData.get(5))) {
         this.placed.addElement(this.getSprite(i));
      }
   }

   private boolean picked(int id) {
      for (int slot = 0; slot < this.placed.size(); slot++) {
         if (((Sprite)this.placed.elementAt(slot)).tile.id == id) {
            return true;
         }
      }

      return false;
   }

   /** Empties slot i, giving its unit back to the grid. */
   public final void unlockSlot(int i) {
      if (i < this.placed.size()) {
         this.placed.removeElementAt(i);
      }
   }

   /** The unit id of slot i when it may be taken now, or -1 when it is locked or too dear. */
   public final int findAt(int i) {
      Tile tile = ((Sprite)this.placed.elementAt(i)).tile;
      if ((tile.locked == 0 || GameFlags.bonusOn) && tile.value <= credits) {
         return tile.id;
      }

      return -1;
   }

   /** Places the unit on a free cell and spends its price; false when it cannot. */
   public final boolean tryPlace(Sprite sprite, int column, int row) {
      if (this.grid[row][column] != null || sprite.tile.value > credits) {
         return false;
      }

      credits -= sprite.tile.value;
      sprite.setPosition(column * CELL, TOP + row * CELL);
      this.grid[row][column] = sprite;
      this.units.addElement(sprite);
      hintMap.clear();
      return true;
   }

   private boolean standsStill() {
      return GameConfig.paused || GameConfig.tipActive || this.screen.inMenu || GameConfig.outcome != 0;
   }

   /** One tick of the rules. */
   public final void advance() {
      if (this.standsStill()) {
         return;
      }

      this.tick++;
      if (this.tick % 20 == 0) {
         credits += 5;
      }

      this.spawn();
      for (int i = 0; i < this.units.size(); i++) {
         this.strike((Sprite)this.units.elementAt(i));
      }

      this.sweep();
      for (int i = this.enemies.size() - 1; i >= 0; i--) {
         Sprite enemy = (Sprite)this.enemies.elementAt(i);
         if (enemy.hp <= 0) {
            this.enemies.removeElementAt(i);
            this.defeated++;
            credits += enemy.tile.value;
         } else {
            this.walk(enemy);
            if (enemy.x < 0) {
               GameConfig.outcome = 3;
               this.screen.playFailMusic();
               return;
            }
         }
      }
   }

   private void spawn() {
      if (this.spawned < this.total) {
         // Each list entry's key holds its arrivals back a few ticks.
         Tile tile = (Tile)this.stageTiles.elementAt(this.spawned % this.stageTiles.size());
         if (this.tick >= 20 + this.spawned * this.gap + tile.shuffleKey % 10) {
            Sprite enemy = this.getSprite(tile.id);
            // Each entry starts on its own row and moves one row down with every round of the list.
            int row = (tile.order + this.spawned / this.stageTiles.size()) % ROWS;
            enemy.setPosition(COLUMNS * CELL, TOP + row * CELL);
            this.enemies.addElement(enemy);
            this.spawned++;
            if (this.spawned == this.total) {
               this.info = "最后一波!";
               this.infoTimer = 30;
            }
         }
      }
   }

   /** A unit strikes the nearest enemy within its reach ahead in its row. */
   private void strike(Sprite unit) {
      if (this.tick - unit.timer < RATE) {
         return;
      }

      Sprite target = null;
      for (int i = 0; i < this.enemies.size(); i++) {
         Sprite enemy = (Sprite)this.enemies.elementAt(i);
         int ahead = enemy.x - unit.x;
         if (enemy.y == unit.y && ahead >= 0 && ahead < (unit.tile.reach + 1) * CELL && (target == null || enemy.x < target.x)) {
            target = enemy;
         }
      }

      if (target != null) {
         int id = unit.tile.id;
         // The strong units hit twice as hard once they are bought.
         target.hp -= GameScreen.hardMode && (id == 1 || id == 7 || id == 17) ? unit.tile.attack * 2 : unit.tile.attack;
         target.flash = 2;
         unit.timer = this.tick;
      }
   }

   /** Drops run right along their rows and beat every enemy they reach. */
   private void sweep() {
      for (int i = this.drops.size() - 1; i >= 0; i--) {
         Sprite drop = (Sprite)this.drops.elementAt(i);
         drop.x += 12;
         for (int j = 0; j < this.enemies.size(); j++) {
            Sprite enemy = (Sprite)this.enemies.elementAt(j);
            if (enemy.y == drop.y && enemy.x <= drop.x + CELL) {
               enemy.hp = 0;
            }
         }

         if (drop.x >= COLUMNS * CELL) {
            this.drops.removeElementAt(i);
         }
      }
   }

   /** An enemy walks left until a unit stands in the cell it reaches, which it bites instead. */
   private void walk(Sprite enemy) {
      int column = enemy.x / CELL;
      Sprite unit = column < COLUMNS && enemy.x >= 0 ? this.grid[(enemy.y - TOP) / CELL][column] : null;
      if (unit == null) {
         enemy.x -= enemy.tile.reach;
      } else if (this.tick - enemy.timer >= RATE) {
         enemy.timer = this.tick;
         unit.hp -= enemy.tile.attack;
         unit.flash = 2;
         if (unit.hp <= 0) {
            this.grid[(unit.y - TOP) / CELL][column] = null;
            this.units.removeElement(unit);
         }
      }
   }

   /** Lets the hit flashes and the message fade. */
   public final void animate() {
      if (this.standsStill()) {
         return;
      }

      if (this.infoTimer > 0 && --this.infoTimer == 0) {
         this.info = null;
      }

      this.fade(this.units);
      this.fade(this.enemies);
   }

   private void fade(Vector sprites) {
      for (int i = 0; i < sprites.size(); i++) {
         Sprite sprite = (Sprite)sprites.elementAt(i);
         if (sprite.flash > 0) {
            sprite.flash--;
         }
      }
   }

   /**
    * How far the stage has come, 0 to 100, full when its last enemy is due. It grows by less
    * than one a tick, so the charge it feeds stops at exactly 10.
    */
   public final int getProgress() {
      return this.total == 0 ? 0 : Math.min(100, this.tick * 100 / (20 + (this.total - 1) * this.gap));
   }

   /** 0 while the round goes on or is lost; 1 a story stage won, 2 a mode-1 stage, 100 the last stage. */
   public final int checkResult() {
      if (GameConfig.outcome == 3 || this.total == 0 || this.defeated < this.total) {
         return 0;
      }

      if (this.mode == 1) {
         return 2;
      }

      return this.world == 4 && this.stage == 4 ? 100 : 1;
   }

   /** Keeps a won round: the save moves on to the next stage and the next unit is earned. */
   public final void finish() {
      int result = this.checkResult();
      if (result == 0 || result == 100) {
         return;
      }

      int nextWorld = this.world;
      int nextStage = this.stage + 1;
      if (this.mode == 1) {
         // Mode 1 goes on without end; every five stages count as one world, up to world 4.
         nextWorld = Math.min(4, nextStage / 5);
         SaveData save = GameConfig.saveData;
         save.slots[12] = Math.max(save.slots[12], nextWorld);
      } else if (this.world == 0 ? nextStage > 1 : nextStage > 4) {
         // The first world has two stages, the others five.
         nextWorld++;
         nextStage = 0;
      }

      if (FIRST_EARNED + this.earned < UNITS) {
         this.playerIndex = FIRST_EARNED + this.earned;
         this.earned++;
      }

      GameConfig.saveData.write(nextWorld, nextStage, this.earned);
      GameConfig.saveData.flush();
   }

   /** The 5 by 4 grid of units to pick from; picked units are greyed and cursor is framed. */
   public final void drawGrid(Graphics graphics, int x, int y, int cursor) {
      for (int i = 0; i < UNITS; i++) {
         int cellX = x + i % 5 * CELL;
         int cellY = y + i / 5 * 40;
         this.players[i].draw(graphics, cellX, cellY);
         if (this.picked(i)) {
            Sprite.drawOverlay(graphics, cellX, cellY);
         }

         if (i == cursor) {
            graphics.setColor(0xFFFF00);
            graphics.drawRect(cellX - 2, cellY - 2, Sprite.SIZE + 3, Sprite.SIZE + 3);
         }
      }
   }

   public static void drawSpriteInfo(Graphics graphics, int x, int y, Sprite sprite) {
      sprite.draw(graphics, x, y);
      Tile tile = sprite.tile.info;
      drawLines(graphics, x + 45, y, new String[]{"价格 " + tile.value, "生命 " + tile.hp, "攻击 " + tile.attack, "射程 " + tile.reach});
   }

   public static void drawTileInfo(Graphics graphics, int x, int y, Tile tile) {
      new Sprite(tile).draw(graphics, x, y);
      drawLines(graphics, x + 45, y, new String[]{"生命 " + tile.hp, "攻击 " + tile.attack, "速度 " + tile.reach, "奖励 " + tile.value});
   }

   private static void drawLines(Graphics graphics, int x, int y, String[] lines) {
      graphics.setColor(0xFFFFFF);
      graphics.setFont(Fonts.font);
      for (int i = 0; i < lines.length; i++) {
         graphics.drawString(lines[i], x, y + i * (Fonts.font.getHeight() + 2), 20);
      }
   }
}
