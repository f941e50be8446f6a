/*
 * Computes a Delaunay triangulation of a point set by running the qdelaunay command through a
 * shell and parsing the facet list it prints. Any constructor goes through setPnts, which stores
 * the points, sets dim and anzpnt and builds the text input vindat. calculate feeds vindat to the
 * command and fills tris, so it must run before printTria or any getTria method. The getTria
 * methods gather the distinct point indices used by the facets and return those points.
 */
package xjava.qhull;

import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import xjava.environment.xEnv;
import xjava.pointxd.xPoint2D;
import xjava.pointxd.xPoint3D;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xProcess;

public class xDelaunay {
  /**
   * COMA opens a single-quoted sh -c command in the directory under XDATA, with backslashes turned
   * to slashes; COME closes the quote so the option string ends up inside it.
   */
  public static final String COMA = "sh -c '"
      + xEnv.getEnv("XDATA").replace('\\', '/') + "/qhull/qhull2002.1/";
  public static final String COME = "'";
  public static final String OPT1 = "qdelaunay s Fv Qt";
  /**
   * OPT2 adds Qz and is run only when the OPT1 run yields no output.
   */
  public static final String OPT2 = "qdelaunay s Fv Qt Qz";
  /**
   * dim is the coordinate count of the first point, and anzpnt is the number of points.
   */
  public int dim, anzpnt;
  public double[][] pnts;
  public int anztri;
  public int[][] tris;

  /**
   * Text lines sent to the command, rebuilt by every setPnts call with non-empty input.
   */
  Vector vindat;

  public static void main(String[] args) {
    double[][] points = {
        {8.0, 0.0}, {8.0, 3.0}, {6.0, 5.0}, {3.0, 6.0},
                {-1.0, 6.0}, {-4.0, 4.0}, {-6.0, 2.0},
                {-7.0, 0.0}, {-6.0, -2.0}, {-4.0, -4.0},
                {-1.0, -4.0},
        {2.0, -4.0},
        {6.0, -2.0},
        {10.0, 0.0},
        {10.0, 2.0},
        {9.0, 5.0},
        {7.0, 6.0},
        {4.0, 5.0},
        {2.0, 4.0},
        {0.0, 3.0},
        { -1.0, 2.0},
        { -1.0, 1.0},
        {0.0, 0.0},
        {2.0, -2.0},
        {5.0, -4.0},
        {8.0, -4.0},
        {10.0, -2.0}
    };

    xDelaunay delaunay = new xDelaunay(points);
    delaunay.calculate();
    delaunay.printPoints();
    System.out.println();
    delaunay.printTria();
  }

  public xDelaunay(double[][] pnts) {
    setPnts(pnts);
  }

  public xDelaunay(xPoint2D[] pnts) {
    setPnts(pnts);
  }

  public xDelaunay(xPoint3D[] pnts) {
    setPnts(pnts);
  }

  public xPoint2D[] getPnts2D() {
    xPoint2D[] pos = new xPoint2D[pnts.length];
    for (int i = 0; i < pnts.length; i++)
      pos[i] = new xPoint2D(pnts[i][0], pnts[i][1]);
    return pos;
  }

  public xPoint3D[] getPnts3D() {
    xPoint3D[] pos = new xPoint3D[pnts.length];
    for (int i = 0; i < pnts.length; i++)
      pos[i] = new xPoint3D(pnts[i][0], pnts[i][1], pnts[i][2]);
    return pos;
  }

  public xPoint2D[] getTriaPnts2D() {
    // Column 0 of each facet holds its vertex count (Fv output); its dim+1 indices follow.
    int[] ind = new int[(dim + 1) * tris.length];
    for (int i = 0; i < tris.length; i++)
      for (int j = 0; j <= dim; j++)
        ind[j + (dim + 1) * i] = tris[i][j + 1];
    // Sorting lets the loop below drop duplicates in place; k ends at the last distinct index.
    // Example: indices 3,1,3,2,1,0 sort to 0,1,1,2,3,3 and compact to 0,1,2,3 with k=3.
    java.util.Arrays.sort(ind);
    int k = 0;
    for (int m = 1; m < ind.length; m++)
      if (ind[m] != ind[k])
        ind[++k] = ind[m];
    xPoint2D[] pos = new xPoint2D[k + 1];
    for (int j = 0; j <= k; j++)
      pos[j] = new xPoint2D(pnts[ind[j]][0], pnts[ind[j]][1]);
    return pos;
  }

  public xPoint3D[] getTriaPnts3D() {
    int[] ind = new int[(dim + 1) * tris.length];
    for (int i = 0; i < tris.length; i++)
      for (int j = 0; j <= dim; j++)
        ind[j + (dim + 1) * i] = tris[i][j + 1];
    java.util.Arrays.sort(ind);
    int k = 0;
    for (int m = 1; m < ind.length; m++)
      if (ind[m] != ind[k])
        ind[++k] = ind[m];
    xPoint3D[] pos = new xPoint3D[k + 1];
    for (int j = 0; j <= k; j++)
      pos[j] = new xPoint3D(pnts[ind[j]][0], pnts[ind[j]][1], pnts[ind[j]][2]);
    return pos;
  }

