package xjava.region;

import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xMinMax;
import xjava.utilities.xTimer;

public class xnn2RegGrow3Dtest8
{

    public static void main(String[] argv)
    {
	// Test-Bild einlesen
	String fnam = null; // Filename
	if (System.getProperties().getProperty("os.name").indexOf("Windows") >= 0)
	    fnam = "E:/Data/Images/Test/3cropped64^3/"; // Windows-Filename
	else
	    fnam = "/data/Images/MCXTM/TOMCATXTMDatasets/20120164/S3RAS3B_2/analysis/CTSliceStack_1_440_BottomLeftQuarter/1median9/";

	// nreadVol returns an Object array: [0..2] are mx, my, mz and [3] the slices as
	// int[z][x+y*mx]; the bit depth and band count sit at [10]/[11] in the long form of the array
	// and at [7]/[8] in the short one.
	Object[] tmpo = xImageVolIO.nreadVol(fnam, 'i', false);

	int mx = ((Integer) tmpo[0]).intValue(), my = ((Integer) tmpo[1])
		.intValue();
	int mz = ((Integer) tmpo[2]).intValue();
	int[][] img = (int[][]) tmpo[3];
	int numBits, numBands;
	if (tmpo.length > 11)
	{
	    numBits = ((Integer) tmpo[10]).intValue();
	    numBands = ((Integer) tmpo[11]).intValue();
	}
	else
	{
	    numBits = ((Integer) tmpo[7]).intValue();
	    numBands = ((Integer) tmpo[8]).intValue();
	}
	System.out.println("mx, my, mz: " + mx + ", " + my + ", " + mz);
	System.out.println("numBits, numBands: " + numBits + ", " + numBands);
	int[] mima = xMinMax.minmax(img);
	System.out.println("minimum and maximum: " + mima[0] + ", " + mima[1]);

	// Voxel layout used throughout: img[z][x + y*mx], so one row of the outer array holds a whole
	// slice of mx*my pixels.
	boolean[][] msk0 = new boolean[mz][mx * my];

	/*
	 * --------------------------------------------------------------------
	 * -- orginal in Binärbild umwandeln
	 * --------------------------------------------------------------------
	 * --
	 */

	for (int z = 0; z < img.length; z++)
	    for (int k = 0; k < img[z].length; k++)
		if (numBits == 16) // Grauwert-Bild (16bit)
		{
		    // Pixels below half the 16-bit range become foreground; for other bit depths the cut
		    // is at 128, half of the 8-bit range.
		    if (img[z][k] < 32768)
			msk0[z][k] = true;
		}
		else
		{
		    if (img[z][k] < 128)
			msk0[z][k] = true;
		}
	xjava.display.xDisplay.DispVol(mx, my, 1024, 1024, 2, msk0,
		"original mask", true);

	// / Bild mit Startpunkt
	int[] pt = new int[] { 0, 15 };

	// Scans slice by slice, in index order within each slice, for the first foreground pixel. This
	// requires at least one true pixel in msk0, otherwise pt[1] runs past mz and the array access
	// throws.
	if (fnam.endsWith("1median9/")) // first pixel of the mask as seed
	{
	    pt = new int[] { 0, 0 };
	    while (msk0[pt[1]][pt[0]] == false)
	    {
		pt[0] = pt[0] + 1;
		if (pt[0] >= mx * my)
		{
		    pt[0] = 0;
		    pt[1] = pt[1] + 1;
		}
	    }
	}

	System.out.println("starting point: " + pt[0] + ", " + pt[1]);

	// Parameter für die Stärke des Wachsens
	int neighbours = 6; // 1, 6, 18, 26
	boolean[][] bufa = new boolean[mz][mx * my];

	// ------seriell
	long dt = System.currentTimeMillis(); // Erfassung der Startzeit
	System.out.println("1 process: start at "
		+ Calendar.getInstance().getTime());

	xnn2RegGrow3Dtest8 thisObject = new xnn2RegGrow3Dtest8(mx, my, mz,
		neighbours);
	int[][] inds, npixs; // coordinates of the pixels in region
	// The serial run marks every grown pixel in bufa; the flags must be cleared before the
	// parallel run reuses the same buffer, or that run would find the region already taken.
	inds = thisObject.reggro3D(pt, msk0, bufa);

	System.out.println("total processing time: "
		+ xTimer.calcDHMS(System.currentTimeMillis() - dt));
	System.out.println();

	// clear the grown region from bufa again
	regenerateBwBuf(bufa, inds);

	// ------parallel
	int nprocs = 16;
	long dt2 = System.currentTimeMillis();
	System.out.println(nprocs + " processes: start at "
		+ Calendar.getInstance().getTime());
	thisObject = new xnn2RegGrow3Dtest8(mx, my, mz, neighbours);
	// The parallel variant clears the bw flags of the pixels it returns itself, so no
	// regenerateBwBuf call follows it.
	npixs = thisObject.reggro3D(pt, msk0, bufa, nprocs);
	System.out.println("total processing time: "
		+ xTimer.calcDHMS(System.currentTimeMillis() - dt2));
	System.out.println("# Pixel: " + inds.length);

	// Both runs start from the same seed and mask, so they must yield the same pixel set; the
	// masks below compare them independent of visiting order.
	if (inds.length != npixs.length)
	    System.out.println("******** error: inds.length (= " + inds.length
		    + ") != ninds.length (= " + npixs.length + ")");

	// map inds into mask
	boolean[][] nmsk1 = new boolean[mz][mx * my];
	int i;
	for (i = 0; i < inds.length; i++)
	    nmsk1[inds[i][1]][inds[i][0]] = true;

	// map ninds into mask
	boolean[][] nmsk2 = new boolean[mz][mx * my];
	for (i = 0; i < npixs.length; i++)
	    nmsk2[npixs[i][1]][npixs[i][0]] = true;

	// compare the two mask
	boolean eq = true;
	for (int z = 0; z < nmsk1.length; z++)
	    for (int k = 0; k < nmsk1[z].length; k++)
		if (eq == true && nmsk1[z][k] != nmsk2[z][k])
		{
		    // Only the first differing pixel is reported, because eq stays false afterwards.
		    eq = false;
		    if (eq == false)
			System.out.println("******** error: nmsk1[" + k + ", " + z
				+ "] (= " + nmsk1[z][k] + ") != nmsk2[" + k + ", " + z
				+ "] (= " + nmsk2[z][k] + ")");
		}
	xjava.display.xDisplay.DispVol(mx, my, 1024, 1024, 2, nmsk2,
		"grown mask", true);

	// checknum[t] counts the pixels thread t took from its own stack; the counts add up to the
	// number of popped pixels.
	if(thisObject.checknum != null)
	{
	    System.out.print("Number of checks: ");
	    for(int t = 0; t < nprocs; t++)
	    {
		System.out.print(thisObject.checknum[t]+"  ");
	    }
	    System.out.println();
	}
    }

