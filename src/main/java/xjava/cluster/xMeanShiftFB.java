package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

import xjava.display.xDisplay;
import xjava.display.xGeomView;
import xjava.file.xImageVolIO;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xList;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xSort;
import xjava.utilities.xTimer;

public class xMeanShiftFB implements Runnable {

public static final int DEBUG = 0;
public static final boolean DEBUG_PROC = false;
public boolean doLog = false;

public int ndim;
public xBigArrFloat2 coordinates;		// ndim dimensional coordinates of data
public double radius;	// look at points within a radius of r points for computing the mean
public int maxIterations;					// maximum iterations for each computing of mean
public int totiter;						// total number of mean iteration calculations
public int maxiter;						// maximum number of mean iteration calculations
public int nmeanCalc;						// total number of mean shift calculations
public double percent;						// progress of the clustering in percent
public xBigArrInt clusterID;			// the clusterID of each point
public int numClust;						// the number of clusters
public long[] clusterAnz;					// the number of points within each cluster
public double[][] clusterPnts;				// the mean point positions for all clusters
public float[][] meaSh;						// buffer for mean shift calculations
public double meaBufFkt = 1.0;				// factor for the size of ndim dimensional cubes for temporary mean shift calculations, 0.0 means no buffer is used 
public int meaBufSiz = 0;					// if this value !=0 then the meaBufufFkt is calculated so that the average grid size has approximately this size 
public char clMode = 'd';					// clusterMode: 'd': direct calculation, 'i': indirect, using meaSh
public int[] gridDim;						// the dimensions of the grid where mean shifts are buffered
public int[] gridMin;						// the start point of the grid
public double[][] gridMinMax;
public xGeomView frame;
public static PrintStream ps = System.out;


public static void main(String[] argv){
  String[] inputPaths = null;
  String outPath = null;
  String preamble = "x";
  double bandWidth = 2.0;
  long seed = 0;
  int mode = 0;
  int maskValue = Integer.MIN_VALUE;
  boolean display = false;
  boolean verbose = false;
  if(argv.length == 0){
    argv = new String[] { "-u" };
  }
  Object[] args = xArgs.getArgs(argv, "xjava.cluster.xMeanShiftFB", 
    "This program provides mean shift clustering on one or more gray level or RGB images and volumes.",
    new xArgs()
    .put("-i  <inputPath>",'s',"Input image path (more than one is possible).  (Default: '"+inputPaths+"')",0)
    .put("-o  <outPath>",'s',"Path for output image (folder, or file name if multiple image mode is selected).  (Default: '"+outPath+"')")
    .put("-p  <preamble>",'s',"Preamble for the output image name.  (Default: '"+preamble+"')")
    .put("-b  <bandWidth>",'d',"Bandwidth parameter.  (Default: '"+bandWidth+"')")
    .put("-s  <seed>",'i',"Seed for random number.  (Default: '"+seed+"')")
    .put("-a  <mode>",'i',"Clustering mode: \n0: cluster each image separately\n 1: all images of the set are supposed to be images of the same location, so they hold information for one single clustering process\n 2: 3D volumes where clustering is performed\n  (Default: '"+mode+"')")
    .put("-k  <value>",'i',"Image value for masking out \nall regions that should not be considered.  (Default: '"+maskValue+"')")
    .put("-d",'b',"Display images?  (Default: '"+display+"')")
    .put("-v",'b',"Verbose?  (Default: '"+verbose+"')")
  );
  int argIndex = 0;
  // Values are read in the same order as the options were registered above. A null entry means the
  // option was not given.
  if(args[argIndex++]!=null) {
    inputPaths = (String[])args[argIndex-1];
    for(int k=0;k<inputPaths.length;k++) inputPaths[k] = inputPaths[k].replace('\\','/'); 
  }
  if(args[argIndex++]!=null) {outPath = ((String)args[argIndex-1]).replace('\\','/'); }
  if(args[argIndex++]!=null) preamble = (String)args[argIndex-1];
  if(args[argIndex++]!=null) bandWidth = (Double)args[argIndex-1];
  if(args[argIndex++]!=null) seed = (Integer)args[argIndex-1];
  if(args[argIndex++]!=null) mode = (Integer)args[argIndex-1];
  if(args[argIndex++]!=null) maskValue = (Integer)args[argIndex-1];
  // Flags toggle their default rather than set it to true.
  if(args[argIndex++]!=null) display = !display;
  if(args[argIndex++]!=null) verbose = !verbose;
  if(verbose) {
    System.out.println("File paths for clustering:");
    System.out.println("--------------------------");
    for(int k=0;k<inputPaths.length;k++) System.out.println(k+": "+inputPaths[k]);
    System.out.println();
  }
  // Directory entries in the input are expanded into a file list. Mode 2 further down uses the raw
  // paths instead.
  String[] files=xList.listFiles(inputPaths,new xImFileFiltMeanShift(),false);
  long currentTimeMillis = System.currentTimeMillis();
  if(verbose) System.out.println("Start at "+Calendar.getInstance().getTime());
  if(mode == 0) {
    if(verbose) System.out.println("cluster each image separately...");
    meanShiftRGBfiles(files, outPath, preamble, bandWidth, maskValue, seed, verbose, display);
  }
  else if(mode == 1) {
    if(verbose) {
      System.out.println("all images of the set are supposed to be images of the same location, ");
      System.out.println("so they hold information for one single clustering process...");
    }
    meanShiftMultiFiles(files, outPath, preamble, bandWidth, maskValue, seed, verbose, display);
  }
   else if(mode == 2) {
    if(verbose) System.out.println("3D volumes where clustering is performed...");
    meanShift3Dvols(inputPaths, outPath, preamble, bandWidth, maskValue, seed, verbose, display);
  }
  else {
    System.out.println("******** error xMeanShiftFB: wrong clustering mode "+mode+" ********");
  }
  if(verbose) System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()
    -currentTimeMillis));
}

// each image is considered separately
public static void meanShiftRGBfiles(String[] paths, String outDir, String preamble, 
  double bandWidth, int mode, long seed, boolean verbose, boolean display) {
  for(int idx=0;idx<paths.length;idx++){ 
    paths[idx] = paths[idx].replace('\\','/');
    if(verbose) System.out.println("read image "+paths[idx]);
    // read image to be processed:
    int[][] image = xImageVolIO.readIma(paths[idx]);
	int[] pixels = image[0];
	int mx = image[1][0];
	int my = image[1][1];
	int numBits = image[2][0];
	int numBands = image[2][1];	
	if(verbose) {
      System.out.println("mx, my: ("+mx+", "+my+")");
      System.out.println("numBits, numBands: ("+numBits+", "+numBands+")");
	}

	System.gc();

	// display original image:
	if(display) {
      if(numBands == 3) xDisplay.DispRgbIma(mx,my,pixels,"original image",true);
      else xDisplay.DispIma(mx,my,pixels,"original image",true,2);
	}

	System.out.println("mean shift clustering start...");
	// clustering without user interaction:
	int[] clusteredPixels = meanShiftImage(pixels, numBands==3, bandWidth, mode, seed, verbose);
    System.out.println("...mean shift clustering end");
    
    if(clusteredPixels == null) {
      System.out.println("******** Error xMeanShiftFB: clustering failed!!!  "+
        "Try to increase memory. ********");
      continue;
    }
    
    // display clustered image:
    if(display) xDisplay.DispRgbIma(mx,my,clusteredPixels,"clustered image",true);

	// store clustered image:
	String outPathIm = null;
	if(outDir != null) {
      String fName = paths[idx];
	  // if 'paths' contains path names, get only file name:
      if(paths[idx].indexOf('/') >= 0) fName = 
        paths[idx].substring(paths[idx].lastIndexOf('/')+1);
	  outPathIm = outDir+"/"+preamble+fName;
	  // If outDir is not an existing directory, it is used as the output file name itself, and
	  // every image is written to that same path.
	  if(!(new File(outDir)).isDirectory()) outPathIm = outDir;
      if(verbose) System.out.println("write image to "+outPathIm);
      xImageVolIO.writeRgbIma(outPathIm,clusteredPixels,mx,my);
	}
  }

}

