/*
 * Builds a test mask from an image volume, grows one connected region from a seed voxel on several
 * threads, and checks that the result matches a single-threaded grower. Voxels are held as
 * {in-plane index, z} pairs. The in-plane index is x + y*mx. Each thread pops seeds from its own
 * FIFO stack and marks each new masked neighbour in the shared bw array. It pushes that neighbour
 * onto the stack of the thread picked by index % nthr and records it in its own vbuf. When every
 * thread has joined, vbuf2arr merges, sorts and deduplicates the per-thread buffers into the final
 * voxel list.
 */
package xjava.region;

import java.util.Arrays;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xMinMax;
import xjava.utilities.xTimer;

public class xnn2RegGrow3Dtest5 {

    private int nthr, mx, my, mz;
    private boolean[][] vol;
    private boolean[][] bw;
    /**
     * Per-thread lists of every voxel that thread marked, including the seed in slot 0 of buffer
     * 0.
     */
    private int[][][] vbuf;
    private int[] vbufindsPush;
    /**
     * Per-thread work queues. The pop index only advances and slots are never reused, so each
     * queue can hold at most MAXSTACK pushes over one run.
     */
    private int[][][] stacks;
    private int[] stackindsPush, stackindsPop;
    /**
     * Number of voxels currently being expanded, changed only while holding this object's lock, so
     * a thread can tell when neighbours may still be pushed.
     */
    private int active;
    /**
     * Capacity of every stack and every vbuf, which is 64 × 1024 × 1024 slots, allocated per
     * thread on every reggro3D call.
     */
    private static final int MAXSTACK = 1024*1024*64;
    private int neighbours;
    /**
     * Per-offset neighbour steps in x, y and z, filled by createNeighbours in the same order as
     * sxyz.
     */
    private int[] sx, sy, sz;
    /**
     * Neighbour offsets as {in-plane step sx + sy*mx, z step}.
     */
    private int[][] sxyz;
    /**
     * Count of voxels each thread expanded, reset on every reggro3D call.
     */
    private int[] anz;

    private Reg3DThread[] r3dt;

