package xjava.utilities;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;

import org.codehaus.janino.ClassBodyEvaluator;
import org.codehaus.janino.ExpressionEvaluator;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;

/**
 * This program provides an extended image calculator for 2D or 3D images. Instead 
 * of a few restricted operations, this program allows an unlimited number of 
 * numerical expressions on a set of images or image volumes. Regular java 
 * expressions can be provided as expressions for calculation of the resulting pixel 
 * values from the original pixel valuse. Alternatively, java program snippets can be 
 * specified for assessing and changing the full image variables. The advantage of 
 * this mode is that the pixel values can be optionally combined at arbitrary 
 * positions.<hr>
 * The following arguments are available:<br>
 * <ol>
 * <li> - <b>Operations for the image calculator (java syntax)</b>: this field 
 * specifies the operations to be performed on the image(s). Regular java 
 * expressions must be specified. A variable is assigned for each open image or 
 * image volumes. The valid variable names <tt>i<sub>0</sub>, i<sub>1</sub>,...</tt> 
 * are listed above the field provided for the operations. The variables 
 * <tt>i<sub>0</sub>, i<sub>1</sub>,...</tt> possess "float" format for gray level 
 * images and "int" format for color images. In addition, the voxel position at 
 * <tt>(x, y, z)</tt> is given by integer variables named <tt>x, y, z</tt>.<br>
 * <br>
 * For instance, the operation <ul><tt>(i<sub>0</sub> + i<sub>1</sub>) / 2</tt></ul>
 * yields the mean value of image <tt>i<sub>0</sub></tt> and image 
 * <tt>i<sub>1</sub></tt>. The operation <ul><tt>(i<sub>0</sub>==255)? -16711936 : 
 * ((i<sub>1</sub>==255)? -16776961 : ((i<sub>2</sub>==255)? -16777216 : 
 * -65536))</tt></ul> takes three binary images <tt>i<sub>0</sub>, i<sub>1</sub>, 
 * i<sub>2</sub></tt> and creates a colored mask out of it. The operation 
 * <ul><tt>Math.pow(i<sub>0</sub>, 2.)</tt></ul> yields the power of two of the image 
 * <tt>i<sub>0</sub></tt>. Or the operation <ul><tt>i<sub>0</sub> + x</tt></ul>
 * creates a copy of the image <tt>i<sub>0</sub></tt> overlayed by a ramp.
 * And <ul><tt>x // i<sub>0</sub></tt></ul>
 * creates the ramp only. In this case, instead of a simple command "<tt>x</tt>" 
 * (which would create no image), a comment "<tt>i<sub>0</sub></tt>" is attached 
 * to the command ("<tt>//</tt>" means a comment in java). The reason for why this 
 * is necessary is to provide a clue about the size of the resulting image which now 
 * turns out to be equal to the size of image <tt>i<sub>0</sub></tt>.<br><br>
 * <ul><tt>Math.sqrt(Math.pow(100 - x, 2) + Math.pow(200 - y, 2)) // i<sub>0</sub></tt></ul>
 * creates an image of the same size as <tt>i<sub>0</sub></tt> containing a halo with 
 * the center of (100, 200). Finally, <ul><tt>(Math.sqrt(Math.pow(150 - x, 2) + 
 * Math.pow(200 - y, 2)) < 100)? 255 : 0 // i<sub>0</sub></tt></ul>
 * creates an image of the same size as <tt>i<sub>0</sub></tt> containing a circular 
 * mask around point (100, 200). The comment "<tt>// i<sub>0</sub></tt>" is necessary 
 * for the definition of the image size to the size of <tt>i<sub>0</sub></tt>.<br><br>
 * <ul><tt>(Math.sqrt(Math.pow(mx / 2 - x, 2) + Math.pow(my / 2 - y, 2)) < mx 
 * / 2)? i<sub>3</sub> : 0</tt></ul>
 * takes the content of the image and uses the variables <tt>mx</tt> and <tt>my</tt>
 * holding the image size.<br>
 * <br>
 * Instead of working pixelwise, the full images can also be modified by java program 
 * snippets. Full image mode is assumed as soon as square brackets can be found in the 
 * command lines. In this case in addition to the variable names <tt>i<sub>0</sub>, 
 * i<sub>1</sub>,...</tt>, the image sizes are given by <tt>int[]</tt> variables 
 * <tt>m<sub>0</sub>, m<sub>1</sub>,...</tt> of length 3 containing the number of 
 * voxels of the open images <tt>x, y, z</tt>. As return value, an array of objects 
 * must be provided containing an <tt>int[]</tt> array with the size of the output 
 * image and either a <tt>float[]</tt> (for gray level images) or an <tt>int[]</tt> 
 * (for color images) array containing the output image itself. For instance,
 * <br><br>
 * <tt>float[] out = new float[i<sub>0</sub>.length];</tt><br>
 * <tt>for (int ii = 0; ii < out.length; ii++) <br>
 * &nbsp;&nbsp;&nbsp;out[ii] = (i<sub>0</sub>[ii] + i<sub>1</sub>[ii]) / 2f;</tt><br>
 * <tt>return new Object[] { m<sub>0</sub>, out };</tt><br>
 * <br>
 * performs the same operation as the pixelwise operation 
 * <tt>(i<sub>0</sub> + i<sub>1</sub>) / 2</tt> above.<br>
 * <br>
 * <tt>int offx = (m<sub>3</sub>[0] - m<sub>5</sub>[0]) / 2;</tt><br>
 * <tt>int offy = (m<sub>3</sub>[1] - m<sub>5</sub>[1]) / 2;</tt><br>
 * <tt>float[] out = (float[])i<sub>3</sub>.clone();</tt><br>
 * <tt>for (int jj = 0; jj < m<sub>5</sub>[1]; jj++) <br>
 * &nbsp;&nbsp;&nbsp;for (int ii = 0; ii < m<sub>5</sub>[0]; ii++) <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;out[ii+offx + (jj+offy) * m<sub>3</sub>[0]] = <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;
 * (i<sub>3</sub>[ii+offx + (jj+offy) * m<sub>3</sub>[0]] + <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;
 * i<sub>5</sub>[ii + jj * m<sub>5</sub>[0]]) / 2f;</tt><br>
 * <tt>return new Object[] { m<sub>3</sub>, out };</tt><br>
 * <br>
 * Or takes the smaller image <tt>i<sub>5</sub></tt> and puts it into the center
 * of the larger image <tt>i<sub>3</sub></tt>.<br> <br>
 * Or it is even possible to create your own images: <br>
 * <br>
 * <tt>int mx = 256; </tt><br>
 * <tt>int my = 200; </tt><br>
 * <tt>float[] out = new float[mx * my]; </tt><br>
 * <tt>for (int jj = 0; jj < my; jj++) </tt><br>
 * <tt>&nbsp;&nbsp;&nbsp;for (int ii = 0; ii < mx; ii++) </tt><br>
 * <tt>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;out[ii + jj * mx] = ii; </tt><br>
 * <tt>return new Object[] { new int[] { mx, my }, out }; </tt><br>
 * <br>
 * creates an image containing a ramp, or<br>
 * <br>
 * <tt>int mx = 256; </tt><br>
 * <tt>int my = 200; </tt><br>
 * <tt>float[] out = new float[mx * my]; </tt><br>
 * <tt>for (int jj = 0; jj < my; jj++) </tt><br>
 * <tt>&nbsp;&nbsp;&nbsp;for (int ii = 0; ii < mx; ii++) <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;if (Math.sqrt(Math.pow(ii - mx / 2, 2) + <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Math.pow(jj - my / 2, 2)) < 80) <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;out[ii + jj * mx] = 255; </tt><br>
 * <tt>return new Object[] { new int[] { mx, my }, out }; </tt><br>
 * <br>
 * creates an image containing a circle mask in the center, or<br>
 * <br>
 * <tt>int max = 255; </tt><br>
 * <tt>int mx = 256; </tt><br>
 * <tt>int my = 200; </tt><br>
 * <tt>float[] out = new float[mx * my]; </tt><br>
 * <tt>for (int jj = 0; jj < my; jj++) </tt><br>
 * <tt>&nbsp; &nbsp; &nbsp;for (int ii = 0; ii < mx; ii++) { <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;double px = -2. + (double)ii / 100.; <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;double py = -1. + (double)jj / 100.; <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;double zx = 0.0, zy = 0.0; <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;double zx2 = 0.0, zy2 = 0.0; <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;int value = 0; <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;while (value < max && zx2 + zy2 < 4.0) { <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; zy = 2.0 * zx * zy + py; <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; zx = zx2 - zy2 + px; <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; zx2 = zx * zx; <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; zy2 = zy * zy; <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; value++; <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;} <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;out[ii + jj * mx] = 50f * <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; (float)Math.log(value); <br>
 * &nbsp;&nbsp;&nbsp;} <br>
 * <tt>return new Object[] { new int[] { mx, my }, out }; </tt><br>
 * <br>
 * creates the famous Mandelbrot fractal!</li>
 * <li> - <b>Input image path (more than one is possible)</b>: path to the input image 
 * or volume directory. Use the "List images only" option to see the appropriate 
 * variable name.<br>
 * <br></li>
 * <li> - <b>Path for output image (folder, or file name if multiple image mode is 
 * selected)</b>: path to the output image or output volume directory. For example 
 * "c:/tmp/c.tif" for a 2D image or "c:/tmp1/tmp3" for a 3D image volume.<br>
 * <br></li>
 * <li> - <b>Preamble for the output image name</b>: for 3D data, this preamble is 
 * used for each image of the 3D image volume.<br>
 * <br></li>
 * <li> - <b>Bytes mode of output image:</b>
 * <ul>
 * <li> - <b>0</b>: the output image is treated as byte format</li>
 * <li> - <b>1</b>: the output image is treated as short format</li>
 * <li> - <b>2</b>: the output image is treated as single point float format</li>
 * <li>  - <b>3</b>: the output image is treated as RGB and is packed into 
 * int format automatically.</li>
 * <li>  - <b>4</b>: the output image is treated as RGB and is packed into int format
 * automatically. Instead of treating the RGB values combined for the color value 
 * calculation, the RGB values are independently calculated.</li></ul><br></li>
 * <li> - <b>Operating commands</b>: the operating commands are either the commands
 * itself, or a text file containing the operating commands. Regular
 * java expressions must be specified, or comments starting with "//". For more details 
 * see the descriptions above.<br>
 * <br></li>
 * <li> - <b>Process image data in one single array for each data set ([mx*my*mz] 
 * instead of [mz][mx*my])?</b>: If yes, coding for 3D data might look simpler, however, 
 * the number of voxels are then limited to 2<sup>31</sup>. If the operations code 
 * does contain at least one '[' character but the data is 3D and the code does not 
 * contain any sequence "][", this option is forced.<br>
 * <br></li>
 * <li> - <b>Volumetric mode: treat each directory as a 3D data volume (or just work on 
 * single images)?</b><br>
 * <br></li>
 * <li> - <b>List images only?</b>: This option is useful for checking the variable 
 * names that are attached to the images for constructing the commands.<br>
 * <br></li>
 * <li> - <b>Display images?</b><br>
 * <br></li>
 * <li> - <b>Verbose?</b></li>
 * </ol>
 **/