// here all images contained in 'paths' are supposed to be images of the same location
// (e.g. intensities and wood, bark or knot probability images) and must have the same size
public static void meanShiftMultiFiles(String[] paths, String outDir, String preamble, 
  double bandWidth, int mode, long seed, boolean verbose, boolean display) {
  // Worst case of three channels per input. The array is trimmed to the filled count afterwards.
  int[][] imas = new int[3*paths.length][];
  int idx = 0;
  int mx=0, my=0;
  for(int k=0;k<paths.length;k++){ 
    paths[k] = paths[k].replace('\\','/');
    if(verbose) System.out.println("read image "+paths[k]);
    // read image to be processed:
    int[][] image = xImageVolIO.readIma(paths[k]);
	imas[idx] = image[0];
	int mxCurr=image[1][0];
	int myCurr=image[1][1];
    // The size check starts with the second image, because mx and my are still 0 while the first
    // is read.
    if((mx>0 && mxCurr!=mx) || (my>0 && myCurr!=my)){ 
      System.out.println("Error xMeanShiftFB: images don't have equivalent dimensions!!!");  
      return;
    }
    mx = mxCurr;
    my = myCurr;
    
	int numBits = image[2][0];
	int numBands = image[2][1];	
	if(verbose) {
      System.out.println("mx, my: ("+mx+", "+my+")");
      System.out.println("numBits, numBands: ("+numBits+", "+numBands+")");
	}
	
	// RGB images are split into three gray channels. Images with another band count do not advance
	// idx, so the next image reuses their slot.
	if(numBands == 1) idx++;
	else if(numBands == 3) {
      imas[idx+1] = new int[imas[idx].length];
      imas[idx+2] = new int[imas[idx].length];
	  for(int i=0;i<imas[idx].length;i++) {
        Color color = new Color(imas[idx][i]);
		imas[idx+2][i] = color.getBlue();
		imas[idx+1][i] = color.getGreen();
		imas[idx+0][i] = color.getRed();
	  }
      idx += 3;
	}

  }
  int[][] imas2 = new int[idx][];
  System.arraycopy(imas,0,imas2,0,idx);
  imas = null;
  System.gc();
  int resX = 1024;
  int resY = 1024;
  int resZ = 2;
  // display original images:
  if(display) xDisplay.DispVol(mx,my,resX,resY,resZ,imas2,"original volume",true,2);
  System.out.println("mean shift clustering start...");
  // clustering without user interaction:
  int[] clusteredPixels = meanShiftImages(imas2, bandWidth, mode, seed, verbose);
  System.out.println("...mean shift clustering end");
  if(clusteredPixels == null) {
    System.out.println("******** Error xMeanShiftFB: clustering failed!!!  "+
      "Try to increase memory. ********");
  }
  // display clustered image:
  if(display) xDisplay.DispRgbIma(mx,my,clusteredPixels,"clustered image",true);

  // store clustered image:
  if(outDir != null) {
    String fName = paths[0];
    fName = fName.replace('\\','/');
	// if 'paths' contains path names, get only file name:
    if(fName.indexOf('/') >= 0) fName = fName.substring(fName.lastIndexOf('/')+1);
	String outPathIm = outDir.replace('\\','/');
	if((new File(outPathIm)).isDirectory()) outPathIm += "/"+preamble+fName;
    // Collapses every "//" into "/" so joining directory and file name does not give double
    // separators.
    while(outPathIm.indexOf("//")>=0)
      outPathIm = outPathIm.substring(0,outPathIm.indexOf("//"))+outPathIm.substring(outPathIm.indexOf("//")+1);
    if(verbose) System.out.println("write image to "+outPathIm);
    xImageVolIO.writeRgbIma(outPathIm,clusteredPixels,mx,my);
  }
}

// Here every single image is supposed to be a 3D volume of different data,
// like intensities and wood, bark or knot probability images.
// Clustering is performed over all volumes and the result is stored as
// one RGB volume.
public static void meanShift3Dvols(String[] paths, String outDir, String preamble, 
  double bandWidth, int mode, long seed, boolean verbose, boolean display) {
  int[][] imas = new int[3*paths.length][];
  int idx = 0;
  int mx=0, my=0, mz=0;
  for(int k=0;k<paths.length;k++){ 
    // read current image volume:
    Object[] vol = xImageVolIO.readVol(paths[k], 'i', false);
    int mxCurr=(Integer) vol[0];
    int myCurr=(Integer) vol[1];
    int mzCurr=(Integer) vol[2];
    if((mx>0 && mxCurr!=mx) || (my>0 && myCurr!=my) || (mz>0 && mzCurr!=mz)) { 
      System.out.println("Error xMeanShiftFB: volumes don't have equivalent dimensions!!!");  
      return;
    }
    mx = mxCurr;
    my = myCurr;
    mz = mzCurr;
	imas[idx] = (int[]) vol[3];
	int numBits = 8;
	int numBands = 1;
	// Band information sits at a different place depending on the length of the volume descriptor
	// array.
	if(vol.length>=10) {
	  numBits = (Integer) vol[10];
	  numBands = (Integer) vol[11];	// number of bands (1 for gray images and 3 for color images) 
	}
	else {
	  numBits = (Integer) vol[7];
	  numBands = (Integer) vol[8];	// number of bands (1 for gray images and 3 for color images) 
	}
	
	if(verbose) {
      System.out.println("Image volume: "+paths[k]);
      System.out.println("mx, my, mz: ("+mx+", "+my+", "+mz+")");
      System.out.println("numBits, numBands: ("+numBits+", "+numBands+")");
	}
	
	if(numBands == 1) idx++;
	else if(numBands == 3) {
      imas[idx+1] = new int[imas[idx].length];
      imas[idx+2] = new int[imas[idx].length];
	  for(int i=0;i<imas[idx].length;i++) {
  		Color color = new Color(imas[idx][i]);
		imas[idx+2][i] = color.getBlue();
		imas[idx+1][i] = color.getGreen();
		imas[idx+0][i] = color.getRed();
	  }
      idx += 3;
	}

  }
  int[][] imas2 = new int[idx][];
  System.arraycopy(imas,0,imas2,0,idx);
  imas = null;
  System.gc();
  int resX = 1024;
  int resY = 1024;
  int resZ = 2;
  // display original volume:
  if(display) for(int k=0;k<imas2.length;k++) {
    xDisplay.DispVol(mx,my,mz,resX,resY,resZ,imas2[k],"original volume"+" "+k,true,2);
  }
  System.out.println("mean shift clustering start...");
  // clustering without user interaction:
  int[] clusteredPixels = meanShiftImages(imas2, bandWidth, mode, seed, verbose);
  System.out.println("...mean shift clustering end");
  if(clusteredPixels == null) {
    System.out.println("******** Error xMeanShiftFB: clustering failed!!!  "+
      "Try to increase memory. ********");
  }
  // display clustered image:
  if(display) xDisplay.DispRgbVol(mx,my,mz,resX,resY,resZ,clusteredPixels,
    "original volume",true);

  // store clustered image:
  if(outDir != null) {
    if(verbose) System.out.println("write image to "+outDir);
    xImageVolIO.writeVolRGB(outDir, preamble, clusteredPixels, new int[]{mx,my,mz}, null);
  }
}

// one single input image is clustered.
// The features for clustering are the intensities (for gray images) or red, green and
// blue intensities (for RGB color images).
public static int[] meanShiftImage(int[] pixels, boolean color, double bandWidth, int backGroundValue, long seed, boolean verbose) {
	xBigArrFloat2 coords = new xBigArrFloat2(pixels.length);
	int[] pixIdx = new int[pixels.length];
	int np = 0;

	// fill xBigArrFloat coords with intensity values:
	if(!color){
      for(int i=0;i<pixels.length;i++) {
        // Pixels equal to backGroundValue are left out, and pixIdx maps each row back to its pixel.
        if(pixels[i] != backGroundValue) { pixIdx[np] = i; coords.set(np++, new float[]{pixels[i]}); }
      }
	}
	// fill xBigArrFloat coords with color values:
	else {
	  for(int i=0;i<pixels.length;i++) {
        Color col = new Color(pixels[i]);
        // RGB pixels become three features: red, green and blue in 0..255.
        if(pixels[i] != backGroundValue) { pixIdx[np] = i; coords.set(np++, new float[]{col.getRed(),col.getGreen(),col.getBlue()}); }
	  }
	}
	coords.redim(np);
	System.gc();
		
	Object[] obj = meanShiftCluster(coords,bandWidth,seed);
	double[][] meanPnts = (double[][]) obj[0];
    xBigArrInt clusterID = (xBigArrInt) obj[1];
    int[][] clusterPnts = toIntArrays((xBigArrLong[]) obj[2]);
    for(int k=0;k<clusterPnts.length;k++) for(int l=0;l<clusterPnts[k].length;l++) clusterPnts[k][l] = pixIdx[clusterPnts[k][l]];
    
    // sort clusters after their average intensities values:
    double[] meanVals = new double[clusterPnts.length];
	for(int k=0;k<clusterPnts.length;k++) {
      // calculate average intensity value of current cluster:
	  int[] pnts = clusterPnts[k];
      double mean = 0.0;
      for(int l=0;l<pnts.length;l++) mean += pixels[pnts[l]];
	  mean /= (double)pnts.length;
      meanVals[k] = mean;
	}
	// Clusters are renumbered by rising mean intensity, so label 0 is the darkest cluster before
	// colorizing.
	int[] sortInd = xSort.sort(meanVals);
	int[][] clusterPntsSort = new int[clusterPnts.length][];
	for(int k=0;k<clusterPnts.length;k++) clusterPntsSort[k] = clusterPnts[sortInd[k]];
	clusterPnts = clusterPntsSort;
    
	// iterate over clusters:
	int[] clusteredPixels = new int[pixels.length];
	for(int k=0;k<clusterPnts.length;k++) {
      int[] pnts = clusterPnts[k];
      double[] meanPnt = meanPnts[sortInd[k]];
      String pntString = "";
      for(int i=0;i<meanPnt.length;i++) {
        pntString += xFormat.sprintf("%8.4f  ", new xParam().put(meanPnt[i]));
      }
      if(verbose) System.out.println("cluster No.: "+k+"    center: "+pntString+"    # pixels: "+pnts.length);
      for(int l=0;l<pnts.length;l++) clusteredPixels[pnts[l]] = k;
	}

	// Label colors are drawn from the same seed, so a repeated run gives the same colors.
	int[] dataPoint2color = xRandomRGB.colorizeLabels(clusteredPixels,clusterPntsSort.length,seed,false,0.0,0.0);
    return dataPoint2color;
}


