/*
 * Loads the image named by the single argument, rotates the three samples of each pixel in a
 * copied raster and shows that through xDisplay as packed RGB. The edited raster is also saved as
 * TIFF via JAI's filestore, and the loaded image is shown in a scrolling AWT panel.
 */
import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.WritableRaster;
import java.io.IOException;

import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;
import javax.media.jai.TiledImage;
import javax.media.jai.widget.ScrollingImagePanel;

import xjava.display.xDisplay;

/**
* To display an image.
*/
public class xShowImage3 {

/**
 * Reduces a sample to eight bits by shifting out the extra low bits, e.g. 16-bit 40000 >> 8 = 156,
 * then clamps to 0..255.
 */
private static int to8(int v, int bits) {
  return Math.max(0, Math.min(255, bits > 8 ? v >> (bits - 8) : v));
}

public static void main(String[] arg) {
  if ((arg.length != 1)) {
    System.out.println("Usage: java xShowImage3 image_filename");
    System.exit(-1);
  }
  FileSeekableStream stream = null;
  try { stream = new FileSeekableStream(arg[0]);
  } catch (IOException e) {
    e.printStackTrace();
    System.exit(0);
  }
  // The stream above only proves the file opens; the image itself is loaded by name.
  RenderedOp image = JAI.create("fileload", arg[0]);

  WritableRaster raster = image.copyData();
  
  Rectangle r = raster.getBounds();
  System.out.println("Width, Height, X, Y: "+
                     r.getWidth ()+", "+
                     r.getHeight()+", "+
                     r.getX    ()+", "+
                     r.getY    ()
  );

  // Assumes three interleaved samples per pixel; the rotation loop below indexes by 3*i.
  int[] intPix = raster.getPixels(0, 0, (int) r.getWidth(), (int) r.getHeight(), (int[]) null);
  System.out.println(intPix.length);
  // rotate the three channels of each pixel
  for (int i = 0; i < intPix.length / 3; i++) {
    // Each sample takes its right neighbour's value and the last takes the first, so (10, 20, 30)
    // becomes (20, 30, 10).
    int t                = intPix[3*i+0];
          intPix[3*i+0]  = intPix[3*i+1];
          intPix[3*i+1]  = intPix[3*i+2];
          intPix[3*i+2]  = t;
  }
  raster.setPixels(0, 0, (int) r.getWidth(), (int) r.getHeight(), intPix);

  int[] j3i = new int[(int)r.getWidth()*(int)r.getHeight()];

  int w = (int) r.getWidth();
  int h = (int) r.getHeight();
  int nb   = raster.getNumBands();
  int bits = raster.getSampleModel().getSampleSize(0);
  // With fewer than three bands all three colour channels read band 0, giving grey; otherwise
  // bands 0 to 2 give red, green and blue.
  int o1   = nb > 2 ? 1 : 0;
  int o2   = nb > 2 ? 2 : 0;
  for (int y = 0; y < h; y++) {
    for (int x = 0; x < w; x++) {
      // Samples are interleaved nb per pixel in row order, so p indexes the pixel's first sample.
      int p = nb*(x+y*w);
      Color c = new Color(to8(intPix[p+0],  bits),
                          to8(intPix[p+o1], bits),
                          to8(intPix[p+o2], bits));
      j3i[x+y*w] = c.getRGB();
    }
  }

  xDisplay disp = new xDisplay();
  disp.trueColor = true;
  disp.keepRel   = true;
  disp.exitOnWindow  = true;
  disp.xdisp((int) r.getWidth(), (int) r.getHeight(), j3i);
  disp.setDim(300, 300);

  TiledImage ti = new TiledImage(image.getMinX(), image.getMinY(),
                            image.getWidth (), image.getHeight(),
                            image.getMinX(), image.getMinY(),
                            image.getSampleModel(), image.getColorModel()
  );
  ti.setData(raster);

  // Saves the rotated raster as a TIFF file in the working directory.
  ParameterBlockJAI pb = new ParameterBlockJAI("filestore");
  pb.set("gaga.tif", "filename");
  pb.set("tiff",     "format"  );
  pb.setSource(ti, 0);
  JAI.create("filestore", pb);

  int sx = image.getWidth ();
  int sy = image.getHeight();

    ScrollingImagePanel panel = new ScrollingImagePanel(image, sx+4, sy+4);
    Frame frame = new Frame("Show Image");
    frame.add(panel);
    frame.add(panel);
    frame.add(panel);
    frame.pack();
    frame.show();

}
}
