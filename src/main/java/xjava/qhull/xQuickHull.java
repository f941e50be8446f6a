package xjava.qhull;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.file.xImageVolIO;
import xjava.morph.xMorphOps;
import xjava.pointxd.xPoint2D;
import xjava.pointxd.xPoint3D;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xProcess;

/**
 * <pre>
 * QuickHull
 * Wrapper um die externen QHULL-Programme (qconvex, qdelaunay) fuer
 * konvexes Hull, Triangulation und Volumen einer Punktwolke.
 * 
 * + + + + + + + + + + + + + + + + + + + +
 * PACKAGE
 *  ++ vindat          (Vector)  = Datenvektor
 * PUBLIC
 *  +  dim             (int)   = Dimension
 *  +  anzpnt          (int)   = Anzahl Punkte
 *  +  pnts            (double[][])   = Punkte
 *  +  anzfcs          (int)   = Anzahl Facetten
 *  +  facs            (int[][])   = Facetten
 *  +  anztts          (int)   = Anzahl Tetraeder
 *  +  tets            (int[][])   = Tetraeder
 *  +  volume          (double) = Volumen
 *  +  area            (double) = Flaecheninhalt
 * 
 * + + + + + + + + + + + + + + + + + + + +
 * + konstruktor   + Konstruiert QuickHull Objekt aus doublefeld mit Punktdaten
 * + konstruktor   + Konstruiert QuickHull Objekt aus 2D- bzw. 3D-Punkten
 * + getPnts       + liefert Punkte
 * + setPnts       + Initiiert Punkte der Punktwolke
 * + inout         + prueft ob der uebergebene Punkt p im Hull liegt
 * + getHull       + liefert Facetten (triangulierte Oberflaeche des
 *                   konvexen Hulls)
 * + getTetraeders + liefert Tetraeder (Triangulation der Punktwolke)
 * + getVolume     + Liefert das Volumen
 * + getArea       + Liefert den Flaecheninhalt
 * + calculate     + Rechnet das konvexe Hull und die Triangulation der Punktwolke
 * + calcHull      + Initiiert Hull
 * + calcTria      + Initiiert Triangulation
 * + calcVolume    + Rechnet mittels QHULL Volumen und Flaecheninhalt
 * 
 * + + + + + + + + + + + + + + + + + + + +
 * 
 * </pre>
 * 
 */
public class xQuickHull
{
  ////////////////+++ konstantenteil +++////////////////
  // setzen der Startwerte
  private static final boolean DEBUG = false;
  /**
   * Commands run through sh -c with the QHULL programs under $XDATA. Backslashes become slashes so
   * the path works in the shell. The closing quote is COME.
   */
  public static final String COMA = "sh -c \'" +
                                    xEnv.getEnv("XDATA").replace('\\', '/') +
                                    "/qhull/qhull2002.1/";
  public static final String COME = "\'";

  // QHULL commands
  public static final String OPT1 = "qconvex Qt i";
  public static final String OPT2 = "qconvex FA";
  public static final String OPT3 = "qdelaunay Qt i";

  // retry option
  public static final String COPT = " Qz";

  // QbB - scale input to [-0.5,+0.5]^3
  public static final String NOPT = " QbB";

  // Q12 - allow wide merges (newer qhull refuses them without it)
  public static final String WOPT = " Q12";

  //////////////////+++ Variablenteil +++////////////////

  /** Punktdimension */
  public int dim;

  /** Anzahl Punkte */
  public int anzpnt;

  /** Punkte */
  public double[][] pnts;

  /** Anzahl Facetten */
  public int anzfcs;

  /** Facetten */
  public int[][] facs;

  /** Anzahl Simplizes */
  public int anztts;

  /** Simplizes */
  public int[][] tets;

  /** Volumen */
  public double volume;

  /** Flaecheninhalt */
  public double area;

  /** Datenvektor fuer Inputdaten */
  Vector vindat;

  /**
   * calculates a quickhull mask from a thresholded image volume.
   * <br>
   * -i folder of the input image volume, -o output path, -p preamble of the output image name,
   * -t [lower] upper threshold (default 0, 127), -d display images, -v verbose
   */
  public static void main(String[] argv) {
    String infil  = null;
    String outfil = null;
    String prefix = "x";
    int[] thrsh = new int [] { 0, 127 };
    boolean argD = false;
    boolean argV = false;

    // args-call simulation
    if (argv.length == 0)
      argv = new String [] { "-u" };

    // get arguments
    Object[] outlist = xArgs.getArgs(argv, "xjava.qhull.xQuickHull", "Quick hull 3D of image voxels",
      (new xArgs ())
      .put("-i  < file>", 's', "Folder containing image volume for 3D evaluation.  (Default: '" + infil + "')")  //0
      .put("-o  <path>", 's', "Path for output volume.  (Default: '" + outfil + "')")  //
      .put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '" + prefix + "')")  //
      .put("-t  <[lthres] uthres>", 'i', "Thresholds for masking image.  (Default: '" + thrsh[0] + ", " + thrsh[1] + "')", 2)  //
      .put("-d", 'b', "Display images?  (Default: '" + argD + "')")  //
      .put("-v", 'b', "Verbose?  (Default: " + argV + ")")    //
      );
    int idx = 0;

    // args values
    if (outlist[idx++] != null) infil = (String) outlist[idx - 1]; // 0 -i  : infile
    if (outlist[idx++] != null) outfil = (String) outlist[idx - 1]; // 1 -o  : outfile
    if (outlist[idx++] != null) prefix = (String) outlist[idx - 1]; // 2 -p  : preamble
    if (outlist[idx++] != null) { int[] targ = (int[]) outlist[idx - 1]; // 3 -t  : thresholds
      if (targ.length == 1) thrsh[1] = targ[0];
      else if (targ.length > 1) { thrsh[0] = targ[0]; thrsh[1] = targ[1]; }
    }
    // A flag that is present toggles the default false, so it turns on.
    if (outlist[idx++] != null) argD = !argD; // 4 -d  : display
    if (outlist[idx++] != null) argV = !argV; // 5 -v  : verbose

    if (argV) System.out.println("read image volume");
    Object[] dimg3 = xImageVolIO.nreadVol(infil, 'i', false);
    // Entries 0 to 3 of the volume read are width, height, depth and pixel rows. Longer results
    // also hold voxel sizes at 4 to 6 and move the type fields to 10 and 11.
    int width = ((Integer) dimg3[0]).intValue(), height = ((Integer) dimg3[1]).intValue(), depth = ((Integer) dimg3[2]).intValue();
    int[][] img = (int[][]) dimg3[3];
    double dx = 1, dy = 1, dz = 1;
    int itype = 8;
    int cond = 1;

