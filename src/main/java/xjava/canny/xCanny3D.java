package xjava.canny;

/**
 * 3D Canny edge detection on a flat volume, index x + y*width + z*width*height: the flat-array
 * twin of xnCanny3D. The gradient and its thinning along the gradient direction are those of
 * xnCanny3D; the hysteresis runs on the flat volume with xConnectRegion3D.
 */
public class xCanny3D {

    /**
     * @param imVol the volume, x fastest and z slowest
     * @param gx    voxel spacing in x (likewise gy, gz); must be non-zero
     * @param tl    low threshold: thinned gradients above it are kept where they are 26-connected
     *              to one above th
     * @param th    high threshold
     * @return the edge volume: thinned gradient magnitudes on the edges, 0 elsewhere
     */
    public static double[] canny3DEdge(int width, int height, int nbSlices,
        double[] imVol, double gx, double gy, double gz,
        double tl, double th) {
        int wh = width*height;
        // Splits the volume into z slices of width*height voxels each, so imVol needs at least
        // nbSlices*width*height values.
        double[][] slices = new double[nbSlices][wh];
        for (int z=0; z<nbSlices; z++)
            System.arraycopy(imVol, z*wh, slices[z], 0, wh);
        slices = xnCanny3D.canny3DEdge(width, height, nbSlices, slices, gx, gy, gz, true);
        double[] edges = new double[nbSlices*wh];
        // Flattens back in the same x + y*width + z*width*height order as imVol before the
        // hysteresis with 26-connectivity.
        for (int z=0; z<nbSlices; z++)
            System.arraycopy(slices[z], 0, edges, z*wh, wh);
        return xConnectRegion3D.connectRegion3D(width, height, nbSlices, 26, tl, th, edges);
    }
}
