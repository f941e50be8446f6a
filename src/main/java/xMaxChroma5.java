/*
 * Computes the boundary of a set of colors, draws it and prints chroma per hue. calculate() loads
 * points from a text file or directory, from Munsell tables, or from generated optimal colors, and
 * converts Lab input to XYZ under the chosen illuminant. It then tracks a closed surface (3D) or a
 * contour (2D) through the points and converts the tracked points in place to Lab, Luv or Munsell
 * Lab. It cuts the surface with a coordinate plane through the origin, measures the cut's radial
 * extent every INTH degrees, and draws shapes and points into an xGeomView. The steps share state
 * through instance fields and must run in calculate's order, since each reads fields the previous
 * one sets.
 */
import java.awt.Color;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

import xjava.colorimetry.xColorimetry;
import xjava.colorimetry.xMunsell;
import xjava.colorimetry.xSpectrum;
import xjava.display.xGeomView;
import xjava.file.xFile;
import xjava.geometry.xShape;
import xjava.matrix.xVector;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.tracking.xTrack2D;
import xjava.tracking.xTrack3D;
import xjava.utilities.xUtil;

public class xMaxChroma5
{
  private static final int DEBUG = 0;
  private static final boolean PRINTLCH = false;

  private static final int LABLUVMUNSELL = 0; // 0 = Lab, 1 = Luv, 2 = Munsell

  private static final double RADIUS = Double.POSITIVE_INFINITY;
  // half diameter for 2D tracking only

  private static final double MAXKONKAV = -5;
  // two points are connected if their second derivative is smaller than this value

  private static final double PLOTONLYONE = 0;
  // plot only one shape?

  private static final String RISS = "G"; // "G" = y-z, "S" = x-z, "A" = x-y
  // only used for 3D slicing

  private static final int LLO = 340;
  /**
   * LLO and LHI are the lower and upper bounds passed to the illuminant weighting, and also to the
   * Lab-to-XYZ conversion, so both feed the reference white used by every conversion.
   */
  private static final int LHI = 830;

  private static final double INTXYZ = 0.05;
  /**
   * Hue step in degrees for calcLch and printLch: 360/22.5 gives 16 hue columns, and because 22.5
   * is exact in binary the accumulating loop hits 0, 22.5, ..., 337.5 without drift.
   */
  private static final double INTH = 22.5;
  /**
   * Coordinate pair for 2D projection, 2D tracking and the slicing plane, first letter horizontal
   * and second vertical, with x, y, z meaning columns 0, 1, 2 of a point. slice handles xy, yx,
   * xz, zx and yz, the display methods also handle zy, and 2D tracking handles only xy, xz and yz.
   */
  private static final String PLANES = "xz";

  private static final double MINRELDIST = 6 / 100.0;
  // Reflectances too similar are eliminated up to this relative distance

  private String colorFile = "";
  // spd-file to be calculated, or "Optimal", or "Munsell"
  private boolean doTrack3D = true;
  // false = 2D tracking
  private int anzDouble = 0;
  // subdivide the surface triangles if > 0
  private double maxEdgLen = 2;
  // maximum edge length when subdividing the surface
  private int rgbRes = 1;
  // resolution for additive light mixture
  private double minDist = 0.02;
  // minimum distance required between neighbouring points during tracking
  private int doXYZ2Lab = 2; // 2 = points are XYZ, otherwise the points are Lab and converted to XYZ first
  /**
   * Tested by substring in display3D, so "SP" draws both slices and points.
   */
  private String dispMode = "S";
  // which display option? "S"=Shapes, "P"=Points
  private Color shapeCol = Color.red;
  // color for surface
  private Color pointCol = Color.blue;
  // color for points
  private Color centerCol = Color.green;
  // color for center of gravity
  private String lightSource = "D50";
  // D50, D65, A, E--for all illuminations see ill directory

