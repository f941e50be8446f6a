/*
 * Reads a 3D image volume, optionally smooths it with a Gauss filter, and thresholds it into a
 * boolean matter mask that can be inverted. It then simulates AFM scans of that mask. createCut
 * copies the part of the volume on one side of a slice plane so that the scan always runs along
 * increasing z, and calcAfm turns each column of that cut into the depth of its first matter
 * voxel, giving a mean and an RMS and flagging the plane as leaky if some column holds no matter.
 * calcAfmRms sweeps equidistant slices in all six orientations and pools the non-leaky planes,
 * weighted by pixel count. dispAfm handles a single slice and turns its depth map into a mesh
 * through surfAfm. The volume fields and msk are filled by readVol, which the constructor runs, so
 * they are set before either analysis method is called.
 */
package xjava.morph;

import java.util.Calendar;

import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.geometry.xVect;
import xjava.utilities.xArgs;

public class xPoreDepthAfmGaga {
  /**
   * Verbosity used by calcAfmRms: 1 prints progress per sweep, 2 also prints every accepted plane.
   */
  public int doVerb = 0;

  public boolean mskinvert;

  /**
   * Matter mask indexed x + y * mx + z * mx * my; true marks a voxel whose grey value lies inside
   * the thresholds, or outside them after inversion.
   */
  public boolean[] msk;

  public String ifilnam;
  public int mx, my, mz;

  /**
   * Voxel sizes in physical units; readVol resets them to 1, then overwrites them from the file
   * and then from an explicit override.
   */
  public double dx = 1.0, dy = 1.0, dz = 1.0;
  /**
   * Distances between analysed slices along x, y, z in the same unit as the voxel size; if null,
   * calcAfmRms fills it with the largest voxel size.
   */
  public double[] stepxyz = null;

  /**
   * Full Gauss window widths per axis; they are halved by integer division before being passed to
   * the filter.
   */
  public int[] gwxyz;
  public double[] gsigma;

  /**
   * Inclusive grey value range that counts as matter.
   */
  public int lthres, hthres;

