package xjava.filter;

import java.awt.Rectangle;
import java.util.Calendar;
import java.util.Iterator;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xList;

/**
 * Implementation of the watershed algorithm on 2D integer images.
 */

public class xWatershedAlgorithmI {

    private static final boolean DEBUG = false;

    /**
     * Not used by the static methods shown here.
     */
    private int threshold;

    /* Lowest possible intensity */
    final static int HMIN = 0;

    /* Upper bound (exclusive) of the intensity range */
    final static int HMAX = 256;

    /**
     * Main method to call the watershed algorithm.
     *
     * @params params Commandline params.
     */
    public static void main(String[] params) {
	String inputPath = null;
	String outputDir = null;
	String preamble = "x";
	boolean relative = false;
	boolean displayImages = false;
	boolean verbose = false;

	// Get options
	if (params.length == 0) {
	    params = new String[1];
	    params[0] = "-u";
	}
	Object[] args = xArgs.getArgs(params, "xjava.filter.xWatershedAlgorithmI", "Calculates the watershed transform on 2D images.", new xArgs()
				      .put("-i  < file>", 's', "Image file or image directory containing images")
				      .put("-o  < file>", 's', "Directory for output")
				      .put("-p  <preamble>", 's', "Preamble for new image(s)." + "(Default: " + preamble + ")")
				      .put("-s", 'b', "Assume path to be relative to the input path.  (Default: " + relative + ")")
				      .put("-j", 'b', "Display images?  (Default: '" + displayImages + "')")
				      .put("-v", 'b', "Verbose?  (Default: '" + verbose + "')"));
	int index = 0;
	if (args[index++] != null)
	    inputPath = ((String) args[index - 1]).replace('\\', '/');
	if (args[index++] != null)
	    outputDir = ((String) args[index - 1]).replace('\\', '/');
	if (args[index++] != null)
	    preamble = (String) args[index - 1];
	if (args[index++] != null)
	    relative = true ^ relative;
	if (args[index++] != null)
	    displayImages = true ^ displayImages;
	if (args[index++] != null)
	    verbose = true ^ verbose;

	// output call
	String callLine = "java " + "xjava.filter.xWatershedAlgorithmI";
	for (int i = 0; i < params.length; i++)
	    callLine += " " + params[i];
	if (verbose)
	    System.out.println("Call: " + callLine);

	// create the list of files to process
	String files[] = xList.listFiles(inputPath, new xWatershed_ImageFileFilter(), false);
		
	// start time
	long startTime = System.currentTimeMillis();

	// variables
	String outPath = null;

	// output time
	if (verbose)// displayinformation
	    System.out.println("Start at " + Calendar.getInstance().getTime());

	// read the folder image per image
	for (int i = 0; i < files.length; i++) {
	    // get input image path (replace windows separators)
	    files[i] = files[i].replace('\\', '/');

	    // display information
	    if (verbose)
		System.out.println("input image: " + files[i]);

	    // get input directory
	    String tempPath = "";
	    String inputFilename = files[i];
	    if (files[i].indexOf('/') >= 0) {
		tempPath = files[i].substring(0, files[i].lastIndexOf('/') + 1);
		inputFilename = files[i].substring(files[i].lastIndexOf('/') + 1);
	    }

	    // process output files
	    if (outputDir == null && relative)
		outputDir = "";
	    if (outputDir != null) {
		if (relative)
		    outPath = tempPath + outputDir + "/" + preamble + inputFilename;
		else
		    outPath = outputDir + "/" + preamble + inputFilename;
		while (outPath.indexOf("//") >= 0)
		    outPath = outPath.substring(0, outPath.indexOf("//")) + outPath.substring(outPath.indexOf("//") + 1);
		if (verbose)
		    System.out.println("output image: " + outPath);
	    }

	    // read image file
	    if (verbose)
		System.out.println("read image");
	    int data[][] = xImageVolIO.readIma(files[i]);
	    int idata[] = data[0];
	    int dimx = data[1][0];
	    int dimy = data[1][1];

	    if (displayImages) {
		// display original image
		xDisplay.DispIma(dimx, dimy, idata, "original image", true, 2);
	    }

	    // central method
	    int[] algoI = xWatershedAlgorithmI.watershed(idata, dimx, dimy);

	    // showing with the original
	    if (displayImages) {
		// The display overlay writes into idata, after the watershed has already been computed
		// from it.
		for (int p = 0; p < (dimx * dimy); p++) {
		    if(algoI[p] == 255)
			idata[p] = 255;
		}		
		xDisplay.DispIma(dimx, dimy, idata, "new image", true, 2);
	    }
	    
	    // write result
	    if (outPath != null) {
		if (verbose)
		    System.out.println("write image file to " + outPath);
		xImageVolIO.writeIma(outPath, algoI, dimx, dimy);
	    }
	}
    }

    /**
     * Watershed transform of the whole image.
     */
    public static int[] watershed(int[] idata, int dimx, int dimy) {
	// The whole image is used as the region, with dimx as the row stride.
	return watershed(idata, dimx, new Rectangle(0, 0, dimx, dimy), DEBUG);
    }

    /**
     * Watershed transform of the given region of the image.
     */
    public static int[] watershed(int[] idata, int dimx, Rectangle rectangle) {
	return watershed(idata, dimx, rectangle, DEBUG);
    }

