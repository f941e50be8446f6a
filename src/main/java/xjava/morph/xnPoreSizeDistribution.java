/*
 * Computes pore size distributions of a 3D voxel volume. A gray value stack, or a ready boolean
 * mask, is thresholded into a pore mask. For a rising list of radii, it then accumulates the pore
 * volume that spheres of at least that radius can fill, optionally counting only what is reachable
 * from one face as in a mercury intrusion (MIP) simulation. Shared state lives in the instance
 * fields: the mask msk (true marks solid), the radii rads, the per-radius counts anzvox and
 * volumes psd, the per-voxel radius index imsk and the flow rate table; a loader (getMask or a
 * mask constructor) must run before any calc method, and calc results feed makeRGBimag,
 * write2Textfile and plotFigure. main parses options, loads images or reads and averages earlier
 * result files, runs one of the slice-wise, classical whole-pore or 3D calculations and writes
 * text results, images and plots, while a worker thread class lets the 3D calculation spread its
 * radii over several threads that share the result arrays.
 */
package xjava.morph;

import java.awt.Color;
import java.awt.Toolkit;
import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.display.xGeomView;
import xjava.display.xPlot;
import xjava.environment.xEnv;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.filter.xFilter;
import xjava.gauss.xGauss;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.printf.xScanf;
import xjava.region.xnRegGrow2D;
import xjava.region.xnnRegGrow3D;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;
import xjava.utilities.xPrintMask;
import xjava.utilities.xStatistics;
import xjava.utilities.xTimer;

public class xnPoreSizeDistribution {
  public	final static boolean	IMDILMORPH		= false;
  public	boolean					doPlotProc		= false;
  /**
   * Inclusive gray value range that readVol marks as pore before getMask inverts the mask.
   */
  public	int						lthres, hthres;
  /**
   * Gray value range of the ROI mask; lthresROI > hthresROI, such as the 0 and -1 passed by most
   * constructors, means no ROI is read.
   */
  public	int						lthresROI, hthresROI;
  /**
   * Number of exit-face voxels inside the ROI, or all of them without ROI; set by the MIP
   * calculations.
   */
  public	int						pixROI;
  /**
   * Volume of the counted region and of its pore part in units cubed, i.e. voxel counts times
   * dx*dy*dz.
   */
  public	double					totvol, porvol;
  public	String 					filnam, preamble;
  /**
   * Voxel counts per axis, gray value range of the raw volume, and number of result files averaged
   * into this object.
   */
  public	int						mx, my, mz, minval, maxval, anzFils			= 1;
  /**
   * Length unit of dx, dy and dz; ounis is the unit used for output, converted with transUnits.
   */
  public	String					units			= "nm";
  public	String					ounis			= "nm";
  public	double					dx, dy, dz;
  /**
   * msk[z][x + y*mx] is true for solid or excluded voxels and false for pore voxels; mskROI is
   * true for voxels outside the region of interest.
   */
  public	boolean					msk[][], mskROI[][];
  /**
   * rads[0] is 0 after any calc method, which prepends it when missing; anzvox[k] and psd[k]
   * belong to rads[k], psd in units cubed.
   */
  public	double					rads [];
  public	int						anzvox[];
  public	double					psd  [];
  /**
   * Per-radius standard deviation, set only when several result files are averaged or a file with
   * that column is read.
   */
  public	double					stddev []		= null;
  /**
   * flowRate[1] and flowRate[2] hold the share of entry and exit face voxels reached per radius
   * and flowRate[0] their difference; null without an intrusion face.
   */
  public	double					flowRate[][];
  /**
   * MIP sub results: radMip[j] is the intrusion radius of step j, anzMip[j] and psdMip[j] the PSD
   * of the volume intruded at that radius, with slot 0 describing the whole pore space.
   */
  public	double					radMip []		 ;
  public	int					 	anzMip [][]		 ;
  public	double					psdMip [][]		 ;
  /**
   * Per voxel: -1 for solid, otherwise the index in rads of the largest radius whose filled volume
   * covers it (0 if none); the classical methods overwrite it with pore sizes scaled to 0..255.
   */
  public	int						imsk[][];
  /**
   * Stream for progress output and warnings of the calc methods.
   */
  public static PrintStream			ps = System.out;


/**
 * With -d a debug run on a text mask from the development folder, otherwise the option driven run.
 * Parsing fills local settings; then either images are loaded and a calculation runs, or result
 * files are read and averaged. Both paths end with unit conversion, plotting, console output and
 * writing the result text files.
 */
public static void main (String[] argv) {
	try {
	boolean doDebug = false;
	// -d is tested before the full option parser because it decides which branch runs and the
	// debug branch never calls the parser.
	if (xInputArgs.getParam(argv,"-d") != null)	doDebug = true;
	// An empty call is replaced by the single option '-u' before any parsing.
	if (argv.length==0)
		argv = new String[] {"-u"};

	xnPoreSizeDistribution psdRes = null;
	int		verbose			= 0;
	String 	plotFile		= null;
	int   	displaySize [] 	= null;
	String	ounis			= null;
	int		mipPSDint		= -1;
	String	env				= xEnv.getEnv ("HOME");
	String  outDir			= env + "xjava/morph/Develop/Test/";
	int   	doCalcType 		= 0;
	int		volumeNo		= 0;
	String	filnam;

	if (doDebug) {
		String devDir = env + "xjava/morph/Develop/";
		// Debug test masks; -w picks one by index and an index past the end exits at once.
		String volNams [] = new String[] {"xMsk00.txt","xMsk01.txt","xMsk02.txt","xMsk03.txt","xMsk04.txt","xMsk05.txt","xMsk06.txt","xMsk07.txt","xMsk08.txt","xMskAA.txt","xMskCa.txt","xMskCb.txt","xMskWa.txt","xMskWb.txt","xMskSa.txt","xMskSb.txt","xMskLa.txt","xMskLb.txt","xMskKa.txt","xMskFa.txt"
				, "xMskRa.txt"
				, "xMskVa.txt"
				, "xMskVb.txt"
				, "xMskS1.txt"
				, "xMskS2.txt"
				, "xMskS3.txt"
				, "xMskSs.txt"
		};
		if (xInputArgs.getParam(argv,"-w" ) != null)
			volumeNo = Integer.parseInt (xInputArgs.getParam(argv,"-w" ));
		if (volumeNo >= volNams.length)
			System.exit(0);
		filnam		= devDir + volNams [volumeNo];
		int pci 	= 0;
		if (xInputArgs.getParam (argv,"-p" ) != null)
			pci = Integer.parseInt (xInputArgs.getParam(argv,"-p" ));
		if (xInputArgs.getParam (argv,"-s" ) != null)
			mipPSDint = Integer.parseInt (xInputArgs.getParam(argv,"-s" ));

		// nreadMask returns {mx, my, mz, mask}; the mask is passed on unchanged, so its true
		// entries count as solid in the constructor below.
		Object imvol [] 	= xTextFileReader.nreadMask(filnam);
		int mx			= (Integer) 	imvol[0];
		int my			= (Integer) 	imvol[1];
		int mz			= (Integer) 	imvol[2];
		// Debug voxel size is fixed at 10 in each axis.
		double dx 		= 10.0;
		double dy 		= 10.0;
		double dz 		= 10.0;
		boolean msk 	[][] = (boolean[][])		imvol[3];

		boolean mskCbt [][] = new boolean [msk.length][];
		for (int zi=0; zi<msk.length; zi++)
			mskCbt 	[zi] = msk[zi].clone();

		xImageVolIO.writeVol (outDir, "xMsk", msk, new int[] {mx, my, mz}, new double [] {dx, dy, dz});

		// Debug radii; calcPSD prepends 0, giving six radii in rads.
		double[] radV2	= 	{10.0,20.0,40.0,70.0,120.0};

		psdRes = new xnPoreSizeDistribution (mx, my, mz, dx, dy, dz, msk);
		ounis = psdRes.ounis;
		// Here mipPSDint is passed in the areaID position with a sub-PSD step of 0, so -s picks
		// the intrusion face; -p above 1 switches to the threaded calcPSD.
		if (pci <= 1)
			psdRes.calcPSD (radV2, true, mipPSDint, 0);
		else
			psdRes.calcPSD (radV2, true, mipPSDint, 0, pci);

		// imsk is copied so that printing solid voxels as 61 does not alter the result that
		// makeRGBimag reads next.
		int imskPrint [][] = new int [psdRes.imsk.length][mx*my];
		for (int zi=0; zi<mz; zi++)
			System.arraycopy(psdRes.imsk[zi], 0, imskPrint[zi], 0, mx*my);
		// negative (non-pore) entries are printed as 61
		for (int zi=0; zi<imskPrint.length; zi++)
			for (int vi=0; vi<imskPrint[zi].length; vi++)
				if (imskPrint[zi][vi] < 0) imskPrint[zi][vi] = 61;
		xPrintMask.printMsk (mx, my, mz, imskPrint);
		psdRes.makeRGBimag(env + "xjava/morph/Develop/Test/", "xBWradii", "xRGBradii");
	} else {

		// Defaults for the option parser; each may be overridden by the reads below and is shown
		// in the help text.
		filnam = env + "xjava/morph/Develop/Test/Images/";
		outDir = null;
		String  preambleBw		= null;
		String  preambleRgb		= null;
		boolean printDetail		= false;
		boolean	doPlotProc		= false;
		displaySize 			= new int[] {1024, 512};
		int		displayMask		= 0;
		int		lthres			= 0, hthres	= 128;
		double	Vist			= 0.0;
		boolean doMipIntrusion	= true;
		boolean doCylinder 		= false;
		boolean doInvert	 	= false;
		double	replicFakt		= 0.0;
		int		replicDim		= 1;
		int		doROI			= 0;
		int		lthresROI		= 0;
		int		hthresROI		= 255;
		String	poreRadTxt 		= "0:99";
		double 	radV []			= null;
		// '-' means no filter; -hm sets 'm' (median) and -hg sets 'g' (Gauss).
		int 	filterType 		= '-';
		int 	filterDim [] 	= null;
		double  filterSig [] 	= null;
		int		borderCorr		= 0;
		String	units			= "nm";
		ounis					= units;
		String	readRes			= null;
		String[] readResArr		= new String[0];
		// The default thread count is the number of available processors.
		int processorAnz		= Runtime.getRuntime().availableProcessors();
		boolean checkOnly		= false;

		// parms holds one entry per option in the order of the put calls below, null when that
		// option is absent; the help text embeds the current defaults.
		Object[] parms = xArgs.getArgs(argv,"xjava.morph.xnPoreSizeDistribution","Calculates the pore size distribution for a 3D pore structure: i.e. the distribution of the pore radii (not diameters!).  \n"+
			"Example call: \n" +
			">\n" +
			"> java -Xmx16g xjava.morph.xnPoreSizeDistribution \n" +
			"-f /data/Images/Zement/sn70_28d_20kx_06070502_new/3normBg/ \n" +
			"-o /data/Images/Zement/sn70_28d_20kx_06070502_new/7results/PSD/ \n" +
			"-t 0 80 -r 5:5:10000 -s 0 -p 1 -vi\n" +
			">\n" +
			"reads a 3D pore volume from '.../3normBg/', thresholds the pores between " +
			"0 and 80 and calculates the pore size distribution (option '-s 0' effects " +
			"MIP simulation, assuming plane 0 -- the xy-plane -- for mercury intrusion).  " +
			"The pore radii rr = 5,10,15,...,10000nm will be calculated (in fact, the " +
			"largest pores would already occur at rr = 410nm).  The program works with " +
			"one single process (option '-p 1').  Option '-vi' causes some information " +
			"to be printed to the shell while calculating."
			,new xArgs()
			.put ("-d" ,'b',"Debug mode?  (Default: "+(doDebug)+")")
			.put ("-w  <volumeNo>",'i',"Choose volume number in debug mode.  (Default: "+(volumeNo)+")")
			.put ("-s  <id>",'i',"Calculate MIP simulation?  If >= 0, define area ID (0-5).  (Default: "+(mipPSDint)+")")
			.put ("-f  < file>",'s',"Image file or image directory containing pore images for 3D evaluation.  (Default: "+(filnam)+")")
			.put ("-o  <dir>",'s',"Directory for output.  (Default: "+(outDir)+")")
			.put ("-ob  <imaBW>",'s',"Output image preamble for gray level images (write no imges if null or empty).  (Default: "+(preambleBw)+")")
			.put ("-or  <imaRGB>",'s',"Output image preamble for RGB images (write no imges if null or empty).  (Default: "+(preambleRgb)+")")
			.put ("-vi",'i',"Print information to terminal?  (Default: "+(verbose)+")",0)
			.put ("-g  <[plotfilnam]>",'s',"Graphically plot information?  If an optional file name is provided (either with extension .png or .eps), the plot is written to file.  (Default: "+(plotFile)+")")
			.put ("-gp" ,'b',"Plot in percent instead of units?  (Default: "+(doPlotProc)+")")
			.put ("-e  <sizx sizy>",'i',"Display size in x and y.  (Default: "+(displaySize[0])+", "+(displaySize[1])+")",2)
			.put ("-vm <displaySize>",'i',"Display size for 3D mask.  (Default: "+(displayMask)+")")
			.put ("-t  <lthres hthres>",'i',"Lower and upper threshold for pores.  (Default: "+(lthres)+", "+(hthres)+")",2)
			.put ("-i  <rel>",'d',"Relative pore volume measured by intrusion for determination of threshold.  (Default: "+(Vist)+")")
			.put ("-im" ,'b',"Calculate relative pore volume by MIP intrusion (instead of just determining the total pore volume)?  (Default: "+(doMipIntrusion)+")")
			.put ("-z" ,'b',"Assume cylindrical samples and mask out external regions.  (Default: "+(doCylinder)+")")
			.put ("-j" ,'b',"Invert pore mask after thresholding?  (Default: "+(doInvert)+")")
			.put ("-k2  <replicFakt>",'d',"Replicate volume in 2D by a volume factor by mirroring.  (Default: "+(replicFakt)+")")
			.put ("-k3  <replicFakt>",'d',"Replicate volume in 3D by a volume factor by mirroring.  (Default: "+(replicFakt)+")")
			.put ("-m  <lthres hthres>",'i',"Lower and upper threshold for ROI.  (Default: "+(lthresROI)+", "+(hthresROI)+")",2)
			.put ("-r  <poreRadii>",'s',"A set of pore radii.  Uses Matlab notation, that is, ':' is allowed, i.e. '0:3' means 0,1,2,3 or '5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 (comma separated numbers are allowed as well).  (Default: "+(poreRadTxt)+")")
			.put ("-hm <filtTyp>",'i',"Apply median filter before thresholding. Specify width of median filter in each dimension.  (Default: "+((char) filterType)+")",3)
			.put ("-hg <widx widy widz sigx sigy sigz>",'d',"Apply Gauss filter before thresholding.  Specify width and sigma of Gauss filter in each dimension.  (Default: "+(filterDim)+")",6)
			.put ("-c1"  ,'b',"Perform 2D calculations by summing up the PSD results of all slices.  (Default: "+(doCalcType==1)+")")
			.put ("-c2"  ,'b',"Perform classical 2D calculations of circle equivalents for all pores.  (Default: "+(doCalcType==2)+")")
			.put ("-c3"  ,'b',"Perform classical 3D calculations of sphere equivalents for all pores.  (Default: "+(doCalcType==3)+")")
			.put ("-c4"  ,'b',"Perform 2D calculations by summing up the PSD results of all slices, MIP possible.  (Default: "+(doCalcType==4)+")")
			.put ("-b",'i',"Perform correction of border pores (0: none, 1: omitting border pores, 2: doubling border pores).  This option is valid for classical 2D or 3D calculations only.  (Default: "+(borderCorr)+")")
			.put ("-un",'s',"Units for the pixel size.  (Default: "+(units)+")")
			.put ("-uo",'s',"Output units for the pixel size.  (Default: "+(ounis)+")")
			.put ("-ri  <filename>",'s',"Read results from input file.  (Default: '"+readRes+"')")
			.put ("-p  <#process>",'i',"Number of parallel processes used.  (Default: "+(processorAnz)+")")
			.put ("-l" ,'b',"Only list parameters (without performing any calculations)?  (Default: "+(checkOnly)+")")
			);

		// parms[0] and parms[1] belong to -d and -w, read elsewhere, so reading starts at -s. idx
		// must step through the options in exactly the put order; inserting an option above
		// requires a matching read here or every later value shifts.
		int idx = 2;
		if (parms [idx++]!=null)	mipPSDint = (Integer) parms[idx-1];
		if (parms [idx++]!=null)	filnam = ((String) parms[idx-1]).replace('\\','/');
		// des is the file or folder name without path and extension: '/data/run1/' gives 'run1',
		// 'a/b/vol.tif' gives 'vol'; it becomes the preamble of result names.
		String des = filnam.trim();
		if (des.endsWith("/")) des = des.substring(0,des.length()-1);
		if (des.indexOf('/') >= 0)	des = des.substring(des.lastIndexOf('/')+1);
		if (des.indexOf('.') >= 0)	des = des.substring(0,des.lastIndexOf('.'));

		// Without -o the output goes to the input folder, or to the folder containing an input
		// file; if the input does not exist outDir stays null and nothing is written.
		if (parms [idx++]!=null)	outDir = ((String) parms[idx-1]).replace('\\','/');
		else if (new File(filnam).exists()) {
			if (new File(filnam).isDirectory())
				outDir = filnam;
			else if (filnam.indexOf('/') >= 0)
				outDir = filnam.substring(0,filnam.lastIndexOf('/')+1);
		}
		if (outDir != null)
			xFile.mkdir (outDir);
		if (parms [idx++]!=null)	preambleBw = ((String) parms[idx-1]).replace('\\','/');
		if (parms [idx++]!=null)	preambleRgb = ((String) parms[idx-1]).replace('\\','/');
		// -vi without a number means level 2; level 2 or more also turns on the detailed progress
		// output of the calc methods.
		if (parms [idx++]!=null)	{int vi[] = (int[]) parms[idx-1];
			if (vi.length > 0)				verbose	= vi[0];
			else							verbose	= 2;
			if (verbose >= 2)				printDetail = !printDetail;		}
		// A value beginning with '-' is taken as no file name; the empty name still enables
		// plotting, since only null disables it.
		if (parms [idx++]!=null)	{plotFile =	((String) parms[idx-1]).replace('\\','/').trim();
			if (plotFile.startsWith("-")) plotFile = "";}
		// Each boolean option flips its default when present.
		if (parms [idx++]!=null)	doPlotProc = !doPlotProc;
		if (parms [idx++]!=null)	displaySize = (int[])	parms[idx-1];
		if (parms [idx++]!=null)	displayMask = (Integer)	parms[idx-1];
		if (parms [idx++]!=null)	{int ti[] = (int[])	parms[idx-1];
			lthres	= ti[0];hthres	= ti[1];												}
		if (parms [idx++]!=null)	Vist		 = (Double)		parms[idx-1];
		if (parms [idx++]!=null)	doMipIntrusion = !doMipIntrusion;
		if (parms [idx++]!=null)	doCylinder =	!doCylinder;
		if (parms [idx++]!=null)	doInvert		 = !doInvert;
		// -k2 and -k3 share replicFakt; when both are present -k3 is read last and wins, selecting
		// 3D.
		if (parms [idx++]!=null)	{replicDim = 0;
			replicFakt		= (Double)		parms[idx-1];				}
		if (parms [idx++]!=null)	{replicDim = 1;
			replicFakt		= (Double)		parms[idx-1];				}
		// Any -m switches to ROI mode with the given gray value range for the ROI mask.
		if (parms [idx++]!=null)	{doROI		= 1;
			int ti[] = (int[])	parms[idx-1];
			lthresROI	= ti[0];hthresROI	= ti[1];}
		if (parms [idx++]!=null)	poreRadTxt = 		 (String)	parms[idx-1];
		// Radii in colon notation, e.g. '5:5:20' gives 5, 10, 15, 20.
		if (poreRadTxt !=null)	radV = xInputArgs.parseNvariables (poreRadTxt);
		if (parms [idx++]!=null)	{filterDim = (int[]) parms[idx-1];
			filterType = 'm'; }
		// -hg gives six numbers: three window widths, truncated to int, followed by three sigmas.
		if (parms [idx++]!=null)	{double fid[] = (double[]) parms[idx-1];
			filterDim = new int [3];filterSig = new double [3];
			for (int fi=0; fi<3; fi++)	filterDim[fi] = (int)fid[fi];
			for (int fi=0; fi<3; fi++)	filterSig[fi] = fid[3+fi];
			filterType = 'g';	}
		// The last -c option present decides the calculation type; 0 means the 3D calculation
		// through calcAllPSD.
		if (parms [idx++]!=null)	doCalcType = 1;
		if (parms [idx++]!=null)	doCalcType = 2;
		if (parms [idx++]!=null)	doCalcType = 3;
		if (parms [idx++]!=null)	doCalcType = 4;
		if (parms [idx++]!=null)	borderCorr = (Integer)		parms[idx-1];
		if (parms [idx++]!=null)	units = ((String)	parms[idx-1]).trim();
		if (parms [idx++]!=null)	ounis = ((String)	parms[idx-1]).trim();
		// Escaped wildcards lose their backslash before the remaining backslashes become slashes;
		// the pattern is then expanded into the list of result files.
		if (parms [idx++]!=null)	{readRes = ((String)	parms[idx-1]);
			// drop the backslash of escaped wildcards
			while (readRes.indexOf("\\*") >= 0)	readRes = readRes.substring(0,readRes.indexOf("\\*")) + readRes.substring(readRes.indexOf("\\*")+1);
			readRes = readRes.replace('\\','/');
			readResArr = xList.listWildFiles(readRes);}
		if (parms [idx++]!=null)	processorAnz = (Integer)	parms[idx-1];
		if (parms [idx++]!=null)	checkOnly 	 = !checkOnly;

		// -l prints the resolved settings and returns before any file is read or any calculation
		// runs.
		if (checkOnly) {
			System.out.println("Debug mode?                            " + doDebug);
			System.out.println("Choose volume number in debug mode:    " + volumeNo);
			System.out.println("Calculate MIP simulation?              " + mipPSDint);
			System.out.println("Pore images:                           " + filnam);
			System.out.println("Output directory:                      " + outDir);
			System.out.println("Output image preamble for gray images: " + preambleBw);
			System.out.println("Output image preamble for RGB images:  " + preambleRgb);
			System.out.println("Print information to terminal?         " + verbose);
			System.out.println("Graphically plot information?          " + plotFile);
			System.out.println("Plot in percent instead of units?      " + doPlotProc);
			System.out.println("Display size in x and y:               " + displaySize[0] + ", " + displaySize[1]);
			System.out.println("Display size for 3D mask:              " + displayMask);
			System.out.println("ower and upper threshold for pores:    " + lthres + ", " + hthres);
			System.out.println("Relative pore volume for threshold:    " + Vist);
			if (Vist > 0.0)
				System.out.println("Take MIP pore volume instead of total: " + doMipIntrusion);
			System.out.println("Assume cylindrical samples:            " + doCylinder);
			System.out.println("Invert pore mask after thresholding?   " + doInvert);
			if (replicDim != 0)
				System.out.println("Replicate volume in 3D                 "  + replicFakt);else
				System.out.println("Replicate volume in 2D                 "  + replicFakt);
			System.out.println("Lower and upper threshold for ROI:     " + lthresROI + ", " + hthresROI);
			System.out.println("Set of pore radii:                     " + poreRadTxt);
			System.out.println("Apply median filter:                   " + ((char) filterType));
			System.out.println("Apply Gauss filter:                    " + (filterDim));
			if   (doCalcType == 1)
				System.out.println("Perform 2D calculations by summing up:  true");
			else if (doCalcType == 2)
				System.out.println("Perform classical 2D calculations:     true");
			else if (doCalcType == 3)
				System.out.println("Perform classical 3D calculations:     true");
			else if (doCalcType == 4)
				System.out.println("Perform 2D calculations by summing up: true");
			else if (mipPSDint >= 0)
				System.out.println("Perform MIP 3D calculations:           true");
			else
				System.out.println("Perform 3D calculations:           true");
			System.out.println("Perform correction of border pores:    " + borderCorr);
			System.out.println("Pixel units:                           " + units);
			System.out.println("Output pixel units:                    " + ounis);
			if (readResArr.length > 0)	{
				System.out.println("Read results from:                     " + readResArr[0]);
				for (int raid=1; raid<readResArr.length; raid++) {
					System.out.println("                                       " + readResArr[raid]);
				}
			}
			System.out.println("Number of parallel processes used:     " + processorAnz);
			System.out.println("Only list parameters:                  " + checkOnly);
			return;
		}

		if (verbose > 0) {
			System.out.println(filnam);
			String seli="";
			for (int i=0;i<filnam.length();i++) seli+="-";
			String tmpli="java xjava.morph.xnPoreSizeDistribution";
			for (int i=0;i<argv.length;i++) tmpli+=" " + argv[i];
			System.out.println(seli);
			System.out.println("Call: " + tmpli);
			System.out.println("Process started at " + Calendar.getInstance().getTime() + " by using " + processorAnz + " processors");
		}

		if (readRes == null) {

			boolean cylRoi [][]=null;
			// The cylinder ROI is computed first so that the threshold search below can exclude
			// the area outside the sample.
			if (doCylinder) {
				if (verbose > 0) System.out.println("Assume cylindrical sample and estimate its shape");
				cylRoi = calcCylROI(filnam, printDetail);
			}

			// With a target pore fraction the upper threshold comes from calcThres and the lower
			// one is fixed at 0, overriding -t.
			if (Vist > 0.0) {
				if (verbose > 0) System.out.println("Calculate threshold");
				lthres = 0;
				hthres = calcThres(filnam, Vist, printDetail, cylRoi, doMipIntrusion, filterDim, filterSig, (char) filterType);
			}

			if (verbose > 0) System.out.println("Read image volume");
			// Constructor choice: a cylinder ROI takes priority over a gray value ROI from -m,
			// which takes priority over none.
			if (doCylinder)
				psdRes = new xnPoreSizeDistribution(filnam,des,filterDim, filterSig, (char) filterType, lthres, hthres, doInvert, cylRoi, displayMask);
			else if (doROI != 0)
				psdRes = new xnPoreSizeDistribution(filnam,des,filterDim, filterSig, (char) filterType, lthres, hthres, doInvert, lthresROI, hthresROI, displayMask);
			else
				psdRes = new xnPoreSizeDistribution(filnam,des,filterDim, filterSig, (char) filterType, lthres, hthres, doInvert, displayMask);

			psdRes.units = units;
			psdRes.ounis = ounis;
			psdRes.doPlotProc = doPlotProc;
			// Replication scales totvol and porvol by the factor and mirrors the mask; see
			// replicateVolume.
			if (replicFakt > 0.0) {
				if (replicDim != 0)	{
					if (verbose > 0) System.out.println("Replicate volume in 3D to factor " + replicFakt);
					psdRes.replicateVolume(replicFakt, true);								}
				else				{
					if (verbose > 0) System.out.println("Replicate volume in 2D to factor " + replicFakt);
					psdRes.replicateVolume(replicFakt, false);								}
			}

		}
		else if (readResArr.length > 0) {
			if (verbose > 0) {
				System.out.println("Read results from one or more input files:");
				for (int raid=0; raid<readResArr.length; raid++)
					System.out.println(raid + " - " + readResArr[raid]);
			}
			// The empty constructor leaves every field unset until readAverageMulti fills them.
			psdRes = new xnPoreSizeDistribution ();
			psdRes.anzFils	= readResArr.length;
			psdRes.doPlotProc = doPlotProc;

			Object res[] = psdRes.readAverageMulti(readResArr);
			argv = (String[]) res[0];
			mipPSDint = (Integer) res[1];
			displaySize = (int[]) res[2];
			lthres = (Integer) res[3];
			hthres = (Integer) res[4];
			doCalcType = (Integer) res[5];
			filnam = psdRes.filnam;
		}

		if (verbose > 0) {
			System.out.println("Image volume: " + filnam);
			System.out.println("mx, my, mz: (" + psdRes.mx + ", " + psdRes.my + ", " + psdRes.mz + ")");
			System.out.println("dx, dy, dz: (" + psdRes.dx + ", " + psdRes.dy + ", " + psdRes.dz + ")");
			System.out.println("minval, maxval: "    + psdRes.minval + ", " + psdRes.maxval);
			System.out.println("Pore thresholds: "   + lthres + ", " + hthres);
			System.out.println("Number of pore radii: "  + radV.length);
			// Console volumes are converted to the output unit; the fields of psdRes stay in the
			// input unit.
			double  totv = psdRes.totvol, porv = psdRes.porvol;
			if (!ounis.equals(units)) {
				totv = transUnits(totv,3,units,ounis);
				porv = transUnits(porv,3,units,ounis);
			}
			// The padding assumes ounis has at most 9 characters; a longer name makes substring
			// throw.
			System.out.println("Total volume ["+ounis+"^3]:" + (new String("                ").substring(0,14-ounis.length())) + totv);
			System.out.println("Total pore volume ["+ounis+"^3]:" + (new String("                ").substring(0,9-ounis.length())) + porv);
			System.out.println("Total pore fraction [%%]:       " + (100.0*porv/totv));
		}

		// Calculations run only for freshly loaded volumes; read results are only converted,
		// plotted and written again.
		if (readRes == null) {
			long startTime = System.currentTimeMillis();

			if (verbose > 0) System.out.println("Calculate PSD from pore radii, " + processorAnz +" threads at " + Calendar.getInstance().getTime());
			// Dispatch by -c: 1 slice-wise PSD, 2 and 3 classical whole-pore binning with
			// borderCorr as border mode, 4 slice-wise with mipPSDint as intrusion edge, otherwise
			// the 3D PSD plus MIP when -s is 0 or more.
			if (doCalcType == 1)
				psdRes.calcPSD2D(radV, printDetail);
			else if (doCalcType == 2)
				psdRes.calcClassPSD2D(radV, printDetail, borderCorr);
			else if (doCalcType == 3)
				psdRes.calcClassPSD3D(radV, printDetail, borderCorr);
			else if (doCalcType == 4)
				psdRes.calcPSD2D(radV, printDetail, mipPSDint, 0);
			else
				psdRes.calcAllPSD(radV, printDetail, mipPSDint, processorAnz);
			System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-startTime));

			// Radius images need imsk to hold radius indices; the classical methods (types 2 and
			// 3) replace them by scaled sizes, so those are excluded.
			if (outDir != null && (preambleBw != null || preambleRgb != null) && psdRes.imsk != null && doCalcType != 2 && doCalcType != 3) {
				if (printDetail) System.out.println("Create radii files");
				psdRes.makeRGBimag(outDir, preambleBw, preambleRgb);
			}
		}
	}

