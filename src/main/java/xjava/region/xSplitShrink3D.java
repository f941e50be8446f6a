/*
 * Splits a 3D binary mask into parts by removing voxels in the order given by a distance transform
 * while keeping local topology. A voxel whose removal leaves its 26-neighbourhood connected is
 * simply eroded; otherwise it is tested as a split point. distSort builds the per-voxel distance
 * map and the visiting order. splitShrink3D walks that order, using the createNeighbours offsets,
 * checkAllowedA/B (with growNeighoursA/B, and isIn at the volume border) to test local
 * connectivity, and region growing to judge the pieces around a point. Two copies of the mask are
 * shared through the walk: erode holds what is left of the shrinking mask, and ret1 holds the
 * split result that is returned.
 */
package xjava.region;

import java.io.PrintStream;

import xjava.environment.xEnv;
import xjava.file.xTextFileReader;
import xjava.morph.xEucDistTransDxyz;
import xjava.utilities.xPrintMask;

public class xSplitShrink3D {

	/**
	 * Stream for the progress messages printed when message > 0; it is public and static, so
	 * replacing it redirects the output of every call.
	 */
	public static PrintStream ps = System.out;
	
	/**
	 * Convenience form: no split counter, distance map and order computed by distSort, and no
	 * progress output.
	 */
	public static boolean[] splitShrink3D(int width, int height, int depth, double scaleX, double scaleY, double scaleZ, boolean[] mask, double factor, int threadNum){
		return splitShrink3D(width, height, depth, scaleX, scaleY, scaleZ, mask, factor, threadNum, null, null, null, 0);
	}
	
	public static boolean[] splitShrink3D(int width, int height, int depth, double scaleX, double scaleY, double scaleZ, boolean[] mask, double factor, int threadNum, int[] splitNum){
		return splitShrink3D(width, height, depth, scaleX, scaleY, scaleZ, mask, factor, threadNum, splitNum, null, null, 0);
	}
	
	public static boolean[] splitShrink3D(int width, int height, int depth, double scaleX, double scaleY, double scaleZ, boolean[] mask, double factor, int threadNum, int[] splitNum, double[] dist, int[] order){
		return splitShrink3D(width, height, depth, scaleX, scaleY, scaleZ, mask, factor, threadNum, splitNum, dist, order, 0);
	}	
	
	/**
	 * The distance map and order are computed only when either one is missing, so a caller may
	 * pass element 0 (dist) and element 1 (order) of an earlier distSort result and skip the
	 * transform.
	 */
	public static boolean[] splitShrink3D(int width, int height, int depth, double scaleX, double scaleY, double scaleZ, boolean[] mask, double factor, int threadNum, int[] splitNum, double[] dist, int[] order, int message){
		if(dist==null || order==null){
			Object[] ret = distSort(width, height, depth, scaleX, scaleY, scaleZ, mask, threadNum);
			dist = (double[])ret[0];
			order = (int[])ret[1];
		}
		return splitShrink3D(width, height, depth, mask, factor, threadNum, splitNum, dist, order, message);		
	}
	
	public static boolean[] splitShrink3D(int width, int height, int depth, boolean[] mask, double factor, int threadNum, int[] splitNum, double[] dist, int[] order){
		return splitShrink3D(width, height, depth, mask, factor, threadNum, splitNum, dist, order, 0);
	}
	
