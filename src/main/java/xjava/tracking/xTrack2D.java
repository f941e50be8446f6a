package xjava.tracking;

import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 * Traces the outline of a 2D point cloud by rolling a circle of a given radius round it.
 * <p>
 * The circle starts below the lowest point (smallest x among equal y), touching only it, and is
 * pivoted counter-clockwise round the point it rests on until it touches another point, which
 * becomes the next contour point. It stops when it is back at the start. Points closer together
 * than twice the radius are linked this way, so a small radius follows the dents of the cloud and
 * an infinite radius gives the convex hull. Of points hit at the same moment the nearest is taken,
 * so points on a straight piece of the outline all belong to the contour.
 */
public class xTrack2D {

  private final double[][] pnts;
  private final double rad;
  private int[] cont = new int[0];
  private boolean printfMode = false;
  private String format = "%10.4f";

  /** Angles closer than this count as equal (co-circular or collinear points). */
  private static final double MAXERR = 1e-9;

  /**
   * @param pnts points, {x, y} each
   * @param rad radius of the rolling circle; Double.POSITIVE_INFINITY gives the convex hull
   */
  public xTrack2D(double[][] pnts, double rad) {
    this.pnts = pnts;
    this.rad = rad;
  }

  /**
   * Walks the outline from the start point until the circle is back on it, and leaves the indices
   * in cont. No points give an empty contour; a point with nothing in reach gives a contour of
   * that one point.
   */
  public void track() {
    int n = pnts.length;
    if (n == 0) {
      cont = new int[0];
      return;
    }
    // The lowest point, and the one with the smallest x among equal y, lies on the outline, so the
    // circle can start below it with its centre straight down, u = (0, -1).
    int start = 0;
    for (int i = 1; i < n; i++) {
      if (pnts[i][1] < pnts[start][1] || (pnts[i][1] == pnts[start][1] && pnts[i][0] < pnts[start][0])) {
        start = i;
      }
    }
    // A point can be passed more than once. The walk is capped at 2n+2 entries so it also ends if
    // it never comes back to start.
    int[] res = new int[2 * n + 2];
    int len = 0;
    int cur = start, prev = -1;
    // direction from the point the circle rests on to the circle's centre
    double ux = 0.0, uy = -1.0;
    do {
      res[len++] = cur;
      int next = -1;
      double best = Double.POSITIVE_INFINITY, bestDist = 0.0, bvx = 0.0, bvy = 0.0;
      for (int j = 0; j < n; j++) {
        double dx = pnts[j][0] - pnts[cur][0], dy = pnts[j][1] - pnts[cur][1];
        double d = Math.sqrt(dx * dx + dy * dy);
        // d == 0 drops cur itself and any duplicate of it. Points farther than 2 rad apart cannot
        // lie on one circle of radius rad.
        if (d == 0.0 || d > 2.0 * rad) {
          continue;
        }
        double vx, vy;
        // With an infinite radius the circle is a half-plane: v is the unit normal of cur->j,
        // turned to its right.
        if (Double.isInfinite(rad)) {
          vx = dy / d;
          vy = -dx / d;
        } else {
          // centre of the circle through cur and j on the right of cur->j
          double h = Math.sqrt(Math.max(0.0, rad * rad - d * d / 4.0));
          vx = dx / 2.0 + h * dy / d;
          vy = dy / 2.0 - h * dx / d;
        }
        // This is the counter-clockwise angle from u to v in (-pi, pi]. It is mapped to [0, 2 pi),
        // and tiny negative values from rounding count as 0, not as almost a full turn.
        double ang = Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
        if (ang < -MAXERR) {
          ang += 2.0 * Math.PI;
        } else if (ang < 0.0) {
          ang = 0.0;
        }
        if (j == prev && ang <= MAXERR) {
          ang = 2.0 * Math.PI; // a point twice the radius away: don't just swing back to it
        }
        // The smallest pivot angle wins. Angles within MAXERR of each other count as a tie, and
        // the nearer point takes it.
        if (next < 0 || ang < best - MAXERR || (ang <= best + MAXERR && d < bestDist)) {
          next = j;
          best = ang;
          bestDist = d;
          bvx = vx;
          bvy = vy;
        }
      }
      if (next < 0) {
        break; // no point within reach of the circle: the contour is this one point
      }
      // the circle now rests on next; seen from there its centre lies at centre - (next - cur)
      double nx = bvx - (pnts[next][0] - pnts[cur][0]), ny = bvy - (pnts[next][1] - pnts[cur][1]);
      // For a half-plane the normal is the same whichever point it rests on, so v is kept as it
      // is.
      if (Double.isInfinite(rad)) {
        nx = bvx;
        ny = bvy;
      }
      double nl = Math.sqrt(nx * nx + ny * ny);
      ux = nx / nl;
      uy = ny / nl;
      prev = cur;
      cur = next;
    } while (cur != start && len < res.length);
    // Trims res to the len points found.
    cont = new int[len];
    System.arraycopy(res, 0, cont, 0, len);
  }

  /** Indices into the points of the contour, in the order of the outline (counter-clockwise). */
  public int[] getCont() {
    return cont;
  }

  /** toString prints the coordinates with xFormat ("%10.4f") instead of Double.toString. */
  public void setPrintfMode() {
    printfMode = true;
  }

  /** The contour points, one a line: index, x, y. */
  public String toString() {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < cont.length; i++) {
      double[] p = pnts[cont[i]];
      if (printfMode) {
        s.append(xFormat.sprintf("%5d, " + format + ", " + format, new xParam().put(cont[i]).put(p[0]).put(p[1])));
      } else {
        s.append(cont[i] + ", " + p[0] + ", " + p[1]);
      }
      if (i < cont.length - 1) {
        s.append("\n");
      }
    }
    return s.toString();
  }
}