    public static void main(String[] args) {

        String folder = null;
        if (System.getProperties().getProperty("os.name").indexOf("Windows") >= 0)
        	folder = "E:/Data/Images/Test/3cropped256^3/";
        else  folder = "/data/Images/MCXTM/TOMCATXTMDatasets/20120164/S3RAS3B_2/analysis/CTSliceStack_1_440_BottomLeftQuarter/1median9/";

        
        	// Entries 0 to 2 hold the dimensions and entry 3 holds the slices; the positions of
        	// bit depth and file type depend on the header length.
        	Object[] Xo  = xImageVolIO.nreadVol(folder, 'i', false);
        	int mx = ((Integer)Xo[0]).intValue() , my = ((Integer)Xo[1]).intValue(), mz = ((Integer)Xo[2]).intValue();
            int[][] vol = (int[][])Xo[3], vol2 = new int[16][];
        	// Keeps only the first 16 slices. The copy shares the slice arrays rather than copying
        	// voxels.
        	System.arraycopy(vol, 0, vol2, 0, vol2.length); vol = vol2;
        	int mz2 = vol.length;

        	int imagebitdepth = Xo.length > 11 ? ((Integer)Xo[10]).intValue() : ((Integer)Xo[7]).intValue();
        	int filetype = Xo.length > 11 ? ((Integer)Xo[11]).intValue() : ((Integer)Xo[8]).intValue();

            System.out.println("mx, my, mz: " + mx + ", " + my + ", " + mz);

            int[] mnmx = xMinMax.minmax(vol);
            System.out.println("minimum and maximum: " + mnmx[0] + ", " + mnmx[1]);
            // A voxel is in the mask when it lies in the lower half of the range: below 32768 for
            // 16-bit data, otherwise below 128.
            boolean[][] msk = new boolean[mz2][mx*my];
            for (int z = 0; z < vol.length; z++) {
                for (int ii = 0; ii < vol[z].length; ii++) {
                	if (imagebitdepth == 16) {
						if (vol[z][ii] < 32768) msk[z][ii] = true;
					} else {
						if (vol[z][ii] < 128) msk[z][ii] = true;
					}
				}
			}
            xDisplay.DispVol(mx, my, 1024, 1024, 2, msk, "original mask", true);
  
            int[] sxy = new int[] {0,15};

            // try to find starting point with mask being true
            findPointWhereMaskIsTrue: while (true) {
				// Starts at in-plane index 0 of slice 15 and scans forward, moving to the next
				// slice when the index reaches mx*my.
				if (msk[sxy[1]][sxy[0]]) break findPointWhereMaskIsTrue;
				else {
					sxy[0]++;
					if (sxy[0] >= mx*my) {
						sxy[0] = 0;
						sxy[1]++;
					}
				}
            }
            System.out.println("starting point: " + sxy[0] + ", " + sxy[1]);

            int neighbours = 6;

            boolean[][] nmsk1 = new boolean[mz2][mx*my];

            System.out.println("1 process: start at " + Calendar.getInstance().getTime());
            long t1 = System.currentTimeMillis();
            // Reference run using the separate single-threaded grower class on the same seed and
            // mask.
            int[][] inds1 = new xnn2RegGrow3D(mx, my, mz2, neighbours).reggro3D(sxy, msk, nmsk1);
            long t2 = System.currentTimeMillis();
            System.out.println("total processing time: " + xTimer.calcDHMS(t2-t1));
            System.out.println("# voxels: " + inds1.length);
            System.out.println();

            boolean[][] nmsk2 = new boolean[mz2][mx*my];

            int nproc = 8;

            System.out.println(nproc + " processes: start at " + Calendar.getInstance().getTime());
            t1 = System.currentTimeMillis();
            xnn2RegGrow3Dtest5 xnn2 = new xnn2RegGrow3Dtest5(mx, my, mz2, neighbours);
            int[][] inds2 = xnn2.reggro3D(sxy, msk, nmsk2, nproc);
            t2 = System.currentTimeMillis();
            System.out.println("total processing time: " + xTimer.calcDHMS(t2-t1));
            System.out.println("# voxels: " + inds2.length);
            System.out.print("anz: " + xnn2.anz[0]);
            for (int ii = 1; ii < nproc; ii++) {
                if (xnn2.anz != null && xnn2.anz.length > 1) System.out.print(", " + xnn2.anz[ii]);
            }
            System.out.println();

            // Compares the two results as sets by rebuilding a mask from each index list, so the
            // order in which voxels were found does not matter.
            boolean equInds = true;
            if (inds1.length != inds2.length) { 
              	equInds = false;
               	System.out.println("******** error: inds.length (= " + inds1.length + ") != ninds.length (= " + inds2.length + ")");
            }
            boolean[][] nmsk1a = new boolean[mz2][mx*my];
            for (int ii = 0; ii < inds1.length; ii++) nmsk1a[inds1[ii][1]][inds1[ii][0]] = true;
            boolean[][] nmsk2a = new boolean[mz2][mx*my];
            for (int ii = 0; ii < inds2.length; ii++) nmsk2a[inds2[ii][1]][inds2[ii][0]] = true;
            for (int iz = 0; iz < nmsk1a.length; iz++) {
                for (int ii = 0; ii < nmsk1a[iz].length; ii++) {
                    if (equInds && nmsk1a[iz][ii] != nmsk2a[iz][ii]) {
                       	System.out.println("******** error: nmsk1[" + ii + ", " + iz + "] (= " + nmsk1a[iz][ii] + ") != nmsk2[" + ii + ", " + iz + "] (= " + nmsk2a[iz][ii] + ")");
                        equInds = false;
                    }
                }
            }
            xDisplay.DispVol(mx, my, 1024, 1024, 2, nmsk2a, "grown mask", true);
      }

    /**
     * Builds the neighbour offsets at once, so an unsupported neighbours value throws here.
     */
    public xnn2RegGrow3Dtest5(int mx, int my, int mz, int neighbours) {
        super();

        this.mx = mx;
        this.my = my;
        this.mz = mz;

        this.neighbours = neighbours;
        createNeighbours(this.neighbours);
    }

