package xjava.region;

import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xTimer;

// UNTATUG: check variables!
// UNTATUG: limit threads?
public class xnn2RegGrow3Dtest3 {

	// vars
	private int mx, my, mz;
	private boolean[][] vol;
	private boolean[][] bw;
	private Vector vbuf;
	private int neighbours;
	private int[] sx, sy, sz;
	private int[][] sxyz;

	// only for counting and tests
	private int[] anz;

	// threads
	private Reg3DThread[] regt;



	// interne Klasse für multithreading
	private static class Reg3DThread extends Thread {

		// vars
		private int[] pxyz;
		private int id;

		// my owner
		private final xnn2RegGrow3Dtest3 owner;

		// ctor
		public Reg3DThread(xnn2RegGrow3Dtest3 owner, int[] pxyz, int id) {
			this.owner = owner;

			this.pxyz = pxyz;
			this.id = id;
		}

		public void run() {
			if (pxyz[3] >= 0)
				reggro3D(pxyz[0], pxyz[1], pxyz[2], pxyz[3]);
		}

		// iteriert den gesamten Cluster; jeder neue Voxel wird über das Thread-Objekt weiterverfolgt, das sein Index auswählt
		public void reggro3D(int xpos, int ypos, int zpos, int ipos) {
			int nx, ny, nz, nind;
			for (int idx = 0; idx < owner.sxyz.length; idx++) {
				nx = xpos + owner.sx[idx];
				ny = ypos + owner.sy[idx];
				nz = zpos + owner.sz[idx];
				nind = ipos + owner.sxyz[idx][0];
				// The bounds check needs nx, ny and nz, not nind alone: a step off the left or
				// right edge gives an nind that still lies inside the plane, but in the row above
				// or below.
				if (0 <= nx && nx < owner.mx && 0 <= ny && ny < owner.my && 0 <= nz && nz < owner.mz && !owner.bw[nz][nind] && owner.vol[nz][nind]) {
					// The voxel goes into vbuf before it is marked visited in bw, and both calls
					// sit in the same condition; threads share vbuf and bw with no lock.
					owner.vbuf.add(new int[] { nind, nz });
					owner.bw[nz][nind] = true;
					// Any thread's object may recurse here, so one call stack can move through
					// several Reg3DThread objects; the voxel index modulo the thread count only
					// picks whose counter and object are used, not which thread runs.
					owner.regt[(nind % owner.regt.length)].reggro3D(nx, ny, nz, nind);
					if (owner.anz != null)
						owner.anz[id]++;
				}
			}
		}

	}



	// temp
	public static void main(String[] args) {
		int nx, ny, nz;
		boolean[][] msk;
		int[][] dpinds, ninds;
		xnn2RegGrow3Dtest3 r3d;
		int neighbours, ncores;
		int[] seedPoint;
		long tim;
		String fn;

		if (System.getProperties().getProperty("os.name").indexOf("Windows") >= 0) {
			fn = "E:/Data/Images/Test/3cropped256^3/";
		}
		else {
			fn = "/data/Images/Test/3cropped256^3/";
		}

		{
			Object[] volinf;
			int[][] inds;
			int freq, tmax;

			// read volume
			volinf = xImageVolIO.nreadVol(fn, 'i', false);
			nx = ((Integer)volinf[0]).intValue();
			ny = ((Integer)volinf[1]).intValue();
			nz = ((Integer)volinf[2]).intValue();
			inds = (int[][])volinf[3];
			// The frequency and tmax entries are at 10 and 11 in the longer info array and at 7
			// and 8 otherwise; both are read but not used.
			if (volinf.length > 11) {
				freq = ((Integer)volinf[10]).intValue();
				tmax = ((Integer)volinf[11]).intValue();
			}
			else {
				freq = ((Integer)volinf[7]).intValue();
				tmax = ((Integer)volinf[8]).intValue();
			}
			msk = new boolean[nz][nx*ny];

			// create volume
			for (int i = 0; i < inds.length; i++) {
				for (int j = 0; j < inds[i].length; j++) {
					// Values below 128 count as foreground.
					if (inds[i][j] < 128) {
						msk[i][j] = true;
					}
				}
			}

			// display
			xDisplay.DispVol(nx, ny, 1024, 1024, 2, msk, "original mask", true);

			// set up grow
			seedPoint = new int[] { 0, 15 };
			neighbours = 26;
			{
				boolean[][] bwm = new boolean[nz][nx*ny];

				// process
				tim = System.currentTimeMillis();
				System.out.println("1 process: start at "+Calendar.getInstance().getTime());
				dpinds = (new xnn2RegGrow3D(nx, ny, nz, neighbours)).reggro3D(seedPoint, msk, bwm);
				System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-tim));
				System.out.println("# voxels: "+dpinds.length);
				System.out.println();
			}

