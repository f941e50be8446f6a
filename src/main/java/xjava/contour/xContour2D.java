package xjava.contour;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.geometry.xVect;
import xjava.utilities.xArgs;

/**<b>The class xContour2D implements 2-D Contours, 2-D binary masks (double lists), and row-column
   lists (2-D masks in a more compact form).</b>
<dt> A contour set consists of the array kontur:
<br>  kontur[i] - list of i-th contour
<br>  kontur[i][j] - j-th element of the i-th contour; kontur[i][j].length = 2
<br>  kontur[i][j][0] is x-value of element j of contour i
<br>  kontur[i][j][1] is y-value of element j of contour i
<dt> A 2-D mask can have two forms:
<lu><li>a 2-D boolean array: maske[y][x], 0 <= x < mx; 0 <= y < my.
<li>a row-column list: contains three arrays
<br>  nxpnt, nx, px -> nxpnt[i]: # segments of row i
<br>                   [nx[i][j], px[i][j]]: start and end of j-th segment of row i
<lu><li>In both cases x start is at 0 and x end is  mx-1.
A segment is a sequence of adjacent 1's. Segments in each row are sorted
(ascending).<br>
The following mappings are supported:</lu></lu>

<table>
<tr valign="center"><td>From</td><td></td><td>To</td></tr>
<tr valign="center"><td>Row-Col</td><td>
<td>Mask<br>Cont</td></tr>
<tr valign="center"><td>Mask</td><td>
<td>Row-Col<br>Cont</td></tr>
<tr valign="center"><td>Cont</td><td>
<td>Row-Col<br>Mask</td></tr>
</table>
</lu>

<dt> <b>Index of methods:</b>
<dt> <i>Set contour data</i>
<br>   public void setCont(kontur)
<br> <i>Set row-column data</i>
<br>   public void setNxPx(my,nxpnt,nx,px)
<br>   public void setNxPx(mode,my,nxpnt,nx,px)
<br> <i>Set mask data</i>
<br>   public void setMask(mx,my,x)
<br>   public void setMask(x)
<br> <i>Get contour data</i>
<br>   public int[][][] getCont()
<br>   public int[][] getCont(i)
<br> <i>Get mask data</i>
<br>   public boolean[] getMask1()
<br>   public boolean[][] getMask()
<br> <i>Print contour data</i>
<br>   public void print()
<br> <i>In / Outside detection</i>
<br>   public static int inout(point, cont, tol)
<br> <i>Do more things</i>
<br>   public void addPixbuf(n)
<br>   public void addPixbufs(n)
<br>   public xContour2D kont2nxpx(mode,size)
<br>   public xContour2D kont2mask(mx,my)
<br>   public xContour2D nxpx2kont()
<br>   public xContour2D nxpx2mask(mx,my)
<br>   public xContour2D mask2kont()
<br>   public xContour2D mask2nxpx()
<br>
*/
public class xContour2D {
public static final int DEBUG = 0;
  
public String type; // mask, nxpx, contour
public int mx, my;  // x, y-size of mask
public int[][][] kontur;
public String nxpxmode = "x";
public int[] nxpnt;
public int[][] nx, px;
public boolean[][] maske;


  public static void main(String[] argv) {

    String imagePath = null;
    String maskPath = null;
    boolean isMask = true;
    String outputPath = null;
    String preamble = "";
    boolean relative = false;
    int[] color = new int[]{255, 0, 0, 255};
    int colorI;
    double alpha = 0.3D;
    boolean invert = false;
    boolean drawMask = false;
    boolean display = false;
    boolean verbose = false;

    if (argv.length == 0) {
      argv = new String[]{"-u"};
    }
    // The values in args come back in the order the options are put, and the p++ sequence below
    // relies on that order.
    Object[] args = xArgs.getArgs(argv, "xjava.contour.xContour2D", "Display / write an image together with the contours of a black and white mask.\n", new xArgs().put("-i  <inputPath>", 's', "Input path for image.  (Default: '" + imagePath + "')").put("-m  <maskPath>", 's', "Input path for mask (with option -r, can be relative to the input path).  (Default: '" + maskPath + "')").put("-n", 'b', "Is image defined by option -m a mask?  (Default: " + isMask + ")").put("-o  <outputPath>", 's', "Output path for image.  (Default: '" + outputPath + "')").put("-p  <preamble>", 's', "Preamble for the mask / output image name.  (Default: '" + preamble + "')").put("-r", 'b', "Assume path to be relative to the input path.  (Default: " + relative + ")").put("-c  <Rval Gval Bval Aval>", 'i', "Color of contours (R, G, B, A).  (Default: " + color[0] + ", " + color[1] + ", " + color[2] + ", " + color[3] + ")", 0).put("-a  <alpha>", 'd', "Alpha value [0..1] maximal value.  (Default: '" + alpha + "')").put("-b", 'b', "Invert mask?  (Default: " + invert + ")").put("-k", 'b', "Draw mask (rather than contours only)?  (Default: " + drawMask + ")").put("-d", 'b', "Display resulting image?  (Default: " + display + ")").put("-v", 'b', "Verbose?  (Default: " + verbose + ")"));

    int p = 0;
    if (args[p++] != null) {imagePath = ((String) args[p-1]).replace('\\', '/');}
    if (args[p++] != null) {maskPath = ((String) args[p-1]).replace('\\', '/');}
    // Boolean options toggle the default rather than set it.
    if (args[p++] != null) {isMask = ! isMask;}
    if (args[p++] != null) {outputPath = ((String) args[p-1]).replace('\\', '/');}
    if (args[p++] != null) {preamble = (String) args[p-1];}
    if (args[p++] != null) {relative = ! relative;}
    if (args[p++] != null) {
      int[] argsI = ((int[]) args[p-1]);
      if (argsI.length >= 4) {
        colorI = new Color(argsI[0], argsI[1], argsI[2], argsI[3]).getRGB();
      } else if (argsI.length == 3) {
        colorI = new Color(argsI[0], argsI[1], argsI[2]).getRGB();
      } else {
        // A single value is taken as a packed ARGB int.
        colorI = argsI[0];
      }
    } else {
      colorI = new Color(color[0], color[1], color[2], color[3]).getRGB();
    }
    if (args[p++] != null) {alpha = (Double) args[p-1];}
    if (args[p++] != null) {invert = ! invert;}
    if (args[p++] != null) {drawMask = ! drawMask;}
    if (args[p++] != null) {display = ! display;}
    if (args[p++] != null) {verbose = ! verbose;}

    if ((! new File(imagePath).exists()) || (! new File(imagePath).isFile())) {
      System.out.println("error " + imagePath + " not found!");
      return;
    } else {
      String tmpImagePath = imagePath;
      String imagePathPref = "./";
      if (imagePath.indexOf('/') >= 0) {
        tmpImagePath = imagePath.substring(imagePath.lastIndexOf('/') + 1);
        imagePathPref = imagePath.substring(0, imagePath.lastIndexOf('/') + 1);
      }

      if (relative) {
        if (maskPath == null) {
          maskPath = imagePathPref;
        } else {
          maskPath = imagePathPref + maskPath;
        }
      }
      // If the mask path is a directory, the mask file name is formed from the preamble and the
      // image file name.
      if ((new File(maskPath).exists()) && (new File(maskPath).isDirectory())) {
        maskPath = maskPath + preamble + tmpImagePath;
      }

      String basnam = "";
      String extnam = imagePath;
      if (imagePath.indexOf('/') >= 0) {
        basnam = imagePath.substring(0, imagePath.lastIndexOf('/') + 1);
        extnam = imagePath.substring(imagePath.lastIndexOf('/') + 1);
      }
      String outFil = null;
      if (outputPath != null) {
        if (relative) {
          outFil = basnam + outputPath + "/" + preamble + extnam;
        } else {
          outFil = outputPath + "/" + preamble + extnam;
        }
        // Every double slash is collapsed to one, which covers an outputPath that already ends in
        // a slash.
        while (outFil.indexOf("//") >= 0) {
          outFil = outFil.substring(0, outFil.indexOf("//")) + outFil.substring(outFil.indexOf("//") + 1);
        }
        if (! outFil.toLowerCase().endsWith(".tif")) { 
          outFil += ".tif";
        }
      }

      if (verbose) {
        System.out.println("image:    " + imagePath);
        System.out.println("mask:     " + maskPath);
        System.out.println("outFil:   " + outFil);
        System.out.println("preamble: " + preamble);
        System.out.println("doDisp:   " + display);
      }

      if (verbose) {
        System.out.println("read image " + imagePath);
      }

      Object[] imar = xImageVolIO.readIma(imagePath);
      int[] ims = (int[])imar[0];
      int mx = ((int[])imar[1])[0];
      int my = ((int[])imar[1])[1];
      int bpp = ((int[])imar[2])[0];
      boolean isByte = (((int[])imar[2])[1] == 1);
      int s;

      // A byte image is widened to grey RGB so that the blending reads equal channels.
      if (isByte) {
        for (s = 0 ; s < ims.length ; s++) {
          ims[s] = new Color(ims[s], ims[s], ims[s]).getRGB();
        }
      }
      if (display) xDisplay.DispRgbIma(mx, my, ims, "original image", true);

      boolean[] maski;
      Object maskObj;
      if (verbose) {
        System.out.println("read mask " + maskPath);
      }
      if (isMask) {
        Object[] masar = xImageVolIO.readMsk(maskPath);
        maski = (boolean[])masar[0];
        maskObj = maski;

        int mmx = ((int[])masar[1])[0];
        int mmy = ((int[])masar[1])[1];

        // Inverting flips the given mask array in place, before the size check.
        if (invert) {
          for (s = 0 ; s < maski.length ; s++) {
            maski[s] = ! maski[s];
          }
        }
        if (display) xDisplay.DispIma(mmx, mmy, maski, "original mask", true);
        if (mmx != mx || mmy != my) {
          System.out.println("image and mask size is not the same!");
          return;

        }
      } else {
        Object[] masar = xImageVolIO.readImaX(maskPath);
        maskObj = masar[0];
        // imaCont takes no float mask: a 32-bit image is rounded to int values, as other grey
        // images are read.
        if (maskObj instanceof float[]) {
          int[] mskf = new int[((float[])maskObj).length];
          for (s = 0 ; s < mskf.length ; s++) mskf[s] = Math.round(((float[])maskObj)[s]);
          maskObj = mskf;
        }
        int mmx = ((int[])masar[1])[0];
        int mmy = ((int[])masar[1])[1];
        if (display) {
          if (masar[0] instanceof int[]) System.out.println("Single int image "+mx+" x "+my);
          else if (masar[0] instanceof float[]) System.out.println("Single float image "+mx+" x "+my);
        }
        if (mmx != mx || mmy != my) {
          System.out.println("image and mask size is not the same!");
          return;
        }
      }

      // The mask is drawn whole with -k, and as contours only otherwise.
      int[] ima2 = imaCont(mx, my, ims, maskObj, colorI, alpha, ! drawMask);

      if (outFil != null) {
        if (verbose) {
          System.out.println("write image file to " + outFil);
        }
        xImageVolIO.writeRgbIma(outFil, ima2, mx, my);
      }

      if (display) xDisplay.DispRgbIma(mx, my, ima2, "new image", true);
    }

    return;
  }

