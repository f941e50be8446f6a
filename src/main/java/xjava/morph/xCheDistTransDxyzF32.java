package xjava.morph;

/**
 * xCheDistTransDxyzF32: chessboard distance transform of a 3D binary mask with voxel size dx, dy, dz, in linear
 * time; mask and result indexed x + y*mx + z*mx*my. See xDistTransDxyzF32.
 * <ul>
 * <li> xCheDistTransDxyzF32 dist = new xCheDistTransDxyzF32(mx, my, mz, dx, dy, dz, mask);
 * <li> dist.calcDist(nproc);
 * <li> float[] distmap = dist.result;
 * </ul>
 */
public class xCheDistTransDxyzF32 extends xDistTransDxyzF32<boolean[], float[]>
{
public xCheDistTransDxyzF32(int mx, int my, int mz, double dx, double dy, double dz, boolean[] origin)
{
    // The chessboard distances are not squared, so no root is taken. They are in the units of dx,
    // dy and dz.
    super(CHE, mx, my, mz, dx, dy, dz, origin);
}
}