// the point indices of each cluster, as meanShiftCluster returns them, as int arrays
private static int[][] toIntArrays(xBigArrLong[] inds) {
  int[][] ret = new int[inds.length][];
  for(int k=0;k<inds.length;k++) {
    ret[k] = new int[(int) inds[k].length];
    for(int l=0;l<ret[k].length;l++) ret[k][l] = (int) inds[k].get(l);
  }
  return ret;
}

// one set of images that are considered as separate features of the same points are clustered.
// Each image is considered of having the same size (all input images have a common size).
// So the number of dimensions of the clustering space is the number of input images.
public static int[] meanShiftImages(int[][] imas, double bandWidth, int backGroundValue, long seed, boolean verbose) {
  // One row per pixel and one column per input image, so the number of images is the feature
  // dimension.
  xBigArrFloat2 coords = new xBigArrFloat2(imas[0].length,imas.length);
  int[] pixIdx = new int[imas[0].length];
  int np = 0;
  // fill xBigArrFloat2 coords with intensity values:
  for(int idx=0;idx<imas[0].length;idx++) {
    // The mask is tested on the first image only. Masked points are left out, as in
    // meanShiftImage, and pixIdx maps each row back to its pixel.
    if(imas[0][idx] != backGroundValue) {
      pixIdx[np] = idx;
      for(int i=0;i<imas.length;i++) coords.set(np, i, imas[i][idx]);
      np++;
    }
  }
  coords.redim(np);
  System.gc();
		
  Object[] obj = meanShiftCluster(coords,bandWidth,seed);
  double[][] meanPnts = (double[][]) obj[0];
  xBigArrInt clusterID = (xBigArrInt) obj[1];
  int[][] clusterPnts = toIntArrays((xBigArrLong[]) obj[2]);
  for(int k=0;k<clusterPnts.length;k++) for(int l=0;l<clusterPnts[k].length;l++) clusterPnts[k][l] = pixIdx[clusterPnts[k][l]];
    
  // sort clusters after their average intensities values of first image:
  double[] meanVals = new double[clusterPnts.length];
  for(int k=0;k<clusterPnts.length;k++) {
    // calculate average intensity value of current cluster:
    int[] pnts = clusterPnts[k];
    double mean = 0.0;
    // Ordering uses only the first image's values.
    for(int l=0;l<pnts.length;l++) mean += imas[0][pnts[l]];
    mean /= (double)pnts.length;
    meanVals[k] = mean;
  }
  int[] sortInd = xSort.sort(meanVals);
  int[][] clusterPntsSort = new int[clusterPnts.length][];
  for(int k=0;k<clusterPnts.length;k++) clusterPntsSort[k] = clusterPnts[sortInd[k]];
  clusterPnts = clusterPntsSort;
    
  // iterate over clusters:
  int[] clusteredPixels = new int[imas[0].length];
  for(int k=0;k<clusterPnts.length;k++) {
    int[] pnts = clusterPnts[k];
	double[] meanPnt = meanPnts[sortInd[k]];
	String pntString = "";
	for(int i=0;i<meanPnt.length;i++) pntString += xFormat.sprintf("%8.4f  ", new xParam().put(meanPnt[i]));
	if(verbose) System.out.println("cluster No.: "+k+"    center: "+pntString+"    # pixels: "+pnts.length);
	for(int l=0;l<pnts.length;l++) clusteredPixels[pnts[l]] = k;
  }

  int[] dataPoint2color = xRandomRGB.colorizeLabels(clusteredPixels,clusterPntsSort.length,seed,false,0.0,0.0);
  return dataPoint2color;
}

// empty constructor
public xMeanShiftFB() {
}

// constructor for direct mean shift calculation
public xMeanShiftFB(xBigArrFloat2 coordi, double r, int maxIter) {
  // On null or empty input every field stays at its default and nothing is set up for run().
  if(coordi==null || coordi.length==0) return;
  clMode = 'd';
  coordinates=coordi;
  radius=r;
  maxIterations=maxIter;
  ndim=coordinates.get(0).length;
  clusterID=new xBigArrInt(coordi.length);
  meaSh=null;
  gridDim=null;
  gridMin=null;
}

// constructor for primitive feature arrays (one array per dimension), using buffered mean shift calculation
public xMeanShiftFB(Object coordinates, double r, int maxIter) {
  if(coordinates==null) return;
  // The input holds one array per dimension. It is transposed so that row j holds all features of
  // point j; the point count comes from the first array.
  if(coordinates instanceof byte[][]) {
    if(((byte[][])coordinates).length==0) return;
    this.coordinates = new xBigArrFloat2(((byte[][])coordinates)[0].length,
      ((byte[][])coordinates).length);
    for(int i=0;i<((byte[][])coordinates).length;i++) {
      for(int j=0;j<((byte[][])coordinates)[i].length;j++)
        this.coordinates.set(j,i,((byte[][])coordinates)[i][j]);
    }
  }
  else if(coordinates instanceof short[][]) {
    if(((short[][])coordinates).length==0) return;
    this.coordinates = new xBigArrFloat2(((short[][])coordinates)[0].length,
      ((short[][])coordinates).length);
    for(int i=0;i<((short[][])coordinates).length;i++) {
      for(int j=0;j<((short[][])coordinates)[i].length;j++)
        this.coordinates.set(j,i,((short[][])coordinates)[i][j]);
    }
  }
  else if(coordinates instanceof int[][]) {
    if(((int[][])coordinates).length==0) return;
    this.coordinates = new xBigArrFloat2(((int[][])coordinates)[0].length,
      ((int[][])coordinates).length);
    for(int i=0;i<((int[][])coordinates).length;i++) {
      for(int j=0;j<((int[][])coordinates)[i].length;j++)
        this.coordinates.set(j,i,((int[][])coordinates)[i][j]);
    }
  }
  else if(coordinates instanceof long[][]) {
    if(((long[][])coordinates).length==0) return;
    this.coordinates = new xBigArrFloat2(((long[][])coordinates)[0].length,
      ((long[][])coordinates).length);
    for(int i=0;i<((long[][])coordinates).length;i++) {
      for(int j=0;j<((long[][])coordinates)[i].length;j++)
        this.coordinates.set(j,i,((long[][])coordinates)[i][j]);
    }
  }
  else if(coordinates instanceof float[][]) {
    if(((float[][])coordinates).length==0) return;
    this.coordinates = new xBigArrFloat2(((float[][])coordinates)[0].length,
      ((float[][])coordinates).length);
    for(int i=0;i<((float[][])coordinates).length;i++) {
      for(int j=0;j<((float[][])coordinates)[i].length;j++)
        this.coordinates.set(j,i,((float[][])coordinates)[i][j]);
    }
  }
  else if(coordinates instanceof double[][]) {
    if(((double[][])coordinates).length==0) return;
    this.coordinates = new xBigArrFloat2(((double[][])coordinates)[0].length,
      ((double[][])coordinates).length);
    for(int i=0;i<((double[][])coordinates).length;i++) {
      for(int j=0;j<((double[][])coordinates)[i].length;j++)
        this.coordinates.set(j,i,(float)((double[][])coordinates)[i][j]);
    }
  }
  
  clMode = 'i';
  radius=r;
  maxIterations=maxIter;
  ndim=this.coordinates.get(0).length;
  clusterID=new xBigArrInt(this.coordinates.length);
  meaSh=null;
  gridDim=null;
  gridMin=null;
}

public int getIterationNum(){
  return totiter;
}

public int getMeanShiftCalcNum(){
  return nmeanCalc;
}

/**
 * Relies on clusterAnz and clusterID coming from the same run; each count sizes the index list of
 * its cluster.
 */
public xBigArrLong[] getClusterIndices(){
  xBigArrLong[] clIds = new xBigArrLong[clusterAnz.length];
  for(int i=0;i<clusterAnz.length;i++) clIds[i] = new xBigArrLong(clusterAnz[i]);
  int[] num = new int[clusterAnz.length];
  for(int i=0;i<clusterID.length;i++) {
    int clusterCur = clusterID.get(i);
    clIds[clusterCur].set(num[clusterCur]++,i);
  }
  return clIds;
}

public xBigArrInt getClusterIDs(){
  return clusterID;
}

public long[] getClusterAnzs(){
  return clusterAnz;
}

public double[][] getClusterCenters(){
  return clusterPnts;
}

