/*
 * Reads rows of Lab values from a text file, or from every accepted .txt file under a directory,
 * converts them to xyY under a named illuminant and prints the border points of their (x, y) set
 * from a 2D quick hull. The constructor or setFileName sets the path, calculate fills pnts, and
 * main then prints every point with the range of each coordinate.
 */
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.StringTokenizer;

import xjava.colorimetry.xColorimetry;
import xjava.colorimetry.xSpectrum;
import xjava.file.xFile;
import xjava.pointxd.xPoint2D;
import xjava.qhull.xQuickHull2D;
import xjava.utilities.xUtil;

public class xMaximalColors_xyY {
	/**
	 * Wavelength bounds for the illuminant weighting; pntsLab2XYZ takes the upper bound first.
	 */
	private static final int LLO = 340; // nm
	private static final int LHI = 830;
	private static final String woSindSie = "E:/Data/user/xjava/xdiverse/MaxChroma/";
	private String colorFile = "";
	private int rgbRes = 1;
	private String lightSource = "D50";
	/**
	 * Rows of x, y, Y after calculate; null until a non-empty path has been processed.
	 */
	private double[][] pnts;

	public static void main(String[] args) throws IOException {
		String lightSource = "D50";
		String[] inpnames = { "SampleSet", };
		double[] maxvalue = null;
		double[] minvalue = null;
		for (int f = 0; f < inpnames.length; f++) {
			// The dash string is cut to the name's length, so a name longer than 64 characters
			// would throw.
			System.out.println("\n" + inpnames[f] + "\n" + new String("----------------------------------------------------------------").substring(0, inpnames[f].length()));

			xMaximalColors_xyY mx = new xMaximalColors_xyY(woSindSie + inpnames[f]);
			mx.calculate();

			// alle werte ausgeben
			double minx = 1;
			double maxx = 0;
			double miny = 1;
			double maxy = 0;
			double minz = 1000;
			double maxz = 0;
			for (int i = 0; i < mx.pnts.length; i++) {
				minx = (mx.pnts[i][0] < minx)? mx.pnts[i][0]: minx;
				maxx = (mx.pnts[i][0] > maxx)? mx.pnts[i][0]: maxx;
				miny = (mx.pnts[i][1] < miny)? mx.pnts[i][1]: miny;
				maxy = (mx.pnts[i][1] > maxy)? mx.pnts[i][1]: maxy;
				minz = (mx.pnts[i][2] < minz)? mx.pnts[i][2]: minz;
				maxz = (mx.pnts[i][2] > maxz)? mx.pnts[i][2]: maxz;
				System.out.println(mx.pnts[i][0] + ", " + mx.pnts[i][1] + ", " + mx.pnts[i][2]);
			}
			System.out.println("minx: " + minx + ",    maxx: " + maxx);
			System.out.println("miny: " + miny + ",    maxy: " + maxy);
			System.out.println("minz: " + minz + ",    maxz: " + maxz);

		}
	}
	public void calculate() {
		if (colorFile != "") {
			pnts = readAllPkte(colorFile);
			// The result is xyY, so column 2 holds luminance Y, not Z.
			pnts = pntsLab2XYZ(pnts, LHI, LLO, rgbRes, lightSource);

			// Only x and y feed the hull; Y is dropped here.
			xPoint2D[] pnts2d = new xPoint2D[pnts.length];
			for (int i = 0; i < pnts.length; i++) 
				pnts2d[i] = new xPoint2D(pnts[i][0], pnts[i][1]);

			xQuickHull2D qh = new xQuickHull2D(pnts2d);
			qh.setInclusive(false);
			qh.calculate();
			System.out.println("all border points:\n" + qh + "\n");
		}		
	}
	public xMaximalColors_xyY(String colorFile) {
		this.colorFile = colorFile;
	}
	public void setFileName(String colorFile) {
		this.colorFile = colorFile;
	}	
	/**
	 * Builds a white reference from the illuminant weights over llo..lhi, converts each L, a, b
	 * row to XYZ relative to it and then to xyY, writing into a new array of the same length.
	 */
	public double[][] pntsLab2XYZ(double[][] pnts, int lhi, int llo, int rgbRes, String lightSource) {

		double[][] pp = new double[pnts.length][3];

		System.out.println("convert from Lab to XYZ");
		xColorimetry[] c = new xColorimetry[pnts.length];
		for (int i = 0; i < c.length; i++)
			c[i] = new xColorimetry(pnts[i][0], pnts[i][1], pnts[i][2], "Lab");

		xSpectrum illum = xColorimetry.lightIllumWeightsXYZ(llo, lhi, rgbRes, lightSource);
		xColorimetry ic = xColorimetry.XYZillumCIE(illum);

		for (int i = 0; i < c.length; i++) {
			c[i] = c[i].Lab2XYZ(ic).XYZ2xyY();
			pp[i] = new double[3];
			pp[i][0] = c[i].get(0);
			pp[i][1] = c[i].get(1);
			pp[i][2] = c[i].get(2);
		}
		return pp;
	}