public class xImageCalculator {
	private String[] inImages = null;
	private String outPath = null,preamble = "x";
	private String[] numbitsBid = new String[] { "byte gray",
								  "short gray",
								  "float gray",
								  "int color",
								  "int color, per channel" };
	private int numbitsOutIndex = 0;
	private String operations = "";
	private boolean oneArray = false, do3D = false;
	private boolean doList = false, doDisp = false, doLog = false;
	private int[][] mxyz = null;
	private int[] typs = null;
	private float[][][] gmas;
	private int[][][] imas;
	private int[] omxyz = null;
	private float[][] ogima = null;
	private int[][] oiima = null;
	static Class intArrayClass;
	static Class floatArrayClass;
	static Class floatArray2DClass;
	static Class intArray2DClass;

	/**
	 * Creates an image calculator instance.
	 * @param inImages   Input image paths.
	 * @param outPath    Path to the output directory or, for 2D images,
	 * path to the output image
	 * @param preamble   Preamble for the output images.
	 * @param numbitsOutIndex   Number of bits/bands how to treat the 
	 * combined output image
	 * (0: byte gray, 1: short gray, 2: float gray, 
	 * 3: int color, 4: int color, per channel)
	 * @param operations Operating commands (input image paths only 
	 * identified by variables "i0","i1",...)
	 * @param oneArray If true, a single array for each input image is 
	 * created for processing the full images.
	 * @param do3D If true, image volumes are processed (for directories
	 * of 2D images).
	 * @param doList List the input images?
	 * @param doDisp Display the input and output images?
	 * @param doLog Print information on screen?
	 **/
	public xImageCalculator(String[] inImages,String outPath,String preamble,
				int numbitsOutIndex,String operations,
				boolean oneArray,boolean do3D,
				boolean doList,boolean doDisp,boolean doLog) {
		this.inImages = inImages;
		this.outPath = outPath;
		this.preamble = preamble;
		this.numbitsOutIndex = numbitsOutIndex;
		// A path naming an existing file is read line by line as the command text; anything else
		// is taken as the commands themselves.
		if (new File(operations).isFile()) {
			this.operations = "";
			xFile fl = new xFile("R",operations);
			String sbu = null;
			while ((sbu = fl.read()) != null) 
				this.operations += sbu+"\n";
			fl.close();
		} else {
			int sp = 0;
			// Literal two-character sequences backslash-n typed on a command line become real line
			// breaks, so multi-line snippets can be passed as one argument.
			while ((sp = operations.indexOf("\\n")) >= 0) 
				operations =
					operations.substring(0,sp)+"\n"+
					operations.substring(sp+2);
			this.operations = operations;
		}
		if (doLog) {
			System.out.println("Operations:");
			System.out.println("-----------");
			System.out.println(this.operations);
			System.out.println();
		}
		this.oneArray = oneArray;
		// Image-wise code on volumes that never indexes "][" cannot address slices, so each data
		// set is read as one flat array instead; for 2D input the flag is left as given.
		if (!this.oneArray && do3D && 
		    this.operations.indexOf('[') >= 0 && 
		    this.operations.indexOf("][") < 0) this.oneArray = true;
		this.do3D = do3D;
		this.doList = doList;
		this.doDisp = doDisp;
		this.doLog = doLog;
	}