  public static void main(String[] args) {
    String ifilnam = null;
    String os = System.getProperty("os.name");
    // The default input path depends on the operating system; on any other system it stays null
    // unless -i is given.
    if(os.startsWith("Windows"))
      ifilnam = "E:/Data/Anna/Bilder/Zement/sn70_28d_20kx_06070502_new/3normBg";
    else if(os.startsWith("Linux"))
      ifilnam = "/data/Images/Zement/sn70_28d_20kx_06070502_new/3normBg";
    double[] ds = null;
    int lthres = 80, hthres = 255;
    int verb = 1;
    int[] gauss = null;
    double[] gsigma = null;
    boolean mskinvert = false;
    // A value of -1 means single-slice display was not requested, which selects the statistics
    // path further down.
    int sec = -1, ori = -1;
    double[] stepxyz = null;

    // getArgs returns one entry per registered option, in registration order, with null for
    // options that were not given; the reading code below depends on that order.
    Object[] values = xArgs.getArgs(args, "xjava.morph.xPoreDepthAfmGaga",
            "Simulates AFM from a 3D volume by taking slices through the volume in x, y and z direction, and by subsequently scanning it for pore depths.  \nFor statistics, the mean and RMS of the pore depths can be determined.  Therefor, the values of multiple equidistant slices parallel to the xy-, xz- and yz-planes are being considered.  The distances between these slices can be separately predefined in the directions x, y and z.  \nInstead of calculating mean and RMS of multiple slices, the pore depths of a single can alternatively be displayed in 3D, if option '-w' is selected.  The location of this slice can be defined by two paramters, the slice index, and the slice orientation.",
            (new xArgs())
            .put("-i  < file>", 's', "Image file or image directory containing pore images for 3D evaluation")
            .put("-v  <verbose>", 'i', "Display progress while calculating (0 = none, 1 = part of, 2 = all)")
            .put("-w  <sec, ori>", 'i', "Display AFM image at section No.'sec' and orientation 'ori'.  The orientation codes are 0: xy-down, 1: xy-up, 2: xz-down, 3: xz-up, 4: yz-down, 5: yz-up.  Default for section number and orientation: 0, 1",
                    0)
            .put("-t  <lthres hthres>", 'i', "Lower and upper threshold for matter", 2)
            .put("-d  <dx dy dz>", 'd', "Set voxel size in x, y, z", 3)
            .put("-g <widx widy widz sigx sigy sigz>", 'd', "Apply Gauss filter before thresholding. Specify width and sigma of Gauss filter in each dimension", 6)
            .put("-r  < file>", 'b', "Invert mask after thresholding?")
            .put("-q  <stepX,[stepY,stepZ]>", 'd', "Steps in x, y, z for calculation of AFM.  If 'stepY' and 'stepZ' is omitted, the steps in x, y, z are all set to 'stepX'.  The unit for the calculation steps must be given in the same unit as the voxel size in the specific volume is defined, for instance in nm", 3)
    );

    // counter is post-incremented on each test, so counter - 1 is the entry just tested.
    int counter = 0;
    if(values[counter++] != null)
      ifilnam = (String)values[counter - 1];
    if(values[counter++] != null) {
      verb = ((Integer)values[counter - 1]).intValue();
    }
    // A bare -w with no numbers still turns on single-slice mode, using section 0 and orientation
    // 1 (xy-up).
    if(values[counter++] != null) {
      sec = 0;
      ori = 1;
      int[] option = (int[])values[counter - 1];
      if(option.length > 0)
        sec = option[0];
      if(option.length > 1)
        ori = option[1];
    }
    if(values[counter++] != null) {
      int[] option = (int[])values[counter - 1];
      lthres = option[0];
      hthres = option[1];
    }
    if(values[counter++] != null) {
      ds = (double[])values[counter - 1];
    }
    // The first three values are window widths, truncated to int, and the last three are the
    // sigmas.
    if(values[counter++] != null) {
      double[] option = (double[])values[counter - 1];
      gauss = new int[3];
      gsigma = new double[3];
      for(int i = 0; i < 3; i++)
        gauss[i] = (int)option[i];
      for(int i = 0; i < 3; i++)
        gsigma[i] = option[i + 3];
    }
    if(values[counter++] != null) {
      mskinvert = ((Boolean)values[counter - 1]).booleanValue();
    }
    // A single value is copied to all three axes, for example -q 5 gives steps (5, 5, 5); with
    // three or more values the array is used as given.
    if(values[counter++] != null) {
      if(((double[])values[counter - 1]).length >= 3)
        stepxyz = (double[])values[counter - 1];
      else {
        double step = ((double[])values[counter - 1])[0];
        stepxyz = new double[]{step, step, step};
      }
    }

    if(verb >= 1) {
      System.out.println("Image volume: " + ifilnam);
      System.out.println("Thresholds for matter: " + lthres + ", " + hthres);
      if(sec >= 0 && ori >= 0)
        System.out.println("Single slice No., orientation: " + sec + ", " + ori);
      if(gauss != null && gsigma != null)
        System.out.println("Gauss sigma: (" + gsigma[0] + ", " + gsigma[1] + ", " + gsigma[2] + "), "
                + "width: (" + gauss[0] + ", " + gauss[1] + ", " + gauss[2] + ")");
      if(mskinvert)
        System.out.println("Invert mask after thresholding");
      if(stepxyz != null)
        System.out.println("Step size: (" + stepxyz[0] + ", " + stepxyz[1] + ", " + stepxyz[2] + ")");
    }

    System.currentTimeMillis();
    if(verb >= 1)
      System.out.println("Calculate AFM from pore volume " + ifilnam + " at " + Calendar.getInstance().getTime());
    // Loading, filtering and thresholding all happen in the constructor, so the mask exists before
    // either analysis runs.
    xPoreDepthAfmGaga ath = new xPoreDepthAfmGaga(ifilnam, ds, gauss, gsigma, lthres, hthres, mskinvert);
    if(verb >= 1) {
      System.out.println("mx, my, mz: (" + ath.mx + ", " + ath.my + ", " + ath.mz + ")");
      System.out.println("dx, dy, dz: (" + ath.dx + ", " + ath.dy + ", " + ath.dz + ")");
    }

    if(sec >= 0 && ori >= 0) {
      Object[] afm = ath.dispAfm(sec, ori);
      System.out.println("Mean depth: " + ((Double)afm[0]).doubleValue() + ", RMS: " + ((Double)afm[1]).doubleValue()
              + ", leaky: " + ((Boolean)afm[2]).booleanValue());
    } else {
      // A step from the command line replaces the field before calcAfmRms looks at it, which
      // bypasses its default.
      if(stepxyz != null)
        ath.stepxyz = stepxyz;
      ath.doVerb = verb;
      double[] meanRms = ath.calcAfmRms();
      System.out.println("Mean depth: " + meanRms[0] + ", RMS: " + meanRms[1]);
      // The result array holds the counts in x, y, z order in slots 2 to 4 (good planes) and 5 to
      // 7 (leaky planes).
      System.out.println("# successful planes in x, y, z: (" + meanRms[2] + ", " + meanRms[3] + ", " + meanRms[4] + "), # leaky planes in x, y, z: " + meanRms[5] + ", " + meanRms[6] + ", " + meanRms[7] + ")");
      System.out.println("Process completed at " + Calendar.getInstance().getTime());
    }
  }

