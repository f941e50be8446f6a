/*
 * Computes optimal colours from daylight illuminant weights, converts them to Lab against a fixed
 * white, takes their 2D hull in the a-b plane, writes each hull point with its nearest neighbour
 * to a text file, and draws that hull in a view. main then reads each entry of COLORFILES with
 * readAllPkte and builds an RGB grid for each entry of RGBS with makeRGBCols. It hands every point
 * set to addAnotherBoundary, which converts it through any2any, projects it to 2D and adds its
 * hull outline to the same view. main never calls readCIE, throwOutOptCols, plotShape or
 * printOptCol. The arrays COLORFILES, RGBS, RGBname and col must be kept in step with each other.
 */
import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;
import xjava.colorimetry.xMunsell;
import xjava.colorimetry.xSpectrum;
import xjava.display.xGeomView;
import xjava.file.xFile;
import xjava.geometry.xShape;
import xjava.math.xMath;
import xjava.matrix.xVector;
import xjava.pointxd.xPoint2D;
import xjava.pointxd.xPoint3D;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.qhull.xQuickHull2D;
import xjava.utilities.xUtil;

/**<p>
 * plots the optimal colors in the <i>ab</i> plane together with the
 * boundaries of other color files and RGB spaces
 */
public class xOptFarb
{
	public final static boolean DOXYY = false;
	public final static boolean ONLYAB = true;

	public final static boolean D50FROMFILE = false;
	public final static boolean PRINTONLY = false;
	public final static boolean PRINTLCH = false;
	public final static boolean PRINTRANDLAB = false;
	public final static boolean THROWOUT = false;
	public final static int PLOTCOLORED = 2;
	public final static boolean ALLINONE = true;
	
	/**
	 * Starting y of the legend in main, and the scale for the rays that addAnotherBoundary draws
	 * from the origin toward marked points.
	 */
	public static final int OFFSETYLA = 200;
	public static final int OFFSETXLB = -220;

	public final static double MAXERR = 1.0E-8;
	public final static double MINDIST = 2D;
	public final static double MINRELDIST = 0D;
	/**
	 * Passed to concavities for the hull of the optimal colours, after calculate has run.
	 */
	public final static double MAXDIST = 5D;
	/**
	 * Passed as maxDist to addAnotherBoundary, which calls concavities only for a positive
	 * distance, so with this negative value those hulls stay as calculate leaves them.
	 */
	public final static double MAXDISTMAX = -50D;

	/**
	 * any2any returns its input unchanged when source and target are equal and both gammas are 0,
	 * so with both set to Lab the file points are plotted as read.
	 */
	public final static String ORISPAC = "Lab";
	public final static String NEWSPAC = "Lab";
	
	/**
	 * Output file for the hull of the optimal colours; main rewrites it on every run with one line
	 * per hull point.
	 */
	public final static String FILNAMAB =
			"E:/Data/User/xjava/xDiverse/OptFarb/ab.txt";
	public final static String FILNAMLA =
			"E:/Data/User/xjava/xDiverse/OptFarb/La.txt";
	public final static String FILNAMLB =
			"E:/Data/User/xjava/xDiverse/OptFarb/Lb.txt";
			
	/** other color files to compare with the optimal colors in <i>ab</i> plane
	 * if <code>null</code> or no strings inside, no colors are read */
	public static final String[] COLORFILES = {
		"E:/Data/User/xjava/xDiverse/MaxChroma/x12647-3.txt", };
	/**
	 * Each space here gets one hull via makeRGBCols, and its color is col[i + COLORFILES.length];
	 * RGBname must have the same length and order because it is only used for printing.
	 */
	public static final xChromRGB[] RGBS = {
		xColorimetry.sRGB_IEC61966_2_1, xColorimetry.RGB_ColorMatch,
		xColorimetry.RGB_Adobe1998, xColorimetry.RGB_ECI };
	public static final String[] RGBname = {
		"sRGB", "ColorMatch", "Adobe98", "ECI" };
	/**
	 * Colour files take the first COLORFILES.length entries and RGB spaces the rest, so this needs
	 * at least COLORFILES.length + RGBS.length entries: 1 + 4 = 5 with the current settings.
	 */
	public static final Color[] col = {
		Color.green, Color.blue, Color.cyan, Color.magenta, Color.orange };

	private final static boolean DEBUG = true;
	/**
	 * Lower and upper bounds passed, with LHI, as the first two arguments of the illuminant weight
	 * functions in main and any2any.
	 */
	private final static int LLO = 340;
	private final static int LHI = 830;

