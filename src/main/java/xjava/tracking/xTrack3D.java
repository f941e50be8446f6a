package xjava.tracking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import xjava.pointxd.xPoint3D;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.qhull.xQuickHull3D;

/**
 * Traces the surface of a 3D point cloud as triangles by rolling a ball of a given radius over it
 * (the 3D counterpart of xTrack2D).
 * <p>
 * The ball starts at the point with the smallest x, is pivoted round it until it touches a second
 * point, and round these two until it touches a third: the first triangle. From then on the ball
 * is pivoted over every open edge of the surface, away from the triangle it lies on, until it
 * touches another point, which spans the triangle on the other side of the edge. A finite radius
 * follows dents wider than the ball. Of points touched at the same moment (lying on one plane
 * with the edge, up to the error maxErr of the pivot angle) the one that sees the edge under the
 * widest angle is taken, which triangulates flat faces evenly. With an infinite radius (the
 * default) the ball is a plane and the surface is the convex hull, which xQuickHull3D builds.
 * Triangles are oriented so that their corners run counter-clockwise seen from outside.
 */
public class xTrack3D {

  /**
   * This is the unfiltered input, kept so that setMinDist can filter it again.
   */
  private double[][] initPnts = null;
  private double[][] pnts = new double[0][];
  private int[][] tri = new int[0][];
  private double minDist = 0.0;
  private double maxErr = 1e-7;
  private double rad = Double.POSITIVE_INFINITY;
  private boolean printfMode = false;
  private String format = "%10.4f";

  /**
   * Counts of directed edges, keyed by key(a, b). A count of 2 means two triangles run through the
   * edge the same way.
   */
  private HashMap<Long, Integer> edges;
  private int doubleEdges = 0;

  public xTrack3D() {
  }

  public xTrack3D(double[][] pnts) {
    setPnts(pnts);
  }

  /** Points closer than d to a point kept before them are dropped by setPnts. */
  public void setMinDist(double d) {
    minDist = d;
    if (initPnts != null) {
      setPnts(initPnts);
    }
  }

  /** Pivot angles (radians) closer than e count as equal. */
  public void setMaxErr(double e) {
    maxErr = e;
  }

  /** Radius of the rolling ball; Double.POSITIVE_INFINITY (the default) gives the convex hull. */
  public void setRad(double r) {
    rad = r;
  }

  /**
   * Takes the points ({x, y, z} each). With a minimum distance set, a point closer than it to a
   * point kept before it is thrown away.
   */
  public void setPnts(double[][] p) {
    initPnts = p;
    if (minDist <= 0.0) {
      pnts = p;
    } else {
      Integer[] ord = new Integer[p.length];
      for (int i = 0; i < ord.length; i++) {
        ord[i] = i;
      }
      // Sorting by x lets kept stay in x order. A kept point with x below q.x - minDist cannot be
      // near q or any later point, so from only moves forward.
      Arrays.sort(ord, (a, b) -> Double.compare(p[a][0], p[b][0]));
      ArrayList<Integer> kept = new ArrayList<Integer>();
      int from = 0;
      for (int i = 0; i < ord.length; i++) {
        double[] q = p[ord[i]];
        while (from < kept.size() && p[kept.get(from)][0] < q[0] - minDist) {
          from++;
        }
        boolean near = false;
        for (int k = from; k < kept.size() && !near; k++) {
          double[] r = p[kept.get(k)];
          // The test is strict: a point exactly minDist away is kept.
          near = dist(q, r) < minDist;
        }
        if (!near) {
          kept.add(ord[i]);
        }
      }
      // keep the points in their given order
      int[] idx = new int[kept.size()];
      for (int i = 0; i < idx.length; i++) {
        idx[i] = kept.get(i);
      }
      // Restores the input order of the kept points. Indices into pnts then differ from those into
      // initPnts once points are dropped.
      Arrays.sort(idx);
      pnts = new double[idx.length][];
      for (int i = 0; i < idx.length; i++) {
        pnts[i] = p[idx[i]];
      }
    }
    // An old triangulation is cleared because its indices may no longer fit pnts.
    tri = new int[0][];
  }

  /** Takes a triangulation of the points as it is (index triplets). */
  public void setTri(int[][] t) {
    tri = t;
  }

  public double[][] getPnts() {
    return pnts;
  }

  public int[][] getTri() {
    return tri;
  }

  public int getAnzPnt() {
    return pnts.length;
  }

  public int getAnzInitPnt() {
    return initPnts == null ? 0 : initPnts.length;
  }

  /** Number of edges that two triangles run through in the same direction. */
  public int getDoubleEdgeNum() {
    return doubleEdges;
  }

