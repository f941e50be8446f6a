package xjava.region;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.file.xProps;
import xjava.utilities.xArgs;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xTimer;

/*

This class filters a 3D mask with a cylindric matching filter and divides it into its
fibre like regions.  Each region is one int array of voxel indices; the background is
not part of any region.

 */

public class xnFibrRegGrow3D
{
  private static final int DEBUG = 0;

  private boolean doLog = true;

  private int maxThreads = 1;
  // dimensions of the matrix
  private int mx, my, mz;
  private int neighbours;

  // region growing itself
  private int wx, wy, wz;   // walker coordinates
  private int wxyz, wpos;   // walker position
  private int sx[], sy[], sz[], sxyz[]; // neighours distances to walker
  private Vector stack;

  // neighbours and filters
  private double len, wid;
  private int [][] neigh;
  private int [][][] filts;        // all filters for all angles [angles][filters][coordinates]
  private double [][] phis;     // all angles [angles][polar<phi,the>]
  private String filterTabFilnam = null;

  // fileds for multithreading only
  private Vector gvfilts;
  private Vector gafilts;

  public static void main (String [] argv)
  {
    /* ----------------------------- parse command line ---------------------------------*/
    String inPath  = null, outPath = null, preamble = "x";
    boolean relative = false;
    int length = 32, width = 1;
    String filterTabFilnam = null;
    boolean color = false;
    int numProc = Runtime.getRuntime().availableProcessors();
    boolean display = false, verbose = false;

    if (argv.length == 0)
      argv = new String []{"-u"};

    Object [] args = xArgs.getArgs
      (
       argv, "xjava.region.xnFibrRegGrow3D",
       "This program provides filtering and labeling of 3D masks.  The " +
       "original volume mask is filtered with a cylindric matching filter " +
       "and independent regions are tracked.  The result is a label " +
       "image volume keeping all fibre like objects only.",

    new xArgs()
      .put("-i  <inputPath>",      's', "Path to input volume.  (Default: '"+inPath+"')")
      .put("-o  <outPath>",        's', "Path for output image.  (Default: '"+outPath+"')")
      .put("-p  <preamble>",       's', "Preamble for the output image name.  (Default: '"+preamble+"')")
      .put("-r",                   'b', "Assume path to be relative to the input path.  (Default: "+relative+")")
      .put("-l  <length>",         'i', "Filter length.  (Default: '"+length+"')")
      .put("-w  <length>",         'i', "Filter width.  (Default: '"+width+"')")
      .put("-f  <filterTabFilnam>",'s', "File name for the storage / reading of the filter table.  (Default: '"+filterTabFilnam+"')")
      .put("-c",                   'b', "Make color labels (instead of gray level labels)?  (Default: '"+color+"')")
      .put("-z   <num>",           'i', "Number of parallel processes used.  (Default: '"+numProc+"')")
      .put("-d",                   'b', "Display images?  (Default: '"+display+"')")
      .put("-v",                   'b', "Verbose?  (Default: '"+verbose+"')"));

    int argIdx = 0;
    if (args[argIdx++] != null)
      inPath  = (String) args[argIdx-1];
    if (inPath != null)
      inPath = inPath.replace('\\','/');
    if (args[argIdx++] != null)
      outPath = (String) args[argIdx-1];
    if (outPath != null)
      outPath = outPath.replace('\\','/');
    if (args[argIdx++] != null)
      preamble = (String) args[argIdx-1];
    // Flags toggle their default, so giving one sets it to true.
    if (args[argIdx++] != null)
      relative = ! relative;

    if (args[argIdx++] != null)
      length = ((Integer) args[argIdx-1]).intValue();
    if (args[argIdx++] != null)
      width = ((Integer) args[argIdx-1]).intValue();
    if (args[argIdx++] != null)
      filterTabFilnam = (String) args[argIdx-1];

    if (args[argIdx++] != null)
      color = ! color;

    if (args[argIdx++] != null)
      numProc = ((Integer) args[argIdx-1]).intValue();
    // At least one thread is always used.
    if (numProc < 1)
      numProc = 1;

    if (args[argIdx++] != null)
      display = ! display;
    if (args[argIdx++] != null)
      verbose = ! verbose;

    /*----------------------------------------------------------------------------------*/
    long startTime  = -System.currentTimeMillis();
    if (verbose)
    {
      String callLine = "java xjava.region.xnFibrRegGrow3D";
      for (int i = 0; i < argv.length; i++)
	callLine += " "+argv[i];
      System.out.println ("Call: "+callLine);
      System.out.println ("No. threads: "+numProc);
      System.out.println ("Started at "+Calendar.getInstance().getTime());
    }
    /*-------------------------------- read files --------------------------------------*/
    if (verbose)
      System.out.println ("input volume: "+inPath);
    if ((outPath == null) && relative)
      outPath = inPath;

    Object [] volParts = xImageVolIO.readVol(inPath,'i',false);
    int mx = ((Integer)volParts[0]).intValue();
    int my = ((Integer)volParts[1]).intValue();
    int mz = ((Integer)volParts[2]).intValue();
    int [] volume = (int [])volParts[3];
    int depth, sample; // can be byte (256colors), short (64000colors), int 16M colors...
    // The index of depth and sample depends on how many parts readVol returned.
    if (volParts.length > 9)
    {
      depth  = ((Integer)volParts[10]).intValue();
      sample = ((Integer)volParts[11]).intValue();
    }
    else
    {
      depth  = ((Integer)volParts[7]).intValue();
      sample = ((Integer)volParts[8]).intValue();
    }

    /*--------------------------------- do work ----------------------------------------*/
    int background = 0;
    // For three-sample (RGB) volumes, opaque black counts as background.
    if (sample == 3)
    {
      background = 0xff000000;
      if (verbose) System.out.println ("color image volume mx: "+mx+
				       ", my: "+my+", mz: "+mz);
    }
    else
    {
      if (verbose) System.out.println ("gray level image volume mx: "+mx+
				       ", my: "+my+", mz: "+mz);
    }

    /*---------------------- binarize volume ------------------------------*/
    for (int k = 0; k < volume.length; k++)
      if (volume[k] != background)
	volume[k] = 1;
      else
	volume[k] = 0;

    if (display)
      xDisplay.dispLabelVol(mx,my,mz, volume, 1024, 1024, 2, "original volume",false);

    /*-----------------------------------------------------------------------*/
    boolean [] mask = new boolean [mx*my*mz];
    for (int k = 0; k < volume.length; k++)
      if (volume[k] != 0)
	mask[k] = true;
    volume = null;
    System.gc();

    if (verbose)
      System.out.println ("grow all fibres, len: "+length+", wid: "+width);
    int [][] labels = fibreLbl(mx, my, mz, mask, length, width, filterTabFilnam, numProc, verbose);
    mask = null;
    System.gc();

    /*-----------------------------------------------------------------------*/
    int [] labelVol = new int [mx*my*mz];
    for (int k = 0; k < labels.length; k++)
      for (int j = 0; j < labels[k].length; j++)
	labelVol[labels[k][j]] = k+1;

    if (verbose)
      System.out.println ("total processing time: "+xTimer.calcDHMS(startTime+System.currentTimeMillis()));

    if (verbose) System.out.println ("Number of labels: "+labels.length);

    /*-------------------------------- write files -------------------------------------*/
    if (outPath != null)
    {
      // Creates the output directory only when the path does not exist yet.
      if (! (new File(outPath).exists()) && ! (new File(outPath).isDirectory()))
	xFile.mkdir(outPath);

      if (verbose) System.out.println ("write image volume to "+outPath);
      if (color)
      {
	if (verbose) System.out.println ("colorize labels...");
	int [] rgb = xRandomRGB.colorizeLabels
	  (labelVol,labels.length+1, 0L, verbose, 0.0, 0.0);
	if (verbose) System.out.println ("write volume to RGB tiffs...");
	xImageVolIO.writeVolRGB
	  (outPath, preamble, rgb, new int [] {mx,my,mz}, null);
      }
      else
      {
	if (verbose) System.out.println ("write volume to tiffs...");
	xImageVolIO.writeVol
	  (outPath, preamble, false, labels.length > 255, labelVol, new int [] {mx,my,mz}, null);
      }
    }

    labels   = null;   
    if (display)
      xDisplay.dispLabelVol
	(mx, my, mz, labelVol, 1024, 1024, 2, "new volume", true);
    labelVol = null;
    
    /*----------------------------------------------------------------------------------*/
    if (verbose) System.out.println ("Finished at "+Calendar.getInstance().getTime());
    if (verbose) System.out.println ("total processing time: "+xTimer.calcDHMS(startTime+System.currentTimeMillis()));
    
  }