	/**
	 * calculate the optimal colors, write their <i>ab</i> gamut and plot it
	 * together with other color files and RGB spaces
	 * @param argv
	 */
	public static void main(String[] argv) {
		// Every later step indexes into this array, so tFarb, ab and the hull indices stay aligned
		// one to one.
		xColorimetry[] tFarb = xColorimetry.makeOptCols(
				xColorimetry.daylightIllumWeightsXYZ(LLO, LHI, 2, 5000D), 0D);
		System.out.println(
				"Anzahl Optimalfarben: " + tFarb.length);

		// Reference white passed to XYZ2Lab below; the optimal colours are expressed relative to
		// it.
		xColorimetry Lich = new xColorimetry(96.42, 100.00, 82.49, "XYZ");
		System.out.println("Lichart: " + Lich);

		// Replaces each XYZ colour with its Lab version in place; from here on get1, get2 and get3
		// give L, a and b.
		for(int i = 0; i < tFarb.length; i++) {
			tFarb[i] = tFarb[i].XYZ2Lab(Lich);
		}
		System.out.println("ab plane: " + tFarb.length + " points");
		
		// Keeps only a and b for each colour, at the same index as in tFarb, so hull indices point
		// back to the full Lab colour.
		double ab[][] = new double[tFarb.length][];
		for(int i = 0; i < tFarb.length; i++) {
			ab[i] = new double[2];
			ab[i][0] = tFarb[i].get2();
			ab[i][1] = tFarb[i].get3();
		}
		
		System.out.println("2D quick hull...");
		{
			xPoint2D[] vekt = new xPoint2D[ab.length];
			for(int i = 0; i < vekt.length; i++) {
				vekt[i] = new xPoint2D(ab[i][0], ab[i][1]);
			}
			xQuickHull2D hull = new xQuickHull2D(vekt);
			hull.calculate();
			hull.concavities(MAXDIST);
			System.out.println("...2D quick hull");
			// The returned indices refer to the input array, which is why they are used directly
			// as indices into tFarb below.
			int[] dimn = hull.getHull();

			System.out.println("\nideal ab color gamut");
			hull.setPrintfMode();
			
			xFile fil = new xFile();
			// open with "W" writes the file fresh; it is closed after the loop, before any drawing
			// starts.
			fil.open("W", FILNAMAB);
			xColorimetry[] tFarbHull = new xColorimetry[tFarb.length];
			for(int i = 0; i < dimn.length; i++) {
				double L = tFarb[dimn[i]].get1();
				double a = tFarb[dimn[i]].get2();
				double b = tFarb[dimn[i]].get3();
				// disM starts far above any real distance, so the first candidate always replaces
				// it; with the strict comparison below, ties keep the lowest index.
				double disM = 1E38;
				int indM = 0;
				// Scans every colour, the hull point itself included, and keeps the index of the
				// smallest distance in indM.
				for(int ii = 0; ii < ab.length; ii++) {
					double dL = tFarb[ii].get1();
					double da = tFarb[ii].get2();
					double db = tFarb[ii].get3();
					double dis = Math.sqrt(
										Math.pow(dL, 2D)
										+ Math.pow(da-a, 2D)
										+ Math.pow(db-b, 2D) );
					if(dis < disM) {
						disM = dis;
						indM = ii;
					}
				}
				tFarbHull[dimn[i]] = tFarb[indM];

				double LM = tFarb[indM].get1();
				double aM = tFarb[indM].get2();
				double bM = tFarb[indM].get3();
				// Each line holds the hull position i, the hull point's L, a and b, and then the
				// L, a and b of the colour chosen by the search above.
				fil.write(
						xFormat.sprintf(
								"%5d, %10.4f, %10.4f, %10.4f,        %10.4f, %10.4f, %10.4f",
								new xParam().put(i).put(L).put(a).put(b)
										.put(LM).put(aM).put(bM) ));
			}
			fil.close();
		
			xGeomView dia = new xGeomView("OptFarb ab plane");
			dia.setLocation(0, 0);
			// Outline of the optimal colours, built from the a-b pairs and the hull indices and
			// drawn in red; the red legend entry is last.
			xShape ero = new xShape(ab, dimn);
			dia.setColor(Color.red);
			dia.addShape(ero);

			if(COLORFILES != null && COLORFILES.length > 0) {
				for(int i = 0; i < COLORFILES.length; i++) {
					xPoint3D[] xyz = readAllPkte(COLORFILES[i]);
					System.out.println("# points: " + xyz.length);
					// Directions (0,1,0) and (0,0,1) with no offset are used for each boundary;
					// for Lab points these select a and b, so they land in the same plane as the
					// red hull.
					addAnotherBoundary("Col" + i,
							xyz, MAXDISTMAX,
							ORISPAC, NEWSPAC, 
							dia, col[i], null,
							new xPoint3D(0D, 1D, 0D), new xPoint3D(0D, 0D, 1D));
				}
			}
			if(RGBS != null && RGBS.length > 0) {
				for(int i = 0; i < RGBS.length; i++) {
					// A gamma of -1 keeps each space's own gamma; with numB 5 the grid has 33
					// steps per channel, so 33^3 + 8 = 35945 points.
					xPoint3D[] xyz = makeRGBCols(RGBS[i], -1, 5);
					System.out.println("RGB type: " + RGBname[i]);
					System.out.println("# points: " + xyz.length);
					// The points are XYZ, so any2any converts them to NEWSPAC with the white it
					// computes for "D50" before projection.
					addAnotherBoundary("RGB" + i,
							xyz, MAXDISTMAX,
							"XYZ", NEWSPAC, 
							dia, col[i+COLORFILES.length], null,
							new xPoint3D(0D, 1D, 0D), new xPoint3D(0D, 0D, 1D));
				}
			}
			
			{ //> draw legend
				System.out.println("draw legend...");
				// Six legend lines, each 30 units long, start at x = -180; y goes from -200 down
				// in steps of 10 to -250, since offyEbene is negated.
				int distEbene = 10;
				int offxEbene = -180;
				int offyEbene = OFFSETYLA;
				int Laenge = 30;

				xVector[] vektor = null;
				
				// Legend colours follow col in order, then red for the optimal colours; only the
				// first line is drawn with thickness 2.
				dia.setColor(Color.green);
				dia.setThick(2);
				vektor = new xVector[2];
				vektor[0] = new xVector(new double[] {offxEbene, -offyEbene});
				vektor[1] = new xVector(new double[] {offxEbene + Laenge, -offyEbene});
				dia.addLine(vektor);
				offyEbene += distEbene;

				dia.setColor(Color.blue);
				dia.setThick(1);
				vektor = new xVector[2];
				vektor[0] = new xVector(new double[] {offxEbene, -offyEbene});
				vektor[1] = new xVector(new double[] {offxEbene + Laenge, -offyEbene});
				dia.addLine(vektor);
				offyEbene += distEbene;

				dia.setColor(Color.cyan);
				dia.setThick(1);
				vektor = new xVector[2];
				vektor[0] = new xVector(new double[] {offxEbene, -offyEbene});
				vektor[1] = new xVector(new double[] {offxEbene + Laenge, -offyEbene});
				dia.addLine(vektor);
				offyEbene += distEbene;

				dia.setColor(Color.magenta);
				dia.setThick(1);
				vektor = new xVector[2];
				vektor[0] = new xVector(new double[] {offxEbene, -offyEbene});
				vektor[1] = new xVector(new double[] {offxEbene + Laenge, -offyEbene});
				dia.addLine(vektor);
				offyEbene += distEbene;

				dia.setColor(Color.orange);
				dia.setThick(1);
				vektor = new xVector[2];
				vektor[0] = new xVector(new double[] {offxEbene, -offyEbene});
				vektor[1] = new xVector(new double[] {offxEbene + Laenge, -offyEbene});
				dia.addLine(vektor);
				offyEbene += distEbene;

				dia.setColor(Color.red);
				dia.setThick(1);
				vektor = new xVector[2];
				vektor[0] = new xVector(new double[] {offxEbene, -offyEbene});
				vektor[1] = new xVector(new double[] {offxEbene + Laenge, -offyEbene});
				dia.addLine(vektor);
				offyEbene += distEbene;
				dia.setSize(768, 1024);
			} //<
			dia.getBorder();
			dia.setColor(Color.black);
			dia.setThick(-2);
		}
	}