  /**Constructor.
  */
  public xContour2D() {
  }

  /**Constructor.
  Used, when the mask will be set with setMask(mask).
  @param mx - number of columns
  @param my - number of rows
  */
  public xContour2D(int mx, int my) {
    this.mx = mx;
    this.my = my;
  }

  /**Constructor. Sets one single contour to an xContour2D object.
  @param x - 2-D contour table: x.length = #contour elements; x[i].length = 2
  */
  public xContour2D(double[][] x) {
    int cntnum = 1;
    int[][][] nkont = new int[cntnum][][];
    nkont[0] = points2kont(x);
    setCont(nkont);
  }

  /**Constructor. Sets n contours to an xContour2D object.
  @param x - 3-D contour table: x.length = #contours, x[i].length = #contour elements; x[i][j].length = 2
  */
  public xContour2D(double[][][] x) {
    setCont(points2kont(x));
  }

  /**Constructor. Sets one single contour to an xContour2D object.
  @param x - 2-D contour table: x.length = #contour elements; x[i].length = 2
  Take tables computed by set methods
  */
  public xContour2D(int[][] x) {
    int cntnum = 1;
    int[][][] nkont = new int[cntnum][][];
    nkont[0] = x;
    setCont(nkont);
  }

  /**Constructor.
  @param x - 3-D contour table: x.length = #contours, x[i].length = #contour elements; x[i][j].length = 2
  Take tables computed by set methods
  */
  public xContour2D(int[][][] x) {
    setCont(x);
  }

  /**Constructor.
  @param my - y-size of the tables
  @param nxpnt - i-th element: number of segments in row i
  @param nx - nx[i][j]: start of j-th segment of row i
  @param px - px[i][j]: end of j-th segment of row i
  Take tables computed by set methods
  */
  public xContour2D(int my, int[] nxpnt, int[][] nx, int[][] px) {
    this.setNxPx(my, nxpnt, nx, px);
  }

  /**Constructor.
  @param mode - mode ("x" or "y") of that direction the list is oriented to.
  @param my - y-size of the tables
  @param nxpnt - i-th element: number of segments in row i
  @param nx - nx[i][j]: start of j-th segment of row i
  @param px - px[i][j]: end of j-th segment of row i
  Take tables computed by set methods
  */
  public xContour2D(String mode, int my, int[] nxpnt, int[][] nx, int[][] px) {
    this.setNxPx(mode, my, nxpnt, nx, px);
  }

  /**Constructor.
  @param mx - number of columns of mask
  @param my - number of rows of mask
  @param x - single mask array, i.e. first row is stored first
  Take tables computed by set methods
  */
  public xContour2D(int mx, int my, boolean[] x) {
    this.setMask(mx, my, x);
  }

  /**Constructor.
  @param x - mask array
  Take tables computed by set methods
  */
  public xContour2D(boolean[][] x) {
    this.setMask(x);
  }

  /**Constructor. xContour2D(maskWidth, maskHeight, pixelBuffer)
  This converts a set of pixels into an xContour2D object.
  @param mx - mask width
  @param my - mask height
  @param x - pixel list; y-value = pixelValue / maskWidth; x-value = pixelValue % maskWidth
  */
  public xContour2D(int mx, int my, int[] x) {
    this.setMask(mx, my, x);
  }

  /**Set a contour array.
  Set tables:<lu>
  <br>  kontur - kontur[i]: points of contour i; kontur[i][j].length = 2: x, y
  */
  public void setCont(int[][][] kontur) {
    type = "contour";
    this.kontur = kontur;
  }

  /**Set a segment array.
  Set tables:<lu>
  <br>  nxpnt - i-th element: number of segments in row i
  <br>  nx - nx[i][j]: start of j-th segment of row i
  <br>  px - px[i][j]: end of j-th segment of row i
  */
  public void setNxPx(int my, int[] nxpnt, int[][] nx, int[][] px) {
    setNxPx("y", my, nxpnt, nx, px);
  }

  /**Set a segment array.
  Set tables:<lu>
  <br>  nxpnt - i-th element: number of segments in row i
  <br>  nx - nx[i][j]: start of j-th segment of row i
  <br>  px - px[i][j]: end of j-th segment of row i
  */
  public void setNxPx(String mode, int my, int[] nxpnt, int[][] nx, int[][] px) {
    // The orientation is taken from mode, as in kont2nxpx: "y" tables have one row per y and the
    // given size goes to my, "x" tables one row per x and the size goes to mx. The field nxpxmode
    // names the same tables the other way round (transposed), so "y" sets nxpxmode "x".
    type = "nxpx";
    if (mode.equals("y")) {
      this.nxpxmode = "x";
      this.my = my;
    } else if (mode.equals("x")) {
      this.nxpxmode = "y";
      this.mx = my;
    } else {
      throw new IllegalArgumentException("illegal nxpx mode '" + mode + "'");
    }
    this.nxpnt = nxpnt;
    this.nx = nx;
    this.px = px;
  }

  /**Set a mask array.
  Set masks in array.
  @param x - mask; the method assumes a one-dimensional array to be organized row-wise:
    the first row is stored along the first segment
  */
  public void setMask(int mx, int my, boolean[] x) {
    type = "mask";
    this.mx = mx;
    this.my = my;
    // The flat array is row-major: element (x0, y) is at x0 + y * mx, so x needs at least mx * my
    // entries.
    maske = new boolean[this.my][this.mx];
    for (int y = 0 ; y < this.my; y++) {
      for (int x0 = 0 ; x0 < this.mx ; x0++) {
        maske[y][x0] = x[x0 + y * this.mx];
      }
    }
  }

  /**Set a mask array.
  Set masks in array.
  @param maske - mask array; x-, y-size defined by array dimension
  */
  public void setMask(boolean[][] maske) {
    type = "mask";
    this.maske = maske;
    // The size comes from the array. mx is read from row 0, so an array with no rows fails here.
    my = this.maske.length;
    mx = this.maske[0].length;
  }

  /**Set a mask.
  Use method addPixbuf for actual setting of mask.
  @param mx - x-size of mask to be created
  @param my - y-size of mask to be created
  @param x - single pixbuf list, i.e. first row is stored first
  */
  public void setMask(int mx, int my, int[] x) {
    type = "mask";
    this.mx = mx;
    this.my = my;
    maske = new boolean[this.my][this.mx];
    this.addPixbuf(x);
  }

  /**Get mask as boolean[]. Rows are stored one after the other.
  */
  public boolean[] getMask1() {
    // This is the inverse of setMask(mx, my, boolean[]). A new row-major array is returned each
    // time.
    boolean[] x = new boolean[mx*my];
    for (int y = 0 ; y < my; y++) {
      for (int x0 = 0 ; x0 < mx ; x0++) {
        x[x0 + y * mx] = maske[y][x0];
      }
    }
    return x;
  }

  /**Get mask as boolean[][]. Anchor is top-left corner.
  Top row is indexed with 0. Left colum is indexed with 0.
  */
  public boolean[][] getMask() {
    // The internal array is returned itself, so changes to it affect this object.
    return maske;
  }

  /**Get contour pointer.
  Top row is indexed with 0. Left column is indexed with 0.
  getCont(contour, point, coordinate)
  */
  public int[][][] getCont() {
    return kontur;
  }

  /**Get contour pointer of a single contour.
  Top row is indexed with 0. Left column is indexed with 0.
  getCont(contour, point, coordinate)
  @param i - i-th countour
  */
  public int[][] getCont(int i) {
    return kontur[i];
  }

  /**Add pixbuf to a (maybe identical) mask (xContour2D).
  @param x - single pixbuf list, i.e. first row is stored first
  */
  public void addPixbuf(int[] x) {
    int xp, yp;
    type = "mask";

    // Pixels are added to an existing mask, which is created at the current size only when
    // missing.
    if (this.maske == null) {
      this.maske = new boolean[this.my][this.mx];
    }

    for (int p = 0 ; p < x.length ; p++) {
      // Each entry is a row-major pixel index. Example: with mx 10, the value 37 is x = 7, y = 3.
      // Indices of mx * my or more are rejected, but negative ones are not checked here.
      xp = x[p] % this.mx;
      yp = x[p] / this.mx;

      if (xp >= this.mx || yp >= this.my) {
        throw new IllegalArgumentException("mask size (" + this.mx + ", " + this.my + ") is too small");
      }
      this.maske[yp][xp] = true;
    }
  }

  /**Add pixbufs to a (maybe identical) mask (xContour2D).
  @param x - multiple pixbuf lists, i.e. each pixbuf list is arranged row-wise
  All pixbuf lists are added to the same mask
  */
  public void addPixbufs(int[][] x) {
    for (int m = 0 ; m < x.length ; m++) {
      this.addPixbuf(x[m]);
    }
  }

  /**Print contours.
  Method prints contour elements.
  */
  public void print() {
    // An unknown type prints nothing.
    if (type.equals("contour")) this.printcont();
    else if (type.equals("nxpx")) this.printnxpx();
    else if (type.equals("mask")) this.printmask();
  }

  /**Convert mask / segment array to contour set.
  If required a set of contours is computed.
  Tables kontur are set by the return object.
  @return xContour2D
  */
  public xContour2D toContour() {
    xContour2D xcont = null;
    if (type.equals("mask")) xcont = this.mask2kont();
    else if (type.equals("nxpx")) xcont = this.nxpx2kont();
    else xcont = this;
    return xcont;
  }

  /**Convert contour set / mask array to segment array.
  If required the y-oriented segment array is computed.
  Tables nxpnt, nx, px are set by the return object.
  @return xContour2D
  */
  public xContour2D toNxPx() {
    xContour2D xcont = null;
    // Without a size, kont2nxpx derives the table size from the largest coordinate.
    if (type.equals("contour")) xcont = this.kont2nxpx("y",0);
    else if (type.equals("mask")) xcont = this.mask2nxpx();
    else xcont = this;
    return xcont;
  }

  /**Convert contour set / mask array to segment array.
  If required the segment array is computed.
  Tables nxpnt, nx, px are set by the return object.
  @param mode - mode ("x" or "y") of that direction the segment array is oriented to
  @param size - size of the tables, i.e. segment array size
  @return xContour2D
  */
  public xContour2D toNxPx(String mode, int size) {
    xContour2D xcont = null;
    if (type.equals("contour")) xcont = this.kont2nxpx(mode,size);
    else if (type.equals("mask")) xcont = this.mask2nxpx();
    else xcont = this;
    return xcont;
  }