/**
 * Dispatches on the mode chosen by the constructor: 'd' for the xBigArrFloat2 constructor, 'i' for
 * the primitive-array one.
 */
public void run() {
  if(clMode == 'd') cluster();
  else if(clMode == 'i') clusterBuffer();
}

/**
 * Direct variant: every point is shifted to its mode independently against all data, so each step
 * costs a full pass over the coordinates.
 */
public void cluster(){
  long currentTimeMillis = System.currentTimeMillis();
  if(doLog) ps.println("Start at "+Calendar.getInstance().getTime());
  clusterAnz = new long[0];
  clusterPnts = new double[0][];
  totiter=0;
  maxiter=0;
  nmeanCalc=0;
  for(long i=0;i<coordinates.length;i++) {
    // Exponential progress curve over the point index: at half the points it reads about 0.0015%,
    // at the last point close to 100%.
    double percentNew = 100.0*(Math.pow(2,((32.0*(100.0*i/coordinates.length)/100.0)))-1)/(Math.pow(2,32.0)-1);
    // Logs only when progress has grown by more than 0.001 percentage points since the last
    // message, so long runs stay quiet early on.
    if(doLog && percentNew-percent>0.001){
      percent=percentNew;
      ps.println(xFormat.sprintf("cluster: %5.1f%% done, %d clusters", new xParam().put(percent).put(clusterAnz.length)));
    }
    double[] point=new double[ndim];
    for(int j=0;j<ndim;j++) point[j]=coordinates.get(i,j);
    double[] meanPoint=meanShift(point);
    int actClustID=0;
    double limitRad=radius/2.0;
    // A point joins the first existing cluster whose center lies within radius/2 of its converged
    // mean. Otherwise a new cluster is appended.
    while(actClustID<clusterPnts.length && calcLen2(calcDiff(
      clusterPnts[actClustID],meanPoint)) > (limitRad*limitRad)) {
      actClustID++; 
    }
    if(actClustID==clusterPnts.length) {
      double[][] newClusterPnts=new double[actClustID+1][];
      System.arraycopy(clusterPnts,0,newClusterPnts,0,actClustID);
      clusterPnts=newClusterPnts;
      long[] newClusterAnz=new long[actClustID+1];
      System.arraycopy(clusterAnz,0,newClusterAnz,0,actClustID);
      clusterAnz=newClusterAnz;
    }
    // The center is overwritten by the latest converged mean, not averaged with earlier ones.
    clusterPnts[actClustID]=meanPoint;
    clusterAnz[actClustID]++;
    clusterID.set(i,actClustID);
  }
  if(doLog) ps.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()
    -currentTimeMillis));
}

// calculates "the mean shift" for a given point with radius r and maximum number of iterations limit.
public double[] meanShift(double[] point){
  double[] meanPoint=point.clone();			// mean position, the returned one 
  int it=0;									// iterations needed for current mean shift calculation
  double[] diffMean=new double[ndim];
  Arrays.fill(diffMean,1.0f);
  int num=2; // number of neighbors
  // The seeds diffMean=1 and num=2 force at least one pass. The loop ends when at most one
  // neighbor is found, maxIterations is reached, or the squared step falls to 1e-7 or below.
  while(num>1 && it<maxIterations && calcLen2(diffMean)>1e-7) {
    nmeanCalc++;
    num=0;
    diffMean=new double[ndim];
    for(long i=0;i<coordinates.length;i++) {
      // The neighbor window is a strict radius test on squared distances.
      if(calcDist2(meanPoint,coordinates.get(i))<radius*radius){
        float[] coord = coordinates.get(i);
        for(int j=0;j<ndim;j++)	diffMean[j]+=meanPoint[j]-coord[j];
        num++;
      }
    }
    for(int j=0;j<ndim;j++) {
      // The summed differences (mean - coord) divided by num give mean minus neighbor average.
      // Subtracting this moves the mean onto the neighbor average.
      diffMean[j]=diffMean[j]/num;
      meanPoint[j]=meanPoint[j]-diffMean[j];
    }
    it++;
  }
  totiter=totiter+it;
  maxiter=(it>maxiter) ? it:maxiter;
  return meanPoint;
}

// for faster processing, the mean shifts are buffered in a grid whose resolution
// in each dimension is given by meaBufFkt
public void clusterBuffer(){
  long currentTimeMillis = System.currentTimeMillis();
  if(doLog) ps.println("Start at "+Calendar.getInstance().getTime());
  clusterAnz = new long[0];
  clusterPnts = new double[0][];
  totiter=0;
  maxiter=0;
  nmeanCalc=0;
  
  // calculate minimum and maximum values for each dimension:
  gridMinMax = new double[ndim][2];
  for(int d=0;d<ndim;d++) {
    // Start values for the per-dimension min and max search.
    gridMinMax[d][0] = Integer.MAX_VALUE;
    gridMinMax[d][1] = Integer.MIN_VALUE;
    for(long j=0;j<coordinates.length;j++) {
      if(coordinates.get(j,d) < gridMinMax[d][0]) gridMinMax[d][0] = coordinates.get(j,d);
      if(coordinates.get(j,d) > gridMinMax[d][1]) gridMinMax[d][1] = coordinates.get(j,d);
    }
  }
	
  // set buffer factor meaBufFkt when buffer size parameter meaBufSiz is set:
  if(meaBufSiz>0) {
    double sum = 0.0;
    for(int d=0;d<ndim;d++) sum += gridMinMax[d][1]-gridMinMax[d][0];
    double siz = sum/ndim;
    // Scales the grid so the average range across dimensions maps to about meaBufSiz cells. Ranges
    // 100 and 300 with meaBufSiz 50 give 50/200 = 0.25.
    meaBufFkt = meaBufSiz/siz;
  }

  // initialize mean shift buffer:
  gridDim = new int[ndim];
  gridMin = new int[ndim];
  for(int i=0;i<ndim;i++) {
    // The grid starts one unit below the floored minimum and gets two extra units of extent, so
    // rounded indices near the edges stay inside. For min 0.5, max 9.2 and f=1: gridMin is -1 and
    // gridDim is ceil(9.2+1+2) = 13.
    gridMin[i] = (int) Math.floor(gridMinMax[i][0])-1;
    gridDim[i] = (int) Math.ceil(meaBufFkt*(gridMinMax[i][1]-gridMin[i]+2));
  }
  long size = 1;
  for(int i=0;i<ndim;i++) size *= gridDim[i];
  // The product of all dimensions may exceed the Java array limit. It is capped, and cells beyond
  // the cap are simply never cached.
  if(size>Integer.MAX_VALUE-10) size = Integer.MAX_VALUE-10;
  meaSh=new float[(int)size][];

  // log the value range of each dimension:
  if(doLog) {
    for(int d=0;d<ndim;d++) {
      ps.println("gridMinMax["+d+"]: "+gridMinMax[d][0]+", "+gridMinMax[d][1]);
    }
  }
  
  for(long i=0;i<coordinates.length;i++) {
    double percentNew = 100.0*(Math.pow(2,((32.0*(100.0*i/coordinates.length)/100.0)))-1)/(Math.pow(2,32.0)-1);
    if(doLog && percentNew-percent>0.001) {
      percent=percentNew;
      ps.println(xFormat.sprintf("clusterBuffer: %5.1f%% done, %d clusters", new xParam().put(percent).put(clusterAnz.length)));
    }
    double[] point=new double[ndim];
    for(int j=0;j<ndim;j++) point[j]=coordinates.get(i,j);
    double[] meanPoint=meanShiftBuffer(point);
    int actClustID=0;
    double limitRad=radius/2.0;
    while(actClustID < clusterPnts.length && 
      calcLen2(calcDiff(clusterPnts[actClustID],meanPoint)) > 
      (limitRad*limitRad)) {
	
      actClustID++; 
    }
    if(actClustID==clusterPnts.length) {
      double[][] newClusterPnts=new double[actClustID+1][];
      System.arraycopy(clusterPnts,0,newClusterPnts,0,actClustID);
      clusterPnts=newClusterPnts;
      long[] newClusterAnz=new long[actClustID+1];
      System.arraycopy(clusterAnz,0,newClusterAnz,0,actClustID);
      clusterAnz=newClusterAnz;
    }
    clusterPnts[actClustID]=meanPoint;
    clusterAnz[actClustID]++;
    clusterID.set(i,actClustID);
  }
  if(doLog) ps.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()
    -currentTimeMillis));
}