	/**
	 * Earlier variant of the split shrink: every candidate point is checked by region growing.
	 */
	public static boolean[] splitShrink3DOLD(int width, int height, int depth, boolean[] mask, double factor, int threadNum, int[] splitNum, double[] dist, int[] order, int message) {
		// Same walk as the variant below, but without registering kept points, so every non-simple
		// point is examined again. A neighbouring piece needs only more than one voxel, and the
		// size and depth tests run only when factor < 1; with factor >= 1, any remaining
		// foreground neighbour makes the point a split point.
		try {
			Object[] ret = createNeighbours(width, height, depth);
			int[] index = (int[]) ret[0],
					xInc = (int[]) ret[1],
					yInc = (int[]) ret[2],
					zInc = (int[]) ret[3];
			boolean[] erode = mask.clone();
			boolean[] ret1 = mask.clone();
			for (int i = 0; i < order.length; i++) {
				double currDist = dist[order[i]];
				if (message > 0) {
					if (i % (order.length / message + 1) == 0) {
						ps.println("current distance: " + currDist);
					}
				}
				//check boundary points
				int x = order[i] % width,
						y = order[i] / width % height,
						z = order[i] / (width * height);
				boolean checkResult = false;
				if (1 <= x && x < width - 1 && 1 <= y && y < height - 1
						&& 1 <= z && z < depth - 1) {
					if (checkAllowedA(erode, order[i], index)) {
						checkResult = true;
					}
				} else {
					if (checkAllowedB(width, height, depth, erode, order[i], index, xInc, yInc, zInc)) {
						checkResult = true;
					}
				}
				if (checkResult) {
					//nop
					erode[order[i]] = false;
				} else {
					erode[order[i]] = false;					
					boolean[] region = new boolean[3 * 3 * 3];
					int re = 0;
					boolean validPoint=false;
					for(int j=0; !validPoint && j<index.length; j++){
						if(index[j]!=0
								&& 0<=x+xInc[j] && x+xInc[j]<width 
								&& 0<=y+yInc[j] && y+yInc[j]<height 
								&& 0<=z+zInc[j] && z+zInc[j]<depth
								&& erode[order[i]+index[j]]){
							validPoint=true;
						}
					}
					re = validPoint? 1: 0;
					if (factor < 1) {
						for (int j = 0; re == 1 && j < index.length; j++) {
							if (index[j] != 0 && !region[xInc[j] + 1 + (yInc[j] + 1) * 3 + (zInc[j] + 1) * 9]
									&& 0 <= x + xInc[j] && x + xInc[j] < width
									&& 0 <= y + yInc[j] && y + yInc[j] < height
									&& 0 <= z + zInc[j] && z + zInc[j] < depth
									&& erode[order[i] + index[j]]) {
								int[] regAll = xnn7RegGrow3D.reggro3D(width, height, depth, order[i] + index[j], 26, erode);
								//the neighbouring region has to contain more than one point
								if (regAll.length <= 1) {
									re = 0;
								}
								double regDist = 0;
								for (int k = 0; k < regAll.length; k++) {
									int incX = regAll[k] % width - x,
											incY = regAll[k] / width % height - y,
											incZ = regAll[k] / (width * height) - z;
									if (Math.abs(incX) <= 1 && Math.abs(incY) <= 1 && Math.abs(incZ) <= 1) {
										region[incX + 1 + (incY + 1) * 3 + (incZ + 1) * 3 * 3] = true;
									}
									regDist = dist[regAll[k]] > regDist ? dist[regAll[k]] : regDist;
								}
								// Prints every grown piece to System.out, not to ps, whatever the
								// value of message.
								System.out.println("region growing " + regAll.length + ", " + regDist);
								if (!(currDist <= regDist * factor)) {
									//disallowed
									re = 0;
								}
							}
						}
					}
					// Restored before growing, so that growth from the point joins all the pieces
					// it touches.
					erode[order[i]] = true;
					if (re == 1) {
						//real erosion
						int[] regAll = xnn7RegGrow3D.reggro3D(width, height, depth, order[i], 26, ret1);
						for (int j = 0; j < regAll.length; j++) {
							ret1[regAll[j]] = false;
						}
						int[] regErode = xnn7RegGrow3D.reggro3D(width, height, depth, order[i], 26, erode);
						for (int j = 0; j < regErode.length; j++) {
							ret1[regErode[j]] = true;
						}
						if (splitNum != null && regAll.length > 1 && regErode.length > 0) {
							splitNum[0]++;
						}						
						erode[order[i]] = false;
						ret1[order[i]] = false;
					}
				}
			}
			return ret1;
		} catch (Throwable oops) {
			throw oops;
		}
	}
	