	// Copies in the output unit for plotting and printing; psdRes keeps the input unit because
	// write2Textfile converts on its own.
	String	one			= psdRes.units;
	double  totvolBak	= psdRes.totvol;
	double  porvolBak	= psdRes.porvol;
	double	psdBak    [] = psdRes.psd;
	double	stddevBak [] = psdRes.stddev;
	if (!ounis.equals(one)) {
		totvolBak = transUnits(totvolBak,3,one,ounis);
		porvolBak = transUnits(porvolBak,3,one,ounis);
		psdBak	  = new  double[psdRes.psd.length];
		for   (int pi=0; pi<psdBak.length; pi++)
			psdBak	 [pi] = transUnits(psdRes.psd	[pi],3,one,ounis);
		if (stddevBak  != null) {
			stddevBak  = new  double[psdRes.stddev.length];
			for (int pi=0; pi<stddevBak.length; pi++)
				stddevBak [pi] = transUnits(psdRes.stddev [pi],3,one,ounis);		}
	}

	if (plotFile != null) {
		if (verbose > 0) System.out.println("Plot graphics " + plotFile);

		// plotType 0 is MIP, 1 continuous PSD, 2 discrete classical PSD; a dimension above 1
		// labels the plot as 3D.
		int plotType = 0;
		int dimension= 1;

		switch (doCalcType) {
		case 1:
			plotType	= 1;
			dimension	= psdRes.mz > 1 ? 1 : 0;	break;
		case 2:
			plotType	= 2;
			dimension	= psdRes.mz > 1 ? 1 : 0;	break;
		case 3:
			plotType	= 2;
			dimension	= 2;						break;
		case 4:
			plotType	= mipPSDint >= 0 ? 0 : 1;
			dimension	= psdRes.mz > 1 ? 1 : 0;	break;
		default:
			plotType	= mipPSDint >= 0 ? 0 : 1;
			dimension	= 2;						break;
		}
		plotFigure(filnam.replace('\\','/'), plotType, dimension, 0, psdRes.rads, psdRes.units, ounis, psdBak, stddevBak, plotFile, displaySize, psdRes.doPlotProc, true);
	}

	if (verbose > 0) {
		System.out.println       ();
		System.out.println("Total volume ["+ounis+"^3]:" + (new String("               ").substring(0,14-ounis.length())) + totvolBak);
		System.out.println("Total pore volume ["+ounis+"^3]:" + (new String("                ").substring(0,9-ounis.length())) + porvolBak);
		System.out.println("Total pore volume ["+ounis+"^3]:" + (new String("                ").substring(0,9-ounis.length())) + psdBak[0]);
		System.out.println       ();
		if (verbose > 1)
			for (int i=0; i<psdRes.rads.length; i++)
				if (psdRes.anzvox[i] > 0) {
					System.out.println("Radius [" + i + "] in ["+one+"]:" + (new String("                        ").substring(0,23-one.length())) + psdRes.rads[i]);
					System.out.println("    # voxels of distance >= radius:              " + psdRes.anzvox[i]);
					System.out.println("    Pore size volume at specific radius ["+ounis+"^3]:" + (new String("                ").substring(0,4-ounis.length())) + psdBak [i]);
					System.out.println();
				}
	}

	// For averaged results the preamble is cut at 'part' and gets '_mean' plus the file count,
	// e.g. 'sampleApart3' from 3 files gives 'sampleA_mean3'.
	String preambel		= psdRes.preamble;
	if (psdRes.anzFils > 1) {
		if (preambel.indexOf("part") >= 0)		preambel = preambel.substring(0,preambel.indexOf("part"));
		preambel 		+= "_mean" + psdRes.anzFils;	}

	if (outDir != null) {
		String s;
		// The file name encodes the calculation type; a 3D result without MIP gets '0p0', which
		// readResults recognises to reset mipPSDint.
		if (doCalcType == 1)
			s = outDir + "/xnPoreSizeDistribution2D_" + preambel + ".txt";
		else if (doCalcType == 2)
			s = outDir + "/xnPoreSizeDistributionClassical2D_" + preambel + ".txt";
		else if (doCalcType == 3)
			s = outDir + "/xnPoreSizeDistributionClassical3D_" + preambel + ".txt";
		else if (mipPSDint >= 0)
			s = outDir + "/xnPoreSizeDistribution_" + preambel + ".txt";
		else
			s = outDir + "/xnPoreSizeDistribution0p0_" + preambel + ".txt";
		if (verbose > 0) System.out.println("Write results to " + s);

		// A lone MIP radius without sub results comes only from readResults, which sets radMip
		// alone; it is then repeated in the header.
		double mipPSD = 0.0;
		if (psdRes.radMip != null && psdRes.anzMip == null && psdRes.psdMip == null)
			mipPSD = psdRes.radMip [0];
		write2Textfile(s, argv, psdRes.filnam, psdRes.mx, psdRes.my, psdRes.mz, psdRes.units, ounis, psdRes.dx, psdRes.dy, psdRes.dz, psdRes.minval, psdRes.maxval, psdRes.lthres, psdRes.hthres, mipPSD, psdRes.totvol, psdRes.porvol, psdRes.anzFils, psdRes.rads, psdRes.anzvox, psdRes.psd, psdRes.stddev, psdRes.flowRate);

		// Each MIP step gets its own file named by its radius with '.' replaced by 'p', e.g.
		// radius 12.5 gives 'xnPoreSizeDistribution12p5_'.
		if (psdRes.radMip	!= null
				&& psdRes.anzMip != null
				&& psdRes.psdMip != null)
			for (int mi=0; mi<psdRes.radMip.length; mi++) {
				String fnam = outDir + "/xnPoreSizeDistribution" + (new Double (psdRes.radMip [mi])).toString().replace('.','p') + "_" + preambel + ".txt";
				write2Textfile(fnam, argv, psdRes.filnam, psdRes.mx, psdRes.my, psdRes.mz, psdRes.units, ounis, psdRes.dx, psdRes.dy, psdRes.dz, psdRes.minval, psdRes.maxval, psdRes.lthres, psdRes.hthres, psdRes.radMip [mi], psdRes.totvol, psdRes.porvol, psdRes.anzFils, psdRes.rads, psdRes.anzMip [mi], psdRes.psdMip[mi], null, null);	}
	}
	if (verbose > 0) {
		System.out.println("Process completed at " + Calendar.getInstance().getTime());
		System.out.println();
	}
	} catch (Throwable thrown) {
		throw rethrow(thrown);
	}
}

/**
 * Empty object for readAverageMulti; every field keeps its default.
 */
public xnPoreSizeDistribution () {}

/**
 * Loads path with thresholds 0..128, no filter, no inversion, no ROI (lthresROI 0 above hthresROI
 * -1) and no display.
 */
public xnPoreSizeDistribution (String path, String preamble) {
	this.preamble = preamble;
	getMask (path, null, null, '-', 0, 128, false, 0, -1, 0);									}

public xnPoreSizeDistribution (String path, String preamble, int lthres, int hthres) {
	this.preamble 		= preamble;
	getMask (path, null, null, '-', lthres, hthres, false, 0, -1, 0);							}

/**
 * vm above 0 shows the loaded mask in a viewer of that size.
 */
public xnPoreSizeDistribution (String path, String preamble, int lthres, int hthres, int vm) {
	this.preamble 		= preamble;
	getMask (path, null, null, '-', lthres, hthres, false, 0, -1, vm);							}

public xnPoreSizeDistribution (String path, String preamble, int lthres, int hthres, boolean doInvert, int vm) {
	this.preamble 		= preamble;
	getMask (path, null, null, '-', lthres, hthres, doInvert, 0, -1, vm);						}

public xnPoreSizeDistribution (String path, String preamble, int filterDim [], double filterSig [], char filterType, int lthres, int hthres, boolean doInvert, int vm) {
	this.preamble 		= preamble;
	getMask (path, filterDim, filterSig, filterType, lthres, hthres, doInvert, 0, -1, vm);		}

public xnPoreSizeDistribution (String path, String preamble, int lthres, int hthres, int lthresROI, int hthresROI) {
	this.preamble 		= preamble;
	getMask (path, null, null, '-', lthres, hthres, false, lthresROI, hthresROI, 0);			}

