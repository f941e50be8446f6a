/*
 * Draws a ternary phase diagram as a PostScript file from one or more text files of three-column
 * points. The main method resolves the options and file names, lists the matching files with xList
 * and a name filter, and draws every file into one shared xPostScript canvas. The -h value picks
 * one of three plot modes: circles per point, a smoothed 2D histogram, or values interpolated onto
 * a grid. The histogram and value modes both end in plot3PhaseDiag, which maps the grid to a
 * colour lookup table, fills a triangular image, adds a scale bar and axes, and draws the
 * coordinate frame only when its prnt flag is set. A colour legend of file names is drawn after
 * the loop.
 */
package xjava.postscript;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xTextFileReader;
import xjava.gauss.xGauss;
import xjava.interpol.xInterpol;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;

/**
 * Class <BR>
 * xjava.postscript.xzPrintPhaseDiagram <BR>
 * 
 * Make a ternary phase diagram of a list of 3D points from a text file.
 **/

public class xzPrintPhaseDiagram {

  public static void main (String[] args) {

    String ifilnam = "E:/Data/Images/Zement/FIB-nt/Z12A-4Match/xPoreIndentation100-1024.txt";
    String ofilnam = null;
    int[] jndx = {0, 1, 2};
    // Builds the default index list that is shown in the -j help text.
    String jlis = ""; for (int ii=0; ii<jndx.length; ii++) jlis += (jndx[ii]+", ");
    jlis = jlis.substring(0, jlis.length()-1);

    // Selects the plot mode: 1 for points, 2 for histogram, and any other value for interpolated
    // values (see the dispatch in the file loop).
    int hilf = 1;
    int ncir = 0;
    double rcir = 1.;
    double resn = 0.005;
    double powr = 0;
    double sigm = 10;
    int npix = 20;
    double swid = 1;
    int szch = 12;
    // Total PostScript width; the triangle side passed to the plot methods is xmax-70, leaving a
    // 35-unit margin on each side.
    int xmax = 594;
    Color[] colr = {
      new Color(1f, 0f, 0f),
      new Color(0f, 1f, 0f),
      new Color(0f, 0f, 1f),
      new Color(0.7f, 0.7f, 0.0f),
      new Color(0.7f, 0.0f, 0.7f),
      new Color(0.0f, 0.7f, 0.7f),
      new Color(0.7f, 0.0f, 0.0f),
      new Color(0.0f, 0.7f, 0.0f),
      new Color(0.0f, 0.0f, 0.7f),
      new Color(1f, 1f, 0f),
      new Color(1f, 0f, 1f),
      new Color(0f, 1f, 1f)
    };
    boolean capi = true;
    boolean pati = false;
    double[] ampl = null;
    boolean disp = false;

    // xArgs returns one result slot per registered option, in registration order, with null for an
    // absent option, so the reads below must follow the same order as the put calls.
    Object[] rslt = xArgs.getArgs (args, "xjava.postscript.xzPrintPhaseDiagram",
      "Make a ternary phase diagram of a list of 3D points from a text file.",
      new xArgs ()
      .put("-i  <txtfile>", 's', "Input text file with points.  (Default: "+ifilnam+")")
      .put("-j  ", 'i', "Index of x, y, and values in text columns of input file.  (Default: "+jlis+")", 0)
      .put("-o  <psfile>", 's', "Output postscript file.  (Default: "+ofilnam+")")
      .put("-h  ", 'i', "Display points (1), histogram image (2),  or values at x,y points (3)?  (Default: "+hilf+")")
      .put("-cn  <anz>", 'i', "Number of points from list (<= 0: take all), in case of points plot only.  (Default: "+ncir+")")
      .put("-cr  <rad>", 'd', "Radius of circle to plot for each point, in case of points plot only.  (Default: "+rcir+")")
      .put("-rr  <res>", 'd', "Resolution, in case of histogram (2) or values (3) plot only.  (Default: "+resn+")")
      .put("-hp  <power>", 'd', "Power for stretching histogram, in case of histogram plot only.  (Default: "+powr+")")
      .put("-hs  <sigma>", 'd', "Sigma for Gauss filtering histogram, in case of histogram plot only.  (Default: "+sigm+")")
      .put("-hw  <size>", 'i', "Size for Gauss filtering histogram, in case of histogram plot only.  (Default: "+npix+")")
      .put("-s  <size>", 'd', "Line width of coordinate system.  (Default: "+swid+")")
      .put("-z  <fsize>", 'i', "Font size.  (Default: "+szch+")")
      .put("-w  <width>", 'i', "Width of postscript plot range.  (Default: "+xmax+")")
      .put("-f  ", 'b', "Plot figure caption (file names)?  (Default: "+capi+")")
      .put("-rp", 'b', "Assume path to be relative to the input path.  (Default: "+pati+")")
      .put("-n  <v1 v2 v3>", 'd', "Phase amounts: normalize histogram by total phase amounts (i.e., normalize values such that each phase amounts to 100%)  (Default: "+ampl+")", 3)
      .put("-v  ", 'b', "Print out points?  (Default: "+disp+")")
    );
    int ir = 0;
    if (rslt[ir++] != null) ifilnam = (String) rslt[ir-1];
    if (ifilnam == null) return;
    if (rslt[ir++] != null) jndx = (int[]) rslt[ir-1];
    if (jndx.length < 3) return;
    if (rslt[ir++] != null) ofilnam = (String) rslt[ir-1];

    if (rslt[ir++] != null) hilf = (Integer) rslt[ir-1];
    if (rslt[ir++] != null) ncir = (Integer) rslt[ir-1];
    if (rslt[ir++] != null) rcir = ((Double) rslt[ir-1]).doubleValue();
    if (rslt[ir++] != null) resn = ((Double) rslt[ir-1]).doubleValue();
    if (rslt[ir++] != null) powr = (Double) rslt[ir-1];
    if (rslt[ir++] != null) sigm = (Double) rslt[ir-1];
    if (rslt[ir++] != null) npix = (Integer) rslt[ir-1];
    if (rslt[ir++] != null) swid = (Double) rslt[ir-1];
    if (rslt[ir++] != null) szch = (Integer) rslt[ir-1];
    if (rslt[ir++] != null) xmax = (Integer) rslt[ir-1];
    // Boolean switches toggle their default rather than set it, so giving -f turns the caption off
    // and -v turns printing on.
    if (rslt[ir++] != null) capi = !capi;
    if (rslt[ir++] != null) pati = !pati;
    if (rslt[ir++] != null) ampl = (double[]) rslt[ir-1];
    if (rslt[ir++] != null) disp = !disp;

/*
** display warnings
*/
    if (npix < sigm) System.out.println("Warning: size of Gaussian (option -hw) should be at least as large than the sigma value!");

/*
** Display call parameters
*/
    if (disp) {
      String call = "java xjava.postscript.xzPrintPhaseDiagram";
      for (int ii=0; ii<args.length; ii++) call = call + " " + args[ii];
      System.out.println("Call: "+call);
    }

/*
** automatic taking names if no output file name is given
*/
    boolean onam = ofilnam == null;
    if (ofilnam == null) {
      // The automatic name keeps the input path and replaces the extension after the last '.' with
      // .eps.
      ofilnam = ifilnam.substring(0, ifilnam.lastIndexOf('.')) + ".eps";
      if (new File(ofilnam).exists()) System.out.println("Automatically proposed output file " + ofilnam + " already exists");
    }

/*
** Split path and file names
*/
    String ipath = "", ifilsub = ifilnam;
    if (ifilnam.indexOf('/') >= 0) {
      ipath = ifilnam.substring(0, ifilnam.lastIndexOf('/') + 1);
      ifilsub = ifilnam.substring(ifilnam.lastIndexOf('/') + 1);
    }

    String opath = "", ofilsub = ofilnam;
    if (ofilnam.indexOf('/') >= 0) {
      opath = ofilnam.substring(0, ofilnam.lastIndexOf('/') + 1);
      ofilsub = ofilnam.substring(ofilnam.lastIndexOf('/') + 1).trim();
      if (ofilsub.length() == 0)
        ofilsub = ifilsub.substring(0, ifilsub.lastIndexOf('.')) + ".eps";
    }

/*
** Define names for output plot path and file names 
*/
    String ofl = "";
    // The input path is prefixed only for an explicitly given output name, because an automatic
    // name already contains the input path.
    if (pati && !onam) {
      ofl = ipath + opath + ofilsub;
    } else {
      ofl = opath + ofilsub;
    }

/*
** Display names for input and output plot path and file names 
*/
    if (disp) System.out.println("ifilnam: " + ifilnam);
    if (disp) System.out.println("ofilnam: " + ofl);

/*
** Get list of all files in directory that match file name filter
*/
    String[] files = xList.listFiles(ifilnam, new xPhDiaImageFileFilter());
    // Exits with status 0 and without a message when no file passes the filter.
    if (files == null || files.length <= 0) {
      System.exit(0);
    }

    Arrays.sort(files);

    String[] filx = new String[files.length];
    // Files are taken in reverse sorted order; each file takes the colour of its position, and the
    // 12 colours repeat for more files.
    for (int ii=0; ii<files.length; ii++) filx[ii] = files[files.length-1-ii];
    files = filx;

/*
** Create a new postscript instance
*/
    xPostScript ps = null;
    ps = new xPostScript(ofl);
    // Height is the triangle height plus 10, with width times sin 60 degrees as the triangle
    // height; for xmax 594: ceil(514.4) + 10 = 525.
    ps.setBoundingBox(0, 0, xmax, (int) Math.ceil(xmax*Math.sin(Math.PI/3.))+10);

    boolean first = true;

    // Moves the origin in by the 35-unit margin, so the triangle of side xmax-70 is centred
    // horizontally.
    ps.translate(35, 35);
    int ncur = 0;
    for (int sn = 0; sn < files.length; sn++) {
      first = true;
      // Only the first file draws the coordinate frame, so later files do not repaint the axes
      // over the earlier plots.
      if (sn > 0) first = false;

      files[sn] = files[sn].replace('\\', '/');
      // Only the points mode returns a count; in the other modes the printed count stays at 0.
      if (hilf == 1) ncur = plot3PhaseDiagPnts(ps, files[sn], colr[sn % colr.length], ncir, rcir, swid, szch, xmax-70, first, disp);
      else if (hilf == 2) plot3PhaseDiagHist(ps, files[sn], resn, swid, szch, xmax-70, first, sigm, npix, powr, ampl, disp);
      else plot3PhaseDiagVals(ps, files[sn], jndx, resn, swid, szch, xmax-70, first, disp);
      System.out.println(files[sn]+", # plotted: "+ncur);
    }
    if (capi) {
      // Moves to just above the triangle apex height, (xmax-70)*sqrt(3)/2 + 10; each legend row
      // then draws a square, writes the name 20 units to the right, and steps back 20 and down 17
      // for the next row.
      ps.translate(-15, (int) ((xmax-70)*Math.sqrt(3d/4d))+10);
      for (int sn = 0; sn < files.length; sn++) {
        ps.drawSquareRel(new int[]{0, 0}, colr[sn % colr.length], 10);
        ps.translate(20, 0);
        ps.setrgbcolor(0, 0, 0);
        ps.moveto(0, 2);
        String fnam = files[sn].substring(files[sn].lastIndexOf('/')+1);
        if (fnam.lastIndexOf('.') >= 0) fnam = fnam.substring(0, fnam.lastIndexOf('.'));
        ps.show(fnam);
        ps.translate(-20, -17);
      }
    }

    if (ofl != null) ps.closePS();
  }