  public static void main(String[] args) throws IOException
  {
    // Becomes rgbRes, the resolution handed to the illuminant weighting.
    int rgb = 1;

    // Per-file settings, indexed by the same i as files: mode 2 keeps the Optimal points as XYZ,
    // while mode 1 treats the file data as Lab and converts it. Entries past files.length are
    // never read.
    int[] xyzToLabModes = {2,1,1,1,1,1,1,1,1};
    double[] minDists = {0.02,0.09,0.02,0.02,0.02,0.02,0.02,0.02,0.02};
    String light = "D50";
    String[] files = {"Optimal", "BeatTrachsler/Pointer_mit_La=318_D50_Lab.txt", "BeatTrachsler/PantonevNexPr.txt",
                      "BeatTrachsler/Druck_Lab.txt"};
    // Rows hold the shape, point and center colors for each file; with four files the fifth row is
    // never read.
    Color[][] colors = {{new Color(0.3f,0.4f,0.5f),new Color(0.3f,0.4f,0.5f),Color.black},
                        {Color.black,Color.black,Color.black},{Color.red,Color.red,Color.black},
                        {Color.green,Color.green,Color.black},{Color.blue,Color.blue,Color.black}};

    // One view is passed to every instance, so each file's hull is drawn into the same window.
    xGeomView view = new xGeomView("xMaxChroma");

    xMaxChroma5 max = null;

    for (int i = 0; i < files.length; i++)
    {
      // Prints the name underlined with an equal number of dashes; a name longer than the 64
      // available dashes makes substring throw StringIndexOutOfBoundsException.
      System.out.println("\n"+files[i]+"\n"+new String("----------------------------------------------------------------").substring(0,files[i].length()));

      max = new xMaxChroma5(view, files[i], light, rgb, minDists[i], xyzToLabModes[i], colors[i][0], colors[i][1], colors[i][2]);
      max.calculate();
    }
  }

  public void calculate()
  {
    // Illuminant weights and their CIE white point; lichtart is the reference white for the later
    // XYZ to Lab or Luv step.
    xSpectrum ill = xColorimetry.lightIllumWeightsXYZ(LLO, LHI, rgbRes, lightSource);
    lichtart = xColorimetry.XYZillumCIE(ill);
    // Any name other than empty, Optimal or Munsell is a path to a file or directory of point
    // lists. An empty name falls into the else branch and generates optimal colors.
    if (!colorFile.equals("") && !colorFile.equalsIgnoreCase("Optimal") && !colorFile.equalsIgnoreCase("Munsell"))
      pnts = readAllPkte(colorFile);
    else
    {
      xColorimetry[] cols = null;

      if (colorFile.equalsIgnoreCase("Munsell"))
      {
        new xMunsell();
        xMunsell.loadMunsellTables("1929");
        xMunsell.convertMunsellIllumination(lightSource);
        cols = xMunsell.getLab();
      }
      else
      {
        // Optimal colors for the illuminant; MINRELDIST drops reflectances closer than 6 percent.
        cols = xColorimetry.makeOptCols(ill, MINRELDIST);
      }

      // Sorts ascending by the third component through xSort, then rebuilds each color tagged XYZ
      // in that order. Example: third components 0.8, 0.1, 0.5 give the index order 1, 2, 0.
      xSort[] sort = new xSort[cols.length];
      for (int i = 0; i < sort.length; i++)
        sort[i] = new xSort(cols[i].get3(),i);
      Arrays.sort(sort);
      xColorimetry[] tmp = cols;
      cols = new xColorimetry[cols.length];
      for (int i = 0; i < cols.length; i++)
        cols[i] = new xColorimetry(tmp[sort[i].index].get1(), tmp[sort[i].index].get2(), tmp[sort[i].index].get3(), "XYZ");
      pnts = new double[cols.length][];
      for (int i = 0; i < pnts.length; i++)
      {
        pnts[i] = new double[3];
        pnts[i][0] = cols[i].get(0);
        pnts[i][1] = cols[i].get(1);
        pnts[i][2] = cols[i].get(2);
      }
    }

    // A mode other than 2 means the loaded values are Lab; they are replaced by XYZ under the same
    // illuminant before tracking.
    if (doXYZ2Lab != 2)
    {
      pnts = pntsLab2XYZ(pnts, LHI, LLO, rgbRes, lightSource);
    }

    // Tracking fills trPnts plus either tr3Tris or tr2Edgs. In 2D mode trPnts is the same array as
    // pnts, so the conversion below rewrites pnts as well.
    if (doTrack3D)
      nowTrackThatShit3D();
    else
      nowTrackThatShit2D();

    // Converts the tracked points and, when set, the bounding colors in place, so every later step
    // sees converted coordinates.
    switch (LABLUVMUNSELL)
    {
      case 0:
        System.out.println("convert XYZ to Lab...");
        XYZ2Lab(lichtart);
        break;
      case 1:
        System.out.println("convert XYZ to Luv...");
        XYZ2Luv(lichtart);
        break;
      case 2:
        System.out.println("convert XYZ to Munsell Lab...");
        XYZ2Lab(lichtart);
        Lab2MunsellLab();
        break;
    }

    // Slicing, edge statistics and hue profiles need the triangle mesh, so they run only after 3D
    // tracking.
    if (doTrack3D)
    {
      System.out.println("slice color volume...");
      slice();
    }

    if (doTrack3D)
      printMinMaxDist();

    if (doTrack3D)
      calcLch();

    if (doTrack3D && PRINTLCH)
      printLch();

    if (doTrack3D)
      display3D();
    else
      display2D();
  }