	public void run() {
		if (doLog) {
			if (oneArray) System.out.println("read image data in one array mode...");
			else System.out.println("read image data in normal mode...");
		}
		Object[] oo = readImaData(inImages,oneArray);
		mxyz = (int[][])oo[0];
		int[][] bb = (int[][])oo[1];
		typs = (int[])oo[2];
		gmas = (float[][][])oo[3];
		imas = (int[][][])oo[4];
		// One-band input delivered as int data is converted to float slices, so later steps can
		// rely on gray data in gmas whenever the band count is 1.
		for (int nf=0; nf<inImages.length; nf++) {
			if (bb[nf][1] == 1 && gmas[nf] == null) {
				gmas[nf] = new float[imas[nf].length][imas[nf][0].length];
				for (int mz=0; mz<imas[nf].length; mz++)
					for (int ii=0; ii<imas[nf][mz].length; ii++) 
						gmas[nf][mz][ii] = (float)imas[nf][mz][ii];
				imas[nf] = null;
			}
		}
		if (doLog) 
			for (int nf=0; nf<inImages.length; nf++) 
				System.out.println(
					"i"+nf+": "+"mx = "+mxyz[nf][0]+", "+
					"my = "+mxyz[nf][1]+", mz = "+
					mxyz[nf][2]+", "+bb[nf][1]+" bands, "+
					bb[nf][0]+" bits");
		if (doDisp) {
			if (doLog) System.out.println("display input images");
			for (int nf=0; nf<inImages.length; nf++) {
				File file = new File(inImages[nf]);
				if (file.isFile()) {
					if (bb[nf][1] == 1) {
						xDisplay.DispIma(mxyz[nf][0],mxyz[nf][1],gmas[nf][0],"image i"+nf,false,2);
					} else {
						xDisplay.DispRgbIma(mxyz[nf][0],mxyz[nf][1],imas[nf][0],"image i"+nf,false);
					}
				} else if (file.isDirectory()) {
					if (bb[nf][1] == 1) {
						if (oneArray) xDisplay.DispVol(
							mxyz[nf][0],mxyz[nf][1],mxyz[nf][2],
							1024,1024,2,gmas[nf][0],"volume i"+nf,false);
						else xDisplay.DispVol(mxyz[nf][0],mxyz[nf][1],1024,1024,2,gmas[nf],"volume i"+nf,false,2);
					} else {
						if (oneArray) xDisplay.DispRgbVol(
							mxyz[nf][0],mxyz[nf][1],mxyz[nf][2],
							1024,1024,2,imas[nf][0],"volume i"+nf,false);
						else xDisplay.DispRgbVol(mxyz[nf][0],mxyz[nf][1],1024,1024,2,imas[nf],"volume i"+nf,false);
					}
				}
			}
		}
		if (doLog) System.out.println("perform java operations on images...");
		// The presence of any '[' in the commands selects image-wise mode; pixel-wise expressions
		// must therefore contain no square brackets, even inside comments.
		if (operations.indexOf('[') < 0) {
			if (doLog) System.out.println("java code contains no '[': apply operations pixel-wise");
			oo = operationPixel(operations,mxyz,gmas,imas,typs,numbitsOutIndex);
		} else {
			if (doLog) System.out.println("java code contains '[': apply operations image-wise");
			oo = operationFull(operations,mxyz,gmas,imas);
		}
		omxyz = (int[])oo[0];
		ogima = (float[][])oo[1];
		oiima = (int[][])oo[2];
		// Both outputs are null when parsing, evaluation or the returned object failed; the error
		// text was already printed by the operation method.
		if (ogima == null && oiima == null) {
			System.out.println("Error: output image generation failed...");
			return;
		}
		if (outPath != null) {
			if (doLog) System.out.println("write images to files "+outPath);
			// Image-wise code decides by the array it returns whether the output is gray or color;
			// the byte mode then only picks the gray format.
			int nbo = (oiima != null)? 3 : Math.min(numbitsOutIndex,2);
			// Only an output with more than one slice is written as a volume directory; a missing
			// directory is created first.
			if (omxyz.length >= 3 && omxyz[2] > 1) {
				File file = new File(outPath);
				if (!file.exists()) file.mkdirs();
				switch (nbo) {
				case 0:
					xImageVolIO.writeVol(outPath,preamble,false,ogima,omxyz,null);
					break;
				case 1:
					xImageVolIO.writeVol16(outPath,preamble,ogima,omxyz,null);
					break;
				case 2:
					xImageVolIO.writeVol32(outPath,preamble,ogima,omxyz,null);
					break;
				case 3:
				case 4:
					xImageVolIO.writeVolRGB(outPath,preamble,oiima,omxyz,null);
					break;
				}
			} else {
				// A trailing slash or an existing directory means no file name was given, so a
				// default name is appended.
				if (outPath.replace('\\','/').endsWith("/")) outPath = outPath+"xImageCalculator.tif";
				else if (new File(outPath).isDirectory()) outPath = outPath+"/xImageCalculator.tif";
				switch (nbo) {
				case 0:
					xImageVolIO.writeIma(outPath,ogima[0],omxyz[0],omxyz[1]);
					break;
				case 1:
					xImageVolIO.writeIma16(outPath,ogima[0],omxyz[0],omxyz[1]);
					break;
				case 2:
					xImageVolIO.writeIma32(outPath,ogima[0],omxyz[0],omxyz[1]);
					break;
				case 3:
				case 4:
					xImageVolIO.writeRgbIma(outPath,oiima[0],omxyz[0],omxyz[1]);
					break;
				}
			}
		}
		if (doDisp) {
			if (doLog) System.out.println("display output images if required");
			// The test here is "not 1" while the writing step tests "greater than 1"; both agree
			// for the dimensions produced by the operation methods.
			if (omxyz.length >= 3 && omxyz[2] != 1) {
				if (ogima != null) xDisplay.DispVol(omxyz[0],omxyz[1],1024,1024,2,ogima,"output volume",true,2);
				else if (oiima != null) xDisplay.DispRgbVol(omxyz[0],omxyz[1],1024,1024,2,oiima,"output volume",true);
			} else {
				if (ogima != null) xDisplay.DispIma(omxyz[0],omxyz[1],ogima[0],"output image",true,2);
				else if (oiima != null) xDisplay.DispRgbIma(omxyz[0],omxyz[1],oiima[0],"output image",true);
			}
		}
	}

