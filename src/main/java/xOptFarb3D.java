/*
 * Loads a triangulated surface from a text file, hands its points and triangles to xTrack3D and
 * reads them back, then draws the points and a series of planar sections in an xGeomView window.
 * The input is a count line followed by that many comma-separated x, y, z lines, then a second
 * count line and that many comma-separated vertex-index triples. readCIE is a separate reader for
 * whitespace-separated spectral tables and returns them as an xSpectrum.
 */
import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import xjava.colorimetry.xSpectrum;
import xjava.display.xGeomView;
import xjava.file.xFile;
import xjava.geometry.xShape;
import xjava.matrix.xVector;
import xjava.tracking.xTrack3D;

public class xOptFarb3D {

  public final static String FILNAM3D      = "E:/Data/jdoe/xjava/xDiverse/OptFarb/xSurface.txt";
  public final static String NFILNAM3D     = "E:/Data/jdoe/xjava/xDiverse/OptFarb/xnSurface.txt";
  public final static boolean CALC3DSURF   = false;
  public final static boolean D50FROMFILE  = false;
  private final static double MAXERR       = 1.e-8;
  public final static double MINDIST       = 8.;
  public final static boolean DEBUG        = false;

  public static void main(String[] argv) {

    int[][] tri;

    String filnam = NFILNAM3D;
    xFile fil = new xFile();
    fil.open("R", filnam);

    int ipntNum = Integer.parseInt(fil.read());
    double[][] d = new double[ipntNum][];
    for (int i=0; i<ipntNum; i++) {
      String str = fil.read();
      d[i] = new double[3];
      // Each field is cut at the next comma. A line with fewer than two commas makes indexOf
      // return -1, substring throws, and main ends.
      String x= str.substring(0,str.indexOf(","));
      d[i][0] = Double.parseDouble(x.trim());
      str = str.substring(str.indexOf(",")+1);
      x = str.substring(0,str.indexOf(","));
      d[i][1] = Double.parseDouble(x.trim());
      str = str.substring(str.indexOf(",")+1);
      x = str.substring(0);
      d[i][2] = Double.parseDouble(x.trim());
    }

    // The triangle section starts right after the last point line, and its values are indices into
    // the point array d.
    int itriNum = Integer.parseInt(fil.read());
    tri = new int[itriNum][];
    for (int i=0; i<itriNum; i++) {
      String str = fil.read();
      tri[i] = new int[3];
      String x= str.substring(0,str.indexOf(","));
      tri[i][0] = Integer.parseInt(x.trim());
      str = str.substring(str.indexOf(",")+1);
      x = str.substring(0,str.indexOf(","));
      tri[i][1] = Integer.parseInt(x.trim());
      str = str.substring(str.indexOf(",")+1);
      x = str.substring(0);
      tri[i][2] = Integer.parseInt(x.trim());
    }
    xTrack3D trc = new xTrack3D();
    trc.setPnts(d);
    trc.setTri(tri);


    System.out.println("display...");
    xVector dXX = new xVector(new double[]{0.,1.,0.});
    xVector dZZ = new xVector(new double[]{0.,0.,1.});
    xGeomView geom = new xGeomView("OptFarb3D");

    int cx = 0;
    int cy = 0;
    double deltaX = 0;
    double deltaY = 0;

    double[][] pnt           = trc.getPnts();
    int[][] triang           = trc.getTri();
    xVector[] vp = new xVector[pnt.length];
    for (int i=0; i<pnt.length; i++) {
      // Display vectors take the coordinates in the order (y, z, x), so the first stored
      // coordinate becomes the display's third axis.
      vp[i] = new xVector(new double[]{pnt[i][1],pnt[i][2],pnt[i][0]});
    }
    geom.addPoints(vp);
    xShape surf = new xShape(pnt,triang);
    // Cuts the surface at x = 0, 8, ..., 96, which gives thirteen sections. Each passes through
    // the point (x,0,0), with dXX and dZZ as the two direction vectors.
    for (int x=0; x<100; x+=8) {
      xShape l = surf.schnitt(new xVector(new double[]{x,0,0}),
                              dXX,dZZ);
      xShape lp = l.trans(cx*deltaX, cy*deltaY);
      geom.setColor(Color.red);
      geom.setThick(1);
      geom.addShape(lp);
      // cx counts columns 0 to 3 and then wraps, moving to the next row cy. trans receives
      // cx*deltaX and cy*deltaY as the offset.
      if (++cx==4) { cx=0; cy++;}
    }
  }

  public static xSpectrum readCIE(String name, int maxCols) {

    int iZeile, iSpalte;
    String ts0, ts1;

    double[] dIn   = new double[16];
    xSpectrum spc = null;
    int iMaxCurves;
    int iMax = 0;

    try {
      BufferedReader fil = new BufferedReader(new FileReader(name));

       // Spezialtrick um File bis zum Ende auszulesen
       Object Dummy;
       // A read-ahead limit of the file length plus one lets reset return to the start after every
       // line has been counted. iMax is then the line count minus the header line, and it sets the
       // number of spectrum rows.
       fil.mark((int) (new File(name)).length()+1);
       while ((Dummy = fil.readLine()) != null) iMax++;
       iMax -= 1;
       fil.reset();

       // Einlesen
       String s = fil.readLine();
       spc = new xSpectrum(maxCols,iMax);

       iZeile = 0;
       while ((ts0 = fil.readLine()) != null) {
         // Trim line
         ts0 = ts0.trim();

         // Separate floats
         iSpalte = 0;
         // Splits on spaces (char code 32). Each token before a space loses one trailing comma and
         // is parsed into dIn. A token that is not a number undoes the column increment, so text
         // columns are skipped.
         while ((iMaxCurves=ts0.indexOf(32))>0) {
           ts1 = ts0.substring(0,iMaxCurves);
           // strip a trailing comma
           if (ts1.charAt(ts1.length()-1)==',') {
             ts1 = ts1.substring(0,ts1.length()-1);
           }
           ts0 = ts0.substring(iMaxCurves).trim();
           try {
             dIn[iSpalte++] = Double.parseDouble(ts1);
           } catch (NumberFormatException ne) {
             iSpalte--;
           }
         }
         // The last token has no following space and is parsed here, so a trailing comma on it
         // fails the parse and the generic catch exits. The row uses the last maxCols+1 numbers.
         // With maxCols 3 and "380, 0.1, 0.2, 0.3", iSpalte ends at 3, the wavelength is dIn[0] =
         // 380 and the values are dIn[1..3]. Any earlier columns are ignored, and more than 16
         // numbers overflow dIn.
         if (ts0.trim().length()>0) {
           dIn[iSpalte] = Double.parseDouble(ts0);
           spc.setww(iZeile,dIn[iSpalte-maxCols]);
           for (int i=0; i<maxCols; i++)
            spc.setss(iZeile,i,dIn[iSpalte+(i-maxCols+1)]);
           iZeile++;
         } else {
           iSpalte--;
         }
       }
       fil.close();
    } catch (IOException e) {
      System.out.println("******** File "+name+" not found ********");
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
    return spc;
  }
}
