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

/**
 * This class shows a point cloud of 3D coordinates like XYZ or Lab
 * coordinates, either tracked in 3D or projected and tracked in 2D. The point
 * cloud is tracked by xTrack3D and the surface triangles of the point cloud
 * are returned. If needed the number of triangles can be further increased by
 * subdividing the triangles. Then the surface is intersected with a plane
 * x=const to show the points for a certain x value. <br>
 * <br>
 * The point cloud is either made of optimal colors, of Munsell colors or read
 * from files. Afterwards the points can be transformed into the CIE 1976
 * L*a*b* color space with xColorimetry.XYZ2Lab().
 *
 * @see xTrack2D
 * @see xTrack3D
 * @see xShape
 * @see xColorimetry
 */
public class xMaxChroma3 {
	/**
	 * debug level
	 */
	private static final int DEBUG = 0;
	private static final boolean MUNSELLLAB = false;

	/**
	 * radius used for the 3D tracking
	 */
	private static final double RADIUS = Double.POSITIVE_INFINITY;

	/**
	 * lower and upper limit in nm of spectrum
	 */
	private static final int LLO = 340, LHI = 830;

	private static final int INTXYZ = 2;

	/**
	 * every 22.5 degrees a chroma calculation is made in the 2D space of the
	 * slice through the point cloud
	 */
	private static final double INTH = 22.5;

	private static final String PLANES = "yz";

	/**
	 * parameter passed to the creation of the optimal colors
	 */
	private static final double MINRELDIST = 0.06;

	private String colorFile = "";

	private boolean doTrack3D = true;

	private int anzDouble = 0;

	/**
	 * maximum edge length used when the resolution of the surface is doubled
	 */
	private double maxEdgLen = 2.0;

	/**
	 * resolution used for the illuminant weights of the optimal colors
	 */
	private int rgbRes = 1;

	/**
	 * minimum distance between points used by the 3D tracking
	 */
	private double minDist = 0.02;

	/**
	 * if == 2 the tracked points are transformed from XYZ into Lab coordinates
	 */
	private int doXYZ2Lab = 2;

	/**
	 * is a string built from the letters S and P, where the letters mean: S =
	 * Shape = slices of the triangulated surface, P = Points = tracked points
	 */
	private String dispMode = "S";

	/**
	 * color of shape
	 */
	private Color shapeCol = Color.red;
	/**
	 * color of points
	 */
	private Color pointCol = Color.blue;

	/**
	 * color of center point
	 */
	private Color centerCol = Color.green;

	private String lightSource = "D50";

	private int[] tr2Edgs;
	private int[][] tr3Tris;
	private double[][] pnts, trPnts;

	private double[] sh2loc;
	private double[][] lch;

	private xTrack2D tr2;
	private xTrack3D tr3;

	private xShape sh3;
	private xShape[] sh2;

	private xColorimetry minCol, maxCol, lichtart;
	private xGeomView frame;

	/**
	 * calculates and displays the optimal colors and the point sets of several
	 * files in one frame
	 */
	public static void main(String[] args) throws IOException {
		final int rgbRes = 2;
		final String lightSource = "D50";
		final int[] doXYZ2Lab = { 2, 1, 1, 1, 1, 1, 1, 1, 1 };
		final double[] minDists = { 0., 0.02, 0.02, 0.02, 0.02, 0.02, 0.02, 0.02, 0.02 };
		final String files[] = { "Optimal", "MaxMuster/Druck_Lab.txt", "MaxMuster/PantonevNexPr.txt",
				"MaxMuster/Pointer_mit_La=318_D50_Lab.txt", };
		// one row of shape, point and centre colours per file
		final Color col[][] = new Color[][] {
				{ new Color(0.3f, 0.4f, 0.5f), new Color(0.3f, 0.4f, 0.5f), Color.black },
				{ Color.black, Color.black, Color.black },
				{ Color.black, Color.black, Color.black },
				{ Color.black, Color.black, Color.black },
		};

		xGeomView frame = new xGeomView("xMaxChroma");
		xMaxChroma3 C = null;

		// All sources are drawn into the same frame; files has four entries, so the per-file
		// arrays must have at least four entries.
		for (int i = 0; i < files.length; i++) {
			C = new xMaxChroma3(frame, files[i], lightSource, rgbRes, minDists[i],
					doXYZ2Lab[i], col[i][0], col[i][1], col[i][2]);
			C.calculate();
		}
	}

