package xjava.morph;

import java.awt.Color;
import java.util.Arrays;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xTimer;

/**
* xCitDistTransDxyzF32: calculate cityblock distance transform in linear time using the Saito and Toriwaki algorithm with 
* the Meijster/Roerdnik/Hesselink's optimization<br>
* for a 3D binary image according<br>
* FF: f(x,i) = sum(|x-i|, g(i))<br>
* SEP: Sep(i,u) = (u+i+g(u)-g(i))/2 for u &gt; i<br>
* <br>
* <ul>
* <li> import xjava.morph.xCitDistTransDxyzF32;
* <li> xCitDistTransDxyzF32 dist = new xCitDistTransDxyzF32(mx, my, mz, dx, dy, dz, mask);
* <li> dist.calcDist(8);
* <li> dist.printMsk();
* <li> float[] distmap = dist.result;
* </ul>
*/
public class xCitDistTransDxyzF32
{
 /*
  * M a i n
  */
private static class xSort implements Comparable
{
    public float val;
    public int   ind;
    public xSort(float val, int ind) {this.val = val; this.ind = ind;}
    /**
     * Equal floats compare as 0, which keeps the stable sort order for ties; INFTY values sort
     * last.
     */
    public int   compareTo(Object o)
    {
	xSort sort = (xSort)o;
	if (this.val > sort.val) return 1;
	if (this.val == sort.val) return 0;
	return -1;
    }
}
/**
    xCitDistTransDxyzF32 main:
    calculate cityblock distance transform in linear time using the Saito and Toriwaki algorithm with 
    the Meijster/Roerdnik/Hesselink's optimization<br>
    for a 3D binary image.
    <p>
    The function allow multi-threading and applies the following sequence:
      <br>dist.calcDist(poolSize);
      <br>distmap = dist.result;
*/
public static void main(String[] argv)
{
    boolean debug = false;
    if (xInputArgs.getParam(argv, "-d") != null)
    debug = true;

    String home = xEnv.getEnv("HOME");
    if (debug)
    {
	// select appropriate mask
	int volNo = 0;
	String dir =  home + "xjava/morph/Develop/";
	String[] maskFiles = { 
	    "xMsk00.txt", "xMsk01.txt", "xMsk02.txt", "xMsk03.txt", "xMsk04.txt",
	    "xMsk05.txt", "xMsk06.txt", "xMsk07.txt", "xMsk08.txt", 
	    "xMskAA.txt", "xMskCa.txt", "xMskCb.txt", "xMskWa.txt", "xMskWb.txt",
	    "xMskSa.txt", "xMskSb.txt", "xMskLa.txt", "xMskLb.txt", 
	    "xMskKa.txt", "xMskFa.txt", "xMskRa.txt", "xMskVa.txt", "xMskVb.txt",
	    "xMskS1.txt", "xMskS2.txt", "xMskS3.txt", "xMskSs.txt"
	};
	// user input
	if (xInputArgs.getParam(argv, "-w") != null) volNo = Integer.parseInt(xInputArgs.getParam(argv, "-w"));
	if (volNo >= maskFiles.length) System.exit(0);

	Object[] mask =  xTextFileReader.readMask(dir + maskFiles[volNo]);
	int mx = ((Integer)mask[0]).intValue();
	int my = ((Integer)mask[1]).intValue();
	int mz = ((Integer)mask[2]).intValue();
	double dx = 10., dy = 10., dz = 10.;
	boolean[] origin = (boolean[])mask[3];
	xCitDistTransDxyzF32 dt= new xCitDistTransDxyzF32(mx, my, mz, dx, dy, dz, origin);
	dt.calcDist(4);
	dt.printMsk();
    }
    else
    {
  	// default parameter
  	String imageDir = home+"Bilder/Cryo/c6_170106FIBntSample03N4feinWz0.5M6_0.5_6min15kx/4segmentation/";
  	String outDstDir = null;
  	int[] threshold = new int[]{ 1, 255};
  	int thrLo = threshold[0];
  	int thrHi = threshold[1];
  	int nproc = Runtime.getRuntime().availableProcessors();
  	double[] ddxyz = null;
  	boolean rgbim = false;
  	boolean dispImage = false;
  	boolean OUT = false;
  
  	// no argument specified -> help
  	if (argv.length == 0) argv = new String[]{"-u"};
  
  	// read parameter
  	Object[] args = xArgs.getArgs(argv, "xjava.morph.xCitDistTransDxyzF32", "Cityblock distance transform in linear time using the Saito and Toriwaki algorithm with the Meijster/Roerdnik/Hesselink's optimization",
  	    new xArgs()
  .put("-d",                       'b',  "Debug mode?  (Default: "+debug+")")
  .put("-w <volumeNo>",            'i',  "Choose volume number in debug mode")
  .put("-f < file>",               's',  "Image file or image directory containing pore images for 3D evaluation.  (Default: '"+imageDir+"')")
  .put("-o < file>",               's',  "Directory for output.  (Default: '"+outDstDir+"')")
  .put("-t  <lthres hthres>",      'i',  "Lower and upper threshold for matter.  (Default: '"+threshold[0]+", "+threshold[1]+"')", 0)
  .put("-p <#process>",            'i',  "Number of parallel processes used..  (Default: '"+nproc+"')")
  .put("-w  <dx dy [dz]>",         'd',  "Voxel size.  Default: "+ddxyz, 0)
  .put("-r",                       'b',  "RGB instead of gray level images?  (Default: '"+rgbim+"')")
  .put("-j",                       'b',  "Display images?  (Default: '"+dispImage+"')")
  .put("-v",                       'b',  "Verbose?  (Default: '"+OUT+"')")
  );
  
  	// process parameter
  	int n = 2;
  	if (args[n++] != null) imageDir = (String)args[n-1];
  	if (args[n++] != null) outDstDir = (String)args[n-1];
  	// A single threshold value becomes the upper bound with lower bound 0.
  	if (args[n++] != null) { int[] thres = (int[])args[n-1]; if (thres.length > 1) {thrLo = thres[0]; thrHi = thres[1];} else {thrLo = 0; thrHi = thres[0];};}
  	if (args[n++] != null) nproc = ((Integer)(args[n-1])).intValue();
  	// At least one thread is used, so calcDist never gets 0 from the command line.
  	if (nproc < 1) nproc = 1;
  	if (args[n++] != null) ddxyz = (double[])args[n-1];
  	// The boolean flags toggle their default when present on the command line.
  	if (args[n++] != null) rgbim = !rgbim; 
  	if (args[n++] != null) dispImage = !dispImage; 
  	if (args[n++] != null) OUT = !OUT; 
  
  	//
  	// start  
  	//
  	long startMillis = System.currentTimeMillis();
  	if (OUT) System.out.println("Start at " + Calendar.getInstance().getTime());
  
  	// read mask volume
  	if (OUT) System.out.println("read mask volume");
  	Object[] maskdata = xImageVolIO.readMskVol(imageDir, thrLo, thrHi);
  	int mx = ((Integer)maskdata[0]).intValue();
  	int my = ((Integer)maskdata[1]).intValue();
  	int mz = ((Integer)maskdata[2]).intValue();
  	boolean[] origin = (boolean[])maskdata[3];
  	double dx = 1., dy = 1., dz = 1.;
  
  	// Voxel sizes stored with the volume are read only when the mask data holds them; otherwise
  	// each defaults to 1.
  	if (maskdata.length > 6)
  	{
  	    dx = ((Double)maskdata[6]).doubleValue();
  	    dy = ((Double)maskdata[7]).doubleValue();
  	    dz = ((Double)maskdata[8]).doubleValue();
  	}
	// Command-line voxel sizes override stored ones; one value sets all three axes, two values set
	// x and y and leave z equal to x.
	if (ddxyz != null && ddxyz.length >= 1)
	{
	    dx = dy = dz = ddxyz[0];
	    if (ddxyz.length >= 2)
	    {
		dy = ddxyz[1];
		if (ddxyz.length >= 3) dz = ddxyz[2];
	    }
	}
  	if (OUT) System.out.println("mx, my, mz: "+mx+", "+my+", "+mz);
  	if (OUT) System.out.println("dx, dy, dz: "+dx+", "+dy+", "+dz);
  	if (dispImage) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, origin); 
  
  	// calculate cityblock distance transform
  	if (OUT) System.out.println("calculate cityblock distance transform");
  	xCitDistTransDxyzF32 dist = new xCitDistTransDxyzF32(mx, my, mz, dx, dy, dz, origin);
  	dist.calcDist(nproc);
  	float[] dstdata = dist.result;
  
  	// store distance map result
  	if (outDstDir != null) 
  	{
  	    if (rgbim)
  	    {
  		if (OUT) System.out.println("store RGB images");
  		dist2RGBimag(outDstDir, "xDst", mx, my, mz, dstdata); 
  	    }
  	    else
  	    {
  		if (mz == 1)
  		{
  		    if (OUT) System.out.println("store gray level image to "+outDstDir);
  		    xImageVolIO.writeIma32(outDstDir, dstdata, mx, my);
  		}
  		else
  		{
  		    if (OUT) System.out.println("store gray level image volume to "+outDstDir);
  		    xImageVolIO.writeVol32(outDstDir, "xDst", dstdata, new int[]{mx,my,mz}, new double[]{dx,dy,dz});
  		}
  	    }
  	}
  	if (dispImage)
  	    xDisplay.dispGrayRGBvol(mx, my, mz, dstdata, 1024, 1024, 2, "dictance map volume", true, true);
  
  	if (OUT) System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-startMillis));
    }
}