  public static int plot3PhaseDiagPnts (xPostScript ps, String ifile, Color colr,
      int iwidth, double rcir, double swid, int szch, int xmax, boolean prnt, boolean disp) {

    // Always reads the first three columns as ylft, rght and lowr; the -j indices apply only to
    // the values mode.
    Object[] data = xTextFileReader.readData(ifile, " %f %f %f");
    double[] ylft = ((double[]) data[0]);
    double[] rght = ((double[]) data[1]);
    double[] lowr = ((double[]) data[2]);
    return plot3PhaseDiagPnts(ps, ylft, rght, lowr, colr, iwidth, rcir, swid, szch, xmax, prnt, disp);
  }

  public static int plot3PhaseDiagPnts (xPostScript ps, double[] ylft, double[] rght, double[] lowr,
      Color colr, int iwidth, double rcir, double swid, int szch, int xmax,
      boolean prnt, boolean disp) {

    if (prnt && ps != null) plot3PhaseCoord(ps, swid, xmax, szch);

/*
** Reduce number of plotted points to output maximum of iwidth circles
*/
    if (iwidth <= 0) iwidth = ylft.length;
    // Thins the list to at most iwidth circles; for 1000 points and iwidth 300 the step is
    // ceil(3.33) = 4, which plots indices 0, 4, ..., 996 (250 circles). With an empty list 0.0/0
    // gives NaN and casts to 0, so the clamp below keeps the step at 1.
    int step = (int) Math.ceil((double) ylft.length / iwidth);
    if (step < 1) step = 1;

    int ncur = 0;
    if (ps != null) ps.setrgbcolor(colr);

    for (int ii=0; ii<ylft.length; ii = ii + step) {
      if (ps != null) {
        // Maps fractions to the triangle: lowr=1 lands at (xmax, 0), ylft=1 at the apex, and both
        // zero at the origin; for example ylft 0.5 and lowr 0.25 give x = 0.5*xmax and y =
        // 0.433*xmax. rght does not enter the position and is only printed.
        ps.circle(xmax*(ylft[ii]*Math.cos(Math.PI/3.) + lowr[ii]), xmax*(ylft[ii]*Math.sin(Math.PI/3.)), rcir);
        ps.stroke();
        ncur++;
      }
      if (disp) System.out.println(ylft[ii]+"   "+rght[ii]+"   "+lowr[ii]);
    }
    return ncur;
  }

