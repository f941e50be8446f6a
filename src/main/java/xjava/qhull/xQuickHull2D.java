package xjava.qhull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import xjava.matrix.xVector;
import xjava.pointxd.xPoint2D;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 * Convex hull of a 2D point set, the plane counterpart of xQuickHull3D.
 * <p>
 * calculate() builds the hull as a closed polygon of point indices, counter-clockwise, starting at
 * the point with the smallest x (smallest y among equal x). In inclusive mode (the default) the
 * points lying on a hull edge belong to the polygon too; otherwise only the corners do.
 * concavities() then digs the polygon into the point set wherever an edge is longer than a given
 * length, like xQuickHull3D.concavities does with the faces of the 3D hull.
 */
public class xQuickHull2D {

  private xPoint2D[] pnts;
  private int[] hull = null;
  private boolean inclusive = true;
  private boolean printfMode = false;
  private String format = "%10.4f";

  public xQuickHull2D(xPoint2D[] pnts) {
    this.pnts = pnts;
  }

  /** Hull of the first n vectors (their components 0 and 1). */
  public xQuickHull2D(xVector[] vpnts, int n) {
    pnts = new xPoint2D[n];
    for (int i = 0; i < n; i++) {
      pnts[i] = new xPoint2D(vpnts[i].get(0), vpnts[i].get(1));
    }
  }

  /** With false, points inside an edge of the hull are left out of the polygon. */
  public void setInclusive(boolean inclusive) {
    this.inclusive = inclusive;
  }

  /** toString prints the coordinates with xFormat ("%10.4f") instead of Double.toString. */
  public void setPrintfMode() {
    printfMode = true;
  }

  public xPoint2D[] getPnts() {
    return pnts;
  }

  public xVector[] getvPnts() {
    xVector[] v = new xVector[pnts.length];
    for (int i = 0; i < pnts.length; i++) {
      v[i] = new xVector(new double[] {pnts[i].x, pnts[i].y});
    }
    return v;
  }

  /** Indices of the polygon's points in order round the outline; null before calculate(). */
  public int[] getHull() {
    return hull;
  }

  /** Area of the polygon (shoelace formula). */
  public double getArea() {
    if (hull == null) {
      return 0.0;
    }
    double a = 0.0;
    for (int i = 0; i < hull.length; i++) {
      xPoint2D p = pnts[hull[i]], q = pnts[hull[(i + 1) % hull.length]];
      a += p.x * q.y - q.x * p.y;
    }
    // The absolute value makes the result independent of winding. The formula holds only while the
    // outline does not cross itself.
    return Math.abs(a) / 2.0;
  }

  /** Monotone chain over the points sorted by x, then y; equal points are taken once. */
  public void calculate() {
    Integer[] ord = new Integer[pnts.length];
    for (int i = 0; i < ord.length; i++) {
      ord[i] = i;
    }
    Arrays.sort(ord, new Comparator<Integer>() {
      public int compare(Integer a, Integer b) {
        int c = Double.compare(pnts[a].x, pnts[b].x);
        return c != 0 ? c : Double.compare(pnts[a].y, pnts[b].y);
      }
    });
    int n = 0;
    int[] s = new int[ord.length];
    for (int i = 0; i < ord.length; i++) {
      // Sorting puts equal points next to each other, so comparing with the last kept point drops
      // duplicates. The first index of each duplicate group is kept.
      if (n == 0 || pnts[ord[i]].x != pnts[s[n - 1]].x || pnts[ord[i]].y != pnts[s[n - 1]].y) {
        s[n++] = ord[i];
      }
    }
    // With 0 to 2 distinct points there is no polygon; the hull holds just those indices and
    // getArea gives 0.
    if (n < 3) {
      hull = Arrays.copyOf(s, n);
      return;
    }
    // Each chain holds at most n points, so 2n entries are enough.
    int[] h = new int[2 * n];
    int k = 0;
    // lower chain from left to right, then upper chain back
    for (int i = 0; i < n; i++) {
      // Popping on right turns keeps the chain counter-clockwise. Inclusive mode pops only on
      // strict right turns, so points on an edge stay.
      while (k >= 2 && turn(h[k - 2], h[k - 1], s[i])) {
        k--;
      }
      h[k++] = s[i];
    }
    // lo = k + 1 keeps the upper chain from popping back into the finished lower chain.
    for (int i = n - 2, lo = k + 1; i >= 0; i--) {
      while (k >= lo && turn(h[k - 2], h[k - 1], s[i])) {
        k--;
      }
      h[k++] = s[i];
    }
    // The last point pushed is s[0] again.
    k--; // the start point closes the chain
    // When all points are collinear in inclusive mode, the upper chain repeats every inner point.
    // For 3 points the chains hold 5 entries and k is 4 = 2*3-2; keeping k = n leaves the lower
    // chain A, B, C. For n >= 3 a real hull never reaches 2n-2.
    if (inclusive && k == 2 * n - 2) {
      // all points on one line: the upper chain walked them back again
      k = n;
    }
    hull = Arrays.copyOf(h, k);
  }