    // Anzahl der Threads
    private int nthr;

    // number of pixels added to the different parts of a stack of pixels to be
    // processed
    private int[] anz;

    // Stack of pixels to be processed
    private int maxstack; // depth of the stacks
    /**
     * A pixel is stored in reduced coordinates {x + y*mx, z}; with mx = 64, pixel (3, 2, 5) is
     * {131, 5}.
     */
    private int[][][] stacks; // stacks[thread][stackposs][2]
    private int[] stackposs; // stackposs[thread]
    /**
     * Ring buffer per thread: stackposs is the write index and stacknegs the read index. Equal
     * indices mean empty at the loop test, because a push that makes them equal triggers an
     * immediate enlargement.
     */
    private int[] stacknegs; // stacknegs[thread]; stacks are full, if
			     // stackposs[thread] == stacknegs[thread]
    private Integer[] stackpossI; // stackpossI[thread]
    private Integer[] stacknegsI; // stacknegsI[thread]
    private int[] stackanzs; // stackanzs[thread] for the serial case

    // buffer of vectors with accepted pixels
    private Vector[] vbufs; // for each thread

    private int[] checknum; // number of checks for each thread for test purpose

    private int pending; // pixels pushed to the stacks and not yet fully processed

    // image volume
    private int mx, my, mz;
    private boolean[][] vol;

    // flag to indicate if a pixel has been evaluated (and accepted)
    private boolean[][] bw;

    // number of neighbours per pixel
    private int neighbours; // possible values: 1, 6, 18, 26

    // temporary structures for pixel coordinates
    private int wx, wy, wz;
    private int[] wxyz;
    private int wpos;

    // list of neighbours
    private int[] sx, sy, sz; // in 3D coordinates
    /**
     * sxyz[k] = {sx + sy*mx, sz}, the offset of neighbour k in reduced coordinates; sneigh maps a
     * 3x3x3 offset (+1 each) to its index k.
     */
    private int[][] sxyz; // in reduced coordinates
    private int[][][] sneigh;

    // temporary structures for pixel coordinates
    private int[] cnstrx, cnstry, cnstrz; // in 3D coordinates
    private int[][] cnstrxyz; // in reduced coordinates

    // temporary structures for pixel coordinates
    private int[][] pcnstrx, pcnstry, pcnstrz; // in 3D coordinates
    private int[][][] pcnstrxyz;

    // threads
    private Reg3DThread[] r3dt;

    /**
     * Constructor for xnn2RegGrow3Dtest8 for 3D images
     * 
     * @param mx
     *            number of columns
     * @param my
     *            number of rows
     * @param mz
     *            number of slices
     * @param neighbours
     *            number of neighbours per pixel
     */
    public xnn2RegGrow3Dtest8(int mx, int my, int mz, int neighbours)
    {
	this.mx = mx; // number of columns
	this.my = my; // number of rows
	this.mz = mz; // number of slices
	this.neighbours = neighbours;
	createNeighbours(this.neighbours); // create list of neighbours
    }

