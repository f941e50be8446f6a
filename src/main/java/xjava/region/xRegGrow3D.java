/*
 * Reads an image volume, lets the user place seed points on a flattened 2D view of it, grows one
 * connected 3D region from each seed, numbers the regions 1, 2, 3 and so on in a label volume, and
 * optionally colours, writes and displays that volume. The rest of the class is a set of
 * flood-fill routines, plus a voxel-disconnecting helper. Each takes a seed and a test (a boolean
 * mask, an inclusive value range, or its complement) and returns the reached indices. Flat
 * variants address voxels as x + y*mx + z*mx*my; slice variants address them as img[z][x + y*mx].
 * Static variants build their neighbour stencil per call. Instance variants reuse the stencil and
 * visited flags set up by the constructor, so the constructor must run first with the dimensions
 * of the image.
 */
package xjava.region;

import java.awt.Color;
import java.io.File;
import java.util.Date;

import xjava.display.xDisplay;
import xjava.display.xImaEditor;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xRandomRGB;
import xjava.volimag.xVolImag;

public class xRegGrow3D
{
public static final boolean DEBUG = false;

/**
 * Visited flags for the flat instance methods, indexed like the flat image. These calls never
 * clear it: a later call on the same object skips every voxel an earlier call visited, including
 * its seed's neighbours, until initTested allocates a fresh array.
 */
private boolean[] tested;
/**
 * Visited flags for the slice-indexed instance methods, laid out [z][x + y*mx]. Each of those
 * calls replaces it with a new array, so those calls do not see each other's visits.
 */
private boolean[][] ttested;
/**
 * Volume width; together with my and mz it fixes the stencil offsets and the bounds tests, so
 * images passed to instance methods must have exactly these dimensions.
 */
private int mx;
private int my;
private int mz;
private int neighbours;
/**
 * Flat index offset of each stencil neighbour, x + y*mx + z*mx*my, built by createNeighbours for
 * the constructor's neighbour count.
 */
private int[] sxyz;
/**
 * Per-axis components of the same stencil. They are added to the decoded coordinates of the
 * current voxel to reject neighbours outside the volume, which the flat offset alone cannot
 * detect.
 */
private int[] sx;
private int[] sy;
private int[] sz;

// options
public boolean editPnts = true; // edit displayed starting points
/**
 * Seed points in the 2D view, laid out [2][n] with row 0 holding x and row 1 holding y. main reads
 * this field after getPoint rather than using getPoint's return value.
 */
public int [][] startxyz2 = null; // starting point coordinates (x, y)
public xImaEditor editor = null;



// main //
//======//

public static void main(String[] argv)
{
  // set default values
  String inPath = null;              // input path
  // When null, the temporary 2D view is written under inPath and no result volume is written.
  String outPath = null;             // output path
  String outPre = "x";               // output file preamble
  // Flat list of seed coordinates as read from -s, three integers per point.
  int [] startxyz = null;            // starting point coordinates (x, y, z)
  int [][] startxyz2 = null;         // starting point coordinates (x, y, z) (int[npoints][3])
  boolean singleValue = false;       // threshold range is just starting point value?
  // Passed on to createNeighbours, which throws IllegalArgumentException for any value other than
  // 6, 18 or 26.
  int neighbours = 6;                // number of neighbours for region growing (possible values: 6, 18, 26)
  boolean colorLabels = false;       // color labels (instead of gray level labels) ?
  boolean verbose = false;           // print out details
  boolean display = false;           // use display from xDisplay

  // check and parse argument list
  if (argv.length == 0) argv = new String[]{"-u"};
  // Values come back by position, one slot per put call, null when the option was absent. The
  // reads below therefore advance idx in exactly the order of the put calls, and inserting an
  // option means shifting every later read.
  Object [] o = xArgs.getArgs (argv, "xjava.file.xRegGrow3D",
     "This is a program for performing 3D region growing on \n"+
     "an image volume.\n",
     new xArgs()
     .put("-i  <inputPath>",
           's', "Input path for image volume.  (Default: "+inPath+")")
     .put("-o  <outputPath>",
           's', "Output path for image volume.  (Default: "+outPath+")")
     .put("-p  <preamble>",
           's', "Preamble for new image(s).  (Default: "+outPre+")")
     .put("-s  <sx sy sz ...>",
           'i', "Starting xyz points for region growing.  (Default: "+startxyz+")", 0)
     .put("-t",
           'b', "Threshold range is just the value at the starting point?  (Default: "+singleValue+")")
     .put("-b  <neighbours>", 'i', "Number of neighbours for region growing (possible values: 6, 18, 26).  (Default: "+neighbours+")")
     .put("-c",
           'b', "Make color labels (instead of gray level labels)?  (Default: '"+colorLabels+"')")
     .put("-v",
           'b', "Verbose?  (Default: "+verbose+")")
     .put("-d",
           'b', "Display images?  (Default: "+display+")")
     );


  // get all parameters
  // set parameters
  int idx = 0;
  // Backslashes become forward slashes so the path can be joined with "/" further down.
  if (o[idx++] != null) inPath = ((String)o[idx-1]).replace('\\', '/');
  // Without an input path there is nothing to process, so the program quits quietly.
  if (inPath == null) System.exit(0); // empty source name (incomplete argument list)
  if (o[idx++] != null) outPath = ((String)o[idx-1]).replace('\\', '/');
  // A prefix that begins with '-' is replaced by the empty prefix.
  if (o[idx++] != null) if ((outPre = (String)o[idx-1]).startsWith("-")) outPre = "";

  if (o[idx++] != null) startxyz = (int[])o[idx-1];
  if (startxyz != null) 
  {
    // Integer division drops a trailing incomplete triple: seven numbers give two points, and the
    // seventh is ignored.
    startxyz2 = new int [startxyz.length/3][3];
    for (int i=0; i<startxyz2.length; i++) 
    {
      startxyz2[i][0] = startxyz[3*i+0];
      startxyz2[i][1] = startxyz[3*i+1];
      startxyz2[i][2] = startxyz[3*i+2];
    }
  }

  // Flag options carry no value; their presence inverts the default, so -t makes singleValue true.
  if (o[idx++] != null) singleValue= !singleValue;
  if (o[idx++] != null) neighbours = (Integer)o[idx-1];
  if (o[idx++] != null) colorLabels = !colorLabels;
  if (o[idx++] != null) verbose = !verbose;
  if (o[idx++] != null) display = !display;


  //----------------------------
  // read image volume
  //----------------------------

  if (verbose) System.out.println("read image volume and convert to mask");

  // Returns an Object array whose first four entries are nx, ny, nz and the voxel data as img[z][x
  // + y*nx].
  Object [] piVolum = xImageVolIO.nreadVol(inPath, 'i', false);

  int nx = (Integer)piVolum[0];
  int ny = (Integer)piVolum[1];
  int nz = (Integer)piVolum[2];
  int [][] img = (int [][])piVolum[3];
  int modus;
  // The position of the mode value depends on the length of the returned array: index 11 in the
  // longer form and index 8 otherwise.
  if (piVolum.length > 9)
  {
    int maxChoice = (Integer)piVolum[10];
    modus = (Integer)piVolum[11];
  }
  else
  {
    int maxChoice = (Integer)piVolum[7];
    modus = (Integer)piVolum[8];
  }

  //----------------------------
  if (verbose) System.out.println("transform volume to 2D image, store to file and display");
  //----------------------------

  int subvw = 1024;
  int subvh = 1024;
  int subvols = 2;
  
  xVolImag volimg = new xVolImag(nx,ny,nz,subvw,subvh,subvols);
  // Lays the slices of the volume out side by side in one 2D image, with a border, so that seeds
  // can be clicked in an ordinary image editor.
  int[] img2D = volimg.make2Dfrom3Dbord(img);

  String outFi = "/2Dfrom3Dbord.tif";
  // Without an output path the image goes to inPath + "/2Dfrom3Dbord.tif", so inPath is used as a
  // directory here.
  String out2D = (outPath != null) ? outPath+outFi : inPath+outFi;
  // The output directory is created before the write that needs it.
  if (outPath != null)  xFile.mkdir(outPath);
  xImageVolIO.writeRgbIma(out2D, img2D, subvw, subvh);
  
  // The points are printed in -s form so the line can be pasted back into a later command.
  if (startxyz2 != null) 
  {
    System.out.print("old starting point(s): -s");
    for (int i=0; i<startxyz2.length; i++) System.out.print("    "+startxyz2[i][0]+"  "+startxyz2[i][1]+"  "+startxyz2[i][2]);
    System.out.println();
  }

  //----------------------------
  if (verbose) System.out.println("edit starting points for region growing");
  //----------------------------

  xRegGrow3D regGro = new xRegGrow3D(nx, ny, nz, neighbours);

  // get 2D starting point coordinates
  if (startxyz2 != null)
  {
    // transform 3D points to 2D points
     regGro.startxyz2 = new int [2][startxyz2.length];
     for (int i=0; i<startxyz2.length; i++) 
     {
       // The subvols offset is added to x and y on the way into the mosaic and removed again on
       // the way back. For example, (10, 20, 5) is looked up as getXY(12, 22, 5), and a returned
       // (12, 22, 5) becomes (10, 20, 5) again.
       int [] xy = volimg.getXY(startxyz2[i][0]+subvols, startxyz2[i][1]+subvols, startxyz2[i][2]);
       regGro.startxyz2[0][i] = xy[0];
       regGro.startxyz2[1][i] = xy[1];
     }
  }
  // Blocks until point editing ends; the edited points are then read from regGro.startxyz2.
  regGro.getPoint(out2D, regGro.startxyz2);
  
  // transform 2D points to 3D points
  int [][] startxyz3 = new int [regGro.startxyz2[0].length][3];
  // Converts every edited 2D point back to volume coordinates, replacing the command-line points
  // entirely.
  for (int i=0; i<startxyz3.length; i++) 
  {
    int [] xyz = volimg.getXYZ(regGro.startxyz2[0][i], regGro.startxyz2[1][i]);
    startxyz3[i][0] = xyz[0]-subvols;
    startxyz3[i][1] = xyz[1]-subvols;
    startxyz3[i][2] = xyz[2];
  }
  startxyz2 = startxyz3;

  if (startxyz2 != null) 
  {
    System.out.print("new starting point(s): -s");
    for (int i=0; i<startxyz2.length; i++) 
    {
      // Separators keep the output in the same "-s x y z ..." form as the old-points line.
      if (i > 0) System.out.print("  ");
      System.out.print(" "+startxyz2[i][0]+" "+startxyz2[i][1]+" "+startxyz2[i][2]);
    }
    System.out.println();
    System.out.println();
  }

  //----------------------------
  // delete 2D image
  //----------------------------

  if (verbose) System.out.println("delete 2D image for editing starting points");

   // The 2D view was only needed for editing; a failed delete is reported and processing
   // continues.
   File file = new File(out2D);
   boolean success = file.delete();
   if (!success)
   {
     System.out.println("******** Error xRegGrow3D: image "+out2D+" could not be deleted ********");
   }

 
  //----------------------------
  if (display)   // display original volume
  //----------------------------
  {
    // Mode 1 is shown with DispVol; any other mode is shown with DispRgbVol.
    if (modus == 1)
    {
      xDisplay.DispVol(nx,ny,1024,1024,2,img,"original volume", false, 2);
    }
    else
    {
      xDisplay.DispRgbVol(nx,ny,1024,1024,2,img,"original volume", false);
    }
  }

  //----------------------------
  // region growing in 3D
  //----------------------------

  int mask = 0;
  // For mode 3 the background voxel value is 0xff000000; for every other mode it is 0.
  if (modus == 3) mask = 0xff000000;
  int background = mask;

   // count number of non-background voxels
   int smallVoxelnum = 0;
   // Counts voxels whose value differs from the background, for the verbose progress line only.
   for (int i=0; i<img.length; i++)
   {
     for (int j=0; j<img[i].length; j++)
     {
      if (img[i][j] != background) smallVoxelnum++;
     }
   }

   // set threshold range for region growing:
   // grow outside of the background value, or (single value) inside the value of the starting point
   int startRange = 1;
   if (singleValue) startRange = 0;

  // grow one region per starting point
  int maxInd = 0;
  // Label volume in the same [z][x + y*nx] layout as img; 0 means no region reached the voxel.
  int [][] ok = new int [img.length][img[0].length];
  for (int begpts=0; begpts<startxyz2.length; begpts++)
  {
    // Converts the seed to the slice layout: i is the in-slice index x + y*nx and k is the slice.
    // For example, with nx = 100 the point (3, 4, 7) gives i = 403 and k = 7.
    int i = startxyz2[begpts][0] + startxyz2[begpts][1] * nx;
    int k = startxyz2[begpts][2];
    
    // In single-value mode the range collapses to the seed's own value, so only connected voxels
    // with exactly that value are taken. This assignment carries over to later seeds only through
    // being set again here.
    if (singleValue) background = img[k][i];

    // A seed that sits on the background value in single-value mode is reported and skipped, and
    // no label number is used for it.
    if (startRange == 0 && background == mask)
    {
      System.out.println("******** error: starting point ("+startxyz2[begpts][0]+", "+startxyz2[begpts][1]+", "+startxyz2[begpts][2]+") is inside of background! ********");
    }
    else
    {
      int[] seed = new int[2];
      seed[0] = i;
      seed[1] = k;
      // This instance variant replaces ttested on every call, so each seed grows independently;
      // regions from different seeds may overlap.
      int[][] old = regGro.reggro3D(seed, background, background, (startRange==1), img);
      if (verbose) System.out.println(old.length + " von " + smallVoxelnum + " Einern aus total " + ((long)nx*ny*nz) + " Voxel");

      // label voxels of the current region
      maxInd++;
      for (int j=0; j<old.length; j++)
      {
        // Each entry is {in-slice index, slice}. A voxel reached from several seeds keeps the
        // label of the last seed processed.
        ok[old[j][1]][old[j][0]] = maxInd;  // current region
      }
    }
  }

  //----------------------------
  if (colorLabels)   // colorize labels
  //----------------------------
  {
    if (verbose) System.out.println("colorize labels");
    // maxInd + 1 counts the labels including 0. The time-based seed makes the colours differ
    // between runs.
    ok = xRandomRGB.colorizeLabels(ok, maxInd+1, new Date().getTime(), verbose, 20.0, 0.0);
  }

  //----------------------------
  if (outPath != null)   // write images
  //----------------------------
  {
    if (verbose) System.out.println("write volume to tiff images");

    if (colorLabels)
     xImageVolIO.writeVolRGB(outPath, outPre,
                             ok, new int[]{nx,ny,nz}, null);
    else
      xImageVolIO.writeVol(outPath, outPre, false, maxInd>256, 
                             ok, new int[]{nx,ny,nz}, null);
  }

  //----------------------------
  if (display)   // display volume
  //----------------------------
  {
    if (verbose) System.out.println("display volume");

    if (colorLabels)
    {
      // use xDisplay.DispRgbVol
      xDisplay.DispRgbVol(nx,ny,subvw,subvh,2,ok,"grown volume",true);
    }
    else
    {
      // use xDisplay.dispLabelVol
      xDisplay.dispLabelVol(nx,ny,ok,subvw,subvh,subvols,"grown volume",true);
    }
  }
} // main //
//--------//



//////////////////////////
//////////////////////////
//  editing points      //
//////////////////////////
//////////////////////////


//-----------------------------
public int[][] getPoint(String inPath, int[][] startxyz2)
//-----------------------------
{
   // Stored on the object before the editor opens; the window listener is given this object, and
   // the method returns this field after the wait.
   this.startxyz2 = startxyz2;
   System.out.println();
   System.out.println("------------------------------------------------------------------------------------------------");
   System.out.println("Edit starting point(s):");
   System.out.println("=======================");
   System.out.println("Set starting point(s) by clicking left mouse button.");
   System.out.println();

   // display image(s), default init title
   editor = new xImaEditor(inPath);
   // Opens the given image file in an editor and titles its window.
   editor.getViewer().setTitle("Starting points for region growing");

   // choose point color(s)
   Color [] cols = new Color[]{Color.red};
   // Only one point colour is set, so all seeds are drawn in red.
   editor.setPointCols(cols);

   // set pre-defined seeds
   if (this.startxyz2 != null) editor.setPnt(this.startxyz2);

   // register window listener
   editor.getViewer().addWindowListener(new XRegGrow3DEditorWindowListener(this));

   // wait for end of editing points
   while (editPnts)
   {
     // Polls once per second for the end of editing. An interrupt during the sleep is turned into
     // an AssertionError rather than ending the wait early.
     try
     {
       // loop break by editor.getViewer().addWindowListener
       Thread.sleep(1000);
     }
     catch (InterruptedException ex) { throw new AssertionError(ex); }
   }
   System.out.println("Edit starting point(s) done.");
   System.out.println("------------------------------------------------------------------------------------------------");
   System.out.println();
   // Re-arms the flag so that a later call waits again instead of returning at once.
   editPnts = true;

   return this.startxyz2;
} // getPoint //
//--------//



//////////////////////////////////////
//    2D binary region growing      //
//////////////////////////////////////



//---------------------
public xRegGrow3D(int mxx, int myy, int mzz, int neighbours)
//---------------------
// first determine neighbour-pixels relative to a considered pixels
{
  // Stores the dimensions, builds the 3D stencil once for this neighbour count (6, 18 or 26,
  // otherwise IllegalArgumentException) and allocates the flat visited array when the voxel count
  // fits in an int.
  this.mx = mxx;
  this.my = myy;
  this.mz = mzz;
  this.neighbours = neighbours;
  Object [] test = createNeighbours(mx,my,mz, neighbours);
  sxyz = (int[])test[0];
  sx  = (int[])test[1];
  sy  = (int[])test[2];
  sz  = (int[])test[3];
  initTested();
} // xRegGrow3D //
//-----------//


//---------------------------------------------------------
public static int[] reggro2D(int mx, int my, int[] seed,
             int mode, boolean[] img)
//---------------------------------------------------------
// region growing
//   determines neighbour-pixels, calls region
{
   // Grows from several seeds and concatenates the regions in seed order. A seed is skipped when
   // it is not foreground or already lies in an earlier region, so listing the same seed twice
   // adds its region once. The result buffer is reallocated and copied for each region.
   int[] seg = new int[0];
   int len = 0;
   boolean[] test = new boolean[img.length];

   for (int i=0; i<seed.length; i++)
   {
      // Skipping covered seeds keeps the regions in the result disjoint.
      if (test[seed[i]] || !img[seed[i]]) continue;
      int[] reg = reggro2D(mx,my,seed[i],mode, img);
      for (int j = 0; j<reg.length; j++)
      {
        test[reg[j]] = true;
      }
      len += reg.length;

      int[] segNew = new int[len];
      System.arraycopy(seg, 0, segNew, 0, seg.length);
      System.arraycopy(reg, 0, segNew, seg.length, reg.length);
      seg = segNew;
      System.gc();
   }
   return seg;
} // reggro2D //
//--------//


//----------------------------------------------------------------------------------------------
public static int[] reggro2D(int mx, int my, int[] seed,
             int mode, double u, double o, float[] img)
//----------------------------------------------------------------------------------------------
// region growing
//   determines neighbour-pixels, calls region
{
   // Same multi-seed concatenation as the boolean version, with foreground meaning u <= value <=
   // o; a NaN value fails both comparisons and is never taken.
   int[] seg = new int[0];
   int len = 0;
   boolean[] test = new boolean[img.length];

   for (int i=0; i<seed.length; i++)
   {
      if (test[seed[i]] || !(u <= img[seed[i]] && img[seed[i]] <= o)) continue;
      int[] reg = reggro2D(mx,my,seed[i],mode, u,o, img);
      for (int j = 0; j<reg.length; j++)
      {
        test[reg[j]] = true;
      }
      len += reg.length;

      int[] segNew = new int[len];
      System.arraycopy(seg, 0, segNew, 0, seg.length);
      System.arraycopy(reg, 0, segNew, seg.length, reg.length);
      seg = segNew;
      System.gc();
   }
   return seg;
} // reggro2D //
//--------//


//---------------------------------------------------------------
public static int[] reggro2D(int mx, int my, int seed, int mode, boolean[] img)
//---------------------------------------------------------------
// region growing

{
   // Depth-first flood fill over a flat 2D image with the 4 or 8 stencil. A pixel is pushed only
   // when it is not yet marked and is marked right after, so each pixel is pushed at most once and
   // a stack of mx*my slots cannot overflow.
   if (!img[seed]) return new int[0];
   Object [] test = createNeighbours(mx,my, mode);
   int[] sdiff = (int[])test[0];
   int[] sx = (int[])test[1];
   int[] sy = (int[])test[2];

   int[] stack = new int[mx*my];
   int[] seg = new int[img.length];
   boolean[] tested = new boolean[img.length];
   int top;
     top = 0;
     stack[top++] = seed;
     int len = 0;
     seg[len++] = seed;
     tested[seed] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       top--;

       for (int i=0; i<sdiff.length; i++)
       {
         int relativIndex = elem + sdiff[i];

         // The neighbour's coordinates are checked separately because a flat offset wraps across
         // rows. With mx = 10, pixel 19 (x 9, y 1) plus dx = +1 gives xx = 10, which is rejected,
         // although flat index 20 exists as (0, 2).
         int xx = elem%mx + sx[i];
         int yy = elem/mx + sy[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my)
         {
           if (!tested[relativIndex])
           {
             if (img[relativIndex])
             {
                stack[top++] = relativIndex;
                seg[len++] = relativIndex;
             }
           }
           // Pixels that fail the test are also marked, so they are not examined again when
           // reached from another neighbour.
           tested[relativIndex] = true;
         }
       }
    }

