package xjava.reconstruct;

import java.util.Arrays;
import java.util.Random;

import xjava.display.xDisplay;
import xjava.fft.xCorrel;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.imagegrabber.xImageGrabber;
import xjava.region.xRegGrow3D;
import xjava.utilities.xNormArray;
import xjava.volimag.xVolImag;

public class xReconstruct3D {
  /**
   * Defines a box comparator.
   */
  private static class xSort implements Comparable {
    public int cur;       // relevant parameter (determines order)
    public int ind;       // auxiliary parameter
    
    public xSort(int cur, int ind) {
      this.cur = cur; this.ind = ind;
    }
    
    public String toString() {return cur+",\t"+ind;}
    
    public int compareTo(Object o) {
      xSort box2 = (xSort)o;
      if (cur > box2.cur) return  1;
      if (cur < box2.cur) return -1;
      return 0;
    }
  }

  public static void main(String[] args) {
	xImageGrabber ig = new xImageGrabber("lorenz_z2_10kx_35_Kmeans3_max20_segment_blue_512.tif");
	int width = ig.getWidth();
	int height = ig.getHeight();
	int[] inpPixelsCompact = ig.getInpPixelsCompact();
	double[] inpPixelsCompactDouble = new double[inpPixelsCompact.length];
	for (int j=0; j < inpPixelsCompactDouble.length; ++j) {
	  if (inpPixelsCompact[j] > 0) inpPixelsCompactDouble[j] = 1;
	}

    xDisplay d = new xDisplay("Original 2D mask");
    d.keepRel = true; d.exitOnWindow = true;
    d.xdisp(width, height, xNormArray.norm(inpPixelsCompactDouble, 0.0, 255.0));

    // reconstruct 3D volume using this image
    String stage = null;
    Object[] o = recon3Dfrom2D(width, height, inpPixelsCompactDouble, 512, 512, 512, stage, false, 2, -1.3);

    double[] drec = null;
    int[] irec = null;

    int[] sizes = (int[])o[0];
    int nx = sizes[0];
    int ny = sizes[1];
    int w, h;
    if (sizes.length==2) {
      w = nx;
      h = ny;
      drec = xNormArray.norm((double[])o[1], 0.0, 255.0);
    } else {          // 3D volume
      int bord = 4;
      w = 1024;
      h = 1024;
      int nz = sizes[2];
      if (stage != null && Integer.parseInt(stage) <= 6) // display doubles
        drec = xVolImag.make2Dfrom3Dbord((double[])o[1], bord, nx, ny, nz, w, h);
      else                 // display booleans
        irec = xNormArray.norm(xVolImag.make2Dfrom3Dbord((boolean[])o[1], bord, nx, ny, nz, w, h), 0, 255);
      // save 3D volume
      xImageVolIO.writeVol(".", "x", (boolean[])o[1], new int[] {nx, ny, nz}, new double[] {1.0, 1.0, 1.0});
    }

    xDisplay d_rec = new xDisplay("Reconstructed 3D mask");
    d_rec.keepRel = true; d_rec.exitOnWindow = true;
    if (stage != null && Integer.parseInt(stage) <= 6)
      d_rec.xdisp(w, h, drec);
    else
      d_rec.xdisp(w, h, irec);
  }

  // creates column order image 2D im[x+y*w]
  public static double[] create2Dcircles(int w, int h, int Rmin, int Rmax, int nobj, double asp) {
    double[] im = new double[w*h];
    for (int i = 0; i < im.length; i++) im[i] = 0.0;

    // generate circles
    Random r = new Random();
    for (int i = 0; i < nobj; i++) {
      // radius
      double R = Rmin+(Rmax-Rmin)*r.nextDouble();
      double Rx = R*asp, Ry = R/asp;
      // position
      int px = (int)Math.round((w-1)*r.nextDouble());
      int py = (int)Math.round((h-1)*r.nextDouble());

      // draw it
      for (int y = -(int)Math.ceil(Ry); y <= (int)Math.ceil(Ry); y++)
        for (int x = -(int)Math.ceil(Rx); x <= (int)Math.ceil(Rx); x++) {
          if (Math.pow(x+(Rx-Ry)/2, 2)+y*y+Math.pow(x-(Rx-Ry)/2, 2)+y*y
            < Rx*Rx+Ry*Ry && 0<=px+x && px+x<w && 0<=py+y && py+y<h) im[px+x+(py+y)*w] = 1;
        }
    }

    return im;
  }