/**
 * PRINT the distance map slice by slice
 * <p>
 */
public void printMsk() 
{
    System.out.println();
    System.out.println("mx = "+mx);
    System.out.println("my = "+my);
    System.out.println("mz = "+mz);
    System.out.println();
    int i = 0, x, y, z;
    for (z = 0; z < mz; z++)
    {
	System.out.println(z + ":");
	System.out.print("  ");
	for (x = 0; x < mx; x++) xFormat.printf("  %02d ", new xParam().put(x));
	System.out.println();
	System.out.print("  "); for (x = 0; x < mx; x++) System.out.print("-----"); System.out.println();
	for (y = 0; y < my; y++) 
	{
	    System.out.print((y%10)+"|");
	    for (x = 0; x < mx; x++) 
	    {
		// Linear index used by every phase: x fastest, then y, then z.
		i = x+y*mx+z*mx*my;
		// Zero (false) voxels print as blanks so that only positive distances are shown.
		if (result[i] > 0)
		{
		    String s = xFormat.sprintf("%5.2f", new xParam().put(result[i]));
		    System.out.print(s);
		}
		else
		{
		    System.out.print("     ");			
		}
	    }
	    System.out.println("|"+(y%10));
	}
	System.out.print("  "); for (x = 0; x < mx; x++) System.out.print("-----"); System.out.println();
	System.out.print("  "); for (x = 0; x < mx; x++) xFormat.printf("  %02d ", new xParam().put(x));
	System.out.println();
    }
    System.out.println();
}

  /*
   * C o n s t r u c t o r
   */