    int[] nseg = new int[len];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro2D //
//--------//


//-------------------------------------------------------------------------------------------
public static int[] reggro2D(int mx, int my, int seed, int mode, double u, double o, float[] img)
//-------------------------------------------------------------------------------------------
// region growing

{
   // Same traversal as the boolean 2D fill, but a pixel qualifies when u <= value <= o, with both
   // bounds inclusive.
   if (!(u <= img[seed] && img[seed] <= o)) return new int[0];
   Object [] test = createNeighbours(mx,my, mode);
   int[] sdiff = (int[])test[0];
   int[] sx = (int[])test[1];
   int[] sy = (int[])test[2];

   int[] stack = new int[mx*my];
   int[] seg = new int[img.length];
   boolean[] tested = new boolean[img.length];
   int top;
     top = 0;
     stack[top++] = seed;
     int len = 0;
     seg[len++] = seed;
     tested[seed] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       top--;

       for (int i=0; i<sdiff.length; i++)
       {
         int relativIndex = elem + sdiff[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx + sy[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my)
         {
           if (!tested[relativIndex])
           {
             if (u <= img[relativIndex] && img[relativIndex] <= o)
             {
                stack[top++] = relativIndex;
                seg[len++] = relativIndex;
             }
           }
           tested[relativIndex] = true;
         }
       }
    }

    int[] nseg = new int[len];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro2D //
//--------//



/////////////////////////////////////////
//    3D - binary region growing       //
/////////////////////////////////////////


//---------------------------------------------------------
public static int[] reggro3D(int mx, int my, int mz, int[] seed,
             int mode, boolean[] img)
//---------------------------------------------------------
// region growing
//   determines neighbour-pixels, calls region
{
   // Multi-seed 3D version on a flat mask: regions are grown one seed at a time, covered or
   // background seeds are skipped, and results are appended in seed order.
   int[] seg = new int[0];
   int len = 0;
   boolean[] test = new boolean[img.length];

   for (int i=0; i<seed.length; i++)
   {
      if (test[seed[i]] || !img[seed[i]]) continue;
      int[] reg = reggro3D(mx,my,mz,seed[i],mode, img);
      for (int j = 0; j<reg.length; j++)
      {
        test[reg[j]] = true;
      }
      len += reg.length;

      int[] segNew = new int[len];
      System.arraycopy(seg, 0, segNew, 0, seg.length);
      System.arraycopy(reg, 0, segNew, seg.length, reg.length);
      seg = segNew;
      System.gc();
   }
   return seg;
} // reggro3D //
//--------//


//---------------------------------------------------------
public static int[][] reggro3D(int mx, int my, int mz, int[][] seed,
             int mode, boolean[][] img)
//---------------------------------------------------------
// region growing
//   determines neighbour-pixels, calls region
{
   // Multi-seed version for slice-indexed masks; seeds and results are {in-slice index, slice}
   // pairs. arraycopy copies references to the inner pairs, not the pairs themselves.
   int[][] seg = new int[0][];
   int len = 0;
   boolean[][] test = new boolean[img.length][img[0].length];

   for (int i=0; i<seed.length; i++)
   {
      if (test[seed[i][1]][seed[i][0]] || !img[seed[i][1]][seed[i][0]]) continue;
      int[][] reg = reggro3D(mx,my,mz,seed[i],mode, img);
      for (int j = 0; j<reg.length; j++)
      {
        test[reg[j][1]][reg[j][0]] = true;
      }
      len += reg.length;

      int[][] segNew = new int[len][];
      System.arraycopy(seg, 0, segNew, 0, seg.length);
      System.arraycopy(reg, 0, segNew, seg.length, reg.length);
      seg = segNew;
      System.gc();
   }
   return seg;
} // reggro3D //
//--------//


//---------------------------------------------------------
public static int[] reggro3D(int mx, int my, int mz, int[] seed,
             int mode, double u, double o, float[] img)
//---------------------------------------------------------
// region growing
//   determines neighbour-pixels, calls region
{
   // Multi-seed flat float version; foreground means u <= value <= o.
   int[] seg = new int[0];
   int len = 0;
   boolean[] test = new boolean[img.length];

   for (int i=0; i<seed.length; i++)
   {
      if (test[seed[i]] || !(u <= img[seed[i]] && img[seed[i]] <= o)) continue;
      int[] reg = reggro3D(mx,my, mz, seed[i],mode, u,o, img);
      for (int j = 0; j<reg.length; j++)
      {
        test[reg[j]] = true;
      }
      len += reg.length;

      int[] segNew = new int[len];
      System.arraycopy(seg, 0, segNew, 0, seg.length);
      System.arraycopy(reg, 0, segNew, seg.length, reg.length);
      seg = segNew;
      System.gc();
   }
   return seg;
} // reggro3D //
//--------//


//---------------------------------------------------------
public static int[][] reggro3D(int mx, int my, int mz, int[][] seed,
             int mode, double u, double o, float[][] img)
//---------------------------------------------------------
// region growing
//   determines neighbour-pixels, calls region
{
   // Multi-seed slice-indexed float version with inclusive bounds u and o.
   int[][] seg = new int[0][];
   int len = 0;
   boolean[][] test = new boolean[img.length][img[0].length];

   for (int i=0; i<seed.length; i++)
   {
      if (test[seed[i][1]][seed[i][0]] || !(u <= img[seed[i][1]][seed[i][0]] && img[seed[i][1]][seed[i][0]] <= o)) continue;
      int[][] reg = reggro3D(mx,my, mz, seed[i],mode, u,o, img);
      for (int j = 0; j<reg.length; j++)
      {
        test[reg[j][1]][reg[j][0]] = true;
      }
      len += reg.length;

      int[][] segNew = new int[len][];
      System.arraycopy(seg, 0, segNew, 0, seg.length);
      System.arraycopy(reg, 0, segNew, seg.length, reg.length);
      seg = segNew;
      System.gc();
   }
   return seg;
} // reggro3D //
//--------//


//---------------------------------------------------------
public static int[] reggro3D(int mx, int my, int mz, int[] seed,
             int mode, double u, double o, double[] img)
//---------------------------------------------------------
// region growing
//   determines neighbour-pixels, calls region
{
   // Multi-seed flat double version with the same inclusive range test.
   int[] seg = new int[0];
   int len = 0;
   boolean[] test = new boolean[img.length];

   for (int i=0; i<seed.length; i++)
   {
      if (test[seed[i]] || !(u <= img[seed[i]] && img[seed[i]] <= o)) continue;
      int[] reg = reggro3D(mx,my, mz, seed[i],mode, u,o, img);
      for (int j = 0; j<reg.length; j++)
      {
        test[reg[j]] = true;
      }
      len += reg.length;

      int[] segNew = new int[len];
      System.arraycopy(seg, 0, segNew, 0, seg.length);
      System.arraycopy(reg, 0, segNew, seg.length, reg.length);
      seg = segNew;
      System.gc();
   }
   return seg;
} // reggro3D //
//--------//


//---------------------------------------------------------------
public static int[] reggro3D(int mx, int my, int mz, int seed, int mode, boolean[] img)
//---------------------------------------------------------------
// region growing
{
   // Depth-first 3D flood fill on a flat mask, with its own stencil and visited array, so each
   // call is independent of every other call.
   if (!img[seed]) return new int[0];
   Object [] test = createNeighbours(mx,my,mz,mode);
   int[] sxyz = (int[])test[0];
   int[] sx   = (int[])test[1];
   int[] sy   = (int[])test[2];
   int[] sz   = (int[])test[3];

   int[] stack = new int[mx*my*mz];
   int[] seg   = new int[img.length];
   boolean[] tested = new boolean[img.length];
   int top;
     top = 0;
     stack[top++] = seed;
     int len = 0;
     seg[len++] = seed;
     tested[seed] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       top--;

       for (int i=0; i<sxyz.length; i++)
       {
         int relativIndex = elem + sxyz[i];

         // Decodes the flat index into coordinates before adding the stencil components. With mx =
         // 4 and my = 3, index 17 gives x = 1, y = (17/4)%3 = 1 and z = 17/12 = 1, and indeed 1 +
         // 1*4 + 1*12 = 17.
         int xx = elem%mx + sx[i];
         int yy = elem/mx%my + sy[i];
         int zz = elem/(mx*my) + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!tested[relativIndex])
           {
             if (img[relativIndex])
             {
                stack[top++] = relativIndex;
                seg[len++] = relativIndex;
             }
           }
           tested[relativIndex] = true;
         }
       }
    }

    int[] nseg = new int[len];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro3D //