  // creates 3D binary volume with the same two-point function as provided 2D binary image
  // inputs:
  //   wi, hi: width and height
  //   im[x+y*wi]: pixels in column order
  //   wo, ho, zo: output volume sizes (powers of two)
  //   stage: interrupt stage ("1".."6"), or null for the full reconstruction
  //   usePad: is mirror padding used?
  //   szGaussFilter, sigmaGaussFilter: size and sigma of the gaussian smoothing (none if size <= 0)
  // returns: an object array with
  //   array[0]: output sizes
  //   array[1]: output image or volume
  // if interrupted by stage, the intermediate result is returned
  public static Object[] recon3Dfrom2D(int wi, int hi, double[] im, int wo, int ho,
    int zo, String stage, boolean usePad, int szGaussFilter, double sigmaGaussFilter) {
    // Phase0: parameter setup and checking
    // step 0.1: check output sizes (to be powers of two)
    double g2 = Math.log(wo)/Math.log(2.0);
    // log2 test with tolerance; non-powers of two are rejected before any work, since the FFT
    // correlation and padding rely on power-of-two sizes.
    if (Math.abs(g2-Math.round(g2)) > 1e-7) throw new IllegalArgumentException("nx = "+wo+" must be power of two");
    g2 = Math.log(ho)/Math.log(2.0);
    if (Math.abs(g2-Math.round(g2)) > 1e-7) throw new IllegalArgumentException("ny = "+ho+" must be power of two");
    g2 = Math.log(zo)/Math.log(2.0);
    if (Math.abs(g2-Math.round(g2)) > 1e-7) throw new IllegalArgumentException("nz = "+zo+" must be power of two");

    // step 0.2a: pad image to powers of two (if necessary)
    int w = wi, h = hi;
    g2 = Math.log(w)/Math.log(2.0);
    // Rounds the width up to the next power of two, e.g. 300 gives log2 8.23 and becomes 512.
    if (Math.abs(g2-Math.round(g2)) > 1e-7) w = (int)Math.pow(2.0, Math.ceil(g2));
    g2 = Math.log(h)/Math.log(2.0);
    if (Math.abs(g2-Math.round(g2)) > 1e-7) h = (int)Math.pow(2.0, Math.ceil(g2));

    // reflect rectangle edge (if there was any padding)
    if (w != wi || h != hi) {            // there was some padding (edge reflection)
      double[] imp = new double[w*h];
      for (int y = 0; y < hi; y++)
        for (int x = 0; x < wi; x++) {
          imp[x+y*w] = im[x+y*wi];
          // Only the first w-wi mirrored columns fit, so the guard drops the rest of the
          // reflection.
          if (x+wi < w             ) imp[x+wi+y*w       ] = im[wi-1-x+y*wi      ];
          if (y+hi < h             ) imp[x+(y+hi)*w     ] = im[x+(hi-1-y)*wi    ];
          if (x+wi < w && y+hi < h) imp[x+wi+(y+hi)*w] = im[wi-1-x+(hi-1-y)*wi];
        }
      // From here on wi, hi and im describe the padded image; the stage "1" result and all later
      // steps use them.
      wi = w; hi = h; im = imp;
    }

    // check the stage here (use after padding)
    if (stage != null && stage.equals("1")) return new Object[] {new int[] {wi, hi}, im};

    // step 0.2b: pad image if required
    if (usePad) {
      // Mirror padding doubles both sizes, e.g. 512x512 becomes 1024x1024, so the two-point cost
      // grows about sixteenfold.
      int wp = 2*wi, hp = 2*hi;
      double[] imp = new double[wp*hp];
      for (int y = 0; y < hi; y++)
        for (int x = 0; x < wi; x++) {
          imp[x     +y*wp         ] = im[x+y*wi];
          imp[x+wi  +y*wp         ] = im[wi-1-x+y*wi     ];
          imp[x     +(y+hi)*wp    ] = im[x+(hi-1-y)*wi   ];
          imp[x+wi  +(y+hi)*wp    ] = im[wi-1-x+(hi-1-y)*wi];
        }
      wi = wp; hi = hp; im = imp;
    }

    // check the stage here (use after padding)
    if (stage != null && stage.equals("2")) return new Object[] {new int[] {wi, hi}, im};

    // Phase1: auto-correlation of 2D projection (two-points function)
    // step 1.1: calculate auto-correlation
    // get two points function (S2) of input image (im)
    double[] sxyR = twoPointAuto(wi, hi, im);

    // check the stage here (use after auto-correlation)
    if (stage != null && stage.equals("3")) return new Object[] {new int[] {wi, hi}, sxyR};

    // Phase2: generating initial 3D structure and filter
    // filter size
    int szFilterYZ = (int)Math.ceil(Math.max(wi, hi)/(2*Math.sqrt(3)));
    // filter; V(r)
    double[] wFilter = generateFilter(szFilterYZ, szFilterYZ, szFilterYZ, wi, sxyR);

    // check the stage here (use after getting the filter)
    if (stage != null && stage.equals("4")) return new Object[] {new int[] {szFilterYZ, szFilterYZ, szFilterYZ}, wFilter};

    // initial structure: gaussian white noise volume[x+y*nx+z*nx*ny]
    double[] gaussVol = initialGaussVol(wo, ho, zo);

    // check the stage here (use after getting the white noise volume)
    if (stage != null && stage.equals("5")) return new Object[] {new int[] {wo, ho, zo}, gaussVol};

    // Phase 3: filtering and thresholding the volume
    // step3.1: filtering of initial structure with filter V(r)
    double[] filteredVol = filterVol(wo, ho, zo, gaussVol, szFilterYZ, szFilterYZ, szFilterYZ, wFilter);

    // check the stage here (use after generating and correlating the volume)
    if (stage != null && stage.equals("6")) return new Object[] {new int[] {wo, ho, zo}, filteredVol};

    // A size of zero or less skips smoothing; sigma is then ignored.
    if (!(szGaussFilter <= 0)) {
      // gaussian filtering
      xGauss gf = new xGauss();
      gf.filterGenerateGauss(sigmaGaussFilter, szGaussFilter);
      System.out.println();
      filteredVol = gf.gauss3D(filteredVol, wo, ho, zo, sigmaGaussFilter, sigmaGaussFilter, sigmaGaussFilter, szGaussFilter, szGaussFilter, szGaussFilter);
    }

    // step3.2: thresholding
    boolean[] pileVol = thresholdVol(0.5, im, filteredVol);

    return new Object[] {new int[] {wo, ho, zo}, pileVol};
  }

