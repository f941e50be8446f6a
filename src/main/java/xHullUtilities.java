/*
 * Static helpers that turn color data into 3D point clouds, build hulls over them, and then
 * measure or draw those hulls. Points come from several sources: image pixels converted from a
 * named RGB space to XYZ, text files, evenly stepped RGB grids, Munsell tables, optimal colors, or
 * random test shapes. quantizePoints can round and deduplicate a cloud before quickHullThatShit3D
 * or quickHullThatShit2D computes its hull. The resulting hull can be cut into parallel 2D slices,
 * converted between color spaces, reduced to a chroma table per lightness and hue, integrated into
 * a volume, or drawn in an xGeomView. The static tables farbSpecTyp and farbSpecChrom act as
 * shared lookup state, and makeRGBCols can overwrite the gamma of the chromaticity object it is
 * handed.
 */
import java.awt.Color;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;
import xjava.colorimetry.xMunsell;
import xjava.colorimetry.xSpectrum;
import xjava.display.xGeomView;
import xjava.file.xFile;
import xjava.geometry.xShape;
import xjava.imagegrabber.xImageGrabber;
import xjava.matrix.xMatrix;
import xjava.matrix.xVector;
import xjava.pointxd.xPoint2D;
import xjava.pointxd.xPoint3D;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.qhull.xQuickHull;
import xjava.qhull.xQuickHull2D;
import xjava.utilities.xUtil;

public class xHullUtilities {
	/**
	 * Names accepted by readImagePix and readImageCol; the position found here indexes
	 * farbSpecChrom, so both arrays must keep the same order and length (17 entries each).
	 */
	public static String[] farbSpecTyp = new String[] { "Adobe1998", "AdobeMonitor", "Apple", "CIE", "ColorMatch", "sRGB",
		        "GenericEBUMonitor", "GenericMonitor", "KODAKOpenInterchange", "NECMultiSyncMonitor", "NTSC1953", "PAL",
		        "ROMM", "SMPTE", "WideGamut", "ECI", "KodakDC" };
  /**
   * Chromaticity sets in the same order as farbSpecTyp, e.g. "PAL" at position 11 maps to
   * RGB_PAL_SECAM.
   */
  public static xChromRGB[] farbSpecChrom = new xChromRGB[] { xColorimetry.RGB_Adobe1998, xColorimetry.RGB_AdobeMonitor, xColorimetry.RGB_Apple,
		        xColorimetry.RGB_CIE, xColorimetry.RGB_ColorMatch, xColorimetry.sRGB_IEC61966_2_1, xColorimetry.RGB_GenericEBUMonitor, xColorimetry.RGB_GenericMonitor,
		        xColorimetry.RGB_KODAKOpenInterchange, xColorimetry.RGB_NECMultiSyncMonitor, xColorimetry.RGB_NTSC1953, xColorimetry.RGB_PAL_SECAM, xColorimetry.RGB_ROMM,
		        xColorimetry.RGB_SMPTE_C,
		        xColorimetry.RGB_WideGamut, xColorimetry.RGB_ECI, xColorimetry.RGB_KODAK_DC };
  /**
   * One illuminant name per entry, at the same 17 positions as farbSpecTyp (e.g. position 3,
   * "CIE", pairs with "E").
   */
  public static String[] farbSpecLight = new String[] { "D65", "D65", "D65", "E", "D50", "D65", "D50", "D50", "D50", "D50", "C", "D65", "D50", "D65", "D50", "D50", "D50" };
	/**
	 * Constant switch; while true, hull timing, counts and each file name read are printed to
	 * standard output.
	 */
	private final static boolean DEBUG = true;
  private final static int LLO = 340; // band limits of the light
  private final static int LHI = 830;
	/**
	 * default number of bits for the esRGB conversion
	 */
	public final static int NBITS = 10;
	
	
	public static void main(String[] argv) {

	}
	  /**
	   * Mask bit 1 draws the hull slices and bit 2 draws the projected points, so 3 draws both;
	   * rotZ decides whether numSlices is a slice count or a slice spacing, as described in
	   * slice2D.
	   */
	  public static void display3D(xGeomView geomView, xQuickHull quickHull, boolean rotZ, xPoint3D rotAxis, int numSlices, Color pColor,
		          Color sColor, int mask) {
		        // display slices and / or points of the hull of a three dimensional gamut in a geometric view

		        // Parameter:
		        // geomView: geom view
		        // rotZ: slices along Z axis or rotAxis axis
		        // 2d Slice is perpendicular to rotation axis
		        // rotAxis: rotation axis in 3d (SpektralachseV)
		        // numSlices: gives either deltaZ or numSlices along Z axis, depending on rotZ
		        // pColor: color of points
		        // sColor: slice color
		        // mask: 1: display slices only, 2: display projected points only, 3: both
		      
		        if ((mask & 1) > 0) {
		          // No slicePos array is passed, so slice positions are computed but not reported.
		          xShape[] xShape = slice2D(quickHull, rotZ, rotAxis, numSlices, null);
		          displayShapes2D(geomView, xShape, sColor);
		        }
		        // Point cloud
		        if ((mask & 2) > 0) {
		          // Every input point is projected, not only the hull vertices.
		          xPoint2D[] p2 = projectTo2D(quickHull.getPnts3D(), rotAxis);
		          geomView.setColor(pColor);
		          geomView.setThick(1);
		          geomView.addPoints(p2);
		        }
		      }
	  public static void displayShape2D(xGeomView geomView, xShape xShape, Color color) {
		        geomView.setColor(color);
		        geomView.setThick(1);
		        geomView.addShape(xShape);
		      }

	  static public void displayShapes2D(xGeomView geomView, xShape[] xShape, Color color) {
		        for (int k = 0; k < xShape.length; k++) {
		          geomView.setColor(color);
		          geomView.setThick(1);
		          geomView.addShape(xShape[k]);
		        }
		      }
	
