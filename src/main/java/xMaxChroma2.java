/*
 * Computes the boundary of the optimal-colour solid under D50 and tabulates its maximum chroma by
 * lightness and hue. main sums illuminant weights into optimal colours, sorts them by their third
 * component and stores them as points in pnts. A tracker turns pnts into surface points trPnts
 * with triangles tr3Tris, or a contour in the 2D branch, and records the bounding box in
 * minCol/maxCol. XYZ2Lab then rewrites trPnts and the box into Lab, slice cuts the surface into
 * sh2/sh2loc, calcLch fills lch, and printLch and a display method read them. Each step reads
 * fields set by the one before, so the order in main must be kept.
 */
import java.awt.Color;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;

import xjava.colorimetry.xColorimetry;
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

public class xMaxChroma2
{
	private static final boolean READFROMFILE=false;
	private static final boolean TRACK3D=true;
	private static final int ANZDOUBLE=0;
	private static final int RGBRES=2;
	private static final String LIGHTSOURCE
			="D50";
	/**
	 * Wavelength range in nanometres passed to lightIllumWeightsXYZ.
	 */
	private static final int LLO=340;
	private static final int LHI=830;
	/**
	 * Shared spacing parameter: given to makeOptCols and also used as the tracker's minimum point
	 * distance.
	 */
	private static final double MINRELDIST=0.02;
	private static final xColorimetry LICHTART=new xColorimetry(96.420,100.000,82.490,"XYZ");		// D50 2° Observer
	private static final int XYZTOLAB=2;
	/**
	 * Step between lightness slices, in Lab units; slice rounds the bounds to multiples of it.
	 */
	private static final int INTXYZ=5;
	/**
	 * Hue step in degrees; 360/INTH gives the number of hue columns (36 here), so it should divide
	 * 360.
	 */
	private static final int INTH=10;
	private static final String PLANES="yz";
	private static final double RADIUS=Double.POSITIVE_INFINITY;
	private static final int DEBUG=1;

	private int[] tr2Edgs;
	private int[][] tr3Tris;

	/**
	 * Input points in XYZ; the 2D branch aliases trPnts to this array, so XYZ2Lab then overwrites
	 * it too.
	 */
	private double[][] pnts;
	/**
	 * Surface points from the tracker, first in XYZ and, after XYZ2Lab, in Lab.
	 */
	private double[][] trPnts;
	/**
	 * Lightness of each slice in sh2, same index.
	 */
	private double[] sh2loc;
	/**
	 * Chroma table indexed [slice][hue step]; -1 means the ray found no intersection.
	 */
	private double[][] lch;

	private xTrack2D tr2;
	private xTrack3D tr3;
	private xShape sh3;
	private xShape[] sh2;

	private xColorimetry minCol, maxCol;
	/**
	 * Reference white for every XYZ-to-Lab conversion.
	 */
	private xColorimetry lichtart=LICHTART;

	private xGeomView frame;

	private double[][] munsellpnts;
	private xTrack3D munselltr3;
	private xShape munsellsh3;
	private double[][] munselltrPnts;
	private int[][] munselltr3Tris;
	private xShape[] munsellsh2;
	private double[] munsellsh2loc;

	public static void main(String[] args) throws IOException
	{
		xMaxChroma2 chroma=new xMaxChroma2();

		// compute optimal colors to illuminant LightIll
		xSpectrum spec=xColorimetry.lightIllumWeightsXYZ(LLO,LHI,2,LIGHTSOURCE);
		double X=0,Y=0,Z=0;
		for (int i=0;i<spec.getlen();i++)
		{
			X+=spec.getss(i,0);
			Y+=spec.getss(i,1);
			Z+=spec.getss(i,2);
		}
		xColorimetry lIXYZ=new xColorimetry(X,Y,Z,"XYZ");

		xColorimetry[] optCols=xColorimetry.makeOptCols(spec,MINRELDIST);

		xSort[] argument=new xSort[optCols.length];		// xSort implements Comparable
		for (int i=0;i<optCols.length;i++)
			argument[i]=new xSort(optCols[i].get3(),i);
		// xSort orders by value ascending, so colours end up ordered by their third component;
		// index keeps the link back into optCols.
		Arrays.sort(argument);

		xColorimetry[] sortedCol=new xColorimetry[optCols.length];
		for (int i=0;i<sortedCol.length;i++)													// read in sorted order
			sortedCol[i]=new xColorimetry(optCols[argument[i].index].get1(),optCols[argument[i].index].get2(),optCols[argument[i].index].get3(),"XYZ");

		// convert colors to points for track
		chroma.pnts=new double[sortedCol.length][];
		for (int i=0;i<sortedCol.length;i++)
		{
			chroma.pnts[i]=new double[3];
			chroma.pnts[i][0]=sortedCol[i].get(0);
			chroma.pnts[i][1]=sortedCol[i].get(1);
			chroma.pnts[i][2]=sortedCol[i].get(2);
		}

		if (TRACK3D) chroma.nowTrackThatShit3D(); else chroma.nowTrackThatShit2D();

		// Must run after tracking, which fills trPnts and minCol/maxCol, and before slice, which
		// expects Lab.
		chroma.XYZ2Lab();

		chroma.slice();

		chroma.calcLch();
		chroma.printLch();

		if (TRACK3D) chroma.display3D(); else chroma.display2D();
	}