  /**
   * Each constructor sets a prefix of the options, and unset fields keep their defaults, such as
   * D50 light, minDist 0.02 and XYZ input.
   */
  public xMaxChroma5() { }

  public xMaxChroma5(xGeomView frame) { this.frame = frame; }

  public xMaxChroma5(xGeomView frame, String fileName) { this.frame = frame; this.colorFile = fileName; }

  public xMaxChroma5(xGeomView frame, String fileName, String lightSource) { this.frame = frame; this.colorFile = fileName; this.lightSource = lightSource; }

  public xMaxChroma5(xGeomView frame, String fileName, boolean track3D) { this.frame = frame; this.colorFile = fileName; this.doTrack3D = track3D; }

  public xMaxChroma5(xGeomView frame, String fileName, String lightSource, int rgbRes) { this.frame = frame; this.colorFile = fileName; this.lightSource = lightSource; this.rgbRes = rgbRes; }

  public xMaxChroma5(xGeomView frame, String fileName, String lightSource, int rgbRes, double minDist) { this.frame = frame; this.colorFile = fileName; this.lightSource = lightSource; this.rgbRes = rgbRes; this.minDist = minDist; }

  public xMaxChroma5(xGeomView frame, String fileName, String lightSource, int rgbRes, double minDist, int xyz2Lab) { this.frame = frame; this.colorFile = fileName; this.lightSource = lightSource; this.rgbRes = rgbRes; this.minDist = minDist; this.doXYZ2Lab = xyz2Lab; }

  public xMaxChroma5(xGeomView frame, String fileName, String lightSource, int rgbRes, double minDist, int xyz2Lab, Color shapeCol, Color pointCol, Color centerCol) { this.frame = frame; this.colorFile = fileName; this.lightSource = lightSource; this.rgbRes = rgbRes; this.minDist = minDist; this.doXYZ2Lab = xyz2Lab; this.shapeCol = shapeCol; this.pointCol = pointCol; this.centerCol = centerCol; }

  public void setFileName(String fileName) { this.colorFile = fileName; }

  public void setTrack3D(boolean track3D) { this.doTrack3D = track3D; }

  public void setXYZtoLab(int xyz2Lab) { this.doXYZ2Lab = xyz2Lab; }

  public void setAnzDouble(int anz) { this.anzDouble = anz; }

  public void setRgbRes(int rgb) { this.rgbRes = rgb; }

  public void setShapeCol(Color col) { this.shapeCol = col; }

  public void setPointCol(Color col) { this.pointCol = col; }

  public void setCenterCol(Color col) { this.centerCol = col; }

  public void setLightSource(String lightSource) { this.lightSource = lightSource; }

  /**
   * Builds its own reference white from the given illuminant and range, then converts each row
   * from Lab to XYZ into a new array, leaving the input array unchanged.
   */
  public double[][] pntsLab2XYZ(double[][] pnts, int lhi, int llo, int rgbresol, String illum)
  {
    double[][] pntList = new double[pnts.length][3];

    System.out.println("convert from Lab to XYZ");

    xColorimetry[] cols = new xColorimetry[pnts.length];
    for (int i = 0; i < cols.length; i++)
      cols[i] = new xColorimetry(pnts[i][0],pnts[i][1],pnts[i][2],"Lab");

    xSpectrum lis = xColorimetry.lightIllumWeightsXYZ(llo,lhi,rgbresol,illum);
    xColorimetry lich = xColorimetry.XYZillumCIE(lis);
    for (int i = 0; i < cols.length; i++)
      cols[i] = cols[i].Lab2XYZ(lich);

    for (int i = 0; i < cols.length; i++)
    {
      pntList[i] = new double[3];
      pntList[i][0] = cols[i].get(0);
      pntList[i][1] = cols[i].get(1);
      pntList[i][2] = cols[i].get(2);
    }

    return pntList;
  }

