package xjava.region;

import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xTimer;

public class xnn2RegGrow3Dtest7 {
	private int mx;
	private int my;
	private int mz;

	private boolean vol[][];//i keep it here while running in upper method
	private boolean bw[][];//i keep it here while running in upper method
	private Vector vbuf;//here vbuf is a vector which contains int[]
	
	private int  neighbours;   //number of neighbours in 3D
	//6 faces, 18 faces+edges, 26 faces+edges+vertices
	//neighbours can be 1, 6, 18 or 26

	private int wx, wy, wz;
	private int[] wxyz;
	/**
	 * Cursor for the single-threaded walker: wx, wy, wz are the current voxel's coordinates, wxyz
	 * its [slice index, z] form and wpos the next entry of the offset tables to try.
	 */
	private int wpos;
	

	private int[] sx; //store the offset of x
	private int[] sy;
	private int[] sz;
	/**
	 * One row per neighbour: [0] is the in-slice index offset dx+dy*mx and [1] is dz, so a
	 * neighbour of [idx, z] is [idx+sxyz[i][0], z+sxyz[i][1]].
	 */
	private int[][] sxyz;
	private int[][][] sneigh;

	private Vector stack;

	//some objects to store the information of cluster in different forms
	private int[] cnstrx;
	private int[] cnstry;
	private int[] cnstrz;
	private int[][] cnstrxyz;
	private int[][] pcnstrx;
	private int[][] pcnstry;
	private int[][] pcnstrz;
	private int[][][] pcnstrxyz;

