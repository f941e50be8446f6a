/*
 * Grows a region in a 3D boolean volume from a seed without a queue. Each claimed voxel's entry in
 * the int buffer bw holds one pending bit per neighbour direction plus a claimed bit, and
 * getNextPoint scans the volume for entries with pending bits, clearing one bit per call. reggro3D
 * claims each neighbour that getNextPoint yields if it is true in vol and zero in bw, giving it
 * the full bit set, and stops when a whole scan finds no pending bits. main compares the result
 * with a run of xnn2RegGrow3D as voxel masks.
 */
package xjava.region;

import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xTimer;

public class xnn2RegGrow3Dtest2
{
   private int mx, my, mz;
   private boolean[][] vol;
   /**
    * Per-voxel bit word, zero when unclaimed; bits 0 to neighbours-1 are directions not yet tried,
    * and bit neighbours marks the voxel as claimed.
    */
   private int[][]     bw;
   /**
    * All direction bits plus the claimed bit, given to a voxel when it is claimed.
    */
   private int bwMask0;
   /**
    * Direction bits only, used to ask whether a voxel still has neighbours to try.
    */
   private int bwMask;
   /**
    * Direction index chosen in the latest getNextPoint step.
    */
   private int wpos;
   private Vector vbuf;

   private int neighbours;
   private int wx, wy, wz;                // walker coords
   /**
    * Scan cursor in {flattened index, z} form; getNextPoint resumes from it, so it persists across
    * calls.
    */
   private int[] wxyz;
   private int[] sx, sy, sz;              // shift coords
   private int[][] sxyz;                  // combined shifts { sx+sy*mx, sz}
   private int[][][] sneigh;              // 3x3x3 array that maps from shifts sx, sy, sz to
                                          // indices sx:sy:sz situated around (0, 0, 0)

   private int[] cnstrx, cnstry, cnstrz;   // constraint coords
   private int[][] cnstrxyz;
   private int[][] pcnstrx, pcnstry, pcnstrz;
   private int[][][] pcnstrxyz;





   /**
    * Thresholds a volume, grows from seed {0, 15} first with xnn2RegGrow3D and then with this
    * class, and prints one message if the two grown masks differ anywhere.
    */
   public static void main( String[] args)
   {
      Object[] vol = xImageVolIO.nreadVol( "E:/Data/Images/Test/3cropped64^3/", 'i', false);

      int mx = ((Integer)vol[0]).intValue(), my = ((Integer)vol[1]).intValue(), mz = ((Integer)vol[2]).intValue();
      int[][] vo = (int[][])vol[3];
      int threshmin, threshmax;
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
      inds1 = new xnn2RegGrow3D( mx, my, mz, neighbours).reggro3D( startXY, msk, nmsk);
      System.out.println("total processing time: "+(xTimer.calcDHMS(System.currentTimeMillis()-dt)));
      System.out.println();

      // A new zero buffer; clearing it at the inds1 points leaves it all zero, so this run starts
      // with every voxel unclaimed.
      int[][] bwbuf = new int[mz][mx*my];
      regenerateBwBuf( bwbuf, inds1);

      int processes = 2;
      dt = System.currentTimeMillis();
      System.out.println( processes+" processes: start at "+Calendar.getInstance().getTime());
      inds2 = new xnn2RegGrow3Dtest2( mx, my, mz, neighbours).reggro3D( startXY, msk, bwbuf);
      System.out.println("total processing time: "+(xTimer.calcDHMS(System.currentTimeMillis()-dt)));

      // compare inds1 with inds2 element-by-element
      boolean ok = true;
      if (inds1.length != inds2.length)
      {
         ok = false;
         System.out.println("******** error: inds.length (= "+inds1.length+") != ninds.length (= "+inds2.length+")");
      }

      boolean[][] nmsk1 = new boolean[mz][mx*my];
      for (int i=0; i<inds1.length; i++)
         nmsk1[ inds1[i][1]][ inds1[i][0]] = true;

      boolean[][] nmsk2 = new boolean[mz][mx*my];
      for (int i=0; i<inds2.length; i++)
         nmsk2[ inds2[i][1]][ inds2[i][0]] = true;

      ok = true;
      for (int l=0; l<nmsk1.length; l++)
      {
         for (int i=0; i<nmsk1[l].length; i++)
         {
            if (ok == true && nmsk1[l][i] != nmsk2[l][i])
            {
               System.out.println("******** error: nmsk1 and nmsk2 dont match!");
               ok = false;
            }
         }
      }

      xDisplay.DispVol( mx, my, 1024, 1024, 2, nmsk2, "grown mask", true);
   }

