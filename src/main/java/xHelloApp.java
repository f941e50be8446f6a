/*
 * Applet that draws a fixed greeting at position (50, 25) on each repaint.
 */
import java.applet.Applet;
import java.awt.Graphics;

public class xHelloApp extends Applet
{
   public void paint(Graphics g)
   {
      g.drawString("Hello world!", 50, 25);
   }
};