	/**
	 * XYZ values of an RGB grid with <code>2^numB+1</code> steps per channel,
	 * followed by the eight corners of the RGB cube
	 * @param RGB RGB space
	 * @param gamma gamma of the RGB space, used if not negative
	 * @param numB number of bits per channel of the grid
	 * @return XYZ values
	 */
	public static xPoint3D[] makeRGBCols(
									final xChromRGB RGB, final double gamma,
									final int numB) {
		final int outPuCo = 3;
	
		// With numB 5, colors is 32 and norm is 255/32 = 7.96875; both are exact in binary, so 32
		// steps reach exactly 255 and each loop runs 33 times.
		final int colors = (int)Math.pow(2D, numB);
		final double norm = 255D / colors;
	
		// Room for (colors+1)^3 grid points plus the eight cube corners; rint keeps pow from
		// truncating a result that falls just below the integer.
		xPoint3D[] xyz = new xPoint3D[
				(int)Math.rint(Math.pow(colors+1, outPuCo))+8];
		int kk = 0;
	
		// Writes the gamma into the passed space object, and that object is also used by every
		// other caller, so the change stays in effect after this method returns.
		if(gamma >= 0D) RGB.gamma = gamma;
	
		for(double red = 0D; red <= 255D; red += norm)
			for(double green = 0D; green <= 255D; green += norm)
				for(double blue = 0D; blue <= 255D; blue += norm) {
					// The variable named blue goes in the first slot; because all three loops run
					// through the same values, this changes only the order of the points, not
					// which points are made.
					xColorimetry co = new xColorimetry(
							blue, green, red, "RGB").AnyRGB2XYZ(RGB);
					xyz[kk++] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
		
		// The eight corners are appended after the grid: black, the three with one slot at 255,
		// the three with two, and white. addAnotherBoundary relies on this order for the six
		// points between black and white.
		xColorimetry co = new xColorimetry(0D, 0D, 0D, "RGB").AnyRGB2XYZ(RGB);
		xyz[kk++] = new xPoint3D(co.get(0), co.get(1), co.get(2));
		
		co = new xColorimetry(255D, 0D, 0D, "RGB").AnyRGB2XYZ(RGB);
		xyz[kk++] = new xPoint3D(co.get(0), co.get(1), co.get(2));
		
		co = new xColorimetry(0D, 255D, 0D, "RGB").AnyRGB2XYZ(RGB);
		xyz[kk++] = new xPoint3D(co.get(0), co.get(1), co.get(2));

		co = new xColorimetry(0D, 0D, 255D, "RGB").AnyRGB2XYZ(RGB);
		xyz[kk++] = new xPoint3D(co.get(0), co.get(1), co.get(2));

		co = new xColorimetry(255D, 255D, 0D, "RGB").AnyRGB2XYZ(RGB);
		xyz[kk++] = new xPoint3D(co.get(0), co.get(1), co.get(2));

		co = new xColorimetry(0D, 255D, 255D, "RGB").AnyRGB2XYZ(RGB);
		xyz[kk++] = new xPoint3D(co.get(0), co.get(1), co.get(2));

		co = new xColorimetry(255D, 0D, 255D, "RGB").AnyRGB2XYZ(RGB);
		xyz[kk++] = new xPoint3D(co.get(0), co.get(1), co.get(2));

		co = new xColorimetry(255D, 255D, 255D, "RGB").AnyRGB2XYZ(RGB);
		xyz[kk++] = new xPoint3D(co.get(0), co.get(1), co.get(2));

		return xyz;
	}

	/**
	 * read a spectral table; the first line is a header, in every other line
	 * the last <code>numW</code> numbers are the values and the number
	 * before them is the wavelength
	 */
	public static xSpectrum readCIE(final String filnam, final int numW) {
		// Holds at most 16 numbers per line; a line with more numeric tokens overflows and is
		// handled by the generic catch, which exits the program.
		double[] weightFull = new double[1+6+8+1];
		BufferedReader reader;
	
		String info;
	
		int numWes = 0;
		xSpectrum SpectralFunction = null;
		try {
			reader = new BufferedReader(new FileReader(filnam));
			// The mark limit is the file length plus one, so the whole file can be read to count
			// lines and then reset back to the start.
			reader.mark((int)new File(filnam).length()+1);
			while((info = reader.readLine()) != null) {
				numWes++;
			}
			// The count excludes the header line, which is skipped again after reset.
			numWes--;
			reader.reset();
			info = reader.readLine();
			
			SpectralFunction = new xSpectrum(numW, numWes);
			int ii = 0;
			while ((info = reader.readLine()) != null) {
				info = info.trim();
				int jj = 0;
				int idxOf;
				// After trim the line never starts with a space, so indexOf is either positive or
				// -1, and the last token is left in info.
				while((idxOf = info.indexOf(' ')) > 0) {
					String num = info.substring(0, idxOf);
					// Removes one trailing comma; a token that still is not a number is dropped by
					// undoing the jj increment.
					if(num.charAt(num.length()-1) == ',')
						num = num.substring(0, num.length()-1);
					info = info.substring(idxOf).trim();
					try {
						weightFull[jj++] = Double.parseDouble(num);
					} catch(NumberFormatException e) { // skip non-numeric fields
						jj--;
					}
				} // while((idxOf = info.indexOf(' ')) > 0) {
				if(info.trim().length() > 0) { // not empty line
					// A non-numeric last token throws here and ends the program through the
					// generic catch. For "380 0.1 0.2 0.3" with numW 3, jj is 3, the wavelength is
					// weightFull[0] and the values are weightFull[1..3].
					weightFull[jj] = Double.parseDouble(info);
					SpectralFunction.setww(ii, weightFull[jj-numW]);
					for(int kk = 0; kk < numW; kk++) {
						SpectralFunction.setss(ii, kk,
							weightFull[jj+kk-(numW-1)]);
					}
					ii++;
				} else {
					jj--;
				} // if(info.trim().length() > 0) { // not empty line
			} // while ((info = reader.readLine()) != null)
			reader.close();
		} catch(IOException e) {
			System.out.println(
					"******** File "+filnam+" not found ********");
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		return SpectralFunction;
	}

	/**
	 * throw out colors whose distances in L, a and b to the previously kept
	 * color don't exceed the given ones, sorting by L, a and b in turn
	 * @param vdistL distance in L
	 * @param vdista distance in a
	 * @param vdistb distance in b
	 * @return the kept colors
	 */
	private static xColorimetry[] throwOutOptCols(xColorimetry[] culoc,
			final double vdistL, final double vdista, final double vdistb) {
		final double disL = vdistL;
		final double disa = vdista;
		final double disb = vdistb;

		// The first pass sorts by L. Arrays.sort on objects is stable, so colours with equal keys
		// keep their input order.
		xSort[] srt = new xSort[culoc.length];
		for(int i = 0; i < culoc.length; i++) {
			double sortVal = culoc[i].get1();
			srt[i] = new xSort(sortVal, i);
		}
		Arrays.sort(srt);

		xColorimetry[] culo = new xColorimetry[culoc.length];
		// The first sorted colour is always kept, and srt[0] is read without a check, so culoc
		// must contain at least one colour.
		culo[0] = culoc[srt[0].ii];
		int jj = 0;
		for(int ii = 1; ii < culoc.length; ii++) {
			// Each colour is compared with the last kept one, not with its sorted neighbour.
			// Example with equal a and b and disL 1: L values 10, 10.5 and 12 keep 10, drop 10.5,
			// and keep 12 because 12 - 10 > 1.
			if(Math.abs(culoc[srt[ii].ii].get1() - culo[jj].get1()) > disL
					|| Math.abs(culoc[srt[ii].ii].get2() - culo[jj].get2()) > disa
					|| Math.abs(culoc[srt[ii].ii].get3() - culo[jj].get3())
					> disb) {
				jj++;
				culo[jj] = culoc[srt[ii].ii];
			}
		}
		xColorimetry[] culoco = new xColorimetry[jj+1];
		for(int ii = 0; ii <= jj; ii++) {
			culoco[ii] = culo[ii];
		}

		// The second pass repeats the filter on the survivors sorted by a, and the third sorts by
		// b; the same three thresholds apply in every pass.
		srt = new xSort[culoco.length];
		for(int i = 0; i < culoco.length; i++) {
			double sortVal = culoco[i].get2();
			srt[i] = new xSort(sortVal, i);
		}
		Arrays.sort(srt);

		culo = new xColorimetry[culoco.length];
		culo[0] = culoco[srt[0].ii];
		jj = 0;
		for(int ii = 1; ii < culoco.length; ii++) {
			if(Math.abs(
					culoco[srt[ii].ii].get1() - culo[jj].get1()) > disL
					|| Math.abs(culoco[srt[ii].ii].get2()
						- culo[jj].get2()) > disa
								|| Math.abs(culoco[srt[ii].ii].get3()
						- culo[jj].get3()) > disb) {
				jj++;
				culo[jj] = culoco[srt[ii].ii];
			}
		}
		culoc = new xColorimetry[jj+1];
		for(int ii = 0; ii <= jj; ii++) {
			culoc[ii] = culo[ii];
		}

		srt = new xSort[culoc.length];
		for(int i = 0; i < culoc.length; i++) {
			double sortVal = culoc[i].get3();
			srt[i] = new xSort(sortVal, i);
		}
		Arrays.sort(srt);

		culo = new xColorimetry[culoc.length];
		culo[0] = culoc[srt[0].ii];
		jj = 0;
		for(int ii = 1; ii < culoc.length; ii++) {
			if(Math.abs(culoc[srt[ii].ii].get1() - culo[jj].get1()) > disL
					|| Math.abs(culoc[srt[ii].ii].get2()
						- culo[jj].get2()) > disa
					|| Math.abs(culoc[srt[ii].ii].get3()
						- culo[jj].get3()) > disb) {
				jj++;
				culo[jj] = culoc[srt[ii].ii];
			}
		}

		culoc = new xColorimetry[jj+1];
		for(int ii = 0; ii <= jj; ii++) {
			culoc[ii] = culo[ii];
		}
		return culoc;
	}

	private static void plotShape(xGeomView dia,
								final java.awt.Color farbe, final xShape ero,
								final xColorimetry[] tFarb, final double a,
								final double b, int kl) {
// The points of ero and its edge index list; tFarb must be indexed the same way as these points,
// since it supplies the vertex colours below.
double[][] evc = ero.getPnts();
int[] dimn = ero.get2DEdges();

dia.setThick(-1);

// The rows are shared with evc, not copied, so the flips and shifts below also change evc, and
// ero0 at the end is built from evc.
double[][] evcExt = new double[evc.length+1][];
for(int i = 0; i < evc.length; i++) {
	evcExt[i] = evc[i];
}
// An extra point at index evc.length, the Lab value of equal XYZ components, becomes the first
// index of both shapes added below.
xColorimetry co = new xColorimetry(
						0.33333333, 0.33333333, 0.33333333, "XYZ").XYZ2Lab(null);
evcExt[evc.length] = new double[3];
evcExt[evc.length][0] = co.get1(); // L
evcExt[evc.length][1] = co.get2(); // a
evcExt[evc.length][2] = co.get3(); // b

// Bit 2 negates the first coordinate and bit 4 the second, both before the shift. Example with kl
// 3: (x, y) becomes (-x, y) and is then swapped to (y + a, -x + b).
if((kl & 2) == 2)
	for(int i = 0; i < evcExt.length; i++) {
		evcExt[i][0] = -evcExt[i][0];
	}
if((kl & 4) == 4)
	for(int i = 0; i < evcExt.length; i++) {
		evcExt[i][1] = -evcExt[i][1];
	}
if((kl & 1) == 0)
	for(int i = 0; i < evcExt.length; i++) {
		evcExt[i][0] += a;
		evcExt[i][1] += b;
	}
else {
	for(int i = 0; i < evcExt.length; i++) { // swap the two coordinates
		final double x = evcExt[i][0];
		evcExt[i][0] = evcExt[i][1] + a;
		evcExt[i][1] = x + b;
	}
}

// Vertex list: first the extra point, then the first half of dimn. With 10 edge indices this is
// the extra point followed by dimn[0] to dimn[4].
int[] dimnl = new int[dimn.length/2+1];
for(int i = 1; i < dimnl.length; i++) {
	dimnl[i] = dimn[i-1];
}
dimnl[0] = evc.length;
java.awt.Color[] col = new java.awt.Color[dimnl.length];
for(int i = 1; i < dimnl.length; i++) {
	// Vertex colours come from converting each Lab colour back to an RGB colour; the extra point's
	// slot is filled with farbe after the loop.
	col[i] = tFarb[dimnl[i]].Lab2XYZ(null).XYZ2RGBCol();
}
col[0] = farbe;
dia.addShape(new xShape(evcExt, dimnl, col));

int idd = dimnl.length-1;
// The second list continues from where the first ended and wraps around. With 10 edge indices, idd
// is 5 and dima has 8 entries: the extra point, dimn[4] to dimn[9], then dimn[0], so it shares its
// end vertices with the first list.
int[] dima = new int[dimn.length-idd+3];
for(int i = 1; i < dima.length; i++) {
	dima[i] = dimn[(i+idd-2) % dimn.length];
}
dima[0] = evc.length;
col = new java.awt.Color[dima.length];
for(int i = 1; i < dima.length; i++) {
	col[i] = tFarb[dima[i]].Lab2XYZ(null).XYZ2RGBCol();
}
col[0] = farbe;
dia.addShape(new xShape(evcExt, dima, col));

xShape ero0 = new xShape(evc, dimn);
col = new java.awt.Color[dimn.length];
for(int i = 0; i < dimn.length; i++) {
	col[i] = tFarb[dimn[i]].Lab2XYZ(null).XYZ2RGBCol();
}

// The outline from evc, drawn last in black and thicker, so it lies on top of the two coloured
// shapes.
dia.setThick(2);
dia.setColor(java.awt.Color.black);
dia.addShape(ero0);
}

	/**
	 * print <i>tFarb[index][indxL, indxa, indxb]</i> sorted by the index
	 * @param thats if true, a and b are converted to polar coordinates
	 */
	public static void printOptCol(final int indx, final boolean thats,
								   final xColorimetry[] tFarbB) {
		// Only the references are copied, so with thats set, set2 and set3 overwrite a and b in
		// the caller's colour objects.
		xColorimetry[] tFarb = new xColorimetry[tFarbB.length];
		for(int i = 0; i < tFarbB.length; i++) {
			tFarb[i] = tFarbB[i];
			if(thats) {
				double hypot = Math.sqrt(
						Math.pow(tFarb[i].get2(), 2D)
						+ Math.pow(tFarb[i].get3(), 2D));
				// The factor 180/pi converts the angle returned by xMath.atan from radians to
				// degrees.
				final double degr = 57.29577951308232D;
				double atan = degr * xMath.atan(tFarb[i].get2(), tFarb[i].get3());
				tFarb[i].set2(hypot);
				tFarb[i].set3(atan);
			}
		}

		// indx must be 0, 1 or 2; any other value leaves srt filled with null, and sorting it then
		// fails.
		xSort[] srt = new xSort[tFarbB.length];
		for(int i = 0; i < tFarbB.length; i++) {
			if(indx == 0)
				srt[i] = new xSort(tFarb[i].get1(), i); // L
			else if(indx == 1)
				srt[i] = new xSort(tFarb[i].get2(), i); // a
			else if(indx == 2)
				srt[i] = new xSort(tFarb[i].get3(), i); // b
		}
		Arrays.sort(srt);

		double lastVa = 0D;
		// The first printed column is the rank in sorted order, not the colour's index in the
		// input array.
		for(int i = 0; i < tFarbB.length; i++) {
			final int idx = srt[i].ii;
			System.out.println(xFormat.sprintf(
					"%5d, %10.4f, %10.4f, %10.4f",
					new xParam().put(i).put(tFarb[idx].get1())
							.put(tFarb[idx].get2()).put(tFarb[idx].get3())
			));
		}
	}

	/**
	 * Pairs a sort key with the index it came from, so sorting an array of these gives a
	 * permutation of the original array.
	 */
	private static class xSort implements Comparable {
		private double dd;
		private int ii;

		public xSort(final double db, final int i) {
			dd = db;
			ii = i;
		}

		public String toString() {
			return ""+dd + ",\t" + ii;
		}

		/**
		 * Orders by key only, ascending; equal keys compare as 0, so the stable sort keeps their
		 * original order.
		 */
		public int compareTo(final Object o) {
			if(dd > ((xSort)o).dd) return 1;
			if(dd < ((xSort)o).dd) return -1;
			return 0;
		}
	}

	/**
	 * convert the points to the new color space, project them to a plane
	 * and add the 2D hull of the projected points to the view
	 * @param name name of the boundary
	 * @param ndata points in <code>idSpac</code>
	 * @param maxDist concavity distance of the hull, used if positive
	 * @param idSpac color space of the points
	 * @param newSpac color space to plot in
	 * @param dia view
	 * @param ndfarb color of the boundary
	 * @param clalpha0 offset of the projected points or <code>null</code>
	 * @param vAB0 first projection direction
	 * @param vKL0 second projection direction
	 */
	public static void addAnotherBoundary(final String name,
										  xPoint3D[] ndata,
										  final double maxDist,
										  final String idSpac,
										  final String newSpac,
										  final xGeomView dia, Color ndfarb,
										  final xPoint2D clalpha0,
		final xPoint3D vAB0, final xPoint3D vKL0) {
		// convert with the D50 light source
		ndata = any2any(ndata, "D50", idSpac, newSpac, 0, 0);
		// Each point is projected with the two direction vectors and then shifted by clalpha0 when
		// it is given.
		xPoint2D[] vkn = new xPoint2D[ndata.length];
		if(clalpha0 == null) {
			for(int i = 0; i < ndata.length; i++) {
				vkn[i] = ndata[i].proj(vAB0, vKL0);
			}
		} else {
			for(int i = 0; i < ndata.length; i++) {
				vkn[i] = ndata[i].proj(vAB0, vKL0).add(clalpha0);
			}
		}

		System.out.println("2D quick hull...");
		xQuickHull2D hull = new xQuickHull2D(vkn);
		hull.calculate();
		if(maxDist > 0D) hull.concavities(maxDist);
		System.out.println("...2D quick hull");
		// The hull indices refer to vkn, so the shape below is built from the projected points.
		int[] dimn = hull.getHull();

		xShape ero = new xShape(vkn, dimn);
		dia.setColor(ndfarb);
		// Sets of at most 8 points get a thicker outline, a line from the origin toward each point
		// from index 2 on, scaled with OFFSETYLA, and a large dot at the point itself.
		if(vkn.length <= 8) {
			dia.setThick(3);
		} else {
			dia.setThick(1);
		}
		dia.addShape(ero);

		if(vkn.length <= 8) { //> ISO12647 spaces
			System.out.println("ISO12647 spaces...");
			for(int i = 2; i < vkn.length; i++) {
				dia.setColor(ndfarb);
				dia.setThick(3);
				xPoint2D[] vektor = new xPoint2D[2];
				vektor[0] = new xPoint2D(0, 0);
				vektor[1] = vkn[i].norm().scal(OFFSETYLA);
				dia.addLine(vektor);
				dia.setThick(10);
				dia.addPoint(vkn[i]);
			}
		} //<

		// Points from makeRGBCols arrive as XYZ; indices length-7 to length-2 are the six corners
		// between black at length-8 and white at length-1.
		if(idSpac.equals("XYZ")) { //> RGB primaries and secondaries
			System.out.println("RGB spaces...");
			for(int i = vkn.length-7; i < vkn.length-1; i++) {
				dia.setColor(ndfarb);
				dia.setThick(1);
				xPoint2D[] vektor = new xPoint2D[2];
				vektor[0] = new xPoint2D(0, 0);
				vektor[1] = vkn[i].norm().scal(OFFSETYLA);
				// turn by half a degree
				if(name.equals("RGB0")
						&& ((i == vkn.length-7) || (i == vkn.length-5))
						|| name.equals("RGB1") && (i == vkn.length-6))
					vektor[1] = vkn[i].rot(-0.008726646259971648)
									  .norm().scal(OFFSETYLA);
				dia.addLine(vektor);
				dia.setThick(6);
				dia.addPoint(vkn[i]);

				// The converted coordinates are labelled Lab here, which matches when newSpac is
				// Lab, as in main.
				xColorimetry co = new xColorimetry(
					ndata[i].x, ndata[i].y, ndata[i].z, "Lab").Lab2Lch();
				System.out.println(ndfarb + ", " + co);
			}
			return;
		} //<
	}

	/**
	 * convert the points from <code>idSpac</code> to <code>newSpac</code>;
	 * the points are converted in place
	 * @param farb light source, e.g. D50
	 * @param gammaId gamma of an RGB input space, used if positive
	 * @param gammaNew gamma of an RGB output space, used if positive
	 */
	public static xPoint3D[] any2any(xPoint3D[] ndata,
									 String farb,
									 String idSpac, String newSpac,
									 double gammaId, double gammaNew) {
		// The early return skips any conversion or printing; in main, Lab to Lab with both gammas
		// 0 returns the file points as they are.
		if(idSpac.equals(newSpac) && (gammaId == gammaNew)) return ndata;

		xColorimetry clalpha0 = null;
		xPoint3D[] xyz = new xPoint3D[ndata.length];

		// The white is computed only when Lab or Luv is involved at either end, including names
		// that merely contain Lab, such as MunsellLab.
		if(idSpac.equals("Lab") || idSpac.equals("Luv")
				|| newSpac.equals("Lab") || newSpac.equals("Luv")
				|| idSpac.indexOf("Lab") < 0 && newSpac.indexOf("Lab") >= 0
				|| newSpac.indexOf("Lab") < 0 && idSpac.indexOf("Lab") >= 0 ) {
			System.out.println("any2any: calculate light source");
			clalpha0 = xColorimetry.XYZillumCIE(
				xColorimetry.lightIllumWeightsXYZ(LLO, LHI, 1, farb));
		}

		String spac = idSpac;
		// xyz now refers to the input array, so every stage overwrites ndata's elements, and the
		// caller's array itself is returned.
		xyz = ndata;
		/// idSpac --> XYZ
		/// => input
		if(spac.equals("MunsellHVC")) {
			System.out.println("any2any: MunsellHVC2MunsellLab");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co = new xColorimetry(
						// hue, value, chroma
						ndata[i].x, ndata[i].y, ndata[i].z, "RGB")
				.MunsellHVC2MunsellLab();
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;
			spac = "MunsellLab";
		}
		
		/// Lch --> Lab
		if(spac.equals("Lch")) {
			System.out.println("any2any: Lch2Lab");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co = new xColorimetry(
						ndata[i].x, ndata[i].y, ndata[i].z, "RGB")
				.Lch2Lab();
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;
			spac = "Lab";
		} else if(spac.equals("MunsellLab")
				&& !newSpac.equals("MunsellLab")) {
			System.out.println("any2any: Munsell2Lab");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co = new xColorimetry(
						ndata[i].x, ndata[i].y, ndata[i].z, "RGB");
				co = xMunsell.Munsell2Lab(co);
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;
			spac = "Lab";
		}

		/// HSV, YCbCr, YIQ, YUV --> RGB
		if(spac.equals("HSV")) {
			System.out.println("any2any: HSV2RGB");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co = new xColorimetry(
						ndata[i].x, ndata[i].y, ndata[i].z, "RGB")
				.HSV2RGB();
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;
			spac = "RGB";
		} else if(spac.equals("YCbCr")) {
			System.out.println("any2any: YCbCr2RGB");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co = new xColorimetry(
						ndata[i].x, ndata[i].y, ndata[i].z, "RGB")
				.YCbCr2RGB();
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;
			spac = "RGB";
		} else if(spac.equals("YIQ")) {
			System.out.println("any2any: YIQ2RGB");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co = new xColorimetry(
						ndata[i].x, ndata[i].y, ndata[i].z, "RGB")
				.YIQ2RGB();
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;
			spac = "RGB";
		} else if(spac.equals("YUV")) {
			System.out.println("any2any: YUV2RGB");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co = new xColorimetry(
						ndata[i].x, ndata[i].y, ndata[i].z, "RGB")
				.YUV2RGB();
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;
			spac = "RGB";
		}

		/// RGB --> XYZ
		if(spac.equals("RGB2deg") && !newSpac.equals("HSV")
			&& !newSpac.equals("YCbCr")
			&& !newSpac.equals("YIQ")
			&& !newSpac.equals("YUV")
			) {
			System.out.println("any2any: RGB2deg2XYZ");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co = new xColorimetry(
									ndata[i].x, ndata[i].y, ndata[i].z, "RGB2")
							.RGB2deg2XYZ();
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;

			spac = "XYZ";
		} else if(spac.equals("RGB10deg") && !newSpac.equals("HSV")
			&& !newSpac.equals("YCbCr")
			&& !newSpac.equals("YIQ")
			&& !newSpac.equals("YUV")
			) {
			System.out.println("any2any: RGB10deg2XYZ");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co = new xColorimetry(
									ndata[i].x, ndata[i].y, ndata[i].z, "RGB10")
							.RGB10deg2XYZ();
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;

			spac = "XYZ";
		} else if(spac.equals("sRGB") && !newSpac.equals("HSV")
			&& !newSpac.equals("YCbCr")
			&& !newSpac.equals("YIQ")
			&& !newSpac.equals("YUV")
			) {
			System.out.println("any2any: sRGB2XYZ");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co = new xColorimetry(
									ndata[i].x, ndata[i].y, ndata[i].z, "sRGB")
							.sRGB2XYZ();
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;

			spac = "XYZ";
		} else if(spac.startsWith("RGB") && !newSpac.equals("RGB")
			&& !newSpac.equals("HSV")
			&& !newSpac.equals("YCbCr")
			&& !newSpac.equals("YIQ")
			&& !newSpac.equals("YUV")
			) {
			System.out.println("any2any: AnyRGB2XYZ " + idSpac);
			final xChromRGB RGB;
			// The space is chosen by the suffix of idSpac; for example RGB_ECI selects RGB_ECI and
			// then goes on through XYZ to the target.
			if(idSpac.endsWith("Adobe1998"))
				RGB = xColorimetry.RGB_Adobe1998;
			else if(idSpac.endsWith("AdobeMonitor"))
				RGB = xColorimetry.RGB_AdobeMonitor;
			else if(idSpac.endsWith("Apple"))
				RGB = xColorimetry.RGB_Apple;
			else if(idSpac.endsWith("CIE"))
				RGB = xColorimetry.RGB_CIE;
			else if(idSpac.endsWith("ColorMatch"))
				RGB = xColorimetry.RGB_ColorMatch;
			else if(idSpac.endsWith("IEC61966_2_1"))
				RGB = xColorimetry.sRGB_IEC61966_2_1;
			else if(idSpac.endsWith("GenericEBUMonitor"))
				RGB = xColorimetry.RGB_GenericEBUMonitor;
			else if(idSpac.endsWith("GenericMonitor"))
				RGB = xColorimetry.RGB_GenericMonitor;
			else if(idSpac.endsWith("KODAKOpenInterchange"))
				RGB = xColorimetry.RGB_KODAKOpenInterchange;
			else if(idSpac.endsWith("NECMultiSyncMonitor"))
				RGB = xColorimetry.RGB_NECMultiSyncMonitor;
			else if(idSpac.endsWith("NTSC1953"))
				RGB = xColorimetry.RGB_NTSC1953;
			else if(idSpac.endsWith("PAL_SECAM"))
				RGB = xColorimetry.RGB_PAL_SECAM;
			else if(idSpac.endsWith("ROMM"))
				RGB = xColorimetry.RGB_ROMM;
			else if(idSpac.endsWith("SMPTE_C"))
				RGB = xColorimetry.RGB_SMPTE_C;
			else if(idSpac.endsWith("WideGamut"))
				RGB = xColorimetry.RGB_WideGamut;
			else if(idSpac.endsWith("ECI"))
				RGB = xColorimetry.RGB_ECI;
			else if(idSpac.endsWith("KodakDC"))
				RGB = xColorimetry.RGB_KODAK_DC;
			else RGB = null;
			// If no suffix matches, RGB stays null and spac keeps the RGB name; for targets such
			// as Lab the RGB output branch then ends in the exception.
			if(RGB != null) {
				// setGamma changes the shared space constant, so the new gamma stays in effect for
				// later conversions with that space.
				if(gammaId > 0D) RGB.setGamma(gammaId);
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
									ndata[i].y, ndata[i].z, "XYZ").AnyRGB2XYZ(RGB);
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
	
				spac = "XYZ";
			}
		} else if(spac.equals("Lab") && !newSpac.equals("Lab")
			&& !newSpac.startsWith("Munsell") && !newSpac.equals("Lch")
			) {
			System.out.println("any2any: Lab2XYZ");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co = new xColorimetry(
						ndata[i].x, ndata[i].y, ndata[i].z, "Lab")
				.Lab2XYZ(clalpha0);
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;
			/// XYZ
			spac = "XYZ";
		} else if(spac.equals("Luv")) {
			System.out.println("any2any: Luv2XYZ");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co =
					new xColorimetry(ndata[i].x,
						ndata[i].y,
						ndata[i].z,
					"Luv").Luv2XYZ(clalpha0);
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;
			/// XYZ
			spac = "XYZ";
		} else if(spac.equals("uvY")) {
			System.out.println("any2any: uvY2XYZ");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co = new xColorimetry(ndata[i].x,
						ndata[i].y, ndata[i].z, "uvY").uvY2XYZ();
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;
			/// XYZ
			spac = "XYZ";
		} else if(spac.equals("xyY")) {
			System.out.println("any2any: xyY2XYZ");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co = new xColorimetry(ndata[i].x,
						ndata[i].y, ndata[i].z, "xyY").xyY2XYZ();
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;
			/// XYZ
			spac = "XYZ";
		} else if(spac.equals("xyz")) {
			System.out.println("any2any: xyz2XYZ");
			for(int i = 0; i < ndata.length; i++) {
				xColorimetry co = new xColorimetry(ndata[i].x,
						ndata[i].y, ndata[i].z, "xyz").xyz2XYZ(50D);
				xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
			}
			ndata = xyz;
			/// XYZ
			spac = "XYZ";
		}

		/// XYZ --> newSpac
		/// => output
		if(spac.equals("XYZ") && !newSpac.equals("XYZ")) {
			if(newSpac.equals("RGB10deg")) {
				System.out.println("any2any: XYZ2RGB10deg");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "XYZ").XYZ2RGB10deg();
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "RGB10deg";

			}
			else if(newSpac.equals("RGB2deg")) {
				System.out.println("any2any: XYZ2RGB2deg");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "XYZ").XYZ2RGB2deg();
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "RGB2deg";

			}
			else if(newSpac.equals("sRGB")) {
				System.out.println("any2any: XYZ2sRGB");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "XYZ").XYZ2sRGB();
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "sRGB";

			}
			else if(newSpac.startsWith("RGB")) {
				System.out.println("any2any: XYZ2AnyRGB " + newSpac);
				final xChromRGB RGB;
				if(newSpac.endsWith("Adobe1998"))
					RGB = xColorimetry.RGB_Adobe1998;
				else if(newSpac.endsWith("AdobeMonitor"))
					RGB = xColorimetry.RGB_AdobeMonitor;
				else if(newSpac.endsWith("Apple"))
					RGB = xColorimetry.RGB_Apple;
				else if(newSpac.endsWith("CIE"))
					RGB = xColorimetry.RGB_CIE;
				else if(newSpac.endsWith("ColorMatch"))
					RGB = xColorimetry.RGB_ColorMatch;
				else if(newSpac.endsWith("IEC61966_2_1"))
					RGB = xColorimetry.sRGB_IEC61966_2_1;
				else if(newSpac.endsWith("GenericEBUMonitor"))
					RGB = xColorimetry.RGB_GenericEBUMonitor;
				else if(newSpac.endsWith("GenericMonitor"))
					RGB = xColorimetry.RGB_GenericMonitor;
				else if(newSpac.endsWith("KODAKOpenInterchange"))
					RGB = xColorimetry.RGB_KODAKOpenInterchange;
				else if(newSpac.endsWith("NECMultiSyncMonitor"))
					RGB = xColorimetry.RGB_NECMultiSyncMonitor;
				else if(newSpac.endsWith("NTSC1953"))
					RGB = xColorimetry.RGB_NTSC1953;
				else if(newSpac.endsWith("PAL_SECAM"))
					RGB = xColorimetry.RGB_PAL_SECAM;
				else if(newSpac.endsWith("ROMM"))
					RGB = xColorimetry.RGB_ROMM;
				else if(newSpac.endsWith("SMPTE_C"))
					RGB = xColorimetry.RGB_SMPTE_C;
				else if(newSpac.endsWith("WideGamut"))
					RGB = xColorimetry.RGB_WideGamut;
				else if(newSpac.endsWith("ECI"))
					RGB = xColorimetry.RGB_ECI;
				else if(newSpac.endsWith("KodakDC"))
					RGB = xColorimetry.RGB_KODAK_DC;
				else RGB = null;
				if(RGB != null) {
					if(gammaNew > 0D) RGB.setGamma(gammaNew);
					for(int i = 0; i < ndata.length; i++) {
						xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "XYZ").XYZ2AnyRGB(RGB, false);
						xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
					}
					ndata = xyz;
					spac = newSpac;
				}
			}
			else if(newSpac.equals("uvY")) {
				System.out.println("any2any: XYZ2uvY");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "XYZ").XYZ2uvY();
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "uvY";

			}
			else if(newSpac.equals("uvw")) {
				System.out.println("any2any: XYZ2uvw");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "XYZ").XYZ2uvw();
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "uvw";

			}
			else if(newSpac.equals("xyY")) {
				System.out.println("any2any: XYZ2xyY");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "XYZ").XYZ2xyY();
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "xyY";

			}
			else if(newSpac.equals("xyz")) {
				System.out.println("any2any: XYZ2xyz");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "XYZ").XYZ2xyz();
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "xyz";
	
			}
			else if(newSpac.equals("Lab")) {
				System.out.println("any2any: XYZ2Lab");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "XYZ").XYZ2Lab(clalpha0);
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "Lab";
	
			}
			else if(newSpac.equals("Luv")) {
				System.out.println("any2any: XYZ2Luv");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "XYZ").XYZ2Luv(clalpha0);
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "Luv";
	
			}
			else {
				xyz = null;
			}
		} /// RGB --> newSpac
		/// => output
		else if((spac.startsWith("RGB") && !newSpac.startsWith("RGB"))
			 || (spac.startsWith("sRGB") && !newSpac.startsWith("sRGB"))) {
			if(newSpac.equals("HSV")) {
				System.out.println("any2any: RGB2HSV");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "RGB")
					.RGB2HSV();
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "HSV";
	
			}
			else if(newSpac.equals("YCbCr")) {
				System.out.println("any2any: RGB2YCbCr");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "RGB")
					.RGB2YCbCr();
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "YCbCr";
	
			}
			else if(newSpac.equals("YIQ")) {
				System.out.println("any2any: RGB2YIQ");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "RGB")
					.RGB2YIQ();
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "YIQ";
	
			}
			else if(newSpac.equals("YUV")) {
				System.out.println("any2any: RGB2YUV");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "RGB")
					.RGB2YUV();
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "YUV";
	
			}
			else {
				xyz = null;
			}
		} /// Lab --> newSpac
		else if(spac.equals("Lab") && !newSpac.equals("Lab")) {
			if(newSpac.equals("Lch")) {
				System.out.println("any2any: Lab2Lch");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "Lab").Lab2Lch();
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "Lch";
	
			} // Lab --> Munsell
			else if(newSpac.startsWith("Munsell")) {
				System.out.println("any2any: Lab2Munsell");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "Lab");
					co = xMunsell.Lab2Munsell(co);
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "MunsellLab";
	
			}
			else {
				xyz = null;
			}
		}
		/// MunsellLab --> newSpac
		if(spac.equals("MunsellLab") && !newSpac.equals("MunsellLab")) {
			if(newSpac.equals("MunsellHVC")) {
				System.out.println("any2any: MunsellLab2MunsellHVC");
				for(int i = 0; i < ndata.length; i++) {
					xColorimetry co = new xColorimetry(ndata[i].x,
							ndata[i].y, ndata[i].z, "MunsellLab")
					.MunsellLab2MunsellHVC();
					xyz[i] = new xPoint3D(co.get(0), co.get(1), co.get(2));
				}
				ndata = xyz;
				spac = "MunsellHVC";
			} else {
				xyz = null;
			}
		}

		if(xyz == null)
		throw new IllegalArgumentException(
			"cannot convert from " + idSpac + " to " + newSpac);

		return xyz;
	}


	/**
	 * read the points of a file or of all .txt files in a directory
	 * @param filnam file or directory
	 * @return points
	 */
	public static xPoint3D[] readAllPkte(String filnam) {
		int anz = 0;
		xPoint3D[] ndata = null, ndata1, ndata0;

		// A single file is returned directly, which is null if readPkte cannot open it.
		if(new File(filnam).isFile()) {
		System.out.println(filnam);
		ndata = readPkte(filnam);
		return ndata;
		}

		// Otherwise the path is listed with a filter that accepts .txt names and directories, and
		// each file's points are appended by copying into a larger array; if no file is listed,
		// null is returned.
		String files[] = xUtil.listFiles(filnam, new xMatfileFilter(".txt"));
		for(int ii = 0; ii < files.length; ii++) {
		System.out.println(files[ii]);
		ndata1 = readPkte(files[ii]);
		ndata0 = new xPoint3D[anz + ndata1.length];
		if(ndata != null)
		System.arraycopy(ndata, 0, ndata0, 0, anz);
		System.arraycopy(ndata1, 0, ndata0, anz, ndata1.length);
		anz += ndata1.length;
		ndata = ndata0;
		}
		return ndata;
	}

	/**
	 * read the second to fourth number of every line; lines with
	 * non-numeric values there are skipped
	 * @param filnam
	 * @return points or <code>null</code> if the file is not found
	 */
	public static xPoint3D[] readPkte(String filnam) {
		final int ndim = 3;
		// This buffer is shared by all lines. A line with fewer than four tokens is skipped.
		final double[] vektor = new double[3];
		xFile fil;
		// open returns false when the file cannot be opened, and that is the only case in which
		// null is returned.
		if(!(fil = new xFile()).open("R", filnam))
		{
		System.out.println(
			"file " + filnam + " not found");
		return null;
		}

		// The length reported by the file sets the array capacity, so it must be at least the
		// number of lines that yield a point.
		int maxAnz = fil.length();
		xPoint3D[] ndata = new xPoint3D[maxAnz];

		int anz = 0;
		String info;
		while((info = fil.read()) != null) {
		StringTokenizer tokens = new StringTokenizer(info.trim());
		// ii starts at -1, so the first token is skipped and tokens 2 to 4 go into vektor[0..2];
		// any further tokens are read but ignored.
		int ii = -1;
		boolean ergebn = false;
		while(tokens.hasMoreTokens()) {
			String xy = tokens.nextToken();
			if(xy.endsWith(","))
			xy = xy.substring(0, xy.length()-1);
			if(ii >= 0 && ii < ndim) {
			try {
				vektor[ii] =
				Double.parseDouble(xy);
			} catch(NumberFormatException e) {
				ergebn = true;
			}
			}
			ii++;
		}
		// A point is added only if none of tokens 2 to 4 failed to parse and at least four tokens
		// were present; its values are taken from vektor right away, before the next line
		// overwrites them.
		if(!ergebn && ii >= ndim) {
			ndata[anz++] = new xPoint3D(vektor[0], vektor[1], vektor[2]);
		}
		}
		fil.close();
		// Shrinks the array to the points actually read, so no null entries are returned.
		if(anz < maxAnz) {
		xPoint3D[] ndata1 = new xPoint3D[anz];
		System.arraycopy(ndata, 0, ndata1, 0, anz);
		ndata = ndata1;
		}
		return ndata;
	}

	/**
	 * A file filter that accepts directories and names ending in any of a list of extensions
	 * separated by semicolons.
	 */
	public static class xMatfileFilter implements FileFilter {
		private String[] extensions;

		public xMatfileFilter(final String extension) {
			int idxOf;
			String extension0;
			// A blank argument gives an empty list, and the filter then accepts only directories.
			if(extension.trim().length() == 0) {
				extensions = new String[0];
				return;
			}
			extension0 = extension;
			int anz = 1;
			// Counts the semicolons to size the array. For ".txt;.dat" anz is 2 and extensions
			// becomes ".txt" and ".dat"; the text is not trimmed.
			while((idxOf = extension0.indexOf(';')) >= 0) {
				anz++;
				extension0 = extension0.substring(idxOf+1);
			}

			extensions = new String[anz];
			extension0 = extension;
			int ii = 0;
			for(ii = 0; ii < anz-1; ii++) {
				extensions[ii] = extension0.substring(0, extension0.indexOf(';'));
				extension0 = extension0.substring(extension0.indexOf(';')+1);
			}
			extensions[anz-1] = extension0;
		}

		public boolean accept(final File file) {
			String path = file.getAbsolutePath();
			// The name is the part after the last backslash, or the whole path if there is none;
			// only the name is lowercased, so each extension is compared exactly as given.
			String name = path.substring(path.lastIndexOf("\\") + 1);
			boolean ergebn = file.isDirectory();
			for(int ii = 0; ii < extensions.length; ii++) {
				ergebn = ergebn
							 || name.toLowerCase().endsWith(extensions[ii]);
			}
			return ergebn;
		}
	}

}