  public static void plot3PhaseDiagHist (xPostScript ps, String ifile,
      double resn, double swid, int szch, int xmax, boolean prnt, double sigm,
      int npix, double powr, double[] ampl, boolean disp) {

    Object[] data = xTextFileReader.readData(ifile, " %f %f %f");
    double[] ylft = ((double[]) data[0]);
    double[] rght = ((double[]) data[1]);
    double[] lowr = ((double[]) data[2]);

    plot3PhaseDiagHist(ps, ylft, rght, lowr, resn, swid, szch, xmax, prnt, sigm, npix, powr, ampl, disp);
  }

  public static void plot3PhaseDiagVals (xPostScript ps, String ifile, int[] index,
      double resn, double swid, int szch, int xmax, boolean prnt, boolean disp) {

    String ifil = ifile;
    String frmt = "";
    int find = 0;
    // The format gets one %f per column up to the largest requested index; for index {0, 3, 5},
    // six columns are read and columns 0, 3 and 5 are used.
    for (int ii=0; ii<index.length; ii++) {
      find = index[ii] > find ? index[ii] : find;
    }
    for (int ii=0; ii<find+1; ii++) frmt += "%f ";
    Object[] data = xTextFileReader.readData(ifil, frmt.trim());

    double[] ylft = ((double[]) data[index[0]]);
    double[] rght = ((double[]) data[index[1]]);
    double[] lowr = ((double[]) data[index[2]]);

    plot3PhaseDiagVals(ps, ylft, rght, lowr, resn, swid, szch, xmax, prnt, disp);
  }