  /**Convert contour set / segment array to mask.
  If required the mask is computed.
  Arrays are mapped to tables featuring the given x- and y-size.
  Array maske is set by the return object.
  @return xContour2D
  */
  public xContour2D toMask() {
    xContour2D xcont = null;
    // Zero sizes let the conversions derive the extent from the data.
    if (type.equals("contour")) xcont = this.kont2mask(0,0);
    else if (type.equals("nxpx")) xcont = this.nxpx2mask(0,0);
    else xcont = this;
    return xcont;
  }

  /**Convert contour set / segment array to mask.
  If required the mask is computed.
  Arrays are mapped to tables featuring the given x- and y-size.
  Array maske is set by the return object.
  @param mx - mask size in x-direction
  @return xContour2D
  */
  public xContour2D toMask(int mx) {
    xContour2D xcont = null;
    if (type.equals("contour")) xcont = this.kont2mask(mx,0);
    else if (type.equals("nxpx")) xcont = this.nxpx2mask(mx,0);
    else xcont = this;
    return xcont;
  }

  /**Convert contour set / segment array to mask.
  If required the mask is computed.
  Arrays are mapped to tables featuring the given x- and y-size.
  Array maske is set by the return object.
  @param mx - mask size in x-direction
  @param my - mask size in y-direction
  @return xContour2D
  */
  public xContour2D toMask(int mx, int my) {
    xContour2D xcont = null;
    if (type.equals("contour")) xcont = this.kont2mask(mx,my);
    else if (type.equals("nxpx")) xcont = this.nxpx2mask(mx,my);
    else xcont = this;
    return xcont;
  }

  /**Convert contour set / segment array to mask.
  If required the mask is computed.
  Array maske is set by the return object.
  @param x - mask
  @return xContour2D
  */
  public xContour2D toMask(boolean[][] x) {
    xContour2D xcont = null;
    if (type.equals("contour")) xcont = this.kont2mask(x);
    else if (type.equals("nxpx")) xcont = this.nxpx2mask(x);
    else xcont = this;
    return xcont;
  }

  /**Print contours.
  Method prints contour elements.
  */
  public void printcont() {
    System.out.println("# contours: " + kontur.length);
    for (int i = 0 ; i < kontur.length ; i++) {
      System.out.println("  # elements of contour " + i + ": " + kontur[i].length);
      for (int p = 0 ; p < kontur[i].length ; p++) {
        System.out.println("    point " + p + ": (" + kontur[i][p][0] + ", " + kontur[i][p][1] + ")");
      }
    }
  }

  /**Print row lists.
  Method prints segment entries.
  */
  public void printnxpx() {
    int m1 = -1;
    if (nxpxmode.equals("x")) m1 = my;
    else m1 = mx;
    // m1 rows are printed, taken from my in x mode (one row per y) and from mx otherwise, so nxpnt
    // must have at least that many entries.
    for (int i = 0 ; i < m1 ; i++) {
      System.out.print("nxpnt[" + i + "]: " + nxpnt[i] + "    ");
      for (int k = 0 ; k < nxpnt[i] ; k++) {
        System.out.print("nx, px[" + k + "]: " + nx[i][k] + ", " + px[i][k] + "  ");
      }
      System.out.println();
    }
  }

  /**Print mask.
  Method prints mask in a readable arrangement.
  */
  public void printmask() {
    for (int y = 0 ; y < my ; y++) {
      for (int x = 0 ; x < mx ; x++) {
        if (maske[y][x]) System.out.print("1 ");
        else System.out.print("0 ");
      }
      System.out.println();
    }
  }

  /**Convert contour set to segment array.
  Contours are scanned within one xContour2D object.
  Tables nxpnt, nx, px are set by the return object.
  @param mode - mode ("x" or "y") of that direction the list is oriented to.
  @param size - size of the output arrays nx, px in local mode direction (transposed in xContour2D)
  @return xContour2D
  */
  public xContour2D kont2nxpx(String mode, int size) {
    int i;

    int[][][][] table =  {{ {{1,1,1},{0,0,1},{0,0,2}},
                            {{1,1,1},{0,0,1},{0,2,2}},
                            {{1,1,1},{0,0,1},{2,2,2}}},
                          { {{1,1,1},{0,0,1},{0,0,0}},
                            {{0,0,0},{0,2,0},{0,0,0}},
                            {{0,0,0},{-1,0,0},{-1,-1,-1}}},
                          { {{2,2,2},{-1,0,0},{-1,-1,-1}},
                            {{2,2,0},{-1,0,0},{-1,-1,-1}},
                            {{2,0,0},{-1,0,0},{-1,-1,-1}}},
                        };
    if (kontur == null) {throw new IllegalArgumentException("contour is not set");}
    // An empty contour set gives empty tables of the current mx or my rows, each row with room for
    // size entries.
    if (kontur == null || kontur.length == 0 || kontur[0] == null || kontur[0].length == 0 || kontur[0][0] == null || kontur[0][0].length == 0) {
      if (mode.toLowerCase().equals("x")) {
        nxpnt = new int[mx];
        int[] pxpnt = new int[mx];
        nx = new int[mx][size];
        px = new int[mx][size];
        for (i = 0 ; i < mx ; i++) {
          nxpnt[i] = 0;
          pxpnt[i] = 0;
        }
      } else {
        nxpnt = new int[my];
        int[] pxpnt = new int[my];
        nx = new int[my][size];
        px = new int[my][size];
        for (i = 0 ; i < my ; i++) {
          nxpnt[i] = 0;
          pxpnt[i] = 0;
        }
      }
      return new xContour2D(mode, size, nxpnt, nx, px);
    }

    int scx = -1, scy = -1;
    int maxx = -1, maxy = -1;

    // With size 0 the extent is taken from the largest coordinate plus one. Example: a largest x
    // of 9 gives maxx 10 and, in x mode, size 10. mx and my are filled only where they are still
    // zero.
    if (size == 0) {
      maxy = kontur[0][0][1];
      maxx = kontur[0][0][0];
      for (int m = 0; m < kontur.length; m++) {
        for (int n = 0; n < kontur[m].length; n++) {
          maxx = (kontur[m][n][0] > maxx) ? kontur[m][n][0] : maxx;
          maxy = (kontur[m][n][1] > maxy) ? kontur[m][n][1] : maxy;
        }
      }
      maxx++;
      maxy++;
      size = mode.toLowerCase().equals("x") ? maxx : maxy;
      mx = (mx == 0) ? maxx : mx;
      my = (my == 0) ? maxy : my;
    }

    if (mx == 0) {
      mx = size;
    }
    if (my == 0) {
      my = size;
    }

    int[] pxpnt;
    if (mode.toLowerCase().equals("x")) {
      nxpnt = new int[mx];
      pxpnt = new int[mx];
      nx = new int[mx][size];
      px = new int[mx][size];
      for (int pi = 0 ; pi < mx ; pi++) {
        nxpnt[pi] = 0;
        pxpnt[pi] = 0;
      }

      for (int m = 0; m < kontur.length; m++) {
        scx = kontur[m][0][0];
        scy = kontur[m][0][1];
        for (int n = 0; n < kontur[m].length; n++) {
          // The indices wrap, so the contour is treated as closed: the last point steps back to
          // the first.
          int p0 = (n + 1) % kontur[m].length;
          int p1 = (n + 2) % kontur[m].length;

          int ncontmx0 = kontur[m][p0][0] - kontur[m][n][0];
          int ncontmy0 = kontur[m][p0][1] - kontur[m][n][1];

          int ncontmx1 = kontur[m][p1][0] - kontur[m][p0][0];
          int ncontmy1 = kontur[m][p1][1] - kontur[m][p0][1];

          // scx/scy start at point 0 and advance by the step to p0, so the entry recorded belongs
          // to point n+1, the middle point of the two steps being classified.
          scx += ncontmx0;
          scy += ncontmy0;

          // The step deltas index the table, so each must be -1, 0 or 1: successive contour points
          // have to be 8-connected, or the lookup goes out of range. An entry of -1 marks a
          // segment start, 1 a segment end, 2 both and 0 neither.
          int obi = table[ncontmx1 + 1][ncontmy1 + 1][ncontmx0 + 1][ncontmy0 + 1];

          if (obi == -1 || obi == 2) {
            nx[scx][nxpnt[scx]] = scy;
            nxpnt[scx]++;
          }

          if (obi == 1 || obi == 2) {
            px[scx][pxpnt[scx]] = scy;
            pxpnt[scx]++;
          }
        }
      }
    } else {
      nxpnt = new int[my];
      pxpnt = new int[my];
      nx = new int[my][Math.max(mx, size)];
      px = new int[my][Math.max(mx, size)];
      for (int pi = 0 ; pi < my ; pi++) {
        nxpnt[pi] = 0;
        pxpnt[pi] = 0;
      }

      for (int m = 0; m < kontur.length; m++) {
        scx = kontur[m][0][0];
        scy = kontur[m][0][1];
        for (int n = 0; n < kontur[m].length; n++) {
          int p0 = (n + 1) % kontur[m].length;
          int p1 = (n + 2) % kontur[m].length;

          int ncontmx0 = kontur[m][p0][0] - kontur[m][n][0];
          int ncontmy0 = kontur[m][p0][1] - kontur[m][n][1];

          int ncontmx1 = kontur[m][p1][0] - kontur[m][p0][0];
          int ncontmy1 = kontur[m][p1][1] - kontur[m][p0][1];

          scx += ncontmx0;
          scy += ncontmy0;

          // In y mode the same table is indexed with x and y swapped and the two steps in the
          // other order. Here 1 or 2 records a segment start and -1 or 2 a segment end in row scy.
          int obi = table[ncontmy0 + 1][ncontmx0 + 1][ncontmy1 + 1][ncontmx1 + 1];

          if (obi == 1 || obi == 2) {
            // report out-of-range indices before the table write
            if (scy < 0 || scy >= my) {
              System.out.println("gagaa1 " + my + ", " + scy);
            }
            // Out-of-range diagnostics are only printed. The write that follows still indexes with
            // the same values.
            if (pxpnt[scy] < 0 || nxpnt[scy] >= size) {
              System.out.println("gagab1 " + size + ", " + nxpnt[scy]);
            }
            nx[scy][nxpnt[scy]] = scx;
            nxpnt[scy]++;
          }

          if (obi == -1 || obi == 2) {
            if (scy < 0 || scy >= my) {
              System.out.println("gagaa2 " + my + ", " + scy);
            }
            if (pxpnt[scy] < 0 || pxpnt[scy] >= size) {
              System.out.println("gagab2 " + size + ", " + pxpnt[scy]);
            }
            px[scy][pxpnt[scy]] = scx;
            pxpnt[scy]++;
          }
        }
      }
    }
    int[] nxl;
    int[] pxl;
    // The rows are cut to their used length and sorted ascending, because contour order alone does
    // not give left-to-right segment order. The loop runs over size rows, so size has to match the
    // number of rows allocated above.
    for (i = 0 ; i < size ; i++) {
      nxl = new int[nxpnt[i]];
      pxl = new int[pxpnt[i]];

      System.arraycopy(nx[i], 0, nxl, 0, nxpnt[i]);
      System.arraycopy(px[i], 0, pxl, 0, pxpnt[i]);

      if (pxpnt[i] > 1) {
        Arrays.sort(pxl);
      }
      if (nxpnt[i] > 1) {
        Arrays.sort(nxl);
      }

      nx[i] = nxl;
      px[i] = pxl;
    }

    return new xContour2D(mode, size, nxpnt, nx, px);
  }