public xnPoreSizeDistribution (String path, String preamble, int lthres, int hthres, int lthresROI, int hthresROI, int vm) {
	this.preamble 		= preamble;
	getMask (path, null, null, '-', lthres, hthres, false, lthresROI, hthresROI, vm);			}

public xnPoreSizeDistribution (String path, String preamble, int lthres, int hthres, boolean doInvert, int lthresROI, int hthresROI, int vm) {
	this.preamble 		= preamble;
	getMask (path, null, null, '-', lthres, hthres, doInvert, lthresROI, hthresROI, vm);		}

public xnPoreSizeDistribution (String path, String preamble, int filterDim [], double filterSig [], char filterType, int lthres, int hthres, boolean doInvert, int lthresROI, int hthresROI, int vm) {
	this.preamble 		= preamble;
	getMask (path, filterDim, filterSig, filterType, lthres, hthres, doInvert, lthresROI, hthresROI, vm);
																							}
/**
 * The given ROI is stored before getMask so that getMask uses it instead of reading one from the
 * image file.
 */
public xnPoreSizeDistribution (String path, String preamble, int filterDim [], double filterSig [], char filterType, int lthres, int hthres, boolean doInvert, boolean mskROI [][], int vm) {
	this.preamble 		= preamble;
	this.mskROI			= mskROI;
	getMask (path, filterDim, filterSig, filterType, lthres, hthres, doInvert, 0, -1, vm	);	}

/**
 * Wraps an existing mask without reading files: true entries are solid, totvol is the full box and
 * porvol counts the false entries. The array is stored as given, so calc methods that write msk,
 * such as calcClassPSD3D, change the caller's array.
 */
public xnPoreSizeDistribution (int mx, int my, int mz, double dx, double dy, double dz, boolean msk [][]) {
	this.mx				= mx;
	this.my				= my;
	this.mz				= mz;
	this.dx				= dx;
	this.dy				= dy;
	this.dz				= dz;
	this.msk			= msk;
	totvol	= (double) this.mx*this.my*this.mz*this.dx*this.dy*this.dz;
	porvol	= 0.0;
	for     (int z=0; z<msk.length; z++) {
		for (int i=0; i<msk [z].length; i++)
			porvol	+= !msk [z][i] ? 1 : 0;
	}
	porvol *= this.dx*this.dy*this.dz;
																							}
/**
 * ROI variant: voxels set in mskROI are made solid in the given msk itself, and totvol counts only
 * voxels where mskROI is false.
 */
public xnPoreSizeDistribution (int mx, int my, int mz, double dx, double dy, double dz, boolean msk [][], boolean mskROI [][]) {
	this.mx				= mx;
	this.my				= my;
	this.mz				= mz;
	this.dx				= dx;
	this.dy				= dy;
	this.dz				= dz;
	this.msk			= msk;
	this.mskROI			= mskROI;

	for    (int z=0; z<msk.length; z++)
	for   (int i=0; i<msk [z].length; i++)
		if (mskROI 	[z][i])
					msk [z][i]= true;
	totvol	= 0.0;
	for    (int z=0; z<mskROI.length; z++)
		for  (int i=0; i<mskROI [z].length; i++)
			totvol += !mskROI [z][i] ? 1 : 0;
	totvol	*= this.dx*this.dy*this.dz;

	porvol	= 0.0;
	for    (int z=0; z<msk.length; z++)
		for  (int i=0; i<msk [z].length; i++)
			porvol += !msk [z][i] ? 1 : 0;
	porvol *= this.dx*this.dy*this.dz;
																							}
/**
 * Reads the first file into this object and, with several files, averages all of them: totvol and
 * porvol as rounded means, psd with its spread in stddev, anzvox as rounded mean and flow rates as
 * mean per radius. Returns the run settings of the first file as {options, mipPSDint, displaySize,
 * lthres, hthres, doCalcType}.
 */
public Object[] readAverageMulti(String files[]) {
	String									hArgv[];
	int										hMipPSDint;
	int										hdisplaySize[];
	int										hlthres, hhthres;
	int										hdoCalcType;

	Object									res[] = readResults(files[0]);
	hArgv			= (String[]) res[0];
	hMipPSDint		= (Integer) res[1];
	hdisplaySize	= (int[]) res[2];
	hlthres			= (Integer) res[3];
	hhthres			= (Integer) res[4];
	hdoCalcType		= (Integer) res[5];
	// Percent scaling divides by psd[0]; running from the end changes psd[0] last, so every entry
	// uses the original value, e.g. {200, 50} becomes {100, 25}.
	if (doPlotProc)
		for (int p1=psd.length-1; p1 >= 0; p1--)
			psd [p1] *= 100.0/psd[0];

	if (files.length > 1) {
		xnPoreSizeDistribution[] 		psdArr		= new xnPoreSizeDistribution [files.length];
		psdArr						[0]       	= this;

		for (int p1=1; p1<files.length; p1++) {
			psdArr [p1]       	= new xnPoreSizeDistribution();
			psdArr[p1].readResults(files[p1]);
			if (doPlotProc)
				for (int p1a=psdArr[p1].psd.length-1; p1a >= 0; p1a--)
					psdArr[p1].psd [p1a] *= 100.0/psdArr[p1].psd[0];

			// Different units or voxel sizes stop the averaging with an exception; different
			// thresholds only print a warning.
			if (!units.equals(psdArr[p1].units))
				throw new IllegalArgumentException ("units in " + files[0] + " (" + psdArr[0].units + ") do not match with units in " + files[p1] + " (" + psdArr[p1].units + ")");
			if (   dx    !=  psdArr[p1].dx
					|| dy !=  psdArr[p1].dy
					|| dz !=  psdArr[p1].dz)
				throw new IllegalArgumentException ("voxel size in " + files[0] + " (" + psdArr[0].dx + ", " + psdArr[0].dy + ", " + psdArr[0].dz + ") does not match with voxel "
																		+ "size in "  + files[p1] + " (" + psdArr[p1].dx + ", " + psdArr[p1].dy + ", " + psdArr[p1].dz + ")");
			if (   lthres !=  psdArr[p1].lthres
					|| hthres !=  psdArr[p1].hthres)
				ps.println ("******** warning: thresholds in " + files[0] + " (" + psdArr[0].lthres + ", " + psdArr[0].hthres + ") do not match with "
																		+ "thresholds size in "  + files[p1] + " (" + psdArr[p1].lthres + ", " + psdArr[p1].hthres + ")" + " ********");		}

		double	totSum 		= 0.0, porSum= 0.0;
		int		maxRadii 	= 0;
		for (int p1=0; p1 < psdArr.length; p1++)
			if (psdArr [p1].rads.length > maxRadii)  maxRadii  = psdArr [p1].rads.length;
		// Arrays are sized for the longest radius list; files with fewer radii contribute 0 in the
		// missing slots.
		double	radAvg []	= new double            [maxRadii];
		double	psdAll [][]	= new double			[maxRadii][psdArr.length];
		int		voxAll [][]	= new int				[maxRadii][psdArr.length];
		double[][][]  			fRa	= null;
		if (psdArr [0].flowRate != null)
									  fRa	= new double			[maxRadii][3][psdArr.length];

		for (int p1=0; p1 < psdArr.length; p1++) {
			totSum += psdArr [p1].totvol;
			porSum += psdArr [p1].porvol;
			for (int p2=0; p2 < psdArr[p1].rads.length; p2++) {
				// A radAvg entry of 0.0 counts as unset, so rads[0] = 0 is accepted from every
				// file while all other radii must match exactly.
				if (radAvg 	[p2]	== 0.0)   radAvg [p2]	= psdArr 	 [p1].rads [p2];
				else if (psdArr [p1].rads [p2] != radAvg [p2])
					throw new IllegalArgumentException ("radii in " + files[0] + " (" + psdArr[p1].rads [p2] + ") do not match radii in " + files[p1] + "(" + radAvg[p2] + ")");
				psdAll [p2][p1] = psdArr [p1].psd    [p2];
				voxAll [p2][p1] = psdArr [p1].anzvox [p2];
				// Flow rates are averaged only if the first file has them; a later file without
				// flow rates contributes zeros.
				if (fRa != null
						&& psdArr[p1].flowRate != null)
					for (int f1 = 0; f1 < 3; f1++)
						fRa	 [p2][f1][p1] = psdArr [p1].flowRate [f1][p2];	}		}
		// The averages are rounded to whole numbers of units cubed.
		totvol		= Math.round(totSum/psdArr.length);
		porvol		= Math.round(porSum/psdArr.length);
		rads  		= radAvg;
		psd  		= new double[maxRadii];
		stddev		= new double[maxRadii];
		anzvox		= new int   [maxRadii];
		if (fRa != null)
			flowRate	= new double[3][maxRadii];

		for (int p1 = 0; p1 < maxRadii; p1++) {
			// The first entry of meanStdDev is used as mean and the second as standard deviation.
			double		tattAll [] 	= xStatistics.meanStdDev(psdAll[p1]);
			psd [p1]				= tattAll [0];
			stddev		[p1]		= tattAll [1];

			tattAll					= xStatistics.meanStdDev(voxAll[p1]);
			anzvox		[p1] 		= (int)   Math.round (tattAll [0]);
			if (fRa != null)
				for (int f1 = 0; f1 < 3; f1++) {
					tattAll				= xStatistics.meanStdDev(fRa[p1][f1]);
					flowRate 	[f1][p1]= tattAll			   [0];	}}		}

	return new Object [] {hArgv, new Integer(hMipPSDint), hdisplaySize, new Integer(hlthres), new Integer(hhthres), new Integer(hdoCalcType)};
}

/**
 * Loads and thresholds the volume, inverts the mask so that true means solid, applies the ROI and
 * fills totvol and porvol. The order matters: readVol marks pores true, and the inversion must
 * come before ROI voxels are forced to solid.
 */
public void getMask (String filnam, int filterDim [], double filterSig [], char filterType, int lthres, int hthres, boolean doInvert, int lthresROI, int hthresROI, int vm) {
	this.filnam			= filnam;
	this.lthres			= lthres;
	this.hthres			= hthres;
	this.lthresROI		= lthresROI;
	this.hthresROI		= hthresROI;
	readVol	(filnam, filterDim, filterSig, filterType, lthres, hthres, doInvert);

	for    (int z=0; z<msk.length; z++)
		for    (int i=0; i<msk [z].length; i++)
					msk [z][i]= !msk [z][i];
	// Without ROI the total volume is the whole box, e.g. 100 x 100 x 50 voxels of 1 nm give
	// 500000 nm^3.
	if (lthresROI > hthresROI && mskROI == null)
		totvol	= (double) mx*my*mz*dx*dy*dz;
	else {
		if (mskROI == null)
			mskROI			= (boolean[][]) xImageVolIO.nreadMskVol(filnam, lthresROI, hthresROI)[3];
		for  (int z=0; z<msk.length; z++)
			for (int i=0; i<msk [z].length; i++)
				if (mskROI [z][i])
							msk [z][i]= true;
		totvol	= 0.0;
		for   (int z=0; z<mskROI.length; z++)
			for (int i=0; i<mskROI [z].length; i++)
				totvol += !mskROI [z][i] ? 1 : 0;
		totvol	*=	 dx*dy*dz;
	}

	porvol	= 0.0;
	for    (int z=0; z<msk.length; z++)
		for  (int i=0; i<msk [z].length; i++)
			porvol += !msk [z][i] ? 1 : 0;
	porvol *= dx*dy*dz;

	if (vm > 0)	xDisplay.DispVol(mx, my, vm, vm, 4, msk);
	System.gc();
																}


/**
 * Reads the gray value volume into mx, my, mz and the voxel size, records minval and maxval,
 * applies the optional filter and sets msk true for values inside [lthres, hthres], flipped when
 * doInvert is set.
 */
public void readVol (String filnam, int filterDim [], double filterSig [], char filterType, int lthres, int hthres, boolean doInvert) {
	int		fvet[][];

	// The voxel size defaults to 1 and is taken from the reader only when it returns more than
	// nine entries.
	dx = dy =  dz = 1.0;
	Object 					imvol [] = xImageVolIO.nreadVol(filnam, 'i', false);
	mx			= (Integer) 	imvol[0];
	my			= (Integer) 	imvol[1];
	mz			= (Integer) 	imvol[2];
	fvet		= (int[][])   imvol[3];
	if (imvol.length > 9) {
		dx			= (Double) 		imvol[4];
		dy			= (Double) 		imvol[5];
		dz			= (Double) 		imvol[6];																}
	// minval and maxval are taken before filtering, so they describe the raw data.
	minval 	= fvet	[0][0];
	maxval 	= fvet	[0][0];
	for    (int zi=0; 		zi<fvet	. length; 	zi++)
		for (int vi=0;  	vi< fvet	[zi] .length; 	vi++) {
				minval = fvet	[zi][vi] < minval ?  fvet	[zi][vi] : minval;
				maxval = fvet	[zi][vi] > maxval ?  fvet	[zi][vi] : maxval;															}
	// Filter widths are halved to radii by integer division, e.g. width 5 gives radius 2.
	if 						(filterDim != null  && filterType == 'm')
		fvet     			= xFilter.median(mx, my, mz, fvet, filterDim[0]/2, filterDim[1]/2, filterDim[2]/2);
	int slice 		= mx*my;
	// The Gauss filter works on floats; its results are rounded back to int before thresholding.
	if 						(filterDim != null  && filterSig != null && filterType == 'g') {
		float 				fvetF 		[][]  	= new float  [fvet .length][fvet	[0].length];
		for    (int z=0; z<mz; z++)
			for (int i=0; i<slice; 		i++)		fvetF	[z][i] =   fvet	[z][i];
		float 				fvetF1 	[][]  	= xGauss.gauss3D (fvetF, mx, my, mz, filterSig [0], filterSig [1], filterSig [2], filterDim [0]/2, filterDim [1]/2, filterDim [2]/2);
		for    (int z=0; z<mz; 			z++)
			for (int i=0; i<slice; 		i++)		fvet	[z][i] = Math.round (fvetF1 [z][i]);															}

	msk	= new boolean 			[mz][slice];
	for    (int z=0; z<mz; 			z++)
		for (int i=0; i<slice; 		i++) {
			if (lthres <= fvet	[z][i] && fvet	[z][i] <= hthres)
																	msk	[z][i] = true;													}

	if (doInvert) {
		for  (int z=0; z<msk.length; z++)
			for  (int i=0; i<msk	[0].length; i++)
							msk [z][i]=!msk [z][i];										}
	System.gc();
																}
/**
 * Enlarges the mask by about replicationFactor in volume by tiling mirrored copies; in 3D all
 * three axes grow, in 2D only x and y. totvol and porvol are scaled by the factor instead of
 * recounted, and dx, dy, dz stay unchanged.
 */
public void replicateVolume (double replicationFactor, boolean is3D) {
	if (replicationFactor == 1.0)
		return;
	int				xSiz							= mx;
	int				ySiz							= my;
	int				zSiz							= mz;
	totvol							 *= replicationFactor;
	porvol							 *= replicationFactor;
	if (is3D) {
			// 3D: x grows by the cube root, y by the square root of what remains and z takes the
			// rest; factor 8 on 100^3 gives mx 200, muly 4, my 200 and mz 200.
			mx 					= (int) Math.round (Math.pow(replicationFactor,1.0/3.0)*mx);
			double 			mulx				= mx   / (double) xSiz;
			double 			muly				= replicationFactor / mulx;
			my 					= (int) Math.round (Math.sqrt(muly)*my);
			double 			mulxy				= my/(double) ySiz;
			mz  				= (int) Math.round (muly / mulxy * mz);
			double 			mull     		= mulx * mulxy * (mz/(double) zSiz); }
	else {
			// 2D: x grows by the square root and y takes the rest; factor 2 on 100 x 100 gives mx
			// 141 and my round(2 / 1.41 * 100) = 142.
			mx 					= (int) Math.round ( Math.pow(replicationFactor,1.0/2.0)*mx);
			double 			mulx				= mx    / (double) xSiz;
			my 					= (int) Math.round (replicationFactor / mulx * my);
			double 			mulxy				= my/(double) ySiz;
			double 			mulz				= 1.0;
			double 			mull				= mulx * mulxy; }
	// fill the enlarged volume by mirroring the original one in every direction
	boolean			newVol [][]						= new boolean    [mz]    	   [mx*my];
	boolean			newROI [][]						= mskROI != null ? new boolean [mz][mx*my] : null;
	for     (int z2 = 0; z2 < mz; z2++){
		int zPos;
		// Blocks of the source size alternate between straight and mirrored copies: with 4 voxels,
		// positions 0..3 map to 0..3, 4..7 to 3..0 and 8 to 0, so the tiles meet at matching
		// faces.
		if                         ((z2/zSiz)%2  ==  0)	zPos = z2 % zSiz;
		else                               			zPos = zSiz-1 - (z2%zSiz);
		for (int y2 = 0; y2 < my; y2++){
			int yPos;
			if                         ((y2/ySiz)%2  ==  0)	yPos = y2 % ySiz;
			else                               			yPos = ySiz-1 - (y2%ySiz);
			for (int x2 = 0; x2 < mx; x2++){
				int xPos;
				if                   ((x2/xSiz)%2  ==  0)		xPos = x2 % xSiz;
				else                         				xPos =  xSiz-1 - (x2%xSiz);
				newVol[z2][x2+y2*mx] = 		 msk  [zPos][xPos + yPos*xSiz];
				if (newROI != null)	newROI[z2][x2+y2*mx] = mskROI [zPos][xPos + yPos*xSiz];	}}}
	msk												= 			newVol;
	if (newROI != null)	mskROI = newROI;
																}
/**
 * Classical 2D binning: every 4-connected pore region of each slice is one pore, its area gives an
 * equivalent circle radius, and its pixels go to the bin of the largest radius below that; bins
 * are then cumulated from the top. areaID is the border mode: 0 ignore the border, 1 skip pores
 * touching the slice edge, 2 scale their area by 2 per touched axis for the radius.
 */
