/*
 * Filters a grey image by averaging it along short straight lines at several angles through every
 * pixel, and combines the averages for each pixel. main reads the options, reads the image, calls
 * lineFilter with the length and the mode, and can show the result and write it as 8-bit or
 * 16-bit, following the source depth. lineFilter first builds a weighted list of pixel offsets for
 * each direction from xMakeProjections.projgewichte. It then moves these lists over the image and
 * averages only the samples that fall inside it.
 */
package xjava.filter;

import java.io.File;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.reko.xMakeProjections;
import xjava.utilities.xArgs;
import xjava.utilities.xList;

/** Line filtering for 2D image data sets.
 */

public class xLineFilter
{

	/** @param argv[]
	 *          see xArgs below
	 */

	public	static	void	main(String[] argv)
	{
		String  inpath  = null;
		String  outpath = null;
		String  name    = "x";
		int     len      = 5;
		char    mode    = 'a';
		boolean disp    = false;
		boolean verb    = false;

		// Argumente
		if (argv.length == 0) {
			argv = new String[1];
			argv[0] = "-u";
		}

		// einlesen der Argumente  - - - - - - - - - - - - - - - - - - - - -

		Object[] myarg =
		xArgs.getArgs(
			argv,
			"xjava.filter.xLineFilter",
			"Filter for the detection of line shapes in a picture",
			new xArgs()
			.put("-i  < file>",'s',"Image image file (or image directory containing multiple files, does not work yet...) for the evaluation.  (Default: '"+inpath+"')"
			)
			.put("-o  <path>",'s',"Path for output images.  (Default: '" + outpath+"')"
			)
			.put("-p  <preamble>",'s',"Preamble for the output image name.  (Default: '" + name+"')"
			)
			.put("-l  <len>",'i',"Filter length (must be odd number).  (Default: '" + len+"')"
			)
			.put("-m  <mode>",'s',"Filter mode.  (Default: '" + mode+"')"
			)
			.put("-d",'b',"Display images?  (Default: '"+disp+"')"
			)
			.put("-v",'b',"Verbose?  (Default: "+verb+")"
			)
		);

		// abspeichern der Argumente  - - - - - - - - - - - - - - - - - - - -

		int j = 0;
		if (myarg[j++] != null) { inpath	= (String)myarg[j-1]; }
		if (myarg[j++] != null) { outpath	= (String)myarg[j-1]; }
		if (myarg[j++] != null) { name	= (String)myarg[j-1]; }
		if (myarg[j++] != null) { len	= ((Integer) myarg[j-1]).intValue(); }
		// Only the first character of the -m value is used as the mode.
		if (myarg[j++] != null) { mode	= (((String)myarg[j-1]).charAt(0)); }
		if (myarg[j++] != null) { disp	= !disp; }
		if (myarg[j++] != null) { verb	= !verb; }

		// Bilder auswaehlen  - - - - - - - - - - - - - - - - - - - - - - -

		String[] ppn = xList.listFiles(inpath,new xImageFileFilter(),false);

		for (int t = 0; t < ppn.length; t++)
		{
			// Bild einlesen  - - - - - - - - - - - - - - - - - - - - - -

			if (verb) System.out.println("slice No. " + t);

			if (verb) System.out.println("read image");

			int[][] Vol     = xImageVolIO.readIma(inpath);
			int[] BildT     = Vol[0];
			int endx        = Vol[1][0];
			int endy        = Vol[1][1];
			int depth       = Vol[2][0];
			int color       = Vol[2][1];

			// und Darstellung  - - - - - - - - - - - - - - - - - - - - -

			if (disp) {
				xDisplay.DispIma(endx,endy,BildT,"original image",true,2);;
			}

			// Filter anwenden  - - - - - - - - - - - - - - - - - - - - - -

			if (verb) System.out.println("appy filter");

			int[] RetVal = lineFilter(endx,endy,BildT,len,mode,verb);

			// und Darstellung  - - - - - - - - - - - - - - - - - - - - -

			if (disp) {
				xDisplay.DispIma(endx,endy,RetVal,"filtered image",true,2);;
			}

			// und Speicherung  - - - - - - - - - - - - - - - - - - - - -

			if (outpath !=null) {
				if (verb) System.out.println("write filtered image");
				// The output name is built as outpath/name plus the input's base name; if outpath
				// is not a directory, it is used as the file name itself.
				String acFile = inpath;
				if (inpath.indexOf('/') >= 0) { acFile=inpath.substring(inpath.lastIndexOf('/')+1); };
				String target = outpath+"/"+name+acFile;
				if (!(new File(outpath).isDirectory())) { target = outpath; };
				// Sources of up to 8 bits are written as 8-bit images, deeper ones as 16-bit.
				if (depth <= 8) {
					xImageVolIO.writeIma(target,RetVal,endx,endy);
				} else {
					xImageVolIO.writeIma16(target,RetVal,endx,endy);
				}
			}
		}
	}