  /**Convert contour set to mask.
  Contours are scanned within one xContour2D object.
  Array maske is set by the return object.
  @param mx - mask size in x-direction of target mask
  @param my - mask size in y-direction of target mask
  @return xContour2D
  */
  public xContour2D kont2mask(int mx, int my) {
    xContour2D target;
    if (kontur == null) {throw new IllegalArgumentException("contour is not set");}

    // The y-oriented tables are built on this object. The conversion below reads them through
    // nxpxmode, not through the returned object.
    target = kont2nxpx("y", my); // nx and px tables are oriented along y direction
    target = nxpx2mask(mx, my);

    return target;
  }

  /**Convert contour set to mask.
  Contours are scanned within one xContour2D object.
  Array maske is set by the return object.
  @param x - mask
  @return xContour2D
  */
  public xContour2D kont2mask(boolean[][] x) {
    xContour2D target;
    if (kontur == null) {throw new IllegalArgumentException("contour is not set");}

    if (x != null) {
      // A mask that is passed in fixes the size and receives the result in place, so a
      // caller-owned array is modified.
      mx = x[0].length;
    }
    if (x != null) {
      my = x.length;
    }
    if (x != null) {
      maske = x;
    } else {
      maske = new boolean[my][mx];
    }

    target = kont2nxpx("y", my); // nx and px tables are oriented along y direction
    target = this.nxpx2mask(maske);

    return target;
  }

  /**Convert segment array to contour set.
  Tables contours are set by the return object.
  @return xContour2D
  */
  public xContour2D nxpx2kont() {
    // table[direction - 1][candidate] = {dx, dy, new direction}
    int i, p, m2;

    // Each row gives the three candidate moves for the current direction (1 to 4), tried in order,
    // as {dx, dy, next direction}. The candidate {0, 0, d} only turns in place. tabelley is
    // tabellex with dy negated for the other orientation.
    int[][][] table =  new int[4][3][3];
    int[][][] tabellex =  {{ {1,-1, 4}, {1, 0, 1}, {0, 0, 2}},
                           { {1, 1, 1}, {0, 1, 2}, {0, 0, 3}},
                           {{-1, 1, 2},{-1, 0, 3}, {0, 0, 4}},
                           {{-1,-1, 3},{ 0,-1, 4}, {0, 0, 1}},
                          };
    int[][][] tabelley =  {{ {1, 1, 4}, {1, 0, 1}, {0, 0, 2}},
                           { {1,-1, 1}, {0,-1, 2}, {0, 0, 3}},
                           {{-1,-1, 2},{-1, 0, 3}, {0, 0, 4}},
                           {{-1, 1, 3},{ 0, 1, 4}, {0, 0, 1}},
                          };

    if (nxpnt == null || nx == null || px == null) {throw new IllegalArgumentException("nxpx tables are not set");}
    if (! (nxpxmode.equals("x") || nxpxmode.equals("y"))) {
      throw new IllegalArgumentException("illegal mode " + nxpxmode);
    }
    int xc, yc, goon, goon1, scx, scy, lastdir;
    boolean[] besucht;
    int dx, dy;
    int cntnum;
    int m1;

    ArrayList xl = new ArrayList(8);
    ArrayList yl = new ArrayList(8);
    ArrayList ktpnt = new ArrayList(8);

    int kontcnt = 0;
    int ktpx, ktpy;
    if (nxpxmode.equals("x")) {
      m1 = my;
      for (i = 0 ; i < 4 ; i++) {
        for (m2 = 0 ; m2 < 3 ; m2++) {
          for (p = 0 ; p < 3 ; p++) {
            table[i][m2][p] = tabellex[i][m2][p];
          }
        }
      }
    } else {
      m1 = mx;
      for (i = 0 ; i < 4 ; i++) {
        for (m2 = 0 ; m2 < 3 ; m2++) {
          for (p = 0 ; p < 3 ; p++) {
            table[i][m2][p] = tabelley[i][m2][p];
          }
        }
      }
    }

    int maxima;
    int indxi = 0;
    maxima = 0;
    // besucht holds one flag per segment, indexed as segment + row * maxima, where maxima is the
    // largest segment count in any row. Example: with at most 3 segments per row, segment 1 of row
    // 4 uses index 13.
    for (i = 0; i < nxpnt.length; i++) {
      maxima = nxpnt[i] > maxima ? nxpnt[i] : maxima;
    }
    besucht = new boolean[maxima*m1];

    for (ktpx = 0 ; ktpx < m1 ; ktpx++) {
      for (ktpy = 0 ; ktpy < nxpnt[ktpx] ; ktpy++) {
        indxi = ktpy + ktpx * maxima;
        // Each segment not yet reached by an earlier trace starts a contour at its first pixel,
        // heading in direction 4.
        if (! besucht[indxi]) {
          // start a new contour at the left end of an unvisited segment
          kontcnt++;
          xc = nx[ktpx][ktpy];
          yc = ktpx;
          lastdir = 4;
          besucht[indxi] = true;

          cntnum = 1;

          scx = xc;
          scy = yc;

          xl.add(new Integer(xc));
          yl.add(new Integer(yc));
          goon1 = 0;

          while (goon1 == 0) {
            goon = 0;
            for (int postabi = 0 ; postabi < 3 && goon == 0 ; postabi++) {
              dx = xc + table[lastdir - 1][postabi][0];
              dy = yc + table[lastdir - 1][postabi][1];
              // Only the lower bounds and the row count are checked here. A column beyond the
              // row's segments simply fails the membership test in xdrinnen.
              if (0 <= dx && 0 <= dy && dy < m1) {
                xSnxpx tcore = xdrinnen(dx, nxpnt[dy], nx[dy], px[dy]);
                if (tcore.drinn == true) {
                  goon = 1;
                  int oldx = xc;
                  int oldy = yc;
                  xc = dx;
                  yc = dy;
                  lastdir = table[lastdir - 1][postabi][2];

                  indxi = tcore.snxpx + dy * maxima;
                  // A segment counts as visited when the trace enters its first pixel heading in
                  // direction 4, so the same segment does not start a second contour.
                  if (lastdir == 4 && dx == tcore.snx) {
                    besucht[indxi] = true;
                  }

                  // The trace ends only when it returns to the start with direction 4. Turning in
                  // place does not move, so such a step adds no point.
                  if (xc == scx && yc == scy && lastdir == 4) {
                    goon1 = 1;
                  } else if (xc != oldx || yc != oldy) {
                    cntnum++;

                    xl.add(new Integer(xc));
                    yl.add(new Integer(yc));
                  }
                }
              }
            }
          }

          // A repeated start point at the tail is dropped, so each contour lists the start once.
          if (cntnum > 1) {
            if (((Integer) xl.get(xl.size() - 1)).intValue() == scx &&
                ((Integer) yl.get(yl.size() - 1)).intValue() == scy) {
              cntnum--;
              xl.remove(xl.size() - 1);
              yl.remove(yl.size() - 1);
            }
          }

          // Each count is stored in the order its contour was found. The rebuild below relies on
          // that order.
          ktpnt.add(new Integer(cntnum));
        }
      }
    }

    int ndx = 0;

    // All points are stored in one flat list. ktpnt holds each contour's count, so the list is cut
    // back into contours in the order they were found. In y mode the table rows are columns, so
    // the traced position along a row is y and the row index is x.
    kontur = new int[kontcnt][][];
    for (int i1 = 0 ; i1 < kontcnt ; i1++) {
      cntnum = ((Integer) ktpnt.get(i1)).intValue();
      kontur[i1] = new int[cntnum][2];
      for (p = 0 ; p < kontur[i1].length ; p++) {
        kontur[i1][p][nxpxmode.equals("x") ? 0 : 1] = ((Integer) xl.get(ndx)).intValue();
        kontur[i1][p][nxpxmode.equals("x") ? 1 : 0] = ((Integer) yl.get(ndx)).intValue();
        ndx++;
      }
    }

    return new xContour2D(kontur);
  }

  /**<b>Inner class necessary for nxpx2kont.</b> */
  private class xSnxpx {
    public boolean drinn;
    public int snxpx;
    public int snx;
    public int spx;
  }

  /**
   * Linear search for the segment of a row that contains dx, with both ends included. If none
   * contains it, snxpx equals nxadd and drinn is false.
   */
  private xSnxpx xdrinnen(int dx, int nxadd, int[] templ, int[] tempr) {
    xSnxpx tcore = new xSnxpx();
    int m2 = 0;

    for (m2 = 0 ; m2 < nxadd ; m2++) {
      if (templ[m2] <= dx &&
          dx <= tempr[m2]) {
        break;
      }
    }

    tcore.snxpx = m2;
    if (tcore.snxpx < nxadd) {
      tcore.snx = templ[m2];
      tcore.spx = tempr[m2];
      tcore.drinn = true;
    } else {
      tcore.drinn = false;
    }

    return tcore;
  }