/**
 * constructor:
 * <p>
 * @param mx, my, mz: size of the image
 * @param dx, dy, dz: voxel size
 * @param origin: hosts the binary mask (origin = true: matter, origin == false: no matter like pore)
 */
public int      mx, my, mz;
public double   dx, dy, dz;
public boolean[] origin;
public  float[]   result;
public xCitDistTransDxyzF32(int mx, int my, int mz, double dx, double dy, double dz, boolean[] origin)
{
    this.mx = mx; this.my = my; this.mz = mz;
    this.dx = dx; this.dy = dy; this.dz = dz;
    this.origin = origin;
    // Only a message is printed; a null mask still fails later when a phase reads origin.length.
    if (origin == null) System.out.println("error in xCitDistTransDxyzF32: 'origin' is null");
}

  /*
   * C a l c u l a t e    C i t y b l o c k   D i s t a n c e    T r a n s f o r m
   */
/**
 * Single processor calculation of the cityblock distance transform:
 * <p>
 */
public void calcDist()
{
    result = phaseSaitoX(mx, my, mz, dx, origin);
    result = phaseSaitoY(mx, my, mz, dy, result);
    // With one slice there is no z direction, so the z phase is skipped and the xy result is
    // final.
    if (mz > 1) result = phaseSaitoZ(mx, my, mz, dz, result);
}
/**
 * Multiprocessor calculation of the cityblock distance transform:
 * <p>
 * @param nproc: number of processors
 */