  // get two point auto-correlation function
  // for i = 0,...,n-1:
  //   s(i, 0) = sum_{j=0}^{n-i-1} (I[j, 0]*I[j+i, 0])/(n-i)
  public static double[] twoPointAuto(int wi, int hi, double[] im) {
    double[] sxyR = new double[wi*hi];
    for (int yo = 0; yo < hi; yo++)
      for (int xo = 0; xo < wi; xo++) {
        double x = 0;
        for (int y = 0; y < hi-yo; y++)
          for (int x1 = 0; x1 < wi-xo; x1++)
            x += im[x1+y*wi]*im[x1+xo+(y+yo)*wi]/((wi-xo)*(hi-yo));
        sxyR[xo+yo*wi] = x;
      }

    return sxyR;
  }

  // computes s(r) for radius r from s(x+y*w) by averaging over a quarter circle
  // f(w x h) is the input two-point function
  public static double sxy2sr(double r, int w, double[] f) {
    int h = f.length/w;
    double s = 0.0;
    int k = 0;
    // 2r+1 samples span phi from 0 to pi/2, one quarter circle; r = 0 gives a single sample at the
    // origin.
    for (int l = 0; l <= 2*r;l++) {
      // construct next translation (x, y)
      double phi = 0.0; if (r>0.0) phi = l*Math.PI/(4*r);
      double x = r*Math.cos(phi);
      double y = r*Math.sin(phi);
      int sx = (int)Math.floor(x);
      int sy = (int)Math.floor(y);
      // since data is from C-style array (f[x+y*w]), increase in x is first, then in y
      if (sx+1>=w || sy+1>=h) continue;   // out of bounds
      double v = linear2D(new double[] {f[ sx   + sy   *w], f[sx+1 + sy   *w],
                                        f[ sx   +(sy+1)*w], f[sx+1 +(sy+1)*w]},
        new double[] {sx, sx+1, sx,   sx+1},
        new double[] {sy, sy,   sy+1, sy+1}, x, y);
      k++;
      s += v;
    }

    // If every sample was out of bounds k is zero and the result is NaN.
    s /= k;
    return s;
  }