  public static void plot3PhaseDiagHist (xPostScript ps,
      double[] ylft, double[] rght, double[] lowr, double resn, double swid,
      int szch, int xmax, boolean prnt, double sigm, int npix, double powr,
      double[] ampl, boolean disp) {

    // Grid points per axis; resn 0.005 gives round(200)+1 = 201, so a fraction of 0..1 maps to bin
    // 0..200.
    int isiz = (int) (Math.round(1/resn)+1);
    double[] pacu = new double[isiz*isiz];
    if (ampl == null) {
      for (int ii=0; ii<ylft.length; ii++) {
        // Column bin is round(200*ylft) and row bin is round(200*rght); for ylft 0.3 and rght 0.5
        // the flat index is 60 + 100*201 = 20160. Fractions must stay within 0..1, or the index
        // leaves the array.
        pacu[(int)(Math.round((isiz-1)*ylft[ii])) + (int) (isiz*(Math.round((isiz-1)*rght[ii])))] += 1;
      }
    } else {
      for (int ii=0; ii<ylft.length; ii++) {
        // Each point adds 1 divided by its ampl-weighted phase sum instead of 1.
        pacu[(int)(Math.round((isiz-1)*ylft[ii])) + (int) (isiz*(Math.round((isiz-1)*rght[ii])))] += 1./(ampl[0]*ylft[ii]+ampl[1]*rght[ii]+ampl[2]*lowr[ii]);
      }
    }

    // Smooths both directions with the same sigma and an npix-wide window; sigm of 0 or less skips
    // the smoothing.
    if (sigm > 0.) pacu = xGauss.gauss2D(pacu, isiz, isiz, sigm, sigm, npix, npix);
    if (disp) {
      System.out.println("Resolution: "+resn);
      System.out.println("Grid size: "+isiz);
      System.out.println("Data size: "+ylft.length);
    }
    plot3PhaseDiag(ps, isiz, pacu, swid, szch, xmax, powr, prnt, disp);
  }