public void calcDist(int nproc)
{
    // Any nproc other than 1 takes the threaded path, including 0 or negative values, which start
    // no threads and leave the arrays unfilled.
    if (nproc == 1) 
	calcDist();
    else
    {
	// Each phase writes into a fresh array and reads the previous one only after all threads
	// joined, so no thread reads values another is still writing.
	float[] sdtX = new float[origin.length]; 
	// done has one flag per slice; a thread takes the first unset slice.
	boolean[] done = new boolean[mz];
	PhaseSaitoXThread[] x = new PhaseSaitoXThread[nproc];
	for (int i = 0; i < nproc; i++)
	{
	    x[i] = new PhaseSaitoXThread(this, mx, my, mz, dx, origin, sdtX, done);
	    x[i].start();
	}
	// An interrupted join leaves the loop and the next phase may start before all threads are
	// done.
	try { for (int i = 0; i < nproc; i++) x[i].join();} catch (InterruptedException e) { }
	x = null;done = null;

	float[] sdtXY = new float[sdtX.length];
	boolean[] donex = new boolean[mz];
	PhaseSaitoYThread[] y = new PhaseSaitoYThread[nproc];
	for (int i = 0; i < nproc; i++)
	{
	    y[i] = new PhaseSaitoYThread(this, mx, my, mz, dy, sdtX, sdtXY, donex);
	    y[i].start();
	}
	try { for (int i = 0; i < nproc; i++) y[i].join();} catch (InterruptedException e) { }
	y = null;donex = null;
	sdtX = null;

	if (mz > 1)
	{
	    float[] sdtXYZ = new float[sdtXY.length];
	    // The z pass works on whole y-planes, so its work flags are indexed by y, not by z.
	    boolean[] doney = new boolean[my];
	    PhaseSaitoZThread[] z = new PhaseSaitoZThread[nproc];
	    for (int i = 0; i < nproc; i++)
	    {
		z[i] = new PhaseSaitoZThread(this, mx, my, mz, dz, sdtXY, sdtXYZ, doney);
		z[i].start();
	    }
	    try { for (int i = 0; i < nproc; i++) z[i].join();} catch (InterruptedException e) { }
	    z = null;doney = null;
	    result = sdtXYZ;
	}
	else
	{
	    result = sdtXY;
	}
    }
}
/**
 * Multiprocessor calculation of the cityblock distance transform and sorted distances:
 * <p>
 * @param nproc: number of processors
 * @return:      array: first element is the sorted distance array, second the sorted index array
 */
public Object[] calcDistSort(int nproc)
{
    // The sort pairs each distance with its linear index x+y*mx+z*mx*my so sortedInd maps sorted
    // positions back to voxels.
    calcDist(nproc);
    xSort xs[] = new xSort[result.length];
    for (int i = 0; i < mx*my*mz; i++) 
    {
	xs[i] = new xSort(result[i], i);
    }
    
    // Arrays.sort on objects is stable, so equal distances keep ascending index order.
    Arrays.sort(xs);
    float[] sortedDist = new float[result.length];
    int[]   sortedInd = new int[result.length];
    for (int i = 0; i < mx*my*mz; i++) 
    {
	sortedDist[i] = xs[i].val; sortedInd[i] = xs[i].ind;
    }
				
    return new Object[]{sortedDist, sortedInd};
}

public Object[] calcDistSort()
{
    calcDist();
    xSort xs[] = new xSort[result.length];
    for (int i = 0; i < mx*my*mz; i++) 
    {
	xs[i] = new xSort(result[i], i);
    }
    
    Arrays.sort(xs);
    float[] sortedDist = new float[result.length];
    int[]   sortedInd = new int[result.length];
    for (int i = 0; i < mx*my*mz; i++) 
    {
	sortedDist[i] = xs[i].val; sortedInd[i] = xs[i].ind;
    }
				
    return new Object[]{sortedDist, sortedInd};
}

public static float[] calcDist(int mx, int my, int mz, double dx, double dy, double dz, boolean[] origin)
{
    float[] dist = phaseSaitoY(mx, my, mz, dy, phaseSaitoX(mx, my, mz, dx, origin));
    return (mz > 1) ? phaseSaitoZ(mx, my, mz, dz, dist) : dist;
}

public static Object[] calcDistSort(int mx, int my, int mz, double dx, double dy, double dz, boolean[] origin)
{
    float[] dist = phaseSaitoY(mx, my, mz, dy, phaseSaitoX(mx, my, mz, dx, origin));
    dist = (mz > 1) ? phaseSaitoZ(mx, my, mz, dz, dist) : dist;

    xSort xs[] = new xSort[dist.length];
    for (int i = 0; i < mx*my*mz; i++) 
    {
	xs[i] = new xSort(dist[i], i);
    }
    Arrays.sort(xs);
    float[] sortedDist = new float[dist.length];
    int[]   sortedInd = new int[dist.length];
    for (int i = 0; i < mx*my*mz; i++) 
    {
	sortedDist[i] = xs[i].val; sortedInd[i] = xs[i].ind;
    }
    
    return new Object[]{sortedDist, sortedInd};
}
  
  /*
   * P h a s e   X ,   Y   a n d  Z    F u n c t i o n s
   */

/**
 * Saito and Toriwaki distance transform, phase 1:
 * find the minimum one-dimensional distances along each row (x-axis)
 * @param mx, my, mz: size of the image
 * @param dx: voxel dimension
 * @param origin: the binary image mask
 */
