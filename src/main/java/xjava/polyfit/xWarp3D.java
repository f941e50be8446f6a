package xjava.polyfit;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;

/**
 * read image volume and warp it along the z-direction according to a translation vector in x-y-plane.
 */
public class xWarp3D {
	public static PrintStream ps = System.out;

	public static void main(String[] args) {
	// default values
	    String inpPath = null;
	    String outPath = null;
	    String    preamb = "x";
	    String    mode = null;
	    double[]  vec = new double[] { Math.PI, Math.E };
	    int       crsiz = 1;
	    char      bgmode = 'v';
	    boolean   log = true;
	    boolean   disp = false;

	// get command line args and print help message
		if (args.length == 0) args = new String[] { "-u" };
	    Object[] pars = xArgs.getArgs(args, "xjava.polyfit.xWarp3D",
	        "Read image volume and warp it along the z-direction according to a translation vector.",
	        new xArgs()
	        .put("-i <inpath>", 's', "Image file 1 (or folder).  (Default: '"+inpPath+"')")
	        .put("-o  <outpath>", 's', "Output image name.  (Default: '"+outPath+"')")
	        .put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '"+preamb+"')")
	        .put("-t  <tx ty>", 'd', "Translation (tx, ty) for warping from first to last slice.  (Default: '"+Arrays.toString(vec)+"')", 0)
	        .put("-c  <doCrop>", 'i', "Crop images to common region (0: crop to common regions, 1: keep original volume size, 2: enlarge volume such that all image data will be kept).  (Default: '"+crsiz+"')")
	        .put("-b <mode>", 's', "Mode for background value calculation: '0' for zero, 'b' for mean value of border, 'v' for mean value of volume.  (Default: '"+bgmode+"')")
	        .put("-l", 'b', "Log additional information?  (Default: '"+log+"')")
	        .put("-d  <doDisp>", 's', "Display images (o: original, t: translated, d: difference)?  (Default: '"+disp+"')"));
		// Options are read back in the order they were put above, so k must advance once per
		// option even when the option is absent.
		int k = 0;
		if (pars[k++] != null) inpPath = ((String)pars[k-1]).replace('\\', '/');
		if (pars[k++] != null) outPath = ((String)pars[k-1]).replace('\\', '/');
		if (pars[k++] != null) preamb = (String)pars[k-1];
		if (pars[k++] != null) vec = (double[])pars[k-1];
		if (pars[k++] != null) crsiz = (Integer)pars[k-1];
		if (pars[k++] != null) bgmode = ((String)pars[k-1]).charAt(0);
		// Flag options carry no value; their presence toggles the default, so passing -l turns
		// logging off.
		if (pars[k++] != null) log = !log;
		if (pars[k++] != null) disp = !disp;
	    String call = "java xjava.polyfit.xWarp3D";
		for (int i=0; i<args.length; i++) call += " "+args[i];
		ps.println("Call: "+call);

	// read image volume
		if (log) ps.println("read image volume");
		int[][]   ivol = null;
		float[][] fvol = null;
		Object[] ret = xImageVolIO.nreadVolX(inpPath);
		// An unreadable input ends the run without writing anything.
		if (ret[0] == null) return;
		int mx = ((int[])ret[1])[0];
		int my = ((int[])ret[1])[1];
		int mz = ((int[])ret[1])[2];
		int mn = mx * my;
		int numBits  = ((int[])ret[2])[0];
		int numBands = ((int[])ret[2])[1];
		// Multi-band int volumes are kept only in ivol and fvol stays null, so they are warped
		// band-wise in the RGB branch below (only when the volume size is kept, -c 1).
		if (ret[0] instanceof int[][]) {
			if (numBands == 1) {
				ivol = (int[][])ret[0];
				// convert int[][] image volume to float[][]
				fvol = new float[mz][mn];
				for (int z=0; z<mz; z++) {
					for (int c=0; c<mn; c++) fvol[z][c] = (float)ivol[z][c];
				}
			} else {
				ivol = (int[][])ret[0];
			}
		} else if (ret[0] instanceof float[][]) {
			fvol = (float[][])ret[0];
		}
		if (log) { ps.println("mx, my, mz: "+mx+", "+my+", "+mz); ps.println("numBits, numBands: "+numBits+", "+numBands); }
		int[][]   ovol = null;
		float[][] ofvol = null;
		int mx2 = mx, my2 = my;

