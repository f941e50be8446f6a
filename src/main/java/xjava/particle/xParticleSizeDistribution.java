/*
 * Computes a particle size distribution from labelled particle images and returns it as aligned
 * text columns or plots. Particles come from an image file, a directory of images or an int
 * buffer; an empty frame can be trimmed first, and each connected region becomes a list of voxel
 * indices in part. From these lists the lazy calc methods derive border counts, volumes,
 * marching-cubes surfaces and equivalent radii into parallel per-particle arrays.
 * sprintPlotParticlePara runs these steps in the order the shared arrays need: compute, optionally
 * store raw values with writeProps, correct for border particles, sort by one key, cumulate, then
 * bin into clusters or emit per-particle rows. A stored file can be loaded with readProps so a
 * later run skips labelling.
 */
package xjava.particle;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xPlot;
import xjava.file.xImageVolIO;
import xjava.file.xProps;
import xjava.gauss.xGauss;
import xjava.morph.xnLabeln;
import xjava.surface.xMarching;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;
import xjava.utilities.xMinMax;

/**
 * All state lives in public fields that main, the constructors and the pipeline methods share. The
 * calc methods fill per-particle arrays with one common index, and sortParticleParams and
 * adjustBorderParticles rearrange the computed arrays together so that index k still names the
 * same particle in each of them.
 */
public class xParticleSizeDistribution {
    /**
     * Set to true by sortParticleParams once the per-particle arrays have been permuted into
     * ascending key order; nothing here resets it.
     */
    public boolean sorted = false;
	
	// grab parameters
	public String rootDir;
    /**
     * When this is a non-empty name, the pipeline writes the per-particle arrays here through
     * writeProps before border correction and sorting, so the file keeps uncorrected values; main
     * sets it from -o after adding .dat where needed.
     */
    public String filnamPSD = null;
    /**
     * Passed as the title to xProps.writePropFile; main stores the rebuilt command line here.
     */
    public String titlePSD = null;

    /**
     * Logging level: above 0 prints grid size, voxel counts and particle numbers, and 2 or more
     * also names each processing step.
     */
    public int doLog = 1;    // print info during execution