public static float[] phaseSaitoX(int mx, int my, int mz, double dx, boolean[] origin)
{
    float[] res = new float[origin.length]; 
    int xy = mx*my;

    for(int z=0; z<mz; ++z)
    {
	for(int y=0; y<my; ++y)
	{
	    // The x pass writes every voxel of each row, so res needs no prior clearing; a row is
	    // seeded at x = 0 and the forward and backward sweeps each add dx per step from the
	    // nearest false (zero) voxel.
	    if (!origin[y*mx +z*xy]) 
		res[y*mx+z*xy] = 0; // on ROI, set to zero
	    else 
		res[y*mx+z*xy] = INFTY; // otherwise set to maximum value
	    
	    // check forward
	    for(int x=1; x<mx; ++x)
		if (!origin[x+y*mx +z*xy]) 
		    res[x+y*mx+z*xy] = 0; // on ROI, set to zero
		else 
		    res[x+y*mx+z*xy] = sum((float)dx, res[x-1+y*mx +z*xy]); // res[x][y] can be small if res[x-1][y] is small
	    
	    // check backward
	    for(int x=mx-2; x>=0; --x)
		if (res[x+1+y*mx +z*xy] < res[x+y*mx +z*xy])
		    res[x+y*mx+z*xy] = sum((float)dx, res[x+1+y*mx +z*xy]); // res[x][y] can be small if res[x+1][y] is small
	}
    }
    return res;
}
/**
 * Saito and Toriwaki distance transform, phase 2:
 * find the minimum along each columns (y-axis)
 * @param mx, my, mz: size of the image
 * @param dy: voxel dimension
 * @param sdtX: distances of phase 1
 */
public static float[] phaseSaitoY(int mx, int my, int mz, double dy, float[] sdtX)
{
    float[] res = new float[sdtX.length]; 
    int[]   s = new int[my];		// stack of positions of the minimizing distance functions
    float[] t = new float[my];          // start of the interval of each stack entry
    
    int xy = mx*my;
    // find 'q' for each column x of drt
    for(int z=0; z<mz; ++z)
    {
	// The for-update resets q and y to 0 for every new column; the stack arrays s and t are reused
	// across columns and slices.
	for(int x=0, y=0, q=0; x<mx; ++x, q=y=0)
	{
	    s[0] = 0; 
	    t[0] = 0;
	    for (y=1; y<my; y++)
	    {
		// pop from stack if new position is smaller
		for(; q>=0 && ff(t[q],s[q]*(float)dy, sdtX[x+s[q]*mx +z*xy]) > ff(t[q],y*(float)dy, sdtX[x+y*mx +z*xy]); q--);
		
		// write if are already at bottom of the stack
		if (q < 0)
		{
		    q = 0;
		    s[0] = y;
		}
		else
		{
		    // push position y on stack
		    float w = (float)dy + sep(s[q]*(float)dy, y*(float)dy, sdtX[x+s[q]*mx +z*xy], sdtX[x+y*mx +z*xy]);
		    // A start at or beyond the column length dy*my can never be reached by any y, so that
		    // position is not pushed.
		    if(w < dy*my)
		    {
			q++;		// increase q for new interval;
			s[q] = y;
			t[q] = w;
		    }
		}
	    }
	    for(y=my-1; y>=0; --y)
	    {
		// Scanning y downwards walks the stack from the top, and q drops once y falls to or below
		// the start of the current interval. Min with the phase-1 value keeps a voxel's own row
		// distance when it is smaller.
		res[x+y*mx +z*xy] = Math.min(sdtX[x+y*mx +z*xy], ff((float)y*(float)dy, s[q]*(float)dy, sdtX[x+s[q]*mx +z*xy]));
		if(y <= t[q]/dy) q--;
	    }
	}
    }
    return res;
}
/**
 * Saito and Toriwaki distance transform, phase 3:
 * find the minimum along each height (z-axis)
 * @param mx, my, mz: size of the image
 * @param dz: voxel dimension
 * @param sdtY: distances of phase 2
 */
