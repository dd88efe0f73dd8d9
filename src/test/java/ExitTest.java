/*
 * Moves the menu up to its last entry, confirms, and waits until the emulator's current MIDlet is
 * no longer the game's.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
   @Test
   public void lastMenuEntryEndsTheGame() throws Exception {
      GameCanvas canvas = Emulator.menu();
      Emulator.keys(canvas, GameBase.KEY_UP, GameBase.KEY_FIRE);
      Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameBase.getMidlet());
   }
}
