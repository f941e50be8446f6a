package xjava.region;

/**
 * 3D region growing on a volume held as one array per slice, [z][x + y*mx]. Seeds and results
 * are {x + y*mx, z} pairs. The mask grow reggro3D(seed, img, buf) is the one of xnn2RegGrow3D;
 * this class adds the grow through a value range. The visited buffer passed in keeps the marks
 * of the found region, so a caller that grows region after region skips voxels already taken.
 */
public class xnn6RegGrow3D extends xnn2RegGrow3D
{
   private int mx, my, mz;
   private int[] nx, ny, nz, nxy;   // neighbour steps and the in-slice offset nx + ny*mx

   /** neighbours: 1, 6, 18 or 26 */
   public xnn6RegGrow3D( int mx, int my, int mz, int neighbours)
   {
      super( mx, my, mz, neighbours);
      this.mx = mx;
      this.my = my;
      this.mz = mz;
      // With 1 there are no steps, so grow returns only the seed.
      int n = neighbours == 1 ? 0 : neighbours;
      nx = new int[n]; ny = new int[n]; nz = new int[n]; nxy = new int[n];
      int c = 0;
      for (int k=-1; k<=1 && n>0; k++)
         for (int j=-1; j<=1; j++)
            for (int i=-1; i<=1; i++)
            {
               int d = Math.abs( i)+Math.abs( j)+Math.abs( k);
               // d = 1 gives the 6 face neighbours; d = 2 adds the 12 edge neighbours for 18 and
               // 26; d = 3 adds the 8 corners only for 26.
               if (d == 1 || (d == 2 && n >= 18) || (d == 3 && n == 26))
               {
                  nx[c] = i; ny[c] = j; nz[c] = k;
                  nxy[c++] = i+j*mx;
               }
            }
   }

   /**
    * Grows from seed {x + y*mx, z} through the voxels with low <= in <= high that are not marked
    * in done; done (null: a new buffer) gets the region marked. Returns the region as {x + y*mx, z}
    * pairs, seed first, or an empty array if the seed is out of range or already done.
    */
   public int[][] reggro3D( int[] seed, double low, double high, double[][] in, boolean[][] done)
   {
      return grow( seed, low, high, in, null, done);
   }

   /** Same as above for float volumes. */
   public int[][] reggro3D( int[] seed, double low, double high, float[][] in, boolean[][] done)
   {
      return grow( seed, low, high, null, in, done);
   }

   private int[][] grow( int[] seed, double low, double high, double[][] din, float[][] fin, boolean[][] done)
   {
      // A buffer made here is not seen by the caller, so its marks are lost after the call.
      if (done == null) done = new boolean[ mz][ mx*my];
      double v = din != null ? din[ seed[1]][ seed[0]] : fin[ seed[1]][ seed[0]];
      // An out-of-range or already-marked seed gives an empty result and leaves done unchanged.
      if (done[ seed[1]][ seed[0]] || !(low <= v && v <= high)) return new int[0][];
      int[] stxy = new int[64], stz = new int[64];
      int top = 0;
      int[][] reg = new int[64][];
      int len = 0;
      stxy[top] = seed[0];
      stz[top++] = seed[1];
      reg[len++] = new int[] { seed[0], seed[1]};
      // Voxels are marked when pushed, not when popped, so each enters the stack and reg only
      // once.
      done[ seed[1]][ seed[0]] = true;
      while (top > 0)
      {
         int pxy = stxy[--top], pz = stz[top];
         int px = pxy%mx, py = pxy/mx;
         for (int d=0; d<nxy.length; d++)
         {
            int qx = px+nx[d], qy = py+ny[d], qz = pz+nz[d];
            // x and y are checked separately because nxy alone would wrap from one row edge into
            // the next row.
            if (qx < 0 || qx >= mx || qy < 0 || qy >= my || qz < 0 || qz >= mz) continue;
            int qxy = pxy+nxy[d];
            if (done[ qz][ qxy]) continue;
            v = din != null ? din[ qz][ qxy] : fin[ qz][ qxy];
            if (low <= v && v <= high)
            {
               done[ qz][ qxy] = true;
               // Both stacks and reg double when full, starting at 64 entries.
               if (top == stxy.length)
               {
                  int[] t = new int[ 2*top];
                  System.arraycopy( stxy, 0, t, 0, top);
                  stxy = t;
                  t = new int[ 2*top];
                  System.arraycopy( stz, 0, t, 0, top);
                  stz = t;
               }
               stxy[top] = qxy;
               stz[top++] = qz;
               if (len == reg.length)
               {
                  int[][] t = new int[ 2*len][];
                  System.arraycopy( reg, 0, t, 0, len);
                  reg = t;
               }
               reg[len++] = new int[] { qxy, qz};
            }
         }
      }
      int[][] res = new int[ len][];
      System.arraycopy( reg, 0, res, 0, len);
      return res;
   }
}