    /**
     * regenerate the contents of the bwBuf array
     */
    public static void regenerateBwBuf(boolean[][] bw, int[][] pxs)
    {
	for (int i = 0; i < pxs.length; i++)
	    bw[pxs[i][1]][pxs[i][0]] = false;
    }

    /**
     * Simple grow sub-graph algorithm using three dimensional images with
     * sceletal graph. Grown sub-graph has to be regenerated in bwBuf.
     * 
     * @param pt
     *            seed for growing
     * @param vol
     *            image volume
     * @param bw
     *            already evaluated pixels
     * @return list of added pixels (with coordinates)
     * @description pixel (column/row/slice)
     * @usage img[z][x+y*mx]
     */
    public int[][] reggro3D0(int[] pt, boolean[][] vol, boolean[][] bw)
    {
	// Ring-buffer variant that keeps a fill count; it pops the newest entry, so the growth runs
	// depth first.
	int i, k, l, x, y, z, nx, ny, nz, nbx, nby;
	Vector cnstgr = new Vector();
	if (sxyz == null)
	    createNeighbours(neighbours);
	if (bw == null)
	    bw = new boolean[mz][mx * my];

	// The starting capacity is mx*mz pixels; the buffer doubles whenever it fills.
	int maxstack = mx * mz;
	int[][] stack = new int[maxstack][];
	int stackpos = 0;
	int stackanz = 0; // number of pixels on the stack

	if (vol[pt[1]][pt[0]])
	{
	    cnstgr.add(pt); // add first pixel
	    bw[pt[1]][pt[0]] = true; // mark pixle as used
	    stack[stackpos++] = pt;
	    stackpos = stackpos % maxstack;
	    stackanz++;

	    while (stackanz > 0)
	    {
		// The newest entry sits just before stackpos, so stackpos - stackanz (taken before the
		// decrement) is the slot of the most recently pushed pixel. With stackpos = 3 and stackanz
		// = 1 it pops slot 2; a negative result wraps by maxstack.
		l = stackpos - stackanz--;
		if (l < 0)
		    l += maxstack;
		int[] cur = stack[l];
		x = cur[0] % mx;
		y = cur[0] / mx;
		z = cur[1];

		for (k = 0; k < sxyz.length; k++) // for each neighbouring pixel
		{
		    nx = x + sx[k];
		    ny = y + sy[k];
		    nz = z + sz[k];
		    nbx = cur[0] + sxyz[k][0];
		    nby = cur[1] + sxyz[k][1];
		    // The bounds test has to run on the 3D coordinates: nbx alone wraps rows. With mx =
		    // 64, x = 63 and sx = +1, nbx would land at x = 0 of the next row. The test stops
		    // before vol/bw are read.
		    if (0 <= nx && nx < mx && 0 <= ny && ny < my && 0 <= nz
			    && nz < mz && vol[nby][nbx] && !bw[nby][nbx])
		    {
			// Flagging on push, not on pop, keeps each pixel from being queued twice by two
			// different neighbours.
			bw[nby][nbx] = true;
			int[] npt = new int[] { nbx, nby };

			// add to stack
			stack[stackpos++] = npt;
			stackpos = stackpos % maxstack;
			// allocate Buf for stack
			if (++stackanz >= maxstack)
			{
			    // When the buffer fills, stackanz equals the old capacity. The older part,
			    // stackpos..end, is copied to the front and 0..stackpos after it, so the entries
			    // lie in order from 0 and stackpos becomes stackanz.
			    maxstack = 2 * maxstack;
			    int[][] npos = new int[maxstack][];
			    System.arraycopy(stack, stackpos, npos, 0, stackanz - stackpos);
			    System.arraycopy(stack, 0, npos, stackanz - stackpos, stackpos);
			    stack = npos;
			    stackpos = stackanz;
			}

			cnstgr.add(npt); // add neighbour to region
					 // being grown
		    }
		}
	    }
	}
	int[][] res = new int[cnstgr.size()][];
	for (i = 0; i < res.length; i++)
	    res[i] = (int[]) cnstgr.get(i);
	return res;
    }

