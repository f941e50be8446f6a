/*
 * Grows a connected region of true voxels in a 3D boolean volume, stored as slices of mx*my
 * flattened pixels, from one seed point, and compares a single-threaded fill with a multi-threaded
 * one. Points travel as two-element arrays {x + y*mx, z}. createNeighbours turns the chosen
 * connectivity into per-axis shifts and matching flattened shifts, which both walkers read. Each
 * run shares the fields vol, bw, stack and vbuf: bw marks claimed voxels, stack holds points whose
 * neighbours are still to be visited, and vbuf collects the result in claim order. Worker threads
 * test and set bw only through the synchronized checkNew.
 */
package xjava.region;

import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xTimer;

public class xnn2RegGrow3Dtest
{
   /**
    * Volume size: mx columns and my rows per slice, and mz slices; each slice array has mx*my
    * entries.
    */
   private int mx, my, mz;
   /**
    * Input mask indexed [z][x + y*mx]; only true voxels can join the region.
    */
   private boolean[][]  vol;
   /**
    * Claim marks with the same layout as vol; a voxel is set true before it is queued, so it is
    * queued at most once.
    */
   private boolean[][]  bw;
   /**
    * Result points in the order they were claimed, the seed first.
    */
   private Vector vbuf;

   private int neighbours;
   private int wx, wy, wz;                // walker coords
   /**
    * Current point in its stored {flattened index, z} form, offset by sxyz to give neighbour
    * points directly.
    */
   private int[] wxyz;
   /**
    * Next shift index to try for the current point; nhSetWalkerLocation resets it to 0.
    */
   private int wpos;
   private int[] sx, sy, sz;              // shift coords
   private int[][] sxyz;                  // combined shifts { sx+sy*mx, sz}
   private int[][][] sneigh;              // 3x3x3 array that maps from shifts sx, sy, sz to
                                          // indices sx:sy:sz situated around (0, 0, 0)
   private Vector stack;

   private int[] cnstrx, cnstry, cnstrz;   // constraint coords
   private int[][] cnstrxyz;
   private int[][] pcnstrx, pcnstry, pcnstrz;
   private int[][][] pcnstrxyz;


   /**
    * Thresholds a volume read from disk into a mask and grows the region from seed {0, 15}, once
    * with one thread and once with two. It reports any difference between the two results as voxel
    * masks, so the order in which points were found does not matter.
    */
   public static void main( String[] args)
   {
      Object[] vol = xImageVolIO.nreadVol( "E:/Data/Images/Test/3cropped128^3/", 'i', false);

      int mx = ((Integer)vol[0]).intValue(), my = ((Integer)vol[1]).intValue(), mz = ((Integer)vol[2]).intValue();
      int[][] vo = (int[][])vol[3];
      int threshmin, threshmax;
      // Which entries hold the threshold pair depends on how many fields the reader returned.
      if (vol.length > 11)
      {
         threshmin = ((Integer)vol[10]).intValue();
         threshmax = ((Integer)vol[11]).intValue();
      }
      else
      {
         threshmin = ((Integer)vol[7]).intValue();
         threshmax = ((Integer)vol[8]).intValue();
      }

      // extract mask (fixed threshold)
      boolean[][] msk = new boolean[mz][mx*my];
      for (int i=0; i<vo.length; i++)
         for (int j=0; j<vo[i].length; j++)
            if ( vo[i][j] < 128)
               msk[i][j] = true;

      xDisplay.DispVol( mx, my, 1024, 1024, 2, msk, "original mask", true);

      int[] startXY = new int[] { 0, 15};

      int neighbours = 26;

      long dt;
      int[][] inds1, inds2;


      boolean[][] nmsk = new boolean[mz][mx*my];
      dt = System.currentTimeMillis();
      System.out.println("1 process: start at "+Calendar.getInstance().getTime());
      inds1 = new xnn2RegGrow3Dtest( mx, my, mz, neighbours).reggro3D( startXY, msk, nmsk);
      System.out.println("total processing time: "+(xTimer.calcDHMS(System.currentTimeMillis()-dt)));
      System.out.println();

      // The first run leaves nmsk marked at every grown voxel; clearing those marks lets the
      // threaded run reuse it as an unclaimed buffer.
      regenerateBwBuf( nmsk, inds1);

      int processes = 2;
      dt = System.currentTimeMillis();
      System.out.println( processes+" processes: start at "+Calendar.getInstance().getTime());
      inds2 = new xnn2RegGrow3Dtest( mx, my, mz, neighbours).reggro3D( startXY, msk, nmsk, processes);
      System.out.println("total processing time: "+(xTimer.calcDHMS(System.currentTimeMillis()-dt)));

      // compare inds1 with inds2 element-by-element
      boolean ok = true;
      if (inds1.length != inds2.length)
      {
         ok = false;
         System.out.println("******** error: inds.length (= "+inds1.length+") != ninds.length (= "+inds2.length+")");
      }

      boolean[][] nmsk1 = new boolean[mz][mx*my];
      // Results are turned back into masks so that the comparison ignores point order.
      for (int i=0; i<inds1.length; i++)
         nmsk1[ inds1[i][1]][ inds1[i][0]] = true;

      boolean[][] nmsk2 = new boolean[mz][mx*my];
      for (int i=0; i<inds2.length; i++)
         nmsk2[ inds2[i][1]][ inds2[i][0]] = true;

      for (int l=0; l<nmsk1.length; l++)
      {
         for (int i=0; i<nmsk1[l].length; i++)
         {
            if (nmsk1[l][i] != nmsk2[l][i])
            {
               System.out.println("******** error: nmsk1["+i+", "+l+"] (= "+nmsk1[l][i]+") != nmsk2["+i+", "+l+"] (= "+nmsk2[l][i]+")");
            }
         }
      }

      xDisplay.DispVol( mx, my, 1024, 1024, 2, nmsk2, "grown mask", true);
   }