  public xPoreDepthAfmGaga(String ifilnam, double[] ds, int[] gwxyz, double[] gsigma, int lthres, int hthres, boolean mskinvert) {
    readVol(ifilnam, ds, gwxyz, gsigma, lthres, hthres, mskinvert);
  }

  /**
   * Stores the parameters, loads the volume, sets the voxel sizes, optionally filters, then builds
   * msk; the grey values are dropped afterwards and only the mask is kept.
   */
  public void readVol(String ifilnam, double[] ds, int[] gwxyz, double[] gsigma, int lthres, int hthres, boolean mskinvert) {
    this.ifilnam = ifilnam;
    this.gwxyz = gwxyz;
    this.gsigma = gsigma;
    this.lthres = lthres;
    this.hthres = hthres;
    this.mskinvert = mskinvert;

    // The sizes are reset so that a file without voxel sizes does not inherit the values from an
    // earlier call.
    dx = 1.0;
    dy = 1.0;
    dz = 1.0;

    // The result holds mx, my, mz and the int voxel array, optionally followed by dx, dy, dz as
    // Doubles, which is why its length is checked.
    Object[] values = xImageVolIO.readVol(this.ifilnam);
    mx = ((Integer)values[0]).intValue();
    my = ((Integer)values[1]).intValue();
    mz = ((Integer)values[2]).intValue();
    int[] pix = (int[])values[3];
    if(values.length >= 7) {
      dx = ((Double)values[4]).doubleValue();
      dy = ((Double)values[5]).doubleValue();
      dz = ((Double)values[6]).doubleValue();
    }

    // Explicit voxel sizes take precedence over those stored in the file.
    if(ds != null) {
      dx = ds[0];
      dy = ds[1];
      dz = ds[2];
    }

    int n = mx * my * mz;

    // Filtering needs both widths and sigmas. The ints are converted to float for gauss3D and
    // rounded back afterwards; a width of 5 becomes a half-width of 2.
    if(this.gwxyz != null && this.gsigma != null) {
      float[] fpix = new float[pix.length];
      for(int i = 0; i < n; i++)
        fpix[i] = pix[i];
      fpix = xGauss.gauss3D(fpix, mx, my, mz, this.gsigma[0], this.gsigma[1], this.gsigma[2], this.gwxyz[0] / 2, this.gwxyz[1] / 2, this.gwxyz[2] / 2);
      for(int i = 0; i < n; i++)
        pix[i] = Math.round(fpix[i]);
    }
    msk = new boolean[n];
    // Both bounds are inclusive; with the defaults 80 and 255, grey value 80 is matter and 79 is
    // not.
    for(int i = 0; i < n; i++)
      if(this.lthres <= pix[i] && pix[i] <= this.hthres)
        msk[i] = true;
    if(this.mskinvert)
      for(int i = 0; i < msk.length; i++)
        msk[i] = !msk[i];

    // Releasing the grey values before gc leaves only the mask alive for the analysis.
    pix = null;
    values = null;
    System.gc();
  }

  /**
   * Supplies the instance volume and mask to the static sweep. With dx=2, dy=2, dz=5 and no step
   * set, the step becomes (5, 5, 5), and it is kept in the field for later calls.
   */
  public double[] calcAfmRms() {
    if(stepxyz == null) {
      double dxmax = Math.max(Math.max(dx, dy), dz);
      stepxyz = new double[]{dxmax, dxmax, dxmax};
    }
    if(doVerb >= 1)
      System.out.println("Step in x, y, z for calculation of AFM: (" + stepxyz[0] + ", " + stepxyz[1] + ", " + stepxyz[2] + ")");

    return calcAfmRms(mx, my, mz, dx, dy, dz, msk, stepxyz, doVerb);
  }