	  /**
	   * Builds a shape from the hull's points and triangle indices and cuts it with schnitt3D;
	   * calcLchBoundrs passes (l,0,0) and (1,0,0) here to get the slice at lightness l.
	   */
	  public static xShape slice2D(xQuickHull quickHull, xPoint3D scmin, xPoint3D smax) {
		        xShape xShape = new xShape(quickHull.getPnts3D(), quickHull.getHull());
		        return xShape.schnitt3D(scmin, smax);
		      }
	  /**
	   * Finds the extent of the cloud along rotAxis, spaces n planes across it, and cuts the hull
	   * shape with each plane via nschnitt. Requires at least one point, because the point with
	   * the lowest axis coordinate is the origin of every plane; the returned array has one shape
	   * per plane, in increasing axis order.
	   */
	  public static xShape[] slice2D(xQuickHull quickHull, boolean rotZ, xPoint3D rotAxis, int numSlices, double[] slicePos) {
		        // compute slices through a three dimensional point cloud

		        // quickHull: quickhull class
		        // rotZ: slices along Z axis or rotAxis axis
		        // 2d Slice is perpendicular to rotation axis
		        // rotAxis: rotation axis in 3d (SpektralachseV)
		        // numSlices: gives either deltaZ or numSlices along Z axis, depending on rotZ
		        // slicePos: gives the position of the slices along the axis if not equal null.

		        double zmin = 1E38;
		        double zmax = -1E38;
		        xPoint3D p3Pnt = null;
		        xPoint3D p3Pnt1 = null;
		        xPoint3D[] p3;
		        int k;

		        p3 = quickHull.getPnts3D();
		        // Each point is transformed by rotAxis and its z is the coordinate along the axis;
		        // p3Pnt keeps the original point with the smallest z and is the base from which
		        // plane offsets are measured.
		        for (k = 0; k < p3.length; k++) {
            xPoint3D xPoint = p3[k].transform(rotAxis);
            if (xPoint.z < zmin) {
            	zmin = xPoint.z;
		              p3Pnt = p3[k];
		            }
		            if (xPoint.z > zmax) {
		              zmax = xPoint.z;
		              p3Pnt1 = p3[k];
		            }
		          }

		        xPoint3D sF = null;
		        double sMin, sStep, sPos;
		        int n;
		        // numSlices is a count: e.g. zmin 0, zmax 100, numSlices 4 gives sStep 25 and
		        // planes at offsets 12.5, 37.5, 62.5, 87.5, each in the middle of its band.
		        if (rotZ) {
		          sStep = (zmax - zmin) / numSlices;
		          sMin = sStep / 2.0;
		          n = numSlices;
		        } else {
		          // numSlices is a spacing: e.g. spacing 10 over an extent of 95 gives n = 9
		          // planes, starting at (95 - 90) / 2 = 2.5, so the unused remainder is split
		          // evenly at both ends.
		          sMin = numSlices;
		          n = (int) ((zmax - zmin) / sMin);
		          sStep = sMin;
		          sMin = (zmax - zmin - n * sMin) / 2.0;
		        }
		        sPos = sMin;

		        xShape shape3D = new xShape(quickHull.getPnts3D(), quickHull.getHull());
		        // If the extent is smaller than the spacing, n is 0 and an empty array is
		        // returned.
		        xShape[] xShape2d = new xShape[n];
		        // Each plane passes through p3Pnt moved sPos along the unit axis and has rotAxis
		        // as its normal; when slicePos is given it must hold at least n entries and
		        // receives zmin + sPos for each plane.
		        for (k = 0; k < n; k++) {
		          if (slicePos != null)
		            slicePos[k] = zmin + sPos;
		          //Schichtschnitt 3D:
		          xShape ef = shape3D.nschnitt(p3Pnt.add(rotAxis.norm().scal(sPos)), rotAxis);
		          xShape2d[k] = ef;
		          sPos += sStep;
		        }

		        return xShape2d;
		      }
	  /**
	   * Mask bit 1 draws the raw 2D points and bit 2 draws the hull outline built from the hull's
	   * edge indices; the bit meanings differ from the slice-based display3D.
	   */
	  public static void display2D(xGeomView geomView, xQuickHull2D quickHull2d, Color pColor, Color sColor, int mask) {

		        // visual check of the hull of a two dimensional gamut

		        // geomView: geom view
		        // quickHull2d: quickhull class
		        // pColor: color of points
		        // sColor: slice color
		        // mask: 1: display points only, 2: display shape only, 3: both
		     
		        // Point cloud
		        if ((mask & 1) > 0) {
		          geomView.setColor(pColor);
		          geomView.setThick(1);
		          geomView.addPoints(quickHull2d.getPnts());
		        }
		        // Perimetric shape
		        if ((mask & 2) > 0) {
		          xShape es = new xShape(quickHull2d.getPnts(), quickHull2d.getHull());
		          geomView.setColor(sColor);
		          geomView.setThick(1);
		          geomView.addShape(es);
		        }
		      }
	  /**
	   * Transforms every point by rotAxis once and reuses the result: bit 1 draws the hull with
	   * the transformed points and the original triangle indices, and bit 2 draws those points
	   * flattened to their x and y.
	   */
	  public static void display3D(xGeomView geomView, xQuickHull quickHull, xPoint3D rotAxis, Color pColor, Color sColor, int mask) {
		        // display hull of a three dimensional gamute in a geometric view
		        xPoint3D[] p3 = quickHull.getPnts3D();
		        xPoint3D[] p3Tf = new xPoint3D[p3.length];
		        int k;
		        for (k = 0; k < p3.length; k++) {
		          p3Tf[k] = p3[k].transform(rotAxis);
		        }
		        if ((mask & 1) > 0) {
		          xShape shape_tf = new xShape(p3Tf, quickHull.getHull());
		          geomView.setColor(sColor);
		          geomView.setThick(1);
		          geomView.addShape(shape_tf);
		        }
		        if ((mask & 2) > 0) {
		          geomView.setColor(pColor);
		          geomView.setThick(1);
		          // Dropping z gives a view along the transformed axis.
		          xPoint2D xPoint[] = new xPoint2D[p3Tf.length];
		          for (k = 0; k < p3Tf.length; k++)
		            xPoint[k] = new xPoint2D(p3Tf[k].x, p3Tf[k].y);
		          geomView.addPoints(xPoint);
		        }
		      }
	  /**
	   * Draws a single 5-unit-thick point at the 2D origin.
	   */
	  public static void displayCenter(xGeomView geomView, Color cColor) {
		        // center
		       
		        geomView.setColor(cColor);
		        geomView.setThick(5);
		        geomView.addPoint(new xVector(new double[] { 0.0, 0.0 }));
		      }
	  
	  public static void displayAxis(xGeomView geomView, Color aColor) {
		       
		        // Achse:
		        geomView.setColor(aColor);
		        geomView.setThick(5);
		        geomView.addPoint(new xVector(new double[] { 0.0, 0.0 }));
		      }

	  /**
	   * Builds and calculates the 3D hull for the given points and returns it; with DEBUG on it
	   * also prints the elapsed time and the point, triangle, tetrahedron and volume figures.
	   */
	  public static xQuickHull quickHullThatShit3D(xPoint3D[] points3) {

		        // compute and print quick hull

		        long timeSeconds;
		        if (DEBUG)
		          System.out.println("3D hull start...");
		        // Starting from the negative start time and adding the end time leaves the elapsed
		        // milliseconds.
		        timeSeconds = -System.currentTimeMillis();
		        xQuickHull pQuickHull = new xQuickHull(points3);
		        pQuickHull.calculate();
		        timeSeconds += System.currentTimeMillis();
		        if (DEBUG) {
		          System.out.println("...3D hull end");
		          // Integer division truncates, so 1999 ms is printed as 1 second.
		          System.out.println("hull calculation time in seconds: " + (timeSeconds / 1000));
		          System.out.println("# points:     " + points3.length);
		          System.out.println("# triangles:  " + pQuickHull.getHull().length);
		          if (pQuickHull.getTetraeders() != null)
		            System.out.println("# tetraeders: " + pQuickHull.getTetraeders().length);
		          System.out.println("volume:       " + pQuickHull.getVolume());
		        }
		        return pQuickHull;
		      }
	  /**
	   * Calculates the 2D hull first; concavities is applied only when greatestJump is positive,
	   * so 0 or a negative value keeps the plain result.
	   */
	  public static xQuickHull2D quickHullThatShit2D(xPoint2D[] point2d, double greatestJump) {

		        // compute and print quick hull

		        long timeSeconds;
		        if (DEBUG)
		          System.out.println("2D hull start...");
		        timeSeconds = -System.currentTimeMillis();
		        xQuickHull2D pQuickHull2D = new xQuickHull2D(point2d);
		        pQuickHull2D.calculate();
		        if (greatestJump > 0.0)
		          pQuickHull2D.concavities(greatestJump);
		        // The elapsed time includes the concavity step.
		        timeSeconds += System.currentTimeMillis();
		        if (DEBUG) {
		          System.out.println("...2D hull end");
		          System.out.println("hull calculation time in seconds: " + (timeSeconds / 1000));
		          System.out.println("# points: " + point2d.length);
		          System.out.println("# edges:  " + pQuickHull2D.getHull().length);
		          System.out.println("area:     " + pQuickHull2D.getArea());
		        }
		        return pQuickHull2D;
		      }
	  /**
	   * Each point is projected with its own proj method; the result has the same length and order
	   * as the input.
	   */
	  public static xPoint2D[] projectTo2D(xPoint3D[] points3, xPoint3D rotationsMatrix) {
		        //Projiziere zweidim.Koordinaten
		        //auf eine flache Schnittebene welche eine Achse des dreidimensionalen Gamutkoerpers darstellt
		        xPoint2D[] pointsRotZ = new xPoint2D[points3.length];
		        int k;
		        //Spektralachse to Z-Achse
		        for (k = 0; k < points3.length; k++) {
		          pointsRotZ[k] = points3[k].proj(rotationsMatrix);
		        }
		        return pointsRotZ;
		      }

