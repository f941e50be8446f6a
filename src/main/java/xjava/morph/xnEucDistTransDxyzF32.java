package xjava.morph;

/**
 * xnEucDistTransDxyzF32: Euclidean distance transform of a 3D binary mask with voxel size dx, dy, dz, in linear
 * time; slice-array version, mask and result indexed [z][x + y*mx]. See xDistTransDxyzF32.
 * <ul>
 * <li> xnEucDistTransDxyzF32 dist = new xnEucDistTransDxyzF32(mx, my, mz, dx, dy, dz, mask);
 * <li> dist.calcDist(nproc);
 * <li> float[][] distmap = dist.result;
 * </ul>
 */
public class xnEucDistTransDxyzF32 extends xDistTransDxyzF32<boolean[][], float[][]>
{
public xnEucDistTransDxyzF32(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] origin)
{
    super(EUC, mx, my, mz, dx, dy, dz, origin);
}

/**
 * Single-threaded shorthand for calcDist(1); the map is then in result.
 */
public void calcDist()
{
    calcDist(1);
}

/**
 * Static one-call form on one thread; the returned map is indexed [z][x + y*mx] like the mask.
 */
public static float[][] calcDist(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] origin)
{
    return distMap(EUC, mx, my, mz, dx, dy, dz, origin, 1);
}
}