    /**
     * Concatenates the first vbufinds[ii] entries of each buffer, sorts them by z and then by
     * in-plane index, and drops consecutive equal pairs. For example, {5,1},{2,0},{5,1} becomes
     * {2,0},{5,1}. At least one entry is needed; both callers store the seed first.
     */
    public static int[][] vbuf2arr(int[][][] vbuf, int[] vbufinds) {
        int nz = 0;
        for (int ii = 0; ii < vbuf.length; ii++) {
        	nz += vbufinds[ii];
        }
        int[][] vol = new int[nz][];
        int nn = 0;
        for (int ii = 0; ii < vbuf.length; ii++) {
            for (int jj = 0; jj < vbufinds[ii]; jj++) {
                vol[nn++] = vbuf[ii][jj];
            }
        }
        xSort[] xs3DPic = new xSort[vol.length];
        for (int ii = 0; ii < vol.length; ii++) xs3DPic[ii] = new xSort(vol[ii]);
        Arrays.sort(xs3DPic);
        int[][] sortedvol = new int[vol.length][];
        int ci = 0;
        sortedvol[0] = xs3DPic[0].v;
        for (int ii = 1; ii < vol.length; ii++) {
            // After sorting, equal coordinates are adjacent, so comparing with the last kept entry
            // removes every duplicate.
            if (xs3DPic[ii].v[0] == sortedvol[ci][0] && xs3DPic[ii].v[1] == sortedvol[ci][1]) continue;
            ci++;
            sortedvol[ci] = xs3DPic[ii].v;
        }
        // Trims the result to the ci+1 distinct voxels.
        int[][] vvol = new int[ci+1][];
        System.arraycopy(sortedvol, 0, vvol, 0, ci+1);
        return vvol;
    }

    /**
    * @param sxy the starting point (sxy[0] = in-plane index and sxy[1] = z)
    * @param vol3D the mask volume
    * @param bw2 the black and white volume
    * @param nthr the number of threads
    */
   public int[][] reggro3D(int[] sxy, boolean[][] vol3D, boolean[][] bw2, int nthr) {

        // Stores references to the caller's arrays. The grown region is written into bw2 itself,
        // and fresh stacks are allocated on every call.
        this.vol = vol3D;
        this.bw = bw2;

        this.nthr = nthr; anz = new int[this.nthr];

        if (sxyz == null) createNeighbours(neighbours);
        if (this.bw == null) this.bw = new boolean[mz][mx*my];

        this.stacks = new int[this.nthr][MAXSTACK][];
        this.stackindsPush = new int[this.nthr];
        this.stackindsPop = new int[this.nthr];

        this.vbuf = new int[this.nthr][MAXSTACK][];
        this.vbufindsPush = new int[this.nthr];

        int[][] volcoord = (int[][])null;

        r3dt = new Reg3DThread[this.nthr];

        // The seed is queued on thread 0 and marked before any thread starts. If the seed is
        // outside the mask, no thread runs and null is returned.
        if (vol[sxy[1]][sxy[0]]) {
            stacks[0][stackindsPush[0]] = sxy;
            stackindsPush[0]++;
            bw[sxy[1]][sxy[0]] = true;
            vbuf[0][vbufindsPush[0]] = sxy;
            vbufindsPush[0]++;
            
            // All threads are created before any start. Threads 1 and up begin with empty queues
            // and wait until thread 0 pushes voxels whose index % nthr selects them.
            for (int i = 0; i < this.nthr; i++) r3dt[i] = new Reg3DThread(this, i);
            for (int i = 0; i < this.nthr; i++) r3dt[i].start();
            try {
                for (int i = 0; i < this.nthr; i++) if (r3dt[i] != null) r3dt[i].join();
            } catch (InterruptedException ie) {}
            
            // Runs only after every thread has joined, so the buffers and their counts are final.
            volcoord = vbuf2arr(vbuf, vbufindsPush);
        }

        return volcoord;
    }

    /**
    * @param sxy the starting point (sxy[0] = in-plane index and sxy[1] = z)
    * @param vol3D the mask volume
    * @param bw2 the black and white volume
    */
    public int[][] reggro3D(int[] sxy, boolean[][] vol3D, boolean[][] bw2) {

        this.vol = vol3D;
        this.bw = bw2;

        // With one thread, index % 1 is always 0, so every new voxel goes to queue 0.
        this.nthr = 1; anz = new int[this.nthr];

        if (sxyz == null) createNeighbours(neighbours);
        if (this.bw == null) this.bw = new boolean[mz][mx*my];

        this.stacks = new int[this.nthr][MAXSTACK][];
        this.stackindsPush = new int[this.nthr];
        this.stackindsPop = new int[this.nthr];

        this.vbuf = new int[this.nthr][MAXSTACK][];
        this.vbufindsPush = new int[this.nthr];

        int[][] volcoord = (int[][])null;

        if (vol[sxy[1]][sxy[0]]) {
            stacks[0][stackindsPush[0]] = sxy;
            stackindsPush[0]++;
            bw[sxy[1]][sxy[0]] = true;
            vbuf[0][vbufindsPush[0]] = sxy;
            vbufindsPush[0]++;
            
            // Calls run() directly, so the growth happens on the calling thread without starting a
            // new one.
            new Reg3DThread(this, 0).run();
            
            volcoord = vbuf2arr(vbuf, vbufindsPush);
        }

        return volcoord;
    }

