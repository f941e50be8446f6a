/*
 * Splits a gray-level 2D image, or a folder read as an image volume, into a binary phase mask and
 * writes it as TIFF files. main reads the options and pixels and hands them to image2phase or
 * volume2phase. Those filter in sequence: a Hartley-transform band and stripe filter in fftFilt, a
 * median, a Gauss filter and a Canny gradient. They then mark gradient pixels as edges, label the
 * edges' neighbours as brighter or darker with findUd, and smooth the unfiltered copy once more
 * with a median. totCRG2D or totCRG3D then grow constrained regions through conreggro2D or
 * conreggro3D, starting from brighter edge neighbours and, when enabled, from darker ones. A
 * region is kept only when enough of its border lies on the matching side of an edge; the 2D mask
 * is traced into contours for its output, while volumes are written slice by slice.
 */
package xjava.filter;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;

import xjava.canny.xCanny2D;
import xjava.canny.xCanny3D;
import xjava.contour.xContour2D;
import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.imagegrabber.xImageGrabber;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.region.xRegGrow3D;
import xjava.utilities.xArgs;

/**
 * Divides a gray level image into 2 phases with a lower and an upper level.  At first, there is a process for the elimination
 * of stripes and large / small structures by FHT transform.  Accordingly, the image is median and / or Gauss filtered,
 * depending on whether the options -hm for the median filter and -gl for the Gauss filter are larger than 0.  The gradient 
 * image is now calculated from the filtered image with help of the Canny filter.  The gradient image is further undergone a 
 * non-maxima suppression step.  From the such arising gradient maxima, a double thresholding is performed (thresholds with
 * option -c).  Maxima above the upper relative threshold are ranked as contour points anyway.  Maxima above the lower relative
 * threshold are considered as contour points only if they further extend already existing contours.  Considering the contours, 
 * the regions to their side with the lower image value is grown with a constrained region growing process.  The mask containing 
 * the gradient maximum is respected as an additional boundary for the regions. The resulting regions are accepted provided 
 * that they are containing enough border pixels next to the gradient maximum.
 * <P>
 * <CODE>xFilter</CODE> can handle 2D images and 3D image volumes.
 */