   /**
    * Builds the shift tables once; createNeighbours rejects any neighbours value other than 1, 6,
    * 18 or 26.
    */
   public xnn2RegGrow3Dtest( int mx, int my, int mz, int neighbours)
   {
      this.mx = mx;
      this.my = my;
      this.mz = mz;
      this.neighbours = neighbours;

      createNeighbours( this.neighbours);
   }


   /**
    * Clears the mark at each listed {flattened index, slice} point and leaves all other entries as
    * they are.
    */
   public static void regenerateBwBuf( boolean[][] buf, int[][] points)
   {
      for (int i=0; i<points.length; i++)
         buf[ points[i][1]][ points[i][0]] = false;
   }


   /**
    * Fills from startXY over the true voxels of img, marking claims in buf, or in a new buffer if
    * buf is null. Points are taken from the front of stack and new ones appended at the back, so
    * voxels are visited breadth-first. A false seed gives an empty result. A voxel already true in
    * buf counts as claimed and is never added, so buf must be cleared for a full fill.
    */
   public int[][] reggro3D( int[] startXY, boolean[][] img, boolean[][] buf)
   {
      vol = img;
      bw = buf;

      if (sxyz == null)
         createNeighbours( neighbours);

      stack = new Vector( );
      if (bw == null) bw = new boolean[ mz][ mx*my];
      vbuf = new Vector( );
      int[] point;

      if (vol[ startXY[1]][ startXY[0]] == true)
      {
         vbuf.add( startXY);
         bw[ startXY[1]][ startXY[0]] = true;
         stackPush( startXY);

         while ( !stack.isEmpty( ))
         {
            point = stackPop( );

            nhSetWalkerLocation( point);

            int[] inn;
            while ( (inn = nhGetNextInboundsNeighbor( )) != null)
            {
               // Testing bw first and setting it before queuing means each voxel enters vbuf once,
               // even if several queued points touch it.
               if (bw[inn[1]][inn[0]] == false && vol[inn[1]][inn[0]] == true)
               {
                  bw[inn[1]][inn[0]] = true;
                  stackPush( inn);
                  vbuf.add( inn);
               }
            }
         }
      }

      int n = vbuf.size( );
      int[][] vxyz = new int[n][];
      for (int i=0; i<n; i++)
         vxyz[i] = (int[])vbuf.get( i);

      return vxyz;
   }