    /**
     * simple region growing for 3D image volumes: single threaded
     * 
     * @param seed
     *            seed for growing
     * @param vol
     *            image volume
     * @param bw
     *            already evaluated pixels
     * @return list of added pixels (with coordinates)
     */
    public int[][] reggro3D1(int[] seed, boolean[][] vol, boolean[][] bw)
    {
	// Serial growth keeps its state in the fields and passes the work to the parameterless
	// reggro3D1().
	this.vol = vol;
	this.bw = bw;

	// paramter for parallel processing: for serial case, configured for one
	// thread
	nthr = 1; // for each thread
	checknum = new int[nthr];
	anz = new int[nthr];

	if (sxyz == null)
	    createNeighbours(neighbours);
	if (this.bw == null)
	    this.bw = new boolean[mz][mx * my];

	// Stack of pixels to be processed
	maxstack = 4;
	stacks = new int[nthr][maxstack][];
	stackposs = new int[nthr];
	stackanzs = new int[nthr];

	// store all valid pixeöl in a vector
	vbufs = new Vector[nthr];
	for (int t = 0; t < nthr; t++)
	    vbufs[t] = new Vector();

	// measure running time
	long dt = System.currentTimeMillis(); // Erfassung der Startzeit

	// first pixel of growing process
	if (this.vol[seed[1]][seed[0]])
	{
	    vbufs[0].add(seed); // add first pixel
	    this.bw[seed[1]][seed[0]] = true;
	    stacks[0][stackposs[0]++] = seed;
	    stackposs[0] %= maxstack;
	    stackanzs[0]++; // Anzahl der Pukte im Stack wird erhöht

	    this.reggro3D1(); // grow sub-graph
	}

	System.out.println("-----------> time: "
		+ xTimer.calcDHMS(System.currentTimeMillis() - dt));

	// generate the list of accepted pixles
	int[][] res = new int[vbufs[0].size()][];
	for (int i = 0; i < res.length; i++)
	    res[i] = (int[]) vbufs[0].get(i);
	return res;
    }

    /*
     * local variable (from begin of the function): mx, my, mz, sx, sy, sz,
     * vol, sxyz, bw
     */
    /**
     * grow sub-graph
     */
    public void reggro3D1()
    {
	// dem Stack entnehmen
	while (stackanzs[0] > 0)
	{
	    // Pops the newest entry, as in reggro3D0: stackposs - stackanzs, wrapped by maxstack, so
	    // the order is depth first.
	    int l = stackposs[0] - stackanzs[0]--;
	    if (l < 0)
		l += maxstack;
	    int[] pt = stacks[0][l]; // pixels from stack
	    int x = pt[0] % mx; // x-coordinate
	    int y = pt[0] / mx; // y-coordinate
	    int z = pt[1]; // slices-coordinate
	    int nx, ny, nz, nbx, nby, k;

	    for (k = 0; k < sxyz.length; k++) // for each neighbouring pixel
	    {
		nx = x + sx[k];
		ny = y + sy[k];
		nz = z + sz[k];
		nbx = pt[0] + sxyz[k][0];
		nby = pt[1] + sxyz[k][1];

		if (0 <= nx && nx < mx && 0 <= ny && ny < my && 0 <= nz
			&& nz < mz)
		{
		    boolean vol_ok = vol[nby][nbx];
		    if (vol_ok && bw[nby][nbx] == false)
		    {
			bw[nby][nbx] = true;
			int[] npt = new int[] { nbx, nby };

			// add to stack
			stacks[0][stackposs[0]++] = npt;
			stackposs[0] = stackposs[0] % maxstack;
			stackanzs[0]++; // Anzahl der Pukte im Stack wird
					// erhöht
			// stack full -> rearrange into a larger array
			if (stackanzs[0] >= maxstack)
			{
			    // Unrolls the full ring: entries from stackposs to the end come first, then
			    // 0..stackposs. Example: maxstack 4, stackposs 2 gives old slots 2,3,0,1 in new
			    // slots 0..3, and the next write goes to 4 of 8.
			    int[][] npos = new int[2 * maxstack][];
			    System.arraycopy(stacks[0], stackposs[0], npos, 0,
				    maxstack - stackposs[0]);
			    System.arraycopy(stacks[0], 0, npos, maxstack
				    - stackposs[0], stackposs[0]);
			    stacks[0] = npos;
			    stackposs[0] = maxstack;
			    maxstack = 2 * maxstack;
			    System.out.println("reallocate maxstack: "
				    + maxstack);
			}

			vbufs[0].add(npt); // add neighbour to region being
					   // grown
		    }
		}
	    }
	}
    }

    /**
     * simple region growing for 3D image volumes: single threaded, using a
     * ring buffer as stack
     * 
     * @param pt
     *            seed for growing
     * @param vol
     *            image volume
     * @param bw
     *            already evaluated pixels
     * @return list of added pixels (with coordinates)
     */
    public int[][] reggro3D(int[] pt, boolean[][] vol, boolean[][] bw)
    {
	// Serial ring-buffer growth without a fill count; it reads from stacknegs, so pixels leave in
	// push order (breadth first).
	this.vol = vol;
	this.bw = bw;

	// paramter for parallel processing: for serial case, configured for one
	// thread
	nthr = 1;
	checknum = new int[nthr];
	anz = new int[nthr];

	if (sxyz == null)
	    createNeighbours(neighbours);
	if (this.bw == null)
	    this.bw = new boolean[mz][mx * my];

	// Stack of pixels to be processed
	maxstack = mx * mz;
	stacks = new int[nthr][maxstack][];
	stackposs = new int[nthr];
	stacknegs = new int[nthr];

	// store all valid pixeöl in a vector
	vbufs = new Vector[nthr];
	for (int t = 0; t < nthr; t++)
	    vbufs[t] = new Vector();

	// measure running time
	long dt = System.currentTimeMillis(); // Erfassung der Startzeit

	// first pixel of growing process
	if (this.vol[pt[1]][pt[0]])
	{
	    vbufs[0].add(pt); // add first pixel
	    this.bw[pt[1]][pt[0]] = true;
	    stacks[0][stackposs[0]++] = pt;
	    stackposs[0] %= maxstack;

	    this.reggro3D(); // grow sub-graph
	}

	System.out.println("-----------> time: "
		+ xTimer.calcDHMS(System.currentTimeMillis() - dt));

	// generate the list of accepted pixles
	int[][] res = new int[vbufs[0].size()][];
	for (int i = 0; i < res.length; i++)
	    res[i] = (int[]) vbufs[0].get(i);
	return res;
    }

