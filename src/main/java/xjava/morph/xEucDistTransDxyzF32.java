package xjava.morph;

/**
 * xEucDistTransDxyzF32: Euclidean distance transform of a 3D binary mask with voxel size dx, dy, dz, in linear
 * time; mask and result indexed x + y*mx + z*mx*my. See xDistTransDxyzF32.
 * <ul>
 * <li> xEucDistTransDxyzF32 dist = new xEucDistTransDxyzF32(mx, my, mz, dx, dy, dz, mask);
 * <li> dist.calcDist(nproc);
 * <li> float[] distmap = dist.result;
 * </ul>
 */
public class xEucDistTransDxyzF32 extends xDistTransDxyzF32<boolean[], float[]>
{
public xEucDistTransDxyzF32(int mx, int my, int mz, double dx, double dy, double dz, boolean[] origin)
{
    // The Euclidean scans keep squared distances until the final square root.
    super(EUC, mx, my, mz, dx, dy, dz, origin);
}

public static float[] calcDist(int mx, int my, int mz, double dx, double dy, double dz, boolean[] origin)
{
    // Runs on the calling thread alone. The distances are floats in the units of dx, dy and dz.
    return distMap(EUC, mx, my, mz, dx, dy, dz, origin, 1);
}
}
