package xjava.wavelets;

import xjava.array.xArr2D;

/**
 * Two-dimensional discrete wavelet transform of an image for the stripe filters of xStripes.
 * Each level filters the current approximation along x and then along y with the decomposition
 * filters, keeping every second sample, and gives the approximation A and the details
 * H (low pass along x, high pass along y: horizontal structures such as horizontal stripes),
 * V (high pass along x, low pass along y: vertical structures) and D (diagonal). Before
 * filtering, a line is extended at both ends by the filter length minus one, either mirrored
 * ("sym", the default) or with zeros ("zpd"), so a line of n samples gives (n+lf-1)/2
 * coefficients and the reconstruction gives back the image exactly for the orthogonal wavelets.
 * Wavelet types: "haar" (= "db1") and the Daubechies wavelets "dbN" (N = 1, 2, ...), whose
 * filters of length 2N are computed from the roots of the Daubechies polynomial (extremal
 * phase).
 */
public class xWavelets2D {

  /**
   * D filters decompose and R filters reconstruct; all four have length 2N for dbN.
   */
  private double [] loD, hiD, loR, hiR;
  private String wavMethod = "sym";
  /** number of levels sidwt2 reconstructs through */
  private int numDec = 0;
  /** dec [l] = {A, H, V, D} of level l (l = 0 is the finest) */
  private xArr2D [][] dec = null;
  /** sizes [l] = {mx, my} of the approximation that level l decomposes */
  private int [][] sizes = null;
  private xArr2D signal = null;

  /**
   * @param waveletType "haar", "db1", "db2", ...
   */
  public xWavelets2D (String waveletType) {
    // Case and surrounding blanks are ignored, so " DB2 " works.
    String t = waveletType.trim().toLowerCase();
    int n;
    if (t.equals ("haar")) n = 1;
    else if (t.startsWith ("db") && t.length() > 2 && t.substring (2).matches ("[0-9]+")) n = Integer.parseInt (t.substring (2));
    else throw new IllegalArgumentException ("Wavelet type '"+waveletType+"' not available (haar, db1, db2, ...)");
    // "db0" passes the pattern but has no filter.
    if (n < 1) throw new IllegalArgumentException ("Wavelet type '"+waveletType+"' not available (haar, db1, db2, ...)");
    double [] w = daubechies (n);
    int lf = w.length;
    // orthogonal filter bank from the scaling filter w (sum 1)
    loR = new double [lf];
    // The scaling filter sums to 1, so loR sums to √2. For haar loR = hiR magnitudes = .7071.
    for (int i=0; i<lf; i++) loR [i] = Math.sqrt (2.) * w [i];
    hiR = new double [lf];
    // hiR[i] = (-1)^i loR[lf-1-i]; for haar hiR = {.7071, -.7071} and hiD = {-.7071, .7071}.
    for (int i=0; i<lf; i++) hiR [i] = ((i%2) == 0 ? 1. : -1.) * loR [lf-1-i];
    loD = new double [lf];
    hiD = new double [lf];
    for (int i=0; i<lf; i++) {
      loD [i] = loR [lf-1-i];
      hiD [i] = hiR [lf-1-i];
    }
  }

  /**
   * Border handling: "sym" mirrors the lines at their ends, "zpd" extends them with zeros.
   */
  public void setWavMethod (String wavMethod) {
    // The names are compared exactly, in lower case only.
    if (!wavMethod.equals ("sym") && !wavMethod.equals ("zpd"))
      throw new IllegalArgumentException ("Wavelet border method '"+wavMethod+"' not available (sym, zpd)");
    this.wavMethod = wavMethod;
  }

  /**
   * Sets the number of levels that sidwt2 reconstructs through; levels beyond it are left out,
   * and 0 gives back the image sdwt2 decomposed. sdwt2 sets it to its number of levels.
   */
  public void setNumDec (int numDec) {
    // It must not exceed the levels of the last sdwt2, since sidwt2 reads dec[numDec-1].
    this.numDec = numDec;
  }

