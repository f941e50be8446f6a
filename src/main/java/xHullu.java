/*
 * Test driver for color-gamut hulls: for each entry of source, main builds a 3D point set of the
 * kind given in srctyp, quantizes it, computes its convex hull and prints the hull volume. When
 * farbraum and rgbfarbraum differ, the hull's points are converted to the second color space and
 * the volume is computed again there. The hull is then drawn in an xGeomView, as slices or in 3D
 * depending on imgMd. xMatfileFilter is a separate file filter that accepts directories and names
 * ending in one of a ';'-separated list of extensions.
 */
import java.awt.Color;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Calendar;

import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;
import xjava.display.xGeomView;
import xjava.pointxd.xPoint2D;
import xjava.pointxd.xPoint3D;
import xjava.qhull.xQuickHull;
import xjava.qhull.xQuickHull2D;
import xjava.utilities.xUtil;

/**
 * Minimales Funktionsprogramm zum Hullu-Testen.<p>
 *
 *
 */
public class xHullu
  {
  private final static boolean DEBUG=true;
  /**
   * Wellenlänge
   */
  private final static int LLO=340;
  private final static int LHI=830;

  /**RGB- Abtastung von [0..1] in diesen Schritten pro Linie diskretisieren*/
  private final static int RGBRES=1;

  /** Lichtquelle für alles das hier*/
  private static String LIGHTSRC="D50";
  /**
   * Testpunkte, Größen
   */
  private static int TESTANZ=32768;
  /**
   * TESTANZ, this value and TESTSCATT are passed to generateCols for source kind 5.
   */
  private static double TESTWIDTH=100;
  private static double TESTSCATT=.1;
  /**
   * Normal passed to projectTo2D, slice2D and display3D.
   */
  private static xPoint3D NORM=new xPoint3D(1,0,0);
  /**
   * Number of decimal places kept by quantizePoints.
   */
  private static int NACHKOMMASTELLEN=6;

  /**
   * Main
   */
  public static void main(String args[]) throws IOException
    {
    /*Ausgabe Hullu-Objekt*/
    xGeomView g;
    /*Quelle für die Daten*/
    String dir="../../../";
    // -d overrides the data root, and a trailing '/' is added so the source paths below can be
    // appended directly.
    if (xUtil.getParam(args, "-d")!=null)
        dir=xUtil.getParam(args, "-d");
    if (!dir.trim().endsWith("/"))
        dir=dir.trim()+"/";
    System.out.println(dir);
    // For each entry of source, farbraum is the space the points are in and rgbfarbraum the space
    // the second volume is computed in; only the first entry differs, going from XYZ to Lab.
    String farbraum[]={"XYZ","Lab","Lab","Lab","Lab"};
    String rgbfarbraum[]={"Lab","Lab","Lab","Lab","Lab"};
    // Source kind per entry, matching the switch below: 0 for optimal colors, 1 for points read
    // from a file.
    int srctyp[]={0,1,1,1,1};
    String source[]={
                     dir+"optcol",
                     dir+"xjava/xDiverse/MaxChroma/HansMusterNeu",
                     dir+"xjava/xDiverse/MaxChroma/x12647-2.txt",
                     dir+"xjava/xDiverse/MaxChroma/x12647-3.txt",
                     };
    /** ursprgl. Bitmap*/
    String bitmapfile[]={
                         dir+"Bilder/TIF/N2_512rgb.tif",
                         };
    xChromRGB chromRGB[]={
                          xColorimetry.RGB_Adobe1998,
                          };
    double tol[]={-1};
    int param[]={5};
    int settings[]={1,2};
    String obsStr[]={"1929"};
    new xHullu();
    Color farben[][]=
      {
        {Color.yellow,Color.red,Color.black},
        {Color.orange,Color.blue,Color.black},
        {Color.red,Color.red,Color.black},{Color.green,Color.green,Color.black},
        {Color.blue,Color.blue,Color.black},{Color.magenta,Color.magenta,Color.black},
        {new Color(0.3f,0.4f,0.5f),new Color(0.3f,0.4f,0.5f),Color.black},
      {Color.black,Color.black,Color.black},
      {Color.black,Color.black,Color.black},

      /*XYZ*/
      {Color.red,Color.red,Color.black},
	    {Color.green,Color.green,Color.black},
	    {Color.blue,Color.blue,Color.black},
	    {Color.orange,Color.orange,Color.black},
	    {Color.magenta,Color.magenta,Color.black},
      {Color.black,Color.black,Color.black},
      };
    // imgMd indexes the single-element tables bitmapfile, chromRGB, tol, param and obsStr, and
    // also settings. It also picks the display mode: 0 for slices, 1 for a 3D view, 2 for a 3D
    // view with slices.
    int imgMd=0;
    // The pass count is the shorter of srctyp and source, here 4.
    for (int typ=0;typ<Math.min(srctyp.length,source.length);typ++)
      {
      int dim=3; // 3: Hülle in 3D, sonst Projektion nach 2D
      int off=1; // 1: Konkavitäten der 2D-Hülle berechnen
      xQuickHull2D H2D=null;
      xQuickHull H3D=null;
      xPoint3D []Pts=null;
      switch (srctyp[typ])
        {
        case 0:
          System.out.println("Optimal colors");
          Pts=xHullUtilities.makeOptCols(LIGHTSRC,RGBRES,0,null);
          break;
        case 1:
          System.out.println("Colors from "+source[typ]);
          Pts=xHullUtilities.readAllPkte(source[typ]);
          break;
        case 2:
          System.out.println("Colors from image "+bitmapfile[imgMd]);
          Pts=xHullUtilities.readImagePixs(bitmapfile[imgMd],"sRGB");
          break;
        case 3:
          System.out.println("RGB colors "+chromRGB[imgMd]);
          Pts=xHullUtilities.makeRGBCols(chromRGB[imgMd],tol[imgMd],param[imgMd]);
          break;
        case 4:
          System.out.println("Munsell colors");
          Pts=xHullUtilities.getMunsellCols(obsStr[imgMd],LIGHTSRC);
          break;
        case 5:
          System.out.println("Points within a cube or sphere");
          Pts=xHullUtilities.generateCols(settings[imgMd],TESTANZ,TESTWIDTH,TESTSCATT);
          break;
        default: break;
        }
      System.out.println("Number of points before quantization: "+Pts.length);

      /*Punkte auf Quantisierung bringen*/
      Pts=xHullUtilities.quantizePoints(Pts,NACHKOMMASTELLEN);
      // Counts before and after are printed so that any change from rounding to NACHKOMMASTELLEN
      // places shows.
      System.out.println("Number of points after quantization: "+Pts.length);
      // dim is fixed at 3 above, so each pass takes the 3D branch.
      if (dim!=3)
        {
        /*Punkte auf Ebene rechnen*/
        xPoint2D PT[]=xHullUtilities.projectTo2D(Pts,NORM);
        /*hullfunktion 2D*/
        System.out.println("quickHullThatShit2D start "+Calendar.getInstance().getTime());
        H2D=xHullUtilities.quickHullThatShit2D(PT,0);
        if (off==1)
          H2D.concavities(5);
        System.out.println("quickHullThatShit2D end "+Calendar.getInstance().getTime());
        }
      else
        {
        /*hullfunktion 3D*/
        System.out.println("quickHullThatShit3D start "+Calendar.getInstance().getTime());
        H3D=xHullUtilities.quickHullThatShit3D(Pts);
        double volume=H3D.calcVolume();
        System.out.println("quickHullThatShit3D end "+Calendar.getInstance().getTime());
        System.out.println("volume in "+farbraum[typ]+":       "+volume);
        }
      // The hull object built in farbraum receives the converted points through setPnts instead of
      // being rebuilt, and the volume below is then computed from it.
      if (!farbraum[typ].equals(rgbfarbraum[typ]))
        {
        System.out.println("convert from "+farbraum[typ]+" to "+rgbfarbraum[typ]);
      /*Punkte in anderen Raum rechnen*/
        H3D.setPnts(
          xHullUtilities.any2any(
          Pts,LIGHTSRC,farbraum[typ],rgbfarbraum[typ]
          ,0,0));
          }
      /*CalcVolume*/
      System.out.println("calculate hull volume in "+rgbfarbraum[typ]);
      double vol=H3D.calcVolume2D3D();

      System.out.println("volume in "+rgbfarbraum[typ]+":       "+vol);
      /* Viewer aufbauen und Shapes übertragen*/
      if (dim!=3)
        {
        g=new xGeomView("xHullu");
        xHullUtilities.display2D(g,H2D,farben[typ][1],farben[typ][0],3);
        xHullUtilities.displayCenter(g,farben[typ][2]);
        }
      else
        {
        g=new xGeomView("xHullu1");
        xHullUtilities.displayCenter(g,farben[typ][2]);
        double dists[]=null;
        // anzahl sets the number of slices, and dists is sized to match before slice2D.
        int anzahl=50;
        switch (imgMd)
          {
          case 0:
            dists=new double[anzahl];
            xHullUtilities.displayShapes2D
              (
                g,xHullUtilities.slice2D(H3D,true,NORM,anzahl,dists),farben[typ][1]
              );

            break;
          case 1:
            xHullUtilities.display3D
              (
                g,H3D,NORM,farben[typ][1],farben[typ][0],3
              );
            break;
          case 2:
            xHullUtilities.display3D
              (
                g,H3D,true,NORM,anzahl,farben[typ][0],farben[typ][1],3
              );
            break;
          default:
          }
        }
      }
    }
    public static class xMatfileFilter implements FileFilter
    {
    private String[] extensions;
    public xMatfileFilter(String type){
        // A blank type gives no extensions, so accept then passes directories only.
        if (type.trim().length()==0){extensions=new String[]{};return;}
        int anz=1;
        String erg=type;
        // Counts the ';' characters to size the array, then cuts the string piece by piece;
        // 'tif;jpg;png' gives anz 3 and the extensions tif, jpg and png, the last one taken after
        // the final ';'.
        while (erg.indexOf(';')>=0){anz++;erg=erg.substring(erg.indexOf(';')+1);}
        extensions=new String[anz];
        erg=type;
        for (int i=0;i<anz-1;i++)
            {
            extensions[i]=erg.substring(0,erg.indexOf(';'));
            erg=erg.substring(erg.indexOf(';')+1);
            }
        extensions[anz-1]=erg;
        }
    public boolean accept(File pathname){
        String ersatz,path=pathname.getAbsolutePath();
        // Keeps the text after the last backslash; without one, lastIndexOf gives -1 and the whole
        // path is kept, which the suffix test treats the same.
        ersatz=path.substring(path.lastIndexOf("\\")+1);
        //wenn es ein Verzeichnis ist, immer gut!
        boolean result=pathname.isDirectory();
        for (int i=0;i<extensions.length;i++)
            result|=ersatz.toLowerCase().endsWith(extensions[i]);
        return result;
        }
    }
  }
