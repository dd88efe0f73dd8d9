import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the board of five rows, which is wider than the space left of the slot column and so
 * scrolls, and moves the cursor cell on which a dragged unit is placed.
 */
public final class BoardRenderer {
   public static final int VIEW_WIDTH = 239;
   public static final int VIEW_HEIGHT = 220;
   public static final int MAX_SCROLL = GameModel.COLUMNS * GameModel.CELL - VIEW_WIDTH;
   private static int scrollX = 0;
   // The screen point of the view's top left corner, kept for the static helpers.
   private static int originX = 1;
   private static int originY = 1;
   private GameModel model;
   public int cursorX = 2;
   public int cursorY = 3;

   public BoardRenderer(GameModel model) {
      this.model = model;
   }

   public final void reset() {
      scrollX = 0;
      this.cursorX = 2;
      this.cursorY = 3;
   }

   /** Moves the view by dx pixels; false when it already stood at that end of the board. */
   public static boolean scroll(int dx) {
      int target = Math.max(0, Math.min(MAX_SCROLL, scrollX + dx));
      boolean moved = target != scrollX;
      scrollX = target;
      return moved;
   }

   public static boolean hasLeft() {
      return scrollX > 0;
   }

   public static boolean hasRight() {
      return scrollX < MAX_SCROLL;
   }

   private static int screenX(int boardX) {
      return originX + boardX - scrollX;
   }

   public final void render(Graphics graphics, int x, int y) {
      originX = x;
      originY = y;
      graphics.setClip(x, y, VIEW_WIDTH, VIEW_HEIGHT);
      graphics.setColor(0x1E3214);
      graphics.fillRect(x, y, VIEW_WIDTH, VIEW_HEIGHT);
      for (int row = 0; row < GameModel.ROWS; row++) {
         for (int column = 0; column < GameModel.COLUMNS; column++) {
            graphics.setColor((row + column) % 2 == 0 ? 0x3C6428 : 0x345A22);
            graphics.fillRect(screenX(column * GameModel.CELL), y - 1 + GameModel.TOP + row * GameModel.CELL, GameModel.CELL, GameModel.CELL);
         }
      }

      this.drawAll(graphics, this.model.units);
      this.drawAll(graphics, this.model.enemies);
      this.drawAll(graphics, this.model.drops);
      graphics.setClip(0, 0, GameBase.WIDTH, GameBase.HEIGHT);
   }

   private void drawAll(Graphics graphics, Vector sprites) {
      for (int i = 0; i < sprites.size(); i++) {
         Sprite sprite = (Sprite)sprites.elementAt(i);
         sprite.draw(graphics, screenX(sprite.x) + 2, originY + sprite.y + 1);
      }
   }

   /** The dragged unit, drawn on the cursor cell. */
   public final void renderSprite(Graphics graphics, Sprite sprite) {
      int x = screenX(this.cursorX * GameModel.CELL);
      int y = originY - 1 + GameModel.TOP + this.cursorY * GameModel.CELL;
      sprite.draw(graphics, x + 2, y + 2);
      graphics.setColor(System.currentTimeMillis() % 600L > 300L ? 0xFFFF00 : 0xFFFFFF);
      graphics.drawRect(x, y, GameModel.CELL - 1, GameModel.CELL - 1);
   }

   /** The enemies of the stage, one a row beside the selection grid. */
   public final void renderItems(Graphics graphics, Tile[] items, int cursor) {
      for (int i = 0; items != null && i < items.length && i < 4; i++) {
         new Sprite(items[i]).draw(graphics, 202, 30 + i * 40);
         if (i == cursor) {
            graphics.setColor(0xFFFF00);
            graphics.drawRect(200, 28 + i * 40, 36, 36);
         }
      }
   }

   /** The charge of the drop: ten marks, all lit once it is ready. */
   public final void renderCountdown(Graphics graphics, int count) {
      for (int i = 0; i < 10; i++) {
         graphics.setColor(i < count ? 0xFFC800 : 0x505050);
         graphics.fillRect(45 + i * 9, 10, 6, 8);
      }
   }

   /** Moves the cursor cell with the arrows or 2/4/6/8, scrolling to keep it in view. */
   public final void handleKey(int key) {
      if (key == GameBase.keyUp || key == 2) {
         this.cursorY = Math.max(0, this.cursorY - 1);
      } else if (key == GameBase.keyDown || key == 8) {
         this.cursorY = Math.min(GameModel.ROWS - 1, this.cursorY + 1);
      } else if (key == GameBase.keyLeft || key == 4) {
         this.cursorX = Math.max(0, this.cursorX - 1);
      } else if (key == GameBase.keyRight || key == 6) {
         this.cursorX = Math.min(GameModel.COLUMNS - 1, this.cursorX + 1);
      }

      int left = this.cursorX * GameModel.CELL;
      if (left < scrollX) {
         scroll(left - scrollX);
      } else if (left + GameModel.CELL > scrollX + VIEW_WIDTH) {
         scroll(left + GameModel.CELL - scrollX - VIEW_WIDTH);
      }
   }

   /** A message of the rules, such as the last wave, across the board. */
   public static void drawInfo(Graphics graphics, String info) {
      if (info != null) {
         graphics.setFont(Fonts.font);
         graphics.setColor(0);
         graphics.drawString(info, originX + VIEW_WIDTH / 2 + 1, 101, 17);
         graphics.setColor(0xFFE060);
         graphics.drawString(info, originX + VIEW_WIDTH / 2, 100, 17);
      }
   }

   /** Blinks the cells the tutorial asks the player to use; the keys are row * COLUMNS + column. */
   public static void drawHint(Graphics graphics, Hashtable hintMap) {
      if (System.currentTimeMillis() % 600L > 300L) {
         graphics.setColor(0x00FFFF);
         for (Enumeration cells = hintMap.keys(); cells.hasMoreElements();) {
            int cell = ((Integer)cells.nextElement()).intValue();
            graphics.drawRect(screenX(cell % GameModel.COLUMNS * GameModel.CELL) + 1, originY + GameModel.TOP + cell / GameModel.COLUMNS * GameModel.CELL, GameModel.CELL - 3, GameModel.CELL - 3);
         }
      }
   }

   /** The health left to each unit on the board, as a bar over it. */
   public static void drawBar(Graphics graphics, Sprite[][] grid) {
      graphics.setClip(originX, originY, VIEW_WIDTH, VIEW_HEIGHT);
      for (int row = 0; row < grid.length; row++) {
         for (int column = 0; column < grid[row].length; column++) {
            Sprite unit = grid[row][column];
            if (unit != null) {
               int x = screenX(unit.x) + 2;
               int y = originY + unit.y - 3;
               graphics.setColor(0x400000);
               graphics.fillRect(x, y, Sprite.SIZE, 3);
               graphics.setColor(0x40E040);
               graphics.fillRect(x, y, Sprite.SIZE * unit.hp / unit.tile.hp, 3);
            }
         }
      }

      graphics.setClip(0, 0, GameBase.WIDTH, GameBase.HEIGHT);
   }
}