public void calcClassPSD2D	(double[] radv, boolean printInfo, int areaID) {
	// A 0 is prepended when radv does not start with 0, so bin 0 collects pores smaller than the
	// first given radius.
	if (radv [0]   != 0.0) {
		double[]	radvNew					= new double[radv.length+1];
		radvNew  [0]  = 0.0;
		System.arraycopy	(radv, 0, radvNew, 1, radv.length);
		radv	 =  radvNew;}
	this.rads 				= radv;
	anzvox			 		= new int   [this.rads.length];
	psd					 	= new double[this.rads.length];
	flowRate 				= null;

	if (printInfo) ps.println("count pore voxels");

	int						mxy	     		= mx*my;
	double dxy			= dx*dy;

	imsk				= new int     [mz][mx*my];

	boolean[]   mTxy	= new boolean	[mxy];
	for (int zi=0; zi<mz; zi++) {
		if (printInfo) ps.println("plane No." + zi + " of " + mz);
		// mTxy marks pore pixels not yet assigned; growing starts from each one and clears the
		// pore it finds.
		for (int vi=0; vi<mxy; vi++) mTxy [vi] = !msk [zi][vi];
		for (int vi=0; vi<mxy; vi++)
			if (mTxy [vi]) {
				int[] actComp = xnRegGrow2D.reggro2D(mx, my, vi, 4, mTxy);
				boolean onBrd = false;
				int dx2 = 1;
				int dy2 = 1;

				// The border test runs only with a border mode; dx2 and dy2 become 2 when the pore
				// touches an x or y edge.
				if (areaID > 0) {
					for (int i=0; i<actComp.length; i++) {
						int px = actComp [i]%mx;
						int py = (actComp [i]/mx) % my;
						if (px == 0 || px == (mx-1)) {
							dx2 = 2;
							onBrd = true;
						}
						if (py == 0 || py == (my-1)) {
							dy2 = 2;
							onBrd = true;
						}
					}
				}

				int actAnz	= actComp.length;
				// Mode 2 scales the area by up to 4 for the radius only; anzvox and psd still add
				// the real pixel count.
				if (areaID == 2)
					actAnz	*= dx2*dy2;

				// radius of the circle with the same area as the pore
				double actRad	= Math.sqrt(actAnz * dxy / Math.PI);
				if (!onBrd || areaID != 1) {
					// k stops at the first radius not below actRad and k-- picks the largest
					// radius below it: rads {0, 5, 10} and 100 pixels of 1 nm^2 give r = 5.64, k
					// stops at 2 and the pore goes to bin 1. A radius above every entry still
					// lands in the last bin after the error message.
					int k; for (k=0; k<this.rads.length &&  this.rads[k]<actRad; k++) {}
					if (k == this.rads.length) 	ps.println("error: not enough radii for r = " + actRad);
					k--;
					anzvox[k] += actComp.length;
					// The pore volume uses dz as slice thickness.
					psd  [k] += actComp.length * dxy*dz;													}
				for (int i=0; i<actComp.length; i++) {
					mTxy 	[actComp [i]] = false;
					// imsk keeps the (possibly scaled) pore area until the rescaling below.
					imsk 	[zi][actComp [i]] = actAnz;										}			}
		System.gc();
	}

	// cumulate from the largest radius downwards: entry k counts all pores with radius >= rads[k]
	int lastId;
	// Trailing empty bins are skipped; cumulation then turns bin counts into totals for radius >=
	// rads[k], e.g. bins {3, 0, 5} become {8, 5, 5}.
	for (lastId=anzvox.length-1; lastId>=0 && anzvox[lastId]==0; lastId--) {}
	int		sumVox = 0;
	double	sumVol = 0.0;
	for (int k=lastId; k>=0; k--) {
		sumVox		+= anzvox[k];
		sumVol		+= psd   [k];
		anzvox[k]	= sumVox;
		psd   [k]	= sumVol;
	}

	// Sizes become gray values through the square root, so the largest pore maps to 255 and a pore
	// of a quarter of its size to 128.
	int maxId=0;
	for (int z=0; z<imsk.length; z++)
		for (int i=0; i<imsk[z].length; i++)
			maxId = (imsk[z][i]>maxId) ? imsk[z][i] : maxId;
	double maxIdOut = Math.sqrt(maxId);

	for (int z=0; z<imsk.length; z++)
		for (int i=0; i<imsk[z].length; i++)
			imsk[z][i] = (int) Math.round(255*Math.sqrt(imsk[z][i])/maxIdOut);
																}
/**
 * Classical 3D binning: each 6-connected pore region is one pore whose voxel count gives an
 * equivalent sphere radius; bins are filled and cumulated as in calcClassPSD2D, with the same
 * border modes on all three axes. msk is inverted, consumed by the growing and set to null at the
 * end, so this object cannot run another mask-based calculation afterwards.
 */
public void calcClassPSD3D	(double[] radv, boolean printInfo, int areaID) {
	if (radv			[0] != 0.0) {
		double[]	radvNew					= new double[radv.length+1];
		radvNew						[0]  	= 0.0;
		System.arraycopy	(radv, 0, radvNew, 1, radv.length);
		radv	 =  radvNew;}
	this.rads 				= radv;
	anzvox			 		= new int   [this.rads.length];
	psd					 	= new double[this.rads.length];
	flowRate 				= null;

	if (printInfo) ps.println("count pore voxels");

	int			 			mxy					= 		mx*my;
	long			 mxyz	= (long) mx*my*mz;
	double     		 dxyz	= dx*dy*dz;
	int			 			ai			= 0;

	// After this inversion msk is true for pores, the opposite of the field's usual meaning.
	for (int zi=0; zi<mz; zi++) {
		for (int i=0; i<mxy; i++)
			msk	[zi][i] = !msk	 [zi][i];
	}
	// imsk is reused if present; pore voxels are first set to -1 and later overwritten with their
	// pore size, while other entries keep their previous value.
	if (imsk==null)
		imsk = new int[mz][mxy];
	for (int z=0; z<mz; z++)
		for (int i=0; i<mxy; i++)
			if (msk	 [z][i]) imsk[z][i] = -1;
	// anzell, the total pore voxel count, is the base of the progress percentage.
	int anzell= 0;
	for (int z=0; z<mz; z++)
		for (int i=0; i<mxy; i++)
			if (msk 	[z][i])
					anzell++;
	int brAnte		= 0;
	int brPegAnz	= 0;

	if (printInfo) { ps.println("start sequences with region growing 3D at "); String tter = ""+Calendar.getInstance().getTime(); if (tter.indexOf("CEST") >= 0) tter = tter.substring(0,tter.indexOf("CEST")).trim(); ps.println(tter); }
	double arrAprog = 0.0;
	// One grower with 6-connectivity and one shared visited array serve every pore.
	xnnRegGrow3D	rg7	= new xnnRegGrow3D(mx,my,mz,6);
	boolean[][]		visited	= new boolean[mz][mx*my];
	for (int z=0; z<mz; z++) {
		for (int i=0; i<mxy; i++) {

			if (msk 	[z][i]) {
				ai++;
				int[][] regGro = rg7.reggro3D(new		int[] {i,z}, msk, visited);

				brAnte		+= regGro.length;
				brPegAnz	= regGro.length > brPegAnz ? regGro.length : brPegAnz;

				// arrAlPro is the scan position as a percentage of all voxels; brPegAnz, the
				// largest pore since the last output, is reset after each print.
				double arrAlPro	= 100.0*(i+z*mxy)/mxyz;
				// progress output in steps of 0.1%
				if (printInfo && Math.floor(10.0*arrAlPro) - Math.floor(10.0*arrAprog) > 0.0) {
					arrAprog	= arrAlPro;
					String tter = ""+Calendar.getInstance().getTime();
					if (tter.indexOf("CEST") >= 0) tter = tter.substring(0,tter.indexOf("CEST")).trim();
					ps.println(tter + " pore No. " + (ai-1) + " at " + arrAlPro + "%, length " + brPegAnz + ", " + 100.0*brAnte/anzell + "% pores processed");
					brPegAnz = 0;
					System.gc();
				}
				boolean onBrd=false;
				int dx3	= 1;
				int dy3	= 1;
				int dz3	= 1;

				// regGro entries are {index in slice, slice}; the border flags are set per touched
				// axis.
				if (areaID > 0)
					for (int i2=0; i2<regGro.length; i2++) {
						int px = regGro[i2][0]%mx;
						int py = regGro[i2][0]/mx;
						int pz = regGro[i2][1];
						if    (px == 0 || px == (mx-1))  {
							dx3 = 2;
							onBrd = true; }
						if    (py == 0 || py == (my-1))	{
							dy3	= 2;
							onBrd = true; }
						if    (pz == 0 || pz == (mz-1))	{
							dz3	= 2;
							onBrd = true; }
					}
				double actAnz= regGro.length;
				if (areaID == 2)		actAnz	*= dx3*dy3*dz3;

				// radius of the sphere with the same volume as the pore
				double actRaSpher3D	= Math.pow (actAnz * dxyz * 3.0 / (4.0 * Math.PI), 1.0/3.0);

				// The binary search keeps rads[a] < r <= rads[b] with b = rads.length as sentinel,
				// so a ends at the largest radius below r: rads {0, 5, 10, 20} and r = 12 give a
				// 0, b 4, then k 2 sets a 2, k 3 sets b 3. 1000 voxels of 1 nm^3 give r = 6.20.
				if (!onBrd || areaID != 1) {
					int a=0, b= this.rads.length;
					while (b-a > 1) {
						int k=(a+b)/2;
						if (this.rads[k] <actRaSpher3D)		a = k;
						else 								b = k;
					}
					if (b == this.rads.length) 	ps.println("error: not enough radii for r = " + actRaSpher3D);
					anzvox[a] += regGro.length;
					psd	  [a] += regGro.length    * dxyz;
				}
				// Clearing msk stops later start voxels from growing the same pore again.
				for (int i3=0; i3<regGro.length; i3++) {
					msk 	[regGro[i3][1]][regGro[i3][0]] = false;
					imsk	[regGro[i3][1]][regGro[i3][0]] = (int) actAnz;	}
			}
		}
	}
	msk 												= null;

	// cumulate from the largest radius downwards: entry k counts all pores with radius >= rads[k]
	int lastId;
	for (lastId=anzvox.length-1; lastId>=0 && anzvox[lastId]==0; lastId--) {}
	int		sumVox = 0;
	double	sumVol = 0.0;
	for (int k=lastId; k>=0; k--) {
		sumVox		+= anzvox[k];
		sumVol		+= psd   [k];
		anzvox[k]	= sumVox;
		psd   [k]	= sumVol;
	}

	int maxId=0;
	for (int z=0; z<imsk.length; z++)
		for (int i=0; i<imsk[z].length; i++)
			maxId = (imsk[z][i]>maxId) ? imsk[z][i] : maxId;
	double maxIdOut = Math.sqrt(maxId);

	for (int z=0; z<imsk.length; z++)
		for (int i=0; i<imsk[z].length; i++)
			imsk[z][i] = (int) Math.round(255*Math.sqrt(imsk[z][i])/maxIdOut);
																}

/**
 * Slice-wise continuous PSD: the result arrays are reset once, then every slice is treated as its
 * own 2D image and its results are added into them by the per-slice method.
 */
public void calcPSD2D (double[] radv, boolean printInfo) {
	if (printInfo) ps.println("Calculates the 2D pore size distribution of all slices");
	if (radv			[0] != 0.0) {
		double[]	radvNew					= new double[radv.length+1];
		radvNew						[0]  	= 0.0;
		System.arraycopy	(radv, 0, radvNew, 1, radv.length);
		radv			=  radvNew;}
	this.rads 				= radv;
	imsk					= new int   [mz][mx*my];
	anzvox			 		= new int   [this.rads.length];
	psd					 	= new double[this.rads.length];
	flowRate 				= null;
	// The per-slice call receives the already 0-prefixed radii, so no second 0 is prepended.
	for (int z=0; z<mz; z++)
		calcPSD2D (z, radv, printInfo);
}

/**
 * Continuous 2D PSD of slice ii added into anzvox and psd: for each radius, pixels at distance >=
 * radius from solid are centres, and their dilation by the radius is the area circles of that
 * radius can fill. imsk[ii] records the largest radius covering each pixel; the loop stops at the
 * first radius without centres.
 */
public void calcPSD2D (int ii, double[] radv, boolean printInfo) {
	if (printInfo) ps.println("Calculates the 2D pore size distribution of slice " + ii);
	if (radv			[0] != 0.0) {
		double radvNew[]                   = new double[radv.length+1];
		radvNew							[0]  	= 0.0;
		System.arraycopy	(radv, 0, radvNew, 1, radv.length);
		radv			=  radvNew;}
	this.rads			= radv;

	int		mxy 		= mx*my;

	boolean[] mTxy			= new boolean[mxy];
	for (int vi=0; vi<mxy; vi++)
		if (msk [ii][vi])				mTxy [vi] 				= 				true;

	if (printInfo) ps.println("Calculate euclidian distance map");
	double	 vox							= dx*dy*dz;

	boolean[] poreMsk = new boolean[mxy];
	for (int vi=0; vi<mxy; vi++)
		if (!mTxy [vi])				poreMsk [vi] = true;
	// eucArr is the distance map of the slice's pore pixels in units of dx and dy; it decides
	// which pixels can hold a circle of a given radius.
	float eucArr [] = xEucDistTransDxyzF32.calcDist(mx, my, 1, dx, dy, 1.0, poreMsk);

	// These allocations matter only when the slice method is called directly; calcPSD2D over all
	// slices has already reset them.
	if (imsk == null) imsk = new int[mz][mxy];
	if (anzvox 	== null) anzvox 	= new int   [this.rads.length];
	if (psd 		== null) psd 			= new double[this.rads.length];
	flowRate = null;

	// A slice without any solid pixel is skipped entirely and adds nothing to the counts.
	boolean	onlyPores = true;
	for (int vi		= 0; vi<mxy; vi++)
		if (!poreMsk [vi])				onlyPores = false;
	if (onlyPores)
		return ;
	int					noPx  	 			= 0;
	for (int vi 		= 0; vi<mxy; vi++)
		if 				(mTxy  [vi])		imsk [ii][vi] = -1;
		else								noPx++;
	// Bin 0 (radius 0) gets every pore pixel of the slice, with dz as thickness for the volume.
	anzvox 								[0] += noPx;
	psd						  		[0] += noPx * vox;

	int		actAnz	 		= 1;
	// actAnz starts at 1 to enter the loop; once a radius finds no centres, larger radii are not
	// tried.
	for (int raid = 1; raid < this.rads.length && actAnz > 0; raid++) {
		double actRa				= this.rads [raid];
		actAnz			= 0;

		boolean[] mask	= new boolean[mxy];
		for (int vi = 0; vi<mxy; vi++)
			if (eucArr	[vi] >= actRa)  {
				mask 	[vi] = true;
				actAnz++;			}

		anzvox 				[raid] += actAnz;
		if (actAnz >0){
			// dilate the centres by the current radius to obtain the pore area
			boolean[] siMa  = new boolean[mxy];
			for (int vi = 0; vi<mxy; vi++) 							if (!mask 	[vi])		siMa		[vi] = true;
			float	eRv [] 	= xEucDistTransDxyzF32.calcDist(mx, my, 1, dx, dy, 1.0, siMa);
			for  (int vi=0; vi 		< mxy; 		vi++)
				if (eRv 	  [vi] <= actRa && !mTxy [vi])		mask [vi] = true;
			System.gc();
			int actVolume = 0;
			for    (int vi=0; vi<mxy; vi++) {
				// A pixel counts only if it was covered at the previous radius (imsk >= raid-1),
				// so the filled area cannot exceed the one reached before; imsk then moves up to
				// this radius.
				if (mask [vi] && imsk[ii][vi] >= raid-1) {
					actVolume++;
					if (imsk [ii][vi] 			== 0 ||
							rads [imsk[ii][vi]] <    actRa)		imsk [ii][vi] 	= raid;
				}
			}
			psd				[raid] 	+= actVolume*vox;
			System.gc();
		}
	}
	System.gc();

	// Clamping makes psd non-increasing in radius, e.g. {90, 60, 65} becomes {90, 60, 60}.
	for 	(int i=0; i<this.rads.length-1; 		i++) {
		if (psd [i+1] > psd[i]) 			psd[i+1] = psd[i];
	}
}

/**
 * Slice-wise PSD with optional 2D MIP from one slice edge chosen by areaID (0..3, other values
 * give the plain PSD); the flow rate counts summed over all slices are then turned into
 * percentages.
 */
public void calcPSD2D (double[] radv, boolean printInfo, int areaID, int mipPSDint) {
	if (printInfo) ps.println("Calculates the 2D pore size distribution of all slices");
	if (radv			[0] != 0.0) {
		double[] radvNew					= new double[radv.length+1];
		radvNew						[0]  	= 0.0;
		System.arraycopy	(radv, 0, radvNew, 1, radv.length);
		radv	 =  radvNew;}
	this.rads 				= radv;
	imsk		 				= new int   [mz][mx*my];
	anzvox			 		= new int   [this.rads.length];
	psd					 	= new double[this.rads.length];
	flowRate 				= null;
	for (int z=0; z<mz; z++)
		calcPSD2D (z, radv, printInfo, areaID, mipPSDint);
	// The summed border pixels of all slices become percentages of those reachable at radius 0,
	// which count as 100%; with none reachable the rates stay 0.
	if (flowRate != null) {
		for (int raid = 1; raid < this.rads.length; raid++) {
			if (flowRate [2][0] > 0)	flowRate [2][raid] = 100.0*(flowRate [2][raid]/flowRate [2][0]);
			if (flowRate [1][0] > 0)	flowRate [1][raid] = 100.0*(flowRate [1][raid]/flowRate [1][0]);
			// Row 0 is recomputed from the percentages, e.g. entry 80% and exit 30% give 50.
			flowRate 	[0][raid] =flowRate [1][raid] - flowRate [2][raid];	}
		// Radius 0 is set to 100% only after it served as divisor.
		flowRate [2][0] = 100.0;
		flowRate [1][0] = 100.0;	}
}

/**
 * Like the plain per-slice PSD, but with an edge from areaID only centres reachable from that edge
 * through pixels at distance >= radius count, which simulates intrusion. Entry and exit edge hits
 * per radius are added to flowRate, and every mipPSDint-th radius stores a PSD of the intruded
 * area.
 */