    /**
     * grow sub-graph using the ring buffer stacks[0]
     */
    public void reggro3D()
    {
	// dem Stack entnehmen
	while (stackposs[0] != stacknegs[0])
	{
	    // The read index advances and wraps before the pixel is used; the ring is empty once it
	    // meets stackposs.
	    int l = stacknegs[0]++;
	    stacknegs[0] %= maxstack;
	    int[] pt = stacks[0][l]; // pixels from stack
	    int x = pt[0] % mx; // x-coordinate
	    int y = pt[0] / mx; // y-coordinate
	    int z = pt[1]; // slices-coordinate
	    int nx, ny, nz, nbx, nby, k;

	    for (k = 0; k < sxyz.length; k++) // for each neighbouring pixel
	    {
		nx = x + sx[k];
		ny = y + sy[k];
		nz = z + sz[k];
		nbx = pt[0] + sxyz[k][0];
		nby = pt[1] + sxyz[k][1];

		if (0 <= nx && nx < mx && 0 <= ny && ny < my && 0 <= nz
			&& nz < mz && vol[nby][nbx] && bw[nby][nbx] == false)
		{
		    bw[nby][nbx] = true;
		    int[] npt = new int[] { nbx, nby };

		    // add to stack
		    stacks[0][stackposs[0]++] = npt;
		    stackposs[0] = stackposs[0] % maxstack;
		    // stack full -> rearrange into a larger array
		    if (stackposs[0] == stacknegs[0])
		    {
			int[][] npos = new int[2 * maxstack][];
			System.arraycopy(stacks[0], stackposs[0], npos, 0,
				maxstack - stackposs[0]);
			System.arraycopy(stacks[0], 0, npos, maxstack
				- stackposs[0], stackposs[0]);
			stacks[0] = npos;
			stackposs[0] = maxstack;
			stacknegs[0] = 0;
			maxstack = 2 * maxstack;
			System.out.println("reallocate maxstack: "
				+ maxstack);
		    }

		    vbufs[0].add(npt); // add neighbour to region being grown
		}
	    }
	}
    }

    /**
     * multi-threaded implementation of region growing
     * 
     * @param pt
     *            seed for grown sub-graph
     * @param vol
     *            image volume
     * @param bw
     *            flag of evaluated pixels
     * @param nthr
     *            number of threads
     * @return list of regenerated pixels (with coordinates)
     */
    public int[][] reggro3D(int[] pt, boolean[][] vol, boolean[][] bw, int nthr)
    {
	this.vol = vol;
	this.bw = bw;
	this.nthr = nthr;

	checknum = new int[nthr];
	anz = new int[this.nthr];

	int i, k;
	if (sxyz == null)
	    createNeighbours(neighbours);
	if (this.bw == null)
	    this.bw = new boolean[mz][mx * my];

	// Stack of pixels to be processed
	maxstack = mx * mz;
	stacks = new int[this.nthr][maxstack][];
	stackposs = new int[this.nthr];
	stacknegs = new int[this.nthr];

	// store all valid pixeöl in a vector
	vbufs = new Vector[nthr];
	for (int t = 0; t < nthr; t++)
	    vbufs[t] = new Vector();

	// measure running time
	long dt = System.currentTimeMillis(); // Erfassung der Startzeit

	// first pixel of growing process
	if (this.vol[pt[1]][pt[0]])
	{
	    vbufs[0].add(pt); // add first pixel
	    this.bw[pt[1]][pt[0]] = true;
	    // Only the seed is pushed, onto stack 0; the other threads find their stacks empty at
	    // first and wait in their sleep/recheck loop until pixels are routed to them.
	    stacks[0][stackposs[0]++] = pt;
	    stackposs[0] = stackposs[0] % maxstack;
	    pending = 1;

	    // allocate and start the threads
	    Reg3DThread[] threads = new Reg3DThread[this.nthr];
	    for (int t = 0; t < this.nthr; t++)
	    {
		threads[t] = new Reg3DThread(this, t);
		threads[t].start();
	    }

	    // wait for for the termination of the threads
	    try
	    {
		// An interrupt during join is swallowed and the collection below goes on with the lists as
		// they are.
		for (i = 0; i < this.nthr; i++)
		    threads[i].join();
	    }
	    catch (InterruptedException e)
	    {
	    }
	}

	System.out.println("-----------> time: "
		+ xTimer.calcDHMS(System.currentTimeMillis() - dt));

	// copy all list in the vbufs array in a ordered list
	int sum = 0;
	for (int t = 0; t < nthr; t++)
	    sum += vbufs[t].size(); // Pixelliste des Threads t
	int[][] res = new int[sum][];
	k = 0;
	// Pixels are taken in thread order. A pixel is kept only while its bw flag is still set, and
	// the flag is cleared on first sight, so each pixel appears once in the result and bw is left
	// reset for the region.
	for (int t = 0; t < nthr; t++)
	    for (int j = 0; j < vbufs[t].size(); j++)
	    {
		pt = (int[]) vbufs[t].get(j);
		if (this.bw[pt[1]][pt[0]])
		{
		    this.bw[pt[1]][pt[0]] = false;
		    res[k++] = pt;
		}
	    }
	int[][] region = new int[k][];
	System.arraycopy(res, 0, region, 0, k);
	return region;
    }

