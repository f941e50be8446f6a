/*
 * Finds regional maxima in a 3D volume stored as a flat array indexed x + y*mx + z*mx*my, and
 * returns one linear index per maximum region, placed at its rounded center of mass. Each
 * localMax3Dbuf call builds the 26 neighbour offsets, then uses the shared walker fields to visit
 * in-bounds neighbours and the shared queue to flood fill. The first pass clears every voxel with
 * a strictly higher neighbour, along with its equal-valued connected plateau. The second pass
 * groups the voxels still set into 26-connected components and averages their coordinates.
 */
package xjava.utilities;

import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;

public class xImRegionalMax3D {
	/**
	 * Volume size in voxels; every buffer passed in must hold at least mx*my*mz values.
	 */
	private int mx, my, mz;
	/**
	 * Walker state: the coordinates and linear index of the current center voxel, and the next
	 * slot in the offset tables to try.
	 */
	private int wx, wy, wz, wxyz, wpos;
	/**
	 * Per-neighbour offsets in x, y and z, plus sxyz, the same offset folded into one linear index
	 * step.
	 */
	private int sx[], sy[], sz[], sxyz[];
	/**
	 * Queue of voxel indices shared by both flood fills; it is empty again whenever a fill
	 * finishes.
	 */
	private Vector stack;
	
	public static void main(String[] args) {
		try {
	        int[][] data = xImageVolIO.readIma("E:/Data/Images/SLS/20100901_NeutronScattering/binary/tif/bid350StripResFessler/xybinary_270_064_448.tif");
	        int mx = data[1][0];
	        int my = data[1][1];
	        // With mz = 1 the image is a single slice, so only the 8 in-plane neighbours are ever
	        // in bounds.
	        int mz = 1;
	        int pixels[] = data[0];
	        xDisplay.DispIma(mx, my, pixels, "image", true, 0);
	
	        int cmv[] = xImRegionalMax3D.localMax3Dbuf(mx, my, mz, pixels);
	        int pixels2[] = pixels.clone();
	        // Marks each returned center with 255 on a copy, so the first display keeps the
	        // unmarked pixels.
	        for (int i = 0; i<cmv.length; i++) pixels2[cmv[i]] = 255;
	        xDisplay.DispIma(mx, my, pixels2, "image", true, 0);
		} catch (Throwable t) {
			throw sneakyThrow( t );
		};
	}

	/** Rethrows the given throwable unchanged, without wrapping checked exceptions. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
	
	public xImRegionalMax3D(int mx, int my, int mz) {
		this.mx = mx;
		this.my = my;
		this.mz = mz;
	}
	
	/**
	 * Each static wrapper makes a fresh instance, so walker and queue state are never shared
	 * between calls.
	 */
	public static int[] localMax3Dbuf(int mx, int my, int mz, int buffer[]) {
		return new xImRegionalMax3D(mx,my,mz).localMax3Dbuf(buffer);
	}

	public static int[] localMax3Dbuf(int mx, int my, int mz, float buffer[]) {
		return new xImRegionalMax3D(mx,my,mz).localMax3Dbuf(buffer);
	}

	public static int[] localMax3Dbuf(int mx, int my, int mz, double buffer[]) {
		return new xImRegionalMax3D(mx,my,mz).localMax3Dbuf(buffer);
	}

