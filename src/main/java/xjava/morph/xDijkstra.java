package xjava.morph;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

import zjava.Dijkstra.DijkstraSP;
import zjava.Dijkstra.DirectedEdge;
import zjava.Dijkstra.EdgeWeightedDigraph;

/** Dijkstra shortest path calculations for 2D or 3D images with specified voxel sizes.
 *  
 *  This program calculates shortest paths between specified points within a set of connected mask pixels or voxels.
 *  In the case of two characteristic faces, paths between the points of both faces are calculated, and tortuosities
 *  and constrictivities of the shortest paths are provided.
 */
public class xDijkstra {
	
	public static PrintStream ps = System.out;
	
	/** Stand alone call.
	 *  @param argv Array of arguments.
	 */
	public static void main(String[] argv) {
		// The start time is stored negated so that adding the current time at the end yields the
		// elapsed milliseconds directly, e.g. -1000 + 4500 = 3500 ms.
		long sTime = -System.currentTimeMillis();
		String tAppName = "xjava.morph.xDijkstra";
		final String tTitle =  "Calculates shortest paths by using the Dijstra algorithm.  From a 2D or 3D image mask, this program "+
		"searches for the shortest path from a starting point to an ending point, and / or for all shortest paths between two bounding "+
		"faces (either edges in 2D or areas in 3D) of the mask.  The faces are calculated within a grid that can be adjusted such that "+
		"the calculation time is remaining in reasonable limits.";
		// defaults
		String inDirName = null;
		String otDirName = null;
		String preamble = "x";
		int[] startPos = null;
		int[] endPos = null;
		int startFace = -1;
		int endFace = -1;
		int grid = 1;
		int[] thres = {0,128};
		int mode = 0;
		boolean keepPaths = false;
		boolean disp = false;
		boolean verbose = false;
		// process arguments
		if(argv.length == 0) argv = new String[]{"-u"};
		// kws holds one entry per put(...) call, in the same order, and the reads below depend on
		// that order; null means the option was not given.
		Object[] kws = xArgs.getArgs(argv, tAppName, tTitle,new xArgs()
		.put("-i  < file>", 's', "Image directory containing mask images.  (Default: '"+inDirName+"')")
		.put("-o  < file>", 's', "Directory for output.  (Default: '"+otDirName+"')")
		.put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: "+preamble+")")
		.put("-ia <start1 [start2 [start3]]>", 'i', "Starting point(s), xyz-indices (x + y * mx + z * mx * my).  (Default: '"+startPos+"')", 0)
		.put("-ie <end1 [end2 [end3]]>", 'i', "Ending point(s), xyz-indices (x + y * mx + z * mx * my).  (Default: '"+endPos+"')", 0)
		.put("-fa <startface>", 'i', "Starting face (2D: edge ID 0-3, 3D: face ID 0-5).  \n(Default: '"+startFace+"')")
		.put("-fe <endface>", 'i', "Ending face (2D: edge ID 0-3, 3D: face ID 0-5).  (Default: '"+endFace+"')\n"+
		    						"code for 2D starting or ending edges:\n"+
		    						"0 - edge in x-direction at upper y\n"+
		    						"1 - edge in y-direction at upper x\n"+
		    						"2 - edge in x-direction at lower y\n"+
		    						"3 - edge in y-direction at lower x\n"+
		    						"\n"+
		    						"code for 3D starting or ending faces:\n"+
		    						"0 - face in xy-plane at lower z\n"+
		    						"1 - face in xz-plane at upper y\n"+
		    						"2 - face in yz-plane at lower x\n"+
		    						"3 - face in xy-plane at upper z\n"+
		    						"4 - face in xz-plane at lower y\n"+
		    						"5 - face in yz-plane at upper x\n"+
		    						".\n"+
		    						".\n"+
		    						"Code for 2D starting or starting edges surfaces:\n"+
		    						".\n"+
		    						".        y\n"+
		    						".\n"+
		    						".        ^\n"+
		    						".        |\n"+
		    						".        |        0\n"+
		    						".        |       ---\n"+
		    						".        |    3 |   | 1\n"+
		    						".        |       ---\n"+
		    						".        |        2\n"+
		    						".        |\n"+
		    						".         -------------->  x\n"+
		    						".\n"+
		    						".\n"+
		    						"Code for 3D starting or starting edge surfaces:\n"+
		    						".\n"+
		    						".     ----------------                z ^\n"+
		    						".    |\\               |\\                |\n"+
		    						".    | \\              | \\               |\n"+
		    						".    |  \\             |  \\      x <-----\n"+
		    						".    |   \\-           |   \\              \\\n"+
		    						".    |   |\\3\\         |    \\              \\\n"+
		    						".    |    5 ----------------             y v\n"+
		    						".    |    \\|1|       -|     |\n"+
		    						".    |     |-       |4|\\    |\n"+
		    						".     -----|---------- 2    |\n"+
		    						".     \\    |         \\0\\|   |\n"+
		    						".      \\   |           -\\   |\n"+
		    						".       \\  |             \\  |\n"+
		    						".        \\ |              \\ |\n"+
		    						".         \\|               \\|\n"+
		    						".           ----------------\n"+
		    						".\n"+
		    						".\n"+
		    						".        z\n"+
		    						".\n"+
		    						".        ^\n"+
		    						".        |\n"+
		    						".        |\n"+
		    						".        |         -------\n"+
		    						".        |       /|  3   /|\n"+
		    						".        |       -----2-  |\n"+
		    						".        |      |4|     |1|\n"+
		    						".        |      |  -5---|-\n"+
		    						".        |      |/   0  |/\n"+
		    						".        |       -------\n"+
		    						".        |\n"+
		    						".        |\n"+
		    						".         --------------------> y\n"+
		    						".       /\n"+
		    						".      /\n"+
		    						".     /\n"+
		    						".    x\n"+
		    						".\n")
		.put("-g <gridsiz>", 'i', "Grid distance of pixels of voxels that should be considered for evaluation.  (Default: '"+grid+"')")
		.put("-t  <lthres hthres>", 'i', "Lower and upper threshold for pores.  (Default: "+thres[0]+", "+thres[1]+")", 2)
		.put("-m <mode>", 'i', "Operation mode when connecting faces for tortuosity calculations (0 = all connections from starting to ending face, 1 = from all starting points, take direct edges only).  (Default: '"+mode+"')")
		.put("-k", 'b', "Keep paths between the starting and ending faces and provide them as output?  (Default: '"+keepPaths+"')")
		.put("-d", 'b', "Display images?  (Default: '"+disp+"')")
		.put("-v", 'b', "Verbose?  (Default: '"+verbose+"')")
		);		
		// i advances before each read, so kws[i-1] is the entry just tested; inserting or
		// reordering an option shifts every later index.
		int i = 0;
		if(kws[i++] != null) inDirName = ((String)kws[i-1]).replace('\\', '/');
		if(kws[i++] != null) otDirName = ((String)kws[i-1]).replace('\\', '/');
		if(kws[i++] != null) preamble = (String)kws[i-1];
		if(kws[i++] != null) startPos = (int[])kws[i-1];
		if(kws[i++] != null) endPos = (int[])kws[i-1];
		if(kws[i++] != null) startFace = (Integer)kws[i-1];
		if(kws[i++] != null) endFace = (Integer)kws[i-1];
		if(kws[i++] != null) grid = (Integer)kws[i-1];
		if(kws[i++] != null) {
			int[] t = (int[]) kws[i-1];
			thres[0] = t[0];
			thres[1] = t[1];
		}
		if(kws[i++] != null) mode = (Integer)kws[i-1];
		// Boolean options carry no value, so being present toggles the default (all defaults are
		// false, so a given flag becomes true).
		if(kws[i++] != null) keepPaths = !keepPaths;		
		if(kws[i++] != null) disp = !disp;
		if(kws[i++] != null) verbose = !verbose;
		// display parameter
		String tmpStr = "java xjava.morph.xDijkstra";
		for(int j=0;j<argv.length;j++) tmpStr += " "+argv[j];
		if(verbose) ps.println("Call: "+tmpStr);
		// process paramters
		if(verbose) ps.println("Start at "+Calendar.getInstance().getTime());
		if(verbose) ps.println("read volume");
		// for read
		Object[] obj = xImageVolIO.nreadVol(inDirName, 'i', false);
		int mx = (Integer)obj[0];
		int my = (Integer)obj[1];
		int mz = (Integer)obj[2];
		int[][] volume = (int[][])obj[3];
		double sx = 1, sy = 1, sz = 1;
		int size = 1, typ = 1;
		// process different returns for w/w.o. META
		if(obj.length > 9) { // META
			sx = (Double)obj[4];
			sy = (Double)obj[5];
			sz = (Double)obj[6];
			size = (Integer)obj[10];
			typ = (Integer)obj[11];
		} else { // no META
			size = (Integer)obj[7];
			typ = (Integer)obj[8];
		}
		// for show
		if(verbose) ps.println("mxyz: ("+mx+", "+my+", "+mz+")");
		if(disp) {
			// typ 1 is shown as a grey volume; any other type goes to the RGB display, which only
			// takes mx and my.
			if(typ==1){
				xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, volume, "original image", true, 2);
			} else {
				xDisplay.DispRgbVol(mx, my, 1024, 1024, 2, volume, "original image", true);
			}
		}
		
		// convert start and end positions in xyz-format to index format
		if(startPos != null) {
			if(verbose) {
				ps.print("start position: ");
				for(int j=0;j<startPos.length;j++)
				if(j<startPos.length-1) ps.print(startPos[j]+", ");
				else ps.print(startPos[j]);
				ps.println();
			}
			// In 2D the values come in x,y pairs and become x + y*mx, e.g. (3,2) with mx = 10
			// gives 23; a trailing single value is taken as an index already.
			if(mz == 1) {		// 2D
				// The ceiling sizes the array for an odd count, e.g. 5 values give 3 points, the
				// last one taken as an index.
				int[] tmp = new int[(int)Math.ceil(startPos.length/2.0)];
				int count = 0;
				for(int j=0; j<startPos.length; j+=2) {
					if(startPos.length > (j+1)) tmp[count] = startPos[j] + startPos[j+1]*mx;
					else if(startPos.length > j) tmp[count] = startPos[j];
					count++;
				}
				startPos = tmp;
			} else {			// 3D
				// In 3D the values come in x,y,z triples and become x + y*mx + z*mx*my, e.g.
				// (3,2,1) with mx = my = 10 gives 123; an incomplete last group keeps only the
				// coordinates that are given.
				int[] tmp = new int[(int)Math.ceil(startPos.length/3.0)];
				int count = 0;
				for(int j=0; j<startPos.length; j+=3) {
					if(startPos.length > (j+2)) tmp[count] = startPos[j] + startPos[j+1]*mx + startPos[j+2]*mx*my;
					else if(startPos.length > (j+1)) tmp[count] = startPos[j] + startPos[j+1]*mx;
					else if(startPos.length > j) tmp[count] = startPos[j];
					count++;
				}
				startPos = tmp;
			}
		}
		if(endPos != null) {
			if(verbose) {
				ps.print("end position: ");
				for(int j=0;j<endPos.length;j++)
				if(j<endPos.length-1) ps.print(endPos[j]+", ");
				else ps.print(endPos[j]);
				ps.println();
			}
			// End points follow the same pair or triple rule as the start points.
			if(mz == 1) {		// 2D
				int[] tmp = new int[(int)Math.ceil(endPos.length/2.0)];
				int count = 0;
				for(int j=0; j<endPos.length; j+=2) {
					if(endPos.length > (j+1)) tmp[count] = endPos[j] + endPos[j+1]*mx;
					else if(endPos.length > j) tmp[count] = endPos[j];
					count++;
				}
				endPos = tmp;
			} else {							// 3D
				int[] tmp = new int[(int)Math.ceil(endPos.length/3.0)];
				int count = 0;
				for(int j=0; j<endPos.length; j+=3) {
					if(endPos.length > (j+2)) tmp[count] = endPos[j] + endPos[j+1]*mx + endPos[j+2]*mx*my;
					else if(endPos.length > (j+1)) tmp[count] = endPos[j] + endPos[j+1]*mx;
					else if(endPos.length > j) tmp[count] = endPos[j];
					count++;
				}
				endPos = tmp;
			}
		}
		
		
		// convert 3 to 1 channel image if necessary. Done by averaging the RGB channels
		if(verbose) ps.println("convert to gray level if necessary");
		// Type 3 is packed RGB; it is reduced to one channel so the grey thresholds apply.
		if(typ==3) {
			int[][] tmp = new int[volume.length][volume[0].length];
			for(int j=0;j<volume.length;j++)
				for(int k=0;k<volume[j].length;k++){
					// Color(int) reads the red, green and blue bytes of the packed value; the
					// integer mean, e.g. (30,60,90) gives 60, keeps values in 0..255.
					Color col = new Color(volume[j][k]);
					tmp[j][k] = (col.getRed()+col.getGreen()+col.getBlue())/3;							
				}
			volume = tmp;
		}

		// faceOnly is passed as false, so given points that are not in the mask are dropped rather
		// than kept as -1.
		Object[] res = shrtPthTrtCnst(mx, my, mz, volume, sx, sy, sz, startPos, endPos, startFace, endFace, grid, thres[0], thres[1], mode, otDirName, false, keepPaths, disp, verbose);
		double[][] directDistance = (double[][])res[0];
		double[][] shortestDistance = (double[][])res[1];
		int[][][] paths = (int[][][])res[2];
		double[] directDistancef = (double[])res[3];
		double[] shortestDistancef = (double[])res[4];
		double[] minDistancef = (double[])res[5];
		double[] maxDistancef = (double[])res[6];
		// Both counts stay -1 unless a face calculation was run.
		int noConf = ((int[])res[7])[0];
		int noNConf = ((int[])res[7])[1];
		double meanTortuosity = ((double[])res[8])[0];
		double stdTortuosity = ((double[])res[8])[1];
		double meanConstrictivity = ((double[])res[8])[2];
		double stdConstrictivity = ((double[])res[8])[3];
		int[][] masked = (int[][])res[9];
		int[][] pathList = (int[][])res[10];						
		if(disp)xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, masked, "masked image", true, 2);
		// for writing output
		if(otDirName!=null) {
			// A single slice is written as one image; more slices are written as a volume together
			// with the pixel sizes.
			if(mz==1) {
				if(verbose) ps.println("write image to "+otDirName);
				xImageVolIO.writeIma(otDirName, masked[0], mx, my);
			} else {
				if(verbose) ps.println("write volume to "+otDirName);
				xImageVolIO.writeVol(otDirName, preamble, false, masked, new int[]{mx,my,mz}, new double[]{sx,sy,sz});
			}
		}
		if(verbose) ps.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()+sTime));
			
	}
	// end of main-method  **********************************************************************************************************************
	
	
	/** Top-level method which calculates Dijkstra shortest paths either between given starting and ending points,
	 *  or between a starting and an ending face, or both, and builds a mask image of the results.
	 * 
	 * Returns an object array with the values described below.
	 * @param mx The image width.
	 * @param my The image height.
	 * @param mz The image depth.
	 * @param pixels The source image / volume information.
	 * @param sx Image pixel width.
	 * @param sy Image pixel height.
	 * @param sz Image pixel depth.
	 * @param startPos The positions of starting points for path calculation, null if not used.
	 * @param endPos Positions of ending points for path calculation, null if not used.
	 * @param startFace Starting face for path calculation, negative if not used.
	 * @param endFace Ending face for path calculation, negative if not used.
	 * @param grid Grid distance for starting and ending faces, ignored when using startPos / endPos.
	 * @param lowThres Lower threshold for mask finding.
	 * @param highThres Upper threshold for mask finding.
	 * @param mode Operation mode for the face calculation, see shrtPthTrtCnst(...) for faces.
	 * @param outFile Output filename, use null if no output is needed.
	 * @param faceOnly Keep starting / ending points that are not part of the mask, labelled -1?
	 * @param keepPaths Keep the paths between the starting and ending faces?
	 * @param disp Create the masked image for display?
	 * @param verbose Verbose?
	 * @return Object[11] {double[][] directDistance, double[][] shortestDistance, int[][][] pathImage, double[] directDistancef, 
	 * 	double[] shortestDistancef, double[] minDistancef, double[] maxDistancef, int[] {confCount, nonConfCount}, double[]{ meanTortuosity, stdTortuosity, meanConstrictivity, stdConstrictivity }, 
	 * 	int[][] mask, int[][] pathList};
	 * 	double[][] directDistance - Direct distances between all combinations of starting / ending points, dimensions are [no. starting points][no. ending points], uses NaN for no connection.
	 * 	double[][] shortestDistance - Shortest distances between all combinations of starting / ending points, dimensions are [no. starting points][no. ending points], uses NaN for no connection.
	 * 	int[][][] pathImage - Shortest paths between all of the starting / ending points as pixel or voxel indices, unconnected paths are null. 
	 *  double[] directDistancef - Direct distance list between the face points, list is in the format: [start_1 --> end_1, start_1 --> end_2, ..., start_1 --> end_m, start_2 --> end_1,...].
	 *    Uses NaN for non-connected paths.  Set to null if faces are not used.
	 *  double[] shortestDistancef - Shortest distance list between the face points, same format.
	 *    Uses NaN for non-connected paths.  Set to null if faces are not used.
	 *  double[] minDistancef - Minimum value of the Euclidean distance transform along each shortest path, same format.
	 *    Uses NaN for non-connected paths.  Set to null if faces are not used.
	 *  double[] maxDistancef - Maximum value of the Euclidean distance transform along each shortest path, same format.
	 *    Uses NaN for non-connected paths.  Set to null if faces are not used.
	 *  int[] {confCount, nonConfCount} contains the counts of the connected and non-connected paths.
	 *  double[] { meanTortuosity, stdTortuosity, meanConstrictivity, stdConstrictivity } contains the mean tortuosity, tortuosity std.dev., mean
	 *   constrictivity, and constrictivity std.dev..
	 *  int[][] mask - Masked image: pixels within the thresholds = 127, others = 0, start / end points = 255, paths = 255.  Set to null if disp is false and outFile is null.
	 *  int[][] pathList - List of all calculated shortest paths as pixel or voxel indices.
	 */
	public static Object[] shrtPthTrtCnst(int mx, int my, int mz, int[][] pixels, double sx, double sy, double sz, int[] startPos, int[] endPos, 
			int startFace, int endFace, int grid, int lowThres, int highThres, int mode, String outFile, boolean faceOnly, boolean keepPaths,
			boolean disp, boolean verbose) {
		// All results default to null or NaN so the returned array has the same layout whichever
		// calculations run.
		double[][] directDistance = null;
		double[][] shortestDistance = null;
		int[][][] paths = null;
		double[] directDistancef = null;
		double[] shortestDistancef = null;
		double[] minDistancef = null;
		double[] maxDistancef = null;
		int noConf = -1;
		int noNConf = -1;
		double meanTortuosity = Double.NaN;
		double stdTortuosity = Double.NaN;
		double meanConstrictivity = Double.NaN;
		double stdConstrictivity = Double.NaN;
		int[][] pathList = null;		

		// calculate dijkstra shortest paths when starting and ending positions are given 
		if(startPos != null && endPos != null) {
			// keepPaths and calcInfo are forced true here because the path list and the tortuosity
			// and constrictivity tables are needed below.
			Object[] os = shortestPath(mx, my, mz, pixels, sx, sy, sz, startPos, endPos, lowThres, highThres, faceOnly, true, true, verbose);
			directDistance = (double[][])os[0];
			shortestDistance = (double[][])os[1];
			paths = (int[][][])os[2];
			// Entries 5 and 6 exist only because calcInfo was passed as true.
			double[][] tortuosity = (double[][])os[5];
			double[][] constrictivity = (double[][])os[6];
			// for masked image or path display
			if(paths != null && startPos.length != 0 && endPos.length != 0) {
				// paths[j][k] is null for unconnected or invalid pairs; those nulls are copied
				// too, and the mask loop below skips them.
				int[][] tmp = new int[startPos.length*endPos.length][];
				int cnt = 0;
				for(int j=0;j<paths.length;j++)
					for(int k=0;k<paths[j].length;k++) tmp[cnt++] = paths[j][k];
				// The copy trims the list to cnt; cnt equals startPos.length*endPos.length when
				// every row is full.
				int[][] tmpOvw = new int[cnt][];
				for(int j=0;j<cnt;j++) tmpOvw[j] = tmp[j];
				pathList = tmpOvw;		
			}
			// calculation of overall values for current shortest paths
			double meanTor = 0;
			double meanConstr = 0;
			int count = 0;
			int countc = 0;
			// NaN marks unconnected pairs and is left out of the means; tortuosity and
			// constrictivity are counted separately.
			for(int j=0; j<tortuosity.length; j++)
				for(int k=0; k<tortuosity[j].length; k++) {
					if(!Double.isNaN(tortuosity[j][k])) {
						meanTor += tortuosity[j][k];
						count++;
					}
					if(!Double.isNaN(constrictivity[j][k])) {
						meanConstr += constrictivity[j][k];
						countc++;
					}
				}
			// With no connected pair, count is 0 and the mean becomes NaN (0/0) instead of
			// throwing.
			meanTor = meanTor / (double)count;
			meanConstr = meanConstr / (double)countc;
			double stdTor = 0;
			double stdConstr = 0;					
			for(int j=0; j<tortuosity.length; j++)
				for(int k=0; k<tortuosity[j].length; k++) {
					if(!Double.isNaN(tortuosity[j][k])) stdTor += Math.pow(tortuosity[j][k]-meanTor, 2);
					if(!Double.isNaN(constrictivity[j][k])) stdConstr += Math.pow(constrictivity[j][k]-meanConstr, 2);
				}
			// Sample standard deviation with n-1; a single value gives 0/0 = NaN.
			stdTor = Math.sqrt(stdTor / (double)(count - 1));
			stdConstr = Math.sqrt(stdConstr / (double)(countc - 1));
			meanTortuosity = meanTor;
			meanConstrictivity = meanConstr;
			stdTortuosity = stdTor;
			stdConstrictivity = stdConstr;
		}
		
		// calculate dijkstra shortest paths when starting and ending faces are given
		if(startFace >= 0 && endFace >= 0) {
			Object[] os = shrtPthTrtCnst(mx, my, mz, pixels, sx, sy, sz, startFace, endFace, grid, lowThres, highThres, mode, keepPaths, verbose);
			directDistancef = (double[])os[0];
			shortestDistancef = (double[])os[1];
			minDistancef = (double[])os[2];
			maxDistancef = (double[])os[3];
			noConf = ((int[])os[4])[0];
			noNConf = ((int[])os[4])[1];
			meanTortuosity = ((double[])os[5])[0];
			stdTortuosity = ((double[])os[5])[1];
			meanConstrictivity = ((double[])os[5])[2];
			stdConstrictivity = ((double[])os[5])[3];
			pathList = (int[][])os[6];
		}
		// for masked image or path display or for the output file
		int[][] masked = null;
		if(disp || outFile != null) {
			// The mask is laid out as [slice][x + y*mx], matching the input volume.
			masked = new int[mz][mx*my];
			for(int j=0;j<mz;j++)				// set masked image
				for(int k=0;k<mx*my;k++) 
					if(lowThres <= pixels[j][k] && pixels[j][k] <= highThres)masked[j][k]=127;
			if(startPos != null) 				// set starting positions
				for(int j=0;j<startPos.length;j++) 
					masked[startPos[j]/(mx*my)][startPos[j]%(mx*my)] = 255;
			if(endPos != null) 					// set ending positions
				for(int j=0;j<endPos.length;j++) 
					masked[endPos[j]/(mx*my)][endPos[j]%(mx*my)] = 255;
			if(pathList != null) 				// set paths
				for(int j=0; j<pathList.length; j++)
					if(pathList[j] != null) 
						for(int k=0;k<pathList[j].length;k++)masked[pathList[j][k]/(mx*my)][pathList[j][k]%(mx*my)] = 255;
		}
		return new Object[] { directDistance, shortestDistance, paths, directDistancef, shortestDistancef, minDistancef, maxDistancef, new int[] {noConf, noNConf}, new double[]{ meanTortuosity, stdTortuosity, meanConstrictivity, stdConstrictivity }, masked, pathList };
	}	
	
	// **********************************************************************************************************************
	/** Calculates Dijkstra shortest distances between the mask points of a starting and an ending face (edges for 2D, planes for 3D),
	 *  as well as tortuosities and constrictivities of the connected paths.
	 * @param mx The image width.
	 * @param my The image height.
	 * @param mz The image depth.
	 * @param inMask The image.
	 * @param sx The image pixel width.
	 * @param sy The image pixel height.
	 * @param sz The image pixel depth.
	 * @param startFace The starting face (edge for 2D, plane for 3D) of the calculation.
	 * @param endFace The ending face (edge for 2D, plane for 3D) of the calculation.
	 * @param grid The grid pixel or voxel distance between pixels or voxels at which shortest paths are calculated.
	 * @param lowThres The lower image greyscale threshold.
	 * @param highThres The upper image greyscale threshold.
	 * @param mode The operation mode:
	 *  0 = paths from each starting point to all ending points,
	 *  1 = for each starting point, only the path to the valid ending point with the nearest index,
	 *  2 = for each starting point, only the path with the smallest ratio of shortest to direct distance.
	 * @param keepPaths Keep the vectors giving the shortest paths?
	 * @param verbose Verbose?
	 * @return Object[7] {double[] directDistance, double[] shortestDistance, double[] minDistance, double[] maxDistance,
	 *  int[] {nConf, nNConf}, double[] {meanTor, stdTor, meanConstr, stdConstr}, int[][] paths (null if keepPaths is false)}
	 */
    public static Object[] shrtPthTrtCnst(int mx, int my, int mz, int[][] inMask, double sx, double sy, double sz, int startFace, int endFace, int grid, int lowThres, int highThres, int mode, boolean keepPaths, boolean verbose) {	 
    	
		// create EdgeWeightedDigraph
		Object[] os = createEdgeWeightedDigraph(mx, my, mz, inMask, sx, sy, sz, lowThres, highThres, verbose);
		// Vertex numbers in g are positions in vertices; vertices maps them back to pixel or voxel
		// indices.
		EdgeWeightedDigraph g = (EdgeWeightedDigraph)os[0];
		int[] vertices = (int[])os[1];
		// identify mask pixels and voxels with starting and ending face
		boolean idNonConf = mode > 0;
		// mask pixels or voxels on starting face
		int[] start = identifyPoints(facePoints(mx, my, mz, inMask, startFace, grid, lowThres, highThres, idNonConf), vertices, idNonConf);
		if(verbose) ps.println("# starting points: "+start.length);
		// mask pixels or voxels on ending face
		int[] end = identifyPoints(facePoints(mx, my, mz, inMask, endFace, grid, lowThres, highThres, idNonConf), vertices, idNonConf);
		if(verbose) ps.println("# ending points: "+end.length);
		
		/* perform Euclidean distance transform to be able to calculate mean pore and constriction diameters
		to work with xnEucDistTrans, we need a Boolean 2D array form, unfortunately... */
		boolean[][] volume = new boolean[inMask.length][inMask[0].length];
		// Only rows 0..mz-1 and positions 0..mx*my-1 are filled, so inMask must have at least that
		// shape.
		for(int i=0;i<mz;i++)
				for(int j=0;j<mx*my;j++)
					if(lowThres <= inMask[i][j] && inMask[i][j] <= highThres) volume[i][j] = true;
					else volume[i][j] = false;		
		
		// distMap holds, per mask voxel, the scaled distance to the nearest non-mask voxel; its
		// minimum and maximum along a path feed the constrictivity.
		float[][] distMap = xnEucDistTransDxyzF32.calcDist(mx, my, mz, sx, sy, sz, volume);
		int[][] pixel = null;			// shortest paths in pixel of voxel co-ordinates
		
		// With no usable point on either face there is nothing to pair; all statistics come back
		// NaN and the counts 0.
		if(start.length == 0 || end.length == 0) {
			return new Object[]{null, null, null, null, new int[]{0,0}, new double[]{Double.NaN,Double.NaN,Double.NaN,Double.NaN},null};
		}
					
		// calculate shortest paths for different modes as specified above
		double[] directDistance = new double[start.length * end.length];
		double[] shortestDistance = new double[start.length * end.length];
		// Float.NaN widens to a double NaN; it marks entries that stay unconnected.
		for(int j=0;j<directDistance.length; j++) directDistance[j] = Float.NaN;
		for(int j=0;j<shortestDistance.length; j++) shortestDistance[j] = Float.NaN;
		
		double[] minDistance = new double[start.length * end.length];
		double[] maxDistance = new double[start.length * end.length];
		for(int j=0;j<minDistance.length; j++) minDistance[j] = Float.NaN;
		for(int j=0;j<maxDistance.length; j++) maxDistance[j] = Float.NaN;
		
		// pixel stays null unless paths are kept, and every write into it below is guarded by
		// keepPaths.
		if(keepPaths) pixel = new int[start.length * end.length][];
		
		int count = 0;
		for(int i=0; i<start.length; i++) {
			// invalid starting points are labeled -1
			if(start[i] >= 0) {
				// Mode 2 computes all paths here and keeps only the best one below.
				if(mode == 0 || mode == 2) os = shortestPath(mx, my, mz, g, sx, sy, sz, new int[]{start[i]}, end, vertices, true, false);
				else if(mode == 1) {
					// Mode 1 uses the end point at the same face position as the start, if it is
					// valid.
					int loc = i;
					int val = end[loc];
					// ok = 0 is the smallest valid vertex number; any value below it is a -1
					// placeholder.
					int ok = 0;
					// search the nearest valid ending point in both directions
					int up = i;
					int down = i;
					// The search widens outward from i, trying lower then higher positions; e.g.
					// with ends {5,-1,-1,7} and i = 2 it checks position 1 (-1), then 3 (7), and
					// takes 7. It stops when both ends of the array are reached.
					while(val < ok && (down > 0 || up < end.length-1)) {
						if(down > 0) val = end[--down];
						if(val < ok && up < end.length-1) val = end[++up];
					}
					// If every ending point is a placeholder, os is null and this start adds
					// nothing.
					if(val >= ok) os = shortestPath(mx, my, mz, g, sx, sy, sz, new int[]{start[i]}, new int[]{val}, vertices, true, false);
					else os = null;
				}
				// no accessible paths?
				if(os != null) {
					double[][] dDist = (double[][])os[0];
					double[][] sDist = (double[][])os[1];
					int[][][] pix = (int[][][])os[2];
					for(int j=0;j<dDist.length;j++) {
						// The ratio starts at the largest double so the first finite ratio
						// replaces it; NaN ratios of unconnected pairs never compare smaller and
						// are never chosen.
						Double ratio = (Double)Double.MAX_VALUE;
						int index = count;
						// zero remembers where this start's entries begin, so mode 2 can rewind
						// and keep one entry.
						int zero = count;
						for(int k=0;k<dDist[j].length;k++) {
							// The ratio is shortest over direct distance, i.e. the tortuosity of
							// the pair; e.g. 14/10 = 1.4.
							if(sDist[j][k]/dDist[j][k] < ratio) {
								ratio = sDist[j][k]/dDist[j][k];
								index = count;
							}
							directDistance[count] = dDist[j][k];
							shortestDistance[count] = sDist[j][k];
							// pix can be null when keepPaths is false, and a single entry is null
							// when no path exists; min and max then stay NaN.
							if(pix != null && pix[j][k] != null) {
								// The bounds are seeded at the opposite extremes so the first path
								// voxel sets both.
								minDistance[count] = Float.MAX_VALUE;
								maxDistance[count] = -Float.MAX_VALUE;
								for(int l=0;l<pix[j][k].length;l++) {
									// Here y is the slice and x the position in the slice,
									// matching the [slice][x + y*mx] layout of distMap.
									int y = pix[j][k][l] / (mx*my);
									int x = pix[j][k][l] % (mx*my);
									minDistance[count] = distMap[y][x] < minDistance[count] ? distMap[y][x] : minDistance[count];
									maxDistance[count] = distMap[y][x] > maxDistance[count] ? distMap[y][x] : maxDistance[count];
								}
								if(keepPaths) pixel[count] = pix[j][k];
							}
							count++;
						}
						// Mode 2 overwrites the first slot of this start with the lowest-ratio
						// entry and sets count just past it, so only one entry per start survives.
						if(mode == 2) {
							count = zero;
							directDistance[count] = directDistance[index];
							shortestDistance[count] = shortestDistance[index];
							minDistance[count] = minDistance[index];
							maxDistance[count] = maxDistance[index];
							if(keepPaths) pixel[count] = pixel[index];
							count++;
						}
					}
				}
			}
		}
		
		// The new arrays are sized to count, the number of entries actually written.
		double[] df = new double[count];
		double[] sf = new double[count];
		double[] minf = new double[count];
		double[] maxf = new double[count];
		int[][] pixelf = null;
		if(keepPaths) pixelf = new int[count][];
		for(int j=0; j<df.length; j++) df[j] = Float.NaN;
		for(int j=0; j<sf.length; j++) sf[j] = Float.NaN;
		for(int j=0; j<minf.length; j++) minf[j] = Float.NaN;
		for(int j=0; j<maxf.length; j++) maxf[j] = Float.NaN;
		// trim the arrays to the number of calculated distances
		for(int j=0;j<count;j++) {
			df[j] = directDistance[j];
			sf[j] = shortestDistance[j];
			minf[j] = minDistance[j];
			maxf[j] = maxDistance[j];
			if(keepPaths) pixelf[j] = pixel[j];
		}
		directDistance = df;
		shortestDistance = sf;
		minDistance = minf;
		maxDistance = maxf;
		if(keepPaths) pixel = pixelf;
		
		if(verbose) ps.println("number of distances: "+count);
		
		// calculation of overall values for current shortest paths
		double meanTor = 0;
		double meanConstr = 0;
		int nConf = 0;
		int nNConf = 0;
		// calculate mean tortuosities for the calculated shortest paths, ignore non-connected paths
		// for the tortuosities
		for(int j=0; j<directDistance.length; j++)
			if(!Double.isNaN(shortestDistance[j])) {
				nConf++;
				meanTor += (shortestDistance[j]/directDistance[j]);
				// Constrictivity is the squared ratio of smallest to largest distance-map value
				// along the path, e.g. min 2 and max 4 give (2/4)^2 = 0.25.
				if(minDistance != null && maxDistance != null) meanConstr += Math.pow(minDistance[j]/maxDistance[j],2);
			} else nNConf++;
		
		// With no connected path nConf is 0 and the mean is NaN.
		meanTor = meanTor / nConf;
		if(minDistance != null && maxDistance != null) meanConstr = meanConstr / nConf;
		else meanConstr = Double.NaN;
				
		// calculate the standard deviations of the tortuosities
		double stdTor = 0;
		double stdConstr = 0;
		for(int j=0; j<directDistance.length; j++)
			if(!Double.isNaN(shortestDistance[j])) {
				stdTor += Math.pow((shortestDistance[j]/directDistance[j])-meanTor,2);
				if(minDistance != null && maxDistance != null) stdConstr += Math.pow(Math.pow(minDistance[j]/maxDistance[j],2)-meanConstr,2);
			}
		
		// The deviations are reported only for more than two connected paths; otherwise both are
		// NaN.
		if(nConf > 2) {
			// Sample standard deviation, divided by nConf - 1.
			stdTor = Math.sqrt(stdTor / (double)(nConf - 1));
			if(minDistance != null && maxDistance != null) stdConstr = Math.sqrt(stdConstr / (double)(nConf - 1));
			else stdConstr = Double.NaN;
		}
		else { 
			stdTor = Double.NaN;
			stdConstr = Double.NaN;
		}
		
		if(verbose) {
			// for the non-connected distances
			ps.println("# connected paths: "+nConf+" ("+100*(double)nConf/(double)count+" %), "+
			"# non-connected paths: "+nNConf+" ("+100*(double)nNConf/(double)count+" %)");

			// for the tortuosity mean value
			ps.println("tortuosity mean = "+meanTor+", std.dev. = "+stdTor);

			// for the constrictivity mean value
			ps.println("constrictivity mean = "+meanConstr+", std.dev. = "+stdConstr);
		}
		
		// The path list is null when keepPaths is false.
		return new Object[]{directDistance, shortestDistance, minDistance, maxDistance, new int[] {nConf, nNConf}, new double[]{meanTor, stdTor, meanConstr, stdConstr}, pixel};
	}	
	
	// **********************************************************************************************************************
	/** Calculates Dijkstra shortest distances between the mask points of a starting and an ending face (edges for 2D, planes for 3D)
	 *  for a mask given as boolean array, as well as tortuosities and constrictivities of the connected paths.
	 * @param mx The image width.
	 * @param my The image height.
	 * @param mz The image depth.
	 * @param inMask The mask.
	 * @param sx The image pixel width.
	 * @param sy The image pixel height.
	 * @param sz The image pixel depth.
	 * @param startFace The starting face (edge for 2D, plane for 3D) of the calculation.
	 * @param endFace The ending face (edge for 2D, plane for 3D) of the calculation.
	 * @param grid The grid pixel or voxel distance between pixels or voxels at which shortest paths are calculated.
	 * @param mode The operation mode:
	 *  0 = paths from each starting point to all ending points,
	 *  1 = for each starting point, only the path to the valid ending point with the nearest index,
	 *  2 = for each starting point, only the path with the smallest ratio of shortest to direct distance.
	 * @param keepPaths Keep the vectors giving the shortest paths?
	 * @param verbose Verbose?
	 * @return Object[7] {double[] directDistance, double[] shortestDistance, double[] minDistance, double[] maxDistance,
	 *  int[] {nConf, nNConf}, double[] {meanTor, stdTor, meanConstr, stdConstr}, int[][] paths (null if keepPaths is false)}
	 */
    public static Object[] shrtPthTrtCnst(int mx, int my, int mz, boolean[][] inMask, double sx, double sy, double sz, int startFace, int endFace, int grid, int mode, boolean keepPaths, boolean verbose) {	 
    	
		// create EdgeWeightedDigraph
		Object[] os = createEdgeWeightedDigraph(mx, my, mz, inMask, sx, sy, sz, verbose);
		// The boolean variant takes the mask as is; set entries become vertices without any
		// threshold test.
		EdgeWeightedDigraph g = (EdgeWeightedDigraph)os[0];
		int[] vertices = (int[])os[1];
		// identify mask pixels and voxels with starting and ending face
		boolean idNonConf = mode > 0;
		// mask pixels or voxels on starting face
		int[] start = identifyPoints(facePoints(mx, my, mz, inMask, startFace, grid, idNonConf), vertices, idNonConf);
		if(verbose) ps.println("# starting points: "+start.length);
		// mask pixels or voxels on ending face
		int[] end = identifyPoints(facePoints(mx, my, mz, inMask, endFace, grid, idNonConf), vertices, idNonConf);
		if(verbose) ps.println("# ending points: "+end.length);
		
		// Euclidean distance transform for the pore and constriction diameters
		float[][] distMap = xnEucDistTransDxyzF32.calcDist(mx, my, mz, sx, sy, sz, inMask);
		int[][] pixel = null;			// shortest paths in pixel of voxel co-ordinates
		
		// As in the thresholded variant, empty start or end lists give NaN statistics and zero
		// counts.
		if(start.length == 0 || end.length == 0) {
			return new Object[]{null, null, null, null, new int[]{0,0}, new double[]{Double.NaN,Double.NaN,Double.NaN,Double.NaN},null};
		}
					
		// calculate shortest paths for different modes as specified above
		double[] directDistance = new double[start.length * end.length];
		double[] shortestDistance = new double[start.length * end.length];
		for(int j=0;j<directDistance.length; j++) directDistance[j] = Float.NaN;
		for(int j=0;j<shortestDistance.length; j++) shortestDistance[j] = Float.NaN;
		
		double[] minDistance = new double[start.length * end.length];
		double[] maxDistance = new double[start.length * end.length];
		for(int j=0;j<minDistance.length; j++) minDistance[j] = Float.NaN;
		for(int j=0;j<maxDistance.length; j++) maxDistance[j] = Float.NaN;
		
		if(keepPaths) pixel = new int[start.length * end.length][];
		
		int count = 0;
		// The loop matches the thresholded variant step for step; see there for the mode 1 search
		// and the mode 2 rewind.
		for(int i=0; i<start.length; i++) {
			// invalid starting points are labeled -1
			if(start[i] >= 0) {
				if(mode == 0 || mode == 2) os = shortestPath(mx, my, mz, g, sx, sy, sz, new int[]{start[i]}, end, vertices, true, false);
				else if(mode == 1) {
					int loc = i;
					int val = end[loc];
					int ok = 0;
					// search the nearest valid ending point in both directions
					int up = i;
					int down = i;
					// Search outward from i for the nearest end position whose vertex number is
					// not -1.
					while(val < ok && (down > 0 || up < end.length-1)) {
						if(down > 0) val = end[--down];
						if(val < ok && up < end.length-1) val = end[++up];
					}
					if(val >= ok) os = shortestPath(mx, my, mz, g, sx, sy, sz, new int[]{start[i]}, new int[]{val}, vertices, true, false);
					else os = null;
				}
				// no accessible paths?
				if(os != null) {
					double[][] dDist = (double[][])os[0];
					double[][] sDist = (double[][])os[1];
					int[][][] pix = (int[][][])os[2];
					for(int j=0;j<dDist.length;j++) {
						Double ratio = (Double)Double.MAX_VALUE;
						int index = count;
						// Start of this start point's entries, used by mode 2 to keep one entry.
						int zero = count;
						for(int k=0;k<dDist[j].length;k++) {
							if(sDist[j][k]/dDist[j][k] < ratio) {
								ratio = sDist[j][k]/dDist[j][k];
								index = count;
							}
							directDistance[count] = dDist[j][k];
							shortestDistance[count] = sDist[j][k];
							if(pix != null && pix[j][k] != null) {
								minDistance[count] = Float.MAX_VALUE;
								maxDistance[count] = -Float.MAX_VALUE;
								for(int l=0;l<pix[j][k].length;l++) {
									int y = pix[j][k][l] / (mx*my);
									int x = pix[j][k][l] % (mx*my);
									minDistance[count] = distMap[y][x] < minDistance[count] ? distMap[y][x] : minDistance[count];
									maxDistance[count] = distMap[y][x] > maxDistance[count] ? distMap[y][x] : maxDistance[count];
								}
								if(keepPaths) pixel[count] = pix[j][k];
							}
							count++;
						}
						// Mode 2 keeps only the entry with the smallest shortest-to-direct ratio.
						if(mode == 2) {
							count = zero;
							directDistance[count] = directDistance[index];
							shortestDistance[count] = shortestDistance[index];
							minDistance[count] = minDistance[index];
							maxDistance[count] = maxDistance[index];
							if(keepPaths) pixel[count] = pixel[index];
							count++;
						}
					}
				}
			}
		}
		
		// The arrays are trimmed to the number of entries written.
		double[] df = new double[count];
		double[] sf = new double[count];
		double[] minf = new double[count];
		double[] maxf = new double[count];
		int[][] pixelf = null;
		if(keepPaths) pixelf = new int[count][];
		for(int j=0; j<df.length; j++) df[j] = Float.NaN;
		for(int j=0; j<sf.length; j++) sf[j] = Float.NaN;
		for(int j=0; j<minf.length; j++) minf[j] = Float.NaN;
		for(int j=0; j<maxf.length; j++) maxf[j] = Float.NaN;
		// trim the arrays to the number of calculated distances
		for(int j=0;j<count;j++) {
			df[j] = directDistance[j];
			sf[j] = shortestDistance[j];
			minf[j] = minDistance[j];
			maxf[j] = maxDistance[j];
			if(keepPaths) pixelf[j] = pixel[j];
		}
		directDistance = df;
		shortestDistance = sf;
		minDistance = minf;
		maxDistance = maxf;
		if(keepPaths) pixel = pixelf;
		
		if(verbose) ps.println("number of distances: "+count);
		
		// calculation of overall values for current shortest paths
		double meanTor = 0;
		double meanConstr = 0;
		int nConf = 0;
		int nNConf = 0;
		// calculate mean tortuosities for the calculated shortest paths, ignore non-connected paths
		for(int j=0; j<directDistance.length; j++)
			if(!Double.isNaN(shortestDistance[j])) {
				nConf++;
				meanTor += (shortestDistance[j]/directDistance[j]);
				if(minDistance != null && maxDistance != null) meanConstr += Math.pow(minDistance[j]/maxDistance[j],2);
			} else nNConf++;
		
		meanTor = meanTor / nConf;
		if(minDistance != null && maxDistance != null) meanConstr = meanConstr / nConf;
		else meanConstr = Double.NaN;
				
		// calculate the standard deviations of the tortuosities
		double stdTor = 0;
		double stdConstr = 0;
		for(int j=0; j<directDistance.length; j++)
			if(!Double.isNaN(shortestDistance[j])) {
				stdTor += Math.pow((shortestDistance[j]/directDistance[j])-meanTor,2);
				if(minDistance != null && maxDistance != null) stdConstr += Math.pow(Math.pow(minDistance[j]/maxDistance[j],2)-meanConstr,2);
			}
		
		// Standard deviations need more than two connected paths; otherwise they are NaN.
		if(nConf > 2) {
			stdTor = Math.sqrt(stdTor / (double)(nConf - 1));
			if(minDistance != null && maxDistance != null) stdConstr = Math.sqrt(stdConstr / (double)(nConf - 1));
			else stdConstr = Double.NaN;
		}
		else { 
			stdTor = Double.NaN;
			stdConstr = Double.NaN;
		}
		
		if(verbose) {
			// for the non-connected distances
			ps.println("# connected paths: "+nConf+" ("+100*(double)nConf/(double)count+" %), "+
			"# non-connected paths: "+nNConf+" ("+100*(double)nNConf/(double)count+" %)");

			// for the tortuosity mean value
			ps.println("tortuosity mean = "+meanTor+", std.dev. = "+stdTor);

			// for the constrictivity mean value
			ps.println("constrictivity mean = "+meanConstr+", std.dev. = "+stdConstr);
		}
		
		return new Object[]{directDistance, shortestDistance, minDistance, maxDistance, new int[] {nConf, nNConf}, new double[]{meanTor, stdTor, meanConstr, stdConstr}, pixel};
	}	
	
	
    // *****************************************************************************************************
	/**
	 * Calculates tortuosity and constrictivity slice by slice, treating each z-plane as a 2D image, and
	 * combines the results of all slices.
	 * @param nx Image width.
	 * @param ny Image height.
	 * @param nz Image depth (number of slices).
	 * @param inMask The mask.
	 * @param sx Image pixel width.
	 * @param sy Image pixel height.
	 * @param sz Image pixel depth (not used for the slices).
	 * @param startFace The edge defining the start of the calculation.  In 2D: 0 - edge in x-direction 
	 * at upper y, 1 - edge in y-direction at upper x, 2 - edge in x-direction at lower y, 3 - edge in 
	 * y-direction at lower x.
	 * @param endFace The edge defining the end of the calculation, format as above.
	 * @param grid The grid distance in pixels.  1 calculates all possible paths.
	 * @param mode The operation mode, see shrtPthTrtCnst(...) for faces.
	 * @param keepPaths Keep the vectors giving the shortest paths?
	 * @param verbose Display comments?
	 * @return Object[7] {double[] directDistance, double[] shortestDistance, double[] minDistance, double[] maxDistance,
	 *  int[] {nConf, nNConf}, double[] {meanTor, stdTor, meanConstr, stdConstr}, int[][] paths (null if keepPaths is false)}
	*/	
    
	public static Object[] shrtPthTrtCnst2D(int nx, int ny, int nz, boolean[][] inMask, double sx, double sy, double sz, int startFace, int endFace, 
			int grid, int mode, boolean keepPaths, boolean verbose) {
		
		double[] directDistanceF = null;
		double[] shortestDistanceF = null;
		double[] minDistanceF = null;
		double[] maxDistanceF = null;
		int[][] pathsF = null;

		double[] directDistance;
		double[] shortestDistance;
		double[] minDistance;
		double[] maxDistance;
		
		int[][] paths;

		// Each slice is handled as its own 2D image, so paths never cross between slices and sz is
		// not used.
		for(int z = 0; z < nz; z++) {
			// The one-slice view shares its row with inMask; nothing is copied.
			boolean[][] tmp = new boolean[][] {inMask[z]};
			// nz = 1 selects the 8-neighbour graph and the 2D face codes.
			Object[] os = shrtPthTrtCnst(nx, ny, 1, tmp, sx, sy, 1.0, startFace, endFace, grid, mode, keepPaths, verbose);
			directDistance = (double[])os[0];
			shortestDistance = (double[])os[1];
			minDistance = (double[])os[2];
			maxDistance = (double[])os[3];
			paths = (int[][])os[6];	

			// A slice with no usable face points returns nulls and is skipped.
			if(directDistance != null) {
				if(directDistanceF == null) {
					// first data
					directDistanceF = directDistance;
					shortestDistanceF = shortestDistance;
					minDistanceF = minDistance;
					maxDistanceF = maxDistance;
					if(keepPaths) pathsF = paths;
				} else {
					// concatenate fields
					double[] tmpDir = new double[directDistanceF.length + directDistance.length];
					double[] tmpShort = new double[shortestDistanceF.length + shortestDistance.length];
					double[] tmpMin = new double[minDistanceF.length + minDistance.length];
					double[] tmpMax = new double[maxDistanceF.length + maxDistance.length];
					int[][] tmpPaths = null;
					// The path lists are merged only when the current slice returned paths.
					if(keepPaths && paths != null) tmpPaths = new int[pathsF.length + paths.length][];
					
					for(int j=0; j<directDistanceF.length; j++) tmpDir[j] = directDistanceF[j];
					for(int j=0; j<shortestDistanceF.length; j++) tmpShort[j] = shortestDistanceF[j];
					for(int j=0; j<minDistanceF.length; j++) tmpMin[j] = minDistanceF[j];
					for(int j=0; j<maxDistanceF.length; j++) tmpMax[j] = maxDistanceF[j];
					
					if(keepPaths && paths != null)
						for(int j=0; j<pathsF.length; j++) tmpPaths[j] = pathsF[j];

					for(int j=0; j<directDistance.length; j++) tmpDir[j+directDistanceF.length] = directDistance[j];
					for(int j=0; j<shortestDistance.length; j++) tmpShort[j+shortestDistanceF.length] = shortestDistance[j];
					for(int j=0; j<minDistance.length; j++) tmpMin[j+minDistanceF.length] = minDistance[j];
					for(int j=0; j<maxDistance.length; j++) tmpMax[j+maxDistanceF.length] = maxDistance[j];
				
					if(keepPaths && paths != null)
						for(int j=0; j<paths.length; j++) tmpPaths[j+pathsF.length] = paths[j];
					
					directDistanceF = tmpDir;
					shortestDistanceF = tmpShort;
					minDistanceF = tmpMin;
					maxDistanceF = tmpMax;
					if(keepPaths && paths != null) pathsF = tmpPaths;
				}
			}
		}
		
		// calculation of overall values for current shortest paths
		double meanTor = 0;
		double meanConstr = 0;
		int nConf = 0;
		int nNConf = 0;
		
		// If no slice yielded data, the same empty result as a single empty slice is returned.
		if(directDistanceF == null && shortestDistanceF == null) return new Object[]{null, null, null, null, new int[]{0, 0}, new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN}, null};
			
		// calculate mean tortuosities for the calculated shortest paths, ignore non-connected paths
		for(int j=0; j<directDistanceF.length; j++)
			if(!Double.isNaN(shortestDistanceF[j])) {
				nConf++;
				meanTor += (shortestDistanceF[j]/directDistanceF[j]);
				if(minDistanceF != null && maxDistanceF != null) meanConstr += Math.pow(minDistanceF[j]/maxDistanceF[j],2);						
			} else nNConf++;
		
		// Statistics run over the pooled entries of all slices, not as an average of per-slice
		// values.
		meanTor = meanTor / nConf;
		if(minDistanceF != null && maxDistanceF != null) meanConstr = meanConstr / nConf;
		else meanConstr = Double.NaN;
				
		// calculate the standard deviations of the tortuosities
		double stdTor = 0;
		double stdConstr = 0;
		for(int j=0; j<directDistanceF.length; j++)
			if(!Double.isNaN(shortestDistanceF[j])) {
				stdTor += Math.pow((shortestDistanceF[j]/directDistanceF[j])-meanTor,2);
				if(minDistanceF != null && maxDistanceF != null) stdConstr += Math.pow(Math.pow(minDistanceF[j]/maxDistanceF[j], 2)-meanConstr,2);
			}
		
		// As in the per-face methods, more than two connected paths are needed for a deviation.
		if(nConf > 2) {
			stdTor = Math.sqrt(stdTor / (double)(nConf - 1));
			if(minDistanceF != null && maxDistanceF != null) stdConstr = Math.sqrt(stdConstr / (double)(nConf - 1));
			else stdConstr = Double.NaN;
		}
		else { 
			stdTor = Double.NaN;
			stdConstr = Double.NaN;
		}
		
		int count = directDistanceF.length;
		
		if(verbose) {
			// for the non-connected distances
			ps.println("# connected paths: "+nConf+" ("+100*(double)nConf/(double)count+" %), "+
			"# non-connected paths: "+nNConf+" ("+100*(double)nNConf/(double)count+" %)");

			// for the tortuosity mean value
			ps.println("tortuosity mean = "+meanTor+", std.dev. = "+stdTor);

			// for the constrictivity mean value
			ps.println("constrictivity mean = "+meanConstr+", std.dev. = "+stdConstr);
		}
				
		return new Object[]{directDistanceF, shortestDistanceF, minDistanceF, maxDistanceF, new int[] {nConf, nNConf}, new double[]{meanTor, stdTor, meanConstr, stdConstr}, pathsF};
		
	}	
	
	// *****************************************************************************************************
	/**
	 * Creates a pixel or voxel graph from the mask pixels within the thresholds and calculates the shortest paths
	 * between the given starting and ending points.
	 * @param nx Image width.
	 * @param ny Image height.
	 * @param nz Image depth.
	 * @param inMask The image.
	 * @param sx Image pixel width.
	 * @param sy Image pixel height.
	 * @param sz Image pixel depth.
	 * @param startPos The starting points (pixel or voxel indices).
	 * @param endPos The ending points (pixel or voxel indices).
	 * @param threshold The lower threshold.
	 * @param threshold2 The upper threshold.
	 * @param connectOnly Keep points that are not part of the mask, labelled -1?
	 * @param keepPaths Keep the vectors giving the shortest paths?
	 * @param calcInfo Calculate additional minimum / maximum distances, tortuosity and constrictivity?
	 * @param verbose Display comments?
	 * @return {double[][] directDistance, double[][] shortestDistance, int[][][] paths} and, if calcInfo is set, additionally
	 *  {double[][] minDistance, double[][] maxDistance, double[][] tortuosity, double[][] constrictivity}.
	 */
	public static Object[] shortestPath(int nx, int ny, int nz, int[][] inMask, double sx, double sy, double sz, int[] startPos, int[] endPos, int threshold, int threshold2, boolean connectOnly, boolean keepPaths, boolean calcInfo, boolean verbose) {
		// create EdgeWeightedDigraph
		Object[] og = createEdgeWeightedDigraph(nx, ny, nz, inMask, sx, sy, sz, threshold, threshold2, verbose);
		// Graph vertex numbers are indices into vertices, not pixel indices.
		EdgeWeightedDigraph g = (EdgeWeightedDigraph)og[0];
		int[] vertices = (int[])og[1];
		// identify mask pixels and voxels with given starting and ending points
		int[] start = identifyPoints(startPos, vertices, connectOnly);
		int[] end = identifyPoints(endPos, vertices, connectOnly);
		// calculate shortest paths
		Object[] os = shortestPath(nx, ny, nz, g, sx, sy, sz, start, end, vertices, keepPaths, verbose && !calcInfo);
		
		if(calcInfo) {
			/* Perform Euclidean distance transformation to be able to calculate mean pore and constriction widths
			 * to work with xnEucDistTransDxyzF32, we need a boolean 2D array, unfortunately... */
			boolean[][] volume = new boolean[inMask.length][inMask[0].length];
			for(int i=0;i<nz;i++)
					for(int j=0;j<nx*ny;j++) {
						if(threshold <= inMask[i][j] && inMask[i][j] <= threshold2) volume[i][j] = true;
						else volume[i][j] = false;
					}
			float[][] distMap = xnEucDistTransDxyzF32.calcDist(nx, ny, nz, sx, sy, sz, volume);			
			int[][][] pixel = (int[][][])os[2];
			// The tables are sized by the points after mapping, matching the path table.
			double[][] minDistance = new double[start.length][end.length];
			double[][] maxDistance = new double[start.length][end.length];
			for(int i=0; i<start.length; i++)
				for(int j=0; j<end.length; j++) {
					minDistance[i][j] = Double.NaN;
					maxDistance[i][j] = Double.NaN;
					
					// Pairs without a stored path keep NaN for both min and max.
					if(pixel != null && pixel[i][j] != null) {
						minDistance[i][j] = Float.MAX_VALUE;
						maxDistance[i][j] = -Float.MAX_VALUE;
						for(int k=0;k<pixel[i][j].length;k++) {
							// y is the slice and x the position within it, matching distMap's
							// layout.
							int y = pixel[i][j][k] / (nx*ny);
							int x = pixel[i][j][k] % (nx*ny);
							minDistance[i][j] = distMap[y][x] < minDistance[i][j] ? distMap[y][x] : minDistance[i][j] ;
							maxDistance[i][j] = distMap[y][x] > maxDistance[i][j] ? distMap[y][x] : maxDistance[i][j];							
						}
					}
				}
			
			double[][] directDistance = (double[][])os[0];
			double[][] shortestDistance = (double[][])os[1];
			double[][] tortuosity = new double[start.length][end.length];
			double[][] constrictivity = new double[start.length][end.length];
			// for the mean tortuosity
			for(int i=0; i<start.length; i++)
				for(int j=0; j<end.length; j++)
					if(!Double.isNaN(shortestDistance[i][j])) {
						tortuosity[i][j] = (shortestDistance[i][j]/directDistance[i][j]);
						// Constrictivity is (min/max)^2 of the distance map along the path, e.g.
						// (1.5/3)^2 = 0.25.
						constrictivity[i][j] = Math.pow((minDistance[i][j]/maxDistance[i][j]),2);
						if(verbose) {
							// The vertex index is split into coordinates: x = idx%nx, y =
							// (idx%(nx*ny))/nx, z = idx/(nx*ny); e.g. 123 with nx = ny = 10 gives
							// (3,2,1).
							int x1 = vertices[start[i]] % nx;
							int y1 = (vertices[start[i]] % (nx*ny)) / nx;
							int z1 = vertices[start[i]] / (nx*ny);
							int x2 = vertices[end[j]] % nx;
							int y2 = (vertices[end[j]] % (nx*ny)) / nx;
							int z2 = vertices[end[j]] / (nx*ny);
							if(nz == 1)	ps.printf("path from (%d,%d) to (%d,%d): direct %.2f, shortest %.2f, tortuosity %.4f, constrictivity %.8f\n",
											x1, y1, x2, y2, directDistance[i][j], shortestDistance[i][j], tortuosity[i][j], constrictivity[i][j]);
							else ps.printf("path from (%d,%d,%d) to (%d,%d,%d): direct %.2f, shortest %.2f, tortuosity %.4f, constrictivity %.8f\n",
											x1, y1, z1, x2, y2, z2, directDistance[i][j], shortestDistance[i][j], tortuosity[i][j], constrictivity[i][j]);
						}       					
					} else {
						tortuosity[i][j] = Double.NaN;
						constrictivity[i][j] = Double.NaN;
					}
						
			// The first three entries are passed through unchanged; calcInfo appends four more.
			return new Object[]{ os[0], os[1], os[2], minDistance, maxDistance, tortuosity, constrictivity };			
		}
		else return os;	
	}
	
	
    // **********************************************************************************************************************
	/**
	 * Creates a pixel or voxel graph from a boolean mask and calculates the shortest paths
	 * between the given starting and ending points.
	 * @param nx Image width.
	 * @param ny Image height.
	 * @param nz Image depth.
	 * @param inMask The mask.
	 * @param sx Image pixel width.
	 * @param sy Image pixel height.
	 * @param sz Image pixel depth.
	 * @param startPos The starting points (pixel or voxel indices).
	 * @param endPos The ending points (pixel or voxel indices).
	 * @param connectOnly Keep points that are not part of the mask, labelled -1?
	 * @param keepPaths Keep the vectors giving the shortest paths?
	 * @param calcInfo Calculate additional minimum / maximum distances, tortuosity and constrictivity?
	 * @param verbose Display comments?
	 * @return {double[][] directDistance, double[][] shortestDistance, int[][][] paths} and, if calcInfo is set, additionally
	 *  {double[][] minDistance, double[][] maxDistance, double[][] tortuosity, double[][] constrictivity}.
	*/	
	public static Object[] shortestPath(int nx, int ny, int nz, boolean[][] inMask, double sx, double sy, double sz, int[] startPos, int[] endPos, boolean connectOnly, boolean keepPaths, boolean calcInfo, boolean verbose) {
		// create EdgeWeightedDigraph
		Object[] og = createEdgeWeightedDigraph(nx, ny, nz, inMask, sx, sy, sz, verbose);
		EdgeWeightedDigraph g = (EdgeWeightedDigraph)og[0];
		int[] vertices = (int[])og[1];
		// identify mask pixels and voxels with given starting and ending points
		int[] start = identifyPoints(startPos, vertices, connectOnly);
		int[] end = identifyPoints(endPos, vertices, connectOnly);
		// calculate shortest paths
		Object[] os = shortestPath(nx, ny, nz, g, sx, sy, sz, start, end, vertices, keepPaths, verbose && !calcInfo);
		
		if(calcInfo) {
			// The boolean mask is used as is for the distance transform.
			float[][] distMap = xnEucDistTransDxyzF32.calcDist(nx, ny, nz, sx, sy, sz, inMask);			
			int[][][] pixel = (int[][][])os[2];
			double[][] minDistance = new double[startPos.length][endPos.length];
			double[][] maxDistance = new double[startPos.length][endPos.length];
			for(int i=0; i<startPos.length; i++)
				for(int j=0; j<endPos.length; j++) {
					minDistance[i][j] = Double.NaN;
					maxDistance[i][j] = Double.NaN;
					
					// No stored path leaves min and max as NaN.
					if(pixel != null && pixel[i][j] != null) {
						minDistance[i][j] = Float.MAX_VALUE;
						maxDistance[i][j] = -Float.MAX_VALUE;
						for(int k=0;k<pixel[i][j].length;k++) {
							int y = pixel[i][j][k] / (nx*ny);
							int x = pixel[i][j][k] % (nx*ny);
							minDistance[i][j] = distMap[y][x] < minDistance[i][j] ? distMap[y][x] : minDistance[i][j] ;
							maxDistance[i][j] = distMap[y][x] > maxDistance[i][j] ? distMap[y][x] : maxDistance[i][j];							
						}
					}
				}
			
			double[][] directDistance = (double[][])os[0];
			double[][] shortestDistance = (double[][])os[1];
			double[][] tortuosity = new double[startPos.length][endPos.length];
			double[][] constrictivity = new double[startPos.length][endPos.length];
			// for the mean tortuosity
			for(int i=0; i<start.length; i++)
				for(int j=0; j<end.length; j++)
					if(!Double.isNaN(shortestDistance[i][j])) {
						tortuosity[i][j] = (shortestDistance[i][j]/directDistance[i][j]);
						constrictivity[i][j] = Math.pow((minDistance[i][j]/maxDistance[i][j]),2);
						if(verbose) {
							int x1 = vertices[start[i]] % nx;
							int y1 = (vertices[start[i]] % (nx*ny)) / nx;
							int z1 = vertices[start[i]] / (nx*ny);
							int x2 = vertices[end[j]] % nx;
							int y2 = (vertices[end[j]] % (nx*ny)) / nx;
							int z2 = vertices[end[j]] / (nx*ny);
							if(nz == 1)	ps.printf("path from (%d,%d) to (%d,%d): direct %.2f, shortest %.2f, tortuosity %.4f, constrictivity %.8f\n",
											x1, y1, x2, y2, directDistance[i][j], shortestDistance[i][j], tortuosity[i][j], constrictivity[i][j]);
							else ps.printf("path from (%d,%d,%d) to (%d,%d,%d): direct %.2f, shortest %.2f, tortuosity %.4f, constrictivity %.8f\n",
											x1, y1, z1, x2, y2, z2, directDistance[i][j], shortestDistance[i][j], tortuosity[i][j], constrictivity[i][j]);
						}       					
					} else {
						tortuosity[i][j] = Double.NaN;
						constrictivity[i][j] = Double.NaN;
					}
						
			return new Object[]{ os[0], os[1], os[2], minDistance, maxDistance, tortuosity, constrictivity };			
		}
		else return os;	
	}
	
	
    // ***************************************************************************************************
	/** Creates an EdgeWeightedDigraph from a pixel or voxel image.
	 * Pixels or voxels of inMask with values between threshold and threshold2 become vertices.
	 * Each vertex is connected to its 8 (2D) or 26 (3D) neighbours within the mask; the edge weights are
	 * the distances scaled by the pixel or voxel size.
	 * @param nx Image width.
	 * @param ny Image height.
	 * @param nz Image depth (1 for 2D).
	 * @param inMask The image source.
	 * @param sx Image pixel width.
	 * @param sy Image pixel height.
	 * @param sz Image pixel depth.
	 * @param threshold The lower threshold.
	 * @param threshold2 The value range from threshold to threshold2 pixels belong to graph / image.
	 * @param verbose Display comments?
	 * @return {EdgeWeightedDigraph g - An EdgeWeightedDigraph created from the inMask, 
	 * int[] vertices - pixel or voxel indices of the vertices of graph g}
	 */
	public static Object[] createEdgeWeightedDigraph(int nx, int ny, int nz, int[][] inMask, 
									   double sx, double sy, double sz, int threshold, int threshold2, boolean verbose) {
		int[] vertices;
		EdgeWeightedDigraph g;
		if(verbose) ps.println("create graph from pixel or voxel mask");
		// Sized for the worst case of every voxel in range, then trimmed to ng.
		int[] tmp = new int[nx*ny*nz];
		// search all mask pixels and voxels and store actual vertices
		int ng = 0;
		for(int iz = 0; iz < nz; iz++)
			for(int i = 0; i < nx*ny; i++)
				if(threshold <= inMask[iz][i] && inMask[iz][i] <= threshold2) {
					// Vertices are stored as linear indices i + iz*nx*ny, in ascending order.
					tmp[ng++] = i+iz*nx*ny;
				}
		int[] vert = new int[ng];	
		for(int i=0; i<ng; i++)	vert[i] = tmp[i];
		vertices = vert;
		// vertices coordinate info
		if(verbose) ps.println("number of vertices: "+vertices.length);
		// create helpful indexing array for vertices
		tmp = new int[nx*ny*nz];
		// The reverse map goes from linear index to vertex number, with -1 meaning no vertex, so
		// neighbour tests are one array lookup.
		for(int i=0;i<tmp.length;i++) tmp[i] = -1;
		// After this, tmp[vertices[i]] == i holds for every vertex.
		for(int i=0;i<vertices.length;i++) tmp[vertices[i]] = i;
		// set number of created vertices in newly created graph g
		g = new EdgeWeightedDigraph(vertices.length);
		// differentiate between 2D and 3D and implements different number of neighbours
		if(nz == 1) {
			// create arrays that contain neighbours' indexes and weighted edges
			Object[] os = createNeighbours(nx, ny, 1, 8, sx, sy, 1);
			// add edges
			int count = 0;	
			// x and y offsets
			int[] disX = (int[])os[0];
			int[] disY = (int[])os[1];
			// for indexing one-plane pixels
			int[] disO = (int[])os[3];			
			// weights
			double[] weight = (double[])os[5];
			// for all vertices
			for(int i=0; i<vertices.length; i++) {
				// which vertice is it?
				int ij = vertices[i];
				// coordinates of vertice in the big bitmap
				int xv = ij % nx;
				// In 2D the index has no slice part, so y is simply ij/nx.
				int yv = ij / nx;
				// for all possible neighbours
				for(int k=0; k<disO.length; k++) {
					// connect only neighbours inside the image that belong to the mask
					if(0 <= xv+disX[k] && xv+disX[k] < nx 
					&& 0 <= yv+disY[k] && yv+disY[k] < ny 
					&& tmp[ij + disO[k]] >= 0) {
							// Each neighbour pair is reached from both sides, so every link
							// appears as two directed edges with the same weight.
							g.addEdge(new DirectedEdge(i, tmp[ij + disO[k]], weight[k]));
							count++;
					}
				}
			}
			if(verbose) ps.println("number of edges: "+count);
		} else {
			// create arrays that contain neighbours' indexes and weighted edges
			Object[] os = createNeighbours(nx, ny, 1, 26, sx, sy, sz);
			// add edges			
			int count = 0;	
			int[] disX = (int[])os[0];
			int[] disY = (int[])os[1];
			int[] disZ = (int[])os[2];
			// for indexing voxels
			int[] disO = (int[])os[4];			
			// weights
			double[] weight = (double[])os[5];
			// for all vertices
			for(int i=0; i<vertices.length; i++) {
				// which vertice is it?
				int ij = vertices[i];
				// coordinates of vertice in the big bitmap
				int xv = ij % nx;
				// The slice part is removed before dividing by nx, e.g. 123 with nx = ny = 10
				// gives y = 2 and z = 1.
				int yv = (ij % (nx*ny)) / nx;
				int zv = ij / (nx*ny);
				for(int k=0; k<disO.length; k++) {
					// All three coordinates are checked before tmp is indexed, so no lookup runs
					// outside the volume.
					if(0 <= xv+disX[k] && xv+disX[k] < nx 
					&& 0 <= yv+disY[k] && yv+disY[k] < ny 
					&& 0 <= zv+disZ[k] && zv+disZ[k] < nz) {
						if(tmp[ij + disO[k]] >= 0) {
							g.addEdge(new DirectedEdge(i, tmp[ij + disO[k]], weight[k]));
							count++;
						}
					}
				}
			}
			if(verbose) ps.println("number of edges: "+count);
		}
		return new Object[]{g, vertices};
	}
	
	

    // **********************************************************************************************************************
	/** Creates an EdgeWeightedDigraph from a mask already stored in a 
	 * boolean[][] as described in createEdgeWeightedDigraph(...) above.
	 * Pixels or voxels set in inMask become vertices.
	 * @param nx Image width.
	 * @param ny Image height.
	 * @param nz Image depth (1 for 2D).
	 * @param inMask The mask.
	 * @param sx Image pixel width.
	 * @param sy Image pixel height.
	 * @param sz Image pixel depth.
	 * @param verbose Display comments?
	 * @return g - An EdgeWeightedDigraph created from the inMask, int[] vertices - pixel or voxel indices of the vertices of graph g.
	 */
	public static Object[] createEdgeWeightedDigraph(int nx, int ny, int nz, boolean[][] inMask, 
									   double sx, double sy, double sz, boolean verbose) {
		int[] vertices;
		EdgeWeightedDigraph g;
		if(verbose) ps.println("create graph from pixel or voxel mask");
		// Sized for every voxel being set, then trimmed to ng.
		int[] tmp = new int[nx*ny*nz];
		// search all mask pixels and voxels and store actual vertices
		int ng = 0;
		for(int iz = 0; iz < nz; iz++)
			for(int i = 0; i < nx*ny; i++)
				if(inMask[iz][i]) {
					tmp[ng++] = i+iz*nx*ny;
				}
		int[] vert = new int[ng];	
		for(int i=0; i<ng; i++)	vert[i] = tmp[i];
		vertices = vert;
		// vertices coordinate info
		if(verbose) ps.println("number of vertices: "+vertices.length);
		// create helpful indexing array for vertices
		tmp = new int[nx*ny*nz];
		for(int i=0;i<tmp.length;i++) tmp[i] = -1;
		// Reverse lookup from linear index to vertex number; -1 for non-mask voxels.
		for(int i=0;i<vertices.length;i++) tmp[vertices[i]] = i;
		// set number of created vertices in newly created graph g
		g = new EdgeWeightedDigraph(vertices.length);
		// differentiate between 2D and 3D and implements different number of neighbours
		if(nz == 1) {
			// create arrays that contain neighbours' indexes and weighted edges
			Object[] os = createNeighbours(nx, ny, 1, 8, sx, sy, 1);
			// add edges
			int count = 0;	
			// x and y offsets
			int[] disX = (int[])os[0];
			int[] disY = (int[])os[1];
			// for indexing one-plane pixels
			int[] disO = (int[])os[3];			
			// weights
			double[] weight = (double[])os[5];
			// for all vertices
			for(int i=0; i<vertices.length; i++) {
				// which vertice is it?
				int ij = vertices[i];
				// coordinates of vertice in the big bitmap
				int xv = ij % nx;
				int yv = ij / nx;
				// for all possible neighbours
				for(int k=0; k<disO.length; k++) {
					// connect only neighbours inside the image that belong to the mask
					if(0 <= xv+disX[k] && xv+disX[k] < nx 
					&& 0 <= yv+disY[k] && yv+disY[k] < ny 
					&& tmp[ij + disO[k]] >= 0) {
							g.addEdge(new DirectedEdge(i, tmp[ij + disO[k]], weight[k]));
							count++;
					}
				}
			}
			if(verbose) ps.println("number of edges: "+count);
		} else {
			// create arrays that contain neighbours' indexes and weighted edges
			Object[] os = createNeighbours(nx, ny, 1, 26, sx, sy, sz);
			// add edges			
			int count = 0;	
			int[] disX = (int[])os[0];
			int[] disY = (int[])os[1];
			int[] disZ = (int[])os[2];
			// for indexing voxels
			int[] disO = (int[])os[4];			
			// weights
			double[] weight = (double[])os[5];
			// for all vertices
			for(int i=0; i<vertices.length; i++) {
				// which vertice is it?
				int ij = vertices[i];
				// coordinates of vertice in the big bitmap
				int xv = ij % nx;
				int yv = (ij % (nx*ny)) / nx;
				int zv = ij / (nx*ny);
				for(int k=0; k<disO.length; k++) {
					// A neighbour must lie inside the volume on all three axes before tmp is read.
					if(0 <= xv+disX[k] && xv+disX[k] < nx 
					&& 0 <= yv+disY[k] && yv+disY[k] < ny 
					&& 0 <= zv+disZ[k] && zv+disZ[k] < nz) {
						if(tmp[ij + disO[k]] >= 0) {
							g.addEdge(new DirectedEdge(i, tmp[ij + disO[k]], weight[k]));
							count++;
						}
					}
				}
			}
			if(verbose) ps.println("number of edges: "+count);
		}
		return new Object[]{g, vertices};
	}
	
	
	
    // **********************************************************************************************
	/**
	 * Calculates the direct and the shortest distances between the given starting and ending vertices.
	 * The direct distances are Euclidean distances scaled by the pixel and voxel size.
	 * @param nx Image width.
	 * @param ny Image height.
	 * @param nz Image depth.
	 * @param g The pixel or voxel graph of the image.
	 * @param sx Image pixel width.
	 * @param sy Image pixel height.
	 * @param sz Image pixel depth.
	 * @param startPos The starting vertices for shortest path calculations, -1 for invalid ones.
	 * @param endPos The ending vertices for shortest path calculations, -1 for invalid ones.
	 * @param vertices - The pixel or voxel indices of the vertices.
	 * @param keepPaths Keep the vectors giving the shortest paths?
	 * @param verbose Display comments?
	 * @return Object[]{ double[][] directDistance, double[][] shortestDistance, int[][][] pixel };
	 */
	public static Object[] shortestPath(int nx, int ny, int nz, EdgeWeightedDigraph g, double sx, double sy, double sz, int[] startPos, int[] endPos, int[] vertices, boolean keepPaths, boolean verbose) {
		// Every pair starts as NaN, so pairs with a -1 point or no path stay NaN in both tables.
		double[][] directDistance = new double[startPos.length][endPos.length];
		double[][] shortestDistance = new double[startPos.length][endPos.length];
		for(int i=0;i<directDistance.length;i++)
			for(int j=0;j<directDistance[i].length;j++) directDistance[i][j] = Double.NaN;
		for(int i=0;i<shortestDistance.length;i++)
			for(int j=0;j<shortestDistance[i].length;j++) shortestDistance[i][j] = Double.NaN;
		int[][][] pixel  = null;
		// With an empty side there are no paths to collect, so the path table is not allocated.
		if(startPos.length == 0 || endPos.length == 0) keepPaths = false;
		if(keepPaths) pixel = new int[startPos.length][endPos.length][];
		for(int i=0; i<startPos.length; i++) {
			// invalid starting points are labeled -1
			if(startPos[i] >= 0) { 
				// find shortest paths
				DijkstraSP sp = new DijkstraSP(g, startPos[i]);
				for(int j=0; j<endPos.length; j++) {
					// invalid ending points are labeled -1
					if(endPos[j] >= 0) {
						int x1 = vertices[startPos[i]] % nx;
						int y1 = (vertices[startPos[i]] % (nx*ny)) / nx;
						int z1 = vertices[startPos[i]] / (nx*ny);
						int x2 = vertices[endPos[j]] % nx;
						int y2 = (vertices[endPos[j]] % (nx*ny)) / nx;
						int z2 = vertices[endPos[j]] / (nx*ny);
						// The direct distance is Euclidean in physical units, e.g. dx = 3, dy = 4,
						// sx = sy = 1 gives 5.
						directDistance[i][j] = Math.sqrt(Math.pow(sx*(x1-x2),2) + Math.pow(sy*(y1-y2),2) + Math.pow(sz*(z1-z2),2));
						if(sp.hasPathTo(endPos[j])) {
							// distTo sums the edge weights, which are already scaled by the pixel
							// sizes, so it is comparable with the direct distance.
							shortestDistance[i][j] = sp.distTo(endPos[j]);
							if(verbose) ps.printf("path from (%d,%d,%d) to (%d,%d,%d): direct %.2f, shortest %.2f\n",
									x1, y1, z1, x2, y2, z2, directDistance[i][j], shortestDistance[i][j]);       					
						} else {
							shortestDistance[i][j] = Double.NaN;							
							if(verbose) ps.printf("path from (%d,%d,%d) to (%d,%d,%d): direct %.2f, no path\n",
									x1, y1, z1, x2, y2, z2, directDistance[i][j]);
						}
						if(keepPaths) {
							// The buffer holds one entry per graph vertex and is trimmed to the
							// real path length below.
							pixel[i][j] = new int[vertices.length];
							Iterable<DirectedEdge> b = sp.pathTo(endPos[j]);
							// A null path means the end is not reachable, and that entry becomes
							// null.
							if(b != null) {
								int k = 0;
								for (DirectedEdge e : b) {
									// Each edge contributes its from-vertex; the end vertex is
									// appended after the loop, so a path of n edges yields n+1
									// pixel or voxel indices.
									pixel[i][j][k++] = vertices[e.from()];
								}
								pixel[i][j][k++] = vertices[endPos[j]];
								int[] tmp = new int[k];
								for(int kk=0; kk<k; kk++) tmp[kk] = pixel[i][j][kk];
								pixel[i][j] = tmp;
							} else pixel[i][j] = null;
						}
					}
				}
			}
		}
		return new Object[]{directDistance, shortestDistance, pixel};
	}
	
    // *********************************************************************************************************************
	/** Maps pixel or voxel indices to the vertex numbers of the graph.
	 * @param startPos The pixel or voxel indices of the points.
	 * @param vertices The pixel or voxel indices of the graph vertices.
	 * @param idNonConf Keep points without a matching vertex, labelled -1?  Otherwise only the matched points are returned.
	 * @return int[] start - vertex numbers of the points, or -1 where no correspondence in vertices was found.
	 */
	public static int[] identifyPoints(int[] startPos, int[] vertices, boolean idNonConf) {
		// Every point starts as -1 and keeps it if no vertex has its index.
		int[] start = new int[startPos.length];
		// label invalid starting points by -1
		for(int i=0; i<start.length; i++) start[i] = -1;
		// search the vertex of each point
		for(int j=0; j<vertices.length; j++) {
			// check all points
			for(int i=0; i<start.length; i++) if(vertices[j] == startPos[i]) start[i] = j;
		}
		// With idNonConf the output lines up one-to-one with the input, -1s included.
		if(idNonConf) return start;
		else {
			// keep only the valid points
			int count = 0;
			for(int i=0; i<start.length; i++) {
				if(start[i] >= 0) count ++;
			}
			// Otherwise only matched points are kept, in input order, and the output can be
			// shorter.
			int[] tmp = new int[count];
			count = 0;  
			for(int i=0; i<start.length; i++) {
				if(start[i] >= 0) tmp[count++] = start[i];
			}
			start = tmp;
		}
		return start;
	}
	
    // *************************************************************************************************************************
	/** Finds the mask pixels and voxels on the selected face within the given thresholds.
	 * @param mx Pixel width of the image.
	 * @param my Pixel height of the image.
	 * @param mz Pixel depth of the image.
	 * @param mask The image mask.
	 * @param faceID The starting or ending face.
	 * @param grid Grid distance, e.g. a value of 2 takes only every second pixel or voxel of the face.
	 * @param lowThres The lower threshold value.
	 * @param highThres The upper threshold value.
	 * @param idNonConf Keep face points outside the thresholds, labelled -1?  Otherwise only the points within the thresholds are returned.
	 * @return Pixel / voxel indices of the face points with values between lowThres and highThres,
	 *  face notation is according to main: 
	 *  0 - edge in x-direction at upper y
	 *  1 - edge in y-direction at upper x
	 *  2 - edge in x-direction at lower y
	 *  3 - edge in y-direction at lower x
	 *
	 *  In 3D:
	 *  0 - face in xy-plane at lower z
	 *  1 - face in xz-plane at upper y
	 *  2 - face in yz-plane at lower x
	 *  3 - face in xy-plane at upper z
	 *  4 - face in xz-plane at lower y
	 *  5 - face in yz-plane at upper x
	 */
	public static int[] facePoints(int mx, int my, int mz, int[][] mask, int faceID, int grid, int lowThres, int highThres, boolean idNonConf) {
		int counter = 0;
		int[] point = null;
		
		if(mz == 1) {		// 2D Measurements
			switch(faceID) {
				case 0: {						// edge in x-direction at upper y
					// Sized for grid = 1; a larger grid fills fewer entries and the array is
					// trimmed at the end.
					point = new int[mx];			
					if(!idNonConf)
						for(int x=0;x<mx;x+=grid) {
							// Code 0 reads row 0 of the slice, i.e. the indices x + 0*mx.
							if(lowThres <= mask[0][x] && mask[0][x] <= highThres) point[counter++] = x;
						}
					else
						for(int x=0;x<mx;x+=grid) {
							// With idNonConf every grid position gets an entry, -1 outside the
							// thresholds, so positions on opposite faces line up.
							if(lowThres <= mask[0][x] && mask[0][x] <= highThres) point[counter] = x;
							else point[counter] = -1;
							counter++;
						}
					break;				
				}
				case 1: {						// edge in y-direction at upper x
					point = new int[my];			
					if(!idNonConf)
						for(int y=0;y<my;y+=grid) {
							// The last column: x = mx-1, e.g. mx = 10 and y = 2 give 29.
							int off = mx-1 + y*mx;
							if(lowThres <= mask[0][off] && mask[0][off] <= highThres) point[counter++] = off;
						}
					else
						for(int y=0;y<my;y+=grid) {
							int off = mx-1 + y*mx;
							if(lowThres <= mask[0][off] && mask[0][off] <= highThres) point[counter] = off;
							else point[counter] = -1;
							counter++;
						}
					break;
				}
				case 2: {						// edge in x-direction at lower y
					point = new int[mx];			
					if(!idNonConf)
						for(int x=0;x<mx;x+=grid) {
							// The last row: e.g. mx = 10, my = 5, x = 3 give 3 + 4*10 = 43.
							int off = x + (my-1)*mx;
							if(lowThres <= mask[0][off] && mask[0][off] <= highThres) point[counter++] = off;
						}
					else
						for(int x=0;x<mx;x+=grid) {
							int off = x + (my-1)*mx;
							if(lowThres <= mask[0][off] && mask[0][off] <= highThres) point[counter] = off;
							else point[counter] = -1;
							counter++;
						}
					break;
				}
				case 3: {						// edge in y-direction at lower x
					point = new int[my];			
					if(!idNonConf)
						for(int y=0;y<my;y+=grid) {
							// The first column: index y*mx.
							int off = y*mx;
							if(lowThres <= mask[0][off] && mask[0][off] <= highThres) point[counter++] = off;	
						}
					else
						for(int y=0;y<my;y+=grid) {
							int off = y*mx;
							if(lowThres <= mask[0][off] && mask[0][off] <= highThres) point[counter] = off;
							else point[counter] = -1;
							counter++;
						}
					break;
				}		
			}
		} else {					// 3D Measurements
			switch(faceID) {
				case 0: {						// plane in xy-direction at lower z
					// The grid is applied on both axes, so grid 2 keeps about a quarter of the
					// face.
					point = new int[mx*my];
					if(!idNonConf) {
						for(int y=0;y<my;y+=grid)
							for(int x=0;x<mx;x+=grid)
								if(lowThres <= mask[0][x+y*mx] && mask[0][x+y*mx] <= highThres) point[counter++] = x+y*mx; 
					} else {
						for(int y=0;y<my;y+=grid)
							for(int x=0;x<mx;x+=grid) {
								if(lowThres <= mask[0][x+y*mx] && mask[0][x+y*mx] <= highThres) point[counter] = x+y*mx;
								else point[counter] = -1;
								counter++;
							}
					}
					break;
				}
				case 1: {						// plane in xz-direction at upper y
					point = new int[mx*mz];			
					if(!idNonConf)
						for(int z=0;z<mz;z+=grid)
							for(int x=0;x<mx;x+=grid) {
								// off is the in-plane index of row my-1; adding z*mx*my makes it a
								// volume index.
								int off = x + (my-1)*mx;
								if(lowThres <= mask[z][off] && mask[z][off] <= highThres) point[counter++] = off+z*mx*my;
							}
					else
						for(int z=0;z<mz;z+=grid)
							for(int x=0;x<mx;x+=grid) {
								int off = x + (my-1)*mx;
								if(lowThres <= mask[z][off] && mask[z][off] <= highThres) point[counter] = off+z*mx*my;
								else point[counter] = -1;
								counter++;
							}
					break;
				}
				case 2: {						// plane in yz-direction at lower x
					point = new int[my*mz];			
					if(!idNonConf) {
						for(int z=0;z<mz;z+=grid)
							for(int y=0;y<my;y+=grid) 
								if(lowThres <= mask[z][y*mx] && mask[z][y*mx] <= highThres) point[counter++] = y*mx+z*mx*my;
					} else {
						for(int z=0;z<mz;z+=grid)
							for(int y=0;y<my;y+=grid) {
								if(lowThres <= mask[z][y*mx] && mask[z][y*mx] <= highThres) point[counter] = y*mx+z*mx*my;
								else point[counter] = -1;
								counter++;
							}
					}
					break;
				}
				case 3: {						// plane in xy-direction at upper z
					point = new int[mx*my];			
					if(!idNonConf)
						for(int y=0;y<my;y+=grid)
							for(int x=0;x<mx;x+=grid) {
								int off = x + y*mx + (mz-1)*mx*my;
								// off is the volume index in the last slice; subtracting
								// (mz-1)*mx*my recovers the in-plane position for the mask lookup.
								if(lowThres <= mask[mz-1][off-(mz-1)*mx*my] && mask[mz-1][off-(mz-1)*mx*my] <= highThres) point[counter++] = off;
							} 
					else
						for(int y=0;y<my;y+=grid)
							for(int x=0;x<mx;x+=grid) {
								int off = x + y*mx + (mz-1)*mx*my;
								if(lowThres <= mask[mz-1][off-(mz-1)*mx*my] && mask[mz-1][off-(mz-1)*mx*my] <= highThres) point[counter] = off;
								else point[counter] = -1; 
								counter++;
							}
					break;
				}
				case 4: {						// plane in xz-direction at lower y
					point = new int[mx*mz];			
					if(!idNonConf) {
						for(int z=0;z<mz;z+=grid)
							for(int x=0;x<mx;x+=grid)
								if(lowThres <= mask[z][x] && mask[z][x] <= highThres) point[counter++] = x+z*mx*my;
					} else {
						for(int z=0;z<mz;z+=grid)
							for(int x=0;x<mx;x+=grid) {
								if(lowThres <= mask[z][x] && mask[z][x] <= highThres) point[counter] = x+z*mx*my;
								else point[counter] = -1;
								counter++;
							}
					}
					break;
				}
				case 5: {						// plane in yz-direction at upper x
					point = new int[my*mz];			
					if(!idNonConf)
						for(int z=0;z<mz;z+=grid)
							for(int y=0;y<my;y+=grid) {
								// The last column of slice z: mx-1 + y*mx, then the slice offset.
								int off = mx-1 + y*mx;
								if(lowThres <= mask[z][off] && mask[z][off] <= highThres) point[counter++] = off+z*mx*my;
							}
					else
						for(int z=0;z<mz;z+=grid)
							for(int y=0;y<my;y+=grid) {
								int off = mx-1 + y*mx;
								if(lowThres <= mask[z][off] && mask[z][off] <= highThres) point[counter] = off+z*mx*my;
								else point[counter] = -1; 
								counter++;
							}
					break;
				}
			}
		}
		// The result is trimmed to the entries written; an unknown face code leaves point null
		// with counter 0 and yields an empty array.
		int[] tmp = new int[counter];
		for(int i=0; i<counter; i++) tmp[i] = point[i];
		return tmp;
	}
	
    // *********************************************************************************************************************
	/** Finds the mask pixels and voxels on the selected face of a boolean mask.
	 * @param mx Pixel width of the image.
	 * @param my Pixel height of the image.
	 * @param mz Pixel depth of the image.
	 * @param mask The image mask.
	 * @param faceID The starting or ending face.
	 * @param grid Grid distance, e.g. a value of 2 takes only every second pixel or voxel of the face.
	 * @param idNonConf Keep face points outside the mask, labelled -1?  Otherwise only the mask points are returned.
	 * @return Pixel / voxel indices of the mask points on the face,
	 *  face notation is according to main: 
	 *  0 - edge in x-direction at upper y
	 *  1 - edge in y-direction at upper x
	 *  2 - edge in x-direction at lower y
	 *  3 - edge in y-direction at lower x
	 *
	 *  In 3D:
	 *  0 - face in xy-plane at lower z
	 *  1 - face in xz-plane at upper y
	 *  2 - face in yz-plane at lower x
	 *  3 - face in xy-plane at upper z
	 *  4 - face in xz-plane at lower y
	 *  5 - face in yz-plane at upper x
	 */
	public static int[] facePoints(int mx, int my, int mz, boolean[][] mask, int faceID, int grid, boolean idNonConf) {
		int counter = 0;
		int[] point = null;
		
		if(mz == 1) {		// 2D Measurements
			switch(faceID) {
				case 0: {						// edge in x-direction at upper y
					// Same layout and sizing rules as the thresholded variant, with set mask
					// entries in place of the threshold test.
					point = new int[mx];			
					if(!idNonConf)
						for(int x=0;x<mx;x+=grid) {
							if(mask[0][x]) point[counter++] = x;
						}
					else
						for(int x=0;x<mx;x+=grid) {
							// With idNonConf each grid position keeps its place, -1 where the mask
							// is not set.
							if(mask[0][x]) point[counter] = x;
							else point[counter] = -1;
							counter++;
						}
					break;				
				}
				case 1: {						// edge in y-direction at upper x
					point = new int[my];			
					if(!idNonConf)
						for(int y=0;y<my;y+=grid) {
							// The last column of the single slice.
							int off = mx-1 + y*mx;
							if(mask[0][off]) point[counter++] = off;
						}
					else
						for(int y=0;y<my;y+=grid) {
							int off = mx-1 + y*mx;
							if(mask[0][off]) point[counter] = off;
							else point[counter] = -1;
							counter++;
						}
					break;
				}
				case 2: {						// edge in x-direction at lower y
					point = new int[mx];			
					if(!idNonConf)
						for(int x=0;x<mx;x+=grid) {
							// The last row of the single slice.
							int off = x + (my-1)*mx;
							if(mask[0][off]) point[counter++] = off;
						}
					else
						for(int x=0;x<mx;x+=grid) {
							int off = x + (my-1)*mx;
							if(mask[0][off]) point[counter] = off;
							else point[counter] = -1;
							counter++;
						}
					break;
				}
				case 3: {						// edge in y-direction at lower x
					point = new int[my];			
					if(!idNonConf)
						for(int y=0;y<my;y+=grid) {
							int off = y*mx;
							if(mask[0][off]) point[counter++] = off;	
						}
					else
						for(int y=0;y<my;y+=grid) {
							int off = y*mx;
							if(mask[0][off]) point[counter] = off;
							else point[counter] = -1;
							counter++;
						}
					break;
				}		
			}
		} else {					// 3D Measurements
			switch(faceID) {
				case 0: {						// plane in xy-direction at lower z
					// Sized for grid = 1 and trimmed at the end.
					point = new int[mx*my];
					if(!idNonConf) {
						for(int y=0;y<my;y+=grid)
							for(int x=0;x<mx;x+=grid)
								if(mask[0][x+y*mx]) point[counter++] = x+y*mx; 
					} else {
						for(int y=0;y<my;y+=grid)
							for(int x=0;x<mx;x+=grid) {
								if(mask[0][x+y*mx]) point[counter] = x+y*mx;
								else point[counter] = -1;
								counter++;
							}
					}
					break;
				}
				case 1: {						// plane in xz-direction at upper y
					point = new int[mx*mz];			
					if(!idNonConf)
						for(int z=0;z<mz;z+=grid)
							for(int x=0;x<mx;x+=grid) {
								// Row my-1 of each slice, with the slice offset added.
								int off = x + (my-1)*mx;
								if(mask[z][off]) point[counter++] = off+z*mx*my;
							}
					else
						for(int z=0;z<mz;z+=grid)
							for(int x=0;x<mx;x+=grid) {
								int off = x + (my-1)*mx;
								if(mask[z][off]) point[counter] = off+z*mx*my;
								else point[counter] = -1;
								counter++;
							}
					break;
				}
				case 2: {						// plane in yz-direction at lower x
					point = new int[my*mz];			
					if(!idNonConf) {
						for(int z=0;z<mz;z+=grid)
							for(int y=0;y<my;y+=grid) 
								if(mask[z][y*mx])point[counter++] = y*mx+z*mx*my;
					} else {
						for(int z=0;z<mz;z+=grid)
							for(int y=0;y<my;y+=grid) {
								if(mask[z][y*mx])point[counter] = y*mx+z*mx*my;
								else point[counter] = -1;
								counter++;
							}
					}
					break;
				}
				case 3: {						// plane in xy-direction at upper z
					point = new int[mx*my];			
					if(!idNonConf)
						for(int y=0;y<my;y+=grid)
							for(int x=0;x<mx;x+=grid) {
								// Volume index in the last slice; the subtraction gives the
								// in-plane position.
								int off = x + y*mx + (mz-1)*mx*my;
								if(mask[mz-1][off-(mz-1)*mx*my]) point[counter++] = off;
							} 
					else
						for(int y=0;y<my;y+=grid)
							for(int x=0;x<mx;x+=grid) {
								int off = x + y*mx + (mz-1)*mx*my;
								if(mask[mz-1][off-(mz-1)*mx*my]) point[counter] = off;
								else point[counter] = -1; 
								counter++;
							}
					break;
				}
				case 4: {						// plane in xz-direction at lower y
					point = new int[mx*mz];			
					if(!idNonConf) {
						for(int z=0;z<mz;z+=grid)
							for(int x=0;x<mx;x+=grid)
								if(mask[z][x]) point[counter++] = x+z*mx*my;
					} else {
						for(int z=0;z<mz;z+=grid)
							for(int x=0;x<mx;x+=grid) {
								if(mask[z][x]) point[counter] = x+z*mx*my;
								else point[counter] = -1;
								counter++;
							}
					}
					break;
				}
				case 5: {						// plane in yz-direction at upper x
					point = new int[my*mz];			
					if(!idNonConf)
						for(int z=0;z<mz;z+=grid)
							for(int y=0;y<my;y+=grid) {
								// Column mx-1 of each slice, with the slice offset added.
								int off = mx-1 + y*mx;
								if(mask[z][off]) point[counter++] = off+z*mx*my;
							}
					else
						for(int z=0;z<mz;z+=grid)
							for(int y=0;y<my;y+=grid) {
								int off = mx-1 + y*mx;
								if(mask[z][off]) point[counter] = off+z*mx*my;
								else point[counter] = -1; 
								counter++;
							}
					break;
				}
			}
		}
		
		// Trimmed to the entries written; an unknown face code gives an empty array.
		int[] tmp = new int[counter];
		for(int i=0; i<counter; i++) tmp[i] = point[i];
		return tmp;
	}
	
    // **********************************************************************************************************************
	/** Calculates relative coordinates of neighbouring pixels or voxels and their Cartesian distances, used as
	 * edge weights inside EdgeWeightedDigraph.
	 *  neighbours can be only 1 (center, returns null), 4 (at cross: N, E, S, W), 8 (also diagonal)
	 *  or 6 (at cross), 18 (also edges of cross), 26 (in cube) (last 3 used only for 3D images)
	 */
	private static Object[] createNeighbours(int mx, int my, int mz, int neighbours, double sx, double sy, double sz) {
		// nn stays -1 only for counts rejected by the branches below.
		int nn = -1;
		// delta x, y or z
		int[] x = null, y = null, z = null; 
		// delta offset for plane and image
		int[] off2 = null, off3 = null; 
		// edge lengths
		double[] lengths = null;
		// for 1 plane
		if(neighbours == 4 || neighbours == 8) {
			// Inside this branch neighbours is 4 or 8, so nn always equals neighbours here.
			if(neighbours==1 || neighbours==4 || neighbours==8) nn = neighbours; 
			// put x, y and offset coordinates into arrays x,y
			x = new int[nn]; y = new int[nn];
			// z and off3 remain null for the plane case; callers must read off2 (index 3).
			off2 = new int[nn];	lengths = new double[nn];			
			if(nn == 1) return null; 
			int count = 0;
			// Offsets are produced in the order j = -1..1 outer, i = -1..1 inner, with the centre
			// excluded.
			for(int j=-1;j<=1;j++)
				for(int i=-1;i<=1;i++) {
					// "4"
					if(Math.abs(i)+Math.abs(j) == 1) {
						x[count] = i; 
						y[count] = j; 
						// The weight is the scaled step length, e.g. sx = 1, sy = 2 give 2 for a
						// vertical step and sqrt(5) ≈ 2.236 for a diagonal one.
						lengths[count] = Math.sqrt(i*i*sx*sx + j*j*sy*sy);
						count += 1;
					}
					// also diagonal neighbours
					else if(Math.abs(i)+Math.abs(j) == 2 && nn==8) {
						x[count] = i; 
						y[count] = j; 
						lengths[count] = Math.sqrt(i*i*sx*sx + j*j*sy*sy);
						count += 1;
					}	
				}
			// transformation from image to array coordinates (2D plane)
			for(int i=0; i<off2.length; i++) off2[i] = x[i] + y[i]*mx;
		// for 3 planes
		} else if(neighbours == 1 || neighbours == 6 || neighbours == 18 || neighbours == 26) {
			// Here neighbours is 1, 6, 18 or 26, so nn equals it.
			if(neighbours==1 || neighbours==6 || neighbours==18 || neighbours==26) nn = neighbours; 
			// put x, y, z and offset coordinates into arrays x, y and z
			x = new int[nn]; y = new int[nn]; z = new int[nn]; 
			off3 = new int[nn];	lengths = new double[nn];			
			// Reaching this return requires neighbours == 1, which yields no offsets.
			if(nn == 1) return null; 
			int count = 0;
			for(int k=-1;k<=1;k++)
				for(int j=-1;j<=1;j++)
					for(int i=-1;i<=1;i++) {
						// The sum of absolute offsets selects faces (1), edges (2) and corners (3)
						// of the 3×3×3 cube, giving 6, 12 and 8 neighbours, or 26 in total.
						if(Math.abs(i)+Math.abs(j)+Math.abs(k) == 1) {
							x[count] = i; y[count] = j; z[count] = k; 
							lengths[count] = Math.sqrt(i*i*sx*sx + j*j*sy*sy + k*k*sz*sz);
							count += 1;
						}
						// also edge neighbours
						else if(Math.abs(i)+Math.abs(j)+Math.abs(k) == 2 && (neighbours == 18 || neighbours == 26)) {
							x[count] = i; y[count] = j; z[count] = k; 
							lengths[count] = Math.sqrt(i*i*sx*sx + j*j*sy*sy + k*k*sz*sz);
							count += 1;
						}
						// also neighbours in diagonals
						else if(Math.abs(i)+Math.abs(j)+Math.abs(k) == 3 && neighbours == 26) {
							x[count] = i; y[count] = j; z[count] = k; 
							// A corner step with unit sizes has length sqrt(3) ≈ 1.732.
							lengths[count] = Math.sqrt(i*i*sx*sx + j*j*sy*sy + k*k*sz*sz);
							count += 1;
						}	
					}
			// transformation from voxel to array coordinates (3D volume)
			for(int i=0; i<off3.length; i++) off3[i] = x[i] + y[i]*mx + z[i]*mx*my;
		} else {
			throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
		}
		// The layout is fixed, {x, y, z, off2, off3, lengths}, and callers index it by position.
		return new Object[] {x, y, z, off2, off3, lengths};
	}

}
