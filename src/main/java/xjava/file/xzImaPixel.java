/*
 * Reads one image file, or a folder holding a volume, and prints reports chosen by command-line
 * flags. It can print pixel values at given coordinates, list unique values with their share of
 * all voxels, compare against a second image or volume, report min/max and the box around non-zero
 * data, and print dimensions. main reads the options, turns the flat -p list into 2D or 3D points,
 * optionally lets the user move the points in an editor through getPoint, loads the data and runs
 * each enabled report. Data is held as slices, each a flat row-major array, so (x, y, z) is at
 * [z][x + y*mx]. getPoint waits by polling the editPnts field until the window's close handler
 * clears it.
 */
package xjava.file;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import xjava.display.xImaEditor;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xConvertBase;
import xjava.utilities.xSort;
import xjava.utilities.xUnique;

/** 
 * This program reads an image or a volume and plots the image value at a specified 
 * coordinate (x, y [, z]).
 * 
 */
public class xzImaPixel {
	
	/**
     * Flag stating whether the points can be edited with a mouse or not.
     */
	public boolean editPnts = true;
	
	/**
     * Pixel point(s) (x,y) in 2D image plane (e.g. input starting point(s) for region 
     * growing segmentation, etc.) in the format (ixy2[0][..], ixy2[1][..]).
     */
	public int[][] ixy2 = null;
	
	/**
     * Image Editor.
     */
    public xImaEditor editor = null;
	
