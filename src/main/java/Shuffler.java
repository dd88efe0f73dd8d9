import java.util.Random;

/**
 * Deals the five board rows in a shuffled order. Each nextKey call takes one more step of the
 * shuffle and returns a fresh random key; keyAt reads the order dealt so far.
 */
public final class Shuffler {
   private static Random random = new Random();
   private static int[] rows = {0, 1, 2, 3, 4};
   private static int step = 0;

   public static int nextKey() {
      // Fisher-Yates, one swap a call: position 4 down to 1 each takes a row from those left.
      int position = 4 - step % 4;
      int pick = Math.abs(random.nextInt() % (position + 1));
      int row = rows[position];
      rows[position] = rows[pick];
      rows[pick] = row;
      step++;
      return Math.abs(random.nextInt() % 100);
   }

   public static int keyAt(int i) {
      return rows[i % rows.length];
   }
}