	public void calculate() {
		xColorimetry[] colLab = null;
		// The empty name is tested by reference; an empty string built at run time falls through
		// to equalsIgnoreCase, which also leads to the else branch below.
		if (colorFile == "" || colorFile.equalsIgnoreCase("Optimal") || colorFile.equalsIgnoreCase("Munsell")) {
			if (colorFile.equalsIgnoreCase("Munsell")) {
				xMunsell M = new xMunsell();

				M.loadMunsellTables("1929");
				colLab = M.getLab();
			} else {
				xSpectrum wSpec = xColorimetry.lightIllumWeightsXYZ(LLO, LHI, rgbRes, lightSource);
				lichtart = xColorimetry.XYZillumCIE(wSpec);
				colLab = xColorimetry.makeOptCols(wSpec, MINRELDIST);
			}

			xSort[] sort = new xSort[colLab.length];

			for (int i = 0; i < colLab.length; i++) {
				sort[i] = new xSort(colLab[i].get3(), i);
			}

			// Sorting ascends by the third coordinate; equal values compare as 0, and Arrays.sort
			// keeps their input order.
			Arrays.sort(sort);

			// col keeps the unsorted input; sort[i].ii maps the i-th sorted position back to its
			// index in col.
			xColorimetry[] col = colLab;
			// the colors are taken in ascending order of their third coordinate

			xColorimetry[] xyz = new xColorimetry[colLab.length];
			for (int i = 0; i < xyz.length; i++) {
				xyz[i] = new xColorimetry(col[sort[i].ii].get1(), col[sort[i].ii].get2(),
						col[sort[i].ii].get3(), "XYZ");
			}

			pnts = new double[xyz.length][];

			for (int i = 0; i < xyz.length; i++) {
				pnts[i] = new double[3];
				pnts[i][0] = xyz[i].get(0); // x
				pnts[i][1] = xyz[i].get(1); // y
				pnts[i][2] = xyz[i].get(2); // z
			}
		} else {
			pnts = readAllPkte(colorFile);
		}

		if (doTrack3D) {
			nowTrackThatShit3D();
		} else {
			nowTrackThatShit2D();
		}

		// Lab conversion uses lichtart, which is set only on the optimal color path; the Munsell
		// points are Lab already, and point files give it no illuminant.
		if (doXYZ2Lab == 2 && !colorFile.equalsIgnoreCase("Munsell")) {
			XYZ2Lab(lichtart);
		}

		// Slicing, chroma and display need the Lab points, so they follow the conversion.
		if (doTrack3D) {
			slice();
		}

		// printMinMaxDist reads tr3Tris, which only the 3D tracking fills.
		if (doTrack3D) {
			printMinMaxDist();
		}

		if (doTrack3D) {
			calcLch();
		}

		if (doTrack3D) {
			printLch();
		}

		if (doTrack3D) {
			display3D();
		} else {
			display2D();
		}
	}

	public xMaxChroma3() {
	}

	public xMaxChroma3(xGeomView frame) {
		this.frame = frame;
	}

	public xMaxChroma3(xGeomView frame, String colorFile) {
		this.frame = frame;
		this.colorFile = colorFile;
	}

	public xMaxChroma3(xGeomView frame, String colorFile, String lightSource) {
		this.frame = frame;
		this.colorFile = colorFile;
		this.lightSource = lightSource;
	}

	public xMaxChroma3(xGeomView frame, String colorFile, boolean doTrack3D) {
		this.frame = frame;
		this.colorFile = colorFile;
		this.doTrack3D = doTrack3D;
	}

	public xMaxChroma3(xGeomView frame, String colorFile, String lightSource,
			int rgbRes) {
		this.frame = frame;
		this.colorFile = colorFile;
		this.lightSource = lightSource;
		this.rgbRes = rgbRes;
	}

	public xMaxChroma3(xGeomView frame, String colorFile, String lightSource,
			int rgbRes, double minDist) {
		this.frame = frame;
		this.colorFile = colorFile;
		this.lightSource = lightSource;
		this.rgbRes = rgbRes;
		this.minDist = minDist;
	}

