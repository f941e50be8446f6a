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
import xjava.utilities.xList;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xSort;
import xjava.utilities.xTimer;

/**
 * The class <code>xMeanShiftF</code> implements mean shift clustering
 * for float coordinates.  It may be operated in direct mode, and in
 * image buffer mode, where computed mean shift vectors are stored in
 * a grid buffer and reused.
 *
 */
public class xMeanShiftF implements Runnable 
{
    public static final int DEBUG=0;
    public static final boolean DEBUG_PROC=DEBUG>=1;

    public boolean doLog=false;

    // clustering mode ('d' = direct mode; 'i' = image mode)
    public char clMode='d';
    
    // number of dimensions
    public int ndim;
    
    // float coordinates of data points
    public float[][] coordinates;

    // radius parameter for mean shift
    public double radius;
    
    // maximum number of mean shift iterations
    public int maxIterations;

    // total needed iteration number
    public int totiter;

    // maximum needed iteration number
    public int maxiter;

    // number of mean shift iterations
    public int nmeanCalc;

    // rough percentage of clustered points 
    public double percent;

    // number of the cluster to which every data point belongs 
    public int[] clusterID;

    // number of clusters
    public int numClust;

    // number of points in every cluster
    public int[] clusterAnz;

    // coordinates of the cluster center points
    public double[][] clusterPnts;

    // buffer memory for result of mean shift calculation
    public float[][] meaSh;

    // buffer size factor;
    // grid size per dimension proportional to meaBufFkt*(range+2)
    public double meaBufFkt=1.0;
    
    // buffer size parameter; if positive, meaBufFkt is derived from it,
    // otherwise the size of the buffer will be determined by the meaBufFkt
    public int meaBufSiz=0;
    
    // dimension parameters of the mean shift distance buffer;  
    // it is an array of the dimension-number long dimension size;
    // it is set in clusterBuffer()
    public int[] gridDim;
    
    // minimum value in every dimension for the mean shift distance buffer;
    // it is set in clusterBuffer()
    public int[] gridMin;

    // minimum and maximum value in every dimension for the mean shift distance buffer;
    // it is set in clusterBuffer()
    public double[][] gridMinMax;

    // display frame
    public xGeomView frame;

    // general output stream
    public static PrintStream ps = System.out;

    /**
     * Starts the clustering and visualization for an image or image series.
     *
     */
    public static void main(String[] argv)
    {
        // variable initialization
        String[] inputPaths=null;
        String outPath=null;
        String preamble="x";
        double bandWidth=2.0;
        long seed=0;
        int mode=0;
        int maskValue=Integer.MIN_VALUE;
        boolean display=false;
        boolean verbose=false;
        if(argv.length == 0) argv=new String[]{"-u"};
    
        Object[] args=xArgs.getArgs(argv, "xjava.cluster.xMeanShiftF", "This program provides mean shift clustering on one or more gray level or RGB images and volumes.", 
            new xArgs()
            .put("-i  <inputPath>", 's', "Input image path (more than one is possible).  (Default: '"+inputPaths+"')", 0)
            .put("-o  <outPath>", 's', "Path for output image (folder, or file name if multiple image mode is selected).  (Default: '"+outPath+"')")
            .put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '"+preamble+"')")
            .put("-b  <bandWidth>", 'd', "Bandwidth parameter.  (Default: '"+bandWidth+"')")
            .put("-s  <seed>", 'i', "Seed for random number.  (Default: '"+seed+"')")
            .put("-a  <mode>", 'i', "Clustering mode: \n0: cluster each image separately\n 1: all images of the set are supposed to be images of the same location, so they hold information for one single clustering process\n 2: 3D volumes where clustering is performed\n  (Default: '"+mode+"')")
            .put("-k  <value>", 'i', "Image value for masking out \nall regions that should not be considered.  (Default: '"+maskValue+"')")
            .put("-d", 'b', "Display images?  (Default: '"+display+"')")
            .put("-v", 'b', "Verbose?  (Default: '"+verbose+"')"));
    
        // set all variables
        int argIndex=0;
        // The arguments come back in the order they were registered with put, so each argIndex
        // step must follow that order.
        if(args[argIndex++] != null)
        {
            inputPaths=(String[])args[argIndex-1];
            for(int p=0;p < inputPaths.length;p++) inputPaths[p]=inputPaths[p].replace('\\','/');
        }
        if(args[argIndex++] != null) outPath=((String)args[argIndex-1]).replace('\\','/');
        if(args[argIndex++] != null) preamble=(String)args[argIndex-1];
        if(args[argIndex++] != null) bandWidth=(Double)args[argIndex-1];
        // The seed is parsed as an int and widened to long.
        if(args[argIndex++] != null) seed=((Integer)args[argIndex-1]).intValue();
        if(args[argIndex++] != null) mode=(Integer)args[argIndex-1];
        if(args[argIndex++] != null) maskValue=(Integer)args[argIndex-1];
        // Flags carry no value. Their presence only toggles the default.
        if(args[argIndex++] != null) display=!display;
        if(args[argIndex++] != null) verbose=!verbose;
    
        // print input file paths;
        if(verbose)
        {
            System.out.println("File paths for clustering:");
            System.out.println("--------------------------");
            for(int p=0;p < inputPaths.length;p++) System.out.println(""+p+": "+inputPaths[p]);
            System.out.println();
        }

        // get image file paths;
        String[] fileList=xList.listFiles(inputPaths, new xImFileFiltMeanShift(), false);
    
        // measure time;
        long startMillis=System.currentTimeMillis();
    
        // start the clustering process;
        if(verbose) System.out.println("Start at " +Calendar.getInstance().getTime());
    
        if(mode == 0)
        {
            // cluster each image separately;
            if(verbose) System.out.println("cluster each image separately...");
            meanShiftRGBfiles(fileList, outPath, preamble, bandWidth, maskValue, seed, verbose, display);
        }
        else if(mode == 1)
        {    
            // all images of the set are supposed to be images of the same location, so they hold information for one single clustering process;
            if(verbose)
            {
                System.out.println("all images of the set are supposed to be images of the same location, ");
                System.out.println("so they hold information for one single clustering process...");
            }
            meanShiftMultiFiles(fileList, outPath, preamble, bandWidth, maskValue, seed, verbose, display);
        }
        // 3D volumes where clustering is performed;
        else if(mode == 2)
        {
            if(verbose) System.out.println("3D volumes where clustering is performed...");
            meanShift3Dvols(inputPaths, outPath, preamble, bandWidth, maskValue, seed, verbose, display);
        }
        else
        {
            System.out.println("******** error xMeanShiftF: wrong clustering mode "+mode+" ********");
        }
    
