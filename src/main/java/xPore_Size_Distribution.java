import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.io.FileInfo;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Timer;

import xjava.display.xGeomView;
import xjava.display.xPlot;
import xjava.file.xFile;
import xjava.math.xMath;
import xjava.morph.xDijkstra;
import xjava.morph.xnPoreSizeDistribution;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;

/**
 * ImageJ plugin for calculating the pore size distribution (PSD) of an image or image stack,
 * optionally together with tortuosities along paths through the pore space.
 * <pre>
 *
 * The pores are selected by a gray value threshold.  The PSD is calculated either as
 * MIP simulation, as continuous PSD or as discrete PSD, in 2D (each slice separately
 * or summed over all slices) or in 3D.  The tortuosities are calculated either between
 * pairs of points given by a multi-point selection or between two faces (edges in 2D)
 * of the image.
 *
 * </pre>
 */
public class xPore_Size_Distribution implements PlugInFilter, DialogListener, ActionListener
{
	/**
	 * The settings are static, so the dialog shows the values of the previous run. IJ.register in
	 * showDialog keeps the class loaded for that.
	 */
	private static double[] dxyz = { 1.0, 1.0, 1.0 };
	private static String units = "nm";
	private static String[] psdEval = { "MIP simulation", "Continuous PSD", "Discrete PSD" };
	private static int psdEvalIndex = 1;
	/**
	 * Row simInd selects the list: 0 is the 2D list with 4 edges, 1 the 3D list with 6 faces.
	 * simMipAreaIndex must stay within the current row; adjustAreaIdList1 clamps it to 3 on a
	 * switch to 2D.
	 */
	private static String[][] simMipArea = { { "0 (x, at low y)", "1 (x, at high y)", "2 (y, at low x)", "3 (y, at high x)" },
											 { "0 (xy, at low z)", "1 (xy, at high z)", "2 (xz, at low y)", "3 (xz, at high y)", "4 (yz, at low x)", "5 (yz, at high x)" } };
	private static int simInd = 0;
	private static int simMipAreaIndex = 0;
	// gray value range of the pores
	private static double lthres = 0;
	private static double hthres = 127;
	// NaN: take no ROI into account
	private static double lthrsOutROI = Double.NaN;
	private static double hthrsOutROI = Double.NaN;
	private static String srads = "0:999";
	private static String[] borderCorr = { "none", "omit border pores", "double border pores" };
	private static int borderCorrIndex = 0;
	private static String[] faceText2 = { "none", "0 (x, at low y)", "1 (x, at high y)", "2 (y, at low x)", "3 (y, at high x)" };
	/**
	 * Maps the dialog index in faceText2 to the face code passed to xDijkstra. Entry 1 "0 (x, at
	 * low y)" gives 2, and entry 2 "1 (x, at high y)" gives 0. Index 0 ("none") turns face
	 * tortuosities off and is never converted.
	 */
	private static int[] convFace2D = { 0, 2, 0, 3, 1 }; // only for 2D processing
	private static String[] faceText3 = { "none", "0 (xy, at low z)", "1 (xy, at high z)", "2 (xz, at low y)", "3 (xz, at high y)", "4 (yz, at low x)", "5 (yz, at high x)" };
	/**
	 * Maps the dialog index in faceText3 to the 3D face code. Entry 1 gives 0, entry 2 "1 (xy, at
	 * high z)" gives 3, and entry 5 "4 (yz, at low x)" gives 2.
	 */
	private static int[] convFace3D = { 0, 0, 3, 4, 1, 2, 5 }; // for 3D processing
	private static String[] startFace;
	private static int startFaceIndex = 0;
	private static String[] endFace;
	private static int endFaceIndex = 0;
	private static String[] opMode = { "all connections from starting to ending face",
			    		   		   "from all starting points, take direct edges only",
			    		   		   "take connections with smallest tortuosity only" };
	private static int opModeIndex = 0;
	private static int gridSiz = 1;
	private static boolean write2File = false;
	private static String ofilnam = null;
	private static boolean imaGray = false;
	private static boolean imaRGB = false;
	/**
	 * A value of 0 or below makes the color scale follow the data. In volume mode the maximum
	 * found is stored here, and since the field is static, later runs reuse it until it is set to
	 * 0 or below again.
	 */
	private static int maxiDist = -1;
	private static int barSiz = 0;
	private static int anzThreads = 1; // number of processes for the 3D calculation
	private static boolean processStack = false;
    private static String[] evalType = { "2D PSD, each slice separately", "2D PSD, sum of all slices", "3D PSD" };
    private static int evalTypeIndex = 0;

	// final results go here
	/** output as string */
	private String infoStr = "";
	/** pore radii */
	private double[] rads;
	/** radii for MIP simulation */
	public double[] radMip;
	/** number of voxels for each radius class */
	public int anzvox[];
	/** pore size distribution results */
	public double psd[];
	/** total volume */
	public double totvol;
	/** pore volume */
	public double porvol;

	private GenericDialog gd;
	private int stackSize = 1;
	/**
	 * Counts the run() calls. With DOES_STACKS ImageJ calls run once per slice, so after the last
	 * slice stackID equals the slice count; for a single image it becomes 1.
	 */
	private int stackID = 0;
    /**
     * Shared by all instances, so successive plot windows cascade.
     */
    private static int currPlotLoc = 0;	// used for defining other positions of the plot window

	// tortuosity results go here
    private int[][] pnts = null;
    private double[] dvals = null;
    private int[] start = null;
    private int[] end = null;
    private double[][] ddists = null;
    private double[][] sdists = null;
    private double[][] torts = null;
    private double[][] conts = null;
    private int[][][] resPaths = null;
    private double[] ddists1 = null;
    private double[] sdists1 = null;
    private double[] mineuc1 = null;
    private double[] maxeuc1 = null;
	private int anzHat = -1;
	private int anzNix = -1;
	private double meanTort = Double.NaN;
	private double stdTort = Double.NaN;
	private double meanCons = Double.NaN;
	private double stdCons = Double.NaN;
	private int[][] rsPths = null;

	private static xFile neufi = null;
    private ImagePlus ima = null;
    private ImageStack stack = null;
    // image output
	private ImageStack nstackGray = null;
	private ImageStack nstackRGB = null;
    private int[] mxyz = null;
    private double[][] data = null;
	private String macroStr = null;

	// status monitor
	private Timer monitor;
	private String imageTitle = null;

	// PSD plot figure
	private xPlot plt1 = null;
	private xIJprintln ijps = null;