//--------//


//---------------------------------------------------------------
public static int[] nreggro3D(int mx, int my, int mz, int seed, int mode, boolean[] img)
//---------------------------------------------------------------
// region growing
{
   // Same result as the flat boolean fill, but the stack and the result start at 32 entries and
   // double when full. Memory then follows the region size instead of the volume size; only the
   // visited flags remain volume-sized.
   if (!img[seed]) return new int[0];
   Object [] test = createNeighbours(mx,my,mz,mode);
   int[] sxyz = (int[])test[0];
   int[] sx   = (int[])test[1];
   int[] sy   = (int[])test[2];
   int[] sz   = (int[])test[3];

   // stack and result grow on demand
   int[] stack = new int[32];
   int[] seg   = new int[32];

   int top;
   boolean[] tested = new boolean[img.length];
     top = 0;
     stack[top++] = seed;

     int len = 0;
     seg[len++] = seed;
     tested[seed] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       top--;

       for (int i=0; i<sxyz.length; i++)
       {
         int relativIndex = elem + sxyz[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx%my + sy[i];
         int zz = elem/(mx*my) + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!tested[relativIndex])
           {
             if (img[relativIndex])
             {
                stack[top++] = relativIndex;
                // The capacity check comes right after the push, so there is always a free slot
                // for the next push.
                if (top >= stack.length) {
                  int[] temp = new int[2*stack.length];
                  System.arraycopy(stack, 0, temp, 0, stack.length);
                  stack=temp;
                }
                seg[len++] = relativIndex;
                if (len >= seg.length) {
                  int[] temp = new int[2*seg.length];
                  System.arraycopy(seg, 0, temp, 0, seg.length);
                  seg=temp;
                }
             }
           }
           tested[relativIndex] = true;
         }
       }
    }

    int[] nseg = new int[len];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // nreggro3D //