    /**
     * Same scheme as the multi-threaded reggro3D, but the stack indices are held as Integer
     * objects that are replaced on every update.
     */
    public int[][] reggro3Dx(int[] pt, boolean[][] vol, boolean[][] bw,
	    int nthr)
    {
	this.vol = vol;
	this.bw = bw;
	this.nthr = nthr;

	checknum = new int[nthr];
	anz = new int[this.nthr];

	int i, k;
	if (sxyz == null)
	    createNeighbours(neighbours);
	if (this.bw == null)
	    this.bw = new boolean[mz][mx * my];

	// Stack of pixels to be processed
	maxstack = mx * mz;
	stacks = new int[this.nthr][maxstack][];
	stackpossI = new Integer[this.nthr];
	stacknegsI = new Integer[this.nthr];
	// All entries start out as the same Integer(0) object; each update then stores a new object in
	// its slot.
	for (i = 0; i < this.nthr; i++)
	    stackpossI[i] = stacknegsI[i] = new Integer(0);

	// store all valid pixeöl in a vector
	vbufs = new Vector[nthr];
	for (int t = 0; t < nthr; t++)
	    vbufs[t] = new Vector();

	// measure running time
	long dt = System.currentTimeMillis(); // Erfassung der Startzeit

	// first pixel of growing process
	if (this.vol[pt[1]][pt[0]])
	{
	    vbufs[0].add(pt); // add first pixel
	    this.bw[pt[1]][pt[0]] = true;
	    stacks[0][stackpossI[0].intValue()] = pt;
	    stackpossI[0] = new Integer((stackpossI[0].intValue() + 1) % maxstack);
	    pending = 1;

	    // allocate and start the threads
	    Reg3DThreadx[] threads = new Reg3DThreadx[this.nthr];
	    for (int t = 0; t < this.nthr; t++)
	    {
		threads[t] = new Reg3DThreadx(this, t);
		threads[t].start();
	    }

	    // wait for for the termination of the threads
	    try
	    {
		for (i = 0; i < this.nthr; i++)
		    threads[i].join();
	    }
	    catch (InterruptedException e)
	    {
	    }
	}

	System.out.println("-----------> time: "
		+ xTimer.calcDHMS(System.currentTimeMillis() - dt));

	// copy all list in the vbufs array in a ordered list
	int sum = 0;
	for (int t = 0; t < nthr; t++)
	    sum += vbufs[t].size(); // Pixelliste des Threads t
	int[][] res = new int[sum][];
	k = 0;
	for (int t = 0; t < nthr; t++)
	    for (int j = 0; j < vbufs[t].size(); j++)
	    {
		pt = (int[]) vbufs[t].get(j);
		if (this.bw[pt[1]][pt[0]])
		{
		    this.bw[pt[1]][pt[0]] = false;
		    res[k++] = pt;
		}
	    }
	int[][] region = new int[k][];
	System.arraycopy(res, 0, region, 0, k);
	return region;
    }