	public int[] localMax3Dbuf(int buffer[]) {
		int neighbours = 26;
		createNeighbours(neighbours);
		// Results start with room for 256 centers and are doubled as needed.
		int[] cmv = new int[256];
		int cind = 0;
		stack = new Vector();
		// 1. Find plateau points
		boolean done[] = new boolean[mx*my*mz];
		// True means the voxel is still a candidate maximum.
		for (int i = 0; i<done.length; i++) done[i] = true;
		// i advances in step with (a, j, k), so it always equals a + j*mx + k*mx*my.
		for (int k = 0, i = 0; k < mz; k++)
			for (int j = 0; j < my; j++)
				for (int a = 0; a < mx; a++, i++)
					if (done[i]) {
						// Check if any neighbour is higher
						boolean notplat = false;
						nhSetWalkerLocation(i);
						while (true) {
							int loc = nhGetNextInboundsNeighbor();
							if (loc == Integer.MIN_VALUE) break;
							// Only a strictly greater neighbour disqualifies; equal neighbours
							// keep the voxel a candidate.
							if (buffer[loc] > buffer[i]) { notplat = true; break; }
						}
						if (notplat) {
							// Repaint the plateau
							int pln = buffer[i];
							// Floods out from i through connected voxels of the same value: the
							// whole plateau touches a higher voxel, so none of it is a maximum.
							// Clearing done as each voxel is queued keeps it from being queued
							// twice.
							stackPush(i);
							done[i] = false; 
							while (stack.size() > 0) {						
								int loc = stackPop();					
								nhSetWalkerLocation(loc);
								while (true) {
									int lc = nhGetNextInboundsNeighbor();
									if (lc == Integer.MIN_VALUE) break;
									if (done[lc] && buffer[lc] == pln) {
										stackPush(lc);
										done[lc] = false;
									}
								}
							}
						}
					}
		// 2. Remove plateu points and calculate center of mass of the remaining points
		for (int i = 0; i<done.length; i++) {
			// A voxel still set here survived the first pass, and every remaining neighbour of it
			// has the same value, since a lower one would have been cleared.
			if (!done[i]) continue;
			// found CC, need to calculate CM
			int number = 1;
			
			// Splits the index into coordinates, e.g. mx=10, my=5, i=123 gives x=3, y=12%5=2,
			// z=123/50=2.
			double sumx = (i%mx);
			double sumy = (i/mx)%my;
			double sumz = (i/(mx*my));
			done[i] = false;
			stackPush(i);					
			while (stack.size() > 0) {				
				int loc0 = stackPop();					
				nhSetWalkerLocation(loc0);						
				while (true) {
					int lc = nhGetNextInboundsNeighbor();
					if (lc == Integer.MIN_VALUE) break;
					// Any remaining neighbour joins the component, so each component is one
					// connected plateau of maxima.
					if (done[lc]) {
						stackPush(lc);
						number++;
						sumx += (lc%mx);
						sumy += (lc/mx)%my;
						sumz += (lc/(mx*my));
						done[lc] = false;							
					}
				}
			}
			// Rounds the mean coordinates and re-linearizes; e.g. voxels (2,3,0) and (3,3,0) with
			// mx=10 give x=2.5→3, y=3, index 3+30=33.
			cmv[cind++] = (int) Math.round(sumx/number) +
			  (int) Math.round(sumy/number)*mx +
			  (int) Math.round(sumz/number)*mx*my;
			// Grows as soon as the array is full, so the next write always has room.
			if (cind >= cmv.length) { // allocate more memory
				int[] cmvtmp = new int[2*cmv.length];
				System.arraycopy(cmv, 0, cmvtmp, 0, cmv.length);
				cmv = cmvtmp;
			}
		}
		// Trims to the number of centers found; an all-equal volume yields one center.
		int[] cmv1 = new int[cind];
		System.arraycopy(cmv, 0, cmv1, 0, cind);
		return cmv1;
	}