// calculates "the mean shift" for a given point with radius r and maximum number of iterations limit.
public double[] meanShiftBuffer(double[] point){
  double[] meanPoint=point.clone();			// mean position, the returned one 
  int it=0;									// iterations needed for current mean shift calculation
  float[] diffMean=new float[ndim];
  Arrays.fill(diffMean,1.0f);
  int num=2; // number of neighbors
  while(num>1 && it<maxIterations && calcLen2(diffMean)>1e-7) {
    // now calculate index for buffering the mean shifts for current point:
    int index = 0;
    int hlp = 1;
    for(int d=0;d<gridDim.length;d++) {
      // Row-major cell index: index = sum over d of round(f*(p_d-gridMin_d)) * product of the
      // earlier gridDim values. For gridDim {10,20}, f=1 and offsets 3 and 4, this gives 3+4*10 =
      // 43.
      index += ((int) Math.round(meaBufFkt*(meanPoint[d]-gridMin[d]))) * hlp;
      hlp *= gridDim[d];
    }
    // Points that map outside the grid, or to a cell with no stored shift, get their shift
    // computed from all data.
    if(index<0 || index>=meaSh.length || meaSh[index]==null) {
      nmeanCalc++;
      diffMean = new float[ndim];
      num=0;
      for(long i=0;i<coordinates.length;i++) {
        if(calcDist2(meanPoint,coordinates.get(i))<radius*radius){
          for(int j=0;j<ndim;j++) diffMean[j]+=meanPoint[j]-coordinates.get(i,j);
          num++;
        }
      }
      for(int j=0;j<ndim;j++) diffMean[j]=diffMean[j]/num;
      // Only in-range cells are cached. Any later mean that rounds to the same cell reuses this
      // shift, so results are only as exact as the grid resolution.
      if(index>=0 && index<meaSh.length) meaSh[index] = diffMean;
    }
    else diffMean = meaSh[index];
    for(int j=0;j<ndim;j++){
      meanPoint[j]=meanPoint[j]-diffMean[j];
    }
    it++;
  }
  totiter=totiter+it;
  maxiter=(it>maxiter) ? it:maxiter;
  return meanPoint;
}

/**
 * Element-wise vec1 - vec2, sized by vec1.
 */
public static double[] calcDiff(double[] vec1, double[] vec2) {
  double[] vec3 = new double[vec1.length];
  for(int i=0;i<vec1.length;i++) vec3[i] = vec1[i]-vec2[i];
  return vec3;
}

// calculates squared distance between two vectors
public static double calcDist2(double[] v, float[] w) {
  double max = 0;
  for(int i = 0; i < v.length; i++) {
    max += Math.pow((v[i] - w[i]),2);
  }
  return max;
}

// calculates squared distance between two vectors
public static double calcDist2(double[] v, double[] w) {
  double max = 0;
  for(int i = 0; i < v.length; i++) {
    max += Math.pow((v[i] - w[i]),2);
  }
  return max;
}

// calculates squared length of a vector:
public static double calcLen2(float[] v) {
  double max = 0.0;
  for(int i = 0; i < v.length; i++) {
    max += Math.pow(v[i],2.0);
  }
  return max;
}

public static double calcLen2(double[] v) {
  double max = 0.0;
  for(int i = 0; i < v.length; i++) {
    max += Math.pow(v[i],2.0);
  }
  return max;
}

/**
 * Test data: nClust random centers in [0,255) per dimension, and each point scattered around a
 * randomly chosen center with Gaussian noise of standard deviation 64.
 */
public static xBigArrFloat2 generateCoords(int rNum, int dNum, int nClust, long seed) 
  throws InsufficientMemoryException {
  System.gc();
  xBigArrFloat2 coords = new xBigArrFloat2(rNum,dNum);
  float[][] clusterCenters = new float[nClust][dNum];
  float[] clusterCenterCurr = null;
  Random rand = new Random(seed);
  for(int i=0;i<nClust;i++) {
    for(int j=0;j<dNum;j++) clusterCenters[i][j] = 255.0f*rand.nextFloat(); 
  }
  for(long i=0;i<rNum;i++) {
	clusterCenterCurr = clusterCenters[rand.nextInt(nClust)];
    float[] point = coords.get(i);
	for(int j=0;j<dNum;j++) {
      point[j] = clusterCenterCurr[j]+64.0f*(float)rand.nextGaussian();
	}
  }
  return coords;  
}

/**
   Run the meanShift algorithm with the specified parameters.
   @param data original data with samples/rows, features/columns.
   @param bandwidth bandwidth of kernel
   @param seed seed for the random choice of start points
   @return an array of objects: {cluster centers, xBigArrInt cluster index of each point, xBigArrLong[] point indices of each cluster}
*/
public static Object[] meanShiftCluster(xBigArrFloat2 data, double bandwidth, long seed) {
	int dimXYs=data.get(0).length;
	long imSize=data.length;
	int numClust=0;
	double bandwidthSq=bandwidth*bandwidth;

	// stack of all data that has not been clustered yet.
	// It always contains the keys to the nonclustered points:
	xBigArrLong nonclustered=new xBigArrLong(imSize);
	for(long i=0;i<imSize;i++) nonclustered.set(i,i);

	// diagonal length of the bounding box of the data (not used further)
	double dimLengthsSum=0;
	for(int d=0;d<dimXYs;d++){
		double minCurr=Double.MAX_VALUE;
		double maxCurr=-Double.MAX_VALUE;
		for(long j=0;j<imSize;j++){
			minCurr=(data.get(j,d)<minCurr)?data.get(j,d):minCurr;
			maxCurr=(data.get(j,d)>maxCurr)?data.get(j,d):maxCurr;
		}
		dimLengthsSum=dimLengthsSum+Math.pow(maxCurr-minCurr,2);
	}
	double meanLength=Math.sqrt(dimLengthsSum);

	// convergence criterion: center diff < 0.1% of bandwidth.
	// if this value is too small, each image point is an own cluster:
	double kernSmoothRad=0.001*bandwidth;

	// begin of iterative clustering loop:
	xBigArrDouble2 clCentPnt=new xBigArrDouble2(nonclustered.length);
	xBigArrBoolean imageToCluster=new xBigArrBoolean(nonclustered.length);
	long numImToClust=nonclustered.length;
	xBigArrInt[] dataIndsClust=new xBigArrInt[1];
	dataIndsClust[0]= new xBigArrInt(data.length);
	Random rand = new Random(seed);
	while(numImToClust>0){

		// get random point by random stack point:
		long currPnt=nonclustered.get((long)(Math.ceil((numImToClust-1e-6)*rand.nextDouble()))-1);

		//For each point the mean shift algorithm should be performed:
		double[] currPntValue=new double[dimXYs];
		for(int d=0;d<dimXYs;d++) currPntValue[d]=data.get(currPnt,d);

		//While mean is still shifting:
		boolean stillShifting=true;

		// clNeighbor collects all neighbors visited during the shift,
		// clNumNeighborCurr counts how often each point was a neighbor:
		xBigArrLong clNeighbor=new xBigArrLong(0);
		xBigArrInt clNumNeighborCurr=new xBigArrInt(data.length);
		while(stillShifting){

			// squared distances of all points to the current mean:
			xBigArrDouble neighborDist2=new xBigArrDouble(imSize);

			// iterate over all feature dimensions:
			for(long i=0;i<imSize;i++){
				for(int d=0;d<dimXYs;d++){
					neighborDist2.plusgleich(i,Math.pow(currPntValue[d]-data.get(i,d),2));
				}
			}
			// collect all points within the bandwidth:
			xBigArrLong imPnt=new xBigArrLong(imSize); // image coordinates to loop
			long active=0;
			for(long im=0;im<imSize;im++){
				// within range:
				if(neighborDist2.get(im)<bandwidthSq){
					imPnt.set(active++,im);
				}
			}
			imPnt.redim(active);

			// count neighbor occurrences:
			for(long i=0;i<imPnt.length;i++) clNumNeighborCurr.plusplus(imPnt.get(i));
			
			// shift current mean to the new kernel density estimate:
			double[] currPntValueShift;
			currPntValueShift=currPntValue;
			currPntValue=new double[dimXYs];
			for(long i=0;i<imPnt.length;i++){
				for(int d=0;d<dimXYs;d++){
					currPntValue[d]+=data.get(imPnt.get(i),d);
				}
			}
			for(int d=0;d<dimXYs;d++) currPntValue[d]=currPntValue[d]/(double)imPnt.length;
			
			// expand currNeighbor:
			clNeighbor.redim(clNeighbor.length+imPnt.length);
			clNeighbor.set(clNeighbor.length-imPnt.length,imPnt,imPnt.length);

			// loop over all pnts in clNeighbor and set mark them as clustered:
			for(long i=0;i<clNeighbor.length;i++) imageToCluster.set(clNeighbor.get(i),true);

			// test if the shift has converged:
			double clShiftSum = 0.0;
			for(int d=0;d<dimXYs;d++) 
			  clShiftSum += Math.pow(currPntValue[d]-currPntValueShift[d],2);
			double clShift = Math.sqrt(clShiftSum);
			// Stops once the mean moves less than 0.1% of the bandwidth; for bandwidth 2.0 that is
			// 0.002.
			if(clShift<kernSmoothRad) stillShifting=false;

		} // end while: stillshifting

		// merge with an existing cluster if its center is closer than bandwidth/2,
		// otherwise start a new cluster:
		boolean clustFound=false;
		int clusNum=-1;
		for(int i=0;i<numClust;i++){
			double clCentPntDist=0;
			for(int d=0;d<dimXYs;d++) clCentPntDist+=Math.pow(currPntValue[d]-clCentPnt.get(i,d),2);
			clCentPntDist=Math.sqrt(clCentPntDist);
			// Only the first existing center closer than half the bandwidth is used, so cluster
			// order affects which one absorbs the path.
			if(clCentPntDist<bandwidth/2.0){
				clustFound=true;
				clusNum=i;
				break;
			}
		}
		if(clustFound){
		  // add cluster:
		  for(int d=0;d<dimXYs;d++){
			// The center is replaced by the midpoint of the old and new value. Later merges
			// therefore weigh as much as all earlier ones together.
			clCentPnt.set(clusNum,d,0.5*(currPntValue[d]+clCentPnt.get(clusNum,d)));
		  }
		  // add points to extensively clustered data:
		  for(long j=0;j<imSize;j++) {
		    // Adds this run's votes to the cluster it merged into. The vote array of a new cluster
		    // is the run's own counter array, held without a copy.
		    dataIndsClust[clusNum].plusgleich(j,clNumNeighborCurr.get(j));
		  }
        }
		else {
		  	clCentPnt.set(numClust++,currPntValue);
		  	xBigArrInt[] dataIndsClustNew = new xBigArrInt[numClust];
		  	System.arraycopy(dataIndsClust,0,dataIndsClustNew,0,numClust-1);
		  	dataIndsClustNew[numClust-1] = clNumNeighborCurr;
		  	dataIndsClust = dataIndsClustNew;
		}

		// remove the clustered points from the set of nonclustered
		numImToClust=0;
		for(long j=0;j<imSize;j++){
			if(!imageToCluster.get(j)) nonclustered.set(numImToClust++,j);
		}
		nonclustered.redim(numImToClust);

	} // end while: not all pixels clustered
	
	xBigArrInt bestNClusInd=new xBigArrInt(imSize);
	xBigArrInt imageToClusterNew=new xBigArrInt(imSize);
	// Each point goes to the cluster with the most votes. The comparison is strict and starts from
	// 0, so a point with no votes keeps label 0, and ties go to the lower cluster index.
	for(long j=0;j<imSize;j++){  
		for(int i=0;i<numClust;i++){
			if(dataIndsClust[i].get(j)>bestNClusInd.get(j)){ 
				bestNClusInd.set(j,dataIndsClust[i].get(j));
				imageToClusterNew.set(j,i);
			}
		}
	}
  	imageToCluster = null;
  	// Second pass lists the point indices of each cluster. This is the third element of the
  	// result.
  	xBigArrLong[] pointClusterIndices=new xBigArrLong[numClust];
  	for(int i=0;i<numClust;i++){
  		xBigArrLong tempPointClusterIndicesHelp=new xBigArrLong(imSize);
		int actual=0;
  		for(long j=0;j<imSize;j++){
  			if(imageToClusterNew.get(j)==i){ 
  				tempPointClusterIndicesHelp.set(actual++,j);
  			}
  		}
  		tempPointClusterIndicesHelp.redim(actual);  
  		pointClusterIndices[i]=tempPointClusterIndicesHelp;
  	}
	 
	// Result layout: [0] the centers, [1] the label of each point, [2] the point indices of each
	// cluster.
	Object[] meanShRet=new Object[3];
	clCentPnt.redim(numClust);
	meanShRet[0]=clCentPnt.get()[0];
	meanShRet[1]=imageToClusterNew;
	meanShRet[2]=pointClusterIndices;

	return meanShRet;
}

