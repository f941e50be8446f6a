package xjava.topology;

import javax.vecmath.Vector3f;

/**
 * Turns a skeleton mask into cone structures: each voxel with a nonzero value becomes an
 * xConeStruc (position x*dx, y*dy, z*dz, radius = the value, ids 0, 1, ... in volume order), and
 * linked neighbours (as in xNodeBranch) are joined, the earlier voxel taking the later one as
 * successor.
 */
public class xSkeletonMask2ConeStruc {
	private xConeStruc[] cones;

	public xSkeletonMask2ConeStruc(int mx, int my, int mz, double dx, double dy, double dz, float[] rr) {
		// The first loop only counts, so vox and cones get their exact size.
		int n = 0;
		for (int i = 0; i < rr.length; i++)
			if (rr[i] != 0)
				n++;
		int[] vox = new int[n];
		cones = new xConeStruc[n];
		n = 0;
		for (int i = 0; i < rr.length; i++)
			if (rr[i] != 0) {
				// vox is filled in index order, which keeps it ascending as skeletonLinks
				// requires.
				vox[n] = i;
				cones[n] = new xConeStruc(new Vector3f((float) (i % mx * dx), (float) (i / mx % my * dy),
						(float) (i / (mx * my) * dz)), rr[i], n);
				n++;
			}
		int[][] links = xNodeBranch.skeletonLinks(mx, my, mz, vox);
		// Links are symmetric, so keeping only the links to later voxels joins each pair once, the
		// earlier voxel first.
		for (int i = 0; i < n; i++)
			for (int k = 0; k < links[i].length; k++)
				if (links[i][k] > i)
					cones[i].addSucc(cones[links[i][k]]);
	}

	/**
	 * All cones, in volume order.
	 */
	public xConeStruc[] getAllConeStruc() {
		return cones;
	}
}
