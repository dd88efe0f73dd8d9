public final class GameFlags {
   /** Set for the rounds of world 2, where locked units may be used all the same. */
   public static boolean bonusOn;
}
