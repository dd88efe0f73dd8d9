import javax.microedition.lcdui.Graphics;

/** One unit or enemy of a round, or one sprite of the catalogue and the slots. */
public final class Sprite {
   public static final int SIZE = 32;
   public Tile tile;
   public GameModel model;
   /** Board pixels: x from the board's left edge, y the top of the sprite's row. */
   public int x;
   public int y;
   public int hp;
   /** The tick of its last strike. */
   public int timer;
   /** Ticks left of the flash that shows a hit. */
   public int flash;

   public Sprite(Tile tile) {
      this.tile = tile;
      this.select();
   }

   /** Readies the sprite for the board: full health and a weapon that may strike at once. */
   public final void select() {
      this.hp = this.tile.hp;
      this.timer = -GameModel.RATE;
      this.flash = 0;
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /** Sends a sprite along its row from where it stands, sweeping away every enemy it meets. */
   public static void drop(Sprite sprite) {
      sprite.model.drops.addElement(sprite);
   }

   public final void draw(Graphics graphics, int x, int y) {
      // Placeholder art: one colour a kind, units square and enemies round, with the id on top.
      int id = this.tile.id;
      graphics.setColor(0x304060 + (id * 0x2F1B07 & 0x7F7F7F));
      if (id < Tile.ENEMY) {
         graphics.fillRect(x, y, SIZE, SIZE);
      } else {
         graphics.fillArc(x, y, SIZE, SIZE, 0, 360);
      }

      graphics.setColor(this.flash > 0 ? 0xFF4040 : 0xFFFFFF);
      graphics.drawRect(x, y, SIZE - 1, SIZE - 1);
      graphics.setFont(Fonts.font);
      graphics.drawString(String.valueOf(id), x + SIZE / 2, y + SIZE / 2 - Fonts.font.getHeight() / 2, 17);
   }

   /** Greys out a slot whose unit cannot be used now. */
   public static void drawOverlay(Graphics graphics, int x, int y) {
      graphics.setColor(0x606060);
      for (int i = 0; i < SIZE; i += 4) {
         graphics.drawLine(x + i, y, x, y + i);
         graphics.drawLine(x + SIZE - 1, y + i, x + i, y + SIZE - 1);
      }
   }
}
