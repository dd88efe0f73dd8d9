/**
 * A kind of unit or enemy with its numbers. Ids 0 to 19 are the units of the selection grid, with
 * value their price; ids 20 and up are the enemies, with value the credits a kill pays.
 */
public final class Tile {
   public static final int ENEMY = 20;
   /** The enemies of each stage of worlds 1 to 4; mode 1 plays the lists of world 4 in turn. */
   public static int[][][] layouts = {
      {{20}, {20, 21}, {20, 21}, {21, 22}, {20, 21, 22}},
      {{20, 22}, {21, 22, 23}, {22, 23}, {20, 23, 24}, {21, 23, 24}},
      {{22, 24}, {23, 24, 25}, {24, 25}, {22, 25, 26}, {23, 25, 26}},
      {{24, 26}, {25, 26, 27}, {26, 27}, {24, 26, 27}, {25, 26, 27}}
   };
   public int id;
   public int value;
   /** 1 while the unit is not yet earned: it may be picked but not used. */
   public int locked = 0;
   /** The kind this tile was made from, whose numbers the detail panel shows. */
   public Tile info;
   /** For an enemy list entry: a random key that staggers its arrivals, and its first row. */
   public int shuffleKey;
   public int order;
   public int hp;
   public int attack;
   /** Units: cells they reach to the right. Enemies: pixels they walk a tick. */
   public int reach;

   public Tile(int id) {
      this.id = id;
      this.info = this;
      if (id < ENEMY) {
         // Each row of the grid is a tier: later tiers cost more and last longer, and each column
         // trades range for strength.
         int tier = id / 5;
         int column = id % 5;
         this.value = 25 + tier * 10 + column * 15;
         this.hp = 40 + tier * 30 + column * 10;
         this.attack = 3 + tier * 2 + column;
         this.reach = 5 - column % 3 * 2;
      } else {
         int kind = id - ENEMY;
         this.value = 10 + kind * 5;
         this.hp = 30 + kind * 15;
         this.attack = 2 + kind;
         this.reach = 2 + kind / 3;
      }
   }
}