	/**
	 * This method reads input images.
	 * @param paths Paths of the input images. For volumes, this path 
	 * is the path of the directory containing the individual slices of the 
	 * volume images.
	 * @param oneArray If false, the input images are read in the n-array format, i.e.
	 * volumes are read in the format gray[z][mx*my] etc.  Otherwise, single arrays are
	 * assembled of the images.  Note, however, that this format is limited to 2**31 
	 * array length.
	 * @return An array of objects is returned.
	 * <ol>
	 * <li><tt>dims[nf]</tt>: dimesions of the images or volumes to be read: 
	 * <tt>int[][], dims[nf][0] = mx, dims[nf][1] = my, dims[nf][2] = mz</tt>.</li>
	 * <li><tt>bands[nf]</tt>: bands of the images or volumes to be read: <tt>int[][], 
	 * bands[nf][0] =</tt> number of bits, <tt>bands[nf][1] =</tt> number of bands 
	 * (gray level images: 1 band; color images: 3 bands).</li>
	 * <li>typs: format of the input images: <tt>int[nf]</tt>, 
	 * 0: byte, 1: short, 2: float, 3: int-color.</li>
	 * <li>gray: gray level data for float images: <tt>float[nf][][], 
	 * gray[nf][mz][mx*my]</tt> or <tt>float[nf][][], gray[nf][0][mx*my]</tt> if oneArray 
	 * == true.  For integer images, the fields are null.</li>
	 * <li>color: color data for integer images: <tt>int[nf][][], 
	 * color[nf][mz][mx*my]</tt> or <tt>int[nf][][], color[nf][0][mx*my]</tt> if 
	 * oneArray == true.  For float images, the fields are null.</li>
	 * </ol>
	 **/
	public static Object[] readImaData(String[] paths,boolean oneArray) {
		// Every array is indexed by input number nf; entries stay null or zero for paths that are
		// neither a file nor a directory.
		int[][] dims = new int[paths.length][];
		int[][] bands = new int[paths.length][];
		int[] typs = new int[paths.length];
		float[][][] gray = new float[paths.length][][];
		int[][][] color = new int[paths.length][][];
		for (int nf=0; nf<paths.length; nf++) {
			File file = new File(paths[nf]);
			Object[] oo = null;
			if (file.isFile()) {
				oo = xImageVolIO.readImaX(paths[nf]);
				// A single image comes back as a flat array, so outside one-array mode it is
				// wrapped as one slice to match the [mz][mx*my] layout of volumes.
				if (!oneArray) {
					if (oo[0] instanceof int[]) 
						oo[0] = new int[][] { (int[])oo[0] };
					else
						oo[0] = new float[][] { (float[])oo[0] };
				}
			} else if (file.isDirectory()) {
				if (oneArray) oo = xImageVolIO.readVolX(paths[nf]);
				else oo = xImageVolIO.nreadVolX(paths[nf]);
			} 
			if (oo != null) {
				if (oneArray) {
					if (oo[0] instanceof int[]) 
						color[nf] = new int[][] { (int[])oo[0] };
					else
						gray[nf] = new float[][] { (float[])oo[0] };
				} else {
					if (oo[0] instanceof int[][]) 
						color[nf] = (int[][])oo[0];
					else
						gray[nf] = (float[][])oo[0];
				}
				dims[nf] = (int[])oo[1];
				// Dimensions are padded with 1 up to three entries, so a 2D image reads as mx, my,
				// 1 and later code can always index [2].
				if (dims[nf].length < 3) {
					int[] dim = new int[3];
					Arrays.fill(dim,1);
					System.arraycopy(dims[nf],0,dim,0,dims[nf].length);
					dims[nf] = dim;
				}
				bands[nf] = (int[])oo[2];
				// Gray type follows the bit depth, 8, 16 or 32 giving 0, 1 or 2; any other depth
				// leaves the type at 0, and more than one band always means color, type 3.
				if (bands[nf][1] == 1) {
					switch (bands[nf][0]) {
					case 8:
						typs[nf] = 0;
						break;
					case 16:
						typs[nf] = 1;
						break;
					case 32:
						typs[nf] = 2;
						break;
					}
				} else typs[nf] = 3;
			}
		}
		return new Object[] { dims,bands,typs,gray,color };
	}

