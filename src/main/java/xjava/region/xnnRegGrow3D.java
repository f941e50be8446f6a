package xjava.region;

/**
 * 3D region growing on a volume held as one array per slice, [z][x + y*mx], with seeds and
 * results as {x + y*mx, z} pairs. The instance grow with a visited buffer is the one of
 * xnn2RegGrow3D; the static multi-seed grows are those of xRegGrow3D, except that the mask form
 * also reduces the mask to the voxels reached from the seeds (e.g. to the pores connected to an
 * entry face).
 */
public class xnnRegGrow3D extends xnn2RegGrow3D
{
   /** neighbours: 1, 6, 18 or 26 */
   public xnnRegGrow3D( int mx, int my, int mz, int neighbours)
   {
      super( mx, my, mz, neighbours);
   }

   /**
    * Grows from all seeds through img (neighbours 6, 18 or 26), clears in img every voxel that no
    * seed reaches, and returns the reached voxels.
    */
   public static int[][] reggro3D( int mx, int my, int mz, int[][] seeds, int neighbours, boolean[][] img)
   {
      int[][] reg = xRegGrow3D.reggro3D( mx, my, mz, seeds, neighbours, img);
      boolean[][] reached = new boolean[ img.length][ img[0].length];
      // The reached buffer takes every slice to be as long as img[0].
      for (int i=0; i<reg.length; i++)
         reached[ reg[i][1]][ reg[i][0]] = true;
      // reg entries are {x + y*mx, z}, which is why the index is [z][xy].
      for (int z=0; z<img.length; z++)
         for (int i=0; i<img[z].length; i++)
            img[z][i] = img[z][i] && reached[z][i];
      return reg;
   }

   /** Grows from all seeds through the voxels with low <= img <= high and returns them. */
   public static int[][] reggro3D( int mx, int my, int mz, int[][] seeds, int neighbours, double low, double high, float[][] img)
   {
      // Passed through unchanged; img is not reduced here.
      return xRegGrow3D.reggro3D( mx, my, mz, seeds, neighbours, low, high, img);
   }
}
