/*
 * Enlarges a segmented colour image by an integer factor and smooths the borders between its
 * phases. main reads the options, reads an image, passes its pixels to antialiasing, and can show
 * and write the result at the enlarged size. antialiasing copies each source pixel into an fkt by
 * fkt block and Gauss-blurs the red, green and blue channels with sigmas scaled by fkt. It then
 * maps each blurred pixel to the nearest palette colour that also occurs around the matching
 * source pixel, so the output holds only such colours, or 0 where none matches.
 */
package xjava.filter;

import java.awt.Color;
import java.io.File;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.utilities.xArgs;
import xjava.utilities.xList;

/** Anti-aliasing filtering for segmented image data sets.
 */

public class xAntialiasingFilter
{
	/** @param argv[]
	 *          see xArgs below
	 */

	public	static	void	main(String[] argv)
	{
		String  inpath  = null;
		String  outpath = null;
		String  name    = "x";
		int     fkt     = 4;
		double[] sigma     = { 1.0, 1.0, 1.0 };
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
			"xjava.filter.xAntialiasingFilter",
			"Filter for the extrapolation of a color image containing a distinct "
			+ "number of unique phases.  The borders are smoothed by anti-aliasing filtering.",
			new xArgs()
			.put("-i  < file>",'s',"Image image file (or image directory containing multiple files, does not work yet...) for the evaluation.  (Default: '"+inpath+"')"
			)
			.put("-o  <path>",'s',"Path for output images.  (Default: '" + outpath+"')"
			)
			.put("-p  <preamble>",'s',"Preamble for the output image name.  (Default: '" + name+"')"
			)
			.put("-k  <fkt>",'i',"Factor for enlarging the image.  (Default: '" + fkt+"')"
			)
			.put("-g <sigmax sigmay [sigmaz]>",'d',"Sigma for Gauss filtering.  (Default: "+sigma[0]+")",0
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
		if (myarg[j++] != null) { fkt	= ((Integer) myarg[j-1]).intValue(); }
		// One value sets all three sigmas, two set x and then y and z, three set each one; for
		// example "-g 2 3" gives {2, 3, 3}. Only the x and y sigmas reach the filter.
		if (myarg[j++] != null) { double[] temp = (double[]) myarg[j-1];
			if (temp.length > 0) sigma[0] = sigma[2] = sigma[1] = temp[0];
			if (temp.length > 1)   sigma[1] = sigma[2] = temp[1];
			if (temp.length > 2)   sigma[2] = temp[2];
		}
		if (myarg[j++] != null) { disp	= !disp; }
		if (myarg[j++] != null) { verb	= !verb; }

		// Bilder auswaehlen  - - - - - - - - - - - - - - - - - - - - - - -

		String[] ppn = xList.listFiles(inpath,new xImageFileFilter(),false);

		for (int t = 0; t < ppn.length; t++)
		{
			// Bild einlesen  - - - - - - - - - - - - - - - - - - - - - -

			if (verb) System.out.println("slice No. " + t);

			if (verb) System.out.println("read image");

			int[][] ima		= xImageVolIO.readIma(inpath);
			int[] BildT		= ima[0];
			int endx		= ima[1][0];
			int endy		= ima[1][1];

			// und Darstellung  - - - - - - - - - - - - - - - - - - - - -

			if (disp) {
				xDisplay.DispRgbIma(endx,endy,BildT,"original image",true);;
			}

			// Filter anwenden  - - - - - - - - - - - - - - - - - - - - - -

			if (verb) System.out.println("apply filter");

			// The result is fkt times larger along each side, so it is shown and written with
			// endx*fkt by endy*fkt.
			int[] RetVal = antialiasing(endx,endy,BildT,fkt,sigma,disp,verb);

			// und Darstellung  - - - - - - - - - - - - - - - - - - - - -

			if (disp) {
				xDisplay.DispRgbIma(endx*fkt,endy*fkt,RetVal,"filtered image",true);;
			}

			// und Speicherung  - - - - - - - - - - - - - - - - - - - - -

			if (outpath !=null) {
				if (verb) System.out.println("write filtered image");
				// The output is named outpath/name plus the input's base name, for example
				// "a/img.tif" with "out" and "x" gives "out/ximg.tif". If outpath is not a
				// directory, it is used as the file name itself.
				String acFile = inpath;
				if (inpath.indexOf('/') >= 0) { acFile=inpath.substring(inpath.lastIndexOf('/')+1); };
				String target = outpath+"/"+name+acFile;
				if (!(new File(outpath).isDirectory())) { target = outpath; };
				xImageVolIO.writeRgbIma(target,RetVal,endx*fkt,endy*fkt);
			}
		}
	}
	// ----------------------------------------------------------------------

	public static int[] antialiasing(int xlen,int ylen,int[] ppn,int fkt, double[] h, boolean disp, boolean verb)
	{
		int[][] pal = {
			{   0,   0,   0},			// black
			{   0,  64,   0},			// dark green
			{ 255, 139, 245},			// bright rosa
			{   0, 255, 255},			// cyan
			{   0, 253, 115},			// light green
			{ 253, 115,   0},			// orange
			{ 250, 248,   0},			// yellow
			{ 159,   0,  53},			// dark red
			{   0,  73, 182},			// dark blue
			{ 150,   0, 255},			// lilac
			{ 253, 207, 161}			// light orange
		};

		if (verb) System.out.println("extrapolate...");

		// Both sides grow by fkt, so the output has fkt*fkt times as many pixels as the input.
		int xend = xlen*fkt;
		int yend = ylen*fkt;

		int[] ret = new int[xend*yend];
		for (int j = 0; j < yend; j++) {
			for (int i = 0; i < xend; i++) {
				// Nearest-neighbour copy by integer division: with fkt 4, output pixel (5,2) takes
				// source pixel (1,0).
				ret[i+j*xend]	= ppn[i/fkt+j/fkt*xlen];
			}
		}

		if (verb) System.out.println("Gauss filtering...");

		// xGauss.gauss2D(...) anwenden
		float[][] bildfl = new float[3][xend*yend];
		for(int c = 0; c < ret.length; c++)
		{
			Color col = new Color(ret[c]);
			bildfl[0][c] = (float)col.getRed();
			bildfl[1][c] = (float)col.getGreen();
			bildfl[2][c] = (float)col.getBlue();
		}
		// The sigmas are given in source pixels, so they are scaled to the enlarged grid. The
		// kernel is ceil(4*sigma+1) wide, for example sigma 1 and fkt 4 give sigma 4 and 17 taps.
		double sigmax = h[0]*fkt;
		double  sigmay = h[1]*fkt;
		int	dimx   = (int) Math.ceil(4*sigmax+1);
		int	dimy   = (int) Math.ceil(4*sigmay+1);
		for(int ic = 0; ic < 3; ic++) bildfl[ic] = xGauss.gauss2D(bildfl[ic],xend,yend,sigmax,sigmay,dimx,dimy);
		int[] bildint = new int[xend*yend];
		for(int i = 0; i < bildint.length; i++)
		{
			int ER = Math.round(bildfl[0][i]);
			int EG = Math.round(bildfl[1][i]);
			int EB = Math.round(bildfl[2][i]);
			// new Color throws IllegalArgumentException if a rounded channel lies outside 0..255.
			// getRGB packs the colour with an opaque alpha byte.
			bildint[i] = (new Color(ER,EG,EB)).getRGB();
		}

		if (disp) {
			xDisplay.DispRgbIma(xend,yend,bildint,"filtered image",true);;
		}

		// nearest palette color that also occurs in the 3x3 neighbourhood of the original pixel
		for (int j = 0; j < yend; j++) {
			if (verb && j % 100 == 0) System.out.println("column " + j + "...");
			for (int i = 0; i < xend; i++) {
				int cr = (new Color(bildint[i+j*xend])).getRed();
				int cg = (new Color(bildint[i+j*xend])).getGreen();
				int cb = (new Color(bildint[i+j*xend])).getBlue();
				// mx starts at 256, so a palette colour is taken only if it is closer than any
				// colour accepted so far. If no colour passes, the pixel keeps mxc = 0.
				int mxc = 0; int mx = 256;
				for (int k = 0; k < pal.length; k++) {
					// Euclidean RGB distance, rounded. For example (10,60,5) against dark green
					// (0,64,0) gives sqrt(141) = 11.87, which rounds to 12.
					int ab = (int) Math.round(Math.sqrt(Math.pow(cr-pal[k][0],2)+Math.pow(cg-pal[k][1],2)+Math.pow(cb-pal[k][2],2)));
					if (ab < mx) {
						// cc carries the opaque alpha from getRGB, so it equals only source pixels
						// stored with that same alpha byte.
						int cc = (new Color(pal[k][0],pal[k][1],pal[k][2])).getRGB();
						boolean found = false;
						for (int uj = -1; uj <= 1; uj++) {
							for (int ui = -1; ui <= 1; ui++) {
								// The 3x3 neighbourhood is taken around the source pixel that this
								// output pixel was copied from. Indices are clamped, so at the
								// image edges the border pixels are checked again.
								int uii = i/fkt+ui;
								if (uii < 0) uii = 0;
								if (uii > xlen-1) uii = xlen-1;

								int ujj = j/fkt+uj;
								if (ujj < 0) ujj = 0;
								if (ujj > ylen-1) ujj = ylen-1;
								if (ppn[uii+ujj*xlen] == cc) {
									found = true;
								}
							}
						}
						if (found) {
							mxc = cc; mx = ab;
						}
					}
				}
				// ret held the block copy, which is no longer needed after the blur, so it is
				// reused for the final palette colours.
				ret[i+j*xend] = mxc;
			}
		}

		return ret;
	}
}