   /**
    * Same fill as the single-threaded overload, but after the seed is queued, processes worker
    * threads drain the shared stack concurrently, and the call returns once all have joined. With
    * processes = 0, only the seed is returned.
    */
   public int[][] reggro3D( int[] startXY, boolean[][] img, boolean[][] buf, int processes)
   {
      vol = img;
      bw = buf;

      if (sxyz == null)
         createNeighbours( neighbours);

      stack = new Vector( );
      if (bw == null) bw = new boolean[ mz][ mx*my];
      vbuf = new Vector( );

      if (vol[ startXY[1]][ startXY[0]] == true)
      {
         // adding starting point to vbuf and the stack and marking it in bw
         vbuf.add( startXY);
         bw[ startXY[1]][ startXY[0]] = true;
         stackPush( startXY);

         Reg3DThread[] threads = new Reg3DThread[ processes];
         for (int i=0; i<threads.length; i++)
         {
            threads[i] = new Reg3DThread( this);
            threads[i].start();
         }
   
         // An interrupt while waiting ends the wait early and returns whatever vbuf holds at that
         // moment.
         try {  for (int i=0; i<threads.length; i++) threads[i].join(); }
         catch (InterruptedException e) { }
      }

      int n = vbuf.size( );
      int[][] vxyz = new int[n][];
      for (int i=0; i<n; i++)
         vxyz[i] = (int[])vbuf.get( i);

      return vxyz;
   }


   private void stackPush( int[] point) { stack.add( point); }

   /**
    * Takes the oldest point, so stack behaves first-in-first-out; firstElement throws on an empty
    * Vector, so callers check isEmpty first.
    */
   private int[] stackPop( )
   {
      int[] point = (int[])stack.firstElement( );
      stack.remove( 0);
      return point;
   }

   /**
    * Decodes the point into per-axis coordinates for the bounds test; for example, with mx = 128,
    * {300, 5} gives wx = 44, wy = 2, wz = 5.
    */
   private void nhSetWalkerLocation( int[] point)
   {
      wx = point[0]%mx;
      wy = point[0]/mx;
      wz = point[1];
      wxyz = point.clone();
      wpos = 0;
   }

   /**
    * Returns the next neighbour of the walker location in shift order, or null once all shifts are
    * used. The bounds test uses separate coordinates because the flattened index alone would wrap:
    * at wx = mx-1, a +1 shift in x would land on x = 0 of the next row.
    */
   private int[] nhGetNextInboundsNeighbor( )
   {
      int nx, ny, nz;
      int nxout, nzout;
      while (wpos < sx.length)
      {
         nx = wx + sx[ wpos];
         ny = wy + sy[ wpos];
         nz = wz + sz[ wpos];
         nxout = wxyz[0] + sxyz[ wpos][0];
         // wpos advances here, so an out-of-bounds shift is skipped and not tried again for this
         // point.
         nzout = wxyz[1] + sxyz[ wpos++][1];
         if (0<=nx && nx < mx && 0<=ny && ny < my && 0<=nz && nz < mz)
            return new int[] { nxout, nzout};
      }
      return null;
   }


   // create sx, sy, sz (neigh indices shifts) and
   // their combined index equivalent sxy = sx+sy*mx (2D).
   // populate sxyz - indices-shift matrix to populate 3x3x3 neighbourhood in a 1D array
   private void createNeighbours( int neighbours)
   {
      if (neighbours != 1 && neighbours != 6 && neighbours != 18 && neighbours != 26)
         throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+neighbours);

      sx = new int[neighbours];
      sy = new int[neighbours];
      sz = new int[neighbours];
      int[] bl;
      sxyz = new int[neighbours][];
      sneigh = new int[3][3][3];

      // For 1 neighbour the shift arrays stay zero and sxyz holds a single zero shift, so the only
      // neighbour is the voxel itself and no step is taken.
      if (neighbours == 1)
      {
         sxyz[0] = new int[2];
         return;
      }