	public xMaxChroma3(xGeomView frame, String colorFile, String lightSource,
			int rgbRes, double minDist, int doXYZ2Lab) {
		this.frame = frame;
		this.colorFile = colorFile;
		this.lightSource = lightSource;
		this.rgbRes = rgbRes;
		this.minDist = minDist;
		this.doXYZ2Lab = doXYZ2Lab;
	}

	public xMaxChroma3(xGeomView frame, String colorFile, String lightSource,
			int rgbRes, double minDist, int doXYZ2Lab, Color shapeCol,
			Color pointCol, Color centerCol) {
		this.frame = frame;
		this.colorFile = colorFile;
		this.lightSource = lightSource;
		this.rgbRes = rgbRes;
		this.minDist = minDist;
		this.doXYZ2Lab = doXYZ2Lab;
		this.shapeCol = shapeCol;
		this.pointCol = pointCol;
		this.centerCol = centerCol;
	}

	public void setFileName(String colorFile) {
		this.colorFile = colorFile;
	}

	public void setTrack3D(boolean doTrack3D) {
		this.doTrack3D = doTrack3D;
	}

	public void setXYZtoLab(int doXYZ2Lab) {
		this.doXYZ2Lab = doXYZ2Lab;
	}

	public void setAnzDouble(int anzDouble) {
		this.anzDouble = anzDouble;
	}

	public void setRgbRes(int rgbRes) {
		this.rgbRes = rgbRes;
	}

	public void setShapeCol(Color shapeCol) {
		this.shapeCol = shapeCol;
	}

	public void setPointCol(Color pointCol) {
		this.pointCol = pointCol;
	}

	public void setCenterCol(Color centerCol) {
		this.centerCol = centerCol;
	}

	public void setLightSource(String lightSource) {
		this.lightSource = lightSource;
	}

	/**
	 * Transforms the tracked points and the min and max colors from XYZ into
	 * Lab coordinates relative to the given illuminant.
	 */
	public void XYZ2Lab(xColorimetry lichtart) {

		// minCol and maxCol are set only by the 3D tracking; after the 2D tracking they
		// are null and left as they are.
		if (minCol != null) {
			minCol = minCol.XYZ2Lab(lichtart);
			maxCol = maxCol.XYZ2Lab(lichtart);
		}

		// The points are converted in place; after this trPnts holds Lab values and must not be
		// converted again.
		for (int i = 0; i < trPnts.length; i++) {
			// this is a point for 3 dim
			xColorimetry col = new xColorimetry(trPnts[i][0], trPnts[i][1],
					trPnts[i][2], "XYZ");

			col = col.XYZ2Lab(lichtart);

			for (int j = 0; j < 3; j++) {
				trPnts[i][j] = col.get(j);
			}
		}

	}

	/**
	 * Transforms the tracked points and the min and max colors from Lab into
	 * Munsell coordinates.
	 *
	 * @see xMunsell
	 */
	public void Lab2MunsellLab() {

		minCol = xMunsell.Lab2Munsell(minCol);
		maxCol = xMunsell.Lab2Munsell(maxCol);

		for (int i = 0; i < trPnts.length; i++) {
			// this is a point for 3 dim
			xColorimetry col = new xColorimetry(trPnts[i][0], trPnts[i][1],
					trPnts[i][2], "Lab");

			col = xMunsell.Lab2Munsell(col);

			for (int j = 0; j < 3; j++) {
				trPnts[i][j] = col.get(j);
			}
		}

	}

	public void printLch() {
		String str = " h / L  |";

		for (int ii = 0; ii < lch.length; ii++) {
			str += xFormat.sprintf("%8.1f", new xParam().put(sh2loc[ii]));
		}
		System.out.println(str);
		str = "---------";
		for (int ii = 0; ii < lch.length; ii++) {
			str += xFormat.sprintf("--------");
		}
		System.out.println(str);

		// print chroma for every hue step
		double deg = 0.0;

		// The hue angle starts at 0 and grows by INTH per row, matching the column order built in
		// calcLch.
		for (int jj = 0; jj < lch[0].length; jj++) {
			str = xFormat.sprintf("%6.1f  |", new xParam().put(deg));
			for (int ii = 0; ii < lch.length; ii++) { // levels
				double l = sh2loc[ii];
				double h = lch[ii][jj];
				double angle = deg;

				double x = h * Math.cos(angle * Math.PI / 180.);
				double y = h * Math.sin(angle * Math.PI / 180.);

				// Negative values mark directions without an intersection and are printed as
				// blanks.
				if (lch[ii][jj] >= 0.) {
					str += xFormat.sprintf("%8.1f", new xParam().put(lch[ii][jj]));
				} else {
					str += "        ";
				}
			}
			deg += INTH;
			System.out.println(str);
		}

	}