	/**
	 * minCol/maxCol hold bounding-box corners, not real colours; converting them gives approximate
	 * L* bounds used by slice.
	 */
	public void XYZ2Lab()
	{
		// adapted Lab-colors for minCol and maxCol (are actually values of XYZ => cheat mode)
		minCol=minCol.XYZ2Lab(lichtart);
		maxCol=maxCol.XYZ2Lab(lichtart);

		// convert the XYZ values of the surface points to Lab
		for (int i=0;i<trPnts.length;i++)
		{
			// Converts in place, so calling this twice would treat Lab values as XYZ.
			xColorimetry col=new xColorimetry(trPnts[i][0],trPnts[i][1],trPnts[i][2],"XYZ").XYZ2Lab(lichtart);
			for(int j=0;j<3;j++) trPnts[i][j]=col.get(j);
		}
	}

	/**
	 * Prints lch as a table: one column per slice headed by its L*, one row per hue step. Needs at
	 * least one slice, since the rows come from lch[0].
	 */
	public void printLch()
	{
		String str=" h / L  |";
		for (int j=0;j<lch.length;j++) str+=xFormat.sprintf("%8.1f",new xParam().put(sh2loc[j]));
		System.out.println(str);
		str="---------";
		for (int j=0;j<lch.length;j++) str+=xFormat.sprintf("--------");
		System.out.println(str);

		for (int i=0,h=0;i<lch[0].length;i++,h+=INTH)
		{
			str=xFormat.sprintf("%6.1f  |",new xParam().put(h));
			double x,y;

			for (int j=0;j<lch.length;j++)
			{
				x=sh2loc[j];
				y=lch[j][i];
				x=y*Math.cos((double)h*Math.PI/180);
				y=y*Math.sin((double)h*Math.PI/180);

				// Cells marked -1 print blank; slices whose shape was null keep the default 0 and
				// print 0.0.
				if (lch[j][i]>=0) str+=xFormat.sprintf("%8.1f",new xParam().put(lch[j][i])); else {str+="        ";}
			}
			System.out.println(str);
		}
	}

	/**
	 * For every hue angle 0, 10, …, 350 and every slice, measures the distance from the neutral
	 * axis (origin of the slice plane) to the slice contour along that hue direction.
	 */
	public void calcLch()
	{
		// Sliceloc => Chroma => h => ...

		lch=new double[sh2.length][360/INTH];

		xVector p=new xVector(new double[]{0.0,0.0});

		for (int i=0;i<360;i+=INTH)
		{
			double sin=Math.sin(Math.PI/180*i);
			double cos=Math.cos(Math.PI/180*i);
			xVector x=new xVector(new double[]{cos,sin});

			for (int j=0;j<sh2.length;j++)
			{
				if (sh2[j]!=null)
				{
					// Casts a ray from the neutral axis at hue angle i; the distance to the hit ahead
					// (the last one along x) is the chroma.
					xVector[] pts=sh2[j].schnitt(p,x);
					// Chroma is the Euclidean length of the hit point; for hue 90 the direction is
					// (0,1), so a hit at (0,42.5) gives 42.5.
					if (pts.length>0) lch[j][i/INTH]=Math.sqrt(Math.pow(pts[pts.length-1].get(0),2)+Math.pow(pts[pts.length-1].get(1),2));

					else
					{
						System.out.println("----> intersection out of range");
						lch[j][i/INTH]=-1;
					}
				}
			}
		}
	}

