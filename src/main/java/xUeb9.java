/*
 * Loads an image through xImageGrabber and swaps the red and blue channels of every pixel in its
 * central area. It then shows the result in an xDisplay window with trueColor switched on.
 */
import java.awt.Color;
import java.awt.Frame;

import xjava.display.xDisplay;
import xjava.imagegrabber.xImageGrabber;

/**
 * Spielerei
 */
public class xUeb9 extends Frame {

  /**
   * Run the demo-program.
   */
  public static void main (String[] argv) {
   
  
    String ttl = "schon wieder so eine Pflanze";
    
    /* lade bild */
    xImageGrabber igr2 = new xImageGrabber("flowers.tif");
    int xdim = igr2.getWidth();
    int ydim = igr2.getHeight();
    System.out.println("xdim = "+xdim+", ydim = "+ydim );
    int[] bild1 = igr2.getInpPixelsCompact();
          
    /* in der Bildmitte rot und blau vertauschen */
    for (int y = ydim/5; y < ydim*4/5; y++) 
      for (int x = xdim/5; x < xdim*4/5; x++) {
        // Color(int) ignores the top 8 bits, so the rebuilt pixel from getRGB always has alpha
        // 255, whatever the original alpha was.
        Color col = new Color(bild1[x+y*xdim]);
        bild1[x+y*xdim] = new Color (col.getBlue(), col.getGreen(), col.getRed()).getRGB();
      }
      
    xDisplay xd0 = new xDisplay(ttl);
    xd0.trueColor = true;
    xd0.keepRel = true;
    xd0.exitOnWindow = true;
    
    xd0.xdisp (xdim, ydim, bild1);
    xd0.setDim (400,400);
  }
}