	// calculation settings
	public int adjBorder = 0;	// subtract border
    /**
     * Read only by adjustBorderParticles; any value other than 1 or 2 leaves the arrays unchanged.
     */
    public int borderCorr = 2;	// correct for border particles: none (0), skip border particles (1), or double value at each border (2)
    /**
     * Only the value 1 sums from the last entry backwards; every other value sums from index 0
     * upward, which after an ascending sort means starting from small particles.
     */
    public int cumul = 0;	// cumulate particle volumes / surfaces starting from small (0) or large (1) particles
	/**
	 * mx, my and mz are the grid size after any frame trimming and are used to decode voxel
	 * indices; totvol and parvol are the total and non-background voxel counts of the last volume
	 * read; colType comes from the image reader and selects the background value.
	 */
	public int totvol, parvol, mx, my, mz, background, colType;
    /**
     * Voxel spacing, 1 by default; taken from the image metadata when the reader supplies it, and
     * overridden per component by an explicit voxel size.
     */
    public double dx = 1, dy = 1, dz = 1;
    /**
     * Intensity range from the image reader or from xMinMax; it is only logged and stored, not
     * used in any calculation.
     */
    public double mini, maxi;
	/**
	 * part[k] lists the linear indices x + y*mx + z*mx*my of the voxels of particle k; the calc
	 * methods recover x, y and z with % and /, so mx and my must match the grid the indices were
	 * made on.
	 */
	public int[][] part = null;          // particle lists
    /**
     * Counts the grid faces reached by the particle's bounding box, one per face at most, so
     * values lie in 0..6 and in 0..4 when mz is 1; several methods use it as an index into arrays
     * of length 7.
     */
    public int[] borderNum = null;       // number of borders touched; 0 for volume-fully-included-particle
    /**
     * Every entry starts at 1, so cumulating gives running particle numbers; readProps may load
     * other values.
     */
    public int[] partCounts = null;      // particle counts, sorted
    public int[] partCountsCumul = null; // particle counts, cumulated
    /**
     * Kernel half widths per axis in voxels, three ints taken from the -g option.
     */
    public int[] halfsiz = null;         // half size of gauss filter for surface area calculation
    /**
     * Border correction mode 2 sets the weight of a particle touching b faces to 1/2^b; mode 1
     * resets all weights to 1. The weights enter the cluster means and weighted sums.
     */
    public double[] partWeiCnts = null;  // particle counts weighted with number of borders, sorted
    public double[] partWeiCntsCumul = null;  // particle counts weighted with number of borders, cumulated
	/**
	 * Radius of the circle (mz == 1) or sphere with the particle's area or volume, enlarged by
	 * border correction mode 2.
	 */
	public double[] radii = null;        // pore radii, sorted
    /**
     * Voxel count times dx*dy*dz; dz also multiplies in when mz is 1.
     */
    public double[] sizes = null;        // pore volumes, sorted
    /**
     * Marching-cubes area per particle without the faces on the outer grid boundary; for mz == 1
     * only the faces not lying flat in a z plane count.
     */
    public double[] surfs = null;        // pore surfaces, sorted
	/**
	 * Built by cumulData from sizes after sorting; cumul sets the summing direction.
	 */
	public double[] sizesCumul = null;   // pore volumes, cumulative
    /**
     * Same construction as sizesCumul, applied to surfs.
     */
    public double[] surfsCumul = null;   // pore surfaces, cumulative
    // cluster params
	public double[] cBins = null;        // bins for cluster sums
    /**
     * Smoothing in calcParticleSurfs runs only when sigma and halfsiz are both non-null.
     */
    public double[] sigma = null;	// sigma of gauss filter for surface area calculation
	/**
	 * Cluster key last passed to createParticleClasses: 'r', 'v', 'a' or 'b'.
	 */
	public char typ = 'r';        // cluster type
	/**
	 * The c-prefixed arrays have one entry per value in cBins, or seven entries (border counts
	 * 0..6) for cluster type 'b', and are filled by createParticleClasses.
	 */
	public int[] cBorderNum = null;        // cluster of number of borders touched; 0 for volume-fully-included-particle
    public int[] cPartCounts = null;       // cluster of particle counts, sorted
    public int[] cPartCountsCumul = null;  // cluster of particle counts, cumulated
	public double[] cPartWeiCnts = null;   // cluster of particle counts weighted with number of borders, sorted
    public double[] cPartWeiCntsCumul = null; // cluster of particle counts weighted with number of borders, cumulated
	/**
	 * Per bin, the mean of the cluster key, weighted by partWeiCnts when they exist; an empty bin
	 * divides 0 by 0 and gives NaN. For type 'b' it holds the class numbers 0..6 instead.
	 */
	public double[] cMean = null;           // cluster mean values
	/**
	 * For type 'r' a copy of cMean; for 'v' and 'a' the unweighted mean radius in the bin; for 'b'
	 * the radius sum per class divided by the weighted or raw count.
	 */
	public double[] cRadii = null;          // cluster of pore radii, sorted
	public double[] cSizes = null;          // cluster of pore volumes, sorted
	public double[] cSurfs = null;          // cluster of pore surfaces, sorted
	public double[] cSizesCumul = null;     // cluster of pore volumes, cumulative
    public double[] cSurfsCumul = null;     // cluster of pore surfaces, cumulative
	/**
	 * When true, each image or slice is labelled in 2D so particles never connect across slices;
	 * it has to be set before particles are grabbed.
	 */
	public boolean do2D = false;
    /**
     * Static, so redirecting it changes the output of every instance and of the static formatting
     * methods.
     */
    public static PrintStream ps = System.out;
    
    
    // main
    public static void main(String[] argv) {
        // set defaults
        String imagePath = "E:/Data/Person/Bilder/Cryo/c6_170106FIBntACME03N4feinWz0.5M6_0.5_6min15kx/5mask/xmskMsk_x1001.0000.tif";
        // Stays null unless -f is given, so file mode can tell whether an image path on the
        // command line must be checked against the stored one.
        String imageArg = null;
        // Null keeps the spacing from the image metadata or the stored file.
        double[] voxelSize = null;
        // Empty by default, which makes the pipeline return null and print no table.
        String printOpts = "";
        int borderCorr = 2;
        int background = 0;
        int cumul = 0;
        // Null disables clustering, so the per-particle table is printed instead.
        String clusterValues = null;
        // Besides choosing the cluster key, it also decides which arrays get computed and how
        // particles are sorted, even when no bins are given.
        char clusterType = 'r';
        double[] sigma = null; 
        int[] halfsiz = null;
        boolean subtractBorder = false;
        boolean checkSubtractBorder = false;
        boolean do2D = false;
        int doLog = 1;
        String outFile = null;
        String inFile = null;
        // 0 makes no plot, 1 draws all columns in one graph, 2 draws one graph per column.
        int plotMode = 0;
        String plotFile = null;
        // Plot window width and height in pixels; -e replaces both values.
        int[] displaySize = new int[]{1024, 512};
        // get input arguments
        Object[] args = xArgs.getArgs(argv, 
                "xjava.particle.xParticleSizeDistribution",
                "Calculates the particle size distribution (PSD) from a stack of images containing segmented " +
                "and labeled particles.  " +
                "Either a single image representing a 2D area, or all TIFF images from a given directory " +
                "representing a 3D volume can be defined as input ('-f' option).\n" +
                "The resulting parameters are printed to standard output, one columns for each parameter.  " +
                "The parameters desired for output are specified with the '-p' option.  " +
                "The columns appear in the order of the " +
                "entries as they are defined in the option '-p'.  " +
                "The following optional parameters are possible for output:\n" +
                "- particle ID ('i')\n" +
                "- particle volume ('v')\n" +
                "- cumulative particle volume ('V')\n" +
                "- particle surface area ('a')\n" +
                "- cumulative particle surface area ('A')\n" +
                "- mean particle radius ('r')\n" +
                "- number of particle borders ('b')\n" +
                "- particle count ('c')\n" +
                "- cumulative particle count ('C')\n" +
                "- particle count weighted according to the number of bounderies ('w')\n" +
                "- cumulative particle count weighted according to the number of bounderies ('W')\n" +
                "- boundary value in case of clustering ('z')\n" +
                "- cluster mean value in case of clustering ('m')\n" +
                "Option -b allows a border correction of the clipped particles.  " +
                "The correction is applied to the resulting pore radii only " +
                "(i.e. not for the pore volume).  " +
                "The particle volumes and surfaces can also be cumulated starting from small or from large " +
                "particles, depending on option '-c'.  " +
                "In practise, there appear particle volumes where there is a void border around the volume " +
                "with a width of one pixel.  " +
                "Such borders can be removed using option '-a'.  " +
                "For default, the program only plots out the resulting parameter fields.  " +
                "Supplementary information (command, print options, volume and voxel size, # particles...) " +
                "is printed whenever option '-l' is selected.  " +
                "For default, the function plots a separate parameter set for each particle." +
                "\n" +
                "The program also allows several types of clustering of the parameter sets.  " +
                "It option '-r' is selected, clustering is active.  " +
                "Clustering means summing up or averaging the parameters for each interval.  " +
                "Clustering intervals are defined with the option '-r' which allows Matlab syntax " +
                "(e.g. 1:100, etc.).  " +
                "The option '-t' defines the parameter for which clustering is performed." +
                "\n" +
                "Example calls: \n"+
                "\n" +
                "1.:\n" +
                "---\n" +
                ">\n" +
                "> java xjava.particle.xParticleSizeDistribution " +
                "-p iv \n" +
                "-f E:/Data/Person/Bilder/Cryo/c6_170106FIBntACME03N4feinWz0.5M6_0.5_6min15kx/" +
                " 5mask/xmskMsk_x1001.0000.tif\n" +
                ">\n" +
                "calculates the PSD of the 2D image 'xmskMsk_x1001.0000.tif' " +
                "and prints out two columns, the particle ID's and the particle volumes, for each particle.\n" +
                "2.:\n" +
                "---\n" +
                ">\n" +
                "> java xjava.particle.xParticleSizeDistribution \n" +
                "-f Cryo/c6_170106FIBntACME03N4feinWz0.5M6_0.5_6min15kx/" +
                " -l -a -p irvV\n" +
                ">\n" +
                "calculates the PSD from a 3D image volume from the specified directory, " +
                "removes an eventual void border (if present) for assuring accurate border corrections, " +
                "performs a border correction by doubling border particles for the calculation " +
                "of the pore radius (default!), " +
                "and prints out for each single particle 1. the particle index, 2. the particle radius equivalent, " +
                "3. the particle volume, and 4. the cumulated particle volume.\n" +
                "3.:\n" +
                "---\n" +
                ">\n" +
                "> java xjava.particle.xParticleSizeDistribution \n" +
                "-f Cryo/c6_170106FIBntACME03N4feinWz0.5M6_0.5_6min15kx/" +
                " -l -a -p irzmvVwc -t v -r 1,10,100,1000,10000,100000 -b 2 -c 1 > x.txt\n" +
                ">\n" +
                "calculates the PSD from a 3D image volume from the specified directory, " +
                "removes an eventual void border (if present) for assuring accurate border corrections, " +
                "performs a border correction by doubling border particles, " +
                "defines five different bins for the particle sizes (because of option '-t v') and " +
                "accumulates / averages the results in each bin, " +
                "and finally prints out 7 values for each bin.  " +
                "The values are 1. the cluster index, 2. the mean particle radius, 3. the upper limits of " +
                "the cluster values (i.e. particle sizes), 4. the achieved mean values of the cluster values, " +
                "5. the particle volume for each cluster, 6. the cumulated particle volumes starting from large " +
                "particles (option '-c'), 7. the particle number weighted according to the number of bounderies, " +
                "and 8. the number of particles for each cluster.  " +
                "The text with the resulting table is redirected to a file 'x.txt'.",
                // define arguments
                new xArgs()
                .put("-f  <filename>", 's',
                        // requires, help
                        "Image file or image directory containing particle mask images for 3D evaluation.  "
                        + "(Default: '" + imageArg + "')")
                        .put("-s  <dx dy [dz]>", 'd',
                                // requires, help
                                "Set voxel size in x, y, z.  (Default: '" + voxelSize + "')", 0)
                                .put("-p  <[ivVaArbcCwWzm]>", 's',
                                        // requires, help
                                        "Print out what: particle ID ('i'), particle volume ('v'), cumulative particle volume ('V'), "
                                        + "particle surface areas ('a'), cumulative particle surface area ('A'), "
                                        + "mean particle radius ('r'), number of particle borders ('b'), particle count ('c'), "
                                        + "cumulative particle count ('C'), "
                                        + "particle count weighted according to the number of bounderies ('w'), "
                                        + "cumulative particle count weighted according to the number of bounderies ('W'), "
                                        + "boundary value in case of clustering ('z'), cluster mean value in case of clustering ('m') "
                                        + " (Default: '" + printOpts + "')")
                                        .put("-b  <correct>", 'i',
                                                // requires, help
                                                "Border correction: none (0), skip border particles (1), or double value at each borcer (2).  "
                                                + "(Default: '" + borderCorr + "')")
                                                .put("-c  <cumul>", 'i',
                                                        // requires, help
                                                        "Cumulate particle volumes / surfaces starting from small (0) or large (1) particles.  "
                                                        + "(Default: '" + cumul + "')")
                                                        .put("-r  <[vals]>", 's',
                                                                // requires, help
                                                                "Cluster values for summing up clusters of particles for various particle classes.  "
                                                                + "Uses Matlab notation, that is, ':' is allowed, i.e. '1:3' means 1,2,3 "
                                                                + "or '0.5:0.1:0.7,1:3,10' means 0.5,0.6,0.7,1,2,3,10 "
                                                                + "(comma separated numbers are allowed as well).  "
                                                                + "(Default: '" + clusterValues + "')")
                                                                .put("-t  <[rvab]>", 's',
                                                                        // requires, help
                                                                        "Cluster types for summing up clusters of particles for various particle classes: "
                                                                        + "specify one of the characters 'r' (particle radii), 'v' (particle volumes), "
                                                                        + "'a' (particle surface areas), 'b' (particle borders).  "
                                                                        + "(Default: '" + clusterType + "')")
                                                                        .put("-g  <sigma[xyz] halfsize[xyz]>", 'd',
                                                                                // requires, help
                                                                                "Sigma and half size of Gauss filter for surface calculation.  "
                                                                                + "(Default: '" + sigma + ", " + halfsiz + "')", 0)
                                                                                .put("-a", 'b',
                                                                                        // requires, help
                                                                                        "Subtract void border around the volume?  "
                                                                                        + "(Default: '" + subtractBorder + "')")
                                                                                        .put("-d", 'b',
                                                                                                // requires, help
                                                                                                "Do 2D instead of 3D calculations?  "
                                                                                                + "(Default: '" + do2D + "')")
                                                                                                .put("-l  <doLog>", 'i',
                                                                                                        // requires, help
                                                                                                        "Log supplementary information (i.e. command, print options, volume and voxel size, # particles...), "
                                                                                                        + "0: none, 1: some, 2: all.  "
                                                                                                        + "(Default: '" + doLog + "')")
                                                                                                        .put("-o  <filename>", 's',
                                                                                                                // requires, help
                                                                                                                "Write particle histogram to output file.  "
                                                                                                                + "(Default: '" + outFile + "')")
                                                                                                                .put("-i  <filename>", 's',
                                                                                                                        // requires, help
                                                                                                                        "Read particle histogram from input file.  "
                                                                                                                        + "(Default: '" + inFile + "')")
                                                                                                                        .put("-m", 'i',
                                                                                                                                // requires, help
                                                                                                                                "Plot mode: no plot (0), plot in one single graph (1), plot in multiple graphs (2).  "
                                                                                                                                + "(Default: '" + plotMode + "')")
                                                                                                                                .put("-h  <[plotfilnam]>", 's', 
                                                                                                                                        // requires, help
                                                                                                                                        "Graphically plot information?  "
                                                                                                                                        + "If an optional file name is provided (either with extension .png or .eps), "
                                                                                                                                        + "the plot is written to file.  "
                                                                                                                                        + "(Default: " + plotFile + ")")
                                                                                                                                        .put("-e  <sizx sizy>", 'i', 
                                                                                                                                                // requires, help
                                                                                                                                                "Display size in x and y.  "
                                                                                                                                                + "(Default: " + displaySize[0] + ", " + displaySize[1] + ")", 2)
        );
        // The parsed slots are read in the same order the options were put, from -f to -e, with
        // null meaning the option was not given; ia advances once per option, so adding or moving
        // an option requires moving its read too.
        int ia = 0;
        // -f sets both the path to read and imageArg, which file mode compares with the stored
        // path.
        if (args[ia++] != null) imagePath = imageArg = (String)args[ia-1];
        if (args[ia++] != null) voxelSize = (double[])args[ia-1];
        if (args[ia++] != null) printOpts = (String)args[ia-1];
        if (args[ia++] != null) borderCorr = ((Integer)args[ia-1]).intValue();
        if (args[ia++] != null) cumul = ((Integer)args[ia-1]).intValue();
        if (args[ia++] != null) clusterValues = (String)args[ia-1];
        // Only the first character of the -t value is used.
        if (args[ia++] != null) clusterType = ((String)args[ia-1]).charAt(0);
        // -g accepts two numbers (one sigma and one half size for all axes) or six (three sigmas,
        // then three half sizes); any other count leaves both null, which turns smoothing off. For
        // -g 1.5 3 this gives sigma {1.5, 1.5, 1.5} and halfsiz {3, 3, 3}.
        if(args[ia++] != null) {
            double[] par = (double[])args[ia-1];
            if (par != null) {
                if (par.length == 2) {
                    sigma = new double[]{par[0], par[0], par[0]};
                    // Half sizes are truncated to int, so 2.9 becomes 2.
                    halfsiz = new int[]{(int)par[1], (int)par[1], (int)par[1]};
                } else if (par.length == 6) {
                    sigma = new double[]{par[0], par[1], par[2]};
                    halfsiz = new int[]{(int)par[3], (int)par[4], (int)par[5]};
                } 
            }
        }
        // checkSubtractBorder records that -a was given at all, so file mode compares the trimming
        // setting only when the user stated one.
        if (args[ia++] != null) {
            checkSubtractBorder = true;
            subtractBorder = ((Boolean)args[ia-1]).booleanValue();
        }
        if (args[ia++] != null) do2D = ((Boolean)args[ia-1]).booleanValue();
        if (args[ia++] != null) doLog = ((Integer)args[ia-1]).intValue();
        if (args[ia++] != null) outFile = (String)args[ia-1];
        if (args[ia++] != null) inFile = (String)args[ia-1];
        if (args[ia++] != null) plotMode = (Integer)args[ia-1];
		if (args[ia++] != null) {
			// Backslashes become slashes so the extension split in plotParticlePara sees one
			// separator style; a value starting with '-' is taken to be the following option
			// rather than a name and is replaced by an empty string.
			plotFile = ((String)args[ia-1]).replace('\\', '/').trim();
			if (plotFile.startsWith("-")) {
				// is actually not file name but following -option
				plotFile = "";
			}
        }
		if (args[ia++] != null) displaySize = (int[])args[ia-1];
        // The rebuilt command line is logged and, with -o, stored as the title of the output file.
        String call = "java xjava.particle.xParticleSizeDistribution";
        for (int i = 0; i < argv.length; i++) call += " "+argv[i];
        if (doLog > 0) {
            ps.println("Call: " + call);
        }
        // Level 2 also echoes the path, the border mode and each requested column.
        if (doLog > 1) {
            ps.println("Path: " + imagePath);
            ps.println("Border correction: " + borderCorr);
            // The cumulation direction is reported only when a cumulative volume or surface column
            // (V or A) is requested.
            boolean cumulSum = printOpts.indexOf('V')>=0 || printOpts.indexOf('A')>=0;
            if (cumulSum) {
                if (cumul == 0) {
                    ps.println("Cumulation starting from small particles");
                } else {
                    ps.println("Cumulation starting from large particles");
                }
            }
            ps.println("Print: ");
            if (printOpts.indexOf('i')>=0) ps.println("- particle IDs");
            if (printOpts.indexOf('v')>=0) ps.println("- particle volumes");
            if (printOpts.indexOf('V')>=0) ps.println("- particle volumes cumulated");
            if (printOpts.indexOf('a')>=0) ps.println("- particle surfaces");
            if (printOpts.indexOf('A')>=0) ps.println("- particle surfaces cumulated");
            if (printOpts.indexOf('r')>=0) ps.println("- particle radii");
            if (printOpts.indexOf('b')>=0) ps.println("- particle borders");
            if (printOpts.indexOf('c')>=0) ps.println("- particle counts");
            if (printOpts.indexOf('z')>=0) ps.println("- cluster bins");
            if (printOpts.indexOf('m')>=0) ps.println("- cluster mean values");
        }
        // create particle size end process data
        xParticleSizeDistribution xparsizdis;
        // Without -i the particles are labelled from the images during construction; with -i the
        // per-particle arrays come from the stored file. In both cases borderCorr, cumul, sigma
        // and halfsiz are set afterwards, which works because the print pipeline is the first code
        // to read them.
        if (inFile == null) {
            xparsizdis = new xParticleSizeDistribution(imagePath, doLog, voxelSize, subtractBorder, do2D);
            xparsizdis.borderCorr = borderCorr;
            xparsizdis.cumul = cumul;
            xparsizdis.sigma = sigma;
            xparsizdis.halfsiz = halfsiz;
        } else {
            xparsizdis = new xParticleSizeDistribution(doLog, inFile);
            xparsizdis.borderCorr = borderCorr;
            xparsizdis.cumul = cumul;
            xparsizdis.sigma = sigma;
            xparsizdis.halfsiz = halfsiz;
            // A stored file must agree with the command line: a differing image path, voxel size
            // or trimming setting prints an error and ends the program with status 0. Only
            // settings actually given are compared.
            if (imageArg != null && !xparsizdis.rootDir.equals(imageArg)) {
                ps.println("Error: image data specification '" + imageArg 
                + "' does not match the settings in " + inFile);
                System.exit(0);
            }
            // The x and y spacings are always compared; z is compared only when three values were
            // given.
            if (voxelSize != null 
                    && (xparsizdis.dx != voxelSize[0] 
                    || xparsizdis.dy != voxelSize[1] 
                    || (voxelSize.length > 2 && xparsizdis.dz != voxelSize[2]))) {
                ps.println("Error: specifications of voxel dimensions '(" + voxelSize[0]
                + ", " + voxelSize[1] + (voxelSize.length > 2 ? ", " + voxelSize[2] : "")
                + ")' do not match the settings in " + inFile);
                System.exit(0);
            }
            // adjBorder is stored as 1 when the frame was trimmed, so its truth value is what gets
            // compared with -a.
            if (checkSubtractBorder && subtractBorder != (xparsizdis.adjBorder != 0)) {
                ps.println("Error: settings for subtracting void border '" + subtractBorder
                + "' do not match the settings in " + inFile);
                System.exit(0);
            }
        }
        // .dat is added when the name has no dot or its last dot sits in a directory part:
        // out/v1.2/psd becomes out/v1.2/psd.dat, while psd.txt is kept as it is.
        if (outFile != null) {
            // add file extension if not already available
            if (outFile.indexOf('.') < 0 
                    || outFile.replace('\\', '/').lastIndexOf('/') > outFile.lastIndexOf('.')) {
                    outFile += ".dat";
            }
            // Setting filnamPSD makes the pipeline write the raw per-particle arrays before
            // correcting and sorting them.
            xparsizdis.filnamPSD = outFile;
            xparsizdis.titlePSD = call;
        }
		if (doLog > 0) {
            // sprintBorderParticleNum computes borderNum if missing, so border counts exist before
            // the print pipeline starts.
            String[] bordnum = xparsizdis.sprintBorderParticleNum();
            if (bordnum != null) {
                for (int b = 0; b < bordnum.length; b++) {
                    ps.println(bordnum[b]);
                }
            }
            // Volume of the trimmed grid in physical units; the three counts are multiplied as
            // ints before the spacings join the product.
            ps.println("Total volume:\t"+
                    (xparsizdis.mx*xparsizdis.my*xparsizdis.mz*xparsizdis.dx*xparsizdis.dy*xparsizdis.dz));
		}
        // Slot 0 of the result is the printed table and slot 1 the plot array, which stays null
        // when plotMode is 0.
        xPlot[] plots = (xPlot[])xparsizdis.printPlotParticlePara(
                printOpts, clusterType, clusterValues, 
                plotMode, plotFile, displaySize)[1];
        // exit program when closing plots
        if (plots != null) {
            for (int i = 0; i < plots.length; i++) {
                 // Windows are created with exitOnClose false; switching it on here makes closing
                 // any plot window end the command-line run.
                 plots[i].frame.exitOnClose = true;
            }
        }
    }
    
    
	// constructors
	public xParticleSizeDistribution() {}
	