	/**
	 * Cuts the Lab surface with planes of constant first coordinate (L*), spaced INTXYZ apart,
	 * each spanned by the second and third axes.
	 */
	public void slice()
	{
		xVector dx=new xVector(new double[]{1.0,0.0,0.0});
		xVector dy=new xVector(new double[]{0.0,1.0,0.0});
		xVector dz=new xVector(new double[]{0.0,0.0,1.0});

		sh3=new xShape(trPnts,tr3Tris);

		// The cast truncates toward zero, then a positive minimum is pushed up one step: min 3.2
		// gives 0 then 5. An exact multiple such as 10 also moves up, to 15.
		int lo=(((int)minCol.get1()/INTXYZ)*INTXYZ);
		if (minCol.get1()>0)lo+=INTXYZ;
		// Truncation already rounds a positive maximum down: 96.4 gives 95.
		int hi=(((int)maxCol.get1()/INTXYZ)*INTXYZ);
		if (maxCol.get1()<0)hi-=INTXYZ;

		// With lo 5 and hi 95 this makes (95-5)/5+1 = 19 slices.
		sh2=new xShape[((hi-lo)/INTXYZ)+1]; sh2loc=new double[((hi-lo)/INTXYZ)+1];

		for (int i=0;i<sh2.length;i++)
		{
			xVector p=new xVector(new double[]{lo+(i*INTXYZ),(double)0,(double)0});
			// Yields null when the plane misses the surface; later loops skip null slices.
			sh2[i]=sh3.schnitt(p,dy,dz);
			sh2loc[i]=lo+(i*INTXYZ);
		}
	}

	/**
	 * Draws slice contours red, surface points projected on their second and third coordinates
	 * blue, and the origin green; the frame is created on first use.
	 */
	public void display3D()
	{
		if (frame==null) frame=new xGeomView("xMaxChroma");

		frame.setColor(Color.red);
		frame.setThick(1);

		for (int i=0;i<sh2.length;i++)
			if (sh2[i]!=null) frame.addShape(sh2[i]);

		xVector[] punkte=new xVector[trPnts.length];

		for (int i=0;i<trPnts.length;i++)
			punkte[i]=new xVector(new double[]{trPnts[i][1],trPnts[i][2]});

		frame.setColor(Color.blue);
		frame.setThick(2);
		frame.addPoints(punkte);

		frame.setColor(Color.green);
		frame.setThick(5);
		frame.addPoint(new xVector(new double[]{0.0,0.0}));
	}

	/**
	 * Draws the projected points and builds a single contour shape from them with the tracker's
	 * edge list, replacing sh2 with a one-element array.
	 */
	public void display2D()
	{
		if (frame==null) frame=new xGeomView("xMaxChroma");

		xVector[] punkte=new xVector[trPnts.length];

		for (int i=0;i<trPnts.length;i++)
			punkte[i]=new xVector(new double[]{trPnts[i][1],trPnts[i][2]});

		frame.setColor(Color.blue);
		frame.setThick(1);
		frame.addPoints(punkte);

		frame.setColor(Color.green);
		frame.setThick(5);
		frame.addPoint(new xVector(new double[]{0.0,0.0}));

		sh2=new xShape[1];
		sh2[0]=new xShape(punkte,tr2Edgs);

		frame.setColor(Color.red);
		frame.setThick(1);
		frame.addShape(sh2[0]);
	}

	/**
	 * Runs the 3D tracker on pnts and keeps its surface points, triangles and bounding box.
	 */
	private void nowTrackThatShit3D()
	{
		tr3=new xTrack3D();

		tr3.setMinDist(MINRELDIST);
		tr3.setMaxErr(1e-7);

		tr3.setRad(RADIUS);
		tr3.setPnts(pnts);

		tr3.setPrintfMode();
		tr3.setFormat("%6.2f");

		System.out.println("anzPnt:              "+tr3.getAnzPnt());
		System.out.println("thrown away:         "+(tr3.getAnzInitPnt()-tr3.getAnzPnt()));
		System.out.println("start tracking 3D...");
		// Starting from the negated start time makes dt the elapsed milliseconds after adding the
		// end time.
		long dt=-System.currentTimeMillis();
		tr3.track();
		dt+=System.currentTimeMillis();

		System.out.println("...end tracking 3D in "+dt+"msec");

		System.out.println("double edges:        "+tr3.getDoubleEdgeNum());
		System.out.println("is closed:           "+tr3.isClosed());

		trPnts=tr3.getPnts();
		tr3Tris=tr3.getTri();

		System.out.println("# surface points:    "+trPnts.length);
		System.out.println("# surface triangles: "+tr3Tris.length);

		// The empty type string marks these as plain coordinate holders; XYZ2Lab later treats them
		// as XYZ.
		minCol=new xColorimetry(tr3.getMinX(),tr3.getMinY(),tr3.getMinZ(),"");
		maxCol=new xColorimetry(tr3.getMaxX(),tr3.getMaxY(),tr3.getMaxZ(),"");
	}

	/**
	 * Projects the points onto their second and third coordinates and tracks a 2D contour; trPnts
	 * then refers to the same array as pnts.
	 */
	private void nowTrackThatShit2D()
	{
		double[][] pnts2D=new double[pnts.length][2];
		for (int i=0;i<pnts.length;i++)
		{
			pnts2D[i][0]=pnts[i][1];
			pnts2D[i][1]=pnts[i][2];
		}

		System.out.println("2D tracking...");
		tr2=new xTrack2D(pnts2D,Double.POSITIVE_INFINITY);
		tr2.track();
		System.out.println("...2D tracking");

		// map to xTrack3D
		trPnts=pnts;
		tr2Edgs=tr2.getCont();

		System.out.println("# edge points: "+trPnts.length);
		System.out.println("# edges:       "+tr2Edgs.length);
	}