	// ----------------------------------------------------------------------

	/** Averages the image along acc line directions through each pixel
	 *  and combines the directional means according to mode.
	 */
	public static int[] lineFilter(int xlen,int ylen,int[] ppn,int len, char mode, boolean verb)
	{
		System.out.println("gagagagaga " + len);
		// The number of directions is 4*(len/2), spread over half a circle, since a line covers
		// both ways. For example, len 5 gives 8 angles π/8 apart. With len below 2 there are no
		// directions, and reading val[0] throws ArrayIndexOutOfBoundsException.
		int acc = 4*(len/2);
		double yam = Math.PI/acc;
		int[][] nx = new int[acc][];
		int[][] ny = new int[acc][];
		int[][] pos = new int[acc][];
		double[][] wgt = new double[acc][];
		for (int i = 0; i < pos.length; i++) {
			double[] pkt1 = new double[2];
			// The endpoints lie at ±(0.25+(len+1)/2) from the pixel centre, using integer
			// division, plus 0.5. For example, len 5 gives a half-length of 3.25.
			pkt1[0] = -Math.cos(yam*i)*(0.25+(len+1)/2)+0.5;
			pkt1[1] = -Math.sin(yam*i)*(0.25+(len+1)/2)+0.5;
			double[] pkt2 = new double[2];
			pkt2[0] = Math.cos(yam*i)*(0.25+(len+1)/2)+0.5;
			pkt2[1] = Math.sin(yam*i)*(0.25+(len+1)/2)+0.5;
			// Row 0 of the result is used as the weights and rows 1 and 2 as the x and y sample
			// positions, which are rounded to whole-pixel offsets.
			double[][] fil = xMakeProjections.projgewichte(pkt1,pkt2);
			wgt[i] = fil[0];
			nx[i] = new int[fil[1].length];
			ny[i] = new int[fil[1].length];
			pos[i] = new int[fil[1].length];
			for (int j = 0; j < fil[1].length; j++) {
				nx[i][j] = (int)Math.round(fil[1][j]);
				ny[i][j] = (int)Math.round(fil[2][j]);
				// The linear offset is computed once per sample so that the inner loop only adds
				// i+j*xlen.
				pos[i][j] = nx[i][j]+ny[i][j]*xlen;
			}
		}

		int[] ret = new int[xlen*ylen];

		for (int j = 0; j < ylen; j++) {
			for (int i = 0; i < xlen; i++) {
				double[] val = new double[pos.length];
				for (int k = 0; k < pos.length; k++) {
					double dum = 0.;
					double gew = 0.;
					for (int p = 0; p < pos[k].length; p++) {
						// x and y are checked separately, so an offset past the left or right edge
						// is skipped rather than wrapping into the next row.
						if (0 <= nx[k][p]+i && nx[k][p]+i < xlen &&
							0 <= ny[k][p]+j && ny[k][p]+j < ylen) {
							dum += wgt[k][p]*ppn[pos[k][p]+i+j*xlen];
							gew += wgt[k][p];
						}
					}
					// This is a weighted mean of the in-image samples only. If none lies inside,
					// gew is 0 and the mean is NaN.
					val[k] = dum/gew;
				}

				// Ties keep the first direction, since only strict comparisons replace the minimum
				// or the maximum.
				double mn = val[0]; int mni = 0;
				double su = 0;
				double mx = val[0]; int mxi = 0;
				for (int k = 0; k < pos.length; k++) {
					if (val[k] < mn) { mni = k; mn = val[mni]; }
					su += val[k];
					if (val[k] > mx) { mxi = k; mx = val[mxi]; }
				}
				double md = su/pos.length;

				// a gives the largest directional mean, b the average, c the smallest, d the
				// range, and e equals mx unless md is 0. Any other mode leaves the pixel at 0.
				switch (mode) {
					case 'a': { ret[i+j*xlen] = (int) Math.round(  mx); } break;
					case 'b': { ret[i+j*xlen] = (int) Math.round(  md); } break;
					case 'c': { ret[i+j*xlen] = (int) Math.round(  mn); } break;
					case 'd': { ret[i+j*xlen] = (int) Math.round(  mx-mn); } break;
					case 'e': { ret[i+j*xlen] = (int) Math.round(md*mx/md); } break;
					// The maximum relative to the mean, scaled by 255: mx 120 and md 100 give 306.
					case 'f': { ret[i+j*xlen] = (int) Math.round(255.*mx/md); } break;
					// The range relative to the mean, scaled by 255: mx 120, mn 80 and md 100 give
					// 102.
					case 'g': { ret[i+j*xlen] = (int) Math.round(255.*(mx-mn)/md); } break;
				}
			}
		}
		return ret;
	}
}