  /** true when c leaves the chain a-b to the right (or, not inclusive, straight on). */
  private boolean turn(int a, int b, int c) {
    double cr = cross(pnts[a], pnts[b], pnts[c]);
    return inclusive ? cr < 0.0 : cr <= 0.0;
  }

  private static double cross(xPoint2D a, xPoint2D b, xPoint2D c) {
    return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
  }

  /**
   * Digs into the hull: every edge at least maxDist long is split at the nearest point that is not
   * yet on the outline, lies on the inner side of the edge with its foot inside the edge, is not
   * farther from the edge than the edge is long, and whose two new edges cross no other edge. The
   * walk goes round the outline until a full round brings no change.
   */
  public void concavities(double maxDist) {
    if (hull == null || hull.length < 3) {
      return;
    }
    boolean[] used = new boolean[pnts.length];
    for (int i = 0; i < hull.length; i++) {
      used[hull[i]] = true;
    }
    ArrayList<Integer> poly = new ArrayList<Integer>();
    for (int i = 0; i < hull.length; i++) {
      poly.add(hull[i]);
    }
    int i = 0, unchanged = 0;
    // The loop stops after poly.size() edges in a row bring no new point. Each point is inserted
    // at most once (used), so it ends.
    while (unchanged < poly.size()) {
      int a = poly.get(i), b = poly.get((i + 1) % poly.size());
      double len = pnts[a].distance(pnts[b]);
      int neu = -1;
      if (len >= maxDist) {
        neu = nearestInner(a, b, len, used, poly);
      }
      if (neu >= 0) {
        // i is not advanced, so the new edge a-neu is tried next.
        poly.add(i + 1, neu);
        used[neu] = true;
        unchanged = 0;
      } else {
        i = (i + 1) % poly.size();
        unchanged++;
      }
    }
    hull = new int[poly.size()];
    for (int j = 0; j < hull.length; j++) {
      hull[j] = poly.get(j);
    }
  }

  private int nearestInner(int a, int b, double len, boolean[] used, ArrayList<Integer> poly) {
    xPoint2D pa = pnts[a], pb = pnts[b];
    double dx = (pb.x - pa.x) / len, dy = (pb.y - pa.y) / len;
    int neu = -1;
    // Starting at len rejects points farther from the edge than the edge is long.
    double mindist = len;
    for (int j = 0; j < pnts.length; j++) {
      if (used[j]) {
        continue;
      }
      // t is the position of the foot along the edge (0..len). d is the signed distance, positive
      // to the left, which is inside on a counter-clockwise outline.
      double t = (pnts[j].x - pa.x) * dx + (pnts[j].y - pa.y) * dy;
      double d = (pnts[j].y - pa.y) * dx - (pnts[j].x - pa.x) * dy; // > 0: left, inside
      // d >= mindist keeps the first-found point when distances tie.
      if (t < 0.0 || t > len || d < 0.0 || d >= mindist) {
        continue;
      }
      if (crosses(pa, pnts[j], a, j, poly) || crosses(pnts[j], pb, j, b, poly)) {
        continue;
      }
      mindist = d;
      neu = j;
    }
    return neu;
  }