//--------//


//---------------------------------------------------------
public static int[][] reggro3D(int mx, int my, int mz, int[] seed,
                               int mode, boolean[][] img)
//---------------------------------------------------------
// region growing
{
   // Flood fill on a slice-indexed mask. The seed is {in-slice index, slice}, and in-plane and z
   // steps are kept apart: sxy holds x + y*mx offsets, and z travels in the parallel stackz.
   if (!img[seed[1]][seed[0]]) return new int[0][];
   Object [] test = createNeighbours(mx,my,mz,mode);
   int[] sxyz = (int[])test[0];
   int[] sx   = (int[])test[1];
   int[] sy   = (int[])test[2];
   int[] sz   = (int[])test[3];

   // In-plane part of each stencil offset; for example, with mx = 4 the neighbour (1, 1, 1) gives
   // 1 + 4 = 5 within the slice one step higher.
   int[] sxy = new int[sxyz.length];
   for (int i=0; i<sxyz.length; i++) sxy[i] = sx[i]+sy[i]*mx;

   int[] stack = new int[128];
   int[] stackz = new int[128];
   int top;
     top = 0;
     stack[top] = seed[0];
     stackz[top++] = seed[1];

     int len = 0;
     int[][] seg = new int[128][2];
     seg[len][0] = seed[0];
     seg[len++][1] = seed[1];
     boolean[][] tested = new boolean[img.length][img[0].length];
     tested[seed[1]][seed[0]] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       int elemz = stackz[top-1];
       top--;

       for (int i=0; i<sxy.length; i++)
       {
         int relativIndex = elem + sxy[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx + sy[i];
         int zz = elemz + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!tested[zz][relativIndex])
           {
             if (img[zz][relativIndex])
             {
                stack[top] = relativIndex;
                stackz[top++] = zz;
                seg[len][0] = relativIndex;
                seg[len++][1] = zz;
             }
           }
           tested[zz][relativIndex] = true;
         }

         // Checked after every neighbour because at most one push happens per neighbour, so the
         // arrays never lack a slot. Both stacks double together to stay parallel.
         if (top == stack.length)
         {
           int[] temp = new int[2*stack.length];
           System.arraycopy(stack, 0, temp, 0, top);
           stack=temp;
           temp = new int[2*stackz.length];
           System.arraycopy(stackz, 0, temp, 0, top);
           stackz=temp;
         }
         if (len == seg.length)
         {
           int[][] temp = new int[2*seg.length][2];
           System.arraycopy(seg, 0, temp, 0, len);
           seg=temp;
         }
       }
    }

    int[][] nseg = new int[len][];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro3D //
//--------//