  /**
   * Decomposes the image into the given number of levels; getWavDecoms returns them.
   */
  public void sdwt2 (xArr2D image, int levels) {
    // The image is kept by reference for the numDec 0 case.
    signal = image;
    dec = new xArr2D [levels][];
    sizes = new int [levels][];
    xArr2D a = image;
    for (int l=0; l<levels; l++) {
      // The sizes are recorded before filtering, because (n+lf-1)/2 cannot tell the original n.
      // For example, n 7 and 8 both give 5 for lf 4.
      sizes [l] = new int [] {a.mx, a.my};
      // The image is filtered along x first, then each branch along y. So index 1 is low x / high
      // y and index 2 is high x / low y.
      xArr2D lo = filterDown (a, loD, true);
      xArr2D hi = filterDown (a, hiD, true);
      dec [l] = new xArr2D [] {
        filterDown (lo, loD, false), filterDown (lo, hiD, false),
        filterDown (hi, loD, false), filterDown (hi, hiD, false)};
      // The next level decomposes this level's approximation.
      a = dec [l][0];
    }
    numDec = levels;
  }

  /**
   * Reconstructs the image from the coarsest approximation used (level numDec-1) and the details
   * of the levels below, as they stand in getWavDecoms (changed or not).
   */
  public xArr2D sidwt2 () {
    // Needs an earlier sdwt2; returns a copy so the stored image is not shared.
    if (numDec <= 0) return (xArr2D)signal.clone();
    xArr2D a = dec [numDec-1][0];
    for (int l=numDec-1; l>=0; l--) {
      int mx = sizes [l][0], my = sizes [l][1];
      // Undoes y first, then x, the reverse of sdwt2, and cuts back to the recorded sizes.
      xArr2D lo = upFilter (a, loR, my, false).add (upFilter (dec [l][1], hiR, my, false));
      xArr2D hi = upFilter (dec [l][2], loR, my, false).add (upFilter (dec [l][3], hiR, my, false));
      a = upFilter (lo, loR, mx, true).add (upFilter (hi, hiR, mx, true));
    }
    return a;
  }

  /**
   * The decomposition: [level][0: approximation, 1: horizontal, 2: vertical, 3: diagonal
   * details], level 0 being the finest.
   */
  public xArr2D [][] getWavDecoms () {
    return dec;
  }

  /**
   * Lays the decomposition out as one w*h image in the usual pyramid: at each level the details
   * fill the lower left (horizontal), upper right (vertical) and lower right (diagonal) quarter
   * of the part left by the finer levels, the coarsest approximation the upper left corner. Each
   * band is stretched to its place and scaled from its own minimum and maximum to 0..max.
   */
  public static double [] waveImage (int w, int h, xArr2D [][] dec, double max) {
    double [] img = new double [w*h];
    for (int l=0; l<dec.length; l++) {
      // Each level halves the region: w 256, level 1 gives bw 128 and quarters 64 wide.
      int bw = w >> l, bh = h >> l;
      int qw = bw/2, qh = bh/2;
      place (img, w, dec [l][1], 0, qh, qw, bh-qh, max);
      place (img, w, dec [l][2], qw, 0, bw-qw, qh, max);
      place (img, w, dec [l][3], qw, qh, bw-qw, bh-qh, max);
      // Only the coarsest approximation is drawn; finer ones are covered by the coarser levels.
      if (l == dec.length-1) place (img, w, dec [l][0], 0, 0, qw, qh, max);
    }
    return img;
  }

  private static void place (double [] img, int w, xArr2D band, int x0, int y0, int pw, int ph, double max) {
    if (band == null || pw <= 0 || ph <= 0) return;
    double mi = band.getMinVal(), ma = band.getMaxVal();
    // A constant band has sc 0 and comes out as 0.
    double sc = ma > mi ? max/(ma-mi) : 0.;
    for (int j=0; j<ph; j++)
      for (int i=0; i<pw; i++) {
        // Nearest-neighbour stretch by integer division.
        int bi = i*band.mx/pw, bj = j*band.my/ph;
        img [x0+i+(y0+j)*w] = (band.dat [bi+bj*band.mx]-mi)*sc;
      }
  }

  // Filters every line along x (or along y) of a, the line extended by lf-1 at both ends, and
  // keeps the odd samples of the full convolution: (n+lf-1)/2 coefficients per line.
  private xArr2D filterDown (xArr2D a, double [] f, boolean alongX) {
    int n = alongX ? a.mx : a.my;
    int lines = alongX ? a.my : a.mx;
    int lf = f.length;
    // For example, n 8 and lf 4 give m = 11/2 = 5.
    int m = (n+lf-1)/2;
    xArr2D r = alongX ? new xArr2D (m, a.my) : new xArr2D (a.mx, m);
    double [] line = new double [n];
    for (int q=0; q<lines; q++) {
      for (int i=0; i<n; i++) line [i] = alongX ? a.dat [i+q*a.mx] : a.dat [q+i*a.mx];
      for (int k=0; k<m; k++) {
        // Odd positions 1, 3, ... of the full convolution; c-j can fall outside the line, which
        // ext covers.
        int c = 2*k+1;
        double s = 0.;
        for (int j=0; j<lf; j++) s += f [j]*ext (line, c-j);
        if (alongX) r.dat [k+q*m] = s;
        else r.dat [q+k*a.mx] = s;
      }
    }
    return r;
  }