	  /**
	   * Returns early when both the color space names and the two gamma values match, because the
	   * conversion would then change nothing; rotAxis is not read.
	   */
	  public static void any2any(xShape shape, xPoint3D rotAxis, String farbSpec, String anyk, String anyi, double rgb, double togamma) {
		        //Aenderung des Farbraumes eines 3d Koordinatensystems
		        if (anyk.equals(anyi) && rgb == togamma)
		          return;
		        shape.setPnts(any2any(shape.getp3Pnts(), farbSpec, anyk, anyi, rgb, togamma));
		      }

	  /**
	   * Converts each shape in turn, using the same early return as the single-shape version.
	   */
	  public static void any2any(xShape[] shape, xPoint3D rotAxis, String farbSpec, String anyk, String anyi, double rgb, double togamma) {
		        //Aenderung des Farbraumes eines 3d Koordinatensystems
		        if (anyk.equals(anyi) && rgb == togamma)
		          return;

		        int k, j;
		        for (k = 0; k < shape.length; k++) {
		          // The shape's points are copied from xVector components 0..2 into xPoint3D
		          // objects, because the conversion works on xPoint3D arrays.
		          xVector[] point = shape[k].getvPnts();
		          xPoint3D[] puntos = new xPoint3D[point.length];
		          for (j = 0; j < point.length; j++)
		            puntos[j] = new xPoint3D(point[j].get(0), point[j].get(1), point[j].get(2));

		          xPoint3D[] puntfinal = any2any(puntos, farbSpec, anyk, anyi, rgb, togamma);

		          shape[k].setPnts(puntfinal);
		        }
		      }

	  /**
	   * Uses NBITS as the bit depth passed through to xColorimetry.any2any.
	   */
	  public static xPoint3D[] any2any(xPoint3D[] points3, String farbSpec, String anyk, String anyi, double rgb, double togamma) {
		        return any2any(points3, farbSpec, anyk, anyi, rgb, togamma, NBITS);
		      }

	  /**
	   * Wraps each point as an xColorimetry tagged with anyk, converts the whole array in one
	   * call, and writes the results back into points3, so the caller's array is overwritten and
	   * returned.
	   */
	  public static xPoint3D[] any2any(xPoint3D[] points3, String farbSpec, String anyk, String anyi, double rgb, double togamma, int esRgbI_Lutc) {
		        //Aenderung des Farbraumes eines 3d Koordinatensystems (xColorimetry.any2any), Ergebnis im Eingabefeld
		        if (anyk.equals(anyi) && rgb == togamma)
		          return points3;
		        xColorimetry[] cols = new xColorimetry[points3.length];
		        for (int k = 0; k < points3.length; k++)
		          cols[k] = new xColorimetry(points3[k].x, points3[k].y, points3[k].z, anyk);
		        cols = xColorimetry.any2any(cols, farbSpec, anyk, anyi, rgb, togamma, esRgbI_Lutc);
		        for (int k = 0; k < points3.length; k++)
		          points3[k] = new xPoint3D(cols[k].get(0), cols[k].get(1), cols[k].get(2));
		        return points3;
		      }

	  /**
	   * Steps each RGB channel from 0 to 255 in increments of 255 / 2^nBits and converts every
	   * triple to XYZ with mycrgb, returning one point per grid cell.
	   */
	  public static xPoint3D[] makeRGBCols(xChromRGB mycrgb, double mygamma, int nBits) {
		        //create equally spaced RGB colors in 3D RGB-space
		        //mygamma: a negative value keeps the gamma of mycrgb
		        //Maximal possible number of (different) points:
		        //(2^bits + 1)^3
		        int ncol = (int) Math.pow(2, nBits);
		        // Example: nBits 1 gives ncol 2 and step 127.5, so each channel takes 0, 127.5 and
		        // 255, and the array holds 3^3 = 27 points.
		        double step = (255.0 / ncol);
		        xPoint3D[] cols = new xPoint3D[(int)Math.rint(Math.pow(ncol + 1, 3.0))];
		        int j = 0;
		        // A gamma of 0 or more is written into mycrgb itself, so every later user of that
		        // same object (for example an entry of farbSpecChrom) sees the new gamma.
		        if (mygamma >= 0)
		          mycrgb.gamma = mygamma;
		        for (double xr = 0; xr <= 255.0; xr += step) {
		          for (double xg = 0; xg <= 255.0; xg += step) {
		            for (double xb = 0; xb <= 255.0; xb += step) { // dreidimensionale Matrix

		              xColorimetry AnyRGB2XYZ = (new xColorimetry(xb, xg, xr, "RGB")).AnyRGB2XYZ(mycrgb);
		              cols[j++] = new xPoint3D(AnyRGB2XYZ.get(0), AnyRGB2XYZ.get(1), AnyRGB2XYZ.get(2));

		            }
		          }
		        }
		        return cols;
		      }

	  /**
	   * Same RGB grid as the other makeRGBCols, but the XYZ values are then converted into the
	   * color space anyk under farbSpec before being turned into points.
	   */
	  public static xPoint3D[] makeRGBCols(xChromRGB mycrgb, String anyk, String farbSpec, double mygamma, double togamma, int nBits) {
		        // create colors in the color space anyk for a given RGB colorspace and illuminant

		        //create equally spaced RGB colors in 3D RGB-space
		        int numColors = (int) Math.pow(2, nBits);
		        double step = (255.0 / numColors);
		        xColorimetry[] allCols = new xColorimetry[(int)Math.rint(Math.pow(numColors + 1, 3.0))];
		        xPoint3D[] allCols3d = null;
		        int index = 0;
		        if (mygamma >= 0)
		          mycrgb.gamma = mygamma;
		        for (double xr = 0; xr <= 255.0; xr += step) {
		          for (double xg = 0; xg <= 255.0; xg += step) {
		            for (double xb = 0; xb <= 255.0; xb += step) { // dreidimensionale Matrix
		              allCols[index++] = (new xColorimetry(xb, xg, xr, "RGB")).AnyRGB2XYZ(mycrgb);
		            }
		          }
		        }
		        
		        // Converts from "XYZ" to anyk in one batch, passing -1 for the rgb argument and
		        // togamma as the target.
		        allCols = xColorimetry.any2any(allCols, farbSpec, "XYZ", anyk, -1, togamma);

		        	// Only the index entries actually filled by the grid loops are copied.
		        	allCols3d = new xPoint3D[index];
		        	for (int k = 0; k < index; k++) {
		        		allCols3d[k] = new xPoint3D(allCols[k].get(0), allCols[k].get(1), allCols[k].get(2));
		        	}

		        return allCols3d;
		      }

	  /**
	   * Loads the Munsell tables from the given path and converts them to illumFarbSpec before the
	   * Lab values are read from mun; each three-component Lab value becomes one point.
	   */
	  public static xPoint3D[] getMunsellCols(String MunsellTabPath, String illumFarbSpec) {
		        //Munsell Table einlesen
		        //Nun auf jeweiligen illumFarbSpec konvertieren
		        xMunsell mun = new xMunsell();
				 xMunsell.loadMunsellTables(MunsellTabPath);
				 xMunsell.convertMunsellIllumination(illumFarbSpec);
				 xColorimetry[] lab = mun.getLab();

				 xPoint3D[] farbCol = new xPoint3D[lab.length];
				 for (int k=0;k<lab.length;k++){
					 farbCol[k] = new xPoint3D(lab[k].get(0),lab[k].get(1),lab[k].get(2));
				 }

		        return farbCol;
	  }
	  
