import java.util.Vector;

/** The touch regions of a screen: each reports its key and its index when tapped. */
public final class MenuView {
   private Vector items = new Vector(5);

   public final void addItem(int key, int x, int y, int width, int height) {
      this.items.addElement(new int[]{key, x, y, width, height});
   }

   /** The index of the region that holds the point, or -1 where none does. */
   public final int indexAt(int x, int y) {
      for (int i = 0; i < this.items.size(); i++) {
         int[] item = (int[])this.items.elementAt(i);
         if (x >= item[1] && x < item[1] + item[3] && y >= item[2] && y < item[2] + item[4]) {
            return i;
         }
      }

      return -1;
   }

   public final int keyAt(int index) {
      return ((int[])this.items.elementAt(index))[0];
   }
}
