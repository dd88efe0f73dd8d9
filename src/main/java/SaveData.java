import javax.microedition.rms.RecordStore;

/**
 * Numbers kept in a record store, one record each: value i lives in record i + 1, since record
 * ids start at 1. The game's save holds four slots of three values each (world, stage and units
 * earned): rows 0 to 2 are the story saves and slot 3 the mode-1 game, whose best world is
 * value 12.
 */
public final class SaveData {
   private final String name;
   public int slot = 0;
   public int[] slots;

   /** Reads the store called name, or starts from defaults where it holds nothing yet. */
   public SaveData(String name, int[] defaults) {
      this.name = name;
      this.slots = defaults;
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         for (int id = 1; id <= store.getNumRecords() && id <= this.slots.length; id++) {
            this.slots[id - 1] = Integer.parseInt(new String(store.getRecord(id)));
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("save not read: " + e);
      }
   }

   /** Writes the current slot's world, stage and units earned; flush keeps them. */
   public final void write(int world, int stage, int earned) {
      this.slots[this.slot * 3] = world;
      this.slots[this.slot * 3 + 1] = stage;
      this.slots[this.slot * 3 + 2] = earned;
   }

   /** The triple that the next round of the current slot starts from. */
   public final int[] next() {
      return new int[]{this.slots[this.slot * 3], this.slots[this.slot * 3 + 1], this.slots[this.slot * 3 + 2]};
   }

   /** Sets the value of one record and keeps it at once. */
   public final void setValue(int id, int value) {
      this.slots[id - 1] = value;
      this.flush();
   }

   public final void flush() {
      try {
         RecordStore store = RecordStore.openRecordStore(this.name, true);
         for (int id = 1; id <= this.slots.length; id++) {
            byte[] data = String.valueOf(this.slots[id - 1]).getBytes();
            if (id <= store.getNumRecords()) {
               store.setRecord(id, data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("save not written: " + e);
      }
   }
}