//-----------------------------------------------------------------------------------------------------------------------------
public class xFilter {
//-----------------------------------------------------------------------------------------------------------------------------
public static void main( String argv[]) { try{
// The default input is built from the HOME value returned by xEnv and only matters when no -i
// option is given.
String env = xEnv.getEnv("HOME");
// Each following assignment replaces the previous one, so the default path is the one set on the
// last of these lines.
String fdi = env + "Bilder/Cryo/c4_09120501FIBntCUST01N4feinWz0.5M6_0.5_20min15kx/3normBg/x1011.0000.tif";
fdi = env + "Bilder/Cryo/c5_13120501FIBntCUST02N4feinWz0.5M6_0.5_55min15kx/3normBg/x1001.0015.tif";
fdi = env + "Bilder/Cryo/c6_170106FIBntCUST03N4feinWz0.5M6_0.5_6min15kx/3normBg/x1001.0060.tif";
fdi = env + "Bilder/Cryo/c6_170106FIBntCUST03N4feinWz0.5M6_0.5_6min15kx/3normBg/x1001.0111.tif";
      fdi = env+"Bilder/Cryo/c6_170106FIBntCUST03N4feinWz0.5M6_0.5_6min15kx/3normBg/x1001.0000.tif";

// Passed to xArgs.getArgs as the description shown together with the option list.
String helpString = "Divides a gray level image into 2 phases with a lower and an upper level.  "
+"At first, there is a process for the elimination of stripes and large / small structures by FHT transform.  "
+"Accordingly, the image is median and / or Gauss filtered, depending on whether the options -hm for the median filter and "
+"-gl for the Gauss filter are larger than 0.  "
+"The gradient image is now calculated from the filtered image with help of the Canny filter.  "
+"The gradient image is further undergone a non-maxima suppression step.  "
+"From the such arising gradient maxima, a double thresholding is performed (thresholds with option -c).  "
+"Maxima above the upper relative threshold are ranked as contour points anyway.  "
+"Maxima above the lower relative threshold are considered as contour points only if they further extend "
+"already existing contours.  Considering the contours, the regions to their side with the lower image value is grown "
+"with a constrained region growing process.  The mask containing the gradient maximum is respected as an additional "
+"boundary for the regions. The resulting regions are accepted provided that they are "
+"containing enough border pixels next to the gradient maximum.\n"
+"Example call: \n>\n> java -Xmx1g xjava.filter.xFilter \n"+
     "-i E:/Data/User/Bilder/Cryo/c6_170106FIBntCUST03N4feinWz0.5M6_0.5_6min15kx/3normBg/x1001.0000.tif";

// fdi2D starts as the default path and is replaced by -i; fdo stays null unless -o is given, which
// makes the output files go next to the input.
String fdi2D=fdi, fdo=null;
boolean bneg=false, vp=false, vi=false;
// sl and ss are divided by the larger image side in fftFilt: with sl=100 and a 1000 pixel wide
// image the high-pass width becomes 0.1, while ss=0 leaves the low-pass factor at 1, so no small
// structures are damped.
double dx=1, dy=1, dz=1, sl=100, ss=0;
int stmod=2;
// fftFilt turns this percentage into the stripe tolerance (100-srt)/100, so the default 60 gives
// 0.4.
double srt=0.6e2;
int hm=2, he=2;
double sx=1, sy=1, sz=1; int lx=3, ly=3, lz=3;
double canLow=0.03, canHigh=0.1;
double fktUp=0.7, fktLow=-0.9; double eps=70;
// With cd=0.5 and unit pixel size the circular constraint holds only its centre pixel, see
// createCircMask2D.
double cd=0.5;

	// An empty argument list is replaced by the single argument "-u" before parsing.
	if (argv.length==0) { argv=new String[1]; argv[0]="-u";}
	// getArgs returns one entry per put call, in the same order, with null for each option not
	// given; the casts below take 's' options as String, 'b' as Boolean, 'i' and 'd' as Integer or
	// Double, and the options declared with a trailing count as arrays.
	Object o[] = xArgs.getArgs(argv, "xjava.filter.xFilter", helpString,
	 new xArgs()
	 .put("-i  < file>", 's', "Image file (or image directory containing multiple files, does not work yet...) for the evaluation")
	 .put("-o  <path>", 's', "Path for output images")
	 .put("-n",  'b', "Invert gray values?")
	 .put("-vp",  'b', "Display commenting text during calculation? (Default: "+vp+")")
	 .put("-vi",  'b', "Display resulting images during calculation?(Default: "+vi+")")
	 .put("-dxy <dx dy [dz]>", 'd', "Pixel / voxel size in x, y, [z] (Default: "+dx+")", 0)
	 .put("-sl <size>", 'd', "Filter size for large filter for FFT filtering (Default: "+sl+")")
	 .put("-ss <size>", 'd', "Filter size for small filter for FFT filtering (Default: "+ss+")")
	 .put("-rm <mode>", 'i', "Remove stripes: stripe mode (0:dont, 1:horizontal, 2:vertical, Default: "+stmod+")")
	 .put("-rt <tolerance>", 'd', "Remove stripes: tolerance in [%] for FFT filtering (Default: "+srt+")")
	 .put("-hm <#pixel/voxel>", 'i', "Half width for median filter (Default: "+hm+")")
	 .put("-he <#pixel/voxel>", 'i', "Half width for median filter with edges as constraints (Default: "+he+")")
	 .put("-gs <sigmax sigmay [sigmaz]>", 'd', "Sigma for Gauss filtering (Default: "+sx+")", 0)
	 .put("-gl <sizx sizy [sizz]>", 'i', "Length for Gauss filtering (Default: "+lx+")", 0)
	 .put("-c <cannyLow cannyHigh>", 'd',  "Lower and higher threshold for gradient, Canny filter (Default: "
	 + canLow + ", " + canHigh + ")", 2)
	 .put("-b <fktUp fktLow>", 'd',  "Factor of required upper / lower pixels next "
	+ "to the gradient maximum, relative to the total number of border pixels at the "
	+ "respective region (Default: "+fktUp+", "+fktLow+")", 2)
	 .put("-m <size>", 'd',  "Minimal percentage of required matches in the 'cnstr' mask "
	 +"(if <= 0, all matches are required) for constrained region growing (Default: "+eps+")")
	 .put("-dc <size>", 'd',  "Diameter of circular constraint (Default: "+cd+")")
	);

	// ipi walks through o in the order of the put calls above, so adding or moving an option there
	// needs the same change here; array options such as -dxy or -gs keep the defaults for values
	// not given, so "-dxy 0.5" sets only dx.
	int ipi=0;
	// Image file		----------
    if (o[ipi++]!=null) fdi2D = ((String)o[ipi-1]).replace('\\', '/');
	// Output folder 	----------
    if (o[ipi++]!=null) fdo = ((String)o[ipi-1]).replace('\\', '/');
	// Invert gray values	----------
    if (o[ipi++]!=null) bneg = (Boolean)o[ipi-1];
	// Show / hide process details	----------
    if (o[ipi++]!=null) vp = (Boolean)o[ipi-1];
	// Show / hide images	----------
    if (o[ipi++]!=null) vi = (Boolean)o[ipi-1];
	// Pixel / voxel size
	if (o[ipi++]!=null) { double pi[]=(double[])o[ipi-1]; if (pi.length>0) dx=pi[0]; if (pi.length>1) dy=pi[1]; if (pi.length>2) dz=pi[2];}
	// Filter size (FFT) large structures
    if (o[ipi++]!=null) sl = (Double)o[ipi-1];
	// Filter size (FFT) small structures
    if (o[ipi++]!=null) ss = (Double)o[ipi-1];
	// Remove stripes, stripe mode
    if (o[ipi++]!=null) stmod = (Integer)o[ipi-1];
	// Remove stripes, tolerance (%)
    if (o[ipi++]!=null) srt = (Double)o[ipi-1];
	// Median half width
    if (o[ipi++]!=null) hm = (Integer)o[ipi-1];
	// Median half width with edges as constraint
    if (o[ipi++]!=null) he = (Integer)o[ipi-1];
	// Sigma for Gauss filtering
	if (o[ipi++]!=null) { double si[]=(double[])o[ipi-1]; if (si.length>0) sx=si[0]; if (si.length>1) sy=si[1]; if (si.length>2) sz=si[2];}
	// Length for Gauss filtering
	if (o[ipi++]!=null) { int li[]=(int[])o[ipi-1]; if (li.length>0) lx=li[0]; if (li.length>1) ly=li[1]; if (li.length>2) lz=li[2]; }
	// Lower and higher threshold grad
	if (o[ipi++]!=null) { double s[]=(double[])o[ipi-1]; canLow=s[0]; canHigh=s[1]; }
	// Factor of required upper / lower pixels next to grad max
	if (o[ipi++]!=null) { double s[]=(double[])o[ipi-1]; fktUp=s[0]; fktLow=s[1]; }
	// Percentage of adjacent pixels meeting growing conditions
    if (o[ipi++]!=null) eps = (Double)o[ipi-1];
	// Diameter for circular mask as region constraint
    if (o[ipi++]!=null) cd = (Double)o[ipi-1];

	// Echo of the settings in effect after parsing, printed only with -vp.
	if (vp) {
	System.out.println ("Image file: " + fdi2D);
	System.out.println ("Invert gray values: " + bneg );
	System.out.println ("Display commenting text during calculation: " + vp );
	System.out.println ("Display resulting images during calculation: " + vi );	
	System.out.println ("Pixel size: " + dx+", "+dy+", "+dz );	
	System.out.println ("Filter size for large filter for FFT filtering: "+sl );
	System.out.println ("Filter size for small filter for FFT filtering: "+ss );
	System.out.println ("Remove stripes, stripe mode: "+ stmod );	
	System.out.println ("Remove stripes, tolerance: "+srt );	
	System.out.println ("Half width for median filter : "+hm );
	System.out.println ("Half width for median filter with edges as constraints: "+he );
	System.out.println ("Sigma of Gauss filter: "+ sx+", "+sy+", "+sz );
	System.out.println ("Length of Gauss filter: "+ lx+", "+ly+", "+lz );
	System.out.println ("Lower and higher threshold for gradient: " + canLow + ", " + canHigh );
	System.out.println ("Factor of required lower / higher pixels next to the gradient maximum: "
	      + fktUp + ", " + fktLow );
	System.out.println ("Percentage of adjacent pixels meeting the growing conditions: " + eps );
	System.out.println ("Diameter of circular constraint [pixels]: " + cd);
	}


xImageGrabber grb; int mx, my; 

//-----------------------------------------------------------------------------------------------------------------------------
// Handle 2D image
File fi = new File(fdi2D);
// A path that is not a directory is read as one 2D image; a directory goes to the volume branch
// below.
if (!fi.isDirectory()) {
//-----------------------------------------------------------------------------------------------------------------------------
grb = new xImageGrabber (fdi2D);
mx=grb.getWidth(); my=grb.getHeight();

// Pixels arrive as one int per pixel in row-major order; inverting with 255-s assumes the range
// 0..255, so a value of 30 becomes 225.
int s[]=grb.getInpPixelsCompact();
if (bneg) for (int i=0; i<s.length; i++) s[i]=255-s[i];
float b[]=new float[s.length]; for (int i=0; i<b.length; i++) b[i]=s[i];
// a keeps the unfiltered values for the gray background of the overlay written later; image2phase
// clones b for its own use.
float a[]=b.clone();

if (vi) {
	float vmima[]=getMinMax(b);
	System.out.println("original image min: "+vmima[0]+", max: "+vmima[1]);	
	xDisplay di00=new xDisplay ("Original image"); di00.keepRel=true; di00.exitOnWindow=true;
	for (int i=0; i<b.length; i++) s[i]=(int)b[i];
	di00.xdisp(mx, my, s);
}

if( vp ) System.out.println ("start image2phase...");

// The 2D pipeline receives only the x and y values of pixel size; the Gauss sigma and length
// arguments come from sx, sy, lx and ly.
boolean bmx[] = image2phase(mx, my, b, dx, dy, vp, 
sl, ss, stmod, srt, hm, sx, sy, lx, ly, canLow, canHigh, he, fktUp, fktLow, eps, cd);
if( vp ) System.out.println ("...end image2phase");
if( bmx == null) return;

// Traces the mask into contours; each contour is an array of [x, y] points, as the index x + mx*y
// used for the overlay below shows.
xContour2D xc = new xContour2D (mx, my, bmx);
xc.toContour();
int cont[][][] = xc.getCont();

// all contours are kept
boolean b90[] = new boolean[cont.length]; for (int i=0; i<b90.length;i++) b90[i]=true;
// Every flag is set, so n equals cont.length and c90 receives every contour in its original order;
// clearing a flag would drop that contour from both written files.
int n=0; for(int i=0; i<b90.length; i++) if(b90[i]) n++;
int c90[][][] = new int [n][][];
int r=0;
for(int i=0;i<cont.length;i++) if(b90[i]) c90[r++]=cont[i];
xContour2D xci = new xContour2D (c90);
// The kept contours are filled into a mask of the image size again, which is written as 255 on 0.
xci.toMask (mx, my);
boolean bci[] = xci.getMask1();
int sr[] = new int[bci.length];
for(int i=0; i<bci.length; i++) if(bci[i]) sr[i]=255; else sr[i]=0;

//write mask
String v="Msk_";
// The output name is "Msk_" plus the input file name: "/data/x1.tif" gives "/data/Msk_x1.tif"
// without -o, or "<fdo>/Msk_x1.tif" with it.
if( fdi2D.indexOf ('/') < 0) v +=fdi2D;
else v += fdi2D.substring( fdi2D.lastIndexOf ('/')+1);
// Without a '/' in the path, lastIndexOf returns -1, the prefix becomes empty and the file is
// written relative to the working directory.
if( fdo==null ) v = fdi2D.substring( 0, fdi2D.lastIndexOf ('/')+1)+v;
else v = fdo+"/"+v;
grb = new xImageGrabber ();
grb.setColorType(6); 
grb.setSize (mx, my);
grb.setImgType ("tiff");
grb.setOutPixels (sr);
grb.writeOutImage (v);
if( vp ) System.out.println ("new mask file "+v+" created");


//prepare display
sr = new int[a.length];
// The background is the unfiltered image clamped to 0..255 as gray RGB, so -4 becomes 0 and 300
// becomes 255.
for (int i=0; i<a.length; i++) { int v0 = Math.max((int)a[i], 0); v0 = Math.min(v0,255); 
		sr[i] = (new Color(v0, v0, v0)).getRGB(); }
// Contour points are then painted red over that background, one packed RGB int per pixel.
for(int k=0; k<c90.length; k++) for(int i=0; i<c90[k].length; i++)
	sr[c90[k][i][0]+mx*c90[k][i][1]] = (new Color(255, 0, 0)).getRGB();


//write display of mask
v="Dsp_";
// Same naming rule as for the mask file, with the prefix "Dsp_".
if( fdi2D.indexOf ('/') < 0) v +=fdi2D;
else v += fdi2D.substring( fdi2D.lastIndexOf ('/')+1);
if( fdo==null ) v = fdi2D.substring( 0, fdi2D.lastIndexOf ('/')+1)+v;
else v = fdo+"/"+v;
grb = new xImageGrabber ();
grb.setColorType(5); 
grb.setSize (mx, my, 3);
grb.setImgType ("tiff");
grb.setOutPixelsCompact (sr);
grb.writeOutImage (v);
if( vp ) System.out.println ("new mask file "+v+" created");

if( vi) {
xDisplay di = new xDisplay ("Mask"); di.keepRel=true; di.exitOnWindow=true; di.trueColor=true; 
di.xdisp(mx, my, sr); }



//-----------------------------------------------------------------------------------------------------------------------------
} else { // Handle 3D image - volume
//-----------------------------------------------------------------------------------------------------------------------------
int init[], rect[];
init=null; rect=null;
System.out.println ("Read image volume");
// readVol is called with null init and rect; its result holds width, height and depth at indices 0
// to 2, the int voxels at 3 and, when it has at least seven entries, the voxel sizes at 4 to 6.
Object zus[] = xImageVolIO.readVol (fdi2D, init, rect);
mx=(Integer)zus[0]; my=(Integer)zus[1]; int mz=(Integer)zus[2];
int s[]=(int[])zus[3];

if( bneg) for(int i=0;i<s.length;i++) s[i]=255-s[i];
double vdx=1, vdy=1, vdz=1;
// Without stored voxel sizes the volume uses 1 in every direction; the -dxy option does not reach
// this branch.
if(zus.length>=7) { vdx=(Double)zus[4]; vdy=(Double)zus[5]; vdz=(Double)zus[6];}
float b[]=new float[s.length]; for (int i=0; i<s.length; i++) b[i]=s[i];

if (vi) { 
	float vmima[]=getMinMax(b); 
	System.out.println("original image min: "+vmima[0]+", max: "+vmima[1]+", mxyz: ("+mx+", "+my+", "+mz+"), dxyz: ("+vdx+", "+vdy+", "+vdz+")");	
	int s0[] = new int[mx * my]; 
	xDisplay di00=new xDisplay ("Original image"); di00.keepRel=true; di00.exitOnWindow=true; 
	// Shows the middle slice: for mz=5 that is slice 2, starting at offset 2*mx*my.
	for (int i=0; i<mx * my; i++) s0[i]=(int)b[mx * my * (mz/2) + i];
	di00.xdisp(mx, my, s0);
}

// root stays null, so volume2phase writes no intermediate volumes, since each of its writes
// requires root != null.
String root = null;
if (false) root = fi.getPath();

// parameters used for volumes
double vsl=1e6, vss=0; int vstmod=2; double vsrt=50; int vhm=2;
double vsx=1, vsy=1, vsz=1; int vlx=3, vly=3, vlz=3;
double vcanLow=10, vcanHigh=20; int vhe=2;
double vfktUp=0.7, vfktLow=-0.9, veps=70, vcd=0.5;

if( vp ) System.out.println ("start volume2phase...");
boolean bmx[] = volume2phase(mx, my, mz, b, vdx, vdy, vdz, root, vp, vsl, vss, vstmod, vsrt, vhm,
	vsx, vsy, vsz, vlx, vly, vlz, vcanLow, vcanHigh, vhe, vfktUp, vfktLow, veps, vcd);
if( vp ) System.out.println ("...end volume2phase");
if( bmx == null) return;

grb = new xImageGrabber ();
grb.setColorType(6); 
grb.setSize (mx, my);
grb.setImgType ("tiff");

// One mask TIFF per slice: slice n covers bmx[n*mx*my] up to bmx[(n+1)*mx*my-1], and slice 7 is
// written as "<input folder>/Msk_0007.tif".
for(int n=0; n<mz; n++) {
	s = new int[bmx.length]; for(int j=0; j<mx*my; j++) if(bmx[j+n*mx*my]) s[j] = 255;
	grb.setOutPixels (s);
	grb.writeOutImage (xFormat.sprintf("%s/Msk_%04d.tif", (new xParam()).put(fdi2D).put(n)));
}
if( vp ) System.out.println ("new mask files created");

//-----------------------------------------------------------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------------------------------------------------------


 } catch (Throwable e) { throw sneakyThrow(e); }  } //-----------------------------------------------------------------------------




// ----------------------------------------------
// getMinMax
// ----------------------------------------------
public static int[] getMinMax(int[] gray) {
// Scans every value with start bounds 1e6 and -1e6; an empty array returns {1000000, -1000000},
// with min above max.
double min=1e6, max=-1e6;
for (int i=0; i<gray.length; i++) {
min = Math.min(min, gray[i]); max = Math.max(max, gray[i]);
}
return new int[] {(int)min, (int)max};
}

/**
 * Same scan for float values, used for the printed value ranges of images and volumes.
 */
public static float[] getMinMax(float[] gray) {
double min=1e6, max=-1e6;
for (int i=0; i<gray.length; i++) {
min = Math.min(min, gray[i]); max = Math.max(max, gray[i]);
}
return new float[] {(float)min, (float)max};
}

/**
 * Same scan for double values, used on the Canny gradients.
 */
public static double[] getMinMax(double[] gray) {
double min=1e6, max=-1e6;
for (int i=0; i<gray.length; i++) {
min = Math.min(min, gray[i]); max = Math.max(max, gray[i]);
}
return new double[] {min, max};
}


// ----------------------------------------------
// threshold
// ----------------------------------------------
public static boolean[] threshold(int mx2, int my, float[] pixel1d, float[] thresholdLow, float[] thresholdHigh) {
// A pixel is set when its value lies in any of the closed intervals [thresholdLow[i],
// thresholdHigh[i]]; with low {0, 200} and high {50, 255}, 210 is set and 100 is not.
// thresholdHigh needs at least as many entries as thresholdLow.
boolean result[] = new boolean[pixel1d.length];

for(int k=0; k<my    ; k++)
for(int j=0; j<mx2 ; j++) {
   boolean included = false;
   for(int i=0; i<thresholdLow.length; i++) included=included || 
   thresholdLow[i] <= pixel1d[j + k*mx2] && pixel1d[j + k*mx2] <= thresholdHigh[i];
   if (included) result[j + k*mx2] = true;
}
return result;
}

/**
 * Same interval test over all slices of a volume, indexing voxels as x + y*mx2 + z*mx2*my.
 */
public static boolean[] threshold(int mx2, int my, int mz, float[] pixel1d, float[] thresholdLow, float[] thresholdHigh) {
boolean result[] = new boolean[pixel1d.length];

for(int l=0; l<mz; l++)
for(int k=0; k<my; k++)
for(int j=0; j<mx2; j++) {
   boolean included = false;
   for(int i=0; i<thresholdLow.length; i++) included=included || 
   thresholdLow[i] <= pixel1d[j + k*mx2 + l*mx2*my] && pixel1d[j + k*mx2 + l*mx2*my] <= thresholdHigh[i];
   if (included) result[j + k*mx2 + l*mx2*my] = true;
}
return result;
}




// ----------------------------------------------
// image2phase
// ----------------------------------------------
public static boolean[] image2phase(int mx2, int my, float[] src, double dx, double dy,
	boolean vp, double sl, double ss, int stmod, double srt, int hm, double sx, double sy,
	int lx, int ly, double canLow, double canHigh, int he, double fktUp, double fktLow, double eps, double cd) { try {

// a keeps the unfiltered input for the edge-constrained median near the end, so the edges come
// from the smoothed image while the region values come from a median of the original.
float c[]=null, a[]=src.clone();

// With the default sl=100 this branch always runs; skipping the transform needs stmod <= 0 and
// both sl and ss negative.
if( stmod>0 || sl>=0 || ss>=0 )
    c=fftFilt (mx2, my, src, sl, ss, stmod, srt);
    else c=src;
    
if( hm>0 ) c=median( mx2, my, c, hm, hm);


// xGauss works on double arrays, so the values are copied; lx or ly of 0 or less leaves them
// unsmoothed.
double bd[]=new double[c.length]; for (int i=0; i<c.length; i++) bd[i]=c[i];
double bb[]=null;
if( lx>0 && ly>0 )  bb=xGauss.gauss2D(bd, mx2, my, sx, sy, lx, ly);
else bb=bd;

if( vp ) { xDisplay di00=new xDisplay ("FFT and Gauss Filtered image"); di00.keepRel=true; di00.exitOnWindow=true;
int s[] = new int[c.length]; for(int i=0; i<s.length; i++) if(bb[i]>0) s[i]=(int)bb[i]; else s[i] = 0;
di00.xdisp (mx2, my, s); }

// The gradient is computed on the Gauss result bb, while findUd below compares brightness on c,
// which has not been Gauss filtered.
xCanny2D xcg= new xCanny2D(bb, mx2, my, canLow, canHigh); xcg.setCalcAng(true);
xcg.canny2DEdge();
double gradient[]=xcg.getGradientD();


if (vp) {
double mima[]=getMinMax(gradient);
System.out.println ("Canny min: "+mima[0]+", max: "+mima[1]);
}
boolean bupm[] = new boolean[gradient.length];
// Each pixel with a gradient value above zero counts as an edge; every later step uses bupm as the
// edge map.
for (int i=0; i<gradient.length; i++) if (gradient[i]>0) bupm[i]=true;
// ud labels each edge 2 and its non-edge 4-neighbours 1 if brighter or -1 if darker than that
// edge, 0 elsewhere.
int ud[] = findUd(mx2, my, c, bupm);


if (vp) { xDisplay di1=new xDisplay ("Canny image"); di1.keepRel=true; di1.exitOnWindow=true;
int c0[] = new int[ud.length]; for(int i=0; i<ud.length; i++) {
if (ud[i]==2) c0[i] = (new Color(255, 255, 255)).getRGB();
else c0[i] = (new Color(0, 0, 0)).getRGB(); }
di1.trueColor=true; di1.xdisp (mx2, my, c0); }


// borderMedian smooths the unfiltered copy a without mixing values across edges; he of 0 or less
// keeps a unchanged.
if( he>0 )  c=borderMedian( mx2, my, a, bupm, he, he);
else c=a;
if (vp) { float mima[]= getMinMax(c); System.out.println ("med. constr. min: "+mima[0]+", max: "+mima[1]); }

if (vp) { xDisplay di22=new xDisplay ("Median constrained filtered image"); di22.keepRel=true; di22.exitOnWindow=true;
int s0[] = new int[c.length]; for(int i=0; i<c.length; i++) if(c[i]>0) s0[i]=(int)c[i]; else s0[i] = 0;
di22.xdisp (mx2, my, s0); }

// Region growing runs on the constrained median values with the labels from findUd.
boolean bxmask[] = totCRG2D(mx2, my, c, dx, dy, vp, ud, bupm, fktUp, fktLow, eps, cd);
return bxmask;
} catch (Throwable e) { throw sneakyThrow(e); } }


// ----------------------------------------------
// volume2phase
// ----------------------------------------------
public static boolean[] volume2phase(int mx2, int my, int mz, float[] src, double dx, double dy, double dz, String root, 
boolean vp, double sl, double ss, int stmod, double srt, int hm, double sx, double sy, double sz,
	int lx, int ly, int lz, double canLow, double canHigh, int he, double fktUp, double fktLow, double eps, double cd) { try {

//------check available intermediate results-------
if (vp) System.out.println ("Root folder: "+root);
// anz counts the cached stages under root in the fixed order aFFT, bMe1, cGau, dCan, eMe2; the
// loop stops at the first missing folder, so with aFFT and bMe1 present but cGau missing anz is 2.
// Each of the first three stages is read back when anz equals its position, recomputed when anz is
// smaller and skipped when anz is larger.
int anz=0;
String op[]= new String[] {"aFFT", "bMe1", "cGau", "dCan", "eMe2"};
for(int i=0; i==anz && i<op.length; i++) {
  File dy2 = new File(root+"/"+op[i]);
  if( dy2.exists() && dy2.isDirectory() ) { anz++; }
}
float a[]=null;
// The unfiltered copy is needed only by the final median, which is recomputed whenever anz is
// below 5.
if( anz < 5) a = src.clone();
	
if( vp ) System.out.print ("filter volume ");

if(anz==1) {
  // 'f' asks readVol for float voxels, taken from index 3 of its result.
  Object zus[] = xImageVolIO.readVol(root+"/"+op[anz-1], 'f');
  src = (float[])zus[3];
} else if(anz<1){
// fft filter, slice by slice
for(int k=0; k<mz; k++) { if (vp) {int dig=1;
	// dig is the digit count of k: k=9 gives ceil(0.954)=1, k=10 gives ceil(1+1e-7)=2; the small
	// term lifts exact powers of ten to the next digit count.
	if (k>0) dig=(int)(Math.ceil(Math.log(k)/Math.log(10)+10e-8));
	System.out.print(k); for (int j=0; j<dig; j++) System.out.print("\b"); }
	
	// The transform works on one 2D slice at a time, so this filter never mixes neighbouring
	// slices; each result is copied back into src at the same offset.
	float slice[]=new float[mx2*my];
	System.arraycopy(src,   k*mx2*my, slice, 0, mx2*my);
	slice=fftFilt (mx2, my, slice, sl, ss, stmod, srt);
	System.arraycopy(slice, 0,        src,   k*mx2*my, mx2*my);
}
// Intermediate results are written only when a root folder is given.
if (root!=null) xImageVolIO.writeVol(root+"/aFFT", "FFT_", false, src, new int[] {mx2, my, mz}, new double[] {dx, dy, dz});
}

if( vp ) System.out.println ();

// The middle slice of the FFT result is shown only when that stage was computed or read here.
if (anz <=1 && vp) {
//prepare display
xDisplay di00=new xDisplay ("FFT Filtered volume"); di00.keepRel=true; di00.exitOnWindow=true;
int s[] = new int[mx2*my]; 
for(int i=0; i<mx2*my; i++) { int zl=mx2*my*(mz/2); if(src[zl+i]>0) s[i]=(int)src[zl+i]; else s[i] = 0; }
di00.xdisp (mx2, my, s);
}
if( vp ) System.out.println ("median");

if(anz==2){  //median
  Object zus[] = xImageVolIO.readVol(root+"/"+op[anz-1], 'f');
  src = (float[])zus[3];
} else if(anz<2) {
// Cube median with half width hm in every direction, so 125 values for an inner voxel at hm=2.
if( hm>0 ) src=median( mx2, my, mz, src, hm, hm, hm);
if (root!=null) xImageVolIO.writeVol(root+"/bMe1", "Me1_", false, src, new int[] {mx2, my, mz}, new double[] {dx, dy, dz});
}

if( vp ) System.out.println ("Gauss");

double bb[]=null;
if(anz==3){
  Object zus[] = xImageVolIO.readVol(root+"/"+op[anz-1], 'd');
  bb = (double[])zus[3];
} else if(anz<3){
// Copied to double for xGauss; all three lengths must be positive, else the values stay
// unsmoothed.
double bd[]=new double[src.length]; for (int i=0; i<src.length; i++) bd[i]=src[i];
if( lx>0 && ly>0 && lz>0)
 bb=xGauss.gauss3D(bd, mx2, my, mz, sx, sy, sz, lx, ly, lz);
else bb=bd;
if (root!=null) xImageVolIO.writeVol(root+"/cGau", "Gau_", false, bb, new int[] {mx2, my, mz}, new double[] {dx, dy, dz});
}

if (anz <=3 && vp) {
//prepare display
xDisplay di00=new xDisplay ("FFT and Gauss Filtered volume"); di00.keepRel=true; di00.exitOnWindow=true;
int s[] = new int[mx2*my]; 
for(int i=0; i<mx2*my; i++) { int zl=mx2*my*(mz/2); if(bb[zl+i]>0) s[i]=(int)bb[zl+i]; else s[i] = 0; }
di00.xdisp (mx2, my, s);
}

if (vp) System.out.println("Canny");

double gradient[]=null;
if(anz>=4){
  Object zus[] = xImageVolIO.readVol(root+"/"+op[anz-1], 'd');
  gradient = (double[])zus[3];
} else if(anz<4){
System.gc();
// The 3D gradient is taken from the Gauss result bb with the voxel sizes and both thresholds
// passed through.
gradient=xCanny3D.canny3DEdge( mx2, my, mz, bb, dx, dy, dz, canLow, canHigh );

if (root!=null) xImageVolIO.writeVol(root+"/dCan", "Can_", true, gradient, new int[] {mx2, my, mz}, new double[] {dx, dy, dz});
}

if (vp)  { double mima[]=getMinMax(gradient);
System.out.println("Canny min: "+mima[0]+", max: "+mima[1]);
}

if (vp) System.out.println ("boolean canny");
boolean bupm[] = new boolean[gradient.length];
// Each voxel with a positive gradient value is an edge voxel.
for (int i=0; i<gradient.length; i++) if (gradient[i]>0) bupm[i]=true;

if (vp) System.out.println ("find ud");
// Brightness labels are taken from src as it stands here, which is the first median result when
// that stage ran or was read, over the 6-neighbourhood.
int ud[] = findUd( mx2, my, mz, src, bupm);



if (vp) { int c0[] = new int[mx2*my]; 
xDisplay di=new xDisplay ("Canny volume"); di.keepRel=true; di.exitOnWindow=true; 
for(int i=0; i<mx2*my; i++) {
int zl=mx2*my* (mz/2);
// White marks edges, red brighter neighbours, blue darker neighbours and black everything else,
// all in the middle slice.
if (ud[zl+i]==2) c0[i] = (new Color(255, 255, 255)).getRGB();
else if (ud[zl+i]==1) c0[i] = (new Color(255, 0, 0)).getRGB();
else if (ud[zl+i]==-1) c0[i] = (new Color(0, 0, 255)).getRGB();
else c0[i] = (new Color(0, 0, 0)).getRGB();
}
di.trueColor=true; di.xdisp (mx2, my, c0); }

if (vp) System.out.println ("median");

if(anz>=5){
  Object zus[] = xImageVolIO.readVol(root+"/"+op[anz-1], 'd');
  src = (float[])zus[3];
} else if(anz<5) {
// Unlike the 2D path this uses a plain cube median of the unfiltered copy, without edges as
// constraints.
if( he>0 )  src=median( mx2, my, mz, a, he, he, he);
else src=a;
if (root!=null) xImageVolIO.writeVol(root+"/eMe2", "Me2_", false, src, new int[] {mx2, my, mz}, new double[] {dx, dy, dz});
}

if (vp) { float mima[]= getMinMax(src); System.out.println ("med. constr. min: "+mima[0]+", max: "+mima[1]); }

if (vp) { xDisplay di22=new xDisplay ("Median constrained filtered volume"); di22.keepRel=true; di22.exitOnWindow=true;
int s[] = new int[mx2*my]; for(int i=0; i<mx2*my; i++) { int zl=mx2*my*(mz/2); if(src[zl+i]>0) s[i]=(int)src[zl+i]; else s[i] = 0; }
di22.xdisp (mx2, my, s);
}

if( vp ) System.out.println ("CRG");
boolean bmx[] = totCRG3D(mx2, my, mz, src, dx, dy, dz, vp, ud, bupm, fktUp, fktLow, eps, cd);
return bmx;
} catch (Throwable e) { throw sneakyThrow(e); } }


// ----------------------------------------------
// totCRG2D  (region growing)
// ----------------------------------------------
public static boolean[] totCRG2D(int mx2, int my, float[] src, double dx, double dy,
  boolean vp, int ud[], boolean bupm[], double fktUp, double fktLow, double eps, double cd) {

// The window exists only with vp, and every later display call here is guarded by vp.
xDisplay di=null;
if( vp ) { di=new xDisplay ("totCRG2D"); di.keepRel=true; di.exitOnWindow=true; di.trueColor = true; }

// growingBuffer holds 0 for pixels not in an accepted region, 1 for accepted upper regions and -1
// for accepted lower regions; rejected growths leave no trace, so their pixels can still seed or
// join later regions.
int growingBuffer[] = new int[src.length]; 
// Every pixel is tried as a seed in scan order; pixels already in an accepted region are never
// used as seeds again.
for (int k=0; k<src.length; k++) {
if(growingBuffer[k]==0 && ud[k]==1 && fktUp>=0) { // not yet grown, brighter neighbour of an edge
  //grow pos.
  int col = k%mx2, row = k/mx2; 
  // Upward growth accepts values from the seed value upwards; (int)Math.pow(2, 31) saturates at
  // 2147483647, so the upper bound is 2147483646.
  double schwMin = src[k], schwMax = (int)Math.pow(2, 31)-1; 
  int anzGr[] = new int[3];
  // grtyp -1 keeps pixels of accepted lower regions from counting as matches; the seed column and
  // row are the start, and 4-neighbour growth is requested.
  int grbuf[] = conreggro2D(mx2, my, dx, dy, col, row, 4, schwMin, schwMax, eps, cd, src, ud, growingBuffer, -1, anzGr);

	  //def. area ranking
	  if(grbuf.length > 0) {
	     // Share of border pixels labelled 1: with 2 labelled -1, 7 labelled 1 and 1 other, nrela
	     // is 7/10 = 0.7, which passes the default fktUp 0.7. A region without border pixels, such
	     // as a single pixel, gives 0/0 = NaN and is rejected.
	     double nrela = anzGr[1]/((double)anzGr[1]+ (double)anzGr[0] + (double)anzGr[2]);
		  if( nrela >= fktUp) { for(int j=0; j<grbuf.length; j++) growingBuffer[grbuf[j]] = 1;
		  	if(vp) System.out.println ("pos grbuf.length: "+grbuf.length+", nrela: "+nrela+", relU: "+fktUp);
		  }
	  }
	  
} else if (growingBuffer[k] == 0 && ud[k]==-1 && fktLow >= 0) {
	  //grow neg.
	  int col = k%mx2, row = k/mx2; 
	  // Downward growth mirrors the upward case: values up to the seed value, bounded below by
	  // -2147483647, with accepted upper regions excluded through grtyp 1.
	  double schwMin = -(int)Math.pow(2, 31), schwMax = src[k]; 
	  int anzGr[] = new int[3];
	  int grbuf[] = conreggro2D(mx2, my, dx, dy, col, row, 4, schwMin, schwMax, eps, cd, src, ud, growingBuffer, 1, anzGr);
	  
	  //def. area ranking
	  if(grbuf.length > 0) {
	     // Share of border pixels labelled -1, compared with fktLow in the same way.
	     double nrela = anzGr[0]/ ((double)anzGr[0]+ (double)anzGr[1] + (double)anzGr[2]);
		  if( nrela >= fktLow) { for(int j=0; j<grbuf.length; j++) growingBuffer[grbuf[j]] = -1;
		  	if(vp) System.out.println ("neg grbuf.length: "+grbuf.length+", nrela: "+nrela+", relL: "+fktLow);
		  }
	  }
}
// After every 10000 seeds and after the last one, the display shows upper regions red and lower
// regions blue.
if (vp) {  if ((k+1)%10000==0 || k==src.length-1) {	// every 10000 pixel display
	int c0[] = new int[mx2 * my];
	for(int i=0; i<c0.length; i++) { 
	if (growingBuffer[i]==1) c0[i] = (new Color(255, 0, 0)).getRGB();
	else if (growingBuffer[i]==-1) c0[i] = (new Color(0, 0, 255)).getRGB();
	else c0[i] = (new Color(0, 0, 0)).getRGB();
	}
	di.xdisp (mx2, my, c0); }
}
} // for k

// 4-neighbour offsets as flat index steps plus column and row deltas, the deltas serving the
// border test.
Object nba[]=createNeighbours(mx2, my, 0, 4);
int nbIndices[]=(int[])nba[0];
int nbCols[]=(int[])nba[1];
int nbRows[]=(int[])nba[2];

boolean bxmask[] = new boolean[growingBuffer.length];
// The mask holds every upper-region pixel plus each edge pixel whose four neighbours all lie in
// the image and are each an upper-region or edge pixel; lower regions never enter the mask.
for(int k=0; k<src.length; k++) {
	if (growingBuffer[k]==1) bxmask[k]=true;
	else if( bupm[k] ) {  // edge pixel: kept if all neighbours lie inside and are grown up or edge pixels
	   boolean growDown = true;
		for(int i=0; growDown && i<nbIndices.length; i++) {
		   int xi=k+nbIndices[i]; int col=k%mx2+nbCols[i], row=k/mx2+nbRows[i];
		   // The bounds tests come first so the || short-circuits before growingBuffer[xi] and
		   // bupm[xi] are read; an edge pixel on the image border therefore never joins the mask.
		   if ( 0 > col  || col >= mx2 ||  0 > row || row >= my || growingBuffer[xi]!=1 && !bupm[xi]) growDown=false;
		}
		if(growDown) bxmask[k] = true;
	}
} // for k

if(vp) {
int c0[] = new int[mx2 * my]; 
for(int i=0; i<mx2*my; i++) 
if (bxmask[i]) c0[i] = (new Color(255, 0, 0)).getRGB(); else c0[i] = (new Color(0, 0, 0)).getRGB();
di.xdisp (mx2, my, c0); }

return bxmask;
}


// ----------------------------------------------
// totCRG3D  (region growing)
// ----------------------------------------------
public static boolean[] totCRG3D(int mx2, int my, int mz, float[] src, double dx, double dy, double dz,
  boolean vp, int ud[], boolean bupm[], double fktUp, double fktLow, double eps, double cd) {

// Same two passes as totCRG2D over a volume, with 6-neighbour growth and the progress display
// taken from the middle slice.
xDisplay di=null;
if( vp ) { di=new xDisplay ("totCRG3D"); di.keepRel=true; di.exitOnWindow=true; di.trueColor = true; }

int growingBuffer[] = new int[src.length]; 
for (int k=0; k<src.length; k++) {
if(growingBuffer[k]==0 && ud[k]==1 && fktUp>=0) { // not yet grown, brighter neighbour of an edge
  //grow pos.
  int col = k%mx2, row = ( k/mx2)%my, slice = k/(mx2*my); 
  double schwMin = src[k], schwMax = (int)Math.pow(2, 31)-1; 
  int anzGr[] = new int[3];
 
int grbuf[] = conreggro3D(mx2, my, mz, dx, dy, dz, col, row, slice, 6, schwMin, schwMax, eps, cd, src, ud, growingBuffer, -1, anzGr);

	  //def. area ranking
	  if(grbuf.length > 0) {
	     // As in 2D, the share of border voxels labelled 1, which is NaN and thus rejected when
	     // the region has no border voxel.
	     double nrela = anzGr[1]/((double)anzGr[1]+ (double)anzGr[0] + (double)anzGr[2]);
		  if( nrela >= fktUp) { for(int j=0; j<grbuf.length; j++) growingBuffer[grbuf[j]] = 1;
		  	if(vp) System.out.println ("pos grbuf.length: "+grbuf.length+", nrela: "+nrela+", relU: "+fktUp);
		  }
	  }
	  
} else if (growingBuffer[k] == 0 && ud[k]==-1 && fktLow >= 0) {
	  //grow neg.
	  int col = k%mx2, row = ( k/mx2)%my, slice = k/(mx2*my); 
	  double schwMin = -(int)Math.pow(2, 31), schwMax = src[k]; 
	  int anzGr[] = new int[3];
	  int grbuf[] = conreggro3D(mx2, my, mz, dx, dy, dz, col, row, slice, 6, schwMin, schwMax, eps, cd, src, ud, growingBuffer, 1, anzGr);

	  //def. area ranking
	  if(grbuf.length > 0) {
	     double nrela = anzGr[0]/ ((double)anzGr[0]+ (double)anzGr[1] + (double)anzGr[2]);
		  if( nrela >= fktLow) { for(int j=0; j<grbuf.length; j++) growingBuffer[grbuf[j]] = -1;
		  	if(vp) System.out.println ("neg grbuf.length: "+grbuf.length+", nrela: "+nrela+", relL: "+fktLow);
		  }
	  }
}
// Progress display after every 1000 seeds, middle slice only.
if (vp) {  if ((k+1)%1000==0 || k==src.length-1) {	// every 1000 pixel display

	int c0[] = new int[mx2 * my]; int ff=mx2 * my * (mz/2);
	for(int i=0; i<c0.length; i++) { 
	if (growingBuffer[ff+i]==1) c0[i] = (new Color(255, 0, 0)).getRGB();
	else if (growingBuffer[ff+i]==-1) c0[i] = (new Color(0, 0, 255)).getRGB();
	else c0[i] = (new Color(0, 0, 0)).getRGB();
	}
	di.xdisp (mx2, my, c0); }
}
} // for k

// Offsets of the 6 face neighbours in x, y and z.
Object nba[]=createNeighbours(mx2, my, mz, 6);
int nbIndices[]=(int[])nba[0];
int nbCols[]=(int[])nba[1];
int nbRows[]=(int[])nba[2];
int nbSlis[]=(int[])nba[3];

boolean bxmask[] = new boolean[growingBuffer.length];
// Upper-region voxels plus each edge voxel whose six neighbours all lie in the volume and are
// upper-region or edge voxels.
for(int k=0; k<src.length; k++) {
	if (growingBuffer[k]==1) bxmask[k]=true;
	else if( bupm[k] ) {  // edge voxel: kept if all neighbours lie inside and are grown up or edge voxels
	   boolean growDown = true;
		for(int i=0; growDown && i<nbIndices.length; i++) {
		   int xi=k+nbIndices[i]; int xcol=k%mx2+nbCols[i], xrow=(k/mx2)%my+nbRows[i], xslic=k/(mx2*my)+nbSlis[i];
		   if( 0 > xcol  || xcol >= mx2 ||  0 > xrow || xrow >= my ||  0 > xslic || xslic >= mz
		      || growingBuffer[xi]!=1 && !bupm[xi]) growDown=false;
		}
		if(growDown) bxmask[k] = true;
	}
}

if(vp) {
int c0[] = new int[mx2 * my]; int ff=mx2 * my * (mz/2);
for(int i=0; i<mx2*my; i++) 
if (bxmask[ff+i]) c0[i] = (new Color(255, 0, 0)).getRGB(); else c0[i] = (new Color(0, 0, 0)).getRGB();
di.xdisp (mx2, my, c0); }

return bxmask;
}


// ----------------------------------------------
// conreggro2D  (constrained region growing)
// ----------------------------------------------
public static int[] conreggro2D(int mx2, int my, double dx, double dy, int c1, int r1,
		int neighbours, double schwMin, double schwMax, double eps, double cd, float[] src, int[] ud, 
		int[] growingBuffer, int grtyp, int anzGr[]) {

// Grows one region from the seed (c1, r1) and returns its flat indices, or an empty array when no
// start fits; anzGr receives the border counts the caller ranks the region by.
Object nba[]=createNeighbours(mx2, my, 0, neighbours);
int neighbourIndices[] = (int[])nba[0];
int[] neighbourCols = (int[])nba[1];
int[] neighbourRows = (int[])nba[2];
// circular constraint
int cir[][] = createCircMask2D(cd, dx, dy);
int[] circIndices=new int[cir.length];
for(int i=0; i<cir.length; i++) circIndices[i] = cir[i][0] + cir[i][1]*mx2;

//start point around	
int cirgr[][] = createCircMask2D(2*(cd+1), dx, dy);
boolean found = false;
// The first candidate whose circle covers the seed, contains no edge pixel and has enough matches
// becomes the start; with a one-pixel circle only the seed itself can cover the seed.
for(int i=0; !found && i<cirgr.length; i++) {
	int col = c1+cirgr[i][0];	
	int row = r1+cirgr[i][1];
	int match = 0; boolean enough = false, isCenter = false;
	for(int j=0; j<cir.length; j++) {
		int col2 = col+cir[j][0];	
		int row2 = row+cir[j][1];
		if( 0 > col2  || col2 >= mx2 ||  0 > row2 || row2 >= my) continue;
		// col2 and row2 lie in the image here, so this index equals col2 + row2*mx2.
		int index = col+row*mx2+circIndices[j];
		if( growingBuffer[index] != grtyp && schwMin <= src[index] && src[index] <= schwMax)
			match++;
		if( ud[index]==2 ) enough = true;
		if(col2 == c1 && row2 == r1) isCenter = true;
	}
	// The ratio divides by the full mask size, so mask pixels outside the image count as misses:
	// 16 matches in a 21-pixel mask with 5 outside gives 0.76, enough for eps 70. With eps of 0 or
	// less the ratio test always passes.
	if( isCenter && !enough && ((double)match/cir.length >= eps/100)) {
		c1 = col; r1 = row;
		found = true;
	}
}

// No valid start: the caller sees length 0 and skips the ranking.
if(!found) return new int[0];

// stack of pixels whose neighbours are still to be checked
int[] front = new int[mx2*my];
front[0] = c1 + r1*mx2;
int anzFront = 1;
// Bounding box of the grown pixels, needed later for the border count.
int colMin = Integer.MAX_VALUE, colMax = Integer.MIN_VALUE;
int rowMin = Integer.MAX_VALUE, rowMax = Integer.MIN_VALUE;
int count = 0; 
int grbuf[] = new int[src.length]; 

//load neighbours and check ------------------------------------------------
boolean hit[] = new boolean[src.length]; // all checked pixels
while (anzFront>0) {
	int index=front[--anzFront];
	int col2 = index%mx2, row2 = index/mx2;
	for(int j=0; j<neighbourIndices.length; j++) {
		int index2= neighbourIndices[j] + index;
		int col3 = neighbourCols[j] + col2; 
		int row3 = neighbourRows[j] + row2;
		// The column and row test catches steps that would wrap across a row end, which the flat
		// offset alone does not show.
		if( 0 > col3  || col3 >= mx2 ||  0 > row3 || row3 >= my) continue;
		if(!hit[index2]) {
		   // check all pixels in the circular mask
		   int match = 0; 
		   boolean enough = false;  
		   for(int k=0; k<circIndices.length; k++) {
			int col4 = col3 + cir[k][0];
			int row4 = row3 + cir[k][1];
			if( 0 > col4  || col4 >= mx2 ||  0 > row4 || row4 >= my) continue;
			int index3 = index2+circIndices[k];
			if( growingBuffer[index3]!= grtyp && schwMin <= src[index3] && src[index3] <= schwMax)
				match++;
			if( ud[index3]==2 ) enough = true; // do not grow into a detected edge
		   }
		   //register new pixel, if enough matching pixels in the circular mask
		   if(!enough && ((double)match/cir.length >= eps/100)) {
		   	front[anzFront++] = index2;
		   	grbuf[count++] = index2;
							
			//expand  rectangular frontier
			if(col3<colMin) colMin = col3;
			if(col3>colMax) colMax = col3;
			if(row3<rowMin) rowMin = row3;
			if(row3>rowMax) rowMax = row3;
		   }
		}
		hit[index2] = true;
	}
}//while

int anzGrown = count;

//accept the not yet grown pixels of the circular masks around the grown pixels  -------------------
Arrays.fill(hit, false); //clear hits
for(int j=0; j<anzGrown; j++) hit[grbuf[j]] = true;
for (int k=0; k<anzGrown; k++) {
  	   // check all pixels in the circular mask
  	   for(int i=0; i<circIndices.length; i++) {
				int index = grbuf[k] + circIndices[i];
			   int col3 = grbuf[k]%mx2 + cir[i][0];
			   int row3 = grbuf[k]/mx2 + cir[i][1];
			   if( 0 > col3  || col3 >= mx2 ||  0 > row3 || row3 >= my ) continue;
			   if (!hit[index] && growingBuffer[index] != grtyp && ud[index] !=2 && schwMin <= src[index] && src[index] <= schwMax) {
 	 		      grbuf[count++] = index;
				   // expand frontier
				   if(col3 < colMin) { colMin = col3; }
				   if(col3 > colMax) { colMax = col3; }
				   if(row3 < rowMin) { rowMin = row3; }
				   if(row3 > rowMax) { rowMax = row3; }
				   hit[index] = true;
	   		   }
				}
}
int grbuf2[]=Arrays.copyOfRange(grbuf, 0, count);

// count border pixels by their up / down classification
if (anzGr != null) {
// Grown pixels are rasterised into their bounding box, and a pixel counts as border when one of
// its 4 neighbours inside the box is not grown. Neighbours outside the box are ignored, so a
// straight 3x1 strip has no border pixel at all.
anzGr[0] = anzGr[1] = anzGr[2] = 0;
int w = colMax-colMin+1, h = rowMax-rowMin+1;
boolean rect[]=new boolean[w*h];
for(int i=0; i<grbuf2.length; i++)
	rect[grbuf2[i]%mx2-colMin + (grbuf2[i]/mx2-rowMin) * w] = true;

for (int k=0; k<grbuf2.length; k++) {
    int col2 = grbuf2[k]%mx2, row2 = grbuf2[k]/mx2;

	 // border pixel, if a neighbour inside the bounding box is not grown
	 boolean edge = false;
	 for(int i=0; !edge && i<neighbourIndices.length; i++) {
	    int col3 = col2-colMin + neighbourCols[i];
	    int row3 = row2-rowMin + neighbourRows[i];
	    if (0 <= col3 && col3 < w && 0 <= row3 && row3 < h && !rect[col3 + row3 * w]) edge = true;
	 }
	 if(!edge) continue;
 	 
 	 // Border pixels labelled -1 count in anzGr[0], those labelled 1 in anzGr[1] and all others in
 	 // anzGr[2].
 	 if (ud[grbuf2[k]]==-1) anzGr[0]++; else if (ud[grbuf2[k]]==1) anzGr[1]++; else anzGr[2]++;
}
}

return grbuf2;
}


// ----------------------------------------------
// conreggro3D  (constrained region growing)
// ----------------------------------------------
public static int[] conreggro3D(int mx2, int my, int mz, double dx, double dy, double dz, int c1, int r1, int s1,
		int neighbours, double schwMin, double schwMax, double eps, double cd, float[] src, int[] ud,
		int[] growingBuffer, int grtyp, int[] anzGr) {

// The growth here always uses the 6 face neighbours, built from the volume size.
Object nba[]=createNeighbours(mx2, my, mz, 6);
int neighbourIndices[] = (int[])nba[0];
int[] neighbourCols = (int[])nba[1];
int[] neighbourRows = (int[])nba[2];
int[] neighbourSlis = (int[])nba[3];

// circular constraint
int cir[][] = createCircMask3D(cd, dx, dy, dz);
int[] circIndices=new int[cir.length];
for(int i=0; i<cir.length; i++) circIndices[i] = cir[i][0] + cir[i][1]*mx2 + cir[i][2]*mx2*my;

// Candidate starts from a sphere of diameter 2*(cd+1); for cd=0.5 that is 19 offsets (centre, 6
// faces, 12 edges), tried with z changing slowest.
int cirgr[][] = createCircMask3D(2*(cd+1), dx, dy, dz);
boolean found = false;
for(int i=0; !found && i<cirgr.length; i++) {
	int col = c1+cirgr[i][0];	
	int row = r1+cirgr[i][1];
	int slice = s1+cirgr[i][2];
	int match = 0; boolean enough = false, isCenter = false;
	for(int j=0; j<cir.length; j++) {
		int col2 = col+cir[j][0];	
		int row2 = row+cir[j][1];
		int slice2 = slice+cir[j][2];
	        
		if( 0 > col2  || col2 >= mx2 ||  0 > row2 || row2 >= my  
		  ||  0 > slice2 || slice2 >= mz) continue;
		int index = col+row*mx2 + slice* mx2*my +circIndices[j];
		if( growingBuffer[index] != grtyp && schwMin <= src[index] && src[index] <= schwMax) match++;
		if( ud[index]==2 ) enough = true;
		if(col2 == c1 && row2 == r1 && slice2 == s1) isCenter = true;
	}
	if( isCenter && !enough && ((double)match/cir.length >= eps/100)) {
		found = true;
		c1 = col; r1 = row; s1 = slice;
	}
}
if(!found) return new int[0];
// Unlike the 2D version, the start voxel is stored in grbuf, marked hit and included in the
// bounding box from the outset.
int start = c1 + r1*mx2 + s1*mx2*my;

//stack of voxels whose neighbours are still to be checked
int front[]=new int[mx2*my];
front[0] = start; int anzFront=1;

int colMin=start%mx2, colMax=colMin;
int rowMin=(start/mx2)%my, rowMax=rowMin;
int slisMin=start/(mx2*my), slisMax=slisMin;

//growing buffer, starts with the seed voxel
int grbuf[] = new int[mx2*my]; 
grbuf[0]=start; int anzGr2=1;

//load neighbours and check ------------------------------------------------
boolean hit[] = new boolean[src.length] ; // all checked voxels
hit[start] = true;
while (anzFront>0) {
  int ffi = front[--anzFront];
  int col2 = ffi%mx2, row2 = (ffi/mx2)%my, slice2 = ffi/(mx2*my);
  // check all neighbours
  for(int i=0; i<neighbourIndices.length; i++) {
	int xi= neighbourIndices[i] + ffi;
	int col3 = neighbourCols[i] + col2; 
	int row3 = neighbourRows[i] + row2;
	int slice3 = neighbourSlis[i] + slice2;
	if( 0 > col3  || col3 >= mx2 ||  0 > row3 || row3 >= my || 0 > slice3 || slice3 >= mz) continue;
	if(!hit[xi]) {
	   // check all voxels in the circular mask
  	   int match = 0; 
  	   boolean enough = false;  
	   for(int ii=0; ii<circIndices.length; ii++) {
		int col4 = col3 + cir[ii][0];
		int row4 = row3 + cir[ii][1];
		int slice4 = slice3 + cir[ii][2];
		if( 0 > col4  || col4 >= mx2 ||  0 > row4 || row4 >= my || 0 > slice4 || slice4 >= mz) continue;
		int index = xi + circIndices[ii];
		if( growingBuffer[index]!= grtyp && schwMin <= src[index] && src[index] <= schwMax)
			match++;
		if( ud[index]==2 ) enough = true; // do not grow into a detected edge
	   }
	   //register new voxel, if enough matching voxels in the circular mask
	   if(!enough && ((double)match/cir.length >= eps/100)) {
		front[anzFront++] = xi;
		// Once a push reaches the length, the stack is copied to twice its size, so the next push
		// always has room.
		if(anzFront >= front.length) { front = Arrays.copyOf(front, 2*front.length); System.gc(); }
		grbuf[anzGr2++] = xi;
		if(anzGr2 >= grbuf.length) { grbuf = Arrays.copyOf(grbuf, 2*grbuf.length); System.gc(); }
		if(col3<colMin) colMin = col3;
		if(col3>colMax) colMax = col3;
		if(row3<rowMin) rowMin = row3;
		if(row3>rowMax) rowMax = row3;
		if(slice3<slisMin) slisMin = slice3;
		if(slice3>slisMax) slisMax = slice3;
	   }
	}
	hit[xi] = true;
  }//for i
}

int anzGrown = anzGr2;

//accept the not yet grown voxels of the circular masks around the grown voxels  -------------------
Arrays.fill(hit, false); //clear hits
for(int j=0; j<anzGrown; j++) hit[grbuf[j]] = true;
for (int k=0; k<anzGrown; k++) {
  	   // check all voxels in the circular mask
  	   for(int i=0; i<circIndices.length; i++) {
				int index = grbuf[k] + circIndices[i];
			   int col3 = grbuf[k]%mx2    + cir[i][0]; 
			   int row3 =(grbuf[k]/mx2)%my + cir[i][1]; 
			   int slice3 = grbuf[k]/(mx2*my) + cir[i][2];
			   
			   if( 0 > col3  || col3 >= mx2 ||  0 > row3 || row3 >= my  ||  0 > slice3 || slice3 >= mz) continue;

			   if (!hit[index] && growingBuffer[index]!=grtyp && ud[index] !=2
			      && schwMin <= src[index] && src[index] <= schwMax) {
 	 		      grbuf[anzGr2++] = index;
 	 		      // The same doubling guards grbuf in the second pass.
 	 		      if(anzGr2 >= grbuf.length) grbuf = Arrays.copyOf(grbuf, 2*grbuf.length);
				   //expand  rectangular frontier
				   if(col3 < colMin) { colMin = col3; }
				   if(col3 > colMax) { colMax = col3; }
				   if(row3 < rowMin) { rowMin = row3; }
				   if(row3 > rowMax) { rowMax = row3; }
	 			   if(slice3 < slisMin) { slisMin = slice3; }
				   if(slice3 > slisMax) { slisMax = slice3; }
				   
				   hit[index] = true;
	   		   }
				}
}
int grbuf2[]=Arrays.copyOfRange(grbuf, 0, anzGr2);

// count border voxels by their up / down classification
if (anzGr != null) {
anzGr[0]=anzGr[1]=anzGr[2]=0;

//rasterize grown area in its bounding box
int w = colMax-colMin+1, h = rowMax-rowMin+1, d = slisMax-slisMin+1;
// For a region spanning columns 3..7, rows 10..11 and slice 4 only, w=5, h=2, d=1 gives 10 cells.
boolean rect[]=new boolean[w * h * d];
for(int i=0; i<grbuf2.length; i++)
	rect[grbuf2[i]%mx2 - colMin + ((grbuf2[i]/mx2)%my-rowMin)*w 
	+ (grbuf2[i]/(mx2*my)-slisMin)*w*h] = true;

for (int k=0; k<grbuf2.length; k++) {
	 int col2 = grbuf2[k]%mx2, row2 = (grbuf2[k]/mx2)%my, slice2 = grbuf2[k]/(mx2*my);

	 // border voxel, if a neighbour inside the bounding box is not grown
	 boolean edge = false;
	 for(int i=0; !edge && i<neighbourIndices.length; i++) {
	    int col3 = col2-colMin+neighbourCols[i];
	    int row3 = row2-rowMin+neighbourRows[i];
	    int slice3 = slice2-slisMin+neighbourSlis[i];
	    // A voxel is a border voxel when one of its 6 neighbours inside the box is not grown;
	    // neighbours outside the box are ignored.
	    if (0 <= col3 && col3 < w && 0 <= row3 && row3 < h && 0 <= slice3 && slice3 < d
	      && !rect[col3 + row3 * w + slice3 * w * h])
	    	edge = true;
	 }
	 if(!edge) continue;
 	 if (ud[grbuf2[k]]==-1) anzGr[0]++; else if (ud[grbuf2[k]]==1) anzGr[1]++; else anzGr[2]++;
}
}

return grbuf2;
}



// ----------------------------------------------
// findUd: marks edge pixels with 2 and their darker / brighter neighbours with -1 / 1
// ----------------------------------------------
public static int[] findUd( int mx2, int my, float[] src, boolean bupm[]) {
// Uses the 4-neighbourhood, with column and row deltas for the border test.
Object nba[]=createNeighbours(mx2, my, 0, 4);
int[] nbIndices = (int[])nba[0];
int[] nbCols = (int[])nba[1], nbRows = (int[])nba[2];

// A pixel next to several edges keeps the label from the last edge in scan order, and a neighbour
// exactly as bright as the edge keeps its earlier label; with an edge at 100, a neighbour at 120
// gets 1 and one at 80 gets -1.
int ud[] = new int[bupm.length];
for (int k=0; k<bupm.length; k++) {
	if( bupm[k] ) {  // edge pixel
		ud[k]=2;
		//neighbourhood
		for(int i=0; i<nbIndices.length; i++) {
		    int xi=k+nbIndices[i]; int col=k%mx2+nbCols[i], row=k/mx2+nbRows[i];
			 //remain on boundary
			 if ( 0 > col  || col >= mx2 ||  0 > row || row >= my ) continue;

			 // Neighbours that are edges themselves keep their label 2.
			 if (bupm[xi])	continue;
 	 		 if (src[xi] < src[k]) ud[xi] = -1;
 	 		 else if (src[xi] > src[k]) ud[xi] = 1;
		}
	}
}
return ud;
}


// ----------------------------------------------
// findUd: marks edge voxels with 2 and their darker / brighter neighbours with -1 / 1
// ----------------------------------------------
public static int[] findUd(int mx2, int my, int mz, float[] src, boolean bupm[]) {
// Same labelling over the 6-neighbourhood of a volume.
Object nba[]=createNeighbours(mx2, my, mz, 6);
int[] nbIndices = (int[])nba[0];
int[] nbCols = (int[])nba[1], nbRows = (int[])nba[2], nbSlis = (int[])nba[3];

int ud[] = new int[bupm.length];
for (int k=0; k<bupm.length; k++) {
	if( bupm[k] ) {  // edge voxel
		ud[k]=2;
		//neighbourhood
		for(int i=0; i<nbIndices.length; i++) {
		    int xi=k+nbIndices[i]; int col=k%mx2+nbCols[i], row=(k/mx2)%my+nbRows[i], slic=k/(mx2*my)+nbSlis[i];
			 //not leave boundary
			 if ( 0 > col  || col >= mx2 ||  0 > row || row >= my || 0 > slic || slic >= mz) continue;

			 if (bupm[xi])	continue;
 	 		 if (src[xi] < src[k]) ud[xi] = -1;
 	 		 else if (src[xi] > src[k]) ud[xi] = 1;
		}
	}
}
return ud;
}


// ----------------------------------------------
// median
// ----------------------------------------------
public static float[] medianx( int s, int a, float pixel1d[], int xHalf) {
// Median along each row over 2*xHalf+1 values, clipped at the row ends; index z/2 takes the upper
// middle, so a clipped window of four sorted values {1, 3, 5, 7} yields 5.
float[] result = new float[pixel1d.length];
int sz = 2*xHalf+1;
for(int k=0; k<a; k++)
for(int i=0; i<s; i++) {
	int z=0;
	float[] s2 = new float[sz];
	for(int j=-xHalf; j<=xHalf; j++) if (0<= i+j && i+j < s) s2[z++] = pixel1d[i+j+k*s];
	Arrays.sort(s2,0,z );
	result[i+k*s] = s2[(int)(z/2.)];
}
return result;
}

/**
 * Same median along each column, with the window clipped at the top and bottom.
 */
public static float[] mediany( int s, int a, float pixel1d[], int yHalf) {
float[] result = new float[pixel1d.length];
int sz = 2*yHalf+1;
for(int k=0; k<a; k++)
for(int i=0; i<s; i++) {
	int z=0;
	float[] s2 = new float[sz];
	for(int j=-yHalf; j<=yHalf; j++) if (0<= j+k && j+k < a) s2[z++] = pixel1d[i+(j+k)*s];
	Arrays.sort(s2,0,z );
	result[i+k*s] = s2[(int)(z/2.)];
}
return result;
}




/**
 * Window median clipped at the image border: with half width 2 an inner pixel uses 25 values
 * (index 12), a corner pixel only 9 (index 4).
 */
public static int[] median( int mx2, int my, int s[], int xHalf, int yHalf) {
int result[] = new int[s.length];
int sz = (2*xHalf+1) * (2*yHalf+1);
for(int k=0; k<my; k++)
for(int i=0; i<mx2 ; i++) {
	int z=0;
	int s2[] = new int[sz];
	for(int l=-yHalf; l<=yHalf; l++)
	for(int j=-xHalf; j<=xHalf; j++) if (0<= i+j && i+j < mx2 && 0<= l+k && l+k < my) s2[z++] = s[i+j+(k+l)*mx2];
	Arrays.sort(s2,0,z );
	result[i+k*mx2] = s2[(int)(z/2.)];
}
return result;
}


/**
 * Float version of the clipped 2D window median, used by image2phase.
 */
public static float[] median(int mx2, int my, float[] s, int xHalf, int yHalf){
float[] result = new float[s.length];
int sz = (2*xHalf+1) * (2*yHalf+1);
for(int k=0; k<my; k++)
for(int i=0; i<mx2; i++) {
int z=0;
float[] s2 = new float[sz];
for(int l=-yHalf; l<=yHalf; l++)
for(int j=-xHalf; j<=xHalf; j++) if (0<= i+j && i+j < mx2 && 0<= l+k && l+k < my) s2[z++] = s[i+j+(k+l)*mx2];
Arrays.sort(s2,0,z );
result[i+k*mx2] = s2[(int)(z/2.)];
}
return result;
}


/**
 * Cube window median over a flat volume indexed x + y*mx2 + z*mx2*my, clipped at all six faces.
 */
public static int[] median( int mx2, int my, int mz, int s[], int xHalf, int yHalf, int zHalf) {
int result[] = new int[s.length];
int sz = (2*xHalf+1) * (2*yHalf+1) * (2*zHalf+1);
for(int slic=0; slic<mz; slic++)
for(int k=0; k<my; k++)
for(int i=0; i<mx2 ; i++) {
	int z=0;
	int s2[] = new int[sz];
	for(int m=-zHalf; m<=zHalf; m++)
	for(int l=-yHalf; l<=yHalf; l++)
	for(int j=-xHalf; j<=xHalf; j++) if (0<= i+j && i+j < mx2 && 0<= l+k && l+k < my && 0 <= m+slic && m+slic < mz) 
	s2[z++] = s[i+j + (l+k)*mx2 + (m+slic)*mx2*my];
	Arrays.sort(s2,0,z );
	result[i+k*mx2+slic*mx2*my] = s2[(int)(z/2.)];
}
return result;
}

/**
 * Same median for volumes stored as one array per slice, s[slice][x + y*mx2]; every slice must
 * have s[0].length entries.
 */
public static int[][] median( int mx2, int my, int mz, int s[][], int xHalf, int yHalf, int zHalf) {
int result[][] = new int[s.length][s[0].length];
int sz = (2*xHalf+1) * (2*yHalf+1) * (2*zHalf+1);
for(int slic=0; slic<mz; slic++)
for(int k=0; k<my; k++)
for(int i=0; i<mx2 ; i++) {
	int z=0;
	int s2[] = new int[sz];
	for(int m=-zHalf; m<=zHalf; m++)
	for(int l=-yHalf; l<=yHalf; l++)
	for(int j=-xHalf; j<=xHalf; j++) if (0<= i+j && i+j < mx2 && 0<= l+k && l+k < my && 0 <= m+slic && m+slic < mz) 
	s2[z++] = s[m+slic][i+j + (l+k)*mx2 ];
	Arrays.sort(s2,0,z );
	result[slic][i+k*mx2] = s2[(int)(z/2.)];
}
return result;
}


/**
 * Float cube median, used by volume2phase for both median steps.
 */
public static float[] median(int mx2, int my, int mz, float[] s, int xHalf, int yHalf, int zHalf){
float[] result = new float[s.length];
int sz = (2*xHalf+1) * (2*yHalf+1) * (2*zHalf+1);
for(int slic=0; slic<mz; slic++)
for(int k=0; k<my; k++)
for(int i=0; i<mx2; i++) {
int z=0;
float[] s2 = new float[sz];
for(int m=-zHalf; m<=zHalf; m++)
for(int l=-yHalf; l<=yHalf; l++)
for(int j=-xHalf; j<=xHalf; j++) if (0<= i+j && i+j < mx2 && 0<= l+k && l+k < my && 0 <= m+slic && m+slic < mz) 
s2[z++] = s[i+j + (l+k)*mx2 + (m+slic)*mx2*my];
Arrays.sort(s2,0,z );
result[i+k*mx2+slic*mx2*my] = s2[(int)(z/2.)];
}
return result;
}

/**
 * Float cube median for volumes stored as one array per slice.
 */
public static float[][] median(int mx2, int my, int mz, float[][] s, int xHalf, int yHalf, int zHalf){
float[][] result = new float[s.length][s[0].length];
int sz = (2*xHalf+1) * (2*yHalf+1) * (2*zHalf+1);
for(int slic=0; slic<mz; slic++)
for(int k=0; k<my; k++)
for(int i=0; i<mx2; i++) {
int z=0;
float[] s2 = new float[sz];
for(int m=-zHalf; m<=zHalf; m++)
for(int l=-yHalf; l<=yHalf; l++)
for(int j=-xHalf; j<=xHalf; j++) if (0<= i+j && i+j < mx2 && 0<= l+k && l+k < my && 0 <= m+slic && m+slic < mz) 
s2[z++] = s[m+slic][i+j + (l+k)*mx2];
Arrays.sort(s2,0,z );
result[slic][i+k*mx2] = s2[(int)(z/2.)];
}
return result;
}


/**
 * Double cube median over a flat volume.
 */
public static double[] median(int mx2, int my, int mz, double[] s, int xHalf, int yHalf, int zHalf){
double[] result = new double[s.length];
int sz = (2*xHalf+1) * (2*yHalf+1) * (2*zHalf+1);
for(int slic=0; slic<mz; slic++)
for(int k=0; k<my; k++)
for(int i=0; i<mx2; i++) {
int z=0;
double[] s2 = new double[sz];
for(int m=-zHalf; m<=zHalf; m++)
for(int l=-yHalf; l<=yHalf; l++)
for(int j=-xHalf; j<=xHalf; j++) if (0<= i+j && i+j < mx2 && 0<= l+k && l+k < my && 0 <= m+slic && m+slic < mz) 
s2[z++] = s[i+j + (l+k)*mx2 + (m+slic)*mx2*my];
Arrays.sort(s2,0,z );
result[i+k*mx2+slic*mx2*my] = s2[(int)(z/2.)];
}
return result;
}

/**
 * Double cube median for volumes stored as one array per slice.
 */
public static double[][] median(int mx2, int my, int mz, double[][] s, int xHalf, int yHalf, int zHalf){
double[][] result = new double[s.length][s[0].length];
int sz = (2*xHalf+1) * (2*yHalf+1) * (2*zHalf+1);
for(int slic=0; slic<mz; slic++)
for(int k=0; k<my; k++)
for(int i=0; i<mx2; i++) {
int z=0;
double[] s2 = new double[sz];
for(int m=-zHalf; m<=zHalf; m++)
for(int l=-yHalf; l<=yHalf; l++)
for(int j=-xHalf; j<=xHalf; j++) if (0<= i+j && i+j < mx2 && 0<= l+k && l+k < my && 0 <= m+slic && m+slic < mz) 
s2[z++] = s[m+slic][i+j + (l+k)*mx2];
Arrays.sort(s2,0,z );
result[slic][i+k*mx2] = s2[(int)(z/2.)];
}
return result;
}

/**
 * Median that does not cross edges: for a non-edge pixel only the window pixels connected to the
 * centre through non-edge pixels by 4-neighbour steps enter; for an edge pixel the whole window is
 * used.
 */
public static float[] borderMedian(int mx2, int my, float[] s, boolean buprm[], int xHalf, int yHalf){
float[] result = new float[s.length];
for(int k=0; k<my; k++)
for(int i=0; i<mx2; i++) {
	  // the window used
	  int w = (2*xHalf+1), h = (2*yHalf+1);
	  // s2 and buprm2 start zeroed, so window positions outside the image hold 0 and count as
	  // blocked; in the edge-pixel case those zeros take part in the median.
	  float s2[] =  new float [w*h];
	  boolean buprm2[] = new boolean[s2.length];
	  // register area into a reduced window array
	  for(int l=-yHalf; l<=yHalf; l++)
	  for(int j=-xHalf; j<=xHalf; j++) if (0<= i+j && i+j < mx2 && 0<= l+k && l+k < my) {
			s2  [ j+xHalf +  (l+yHalf) * w  ] = s[i+j+(k+l)*mx2];
			// buprm2 is true where growth may pass, the inverse of the edge map.
			buprm2[ j+xHalf +  (l+yHalf) * w  ] = !buprm[i+j+(k+l)*mx2];			
	  }
	  if( !buprm[i+k*mx2] ) {
	     // region growing method, take only the area connected to the center
	     int[] groBuf=xRegGrow3D.reggro2D(w, h, xHalf + yHalf*w, 4, buprm2);
	     float srt[] =  new float[groBuf.length];
	     for(int u=0; u<groBuf.length; u++)	srt[u] = s2[groBuf[u]];
	     Arrays.sort(srt);
	     // srt.length/2 is the upper middle: 7 values give index 3, 8 values index 4.
	     result[i + k*mx2] = srt[ srt.length/2 ];
	  }	else 	{
		// result part of span
		Arrays.sort(s2);
		int ind = s2.length/2;
		result[i + k*mx2] = s2[ ind ];
	}
} //for
return result;
}


/**
 * Mirrors the image into a square power-of-two buffer, transforms it, weights the coefficients in
 * filterLargeSmall, transforms back and crops the top-left mx2 by my part.
 */
public static float[] fftFilt(int mx2, int my, float[] src, double sl, double ss, int stmod, double srt) {
// original size
int m = Math.max(mx2, my), m2=2;
// Sizes become widths relative to the larger side: sl=100 and m=1000 give sigx 0.1; srt 60 gives
// tol 0.4.
double sigx=sl/m, sigy=ss/m, tol=(100.-srt)/100.;
// find adequate fft size
for (m2=2; m2<1.5*m; m2*=2);
float x[] = new float[m2*m2];
// mirror the image into the fft area
for(int k=0; k<my; k++)
for(int i=0; i<mx2; i++) {
    x[i + k*m2] = src[i + k*mx2];
    if (i+mx2 < m2) x[i+mx2 + k*m2] = src[mx2-1-i + k*mx2];
    if (k+my < m2)  x[i + (k+my)*m2] = src[i + (my-1-k)*mx2];
    if (i+mx2 < m2 && k+my < m2)  x[i+mx2 + (k+my)*m2] = src[mx2-1-i + (my-1-k)*mx2];
}
// Forward transform, weighting and inverse all work on x in place; the inverse already divides by
// m2 per axis, so no further scaling follows.
fft (m2, m2, x, false); System.gc();
filterLargeSmall (m2, m2, x, sigx, sigy, stmod, tol);
System.gc();
fft (m2, m2, x, true);  System.gc();

//truncation
float z[]=new float[mx2*my]; for (int k=0; k<my; k++) for (int j=0; j<mx2; j++)  z[j+k*mx2]=x[j + k*m2];
return z;
}


// ----------------------------------------------
// filterLargeSmall
// ----------------------------------------------
private static void filterLargeSmall (int n, int a, float x[], double sigx, double sigy, int stmod, double rnk) {
// Multiplies each coefficient x(u,v), u being the row and v the column frequency, by a high-pass 1
// - exp(-u²sigx²)exp(-v²sigx²) against large structures, a low-pass exp(-u²sigy²)exp(-v²sigy²)
// against small ones and, for stripe modes 1 or 2, a notch 1 - exp(-v²rnk²) or 1 - exp(-u²rnk²).
// x[0], the mean, is never changed.
int n2=n/2;
double sx2=sigx*sigx, sy2=sigy*sigy, rk2=rnk*rnk;
// Interior frequencies 1..n2-1 in both directions; each weight goes to (u,v), (n-u,v), (u,n-v) and
// (n-u,n-v), which share the same frequency magnitudes. With sigx 0.1 the high-pass weight at
// u=v=1 is 1 - exp(-0.02), about 0.02, and at u=v=30 about 1.
for( int u=1; u<n2; u++) {
   int m = u*n;
   int m2 = (n-u)*n;
   float p = (float)Math.exp(-(u*u)*sx2);
   float q = (float)Math.exp(-(u*u)*sy2);   
   for( int v=1; v<n2; v++) {
      int nv = n-v;      
      float d = (1-p*(float)Math.exp(-(v*v)*sx2)) * q * (float)Math.exp(-(v*v)*sy2);
      switch(stmod) {
         // Mode 1 damps small v: with rnk 0.4, v=1 keeps 1 - exp(-0.16), about 0.15, of the
         // coefficient and v=5 about 0.98.
         case 1: d *= (1 - (float)Math.exp(-(v*v)*rk2)); break;
         case 2: d *= (1 - (float)Math.exp(-(u*u)*rk2)); break;
         default: break;
      }
      // symmetric truncation of x(u,v) with x(n-u,v) etc.
      x[v + m] *= d;
      x[v + m2] *= d;
      x[nv + m] *= d;
      x[nv + m2] *= d;
   }
}

// The lines the loop leaves out: index n2 is (u=0, v=n2), m = n*n2 is (u=n2, v=0) and m+n2 is (n2,
// n2).
int m=n*n2;
float p = (float)Math.exp(-n2*n2*sx2);
float q = (float)Math.exp(-n2*n2*sy2);
float r = (float)Math.exp(-n2*n2*rk2); 

x[n2] *= (1-p)*q;
x[m] *= (1-p)*q;
x[m + n2] *= (1-p*p)*q*q;

switch(stmod) {
   // At v=0 the mode-1 notch is 1 - exp(0) = 0, so that coefficient is zeroed; mode 2 zeroes the
   // u=0 entry the same way.
   case 1: x[n2]   *= (1 - r ); x[m]  = 0; x[m + n2] *= (1 - r ); break;
   case 2: x[n2]   = 0; x[m]  *= (1 - r ); x[m + n2] *= (1 - r ); break;
   default: break;
}     

float p0 = (float)Math.exp(-n2*n2*sx2);
float q0 = (float)Math.exp(-n2*n2*sy2);

// Row u=0 and row u=n2 for v in 1..n2-1; in mode 2 the notch at u=0 is 0, so the u=0 entries are
// zeroed.
for (int v=1; v<n2; v++) {
   int n1v=n-v;
   p = (float)Math.exp(-(v*v)*sx2);
   q = (float)Math.exp(-(v*v)*sy2);
   switch(stmod) {
   	   case 0:
	       x[v   ] *= (1-p)*q;
	       x[n1v ] *= (1-p)*q;
	       x[v   +  m] *= (1-p*p0)*q*q0;
	       x[n1v +  m] *= (1-p*p0)*q*q0;
   	   break; case 1:
   	   	    r = (float)Math.exp(-(v*v)*rk2);
	        x[v   ] *= (1-p)*q*(1-r);
	        x[n1v ] *= (1-p)*q*(1-r);
   	        x[v   +  m] *= (1-p*p0)*q*q0*(1-r);
        	x[n1v +  m] *= (1-p*p0)*q*q0*(1-r);
   	   break; case 2:
   	   	    r = (float)Math.exp(-n2*n2*rk2);
	        x[v   ] = 0;
	        x[n1v ] = 0;
   	        x[v   +  m] *= (1-p*p0)*q*q0*(1-r);
        	x[n1v +  m] *= (1-p*p0)*q*q0*(1-r);
   	   break;
   	   default: break;
   }     
}

p0 = (float)Math.exp(-n2*n2*sx2);
q0 = (float)Math.exp(-n2*n2*sy2);

// Column v=0 and column v=n2 for u in 1..n2-1; mode 1 zeroes the v=0 entries for the same reason.
for (int u=1; u<n2; u++) {
	  int mu=u*n, m1=(n-u)*n;
   p = (float)Math.exp(-(u*u)*sx2);
   q = (float)Math.exp(-(u*u)*sy2);
   switch(stmod) {
   	 case 0:
	      x[   mu] *= (1-p)*q;
	      x[   m1] *= (1-p)*q;
	      x[   mu + n2] *= (1-p*p0)*q*q0;
	      x[   m1 + n2] *= (1-p*p0)*q*q0;
	  break; case 1:
	      r = (float)Math.exp(-n2*n2*rk2);
	      x[   mu] = 0;
	      x[   m1] = 0;
	      x[   mu + n2] *= (1-p*p0)*q*q0*(1-r);
	      x[   m1 + n2] *= (1-p*p0)*q*q0*(1-r);
	  break; case 2:
	  	   r = (float)Math.exp(-(u*u)*rk2);
	      x[   mu] *= (1-p)*q*(1-r);
	      x[   m1] *= (1-p)*q*(1-r);
	      x[   mu + n2] *= (1-p*p0)*q*q0*(1-r);
	      x[   m1 + n2] *= (1-p*p0)*q*q0*(1-r);
	 break; 
	 default: break;
  }
}
}


// ----------------------------------------------
// fft
// ----------------------------------------------
public static void fft (int n, int n2, float x[], boolean inv) {
  // Transforms an n by n buffer with freshly built tables; inv=true divides by n in each 1D pass,
  // so a forward call followed by an inverse one gives back the input up to rounding.
  rc2DFHT (x, inv, n, makeSinCosTables(n) );
}	


// ----------------------------------------------
// makeSinCosTables
// ----------------------------------------------
private static float[][] makeSinCosTables(int maxN) {
  // Quarter-length tables: for maxN=1024 there are 256 entries at angles i*2π/1024, from 0 up to
  // just below π/2; dfht3 never needs a larger index.
  int n    = maxN/4;
  float sinTable[]  = new float[n];
  float cosTable[]  = new float[n];
  double theta = 0.0, dTheta = 2.0*Math.PI/maxN;
  for (int i=0; i<n; i++) {
  cosTable[i] = (float)Math.cos(theta);
  sinTable[i] = (float)Math.sin(theta);
  theta += dTheta;
  }
  return new float[][]{ cosTable, sinTable };
  }


  
// ----------------------------------------------
// rc2DFHT
// ----------------------------------------------
private static void rc2DFHT (float[] x, boolean inv, int maxN, float[][] SinCos) {
	// Row-column scheme: 1D transform of each row, transpose, again each row (the former columns),
	// transpose back, then the four-point correction below.
	int maxN2 = maxN;

  // transform rows
  for (int j=0; j<maxN2; j++) dfht3(x,j*maxN,inv,maxN,SinCos);
  transposeR (x, maxN2);

  // transform columns
  for (int j=0; j<maxN2; j++) dfht3(x,j*maxN,inv,maxN,SinCos);
  transposeR (x, maxN2);

  // convert to the 2D Hartley transform
  for (int u=0; u<maxN2/2; u++)
  for (int v=0; v<maxN2/2; v++) {
      // (maxN-u)%maxN maps u=0 to 0 instead of maxN, keeping the index inside the buffer.
      int u2 = (maxN2-u)%maxN2;
      int v2 = (maxN2-v)%maxN2;
            	
      float p = x[u  + v * maxN];
      float pu = x[u2 + v * maxN]; 
      float pv = x[u  + v2 * maxN];
      float puv = x[u2 + v2 * maxN];
      
      // When u or v is 0 the four values coincide in pairs and s is 0, and the same holds for u or
      // v equal to maxN/2, so the loops can stop below maxN/2 and leave those entries as they are.
      float s = ( p  + puv  - (pu  + pv) )/2.0F;
      x[u   + v  * maxN] = p   - s;
      x[u2  + v  * maxN] = pu  + s;

      x[u   + v2 * maxN] = pv  + s;
      x[u2 	+ v2 * maxN] = puv - s;
      
    }    
}


// ----------------------------------------------
// dfht3
// ----------------------------------------------
/** Computes the FHT of an array of length 2^power in place, starting at offset.
 * @param x         input array 
 * @param offset 	offset into x to get point zero 
 * @param inv       if true, the result is divided by maxN
 * @param maxN      length of the transform, 2^power
 * @param SinCos    cos and sin table
 */
private static void dfht3 (float[] x, int offset, boolean inv, int maxN, float[][] SinCos) {
  // maxN must be a power of two and at least 4, since the first pass works in groups of four.
  int maxPow2 = log2(maxN);

  // bit reversal
  bitRevRArr(x, offset, maxPow2, maxN);

  // length four butterflies
  int n4 = maxN/4;
  // First stage: each group of four gets its length-4 transform from sums and differences alone,
  // without the tables.
  for (int i=0; i<n4; i++) {
    int i1 = i*4, i2 = i1+1, i3 = i1+2, i4 = i2+2;
    float s1 = x[offset + i1] + x[offset + i2];
    float d1 = x[offset + i1] - x[offset + i2];
    float s2 = x[offset + i3] + x[offset + i4];
    float d2 = x[offset + i3] - x[offset + i4];
    x[offset + i1] = s1 + s2;
    x[offset + i2] = d1 + d2;
    x[offset + i3] = s1 - s2;
    x[offset + i4] = d1 - d2;
  }

  // Further stages double the group size; numBfs*numGps stays maxN/4, so csAd = bf*numGps is
  // always below the table length. For maxN=16, stage 2 uses only csAd 2 and stage 3 uses 1, 2 and
  // 3.
  if (maxPow2>2) {
    int gpSize = 4, numBfs = 2, numGps = n4/2;
    for (int stage=2; stage<maxPow2; stage++) {
      for (int gp=0; gp<numGps; gp++) {
        int gpOffset = gp*gpSize*2;
        // ad1 and ad3 are the angle-zero and quarter-turn positions of each group, which need only
        // a sum and a difference.
        int ad1 = gpOffset, ad2 = ad1+gpSize, ad3 = ad1+gpSize/2, ad4 = ad3+gpSize;
        float rt1 = x[offset + ad1];
        x[offset + ad1] = x[offset + ad1] + x[offset + ad2];
        x[offset + ad2] = rt1 - x[offset + ad2];
        float rt2 = x[offset + ad3];
        x[offset + ad3] = x[offset + ad3] + x[offset + ad4];
        x[offset + ad4] = rt2 - x[offset + ad4];
        for (int bf=1; bf<numBfs; bf++) {
          // b1 and b3 mirror each other in the group's first half, b2 and b4 in its second half;
          // the table entries at csAd rotate b2 and b4 before they are combined with b1 and b3.
          int b1 = bf + gpOffset, b2 = b1 + gpSize, b3 = gpSize - bf + gpOffset, b4 = b3 + gpSize;
          int csAd = bf*numGps;
          float t1 = x[offset + b2]*SinCos[0][csAd] + x[offset + b4]*SinCos[1][csAd];
          float t2 = x[offset + b4]*SinCos[0][csAd] - x[offset + b2]*SinCos[1][csAd];
          x[offset + b2] = x[offset + b1] - t1;
          x[offset + b1] = x[offset + b1] + t1;
          x[offset + b4] = x[offset + b3] + t2;
          x[offset + b3] = x[offset + b3] - t2;
        }
      }
      gpSize *= 2;
      numBfs *= 2;
      numGps /= 2;
    }
  }
  if (inv) for (int i=0; i<maxN; i++) x[offset+i] = x[offset+i]/maxN;
}


//exchange rows and columns
private static void transposeR( float[] x, int maxN) {

// In-place transpose of a square maxN by maxN buffer; each pair with j > z is swapped once and the
// diagonal stays.
for(int z=0;z<maxN;z++)
for (int j=z;j< maxN;j++) {
	 if (z!=j) {
	  float ff=x[z*maxN + j];
	  x[z*maxN + j]=x[j*maxN + z];
	  x[j*maxN + z]=ff;
  }    
}

}


// ----------------------------------------------
// createNeighbours
// ----------------------------------------------
public static Object[] createNeighbours(int xMax, int yMax, int zMax, int neighbours) {
	// Returns {flat offsets, column deltas, row deltas} in 2D (zMax 0), or additionally slice
	// deltas in 3D; flat offsets alone wrap across row or slice ends, so callers also test the
	// deltas.
	Object output[] = null;
	//generate indices for neighbourhood  [ xi+yi*xMax+zi*xMax*yMax ]
	if(zMax == 0) {
		// 2D accepts only 4 or 8 neighbours and 3D only 6, 18 or 26; any other count throws
		// IllegalArgumentException.
		if(neighbours != 4 && neighbours != 8 )
		  throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
		
		int[] nbCols = new int[neighbours];
		int[] nbRows = new int[neighbours];		
		int i = 0; 
		// For 4 neighbours the order is (0,-1), (-1,0), (1,0), (0,1), that is offsets -xMax, -1, 1
		// and xMax.
		for(int v=-1; v<=1; v++)
		for(int u=-1; u<=1; u++) 
		if( Math.abs(u)+Math.abs(v) == 1 || Math.abs(u)+Math.abs(v) == 2 && neighbours > 4) {
			nbCols[i] = u;
		   nbRows[i] = v;
		   i++; 
		}
		
		int nbIndice[] = new int[nbCols.length];
		for(int u=0; u<nbIndice.length; u++)
			nbIndice[u] = nbCols[u] + nbRows[u]*xMax;
		output = new Object[] {nbIndice, nbCols, nbRows};
	} else {
		if(neighbours != 6 && neighbours != 18 && neighbours != 26 ) 
		  throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
		// default point masks in 3D   
		int[] nbCols = new int[neighbours];
	   int[] nbRows = new int[neighbours];
	   int[] nbSlis = new int[neighbours];
		
		int i = 0; 
		// Face neighbours have |u|+|v|+|w| = 1, the 18-neighbourhood adds the sum 2 and the
		// 26-neighbourhood the corners with sum 3.
		for(int w=-1; w<=1; w++)
		for(int v=-1; v<=1; v++) 
		for(int u=-1; u<=1; u++) 
		if(Math.abs(u)+Math.abs(v)+Math.abs(w) == 1 || Math.abs(u)+Math.abs(v)+Math.abs(w) == 2 && neighbours > 6
		||     Math.abs(u)+Math.abs(v)+Math.abs(w) == 3 && neighbours == 26) { 
		    nbCols[i] = u;
		    nbRows[i] = v;
		    nbSlis[i] = w;
	       i++;
		}
		
		int nbIndice[] = new int[nbCols.length];
		for(int u=0; u<nbIndice.length; u++)
			nbIndice[u] = nbCols[u] + nbRows[u]*xMax + nbSlis[u]*xMax*yMax;
		output = new Object[] {nbIndice, nbCols, nbRows, nbSlis};
	}
	
	return output;
}


// ----------------------------------------------
// createCircMask2D
// ----------------------------------------------
public static int[][] createCircMask2D(double d, double dx, double dy) {
// Offsets (u,v) whose physical distance with spacings dx, dy lies within radius d/2: d=0.5 gives
// only (0,0), d=3 the 3x3 block, whose corners at 1.41 lie within 1.5; offsets come row by row
// from the top.
int raster=(int)Math.ceil(d/(Math.min(dx,dy))/2.0);
raster=2*raster+1;
// The scan range -raster..raster is wider than needed, but the points inside the radius never
// exceed raster², the array size.
int cir[][] = new int[raster*raster][2];
int n=0;
for (int v=-raster; v<=raster; v++) 
for (int u=-raster; u<=raster; u++)
if(u*u*dx*dx + v*v*dy*dy 
   <= Math.pow(d/2.0,2) ) { 
   cir[n][0] = u; 
   cir[n++][1] = v;
}
int cir2[][] = new int[n][];
System.arraycopy(cir, 0, cir2 , 0, n);
return cir2;
}


// ----------------------------------------------
// createCircMask3D
// ----------------------------------------------
public static int[][] createCircMask3D(double d, double dx, double dy, double dz) {
// Sphere version: d=0.5 gives only the centre, d=3 gives 19 offsets (centre, 6 faces, 12 edges),
// since the corners at 1.73 lie outside 1.5.
int raster=(int)Math.ceil(d/(Math.min(Math.min(dx,dy), dz))/2);
raster=2*raster+1;
int cir[][] = new int[raster*raster*raster][3];
int n=0;
for (int w=-raster; w<=raster; w++) 
for (int v=-raster; v<=raster; v++) 
for (int u=-raster; u<=raster; u++)
if (u*u*dx*dx + v*v*dy*dy +w*w*dz*dz 
   <= Math.pow(d/2.0,2)) { 
   cir[n][0] = u; 
   cir[n][1] = v; 
   cir[n++][2] = w;
}

int cir2[][] = new int[n][];
System.arraycopy(cir, 0, cir2 , 0, n);
return cir2;
}



/**
 * Double version of fftFilt with the same size choice, mirroring, weighting and cropping.
 */
public static double[] fftFilt(int mx2, int my, double[] src, double sl, double ss, int stmod, double srt) {
// original size
int m, m2=2;
double sigx=0.1, sigy=0.1, tol=0.1;
// The initial values above are replaced here before any use.
m=Math.max(mx2, my); sigx=sl/m; sigy=ss/m; tol=(100.-srt)/100.;
// find adequate fft size
  for (m2=2; m2<1.5*m; m2*=2);

double x[] = new double[m2*m2];
// mirror the image into the fft area
for(int k=0; k<my; k++)
for(int i=0; i<mx2; i++) {
    x[i + k*m2] = src[i + k*mx2];
    if (i+mx2 < m2) x[i+mx2 + k*m2] = src[mx2-1-i + k*mx2];
    if (k+my < m2)  x[i + (k+my)*m2] = src[i + (my-1-k)*mx2];
    if (i+mx2 < m2 && k+my < m2)  x[i+mx2 + (k+my)*m2] = src[mx2-1-i + (my-1-k)*mx2];
}
fft (m2, m2, x, false); System.gc();
filterLargeSmall (m2, m2, x, sigx, sigy, stmod, tol);
System.gc();
fft (m2, m2, x, true);  System.gc();

//truncation
double z[]=new double[mx2*my]; for (int k=0; k<my; k++) for (int j=0; j<mx2; j++)  z[j+k*mx2]=x[j + k*m2];
return z;
}


// ----------------------------------------------
// filterLargeSmall
// ----------------------------------------------
private static void filterLargeSmall (int n, int a, double x[], double sigx, double sigy, int stmod, double rnk) {
// Double version of the weighting: the same high-pass, low-pass and stripe notch on the same index
// layout, x[0] untouched.
int n2=n/2;
double sx2=sigx*sigx, sy2=sigy*sigy, rk2=rnk*rnk;
for( int u=1; u<n2; u++) {
   int m = u*n;
   int m2 = (n-u)*n;
   double p = Math.exp(-(u*u)*sx2);
   double q = Math.exp(-(u*u)*sy2);   
   for( int v=1; v<n2; v++) {
      int nv = n-v;      
      double d = (1-p*Math.exp(-(v*v)*sx2)) * q * Math.exp(-(v*v)*sy2);
      switch(stmod) {
         case 1: d *= (1 - Math.exp(-(v*v)*rk2)); break;
         case 2: d *= (1 - Math.exp(-(u*u)*rk2)); break;
         default: break;
      }
      // symmetric truncation of x(u,v) with x(n-u,v) etc.
      x[v + m] *= d;
      x[v + m2] *= d;
      x[nv + m] *= d;
      x[nv + m2] *= d;
   }
}

int m=n*n2;
double p = Math.exp(-n2*n2*sx2);
double q = Math.exp(-n2*n2*sy2);
double r = Math.exp(-n2*n2*rk2); 

x[n2] *= (1-p)*q;
x[m] *= (1-p)*q;
x[m + n2] *= (1-p*p)*q*q;

switch(stmod) {
   case 1: x[n2]   *= (1 - r ); x[m]  = 0; x[m + n2] *= (1 - r ); break;
   case 2: x[n2]   = 0; x[m]  *= (1 - r ); x[m + n2] *= (1 - r ); break;
   default: break;
}     

double p0 = Math.exp(-n2*n2*sx2);
double q0 = Math.exp(-n2*n2*sy2);

for (int v=1; v<n2; v++) {
   int n1v=n-v;
   p = Math.exp(-(v*v)*sx2);
   q = Math.exp(-(v*v)*sy2);
   switch(stmod) {
   	   case 0:
	       x[v   ] *= (1-p)*q;
	       x[n1v ] *= (1-p)*q;
	       x[v   +  m] *= (1-p*p0)*q*q0;
	       x[n1v +  m] *= (1-p*p0)*q*q0;
   	   break; case 1:
   	   	    r = Math.exp(-(v*v)*rk2);
	        x[v   ] *= (1-p)*q*(1-r);
	        x[n1v ] *= (1-p)*q*(1-r);
   	        x[v   +  m] *= (1-p*p0)*q*q0*(1-r);
        	x[n1v +  m] *= (1-p*p0)*q*q0*(1-r);
   	   break; case 2:
   	   	    r = Math.exp(-n2*n2*rk2);
	        x[v   ] = 0;
	        x[n1v ] = 0;
   	        x[v   +  m] *= (1-p*p0)*q*q0*(1-r);
        	x[n1v +  m] *= (1-p*p0)*q*q0*(1-r);
   	   break;
   	   default: break;
   }     
}

p0 = Math.exp(-n2*n2*sx2);
q0 = Math.exp(-n2*n2*sy2);

for (int u=1; u<n2; u++) {
	  int mu=u*n, m1=(n-u)*n;
   p = Math.exp(-(u*u)*sx2);
   q = Math.exp(-(u*u)*sy2);
   switch(stmod) {
   	 case 0:
	      x[   mu] *= (1-p)*q;
	      x[   m1] *= (1-p)*q;
	      x[   mu + n2] *= (1-p*p0)*q*q0;
	      x[   m1 + n2] *= (1-p*p0)*q*q0;
	  break; case 1:
	      r = Math.exp(-n2*n2*rk2);
	      x[   mu] = 0;
	      x[   m1] = 0;
	      x[   mu + n2] *= (1-p*p0)*q*q0*(1-r);
	      x[   m1 + n2] *= (1-p*p0)*q*q0*(1-r);
	  break; case 2:
	  	   r = Math.exp(-(u*u)*rk2);
	      x[   mu] *= (1-p)*q*(1-r);
	      x[   m1] *= (1-p)*q*(1-r);
	      x[   mu + n2] *= (1-p*p0)*q*q0*(1-r);
	      x[   m1 + n2] *= (1-p*p0)*q*q0*(1-r);
	 break; 
	 default: break;
  }
}
}


// ----------------------------------------------
// fft
// ----------------------------------------------
public static void fft (int n, int n2, double x[], boolean inv) {
  // Double version of fft; inv=true again divides by n in each 1D pass.
  rc2DFHT (x, inv, n, makeSinCosTablesD(n) );
}	


// ----------------------------------------------
// makeSinCosTablesD
// ----------------------------------------------
private static double[][] makeSinCosTablesD(int maxN) {
  // Double tables of maxN/4 entries, covering angles from 0 up to just below π/2.
  int n    = maxN/4;
  double sinTable[]  = new double[n];
  double cosTable[]  = new double[n];
  double theta = 0.0, dTheta = 2.0*Math.PI/maxN;
  for (int i=0; i<n; i++) {
  cosTable[i] = Math.cos(theta);
  sinTable[i] = Math.sin(theta);
  theta += dTheta;
  }
  return new double[][]{ cosTable, sinTable };
  }


  
// ----------------------------------------------
// rc2DFHT
// ----------------------------------------------
private static void rc2DFHT (double[] x, boolean inv, int maxN, double[][] SinCos) {
	// Same row, transpose, row, transpose sequence and four-point correction as the float version.
	int maxN2 = maxN;

  // transform rows
  for (int j=0; j<maxN2; j++) dfht3(x,j*maxN,inv,maxN,SinCos);
  transposeR (x, maxN2);

  // transform columns
  for (int j=0; j<maxN2; j++) dfht3(x,j*maxN,inv,maxN,SinCos);
  transposeR (x, maxN2);

  // convert to the 2D Hartley transform
  for (int u=0; u<maxN2/2; u++)
  for (int v=0; v<maxN2/2; v++) {
      int u2 = (maxN2-u)%maxN2;
      int v2 = (maxN2-v)%maxN2;
      
      double p = x[u   + v  * maxN];
      double pu= x[u2  + v  * maxN]; 
      double pv= x[u   + v2 * maxN];
      double puv = x[u2  + v2 * maxN];
      
      double s = ( p  + puv  - (pu  + pv) )/2.0;
      x[u   + v  * maxN] = p   - s;
      x[u2  + v  * maxN] = pu  + s;

      x[u   + v2 * maxN] = pv  + s;
      x[u2 	+ v2 * maxN] = puv - s;
      
    }    
}


// ----------------------------------------------
// dfht3
// ----------------------------------------------
/** Computes the FHT of an array of length 2^power in place, starting at offset.
 * @param x         input array 
 * @param offset 	offset into x to get point zero 
 * @param inv       if true, the result is divided by maxN
 * @param maxN      length of the transform, 2^power
 * @param SinCos    cos and sin table
 */
private static void dfht3 (double[] x, int offset, boolean inv, int maxN, double[][] SinCos) {
  // Double version of the in-place transform; maxN must again be a power of two of at least 4.
  int maxPow2 = log2(maxN);

  // bit reversal
  bitRevRArr(x, offset, maxPow2, maxN);

  // length four butterflies
  int n4 = maxN/4;
  for (int i=0; i<n4; i++) {
    int i1 = i*4, i2 = i1+1, i3 = i1+2, i4 = i2+2;
    double s1 = x[offset + i1] + x[offset + i2];
    double d1 = x[offset + i1] - x[offset + i2];
    double s2 = x[offset + i3] + x[offset + i4];
    double d2 = x[offset + i3] - x[offset + i4];
    x[offset + i1] = s1 + s2;
    x[offset + i2] = d1 + d2;
    x[offset + i3] = s1 - s2;
    x[offset + i4] = d1 - d2;
  }

  if (maxPow2>2) {
    int gpSize = 4, numBfs = 2, numGps = n4/2;
    for (int stage=2; stage<maxPow2; stage++) {
      for (int gp=0; gp<numGps; gp++) {
        int gpOffset = gp*gpSize*2;
        int ad1 = gpOffset, ad2 = ad1+gpSize, ad3 = ad1+gpSize/2, ad4 = ad3+gpSize;
        double rt1 = x[offset + ad1];
        x[offset + ad1] = x[offset + ad1] + x[offset + ad2];
        x[offset + ad2] = rt1 - x[offset + ad2];
        double rt2 = x[offset + ad3];
        x[offset + ad3] = x[offset + ad3] + x[offset + ad4];
        x[offset + ad4] = rt2 - x[offset + ad4];
        for (int bf=1; bf<numBfs; bf++) {
          int b1 = bf + gpOffset, b2 = b1 + gpSize, b3 = gpSize - bf + gpOffset, b4 = b3 + gpSize;
          int csAd = bf*numGps;
          double t1 = x[offset + b2]*SinCos[0][csAd] + x[offset + b4]*SinCos[1][csAd];
          double t2 = x[offset + b4]*SinCos[0][csAd] - x[offset + b2]*SinCos[1][csAd];
          x[offset + b2] = x[offset + b1] - t1;
          x[offset + b1] = x[offset + b1] + t1;
          x[offset + b4] = x[offset + b3] + t2;
          x[offset + b3] = x[offset + b3] - t2;
        }
      }
      gpSize *= 2;
      numBfs *= 2;
      numGps /= 2;
    }
  }
  if (inv) for (int i=0; i<maxN; i++) x[offset+i] = x[offset+i]/maxN;
}


//exchange rows and columns
private static void transposeR( double[] x, int maxN) {

// Swaps x[z + j*maxN] with x[j + z*maxN], the same pairs as the float version.
for(int z=0;z<maxN;z++)
for (int j=z;j< maxN;j++) {
	 if (z!=j) {
	  double ff=x[z +j*maxN];
	  x[z +j*maxN]=x[j+z*maxN];
	  x[j+z *maxN]=ff;
  }    
}

}


  
// ----------------------------------------------
// log2
// ----------------------------------------------
private static int log2(int n) {
	  // Index of the highest set bit among bits 15 down to 0: 1024 gives 10, 1536 also gives 10,
	  // so only powers of two get their exact logarithm.
	  int jj=15;
	  while (!btst(n,jj)) jj--;
	  return jj;
}


// ----------------------------------------------
// btst
// ----------------------------------------------
private static boolean btst(int m, int n) {
	// True when bit n of m is set, so btst(5, 2) is true and btst(5, 1) false.
	n=1<< n;
	return ((m&n)!= 0);
}

/**
 * Reorders maxNover values from offset on into bit-reversed order; the temporary copy keeps reads
 * from seeing values already moved, and maxN here is the bit count, not the length.
 */
private static void bitRevRArr(double[] x, int offset, int maxN, int maxNover) {
  double x2[] = new double[maxNover];
  for (int i=0; i<maxNover; i++) x2[i] = x[offset + bitRevX(i,maxN)];
  for (int i=0; i<maxNover; i++) x[offset+i] = x2[i];
}

private static void bitRevRArr(float[] x, int offset, int maxN, int maxNover) {
  float x2[] = new float[maxNover];
  for (int i=0; i<maxNover; i++) x2[i] = x[offset + bitRevX(i,maxN)];
  for (int i=0; i<maxNover; i++) x[offset + i] = x2[i];
}

/**
 * Reverses the lowest maxN bits: with maxN 3, 1 (001) becomes 4 (100) and 6 (110) becomes 3 (011);
 * the extra step at i = maxN meets a zero bit for every index below 2^maxN.
 */
private static int bitRevX(int bitRevBandnr, int maxN) {
  int tmp=0;
  for ( int i=0; i<=maxN; i++)
      if ((bitRevBandnr & (1<<i))!= 0)
          tmp |= (1<< (maxN - i - 1));
  return ( tmp & 0xffff );
}


// ----------------------------------------------
// bset
// ----------------------------------------------
// sets bit in an integer
private static int bset(int m, int n) {
	// Sets bit n of m, so bset(4, 0) gives 5.
	return (m | (1<< n));
}


// ----------------------------------------------
// dispIma
// ----------------------------------------------
private static void dispIma( int mx2, int a, float dout[], String msg, double exp) {
  // min is forced to 0, max is raised to exp when exp is not 1, and each value enters as
  // value^0.2. With exp 0.2 and max 100000 the scale top is 10, so 100000 maps to 255 and 32 to
  // 51; negative values give NaN from pow, which the int cast turns into 0.
  int zoutIma[] = new int[dout.length];
  xDisplay di;
  if (msg!=null)  di = new xDisplay(msg);
  else di = new xDisplay();

  di.keepRel=true; 
  di.exitOnWindow = true;
  double min = 1e38, max = -1e38;
  for( int i=0; i<dout.length; i++) {
  min = Math.min(min, dout[i]);
  max = Math.max(max, dout[i]);
  }
  min=0;
  if(exp != 1) max = Math.pow(max, exp);
  System.out.println(min+", "+max);			
  for( int i=0; i<dout.length; i++)
      zoutIma[i] = (int) Math.max(0, (Math.pow(dout[i],.2) - min)/ (max - min)*255);
  
  di.xdisp (mx2, a, zoutIma);
}

/**
 * Double version of the same display scaling.
 */
private static void dispIma( int mx2, int a, double dout[], String msg, double exp) {
  int zoutIma[] = new int[dout.length];
  xDisplay di;
  if (msg!=null)  di = new xDisplay(msg);
  else di = new xDisplay();

  di.keepRel=true; 
  di.exitOnWindow = true;
  double min = 1e38, max = -1e38;
  for( int i=0; i<dout.length; i++) {
  min = Math.min(min, dout[i]);
  max = Math.max(max, dout[i]);
  }
  min=0;
  if(exp != 1) max = Math.pow(max, exp);
  System.out.println(min+", "+max);			
  for( int i=0; i<dout.length; i++)
      zoutIma[i] = (int) Math.max(0, (Math.pow(dout[i],.2) - min)/ (max - min)*255);
  
  di.xdisp (mx2, a, zoutIma);
}


// rethrows any throwable without declaring it
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// The cast to T is erased, so the original throwable, checked or not, propagates unchanged
	// with its stack trace; the method never returns, and the caller's throw only tells the
	// compiler that the path ends there.
	throw (T) thrown;
}

} //xFilter
//-----------------------------------------------------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------------------------------------------------