  // linear interpolation of f(x, y) from ref[]
  public static double linear2D(double[] ref, double[] x, double[] y, double px, double py) {
    // first, interpolate where line has the position py
    // along x[0,2]
    double x02 = x[0]+(py-y[0])*(x[2]-x[0])/(y[2]-y[0]);
    double v02 = ref[0]+(py-y[0])*(ref[2]-ref[0])/(y[2]-y[0]);
    // along x[1,3]
    double x13 = x[1]+(py-y[1])*(x[3]-x[1])/(y[3]-y[1]);
    double v13 = ref[1]+(py-y[1])*(ref[3]-ref[1])/(y[3]-y[1]);
    // Now interpolate along px,py
    return v02+(px-x02)*(v13-v02)/(x13-x02);
  }

  // build a volume of gaussian noise
  public static double[] initialGaussVol(int nx, int ny, int nz) {
    // generate initial structure of gauss distribution with (m=0, s=1)
    xBoxMuller bm = new xBoxMuller(0, 1);
    double[] gaussVol = new double[nx*ny*nz];    // column order
    for (int i = 0; i < gaussVol.length; i++) {
      gaussVol[i] = bm.getRandom();
    }

    return gaussVol;
  }

  // generates filter for back converting S(r) to S(x, y, z)
  public static double[] generateFilter(int wo, int ho, int zo, int wi, double[] sxyR) {
    double sr0 = sxy2sr(0.0, wi, sxyR);
    double[] wFilter = new double[wo*ho*zo];
    for (int i = 0; i < wFilter.length; i++) {
      // Index decomposes in x-fastest order, matching filter[x+y*fx+z*fx*fy] in filterVol.
      double x = i%wo, y = (i/wo)%ho, z = i/(wo*ho);
      // Normalises S(r) so that r = 0 gives 1: (S(0)-S0^2)/(S0-S0^2); an all-zero or all-one image
      // makes the denominator zero.
      double w = (sxy2sr(Math.sqrt(x*x+y*y+z*z), wi, sxyR)-sr0*sr0)/(sr0-sr0*sr0);
      wFilter[i] = w;
    }

    return wFilter;
  }