  /**Convert segment array to mask.
  Array maske is set by the return object.
  @param x - mask size in x-direction (ignored if not positive)
  @param y - mask size in y-direction (ignored if not positive)
  @return xContour2D
  */
  public xContour2D nxpx2mask(int x, int y) {
    xContour2D target;
    int yc;
    int xc;

    if (nxpnt == null || nx == null || px == null) {throw new IllegalArgumentException("nxpx tables are not set");}

    // Sizes of 0 or below keep the current mx and my. A remaining zero size in the oriented
    // direction is derived from the last, largest end value plus one.
    if (x > 0) {
      mx = x;
    }
    if (y > 0) {
      my = y;
    }

    if (nxpxmode.equals("x")) {
      if (mx == 0) {
        for (int i = 0 ; i < my ; i++) {
          if (nxpnt[i] > 0) {
            mx = (px[i][nxpnt[i] - 1] > mx) ? px[i][nxpnt[i] - 1] : mx;
          }
        }
        mx++;
      }

      maske = new boolean[my][mx];
      for (int i = 0 ; i < my ; i++) {
        for (int p = 0 ; p < nxpnt[i] ; p++) {
          // Segment ends are clamped to the mask in place, so the stored nx and px tables change.
          if (nx[i][p] < 0) {
            nx[i][p] = 0;
          }

          if (px[i][p] >= mx) {
            px[i][p] = mx - 1;
          }

          for (xc = nx[i][p] ; xc <= px[i][p] ; xc++) {
            maske[i][xc] = true;
          }
        }
      }
    } else if (nxpxmode.equals("y")) {
      if (my == 0) {
        for (int i = 0 ; i < mx ; i++) {
          if (nxpnt[i] > 0) {
            my = (px[i][nxpnt[i] - 1] > my) ? px[i][nxpnt[i] - 1] : my;
          }
        }
        my++;
      }

      maske = new boolean[my][mx];
      // In y mode row i of the tables is column i of the mask, so entries run along y.
      for (int i = 0 ; i < mx ; i++) {
        for (int p = 0 ; p < nxpnt[i] ; p++) {
          if (nx[i][p] < 0) {
            nx[i][p] = 0;
          }

          if (px[i][p] >= my) {
            px[i][p] = my - 1;
          }

          for (yc = nx[i][p] ; yc <= px[i][p] ; yc++) {
            maske[yc][i] = true;
          }
        }
      }
    } else {throw new IllegalArgumentException("invalid nxpx mode '" + nxpxmode + "'");}

    target = new xContour2D(maske);
    return target;
  }

  /**Convert  segment array to mask.
  Array maske is set by the return object.
  @param x - mask
  @return xContour2D
  */
  public xContour2D nxpx2mask(boolean[][] x) {
    xContour2D target;
    int yc;
    int xc;

    if (nxpnt == null || nx == null || px == null) {throw new IllegalArgumentException("nxpx tables are not set");}

    // A given mask fixes the size and is filled in place. Unlike the size-based variant, no
    // clamping is done, so the segments must fit.
    if (x != null) {
      mx = x[0].length;
    }
    if (x != null) {
      my = x.length;
    }
    if (nxpxmode.equals("x")) {
      if (mx == 0) {
        for (int i = 0 ; i < my ; i++) {
          if (nxpnt[i] > 0) {
            mx = (px[i][nxpnt[i] - 1] > mx) ? px[i][nxpnt[i] - 1] : mx;
          }
        }
        mx++;
      }

      if (x != null) {
        maske = x;
      } else {
        maske = new boolean[my][mx];
      }
      for (int i = 0 ; i < my ; i++) {
        for (int p = 0 ; p < nxpnt[i] ; p++) {
          for (xc = nx[i][p] ; xc <= px[i][p] ; xc++) {
            maske[i][xc] = true;
          }
        }
      }
    } else if (nxpxmode.equals("y")) {
      if (my == 0) {
        for (int i = 0 ; i < mx ; i++) {
          if (nxpnt[i] > 0) {
            my = (px[i][nxpnt[i] - 1] > my) ? px[i][nxpnt[i] - 1] : my;
          }
        }
        my++;
      }

      if (x != null) {
        maske = x;
      } else {
        maske = new boolean[my][mx];
      }
      for (int i = 0 ; i < mx ; i++) {
        for (int p = 0 ; p < nxpnt[i] ; p++) {
          for (yc = nx[i][p] ; yc <= px[i][p] ; yc++) {
            maske[yc][i] = true;
          }
        }
      }
    } else {throw new IllegalArgumentException("invalid nxpx mode '" + nxpxmode + "'");}

    target = new xContour2D(maske);
    return target;
  }

  /**Convert mask to contour set.
  Tables contours are set by the return object.
  @return xContour2D
  */
  public xContour2D mask2kont() {
    xContour2D target;
    int xc, yc;
    boolean[] besucht;
    int scx, scy;
    int lastdir;
    int dx, dy;
    int cntnum;
    int goon, goon1;
    int ktpx, ktpy;

    // lookup[direction - 1][candidate] = {dx, dy, new direction}
    int[][][] lookup =  {{ {1,-1, 4}, {1, 0, 1}, {0, 0, 2}},
                         { {1, 1, 1}, {0, 1, 2}, {0, 0, 3}},
                         {{-1, 1, 2},{-1, 0, 3}, {0, 0, 4}},
                         {{-1,-1, 3},{ 0,-1, 4}, {0, 0, 1}},
                        };

    if (maske == null) {throw new IllegalArgumentException("mask is not set");}

    ArrayList xl = new ArrayList(8);
    ArrayList yl = new ArrayList(8);
    ArrayList ktpnt = new ArrayList(8);

    int kontcnt = 0;
    int Pcnt = 0;
    int p;

    besucht = new boolean[mx*my];

    for (ktpy = 0 ; ktpy < my ; ktpy++) {
      for (ktpx = 0 ; ktpx < mx ; ktpx++) {
        // start a new contour at the left end of an unvisited segment
        if (! besucht[ktpx + ktpy * mx] && maske[ktpy][ktpx] && (ktpx == 0 || ! maske[ktpy][ktpx-1])) {
          kontcnt++;
          xc = ktpx;
          yc = ktpy;
          lastdir = 4;
          besucht[xc + yc*mx] = true;

          cntnum = 1;
          Pcnt++;

          scx = xc;
          scy = yc;

          xl.add(new Integer(xc));
          yl.add(new Integer(yc));
          goon1 = 0;
          while (goon1 == 0) {
            goon = 0;
            for (int postabi = 0 ; postabi < 3 && goon == 0 ; postabi++) {
              dx = xc + lookup[lastdir-1][postabi][0];
              dy = yc + lookup[lastdir-1][postabi][1];
              // Candidates outside the mask are skipped, so the mask border acts as background.
              if (0 <= dx && dx < mx && 0 <= dy && dy < my) {
                p = xc + lookup[lastdir-1][postabi][0] + (yc + lookup[lastdir-1][postabi][1]) * mx;
                if ((maske[p/mx][p%mx])) { // if field is one take it !
                  goon = 1;
                  int oldx = xc;
                  int oldy = yc;
                  xc += lookup[lastdir-1][postabi][0];
                  yc += lookup[lastdir-1][postabi][1];
                  lastdir = lookup[lastdir-1][postabi][2];

                  // A pixel is marked visited only when entered in direction 4. A run reached that
                  // way is not started again by the scan.
                  if (lastdir == 4) {
                    besucht[p] = true;
                  }

                  if (xc == scx && yc == scy && lastdir == 4) {
                    goon1 = 1;
                  } else if (xc != oldx || yc != oldy) {
                    cntnum++;
                    Pcnt++;

                    xl.add(new Integer(xc));
                    yl.add(new Integer(yc));
                  }
                }
              }
            }
          }

          // Pcnt counts all stored points, so Pcnt - 1 is the last one added. A duplicate of the
          // start at the end is removed.
          if (cntnum > 1) {
            if (((Integer) xl.get(Pcnt - 1)).intValue() == scx &&
                ((Integer) yl.get(Pcnt - 1)).intValue() == scy) {
              cntnum--;
              Pcnt--;
              xl.remove(Pcnt);
              yl.remove(Pcnt);
            }
          }

          ktpnt.add(new Integer(cntnum));
        }
      }
    }

    int ndx = 0;

    kontur = new int[kontcnt][][];
    for (int i1 = 0 ; i1 < kontcnt ; i1++) {
      cntnum = ((Integer) ktpnt.get(i1)).intValue();
      kontur[i1] = new int[cntnum][2];
      for (p = 0; p < kontur[i1].length ; p++) {
        kontur[i1][p][0] = ((Integer) xl.get(ndx)).intValue();
        kontur[i1][p][1] = ((Integer) yl.get(ndx)).intValue();
        ndx++;
      }
    }

    target = new xContour2D(kontur);

    return target;
  }

  /**Convert mask to segment array.
  Tables nxpnt, nx, px are set by the return object.
  @return xContour2D
  */
  public xContour2D mask2nxpx() {
    xContour2D target;

    int x, y, xa, xu;

    if (maske == null) {throw new IllegalArgumentException("mask is not set");}

    // In x mode runs are collected per row y. Starts are set where a pixel is set and its left
    // neighbour is clear, ends where the right neighbour is clear, and the edge columns count as
    // clear outside. Each run therefore has one start and one end, and nxpnt takes the start
    // count.
    if (nxpxmode.equals("x")) {
      nxpnt = new int[this.my];
      this.nx = new int[this.my][this.mx];
      this.px = new int[this.my][this.mx];
      for (y = 0 ; y < this.my ; y++) {
        xa = 0;
        xu = 0;
        if (maske[y][0]) {this.nx[y][xa++] = 0;}
        for (x = 1 ; x < this.mx ; x++) {
          if ((! maske[y][x-1]) && maske[y][x]) {this.nx[y][xa++] = x;}
        }
        for (x = 0 ; x < this.mx-1 ; x++) {
          if (maske[y][x] && (! maske[y][x+1])) {this.px[y][xu++] = x;}
        }
        if (maske[y][this.mx-1]) {this.px[y][xu++] = this.mx - 1;}

        nxpnt[y] = xa;
      }
    } else if (nxpxmode.equals("y")) {
      // In y mode runs are collected per column x of maske, and the table row is that column with
      // the position running along y.
      nxpnt = new int[this.mx];
      this.nx = new int[this.mx][this.my];
      this.px = new int[this.mx][this.my];
      for (x = 0 ; x < this.mx ; x++) {
        xa = 0;
        xu = 0;
        if (maske[0][x]) {this.nx[x][xa++] = 0;}
        for (y = 1 ; y < this.my ; y++) {
          if ((! maske[y-1][x]) && maske[y][x]) {this.nx[x][xa++] = y;}
        }
        for (y = 0 ; y < this.my-1 ; y++) {
          if (maske[y][x] && (! maske[y+1][x])) {this.px[x][xu++] = y;}
        }
        if (maske[this.my-1][x]) {this.px[x][xu++] = this.my - 1;}

        nxpnt[x] = xa;
      }
    } else {throw new IllegalArgumentException("invalid nxpx mode '" + nxpxmode + "'");}

    // The working rows are sized to the full extent. Here they are cut to their segment counts.
    int[][] tmpnx = this.nx;
    int[][] tmppx = this.px;
    this.nx = new int[nxpnt.length][];
    this.px = new int[nxpnt.length][];
    for (int i = 0 ; i < nxpnt.length ; i++) {
      this.nx[i] = new int[nxpnt[i]];
      System.arraycopy(tmpnx[i], 0, this.nx[i], 0, nxpnt[i]);
      this.px[i] = new int[nxpnt[i]];
      System.arraycopy(tmppx[i], 0, this.px[i], 0, nxpnt[i]);
    }


    target = new xContour2D(this.my, nxpnt, this.nx, this.px);

    return target;
  }