   public xnn2RegGrow3Dtest2( int mx, int my, int mz, int neighbours)
   {
      this.mx = mx;
      this.my = my;
      this.mz = mz;
      this.neighbours = neighbours;
      // For example, neighbours = 6 gives bwMask = (2<<5)-1 = 63, covering bits 0-5, and bwMask0 =
      // (2<<6)-1 = 127, adding bit 6 as the claimed bit; for 26, the claimed bit is bit 26, which
      // still fits in an int.
      this.bwMask = (2<<(this.neighbours-1)) -1;
      this.bwMask0 = (2<<this.neighbours) -1;

      createNeighbours( this.neighbours);
   }


   /**
    * Zeroes the bit word at each listed point, returning those voxels to unclaimed.
    */
   public static void regenerateBwBuf( int[][] buf, int[][] points)
   {
      for (int i=0; i<points.length; i++)
         buf[ points[i][1]][ points[i][0]] = 0;
   }


   /**
    * Returns the claimed points in claim order, or an empty array if the seed is false. An entry
    * already nonzero in buf counts as claimed. Points are found in scan order from the cursor, not
    * by distance from the seed.
    */
   public int[][] reggro3D( int[] startXY, boolean[][] img, int[][] buf)
   {
      try{
      vol = img;
      bw = buf;

      if (sxyz == null)
         createNeighbours( neighbours);

      if (bw == null) bw = new int[ mz][ mx*my];
      vbuf = new Vector( );
      int[] point;
      // The cursor starts at the seed, so the first pending bits found are the seed's.
      wxyz = startXY.clone();

      if (vol[ startXY[1]][ startXY[0]] == true)
      {
         // adding starting point to vbuf and marking it in bw
         vbuf.add( startXY);
         bw[ startXY[1]][ startXY[0]] = bwMask0;

         while ( (point = getNextPoint()) != null)
         {
            // A returned point may already be claimed or false in vol and is then skipped; since
            // each bit is cleared when returned, each direction of each claimed voxel is tried
            // once.
            if (bw[point[1]][point[0]] == 0 && vol[point[1]][point[0]] == true)
            {
               bw[point[1]][point[0]] = bwMask0;
               vbuf.add( point);
            }
         }
      }

      int n = vbuf.size( );
      int[][] vxyz = new int[n][];
      for (int i=0; i<n; i++)
         vxyz[i] = (int[])vbuf.get( i);

      return vxyz;
      }catch(Throwable ex){throw rethrow(ex);}
   }


   /**
    * Claims the seed as the other overload does, then starts one Reg3DThread per shift direction
    * and joins them all before copying vbuf into the result.
    */
   public int[][] reggro3D( int[] startXY, boolean[][] img, int[][] buf, int processes)
   {
      vol = img;
      bw = buf;

      if (sxyz == null)
         createNeighbours( neighbours);

      if (bw == null) bw = new int[ mz][ mx*my];
      vbuf = new Vector( );

      if (vol[ startXY[1]][ startXY[0]] == true)
      {
         // adding starting point to vbuf and marking it in bw
         vbuf.add( startXY);
         bw[ startXY[1]][ startXY[0]] = bwMask0;

         // one thread per neighbour direction
         Reg3DThread[] threads = new Reg3DThread[ sx.length];
         for (int i=0; i<threads.length; i++)
         {
            threads[i] = new Reg3DThread( this, i);
            threads[i].start();
         }
   
         try {  for (int i=0; i<threads.length; i++) threads[i].join(); }
         catch (InterruptedException e) { }
      }

      int n = vbuf.size( );
      int[][] vxyz = new int[n][];
      for (int i=0; i<n; i++)
         vxyz[i] = (int[])vbuf.get( i);

      return vxyz;
   }