/**
 * Same algorithm as the float version, applied to double data.
 */
public static Object[] meanShiftCluster(xBigArrDouble2 data, double bandwidth, long seed) {
  int dimXYs=data.get(0).length;
  long imSize=data.length;
  int numClust=0;
  double bandwidthSq=bandwidth*bandwidth;

  // stack of all data that has not been clustered yet.
  // It always contains the keys to the nonclustered points:
  xBigArrLong nonclustered=new xBigArrLong(imSize);
  for(long i=0;i<imSize;i++) nonclustered.set(i,i);

  // diagonal length of the bounding box of the data (not used further)
  double dimLengthsSum=0;
  for(int d=0;d<dimXYs;d++){
    double minCurr=Double.MAX_VALUE;
    double maxCurr=-Double.MAX_VALUE;
    for(long j=0;j<imSize;j++){
      minCurr=(data.get(j,d)<minCurr)?data.get(j,d):minCurr;
      maxCurr=(data.get(j,d)>maxCurr)?data.get(j,d):maxCurr;
    }
    dimLengthsSum=dimLengthsSum+Math.pow(maxCurr-minCurr,2);
  }
  double meanLength=Math.sqrt(dimLengthsSum);

  // convergence criterion: center diff < 0.1% of bandwidth.
  // if this value is too small, each image point is an own cluster:
  double kernSmoothRad=0.001*bandwidth;

  // begin of iterative clustering loop:
  xBigArrDouble2 clCentPnt=new xBigArrDouble2(nonclustered.length);
  xBigArrBoolean imageToCluster=new xBigArrBoolean(nonclustered.length);
  long numImToClust=nonclustered.length;
  xBigArrInt[] dataIndsClust=new xBigArrInt[1];
  dataIndsClust[0]= new xBigArrInt(data.length);
  Random rand = new Random(seed);
  while(numImToClust>0){

    // get random point by random stack point:
    long currPnt=nonclustered.get((long)(Math.ceil((numImToClust-1e-6)*rand.nextDouble()))-1);

    //For each point the mean shift algorithm should be performed:
    double[] currPntValue=new double[dimXYs];
    for(int d=0;d<dimXYs;d++) currPntValue[d]=data.get(currPnt,d);

    //While mean is still shifting:
    boolean stillShifting=true;

    // clNeighbor collects all neighbors visited during the shift,
    // clNumNeighborCurr counts how often each point was a neighbor:
    xBigArrLong clNeighbor=new xBigArrLong(0);
    xBigArrInt clNumNeighborCurr=new xBigArrInt(data.length);
    while(stillShifting){

      // squared distances of all points to the current mean:
      xBigArrDouble neighborDist2=new xBigArrDouble(imSize);

      // iterate over all feature dimensions:
      for(long i=0;i<imSize;i++){
        for(int d=0;d<dimXYs;d++){
          neighborDist2.plusgleich(i,Math.pow(currPntValue[d]-data.get(i,d),2));
        }
      }
      // collect all points within the bandwidth:
      xBigArrLong imPnt=new xBigArrLong(imSize); // image coordinates to loop
      long active=0;
      for(long im=0;im<imSize;im++){
        // within range:
        if(neighborDist2.get(im)<bandwidthSq){
          imPnt.set(active++,im);
        }
      }
      imPnt.redim(active);

      // count neighbor occurrences:
      for(long i=0;i<imPnt.length;i++) clNumNeighborCurr.plusplus(imPnt.get(i));
      
      // shift current mean to the new kernel density estimate:
      double[] currPntValueShift;
      currPntValueShift=currPntValue;
      currPntValue=new double[dimXYs];
      for(long i=0;i<imPnt.length;i++){
        for(int d=0;d<dimXYs;d++){
          currPntValue[d]+=data.get(imPnt.get(i),d);
        }
      }
      for(int d=0;d<dimXYs;d++) currPntValue[d]=currPntValue[d]/(double)imPnt.length;
      
      // expand currNeighbor:
      clNeighbor.redim(clNeighbor.length+imPnt.length);
      clNeighbor.set(clNeighbor.length-imPnt.length,imPnt,imPnt.length);

      // loop over all pnts in clNeighbor and set mark them as clustered:
      for(long i=0;i<clNeighbor.length;i++) imageToCluster.set(clNeighbor.get(i),true);

      // test if the shift has converged:
      double clShiftSum = 0.0;
      for(int d=0;d<dimXYs;d++) 
        clShiftSum += Math.pow(currPntValue[d]-currPntValueShift[d],2);
      double clShift = Math.sqrt(clShiftSum);
      if(clShift<kernSmoothRad) stillShifting=false;

    } // end while: stillshifting

    // merge with an existing cluster if its center is closer than bandwidth/2,
    // otherwise start a new cluster:
    boolean clustFound=false;
    int clusNum=-1;
    for(int i=0;i<numClust;i++){
      double clCentPntDist=0;
      for(int d=0;d<dimXYs;d++) clCentPntDist+=Math.pow(currPntValue[d]-clCentPnt.get(i,d),2);
      clCentPntDist=Math.sqrt(clCentPntDist);
      if(clCentPntDist<bandwidth/2.0){
        clustFound=true;
        clusNum=i;
        break;
      }
    }
    if(clustFound){
      // add cluster:
      for(int d=0;d<dimXYs;d++){
      clCentPnt.set(clusNum,d,0.5*(currPntValue[d]+clCentPnt.get(clusNum,d)));
      }
      // add points to extensively clustered data:
      for(long j=0;j<imSize;j++) {
        dataIndsClust[clusNum].plusgleich(j,clNumNeighborCurr.get(j));
      }
        }
    else {
        clCentPnt.set(numClust++,currPntValue);
        xBigArrInt[] dataIndsClustNew = new xBigArrInt[numClust];
        System.arraycopy(dataIndsClust,0,dataIndsClustNew,0,numClust-1);
        dataIndsClustNew[numClust-1] = clNumNeighborCurr;
        dataIndsClust = dataIndsClustNew;
    }

    // remove the clustered points from the set of nonclustered
    numImToClust=0;
    for(long j=0;j<imSize;j++){
      if(!imageToCluster.get(j)) nonclustered.set(numImToClust++,j);
    }
    nonclustered.redim(numImToClust);

  } // end while: not all pixels clustered
  
  xBigArrInt bestNClusInd=new xBigArrInt(imSize);
  xBigArrInt imageToClusterNew=new xBigArrInt(imSize);
  for(long j=0;j<imSize;j++){  
    for(int i=0;i<numClust;i++){
      if(dataIndsClust[i].get(j)>bestNClusInd.get(j)){ 
        bestNClusInd.set(j,dataIndsClust[i].get(j));
        imageToClusterNew.set(j,i);
      }
    }
  }
    imageToCluster = null;
    xBigArrLong[] pointClusterIndices=new xBigArrLong[numClust];
    for(int i=0;i<numClust;i++){
      xBigArrLong tempPointClusterIndicesHelp=new xBigArrLong(imSize);
    int actual=0;
      for(long j=0;j<imSize;j++){
        if(imageToClusterNew.get(j)==i){ 
          tempPointClusterIndicesHelp.set(actual++,j);
        }
      }
      tempPointClusterIndicesHelp.redim(actual);  
      pointClusterIndices[i]=tempPointClusterIndicesHelp;
    }
   
  Object[] meanShRet=new Object[3];
  clCentPnt.redim(numClust);
  meanShRet[0]=clCentPnt.get()[0];
  meanShRet[1]=imageToClusterNew;
  meanShRet[2]=pointClusterIndices;

  return meanShRet;
}