	public static void main(String args[]) {
		Object os[] = xImageVolIO.nreadVol("E:/Data/Images/Test/3cropped64^3/",'i',false);	
		int mx = ((Integer)os[0]).intValue();
		int my = ((Integer)os[1]).intValue();
		int mz = ((Integer)os[2]).intValue();
		int pixels[][] = (int[][])os[3];
		// polarity and threshold are read, but a fixed threshold is used below
		if(os.length>11){
			((Integer)os[10]).intValue();
			((Integer)os[11]).intValue();	
		}
		else{
			((Integer)os[7]).intValue();
			((Integer)os[8]).intValue();
		}
		boolean mask[][] = new boolean[mz][mx*my];
		for(int i=0;i<pixels.length;i++){
			for(int j=0;j<pixels[i].length;j++){
				// Dark voxels, below 128, form the foreground that the fill grows into.
				if(pixels[i][j]<128) mask[i][j]=true;
			}
		}
		xDisplay.DispVol(mx, my, 1024, 1024, 2, mask, "original mask", true);
		// The seed has the form [in-slice index, slice]: index 0 of slice 15.
		int seed[] = {0, 15};
		//////// (4) prepare the process - single thread
		int neighbours=26;
		boolean[][] bwBuf = new boolean[mz][mx*my];
		long start = System.currentTimeMillis();
		System.out.println("1 process: start at " + Calendar.getInstance().getTime());

		xnn2RegGrow3Dtest7 RG = new xnn2RegGrow3Dtest7(mx, my, mz, neighbours);
		int[][] inds = RG.reggro3D(seed,mask,bwBuf);

		System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-start));

		System.out.println();
		//////// clear bwBuf
		regenerateBwBuf(bwBuf,inds);

		int N=2;  //number of processes
		start = System.currentTimeMillis();
		System.out.println(N+" processes: start at " + Calendar.getInstance().getTime());

		xnn2RegGrow3Dtest7 RG1 = new xnn2RegGrow3Dtest7(mx, my, mz, neighbours);
		int[][] ninds = RG1.reggro3D(seed,mask,bwBuf,N);
		System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-start));

		if (inds.length!=ninds.length) System.out.println("******** error: inds.length (= "+inds.length+") != ninds.length (= "+ninds.length+")");

		boolean[][] nmsk1 = new boolean[mz][mx*my];
		for (int i=0; i<inds.length; i++){
			nmsk1[inds[i][1]][inds[i][0]]=true;
		}
		boolean[][] nmsk2 = new boolean[mz][mx*my];
		for (int i=0; i<ninds.length; i++) {
			nmsk2[ninds[i][1]][ninds[i][0]]=true;

		}
		for (int i=0; i<nmsk1.length; i++){
			for(int j=0; j<nmsk1[i].length; j++){
				if(nmsk1[i][j]!=nmsk2[i][j]) System.out.println("******** error: nmsk1["+j+", "+i+"] (= "+nmsk1[i][j]+") != nmsk2["+j+", "+i+"] (= "+nmsk2[i][j]+")");
			}
		}
		xDisplay.DispVol(mx, my, 1024,1024, 2, nmsk2, "grown mask", true);
	}//main

	public xnn2RegGrow3Dtest7(int mx,int my,int mz, int neighbours) {//use a seed pixel to grow!
		this.mx=mx;
		this.my=my;
		this.mz=mz;
		this.neighbours=neighbours;
		createNeighbours(this.neighbours);
	}
	
	/**
	 * Resets only the voxels listed in inds, which is enough when those are the only ones the run
	 * set in the buffer.
	 */
	public static void regenerateBwBuf(boolean[][] mask,int[][] inds) {
		for (int i=0; i<inds.length; i++) {
			mask[inds[i][1]][inds[i][0]]=false;  //clear the grown voxels in the mask
		}
	}
	
	/**
	 * Grows a region from seed = [x+y*mx, z] over voxels that are true in vol, marking them in bw
	 * and returning them in visiting order. If the seed is outside vol, the result is empty.
	 * Voxels already true in bw are treated as visited, so bw has to be cleared between runs.
	 */
	public int[][] reggro3D(int[] seed, boolean[][] vol, boolean[][] bw) {
		this.vol=vol;
		this.bw=bw;
		if (sxyz==null) {
			createNeighbours(neighbours);
		}
		stack = new Vector();
		// create the buffer for the result
		if (this.bw==null) {
			this.bw = new boolean[mz][mx*my];
		}
		vbuf = new Vector();

		// test if the seed lies inside the volume mask
		if (this.vol[seed[1]][seed[0]]) {
	    	vbuf.add(seed);
	    	// The seed is marked before the loop so it is never added a second time as a
	    	// neighbour.
	    	this.bw[seed[1]][seed[0]] = true;

	    	stackPush(seed);

	    	// loop as long as there are seeds
	    	int cell[];
	    	while (!stack.isEmpty()) {
	    		cell = stackPop();

	    		// process all inbounds neighbors
	    		nhSetWalkerLocation(cell);
	    		while((cell = nhGetNextInboundsNeighbor())!=null) {
	      			// A voxel is marked when it is pushed, not when it is popped, so each voxel
	      			// enters the stack and vbuf only once.
	      			if (!this.bw[cell[1]][cell[0]] && this.vol[cell[1]][cell[0]]) {  //cell is inbound of bw, too.
	          			this.bw[cell[1]][cell[0]] = true;
	          			stackPush(cell);
	          			vbuf.add(cell);
	      			}
	    		}
	  		}
		}
		int size = vbuf.size();
		int inds[][] = new int[size][];
		for (int i=0; i<size; i++) {
			inds[i]=(int[])vbuf.get(i);
		}
		return inds;
	}

	/**
	 * Same flood fill as the single-threaded version, but nproc threads drain one shared stack.
	 * The result holds the same voxels, possibly in another order; main compares the two results
	 * as masks for that reason.
	 */
	public int[][] reggro3D(int[] seed, boolean[][] vol, boolean[][] bw, int nproc) {
		this.vol=vol;
		this.bw=bw;
		if (sxyz==null) {
			createNeighbours(neighbours);
		}
		stack = new Vector();
		// create the buffer for the result
		if (this.bw==null) {
			this.bw = new boolean[mz][mx*my];

		}
		vbuf = new Vector();

		// test if the seed lies inside the volume mask
		if (this.vol[seed[1]][seed[0]]) {
	    	vbuf.add(seed);
	    	this.bw[seed[1]][seed[0]] = true;
	    	stackPush(seed);
	    	// Only the seed is on the stack at this point, so a thread that starts and finds the
	    	// stack already empty exits at once.
	    	Reg3DThread [] t=new Reg3DThread[nproc];
	    	for(int i=0; i<nproc; i++) {
	    		t[i]=new Reg3DThread(this);
	    		t[i].start();
	    	}
	    	try {
	    		for(int i=0; i<nproc; i++) {
	    			t[i].join();
	    		}
	    	}catch(InterruptedException e){
	    		
	    	}
		}
		int size = vbuf.size();
		int inds[][] = new int[size][];
		for (int i=0; i<size; i++) {
			inds[i]=(int[])vbuf.get(i);
		}
		return inds;
	}
	

	private void stackPush(int[] c) {
		stack.add(c);
	}
	/**
	 * Takes from the front, so the fill is processed breadth-first.
	 */
	private int[] stackPop() {
		int[] c=(int[])stack.firstElement();
		stack.remove(0);
		return c;
	}

	//inner class
	private static class Reg3DThread extends Thread {
		private int wx,wy,wz;
		private int[] wxyz;
		private int wpos;
		private int iqq[];
		
		private final xnn2RegGrow3Dtest7 outer;

		public Reg3DThread(xnn2RegGrow3Dtest7 outer) {
			this.outer=outer;
		}
		public void run() {
			int[] cell;	    		
			// Each thread keeps its own walker fields, so threads only share the stack, vbuf and
			// bw of the outer object.
			while (!outer.stack.isEmpty()) {
				iqq=null;
				// Another thread can take the last element between the isEmpty check and
				// firstElement; the exception that follows ends this thread's loop.
				try{
					cell=(int[])outer.stack.firstElement();
					outer.stack.remove(cell);
				}
				catch (Exception e) {
					break;
				}
				// process all inbound neighbors
				nhSetWalkerLocation(cell);
				while((iqq = nhGetNextInboundsNeighbor())!=null) {
					// The marking goes through checkNew so the read and the write of bw happen as
					// one step across threads.
					if (outer.vol[iqq[1]][iqq[0]] && outer.checkNew(iqq)) {
						outer.stack.add(iqq);
						outer.vbuf.add(iqq);
					}
				}
			}
		}

		private void nhSetWalkerLocation(int[] c) {
			// set the neighborhood to start at position 0
			// the inbounds neighbor search is restarted
			try {
				wx = c[0]%outer.mx;
				wy = c[0]/outer.mx;
				wz = c[1];
				wxyz = c.clone();
				wpos = 0;
			} catch (ArrayIndexOutOfBoundsException e) {
				throw e;
			}
		}

		private int[] nhGetNextInboundsNeighbor() {
			// get next pixel as long the end is reached
			// if there are more neighbors return the grey value
			while (wpos < outer.sx.length) {
				// check if neighbor is inbound
				int ix = wx+outer.sx[wpos];
				int iy = wy+outer.sy[wpos];
				int iz = wz+outer.sz[wpos];
				// test inbound
				int res[] = new int[2];
				res[0]=wxyz[0] + outer.sxyz[wpos][0];
				// wpos is advanced here even when the neighbour turns out to be out of bounds, so
				// the next call moves on to the following offset.
				res[1]=wxyz[1] + outer.sxyz[wpos++][1];
				if (0 <= ix && ix < outer.mx &&
						0 <= iy && iy < outer.my &&
						0 <= iz && iz < outer.mz) {
					return res;
				}
			}
			// the end of the neighbors is reached
			return null;
		}
		
	}//inner class ends
	/**
	 * Test-and-set under the object's lock, so that when several threads reach the same voxel only
	 * one of them gets true and queues and records it.
	 */
	synchronized boolean checkNew(int[] cell) {
		if(!bw[cell[1]][cell[0]]){
			bw[cell[1]][cell[0]] = true;
			return true;
		}
		return false;
	}

	private int[] nhGetNextInboundsNeighbor() {
		// get next pixel as long the end is reached
		// if there are more neighbors return the grey value
		// check if neighbor is inbound
		while (wpos < sx.length) {
			int ix = wx+sx[wpos];
			int iy = wy+sy[wpos];
			int iz = wz+sz[wpos];
			int res[] = new int[2];
			// Bounds are tested on the separate x, y, z values rather than on the flat index,
			// because a flat offset can wrap from one row's end into the next row and still look
			// valid.
			res[0]=wxyz[0] + sxyz[wpos][0];  //the overall offset,比x和y的偏移量大一些
			res[1]=wxyz[1] + sxyz[wpos++][1];
			if (0 <= ix && ix < mx &&
		    0 <= iy && iy < my &&
		    0 <= iz && iz < mz) {
				return res;
			}
		}
		// the end of the neighbors is reached
		return null;
	}

	private void nhSetWalkerLocation(int[] c) {
		// set the neighborhood to start at position 0
		// the inbounds neighbor search is restarted
		try{
			// A voxel is [x+y*mx, z]: x is the remainder, y the quotient of the in-slice index.
			wx = c[0]%mx;
			wy = c[0]/mx;
			wz = c[1];
			wxyz = c.clone();
			wpos = 0;
		} 
		catch (ArrayIndexOutOfBoundsException e) {
			throw e;
		}
	}

	private void createNeighbours(int neighbours) {//build the '3D' neighbours
		// test if a valid number of neighbors is set
	    if (neighbours != 1 && neighbours != 6
	    		&& neighbours != 18 && neighbours != 26) {
	      throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
	    }

	    sx = new int[neighbours];//the offset of the corridinate points
	    sy = new int[neighbours];
	    sz = new int[neighbours];
	    sxyz = new int[neighbours][];
	    sneigh = new int[3][3][3];

	    
	    // special cases first, then the general case
	    // in case of 1 neighbor exit (neighbors in pos. 0 is the seed) 
	    if (neighbours == 1) {
	      // With 1 neighbour the offset tables stay at zeros, so the only neighbour a voxel yields
	      // is itself, which is already marked, and the fill stops at the seed.
	      sxyz[0] = new int[2];
	      return;
	    }

	    // general case
	    // loop over all 27 neighbors
	    // (to compute the position of the selected neighbors
	    //  and save the neighbors) 
	    int pos = 0;
	    int dist;
	    for (int dpz=-1; dpz<=+1; dpz++) {
	      for (int dpy=-1; dpy<=+1; dpy++) {
	        for (int dpx=-1; dpx<=+1; dpx++) {
	          // dist counts non-zero axes: 1 for a face, 2 for an edge, 3 for a vertex neighbour.
	          dist = Math.abs(dpx)+Math.abs(dpy)+Math.abs(dpz);
	          // test the selected neighborhood
	          if (dist==1 || (dist==2 && neighbours>=12)|| (dist==3 && neighbours>=26)) {
	            // save offsets for the neighbors
	            sx[pos] = dpx;
	            sy[pos] = dpy;
	            sz[pos] = dpz;
	            // save position
	            sneigh[dpz+1][dpy+1][dpx+1] = pos;
	            // increase position
	            pos++;
	          }
	        }
	      }
	    }
	    //get the final offset table too.
	    for(int i=0; i<sxyz.length; i++){
	    	sxyz[i]=new int[2];
	    	// For example, with mx=64, dx=1, dy=-1 gives 1-64 = -63 in the flat in-slice index.
	    	sxyz[i][0]=sx[i]+sy[i]*mx;
	    	sxyz[i][1]=sz[i];
	    }
	}
}