	// help button
	private xImageJhelp hlp;
	private String hlpText =
		"This program calculates the pore size distribution (PSD) for a pore \n" +
		"structure: i.e. the distribution of the pore radii (please note: pore \n" +
		"radii, not diameters!).  The PSD can be calculated either in 2D or, if \n" +
		"the program is running on a stack of images, in 3D.  The pore masks must \n" +
		"be prepared beforehand such that a simple thresholding procedure is \n" +
		"capable to separate the locations of pore and material.  The PSD \n" +
		"calculation will be running on the pore phase.  \n" +
		"In addition to PSD examinations, tortuosity values can be calculated \n" +
		"as well.  The tortuosities are calculated along paths through the \n" +
		"image or image volume.  The paths can either be given by setting \n" +
		"starting and ending points by using the multi-point selection tool.  \n" +
		"In this case, tuples of points should be manually defined before running \n" +
		"the plugin.  Hereby, every first point of the tuple is considered to be \n" +
		"a starting point, every secont point is considered to be an end point.  \n" +
		"Thereafter, all possible connections from the starting to the ending \n" +
		"points are examined by calculating the tortuosity.  The tortuosity is \n" +
		"defined as the direct distance between the points divided by the shortest \n" +
		"possible connection through the pore mask.  Alternatively, the overall \n" +
		"tortuosity can be examined by setting a starting and an ending edge (or \n" +
		"face in 3D), whereafter all possible connections between the two \n" +
		"boundaries are examined and the mean and standard deviation values \n" +
		"calculated.  Moreover, the tortuosity values are plotted together with \n" +
		"the pore size distributions.  Symbolically, a sine wave with a tortuosity \n" +
		"equal to the one of the examined image(s) is plotted.  Please note that \n" +
		"this requires considerable additional processing time.\n\n" +
		"The plugin also allows correct processing for data volumes larger \n" +
		"than 2^31 voxels (i.e. data larger than the array size limit of java).  \n\n"+
		"The following PSD types can be calculated:\n" +
		" a - Discrete PSD: the generally used definition of a PSD where the pores \n" +
		"     are regarded as discrete object.  Of each single pore, its pore area \n" +
		"     or pore volume is calculated and the radius of its circle or sphere \n" +
		"     equivalent object given.\n" +
		" b - Continuous PSD: the pore space is categorized into regions of \n" +
		"     different radii in the sense that the regions can be filled with \n" +
		"     balls of different radii.  The size of those radii are then attached \n" +
		"     to the respective locations.  The histogram of radii then acts as \n" +
		"     continuous PSD.\n" +
		" c - Continuous PSD with MIP simulation: same PSD definition as for the \n" +
		"     continuous PSD.  However, the balls of different radii are intruded \n" +
		"     into the pore volume from one of the faces of the image cube (3D), \n" +
		"     or from one of the edges of the image (2D), respectively.\n\n" +
		"The following arguments are available:\n" +
		" 1 - Xsize: pixel / voxel size in x: the voxel size in x is provided \n" +
		"     here.  If no units are provided (i.e. \"2.34\"), the results are \n" +
		"     printed and plotted by assuming \"nm\" units.  This can be changed \n" +
		"     by giving the numbers together with their units (i.e. \"2.34km\" if \n" +
		"     the units should appear in \"km\").\n" +
		" 2 - Ysize: pixel / voxel size in y: the voxel size in x is provided \n" +
		"     here.  If no units are provided (i.e. \"2.34\"), the results are \n" +
		"     printed and plotted by assuming \"nm\" units.  This can be changed \n" +
		"     by giving the numbers together with their units (i.e. \"2.34km\" if \n" +
		"     the units should appear in \"km\").\n" +
		" 3 - Zsize: pixel / voxel size in z: the voxel size in x is provided \n" +
		"     here.  If no units are provided (i.e. \"2.34\"), the results are \n" +
		"     printed and plotted by assuming \"nm\" units.  This can be changed \n" +
		"     by giving the numbers together with their units (i.e. \"2.34km\" if \n" +
		"     the units should appear in \"km\").\n" +
		" 4 - PSD evaluation types: MIP simulation (c), continuous PSD (b), or \n" +
		"     discrete PSD (a).  See definitions above.\n" +
		" 5 - Intrusion area, for MIP simulation only: if MIP (i.e mercury \n" +
		"     intrusion porosimetry) simulation is selected, the cube face (3D) \n" +
		"     or the edge (2) where the mercury is being intruded must be \n" +
		"     specified by this paramter.\n" +
		" 6 - Lower threshold for pores whereof the PSD is calculated\n" +
		" 7 - Upper threshold for pores whereof the PSD is calculated\n" +
		" 8 - Lower threshold for regions out of ROI, where the PSD is then being \n" +
		"     neglected\n" +
		" 9 - Upper threshold for regions out of ROI, where the PSD is then being \n" +
		"     neglected\n" +
		"10 - Pore radii of the examined pore sizes: uses Matlab notation, that \n" +
		"     is, ':' is allowed, i.e. '0:3' means 0,1,2,3 or \n" +
		"     '5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 (comma separated numbers \n" +
		"     are allowed as well) or '4.1:0.5:6.1' means \n" +
		"     4.1, 4.6, 5.1, 5.6, 6.1.)\n" +
		"11 - Border correction, discrete PSD only: perform correction of pores \n" +
		"     at the border: none, omitting border pores, or doubling border \n" +
		"     pores what is the statistically correct procedure.\n" +
		"12 - Starting face for tortuosity calculations: if a starting as well as \n" +
		"     an ending face of either the four border edges of the image in 2D or \n" +
		"     the six border faces in 3D are selected, the plugin additionally \n" +
		"     calculates the tortuosity mean and standard deviation values from \n" +
		"     the starting to the ending edge or face, respectively.\n" +
		"13 - Ending face for tortuosity calculations: if a starting as well as \n" +
		"     an ending face of either the four border edges of the image in 2D or \n" +
		"     the six border faces in 3D are selected, the plugin additionally \n" +
		"     calculates the tortuosity mean and standard deviation values from \n" +
		"     the starting to the ending edge or face, respectively.\n" +
		"     \n" +
		"     Code for 2D starting or starting edges surfaces:\n" +
		"     \n" +
		"             y\n" +
		"     \n" +
		"             ^\n" +
		"             |\n" +
		"             |          1\n" +
		"             |         ---\n" +
		"             |    2 |      | 3\n" +
		"             |         ---\n" +
		"             |          0\n" +
		"             |\n" +
		"              ------------------>  x\n" +
		"     \n" +
		"     \n" +
		"     Code for 3D starting or starting edge surfaces:\n" +
		"     \n" +
		"          ----------------                     z ^\n" +
		"         |\\                    |\\                     |\n" +
		"         | \\                   | \\                    |\n" +
		"         |  \\                  |  \\      x <-------\n" +
		"         |   \\-                |   \\                   \\\n" +
		"         |   |\\1\\             |    \\                    \\\n" +
		"         |    5 ----------------                  y v\n" +
		"         |    \\|3|           -|      |\n" +
		"         |     |-           |2|\\     |\n" +
		"          ----|----------- 4     |\n" +
		"          \\    |             \\0\\|    |\n" +
		"           \\   |                -\\    |\n" +
		"            \\  |                   \\  |\n" +
		"             \\ |                    \\ |\n" +
		"              \\|                     \\|\n" +
		"                ----------------\n" +
		"     \n" +
		"     \n" +
		"             z\n" +
		"     \n" +
		"             ^\n" +
		"             |\n" +
		"             |\n" +
		"             |         -------\n" +
		"             |       /|   1    / |\n" +
		"             |       -----4-   |\n" +
		"             |      |2|       |3|\n" +
		"             |      |   -5---|-\n" +
		"             |      |/   0    |/\n" +
		"             |       -------\n" +
		"             |\n" +
		"             |\n" +
		"              ---------------------------> y\n" +
		"            /\n" +
		"           /\n" +
		"          /\n" +
		"         x\n" +
		"     \n" +
		"14 - Operation mode for tortuosity connections: there are three modes for \n" +
		"     the selection of the lines that are taken for tortuosity assessment: \n" +
		"     in first mode, all possible connections from starting to ending face \n" +
		"     modulo the grid distance, in second mode, just the straight edges \n" +
		"     from the starting edges to the oposite area only (in grid distance \n" +
		"     intervals), in third mode, the edges from the starting face to the \n" +
		"     point with smallest tortuosity at the ending face.\n" +
		"15 - Grid size for tortuosity calculations: grid distance for the \n" +
		"     intervals where connections are being examined for the tortuosity \n" +
		"     evaluations.  For default, the grid size is 1, i.e. the connections \n" +
		"     are examined at intervals of one pixel what leads to many \n" +
		"     connections.  However since this eventually requires too much \n" +
		"     processing time, a larger value can be chosen leading to a reduction \n" +
		"     of processing time, but also in fewer tests.\n" +
		"16 - Write results to output files?  If this flag is selected, the PSD \n" +
		"     results are written to text files.\n" +
		"17 - Directory for output results, if the above flag for writing the \n" +
		"     PSD's to files is selected.\n" +
		"18 - Gray level pore size images?  If this flag is selected, images or \n" +
		"     image stacks are created where the image values represent the pore \n" +
		"     sizes at all pore locations.  The floating point image values \n" +
		"     represent the actual distance values.\n" +
		"19 - RGB pore size images?  If this flag is selected, images or image \n" +
		"     stacks are created where the image values represent the pore sizes \n" +
		"     at all pore locations.  A color lookup table is being used.\n" +
		"20 - Maximal pore distance ID for lookup table, only if color pore size \n" +
		"     images was selected: if this value is set > 0, the pore sizes are \n" +
		"     constrained to the histogram bin index of this specific value.  \n" +
		"     That is, the value defines the histogram index (i.e. the index of \n" +
		"     the respective pore radius defined by the option \"Pore radii...\") \n" +
		"     and not the pore size value itself.  This feature is used for \n" +
		"     adjusting the lookup table for the color pore size images.  \n" +
		"     Caution: after each run of the \"Pore Size Distribution\" \n" +
		"     procedure, this value is set to the index of the maximum pore \n" +
		"     radius value found.  In the next run, it is only recalculated if \n" +
		"     it was previously set to a negative, e.g. to -1.\n" +
		"21 - Height of color bar, only if any kind of pore size images was \n" +
		"     selected: if a value of > 0 is specified, a scale bar of the \n" +
		"     specified size appears in the pore size images.\n" +
		"22 - Processes for calculation, number of\n" +
		"23 - Entire stack processing (only if operation was performed on an image \n" +
		"     stack)?\n" +
		"24 - Evaluation types: either process each slice separately in 2D, or \n" +
		"     calculate the sum of the 2D evaluations of all slices, or \n" +
		"     calculate the PSD of the entire volume.\n" +
		"     \n" +
		"     References:\n" +
		" 1 - Sample A., Example B., \"Contradicting Geometrical Concepts in Pore \n" +
		"     Size Analysis Attained with Electron Microscopy and Mercury \n" +
		"     Intrusion\", Journal of American Ceramics Society 91(12), \n" +
		"     pp.4059-4067, 2008.";

    /**
	 * PlugInFilter setup method; defines the PlugIn specific flags
	 * (i.e. the plugins functionality).
     * @param arg The parameter String
	 * @param imp The ImagePlus instance
	 * @return the flags holding the plug-ins functionality
	 * @see ij.plugin.filter.PlugInFilter#setup(String arg, ImagePlus imp)
	 */
	public int setup(String arg, ImagePlus imp)
	{
		if (imp == null)
		{
			IJ.noImage();
			return DONE;
		}

		imageTitle = imp.getTitle();
		ima = imp;
		// Filled only while null. After the first dialog it holds the dialog text, so later images
		// keep that directory. Backslashes become '/', matching the names appended later.
		if (ofilnam == null)
		{
			// define the original path if none existing
			FileInfo finfo = imp.getOriginalFileInfo();
			if (finfo != null && finfo.directory != null) ofilnam = finfo.directory.replace('\\', '/');
			else ofilnam = "";
		}
		stackSize = imp.getStackSize();

		// get ROI
		try
		{
			Roi roi = imp.getRoi();
			Object[] obj = roi2Points(roi, imp);
			pnts = (int[][]) obj[0];
			dvals = (double[]) obj[1];
		}
		catch (Exception e) {} // points remain unset

		// select appropriate dialog
		if (!showDialog()) return DONE;

		// The input image is never written, so there is nothing to undo. DOES_STACKS makes ImageJ
		// call run once per slice.
		int flags = NO_CHANGES + NO_UNDO;
		if (processStack) return flags + DOES_ALL + DOES_STACKS;
		else return flags + DOES_ALL;
	}

    /**
	 * Executes the plug-in (i.e. what the plug-in is going to do).
     * @param ip the given ImageProcessor containing the image
	 */
	public void run(ImageProcessor ip)
	{
		int[] mmm = imageInput(ip);
		if (mmm == null) return;
		int mx = mmm[0];
		int my = mmm[1];
		int mz = mmm[2];
		// Every 2 s the timer calls actionPerformed, which shows the progress text of the PSD and
		// Dijkstra routines.
		monitor = new Timer(2000,  this);
		monitor.start();
		int[][] selsk = null;
		boolean reSort = true;

		// calculate for given image / slice
        if (evalTypeIndex <= 0 || mz == 1)
        {
        	// create pore masks
			boolean[][][] poreMask = poreMskThres(new double[][] {data[0]});
			IJ.showStatus("Calculate pore size distribution...");
			// calculate the PSD of the current slice
			selsk = calculatePSD(mx, my, 1, poreMask[0], poreMask[1]);
			// poreMask[0] was inverted by calculatePSD, so the mask for the path search is rebuilt
			// from the radius classes: every pixel with a class above 0 is pore.
			calculateTortuosities(mx, my, 1, getPoreMask(selsk), reSort);
        }
        // calculate after getting all slices
        else if (stackID == mz)
        {
        	IJ.showProgress(50,  100);
			// create pore masks
			boolean[][][] poreMask = poreMskThres(data);
			IJ.showStatus("Calculate pore size distribution...");
			// calculate the PSD of the entire volume
			selsk = calculatePSD(mx, my, mz, poreMask[0], poreMask[1]);
			calculateTortuosities(mx, my, mz, getPoreMask(selsk), reSort);
		}
        // output
        imageOutput(mz, selsk, ip);
        monitor.stop();
		// infoStr collects the text of all slices, so the window opens once, after the last slice.
		if (stackID == mz)
		{
			if (evalTypeIndex > 0 && mz > 1) IJ.showProgress(90,  100);
			// write information about process into text window
			new TextWindow("PSD of " + ima.getTitle(), infoStr, 800, 800);
		}
	}