    /**
     * Single-queue breadth-first growth on queue 0 and buffer 0 without locking. It expects the
     * fields and the seed to have been set up as in the reggro3D overloads.
     */
    public void reggro3D() {

        while (true) {
        	// The queue is FIFO: the pop index trails the push index, and the loop ends when they
        	// meet.
        	while ((stackindsPush[0] - stackindsPop[0]) > 0) {

	            int[] sxy = null;

	            sxy = stacks[0][stackindsPop[0]];
	            stackindsPop[0]++;

		        for (int i = 0; i < sxyz.length; i++) {
		            int x = sxy[0]%mx, y = sxy[0]/mx, z = sxy[1];
		            int xn = x+sx[i], yn = y+sy[i], zn = z+sz[i];
		            // The index is taken modulo mx*my. The bounds test on xn, yn and zn rejects
		            // offsets that would wrap into the next row or cross the plane edge. For mx=4,
		            // index 5 (x=1, y=1) with step +1,+1 gives 5+1+4 = 10, which is x=2, y=2.
		            int ii = (sxy[0]+sxyz[i][0])%(mx*my), z2 = zn;
		            if (0 <= xn && xn < mx && 0 <= yn && yn < my && 0 <= zn && zn < mz) { 
		                if (vol[z2][ii]) {
		                	if (bw[z2][ii]) continue;
		                    bw[z2][ii] = true;
		                    stacks[0][stackindsPush[0]] = new int[] {ii,z2};
		                    stackindsPush[0]++;
		                    vbuf[0][vbufindsPush[0]] = new int[] {ii,z2};
		                    vbufindsPush[0]++;
		                }
		            }
	            }		        
	        }
        	// Only one pass is made, since the inner loop exits only when the queue is empty.
        	break; // leave the while(true) loop
        }
        return;
    }

    /**
     * Accepts 1, 6, 18 or 26. With 1, the only offset is {0,0}, which leads back to the voxel
     * itself.
     */
    private void createNeighbours(int neighbours) {
        if (neighbours != 1 && neighbours != 6 && neighbours != 18 && neighbours != 26) throw new IllegalArgumentException("Wrong value for 'neighbours' = " + neighbours);
        this.sx = new int[neighbours];
        this.sy = new int[neighbours];
        this.sz = new int[neighbours];
        this.sxyz = new int[neighbours][];

        if (neighbours == 1) { this.sxyz[0] = new int[2]; return; }

        int[] dx = new int[] {-1, 0, 1};
        int[] dy = new int[] {-1, 0, 1};
        int[] dz = new int[] {-1, 0, 1};

        int vi = 0, dd;

        for (int iz = 0; iz < dz.length; iz++) {
            for (int iy = 0; iy < dy.length; iy++) {
                for (int ix = 0; ix < dx.length; ix++) {
                    dd = Math.abs(dx[ix]) + Math.abs(dy[iy]) + Math.abs(dz[iz]);
                    // Offsets are picked by their Manhattan distance dd. With 6, only dd==1 is
                    // kept, giving 6 face steps. With 18, the 12 edge steps with dd==2 are added.
                    // With 26, the 8 corner steps with dd==3 are added as well.
                    if (dd == 1 || dd == 2 && neighbours >= 12 || dd == 3 && neighbours >= 26) {
                        this.sx[vi] = dx[ix];
                        this.sy[vi] = dy[iy];
                        this.sz[vi] = dz[iz];
                        vi++;
                    }
                }
            }
        }

        for (int ii = 0; ii < this.sxyz.length; ii++) {
            this.sxyz[ii] = new int[2];
            // Combines the x and y steps into one in-plane step, which only holds for the mx
            // passed to the constructor.
            this.sxyz[ii][0] = sx[ii]+sy[ii]*this.mx;
            this.sxyz[ii][1] = sz[ii];
        }
        return;
	}
	