//---------------------------------------------------------
public void initTested()
//---------------------------------------------------------
{
  // The product is taken in long to avoid int overflow: 2000*2000*600 = 2.4e9 exceeds
  // Integer.MAX_VALUE, so no flat array is allocated for that volume. Calling this method again
  // clears the shared visited state.
  if ((long)mx*my*mz <= Integer.MAX_VALUE)
  {
    tested = new boolean[mx*my*mz];
  }
} // initTested //
//-----------//


//---------------------------------------------------------
public int[] reggro3D(int seed, boolean[] img)
//---------------------------------------------------------
// region growing
{
   // Flat boolean fill using the constructor's stencil and the shared tested array; buffers start
   // at 4 and double. Because tested is not reset, voxels reached by earlier calls on this object
   // are not taken again.
   if (!img[seed]) return new int[0];

   // stack and result grow on demand
   int[] stack = new int[4];
   int[] seg = new int[4];

   int top;
     top = 0;
     stack[top++] = seed;

     int len = 0;
     seg[len++] = seed;
     tested[seed] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       top--;

       for (int i=0; i<sxyz.length; i++)
       {
         int relativIndex = elem + sxyz[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx%my + sy[i];
         int zz = elem/(mx*my) + sz[i];

         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!tested[relativIndex])
           {
             if (img[relativIndex])
             {
                stack[top++] = relativIndex;
                if (top >= stack.length) {
                  int[] temp = new int[2*stack.length];
                  System.arraycopy(stack, 0, temp, 0, top);
                  stack = temp;
                }

                seg[len++] = relativIndex;
                if (len >= seg.length) {
                  int[] temp = new int[2*seg.length];
                  System.arraycopy(seg, 0, temp, 0, len);
                  seg = temp;
                }
             }
           }
           tested[relativIndex] = true;
         }
       }
    }

    int[] nseg = new int[len];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro3D //
//--------//


//---------------------------------------------------------
public int[] reggro3D(int seed, int u, int o, int[] img)
//---------------------------------------------------------
// region growing
{
   // Flat int version with the shared state; a voxel qualifies when u <= value <= o, inclusive.
   if (u > img[seed] || img[seed] > o) return new int[0];

   // stack and result grow on demand
   int[] stack = new int[4];
   int[] seg = new int[4];

   int top;
     top = 0;
     stack[top++] = seed;

     int len = 0;
     seg[len++] = seed;
     tested[seed] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       top--;

       for (int i=0; i<sxyz.length; i++)
       {
         int relativIndex = elem + sxyz[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx%my + sy[i];
         int zz = elem/(mx*my) + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!tested[relativIndex])
           {
             if (u <= img[relativIndex] && img[relativIndex] <= o)
             {
                stack[top++] = relativIndex;
                if (top >= stack.length) {
                  int[] temp = new int[2*stack.length];
                  System.arraycopy(stack, 0, temp, 0, top);
                  stack=temp;
                }

                seg[len++] = relativIndex;
                if (len >= seg.length) {
                  int[] temp = new int[2*seg.length];
                  System.arraycopy(seg, 0, temp, 0, len);
                  seg=temp;
                }
             }
           }
           tested[relativIndex] = true;
         }
       }
    }

    int[] nseg = new int[len];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro3D //
//--------//


//---------------------------------------------------------
public int[] reggro3D(int seed, int u, int o, boolean outside, int[] img)
//---------------------------------------------------------
// region growing
{
   // With outside false the seed must lie in [u, o]; with outside true it must lie outside, value
   // < u or value > o. For example, u = o = 0 with outside true accepts any nonzero value. A
   // failing seed yields an empty result.
   if (
     (!outside && u <= img[seed] && img[seed] <= o) ||
     ( outside && (img[seed] < u || o < img[seed]))
      )
   { } else
     return new int[0];

   // stack and result grow on demand
   int[] stack = new int[4];
   int[] seg = new int[4];

   int top;
     top = 0;
     stack[top++] = seed;

     int len = 0;
     seg[len++] = seed;
     tested[seed] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       top--;

       for (int i=0; i<sxyz.length; i++)
       {
         int relativIndex = elem + sxyz[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx%my + sy[i];
         int zz = elem/(mx*my) + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!tested[relativIndex])
           {
             if (
               (!outside && u <= img[relativIndex] && img[relativIndex] <= o) ||
               ( outside && (img[relativIndex] < u || o < img[relativIndex]))
                )
             {
                stack[top++] = relativIndex;
                if (top >= stack.length) {
                  int[] temp = new int[2*stack.length];
                  System.arraycopy(stack, 0, temp, 0, top);
                  stack=temp;
                }

                seg[len++] = relativIndex;
                if (len >= seg.length) {
                  int[] temp = new int[2*seg.length];
                  System.arraycopy(seg, 0, temp, 0, len);
                  seg=temp;
                }
             }
           }
           tested[relativIndex] = true;
         }
       }
    }

    int[] nseg = new int[len];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro3D //
//--------//


//---------------------------------------------------------
public int[][] reggro3D(int[] seed, boolean[][] img)
//---------------------------------------------------------
// region growing
{
   // Slice-indexed mask fill using the constructor's stencil; ttested is reallocated first, so
   // unlike the flat instance fills each call starts with nothing visited.
   if (!img[seed[1]][seed[0]]) return new int[0][];

   int[] sxy = new int[sxyz.length];
   for (int i=0; i<sxy.length; i++) sxy[i] = sx[i]+sy[i]*mx;

   int[] stack = new int[128];
   int[] stackz = new int[128];
   int top;
     top = 0;
     stack[top] = seed[0];
     stackz[top++] = seed[1];

     int len = 0;
     int[][] seg = new int[128][2];
     seg[len][0] = seed[0];
     seg[len++][1] = seed[1];
     ttested = new boolean[mz][mx*my];
     ttested[seed[1]][seed[0]] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       int elemz = stackz[top-1];
       top--;

       for (int i=0; i<sxy.length; i++)
       {
         int relativIndex = elem + sxy[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx + sy[i];
         int zz = elemz + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!ttested[zz][relativIndex])
           {
             if (img[zz][relativIndex])
             {
                stack[top] = relativIndex;
                stackz[top++] = zz;
                seg[len][0] = relativIndex;
                seg[len++][1] = zz;
             }
           }
           ttested[zz][relativIndex] = true;
         }

           // Growth check as in the static slice variant, done per neighbour so a single push
           // always has room.
           if (top == stack.length)
           {
             int[] temp = new int[2*stack.length];
             System.arraycopy(stack, 0, temp, 0, top);
             stack=temp;
             temp = new int[2*stackz.length];
             System.arraycopy(stackz, 0, temp, 0, top);
             stackz=temp;
           }
           if (len == seg.length)
           {
             int[][] temp = new int[2*seg.length][2];
             System.arraycopy(seg, 0, temp, 0, len);
             seg=temp;
           }

       }
    }

    int[][] nseg = new int[len][];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro3D //
//--------//


//---------------------------------------------------------
public int[][] reggro3D(int[] seed, int u, int o, int[][] img)
//---------------------------------------------------------
// region growing
{
   // Slice-indexed int fill with the inclusive range test [u, o] and a fresh ttested.
   if (u > img[seed[1]][seed[0]] || img[seed[1]][seed[0]] > o) return new int[0][];

   int[] sxy = new int[sxyz.length];
   for (int i=0; i<sxy.length; i++) sxy[i] = sx[i]+sy[i]*mx;

   int[] stack = new int[128];
   int[] stackz = new int[128];
   int top;
     top = 0;
     stack[top] = seed[0];
     stackz[top++] = seed[1];

     int len = 0;
     int[][] seg = new int[128][2];
     seg[len][0] = seed[0];
     seg[len++][1] = seed[1];
     ttested = new boolean[mz][mx*my];
     ttested[seed[1]][seed[0]] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       int elemz = stackz[top-1];
       top--;

       for (int i=0; i<sxy.length; i++)
       {
         int relativIndex = elem + sxy[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx + sy[i];
         int zz = elemz + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!ttested[zz][relativIndex])
           {
             if (u <= img[zz][relativIndex] && img[zz][relativIndex] <= o)
             {
                stack[top] = relativIndex;
                stackz[top++] = zz;
                seg[len][0] = relativIndex;
                seg[len++][1] = zz;
             }
           }
           ttested[zz][relativIndex] = true;
         }

           if (top == stack.length)
           {
             int[] temp = new int[2*stack.length];
             System.arraycopy(stack, 0, temp, 0, top);
             stack=temp;
             temp = new int[2*stackz.length];
             System.arraycopy(stackz, 0, temp, 0, top);
             stackz=temp;
           }
           if (len == seg.length)
           {
             int[][] temp = new int[2*seg.length][2];
             System.arraycopy(seg, 0, temp, 0, len);
             seg=temp;
           }

       }
    }

    int[][] nseg = new int[len][];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro3D //
