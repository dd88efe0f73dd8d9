/*
 * Runs the game's front end as a state machine held in the byte state: sound prompt (12), logo
 * title (0), cover (9), main menu (1), map (11) and save menu (10). setState is the single entry
 * point for a state. It empties the image cache and runs that state's setup, and from then on
 * keys, pointer taps, loop ticks and paint all switch on the same value. Key input goes to
 * TipDialog first whenever a tip is showing. onStart re-enters the current state and reattaches
 * the loop, and enterMenu relies on it to come back into the main menu.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameBase {
   /**
    * Images loaded by the draw methods for the current screen; setState and clearImageCache empty
    * it, so a screen's images are dropped when it is left.
    */
   private Hashtable imageCache = new Hashtable(3);
   private byte state = 0;
   public GameScreen menu;
   /**
    * Main menu selection, 0 to 5 with wraparound; rows are drawn 26 pixels apart, and item 5
    * quits.
    */
   private byte cursor = 0;
   public CutsceneHelper cutscene = null;
   public MusicPlayer music = new MusicPlayer();
   /**
    * Read only by update in state 1, together with fadeProgress.
    */
   private boolean fading = false;
   private int fadeProgress = 0;
   /**
    * Created on entering state 11, and disposed and nulled on leaving it, either when it reports
    * done or on the right soft key.
    */
   private MapView mapView = null;
   /**
    * Save menu layout: 1 after main menu item 0 (three slots plus a reset entry), 0 after item 1
    * once its counter has reached 2 (two entries).
    */
   private int mode = 0;
   /**
    * Set by hideNotify; while true, update skips all state logic and repainting.
    */
   private boolean paused = false;
   /**
    * Slide-in step for the menu highlight, reset on every cursor move; frames 0 to 5 animate,
    * later values hold the bar still.
    */
   private int frame = 0;
   /**
    * Counts title paints, not loop ticks; at 60 the title gives way to the cover.
    */
   private int timer = 0;
   /**
    * Save menu selection: 0 to 3 in mode 1, 0 or 1 in mode 0.
    */
   private int cursorIndex = 0;

   public GameCanvas() {
      super.setFullScreenMode(true);
      // onStart runs setState with the initial state 0, which creates the loop. Only then is the
      // sound prompt (12) shown, and its answer returns to state 0 with the loop already running.
      this.onStart();
      this.setState((byte)12);
      this.paused = false;
   }

   /**
    * The new state is stored before the cache is cleared and the setup runs; every call ends with
    * gc and repaint so the new screen is drawn straight away.
    */
   private void setState(byte newState) {
      this.state = newState;
      this.imageCache.clear();
      switch (this.state) {
         case 0:
            // The loop is created and attached only once; later entries into state 0 find it
            // running.
            if (GameConfig.loop == null) {
               GameConfig.loop = new GameLoop();
               GameLoop.attach(this);
               GameLoop.setPeriod(100);
            }

            // start is called on every entry to state 0, including the one that follows the sound
            // prompt.
            GameConfig.loop.start();
            break;
         case 1:
            this.frame = 0;
            GameConfig.menuView = new MenuView();
            // Touch targets are rebuilt on each entry: five 172 by 26 rectangles at x 18, 29
            // pixels apart from y 22, all reporting the fire key; handlePointer turns the tapped
            // index into the cursor.
            GameConfig.menuView.addItem(GameBase.KEY_FIRE, 18, 22, 172, 26);
            GameConfig.menuView.addItem(GameBase.KEY_FIRE, 18, 51, 172, 26);
            GameConfig.menuView.addItem(GameBase.KEY_FIRE, 18, 80, 172, 26);
            GameConfig.menuView.addItem(GameBase.KEY_FIRE, 18, 109, 172, 26);
            GameConfig.menuView.addItem(GameBase.KEY_FIRE, 18, 138, 172, 26);
            super.displayable = GameConfig.menuView;
            break;
         case 10:
            // Entering the save menu resets the selection and stops the music, including the map
            // tune started in state 11.
            this.cursorIndex = 0;
            this.music.stop();
            break;
         case 11:
            // An existing map view is kept, so re-entering state 11 through onStart does not
            // rebuild it.
            if (this.mapView == null) {
               this.mapView = new MapView();
            }

            this.music.play("mid/map.mid", -1);
      }

      System.gc();
      this.repaint();
   }

   /**
    * In the main menu the tapped index becomes the cursor before the key is handled, so the fire
    * key acts on the tapped item; other states only handle the key.
    */
   public final void handlePointer(int key, int index) {
      switch (this.state) {
         case 1:
            this.cursor = (byte)index;
            this.repaint();
            break;
      }

      this.handleKey(key);
   }

   /**
    * While a tip exists it takes every key and the current state sees none; the codes 2, 8 and 5
    * are accepted alongside up, down and fire.
    */
   public final void handleKey(int key) {
      if (TipDialog.instance != null) {
         TipDialog.instance.handleKey(key);
      } else {
         switch (this.state) {
            case 0:
            default:
               break;
            case 1:
               this.handleMenuKey(key);
               break;
            case 9:
               // Any nonzero key leaves the cover for the main menu.
               if (key != 0) {
                  this.setState((byte)1);
               }
               break;
            case 10:
               if (key == KEY_UP || key == 2) {
                  // With four entries the cursor wraps 0 to 3 both ways; with two, up and down
                  // both just toggle (1 becomes 2, and 2 % 2 gives 0).
                  if (this.mode == 1) {
                     this.cursorIndex = this.cursorIndex == 0 ? 3 : this.cursorIndex - 1;
                  } else {
                     this.cursorIndex = ++this.cursorIndex % 2;
                  }
               } else if (key == KEY_DOWN || key == 8) {
                  if (this.mode == 1) {
                     this.cursorIndex = this.cursorIndex == 3 ? 0 : this.cursorIndex + 1;
                  } else {
                     this.cursorIndex = ++this.cursorIndex % 2;
                  }
               } else if (key == KEY_FIRE || key == KEY_LEFT_SOFT || key == 5) {
                  // The screen object is created on first use and reused on later selections.
                  if (this.menu == null) {
                     this.menu = new GameScreen(this);
                  }

                  // Mode 0 always uses slot 3; entry 1 first writes zeros to it and flushes, then
                  // both entries start the screen in mode 1.
                  if (this.mode == 0) {
                     if (this.cursorIndex == 0) {
                        this.menu.setMode(1);
                        GameConfig.saveData.slot = 3;
                     } else {
                        GameConfig.saveData.slot = 3;
                        GameConfig.saveData.write(0, 0, 0);
                        GameConfig.saveData.flush();
                        this.menu.setMode(1);
                     }

                     this.menu.start();
                     this.clearImageCache();
                  } else if (this.cursorIndex == 3) {
                     for (int slot = 0; slot < 3; slot++) {
                        GameConfig.saveData.slot = slot;
                        if (slot == 0) {
                           GameConfig.saveData.write(0, 0, 0);
                        } else {
                           GameConfig.saveData.write(1, 0, 0);
                        }
                     }

                     GameConfig.saveData.flush();
                  } else {
                     // Entries 0 to 2 select that slot number and start the screen in mode 0.
                     this.menu.setMode(0);
                     GameConfig.saveData.slot = this.cursorIndex;
                     this.menu.start();
                     this.clearImageCache();
                  }
               } else if (key == KEY_RIGHT_SOFT) {
                  this.setState((byte)1);
               }
               break;
            case 11:
               // Leaving the map early takes the same path update takes when the map finishes.
               if (key == KEY_RIGHT_SOFT) {
                  this.mapView.dispose();
                  this.mapView = null;
                  this.setState((byte)10);
               }
               break;
            case 12:
               // Left soft answers the yes label drawn bottom left, right soft the no label bottom
               // right; either answer moves on to the title state.
               if (key == KEY_LEFT_SOFT) {
                  MusicPlayer.setEnabled(true);
                  this.setState((byte)0);
               } else if (key == KEY_RIGHT_SOFT) {
                  MusicPlayer.setEnabled(false);
                  this.setState((byte)0);
               }
         }
      }

      this.repaint();
   }

   /**
    * Up and down move through six items with wraparound and restart the slide-in; fire then acts
    * on the selected item.
    */
   private void handleMenuKey(int key) {
      if (key == KEY_UP || key == 2) {
         this.cursor = (byte)(this.cursor == 0 ? 5 : this.cursor - 1);
         this.frame = 0;
      } else if (key == KEY_DOWN || key == 8) {
         this.cursor = (byte)(this.cursor == 5 ? 0 : this.cursor + 1);
         this.frame = 0;
      }

      if (key == KEY_FIRE || key == 5) {
         switch (this.cursor) {
            case 0:
               // Item 0 shows the map first; the save menu follows in mode 1 once the map finishes
               // or is left.
               this.mode = 1;
               this.setState((byte)11);
               break;
            case 1:
               if (this.menu == null) {
                  this.menu = new GameScreen(this);
               }

               // The first two presses only bump counter 1 (0 to 1, then 1 to 2); the third, with
               // the value at 2, opens the two-entry save menu.
               if (this.menu.saveData.get(1) < 2) {
                  this.menu.saveData.increment(1);
               } else {
                  this.mode = 0;
                  this.setState((byte)10);
               }
               break;
            case 2:
               // Items 2 to 4 share one cutscene helper, created on first use, and pass this
               // canvas to the chosen play method.
               if (this.cutscene == null) {
                  this.cutscene = new CutsceneHelper();
               }

               this.cutscene.playFirst(this);
               break;
            case 3:
               if (this.cutscene == null) {
                  this.cutscene = new CutsceneHelper();
               }

               this.cutscene.playSecond(this);
               break;
            case 4:
               if (this.cutscene == null) {
                  this.cutscene = new CutsceneHelper();
               }

               this.cutscene.playThird(this);
               break;
            case 5:
               // Item 5 ends the application through the MIDlet.
               getMidlet().notifyDestroyed();
         }
      }
   }

   /**
    * The title counter advances inside paint, so the title lasts 60 repaints; setState(9) is
    * called from within paint and its own repaint draws the cover next.
    */
   public final void paint(Graphics graphics) {
      switch (this.state) {
         case 0:
            this.drawTitle(graphics);
            this.timer++;
            if (this.timer == 60) {
               this.setState((byte)9);
            }
            break;
         case 1:
            this.drawMenu(graphics);
            break;
         case 9:
            this.drawCover(graphics);
            break;
         case 10:
            this.drawSaveMenu(graphics);
            break;
         case 11:
            this.mapView.draw(graphics);
            break;
         case 12:
            drawSoundPrompt(graphics);
      }

      // A one-pixel white border is drawn over every state, inset by one so the right and bottom
      // edges stay on screen.
      graphics.setColor(16777215);
      graphics.drawRect(0, 0, WIDTH - 1, HEIGHT - 1);
   }

   /**
    * Everything tracks the cursor at 26 pixels a row: the flag at y 78, the bar at 76 and the
    * label at 80, which is row cursor of menu.png (16 pixels tall).
    */
   private void drawMenu(Graphics graphics) {
      ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/spl_bg.png"), 0, 0, 20);
      ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/flag1.png"), 96, 78 + this.cursor * 26, 20);
      // In frames 0 to 5 the bar's two 64-pixel halves slide in from both edges at 20 pixels a
      // frame, so frame 3 puts the left half at x 60; after that the whole 129-pixel bar sits at x
      // 96.
      if (this.frame < 6) {
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/kk.png"), 0, 22, 64, 22, 0, 20 * this.frame, 76 + this.cursor * 26, 0);
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/kk.png"), 65, 22, 64, 22, 0, WIDTH - 20 * this.frame, 76 + this.cursor * 26, 24);
         this.frame++;
      } else {
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/kk.png"), 0, 0, 129, 22, 0, 96, 76 + this.cursor * 26, 0);
      }

      ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/menu.png"), 0, this.cursor * 16, 70, 16, 0, 125, 80 + this.cursor * 26, 0);
   }

   /**
    * The logo is shown on white for the first 30 paints, then one image for paints 30 to 32,
    * another for 33 to 35, and the last until the counter reaches 60.
    */
   private void drawTitle(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, WIDTH, HEIGHT);
      if (this.timer < 30) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, WIDTH, HEIGHT);
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/logo.png"), WIDTH / 2, HEIGHT / 2, 3);
      } else if (this.timer >= 30 && this.timer < 33) {
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/logo0.png"), WIDTH / 2, HEIGHT / 2, 3);
      } else if (this.timer >= 33 && this.timer < 36) {
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/logo1.png"), WIDTH / 2, HEIGHT / 2, 3);
      } else {
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/logo2.png"), WIDTH / 2, HEIGHT / 2, 3);
      }
   }

   /**
    * gc runs on every call, even while paused, but the state logic and repaint are skipped.
    */
   public final void update() {
      if (!this.paused) {
         switch (this.state) {
            case 1:
               if (this.fading) {
                  // The screen object is built only when progress equals exactly 30; from a start
                  // of 0 it passes through 10, 20 and 30.
                  if (this.fadeProgress == 30 && this.menu == null) {
                     this.menu = new GameScreen(this);
                  }

                  this.fadeProgress += 10;
                  // From 0, progress first exceeds 100 on the eleventh tick (110), which ends the
                  // fade and starts the screen.
                  if (this.fadeProgress > 100) {
                     this.fading = false;
                     this.menu.start();
                  }
               }
               break;
            case 11:
               if (this.mapView != null) {
                  // A finished map is disposed and nulled before the switch, and the null check
                  // stops later ticks from using it.
                  if (this.mapView.isDone()) {
                     this.mapView.dispose();
                     this.mapView = null;
                     this.setState((byte)10);
                  } else {
                     this.mapView.update();
                  }
               }
         }

         this.repaint();
      }

      System.gc();
   }

   /**
    * Called after starting the screen from the save menu, emptying the cache without a state
    * change.
    */
   private void clearImageCache() {
      this.imageCache.clear();
   }

   /**
    * Re-runs the current state's setup, then reattaches the loop to this canvas before the base
    * class start.
    */
   public final void onStart() {
      this.setState(this.state);
      GameLoop.attach(this);
      super.onStart();
   }

   private void drawCover(Graphics graphics) {
      ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/cover.png"), 0, 0, 0);
      // For half of each 600 ms cycle the prompt is drawn and both flag images sit 3 pixels
      // further in, which makes the prompt blink and the flags sway.
      if (System.currentTimeMillis() % 600L > 300L) {
         graphics.setColor(16777215);
         graphics.setFont(Fonts.font);
         // Anchor 33 is HCENTER | BOTTOM, centring the prompt 10 pixels above the bottom edge.
         graphics.drawString("按任意键继续", WIDTH >> 1, HEIGHT - 10, 33);
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/f2.png"), 73, 110, 0);
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/f1.png"), WIDTH - 70 - 3, 110, 24);
      } else {
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/f2.png"), 70, 110, 0);
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/f1.png"), WIDTH - 70, 110, 24);
      }
   }

   private void drawSaveMenu(Graphics graphics) {
      CutsceneHelper.drawFrame(graphics, 3);
      // Mode 1 lists three slots 30 pixels apart from y 80, each showing two values taken from
      // slots at row*3 and row*3+1 (row 2 reads indices 6 and 7), and highlights the selected row.
      if (this.mode == 1) {
         graphics.setColor(16777215);

         for (int row = 0; row < 3; row++) {
            ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/save.png"), 90, 80 + row * 30, 0);
            ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/cundang.png"), 0, row * 16, 43, 16, 0, 110, 80 + row * 30, 0);
            drawNumber(graphics, (WIDTH >> 1) + 40, 80 + row * 30, 0, GameConfig.saveData.slots[row * 3], GameConfig.saveData.slots[row * 3 + 1]);
            if (row == this.cursorIndex) {
               ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/cundang.png"), 0, 48, 43, 16, 0, 108, 80 + row * 30, 0);
            }
         }

         // The reset entry at y 170 uses its selected image only when cursorIndex is 3; the flag's
         // y of 84 + 3*30 = 174 then lines up with it.
         if (this.cursorIndex == 3) {
            ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/cundang.png"), 68, 80, 32, 16, 0, 110, 170, 0);
         } else {
            ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/cundang.png"), 68, 64, 32, 16, 0, 110, 170, 0);
         }

         if (System.currentTimeMillis() % 600L > 300L) {
            ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/flag.png"), 0, 7, 22, 7, 0, WIDTH - 80, 84 + this.cursorIndex * 30, 24);
         } else {
            ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/flag.png"), 0, 7, 22, 7, 0, WIDTH - 80 - 3, 84 + this.cursorIndex * 30, 24);
         }
      } else {
         // Mode 0 shows slots[12] and slots[9] in the counted style at y 80 and 110, then two
         // entries at 150 and 180 that use a different image region when selected; flags bracket
         // the entry at 155 + cursorIndex*30.
         graphics.setColor(16777215);
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/save.png"), 50, 80, 24);
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/cundang.png"), 43, 0, 57, 16, 0, 60, 80, 20);
         drawNumber(graphics, 130, 80, 1, GameConfig.saveData.slots[12], 0);
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/save.png"), 50, 110, 24);
         ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/cundang.png"), 43, 16, 57, 16, 0, 60, 110, 20);
         drawNumber(graphics, 130, 110, 1, GameConfig.saveData.slots[9], 0);
         if (this.cursorIndex == 0) {
            ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/cundang.png"), 0, 64, 57, 16, 0, WIDTH >> 1, 150, 17);
         } else {
            ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/cundang.png"), 43, 32, 57, 16, 0, WIDTH >> 1, 150, 17);
         }

         if (this.cursorIndex == 1) {
            ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/cundang.png"), 0, 80, 61, 16, 0, WIDTH >> 1, 180, 17);
         } else {
            ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/cundang.png"), 43, 48, 57, 16, 0, WIDTH >> 1, 180, 17);
         }

         if (System.currentTimeMillis() % 600L > 300L) {
            ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/flag.png"), 0, 0, 22, 7, 0, 50, 155 + this.cursorIndex * 30, 0);
            ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/flag.png"), 0, 7, 22, 7, 0, WIDTH - 50, 155 + this.cursorIndex * 30, 24);
         } else {
            ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/flag.png"), 0, 0, 22, 7, 0, 53, 155 + this.cursorIndex * 30, 0);
            ImageDraw.draw(graphics, ImageLoader.load(this.imageCache, "/flag.png"), 0, 7, 22, 7, 0, WIDTH - 53, 155 + this.cursorIndex * 30, 24);
         }
      }

      CutsceneHelper.drawFrame(graphics, 3, 2);
   }

   /**
    * state is set directly rather than through setState because onStart calls setState(state), so
    * the menu setup runs only once.
    */
   public final void enterMenu() {
      this.state = 1;
      this.repaint();
      this.onStart();
   }

   /**
    * Both styles draw from sheets held in GameConfig.imageTable rather than the canvas cache, so
    * setState does not clear them and the method can be static.
    */
   public static void drawNumber(Graphics graphics, int x, int y, int style, int value, int digit) {
      if (style == 1) {
         ImageDraw.draw(graphics, ImageLoader.load(GameConfig.imageTable, "/liang.png"), 0, 62, 30, 14, 0, x, y, 0);
         // Style 1 prints value + 1 in 7-pixel digits ending at x + 35, lowest digit first: value
         // 41 gives 42, drawing 2 at x + 28 and 4 at x + 21; value -1 gives 0 and draws a single 0
         // glyph.
         int remaining = value + 1;
         x += 35;
         boolean needDigit = true;
         Image digitImage = null;
         int srcX = 0;
         if (remaining == 0) {
            digitImage = ImageLoader.load(GameConfig.imageTable, "/cou.png");
            srcX = 0;
            needDigit = false;
         }
         // digits are drawn right to left, least significant first
         while (true) {
            if (needDigit) {
               if (remaining == 0) {
                  return;
               }
               int digitValue = remaining % 10;
               remaining /= 10;
               digitImage = ImageLoader.load(GameConfig.imageTable, "/cou.png");
               srcX = 7 * digitValue;
               needDigit = false;
            } else {
               x -= 7;
               ImageDraw.draw(graphics, digitImage, srcX, 0, 7, 10, 0, x, y + 3, 0);
               needDigit = true;
            }
         }
      } else {
         // Style 0 with value 0 draws a short label and the single glyph digit at x + 30;
         // otherwise it draws value - 1 and digit at x + 26 and x + 38 after a wider label, so
         // value 3 with digit 5 use glyph columns 14 and 35.
         if (value == 0) {
            ImageDraw.draw(graphics, ImageLoader.load(GameConfig.imageTable, "/liang.png"), 0, 76, 30, 14, 0, x, y, 0);
            ImageDraw.draw(graphics, ImageLoader.load(GameConfig.imageTable, "/liang.png"), 7 * digit, 52, 7, 10, 0, x + 30, y + 2, 0);
         } else {
            value--;
            ImageDraw.draw(graphics, ImageLoader.load(GameConfig.imageTable, "/liang.png"), 0, 62, 38, 14, 0, x, y, 0);
            ImageDraw.draw(graphics, ImageLoader.load(GameConfig.imageTable, "/liang.png"), 7 * value, 52, 7, 10, 0, x + 26, y + 2, 0);
            ImageDraw.draw(graphics, ImageLoader.load(GameConfig.imageTable, "/liang.png"), 7 * digit, 52, 7, 10, 0, x + 38, y + 2, 0);
         }
      }
   }

   /**
    * The question is centred at y 130; yes is anchored BOTTOM | LEFT (36) and no BOTTOM | RIGHT
    * (40), matching the soft keys handled in state 12.
    */
   private static void drawSoundPrompt(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, WIDTH, HEIGHT);
      graphics.setColor(16777215);
      graphics.setFont(Fonts.font);
      graphics.drawString("是否开启音效？", WIDTH >> 1, 130, 17);
      graphics.drawString("是", 2, HEIGHT - 2, 36);
      graphics.drawString("否", WIDTH - 2, HEIGHT - 2, 40);
   }

   /**
    * The paused flag also halts update's state logic until showNotify clears it.
    */
   public final void hideNotify() {
      this.music.pause();
      this.paused = true;
   }

   public final void showNotify() {
      this.music.resume();
      this.paused = false;
   }


}