public void calcPSD2D (int ii, double[] radv, boolean printInfo, int areaID, int mipPSDint) {
	if (printInfo)							ps.println("Calculates the 2D pore size distribution of slice " + ii);
	if (radv			[0] != 0.0) {
		double[]	radvNew					= new double[radv.length+1];
		radvNew						[0]  	= 0.0;
		System.arraycopy	(radv, 0, radvNew, 1, radv.length);
		radv	 =  radvNew;}
	this.rads			= radv;

	int		mxy 		= mx*my;

	boolean[] mTxy			= new boolean[mxy];
	for (int vi=0; vi<mxy; vi++)
		if (msk [ii][vi])			mTxy [vi] 				= 				true;

	if (printInfo) ps.println("Calculate euclidian distance map");
	double	 vox							= dx*dy*dz;

	boolean[] poreMsk = new boolean[mxy];
	for (int vi=0; vi<mxy; vi++)
		if (!mTxy [vi])				poreMsk [vi] = true;
	float eucArr [] = xEucDistTransDxyzF32.calcDist(mx, my, 1, dx, dy, 1.0, poreMsk);

	// pxy: border where the intrusion starts, pxyE: opposite border
	int[]				pxy		= null;
	int[]				pxyE	= null;
	// areaID 0: top row (y = 0) to bottom row, 1: bottom to top, 2: left column to right, 3: right
	// to left; other values leave both null.
	switch (areaID) {
	case 0:
		pxy 			= new int[mx]; for (int i=0; i<mx; i++)       pxy    [i]          = i;
		pxyE 			= new int[mx]; for (int i=0; i<mx; i++)       pxyE   [i]          = i + (my-1)*mx;
		break;
	case 1:
		pxy 			= new int[mx]; for (int i=0; i<mx; i++)       pxy    [i]          = i + (my-1)*mx;
		pxyE 			= new int[mx]; for (int i=0; i<mx; i++)       pxyE   [i]          = i;
		break;
	case 2:
		pxy 			= new int[my]; for (int i=0; i<my; i++)       pxy    [i]          = i*mx;
		pxyE 			= new int[my]; for (int i=0; i<my; i++)       pxyE   [i]          = mx-1 + i*mx;
		break;
	case 3:
		pxy 			= new int[my]; for (int i=0; i<my; i++)       pxy    [i]          = mx-1 + i*mx;
		pxyE 			= new int[my]; for (int i=0; i<my; i++)       pxyE   [i]          = i*mx;
		break;
	default:
		break;
	}

	if (imsk == null) imsk = new int[mz][mxy];
	if (anzvox 	== null) anzvox 	= new int   [this.rads.length];
	if (psd 		== null) psd 			= new double[this.rads.length];
	// flowRate rows: [1] entry border pixels reached, [2] exit border pixels reached, [0] their
	// difference, summed over the slices; calcPSD2D of all slices turns them into percentages.
	if (pxyE != null && flowRate == null)	flowRate = new double[3][this.rads.length];
	else if (pxyE == null)				flowRate = null;

	boolean	onlyPores = true;
	for (int vi=0; vi<mxy; vi++)     	if (!poreMsk [vi])							onlyPores = false;
	if (onlyPores) return;

	int				noPx	  			=0;
	for (int i=0; i<mxy; i++)
		if (mTxy [i]) imsk [ii][i] = -1;
		else noPx++;
	anzvox 					[0] += noPx;
	psd  					 [0] += noPx * vox;

	int		anzA	  			= 0		, anzB	  				= 0;
	if (pxyE != null) {
		// pixROI counts exit-edge pixels inside the ROI, or all of them without ROI.
		if (mskROI != null) {
			pixROI	= 0;
			for (int pi=0; pi<pxyE.length; pi++)
				if (!mskROI [ii][pxyE[pi]])		pixROI++;
		}	else							pixROI	= pxyE.length;
		// Grows from the entry edge over poreMsk; the edge pixels still set in poreMsk afterwards
		// give the radius-0 counts for entry and exit.
		xnRegGrow2D.reggro2D(mx, my, pxy, 4, poreMsk);
		int	nE	  		= 0;
		for (int pi=0; pi<pxyE.length; pi++)
			if (poreMsk [pxyE[pi]])		nE++;
		int	nA	  		= 0;
		for (int pi=0; pi<pxy.length; pi++)
			if (poreMsk [pxy[pi]])		nA++;
		anzA	  		= nA;
		anzB	  		= nE;
		flowRate [2][0] += nE;
		flowRate [1][0] += nA;
		flowRate [0][0] = 0.0;
	}

	// One MIP slot per mipPSDint radii: 12 radii and mipPSDint 3 give 4 slots, slot j for radius
	// index 3j and slot 0 for the whole pore area.
	if (mipPSDint	> 0 && pxy != null) {
		radMip = new double [this.rads.length/mipPSDint];
		anzMip = new int    [this.rads.length/mipPSDint][];
		psdMip = new double [this.rads.length/mipPSDint][];
	}
	if (mipPSDint > 0 && pxy != null) {
		radMip [0]  	= 0.0;
		// Slot 0 is the plain PSD of the slice's whole pore area; mTxy already has solid true, as
		// the wrapping constructor expects.
		xnPoreSizeDistribution  subPsd 		= new xnPoreSizeDistribution(mx, my, 1, dx, dy, 1.0, new boolean[][]{mTxy});
		subPsd.calcPSD2D (this.rads, false);
		anzMip [0]  	= subPsd.anzvox;
		psdMip [0] 	= subPsd.psd;	}

	int		actAnz	 		= 1    ;
	for (int raid = 1; raid < this.rads.length && actAnz > 0; raid++) {
		long 		  startTime= System.currentTimeMillis();
		double		actRa		= this.rads [raid];

		if (printInfo) {
			String actCalcTxt = areaID < 0 ? "Process PSD radius " + actRa : "Process MIP radius " + actRa;
			ps.println(actCalcTxt + " at " + Calendar.getInstance().getTime());
		}
		actAnz			= 0;
		boolean[] mask	= new boolean[mxy];
		if (pxy == null) {
			for (int vi = 0; vi<mxy; vi++)
				if (eucArr	[vi] >= actRa)  {
					mask 	[vi] = true;
					actAnz++;			}		}
		else {
			// Intrusion: grow from the entry edge over pixels whose distance value lies between
			// the radius and Float.MAX_VALUE, so only centres connected to the edge count.
			int[] regGroAll = xnRegGrow2D.reggro2D (mx, my, pxy, 4, (float) actRa, Float.MAX_VALUE, eucArr);
			actAnz = regGroAll.length;
			for (int pi=0; pi<actAnz; pi++)
				mask 					[regGroAll[pi]]  			=  true;												}
		anzvox 				[raid] += actAnz;
		if (actAnz >0){
			boolean[] siMa    		= new boolean[mxy];
			for (int vi = 0; vi<mxy; 	vi++)
				if (!mask [vi])			siMa	[vi] = true;
			float	eRv [] 	= xEucDistTransDxyzF32.calcDist(mx, my, 1, dx, dy, 1.0, siMa);
			for (int vi=0; vi<mxy; vi++)
				if (eRv [vi] <= actRa && !mTxy [vi])	mask [vi] = true;
			System.gc();

			int actVol			= 0;
			for (int vi = 0; vi<mxy; vi++)     {
				if (mask [vi] && imsk [ii][vi] >= raid-1) {
					actVol++;
					if (imsk [ii][vi] 			== 0 ||
							rads [imsk[ii][vi]] <    actRa)		imsk [ii][vi] 	= raid;			}	}
			psd 				[raid] += actVol * vox;

			// koppel counts exit-edge pixels reached, invaid entry-edge pixels reached.
			if (pxyE != null) {
				int koppel	= 0;
				for (int pi=0; pi<pxyE.length; 		pi++)		if (mask [pxyE[pi]])	koppel++;
				int invaid		= 0;
				for (int pi=0; pi<pxy.length; 		pi++)		if (mask [pxy [pi]])	invaid++;
				flowRate 	[2][raid] += koppel;
				flowRate 	[1][raid] += invaid;
				flowRate 	[0][raid] =flowRate [1][raid] - flowRate [2][raid];							}
			if (mipPSDint > 0 && pxy != null && raid % mipPSDint == 0) {
				// Inverting the filled area makes everything not intruded solid, so the sub PSD
				// describes only the intruded pores.
				for (int vi=0; vi<mxy; vi++) mask [vi] = !mask [vi];
				radMip [raid/mipPSDint] = actRa;
				xnPoreSizeDistribution  subPsd 		= new xnPoreSizeDistribution(mx, my, 1, dx, dy, 1.0, new boolean[][]{mask});
				subPsd.calcPSD (this.rads, false);
				anzMip [raid/mipPSDint]  	= subPsd.anzvox;
				psdMip [raid/mipPSDint] 	= subPsd.psd;	}
			if (printInfo)
				ps.println("    #pix >= radius: " + actAnz + ", processing time: " + xTimer.calcDHMS(System.currentTimeMillis()-startTime));
			System.gc();
		}
	}

	for (int i=0; i<this.rads.length-1; 		i++) {
		if (psd [i+1] > psd[i]) 			psd[i+1] = psd[i];
	}

	// Slots after the last filled one are dropped, since the radius loop stops at the first radius
	// without centres.
	if (mipPSDint > 0 && pxy != null) {
		int ri 				= this.rads.length /mipPSDint;
		while				(psdMip[ri-1] ==  null)		ri--;
		double[]		radMipNew		= new double 			[ri]	;
		System.arraycopy (	radMip, 	0,  radMipNew, 	0,		ri	);
		radMip						= radMipNew;
		int[][]			anzMipNew		= new int    			[ri][]	;
		System.arraycopy (	anzMip,	0,  anzMipNew,	0, 		ri	);
		anzMip   					= anzMipNew	;
		double[][]	psdMipNew		= new double 			[ri][]	;
		System.arraycopy (	psdMip,	0,  psdMipNew, 	0, 		ri	);
		psdMip   					= psdMipNew	;	}
}

/**
 * 3D PSD followed, when areaID >= 0, by a MIP run from that face and a combination of both: for
 * each MIP radius index vi it counts, among voxels intruded at vi or a larger radius, how many
 * have a plain PSD index >= each radius index.
 */
public void calcAllPSD (double[] radv, boolean printInfo, int areaID, int	 processorAnz) {
	if (printInfo) ps.println("Calculate real PSD of total volume...");
	calcPSD(radv, printInfo,      -1, 0);
	System.gc();
	// imskS keeps the plain radius indices, because the MIP run allocates a new imsk.
	int[][]					imskS			   = imsk;
	if 									( areaID 	>= 0) {
		if (printInfo) ps.println("Calculate MIP of total volume...");
		calcPSD( radv, printInfo,  areaID, 0	);
		System.gc();
		int maxId=0;
		for (int z=0; z<imsk.length; z++)
			for (int i=0; i<imsk[z].length; i++)
				maxId = (imsk[z][i]>maxId) ? imsk[z][i] : maxId;
		// maxId becomes the number of MIP radius indices in use, e.g. largest index 4 gives 5
		// steps.
		maxId++;
		if (printInfo) ps.println("Real PSD's from MIP steps...");
		radMip			= new double [maxId];
		anzMip	    = new int    [maxId][];
		psdMip	    = new double [maxId][];
		double voxSiz = dx*dy*dz;
		for (int vi=0; vi<maxId; vi++) {
			if (printInfo) ps.println("    Process radius " + rads[vi]);
			int[] actMipAnz= new int   				[rads.      length];
			// Solid voxels hold -1 and never pass vi >= 0; each intruded voxel adds 1 to every
			// radius its plain index covers, e.g. plain index 2 adds to entries 0, 1 and 2.
			for (int x=0; x<imsk.length; x++)
				for (int y=0; y<imsk[x].length; y++)
					if (imsk[x][y] >= vi)
						for (int vj=0; vj<=imskS[x][y]; vj++)
							actMipAnz[vj]++;
			// Steps without intruded voxels leave null entries in anzMip and psdMip.
			if (actMipAnz [0] != 0) {
				radMip			[vi] 	= rads[vi];
				anzMip [vi]  	= actMipAnz;
				psdMip [vi] 	= new     double 		[    rads.length];
				for (int a1=0; a1<rads.length; a1++)			psdMip [vi][a1] = anzMip [vi][a1] * voxSiz;
			}
			System.gc();}
		System.gc();			}
																}
public void calcPSD (double[] radv, boolean printInfo) {
			calcPSD (radv, printInfo,-1, 0);
}
/**
 * Single-thread 3D continuous PSD: the distance map of the pores gives the centres for each
 * radius, either all of them or only those connected to the face chosen by areaID; their dilation
 * by the radius is the volume spheres of that radius fill, stored in psd[raid]. imsk records the
 * largest covering radius per voxel; with a face, flow rates and optional per-step sub PSDs are
 * stored too.
 */
public void calcPSD (double[] radv, boolean printInfo, int areaID, int mipPSDint) {
	if (radv			[0] != 0.0) {
		double radv1						   [] = new double[radv.length+1];
		radv1							[0]  	= 0.0;
		System.arraycopy	(radv, 0, radv1, 1, radv.length);
		radv	 =  radv1;}
	this.rads			= radv;

	if (printInfo) ps.println("Calculate euclidian distance map, 1 thread");
	int		   		mxy 								= 				mx*my;
	long			mxyz 								= 				(long) mx*my*mz;
	double	 vox							= dx*dy*dz;
	// mksNeu is true for pore voxels, the input the distance transform and region growing receive.
	boolean mksNeu[][] 								= new boolean	[mz][mxy];
	for                   (int z=0; z<mz; z++)
		for 				(int i=0; i<mxy; i++)		if (!msk[z][i]) 		mksNeu		[z][i]	= true;
	float[][] eucAr = xnEucDistTransDxyzF32.calcDist(mx, my, mz, dx, dy, dz, mksNeu);

	if (printInfo) ps.println("create 'pxyz': indices at area where MIP is applied to");
	// pxyz: face where the intrusion starts, pxyzE: opposite face; entries are {index in slice, slice}
	int[][]					pxyz							=		 null;
	int[][]					pxyzE							=		 null;
	// areaID faces: 0 z = 0 to z = mz-1, 1 the reverse, 2 y = 0 to y = my-1, 3 the reverse, 4 x =
	// 0 to x = mx-1, 5 the reverse; any other value gives no face and a plain PSD.
	switch (areaID) {
	case 0:
		pxyz		= new int[mx*my][2];
		for (int i=0; i<mx*my; i++) {
			pxyz	[i][0]	= i;
			pxyz	[i][1]	= 0;	}
		pxyzE		= new int[mx*my][2];
		for (int i=0; i<mx*my; i++) {
			pxyzE	[i][0]	= i;
			pxyzE	[i][1]	= mz-1;	}
		break;
	case 1:
		pxyz		= new int[mx*my][2];
		for (int i=0; i<mx*my; i++) {
			pxyz	[i][0]	= i;
			pxyz	[i][1]	= mz-1;	}
		pxyzE		= new int[mx*my][2];
		for (int i=0; i<mx*my; i++) {
			pxyzE	[i][0]	= i;
			pxyzE	[i][1]	= 0;	}
		break;
	case 2:
		pxyz		= new int[mx*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<mx; i++) {
				pxyz	[i+zi*mx][0]	= i;
				pxyz	[i+zi*mx][1]	= zi;	}
		pxyzE		= new int[mx*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<mx; i++) {
				pxyzE	[i+zi*mx][0]	= i + (my-1)*mx;
				pxyzE	[i+zi*mx][1]	= zi;	}
		break;
	case 3:
		pxyz		= new int[mx*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<mx; i++) {
				pxyz	[i+zi*mx][0]	= i + (my-1)*mx;
				pxyz	[i+zi*mx][1]	= zi;	}
		pxyzE		= new int[mx*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<mx; i++) {
				pxyzE	[i+zi*mx][0]	= i;
				pxyzE	[i+zi*mx][1]	= zi;	}
		break;
	case 4:
		pxyz		= new int[my*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<my; i++) {
				pxyz	[i+zi*my][0]	= i*mx;
				pxyz	[i+zi*my][1]	= zi;	}
		pxyzE		= new int[my*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<my; i++) {
				pxyzE	[i+zi*my][0]	= mx-1 + i*mx;
				pxyzE	[i+zi*my][1]	= zi;	}
		break;
	case 5:
		pxyz		= new int[my*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<my; i++) {
				pxyz	[i+zi*my][0]	= mx-1 + i*mx;
				pxyz	[i+zi*my][1]	= zi;	}
		pxyzE		= new int[my*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<my; i++) {
				pxyzE	[i+zi*my][0]	= i*mx;
				pxyzE	[i+zi*my][1]	= zi;	}
		break;
	default:
		break;
	}

	// Result arrays are allocated anew on every call, so earlier results of this object are
	// dropped.
	imsk		 	= new int   				[mz][mxy];
	anzvox			= new int   				[this.rads.length];
	psd				= new double				[this.rads.length];
	if   (pxyzE != null)	flowRate 		= new double[3][this.rads.length];
	else					flowRate 		= null;

	if (printInfo) ps.println("count pore voxels");
	// Pore voxels are counted into bin 0 and solid voxels get -1 in imsk.
	for (int z=0; z<mz; z++)
		for (int i=0; i<mxy; 	i++)
			if (msk [z][i])			imsk [z][i] = -1;
			else					anzvox [0]++;
	psd				[0] 				= anzvox [0] * vox;

	int		anzA	= 0, anzB	= 0;
	if  					(pxyzE != null) {
		if               (mskROI != null) {
			pixROI						= 0;
			for (int pi=0; pi<pxyzE.length; pi++)
				if (!mskROI [pxyzE [pi][1]][pxyzE [pi][0]])		pixROI++;
		}	else											pixROI				= pxyzE.length;
		if (printInfo) ps.println("region growing 3D");
		// The face voxels still set in mksNeu after growing from the entry face give anzA and
		// anzB, the bases of the percentages below.
		xnnRegGrow3D.reggro3D(mx, my, mz, pxyz, 6, mksNeu);
		int nE = 0;
		for (int pi=0; pi<pxyzE.length; pi++)
			if (mksNeu [pxyzE[pi][1]][pxyzE[pi][0]])	nE++;
		int nA = 0;
		for (int pi=0; pi<pxyz.length; pi++)
			if (mksNeu [pxyz [pi][1]][pxyz [pi][0]])	nA++;
		anzA	  		= nA;
		anzB	  		= nE;
		// Radius 0 counts as 100% on both faces.
		flowRate 	[2][0] = 100.0;
		flowRate 	[1][0] = 100.0;
		flowRate 	[0][0] = 0.0;	 }

	if ((mipPSDint > 0) && (pxyz != null)) {
		radMip 				= new double[this.rads.length/mipPSDint];
		anzMip 				= new int   [this.rads.length/mipPSDint][];
		psdMip 				= new double[this.rads.length/mipPSDint][];
	}
	// Slot 0 holds the PSD of the whole pore space, computed by a nested object sharing msk.
	if 									( mipPSDint > 0 && pxyz != null) {
		radMip					[0]		= 0.0;
		xnPoreSizeDistribution subPsd						= new xnPoreSizeDistribution(mx, my, mz, dx, dy, dz, msk);
		subPsd.calcPSD(this.rads, false);
		anzMip					[0]  	= subPsd.anzvox;
		psdMip 					[0] 	= subPsd.psd;													}

	// cpM[z][raid] counts the voxels of slice z filled at each radius, for the per-slice summary
	// below.
	int[][] 				cpM						= new int   [  mz		][this.rads.length];

	if (printInfo) ps.println("calculate pore locations depending on specific radii");
	int		actAnz	= 1;
	for (int raid = 1; raid < this.rads.length && actAnz > 0  ; raid++) {
		long lauStart = System.currentTimeMillis();
		double actRa	= this.rads 					[raid];

		if (printInfo) {
			String actCalcTxt 	= areaID < 0 ? "Process PSD radius " + actRa : "Process MIP radius " + actRa;
			ps.println(actCalcTxt + " at " + Calendar.getInstance().getTime());
		}
		actAnz			= 0;
		boolean[][] mask	= new boolean[mz][mxy];
		if (pxyz == null) {
			for (int z=0; z<mz; z++)
				for (int vi = 0; vi<mxy; vi++)
						if (eucAr 		[z][vi] >= actRa) {
							mask 	[z][vi] = true;
							actAnz++;
						}																}
		else {
			if (printInfo) ps.println("region growing 3D");
			int[][] regGroAll = xnnRegGrow3D.reggro3D(mx, my, mz, pxyz, 6,(float)  actRa, Float.MAX_VALUE, eucAr);
			actAnz 					= regGroAll.length;
			for (int pi=0; pi<actAnz; 		pi++)
				mask 					[regGroAll[pi][1]][regGroAll[pi][0]]  		=  true;												}
		// anzvox here is the number of centres at this radius, not the filled volume.
		anzvox 					[raid] 	= actAnz;
		if (actAnz > 0) {
			// dilate the centres by the current radius to obtain the pore volume
			boolean[][] siMa    	= new boolean[mz][mxy];
			for (int z=0; z<mz; 				z++)
				for (int vi = 0; vi<mxy; 	vi++)
					if (!mask [z][vi])		siMa	[z][vi] = true;
			float					eR 				[][]	= xnEucDistTransDxyzF32.calcDist(mx, my, mz, dx, dy, dz, siMa);
			for (int z=0; z<mz; z++)
				for (int vi=0; vi<mxy; vi++)
					if (eR [z][vi] <= actRa && !msk [z][vi])	mask [z][vi] = true;
			System.gc();
			for (int z=0; z<mz; z++)
				for (int vi=0; vi<mxy; vi++)
					if (mask [z][vi] && imsk [z][vi] >= raid-1) {
						psd		[raid]		+= 1.0;
						cpM		[z][raid]	++;
						if (imsk [z][vi] == 0 || this.rads [imsk [z][vi]] < actRa)
							imsk [z][vi] = raid;
					}
			psd				[raid] 					*= vox;
			if (pxyzE != null) {
				int koppel	= 0;
				for (int pi=0; pi<pxyzE.length; pi++)
					if (mask [pxyzE[pi][1]][pxyzE[pi][0]])	koppel++;
				flowRate	[0][raid] = koppel / (double) pixROI;
				int invaid	= 0;
				for (int pi=0; pi<pxyz.length; pi++)
					if (mask [pxyz [pi][1]][pxyz [pi][0]])	invaid++;
				// Percentages relate reached face voxels to those reachable at radius 0, e.g. 30
				// of 120 exit voxels give 25%.
				flowRate 	[2][raid] = 100.0*(koppel/(double)(anzB));
				flowRate 	[1][raid] = 100.0*(invaid/(double)(anzA));
				flowRate 	[0][raid] = flowRate [1][raid] - flowRate [2][raid];		}
			if (mipPSDint > 0 && pxyz != null && raid % mipPSDint == 0) {
				for (int z=0; z<mz; z++)
					for (int vi=0; vi<mxy; vi++)
						mask [z][vi] = !mask [z][vi];
				radMip [raid/mipPSDint] = actRa;
				xnPoreSizeDistribution subPsd	= new xnPoreSizeDistribution(mx, my, mz, dx, dy, dz, mask);
				subPsd.calcPSD(this.rads, false);
				anzMip [raid/mipPSDint]		= subPsd.anzvox;
				psdMip [raid/mipPSDint]		= subPsd.psd;	}
			if (printInfo)
				ps.println("    #vox >= radius: " + actAnz + ", processing time: " + xTimer.calcDHMS(System.currentTimeMillis()-lauStart));
			System.gc();
		}
	}
	for 			  (int i=0; i<this.rads.length-1;    		i++) 	{
		if (psd            [i+1] 					> psd[i])   psd[i+1]   = psd[i];
	}

	// vTes is the number of voxels of a slice whose largest filling radius is rads[i]; avs adds
	// that count times r squared and is divided by the number of radii.
	int[][]						vTes				= new int[mz][this.rads.length]	;
	for (int z=0; z<mz; z++)
		for (int i=0; i<this.rads.length-1; i++)
			vTes								[z	][i]  							= 	cpM [z][i]-cpM [z][i+1];
	double[]				avs																= new double [				mz]							;
	for (int z=0; z<mz; z++)
		for (int i=0; i<this.rads.length  ; i++)
			avs	[z]  	+= vTes [z][i]*this.rads[i]*this.rads[i] ;
	for (int z=0; z<mz; z++)
		avs [  z] 	/= (double)	 this.rads. length			;
	// zli is the digit count used to right-align slice numbers, e.g. mz = 120 gives 3.
	int				zli = (int)		Math.ceil(	Math	.log (mz)/Math.log(10.0));
	for (int z=0; z<mz; z++)
		if  (printInfo) ps.println("sum of square radii in slice " +
				("        "+z).substring(("        "+z).length() - zli) + ": " + avs [z]);

	// Trailing slots that no thread or loop filled are cut off, as in the 2D method.
	if (mipPSDint > 0 && pxyz != null) {
		int ri 									= this.rads.length /mipPSDint;
		while 							(psdMip		[ri-1] == null) ri--;
		double		[]	radMipNeu = new double 					[  ri];
		System.arraycopy	(radMip,    0, radMipNeu		, 0,   ri);
		radMip			= radMipNeu			;
		int	 		[][]anzMipNeu = new int    				[  ri][];
		System.arraycopy	(anzMip, 0,  anzMipNeu  		, 0,   ri);
		anzMip			= anzMipNeu  			;
		double[][]	psdMipNeu = new double 							[  ri][];
		System.arraycopy	(psdMip, 0,  psdMipNeu 	, 0,   ri);
		psdMip						= psdMipNeu	;
	}
}