	/**
	 * Converts the mask of PSDs to a binary mask of pore locations and non-pore.
	 * @param selsk the mask of PSDs
	 * @return binary mask of pore locations (i.e. all data > 0)
	 */
	public boolean[][] getPoreMask(int[][] selsk)
	{
		// Assumes all rows are as long as row 0. Classes of 0 or below count as non-pore.
		boolean[][] result = new boolean[selsk.length][selsk[0].length];
		for (int i = 0; i < selsk.length; i++)
		{
			for (int j = 0; j < selsk[i].length; j++)
			{
				if (selsk[i][j] > 0) result[i][j] = true;
			}
		}
		return result;
	}

	/**
	 * Reads the current image or slice into the data array.
	 * @param ip the image given by an image processor
	 * @return Image size (mx, my, mz): image width, height, and no. of slices
	 */
	public int[] imageInput(ImageProcessor ip)
	{
		// The image given to setup is kept for all slices of this plugin instance.
		if (ima == null)
		{
			ima = WindowManager.getCurrentImage();
		}
		if (processStack && stack == null) stack = ima.getStack();;

		// next slice
		stackID++;
		ImageProcessor ip1 = null;
		if (processStack) ip1 = stack.getProcessor(stackID);
		else ip1 = ima.getProcessor();

		// crop image
		ip1 = ip1.crop();

		// read image information
		int mx = ip1.getWidth();
		int my = ip1.getHeight();
		int mxy = mx * my;
		int imaTyp = ima.getType();
		// separate processing of stack and single image
		int mz = ima.getNSlices();
		if (!processStack) mz = 1;;
		ima.getProcessor().getNChannels();

		// check image consistency
		if (mxyz == null) mxyz = new int[3];
		if (mxyz[0] == 0) mxyz[0] = mx;
		if (mxyz[1] == 0) mxyz[1] = my;
		if (mxyz[2] == 0) mxyz[2] = mz;
		if (mxyz[0] != mx || mxyz[1] != my || mxyz[2] != mz)
		{
            IJ.error("Error", "Image size " + mx + " x " + my + " x " + mz +
            				  " does not agree with " + mxyz[0] + " x " + mxyz[1] + " x " + mxyz[2]);
			return null;
		}

		// convert to image object format
		int ind = 0, bitd = 8;
		// A single-slice array is made fresh for each call. The volume array is allocated at slice
		// 1 and filled row by row, so data must not be replaced between the slices of a volume.
		if (evalTypeIndex <= 0 || mz == 1)
		{
			// array for a single slice
			data = new double[1][mxy];
			ind = 0;
		}
		else
		{
			if (stackID == 1)
			{
				// array for all slices
				data = new double[mz][mxy];
			}
			ind = stackID - 1;
		}

		// read signal data
		double va = 0;
		switch (imaTyp)
		{
		case ImagePlus.GRAY8:
		case ImagePlus.COLOR_256:
			// read in unsigned byte format
			bitd = 8;
			byte a8[] = (byte[]) ip1.getPixelsCopy();
			for (int i = 0; i < mxy; i++)
			{
				// Java bytes are signed, e.g. -1 becomes 255.
				if (a8[i] >= 0) va = a8[i]; else va = 256 + a8[i];
				data[ind][i] = va;
			}
			break;
		case ImagePlus.GRAY16:
			// read in unsigned 16 bit format
			bitd = 16;
			short a16[] = (short[]) ip1.getPixelsCopy();
			for (int i = 0; i < mxy; i++)
			{
				va = a16[i];
				// E.g. -1 becomes 65535.
				if (va < 0) va = 65536 + va;
				data[ind][i] = va;
			}
			break;
		case ImagePlus.GRAY32:
			// read in float format
			bitd = 32;
			float a32[] = (float[]) ip1.getPixelsCopy();
			for (int i = 0; i < mxy; i++)
			{
				data[ind][i] = a32[i];
			}
			break;
		case ImagePlus.COLOR_RGB:
			// read in int format
			bitd = 8;
			int a0[] = (int[]) ip1.getPixelsCopy();
			for (int i = 0; i < mxy; i++)
			{
				// The packed RGB int is stored unchanged, so the thresholds compare whole packed
				// pixel values, not a gray level.
				data[ind][i] = a0[i];
			}
			break;
		// Other image types leave the row filled with zeros.
		default:
			break;
		}
		return new int[] { mx , my, mz };
	}

	/**
	 * Display the PSD results.
	 * @param mz number of slices
	 * @param clsk PSD results
	 * @param ip the image given by an image processor as container for the output images
	 */
	public void imageOutput(int mz, int[][] clsk, ImageProcessor ip)
	{
		// clsk is null for the slices collected before the last one in volume mode.
		if (clsk == null || (!imaGray && !imaRGB)) return;
        if (evalTypeIndex > 0 && mz > 1)
        {
        	if (stackID == mz)
        	{
				// maximum pore radius class for the lookup table
				if (maxiDist <= 0)
				{
					maxiDist = Math.round(clsk[0][0]);
					for (int ka = 0; ka < clsk.length; ka++)
					{
						for (int kb = 0; kb < clsk[0].length; kb++)
						{
							maxiDist = (clsk[ka][kb] > maxiDist) ? Math.round(clsk[ka][kb]) : maxiDist;
						}
					}
				}
        		// Slices must arrive in order 1..mz, since addToStack shows the stack when slice
        		// mz arrives.
        		for (int ka = 0; ka < mz; ka++)
				{
					distanceImages(clsk[ka], ka + 1, ip);
				}
        	}
        }
        else
        {
	    	distanceImages(clsk[0], stackID, ip);
        }
	}

	/**
	 * Converts a given multi-point ROI (region of interest) object to a list of selected points.
	 * @param roi the ROI object
	 * @param imp the given image in ImagePlus format
	 * @return the selected points (x, y, z) and their gray values
	 */
	public static Object[] roi2Points(Roi roi, ImagePlus imp)
	{
		// read ROI type
		int roityp = roi.getType();
		int[][] points = null;
		double[] dvals = null;

		if (roi != null)
		{
			// get the selection bounds
			Rectangle r = roi.getBounds();
			if (r != null)
			{
				int xs = (int)Math.round(r.getX());
		        int ys = (int)Math.round(r.getY());
		        int wr = (int)Math.round(r.getWidth());
		        int hr = (int)Math.round(r.getHeight());

				// read ROI mask
				ImageProcessor maskIP = null;
				byte roiMask8[] = null;
				if (roi != null) maskIP = roi.getMask();

				// get ROI values
				if (maskIP != null) roiMask8 = (byte[]) maskIP.getPixelsCopy();
				else
				{
					// no roi mask
					roiMask8 = new byte[wr * hr];
					Arrays.fill(roiMask8, (byte) 0xff);
				}

				if (roityp == Roi.POINT)
				{
					// Point coordinates are relative to the selection bounds; xs and ys are added
					// below.
					int[] xpt = ((PolygonRoi) roi).getXCoordinates().clone();
					int[] ypt = ((PolygonRoi) roi).getYCoordinates().clone();

					// copy coordinates
					int[] xpt1 = xpt.clone();
					int[] ypt1 = ypt.clone();

					// remove duplicate points
					int anzRmv = 0;
					for (int kxpt = 0; kxpt < xpt.length; kxpt++)
					{
						boolean pintsNew = true;
						for (int kpnt = 0; kpnt < anzRmv; kpnt++)
						{
							if (xpt1[kpnt] == xpt[kxpt] && ypt1[kpnt] == ypt[kxpt]) pintsNew = false;
						}
						if (pintsNew)
						{
							xpt1[anzRmv] = xpt[kxpt];
							ypt1[anzRmv] = ypt[kxpt];
							anzRmv++;
						}
					}
					if (anzRmv < xpt.length)
					{
						xpt = new int[anzRmv];
						ypt = new int[anzRmv];
						System.arraycopy(xpt1, 0, xpt, 0, anzRmv);
						System.arraycopy(ypt1, 0, ypt, 0, anzRmv);
					}

					// all points lie on the current slice
					int[] zpt = new int[xpt.length];
					// getSlice is 1-based and the z index 0-based; in a single image z stays 0.
					if (imp.getNSlices() > 1) Arrays.fill(zpt, imp.getSlice()-1);
					points = new int[xpt.length][3];
					dvals = new double[xpt.length];
					for (int kxpt = 0; kxpt < xpt.length; kxpt++)
					{
						xpt[kxpt] += xs;
						ypt[kxpt] += ys;
						points[kxpt][0] = xpt[kxpt];
						points[kxpt][1] = ypt[kxpt];
						points[kxpt][2] = zpt[kxpt];
					}
					// list all gray values (from current image)
					ImageProcessor imp1 = imp.getProcessor();
					byte a8[] = null;
					short a16[] = null;
					float a32[] = null;
					int a0[] = null;
					int[] ind = null;
					switch(imp.getType())
					{
					case ImagePlus.GRAY8:
					case ImagePlus.COLOR_256:
						a8 = (byte[]) imp1.getPixelsCopy();
						for (int kp = 0; kp < points.length; kp++)
						{
							ind = points[kp];
							if (a8[ind[0] + ind[1] * imp.getWidth()] >= 0) dvals[kp] = a8[ind[0] + ind[1] * imp.getWidth()];
							else dvals[kp] = 256 + a8[ind[0] + ind[1] * imp.getWidth()];
						}
						break;
					case ImagePlus.GRAY16:
						a16 = (short[]) imp1.getPixelsCopy();
						for (int kp = 0; kp < points.length; kp++)
						{
							ind = points[kp];
							float vall = a16[ind[0] + ind[1] * imp.getWidth()];
							if (vall < 0) vall += 65536.F;
							dvals[kp] = vall;
						}
						break;
					case ImagePlus.GRAY32:
						a32 = (float[]) imp1.getPixelsCopy();
						for (int kp = 0; kp < points.length; kp++)
						{
							ind = points[kp];
							float vall = a32[ind[0] + ind[1] * imp.getWidth()];
							dvals[kp] = vall;
						}
						break;
					case ImagePlus.COLOR_RGB:
						a0 = (int[]) imp1.getPixelsCopy();
						for (int kp = 0; kp < points.length; kp++)
						{
							ind = points[kp];
							dvals[kp] = a0[ind[0] + ind[1] * imp.getWidth()];
						}
						break;
					default:
						break;
					}
				}
			}
		}
		return new Object[] { points, dvals };
	}