      int ndcnt = 0;
      for (int k=-1; k<=1; k++)
         for (int j=-1; j<=1; j++)
            for (int i=-1; i<=1; i++)
            {
               // d counts the axes that change: 1 for face, 2 for edge and 3 for corner offsets.
               // So 6 keeps the 6 faces, 18 adds the 12 edges and 26 adds the 8 corners, and ndcnt
               // ends equal to neighbours, filling every slot.
               int d = Math.abs( i)+Math.abs( j)+Math.abs( k);
               if (d == 1 || (d == 2 && neighbours >= 12) || (d == 3 && neighbours >= 26))
               {
                  sx[ ndcnt] = i;
                  sy[ ndcnt] = j;
                  sz[ ndcnt] = k;
                  // Records which slot each offset went to, indexed by offset plus one on each
                  // axis.
                  sneigh[ k+1][ j+1][ i+1] = ndcnt;
                  ++ndcnt;
               }
            }

      for (int i=0; i<sxyz.length; i++)
      {
         bl = new int[2];
         // Flattened shift within a slice; for example, with mx = 128, (sx, sy) = (1, -1) gives
         // -127.
         bl[0] = sx[i]+sy[i]*mx;
         bl[1] = sz[i];
         sxyz[i] = bl;
      }
   }




   /**
    * Worker for the threaded fill, with its own walker fields so that threads do not share wx or
    * wpos; it reads the owner's shift tables, vol and bw, and shares the owner's stack and vbuf.
    */
   private static class Reg3DThread extends Thread
   {
      private int wx, wy, wz;                // walker coords
      private int[] wxyz;
      private int wpos;
      private int[] nb;

      private final xnn2RegGrow3Dtest owner;

      public Reg3DThread ( xnn2RegGrow3Dtest owner)
      { this.owner = owner; }


      /**
       * Repeatedly takes the front point of the shared stack and expands it; a neighbour is queued
       * and recorded only when checkNew claims it. If firstElement throws because the queue
       * emptied after the isEmpty check, the thread ends.
       */
      public void run()
      {
         while ( !owner.stack.isEmpty( ))
         {
            int[] point = null;
            // remove(point) drops that same array, since int arrays compare by reference.
            try { point = (int[]) owner.stack.firstElement( ); owner.stack.remove( point); }
            catch ( Exception e) { return; }

            nhSetWalkerLocation( point);

            while ( (nb = nhGetNextInboundsNeighbor( )) != null)
            {
               // vol is checked before checkNew, so voxels outside the mask are never marked in
               // bw.
               if (owner.vol[ nb[1]][ nb[0]] == true && owner.checkNew( nb) == true)
               {
                  owner.stack.add( nb);
                  owner.vbuf.add( nb);
               }
            }
         }
      }


      /**
       * Same decoding as the outer walker, but into this thread's own fields.
       */
      private void nhSetWalkerLocation( int[] point)
      {
         wx = point[0]%owner.mx;
         wy = point[0]/owner.mx;
         wz = point[1];
         wxyz = point.clone();
         wpos = 0;
      }

      /**
       * Same shift walk as the outer class, using the owner's tables and bounds.
       */
      private int[] nhGetNextInboundsNeighbor( )
      {
         int nx, ny, nz;
         int nxout, nzout;
         while (wpos < owner.sx.length)
         {
            nx = wx + owner.sx[ wpos];
            ny = wy + owner.sy[ wpos];
            nz = wz + owner.sz[ wpos];
            nxout = wxyz[0] + owner.sxyz[ wpos][0];
            nzout = wxyz[1] + owner.sxyz[ wpos++][1];
            if (0<=nx && nx < owner.mx && 0<=ny && ny < owner.my && 0<=nz && nz < owner.mz)
               return new int[] { nxout, nzout};
         }
         return null;
      }
   }


   /**
    * Claims a voxel under the object's lock, returning true and marking it only if it was
    * unmarked; when two threads reach the same voxel, exactly one of them adds it.
    */
   synchronized boolean checkNew( int[] point)
   {
      if (bw[ point[1]][ point[0]] == false)
      {
         bw[ point[1]][ point[0]] = true;
         return true;
      }
      return false;
   }

}