public static float[] phaseSaitoZ(int mx, int my, int mz, double dz, float[] sdtY)
{
    float[] res = new float[sdtY.length]; 
    int[]   s = new int[mz];		// stack of positions of the minimizing distance functions
    float[] t = new float[mz];          // start of the interval of each stack entry
    
    int xy = mx*my;
    // find 'q' for each column x of drt
    for(int y=0; y<my; ++y)
    {
	for(int x=0, z=0, q=0; x<mx; ++x, q=z=0)
	{
	    s[0] = 0; 
	    t[0] = 0;
	    for (z=1; z<mz; z++)
	    {
		// pop from stack if new position is smaller
		for(; q>=0 && ff(t[q],s[q]*(float)dz, sdtY[x+y*mx +s[q]*xy]) > ff(t[q],z*(float)dz, sdtY[x+y*mx +z*xy]); q--);
		
		// write if are already at bottom of the stack
		if (q < 0)
		{
		    q = 0;
		    s[0] = z;
		}
		else
		{
		    // push position z on stack
		    float w = (float)dz + sep(s[q]*(float)dz, z*(float)dz, sdtY[x+y*mx +s[q]*xy], sdtY[x+y*mx +z*xy]);
		    if(w < dz*mz)
		    {
			q++;		// increase q for new interval;
			s[q] = z;
			t[q] = w;
		    }
		}
	    }
	    for(z=mz-1; z>=0; --z)
	    {
		// Same downward envelope read-out as phaseSaitoY, along z.
		res[x+y*mx +z*xy] = Math.min(sdtY[x+y*mx +z*xy], ff((float)z*(float)dz, s[q]*(float)dz, sdtY[x+y*mx +s[q]*xy]));
		if(z <= t[q]/dz) q--;
	    }
	}
    }
    return res;
}
/**
 * Saito and Toriwaki distance transform, calculates one-dimensional distance functions from each pixel
 * inside the range of x and g(i) ... see explanation at the begin of this class
 * @param x        - coordinate
 * @param i        - coordinate function
 * @param f_of_x_i - Modified distance transform
 */
private static float ff(float x, float i, float f_of_x_i)
{
    return sum(abs(x-i), f_of_x_i);
}

/**
 * Saito and Toriwaki distance transform, returns the intersection of two cityblock distance functions
 * ... see explanation at the begin of this class
 * @param i       - coordinate
 * @param u       - coordinate
 * @param g_of_i  - coordinate function
 * @param g_of_u  - coordinate function
 */
private static float sep(float i, float u, float g_of_i, float g_of_u)
{
    // dist is the distance between the two positions; the functions only cross when their offsets
    // differ by at most dist, otherwise INFTY is returned.
    float dist = abs(sum(u, opp(i)));
    if (g_of_u+dist >= g_of_i && g_of_i+dist >= g_of_u)  // the two functions intersect
	if (u > i)
	    return div(sum(sum(g_of_u, opp(g_of_i)), sum(u, i)), 2);
	else
	    return div(sum(sum(g_of_i, opp(g_of_u)), sum(u, i)), 2);
    else return INFTY;
}

/**
 * Saito and Toriwaki distance transform, maximum of two floats
 * @param a - value
 * @param b - value
 * @return INFTY if any of the values is INFTY else max(a,b)
 */
private static float max(float a, float b)
{
    // INFTY dominates, so a maximum involving an unreached voxel stays unreached.
    return (a == INFTY || b == INFTY) ? INFTY : ((a >= b) ? a : b);
}

/**
 * Saito and Toriwaki distance transform, adds two floats and returns INFTY if any of the value is INFTY
 * @param a - value
 * @param b - value
 * @return  - INFTY if any of the values is INFTY else a+b
 */
private static float sum(float a, float b)
{
    // Guarding INFTY keeps an unreached voxel at INFTY when dx is added.
    return (a==INFTY || b == INFTY) ? INFTY : a+b;
}

/**
 * Saito and Toriwaki distance transform, multiplies two floats and returns INFTY if any of the value is INFTY
 * @param a - value
 * @param b - value
 * @return  - INFTY if any of the values is INFTY else a*b
 */
private static float mul(float a, float b)
{
    return (a == INFTY || b == INFTY) ? INFTY : a*b;
}

/**
 * float opposite
 * @param a - value
 * @return  - INFTY for INFTY@param else -@param
 */
private static float opp(float a)
{
    return (a == INFTY) ? INFTY : -a;
}

/**
 * float absolute value
 * @param a - value
 * @return  - INFTY for INFTY@param else abs(@param)
 */
private static float abs(float a)
{
    return (a==INFTY) ? INFTY : Math.abs(a);
}

/**
 * float division
 * @param a, b - values
 * @return  - INFTY for b == 0 or a == INFTY else a/b
 */
private static float div(float a, float b)
{
    // A zero divisor gives INFTY instead of a float division result.
    return (b == 0) ? INFTY : (a == INFTY) ? INFTY : a/b;
}
/**
 * INFTY max value of an image
 */
private static final float INFTY = Float.POSITIVE_INFINITY;

  /*
   * P h a s e X   d i s t a n c e   t r a n s f o r m    t h r e a d
   */
private static class PhaseSaitoXThread extends Thread 
{
    public PhaseSaitoXThread(xCitDistTransDxyzF32 parent, int mx, int my, int mz, double dx, boolean[] origin, float[] sdtX, boolean[] done)
    {
	this.parent = parent;
	this.mx = mx; this.my = my; this.mz = mz;
	this.dx = dx; this.origin = origin;
	this.sdtX = sdtX; this.done = done;
	xy = mx*my;
    }