  // filters structure with filter producing new volume
  // nx, ny, nz: output sizes
  // structure[x+y*nx+z*nx*ny]
  // fx, fy, fz: filter sizes
  // filter[x+y*fx+z*fx*fy]
  // filtered[x+y*nx+z*nx*ny]
  public static double[] filterVol(int nx, int ny, int nz, double[] structure, int fx, int fy, int fz, double[] filter) {
    // put the filter in one corner of the grid (the rest will go as zero padding)
    double[] filterBig = new double[nx*ny*nz];    // filter with same sizes as result
    // Only the one octant at the origin is stored; the correlation's periodic wrap supplies the
    // other signs of x, y, z.
    for (int z = 0; z < Math.min(nz, fz); z++)
      for (int y = 0; y < Math.min(ny, fy); y++)
        for (int x = 0; x < Math.min(nx, fx); x++) {
          filterBig[x+y*nx+z*nx*ny] = filter[x+y*fx+z*(fx*fy)];
        }

    double[] filtered = xCorrel.correl_3d(structure, filterBig, nx, ny, nz);       // filter[] has same column-order

    return filtered;
  }

  // thresholds the filtered volume so that its filled fraction matches the 2D image
  public static boolean[] thresholdVol(double thresh,            // pixel value threshold of the 2D binary image
    double[] im2, double[] filteredVol) {
    // get required cut-off level from 2D image
    int N2D = 0;
    // count 2D pixels at or below threshold
    for (int i = 0; i < im2.length; i++) if (im2[i] <= thresh) N2D++;

    // cut-off threshold for volume
    double[] cutVol = filteredVol.clone();
    Arrays.sort(cutVol);
    // Rank of the cut is the empty fraction of the volume, e.g. 60% empty of 8 voxels gives index
    // round(4.8) = 5; an all-empty image gives index length and throws.
    double cut = cutVol[(int)Math.round(cutVol.length*(double)N2D/im2.length)];

    // generate output binary volume
    boolean[] pileVol = new boolean[filteredVol.length];
    for (int i = 0; i < filteredVol.length; i++) {
      // Strictly greater, so voxels equal to the cut stay empty.
      if (filteredVol[i] > cut) pileVol[i] = true;
    }
	
	return pileVol;
  }

  // flips up to surf_curv3D_points surface points of the volume:
  // outer surface points are set, inner surface points are cleared
  public static boolean[] surfAdjust(int wi, int hi, int zi, boolean[] plasma, double Rsurf, int surf_curv3D_points) {
    // picks up place for ups and downs
    Object[] o = calcSurfCurv(wi, hi, zi, plasma, Rsurf);
    int[] currentZero    = (int[])o[0];
    int[] currentPositive= (int[])o[1];
    int[] currentNegative= (int[])o[2];
    int[] currentCurvature=(int[])o[3];

    boolean[] fill_col = plasma.clone();
    // Flips an equal number of points on each side so the filled total stays the same.
    int zerOrNegMax = Math.min(Math.min(surf_curv3D_points, currentZero.length), currentPositive.length);
    for (int i = 0; i < zerOrNegMax; i++) {
      fill_col[currentZero[i]    ] = true;
      fill_col[currentPositive[i]] = false;
    }

    return fill_col;
  }
  
