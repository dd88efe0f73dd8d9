import java.util.Hashtable;

/** State that every screen shares. */
public final class GameConfig {
   /** Images that outlive a screen: tips, digits and the labels drawn by static helpers. */
   public static Hashtable imageTable = new Hashtable();
   public static GameLoop loop;
   public static MenuView menuView;
   /** 0 while a round runs, 2 once it is won, 3 lost, 4 the game ended. */
   public static int outcome;
   /** Set while the round is hidden or its pause menu is open; the rules stand still then. */
   public static boolean paused;
   /** Set while a tip is shown; the rules stand still then too. */
   public static boolean tipActive;
   public static SaveData saveData;
}