	  public static double[][] getMunsellHues() {
		  return getMunsellHues(null);
	  }

	  /**
	   * Groups the 40 Munsell hues into 5, 10 or 20 sectors (40 returns the full table unchanged);
	   * any other count returns null. Each row holds an averaged hue angle, the boundary angle of
	   * the sector's first hue, and an averaged value of the third column; hueInd, if it is long
	   * enough, receives the sector names.
	   */
	  public static double[][] getMunsellHues(String[] hueInd, int numSectors) {

		double huesL[][]=null;
		// Sized 40 so that the one-argument getMunsellHues fills every hue name.
		String[] hueNames = new String[40];
		double huesLo[][]=getMunsellHues(hueNames);


	    // With 40 sectors the full table and all 40 names are passed through as they are.
	    if (numSectors == 40) {
			if (hueInd != null && hueInd.length >= numSectors) {
				for (int k=0;k<numSectors;k++)
					hueInd[k]=hueNames[k];
	    	}
	    	return huesLo;
	    } else {

	    	huesL = new double[numSectors][3];
			String[] hueArt=null;
			int offset = 0;

			// offset is the index of the first hue in the first sector; e.g. 5 sectors start at
			// index 38, so the first sector covers indices 38, 39 and 0 to 5.
			switch (numSectors) {
		    	case 5:
		    		hueArt = new String[]{"R","Y","G","B","P"};
		    		offset = 38;
		    		break;

		    	case 10:
		    		hueArt = new String[]{"R","YR","Y","GY","G","BG","B","PB","P","RP"};
		    		offset = 0;
		    		break;

		    	case 20:
		    		hueArt = new String[]{"4R","9R","4YR","9YR","4Y","9Y","4GY","9GY","4G","9G","4BG","9BG","4B","9B","4PB","9PB","4P","9P","4RP","9RP"};
		    		offset = 39;
		    		break;

		    	default:
		    		return null;
			}

	    	if (hueInd != null && hueInd.length >= numSectors) {
	    		for (int k=0;k<numSectors;k++) {
	    			hueInd[k]=hueArt[k];
	    		}
	    	}

		    // Hues per sector: 8 for 5 sectors, 4 for 10, 2 for 20.
		    int hueRange = 40/numSectors;
		    double hiL, loL, omax, ohue, nmax;
			int nc = offset;
			for (int k=0;k<numSectors;k++) {
				huesL[k][1]=huesLo[nc][1];
				hiL = 0.0;
				loL = 0.0;
				omax = huesLo[nc][0];
				ohue = huesLo[nc][0];
				// Each member's angle is shifted by 360 when it lies more than 180 from the
				// sector's first angle, so groups that cross 0 average correctly; e.g. 350 and 10
				// become 350 and 370, whose mean is 360.
				for (int ko=nc; ko<nc+hueRange; ko++) {
					// Intervalluebergang exakt berechnen
					int kor = ko%40;
					nmax = huesLo[kor][0];
					if ((omax-nmax) > 180) {
						nmax = nmax + 360;
					} else if ((nmax-omax) > 180) {
						nmax = nmax - 360;
					}
					hiL = hiL + nmax;
					nmax = huesLo[kor][2];
					if ((ohue-nmax) > 180) {
						nmax = nmax + 360;
					} else if ((nmax-ohue) > 180) {
						nmax = nmax - 360;
					}
					loL = loL + nmax;
				}
				// Adding 360 and taking the remainder brings the mean back into 0 to 360, e.g. 360
				// becomes 0.
				huesL[k][0]=((hiL/hueRange)+360)%360;
				huesL[k][2]=((loL/hueRange)+360)%360;
				// The modulo wraps the start index of the next sector past 39 back to 0.
				nc = (nc + hueRange)%40;
			}
	    }

	    return huesL;


	  }
	  /**
	        * Liste aller 40 Hues des Munsell Atlas 1929
	        * Mittlere Farbkoordinaten pro Hue-Achse wird dann bestimmt.
	        *
	        * @param hueInd nimmt die Munsell-Bezeichnungen der 40 Hues auf, wenn nicht null
	        * @return Feld pro Hue mit mittl. Hue-Winkel, Grenzwinkel zum Vorgaenger und Munsell Hue
	    */
	  public static double[][] getMunsellHues(String[] hueInd){

		// Row layout: column 0 is the mean hue angle, column 1 the boundary to the preceding hue,
		// and column 2 the integer Munsell hue value of the group.
		double[][] MunsHv = new double[40][3];  //Feld der Hue-Koord
		// 40 Hues *3

		//Farben des Munsell Systems 1929 einlesen
		xColorimetry[][] col = xColorimetry.readMunsellHVCxyYCols("1929");
		// Sorts color indices by their Munsell hue value; the grouping loop below needs entries
		// with equal integer hue to be adjacent.
		xSortHullUtilities2[] Sort4Hue = new xSortHullUtilities2[col[0].length];// Sortierarray
		int coll, i;
		i=0;
		
		for (coll=0;coll<col[0].length ; coll++) {
			Sort4Hue[coll]=new xSortHullUtilities2((col[0][coll]).get(0),coll);
		}
				
				Arrays.sort(Sort4Hue);

				xColorimetry.setFormat("%8.4f");
		// Alle Farben zerlegen
				i=0;
				// The first group is stored at index 39 and later groups at 0, 1, …, wrapping with
				// modulo 40; the table assumes exactly 40 groups.
				int ihp = 39;
				while (i<col[0].length){
					double meanh=0.0;
					int meanLi=0;
					double h; //Farb-Koordinaten
					int hp = (int) ((col[0][Sort4Hue[i].ii]).get(0));
					MunsHv[ihp][2]=hp; // Munsell Hue
					if (hueInd != null && hueInd.length >= 40)
						hueInd[ihp]=xColorimetry.MUNSELLNOTATION[ihp];

					// Collects every consecutive entry whose integer hue equals hp; i advances
					// past the whole group, so the outer loop starts the next group exactly there.
					while (i<col[0].length && (int) ((col[0][Sort4Hue[i].ii]).get(0))==hp)    {
						// The hue angle is component 2 of LCh, obtained via xyY → XYZ → Lab under
						// illuminant "C" → LCh.
						h = ((col[1][Sort4Hue[i].ii]).xyY2XYZ().XYZ22Lab("C").Lab2Lch().get(2));
						// 360 Winkelkorrektur
						if ((hp-h)>180.0){
							h=h+360.0;
						}
						else if ((h-hp)>180.0){
							h=h-360.0;
						}
						meanh=meanh+h;
						i++; meanLi++;
					}
					// Mean of the adjusted angles, folded back into 0 to 360.
					MunsHv[ihp][0]=(meanh/meanLi+360)%360;
					//Eintragen
					ihp=(ihp+1)%40;
				}
		// Grenzen zwischen benachbarten Hues bestimmen
				for (i=0;i<40;i++) {
					// The boundary is the midpoint between a hue and its predecessor (hue 0 uses
					// hue 39); e.g. predecessor 350 and current 10 moves the predecessor to -10,
					// giving (−10 + 10) / 2 = 0.
					double oh,bh,sh;
					int ohi=(i-1+40)%40;
					oh=MunsHv[ohi][0];
					sh=MunsHv[i][0];
					if ((sh-oh)>180.0){
						oh=oh+360.0;
					} else {
						if ((oh-sh)>180.0){
							oh=oh-360.0;
						}
						
					}
					bh=((oh+sh)/2+360)%360;
					MunsHv[i][1]=bh;
				}

	return MunsHv;
	  }
	/**
	 * Builds illuminant weights for farbSpecLight over LLO to LHI with step dif, computes the
	 * optimal colors for that light with tolerance tol0, and returns them as points.
	 */
	public static xPoint3D[] makeOptCols(String farbSpecLight, int dif, double tol0, xColorimetry[] myRe) {

			xSpectrum lightSpec = xColorimetry.lightIllumWeightsXYZ(LLO, LHI, dif, farbSpecLight);
			// When myRe is given, it must have at least one slot; the illuminant's reference white
			// is stored in myRe[0].
			if (myRe != null) {
				xColorimetry refWhite = xColorimetry.XYZillumCIE(lightSpec);
				myRe[0] = refWhite;
			}

			//Kurze Rueckgabe der Optcols in xPoint3D

			xPoint3D[] allCols3d = null;
			xColorimetry[] optCols = xColorimetry.makeOptCols(lightSpec, tol0);

			allCols3d = xColorimetry.col2point3D(optCols);

			return allCols3d;
		}