//--------//


//---------------------------------------------------------
public int[][] reggro3D(int[] seed, int u, int o, boolean outside, int[][] img)
//---------------------------------------------------------
// region growing
{
   // Slice-indexed fill used by main, with the same inside or outside choice as the flat variant.
   // The result holds {in-slice index, slice} pairs, seed first.
   if (
     (!outside && u <= img[seed[1]][seed[0]] && img[seed[1]][seed[0]] <= o) ||
     ( outside && (img[seed[1]][seed[0]] < u || o < img[seed[1]][seed[0]]))
      )
   { } else
     return new int[0][];

   int[] sxy = new int[sxyz.length];
   for (int i=0; i<sxy.length; i++) sxy[i] = sx[i]+sy[i]*mx;

   int[] stack = new int[128];
   int[] stackz = new int[128];
   int top;
     top = 0;
     stack[top] = seed[0];
     stackz[top++] = seed[1];

     int len = 0;
     int[][] seg = new int[128][2];
     seg[len][0] = seed[0];
     seg[len++][1] = seed[1];
     ttested = new boolean[mz][mx*my];
     ttested[seed[1]][seed[0]] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       int elemz = stackz[top-1];
       top--;

       for (int i=0; i<sxy.length; i++)
       {
         int relativIndex = elem + sxy[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx + sy[i];
         int zz = elemz + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!ttested[zz][relativIndex])
           {
             if (
               (!outside && u <= img[zz][relativIndex] && img[zz][relativIndex] <= o) ||
               ( outside && (img[zz][relativIndex] < u || o < img[zz][relativIndex]))
                )
             {
                stack[top] = relativIndex;
                stackz[top++] = zz;
                seg[len][0] = relativIndex;
                seg[len++][1] = zz;
             }
           }
           ttested[zz][relativIndex] = true;
         }

           if (top == stack.length)
           {
             int[] temp = new int[2*stack.length];
             System.arraycopy(stack, 0, temp, 0, top);
             stack=temp;
             temp = new int[2*stackz.length];
             System.arraycopy(stackz, 0, temp, 0, top);
             stackz=temp;
           }
           if (len == seg.length)
           {
             int[][] temp = new int[2*seg.length][2];
             System.arraycopy(seg, 0, temp, 0, len);
             seg=temp;
           }
       }
    }

    int[][] nseg = new int[len][];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro3D //
//--------//


//---------------------------------------------------------------
public int[] reggro3D(int seed, double r, boolean outside, boolean[] img)
//---------------------------------------------------------------
// region growing, restricted to a sphere of radius r around the seed
{
   // Flat mask fill limited to a ball around the seed. With outside false it takes set voxels;
   // with outside true it takes unset ones. Voxels that pass the mask but lie beyond distance r
   // are still marked in the shared tested array, so later calls on this object skip them too.
   if (
        (!outside && img[seed]) ||
        (outside && !img[seed])
      )
   { } else return new int[0];

   // Seed coordinates serve as the ball centre for the squared-distance test below.
   int mxy = mx*my;
   int szz = seed/mxy;
   int syy = seed/mx%my;
   int sxx = seed%mx;

   // Both buffers have a fixed size of ceil(2r)^3 and do not grow; for r = 2.5 that is 5^3 = 125
   // entries.
   int[] stack = new int[(int)Math.pow(Math.ceil(2*r),3)];
   int[] seg   = new int[(int)Math.pow(Math.ceil(2*r),3)];

   int top;
     top = 0;
     stack[top++] = seed;

     int len = 0;
     seg[len++] = seed;
     tested[seed] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       top--;

       for (int i=0; i<sxyz.length; i++)
       {
         int relativIndex = elem + sxyz[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx%my + sy[i];
         int zz = elem/(mx*my) + sz[i];

         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!tested[relativIndex])
           {
             if (
                  (!outside && img[relativIndex]) ||
                  (outside && !img[relativIndex])
                 )
             {
               // Compares squared distances so no square root is needed: with r = 2, offset (1, 1,
               // 1) gives 3 <= 4 and is kept, while (2, 1, 0) gives 5 and is dropped.
               if ((xx-sxx)*(xx-sxx) + (yy-syy)*(yy-syy) + (zz-szz)*(zz-szz) <= r*r)
               {
                  stack[top++] = relativIndex;
                  seg[len++] = relativIndex;
               }
             }
           }
           tested[relativIndex] = true;
         }
       }
    }

    int[] nseg = new int[len];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro3D //
//--------//




/////////////////////////////////////////
//    3D - greyvalue region growing    //
/////////////////////////////////////////


//---------------------------------------------------------
public static int[] reggro3D(int mx, int my, int mz, int seed,
             int mode, int u, int o, int[] img)
//---------------------------------------------------------
// region growing
{
   // Static flat int fill with inclusive range [u, o]; the stack, result and visited arrays are
   // all volume-sized, each pushed voxel being marked at once so the stack cannot overflow.
   if (u > img[seed] || img[seed] > o) return new int[0];
   Object [] test = createNeighbours(mx,my,mz,mode);
   int[] sxyz = (int[])test[0];
   int[] sx   = (int[])test[1];
   int[] sy   = (int[])test[2];
   int[] sz   = (int[])test[3];

   int[] stack = new int[mx*my*mz];
   int[] seg = new int[img.length];
   boolean[] tested = new boolean[img.length];
   int top;
     top = 0;
     stack[top++] = seed;
     int len = 0;
     seg[len++] = seed;
     tested[seed] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       top--;

       for (int i=0; i<sxyz.length; i++)
       {
         int relativIndex = elem + sxyz[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx%my + sy[i];
         int zz = elem/(mx*my) + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!tested[relativIndex])
           {
             if (u <= img[relativIndex] && img[relativIndex] <= o)
             {
                stack[top++] = relativIndex;
                seg[len++] = relativIndex;
             }
           }
           tested[relativIndex] = true;
         }
       }
    }

    int[] nseg = new int[len];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro3D //
//--------//


//---------------------------------------------------------
public static int[] nreggro3D(int mx, int my, int mz, int seed,
             int mode, int u, int o, int[] img)
//---------------------------------------------------------
// region growing
{
   // Like the static int fill, but the stack starts at 32 and doubles; the result array stays
   // volume-sized, so its doubling branch is reached only if len reaches img.length.
   if (u > img[seed] || img[seed] > o) return new int[0];
   Object [] test = createNeighbours(mx,my,mz,mode);
   int[] sxyz = (int[])test[0];
   int[] sx   = (int[])test[1];
   int[] sy   = (int[])test[2];
   int[] sz   = (int[])test[3];

   int[] stack = new int[32];
   int[] seg = new int[img.length];
   boolean[] tested = new boolean[img.length];
   int top;
     top = 0;
     stack[top++] = seed;
     int len = 0;
     seg[len++] = seed;
     tested[seed] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       top--;

       for (int i=0; i<sxyz.length; i++)
       {
         int relativIndex = elem + sxyz[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx%my + sy[i];
         int zz = elem/(mx*my) + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!tested[relativIndex])
           {
             if (u <= img[relativIndex] && img[relativIndex] <= o)
             {
                stack[top++] = relativIndex;
                if (top >= stack.length) {
                  int[] temp = new int[2*stack.length];
                  System.arraycopy(stack, 0, temp, 0, stack.length);
                  stack=temp;
                }

                seg[len++] = relativIndex;
                if (len >= seg.length) {
                  int[] temp = new int[2*seg.length];
                  System.arraycopy(seg, 0, temp, 0, seg.length);
                  seg=temp;
                }
             }
           }
           tested[relativIndex] = true;
         }
       }
    }

    int[] nseg = new int[len];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // nreggro3D //
//--------//


//---------------------------------------------------------
public static int[] reggro3D(int mx, int my, int mz, int seed,
             int mode, double u, double o, float[] img)
//---------------------------------------------------------
// region growing
{
   // Static flat float fill with inclusive bounds given as doubles; NaN voxels never qualify.
   if (!(u <= img[seed] && img[seed] <= o)) return new int[0];
   Object [] test = createNeighbours(mx,my,mz,mode);
   int[] sxyz = (int[])test[0];
   int[] sx   = (int[])test[1];
   int[] sy   = (int[])test[2];
   int[] sz   = (int[])test[3];

   int[] stack = new int[mx*my*mz];
   int[] seg = new int[img.length];
   boolean[] tested = new boolean[img.length];
   int top;
     top = 0;
     stack[top++] = seed;
     int len = 0;
     seg[len++] = seed;
     tested[seed] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       top--;

       for (int i=0; i<sxyz.length; i++)
       {
         int relativIndex = elem + sxyz[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx%my + sy[i];
         int zz = elem/(mx*my) + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!tested[relativIndex])
           {
             if (u <= img[relativIndex] && img[relativIndex] <= o)
             {
                stack[top++] = relativIndex;
                seg[len++] = relativIndex;
             }
           }
           tested[relativIndex] = true;
         }
       }
    }

    int[] nseg = new int[len];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro3D //