    public void run()
    {
	for (boolean finished = false; !finished; )
	{
	    int z; 
	    // Linear scan for the first slice not yet claimed; a thread ends once every flag is set.
	    // The x pass works in place, so a slice must not be taken by two threads.
	    synchronized (done)
	    {
		for (z = 0; z < done.length && done[z]; z++);
		if (z >= done.length)
		    finished = true;
		else
		    done[z] = true;
	    }
	    if (!finished)
	    {
		for(int y=0; y<my; ++y)
		{
		    if (!origin[y*mx +z*xy]) 
			sdtX[y*mx+z*xy] = 0; // on ROI, set to zero
		    else 
			sdtX[y*mx+z*xy] = INFTY; // otherwise set to maximum value
		    
		    // check forward
		    for(int x=1; x<mx; ++x)
			if (!origin[x+y*mx +z*xy]) 
			    sdtX[x+y*mx+z*xy] = 0; // on ROI, set to zero
			else 
			    sdtX[x+y*mx+z*xy] = sum((float)dx, sdtX[x-1+y*mx +z*xy]); // res[x][y] can be small if res[x-1][y] is small
		    
		    // check backward
		    for(int x=mx-2; x>=0; --x)
			if (sdtX[x+1+y*mx +z*xy] < sdtX[x+y*mx +z*xy])
			    sdtX[x+y*mx+z*xy] = sum((float)dx, sdtX[x+1+y*mx +z*xy]); // res[x][y] can be small if res[x+1][y] is small
		}
	    }
	}
    }
    private xCitDistTransDxyzF32 parent = null;

    /*
     * P a r a m e t e r s
     */
    private int    mx, my, mz;
    private double dx;
    private boolean[] origin;
    private final float INFTY = Float.POSITIVE_INFINITY;
    private int    xy;
    private float[] sdtX;
    private boolean[] done;
}
private static class PhaseSaitoYThread extends Thread 
{
    public PhaseSaitoYThread(xCitDistTransDxyzF32 parent, int mx, int my, int mz, double dy, float[] sdtX, float[] sdtY, boolean[] done)
    {
	this.parent = parent;
	this.mx = mx; this.my = my; this.mz = mz;
	this.dy = dy; this.sdtX = sdtX;
	this.sdtXY = sdtY; this.done = done;
	xy = mx*my;
    }

    public void run()
    {
	// Each thread owns its own stack arrays, since they are rewritten for every column.
	int[]  s = new int[my];		// stack of positions of the minimizing distance functions
	float[] t = new float[my];         // start of the interval of each stack entry
	for (boolean finished = false; !finished; )
	{
	    int z; 
	    for (z = 0; z < done.length && done[z]; z++);
	    if (z >= done.length)
		finished = true;
	    else
		done[z] = true;
	    if (!finished)
	    {
		for(int x=0, y=0, q=0; x<mx; ++x, q=y=0)
		{
		    s[0] = 0; 
		    t[0] = 0;
		    for (y=1; y<my; y++)
		    {
			// pop from stack if new position is smaller
			for(; q>=0 && ff(t[q],s[q]*(float)dy, sdtX[x+s[q]*mx +z*xy]) > ff(t[q],y*(float)dy, sdtX[x+y*mx +z*xy]); q--);
			
			// write if are already at bottom of the stack
			if (q < 0)
			{
			    q = 0;
			    s[0] = y;
			}
			else
			{
			    // push position y on stack
			    float w = (float)dy + sep(s[q]*(float)dy, y*(float)dy, sdtX[x+s[q]*mx +z*xy], sdtX[x+y*mx +z*xy]);
			    if(w < dy*my)
			    {
				q++;		// increase q for new interval;
				s[q] = y;
				t[q] = w;
			    }
			}
		    }
		    for(y=my-1; y>=0; --y)
		    {
			sdtXY[x+y*mx +z*xy] = Math.min(sdtX[x+y*mx +z*xy], ff((float)y*(float)dy, s[q]*(float)dy, sdtX[x+s[q]*mx +z*xy]));
			if(y <= t[q]/dy) q--;
		    }
		}
	    }
	}
    }
    private xCitDistTransDxyzF32 parent = null;
    
    /*
     * P a r a m e t e r s
     */
    private int    mx, my, mz;
    private double dy;
    private float[] sdtX;
    private final float INFTY = Float.POSITIVE_INFINITY;
    private int    xy;
    private float[] sdtXY; 
    private boolean[] done;
}
private static class PhaseSaitoZThread extends Thread 
{
    public PhaseSaitoZThread(xCitDistTransDxyzF32 parent, int mx, int my, int mz, double dz, float[] sdtY, float[] sdtZ, boolean[] done)

