package xjava.region;

/**
 * Single-process 3D region growing on a volume held as one array per slice, [z][x + y*mx]. The
 * benchmarks xnn2RegGrow3Dtest2..6 take it as their reference run; it is the grower of
 * xnn2RegGrow3Dtest: reggro3D(seed {x + y*mx, z}, img, buf) returns the reached voxels as
 * {x + y*mx, z} pairs, seed first, and leaves them marked in buf.
 */
public class xnn2RegGrow3D extends xnn2RegGrow3Dtest
{
   /** neighbours: 1, 6, 18 or 26 */
   public xnn2RegGrow3D( int mx, int my, int mz, int neighbours)
   {
      // Everything is done by xnn2RegGrow3Dtest; this class only adds its name.
      super( mx, my, mz, neighbours);
   }
}
