/*
 * Builds a colour solid from a point cloud and measures and draws it. The points come from optimal
 * colours computed for an illuminant, from a Munsell table converted to XYZ, or from numbers read
 * from text files. calculate() runs the steps in a fixed order: fill pnts, track a triangulated
 * surface (trPnts, tr3Tris) or a 2D contour, convert the tracked points in place, then cut the
 * solid into 2D sections (sh2, sh2loc). After that it sums the section areas into a volume,
 * measures radial extent per hue angle into lch, and draws into a shared xGeomView. Each later
 * step reads the fields the earlier ones filled, so the order matters.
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
import xjava.pointxd.xPoint2D;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.qhull.xQuickHull2D;
import xjava.tracking.xTrack2D;
import xjava.tracking.xTrack3D;
import xjava.utilities.xUtil;

public class xMaxChroma4
{
	private static final int DEBUG = 0;
	/**
	 * Gates the printLch call at the end of calculate.
	 */
	private static final boolean PRINTLCH = false;
	/**
	 * Selects the conversion in calculate: 0 converts to Lab, 1 to Luv, and 2 to Lab followed by
	 * Lab2MunsellLab.
	 */
	private static final int LABLUVMUNSELL = 0;

	/**
	 * Handed as the radius to both the 2D and the 3D tracker.
	 */
	private static final double RADIUS = Double.POSITIVE_INFINITY;
	private static final double MAXKONKAV = -5;
	private static final double PLOTONLYONE = -80;
	/**
	 * Lower and upper bounds handed, with rgbRes and lightSource, to lightIllumWeightsXYZ.
	 */
	private static final int LLO = 340;
	private static final int LHI = 830;
	/**
	 * Step between slice positions; with lo 0 and hi 100 in slice() this gives (100 - 0) / 2 + 1 =
	 * 51 cuts at 0, 2, ..., 100.
	 */
	private static final double INTXYZ = 2;

	/**
	 * Hue angle step in degrees; 360 / 22.5 yields 16 angle columns in lch.
	 */
	private static final double INTH = 22.5;
	private static final String PLANES = "yz";

	/**
	 * Passed to makeOptCols when optimal colours are generated.
	 */
	private static final double MINRELDIST = 0.06;

	/**
	 * An empty value, "Optimal" or "Munsell" (case-insensitive) selects generated points; any
	 * other value is a file or directory path for readAllPkte.
	 */
	private String colorFile = "";
	private boolean doTrack3D = true;
	/**
	 * When above zero, the tracked surface is refined exactly once through doubleResolution with
	 * maxEdgLen; larger values do not refine more.
	 */
	private int anzDouble = 0;
	private double maxEdgLen = 2;
	private int rgbRes = 1;
	private double minDist = 0.04;

	private int doXYZ2Lab = 2;
	/**
	 * display3D draws the sections when this contains S and the points when it contains P, in
	 * either case.
	 */
	private String dispMode = "S";
	private Color shapeCol = Color.red;
	private Color pointCol = Color.blue;
	private Color centerCol = Color.green;
	private String lightSource = "D50";

	/**
	 * Contour indices into trPnts from 2D tracking.
	 */
	private int [] tr2Edgs;
	/**
	 * Each row holds three indices into trPnts forming one surface triangle.
	 */
	private int [][] tr3Tris;
	/**
	 * pnts holds the input XYZ points; trPnts holds the tracked points, which the conversion
	 * methods overwrite in place.
	 */
	private double [][] pnts, trPnts;
	/**
	 * First-coordinate position of each section in sh2, at the same index.
	 */
	private double [] sh2loc;
	/**
	 * lch[section][angle index] is the radial distance of the section boundary, or -1 when the ray
	 * found no intersection.
	 */
	private double [][] lch;
	private xTrack2D tr2;
	private xTrack3D tr3;
	private xShape sh3;
	private xShape [] sh2;
	private xColorimetry minCol, maxCol, lichtart;

	private xGeomView frame;	

	public static void main(String args[]) throws IOException
	{
		int rgbRes = 1;
		// Each array here is indexed by the same loop counter as fileNames, so each needs at least
		// as many entries as fileNames.
		int [] doXYZ2Labs =   {2,   2,   1,   1,   1,   1,   1,   1,   1};
		double [] minDists = {0.02, 0.002, 0.002, 0.002, 0.002, 0.002, 0.002, 0.002};
		String lightSource = "D50";
		String [] fileNames = {"Optimal", "Tester/xtestmeasuretoolkomplett.txt"};

		Color [][] colors = {	{new Color(0.3f, 0.4f, 0.5f), new Color(0.3f, 0.4f, 0.5f), Color.black}, 
								{Color.red, Color.red, Color.black}, 
								{Color.green, Color.green, Color.black},
								{Color.blue, Color.blue, Color.black},
								{Color.orange, Color.orange, Color.black},
								{Color.magenta, Color.magenta, Color.black}
		};

		// One view is shared, so every input's result is drawn into the same window.
		xGeomView view = new xGeomView("xMaxChroma");
		xMaxChroma4 maxChroma = null;
	
		for(int i = 0; i < fileNames.length; i++)
		{
			// The underline is cut to the name length, so a name longer than the 64 dashes raises
			// StringIndexOutOfBoundsException.
			System.out.println("\n" + fileNames[i] + "\n" + 
				new String("----------------------------------------------------------------").substring(0, fileNames[i].length()));

			maxChroma = new xMaxChroma4(view, fileNames[i], lightSource, rgbRes, minDists[i], doXYZ2Labs[i],
				colors[i][0], colors[i][1], colors[i][2]);
			maxChroma.calculate(i);
		}
	}

	public void calculate(int j)
	{
		xColorimetry [] munPkte, optPkte;
		int k;

		// Stores the illuminant white point in the field; every later colour conversion in
		// calculate uses it.
		lichtart = xColorimetry.XYZillumCIE(xColorimetry.lightIllumWeightsXYZ(LLO,LHI,rgbRes,lightSource));
		if(colorFile == "" || colorFile.equalsIgnoreCase("Optimal") || colorFile.equalsIgnoreCase("Munsell"))
		{
			if(colorFile.equalsIgnoreCase("Munsell"))
			{
				// Munsell samples are loaded, adapted to the chosen light source, then turned from
				// Lab into XYZ relative to lichtart.
				xMunsell munsellFile = new xMunsell();
				munsellFile.loadMunsellTables("1929");
				munsellFile.convertMunsellIllumination(lightSource);
				munPkte = munsellFile.getLab();
				for(k = 0; k < munPkte.length; k++)	munPkte[k] = munPkte[k].Lab2XYZ(lichtart);
			}
			else
			{
				// This local spectral weighting shadows the white-point field only inside this
				// block.
				xSpectrum lichtart = xColorimetry.lightIllumWeightsXYZ(LLO,LHI,rgbRes,lightSource);
				munPkte = xColorimetry.makeOptCols(lichtart, MINRELDIST);
			}

			// Sorting xSort pairs by the third coordinate keeps each point's original index; Z
			// values 5, 1, 3 give the order of indices 1, 2, 0.
			xSort [] xs = new xSort[munPkte.length];
			for(k = 0; k < xs.length; k++)
			{
				xs[k] = new xSort(munPkte[k].get3(), k);
			}
			Arrays.sort(xs);

			xColorimetry [] pkte = munPkte;
			optPkte = new xColorimetry[munPkte.length];

			for(k = 0; k < optPkte.length; k++)
			{
				// Copies the points in ascending Z order as new XYZ objects.
				optPkte[k] = new xColorimetry(pkte[xs[k].index].get1(), pkte[xs[k].index].get2(), pkte[xs[k].index].get3(), "XYZ");
			}

			pnts = new double[optPkte.length][];
			for(k = 0; k < optPkte.length; k++)
			{
				pnts[k] = new double[3];
				pnts[k][0] = optPkte[k].get(0);
				pnts[k][1] = optPkte[k].get(1);
				pnts[k][2] = optPkte[k].get(2);
			}
		}
		else
		{
			pnts = readAllPkte(colorFile);
		}

		if(doTrack3D)
		{
			nowTrackThatShit3D();
		}
		else
		{
			nowTrackThatShit2D();
		}

		// Converts trPnts and the min/max colours in place, so the tracked geometry must exist
		// first.
		switch(LABLUVMUNSELL)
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

		// Slicing must run before calcLch, which reads sh2; printLch then needs both lch and
		// sh2loc.
		if(doTrack3D)
		{
			System.out.println("slice color volume...");
			slice();
		}

		if(doTrack3D)	printMinMaxDist();
		if(doTrack3D)
		{
			calcLch();
		}

		if(PRINTLCH && doTrack3D)	printLch();

		if(doTrack3D)
		{
			display3D();
		}
		else
		{
			display2D();
		}
	}

	public xMaxChroma4() {}
	public xMaxChroma4(xGeomView frame)									{ this.frame = frame; }
	public xMaxChroma4(xGeomView frame,	String colorFile)				{ this.frame = frame; this.colorFile = colorFile; }
	public xMaxChroma4(xGeomView frame,	String colorFile, String lightSource)
																		{ this.frame = frame; this.colorFile = colorFile; this.lightSource = lightSource;}
	public xMaxChroma4(xGeomView frame, String colorFile, boolean doTrack3D) 
																		{ this.frame = frame; this.colorFile = colorFile; this.doTrack3D = doTrack3D; }
	public xMaxChroma4(xGeomView frame, String colorFile, String lightSource, int rgbRes) 
																		{ this.frame = frame; this.colorFile = colorFile; this.lightSource = lightSource; this.rgbRes = rgbRes; }
	public xMaxChroma4(xGeomView frame, String colorFile, String lightSource, int rgbRes, double minDist)
																		{ this.frame = frame; this.colorFile = colorFile; this.lightSource = lightSource; this.rgbRes = rgbRes; this.minDist = minDist; }
	public xMaxChroma4(xGeomView frame, String colorFile, String lightSource, int rgbRes, double minDist, int doXYZ2Lab)
																		{ this.frame = frame; this.colorFile = colorFile; this.lightSource = lightSource; this.rgbRes = rgbRes; this.minDist = minDist; this.doXYZ2Lab = doXYZ2Lab; }
	public xMaxChroma4(xGeomView frame, String colorFile, String lightSource, int rgbRes, double minDist, int doXYZ2Lab,
		Color shapeCol, Color pointCol, Color centerCol)				{ this.frame = frame; this.colorFile = colorFile; this.lightSource = lightSource; this.rgbRes = rgbRes; this.minDist = minDist; this.doXYZ2Lab = doXYZ2Lab;
																		  this.shapeCol = shapeCol; this.pointCol = pointCol; this.centerCol = centerCol; }

	public void setFileName(String colorFile)							{ this.colorFile = colorFile; }
	public void setTrack3D(boolean doTrack3D)							{ this.doTrack3D = doTrack3D; }
	public void setXYZtoLab(int doXYZ2Lab)								{ this.doXYZ2Lab = doXYZ2Lab; }
	public void setAnzDouble(int anzDouble)								{ this.anzDouble = anzDouble; }
	public void setRgbRes(int rgbRes)									{ this.rgbRes = rgbRes; }
	public void setShapeCol(Color c)									{ this.shapeCol = c; }
	public void setPointCol(Color c)									{ this.pointCol = c; }
	public void setCenterCol(Color c)									{ this.centerCol = c; }
	public void setLightSource(String light)							{ this.lightSource = light; }

	/**
	 * The parameters shadow the class constants of the same names, so the caller chooses the
	 * range, resolution and illuminant.
	 */
	public double [][] pntsLab2XYZ(double [][] in, int LHI, int LLO, int rgbRes, String lightSource)
	{
		double [][] out = new double[in.length][3];

		System.out.println("convert from Lab to XYZ");

		xColorimetry [] pkte;

		pkte = new xColorimetry[in.length];
		for(int i = 0; i < pkte.length; i++)
		{
			pkte[i] = new xColorimetry(in[i][0], in[i][1], in[i][2], "Lab");
		}

		xSpectrum lichtart = xColorimetry.lightIllumWeightsXYZ(LLO,LHI,rgbRes,lightSource);
		xColorimetry lichtartXYZ = xColorimetry.XYZillumCIE(lichtart);

		for(int i = 0; i < pkte.length; i++)
		{
			pkte[i] = pkte[i].Lab2XYZ(lichtartXYZ);
		}

		for(int i = 0; i < pkte.length; i++)
		{
			out[i] = new double[3];
			out[i][0] = pkte[i].get(0);			// X
			out[i][1] = pkte[i].get(1);			// Y
			out[i][2] = pkte[i].get(2);			// Z
		}
		return out;
	}

	public void XYZ2Lab(xColorimetry lichtart)
	{
		int p, c;

		// The null checks let this run after 2D tracking, which never sets minCol or maxCol.
		if(minCol != null)	minCol = minCol.XYZ2Lab(lichtart);
		if(maxCol != null)	maxCol = maxCol.XYZ2Lab(lichtart);

		// Overwrites the coordinates in place, so a second call would convert values that are
		// already Lab.
		for(p = 0; p < trPnts.length; p++)
		{
			xColorimetry help = new xColorimetry(trPnts[p][0], trPnts[p][1], trPnts[p][2], "XYZ");
			help = help.XYZ2Lab(lichtart);
			for(c = 0; c < 3; c++)
			{
				trPnts[p][c] = help.get(c);
			}
		}
	}

	public void Lab2XYZ(xColorimetry lichtart)
	{
		minCol = minCol.Lab2XYZ(lichtart);
		maxCol = maxCol.Lab2XYZ(lichtart);

		for(int p = 0; p < trPnts.length; p++)
		{
			xColorimetry help = new xColorimetry(trPnts[p][0], trPnts[p][1], trPnts[p][2], "XYZ");
			help = help.Lab2XYZ(lichtart);
			for(int c = 0; c < 3; c++)
			{
				trPnts[p][c] = help.get(c);
			}
		}
	}

	public void XYZ2Luv(xColorimetry lichtart)
	{
		minCol = minCol.XYZ2Luv(lichtart);
		maxCol = maxCol.XYZ2Luv(lichtart);

		for(int p = 0; p < trPnts.length; p++)
		{
			xColorimetry help = new xColorimetry(trPnts[p][0], trPnts[p][1], trPnts[p][2], "XYZ");
			help = help.XYZ2Luv(lichtart);
			for(int c = 0; c < 3; c++)
			{
				trPnts[p][c] = help.get(c);
			}
		}
	}

	public void Lab2MunsellLab()
	{
		xMunsell.convertMunsellIllumination(lightSource);

		minCol = xMunsell.Lab2Munsell(minCol);
		maxCol = xMunsell.Lab2Munsell(maxCol);

		for(int p = 0; p < trPnts.length; p++)
		{
			xColorimetry help = new xColorimetry(trPnts[p][0], trPnts[p][1], trPnts[p][2], "Lab");
			for(int c = 0; c < 3; c++)
			{
				trPnts[p][c] = help.get(c);
			}
		}
	}

	public void printLch()
	{
		String line;
		double rad, x, y, angle;
		int i, l;

		// The header row lists each section's position; each following row is one hue angle,
		// starting at 0 and advancing by INTH.
		line = " h / L  |";
		for(i = 0; i < lch.length; i++)
		{
			line += xFormat.sprintf("%8.1f", new xParam().put(sh2loc[i]));
		}
		System.out.println(line);

		line = "---------";
		for(i = 0; i < lch.length; i++)
		{
			line += xFormat.sprintf("--------");
		}
		System.out.println(line);

		angle = 0;
		for(l = 0; l < lch[0].length; l++)
		{
			line = xFormat.sprintf("%6.1f  |", new xParam().put(angle));
			for(i = 0; i < lch.length; i++)
			{
				rad = sh2loc[i];
				x = lch[i][l] * Math.cos(Math.PI * angle / 180);
				y = lch[i][l] * Math.sin(Math.PI * angle / 180);

				// Negative entries mark angles with no intersection and print as blanks so the
				// columns stay aligned.
				if(lch[i][l] >= 0)
				{
					line += xFormat.sprintf("%8.1f", new xParam().put(lch[i][l]));
				}
				else
				{
					line += "        ";
				}
			}
			angle += INTH;
			System.out.println(line);
		}
	}

	public void calcLch()
	{
		int s;
		double angle, rad, cos, sin;
		boolean out = false;

		lch = new double[sh2.length][(int) Math.round(360 / INTH)];

		// Every ray starts at the origin of the section plane.
		xVector dDPunkt = new xVector(new double[] {0.0, 0.0});
		xVector [] sp;

		for(angle = 0; angle < 360; angle += INTH)
		{
			rad = Math.PI / 180 * angle;
			cos = Math.cos(rad); sin = Math.sin(rad);
			xVector dDpic = new xVector(new double[] {cos, sin});

			for(s = 0; s < sh2.length; s++)
			{
				// Null sections are skipped, so their columns keep the default 0 rather than -1.
				if(sh2[s] != null)
				{
					// Only the last intersection returned is used, and its distance from the
					// origin becomes the chroma value.
					sp = sh2[s].schnitt(dDPunkt, dDpic);
					if(sp.length > 0)
					{
						// The column is round(angle / INTH); 45 degrees maps to column 2.
						lch[s][(int) Math.round(angle / INTH)] = Math.sqrt(Math.pow(sp[sp.length - 1].get(0), 2) + Math.pow(sp[sp.length - 1].get(1), 2));
					}
					else
					{
						out = true;
						lch[s][(int) Math.round(angle / INTH)] = -1;
					}
				}
			}
		}
		if(out)	System.out.println("----> intersection out of range");
	}

	public void slice()
	{
		xVector dDx = new xVector(new double[] {1.0, 0.0, 0.0});
		xVector dDy = new xVector(new double[] {0.0, 1.0, 0.0});
		xVector dDz = new xVector(new double[] {0.0, 0.0, 1.0});

		// Builds the solid from the current, already converted, tracked points and triangles.
		sh3 = new xShape(trPnts, tr3Tris);

		double hVol = 0;
		int lo = 0;
		int hi = 100;

		sh2 = new xShape[(int) ((hi - lo) / INTXYZ + 1)];
		sh2loc = new double[(int) ((hi - lo) / INTXYZ + 1)];

		for(int k = 0; k < sh2.length; k++)
		{
			xVector dDPunkt = new xVector(new double[] {lo + k * INTXYZ, 0.0, 0.0});
			// Cuts with the plane through (lo + k * INTXYZ, 0, 0) spanned by the second and third
			// axes, i.e. at a fixed first coordinate.
			sh2[k] = sh3.schnitt(dDPunkt, dDy, dDz);
			sh2loc[k] = lo + k * INTXYZ;

			if(sh2[k] != null)
			{
				xVector [] tts1 = sh2[k].getvPnts();
				int [] ke1 = sh2[k].get2DEdges();
				xPoint2D [] konv = new xPoint2D[ke1.length];
				for(int i = 0; i < ke1.length; i++)
				{
					konv[i] = new xPoint2D(tts1[ke1[i]].get(0), tts1[ke1[i]].get(1));
				}

				// The convex hull of the section's edge vertices gives the area, so concave
				// sections are counted as their hull.
				xQuickHull2D hull = new xQuickHull2D(konv);
				hull.calculate();
				double area = hull.getArea();

				// Each section counts as a slab of thickness 2, matching INTXYZ, so the sum
				// approximates the volume.
				hVol += 2 * area;
			}
		}

		System.out.println("hull volume: " + hVol);
	}

	public void printMinMaxDist()
	{
		// Starting minDist at 1e38 lets the first edge replace it; this local shadows the field of
		// the same name.
		double minDist = 1e38, maxDist = 0, dist;
		for(int tri = 0; tri < tr3Tris.length; tri++)
		{
			for(int i = 0; i < 3; i++)
			{
				// The index (i + 1) % 3 wraps from the third vertex back to the first, so all
				// three edges of each triangle are measured.
				dist = Math.sqrt(
					Math.pow(trPnts[tr3Tris[tri][i]][0] - trPnts[tr3Tris[tri][(i + 1) % 3]][0], 2) + 
					Math.pow(trPnts[tr3Tris[tri][i]][1] - trPnts[tr3Tris[tri][(i + 1) % 3]][1], 2) + 
					Math.pow(trPnts[tr3Tris[tri][i]][2] - trPnts[tr3Tris[tri][(i + 1) % 3]][2], 2));
				minDist = (dist < minDist) ? dist : minDist;
				maxDist = (dist > maxDist) ? dist : maxDist;
			}
		}
		System.out.println("mindist: " + minDist + "    maxdist: " + maxDist);
	}

	public void display3D()
	{
		if(frame == null)		frame = new xGeomView("xMaxChroma");

		frame.setColor(centerCol);
		frame.setThick(5);
		// Marks the origin of the 2D plot.
		frame.addPoint(new xVector(new double[] {0.0, 0.0}));

		if(dispMode.toUpperCase().indexOf("S") >= 0)
		{
			frame.setColor(shapeCol);
			frame.setThick(1);
			for(int k = 0; k < sh2.length; k++)
			{
				if(sh2[k] != null)
				{
					frame.addShape(sh2[k]);
				}
			}
		}

		if(dispMode.toUpperCase().indexOf("P") >= 0)
		{
			xVector [] pnts = new xVector[trPnts.length];
			for(int k = 0; k < trPnts.length; k++)
			{
				// Points are projected onto their second and third coordinates, the same plane the
				// sections lie in.
				pnts[k] = new xVector(new double[] {trPnts[k][1], trPnts[k][2]});
			}
			frame.setColor(pointCol);
			frame.setThick(2);
			frame.addPoints(pnts);
		}
	}

	public void display2D()
	{
		if(frame == null)		frame = new xGeomView("xMaxChroma");

		xVector [] vPnts = new xVector[trPnts.length];
		for(int k = 0; k < trPnts.length; k++)
		{
			vPnts[k] = new xVector(new double[] {trPnts[k][1], trPnts[k][2]});
		}
		frame.setColor(pointCol);
		frame.setThick(1);
		frame.addPoints(vPnts);

		frame.setColor(centerCol);
		frame.setThick(5);
		frame.addPoint(new xVector(new double[] {0.0, 0.0}));

		// Replaces any sections with a single shape made from the 2D contour.
		sh2 = new xShape[1];
		sh2[0] = new xShape(vPnts, tr2Edgs);

		frame.setColor(shapeCol);
		frame.setThick(1);
		frame.addShape(sh2[0]);
	}

	private void nowTrackThatShit3D()
	{
		tr3 = new xTrack3D();
		tr3.setMinDist(minDist);
		tr3.setMaxErr(1e-7);
		tr3.setRad(RADIUS);
		// The minimum distance, error bound, radius and print settings are set on the tracker
		// before the points are handed over and tracking runs.
		tr3.setPnts(pnts);
		tr3.setPrintfMode();
		tr3.setFormat("%6.2f");

		System.out.println("anzPnt:              " + tr3.getAnzPnt());
		// Reports the gap between the tracker's initial and retained point counts.
		System.out.println("thrown away:         " + (tr3.getAnzInitPnt() - tr3.getAnzPnt()));
		System.out.println("start tracking 3D...");
		tr3.track();
		System.out.println("...end tracking 3D");

		System.out.println("double edges:        " + tr3.getDoubleEdgeNum());
		System.out.println("is closed:           " + tr3.isClosed());

		// The tracker's points and triangles replace the working surface; refinement below may
		// replace them again.
		trPnts = tr3.getPnts();
		tr3Tris = tr3.getTri();

		if(anzDouble > 0)
		{
			sh3 = new xShape(trPnts, tr3Tris);
			sh3 = sh3.doubleResolution(maxEdgLen);

			trPnts = sh3.getPnts();
			tr3Tris = sh3.get3DEdges();
		}

		System.out.println("# surface points:    " + trPnts.length);
		System.out.println("# surface triangles: " + tr3Tris.length);

		// Bounding values from the tracker are tagged with an empty space name; they are still XYZ
		// until the conversion step.
		minCol = new xColorimetry(tr3.getMinX(), tr3.getMinY(), tr3.getMinZ(), "");
		maxCol = new xColorimetry(tr3.getMaxX(), tr3.getMaxY(), tr3.getMaxZ(), "");
	}

	private void nowTrackThatShit2D()
	{
		double [][] pt2D = new double[pnts.length][2];
		for(int k = 0; k < pnts.length; k++)
		{
			// Keeps only the second and third coordinates, dropping the first.
			pt2D[k][0] = pnts[k][1];
			pt2D[k][1] = pnts[k][2];
		}
		System.out.println("2D tracking...");

		tr2 = new xTrack2D(pt2D, RADIUS);
		tr2.track();

		System.out.println("...2D tracking");

		// trPnts refers to the same arrays as pnts, so later in-place conversion changes pnts as
		// well.
		trPnts = pnts;
		tr2Edgs = tr2.getCont();

		System.out.println("# edge points: " + trPnts.length);
		System.out.println("# edges:       " + tr2Edgs.length);
	}

	private double [][] readAllPkte(String colorFile)
	{
		int anzPnt = 0;
		double [][] retColors = null;
		double [][] colors = null;

		// A path that is not a file is treated as a directory, and every accepted file is read and
		// appended.
		if(!new File(colorFile).isFile())
		{
			String [] fileNames = xUtil.listFiles(colorFile, new xMatfileFilter());

			for(int f = 0; f < fileNames.length; f++)
			{
				System.out.println(fileNames[f]);
				colors = readPkte(fileNames[f]);
				// The buffer grows per file; after files of 10 and then 5 points it holds 15 rows,
				// with the first 10 copied over.
				double [][] buffer = new double[anzPnt + colors.length][3];
				if(retColors != null)		System.arraycopy(retColors, 0, buffer, 0, anzPnt);
				System.arraycopy(colors, 0, buffer, anzPnt, colors.length);
				retColors = buffer;
				anzPnt += colors.length;
			}
		}
		else
		{
			System.out.println(colorFile);
			retColors = readPkte(colorFile);
		}
		// Stays null when the directory yields no matching file.
		return retColors;
	}

	private double [][] readPkte(String path)
	{
		xFile f = new xFile();
		if(!f.open("R", path))
		{
			System.out.println("file " + path + " not found");
			return null;
		}
		int i = 0, j = 0;
		int anzLines = f.length();

		double [][] dPkte = new double[anzLines][3];
		String line = null;
		boolean forgetit = false;

		while((line = f.read()) != null)
		{
			// Tokens are split on whitespace, and a trailing comma is removed, so "7, 0.1, 0.2,
			// 0.3" yields (0.1, 0.2, 0.3).
			StringTokenizer st = new StringTokenizer(line.trim());
			j = 0;
			forgetit = false;
			while(st.hasMoreTokens())
			{
				String token = st.nextToken();
				if(token.endsWith(","))		{ token = token.substring(0, token.length() - 1); }

				// Spalte 0 wird übersprungen, Spalten 1 bis 3 sind die Koordinaten
				if(j > 0 && j < 4)
				{
					try
					{
						dPkte[i][j - 1] = Double.parseDouble(token);
					}
					catch(NumberFormatException e)
					{
						// A value that fails to parse marks the whole line to be dropped, so a
						// text header such as "id X Y Z" is skipped.
						forgetit = true;
					}
				}
				j++;
			}
			// A rejected line leaves row i unadvanced, so the next accepted line overwrites its
			// partial values.
			if(!forgetit && j >= 4)
			{
				i++;
			}
		}
		f.close();

		int anzWanted = i;
		// Rows beyond the accepted count are trimmed away.
		if(anzWanted < dPkte.length)
		{
			double [][] help = new double[anzWanted][3];
			System.arraycopy(dPkte, 0, help, 0, anzWanted);
			dPkte = help;
		}
		return dPkte;
	}

	private class xMatfileFilter implements FileFilter
	{
		public boolean accept(File f)
		{
			String fileName = f.getAbsolutePath();
			// Only backslash separators are stripped; with any other separator the whole absolute
			// path is tested.
			int pos = fileName.lastIndexOf("\\");
			fileName = fileName.substring(pos + 1);

			// Accepts directories, which lets the listing descend, and .txt files whose name does
			// not start with z, in either case.
			if(f.isDirectory() || ((fileName.toLowerCase().endsWith(".txt")) && !(fileName.toLowerCase().startsWith("z"))))
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Pairs a sort key with the point's original index so the points can be reordered after
	 * sorting.
	 */
	private static class xSort implements Comparable
	{
		private double key;
		private int index;

		public xSort(double key, int index)
		{
			this.key = key;
			this.index = index;
		}

		public String toString()
		{
			return "" + key + ",\t" + index;
		}

		/**
		 * Orders ascending by key, and equal keys compare as 0.
		 */
		public int compareTo(Object xSort)
		{
			xSort o = (xSort) xSort;

			if(key > o.key)
			{
				return 1;
			}
			else if(key < o.key)
			{
				return -1;
			}
			return 0;
		}
	}
}