  /*************************** constructor and methods ************************************/

  public xnFibrRegGrow3D(int mx, int my, int mz, int neighbours,
		  double len, double wid,
		  String filterTabFilnam,
		  int maxThreads, boolean doLog)
  {
    this.mx = mx;
    this.my = my;
    this.mz = mz;
    this.neighbours = neighbours;
    this.len = len;
    this.wid = wid;
    this.filterTabFilnam = filterTabFilnam;
    this.maxThreads = maxThreads;
    this.doLog = doLog;
  }

  public xnFibrRegGrow3D(int mx, int my, int mz, int neighbours,
			 double len, double wid,
			 String filterTabFilnam,
			 int maxThreads, boolean doLog,
			 int [][][] filts)
  {
    this.mx = mx;
    this.my = my;
    this.mz = mz;
    this.neighbours = neighbours;
    this.len = len;
    this.wid = wid;
    this.filterTabFilnam = filterTabFilnam;
    this.maxThreads = maxThreads;
    this.filts = filts;
  }

  /*
    Provides all regions in a binary mask.  No seed
    region required.

    @param mx x-dim.
    @param my y-dim.
    @param mz z-dim.
    @param mask all pixels having true are included in a region.
    @return arrays of region pixels.
  */
  public static int [][] fibreLbl
    (int mx, int my, int mz,
     boolean [] mask,
     double len, double wid,
     String filterTabFilnam,
     int maxThreads,
     boolean verbose)
  {
    Vector regions = new Vector();
    // A copy, so the caller's mask stays unchanged while voxels are marked as claimed.
    boolean [] remaining = mask.clone();

    if (verbose) System.out.println ("create instance of xnFibrRegGrow3D");
    xnFibrRegGrow3D grower =
      new xnFibrRegGrow3D(mx, my, mz, 6,   // growing in six connectivity mode
		   len, wid,
		   filterTabFilnam,
		   maxThreads, verbose);

    if (verbose) System.out.println ("filter table...");
    if (filterTabFilnam == null)
    {
      if (verbose) System.out.println ("...create");
      grower.createFilterTab();
    }
    else
    {
      grower.filterTabFilnam = filterTabFilnam;

      boolean isOK = false;
      if ((new File(filterTabFilnam)).exists() &&
	  (new File(filterTabFilnam)).isFile())
      {
	if (verbose) System.out.println ("...read from "+grower.filterTabFilnam);
	Object [] tab = readFilterTab(filterTabFilnam);
	// A cached table is reused only when len and wid match exactly. Otherwise it is rebuilt and
	// the file is overwritten.
	if (grower.len == ((double []) tab[0])[0] &&
	    grower.wid == ((double []) tab[0])[1])
	{
	  grower.filts = (int [][][]) tab[1];
	  grower.phis  = (double [][]) tab[2];
	  grower.neigh = (int [][]) tab[3];
	  isOK = true;
	}
      }

      if (! isOK)
      {
	if (verbose) System.out.println ("...table does not exist, create...");
	grower.createFilterTab();
	if (verbose) System.out.println ("...write to "+grower.filterTabFilnam);
	writeFilterTab(grower.filterTabFilnam,
		       new double [] {grower.len, grower.wid},
		       grower.filts, grower.phis, grower.neigh);
      }
      else
	System.out.println ("...table ok");
    }

    if (verbose) System.out.println ("create neighbours");
    // Must run after the filter table exists and before growing. reggro3D reads sx, sy, sz and
    // sxyz.
    grower.createNeighbours(grower.neighbours);

    if (verbose) System.out.println ("start region growing");
    for (int k = 0; k < remaining.length; k++)
      if (remaining[k])
      {
	int [] region = grower.reggro3D(k, mask, remaining);
	if (region != null && region.length > 0)
	{
	  regions.add(region);
	  for (int j = 0; j < region.length; j++)
	    remaining[region[j]] = false;
	  if (verbose) System.out.println ("object No."+regions.size()+" with size "+region.length);
	}
      }

    /* convert to array */
    int [][] result = new int [regions.size()][];
    for (int k = 0; k < regions.size(); k++)
      result[k] = (int[]) regions.get(k);

    return result;
  }

