import javax.microedition.midlet.MIDlet;

/** The game's start: loads the save and shows the menu canvas, which opens on the sound prompt. */
public final class GameMIDlet extends MIDlet {
   private GameCanvas canvas;

   protected void startApp() {
      // startApp runs again after every pause; the game is built on the first start only.
      if (this.canvas == null) {
         GameBase.midlet = this;
         GameConfig.saveData = new SaveData("save", new int[]{0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
         this.canvas = new GameCanvas();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
