/**
 * Purchase counts, each bought from the operator's billing: 0 the full game from world 1, 1 the
 * second mode, 2 one charged drop, 3 9999 credits, 4 the strong units, 5 the open unit slots.
 */
public final class SaveData2 {
   public SaveData store = new SaveData("buy", new int[]{0, 0, 0, 0, 0, 5});
   public Billing billing = new Billing();
   private GameScreen screen;

   public SaveData2(GameScreen screen) {
      this.screen = screen;
   }

   public final int get(int item) {
      return this.store.slots[item];
   }

   /** Asks the billing for item; only a paid answer counts it. The screen hears either answer. */
   public final void increment(int item) {
      if (this.billing.pay(item)) {
         this.store.setValue(item + 1, this.get(item) + 1);
      }

      this.screen.onConfirm(item);
   }
}