  /**
   * Overwrites each row of trPnts with its Lab value. minCol and maxCol are set only by 3D
   * tracking, so in 2D mode the null checks leave them null.
   */
  public void XYZ2Lab(xColorimetry lich)
  {
    if (minCol != null) minCol = minCol.XYZ2Lab(lich);
    if (maxCol != null) maxCol = maxCol.XYZ2Lab(lich);
    for (int i = 0; i < trPnts.length; i++)
    {
      xColorimetry col = new xColorimetry(trPnts[i][0], trPnts[i][1], trPnts[i][2], "XYZ").XYZ2Lab(lich);
      for (int k = 0; k < 3; k++) trPnts[i][k] = col.get(k);
    }
  }

  public void Lab2XYZ(xColorimetry lich)
  {
    minCol = minCol.Lab2XYZ(lich);
    maxCol = maxCol.Lab2XYZ(lich);
    for (int i = 0; i < trPnts.length; i++)
    {
      xColorimetry col = new xColorimetry(trPnts[i][0], trPnts[i][1], trPnts[i][2], "XYZ").Lab2XYZ(lich);
      for (int k = 0; k < 3; k++) trPnts[i][k] = col.get(k);
    }
  }

  /**
   * Uses the same in-place pattern as XYZ2Lab, converting to Luv. It dereferences minCol and
   * maxCol directly, so it needs 3D tracking to have set them.
   */
  public void XYZ2Luv(xColorimetry lich)
  {
    minCol = minCol.XYZ2Luv(lich);
    maxCol = maxCol.XYZ2Luv(lich);
    for (int i = 0; i < trPnts.length; i++)
    {
      xColorimetry col = new xColorimetry(trPnts[i][0], trPnts[i][1], trPnts[i][2], "XYZ").XYZ2Luv(lich);
      for (int k = 0; k < 3; k++) trPnts[i][k] = col.get(k);
    }
  }

  /**
   * Expects trPnts, minCol and maxCol to be in Lab already, which calculate arranges by running
   * XYZ2Lab first; it sets the Munsell illumination before converting.
   */
  public void Lab2MunsellLab()
  {
    xMunsell.convertMunsellIllumination(lightSource);

    minCol = xMunsell.Lab2Munsell(minCol);
    maxCol = xMunsell.Lab2Munsell(maxCol);

    for (int i = 0; i < trPnts.length; i++)
    {
      xColorimetry col = xMunsell.Lab2Munsell(new xColorimetry(trPnts[i][0], trPnts[i][1], trPnts[i][2], "Lab"));
      for (int k = 0; k < 3; k++) trPnts[i][k] = col.get(k);
    }
  }

  /**
   * Prints a table with one column per slice, headed by its sh2loc position, and one row per hue
   * step starting at 0 degrees. Cells holding -1, where calcLch found no intersection, print as
   * blanks of the same width.
   */
  public void printLch()
  {
    String out = " h / L  |";
    for (int i = 0; i < lch.length; i++)
      out += xFormat.sprintf("%8.1f",new xParam().put(sh2loc[i]));
    System.out.println(out);
    out = "---------";
    for (int i = 0; i < lch.length; i++)
      out += xFormat.sprintf("--------");
    System.out.println(out);

    double xh = 0;
    for (int j = 0; j < lch[0].length; j++)
    {
      out = xFormat.sprintf("%6.1f  |",new xParam().put(xh));
      for (int i = 0; i < lch.length; i++)
      {
        double punktl = sh2loc[i];
        double punktc = lch[i][j];
        double punkth = xh;
        double x = punktc * Math.cos(punkth*Math.PI/180);
        double y = punktc * Math.sin(punkth*Math.PI/180);
        if (lch[i][j] >= 0)
          out += xFormat.sprintf("%8.1f",new xParam().put(lch[i][j]));
        else
          out += "        ";
      }
      xh += INTH;
      System.out.println(out);
    }
  }

