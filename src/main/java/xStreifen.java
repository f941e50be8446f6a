/*
 * Fills a 512×512 array of packed RGB values with one-pixel stripes alternating between black and
 * white, writes it as a TIFF file through xImageGrabber, then shows the same pixels in an xDisplay
 * window.
 */
import java.awt.Color;

import xjava.display.xDisplay;
import xjava.imagegrabber.xImageGrabber;

public class xStreifen {


   public static void main(String[] args) {
      int width  = 512;
      int height = 512;
      int rgb;
      int[] pixels = new int[width * height];


      for(int i = 0; i < height; i++) {
         for (int j = 0; j < width; j++) {
            rgb = new Color((j % 2) * 255, (j % 2) * 255, (j % 2) * 255).getRGB();
            // The colour depends only on j, and j is scaled by height, so each j fills one whole
            // row: even rows are black and odd rows white, giving horizontal stripes.
            pixels[i + j * height] = rgb;
         }
      }

      int colorType = 5;
      int bitCount  = 3;

      String outTIF = "StreifenHoriz"+width+".tif";

      //----------------
      xImageGrabber outImage = new xImageGrabber();
      outImage.setColorType(colorType);
      outImage.setSize(width, height, bitCount);
      outImage.setImgType("tiff");
      outImage.setOutPixelsCompact(pixels);
      outImage.writeOutImage(outTIF);

      //----------------------
      xDisplay imageWin = new xDisplay("output");
      imageWin.trueColor   = true;
      imageWin.keepRel     = true;
      imageWin.exitOnWindow = true;
      imageWin.xdisp(width, height, pixels);

   }
}