  // finds surface points of the volume and their curvatures
  /* returns new Object[] {neg_ind, pos_ind, neg_curv, pos_curv}:
     outer (unset) surface points sorted by increasing curvature,
     inner (set) surface points sorted by decreasing curvature */
  public static Object[] calcSurfCurv(int wi, int hi, int zi, boolean[] fill_col, double Rsurf) {
    // marks surface points (voxels on the volume edge are skipped)
    int newpos_counter = 0, newneg_counter = 0;
    // One array holds both kinds: outer points stored negated, inner points positive, in scan
    // order.
    int[] new_surf = new int[fill_col.length];    // outer surface points are stored negated
    for (int z = 1; z < zi-1; z++)
      for (int y = 1; y < hi-1; y++)
        for (int x = 1; x < wi-1; x++) {
          if (!fill_col[x+y*wi+z*wi*hi]) {
            if (fill_col[x+1+y*wi+z*wi*hi] || fill_col[x-1+y*wi+z*wi*hi] ||
                fill_col[x+(y+1)*wi+z*wi*hi] || fill_col[x+(y-1)*wi+z*wi*hi] ||
                fill_col[x+y*wi+(z+1)*wi*hi] || fill_col[x+y*wi+(z-1)*wi*hi])
              new_surf[newpos_counter+(newneg_counter++)] = -(x+y*wi+z*wi*hi);
          } else {                              // fill_col[x+y*wi+z*wi*hi]
            if (!fill_col[x+1+y*wi+z*wi*hi] || !fill_col[x-1+y*wi+z*wi*hi] ||
                !fill_col[x+(y+1)*wi+z*wi*hi] || !fill_col[x+(y-1)*wi+z*wi*hi] ||
                !fill_col[x+y*wi+(z+1)*wi*hi] || !fill_col[x+y*wi+(z-1)*wi*hi])
              new_surf[newneg_counter+(newpos_counter++)] = x+y*wi+z*wi*hi;
          }
        }

    // split into outer and inner surface points
    int[] negind = new int[newneg_counter];
    int[] posind = new int[newpos_counter];
    int curneg = 0, curpos = 0;
    for (int i = 0; i < newpos_counter+newneg_counter; i++) {
      // Index 0 cannot occur here since edge voxels are skipped, so the sign always tells the kind
      // apart.
      if (new_surf[i] > 0) {            // +
        posind[curpos++] = new_surf[i];
      } else {                          // -
        negind[curneg++] = -new_surf[i];
      }
    }

    Object[] o = null;
    int[] negcur = null, poscur = null;

    // number of voxels in a sphere of radius Rsurf
    int sqVolPlate = 0;
    int RsurfCeil = (int)Math.ceil(Rsurf);
    for (int z = -RsurfCeil; z <= RsurfCeil; z++)
      for (int y = -RsurfCeil; y <= RsurfCeil; y++)
        for (int x = -RsurfCeil; x <= RsurfCeil; x++) {
          if (x*x+y*y+z*z <= Rsurf*Rsurf) sqVolPlate++;
        }

    xSort[] boxNeg = new xSort[newneg_counter];
    xSort[] boxPos = new xSort[newpos_counter];

    // regional growth around each surface point
    xRegGrow3D reg_gr = new xRegGrow3D(wi, hi, zi, 6);
    for (int i = 0; i < newpos_counter; i++) {      // inner surface points
      int[] labeled = reg_gr.reggro3D(posind[i], Rsurf, false, fill_col);
      // Inner score is the sphere count minus the filled region grown from the point.
      boxPos[i] = new xSort(sqVolPlate-labeled.length, posind[i]);
    }

    for (int i = 0; i < newneg_counter; i++) {      // outer surface points
      int[] labeled = reg_gr.reggro3D(negind[i], Rsurf, true, fill_col);
      // Outer score is the grown region size without the seed itself.
      boxNeg[i] = new xSort(labeled.length-1, negind[i]);
    }

    Arrays.sort(boxPos); Arrays.sort(boxNeg);
    // overwrite originals
    negcur = new int[newneg_counter];
    poscur = new int[newpos_counter];
    for (int i = 0; i < newpos_counter; i++) {
      // Inner points are reversed so the highest scores come first; outer points keep increasing
      // order.
      poscur[i] = boxPos[newpos_counter-1-i].cur;        // highest current first
      posind[i] = boxPos[newpos_counter-1-i].ind;
    }
    for (int i = 0; i < newneg_counter; i++) {     // lowest currents first
      negcur[i] = boxNeg[i].cur;
      negind[i] = boxNeg[i].ind;
    }

    // Order is indices, then scores; surfAdjust reads only the two index arrays.
    o = new Object[] {negind, posind, negcur, poscur};

    return o;
  }
}