//--------//


//---------------------------------------------------------
public static int[] nreggro3D(int mx, int my, int mz, int seed,
             int mode, float u, float o, float[] img)
//---------------------------------------------------------
// region growing
{
   // Static flat float fill with a growing stack and a volume-sized result.
   if (!(u <= img[seed] && img[seed] <= o)) return new int[0];
   Object [] test = createNeighbours(mx,my,mz,mode);
   int[] sxyz = (int[])test[0];
   int[] sx   = (int[])test[1];
   int[] sy   = (int[])test[2];
   int[] sz   = (int[])test[3];

   int[] stack = new int[32];
   int[] seg = new int[img.length];
   boolean[] tested = new boolean[img.length];
   int top;
     top = 0;
     stack[top++] = seed;
     int len = 0;
     seg[len++] = seed;
     tested[seed] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       top--;

       for (int i=0; i<sxyz.length; i++)
       {
         int relativIndex = elem + sxyz[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx%my + sy[i];
         int zz = elem/(mx*my) + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!tested[relativIndex])
           {
             if (u <= img[relativIndex] && img[relativIndex] <= o)
             {
                stack[top++] = relativIndex;
                if (top >= stack.length) {
                  int[] temp = new int[2*stack.length];
                  System.arraycopy(stack, 0, temp, 0, stack.length);
                  stack=temp;
                }

                seg[len++] = relativIndex;
                if (len >= seg.length) {
                  int[] temp = new int[2*seg.length];
                  System.arraycopy(seg, 0, temp, 0, seg.length);
                  seg=temp;
                }
             }
           }
           tested[relativIndex] = true;
         }
       }
    }

    int[] nseg = new int[len];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // nreggro3D //
//--------//


//---------------------------------------------------------
public static int[][] reggro3D(int mx, int my, int mz, int[] seed,
                               int mode, double u, double o, float[][] img)
//---------------------------------------------------------
// region growing
{
   // Static slice-indexed float fill with inclusive bounds; the structure matches the
   // slice-indexed mask fill, with sdiff playing the role of sxy.
   if (!(u <= img[seed[1]][seed[0]] && img[seed[1]][seed[0]] <= o)) return new int[0][];
   Object[] test = createNeighbours(mx,my,mz,mode);
   int[] sxyz = (int[])test[0];
   int[] sx = (int[])test[1];
   int[] sy = (int[])test[2];
   int[] sz = (int[])test[3];

   int[] sdiff = new int[sxyz.length];
   for (int i=0; i<sxyz.length; i++) sdiff[i] = sx[i]+sy[i]*mx;

   int[] stack = new int[128];
   int[] stackz = new int[128];
   int top;
     top = 0;
     stack[top] = seed[0];
     stackz[top++] = seed[1];
     int len = 0;
     int[][] seg = new int[128][2];
     seg[len][0] = seed[0];
     seg[len++][1] = seed[1];
     boolean[][] tested = new boolean[img.length][img[0].length];
     tested[seed[1]][seed[0]] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       int elemz = stackz[top-1];
       top--;

       for (int i=0; i<sdiff.length; i++)
       {
         int relativIndex = elem + sdiff[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx + sy[i];
         int zz = elemz + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!tested[zz][relativIndex])
           {
             if (u <= img[zz][relativIndex] && img[zz][relativIndex] <= o)
             {
               stack[top] = relativIndex;
               stackz[top++] = zz;
               seg[len][0] = relativIndex;
               seg[len++][1] = zz;
             }
           }
           tested[zz][relativIndex] = true;
         }

        if (top == stack.length)
        {
          int[] temp = new int[2*stack.length];
          System.arraycopy(stack, 0, temp, 0, top);
          stack = temp;
          temp = new int[2*stackz.length];
          System.arraycopy(stackz, 0, temp, 0, top);
          stackz = temp;
        }
        if (len == seg.length)
        {
          int[][] temp = new int[2*seg.length][2];
          System.arraycopy(seg, 0, temp, 0, len);
          seg = temp;
        }
       }
    }

    int[][] nseg = new int[len][];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro3D //
//--------//


//----------------------------------------------------------------------------------------------
public static int[] reggro3D(int mx, int my, int mz, int seed,
             int mode, double u, double o, double[] img)
//----------------------------------------------------------------------------------------------
// region growing
{
   // Static flat double fill with volume-sized buffers and inclusive bounds.
   if (!(u <= img[seed] && img[seed] <= o)) return new int[0];
   Object [] test = createNeighbours(mx,my,mz,mode);
   int[] sxyz = (int[])test[0];
   int[] sx = (int[])test[1];
   int[] sy = (int[])test[2];
   int[] sz = (int[])test[3];

   int[] stack = new int[mx*my*mz];
   int[] seg = new int[img.length];
   boolean[] tested = new boolean[img.length];
   int top;
     top = 0;
     stack[top++] = seed;
     int len = 0;
     seg[len++] = seed;
     tested[seed] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       top--;

       for (int i=0; i<sxyz.length; i++)
       {
         int relativIndex = elem + sxyz[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx%my + sy[i];
         int zz = elem/(mx*my) + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!tested[relativIndex])
           {
             if (u <= img[relativIndex] && img[relativIndex] <= o)
             {
                stack[top++] = relativIndex;
                seg[len++] = relativIndex;
             }
           }
           tested[relativIndex] = true;
         }
       }
    }

    int[] nseg = new int[len];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // reggro3D //
//--------//


//----------------------------------------------------------------------------------------------
public static int[] nreggro3D(int mx, int my, int mz, int seed,
             int mode, double u, double o, double[] img)
//----------------------------------------------------------------------------------------------
// region growing
{
   // Static flat double fill whose stack starts at 32 and doubles, with a volume-sized result.
   if (!(u <= img[seed] && img[seed] <= o)) return new int[0];
   Object [] test = createNeighbours(mx,my,mz,mode);
   int[] sxyz = (int[])test[0];
   int[] sx = (int[])test[1];
   int[] sy = (int[])test[2];
   int[] sz = (int[])test[3];

   // stack grows on demand
   int[] stack = new int[32];
   int[] seg = new int[img.length];
   boolean[] tested = new boolean[img.length];
   int top;
     top = 0;
     stack[top++] = seed;
     int len = 0;
     seg[len++] = seed;
     tested[seed] = true;

     while (top > 0)
     {
       int elem = stack[top-1];
       top--;

       for (int i=0; i<sxyz.length; i++)
       {
         int relativIndex = elem + sxyz[i];

         int xx = elem%mx + sx[i];
         int yy = elem/mx%my + sy[i];
         int zz = elem/(mx*my) + sz[i];
         if (0 <= xx && xx < mx && 0 <= yy && yy < my && 0 <= zz && zz < mz)
         {
           if (!tested[relativIndex])
           {
             if (u <= img[relativIndex] && img[relativIndex] <= o)
             {
                stack[top++] = relativIndex;
                if (top >= stack.length) {
                  int[] temp = new int[2*stack.length];
                  System.arraycopy(stack, 0, temp, 0, stack.length);
                  stack=temp;
                }

                seg[len++] = relativIndex;
                if (len >= seg.length) {
                  int[] temp = new int[2*seg.length];
                  System.arraycopy(seg, 0, temp, 0, seg.length);
                  seg=temp;
                }
             }
           }
           tested[relativIndex] = true;
         }
       }
    }

    int[] nseg = new int[len];
    System.arraycopy(seg, 0, nseg, 0, len);
    return nseg;
} // nreggro3D //
//--------//



//////////////////////////////////////////
//////////////////////////////////////////
//    disconnecting                     //
//////////////////////////////////////////
//////////////////////////////////////////


//---------------------------------------------------------------
public static int[] disconnect(int mx, int my, int mz,
                   int x, int y, int z, boolean[] img)
