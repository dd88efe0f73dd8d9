import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The start and the engine layer: prompt, title, cover, main menu, taps, music and the loop. */
public class StartTest {
   @Test
   public void promptLeadsThroughTitleAndCoverToMenu() throws Exception {
      Emulator.start();
      GameCanvas canvas = new GameCanvas();
      assertEquals(12, Emulator.intField(canvas, "state"));
      Emulator.keys(canvas, GameBase.KEY_FIRE);
      assertEquals(12, Emulator.intField(canvas, "state"));
      Emulator.keys(canvas, GameBase.KEY_RIGHT_SOFT);
      assertFalse(MusicPlayer.isOn());
      assertEquals(0, Emulator.intField(canvas, "state"));
      // The emulator paints the shown canvas as well; the title ends at its 60th paint.
      Emulator.paint(canvas);
      assertEquals(0, Emulator.intField(canvas, "state"));
      for (int i = 1; i < 60 && Emulator.intField(canvas, "state") == 0; i++) {
         Emulator.paint(canvas);
      }

      assertEquals(60, Emulator.intField(canvas, "timer"));
      assertEquals(9, Emulator.intField(canvas, "state"));
      Emulator.paint(canvas);
      // 0 is no key: the cover waits for a real one.
      canvas.keyPressed('0');
      assertEquals(9, Emulator.intField(canvas, "state"));
      canvas.keyPressed('#');
      assertEquals(1, Emulator.intField(canvas, "state"));
   }

   @Test
   public void menuCursorWrapsAndFireOpensTheEntry() throws Exception {
      GameCanvas canvas = Emulator.menu();
      for (int i = 0; i < 6; i++) {
         Emulator.paint(canvas);
      }

      // A move replays the slide-in of the highlight, six paints long.
      Emulator.keys(canvas, GameBase.KEY_UP);
      assertEquals(5, Emulator.intField(canvas, "cursor"));
      assertTrue(Emulator.intField(canvas, "frame") < 6);
      Emulator.keys(canvas, '8');
      assertEquals(0, Emulator.intField(canvas, "cursor"));
      Emulator.keys(canvas, '2', '2', GameBase.KEY_DOWN);
      assertEquals(5, Emulator.intField(canvas, "cursor"));
      Emulator.keys(canvas, GameBase.KEY_DOWN, '5');
      assertEquals(11, Emulator.intField(canvas, "state"));
      Emulator.paint(canvas);
   }

   @Test
   public void tapOnARowSelectsAndOpensIt() throws Exception {
      GameCanvas canvas = Emulator.menu();
      // The fourth row (y 109 to 135) is entry 3, a page.
      canvas.pointerPressed(100, 120);
      assertEquals(3, Emulator.intField(canvas, "cursor"));
      Emulator.shown(canvas.cutscene);
      Emulator.paint(canvas.cutscene);
      // Outside every row nothing happens.
      canvas.pointerPressed(300, 10);
      assertEquals(3, Emulator.intField(canvas, "cursor"));
   }

   @Test
   public void musicPlaysOnlyWhileSoundIsOnAndHoldsWhileHidden() throws Exception {
      Emulator.start();
      MusicPlayer music = new MusicPlayer();
      MusicPlayer.setEnabled(false);
      music.play("mid/bg1.mid", -1);
      assertNull(Emulator.field(music, "player"));
      MusicPlayer.setEnabled(true);
      music.play("mid/bg1.mid", -1);
      Player player = (Player)Emulator.field(music, "player");
      assertEquals(Player.STARTED, player.getState());
      music.pause();
      assertEquals(Player.PREFETCHED, player.getState());
      music.resume();
      assertEquals(Player.STARTED, player.getState());
      music.stop();
      assertEquals(Player.CLOSED, player.getState());
      assertNull(Emulator.field(music, "player"));
   }

   @Test
   public void loopTicksTheAttachedScreen() throws Exception {
      GameCanvas canvas = Emulator.menu();
      Emulator.keys(canvas, GameBase.KEY_FIRE);
      assertEquals(11, Emulator.intField(canvas, "state"));
      GameLoop loop = new GameLoop();
      GameLoop.setPeriod(5);
      try {
         loop.start();
         // The map ends by itself once the loop has ticked it long enough.
         Emulator.waitFor(() -> Emulator.intField(canvas, "state") == 10);
      } finally {
         GameLoop.setPeriod(Integer.MAX_VALUE);
         Thread.sleep(50);
      }
   }
}