	public void calcLch() {
		// One row per slice and one column per hue step: 360 / 22.5 = 16 columns.
		lch = new double[sh2.length][(int) Math.round(360. / INTH)];

		xVector org = new xVector(new double[] { 0., 0. });

		for (double deg = 0.; deg < 360.; deg += INTH) {
			double angle = Math.PI / 180. * deg;
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			xVector dir = new xVector(new double[] { cos, sin });
			for (int ii = 0; ii < sh2.length; ii++) { // levels
				if (sh2[ii] != null) {
					xVector[] s = sh2[ii].schnitt(org, dir);
					// get intersection

					if (s.length > 0) {
						// The chroma is the distance from the origin to the intersection ahead (the
						// last one along dir), e.g. a hit at (3, 4) gives 5; the slot index is
						// round(deg / INTH), so 45 degrees goes to slot 2.
						lch[ii][(int) Math.round(deg / INTH)] = Math.sqrt(Math.pow(s[s.length - 1].get(0), 2.)
								+ Math.pow(s[s.length - 1].get(1), 2.));
					} else {
						System.out.println("----> intersection out of range");
						// A value of -1 marks a hue direction without an intersection; printLch
						// prints blanks for negative entries.
						lch[ii][(int) Math.round(deg / INTH)] = -1.;
					}
				}
			}
		}
	}

	public void slice() {
		// sliced with the plane x = 50
		xVector x = new xVector(new double[] { 1., 0., 0. });
		xVector y = new xVector(new double[] { 0., 1., 0. });
		xVector z = new xVector(new double[] { 0., 0., 1. });

		sh3 = new xShape(trPnts, tr3Tris);
		sh2 = new xShape[1];
		sh2loc = new double[1];

		for (double off = 50.; off <= 50.; off += 10.) {
			xVector as = new xVector(new double[] { off, 0., 0. });
			// The array index is round(off / 10) - 5, so off = 50 maps to slot 0; changing the
			// loop range without resizing sh2 and sh2loc to match throws
			// ArrayIndexOutOfBoundsException.
			sh2[(int) Math.round(off / 10.) - 5] = sh3.schnitt(as, y, z); // start
																		  // location
																		  // and
																		  // plane

			// parallel to yz
			sh2loc[(int) Math.round(off / 10.) - 5] = off;
		}
	}

	public void printMinMaxDist() {
		double mindist = 1.0e+38, maxdist = 0.;
		for (int ii = 0; ii < tr3Tris.length; ii++) {
			// all edges of point cloud
			for (int kk = 0; kk < 3; kk++) {
				double dist = Math.sqrt(Math.pow(trPnts[tr3Tris[ii][kk]][0]
						- trPnts[tr3Tris[ii][(kk + 1) % 3]][0], 2.)
						+ Math.pow(trPnts[tr3Tris[ii][kk]][1]
								- trPnts[tr3Tris[ii][(kk + 1) % 3]][1],
								2.)
						+ Math.pow(trPnts[tr3Tris[ii][kk]][2]
								- trPnts[tr3Tris[ii][(kk + 1) % 3]][2],
								2.));

				mindist = (dist < mindist) ? dist : mindist;
				maxdist = (dist > maxdist) ? dist : maxdist;
			}
		}

		System.out.println("mindist: " + mindist + "    maxdist: " + maxdist);
	}