	/**
	 * Labels particles from path right away, with the metadata spacing and without frame trimming.
	 */
	public xParticleSizeDistribution(String path) {
        this.rootDir = path;
        grabParticlesFromFile();
    }
    
	/**
	 * Same as the path-only constructor, with the logging level set before reading so the read is
	 * logged accordingly.
	 */
	public xParticleSizeDistribution(String path, int doLog) {
        this.rootDir = path;
        this.doLog = doLog;
        grabParticlesFromFile();
    }
    
	/**
	 * voxelSize overrides the metadata spacing for each component it contains; frame trimming
	 * stays off.
	 */
	public xParticleSizeDistribution(String path, int doLog, double[] voxelSize) {
        this.rootDir = path;
        this.doLog = doLog;
        grabParticlesFromFile(voxelSize, false);
    }
    
	/**
	 * do2D is stored before reading because grabParticlesFromFile uses it to choose between
	 * listing a directory of 2D images and reading a single volume; checkBorder turns frame
	 * trimming on.
	 */
	public xParticleSizeDistribution(String path, int doLog, double[] voxelSize, 
            boolean checkBorder, boolean do2D) {
		this.do2D = do2D;
        this.rootDir = path;
        this.doLog = doLog;
        grabParticlesFromFile(voxelSize, checkBorder);
    }
    
	/**
	 * Rebuilds an instance from a file written by writeProps; .dat is added only when the name has
	 * no dot at all. A missing file is reported, yet readProps is still called. The logged
	 * particle count comes from the stored partCounts, and the voxel lists in part remain null.
	 */
	public xParticleSizeDistribution(int doLog, String filnamPSD) {
        this.doLog = doLog;
        if (filnamPSD != null && filnamPSD.indexOf('.') < 0) {
            filnamPSD += ".dat";
        }
        if (filnamPSD == null || !(new File(filnamPSD)).exists()) {
            ps.println("Parameter file \"" + filnamPSD + "\" does not exist");
        }
        if (doLog >= 2) ps.println("Read parameters from parameter file " + filnamPSD);
        readProps(filnamPSD);
        if (this.doLog > 0) ps.println(
        		"mxyz = ( "+mx+", "+my+", "+mz+" ), "+
                "dxyz = ( "+dx+", "+dy+", "+dz+" ), "+
                "minmax = ( "+mini+", "+maxi+" )");
        if (this.doLog > 0) ps.println(
                "# particles = "+partCounts.length);
    }
    
    
    // grab particles
	public void grabParticlesFromBuffer(int[] mxyz, int[] parbuffer) 
    {
        // Labels particles from an int buffer of mxyz[0]*mxyz[1]*mxyz[2] voxels. colType,
        // adjBorder, do2D and the spacing must be set beforehand, since they are read but not
        // passed in; with colType left at 0 the background is 0. New particles are appended to
        // those already in part and the counts are reset for all of them. Trimming builds new
        // arrays rather than writing into the caller's buffer.
        if (doLog > 1) ps.println("grab particles from data buffer");
        mx = mxyz[0];
        my = mxyz[1];
        mz = mxyz[2];
        // mxy is the slice size used for z offsets and must be recomputed whenever mx or my
        // shrink.
        int mxy = mx*my;
        
        // get min / max
        int[] imini = xMinMax.minmax(parbuffer);
        // Entries 0 and 1 of the result are taken as the minimum and maximum.
        mini = imini[0];
        maxi = imini[1];
        
        // get background
        background = 0;
        // Colour types 4 and 5 use the packed ARGB value with full alpha and zero colour as
        // background; every other type uses 0.
        if (colType == 6) {
            background = 0;
        } 
        else if (colType == 5 
                || colType == 4) {
            background = 0xff000000;
        } 
        
        if (doLog > 0) {
            ps.print("original mxyz = ( "+mx+", "+my+", "+mz+" )");
        }
        // Each pass checks the first and last row and the first and last column of every z slice;
        // if all are background, x and y each shrink by 2 and the interior is copied. z is never
        // trimmed. Passes repeat until a frame voxel differs from the background or neither axis
        // is above 1. A 10 x 10 slice with a two-pixel empty frame becomes 8 x 8, then 6 x 6, and
        // stops once the next frame holds a particle voxel.
        if (adjBorder != 0) {
            // subtract void border around the volume
            if (doLog >= 2) ps.println("subtract void border around the volume");
            // Starts true so the first check runs.
            boolean adjust = true;
            while (adjust) {
                // check for adjustment 
                adjust = true;
                int background1 = background;
                if (my > 1) {
                    // q is the offset of the last row inside a slice.
                    int q = (my-1)*mx;
                    for (int j = 0; j < mz; j++) {
                        for (int i = 0; i < mx; i++) {
                            if (parbuffer[i+j*mxy] != background1) adjust = false;
                            if (parbuffer[i+q+j*mxy] != background1) adjust = false;
                        }
                    }
                }
                if (mx > 1) {
                    // q is the last column index; i runs over rows in this check.
                    int q = mx-1;
                    for (int j = 0; j < mz; j++) {
                        for (int i = 0; i < my; i++) {
                            if (parbuffer[i*mx+j*mxy] != background1) adjust = false;
                            if (parbuffer[q+i*mx+j*mxy] != background1) adjust = false;
                        }
                    }
                }
                if (adjust) { 
                    // adjust
                    int xshift = 0, yshift = 0, zshift = 0;
                    if (mx > 1) {mx -= 2; xshift = 1;}
                    if (my > 1) {my -= 2; yshift = 1;}
                    // stop when there is nothing left to shrink
                    if (xshift == 0 && yshift == 0) adjust = false;
                    mxy = mx*my;
                    int[] newpar = new int[mxy*mz];
                    for (int k = 0; k < mz; k++) {
                        for (int j = 0; j < my; j++) {
                            for (int i = 0; i < mx; i++) {
                                // mx and my are already reduced, so mx+2 and my+2 are the old row
                                // length and slice height when both axes shrank; the shifts of 1
                                // skip the outer frame.
                                newpar[i+j*mx+k*mxy] = 
                                    parbuffer[(i+xshift)+(j+yshift)*(mx+2)+(k+zshift)*(mx+2)*(my+2)];
                            }
                        }
                    }
                    // The trimmed copy becomes the working buffer for the next pass and for
                    // labelling.
                    parbuffer = newpar;
                }
            }
        }
        if (doLog > 0) ps.println(
                ", adjusted this.mxyz = ( "+mx+", "+my+", "+mz+" ), "+
                "dxyz = ( "+dx+", "+dy+", "+dz+" ), "+
                "minmax = ( "+mini+", "+maxi+" )");
        
        // check pixel properties
        totvol = 0;
        // totvol ends up equal to the buffer length, while parvol counts voxels that differ from
        // the background value.
        parvol = 0;
        for (int i = 0; i < parbuffer.length; i++) {
            if (parbuffer[i] != background) parvol++;
            totvol++;
        }
        if (doLog > 0) ps.println(
                "number of voxels == 0: "+(totvol-parvol)+", " +
                "number of voxels != "+background+": "+parvol+", " +
                "total number of voxels: "+(parbuffer.length));
        
        // label particles
        if (doLog >= 2) ps.println("get particle buffers, background "+background);
        int[][] part_ = null;
        // Each z slice is copied and labelled on its own, so particles never join across slices,
        // and the slice lists are concatenated in slice order. mz is then set to 1 so index
        // decoding and the 2D formulas treat every list as a single slice.
        if (do2D) {
			part_ = new int[0][];
			int s = mx*my;
			for (int j = 0; j < mz; j++) {
				int[] slc = new int[s];
				System.arraycopy(parbuffer, j * s, slc, 0, s);
				// A null result for a slice adds nothing to the list.
				int[][] slcpart = xnLabeln.labelnBuf(mx, my, slc, background, false);
				if (slcpart != null) {
					// implant slice particle lists into total particle list
					int[][] oldpart = part_;
					part_ = new int[oldpart.length + slcpart.length][];
					System.arraycopy(oldpart, 0, part_, 0, oldpart.length);
					System.arraycopy(slcpart, 0, part_, oldpart.length, slcpart.length);
				}
			}
			// indices are slice-relative, as in the file-based 2D path
			mz = 1;
		} else {
			// One 3D labelling over the whole buffer.
			part_ = xnLabeln.labelnBuf(mx, my, mz, parbuffer, background, false);
		}
        // implant part_ into part
        if (part != null) {
            // Appending keeps particles from earlier calls; the counts below are rebuilt for the
            // combined list.
            int[][] newpart = new int[part.length + part_.length][];
            System.arraycopy(part, 0, newpart, 0, part.length);
            System.arraycopy(part_, 0, newpart, part.length, part_.length);
            part = newpart;
        } else {
            part = part_;
        }
        if (doLog > 0) ps.println(
                "# particles = "+part.length);
        if (doLog >= 2) ps.println("initialize particle counts");
        // Each particle starts with count 1 and weight 1; border correction changes these later.
        partCounts = new int[part.length];
        Arrays.fill(partCounts, 1);
        partWeiCnts = new double[part.length];
        Arrays.fill(partWeiCnts, 1.0);
    }
    
	/**
	 * Reads from rootDir with the metadata spacing and no trimming; the calc methods call this
	 * lazily while part is still null.
	 */
	private void grabParticlesFromFile() {
        grabParticlesFromFile(null, false);
    }
    