  /**Detect if point q = [x, y] is inside the contour set cx.
  @param q - point to be checked; q[0] = x;  q[1] = y
  @param cx - set of contours
  @param tol - tolerance value
  @return 1 - inside, 2 - on the contour, 3 - outside
  */
  public static int inout(double[] q, int[][][] cx, double tol) {
    // first loop for match with a contour point
    for (int c = 0 ; c < cx.length ; c++) {
      for (int i = 0 ; i < cx[c].length ; i++) {
        if (Math.abs(cx[c][i][0]-q[0]) < tol && Math.abs(cx[c][i][1]-q[1]) < tol) return 2;
      }
    }
    //  second loop for match on an edge
    for (int c = 0 ; c < cx.length ; c++) {
      for (int i = 0 ; i < cx[c].length ; i++) {

        double cd0x = q[0]-cx[c][i][0];
        double cd0y = q[1]-cx[c][i][1];

        double cd1x = q[0]-cx[c][(i+1) % (cx[c].length)][0];
        double cd1y = q[1]-cx[c][(i+1) % (cx[c].length)][1];

        // A near-zero cross product means q lies on the line through the edge. Differing signs of
        // the two offsets place q between the end points, so it is on the edge.
        if (Math.abs(cd0x * cd1y - cd0y * cd1x) <= tol) {
          if (sign(cd0x) != sign(cd1x) || sign(cd0y) != sign(cd1y)) return 2;
        }
      }
    }

    // third loop sums up the angles seen from q
    boolean inside = false;
    for (int c = 0 ; c < cx.length ; c++) {
      double sumangles = 0.;
      for (int i = 0 ; i < cx[c].length ; i++) {

        double cd0x = q[0]-cx[c][i][0];
        double cd0y = q[1]-cx[c][i][1];

        double cd1x = q[0]-cx[c][(i+1) % (cx[c].length)][0];
        double cd1y = q[1]-cx[c][(i+1) % (cx[c].length)][1];

        double a0 = Math.sqrt(cd0x*cd0x + cd0y*cd0y);
        double a1 = Math.sqrt(cd1x*cd1x + cd1y*cd1y);
        // s and co are the sine and cosine of the angle the edge spans as seen from q. Rounding
        // can push them slightly past ±1, which would make asin return NaN, hence the clamp below.
        double s = (cd0y * cd1x - cd0x * cd1y) / (a0*a1);
        double co = (cd0x * cd1x + cd0y * cd1y) / (a0*a1);

        // -1.00000000001 <= s,co <= 1.00000000001
        s = Math.max(-1., Math.min(1., s));
        co = Math.max(-1., Math.min(1., co));
        double psi = Math.asin(s);

        // asin only covers [-π/2, π/2]. A negative cosine folds psi into (-π, π], giving the full
        // signed angle.
        if (co < 0.) {
          if (s > 0.) {
            psi = Math.PI - psi;
          } else {
            psi = -Math.PI - psi;
          }
        }
        sumangles += psi;
      }

      // should be either ~ 2 * PI or ~ 0
      if (Math.abs(sumangles) > Math.PI) {
        inside = (inside == false);
      }
    }

    if (inside) return 1;
    else return 3;
  }

  /**Detect if point q = [x, y] is inside the contour set cx.
  Input tables contain double contours
  @param q - point to be checked; q[0] = x;  q[1] = y
  @param cx - set of contours
  @param eps - tolerance value
  @return 1 - inside, 2 - on the contour, 3 - outside
  */
  public static int inout(double[] q, double[][][] cx, double eps) {
    // first loop for match with a contour point
    for (int c = 0 ; c < cx.length ; c++) {
      for (int i = 0 ; i < cx[c].length ; i++) {
        if (Math.abs(cx[c][i][0]-q[0]) < eps && Math.abs(cx[c][i][1]-q[1]) < eps) return 2;
      }
    }
    //  second loop for match on an edge
    for (int c = 0 ; c < cx.length ; c++) {
      for (int i = 0 ; i < cx[c].length ; i++) {

        double cd0x = q[0]-cx[c][i][0];
        double cd0y = q[1]-cx[c][i][1];

        double cd1x = q[0]-cx[c][(i+1) % (cx[c].length)][0];
        double cd1y = q[1]-cx[c][(i+1) % (cx[c].length)][1];

        if (Math.abs(cd0x * cd1y - cd0y * cd1x) <= eps) {
          if (sign(cd0x) != sign(cd1x) || sign(cd0y) != sign(cd1y)) return 2;
        }
      }
    }

    // third loop sums up the angles seen from q
    boolean inside = false;
    for (int c = 0 ; c < cx.length ; c++) {
      double sumangles = 0.;
      for (int i = 0 ; i < cx[c].length ; i++) {

        double cd0x = q[0]-cx[c][i][0];
        double cd0y = q[1]-cx[c][i][1];

        double cd1x = q[0]-cx[c][(i+1) % (cx[c].length)][0];
        double cd1y = q[1]-cx[c][(i+1) % (cx[c].length)][1];

        double a0 = Math.sqrt(cd0x*cd0x + cd0y*cd0y);
        double a1 = Math.sqrt(cd1x*cd1x + cd1y*cd1y);
        double s = (cd0y * cd1x - cd0x * cd1y) / (a0*a1);
        double co = (cd0x * cd1x + cd0y * cd1y) / (a0*a1);

        // -1.00000000001 <= s,co <= 1.00000000001
        s = Math.max(-1., Math.min(1., s));
        co = Math.max(-1., Math.min(1., co));
        double psi = Math.asin(s);

        if (co < 0.) {
          if (s > 0.) {
            psi = Math.PI - psi;
          } else {
            psi = -Math.PI - psi;
          }
        }
        sumangles += psi;
      }

      // should be either ~ 2 * PI or ~ 0
      if (Math.abs(sumangles) > Math.PI) {
        inside = (inside == false);
      }
    }

    if (inside) return 1;
    else return 3;
  }

  /**
   * Zero counts as positive, so a zero difference and a positive difference give the same sign in
   * the edge test of inout.
   */
  public static double sign(double x) {
    if (x >= 0.) return 1.;
    else return -1.;
  }

  /**Read cont ROI file given by path.
  Reads cont ROI file. The output is one xContour2D object for each slice.
  @param path - cont ROI file path
  @param head - header; head[0] receives the header bytes if head is not null
  @return xContour2D[] conts; conts[z].kontur[m][n]:
    z-coordinate of slice,
    m-th contour in that slice,
    and n-th point of the m-th contour
  */
  public static xContour2D[] readContourSet(String path, byte[][] head) {
    xContour2D[] conts = null;

    FileInputStream fIn1;
    try {
      fIn1 = new FileInputStream(path);
    } catch (FileNotFoundException e) {
      throw new IllegalArgumentException("File " + path + " not found");
    }
    DataInputStream fIn = new DataInputStream(fIn1);

    try { // reading stuff !
      int headsize, mx, my, nSlice, nobject;
      // header Size | header Bytes | mx | my | number of slices | slice (number of contours | contour (number of points | coordinates))

      headsize = fIn.readInt();
      if (headsize > 0 && head != null) {
        head[0] = new byte[headsize];
        // With head null the header bytes are skipped below, so the reads that follow start after
        // the header.
        fIn.read(head[0]);
      } else if (headsize > 0) {
        fIn.readFully(new byte[headsize]);
      }

      mx = fIn.readInt();
      my = fIn.readInt();
      nSlice = fIn.readInt();
      conts = new xContour2D[nSlice];
      for (int s = 0 ; s < conts.length ; s++) {
        nobject = fIn.readInt();
        // Every slice shares the mx and my read from the file.
        conts[s] = new xContour2D(mx, my);
        conts[s].type = "contour";
        conts[s].kontur = new int[nobject][][];

        for (int m = 0 ; m < conts[s].kontur.length ; m++) {
          int npoint = fIn.readInt();
          conts[s].kontur[m] = new int[npoint][2];
          for (int n = 0 ; n < conts[s].kontur[m].length ; n++) {
            conts[s].kontur[m][n][0] = fIn.readInt();
            conts[s].kontur[m][n][1] = fIn.readInt();
          }
        }
      }

    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot read from " + path);
    }

    try {
      fIn.close();
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot close " + path);
    }

    return conts;
  }

  /**Write cont ROI file to path.
  Writes cont ROI file. The cont ROI input is one xContour2D object for each slice.
  @param path - cont ROI file path
  @param head - header
  @param mx - x-size of cont ROI file slice
  @param my - y-size of cont ROI file slice
  @param xConts; xConts[z].kontur[m][n]:
    z-coordinate of slice,
    m-th contour in that slice,
    and n-th point of the m-th contour
  */
  public static void writeContourSet(String path, byte[] head, int mx, int my, xContour2D[] xConts) {
    FileOutputStream fOut1;
    try {
      fOut1 = new FileOutputStream(path);
    } catch (FileNotFoundException e) {
      System.out.println("Cannot create file " + path);
      return;
    }
    DataOutputStream fOut = new DataOutputStream(fOut1);

    try { // writing stuff !
      // header Size | header Bytes | mx | my | number of slices | slice (number of contours | contour (number of points | coordinates))

      if (head != null && head.length > 0) {
        fOut.writeInt(head.length);
        fOut.write(head);
      } else {
        fOut.writeInt(0);
      }

      fOut.writeInt(mx);
      fOut.writeInt(my);
      fOut.writeInt(xConts.length);
      for (int s = 0 ; s < xConts.length ; s++) {
        fOut.writeInt(xConts[s].kontur.length); // number of objects in slice s

        for (int m = 0 ; m < xConts[s].kontur.length ; m++) { // new object in slice s
          fOut.writeInt(xConts[s].kontur[m].length); // number of points in object m
          for (int n = 0 ; n < xConts[s].kontur[m].length ; n++) { // new point in object m
            fOut.writeInt(xConts[s].kontur[m][n][0]); // x-value
            fOut.writeInt(xConts[s].kontur[m][n][1]); // y-value
          }
        }
      }

    } catch (IOException e) {
      System.out.println("Cannot write to " + path);
      return;
    }

    try {
      fOut.close();
    } catch (IOException e) {
      System.out.println("Cannot close " + path);
      return;
    }

    return;
  }

  /**Convert array of contours stored as doubles to integer contours.
  Create integer cont array with connected points.
  @param x - x values and y values of all contours
  @return contArray - contour array in integer type (error up to 1 pixel)
  */
  public static int[][][] points2kont(double[][][] x) {
    int[][][] nkont = new int[x.length][][];

    for (int i = 0 ; i < x.length ; i++) {
      nkont[i] = points2kont(x[i]);
    }

    return nkont;
  }