   /**
    * Moves the cursor through all voxels slice by slice, wrapping from the last slice to the
    * first, until it finds one with pending direction bits. It then clears that voxel's highest
    * pending bit and returns the neighbour in that direction if it lies inside the volume;
    * otherwise it keeps searching. It returns null when the cursor comes back to where this call
    * started.
    */
   private int[] getNextPoint()
   {
      int nx = -1, ny = -1, nz = -1;
      int nxout = -1, nzout = -1;
      int wx0 = wxyz[0], wy0 = wxyz[1];
      while (true)
      {
         // go ahead and find a counter (bw) that still has neighbour bits set

         while ( (bw[ wxyz[1]][ wxyz[0]] & bwMask) == 0)
         {
            // shift to the right
            wxyz[0]++;
            if (wxyz[0] >= bw[ wxyz[1]].length)
            {
               // end of the slice; move to the next one
               wxyz[0] = 0;
               wxyz[1]++;
               if (wxyz[1] >= mz)
                  // past the last slice; wrap around to the first
                  wxyz[1] = 0;
            }

            System.out.println("wxyz "+wxyz[0]+", "+wxyz[1]+",      anfind "+wx0+", "+wy0);
            // if back at the start, no unprocessed neighbours found for all the image -- abort
            if (wxyz[0] == wx0 && wxyz[1] == wy0) return null;
         }

         wx = wxyz[0]%mx;
         wy = wxyz[0]/mx;
         wz = wxyz[1];

         // look for the highest bit
         int bit = 0;
         int wb = bw[ wxyz[1]][wxyz[0]];
         // bit becomes the index of the highest pending direction bit (the visited bit masked off).
         while ( (wb&bwMask)>>bit > 0  &&  bit < neighbours)
           ++bit;
         // The loop stops one past the highest set bit; for example, pending bits 0b1010 take bit
         // to 4, and the decrement gives 3.
         --bit;

         // bit is between 0 and neighbours-1 here because the masked word is nonzero, so this
         // branch always runs.
         if ( (wpos=bit)  <  neighbours)
         {
            // found a neighbour
            wb -= 1<<wpos;
            bw[wxyz[1]][wxyz[0]] = wb;

            nx = wx + sx[ wpos];
            ny = wy + sy[ wpos];
            nz = wz + sz[ wpos];
            nxout = wxyz[0] + sxyz[ wpos][0];
            nzout = wxyz[1] + sxyz[ wpos][1];
         }

         // check new neighbour's location :
         if (0<=nx && nx < mx && 0<=ny && ny < my && 0<=nz && nz < mz)
            return new int[] { nxout, nzout};
      }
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

      // With one neighbour, the shifts stay zero, so the only direction points back at the voxel
      // itself.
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
               // d counts the changed axes: 6 takes faces only, 18 adds edges and 26 adds corners.
               int d = Math.abs( i)+Math.abs( j)+Math.abs( k);
               if (d == 1 || (d == 2 && neighbours >= 12) || (d == 3 && neighbours >= 26))
               {
                  sx[ ndcnt] = i;
                  sy[ ndcnt] = j;
                  sz[ ndcnt] = k;
                  sneigh[ k+1][ j+1][ i+1] = ndcnt;
                  ++ndcnt;
               }
            }

      for (int i=0; i<sxyz.length; i++)
      {
         bl = new int[2];
         bl[0] = sx[i]+sy[i]*mx;
         bl[1] = sz[i];
         sxyz[i] = bl;
      }
   }




   /**
    * Holds one direction index wdir and its own walker coordinates; its neighbour lookup tests
    * only that one direction.
    */
   private static class Reg3DThread extends Thread
   {
      private int wdir, wx, wy, wz;
      private int[] wxyz;
      private int[] nb;

      private final xnn2RegGrow3Dtest2 owner;


      public Reg3DThread ( xnn2RegGrow3Dtest2 owner, int wdir)
      {
         this.owner = owner;
         this.wdir = wdir;
      }


      public void run()
      {
      }


      private void nhSetWalkerLocation( int[] point)
      {
         wx = point[0]%owner.mx;
         wy = point[0]/owner.mx;
         wz = point[1];
         wxyz = point.clone();
      }

      /**
       * Returns the single neighbour in direction wdir as {index, z, -1} if it lies inside the
       * volume, otherwise null.
       */
      private int[] nhGetNextInboundsNeighbor( )
      {
         int nx, ny, nz;
         int nxout, nzout;
         nx = wx + owner.sx[ wdir];
         ny = wy + owner.sy[ wdir];
         nz = wz + owner.sz[ wdir];
         nxout = wxyz[0] + owner.sxyz[ wdir][0];
         nzout = wxyz[1] + owner.sxyz[ wdir][1];
         if (0<=nx && nx < owner.mx && 0<=ny && ny < owner.my && 0<=nz && nz < owner.mz)
            return new int[] { nxout, nzout, -1};
         return null;
      }
   }



   /**
    * Throws t as an unchecked exception by casting through the type parameter, so checked
    * exceptions pass out of methods that do not declare them; the return type lets callers write
    * throw rethrow(ex).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }

}