  /** true when every edge is shared by exactly two triangles, running opposite ways. */
  public boolean isClosed() {
    if (tri.length == 0) {
      return false;
    }
    HashMap<Long, Integer> e = new HashMap<Long, Integer>();
    for (int[] t : tri) {
      for (int k = 0; k < 3; k++) {
        e.merge(key(t[k], t[(k + 1) % 3]), 1, Integer::sum);
      }
    }
    for (java.util.Map.Entry<Long, Integer> en : e.entrySet()) {
      long k = en.getKey();
      // Undoes key(a, b). It only holds while pnts.length is the same as when the keys were made.
      int a = (int) (k / pnts.length), b = (int) (k % pnts.length);
      // Every directed edge must occur exactly once, and its reverse must occur too.
      if (en.getValue() != 1 || !e.containsKey(key(b, a))) {
        return false;
      }
    }
    return true;
  }

  public double getMinX() {
    return extreme(0, -1);
  }

  public double getMinY() {
    return extreme(1, -1);
  }

  public double getMinZ() {
    return extreme(2, -1);
  }

  public double getMaxX() {
    return extreme(0, 1);
  }

  public double getMaxY() {
    return extreme(1, 1);
  }

  public double getMaxZ() {
    return extreme(2, 1);
  }

  private double extreme(int c, int sign) {
    // Starts at +infinity for a minimum and at -infinity for a maximum, which is also what an
    // empty point set returns.
    double r = sign * Double.NEGATIVE_INFINITY;
    for (double[] p : pnts) {
      r = sign > 0 ? Math.max(r, p[c]) : Math.min(r, p[c]);
    }
    return r;
  }

  /** toString prints the coordinates with xFormat and the format set by setFormat. */
  public void setPrintfMode() {
    printfMode = true;
  }

  /** Format of one coordinate for setPrintfMode, e.g. "%6.2f". */
  public void setFormat(String f) {
    format = f;
  }

  // ---------------------------------------------------------------- tracking

  public void track() {
    int n = pnts.length;
    edges = new HashMap<Long, Integer>();
    doubleEdges = 0;
    ArrayList<int[]> tris = new ArrayList<int[]>();
    // Fewer than 3 points span no triangle.
    if (n < 3) {
      tri = new int[0][];
      return;
    }
    // The hull path needs at least 4 points. With exactly 3 points even an infinite radius goes
    // through the rolling code below.
    if (Double.isInfinite(rad) && n >= 4) {
      xPoint3D[] p = new xPoint3D[n];
      for (int i = 0; i < n; i++) {
        p[i] = new xPoint3D(pnts[i][0], pnts[i][1], pnts[i][2]);
      }
      xQuickHull3D hull = new xQuickHull3D(p);
      hull.setCollectTets(true); // (true: no tetrahedra)
      hull.calculate();
      tri = hull.getHull();
      for (int[] t : tri) {
        for (int k = 0; k < 3; k++) {
          // merge returns the new count. It reaches 2 once per doubled edge, and a third triangle
          // on that edge does not count again.
          if (edges.merge(key(t[k], t[(k + 1) % 3]), 1, Integer::sum) == 2) {
            doubleEdges++;
          }
        }
      }
      return;
    }
    int[] seed = seed();
    if (seed == null) {
      tri = new int[0][];
      return;
    }
    ArrayDeque<int[]> front = new ArrayDeque<int[]>();
    addTri(seed, tris, front);
    // The front holds open edges {a, b, o}: a-b is an edge of triangle (a, b, o) whose reverse no
    // triangle has yet.
    while (!front.isEmpty()) {
      int[] f = front.poll();
      if (edges.containsKey(key(f[1], f[0]))) {
        continue; // closed meanwhile
      }
      int q = pivot(f[0], f[1], f[2]);
      if (q >= 0) {
        // The new triangle runs the shared edge as b-a, opposite to its neighbour, which keeps the
        // orientation consistent.
        addTri(new int[] {f[1], f[0], q}, tris, front);
      }
    }
    tri = tris.toArray(new int[0][]);
  }

  private void addTri(int[] t, ArrayList<int[]> tris, ArrayDeque<int[]> front) {
    tris.add(t);
    for (int k = 0; k < 3; k++) {
      int a = t[k], b = t[(k + 1) % 3];
      int c = edges.merge(key(a, b), 1, Integer::sum);
      if (c == 2) {
        doubleEdges++;
      }
    }
    for (int k = 0; k < 3; k++) {
      int a = t[k], b = t[(k + 1) % 3];
      // Only edges without a reverse are still open and need a triangle on their other side.
      if (!edges.containsKey(key(b, a))) {
        front.add(new int[] {a, b, t[(k + 2) % 3]});
      }
    }
  }