  /**Convert array of contours stored as doubles to integer contour.
  Create integer cont array with connected points.
  @param x - x values and y values of all contours
  @return contArray - contour array in integer type (error up to 1 pixel)
  */
  public static int[][] points2kont(double[][] x) {
    // Each vertex is joined to the next one. The index wraps, so the last vertex connects back to
    // the first and the contour is closed. Each piece leaves out its end point, so vertices are
    // not duplicated.
    int[][][] nkont = new int[x.length][][];
    int length = 0;

    for (int p = 0 ; p < x.length ; p++) {
      int np0 = (p + 1) % x.length;
      nkont[p] = connectPixels(x[p][0], x[p][1], x[np0][0], x[np0][1]);
      length += nkont[p].length;
    }
    int[][] cont = new int[length][2];
    int n = 0;
    for (int p = 0 ; p < nkont.length ; p++) {
      for (int pi = 0 ; pi < nkont[p].length ; pi++) {
        cont[n][0] = nkont[p][pi][0];
        cont[n++][1] = nkont[p][pi][1];
      }
    }

    return cont;
  }

  /**Convert array of contours stored as doubles to integer contours.
  Create integer cont array with connected points.
  @param x - x values and y values of all contours
  @return contArray - contour array in integer type (error up to 1 pixel)
  */
  public static int[][][] points2kont2(double[][][] x) {
    int[][][] nkont = new int[x.length][][];

    for (int i = 0 ; i < x.length ; i++) {
      nkont[i] = points2kont2(x[i]);
    }

    return nkont;
  }

  /**Convert array of contour stored as doubles to integer contours.
  Create integer cont array with connected points.
  @param x - x values and y values of all contours
  @return contArray - contour array in integer type (error up to 1 pixel)
  */
  public static int[][] points2kont2(double[][] x) {
    // The open variant joins only consecutive vertices: there is no wrap, and the last vertex
    // itself is not included.
    int[][][] nkont = new int[x.length - 1][][];
    int length = 0;

    for (int p = 0 ; p < x.length - 1 ; p++) {
      nkont[p] = connectPixels(x[p][0], x[p][1], x[p + 1][0], x[p + 1][1]);
      length += nkont[p].length;
    }
    int[][] cont = new int[length][2];
    int n = 0;
    for (int p = 0 ; p < nkont.length ; p++) {
      for (int pi = 0 ; pi < nkont[p].length ; pi++) {
        cont[n][0] = nkont[p][pi][0];
        cont[n++][1] = nkont[p][pi][1];
      }
    }

    return cont;
  }

  /**Returns connection of two points.
  The integer points of the line from (x0s, y0s) to (x1s, y1s) are computed by stepping
  along the axis of the greater displacement. The end point is not included.
  @param x0s - x-value of start point of line
  @param y0s - y-value of start point of line
  @param x1s - x-value of end point of line
  @param y1s - y-value of end point of line
  @return pnts - points of the line; pnts[i][0] = x, pnts[i][1] = y
  */
  public static int[][] connectPixels(double x0s, double y0s, double x1s, double y1s) {
    int x0, y0, x1, y1;
    double sl;

    int[][] pnts = (int[][])null;

    // The end points are rounded to integers first. Steps are counted along the axis of the larger
    // integer displacement, giving exactly that many points.
    x0 = (int)Math.rint(x0s);
    y0 = (int)Math.rint(y0s);
    x1 = (int)Math.rint(x1s);
    y1 = (int)Math.rint(y1s);

    if (Math.abs(x1-x0) > Math.abs(y1-y0)) { // |sl| < 1 ; step along x
      pnts = new int[Math.abs(x1-x0)][2];
      sl = (double)(y1-y0) / (x1-x0);

      if (x1s >= x0s) {
        for (int m1 = 0 ; m1 < x1-x0 ; m1++) {
          pnts[m1][0] = x0+m1;
          // Example: (0,0) to (3,1) gives sl = 1/3 and the points (0,0), (1,0), (2,1). The point
          // (3,1) is left out. Math.abs makes the rounded coordinate non-negative.
          pnts[m1][1] = (int)Math.round(Math.abs(y0s+sl*m1));
        }
      } else {
        for (int m1 = 0 ; m1 > x1-x0 ; m1--) {
          pnts[-m1][0] = x0+m1;
          pnts[-m1][1] = (int)Math.round(Math.abs(y0s+sl*m1));
        }
      }
    } else { // |sl| >= 1 ; step along y
      // Identical rounded end points give an empty array.
      pnts = new int[Math.abs(y1-y0)][2];
      sl = (double)(x1-x0) / (y1-y0);

      if (y1s >= y0s) {
        for (int m1 = 0 ; m1 < y1-y0 ; m1++) {
          pnts[m1][0] = (int)Math.round(Math.abs(x0s+sl*m1));
          pnts[m1][1] = y0+m1;
        }
      } else {
        for (int m1 = 0 ; m1 > y1-y0 ; m1--) {
          pnts[-m1][0] = (int)Math.round(Math.abs(x0s+sl*m1));
          pnts[-m1][1] = y0+m1;
        }
      }
    }

  return pnts;
  }

  /**Checks counter-clockwise (<i>true</i>) or clockwise (<i>false</i>) orientation of cnt
  @param cnt - contour(s) to be checked
  @return iscounterclockwise - cnt is counterclockwise
  */
  public static boolean[] posneg(int[][][] cnt) {
    boolean[] oris = new boolean[cnt.length];

    for (int cn = 0 ; cn < cnt.length ; cn++) {
      oris[cn] = posneg(cnt[cn]);
    }

    return oris;
  }

  /**Checks counter-clockwise (<i>true</i>) or clockwise (<i>false</i>) orientation of cnt
  @param cnt - contour to be checked
  @return iscounterclockwise - cnt is counterclockwise
  */
  public static boolean posneg(int[][] cnt) {
    boolean ret = true;
    double psii;
    double parvec = 0;

    for (int p = 0 ; p < cnt.length ; p++) {
      int pp1 = (p + 1) % cnt.length;
      int pp2 = (pp1 + 1) % cnt.length;

      // These are the vectors from the middle point back to the previous point and on to the next.
      // π minus their angle is the turn at pp1, and the turns are summed into parvec.
      xVect x0 = new xVect(cnt[p][0] - cnt[pp1][0], cnt[p][1] - cnt[pp1][1], 0.);
      xVect x1 = new xVect(cnt[pp2][0] - cnt[pp1][0], cnt[pp2][1] - cnt[pp1][1], 0.);
      if (x0.len() > 0. && x1.len() > 0.) {
        psii = Math.PI - x0.angle(x1);
        // A turn of about ±π (a reversal) is resolved by widening the window on both sides until
        // the turn is smaller. The loop stops after one full round; an unresolved turn counts as 0.
        if (Math.abs(psii) >= Math.PI - 1.e-7) {
          int cntr1 = pp2;
          int cntr0 = p;
          int tries = 0;
          while (tries++ < cnt.length) {
            cntr1 = (cntr1 + 1) % cnt.length;
            cntr0 = (cntr0 - 1 + cnt.length) % cnt.length;
            psii = Math.PI - (new xVect(cnt[cntr0][0] - cnt[pp1][0], cnt[cntr0][1] - cnt[pp1][1], 0.)).angle(new xVect(cnt[cntr1][0] - cnt[pp1][0], cnt[cntr1][1] - cnt[pp1][1], 0.));
            if (Math.abs(psii) < Math.PI - 1.e-7) break;
          }
          if (! (Math.abs(psii) < Math.PI - 1.e-7)) {
            psii = 0.;
          }
          if (psii > 0.) { // push contour to one side
            psii = Math.abs(psii);
          } else {
            psii = -Math.abs(psii);
          }
        }
        parvec += psii;
      }
    }
    // A non-positive sum of turns is reported as counter-clockwise.
    if (parvec <= 0.) ret = true;
    else ret = false;

    return ret;
  }

  /**Checks counter-clockwise (<i>true</i>) or clockwise (<i>false</i>) orientation of cnt
  @param cnt - contour to be checked
  @return iscounterclockwise - cnt is counterclockwise
  */
  public static boolean oriposneg(int[][] cnt) {
    int len = 0;
    for (int k = 0 ; k < cnt.length ; k++) {
      len += cnt[k].length;
    }

    // table[dy1 + 1][dx1 + 1][dy0 + 1][dx0 + 1] for two successive steps (dx0, dy0), (dx1, dy1):
    // 7 - the second step reverses the first one, 8 - repeated contour point
    int[][][][] table =  {{ {{0,-1,-2},
                             {1, 8,-3},
                             {2, 3, 7}
                            },
                            {{1, 0,-1},
                             {2, 8,-2},
                             {3, 7,-3}
                            },
                            {{2, 1, 0},
                             {3, 8,-1},
                             {7,-3,-2}
                            },
                           },
                           {{
                            {-1,-2,-3},
                            { 0, 8, 7},
                            { 1, 2, 3}
                            },
                            {{ 8, 8, 8},
                             { 8, 8, 8},
                             { 8, 8, 8}
                            },
                            {{ 3, 2, 1},
                             { 7, 8, 0},
                             {-3,-2,-1}
                            },
                           },
                            {
                              {{-2,-3, 7},
                               {-1, 8, 3},
                               { 0, 1, 2}
                              },
                              {{-3, 7, 3},
                               {-2, 8, 2},
                               {-1, 0, 1}
                              },
                               {{ 7, 3, 2},
                                {-3, 8, 1},
                                {-2,-1, 0}
                               },
                            },
                           };

    int[] pnts2 = new int[len];
    int n = cnt.length;
    int sum = 0;

    // find a start point whose two following steps are not reversed
    int start = 0;
    int p1 = (start + 1) % n;
    int p2 = (p1 + 1) % n;
    int dx0 = cnt[start][0] - cnt[p1][0];
    int dy0 = cnt[start][1] - cnt[p1][1];
    int dx1 = cnt[p1][0] - cnt[p2][0];
    int dy1 = cnt[p1][1] - cnt[p2][1];
    // The start is moved on past reversals and repeated points. If every start is such a point,
    // true is returned.
    while (table[dy1+1][dx1+1][dy0+1][dx0+1] == 7 || table[dy1+1][dx1+1][dy0+1][dx0+1] == 8) {
      start++;
      p1 = (start + 1) % n;
      p2 = (p1 + 1) % n;
      if (start >= n) {
        return true;
      }
      dx0 = cnt[start][0] - cnt[p1][0];
      dy0 = cnt[start][1] - cnt[p1][1];
      dx1 = cnt[p1][0] - cnt[p2][0];
      dy1 = cnt[p1][1] - cnt[p2][1];
    }

    int cur = start;
    int count = 0;
    while (count < n) {
      count++;
      p1 = (cur + 1) % n;
      p2 = (p1 + 1) % n;
      dx0 = cnt[cur][0] - cnt[p1][0];
      dy0 = cnt[cur][1] - cnt[p1][1];
      dx1 = cnt[p1][0] - cnt[p2][0];
      dy1 = cnt[p1][1] - cnt[p2][1];
      if (table[dy1+1][dx1+1][dy0+1][dx0+1] == 8) {
        throw new IllegalArgumentException("posneg: double contour point");
      }
      if (table[dy1+1][dx1+1][dy0+1][dx0+1] == 7) {
        // spike: widen the window around the reversal until the steps no longer reverse
        int back = cur;
        int mid = p1;
        int ahead = p2;
        // For a spike the window grows backwards and forwards around the reversal. The values
        // stored for the points it swallows are removed from sum, so they are not counted twice.
        while ((table[dy1+1][dx1+1][dy0+1][dx0+1] == 7 || table[dy1+1][dx1+1][dy0+1][dx0+1] == 8)
               && count < n) {
          mid = back;
          if (--back < 0) {
            back = n - 1;
          }
          ahead = (ahead + 1) % n;
          if (++count >= n) {
            return true;
          }
          dx0 = cnt[back][0] - cnt[mid][0];
          dy0 = cnt[back][1] - cnt[mid][1];
          dx1 = cnt[mid][0] - cnt[ahead][0];
          dy1 = cnt[mid][1] - cnt[ahead][1];
          sum -= pnts2[mid];
          pnts2[mid] = 0;
        }
        pnts2[mid] = table[dy1+1][dx1+1][dy0+1][dx0+1];
        sum += pnts2[mid];
        int next = (ahead + 1) % n;
        count++;
        int prev = next - 1;
        if (prev < 0) {
          prev = n - 1;
        }
        cur = prev - 1;
        if (cur < 0) {
          cur = n - 1;
        }
      } else {
        pnts2[p1] = table[dy1+1][dx1+1][dy0+1][dx0+1];
        sum += pnts2[p1];
      }
      cur = (cur + 1) % n;
    }

    // sum / 8 is integer division. Example: a sum of 8 gives 1, so the result is true, and -8
    // gives false.
    return (Math.round(sum / 8) >= 0);
  }