	public void display3D() {
		// display the slices of the 3D shape
		if (frame == null) {
			frame = new xGeomView("xMaxChroma");
		}
		frame.setColor(centerCol);
		frame.setThick(5);

		frame.addPoint(new xVector(new double[] { 0, 0 }));

		if (dispMode.toUpperCase().indexOf("S") >= 0) {
			frame.setColor(shapeCol);
			frame.setThick(1);

			for (int ii = 0; ii < sh2.length; ii++) {
				// don't show null set shapes
				if (sh2[ii] != null) {
					frame.addShape(sh2[ii]);
				}
			}
		}

		if (dispMode.toUpperCase().indexOf("P") >= 0) {
			xVector[] pt2 = new xVector[trPnts.length];
			for (int kk = 0; kk < trPnts.length; kk++) {
				// Points are shown in the yz plane, the same plane the slice lies in.
				pt2[kk] = new xVector(new double[] { trPnts[kk][1], trPnts[kk][2] });
			}

			frame.setColor(pointCol);
			frame.setThick(2);

			frame.addPoints(pt2);
		}

	}

	public void display2D() {
		// do a 2D display
		if (frame == null) {
			frame = new xGeomView("xMaxChroma");
		}

		xVector[] pt2 = new xVector[trPnts.length];
		for (int kk = 0; kk < trPnts.length; kk++) {
			pt2[kk] = new xVector(new double[] { trPnts[kk][1], trPnts[kk][2] });
		}

		frame.setColor(pointCol);
		frame.setThick(1);
		frame.addPoints(pt2);

		frame.setColor(centerCol);
		frame.setThick(5);
		frame.addPoint(new xVector(new double[] { 0, 0 }));

		sh2 = new xShape[1];
		sh2[0] = new xShape(pt2, tr2Edgs);

		frame.setColor(shapeCol);
		frame.setThick(1);

		frame.addShape(sh2[0]);
	}

	// ===============================================================

	/**
	 * tracks the points in 3D and stores the surface points and triangles,
	 * optionally with doubled resolution.
	 *
	 * @see xjava.tracking.xTrack3D
	 * @see xjava.geometry.xShape
	 */
	private void nowTrackThatShit3D() {

		tr3 = new xTrack3D();

		tr3.setMinDist(minDist);
		tr3.setMaxErr(1.0e-7);
		tr3.setRad(RADIUS);
		tr3.setPnts(pnts);

		tr3.setPrintfMode();
		tr3.setFormat("%6.2f");

		System.out.println("anzPnt:              " + tr3.getAnzPnt());
		System.out.println("thrown away:         "
				+ (tr3.getAnzInitPnt() - tr3.getAnzPnt()));

		System.out.println("start tracking 3D...");
		tr3.track();
		System.out.println("...end tracking 3D");

		System.out.println("double edges:        " + tr3.getDoubleEdgeNum());
		System.out.println("is closed:           " + tr3.isClosed());

		// double the resolution if requested
		trPnts = tr3.getPnts();
		tr3Tris = tr3.getTri();
		// Doubling replaces both points and triangles, so the two arrays always come from the same
		// source.
		if (anzDouble > 0) {
			sh3 = new xShape(trPnts, tr3Tris);
			sh3 = sh3.doubleResolution(maxEdgLen);
			trPnts = sh3.getPnts();
			tr3Tris = sh3.get3DEdges();
		}

		System.out.println("# surface points:    " + trPnts.length);
		System.out.println("# surface triangles: " + tr3Tris.length);

		// The bounds are taken from the tracker, not from the doubled surface.
		minCol = new xColorimetry(tr3.getMinX(), tr3.getMinY(), tr3.getMinZ(), "");
		maxCol = new xColorimetry(tr3.getMaxX(), tr3.getMaxY(), tr3.getMaxZ(), "");

	}

	// ===============================================================
	/**
	 * projects the points onto the yz plane and tracks their contour in 2D
	 */
	private void nowTrackThatShit2D() {

		// project onto yz
		double[][] pnts2D = new double[pnts.length][2];

		for (int ii = 0; ii < pnts.length; ii++) {
			pnts2D[ii][0] = pnts[ii][1];
			pnts2D[ii][1] = pnts[ii][2];
		}

		System.out.println("2D tracking...");
		tr2 = new xTrack2D(pnts2D, Double.POSITIVE_INFINITY);
		tr2.track();
		System.out.println("...2D tracking");

		// In 2D the full point set is kept in 3D; tr2Edgs indexes into it with the same order as
		// pnts2D.
		trPnts = pnts;
		tr2Edgs = tr2.getCont();

		System.out.println("# edge points: " + trPnts.length);
		System.out.println("# edges:       " + tr2Edgs.length);
	}