  /*
    Grows a fibre region from one seed pixel.

    @param mx x-dim.
    @param my y-dim.
    @param mz z-dim.
    @param seed one seed pixel.
    @param neighbours 1, 6, 18 or 26
    @param mask all pixels having true are included in a region.
    @return arrays of region pixels.
  */
  public static int [] reggro3D
    (int mx, int my, int mz, 
     int seed,
     int neighbours,
     double len, double wid,
     String filterTabFilnam,
     boolean [] mask,
     int maxThreads,
     boolean verbose)
  {
    if (verbose) System.out.println ("create instance of xnFibrRegGrow3D");
    xnFibrRegGrow3D grower =
      new xnFibrRegGrow3D(mx, my, mz, neighbours,
		   len, wid,
		   filterTabFilnam,
		   maxThreads, verbose);

    if (verbose) System.out.println ("create filter table");
    if (filterTabFilnam == null)
    {
      if (verbose) System.out.println ("...create");
      grower.createFilterTab();
    }
    else
    {
      grower.filterTabFilnam = filterTabFilnam;

      boolean isOK = false;
      if ((new File(filterTabFilnam)).exists() &&
	  (new File(filterTabFilnam)).isFile())
      {
	if (verbose) System.out.println ("...read from "+grower.filterTabFilnam);
	Object [] tab = readFilterTab(filterTabFilnam);
	if (grower.len == ((double []) tab[0])[0] &&
	    grower.wid == ((double []) tab[0])[1])
	{
	  grower.filts = (int [][][]) tab[1];
	  grower.phis  = (double [][]) tab[2];
	  grower.neigh = (int [][]) tab[3];
	  isOK = true;
	}
      }

      if (! isOK)
      {
	if (verbose) System.out.println ("...table does not exist, create...");
	grower.createFilterTab();
	if (verbose) System.out.println ("...write to "+grower.filterTabFilnam);
	writeFilterTab(grower.filterTabFilnam,
		       new double [] {grower.len, grower.wid},
		       grower.filts, grower.phis, grower.neigh);
      }
      else
	System.out.println ("...table ok");
    }

    if (verbose) System.out.println ("create neighbours");
    grower.createNeighbours(neighbours);

    if (verbose) System.out.println ("start region growing");
    return grower.reggro3D(seed,mask,null);
  }

  /**
   * Grows one fibre from a seed. A voxel joins the fibre when some filter near the current voxel's
   * matching filter fits inside the mask. The result holds the voxels covered by the matching
   * filters, not the seed voxels themselves. It returns null if no filter fits at the seed.
   */
  public int [] reggro3D (int seed, boolean [] mask, boolean [] grow)
  {
    /*--------------------- init ---------------------------------------*/
    int filt = 0;
    // Finds the first filter in table order that fits at the seed, with no angular neighbourhood
    // search (neighs = 0).
    while (filt < filts.length && 0 > check(mask, seed, filt, 0))
      filt++;
    if (! (filt < filts.length))
      return null;
    // When grow is given, every filter voxel that is in bounds must still be unclaimed. A seed
    // whose filter touches an already taken voxel is rejected, so regions found later do not
    // overlap earlier ones.
    if (grow != null) // only one nb must not be tested
    {
      int x = seed % mx;
      int y = seed / mx % my;
      int z = seed / (mx*my);
      int neigh = 1;
      for (int k = 0; neigh != 0 && k < filts[filt].length; k++)
      {
	int px = x+filts[filt][k][0];
	int py = y+filts[filt][k][1];
	int pz = z+filts[filt][k][2];
	int ppos = px+py*mx+pz*mx*my;
	if (0 <= px && px < mx &&
	    0 <= py && py < my &&
	    0 <= pz && pz < mz &&
	    ! grow[ppos])
	  neigh = 0;
      }
      if (neigh == 0)
	return null;
    }

    // The stack is used first-in first-out, since stackPop takes index 0, so the growth is
    // breadth-first.
    stack = new Vector();
    boolean [] done = new boolean[mx*my*mz];
    int [] flt = new int[mx*my*mz];
    Vector reg = new Vector();
    Vector fil = new Vector();
    flt[seed] = filt;
    reg.add(new Integer(seed));
    fil.add(new Integer(filt));
    done[seed] = true;
    stackPush(seed);
    
    /*--------------------- search -------------------------------------*/
    while (stack.size() > 0)
    {
      nhSetWalkerLocation(stackPop());
      int nb;
      while ((nb = nhGetNextInboundsNeighbor()) != Integer.MIN_VALUE)
      {
	if (! done[nb])
	{
	  // A neighbour is tested against filters within 4 angular steps of the filter matched at the
	  // voxel it was reached from. This lets the direction drift slowly along a bent fibre.
	  filt = check(mask,nb,flt[wxyz],4);
	  if (0 <= filt)
	  {
	    flt[nb] = filt;
	    stackPush(nb);
	    reg.add(new Integer(nb));
	    fil.add(new Integer(filt));
	    done[nb] = true;
	  }
	}
      }
    }

    /*--------------------- add neighbours -----------------------------*/
    Vector add = new Vector();
    // done is reset here so it can mark voxels already emitted. Each covered voxel appears once,
    // even when the filters of many region voxels overlap.
    done = new boolean[mx*my*mz];
    for (int k = 0; k < reg.size(); k++)
    {
      // invert pos from index
      int ndx = ((Integer) reg.get(k)).intValue();
      int idx = ((Integer) fil.get(k)).intValue();
      int x = ndx % mx;
      int y = ndx / mx % my;
      int z = ndx / (mx*my);

      for (int j = 0; j < filts[idx].length; j++)
      {
	int px = x+filts[idx][j][0];
	int py = y+filts[idx][j][1];
	int pz = z+filts[idx][j][2];
	int ppos = px+py*mx+pz*mx*my;
	if (0 <= px && px < mx &&
	    0 <= py && py < my &&
	    0 <= pz && pz < mz &&
	    ! done[ppos])
	{
	  add.add(new Integer(ppos));
	  done[ppos] = true;
	}
      }
    }

    /*--------------------- convert to int array -----------------------*/
    int [] regs = new int[add.size()];
    for (int k = 0; k < add.size(); k++)
      regs[k] = ((Integer) add.get(k)).intValue();

    return regs;
  }

