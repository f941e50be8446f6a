package xjava.topology;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;

import lombok.SneakyThrows;

import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.morph.xEucDistTrans;
import xjava.morph.xEucDistTransDxyz;
import xjava.morph.xEucDistTransDxyzF32;
import xjava.morph.xPalagyi;
import xjava.morph.xnPoreSizeDistribution;
import xjava.morph.xTilgIso3D;
import xjava.morph.xTilgPar3D;
import xjava.morph.xTilgSeq3D;
import xjava.morph.xnPalagyi;
import xjava.region.xRegGrow3D;
import xjava.region.xUnsplitShrink3D;
import xjava.region.xnSplitGrow3D;
import xjava.utilities.xArgs;
import xjava.utilities.xSkinVol;
import xjava.utilities.xStatistics;
import xjava.view3d.xView3D;

// public class xzNetwork
// Description: Calculates network statistics for a porous network or calculates
// its permeability.
// First a volume is read from a stack of images, thresholds are applied.
// A thinning of the pore structures is performed, a network with notes and
// branches is constructed. From this network, either some statistics are
// calculated, or the permeability determined, or both.<br>
// For the determination of the permeability, each single pore is interpreted
// as a resistance of an electricity network using Poiseulle's law R = c * l / r^4
// with c = 8 * eta / pi. For the calculation of the bulk resistance of
// this resistance network, commands for the program 'LTspice' for the analysis
// of electrical networks are generated.<br>
// <br>
// Example calls: <br>
// -------------- <br>
// 1.: <br>
// ---<br>
// > <br>
// > java xjava.topology.xzNetwork -o /data/Images/Zement/Cylinder1/3normBg -p 0.0025464790894703253723021402139602 -m 4 -w 0 128 -t 7 -n -c -s -v
// > <br>
// calculates the resistance network (-m 4) from a 3D volume (Cylinder1), using
// a Poiseuille constant of 0.002546...,  a pore threshold of [0, 128], the
// thinning method '7', provide the skeleton with the distance map values (-n),
// correction of the pore volume (-c), network simplification (-s), verbose (-v).<br>
// <br>
// 2.: <br>
// ---<br>
// > <br>
// > java xjava.topology.xzNetwork -o E:/Data/user/xjava/morph/Develop/xMskAA.txt -t 6 -n -c -v -s -m 0 <br>
// > <br>
// calculates the network statistics (see option -m 1) from a mask object.
public class xzNetwork
	{
	public String skelPath = null;
	public String fullPath = null;
	public String transFile = null;
	public int choice = 0;
	public int method = 0;
	public int lthres = 1, uthres = 255;
	public int doWhat = 0;
	public int simplify = 0;
	public int doDisp3D = 0;
	public int anzThreads = Runtime.getRuntime().availableProcessors();
	public double[] dxyz = null;
	public double[] cc = {0.2, 1.0e-3, 1.0e3, 9.81};
	public double minlen = Double.POSITIVE_INFINITY;
	public float skelSiz = -1.0f;
	public boolean doInvert   = false;
	public boolean doCorrPore = false;
	public boolean doDistMap  = false;
	public boolean doCyl      = false;
	public boolean doLog      = false;
	public boolean doImag     = false;
	public String outFil = null;
	/**
	 * These static paths are set only on Windows and Linux. On any other system they stay null.
	 */
	public static String OBJPAATH = null, IMAPAATH = null, objPaath = null;  // object path name to be read
	
	/**
	 * On Windows the paths are built by string concatenation, so HOME must end with a path
	 * separator for them to resolve.
	 */
	static
		{
		String osName = System.getProperty("os.name");
		String home = xEnv.getEnv("HOME");
		if (osName.startsWith("Windows"))
			{
			OBJPAATH = home + "xjava/morph/Develop/";
			IMAPAATH = home + "Bilder/CT_PorousAsphalt/Reko_tif/801/results/x/";
			}
		else
		if (osName.startsWith("Linux"))
			{
			OBJPAATH = "/data/user/xjava/morph/Develop/";
			IMAPAATH = "/data/Images/CT_PorousAsphalt/Reko_tif/801/results/x/";
			}
		}

	// For sorting objects it is necessary to implement the compareTo() method.
	// This method is called by Arrays.sort. compareTo orders the objects in
	// ascending order of their distance values.
	private static class xSort implements Comparable
		{
		private int dist;
		private int index;
		public xSort(int dist, int index)
			{
			this.dist  = dist;
			this.index = index;
			}
		public String toString()
			{
			return "" + (dist) + ",\t" + index;
			}
		/**
		 * The argument must be an xSort, otherwise the cast throws ClassCastException.
		 */
		public int compareTo(Object o)
			{
			xSort obj = (xSort) o;
			if (dist > obj.dist)
				return 1;
			else
			if (dist < obj.dist)
				return -1;
			else
				return 0;
			}
		}

	// Filters files in a directory. Only names ending with ext (".txt") are
	// accepted.
	private static class xFilenameFilter implements FilenameFilter
		{
		private String ext;
		public xFilenameFilter(String ext)
			{
			this.ext = ext;
			}
		/**
		 * The match is case sensitive, so a name ending in ".TXT" is rejected.
		 */
		public boolean accept(File dir, String name)
			{
			if (name.endsWith(ext))
				return true;
				
			return false;
			}
		}

	public static PrintStream ps = System.out;
	
	// Calculates network statistics for a porous network or calculate its
	// permeability. First a volume is read from a stack of images, thresholds
	// are applied. A thinning of the pore structures is performed, a network
	// with notes and branches is constructed. From this network, some statistics
	// are calculated.
	public static void main(String[] argv)
		{
		xzNetwork znetw = new xzNetwork();
			
		// With no arguments, "-u" is passed on to xArgs in place of the real call.
		if (argv.length == 0)
			argv = new String[] {"-u"};
			
		// xArgs returns one slot per put() entry, in the order the options are declared below. The
		// reading code below walks args with ii in that same order. Inserting, removing or
		// reordering an option therefore shifts every later index.
		Object[] args = xArgs.getArgs(argv, "xjava.topology.xzNetwork",
			"This program calculates network statistics and permeability of a porous network."
			+ "  It reads a volume from a stack of images, applies a thresholding operation to it,"
			+ " performs a thinning of the pore structures and constructs a network consisting of"
			+ " nodes and branches thereof.  From this network, either some statistics are"
			+ " calculated, or the permeability determined, or both.  For the determination of the"
			+ " permeability, each single pore is interpreted as a resistance of an electricity"
			+ " network using Poiseulle's law R = c * l / r^4 with c = 8 * eta / pi."
			+ "  For the calculation of the bulk resistance of this resistance network, commands for"
			+ " the program 'LTspice' for the analysis of electrical networks are generated."
			+ "Example calls: \n\n1.:\n---\n>\n"
			+ "> java xjava.topology.xzNetwork -o /data/Images/Zement/Cylinder1/3normBg"
			+ " -p 0.0025464790894703253723021402139602 -m 4 -w 0 128 -t 7 -n -c -s -v\n>\n"
			+ "calculates the resistance network (-m 4) from a 3D volume (Cylinder1), using a"
			+ " Poiseuille constant of 0.002546...,  a pore threshold of [0, 128], the thinning"
			+ " method '7', provide the skeleton with the distance map values (-n), correction of"
			+ " the pore volume (-c), network simplification (-s), verbose (-v).\n\n2.:\n---\n>\n"
			+ "> java xjava.topology.xzNetwork -o E:/Data/user/xjava/morph/Develop/xMskAA.txt"
			+ " -t 6 -n -c -v -s -m 0 \n>\n"
			+ "calculates the network statistics (see option -m 1) from a mask object.",
			new xArgs()
			.put("-o <object>", 's',
				"Object choice (0 - 33), image path name, or xNodeBranch file."
				+ "  (Default: " + objPaath + ", choice " + znetw.choice + ")")
			.put("-f < file>", 's',
				"Output file path for writing the skeleton in MicroVisu3D (.mv3d) or xNodeBranch format."
				+ "  (Default: " + znetw.outFil + ").")
			.put("-d <dx dy dz>", 'd',
				"Set voxel size in x, y, z."
				+ "  (Default: " + znetw.dxyz + ")", 3)
			.put("-w <lowThres,[upThres]>", 'i',
				"Lower (and, eventually, upper) threshold for pores."
				+ "  (Default: " + znetw.lthres + ", " + znetw.uthres + ")", 0)
			.put("-z", 'b',
				"Assume cylindrical samples and mask out external regions."
				+ "  (Default: " + znetw.doCyl + ")")
			.put("-j", 'b',
				"Invert mask after thresholding?" + "  (Default: " + znetw.doInvert + ")")
			.put("-m", 'i',
				"Mode (0 - 4).  Default mode: 0"
				+ "\n0: Calculate network statistics (number of nodes, number of branches, mean, minimum and maximum"
				+ " of length, radius and cross sectional area)"
				+ "\n 1: Print out data for all branches: length, radius, surface, volume"
				+ "\n 2: Split original pores into branches, get its surfaces and volumes and print statistics"
				+ "\n 3: Split original pores into branches, get its surfaces and volumes and print data for each"
				+ " branch"
				+ "\n 4: Create LTspice resistance network.  The output is a set of commands which can be used as"
				+ " input to the program LTspice for solving electrical networks."
				+ "  (Default: " + znetw.doWhat + ")")
			.put("-t [<thinning method>]", 's',
				"Thinning method (0 - 7).  Default method: 0"
				+ "\n0: xPalagyi"
				+ "\n1: xnPalagyi"
				+ "\n2: xTilgSeq3D"
				+ "\n3: xTilgIso3D"
				+ "\n4: xTilgPar3D"
				+ "\n5: xUnsplitShrink3D"
				+ "\n6: xPalagyi followed by xUnsplitShrink3D"
				+ "\n7: xnPalagyi followed by xUnsplitShrink3D"
				+ "  (Default: " + znetw.method + ")")
			.put("-tf  <transFile>", 's',
				"Transform file path.  (Default: '" + znetw.transFile + "')")
			.put("-n", 'b',
				"Originally, the cylinders which are defining the skeleton are defined with a radius of 1."
				+ "  With this option, the skeleton is provided with the distance map values of the original pore structure."
				+ "  (Default: " + znetw.doDistMap + ")")
			.put("-c", 'b',
				"Since the pore volume which is approximated by cylinders may not exactly match the pore volume which is"
				+ " originally given by the voxel volume, the cylinders are enlarged such that an exact match occurs."
				+ "  (Default: " + znetw.doCorrPore + ")")
			.put("-s [<degree>]", 's',
				"Simplify network (bit 0: replace chains of cones by one single cone, bit 1: skip shortcut branches,"
				+ " bit 2: eliminate nodes with one branch only and branches running into a dead lock."
				+ "  (Default: " + znetw.simplify + ", 1 if -s is specified without value)")
			.put("-sl <length>", 'd',
				"Minimal required length of a branch in order to be kept"
				+ " (when eliminating  branches running into a dead lock, see bit 2 of option -s)."
				+ "  (Default: " + znetw.minlen + ")")
			.put("-p  <hh eta rho gg>", 'd',
				"Constants hh (height of water column ), eta (dynamic viscosity), rho (specific density of fluid),"
				+ " gg (constant of gravitation)."
				+ "  (Default: '" + znetw.cc[0] + ", " + znetw.cc[1] + ", " + znetw.cc[2] + ", " + znetw.cc[3] + ", " + "')", 4)
			.put("-bs [<folder>]", 's',
				"Write out images from network with split and skeletonized branches."
				+ "  (Default: " + znetw.skelPath + ")")
			.put("-bf [<folder>]", 's',
				"Write out images from network with split full branches."
				+ "  (Default: " + znetw.fullPath + ")")
			.put("-v", 'b',
				"Verbose?" + "  (Default: " + znetw.doLog + ")")
			.put("-vi", 'b',
				"Show images?" + "  (Default: " + znetw.doImag + ")")
			.put("-vv [<degree>]", 'i',
				"Show 3D view of volume (0: no, 1: voxel volume, 2: cone approximation, 3: surface)"
				+ "  (Default: " + znetw.doDisp3D + ")", 0)
			.put("-vs <skelSiz>", 'd',
				"Skeleton size if 3D view with cone approximation is selected."
				+ "  (Default: " + znetw.skelSiz + ")")
		);

		//---------------------------------------------------------------------------------
		int ii = 0;

		// Object choice:
		if (args[ii++] != null)
			{
			String ss = (String) args[ii-1];
			try
				{
				// A numeric -o value selects the text file with that index in OBJPAATH.
				znetw.choice = Integer.parseInt(ss);
				objPaath = OBJPAATH;
				}
			catch (NumberFormatException e)
				{
				// A non-numeric -o value is taken as a path, unless it is blank or starts with
				// "-". In that case the image path IMAPAATH is used.
				znetw.choice = -1;
				if ((ss.trim().length() > 0) && (!ss.substring(0, 1).equals("-")))
					objPaath = ss;
				else
					objPaath = IMAPAATH;
				}
			}
		else
			{
			// Without -o the image path is used with choice -1.
			znetw.choice = -1;
			objPaath = IMAPAATH;
			}


		// Output skeleton file name:
		if (args[ii++] != null)
			znetw.outFil = (String) args[ii-1];

		// Voxel size:
		if (args[ii++] != null)
			znetw.dxyz = (double[]) args[ii-1];

		// Lower and (eventually) upper threshold:
		if (args[ii++] != null)
			{
			int[] iarr = (int[]) args[ii-1];
			// -w accepts one or two values. A missing upper value keeps the default uthres.
			if (iarr.length >= 1)
				znetw.lthres = iarr[0];
			if (iarr.length >= 2)
				znetw.uthres = iarr[1];
			}

		// Assume cylindrical sample and mask out all regions outside
		if (args[ii++] != null)
			znetw.doCyl = ((Boolean) args[ii-1]).booleanValue();

		// Invert mask:
		if (args[ii++] != null)
			znetw.doInvert = ((Boolean) args[ii-1]).booleanValue();

		// What to do:
		if (args[ii++] != null)
			znetw.doWhat = ((Integer) args[ii-1]).intValue();

		// Choose thinning method:
		if (args[ii++] != null)
			{
			String ss = (String) args[ii-1];
			if (ss.trim().length() > 0)
				{
				try
					{
					znetw.method = Integer.parseInt(ss);
					}
				catch (NumberFormatException e) {}
				}
			}

		// Transform file path:
		if (args[ii++] != null)
			znetw.transFile = (String) args[ii-1];

		// Provide skeleton cylinders with distance map values
		if (args[ii++] != null)
			znetw.doDistMap = ((Boolean) args[ii-1]).booleanValue();
			
		// Correct cylinders to ensure correct pore volume
		if (args[ii++] != null)
			znetw.doCorrPore = ((Boolean) args[ii-1]).booleanValue();

		// Simplify network?
		if (args[ii++] != null)
			{
			// "-s" given without a value enables bit 0 only, so the value is 1.
			znetw.simplify = 1;
			String ss = (String) args[ii-1];
			if (ss.trim().length() > 0)
				{
				try
					{
					znetw.simplify = Integer.parseInt(ss);
					}
				catch (NumberFormatException e) {}
				}
			}

		// Minimal required length of a branch
		if (args[ii++] != null)
			{
			znetw.minlen = ((Double) args[ii-1]).doubleValue();
			// simplify / 4 % 2 tests bit 2. Giving -sl forces bit 2 on, so that the minimal length
			// is actually used. For example, simplify 1 becomes 5, and simplify 5 stays 5.
			if (znetw.simplify / 4 % 2 == 0)
				znetw.simplify += 4;
			}

		// Constants hh, eta, rho, gg:
		if (args[ii++] != null)
			znetw.cc = (double[]) args[ii-1];

		// Write out images with split branches:
		if (args[ii++] != null)
			{
			String ss = (String) args[ii-1];
			// A value that is empty or starts with "-" is taken as an option rather than a folder,
			// so the current directory is used.
			if ((ss.trim().length() > 0) && (!ss.trim().startsWith("-")))
				znetw.skelPath = ss;
			else
				znetw.skelPath = "./";
			}

		// Write out images with split full branches:
		if (args[ii++] != null)
			{
			String ss = (String) args[ii-1];
			if ((ss.trim().length() > 0) && (!ss.trim().startsWith("-")))
				znetw.fullPath = ss;
			else
				znetw.fullPath = "./";
			}

		// Verbose?
		if (args[ii++] != null)
			znetw.doLog = ((Boolean) args[ii-1]).booleanValue();

		// Display images?
		if (args[ii++] != null)
			znetw.doImag = ((Boolean) args[ii-1]).booleanValue();

		// Show 3D view of volume?
		if (args[ii++] != null)
			{
			int[] iarr = (int[]) args[ii-1];
			// "-vv" given without a value selects 3, the surface view.
			if (iarr.length > 0)
				znetw.doDisp3D = iarr[0];
			else
				znetw.doDisp3D = 3;
			}

		// Skeleton size if 3D view with cones is selected
		if (args[ii++] != null)
			znetw.skelSiz = (float) ((Double) args[ii-1]).doubleValue();

		//---------------------------------------------------------------------------------
		// Print option values:
		if (znetw.doLog)
			{
			String ss = "java xjava.topology.xzNetwork";
			for (int i = 0; i < argv.length; i++)
				{
				ss += " " + argv[i];
				}
			System.out.println("Call: " + ss);
			System.out.println();
			System.out.println(
				"-o   Object choice or image path name:         " + objPaath + ", " + znetw.choice);
			System.out.println(
				"-f   Output skeleton file path:                " + znetw.outFil 			);
			// dxyz is null unless -d was given, so it is printed as null.
			if (znetw.dxyz == null)
				System.out.println(
					"-d   Voxel size in x, y, z:                    " + znetw.dxyz);
			else 
				System.out.println(
					"-d   Voxel size in x, y, z:                    " + znetw.dxyz[0] + ", " + znetw.dxyz[1] + ", " + znetw.dxyz[2]);
			System.out.println(
				"-w   Lower and upper threshold for pores:      " + znetw.lthres + ", " + znetw.uthres);
			System.out.println(
				"-z   Assume cylindrical samples, mask out:     " + znetw.doCyl);
			System.out.println(
				"-j   Invert mask after thresholding?:          " + znetw.doInvert);
			System.out.println(
				"-m   Mode (0 - 4):                             " + znetw.doWhat);
			System.out.println(
				"-t   Thinning method (0 - 7):                  " + znetw.method);
			System.out.println(
				"-tf  Transform file path:                      " + znetw.transFile);
			System.out.println(
				"-n   Apply distance map values to skeleton:    " + znetw.doDistMap);
			System.out.println(
				"-c   Correct cylinders to match pore volume:   " + znetw.doCorrPore);
			System.out.println(
				"-s   Simplify network (bits 0 - 2):            " + znetw.simplify);
			System.out.println(
				"-sl  Minimal required length of a branch:      " + znetw.minlen);
			System.out.println(
				"-p   Constants hh, eta, rho, gg:               " + znetw.cc[0] + ", " + znetw.cc[1] + ", " + znetw.cc[2] + ", " + znetw.cc[3]);
			System.out.println(
				"-bs  Write out images (split/skel. branches):  " + znetw.skelPath);
			System.out.println(
				"-bf  Write out images from netw. (full bran.): " + znetw.fullPath);
			System.out.println(
				"-v   Verbose:                                  " + znetw.doLog);
			System.out.println(
				"-vi   Show images:                             " + znetw.doImag);
			System.out.println(
				"-vv   Show 3D view of volume (0 - 3):          " + znetw.doDisp3D);
			System.out.println(
				"-vs   Skeleton size (if 3D view with cones):   " + znetw.skelSiz);
			System.out.println();
			}
			
		// Do the job:
		if (znetw.doLog)
			System.out.println("started at " + Calendar.getInstance().getTime());
		// run() is always called with verbose true, whatever doLog is. Only the option listing
		// above depends on -v.
		znetw.run(true);
		}

		
	// Calculates network statistics or permeability for a porous network.
	// First a volume is read from a stack of images, thresholds are applied.
	// A thinning of the pore structures is performed, a network with notes
	// and branches is constructed. From this network, some statistics are
	// calculated.
	public void run(boolean verbose)
		{
		// Calculate pore threshold mask:
		Object[] args;
		boolean[] mask = null, skel = null;
		int nx = -1, ny = -1, nz = -1;
		double dx = 1.0, dy = 1.0, dz = 1.0;
		xNodeBranch branch;
		String path = null;

		// Check if file in xNodeBranch format exists:
		if ((choice < 0) && (objPaath.endsWith(".txt")))
			{
			branch = new xNodeBranch(objPaath);
			}
		else
			{
			if (verbose)
				System.out.println("get pore mask from text file, or from a stack of images by applying thresholds");

			// The returned fields hold {nx, ny, nz}, {dx, dy, dz}, the mask,
			// the pore volume and the path the mask was read from.
			args = getPoreMask(
				true, choice, objPaath, lthres, uthres, doInvert);

			nx = ((int[]) args[0])[0];
			ny = ((int[]) args[0])[1];
			nz = ((int[]) args[0])[2];
			dx = ((double[]) args[1])[0];
			dy = ((double[]) args[1])[1];
			dz = ((double[]) args[1])[2];
			// Voxel sizes given with -d replace those read together with the mask.
			if (dxyz != null)
				{
				dx = dxyz[0];
				dy = dxyz[1];
				dz = dxyz[2];
				}
			boolean[] msk = (boolean[]) args[2];
			// area holds the pore volume (voxel count times voxel volume), not an area. It is
			// taken before the cylinder ROI is removed and before any frame is added.
			double area = ((Double) args[3]).doubleValue();
			path = (String) args[4];
				
			// Assume a cylindrical sample and remove the regions marked by
			// the estimated cylinder ROI from the mask:
			if (doCyl)
				{
				if (verbose)
					System.out.println("assume cylindrical sample and estimate its shape");
				boolean[][] roiMask =
					xnPoreSizeDistribution.calcCylROI(objPaath, verbose);
				// Voxels flagged in the ROI mask (one array per slice) are removed from the pores.
				for (int i = 0; i < msk.length; i++)
					if (roiMask[i / (nx * ny)][i % (nx * ny)])
						msk[i] = false;
				}
				
			// if the pore volume touches the border of the volume, enlarge
			// it by adding an empty frame all around it:
			boolean touches = false;
			// In mode 4 the result of touchBorderXY is not kept. touches stays false, so no frame
			// is added in that mode.
			if (doWhat == 4)
				xSkinVol.touchBorderXY(nx, ny, nz, msk);
			else
				touches = xSkinVol.touchBorder(nx, ny, nz, msk);
			if (touches)
				{
				if (verbose)
					System.out.println("volume touches border, enlarge...");
				// The added frame grows each enlarged axis by 2 voxels, one layer on each side.
				// For example, 100 x 100 x 50 becomes 102 x 102 x 52. The sizes must be updated
				// together with the mask.
				msk = xSkinVol.addSkin(nx, ny, nz, msk);
				nx  = nx + 2;
				ny  = ny + 2;
				if (doWhat != 4)
					nz  = nz + 2;
				}
			
			if (doImag)
				{
				xDisplay.DispVol(nx, ny, nz,
					768, 768, 10, "original mask", true, msk);
				}

			if (verbose)
				System.out.println("thinning " + method + "...");
			// The thresholded mask is kept in mask because modes 2 and 3 need both the pores and
			// the skeleton.
			mask = msk;
			skel = thinning(method, nx, ny, nz, msk, verbose);

			if (verbose)
				System.out.println("calculate radii of skeleton branches");
			double[] distMap = null;
			if (doDistMap)
				{
				if (verbose)
					System.out.println("calculate distance map, set values onto skeleton mask");
				distMap = addDistMapToSkel(nx, ny, nz,
					dx, dy, dz, mask, skel, anzThreads);
				}
			else
				{
				if (verbose)
					System.out.println("set constant value of 1. onto skeleton mask");
				// Without -n every skeleton voxel gets radius 1 and all other voxels get 0.
				distMap = new double[nx * ny * nz];
				for (int i = 0; i < distMap.length; i++)
					if (skel[i])
						distMap[i] = 1.0;
				}
				
			if (doImag)
				{
				xDisplay.dispGrayRGBvol(nx, ny, nz, distMap,
					768, 768, 10, "distance map", true, true);
				}
			
			if (verbose)
				System.out.println("convert skeleton mask with distance map values to nodes and branches");
			branch = new xNodeBranch();
			// The network is built from the nonzero distMap values, so only skeleton voxels become
			// nodes and branches.
			branch.getFromSkeletonMask(
				nx, ny, nz, dx, dy, dz, distMap, true);
				
			if (doCorrPore)
				{
				// vol is the ratio of the measured pore volume to the cylinder volume of the
				// network. For example, 1200 / 1000 = 1.2 means the cylinders are enlarged by that
				// factor.
				double vol = area / branch.getTotVol();
				if (verbose)
					System.out.println("enlarge simplified pore volume with " + vol
					+ " in order to ensure correct pore volume");
				branch.enlargeVol(vol);
				}
				
			// The choice between ".mv3d" and xNodeBranch output is made on the lowercase
			// extension, so ".MV3D" also counts as MicroVisu3D.
			if ((outFil != null) && (outFil.toLowerCase().endsWith(".mv3d")))
				{
				if (verbose)
					System.out.println("convert skeleton with distance mask values to MicroVisu3D and write to file");
				xNodeBranch.skelet2mv3d(nx, ny, nz, new double[] {dx, dy, dz}, null, distMap, outFil);
				}
			else if (outFil != null)
				{
				branch.write2File(outFil);
				}
			}

		//---------------------------------------------------------------------------------
		
		if (doDisp3D > 0)
			{
			if (verbose)
				System.out.println("display skeleton");
			xView3D volui = new xView3D();
			volui.doWhat = 4;
			volui.bullets = true;
			volui.displayAxis = false;
			volui.nodeBranch = branch;
			volui.readTransformFil = transFile;
			volui.vsize = new int[] {960, 960};
			volui.mainFrame();
			}

		//---------------------------------------------------------------------------------
		
		// Simplify the network (not for the LTspice network):
		if ((simplify > 0) && (doWhat != 4))
			{
			if (verbose)
				System.out.println("simplify network if required");
			int[] anz = branch.simplifyNetwork(
				simplify, null, verbose, minlen);
			if (verbose)
				System.out.println("# removed nodes: " + anz[0] + ", # removed branches: " + anz[1]);
			}

		//---------------------------------------------------------------------------------
			
		if (verbose)
			System.out.println("total # nodes: " + branch.getNodes().length + ", "
			+ "total # branches: " + branch.getBranches().length);
			
		// Calculate network statistics:
		switch (doWhat)
			{
			case 0:
				{
				if (verbose)
					System.out.println("calculate statistics of network");
				// getStatistics returns the node and branch counts at 0 and 1. The six 4-value
				// blocks of mean, std. dev., min. and max. start at index 2, and direction counts
				// follow at 26 to 31.
				double[] ff = branch.getStatistics();
				System.out.println();
				System.out.println("Number of nodes: "    + ff[0]);
				System.out.println("Number of branches: " + ff[1]);
				System.out.println();
				xStatistics.printStat(
					new String[] {"Branch length:", "Branch radius:",
								  "Branch cross sectional area:", "Surface cylinder:",
								  "Volume cylinder:", "# outgoing branches per node:"},
					new String[] {"mean", "std. dev.", "min.", "max."},
					ff, 2);
				System.out.println("# branches in xyz-direction:                (" + ff[26] + ", " + ff[27] + ", " + ff[28] + ")");
				System.out.println("# branches in xyz weighted by its lengths:  (" + ff[29] + ", " + ff[30] + ", " + ff[31] + ")");
				break;
				}
			case 1:
				{
				if (verbose)
					System.out.println("print out data for all branches: length, radius, surface, volume");
				int cc = 0;
				// Each branch takes 5 slots: length, radius, area, surface and volume. Null
				// branches are skipped, so only the first 5 * cc entries are filled.
				double[] dd = new double[5 * branch.getBranches().length];
				for (int i = 0; i < branch.getBranches().length; i++)
					if (branch.getBranches()[i] != null)
						{
						xBranch brch = branch.getBranches()[i];
						double a1 = brch.ll;
						double a2 = brch.rr;
						// For r = 2 and l = 3, area = pi*4 ≈ 12.57, surface = 2*pi*2*3 ≈ 37.70,
						// and volume = 12.57*3 ≈ 37.70.
						double a3 = Math.PI * brch.rr * brch.rr;
						double a4 = 2 * Math.PI * brch.rr * brch.ll;
						double a5 = a3 * brch.ll;
						dd[5 * cc + 0] = a1;
						dd[5 * cc + 1] = a2;
						dd[5 * cc + 2] = a3;
						dd[5 * cc + 3] = a4;
						dd[5 * cc + 4] = a5;
						cc++;
						}
				String[] brstr = new String[cc];
				for (int i = 0; i < cc; i++)
					{
					brstr[i] = ("                " + i);
					// Each label keeps as many characters as the largest index has. For cc = 250
					// that is 3 characters.
					brstr[i] = brstr[i].substring(brstr[i].length() - String.valueOf(cc - 1).length());
					}
				xStatistics.printStat(brstr,
					new String[] {"len.", "rad.", "area", "surf.", "vol."},
					dd, 0);
				break;
				}
			case 2:
			case 3:
				{
				// A network file holds no pores to split: mask is only read from a volume.
				if (mask == null)
					{
					System.out.println("******** error xzNetwork: modes 2 and 3 split the pores of a volume,"
						+ " which the network file " + objPaath + " does not hold ********");
					break;
					}
				if (verbose)
					System.out.println("split original pores into branches, get surfaces and volumes");
				// spl receives the branch labels placed on the skeleton, and splitPores returns
				// those labels grown into the pores.
				int[] spl = new int[mask.length];
				int[] bsplt = splitPores(nx, ny, nz, dx, dy, dz,
					mask, skel, branch, anzThreads, doLog, spl);
				if (skelPath != null)
					{
					xImageVolIO.writeIndVolRGB(skelPath, "xs",
						spl, new int[] {nx, ny, nz}, new double[] {dx, dy, dz});
					}
				if (fullPath != null)
					{
					xImageVolIO.writeIndVolRGB(fullPath, "xf",
						bsplt, new int[] {nx, ny, nz}, new double[] {dx, dy, dz});
					}
				double[][] volSurf = volSurfLabels(
					nx, ny, nz, dx, dy, dz, bsplt, doLog);
				if (doWhat == 2)
					{
					// Row 0 of volSurf holds the volumes and row 1 the surfaces, each indexed by
					// label - 1.
					double[][] vs = {xStatistics.meanStdDev(volSurf[0]),
									 xStatistics.meanStdDev(volSurf[1])};
					String[] horz = {"Branch volume:", "Branch surface:"};
					String[] vert = {"mean", "std. dev.", "min.", "max."};
					System.out.println();
					xStatistics.printStat(horz, vert, vs);
					}
				else if (doWhat == 3)
					{
					String[] brstr = new String[volSurf[0].length];
					for (int i = 0; i < volSurf[0].length; i++)
						{
						brstr[i] = ("                " + i);
						brstr[i] = brstr[i].substring(brstr[i].length() - String.valueOf(volSurf[0].length - 1).length());
						}
					xStatistics.printStat2(brstr,
						new String[] {"vol.", "surf."},
						volSurf);
					}
					
				if (doImag)
					{
					int w = 768, h = 768;
					xDisplay.DispVol(nx, ny, nz,
						w, h, 10, "original mask", true, mask);
					xDisplay.DispVol(nx, ny, nz,
						w, h, 10, "skeleton", true, skel);
					xDisplay.dispLabelVol(nx, ny, nz,
						spl, w, h, 10, "disconnected skeleton", true);
					xDisplay.dispLabelVol(nx, ny, nz,
						bsplt, w, h, 10, "disconnected and labeled branches", true);
					}

				if (doDisp3D > 0)
					{
					xView3D vi3d = new xView3D();
					vi3d.doWhat = doDisp3D;
					vi3d.thinning = true;
					vi3d.method = 6;
					// A negative skelDist lets the viewer take the radii from the distance map. A
					// value of 1 gives constant radii. skelSiz > 0 overrides both.
					if (doDistMap)
						vi3d.skelDist = -1.0f;
					else
						vi3d.skelDist = 1.0f;
					vi3d.lightsDir = new double[][] {
						{-1.0,-1.0,-1.0},
						{-1.0, 0.0, 0.0},
						{ 0.0,-1.0, 0.0},
						{ 0.0, 0.0,-1.0},
						{ 1.0, 0.0, 0.0},
						{ 0.0, 1.0, 0.0},
						{ 0.0, 0.0, 1.0}};
					vi3d.vsize = new int[] {512, 512};
					vi3d.appearColor = new double[] {0.13, 0.1, 0.0};
					vi3d.bgColor = new double[] {0.4, 0.5, 0.8};
					vi3d.appearType = 8;
					xView3D.objPaath = path;
					vi3d.lthres = lthres;
					vi3d.uthres = uthres;
					if (skelSiz > 0)
						vi3d.skelDist = skelSiz;
					vi3d.mainFrame();
					}
				break;
				}
			case 4:
				{
				if (verbose)
					System.out.println("construct LTspice commands");
				System.out.println("LTspice commands...");
				System.out.println("");
				String[] spiceCommands =
					calcSpiceNetwork(branch, cc, verbose);
				// In verbose mode calcSpiceNetwork has already printed the commands, so they are
				// printed here only when not verbose.
				if (!verbose)
					for (int i = 0; i < spiceCommands.length; i++)
						System.out.println(spiceCommands[i]);
				break;
				}
			} // end of switch
		} // end of run()

	
	// Labels the skeleton voxels of each branch with the branch id + 1 (in
	// splt) and grows these labels into the pore mask, such that the pores
	// are split into branches. Returns the labeled pore volume.
	private static int[] splitPores(int nx, int ny, int nz, double dx, double dy, double dz,
			boolean[] mask, boolean[] coneMsk, xNodeBranch branch, int anzThreads,
			boolean doLog, int[] splt)
		{
		// A caller-supplied splt is reused only if it is large enough, and earlier labels are not
		// cleared.
		if ((splt == null) || (splt.length < coneMsk.length))
			splt = new int[coneMsk.length];
			
		// Branch labels are id + 1, so 0 stays free to mark voxels that are not labeled. Branches
		// without voxel indices are left out.
		for (int i = 0; i < branch.getBranches().length; i++)
			{
			xBranch brn = branch.getBranches()[i];
			if (brn.ivox != null)
				{
				for (int j = 0; j < brn.ivox.length; j++)
					splt[brn.ivox[j]] = brn.id + 1;
				}
			}

		return xnSplitGrow3D.splitGrow3D(nx, ny, nz,
			dx, dy, dz, mask, splt, anzThreads);
		} // end of splitPores()

	@SneakyThrows
	private static int[] OLDsplitPores(int nx, int ny, int nz, double dx, double dy, double dz,
			boolean[] mask, boolean[] coneMsk, xNodeBranch branch, int anzThreads,
			boolean doLog, boolean[] split)
		{
		// split receives a copy of the skeleton mask, so coneMsk itself is not changed by
		// disconnect.
		if ((split != null) && (split.length >= coneMsk.length))
			System.arraycopy(coneMsk, 0, split, 0, coneMsk.length);
		else
			split = coneMsk.clone();

		// Node positions are converted to voxel indices by dividing by the voxel size and
		// truncating.
		for (int i = 0; i < branch.getNodes().length; i++)
			{
			xRegGrow3D.disconnect(nx, ny, nz,
				(int) (branch.getNodes()[i].pos.x / dx),
				(int) (branch.getNodes()[i].pos.y / dy),
				(int) (branch.getNodes()[i].pos.z / dz), split);
			}
		return xnSplitGrow3D.splitGrow3D(nx, ny, nz,
			dx, dy, dz, mask, split, anzThreads);
		} // end of OLDsplitPores()

	// Calculates volume and surface of the branches in labels[]. There is no
	// check of their correctness.
	private static double[][] volSurfLabels(
		int nx, int ny, int nz, double dx, double dy, double dz, int[] labels,
		boolean doLog)
		{
		// copy labeled branches to sort class xSort and sort:
		xSort[] targAre = new xSort[labels.length];
		// Sorting by label groups all voxels of a label into one contiguous run. This lets
		// surfaces and volumes be summed in a single pass.
		for (int i = 0; i < labels.length; i++)
			targAre[i] = new xSort(labels[i], i);
		Arrays.sort(targAre);

		// Calculate volume and surface. For each labeled point, check its
		// six neighbors. If one of them is not labeled, then the surface
		// area grows.
		// The following indices are offsets to obtain the values of the
		// six neighbors:
		int[] inei = new int[] {-1, 1, -nx, nx, -nx * ny, nx * ny};
		
		// The areas of the voxel faces towards the six neighbors:
		double[] fsrf = new double[] {dy * dz, dy * dz,
							   		  dx * dz, dx * dz,
							   		  dx * dy, dx * dy};
		
		// First get the maximal branch label:
		int maxLabel = targAre[targAre.length - 1].dist;


		// Get the surface areas of the branch labels:
		double[] suArVol = new double[maxLabel];
		// Labels 0 sort first and are skipped. A volume without any positive label leaves is0 at
		// the array length, and both loops do nothing.
		int is0 = 0;
		for ( ; is0 < targAre.length; is0++)
			if (targAre[is0].dist != 0)
				break;
		for (int is = is0; is < targAre.length; )
			{
			int lindex = targAre[is].dist;
			for ( ; (is < targAre.length) && (targAre[is].dist == lindex); is++)
				{
				int ind = targAre[is].index;
				for (int i = 0; i < inei.length; i++)
					if (labels[ind + inei[i]] == 0)
						suArVol[targAre[is].dist - 1] += fsrf[i];
				}
			}
		

		// Get the volume of the branch labels by summing up the voxel volumes
		// of all positive branch labels:
		double voxelVolume = dx * dy * dz;
		double[] suArVol0  = new double[maxLabel];
		for (int i = is0; i < targAre.length; i++)
			suArVol0[targAre[i].dist - 1] += voxelVolume;

		return new double[][] {suArVol0, suArVol};
		} // end of volSurfLabels()
		

	// Reads in a volume of the pore space from a textfile or from images.
	// Returns {nx, ny, nz}, {dx, dy, dz}, the (optionally inverted) mask,
	// the pore volume and the path the mask was read from.
	public static Object[] getPoreMask(boolean doLog, int choice,
		String dir, int lthres, int uthres, boolean invert)
		{
		Object[] args = null;
		boolean[] mask = null;
		// voxel size:
		double dx = 1.0, dy = 1.0, dz = 1.0;
		String path = null;
			
		// If choice >= 0 and dir is a directory, then use the text file with
		// this index, else use the text file or the stack of images dir:
		File file = new File(dir);
		if ((choice >= 0) && (file.isDirectory()))
			{
			String[] files = file.list(new xFilenameFilter(".txt"));

			// An index beyond the file list is clamped to the last file. The order of the list
			// comes from File.list.
			if (choice >= files.length)
				choice = files.length - 1;
			if (doLog)
				System.out.println("mask from text file: " + dir + files[choice]);
			// dir is concatenated directly with the file name, so it must end with a separator.
			path = dir + files[choice];
			args = xTextFileReader.readMask(dir + files[choice]);
			mask = (boolean[]) args[3];
			}
		else if ((file.isFile()) && (dir.endsWith(".txt")))
			{
			if (doLog)
				System.out.println("mask from text file: " + dir);
			path = dir;
			args = xTextFileReader.readMask(dir);
			mask = (boolean[]) args[3];
			}
		else
			{
			if (doLog)
				System.out.println("mask from stack of images: " + dir);
			path = dir;
			args = xImageVolIO.readMskVol(dir, lthres, uthres);
			mask = (boolean[]) args[3];
			// Voxel sizes come from the image stack only when readMskVol returns more than 8
			// entries. Text files always give 1, 1, 1.
			if (args.length > 8)
				{		
				dx = ((Double) args[6]).doubleValue();
				dy = ((Double) args[7]).doubleValue();
				dz = ((Double) args[8]).doubleValue();
				}
			}
		int mx = ((Integer) args[0]).intValue();
		int my = ((Integer) args[1]).intValue();
		int mz = ((Integer) args[2]).intValue();
		if (doLog)
			System.out.println("mx: " + mx + ", " + "my: " + my + ", mz: " + mz);
		if (doLog)
			System.out.println("dx: " + dx + ", " + "dy: " + dy + ", dz: " + dz);

		// Inversion is applied before counting, so the returned volume is that of the inverted
		// mask.
		if ((invert) && (mask != null))
			for (int i = 0; i < mask.length; i++)
				mask[i] = !mask[i];

		int anz = 0;
		for (int i = 0; i < mask.length; i++)
			if (mask[i])
				anz++;
		
		// The pore volume is the count of true voxels times dx*dy*dz. For example, 1000 voxels of
		// size 0.5 give 125.
		return new Object[] {new int[] {mx, my, mz},
							 new double[] {dx, dy, dz},
							 mask, new Double(anz * dx * dy * dz), path};
		}


	// Thinning thinns the pore volume mask down to a skeleton using the
	// given method.
	public static boolean[] thinning(int method, int nx, int ny, int nz,
			boolean[] mask, boolean doLog)
		{
		// method selects the thinning algorithm. Values outside 0 to 7 return the input mask
		// unchanged.
		xEucDistTrans dt = null;
		xSort[] srt = null;
		int[] ord = null;
		boolean[] result;
		
		switch (method)
			{
			case 0:
				if (doLog)
					ps.println("    xPalagyi...");
				xPalagyi sksk = new xPalagyi(nx, ny, nz, mask);
				sksk.thinning();
				mask = sksk.result;
				break;
			case 1:
				if (doLog)
					ps.println("    xnPalagyi...");
				xnPalagyi snPl = new xnPalagyi(nx, ny, nz, mask);
				// ps is static in xnPalagyi, so this setting applies to every instance.
				xnPalagyi.ps = ps;
				if (doLog)
					snPl.doLog = true;
				snPl.thinning();
				mask = snPl.result;
				break;
			case 2:
				if (doLog)
					ps.println("    xTilgSeq3D...");
				xTilgSeq3D tilg = new xTilgSeq3D(nx, ny, nz, mask);
				tilg.tilg();
				mask = tilg.result;
				break;
			case 3:
				if (doLog)
					ps.println("    xTilgIso3D...");
				xTilgIso3D tilg2 = new xTilgIso3D(nx, ny, nz, mask);
				tilg2.tilg();
				mask = tilg2.result;
				break;
			case 4:
				if (doLog)
					ps.println("    xTilgPar3D...");
				xTilgPar3D tilg3 = new xTilgPar3D(nx, ny, nz, mask);
				tilg3.tilg();
				mask = tilg3.result;
				break;
			case 5:
				if (doLog)
					ps.println("    xEucDistTrans...");
				dt = new xEucDistTrans(nx, ny, nz, mask);
				dt.calcDist();
				
				srt = new xSort[dt.result.length];
				if (doLog)
					ps.println("    sort...");
				// The distances are truncated to int for sorting, so voxels within the same unit
				// step keep their index order.
				for (int i = 0; i < dt.result.length; i++)
					srt[i] = new xSort((int) dt.result[i], i);
				Arrays.sort(srt);
				ord = new int[srt.length];
				for (int i = 0; i < ord.length; i++)
					ord[i] = srt[i].index;
				if (doLog)
					ps.println("    xUnsplitShrink3D...");
				mask = xUnsplitShrink3D.unsplitShrink3D(nx, ny, nz, mask, ord);
				break;
			case 6:
				if (doLog)
					ps.println("    xPalagyi...");
				xPalagyi sksk2 = new xPalagyi(nx, ny, nz, mask);
				sksk2.thinning();
				result = sksk2.result;
				if (doLog)
					ps.println("    xEucDistTrans...");
				// In methods 6 and 7 the distance transform is taken from the thinned result, not
				// from the original mask.
				dt = new xEucDistTrans(nx, ny, nz, result);
				dt.calcDist();
					
				if (doLog)
					ps.println("    sort...");
				srt = new xSort[dt.result.length];
				for (int i = 0; i < dt.result.length; i++)
					srt[i] = new xSort((int) dt.result[i], i);
				Arrays.sort(srt);
				
				ord = new int[srt.length];
				for (int i = 0; i < ord.length; i++)
					ord[i] = srt[i].index;
				if (doLog)
					ps.println("    xUnsplitShrink3D...");

				mask = xUnsplitShrink3D.unsplitShrink3D(nx, ny, nz, result, ord);
				break;
			case 7:
				if (doLog)
					ps.println("    xnPalagyi...");
				xnPalagyi snPl2 = new xnPalagyi(nx, ny, nz, mask);
				xnPalagyi.ps = ps;
				if (doLog)
					snPl2.doLog = true;
				snPl2.thinning();
				result = snPl2.result;

				if (doLog)
					ps.println("    xEucDistTrans...");
				dt = new xEucDistTrans(nx, ny, nz, result);
				dt.calcDist();
					
				if (doLog)
					ps.println("    sort...");
				srt = new xSort[dt.result.length];
				for (int i = 0; i < dt.result.length; i++)
					srt[i] = new xSort((int) dt.result[i], i);
				Arrays.sort(srt);
				
				ord = new int[srt.length];
				for (int i = 0; i < ord.length; i++)
					ord[i] = srt[i].index;
				if (doLog)
					ps.println("    xUnsplitShrink3D...");

				mask = xUnsplitShrink3D.unsplitShrink3D(nx, ny, nz, result, ord);
				break;
			}
			
		return mask;
		} // end of thinning()

		
	// Provides the pore skeleton with distance map values which are providing
	// the values for calculating the distribution of the branch radii.
	public static double[] addDistMapToSkel(int nx, int ny, int nz,
			double dx, double dy, double dz, boolean[] mask, boolean[] skel,
			int anzThreads)
		{
		// The distance transform is scaled by dx, dy and dz, so the radii are in the units of the
		// voxel size.
		xEucDistTransDxyz dt = new xEucDistTransDxyz(nx, ny, nz,
			dx, dy, dz, mask);
		// The distance map values are needed as radii of the branches, hence
		// the (computionally expensive) euclidian distance map values are
		// calculated:
		dt.calcDist(anzThreads);

		// Only skeleton voxels keep their distance value. All others stay 0, which marks them as
		// not part of the skeleton.
		double[] result = new double[mask.length];
		int cnt = 0;
		for (int i = 0; i < dt.result.length; i++)
			{
			if (skel[i])
				{
				result[i] = dt.result[i];
				cnt++;
				}
		 	}
		 
		return result;
		}

	
	// Provides the pore skeleton with distance map values which are providing
	// the values for calculating the distribution of the branch radii.
	public static float[] addDistMapToSkelF32(int nx, int ny, int nz,
			double dx, double dy, double dz, boolean[] mask, boolean[] skel,
			int anzThreads)
		{
		// Single-precision variant of addDistMapToSkel, which halves the memory used for the
		// result.
		xEucDistTransDxyzF32 dt = new xEucDistTransDxyzF32(nx, ny, nz,
			dx, dy, dz, mask);
		// The distance map values are needed as radii of the branches, hence
		// the (computionally expensive) euclidian distance map values are
		// calculated:
		dt.calcDist(anzThreads);

		float[] result = new float[mask.length];
		int cnt = 0;
		for (int i = 0; i < dt.result.length; i++)
			{
			if (skel[i])
				{
				result[i] = dt.result[i];
				cnt++;
				}
		 	}
		 
		return result;
		}

		
	// Spice calls:
	//-------------
	// Spice network calculation:
	public static String[] calcSpiceNetwork(xNodeBranch nwk,
		double[] cc, boolean doLog)
		{
		if (doLog)
			System.out.println("# nodes original: " + nwk.getNodes().length);
		if (doLog)
			System.out.println("# branches original: " + nwk.getBranches().length);

		String[] spiceCommands = null;
		// create the spice commands:
		if (cc == null)
			cc = new double[] {0.2, 1.0e-3, 1.0e3, 9.81};
		// spiceNetwork may change the network, which is why the node and branch counts are printed
		// again afterwards.
		spiceCommands = nwk.spiceNetwork(cc, doLog, true);

		if (doLog)
			System.out.println("# nodes simplified: " + nwk.getNodes().length);
		if (doLog)
			System.out.println("# branches simplified: " + nwk.getBranches().length);
		if (doLog)
			System.out.println("constants h, eta, rho, g: " +
				cc[0] + ", " + cc[1] + ", " + cc[2] + ", " + cc[3]);
		if (doLog)
			System.out.println("completed at " + Calendar.getInstance().getTime());
		if (doLog)
			{
			System.out.println();

			// print spice network:
			System.out.println("Spice network:");
			System.out.println("--------------");
			for (int i = 0; i < spiceCommands.length; i++)
				System.out.println(spiceCommands[i]);
			}

		return spiceCommands;
		}
	} // end of class xzNetwork