    /**
     * Watershed transform of the given region of the image; returns an image
     * with the watershed lines set to 255.
     */
    public static int[] watershed(int[] idata, int dimx, Rectangle rectangle, boolean debug) {

	if (debug)
	    System.out.println("Sorting pixels...");

	// Sort pixels by height (ascending order) - pseudocode line 1
	xWatershedStructureI structure = new xWatershedStructureI(idata, rectangle, dimx);

	if (debug)
	    System.out.println("Start flooding...");

	// Initializations - pseudocode line 2
	// 'FIFO_ADD', 'FIFO_ADD_FICTITIOUS', 'FIFO_REMOVE' and 'FIFO_EMPTY' routines.
	xWatershedFIFOi FIFO = new xWatershedFIFOi();
	int label = 0; // Pseudocode line 3
	// index1 carries over between levels, so each level's scan starts at its first pixel instead
	// of at 0.
	int index1 = 0;

	// Start the steepest-ascent segmentation - pseudocode line 4
	// (h = level of flooding)
	for (int h = HMIN; h < HMAX; h++) {

	    // Detection and processing of minima at
	    // level h - pseudocode lines 5 to 15
	    int index2 = index1;
	    for (int z = index1; z < structure.size(); z++) {
		xWatershedPixelI p = (xWatershedPixelI) structure.get(z);
		// Stop at the first pixel above the current level; the next
		// level starts its search there
		if (p.getIntHeight() != h) {
		    index1 = z;
		    break;
		}
		p.setLabelToMASK(); // pseudocode line 6
		// A pixel next to an already labelled or watershed pixel (label >= 0) starts the queue at
		// distance 1.
		for (Iterator n = p.getNeighbours().iterator(); n.hasNext();)
		    if (((xWatershedPixelI) n.next()).getLabel() >= 0) { // Pseudocode line 7
			p.setDistance(1); // Pseudocode line 8
			// Insert pixel p in a FIFO
			FIFO.fifo_add(p); // Pseudocode line 9
			break;
		    }
	    }

	    int d = 1; // Pseudocode line 11
	    // The fictitious marker splits the queue into distance layers; d grows each time the
	    // marker comes around.
	    FIFO.fifo_add_FICTITIOUS(); // Pseudocode line 12

	    // Extend basins - pseudocode lines 13 - 44
	    while (true) {
		xWatershedPixelI p = FIFO.fifo_remove(); // Pseudocode line 14
		if (p.isFICTITIOUS()) { // Pseudocode line 15
		    // A marker found with nothing behind it means this level is fully flooded.
		    if (FIFO.fifo_empty()) // Pseudocode line 16
			break; // Pseudocode line 17
		    else { // Pseudocode line 18
			FIFO.fifo_add_FICTITIOUS(); // Pseudocode line 19
			d++; // Pseudocode line 20
			p = FIFO.fifo_remove(); // Pseudocode line 21
		    }
		}

		// Conditional dilation of the pixels in each labeled region
		// (labels are propagated to neighboring pixels - region growing)
		// Pseudocode lines 22-35
		for (Iterator j = p.getNeighbours().iterator(); j.hasNext();) {
		    xWatershedPixelI q = (xWatershedPixelI) j.next();
		    // q counts as already reached when its distance is at most d and its label is not
		    // MASK.
		    if (q.getDistance() <= d && q.getLabel() >= 0) { // Pseudocode line 23
			if (q.getLabel() > 0) { // Pseudocode line 24
			    if (p.isLabelMASK()) // Pseudocode line 25
				p.setLabel(q.getLabel()); // Pseudocode line 26
			    else if (p.getLabel() != q.getLabel()) // Pseudocode line 27
				p.setLabelToWSHED(); // Pseudocode line 28
			} else { // Pseudocode line 29
			    if (p.isLabelMASK()) // Pseudocode line 30
				p.setLabelToWSHED(); // Pseudocode line 31
			}
		    } else if (q.isLabelMASK() && q.getDistance() == 0) { // Pseudocode line 32
			q.setDistance(d + 1); // Pseudocode line 33
			FIFO.fifo_add(q); // Pseudocode line 34
		    }
		}
	    }

	    // Detect and process new minima at level h - pseudocode lines 36 - 43
	    for (int z = index2; z < structure.size(); z++) {
		xWatershedPixelI p = (xWatershedPixelI) structure.get(z);
		if (p.getIntHeight() != h)
		    break;
		// Distances are reset so the next level starts fresh.
		p.setDistance(0); // pseudocode line 37
		// A pixel still MASK after flooding could not be reached from any basin, so it begins a
		// new minimum. Its connected masked pixels all take the new label.
		if (p.isLabelMASK()) { // pseudocode line 38
		    label++; // pseudocode line 39
		    p.setLabel(label); // pseudocode line 40
		    FIFO.fifo_add(p); // pseudocode line 41
		    while (!FIFO.fifo_empty()) {
			p = FIFO.fifo_remove();
			for (Iterator j = p.getNeighbours().iterator(); j.hasNext();) {
			    xWatershedPixelI r = (xWatershedPixelI) j.next();
			    if (r.isLabelMASK()) {
				r.setLabel(label);
				FIFO.fifo_add(r);
			    }
			}
		    }
		}
	    }
	}
	// End of the steepest-ascent segmentation - pseudocode line 45

	// Result in new image - pseudocode line 48
	if (debug)
	    System.out.println("Putting result in a new image...");
	// The result covers only the rectangle and is indexed by the pixel coordinates the structure
	// stores.
	int newImage[] = new int[rectangle.width * rectangle.height];
	for (int z = 0; z < structure.size(); z++) {
	    xWatershedPixelI p = (xWatershedPixelI) structure.get(z);
	    // Watershed pixels surrounded only by other watershed pixels are left out, which keeps the
	    // lines thin.
	    if (p.isLabelWSHED() && !p.allNeighboursAreWSHED())
		newImage[p.getX() + p.getY() * rectangle.width] = 255;
	}

	if (debug)
	    System.out.println("Displaying result...");
	return newImage;
    }

}