  /**************************************** private methods ******************************************/

  private int check(boolean [] mask, int pos, int filt, int neighs)
  {
    int x = pos % mx;
    int y = pos / mx % my;
    int z = pos / (mx*my);

    // queue
    Vector qfi = new Vector();       // filter No.
    qfi.add(new int [] {filt,0,0});
    // Each cell is a grid offset (px, py) from the start filter. A cell is visited at most once,
    // even if two paths lead to it.
    boolean [] done = new boolean[(2*neighs+1)*(2*neighs+1)];
    done[neighs+neighs*(2*neighs+1)] = true;

    int [] fpq = null;
    boolean check = false;
    int [][] neighbourhood
      = new int [][]{{-1,0},{1,0},{0,-1},{0,1}};

    while (! check && qfi.size() > 0)
    {
      int [] fq = (int []) qfi.remove(0);
      fpq = fq;
      check = check(mask,x,y,z,fq[0]);

      // add filters at neigh no.
      if (! check)
	for (int k = 0; k < 4; k++)
	{
	  int px = fq[1]+neighbourhood[k][0];
	  int py = fq[2]+neighbourhood[k][1];
	  int pp = px+neighs+(py+neighs)*(2*neighs+1);
	  if (-neighs <= px && px <= neighs &&
	      -neighs <= py && py <= neighs &&
	      ! done[pp])
	  {
	    // Moves k = 0 and 1 step to the previous and next phi within the same theta. Moves k = 2
	    // and 3 step to the adjacent theta ring, in the same order as the columns of neigh.
	    qfi.add(new int [] {neigh[fq[0]][k],px,py});
	    done[pp] = true;
	  }
	}
    }

    if (check)
      return fpq[0];
    else
      return -1;
  }

  /**
   * A filter fits when every one of its voxels that lies inside the volume is set in the mask.
   * Voxels outside the volume are ignored, so filters near the border fit more easily.
   */
  private boolean check(boolean [] mask, int x, int y, int z, int filt)
  {
    boolean check = true;
    for (int k = 0; check && k < filts[filt].length; k++)
    {
      int px = x+filts[filt][k][0];
      int py = y+filts[filt][k][1];
      int pz = z+filts[filt][k][2];
      if (0 <= px && px < mx &&
	  0 <= py && py < my &&
	  0 <= pz && pz < mz &&
	  ! mask[px+py*mx+pz*mx*my])
	check = false;
    }

    return check;
  }

  private int checkOLD(boolean [] mask, int pos, int filt, int range)
  {
    int x = pos % mx;
    int y = pos / mx % my;
    int z = pos / (mx*my);

    boolean check = false;
    int filtMatch = -1;
    for (int f = filt-range;
	 ! check && f <= filt+range;
	 f++)
    {
      filtMatch = (f+filts.length) % filts.length;
      check = true;
      for (int k = 0; check && k < filts[filtMatch].length; k++)
      {
	int px = x+filts[filtMatch][k][0];
	int py = y+filts[filtMatch][k][1];
	int pz = z+filts[filtMatch][k][2];
	if (0 <= px && px < mx &&
	    0 <= py && py < my &&
	    0 <= pz && pz < mz &&
	    ! mask[px+py*mx+pz*mx*my])
	  check = false;
      }
    }

    if (check)
      return filtMatch;
    else
      return -1;
  }

  /************************* stack functions *********************************/

  private void stackPush(int xyz)
  {
    stack.add(new Integer(xyz));
  }

  /**
   * Removes the element at the head, which gives queue order. Each call costs O(n) on a Vector.
   */
  private int stackPop()
  {
    int i = ((Integer) stack.get(0)).intValue();
    stack.remove(0);
    return i;
  }


  /************************* helper functions *********************************/

  private void nhSetWalkerLocation(int xyz)
  {
    wx = xyz%mx;
    wy = (xyz/mx)%my;
    wz = xyz/(mx*my);

    wxyz = xyz;
    wpos = 0;
  }

  /**
   * Returns the next in-bounds neighbour of the walker, or Integer.MIN_VALUE when none are left.
   * The bounds are checked on the coordinates, not on the flat index, so a step never wraps across
   * a row or slice edge.
   */
  private int nhGetNextInboundsNeighbor()
  {
    boolean inbounds = false;
    int nx = 0, ny = 0, nz = 0, nxyz = 0;

    while (!inbounds && wpos<sx.length)
    {
      nx = wx+sx[wpos];
      ny = wy+sy[wpos];
      nz = wz+sz[wpos];
      nxyz = wxyz+sxyz[wpos++];
      inbounds = 0<=nx && nx<mx && 0<=ny && ny<my &&
	         0<=nz && nz<mz;
      // no need to check for nxyz overflow, since 0<=nxyz<mx*my*mz
    }

    return inbounds? nxyz: Integer.MIN_VALUE;
  }