/**
 * Threaded 3D PSD with the result layout of the single-thread calcPSD, but the radii are shared
 * out among processorAnz worker threads, each writing the entries of the radius it claimed. Unlike
 * the single-thread version, a voxel counts at a radius whenever the dilated centres cover it,
 * without needing coverage at the previous radius; the final clamp keeps psd non-increasing.
 */
public void calcPSD (double radv[], boolean printInfo, int areaID, int	 mipPSDint, int processorAnz) {
	if (radv			[0] != 0.0) {
		double[] radv1							= new double[radv.length+1];
		radv1								[0]  	= 0.0;
		System.arraycopy	(radv, 0, radv1, 1, radv.length);
		radv	 =  radv1;}
	this.rads			= radv;

	if (printInfo) ps.println("Calculate euclidian distance map, " + processorAnz + " threads");

	int mxy			= mx*my;
	double	 vox							= dx*dy*dz;

	boolean mksNeu [][] 								= new boolean	[mz			][mxy];
	for                   (int i=0; i<mz; i++)
		for 				(int vi=0; vi<mxy; vi++)
			if (!msk[i][vi]) 		mksNeu		[i    ][vi]	= true;
	// processorAnz of 1 or less runs the distance transform on one thread.
	xnEucDistTransDxyzF32		eucA   	= new xnEucDistTransDxyzF32(mx, my, mz, dx, dy, dz, mksNeu);
	if (processorAnz <= 1)	eucA.calcDist();
	else					eucA.calcDist(processorAnz);
	float[][]  				eucAr			=  eucA .result;

	if (printInfo) ps.println("create 'pxyz': indices at area where MIP is applied to");
	// pxyz: face where the intrusion starts, pxyzE: opposite face; entries are {index in slice, slice}
	int[][]						pxyz		=	null;
	int[][]						pxyzE		=	null;
	switch (areaID) {
	case 0:
		pxyz		= new int[mx*my][2];
		for (int i=0; i<mx*my; i++) {
			pxyz	[i][0]	= i;
			pxyz	[i][1]	= 0;	}
		pxyzE		= new int[mx*my][2];
		for (int i=0; i<mx*my; i++) {
			pxyzE	[i][0]	= i;
			pxyzE	[i][1]	= mz-1;	}
		break;
	case 1:
		pxyz		= new int[mx*my][2];
		for (int i=0; i<mx*my; i++) {
			pxyz	[i][0]	= i;
			pxyz	[i][1]	= mz-1;	}
		pxyzE		= new int[mx*my][2];
		for (int i=0; i<mx*my; i++) {
			pxyzE	[i][0]	= i;
			pxyzE	[i][1]	= 0;	}
		break;
	case 2:
		pxyz		= new int[mx*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<mx; i++) {
				pxyz	[i+zi*mx][0]	= i;
				pxyz	[i+zi*mx][1]	= zi;	}
		pxyzE		= new int[mx*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<mx; i++) {
				pxyzE	[i+zi*mx][0]	= i + (my-1)*mx;
				pxyzE	[i+zi*mx][1]	= zi;	}
		break;
	case 3:
		pxyz		= new int[mx*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<mx; i++) {
				pxyz	[i+zi*mx][0]	= i + (my-1)*mx;
				pxyz	[i+zi*mx][1]	= zi;	}
		pxyzE		= new int[mx*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<mx; i++) {
				pxyzE	[i+zi*mx][0]	= i;
				pxyzE	[i+zi*mx][1]	= zi;	}
		break;
	case 4:
		pxyz		= new int[my*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<my; i++) {
				pxyz	[i+zi*my][0]	= i*mx;
				pxyz	[i+zi*my][1]	= zi;	}
		pxyzE		= new int[my*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<my; i++) {
				pxyzE	[i+zi*my][0]	= mx-1 + i*mx;
				pxyzE	[i+zi*my][1]	= zi;	}
		break;
	case 5:
		pxyz		= new int[my*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<my; i++) {
				pxyz	[i+zi*my][0]	= mx-1 + i*mx;
				pxyz	[i+zi*my][1]	= zi;	}
		pxyzE		= new int[my*mz][2];
		for (int zi=0; zi<mz; zi++)
			for (int i=0; i<my; i++) {
				pxyzE	[i+zi*my][0]	= i*mx;
				pxyzE	[i+zi*my][1]	= zi;	}
		break;
	default:
		break;
	}

	imsk		 	= new int   [mz][mxy];
	anzvox 			= new int   [this.rads.length];
	psd				= new double[this.rads.length];
	if   					(pxyzE != null)		 	flowRate 		= new double[3][this.rads.length];
	else											flowRate 		= null;

	if (printInfo) ps.println("count pore voxels");
	for (int z=0; z<mz; z++)
		for (int i=0; i<mxy; i++)
			if (msk [z][i])		imsk [z][i] = -1;
			else				anzvox [0]++;
	psd  					 [0]			= anzvox [0] * vox;

	int[]		anzAB		= null;
	if    				 (pxyzE != null) {
		if                (mskROI != null) {
			pixROI					= 0;
			for (int pi=0; pi<pxyzE.length; 		pi++)
				if (!mskROI [pxyzE [pi][1]][pxyzE [pi][0]])		pixROI++;
		}			else																pixROI	= pxyzE.length;
		if (printInfo) ps.println("region growing 3D");
		xnnRegGrow3D.reggro3D(mx, my, mz, pxyz, 6, mksNeu);
		int nE = 0;
		for (int pi=0; pi<pxyzE.length; pi++)
			if (mksNeu [pxyzE[pi][1]][pxyzE[pi][0]])	nE++;
		int nA = 0;
		for (int pi=0; pi<pxyz.length; pi++)
			if (mksNeu [pxyz [pi][1]][pxyz [pi][0]])	nA++;
		anzAB		= new int[] {nA, nE};
	}

	if (mipPSDint > 0 && pxyz != null) {
		radMip 				= new double[this.rads.length/mipPSDint];
		anzMip 				= new int   [this.rads.length/mipPSDint][];
		psdMip 				= new double[this.rads.length/mipPSDint][];
	}
	if (mipPSDint > 0 && pxyz != null) {
		radMip					[0]		= 0.0;
		if (printInfo) ps.println("start another PSD");
		xnPoreSizeDistribution subPsd		= new xnPoreSizeDistribution(mx, my, mz, dx, dy, dz, msk);
		// radv here is rads after the 0 prefix, so slot 0 uses the same radii as the main result.
		subPsd.calcPSD(radv, false);
		anzMip					[0]  	= subPsd.anzvox;
		psdMip 					[0] 	= subPsd.psd;	}

	// radii already claimed by a thread
	boolean[]		iiCalc		= new boolean[this.rads.length];
	// Every thread receives the same result arrays and the same iiCalc, so all results land
	// directly in this object.
	PoreSizeDistributionThread[]	threads	= new PoreSizeDistributionThread[processorAnz];
	if (printInfo) ps.println("another PoreSizeDistributionThread");
	for (int ti=0; ti<processorAnz; ti++) {
		threads [ti] = new PoreSizeDistributionThread(this, mx, my, mz, dx, dy, dz, pixROI, msk, this.rads, eucAr,
				anzvox, psd, flowRate, anzAB, imsk, iiCalc, printInfo, pxyz, pxyzE, mipPSDint, radMip, anzMip, psdMip);
		threads [ti].start();
	}
	// Results are complete only after all threads have been joined; an interrupt ends the waiting
	// early.
	try {
		for (int ti=0; ti<processorAnz; ti++)
			threads [ti].join();
	} catch (InterruptedException e) {}

	// Clamping makes psd non-increasing, which the threaded counting does not ensure by itself.
	for 			  (int i=0; i<this.rads.length-1;    		i++) 	{
		if (psd            [i+1] 					> psd[i])   psd[i+1]   = psd[i];
	}

	if (mipPSDint > 0 && pxyz != null) {
		int ri 									= this.rads.length /mipPSDint;
		while 							(psdMip		[ri-1] == null) ri--;
		double		[]	radMipNeu = new double 					[  ri];
		System.arraycopy	(radMip,    0, radMipNeu		, 0,   ri);
		radMip			= radMipNeu			;
		int	 		[][]anzMipNeu = new int    				[  ri][];
		System.arraycopy	(anzMip, 0,  anzMipNeu  		, 0,   ri);
		anzMip			= anzMipNeu  			;
		double[][]	psdMipNeu = new double 							[  ri][];
		System.arraycopy	(psdMip, 0,  psdMipNeu 	, 0,   ri);
		psdMip						= psdMipNeu	;
	}
}

/**
 * Writes two image volumes from imsk: a float volume with each voxel's largest radius (NaN for
 * solid), and an RGB volume coloring radius indices from blue for small to red for large, with
 * white solid, black for pores covered by no radius and an extra color bar slice. The voxel size
 * and index range are written alongside.
 */
public void makeRGBimag (String outDir, String preambleBw, String preambleRgb) {
	if (imsk == null)
		return;
	// color map: blue -> cyan -> green -> yellow -> red
	int[][]		colorMap	= new int[1024][3];
	// 1024 colors in four segments of 256 with a 0.7 exponent ramp: blue to cyan, cyan to green,
	// green to yellow, yellow to red.
	for (int i=0; i<256; i++) {
		colorMap [      i][0] = 0;
		colorMap [      i][1] = (int) (255.0*Math.pow(i/256.0, 0.7));
		colorMap [      i][2] = 255;
		colorMap [256 + i][0] = 0;
		colorMap [256 + i][1] = 255;
		colorMap [256 + i][2] = (int) (255.0*Math.pow(1.0 - i/256.0, 0.7));
		colorMap [512 + i][0] = (int) (255.0*Math.pow(i/256.0, 0.7));
		colorMap [512 + i][1] = 255;
		colorMap [512 + i][2] = 0;
		colorMap [768 + i][0] = 255;
		colorMap [768 + i][1] = (int) (255.0*Math.pow(1.0 - i/256.0, 0.7));
		colorMap [768 + i][2] = 0;
	}
	// One slice more than mz is allocated, but the float volume is written with size mz.
	float[][]	radVol		= new float[imsk.length+1][imsk[0].length];
	for (int z=0; z<mz; z++)
		for (int i=0; i<mx*my; i++) {
			if (imsk [z][i] >= 0)		radVol [z][i] = (float) rads [imsk [z][i]];
			else if (imsk [z][i] < 0)	radVol [z][i] = Float.NaN;
		}
	if (preambleBw != null)
		xImageVolIO.writeVol32(outDir, preambleBw, radVol, new int[] {mx, my, mz}, null);

	int[][]		rgbVol		= new int[imsk.length+1][imsk[0].length];
	int			minId		= 1;
	int			maxId		= imsk [0][0];
	for (int z=0; z<mz; z++)
		for (int i=0; i<mx*my; i++)
			maxId = imsk [z][i] > maxId ? imsk [z][i] : maxId;
	int			idRange		= 1;
	if (maxId > minId)
		idRange = maxId - minId;
	for (int z=0; z<mz; z++)
		for (int i=0; i<mx*my; i++) {
			rgbVol [z][i] = 0;
			if (imsk [z][i] > 0) {
				// Linear mapping from minId 1 to maxId: maxId 5 and index 3 give (1023*2)/4 = 511
				// in integer arithmetic.
				int ci = Math.round((colorMap.length-1)*(imsk [z][i] - minId)/idRange);
				rgbVol [z][i] = new Color(colorMap [ci][0], colorMap [ci][1], colorMap [ci][2]).getRGB();
			} else if (imsk [z][i] < 0)
				rgbVol [z][i] = new Color(255, 255, 255).getRGB();
			else if (imsk [z][i] == 0)
				rgbVol [z][i] = new Color(0, 0, 0).getRGB();
		}
	// additional slice showing the color bar
	for (int y=0; y<my; y++)
		for (int x=0; x<mx; x++) {
			// The color bar runs left to right over the whole map and is the same in every row.
			int ci = x*(colorMap.length-1)/mx;
			rgbVol [mz][x + y*mx] = new Color(colorMap [ci][0], colorMap [ci][1], colorMap [ci][2]).getRGB();
		}
	if (preambleRgb != null)
		xImageVolIO.writeVolRGB(outDir, preambleRgb, rgbVol, new int[] {mx, my, mz+1}, null);
	xImageVolIO.writeVoxSiz(outDir, new double[] {dx, dy, dz}, new double[] {minId, maxId});
}

/**
 * Writes one result file: a '#' header with the command, sizes, voxel size, gray range,
 * thresholds, MIP radius and volumes in ounis, then one row per radius with count and volume plus
 * optional standard deviation and flow rate columns. Volumes are converted from units to ounis
 * here while flow rates are written as they are; readResults reads this layout back.
 */
