/** One queued tip: its text, its type (2 loading, 5 an indexed hint), who to tell when it closes. */
public final class Tip {
   public String text;
   public byte type;
   public GameBase callback;
   public String result;
   public int icon;

   public Tip(String text, byte type, GameBase callback, String result, int icon) {
      this.text = text;
      this.type = type;
      this.callback = callback;
      this.result = result;
      this.icon = icon;
   }

   /** Drops the references so a cleared tip keeps no screen alive. */
   public final void release() {
      this.text = null;
      this.callback = null;
      this.result = null;
   }
}