	/**
	 * Same two passes as the int version, comparing float values exactly.
	 */
	public int[] localMax3Dbuf(float buffer[]) {
		int neighbours = 26;
		createNeighbours(neighbours);
		int[] cmv = new int[256];
		int cind = 0;
		stack = new Vector();
		// 1. Find plateau points
		boolean done[] = new boolean[mx*my*mz];
		for (int i = 0; i<done.length; i++) done[i] = true;
		for (int k = 0, i = 0; k < mz; k++)
			for (int j = 0; j < my; j++)
				for (int a = 0; a < mx; a++, i++)
					if (done[i]) {
						// Check if any neighbour is higher
						boolean notplat = false;
						nhSetWalkerLocation(i);
						while (true) {
							int loc = nhGetNextInboundsNeighbor();
							if (loc == Integer.MIN_VALUE) break;
							if (buffer[loc] > buffer[i]) { notplat = true; break; }
						}
						if (notplat) {
							// Repaint the plateau
							float pln = buffer[i];
							stackPush(i);
							done[i] = false; 
							while (stack.size() > 0) {						
								int loc = stackPop();					
								nhSetWalkerLocation(loc);
								while (true) {
									int lc = nhGetNextInboundsNeighbor();
									if (lc == Integer.MIN_VALUE) break;
									if (done[lc] && buffer[lc] == pln) {
										stackPush(lc);
										done[lc] = false;
									}
								}
							}
						}
					}
		// 2. Remove plateu points and calculate center of mass of the remaining points
		for (int i = 0; i<done.length; i++) {
			if (!done[i]) continue;
			// found CC, need to calculate CM
			int number = 1;
			
			double sumx = (i%mx);
			double sumy = (i/mx)%my;
			double sumz = (i/(mx*my));
			done[i] = false;
			stackPush(i);					
			while (stack.size() > 0) {				
				int loc0 = stackPop();					
				nhSetWalkerLocation(loc0);						
				while (true) {
					int lc = nhGetNextInboundsNeighbor();
					if (lc == Integer.MIN_VALUE) break;
					if (done[lc]) {
						stackPush(lc);
						number++;
						sumx += (lc%mx);
						sumy += (lc/mx)%my;
						sumz += (lc/(mx*my));
						done[lc] = false;							
					}
				}
			}
			cmv[cind++] = (int) Math.round(sumx/number) +
			  (int) Math.round(sumy/number)*mx +
			  (int) Math.round(sumz/number)*mx*my;
			if (cind >= cmv.length) { // allocate more memory
				int[] cmvtmp = new int[2*cmv.length];
				System.arraycopy(cmv, 0, cmvtmp, 0, cmv.length);
				cmv = cmvtmp;
			}
		}
		int[] cmv1 = new int[cind];
		System.arraycopy(cmv, 0, cmv1, 0, cind);
		return cmv1;
	}

	/**
	 * Same two passes as the int version, comparing double values exactly.
	 */
	public int[] localMax3Dbuf(double buffer[]) {
		int neighbours = 26;
		createNeighbours(neighbours);
		int[] cmv = new int[256];
		int cind = 0;
		stack = new Vector();
		// 1. Find plateau points
		boolean done[] = new boolean[mx*my*mz];
		for (int i = 0; i<done.length; i++) done[i] = true;
		for (int k = 0, i = 0; k < mz; k++)
			for (int j = 0; j < my; j++)
				for (int a = 0; a < mx; a++, i++)
					if (done[i]) {
						// Check if any neighbour is higher
						boolean notplat = false;
						nhSetWalkerLocation(i);
						while (true) {
							int loc = nhGetNextInboundsNeighbor();
							if (loc == Integer.MIN_VALUE) break;
							if (buffer[loc] > buffer[i]) { notplat = true; break; }
						}
						if (notplat) {
							// Repaint the plateau
							double pln = buffer[i];
							stackPush(i);
							done[i] = false; 
							while (stack.size() > 0) {						
								int loc = stackPop();					
								nhSetWalkerLocation(loc);
								while (true) {
									int lc = nhGetNextInboundsNeighbor();
									if (lc == Integer.MIN_VALUE) break;
									if (done[lc] && buffer[lc] == pln) {
										stackPush(lc);
										done[lc] = false;
									}
								}
							}
						}
					}
		// 2. Remove plateu points and calculate center of mass of the remaining points
		for (int i = 0; i<done.length; i++) {
			if (!done[i]) continue;
			// found CC, need to calculate CM
			int number = 1;
			
			double sumx = (i%mx);
			double sumy = (i/mx)%my;
			double sumz = (i/(mx*my));
			done[i] = false;
			stackPush(i);					
			while (stack.size() > 0) {				
				int loc0 = stackPop();					
				nhSetWalkerLocation(loc0);						
				while (true) {
					int lc = nhGetNextInboundsNeighbor();
					if (lc == Integer.MIN_VALUE) break;
					if (done[lc]) {
						stackPush(lc);
						number++;
						sumx += (lc%mx);
						sumy += (lc/mx)%my;
						sumz += (lc/(mx*my));
						done[lc] = false;							
					}
				}
			}
			cmv[cind++] = (int) Math.round(sumx/number) +
			  (int) Math.round(sumy/number)*mx +
			  (int) Math.round(sumz/number)*mx*my;
			if (cind >= cmv.length) { // allocate more memory
				int[] cmvtmp = new int[2*cmv.length];
				System.arraycopy(cmv, 0, cmvtmp, 0, cmv.length);
				cmv = cmvtmp;
			}
		}
		int[] cmv1 = new int[cind];
		System.arraycopy(cmv, 0, cmv1, 0, cind);
		return cmv1;
	}