    // check for voxel size
    if (dimg3.length > 9) { // read image with voxel size in dx, dy, dz
      dx = ((Double) dimg3[4]).doubleValue();
      dy = ((Double) dimg3[5]).doubleValue();
      dz = ((Double) dimg3[6]).doubleValue();
      itype = ((Integer) dimg3[10]).intValue();
      cond = ((Integer) dimg3[11]).intValue();
    } else { // read image without voxel size
      itype = ((Integer) dimg3[7]).intValue();
      cond = ((Integer) dimg3[8]).intValue();
    }
    // hullFromImage zeroes voxels outside the threshold, so it gets a copy and img stays unchanged
    // for the masked result.
    int[][] imgd = new int [depth][];

    for (int z = 0; z < depth; z++)
      imgd[z] = img[z].clone();

    if (argD) xDisplay.DispVol(width, height, 1024, 1024, 2, imgd, "original volume", false, 2);

    if (argV) System.out.println("threshold image volume, construct convex hull around remaining image points");
    boolean[][] mask = xQuickHull.hullFromImage(width, height, depth, imgd, thrsh[0], thrsh[1], argV, argD);

    if (argD) xDisplay.DispVol(width, height, 1024, 1024, 2, mask, "mask of 3D convex hull", false);

    int[][] imgf = new int [depth][];

    // filter original image by mask
    for (int z = 0; z < depth; z++)
      imgf[z] = img[z].clone();
    // Voxels outside the hull mask are zeroed in a fresh copy of the original.
    for (int z = 0; z < mask.length; z++)
      for (int p = 0; p < mask[z].length; p++)
        if (!mask[z][p]) imgf[z][p] = 0;

    if (argD) xDisplay.DispVol(width, height, 1024, 1024, 2, imgf, "masked image volume", false, 2);

