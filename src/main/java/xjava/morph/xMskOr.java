/*
 * Reads a range of mask slices from a directory, turns three-band slices into gray, and projects
 * them into one 2D image that is 0xff wherever any slice has a positive pixel, a logical OR along
 * z. The result can be displayed and, when an output directory is given, written out.
 */
package xjava.morph;

import java.awt.Color;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;

public class xMskOr
	{
	public static void main(String argv[]) {
		long startTime = - System.currentTimeMillis() ;

// args -----------------------------------------------------------------

		String maskDir = null ;
		String outDir = null ;
		String preamble = "x" ;
		int start = 0 ;
		int end = 1 ;
		boolean display = false ;
		boolean verbose = false ;

		// An empty call is handed to xArgs as the single option -u.
		if (argv.length == 0)
			argv = new String[]{"-u"} ;
		Object[] args =
			xArgs.getArgs(
				argv,
				"xjava.morph.xMskOr",
				"Calculates 'or' operations on images.",
				new xArgs()
					.put("-i  < file>", 's', "Image directory containing mask images."
						+ "  (Default: '" + maskDir + "')")
					.put("-o  < file>", 's', "Directory for output."
						+ "  (Default: '" + outDir + "')")
					.put("-p  <preamble>", 's', "Preamble for new image(s)."
						+ "  (Default: " + preamble + ")")
					.put("-a <start>", 'i', "Start image ID."
						+ "  (Default: '" + start + "')")
					.put("-e <end>", 'i', "Ending image ID."
						+ "  (Default: '" + end + "')")
					.put("-d", 'b', "Display images?"
						+ "  (Default: '" + display + "')")
					.put("-v", 'b', "Verbose?."
						+ "  (Default: '" + verbose + "')")
				) ;
		// Values come back in the order the options were put, with null for an absent option, so
		// argindex must advance in that same order.
		int argindex = 0 ;
		maskDir = (args[argindex++] != null) ?
			((String)args[argindex - 1]).replace('\\','/') : maskDir ;
		outDir = (args[argindex++] != null) ?
			((String)args[argindex - 1]).replace('\\','/') : outDir ;
		preamble = (args[argindex++] != null) ?
			(String)args[argindex - 1] : preamble ;
		start = (args[argindex++] != null) ?
			(Integer)args[argindex - 1] : start ;
		end = (args[argindex++] != null) ?
			(Integer)args[argindex - 1] : end ;
		// A present flag flips its default, so -d and -v switch display and verbose on.
		display = (args[argindex++] != null) ? ! display : display ;
		verbose = (args[argindex++] != null) ? ! verbose : verbose ;
// end args -----------------------------------------------------------------

// args line to log -----------------------------------------------------------------
		String argline = "java xjava.morph.xMskOr" ;
		for (int i=0; i<argv.length; i++)
			argline = argline + " " + argv[i] ;
		if (verbose) System.out.println("Call: " + argline) ;

// start

		if (verbose) System.out.println("Start at "
			+ Calendar.getInstance().getTime()) ;

		// read input image
		if (verbose) System.out.println("read volume") ;
		// Reads slices with ids start to end and unbounded x and y; sizes sit at indices 0 to 2
		// and pixels at 3.
		Object[] volo
			= xImageVolIO.readVol(maskDir,'i',new int[]{0,0,start},new int[]{Integer.MAX_VALUE,Integer.MAX_VALUE,end},null) ;
		int mx = (Integer)volo[0] ;
		int my = (Integer)volo[1] ;
		int mz = (Integer)volo[2] ;
		int imas[] = (int[])volo[3] ;
		// Bit depth and band count sit at different indices depending on how many entries readVol
		// returned.
		int numbits = (Integer)volo[volo.length > 9 ? 10 : 7] ;
		int numbands = (Integer)volo[volo.length > 9 ? 11 : 8] ;
		if (verbose) System.out.println("mxyz: ("+mx+", "+my+", "+mz+")") ;

// prepocess mask (e.g.: gray level image) --------------------------
		if (verbose) System.out.println("convert to gray level if necessary") ;
		// Three-band pixels become the mean of red, green and blue, e.g. (255, 0, 0) gives 85;
		// other band counts are used as read.
		if (numbands == 3) {
			int maskneu[] = new int[imas.length] ;
			for (int i=0; i<imas.length; i++) {
				Color c = new Color(imas[i]) ;
				maskneu[i] = (c.getRed() + c.getGreen() + c.getBlue()) / 3 ;
				}
			imas = maskneu ;
			}

// project all slices onto one image
		if (verbose) System.out.println("project masks onto each other") ;
		int[] nmaskori = new int[mx*my] ; // image, on which mask ist to be projected
		for (int z=0; z<mz; z++) {
			for (int y=0; y<mx*my; y++) {
				// y is a pixel index within one slice, so a pixel is set if it is positive in any
				// slice; with mz of 0 the image stays all 0.
				if (imas[y + z*mx*my] > 0)
					{
					nmaskori[y] = 0xff ;
					}
				}
			}

// display mask
		if (display) {
			if (verbose) System.out.println("Display output image") ;
			xDisplay.DispIma(mx,my,nmaskori,"xMskOr",false,2) ;
			}

// write output images
		if (outDir != null)
			{
			if (verbose) System.out.println("write image to "+outDir) ;
			xImageVolIO.writeIma(outDir,nmaskori,mx,my) ;
			}
		}
	}