	/**
	 * Reads one volume (3D) or each image file found under rootDir (2D) and appends its labelled
	 * particles to part. A missing path prints a message and returns with part unchanged, which
	 * the calc methods detect by checking part for null again. Grid size, spacing, range and
	 * colour type are overwritten per file, so after several 2D images they describe the last one
	 * read.
	 */
	private void grabParticlesFromFile(double[] voxelSize, boolean checkBorder) {
        if (doLog > 1) ps.println("grab particles from image file(s)");
        if (rootDir == null || !(new File(rootDir)).exists()) {
            ps.println("File or directory \"" + rootDir + "\" does not exist");
            return;
        }
        // checkBorder only switches trimming on or off for this read.
        adjBorder = checkBorder ? 1 : 0;
		String[] filnams = null;
		if (do2D) {
			if (doLog > 0) ps.println("perform 2D calculations");
			// The 2D branch lists image files under rootDir; the 3D branch hands rootDir itself to
			// readVol, since -f accepts either a file or a directory.
			filnams = xList.listFiles(rootDir, new xListImageFilter(), true);
		} else {
			filnams = new String[]{rootDir};
		}
		for (int f = 0; f < filnams.length; f++) {
			if (doLog > 0) ps.println("read volume " + filnams[f]);
			// readVol returns the size in slots 0 to 2 and the int voxel data in slot 3; with ten
			// or more slots, 4 to 6 hold the spacing and 7 to 9 range and colour type, otherwise 4
			// to 6 hold range and colour type and the current spacing is kept.
			Object[] volData = xImageVolIO.readVol(filnams[f], 'i', false);
			mx = (Integer)volData[0];
	        my = (Integer)volData[1];
	        mz = (Integer)volData[2];
	        int[] parbuffer = (int[])volData[3];
	        if (volData.length >= 10) {
	            dx = (Double)volData[4];
	            dy = (Double)volData[5];
	            dz = (Double)volData[6];
	            mini = (Float)volData[7];
	            maxi = (Float)volData[8];
	            colType = (Integer)volData[9];
	        } else {
	            mini = (Float)volData[4];
	            maxi = (Float)volData[5];
	            colType = (Integer)volData[6];
	        }
	        // Only the components present override the file spacing: a single value sets dx alone.
	        if (voxelSize != null) {
				if (voxelSize.length > 0) dx = voxelSize[0];
				if (voxelSize.length > 1) dy = voxelSize[1];
				if (voxelSize.length > 2) dz = voxelSize[2];
	        }

	        // get background
	        background = 0;
	        // Same background rule as for buffers.
	        if (colType == 6) {
	            background = 0;
	        } 
	        else if (colType == 5 
	                || colType == 4) {
	            background = 0xff000000;
	        } 

	        if (doLog > 0) {
	            ps.print("original mxyz = ( "+mx+", "+my+", "+mz+" )");
	        }
	        // Same frame trimming as in grabParticlesFromBuffer, with mx*my written out in place
	        // of a cached slice size.
	        if (adjBorder != 0) {
	            // subtract void border around the volume
	            if (doLog >= 2) ps.println("subtract void border around the volume");
	            boolean adjust = true;
	            while (adjust) {
	                // check for adjustment 
	                adjust = true;
	                int background1 = background;
	                if (my > 1) {
	                    int q = (my-1)*mx;
	                    for (int j = 0; j < mz; j++) {
	                        for (int i = 0; i < mx; i++) {
	                            if (parbuffer[i+j*mx*my] != background1) adjust = false;
	                            if (parbuffer[i+q+j*mx*my] != background1) adjust = false;
	                        }
	                    }
	                }
	                if (mx > 1) {
	                    int q = mx-1;
	                    for (int j = 0; j < mz; j++) {
	                        for (int i = 0; i < my; i++) {
	                            if (parbuffer[i*mx+j*mx*my] != background1) adjust = false;
	                            if (parbuffer[q+i*mx+j*mx*my] != background1) adjust = false;
	                        }
	                    }
	                }
	                if (adjust) { 
	                    // adjust
	                    int xshift = 0, yshift = 0, zshift = 0;
	                    if (mx > 1) {mx -= 2; xshift = 1;}
	                    if (my > 1) {my -= 2; yshift = 1;}
	                    // stop when there is nothing left to shrink
	                    if (xshift == 0 && yshift == 0) adjust = false;
	                    int[] newpar = new int[mx*my*mz];
	                    for (int k = 0; k < mz; k++) {
	                        for (int j = 0; j < my; j++) {
	                            for (int i = 0; i < mx; i++) {
	                                newpar[i+j*mx+k*mx*my] = 
	                                    parbuffer[(i+xshift)+(j+yshift)*(mx+2)+(k+zshift)*(mx+2)*(my+2)];
	                            }
	                        }
	                    }
	                    parbuffer = newpar;
	                }
	            }
	        }
	        if (doLog > 0) ps.println(
	                ", adjusted mxyz = ( "+mx+", "+my+", "+mz+" ), "+
	                "dxyz = ( "+dx+", "+dy+", "+dz+" ), "+
	                "minmax = ( "+mini+", "+maxi+" )");

	        // check pixel properties
	        totvol = 0;
	        parvol = 0;
	        for (int i = 0; i < parbuffer.length; i++) {
	            if (parbuffer[i] != background) parvol++;
	            totvol++;
	        }
	        if (doLog > 0) ps.println(
	                "number of voxels == 0: "+(totvol-parvol)+", " +
	                "number of voxels != "+background+": "+parvol+", " +
	                "total number of voxels: "+(parbuffer.length));

	        // label particles
	        if (doLog >= 2) ps.println("get particle buffers, background "+background);
	        int[][] part_ = null;
	        if (do2D) {
	            // 2D labelling of one file uses only mx and my.
	            part_ = xnLabeln.labelnBuf(mx, my, parbuffer, background, false);
	        } else {
	            part_ = xnLabeln.labelnBuf(mx, my, mz, parbuffer, background, false);
	        }
	        // implant part_ into part
	        if (part != null) {
	            // Particles of each file are appended after those of earlier files.
	            int[][] newpart = new int[part.length + part_.length][];
	            System.arraycopy(part, 0, newpart, 0, part.length);
	            System.arraycopy(part_, 0, newpart, part.length, part_.length);
	            part = newpart;
	        } else {
	            part = part_;
	        }
	        if (doLog > 0) ps.println(
	                "# particles = "+part.length);
		}
        if (doLog >= 2) ps.println("initialize particle counts");
		// Counts and weights are set once, after all files, for every particle read.
		partCounts = new int[part.length];
		Arrays.fill(partCounts, 1);
        partWeiCnts = new double[part.length];
        Arrays.fill(partWeiCnts, 1.0);
    }
    
    
    // calc particle para
    private void calcParticleBords() {
        // Fills borderNum from each particle's bounding box, decoded from its linear indices. A
        // face counts only along axes longer than one voxel, so a 2D grid never counts z faces.
        // The particle lists are grabbed from rootDir first if none exist; if that fails, the
        // method returns and borderNum stays null.
        if (doLog > 1) ps.println("calcParticleBords");
        if (part == null) grabParticlesFromFile();
        if (part == null) return;
        borderNum = new int[part.length];
		for (int k = 0; k < part.length; k++) {
			// The box is seeded from the first voxel and then widened over all voxels.
			int minx = part[k][0]%mx, maxx = part[k][0]%mx;
			int miny = (part[k][0]/mx)%my, maxy = (part[k][0]/mx)%my;
			int minz = part[k][0]/(mx*my), maxz = part[k][0]/(mx*my);
			for (int i = 0; i < part[k].length; i++) {
				int xi = part[k][i]%mx, yi = (part[k][i]/mx)%my, zi = part[k][i]/(mx*my);
				minx = xi < minx ? xi : minx;
				maxx = xi > maxx ? xi : maxx;
				miny = yi < miny ? yi : miny;
				maxy = yi > maxy ? yi : maxy;
				minz = zi < minz ? zi : minz;
				maxz = zi > maxz ? zi : maxz;
			}
            // In a 100 x 100 x 50 grid, a particle spanning x 0..5, y 10..20 and z 45..49 counts 2
            // borders, for x = 0 and z = 49.
            if (mx > 1 && minx == 0) borderNum[k]++;
            if (my > 1 && miny == 0) borderNum[k]++;
            if (mz > 1 && minz == 0) borderNum[k]++;
            if (mx > 1 && maxx == mx - 1) borderNum[k]++;
            if (my > 1 && maxy == my - 1) borderNum[k]++;
            if (mz > 1 && maxz == mz - 1) borderNum[k]++;
		}
	}
    
    /**
     * Volume, or area when mz is 1, is the voxel count times dx*dy*dz: 27 voxels at spacing 0.5
     * give 27 * 0.125 = 3.375. borderNum is filled here too if missing, so border correction later
     * finds it.
     */
    private void calcParticleSizes() {
        if (doLog > 1) ps.println("calcParticleSizes");
        if (part == null) grabParticlesFromFile();
        if (part == null) return;
        if (borderNum == null) calcParticleBords();
		double voxVol = dx*dy*dz;
		sizes = new double[part.length];
		for (int k = 0; k < part.length; k++) {
			sizes[k] = part[k].length*voxVol;
		}
	}
    
    /**
     * Each particle's voxels are copied into a boolean box just enclosing them, turned into a
     * float image with 2 inside and 0 outside, optionally smoothed, and meshed by marching cubes
     * at level 1. Faces on the outer grid boundary are dropped so a cut at the volume edge does
     * not count as surface, and for mz == 1 faces lying flat in a z plane are dropped as well.
     * xMarching.surfaceArea sums what remains.
     */
    private void calcParticleSurfs() {
        if (doLog > 1) ps.println("calcParticleSurfs");
        if (part == null) grabParticlesFromFile();
        if (part == null) return;
        if (borderNum == null) calcParticleBords();
        surfs = new double[part.length];
        for (int k = 0; k < part.length; k++) {
			int minx = part[k][0]%mx, maxx = part[k][0]%mx;
			int miny = (part[k][0]/mx)%my, maxy = (part[k][0]/mx)%my;
			int minz = part[k][0]/(mx*my), maxz = part[k][0]/(mx*my);
			for (int i = 0; i < part[k].length; i++) {
				int xi = part[k][i]%mx, yi = (part[k][i]/mx)%my, zi = part[k][i]/(mx*my);
				minx = xi < minx ? xi : minx;
				maxx = xi > maxx ? xi : maxx;
				miny = yi < miny ? yi : miny;
				maxy = yi > maxy ? yi : maxy;
				minz = zi < minz ? zi : minz;
				maxz = zi > maxz ? zi : maxz;
			}
            // Box extents in voxels; the box has no padding around the particle.
            int mxx = maxx-minx+1, myy = maxy-miny+1, mzz = maxz-minz+1;
			boolean[] partall = new boolean[mxx*myy*mzz];
			for (int i = 0; i < part[k].length; i++) {
                int xi = part[k][i]%mx-minx;
                int yi = (part[k][i]/mx)%my-miny;
                int zi = part[k][i]/(mx*my)-minz;
				partall[xi+yi*mxx+zi*mxx*myy] = true;
			}
            // check whether there is any occupied 3D voxel
            float[] img = new float[partall.length];
            for (int i = 0; i < partall.length; i++) {
                // 2 inside and 0 outside place the marching-cubes level 1 halfway between the two
                // values.
                if (partall[i]) img[i] = 2; 
            }
            // Smoothing runs only when both sigma and halfsiz were given.
            if (halfsiz != null && sigma != null) {
                img = xGauss.gauss3D(img, mxx, myy, mzz, 
                        sigma[0], sigma[1], sigma[2], 
                        halfsiz[0], halfsiz[1], halfsiz[2]);
            }
            // After smoothing, a thin particle may exceed 1 nowhere and would produce no surface;
            // in that case its inside voxels are set back to 2 while the smoothed values elsewhere
            // stay.
            boolean missingSubImageDensity = true;
            int i = 0;
            while (missingSubImageDensity && i < partall.length) {
                if (img[i++] > 1f) missingSubImageDensity = false;
            }
            if (missingSubImageDensity) for (i = 0; i < partall.length; i++) {
                if (partall[i]) img[i] = 2; 
            }
            // calculate surface 
			Object[] verfac = xMarching.marchingCubes(
                    mxx, myy, mzz, dx, dy, dz, img, 1f, false);
			// Slots of the result are vertices, normals and triangle index triples; the normals
			// are not used further.
			float[][] vertices = (float[][])verfac[0];
			float[][] normals = (float[][])verfac[1];
			int[][] faces = (int[][])verfac[2];
			// move the faces to the voxel center
			for (int vi = 0; vi < vertices.length; vi++) {
				for (int vj = 0; vj < vertices[vi].length; vj++) {
					// Every vertex coordinate is shifted by half a voxel before the boundary test
					// below, which compares coordinates plus the box offset with 0 and with the
					// grid size.
					vertices[vi][vj] += 0.5;
				}
			}
			// remove the faces lying on the volume border
			int nn = 0;
			for (int f = 0; f < faces.length; f++) {
				// A face is dropped only when all three of its vertices lie on the same boundary
				// plane, and only along axes longer than 1; kept faces are packed to the front of
				// the array.
				if (!((mx > 1
                        && vertices[faces[f][0]][0]+minx==0
                        && vertices[faces[f][1]][0]+minx==0
                        && vertices[faces[f][2]][0]+minx==0)
                 || (mx > 1 
                        && vertices[faces[f][0]][0]+minx==mx
                        && vertices[faces[f][1]][0]+minx==mx
                        && vertices[faces[f][2]][0]+minx==mx)
                 || (my > 1 
                        && vertices[faces[f][0]][1]+miny==0
                        && vertices[faces[f][1]][1]+miny==0
                        && vertices[faces[f][2]][1]+miny==0)
                 || (my > 1 
                        && vertices[faces[f][0]][1]+miny==my
                        && vertices[faces[f][1]][1]+miny==my
                        && vertices[faces[f][2]][1]+miny==my)
                 || (mz > 1 
                        && vertices[faces[f][0]][2]+minz==0
                        && vertices[faces[f][1]][2]+minz==0
                        && vertices[faces[f][2]][2]+minz==0)
                 || (mz > 1 
                        && vertices[faces[f][0]][2]+minz==mz
                        && vertices[faces[f][1]][2]+minz==mz
                        && vertices[faces[f][2]][2]+minz==mz)
                 )) {
					faces[nn++] = faces[f];
				}
			}
			// Shortens the array to the kept faces.
			int[][] tf = new int[nn][];
			System.arraycopy(faces, 0, tf, 0, nn);
			faces = tf;
            // for the 2D case, remove all faces lying in a z plane
            if (mz == 1) {
                // A face is kept only if its vertices differ in z by more than 1e-7, which removes
                // faces lying flat in a z plane.
                nn = 0;
                for (int f = 0; f < faces.length; f++) {
                    if (Math.abs(vertices[faces[f][0]][2]-vertices[faces[f][1]][2])>1e-7
                            || Math.abs(vertices[faces[f][0]][2]-vertices[faces[f][2]][2])>1e-7) {
                        faces[nn++] = faces[f];
                    }
                }
                tf = new int[nn][];
                System.arraycopy(faces, 0, tf, 0, nn);
                faces = tf;
            }
			// calculate the surface
			surfs[k] = xMarching.surfaceArea(vertices, faces);
		}
    }
    