  /**
   * Builds the offset tables for the walker. With n = 1 the arrays keep a single zero offset and
   * the loop is skipped. Growing then only revisits the walker itself, so a region is just the
   * seed.
   */
  private void createNeighbours(int n)
  {
    // 1, 6 ,18 or 26 connectivity
    if (n != 1 && n != 6 && n != 18 && n != 26)
      throw new IllegalArgumentException
	("Wrong value for 'neighbours' = "+n);

    sx = new int[n];
    sy = new int[n];
    sz = new int[n];
    sxyz = new int[n];

    // 1 connectivity is skipped
    if (n == 1)
      return;

    int pos = 0;
    for (int k = -1; k <= 1; k++)
      for (int j = -1; j <= 1; j++)
	for (int i = -1; i <= 1; i++)
	{
	  int nm = Math.abs(i)+Math.abs(j)+Math.abs(k);
	  // Offsets are kept by Manhattan norm: 6 with norm 1, another 12 with norm 2, and another 8
	  // with norm 3. The tests n >= 12 and n >= 26 accept 18 and 26 correctly.
	  if (nm == 1 || // 6-conn.
	      (nm == 2 && n >= 12) || // 18-conn.
	      (nm == 3 && n >= 26))  // 26-conn.
	  {
	    sx[pos] = i;
	    sy[pos] = j;
	    sz[pos] = k;
	    pos++;
	  }
	}

    // create index distances in advance
    for (int k = 0; k < sxyz.length; k++)
      sxyz[k] = sx[k]+sy[k]*mx+sz[k]*mx*my;
  }

  /**
   * The table file holds len and wid so that a cached table is reused only for the same filter
   * size.
   */
  private static Object [] readFilterTab(String tabFilnam)
  {
    xProps prop = new xProps(tabFilnam);
    double len = prop.getDouProp("filterTabLen");
    double wid = prop.getDouProp("filterTabWid");
    int [][][] filts = prop.getIntArr3Prop("filterTabFilts");
    double [][] phis = prop.getDouArr2Prop("filterTabPhis");
    int [][] neigh = prop.getIntArr2Prop("filterTabNeigh");

    return new Object [] {new double[]{len,wid},filts,phis,neigh};
  }

  private static void writeFilterTab(String tabFilnam, double [] dat, int [][][] filts, double [][] phis, int [][] neigh)
  {
    xProps prop = new xProps(tabFilnam);
    prop.setDouProp("filterTabLen", dat[0]);
    prop.setDouProp("filterTabWid", dat[1]);
    prop.setIntProp("filterTabFilts",filts);
    prop.setDouProp("filterTabPhis",phis);
    prop.setIntProp("filterTabNeigh",neigh);

    prop.writePropFile();
  }

  private void createFilterTab()
  {
    if (maxThreads == 1)
    {
      Object [] tab = createFilterTabS(len,wid,doLog);
      filts = (int [][][]) tab[0];
      phis = (double [][]) tab[1];
      neigh = (int [][]) tab[2];
    }
    else
      createFilterTabM();
  }