	/**
	 * Main method.
	 * @param argv command line parameters.
	 */
	public static void main(String[] argv){
		// These defaults also appear in the help text built below; the boolean options are
		// toggles, so giving a flag flips its default instead of setting it to true.
		String imagePath = null;
		String imagePath2 = null;
		int[] coords = null;
		int[][] points = null;
		boolean editPoints = false;
		boolean findUnique = false;
		boolean sortByPercent = false;
		// Used only when positive; integer images round it, so the default 1e-7 becomes 0 there
		// while still selecting the distance variant of getUniqueAnz.
		double minDistance = 1e-7;
		boolean findMinMax = false;
		boolean printInfo = false;
	
		// default parameters if nothing is specified
	    if (argv.length == 0)
	    	argv = new String[] {"-u"};
		   
	    // get command line parameters
		Object[] paras = xArgs.getArgs(argv, "xjava.file.xzImaPixel", 
		"This program reads an image or a volume and plots the image value at a " +
		"specified coordinate (x, y [, z]).",
			new xArgs().
			put("-f  <imagePath>", 's', 
			"Path to images.  " +			
			"(Default: " +imagePath +")").
			put("-j  <imagePath>", 's', 
			"Path to second image for comparison with first image.  " +			
			"(Default: " +imagePath2 +")").
			put("-p  <x y [z] [...]>", 'i', 
			"Coordinates in x, y, z.  " +
			"(Default: " +coords +")", 0).
			put("-e  ", 'b', 
			"Edit points?  " +
			"(Default: " +editPoints +")").
			put("-v  ", 'b', 
			"Find all available unique image values?  " +
			"(Default: " +findUnique +")").
			put("-s  ", 'b', 
			"Sort unique image values by percentage instead of by value?  " +
			"(Default: " +sortByPercent +")").
			put("-r  ", 'd', 
		    "Minimal distance between two unique values (applied if > 0 only).  " +
		    "(Default: " +minDistance +")").
			put("-m  ", 'b', 
		    "Find minimum and maximum values, also find border around data, " +
		    "i.e. values that are non-zero?  " +
			"(Default: " +findMinMax +")").
			put("-b  ", 'b',
			"Print image information?  " +
			"(Default: " +printInfo +")")
			);

		// fetch command line parameters
		int npar = 0;
		// string parameters
		if (paras[npar++] != null) imagePath = ((String)paras[npar-1]).replace('\\', '/');
		// string parameters
		if (paras[npar++] != null) imagePath2 = ((String)paras[npar-1]).replace('\\', '/');
		// int parameters
		if (paras[npar++] != null) coords = (int [])paras[npar-1];
		// The flat -p list is grouped by whether the first path is a regular file: a file gives
		// (x, y) pairs, anything else gives (x, y, z) triples. Integer division drops a trailing
		// incomplete group, e.g. seven values for a file give three pairs and the seventh is
		// ignored.
		if (coords != null) {
			if (new File(imagePath).isFile()) {
			    points = new int[coords.length/2][2];
			    for (int k=0; k<points.length; k++) {
			    	points[k][0] = coords[2*k+0];
			    	points[k][1] = coords[2*k+1];
			    }
			}
			else {
				points = new int[coords.length/3][3];
			    for (int k=0; k<points.length; k++) {
			    	points[k][0] = coords[3*k+0]; 
			    	points[k][1] = coords[3*k+1];
			    	points[k][2] = coords[3*k+2];
			    }
			}
		}
		// boolean parameters
		if (paras[npar++] != null) editPoints = !editPoints;
		// Each slot of paras is read in the order the options were put into xArgs, and npar
		// advances on every read even when the option is absent, so reordering either side shifts
		// every later option.
		if (paras[npar++] != null) findUnique = !findUnique;
		if (paras[npar++] != null) sortByPercent = !sortByPercent;
		// -r is the only value option in this group; it replaces the default instead of toggling
		// it.
		if (paras[npar++] != null) minDistance = (Double)paras[npar-1];
		if (paras[npar++] != null) findMinMax = !findMinMax;
		if (paras[npar++] != null) printInfo = !printInfo;
		
		// point editing with a mouse
		xzImaPixel zia = new xzImaPixel();
		// Editing works on 2D points only; for a volume, points keeps three columns, taking z from
		// the point with the same index entered with -p, or slice 0 otherwise.
		if (editPoints) {
			// ixy2 stores all x in row 0 and all y in row 1, the transpose of points, so points
			// from -p are copied into that layout first; without -p it stays null and the editor
			// starts with no points.
			if (points != null) {
				zia.ixy2 = new int[2][points.length];
			    for (int k=0; k<points.length; k++) {
			    	zia.ixy2[0][k] = points[k][0];
			    	zia.ixy2[1][k] = points[k][1];
			    }
			}
			// Blocks until the editor window is closed; the edited points are left in zia.ixy2,
			// which is read below.
			zia.getPoint(imagePath, zia.ixy2);
			int[][] givenPoints = points;
			// The point count now follows the edited set; e.g. two points given for a volume and
			// four after editing keeps z for points 0 and 1 only.
			points = new int[zia.ixy2[0].length][new File(imagePath).isFile() ? 2 : 3];
			for (int k=0; k<points.length; k++) {
		    	points[k][0] = zia.ixy2[0][k];
		    	points[k][1] = zia.ixy2[1][k];
		    	if (points[k].length > 2 && givenPoints != null && k < givenPoints.length)
		    		points[k][2] = givenPoints[k][2];
		    }
		}
			
		// read image or volume
		int[][]  img = null;
		// Exactly one of img and fimg is filled, depending on whether the reader returns int or
		// float data; the reports below test which is non-null to choose their branch.
		float[][] fimg = null;
		int mx, my, mz;
		int numBits, numBands;
		if (new File(imagePath).isFile()) {
			System.out.println("file name "+imagePath);
		    // res holds the pixels, then {width, height}, then {bits, bands}; a single image is
		    // wrapped as a one-slice volume so the same [slice][x + y*mx] indexing serves both
		    // cases.
		    Object[] res = xImageVolIO.readImaX(imagePath);
			if (res[0] instanceof int[]) {
			    img = new int[1][];
			    img[0] = (int[])res[0];		
			}
			else if (res[0] instanceof float[]) {
			    fimg = new float[1][];
			    fimg[0] = (float[])res[0];		
			}
			mx = ((int[])res[1])[0];
			my = ((int[])res[1])[1];
			mz = 1;
			numBits = ((int[])res[2])[0];
			numBands = ((int[])res[2])[1];
			if (res[0] instanceof int[])
				System.out.println("single int image "+mx+" x "+my);
			else if (res[0] instanceof float[])			 
				System.out.println("single float image "+mx+" x "+my);
		}
		else {
			System.out.println("folder name "+imagePath);
		    // The volume reader returns one flat array per slice, and its dimension array carries
		    // the slice count mz as a third entry.
		    Object[] res = xImageVolIO.nreadVolX(imagePath);
		    if (res[0] instanceof int[][])
		      img = (int[][])res[0];
		    else if (res[0] instanceof float[][])
		      fimg = (float[][])res[0];
			
		    mx = ((int[])res[1])[0];
			my = ((int[])res[1])[1];
			mz = ((int[])res[1])[2];
			numBits = ((int[])res[2])[0];
			numBands = ((int[])res[2])[1];
			if (res[0] instanceof int[][])
				System.out.println("image volume int "+mx+" x "+my+" x "+mz);
			else if (res[0] instanceof float[][])
				System.out.println("image volume float "+mx+" x "+my+" x "+mz);
		}
		// Denominator for the percentages in the unique-value report; e.g. 256 x 256 x 10 gives
		// 655360.
		int total = mx*my*mz;

		// read image 2
		int[][]  img2 = null;
		float[][] fimg2 = null;
		int mx2, my2, mz2;
		// The second data set is read the same way; the comparisons below index it with the first
		// data set's slices and lengths, so both must share that layout.
		if (imagePath2 != null) {
		if (new File(imagePath2).isFile()) {
			System.out.println("2nd file name "+imagePath2);
		    Object[] res = xImageVolIO.readImaX(imagePath2);
			if (res[0] instanceof int[]) {
			    img2 = new int[1][];
			    img2[0] = (int[])res[0];		
			}
			else if (res[0] instanceof float[]) {
			    fimg2 = new float[1][];
			    fimg2[0] = (float[])res[0];		
			}
			mx2 = ((int[])res[1])[0];
			my2 = ((int[])res[1])[1];
			mz2 = 1;
			int numBits2 = ((int[])res[2])[0];
			int numBands2 = ((int[])res[2])[1];
			if (res[0] instanceof int[])
				System.out.println("single int image "+mx2+" x "+my2);
			else if (res[0] instanceof float[])			 
				System.out.println("single float image "+mx2+" x "+my2);
		}
		else {
			System.out.println("2nd folder name "+imagePath2);
		    Object[] res = xImageVolIO.nreadVolX(imagePath2);
		    if (res[0] instanceof int[][])
		      img2 = (int[][])res[0];
		    else if (res[0] instanceof float[][])
		      fimg2 = (float[][])res[0];
			
		    mx2 = ((int[])res[1])[0];
			my2 = ((int[])res[1])[1];
			mz2 = ((int[])res[1])[2];
			int numBits2 = ((int[])res[2])[0];
			int numBands2 = ((int[])res[2])[1];
			if (res[0] instanceof int[][])
				System.out.println("image volume int "+mx2+" x "+my2+" x "+mz2);
			else if (res[0] instanceof float[][])
				System.out.println("image volume float "+mx2+" x "+my2+" x "+mz2);
		}
		}
	
		// print the image values at the given points
		if (points != null) {
			// For a single image only x and y of each point are used.
			for (int p=0; p<points.length; p++) {
				// RGB image (numBands = 3)
				if (numBands == 3) {
					// A volume with a single slice also takes this path and reads slice 0.
					if (mz <= 1) {
						int value = img[0][points[p][0]+points[p][1]*mx];
						Color color = new Color(value);
						int red = color.getRed();
						int green = color.getGreen();
						int blue = color.getBlue();
						System.out.println("value at "+"("+points[p][0]+", "+points[p][1]+"): "
							+value+", RGB: "+red+", "+green+", "+blue+", "+"("+value+")");
					}
					else {
						int value = img[points[p][2]][points[p][0]+points[p][1]*mx];
						Color color = new Color(value);
						int red = color.getRed();
						int green = color.getGreen();
						int blue = color.getBlue();
						System.out.println("value at "
							+"("+points[p][0]+", "+points[p][1]+", "+points[p][2]+"): "
							+value+", RGB: "+red+", "+green+", "+blue+", "+"("+value+")");
					}
				}
				else {
					// Other band counts print the raw value, int or float depending on the data
					// that was loaded.
					if (img != null) {
						if (mz <= 1) {
							int value = img[0][points[p][0]+points[p][1]*mx];
							System.out.println("value at "
								+"("+points[p][0]+", "+points[p][1]+"): "+value);
						}
						else {
							int value = img[points[p][2]][points[p][0]+points[p][1]*mx];
							System.out.println("value at "
								+"("+points[p][0]+", "+points[p][1]+", "+points[p][2]+"): "
								+value);
						}	
					}
					else if (fimg != null) {
						if (mz <= 1) {
							float value = fimg[0][points[p][0]+points[p][1]*mx];
							System.out.println("value at "
								+"("+points[p][0]+", "+points[p][1]+"): "+value);
						}
						else {
							float value = fimg[points[p][2]][points[p][0]+points[p][1]*mx];
							System.out.println("value at "
								+"("+points[p][0]+", "+points[p][1]+", "+points[p][2]+"): "
								+value);
						}
						
					}
				}
			}
		}

		// find all values in the image
		if (findUnique) {
			// check corresponding images
			if (img2 != null) {
				// Counts voxels that differ between the two int data sets; e.g. 655 mismatches in
				// 655360 voxels prints about 0.0999%.
				int nok = 0;
				for (int k=0; k<img.length; k++) {
					for (int i=0; i<img[k].length; i++) {
						if (img[k][i] != img2[k][i]) nok++;
					}
				}
				double pct = 100.0*nok/total;
				if (nok != 0)
				    xFormat.printf("wrong total:%9f%%\n", (new xParam().put(pct)));
				else xFormat.printf("everything matches correctly\n");
			}
			if (img != null) {
				Object[] res;
				// Returns the distinct values and their counts as parallel arrays, vals and anz.
				if (minDistance > 0)
				    res = xUnique.getUniqueAnz(img, (int)Math.round(minDistance));
				else
				    res = xUnique.getUniqueAnz(img);
				int[]vals = (int[])res[0];
				int[]anz = (int[])res[1];
				// sort by percent
				if (sortByPercent) {
					int[] valsNew = new int[vals.length];
					int[] anzNew = new int[anz.length];
					int[] indx = xSort.sort(anz);
					for (int i=0; i<indx.length; i++) {
						valsNew[i] = vals[indx[i]];
						anzNew[i] = anz[indx[i]];
					}
					vals = valsNew;
					anz = anzNew;
				}
				System.out.println("unique image values:");
				for (int k=0; k<vals.length; k++) {	
					if (numBands == 3) {
						int value = vals[k];
						Color color = new Color(value);
						int red = color.getRed();
						int green = color.getGreen();
						int blue = color.getBlue();
						double pct = 100.0*anz[k]/total;
						// Adding 2^24 turns a packed colour with full alpha into its 24-bit RGB,
						// e.g. 0xFF808080 (-8355712) becomes 8421504 = 0x808080; a value already
						// without alpha gains a seventh hex digit, which the last-six cut removes.
						String str = ""+(value + (int)Math.pow(2.,24.));
						String strHex = "000000"+xConvertBase.xConvertBaseN(str, 10, 16);
						// Zero padding then keeping the last six digits makes e.g. 0xFF becomes
						// 0000FF.
						strHex = strHex.substring(strHex.length()-6);
						xFormat.printf("value:%10d 0x%s, RGB:%4d,%4d,%4d (%9f%%)\n", 
								(new xParam().put(value).put(strHex).put(red).put(green).put(blue).put(pct)));
						if (img2 != null) {
							// nErrMinus counts voxels holding the value in the first data set but
							// not the second, nErrPlus the reverse, and nok is their sum.
							// Percentages are relative to this value's count anz[k], so they can
							// exceed 100%; e.g. 100 voxels with 10 missing and 30 extra prints
							// wrong 40%, too much 30%, too few 10%.
							int nok = 0;
							int nErrPlus = 0;
							int nErrMinus = 0;
							for (int j=0; j<img.length; j++) {
								for (int i=0; i<img[j].length; i++) {
									if (img[j][i]==value && img2[j][i]!=value) {
										nErrMinus++; // computed images too small
										nok++;
									}
									if (img[j][i]!=value && img2[j][i]==value) {
										nErrPlus++; // computed images too big
										nok++;
									}
								}
							}
							double pctWrong = 100.0*nok/anz[k]; 
							double pctPlus = 100.0*nErrPlus/anz[k]; 
							double pctMinus = 100.0*nErrMinus/anz[k]; 
							if (nok==0 && nErrPlus==0 && nErrMinus==0)
								xFormat.printf("                  everything matches correctly\n");
							else
								xFormat.printf("                  wrong:%9f%%, too much:%9f%%, too few:%9f%%\n", 
									 (new xParam().put(pctWrong).put(pctPlus).put(pctMinus)));
						}
					}		
					else {
						// Same report as the RGB branch without the colour breakdown.
						int value = vals[k];
						double pct = 100.0*anz[k]/total;
						xFormat.printf("value:%10d (%9f%%)\n", (new xParam().put(value).put(pct)));
						if (img2 != null) {
							int nok = 0;
							int nErrPlus = 0;
							int nErrMinus = 0;
							for (int j=0; j<img.length; j++) {
								for (int i=0; i<img[j].length; i++) {
									if (img[j][i]==value && img2[j][i]!=value) {
										nErrMinus++; // computed images too small
										nok++;
									}
									if (img[j][i]!=value && img2[j][i]==value) {
										nErrPlus++; // computed images too big
										nok++;
									}
								}
							}
							double pctWrong = 100.0*nok/anz[k]; 
							double pctPlus = 100.0*nErrPlus/anz[k]; 
							double pctMinus = 100.0*nErrMinus/anz[k]; 
							if (nok==0 && nErrPlus==0 && nErrMinus==0)
								xFormat.printf("                  everything matches correctly\n");
							else
								xFormat.printf("                  wrong:%9f%%, too much:%9f%%, too few:%9f%%\n", 
									 (new xParam().put(pctWrong).put(pctPlus).put(pctMinus)));
						}
					}
				}		
			}
			else if (fimg != null) {
				// Mirrors the int branch, passing minDistance as a float without rounding.
				Object[] res;
				if (minDistance > 0)
				    res = xUnique.getUniqueAnz(fimg, (float)minDistance);
				else
				    res = xUnique.getUniqueAnz(fimg);
				float[] vals = (float[])res[0];
				int[] anz = (int[])res[1];
				// sort by percent
				if (sortByPercent) {
					float[] valsNew = new float[vals.length];
					int[] anzNew = new int[anz.length];
					int[] indx = xSort.sort(anz);
					for (int i=0; i<indx.length; i++) {
						valsNew[i] = vals[indx[i]];
						anzNew[i] = anz[indx[i]];
					}
					vals = valsNew;
					anz = anzNew;
				}
				System.out.println("unique image values:");
				for (int k=0; k<vals.length; k++) {	
					// The comparison below uses exact float equality, so only identical values
					// count as a match.
					float value = vals[k];
					double pct = 100.0*anz[k]/total;
					xFormat.printf("value:%10d (%9f%%)\n", (new xParam().put(value).put(pct)));
					if (fimg2 != null) {
						int nok = 0;
						int nErrPlus = 0;
						int nErrMinus = 0;
						for (int j=0; j<fimg.length; j++) {
							for (int i=0; i<fimg[j].length; i++) {
								if (fimg[j][i]==value && fimg2[j][i]!=value) {
									nErrMinus++; // computed images too small
									nok++;
								}
								if (fimg[j][i]!=value && fimg2[j][i]==value) {
									nErrPlus++; // computed images too big
									nok++;
								}
							}
						}
						double pctWrong = 100.0*nok/anz[k]; 
						double pctPlus = 100.0*nErrPlus/anz[k]; 
						double pctMinus = 100.0*nErrMinus/anz[k]; 
						if (nok==0 && nErrPlus==0 && nErrMinus==0)
							xFormat.printf("                  everything matches correctly\n");
						else
							xFormat.printf("                  wrong:%9f%%, too much:%9f%%, too few:%9f%%\n", 
								 (new xParam().put(pctWrong).put(pctPlus).put(pctMinus)));
					}
				}		
			}
			System.out.println();
		}
		
		// find min and max value and check borderline
		if (findMinMax) {
			if (img != null) {
				// Starting from the opposite extremes means the first voxel replaces both.
				int minVal = Integer.MAX_VALUE;
				int maxVal = Integer.MIN_VALUE;
				for (int k=0; k<img.length; k++) {
					for (int i=0; i<img[k].length; i++) {
						if (img[k][i] < minVal) minVal = img[k][i]; 
						if (img[k][i] > maxVal) maxVal = img[k][i]; 
					}
				}
				System.out.println("min val: "+minVal+", max val: "+maxVal);
	
		        // The box starts inverted (start at the far edge, end at 0) and is widened around
		        // each voxel that is strictly positive, so negative values count as background;
		        // with no such voxel it prints ax = mx-1, ex = 0.
		        int ax = mx-1;	int ex = 0; int ay = my-1; int ey = 0; int az = mz-1;	int ez = 0;
		        for (int k=0; k<mz; k++) {
					for (int j=0; j<my; j++) {
						for (int i=0; i<mx; i++) {
							if (img[k][i+j*mx]  > 0) {
								if (i < ax) ax=i;
		        				if (i > ex) ex=i;
		        				if (j < ay) ay=j;
		        				if (j > ey) ey=j;
		        				if (k < az) az=k;
		        				if (k > ez) ez=k;
							}
						}
					}
				}			
				System.out.println("border (image <= 0) at:" );
				System.out.println("ax - ex: "+ax+" - "+ex );
				System.out.println("ay - ey: "+ay+" - "+ey );
				System.out.println("az - ez: "+az+" - "+ez );
				
			}
			else if (fimg != null) {
				float minVal = Float.MAX_VALUE;
				// -Float.MAX_VALUE, because Float.MIN_VALUE is the smallest positive float, not
				// the most negative.
				float maxVal = -Float.MAX_VALUE;
				for (int k=0; k<fimg.length; k++) {
					for (int i=0; i<fimg[k].length; i++) {
						if (fimg[k][i] < minVal) minVal = fimg[k][i]; 
						if (fimg[k][i] > maxVal) maxVal = fimg[k][i]; 
					}
				}
				System.out.println("min val: "+minVal+", max val: "+maxVal);
	
		        int ax = mx-1;	int ex = 0; 
		        int ay = my-1; int ey = 0; 
		        int az = mz-1;	int ez = 0;
		        for (int k=0; k<mz; k++) {
					for (int j=0; j<my; j++) {
						for (int i=0; i<mx; i++) {
							// Here any non-zero value, negative included, counts as data, unlike
							// the int branch.
							if (fimg[k][i+j*mx]  != 0) {
								if (i < ax) ax=i;
		        				if (i > ex) ex=i;
		        				if (j < ay) ay=j;
		        				if (j > ey) ey=j;
		        				if (k < az) az=k;
		        				if (k > ez) ez=k;
							}
						}
					}
				}			
				System.out.println("border (image == 0) at:" );
				System.out.println("ax - ex: "+ax+" - "+ex );
				System.out.println("ay - ey: "+ay+" - "+ey );
				System.out.println("az - ez: "+az+" - "+ez );
			}
		}
		
		// print image information
		if (printInfo) {
			// Dimensions, bit depth and band count come from the first data set only.
			System.out.println("mx: "+mx+", my: "+my+", mz: "+mz);
			System.out.println("numBits: "+numBits+", numBands: "+numBands);
		}
	} // end of main
	