  /**
   * Runs six sweeps (xy down and up, xz down and up, yz down and up). Each sweep walks slice
   * positions in physical steps, cuts the mask, measures depths, and either records the plane or
   * counts it as leaky. Returns the pooled mean and RMS and then the good and leaky plane counts
   * in x, y, z order.
   */
  public static double[] calcAfmRms(int mx, int my, int mz, double dx, double dy, double dz, boolean[] msk, double[] stepxyz, int doVerb) {
    int okz = 0, oky = 0, okx = 0, leakz = 0, leaky = 0, leakx = 0;

    // Receives the cut dimensions from createCut so that calcAfm knows the size of the cut.
    int[] mslice = new int[3];

    // Single-element arrays act as output parameters for calcAfm and are reused for every plane.
    boolean[] leak = new boolean[1];
    double[] mvbd = new double[1], rmsvbd = new double[1];
    int count = 0;
    // Per-plane pixel count, mean times count, and squared RMS times count. The starting capacity
    // is mx + my + mz, and the arrays are doubled together when full.
    int[] n = new int[mx + my + mz];
    double[] svbd = new double[mx + my + mz], srmsvbd = new double[mx + my + mz];

    if(doVerb >= 1)
      System.out.println("xy-plane, down");
    // The slice index is the rounded physical position over the voxel size, and the first position
    // is one step in. With step 5, dz 2 and mz 10, the indices are 3, 5 and 8, and position 20
    // gives 10, which ends the loop. The loop ends only for a positive step.
    for(double dk = stepxyz[2]; Math.round(dk / dz) < mz; dk += stepxyz[2]) {
      int slice = (int)Math.round(dk / dz);
      boolean[] mskDown = createCut(new int[]{mx, my, mz}, msk, slice, 0, mslice);
      // The cut stacks along the former z axis, so column depths are scaled by dz.
      calcAfm(mslice, dz, mskDown, leak, mvbd, rmsvbd);
      // A leaky plane adds nothing to the pooled sums; it is only counted.
      if(!leak[0]) {
        // The three arrays grow together by doubling, so one index count stays valid across all of
        // them.
        if(count >= n.length) {
          int[] oldN = n;
          n = new int[2 * n.length];
          System.arraycopy(oldN, 0, n, 0, oldN.length);
          oldN = null;
          double[] oldSVbd = svbd;
          svbd = new double[2 * svbd.length];
          System.arraycopy(oldSVbd, 0, svbd, 0, oldSVbd.length);
          oldSVbd = null;
          double[] oldSRmsVbd = srmsvbd;
          srmsvbd = new double[2 * srmsvbd.length];
          System.arraycopy(oldSRmsVbd, 0, srmsvbd, 0, oldSRmsVbd.length);
          oldSRmsVbd = null;
        }
        // Storing the mean times the pixel count lets the final sum divided by the total count
        // give a pixel-weighted mean across planes.
        n[count] = mx * my;
        svbd[count] = mvbd[0] * mx * my;
        // Squared RMS times count pools each plane's variance about its own mean, weighted by the
        // plane's pixel count.
        srmsvbd[count] = rmsvbd[0] * rmsvbd[0] * mx * my;
        ++count;
        ++okz;
        if(doVerb >= 2)
          System.out.println("another dk, mean, rms: , " + dk + mvbd[0] + ", " + rmsvbd[0]);
      } else
        ++leakz;
    }

    if(doVerb >= 1)
      System.out.println("xy-plane, up");
    // Uses the same slice positions as the down sweep, but each cut runs from the slice up to the
    // top of the volume.
    for(double dk = stepxyz[2]; Math.round(dk / dz) < mz; dk += stepxyz[2]) {
      int slice = (int)Math.round(dk / dz);
      boolean[] mskUp = createCut(new int[]{mx, my, mz}, msk, slice, 1, mslice);
      calcAfm(mslice, dz, mskUp, leak, mvbd, rmsvbd);
      if(!leak[0]) {
        if(count >= n.length) {
          int[] oldN = n;
          n = new int[2 * n.length];
          System.arraycopy(oldN, 0, n, 0, oldN.length);
          oldN = null;
          double[] oldSVbd = svbd;
          svbd = new double[2 * svbd.length];
          System.arraycopy(oldSVbd, 0, svbd, 0, oldSVbd.length);
          oldSVbd = null;
          double[] oldSRmsVbd = srmsvbd;
          srmsvbd = new double[2 * srmsvbd.length];
          System.arraycopy(oldSRmsVbd, 0, srmsvbd, 0, oldSRmsVbd.length);
          oldSRmsVbd = null;
        }
        n[count] = mx * my;
        svbd[count] = mvbd[0] * mx * my;
        srmsvbd[count] = rmsvbd[0] * rmsvbd[0] * mx * my;
        ++count;
        ++okz;
        if(doVerb >= 2)
          System.out.println("another dk, mean, rms: , " + dk + mvbd[0] + ", " + rmsvbd[0]);
      } else
        ++leakz;
    }

    if(doVerb >= 1)
      System.out.println("# good sections: " + okz + ", # leaky sections: " + leakz);

    if(doVerb >= 1)
      System.out.println("xz-plane, down");
    // The xz sweeps step along y, scale depths by dy, and weight by the plane size mx * mz.
    for(double dk = stepxyz[1]; Math.round(dk / dy) < my; dk += stepxyz[1]) {
      int slice = (int)Math.round(dk / dy);
      boolean[] mskDown = createCut(new int[]{mx, my, mz}, msk, slice, 2, mslice);
      calcAfm(mslice, dy, mskDown, leak, mvbd, rmsvbd);
      if(!leak[0]) {
        if(count >= n.length) {
          int[] oldN = n;
          n = new int[2 * n.length];
          System.arraycopy(oldN, 0, n, 0, oldN.length);
          oldN = null;
          double[] oldSVbd = svbd;
          svbd = new double[2 * svbd.length];
          System.arraycopy(oldSVbd, 0, svbd, 0, oldSVbd.length);
          oldSVbd = null;
          double[] oldSRmsVbd = srmsvbd;
          srmsvbd = new double[2 * srmsvbd.length];
          System.arraycopy(oldSRmsVbd, 0, srmsvbd, 0, oldSRmsVbd.length);
          oldSRmsVbd = null;
        }
        n[count] = mx * mz;
        svbd[count] = mvbd[0] * mx * mz;
        srmsvbd[count] = rmsvbd[0] * rmsvbd[0] * mx * mz;
        ++count;
        ++oky;
        if(doVerb >= 2)
          System.out.println("another dk, mean, rms: , " + dk + mvbd[0] + ", " + rmsvbd[0]);
      } else
        ++leaky;
    }

    if(doVerb >= 1)
      System.out.println("xz-plane, up");
    for(double dk = stepxyz[1]; Math.round(dk / dy) < my; dk += stepxyz[1]) {
      int slice = (int)Math.round(dk / dy);
      boolean[] mskUp = createCut(new int[]{mx, my, mz}, msk, slice, 3, mslice);
      calcAfm(mslice, dy, mskUp, leak, mvbd, rmsvbd);
      if(!leak[0]) {
        if(count >= n.length) {
          int[] oldN = n;
          n = new int[2 * n.length];
          System.arraycopy(oldN, 0, n, 0, oldN.length);
          oldN = null;
          double[] oldSVbd = svbd;
          svbd = new double[2 * svbd.length];
          System.arraycopy(oldSVbd, 0, svbd, 0, oldSVbd.length);
          oldSVbd = null;
          double[] oldSRmsVbd = srmsvbd;
          srmsvbd = new double[2 * srmsvbd.length];
          System.arraycopy(oldSRmsVbd, 0, srmsvbd, 0, oldSRmsVbd.length);
          oldSRmsVbd = null;
        }
        n[count] = mx * mz;
        svbd[count] = mvbd[0] * mx * mz;
        srmsvbd[count] = rmsvbd[0] * rmsvbd[0] * mx * mz;
        ++count;
        ++oky;
        if(doVerb >= 2)
          System.out.println("another dk, mean, rms: , " + dk + mvbd[0] + ", " + rmsvbd[0]);
      } else
        ++leaky;
    }

    if(doVerb >= 1)
      System.out.println("# good sections: " + oky + ", # leaky sections: " + leaky);

    if(doVerb >= 1)
      System.out.println("yz-plane, down");
    // The yz sweeps step along x, scale depths by dx, and weight by the plane size my * mz.
    for(double dk = stepxyz[0]; Math.round(dk / dx) < mx; dk += stepxyz[0]) {
      int slice = (int)Math.round(dk / dx);
      boolean[] mskDown = createCut(new int[]{mx, my, mz}, msk, slice, 4, mslice);
      calcAfm(mslice, dx, mskDown, leak, mvbd, rmsvbd);
      if(!leak[0]) {
        if(count >= n.length) {
          int[] oldN = n;
          n = new int[2 * n.length];
          System.arraycopy(oldN, 0, n, 0, oldN.length);
          oldN = null;
          double[] oldSVbd = svbd;
          svbd = new double[2 * svbd.length];
          System.arraycopy(oldSVbd, 0, svbd, 0, oldSVbd.length);
          oldSVbd = null;
          double[] oldSRmsVbd = srmsvbd;
          srmsvbd = new double[2 * srmsvbd.length];
          System.arraycopy(oldSRmsVbd, 0, srmsvbd, 0, oldSRmsVbd.length);
          oldSRmsVbd = null;
        }
        n[count] = my * mz;
        svbd[count] = mvbd[0] * my * mz;
        srmsvbd[count] = rmsvbd[0] * rmsvbd[0] * my * mz;
        ++count;
        ++okx;
        if(doVerb >= 2)
          System.out.println("another dk, mean, rms: , " + dk + mvbd[0] + ", " + rmsvbd[0]);
      } else
        ++leakx;
    }

    if(doVerb >= 1)
      System.out.println("yz-plane, up");
    for(double dk = stepxyz[0]; Math.round(dk / dx) < mx; dk += stepxyz[0]) {
      int slice = (int)Math.round(dk / dx);
      boolean[] mskUp = createCut(new int[]{mx, my, mz}, msk, slice, 5, mslice);
      calcAfm(mslice, dx, mskUp, leak, mvbd, rmsvbd);
      if(!leak[0]) {
        if(count >= n.length) {
          int[] oldN = n;
          n = new int[2 * n.length];
          System.arraycopy(oldN, 0, n, 0, oldN.length);
          oldN = null;
          double[] oldSVbd = svbd;
          svbd = new double[2 * svbd.length];
          System.arraycopy(oldSVbd, 0, svbd, 0, oldSVbd.length);
          oldSVbd = null;
          double[] oldSRmsVbd = srmsvbd;
          srmsvbd = new double[2 * srmsvbd.length];
          System.arraycopy(oldSRmsVbd, 0, srmsvbd, 0, oldSRmsVbd.length);
          oldSRmsVbd = null;
        }
        n[count] = my * mz;
        svbd[count] = mvbd[0] * my * mz;
        srmsvbd[count] = rmsvbd[0] * rmsvbd[0] * my * mz;
        ++count;
        ++okx;
        if(doVerb >= 2)
          System.out.println("another dk, mean, rms: , " + dk + mvbd[0] + ", " + rmsvbd[0]);
      } else
        ++leakx;
    }

    if(doVerb >= 1)
      System.out.println("# good sections: " + okx + ", # leaky sections: " + leakx);

    // Totals over all accepted planes of every orientation. If every plane was leaky, sn is 0 and
    // both results become NaN.
    int sn = 0;
    double msvbd = 0, rmssvbd = 0;
    for(int i = 0; i < count; i++) {
      sn += n[i];
      msvbd += svbd[i];
      rmssvbd += srmsvbd[i];
    }
    msvbd /= sn;
    // The pooled RMS is the square root of the pixel-weighted mean of the per-plane variances.
    rmssvbd = Math.sqrt(rmssvbd / sn);
    if(doVerb >= 1)
      System.out.println("#sections, mean, rms: " + count + ", " + msvbd + ", " + rmssvbd);

    // Counts are returned in x, y, z order even though the sweeps ran z first.
    return new double[]{msvbd, rmssvbd, okx, oky, okz, leakx, leaky, leakz};
  }