public static void write2Textfile (String fnam, String[] argv, String filnam, int mx, int my, int mz, String units, String ounis,
		double dx, double dy, double dz, int minval, int maxval, int lthres, int hthres, double mipRad, double totvol, double porvol,
		int anzFils, double[] rads, int[] anzvox, double[] psd, double[] stddev, double[][] flowRate) {
	double		totvolOut	= totvol;
	double		porvolOut	= porvol;
	double[]	psdOut		= psd;
	double[]	stddevOut	= stddev;
	if (!ounis.equals(units)) {
		totvolOut	= transUnits(totvolOut, 3, units, ounis);
		porvolOut	= transUnits(porvolOut, 3, units, ounis);
		psdOut		= new double[psd.length];
		for (int pi=0; pi<psdOut.length; pi++)
			psdOut [pi] = transUnits(psd [pi], 3, units, ounis);
		if (stddevOut != null) {
			stddevOut	= new double[stddev.length];
			for (int pi=0; pi<stddevOut.length; pi++)
				stddevOut [pi] = transUnits(stddev [pi], 3, units, ounis);
		}
	}
	xFile		file		= new xFile();
	file.open("W", fnam);
	// The command is rebuilt with the class name, which readResults uses to find where the options
	// begin.
	String		command		= "java -Xmx16g xjava.morph.xnPoreSizeDistribution";
	for (int i=0; i<argv.length; i++)
		command += " " + argv [i];
	file.write(xFormat.sprintf("# Command: %s", new xParam().put(command)));
	file.write(xFormat.sprintf("# Image volume: %s", new xParam().put(filnam)));
	if (anzFils > 1)
		file.write(xFormat.sprintf("# Number of files: %d", new xParam().put(anzFils)));
	file.write(xFormat.sprintf("# mx, my, mz: (%d, %d, %d)", new xParam().put(mx).put(my).put(mz)));
	file.write(xFormat.sprintf("# dx, dy, dz: (%f, %f, %f)", new xParam().put(dx).put(dy).put(dz)));
	file.write(xFormat.sprintf("# minval, maxval: %d, %d", new xParam().put(minval).put(maxval)));
	file.write(xFormat.sprintf("# Pore thresholds: %d, %d", new xParam().put(lthres).put(hthres)));
	file.write(xFormat.sprintf("# Radius of performed MIP: %f", new xParam().put(mipRad)));
	// The padding needs units of at most 14 characters and ounis of at most 9, otherwise substring
	// throws.
	String		fill1		= new String("                ").substring(0, 14 - units.length());
	file.write(xFormat.sprintf("# Total volume [" + ounis + "^3]:" + fill1 + "%16f", new xParam().put(totvolOut)));
	String		fill2		= new String("                ").substring(0, 9 - ounis.length());
	file.write(xFormat.sprintf("# Total pore volume [" + ounis + "^3]:" + fill2 + "%16f", new xParam().put(porvolOut)));
	file.write(xFormat.sprintf("# Total # voxels []:              %16d", new xParam().put((long) mx*my*mz)));
	file.write(xFormat.sprintf("# Total # pore voxels []:         %16d", new xParam().put(anzvox [0])));
	// A line starting with '!!!' is written when psd[0] equals neither porvol nor 100 (percent
	// results).
	if (psd [0] != 100.0 && psd [0] != porvol)
		file.write(xFormat.sprintf("!!! error in pore volume        %16f != %16f", new xParam().put(psd [0]).put(porvol)));
	// The pore fraction uses the unconverted psd[0] and totvol, so the unit cancels.
	file.write(xFormat.sprintf("# Total pore fraction [%%]:        %16f", new xParam().put(100.0*psd [0]/totvol)));
	file.write("#");
	if (flowRate == null) {
		if (stddevOut == null) {
			file.write("# Pore radius     #vox >= radius    Pore volume");
			String fill3 = new String("                ").substring(0, 15 - units.length());
			file.write("#     [" + units + "]" + fill3 + "[]              [" + ounis + "^3]");
			file.write("# -------------------------------------------------");
			int ri;
			// Rows run while the count is positive, plus the first zero-count row if any radius is
			// left.
			for (ri=0; ri<rads.length && anzvox [ri] > 0; ri++)
				file.write(xFormat.sprintf(" %12.6f      %12d    %16f", new xParam().put(rads [ri]).put(anzvox [ri]).put(psdOut [ri])));
			if (ri < rads.length)
				file.write(xFormat.sprintf(" %12.6f      %12d    %16f", new xParam().put(rads [ri]).put(anzvox [ri]).put(psdOut [ri])));
		} else {
			file.write("# Pore radius     #vox >= radius    Pore volume         Std.Dev.");
			String fill3 = new String("                ").substring(0, 15 - units.length());
			file.write("#     [" + units + "]" + fill3 + "[]              [" + ounis + "^3]              [" + ounis + "^3]");
			file.write("# ---------------------------------------------------------------------");
			int ri;
			for (ri=0; ri<rads.length && anzvox [ri] > 0; ri++)
				file.write(xFormat.sprintf(" %12.6f      %12d    %16f    %16f", new xParam().put(rads [ri]).put(anzvox [ri]).put(psdOut [ri]).put(stddevOut [ri])));
			if (ri < rads.length)
				file.write(xFormat.sprintf(" %12.6f      %12d    %16f    %16f", new xParam().put(rads [ri]).put(anzvox [ri]).put(psdOut [ri]).put(stddevOut [ri])));
		}
	} else if (stddevOut == null) {
		// Flow rate columns follow in row order 0, 1, 2; the three-name header is used only when
		// rows 1 and 2 exist.
		if (flowRate.length >= 3 && flowRate [1] != null && flowRate [2] != null)
			file.write("# Pore radius     #vox >= radius    Pore volume         Flow rate           Flow rate U         Flow rate L");
		else
			file.write("# Pore radius     #vox >= radius    Pore volume         Flow rate");
		String fill3 = new String("                ").substring(0, 15 - units.length());
		String unitLine = "#     [" + units + "]" + fill3 + "[]              [" + ounis + "^3]";
		for (int fi=0; fi<flowRate.length; fi++)
			unitLine += "               []   ";
		file.write(unitLine);
		String sepLine = "# -------------------------------------------------";
		for (int fi=0; fi<flowRate.length; fi++)
			sepLine += "--------------------";
		file.write(sepLine);
		int ri;
		for (ri=0; ri<rads.length && anzvox [ri] > 0; ri++) {
			String line = xFormat.sprintf(" %12.6f      %12d    %16f", new xParam().put(rads [ri]).put(anzvox [ri]).put(psdOut [ri]));
			for (int fi=0; fi<flowRate.length; fi++)
				line += xFormat.sprintf("    %16f", new xParam().put(flowRate [fi][ri]));
			file.write(line);
		}
		if (ri < rads.length) {
			String line = xFormat.sprintf(" %12.6f      %12d    %16f", new xParam().put(rads [ri]).put(anzvox [ri]).put(psdOut [ri]));
			for (int fi=0; fi<flowRate.length; fi++)
				line += xFormat.sprintf("    %16f", new xParam().put(flowRate [fi][ri]));
			file.write(line);
		}
	} else {
		if (flowRate.length >= 3 && flowRate [1] != null && flowRate [2] != null)
			file.write("# Pore radius     #vox >= radius    Pore volume         Std.Dev.            Flow rate           Flow rate U         Flow rate L");
		else
			file.write("# Pore radius     #vox >= radius    Pore volume         Std.Dev.            Flow rate");
		String fill3 = new String("                ").substring(0, 15 - units.length());
		String unitLine = "#     [" + units + "]" + fill3 + "[]              [" + ounis + "^3]              [" + ounis + "^3]";
		for (int fi=0; fi<flowRate.length; fi++)
			unitLine += "               []   ";
		file.write(unitLine);
		String sepLine = "# ---------------------------------------------------------------------";
		for (int fi=0; fi<flowRate.length; fi++)
			sepLine += "--------------------";
		file.write(sepLine);
		int ri;
		for (ri=0; ri<rads.length && anzvox [ri] > 0; ri++) {
			String line = xFormat.sprintf(" %12.6f      %12d    %16f    %16f", new xParam().put(rads [ri]).put(anzvox [ri]).put(psdOut [ri]).put(stddevOut [ri]));
			for (int fi=0; fi<flowRate.length; fi++)
				line += xFormat.sprintf("    %16f", new xParam().put(flowRate [fi][ri]));
			file.write(line);
		}
		if (ri < rads.length) {
			String line = xFormat.sprintf(" %12.6f      %12d    %16f    %16f", new xParam().put(rads [ri]).put(anzvox [ri]).put(psdOut [ri]).put(stddevOut [ri]));
			for (int fi=0; fi<flowRate.length; fi++)
				line += xFormat.sprintf("    %16f", new xParam().put(flowRate [fi][ri]));
			file.write(line);
		}
	}
	file.close();
}

/**
 * Estimates a cylindrical sample in a gray value volume and returns a mask that is true outside
 * it. Each row's left and right sample edge is the strongest gray step before the first value of
 * at least half the maximum; the chords give each slice's centre and area, and one radius averaged
 * over all slices is used everywhere.
 */
public static boolean[][] calcCylROI (String filnam, boolean printInfo) {
	double		dx			= 1.0;
	double		dy			= 1.0;
	double		dz			= 1.0;
	Object		imvol []	= xImageVolIO.nreadVol(filnam, 'f', false);
	int			mx			= (Integer) imvol [0];
	int			my			= (Integer) imvol [1];
	int			mz			= (Integer) imvol [2];
	float[][]	vol			= (float[][]) imvol [3];
	if (imvol.length > 9) {
		dx			= (Double) imvol [4];
		dy			= (Double) imvol [5];
		dz			= (Double) imvol [6];
	}
	int			mxy			= mx*my;
	int			maxVal		= (int) vol [0][0];
	for (int z=0; z<vol.length; z++)
		for (int i=0; i<vol [z].length; i++)
			maxVal = (int) Math.max(maxVal, vol [z][i]);

	// per slice: centre of the sample from the strongest gray value steps at the left and right border of each row
	double[]	cx			= new double[mz];
	double[]	cy			= new double[mz];
	double		radSum		= 0.0;
	for (int z=0; z<mz; z++) {
		long	sumX	= 0L;
		long	sumY	= 0L;
		long	anz		= 0L;
		for (int y=0; y<my; y++) {
			int		rowStart	= y*mx;
			int		leftPos		= rowStart;
			float	maxStep		= vol [z][rowStart+1] - vol [z][rowStart];
			int		leftEdge	= rowStart+1;
			// Scans from the left to the first value reaching maxVal/2, giving up past half the
			// row; the edge is then the largest rise in front of that point.
			while (vol [z][leftPos++] < maxVal/2 && leftPos - rowStart <= mx/2) {}
			if (leftPos - rowStart <= mx/2) {
				for (int i=rowStart; i<leftPos; i++)
					if (vol [z][i+1] - vol [z][i] > maxStep) {
						maxStep		= vol [z][i+1] - vol [z][i];
						leftEdge	= i+1;
					}
			} else
				leftEdge = -1;

			int		rowEnd		= mx-1 + y*mx;
			int		rightPos	= rowEnd;
			float	maxStepR	= vol [z][rowEnd-1] - vol [z][rowEnd];
			int		rightEdge	= rowEnd-1;
			// The same from the right end, looking for the largest fall towards the row end.
			while (vol [z][rightPos--] < maxVal/2 && rowEnd - rightPos <= mx/2) {}
			if (rowEnd - rightPos <= mx/2) {
				for (int i=rowEnd; i>rightPos; i--)
					if (vol [z][i-1] - vol [z][i] > maxStepR) {
						maxStepR	= vol [z][i-1] - vol [z][i];
						rightEdge	= i-1;
					}
			} else
				rightEdge = -1;

			if (leftEdge > 0 && rightEdge > 0 && rightEdge > leftEdge) {
				int		len		= rightEdge - leftEdge + 1;
				// Each chord adds its length times its midpoint x (relative to the row) and times
				// its row y, so cx and cy are length-weighted centres and anz is the slice area in
				// voxels.
				sumX	= (long) (sumX + len*((leftEdge + rightEdge)/2.0 - rowStart));
				sumY	+= (long) (len*y);
				anz		+= (long) len;
			}
		}
		// A slice without any chord gives 0/0, i.e. NaN centres; NaN distances fail the test
		// below, so none of its voxels is masked.
		cx [z]		= (double) sumX/anz;
		cy [z]		= (double) sumY/anz;
		// Area to radius in voxels: 314 voxels give about 10.
		radSum		+= Math.sqrt(anz/Math.PI);
	}
	double		radius		= radSum/mz;
	boolean[][]	cylRoi		= new boolean[mz][mxy];
	for (int z=0; z<mz; z++)
		for (int y=0; y<my; y++)
			for (int x=0; x<mx; x++)
				if (Math.sqrt(Math.pow(cx [z] - x, 2.0) + Math.pow(cy [z] - y, 2.0)) > radius)
					cylRoi [z][x + y*mx] = true;
	return cylRoi;
}

/**
 * Finds the upper gray threshold whose pore fraction best matches Vist by bisection between the
 * smallest and largest gray value after the optional filter. With doMipIntrusion the fraction
 * counts only voxels reachable from the six faces through values up to the threshold, otherwise
 * every voxel at or below it. Voxels outside cylRoi are left out of the total and set to the
 * maximum value.
 */
public static int calcThres (String filnam, double Vist, boolean printInfo, boolean[][] cylRoi, boolean doMipIntrusion,
		int[] filterDim, double[] filterSig, char filterType) {
	double		dx			= 1.0;
	double		dy			= 1.0;
	double		dz			= 1.0;
	Object		imvol []	= xImageVolIO.nreadVol(filnam, 'i', false);
	int			mx			= (Integer) imvol [0];
	int			my			= (Integer) imvol [1];
	int			mz			= (Integer) imvol [2];
	int[][]		fvet		= (int[][]) imvol [3];
	if (imvol.length > 9) {
		dx			= (Double) imvol [4];
		dy			= (Double) imvol [5];
		dz			= (Double) imvol [6];
	}
	int			mxy			= mx*my;
	if (filterDim != null && filterType == 'm')
		fvet = xFilter.median(mx, my, mz, fvet, filterDim [0]/2, filterDim [1]/2, filterDim [2]/2);
	if (filterDim != null && filterSig != null && filterType == 'g') {
		float[][] fvetF = new float[fvet.length][fvet [0].length];
		for (int z=0; z<mz; z++)
			for (int i=0; i<mxy; i++)
				fvetF [z][i] = fvet [z][i];
		float[][] fvetF1 = xGauss.gauss3D(fvetF, mx, my, mz, filterSig [0], filterSig [1], filterSig [2], filterDim [0]/2, filterDim [1]/2, filterDim [2]/2);
		for (int z=0; z<mz; z++)
			for (int i=0; i<mxy; i++)
				fvet [z][i] = Math.round(fvetF1 [z][i]);
	}
	float[][]	vol			= new float[fvet.length][fvet [0].length];
	for (int z=0; z<mz; z++)
		for (int i=0; i<mxy; i++)
			vol [z][i] = fvet [z][i];
	fvet = null;
	System.gc();
	int			lowThres	= (int) vol [0][0];
	int			highThres	= (int) vol [0][0];
	for (int z=0; z<vol.length; z++)
		for (int i=0; i<vol [z].length; i++) {
			lowThres	= (int) Math.min(lowThres, vol [z][i]);
			highThres	= (int) Math.max(highThres, vol [z][i]);
		}
	// minVal lies one below the minimum, so the lower end of the value range includes every voxel.
	int			minVal		= lowThres - 1;
	if (printInfo)
		ps.println("mx, my, mz: " + mx + ", " + my + ", " + mz);
	if (printInfo)
		ps.println("dx, dy, dz: " + dx + ", " + dy + ", " + dz);
	if (printInfo)
		ps.println("Minimal / maximal value: " + lowThres + ", " + highThres);
	int			anzVox		= mxy*mz;
	if (cylRoi != null)
		for (int z=0; z<mz; z++)
			for (int i=0; i<mx*my; i++)
				if (cylRoi [z][i]) {
					anzVox--;
					vol [z][i] = highThres;
				}
	double		lowDiff		= Vist;
	double		highDiff	= Vist;
	if (doMipIntrusion) {
		if (printInfo) ps.println("create 'pxyz'");
		// all six faces of the volume (outside the cylinder) are intrusion seeds
		int			pi			= 0;
		// Room for all six faces, filled in the order z = 0, z = mz-1, y = 0, y = my-1, x = 0, x =
		// mx-1, skipping voxels outside the cylinder.
		int[][]		pxyz		= new int[2*mx*my + 2*mx*mz + 2*my*mz][2];
		for (int i=0; i<mx*my; i++)
			if (cylRoi == null || !cylRoi [0][i]) {
				pxyz [pi][0]	= i;
				pxyz [pi++][1]	= 0;
			}
		for (int i=0; i<mx*my; i++)
			if (cylRoi == null || !cylRoi [mz-1][i]) {
				pxyz [pi][0]	= i;
				pxyz [pi++][1]	= mz-1;
			}
		for (int z=0; z<mz; z++)
			for (int x=0; x<mx; x++)
				if (cylRoi == null || !cylRoi [z][x]) {
					pxyz [pi][0]	= x;
					pxyz [pi++][1]	= z;
				}
		for (int z=0; z<mz; z++)
			for (int x=0; x<mx; x++)
				if (cylRoi == null || !cylRoi [z][x + (my-1)*mx]) {
					pxyz [pi][0]	= x + (my-1)*mx;
					pxyz [pi++][1]	= z;
				}
		for (int z=0; z<mz; z++)
			for (int y=0; y<my; y++)
				if (cylRoi == null || !cylRoi [z][y*mx]) {
					pxyz [pi][0]	= y*mx;
					pxyz [pi++][1]	= z;
				}
		for (int z=0; z<mz; z++)
			for (int y=0; y<my; y++)
				if (cylRoi == null || !cylRoi [z][mx-1 + y*mx]) {
					pxyz [pi][0]	= mx-1 + y*mx;
					pxyz [pi++][1]	= z;
				}
		if (printInfo) ps.println("iteratively approach best possible threshold");
		// Bisection lowers highThres when the fraction at the midpoint exceeds Vist and raises
		// lowThres otherwise; e.g. range 0..255 with 35% at 127 and target 20% moves highThres to
		// 127. It ends when the bounds are adjacent.
		while (highThres - lowThres > 1) {
			if (printInfo) ps.println("region growing 3D");
			int		midThres	= (highThres + lowThres)/2;
			double	relVol		= (double) xnnRegGrow3D.reggro3D(mx, my, mz, pxyz, 6, minVal, midThres, vol).length/anzVox;
			if (relVol > Vist) {
				highThres	= midThres;
				highDiff	= relVol - Vist;
			} else {
				lowThres	= midThres;
				lowDiff		= Vist - relVol;
			}
			if (printInfo)
				ps.println("Lower / upper hreshold boundaries: " + lowThres + " / " + highThres + ", target / achieved volume: " + Vist + " / " + relVol);
			System.gc();
		}
	} else {
		if (printInfo) ps.println("iteratively approach best possible threshold");
		while (highThres - lowThres > 1) {
			int		midThres	= (highThres + lowThres)/2;
			int		anzPor		= 0;
			for (int z=0; z<mz; z++)
				for (int i=0; i<mx*my; i++)
					if ((cylRoi == null || !cylRoi [z][i]) && minVal <= vol [z][i] && vol [z][i] <= midThres)
						anzPor++;
			double	relVol		= (double) anzPor/anzVox;
			if (relVol > Vist) {
				highThres	= midThres;
				highDiff	= relVol - Vist;
			} else {
				lowThres	= midThres;
				lowDiff		= Vist - relVol;
			}
			if (printInfo)
				ps.println("Lower / upper hreshold boundaries: " + lowThres + " / " + highThres + ", target / achieved volume: " + Vist + " / " + relVol);
		}
	}
	int		thres;
	double	diff;
	// The bound with the smaller deviation from Vist is returned; a bound never moved keeps its
	// initial deviation, Vist itself.
	if (highDiff > lowDiff) {
		thres	= lowThres;
		diff	= lowDiff;
	} else {
		thres	= highThres;
		diff	= highDiff;
	}
	if (printInfo)
		ps.println("Threshold boundary: " + thres + ", target / achieved volume: " + Vist + " / " + Math.abs(Vist - diff));
	if (printInfo) {
		boolean[] poreSlice = new boolean[mx*my];
		for (int i=0; i<mx*my; i++)
			if (vol [0][i] < thres && (cylRoi == null || !cylRoi [0][i]))
				poreSlice [i] = true;
	}
	return thres;
}

/**
 * Plots psd over rads in a new window, and to plotFile when set, with dashed curves at plus and
 * minus stddev when given, labeled by plotType (0 MIP, 1 continuous, 2 discrete) and dimension.
 * Each window is offset by 30 pixels times plotNo; the returned value is the next plotNo, reset to
 * 0 once the offset would pass the screen width less 1200.
 */
public static int plotFigure (String title, int plotType, int dimension, int plotNo, double[] rads, String units, String ounis,
		double[] psd, double[] stddev, String plotFile, int[] displaySize, boolean doPlotProc, boolean exitOnClose) {
	int		labPos		= 2;
	String	unitX		= "Pore radius [" + units + "]";
	String	unitY		= "Size [" + ounis + "^3]";
	if (doPlotProc)
		unitY = "Size [%]";
	xPlot	plot		= new xPlot(title, plotFile, displaySize [0], displaySize [1]);
	xGeomView.insetTopBottom = 0;
	plot.doConstrain	= false;
	plot.unitX			= unitX;
	plot.unitY			= unitY;
	switch (plotType) {
	case 0:
		if (dimension > 1)	plot.labels = new String[] {"MIP 3D simulation"};
		else				plot.labels = new String[] {"MIP 2D simulation"};
		break;
	case 1:
		if (dimension > 1)	plot.labels = new String[] {"Continuous PSD 3D"};
		else				plot.labels = new String[] {"Continuous PSD 2D"};
		break;
	case 2:
		if (dimension > 1)	plot.labels = new String[] {"Discrete PSD 3D"};
		else				plot.labels = new String[] {"Discrete PSD 2D"};
		break;
	default:
		break;
	}
	plot.labPos			= labPos;
	plot.frame.setSize(1000, 500);
	plot.frame.setLocation(30*plotNo, 30*plotNo);
	plotNo++;
	if (30*plotNo > Toolkit.getDefaultToolkit().getScreenSize().getWidth() - 1200.0)
		plotNo = 0;
	plot.frame.exitOnClose = exitOnClose;
	int anz;
	// Only the leading positive psd entries are plotted; the first zero ends the curve.
	for (anz=0; anz<psd.length && psd [anz] > 0.0; anz++) {}
	double		maxY		= 0.0;
	double[]	radPlot		= new double[anz];
	double[]	psdPlot		= new double[anz];
	for (int i=0; i<anz; i++) {
		radPlot [i] = rads [i];
		psdPlot [i] = psd  [i];
		if (stddev == null)
			maxY = psd [i] > maxY ? psd [i] : maxY;
		else
			maxY = psd [i] + stddev [i] > maxY ? psd [i] + stddev [i] : maxY;
	}
	double		firstVal	= psdPlot [0];
	plot.ylowhigh		= new double[] {0.0, maxY};
	plot.doGrid			= true;
	plot.frame.setThick(2);
	plot.plotVals(radPlot, psdPlot);
	if (stddev != null) {
		double[] psdLow  = new double[psd.length];
		double[] psdHigh = new double[psd.length];
		for (int i=0; i<psd.length; i++) {
			psdLow  [i] = psd [i] - stddev [i];
			psdHigh [i] = psd [i] + stddev [i];
		}
		plot.frame.setStrokePattern(new float[] {4.0F, 4.0F});
		plot.plotVals(radPlot, psdHigh);
		plot.frame.setStrokePattern(new float[] {4.0F, 4.0F});
		plot.plotVals(radPlot, psdLow);
	}
	plot.frame.miny		= -0.1;
	plot.frame.plotNow();
	return plotNo;
}