  /**
   * For each hue h it casts a ray from (0,0) in every slice plane and stores the distance of the
   * last hit at index round(h/INTH); for example, h=45 goes to column 2. A ray with no hit stores
   * -1, and a single message is printed after the loops if any ray missed.
   */
  public void calcLch()
  {
    // radial chroma per slice and hue angle; the slice positions are in sh2loc[]

    int anz = (int)Math.round(360/INTH);
    lch = new double[sh2.length][anz];
    xVector buff = new xVector(new double[]{0,0});
    boolean fehler = false;
    for (double h = 0; h < 360; h += INTH)
    {
      double cosh = Math.cos(h/180*Math.PI);
      double sinh = Math.sin(h/180*Math.PI);
      xVector richt = new xVector(new double[]{cosh,sinh});
      xVector[] pnts;
      for (int u = 0; u < sh2.length; u++)
      {
        if (sh2[u] == null) continue;
        // The ray starts at the origin of the slice plane and points along hue angle h; the hit
        // ahead is the last one along it.
        pnts = sh2[u].schnitt(buff,richt);
        if (pnts.length > 0)
          lch[u][(int)Math.round(h/INTH)] = Math.sqrt( Math.pow(pnts[pnts.length-1].get(0),2)+Math.pow(pnts[pnts.length-1].get(1),2) );
        else
        {
          fehler = true;
          lch[u][(int)Math.round(h/INTH)] = -1;
        }
      }
    }
    if (fehler) System.out.println("----> intersection out of range");
  }

  /**
   * Rebuilds the mesh as sh3 and cuts it with a plane through the origin spanned by the two axes
   * named in PLANES; for yz the axes are chosen by RISS instead. Each branch creates a single
   * slice at position 0.
   */
  public void slice()
  {
    xVector xcoord = new xVector(new double[]{1,0,0});
    xVector ycoord = new xVector(new double[]{0,1,0});
    xVector zcoord = new xVector(new double[]{0,0,1});

    sh3 = new xShape(trPnts,tr3Tris);
    double v = 0;
    int wo = 0;
    int uo = 100;
    if ("xy".equals(PLANES))
    {
      sh2 = new xShape[1];
      sh2loc = new double[1];
      xVector dummy = new xVector(new double[]{0,0,0});
      sh2[0] = sh3.schnitt(dummy,xcoord,ycoord);
      sh2loc[0] = 0;
    }
    else if ("yx".equals(PLANES))
    {
      sh2 = new xShape[1];
      sh2loc = new double[1];
      xVector dummy = new xVector(new double[]{0,0,0});
      sh2[0] = sh3.schnitt(dummy,ycoord,xcoord);
      sh2loc[0] = 0;
    }
    else if ("xz".equals(PLANES))
    {
      sh2 = new xShape[1];
      sh2loc = new double[1];
      xVector dummy = new xVector(new double[]{0,0,0});
      sh2[0] = sh3.schnitt(dummy,xcoord,zcoord);
      sh2loc[0] = 0;
    }
    else if ("zx".equals(PLANES))
    {
      sh2 = new xShape[1];
      sh2loc = new double[1];
      xVector dummy = new xVector(new double[]{0,0,0});
      sh2[0] = sh3.schnitt(dummy,zcoord,xcoord);
      sh2loc[0] = 0;
    }
    else if ("yz".equals(PLANES))
    {
      sh2 = new xShape[1];
      sh2loc = new double[1];
      if ("G".equals(RISS))
      {
        xVector dummy = new xVector(new double[]{0,0,0});
        sh2[0] = sh3.schnitt(dummy,ycoord,zcoord);
      }
      else if ("S".equals(RISS))
      {
        xVector dummy = new xVector(new double[]{0,0,0});
        sh2[0] = sh3.schnitt(dummy,xcoord,zcoord);
      }
      else if ("A".equals(RISS))
      {
        xVector dummy = new xVector(new double[]{0,0,0});
        sh2[0] = sh3.schnitt(dummy,xcoord,ycoord);
      }
      sh2loc[0] = 0;
      System.out.println("hull volume: "+v);
    }
  }

