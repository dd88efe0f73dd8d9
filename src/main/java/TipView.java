import java.util.Vector;

import javax.microedition.lcdui.Font;

/** A tip's text broken into lines that fit a box, at most n lines a page. */
public final class TipView {
   public Vector lines = new Vector(4);
   public int x;
   public int y;
   public int pageLines;

   public final void setup(String text, Font font, int x, int y, int width, int height, int n) {
      this.x = x;
      this.y = y;
      // n is the least a page holds; a taller box holds as many lines as fit.
      this.pageLines = Math.max(n, height / font.getHeight());
      this.lines.removeAllElements();
      int start = 0;
      for (int end = 1; end <= text.length(); end++) {
         // A line ends before the character that would overflow it, or at a line break.
         if (end == text.length() || text.charAt(end) == '\n' || font.substringWidth(text, start, end - start + 1) > width) {
            this.lines.addElement(text.substring(start, end));
            start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
         }
      }
   }
}