	// ===============================================================

	private class xMatfileFilter implements FileFilter {
		public boolean accept(File pathname) {
			String ssp = pathname.getAbsolutePath();
			// The name is cut at the last backslash, so the "z" prefix test works on the file name
			// only with backslash separated paths.
			ssp = ssp.substring(ssp.lastIndexOf("\\") + 1);
			// Directories are accepted so that xUtil.listFiles can descend into them.
			return pathname.isDirectory()
					|| (ssp.toLowerCase().endsWith(".txt") && !ssp.toLowerCase()
							.startsWith("z"));
		}
	}

	private double[][] readAllPkte(String pathfile) {
		int anz = 0;
		int[][] lA = null;
		double[][] res = null;
		if (!new File(pathfile).isFile()) { // read all files from directory
			String[] str = xUtil.listFiles(pathfile, new xMatfileFilter());
			// for all *.txt files below this directory
			for (int kk = 0; kk < str.length; kk++) {
				System.out.println(str[kk]);
				// read from this file
				double[][] tmp = readPkte(str[kk]);
				// add to res

				double[][] tmp2 = new double[anz + tmp.length][3];

				if (res != null) {
					// The row arrays are copied by reference into the grown array; anz tracks how
					// many rows are already filled.
					System.arraycopy(res, 0, tmp2, 0, anz);
				}
				System.arraycopy(tmp, 0, tmp2, anz, tmp.length);

				anz += tmp.length;
				res = tmp2;
			}
		} else {
			// read single file
			System.out.println(pathfile);
			res = readPkte(pathfile);
		}
		return res;
	}

	// ===============================================================
	// can handle '205, 211'

	private double[][] readPkte(String pathfile) {
		// reads points from a file to double points.
		double[][] erg = null;
		int anz, maxanz;

		// open file
		//
		xFile f = new xFile();
		if( f.open("R", pathfile) == false ) {
			System.out.println("file " + pathfile + " not found");
			// Returning null makes readAllPkte fail on tmp.length when reading a directory.
			return null;
		}

		maxanz = f.length();
		erg = new double[maxanz][3];
		anz = 0;

		// read points from file
		//
		StringTokenizer itt;
		String s;

		while( (s = f.read()) != null ) {
			itt = new StringTokenizer(s.trim());
			int iii = 0;
			boolean keinevorgefallen = true;
			while( itt.hasMoreTokens() ) {
				String zahl = itt.nextToken();
				// One trailing comma is stripped so comma separated values like "205, 211" parse.
				if( zahl.endsWith(",") ) {
					zahl = zahl.substring(0, zahl.length() - 1);
				}

				// the first token is skipped, the next three are the coordinates
				if( (iii > 0) && (iii < 4) ) {
					try {
						erg[anz][iii - 1] = Double.parseDouble(zahl);
					} catch( NumberFormatException e ) {
						keinevorgefallen = false;
					}
				}

				iii++;
			}
			if( keinevorgefallen && iii >= 4 ) {
				// A line counts only if it has all three coordinates and none of them failed to
				// parse; a failed line leaves its partial values in erg[anz], which the next line
				// overwrites.
				anz++;
			}
		}

		// close file
		//
		f.close();

		if( anz < maxanz ) {
			maxanz = anz;
			// Only rows that parsed without error are kept; erg[0] is read for the row width, so a
			// file whose length reports zero lines fails here.
			double[][] tmp = new double[maxanz][erg[0].length];
			System.arraycopy(erg, 0, tmp, 0, maxanz);
			erg = tmp;
		}

		return erg;
	}

	private static class xSort implements java.lang.Comparable {

		private double dd;
		private int ii;

		public xSort(double dd, int ii) {
			this.dd = dd;
			this.ii = ii;
		}

		public String toString() {
			return "" + dd + ",\t" + ii;
		}

		/**
		 * Orders by dd only; ii is carried along to recover the original index.
		 */
		public int compareTo(Object b) {
			if (dd > ((xSort) b).dd) {
				return (1);
			}
			if (dd < ((xSort) b).dd) {
				return (-1);
			}
			return (0);
		}
	}

}