	//check neighbours only during the process
	public static boolean[] splitShrink3D(int width, int height, int depth, boolean[] mask, double factor, int threadNum, int[] splitNum, double[] dist, int[] order, int message) {
		// dist must be indexed by voxel and order must hold voxel indices; each entry of order is
		// visited and decided once, and later decisions see the erode and regPoint changes made by
		// earlier ones.
		try {
			Object[] ret = createNeighbours(width, height, depth);
			int[] index = (int[]) ret[0],
					xInc = (int[]) ret[1],
					yInc = (int[]) ret[2],
					zInc = (int[]) ret[3];
			boolean[] erode = mask.clone();
			boolean[] ret1 = mask.clone();
			// Points decided as kept; a non-simple point touching one of them is kept as well,
			// without any region growing.
			boolean[] regPoint = new boolean[mask.length];
			long time=System.currentTimeMillis();
			for (int i = 0; i < order.length; i++) {
				double currDist = dist[order[i]];
				if (message > 0) {
					if (i % (order.length / message + 1) == 0) {
						// Printed about message times in all; for example, 1000 points and message
						// 10 give a step of 1000/10+1 = 101 points.
						ps.println("current distance: " + currDist+", "+((System.currentTimeMillis()-time)/1000)+" [sec]");
					}
				}
				//check boundary points 
				int x = order[i] % width,
						y = order[i] / width % height,
						z = order[i] / (width * height);
				// x, y and z above are decoded from idx = x + y*width + z*width*height; for
				// example, width 10, height 5 and idx 123 give x 3, y 2, z 2. Only points at least
				// one voxel inside every face use checkAllowedA, which reads all 26 offsets
				// without bounds checks.
				boolean checkResult = false;
				if (1 <= x && x < width - 1 && 1 <= y && y < height - 1
						&& 1 <= z && z < depth - 1) {
					if (checkAllowedA(erode, order[i], index)) {
						checkResult = true;
					}
				} else {
					// Points on a face of the volume go through checkAllowedB, which ignores
					// offsets that isIn places outside the volume.
					if (checkAllowedB(width, height, depth, erode, order[i], index, xInc, yInc, zInc)) {
						checkResult = true;
					}
				}				
				// True means the point is already gone from erode or its foreground neighbours
				// stay connected without it, so removing it cannot split anything.
				if (checkResult) {
					//nop
					erode[order[i]] = false;
				} else {								
					//check if near points are confirmed valid 
					{
						// A kept point next to this one decides it: this point is kept too and
						// stays set in erode.
						boolean isNearPointValid=false;
						for(int j=0; !isNearPointValid && j<index.length; j++){
							if(index[j]!=0
									&& 0<=x+xInc[j] && x+xInc[j]<width 
									&& 0<=y+yInc[j] && y+yInc[j]<height 
									&& 0<=z+zInc[j] && z+zInc[j]<depth
									&& regPoint[order[i]+index[j]]){
								isNearPointValid=true;
							}
						}						
						if(isNearPointValid){
							regPoint[order[i]]=true;
							continue;
						}
					}
					
					//------------------------------
					boolean validPoint=false;
					// The point is taken out of erode for the test, so growth from a neighbour
					// sees only what would remain after removal.
					erode[order[i]] = false;					
					// region[j] marks neighbour positions already covered by a grown piece,
					// indexed like createNeighbours as x+1 + (y+1)*3 + (z+1)*9, so each piece
					// touching the point is grown only once.
					boolean[] region = new boolean[3 * 3 * 3];
					//check if neighbouring points are valid
					for(int j=0; !validPoint && j<index.length; j++){
						if(index[j]!=0
								&& 0<=x+xInc[j] && x+xInc[j]<width 
								&& 0<=y+yInc[j] && y+yInc[j]<height 
								&& 0<=z+zInc[j] && z+zInc[j]<depth
								&& erode[order[i]+index[j]]){
							validPoint=true;
						}
					}
					//check if the region is large enough
					if (validPoint) {
						// Every piece touching the point must pass; the loop stops at the first
						// piece that fails, leaving validPoint false. A piece passes when it has
						// more than 4 voxels and the current distance is at most factor times the
						// largest distance inside it. For example, factor 0.5, current distance 3
						// and piece maximum 5 give 3 <= 2.5, which fails.
						for (int j = 0; validPoint && j < index.length; j++) {
							if (index[j] != 0 && !region[xInc[j] + 1 + (yInc[j] + 1) * 3 + (zInc[j] + 1) * 9]
									&& 0 <= x + xInc[j] && x + xInc[j] < width
									&& 0 <= y + yInc[j] && y + yInc[j] < height
									&& 0 <= z + zInc[j] && z + zInc[j] < depth
									&& erode[order[i] + index[j]]) {
								int[] regAll = xnn7RegGrow3D.reggro3D(width, height, depth, order[i] + index[j], 26, erode);
								//new valid region
								if (regAll.length > 4) {
									validPoint = true;
								} else {
									validPoint = false;
								}
								double regDist = 0;
								for (int k = 0; k < regAll.length; k++) {
									int incX = regAll[k] % width - x,
											incY = regAll[k] / width % height - y,
											incZ = regAll[k] / (width * height) - z;
									if (Math.abs(incX) <= 1 && Math.abs(incY) <= 1 && Math.abs(incZ) <= 1) {
										region[incX + 1 + (incY + 1) * 3 + (incZ + 1) * 3 * 3] = true;
									}
									regDist = dist[regAll[k]] > regDist ? dist[regAll[k]] : regDist;
								}
								if (!(currDist <= regDist * factor)) {
									validPoint = false;
								}
							}
						}
					}

					// Set again so that growth from the point in erode joins the pieces around it;
					// it is cleared only if the point is eroded.
					erode[order[i]] = true;
					
					//erode or register
					if (validPoint) {
						//real erosion
						int center=order[i];
						// In ret1, the whole component containing the point is cleared and then
						// refilled with what erode still connects to the point, so voxels already
						// eroded from that component drop out of the result.
						int[] regAll = xnn7RegGrow3D.reggro3D(width, height, depth, center, 26, ret1);
						for (int j = 0; j < regAll.length; j++) {
							ret1[regAll[j]] = false;
						}
						int[] regErode = xnn7RegGrow3D.reggro3D(width, height, depth, center, 26, erode);
						for (int j = 0; j < regErode.length; j++) {
							ret1[regErode[j]] = true;
						}
						// Counts one split when the ret1 component held more than the point
						// itself.
						if (splitNum != null && regAll.length > 1 && regErode.length > 0) {
							splitNum[0]++;
						}						
						// The point itself ends up absent from both the shrinking mask and the
						// result.
						erode[order[i]] = false;
						ret1[order[i]] = false;
					} else {
						//register as kept
						regPoint[order[i]]=true;
					}
				}
			}
			return ret1;
		} catch (Throwable oops) {
			throw oops;
		}
	}
	