  /**
   * Builds one cylinder filter per direction. The cylinder has half-length len along the rotated x
   * axis and radius wid, and is sampled on a cube of side 4*ceil(len)+1. For example, len = 32
   * gives ceil(32*pi) = 101 theta rings, and each ring gets ceil(pi*len*cos(theta)) phi steps.
   */
  private static Object [] createFilterTabS(double len, double wid, boolean doLog)
  {
    /*------------------ calc filter table -----------------------------*/
    if (doLog) System.out.println ("construct filter table");
    Vector vfilts = new Vector();                 // contains Vectors
    Vector afilts = new Vector();                 // contains angles as double arrays

    int anzthe = (int) Math.ceil(len*Math.PI);    // anzahl der Theta-Segmente
    int fr = (int) Math.ceil(len);                // radius des zu untersuchenden 
                                                  // Gebietes um den Mittelpunkt

    /* loop over theta segments */
    if (doLog) System.out.println ("anzthe: "+anzthe);
    for (int k = 0; k < anzthe; k++)
    {
      // Theta runs from -pi/2 up to, but not including, pi/2. At k = 0, cos(theta) is about 0, so
      // that ring may get one phi or none.
      double the = Math.PI*k/anzthe-Math.PI/2;    // berechne theta je Anzahl der 
                                                  // theta Segmente -90 D .. +90 D
      int anzphi = (int) Math.ceil(Math.PI*len*Math.cos(the)); // anzahl der phi-Segmente
      if (doLog) System.out.println ("anzphi: "+anzphi+" at theta = "+the);
      for (int j = 0; j < anzphi; j++)
      {
	Vector ffilts = new Vector();
	double phi = Math.PI*j/anzphi;            // berechne phi 0 .. 180 D
	afilts.add(new double [] {phi, the});     // speichere filterwinkel
	/* jetzt wird untersucht welche Punkte auf einer Bildebene orthogonal
	   zur phi- und theta-Richtung liegen und noch innerhalb eines
	   Radius r zum Mittelpunkt liegen. */
	for (int z = -2*fr; z <= 2*fr; z++)
	  for (int y = -2*fr; y <= 2*fr; y++)
	    for (int x = -2*fr; x <= 2*fr; x++)
	    {
	      /* rotiere x, y, z */
	      double sx =  x*Math.cos(phi)*Math.cos(the)-y*Math.sin(phi)-z*Math.cos(phi)*Math.sin(the);
	      double sy =  x*Math.sin(phi)*Math.cos(the)+y*Math.cos(phi)-z*Math.sin(phi)*Math.sin(the);
	      double sz =  x*Math.sin(the)              +z*Math.cos(the);
	      
	      if (-len <= sx && sx <= len &&
		  sy*sy+sz*sz <= wid*wid)
		ffilts.add(new int [] {x, y, z});
	    }
	// store filter at angle phi, the
	vfilts.add(ffilts);
      }
    }

    // sort angles
    if (doLog) System.out.println ("sort and convert vector to array");
    xnFibrRegGrow3D.xSort [] sort = new xnFibrRegGrow3D.xSort[afilts.size()];
    for (int k = 0; k < afilts.size(); k++)
    {
      double [] angle = (double []) afilts.get(k);
      sort[k] = new xnFibrRegGrow3D.xSort(k,angle[0], angle[1]);
    }
    // Sorts by theta, then phi, so each theta ring forms a contiguous run in the table. The
    // neighbour search below depends on this order.
    Arrays.sort(sort);
    // save filter to array and vector
    int [][][] filts = new int [sort.length][][];
    double [][] phis = new double [sort.length][];
    for (int k = 0; k < sort.length; k++)
    {
      Vector ffilts = (Vector) vfilts.get(sort[k].id);
      filts[k] = new int [ffilts.size()][];
      phis[k]  = (double []) afilts.get(sort[k].id);
      for (int j = 0; j < filts[k].length; j++)
      {
	int [] p = (int []) ffilts.get(j);
	filts[k][j] = p;
      }
    }

    // identify 4 direct neighbours, same theta other one next phi
    if (doLog) System.out.println ("identify direct neighbours");
    // For each filter, neigh[k] holds the previous phi, the next phi, the closest phi on the lower
    // theta ring, and the closest phi on the upper theta ring. Phi wraps around within a ring.
    int [][] neigh = new int [phis.length][4];
    // Filter 0 is handled by hand. pos ends at the last index of the ring that holds entry 1. This
    // assumes the table has at least three entries.
    int pos = 2;
    while (phis[pos][1] == phis[1][1])
      pos++;
    pos--;
    neigh[0][0] = 1;
    neigh[0][1] = pos/2+1;
    neigh[0][2] = phis.length-pos;
    neigh[0][3] = phis.length-(pos+1)/2;
    for (int k = 1; k < phis.length; k++)
    {
      // vorgaenger
      if (k > 0 && phis[k-1][1] == phis[k][1])         // same theta
	neigh[k][0] = k-1;
      else
      {
	int l = 1;
	while (k+l < phis.length
	       && phis[k+l][1] == phis[k][1])
	  l++;
	// At the start of a ring, the previous entry wraps to the last entry of the same ring. A ring
	// of one entry leaves the slot at 0.
	if (--l > 0)              // entry found
	  neigh[k][0] = k+l;
      }
      // nachfolger
      if (k+1 < phis.length && phis[k+1][1] == phis[k][1])
	neigh[k][1] = k+1;
      else
      {
	int l = 1;
	while (k-l >= 0
	       && phis[k-l][1] == phis[k][1])
	  l++;
	if (--l > 0)              // entry found
	  neigh[k][1] = k-l;
      }
      // same phi, next theta to the left
      // downwards entries
      int l = 1;
      while (k-l >= 0 && phis[k-l][1] == phis[k][1])
	l++;
      // m ends at the first entry of the lower ring. The loop picks the entry on that ring whose
      // phi is closest to this one.
      if (k-l >= 0)               // no entry found with same theta, just take closest
      {
	int m = l;
	while (k-m >= 0 && phis[k-m][1] == phis[k-l][1])
	  m++;
	m--;
	double mi = Double.MAX_VALUE; int mindex = -1;
	for (int j = l; j <= m; j++)
	{
	  if (Math.abs(phis[k][0]-phis[k-j][0]) < mi) {mi = Math.abs(phis[k][0]-phis[k-j][0]); mindex = k-j;}
	}
	neigh[k][2] = mindex;
      }
      // upwards entries
      l = 1;
      while (k+l < phis.length && phis[k+l][1] == phis[k][1])
	l++;
      if (k+l < phis.length)               // no entry found with same theta, just take closest
      {
	int m = l;
	while (k+m < phis.length && phis[k+m][1] == phis[k+l][1])
	  m++;
	m--;
	double mi = Double.MAX_VALUE; int mindex = -1;
	for (int j = l; j <= m; j++)
	{
	  if (Math.abs(phis[k][0]-phis[k+j][0]) < mi) {mi = Math.abs(phis[k][0]-phis[k+j][0]); mindex = k+j;}
	}
	neigh[k][3] = mindex;
      }
      else
	neigh[k][3] = 0;
    }

    return new Object [] {filts,phis,neigh};
  }