  /**
   * Scans the three edges of each triangle, vertex j to (j+1)%3, for the shortest and longest
   * length in the converted space. Shared edges are measured twice, which leaves min and max
   * unchanged. With no triangles it prints the start values 1E38 and 0.
   */
  public void printMinMaxDist()
  {
    double mindist = 1E38;
    double maxdist = 0;

    for (int i = 0; i < tr3Tris.length; i++)
      for (int j = 0; j < 3; j++)
      {
        double dist = Math.sqrt( Math.pow(trPnts[tr3Tris[i][j]][0] - trPnts[tr3Tris[i][(j+1)%3]][0],2) +
                                 Math.pow(trPnts[tr3Tris[i][j]][1] - trPnts[tr3Tris[i][(j+1)%3]][1],2) +
                                 Math.pow(trPnts[tr3Tris[i][j]][2] - trPnts[tr3Tris[i][(j+1)%3]][2],2) );
        mindist = dist<mindist ? dist : mindist;
        maxdist = dist>maxdist ? dist : maxdist;
      }
    System.out.println("mindist: "+mindist+"    maxdist: "+maxdist);
  }

  /**
   * Draws into the frame, creating one if none was passed. The center mark sits at (50,0) in
   * slice-plane coordinates.
   */
  public void display3D()
  {
    if (frame == null)
      frame = new xGeomView("xMaxChroma");

    frame.setColor(centerCol);
    frame.setThick(5);
    frame.addPoint(new xVector(new double[]{50,0}));

    if (dispMode.toUpperCase().indexOf("S") >= 0)
    {
      frame.setColor(shapeCol);
      frame.setThick(1);
      for (int i = 0; i < sh2.length; i++)
        if (sh2[i] != null)
          frame.addShape(sh2[i]);
    }

    if (dispMode.toUpperCase().indexOf("P") >= 0)
    {
      // Projects points onto the PLANES pair; a pair not listed leaves the array filled with
      // nulls.
      xVector[] pnts = new xVector[trPnts.length];

      if ("xy".equals(PLANES))
        for (int i = 0; i < trPnts.length; i++)
          pnts[i] = new xVector(new double[]{trPnts[i][0],trPnts[i][1]});
      else if ("yx".equals(PLANES))
        for (int i = 0; i < trPnts.length; i++)
          pnts[i] = new xVector(new double[]{trPnts[i][1],trPnts[i][0]});
      else if ("xz".equals(PLANES))
        for (int i = 0; i < trPnts.length; i++)
          pnts[i] = new xVector(new double[]{trPnts[i][0],trPnts[i][2]});
      else if ("zx".equals(PLANES))
        for (int i = 0; i < trPnts.length; i++)
          pnts[i] = new xVector(new double[]{trPnts[i][2],trPnts[i][0]});
      else if ("yz".equals(PLANES))
        for (int i = 0; i < trPnts.length; i++)
          pnts[i] = new xVector(new double[]{trPnts[i][1],trPnts[i][2]});
      else if ("zy".equals(PLANES))
        for (int i = 0; i < trPnts.length; i++)
          pnts[i] = new xVector(new double[]{trPnts[i][2],trPnts[i][1]});

      frame.setColor(pointCol);
      frame.setThick(2);
      frame.addPoints(pnts);
    }
  }

  /**
   * Projects trPnts onto the PLANES pair, draws the points and a center mark at (0,0), then builds
   * sh2 from the projected points and the contour indices in tr2Edgs. This works because the
   * projected array keeps the row order the 2D tracker was given.
   */
  public void display2D()
  {
    if (frame == null)
      frame = new xGeomView("xMaxChroma");

    xVector[] pnts = new xVector[trPnts.length];
    if ("xy".equals(PLANES))
      for (int i = 0; i < trPnts.length; i++)
        pnts[i] = new xVector(new double[]{trPnts[i][0],trPnts[i][1]});
    else if ("yx".equals(PLANES))
      for (int i = 0; i < trPnts.length; i++)
        pnts[i] = new xVector(new double[]{trPnts[i][1],trPnts[i][0]});
    else if ("xz".equals(PLANES))
      for (int i = 0; i < trPnts.length; i++)
        pnts[i] = new xVector(new double[]{trPnts[i][0],trPnts[i][2]});
    else if ("zx".equals(PLANES))
      for (int i = 0; i < trPnts.length; i++)
        pnts[i] = new xVector(new double[]{trPnts[i][2],trPnts[i][0]});
    else if ("yz".equals(PLANES))
      for (int i = 0; i < trPnts.length; i++)
        pnts[i] = new xVector(new double[]{trPnts[i][1],trPnts[i][2]});
    else if ("zy".equals(PLANES))
      for (int i = 0; i < trPnts.length; i++)
        pnts[i] = new xVector(new double[]{trPnts[i][2],trPnts[i][1]});

    frame.setColor(pointCol);
    frame.setThick(1);
    frame.addPoints(pnts);

    frame.setColor(centerCol);
    frame.setThick(5);
    frame.addPoint(new xVector(new double[]{0,0}));

    sh2 = new xShape[1];
    sh2[0] = new xShape(pnts,tr2Edgs);
    frame.setColor(shapeCol);
    frame.setThick(1);
    frame.addShape(sh2[0]);
  }