  public static String toString(int[][][] x) {
    String xst = "contcnt: " + x.length + "\r\n";
    xst += "elcnt: ";

    for (int i = 0 ; i < x.length ; i++) {
      xst += x[i].length + ";";
    }
    xst += "\r\n";

    xst += "contX: ";
    for (int i = 0 ; i < x.length ; i++) {
      for (int p = 0 ; p < x[i].length ; p++) {
        xst += x[i][p][0] + ";";
      }
    }
    xst += "\r\n";
    xst += "contY: ";
    for (int i = 0 ; i < x.length ; i++) {
      for (int p = 0 ; p < x[i].length ; p++) {
        xst += x[i][p][1] + ";";
      }
    }

    return xst;
  }

  /**Create 2-D image from rgb-ima and byte-msk.
  Paint white pixels in mask given by value into color part of original image ima
  Alpha overwrites color.
  @param mx - image size in x-direction
  @param my - image size in y-direction
  @param ima - original image
  @param msk - mask
  @param val - value of color
  @param alpha - alpha value
  @param onlyCont - paint only the edges of the mask !
  @return image merged with marked regions
  */
  public static int[] imaCont(int mx, int my, int[] ima, Object msk, int val, double alpha, boolean onlyCont) {
    if (msk instanceof boolean[]) {
      boolean[] mski = (boolean[]) msk;

      // minima, maxima and norm are computed but not read in this method.
      int maxima = Integer.MIN_VALUE;
      int minima = Integer.MAX_VALUE;
      int i;
      for (i = 0 ; i < ima.length ; i++) {
        minima = (minima < ima[i]) ? minima : ima[i];
        maxima = (maxima > ima[i]) ? maxima : ima[i];
      }
      int norm = maxima - minima;

      int rc2, gc2, bc2;
      int r, col;
      int[] imaNew;
      double rF, gF, bF, aF;
      Color rgb;

      // val is read with its alpha byte. That alpha, scaled to 0..1, blends the colour over the
      // image, and the alpha argument is ignored for boolean masks.
      rgb = new Color(val, true);
      rc2 = rgb.getRed();
      gc2 = rgb.getGreen();
      bc2 = rgb.getBlue();
      aF = rgb.getAlpha() / 255.;

      imaNew = ima.clone();
      if (onlyCont) {
        // The mask is traced into contours, and only the contour pixels are tinted. The index is x
        // + y * mx.
        xContour2D tmpCont = new xContour2D(mx, my, mski);
        tmpCont.toContour();
        int[][][] konts = tmpCont.getCont();
        for (r = 0; r < konts.length; r++) {
          for (int pnt = 0 ; pnt < konts[r].length ; pnt++) {
            col = ima[konts[r][pnt][0] + konts[r][pnt][1] * mx];
            rF = new Color(col).getRed(); // value
            gF = new Color(col).getGreen(); // value
            bF = new Color(col).getBlue(); // value
            int rFneu = (int) Math.min(rF * (1.f - aF) + rc2 * aF, 255.);
            int gFneu = (int) Math.min(gF * (1.f - aF) + gc2 * aF, 255.);
            int bFneu = (int) Math.min(bF * (1.f - aF) + bc2 * aF, 255.);

            imaNew[konts[r][pnt][0] + konts[r][pnt][1] * mx] = new Color(rFneu, gFneu, bFneu).getRGB();
          }
        }
      } else {
        for (i = 0 ; i < mx * my ; i++) {
          if (mski[i]) {
            col = ima[i];
            rF = new Color(col).getRed(); // value
            gF = new Color(col).getGreen(); // value
            bF = new Color(col).getBlue(); // value
            int rFneu = (int) Math.min(rF * (1.f - aF) + rc2 * aF, 255.);
            int gFneu = (int) Math.min(gF * (1.f - aF) + gc2 * aF, 255.);
            int bFneu = (int) Math.min(bF * (1.f - aF) + bc2 * aF, 255.);

            imaNew[i] = new Color(rFneu, gFneu, bFneu).getRGB();
          }
        }
      }

      return imaNew;
    } else if (onlyCont) {
      if (msk instanceof int[]) {
        int[] mski = (int[]) msk;

        int col;
        int r, g, b;
        int rc2, gc2, bc2;
        int rF, gF, bF;
        int[] imaNew = ima.clone();
        int i;
        // Two pixels are different if their mask values differ. A pixel with any of its 8
        // neighbours different is a border pixel. The neighbour offsets are used only when the
        // neighbour lies inside the image.
        Object[] neighs = createNeighbours(mx, my, 8);
        int[] neighsi = (int[])neighs[0];
        int[] neighsx = (int[])neighs[1];
        int[] neighsy = (int[])neighs[2];

        int nbi, nbx, nby;
        boolean dranbys;

        for (i = 0, nby = 0 ; nby < my ; nby++) {
          for (nbx = 0 ; nbx < mx ; nbx++, i++) {
            dranbys = false;
            for (nbi = 0 ; nbi < neighsi.length ; nbi++) {
              if (neighsx[nbi] + nbx >= 0 && neighsx[nbi] + nbx < mx &&
                  neighsy[nbi] + nby >= 0 && neighsy[nbi] + nby < my) {
                if (mski[i] != mski[i+neighsi[nbi]]) dranbys = true;
              }
            }

            // Opaque black (0xff000000) is treated as background and never painted. Other values
            // supply their own colour, blended with the argument alpha.
            if (mski[i] != 0xff000000) {
              if (dranbys == true) {

                col = ima[i];
                rF = new Color(col).getRed(); // value
                gF = new Color(col).getGreen(); // value
                bF = new Color(col).getBlue(); // value

                col = mski[i];
                rc2 = new Color(col).getRed(); // value
                gc2 = new Color(col).getGreen(); // value
                bc2 = new Color(col).getBlue(); // value

                // 255 is right normaliser, because brightness is scaled to 0...255!
                r = (int) Math.min(rF * (1.f - alpha) + rc2 * alpha, 255.);
                g = (int) Math.min(gF * (1.f - alpha) + gc2 * alpha, 255.);
                b = (int) Math.min(bF * (1.f - alpha) + bc2 * alpha, 255.);

                imaNew[i] = new Color(r, g, b).getRGB();
              }
            }
          }
        }
        return imaNew;
      }
    } else if (msk instanceof int[]) {
      int[] mski = (int[]) msk;
      int col;
      int r, g, b;
      int rc2, gc2, bc2;
      int rF, gF, bF;
      int[] imaNew = ima.clone();
      int i;

      for (i = 0 ; i < mx * my ; i++) {
        // Without onlyCont every pixel whose int-mask value is not opaque black is blended with
        // that value's colour.
        if (mski[i] != 0xff000000) {
          col = ima[i];
          rF = new Color(col).getRed(); // value
          gF = new Color(col).getGreen(); // value
          bF = new Color(col).getBlue(); // value

          col = mski[i];
          rc2 = new Color(col).getRed(); // value
          gc2 = new Color(col).getGreen(); // value
          bc2 = new Color(col).getBlue(); // value

          // 255 is right normaliser, because brightness is scaled to 0...255!
          r = (int) Math.min(rF * (1.f - alpha) + rc2 * alpha, 255.);
          g = (int) Math.min(gF * (1.f - alpha) + gc2 * alpha, 255.);
          b = (int) Math.min(bF * (1.f - alpha) + bc2 * alpha, 255.);

          imaNew[i] = new Color(r, g, b).getRGB();
        }
      }
      return imaNew;
    }
    // Mask types other than boolean[] and int[] give null.
    return null;
  }

  /**
   * These are neighbour offsets in row-major order, both as index shifts and as (x, y). Example:
   * with mx 10 and 8 neighbours the shifts are -11, -10, -9, -1, 1, 9, 10, 11.
   */
  private static Object[] createNeighbours(int mx, int my, int neighbours) {
    int[] neighsImpl;
    int[] neighsx, neighsy;
    int x, y;
    int i;

    if (neighbours != 4 && neighbours != 8) {
      throw new IllegalArgumentException("Wrong value for 'neighbours' = " + neighbours);
    }

    i = 0;
    neighsx = new int[neighbours];
    neighsy = new int[neighbours];
    for (y = -1 ; y <= 1 ; y++) {
      for (x = -1 ; x <= 1 ; x++) {
        int finale = (Math.abs(x) + Math.abs(y));
        // The sum |x| + |y| is 1 for edge neighbours and 2 for diagonals. The centre (0) is always
        // skipped.
        if (finale == 1 || (finale == 2) && neighbours == 8) {
          neighsx[i] = x;
          neighsy[i] = y;
          i++;
        }
      }
    }

    neighsImpl = new int[neighsx.length];
    for (i = 0 ; i < neighsImpl.length ; i++) {
      neighsImpl[i] = neighsx[i] + neighsy[i] * mx;
    }

    return new Object[] {neighsImpl, neighsx, neighsy};
  }

}