	/**
	 * Radius of the circle (mz == 1) or sphere having the particle's area or volume: area 100π
	 * gives 10, and volume 4000π/3 gives 10 via the cube root of 3V/(4π). borderNum is filled here
	 * too if missing.
	 */
	private void calcParticleRadii() {
        if (doLog > 1) ps.println("calcParticleRadii");
        if (part == null) grabParticlesFromFile();
        if (part == null) return;
        if (borderNum == null) calcParticleBords();
		double voxVol = dx*dy*dz;
		radii = new double[part.length];
		if (mz == 1) {
			for (int k = 0; k < part.length; k++) {
				double vol = part[k].length*voxVol;
				radii[k] = Math.pow(vol/Math.PI, 0.5);
			}
		} else {
			for (int k = 0; k < part.length; k++) {
				double vol = part[k].length*voxVol;
				radii[k] = Math.pow(vol*3/(4*Math.PI), 1.0/3.0);
			}
		}
	}
    
    
	// adjust border particles
	private void adjustBorderParticles() {
        // Needs borderNum, partCounts and partWeiCnts. It changes the arrays in place, so it runs
        // after the calc methods and before sorting and cumulating, as the pipeline does; a mode
        // other than 1 or 2 leaves everything as it is.
        if (doLog > 1) ps.println("adjustBorderParticles "+borderCorr);
        // Mode 1 drops every particle that touches a border. Afterwards all arrays are compacted
        // to the kept count and the counts are reset to 1. Of sizes, surfs and radii only those
        // computed for the chosen features are compacted.
        if (borderCorr == 1) {
			// remove border particles
			int cnt = 0;
			// Scratch arrays sized for all particles; only the first cnt entries are filled.
			int[] tmpborderNum = new int[borderNum.length];
			double[] tmpsizes = new double[borderNum.length];
			double[] tmpsurfs = new double[borderNum.length];
			double[] tmpradii = new double[borderNum.length];
			for (int k = 0; k < borderNum.length; k++) {
				if (borderNum[k] == 0) {
					tmpborderNum[cnt] = borderNum[k];
					if (sizes != null) tmpsizes[cnt] = sizes[k];
					if (surfs != null) tmpsurfs[cnt] = surfs[k];
                    if (radii != null) tmpradii[cnt] = radii[k];
					cnt++;
				}
			}
            borderNum = new int[cnt];
            if (sizes != null) sizes = new double[cnt];
            if (surfs != null) surfs = new double[cnt];
            if (radii != null) radii = new double[cnt];
			partCounts = new int[cnt];
            partWeiCnts = new double[cnt];
			System.arraycopy(tmpborderNum, 0, borderNum, 0, cnt);
			if (sizes != null) System.arraycopy(tmpsizes, 0, sizes, 0, cnt);
			if (surfs != null) System.arraycopy(tmpsurfs, 0, surfs, 0, cnt);
			if (radii != null) System.arraycopy(tmpradii, 0, radii, 0, cnt);
			Arrays.fill(partCounts, 1);
            Arrays.fill(partWeiCnts, 1.);
		} else if (borderCorr == 2) {
            // double border particles
            for (int k = 0; k < borderNum.length; k++) {
                // A particle touching b faces gets weight 1/2^b: 1 for b = 0, 0.5 for b = 1, 0.25
                // for b = 2.
                partWeiCnts[k] = 1.0/Math.pow(2.0, (double)borderNum[k]);
            }
            // Radii are scaled as if area or volume were 2^b times larger: in 3D a radius of 4
            // touching one face becomes 4 * 2^(1/3), about 5.04; in 2D the factor is the square
            // root, about 1.41 per face. Sizes and surfaces are not scaled.
            if (radii != null && mz == 1) {
				for (int k = 0; k < borderNum.length; k++) {
					// 2^b is exact for b up to 6, so the int cast loses nothing.
					radii[k] *= Math.pow(((int)Math.pow(2.0, borderNum[k])), 1.0/2.0);
				}
			} else if (radii != null) {
				for (int k = 0; k < borderNum.length; k++) {
					radii[k] *= Math.pow(((int)Math.pow(2.0, borderNum[k])), 1.0/3.0);
				}
			}
		}
    }
    
    
    // sort
	private void sortParticleParams(char typ) {
        // Sorts particles ascending by radius ('r'), size ('v') or surface ('a') and applies the
        // same permutation to radii, sizes, surfs, borderNum and partWeiCnts; partCounts keeps its
        // order. Any other key returns with nothing changed, and the chosen key array must be
        // non-null. Arrays.sort on objects is stable, so equal keys keep their previous order.
        Object[] objs = null;
        if (typ == 'r') {
            objs = new xSort[radii.length];
            for(int i = 0; i < radii.length; i++) {
                objs[i] = new xSort(radii[i], i);
            }
            Arrays.sort(objs);
		} else if (typ == 'v') {
            objs = new xSort[sizes.length];
            for(int i = 0; i < sizes.length; i++) {
                objs[i] = new xSort(sizes[i], i);
            }
            Arrays.sort(objs);
		} else if (typ == 'a') {
            objs = new xSort[surfs.length];
            for(int i = 0; i < surfs.length; i++) {
                objs[i] = new xSort(surfs[i], i);
            }
            Arrays.sort(objs);
		} else {
            return;
        }
        // jobs[i].ind is the original index of the i-th smallest key, so each array is gathered
        // through it.
        xSort[] jobs = (xSort[])objs;
        if (radii != null) {
            double[] ttt = new double[radii.length];
            for (int i = 0; i < radii.length; i++) ttt[i] = radii[jobs[i].ind];
            radii = ttt;
        }
        if (sizes != null) {
            double[] ttt = new double[sizes.length];
            for (int i = 0; i < sizes.length; i++) ttt[i] = sizes[jobs[i].ind];
            sizes = ttt;
        }
        if (surfs != null) {
            double[] ttt = new double[surfs.length];
            for (int i = 0; i < surfs.length; i++) ttt[i] = surfs[jobs[i].ind];
            surfs = ttt;
        }
        if (borderNum != null) {
            int[] ttt = new int[borderNum.length];
            for (int i = 0; i < borderNum.length; i++) ttt[i] = borderNum[jobs[i].ind];
            borderNum = ttt;
        }
        if (partWeiCnts != null) {
            double[] ttt = new double[partWeiCnts.length];
            for (int i = 0; i < partWeiCnts.length; i++) ttt[i] = partWeiCnts[jobs[i].ind];
            partWeiCnts = ttt;
        }
        sorted = true;
	}
    
    private void cumulData() {
        // cumulate particle counts and sizes, for non-clustering, i.e. ordered by particle size
        if (partCounts != null) {
            // Each non-null array is copied and summed: with cumul 1 every entry adds all entries
            // after it, otherwise all entries before it. Sizes {1, 2, 5} give {1, 3, 8} from small
            // or {8, 7, 5} from large; the names small and large hold only after an ascending
            // sort.
            partCountsCumul = new int[partCounts.length];
            System.arraycopy(partCounts, 0, partCountsCumul, 0, partCounts.length);
            if (cumul == 1) {
                for (int i = partCounts.length -1; i > 0; i--) {
                    partCountsCumul[i-1] += partCountsCumul[i];
                }
            } else {
                for (int i = 1; i < partCounts.length; i++) {
                    partCountsCumul[i] += partCountsCumul[i-1];
                }
            }
        }
        if (partWeiCnts != null) {
            partWeiCntsCumul = new double[partWeiCnts.length];
            System.arraycopy(partWeiCnts, 0, partWeiCntsCumul, 0, partWeiCnts.length);
            if (cumul == 1) {
                for (int i = partWeiCnts.length -1; i > 0; i--) {
                    partWeiCntsCumul[i-1] += partWeiCntsCumul[i];
                }
            } else {
                for (int i = 1; i < partWeiCnts.length; i++) {
                    partWeiCntsCumul[i] += partWeiCntsCumul[i-1];
                }
            }
        }
        if (sizes != null) {
            sizesCumul = new double[sizes.length];
            System.arraycopy(sizes, 0, sizesCumul, 0, sizes.length);
            if (cumul == 1) {
                for (int i = sizes.length -1; i > 0; i--) {
                    sizesCumul[i-1] += sizesCumul[i];
                }
            } else {
                for (int i = 1; i < sizes.length; i++) {
                    sizesCumul[i] += sizesCumul[i-1];
                }
            }
        }
        if (surfs != null) {
            surfsCumul = new double[surfs.length];
            System.arraycopy(surfs, 0, surfsCumul, 0, surfs.length);
            if (cumul == 1) {
                for (int i = surfs.length -1; i > 0; i--) {
                    surfsCumul[i-1] += surfsCumul[i];
                }
            } else {
                for (int i = 1; i < surfs.length; i++) {
                    surfsCumul[i] += surfsCumul[i-1];
                }
            }
        }
    }
            
    
    // create particle classes from cluster bins
    private void createParticleClasses(char typ, String vals) {
        // Bins the per-particle arrays into the c-prefixed cluster arrays, then cumulates those.
        // For 'r' and 'v' the key array must already be sorted ascending; 'a' sorts its own
        // copies; 'b' groups by border count and does not use the bin values for grouping. Bin j
        // takes keys above the previous bin value and at most b[j]; the first bin takes every key
        // up to b[0], and keys above the last value fall in no bin.
        this.typ = typ;
        
        // get bins
        double[] cvals = xInputArgs.parseNvariables(vals);
        // Bin values are sorted, values up to 0 are skipped and repeats dropped: 5, 0, 2, 2, 1
        // sorts to 0, 1, 2, 2, 5 and yields bins 1, 2, 5.
        Arrays.sort(cvals);
        int q = 0;
        while (cvals[q] <= 0) q++;
        double[] cvals1 = new double[cvals.length];
        int cc1 = 0;
		// Only values strictly greater than the last kept one are added.
		double ccval = cvals[q];
		cvals1[cc1++] = cvals[q];
		for (int f = q+1; f < cvals.length; f++) {
			if (cvals[f] > ccval) {
				cvals1[cc1++] = cvals[f];
				ccval = cvals[f];
			}
		}
		this.cBins = new double[cc1];
		System.arraycopy(cvals1, 0, this.cBins, 0, cc1);
		double[] b = this.cBins;
        int numbins = this.cBins.length;
        
		if (this.typ == 'r') {
			// sum and collect radii and sizes
			if (radii != null) cRadii = new double[numbins];
			if (sizes != null) cSizes = new double[numbins];
			if (surfs != null) cSurfs = new double[numbins];
			if (borderNum != null) cBorderNum = new int[numbins];
			if (partCounts != null) cPartCounts = new int[numbins];
			if (partWeiCnts != null) cPartWeiCnts = new double[numbins];
			cMean = new double[numbins];
			int old = 0;
			// old marks the first member of the current bin and moves to i after each bin.
			for (int j = 0; j < numbins; j++) {
				// The scan restarts at 0 and stops at the first radius above b[j]; on sorted
				// radii, indices old..i-1 are the members of bin j. Radii {0.5, 1.2, 1.8, 4} with
				// bins {1, 2, 3} give {0.5}, {1.2, 1.8} and an empty third bin, and 4 belongs to
				// none.
				int i = 0;
				while (i < radii.length && radii[i] <= b[j]) i++;
				if (sizes != null) for (int k = old; k < i; k++) cSizes[j] += sizes[k]; 
				if (surfs != null) for (int k = old; k < i; k++) cSurfs[j] += surfs[k]; 
				// Summing border counts gives the total number of faces touched within the bin.
				if (borderNum != null) for (int k = old; k < i; k++) cBorderNum[j] += borderNum[k]; 
				// The raw count is the number of members, independent of the weights.
				if (partCounts != null) cPartCounts[j] = i-old;
				if (partWeiCnts != null) for (int k = old; k < i; k++) cPartWeiCnts[j] += partWeiCnts[k]; 
				if (cMean != null) {
					double qq = 0;
					// Mean radius weighted by partWeiCnts; an empty bin divides 0 by 0 and gives
					// NaN, which bridgeNaN fills when radii form the plot's x axis.
					if (partWeiCnts != null) {
						double tt = 0;
						for (int k = old; k < i; k++) {
							tt += partWeiCnts[k];
							qq += radii[k]*partWeiCnts[k];
						}
						cMean[j] = qq/tt;
					} else {
						for (int k = old; k < i; k++) qq += radii[k];
						cMean[j] = qq/(i-old);
					}
				}
				// For radius clusters the reported radius is this weighted mean.
				if (radii != null) cRadii[j] = cMean[j]; 
				old = i;
			}
        } else if (this.typ == 'v'){
			// sum and collect radii and sizes
			if (radii != null) cRadii = new double[numbins];
			if (sizes != null) cSizes = new double[numbins];
			if (surfs != null) cSurfs = new double[numbins];
			if (borderNum != null) cBorderNum = new int[numbins];
			if (partCounts != null) cPartCounts = new int[numbins];
			if (partWeiCnts != null) cPartWeiCnts = new double[numbins];
			cMean = new double[numbins];
			int old = 0;
			for (int j = 0; j < numbins; j++) {
				// Same scan on sorted sizes, so membership follows volume rather than radius.
				int i = 0;
				while (i < sizes.length && sizes[i] <= b[j]) i++;
				if (radii != null) {
					double r = 0;
					for (int k = old; k < i; k++) r += radii[k];
					// Unweighted mean radius of the bin, NaN when the bin is empty.
					cRadii[j] = r/(i-old);
				}
				if (sizes != null) for (int k = old; k < i; k++) cSizes[j] += sizes[k]; 
				if (surfs != null) for (int k = old; k < i; k++) cSurfs[j] += surfs[k]; 
				if (borderNum != null) for (int k = old; k < i; k++) cBorderNum[j] += borderNum[k]; 
				if (partCounts != null) cPartCounts[j] = i-old;
				if (partWeiCnts != null) for (int k = old; k < i; k++) cPartWeiCnts[j] += partWeiCnts[k]; 
				if (cMean != null) {
					double v = 0;
					if (partWeiCnts != null) {
						double tt = 0;
						for (int k = old; k < i; k++) {
							tt += partWeiCnts[k];
							v += sizes[k]*partWeiCnts[k];
						}
						// Mean volume weighted by partWeiCnts, NaN for an empty bin.
						cMean[j] = v/tt;
					} else {
						for (int k = old; k < i; k++) v += sizes[k];
						cMean[j] = v/(i-old);
					}
				}
				old = i;
			}
        } else if (this.typ == 'a'){
			if (radii != null) cRadii = new double[numbins];
			if (sizes != null) cSizes = new double[numbins];
			if (surfs != null) cSurfs = new double[numbins];
			if (borderNum != null) cBorderNum = new int[numbins];
			if (partCounts != null) cPartCounts = new int[numbins];
			if (partWeiCnts != null) cPartWeiCnts = new double[numbins];
			cMean = new double[numbins];
            // Surface clustering sorts a private copy by surface, so the shared arrays are not
            // reordered. borderNum and partWeiCnts must be non-null here; radii and sizes may be
            // null.
            xSort[] s = new xSort[surfs.length];
            // Each key keeps its original index so the other arrays can be gathered into surface
            // order.
            for (int q1 = 0; q1 < surfs.length; q1++) {
                s[q1] = new xSort(surfs[q1], q1);
            }
            // s[q1].ind maps each sorted position back to the particle for the gathers below.
            Arrays.sort(s);
            // A missing radii or sizes array yields an empty copy, and the loops below skip it
            // through their null checks.
            double[] sradii = new double[radii == null ? 0 : radii.length];
            for (int q1 = 0; q1 < sradii.length; q1++) {
                sradii[q1] = radii[s[q1].ind];
            }
            double[] ssurfs = new double[surfs.length];
            for (int q1 = 0; q1 < ssurfs.length; q1++) {
                ssurfs[q1] = s[q1].val;
            }
            double[] ssizes = new double[sizes == null ? 0 : sizes.length];
            for (int q1 = 0; q1 < ssizes.length; q1++) {
                ssizes[q1] = sizes[s[q1].ind];
            }
            int[] sborderNum = new int[borderNum.length];
            for (int q1 = 0; q1 < sborderNum.length; q1++) {
                sborderNum[q1] = borderNum[s[q1].ind];
            }
            double[] spartWeiCnts = new double[partWeiCnts.length];
            for (int q1 = 0; q1 < spartWeiCnts.length; q1++) {
                spartWeiCnts[q1] = partWeiCnts[s[q1].ind];
            }
			int old = 0;
			for (int j = 0; j < numbins; j++) {
				// Bins follow the sorted surface copies under the same rule as the other types.
				int i = 0;
				while (i < ssurfs.length && ssurfs[i] <= b[j]) i++;
				if (radii != null) {
					double r = 0;
					for (int k = old; k < i; k++) r += sradii[k];
					cRadii[j] = r/(i-old);
				}
				if (sizes != null) for (int k = old; k < i; k++) cSizes[j] += ssizes[k]; 
				if (surfs != null) for (int k = old; k < i; k++) cSurfs[j] += ssurfs[k]; 
				if (borderNum != null) for (int k = old; k < i; k++) cBorderNum[j] += sborderNum[k]; 
				if (partCounts != null) cPartCounts[j] = i-old;
				if (partWeiCnts != null) for (int k = old; k < i; k++) cPartWeiCnts[j] += spartWeiCnts[k]; 
				if (cMean != null) {
					double v = 0;
					if (partWeiCnts != null) {
						double tt = 0;
						for (int k = old; k < i; k++) {
							tt += spartWeiCnts[k];
							v += ssurfs[k]*spartWeiCnts[k];
						}
						cMean[j] = v/tt;
					} else {
						for (int k = old; k < i; k++) v += ssurfs[k];
						cMean[j] = v/(i-old);
					}
				}
				old = i;
			}
        } else if (this.typ == 'b') {
			// Border clusters always have seven classes, one per possible border count 0..6, and
			// cMean and cBorderNum hold the class number itself. partCounts must be non-null,
			// since counts are added here without a check.
			cMean = new double[7];
			for (int k = 0; k < 7; k++) {
				cMean[k] = k;
			}
			if (radii != null) cRadii = new double[7];
			if (sizes != null) cSizes = new double[7];
			if (surfs != null) cSurfs = new double[7];
			cBorderNum = new int[7];
			if (partCounts != null) cPartCounts = new int[7];
			if (partWeiCnts != null) cPartWeiCnts = new double[7];
			// Each particle's values are added to the class of its border count.
			for (int k = 0; k < borderNum.length; k++) {
				if (radii != null) {
					cRadii[borderNum[k]] += radii[k];
				}
				if (sizes != null) {
					cSizes[borderNum[k]] += sizes[k];
				}
				if (surfs != null) {
					cSurfs[borderNum[k]] += surfs[k];
				}
				cPartCounts[borderNum[k]]++;
				if (partWeiCnts != null) {
					cPartWeiCnts[borderNum[k]] += partWeiCnts[k];
				}
			}
			for (int k = 0; k < 7; k++) {
				cBorderNum[k] = k;
				// Radius sums become means, divided by the weighted count when weights exist and
				// otherwise by the raw count; a class with no particles gives NaN.
				if (radii == null) continue;
				if (partWeiCnts != null) {
					cRadii[k] /= cPartWeiCnts[k];
				} else {
					cRadii[k] /= cPartCounts[k];
				}
			}
        }
        // volume cumulated
        if (cSizes != null) {
            // Cluster sums are cumulated as in cumulData: with cumul 1 from the last bin
            // backwards, otherwise forwards, so bins holding {2, 3, 5} give {2, 5, 10} or {10, 8,
            // 5}.
            cSizesCumul = new double[cSizes.length];
            System.arraycopy(cSizes, 0, cSizesCumul, 0, cSizes.length);
            if (cumul == 1) {
                for (int i = cSizesCumul.length -1; i > 0; i--) {
                    cSizesCumul[i-1] += cSizesCumul[i];
                }
            } else {
                for (int i = 1; i < cSizesCumul.length; i++) {
                    cSizesCumul[i] += cSizesCumul[i-1];
                }
            }
        }
		// surface cumulated
        if (cSurfs != null) {
            cSurfsCumul = new double[cSurfs.length];
            System.arraycopy(cSurfs, 0, cSurfsCumul, 0, cSurfs.length);
            if (cumul == 1) {
                for (int i = cSurfsCumul.length -1; i > 0; i--) {
                    cSurfsCumul[i-1] += cSurfsCumul[i];
                }
            } else {
                for (int i = 1; i < cSurfsCumul.length; i++) {
                    cSurfsCumul[i] += cSurfsCumul[i-1];
                }
            }
        }
        // counts cumulated
        if (cPartCounts != null) {
            cPartCountsCumul = new int[cPartCounts.length];
            System.arraycopy(cPartCounts, 0, cPartCountsCumul, 0, cPartCounts.length);
            if (cumul == 1) {
                for (int i = cPartCountsCumul.length -1; i > 0; i--) {
                    cPartCountsCumul[i-1] += cPartCountsCumul[i];
                }
            } else {
                for (int i = 1; i < cPartCountsCumul.length; i++) {
                    cPartCountsCumul[i] += cPartCountsCumul[i-1];
                }
            }
        }
        // weighted counts cumulated
        if (cPartWeiCnts != null) {
            cPartWeiCntsCumul = new double[cPartWeiCnts.length];
            System.arraycopy(cPartWeiCnts, 0, cPartWeiCntsCumul, 0, cPartWeiCnts.length);
            if (cumul == 1) {
                for (int i = cPartWeiCntsCumul.length -1; i > 0; i--) {
                    cPartWeiCntsCumul[i-1] += cPartWeiCntsCumul[i];
                }
            } else {
                for (int i = 1; i < cPartWeiCntsCumul.length; i++) {
                    cPartWeiCntsCumul[i] += cPartWeiCntsCumul[i-1];
                }
            }
        }
    }
    