	/**
	 * Reads one point file, or, for a directory, every accepted file and concatenates their rows
	 * in listing order.
	 */
	private double[][] readAllPkte(String sFile)
	{
		int startIndex=0;					// start read in at ...

		String cd=null;
		double[][] org=null;

		File f=new File(sFile);

		// read all the files in the given directory
		if (!f.isFile())
		{
			String[] strs=xUtil.listFiles(sFile,new xMatfileFilter());

			for (int i=0;i<strs.length;i++)
			{
				System.out.println(strs[i]);

				double[][] tmp=readPkte(strs[i]);

				// startIndex counts rows collected so far; the new array holds the old rows
				// followed by this file's rows.
				double[][] t1d=new double[startIndex+tmp.length][3];

				if (org!=null) System.arraycopy(org,0,t1d,0,startIndex);
				System.arraycopy(tmp,0,t1d,startIndex,tmp.length);

				startIndex+=tmp.length;

				org=t1d;
			}
		}
		else
		{
			// read only one file with point cloud
			System.out.println(sFile);
			org=readPkte(sFile);
		}
		return org;
	}

	/**
	 * Reads lines with at least four numeric fields split by tabs, blanks or commas and keeps
	 * fields two to four as a point. A line "7 0.1 0.2 0.3" stores (0.1, 0.2, 0.3). Returns null
	 * if the file cannot be opened.
	 */
	private double[][] readPkte(String sFile)
	{
		double[][] tmp=null;
		double[] x=new double[16];
		int i;
		xFile fh=new xFile();

		if (!fh.open("R",sFile))
		{
			System.out.println("file "+sFile+" not found");
			return null;
		}
		else tmp=new double[fh.length()][3];

		i=0;
		String str;

		while ((str=fh.read())!=null)
		{
			str=str.trim();
			int n=0;
			int k;

			// split at the first tab, blank or comma
			while (((k=str.indexOf('\t'))>0)||((k=str.indexOf(' '))>0)||((k=str.indexOf(','))>0))
			{
				int k2=0;
				// k starts at the first separator found by the loop test; these two checks move it
				// to the earliest of blank or comma.
				if (((k2=str.indexOf(' '))>0)&&((k<0)||(k2<k))) k=k2;
				if (((k2=str.indexOf(','))>0)&&((k<0)||(k2<k))) k=k2;

				String substr=str.substring(0,k);
				str=str.substring(k).trim();
				try
				{
					x[n++]=Double.parseDouble(substr);
				}
				catch (NumberFormatException e)
				{
					// A field that does not parse is not counted, so n counts only numeric fields
					// before the last one.
					n--;
				}
			}
			// Accepts a line only with exactly three numeric fields before the final field, and
			// only if that final field parses too.
			if (n==3)
			{
				try
				{
					x[n]=Double.parseDouble(str);

					tmp[i][0]=x[1];
					tmp[i][1]=x[2];
					tmp[i][2]=x[3];
					i++;
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
		fh.close();

		// Lines that were skipped leave unused rows; the array is trimmed to the i rows filled.
		if (i<tmp.length)
		{
			double[][] tmp2=new double[i][3];
			System.arraycopy(tmp,0,tmp2,0,i);
			tmp=tmp2;
		}
		return tmp;
	}

	/**
	 * Accepts directories and .txt files whose names do not start with "z", ignoring case; the
	 * name is taken after the last backslash.
	 */
	private class xMatfileFilter implements FileFilter
	{
		public boolean accept(File file)
		{
			String path=file.getAbsolutePath();
			String filename=path.substring(path.lastIndexOf("\\")+1);

			// accepted: all folders
			// accepted: ascii files, not beginning with "z"
			return
					(file.isDirectory())||
					((filename.toLowerCase().endsWith(".txt"))&&
							!filename.toLowerCase().startsWith("z"));
		}
	}

	/**
	 * Pairs a sort key with its original position so sorted order can be mapped back; Arrays.sort
	 * on objects is stable, so equal keys keep their original order.
	 */
	private static class xSort implements Comparable
	{
		private double value;
		private int index;

		public xSort(double value,int index)
		{
			this.value=value;
			this.index=index;
		}

		public String toString()
		{
			return value+",\t"+index;
		}

		public int compareTo(Object o)
		{
			xSort x=(xSort)o;
			if (value>x.value) return 1;
			else if (value<x.value) return -1;
			else return 0;
		}
	}

}