  public double[][] getTriaPnts() {
    int[] ind = new int[(dim+1)*tris.length];
    for( int i = 0; i < tris.length; i++)
      for( int j = 0; j <= dim; j++)
        ind[j+(dim+1)*i] = tris[i][j+1];
    java.util.Arrays.sort(ind);
    int k = 0;
    for( int m = 1; m < ind.length; m++)
      if( ind[m] != ind[k]) ind[++k] = ind[m];
    double[][] pos = new double[k+1][];
    for( int j = 0; j <= k; j++)
      pos[j] = pnts[ind[j]];
    return pos;
  }

  public void setPnts(xPoint2D[] pnts) {
    this.pnts = new double[pnts.length][];
    for (int i = 0; i < pnts.length; i++)
      this.pnts[i] = new double[] {pnts[i].getX(),pnts[i].getY()};
    // Re-enters the double[][] overload so that dim, anzpnt and vindat are set as well.
    setPnts(this.pnts);
  }

  public void setPnts(xPoint3D[] pnts) {
    this.pnts = new double[pnts.length][];
    for (int i = 0; i < pnts.length; i++)
      this.pnts[i] = new double[] {pnts[i].x,pnts[i].y,pnts[i].z};
    setPnts(this.pnts);
  }

  public double[][] getPnts() {
    return pnts;
  }

  public void setPnts(double[][] pnts) {
    // Empty input returns early and leaves the earlier points, dim and vindat in place.
    if (pnts.length == 0 || pnts[0].length == 0)
      return;

    dim = pnts[0].length;
    anzpnt = pnts.length;
    this.pnts = pnts;
    vindat = providePointInput(this.pnts);
  }

  public int[][] getTria() {
    return tris;
  }

  public void calculate() {
    Vector vouti = null;
    Exception exc = null;
    String[] comlin = new String[2];
    comlin[0] = COMA + OPT1 + COME;
    comlin[1] = COMA + OPT2 + COME;

    int i = 0;
    // Tries each command line in turn until one yields output; a caught IllegalArgumentException
    // is kept and the next line is tried.
    while (vouti == null && i < comlin.length) {
      try {
        vouti = xProcess.runProcess(comlin[i++], vindat);
      }
      catch (IllegalArgumentException iae) {
        exc = iae;
      }
    }
    // i has already been incremented, so i - 1 is the last command tried.
    System.out.println("---> " + comlin[i - 1]);

    if (vouti == null) {
      System.out.println(exc.toString());
    }
    else {
      tris = parseTriaOutput(vouti);
      anztri = tris.length;
    }

  }

  public static Vector providePointInput(double[][] pnts) {
    Vector instruction = new Vector();
    String lhs;

    // The input starts with the dimension and the point count, then one line per point. Example:
    // {8.0, 3.0} becomes " 8.000000000000 3.000000000000".
    instruction.add(pnts[0].length + "");
    instruction.add(pnts.length + "");
    DecimalFormat df = new DecimalFormat("#0.000000000000");
    for (int i = 0; i < pnts.length; i++) {
      lhs = "";
      for (int j = 0; j < pnts[0].length; j++)
        lhs += " " + df.format(pnts[i][j]);
      instruction.add(lhs);
    }

    return instruction;
  }

  public static int[][] parseTriaOutput(Vector vouti) {
    String s;
    StringTokenizer st;

    // The first output line is the facet count; each following line gives the vertex count, then
    // one facet's point indices (dim+1 of them for a simplex). The count is kept in column 0.
    int anzdreick = Integer.parseInt((String) vouti.get(0));
    int[][] tris = new int[anzdreick][];
    for (int i = 0; i < anzdreick; i++) {
      s = (String) vouti.get(i + 1);
      st = new StringTokenizer(s);
      // Row length follows the token count, so column 0 (the vertex count) is kept together with
      // the indices.
      tris[i] = new int[st.countTokens()];
      for (int j = 0; j < tris[i].length; j++)
        tris[i][j] = Integer.parseInt(st.nextToken());
    }
    return tris;

  }

  public void printPoints() {
    System.out.println("number of points: " + anzpnt);
    for (int i = 0; i < anzpnt; i++) {
      String s = "";
      for (int j = 0; j < pnts[i].length; j++)
        s +=
            xFormat.sprintf("   %12.6f", new xParam().put(pnts[i][j]));
      xFormat.printf("point %d: %s\r\n", new xParam().put(i).put(s));
    }
  }

  public void printTria() {
    System.out.println("number of triangles: " + anztri);
    for (int i = 0; i < anztri; i++) {
      String s = "";
      // Prints every column, including the vertex count in column 0.
      for (int j = 0; j < tris[i].length; j++)
        s += xFormat.sprintf("   %3d", new xParam().put(tris[i][j]));
      xFormat.printf("triangle %d: %s\r\n", new xParam().put(i).put(s));
    }
  }


}