  private long key(int a, int b) {
    // This is unique for 0 <= a, b < n. A long holds n * n for any int n.
    return (long) a * pnts.length + b;
  }

  /**
   * First triangle: the ball (or plane) touching the point with the smallest x is pivoted round
   * the z direction through it to a second point, then round the edge of both to a third.
   */
  private int[] seed() {
    int n = pnts.length;
    // The point with the smallest x, then y, then z lies on the hull of the cloud. No point has a
    // smaller x.
    int p0 = 0;
    for (int i = 1; i < n; i++) {
      double[] a = pnts[i], b = pnts[p0];
      if (a[0] < b[0] || (a[0] == b[0] && (a[1] < b[1] || (a[1] == b[1] && a[2] < b[2])))) {
        p0 = i;
      }
    }
    // The first pivot is round the z axis through p0. It starts with the centre in -x, away from
    // every point, and v = z x u = (0, -1, 0).
    double[] ax = {0.0, 0.0, 1.0};
    double[] u = {-1.0, 0.0, 0.0};
    double[] v = cross(ax, u);
    int p1 = -1;
    double best = 0.0, bestPhi = 0.0, bestDist = 0.0;
    double[] bestDir = null;
    for (int j = 0; j < n; j++) {
      double[] w = sub(pnts[j], pnts[p0]);
      double wa = dot(w, ax), wu = dot(w, u), wv = dot(w, v);
      double rho = Math.hypot(wu, wv);
      // Points on the pivot axis cannot be reached by turning round it.
      if (rho <= 1e-12 * Math.max(1.0, norm(w))) {
        continue;
      }
      // The ball touches w when dir . w_perp = |w|^2 / (2 rad) = k. If k > rho, w is out of reach
      // at any angle.
      double k = Double.isInfinite(rad) ? 0.0 : dot(w, w) / (2.0 * rad);
      if (k > rho) {
        continue;
      }
      double th = angle(Math.atan2(wv, wu) - Math.acos(Math.max(-1.0, k / rho)));
      double phi = Math.atan2(rho, wa); // angle to the z direction
      double d = norm(w);
      // On a tie the point farther from the z axis is taken, then the nearer one.
      boolean tie = p1 >= 0 && Math.abs(th - best) <= maxErr;
      if (p1 < 0 || (!tie && th < best) || (tie && (phi > bestPhi + maxErr || (phi >= bestPhi - maxErr && d < bestDist)))) {
        p1 = j;
        best = th;
        bestPhi = phi;
        bestDist = d;
        bestDir = add(scale(u, Math.cos(th)), scale(v, Math.sin(th)));
      }
    }
    if (p1 < 0) {
      return null;
    }
    // direction of the ball's centre as seen from the middle of the edge p0-p1
    double[] e = unit(sub(pnts[p1], pnts[p0]));
    // The direction of the centre from the edge is made perpendicular to p0-p1, as pivotDir
    // requires of u.
    double[] dir = unit(sub(bestDir, scale(e, dot(bestDir, e))));
    if (!Double.isInfinite(rad)) {
      // This is the ball centre p0 + rad bestDir, seen from the middle of p0-p1.
      double[] cm = sub(add(pnts[p0], scale(bestDir, rad)), scale(add(pnts[p0], pnts[p1]), 0.5));
      if (norm(cm) > 0.0) {
        dir = unit(cm);
      }
    }
    int p2 = pivotDir(p0, p1, -1, dir);
    if (p2 < 0) {
      return null;
    }
    // The edge is listed as p1, p0, reversed against the pivot, as track does for every later
    // triangle.
    return new int[] {p1, p0, p2};
  }

  /** Pivots the ball lying on triangle (a, b, o) over the edge a-b; -1 if it touches nothing. */
  private int pivot(int a, int b, int o) {
    double[] pa = pnts[a], pb = pnts[b], po = pnts[o];
    // This is the right-handed normal of (a, b, o).
    double[] nrm = unit(cross(sub(pb, pa), sub(po, pa)));
    double[] dir;
    if (Double.isInfinite(rad)) {
      dir = nrm;
    } else {
      // The ball centre lies over the circumcentre, sqrt(rad^2 - r^2) along the normal. Rounding
      // below 0 is clamped to 0.
      double[] cc = circumcentre(pa, pb, po);
      double r2 = dot(sub(pa, cc), sub(pa, cc));
      double[] c = add(cc, scale(nrm, Math.sqrt(Math.max(0.0, rad * rad - r2))));
      double[] m = scale(add(pa, pb), 0.5);
      dir = unit(sub(c, m));
    }
    return pivotDir(a, b, o, dir);
  }