  // Volume indexed (x, y, z) -> x + y * mx + z * mx * my.
  // Cuts out the part of the volume between the slice and the volume border in the
  // direction given by ori (0: xy-down, 1: xy-up, 2: xz-down, 3: xz-up, 4: yz-down, 5: yz-up),
  // reordered so that the slice plane lies at z = 0 of the cut and the cut extends towards
  // the border with increasing z. The dimensions of the cut are stored in mcut.
  //
  // example: in xy plane and down direction ori = 0, mzcut = slice + 1
  public static boolean[] createCut(int[] m, boolean[] pix, int slice, int ori, int[] mcut) {
    int mx = m[0];
    int my = m[1];
    int mz = m[2];
    switch(ori) {
      case 0:
        // The copy reverses z: with slice 2, source layer 2 goes to cut layer 0 and source layer 0
        // goes to cut layer 2, so depth grows away from the slice.
        boolean[] pixDown = new boolean[mx * my * (slice + 1)];
        for(int k = 0; k <= slice; k++)
          for(int j = 0; j < my; j++)
            for(int i = 0; i < mx; i++)
              pixDown[i + j * mx + (slice - k) * mx * my] = pix[i + j * mx + k * mx * my];
        if((mcut != null) && (mcut.length >= 3)) {
          mcut[0] = mx;
          mcut[1] = my;
          mcut[2] = slice + 1;
        }
        return pixDown;
      case 1:
        // Keeps layers from slice to mz - 1 with their order kept and shifted down by slice; with
        // mz 10 and slice 3, source layer 3 becomes layer 0 and source layer 9 becomes layer 6,
        // for 7 layers in all.
        boolean[] pixUp = new boolean[mx * my * (mz - slice)];
        for(int k = 0; k < mz - slice; k++)
          for(int j = 0; j < my; j++)
            for(int i = 0; i < mx; i++)
              pixUp[i + j * mx + (mz - slice - 1 - k) * mx * my] = pix[i + j * mx + (mz - 1 - k) * mx * my];
        if((mcut != null) && (mcut.length >= 3)) {
          mcut[0] = mx;
          mcut[1] = my;
          mcut[2] = mz - slice;
        }
        return pixUp;
      case 2:
        // For xz cuts, source y becomes the cut depth axis, source z becomes the cut's second
        // in-plane axis, and source x stays first.
        boolean[] pixDownxz = new boolean[mx * (slice + 1) * mz];
        for(int k = 0; k <= slice; k++)
          for(int j = 0; j < mz; j++)
            for(int i = 0; i < mx; i++)
              pixDownxz[i + j * mx + (slice - k) * mx * mz] = pix[i + k * mx + j * mx * my];
        if((mcut != null) && (mcut.length >= 3)) {
          mcut[0] = mx;
          mcut[1] = mz;
          mcut[2] = slice + 1;
        }
        return pixDownxz;
      case 3:
        boolean[] pixUpxz = new boolean[mx * (my - slice) * mz];
        for(int k = 0; k < my - slice; k++)
          for(int j = 0; j < mz; j++)
            for(int i = 0; i < mx; i++)
              pixUpxz[i + j * mx + (my - slice - 1 - k) * mx * mz] = pix[i + (my - 1 - k) * mx + j * mx * my];
        if((mcut != null) && (mcut.length >= 3)) {
          mcut[0] = mx;
          mcut[1] = mz;
          mcut[2] = my - slice;
        }
        return pixUpxz;
      case 4:
        // For yz cuts, source y becomes the cut's first axis, source z the second, and source x
        // the depth axis, reversed so that the slice comes first.
        boolean[] pixDownxzyz = new boolean[(slice + 1) * my * mz];
        for(int k = 0; k <= slice; k++)
          for(int j = 0; j < mz; j++)
            for(int i = 0; i < my; i++)
              pixDownxzyz[i + j * my + (slice - k) * my * mz] = pix[k + i * mx + j * mx * my];
        if((mcut != null) && (mcut.length >= 3)) {
          mcut[0] = my;
          mcut[1] = mz;
          mcut[2] = slice + 1;
        }
        return pixDownxzyz;
      case 5:
        boolean[] pixUpxzyz = new boolean[(mx - slice) * my * mz];
        // Keeps source x from slice to mx - 1, shifted so that the slice lands at depth 0.
        for(int k = 0; k < mx - slice; k++)
          for(int j = 0; j < mz; j++)
            for(int i = 0; i < my; i++)
              pixUpxzyz[i + j * my + (mx - slice - 1 - k) * my * mz] = pix[mx - 1 - k + i * mx + j * mx * my];
        if((mcut != null) && (mcut.length >= 3)) {
          mcut[0] = my;
          mcut[1] = mz;
          mcut[2] = mx - slice;
        }
        return pixUpxzyz;
    }
    // An unknown orientation returns null and leaves mcut unchanged.
    return null;
  }

