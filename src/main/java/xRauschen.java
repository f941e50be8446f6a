/*
 * Builds a green-only noise test image whose noise amplitude grows from nothing at the left edge
 * to full range at the right. It writes the image as a TIFF named after the width and shows it in
 * a window. One argument sets both sides and a second overrides the height; the default is 512 by
 * 512.
 */
import java.awt.Color;

import xjava.display.xDisplay;
import xjava.imagegrabber.xImageGrabber;

/**
 * Noise test image generator
 */

public class xRauschen {
  public static void main(String args[]) {
    // -------------------- Defaults ------------------
    int width = 512;
    int height = 512;
    if (args.length>0) width = height = Integer.parseInt(args[0]);
    if (args.length>1) height = Integer.parseInt(args[1]);
    // ---------------------------- start calculation -----------------------------
    int pos = 0;
    int farbe = 0;
    double period = 0.0;
    int pixels[] = new int[width*height];
    for (int i=0; i<height; i++) {
      for (int k=0; k<width; k++, pos++) {
        // switch(1) always takes case 1.
        switch(1) {
          case 0: if (i<height/2)
              farbe = (int)Math.round(127.5+((width-1)/2*127.5/(width-1))*(2*Math.random()-1));
            else farbe = (int)Math.round(127.5+((width-1)*127.5/(width-1))*(2*Math.random()-1));
            break;
          // Noise in ±1 is scaled by k*127.5/(width-1): column 0 is a flat 128, and for width 512
          // column 255 spans about 64 to 191.
          case 1: farbe = (int)Math.round(127.5+(k*127.5/(width-1))*(2*Math.random()-1));
            break;
          case 2: farbe = (int)Math.round((k*255/(width-1))*Math.random());
            break;
          case 3: if (((k % 2 == 0) && (i % 2 == 1)) || ((k % 2 == 1) && (i % 2 == 0)))
              farbe = (int)Math.round(127.5+k*127.5/(width-1));
            else farbe = (int)Math.round(127.5-k*127.5/(width-1));
            break;
          case 4: farbe = (int)Math.round(127.5+k*127.5/(width-1)*Math.sin(k*2*Math.PI/period)*Math.sin(i*2*Math.PI/period));
            break;
        }
        // Only the green channel carries the value.
        pixels[pos] = (new java.awt.Color(0, farbe, 0)).getRGB();
      }
    }
    xImageGrabber img = new xImageGrabber();
    img.setColorType(5);
    img.setSize(width, height, 3);
    img.setImgType("tiff"); //$NON-NLS-1$
    img.setOutPixelsCompact(pixels);
    img.writeOutImage("xRausch"+width+".tif"); //$NON-NLS-1$ //$NON-NLS-2$
    xDisplay disp = new xDisplay("output"); //$NON-NLS-1$
    disp.trueColor = true;
    disp.keepRel = true;
    disp.exitOnWindow = true;
    disp.xdisp(width, height, pixels);
  }
}