	/**
	 * Builds a 3D XYZ hull of image pixels, read as sRGB, from one file or from every image found
	 * under a path; returns null when no image yields points.
	 */
	public static xQuickHull quickHull3DImagePixs(String ImageFileName2) {
		xQuickHull qh = null;

		File fil2 = new File(ImageFileName2);
		if (!fil2.isFile()) {
			// A path that is not a file is listed for the image extensions; directories also pass
			// the filter.
			String[] file = xUtil.listFiles(ImageFileName2, new xMatfileFilter(".tif;.jpg;.bmp;.gif;.fpx;.pnm;.pgm;.pgm;.pnm;.ppm"));

			xPoint3D[] pointsV=null;
			for (int k=0; k<file.length; k++) {
				// Backslashes become forward slashes before the file is opened.
				file[k] = file[k].replace('\\', '/');

				if (DEBUG)
					System.out.println(file[k]);

				xPoint3D[] pointsR = readImagePix(file[k],"sRGB");
				if (pointsR != null){
					// From the second image on, the previous hull's vertices are appended to
					// pointsV, and the hull is rebuilt from pointsV plus only the new image's
					// pixels, so the earlier pixels are represented only by hull vertices.
					if (qh != null) {
						xPoint3D[] points= qh.getHullPnts3D();
						if (pointsV != null) {
							xPoint3D[] pointsT= new xPoint3D[pointsV.length+points.length];
							System.arraycopy(pointsV,0,pointsT,0,pointsV.length);
							System.arraycopy(points,0,pointsT,pointsV.length,points.length);
							pointsV=pointsT;
						} else {
							pointsV = points;
						}

						xPoint3D[] pointsC= new xPoint3D[pointsV.length+pointsR.length];
						System.arraycopy(pointsV,0,pointsC,0,pointsV.length);
						System.arraycopy(pointsR,0,pointsC,pointsV.length,pointsR.length);

						pointsR=pointsC;
					}

					qh = quickHullThatShit3D(pointsR);
				}
			}

			// The last hull's vertices are added as well, and the final hull is computed over all
			// collected hull vertices.
			if (qh != null) {
				xPoint3D[] points= qh.getHullPnts3D();
				if (pointsV != null) {
					xPoint3D[] pointsT= new xPoint3D[pointsV.length+points.length];
					System.arraycopy(pointsV,0,pointsT,0,pointsV.length);
					System.arraycopy(points,0,pointsT,pointsV.length,points.length);
					pointsV=pointsT;
				} else {
					pointsV = points;
				}

				qh = quickHullThatShit3D(pointsV);
			}

		} else {
			if (DEBUG)
				System.out.println(ImageFileName2);

			// A single file goes straight to the hull without this merging.
			xPoint3D[] pointsR = readImagePix(ImageFileName2,"sRGB");
			qh = quickHullThatShit3D(pointsR);
		}

		return qh;

	}

	/**
	 * Reads the pixels of one image, or of all images under a path, as XYZ points; xFarbeRGB
	 * selects the RGB space as in readImagePix.
	 */
	public static xPoint3D[] readImagePixs(String ImageFileName, String xFarbeRGB) {

		File fil2 = new File(ImageFileName);
		xPoint3D[] pointsC=null;

		if (!fil2.isFile()) {
			String[] file;
			file = xUtil.listFiles(ImageFileName, new xMatfileFilter(".tif;.jpg;.bmp;.gif;.fpx;.pnm;.pgm;.pgm;.pnm;.ppm"));
			
			// The first pass opens every image only to add up width × height, so the result array
			// can be allocated once before the second pass reads the pixels.
			int anz = 0;
			for (int k=0; k<file.length; k++) {
				xImageGrabber gif = new xImageGrabber(file[k]);
			    anz = anz + gif.getWidth()*gif.getHeight();
			}

			pointsC= new xPoint3D[anz];

			int anli = 0;
			for (int k=0; k<file.length; k++) {
				if (DEBUG)
					System.out.println(file[k]);

				xPoint3D[] pointsR = readImagePix(file[k],xFarbeRGB);
				if (pointsR != null)
					System.arraycopy(pointsR,0,pointsC,anli,pointsR.length);
				// Requests garbage collection between images, after each pixel array has been
				// copied into the combined array.
				System.gc();
				anli = anli + pointsR.length;

			}

		} else {
			if (DEBUG)
				System.out.println(ImageFileName);

			pointsC = readImagePix(ImageFileName,xFarbeRGB);

		}

		return pointsC;
	}

	/**
	 * Reads an image's packed pixels and converts each one to an XYZ point; names starting with
	 * "sRGB" use the sRGB conversion, and any other name must match an entry of farbSpecTyp
	 * exactly or an IllegalArgumentException is thrown.
	 */
	public static xPoint3D[] readImagePix(String ImageFileName, String xFarbeRGB) {

	    xImageGrabber gif = new xImageGrabber(ImageFileName);
	    // java.awt.Color(int) takes red from bits 16–23, green from bits 8–15 and blue from bits
	    // 0–7 of each packed value.
	    int[] inpPixCompr = gif.getInpPixelsCompact();
	    xPoint3D[] xPoint = new xPoint3D[inpPixCompr.length];

	    // startsWith is used, so an exact "sRGB" always takes this branch and never reaches the
	    // table lookup below.
	    if (xFarbeRGB.startsWith("sRGB")) {
	      for (int k = 0; k < inpPixCompr.length; k++) {
	        // all colors in visible colorspace
	        xColorimetry sRGB2XYZ = (new xColorimetry(new Color(inpPixCompr[k]).getRed(),
	                                                         new Color(inpPixCompr[k]).getGreen(),
	                                                         new Color(inpPixCompr[k]).getBlue(),
	        																		 "sRGB")).sRGB2XYZ();
	          xPoint[k] = new xPoint3D(sRGB2XYZ.get(0),sRGB2XYZ.get(1),sRGB2XYZ.get(2));
	      }
	      return xPoint;
	    }
	      //Lese Kamera oder erweiterten sRGB-Farbraum
	      xChromRGB mychrom=null;
	      int i=0;
	      // Linear search; the index found selects the chromaticity at the same position in
	      // farbSpecChrom.
	      while (i<farbSpecTyp.length && !farbSpecTyp[i].equals(xFarbeRGB))   {
	        i++;
	      }
	      if (i<farbSpecTyp.length){
	        mychrom= farbSpecChrom[i];
	      } else {
	        throw new IllegalArgumentException("color space " + xFarbeRGB+"does not exist");
	        }

	      for (int k = 0; k < inpPixCompr.length; k++) {
	        // all colors in visible colorspace
	        xColorimetry AnyRGB2XYZ = (new xColorimetry(new Color(inpPixCompr[k]).getRed(),
	                                                           new Color(inpPixCompr[k]).getGreen(),
	                                                           new Color(inpPixCompr[k]).getBlue(), xFarbeRGB)).AnyRGB2XYZ(mychrom);
	               xPoint[k] = new xPoint3D(AnyRGB2XYZ.get(0),AnyRGB2XYZ.get(1),AnyRGB2XYZ.get(2));
	      }
	    return xPoint;
	  }

