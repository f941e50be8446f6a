/*
 * Loads an image through xImageGrabber and adds 100 to the pixel values in a left-centre block. It
 * subtracts 100 in the block to its right, clamps every value to 0..255 and shows the result in an
 * xDisplay window with trueColor switched off.
 */
import java.awt.Frame;
import xjava.display.xDisplay;
import xjava.imagegrabber.xImageGrabber;

/**
 * Helligkeit in zwei Bildbereichen verändern und anzeigen.
 */
public class xUeb11 extends Frame {

  /**
   * Run the demo-program.
   */
  public static void main (String[] argv) {
     
    String ttl = "schon wieder so eine Pflanze";
    
    /* lade bild */
    xImageGrabber igr2 = new xImageGrabber("swflowers.tif");
    int xdim = igr2.getWidth();
    int ydim = igr2.getHeight();
    System.out.println("xdim = "+xdim+", ydim = "+ydim );
    // The brightened block spans rows ydim/5 to 4·ydim/5 and columns xdim/6 to xdim/2, and the
    // darkened block uses the same rows with columns xdim/2 to 5·xdim/6. With xdim = 600, these
    // are columns 100–299 and 300–499.
    int[] bild1 = igr2.getInpPixelsCompact();
          
    /* linke Mitte aufhellen */
    for (int y = ydim/5; y < ydim*4/5; y++) 
      for (int x = xdim/6; x < xdim*3/6; x++)
        bild1[x+y*xdim]+=100.0;
        
    /* rechte Mitte abdunkeln */
    for (int y = ydim/5; y < ydim*4/5; y++) 
      for (int x = xdim*3/6; x < xdim*5/6; x++)
        bild1[x+y*xdim]-=100.0;

    /* auf 0..255 begrenzen */
    for (int t = 0; t < xdim*ydim; t++) {
      // Clamping runs after both changes, so values pushed past either limit end up at 0 or 255
      // rather than wrapping as colour bits.
      bild1[t] = (bild1[t]>0) ? bild1[t] : 0;
      bild1[t] = (bild1[t]<255) ? bild1[t] : 255;
    }
     
    xDisplay xd0 = new xDisplay(ttl);
    xd0.trueColor = false;
    xd0.keepRel = true;
    xd0.exitOnWindow = true;
    
    xd0.xdisp (xdim, ydim, bild1);
    xd0.setDim (400,400);
  }
}