/**
 * Instance variant that also updates the fields percent and numClust while it runs, so progress
 * can be read from outside.
 */
public Object[] meanShiftClusterPercent(xBigArrDouble2 data, double bandwidth, long seed) {
  percent=0.0;
  int dimXYs=data.get(0).length;
  long imSize=data.length;
  numClust=0;
  double bandwidthSq=bandwidth*bandwidth;

	// stack of all data that has not been clustered yet.
	// It always contains the keys to the nonclustered points:
	xBigArrLong nonclustered=new xBigArrLong(imSize);
	for(long i=0;i<imSize;i++) nonclustered.set(i,i);

	// diagonal length of the bounding box of the data (not used further)
	double dimLengthsSum=0;
	for(int d=0;d<dimXYs;d++){
		double minCurr=Double.MAX_VALUE;
		double maxCurr=-Double.MAX_VALUE;
		for(long j=0;j<imSize;j++){
			minCurr=(data.get(j,d)<minCurr)?data.get(j,d):minCurr;
			maxCurr=(data.get(j,d)>maxCurr)?data.get(j,d):maxCurr;
		}
		dimLengthsSum=dimLengthsSum+Math.pow(maxCurr-minCurr,2);
	}
	double meanLength=Math.sqrt(dimLengthsSum);

	// convergence criterion: center diff < 0.1% of bandwidth.
	// if this value is too small, each image point is an own cluster:
	double kernSmoothRad=0.001*bandwidth;

	// begin of iterative clustering loop:
	xBigArrDouble2 clCentPnt=new xBigArrDouble2(nonclustered.length);
	xBigArrBoolean imageToCluster=new xBigArrBoolean(nonclustered.length);
	long numImToClust=nonclustered.length;
	xBigArrInt[] dataIndsClust=new xBigArrInt[1];
	dataIndsClust[0]= new xBigArrInt(data.length);
	Random rand = new Random(seed);
	while(numImToClust>0){
	  // Progress rises exponentially with the fraction f of points already covered:
	  // 100*(2^(32f)-1)/(2^32-1). For f=0.5 it is only about 0.0015%, and it reaches 100 only at
	  // f=1.
	  percent=100.0*(Math.pow(2,(32.0*(100.0*(data.length-numImToClust)/data.length)/100.0))-1)/(Math.pow(2,32.0)-1);
		// get random point by random stack point:
		long currPnt=nonclustered.get((long)(Math.ceil((numImToClust-1e-6)*rand.nextDouble()))-1);

		//For each point the mean shift algorithm should be performed:
		double[] currPntValue=new double[dimXYs];
		for(int d=0;d<dimXYs;d++) currPntValue[d]=data.get(currPnt,d);

		//While mean is still shifting:
		boolean stillShifting=true;

		// clNeighbor collects all neighbors visited during the shift,
		// clNumNeighborCurr counts how often each point was a neighbor:
		xBigArrLong clNeighbor=new xBigArrLong(0);
		xBigArrInt clNumNeighborCurr=new xBigArrInt(data.length);
		while(stillShifting){

			// squared distances of all points to the current mean:
			xBigArrDouble neighborDist2=new xBigArrDouble(imSize);

			// iterate over all feature dimensions:
			for(long i=0;i<imSize;i++){
				for(int d=0;d<dimXYs;d++){
					neighborDist2.plusgleich(i,Math.pow(currPntValue[d]-data.get(i,d),2));
				}
			}
			// collect all points within the bandwidth:
			xBigArrLong imPnt=new xBigArrLong(imSize); // image coordinates to loop
			long active=0;
			for(long im=0;im<imSize;im++){
				// within range:
				if(neighborDist2.get(im)<bandwidthSq){
					imPnt.set(active++,im);
				}
			}
			imPnt.redim(active);

			// count neighbor occurrences:
			for(long i=0;i<imPnt.length;i++) clNumNeighborCurr.plusplus(imPnt.get(i));
			
			// shift current mean to the new kernel density estimate:
			double[] currPntValueShift;
			currPntValueShift=currPntValue;
			currPntValue=new double[dimXYs];
			for(long i=0;i<imPnt.length;i++){
				for(int d=0;d<dimXYs;d++){
					currPntValue[d]+=data.get(imPnt.get(i),d);
				}
			}
			for(int d=0;d<dimXYs;d++) currPntValue[d]=currPntValue[d]/(double)imPnt.length;
			
			// expand currNeighbor:
			clNeighbor.redim(clNeighbor.length+imPnt.length);
			clNeighbor.set(clNeighbor.length-imPnt.length,imPnt,imPnt.length);

			// loop over all pnts in clNeighbor and set mark them as clustered:
			for(long i=0;i<clNeighbor.length;i++) imageToCluster.set(clNeighbor.get(i),true);

			// test if the shift has converged:
			double clShiftSum = 0.0;
			for(int d=0;d<dimXYs;d++) 
			  clShiftSum += Math.pow(currPntValue[d]-currPntValueShift[d],2);
			double clShift = Math.sqrt(clShiftSum);
			if(clShift<kernSmoothRad) stillShifting=false;

		} // end while: stillshifting

		// merge with an existing cluster if its center is closer than bandwidth/2,
		// otherwise start a new cluster:
		boolean clustFound=false;
		int clusNum=-1;
		for(int i=0;i<numClust;i++){
			double clCentPntDist=0;
			for(int d=0;d<dimXYs;d++) clCentPntDist+=Math.pow(currPntValue[d]-clCentPnt.get(i,d),2);
			clCentPntDist=Math.sqrt(clCentPntDist);
			if(clCentPntDist<bandwidth/2.0){
				clustFound=true;
				clusNum=i;
				break;
			}
		}
		if(clustFound){
		  // add cluster:
		  for(int d=0;d<dimXYs;d++){
			clCentPnt.set(clusNum,d,0.5*(currPntValue[d]+clCentPnt.get(clusNum,d)));
		  }
		  // add points to extensively clustered data:
		  for(long j=0;j<imSize;j++) {
		    dataIndsClust[clusNum].plusgleich(j,clNumNeighborCurr.get(j));
		  }
        }
		else {
		  	clCentPnt.set(numClust++,currPntValue);
		  	xBigArrInt[] dataIndsClustNew = new xBigArrInt[numClust];
		  	System.arraycopy(dataIndsClust,0,dataIndsClustNew,0,numClust-1);
		  	dataIndsClustNew[numClust-1] = clNumNeighborCurr;
		  	dataIndsClust = dataIndsClustNew;
		}

		// remove the clustered points from the set of nonclustered
		numImToClust=0;
		for(long j=0;j<imSize;j++){
			if(!imageToCluster.get(j)) nonclustered.set(numImToClust++,j);
		}
		nonclustered.redim(numImToClust);

	} // end while: not all pixels clustered
	
	xBigArrInt bestNClusInd=new xBigArrInt(imSize);
	xBigArrInt imageToClusterNew=new xBigArrInt(imSize);
	for(long j=0;j<imSize;j++){  
		for(int i=0;i<numClust;i++){
			if(dataIndsClust[i].get(j)>bestNClusInd.get(j)){ 
				bestNClusInd.set(j,dataIndsClust[i].get(j));
				imageToClusterNew.set(j,i);
			}
		}
	}
  	imageToCluster = null;
  	xBigArrLong[] pointClusterIndices=new xBigArrLong[numClust];
  	for(int i=0;i<numClust;i++){
  		xBigArrLong tempPointClusterIndicesHelp=new xBigArrLong(imSize);
		int actual=0;
  		for(long j=0;j<imSize;j++){
  			if(imageToClusterNew.get(j)==i){ 
  				tempPointClusterIndicesHelp.set(actual++,j);
  			}
  		}
  		tempPointClusterIndicesHelp.redim(actual);  
  		pointClusterIndices[i]=tempPointClusterIndicesHelp;
  	}

	 
	Object[] meanShRet=new Object[3];
	clCentPnt.redim(numClust);
	meanShRet[0]=clCentPnt.get()[0];
	meanShRet[1]=imageToClusterNew;
	meanShRet[2]=pointClusterIndices;

	return meanShRet;
}