	/**
	 * Same two-pass collection as readImagePixs, but it keeps the xColorimetry objects instead of
	 * converting them to points.
	 */
	public static xColorimetry[] readImageCols(String ImageFileName, String xFarbeRGB) {


		File fil2 = new File(ImageFileName);
		xColorimetry[] pointsC=null;


		if (!fil2.isFile()) {
			String[] file;
			file = xUtil.listFiles(ImageFileName, new xMatfileFilter(".tif;.jpg;.bmp;.gif;.fpx;.pnm;.pgm;.pgm;.pnm;.ppm"));

			int anz = 0;
			for (int k=0; k<file.length; k++) {
				xImageGrabber gif = new xImageGrabber(file[k]);
			    anz = anz + gif.getWidth()*gif.getHeight();
			}

			pointsC= new xColorimetry[anz];

			int anli = 0;
			for (int k=0; k<file.length; k++) {
				if (DEBUG)
					System.out.println(file[k]);

				xColorimetry[] pointsR = readImageCol(file[k],xFarbeRGB);
				if (pointsR != null)
					System.arraycopy(pointsR,0,pointsC,anli,pointsR.length);
				System.gc();
				anli = anli + pointsR.length;

			}

		} else {
			if (DEBUG)
				System.out.println(ImageFileName);

			pointsC = readImageCol(ImageFileName,xFarbeRGB);

		}


		return pointsC;
	}
	public static xColorimetry[] readImageCol(String ImageFileName, String xFarbeRGB) {
		return readImageCol(ImageFileName,xFarbeRGB,null);
	}
	/**
	 * Same per-pixel conversion and color space rules as readImagePix; returns xColorimetry
	 * objects and, when wh has at least two slots, reports the image width in wh[0] and its height
	 * in wh[1].
	 */
	public static xColorimetry[] readImageCol(String ImageFileName, String xFarbeRGB, int[] wh) {

		xColorimetry[] xPointraw=null;

	    xImageGrabber gif = new xImageGrabber(ImageFileName);
	    int[] inpPixCompr = gif.getInpPixelsCompact();
	    xPointraw= new xColorimetry[inpPixCompr.length];

	    if (xFarbeRGB.startsWith("sRGB")) {
	      for (int k = 0; k < inpPixCompr.length; k++) {

	    	  xPointraw[k] = new xColorimetry(new Color(inpPixCompr[k]).getRed(),
                   															new Color(inpPixCompr[k]).getGreen(),
                   															new Color(inpPixCompr[k]).getBlue(),
                   															"sRGB").sRGB2XYZ();
	      }
	    } else {
	      //Lese Kamera oder erweiterten sRGB-Farbraum
	      xChromRGB mychrom=null;
	      int i=0;
	      while (i<farbSpecTyp.length && !farbSpecTyp[i].equals(xFarbeRGB))   {
	        i++;
	      }
	      if (i<farbSpecTyp.length){
	        mychrom= farbSpecChrom[i];
	      } else {
	        throw new IllegalArgumentException("color space " + xFarbeRGB+"does not exist");
	     }

	      for (int k = 0; k < inpPixCompr.length; k++) {

	    	  xPointraw[k] = new xColorimetry(new Color(inpPixCompr[k]).getRed(),
                   															new Color(inpPixCompr[k]).getGreen(),
                   															new Color(inpPixCompr[k]).getBlue(),
                   													xFarbeRGB).AnyRGB2XYZ(mychrom);
	      }
	    }

	    if (wh != null && wh.length >=2) {
	    	wh[0] = gif.getWidth();
	    	wh[1] = gif.getHeight();
	    }
	    
	    return xPointraw;
	  }

	/**
	 * Reads points from one text file, or from every .txt file under a path, appending them in
	 * listing order; returns null when no file is read.
	 */
	public static xPoint3D[] readAllPkte(String PointFileName) {
		xPoint3D[] points3=null;
		int anz=0;

		File fil2 = new File(PointFileName);
		if (!fil2.isFile()) {
			points3 = null;

			String[] file;
			file = xUtil.listFiles(PointFileName, new xMatfileFilter(".txt"));

			for (int k=0; k<file.length; k++) {
				if (DEBUG)
					System.out.println(file[k]);

				// Each file's points are appended by allocating a new array of the combined length
				// and copying both parts into it.
				xPoint3D[] points3neu = readPkte(file[k]);
				xPoint3D[] points3alt = new xPoint3D[anz+points3neu.length];
				if (points3 != null)
					System.arraycopy(points3,0,points3alt,0,anz);
				System.arraycopy(points3neu,0,points3alt,anz,points3neu.length);
				anz = anz + points3neu.length;
				points3 = points3alt;
			}

		} else {
			if (DEBUG)
				System.out.println(PointFileName);

			points3 = readPkte(PointFileName);

		}

		return points3;
	}

	/**
	 * Reads one point per line and skips a line if any of its three coordinate tokens fails to
	 * parse; returns null when the file cannot be opened.
	 */
	public static xPoint3D[] readPkte(String PointFileName) {
		xFile file = new xFile();
		String line;
		xPoint3D[] points = null, newpoints;
		double[] fArray = new double[3];
		if (file.open("R", PointFileName) == true) {
			boolean isOk;
			int col = 0, anz = 0;
			// The array is sized from file.length() and indexed by the count of accepted lines, so
			// that value must be at least the number of lines read.
			int size = file.length();
			points = new xPoint3D[size];
			while ((line = file.read()) != null) {
				// Starting at -1 discards the first token of each line; the next three tokens
				// become x, y and z, and any later tokens are ignored, e.g. "P1 1.0, 2.0, 3.0"
				// gives (1, 2, 3).
				col = -1;
				// isOk marks a line with a parse error
				isOk = false;
				StringTokenizer st = new StringTokenizer(line.trim());
				while (st.hasMoreTokens()) {
					String Tok = st.nextToken();
					// A trailing comma is removed so that comma-separated values parse.
					if (Tok.endsWith(",")) {
						Tok = Tok.substring(0, Tok.length() - 1);
					}
					if (col >= 0 && col < 3) {
						try {
							fArray[col] = Double.parseDouble(Tok);
						} catch (NumberFormatException e) {
							isOk = true;
						}
					}
					col++;
				}
				if (isOk)
					continue;
				points[anz] = new xPoint3D(fArray[0], fArray[1], fArray[2]);
				anz++;
			}
			file.close();
			// Shrinks the array to the accepted count, so no null entries are returned.
			if (anz < size) {
				newpoints = new xPoint3D[anz];
				System.arraycopy(points, 0, newpoints, 0, anz);
				points = newpoints;
			}

		} else {
			if (DEBUG) {
				System.out.println("file " + PointFileName + " not found");
			}
			points = null;
		}

		return points;
	}
	/**
	 * File filter that accepts directories and files whose name ends in one of a list of
	 * extensions.
	 */
	public static class xMatfileFilter implements FileFilter {
		  /**
		   * Konstruktor: Liste der Extensions, getrennt durch ';'
		   */
		  public xMatfileFilter(String typen) {
		    // Splits the list at each ';', e.g. ".tif;.jpg" gives [".tif", ".jpg"]; a blank list
		    // gives no extensions, so only directories pass.
		    int k=1;
		    String t2=typen;
		    //Anzahl der Extensions
		    if ( typen.trim().length()==0 ){
		      extensions = new String[0];
		      return;
		    }

		    // k ends as the number of separators plus one, which is the number of extensions.
		    while (t2.indexOf(';')>=0){
		      t2 = t2.substring(t2.indexOf(';')+1);
		      k++;
		    }

		    //extensions an Strings weiterreichen
		    extensions = new String[k];
		    t2=typen;
		    for ( int i=0; i<k-1; i++  ){
		    	extensions[i] = t2.substring(0,t2.indexOf(';') );
		      t2 = t2.substring(t2.indexOf(';')+1);
		    }
		    extensions[k-1] = t2;

		  }