	/**
	 * Returns {distance map over all voxels, visiting order, distances matching that order}. The
	 * order keeps only voxels set in mask whose distance is not negative, in the sequence that
	 * calcDistSort gives.
	 */
	public static Object[] distSort(int width, int height, int depth, double scaleX, double scaleY, double scaleZ, boolean[] mask, int threadNum){
		xEucDistTransDxyz edt = new xEucDistTransDxyz(width, height, depth, scaleX, scaleY, scaleZ, mask);
		Object[] searchar=null;
		// A threadNum of 0 or 1 selects the single-threaded transform.
		if(threadNum<=1){
			searchar = edt.calcDistSort();
		}else{
			searchar=edt.calcDistSort(threadNum);
		}
		double[] distT = edt.result;
		double[] disttemp = (double[]) searchar[0];
		int[] order = (int[]) searchar[1];
		// References to the transform and its arrays are dropped, and a collection is requested,
		// before the filtered copies are allocated.
		searchar=null;
		edt=null;
		System.gc();
		{
		int[] orderT = new int[order.length];
		double[] distT2 = new double[disttemp.length];
		int c = 0;
		for (int i = 0; i < order.length; i++) {
			if (mask[order[i]] && distT[order[i]] >= 0) {
				distT2[c] = disttemp[i];
				orderT[c++] = order[i];
			}
		}
		// Trims the filtered arrays to the c entries that were kept.
		int[] orderT2 = new int[c];
		System.arraycopy(orderT, 0, orderT2, 0, c);
		double[] distT3 = new double[c];
		System.arraycopy(distT2, 0, distT3, 0, c);
		return new Object[]{distT, orderT2, distT3};
		}
	}