    if (argV) System.out.println("write filtered image volume");
    if (outfil != null) {
      if (argV) System.out.println("write filtered image volume");
      xImageVolIO.writeVol(outfil, prefix, false, itype > 8, imgf, new int [] { width, height, depth }, new double [] { dx, dy, dz });
    }
  }

  ////////////////+++ Konstruktor +++////////////////
  /**
   * konstruktor   + Konstruiert QuickHull Objekt aus doublefeld mit Punktdaten
   */
  public xQuickHull(double[][] dat) {
    setPnts(dat);
  }

  /**
   * Constructs a convex hull from an array of 2D points
   */
  public xQuickHull(xPoint2D[] dat) {
    setPnts(dat);
  }

  /**
   * Constructs a convex hull from an array of 3D points
   */
  public xQuickHull(xPoint3D[] dat) {
    setPnts(dat);
  }

  ////////////////+++ Funktionen +++////////////////
  //--- GETTER ---//
  /**
   * getPnts2D  + liefert Punkte als Array von 2D-Punkten
   */
  public xPoint2D[] getPnts2D() {
    xPoint2D[] p2d = new xPoint2D [pnts.length];

    for (int i = 0; i < pnts.length; i++) {
      p2d[i] = new xPoint2D(pnts[i][0], pnts[i][1]);
    }
    return p2d;
  } //getPnts

  /**
   * getPnts3D  + liefert Punkte als Array von 3D-Punkten
   */
  public xPoint3D[] getPnts3D() {
    xPoint3D[] p3d = new xPoint3D [pnts.length];

    for (int i = 0; i < pnts.length; i++) {
      p3d[i] = new xPoint3D(pnts[i][0], pnts[i][1], pnts[i][2]);
    }
    return p3d;
  } //getPnts

  /**
   * getHull2D  + liefert die Hullpunkte (Eckpunkte der Facetten) in 2D
   */
  public xPoint2D[] getHullPnts2D() {
    // Each facet is taken to hold dim+1 point indices. The indices are sorted so that duplicates
    // sit next to each other, and compaction then leaves cnt distinct indices. If facs is empty,
    // the array has length 0 but cnt still becomes 1, so isHull[0] is then read out of range.
    int[] isHull = new int [(dim + 1) * facs.length];

    for (int i = 0; i < facs.length; i++) {
      for (int j = 0; j <= dim; j++) {
        isHull[j + (dim + 1) * i] = facs[i][j];
      }
    }
    Arrays.sort(isHull);

    // loesche Doppelte
    int cnt = 0;

    for (int i = 1; i < isHull.length; i++) {
      // This is an in-place unique pass: isHull[0..cnt] holds the distinct values seen so far.
      // Example: 1,1,3,3,4 becomes 1,3,4 with cnt = 3 after the increment.
      if (isHull[i] != isHull[cnt]) isHull[++cnt] = isHull[i];
    }
    cnt++;

    xPoint2D[] hp2d = new xPoint2D [cnt];

    for (int i = 0; i < cnt; i++) {
      hp2d[i] = new xPoint2D(pnts[isHull[i]][0], pnts[isHull[i]][1]);
    }
    return hp2d;
  } //getHullPnts2D

  /**
   * getHull3D  + liefert die Hullpunkte (Eckpunkte der Facetten) in 3D
   */
  public xPoint3D[] getHullPnts3D() {
    int[] isHull = new int [(dim + 1) * facs.length];

    for (int i = 0; i < facs.length; i++) {
      for (int j = 0; j <= dim; j++) {
        isHull[j + (dim + 1) * i] = facs[i][j];
      }
    }
    Arrays.sort(isHull);

    // loesche Doppelte
    int cnt = 0;

    for (int i = 1; i < isHull.length; i++) {
      if (isHull[i] != isHull[cnt]) isHull[++cnt] = isHull[i];
    }
    cnt++;

    xPoint3D[] hp3d = new xPoint3D [cnt];

    for (int i = 0; i < cnt; i++) {
      hp3d[i] = new xPoint3D(pnts[isHull[i]][0], pnts[isHull[i]][1], pnts[isHull[i]][2]);
    }
    return hp3d;
  } //getHullPnts3D

  /**
   * getHullPnts  + liefert Hullpunkte
   */
  public double[][] getHullPnts() {
    int[] isHull = new int [(dim + 1) * facs.length];

    for (int i = 0; i < facs.length; i++) {
      for (int j = 0; j <= dim; j++) {
        isHull[j + (dim + 1) * i] = facs[i][j];
      }
    }
    Arrays.sort(isHull);

    // loesche Doppelte
    int cnt = 0;

    for (int i = 1; i < isHull.length; i++) {
      if (isHull[i] != isHull[cnt]) isHull[++cnt] = isHull[i];
    }
    cnt++;

    double[][] hp = new double [cnt][];

    for (int i = 0; i < cnt; i++) {
      // These rows are the same arrays as in pnts, so changing them changes the point cloud.
      hp[i] = pnts[isHull[i]];
    }
    return hp;
  } //getHullPnts

  //--- SETTER ---//
  /**
   * setPnts2D  + Initiiert Punkte der Punktwolke aus 2D-Punkten
   */
  public void setPnts(xPoint2D[] p) {
    pnts = new double [p.length][];

    for (int i = 0; i < p.length; i++) {
      pnts[i] = new double [2];
      pnts[i][0] = p[i].getX();
      pnts[i][1] = p[i].getY();
    }
    // This passes pnts itself, so the array built above becomes the stored array without being
    // copied.
    setPnts(pnts);
  } //setPnts2D

  /**
   * setPnts  + Initiiert Punkte der Punktwolke aus 3D-Punkten
   */
  public void setPnts(xPoint3D[] p) {
    pnts = new double [p.length][];

    for (int i = 0; i < p.length; i++) {
      pnts[i] = new double [3];
      pnts[i][0] = p[i].x;
      pnts[i][1] = p[i].y;
      pnts[i][2] = p[i].z;
    }
    setPnts(pnts);
  } //setPnts

  /**
   * getPnts    + liefert Punkte
   */
  public double[][] getPnts() {
    return pnts;
  } //getPnts

  /**
   * setPnts    + Initiiert Punkte der Punktwolke
   */
  public void setPnts(double[][] p) {
    // Empty input is ignored, and dim, anzpnt, pnts and vindat keep their earlier values. The
    // dimension is taken from the first point alone.
    if (p.length == 0 || p[0].length == 0) return;

    dim = p[0].length;
    anzpnt = p.length;
    pnts = p;
    // The QHULL input text is built once here. Points changed later in pnts are not sent unless
    // setPnts is called again.
    vindat = xQuickHull.providePointInput(pnts);
  } //setPnts

  /**
   * inout      + prueft ob der uebergebene Punkt p im Hull liegt
   * 
   * <pre>
   * Geprueft wird mittels Dreieck-Test fuer alle Simplizes.
   * 
   * 	   1 - im Hull
   * 	   0 - Punkt liegt auf einer Dreieckskante
   * 	  -1 - in keinem Simplex gefunden
   * </pre>
   */
  public int inout(xPoint2D p) {
    // Only a 2D triangulation is accepted, checked on the first simplex. tets must already be set
    // by calcTria.
    if (tets[0].length != 3) {
      throw new IllegalArgumentException("tetraeders must have dimension 2");
    }
    for (int i = 0; i < tets.length; i++) {
      xPoint2D a = (new xPoint2D(pnts[tets[i][0]][0], pnts[tets[i][0]][1]));
      xPoint2D b = (new xPoint2D(pnts[tets[i][1]][0], pnts[tets[i][1]][1]));
      xPoint2D c = (new xPoint2D(pnts[tets[i][2]][0], pnts[tets[i][2]][1]));
      int tres = p.insideTriangle(a, b, c);

      // The first simplex that reports 1 ends the search. A result of 0 (on an edge) falls through
      // to the edge tests below.
      if (tres == 1) //drin, weil in einem Dreieck drinnen liegt
      return 1;
      else if (tres == 0) { //koennte noch drinnen sein
        // The bound reads facs[j].length, so a usable facs is required even in 2D.
        for (int j = 0; j < facs[j].length; j++) {
          // Tests der Dreieckskanten
          int gei;

          // Any edge that reports 0 or -2 from rechtsGerade makes the result 0 for the whole
          // point.
          if ((gei = p.rechtsGerade(a, b)) == 0 || gei == -2) return 0;
          if ((gei = p.rechtsGerade(b, c)) == 0 || gei == -2) return 0;
          if ((gei = p.rechtsGerade(c, a)) == 0 || gei == -2) return 0;
        } //for fuer Gerade
        return 1; //drinnen
      } //if - Dreieckstest
    } // for Tetraederzahl
    return -1; //kein Simplex gefunden
  } //inout zweite Ordnung

  /**
   * inout      + prueft ob der uebergebene Punkt p im Hull liegt
   * Geprueft wird mittels Tetraeder-Test fuer alle Tetraeder.
   * 
   * 	   1 - im Hull
   * 	   0 - Punkt liegt auf einer Tetraederflaeche
   * 	  -1 - in keinem Tetraeder gefunden
   */
  public int inout(xPoint3D p) {
    if (tets[0].length != 4) {
      throw new IllegalArgumentException("tetraeders must have dimension 3");
    }
    for (int i = 0; i < tets.length; i++) {
      xPoint3D a = (new xPoint3D(pnts[tets[i][0]][0], pnts[tets[i][0]][1], pnts[tets[i][0]][2]));
      xPoint3D b = (new xPoint3D(pnts[tets[i][1]][0], pnts[tets[i][1]][1], pnts[tets[i][1]][2]));
      xPoint3D c = (new xPoint3D(pnts[tets[i][2]][0], pnts[tets[i][2]][1], pnts[tets[i][2]][2]));
      xPoint3D d = (new xPoint3D(pnts[tets[i][3]][0], pnts[tets[i][3]][1], pnts[tets[i][3]][2]));
      // Same scheme in 3D: the first tetraeder that reports 1 ends the search, and 0 leads to the
      // four face tests.
      int tres = p.insideTetraeder(a, b, c, d);

      if (tres == 1) //drin, weil in einem Tetraeder drinnen liegt
      return 1;
      else if (tres == 0) { //koennte noch drinnen sein
        for (int j = 0; j < facs[j].length; j++) { // Tests der Tetraederflaechen
          int eot;

          // A point that lies on or inside any face triangle is reported as 0.
          if ((eot = p.insideTriangle(a, b, c)) == 1 || eot == 0) return 0;

          if ((eot = p.insideTriangle(b, c, d)) == 1 || eot == 0) return 0;

          if ((eot = p.insideTriangle(c, d, a)) == 1 || eot == 0) return 0;

          if ((eot = p.insideTriangle(d, a, b)) == 1 || eot == 0) return 0;
        }     //for fuer Ebene
        return 1; //drinnen
      }
    } //for - Tetraedertests
    return -1; //kein Tetraeder gefunden
  } //inout - 3.Ordnung

  /**
   * getHull    + liefert Facetten (triangulierte Oberflaeche des konvexen Hull)
   */
  public int[][] getHull() {
    return facs;
  } //getHull

  /**
   * getTetraeders    + liefert Simplizes (= Tetraeder in 3D und
   * Dreiecke in 2D)
   */
  public int[][] getTetraeders() {
    return tets;
  } //getTetraeders

  /**
   * getVolume      + Liefert das Volumen
   */
  public double getVolume() {
    // A value of 0 or less counts as not yet computed, so a true volume of 0 runs QHULL again on
    // every call.
    if (volume > 0) return volume;
    else calcVolume();

    return volume;
  } //getVolume

  /**
   * getArea       + Liefert den Flaecheninhalt
   */
  public double getArea() {
    // Area is filled by the same QHULL run as volume, so asking for area also refreshes volume.
    if (area > 0) return area;
    else calcVolume();

    return area;
  } //getArea

  /**
   * calculate    + Rechnet das konvexe Hull, Triangulation und Volumen aus
   */
  public void calculate() {
    // The order is free of dependencies, since each step runs QHULL on its own input from vindat.
    // Each step costs at least four seconds of sleep.
    calcHull();
    calcTria();
    calcVolume();
  } //calculate

  /**
   * calcHull    + Initiiert Hull
   * Wrappt auf QHULL.
   */
  public void calcHull() {
    // QuickHull aufrufen
    Vector tmpvout = null;

    Exception qexp = null;
    String[]  ucmd = {
                       COMA + OPT1 + COME, COMA + OPT1 + COPT + COME, COMA + OPT1 +
                       NOPT + COME
                     };
    int dpth = 0;  // Kommando-Iterator

    // The same QHULL call is tried up to three times: plain, then with Qz, then with QbB. It stops
    // at the first run that returns output. A sleep of four seconds follows every attempt,
    // including the one that succeeds.
    while ((tmpvout == null) && dpth < ucmd.length) {
      try {
        tmpvout = xProcess.runProcess(ucmd[dpth++], vindat);
      }catch (IllegalArgumentException iae) {
        qexp = iae;
      }

      try {
        Thread.sleep(4000);
      }catch (InterruptedException e) {
      }
    } //while - retry
    // dpth is at least 1 here, so this prints the command last tried.
    System.out.println("---> " + ucmd[dpth - 1]);

    // If all three attempts fail, facs and anzfcs keep their earlier values, and only the last
    // exception is printed. qexp is null only if runProcess returned null without throwing.
    if (tmpvout == null) {
      System.out.println(qexp.toString());
    } else {
      // aktualisiert facs und anzfcs
      facs   = parseFacetOutput(tmpvout);
      anzfcs = facs.length;
    }                   //if
  }                       //calcHull

  /**
   * calcTria    + Initiiert Triangulation
   * Wrappt auf QHULL.
   */
  public void calcTria() {
    Vector tmpvout = null;

    Exception qexp = null;
    String[]  ucmd = {
                       COMA + OPT3 + COME, COMA + OPT3 + COPT + COME, COMA + OPT3 +
                       NOPT + COME, COMA + OPT3 + WOPT + COME
                     };
    int dpth = 0;

    // This is the retry of calcHull with a fourth step, Q12, using qdelaunay. Its output rows are
    // simplices: triangles with three indices in 2D and tetraeders with four in 3D.
    while ((tmpvout == null) && dpth < ucmd.length) {
      try {
        tmpvout = xProcess.runProcess(ucmd[dpth++], vindat);
      }catch (IllegalArgumentException iae) {
        qexp = iae;
      }

      try {
        Thread.sleep(4000);
      }catch (InterruptedException e) {
      }
    }     //while
    System.out.println("---> " + ucmd[dpth - 1]);

    if (tmpvout == null) {
      System.out.println(qexp.toString());
    } else {
      // aktualisiert tets und anztts
      tets   = parseFacetOutput(tmpvout);
      anztts = tets.length;
    } //if
  } //calcTria

  /**
   * calcVolume2D3D + nur fuer 2D und 3D
   * quickHull-unabhaengiger Alternativalgorithmus zur Berechnung des Volumens
   * in 2D und 3D.
   * In D=2:   Summe der (signierten) Dreiecksflaechen der Simplizes
   * In D=3:   Summe der (signierten) Tetraedervolumina der Simplizes
   * Ergebnis: Betrag der Summe der Teilvolumina.
   */
  public double calcVolume2D3D() {
    double vol = 0;

    if (tets[0].length == 3) { //2D
      for (int i = 0; i < tets.length; i++) {
        xPoint2D a = new xPoint2D(pnts[tets[i][0]][0], pnts[tets[i][0]][1]);
        xPoint2D b = new xPoint2D(pnts[tets[i][1]][0], pnts[tets[i][1]][1]);
        xPoint2D c = new xPoint2D(pnts[tets[i][2]][0], pnts[tets[i][2]][1]);

        // Half the cross product of the two edges from c gives a signed triangle area. Example:
        // a=(1,0), b=(0,1), c=(0,0) gives 0.5. Signs are summed before abs is taken, so simplices
        // with mixed orientation cancel each other.
        vol += (a.sub(c).vecPr(b.sub(c))) / 2;
      }
    } else if (tets[0].length == 4) { //3D
      for (int i = 0; i < tets.length; i++) {
        xPoint3D a = new xPoint3D(pnts[tets[i][0]][0], pnts[tets[i][0]][1],
                                  pnts[tets[i][0]][2]);
        xPoint3D b = new xPoint3D(pnts[tets[i][1]][0], pnts[tets[i][1]][1],
                                  pnts[tets[i][1]][2]);
        xPoint3D c = new xPoint3D(pnts[tets[i][2]][0], pnts[tets[i][2]][1],
                                  pnts[tets[i][2]][2]);
        xPoint3D d = new xPoint3D(pnts[tets[i][3]][0], pnts[tets[i][3]][1],
                                  pnts[tets[i][3]][2]);
        // The triple product of three edges from d divided by 6 is the signed volume. The unit
        // corner tetraeder gives 1/6.
        vol += (xPoint3D.spatPr(a.sub(d), b.sub(d), c.sub(d))) / 6;
      }
    } else throw new IllegalArgumentException("tetraeders must have dimension 2 or 3");

    // Only the absolute value of the signed total is returned, not the sum of the absolute parts.
    return Math.abs(vol);
  } // calcVolume2D3D

  /**
   * calcVolume - rechnet Volumen und Flaecheninhalt aus
   * Wrappt auf QHULL. Liefert -1, wenn QHULL nicht ausgefuehrt werden konnte.
   */
  public double calcVolume() {
    Vector tmpvout = null;

    Exception qexp = null;
    String[]  ucmd = {
                       COMA + OPT2 + COME, COMA + OPT2 + COPT + COME, COMA + OPT2 +
                       NOPT + COME
                     };
    int dpth = 0;

    // This is the same three-step retry, using qconvex FA, which reports the volume and area lines
    // that parseVolArea reads.
    while ((tmpvout == null) && dpth < ucmd.length) {
      try {
        tmpvout = xProcess.runProcess(ucmd[dpth++], vindat);
      }catch (IllegalArgumentException iae) {
        qexp = iae;
      }

      try {
        Thread.sleep(4000);
      }catch (InterruptedException e) {
      }
    }     //while
    System.out.println("---> " + ucmd[dpth - 1]);

    if (tmpvout == null) {
      System.out.println(qexp.toString());
      // On failure, -1 is returned, and volume and area keep their old values.
      return -1;
    }
    double[] volArea = parseVolArea(tmpvout);

    volume = volArea[0];
    area   = volArea[1];

    return volume;
  }                       //calcVolume

  //--- STATIC METHODS ---//
  //These methods provide potentially useful functions independent of the convex hull
  // calculation.
  public static Vector providePointInput(double[][] pnts) {
    Vector tmpvin = new Vector();

    // dim & anzpnt nehmen
    tmpvin.add(new String("" + pnts[0].length));
    // These are the QHULL input header lines, dimension and then point count, followed by one line
    // of coordinates per point.
    tmpvin.add(new String("" + pnts.length));

    // dann pnts in DecimalFormat
    DecimalFormat df = new DecimalFormat("#0.000000000000");

    for (int i = 0; i < pnts.length; i++) {
      String tmps = "";

      for (int j = 0; j < pnts[0].length; j++) {
        tmps += " " + df.format(pnts[i][j]);
      }
      tmpvin.add(tmps);
    }
    return tmpvin;
  } //providePointInput

  public static int[][] parseFacetOutput(Vector ofc) {
    // The first output line gives the number of rows that follow, and each later line becomes one
    // int row with as many entries as it has tokens. Fewer lines than the count throw, and a token
    // that is not an integer throws NumberFormatException.
    int[][]         izo = new int[Integer.parseInt((String)ofc.get(0))][];
    StringTokenizer stk;

    for (int i = 0; i < izo.length; i++) { //skip top
      stk    = new StringTokenizer((String)ofc.get(i + 1));
      izo[i] = new int [stk.countTokens()];
      for (int j = 0; j < izo[i].length; j++) {
        izo[i][j] = Integer.parseInt(stk.nextToken());
      }
    }
    return izo;
  }

  public static double[] parseVolArea(Vector ova) {
    boolean vflg   = false;
    boolean aflg   = false;
    int     ovaIdx = 0;
    double  vol    = -1;
    double  area   = -1;

    // The loop stops once both volume and area have been found. A label can come from either the
    // "Approximate" or the "Total" form, and if a label appears more than once, only the last one
    // read before both flags are set counts.
    while (!(vflg && aflg) && ovaIdx < ova.size()) {
      String s = ((String)ova.get(ovaIdx++)).trim();

      if (s.startsWith("Approximate volume:")) {
        vol  = Double.parseDouble(s.substring((new String(
                "Approximate volume:")).length()));
        vflg = true;
      }else if (s.startsWith("Total volume:")) {
        vol  = Double.parseDouble(s.substring((new String("Total volume:")).length()));
        vflg = true;
      } else if (s.trim().startsWith("Approximate facet area:")) {
        area = Double.parseDouble(s.substring((new String(
                "Approximate facet area:")).length()));
        aflg = true;
      } else if (s.trim().startsWith("Total facet area:")) {
        area = Double.parseDouble(s.substring((new String(
                "Total facet area:")).length()));
        aflg = true;
      }
    }

    // null is returned when either value is missing. The caller then dereferences the result, so
    // output without both lines ends calcVolume with a NullPointerException.
    if (!vflg || !aflg) {
      return null;
    }else {
      double[] erg = new double [2];

      erg[0] = vol;
      erg[1] = area;
      return erg;
    }
  } //parseVolArea

  /**
   * printPoints  Liste aller Punkte.
   */
  public void printPoints() {
    System.out.println("number of points: " + anzpnt);

    for (int i = 0; i < anzpnt; i++) {
      String phl = "";

      for (int j = 0; j < pnts[i].length; j++) {
        phl += xFormat.sprintf("   %12.6f", (new xParam()).put(pnts[i][j]));
      }
      xFormat.printf("point %d: %s\r\n", (new xParam()).put(i).put(phl));
    }
  } //printPoints

  /**
   * printFacets  Liste aller Facetten
   */
  public void printFacets() {
    System.out.println("number of facets: " + anzfcs);

    for (int i = 0; i < anzfcs; i++) {
      String fhl = "";

      for (int j = 0; j < facs[i].length; j++) {
        fhl += xFormat.sprintf("   %3d", (new xParam()).put(facs[i][j]));
      }
      xFormat.printf("facet %d: %s\r\n", (new xParam()).put(i).put(fhl));
    }
  } //printFacets

  /**
   * printTetraeders  Liste aller Tetraeder
   */
  public void printTetraeders() {
    System.out.println("number of tetraeders: " + anztts);

    for (int i = 0; i < anztts; i++) {
      String fhl = "";

      for (int j = 0; j < tets[i].length; j++) {
        fhl += xFormat.sprintf("   %3d", (new xParam()).put(tets[i][j]));
      }
      xFormat.printf("tetraeder %d: %s\r\n", (new xParam()).put(i).put(fhl));
    }
  } //printTetraeders

  /**
   * <pre>
   * calculate hull for all points within threshold and
   * return it as a mask
   * 
   * img[z][p]  input volume; voxels outside [thr1, thr2] are set to 0
   * returns    mask[z][p] of the voxels inside the convex hull,
   *            null if no voxel is within the thresholds
   * 
   * 0 <= p < Width*Height
   * p = x + y*Width
   * x = p % Width
   * y = p / Width
   * </pre>
   */
  public static boolean[][] hullFromImage(int width, int height,
                                          int depth,
                                          int[][] img, int thr1, int thr2,
                                          boolean verbose, boolean display) {
    // generate point-input
    if (verbose) System.out.println("generate points by thresholding");

    Vector vftp = new Vector();

    for (int z = 0; z < img.length; z++) {
      for (int p = 0; p < img[z].length; p++) {
        // Voxels inside [thr1, thr2] (both inclusive) become points at (p % width, p / width, z).
        // All others are zeroed in the caller's array, so img is changed in place.
        if (thr1 <= img[z][p] && img[z][p] <= thr2) {
          vftp.add(new xPoint3D(p % width, p / width, z));
        } else img[z][p] = 0;
      }
    }
    if (display) xDisplay.DispVol(width, height, 1024, 1024, 2, img, "thresholded volume", false, 2);

    // null is returned when no voxel passes the threshold, and main then fails when it reads
    // mask.length.
    if (vftp.size() == 0) return null;
    xPoint3D[] ftp = new xPoint3D [vftp.size()];

    for (int i = 0; i < vftp.size(); i++)
      ftp[i] = (xPoint3D)vftp.get(i);
    Vector vhul = null;

    if (verbose) System.out.println("quick hull with all points and get triangles");
    xQuickHull qh = new xQuickHull(ftp);

    // quickhull the points
    if (verbose) System.out.println("initialize hull and wait...");
    qh.calcHull();
    if (verbose) System.out.println("initialize triangulation and wait...");
    qh.calcTria();
    if (verbose) System.out.println("initialize volume and wait...");
    // The mask is built from the triangulation alone. The volume is only printed.
    double mvol = qh.calcVolume();

    if (verbose) System.out.println("mask volume: " + mvol + " of total " +
                                    width * height * depth + " voxels");
    if (verbose) System.out.println("get tetraeders");
    int[][] tria = qh.getTetraeders();

    // init with new mask for points in convex hull
    boolean[][] msk = new boolean [img.length][img[0].length];

    if (verbose) System.out.println("rastering: convert triangles to mask");
    for (int i = 0; i < tria.length; i++) {
      double[][] tet = new double [4][3];
      // Four corners per simplex are read, so the point input here must give 3D tetraeders.
      for (int j = 0; j < 4; j++) {
        tet[j][0] = ftp[tria[i][j]].x;
        tet[j][1] = ftp[tria[i][j]].y;
        tet[j][2] = ftp[tria[i][j]].z;
      }

      // tetraeder -> mask conversion
      fillTet(width, height, depth, tet, msk);
    }   // next tetraeder #i

    // Each slice then passes through bwinvareaopen with arguments 10 and 8, so the mask is more
    // than the raw rasterized tetraeders.
    for (int z = 0; z < msk.length; z++) {
      xMorphOps mm = new xMorphOps(width, height, msk[z]);
      mm.bwinvareaopen(10, 8);
      msk[z] = mm.msk;
    }
    return msk;
  }

  /**
   * <pre>
   * fillTet - rasterizes a tetraeder slice by slice
   * 
   * ftet[][]  corner points (Input)
   * msk       if not null, the voxels of the tetraeder are set here and null is returned;
   *           otherwise an array of (p, z) pairs is returned
   * </pre>
   */
  public static int[][] fillTet(int width, int height, int depth, double[][] ftet, boolean[][] msk) {
    Vector fvpto = new Vector();

    // iterate over all 6 lines of the tetraeder
    for (int i = 0; i < ftet.length; i++) {
      for (int j = i + 1; j < ftet.length; j++) {
        // Each pair i < j is one edge, so four corners give 4*3/2 = 6 edges. Only edge pixels are
        // collected here, and the inside of each z-slice is filled later from these outlines.
        int[][] pix = connectPixels(ftet[j][0], ftet[j][1], ftet[j][2], ftet[i][0], ftet[i][1], ftet[i][2]);
        for (int k = 0; k < pix.length; k++)
          fvpto.add(pix[k]);
      }
    }
    // sort the edge pixels by z, y, x
    xSorti[] vypt = new xSorti [fvpto.size()];

    for (int i = 0; i < fvpto.size(); i++) {
      int[] xyz = (int[])fvpto.get(i);
      // z is stored first, so sorting by (first, second, third) orders pixels by z, then y, then
      // x. The stored index never takes part in the comparison.
      vypt[i] = new xSorti(xyz[2], xyz[1], xyz[0], i);
    }
    Arrays.sort(vypt);

    // generate pto
    int[][] spto = new int [vypt.length][3];

    for (int i = 0; i < spto.length; i++) {
      spto[i][0] = vypt[i].third;
      spto[i][1] = vypt[i].second;
      spto[i][2] = vypt[i].first;
    }

    // group the edge pixels by z value
    xPoint2D[][] fves = new xPoint2D [spto.length][];
    int[]           ptz   = new int [spto.length];

    // This first value is overwritten at cnt = 0 by the loop below, which stores the z value, not
    // the x value.
    ptz[0] = spto[0][0];
    int cnt = 0;

    // Each pass takes one run of equal z, because spto is sorted by z first. cnt ends up as the
    // number of distinct z-slices. fves and ptz are sized for the worst case of one pixel per
    // slice and are trimmed afterwards.
    for (int i = 0; i < spto.length; cnt++) {
      int idx = i;

      ptz[cnt] = spto[i][2];
      // This empty loop only moves i past the current z run. The next pass starts on the following
      // z value.
      for (; i < spto.length && spto[i][2] == ptz[cnt]; i++) {
      }
      int last = i - 1;

      fves[cnt] = new xPoint2D [last - idx + 1];
      for (int j = idx; j <= last; j++) {
        fves[cnt][j - idx] = new xPoint2D(spto[j][0], spto[j][1]);
      }
    }
    xPoint2D[][] ves = new xPoint2D [cnt][];

    System.arraycopy(fves, 0, ves, 0, cnt);
    xPoint2D[][] vep = ves;
    int[]           pz  = new int [cnt];

    System.arraycopy(ptz, 0, pz, 0, cnt);
    ptz = pz;

    // mark the border pixels in the mask
    if (msk != null)
      for (int j = 0; j < vep.length; j++)
        for (int k = 0; k < vep[j].length; k++) {
          // The pixel index inside a slice is p = x + y*width. Example: with width 100, x = 3 and
          // y = 2 gives p = 203.
          int p = ((int) vep[j][k].get(0)) + ((int) vep[j][k].get(1)) * width;

          msk[ptz[j]][p] = true;
        }

    Vector vv   = new Vector();
    Vector vpz  = new Vector();
    int ptcount = 0;

    // for all z slices
    for (int j = 0; j < vep.length; j++) {
      // hull the polygon (no preperation)
      xQuickHull2D qh2 = new xQuickHull2D(vep[j]);
      qh2.calculate();

      // get array of index-triplets
      int[][] tria = qh2.getTriangles();

      for (int i = 0; i < tria.length; i++) {
        double[][] tri = new double [3][2];

        for (int k = 0; k < 3; k++) {
          tri[k][0] = vep[j][tria[i][k]].getX();
          tri[k][1] = vep[j][tria[i][k]].getY();
        }
        // fillPoly returns pixel indices in the p = x + y*width form, and they are written into
        // slice ptz[j].
        int[] poly = xQuickHull2D.fillPoly(width, height, tri);
        ptcount += poly.length;

        if (msk != null) {
          for (int k = 0; k < poly.length; k++) {
            msk[ptz[j]][poly[k]] = true;
          }
        } else {
          vv.add(poly);
          vpz.add(new Integer(ptz[j]));
        }
      }
    }
    // for all planar polygons

    if (msk == null) {
      // Each row is one (p, z) pair, and ptcount counts one row for every index returned by
      // fillPoly. Border pixels are not added in this mode.
      int[][] pto = new int [ptcount][2];
      int cutoff  = 0;

      for (int i = 0; i < vv.size(); i++) {
        int[] tt = (int[])vv.get(i);
        int  za = ((Integer)vpz.get(i)).intValue();

        for (int j = 0; j < tt.length; j++) {
          pto[cutoff + j][0] = tt[j];
          pto[cutoff + j][1] = za;
        }
        cutoff += tt.length;
      }
      return pto;
    } else return null;
  }         // fillTet

  /**
   * <pre>
   * OLD fillTet - the same as fillTet, but no mask option
   * 
   * ftet[][] (Input)
   * int[][] (p, z) pairs (Output)
   * </pre>
   */
  public static int[][] fillTetOLD(int width, int height, int depth,
                                   double[][] ftet) {
    // for all 3 dimensions get rectang
    int miy = (int)Math.floor(ftet[0][1]),
    may       = (int)Math.ceil(ftet[0][1]),
    miz       = (int)Math.floor(ftet[0][2]),
    maz       = (int)Math.ceil(ftet[0][2]);

    for (int i = 0; i < ftet.length; i++) {
      miy = (int)Math.floor(ftet[i][1])
            < miy ? (int)Math.floor(ftet[i][1]) : miy;
      may = (int)Math.ceil(ftet[i][1])
            > may ? (int)Math.ceil(ftet[i][1]) : may;
      miz = (int)Math.floor(ftet[i][2])
            < miz ? (int)Math.floor(ftet[i][2]) : miz;
      maz = (int)Math.ceil(ftet[i][2])
            > maz ? (int)Math.ceil(ftet[i][2]) : maz;
    }

    // intersect all scanning lines with the triangles of the tetraeder
    Vector vftri = new Vector();

    // Each of the four faces is built from three cyclic corners (i, i+1, i+2). The +0.5 shift in y
    // and z moves the faces against the integer scan lines.
    for (int i = 0; i < ftet.length; i++) {
      int nex2      = (i + 2) % ftet.length;
      int nex       = (i + 1) % ftet.length;
      xPoint3D ptr1 = new xPoint3D(ftet[i][0], ftet[i][1] + 0.5, ftet[i][2] + 0.5);
      xPoint3D ptr2 = new xPoint3D(ftet[nex][0], ftet[nex][1] + 0.5, ftet[nex][2] + 0.5);
      xPoint3D ptr3 = new xPoint3D(ftet[nex2][0], ftet[nex2][1] + 0.5, ftet[nex2][2] + 0.5);

      // Every y,z scan line inside the bounding box is intersected with the face along x from 0 to
      // width-1. The hit tolerance is 1e-10.
      for (int z = miz; z <= maz; z++) { //for all z
        for (int y = miy; y <= may; y++) { //for all y
          Object[] ftt = xPoint3D
                         .
                         nlineTriangleHit(new xPoint3D( 0,      y,      z),
                                          new xPoint3D(width-1, y,      z),
                                          ptr1, ptr2, ptr3, 0.0000000001);
          xPoint3D ppt      = (xPoint3D)ftt[0];
          int code     = ((Integer)ftt[1]).intValue();

          if (code >= 0) vftri.add(new double [] { ppt.x, ppt.y, ppt.z });
        }
      }
    }

    // sort the hit points by z, y, x
    xSort[] vypt = new xSort [vftri.size()];

    for (int i = 0; i < vftri.size(); i++) {
      double[] xyz = (double[])vftri.get(i);
      vypt[i] = new xSort(xyz[2], xyz[1], xyz[0], i);
    }
    Arrays.sort(vypt);

    // generate pto
    double[][] spto = new double [vypt.length][3];

    for (int i = 0; i < spto.length; i++) {
      spto[i][0] = vypt[i].third;
      spto[i][1] = vypt[i].second;
      spto[i][2] = vypt[i].first;
    }

    // first and last hit point of each scanning line (same y and z)
    double[][] fpto = new double [spto.length][3];
    int idx = 0;

    // For each (y, z) line, only the first and last hit by x are kept, as a start and end pair. A
    // line with one hit gives a pair of the same point.
    for (int i = 0; i < spto.length; ) {
      int cidx  = i;
      double cy = spto[i][1];
      double cz = spto[i++][2];

      for (; i < spto.length && spto[i][1] == cy && spto[i][2] == cz; i++) {
      }
      int last = i - 1;

      fpto[idx][0] = spto[cidx][0];
      fpto[idx][1] = spto[cidx][1];
      fpto[idx++][2] = spto[cidx][2];
      // Rows are always written in twos, so fpto has an even length and every yi+1 below exists.
      fpto[idx][0] = spto[last][0];
      fpto[idx][1] = spto[last][1];
      fpto[idx++][2] = spto[last][2];
    }
    spto = new double [idx][];

    System.arraycopy(fpto, 0, spto, 0, idx);
    fpto = spto;

    for (int yi = 0; yi < fpto.length; yi += 2) {
      if (fpto[yi][1] != fpto[yi + 1][1] || fpto[yi][2] != fpto[yi + 1][2])
      throw new IllegalArgumentException(
        "xQuickHull3D.fillTet: corrupt yz-table at " + fpto[yi][1] +
        ", " + fpto[yi][2]);
    }

    // count the pixels of all scanning line segments
    idx = 0;
    for (int yi = 0; yi < fpto.length; yi += 2) {
      int imin = (int)Math.round(fpto[yi][0]), imax = (int)Math.round(fpto[yi +
                    1][0]);

      // Each segment covers imax - imin + 1 pixels, so the ends are inclusive. Example: from x 2.4
      // to 5.6 the count is 6 - 2 + 1 = 5.
      idx += imax - imin + 1;
    }
    int[][] pto = new int [idx][2];

    idx = 0;
    for (int yi = 0; yi < fpto.length; yi += 2) {
      int imin = (int)Math.round(fpto[yi][0]),
      imax       = (int)Math.round(fpto[yi + 1][0]);
      for (int i = imin; i <= imax; i++) {
        // p = x + round(y)*width, paired with the rounded z.
        pto[idx][0]   = i + (int)Math.round(fpto[yi][1]) * width;
        pto[idx++][1] = (int)Math.round(fpto[yi][2]);
      }
    }

    return pto;
  } //fillTetOLD

  /**
   * <pre>
   * connectPixels: connects two xPoint3Ds by a line of pixels
   * 
   * input: 3D points, in absolute dimensions
   * 
   * returns: array of pixels that connect the points
   * </pre>
   */
  public static int[][] connectPixels(double xi, double yi, double zi,
                                      double xia, double yia, double zia) {
    int[][] plis = null;
    int cx       = (int)Math.rint(xi);
    int cy       = (int)Math.rint(yi);
    int cz       = (int)Math.rint(zi);
    int cxa      = (int)Math.rint(xia);
    int cya      = (int)Math.rint(yia);
    int cza      = (int)Math.rint(zia);

    // The axis with the largest rounded extent is stepped one unit per pixel, and the other two
    // coordinates follow by slope. Ties go to the later branch, so equal x and y extents step
    // along y or z. If all three extents are zero, the z branch makes an empty array, so a
    // degenerate edge adds no pixels.
    if (Math.abs(cxa - cx) > Math.abs(cya - cy) &&
        Math.abs(cxa - cx) > Math.abs(cza - cz)) {
      // x main direction
      plis = new int [Math.abs(cxa - cx)][3];

      // These are slopes per unit step in x, taken from the rounded end points. Example: from
      // (0,0,0) to (4,2,1), m1 = 0.5 and m2 = 0.25, so step i = 2 lands at y = 1 and z = 0.5,
      // which rounds to 1.
      double m1 = (double)(cya - cy)
                  / (double)(cxa - cx);
      double m2 = (double)(cza - cz)
                  / (double)(cxa - cx);

      if (xia >= xi) { //steigend
        for (int i = 0; i < cxa - cx; i++) {
          plis[i][0] = cx + i;
          // The offset is added to the unrounded start coordinate yi, while the slope comes from
          // the rounded ones. Math.abs folds any negative result to a positive index.
          plis[i][1] = (int)Math.round(Math.abs(yi + m1 * i));
          plis[i][2] = (int)Math.round(Math.abs(zi + m2 * i));
        }
      } else {        // fallend
        // When the line runs downward, i counts from 0 to a negative value, so -i is the array
        // slot. Slot order still starts at the first end point.
        for (int i = 0; i > cxa - cx; i--) {
          plis[-i][0] = cx + i;
          plis[-i][1] = (int)Math.round(Math.abs(yi + m1 * i));
          plis[-i][2] = (int)Math.round(Math.abs(zi + m2 * i));
        }
      }
    } else if (Math.abs(cya - cy) > Math.abs(cza - cz)) {
      // x direction not main direction
      //y direction main direction
      plis = new int [Math.abs(cya - cy)][3];

      double m1 = (double)(cxa - cx)
                  / (double)(cya - cy);
      double m2 = (double)(cza - cz)
                  / (double)(cya - cy);

      if (yia >= yi) { //steigend
        for (int i = 0; i < cya - cy; i++) {
          plis[i][0] = (int)Math.round(Math.abs(xi + m1 * i));
          plis[i][1] = cy + i;
          plis[i][2] = (int)Math.round(Math.abs(zi + m2 * i));
        }
      } else {        // fallend
        for (int i = 0; i > cya - cy; i--) {
          plis[-i][0] = (int)Math.round(Math.abs(xi + m1 * i));
          plis[-i][1] = cy + i;
          plis[-i][2] = (int)Math.round(Math.abs(zi + m2 * i));
        }
      }
    } else {          // x direction not main direction,
      // y direction not main direction,
      //z main direction
      plis = new int [Math.abs(cza - cz)][3];

      double m1 = (double)(cxa - cx)
                  / (double)(cza - cz);
      double m2 = (double)(cya - cy)
                  / (double)(cza - cz);

      if (zia >= zi) { //steigend
        for (int i = 0; i < cza - cz; i++) {
          plis[i][0] = (int)Math.round(Math.abs(xi + m1 * i));
          plis[i][1] = (int)Math.round(Math.abs(yi + m2 * i));
          plis[i][2] = cz + i;
        }
      } else {        // fallend
        for (int i = 0; i > cza - cz; i--) {
          plis[-i][0] = (int)Math.round(Math.abs(xi + m1 * i));
          plis[-i][1] = (int)Math.round(Math.abs(yi + m2 * i));
          plis[-i][2] = cz + i;
        }
      }
    }
    return plis;
  } //connectPixels

  /**
   * xSorti - subclass for sorting n-tuples of integers
   */
  private static class xSorti implements Comparable {
    private int first;
    private int second;
    private int third;
    private int index;

    public xSorti(int f, int s, int t, int i) {
      first  = f;
      second = s;
      third  = t;
      index  = i;
    }

    public String toString() {
      return "" + first + ", " + second + ", " + third + ", " + index;
    }

    /**
     * The order is lexicographic on first, second, then third. The index is ignored, so equal keys
     * compare as 0.
     */
    public int compareTo(Object o) {
      xSorti sa = (xSorti)o; // get the point

      // check if smaller
      if (first > sa.first) {
        return 1;
      } else if (first < sa.first) {
        return -1;
      } else {                     // equal in value

        if (second > sa.second) {
          return 1;
        } else if (second < sa.second) {
          return -1;
        } else {                 // equal in value
          if (third > sa.third) {
            return 1;
          } else if (third < sa.third) {
            return -1;
          } else {              // equal in value
            return 0;
          }
        }
      }     // equal in value
    }
  }

  /**
   * xSort - subclass for sorting n-tuples of doubles
   */
  private static class xSort implements Comparable {
    private double first;
    private double second;
    private double third;
    private int    index;

    public xSort(double f, double s, double t, int i) {
      first  = f;
      second = s;
      third  = t;
      index  = i;
    }

    public String toString() {
      return "" + first + ", " + second + ", " + third + ", " + index;
    }

    /**
     * Same order as xSorti, using doubles with plain < and > comparisons.
     */
    public int compareTo(Object o) {
      xSort sa = (xSort)o; // get the point

      // check if smaller
      if (first > sa.first) {
        return 1;
      } else if (first < sa.first) {
        return -1;
      } else {                     // equal in value

        if (second > sa.second) {
          return 1;
        } else if (second < sa.second) {
          return -1;
        } else {                 // equal in value
          if (third > sa.third) {
            return 1;
          } else if (third < sa.third) {
            return -1;
          } else {              // equal in value
            return 0;
          }
        }
      }     // equal in value
    }
  }
}
