/*
 * Grows a connected region in a 3D boolean mask from one seed voxel, either by a single
 * depth-first recursion or by several threads that all start at the seed and share one visited
 * array and one result list. Volumes are stored as [z][x + y*mx], and result entries are {slice
 * index, z} pairs. The constructor must run first, because it builds the neighbour offset tables
 * from mx. Each reggro3D entry point stores the mask and visited array in fields that the
 * recursion reads. The main method runs an external single-process grower and the threaded version
 * on the same mask, then reports any voxel where their results differ.
 */
package xjava.region;

import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xTimer;

public class xnn2RegGrow3Dtest6
{
  /**
   *  Recursively grow 3D regions from a seed via neighborhood scanning
   *  Seeded region growing (connect voxels set in the mask volume
   *  to the seed point).
   *  <br>
   *  Sample main at the start of the class compares the single process
   *  version with a multi-threaded one.
   */


  private int mx, my, mz;
  /**
   * Both are indexed [z][x + y*mx]: vol is the input mask, and bw marks voxels already added to
   * the region.
   */
  private boolean vol[][], bw[][];
  /**
   * Result list of {slice index, z} pairs; in the threaded path it is appended only inside
   * synchronized(outer).
   */
  private Vector vbuf;
  private int neighbours;
  /**
   * Per-neighbour x, y and z steps; sxyz[i][0] holds the same step folded into a slice index as sx
   * + sy*mx.
   */
  private int sx[], sy[], sz[];
  private int sxyz[][];
  /**
   * Per-thread counts of claimed voxels, without the seed; counting happens only when the caller
   * allocates this array, as main does.
   */
  private int[] anz;
  private Reg3DThread r3dt[];


  public static void main(String[] argv)
  {
    String dataDirStr = null;
    xnn2RegGrow3Dtest6 ng3d;
    int mx, my, mz, nz, nz2, neighbours, threads;
    int[][] pgm, inds, ninds;
    boolean[][] vol, bw, mvol1, mvol2;
    boolean error = false;
    long t0, t1;

    if (System.getProperties().getProperty("os.name").indexOf("Windows") >= 0) {
      dataDirStr = "E:/Data/Images/Test/3cropped256^3/";
    } else {
      dataDirStr = "/data/Images/Test/3cropped256^3/";
    }
    
    Object[] imgVol = xImageVolIO.nreadVol(dataDirStr, 'i', false);
    mx = ((Integer) imgVol[0]).intValue();
    my = ((Integer) imgVol[1]).intValue();
    mz = ((Integer) imgVol[2]).intValue();
    pgm = (int[][]) imgVol[3];
    if (imgVol.length > 11) {
      nz = ((Integer) imgVol[10]).intValue();
      nz2 = ((Integer) imgVol[11]).intValue();
    } else {
      nz = ((Integer) imgVol[7]).intValue();
      nz2 = ((Integer) imgVol[8]).intValue();
    }

    // Voxels with a grey value below 128 become mask voxels.
    vol = new boolean[mz][mx*my];
    for (int z = 0; z < pgm.length; z++)
      for (int i = 0; i < pgm[z].length; i++)
        if (pgm[z][i] < 128)
          vol[z][i] = true;
    
    xDisplay.DispVol(mx, my, 1024, 1024, 2, vol, "original mask", true);

    // Seed given as {slice index, z}: index 0 in slice 15 is the voxel x=0, y=0, z=15.
    int[] seed = new int[]{0, 15};

    neighbours = 26;


    
    bw = new boolean[mz][mx*my];  // bw has same size as vol
    t0 = System.currentTimeMillis();
    System.out.println("1 process: start at " + 
                       Calendar.getInstance().getTime());
    inds = new xnn2RegGrow3D(mx, my, mz, neighbours).reggro3D(seed, vol, bw);
    System.out.println("total processing time: " +
                       xTimer.calcDHMS(System.currentTimeMillis() - t0));
    System.out.println("# voxels: " + inds.length);
    System.out.println();
    


    // bw is reallocated so the threaded run starts with no voxel marked by the first run.
    bw = new boolean[mz][mx*my];  // bw has same size as vol
    threads = 16;
    t1 = System.currentTimeMillis();
    System.out.println(threads + " processes: start at " +
                       Calendar.getInstance().getTime());
    ng3d = new xnn2RegGrow3Dtest6(mx, my, mz, neighbours);
    // Allocated before the run so that each thread's Reg3D can count its claims in anz[id].
    ng3d.anz = new int[threads];
    ninds = ng3d.reggro3D(seed, vol, bw, threads);
    System.out.println("total processing time: " + 
                       xTimer.calcDHMS(System.currentTimeMillis() - t1));
    System.out.println("# voxels: " + ninds.length);

    // Shows how the claimed voxels were split across the threads.
    System.out.print("anz: " + ng3d.anz[0]);
    for (int i = 1; i < threads; i++) {
      System.out.print(", " + ng3d.anz[i]);
    }
    System.out.println();
    
    // Both runs should grow the same voxel set in a different order, so the counts are compared
    // first, then both results are rebuilt as masks and compared voxel by voxel.
    if (inds.length != ninds.length) {
      nz = 0;
      System.out.println("******** error: inds.length (= " + inds.length +
                         ") != ninds.length (= " + ninds.length + ")");
      error = true;
    }

    mvol1 = new boolean[mz][mx*my];    
    for (int i = 0; i < inds.length; i++) mvol1[inds[i][1]][inds[i][0]] = true;
    mvol2 = new boolean[mz][mx*my];    
    for (int i = 0; i < ninds.length; i++) mvol2[ninds[i][1]][ninds[i][0]] = true;
    for (int z = 0; z < mvol1.length; z++)
      for (int i = 0; i < mvol1[z].length; i++)
        if (mvol1[z][i] != mvol2[z][i]) {
          System.out.println("******** error: nmsk1[" + i + ", " + z + 
                             "] (= " + mvol1[z][i] + ") != nmsk2[" +
                             i + ", " + z + "] (= " + mvol2[z][i] + ")");
          error = true;
        }
    
    xDisplay.DispVol(mx, my, 1024, 1024, 2, mvol2, "grown mask", true);
  }