    /**
     * Worker that shares all growth state through the outer object and uses that object as its
     * lock.
     */
    private static class Reg3DThread extends Thread {

        private int id;
        final private xnn2RegGrow3Dtest5 r3d;

        public Reg3DThread(xnn2RegGrow3Dtest5 xnn2, int id) {
            super();
            this.r3d = xnn2;
            this.id = id;
        }

        public void run() {
            reggro3D();
        }

        /**
         * Drains this thread's own stack, then sleeps 1 ms and rechecks every stack. It stops only
         * when all stacks are empty and no thread is expanding a voxel at the time of the check.
         */
        public void reggro3D() {

            boolean finished = false;

            while (!finished) {
            	while (true) {

    	            int[] sxy = null;

    	            // The pop and the increment of active happen in one locked block. Other
    	            // threads never see an empty queue while a popped voxel has not yet been
    	            // counted as active.
    	            synchronized (r3d) {
    	            	if ((r3d.stackindsPush[id] - r3d.stackindsPop[id]) <= 0) break;
    	            	sxy = r3d.stacks[id][r3d.stackindsPop[id]];
	            		r3d.stackindsPop[id]++;
	            		r3d.active++;
    	            }

            		// Counts the voxels this thread expanded.
            		if (r3d.anz != null) r3d.anz[id]++;

    	        for (int i = 0; i < r3d.sxyz.length; i++) {
                		int x = sxy[0]%r3d.mx, y = sxy[0]/r3d.mx, z = sxy[1];
			            int xn = x+r3d.sx[i], yn = y+r3d.sy[i], zn = z+r3d.sz[i];
			            int ii = (sxy[0]+r3d.sxyz[i][0])%(r3d.mx*r3d.my), z2 = zn;
				        if (0 <= xn && xn < r3d.mx && 0 <= yn && yn < r3d.my && 0 <= zn && zn < r3d.mz) { 
				            if (r3d.vol[z2][ii]) {
				            	// Skips neighbours that are already marked, so each voxel is
				            	// normally queued only once. vbuf2arr later removes any pair
				            	// recorded twice.
				            	if (r3d.bw[z2][ii]) continue;
				                r3d.bw[z2][ii] = true;
				                synchronized (r3d) {
				                // new voxel goes to the stack of the thread chosen by its in-plane index
				                r3d.stacks[ii%r3d.nthr][r3d.stackindsPush[ii%r3d.nthr]] = new int[] {ii,z2};
				                r3d.stackindsPush[ii%r3d.nthr]++;
				                }
				                // Each thread appends only to its own buffer.
				                r3d.vbuf[id][r3d.vbufindsPush[id]] = new int[] {ii,z2};
				                r3d.vbufindsPush[id]++;
				            }
	                	}
			        }
			        // Decremented only after all pushes for this voxel are done, which the
			        // termination check depends on.
			        synchronized (r3d) { r3d.active--; }
            	}

            	// Waits 1 ms before rechecking, so other threads can push into this thread's queue
            	// before it decides to stop.
            	try {
                	Thread.sleep(1);
            	} catch (InterruptedException ie) {}
                	
                // Finishing requires active to be 0 and every queue to be empty at the same locked
                // moment. Otherwise, another thread could still push work into a queue that looks
                // empty.
                synchronized (r3d) {
                finished = r3d.active == 0;
                for (int i = 0; i < r3d.stacks.length; i++) {
                    if ((r3d.stackindsPush[i] - r3d.stackindsPop[i]) > 0) {
                        finished = false;
                        break;
                    }
                }
                }
            }
            return;
        }

    }

    /**Orders voxel coordinates by their second entry (z) and then by their first entry (in-plane index).
     */
    private static class xSort implements Comparable {

        /**
         * The coordinate pair {in-plane index, z} being ordered.
         */
        private int[] v;
        
        public xSort(int[] v) {
            this.v = v;
        }

        /**
         * Compares z first, so the sorted list runs slice by slice and by in-plane index within
         * each slice.
         */
        public int compareTo(Object o) {
            xSort x2 = (xSort)o;
            if (this.v[1] > x2.v[1]) return 1;
            else if (this.v[1] < x2.v[1]) return -1;
            else if (this.v[0] > x2.v[0]) return 1;
            else if (this.v[0] < x2.v[0]) return -1;
            else return 0;
        }
    }

}
