package xjava.morph;

/**
 * xnCheDistTransDxyzF32: chessboard distance transform of a 3D binary mask with voxel size dx, dy, dz, in linear
 * time; slice-array version, mask and result indexed [z][x + y*mx]. See xDistTransDxyzF32.
 * <ul>
 * <li> xnCheDistTransDxyzF32 dist = new xnCheDistTransDxyzF32(mx, my, mz, dx, dy, dz, mask);
 * <li> dist.calcDist(nproc);
 * <li> float[][] distmap = dist.result;
 * </ul>
 */
public class xnCheDistTransDxyzF32 extends xDistTransDxyzF32<boolean[][], float[][]>
{
/**
 * Only the metric constant differs from the cityblock and Euclidean variants; CHE selects the
 * chessboard distance in the base transform.
 */
public xnCheDistTransDxyzF32(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] origin)
{
    super(CHE, mx, my, mz, dx, dy, dz, origin);
}
}