  /**
   * Feeds pnts to the 3D tracker with minDist as point spacing, an error bound of 1e-7 and an
   * unlimited radius, then takes its points and triangle indices. The printed count difference is
   * the number of input points the tracker did not keep.
   */
  private void nowTrackThatShit3D()
  {
    tr3 = new xTrack3D();
    tr3.setMinDist(minDist);
    tr3.setMaxErr(1e-7);
    tr3.setRad(Double.POSITIVE_INFINITY);
    tr3.setPnts(pnts);

    tr3.setPrintfMode(); tr3.setFormat("%6.2f");

    System.out.println("anzPnt:              "+tr3.getAnzPnt());
    System.out.println("thrown away:         "+(tr3.getAnzInitPnt()-tr3.getAnzPnt()));
    System.out.println("start tracking 3D...");
    tr3.track();
    System.out.println("...end tracking 3D");
    System.out.println("double edges:        "+tr3.getDoubleEdgeNum());
    System.out.println("is closed:           "+tr3.isClosed());

    trPnts = tr3.getPnts();
    tr3Tris = tr3.getTri();
    // Optional refinement: doubleResolution with maxEdgLen replaces both points and triangles
    // together, so the indices stay consistent with the points.
    if (anzDouble > 0)
    {
      sh3 = new xShape(trPnts,tr3Tris);
      sh3 = sh3.doubleResolution(maxEdgLen);
      trPnts = sh3.getPnts();
      tr3Tris = sh3.get3DEdges();
    }

    System.out.println("# surface points:    "+trPnts.length);
    System.out.println("# surface triangles: "+tr3Tris.length);

    // Bounding-box corners come from the tracker with an empty color-space tag; the conversion
    // step later turns them into the output space.
    minCol = new xColorimetry(tr3.getMinX(), tr3.getMinY(), tr3.getMinZ(), "");
    maxCol = new xColorimetry(tr3.getMaxX(), tr3.getMaxY(), tr3.getMaxZ(), "");
  }

  /**
   * Projects pnts onto the PLANES pair for xTrack2D, and any other pair leaves every coordinate at
   * 0. The 3D points themselves become trPnts, so tr2Edgs indexes both the projected rows and the
   * original rows.
   */
  private void nowTrackThatShit2D()
  {
    double[][] pntList = new double[pnts.length][2];
    if ("xy".equals(PLANES))
    {
      for (int i = 0; i < pnts.length; i++)
      {
        pntList[i][0] = pnts[i][0];
        pntList[i][1] = pnts[i][1];
      }
    }
    else if ("xz".equals(PLANES))
    {
      for (int i = 0; i < pnts.length; i++)
      {
        pntList[i][0] = pnts[i][0];
        pntList[i][1] = pnts[i][2];
      }
    }
    else if ("yz".equals(PLANES))
    {
      for (int i = 0; i < pnts.length; i++)
      {
        pntList[i][0] = pnts[i][1];
        pntList[i][1] = pnts[i][2];
      }
    }
    System.out.println("2D tracking...");
    tr2 = new xTrack2D(pntList,RADIUS);
    tr2.track();
    System.out.println("...2D tracking");

    trPnts = pnts;
    tr2Edgs = tr2.getCont();

    System.out.println("# edge points: "+trPnts.length);
    System.out.println("# edges:       "+tr2Edgs.length);
  }