	/**
	 * Appends to the back of the queue.
	 */
	private void stackPush(int k) {
		stack.add(new Integer(k));
	}

	/**
	 * Takes from the front, so the fill runs breadth-first; the set of voxels reached is the same
	 * in any order.
	 */
	private int stackPop() {
		int k = ((Integer) stack.get(0)).intValue();
		stack.remove(0);
		return k;
	}

	private void nhSetWalkerLocation(int i) {
		wx = i % mx;
		wy = ((i / mx) % my);
		wz = (i / (mx * my));
		wxyz = i;
		wpos = 0;
	}

	/**
	 * Returns successive in-bounds neighbour indexes of the current center. The per-axis check is
	 * needed because the linear offset alone would wrap, e.g. x=0 with offset -1 lands on the last
	 * voxel of the previous row.
	 */
	private int nhGetNextInboundsNeighbor() {
		while (wpos < sx.length) {
			final int nx = wx + sx[wpos];
			final int ny = wy + sy[wpos];
			final int nz = wz + sz[wpos];
			final int nxy = wxyz + sxyz[wpos]; // x+y*mx+z*mx*my

			wpos++;

			if ((0 <= nx && nx < mx) && (0 <= ny && ny < my)
					&& (0 <= nz && nz < mz))
				return nxy;
		}

		// This sentinel can never clash with a real index, since valid indexes are non-negative.
		return Integer.MIN_VALUE;
	}

	/**
	 * This method creates (re-creates) the neighborhood.
	 * 
	 * @param neighbours
	 *            the number of neighbours, allowed values are 1 (no
	 *            neighbours), 6, 18, and 26.
	 */
	private void createNeighbours(int neighbours) {
		// Accepts only 1, 6, 18 or 26; anything else throws before the tables are touched.
		if (neighbours != 1 && neighbours != 6 && neighbours != 18)
			if (neighbours != 26)
				throw new IllegalArgumentException(new StringBuffer().append(
						"Wrong value for 'neighbours' = ").append(neighbours)
						.toString());
		sx = new int[neighbours];
		sy = new int[neighbours];
		sz = new int[neighbours];
		sxyz = new int[neighbours];
		if (neighbours == 1)
			return;
		int k = 0;
		for (int z = -1; z <= 1; z++) {
			for (int y = -1; y <= 1; y++) {
				for (int x = -1; x <= 1; x++) {
					int dist = Math.abs(x) + Math.abs(y) + Math.abs(z);
					// dist counts the nonzero axes: 1 selects the 6 faces, 2 the 12 edges and 3
					// the 8 corners, so k ends equal to neighbours for 6, 18 and 26.
					if ((dist == 1) || ((dist == 2) && (neighbours >= 12))
							|| ((dist == 3) && (neighbours >= 26))) {
						sx[k] = x;
						sy[k] = y;
						sz[k] = z;
						k++;
					}
				}
			}
		}
		// Folds each offset into a linear step, e.g. mx=10, my=5, offset (1,-1,1) gives
		// 1-10+50=41; this needs mx and my to be set first, as the constructor does.
		for (int i = 0; i < sxyz.length; i++)
			sxyz[i] = (sx[i]) + ((sy[i]) * mx) + ((sz[i]) * mx * my);
	}
}
