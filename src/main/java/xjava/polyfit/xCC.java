package xjava.polyfit;

/**
 * Coefficient tables of the orthonormal discrete polynomials used by the
 * polynomial fits (xPolyfit1D, xPolyfit2D, xPolyfit3D and their float variants).<br>
 * CC[n-1][i][j] is the coefficient of x^j of the polynomial of degree i that is
 * orthonormal over the n equidistant points x = -(n-1)/2 ... (n-1)/2
 * (discrete Legendre or Gram polynomials). Rows i >= n stay zero.
 */
public class xCC {

  public static final double[][][] CC = new double[31][31][31];

  static {
    for (int n = 1; n <= CC.length; n++) {
      double[][] p = CC[n - 1];
      // monic polynomials by the three-term recurrence
      // p[k+1](x) = x p[k](x) - b[k] p[k-1](x),  b[k] = k^2 (n^2 - k^2) / (4 (4k^2 - 1))
      p[0][0] = 1.;
      if (n > 1) p[1][1] = 1.;
      for (int k = 1; k + 1 < n; k++) {
        // For n = 3, k = 1: b = 1 * (9 - 1) / (4 * 3) = 2/3, so p[2] = x^2 - 2/3, which sums to
        // zero over x = -1, 0, 1.
        double b = (double) k * k * ((double) n * n - (double) k * k) / (4. * (4. * k * k - 1.));
        for (int j = 0; j <= k + 1; j++)
          p[k + 1][j] = (j > 0 ? p[k][j - 1] : 0.) - b * p[k - 1][j];
      }
      // normalize to unit square sum over the n points
      for (int k = 0; k < n; k++) {
        double s = 0.;
        for (int m = 0; m < n; m++) {
          // Points are centred: for n = 4, x = -1.5, -0.5, 0.5, 1.5.
          double x = m - (n - 1) / 2., v = 0., xh = 1.;
          for (int j = 0; j <= k; j++) {
            v += p[k][j] * xh;
            xh *= x;
          }
          s += v * v;
        }
        s = Math.sqrt(s);
        for (int j = 0; j <= k; j++) p[k][j] /= s;
      }
    }
  }
}
