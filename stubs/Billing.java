/**
 * Stand-in for the operator's SMS billing, which lies outside the game and cannot be reached
 * here. It answers every request unpaid, so every purchase gate stays shut.
 */
public class Billing {
   /** Asks the operator to charge for item; true only once it is paid. */
   public boolean pay(int item) {
      System.out.println("billing: item " + item + " not paid");
      return false;
   }
}