/**
 * Float variant of the percent-reporting clustering. Centers and distances are kept in float
 * precision.
 */
public Object[] meanShiftClusterPercent(xBigArrFloat2 data, double bandwidth, long seed) {
  percent=0.0;
  int dimXYs=data.get(0).length;
  long imSize=data.length;
  numClust=0;
  double bandwidthSq=bandwidth*bandwidth;

	// stack of all data that has not been clustered yet.
	// It always contains the keys to the nonclustered points:
	xBigArrLong nonclustered=new xBigArrLong(imSize);
	for(long i=0;i<imSize;i++) nonclustered.set(i,i);

	// diagonal length of the bounding box of the data (not used further)
	double dimLengthsSum=0;
	for(int d=0;d<dimXYs;d++){
		double minCurr=Double.MAX_VALUE;
		double maxCurr=-Double.MAX_VALUE;
		for(long j=0;j<imSize;j++){
			minCurr=(data.get(j,d)<minCurr)?data.get(j,d):minCurr;
			maxCurr=(data.get(j,d)>maxCurr)?data.get(j,d):maxCurr;
		}
		dimLengthsSum=dimLengthsSum+Math.pow(maxCurr-minCurr,2);
	}
	double meanLength=Math.sqrt(dimLengthsSum);

	// convergence criterion: center diff < 0.1% of bandwidth.
	// if this value is too small, each image point is an own cluster:
	double kernSmoothRad=0.001*bandwidth;

	// begin of iterative clustering loop:
	xBigArrFloat2 clCentPnt=new xBigArrFloat2(nonclustered.length);
	xBigArrBoolean imageToCluster=new xBigArrBoolean(nonclustered.length);
	long numImToClust=nonclustered.length;
	xBigArrInt[] dataIndsClust=new xBigArrInt[1];
	dataIndsClust[0]= new xBigArrInt(data.length);
	Random rand = new Random(seed);
	while(numImToClust>0){
	  // Same exponential progress curve as the double version. The field is written on each outer
	  // pass so another thread can poll it.
	  percent=100.0*(Math.pow(2,(32.0*(100.0*(data.length-numImToClust)/data.length)/100.0))-1)/(Math.pow(2,32.0)-1);
		// get random point by random stack point:
		long currPnt=nonclustered.get((long)(Math.ceil((numImToClust-1e-6)*rand.nextDouble()))-1);

		//For each point the mean shift algorithm should be performed:
		float[] currPntValue=new float[dimXYs];
		for(int d=0;d<dimXYs;d++) currPntValue[d]=data.get(currPnt,d);

		//While mean is still shifting:
		boolean stillShifting=true;

		// clNeighbor collects all neighbors visited during the shift,
		// clNumNeighborCurr counts how often each point was a neighbor:
		xBigArrLong clNeighbor=new xBigArrLong(0);
		xBigArrInt clNumNeighborCurr=new xBigArrInt(data.length);
		while(stillShifting){

			// squared distances of all points to the current mean:
			xBigArrFloat neighborDist2=new xBigArrFloat(imSize);

			// iterate over all feature dimensions:
			for(long i=0;i<imSize;i++){
				for(int d=0;d<dimXYs;d++){
					// Squared distances are summed in float here, so very large coordinates lose
					// precision earlier than in the double versions.
					neighborDist2.plusgleich(i,(float)Math.pow(currPntValue[d]-data.get(i,d),2));
				}
			}
			// collect all points within the bandwidth:
			xBigArrLong imPnt=new xBigArrLong(imSize); // image coordinates to loop
			long active=0;
			for(long im=0;im<imSize;im++){
				// within range:
				if(neighborDist2.get(im)<bandwidthSq){
					imPnt.set(active++,im);
				}
			}
			imPnt.redim(active);

			// count neighbor occurrences:
			for(long i=0;i<imPnt.length;i++) clNumNeighborCurr.plusplus(imPnt.get(i));
			
			// shift current mean to the new kernel density estimate:
			float[] currPntValueShift;
			currPntValueShift=currPntValue;
			currPntValue=new float[dimXYs];
			for(long i=0;i<imPnt.length;i++){
				for(int d=0;d<dimXYs;d++){
					currPntValue[d]+=data.get(imPnt.get(i),d);
				}
			}
			for(int d=0;d<dimXYs;d++) currPntValue[d]=currPntValue[d]/(float)imPnt.length;
			
			// expand currNeighbor:
			clNeighbor.redim(clNeighbor.length+imPnt.length);
			clNeighbor.set(clNeighbor.length-imPnt.length,imPnt,imPnt.length);

			// loop over all pnts in clNeighbor and set mark them as clustered:
			for(long i=0;i<clNeighbor.length;i++) imageToCluster.set(clNeighbor.get(i),true);

			// test if the shift has converged:
			double clShiftSum = 0.0;
			for(int d=0;d<dimXYs;d++) 
			  clShiftSum += Math.pow(currPntValue[d]-currPntValueShift[d],2);
			double clShift = Math.sqrt(clShiftSum);
			if(clShift<kernSmoothRad) stillShifting=false;

		} // end while: stillshifting

		// merge with an existing cluster if its center is closer than bandwidth/2,
		// otherwise start a new cluster:
		boolean clustFound=false;
		int clusNum=-1;
		for(int i=0;i<numClust;i++){
			double clCentPntDist=0;
			for(int d=0;d<dimXYs;d++) clCentPntDist+=Math.pow(currPntValue[d]-clCentPnt.get(i,d),2);
			clCentPntDist=Math.sqrt(clCentPntDist);
			if(clCentPntDist<bandwidth/2.0){
				clustFound=true;
				clusNum=i;
				break;
			}
		}
		if(clustFound){
		  // add cluster:
		  for(int d=0;d<dimXYs;d++){
			clCentPnt.set(clusNum,d,(float)(0.5*(currPntValue[d]+clCentPnt.get(clusNum,d))));
		  }
		  // add points to extensively clustered data:
		  for(long j=0;j<imSize;j++) {
		    dataIndsClust[clusNum].plusgleich(j,clNumNeighborCurr.get(j));
		  }
        }
		else {
		  	clCentPnt.set(numClust++,currPntValue);
		  	xBigArrInt[] dataIndsClustNew = new xBigArrInt[numClust];
		  	System.arraycopy(dataIndsClust,0,dataIndsClustNew,0,numClust-1);
		  	dataIndsClustNew[numClust-1] = clNumNeighborCurr;
		  	dataIndsClust = dataIndsClustNew;
		}

		// remove the clustered points from the set of nonclustered
		numImToClust=0;
		for(long j=0;j<imSize;j++){
			if(!imageToCluster.get(j)) nonclustered.set(numImToClust++,j);
		}
		nonclustered.redim(numImToClust);

	} // end while: not all pixels clustered
	
	xBigArrInt bestNClusInd=new xBigArrInt(imSize);
	xBigArrInt imageToClusterNew=new xBigArrInt(imSize);
	for(long j=0;j<imSize;j++){  
		for(int i=0;i<numClust;i++){
			if(dataIndsClust[i].get(j)>bestNClusInd.get(j)){ 
				bestNClusInd.set(j,dataIndsClust[i].get(j));
				imageToClusterNew.set(j,i);
			}
		}
	}
  	imageToCluster = null;
  	xBigArrLong[] pointClusterIndices=new xBigArrLong[numClust];
  	for(int i=0;i<numClust;i++){
  		xBigArrLong tempPointClusterIndicesHelp=new xBigArrLong(imSize);
		int actual=0;
  		for(long j=0;j<imSize;j++){
  			if(imageToClusterNew.get(j)==i){ 
  				tempPointClusterIndicesHelp.set(actual++,j);
  			}
  		}
  		tempPointClusterIndicesHelp.redim(actual);  
  		pointClusterIndices[i]=tempPointClusterIndicesHelp;
  	}

	 
	Object[] meanShRet=new Object[3];
	clCentPnt.redim(numClust);
	meanShRet[0]=clCentPnt.get()[0];
	meanShRet[1]=imageToClusterNew;
	meanShRet[2]=pointClusterIndices;
	return meanShRet;
}

}