        // print processing time;
	if(verbose) System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-startMillis));
    }
    
    public static void meanShiftRGBfiles(String[] paths, String outPath, String preamble, double bandWidth, int maskValue, long seed, boolean verbose, boolean display)
    {
        // main clustering processing;
        for(int f=0;f < paths.length;f++)
        {
            // read image;
            paths[f]=paths[f].replace('\\','/');
            if(verbose) System.out.println("read image "+paths[f]);
            int[][] image=xImageVolIO.readIma(paths[f]);
            int[] pixels=image[0];
            int mx=image[1][0];
            int my=image[1][1];
            int numBits=image[2][0];
            int numBands=image[2][1];
            if(verbose)
            {
                System.out.println("mx, my: ("+mx+", "+my+")");
                System.out.println("numBits, numBands: ("+numBits+", "+numBands+")");
            }
    
            // Collecting garbage between images frees the previous image's arrays before the next
            // large allocation.
            System.gc();
            
            // display original image;
            if(display)
            {
                if(numBands == 3) xDisplay.DispRgbIma(mx, my, pixels, "original image", true);
                else xDisplay.DispIma(mx, my, pixels, "original image", true, 2);
            }
    
            // perform clustering
            System.out.println("mean shift clustering start...");
            int[] clustered=meanShiftImage(pixels, numBands == 3, bandWidth, maskValue, seed, verbose);
            System.out.println("...mean shift clustering end");
            if(clustered == null)
            {
                System.out.println("******** Error xMeanShiftF: clustering failed!!!  Try to increase memory. ********");
            }
            else
            {
                // display clustered image
                if(display) xDisplay.DispRgbIma(mx, my, clustered, "clustered image", true);

                // write output image;
                String outFile=null;
                if(outPath != null)
                {
                    // determine file name
                    String fileName=paths[f];
                    if(paths[f].indexOf('/') >= 0) fileName=paths[f].substring(paths[f].lastIndexOf('/') + 1);
                    // determine output path
                    outFile=outPath+"/"+preamble+fileName;
                    // if it is no directory, then write one single image;
                    if(!new File(outPath).isDirectory()) outFile=outPath;
                    if(verbose) System.out.println("write image to "+outFile);
                    // write to file
                    xImageVolIO.writeRgbIma(outFile, clustered, mx, my);
                }
            }
        }
    }

    public static void meanShiftMultiFiles(String[] paths, String outPath, String preamble, double bandWidth, int maskValue, long seed, boolean verbose, boolean display)
    {
        // collect the bands of all images in one array;
        int[][] bands=new int[3*paths.length][];
        int bandCount=0;
        int mx=0;
        int my=0;
        for(int f=0;f < paths.length;f++)
        {
            // read image;
            paths[f]=paths[f].replace('\\','/');
            if(verbose) System.out.println("read image "+paths[f]);
            int[][] image=xImageVolIO.readIma(paths[f]);
            bands[bandCount]=image[0];
            // check consistency of image dimensions;
            int imgX=image[1][0];
            int imgY=image[1][1];
            // The first image fixes the size, and every later image must match it or the whole run
            // stops.
            if((mx > 0 && imgX != mx) || (my > 0 && imgY != my))
            {
                System.out.println("Error xMeanShiftF: images don't have equivalent dimensions!!!");
                return;
            }
            mx=imgX;
            my=imgY;
            int numBits=image[2][0];
            int numBands=image[2][1];
            if(verbose)
            {
                System.out.println("mx, my: ("+mx+", "+my+")");
                System.out.println("numBits, numBands: ("+numBits+", "+numBands+")");
            }
            // if image is gray, then use it directly;
            if(numBands == 1)
            {
                bandCount++;
            }
            // if image is rgb, then split it up into its color bands;
            else if(numBands == 3)
            {
                // An RGB image is split in place: its slot becomes red, and the next two slots
                // hold green and blue.
                bands[bandCount+1]=new int[bands[bandCount].length];
                bands[bandCount+2]=new int[bands[bandCount].length];
                for(int k=0;k < bands[bandCount].length;k++)
                {
                    Color color=new Color(bands[bandCount][k]);
                    bands[bandCount+2][k]=color.getBlue();
                    bands[bandCount+1][k]=color.getGreen();
                    bands[bandCount+0][k]=color.getRed();
                }
                bandCount+=3;
            }
        }
        // adjust dimension of array bands to the number of used bands;
        int[][] usedBands=new int[bandCount][];
        System.arraycopy(bands,0,usedBands,0,bandCount);
        int[][] volume=usedBands;
        
        System.gc();
    
        // display original volume;
        int depth1=1024;
        int depth2=1024;
        int depth3=2;
        if(display) xDisplay.DispVol(mx, my, depth1, depth2, depth3, volume, "original volume", true, 2);
    
        // perform clustering
        System.out.println("mean shift clustering start...");
        int[] clustered=meanShiftImages(volume, bandWidth, maskValue, seed, verbose);
        System.out.println("...mean shift clustering end");
        if(clustered == null)
        {
            System.out.println("******** Error xMeanShiftF: clustering failed!!!  Try to increase memory. ********");
        }
        // display clustered image;
        if(display) xDisplay.DispRgbIma(mx, my, clustered, "clustered image", true);
    
        // write output image;
        String outFile=null;
        if(outPath != null)
        {
            // determine file name
            outFile=outPath.replace('\\','/');
            if((new File(outFile)).isDirectory())
            {
                outFile=paths[0].replace('\\','/');
                if(outFile.indexOf('/') >= 0) outFile=outFile.substring(outFile.lastIndexOf('/') + 1);
                outFile=outPath.replace('\\','/')+"/"+preamble+outFile;
            }
            // Doubled slashes from joining the folder and file name are collapsed one at a time
            // until none remain.
            for(;outFile.indexOf("//") >= 0;)
            {
                outFile=outFile.substring(0,outFile.indexOf("//")) + outFile.substring(outFile.indexOf("//") + 1);
            }
            if(verbose) System.out.println("write image to "+outFile);
            xImageVolIO.writeRgbIma(outFile, clustered, mx, my);
        }
    }

    public static void meanShift3Dvols(String[] paths, String outPath, String preamble, double bandWidth, int maskValue, long seed, boolean verbose, boolean display)
    {
        // collect the bands of all volumes in one array;
        int[][] bands=new int[3*paths.length][];
        int bandCount=0;
        int dimX=0, dimY=0, dimZ=0;
        for(int f=0;f < paths.length;f++)
        {
	    // read image volume;
	    Object[] vol=xImageVolIO.readVol(paths[f], 'i', false);
	    // The first three fields of the result are the volume sizes and the fourth is the voxel
	    // array.
	    int volX=(Integer)vol[0];
	    int volY=(Integer)vol[1];
	    int volZ=(Integer)vol[2];
	    // check consistency of image dimensions;
	    if((dimX > 0 && volX != dimX) || 
	      (dimY > 0 && volY != dimY) || 
	      (dimZ > 0 && volZ != dimZ))
	    {
                System.out.println("Error xMeanShiftF: volumes don't have equivalent dimensions!!!");
                return;
	    }
	    dimX=volX;
	    dimY=volY;
	    dimZ=volZ;
	    bands[bandCount]=(int[])vol[3];
    
            int numBits;
            int numBands;
	    if(vol.length >= 10)
	    {
	        numBits=((Integer)vol[10]).intValue();
	        numBands=((Integer)vol[11]).intValue();
	    }
	    else
	    {
	        numBits=((Integer)vol[7]).intValue();
	        numBands=((Integer)vol[8]).intValue();
	    }
            if(verbose)
            {
                System.out.println("Image volume: "+paths[f]);
                System.out.println("mx, my, mz: ("+dimX+", "+dimY+", "+dimZ+")");
                System.out.println("numBits, numBands: ("+numBits+", "+numBands+")");
            }
            // if volume is gray, then use it directly;
            if(numBands == 1)
            {
                bandCount++;
            }
            // if volume is rgb, then split it up into its color bands;
            else if(numBands == 3)
            {
                bands[bandCount+1]=new int[bands[bandCount].length];
                bands[bandCount+2]=new int[bands[bandCount].length];
                for(int k=0;k < bands[bandCount].length;k++)
                {
                    Color color=new Color(bands[bandCount][k]);
                    bands[bandCount+2][k]=color.getBlue();
                    bands[bandCount+1][k]=color.getGreen();
                    bands[bandCount+0][k]=color.getRed();
                }
                bandCount+=3;
            }
        }
        // adjust dimension of array bands to the number of used bands;
        int[][] usedBands=new int[bandCount][];
        System.arraycopy(bands,0,usedBands,0,bandCount);
        int[][] volume=usedBands;
        
        System.gc();
    
        // display original volume;
        int depth1=1024;
        int depth2=1024;
        int depth3=2;
        if(display) 
        {
            for(int k=0;k < volume.length;k++)
            {
                xDisplay.DispVol(dimX, dimY, dimZ, depth1, depth2, depth3, volume[k], "original volume "+k, true, 2);
            }
        }
    
        // perform clustering
        System.out.println("mean shift clustering start...");
        int[] clustered=meanShiftImages(volume, bandWidth, maskValue, seed, verbose);
        System.out.println("...mean shift clustering end");
        if(clustered == null)
        {
            System.out.println("******** Error xMeanShiftF: clustering failed!!!  Try to increase memory. ********");
        }
        // display clustered volume;
        if(display) xDisplay.DispRgbVol(dimX, dimY, dimZ, depth1, depth2, depth3, clustered, "original volume", true);
    
        // write output volume;
        if(outPath != null)
        {
	    if(verbose) System.out.println("write image to "+outPath);
	    xImageVolIO.writeVolRGB(outPath, preamble, clustered, new int[]{dimX, dimY, dimZ}, null);
        }
    }

    /**
     * Performs direct clustering; returns colorized image.
     *
     */
    public static int[] meanShiftImage(int[] pixels, boolean isRgb, double bandWidth, int maskValue, long seed, boolean verbose)
    {
        float[][] fs=new float[pixels.length][];
        // main clustering processing;
        if(!isRgb)
        {
            for(int k=0;k < pixels.length;k++)
            {
                // Masked pixels leave a null row in fs.
                if(pixels[k] != maskValue) fs[k]=new float[]{pixels[k]};
            }
        }
        else
        {
            for(int k=0;k < pixels.length;k++)
            {
                Color color=new Color(pixels[k]);
                if(pixels[k] != maskValue) fs[k]=new float[]{color.getRed(), color.getGreen(), color.getBlue()};
            }
        }
        // keep only the rows of unmasked pixels and remember their pixel indices;
        int[] rowPixel=new int[pixels.length];
        int rowCount=0;
        for(int k=0;k < pixels.length;k++)
        {
            if(fs[k] != null)
            {
                rowPixel[rowCount]=k;
                fs[rowCount++]=fs[k];
            }
        }
        fs=Arrays.copyOf(fs, rowCount);
        
        System.gc();
    
        // perform clustering
        Object[] result=meanShiftCluster(fs, bandWidth, seed);
        double[][] centers=(double[][])result[0];
        int[] labelsUnused=(int[])result[1];
        int[][] groups=(int[][])result[2];
    
        // map row indices back to pixel indices;
        for(int k=0;k < groups.length;k++)
            for(int m=0;m < groups[k].length;m++) groups[k][m]=rowPixel[groups[k][m]];

        // sort clusters by mean bright value;
        double[] means=new double[groups.length];
        for(int k=0;k < groups.length;k++)
        {
            int[] group=groups[k];
            double sum=0;
            for(int m=0;m < group.length;m++) sum+=pixels[group[m]];
            means[k]=sum/group.length;
        }
        // sort means and get the permutation index;
        int[] order=xSort.sort(means);
        int[][] sortedGroups=new int[groups.length][];
        for(int k=0;k < groups.length;k++) sortedGroups[k]=groups[order[k]];
        int[][] sorted=sortedGroups;
    
        // arrange all points to the corresponding clusters;
        int[] labels=new int[pixels.length];
        for(int k=0;k < sorted.length;k++)
        {
            int[] members=sorted[k];
            double[] center=centers[order[k]];
            if(verbose)
            {
                System.out.print("cluster No.: "+k+"    center: ");
                String s="";
                for(int m=0;m < center.length;m++)
                {
                    s+=xFormat.sprintf("%8.4f  ",new xParam().put(center[m]));
                }
                System.out.println(s+"    # pixels: "+members.length);
            }
            for(int m=0;m < members.length;m++) labels[members[m]]=k;
        }
    
        // colorize image;
        return xRandomRGB.colorizeLabels(labels, sorted.length, seed, false, 0.0, 0.0);
    }
    
    /**
     * Performs direct clustering; returns colorized image.
     *
     */
    public static int[] meanShiftImages(int[][] bands, double bandWidth, int maskValue, long seed, boolean verbose)
    {
        // Only the first band is tested against the mask; masked pixels get no row, and
        // rowPixel remembers the pixel index of each row.
        float[][] fs=new float[bands[0].length][bands.length];
        int[] rowPixel=new int[bands[0].length];
        int rowCount=0;
        // main clustering processing;
        for(int k=0;k < bands[0].length;k++)
        {
            if(bands[0][k] != maskValue)
            {
                rowPixel[rowCount]=k;
                for(int m=0;m < bands.length;m++) fs[rowCount][m]=bands[m][k];
                rowCount++;
            }
        }
        fs=Arrays.copyOf(fs, rowCount);
    
        System.gc();
    
        // perform clustering
        Object[] result=meanShiftCluster(fs, bandWidth, seed);
        double[][] centers=(double[][])result[0];
        int[] labelsUnused=(int[])result[1];
        int[][] groups=(int[][])result[2];
    
        // map row indices back to pixel indices;
        for(int k=0;k < groups.length;k++)
            for(int m=0;m < groups[k].length;m++) groups[k][m]=rowPixel[groups[k][m]];

        // sort clusters (and thus labels) by mean bright value of the first band;
        double[] means=new double[groups.length];
        for(int k=0;k < groups.length;k++)
        {
            int[] group=groups[k];
            double sum=0;
            for(int m=0;m < group.length;m++) sum+=bands[0][group[m]];
            means[k]=sum/group.length;
        }
        // sort means and get the permutation index;
        int[] order=xSort.sort(means);
        int[][] sortedGroups=new int[groups.length][];
        for(int k=0;k < groups.length;k++) sortedGroups[k]=groups[order[k]];
        int[][] sorted=sortedGroups;
    
        // arrange all points to the corresponding clusters;
        int[] labels=new int[bands[0].length];
        for(int k=0;k < sorted.length;k++)
        {
            int[] members=sorted[k];
            double[] center=centers[order[k]];
            if(verbose)
            {
                System.out.print("cluster No.: "+k+"    center: ");
                String s="";
                for(int m=0;m < center.length;m++)
                {
                    s+=xFormat.sprintf("%8.4f  ",new xParam().put(center[m]));
                }
                System.out.println(s+"    # pixels: "+members.length);
            }
            for(int m=0;m < members.length;m++) labels[members[m]]=k;
        }
    
        // colorize image;
        return xRandomRGB.colorizeLabels(labels, sorted.length, seed, false, 0.0, 0.0);
    }
    

    // public constructor
    public xMeanShiftF() {
    }

    // public constructor: usage in direct mode;
    public xMeanShiftF(float[][]coordinates, double radius, int maxIterations)
    {
        // Null or empty input returns with all fields left at their defaults.
        if(coordinates == null || coordinates.length == 0) return;
        // set fields
        this.clMode='d';
        this.coordinates=coordinates;
        this.radius=radius;
        this.maxIterations=maxIterations;

        // initialize other fields
        this.ndim=this.coordinates[0].length;
        this.clusterID=new int[this.coordinates.length];
        this.meaSh=(float[][])null;
        this.gridDim=null;
        this.gridMin=null;
    }
    
    // public constructor: usage in image mode;
    // data is byte[][] or short[][] or int[][] or long[][] or float[][] or double[][],
    // given as data[dimension][point]; it is transposed into the coordinates array;
    public xMeanShiftF(Object data, double radius, int maxIterations)
    {
        // A null input returns early with coordinates left null.
        if(data == null) return;
        // check data type
        if(data instanceof byte[][])
        {
            byte[][] coord=(byte[][])data;
            if(coord.length == 0) return;
            // Data arrives as data[dimension][point] and is transposed into
            // coordinates[point][dimension]. For example, a 3 x 1000 int array becomes 1000 points
            // with 3 coordinates each.
            this.coordinates=new float[coord[0].length][coord.length];
            for(int i=0;i < coord.length;i++) for(int j=0;j < coord[i].length;j++)
                this.coordinates[j][i]=(float)coord[i][j];
        }
        else if(data instanceof short[][])
        {
            short[][] coord=(short[][])data;
            if(coord.length == 0) return;
            this.coordinates=new float[coord[0].length][coord.length];
            for(int i=0;i < coord.length;i++) for(int j=0;j < coord[i].length;j++)
                this.coordinates[j][i]=(float)coord[i][j];
        }
        else if(data instanceof int[][])
        {
            int[][] coord=(int[][])data;
            if(coord.length == 0) return;
            this.coordinates=new float[coord[0].length][coord.length];
            for(int i=0;i < coord.length;i++) for(int j=0;j < coord[i].length;j++)
                this.coordinates[j][i]=(float)coord[i][j];
        }
        else if(data instanceof long[][])
        {
            long[][] coord=(long[][])data;
            if(coord.length == 0) return;
            this.coordinates=new float[coord[0].length][coord.length];
            for(int i=0;i < coord.length;i++) for(int j=0;j < coord[i].length;j++)
                this.coordinates[j][i]=(float)coord[i][j];
        }
        else if(data instanceof float[][])
        {
            float[][] coord=(float[][])data;
            if(coord.length == 0) return;
            this.coordinates=new float[coord[0].length][coord.length];
            for(int i=0;i < coord.length;i++) for(int j=0;j < coord[i].length;j++)
                this.coordinates[j][i]=coord[i][j];
        }
        else if(data instanceof double[][])
        {
            double[][] coord=(double[][])data;
            if(coord.length == 0) return;
            this.coordinates=new float[coord[0].length][coord.length];
            for(int i=0;i < coord.length;i++) for(int j=0;j < coord[i].length;j++)
                this.coordinates[j][i]=(float)coord[i][j];
        }
        
        // set fields
        this.clMode='i';
        this.radius=radius;
        this.maxIterations=maxIterations;

        // initialize other fields
        this.ndim=this.coordinates[0].length;
        this.clusterID=new int[this.coordinates.length];
        this.meaSh=(float[][])null;
        this.gridDim=null;
        this.gridMin=null;
    }
    
    // needed methods
    public int getIterationNum()
    {
        return this.totiter;
    }
    public int getMeanShiftCalcNum()
    {
        return this.nmeanCalc;
    }
    public int[][] getClusterIndices()
    {
        // This is a counting sort by cluster number. It relies on clusterAnz matching the counts
        // in clusterID, which holds only after cluster() or clusterBuffer() has run.
        int[][] clInd=new int[this.clusterAnz.length][];
        for(int i=0;i < this.clusterAnz.length;i++)
            clInd[i]=new int[this.clusterAnz[i]];
        int[] clZ=new int[this.clusterAnz.length];
        for(int i=0;i < this.clusterID.length;i++)
            clInd[this.clusterID[i]][clZ[this.clusterID[i]]++]=i;
        return clInd;
    }
    public int[] getClusterIDs()
    {
        return this.clusterID;
    }
    public int[] getClusterAnzs()
    {
        return this.clusterAnz;
    }
    public double[][] getClusterCenters()
    {
        return this.clusterPnts;
    }
    
    // standard operation of thread
    // decides automatically which mode for computing is used
    public void run()
    {
        // The mode set by the constructor chooses the method: 'd' scans directly and 'i' uses the
        // grid buffer. Any other value does nothing.
        if(this.clMode == 'd')
        {
            this.cluster();
        }
        else if(this.clMode == 'i')
        {
            this.clusterBuffer();
        }    
    }
    
    // standard operation if mean shift should be performed in vector mode
    public void cluster()
    {
        // measure time;
        long starttime=System.currentTimeMillis();
        
        if(DEBUG_PROC || this.doLog) ps.println("Start at " +Calendar.getInstance().getTime());
        // needed for percentage display
        String s;
        double d;
        this.clusterAnz=new int[0];
        this.clusterPnts=new double[0][];
        this.totiter=0;
        this.maxiter=0;
        this.nmeanCalc=0;
        int c, ci, ci2;
        double[] pnt;
        for(int i=0;i < this.coordinates.length;i++)
        {
            // display clustering percentage;
            d=100.0*(Math.pow(2.0,32.0*(100.0*(double)i/(double)this.coordinates.length) / 100.0) - 1) / (Math.pow(2.0,32.0) - 1);

            if((DEBUG_PROC || this.doLog) && (d-this.percent)> 0.001)
            {
                s=xFormat.sprintf("cluster: %5.1f%% done, %d clusters",new xParam().put(this.percent).put(this.clusterAnz.length));
                ps.println(s);
            }
            // get current data point;
            pnt=new double[this.ndim];
            for(int j=0;j < this.ndim;j++)
                pnt[j]=this.coordinates[i][j];
            // compute mean shift of current point;
            pnt=meanShift(pnt);
            // compare point with cluster centers whether it must form its own cluster
            c=0;
            // Converged points within half the radius of a stored center share its cluster, and
            // the first matching center wins. The center is then overwritten with this point's
            // converged position.
            double radT=this.radius/2;
            for(ci=0, ci2=this.clusterPnts.length;ci < ci2;ci++)
            {
                if(calcLen2(calcDiff(this.clusterPnts[ci], pnt)) <= radT*radT)
                    break;
                c++;
            }
            // enlarge the field for cluster center points and needed buffer fields
            if(c == ci2)
            {
                double[][] buf1=new double[c+1][];
                System.arraycopy(this.clusterPnts, 0, buf1, 0, c);
                this.clusterPnts=buf1;
                int[] buf2=new int[c+1];
                System.arraycopy(this.clusterAnz, 0, buf2, 0, c);
                this.clusterAnz=buf2;
            }
            // add current point to cluster points and set the number of the cluster that it belongs to;
            this.clusterPnts[c]=pnt;
            this.clusterAnz[c]++;
            this.clusterID[i]=c;
        }
        
        if(DEBUG_PROC || this.doLog)
        {
            // compute costs in ms;
            starttime=System.currentTimeMillis()-starttime;
            ps.println("total processing time: "+xTimer.calcDHMS(starttime));
        }
    }
    
    /**
     * This method performs the mean-shift clustering in vector mode on a given data point.
     *
     */
    public double[] meanShift(double[] pnt)
    {
        // determine using current point as start point;
        double[] pointCur=pnt.clone();
        int it=0;
        double[] m=new double[this.ndim];
        // The ones vector and n=2 only exist to pass the loop test on the first pass. With
        // maxIterations at least 1, one shift always happens.
        Arrays.fill(m, 1.0D);
        int n=2;

        // if mean shift has been maxIterations times calculated for this point;
        // if a point is a cluster by itself;
        // if norm of mean shift vector is less eps;
        // then stop;
        while(n > 1 && it < this.maxIterations && calcLen2(m) > 1e-07)
        {
            this.nmeanCalc++;

            // n =# points within radius distance to current point;
            // compute m = mean shift vector;
            Arrays.fill(m, 0.0D);
            n=0;
            for(int j=0;j < this.coordinates.length;j++)
            {
                // if point of data set is withing radius distance;
                if(calcDist2(pointCur, this.coordinates[j]) < (this.radius*this.radius))
                {
                    for(int k=0;k < this.ndim;k++)
                        m[k]+=(pointCur[k] - this.coordinates[j][k]);
                    n++;
                }
            }

            for(int j=0;j < this.ndim;j++)
            {
                m[j]/=n;
                // shift current point;
                pointCur[j]-=m[j];
            }
            it++;
        }
        this.totiter+=it;
        this.maxiter=it>this.maxiter?it:this.maxiter;

        return pointCur;
    }

    /**
     * This method performs the mean-shift clustering in image mode.
     *
     */
    public void clusterBuffer()
    {
        // measure time;
        long starttime=System.currentTimeMillis();
        
        if(DEBUG_PROC || this.doLog) ps.println("Start at " +Calendar.getInstance().getTime());
        // needed for percentage display
        String s;
        double d;
        this.clusterAnz=new int[0];
        this.clusterPnts=new double[0][];
        this.totiter=0;
        this.maxiter=0;
        this.nmeanCalc=0;
        int c, ci, ci2;
        double[] pnt;

        // search minimum and maximum value of data per dimension
        this.gridMinMax=new double[this.ndim][2];
        for(int j=0;j < this.ndim;j++)
        {
            // The extremes are seeded with int limits, so data must lie inside the int range for
            // them to be replaced.
            this.gridMinMax[j][0]=Integer.MAX_VALUE;
            this.gridMinMax[j][1]=Integer.MIN_VALUE;
            for(int i=0;i < this.coordinates.length;i++)
            {
                // check current data point;
                if(this.coordinates[i][j] < this.gridMinMax[j][0])
                    this.gridMinMax[j][0]=this.coordinates[i][j];
                if(this.coordinates[i][j] > this.gridMinMax[j][1])
                    this.gridMinMax[j][1]=this.coordinates[i][j];
            }
        }

        // set scaling factor
        if(this.meaBufSiz > 0)
        {
            // scale dimensions to same range
            double sum=0;
            for(int j=0;j < this.ndim;j++)
                sum+=this.gridMinMax[j][1]-this.gridMinMax[j][0];
            double mean=sum/this.ndim;
            this.meaBufFkt=this.meaBufSiz/mean;
        }

        // set buffer grid 
        this.gridDim=new int[this.ndim];
        this.gridMin=new int[this.ndim];
        for(int j=0;j < this.ndim;j++)
        {
            // set grid minimum
            this.gridMin[j]=(int)Math.floor(this.gridMinMax[j][0]) -1;
            // set grid dimension
            this.gridDim[j]=(int)Math.ceil(this.meaBufFkt*(this.gridMinMax[j][1]-
              (double)this.gridMin[j]+2.0));
        }

        // allocate grid buffer in memory
        // total number of buffer cells
        int stepBuf=1;
        for(int j=0;j < this.ndim;j++)
        {
            // enlarge 0D step size for next dimension by current grid dimension
            stepBuf*=this.gridDim[j];             
        }
        // Cells start null, meaning not yet computed. Each cell holds one shared mean shift vector
        // for all positions that round into it.
        this.meaSh=new float[stepBuf][];
        if(DEBUG_PROC || this.doLog)
        {
            for(int j=0;j < this.ndim;j++)
                ps.println("gridMinMax["+j+"]: "+this.gridMinMax[j][0]+", "+this.gridMinMax[j][1]);
        }

        // for all points perform mean shift to te cluster centers;
        for(int i=0;i < this.coordinates.length;i++)
        {
            // display clustering percentage;
            d=100.0*(Math.pow(2.0,32.0*(100.0*(double)i/(double)this.coordinates.length) / 100.0) - 1) / (Math.pow(2.0,32.0) - 1);

            if((DEBUG_PROC || this.doLog) && (d-this.percent)> 0.001)
            {
                s=xFormat.sprintf("clusterBuffer: %5.1f%% done, %d clusters",new xParam().put(this.percent).put(this.clusterAnz.length));
                ps.println(s);
            }

            // get current data point;
            pnt=new double[this.ndim];
            for(int j=0;j < this.ndim;j++)
                pnt[j]=this.coordinates[i][j];
            // compute mean shift for current point;
            pnt=meanShiftBuffer(pnt);
            // compare point with cluster centers whether it must form its own cluster
            c=0;
            // Converged points within half the radius of a stored center share its cluster, and
            // the first matching center wins. The center is then overwritten with this point's
            // converged position.
            double radT=this.radius/2.0;
            for(ci=0, ci2=this.clusterPnts.length;ci < ci2;ci++)
            {
                if(calcLen2(calcDiff(this.clusterPnts[ci], pnt)) <= radT*radT)
                    break;
                c++;
            }
            // enlarge the field for cluster center points and needed buffer fields
            if(c == ci2)
            {
                double[][] buf1=new double[c+1][];
                System.arraycopy(this.clusterPnts, 0, buf1, 0, c);
                this.clusterPnts=buf1;
                int[] buf2=new int[c+1];
                System.arraycopy(this.clusterAnz, 0, buf2, 0, c);
                this.clusterAnz=buf2;
            }
            // add current point to cluster points and set the number of the cluster that it belongs to;
            this.clusterPnts[c]=pnt;
            this.clusterAnz[c]++;
            this.clusterID[i]=c;
        }
        
        if(DEBUG_PROC || this.doLog)
        {
            // compute costs in ms;
            starttime=System.currentTimeMillis()-starttime;
            ps.println("total processing time: "+xTimer.calcDHMS(starttime));
        }
    }
    
    /**
     * This method performs the mean-shift clustering in image mode on a given data point.
     *
     */
    public double[] meanShiftBuffer(double[] pnt)
    {
        // determine using current point as start point;
        double[] pointCur=pnt.clone();
        int it=0;
        float[] m=new float[this.ndim];
        // The ones vector and n=2 only exist to pass the loop test on the first pass. With
        // maxIterations at least 1, one shift always happens.
        Arrays.fill(m, 1.0F);
        int n=2;

        // if mean shift has been maxIterations times calculated for this point;
        // if a point is a cluster by itself;
        // if norm of mean shift vector is less eps;
        // then stop;
        while(n > 1 && it < this.maxIterations && calcLen2(m) > 1e-07)
        {
            // compute current grid array index
            // count current grid array step size inside buffer
            int stepBuf=1;
            // current 0D grid array index of current point inside buffer 
            int idxBuf=0;
            for(int j=0;j < this.gridDim.length;j++)
            {
                // rounding of index of current step size
                idxBuf+=(int)Math.round(this.meaBufFkt*(pointCur[j] - (double)this.gridMin[j]))*stepBuf;
                // enlarge 0D step size for next dimension by current grid dimension
                stepBuf*=this.gridDim[j];             
            }
            // if current array index exists 
            // and if the array is already pre-calculated, 
            // then all should be ok
            if(idxBuf >= 0 && idxBuf < this.meaSh.length && this.meaSh[idxBuf] != null)
            {
                // do nothing, only get the value stored in meaSh[]
                m=this.meaSh[idxBuf];
            }
            else
            {
                this.nmeanCalc++;

                // n =# points within radius distance to current point;
                // compute m = mean shift vector;
                m=new float[this.ndim];
                n=0;
                for(int j=0;j < this.coordinates.length;j++)
                {
                    // if point of data set is withing radius distance;
                    if(calcDist2(pointCur, this.coordinates[j]) < (this.radius*this.radius))
                    {
                        for(int k=0;k < this.ndim;k++)
                            m[k]+=(pointCur[k] - this.coordinates[j][k]);
                        n++;
                    }
                }

                for(int j=0;j < this.ndim;j++)
                {
                    // m is the average of (current - neighbor), so subtracting it below moves the
                    // point onto the neighbors' mean.
                    m[j]/=(float)n;
                }

                // store current value in mean shift buffer
                if(idxBuf >= 0 && idxBuf < this.meaSh.length)
                    this.meaSh[idxBuf]=m;
            }
            // shift current point;
            for(int j=0;j < this.ndim;j++)
            {
                pointCur[j]-=(double)m[j];
            }
            it++;
        }
        this.totiter+=it;
        this.maxiter=it>this.maxiter?it:this.maxiter;

        return pointCur;
    }
    
    // calculate difference vector;
    public static double[] calcDiff(double[] point1, double[] point2)
    {
        double[] diff=new double[point1.length];
        for(int i=0;i < point1.length;i++)
            diff[i]=point1[i] - point2[i];
        return diff;
    }

    // calculate squared distance;
    public static double calcDist2(double[] point1, float[] point2)
    {
        double dist=0.0;
        for(int i=0;i < point1.length;i++)
            dist+=Math.pow(point1[i] - (double)point2[i],2);
        return dist;
    }
    
    // calculate squared distance;
    public static double calcDist2(double[] point1, double[] point2)
    {
        double dist=0.0;
        for(int i=0;i < point1.length;i++)
            dist+=Math.pow(point1[i] - point2[i],2);
        return dist;
    }

    // calculate squared length of vector;
    public static double calcLen2(float[] point)
    {
        double length=0.0;
        for(int i=0;i < point.length;i++)
            length+=Math.pow(point[i],2);
        return length;
    }
    
    // calculate squared length of vector;
    public static double calcLen2(double[] point)
    {
        double length=0.0;
        for(int i=0;i < point.length;i++)
            length+=Math.pow(point[i],2);
        return length;
    }


    
    /**
     * This method generates random test coordinates scattered around random cluster centers.
     * This function is needed for testing of the mean shift clustering.
     *
     * @param seed seed of the random number generator
     */
    public static float[][] generateCoords(int num_of_points, int num_of_dimensions, int num_of_clusters, long seed) throws InsufficientMemoryException
    {
        // clean up memory;
        System.gc();
    
        float[][] coordinates=new float[num_of_points][num_of_dimensions];
    
        // buffer for cluster centers
        float[][] clusterCenterBuf=new float[num_of_clusters][num_of_dimensions];
    
        // set clustering initialization values
        Random randGen=new Random(seed);
        // set center points for every cluster inside given range
        for(int c=0;c < num_of_clusters;c++)
        {
            for(int i=0;i < num_of_dimensions;i++)
            {
                // Centers are drawn uniformly in [0,255) per dimension. Added Gaussian noise with
                // a spread of 64 can push points outside that range.
                clusterCenterBuf[c][i]=255*randGen.nextFloat();
            }
        }
    
        // generate data points
        for(int p=0;p < num_of_points;p++)
        {
            // Each point picks its center at random, so cluster sizes vary around
            // num_of_points/num_of_clusters.
            float[] clusterPointBuf=clusterCenterBuf[randGen.nextInt(num_of_clusters)];
    
            // randomly generate cluster
            float[] pointBuf=coordinates[p];
            for(int i=0;i < num_of_dimensions;i++)
            {
                pointBuf[i]=clusterPointBuf[i] + (float)(64 * randGen.nextGaussian());
            }
        }
    
        return coordinates;
    }


    /**
     * Performs direct method for clustering.
     * This method performs a mean-shift clustering on an array of n-dim. float points with a flat kernel.
     * Returns the cluster centers, the cluster label of every point and the point indices of every cluster.
     *
     */
    public static Object[] meanShiftCluster(float[][] data, double bandwidth, long seed)
    {
        // data must have at least one row, and every row must have the same dimension count as the
        // first.
        int ndim=data[0].length;
        int num=data.length;
        int numClust=0;

        double b2=bandwidth*bandwidth;
    
        // index buffer array for all points
        int[] index=new int[num];
        for(int i=0;i < num;i++)
        {
            index[i]=i;
        }

        // get diagonal extent of the data range
        double factor=0.0;
        for(int i=0;i < ndim;i++)
        {
            double minVal=Double.MAX_VALUE;
            double maxVal=-Double.MAX_VALUE;
            for(int j=0;j < num;j++)
            {
	        minVal=(data[j][i] < minVal) ? data[j][i] : minVal;
                maxVal=(data[j][i] > maxVal) ? data[j][i] : maxVal;
            }
            factor+=Math.pow((maxVal-minVal),2);
        }
        factor=Math.sqrt(factor);
        // The convergence step threshold scales with the bandwidth: a bandwidth of 2.0 stops the
        // shift once the mean moves less than 0.002.
        double minMove=0.001*bandwidth;
        
        // set arrays for cluster means and for points already visited
        double[][] means=new double[num][];
        boolean[] selector=new boolean[num];
        int[] closestMeans;
        int validMeans=num;

        // for every cluster: how often every point was close to its mean
        int[][] winners=new int[1][num];
    
        // set clustering initialization values
        int indexIndex;
    
        // main processing loop - until every point has been visited
        for(Random randGen=new Random(seed);validMeans > 0;)
        {
            // get random index from remaining point index buffer
            indexIndex=index[(int)Math.ceil((validMeans-1e-6) * randGen.nextDouble()) -1];

            // take chosen point as start point
            double[] mean=new double[ndim];
            for(int k=0;k < ndim;k++) mean[k]=data[indexIndex][k];

            // indices array of points close to current cluster
            closestMeans=new int[0];
            // how often every point was close to the current mean
            int[] votes=new int[num];
            // squared distances of all points to the current mean
            double[] bestDists;
            // current point
            float[] pt;
            // previous mean point
            double[] oldMean;
            // buffer array index counter
            int j;
            // indices array of points close to current mean
            int[] whichClosest;

            while(true)
            {
                // find points near current mean
                bestDists=new double[num];
                // for every current point
                for(int i=0;i < num;i++)
                {
                    // take one point of the input set
                    pt=data[i];
                    // compute squared distance of current point to mean
                    for(int k=0;k < ndim;k++)
                        bestDists[i] += Math.pow(mean[k] - pt[k],2);
                }
                // get indices of closest points to mean.
                int[] closestBuf=new int[num];
                j=0;
                for(int i=0;i < num;i++)
                {
                    if(bestDists[i] < b2)
                        closestBuf[j++] = i;
                }
                // redimensionize buffer array
                whichClosest=new int[j];
                System.arraycopy(closestBuf,0,whichClosest,0,j);
                // count number of points inside one band of current mean
                for(int i=0; i< whichClosest.length; i++)
                    votes[whichClosest[i]]++;
                
                // new mean of the points found within 1 band of the current mean
                oldMean=mean;
                mean=new double[ndim];
                for(int i=0;i < whichClosest.length;i++)
                {
                    for(int k=0;k < ndim;k++)
                        mean[k]+=(double)data[whichClosest[i]][k];
                }
                // divide components by number
                for(int k=0;k < ndim;k++)
                    mean[k]/=(double)whichClosest.length;
                
                // append the close indices
                int[] ixxx=new int[closestMeans.length + whichClosest.length];
                System.arraycopy(closestMeans, 0, ixxx, 0, closestMeans.length);
                System.arraycopy(whichClosest, 0, ixxx, closestMeans.length, whichClosest.length);
                closestMeans=ixxx;
                // update selector
                for(int i=0;i < closestMeans.length; i++)
                     selector[closestMeans[i]]=true;

                double d2=0.0;
                for(int k=0;k < ndim;k++) d2+=Math.pow(mean[k] - oldMean[k],2);
                
                // if mean has converged, then merge it with a close cluster or make it a new cluster
                if(Math.sqrt(d2) < minMove)
                {
                    int found=-1;
                    for(int c=0;c < numClust;c++)
                    {
                        double dc=0.0;
                        // Calc squared distance
                        for(int k=0;k < ndim;k++)
                            dc+=Math.pow(mean[k] - means[c][k],2);
                        // Calc radius
                        if(Math.sqrt(dc) < bandwidth/2.0)
                        {
                            found = c;
                            break;
                        }
                    }
                    if(found >= 0)
                    {
                        for(int k=0;k < ndim;k++)
                            means[found][k]=0.5*(mean[k] + means[found][k]);
                        for(int i=0;i < num;i++)
                            winners[found][i]+=votes[i];
                    }
                    else
                    {
                        means[numClust++]=mean;
                        int[][] winnersNew=new int[numClust][];
                        System.arraycopy(winners,0,winnersNew,0,numClust - 1);
                        winnersNew[numClust - 1]=votes;
                        winners=winnersNew;
                    }
                    break;
                }
            }

            // collect the points not visited yet
            validMeans=0;
            for(int i=0;i < num;i++)
            {
                if(!selector[i])
                {
                    index[validMeans++]=i;
                }
            }
            int[] indexBuf=new int[validMeans];
            System.arraycopy(index,0,indexBuf,0,validMeans);
            index=indexBuf;
        }
        
        // assign each data point to the cluster that voted most often for it
        int[] maxVotes=new int[num];
        int[] labels=new int[num];
        for(int i=0;i < num;i++)
        {
            for(int c=0;c < numClust;c++)
            {
                // The comparison is strict, so on equal votes the lower cluster number keeps the
                // point. A point with no votes at all keeps label 0.
                if(winners[c][i] > maxVotes[i])
                {
                    maxVotes[i]=winners[c][i];
                    labels[i]=c;
                }
            }
        }

        // arrange all points to the corresponding clusters;
        int[][] clusterBuffer=new int[numClust][];
        int[] buffer;
        int count;
        for(int c=0;c < numClust;c++)
        {
            buffer=new int[num];
            count=0;
            
            // Groups are built from the final labels, so every point appears in exactly one group,
            // in ascending index order.
            for(int i=0;i < num;i++) if(labels[i] == c) buffer[count++]=i;
            clusterBuffer[c]=new int[count];
            System.arraycopy(buffer, 0, clusterBuffer[c], 0, count);
        }
    
        // remove the unused array fields;
        double[][] meansBuffer=new double[numClust][];
        // means was sized for the worst case of one cluster per point. Only the first numClust
        // entries are filled.
        System.arraycopy(means, 0, meansBuffer, 0, numClust);

        // return result
        return new Object[]{meansBuffer, labels, clusterBuffer};
    }


    /**
     * Performs direct method for clustering.
     * This method performs a mean-shift clustering on an array of n-dim. double points with a flat kernel.
     * Returns the cluster centers, the cluster label of every point and the point indices of every cluster.
     *
     */
    public static Object[] meanShiftCluster(double[][] data, double bandwidth, long seed)
    {
        // data must have at least one row, and every row must have the same dimension count as the
        // first.
        int ndim=data[0].length;
        int num=data.length;
        int numClust=0;

        double b2=bandwidth*bandwidth;
    
        // index buffer array for all points
        int[] index=new int[num];
        for(int i=0;i < num;i++)
        {
            index[i]=i;
        }

        // get diagonal extent of the data range
        double factor=0.0;
        for(int i=0;i < ndim;i++)
        {
            double minVal=Double.MAX_VALUE;
            double maxVal=-Double.MAX_VALUE;
            for(int j=0;j < num;j++)
            {
	        minVal=(data[j][i] < minVal) ? data[j][i] : minVal;
                maxVal=(data[j][i] > maxVal) ? data[j][i] : maxVal;
            }
            factor+=Math.pow((maxVal-minVal),2);
        }
        factor=Math.sqrt(factor);
        // The convergence step threshold scales with the bandwidth: a bandwidth of 2.0 stops the
        // shift once the mean moves less than 0.002.
        double minMove=0.001*bandwidth;
        
        // set arrays for cluster means and for points already visited
        double[][] means=new double[num][];
        boolean[] selector=new boolean[num];
        int[] closestMeans;
        int validMeans=num;

        // for every cluster: how often every point was close to its mean
        int[][] winners=new int[1][num];
    
        // set clustering initialization values
        int indexIndex;
    
        // main processing loop - until every point has been visited
        for(Random randGen=new Random(seed);validMeans > 0;)
        {
            // get random index from remaining point index buffer
            indexIndex=index[(int)Math.ceil((validMeans-1e-6) * randGen.nextDouble()) -1];

            // take chosen point as start point
            double[] mean=new double[ndim];
            for(int k=0;k < ndim;k++) mean[k]=data[indexIndex][k];

            // indices array of points close to current cluster
            closestMeans=new int[0];
            // how often every point was close to the current mean
            int[] votes=new int[num];
            // squared distances of all points to the current mean
            double[] bestDists;
            // current point
            double[] pt;
            // previous mean point
            double[] oldMean;
            // buffer array index counter
            int j;
            // indices array of points close to current mean
            int[] whichClosest;

            while(true)
            {
                // find points near current mean
                bestDists=new double[num];
                // for every current point
                for(int i=0;i < num;i++)
                {
                    // take one point of the input set
                    pt=data[i];
                    // compute squared distance of current point to mean
                    for(int k=0;k < ndim;k++)
                        bestDists[i] += Math.pow(mean[k] - pt[k],2);
                }
                // get indices of closest points to mean.
                int[] closestBuf=new int[num];
                j=0;
                for(int i=0;i < num;i++)
                {
                    if(bestDists[i] < b2)
                        closestBuf[j++] = i;
                }
                // redimensionize buffer array
                whichClosest=new int[j];
                System.arraycopy(closestBuf,0,whichClosest,0,j);
                // count number of points inside one band of current mean
                for(int i=0; i< whichClosest.length; i++)
                    votes[whichClosest[i]]++;
                
                // new mean of the points found within 1 band of the current mean
                oldMean=mean;
                mean=new double[ndim];
                for(int i=0;i < whichClosest.length;i++)
                {
                    for(int k=0;k < ndim;k++)
                        mean[k]+=data[whichClosest[i]][k];
                }
                // divide components by number
                for(int k=0;k < ndim;k++)
                    mean[k]/=(double)whichClosest.length;
                
                // append the close indices
                int[] ixxx=new int[closestMeans.length + whichClosest.length];
                System.arraycopy(closestMeans, 0, ixxx, 0, closestMeans.length);
                System.arraycopy(whichClosest, 0, ixxx, closestMeans.length, whichClosest.length);
                closestMeans=ixxx;
                // update selector
                for(int i=0;i < closestMeans.length; i++)
                     selector[closestMeans[i]]=true;

                double d2=0.0;
                for(int k=0;k < ndim;k++) d2+=Math.pow(mean[k] - oldMean[k],2);
                
                // if mean has converged, then merge it with a close cluster or make it a new cluster
                if(Math.sqrt(d2) < minMove)
                {
                    int found=-1;
                    for(int c=0;c < numClust;c++)
                    {
                        double dc=0.0;
                        // Calc squared distance
                        for(int k=0;k < ndim;k++)
                            dc+=Math.pow(mean[k] - means[c][k],2);
                        // Calc radius
                        if(Math.sqrt(dc) < bandwidth/2.0)
                        {
                            found = c;
                            break;
                        }
                    }
                    if(found >= 0)
                    {
                        for(int k=0;k < ndim;k++)
                            means[found][k]=0.5*(mean[k] + means[found][k]);
                        for(int i=0;i < num;i++)
                            winners[found][i]+=votes[i];
                    }
                    else
                    {
                        means[numClust++]=mean;
                        int[][] winnersNew=new int[numClust][];
                        System.arraycopy(winners,0,winnersNew,0,numClust - 1);
                        winnersNew[numClust - 1]=votes;
                        winners=winnersNew;
                    }
                    break;
                }
            }

            // collect the points not visited yet
            validMeans=0;
            for(int i=0;i < num;i++)
            {
                if(!selector[i])
                {
                    index[validMeans++]=i;
                }
            }
            int[] indexBuf=new int[validMeans];
            System.arraycopy(index,0,indexBuf,0,validMeans);
            index=indexBuf;
        }
        
        // assign each data point to the cluster that voted most often for it
        int[] maxVotes=new int[num];
        int[] labels=new int[num];
        for(int i=0;i < num;i++)
        {
            for(int c=0;c < numClust;c++)
            {
                // The comparison is strict, so on equal votes the lower cluster number keeps the
                // point. A point with no votes at all keeps label 0.
                if(winners[c][i] > maxVotes[i])
                {
                    maxVotes[i]=winners[c][i];
                    labels[i]=c;
                }
            }
        }

        // arrange all points to the corresponding clusters;
        int[][] clusterBuffer=new int[numClust][];
        int[] buffer;
        int count;
        for(int c=0;c < numClust;c++)
        {
            buffer=new int[num];
            count=0;
            
            // Groups are built from the final labels, so every point appears in exactly one group,
            // in ascending index order.
            for(int i=0;i < num;i++) if(labels[i] == c) buffer[count++]=i;
            clusterBuffer[c]=new int[count];
            System.arraycopy(buffer, 0, clusterBuffer[c], 0, count);
        }
    
        // remove the unused array fields;
        double[][] meansBuffer=new double[numClust][];
        System.arraycopy(means, 0, meansBuffer, 0, numClust);

        // return result
        return new Object[]{meansBuffer, labels, clusterBuffer};
    }


    /**
     * Performs direct method for clustering.
     * This method performs a mean-shift clustering on an array of n-dim. double points with a flat kernel
     * and updates the progress in percent.
     * Returns the cluster centers, the cluster label of every point and the point indices of every cluster.
     *
     */
    public Object[] meanShiftClusterPercent(double[][] data, double bandwidth, long seed)
    {
        // reset percentage indicator
        this.percent=0.0;

        int ndim=data[0].length;
        int num=data.length;
        // number of cluster
        this.numClust=0;

        double b2=bandwidth*bandwidth;
    
        // index buffer array for all points
        int[] index=new int[num];
        for(int i=0;i < num;i++)
        {
            index[i]=i;
        }

        // get diagonal extent of the data range
        double factor=0.0;
        for(int i=0;i < ndim;i++)
        {
            double minVal=Double.MAX_VALUE;
            double maxVal=-Double.MAX_VALUE;
            for(int j=0;j < num;j++)
            {
	        minVal=(data[j][i] < minVal) ? data[j][i] : minVal;
                maxVal=(data[j][i] > maxVal) ? data[j][i] : maxVal;
            }
            factor+=Math.pow((maxVal-minVal),2);
        }
        factor=Math.sqrt(factor);
        // The convergence step threshold scales with the bandwidth: a bandwidth of 2.0 stops the
        // shift once the mean moves less than 0.002.
        double minMove=0.001*bandwidth;
        
        // set arrays for cluster means and for points already visited
        double[][] means=new double[num][];
        boolean[] selector=new boolean[num];
        int[] closestMeans;
        int validMeans=num;

        // for every cluster: how often every point was close to its mean
        int[][] winners=new int[1][num];
    
        // set clustering initialization values
        int indexIndex;
    
        // main processing loop - until every point has been visited
        for(Random randGen=new Random(seed);validMeans > 0;)
        {
            // current progress of clustering
            this.percent=100.0*(Math.pow(2.0,32.0*(100.0*(double)(data.length - validMeans)/(double)data.length) / 100.0) - 1) / (Math.pow(2.0,32.0) - 1);
            
            // get random index from remaining point index buffer
            indexIndex=index[(int)Math.ceil((validMeans-1e-6) * randGen.nextDouble()) -1];

            // take chosen point as start point
            double[] mean=new double[ndim];
            for(int k=0;k < ndim;k++) mean[k]=data[indexIndex][k];

            // indices array of points close to current cluster
            closestMeans=new int[0];
            // how often every point was close to the current mean
            int[] votes=new int[num];
            // squared distances of all points to the current mean
            double[] bestDists;
            // current point
            double[] pt;
            // previous mean point
            double[] oldMean;
            // buffer array index counter
            int j;
            // indices array of points close to current mean
            int[] whichClosest;

            while(true)
            {
                // find points near current mean
                bestDists=new double[num];
                // for every current point
                for(int i=0;i < num;i++)
                {
                    // take one point of the input set
                    pt=data[i];
                    // compute squared distance of current point to mean
                    for(int k=0;k < ndim;k++)
                        bestDists[i] += Math.pow(mean[k] - pt[k],2);
                }
                // get indices of closest points to mean.
                int[] closestBuf=new int[num];
                j=0;
                for(int i=0;i < num;i++)
                {
                    if(bestDists[i] < b2)
                        closestBuf[j++] = i;
                }
                // redimensionize buffer array
                whichClosest=new int[j];
                System.arraycopy(closestBuf,0,whichClosest,0,j);
                // count number of points inside one band of current mean
                for(int i=0; i< whichClosest.length; i++)
                    votes[whichClosest[i]]++;
                
                // new mean of the points found within 1 band of the current mean
                oldMean=mean;
                mean=new double[ndim];
                for(int i=0;i < whichClosest.length;i++)
                {
                    for(int k=0;k < ndim;k++)
                        mean[k]+=data[whichClosest[i]][k];
                }
                // divide components by number
                for(int k=0;k < ndim;k++)
                    mean[k]/=(double)whichClosest.length;
                
                // append the close indices
                int[] ixxx=new int[closestMeans.length + whichClosest.length];
                System.arraycopy(closestMeans, 0, ixxx, 0, closestMeans.length);
                System.arraycopy(whichClosest, 0, ixxx, closestMeans.length, whichClosest.length);
                closestMeans=ixxx;
                // update selector
                for(int i=0;i < closestMeans.length; i++)
                     selector[closestMeans[i]]=true;

                double d2=0.0;
                for(int k=0;k < ndim;k++) d2+=Math.pow(mean[k] - oldMean[k],2);
                
                // if mean has converged, then merge it with a close cluster or make it a new cluster
                if(Math.sqrt(d2) < minMove)
                {
                    int found=-1;
                    for(int c=0;c < this.numClust;c++)
                    {
                        double dc=0.0;
                        // Calc squared distance
                        for(int k=0;k < ndim;k++)
                            dc+=Math.pow(mean[k] - means[c][k],2);
                        // Calc radius
                        if(Math.sqrt(dc) < bandwidth/2.0)
                        {
                            found = c;
                            break;
                        }
                    }
                    if(found >= 0)
                    {
                        for(int k=0;k < ndim;k++)
                            means[found][k]=0.5*(mean[k] + means[found][k]);
                        for(int i=0;i < num;i++)
                            winners[found][i]+=votes[i];
                    }
                    else
                    {
                        means[this.numClust++]=mean;
                        int[][] winnersNew=new int[this.numClust][];
                        System.arraycopy(winners,0,winnersNew,0,this.numClust - 1);
                        winnersNew[this.numClust - 1]=votes;
                        winners=winnersNew;
                    }
                    break;
                }
            }

            // collect the points not visited yet
            validMeans=0;
            for(int i=0;i < num;i++)
            {
                if(!selector[i])
                {
                    index[validMeans++]=i;
                }
            }
            // Compacting the index buffer to exactly validMeans entries keeps the random pick
            // above inside the unvisited points only.
            int[] indexBuf=new int[validMeans];
            System.arraycopy(index,0,indexBuf,0,validMeans);
            index=indexBuf;
        }
        
        // assign each data point to the cluster that voted most often for it
        int[] maxVotes=new int[num];
        int[] labels=new int[num];
        for(int i=0;i < num;i++)
        {
            for(int c=0;c < this.numClust;c++)
            {
                // The comparison is strict, so on equal votes the lower cluster number keeps the
                // point. A point with no votes at all keeps label 0.
                if(winners[c][i] > maxVotes[i])
                {
                    maxVotes[i]=winners[c][i];
                    labels[i]=c;
                }
            }
        }

        // arrange all points to the corresponding clusters;
        int[][] clusterBuffer=new int[this.numClust][];
        int[] buffer;
        int count;
        for(int c=0;c < this.numClust;c++)
        {
            buffer=new int[num];
            count=0;
            
            // Groups are built from the final labels, so every point appears in exactly one group,
            // in ascending index order.
            for(int i=0;i < num;i++) if(labels[i] == c) buffer[count++]=i;
            clusterBuffer[c]=new int[count];
            System.arraycopy(buffer, 0, clusterBuffer[c], 0, count);
        }
    
        // remove the unused array fields;
        double[][] meansBuffer=new double[this.numClust][];
        System.arraycopy(means, 0, meansBuffer, 0, this.numClust);

        // return result
        return new Object[]{meansBuffer, labels, clusterBuffer};
    }


    /**
     * Performs direct method for clustering.
     * This method performs a mean-shift clustering on an array of n-dim. float points with a flat kernel
     * and updates the progress in percent.
     * Returns the cluster centers, the cluster label of every point and the point indices of every cluster.
     *
     */
    public Object[] meanShiftClusterPercent(float[][] data, double bandwidth, long seed)
    {
        // reset percentage indicator
        this.percent=0.0;

        int ndim=data[0].length;
        int num=data.length;
        // number of cluster
        this.numClust=0;

        double b2=bandwidth*bandwidth;
    
        // index buffer array for all points
        int[] index=new int[num];
        for(int i=0;i < num;i++)
        {
            index[i]=i;
        }

        // get diagonal extent of the data range
        double factor=0.0;
        for(int i=0;i < ndim;i++)
        {
            double minVal=Double.MAX_VALUE;
            double maxVal=-Double.MAX_VALUE;
            for(int j=0;j < num;j++)
            {
	        minVal=(data[j][i] < minVal) ? data[j][i] : minVal;
                maxVal=(data[j][i] > maxVal) ? data[j][i] : maxVal;
            }
            factor+=Math.pow((maxVal-minVal),2);
        }
        factor=Math.sqrt(factor);
        // The convergence step threshold scales with the bandwidth: a bandwidth of 2.0 stops the
        // shift once the mean moves less than 0.002.
        double minMove=0.001*bandwidth;
        
        // set arrays for cluster means and for points already visited
        float[][] means=new float[num][];
        boolean[] selector=new boolean[num];
        int[] closestMeans;
        int validMeans=num;

        // for every cluster: how often every point was close to its mean
        int[][] winners=new int[1][num];
    
        // set clustering initialization values
        int indexIndex;
    
        // main processing loop - until every point has been visited
        for(Random randGen=new Random(seed);validMeans > 0;)
        {
            // current progress of clustering
            this.percent=100.0*(Math.pow(2.0,32.0*(100.0*(double)(data.length - validMeans)/(double)data.length) / 100.0) - 1) / (Math.pow(2.0,32.0) - 1);
            
            // get random index from remaining point index buffer
            indexIndex=index[(int)Math.ceil((validMeans-1e-6) * randGen.nextDouble()) -1];

            // take chosen point as start point
            float[] mean=new float[ndim];
            for(int k=0;k < ndim;k++) mean[k]=data[indexIndex][k];

            // indices array of points close to current cluster
            closestMeans=new int[0];
            // how often every point was close to the current mean
            int[] votes=new int[num];
            // squared distances of all points to the current mean
            float[] bestDists;
            // current point
            float[] pt;
            // previous mean point
            float[] oldMean;
            // buffer array index counter
            int j;
            // indices array of points close to current mean
            int[] whichClosest;

            while(true)
            {
                // find points near current mean
                bestDists=new float[num];
                // for every current point
                for(int i=0;i < num;i++)
                {
                    // take one point of the input set
                    pt=data[i];
                    // compute squared distance of current point to mean
                    for(int k=0;k < ndim;k++)
                        bestDists[i] += Math.pow(mean[k] - pt[k],2);
                }
                // get indices of closest points to mean.
                int[] closestBuf=new int[num];
                j=0;
                for(int i=0;i < num;i++)
                {
                    if(bestDists[i] < b2)
                        closestBuf[j++] = i;
                }
                // redimensionize buffer array
                whichClosest=new int[j];
                System.arraycopy(closestBuf,0,whichClosest,0,j);
                // count number of points inside one band of current mean
                for(int i=0; i< whichClosest.length; i++)
                    votes[whichClosest[i]]++;
                
                // new mean of the points found within 1 band of the current mean
                oldMean=mean;
                mean=new float[ndim];
                for(int i=0;i < whichClosest.length;i++)
                {
                    for(int k=0;k < ndim;k++)
                        mean[k]+=data[whichClosest[i]][k];
                }
                // divide components by number
                for(int k=0;k < ndim;k++)
                    mean[k]/=(float)whichClosest.length;
                
                // append the close indices
                int[] ixxx=new int[closestMeans.length + whichClosest.length];
                System.arraycopy(closestMeans, 0, ixxx, 0, closestMeans.length);
                System.arraycopy(whichClosest, 0, ixxx, closestMeans.length, whichClosest.length);
                closestMeans=ixxx;
                // update selector
                for(int i=0;i < closestMeans.length; i++)
                     selector[closestMeans[i]]=true;

                double d2=0.0;
                for(int k=0;k < ndim;k++) d2+=Math.pow(mean[k] - oldMean[k],2);
                
                // if mean has converged, then merge it with a close cluster or make it a new cluster
                if(Math.sqrt(d2) < minMove)
                {
                    int found=-1;
                    for(int c=0;c < this.numClust;c++)
                    {
                        double dc=0.0;
                        // Calc squared distance
                        for(int k=0;k < ndim;k++)
                            dc+=Math.pow(mean[k] - means[c][k],2);
                        // Calc radius
                        if(Math.sqrt(dc) < bandwidth/2.0)
                        {
                            found = c;
                            break;
                        }
                    }
                    if(found >= 0)
                    {
                        for(int k=0;k < ndim;k++)
                            means[found][k]=(float)(0.5*(mean[k] + means[found][k]));
                        for(int i=0;i < num;i++)
                            winners[found][i]+=votes[i];
                    }
                    else
                    {
                        means[this.numClust++]=mean;
                        int[][] winnersNew=new int[this.numClust][];
                        System.arraycopy(winners,0,winnersNew,0,this.numClust - 1);
                        winnersNew[this.numClust - 1]=votes;
                        winners=winnersNew;
                    }
                    break;
                }
            }

            // collect the points not visited yet
            validMeans=0;
            for(int i=0;i < num;i++)
            {
                if(!selector[i])
                {
                    index[validMeans++]=i;
                }
            }
            int[] indexBuf=new int[validMeans];
            System.arraycopy(index,0,indexBuf,0,validMeans);
            index=indexBuf;
        }
        
        // assign each data point to the cluster that voted most often for it
        int[] maxVotes=new int[num];
        int[] labels=new int[num];
        for(int i=0;i < num;i++)
        {
            for(int c=0;c < this.numClust;c++)
            {
                // The comparison is strict, so on equal votes the lower cluster number keeps the
                // point. A point with no votes at all keeps label 0.
                if(winners[c][i] > maxVotes[i])
                {
                    maxVotes[i]=winners[c][i];
                    labels[i]=c;
                }
            }
        }

        // arrange all points to the corresponding clusters;
        int[][] clusterBuffer=new int[this.numClust][];
        int[] buffer;
        int count;
        for(int c=0;c < this.numClust;c++)
        {
            buffer=new int[num];
            count=0;
            
            // Groups are built from the final labels, so every point appears in exactly one group,
            // in ascending index order.
            for(int i=0;i < num;i++) if(labels[i] == c) buffer[count++]=i;
            clusterBuffer[c]=new int[count];
            System.arraycopy(buffer, 0, clusterBuffer[c], 0, count);
        }
    
        // remove the unused array fields;
        float[][] meansBuffer=new float[this.numClust][];
        System.arraycopy(means, 0, meansBuffer, 0, this.numClust);

        // return result
        return new Object[]{meansBuffer, labels, clusterBuffer};
    }


}
