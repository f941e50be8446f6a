import java.util.ArrayList;
import java.util.HashMap;

/**
 * Convex hull of points with integer coordinates, built incrementally, and a test whether a point
 * lies inside it. All tests are exact (long arithmetic), so coordinates up to about 10^6 in size
 * are safe.
 * <p>
 * AddVertex collects the points, ConstructHull builds the hull from them (a tetrahedron of four
 * points not on one plane, then point by point: the faces a new point sees are replaced by faces
 * from their rim to the point), InPoly classifies a point: 'o' outside, 'i' inside, or on the
 * surface 'V' (a corner), 'E' (on an edge) or 'F' (inside a face).
 */
public class CHull3D {

  /**
   * Kept as long so the differences and the cross and dot products are computed in 64 bits.
   */
  private final ArrayList<long[]> vertices = new ArrayList<long[]>();
  /** Faces as index triplets, counter-clockwise seen from outside. */
  private ArrayList<int[]> faces = new ArrayList<int[]>();

  public CHull3D() {
  }

  public void AddVertex(int x, int y, int z) {
    vertices.add(new long[] {x, y, z});
  }

  public void ConstructHull() {
    // Each call starts from scratch; with fewer than four points, or all on one plane, faces stays
    // empty and InPoly returns 'o'.
    faces = new ArrayList<int[]>();
    int n = vertices.size();
    int[] tet = initialTetrahedron();
    if (tet == null) {
      System.out.println("CHull3D: all points on one plane, no hull");
      return;
    }
    int a = tet[0], b = tet[1], c = tet[2], d = tet[3];
    // If d lies on the outer side of a, b, c, swapping b and c turns all four faces outward.
    if (volumeSign(a, b, c, vertices.get(d)) > 0) {
      int t = b;
      b = c;
      c = t;
    }
    faces.add(new int[] {a, b, c});
    faces.add(new int[] {a, d, b});
    faces.add(new int[] {b, d, c});
    faces.add(new int[] {c, d, a});
    for (int p = 0; p < n; p++) {
      if (p == a || p == b || p == c || p == d) {
        continue;
      }
      addPoint(p);
    }
  }

  private int[] initialTetrahedron() {
    int n = vertices.size();
    if (n < 4) {
      return null;
    }
    // a is point 0, b the first point unlike it, c the first point off line ab, d the first point
    // off plane abc; duplicates are passed over.
    int a = 0, b = -1, c = -1, d = -1;
    for (int i = 1; i < n && b < 0; i++) {
      if (!same(vertices.get(a), vertices.get(i))) {
        b = i;
      }
    }
    for (int i = 1; i < n && b >= 0 && c < 0; i++) {
      long[] nn = normal(a, b, i);
      if (nn[0] != 0 || nn[1] != 0 || nn[2] != 0) {
        c = i;
      }
    }
    for (int i = 1; i < n && c >= 0 && d < 0; i++) {
      if (volumeSign(a, b, c, vertices.get(i)) != 0) {
        d = i;
      }
    }
    return d < 0 ? null : new int[] {a, b, c, d};
  }

  /** Replaces the faces p sees by faces from their rim to p; a point inside or on leaves all. */
  private void addPoint(int p) {
    long[] q = vertices.get(p);
    boolean[] visible = new boolean[faces.size()];
    boolean any = false;
    // Maps each directed edge to its face; with consistent winding the reverse edge (v, u) finds
    // the neighbour across it.
    HashMap<Long, Integer> edgeFace = new HashMap<Long, Integer>();
    for (int f = 0; f < faces.size(); f++) {
      int[] t = faces.get(f);
      // Only a strictly positive sign counts, so a point lying in a face's plane does not see that
      // face.
      visible[f] = volumeSign(t[0], t[1], t[2], q) > 0;
      any |= visible[f];
      for (int k = 0; k < 3; k++) {
        edgeFace.put(key(t[k], t[(k + 1) % 3]), f);
      }
    }
    if (!any) {
      return;
    }
    ArrayList<int[]> kept = new ArrayList<int[]>();
    ArrayList<int[]> added = new ArrayList<int[]>();
    for (int f = 0; f < faces.size(); f++) {
      int[] t = faces.get(f);
      if (!visible[f]) {
        kept.add(t);
        continue;
      }
      for (int k = 0; k < 3; k++) {
        int u = t[k], v = t[(k + 1) % 3];
        Integer other = edgeFace.get(key(v, u));
        // A horizon edge is one between a visible and a hidden face; the new face keeps the old
        // winding u, v.
        if (other != null && !visible[other]) {
          added.add(new int[] {u, v, p});
        }
      }
    }
    kept.addAll(added);
    faces = kept;
  }

  /**
   * 'o' outside the hull, 'i' inside, 'V' on a corner, 'E' on an edge, 'F' on a face; 'o' too
   * when there is no hull.
   */
  public char InPoly(int x, int y, int z) {
    if (faces.isEmpty()) {
      return 'o';
    }
    long[] q = {x, y, z};
    ArrayList<int[]> on = new ArrayList<int[]>();
    for (int[] t : faces) {
      int s = volumeSign(t[0], t[1], t[2], q);
      if (s > 0) {
        return 'o';
      }
      if (s == 0) {
        on.add(t);
      }
    }
    if (on.isEmpty()) {
      return 'i';
    }
    // Corners are tested before edges, so a corner is never reported as 'E'.
    for (int[] t : on) {
      for (int k = 0; k < 3; k++) {
        if (same(vertices.get(t[k]), q)) {
          return 'V';
        }
      }
    }
    for (int[] t : on) {
      for (int k = 0; k < 3; k++) {
        if (onSegment(vertices.get(t[k]), vertices.get(t[(k + 1) % 3]), q)) {
          return 'E';
        }
      }
    }
    return 'F';
  }

  private boolean onSegment(long[] a, long[] b, long[] q) {
    long[] ab = sub(b, a), aq = sub(q, a);
    long[] c = cross(ab, aq);
    if (c[0] != 0 || c[1] != 0 || c[2] != 0) {
      return false;
    }
    long d = dot(ab, aq);
    // Example: a=(0,0,0), b=(2,0,0), q=(1,0,0) give d=2, which lies within 0..4, so q is on the
    // segment.
    return d >= 0 && d <= dot(ab, ab);
  }

  /** Sign of the volume of (a, b, c, q): positive when q lies on the outer side of face a, b, c. */
  private int volumeSign(int a, int b, int c, long[] q) {
    long[] pa = vertices.get(a);
    long v = dot(normal(a, b, c), sub(q, pa));
    return Long.signum(v);
  }

  private long[] normal(int a, int b, int c) {
    long[] pa = vertices.get(a);
    return cross(sub(vertices.get(b), pa), sub(vertices.get(c), pa));
  }

  private long key(int a, int b) {
    // Unique for indices below the vertex count: with 10 vertices, edge (3,7) gives 37 and (7,3)
    // gives 73.
    return (long) a * vertices.size() + b;
  }

  private static boolean same(long[] a, long[] b) {
    return a[0] == b[0] && a[1] == b[1] && a[2] == b[2];
  }

  private static long[] sub(long[] a, long[] b) {
    return new long[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
  }

  private static long[] cross(long[] a, long[] b) {
    return new long[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
  }

  private static long dot(long[] a, long[] b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }
}
