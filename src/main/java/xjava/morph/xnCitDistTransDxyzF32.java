package xjava.morph;

/**
 * xnCitDistTransDxyzF32: cityblock distance transform of a 3D binary mask with voxel size dx, dy, dz, in linear
 * time; slice-array version, mask and result indexed [z][x + y*mx]. See xDistTransDxyzF32.
 * <ul>
 * <li> xnCitDistTransDxyzF32 dist = new xnCitDistTransDxyzF32(mx, my, mz, dx, dy, dz, mask);
 * <li> dist.calcDist(nproc);
 * <li> float[][] distmap = dist.result;
 * </ul>
 */
public class xnCitDistTransDxyzF32 extends xDistTransDxyzF32<boolean[][], float[][]>
{
/**
 * Only the metric constant differs from the chessboard and Euclidean variants; CIT selects the
 * cityblock distance in the base transform.
 */
public xnCitDistTransDxyzF32(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] origin)
{
    super(CIT, mx, my, mz, dx, dy, dz, origin);
}
}