  /**
   * This is the threaded version of createFilterTabS. Threads append rings in any order, and the
   * sort below restores the table order. It depends on each angle and its filter being added as a
   * pair, which keeps their indices equal.
   */
  private void createFilterTabM()
  {
    /*------------------ calc filter table -----------------------------*/
    if (doLog) System.out.println ("construct filter table");
    gvfilts = new Vector();                 // contains Vectors
    gafilts = new Vector();                 // contains angles as double arrays

    int anzthe = (int) Math.ceil(len*Math.PI);    // anzahl der Theta-Segmente

    // There is one slot more than anzthe, so one extra ring at theta = pi/2 is also computed. The
    // resulting table can differ from the single-threaded one.
    boolean calculated [] = new boolean [anzthe+1]; // stores if a theta was already calculated

    /* creates [maxThreads] threads.  Each threads creates a theta arc, listed into the
       refrence vectors gvfilts (filter) and gafilts (theta+phi) async.  Vectors need
       to be synchronized therefore.*/
    LblFibres3dThread1 [] threads1 = new LblFibres3dThread1[maxThreads];
    for (int j = 0; j < maxThreads; j++)
    {
      threads1[j] = new LblFibres3dThread1(this,len,wid,calculated,doLog);
      threads1[j].start();
    }

    // await finishing
    try
    {
      for (int j = 0; j < maxThreads; j++)
	threads1[j].join();
    }
    catch (InterruptedException ie) {}
    /*------------------ /calc filter table -----------------------------*/

    // sort angles
    if (doLog) System.out.println ("sort and convert vector to array");
    xnFibrRegGrow3D.xSort [] sort = new xnFibrRegGrow3D.xSort[gafilts.size()];
    for (int k = 0; k < gafilts.size(); k++)
    {
      double [] angle = (double []) gafilts.get(k);
      sort[k] = new xnFibrRegGrow3D.xSort(k,angle[0], angle[1]);
    }
    Arrays.sort(sort);
    // save filter to array and vector
    filts = new int [sort.length][][];
    phis = new double [sort.length][];
    for (int k = 0; k < sort.length; k++)
    {
      Vector ffilts = (Vector) gvfilts.get(sort[k].id);
      filts[k] = new int [ffilts.size()][];
      phis[k]  = (double []) gafilts.get(sort[k].id);
      for (int j = 0; j < filts[k].length; j++)
      {
	int [] p = (int []) ffilts.get(j);
	filts[k][j] = p;
      }
    }

    // identify 4 direct neighbours, same theta other one next phi
    if (doLog) System.out.println ("identify direct neighbours");
    neigh = new int [phis.length][4];
    int pos = 2;
    while (phis[pos][1] == phis[1][1])
      pos++;
    pos--;
    neigh[0][0] = 1;
    neigh[0][1] = pos/2+1;
    neigh[0][2] = phis.length-pos;
    neigh[0][3] = phis.length-(pos+1)/2;
    for (int k = 1; k < phis.length; k++)
    {
      // vorgaenger
      if (k > 0 && phis[k-1][1] == phis[k][1])         // same theta
	neigh[k][0] = k-1;
      else
      {
	int l = 1;
	while (k+l < phis.length
	       && phis[k+l][1] == phis[k][1])
	  l++;
	if (--l > 0)              // entry found
	  neigh[k][0] = k+l;
      }
      // nachfolger
      if (k+1 < phis.length && phis[k+1][1] == phis[k][1])
	neigh[k][1] = k+1;
      else
      {
	int l = 1;
	while (k-l >= 0
	       && phis[k-l][1] == phis[k][1])
	  l++;
	if (--l > 0)              // entry found
	  neigh[k][1] = k-l;
      }
      // same phi, next theta to the left
      // downwards entries
      int l = 1;
      while (k-l >= 0 && phis[k-l][1] == phis[k][1])
	l++;
      if (k-l >= 0)               // no entry found with same theta, just take closest
      {
	int m = l;
	while (k-m >= 0 && phis[k-m][1] == phis[k-l][1])
	  m++;
	m--;
	double mi = Double.MAX_VALUE; int mindex = -1;
	for (int j = l; j <= m; j++)
	{
	  if (Math.abs(phis[k][0]-phis[k-j][0]) < mi) {mi = Math.abs(phis[k][0]-phis[k-j][0]); mindex = k-j;}
	}
	neigh[k][2] = mindex;
      }
      // upwards entries
      l = 1;
      while (k+l < phis.length && phis[k+l][1] == phis[k][1])
	l++;
      if (k+l < phis.length)               // no entry found with same theta, just take closest
      {
	int m = l;
	while (k+m < phis.length && phis[k+m][1] == phis[k+l][1])
	  m++;
	m--;
	double mi = Double.MAX_VALUE; int mindex = -1;
	for (int j = l; j <= m; j++)
	{
	  if (Math.abs(phis[k][0]-phis[k+j][0]) < mi) {mi = Math.abs(phis[k][0]-phis[k+j][0]); mindex = k+j;}
	}
	neigh[k][3] = mindex;
      }
      else
	neigh[k][3] = 0;
    }
  }

  /**
   * Orders filters by theta, then phi. Ties compare equal.
   */
  private static class xSort implements Comparable
  {
    public int id;
    public double phi, the;
    public xSort(int id, double phi, double the)
    {
      this.id = id; this.phi = phi; this.the = the;
    }
    public int compareTo(Object o)
    {
      xnFibrRegGrow3D.xSort fs2 = (xnFibrRegGrow3D.xSort) o;
      if (the > fs2.the) return 1;
      if (the < fs2.the) return -1;
      if (phi > fs2.phi) return 1;
      if (phi < fs2.phi) return -1;
      return 0;
    }
  }

  /**
   * These appends run under the outer lock in the threads, so an angle and its filter vectors stay
   * at matching indices.
   */
  public synchronized void addFiltsV(Vector v) { gvfilts.add(v); }
  public synchronized void addFiltsA(double phi, double the) { gafilts.add(new double [] {phi,the}); }

  private static class LblFibres3dThread1 extends Thread
  {
    private double len, wid;
    private boolean [] calculated;
    private boolean doLog;

    private final xnFibrRegGrow3D outer;

    public LblFibres3dThread1
      (xnFibrRegGrow3D outer,
       double len, double wid,
       boolean [] calculated,
       boolean doLog)
    {
      this.outer = outer;
      this.len  = len;
      this.wid  = wid;
      this.calculated = calculated;
      this.doLog = doLog;
    }
	    