    /**
     * Builds the neighbour offsets. a is the number of nonzero components of an offset: 1 for
     * face, 2 for edge, 3 for corner neighbours. 6 takes faces only, 18 adds edges and 26 takes
     * all. Any other count is rejected.
     */
    private void createNeighbours(int neighbours)
    {
	if (neighbours != 1 && neighbours != 6 && neighbours != 18
		&& neighbours != 26)
	    throw new IllegalArgumentException(
		    "Wrong value for 'neighbours' = " + neighbours);

	sx = new int[neighbours];
	sy = new int[neighbours];
	sz = new int[neighbours];
	sxyz = new int[neighbours][];
	sneigh = new int[3][3][3];
	// With 1 neighbour the offset arrays stay at zero and sxyz holds one zero offset.
	if (neighbours == 1)
	{
	    sxyz[0] = new int[2];
	    return;
	}

	int i = 0;
	for (int z = -1; z <= +1; z++)
	    for (int y = -1; y <= +1; y++)
		for (int x = -1; x <= +1; x++)
		{
		    // nicht im Bereich oder weniger Nachbarn als per Auswahl
		    {
			int a = Math.abs(x) + Math.abs(y) + Math.abs(z);
			if (a == 1 || (a == 2 && neighbours >= 12)
				|| (a == 3 && neighbours >= 26))
			{
			    sx[i] = x;
			    sy[i] = y;
			    sz[i] = z;
			    // Order of k follows the z, y, x loops, so k = 0 is the face neighbour below (z =
			    // -1).
			    sneigh[z + 1][y + 1][x + 1] = i++;
			}
		    }
		}
	// neighbour offsets in reduced coordinates (index in slice, slice)
	for (int q = 0; q < sxyz.length; q++)
	{
	    sxyz[q] = new int[2];
	    // Example: sx = 1, sy = -1 gives an in-slice offset of 1 - mx.
	    sxyz[q][0] = (sx[q] + sy[q] * mx);
	    sxyz[q][1] = sz[q];
	}
    }

    /*
     * local variable (from begin of the function): mx, my, mz, sx, sy, sz,
     * vol, sxyz, bw
     */
    /**
     * grow sub-graph in a thread
     */
    private static class Reg3DThread extends Thread
    {
	private int id; // thread id
	xnn2RegGrow3Dtest8 o;

	public Reg3DThread(xnn2RegGrow3Dtest8 o, int i)
	{
	    this.o = o;
	    id = i; // thread id
	}

	/**
	 * Worker loop: drain the own stack, then sleep 1 ms and look at all stacks. It ends only when
	 * no pushed pixel is left unprocessed, because other threads may still route pixels here.
	 */
	public void run()
	{
	    // dem Stack entnehmen
	    boolean finished = false;
	    int k, s, x, y, z, nx, ny, nz, nbx, nby, mz;
	    int[] pt;

	    while (!finished)
	    {
		// collect pixels for processing
		while (o.stackposs[id] != o.stacknegs[id])
		{
		    synchronized (o.stackposs) // !! stackneg -> Class !!
		    {
			// Pops from the read end, so each thread processes its own pixels in push order.
			mz = o.stacknegs[id]++; // pointer for stack
			o.stacknegs[id] = o.stacknegs[id] % o.stacks[id].length;
			pt = o.stacks[id][mz]; // fetch pixel
		    }
		    o.checknum[id]++;
		    x = pt[0] % o.mx; // x-coordinate
		    y = pt[0] / o.mx; // y-coordinate
		    z = pt[1]; // slice-coordinate

		    for (k = 0; k < o.sxyz.length; k++) // for each neighbouring
							// pixel
		    {
			// node (nx, ny) of sub-graph
			nx = x + o.sx[k];
			ny = y + o.sy[k];
			nz = z + o.sz[k];

			// node (nx, ny) in reduced coordinates
			nbx = pt[0] + o.sxyz[k][0]; // index of corresponding pixel
			nby = pt[1] + o.sxyz[k][1]; // slice of corresponding pixel

			if (0 <= nx && nx < o.mx && 0 <= ny && ny < o.my && 0 <= nz
				&& nz < o.mz)
			{
			    if (o.vol[nby][nbx] && o.bw[nby][nbx] == false) // pixel has not been been
							// processed?
			    {
				o.bw[nby][nbx] = true; // flag as beging processed
				int[] npt = new int[] { nbx, nby };

				// add pixel to stack
				// - calculate the correct position
				s = nbx % o.nthr; // calculate the correct stack

				synchronized (o.stackposs) // synchronize with the thread 's'
				{
				    int len = o.stacks[s].length; // capacity of stack 's'
				    o.stacks[s][o.stackposs[s]++] = npt; // enter pixel
				    o.stackposs[s] = o.stackposs[s] % len;
				    o.pending++;

				    // if stack is full, allocate a larger one
				    if (o.stackposs[s] == o.stacknegs[s])
				    {
					System.out
					    .println("reallocate maxstack: "
						+ len);
					// !!! Mittelteil des Speichers wird freigelassen!!!
					int[][] npos = new int[2 * len][];
					System.arraycopy(o.stacks[s],
						o.stackposs[s], npos, 0,
						len - o.stackposs[s]);
					System.arraycopy(o.stacks[s], 0,
						npos,
						len - o.stackposs[s],
						o.stackposs[s]);
					o.stacks[s] = npos;
					// After the enlargement the entries lie in order from 0 and the write index
					// continues at the old size; each stack's capacity is the length of its array.
					o.stackposs[s] = len;
					o.stacknegs[s] = 0;
					System.out.println(2 * len);
				    }
				}

				o.vbufs[id].add(npt); // add pixel to inner region being grown
			    }
			}
		    }
		    synchronized (o.stackposs)
		    {
			o.pending--; // pixel and its neighbours are done
		    }
		}

		// check if all stacks are empty -> break the loop
		try
		{
		    Thread.sleep(1);
		}
		catch (InterruptedException e)
		{
		}

		// Only this thread's view decides; a stack found non-empty sends it back into the drain
		// loop.
		synchronized (o.stackposs)
		{
		    finished = o.pending == 0;
		}
		for (int t = 0; t < o.stacks.length; t++)
		    if (o.stackposs[t] != o.stacknegs[t])
		    {
			finished = false;
			break; // exit for loop
		    }
	    }
	}
    }