/**
 * Reads one result file written by write2Textfile into this object. The options of the stored
 * command give image name, radii, thresholds and calculation type; header lines give sizes,
 * volumes, units and the MIP radius; the column names choose the data layout. Returns {options,
 * mipPSDint, displaySize, lthres, hthres, doCalcType}.
 */
public Object[] readResults (String resFile) {
	String		lines []	= (String[]) xTextFileReader.readData(resFile, "%s", null)[0];
	int			mipPSDint	= -1;
	String		env			= xEnv.getEnv("HOME");
	filnam					= env + "xjava/morph/Develop/Test/Images/";
	int			displaySize [] = {1024, 512};
	int			lthresRes	= 0;
	int			hthresRes	= 128;
	String		poreRadTxt	= "0:99";
	int			doCalcType	= 0;
	// the first line holds the command the results were created with
	String		command		= lines [0];
	// The options start right after 'PoreSizeDistribution', which is 20 characters long.
	String		comm []		= command.substring(command.indexOf("PoreSizeDistribution") + 20).trim().split(" ");
	// parms is read by position below, so this list must keep its order; the idx skips refer to
	// it.
	Object		parms []	= xArgs.getArgs(comm, "xjava.morph.xnPoreSizeDistribution", "",
			new xArgs().put("-d", 'b', "").put("-w  <volumeNo>", 'i', "").put("-s  <id>", 'i', "")
			.put("-f  < file>", 's', "").put("-o  <dir>", 's', "").put("-ob  <imaBW>", 's', "")
			.put("-or  <imaRGB>", 's', "").put("-vi", 'b', "").put("-g  <[plotfilnam]>", 's', "")
			.put("-e  <sizx sizy>", 'i', "", 2).put("-vm <displaySize>", 'i', "")
			.put("-t  <lthres hthres>", 'i', "", 2).put("-i  <rel>", 'd', "").put("-im", 'b', "").put("-z", 'b', "")
			.put("-j", 'b', "").put("-k2  <replicFakt>", 'd', "").put("-k3  <replicFakt>", 'd', "")
			.put("-m  <lthres hthres>", 'i', "", 2).put("-r  <poreRadii>", 's', "").put("-hm <filtTyp>", 'i', "", 3)
			.put("-hg <widx widy widz sigx sigy sigz>", 'd', "", 6).put("-c1", 'b', "").put("-c2", 'b', "")
			.put("-c3", 'b', "").put("-c4", 'b', "").put("-b", 'i', "").put("-un", 's', "")
			.put("-ro  <filename>", 's', "").put("-ri  <filename>", 's', "").put("-p  <#process>", 'i', "")
			.put("-l", 'b', ""));
	int idx = 2;
	if (parms [idx++] != null)	mipPSDint = (Integer) parms [idx-1];
	String resNam = resFile;
	// A name containing '0p0_' marks a 3D result without MIP, so mipPSDint is reset to -1.
	if (resNam.indexOf('/') >= 0)
		resNam = resNam.substring(resNam.indexOf('/') + 1);
	if (resNam.indexOf("0p0_") >= 0)
		mipPSDint = -1;
	if (parms [idx++] != null)	filnam = ((String) parms [idx-1]).replace('\\', '/');
	preamble = filnam.trim();
	if (preamble.endsWith("/"))
		preamble = preamble.substring(0, preamble.length() - 1);
	if (preamble.indexOf('/') >= 0)
		preamble = preamble.substring(preamble.lastIndexOf('/') + 1);
	if (preamble.indexOf('.') >= 0)
		preamble = preamble.substring(0, preamble.lastIndexOf('.'));
	idx += 5;	// -o, -ob, -or, -vi, -g
	if (parms [idx++] != null)	displaySize = (int[]) parms [idx-1];
	idx++;		// -vm
	if (parms [idx++] != null)	{int ti[] = (int[]) parms [idx-1];
		lthresRes = ti [0]; hthresRes = ti [1];	}
	idx += 7;	// -i, -im, -z, -j, -k2, -k3, -m
	if (parms [idx++] != null)	poreRadTxt = (String) parms [idx-1];
	if (poreRadTxt != null)		rads = xInputArgs.parseNvariables(poreRadTxt);
	idx += 2;	// -hm, -hg
	if (parms [idx++] != null)	doCalcType = 1;
	if (parms [idx++] != null)	doCalcType = 2;
	if (parms [idx++] != null)	doCalcType = 3;
	if (parms [idx++] != null)	doCalcType = 4;
	idx++;		// -b
	if (parms [idx++] != null)	units = ((String) parms [idx-1]).trim();

	int li;
	for (li=0; li<lines.length && lines [li].indexOf("# Number of files:") < 0; li++) {}
	if (li < lines.length) {
		Object vals [] = xScanf.scanfs("# Number of files: %d)", lines [li]);
		if (vals != null)
			anzFils = (Integer) vals [0];
	}
	for (li=0; li<lines.length && lines [li].indexOf("# mx, my, mz:") < 0; li++) {}
	if (li < lines.length) {
		Object vals [] = xScanf.scanfs("# mx, my, mz: (%d,%d,%d)", lines [li]);
		if (vals != null) {
			mx = (Integer) vals [0];
			my = (Integer) vals [1];
			mz = (Integer) vals [2];
		}
	}
	for (li=0; li<lines.length && lines [li].indexOf("# dx, dy, dz:") < 0; li++) {}
	if (li < lines.length) {
		Object vals [] = xScanf.scanfs("# dx, dy, dz: (%f,%f,%f)", lines [li]);
		if (vals != null) {
			dx = (Double) vals [0];
			dy = (Double) vals [1];
			dz = (Double) vals [2];
		}
	}
	// The unit is taken from the total volume line, so units becomes the output unit the file was
	// written in; the scanf patterns below rely on it.
	for (li=0; li<lines.length && lines [li].indexOf("# Total volume [") < 0; li++) {}
	if (li < lines.length) {
		if (lines [li].startsWith("# Total volume ["))
			units = lines [li].substring(16);
		if (units.indexOf('^') >= 0)
			units = units.substring(0, units.indexOf('^'));
	}
	for (li=0; li<lines.length && lines [li].indexOf("# minval, maxval:") < 0; li++) {}
	if (li < lines.length) {
		Object vals [] = xScanf.scanfs("# minval, maxval:%d,%d)", lines [li]);
		if (vals != null) {
			minval = (Integer) vals [0];
			maxval = (Integer) vals [1];
		}
	}
	for (li=0; li<lines.length && lines [li].indexOf("# Pore thresholds:") < 0; li++) {}
	if (li < lines.length) {
		Object vals [] = xScanf.scanfs("# Pore thresholds:%d,%d)", lines [li]);
		if (vals != null) {
			lthres = (Integer) vals [0];
			hthres = (Integer) vals [1];
		}
	}
	for (li=0; li<lines.length && lines [li].indexOf("# Radius of performed MIP:") < 0; li++) {}
	if (li < lines.length) {
		Object vals [] = xScanf.scanfs("# Radius of performed MIP:%f)", lines [li]);
		if (vals != null)
			radMip = new double[] {(Double) vals [0]};
	}
	for (li=0; li<lines.length && lines [li].indexOf("# Total volume [") < 0; li++) {}
	if (li < lines.length) {
		Object vals [] = xScanf.scanfs("# Total volume [" + units + "^3]:%f)", lines [li]);
		if (vals != null)
			totvol = (Double) vals [0];
	}
	for (li=0; li<lines.length && lines [li].indexOf("# Total pore volume [") < 0; li++) {}
	if (li < lines.length) {
		Object vals [] = xScanf.scanfs("# Total pore volume [" + units + "^3]:%f)", lines [li]);
		if (vals != null)
			porvol = (Double) vals [0];
	}
	// The search for the column header continues from the pore volume line.
	for (; li<lines.length && lines [li].indexOf("# Pore radius") < 0; li++) {}
	// The header decides the layout: 'Flow rate' adds three columns, 'Std.Dev.' one column in
	// front of them.
	if (lines [li].indexOf("Flow rate") >= 0) {
		if (lines [li].indexOf("Std.Dev.") >= 0) {
			Object data [] = xTextFileReader.readData(resFile, "%f %d %f %f %f %f %f", "#");
			rads		= (double[]) data [0];
			anzvox		= (int[]) data [1];
			psd			= (double[]) data [2];
			stddev		= (double[]) data [3];
			flowRate	= new double[3][];
			flowRate [0] = (double[]) data [4];
			flowRate [1] = (double[]) data [5];
			flowRate [2] = (double[]) data [6];
			if (flowRate [0] == null)
				flowRate = null;
		} else {
			Object data [] = xTextFileReader.readData(resFile, "%f %d %f %f %f %f", "#");
			rads		= (double[]) data [0];
			anzvox		= (int[]) data [1];
			psd			= (double[]) data [2];
			flowRate	= new double[3][];
			flowRate [0] = (double[]) data [3];
			flowRate [1] = (double[]) data [4];
			flowRate [2] = (double[]) data [5];
			if (flowRate [0] == null)
				flowRate = null;
		}
	} else if (lines [li].indexOf("Std.Dev.") >= 0) {
		Object data [] = xTextFileReader.readData(resFile, "%f %d %f %f", "#");
		rads		= (double[]) data [0];
		anzvox		= (int[]) data [1];
		psd			= (double[]) data [2];
		stddev		= (double[]) data [3];
		flowRate	= null;
	} else {
		Object data [] = xTextFileReader.readData(resFile, "%f %d %f", "#");
		rads		= (double[]) data [0];
		anzvox		= (int[]) data [1];
		psd			= (double[]) data [2];
		flowRate	= null;
	}
	return new Object [] {comm, new Integer(mipPSDint), displaySize, new Integer(lthresRes), new Integer(hthresRes), new Integer(doCalcType)};
}

/**
 * Converts a length or volume between metric units with a factor of 1000 per step, raised to
 * power; unknown names leave the value unchanged. Example: 1 um^3 to nm with power 3 divides by
 * 1000^((0-1)*3) = 1e-9, giving 1e9.
 */
public static double transUnits (double val, int power, String units, String ounis) {
	String[]	unitNams	= {"nm", "um", "mm", "m", "km"};
	int			inId		= -1;
	int			outId		= -1;
	for (int i=0; i<unitNams.length; i++) {
		if (units.equals(unitNams [i]))	inId	= i;
		if (ounis.equals(unitNams [i]))	outId	= i;
	}
	double		fakt		= 1.0;
	if (inId >= 0 && outId >= 0)
		fakt = Math.pow(1000.0, (outId - inId)*power);
	return val/fakt;
}

/**
 * Throws any Throwable unchecked: the cast to T is erased, so main can pass checked exceptions on
 * without wrapping; the return type only lets callers write 'throw rethrow(...)'.
 */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T {
	throw (T) thrown;
}

/**
 * Worker for the threaded calcPSD: keeps references to the shared arrays and claims the next
 * unprocessed radius over and over until none is left.
 */
private static class PoreSizeDistributionThread extends Thread {
	public final boolean IMDILMORPH;
	private int mx;
	private int my;
	private int mz;
	private double dx;
	private double dy;
	private double dz;
	private int pixROI;
	private boolean[][] msk;
	private double[] rads;
	private float[][] euc;
	private int[] anzvox;
	private double[] psd;
	private double[][] flowRate;
	private int[][] imsk;
	private boolean doLog;
	private int[][] pxyz;
	private int[][] pxyzE;
	private int mipPSDint;
	private int mxy;
	private int anzA;
	private int anzB;
	private boolean[] iiCalc;
	private double[] radMip;
	public int[][] anzMip;
	private double[][] psdMip;
	private final xnPoreSizeDistribution owner;

	/**
	 * Stores the shared arrays; with an exit face it sets radius 0 of the flow rates to 100%, 100%
	 * and 0, the same values each thread writes.
	 */
	public PoreSizeDistributionThread(xnPoreSizeDistribution owner, int mx, int my, int mz, double dx,
			double dy, double dz, int pixROI, boolean[][] msk, double[] rads, float[][] euc, int[] anzvox,
			double[] psd, double[][] flowRate, int[] anzAB, int[][] imsk, boolean[] iiCalc, boolean doLog,
			int[][] pxyz, int[][] pxyzE, int mipPSDint, double[] radMip, int[][] anzMip, double[][] psdMip) {
		this.owner = owner;
		IMDILMORPH = false;
		this.doLog = false;
		this.pxyz = null;
		this.pxyzE = null;
		this.mipPSDint = 0;
		this.mx = mx;
		this.my = my;
		this.mz = mz;
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
		this.pixROI = pixROI;
		this.msk = msk;
		this.rads = rads;
		this.euc = euc;
		this.anzvox = anzvox;
		this.psd = psd;
		this.flowRate = flowRate;
		this.imsk = imsk;
		this.iiCalc = iiCalc;
		this.doLog = doLog;
		this.pxyz = pxyz;
		this.pxyzE = pxyzE;
		this.mipPSDint = mipPSDint;
		this.radMip = radMip;
		this.anzMip = anzMip;
		this.psdMip = psdMip;
		mxy = mx * my;
		if (pxyzE != null) {
			anzA = anzAB[0];
			anzB = anzAB[1];
			this.flowRate[2][0] = 100.0;
			this.flowRate[1][0] = 100.0;
			this.flowRate[0][0] = 0.0;
		}
	}

	/**
	 * Per claimed radius: centres are all voxels with distance >= radius, or those grown from the
	 * entry face; they are dilated by the radius, the covered pore voxels go into psd and raise
	 * imsk, and flow rates and the MIP sub PSD for that radius are stored.
	 */
	public void run() {
		boolean done = false;
		double vox = dx * dy * dz;
		while (!done) {
			// claim the next radius not yet processed
			int raid;
			// Index 0 is never claimed, because calcPSD counts radius 0 before the threads start.
			for (raid = 1; raid < iiCalc.length && iiCalc[raid]; raid++) {}
			if (raid >= iiCalc.length) {
				done = true;
			} else {
				iiCalc[raid] = true;
			}
			if (!done) {
				long lauStart = System.currentTimeMillis();
				double actVol = 0.0;
				double actRa = rads[raid];
				if (doLog) {
					String actCalcTxt;
					if (pxyz == null) {
						actCalcTxt = "Process PSD radius " + actRa;
					} else {
						actCalcTxt = "Process MIP radius " + actRa;
					}
					xnPoreSizeDistribution.ps.println(actCalcTxt + " at " + Calendar.getInstance().getTime());
				}
				int actAnz = 0;
				boolean[][] mask = new boolean[mz][mxy];
				if (pxyz == null) {
					for (int z = 0; z < mz; z++) {
						for (int vi = 0; vi < mxy; vi++) {
							if (euc[z][vi] >= actRa) {
								mask[z][vi] = true;
								actAnz++;
							}
						}
					}
				} else {
					if (doLog) {
						xnPoreSizeDistribution.ps.println("region growing 3D");
					}
					int[][] regGroAll = xnnRegGrow3D.reggro3D(mx, my, mz, pxyz, 6, (float) actRa, Float.MAX_VALUE, euc);
					actAnz = regGroAll.length;
					for (int pi = 0; pi < actAnz; pi++) {
						mask[regGroAll[pi][1]][regGroAll[pi][0]] = true;
					}
				}
				// Each radius index is written by the thread that claimed it.
				anzvox[raid] = actAnz;
				if (actAnz > 0) {
					boolean[][] siMa = new boolean[mz][mxy];
					for (int z = 0; z < mz; z++) {
						for (int vi = 0; vi < mxy; vi++) {
							if (!mask[z][vi]) {
								siMa[z][vi] = true;
							}
						}
					}
					float[][] eR = xnEucDistTransDxyzF32.calcDist(mx, my, mz, dx, dy, dz, siMa);
					for (int z = 0; z < mz; z++) {
						for (int vi = 0; vi < mxy; vi++) {
							if (eR[z][vi] <= actRa && !msk[z][vi]) {
								mask[z][vi] = true;
							}
						}
					}
					System.gc();
					for (int z = 0; z < mz; z++) {
						for (int vi = 0; vi < mxy; vi++) {
							if (mask[z][vi]) {
								actVol += 1.0;
								if (imsk[z][vi] == 0 || rads[imsk[z][vi]] < actRa) {
									imsk[z][vi] = raid;
								}
							}
						}
					}
					psd[raid] = actVol * vox;
					if (pxyzE != null) {
						int koppel = 0;
						for (int pi = 0; pi < pxyzE.length; pi++) {
							if (mask[pxyzE[pi][1]][pxyzE[pi][0]]) {
								koppel++;
							}
						}
						int invaid = 0;
						for (int pi = 0; pi < pxyz.length; pi++) {
							if (mask[pxyz[pi][1]][pxyz[pi][0]]) {
								invaid++;
							}
						}
						// anzA or anzB of 0 makes these divisions give NaN or infinity, as in the
						// single-thread version.
						flowRate[2][raid] = 100.0 * ((double) koppel / anzB);
						flowRate[1][raid] = 100.0 * ((double) invaid / anzA);
						flowRate[0][raid] = flowRate[1][raid] - flowRate[2][raid];
					}
					if (mipPSDint > 0 && pxyz != null && raid % mipPSDint == 0) {
						for (int z = 0; z < mz; z++) {
							for (int vi = 0; vi < mxy; vi++) {
								mask[z][vi] = !mask[z][vi];
							}
						}
						radMip[raid / mipPSDint] = actRa;
						xnPoreSizeDistribution subPsd = new xnPoreSizeDistribution(mx, my, mz, dx, dy, dz, mask);
						subPsd.calcPSD(rads, false);
						anzMip[raid / mipPSDint] = subPsd.anzvox;
						psdMip[raid / mipPSDint] = subPsd.psd;
					}
					if (doLog) {
						xnPoreSizeDistribution.ps.println("    #vox >= radius: " + actAnz + ", processing time: "
								+ xTimer.calcDHMS(System.currentTimeMillis() - lauStart));
					}
				} else {
					// no voxel reaches this radius, so no larger radius needs to be processed
					for (int ri = 0; ri < iiCalc.length; ri++) {
						if (rads[ri] >= actRa) {
							iiCalc[ri] = true;
						}
					}
				}
			}
			System.gc();
		}
	}
}
}