  /** Does the segment p-q cross an edge of poly other than the edges ending at a or b? */
  private boolean crosses(xPoint2D p, xPoint2D q, int a, int b, ArrayList<Integer> poly) {
    for (int k = 0; k < poly.size(); k++) {
      int c = poly.get(k), d = poly.get((k + 1) % poly.size());
      // Edges sharing an end with the segment touch it at that end and are not counted.
      if (c == a || c == b || d == a || d == b) {
        continue;
      }
      xPoint2D pc = pnts[c], pd = pnts[d];
      double c1 = cross(p, q, pc), c2 = cross(p, q, pd), c3 = cross(pc, pd, p), c4 = cross(pc, pd, q);
      if (c1 == 0.0 && c2 == 0.0) {
        // on one line: they cross only if they overlap
        double ex = q.x - p.x, ey = q.y - p.y;
        double t1 = (pc.x - p.x) * ex + (pc.y - p.y) * ey, t2 = (pd.x - p.x) * ex + (pd.y - p.y) * ey;
        double l2 = ex * ex + ey * ey;
        // t1 and t2 are projections scaled by |pq|, so the overlap is compared with l2 rather than
        // the length.
        if (Math.max(t1, t2) >= 0.0 && Math.min(t1, t2) <= l2) {
          return true;
        }
      } else if (c1 * c2 <= 0.0 && c3 * c4 <= 0.0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Triangles covering the polygon, as index triplets into the points (ear clipping, so a dug
   * polygon is covered too). Fewer than three hull points give no triangle.
   */
  public int[][] getTriangles() {
    if (hull == null || hull.length < 3) {
      return new int[0][];
    }
    ArrayList<Integer> rest = new ArrayList<Integer>();
    for (int i = 0; i < hull.length; i++) {
      rest.add(hull[i]);
    }
    ArrayList<int[]> tris = new ArrayList<int[]>();
    int guard = 0;
    // guard ends the loop after 2*size failed tries in a row. The first three remaining points
    // then form the last triangle, even if more are left.
    for (int i = 0; rest.size() > 3 && guard < 2 * rest.size(); ) {
      int n = rest.size();
      int a = rest.get((i + n - 1) % n), b = rest.get(i % n), c = rest.get((i + 1) % n);
      // cross >= 0 accepts only convex (left-turn) corners of the counter-clockwise outline.
      if (cross(pnts[a], pnts[b], pnts[c]) >= 0.0 && emptyEar(a, b, c, rest)) {
        tris.add(new int[] {a, b, c});
        rest.remove(i % n);
        guard = 0;
      } else {
        i = (i + 1) % n;
        guard++;
      }
    }
    tris.add(new int[] {rest.get(0), rest.get(1), rest.get(2)});
    return tris.toArray(new int[0][]);
  }

  private boolean emptyEar(int a, int b, int c, ArrayList<Integer> rest) {
    for (int k : rest) {
      if (k == a || k == b || k == c) {
        continue;
      }
      xPoint2D p = pnts[k];
      // The strict > lets points on the ear's border stay; only points strictly inside block it.
      if (cross(pnts[a], pnts[b], p) > 0.0 && cross(pnts[b], pnts[c], p) > 0.0 && cross(pnts[c], pnts[a], p) > 0.0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Pixels p = x + y*width (within width x height) whose centre (x, y) lies in the triangle tri or
   * on its border.
   */
  public static int[] fillPoly(int width, int height, double[][] tri) {
    double minx = Math.min(tri[0][0], Math.min(tri[1][0], tri[2][0]));
    double maxx = Math.max(tri[0][0], Math.max(tri[1][0], tri[2][0]));
    double miny = Math.min(tri[0][1], Math.min(tri[1][1], tri[2][1]));
    double maxy = Math.max(tri[0][1], Math.max(tri[1][1], tri[2][1]));
    // ceil and floor keep only whole pixel centres within the bounding box, clamped to the image.
    int x0 = Math.max(0, (int) Math.ceil(minx)), x1 = Math.min(width - 1, (int) Math.floor(maxx));
    int y0 = Math.max(0, (int) Math.ceil(miny)), y1 = Math.min(height - 1, (int) Math.floor(maxy));
    double area = (tri[1][0] - tri[0][0]) * (tri[2][1] - tri[0][1]) - (tri[1][1] - tri[0][1]) * (tri[2][0] - tri[0][0]);
    // sign makes the edge test work for both windings. The -1e-9 lets centres on an edge count.
    double sign = area < 0 ? -1.0 : 1.0;
    ArrayList<Integer> res = new ArrayList<Integer>();
    for (int y = y0; y <= y1; y++) {
      for (int x = x0; x <= x1; x++) {
        boolean in;
        if (area == 0.0) {
          // a degenerate triangle still covers the pixels on its segments
          in = onSegment(tri, x, y);
        } else {
          in = true;
          for (int e = 0; e < 3 && in; e++) {
            double[] p = tri[e], q = tri[(e + 1) % 3];
            in = sign * ((q[0] - p[0]) * (y - p[1]) - (q[1] - p[1]) * (x - p[0])) >= -1e-9;
          }
        }
        if (in) {
          res.add(x + y * width);
        }
      }
    }
    int[] r = new int[res.size()];
    for (int i = 0; i < r.length; i++) {
      r[i] = res.get(i);
    }
    return r;
  }

  private static boolean onSegment(double[][] tri, int x, int y) {
    for (int e = 0; e < 3; e++) {
      double[] p = tri[e], q = tri[(e + 1) % 3];
      double c = (q[0] - p[0]) * (y - p[1]) - (q[1] - p[1]) * (x - p[0]);
      // dot <= 0 means the point lies between p and q, not on the line beyond them.
      double dot = (x - p[0]) * (x - q[0]) + (y - p[1]) * (y - q[1]);
      if (Math.abs(c) <= 1e-9 && dot <= 1e-9) {
        return true;
      }
    }
    return false;
  }

  /** The hull points, one a line: running number, point index, x, y. */
  public String toString() {
    if (hull == null) {
      return "";
    }
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < hull.length; i++) {
      xPoint2D p = pnts[hull[i]];
      if (printfMode) {
        // The values are put in chain order i, index, x, y to match the format.
        s.append(xFormat.sprintf("%5d: %5d, " + format + ", " + format, new xParam().put(i).put(hull[i]).put(p.x).put(p.y)));
      } else {
        s.append(i + ": " + hull[i] + ", " + p);
      }
      if (i < hull.length - 1) {
        s.append("\n");
      }
    }
    return s.toString();
  }
}