			{
				boolean[][] bwm = new boolean[nz][nx*ny];

				// set up grow
				ncores = 16;

				// process
				tim = System.currentTimeMillis();
				System.out.println(ncores+" processes: start at "+Calendar.getInstance().getTime());
				r3d = new xnn2RegGrow3Dtest3(nx, ny, nz, neighbours);
				r3d.anz = new int[ncores];
				ninds = r3d.reggro3D(seedPoint, msk, bwm, ncores);
				System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-tim));
				System.out.println("# voxels: "+ninds.length);
				System.out.print("anz: "+r3d.anz[0]);
				for (int i = 1; i < ncores; i++) {
					System.out.print(", "+r3d.anz[i]);
				}
				System.out.println();
			}


			// The single-thread and multi-thread results should cover the same voxels; first the
			// counts are compared, then each voxel.
			if (dpinds.length != ninds.length) {
				System.out.println("******** error: inds.length (= "+dpinds.length+") != ninds.length (= "+ninds.length+")");
			}


			// check
			// scan d-array
			boolean[][] dmsk = new boolean[nz][nx*ny];
			for (int i = 0; i < dpinds.length; i++) {
				dmsk[dpinds[i][1]][dpinds[i][0]] = true;
			}

			// scan n-array
			boolean[][] nmsk = new boolean[nz][nx*ny];
			for (int i = 0; i < ninds.length; i++) {
				nmsk[ninds[i][1]][ninds[i][0]] = true;
			}

			// scan x,y
			for (int z = 0; z < dmsk.length; z++) {
				for (int i = 0; i < dmsk[z].length; i++) {
					if (dmsk[z][i] != nmsk[z][i]) {
						System.out.println("******** error: nmsk1["+i+", "+z+"] (= "+dmsk[z][i]+") != nmsk2["+i+", "+z+"] (= "+nmsk[z][i]+")");
					}
				}
			}

			// display
			xDisplay.DispVol(nx, ny, 1024, 1024, 2, nmsk, "grown mask", true);
		}
	}



	// ctor
	public xnn2RegGrow3Dtest3(int mx, int my, int mz, int neighbours) {

		this.mx = mx;
		this.my = my;
		this.mz = mz;
		this.neighbours = neighbours;

		// create neighbours' list
		createNeighbours(this.neighbours);

	}

	// converts a vector of int[] to an iia: [# pixels][2]
	public static int[][] vec2arr(Vector inds) {
		int[][] iia = new int[inds.size()][];
		for (int i = 0; i < iia.length; i++) {
			iia[i] = (int[]) inds.get(i);
		}

		return iia;
	}

	// seedPoint: { index in plane, plane }
	// iteriert den gesamten Cluster ab dem Startpunkt (ein Thread)
	public int[][] reggro3D(int[] seedPoint, boolean[][] msk, boolean[][] bwm) {
		int ind, x, y, z;

		// init
		this.vol = msk;
		this.bw = bwm;

		// neighbours
		if (sxyz == null)
			createNeighbours(neighbours);

		// create visited mask if missing
		if (this.bw == null)
			this.bw = new boolean[mz][mx*my];

		this.vbuf = new Vector();
		ind = seedPoint[0];
		z = seedPoint[1];
		// The seed index is split as x = ind % mx and y = ind / mx; e.g. with mx = 256, the index
		// 15 is x = 15, y = 0.
		x = ind % this.mx;
		y = ind / this.mx;

		int[][] inds = (int[][]) null;

		// grow from seed point
		if (this.vol[z][ind]) {
			this.vbuf.add(new int[] { ind, z });
			this.bw[z][ind] = true;
			this.reggro3D(x, y, z, ind);
			inds = vec2arr(this.vbuf);
		}

		return (inds);
	}

	// seedPoint: { index in plane, plane }
	// iteriert den gesamten Cluster ab dem Startpunkt (ncores Threads)
	public int[][] reggro3D(int[] seedPoint, boolean[][] msk, boolean[][] bwm, int ncores) {
		int ind, x, y, z, i;

		// init
		this.vol = msk;
		this.bw = bwm;

		// neighbours
		if (sxyz == null)
			createNeighbours(neighbours);

		// create visited mask if missing
		if (this.bw == null)
			this.bw = new boolean[mz][mx*my];

		this.vbuf = new Vector();
		ind = seedPoint[0];
		z = seedPoint[1];
		x = ind % this.mx;
		y = ind / this.mx;

		int[][] inds = (int[][]) null;

		// grow from seed point
		this.regt = new Reg3DThread[ncores];
		if (this.vol[z][ind]) {
			this.vbuf.add(new int[] { ind, z });
			this.bw[z][ind] = true;

			// main thread
			this.regt[0] = new Reg3DThread(this, new int[] { x, y, z, ind }, 0);

			// auxiliary threads
			for (i = 1; i < ncores; i++) {
				// Auxiliary threads start with -1 coordinates, so run() returns at once without
				// growing; they only serve as counters that the recursion
				// picks by index.
				this.regt[i] = new Reg3DThread(this, new int[] { -1, -1, -1, -1 }, i);
			}

			// startup
			for (i = 0; i < ncores; i++) {
				try {
					Thread.sleep(0);
				}
				catch (InterruptedException ie) {
					throw new AssertionError(ie); // this is not expected
				}
				this.regt[i].start();
			}
			// don't join the two "for"
			try {
				for (i = 0; i < ncores; i++) {
					if (this.regt[i] != null) {
						this.regt[i].join();
					}
				}
			}
			catch (InterruptedException ie) { }

			inds = vec2arr(this.vbuf);
		}

		return (inds);
	}

	// iteriert den gesamten Cluster rekursiv, soweit die Nachbarn im Volumen liegen und gesetzt sind
	public void reggro3D(int xpos, int ypos, int zpos, int ipos) {
		int nx, ny, nz, nind;
		for (int idx = 0; idx < this.sxyz.length; idx++) {

			// compute neighbouring indizes
			nx = xpos + this.sx[idx];
			ny = ypos + this.sy[idx];
			nz = zpos + this.sz[idx];
			// Plane offset from createNeighbours, e.g. with mx = 256, the step (x = +1, y = -1)
			// gives 1 - 256 = -255.
			nind = ipos + this.sxyz[idx][0];

			// check range
			if (0 <= nx && nx < this.mx && 0 <= ny && ny < this.my && 0 <= nz && nz < this.mz) {

				// check if we are finished
				if (!this.bw[nz][nind]) {

					// check if we have an data point
					if (this.vol[nz][nind]) {

						// expand cluster
						this.vbuf.add(new int[] { nind, nz });
						this.bw[nz][nind] = true;
						// Depth-first recursion one level per voxel, so a large cluster can
						// overflow the stack; the voxel is marked before this call so no path
						// reaches it twice.
						this.reggro3D(nx, ny, nz, nind);

					}
				}
			}
		}
	}

	// create neighbours array for voxels
	private void createNeighbours(int neighbours) {
		switch (neighbours) {
			case 26:
			case 18:
			case 6:
			case 1:
				break;

			default:
				throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
		}
		this.sx = new int[neighbours];
		this.sy = new int[neighbours];
		this.sz = new int[neighbours];
		this.sxyz = new int[neighbours][];

		// With 1 the offset arrays hold one zero offset, so a voxel only looks at itself.
		if (neighbours == 1) {
			this.sxyz[0] = new int[2];
			return;
		}

		// threewise
		byte i = 0;
		int sum;
		for (byte z = -1; z <= +1; z++) {
			for (byte y = -1; y <= +1; y++) {
				for (byte x = -1; x <= +1; x++) {

					// check key
					sum = Math.abs(x)+Math.abs(y)+Math.abs(z);
					// With sum 1 this gives the 6 face neighbours, with sum 2 the 12 edge ones and
					// with sum 3 the 8 corner ones, so 6, 18 and 26 fill the arrays exactly.
					if (sum == 1 || (neighbours >= 12 && sum == 2) || (neighbours >= 26 && sum == 3)) {
						this.sx[i] = x;
						this.sy[i] = y;
						this.sz[i] = z;
						i++;
					}
				}
			}
		}

		// create array for (index, pane) offsets
		for (int j = 0; j < this.sxyz.length; j++) {
			this.sxyz[j] = new int[2];

			// The index within a plane is x + y*mx, so a step (x, y) changes it by x + y*mx; the
			// plane step is kept separately in sz.
			this.sxyz[j][0] = this.sx[j]+this.sy[j]*mx;
			this.sxyz[j][1] = this.sz[j];
		}
	}

}
