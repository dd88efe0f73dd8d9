/*
 * Queues modal tips and draws the one that is current: either a loading screen (type 2) or an
 * image tip (type 5) whose text is a row number in word1.png. While instance exists, GameCanvas
 * routes every key to its handleKey. That method removes the current tip, runs its callback's
 * onStart and moves on to the next queued tip. GameConfig.tipActive is raised whenever a tip
 * becomes current and lowered when one is removed. Enqueuing first calls dismiss, so a loading tip
 * on screen is removed before the new tip is appended.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shows queued tips one at a time. queue holds every pending tip, including the one on screen.
 * instance is set while a tip is shown and cleared when the queue runs out or clear() empties it.
 */
public final class TipDialog {
   private static Vector queue = new Vector(2);
   private Tip current = null;
   private TipView tipView;
   public static TipDialog instance;

   /**
    * Tips without text, such as loading tips, get no text view; tipActive is raised here as well.
    */
   private TipDialog(Tip tip) {
      this.current = tip;
      if (tip != null && tip.text != null) {
         this.tipView = new TipView();
         this.tipView.setup(tip.text, Fonts.font, 30, 110, 200, 60, 1);
      }

      GameConfig.tipActive = true;
   }

   /**
    * textIndex is stored as a decimal string and parsed back in draw to pick a 40-pixel row of
    * word1.png, so 2 reads from y 80; these tips carry no callback or result.
    */
   public static void show(int textIndex, int icon) {
      enqueue(textIndex + "", (byte)5, null, null, icon);
   }

   private static void enqueue(String text, byte type, GameBase callback, int icon) {
      enqueue(text, type, callback, null, icon);
   }

   private static void enqueue(String text, byte type, GameBase callback, String result, int icon) {
      dismiss();
      Tip tip = new Tip(text, type, callback, result, icon);
      queue.addElement(tip);
      // An existing dialog keeps its current tip; the new one waits in the queue.
      if (instance == null) {
         instance = new TipDialog(tip);
      }
   }

   public static void showLoading() {
      // A second loading request while one is current is ignored, since enqueue would otherwise
      // remove the first and queue another.
      if (instance == null || instance.current.type != 2) {
         enqueue(null, (byte)2, null, -1);
      }
   }

   public static void dismiss() {
      if (instance != null && instance.current != null) {
         // Only a current loading tip is removed here; other types stay until a key dismisses
         // them.
         if (instance.current.type == 2) {
            queue.removeElement(instance.current);
            GameConfig.tipActive = false;
            instance.current = nextTip();
            if (instance.current == null) {
               instance = null;
            }
         }
      }
   }

   private static Tip nextTip() {
      Tip next = null;
      if (queue.size() > 0) {
         // Reads the head without removing it; it stays queued until it is dismissed.
         next = (Tip)queue.elementAt(0);
         GameConfig.tipActive = true;
      }

      return next;
   }

   public final void draw(Graphics graphics) {
      graphics.setClip(0, 0, GameBase.WIDTH, GameBase.HEIGHT);
      if (this.current != null) {
         switch (this.current.type) {
            case 2:
               drawLoading(graphics);
               break;
            case 5:
               // 绘制提示
               CutsceneHelper.drawBackdrop(graphics);
               // icon selects a 62-pixel column of icontip.png, so icon 2 reads from x 124.
               ImageDraw.draw(graphics, ImageLoader.load(GameConfig.imageTable, "/icontip.png"), 62 * this.current.icon, 0, 62, 54, 0, (GameBase.WIDTH >> 1) - 100, 120, 36);
               // 提示图标
               ImageDraw.draw(graphics, ImageLoader.load(GameConfig.imageTable, "/tip.png"), GameBase.WIDTH >> 1, 120, 17);
               // The key hint is visible for 400 ms of each 600 ms cycle.
               if (System.currentTimeMillis() % 600L > 200L) {
                  ImageDraw.draw(graphics, ImageLoader.load(GameConfig.imageTable, "/5.png"), GameBase.WIDTH >> 1, 180, 17);
               }
               // 文字
               int wordIndex = Integer.parseInt(this.current.text);
               ImageDraw.draw(graphics, ImageLoader.load(GameConfig.imageTable, "/word1.png"), 0, 40 * wordIndex, 208, 40, 0, GameBase.WIDTH >> 1, 130, 17);
         }
      }
   }

   /**
    * Returns the dismissed tip's result, or null when the key is ignored; loading tips ignore
    * every key.
    */
   public final String handleKey(int key) {
      if (this.current != null) {
         if (this.current.type == 4) {
            if (key == GameBase.KEY_LEFT_SOFT || key == GameBase.KEY_FIRE) {
               return this.dismissCurrent();
            }

            if (key == GameBase.KEY_RIGHT_SOFT) {
               return this.dismissCurrent();
            }
         } else if ((this.current.type == 5 || this.current.type == 3 || this.current.type == 1)
                 && (key == GameBase.KEY_LEFT_SOFT || key == GameBase.KEY_FIRE || key == 5)) {
            return this.dismissCurrent();
         }
      }

      return null;
   }

   /**
    * The tip is removed before its callback runs; instance is still set during the callback, so a
    * tip it enqueues waits and is then picked up by nextTip below.
    */
   private String dismissCurrent() {
      String result = this.current.result;
      queue.removeElement(this.current);
      GameConfig.tipActive = false;
      if (this.current.callback != null) {
         this.current.callback.onStart();
      }

      this.current = nextTip();
      if (this.current == null) {
         instance = null;
      }

      return result;
   }

   private static void drawLoading(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameBase.WIDTH, GameBase.HEIGHT);
      graphics.setColor(13421772);
      graphics.setFont(Fonts.font);
      // The spinner alternates between two 30-pixel frames every 100 ms.
      ImageDraw.draw(graphics, ImageLoader.load(GameConfig.imageTable, "/a_cdlcd.png"), 30 * (System.currentTimeMillis() % 200L > 100L ? 1 : 0), 0, 30, 32, 0, GameBase.WIDTH >> 1, 150, 33);
      graphics.drawString("数据载入中...", GameBase.WIDTH >> 1, 180, 33);
   }

   /**
    * Checks this object's current tip, and only while a dialog is registered.
    */
   public final boolean isShowing(int type) {
      if (instance != null && this.current != null) {
         return this.current.type == type;
      }

      return false;
   }

   /**
    * Unlike dismiss, this drops every queued tip of any type, and releases only the current one.
    */
   public final void clear() {
      if (this.current != null) {
         this.current.release();
         this.current = null;
      }

      queue.removeAllElements();
      instance = null;
      GameConfig.tipActive = false;
   }

}