	/**
	 * Creates a distance image and adds it to the RGB or gray result stack.
	 * @param clsk PSD results
	 * @param zid current slice ID
	 * @param ip the image given by an image processor as container for the output images
	 */
	public void distanceImages(int[] clsk, int zid, ImageProcessor ip)
	{
		// clsk holds the pore radius class for each pixel (the discrete PSD: a grey level)
		int mx = mxyz[0];
		int my = mxyz[1];
		int mz = mxyz[2];
		if (imaGray)
		{
			float[] clskf = new float[clsk.length + mx * barSiz];
			// Pixels with a negative class keep 0, class k is written as its radius rads[k] and a
			// grey level of the discrete PSD as it is.
			for (int km = 0; km < clsk.length; km++) if (clsk[km] >= 0) clskf[km] = (psdEvalIndex == 2) ? clsk[km] : (float) rads[clsk[km]];
			// use gray values
			ip = new FloatProcessor(mx, my + barSiz, clskf, ip.getColorModel());
			if (processStack) nstackGray = addToStack(ip, nstackGray, zid, mx, my + barSiz, mz, ima);
			else new ImagePlus("Pore size image", ip).show();
		}
		if (imaRGB)
		{
			// use rgb
			int[] rgb = colorizeDists(clsk, maxiDist, barSiz, mx, my);
			ip = new ColorProcessor(mx, my + barSiz, rgb);
			if (processStack) nstackRGB = addToStack(ip, nstackRGB, zid, mx, my + barSiz, mz, ima);
			else new ImagePlus("Pore size image", ip).show();
		}
	}

	/**
	 * Add the image ip to the current stack; eventually create a new stack if it not yet exists
	 * @param ip the image which is added
	 * @param stack the stack onto which the image is added (or a new stack created)
	 * @param zid the ID of the slice
	 * @param mx size in x-direction
	 * @param my size in y-direction
	 * @param mz size in z-direction
	 * @param ima1 the processed image, whose slice labels and dimensions the result takes
	 * @return stack the stack onto which the image ip has been added (displayed after the last slice)
	 */
	public static ImageStack addToStack(ImageProcessor ip, ImageStack stack, int zid, int mx, int my, int mz, ImagePlus ima1)
	{
		// Reuses the label of slice zid of the processed image. The stack is shown only when zid
		// reaches mz, with the processed image's dimensions and, for composites, its display mode.
		if (stack == null) stack = new ImageStack(mx, my, ip.getColorModel());
		stack.addSlice(ima1.getStack().getSliceLabel(zid), ip);
        if (zid == mz)
        {
			ImagePlus imNew = ima1.createImagePlus();
			imNew.setStack("Pore size volume", stack);
			int[] dim5d = ima1.getDimensions();
			imNew.setDimensions(dim5d[2], dim5d[3], dim5d[4]);
			if (ima1.isHyperStack()) imNew.setOpenAsHyperStack(true);
			if (ima1.isComposite()) imNew = new CompositeImage(imNew, ((CompositeImage) ima1).getMode());
			imNew.show();
        }
        return stack;
	}

	/**
	 * Convert distance (both Euclidean distance or ball radius) to a gray value notation.
	 * @param clsk distances
	 * @param maxd maximum distance (does not need to agree with output of clsk)
	 * @param bsiz height for an additional color bar within the same image
	 * @param mx size in x-direction
	 * @param my size in y-direction
	 * @return clskb gray coded image
	 */
	public static short[] grayDists(int[] clsk, int maxd, int bsiz, int mx, int my)
	{
		int maxn = maxd;
		if (maxn <= 0)
		{
			maxn = Math.round(clsk[0]);
			for (int ka = 0; ka < clsk.length; ka++)
			{
				maxn = (clsk[ka] > maxn) ? Math.round(clsk[ka]) : maxn;
			}
		}

		// distances
		int my1 = my + bsiz;
		short clskb[] = new short[clsk.length + mx * bsiz];

		for(int kxy = 0; kxy < mx * my; kxy++) clskb[kxy] = (short) Math.round(clsk[kxy]);
		if (bsiz > 0)
		{
			for(int ky = 0; ky < bsiz; ky++)
			{
				for(int kx = 0; kx < mx; kx++)
				{
					// Ramps the bar from 0 at the left to maxn at the right using integer
					// division. E.g. mx = 101 and maxn = 50 give 25 at kx = 50. Needs mx > 1.
					clskb[clsk.length + kx + ky * mx] = (short)(kx * maxn / (mx - 1));
				}
			}
		}
		return clskb;
	}

	/**
	 * Convert distance (both Euclidean distance or ball radius) to a rgb color notation.
	 * @param clsk distances (gray values)
	 * @param maxd maximum distance (does not need to agree with output of clsk)
	 * @param bsiz height for an additional color bar within the same image
	 * @param mx size in x-direction
	 * @param my size in y-direction
	 * @return color coded image
	 */
	public static int[] colorizeDists(int[] clsk, int maxd, int bsiz, int mx, int my)
	{
		int maxn = maxd;
		if (maxn <= 0)
		{
			maxn = Math.round(clsk[0]);
			for (int ka = 0; ka < clsk.length; ka++)
			{
				maxn = (clsk[ka] > maxn) ? Math.round(clsk[ka]) : maxn;
			}
		}
		int minn = 1;
		Color actColor = null;
		int act = 0;
		int r = 0;
		int g = 0;
		int b = 0;
		double INTENS = 0.7;
		double ma = 256;

		// create lookup table
		int[][] lut = new int[4 * (int) ma][3];
		for (int kc = 0; kc < (int) ma; kc++)
		{
			act = 0;
			r = 0;
			g = (int)((ma - 1) * Math.pow(1.0 / ma * kc, INTENS)) - act;
			b = (int)(ma - 1 - act);
			lut[0 * (int) ma + kc][0] = r;
			lut[0 * (int) ma + kc][1] = g;
			lut[0 * (int) ma + kc][2] = b;

			act = 0;
			r = 0;
			g = (int)(ma - 1 - act);
			b = (int)((ma - 1) * Math.pow(1.0 - 1.0 / ma * kc, INTENS)) - act;
			lut[1 * (int) ma + kc][0] = r;
			lut[1 * (int) ma + kc][1] = g;
			lut[1 * (int) ma + kc][2] = b;

			act = 0;
			r = (int)((ma - 1) * Math.pow(1.0 / ma * kc, INTENS)) - act;
			g = (int)(ma - 1 - act);
			b = 0;
			lut[2 * (int) ma + kc][0] = r;
			lut[2 * (int) ma + kc][1] = g;
			lut[2 * (int) ma + kc][2] = b;

			act = 0;
			r = (int)(ma - 1 - act);
			g = (int)((ma - 1) * Math.pow(1.0 - 1.0 / ma * kc, INTENS)) - act;
			b = 0;
			lut[3 * (int) ma + kc][0] = r;
			lut[3 * (int) ma + kc][1] = g;
			lut[3 * (int) ma + kc][2] = b;
		}

		// distances
		int my1 = my + bsiz;
		int clskb[] = new int[clsk.length + mx * bsiz];

		for(int kxy = 0; kxy < mx * my; kxy++)
		{
			clskb[kxy] = 0;
			if (clsk[kxy] > 0)
			{
				// convert to value range of lut
				int ind = Math.round((lut.length - 1) * (clsk[kxy] - minn) / Math.max(maxn - minn, 1));
				ind = (ind < lut.length) ? ind : lut.length - 1;
				actColor = new Color(lut[ind][0], lut[ind][1], lut[ind][2]);
				clskb[kxy] = actColor.getRGB();
			}
			else if (clsk[kxy] < 0)
			{
				// negative values are shown white
				actColor = new Color(255, 255, 255);
				clskb[kxy] = actColor.getRGB();
			}
			else if (clsk[kxy] == 0)
			{
				// zero values are shown black
				actColor = new Color(0, 0, 0);
				clskb[kxy] = actColor.getRGB();
			}
		}
		if (bsiz > 0)
		{
			for(int ky = 0; ky < bsiz; ky++)
			{
				for(int kx = 0; kx < mx; kx++)
				{
					// convert to value range of lut
					int ind = kx * (lut.length - 1) / mx;
					actColor = new Color(lut[ind][0], lut[ind][1], lut[ind][2]);
					clskb[clsk.length + kx + ky * mx] = actColor.getRGB();
				}
			}
		}
		return clskb;
	}

	/**
	 * Creates a binary mask of pores (inside) and material (outside) from the image data.
	 * @param data not used; the masks are always created from the current image data
	 * @return binary mask of pores (inside) and material.  In case of a ROI, there are
	 *     two masks: one for general pore space, and one for the regions out of the ROI
	 */
	public boolean[][][] poreMskThres(double[][] data)
	{
		// The argument is ignored, and the masks are always built from the field data. Both ranges
		// include their limits.
		boolean[][] psk = new boolean[this.data.length][this.data[0].length];
		for (int ka = 0; ka < this.data.length; ka++)
		{
			for (int kb = 0; kb < this.data[ka].length; kb++)
			{
				if (lthres <= this.data[ka][kb] && this.data[ka][kb] <= hthres)
				{
					// voxels belonging to pore space
					psk[ka][kb] = true;
				}
			}
		}
		boolean[][] pskm = null;
		if(!(new Double(lthrsOutROI).isNaN()) && !(new Double(hthrsOutROI).isNaN()))
		{
			pskm = new boolean[this.data.length][this.data[0].length];
			for (int ka = 0; ka < this.data.length; ka++)
			{
				for (int kb = 0; kb < this.data[ka].length; kb++)
				{
					if (lthrsOutROI <= this.data[ka][kb] && this.data[ka][kb] <= hthrsOutROI)
					{
						// voxels belonging to regions out of the ROI
						pskm[ka][kb] = true;
					}
				}
			}
		}
		return new boolean[][][] { psk, pskm };
	}