  /**
   * For each column (i, j) of a cut laid out as i + j * mx + k * mx * my, scans k upward to the
   * first matter voxel and stores k * d as its depth. With d = 2 and first matter at k = 3 the
   * depth is 6, and matter in the slice layer itself gives 0. Returns this depth map, indexed i +
   * j * mx; the mean, population RMS and leak flag are optional outputs.
   */
  public static double[] calcAfm(int[] m, double d, boolean[] pix, boolean[] leak, double[] mvbd, double[] rmsvbd) {
    double[] vbd = null;
    int mx = m[0];
    int my = m[1];
    int mz = m[2];
    // The outputs are reset on each call because callers reuse the same arrays for every plane.
    if(leak != null)
      leak[0] = false;
    if(mvbd != null)
      mvbd[0] = 0;
    vbd = new double[mx * my];
    for(int ij = 0; ij < mx * my; ij++) {
      int k;
      // find first matter voxel in this column
      for(k = 0; k < mz; k++)
        if(pix[ij + k * mx * my])
          break;
      // An empty column ends with k == mz, so it still adds mz * d to the mean before the plane is
      // flagged.
      vbd[ij] = k * d;
      if(mvbd != null)
        mvbd[0] += vbd[ij];
      // leaky if no matter was found in this column
      if(leak != null) {
        if(k == mz)
          leak[0] = true;
      }
    }
    // rescale to mean and rms
    if((mvbd != null) && (rmsvbd != null)) {
      // The RMS is only computed when both output arrays are given, and it is the standard
      // deviation about this plane's mean.
      mvbd[0] /= (mx * my);
      rmsvbd[0] = 0.0;
      for(int ij = 0; ij < mx * my; ij++)
        rmsvbd[0] += Math.pow(vbd[ij] - mvbd[0], 2.0);
      rmsvbd[0] = Math.sqrt(rmsvbd[0] / (mx * my));
    }
    return vbd;
  }