	/**
	 * Decides whether center can leave erode without changing local connectivity. It returns true
	 * if the voxel is already absent. It returns false if the voxel is isolated (cnt also counts
	 * the centre, so cnt 1 means no foreground neighbour) or if its foreground neighbours form
	 * more than one piece when joined only through the cube without the centre.
	 */
	static boolean checkAllowedA(boolean[] erode, int center, int[] index) {
		if (!erode[center]) {
			return true;
		}
		int cnt = 0;
		for (int j = 0; j < index.length; j++) {
			if (erode[center + index[j]]) {
				cnt++;
			}
		}
		if (cnt == 1) {
			return false;
		}

		int firstDetected = 13;
		int j2 = 0;
		// Finds the first foreground neighbour position, skipping the centre 13; since cnt is at
		// least 2 here, one exists.
		while (j2 == firstDetected || j2 < index.length && !erode[center + index[j2]]) {
			j2++;
		}
		if (j2 < index.length) {
			//j2 & center are connected
			firstDetected = j2;
			// Marks the foreground positions reachable from that neighbour; any position left
			// unmarked but set in erode belongs to another piece.
			boolean[] conntected = growNeighoursA(erode, center, firstDetected, index);
			// The start and the centre are set by hand, because the search marks the start only if
			// it reaches it again and never visits 13.
			conntected[firstDetected] = true;
			conntected[13] = true;
			for (int j3 = 0; j3 < conntected.length; j3++) {
				if (!conntected[j3] && erode[center + index[j3]]) {
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Same test as checkAllowedA for points on a face of the volume; each offset is checked with
	 * isIn first, so neighbours outside the volume count as background.
	 */
	static boolean checkAllowedB(int width, int height, int depth, boolean[] erode, int center, int[] index, int[] xInc, int[] yInc, int[] zInc) {
		if (!erode[center]) {
			return true;
		}
		int cnt = 0;
		for (int j = 0; j < index.length; j++) {
			if (isIn(width, height, depth, center, xInc[j], yInc[j], zInc[j])) {
				if (erode[center + index[j]]) {
					cnt++;
				}
			}
		}
		if (cnt == 1) {
			return false;
		}

		int firstDetected = 13;
		int j2 = 0;
		while (j2 == firstDetected
				|| j2 < index.length
				&& !(isIn(width, height, depth, center, xInc[j2], yInc[j2], zInc[j2]) && erode[center + index[j2]])) {
			j2++;
		}
		if (j2 < index.length) {
			//j2 & center are connected
			firstDetected = j2;
			boolean[] conntected = growNeighoursB(width, height, depth, erode, center, firstDetected, index, xInc, yInc, zInc);
			conntected[firstDetected] = true;
			conntected[13] = true;
			for (int j3 = 0; j3 < conntected.length; j3++) {
				if (!conntected[j3] && isIn(width, height, depth, center, xInc[j3], yInc[j3], zInc[j3]) && erode[center + index[j3]]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Depth-first search over the cube positions from position current, stepping only to positions
	 * set in erode. No row lists 13 and row 13 is empty, so no path passes through the centre.
	 */
	private static boolean[] growNeighoursA(boolean[] erode, int center, int current, int[] index) {
		// Row k lists the cube positions adjacent to position k, in the ordering of
		// createNeighbours.
		int[][] neighbours = {
			{1, 3, 9, 4, 10, 12},
			{2, 0, 4, 10, 5, 3, 11, 9, 14, 12},
			{1, 5, 11, 4, 10, 14},
			{4, 6, 0, 12, 7, 1, 15, 9, 16, 10},
			{5, 3, 7, 1, 8, 6, 2, 0, 14, 12, 16, 10, 17, 15, 11, 9},
			{4, 8, 2, 14, 7, 1, 17, 11, 16, 10},
			{7, 3, 15, 4, 16, 12},
			{8, 6, 4, 16, 5, 3, 17, 15, 14, 12},
			{7, 5, 17, 4, 16, 14},
			{10, 12, 18, 0, 19, 21, 1, 3, 22, 4},
			{11, 9, 19, 1, 14, 12, 20, 18, 22, 2, 0, 4, 23, 21, 5, 3},
			{10, 14, 20, 2, 19, 23, 1, 5, 22, 4},
			{15, 9, 21, 3, 16, 10, 22, 24, 18, 4, 6, 0, 25, 19, 7, 1},
			{},
			{17, 11, 23, 5, 16, 10, 22, 26, 20, 4, 8, 2, 25, 19, 7, 1},
			{16, 12, 24, 6, 25, 21, 7, 3, 22, 4},
			{17, 15, 25, 7, 14, 12, 26, 24, 22, 8, 6, 4, 23, 21, 5, 3},
			{16, 14, 26, 8, 25, 23, 7, 5, 22, 4},
			{19, 21, 9, 22, 10, 12},
			{20, 18, 22, 10, 23, 21, 11, 9, 14, 12},
			{19, 23, 11, 22, 10, 14},
			{22, 24, 18, 12, 25, 19, 15, 9, 16, 10},
			{23, 21, 25, 19, 26, 24, 20, 18, 14, 12, 16, 10, 17, 15, 11, 9},
			{22, 26, 20, 14, 25, 19, 17, 11, 16, 10},
			{25, 21, 15, 22, 16, 12},
			{26, 24, 22, 16, 23, 21, 17, 15, 14, 12},
			{25, 23, 17, 22, 16, 14},};

		//stack based search over the 3x3x3 neighbourhood
		int[] check = new int[neighbours.length];
		check[0] = current;
		int c = 1;
		boolean[] conntected = new boolean[index.length];
		boolean[] visited = new boolean[neighbours.length];
		int dep = 0;
		while (c > 0) {
			//take the last pushed point
			int curr = check[c - 1];
			c--;
			for (int j = 0; j < neighbours[curr].length; j++) {
				int currNNIndex = neighbours[curr][j];
				if (!visited[currNNIndex] && erode[center + index[currNNIndex]]) {
					// A position is pushed only while unvisited and is marked visited at once, so
					// with the start pushed once more the 27 stack slots suffice.
					check[c++] = currNNIndex;
					conntected[currNNIndex] = true;
				}
				// Visited is set for background positions too, so each position is tested once.
				visited[currNNIndex] = true;
			}
		}
		return conntected;
	}

	/**
	 * Same search as growNeighoursA, skipping positions that isIn places outside the volume.
	 */
	private static boolean[] growNeighoursB(int width, int height, int depth, boolean[] erode, int center, int current, int[] index, int[] xInc, int[] yInc, int[] zInc) {
		int[][] neighbours = {
			{1, 3, 9, 4, 10, 12},
			{2, 0, 4, 10, 5, 3, 11, 9, 14, 12},
			{1, 5, 11, 4, 10, 14},
			{4, 6, 0, 12, 7, 1, 15, 9, 16, 10},
			{5, 3, 7, 1, 8, 6, 2, 0, 14, 12, 16, 10, 17, 15, 11, 9},
			{4, 8, 2, 14, 7, 1, 17, 11, 16, 10},
			{7, 3, 15, 4, 16, 12},
			{8, 6, 4, 16, 5, 3, 17, 15, 14, 12},
			{7, 5, 17, 4, 16, 14},
			{10, 12, 18, 0, 19, 21, 1, 3, 22, 4},
			{11, 9, 19, 1, 14, 12, 20, 18, 22, 2, 0, 4, 23, 21, 5, 3},
			{10, 14, 20, 2, 19, 23, 1, 5, 22, 4},
			{15, 9, 21, 3, 16, 10, 22, 24, 18, 4, 6, 0, 25, 19, 7, 1},
			{},
			{17, 11, 23, 5, 16, 10, 22, 26, 20, 4, 8, 2, 25, 19, 7, 1},
			{16, 12, 24, 6, 25, 21, 7, 3, 22, 4},
			{17, 15, 25, 7, 14, 12, 26, 24, 22, 8, 6, 4, 23, 21, 5, 3},
			{16, 14, 26, 8, 25, 23, 7, 5, 22, 4},
			{19, 21, 9, 22, 10, 12},
			{20, 18, 22, 10, 23, 21, 11, 9, 14, 12},
			{19, 23, 11, 22, 10, 14},
			{22, 24, 18, 12, 25, 19, 15, 9, 16, 10},
			{23, 21, 25, 19, 26, 24, 20, 18, 14, 12, 16, 10, 17, 15, 11, 9},
			{22, 26, 20, 14, 25, 19, 17, 11, 16, 10},
			{25, 21, 15, 22, 16, 12},
			{26, 24, 22, 16, 23, 21, 17, 15, 14, 12},
			{25, 23, 17, 22, 16, 14},};

		//stack based search over the 3x3x3 neighbourhood
		int[] check = new int[neighbours.length];
		check[0] = current;
		int c = 1;
		boolean[] conntected = new boolean[index.length];
		boolean[] visited = new boolean[neighbours.length];
		int dep = 0;
		while (c > 0) {
			//take the last pushed point
			int curr = check[c - 1];
			c--;
			for (int j = 0; j < neighbours[curr].length; j++) {
				int currNNIndex = neighbours[curr][j];
				if (!visited[currNNIndex]) {
					if (isIn(width, height, depth, center, xInc[currNNIndex], yInc[currNNIndex], zInc[currNNIndex])) {
						if (erode[center + index[currNNIndex]]) {
							check[c++] = currNNIndex;
							conntected[currNNIndex] = true;
						}
					}
				}
				visited[currNNIndex] = true;
			}
		}
		return conntected;
	}

	/**
	 * Checks the neighbour by coordinates rather than by linear index, because a linear offset
	 * wraps: at x = width-1, offset +1 lands on x = 0 of the next row.
	 */
	private static boolean isIn(int width, int height, int depth, int center, int incX, int incY, int incZ) {
		if (0 <= center % width + incX && center % width + incX < width
				&& 0 <= center / width % height + incY && center / width % height + incY < height
				&& 0 <= center / (width * height) + incZ && center / (width * height) + incZ < depth) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds the 27 offsets of the 3x3x3 cube with x varying fastest, then y, then z, so position
	 * 13 is the centre (0,0,0) and position j equals (x+1) + (y+1)*3 + (z+1)*9.
	 */
	static Object[] createNeighbours(int width, int height, int depth) {
		int[] xInc = new int[3 * 3 * 3],
				yInc = new int[3 * 3 * 3],
				zInc = new int[3 * 3 * 3];
		int c0 = 0;
		for (int k1 = -1; k1 <= 1; k1++) {
			for (int j1 = -1; j1 <= 1; j1++) {
				for (int i1 = -1; i1 <= 1; i1++) {
					xInc[c0] = i1;
					yInc[c0] = j1;
					zInc[c0] = k1;
					c0++;
				}
			}
		}
		int[] index = new int[xInc.length];
		for (int i = 0; i < index.length; i++) {
			// For example, width 10 and height 5 give position 0, at (-1,-1,-1), the offset -1 -
			// 10 - 50 = -61.
			index[i] = xInc[i] + yInc[i] * width + zInc[i] * width * height;
		}
		return new Object[]{index, xInc, yInc, zInc};
	}
	
	/**
	 * Test driver: loads a mask file from a folder under HOME, chosen by the index in the first
	 * argument (file 0 by default, exit when the index is past the list). It runs the split with
	 * unit scales, factor 1 and one thread per processor, then prints the result and the split
	 * count.
	 */
	public static void main(String[] arg) {
		try {
			double scaleX = 1, scaleY = 1, scaleZ = 1;			
			boolean[] mask;
			String defPath = xEnv.getEnv("HOME") + "xjava/morph/Develop/",
					tags[] = new String[]{
						"xMsk00.txt",
						"xMsk01.txt",
						"xMsk02.txt",
						"xMsk03.txt",
						"xMsk04.txt",
						"xMsk05.txt",
						"xMsk06.txt",
						"xMsk07.txt",
						"xMsk08.txt",
						"xMskAA.txt",
						"xMskCa.txt",
						"xMskCb.txt",
						"xMskWa.txt",
						"xMskWb.txt",
						"xMskSa.txt",
						"xMskSb.txt",
						"xMskLa.txt",
						"xMskLb.txt",
						"xMskKa.txt",
						"xMskFa.txt",
						"xMskRa.txt",
						"xMskVa.txt",
						"xMskVb.txt",
						"xMskS1.txt",
						"xMskS2.txt",
						"xMskS3.txt",};
			String path = defPath + "xMsk00.txt";
			{
				if (arg.length > 0) {
					int loc = Integer.parseInt(arg[0]);
					if (loc < tags.length) {
						path = defPath + tags[loc];
					} else {
						System.exit(0);
					}
				}
			}

			double factor = 1;
			int threadNum = Runtime.getRuntime().availableProcessors();
			// readMask yields {width, height, depth, mask} as read below.
			Object[] obj = xTextFileReader.readMask(path);
			int width = (Integer) obj[0],
					height = (Integer) obj[1],
					depth = (Integer) obj[2];
			scaleX = 1;
			scaleY = 1;
			scaleZ = 1;
			mask = (boolean[]) obj[3];
			boolean[] mask2 = mask.clone();
			int[] sp = new int[1];
			boolean[] ret = splitShrink3D(width, height, depth, scaleX, scaleY, scaleZ, mask, factor, threadNum, sp);
			xPrintMask.printMsk(width, height, depth, ret, mask);
			System.out.println("Number of splits: "+sp[0]);
		} catch (Throwable oops) {
			throw oops;
		}
	}
}