    /**
     * Histogram of border counts: slot b holds how many particles touch b faces, and seven slots
     * fit every count a grid can produce. Returns null when particles cannot be loaded.
     */
    private int[] calcBorderParticleNum() {
        if (borderNum == null) calcParticleBords();
        if (borderNum == null) return null;
        int[] bordnum = new int[7];
        for (int i = 0; i < borderNum.length; i++) {
            bordnum[borderNum[i]]++;
        }
        return bordnum;
    }
    
    /**
     * One text per histogram slot, zero counts included, for logging.
     */
    public String[] sprintBorderParticleNum() {
        if (borderNum == null) calcParticleBords();
        if (borderNum == null) return null;
        int[] bordnum = calcBorderParticleNum();
        String[] bords = new String[bordnum.length];
        for (int i = 0; i < bordnum.length; i++) {
            bords[i] = "Number of particles touching " + i + " borders: " + bordnum[i];
        }
        return bords;
    }
    
    
    // write particle parameters formatted to String
    public String[] printParticlePara(String printOpts) {
        // Per-particle version of the pipeline, without clustering or plots, printing through the
        // static printParticlePara. Empty or null options return null before anything is computed.
        if (printOpts == null || printOpts.length() == 0) return null;
        // Lower-casing lets the cumulative letters V, A, C and W also trigger their base arrays; r
        // and b have no upper-case form.
        int posv = printOpts.toLowerCase().indexOf('v');
        int posa = printOpts.toLowerCase().indexOf('a');
        int posr = printOpts.indexOf('r');
        int posb = printOpts.indexOf('b');
        int posc = printOpts.toLowerCase().indexOf('c');
        int posw = printOpts.toLowerCase().indexOf('w');
		// Particles are read again from rootDir only when counts or weights are requested but
		// missing.
		if ((posc >= 0 && partCounts == null) || (posw >= 0 && partWeiCnts == null)) {
			grabParticlesFromFile();
		}
        if (posb >= 0 && borderNum == null) calcParticleBords();
        if (posr >= 0 && radii == null) calcParticleRadii();
        if (posv >= 0 && sizes == null) calcParticleSizes();
        if (posa >= 0 && surfs == null) calcParticleSurfs();

        // write data to particle size distribution (PSD: *.dat) file
        if (filnamPSD != null && filnamPSD.length() > 0) {
            // write PSD to file
            if (doLog >= 2) ps.println("write data to PSD file");
            // Written before border correction and sorting, so the file holds raw values and a
            // later run that reads it applies the correction itself.
            writeProps(filnamPSD, titlePSD);
        }
        
        // adjust border particles
        if(doLog >= 2) ps.println("adjust data for border particles");
        adjustBorderParticles();
        
        // sort particles
        if (doLog >= 2) ps.println("sort");
        // The sort key is whichever of r, v and a appears first in the options: for "vrA" v comes
        // before r and A, so particles are sorted by size.
        if ((posr >= 0) && (posv < 0 || posr < posv) && (posa < 0 || posr < posa)) {
            sortParticleParams('r');            
        } else if ((posv >= 0) && (posr < 0 || posv < posr) && (posa < 0 || posv < posa)) {
            sortParticleParams('v');
        } else if ((posa >= 0) && (posr < 0 || posa < posr) && (posv < 0 || posa < posv)) {
            sortParticleParams('a');
        }
		// cumulate particle stats based on counts and sizes
        if (doLog >= 2) ps.println("cumulate");
        cumulData();
        
        // print parameters
        if (doLog >= 2) ps.println("print particle size distribution (a)");
        // mz is passed so headers say area and perimeter for 2D data; without clustering there are
        // no bins or means.
        return printParticlePara(printOpts, 
                sizes, sizesCumul, 
                surfs, surfsCumul, 
                radii, 
                borderNum, 
                partCounts, partCountsCumul, 
                partWeiCnts, partWeiCntsCumul, 
                null, null, 
                mz);
    }
    
	// print particle size distribution parameters
    public String[] printParticlePara(String printOpts, 
            char clusterType, String clusterBins) {
        // Prints each returned row to ps and also returns them.
        String[] res = sprintParticlePara(printOpts, clusterType, clusterBins);
        if (res != null) for (int i = 0; i < res.length; i++) ps.println(res[i]);
        return res;
    }
    
    // print particle size distribution parameters
    public Object[] printPlotParticlePara(String printOpts, 
            char clusterType, String clusterBins, int plotMode, String plotFile, 
            int[] displaySize) {
        // A null result becomes {null, null} so callers can always index both slots.
        Object[] res = sprintPlotParticlePara(printOpts, clusterType, clusterBins, 
                plotMode, plotFile, displaySize);
        if (res == null) res = new Object[]{null, null};
        String[] res1 = (String[])res[0];
        if (res1 != null) {
            for (int i = 0; i < res1.length; i++) ps.println(res1[i]);
        }
        return res;
    }
    
	// print particle size distribution parameters, return result as String
    public String[] sprintParticlePara(String printOpts, 
            char clusterType, String clusterBins) {
        // Plot mode 0 makes no plots, so only the text rows in slot 0 are used.
        Object[] res = sprintPlotParticlePara(printOpts, clusterType, clusterBins, 0, null, null);
        return (String[])res[0];
    }
    
    public xPlot[] plotParticlePara(String printOpts, 
            char clusterType, String clusterBins, boolean plotOneGraph) {
        // true selects mode 1, all columns in one graph; false selects mode 2, one graph per
        // column.
        Object[] res = sprintPlotParticlePara(printOpts, clusterType, clusterBins, 
                plotOneGraph ? 1 : 2, null, null);
        return (xPlot[])res[1];
    }
    