  /**
   *  Dimensions of mask and number of neighbours
   */
  public xnn2RegGrow3Dtest6(int mx, int my, int mz, int neighbours)
  {
    this.mx = mx;
    this.my = my;
    this.mz = mz;
    this.neighbours = neighbours;
    // Must follow the mx assignment, because the index offsets sx + sy*mx are computed from it.
    createNeighbours(this.neighbours);
  }


  /**
   *  Convert a vector of (int[]) into a 2-D array.
   */
  public static int[][] vec2arr(Vector vec)
  {
    int[][] arr = new int[vec.size()][];
    
    for (int i = 0; i < arr.length; i++) arr[i] = (int[]) vec.get(i);
    return arr;
  }


  /**
   * Returns null when the seed voxel is not set in vol; otherwise returns the region including the
   * seed. The seed is recorded and marked before recursion, so no neighbour can add it again.
   */
  public int[][] reggro3D(int[] pxyz, boolean[][] vol, boolean[][] bw)
  {
    int px, py, pz, i;
    int[][] inds = null;
    
    this.vol = vol;
    this.bw = bw;
    if (sxyz == null) createNeighbours(neighbours);

    if (this.bw == null) this.bw = new boolean[mz][mx*my];
    
    vbuf = new Vector();
    
    if (this.vol[pxyz[1]][pxyz[0]]) { // only if seed point on
      // Splits the slice index into x and y: with mx=256, index 300 gives x=44, y=1.
      px = pxyz[0] % mx;
      py = pxyz[0] / mx;
      pz = pxyz[1];
      i = pxyz[0];
      vbuf.add(new int[]{i, pz});
      this.bw[pz][i] = true;
      
      reggro3D(px, py, pz, i);

      inds = vec2arr(vbuf);
    }

    return inds;
  }


  /**
   * Same setup as the single-process entry, then starts every thread from the seed and waits for
   * all of them before converting vbuf.
   */
  public int[][] reggro3D(int[] pxyz, boolean[][] vol, boolean[][] bw, int threads)
  {
    int px, py, pz, i;
    int[][] inds = null;
    
    this.vol = vol;
    this.bw = bw;
    if (sxyz == null) createNeighbours(neighbours);

    if (this.bw == null) this.bw = new boolean[mz][mx*my];
    
    vbuf = new Vector();
    
    r3dt = new Reg3DThread[threads];
    if (this.vol[pxyz[1]][pxyz[0]]) { // only if seed point on
      px = pxyz[0] % mx;
      py = pxyz[0] / mx;
      pz = pxyz[1];
      i = pxyz[0];
      vbuf.add(new int[]{i, pz});
      this.bw[pz][i] = true;

      r3dt[0] = new Reg3DThread(this, new int[]{px, py, pz, i}, 0);
      for (int t = 1; t < threads; t++) {
        // Threads other than 0 also start at the seed, so every thread grows only voxels
        // connected to it.
        r3dt[t] = new Reg3DThread(this, new int[]{px, py, pz, i}, t);
      }
      for (int t = 0; t < threads; t++) {
        try { Thread.sleep(0); } catch (InterruptedException ie) {
          throw new AssertionError(ie);
        }
        r3dt[t].start();
      }
      // Results are read only after every thread has been joined; an interrupt while waiting is
      // ignored and whatever vbuf holds is returned.
      try { for (int t = 0; t < threads; t++) if (r3dt[t] != null) r3dt[t].join(); } 
      catch (InterruptedException ie) {};

      inds = vec2arr(vbuf);
    }

    return inds;
  }

  

