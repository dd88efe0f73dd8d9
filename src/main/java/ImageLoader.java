import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Loads an image once per cache; a screen clears its cache to let the images go. */
public final class ImageLoader {
   public static Image load(Hashtable cache, String path) {
      Image image = (Image)cache.get(path);
      if (image == null) {
         try {
            image = Image.createImage(path);
         } catch (IOException e) {
            throw new RuntimeException("missing image " + path);
         }

         cache.put(path, image);
      }

      return image;
   }
}