	/**
	 * Calculates the pore size distribution (PSD) (and performs eventually
	 * the MIP simulation).
	 * @param mx size in x-direction
	 * @param my size in y-direction
	 * @param mz size in z-direction
	 * @param ima256sk binary mask of pores (true) and material (false); inverted in place
	 * @param ima256sk_no_roi binary mask of the regions out of the ROI, or null
	 * @return pore radius class for each voxel
	 */
	public int[][] calculatePSD(int mx, int my, int mz, boolean[][] ima256sk, boolean[][] ima256sk_no_roi)
	{
		// invert the mask, i.e. spheres are grown into the pores
		for (int ka = 0; ka < ima256sk.length; ka++)
		{
			for (int kb = 0; kb < ima256sk[ka].length; kb++)
			{
				// The mask is inverted in place, so the caller's array no longer marks pores after
				// this call. run() therefore derives the tortuosity mask from the returned radius
				// classes and does not reuse poreMask[0].
				ima256sk[ka][kb] = !ima256sk[ka][kb];
			}
		}

        ijps = new xIJprintln("PSD: ");
        try
        {
			// The progress text of both libraries goes to ijps, which the status timer reads.
			xnPoreSizeDistribution.ps = ijps;
			xDijkstra.ps = ijps;
        }
        catch(Exception e) {}

		// create object for the determination of the pore size distribution (and eventually MIP simulation)
		xnPoreSizeDistribution pcl = null;
		if (ima256sk_no_roi == null) pcl = new xnPoreSizeDistribution(mx, my, mz, dxyz[0], dxyz[1], dxyz[2], ima256sk);
		else pcl = new xnPoreSizeDistribution(mx, my, mz, dxyz[0], dxyz[1], dxyz[2], ima256sk, ima256sk_no_roi);
		pcl.units = units;
		pcl.dx = dxyz[0];
        pcl.dy = dxyz[1];
        pcl.dz = dxyz[2];

		// parse for sampling points
		rads = xInputArgs.parseNvariables(srads); // take all radii

		boolean offsetting = true;

		// calculate PSD
		switch (psdEvalIndex) {
		case 0:
			// simulation using mercury intrusion
			if (evalTypeIndex > 1)
			{
				// 3D mercury intrusion simulation
				pcl.calcAllPSD(rads, offsetting, simMipAreaIndex, anzThreads);
			}
			else
			{
				// 2D mercury intrusion simulation
				pcl.calcPSD2D(rads, offsetting, simMipAreaIndex, 0);
			}
			break;
		case 1:
			// continuous definition of a PSD
			if (evalTypeIndex > 1)
			{
				// 3D continuous PSD
				pcl.calcAllPSD(rads, offsetting, -1, anzThreads);
			}
			else
			{
				// 2D continuous PSD
				pcl.calcPSD2D(rads, offsetting, -1, 0);
			}
			break;
		case 2:
			// discrete definition of a PSD
			if (evalTypeIndex > 1)
			{
				// 3D discrete PSD
				pcl.calcClassPSD3D(rads, offsetting, borderCorrIndex);
			}
			else
			{
				// 2D discrete PSD
				pcl.calcClassPSD2D(rads, offsetting, borderCorrIndex);
			}
			break;
		}

		// read back the radius classes
		rads = pcl.rads;
		radMip = pcl.radMip;
		// writePsdToText prints radMip[0], so it must not be null.
		if (radMip == null) radMip = new double[] { 0 };

		// write back the results
		anzvox = pcl.anzvox;
		psd = pcl.psd;

		// write back total and pore volume
		totvol = pcl.totvol;
		porvol = pcl.porvol;

	    // plot PSD
	    plt1 = new xPlot(imageTitle);
		plotPsdFigure(plt1);

		// write the results as text
		String datp = writePsdToText(mx, my, mz);

		// write the results into a textfile
		// textfile: #rows: pore radius,  #vox, volume per pore radius class
		if (write2File && ofilnam != null && ofilnam.length() > 0)
		{
			xFile.mkdir(ofilnam);
			String datnam = ofilnam;
			// write PSD results
			switch (psdEvalIndex)
			{
			case 0:
				// MIP PSD
				if (evalTypeIndex > 1) datnam += "/xPoreSizeDistributionMIP3D_.txt";
				else datnam += "/xPoreSizeDistributionMIP2D_.txt";
				break;
			case 1:
				// continuous PSD
				if (evalTypeIndex > 1) datnam += "/xPoreSizeDistributionContinuous3D_.txt";
				else datnam += "/xPoreSizeDistributionContinuous2D_.txt";
				break;
			case 2:
				// discrete PSD
				if (evalTypeIndex > 1) datnam += "/xPoreSizeDistributionDiscrete3D_.txt";
				else datnam += "/xPoreSizeDistributionDiscrete2D_.txt";
				break;
			}
            // The slices of a stack evaluated one by one go on in the file opened with slice 1.
            neufi = write2Textfile(datp, (stackID > 1 && mz == 1) ? neufi : datnam, false);
        }

		// return pore radius classes
		return pcl.imsk;
	}

	public void calculateTortuosities(int mx, int my, int mz, boolean[][] ima256sk, boolean reSort)
	{
		// ima256sk: binary mask of pores and material

		// calculate tortuosities
		if (pnts != null && dvals != null)
		{
			// points given
			// set 2D images to z position equal zero
			if (mz == 1)
			{
				// For a single slice the z of the selection is dropped, so points set on any slice
				// of a stack index this slice.
				for (int kp = 0; kp < pnts.length; kp++) pnts[kp][2] = 0;
			}
			IJ.showStatus("Calculate some specified tortuosities...");
		    // Points alternate start, end, and an odd last point is ignored. Each index is x +
		    // y*mx + z*mx*my, e.g. mx = 100, my = 50 and (3, 4, 2) give 10403. writeTortuToText
		    // reads the results as [start][end] for all combinations.
		    start = new int[pnts.length / 2];
		    end = new int[pnts.length / 2];
			for (int kpt = 0; kpt < pnts.length / 2; kpt++)
			{
				start[kpt] = pnts[2 * kpt][0] + pnts[2 * kpt][1] * mx + pnts[2 * kpt][2] * mx * my;
				end[kpt] = pnts[2 * kpt + 1][0] + pnts[2 * kpt + 1][1] * mx + pnts[2 * kpt + 1][2] * mx * my;
			}
			// calculate straight and shortest length of the path(s)
			Object[] sldc = xDijkstra.shortestPath(mx, my, mz, ima256sk, dxyz[0], dxyz[1], dxyz[2], start, end, true, true, true, reSort);
			ddists = (double[][]) sldc[0];
			sdists = (double[][]) sldc[1];
			resPaths = (int[][][]) sldc[2];
			torts = (double[][]) sldc[5];
			conts = (double[][]) sldc[6];
		}
		if (startFaceIndex != 0 && endFaceIndex != 0)
		{
			// faces given --> all points on these faces are searched
			int face0 = startFaceIndex;
			int face1 = endFaceIndex;
			// Single slices and the slice-sum mode use the 2D face codes; only the 3D mode uses
			// the 6 face codes. writeTortuToText repeats this mapping and must stay in step with
			// it.
			if (evalTypeIndex == 1 || mz <= 1)
			{
				face0 = convFace2D[face0];
				face1 = convFace2D[face1];
			}
			else
			{
				face0 = convFace3D[face0];
				face1 = convFace3D[face1];
			}
			IJ.showStatus("Calculate mean tortuosity "+ face0 + "-" + face1 + "...");
			boolean badaux = false;
			Object[] sldc = null;
			if (evalTypeIndex <= 1 || mz <= 1)
			{
				sldc = xDijkstra.shrtPthTrtCnst2D(mx, my, mz, ima256sk, dxyz[0], dxyz[1], dxyz[2], face0, face1, gridSiz, opModeIndex, badaux, reSort);
			}
			else
			{
				sldc = xDijkstra.shrtPthTrtCnst(mx, my, mz, ima256sk, dxyz[0], dxyz[1], dxyz[2], face0, face1, gridSiz, opModeIndex, badaux, reSort);
			}
			ddists1 = (double[]) sldc[0];
			sdists1 = (double[]) sldc[1];
			mineuc1 = (double[]) sldc[2];
			maxeuc1 = (double[]) sldc[3];
            anzHat = ((int[]) sldc[4])[0];
            anzNix = ((int[]) sldc[4])[1];
			// mean tortuosity parameter
			meanTort = ((double[]) sldc[5])[0];
			stdTort = ((double[]) sldc[5])[1];
			meanCons = ((double[]) sldc[5])[2];
			stdCons = ((double[]) sldc[5])[3];
			rsPths = (int[][]) sldc[6];
		}
		// meanTort stays NaN unless a face pair was evaluated.
		if (!(new Double(meanTort).isNaN()))
		{
			// plot function for mean tortuosity
		    plotTortuosity(meanTort, plt1);
		}

		// write the results as text
		String datp = writeTortuToText(mx, my, mz);

		// append the results to the textfile and close it
		if (write2File && ofilnam != null && ofilnam.length() > 0)
		{
            // Appends to the file opened by calculatePSD and closes it after the last slice.
            write2Textfile(datp, neufi, stackID == mxyz[2]);
        }
	}

	/**
	 * Plot results for the pore size distribution.
	 * @param plt the plotting object when plotting multiple images consecutively
	 */
	public void plotPsdFigure(xPlot plt)
	{
		// show plot details
		int labPos = 2;
	    // x- and y- axis description
	    String axisXstr = "Pore radius [" + units + "]";
		String axisYstr = "Size [" + units + "^3]";
	    plt.unitX = axisXstr;
		plt.unitY = axisYstr;
		// every label refers to another function
		switch (psdEvalIndex)
		{
		case 0:
			// PSD: MIP simulation
			if (evalTypeIndex > 1) plt.labels = new String[] { "MIP 3D simulation" };
			else plt.labels = new String[] { "MIP 2D simulation" };
			break;
		case 1:
			// PSD: continuous
			if (evalTypeIndex > 1) plt.labels = new String[] { "Continuous PSD 3D" };
			else plt.labels = new String[] { "Continuous PSD 2D" };
			break;
		case 2:
			// PSD: discrete
			if (evalTypeIndex > 1) plt.labels = new String[] { "Discrete PSD 3D" };
			else plt.labels = new String[] { "Discrete PSD 2D" };
			break;
		}
		plt.labPos = labPos;
		plt.frame.setSize(1000, 500);

		// move plot to right position
		plt.frame.setLocation(30 * currPlotLoc, 30 * currPlotLoc);
        currPlotLoc++;
        Dimension dimensionInit = Toolkit.getDefaultToolkit().getScreenSize();
        if (30 * currPlotLoc > (dimensionInit.getWidth() - 1200))
        {
        	// re-start filling plot windows at the top
            currPlotLoc = 0;
        }
		plt.frame.exitOnClose = false;

		// find ending point for PSD
		int anz = 0;
		while (anz < psd.length && psd[anz] > 0)
		{
			anz++;
		}
		double[] crads = new double[anz];
		double[] cpsd = new double[anz];
		for (int k = 0; k < crads.length; k++)
		{
			crads[k] = rads[k];
			cpsd[k] = psd[k];
		}
		plt.doGrid = true;
		plt.frame.setThick(2);
		plt.plotVals(crads, cpsd);
	}