    /**
     * Main pipeline, returning {text rows, plots}. It computes every array the options or cluster
     * type need, optionally writes the raw data file, applies border correction to the stored
     * arrays in place, sorts, cumulates, and then formats either the cluster arrays or the
     * per-particle arrays; log lines at level 2 come first in the returned text.
     */
    public Object[] sprintPlotParticlePara(String printOpts, 
            char clusterType, String clusterBins, int plotMode, String plotFile, 
            int[] displaySize) {
        // Holds the at most five log lines added below; it is cut down to nm entries when the
        // table rows are appended.
        String[] message = new String[256];
        int nm = 0;
        if (printOpts == null || printOpts.length() == 0) return null;
        int posv = printOpts.toLowerCase().indexOf('v');
        int posa = printOpts.toLowerCase().indexOf('a');
        int posr = printOpts.indexOf('r');
        int posb = printOpts.indexOf('b');
        int posc = printOpts.toLowerCase().indexOf('c');
        int posw = printOpts.toLowerCase().indexOf('w');
		if ((posc >= 0 && partCounts == null) || (posw >= 0 && partWeiCnts == null)) {
			grabParticlesFromFile();
		}
        // A cluster type forces its key array to be computed even when that column is not printed.
        if ((posb >= 0 || clusterType == 'b') && borderNum == null) calcParticleBords();
        if ((posr >= 0 || clusterType == 'r') && radii == null) calcParticleRadii();
        if ((posv >= 0 || clusterType == 'v') && sizes == null) calcParticleSizes();
        if ((posa >= 0 || clusterType == 'a') && surfs == null) calcParticleSurfs();

        // write data to particle size distribution (PSD: *.dat) file
        if (filnamPSD != null && filnamPSD.length() > 0) {
            // write PSD to file
            if (doLog >= 2) message[nm++] = "write data to PSD file";
            writeProps(filnamPSD, titlePSD);
        }
        
        // adjust border particles
        if(doLog >= 2) message[nm++] = "adjust data for border particles";
        adjustBorderParticles();
        
        // sort particles
        if (doLog >= 2) message[nm++] = "sort";
        // A cluster type of 'r' selects radius order outright; otherwise the branches are tried in
        // the order r, v, a, each also taken when its letter comes first in the options. Cluster
        // type 'v' with options "vr" sorts by size, while cluster type 'b' falls back to option
        // order.
        if ((clusterType == 'r') || ((posr >= 0) 
                && (posv < 0 || posr < posv) && (posa < 0 || posr < posa))) {
            sortParticleParams('r');            
        } else if ((clusterType == 'v') || ((posv >= 0) 
                && (posr < 0 || posv < posr) && (posa < 0 || posv < posa))) {
            sortParticleParams('v');
        } else if ((clusterType == 'a') || ((posa >= 0) 
                && (posr < 0 || posa < posr) && (posv < 0 || posa < posv))) {
            sortParticleParams('a');
        }
		// cumulate particle stats based on counts and sizes
        if (doLog >= 2) message[nm++] = "cumulate";
        cumulData();
        
        // print cluster parameters
        xPlot[] plots = null;
        if (doLog >= 2) message[nm++] = "print particle size distribution (b), " + clusterBins;
        // Clustering needs a cluster type other than 'n' and a non-empty bin string; otherwise the
        // per-particle arrays are printed.
        if (clusterType != 'n' && clusterBins != null && clusterBins.length() > 0) {
            createParticleClasses(clusterType, clusterBins);
            // Only cluster output carries bin limits and means, so z and m columns appear only on
            // this path.
            String[] mes = sprintParticlePara(printOpts, 
                    cSizes, cSizesCumul, 
                    cSurfs, cSurfsCumul, 
                    cRadii, 
                    cBorderNum, 
                    cPartCounts, cPartCountsCumul, 
                    cPartWeiCnts, cPartWeiCntsCumul, 
                    cBins, cMean, 
                    mz);
            if (plotMode != 0) {
                // rootDir serves as the plot title.
                plots = plotParticlePara(rootDir, printOpts, 
                        clusterType, plotMode == 1, 
                        cSizes, cSizesCumul, 
                        cSurfs, cSurfsCumul, 
                        cRadii, 
                        cBorderNum, 
                        cPartCounts, cPartCountsCumul, 
                        cPartWeiCnts, cPartWeiCntsCumul, 
                        cBins, cMean, 
                        mz, plotFile, displaySize);
            }
            // Log lines are placed before the table rows, and the unused tail of the 256-slot
            // buffer is left behind.
            String[] message1 = new String[nm + mes.length];
            System.arraycopy(message, 0,  message1, 0, nm);
            System.arraycopy(mes, 0, message1, nm, mes.length);
            message = message1;
        } else {        // print particle size distribution parameters
            String[]  mes = sprintParticlePara(printOpts, 
                    sizes, sizesCumul, 
                    surfs, surfsCumul, 
                    radii, 
                    borderNum, 
                    partCounts, partCountsCumul,
                    partWeiCnts, partWeiCntsCumul, null, null, mz);
            if (plotMode != 0) {
                // Without bins the x axis falls back to the row index; an empty but non-null bin
                // string keeps the cluster type as the x axis.
                if (clusterBins == null) clusterType = 'n';
                plots = plotParticlePara(rootDir, printOpts, clusterType, plotMode == 1, 
                        sizes, sizesCumul, 
                        surfs, surfsCumul, 
                        radii,
                        borderNum, 
                        partCounts, partCountsCumul, 
                        partWeiCnts, partWeiCntsCumul, 
                        null, null, mz, plotFile, displaySize);
            }
            String[] message1 = new String[nm + mes.length];
            System.arraycopy(message, 0,  message1, 0, nm);
            System.arraycopy(mes, 0, message1, nm, mes.length);
            message = message1;
        }
        return new Object[]{message, plots};
    }

    // print rightJustify for particle parameters
    public static String[] printParticlePara(String printOpts, 
            double[] sizes, double[] sizesCumul, 
            double[] surfs, double[] surfsCumul, 
            double[] radii, 
            int[] borderNum, 
            int[] partCounts, int[] partCountsCumul,
            double[] partWeiCnts, double[] partWeiCntsCumul, 
            double[] bins, double[] clusterMean, 
            int mz) {
        // Formats the given arrays, then prints an empty line followed by each row to ps.
        String[] message = sprintParticlePara(printOpts, 
                sizes, sizesCumul, 
                surfs, surfsCumul, 
                radii, 
                borderNum, 
                partCounts, partCountsCumul, 
                partWeiCnts, partWeiCntsCumul, 
                bins, clusterMean, 
                mz);
        ps.println();
        if (message != null) for (int i = 0; i < message.length; i++) ps.println(message[i]);
        return message;
    }
    