  public static void plot3PhaseDiagVals (xPostScript ps,
      double[] ylft, double[] rght, double[] lowr, double resn, double swid,
      int szch, int xmax, boolean prnt, boolean disp) {

    int isiz = (int) (Math.round(1/resn)+1);

/*
** Interpolate values to homogeneous grid
*/
    double[] con1 = new double[isiz];
    double[] con2 = new double[isiz];
    // Grid coordinates run from 0 to 100*(isiz-1)/isiz in steps of 100/isiz; for isiz 201 the last
    // is 99.5.
    for (int ii=0; ii<isiz; ii++) {
      con1[ii] = (100.*ii)/isiz;
      con2[ii] = (100.*ii)/isiz;
    }

    double[][] redd = xInterpol.linear2D(lowr, ylft, rght, con1, con2, 1, 1);
    double[] phas = new double[isiz*isiz];

    // Copies the interpolation rows into a flat row-major array, with row ii starting at ii*isiz,
    // the layout plot3PhaseDiag expects.
    for (int ii=0; ii<redd.length; ii++) {
      for (int jj=0; jj<redd[ii].length; jj++) phas[jj+ii*isiz] = redd[ii][jj];
    }

    plot3PhaseDiag(ps, isiz, phas, swid, szch, xmax, 1, prnt, disp);
  }