	/**
	 * <!-- getPoint -->
	 * Lets the user edit pixel point(s) (x,y) in the 2D image plane with the mouse
	 * (e.g. input starting point(s) for region growing segmentation, etc.) and
	 * waits until the editor window is closed.
	 * @param imagePath path to the image shown in the editor.
	 * @param ixy2 initial pixel point(s) in the format (ixy2[0][..], ixy2[1][..]), or null.
	 * @return the edited pixel point(s) in the same format.
	 */
	public int[][] getPoint(String imagePath, int[][] ixy2) {
		// The field is shared with the close handler below, which overwrites it with the edited
		// points before it is returned.
		this.ixy2 = ixy2;
	    System.out.println();
	    System.out.println("------------------------------------------------------------------------------------------------");
		System.out.println("Edit starting point(s):");
		System.out.println("=======================");
		System.out.println("Set starting point(s) by clicking left mouse button.");
		System.out.println();
		// A new editor is opened on every call; the given points are only set when they are not
		// null.
		editor = new xImaEditor(imagePath);
		editor.getViewer().setTitle("Starting points for region growing");
	    Color[] colors =  new Color[] {Color.RED};
	    editor.setPointCols(colors);
	    if (this.ixy2 != null) this.editor.setPnt(this.ixy2);
        // windowClosing runs on the AWT event thread: it copies the edited points, disposes the
        // window and clears editPnts, which ends the wait loop below.
        this.editor.getViewer().addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                xzImaPixel.this.ixy2 = editor.getPnt();
                editor.getViewer().dispose();
                editPnts = false;
            }
        });
        // Polls once per second, so the method returns up to about a second after the window
        // closes; an interrupt is turned into an AssertionError.
        while (this.editPnts) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                throw new AssertionError(ie);
            }
        }
        System.out.println("Edit starting point(s) done.");
        System.out.println("------------------------------------------------------------------------------------------------");
        System.out.println();
	    // Resetting the flag lets a later call on the same object wait again.
	    editPnts = true;
		return this.ixy2;
	}
	
}
