/*
 * Grows a connected region of allowed pixels in a 2D boolean mask from one start index, in several
 * variants, and compares one of them with another grower. Pixels use the flat index x + y*mx.
 * createNeighbours fills the parallel offset tables sx, sy and sxy. Each grower marks visited
 * pixels in the bw field, collects their indices in vbuf and returns them sorted by vec2arr. The
 * multithreaded reggro2D spreads pixels over per-worker queues and runs Reg2DThread workers on
 * them. Every grower overwrites the fields ima, bw, vbuf and stacks, so one instance must not run
 * two growers at once.
 */
package xjava.region;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xMinMax;
import xjava.utilities.xTimer;


/**
 * <b>nn2Region</b>:<br>
 * A class with the 2D region growor tools...
 * 
 *
 */
public class xnn2RegGrow2Dtest {

 	private int nthr;
 	private int mx, my;
 	/**
 	 * Pixels that may join the region; each grower call sets it.
 	 */
 	private boolean[] ima;
 	/**
 	 * Visited marks, written in place; pixels already true on entry count as taken and are never
 	 * added.
 	 */
 	private boolean[] bw;
 	/**
 	 * Indices added to the region, in the order they were claimed; all worker threads share it.
 	 */
 	private Vector vbuf;
 	/**
 	 * One queue of pixel indices per worker; a pixel M goes to stacks[M % nthr].
 	 */
 	private Vector[] stacks;
 	private int neighbours;
	/**
	 * sx and sy are the x and y steps and sxy = sx + sy*mx is the matching index step, so an index
	 * step is only valid after the x, y bounds test.
	 */
	private int[] sx, sy, sxy;
	/**
	 * Queue entries processed per worker; only Reg2DThread counts them.
	 */
	private int[] anz;
	private Reg2DThread[] r2dt;


