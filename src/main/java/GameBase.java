import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base of every screen: one 320×240 canvas whose device key codes are mapped to the game's keys
 * before handleKey sees them. The digit keys arrive as 1 to 9, * as 11 and # as 12; every other
 * code becomes 0, which the screens treat as no key.
 */
public abstract class GameBase extends Canvas {
   public static final int WIDTH = 320;
   public static final int HEIGHT = 240;
   // GameScreen's names for the same screen size.
   public static final int screenWidth = WIDTH;
   public static final int screenHeight = HEIGHT;

   // The game keys are the emulator's own codes for the arrows, fire and the two soft keys.
   public static final int KEY_UP = -1;
   public static final int KEY_DOWN = -2;
   public static final int KEY_FIRE = -5;
   public static final int KEY_LEFT_SOFT = -6;
   public static final int KEY_RIGHT_SOFT = -7;
   // GameScreen's names: select is the left soft key (confirm) and menu the right one (back).
   public static final int keyUp = KEY_UP;
   public static final int keyDown = KEY_DOWN;
   public static final int keyLeft = -3;
   public static final int keyRight = -4;
   public static final int keyFire = KEY_FIRE;
   public static final int keySelect = KEY_LEFT_SOFT;
   public static final int keyMenu = KEY_RIGHT_SOFT;

   static MIDlet midlet;
   /** Touch regions of the screen; null where the screen takes no taps. */
   public MenuView displayable;

   public static final MIDlet getMidlet() {
      return midlet;
   }

   /** Makes this screen the one the phone shows. */
   public void start() {
      Display.getDisplay(midlet).setCurrent(this);
   }

   /** Runs when the screen is shown again, after a tip or a page that it opened closes. */
   public void onStart() {
      this.start();
   }

   public abstract void update();

   public abstract void handleKey(int key);

   public abstract void paint(Graphics graphics);

   public void handlePointer(int key, int index) {
      this.handleKey(key);
   }

   protected void keyPressed(int keyCode) {
      int key = 0;
      if (keyCode >= '1' && keyCode <= '9') {
         key = keyCode - '0';
      } else if (keyCode == '*') {
         key = 11;
      } else if (keyCode == '#') {
         key = 12;
      } else if (keyCode <= KEY_UP && keyCode >= KEY_RIGHT_SOFT) {
         key = keyCode;
      }

      this.handleKey(key);
   }

   protected void pointerPressed(int x, int y) {
      if (this.displayable != null) {
         int index = this.displayable.indexAt(x, y);
         if (index >= 0) {
            this.handlePointer(this.displayable.keyAt(index), index);
         }
      }
   }
}