	/**
	 * A path that is not a regular file is listed through xMatfileFilter and each file's rows are
	 * appended, regrowing the array per file: files of 3 and 5 rows give sizes 3 then 8, the
	 * second copied at offset 3. With no accepted files the result is null.
	 */
	private double[][] readAllPkte(String fn) {
		int n = 0;
		double[][] p = null;
		String[] names = null;
		if (!new File(fn).isFile()) {
			names = xUtil.listFiles(fn, new xMatfileFilter());
			for (int i = 0; i < names.length; i++) {
				System.out.println(names[i]);
				double[][] pi = readPkte(names[i]);
				double[][] pn = new double[n + pi.length][3];
				if (p != null) 
					System.arraycopy(p, 0, pn, 0, n);
				System.arraycopy(pi, 0, pn, n, pi.length);
				n += pi.length;
				p = pn;
			}
		}
		else {
			System.out.println(fn);
			p = readPkte(fn);
		}

		return p;
	}

	/**
	 * Tokens are split on whitespace with one trailing comma stripped; token 0 is skipped and
	 * tokens 1 to 3 fill the row, so "P1, 50.0, 20.5, -3.1" gives (50.0, 20.5, -3.1).
	 */
	private double[][] readPkte(String f) {
		xFile ff = new xFile();

		if (!ff.open("R", f)) {
			System.out.println("file " + f + " not found");
			return null;
		}
		int len = ff.length();
		double[][] p = new double[len][3];
		int n = 0;
		for (; ;) {
			String pktstr = ff.read();
			if (pktstr == null) break;
			StringTokenizer stk = new StringTokenizer(pktstr.trim());
			int i = 0;
			boolean fehler = false;
			while (stk.hasMoreTokens()) {
				String token = stk.nextToken();
				if (token.endsWith(","))
					token = token.substring(0, token.length()-1);
				if (i > 0 && i < 4) {
					try {p[n][i-1] = Double.parseDouble(token);}
					catch(NumberFormatException nfex) {fehler = true;}
				}
				i++;
			}
			// A row counts only if all three numbers parsed and the line had at least four tokens;
			// otherwise the next line overwrites it.
			if (!fehler && i >= 4)
				n++;
		}
		ff.close();
		// Trims the array, sized by ff.length(), to the rows actually kept.
		if (n < len) {
			double[][] ppp = new double[n][3];
			System.arraycopy(p, 0, ppp, 0, n);
			p = ppp;
		}
		return p;
	}

	// ClassDefinition für den FileFilter
	@SuppressWarnings("unused")
	private class xMatfileFilter implements FileFilter {
		/**
		 * Accepts directories and, case-insensitively, .txt files whose name after the last
		 * backslash does not start with z.
		 */
		public boolean accept(File fn) {
			String f = fn.getAbsolutePath();
			String fne = f.substring(f.lastIndexOf("\\")+1);
			return (   fn.isDirectory()
					|| (   fne.toLowerCase().endsWith(".txt")
							&& !fne.toLowerCase().startsWith("z")));
		}
	}
	// Definition für Sort
	@SuppressWarnings("unused")
	private static class xSort implements Comparable {
		private double value;
		private int    index;
		public xSort(double value, int index) {
			this.value = value;
			this.index = index;
		}
		public String toString() {return value + ",\t" + index;}
		/**
		 * Orders by value ascending; index is ignored, so equal values compare as 0.
		 */
		public int compareTo(Object x) {
			if (value > ((xSort)x).value)      return  1;
			else if (value < ((xSort)x).value) return -1;
			else return 0;
		}
	}
}
