package xjava.region;

import xjava.morph.xEucDistTransDxyzInd;
import xjava.morph.xLabeln;


public class xnSplitGrow3D {

	public static void main(String[] args) {
	
	}


/**
 * Labels the foreground of bw (26-connected) and assigns every voxel the label of its nearest
 * foreground voxel; the result is restricted to the voxels set in im.
 */
public static int[] splitGrow3D(int ni, int nj, int nk, double dxi, double dyi, double dzi,
		  						boolean[] im, boolean[] bw, int nthr) {
	// Voxels outside bw are marked for the distance transform, so each one gets the index of its
	// nearest bw voxel.
	boolean[] maskedX = new boolean[bw.length];
	for (int i=0; i<bw.length; i++) {
		maskedX[i] = !bw[i];
	}
	xEucDistTransDxyzInd dxyz = new xEucDistTransDxyzInd(ni, nj, nk, dxi, dyi, dzi, maskedX);
	if (nthr>1) dxyz.calcDist(nthr);
	else if (nthr==0 || nthr==1) dxyz.calcDist();
	else dxyz.calcDist(Runtime.getRuntime().availableProcessors());
	int[] rind = dxyz.rind;
	int[][] label = xLabeln.bwLabeln(ni, nj, nk, bw, 26);
	int[] lm = new int[label[0].length];
	for (int i=0; i<label[0].length; i++) {
		// Index 0 doubles as "no nearest voxel", so a voxel whose nearest foreground is voxel 0
		// keeps label 0.
		if (rind[i]>0) lm[i] = label[0][rind[i]];
	}
	int[] res = new int[lm.length];
	for (int i=0; i<res.length; i++) {
		if (im[i]) res[i] = lm[i];
	}
	return res;
	}


/**
 * Assigns every voxel the label of its nearest labelled (nonzero) voxel in bw;
 * the result is restricted to the voxels set in im.
 */
public static int[] splitGrow3D(int ni, int nj, int nk, double dxi, double dyi, double dzi,
		  						boolean[] im, int[] bw, int nthr) {
	// Only label 0 counts as background; every nonzero label is a seed to grow from.
	boolean[] maskedX = new boolean[bw.length];
	for (int i=0; i<bw.length; i++) {
		if (bw[i]==0) maskedX[i] = true;
	}
	xEucDistTransDxyzInd dxyz = new xEucDistTransDxyzInd(ni, nj, nk, dxi, dyi, dzi, maskedX);
	if (nthr>1) dxyz.calcDist(nthr);
	else if (nthr==0 || nthr==1) dxyz.calcDist();
	else dxyz.calcDist(Runtime.getRuntime().availableProcessors());
	int[] rind = dxyz.rind;
	int[] lm = new int[bw.length];
	for (int i=0; i<bw.length; i++) {
		// The label is read straight from bw at the nearest index; no connected-component
		// labelling is needed here.
		if (rind[i]>0) lm[i] = bw[rind[i]];
	}
	int[] res = new int[lm.length];
	for (int i=0; i<res.length; i++) {
		if (im[i]) res[i] = lm[i];
	}
	return res;
	}

}