    {
	this.parent = parent;
	this.mx = mx; this.my = my; this.mz = mz;
	this.dz = dz;
	this.sdtXY = sdtY; this.sdtXYZ = sdtZ; this.done = done;
	xy = mx*my;
    }

    public void run()
    {
	int[]  s = new int[mz];		// stack of positions of the minimizing distance functions
	float[] t = new float[mz];         // start of the interval of each stack entry
	for (boolean finished = false; !finished; )
	{
	    int y; 
	    for (y = 0; y < done.length && done[y]; y++);
	    if (y >= done.length)
		finished = true;
	    else
		done[y] = true;
	    if (!finished)
	    {
		for(int x=0, z=0, q=0; x<mx; ++x, q=z=0)
		{
		    s[0] = 0; 
		    t[0] = 0;
		    for (z=1; z<mz; z++)
		    {
			// pop from stack if new position is smaller
			for(; q>=0 && ff(t[q],s[q]*(float)dz, sdtXY[x+y*mx +s[q]*xy]) > ff(t[q],z*(float)dz, sdtXY[x+y*mx +z*xy]); q--);
			
			// write if are already at bottom of the stack
			if (q < 0)
			{
			    q = 0;
			    s[0] = z;
			}
			else
			{
			    // push position z on stack
			    float w = (float)dz + sep(s[q]*(float)dz, z*(float)dz, sdtXY[x+y*mx +s[q]*xy], sdtXY[x+y*mx +z*xy]);
			    if(w < dz*mz)
			    {
				q++;		// increase q for new interval;
				s[q] = z;
				t[q] = w;
			    }
			}
		    }
		    for(z=mz-1; z>=0; --z)
		    {
			sdtXYZ[x+y*mx +z*xy] = Math.min(sdtXY[x+y*mx +z*xy], ff((float)z*(float)dz, s[q]*(float)dz, sdtXY[x+y*mx +s[q]*xy]));
			if(z <= t[q]/dz) q--;
		    }
		}
	    }
	}
    }
    private xCitDistTransDxyzF32 parent = null;

    /*
     * P a r a m e t e r s
     */
    private int    mx, my, mz;
    private double dz;
    private float[]  sdtXY;
    private final float INFTY = Float.POSITIVE_INFINITY;
    private int    xy;
    private float[]  sdtXYZ; 
    private boolean[] done;
}
/**
    Write a 3D distance map out as RGB images: calculate RGB values from the distance image.
    <p>
*/
public static void dist2RGBimag(String dest, String ID, int mx, int my, int mz, float[] dist)
{
    int[] rgb = new int[dist.length];
    int[][] RGB = new int[1024][3];
    // Four ramps of 256 entries each give 1024 colours from blue via cyan, green and yellow to
    // red; the exponent 0.7 brightens the lower part of each ramp.
    for (int i = 0; i < 256; i++)
    {
	// blue to cyan
	RGB[0*256+i][0] = 0; RGB[0*256+i][1] = (int)(255.*Math.pow((float)i/256., 0.7)); RGB[0*256+i][2] = 255;
	// cyan to green
	RGB[1*256+i][0] = 0; RGB[1*256+i][1] = 255; RGB[1*256+i][2] = (int)(255.*Math.pow(1.-(float)i/256., 0.7));
	// green to yellow
	RGB[2*256+i][0] = (int)(255.*Math.pow((float)i/256., 0.7)); RGB[2*256+i][1] = 255; RGB[2*256+i][2] = 0;
	// yellow to red
	RGB[3*256+i][0] = 255; RGB[3*256+i][1] = (int)(255.*Math.pow(1.-(float)i/256., 0.7)); RGB[3*256+i][2] = 0;
    }
    // dmax is the largest distance; index scales distances into 0..1023 of the colour table, e.g.
    // dist = dmax/2 gives index 512, the start of the green to yellow range.
    float dmax = dist[0]; 
    for (int i = 0; i < dist.length; i++) dmax = Math.max(dmax, dist[i]);
    for (int i = 0; i < dist.length; i++) 
    {
	// If dmax is 0 or INFTY the index is not in range, so only voxels with positive distance read
	// the table.
	int index = (int)Math.round(1023.*dist[i]/dmax);
	if (dist[i] > 0)
	{
	    rgb[i] = new Color(RGB[index][0], RGB[index][1], RGB[index][2]).getRGB();
	}
	else
	{
	    rgb[i] = new Color(0, 0, 0).getRGB();
	}
    }
    xImageVolIO.writeVolRGB(dest, ID, rgb, new int[]{mx, my, mz}, null);
}

}
