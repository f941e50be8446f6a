/*
 * Computes the convex hull of a 3D point set step by step and applies such hulls to image volumes.
 * calculate sorts and deduplicates the points through getInds and builds a starting tetrahedron
 * from four extreme points. It then loops: it finds a triangle whose candidate list still holds an
 * outside point, expandTriangle grows the region of triangles that point sees and returns its
 * horizon as a closed edge loop, and a fan of new triangles to the point closes the hole. All
 * triangles sit in the shared tris Vector, each knowing its slot (trindex) and three neighbours;
 * absorbed slots are nulled and throwVoid compacts them at the end. Each absorption also yields
 * tetrahedra that add to volume and, unless disabled, to tets, which getTetraeders and inout read.
 * main thresholds an image volume, hullFromImage rasterises the tetrahedra of a hull of the kept
 * voxels into a mask, and main keeps only the voxels inside it.
 */
package xjava.qhull;

import java.util.Arrays;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.pointxd.xPoint3D;
import xjava.utilities.xArgs;

public class xQuickHull3D {

  private static final boolean DEBUG = false;
  /**
   * When true, calculate prints the indices of the four starting points.
   */
  private static final boolean PRINTI = false;
  private static final boolean MINAREARESTRICTION = false;
  /**
   * Tolerance passed as the last argument to the rechtsArea side tests in this class.
   */
  private static final double ERRWO = 0.;
  private static final double ERRDIST = 0.;
  /**
   * Lower bound on the edge length ratio a visible neighbour must exceed before expandTriangle
   * absorbs it; a neighbour whose shared edge is shorter than 0.00025 times its edge from the
   * opposite corner stays outside the region.
   */
  private static final double MINVERH = 0.00025;

  /**
   * The array given to setPnts, held by reference; getInds overwrites its coordinates in place
   * when reladist > 0, so the caller's points change too. Every triangle and tetrahedron stores
   * indices into it.
   */
  private xPoint3D[] pnts;

  /**
   * One flag per point index, reset by calculate; set for the four start points and for each apex
   * added, so candidate lists and getRightmost stop offering those points.
   */
  private boolean[] onhull;

  /**
   * Hull triangles in slot order, each with trindex equal to its slot; during calculate absorbed
   * triangles leave null slots until throwVoid compacts the list.
   */
  private Vector tris;
  /**
   * Tetrahedra recorded by calculate, the start one plus one per absorbed triangle; calcVolume,
   * getHullPnts, getTetraeders and inout read it.
   */
  private Vector tets;
  /**
   * Assigned a fresh empty Vector by concavities.
   */
  private Vector negtets = null;
  /**
   * Running hull volume summed in calculate; getVolume treats any value above zero as already
   * computed.
   */
  private double volume;
  /**
   * When true, calculate neither replaces tets nor adds to it, and it hands the flag to
   * expandTriangle so that its additions are skipped as well.
   */
  private boolean dontcollecttets = false;
  /**
   * Fraction of the overall coordinate range that getInds uses as a rounding grid; 0 keeps
   * coordinates unchanged.
   */
  private double reladist = 0.0;

  /**
   * Smallest and largest of all x, y and z values taken together, set by getInds only when it
   * rounds.
   */
  private double minkoo;
  private double maxkoo;