	public static void main(String[] args) {
		
		String path = null;
		if (System.getProperties().getProperty("os.name").indexOf("Windows")>=0) { // windows machine
			path = "E:/Data/Images/MCXTM/TOMCATXTMDatasets/20120164/disk1/S3RAS3B_2/analysis/CTSliceStack_1_440_BottomLeftQuarter/1median9/x000.tif";
		}
		else { // Linux machine
			path = "/data/Images/MCXTM/TOMCATXTMDatasets/20120164/S3RAS3B_2/analysis/CTSliceStack_1_440_BottomLeftQuarter/1median9/x000.tif";
		}
		Object[] data = xImageVolIO.readImaI(path);
		int[] ima = (int[])data[0];
		int mx = ((int[])data[1])[0];
		int my = ((int[])data[1])[1];
		int numBits = ((int[])data[2])[0];
		int numBands = ((int[])data[2])[1];
		System.out.println("mx, my: " + mx + ", " + my);
		System.out.println("numBits and numBands: " + numBits + ", " + numBands);
		int[] minmax = xMinMax.minmax(ima);
		System.out.println("minimum and maximum: " + minmax[0] + ", " + minmax[1]);
		xDisplay.DispIma(mx, my, ima, "original image", true, 2);
		boolean[] bw = new boolean[mx*my];
		if (numBits==8) {
			for (int i=0; i<bw.length; i++) {
				if (ima[i]<150) bw[i] = true;
			}
		}
		else {
			for (int i=0; i<bw.length; i++) {
				if (ima[i]<32768) bw[i] = true;
			}
		}
		xDisplay.DispIma(mx, my, bw, "original mask", true);
		int idx;
		// Scans back from the last pixel to the highest index whose pixel and its predecessor are
		// both set.
		for (idx=mx*my-1; !bw[idx] || !bw[idx-1]; idx--);
		// Fixed seed at x = 90, y = 154 in the flat index layout.
		int start = 90 + 154*mx;
		System.out.println("starting point: " + start);
		System.out.println();
		int neighbours = 4;
		System.out.println("1 process: start at " + Calendar.getInstance().getTime());
		long timel1 = System.currentTimeMillis();
		xnnRegGrow2D rg2D = new xnnRegGrow2D(mx, my, neighbours);
		int[] inds = null;
		for (int i=0; i<1; i++) {
			// Result of the other grower, used below as the expected mask.
			inds = rg2D.reggro2D(start, bw);
		}
		timel1 = System.currentTimeMillis()-timel1;
		System.out.println("total processing time: " + xTimer.calcDHMS(timel1));
		System.out.println("# voxels: " + inds.length);
		System.out.println();
		boolean[] nmsk1 = new boolean[mx*my];
		for (int i=0; i<inds.length; i++) {
			nmsk1[inds[i]] = true;
		}
		xDisplay.DispIma(mx, my, nmsk1, "old grown mask", true);
		boolean[] nmsk2 = new boolean[mx*my];
		int noth = 8;
		System.out.println(noth + " processes: start at " + Calendar.getInstance().getTime());
		timel1 = System.currentTimeMillis();
		xnn2RegGrow2Dtest rg2Dn = new xnn2RegGrow2Dtest(mx, my, neighbours);
		int[] ninds = null;
		for (int i=0; i<1; i++) {
			// Passing null for bw makes the grower allocate a fresh visited mask, so the
			// thresholded mask is only read.
			ninds = rg2Dn.reggro2D(start, bw, null);
		}
		timel1 = System.currentTimeMillis()-timel1;
		System.out.println("total processing time: " + xTimer.calcDHMS(timel1));
		System.out.println("# voxels: " + ninds.length);
		System.out.print("anz: " + rg2Dn.anz[0]);
		for (int i=1; i<rg2Dn.anz.length; i++) {
			System.out.print(", " + rg2Dn.anz[i]);
		}
		System.out.println();
		boolean eb = true;
		if (inds.length!=ninds.length) {
			System.out.println("******** error: inds.length (= " + inds.length + ") != ninds.length (= " + ninds.length + ")");
		}
		for (int i=0; i<ninds.length; i++) {
			nmsk2[ninds[i]] = true;
		}
		// Compares both masks pixel by pixel and stops at the first difference.
		for (int i=0; eb && i<nmsk1.length; i++) {
			if (nmsk1[i]!=nmsk2[i]) {
				eb = false;
				System.out.println("******** error: nmsk1[" + i + "] (= " + nmsk1[i] + ") != nmsk2[" + i + "] (= " + nmsk2[i] + ")");
			}
		}
		xDisplay.DispIma(mx, my, nmsk2, "new grown mask", true);
	}


/**
 * <b>xnn2RegGrow2Dtest</b>:<br>
 * Constructor with array boundaries (mx, my).<br>
 * 
 * @param mx: x dimension of image/mask
 * @param my: y dimension of image/mask
 * @param nn: number of neighbours (most probably 4 in 2D)
 */
public xnn2RegGrow2Dtest(int mx, int my, int nn) {
	super();
	this.mx = mx;
	this.my = my;
	this.neighbours = nn;
	// Throws IllegalArgumentException unless nn is 1, 4 or 8; the index steps use mx, so mx must
	// be set before this call.
	createNeighbours(neighbours);
}


/**
 *
 * Force conversion from Vector to int[], and sort it.
 * 
 * @param a: Vector containing Integer values.
 * @return sorted int[] containing the input Integer values.
 */
public static int[] vec2arr(Vector a) {

	// The result is in ascending index order, not growth order; the cast fails unless every
	// element is an Integer.
	int[] z = new int[a.size()];
	for (int i=0; i<a.size(); i++) z[i] = ((Integer)a.get(i)).intValue();
	Arrays.sort(z);
	return z;	
}


/**
 * Grows the region from start in one thread by walking straight runs; returns the sorted indices,
 * or null when ima[start] is false.
 */
public int[] reggro2D(int start, boolean[] ima, boolean[] bw) {

	this.ima = ima;
	this.bw = bw;
	nthr = 1;
	anz = new int[1];
	if (sxy==null) createNeighbours(neighbours);
	if (this.bw==null) this.bw = new boolean[mx*my];
	Vector stack = new Vector();
	vbuf = new Vector();
	int[] v = null;
	// All direction bits set: for 4 neighbours ~(-1<<4) = 15 = 0b1111.
	int i = ~(-1<<neighbours);
	// Distance to the opposite direction in the tables from createNeighbours, e.g. direction 3
	// (+1,0) and direction 1 (-1,0) for 4 neighbours.
	int ii = neighbours/2;
	int nn, k;
	int xx, yy, kxy;
	if (this.ima[start]) {
		this.bw[start] = true;
		stack.add(new int[] {start, i});
		vbuf.add(new Integer(start));
		
		while (stack.size()>0) {
			// Entries are read and removed at the head and added at the tail, so the Vector works
			// as a FIFO queue; K[1] is cleared bit by bit in place.
			int[] K = (int[])stack.get(0);
			while (K[1]!=0) {
				// take the highest direction bit still pending
				nn = neighbours-1;
				while ((K[1]>>nn)==0) nn--;
				K[1] &= ~(1<<nn);
				
				// E.g. mx = 10, K[0] = 23 (x 3, y 2) and direction 3 give xx 4, yy 2, kxy 24.
				xx = K[0]%mx + sx[nn];
				yy = K[0]/mx + sy[nn];
				kxy = K[0] + sxy[nn];
				if (0<=xx && xx<mx && 0<=yy && yy<my) {
					if (this.ima[kxy]) {
						if (!this.bw[kxy]) {
							// walk along direction nn; new points skip this direction and its opposite
							k = ~(1<<((nn+ii)%neighbours) | 1<<nn);
							do {
								this.bw[kxy] = true;
								vbuf.add(new Integer(kxy));
								// Run pixels only check the sideways directions: for nn = 3 with 4
								// neighbours, i&k = 15 & ~0b1010 = 5, i.e. directions 0 and 2.
								stack.add(new int[] {kxy, i&k});
								
								// The walk stops at the border or at the first pixel outside ima
								// or already marked.
								xx += sx[nn];
								yy += sy[nn];
								kxy += sxy[nn];
							} while (0<=xx && xx<mx && 0<=yy && yy<my && this.ima[kxy] && !this.bw[kxy]);
						}
					}
				}
			}
			stack.remove(0);
		}

		v = vec2arr(vbuf);
	}
	return v;
}



/**
 * Runs the same run-walking growth as the three-argument reggro2D, step for step.
 */
public int[] reggro2Dc(int start, boolean[] ima, boolean[] bw) {

	this.ima = ima;
	this.bw = bw;
	nthr = 1;
	anz = new int[1];
	if (sxy==null) createNeighbours(neighbours);
	if (this.bw==null) this.bw = new boolean[mx*my];
	Vector stack = new Vector();
	vbuf = new Vector();
	int[] v = null;
	int i = ~(-1<<neighbours);
	int ii = neighbours/2;
	int nn, k;
	int xx, yy, kxy;
	if (this.ima[start]) {
		this.bw[start] = true;
		stack.add(new int[] {start, i});
		vbuf.add(new Integer(start));
		while (stack.size()>0) { // while the stack is not empty
			int[] K = (int[])stack.get(0); // there's something on the stack
			while (K[1]!=0) { // while there are directions left to check
				nn = neighbours-1;
				while ((K[1]>>nn)==0) nn--;
				K[1] &= ~(1<<nn);
				xx = K[0]%mx + sx[nn];
				yy = K[0]/mx + sy[nn];
				kxy = K[0] + sxy[nn];
				if (0<=xx && xx<mx && 0<=yy && yy<my) {
					if (this.ima[kxy]) {
						if (!this.bw[kxy]) {
							k = ~(1<<((nn+ii)%neighbours) | 1<<nn);
							do {
								this.bw[kxy] = true;
								vbuf.add(new Integer(kxy));
								stack.add(new int[] {kxy, i&k});
								xx += sx[nn];
								yy += sy[nn];
								kxy += sxy[nn];
							} while (0<=xx && xx<mx && 0<=yy && yy<my && this.ima[kxy] && !this.bw[kxy]);
						}
					}
				}
			}
			stack.remove(0);
		}
		v = vec2arr(vbuf);
	}
	return v;
}





/**
 * Run-walking growth whose bounds, ima and bw tests sit in the loop head, so a first step that
 * fails them queues nothing; it also prints the offset table and counters to standard output.
 */
public int[] reggro2Db(int start, boolean[] ima, boolean[] bw) {

	this.ima = ima;
	this.bw = bw;
	nthr = 1;
	anz = new int[1];
	if (sxy==null) createNeighbours(neighbours);
	if (this.bw==null) this.bw = new boolean[mx*my];
	Vector stack = new Vector();
	vbuf = new Vector();
	int[] v = null;
	int i;
	int ii = neighbours/2;
	int nn, k;
	int xx, yy, kxy;
	
	for (int j=0; j<sxy.length; j++) System.out.println(sx[j] + ", " + sy[j]);
	
	// gaga counts queue entries processed, gagaa pixels added and gagaaa direction tests.
	int gaga = 0;
	int gagaa = 0;
	int gagaaa = 0;
	if (this.ima[start]) {
		this.bw[start] = true;
		i = ~(-1<<neighbours);
		stack.add(new int[] {start, i});
		vbuf.add(new Integer(start));
		while (stack.size()>0) { // while the stack is not empty
			int[] K = (int[])stack.get(0); // there's something on the stack
			while (K[1]!=0) { // while there are directions left to check
				nn = neighbours-1;
				while ((K[1]>>nn)==0) nn--;
				K[1] &= ~(1<<nn);
				
				k = ~(1<<((nn+ii)%neighbours) | 1<<nn);
				xx = K[0]%mx + sx[nn];
				yy = K[0]/mx + sy[nn];
				kxy = K[0] + sxy[nn];
				
				gagaaa++;
				
				while (0<=xx && xx<mx && 0<=yy && yy<my && this.ima[kxy] && !this.bw[kxy]) {
						gagaa++;
						this.bw[kxy] = true;
						vbuf.add(new Integer(kxy));
						stack.add(new int[] {kxy, i&k});
						xx += sx[nn];
						yy += sy[nn];
						kxy += sxy[nn];
				}
			}
			stack.remove(0);
			gaga++;
		}
		v = vec2arr(vbuf);
	}
	
	
	System.out.println("gaga:   " + gaga);
	System.out.println("gagaa:  " + gagaa);
	System.out.println("gagaaa: " + gagaaa);
	
	
	return v;
}





/**
 * Plain breadth-first growth with one step per direction and no run walking; prints the same three
 * counters.
 */
public int[] reggro2Da(int start, boolean[] ima, boolean[] bw) {

	this.ima = ima;
	this.bw = bw;
	nthr = 1;
	anz = new int[1];
	if (sxy==null) createNeighbours(neighbours);
	if (this.bw==null) this.bw = new boolean[mx*my];
	Vector stack = new Vector();
	vbuf = new Vector();
	int[] v = null;
	int i = ~(-1<<neighbours);
	int ii = neighbours/2;
	int nn;
	int xx, yy, kxy;
	int gaga = 0;
	int gagaa = 0;
	int gagaaa = 0;
	if (this.ima[start]) {
		this.bw[start] = true;
		stack.add(new int[] {start, i});
		vbuf.add(new Integer(start));
		while (stack.size()>0) { // while the stack is not empty
			int[] K = (int[])stack.get(0); // there's something on the stack
			while (K[1]!=0) { // while there are directions left to check
				nn = neighbours-1;
				while ((K[1]>>nn)==0) nn--;
				K[1] &= ~(1<<nn);
				xx = K[0]%mx + sx[nn];
				yy = K[0]/mx + sy[nn];
				kxy = K[0] + sxy[nn];
				gagaaa++;
				if (0<=xx && xx<mx && 0<=yy && yy<my) {
					if (this.ima[kxy]) {
						if (!this.bw[kxy]) {
							gagaa++;
							this.bw[kxy] = true;
							// A new pixel skips only the direction back to the pixel it came from,
							// which is already marked.
							stack.add(new int[] {kxy, i&~(1<<((nn+ii)%neighbours))});
							vbuf.add(new Integer(kxy));
						}
					}
				}
			}
			stack.remove(0);
			gaga++;
		}
		v = vec2arr(vbuf);
	}
	
	
	System.out.println("gaga:   " + gaga);
	System.out.println("gagaa:  " + gagaa);
	System.out.println("gagaaa: " + gagaaa);
	
	
	return v;
}





/**
 * Runs the worker's growth synchronously with a single queue: run() is called directly, so no new
 * thread starts.
 */
public int[] reggro2Dori(int start, boolean[] ima, boolean[] bw) {

	this.ima = ima;
	this.bw = bw;
	nthr = 1;
	anz = new int[1];
	if (sxy==null) createNeighbours(neighbours);
	if (this.bw==null) this.bw = new boolean[mx*my];
	stacks = new Vector[1];
	stacks[0] = new Vector();
	vbuf = new Vector();
	int[] v = null;
	if (this.ima[start]) {
		// The seed is neither marked in bw nor added to vbuf here; it enters the result only when
		// the worker reaches it again from a neighbour.
		stacks[0].add(new Integer(start));
		Reg2DThread r2dt = new Reg2DThread(this, 0);
		r2dt.run();
		v = vec2arr(vbuf);
	}
	return v;
}



/**
 * Multithreaded growth; nthr must be at least 1, since it sizes the queues and is the modulus that
 * routes pixels to workers.
 */
public int[] reggro2D(int start, boolean[] ima, boolean[] bw, int nthr) {

	this.ima = ima;
	this.bw = bw;
	this.nthr = nthr;
	anz = new int[nthr];
	if (sxy==null) createNeighbours(neighbours);
	if (this.bw==null) this.bw = new boolean[mx*my];
	stacks = new Vector[nthr];
	for (int i=0; i<nthr; i++) stacks[i] = new Vector();
	vbuf = new Vector();
	int[] v = null;
	r2dt = new Reg2DThread[nthr];
	if (this.ima[start]) {
		this.bw[start] = true;
		vbuf.add(new Integer(start));
		stacks[0].add(new Integer(start));
		for (int i=0; i<nthr; i++) r2dt[i] = new Reg2DThread(this, i);
		for (int i=0; i<nthr; i++) r2dt[i].start();
		// Waits for every worker; an interrupt leaves the loop early, and the result then holds
		// whatever vbuf has at that point.
		try {for (int i=0; i<nthr; i++) {
				if (r2dt[i]!=null) r2dt[i].join();
			}
		}
		catch (InterruptedException ie) {}
		v = vec2arr(vbuf);
	}
	return v;
}




/**
 * Single-queue breadth-first growth over stacks[0]; a grower call must already have set stacks,
 * ima, bw and vbuf, and the caller must mark and queue the seed.
 */
public void reggro2D() {

	while (stacks[0].size()>0) {
		int k = ((Integer)stacks[0].get(0)).intValue();
		stacks[0].remove(0);
		for (int i=0; i<sxy.length; i++) {
			int x = k%mx + sx[i];
			int y = k/mx + sy[i];
			int K = k+sxy[i];
			if (0<=x && x<mx && 0<=y && y<my) {
				if (ima[K] && !bw[K]) {
					bw[K] = true;
					stacks[0].add(new Integer(K));
					vbuf.add(new Integer(K));
				}
			}
		}
	}
}


private void createNeighbours(int nn) {
	
	if (nn!=1 && nn!=4 && nn!=8) throw new IllegalArgumentException("Wrong value for 'neighbours' = " + nn);
	sx = new int[nn];
	sy = new int[nn];
	sxy = new int[nn];
	// For a single neighbour, all offsets stay 0.
	if (nn==1) return;
	int k = 0;
	int ss;
	for (int j=-1; j<=1; j++) {
		for (int i=-1; i<=1; i++) {
			ss = Math.abs(i) + Math.abs(j);
			// ss = 1 gives the edge neighbours; ss = 2 gives the diagonals, taken only for 8
			// neighbours.
			if (ss==1 || ss==2 && nn>=8) {
				sx[k] = i;
				sy[k] = j;
				k++;
			}
		}
	}
	// second half holds the opposite directions of the first half
	for (int i=0; i<k/2; i++) {
		// For 4 neighbours the scan gives (0,-1),(-1,0),(1,0),(0,1), and this turns entries 2 and
		// 3 into (0,1),(1,0), so directions d and (d+2)%4 are opposite; with 8 neighbours d and
		// d+4 are.
		sx[k/2+i] = -sx[i];
		sy[k/2+i] = -sy[i];
	}
	// Must follow the loop above, since it uses the final sx and sy.
	for (int i=0; i<sxy.length; i++) sxy[i] = sx[i] + sy[i]*mx;
}




/**
 * Worker that grows the region from its own queue in the owner's shared state; id selects the
 * queue and the counter.
 */
private static class Reg2DThread extends Thread {
	private int id;
	private final xnn2RegGrow2Dtest owner;
	