    /**
     * Builds a table with one tab-separated column per option letter, in the order given, with a
     * header row above one row per entry. The row count comes from partCounts, which must be
     * non-null, and every printed array needs at least that many entries. Letters whose array is
     * null, and unknown letters, add no column; if no column is added the result is null.
     */
    public static String[] sprintParticlePara(String printOpts, 
            double[] sizes, double[] sizesCumul, 
            double[] surfs, double[] surfsCumul, 
            double[] radii, 
            int[] borderNum, 
            int[] partCounts, int[] partCountsCumul,
            double[] partWeiCnts, double[] partWeiCntsCumul, 
            double[] bins, double[] clusterMean, 
            int mz) {
        // Each cell is prefixed with these 32 spaces and then cut to the column's widest trimmed
        // entry, which right-justifies it: with width 6, header volume and values 1.0 and 12.5
        // become "volume", "   1.0" and "  12.5".
        String blank =	"                                ";
        String[] message = null;
        for (int k = 0; k < printOpts.length(); k++) {
            // Fresh empty cells for each column until a case fills them.
            String[] mess = new String[partCounts.length+1];
            for (int r = 0; r < mess.length; r++) mess[r] = "";
            int maxl = 0;
            switch(printOpts.charAt(k)) {
            	case 'i':
                    // IDs are row positions after sorting, not the labelling order.
                    mess[0] = blank+"ID";
                    // maxl tracks the widest trimmed cell of this column, header included.
                    if (mess[0].trim().length() > maxl) maxl = mess[0].trim().length();
                    for (int i = 0; i < partCounts.length; i++) {
                        mess[i+1] = blank+i;
                        if (mess[i+1].trim().length() > maxl) maxl = mess[i+1].trim().length();
                    }
                    break;
            	case 'v':
                    if (sizes == null) break;
                    // mz == 1 means 2D data, so the header says area.
                    if (mz == 1) mess[0] = blank+"area";
                    else mess[0] = blank+"volume";
                    if (mess[0].trim().length() > maxl) maxl = mess[0].trim().length();
                    for (int i = 0; i < partCounts.length; i++) {
                        mess[i+1] = blank+sizes[i];
                        if (mess[i+1].trim().length() > maxl) maxl = mess[i+1].trim().length();
                    }
                    break;
            	case 'V':
                    if (sizesCumul == null) break;
                    if (mz == 1) mess[0] = blank+"area cumul";
                    else mess[0] = blank+"volume cumul";
                    if (mess[0].trim().length() > maxl) maxl = mess[0].trim().length();
                    for (int i = 0; i < partCounts.length; i++) {
                        mess[i+1] = blank+sizesCumul[i];
                        if (mess[i+1].trim().length() > maxl) maxl = mess[i+1].trim().length();
                    }
                    break;
            	case 'a':
                    if (surfs == null) break;
                    if (mz == 1) mess[0] = blank+"perimeter";
                    else mess[0] = blank+"surface";
                    if (mess[0].trim().length() > maxl) maxl = mess[0].trim().length();
                    for (int i = 0; i < partCounts.length; i++) {
                        mess[i+1] = blank+surfs[i];
                        if (mess[i+1].trim().length() > maxl) maxl = mess[i+1].trim().length();
                    }
                    break;
            	case 'A':
                    if (surfsCumul == null) break;
                    if (mz == 1) mess[0] = blank+"perimeter cumul";
                    else mess[0] = blank+"surface cumul";
                    if (mess[0].trim().length() > maxl) maxl = mess[0].trim().length();
                    for (int i = 0; i < partCounts.length; i++) {
                        mess[i+1] = blank+surfsCumul[i];
                        if (mess[i+1].trim().length() > maxl) maxl = mess[i+1].trim().length();
                    }
                    break;
                case 'r':
                    if (radii == null) break;
                    mess[0] = blank+"radius";
                    if (mess[0].trim().length() > maxl) maxl = mess[0].trim().length();
                    for (int i = 0; i < partCounts.length; i++) {
                        mess[i+1] = blank+radii[i];
                        if (mess[i+1].trim().length() > maxl) maxl = mess[i+1].trim().length();
                    }
                    break;
                case 'b':
                    if (borderNum == null) break;
                    mess[0] = blank+"border";
                    if (mess[0].trim().length() > maxl) maxl = mess[0].trim().length();
                    for (int i = 0; i < partCounts.length; i++) {
                        mess[i+1] = blank+borderNum[i];
                        if (mess[i+1].trim().length() > maxl) maxl = mess[i+1].trim().length();
                    }
                    break;
            	case 'c':
                    if (partCounts == null) break;
                    mess[0] = blank+"count";
                    if (mess[0].trim().length() > maxl) maxl = mess[0].trim().length();
                    for (int i = 0; i < partCounts.length; i++) {
                        mess[i+1] = blank+partCounts[i];
                        if (mess[i+1].trim().length() > maxl) maxl = mess[i+1].trim().length();
                    }
                    break;
            	case 'C':
                    if (partCountsCumul == null) break;
                    mess[0] = blank+"count cumul";
                    if (mess[0].trim().length() > maxl) maxl = mess[0].trim().length();
                    for (int i = 0; i < partCounts.length; i++) {
                        mess[i+1] = blank+partCountsCumul[i];
                        if (mess[i+1].trim().length() > maxl) maxl = mess[i+1].trim().length();
                    }
                    break;
            	case 'w':
                    if (partWeiCnts == null) break;
                    mess[0] = blank+"weighted count";
                    if (mess[0].trim().length() > maxl) maxl = mess[0].trim().length();
                    for (int i = 0; i < partCounts.length; i++) {
                        mess[i+1] = blank+partWeiCnts[i];
                        if (mess[i+1].trim().length() > maxl) maxl = mess[i+1].trim().length();
                    }
                    break;
            	case 'W':
                    if (partWeiCntsCumul == null) break;
                    mess[0] = blank+"weight cnt cumul";
                    if (mess[0].trim().length() > maxl) maxl = mess[0].trim().length();
                    for (int i = 0; i < partCounts.length; i++) {
                        mess[i+1] = blank+partWeiCntsCumul[i];
                        if (mess[i+1].trim().length() > maxl) maxl = mess[i+1].trim().length();
                    }
                    break;
            	case 'z':
                    if (bins == null) break;
                    mess[0] = blank+"cluster bins";
                    if (mess[0].trim().length() > maxl) maxl = mess[0].trim().length();
                    for (int i = 0; i < partCounts.length; i++) {
                        // Rows beyond the number of bins get an empty cell.
                        mess[i+1] = blank+(i < bins.length ? String.valueOf(bins[i]) : "");
                        if (mess[i+1].trim().length() > maxl) maxl = mess[i+1].trim().length();
                    }
                    break;
            	case 'm':
                    if (clusterMean == null) break;
                    mess[0] = blank+"cluster mean";
                    if (mess[0].trim().length() > maxl) maxl = mess[0].trim().length();
                    for (int i = 0; i < partCounts.length; i++) {
                        mess[i+1] = blank+clusterMean[i];
                        if (mess[i+1].trim().length() > maxl) maxl = mess[i+1].trim().length();
                    }
                    break;
            }
            // The first column starts the rows; each later one is appended after a tab.
            if (maxl > 0) {
				if (message == null) {
					message = new String[partCounts.length+1];
					for (int i = 0; i < mess.length; i++) {
						message[i] = mess[i].substring(mess[i].length()-maxl, mess[i].length());
					}
				} else {
					for (int i = 0; i < mess.length; i++) {
						message[i] += ("\t" + mess[i].substring(mess[i].length()-maxl, mess[i].length()));
					}
				}
            }
        }
        return message;
    }
    
    
    // plot particle size distribution parameters
    public static xPlot[] plotParticlePara(
            String title, String printOpts, char clusterType, boolean plotOneGraph, 
            double[] sizes, double[] sizesCumul, 
            double[] surfs, double[] surfsCumul,
            double[] radii,
            int[] borderNum, 
            int[] partCounts, int[] partCountsCumul,
            double[] partWeiCnts, double[] partWeiCntsCumul,
            double[] bins, double[] clusterMean, 
            int mz, 
            String plotFile, int[] displaySize) {
        // Plots the given arrays against an x axis chosen by clusterType: sizes for 'v', radii for
        // 'r' and surfaces for 'a' with NaN gaps bridged, border counts for 'b', row index for
        // 'n'; any other type leaves x at zero. One window is made per remaining option, or with
        // plotOneGraph a single window built when the last option is reached. Array lengths follow
        // partCounts.
        String unit1 = "";
        double[] vals0 = new double[partCounts.length];
        switch (clusterType) {
        	case 'v':
                if (mz == 1) {
                    unit1 = "Particle area"; 
                } else {
                    unit1 = "Particle volume";
                }
                // bridgeNaN fills NaN entries, such as means of empty bins, so the curve stays
                // connected.
                vals0 = bridgeNaN(sizes);
                break;
        	case 'r':
                unit1 = "Radius"; 
                vals0 = bridgeNaN(radii);
                break;
        	case 'a':
                if (mz == 1) {
                    unit1 = "Particle perimeter"; 
                } else {
                    unit1 = "Particle surface";
                }
                vals0 = bridgeNaN(surfs);
                break;
        	case 'b':
                unit1 = "Particle border type"; 
                for (int i = 0; i < partCounts.length; i++) vals0[i] = borderNum[i];
                break;
        	case 'n':
                unit1 = "ID"; 
                for (int i = 0; i < partCounts.length; i++) vals0[i] = i;
                break;
        }
        // ignore particle IDs when plotting
        while (printOpts.indexOf('i')>= 0) {
            printOpts = printOpts.substring(0, printOpts.indexOf('i')) 
                + printOpts.substring(printOpts.indexOf('i')+1);
        } 
        // ignore x-values when plotting
        while (printOpts.indexOf(clusterType)>= 0) {
            // Only the exact x letter is removed: with type 'v' a V column stays.
            printOpts = printOpts.substring(0, printOpts.indexOf(clusterType)) 
                + printOpts.substring(printOpts.indexOf(clusterType)+1);
        } 
        xPlot[] plots;
        if (plotOneGraph) {
            plots = new xPlot[1];
        } else {
            plots = new xPlot[printOpts.length()];
        }
        // Rows are particles or bins and columns follow the remaining options; a column whose
        // array is null stays zero with a null label.
        double[][] vals = new double[partCounts.length][printOpts.length()];
        String unit2 = "";
        String[] labels = new String[printOpts.length()];
        for (int k = 0; k < printOpts.length(); k++) {
            // For file output the extension of plotFile is split off and a tag per column
            // inserted: "psd.png" for a 3D cumulative volume column becomes "psd_volCum.png".
            String filnam = plotFile;
            String suffix = "";
            if (filnam != null && filnam.indexOf('.') >= 0) {
                suffix = filnam.substring(filnam.lastIndexOf('.'));
                filnam = filnam.substring(0, filnam.lastIndexOf('.'));
            }
            switch(printOpts.charAt(k)) {
            	case 'i':
                    labels[k] = "Particle ID";
                    if (filnam != null) filnam += "_ID";
                    if (filnam != null) filnam += suffix;
                    for (int j = 0; j < partCounts.length; j++) vals[j][k] = j;
                    break;
            	case 'v':
                    if (sizes == null) break;
                    if (mz == 1) {
                        labels[k] = "Particle area";
                        if (filnam != null) filnam += "_area";
                    } else {
                        labels[k] = "Particle volume";
                        if (filnam != null) filnam += "_vol";
                    }
                    if (filnam != null) filnam += suffix;
                    for (int j = 0; j < partCounts.length; j++) vals[j][k] = sizes[j];
                    break;
            	case 'V':
                    if (sizesCumul == null) break;
                    if (mz == 1) {
                        labels[k] = "Particle area, cumulated";
                        if (filnam != null) filnam += "_areaCum";
                    } else {
                        labels[k] = "Particle volume, cumulated";
                        if (filnam != null) filnam += "_volCum";
                    }
                    if (filnam != null) filnam += suffix;
                    for (int j = 0; j < partCounts.length; j++) vals[j][k] = sizesCumul[j];
                    break;
            	case 'a':
                    if (surfs == null) break;
                    if (mz == 1) {
                        labels[k] = "Particle perimeter";
                        if (filnam != null) filnam += "_peri";
                    } else {
                        labels[k] = "Particle surface";
                        if (filnam != null) filnam += "_surf";
                    }
                    if (filnam != null) filnam += suffix;
                    for (int j = 0; j < partCounts.length; j++) vals[j][k] = surfs[j];
                    break;
            	case 'A':
                    if (surfsCumul == null) break;
                    if (mz == 1) {
                        labels[k] = "Particle perimeter cumulated";
                        if (filnam != null) filnam += "_periCum";
                    } else {
                        labels[k] = "Particle surface cumulated";
                        if (filnam != null) filnam += "_surfCum";
                    }
                    if (filnam != null) filnam += suffix;
                    for (int j = 0; j < partCounts.length; j++) vals[j][k] = surfsCumul[j];
                    break;
                case 'r':
                    if (radii == null) break;
                    labels[k] = "Particle radius";
                    if (filnam != null) filnam += "_rad";
                    if (filnam != null) filnam += suffix;
                    for (int j = 0; j < partCounts.length; j++) vals[j][k] = radii[j];
                    break;
                case 'b':
                    if (borderNum == null) break;
                    labels[k] = "Particle border";
                    if (filnam != null) filnam += "_bord";
                    if (filnam != null) filnam += suffix;
                    for (int j = 0; j < partCounts.length; j++) vals[j][k] = borderNum[j];
                    break;
            	case 'c':
                    if (partCounts == null) break;
                    labels[k] = "Particle count";
                    if (filnam != null) filnam += "_cnt";
                    if (filnam != null) filnam += suffix;
                    for (int j = 0; j < partCounts.length; j++) vals[j][k] = partCounts[j];
                    break;
            	case 'C':
                    if (partCountsCumul == null) break;
                    labels[k] = "Particle count cumulated";
                    if (filnam != null) filnam += "_cntCum";
                    if (filnam != null) filnam += suffix;
                    for (int j = 0; j < partCounts.length; j++) vals[j][k] = partCountsCumul[j];
                    break;
            	case 'w':
                    if (partWeiCnts == null) break;
                    labels[k] = "Particle weighted count";
                    if (filnam != null) filnam += "_weiCnt";
                    if (filnam != null) filnam += suffix;
                    for (int j = 0; j < partCounts.length; j++) vals[j][k] = partWeiCnts[j];
                    break;
            	case 'W':
                    if (partWeiCntsCumul == null) break;
                    labels[k] = "Particle weight cnt cumulated";
                    if (filnam != null) filnam += "_weiCntCum";
                    if (filnam != null) filnam += suffix;
                    for (int j = 0; j < partCounts.length; j++) vals[j][k] = partWeiCntsCumul[j];
                    break;
            	case 'z':
                    if (bins == null) break;
                    labels[k] = "Particle cluster bins";
                    if (filnam != null) filnam += "_cluBin";
                    if (filnam != null) filnam += suffix;
                    for (int j = 0; j < partCounts.length; j++) vals[j][k] = bins[j];
                    break;
            	case 'm':
                    if (clusterMean == null) break;
                    labels[k] = "Particle cluster mean";
                    if (filnam != null) filnam += "_cluMea";
                    if (filnam != null) filnam += suffix;
                    for (int j = 0; j < partCounts.length; j++) vals[j][k] = clusterMean[j];
                    break;
            }
            // In single-graph mode the window is built only at the last option, so it carries all
            // columns and the file name of that last option.
            if (!plotOneGraph || k == printOpts.length()-1) {
                int labpos = 2;
                // Without a given size, every window is 700 x 700.
                if (displaySize == null) displaySize = new int[]{700, 700};
                xPlot plotDat = new xPlot(title, filnam, displaySize[0], displaySize[1]);
                plotDat.unitX = unit1;
                plotDat.unitY = unit2;
                if (plotOneGraph) {
                    plotDat.labels = labels;
                } else {
                    plotDat.labels = new String[]{labels[k]};
                }
                plotDat.labPos = labpos;
                // Each window is offset by 30 pixels per column so the windows do not cover each
                // other exactly.
                plotDat.frame.setLocation(0 + 30 * k, 0 + 30 * k);
                plotDat.doGrid = true;
                plotDat.frame.setThick(2);
                plotDat.frame.exitOnClose = false;
                if (plotOneGraph) {
                    plotDat.plotVals(vals0, vals);
                } else {
                    // A separate graph receives only column k.
                    double[][] zz = new double[vals.length][1];
                    for (int v = 0; v < vals.length; v++) {
                        zz[v][0] = vals[v][k];
                    }
                    plotDat.plotVals(vals0, zz);
                }
                if (plotOneGraph) {
                    plots[0] = plotDat;
                } else {
                    plots[k] = plotDat;
                }
                plotDat.frame.plotNow();
            }
        }
        return plots;
    }
    
	/**
	 * Returns a copy with each NaN replaced by linear interpolation between the nearest valid
	 * values on both sides: {1, NaN, 3} gives 2. At an end it extrapolates from the two nearest
	 * valid values on the other side, so {NaN, 2, 4} gives 0 and {2, 4, NaN} gives 6; with fewer
	 * than two valid values there the result is 0.
	 */
	public static double[] bridgeNaN(double[] val) {
		double[] val1 = new double[val.length];
		for (int i = 0; i < val.length; i++) {
			if (!(new Double(val[i])).isNaN()) {
				val1[i] = val[i];
				continue;
			}
			int f = i;
			while (f >= 0 && (new Double(val[f])).isNaN()) f--;
			int t = i;
			while (t < val.length && (new Double(val[t])).isNaN()) t++;
			if (f >= 0 && t < val.length) {
				// For f = 0, t = 2 and values 1 and 3, index 1 gets 1 + 1*(3-1)/2 = 2.
				val1[i] = val[f] + (i-f)*(val[t]-val[f])/(t-f);
			} else if (f > 0) {
				int l = f-1;
				while (l >= 0 && (new Double(val[l])).isNaN()) l--;
				val1[i] = l < 0 ? 0 : val[f] + (i-f)*(val[f]-val[l])/(f-l);
			} else if (t < val.length-1) {
				int l = t+1;
				while (l < val.length && (new Double(val[l])).isNaN()) l++;
				val1[i] = l >= val.length ? 0 : val[t] + (i-t)*(val[l]-val[t])/(l-t);
			} else {
				val1[i] = 0;
			}
		}
		return val1;
	}
    
    // read and write methods
	public void readProps(String filnam) {
        // Loads the fields written by writeProps; the voxel lists in part are not stored, so any
        // calc step that still needs them labels again from rootDir.
        xProps props = new xProps(filnam);
        rootDir = props.getStrProp("rootDir");
        mx = props.getIntProp("mx");
        my = props.getIntProp("my");
        mz = props.getIntProp("mz");
        dx = props.getDouProp("dx");
        dy = props.getDouProp("dy");
        dz = props.getDouProp("dz");
        mini = props.getDouProp("mini");
        maxi = props.getDouProp("maxi");
        totvol = props.getIntProp("totvol");
        parvol = props.getIntProp("parvol");
        background = props.getIntProp("background");
        adjBorder = props.getIntProp("adjBorder");
        borderNum = props.getIntArr1Prop("borderNum");
        partCounts = props.getIntArr1Prop("partCounts");
        partWeiCnts = props.getDouArr1Prop("partWeiCnts");
        radii = props.getDouArr1Prop("radii");
        sizes = props.getDouArr1Prop("sizes");
        surfs = props.getDouArr1Prop("surfs");
    }
    
    /**
     * Stores grid, spacing, voxel counts and the per-particle arrays under the keys readProps
     * expects; borderNum, radii, sizes and surfs are written only when computed, partCounts and
     * partWeiCnts always.
     */
    public void writeProps(String filnam, String title) {
        xProps props = new xProps();
        props.setStrProp("rootDir", rootDir);
        props.setIntProp("mx", mx);
        props.setIntProp("my", my);
        props.setIntProp("mz", mz);
        props.setDouProp("dx", dx);
        props.setDouProp("dy", dy);
        props.setDouProp("dz", dz);
        props.setDouProp("mini", mini);
        props.setDouProp("maxi", maxi);
        props.setIntProp("totvol", totvol);
        props.setIntProp("parvol", parvol);
        props.setIntProp("background", background);
        props.setIntProp("adjBorder", adjBorder);
        if (borderNum != null) props.setIntProp("borderNum", borderNum);
        props.setIntProp("partCounts", partCounts);
        props.setDouProp("partWeiCnts", partWeiCnts);
        if (radii != null) props.setDouProp("radii", radii);
        if (sizes != null) props.setDouProp("sizes", sizes);
        if (surfs != null) props.setDouProp("surfs", surfs);
        props.writePropFile(filnam, title);
    }
    
    
    // class
    private static class xSort implements Comparable {
        /**
         * Pairs a key with the particle's original index, so sorting the keys yields the
         * permutation for the other arrays.
         */
        public double val;
        public int ind;
        public xSort(double val, int ind) {this.val = val; this.ind = ind;}
        /**
         * Orders by key ascending; equal keys compare as 0.
         */
        public int compareTo(Object o) {
            xSort t = (xSort)o;
            if (val > t.val) {
                return 1;
            } else if (val == t.val) {
                return 0;
            } else {
                return -1;
            }
        }
    }
}