  // Inverse of filterDown for one branch: puts a zero between the coefficients of each line,
  // convolves with f and keeps the central n samples.
  private static xArr2D upFilter (xArr2D a, double [] f, int n, boolean alongX) {
    int m = alongX ? a.mx : a.my;
    int lines = alongX ? a.my : a.mx;
    int lf = f.length;
    int len = 2*m-1+lf-1;
    // Keeps the centre n of the len samples. With m 5, lf 4 and n 8: len 12, first 2.
    int first = (len-n)/2;
    xArr2D r = alongX ? new xArr2D (n, a.my) : new xArr2D (a.mx, n);
    for (int q=0; q<lines; q++)
      for (int k=0; k<n; k++) {
        int c = k+first;
        double s = 0.;
        // up [2i] = a [i], the odd places are zero
        for (int j=(c%2); j<lf; j+=2) {
          int u = c-j;
          // Nothing beyond the coefficients is extended here; those places count as zero.
          if (u < 0 || u > 2*m-2) continue;
          double v = alongX ? a.dat [u/2+q*a.mx] : a.dat [q+(u/2)*a.mx];
          s += f [j]*v;
        }
        if (alongX) r.dat [k+q*n] = s;
        else r.dat [q+k*a.mx] = s;
      }
    return r;
  }

  // sample i of the line extended beyond its ends
  private double ext (double [] line, int i) {
    int n = line.length;
    if (i >= 0 && i < n) return line [i];
    if (wavMethod.equals ("zpd")) return 0.;
    // Half-sample mirror with period 2n. For n 4: i -1 gives line[0], i 4 gives line[3], i -2
    // gives line[1], at any distance.
    int p = Math.floorMod (i, 2*n);
    return line [p < n ? p : 2*n-1-p];
  }

  /**
   * Scaling filter (sum 1, length 2n) of the Daubechies wavelet with n vanishing moments:
   * ((1+z)/2)^n times the factor whose zeros are the roots inside the unit circle that belong to
   * the roots y of P(y) = sum_k C(n-1+k, k) y^k, z + 1/z = 2 - 4y.
   */
  static double [] daubechies (int n) {
    // Daubechies n has n-1 extra roots. For haar d is 0, and w comes out {.5, .5}.
    int d = n-1;
    double [] p = new double [d+1];
    for (int k=0; k<=d; k++) p [k] = binom (n-1+k, k);
    double [][] y = roots (p);
    // polynomial coefficients (real, imaginary), highest power first
    double [] re = {1.}, im = {0.};
    for (int k=0; k<n; k++) {
      // Multiplies by (z+1) n times; the scale factor 1/2^n is replaced by the final
      // normalisation.
      double [][] t = mulLinear (re, im, -1., 0.);
      re = t [0]; im = t [1];
    }
    for (int k=0; k<d; k++) {
      double sr = 2.-4.*y [k][0], si = -4.*y [k][1];
      // z = (s +- sqrt(s^2-4))/2, the one inside the unit circle
      double [] q = csqrt (sr*sr-si*si-4., 2.*sr*si);
      double z1r = (sr+q [0])/2., z1i = (si+q [1])/2.;
      double z2r = (sr-q [0])/2., z2i = (si-q [1])/2.;
      // The two solutions have product 1, so the smaller modulus is the one inside the unit
      // circle.
      boolean first = z1r*z1r+z1i*z1i < z2r*z2r+z2i*z2i;
      double [][] t = mulLinear (re, im, first ? z1r : z2r, first ? z1i : z2i);
      re = t [0]; im = t [1];
    }
    // Only the real parts are used; for roots in conjugate pairs the imaginary parts cancel up to
    // rounding.
    double sum = 0.;
    for (int i=0; i<re.length; i++) sum += re [i];
    double [] w = new double [re.length];
    for (int i=0; i<w.length; i++) w [i] = re [i]/sum;
    return w;
  }