//---------------------------------------------------------------
{
   // Clears the voxel at (x, y, z) when any of its 26 neighbours is set, then clears set face,
   // edge and corner neighbours that touch another set voxel, and returns the flat indices of the
   // cleared neighbours. Indices are computed without bounds checks, so (x, y, z) must lie at
   // least one voxel inside every face of the volume.
   int[] test = new int[27];
   int len = 0;
   int pdf = 1; // keine Verbindung ist ein pdf. Voxel
   int[] sxyz = (int[])createNeighbours(mx,my,mz,26)[0];
   for (int i=0; i<sxyz.length; i++)
   {
     // pdf stays 1 only when all 26 neighbours are unset, in which case the voxel is left as it
     // is.
     if (img[x+y*mx+z*mx*my+sxyz[i]]) pdf = 0;
   }
   if (pdf == 0) img[x+y*mx+z*mx*my] = false;

     // Face neighbours are processed before edge neighbours, and edge neighbours before corners.
     // Voxels cleared in an earlier pass are already false when later boxes are scanned, so
     // changing this order changes which voxels get cleared.
     len += disconnectIfNeighbours(mx, my, mz, x, y, z, 6, img, test);
     // 27 slots hold any pass, since a pass clears at most 12 voxels and all three together at
     // most 26.
     int[] part = new int[27];
     int n = disconnectIfNeighbours(mx, my, mz, x, y, z, 12, img, part);
     System.arraycopy(part, 0, test, len, n);
     len += n;
     n = disconnectIfNeighbours(mx, my, mz, x, y, z, 8, img, part);
     System.arraycopy(part, 0, test, len, n);
     len += n;

    int[] ntest = new int[len];
    System.arraycopy(test, 0, ntest, 0, len);
    return ntest;
} // disconnect //
//--------//


//---------------------------------------------------------------
private static int disconnectIfNeighbours(int mx, int my, int mz,
                   int x, int y, int z, int mode, boolean[] img, int[] test)
//---------------------------------------------------------------
{
   // For each set neighbour of the chosen kind (6 faces, 12 edges or 8 corners), scans a box
   // around it and clears the neighbour at the first other set voxel found, appending its flat
   // index to test. Returns the number of voxels appended.
   int len = 0;

   Object [] bor = createNeighbours1(mx,my,mz,mode);
   int[] sxyz = (int[])bor[0];
   int[] sx   = (int[])bor[1];
   int[] sy   = (int[])bor[2];
   int[] sz   = (int[])bor[3];

   for (int i=0; i<sxyz.length; i++)
   {
     int xx = x+sx[i];
     int yy = y+sy[i];
     int zz = z+sz[i];

     if (img[xx+yy*mx+zz*mx*my])
     {
       // Along an axis where the neighbour is offset, the box spans from the centre to the
       // neighbour; along an axis with no offset, it spans one voxel either side. For the face
       // neighbour (x+1, y, z) this gives x..x+1 by y-1..y+1 by z-1..z+1, that is 18 voxels.
       int xa = sx[i]>=0 ? xx-1 : x-1;
       int ya = sy[i]>=0 ? yy-1 : y-1;
       int za = sz[i]>=0 ? zz-1 : z-1;
       int xb = sx[i]<=0 ? xx+1 : x+1;
       int yb = sy[i]<=0 ? yy+1 : y+1;
       int zb = sz[i]<=0 ? zz+1 : z+1;
       // Clamping keeps the box inside the volume, whereas the neighbour itself is indexed
       // unchecked.
       xa = (xa<0)?0:xa;
       ya = (ya<0)?0:ya;
       za = (za<0)?0:za;
       xb = (xb>mx-1)?mx-1:xb;
       yb = (yb>my-1)?my-1:yb;
       zb = (zb>mz-1)?mz-1:zb;
       boolean a = false;
       for (int j=za; !a && j<=zb; j++)
       for (int k=ya; !a && k<=yb; k++)
       for (int l=xa; !a && l<=xb; l++)
       {
         // The neighbour itself is skipped so it does not count as its own contact.
         if (l==xx && k==yy && j==zz) continue;
         // neighbour voxel has a further set voxel in its box: disconnect it
         if (img[l+k*mx+j*mx*my])
         {
           a = true;
           img[xx+yy*mx+zz*mx*my] = false;
           test[len++] = xx+yy*mx+zz*mx*my;
         }
       }
     }
   }

   return len;
} // disconnectIfNeighbours //
//--------//




//////////////////////////////////////////
//////////////////////////////////////////
//    help methods                      //
//////////////////////////////////////////
//////////////////////////////////////////




//-----------------------------
private static Object[] createNeighbours(int mx, int my, int mode) // mode = 4, 8
// neighbourhood stencil: index offsets and their x, y components
//-----------------------------
{
  // Only 4 (edge-sharing) and 8 (edge- and corner-sharing) neighbourhoods are defined; any other
  // value throws.
  if (!(mode == 4 || mode == 8))
    throw new IllegalArgumentException("Wrong value for 'neighbours' = "+mode);

  int[] x = new int[mode];
  int[] y = new int[mode];

  int i = 0;
  // Entries are produced row by row from dy = -1 to 1 and dx = -1 to 1, with the centre excluded
  // because its distance sum is 0.
  for (int dy=-1; dy<=1; dy++)
    for (int dx=-1; dx<=1; dx++)
    {
      int temp = Math.abs(dy)+Math.abs(dx);
      if (temp == 1 || (temp == 2 && mode == 8))
      { x[i] = dx; y[i] = dy; i++; }
    }

   int[] stencil = new int[x.length];
   // Flat offsets for a row width of mx; for example, with mx = 10 the neighbour (1, -1) is at
   // offset 1 - 10 = -9.
   for (int k=0; k<stencil.length; k++) stencil[k] = x[k] + y[k]*mx;

   return new Object[]{stencil, x, y};
} // createNeighbours //
//-----------//


//--------------------------
public static Object[] createNeighbours(int mx, int my, int mz, int mode) // mode = 6, 18, 26
// neighbourhood stencil: index offsets and their x, y, z components
//--------------------------
{
  // Only 6, 18 and 26 are accepted, matching the face, face-plus-edge and full 3x3x3
  // neighbourhoods.
  if (!(mode == 6 || mode == 18 || mode == 26))
    throw new IllegalArgumentException("Wrong value for 'neighbours' = "+mode);

  int[] x = new int[mode];
  int[] y = new int[mode];
  int[] z = new int[mode];

  int i = 0;
  for (int dz=-1; dz<=1; dz++)
    for (int dy=-1; dy<=1; dy++)
     for (int dx=-1; dx<=1; dx++)
     {
       int temp = Math.abs(dx)+Math.abs(dy)+Math.abs(dz);
      // The sum of absolute offsets is 1 for the 6 face neighbours, 2 for the 12 edge neighbours
      // and 3 for the 8 corners, so the counts 6, 6+12 = 18 and 18+8 = 26 exactly fill the arrays.
      if (temp == 1 || (temp == 2 && mode > 6) || (temp == 3 && mode > 18))
       { x[i] = dx; y[i] = dy; z[i]=dz; i++; }
     }

   int R00[] = new int[x.length];
   // For example, with mx = 4 and my = 3 the corner (1, 1, 1) maps to 1 + 4 + 12 = 17; my enters
   // only through the slice size mx*my.
   for (int k=0; k<R00.length; k++) R00[k] = x[k] + y[k]*mx + z[k]*(mx*my);

   return new Object[]{R00, x,y,z};
} //createNeighbours //
//------------//


//-----------------------------
public static Object[] createNeighbours1(int mx, int my, int mz, int mode) // mode = 1, 6, 8, 12
// neighbourhood stencil of a single kind: face neighbours (mode=6), edge neighbours (mode=12),
//   corner neighbours (mode=8); mode=1 gives only the voxel itself
//-----------------------------
{
  // Selects one shell of the 3x3x3 cube instead of a cumulative neighbourhood; disconnect calls it
  // with 6, 12 and 8 in turn.
  if (!(mode == 1 || mode == 6 || mode == 8 || mode == 12))
    throw new IllegalArgumentException("Wrong value for 'neighbours' = "+mode);

  int[] x = new int[mode];
  int[] y = new int[mode];
  int[] z = new int[mode];
  int[] u = new int[mode];

  // For mode 1 the single entry is the all-zero offset, so the stencil names only the voxel
  // itself.
  if (mode == 1)
  {
    return new Object[]{u, x, y, z};
  }

  int i = 0;
  for (int dz=-1; dz<=1; dz++)
    for (int dy=-1; dy<=1; dy++)
     for (int dx=-1; dx<=1; dx++)
     {
       int temp = Math.abs(dx)+Math.abs(dy)+Math.abs(dz);
       // Each mode takes only the offsets of one distance sum, so 6, 12 and 8 entries fill the
       // arrays exactly.
       if ((temp == 1 && mode == 6)
           || (temp == 2 && mode == 12)
            || (temp == 3 && mode == 8))
       { x[i] = dx; y[i] = dy; z[i]=dz; i++; }
     }

   for (int k=0; k<u.length; k++) u[k] = x[k] + y[k]*mx + z[k]*(mx*my);

   // Returned in the same order as createNeighbours, flat offsets first and then x, y and z, so
   // callers can unpack either result the same way.
   return new Object[]{u, x,y,z};
} //createNeighbours1 //
//------------//


} // xRegGrow3D //
//-------------//