	/**
	 * This method performs pixelwise operations on the input images.
	 * @param operations Operations to be performed, syntax in java.  
	 * The variables <tt>i<sub>0</sub>,i<sub>1</sub>,...</tt> point to the 
	 * individually open images.  In addition, the integer variables <tt>x,y,z</tt> 
	 * point to (longitudinal) image coordinates, and <tt>mx, my</tt> (<tt>mz</tt>) 
	 * point to the size of the current image (volume).
	 * @param dims Dimesions of the images or volumes to be read: <tt>int[][], 
	 * dims[nf][0] = mx, dims[nf][1] = my, dims[nf][2] = mz</tt>.
	 * @param gray Gray level data for float images: <tt>float[nf][][], 
	 * gray[nf][mz][mx*my]</tt> or <tt>float[nf][][], gray[nf][0][mx*my]</tt> if 
	 * oneArray == true.  For integer images, the fields are null.
	 * @param color Color data for integer images: <tt>int[nf][][], 
	 * color[nf][mz][mx*my]</tt> or <tt>int[nf][][], color[nf][0][mx*my]</tt> if 
	 * oneArray == true.  For float images, the fields are null.
	 * @param typs Format of the input images: <tt>int[nf]</tt>, 0: byte, 1: short, 
	 * 2: float, 3: int-color.
	 * @param outType Number of bits for the output image:
	 * <ol>
	 * <li>0: byte,</li>
	 * <li>1: short,</li>
	 * <li>2: float,</li>
	 * <li>3: int-color,</li>
	 * <li>4: int-color, rgb on separate bands.</li>
	 * </ol>
	 * @return An array of objects is returned.
	 * <ol>
	 * <li><tt>dims[nf]</tt>: dimesions of the images or volumes to be read: int[], 
	 * dims[0] = mx, dims[1] = my, dims[2] = mz.</li>
	 * <li><tt>gray[mz]</tt>: gray level data for float images: <tt>float[mz][]</tt>.  
	 * For color output, the field is null.</li>
	 * <li><tt>color[mz]</tt>: color data for integer images: <tt>int[mz][]</tt>.  For 
	 * gray level output, the field is null.</li>
	 * </ol>
	 **/
	private static Object[] operationPixel(String operations,
					    int[][] dims,float[][][] gray,
					    int[][][] color,int[] typs,
					    int outType) {
		// The output size is the per-axis maximum over the images named in the commands, starting
		// from 1; for example 100x50 and 80x120 give 100x120x1.
		int[] dims1 = new int[3];
		Arrays.fill(dims1,1);
		for (int nf=0; nf<dims.length; nf++) {
			// An image is used only if "i" followed by its number appears in the text; this is a
			// plain substring test, so "i1" also matches inside "i10", and "// i0" marks an image
			// as used without reading its value.
			if (operations.indexOf("i"+nf) < 0) dims[nf] = null;
			else 
				for (int ii=0; ii<dims[nf].length; ii++) 
					if (dims[nf][ii] > dims1[ii]) dims1[ii] = dims[nf][ii];
		}
		float[][] gout = null;
		int[][] iout = null;
		// definition of scalar parameters for the java parser
		String[] sbu = new String[dims.length];
		int nx = 0;
		for (int nf=0; nf<dims.length; nf++) if (dims[nf] != null) sbu[nx++] = "i"+nf;
		// Parameter order is the used images first, then x, y, z, mx, my, mz; every argument array
		// below must follow this same order.
		String[] paramNames = new String[nx+6];
		System.arraycopy(sbu,0,paramNames,0,nx);
		paramNames[nx+0] = "x";
		paramNames[nx+1] = "y";
		paramNames[nx+2] = "z";
		paramNames[nx+3] = "mx";
		paramNames[nx+4] = "my";
		paramNames[nx+5] = "mz";
		Class[] paramTypes = new Class[nx+6];
		// Images are passed as double and positions and sizes as int, whatever the pixel format of
		// the input.
		for (int nf=0; nf<nx; nf++) paramTypes[nf] = double.class;
		for (int nf=nx; nf<nx+6; nf++) paramTypes[nf] = int.class;
		// parse java string
		ExpressionEvaluator ee = null;
		try {
			ee = new ExpressionEvaluator(
				operations,double.class,
				paramNames,paramTypes);
		} catch (Exception ex) {
			System.out.println("Operation Error: "+
				"Problem in operation string\n"+
				operations+"\n"+
				ex);
		}
		try {
			if (outType < 3) {
				Object[] oo = new Object[nx+6];
				// gray level scalar output
				gout = new float[dims1[2]][dims1[0]*dims1[1]];
				// Sizes are fixed for the whole run and set once; positions are replaced inside
				// the loops.
				oo[nx+3] = new Integer(dims1[0]);
				oo[nx+4] = new Integer(dims1[1]);
				oo[nx+5] = new Integer(dims1[2]);
				for (int mz=0; mz<dims1[2]; mz++) {
					oo[nx+2] = new Integer(mz);
					// np runs over x fastest, then y, matching the index x+y*mx within one output
					// slice.
					int np = 0;
					for (int my=0; my<dims1[1]; my++) {
						oo[nx+1] = new Integer(my);
						for (int mx=0; mx<dims1[0]; mx++) {
							oo[nx+0] = new Integer(mx);
							int nt = 0;
							for (int nf=0; nf<dims.length; nf++) {
								if (dims[nf] == null) continue;
								// An image smaller than the output contributes 0 where the
								// position lies outside it.
								if (mx >= dims[nf][0] || 
								    my >= dims[nf][1] || 
								    mz >= dims[nf][2]) {
									oo[nt++] = new Double(0);
									continue;
								}
								// The index uses the image's own width, not the output width, so
								// images of different sizes stay aligned at their top-left corner.
								int mm = mx+my*dims[nf][0];
								if (typs[nf] < 3) {
									oo[nt++] = new Double(gray[nf][mz][mm]);
								} else {
									// For gray output a color pixel is reduced to its HSB
									// brightness, scaled to 0..255; for example pure red (255,0,0)
									// gives 255.
									Color col = new Color(color[nf][mz][mm]);
									float[] ff = 
										Color.RGBtoHSB(col.getRed(),col.getGreen(),col.getBlue(),null);
									oo[nt++] = new Double(255.*ff[2]);
								}
							}
							// The gray result is stored as float without clamping; limiting to the
							// output bit depth is left to the writer.
							gout[mz][np++] = (float)((Double)(ee.evaluate(oo))).doubleValue();
						}
					}
				}
			} else if (outType == 3) {
				Object[] oo = new Object[nx+6];
				// color output, int format
				iout = new int[dims1[2]][dims1[0]*dims1[1]];
				oo[nx+3] = new Integer(dims1[0]);
				oo[nx+4] = new Integer(dims1[1]);
				oo[nx+5] = new Integer(dims1[2]);
				for (int mz=0; mz<dims1[2]; mz++) {
					oo[nx+2] = new Integer(mz);
					int np = 0;
					for (int my=0; my<dims1[1]; my++) {
						oo[nx+1] = new Integer(my);
						for (int mx=0; mx<dims1[0]; mx++) {
							oo[nx+0] = new Integer(mx);
							int nt = 0;
							for (int nf=0; nf<dims.length; nf++) {
								if (dims[nf] == null) continue;
								double dd = 0;
								if (mx >= dims[nf][0] || 
								    my >= dims[nf][1] || 
								    mz >= dims[nf][2]) {
									oo[nt++] = new Double(0);
									continue;
								}
								int mm = mx+my*dims[nf][0];
								if (typs[nf] < 3) {
									// For packed color output, gray values are rounded and passed
									// as plain numbers, while color pixels pass their packed ARGB
									// int, so the expression can return packed colors directly.
									dd = (double)Math.round(gray[nf][mz][mm]);
								} else {
									dd = (double)color[nf][mz][mm];
								}
								oo[nt++] = new Double(dd);
							}
							// The result is rounded and stored as a packed int without range
							// checks.
							iout[mz][np++] = (int)Math.round(((Double)(ee.evaluate(oo))).doubleValue());
						}
					}
				}
			} else if (outType == 4) {
				// Per-channel mode evaluates the same expression three times, once with the red,
				// once with the green and once with the blue values of every image.
				Object[] oor = new Object[nx+6];
				Object[] oog = new Object[nx+6];
				Object[] oob = new Object[nx+6];
				// color output, int format, rgb treated separately
				iout = new int[dims1[2]][dims1[0]*dims1[1]];
				oor[nx+3] = new Integer(dims1[0]);
				oor[nx+4] = new Integer(dims1[1]);
				oor[nx+5] = new Integer(dims1[2]);
				oog[nx+3] = new Integer(dims1[0]);
				oog[nx+4] = new Integer(dims1[1]);
				oog[nx+5] = new Integer(dims1[2]);
				oob[nx+3] = new Integer(dims1[0]);
				oob[nx+4] = new Integer(dims1[1]);
				oob[nx+5] = new Integer(dims1[2]);
				for (int mz=0; mz<dims1[2]; mz++) {
					// The same boxed position objects are shared by all three argument arrays,
					// since they hold equal values.
					Integer intz = new Integer(mz);
					oor[nx+2] = intz;
					oog[nx+2] = intz;
					oob[nx+2] = intz;
					int np = 0;
					for (int my=0; my<dims1[1]; my++) {
						Integer inty = new Integer(my);
						oor[nx+1] = inty;
						oog[nx+1] = inty;
						oob[nx+1] = inty;
						for (int mx=0; mx<dims1[0]; mx++) {
							Integer intx = new Integer(mx);
							oor[nx+0] = intx;
							oog[nx+0] = intx;
							oob[nx+0] = intx;
							int nt = 0;
							for (int nf=0; nf<dims.length; nf++) {
								if (dims[nf] == null) continue;
								double rr = 0,gg = 0,bb = 0;
								if (mx >= dims[nf][0] || 
								    my >= dims[nf][1] || 
								    mz >= dims[nf][2]) {
									oor[nt] = new Double(rr);
									oog[nt] = new Double(gg);
									oob[nt++] = new Double(bb);
									continue;
								}
								int mm = mx+my*dims[nf][0];
								if (typs[nf] < 3) {
									// A gray pixel is used alike for all three channels.
									rr = Math.round(gray[nf][mz][mm]);
									gg = rr;
									bb = rr;
								} else {
									Color col = new Color(color[nf][mz][mm]);
									rr = (double)col.getRed();
									gg = (double)col.getGreen();
									bb = (double)col.getBlue();
								}
								oor[nt] = new Double(rr);
								oog[nt] = new Double(gg);
								oob[nt++] = new Double(bb);
							}
							int rr = (int)Math.round(((Double)(ee.evaluate(oor))).doubleValue());
							// Each channel result is clamped to 0..255 before packing, because the
							// color constructor rejects values outside that range.
							if (rr < 0) rr = 0;
							if (rr > 255) rr = 255;
							int gg = (int)Math.round(((Double)(ee.evaluate(oog))).doubleValue());
							if (gg < 0) gg = 0;
							if (gg > 255) gg = 255;
							int bb = (int)Math.round(((Double)(ee.evaluate(oob))).doubleValue());
							if (bb < 0) bb = 0;
							if (bb > 255) bb = 255;
							iout[mz][np++] = new Color(rr,gg,bb).getRGB();
						}
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("Operation Error: "+
				"Problem in operation string\n"+
				operations+":\n"+ex);
		}
		// The output size always has three entries here, as dims1 was created with length 3.
		return new Object[] { dims1,gout,iout };
	}

	/**
	 * This method performs full image operations on the input images.
	 * @param operations Operations to be performed, syntax in java.  
	 * The variables <tt>i<sub>0</sub>,i<sub>1</sub>,...</tt> point to the 
	 * individually open images.
	 * @param dims Dimesions of the images or volumes to be read: <tt>int[][], 
	 * dims[nf][0] = mx, dims[nf][1] = my, dims[nf][2] = mz</tt>.
	 * @param gray Gray level data for float images: <tt>float[nf][][], 
	 * gray[nf][mz][mx*my]</tt> or <tt>float[nf][][], gray[nf][0][mx*my]</tt> if 
	 * oneArray == true.  For integer images, the fields are null.
	 * @param color Color data for integer images: <tt>int[nf][][], 
	 * color[nf][mz][mx*my]</tt> or <tt>int[nf][][], color[nf][0][mx*my]</tt> if 
	 * oneArray == true.  For float images, the fields are null.
	 * @return An array of objects is returned.
	 * <ol>
	 * <li><tt>dims[nf]</tt>: dimesions of the images or volumes to be read: int[], 
	 * dims[0] = mx, dims[1] = my, dims[2] = mz.</li>
	 * <li><tt>gray[mz]</tt>: gray level data for float images: <tt>float[mz][]</tt>.  
	 * For color output, the field is null.</li>
	 * <li><tt>color[mz]</tt>: color data for integer images: <tt>int[mz][]</tt>.  For 
	 * gray level output, the field is null.</li>
	 * </ol>
	 **/
	private static Object[] operationFull(String operations,
					   int[][] dims,float[][][] gray,
					   int[][][] color) {
		int[] dims1 = null;
		float[][] gout = null;
		int[][] iout = null;
		int oneArr = 0;
		// define full array parameters
		if (operations.indexOf("][") < 0) {
			oneArr = 1;
			if (gray != null) for (int nf=0; nf<gray.length; nf++) {
				// Null entries and single-slice data need no joining; one slice already is the
				// flat array.
				if (gray[nf] == null || gray[nf].length < 2) continue;
				long mpxy = (long)dims[nf][0]*(long)dims[nf][1]*(long)dims[nf][2];
				// The overflow is only reported; the allocation below still computes the size in
				// int, which would fail or come out wrong.
				if (mpxy >= Integer.MAX_VALUE) 
					System.out.println(
						"******** error operationFull: "+
						"array too large, "+
						"change single array to an array of arrays "+
						"([mz][mx*my] instead of [mx*my*mz]) "+mpxy);
				float[] gr = new float[dims[nf][0]*dims[nf][1]*dims[nf][2]];
				int nx = 0;
				for (int mz=0; mz<gray[nf].length; mz++)
					for (int mm=0; mm<gray[nf][mz].length; mm++)
						gr[nx++] = gray[nf][mz][mm]; 
				gray[nf] = new float[][] { gr };
			}
			if (color != null) for (int nf=0; nf<color.length; nf++) {
				if (color[nf] == null || color[nf].length < 2) continue;
				long mpxy = (long)dims[nf][0]*(long)dims[nf][1]*(long)dims[nf][2];
				if (mpxy >= Integer.MAX_VALUE)
					System.out.println(
						"******** error operationFull: "+
						"array too large, "+
						"change single array to an array of arrays "+
						"([mz][mx*my] instead of [mx*my*mz]) "+mpxy);
				int[] gr = new int[dims[nf][0]*dims[nf][1]*dims[nf][2]];
				int nx = 0;
				for (int mz=0; mz<color[nf].length; mz++)
					for (int mm=0; mm<color[nf][mz].length; mm++)
						gr[nx++] = color[nf][mz][mm];
				color[nf] = new int[][] { gr };
			}
		}
		// definition of object parameters for the java parser
		String line = "";
		// Each image takes at most two parameters, its size array mN and its data iN, so twice the
		// image count is an upper bound.
		Object[] ooi = new Object[2*dims.length];
		Class[] clai = new Class[2*dims.length];
		int ii=0;
		for (int nf=0; nf<dims.length; nf++) {
			// Images dropped earlier by the pixel-wise check have null dimensions and get no
			// parameters.
			if (dims[nf] == null) continue;
			ooi[ii] = dims[nf];
			// Array classes are looked up by their JVM descriptor once and cached in the static
			// fields.
			clai[ii++] = 
				(intArrayClass != null)? 
				intArrayClass : 
				(intArrayClass = classFor("[I"));
			// The parameter list text is built in the same order as the argument and class arrays,
			// since the method is later found by these classes and invoked with these values in
			// that order.
			line += "int[] m"+nf+", ";
			if (gray != null && gray[nf] != null) {
				if (oneArr != 0) {
					ooi[ii] = gray[nf][0];
					clai[ii++] = 
						(floatArrayClass != null)? 
						floatArrayClass : 
						(floatArrayClass = classFor("[F"));
					line += "float[] i"+nf+", ";
				} else {
					ooi[ii] = gray[nf];
					clai[ii++] =
						(floatArray2DClass != null)?
						floatArray2DClass :
						(floatArray2DClass = classFor("[[F"));
					line += "float[][] i"+nf+", ";
				}
			} else if (color != null && color[nf] != null) {
				if (oneArr != 0) {
					ooi[ii] = color[nf][0];
					clai[ii++] =
						(intArrayClass != null)? 
						intArrayClass : 
						(intArrayClass = classFor("[I"));
					line += "int[] i"+nf+", ";
				} else {
					ooi[ii] = color[nf];
					clai[ii++] =
						(intArray2DClass != null)?
						intArray2DClass :
						(intArray2DClass = classFor("[[I"));
					line += "int[][] i"+nf+", ";
				}
			}
		}
		// The arrays are trimmed to the filled length so the class list matches the generated
		// method signature exactly.
		Object[] oo = new Object[ii];
		System.arraycopy(ooi,0,oo,0,ii);
		Class[] cla = new Class[ii];
		System.arraycopy(clai,0,cla,0,ii);
		clai = cla; cla = null;
		// Drops the trailing comma and space after the last parameter.
		if (line.length() > 2) line = line.substring(0,line.length()-2);
		// The commands become the body of a static method eval, so they must end by returning an
		// Object array holding the output size and the pixel data.
		String code = "public static Object[] eval("+
			line.trim()+") {\n"+
			operations+"} // eval";
		// message tracks the current step, so an error report can name the step that failed.
		String message = "";
		try {
			message = "instanciating ClassBodyEvaluator";
			ClassBodyEvaluator eval = new ClassBodyEvaluator(code);
			Class clazz = eval.getClazz();
			message = "in getMethod(...)";
			Method run = clazz.getMethod("eval",clai);
			message = "in invoking method with invoke(...)";
			Object[] os = (Object[])run.invoke(null,oo);
			message = "in evaluating function output";
			dims1 = (int[])os[0];
			// A 2D result whose slice count differs from the size's third entry is taken as one
			// flat array in its first row and split into slices of mx*my.
			if (os[1] instanceof float[][]) {
				if (((float[][])os[1]).length == dims1[2])
					gout = (float[][])os[1];
				else {
					gout = new float[dims1[2]][dims1[0]*dims1[1]];
					int np = 0;
					for (int mz=0; mz<dims1[2]; mz++) 
						for (int mm=0; mm<dims1[0]*dims1[1]; mm++) 
							gout[mz][mm] = ((float[][])os[1])[0][np++];
				}
			} else if (os[1] instanceof float[]) {
				// A flat result with fewer than three size entries or one slice is kept as a
				// single slice; for example size {256, 200} with 51200 floats gives one slice.
				if (dims1.length <= 2 || dims1[2] == 1) {
					gout = new float[][] { (float[])os[1] };
				} else {
					gout = new float[dims1[2]][dims1[0]*dims1[1]];
					int np = 0;
					for (int mz=0; mz<dims1[2]; mz++) 
						for (int mm=0; mm<dims1[0]*dims1[1]; mm++) 
							gout[mz][mm] = ((float[])os[1])[np++];
				}
			} else if (os[1] instanceof int[][]) {
				if (((int[][])os[1]).length == dims1[2]) 
					iout = (int[][])os[1];
				else {
					iout = new int[dims1[2]][dims1[0]*dims1[1]];
					int np = 0;
					for (int mz=0; mz<dims1[2]; mz++) 
						for (int mm=0; mm<dims1[0]*dims1[1]; mm++)
							iout[mz][mm] = ((int[][])os[1])[0][np++];
				}
			} else if (os[1] instanceof int[]) {
				if (dims1.length <= 2 || dims1[2] == 1) {
					iout = new int[][] { (int[])os[1] };
				} else {
					iout = new int[dims1[2]][dims1[0]*dims1[1]];
					int np = 0;
					for (int mz=0; mz<dims1[2]; mz++) 
						for (int mm=0; mm<dims1[0]*dims1[1]; mm++)
							iout[mz][mm] = ((int[])os[1])[np++];
				}
			}
		} catch (Exception ex) {
			// message for a more concise output; numbering starts at 2 since
			// line 1 of the compiled code holds the method header
			int lino = 2;
			String str = ""+(lino++)+"        ";
			String sst = operations;
			// Each line of the commands is prefixed with its number in the generated source, so
			// compiler messages can be matched to the user's lines.
			while (sst.indexOf("\n") >= 0) {
				str = str+sst.substring(0,sst.indexOf("\n")+1)+(lino++)+"        ";
				sst = sst.substring(sst.indexOf("\n")+1);
			}
			// If the text ends with a line break, the number prepared for the empty last line is
			// removed again.
			if (sst.trim().length() > 0) str = str+sst;
			else str = str.substring(0,str.length()-(""+(lino-1)+"        ").length());
			message = "Operation Error: Problem "+message+"\n"+
				"for operation string\n \n"+
				str+
				"\n \nMessage:\n"+ex;
			System.out.println(message);
		}
		// On failure dims1 and both outputs may be null; run checks the outputs before using
		// dims1.
		return new Object[] { dims1,gout,iout };
	}
	/**
	 * Resolves a class by name and turns a missing class into an error, since the callers cannot
	 * go on without it.
	 */
	static Class classFor(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * This method is for direct start of the program.
	 **/
	public static void main(String[] args) {
		String[] inPaths = null;
		String outPath = null;
		String preamble = "x";
		int numbitsOutIndex = 0;
		String operations = "";
		boolean oneArray = false, do3D = true;
		boolean doList = false, doDisp = false, doLog = false;
		// Without arguments the usage text is requested.
		if (args.length == 0) args = new String[] { "-u" };
		Object[] oo = xArgs.getArgs(args,
			"xjava.utilities.xImageCalculator",
			"This program provides an extended image calculator for 2D or 3D images.  "+
			"Instead of a few restricted operations, this program allows an unlimited "+
			"number of numerical expressions on a set of images or image volumes.  "+
			"Regular java expressions can be provided as expressions for calculation "+
			"of the resulting pixel values from the original pixel valuse.  "+
			"Alternatively, java program snippets can be specified for assessing and "+
			"changing the full image variables.  "+
			"The advantage of this mode is that the pixel values can be optionally "+
			"combined at arbitrary positions.\n"+
			"\n"+
			"The following arguments are available:\n"+
			"1 - Operations for the image calculator (java syntax): this field specifies "+
			"the operations to be performed on the image(s).  Regular java expressions must "+
			"be specified.  A variable is assigned for each open image or image volumes.  "+
			"The valid variable names i0, i1,... are listed above the field provided for "+
			"the operations.  The variables i0, i1,...  possess \"float\" format for gray "+
			"level images and \"int\" format for color images.  In addition, the "+
			"voxel position at (x, y, z) is given by integer variables named x, y, z.\n\n"+
			"For instance, the operation \n\n(i0 + i1) / 2\n\nyields the mean value of image "+
			"i0 and image i1.  "+
			"The operation \n\n"+
			"(i0==255)? -16711936 : \n"+
			"((i1==255)? -16776961 : ((i2==255)? -16777216 : -65536))\n\n"+
			"takes three binary images i0, i1, i2 and "+
			"creates a colored mask out of it.  "+
			"The operation \n\n"+
			"Math.pow(i0, 2.)\n\n"+
			"yields the power of two of the image i0.  "+
			"Or the operation \n\n"+
			"i0 + x\n\n"+
			"creates a copy of the image i0 overlayed by a ramp.  "+
			"And \n\n"+
			"x // i0\n\n"+
			"creates the ramp only.  "+
			"In this case, instead of a simple command \"x\" (which would create no image), "+
			"a comment \"i0\" is attached to the command (\"//\" means a comment in java).  "+
			"The reason for why this is necessary is to provide a clue about the size of "+
			"the resulting image which now turns out to be equal to the size of image i0.\n\n"+
			"Math.sqrt(Math.pow(100 - x, 2) + Math.pow(200 - y, 2)) // i0\n\n"+
			"creates an image of the same size as i0 containing a halo with the center "+
			"of (100, 200).  "+
			"Finally, \n\n"+
			"(Math.sqrt(Math.pow(150 - x, 2) + \n"+
			"Math.pow(200 - y, 2)) < 100)? 255 : 0 // i0\n\n"+
			"creates an image of the same size as i0 containing a circular mask around "+
			"point (100, 200).  The comment \"// i0\" is necessary for the definition of "+
			"the image size to the size of i0.\n\n"+
			"(Math.sqrt(Math.pow(mx / 2 - x, 2) + Math.pow(my / 2 - y, 2)) < mx / 2)? i3 : 0\n\n"+
			"takes the content of the image and uses the variables mx and my holding the image "+
			"size.\n"+
			"\n"+
			"Instead of working pixelwise, the full images can also be modified "+
			"by java program snippets.  Full image mode is assumed as soon as square "+
			"brackets can be found in the command lines.  "+
			"In this case in addition to the variable names i0, i1,..., "+
			"the image sizes are given by int[] variables m0, m1,... of length "+
			"3 containing the number of voxels of the open images x, y, z.  "+
			"As return value, an array of objects must be provided containing "+
			"an int[] array with the size of the output image and either a "+
			"float[] (for gray level images) or an int[] (for color images) "+
			"array containing the output image itself.  For instance, \n\n"+
			"float[] out = new float[i0.length];\n"+
			"for (int ii = 0; ii < out.length; ii++) \n"+
			"    out[ii] = (i0[ii] + i1[ii]) / 2f;\n"+
			"return new Object[] { m0, out };\n\n"+
			"performs the same operation as the pixelwise operation (i0 + i1) / 2 above.\n\n"+
			"int offx = (m3[0] - m5[0]) / 2;\n"+
			"int offy = (m3[1] - m5[1]) / 2;\n"+
			"float[] out = (float[])i3.clone();\n"+
			"for (int jj = 0; jj < m5[1]; jj++) \n"+
			"    for (int ii = 0; ii < m5[0]; ii++) \n"+
			"\tout[ii + offx + (jj + offy) * m3[0]] = \n"+
			"\t    (i3[ii+offx + (jj+offy) * m3[0]] + \n"+
			"\t     i5[ii + jj * m5[0]]) / 2f;\n"+
			"return new Object[] { m3, out };\n\n"+
			"Or takes the smaller image i5 and puts it into the center "+
			"of the larger image i3.\n"+
			" + \n"+
			"Or it is even possible to create your own images:\n\n"+
			"int mx = 256;\n"+
			"int my = 200;\n"+
			"float[] out = new float[mx * my];\n"+
			"for (int jj = 0; jj < my; jj++) \n"+
			"    for (int ii = 0; ii < mx; ii++) \n"+
			"        out[ii + jj * mx] = ii;\n"+
			"return new Object[] { new int[] { mx, my }, out };\n\n"+
			"creates an image containing a ramp, or\n\n"+
			"int mx = 256;\n"+
			"int my = 200;\n"+
			"float[] out = new float[mx * my];\n"+
			"for (int jj = 0; jj < my; jj++) \n"+
			"    for (int ii = 0; ii < mx; ii++) {\n"+
			"        if (Math.sqrt(Math.pow(ii - mx / 2, 2) + \n"+
			"                      Math.pow(jj - my / 2, 2)) < 80) \n"+
			"            out[ii + jj * mx] = 255;\n"+
			"    }\n"+
			"return new Object[] { new int[] { mx, my }, out };\n\n"+
			"creates an image containing a circle mask in the center, or\n\n"+
			"int max = 255;\n"+
			"int mx = 256;\n"+
			"int my = 200;\n"+
			"float[] out = new float[mx * my];\n"+
			"for (int jj = 0; jj < my; jj++) \n"+
			"    for (int ii = 0; ii < mx; ii++) {\n"+
			"        double px = -2. + (double)ii / 100.;\n"+
			"        double py = -1. + (double)jj / 100.;\n"+
			"        double zx = 0.0, zy = 0.0;\n"+
			"        double zx2 = 0.0, zy2 = 0.0;\n"+
			"        int value = 0;\n"+
			"        while (value < max && zx2 + zy2 < 4.0) {\n"+
			"            zy = 2.0 * zx * zy + py;\n"+
			"            zx = zx2 - zy2 + px;\n"+
			"            zx2 = zx * zx;\n"+
			"            zy2 = zy * zy;\n"+
			"            value++;\n"+
			"        }\n"+
			"        out[ii + jj * mx] = 50f * \n"+
			"            (float)Math.log(value);\n"+
			"    }\n"+
			"return new Object[] { new int[] { mx, my }, out };\n\n"+
			"creates the famous Mandelbrot fractal!",
			new xArgs()
			.put("-i  <inputPath>",'s',
				"Input image path (more than one is possible). "+
				" (Default: '"+inPaths+"')",0)
			.put("-o  <outPath>",'s',
				"Path for output image (folder, or file name if multiple image mode is selected). "+
				" (Default: '"+outPath+"')")
			.put("-p  <preamble>",'s',
				"Preamble for the output image name. "+
				" (Default: '"+preamble+"')")
			.put("-b  <byteMode>",'i',
				"Bytes mode of output image: \n"+
				"0: byte gray\n"+
				" 1: short gray\n"+
				" 2: float gray\n"+
				"  3: int color\n"+
				"  4: int color, per channel\n"+
				"  (Default: '"+numbitsOutIndex+"')")
			.put("-c  <commands>",'s',
				"Either operating commands themself, or text file holding the operating commands "+
				"for the image calculator."+
				"  (Default: '"+operations+"')")
			.put("-s",'b',
				"Process image data in one single array for each data set "+
				"([mx*my*mz] instead of [mz][mx*my])?  "+
				"If yes, coding for 3D data might look simpler, "+
				"however, the number of voxels are then limited to 2^31.  "+
				"If the operations code does contain at least one '[' character "+
				"but the data is 3D and the code does not contain any sequence \"][\", "+
				"this option is forced.\n"+
				"  (Default: '"+oneArray+"')")
			.put("-z",'b',
				"Volumetric mode: treat each directory as a 3D data volume "+
				"(or just work on single images)?\n"+
				"  (Default: '"+do3D+"')")
			.put("-l",'b',
				"List images only?  This option is useful for checking "+
				"the variable names that are attached to the images for "+
				"constructing the commands."+
				"(Default: '"+doList+"')")
			.put("-d",'b',
				"Display images?  (Default: '"+doDisp+"')")
			.put("-v",'b',
				"Verbose?  (Default: '"+doLog+"')"));
		int po = 0;
		// Results come back in the order the options were registered, so each position here must
		// match its put call above.
		if (oo[po++] != null) { 
			inPaths = (String[])oo[po-1]; 
			for (int nf=0; nf<inPaths.length; nf++) inPaths[nf] = inPaths[nf].replace('\\','/');
		}
		if (oo[po++] != null) { outPath = ((String)oo[po-1]).replace('\\','/'); }
		if (oo[po++] != null) { preamble = (String)oo[po-1]; }
		if (oo[po++] != null) { numbitsOutIndex = ((Integer)oo[po-1]).intValue(); }
		if (oo[po++] != null) { operations = (String)oo[po-1]; }
		// Switch options invert the default when present, instead of reading a value.
		if (oo[po++] != null) { oneArray = !oneArray; }
		if (oo[po++] != null) { do3D = !do3D; }
		if (oo[po++] != null) { doList = !doList; }
		if (oo[po++] != null) { doDisp = !doDisp; }
		if (oo[po++] != null) { doLog = !doLog; }
		// Outside volumetric mode the given paths are expanded to the single image files they
		// hold, so each image gets its own variable.
		if (!do3D) inPaths = xList.listFiles(inPaths,new xListImageFilter(),false);
		if (doList || doLog) {
			System.out.println();
			System.out.println("Variable names attached to the images:");
			System.out.println("--------------------------------------");
			// The variable number is the position in the expanded path list, the same index used
			// for i0, i1 and the sizes m0, m1.
			for (int nf=0; nf<inPaths.length; nf++) 
				System.out.println("i"+nf+" "+
				"--> "+inPaths[nf]);
			System.out.println();
			if (doList) return;
		}
		long time = System.currentTimeMillis();
		if (doLog) { 
			System.out.println("Start at "+Calendar.getInstance().getTime()); 
			System.out.println();
		}
		xImageCalculator ic = new xImageCalculator(inPaths,outPath,preamble,numbitsOutIndex,operations,oneArray,do3D,doList,doDisp,doLog);
		ic.run();
		if (doLog) {
			System.out.println();
			System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-time));
		}
	}

}
