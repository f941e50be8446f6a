package xjava.region;

/**
 * Shrinking of a 3D mask without splitting: the counterpart of xSplitShrink3D that never cuts an
 * object apart. The voxels are visited once in the given order (usually by rising distance from
 * the background, so that the middle of an object goes last); a voxel is removed when its set
 * 26-neighbours stay connected to each other without it (the test of xSplitShrink3D), and kept
 * when it is an end point or isolated (at most one set neighbour), so lines and the branches of
 * a thinned skeleton keep their length.
 */
public class xUnsplitShrink3D {

	/**
	 * @param width	size in x
	 * @param height	size in y
	 * @param depth	size in z
	 * @param mask	the object voxels, index x + y*width + z*width*height; left unchanged
	 * @param order	the voxel indices in the order they are visited
	 * @return the shrunk mask
	 */
	public static boolean[] unsplitShrink3D(int width, int height, int depth, boolean[] mask, int[] order) {
		Object[] ret = xSplitShrink3D.createNeighbours(width, height, depth);
		int[] index = (int[]) ret[0],
				xInc = (int[]) ret[1],
				yInc = (int[]) ret[2],
				zInc = (int[]) ret[3];
		// Removals go into the copy at once, so later voxels see earlier removals and the result
		// depends on order.
		boolean[] erode = mask.clone();
		for (int i = 0; i < order.length; i++) {
			int p = order[i];
			if (!erode[p]) {
				continue;
			}
			int x = p % width,
					y = p / width % height,
					z = p / (width * height);
			// Inner voxels have all 26 neighbours in range and take checkAllowedA. Border voxels
			// take checkAllowedB, which also gets the step arrays.
			boolean inner = 1 <= x && x < width - 1 && 1 <= y && y < height - 1 && 1 <= z && z < depth - 1;
			int cnt = 0;
			for (int j = 0; j < index.length; j++) {
				// index[j] != 0 skips the voxel itself. The range checks keep an offset from
				// wrapping into the next row or slice.
				if (index[j] != 0
						&& 0 <= x + xInc[j] && x + xInc[j] < width
						&& 0 <= y + yInc[j] && y + yInc[j] < height
						&& 0 <= z + zInc[j] && z + zInc[j] < depth
						&& erode[p + index[j]]) {
					cnt++;
				}
			}
			// End points and isolated voxels are never removed.
			if (cnt <= 1) {
				continue;
			}
			if (inner ? xSplitShrink3D.checkAllowedA(erode, p, index)
					: xSplitShrink3D.checkAllowedB(width, height, depth, erode, p, index, xInc, yInc, zInc)) {
				erode[p] = false;
			}
		}
		return erode;
	}
}