	// distort image volume
		if (fvol != null) {
			if (log) ps.println("warp stack of images");
		// set additional parameters for polynomial fitting
			int     deg   = 3;
			int     ngrid = 1;
			boolean m2m   = true;
		// calculate mean values for background to fill areas where we extrapolate the data
			float meanVal = 0f;
			// Border mode sums the top and bottom rows plus the left and right columns of every
			// slice and counts each summed value as one sample.
			if (bgmode == 'b') {
				int z, c;
				int num = 0;
				for (z=0; z<mz; z++) {
					for (c=0; c<mx; c++) {
						meanVal += fvol[z][   c   ];
						meanVal += fvol[z][   c+(my-1)*mx];
						num += 2;
					}
					for (c=0; c<my; c++) {
						meanVal += fvol[z][ c*mx       ];
						meanVal += fvol[z][ mx-1+c*mx  ];
						num += 2;
					}
				}
				meanVal /= (float)num;
			} else if (bgmode == 'v') {
				int z, c;
				int num = 0;
				for (z=0; z<mz; z++) {
					for (c=0; c<mx*my; c++) {
						meanVal += fvol[z][   c   ];
						num++;
					}
				}
				meanVal /= (float)num;
			}
			xPolyfit2Df pfit2D = new xPolyfit2Df(deg, ngrid, m2m);
		// translate data, extrapolate to empty regions
			int    z;
			double tx, ty;
			if (crsiz == 0) {
				// Cropping shrinks each axis by the full translation rounded up, e.g. tx 3.14
				// gives mx2 = mx - 4.
				mx2 -= (int)Math.abs(Math.ceil (vec[0]));
				my2 -= (int)Math.abs(Math.ceil (vec[1]));
				ofvol = new float[mz][mx2*my2];
				for (z=0; z<mz; z++) {
				// set background value
					Arrays.fill(ofvol[z], meanVal);
				// translate
					tx = ((double)z - (double)mz/2) / (double)mz * vec[0];
					ty = ((double)z - (double)mz/2) / (double)mz * vec[1];
					float[] tfvol = xTransformFuncF.translate(mx, my, fvol[z], tx, ty, new float[] { meanVal }, pfit2D);
				// copy volume into array
					for (int y=0; y<my2; y++) {
						for (int x=0; x<mx2; x++) {
							// The crop window starts at |floor(vec/2)| in the translated slice,
							// e.g. 1 for tx 3.14, so the common region is taken from its middle.
							int xt = x +(int)Math.abs(Math.floor (vec[0]/2)) + ( y+(int)Math.abs(Math.floor (vec[1]/2))) * (mx    );
							int xo = x                                        + (          y                             ) * (mx2   );
							ofvol[z][xo] = tfvol[xt];
						}
					}
				}
			} else if (crsiz == 1) {
				ofvol = new float[mz][mn];
				for (z=0; z<mz; z++) {
				// set background value
					Arrays.fill(ofvol[z], meanVal);
				// translate
					tx = ((double)z - (double)mz/2) / (double)mz * vec[0];
					ty = ((double)z - (double)mz/2) / (double)mz * vec[1];
					// translate is assumed to return an mx*my slice; this reference replaces the
					// background-filled array.
					ofvol[z] = xTransformFuncF.translate(mx, my, fvol[z], tx, ty, new float[] { meanVal }, pfit2D);
				}
			} else if (crsiz == 2) {
				// Enlarging adds |floor(vec)| per axis, e.g. 3 for tx 3.14, so every shifted slice
				// fits.
				mx2 += (int)Math.abs(Math.floor(vec[0]));
				my2 += (int)Math.abs(Math.floor(vec[1]));
				ofvol = new float[mz][mx2*my2];
				for (z=0; z<mz; z++) {
				// set background value
					Arrays.fill(ofvol[z], meanVal);
				// translate
					tx = ((double)z + (double)mz/2) / (double)mz * vec[0] - vec[0];
					ty = ((double)z + (double)mz/2) / (double)mz * vec[1] - vec[1];
					float[] tfvol = new float[mx2*my2];
				// copy volume into array
					for (int y=0; y<my; y++) {
						for (int x=0; x<mx; x++) {
							int xo = x                                        + (           y                              ) * (mx    );
							int xt = x +(int)Math.abs(Math.floor (vec[0]/2)) + ( y+(int)Math.abs(Math.floor (vec[1]/2))) * (mx2  );
							// The original slice is placed at offset |floor(vec/2)| inside the
							// larger frame before translating.
							tfvol[xt]  = fvol[z][xo];
						}
					}
					ofvol[z] = xTransformFuncF.translate(mx2, my2, tfvol, tx, ty, new float[] { meanVal }, pfit2D);
				}
			 }
		} else if (ivol != null && crsiz == 1) {
			if (log) ps.println("warp stack of RGB images");
			xPolyfit2Df pfit2D = new xPolyfit2Df(3, 1, true);
		// background: black for '0', mean of the volume for 'v', else mean of each slice border
			int[] fill = null;
			if (bgmode == '0') fill = new int[] { 0 };
			else if (bgmode == 'v') {
				long r = 0, g = 0, b = 0, num = (long)mz * mn;
				for (int z=0; z<mz; z++) {
					for (int c=0; c<mn; c++) { r += (ivol[z][c] >> 16) & 255; g += (ivol[z][c] >> 8) & 255; b += ivol[z][c] & 255; }
				}
				fill = new int[] { (int)(r / num) << 16 | (int)(g / num) << 8 | (int)(b / num) };
			}
		// translate each slice band-wise, keeping the volume size
			ovol = new int[mz][];
			for (int z=0; z<mz; z++) {
				double tx = ((double)z - (double)mz/2) / (double)mz * vec[0];
				double ty = ((double)z - (double)mz/2) / (double)mz * vec[1];
				ovol[z] = xTransformFuncF.translateRGB(mx, my, ivol[z], tx, ty, fill, pfit2D);
			}
		} // end if (fvol != null)

	// write adjusted image volume to disk
		if (log) ps.println("write adjusted image");
		if (outPath != null) {
			if (outPath.replace('\\', '/').endsWith("/")) outPath = outPath.substring(0, outPath.length()-1);
			// An existing plain file at outPath blocks writing; only a missing path or a folder is
			// written to.
			if (!(new File(outPath).exists()) || (new File(outPath).isDirectory())) {
				xFile.mkdir(outPath);
				if (log) ps.println("write image volume to "+outPath);
				double[] voxsiz = xImageVolIO.readVoxSiz(inpPath);
                if (ofvol != null) {
					// Output dimensions use mx2 and my2, which match the crop mode chosen above.
					if (numBits == 8 || numBits == 16) xImageVolIO.writeVol(outPath, preamb, false, (numBits==16), ofvol, new int[] { mx2, my2, mz }, voxsiz);
					else if(numBits == 32)             xImageVolIO.writeVol32(outPath, preamb,  ofvol, new int[] { mx2, my2, mz }, voxsiz);
                } else if (ovol != null) {
                    xImageVolIO.writeVolRGB(outPath, preamb,  ovol, new int[] { mx2, my2, mz }, voxsiz);
				}
			}
		}
	} // end main()
} // end class