  // (re + i im) * (z - root), coefficients highest power first
  private static double [][] mulLinear (double [] re, double [] im, double rr, double ri) {
    int m = re.length;
    double [] nr = new double [m+1], ni = new double [m+1];
    for (int i=0; i<m; i++) {
      nr [i] += re [i];
      ni [i] += im [i];
      // Coefficient i+1 takes -root × coefficient i, the product with (z - root).
      nr [i+1] -= re [i]*rr-im [i]*ri;
      ni [i+1] -= re [i]*ri+im [i]*rr;
    }
    return new double [][] {nr, ni};
  }

  private static double [] csqrt (double r, double i) {
    // Principal root, with the angle halved from atan2 in (-π, π].
    double m = Math.sqrt (Math.hypot (r, i));
    double a = Math.atan2 (i, r)/2.;
    return new double [] {m*Math.cos (a), m*Math.sin (a)};
  }

  private static double binom (int n, int k) {
    double b = 1.;
    // Multiplicative form, e.g. binom(4, 2): 1·3/1 = 3, then 3·4/2 = 6.
    for (int i=1; i<=k; i++) b = b*(n-k+i)/i;
    return b;
  }

  // Roots of sum_k c[k] y^k (Durand-Kerner iteration, then Newton steps); {re, im} per root.
  private static double [][] roots (double [] c) {
    int d = c.length-1;
    double [][] r = new double [d][2];
    // A constant polynomial has no roots.
    if (d == 0) return r;
    double [] a = new double [d+1];
    // Made monic so the Durand-Kerner step needs no leading factor.
    for (int k=0; k<=d; k++) a [k] = c [k]/c [d];
    double bound = 0.;
    for (int k=0; k<d; k++) bound = Math.max (bound, Math.abs (a [k]));
    // The start points lie on a circle of radius 1 + max|a_k|, turned by .4 rad so they are not
    // symmetric about the real axis.
    bound += 1.;
    for (int k=0; k<d; k++) {
      double ang = 2.*Math.PI*k/d+0.4;
      r [k][0] = bound*Math.cos (ang);
      r [k][1] = bound*Math.sin (ang);
    }
    // At most 2000 sweeps; stops when the largest relative step is below 1e-15.
    for (int it=0; it<2000; it++) {
      double change = 0.;
      for (int k=0; k<d; k++) {
        double [] v = eval (a, r [k][0], r [k][1]);
        double qr = 1., qi = 0.;
        for (int j=0; j<d; j++) {
          if (j == k) continue;
          double dr = r [k][0]-r [j][0], di = r [k][1]-r [j][1];
          double t = qr*dr-qi*di;
          qi = qr*di+qi*dr;
          qr = t;
        }
        double den = qr*qr+qi*qi;
        double sr = (v [0]*qr+v [1]*qi)/den, si = (v [1]*qr-v [0]*qi)/den;
        r [k][0] -= sr;
        r [k][1] -= si;
        change = Math.max (change, Math.hypot (sr, si)/Math.max (1., Math.hypot (r [k][0], r [k][1])));
      }
      if (change < 1e-15) break;
    }
    // Five Newton steps polish each root; a zero derivative ends them early.
    for (int k=0; k<d; k++)
      for (int it=0; it<5; it++) {
        double [] v = eval (a, r [k][0], r [k][1]);
        double [] dv = evalDeriv (a, r [k][0], r [k][1]);
        double den = dv [0]*dv [0]+dv [1]*dv [1];
        if (den == 0.) break;
        r [k][0] -= (v [0]*dv [0]+v [1]*dv [1])/den;
        r [k][1] -= (v [1]*dv [0]-v [0]*dv [1])/den;
      }
    return r;
  }

  private static double [] eval (double [] a, double xr, double xi) {
    double vr = 0., vi = 0.;
    // Horner from the highest power; a[k] belongs to y^k.
    for (int k=a.length-1; k>=0; k--) {
      double t = vr*xr-vi*xi+a [k];
      vi = vr*xi+vi*xr;
      vr = t;
    }
    return new double [] {vr, vi};
  }

  private static double [] evalDeriv (double [] a, double xr, double xi) {
    double vr = 0., vi = 0.;
    for (int k=a.length-1; k>=1; k--) {
      // The derivative has the coefficients k·a[k].
      double t = vr*xr-vi*xi+k*a [k];
      vi = vr*xi+vi*xr;
      vr = t;
    }
    return new double [] {vr, vi};
  }
}