    public void run()
    {
      /*------------------------------ each thread's work --------------------------------*/
      /* takes only a theta segment an returns only its filter, another thread takes the
	 next free one and so on */
      boolean allCalculated = false;
      while (! allCalculated)
      {
	/*------------------------ claim a theta segment and mark aktion as withdrawn ------------------*/
	int thetaSegment = 0;
	// Claims the first unclaimed ring under a lock, so no ring is computed twice.
	synchronized (calculated)
	{
	  while (thetaSegment < calculated.length &&
		 calculated[thetaSegment] == true)
	    thetaSegment++;
	  if (thetaSegment >= calculated.length)
	  {
	    allCalculated = true;
	    break;
	  }
	  calculated[thetaSegment] = true;  // this thread provides next free to calculate (other threads need to know)
	}
	int finished = 0;                 // finished counter
	for (int k = 0; k < calculated.length; k++)
	  if (calculated[k]) finished++;
	/*------------------------ calc this theta segment --------------------------------------------*/
	{
	  /* calc only one scan circle - xy-plane */

	  int k = thetaSegment;
	  int anzthe = (int) Math.ceil(len*Math.PI);    // anzahl der Theta-Segmente
	  int fr = (int) Math.ceil(len);                // radius des zu untersuchenden 
	  // Gebietes um den Mittelpunkt

	  int anzphi;
	  {
	    double the = Math.PI*k/anzthe-Math.PI/2;      // berechne theta je Anzahl der 
	    // theta Segmente -90 D .. +90 D
	    anzphi = (int) Math.ceil(Math.PI*len*Math.cos(the)); // anzahl der phi-Segmente
	    if (doLog) System.out.println ("anzphi: "+anzphi+" at theta = "+the+" of "+anzthe);
	    for (int j = 0; j < anzphi; j++)
	    {
	      Vector ffilts = new Vector();
	      double phi = Math.PI*j/anzphi;            // berechne phi 0 .. 180 D
	      /* jetzt wird untersucht welche Punkte auf einer Bildebene orthogonal
		 zur phi- und theta-Richtung liegen und noch innerhalb eines
		 Radius r zum Mittelpunkt liegen. */
	      for (int z = -2*fr; z <= 2*fr; z++)
		for (int y = -2*fr; y <= 2*fr; y++)
		  for (int x = -2*fr; x <= 2*fr; x++)
		  {
		    /* rotiere x, y, z */
		    double sx =  x*Math.cos(phi)*Math.cos(the)-y*Math.sin(phi)-z*Math.cos(phi)*Math.sin(the);
		    double sy =  x*Math.sin(phi)*Math.cos(the)+y*Math.cos(phi)-z*Math.sin(phi)*Math.sin(the);
		    double sz =  x*Math.sin(the)              +z*Math.cos(the);
		      
		    if (-len <= sx && sx <= len &&
			sy*sy+sz*sz <= wid*wid)
		      ffilts.add(new int [] {x, y, z});
		  }
	      // store filter at angle phi, the; angle and filter get the same index
	      synchronized (outer)
	      {
		outer.addFiltsA(phi, the);                 // speichere filterwinkel
		outer.addFiltsV(ffilts);
	      }
	    }
	  }
	}
	/*------------------------ /calc filter table -----------------------------*/
      }
      /*------------------------------ /each thread's work --------------------------------*/
    }
  }

  /**
   * Same work as LblFibres3dThread1.
   */
  private static class LblFibres3dThread2 extends Thread
  {
    private double len, wid;
    private boolean [] calculated;
    private boolean doLog;

    private final xnFibrRegGrow3D outer;

    public LblFibres3dThread2
      (xnFibrRegGrow3D outer,
       double len, double wid,
       boolean [] calculated,
       boolean doLog)
    {
      this.outer = outer;
      this.len  = len;
      this.wid  = wid;
      this.calculated = calculated;
      this.doLog = doLog;
    }
	    
    public void run()
    {
      /*------------------------------ each thread's work --------------------------------*/
      /* takes only a theta segment an returns only its filter, another thread takes the
	 next free one and so on */
      boolean allCalculated = false;
      while (! allCalculated)
      {
	/*------------------------ claim a theta segment and mark aktion as withdrawn ------------------*/
	int thetaSegment = 0;
	synchronized (calculated)
	{
	  while (thetaSegment < calculated.length &&
		 calculated[thetaSegment] == true)
	    thetaSegment++;
	  if (thetaSegment >= calculated.length)
	  {
	    allCalculated = true;
	    break;
	  }
	  calculated[thetaSegment] = true;  // this thread provides next free to calculate (other threads need to know)
	}
	int finished = 0;                 // finished counter
	for (int k = 0; k < calculated.length; k++)
	  if (calculated[k]) finished++;
	/*------------------------ calc this theta segment --------------------------------------------*/
	{
	  /* calc only one scan circle - xy-plane */

	  int k = thetaSegment;
	  int anzthe = (int) Math.ceil(len*Math.PI);    // anzahl der Theta-Segmente
	  int fr = (int) Math.ceil(len);                // radius des zu untersuchenden 
	  // Gebietes um den Mittelpunkt

	  int anzphi;
	  {
	    double the = Math.PI*k/anzthe-Math.PI/2;      // berechne theta je Anzahl der 
	    // theta Segmente -90 D .. +90 D
	    anzphi = (int) Math.ceil(Math.PI*len*Math.cos(the)); // anzahl der phi-Segmente
	    if (doLog) System.out.println ("anzphi: "+anzphi+" at theta = "+the+" of "+anzthe);
	    for (int j = 0; j < anzphi; j++)
	    {
	      Vector ffilts = new Vector();
	      double phi = Math.PI*j/anzphi;            // berechne phi 0 .. 180 D
	      /* jetzt wird untersucht welche Punkte auf einer Bildebene orthogonal
		 zur phi- und theta-Richtung liegen und noch innerhalb eines
		 Radius r zum Mittelpunkt liegen. */
	      for (int z = -2*fr; z <= 2*fr; z++)
		for (int y = -2*fr; y <= 2*fr; y++)
		  for (int x = -2*fr; x <= 2*fr; x++)
		  {
		    /* rotiere x, y, z */
		    double sx =  x*Math.cos(phi)*Math.cos(the)-y*Math.sin(phi)-z*Math.cos(phi)*Math.sin(the);
		    double sy =  x*Math.sin(phi)*Math.cos(the)+y*Math.cos(phi)-z*Math.sin(phi)*Math.sin(the);
		    double sz =  x*Math.sin(the)              +z*Math.cos(the);
		      
		    if (-len <= sx && sx <= len &&
			sy*sy+sz*sz <= wid*wid)
		      ffilts.add(new int [] {x, y, z});
		  }
	      // store filter at angle phi, the; angle and filter get the same index
	      synchronized (outer)
	      {
		outer.addFiltsA(phi, the);                 // speichere filterwinkel
		outer.addFiltsV(ffilts);
	      }
	    }
	  }
	}
	/*------------------------ /calc filter table -----------------------------*/
      }
      /*------------------------------ /each thread's work --------------------------------*/
    }
  }
}