		  /**
		   * Akzeptiert Verzeichnisse und Dateien, deren Name auf eine der Extensions endet.
		   */
		  public boolean accept(File pathname) {
			  boolean isok=false, isfound=false;
		    String openfile = pathname.getAbsolutePath();
		    //Pfad abschneiden
		    int n = openfile.lastIndexOf("\\");
		    // Only a backslash is treated as a path separator here.
		    openfile = openfile.substring(n+1);
		    // Directories are always accepted, whatever their name.
		    isok=pathname.isDirectory();
		    for (int k = 0; k < extensions.length; k++) {
		      // Only the file name is lowercased, so extensions must be given in lowercase to
		      // match.
		      isfound = openfile.toLowerCase().endsWith(extensions[k]);
		      isok= isok || isfound;
		    }

		    return isok;
		  }

			private String[] extensions;

	}
	
	  
	  /**
	   * Makes random test points: method 1 scatters points in slabs of thickness aco inside the
	   * walls of a cube of edge dl, and method 2 places them on a sphere of diameter dl. Prints
	   * the exact reference volume and returns null for any other method.
	   */
	  public static xPoint3D[] generateCols(int method, int anzp, double dl, double aco) {
	        //erzeuge zufaellige Punkte auf einem Wuerfel (method 1) oder einer Kugel (method 2)
		  
			Random rand = null;
		    xMatrix eletrA, RandomCL;
		    xPoint3D[] point3;
		    long dicksystem;
		    double[][] homCoords;
		    
		    double RefVolumen = -1;

		      switch (method) {
		   	case 1: //Cubewuerfel
		   		
		        // Rounds down to a multiple of six, e.g. anzp 100 gives 96 points.
		        int anzs = 6*(anzp/6);
		        point3 = new xPoint3D[anzs];
		        // The seed is the current time, so each run gives different points.
		        dicksystem = (new Date()).getTime();
		        rand = new Random(dicksystem);
		        // Each batch of six draws one coordinate within aco of 0 or of dl and the other
		        // two uniformly in [0, dl).
		        for (int i = 0; i < anzs/6;i++){ 
	    	        //linkeWand
	    	        point3[6*i+0] = new xPoint3D(0.0+aco*rand.nextDouble(), dl*rand.nextDouble(), dl*rand.nextDouble());
	    	        //rechteWand
	    	        point3[6*i+1] = new xPoint3D(dl-aco*rand.nextDouble(), dl*rand.nextDouble(), dl*rand.nextDouble());
	    	        point3[6*i+2] = new xPoint3D( dl*rand.nextDouble(), 0.0+aco*rand.nextDouble(), dl*rand.nextDouble());
	    	        point3[6*i+3] = new xPoint3D( dl*rand.nextDouble(), dl*rand.nextDouble(), dl-aco*rand.nextDouble());
	    	        point3[6*i+4] = new xPoint3D( dl*rand.nextDouble(), 0.0+aco*rand.nextDouble(), dl*rand.nextDouble());
	    	        point3[6*i+5] = new xPoint3D( dl*rand.nextDouble(), dl*rand.nextDouble(), dl-aco*rand.nextDouble());
		        }
		        // Points are stored as homogeneous column vectors (x, y, z, 1), so one matrix
		        // product transforms all of them.
		        homCoords = new double[4][anzs]; // homogene Koordinaten
		        for (int i=0;i<anzs;i++) {
		        	homCoords[0][i] = point3[i].x;
		        	homCoords[1][i] = point3[i].y;
		        	homCoords[2][i] = point3[i].z;
		        	homCoords[3][i] = 1.0;
		        }
		        eletrA = new xMatrix(homCoords);
		        
		        RandomCL = new xMatrix(1.0,1.0,1.0,0.3490658503988659,0.3490658503988659,0.3490658503988659,0.0,0.0,0.0,1).mul(eletrA);
		        for (int i=0;i<anzs;i++) {
		        	point3[i] = new xPoint3D(RandomCL.get(i,0),RandomCL.get(i,1),RandomCL.get(i,2));
		        }
		        
		        // Cube volume dl³.
		        RefVolumen = Math.pow(dl,3.0);
		        break;
		        
	        case 2: //Kugelgattung
		        point3 = new xPoint3D[anzp];
		        dicksystem = (new Date()).getTime();
		        rand = new Random(dicksystem);
		        for (int i = 0; i < anzp;i++)
		        {
		        	// Every point starts at (dl/2, 0, 0), a radius dl/2 from the origin.
		        	point3[i]=new xPoint3D(dl/2,0.0,0.0);
		        }
		        
		        homCoords = new double[4][1];
		        for (int i = 0; i < anzp;i++){
		        	homCoords[0][0] = point3[i].x;homCoords[1][0] = point3[i].y;homCoords[2][0] = point3[i].z;
		            homCoords[3][0] = 1.0;
		            eletrA = new xMatrix(homCoords);
		            // Each point gets its own matrix built from three random angles in [0, 2π).
		            RandomCL = new xMatrix(1.0,1.0,1.0,rand.nextDouble()*Math.PI*2,rand.nextDouble()*Math.PI*2,rand.nextDouble()*Math.PI*2,0.0,0.0,0.0,1).mul(eletrA);
		        	// Adding dl/2 to x moves the sphere's center from the origin to (dl/2, 0, 0).
		        	point3[i] = new xPoint3D(RandomCL.get(0,0)+dl/2,RandomCL.get(0,1),RandomCL.get(0,2));
		        }
	        	// 4.18879… is 4π/3, so this is the volume of a sphere of radius dl/2.
	        	RefVolumen = 4.1887902047863905*Math.pow(dl/2.0,3.0);
		        break;
		
		        
	        default:
	        	point3 = null;
	        	break;
	        
		      }
		      // Printed for every method, including -1 for an unknown one.
		      System.out.println("Correct volume: "  + RefVolumen);
		      return point3;
	      }