  public static void plot3PhaseDiag (xPostScript ps,
      int isiz, double[] pacu, double swid, int szch, int xmax, double powr,
      boolean prnt, boolean disp) {

    Color[] lut = xDisplay.makeColorLutCC (1280);
    // Power 0, the default, means no stretching: the linear scale of power 1.
    if (powr == 0) powr = 1;

    // Only cells with ii+jj < isiz lie inside the triangle, so the min and max ignore the unused
    // corner of the square grid.
    double maxi=pacu[0], mini=pacu[0];
    for (int jj=0; jj<isiz; jj++)
      for (int ii=0; ii<isiz; ii++)
        if (ii+jj<isiz) {
          mini = pacu[ii+jj*isiz] < mini ? pacu[ii+jj*isiz] : mini;
          maxi = pacu[ii+jj*isiz] > maxi ? pacu[ii+jj*isiz] : maxi;
        }
    for (int ii=0; ii<pacu.length; ii++) {
      // Values are stretched to 0..1279, the index range of the 1280-entry lookup table; maxi
      // equal to mini gives NaN.
      pacu[ii] = Math.round(1279.*Math.pow((pacu[ii]-mini)/(maxi-mini), powr));
    }

    if (disp) {
      System.out.println("mini: "+mini);
      System.out.println("maxi: "+maxi);
    }

/*
** Plot color image: map grid onto triangle, then fill gaps with neighbouring colors
*/
    int hlp=0;
    Color[] imag=null;

    // Image rows needed for the triangle height; for isiz 201: ceil(174.07) = 175.
    hlp = (int) (Math.ceil(isiz*Math.sin(Math.PI/3.)));
    imag = new Color[isiz*hlp];
    for (int jj=0; jj<isiz; jj++) {
      for (int ii=0; ii<isiz; ii++) {
        if (ii+jj<isiz) {
          // Shears grid cell (ii, jj) onto the triangle: for ii 100 and jj 50, i2 = round(50+50) =
          // 100 and j2 = round(86.6) = 87. The pixel is stored mirrored in both axes at
          // (isiz-1-i2, hlp-1-j2).
          int i2 = (int) (Math.round(ii*Math.cos(Math.PI/3.)+jj));
          int j2 = (int) (Math.round(ii*Math.sin(Math.PI/3.)));
          imag[(isiz-1-i2) + (hlp-1-j2)*isiz] = lut[(int) pacu[ii+jj*isiz]];
        }
      }
    }
    // Rounding leaves pixels without a cell; this pass copies each left neighbour rightwards, and
    // the next pass copies right neighbours leftwards to fill the nulls at the start of each row.
    // Pixels outside the triangle are filled too, but the clip below hides them.
    for (int jj=0; jj<hlp; jj++) {
      for (int ii=1; ii<isiz; ii++) {
        if (imag[ii+jj*isiz] == null) imag[ii+jj*isiz] = imag[ii-1+jj*isiz];
      }
    }
    for (int jj=hlp-1; jj>=0; jj--) {
      for (int ii=isiz-1; ii>=0; ii--) {
        if (imag[ii+jj*isiz] == null) imag[ii+jj*isiz] = imag[ii+1+jj*isiz];
      }
    }

    ps.command(""); ps.command("% create tiangular image mask");
    // gsave and grestore limit the triangular clip to the image, so the scale bar and axes drawn
    // later are not clipped.
    ps.gsave();
    ps.triangle(new double[] {0.,0.}, xmax);
    ps.clip();
    ps.command(""); ps.command("% draw tenary phase plot image");
    double yext = Math.ceil((xmax)*Math.sin(Math.PI/3.));
    // Scales the unit square up to xmax by yext, so the isiz-by-hlp image fills the triangle's
    // bounding box; the inverse scale follows.
    ps.scale(xmax, yext);
    ps.colorimage(isiz, hlp, 8, imag);
    ps.scale(1./xmax, 1./yext);
    ps.grestore();

/*
** Plot Lookup table
*/
    Color[] lor = xDisplay.makeColorLutCC (1280, powr);

    // Integer division here; for xmax 524 the bar is 26 wide, half the triangle height tall, and
    // placed at 0.85*xmax near the top.
    double xlor = xmax / 20;
    double ylor = yext / 2.;
    plotLut(ps, lor, 0.85*xmax, yext-ylor+10, xlor, ylor, 10, szch, mini, maxi);
/*
** Plot coordinate system
*/
    ps.command(""); ps.command("% plot phase coordinate system");
    if (prnt && ps != null) plot3PhaseCoord(ps, swid, xmax, szch);
  }

/*
** Kalibration of lookup table
*/
  public static void plotLut (xPostScript ps, Color[] lor,
      double xlor, double ylor, double xlen, double ylen, int nbox, int szch,
      double mini, double maxi) {

    ps.command(""); ps.command("% plot lookup table");
    ps.gsave();
    ps.translate(xlor, ylor);

    // The box path serves as both the clip for the bar image and, after grestore, the stroked
    // outline.
    ps.box(new double[]{0, 0}, new double[]{xlen, ylen});
    ps.gsave();
    ps.clip();
    ps.scale(xlen, ylen);
    Color[] irev = new Color[lor.length];
    for (int ii=0; ii<irev.length; ii++) irev[ii] = lor[irev.length-1-ii];
    // Draws the reversed table as an image one pixel wide and 1280 rows high, scaled into the box.
    ps.colorimage(1, irev.length, 8, irev);
    ps.scale(1./xlen, 1./ylen);
    ps.grestore();
    ps.stroke();

/*
** Kalibration of lookup table
*/
    for (int ii=0; ii<=nbox; ii++) {
      String filn = null;
      filn = xFormat.sprintf("%6f", new xParam().put(mini+(maxi-mini)*ii/nbox));
      ps.lineli (new double[] {xlen,ylen*ii/nbox}, new double[] {nbox,0.},
        new double[] {2, -szch/4d}, 0, filn, szch);
    }
    ps.grestore();
  }

  public static void plot3PhaseCoord (xPostScript ps, double swid, int xmax, int szch) {

/*
** Plot coordinate system
*/
    if (ps != null) {
      // Draws one axis, moves along it by xmax and turns 120 degrees, three times in all. The
      // three turns sum to 360 degrees and the moves close the triangle, so the caller's
      // coordinate system is back where it started afterwards.
      ps.setLineWidth(swid);
      ps.setrgbcolor(0, 0, 0);
      ps.newPathFrom(0, 0);
      ps.coord(xmax, 2, 10, 10, 5, false, true, szch);
      ps.translate(xmax, 0);
      ps.rotate(120);
      ps.coord(xmax, 2, 10, 10, 5, true, true, szch);
      ps.translate(xmax, 0);
      ps.rotate(120);
      ps.coord(xmax, 2, 10, 10, 5, true, true, szch);
      ps.translate(xmax, 0);
      ps.rotate(120);
      ps.triangle(new double[]{0, 0}, xmax);
      ps.stroke();
    }
  }
}