  /**
   * Uses the volume and mask loaded by readVol.
   */
  public Object[] dispAfm(int slice, int ori) {
    return dispAfm(mx, my, mz, dx, dy, dz, msk, slice, ori);
  }

  /**
   * Cuts one slice in the requested orientation, measures its depth map, and builds a surface mesh
   * from it for xnView3D. Returns the mean depth, the RMS and the leak flag as boxed values.
   */
  public static Object[] dispAfm(int mx, int my, int mz, double dx, double dy, double dz, boolean[] msk, int slice, int ori) {
    int[] mslice = new int[3];
    boolean[] leak = new boolean[1];
    double[] mvbd = new double[1], rmsvbd = new double[1];

    boolean[] mskSlice = createCut(new int[]{mx, my, mz}, msk, slice, ori, mslice);
    // The depth voxel size follows the orientation: dz for the xy cuts, dy for the xz cuts and dx
    // for the yz cuts.
    double ddepth = ((ori == 2) || (ori == 3)) ? dy : (((ori == 4) || (ori == 5)) ? dx : dz);
    double[] vbdxz = calcAfm(mslice, ddepth, mskSlice, leak, mvbd, rmsvbd);

    // The in-plane pixel sizes follow the cut's axes: x and y for xy cuts, x and z for xz cuts,
    // and y and z for yz cuts, matching the axis order createCut produces.
    double dxim = dx, dyim = dy;
    if((ori == 2) || (ori == 3)) {
      dxim = dx;
      dyim = dz;
    } else if((ori == 4) || (ori == 5)) {
      dxim = dy;
      dyim = dz;
    }

    // The cut's first two dimensions are the grid size of the depth map.
    Object[] oimage = surfAfm(mslice[0], mslice[1], dxim, dyim, vbdxz);
    // The vertex, normal and face arrays from surfAfm are handed to xnView3D.
    new xnView3D((float[][])oimage[0], (float[][])oimage[1], (int[][])oimage[2]);
    return new Object[]{new Double(mvbd[0]), new Double(rmsvbd[0]), new Boolean(leak[0])};
  }