	/**
	 * Plot the mean tortuosity results.
	 * @param mtor the mean tortuosity
	 * @param plt the plot to which the tortuosity information is added
	 * @return geomerical information for the sine figure
	 */
	public double[] plotTortuosity(double mtor, xPlot plt)
	{
	    double wplot = plt.frame.getSize().width - 2 * xGeomView.insetLeftRight;
	    double hplot = plt.frame.getSize().height - 2 * xGeomView.insetTopBottom;
	    double minx = plt.frame.minx;
	    double maxx = plt.frame.maxx;
	    double miny = plt.frame.miny;
	    double maxy = plt.frame.maxy;
	    // The range is set to 0..1 while drawing, so positions are fractions of the plot area; the
	    // old range is restored at the end.
	    plt.frame.minx = 0;
    	plt.frame.maxx = 1;
    	plt.frame.miny = 0;
    	plt.frame.maxy = 1;

	    // find the sine amplitude whose arc length ratio equals the tortuosity
    	double sini1 = 0.0;
    	double sini = 0.1;
    	for (int k0 = 0; k0 < 12; k0++)
    	{
    		do sini1 += sini; while (xMath.sineLen(sini1) / (2 * Math.PI) < mtor);
    		sini1 -= sini; sini /= 10;
    	}
    	double x0 = 0.75;
    	double x1 = 1;
    	double xl = x1 - x0;
    	double y0 = 0.9;
    	int nsi = 1000;
    	double mtoract = xMath.sineLen(sini1) / (2 * Math.PI);
    	double si1 = 1;
    	while(xMath.sineLen(sini1 / si1) / (2 * Math.PI) > 2) si1++;
    	// Corrects for unequal x and y scales of the plot, so the drawn curve keeps its shape on
    	// screen.
    	double aspect = (wplot / (maxx - minx)) / (hplot / (maxy - miny));
    	double[][] sinpnt = new double[nsi][2];
    	double miny0 = Double.MAX_VALUE;
    	for (int ka = 0; ka < nsi; ka++)
    	{
    		sinpnt[ka][0] = x0 + xl * ka / (nsi - 1);
    		// x spans xl = 0.25 for si1 periods. One period of width xl/si1 stands for 2π, so the
    		// amplitude sini1 is scaled by xl/(si1 * 2π).
    		sinpnt[ka][1] = y0 + xl * sini1 * aspect / (si1 * 2 * Math.PI) *
    							 Math.sin(ka * si1 * 2 * Math.PI / (nsi - 1));
    		miny0 = (sinpnt[ka][1] < miny0) ? sinpnt[ka][1] : miny0;
    	}
    	plt.frame.setThick(2);
		plt.frame.setColor(Color.green);
		plt.frame.addLines(sinpnt);

		// write sine parameter
		plt.frame.setColor(Color.black);
		plt.frame.setThick(1);
		// Frame of width xl and height 2 * xl around the center line y0.
		plt.frame.addLine(new double[] { x0, y0 - xl }, new double[] { x1, y0 - xl });
		plt.frame.addLine(new double[] { x0, y0 - xl }, new double[] { x0, y0 + xl });
		plt.frame.addLine(new double[] { x0, y0 + xl }, new double[] { x1, y0 + xl });
		plt.frame.addLine(new double[] { x1, y0 + xl }, new double[] { x1, y0 - xl });
		plt.frame.setThick(2);
		plt.frame.setFont(new Font("Times New Roman", Font.BOLD, 14));
		String txts = "Tortuosity: %12f";
		String txtsr = xFormat.sprintf(txts, new xParam().put(mtor));
		plt.frame.addText(txtsr, new double[] { x0 + 0.03, miny0 - 0.05 });

		plt.frame.minx = minx;
    	plt.frame.maxx = maxx;
    	plt.frame.miny = miny;
    	plt.frame.maxy = maxy;
		return new double[] { mtoract, sini1, si1 };
	}

	/**
	 * Output for the PSD information results to the text window.
	 * @param mx size in x-direction
	 * @param my size in y-direction
	 * @param mz size in z-direction
	 * @return output text file.
	 */
	public String writePsdToText(int mx, int my, int mz)
	{
		double minval = data[0][0];
		double maxval = data[0][0];
		for (int ka = 0; ka < data.length; ka++)
		{
			for (int kb = 0; kb < data[ka].length; kb++)
			{
				minval = (data[ka][kb] < minval) ? data[ka][kb] : minval;
				maxval = (data[ka][kb] > maxval) ? data[ka][kb] : maxval;
			}
		}
		double vxyz = dxyz[0] * dxyz[1] * dxyz[2];

		// image and slice names
		String filnam = "";
		String affi = "";
		String ffi;
		if (ima.getNSlices() > 1 && mxyz[2] == 1) ffi = ima.getStack().getSliceLabel(ima.getCurrentSlice());
		else
		{
			ffi = ima.getTitle().replace('\\', '/');
			if (ffi.indexOf('/') >= 0) ffi = "*";
            if (mz == 1 && ima.getStack() != null) affi = ima.getStack().getSliceLabel(stackID);
		}
		String dirnam = "";
		// get mother directory of the image
		if (ima.getOriginalFileInfo() != null && ima.getOriginalFileInfo().directory != null)
		{
			dirnam = ima.getOriginalFileInfo().directory.replace('\\', '/');
		}
		String typ = "";
        // Any evalTypeIndex above 0, the slice-sum mode included, gets the 3D label here.
        if (psdEvalIndex == 0 && evalTypeIndex > 0) typ = "3D MIP simulation";
        else if(psdEvalIndex == 0 && evalTypeIndex <= 0) typ = "2D MIP simulation";
        else if(psdEvalIndex == 1 && evalTypeIndex > 0) typ = "3D continuous PSD";
        else if(psdEvalIndex == 1 && evalTypeIndex <= 0) typ = "2D continuous PSD";
        else if(psdEvalIndex == 2 && evalTypeIndex > 0) typ = "3D discrete PSD";
        else if(psdEvalIndex == 2 && evalTypeIndex <= 0) typ = "2D discrete PSD";
		String datp = "";

		// output header
		filnam = dirnam + ffi;
		// In per-slice stack mode the header is written only with slice 1, and each later slice
		// adds just its own image line, since infoStr collects all slices.
		if (stack == null)
		{
			// single image
			datp += xFormat.sprintf("# Macro: %s\n", new xParam().put(macroStr));
			datp += xFormat.sprintf("# Evaluation type: %s\n", new xParam().put(typ));
			datp += xFormat.sprintf("# Single image: %s\n", new xParam().put(filnam));
		}
		else
		{
			// image stack
			if (evalTypeIndex > 0)
			{
				// no single image information about individual stack slices
				datp += xFormat.sprintf("# Macro: %s\n", new xParam().put(macroStr));
				datp += xFormat.sprintf("# Image volume: %s\n", new xParam().put(filnam));
			}
			else
			{
				// single image information about individual stack slices
				if (stackID == 1)
				{
					datp += xFormat.sprintf("# Macro: %s\n", new xParam().put(macroStr));
					datp += xFormat.sprintf("# Image stack: %s\n", new xParam().put(filnam));
				}
				datp += xFormat.sprintf("\n# Image: %s\n", new xParam().put(affi));
			}
		}

		// dimensions + diagnosis information
		datp += xFormat.sprintf("# mx, my, mz: (%d, %d, %d)\n", new xParam().put(mx).put(my).put(mz));
		datp += xFormat.sprintf("# dx, dy, dz: (%f, %f, %f)\n", new xParam().put(dxyz[0]).put(dxyz[1]).put(dxyz[2]));
		datp += xFormat.sprintf("# minval, maxval: %d, %d\n", new xParam().put(minval).put(maxval));
		datp += xFormat.sprintf("# Pore thresholds: %d, %d\n", new xParam().put(lthres).put(hthres));

		datp += xFormat.sprintf("# Radius of performed MIP: %f\n", new xParam().put(radMip[0]));
		// volumes and pore fraction
		String unitstxt = new String("                ").substring(0, 14 - units.length());
		datp += xFormat.sprintf("# Total volume [" + units + "^3]:" + unitstxt + "%16f\n",    new xParam().put(totvol));
    	unitstxt = new String("                ").substring(0, 9 - units.length());
		datp += xFormat.sprintf("# Total pore volume [" + units + "^3]:" + unitstxt + "%16f\n",    new xParam().put(porvol));
		// Dividing the volumes by the voxel volume gives voxel counts.
		datp += xFormat.sprintf("# Total # voxels []:              %16d\n",    new xParam().put(totvol / vxyz));
		datp += xFormat.sprintf("# Total # pore voxels []:         %16d\n",    new xParam().put(porvol / vxyz));
		datp += xFormat.sprintf("# Total pore fraction [%%]:        %16f\n", new xParam().put(100.0 * porvol / totvol));

		datp += "#\n";
		datp += "# Pore radius     #vox >= radius    Pore volume\n";
		unitstxt = new String("                ").substring(0, 15 - units.length());
		datp += "#     [" + units + "]" + unitstxt  + "[]              [" + units + "^3]\n";
		datp += "# -------------------------------------------------\n";

		// print results for each pore radius class
		int k = 0;
		// Rows stop at the first class with no voxels. That class is then printed once more below
		// as the closing row, if it exists.
		while (k < rads.length && anzvox != null && psd != null && anzvox[k] > 0)
		{
			datp += xFormat.sprintf(" %12.6f      %12d    %16f\n", new xParam().put(rads[k]).put(anzvox[k]).put(psd[k]));
			k++;
		}
		if (k < rads.length && anzvox != null && psd != null) datp += xFormat.sprintf(" %12.6f      %12d    %16f\n", new xParam().put(rads[k]).put(anzvox[k]).put(psd[k]));
		// append to the text window output
		infoStr += datp;
		return datp;
	}