	public Reg2DThread(xnn2RegGrow2Dtest owner, int id) {
		this.owner = owner;
		this.id = id;
	}
	
	public void run() {
		this.reggro2D();
	}

	/**
	 * Tests and sets the mark under the owner's lock, so each pixel is claimed by one worker and
	 * queued once.
	 */
	private boolean claim(int M) {
		synchronized (owner) {
			if (owner.bw[M]) return false;
			owner.bw[M] = true;
			return true;
		}
	}

	public void reggro2D() {
		
		boolean ww;
		do {
			ww = true;
			while (owner.stacks[id].size()>0) {
				if (owner.anz!=null) owner.anz[id]++;
				int N = ((Integer)owner.stacks[id].get(0)).intValue();
				for (int i=0; i<owner.sxy.length; i++) {
					int x = N%owner.mx + owner.sx[i];
					int y = N/owner.mx + owner.sy[i];
					int M = N + owner.sxy[i];
					if (0<=x && x<owner.mx && 0<=y && y<owner.my) {
						if (owner.ima[M] && claim(M)) {
							// The new pixel goes to the queue of worker M % nthr; e.g. with 8
							// workers, pixel 27 goes to worker 3.
							owner.stacks[M%owner.nthr].add(new Integer(M));
							owner.vbuf.add(new Integer(M));
						}
					}
				}
				// The head is removed only after its neighbours are queued, so a queue stays
				// nonempty while its worker is busy and the other workers' end check cannot find
				// all queues empty too early.
				synchronized (owner) {
					owner.stacks[id].remove(0);
				}
			}
			try {Thread.sleep(1);}
			catch (InterruptedException ie) {}
			// A worker ends only when every queue is empty under the lock after a short pause;
			// otherwise it loops, since other workers may still push into its queue.
			synchronized (owner) {
				for (int i=0; i<owner.stacks.length; i++) {
					if (owner.stacks[i].size()>0) {
						ww = false;
						break;
					}
				}
			}
		} while (!ww);
	}
}
}