  /**
   * Reads one file, or, when the name is not a regular file, each entry that xUtil.listFiles
   * returns through xMatfileFilter. Files are concatenated in that order by allocating a larger
   * array per file; System.arraycopy moves row references, not values. With no matching files it
   * returns null.
   */
  private double[][] readAllPkte(String name)
  {
    int anz = 0;
    double[][] pntList = null;
    double[][] tmpList = null;

    File dir = new File(name);
    if (!dir.isFile())
    {
      String[] files = xUtil.listFiles(name,new xMatfileFilter());
      for (int i = 0; i < files.length; i++)
      {
        System.out.println(files[i]);
        tmpList = readPkte(files[i]);
        double[][] newList = new double[anz + tmpList.length][3];
        if (pntList != null) System.arraycopy(pntList,0,newList,0,anz);
        System.arraycopy(tmpList,0,newList,anz,tmpList.length);
        anz += tmpList.length;
        pntList = newList;
      }
    }
    else
    {
      System.out.println(name);
      pntList = readPkte(name);
    }
    return pntList;
  }

  /**
   * Splits each line on whitespace, strips a trailing comma from each token, skips the first token
   * as a label and takes tokens 1 to 3 as coordinates; later tokens are ignored. Example: "P12
   * 50.0, 20.5, -3.0" yields {50.0, 20.5, -3.0}, while a header such as "Name L a b" fails to
   * parse. Returns null when the file cannot be opened.
   */
  private double[][] readPkte(String name)
  {
    xFile in = new xFile();
    if (!in.open("R",name))
    {
      System.out.println("file "+name+" not found");
      return null;
    }

    // in.length() sizes the buffer, and the result is trimmed to the j rows actually accepted.
    int inAnz = in.length();
    double[][] pntList = new double[inAnz][3];
    String a = null;
    int j = 0;
    while ( (a=in.read()) != null )
    {
      StringTokenizer str = new StringTokenizer(a.trim());
      int i = 0;
      boolean skip = false;
      while (str.hasMoreTokens())
      {
        String num = str.nextToken();
        if (num.endsWith(",")) num = num.substring(0,num.length()-1);
        if (i > 0 && i < 4)
          try { pntList[j][i-1] = Double.parseDouble(num); }
          catch (NumberFormatException ex) { skip = true; }
        i++;
      }
      // A line with an unparsable or missing coordinate is not counted, so the next line
      // overwrites its row.
      if (skip == false && i >= 4) j++;
    }
    in.close();
    if (j < inAnz)
    {
      double[][] tmp = new double[j][3];
      System.arraycopy(pntList,0,tmp,0,j);
      pntList = tmp;
    }
    return pntList;
  }

  /**
   * Pairs a sort key with the original index, so Arrays.sort can reorder by key while remembering
   * where each entry came from. compareTo orders ascending and treats NaN as equal to every value.
   */
  private static class xSort implements Comparable
  {
    private double dist;
    private int index;

    public xSort(double dist, int index) { this.dist = dist; this.index = index; }

    public String toString() { return ""+dist+",\t"+index; }

    public int compareTo(Object o)
    {
      if (dist > ((xSort)o).dist)
        return 1;
      if (dist < ((xSort)o).dist)
        return -1;
      return 0;
    }
  }

  /**
   * Accepts directories, and files whose base name ends in .txt and does not start with z, both
   * compared case-insensitively. The base name is cut after the last slash or backslash, so either
   * separator works.
   */
  private class xMatfileFilter implements FileFilter
  {
    public boolean accept(File pathname)
    {
      String pname = pathname.getAbsolutePath();
      int t;
      if ( (t=Math.max(pname.lastIndexOf("\\"), pname.lastIndexOf("/"))) >= 0)
        pname = pname.substring(t+1);

      return pathname.isDirectory() || (pname.toLowerCase().endsWith(".txt") && !pname.toLowerCase().startsWith("z"));
    }
  }

  /**
   * tr2Edgs holds contour indices from 2D tracking and tr3Tris holds triples of indices into
   * trPnts. pnts is the loaded input, and trPnts holds the tracked points, converted in place
   * after tracking.
   */
  private int[] tr2Edgs;
  private int[][] tr3Tris;
  private double[][] pnts;
  private double[][] trPnts;
  /**
   * sh2loc holds the position of each slice in sh2 and heads the printLch columns. lch[u][k] is
   * the chroma of slice u at hue k*INTH, or -1 when there was no hit.
   */
  private double[] sh2loc;
  private double[][] lch;

  private xTrack2D tr2;
  private xTrack3D tr3;
  private xShape sh3;
  private xShape[] sh2;
  private xColorimetry minCol;
  private xColorimetry maxCol;
  /**
   * Reference white from calculate's illuminant, used for the XYZ to Lab or Luv step.
   */
  private xColorimetry lichtart;

  private xGeomView frame;
}