  /**
   * Pivots the ball touching a and b, whose centre lies in direction u from the middle of a-b,
   * round the edge (right-handed about b-a) and returns the first point it touches (not o).
   */
  private int pivotDir(int a, int b, int o, double[] u) {
    double[] pa = pnts[a], pb = pnts[b];
    double[] e = unit(sub(pb, pa));
    // u must be perpendicular to e, so that e, u, v form an orthonormal frame round the edge.
    double[] v = cross(e, u);
    double[] m = scale(add(pa, pb), 0.5);
    double half2 = dot(sub(pb, pa), sub(pb, pa)) / 4.0;
    // This is the distance of the ball centre from the edge middle. For example, rad = 1 and |ab|
    // = 1.2 give half2 = 0.36 and rc = 0.8.
    double rc = Double.isInfinite(rad) ? Double.POSITIVE_INFINITY : Math.sqrt(Math.max(0.0, rad * rad - half2));
    int best = -1;
    double bestTh = 0.0, bestCos = 0.0;
    for (int j = 0; j < pnts.length; j++) {
      // o is skipped, so the ball does not fall back onto the triangle it came from.
      if (j == a || j == b || j == o) {
        continue;
      }
      double[] w = sub(pnts[j], m);
      double we = dot(w, e);
      double wu = dot(w, u), wv = dot(w, v);
      double rho = Math.hypot(wu, wv);
      if (rho <= 1e-12 * Math.max(1.0, Math.sqrt(half2))) {
        continue; // on the line of the edge
      }
      double k;
      if (Double.isInfinite(rc)) {
        k = 0.0;
      } else {
        if (Math.sqrt(dot(w, w)) > 2.0 * rad) {
          continue;
        }
        // With the centre at m + rc (cos t u + sin t v), |centre - w| = rad gives w . dir = k.
        // That needs |k| <= rho.
        k = (rc * rc + dot(w, w) - rad * rad) / (2.0 * rc);
        if (Math.abs(k) > rho) {
          continue;
        }
      }
      // This is the first angle, turning from u toward v, at which the ball touches j.
      double th = angle(Math.atan2(wv, wu) - Math.acos(k / rho));
      double[] qa = sub(pa, pnts[j]), qb = sub(pb, pnts[j]);
      // A smaller cosine means j sees the edge under a wider angle, and on a tie that point is
      // preferred.
      double cos = dot(qa, qb) / (norm(qa) * norm(qb));
      boolean tie = best >= 0 && Math.abs(th - bestTh) <= maxErr;
      if (best < 0 || (!tie && th < bestTh) || (tie && cos < bestCos)) {
        best = j;
        bestTh = th;
        bestCos = cos;
      }
    }
    return best;
  }

  /** Angle in [0, 2 pi); values just below 0 count as 0. */
  private double angle(double th) {
    // Values in [-maxErr, 0) become 0, so rounding does not turn a contact at the start into
    // almost a full turn.
    while (th < -maxErr) {
      th += 2.0 * Math.PI;
    }
    while (th >= 2.0 * Math.PI) {
      th -= 2.0 * Math.PI;
    }
    return Math.max(th, 0.0);
  }

  private static double[] circumcentre(double[] a, double[] b, double[] c) {
    double[] ab = sub(b, a), ac = sub(c, a);
    double[] n = cross(ab, ac);
    // a, b and c must not be collinear, or n is zero and the division fails.
    double[] t = add(scale(cross(n, ab), dot(ac, ac)), scale(cross(ac, n), dot(ab, ab)));
    return add(a, scale(t, 1.0 / (2.0 * dot(n, n))));
  }

  private static double[] sub(double[] a, double[] b) {
    return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
  }

  private static double[] add(double[] a, double[] b) {
    return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
  }

  private static double[] scale(double[] a, double s) {
    return new double[] {a[0] * s, a[1] * s, a[2] * s};
  }

  private static double dot(double[] a, double[] b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }

  private static double[] cross(double[] a, double[] b) {
    return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
  }

  private static double norm(double[] a) {
    return Math.sqrt(dot(a, a));
  }

  private static double[] unit(double[] a) {
    return scale(a, 1.0 / norm(a));
  }

  private static double dist(double[] a, double[] b) {
    return norm(sub(a, b));
  }

  /** The triangles, one a line: number, then the three corners. */
  public String toString() {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < tri.length; i++) {
      s.append(i).append(":");
      for (int k = 0; k < 3; k++) {
        double[] p = pnts[tri[i][k]];
        if (printfMode) {
          s.append(xFormat.sprintf(" (" + format + ", " + format + ", " + format + ")", new xParam().put(p[0]).put(p[1]).put(p[2])));
        } else {
          s.append(" (" + p[0] + ", " + p[1] + ", " + p[2] + ")");
        }
      }
      if (i < tri.length - 1) {
        s.append("\n");
      }
    }
    return s.toString();
  }
}