	/**
	 * Output of the tortuosity information to the text window.
	 * @param mx size in x-direction
	 * @param my size in y-direction
	 * @param mz size in z-direction
	 * @return output text file.
	 */
	public String writeTortuToText(int mx, int my, int mz)
	{
		// number of decimal places depending on the image extent
		double vxx = dxyz[0], vyy = dxyz[1], vzz = dxyz[2];
		double redge = Math.sqrt(mx * mx * vxx * vxx + my * my * vyy * vyy + mz * mz * vzz * vzz);
		// Decimal places grow for small extents (natural logarithm). redge = 100 gives ln 4.6, lrE
		// 4 and 4 places. redge = 0.05 gives ln -3.0, lrE -2 (truncated toward zero), lord 3 and 7
		// places.
		int lrE = (int)(Math.log(redge));
		if (Math.log(redge) >= 0) lrE = (int) Math.log(redge); else lrE = (int)(Math.log(redge) * 1.000000001);
		int lrE1 = 0;
		if (lrE >=0) lrE1 = lrE; else lrE1 = 1;
		int lord = 0;
		if (lrE<=0) lord = -lrE+1;
		int nachk = 4;
		String fpf = "." + (lord + nachk);

		String datp = "";

		// output dijkstra results
		String formatPath = "Path from point %d (%" + fpf + "f,%" + fpf + "f,%" + fpf + "f) to point %d (%" +
							fpf + "f,%" + fpf + "f,%" + fpf + "f):\n    " +
							"direct distance = %" + fpf + "f, shortest distance = %" + fpf + "f, \n" +
							"tortuosity = %16f, constrictivity = %16f\n";
		String formatPoint = "%d(%" + fpf + "f,%" + fpf + "f,%" + fpf + "f)-->";
		if (ddists != null && sdists != null && torts != null && conts != null)
			{
				datp += "\n";
			for (int ka = 0; ka < start.length; ka++)
			{
				for (int kb = 0; kb < end.length; kb++)
				{
					double tort = sdists[ka][kb] / ddists[ka][kb];
					// direct distance, shortest distance, tortuosity, constrictivity
					datp += xFormat.sprintf(formatPath, new xParam().put(start[ka]).put(dxyz[0] * (start[ka] % mx)).put(dxyz[1] * (start[ka] % (mx * my) / mx)).put(dxyz[2] * (start[ka] / (mx * my))).put(end[kb]).put(dxyz[0] * (end[kb] % mx)).put(dxyz[1] * (end[kb] % (mx * my) / mx)).put(dxyz[2] * (end[kb] / (mx * my))).put(ddists[ka][kb]).put(sdists[ka][kb]).put(torts[ka][kb]).put(conts[ka][kb]));
					if (resPaths != null && resPaths[ka] != null && resPaths[ka][kb] != null)
					{
						String strPth = "    ";
						for (int kp = 0; kp < resPaths[ka][kb].length; kp++)
						{
							strPth += xFormat.sprintf(formatPoint, new xParam().put(resPaths[ka][kb][kp]).put(dxyz[0] * (resPaths[ka][kb][kp] % mx)).put(dxyz[1] * (resPaths[ka][kb][kp] % (mx * my) / mx)).put(dxyz[2] * (resPaths[ka][kb][kp] / (mx * my))));
						}
						datp += strPth;
						// remove the trailing arrow
						datp = datp.substring(0, datp.length() - 3) + "\n";
					}
				}
			}
		}
		if (startFaceIndex > 0 && endFaceIndex > 0)
		{
			String dtyp1 = "(%" + fpf + "f,%" + fpf + "f,%" + fpf + "f)---";
			datp += "\n";
			int face0 = startFaceIndex;
			int face1 = endFaceIndex;
			// Same face mapping as in calculateTortuosities.
			if (evalTypeIndex == 1 || mz <= 1)
			{
				face0 = convFace2D[face0];
				face1 = convFace2D[face1];
			}
			else
			{
				face0 = convFace3D[face0];
				face1 = convFace3D[face1];
			}
			datp += xFormat.sprintf("Paths between edges %d - %d:\n# connected paths: %d, # non-connected paths: %d\nmean tortuosity: %f, std. dev. tortuosity: %f\nmean constrictivity: %f, std. dev. constrictivity: %f\n", new xParam().put(face0).put(face1).put(anzHat).put(anzNix).put(meanTort).put(stdTort).put(meanCons).put(stdCons));
			if (mz > 1)
			{
	            // replace 'edges' by 'faces' if 3D
	            while (datp.indexOf("edges") >= 0)
	            {
					datp = datp.substring(0, datp.indexOf("edges")) + "faces" +
						   datp.substring(datp.indexOf("edges")+5);
	            }
			}
			datp += "\n";
		}
		// append to the text window output
		infoStr += datp;
		return datp;
	}

	/**
	 * Write the results to text file.
	 * @param datp text with the results
	 * @param datnam file name / path for the resulting text file or xFile pointer (for appending the tortuosities)
	 * @param close signals, whether the file writing will be closed after the appending the tortuosity results
	 * @return pointer to the generated file
	 */
	public xFile write2Textfile(String datp, Object datnam, boolean close)
	{
		// neufi is static and replaced by every call, so the returned file is also the one that
		// calculateTortuosities appends to.
		neufi = null;
		if (datnam instanceof String)
		{
			// create new file
		    neufi = new xFile();
    		neufi.open("W", (String) datnam);
		}
		else if (datnam instanceof xFile)
		{
			// append to existing file
			neufi = (xFile) datnam;
		}
		else return null;

		// Written line by line; text after the last newline is not written.
		while (datp.indexOf('\n') >= 0)
		{
			String dat1 = datp.substring(0, datp.indexOf('\n'));
			neufi.write(dat1);
			datp = datp.substring(datp.indexOf('\n')+1);
		}
		if (close) neufi.close();
		return neufi;
	}

	/**
	 * Displays dialog.
	 * @return flag for an aborted dialog: false means abort and other termination of the run procedure.
	 */
	private boolean showDialog()
	{
		// The standard dialog is used while recording or running a macro.
		if (Recorder.record || IJ.macroRunning()) gd = new GenericDialog("Pore size distribution of " + imageTitle);
		else gd = new xNonBlockingGenericDialog("Pore size distribution of " + imageTitle);

		// Other code uses field indices that follow the add order. Strings: 0-2 voxel sizes, 3
		// radii, 4 directory. Choices: 0 PSD type, 1 intrusion area, 2 border, 3 start face, 4 end
		// face, 5 operation mode, 6 evaluation type. Numbers: 0-3 thresholds, 4 grid, 5 max
		// distance ID, 6 bar height, 7 processes. Checkboxes: 0 write, 1 gray, 2 RGB, 3 entire
		// stack. Inserting a field shifts these indices.
		gd.addStringField("Xsize: pixel / voxel size in x", "" + dxyz[0], 16);
		gd.addStringField("Ysize: pixel / voxel size in y", "" + dxyz[1], 16);
		gd.addStringField("Zsize: pixel / voxel size in z", "" + dxyz[2], 16);
		gd.addChoice("PSD evaluation types", psdEval, psdEval[psdEvalIndex]);
		// intrusion area for the MIP simulation
		gd.addChoice("Intrusion area for MIP simulation", simMipArea[simInd], simMipArea[simInd][simMipAreaIndex]);
		// thresholds
		gd.addNumericField("Lower threshold for pores", lthres, 1, 12, "");
		gd.addNumericField("Upper threshold for pores", hthres, 1, 12, "");
		gd.addNumericField("ROI_low: lower threshold for regions out of ROI", lthrsOutROI, 1, 12, "");
		gd.addNumericField("ROI_high: upper threshold for regions out of ROI", hthrsOutROI, 1, 12, "");
		// pore radii
		gd.addStringField("Pore radii (Matlab notation)", srads, 24);
		// treatment of the pores at the border
		gd.addChoice("Border correction", borderCorr, borderCorr[borderCorrIndex]);
		// The 6-face list is offered only for stacks whose last evaluation type was 3D;
		// adjustAreaIdList1 swaps the lists later.
		if (stackSize > 1 && (evalTypeIndex >= 2)) { startFace = faceText3; endFace = faceText3; }
		else { startFace = faceText2; endFace = faceText2; startFaceIndex = Math.min(startFaceIndex, 4); endFaceIndex = Math.min(endFaceIndex, 4); }
		gd.addChoice("Starting face for tortuosity calculations", startFace, startFace[startFaceIndex]);
		gd.addChoice("Ending face for tortuosity calculations", endFace, endFace[endFaceIndex]);
		// Tortuosity operation mode
		gd.addChoice("Operation mode for tortuosity connections", opMode, opMode[opModeIndex]);
		gd.addNumericField("Grid size for tortuosity calculations", gridSiz, 1, 12, "");
		gd.addCheckbox("Write results to output files?", write2File);
		gd.addStringField("Directory for output results", ofilnam, 36);
		gd.addCheckbox("Gray level pore size images?", imaGray);
		gd.addCheckbox("RGB pore size images?", imaRGB);
		gd.addNumericField("Maximal pore distance ID (for LUT)", maxiDist, 0, 12, "");
		gd.addNumericField("Height of color bar", barSiz, 0, 12, "");
		gd.addNumericField("Processes for calculation, number of", anzThreads, 0, 12, "");
		if (stackSize > 1)
		{
			gd.addCheckbox("Entire stack processing?", processStack);
			gd.addChoice("Evaluation types", evalType, evalType[evalTypeIndex]);
		}
		// Sets the initial enabled state of the fields from the current settings.
		new EnableDisableThread(stackSize, processStack, psdEvalIndex, evalTypeIndex, startFaceIndex, endFaceIndex, opModeIndex, gridSiz, imaGray, imaRGB, write2File, gd).start();

		// help button
		hlp = new xImageJhelp(gd, hlpText);
		hlp.createHelpButton();
		gd.addDialogListener(this);
		gd.showDialog();
		if (gd.wasCanceled()) return false;
		if (gd.invalidNumber()) { IJ.error("Error", "Invalid input number"); return false; }
		IJ.register(this.getClass());
		return true;
	}

