import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws a whole image, or a region of a sheet, at an anchored point. */
public final class ImageDraw {
   public static void draw(Graphics graphics, Image image, int x, int y, int anchor) {
      graphics.drawImage(image, x, y, anchor);
   }

   public static void draw(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
   }
}