		/**
		 * Rounds every coordinate to prec decimal places, sorts the points, and drops entries
		 * whose compareTo returns 0 against the last kept one. Needs at least one point; the
		 * result is in sorted order, not input order.
		 */
		public static xPoint3D[] quantizePoints(xPoint3D[] pp, int prec) {
			// if gettng issues of hull has to be coplanar or "Precision error with
			// delete horizon", then quantize point cloud by eliminating duplet of points in arrays

			double px, py, pz, fct;

			xSortHullUtilies1[] sortPkte = new xSortHullUtilies1[pp.length];
			// Example: prec 2 scales (0.123, 1.0, 2.456) to (12, 100, 246), which is later scaled
			// back to (0.12, 1.0, 2.46).
			fct = Math.pow(10.0, prec);

			// sort fct input coordinates to integer to avoid problems with qhull.
			for (int k = 0; k < pp.length; k++) {
				px = Math.rint(fct * pp[k].x);
				py = Math.rint(fct * pp[k].y);
				pz = Math.rint(fct * pp[k].z);
				sortPkte[k] = new xSortHullUtilies1(new xPoint3D(px, py, pz), k);
			}

			Arrays.sort(sortPkte);

			// remove duplicate points
			int ind = 0;
			// ind marks the last kept entry; distinct entries are moved down next to it, so the
			// first ind + 1 slots hold the deduplicated points.
			for (int k = 1; k < sortPkte.length; k++) {
				if (sortPkte[ind].compareTo(sortPkte[k]) == 0) {
					continue;
				} else {
					ind++;
					sortPkte[ind] = sortPkte[k];
				}
			}

			xPoint3D[] pp2 = new xPoint3D[ind + 1];

			// Multiplying by the reciprocal undoes the earlier scaling.
			fct = 1.0 / fct;

			for (int k = 0; k < pp2.length; k++) {
				pp2[k] = sortPkte[k].pp.scal(fct);
			}

			return pp2;

		}
	  /**
	   * Builds a chroma table with one row per lightness step 0, dL, …, 100 and one column per hue
	   * step 0, dH, …. Each entry is the distance from the origin to the first intersection of a
	   * hue ray with the slice at that lightness, or -1 when there is no slice or no intersection.
	   */
	  public static double[][] calcLchBoundrs(xQuickHull quickHull3d, int dL, int dH) {
		    double l, hrad;
		    int k, Li;
		    // Example: dL 10 and dH 30 give 11 rows (L = 0 to 100) and 12 columns (hue 0 to 330
		    // degrees).
		    double[][] Lch = new double[100 / dL + 1][Math.round(360 / dH)];

		    xShape xshape1;
		    xPoint2D p0 = new xPoint2D(0.0, 0.0);

		    for (Li = 0; Li < 100 / dL + 1; Li++) {
		      l = Li * dL;
		      // The slice is taken at x = l, so the hull's x coordinate is treated as lightness.
		      xshape1 = slice2D(quickHull3d, new xPoint3D(l, 0.0, 0.0), new xPoint3D(1.0, 0, 0));
		      if (xshape1 != null) {
		        for (k = 0; k < 360 / dH; k++) {
		          hrad = Math.PI / 180.0 * k * dH;
		          double xhrad = Math.cos(hrad);
		          double yhrad = Math.sin(hrad);

		          // The ray starts at the 2D origin and points along the hue angle; only the first
		          // intersection returned is used.
		          xPoint2D[] gp = xshape1.schnitt(p0, new xPoint2D(xhrad, yhrad));
		          if (gp[0] != null) {
		            //Lch einragen
		            Lch[Li][k] = Math.sqrt(Math.pow(gp[0].get(0), 2.0) + Math.pow(gp[0].get(1), 2.0));
		          } else {
		            Lch[Li][k] = -1.0;
		          }
		        }
		      } else {
		        for (k = 0; k < 360 / dH; k++) {
		          Lch[Li][k] = -1.0;
		        }
		      }
		    }
		    return Lch;
		  }

		  /**
		   * Formats a table from calcLchBoundrs: a header of lightness values, then one row per
		   * hue step holding the chroma for each lightness, with blanks for negative entries.
		   */
		  public static String printLch(double[][] Lch, int dL, int dH) {
		    String lchb = " h / L  |";
		    double hL;
		    int numL = Lch.length, i, k;
		    hL = 0;
		    // Each lightness header is 8 characters wide, matching the %8.1f cells in the rows
		    // below.
		    for (k = 0; k < numL; k++) {
		      lchb = lchb + xFormat.sprintf("%8.1f", new xParam().put(hL));
		      hL = hL + dL;
		    }
		    lchb += "\r\n";
		    String blatt = "---------";
		    for (k = 0; k < numL; k++) {
		      blatt = blatt + xFormat.sprintf("--------");
		    }
		    blatt += "\r\n";
		    lchb += blatt;
		    double hC = 0;
		    k = 0;
		    double xh, yh, radh;
		    // Rows follow the columns of Lch, i.e. hue steps 0, dH, 2dH, …; every line ends with
		    // "\r\n".
		    while (k < Lch[0].length) {
		      String lchb1 = xFormat.sprintf("%6.1f  |", new xParam().put(hC));
		      i = 0;
		      hL = 0.;
		      while (i<numL)    {
		        radh = hL;
		        radh = Lch[i][k];
		        radh = hC;
		        radh = radh * Math.PI / 180.;
		        xh = (Lch[i][k] * (Math.cos(radh)));
		        yh = (Lch[i][k] * (Math.sin(radh)));
		        // Negative entries mark missing intersections and are printed as eight spaces so
		        // the columns stay aligned.
		        if (Lch[i][k] >= 0){
		          lchb1 = lchb1 + xFormat.sprintf("%8.1f", new xParam().put(Lch[i][k]));
		        } else {
		          lchb1 = lchb1 + "        "; 
		        }

		        i++;
		        hL = hL + dL;
		      }

		      k++;
		      hC = hC + dH;
		      lchb1 = lchb1 + "\r\n";
		      lchb = lchb + lchb1;
		    }

		    return lchb;
		  }

		  /**
		   * Estimates a volume as the sum of each slice's area times its distance to a neighboring
		   * slice: the first slice uses the next one and every other slice uses the previous one.
		   * Needs at least two slices and slicePos filled as by slice2D; returns -1 as soon as any
		   * area is negative.
		   */
		  public static double slicVol(xShape[] xShape2d, double[] slicePos) {
		    int k;
		    double d = 0;
		    for (k = 0; k < xShape2d.length; k++) {
		      double orientation = xShape2d[k].getVolArea();
		      if (orientation < 0){
		        return -1;
		      }
		      // With evenly spaced positions 12.5, 37.5, 62.5 and 87.5, every spacing is 25, so
		      // the result is 25 × (a0 + a1 + a2 + a3).
		      if (k == 0) {
		        double delta_z = Math.abs(slicePos[k] - slicePos[k + 1]);
		        d += orientation * delta_z;
		      } else {
		        double delta_z = Math.abs(slicePos[k] - slicePos[k - 1]);
		        d += orientation * delta_z;
		      }

		    }
		    return d;

		  }

		  /**
		   * Converts an RGB grid to Lab and, for plane "ab", returns the (a, b) pairs of all
		   * points whose L lies within thick of sliceDepL as one row; for "La", "Lb" or any other
		   * plane it returns null.
		   */
		  public static xPoint2D[][] pointsRGBinLab(xChromRGB xhk, String xat, double rgb, int numOfBits, double thick, String slicePlaneRGB, double sliceDepL) {
		    int i, k, anzp;

		    // Grid points per channel: 2^numOfBits + 1, e.g. 5 for 2 bits.
		    anzp = (int) (Math.pow(2, numOfBits) + 1);

		    int numOfPts = anzp * anzp;
		    // rgb is passed as mygamma, so a value of 0 or more overwrites the gamma of xhk.
		    xPoint3D[] Rgb3da = makeRGBCols(xhk, "Lab", xat, rgb, -1, numOfBits);
		    // The buffer holds 4·anzp² points, so thick must select no more than that many of the
		    // anzp³ grid colors.
		    xPoint2D[] rgb2d = new xPoint2D[4 * numOfPts];
		    int[] pos = new int[4 * numOfPts];
		    xPoint2D[][] rgb2dx = null;
		    k = 0;

		    if (slicePlaneRGB.equals("ab")) {
		      for (i = 0; i < Rgb3da.length; i++) {
		        // Keeps points whose L (the x component) is within thick of sliceDepL, and stores
		        // their a and b as a 2D point.
		        if ((Math.abs(Rgb3da[i].x - sliceDepL) <= thick)) {
		          rgb2d[k++] = new xPoint2D(Rgb3da[i].y, Rgb3da[i].z);
		        }
		      }
		      rgb2dx = new xPoint2D[1][k];
		      for (i = 0; i < k; i++) {
		        rgb2dx[0][i] = rgb2d[i];
		      }

		    } else if (slicePlaneRGB.equals("La") || slicePlaneRGB.equals("Lb")) {


		    }
		    return rgb2dx;
		  }

}