    /*
     * local variable (from begin of the function): mx, my, mz, sx, sy, sz,
     * vol, sxyz, bw
     */
    /**
     * grow sub-graph in a thread, using Integer stack pointers
     */
    private static class Reg3DThreadx extends Thread
    {
	private int id; // thread id
	xnn2RegGrow3Dtest8 o;

	public Reg3DThreadx(xnn2RegGrow3Dtest8 o, int i)
	{
	    this.o = o;
	    id = i; // thread id
	}

	public void run()
	{
	    // dem Stack entnehmen
	    boolean finished = false;
	    int b, k, s, x, y, z, nx, ny, nz, nbx, nby, mz;
	    int[] pt;

	    while (!finished)
	    {
		// collect pixels for processing
		while (o.stackpossI[id].intValue() != o.stacknegsI[id].intValue()) // pixels on stack[t]
		{
		    synchronized (o.stackpossI) // !! stackneg -> Class !!
		    {
			mz = o.stacknegsI[id].intValue(); // pointer for stack
			// Advancing the read index creates a new Integer, since Integer values cannot be
			// changed.
			o.stacknegsI[id] = new Integer((o.stacknegsI[id].intValue() + 1)
				% o.stacks[id].length);
			pt = o.stacks[id][mz]; // fetch pixel
		    }
		    o.checknum[id]++;
		    x = pt[0] % o.mx; // x-coordinate
		    y = pt[0] / o.mx; // y-coordinate
		    z = pt[1]; // slice-coordinate

		    for (k = 0; k < o.sxyz.length; k++) // for each neighbouring
							// pixel
		    {
			// node (nx, ny) of sub-graph
			nx = x + o.sx[k];
			ny = y + o.sy[k];
			nz = z + o.sz[k];

			// node (nx, ny) in reduced coordinates
			nbx = pt[0] + o.sxyz[k][0]; // index of corresponding pixel
			nby = pt[1] + o.sxyz[k][1]; // slice of corresponding pixel

			if (0 <= nx && nx < o.mx && 0 <= ny && ny < o.my && 0 <= nz
				&& nz < o.mz)
			{
			    if (o.vol[nby][nbx] && o.bw[nby][nbx] == false) // pixel has not been been
							// processed?
			    {
				o.bw[nby][nbx] = true; // flag as beging processed
				int[] npt = new int[] { nbx, nby };

				// add pixel to stack in the correct thread
				s = nbx % o.nthr; // calculate the correct stack for
				// thread 's'

				synchronized (o.stackpossI) // synchronize with the thread 's'
				{
				    int len = o.stacks[s].length; // capacity of stack 's'
				    b = o.stackpossI[s].intValue(); // position in the stack
				    o.pending++;

				    o.stacks[s][b] = npt; // stack[pixel-position]
				    // b is the write index after the push; equal to the read index means the stack
				    // is full and it is enlarged the same way as in Reg3DThread.
				    b = (b + 1) % len; // new stackpos[s]
				    o.stackpossI[s] = new Integer(b);

				    // if stack is full, allocate a larger one
				    if (b == o.stacknegsI[s].intValue())
				    {
					System.out
					    .println("reallocate maxstack: "
						+ len);
					// !!! Mittelteil des Speichers wird freigelassen!!!
					int[][] npos = new int[2 * len][];
					System.arraycopy(o.stacks[s], b, npos, 0,
						len - b);
					System.arraycopy(o.stacks[s], 0, npos,
						len - b, b);
					o.stacks[s] = npos;
					o.stackpossI[s] = new Integer(len);
					o.stacknegsI[s] = new Integer(0);
					System.out.println(2 * len);
				    }
				}

				o.vbufs[id].add(npt); // add pixel to inner region being grown
			    }
			}
		    }
		    synchronized (o.stackpossI)
		    {
			o.pending--; // pixel and its neighbours are done
		    }
		}

		// check if all stacks are empty -> break the loop
		try
		{
		    Thread.sleep(1);
		}
		catch (InterruptedException e)
		{
		}

		synchronized (o.stackpossI)
		{
		    finished = o.pending == 0;
		}
		for (int t = 0; t < o.stacks.length; t++)
		    if (o.stackpossI[t].intValue() != o.stacknegsI[t].intValue())
		    {
			finished = false;
			break; // exit for loop
		    }
	    }
	}
    }

}