  /**
   * Turns a dimx by dimy depth map into a mesh: one vertex per pixel at (i * dx, j * dy, depth), a
   * normal built from the four triangles around the pixel, and two triangles per pixel. Returns
   * the vertices, normals and faces in that order.
   */
  public static Object[] surfAfm(int dimx, int dimy, double dx, double dy, double[] vbd) {
    Object[] retval = new Object[3];

    float[][] fvrtx = (float[][])(retval[0] = new float[dimx * dimy][]);
    float[][] fnorm = (float[][])(retval[1] = new float[dimx * dimy][]);
    // Two faces are made for every grid point, including those in the last row and column, where
    // the neighbour indices are clamped.
    int[][] faces = (int[][])(retval[2] = new int[2 * dimx * dimy][]);

    int m = 0;
    for(int j = 0; j < dimy; j++) {
      double y = j * dy;
      for(int i = 0; i < dimx; i++) {
        double x = i * dx;
        int ij = i + j * dimx;
        // calc vertex (float)
        fvrtx[ij] = new float[]{(float)x, (float)y, (float)vbd[ij]};
        // calc normal
        // get neighbours of ij: right, up, left, down and up-right
        int ijr = ij;
        // At the grid border a missing neighbour falls back to ij itself, but its coordinate is
        // still offset by dx or dy, so the edge vector there is flat with zero height change.
        if(i < dimx - 1)
          ijr = ij + 1;
        int iju = ij;
        if(j < dimy - 1)
          iju = ij + dimx;
        int ijl = ij;
        if(i > 0)
          ijl = ij - 1;
        int ijd = ij;
        if(j > 0)
          ijd = ij - dimx;
        // The up-right neighbour exists only when both the right and up neighbours exist;
        // otherwise it collapses to ij.
        int iju_r = ij;
        if((i < dimx - 1) && (j < dimy - 1))
          iju_r = ij + dimx + 1;
        // corresponding points
        xVect pij = new xVect(x, y, vbd[ij]);
        xVect pijr = new xVect(x + dx, y, vbd[ijr]);
        xVect piju = new xVect(x, y + dy, vbd[iju]);
        xVect pijl = new xVect(x - dx, y, vbd[ijl]);
        xVect pijd = new xVect(x, y - dy, vbd[ijd]);
        // vectors from ij to its four neighbours
        xVect vec13 = pijr.sub(pij);
        xVect vec12 = piju.sub(pij);
        xVect vec11 = pijl.sub(pij);
        xVect vec10 = pijd.sub(pij);
        // surface normals of the 4 triangles around ij
        xVect normvec1 = vec13.mul(vec12);
        xVect normvec2 = vec12.mul(vec11);
        xVect normvec3 = vec11.mul(vec10);
        xVect normvec4 = vec10.mul(vec13);
        xVect normvec = normvec1.add(normvec2).add(normvec3).add(normvec4).norm();
        fnorm[ij] = normvec.getF();
        // surface facets
        faces[m++] = new int[]{ij, ijr, iju};
        faces[m++] = new int[]{iju_r, iju, ijr};
      }
    }

    return retval;
  }
}