	/**
	 * Dialog box events.
	 * @param gd dialog box
	 * @param e event
	 * @return always true
	 * @see ij.gui.DialogListener#dialogItemChanged(GenericDialog, AWTEvent)
	 */
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e)
	{
		if (e != null)
		{
			Vector choices = gd.getChoices();
			Vector bocx = gd.getCheckboxes();

			// evaluation type or stack processing changed: adjust the choice lists
			if (stackSize > 1 &&
			   		((e.getID() == 701 && (Choice) choices.elementAt(6) == e.getSource()) ||
			   		  (Checkbox) bocx.elementAt(3) == e.getSource()))
			{
				// processStack here still holds its value from before this event, because the
				// checkboxes are read only further below.
				adjustAreaIdList1(choices, bocx);
			}
		}

		// GenericDialog keeps a separate read position per field type. The reads only have to
		// follow the add order within checkboxes, choices, strings and numbers.
		write2File = gd.getNextBoolean();
		imaGray = gd.getNextBoolean();
		imaRGB = gd.getNextBoolean();
		if (stackSize > 1) processStack = gd.getNextBoolean();

		// select correct list for Intrusion Area if run as macro
		if (IJ.macroRunning()) adjustAreaIdList2(gd.getChoices());

		psdEvalIndex = gd.getNextChoiceIndex();
		simMipAreaIndex = gd.getNextChoiceIndex();
		borderCorrIndex = gd.getNextChoiceIndex();
		startFaceIndex = gd.getNextChoiceIndex();
		endFaceIndex = gd.getNextChoiceIndex();
		opModeIndex = gd.getNextChoiceIndex();
		if (stackSize > 1) evalTypeIndex = gd.getNextChoiceIndex();
		else evalTypeIndex = 0;
		// voxel sizes, optionally followed by their units
		for (int k = 0; k < 3; k++)
		{
			String txt = gd.getNextString().trim();
			// Everything from the first letter on is taken as units, e.g. "2.34km" gives units
			// "km" and value 2.34. A field without letters keeps the previous units, and the last
			// field with letters wins. A letter inside the number, as in "1e-3", is taken as the
			// start of the units too.
			int k1 = 0; while (k1 < txt.length() && !Character.isLetter(txt.charAt(k1))) k1++;
			if (k1 < txt.length())
			{
				units = txt.substring(k1);
				txt = txt.substring(0, k1).trim();
			}
			// Empty or non-numeric text makes new Double throw.
			dxyz[k] = (new Double(txt));
		}
		srads = gd.getNextString();
		ofilnam = gd.getNextString();

		lthres = gd.getNextNumber();
		hthres = gd.getNextNumber();
		lthrsOutROI = gd.getNextNumber();
		hthrsOutROI = gd.getNextNumber();
		// The casts truncate toward zero, e.g. 2.9 gives 2.
		gridSiz = (int)(gd.getNextNumber());
		maxiDist = (int)(gd.getNextNumber());
		barSiz = (int)(gd.getNextNumber());
		anzThreads = (int)(gd.getNextNumber());

		// enable/disable fields
		new EnableDisableThread(stackSize, processStack, psdEvalIndex, evalTypeIndex, startFaceIndex, endFaceIndex, opModeIndex, gridSiz, imaGray, imaRGB, write2File, gd).start();

		// create a macroStr recording
		macroStr = "run(\"xPore Size Distribution\", \"" +
			(write2File ? "write " : "") + (imaGray ? "gray " : "") + (imaRGB ? "rgb " : "") +
			(processStack ? "entire " : "") + "psd=[" + psdEval[psdEvalIndex] + "] " +
			"intrusion=[" + simMipArea[simInd][simMipAreaIndex] + "] " +
			"border=[" + borderCorr[borderCorrIndex] + "] " +
			"starting=[" + startFace[startFaceIndex] + "] " +
			"ending=[" + endFace[endFaceIndex] + "] " +
			"operation=[" + opMode[opModeIndex] + "] " +
			"evaluation=[" + evalType[evalTypeIndex] + "] " +
			"pore=" + srads + " grid=" + gridSiz + " directory=" + ofilnam + " xsize=" + dxyz[0] +
			" ysize=" + dxyz[1] + " zsize=" + dxyz[2] + " lower=" + lthres + " upper=" + hthres +
			" roi_low=" + lthrsOutROI + " roi_high=" + hthrsOutROI +
			" maximal=" + maxiDist + " height=" + barSiz + " processes=" + anzThreads + "\");";
		return true;
	}

	/**
	 * Works on a snapshot of the settings taken at construction. The indices into the choice and
	 * field vectors follow the add order in showDialog.
	 */
	private class EnableDisableThread extends Thread
	{
		private int psdEvalIndex = 1;
		private int evalTypeIndex = 0;
		private int startFaceIndex = 0;
		private int endFaceIndex = 0;
		// tortuosity operation mode
		private int opModeIndex = 0;
		// pore size image output
		private boolean imaGray = false;
		private boolean imaRGB = false;
		// write results to files
		private boolean write2File = false;
		// grid size for tortuosity calculations
		private int gridSiz = 0;
		// if an image stack is present
		private int stackSize = 0;
		private boolean processStack = false;
		// dialog box handle
		private GenericDialog gd;

		public EnableDisableThread(int stackSize, boolean processStack, int psdevsel, int evsel, int starsel, int endsel, int opmod, int grsi, boolean imaGray, boolean imaRGB, boolean write2File, GenericDialog gd)
		{
			this.stackSize = stackSize;
			this.processStack = processStack;
			this.psdEvalIndex = psdevsel;
			this.evalTypeIndex = evsel;
			this.startFaceIndex = starsel;
			this.endFaceIndex = endsel;
			this.opModeIndex = opmod;
			this.gridSiz = grsi;
			this.imaGray = imaGray;
			this.imaRGB = imaRGB;
			this.write2File = write2File;
			this.gd = gd;
		}

		@Override
		public void run()
		{
			// disable / enable fields
			Vector choices = gd.getChoices();
			// MIP Simulation
			if (psdEvalIndex == 0) ((Choice) choices.elementAt(1)).setEnabled(true);
			else ((Choice) choices.elementAt(1)).setEnabled(false);
			// Border correction
			if (psdEvalIndex == 2) ((Choice) choices.elementAt(2)).setEnabled(true);
			else ((Choice) choices.elementAt(2)).setEnabled(false);
			// tortuosity operation mode
			if (startFaceIndex == 0 || endFaceIndex == 0) ((Choice) choices.elementAt(5)).setEnabled(false);
			else ((Choice) choices.elementAt(5)).setEnabled(true);
			// evaluation types, only for entire stack processing
			if (stackSize > 1)
			{
				if (!processStack)
				{
					// disable stack processing
					evalTypeIndex = 0;
					// In a macro the selection is left to the macro options.
					if (!IJ.macroRunning()) ((Choice) choices.elementAt(6)).select(0);
					((Choice) choices.elementAt(6)).setEnabled(false);
				}
				else ((Choice) choices.elementAt(6)).setEnabled(true);
			}
			Vector tfds = gd.getNumericFields();
			// tortuosity: field for the grid size definition
			if (startFaceIndex == 0 || endFaceIndex == 0) ((TextField) tfds.elementAt(4)).setEnabled(false);
			else ((TextField) tfds.elementAt(4)).setEnabled(true);
			// maximal pore distance ID and color bar height
			if (!imaGray && !imaRGB)
			{
				((TextField) tfds.elementAt(5)).setEnabled(false);
				((TextField) tfds.elementAt(6)).setEnabled(false);
			}
			else
			{
				((TextField) tfds.elementAt(5)).setEnabled(true);
				((TextField) tfds.elementAt(6)).setEnabled(true);
            }
            // output directory
			Vector fdls = gd.getStringFields();
			if (write2File) ((TextField) fdls.elementAt(4)).setEnabled(true);
			else ((TextField) fdls.elementAt(4)).setEnabled(false);
		}
	}

	public void adjustAreaIdList1(Vector choices, Vector bocx)
	{
		if (stackSize > 1 && !(((Checkbox) bocx.elementAt(3))).getState())
		{
			// disable stack processing
			evalTypeIndex = 0;
			if (!IJ.macroRunning()) ((Choice) choices.elementAt(6)).select(0);
		}

		// intrusion area list (2D / 3D) depending on the evaluation type
		int simi = simInd;
		// The 3D intrusion list is used only for the 3D evaluation type (index 2).
		if (((Choice) choices.elementAt(6)).getSelectedIndex() != 2) simInd = 0;
		else simInd = 1;
		if (simi != simInd)
		{
			simMipAreaIndex = ((Choice) choices.elementAt(1)).getSelectedIndex();
			((Choice) choices.elementAt(1)).removeAll();
			for (int km = 0; km < simMipArea[simInd].length; km++)
			{
				((Choice) choices.elementAt(1)).add(simMipArea[simInd][km]);
			}
			((Choice) choices.elementAt(1)).setSize(((Choice) choices.elementAt(1)).getPreferredSize());
			// Keeps the selected index across the list swap, clamped to 3, the last 2D entry.
			simMipAreaIndex = (simInd == 0 && simMipAreaIndex > 3) ? 3 : simMipAreaIndex;
			((Choice) choices.elementAt(1)).select(simMipAreaIndex);
		}
		// face lists for the tortuosity computation (2D / 3D)
		int nach = startFace.length > 5 ? 1: 0;
		evalTypeIndex = ((Choice) choices.elementAt(6)).getSelectedIndex();
		int nint = ((processStack && evalTypeIndex == 2) ? 1 : 0);
		if (nach != nint)
		{
			if (stackSize > 1 && evalTypeIndex >= 2) { startFace = faceText3; endFace = faceText3; }
			else { startFace = faceText2; endFace = faceText2; }
			// choice field for the starting face
			startFaceIndex = ((Choice) choices.elementAt(3)).getSelectedIndex();
			((Choice) choices.elementAt(3)).removeAll();
			for (int km = 0; km < startFace.length; km++)
			{
				((Choice) choices.elementAt(3)).add(startFace[km]);
			}
			((Choice) choices.elementAt(3)).setSize(((Choice) choices.elementAt(3)).getPreferredSize());
			// Clamped to 4, the last entry of the 2D list.
			startFaceIndex = evalTypeIndex < 2 && startFaceIndex > 4 ? 4 : startFaceIndex;
			((Choice) choices.elementAt(3)).select(startFaceIndex);
			// choice field for the ending face
			endFaceIndex = ((Choice) choices.elementAt(4)).getSelectedIndex();
			((Choice) choices.elementAt(4)).removeAll();
			for (int km = 0; km < endFace.length; km++)
			{
				((Choice) choices.elementAt(4)).add(endFace[km]);
			}
			((Choice) choices.elementAt(4)).setSize(((Choice) choices.elementAt(4)).getPreferredSize());
			endFaceIndex = evalTypeIndex < 2 && endFaceIndex > 4 ? 4 : endFaceIndex;
			((Choice) choices.elementAt(4)).select(endFaceIndex);
		}
	}

	public void adjustAreaIdList2(Vector choices)
	{
		// intrusion area list depending on the macro options
		String optns = Macro.getOptions();
		int simi = simInd;
		if (optns == null) return;
		if ((optns == null) ||
		    (optns != null && (optns.indexOf("entire ") < 0 || optns.indexOf("evaluation=[3D PSD] ") < 0)))
			simInd = 0;
		else simInd = 1;
		if (simi != simInd)
		{
			((Choice) choices.elementAt(1)).removeAll();
			for (int km = 0; km < simMipArea[simInd].length; km++)
			{
				((Choice) choices.elementAt(1)).add(simMipArea[simInd][km]);
			}
			((Choice) choices.elementAt(1)).setSize(((Choice) choices.elementAt(1)).getPreferredSize());
		}
	}

	/**
	 * Shows the progress status of the calculation.
	 * @param ae action event
	 */
	public void actionPerformed(ActionEvent ae)
	{
		// Runs every 2 s on the timer's event thread. ijps is set in calculatePSD, so nothing is
		// shown before that.
		if (ae.getSource() == monitor && ijps != null)
		{
			IJ.showStatus(ijps.getStr());
		}
	}
}