  /**
   * Command-line pipeline: read an image volume, threshold it, build the hull mask of the kept
   * voxels, zero every voxel outside the mask, and optionally display the stages and write the
   * result. Any throwable ends in rethrow, so checked exceptions leave main without being wrapped.
   */
  public static void main(String[] args) {
    try {
      String volpath = null;
      String outpath = null;
      String preamble = "x";
      int lthres = 0;
      int uthres = 127;
      boolean disp = false;
      boolean verbose = false;
      if (args.length == 0) {
        args = new String[]{"-u"};
      }
      Object[] arg = xArgs.getArgs(args, "xjava.qhull.xQuickHull3D", "Quick hull 3D of image voxels",
          new xArgs()
          .put("-i  < file>", 's', "Folder containing image volume for 3D evaluation.  (Default: '" + volpath + "')")
          .put("-o  <path>", 's', "Path for output volume.  (Default: '" + outpath + "')")
          .put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '" + preamble + "')")
          .put("-t  <[lthres] uthres>", 'i', "Thresholds for masking image.  (Default: '" + lthres + ", " + uthres + "')", 2)
          .put("-d", 'b', "Display images?  (Default: '" + disp + "')")
          .put("-v", 'b', "Verbose?  (Default: " + verbose + ")"));
      // Parsed values come back by position in the order the options were declared above; a null
      // entry means the option was absent and its default stays.
      int ai = 0;
      if (arg[ai++] != null) {
        volpath = (String) arg[ai - 1];
      }
      if (arg[ai++] != null) {
        outpath = (String) arg[ai - 1];
      }
      if (arg[ai++] != null) {
        preamble = (String) arg[ai - 1];
      }
      if (arg[ai++] != null) {
        int[] thres = (int[]) arg[ai - 1];
        // A single threshold sets only the upper bound, so '-t 200' keeps voxels from 0 to 200;
        // two values set both bounds.
        if (thres.length == 1) {
          uthres = thres[0];
        } else if (thres.length > 1) {
          lthres = thres[0];
          uthres = thres[1];
        }
      }
      if (arg[ai++] != null) {
        // Both flags only switch their false defaults on.
        disp = !disp;
      }
      if (arg[ai++] != null) {
        verbose = !verbose;
      }
      if (verbose) {
        System.out.println("read image volume");
      }
      Object[] vol = xImageVolIO.nreadVol(volpath, 'i', false);
      int iw = (Integer) vol[0];
      int ih = (Integer) vol[1];
      int is = (Integer) vol[2];
      int[][] img = (int[][]) vol[3];
      double dx = 1.0;
      double dy = 1.0;
      double dz = 1.0;
      int bits = 8;
      int chan = 1;
      // Longer results carry voxel spacing in slots 4 to 6 and bits and channels in 10 and 11;
      // shorter ones hold bits and channels in 7 and 8, and the spacing stays 1.0 on every axis.
      if (vol.length > 9) {
        dx = (Double) vol[4];
        dy = (Double) vol[5];
        dz = (Double) vol[6];
        bits = (Integer) vol[10];
        chan = (Integer) vol[11];
      } else {
        bits = (Integer) vol[7];
        chan = (Integer) vol[8];
      }
      // hullFromImage zeroes out-of-range voxels in the array it receives, so it gets copies of
      // the slices while img keeps the original intensities for the masking step.
      int[][] thrimg = new int[is][];
      for (int i = 0; i < is; ++i) {
        thrimg[i] = img[i].clone();
      }
      if (disp) {
        xDisplay.DispVol(iw, ih, 1024, 1024, 2, thrimg, "original volume", true, 2);
      }
      if (verbose) {
        System.out.println("threshold image volume, construct convex hull around remaining image points");
      }
      int[][] mask = hullFromImage(iw, ih, is, thrimg, lthres, uthres, verbose, disp);
      if (disp) {
        xDisplay.DispVol(iw, ih, 1024, 1024, 2, mask, "mask of 3D convex hull", true, 2);
      }
      int[][] masked = new int[is][];
      for (int i = 0; i < is; ++i) {
        masked[i] = img[i].clone();
      }
      // Voxels where the mask is 0 are cleared and all others keep their original value; masked
      // was cloned from img, so the thresholding does not reach it.
      for (int i = 0; i < mask.length; ++i) {
        for (int i2 = 0; i2 < mask[i].length; ++i2) {
          if (mask[i][i2] == 0) {
            masked[i][i2] = 0;
          }
        }
      }
      if (disp) {
        xDisplay.DispVol(iw, ih, 1024, 1024, 2, masked, "masked image volume", true, 2);
      }
      if (verbose) {
        System.out.println("write filtered image volume");
      }
      if (outpath != null) {
        if (verbose) {
          System.out.println("write filtered image volume");
        }
        // Written only when -o was given; the fourth argument reports whether the volume has more
        // than 8 bits, and the spacing read earlier is passed along.
        xImageVolIO.writeVol(outpath, preamble, false, bits > 8, masked, new int[]{iw, ih, is},
            new double[]{dx, dy, dz});
      }
    } catch (Throwable t) {
      // rethrow throws t itself, so checked exceptions from reading or writing propagate
      // unchanged.
      throw rethrow(t);
    }
  }

  public xQuickHull3D() {
  }

  /**
   * Stores the points only; calculate must run before the hull, tetrahedra or volume can be read.
   */
  public xQuickHull3D(xPoint3D[] Mpnts) {
    setPnts(Mpnts);
  }

  /**
   * Rebuilds a hull from stored index arrays without calculate; the triangles get no neighbour
   * links or candidate lists, which getHull, getTetraeders, getVolume and inout do not use.
   */
  public xQuickHull3D(xPoint3D[] Mpnts, int[][] Mhull, int[][] Mtetraeders) {
    setPnts(Mpnts);
    setHull(Mhull);
    setTetraeders(Mtetraeders);
  }

  public xPoint3D[] getPnts() {
    return pnts;
  }

  /**
   * Copies the three corner indices of every triangle in slot order; after calculate there are no
   * null slots because throwVoid ran last.
   */
  public int[][] getHull() {
    int[][] res = new int[tris.size()][];
    for (int i = 0; i < tris.size(); ++i) {
      res[i] = new int[3];
      res[i][0] = ((xTri) tris.get(i)).ind1;
      res[i][1] = ((xTri) tris.get(i)).ind2;
      res[i][2] = ((xTri) tris.get(i)).ind3;
    }
    return res;
  }

  /**
   * Returns the four corner indices of each recorded tetrahedron in stored order; with collection
   * turned off this is whatever tets already held.
   */
  public int[][] getTetraeders() {
    int[][] res = new int[tets.size()][4];
    for (int i = 0; i < tets.size(); ++i) {
      res[i] = new int[4];
      res[i][0] = ((xTet) tets.get(i)).ind1;
      res[i][1] = ((xTet) tets.get(i)).ind2;
      res[i][2] = ((xTet) tets.get(i)).ind3;
      res[i][3] = ((xTet) tets.get(i)).ind4;
    }
    return res;
  }

  /**
   * Gathers the distinct point indices used by any tetrahedron: all indices are sorted, then
   * compacted in place by keeping each value that differs from the last kept one. Example: sorted
   * {0,0,1,3,3} leaves mi at 2, incremented to 3, giving points 0, 1 and 3. It reads tets, not
   * tris, so it depends on tetrahedra having been collected.
   */
  public xPoint3D[] getHullPnts() {
    int[] ii = new int[4 * tets.size()];
    for (int i = 0; i < tets.size(); ++i) {
      ii[4*i+0] = ((xTet) tets.get(i)).ind1;
      ii[4*i+1] = ((xTet) tets.get(i)).ind2;
      ii[4*i+2] = ((xTet) tets.get(i)).ind3;
      ii[4*i+3] = ((xTet) tets.get(i)).ind4;
    }
    Arrays.sort(ii);
    int mi = 0;
    for (int i = 1; i < ii.length; ++i) {
      if (ii[i] != ii[mi]) {
        ii[++mi] = ii[i];
      }
    }
    ++mi;
    xPoint3D[] res = new xPoint3D[mi];
    for (int i = 0; i < mi; ++i) {
      res[i] = pnts[ii[i]];
    }
    return res;
  }

  /**
   * Serves the cached volume; a cached zero counts as not computed, so a flat result is recomputed
   * on every call.
   */
  public double getVolume() {
    if (volume > 0.) {
      return volume;
    }
    volume = calcVolume();
    return volume;
  }

  /**
   * Each xTet volume is already an absolute value, so the sum is the total over all recorded
   * tetrahedra.
   */
  public double calcVolume() { // returns volume of entire solid
    double res = 0.0;
    for (int i = 0; i < tets.size(); ++i) {
      res += ((xTet) tets.get(i)).getVolume();
    }
    return Math.abs(res);
  }

  /**
   * Each row must hold at least three point indices; the triangles carry no neighbours or
   * candidate lists.
   */
  public void setHull(int[][] Mhull) {
    tris = new Vector();
    for (int i = 0; i < Mhull.length; ++i) {
      tris.add(new xTri(Mhull[i][0], Mhull[i][1], Mhull[i][2]));
    }
  }

  /**
   * Each row must hold at least four point indices.
   */
  public void setTetraeders(int[][] T) {
    tets = new Vector();
    for (int i = 0; i < T.length; ++i) {
      tets.add(new xTet(T[i][0], T[i][1], T[i][2], T[i][3]));
    }
  }

  public void setPnts(xPoint3D[] Mpnts) {
    this.pnts = Mpnts;
  }

  /**
   * Passing true sets dontcollecttets, which makes calculate keep tets as it is and skip adding
   * tetrahedra; volume is still accumulated.
   */
  public void setCollectTets(boolean collect) {
    this.dontcollecttets = collect;
  }

  /**
   * getInds rounds coordinates to a grid of d times the coordinate range when d > 0; its comment
   * has a worked example.
   */
  public void setMaxRelDist(double d) {
    this.reladist = d;
  }

  /**
   * Needs pnts set and at least four points not all in one plane. Results are left in tris
   * (compacted), tets and volume, and onhull marks every start point and apex.
   */
  public void calculate() { // creates the 3dhull for a given point-structure
    onhull = new boolean[pnts.length];

    // ii holds one index per distinct point, ordered by x, then y, then z; it also serves as the
    // candidate list of the four start triangles.
    int[] ii = getInds(reladist); // with reladist > 0 points closest to each other are regarded as identical to avoid numeric problems

    tris = new Vector();
    // With collection off, tets keeps its previous contents.
    if (!dontcollecttets) {
      tets = new Vector();
    }

    // initialisierung mit 4 Punkten

    // finde extrempunkt 0 (p0):
    double maxdis = pnts[ii[0]].x;
    // The strict < keeps the first of equal x values; since ii is sorted by x first, p0 ends up as
    // ii[0].
    int p0 = ii[0];
    for (int i = 0; i < ii.length; ++i) {
      if (pnts[ii[i]].x < maxdis) {
        maxdis = pnts[ii[i]].x;
        p0 = ii[i];
      }
    }
    this.onhull[p0] = true;

    // finde punkt 1 (p1): maximaler abstand zu p0
    int p1 = -1;
    maxdis = -1.0;
    // Each later search skips points already flagged in onhull, so p0 to p3 are four different
    // indices, and because getInds removed duplicates they are four different positions.
    for (int i = 0; i < ii.length; ++i) {
      if (pnts[ii[i]].sub(pnts[p0]).len() > maxdis && !this.onhull[ii[i]]) {
        maxdis = pnts[ii[i]].sub(pnts[p0]).len();
        p1 = ii[i];
      }
    }
    this.onhull[p1] = true;

    // finde punkt 2 (p2): maximaler abstand zur Geraden p0-p1
    int p2 = -1;
    maxdis = -1.0;
    for (int i = 0; i < ii.length; ++i) {
      // p2 maximises the absolute distGerade value against p0 and p1.
      if (Math.abs(pnts[ii[i]].distGerade(pnts[p0], pnts[p1])) > maxdis && !this.onhull[ii[i]]) {
        maxdis = Math.abs(pnts[ii[i]].distGerade(pnts[p0], pnts[p1]));
        p2 = ii[i];
      }
    }
    this.onhull[p2] = true;

    // finde punkt 3 (p3): maximaler abstand zur Ebene p0-p1-p2
    int p3 = -1;
    maxdis = -1.0;
    for (int i = 0; i < ii.length; ++i) {
      // p3 maximises the absolute distArea value against p0, p1 and p2.
      if (Math.abs(pnts[ii[i]].distArea(pnts[p0], pnts[p1], pnts[p2])) > maxdis
              && !this.onhull[ii[i]]) {
        maxdis = Math.abs(pnts[ii[i]].distArea(pnts[p0], pnts[p1], pnts[p2]));
        p3 = ii[i];
      }
    }
    this.onhull[p3] = true;

    if (PRINTI) {
      System.out.println("p0: " + p0);
      System.out.println("p1: " + p1);
      System.out.println("p2: " + p2);
      System.out.println("p3: " + p3);
    }
    this.onhull[p0] = true;
    this.onhull[p1] = true;
    this.onhull[p2] = true;
    this.onhull[p3] = true;

    // Filterung, welches die richtige Orientierung der 4 Extrempunkte ist:

    xTri[] allNew = new xTri[4];
    xTet lastTet;
    // The side of p3 relative to p0, p1, p2 picks one of two mirrored windings, so all four faces
    // share one winding in both cases. Any result other than -1 or 1 stops with an exception.
    if (pnts[p3].rechtsArea(pnts[p0], pnts[p1], pnts[p2], 0) == -1) {
      allNew[0] = new xTri(p1, p3, p2, ii);
      allNew[1] = new xTri(p0, p2, p3, ii);
      allNew[2] = new xTri(p3, p1, p0, ii);
      allNew[3] = new xTri(p2, p0, p1, ii);
      // Each face is linked across its edges 23, 31 and 12 to the face sharing that edge; e.g.
      // allNew[0] = (p1, p3, p2) has edge p3-p2, which allNew[1] = (p0, p2, p3) also contains, so
      // allNew[1] is its ne23.
      allNew[0].setneigh(allNew[1], allNew[3], allNew[2]);
      allNew[1].setneigh(allNew[0], allNew[2], allNew[3]);
      allNew[2].setneigh(allNew[3], allNew[1], allNew[0]);
      allNew[3].setneigh(allNew[2], allNew[0], allNew[1]);
      lastTet = new xTet(p0, p1, p2, p3);
    } else if (pnts[p3].rechtsArea(pnts[p0], pnts[p1], pnts[p2], 0) == 1) {
      allNew[0] = new xTri(p1, p2, p3, ii);
      allNew[1] = new xTri(p0, p3, p2, ii);
      allNew[2] = new xTri(p3, p0, p1, ii);
      allNew[3] = new xTri(p2, p1, p0, ii);
      allNew[0].setneigh(allNew[1], allNew[2], allNew[3]);
      allNew[1].setneigh(allNew[0], allNew[3], allNew[2]);
      allNew[2].setneigh(allNew[3], allNew[0], allNew[1]);
      allNew[3].setneigh(allNew[2], allNew[1], allNew[0]);
      lastTet = new xTet(p1, p0, p2, p3);
    } else {
      throw new IllegalArgumentException("Points are all on one plane");
    }

    // trindex must equal the slot in tris, because expandTriangle records slots to null out and
    // concavities replaces triangles by slot.
    allNew[0].trindex = 0;
    allNew[1].trindex = 1;
    allNew[2].trindex = 2;
    allNew[3].trindex = 3;
    for (int i = 0; i < 4; ++i) {
      tris.add(allNew[i]);
    }
    // volume starts from the start tetrahedron; each expansion adds the tetrahedra between the
    // absorbed triangles and the new apex.
    volume = lastTet.getVolume();
    if (!dontcollecttets) {
      tets.add(lastTet);
    }

    // jetzt beginnt die Expansion der 4 Dreiecke bis zur kompletten Huelle:
    int maxsiz = 0;
    boolean gefunden = true;
    // The scan resumes at the slot where the last outside point was found and wraps with the
    // modulo, so the search goes round the list instead of restarting at slot 0; null slots are
    // skipped.
    int searchi = 0;
    while (gefunden) {
      gefunden = false;
      xTri structri = null;
      int rightp = -1;
      for (int ii1 = 0; !gefunden && ii1 < tris.size(); ++ii1) { // sollte das nicht mehr ein Dreieck finden,
        // ist der Algorithmus fertig
        if ((structri = (xTri) tris.get((searchi + ii1) % tris.size())) != null) {
          // getRightmost caches its answer in the triangle; a result of 0 or more is a point index
          // to add, -1 means none.
          if ((rightp = structri.getRightmost()) >= 0) {
            gefunden = true;
            searchi = (searchi + ii1) % tris.size();
          }
        }
      }
      if (gefunden) {
        Vector eds = new Vector();
        Vector remove = new Vector();
        // expandTriangle fills eds with the horizon as an ordered closed loop of edges of
        // triangles that stay, fills remove with the slots of absorbed triangles, and returns the
        // volume they add.
        volume += expandTriangle(eds, remove, tets, structri, rightp, dontcollecttets);
        // Marking rightp now keeps it out of every candidate list filtered from here on and turns
        // cached getRightmost answers naming it into -1.
        onhull[rightp] = true;

        xTri[] newTris = new xTri[eds.size()];

        if (newTris.length > maxsiz) {
          maxsiz = newTris.length;
        }
        // neues Dreieck zwischen jeweiligen Kante und Punkt aufstellen:
        int cnt = 0;
        for (int iii = 0; iii < eds.size(); ++iii) {
          xEdg edg = (xEdg) eds.get(iii);
          int[] ip1p2 = edg.getPntInd();
          // Each horizon edge (a, b) gets triangle (a, b, rightp), so its edge 12 is the horizon
          // edge. Its candidates come from structri.rechtsind, which expandTriangle extended with
          // the lists of absorbed triangles, then from the outer neighbour, each filtered by the
          // new triangle's own side test.
          newTris[cnt] = new xTri(ip1p2[0], ip1p2[1], rightp, structri.rechtsind);
          // alttri is the surviving triangle across the horizon edge; its link on that edge,
          // located with findPopp, is repointed from the absorbed triangle to the new one.
          xTri alttri = edg.tri.getneigh(edg.eind);
          newTris[cnt].addRechtsAreaTest(alttri.rechtsind);
          newTris[cnt].setneigh(2, alttri);
          alttri.setneigh(alttri.findPopp(edg), newTris[cnt]);
          ++cnt;
        }
        // Richte die neuen Dreiecke korrekt aus:
        for (int iii = 0; iii < newTris.length; ++iii) {
          // Because eds is one ordered loop, triangle i shares its edge b-rightp with the next
          // triangle and its edge rightp-a with the previous one; with three edges, triangle 0
          // links ne23 to triangle 1 and ne31 to triangle 2.
          newTris[iii].setneigh(0, newTris[(iii + 1) % newTris.length]);
          newTris[iii].setneigh(1, newTris[(iii + newTris.length - 1) % newTris.length]);
          // Appending keeps trindex equal to the slot.
          newTris[iii].trindex = tris.size();
          tris.add(newTris[iii]);
        }

        // markiere alle gepunchten Dreiecke als zu loeschen:
        for (int iii = 0; iii < remove.size(); ++iii) {
          int r = ((Integer) remove.get(iii)).intValue();
          // Slots are nulled rather than removed so that the trindex of every other triangle stays
          // valid until throwVoid.
          tris.set(r, null);
        }
      }
    }
    // Compacts tris and renumbers trindex, so slots noted during the loop no longer apply
    // afterwards.
    throwVoid();
  }

  /**
   * Refines the hull inward: each triangle with an edge of length maxsiz or more is split into
   * three at the nearest unused point found by nearestPoint, and the neighbour across its first
   * long edge is rebuilt with another nearby point. It relies on the neighbour links and slots
   * left by calculate and keeps trindex equal to the slot.
   */
  public void concavities(double maxsiz) {
    // pnt is the candidate list, a copy of the point references in which used points are set to
    // null while pnts keeps all entries.
    xPoint3D[] pnt = new xPoint3D[pnts.length];
    System.arraycopy(pnts, 0, pnt, 0, pnts.length);

    // Punkte, die bereits auf der Huelle liegen, scheiden als Kandidaten aus:
    for (int i = 0; i < tris.size(); ++i) {
      xTri tri = (xTri) tris.get(i);
      pnt[tri.ind1] = null;
      pnt[tri.ind2] = null;
      pnt[tri.ind3] = null;
    }

    negtets = new Vector();

    boolean debug = false;

    int i1 = 0;
    // korrind is the slot of the latest split, starting at the last slot; the loop walks tris
    // circularly and stops when it comes back round to korrind, so it ends once the scan passes
    // all slots since the last split without splitting again.
    int korrind = tris.size() - 1;

    boolean debuga = false; // show processed triangle
    boolean debugb = false; // show new triangles
    boolean debugc = false; // show neighbours of old tri
    boolean debugd = false; // show neighbour tri at the long edge
    boolean debuge = false; // show helper triangles at edge 12
    boolean debugf = false; // show helper triangles at edge 23
    boolean debugg = false; // show helper triangles at edge 31
    boolean debugh = false; // show triangles around the long edge

    for (; korrind != i1; i1++, i1 %= tris.size()) {
      xTri tri = (xTri) tris.get(i1);
      double[] len = tri.len();
      // len[0], len[1], len[2] are the lengths of edges 1-2, 2-3 and 3-1; one long edge is enough
      // to split.
      if (len[0] >= maxsiz || len[1] >= maxsiz || len[2] >= maxsiz) {
        // neu must be a remaining candidate distinct from the triangle's corners; -1 means nothing
        // was close enough.
        int neu = nearestPoint(pnts[tri.ind1], pnts[tri.ind2], pnts[tri.ind3], pnt);
        if (neu >= 0 && neu != tri.ind1 && neu != tri.ind2 && neu != tri.ind3) {
          korrind = i1;

          if (debuga) {
            System.out.println("----------------------------------------- maxsiz: " + maxsiz);
            System.out.println("Triangle " + tri.itoString());
            System.out.println("neu: " + neu);
            System.out.println("korrind, ii, #tris: " + korrind + ", " + i1 + ", " + tris.size());
            System.out.println();
          }

          // Fan of three triangles at neu: newTri[k] keeps one old edge as its edge 23 together
          // with the old outer neighbour across it, and its edges 31 and 12 link to the next and
          // previous fan triangles.
          xTri[] newTri = new xTri[3];
          newTri[0] = new xTri(neu, tri.ind1, tri.ind2);
          newTri[1] = new xTri(neu, tri.ind2, tri.ind3);
          newTri[2] = new xTri(neu, tri.ind3, tri.ind1);
          newTri[0].setneigh(tri.ne12, newTri[1], newTri[2]);
          newTri[1].setneigh(tri.ne23, newTri[2], newTri[0]);
          newTri[2].setneigh(tri.ne31, newTri[0], newTri[1]);
          // newTri[0] takes the old triangle's slot, so tri leaves tris; newTri[1] and newTri[2]
          // are appended.
          newTri[0].trindex = i1;
          tris.setElementAt(newTri[0], i1);
          newTri[1].trindex = tris.size();
          tris.add(newTri[1]);
          newTri[2].trindex = tris.size();
          tris.add(newTri[2]);

          int tri0idx = newTri[0].trindex;
          int tri1idx = newTri[1].trindex;
          int tri2idx = newTri[2].trindex;

          // Each outer neighbour's link back to tri is repointed to the fan triangle that now
          // holds that edge; the findAdjacent calls below depend on this.
          tri.setAdjacent(tri.ne12, newTri[0]);
          tri.setAdjacent(tri.ne23, newTri[1]);
          tri.setAdjacent(tri.ne31, newTri[2]);

          if (debugb) {
            System.out.println("GAGA 0 " + newTri[0].itoString());
            System.out.println("GAGA 0 " + newTri[0].ne23.itoString() + ", " + newTri[0].ne31.itoString() + ", " + newTri[0].ne12.itoString());
            System.out.println("GAGA 1 " + newTri[1].itoString());
            System.out.println("GAGA 0 " + newTri[1].ne23.itoString() + ", " + newTri[1].ne31.itoString() + ", " + newTri[1].ne12.itoString());
            System.out.println("GAGA 2 " + newTri[2].itoString());
            System.out.println("GAGA 0 " + newTri[2].ne23.itoString() + ", " + newTri[2].ne31.itoString() + ", " + newTri[2].ne12.itoString());
          }

          if (debugc) {
            System.out.println();
            System.out.println("GUGU: " + tri.ne12.itoString());
            System.out.println("GUGU: " + tri.ne12.ne12.itoString() + ", " + tri.ne12.ne23.itoString() + ", " + tri.ne12.ne31.itoString());
            System.out.println();
            System.out.println("GUGU: " + tri.ne23.itoString());
            System.out.println("GUGU: " + tri.ne23.ne12.itoString() + ", " + tri.ne23.ne23.itoString() + ", " + tri.ne23.ne31.itoString());
            System.out.println();
            System.out.println("GUGU: " + tri.ne31.itoString());
            System.out.println("GUGU: " + tri.ne31.ne12.itoString() + ", " + tri.ne31.ne23.itoString() + ", " + tri.ne31.ne31.itoString());
          }

          if (debugc) {
            System.out.println();
            System.out.println("GUGU: " + tri.ne12.itoString());
            System.out.println("GUGU: " + tri.ne12.ne12.itoString() + ", " + tri.ne12.ne23.itoString() + ", " + tri.ne12.ne31.itoString());
            System.out.println("GUGU: " + newTri[0].itoString());
            System.out.println("GUGU: " + newTri[0].ne12.itoString() + ", " + newTri[0].ne23.itoString() + ", " + newTri[0].ne31.itoString());
            System.out.println();
            System.out.println("GUGU: " + tri.ne23.itoString());
            System.out.println("GUGU: " + tri.ne23.ne12.itoString() + ", " + tri.ne23.ne23.itoString() + ", " + tri.ne23.ne31.itoString());
            System.out.println("GUGU: " + newTri[1].itoString());
            System.out.println("GUGU: " + newTri[1].ne12.itoString() + ", " + newTri[1].ne23.itoString() + ", " + newTri[1].ne31.itoString());
            System.out.println();
            System.out.println("GUGU: " + tri.ne31.itoString());
            System.out.println("GUGU: " + tri.ne31.ne12.itoString() + ", " + tri.ne31.ne23.itoString() + ", " + tri.ne31.ne31.itoString());
            System.out.println("GUGU: " + newTri[2].itoString());
            System.out.println("GUGU: " + newTri[2].ne12.itoString() + ", " + newTri[2].ne23.itoString() + ", " + newTri[2].ne31.itoString());
            System.exit(0);
          }

          // Only the first long edge, in the order 1-2, 2-3, 3-1, has its outer neighbour rebuilt.
          if (len[0] >= maxsiz) {
            // ip1 is the nearest remaining candidate for the neighbour across edge 1-2 and must
            // not be a corner of either triangle.
            int ip1 = nearestPoint(pnts[tri.ne12.ind1], pnts[tri.ne12.ind2], pnts[tri.ne12.ind3], pnt);
            if (ip1 >= 0 && ip1 != tri.ind1 && ip1 != tri.ind2 && ip1 != tri.ind3 && ip1 != tri.ne12.ind1 && ip1 != tri.ne12.ind2 && ip1 != tri.ne12.ind3) {
              // findAdjacent tells which of the neighbour's edges points to newTri[0]: 1, 2 or 4
              // for its edges 23, 31, 12. The neighbour's opposite corner becomes
              // alter_rechtspunkt and its other two neighbours, in cyclic order, become trire and
              // trili. Example: 1 means edge 23 is shared, so the corner is ind1, trire lies
              // across 31 and trili across 12.
              int nachbapp = newTri[0].findAdjacent(tri.ne12);
              int alter_rechtspunkt;
              xTri trire;
              xTri trili;
              if (nachbapp == 1) {
                alter_rechtspunkt = tri.ne12.ind1;
                trire = tri.ne12.getneigh(1);
                trili = tri.ne12.getneigh(2);
              } else if (nachbapp == 2) {
                alter_rechtspunkt = tri.ne12.ind2;
                trire = tri.ne12.getneigh(2);
                trili = tri.ne12.getneigh(0);
              } else if (nachbapp == 4) {
                alter_rechtspunkt = tri.ne12.ind3;
                trire = tri.ne12.getneigh(0);
                trili = tri.ne12.getneigh(1);
              } else {
                alter_rechtspunkt = -1;
                trire = null;
                trili = null;
                System.out.println("1gigigigigigigigigigigigigigigigigigigigigigigigigigigigigi " + nachbapp);
                System.exit(0);
              }

              if (debugd) {
                System.out.println();
                System.out.println("!!!!!!!! 12 !!!!!!!!");
                System.out.println("ip1: " + ip1);
                System.out.println("nachbartri: " + tri.ne12.itoString());
                System.out.println(nachbapp);
              }

              // Same point on both sides: the shared edge is replaced by the diagonal from the
              // neighbour's corner to ip1, giving (corner, ip1, ind1) and (corner, ind2, ip1),
              // which take the slots of newTri[0] and of the neighbour; newTri[2], newTri[1],
              // trire and trili are relinked to them.
              if (ip1 == neu) { // selber Punkt: nur 2 statt 4 neue Dreiecke
                xTri[] hilfTri = new xTri[2];
                hilfTri[0] = new xTri(alter_rechtspunkt, ip1, tri.ind1);
                hilfTri[1] = new xTri(alter_rechtspunkt, tri.ind2, ip1);
                hilfTri[0].setneigh(newTri[2], trire, hilfTri[1]);
                hilfTri[1].setneigh(newTri[1], hilfTri[0], trili);
                hilfTri[0].trindex = tri0idx;
                tris.setElementAt(hilfTri[0], tri0idx);
                hilfTri[1].trindex = tri.ne12.trindex;
                tris.setElementAt(hilfTri[1], tri.ne12.trindex);
                tri.ne12.setAdjacent(trire, hilfTri[0]);
                tri.ne12.setAdjacent(trili, hilfTri[1]);
                newTri[2].ne31 = hilfTri[0];
                newTri[1].ne12 = hilfTri[1];

                if (debugh) {
                  System.out.println("    1: " + newTri[2].itoString());
                  System.out.println("       " + newTri[2].ne23.itoString() + ", " + newTri[2].ne31.itoString() + ", " + newTri[2].ne12.itoString());
                  System.out.println("    2: " + newTri[1].itoString());
                  System.out.println("       " + newTri[1].ne23.itoString() + ", " + newTri[1].ne31.itoString() + ", " + newTri[1].ne12.itoString());
                  System.out.println("trire: " + trire.itoString());
                  System.out.println("       " + trire.ne23.itoString() + ", " + trire.ne31.itoString() + ", " + trire.ne12.itoString());
                  System.out.println("trili: " + trili.itoString());
                  System.out.println("       " + trili.ne23.itoString() + ", " + trili.ne31.itoString() + ", " + trili.ne12.itoString());
                }

                if (debuge) {
                  for (int i = 0; i < 2; ++i) {
                    System.out.println("gaga2 " + i + ": " + hilfTri[i].itoString());
                    System.out.println("gaga2 " + i + ": " + hilfTri[i].ne23.itoString() + ", " + hilfTri[i].ne31.itoString() + ", " + hilfTri[i].ne12.itoString());
                  }
                }
              } else {
                // Different point: ip1 is consumed, newTri[0] is replaced by two triangles fanning
                // from neu through ip1 and the neighbour by two fanning from its old corner
                // through ip1; two reuse the freed slots, two are appended, and all outer links
                // are updated.
                xTri[] hilfTri = new xTri[4];
                pnt[ip1] = null;
                hilfTri[0] = new xTri(neu, tri.ind1, ip1);
                hilfTri[1] = new xTri(neu, ip1, tri.ind2);
                hilfTri[2] = new xTri(alter_rechtspunkt, ip1, tri.ind1);
                hilfTri[3] = new xTri(alter_rechtspunkt, tri.ind2, ip1);
                hilfTri[0].setneigh(hilfTri[2], hilfTri[1], newTri[2]);
                hilfTri[1].setneigh(hilfTri[3], newTri[1], hilfTri[0]);
                hilfTri[2].setneigh(hilfTri[0], trire, hilfTri[3]);
                hilfTri[3].setneigh(hilfTri[1], hilfTri[2], trili);
                hilfTri[0].trindex = tri0idx;
                tris.setElementAt(hilfTri[0], tri0idx);
                hilfTri[1].trindex = tri.ne12.trindex;
                tris.setElementAt(hilfTri[1], tri.ne12.trindex);
                hilfTri[2].trindex = tris.size();
                tris.add(hilfTri[2]);
                hilfTri[3].trindex = tris.size();
                tris.add(hilfTri[3]);
                tri.ne12.setAdjacent(trire, hilfTri[2]);
                tri.ne12.setAdjacent(trili, hilfTri[3]);
                newTri[2].ne31 = hilfTri[0];
                newTri[1].ne12 = hilfTri[1];

                if (debugh) {
                  System.out.println("    1: " + newTri[2].itoString());
                  System.out.println("       " + newTri[2].ne23.itoString() + ", " + newTri[2].ne31.itoString() + ", " + newTri[2].ne12.itoString());
                  System.out.println("    2: " + newTri[1].itoString());
                  System.out.println("       " + newTri[1].ne23.itoString() + ", " + newTri[1].ne31.itoString() + ", " + newTri[1].ne12.itoString());
                  System.out.println("trire: " + trire.itoString());
                  System.out.println("       " + trire.ne12.itoString());
                  System.out.println("       " + trire.ne31.itoString());
                  System.out.println("       " + trire.ne23.itoString());
                  System.out.println("       " + trire.ne23.itoString() + ", " + trire.ne31.itoString() + ", " + trire.ne12.itoString());
                  System.out.println("trili: " + trili.itoString());
                  System.out.println("       " + trili.ne23.itoString() + ", " + trili.ne31.itoString() + ", " + trili.ne12.itoString());
                }

                if (debuge) {
                  for (int i = 0; i < 4; ++i) {
                    System.out.println("gaga4 " + i + ": " + hilfTri[i].itoString());
                    System.out.println("gaga4 " + i + ": " + hilfTri[i].ne23.itoString() + ", " + hilfTri[i].ne31.itoString() + ", " + hilfTri[i].ne12.itoString());
                  }
                }
              }
            }
          } else if (len[1] >= maxsiz) {
            // Mirror of the 1-2 case for edge 2-3: newTri[1] and the neighbour ne23 are rebuilt,
            // and newTri[0] and newTri[2] are relinked to the new triangles.
            int ip1 = nearestPoint(pnts[tri.ne23.ind1], pnts[tri.ne23.ind2], pnts[tri.ne23.ind3], pnt);
            if (ip1 >= 0 && ip1 != tri.ind1 && ip1 != tri.ind2 && ip1 != tri.ind3 && ip1 != tri.ne23.ind1 && ip1 != tri.ne23.ind2 && ip1 != tri.ne23.ind3) {
              int nachbapp = newTri[1].findAdjacent(tri.ne23);
              int alter_rechtspunkt;
              xTri trire;
              xTri trili;
              if (nachbapp == 1) {
                alter_rechtspunkt = tri.ne23.ind1;
                trire = tri.ne23.getneigh(1);
                trili = tri.ne23.getneigh(2);
              } else if (nachbapp == 2) {
                alter_rechtspunkt = tri.ne23.ind2;
                trire = tri.ne23.getneigh(2);
                trili = tri.ne23.getneigh(0);
              } else if (nachbapp == 4) {
                alter_rechtspunkt = tri.ne23.ind3;
                trire = tri.ne23.getneigh(0);
                trili = tri.ne23.getneigh(1);
              } else {
                alter_rechtspunkt = -1;
                trire = null;
                trili = null;
                System.out.println("2gigigigigigigigigigigigigigigigigigigigigigigigigigigigigi " + nachbapp);
                System.exit(0);
              }

              if (debugd) {
                System.out.println();
                System.out.println("!!!!!!!! 23 !!!!!!!!");
                System.out.println("ip1: " + ip1);
                System.out.println("nachbartri: " + tri.ne23.itoString());
                System.out.println(nachbapp);
              }

              if (ip1 == neu) { // selber Punkt: nur 2 statt 4 neue Dreiecke
                xTri[] hilfTri = new xTri[2];
                hilfTri[0] = new xTri(alter_rechtspunkt, ip1, tri.ind2);
                hilfTri[1] = new xTri(alter_rechtspunkt, tri.ind3, ip1);
                hilfTri[0].setneigh(newTri[0], trire, hilfTri[1]);
                hilfTri[1].setneigh(newTri[2], hilfTri[0], trili);
                hilfTri[0].trindex = tri1idx;
                tris.setElementAt(hilfTri[0], tri1idx);
                hilfTri[1].trindex = tri.ne23.trindex;
                tris.setElementAt(hilfTri[1], tri.ne23.trindex);
                tri.ne23.setAdjacent(trire, hilfTri[0]);
                tri.ne23.setAdjacent(trili, hilfTri[1]);
                newTri[0].ne31 = hilfTri[0];
                newTri[2].ne12 = hilfTri[1];

                if (debugh) {
                  System.out.println("    1: " + newTri[0].itoString());
                  System.out.println("       " + newTri[0].ne23.itoString() + ", " + newTri[0].ne31.itoString() + ", " + newTri[0].ne12.itoString());
                  System.out.println("    2: " + newTri[2].itoString());
                  System.out.println("       " + newTri[2].ne23.itoString() + ", " + newTri[2].ne31.itoString() + ", " + newTri[2].ne12.itoString());
                  System.out.println("trire: " + trire.itoString());
                  System.out.println("       " + trire.ne23.itoString() + ", " + trire.ne31.itoString() + ", " + trire.ne12.itoString());
                  System.out.println("trili: " + trili.itoString());
                  System.out.println("       " + trili.ne23.itoString() + ", " + trili.ne31.itoString() + ", " + trili.ne12.itoString());
                  System.exit(0);
                }

                if (debugf) {
                  for (int i = 0; i < 2; ++i) {
                    System.out.println("gaga2 " + i + ": " + hilfTri[i].itoString());
                    System.out.println("gaga2 " + i + ": " + hilfTri[i].ne23.itoString() + ", " + hilfTri[i].ne31.itoString() + ", " + hilfTri[i].ne12.itoString());
                  }
                }
              } else {
                xTri[] hilfTri = new xTri[4];
                pnt[ip1] = null;
                hilfTri[0] = new xTri(neu, tri.ind2, ip1);
                hilfTri[1] = new xTri(neu, ip1, tri.ind3);
                hilfTri[2] = new xTri(alter_rechtspunkt, ip1, tri.ind2);
                hilfTri[3] = new xTri(alter_rechtspunkt, tri.ind3, ip1);
                hilfTri[0].setneigh(hilfTri[2], hilfTri[1], newTri[0]);
                hilfTri[1].setneigh(hilfTri[3], newTri[2], hilfTri[0]);
                hilfTri[2].setneigh(hilfTri[0], trire, hilfTri[3]);
                hilfTri[3].setneigh(hilfTri[1], hilfTri[2], trili);
                hilfTri[0].trindex = tri1idx;
                tris.setElementAt(hilfTri[0], tri1idx);
                hilfTri[1].trindex = tri.ne23.trindex;
                tris.setElementAt(hilfTri[1], tri.ne23.trindex);
                hilfTri[2].trindex = tris.size();
                tris.add(hilfTri[2]);
                hilfTri[3].trindex = tris.size();
                tris.add(hilfTri[3]);
                tri.ne23.setAdjacent(trire, hilfTri[2]);
                tri.ne23.setAdjacent(trili, hilfTri[3]);
                newTri[0].ne31 = hilfTri[0];
                newTri[2].ne12 = hilfTri[1];

                if (debugh) {
                  System.out.println("    1: " + newTri[0].itoString());
                  System.out.println("       " + newTri[0].ne23.itoString() + ", " + newTri[0].ne31.itoString() + ", " + newTri[0].ne12.itoString());
                  System.out.println("    2: " + newTri[2].itoString());
                  System.out.println("       " + newTri[2].ne23.itoString() + ", " + newTri[2].ne31.itoString() + ", " + newTri[2].ne12.itoString());
                  System.out.println("trire: " + trire.itoString());
                  System.out.println("       " + trire.ne23.itoString() + ", " + trire.ne31.itoString() + ", " + trire.ne12.itoString());
                  System.out.println("trili: " + trili.itoString());
                  System.out.println("       " + trili.ne23.itoString() + ", " + trili.ne31.itoString() + ", " + trili.ne12.itoString());
                }

                if (debugf) {
                  for (int i = 0; i < 4; ++i) {
                    System.out.println("gaga4 " + i + ": " + hilfTri[i].itoString());
                    System.out.println("gaga4 " + i + ": " + hilfTri[i].ne23.itoString() + ", " + hilfTri[i].ne31.itoString() + ", " + hilfTri[i].ne12.itoString());
                  }
                }
              }
            }
          } else if (len[2] >= maxsiz) {
            // Mirror for edge 3-1: newTri[2] and the neighbour ne31 are rebuilt, with newTri[1]
            // and newTri[0] relinked.
            int ip1 = nearestPoint(pnts[tri.ne31.ind1], pnts[tri.ne31.ind2], pnts[tri.ne31.ind3], pnt);
            if (ip1 >= 0 && ip1 != tri.ind1 && ip1 != tri.ind2 && ip1 != tri.ind3 && ip1 != tri.ne31.ind1 && ip1 != tri.ne31.ind2 && ip1 != tri.ne31.ind3) {
              int nachbapp = newTri[2].findAdjacent(tri.ne31);
              int alter_rechtspunkt;
              xTri trire;
              xTri trili;
              if (nachbapp == 1) {
                alter_rechtspunkt = tri.ne31.ind1;
                trire = tri.ne31.getneigh(1);
                trili = tri.ne31.getneigh(2);
              } else if (nachbapp == 2) {
                alter_rechtspunkt = tri.ne31.ind2;
                trire = tri.ne31.getneigh(2);
                trili = tri.ne31.getneigh(0);
              } else if (nachbapp == 4) {
                alter_rechtspunkt = tri.ne31.ind3;
                trire = tri.ne31.getneigh(0);
                trili = tri.ne31.getneigh(1);
              } else {
                alter_rechtspunkt = -1;
                trire = null;
                trili = null;
                System.out.println("3gigigigigigigigigigigigigigigigigigigigigigigigigigigigigi " + nachbapp);
                System.exit(0);
              }

              if (debugd) {
                System.out.println();
                System.out.println("!!!!!!!! 31 !!!!!!!!");
                System.out.println("ip1: " + ip1);
                System.out.println("nachbartri: " + tri.ne31.itoString());
                System.out.println(nachbapp);
              }

              if (ip1 == neu) { // selber Punkt: nur 2 statt 4 neue Dreiecke
                xTri[] hilfTri = new xTri[2];
                hilfTri[0] = new xTri(alter_rechtspunkt, ip1, tri.ind3);
                hilfTri[1] = new xTri(alter_rechtspunkt, tri.ind1, ip1);
                hilfTri[0].setneigh(newTri[1], trire, hilfTri[1]);
                hilfTri[1].setneigh(newTri[0], hilfTri[0], trili);
                hilfTri[0].trindex = tri2idx;
                tris.setElementAt(hilfTri[0], tri2idx);
                hilfTri[1].trindex = tri.ne31.trindex;
                tris.setElementAt(hilfTri[1], tri.ne31.trindex);
                tri.ne31.setAdjacent(trire, hilfTri[0]);
                tri.ne31.setAdjacent(trili, hilfTri[1]);
                newTri[1].ne31 = hilfTri[0];
                newTri[0].ne12 = hilfTri[1];

                if (debugh) {
                  System.out.println("    1: " + newTri[1].itoString());
                  System.out.println("       " + newTri[1].ne23.itoString() + ", " + newTri[1].ne31.itoString() + ", " + newTri[1].ne12.itoString());
                  System.out.println("    2: " + newTri[0].itoString());
                  System.out.println("       " + newTri[0].ne23.itoString() + ", " + newTri[0].ne31.itoString() + ", " + newTri[0].ne12.itoString());
                  System.out.println("trire: " + trire.itoString());
                  System.out.println("       " + trire.ne23.itoString() + ", " + trire.ne31.itoString() + ", " + trire.ne12.itoString());
                  System.out.println("trili: " + trili.itoString());
                  System.out.println("       " + trili.ne23.itoString() + ", " + trili.ne31.itoString() + ", " + trili.ne12.itoString());
                  System.exit(0);
                }

                if (debugg) {
                  for (int i = 0; i < 2; ++i) {
                    System.out.println("gaga2 " + i + ": " + hilfTri[i].itoString());
                    System.out.println("gaga2 " + i + ": " + hilfTri[i].ne23.itoString() + ", " + hilfTri[i].ne31.itoString() + ", " + hilfTri[i].ne12.itoString());
                  }
                }
              } else {
                xTri[] hilfTri = new xTri[4];
                pnt[ip1] = null;
                hilfTri[0] = new xTri(neu, tri.ind3, ip1);
                hilfTri[1] = new xTri(neu, ip1, tri.ind1);
                hilfTri[2] = new xTri(alter_rechtspunkt, ip1, tri.ind3);
                hilfTri[3] = new xTri(alter_rechtspunkt, tri.ind1, ip1);
                hilfTri[0].setneigh(hilfTri[2], hilfTri[1], newTri[1]);
                hilfTri[1].setneigh(hilfTri[3], newTri[0], hilfTri[0]);
                hilfTri[2].setneigh(hilfTri[0], trire, hilfTri[3]);
                hilfTri[3].setneigh(hilfTri[1], hilfTri[2], trili);
                hilfTri[0].trindex = tri2idx;
                tris.setElementAt(hilfTri[0], tri2idx);
                hilfTri[1].trindex = tri.ne31.trindex;
                tris.setElementAt(hilfTri[1], tri.ne31.trindex);
                hilfTri[2].trindex = tris.size();
                tris.add(hilfTri[2]);
                hilfTri[3].trindex = tris.size();
                tris.add(hilfTri[3]);
                tri.ne31.setAdjacent(trire, hilfTri[2]);
                tri.ne31.setAdjacent(trili, hilfTri[3]);
                newTri[1].ne31 = hilfTri[0];
                newTri[0].ne12 = hilfTri[1];

                if (debugh) {
                  System.out.println("    1: " + newTri[1].itoString());
                  System.out.println("       " + newTri[1].ne23.itoString() + ", " + newTri[1].ne31.itoString() + ", " + newTri[1].ne12.itoString());
                  System.out.println("    2: " + newTri[0].itoString());
                  System.out.println("       " + newTri[0].ne23.itoString() + ", " + newTri[0].ne31.itoString() + ", " + newTri[0].ne12.itoString());
                  System.out.println("trire: " + trire.itoString());
                  System.out.println("       " + trire.ne23.itoString() + ", " + trire.ne31.itoString() + ", " + trire.ne12.itoString());
                  System.out.println("trili: " + trili.itoString());
                  System.out.println("       " + trili.ne23.itoString() + ", " + trili.ne31.itoString() + ", " + trili.ne12.itoString());
                }

                if (debugg) {
                  for (int i = 0; i < 4; ++i) {
                    System.out.println("gaga4 " + i + ": " + hilfTri[i].itoString());
                    System.out.println("gaga4 " + i + ": " + hilfTri[i].ne23.itoString() + ", " + hilfTri[i].ne31.itoString() + ", " + hilfTri[i].ne12.itoString());
                  }
                }
              }
            }
          }
          // neu is now a corner, so no later triangle may pick it.
          pnt[neu] = null;
        }
      }
    }

    if (debuga) {
      System.out.println("korrind, ii: " + korrind + ", " + i1);
      System.out.println();
    }
  }

  /**
   * Finds the candidate with the smallest distArea value to the triangle p1, p2, p3 inside an
   * axis-aligned box, or -1. The box bounds the six points made by moving each corner by nrvec
   * both ways, nrvec being the normalised vecPr of two edges scaled by the longest edge d3.
   * Example: corners (0,0,0), (4,0,0), (0,3,0) give d3 = 5 and, with the normal along z, the box x
   * 0..4, y 0..3, z -5..5.
   */
  private int nearestPoint(xPoint3D p1, xPoint3D p2, xPoint3D p3, xPoint3D[] pnts) {
    // verh receives the flag distArea reports for each tested point.
    int[] verh = new int[1];

    // groesste Kantenlaenge des Dreiecks:
    double d3 = p2.sub(p1).len();
    d3 = p3.sub(p2).len() > d3 ? p3.sub(p2).len() : d3;
    d3 = p1.sub(p3).len() > d3 ? p1.sub(p3).len() : d3;

    // Suchquader: Dreieck in Normalenrichtung um die groesste Kantenlaenge erweitert
    xPoint3D nrvec = p2.sub(p1).vecPr(p3.sub(p1)).norm().scal(d3);
    xPoint3D plexp1 = p1.add(nrvec);
    xPoint3D plcnt1 = p1.sub(nrvec);
    xPoint3D plexp2 = p2.add(nrvec);
    xPoint3D plcnt2 = p2.sub(nrvec);
    xPoint3D plexp3 = p3.add(nrvec);
    xPoint3D plcnt3 = p3.sub(nrvec);

    double x1 = plexp1.x < plcnt1.x ? plexp1.x : plcnt1.x;
    double x2 = plexp2.x < x1 ? plexp2.x : x1;
    double x3 = plcnt2.x < x2 ? plcnt2.x : x2;
    double x4 = plexp3.x < x3 ? plexp3.x : x3;
    double minx = plcnt3.x < x4 ? plcnt3.x : x4;
    x1 = plexp1.x > plcnt1.x ? plexp1.x : plcnt1.x;
    x2 = plexp2.x > x1 ? plexp2.x : x1;
    x3 = plcnt2.x > x2 ? plcnt2.x : x2;
    x4 = plexp3.x > x3 ? plexp3.x : x3;
    double maxx = plcnt3.x > x4 ? plcnt3.x : x4;

    double y1 = plexp1.y < plcnt1.y ? plexp1.y : plcnt1.y;
    double y2 = plexp2.y < y1 ? plexp2.y : y1;
    double y3 = plcnt2.y < y2 ? plcnt2.y : y2;
    double y4 = plexp3.y < y3 ? plexp3.y : y3;
    double miny = plcnt3.y < y4 ? plcnt3.y : y4;
    y1 = plexp1.y > plcnt1.y ? plexp1.y : plcnt1.y;
    y2 = plexp2.y > y1 ? plexp2.y : y1;
    y3 = plcnt2.y > y2 ? plcnt2.y : y2;
    y4 = plexp3.y > y3 ? plexp3.y : y3;
    double maxy = plcnt3.y > y4 ? plcnt3.y : y4;

    double z1 = plexp1.z < plcnt1.z ? plexp1.z : plcnt1.z;
    double z2 = plexp2.z < z1 ? plexp2.z : z1;
    double z3 = plcnt2.z < z2 ? plcnt2.z : z2;
    double z4 = plexp3.z < z3 ? plexp3.z : z3;
    double minz = plcnt3.z < z4 ? plcnt3.z : z4;
    z1 = plexp1.z > plcnt1.z ? plexp1.z : plcnt1.z;
    z2 = plexp2.z > z1 ? plexp2.z : z1;
    z3 = plcnt2.z > z2 ? plcnt2.z : z2;
    z4 = plexp3.z > z3 ? plexp3.z : z3;
    double maxz = plcnt3.z > z4 ? plcnt3.z : z4;

    int neu = -1;
    double altminarea = 1E38;
    // The pnts parameter here is the caller's candidate array, with null for used points, and
    // hides the field.
    for (int i = 0; i < pnts.length; ++i) {
      if (pnts[i] == null || pnts[i].x < minx || pnts[i].x > maxx || pnts[i].y < miny || pnts[i].y > maxy || pnts[i].z < minz || pnts[i].z > maxz) {
        continue;
      }
      double dista = pnts[i].distArea(p1, p2, p3, verh);
      // Only points whose flag is 0 or at least 8 count; among equal distances the earlier index
      // stays because of the strict <.
      if ((verh[0] == 0 || verh[0] >= 8) && dista < altminarea) {
        altminarea = dista;
        neu = i;
      }
    }
    // A best distance above d3 yields -1, as does finding no point, since altminarea then stays
    // 1E38.
    if (altminarea <= d3) {
      return neu;
    }
    return -1;
  }

  // sortiert die Punkte und liefert deren Indizes ohne Duplikate; bei d > 0 werden die Koordinaten vorher gerundet
  private int[] getInds(double d) {
    // faktor is the number of grid steps per unit, 1 / (range * d). Example: coordinates spanning
    // 0..100 with d = 0.01 give faktor 1, so coordinates round to whole numbers; d = 0.001 gives
    // 10 and rounding to tenths.
    double faktor;
    if (d > 0.0) {
      // One range is taken over x, y and z together, so the grid is the same on every axis.
      minkoo = pnts[0].x;
      maxkoo = pnts[0].x;
      for (int i = 0; i < pnts.length; ++i) {
        minkoo = pnts[i].x < minkoo ? pnts[i].x : minkoo;
        maxkoo = pnts[i].x > maxkoo ? pnts[i].x : maxkoo;
        minkoo = pnts[i].y < minkoo ? pnts[i].y : minkoo;
        maxkoo = pnts[i].y > maxkoo ? pnts[i].y : maxkoo;
        minkoo = pnts[i].z < minkoo ? pnts[i].z : minkoo;
        maxkoo = pnts[i].z > maxkoo ? pnts[i].z : maxkoo;
      }
      faktor = 1 / ((maxkoo - minkoo) * d);
    } else {
      faktor = 0.0;
    }
    xSort[] xs = new xSort[pnts.length];

    int[] ii;
    int anz = 0;
    if (faktor > 0.0) {
      for (int i = 0; i < pnts.length; ++i) {
        // Rounding writes back into the shared points, so later hull tests and the caller see the
        // rounded values.
        pnts[i].x = Math.round(faktor * pnts[i].x) / faktor;
        pnts[i].y = Math.round(faktor * pnts[i].y) / faktor;
        pnts[i].z = Math.round(faktor * pnts[i].z) / faktor;
        xs[i] = new xSort(pnts[i].x, pnts[i].y, pnts[i].z, i);
      }
    } else {
      for (int i = 0; i < pnts.length; ++i) {
        xs[i] = new xSort(pnts[i].x, pnts[i].y, pnts[i].z, i);
      }
    }
    // Arrays.sort on objects is stable, so among equal coordinates the lowest original index comes
    // first and is the one kept.
    Arrays.sort(xs);
    ii = new int[pnts.length];
    ii[0] = xs[0].ii;
    for (int i = 1; i < pnts.length; ++i) {
      // Each sorted point is compared with the last kept point, and only a change in some
      // coordinate starts a new entry. Example: (0,0,0) from points 1 and 4, then (1,0,0) from
      // point 2, give ii = {1, 2}.
      if (xs[i].d1 != pnts[ii[anz]].x || xs[i].d2 != pnts[ii[anz]].y || xs[i].d3 != pnts[ii[anz]].z) {
        ++anz;
        ii[anz] = xs[i].ii;
      }
    }
    ++anz;

    int[] ii2 = new int[anz];
    System.arraycopy(ii, 0, ii2, 0, anz);

    return ii2;
  }

  /**
   * Drops null slots and renumbers trindex to the new positions; neighbour links are object
   * references, so they stay valid.
   */
  public void throwVoid() {
    Vector neutris = new Vector();
    int cnt = 0;
    for (int i = 0; i < tris.size(); ++i) {
      if (tris.get(i) != null) {
        ((xTri) tris.get(i)).trindex = cnt++;
        neutris.add(tris.get(i));
      }
    }
    tris = neutris;
  }

  /**
   * Lists each non-null triangle with its slot and corner points, one per line; substring cuts off
   * the final newline.
   */
  public String toString() {
    if (tris == null) {
      return "";
    }
    String res = "";
    for (int i = 0; i < tris.size(); ++i) {
      xTri tri = ((xTri) tris.get(i));
      if (tri != null) {
        res += i + ": " + pnts[tri.ind1] + " -- " + pnts[tri.ind2] + " -- " + pnts[tri.ind3] + "\n";
      }
    }
    return res.substring(0, res.length() - 1);
  }

  /**
   * Same listing as toString, with point indices instead of points.
   */
  public String itoString() {
    if (tris == null) {
      return "";
    }
    String res = "";
    for (int i = 0; i < tris.size(); ++i) {
      xTri tri = ((xTri) tris.get(i));
      if (tri != null) {
        res += i + ": " + tri.ind1 + " -- " + tri.ind2 + " -- " + tri.ind3 + "\n";
      }
    }
    return res.substring(0, res.length() - 1);
  }

  /**
   * Lists each tetrahedron's four corner points under its position in tets.
   */
  public String tettoString() {
    if (tets == null) {
      return "";
    }
    String res = "";
    for (int i = 0; i < tets.size(); ++i) {
      xTet tetra = ((xTet) tets.get(i));
      res += i + ": " + pnts[tetra.ind1] + " -- " + pnts[tetra.ind2] + " -- " + pnts[tetra.ind3] + " -- " + pnts[tetra.ind4] + "\n";
    }
    return res.substring(0, res.length() - 1);
  }

  /**
   * Largest vecPr length with the tested point's distance at that face, and largest distance with
   * its face's vecPr length, recorded by the face-only path of inout for points on the positive
   * side; being static, they build up across all instances and calls.
   */
  public static double maxareaarea = 0.0;
  public static double maxareadist = 0.0;
  public static double maxdistarea = 0.0;
  public static double maxdistdist = 0.0;

  /**
   * Classifies p as 1 inside, 0 on the boundary or -1 outside. With tetrahedra, p is inside if any
   * tetrahedron says 1; if none does but one reported 0, p counts as boundary only when rechtsArea
   * against some hull face gives 0, otherwise outside.
   */
  public int inout(xPoint3D p) {
    if (tets != null) {
      boolean wascoplanar = false;
      for (int i = 0; i < tets.size(); ++i) {
        int l = ((xTet) tets.get(i)).inout(p);
        if (l == 1) {
          return 1;
        }
        if (l == 0) {
          wascoplanar = true;
        }
      }
      if (wascoplanar) {
        for (int i = 0; i < tris.size(); ++i) {
          if (p.rechtsArea(pnts[((xTri) tris.get(i)).ind1],
                           pnts[((xTri) tris.get(i)).ind2],
                           pnts[((xTri) tris.get(i)).ind3], ERRWO) == 0) {
            return 0;
          }
        }
      }
      return -1;
    }

    // Without tetrahedra only faces are used, in slot order, and the first deciding face wins: a
    // positive side with non-zero vecPr length and distArea makes p outside, a 0 side test makes
    // it boundary, and p is inside only when no face decides.
    for (int i = 0; i < tris.size(); ++i) {

      xPoint3D n1 = (pnts[((xTri) tris.get(i)).ind1]);
      xPoint3D n2 = (pnts[((xTri) tris.get(i)).ind2]);
      xPoint3D n3 = (pnts[((xTri) tris.get(i)).ind3]);
      int side = p.rechtsArea(n1, n2, n3, ERRWO);
      if (side > 0) {
        double strlen = n2.sub(n1).vecPr(n3.sub(n1)).len();
        double distdist = p.distArea(n1, n2, n3);
        if (strlen > maxareaarea) {
          maxareaarea = strlen;
          maxareadist = distdist;
        }
        if (distdist > maxdistdist) {
          maxdistarea = strlen;
          maxdistdist = distdist;
        }
        // A positive side with zero face length or zero distance is not taken as outside, and the
        // scan goes on.
        if (strlen > 0.0 && distdist > 0.0) {
          return -1;
        }
      } else if (side == 0) {
        return 0;
      }
    }
    return 1;
  }

  /**
   * Counts the instance's own points that inout places outside; a hull enclosing all of them gives
   * 0.
   */
  public int checkInside() {
    int res = 0;
    for (int i = 0; i < pnts.length; ++i) {
      if (inout(pnts[i]) < 0) {
        ++res;
      }
    }
    return res;
  }

  public int checkClosed() { // Fehlerbits: 1 = nicht alle Dreiecke erreicht, 2/4 = Kante zu oft/zu selten referenziert, 8 = Kantenorientierung passt nicht; 7 = ungueltiger Index

    // Breadth-first walk from the triangle in slot 0 along neighbour links: gethere marks reached
    // triangles, takenum is the queue in which each triangle appears at most once, and getnr
    // counts per triangle and edge how often it is referenced. trindex must equal the slot, as
    // throwVoid leaves it.
    boolean[] gethere = new boolean[tris.size()];
    int[][] getnr = new int[tris.size()][3];

    int getz = 1;
    int tiefe = 0;
    int res = 0;
    xTri[] takenum = new xTri[3 * tris.size()];

    xTri tri = (xTri) tris.get(0);
    takenum[0] = tri;
    gethere[tri.trindex] = true;
    // Reaching a triangle adds one to all three of its counters and a neighbour linking back
    // across an edge adds one to that edge's counter, so on a consistent closed surface every
    // counter ends at 2. Example: a tetrahedron of four linked faces reaches getz = 4 with every
    // counter at 2 and returns 0.
    getnr[tri.trindex][0] = 1;
    getnr[tri.trindex][1] = 1;
    getnr[tri.trindex][2] = 1;
    while (getz - tiefe > 0) {
      tri = takenum[tiefe++];
      // An out-of-range slot number ends the check at once with 7, dropping bits set so far.
      if (tri.ne23.trindex > tris.size()) {
        return 7;
      }
      if (!gethere[tri.ne23.trindex]) {
        takenum[getz++] = tri.ne23;
        gethere[tri.ne23.trindex] = true;
        getnr[tri.ne23.trindex][0]++;
        getnr[tri.ne23.trindex][1]++;
        getnr[tri.ne23.trindex][2]++;
      }
      if (tri.ne23.ne23 == tri) {
        // A shared edge must run in the opposite direction in the neighbour; bit 8 is set when
        // neither endpoint sits where the reversed edge would put it.
        if (!(tri.ind2 == tri.ne23.ind3 || tri.ind3 == tri.ne23.ind2)) {
          res |= 8;
        }
        ++getnr[tri.ne23.trindex][0];
      }
      if (tri.ne23.ne31 == tri) {
        if (!(tri.ind2 == tri.ne23.ind1 || tri.ind3 == tri.ne23.ind3)) {
          res |= 8;
        }
        ++getnr[tri.ne23.trindex][1];
      }
      if (tri.ne23.ne12 == tri) {
        if (!(tri.ind2 == tri.ne23.ind2 || tri.ind3 == tri.ne23.ind1)) {
          res |= 8;
        }
        ++getnr[tri.ne23.trindex][2];
      }
      if (tri.ne31.trindex > tris.size()) {
        return 7;
      }
      if (!gethere[tri.ne31.trindex]) {
        takenum[getz++] = tri.ne31;
        gethere[tri.ne31.trindex] = true;
        getnr[tri.ne31.trindex][0]++;
        getnr[tri.ne31.trindex][1]++;
        getnr[tri.ne31.trindex][2]++;
      }
      if (tri.ne31.ne23 == tri) {
        if (!(tri.ind3 == tri.ne31.ind3 || tri.ind1 == tri.ne31.ind2)) {
          res |= 8;
        }
        ++getnr[tri.ne31.trindex][0];
      }
      if (tri.ne31.ne31 == tri) {
        if (!(tri.ind3 == tri.ne31.ind1 || tri.ind1 == tri.ne31.ind3)) {
          res |= 8;
        }
        ++getnr[tri.ne31.trindex][1];
      }
      if (tri.ne31.ne12 == tri) {
        if (!(tri.ind3 == tri.ne31.ind2 || tri.ind1 == tri.ne31.ind1)) {
          res |= 8;
        }
        ++getnr[tri.ne31.trindex][2];
      }
      if (tri.ne12.trindex > tris.size()) {
        return 7;
      }
      if (!gethere[tri.ne12.trindex]) {
        takenum[getz++] = tri.ne12;
        gethere[tri.ne12.trindex] = true;
        getnr[tri.ne12.trindex][0]++;
        getnr[tri.ne12.trindex][1]++;
        getnr[tri.ne12.trindex][2]++;
      }
      if (tri.ne12.ne23 == tri) {
        if (!(tri.ind1 == tri.ne12.ind3 || tri.ind2 == tri.ne12.ind2)) {
          res |= 8;
        }
        ++getnr[tri.ne12.trindex][0];
      }
      if (tri.ne12.ne31 == tri) {
        if (!(tri.ind1 == tri.ne12.ind1 || tri.ind2 == tri.ne12.ind3)) {
          res |= 8;
        }
        ++getnr[tri.ne12.trindex][1];
      }
      if (tri.ne12.ne12 == tri) {
        if (!(tri.ind1 == tri.ne12.ind2 || tri.ind2 == tri.ne12.ind1)) {
          res |= 8;
        }
        ++getnr[tri.ne12.trindex][2];
      }
    }
    // getz counts the triangles reached; fewer than tris holds means part of the list is not
    // connected to slot 0.
    if (getz != tris.size()) {
      res |= 1;
    }
    for (int i = 0; i < tris.size(); ++i) {
      if (getnr[i][0] > 2 || getnr[i][1] > 2 || getnr[i][2] > 2) {
        res |= 2;
      }
      if (getnr[i][0] < 2 || getnr[i][1] < 2 || getnr[i][2] < 2) {
        res |= 4;
      }
    }
    return res;
  }

  /**
   * Grows the set of triangles that rightp sees, starting from structri, and leaves in eds the
   * closed loop of horizon edges for the new fan. Each absorbed triangle's slot goes to remove,
   * its candidate points are merged into structri, and a tetrahedron to rightp adds to the
   * returned volume and, unless the flag is set, to the tets parameter, which hides the field.
   */
  public double expandTriangle(Vector eds, Vector remove, Vector tets, xTri structri, int rightp, boolean dontcollecttets) {

    remove.add(new Integer(structri.trindex)); // erster zu schluckender Triangle ist der aufgrund der Rechtsouterm., oder. betrachtete
    // Marked as absorbed so that the scan below skips edges leading back into it.
    structri.indrightmost = -3;
    // Swapping the first two corners does not change the amount, because xTet.getVolume returns an
    // absolute value.
    xTet lastTet = new xTet(structri.ind2, structri.ind1, structri.ind3, rightp);
    double volume = lastTet.getVolume();
    if (!dontcollecttets) {
      tets.add(lastTet);
    }

    for (int li = 0; li < 3; ++li) { // fuege 3 Kanten vorlaeufig zur Kantenliste hinzu
      // Edge li is the one opposite corner li, running ind2->ind3, ind3->ind1, ind1->ind2, so the
      // three form a loop in winding order.
      eds.add(new xEdg(structri, li));
    }

    boolean gefunden = false;
    // Each pass walks eds until one absorption happens, then starts over because eds has changed;
    // the loop ends after a pass with none.
    while (!gefunden) {
      gefunden = true;
      for (int li = 0; gefunden && li < eds.size(); ++li) {
        xEdg edg = (xEdg) eds.get(li);
        if (edg.isborder) {
          continue;
        }
        xTri alttri = edg.tri.getneigh(edg.eind);
        // Triangles already absorbed in this expansion are skipped, so the region never takes a
        // triangle twice.
        if (alttri.indrightmost <= -3) {
          continue;
        }
        // A result of 1 means rightp is on the side that gets absorbed; any other result makes
        // this edge a permanent part of the horizon.
        if (pnts[rightp].rechtsArea(pnts[alttri.ind1], pnts[alttri.ind2], pnts[alttri.ind3], ERRWO) == 1) {
          int pp = alttri.findPopp(edg);
          // The neighbour is absorbed only if its shared edge, from corner pp+1 to pp+2, is longer
          // than MINVERH times its edge from pp to pp+1. Example: a shared edge of 0.001 against
          // 10 gives 0.0001, below 0.00025, so the triangle stays and the edge is neither absorbed
          // nor marked.
          if ((pnts[alttri.getpnt((pp + 2) % 3)].sub(pnts[alttri.getpnt((pp + 1) % 3)])).len()
                  / (pnts[alttri.getpnt((pp + 1) % 3)].sub(pnts[alttri.getpnt(pp)])).len() > MINVERH) {
            gefunden = false;
            // The shared edge is replaced by the neighbour's other two edges in loop order, first
            // pp+2->pp then pp->pp+1, so eds stays a closed path: an edge b->a in eds whose
            // neighbour has opposite corner c becomes b->c, c->a.
            eds.set(li, new xEdg(alttri, (pp + 2) % 3));
            eds.add(li, new xEdg(alttri, (pp + 1) % 3));
            remove.add(new Integer(alttri.trindex));
            // Merged without a side test; the fan triangles built from structri.rechtsind filter
            // the list again against their own sides.
            structri.addRechtsAreaPlain(alttri.rechtsind);
            alttri.indrightmost = -3;
            lastTet = new xTet(alttri.ind2, alttri.ind1, alttri.ind3, rightp);
            volume += lastTet.getVolume();
            if (!dontcollecttets) {
              tets.add(lastTet);
            }
          }
        } else {
          edg.isborder = true;
        }
      }
    }
    // A horizon loop can hold an edge directly followed by its reverse, as in x->a, a->b, b->a,
    // a->y. Such pairs are removed and the scan steps back to the edge before them, leaving x->a,
    // a->y; the loop runs as many steps as eds had edges at the start.
    int rsize = eds.size();

    int[] edgi = ((xEdg) eds.get(0)).getPntInd();
    for (int li = 1; rsize > 0; --rsize) {
      int[] edgi2 = ((xEdg) eds.get(li)).getPntInd();
      if (edgi[0] == edgi2[1] && edgi[1] == edgi2[0]) {
        int ll = (li + eds.size() - 1) % eds.size();
        eds.removeElementAt(ll);
        // After the first removal the later edge has moved into slot ll, or to slot 0 when ll was
        // the last slot, hence the modulo.
        eds.removeElementAt(ll = ll % eds.size());
        li = (ll + eds.size() - 1) % eds.size();
        edgi = ((xEdg) eds.get(li)).getPntInd();
      } else {
        edgi = edgi2;
      }
      li = (li + 1) % eds.size();
    }

    return volume;
  }

  /**
   * Sort key of three doubles compared in order, carrying the original position ii; getInds sorts
   * by (x, y, z), fillTet by (z, y, x).
   */
  private static class xSort implements Comparable {
    private double d1;
    private double d2;
    private double d3;
    private int ii;

    public xSort(double M1, double M2, double M3, int ii) {
      this.d1 = M1;
      this.d2 = M2;
      this.d3 = M3;
      this.ii = ii;
    }

    public String toString() {
      return "" + d1 + ", " + d2 + ", " + d3 + ", " + ii;
    }

    /**
     * Lexicographic: d2 decides only when d1 values are equal, d3 only when both are.
     */
    public int compareTo(Object o) {
      xSort x = (xSort) o;
      if (d1 > x.d1) {
        return 1;
      } else if (d1 < x.d1) {
        return -1;
      } else if (d2 > x.d2) {
        return 1;
      } else if (d2 < x.d2) {
        return -1;
      } else if (d3 > x.d3) {
        return 1;
      } else if (d3 < x.d3) {
        return -1;
      }
      return 0;
    }
  }

  /**
   * One edge of a triangle, given by tri and the corner slot eind opposite it; its endpoints
   * follow the triangle's winding. It is an inner class because toString reads the outer pnts.
   */
  private class xEdg {
    private xTri tri;
    private int eind; // Punkt, gegenueber der Kante
    /**
     * Set by expandTriangle once the triangle across this edge is found not visible; such edges
     * are skipped in later passes.
     */
    private boolean isborder;

    public xEdg(xTri alttri, int eind) {
      this.tri = alttri;
      this.eind = eind;
      isborder = false;
    }

    /**
     * Endpoint i (0 or 1): eind 0 gives ind2 then ind3, eind 1 gives ind3 then ind1, eind 2 gives
     * ind1 then ind2; anything else gives -1.
     */
    public int get(int i) {
      if (eind == 0) {
        if (i == 0) {
          return tri.ind2;
        } else if (i == 1) {
          return tri.ind3;
        } else {
          return -1;
        }
      } else if (eind == 1) {
        if (i == 0) {
          return tri.ind3;
        } else if (i == 1) {
          return tri.ind1;
        } else {
          return -1;
        }
      } else if (eind == 2) {
        if (i == 0) {
          return tri.ind1;
        } else if (i == 1) {
          return tri.ind2;
        } else {
          return -1;
        }
      }
      return -1;
    }

    /**
     * Both endpoints in the same order as get; null for an eind outside 0 to 2.
     */
    public int[] getPntInd() {
      int[] res = new int[2];
      if (eind == 0) {
        res[0] = tri.ind2;
        res[1] = tri.ind3;
      } else if (eind == 1) {
        res[0] = tri.ind3;
        res[1] = tri.ind1;
      } else if (eind == 2) {
        res[0] = tri.ind1;
        res[1] = tri.ind2;
      } else {
        return null;
      }
      return res;
    }

    public int getPopp() { // Punkt gegenueber der Kante
      return tri.getpnt(eind);
    }

    public String toString() {
      if (eind == 0) {
        return "" + pnts[tri.ind2] + "-->" + pnts[tri.ind3];
      } else if (eind == 1) {
        return "" + pnts[tri.ind3] + "-->" + pnts[tri.ind1];
      } else if (eind == 2) {
        return "" + pnts[tri.ind1] + "-->" + pnts[tri.ind2];
      }
      return "";
    }

    public String itoString() {
      if (eind == 0) {
        return "" + tri.ind2 + "-->" + tri.ind3;
      } else if (eind == 1) {
        return "" + tri.ind3 + "-->" + tri.ind1;
      } else if (eind == 2) {
        return "" + tri.ind1 + "-->" + tri.ind2;
      }
      return "";
    }
  }

  /**
   * Hull triangle with corner indices, links to its three neighbours, its slot in tris and, for
   * triangles made by calculate, the indices of points that may still lie outside it. It is an
   * inner class because it reads the outer pnts and onhull.
   */
  private class xTri {
    private int ind1;
    private int ind2;
    private int ind3;
    /**
     * ne23 lies across edge ind2-ind3, ne31 across ind3-ind1, ne12 across ind1-ind2; getneigh and
     * setneigh index them 0, 1, 2, matching xEdg.eind.
     */
    private xTri ne23;
    private xTri ne31;
    private xTri ne12;
    /**
     * Slot of this triangle in tris; -1 until the code placing it sets it.
     */
    private int trindex;
    private int indrightmost; // -1 = kein Punkt gefunden; -2 = noch gar nicht ueberprueft; -3 = bereits geschluckt
    /**
     * Candidate point indices, sorted and distinct; null for triangles built without a list.
     */
    private int[] rechtsind;

    public xTri(int ind1, int ind2, int ind3) {
      this.ind1 = ind1;
      this.ind2 = ind2;
      this.ind3 = ind3;
      ne23 = null;
      ne31 = null;
      ne12 = null;
      trindex = -1;
      indrightmost = -2;
      rechtsind = null;
    }

    public xTri(int ind1, int ind2, int ind3, int[] rechtsind) {
      this.ind1 = ind1;
      this.ind2 = ind2;
      this.ind3 = ind3;
      ne23 = null;
      ne31 = null;
      ne12 = null;
      trindex = -1;
      indrightmost = -2;
      // calcRechtsAreaTest reads onhull, so calculate must have allocated it before such a
      // triangle is built.
      calcRechtsAreaTest(rechtsind);
    }

    public xTri(int ind1, int ind2, int ind3, xTri M23, xTri M31, xTri M12) {
      this.ind1 = ind1;
      this.ind2 = ind2;
      this.ind3 = ind3;
      ne23 = M23;
      ne31 = M31;
      ne12 = M12;
      trindex = -1;
      indrightmost = -2;
      rechtsind = null;
    }

    public xTri(int ind1, int ind2, int ind3, xTri M23, xTri M31, xTri M12, int[] rechtsind) {
      this.ind1 = ind1;
      this.ind2 = ind2;
      this.ind3 = ind3;
      ne23 = M23;
      ne31 = M31;
      ne12 = M12;
      trindex = -1;
      indrightmost = -2;
      calcRechtsAreaTest(rechtsind);
    }

    public int getpnt(int i) {
      switch (i) {
        case 0:
          return ind1;
        case 1:
          return ind2;
        case 2:
          return ind3;
        default:
          return -1;
      }
    }

    public xTri getneigh(int i) {
      switch (i) {
        case 0:
          return ne23;
        case 1:
          return ne31;
        case 2:
          return ne12;
        default:
          return null;
      }
    }

    public void setneigh(int i, xTri M) {
      switch (i) {
        case 0:
          ne23 = M;
          break;
        case 1:
          ne31 = M;
          break;
        case 2:
          ne12 = M;
          break;
      }
    }

    public void setneigh(xTri M23, xTri M31, xTri M12) {
      ne23 = M23;
      ne31 = M31;
      ne12 = M12;
    }

    public double[] len() {
      double[] m = new double[3];
      m[0] = pnts[this.ind1].sub(pnts[this.ind2]).len();
      m[1] = pnts[this.ind2].sub(pnts[this.ind3]).len();
      m[2] = pnts[this.ind3].sub(pnts[this.ind1]).len();
      return m;
    }

    public int findPopp(xEdg edg) { // gibt denjenigen der 3 Punkte des Triangles zurück, welcher bei der Kante nicht auftritt
      // The edge may be given in either direction; -1 when it is not an edge of this triangle.
      int p1 = edg.get(0);
      int p2 = edg.get(1);
      if ((p1 == ind2 && p2 == ind3) || (p1 == ind3 && p2 == ind2)) {
        return 0;
      } else if ((p1 == ind3 && p2 == ind1) || (p1 == ind1 && p2 == ind3)) {
        return 1;
      } else if ((p1 == ind1 && p2 == ind2) || (p1 == ind2 && p2 == ind1)) {
        return 2;
      }
      return -1;
    }

    public int findAdjacent(xTri adj) { // liefert 1, 2 bzw. 4, wenn 'adj' ueber ne23, ne31 bzw. ne12 auf dieses Dreieck zeigt, sonst -1
      if (adj.ne23 == this) {
        return 1;
      } else if (adj.ne31 == this) {
        return 2;
      } else if (adj.ne12 == this) {
        return 4;
      }
      return -1;
    }

    public void setAdjacent(xTri adj, xTri now) { // setzt das neighbor von 'adj', das auf 'tri' (this) zurückzeigt, auf 'now'
      // If adj has no link back to this triangle, its ne23 is cleared instead.
      if (adj.ne23 == this) {
        adj.ne23 = now;
      } else if (adj.ne31 == this) {
        adj.ne31 = now;
      } else if (adj.ne12 == this) {
        adj.ne12 = now;
      } else {
        adj.ne23 = null;
      }
    }

    /**
     * Picks the non-hull candidate with the largest absolute distArea, drops it only when
     * rechtsArea gives -2, and caches the answer in indrightmost as getRightmost does.
     */
    public int OLDgetRightmost() { //  gibt einen Punktindex zurueck, der am weitesten rechts liegt
      if (indrightmost > -2) {
        if (indrightmost >= 0 && onhull[indrightmost]) {
          return -1;
        } else {
          return indrightmost;
        }
      }

      int retpos = -1;
      double maxdis = -1.0E38;
      for (int i = 0; i < rechtsind.length; ++i) {
        if (onhull[rechtsind[i]]) {
          continue;
        }
        double testdis = pnts[rechtsind[i]].distArea(pnts[ind1], pnts[ind2], pnts[ind3]);
        if (Math.abs(testdis) > maxdis) {
          retpos = rechtsind[i];
          maxdis = Math.abs(testdis);
        }
      }
      if (retpos >= 0 && pnts[retpos].rechtsArea(pnts[ind1], pnts[ind2], pnts[ind3], ERRWO) == -2) {
        retpos = -1;
      }
      indrightmost = retpos;
      return retpos;
    }

    public int getRightmost() { //  gibt einen Punktindex zurueck, der am weitesten rechts liegt
      int[] verh = new int[1];
      // A value above -2 is a cached answer: a cached point that has since joined the hull turns
      // into -1, anything else is returned as is.
      if (indrightmost > -2) {
        if (indrightmost >= 0 && onhull[indrightmost]) {
          return -1;
        } else {
          return indrightmost;
        }
      }

      int retpos = -1;
      double maxdis = -1.0E38;
      int rght = 0; // 1: rechts von BC, 2: rechts von CA, 4: rechts von AB
      // The candidate with the largest absolute distArea wins, and the flag distArea put in verh
      // for it is kept in rght.
      for (int i = 0; i < rechtsind.length; ++i) {
        if (onhull[rechtsind[i]]) {
          continue;
        }
        int r1 = 0;
        double testdis = pnts[rechtsind[i]].distArea(pnts[ind1], pnts[ind2], pnts[ind3], verh, 0);
        r1 = verh[0];
        if (Math.abs(testdis) > maxdis) {
          retpos = rechtsind[i];
          maxdis = Math.abs(testdis);
          rght = r1;
        }
      }

      // A flag of 0, of 8 or more, or a distance of 100000 or more keeps the chosen point
      // directly. For flags 1 to 7 the point stands only if a neighbour across a flagged edge also
      // places it beyond the edge they share; a neighbour flag of 0 or 8 and above rejects it at
      // once. Example: rght = 1 with ne23 linking back through its ne31 (findAdjacent 2): a
      // neighbour flag of 2 accepts, 4 leads to -1.
      if (retpos >= 0 && rght != 0 && rght < 8 && maxdis < 100000.) {
        if ((rght & 1) > 0) {
          pnts[retpos].distArea(pnts[ne23.ind1], pnts[ne23.ind2], pnts[ne23.ind3], verh, 0);
          if (verh[0] == 0 || verh[0] >= 8) {
            retpos = -1;
            indrightmost = retpos;
            return retpos;
          }
          if ((verh[0] & findAdjacent(ne23)) > 0) {
            indrightmost = retpos;
            return retpos;
          }
        }

        if ((rght & 2) > 0) {
          pnts[retpos].distArea(pnts[ne31.ind1], pnts[ne31.ind2], pnts[ne31.ind3], verh, 0);
          if (verh[0] == 0 || verh[0] >= 8) {
            retpos = -1;
            indrightmost = retpos;
            return retpos;
          }
          if ((verh[0] & findAdjacent(ne31)) > 0) {
            indrightmost = retpos;
            return retpos;
          }
        }

        if ((rght & 4) > 0) {
          pnts[retpos].distArea(pnts[ne12.ind1], pnts[ne12.ind2], pnts[ne12.ind3], verh, 0);
          if (verh[0] == 0 || verh[0] >= 8) {
            retpos = -1;
            indrightmost = retpos;
            return retpos;
          }
          if ((verh[0] & findAdjacent(ne12)) > 0) {
            indrightmost = retpos;
            return retpos;
          }
        }

        retpos = -1;
      }
      indrightmost = retpos;
      return retpos;
    }

    /**
     * Keeps the distinct indices for which rechtsArea against this triangle is anything but -1 and
     * that are not on the hull yet.
     */
    private void calcRechtsAreaTest(int[] inds) {
      inds = throwOutTwice(inds);

      int[] liste = new int[inds.length];
      int cnt = 0;
      for (int i = 0; i < inds.length; ++i) {
        if (pnts[inds[i]].rechtsArea(pnts[ind1], pnts[ind2], pnts[ind3], ERRWO) != -1 && !onhull[inds[i]]) {
          liste[cnt++] = inds[i];
        }
      }
      rechtsind = new int[cnt];
      System.arraycopy(liste, 0, rechtsind, 0, cnt);
    }

    /**
     * Same filter as calcRechtsAreaTest, but the result is added to the existing list, which must
     * not be null, and the union is deduplicated.
     */
    private void addRechtsAreaTest(int[] inds) {
      inds = throwOutTwice(inds);

      int[] liste = new int[inds.length];
      int cnt = 0;
      for (int i = 0; i < inds.length; ++i) {
        if (pnts[inds[i]].rechtsArea(pnts[ind1], pnts[ind2], pnts[ind3], ERRWO) != -1 && !onhull[inds[i]]) {
          liste[cnt++] = inds[i];
        }
      }
      int[] res = new int[rechtsind.length + cnt];
      System.arraycopy(rechtsind, 0, res, 0, rechtsind.length);
      System.arraycopy(liste, 0, res, rechtsind.length, cnt);
      rechtsind = throwOutTwice(res);
    }

    /**
     * Merges without any side test.
     */
    private void addRechtsAreaPlain(int[] inds) {
      int[] res = new int[rechtsind.length + inds.length];
      System.arraycopy(rechtsind, 0, res, 0, rechtsind.length);
      System.arraycopy(inds, 0, res, rechtsind.length, inds.length);
      rechtsind = throwOutTwice(res);
    }

    /**
     * Sorts arr itself in place, so a caller's array such as ii in calculate comes back sorted by
     * index; returns a new array of distinct values, e.g. {3,1,3,2} gives {1,2,3}. An empty array
     * is returned unchanged.
     */
    private int[] throwOutTwice(int[] arr) {
      if (arr.length == 0) {
        return arr;
      }
      Arrays.sort(arr);
      int[] liste = new int[arr.length];
      liste[0] = arr[0];
      int cnt = 0;
      for (int i = 0; i < arr.length; ++i) {
        if (arr[i] != liste[cnt]) {
          liste[++cnt] = arr[i];
        }
      }
      ++cnt;
      int[] res = new int[cnt];
      System.arraycopy(liste, 0, res, 0, cnt);
      return res;
    }

    public String toString() {
      return "" + pnts[ind1] + " -- " + pnts[ind2] + " -- " + pnts[ind3];
    }

    public String itoString() {
      return "" + ind1 + " -- " + ind2 + " -- " + ind3;
    }
  }

  /**
   * Tetrahedron as four point indices into the outer pnts.
   */
  private class xTet {
    private int ind1;
    private int ind2;
    private int ind3;
    private int ind4;

    public xTet(int M1, int M2, int M3, int M4) {
      ind1 = M1;
      ind2 = M2;
      ind3 = M3;
      ind4 = M4;
    }

    public double getVolume() {
      // spatPr of the three edge vectors from corner 4, divided by 6; the absolute value makes the
      // corner order irrelevant.
      double res = xPoint3D.spatPr(pnts[ind1].sub(pnts[ind4]), pnts[ind2].sub(pnts[ind4]), pnts[ind3].sub(pnts[ind4])) / 6;
      return Math.abs(res);
    }

    public String toString() {
      return "" + pnts[ind1] + " -- " + pnts[ind2] + " -- " + pnts[ind3] + " -- " + pnts[ind4];
    }

    /**
     * Delegates to insideTetraeder; the hull's inout treats 1 as inside and 0 as a boundary hit.
     */
    public int inout(xPoint3D p) {
      return p.insideTetraeder(pnts[ind1], pnts[ind2], pnts[ind3], pnts[ind4]);
    }
  }

  /**
   * Turns every voxel with thr1 <= value <= thr2 into a point, hulls the points with xQuickHull
   * and rasterises each of its tetrahedra into a mask that is 255 inside and 0 elsewhere. img
   * itself is modified, as voxels outside the range are set to 0; the result is null when no voxel
   * is in range.
   */
  public static int[][] hullFromImage(int iw, int ih, int is, int[][] img, int thr1, int thr2, boolean verbose, boolean disp) {
    if (verbose) {
      System.out.println("generate points by thresholding");
    }
    int li;
    Vector pts = new Vector();
    for (int i = 0; i < img.length; ++i) {
      for (int i2 = 0; i2 < img[i].length; ++i2) {
        if (thr1 <= img[i][i2] && img[i][i2] <= thr2) {
          // The flat in-slice index splits into x = i2 % iw and y = i2 / iw, with the slice as z;
          // e.g. iw = 256 and i2 = 513 give x = 1, y = 2.
          pts.add(new xPoint3D(i2 % iw, i2 / iw, i));
        } else {
          img[i][i2] = 0;
        }
      }
    }
    if (disp) {
      xDisplay.DispVol(iw, ih, 1024, 1024, 2, img, "thresholded volume", true, 2);
    }
    if (pts.size() == 0) {
      return (int[][]) null;
    }

    xPoint3D[] pnts = new xPoint3D[pts.size()];
    for (int i = 0; i < pts.size(); ++i) {
      pnts[i] = (xPoint3D) pts.get(i);
    }
    if (verbose) {
      System.out.println("quick hull with all points and get triangles");
    }
    xQuickHull xh = new xQuickHull(pnts); //Mit ganzen Punkten
    if (verbose) {
      System.out.println("calculate...");
    }
    xh.calculate();
    if (verbose) {
      System.out.println("get tetraeders");
    }
    int[][] tets = xh.getTetraeders();
    if (verbose) {
      System.out.println("rastering: convert triangles to mask");
    }
    // The mask has the shape of img, one row per slice.
    int[][] res = new int[img.length][img[0].length];

    for (int itet = 0; itet < tets.length; ++itet) {
      double[][] tetarr = new double[4][3];
      for (int itetcnt = 0; itetcnt < 4; ++itetcnt) {
        tetarr[itetcnt][0] = pnts[tets[itet][itetcnt]].x;
        tetarr[itetcnt][1] = pnts[tets[itet][itetcnt]].y;
        tetarr[itetcnt][2] = pnts[tets[itet][itetcnt]].z;
      }

      int[][] fill = xQuickHull.fillTet(iw, ih, is, tetarr, null);

      for (li = 0; li < fill.length; ++li) {
        // Each entry holds a flat in-slice index at 0 and a slice index at 1; voxels covered by
        // several tetrahedra are simply set again.
        res[fill[li][1]][fill[li][0]] = 255;
      }
    }
    return res;
  }

  /**
   * Fills a tetraeder given by its corner points.
   * @param iw int
   * @param ih int
   * @param is int
   * @param corn double[][]: corner points
   * @return int[][]: filled tetraeder: {{xy, z},...}
   */
  public static int[][] fillTet(int iw, int ih, int is, double[][] corn) {

    // Floored and ceiled y and z bounds of the corners give the scan lines to test.
    int miy = (int) Math.floor(corn[0][1]);
    int may = (int) Math.ceil(corn[0][1]);
    int miz = (int) Math.floor(corn[0][2]);
    int maz = (int) Math.ceil(corn[0][2]);

    for (int i = 0; i < corn.length; ++i) {
      miy = (int) Math.floor(corn[i][1]) < miy ? (int) Math.floor(corn[i][1]) : miy;
      may = (int) Math.ceil(corn[i][1]) > may ? (int) Math.ceil(corn[i][1]) : may;
      miz = (int) Math.floor(corn[i][2]) < miz ? (int) Math.floor(corn[i][2]) : miz;
      maz = (int) Math.ceil(corn[i][2]) > maz ? (int) Math.ceil(corn[i][2]) : maz;
    }

    Vector fill = new Vector();
    xPoint3D orig;
    xPoint3D sten;
    xPoint3D gart;
    xPoint3D dir1;
    xPoint3D dir2;

    // Taking three consecutive corners of four cyclically gives the faces (0,1,2), (1,2,3),
    // (2,3,0) and (3,0,1), i.e. all four faces.
    for (int i = 0; i < corn.length; ++i) {
      int i2 = (i + 1) % corn.length;
      int i3 = (i + 2) % corn.length;
      // Faces are shifted half a voxel in y and z relative to the integer scan lines.
      orig = new xPoint3D(corn[i][0], corn[i][1] + 0.5, corn[i][2] + 0.5);
      dir1 = new xPoint3D(corn[i2][0], corn[i2][1] + 0.5, corn[i2][2] + 0.5);
      dir2 = new xPoint3D(corn[i3][0], corn[i3][1] + 0.5, corn[i3][2] + 0.5);

      for (int z = miz; z <= maz; ++z) {
        for (int y = miy; y <= may; ++y) {
          // Each scan line runs along x from 0 to iw - 1 at fixed y and z; a hit on the face,
          // signalled by obj[1] >= 0, is kept with its coordinates.
          sten = new xPoint3D(0.0, y, z);
          gart = new xPoint3D(iw - 1, y, z);

          Object[] obj = xPoint3D.nlineTriangleHit(sten, gart, orig, dir1, dir2, 1e-10);
          xPoint3D cut = (xPoint3D) obj[0];
          if ((Integer) obj[1] >= 0) {
            fill.add(new double[]{cut.x, cut.y, cut.z});
          }

        }
      }
    }

    xSort[] xs = new xSort[fill.size()];
    for (int i = 0; i < fill.size(); ++i) {
      double[] p = (double[]) fill.get(i);
      // Keys are (z, y, x), so after sorting the hits of one scan line sit together, ordered by x.
      xs[i] = new xSort(p[2], p[1], p[0], i);
    }
    Arrays.sort(xs);

    double[][] fil = new double[xs.length][3];
    for (int i = 0; i < xs.length; ++i) {
      fil[i][0] = xs[i].d3;
      fil[i][1] = xs[i].d2;
      fil[i][2] = xs[i].d1;
    }

    double y;
    double z;

    double[][] fil2 = new double[xs.length][3];

    int cnt2 = 0;
    int i = 0;

    // pro (y, z) nur den ersten und letzten Schnittpunkt behalten:
    while (i < xs.length) {
      // A scan line with a single hit yields that point as both first and last, filling one voxel.
      int yzst = i;
      y = fil[i][1];
      z = fil[i++][2];
      while (i < xs.length && fil[i][1] == y && fil[i][2] == z) {
        ++i;
      }
      int yzend = i - 1;

      fil2[cnt2][0] = fil[yzst][0];
      fil2[cnt2][1] = fil[yzst][1];
      fil2[cnt2++][2] = fil[yzst][2];

      fil2[cnt2][0] = fil[yzend][0];
      fil2[cnt2][1] = fil[yzend][1];
      fil2[cnt2++][2] = fil[yzend][2];
    }

    double[][] fil3 = new double[cnt2][];
    System.arraycopy(fil2, 0, fil3, 0, cnt2);

    int ellen = 0;
    for (i = 0; i < fil3.length; i += 2) {
      if (fil3[i][1] != fil3[i + 1][1] || fil3[i][2] != fil3[i + 1][2]) {
        throw new IllegalArgumentException("xQuickHull3D.fillTet: corrupt yz-table at " + fil3[i][1] + ", " + fil3[i][2]);
      }

      // Each pair fills its rounded x span inclusively. Example: hits at x = 2.4 and 5.6 on y = 3,
      // z = 1 with iw = 10 round to 2 and 6 and give five entries, flat indices 32 to 36 in slice
      // 1.
      ellen += (int) Math.round(fil3[i + 1][0])-(int) Math.round(fil3[i][0])+1;
    }
    int[][] res = new int[ellen][2];
    ellen = 0;
    for (i = 0; i < fil3.length; i += 2) {
      int xbi = (int) Math.round(fil3[i][0]);
      int xei = (int) Math.round(fil3[i + 1][0]);
      for (int xi = xbi; xi <= xei; ++xi) {
        // Entries use the {x + y * iw, z} form of the javadoc.
        res[ellen][0] = xi + (int) Math.round(fil3[i][1]) * iw;
        res[ellen++][1] = (int) Math.round(fil3[i][2]);
      }
    }
    return res;

  }

  // reicht gepruefte Ausnahmen ungeprueft weiter
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable, checked or not, propagates
    // as is; the method never returns, and its RuntimeException return type lets callers write
    // throw rethrow(t).
    throw (T) thrown;
  }

}