  /**
   *  Recursive function for finding region voxels
   *  Start voxel is the given seed voxel (x, y, z); idx is its
   *  index within the slice bw[z] of the boolean[mz][mx*my] array.
   */
  public void reggro3D(int x, int y, int z, int idx)
  {
    int nx, ny, nz, nidx;

    // Depth-first: each unmarked mask neighbour is marked and recorded before the call recurses
    // into it, so a voxel reachable by several paths is added once.
    for (int i = 0; i < sxyz.length; i++) {
      nx = x + sx[i];  // coord of neighbour voxel
      ny = y + sy[i];
      nz = z + sz[i];
      nidx = idx + sxyz[i][0];

      // Coordinates are bounds-checked before nidx is used, because nidx alone can wrap into
      // another row; for example, x=0 with dx=-1 gives idx-1, the last x of the row above.
      if ((0 <= nx && nx < mx) && // volume border
          (0 <= ny && ny < my) &&
          (0 <= nz && nz < mz) &&
          !bw[nz][nidx] &&  // not yet labelled
          vol[nz][nidx]) {  // label volum voxel
        vbuf.add(new int[]{nidx, nz}); 
        bw[nz][nidx] = true;

        reggro3D(nx, ny, nz, nidx);   // recursion
      } //if
    } //for i
  } //reggro3D



  /**
   * Any neighbours value other than 1, 6, 18 or 26 throws before any table is built.
   */
  private void createNeighbours(int neighbours)
  {
    int dist, n;
    
    // Check whether correct neighbourhood number
    if (neighbours != 1 &&
        neighbours != 6 &&
        neighbours != 18 &&
        neighbours != 26) {
      throw new IllegalArgumentException("Wrong value for 'neighbours' = " +
                                         neighbours);
    }

    sx = new int[neighbours];
    sy = new int[neighbours];
    sz = new int[neighbours];
    sxyz = new int[neighbours][];
    // With neighbours = 1, the offset arrays are left at zero and the single index offset is zero.
    if (neighbours == 1) { sxyz[0] = new int[2]; return; }

    n = 0;
    for (int dz = -1; dz <= 1; dz++) {
      for (int dy = -1; dy <= 1; dy++) {
        for (int dx = -1; dx <= 1; dx++) {
          // dist counts nonzero steps: the 6 faces have 1, the 12 edges have 2 and the 8 corners
          // have 3, so 6, 18 and 26 select faces, faces plus edges, or all of them.
          dist = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
          if ((dist == 1) ||
              (dist == 2 && neighbours >= 12) ||
              (dist == 3 && neighbours >= 26)) {
            sx[n] = dx; sy[n] = dy; sz[n] = dz;
            n++;
          }
        }
      }
    }

    for (int i = 0; i < sxyz.length; i++) {
      sxyz[i] = new int[2];
      // Example: mx=256, dx=1, dy=-1 gives the index step -255.
      sxyz[i][0] = sx[i] + sy[i] * mx;
      sxyz[i][1] = sz[i];
    }
  }



  /**********************************************************************************/

  private static class Reg3DThread extends Thread
  {
    private int[] pxyz;
    private int id;
    private final xnn2RegGrow3Dtest6 outer;

    
    public Reg3DThread(xnn2RegGrow3Dtest6 outer, int[] pxyz, int id)
    {
      this.outer = outer;
      this.pxyz = pxyz;
      this.id = id;
    }

    
    /**
     * Each thread starts its own recursion at the shared seed. The seed is already marked, so the
     * threads compete only for the voxels around it.
     */
    public void run()
    {
      new Reg3D(pxyz[0], pxyz[1], pxyz[2], pxyz[3]);
    }


    
    private class Reg3D
    {
      /**
       * Holds the child Reg3D created for neighbour i; an entry stays null when that neighbour was
       * not claimed.
       */
      Reg3D[] apps = new Reg3D[outer.sxyz.length];
      

      public Reg3D(int x, int y, int z, int idx)
      {
        int nx, ny, nz, nidx;

        for (int i = 0; i < outer.sxyz.length; i++) {
          nx = x + outer.sx[i];  // coord of neighbour voxel
          ny = y + outer.sy[i];
          nz = z + outer.sz[i];
          nidx = idx + outer.sxyz[i][0];

          boolean claimed = false;
          if ((0 <= nx && nx < outer.mx) && // volume border
              (0 <= ny && ny < outer.my) &&
              (0 <= nz && nz < outer.mz)) {
            // The bw/vol test and the marking happen as one step under the lock on the outer
            // object, so one thread claims each voxel and it enters vbuf once.
            synchronized (outer) {
              claimed = !outer.bw[nz][nidx] &&  // not yet labelled
                        outer.vol[nz][nidx];    // label volum voxel
              if (claimed) {
                outer.vbuf.add(new int[]{nidx, nz}); 
                outer.bw[nz][nidx] = true;
              }
            }
          }
          // Recursion runs outside the lock, so other threads can claim voxels meanwhile.
          if (claimed) {
            apps[i] = new Reg3D(nx, ny, nz, nidx);   // recursion
            // Counts the claim for this thread after the child's recursion returns; the seed
            // itself is never counted.
            if (outer.anz != null) outer.anz[id]++;
          } //if
        } //for i
      } //Reg3D
      

    }

    
  }

  
}
