/*
 * Reads an image volume, keeps its first 16 slices and thresholds them into a boolean mask, then
 * grows a 3D region from a seed voxel twice: once with xnn2RegGrow3D and once with this class's
 * multi-threaded grower. Voxels are stored as {in-slice index x + y*mx, slice z}. In the threaded
 * grower, all workers share the mask, a visited mask `bw`, a result list `vbuf` and one queue per
 * thread, with updates to shared state made while locked on the grower. Each new voxel is routed
 * to queue nidx % nthr. The two voxel sets are compared mask by mask, and the grown mask is
 * displayed.
 */
package xjava.region;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xMinMax;
import xjava.utilities.xTimer;

public class xnn2RegGrow3Dtest4
{
	/**
	 * Number of worker queues and threads; it also serves as the divisor that routes voxels to
	 * queues.
	 */
	private int nthr;
	private int mx;
	private int my;
	private int mz;
	/**
	 * Input mask, indexed [slice][x + y*mx]; the grow only reads it.
	 */
	private boolean[][] vol;
	/**
	 * Visited marks; a voxel is set here at the moment it is first queued.
	 */
	private boolean[][] bw;
	/**
	 * Every accepted voxel in discovery order; it can hold the seed twice because the seed is not
	 * marked in `bw` up front.
	 */
	private Vector vbuf;
	private Vector[] stacks;
	private int neighbours; /* 1, 6, 18, or 26 */
	private int[] sx;
	private int[] sy;
	private int[] sz;
	/**
	 * For each offset, the change in in-slice index (sx + sy*mx) and the change in slice.
	 */
	private int[][] sxyz;
	/**
	 * Voxels processed per thread.
	 */
	private int[] anz;
	private Reg3DThread[] r3dt;

	public static void main(String[] args)
	{
		int i, j, k;
        Object[] rvol;
        int mx, my, mz;
        int bd, ep;
        String sldPath = null;

        if(System.getProperties().getProperty("os.name").indexOf("Windows") >= 0)
            sldPath = "E:/Data/Images/Test/3cropped256^3/";
        else
			sldPath = "/data/Images/MCXTM/TOMCATXTMDatasets/20120164/S3RAS3B_2/analysis/CTSliceStack_1_440_BottomLeftQuarter/1median9/";
        // Element 0 to 2 hold the dimensions and element 3 the slices; the positions of bd and ep
        // depend on the array length.
        rvol = xImageVolIO.nreadVol(sldPath, 'i', false);
        mx = ((Integer)rvol[0]).intValue();
        my = ((Integer)rvol[1]).intValue();
        mz = ((Integer)rvol[2]).intValue();
        if(rvol.length > 11)
        {
            bd = ((Integer)rvol[10]).intValue();
            ep = ((Integer)rvol[11]).intValue();
        }
        else
        {
            bd = ((Integer)rvol[7]).intValue();
            ep = ((Integer)rvol[8]).intValue();
        }
		System.out.println("mx, my, mz: " + mx + ", " + my + ", " + mz);
        int nmaxslice = 16;
		int[][] ivol = new int[nmaxslice][];
		// Copies only the references to the first 16 slices, so ivol shares the int rows with
		// rvol.
		System.arraycopy((int[][])rvol[3], 0, ivol, 0, ivol.length);
		int[][] ilvol = ivol;
		int sslice = ilvol.length;
		int[] mm = xMinMax.minmax(ilvol);
		System.out.println("minimum and maximum: " + mm[0] + ", " + mm[1]);

		boolean[][] binvol = new boolean[sslice][];
		for(i = 0; i < binvol.length; i++)
		{
			binvol[i] = new boolean[mx * my];
		}
		for(i = 0; i < ilvol.length; i++)
		{
			for(j = 0; j < ilvol[i].length; j++)
			{
			    // When bd is 16, voxels below 32768 go into the mask; otherwise voxels below 128
			    // do.
			    if(bd == 16)
                {
				    if(ilvol[i][j] < 32768)
				    {
					    binvol[i][j] = true;
                    }
				}
                else
                {
				    if(ilvol[i][j] < 128)
				    {
					    binvol[i][j] = true;
				    }
                }
			}
		}
        xDisplay.DispVol(mx, my, 1024, 1024, 2, binvol, "original mask", true);

		// Scans slice 15 in row-major order from index 0 and moves to the next slice at the end of
		// a row block, stopping at the first mask voxel.
		int sdsx = 0;
		int sdsz = 15;
		while( ! binvol[sdsz][sdsx])
		{
			sdsx++;
			if(sdsx >= mx * my)
			{
				sdsx = 0;
				sdsz++;
			}
		}
		int[] sds = {sdsx, sdsz};

		System.out.println("starting point: " + sds[0] + ", " + sds[1]);

	int neighbours = 6;
    int[][] inds;
    boolean[][] nmsk1 = new boolean[sslice][mx*my];

    System.out.println("1 process: start at " + Calendar.getInstance().getTime());
    long tt = System.currentTimeMillis();
	xnn2RegGrow3D rg3d = new xnn2RegGrow3D(mx, my, sslice, neighbours);
    inds = rg3d.reggro3D(sds, binvol, nmsk1);
	System.out.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis() - tt));
	System.out.println("# voxels: " + inds.length);

    System.out.println();
    boolean[][] nmsk2 = new boolean[sslice][mx*my];
	int[][] ninds;
	int nproc = 8;

	System.out.println(nproc+" processes: start at " + Calendar.getInstance().getTime());
	tt = System.currentTimeMillis();
	xnn2RegGrow3Dtest4 nrg3d = new xnn2RegGrow3Dtest4(mx, my, sslice, neighbours);
	// Runs the same seed and mask through 8 threads so the result can be checked against the
	// single-process run above.
	ninds = nrg3d.reggro3D(sds, binvol, nmsk2, nproc);
	System.out.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis() - tt));
	System.out.println("# voxels: " + ninds.length);
	System.out.print("anz: " + nrg3d.anz[0]);
	for(k = 1; k < nproc; k++)
		if(nrg3d.anz != null)
		    if(nrg3d.anz.length > 1)
		        System.out.print(", " + nrg3d.anz[k]);
	System.out.println();

    boolean r = true;
	if(inds.length != ninds.length)
	{
		r = false;
		System.out.println("******** error: inds.length (= " + inds.length + ") != ninds.length (= " + ninds.length + ")");
	}

    boolean[][] nmsk11 = new boolean[sslice][mx*my];
    // Turns each voxel list back into a mask so the comparison does not depend on list order.
    for(i = 0; i < inds.length; i++)
    {
        nmsk11[inds[i][1]][inds[i][0]] = true;
    }

	boolean[][] nmsk22 = new boolean[sslice][mx*my];
    for(i = 0; i < ninds.length; i++)
    {
        nmsk22[ninds[i][1]][ninds[i][0]] = true;
    }
	for(i = 0; i < nmsk11.length; i++)
	{
		for(j = 0; j < nmsk11[i].length; j++)
		{
			// Once a mismatch has been found, r is false and no further differences are printed.
			if(r)
			{
			    if(nmsk11[i][j] != nmsk22[i][j])
			    {
				    System.out.println("******** error: nmsk1[" + j + ", " + i +
					    "] (= " + nmsk11[i][j] + ") != nmsk2[" + j + ", " + i +
					    "] (= " + nmsk22[i][j] + ")");
				    r = false;
			    }
			}
		}
	}

        xDisplay.DispVol(mx, my, 1024, 1024, 2, nmsk22, "grown mask", true);
	}

  /**
   * createNeighbours needs mx, so the dimensions must be set before it is called.
   */
  public xnn2RegGrow3Dtest4(int mx, int my, int mz, int neighbours)
  {
		this.mx = mx;
		this.my = my;
		this.mz = mz;
		this.neighbours = neighbours;
		createNeighbours(this.neighbours);
  }

  /**
   * Sorts the voxels by slice, then by in-slice index, and keeps one of each run of equal entries,
   * e.g. {5,2},{3,2},{5,2} becomes {3,2},{5,2}. b[0] is read without a size check; both grow
   * methods pass a list that holds at least the seed.
   */
  public static int[][] vec2arr(Vector v)
  {
		int i, j;

		int[][] a;
		a = new int[v.size()][];
		for(i = 0; i < a.length; i++)
			a[i] = (int[])v.get(i);

		/* sort & eliminate doublets */
		xSort[] bsort = new xSort[a.length];
		for(i = 0; i < a.length; i++)
			bsort[i] = new xSort(a[i]);
		Arrays.sort(bsort);

		int[][] b = new int[a.length][];
		j = 0;
		b[0] = bsort[0].ixyz;
		for(i = 1; i < a.length; i++)
			if((bsort[i].ixyz[0] != b[j][0]) ||
			   (bsort[i].ixyz[1] != b[j][1]))
			{
				j++;
				b[j] = bsort[i].ixyz;
			}
		j++;
		int[][] c = new int[j][];
		System.arraycopy(b, 0, c, 0, c.length);
		return(c);
  }

  /**
   * Same sort and de-duplication as the single-vector version, applied to the concatenation of all
   * vectors in array order.
   */
  public static int[][] vec2arr(Vector[] v)
  {
		int n = 0;
		int i, j, k;

		for(i = 0; i < v.length; i++)
			n += v[i].size();
		int[][] a = new int[n][];
		j = 0;
		for(i = 0; i < v.length; i++)
			for(k = 0; k < v[i].size(); k++)
				a[j++] = (int[])v[i].get(k);

		/* sort & eliminate doublets */
	    xSort[] bsort = new xSort[a.length];
	    for(i = 0; i < a.length; i++)
	        bsort[i] = new xSort(a[i]);
	    Arrays.sort(bsort);
	
		int[][] b = new int[a.length][];
	    j = 0;
	    b[0] = bsort[0].ixyz;
	    for(i = 1; i < a.length; i++)
	        if((bsort[i].ixyz[0] != b[j][0]) ||
	           (bsort[i].ixyz[1] != b[j][1]))
        	{
        	    j++;
            	b[j] = bsort[i].ixyz;
        	}
	    j++;
	    int[][] c = new int[j][];
	    System.arraycopy(b, 0, c, 0, c.length);
	    return(c);
  }

  /**
   * Single-threaded grow that returns the sorted, de-duplicated region, or null if the seed is not
   * in the mask. If imb is null, a fresh visited mask is allocated.
   */
  public int[][] reggro3D(int[] sd, boolean[][] im, boolean[][] imb)
  {
		vol = im;
		bw = imb;

		nthr = 1;
		anz = new int[nthr];

		int[][] oc = null;

		if(sxyz == null)
			    createNeighbours(neighbours);
		if(bw == null)
			bw = new boolean[mz][mx*my];
		stacks = new Vector[1];
		stacks[0] = new Vector();

		vbuf = new Vector();

		// The worker's run() is called directly, so the grow executes on the calling thread with
		// stack 0 as its only queue.
		if(vol[sd[1]][sd[0]])
		{
			stacks[0].add(sd);
			vbuf.add(sd);
			(new Reg3DThread(this, 0)).run();
			oc = vec2arr(vbuf);
		}
		return(oc);
  }

  /**
   * Starts nproc workers on shared state and waits for all of them before collecting vbuf. An
   * interrupt while joining is swallowed, and the result is collected anyway.
   */
  public int[][] reggro3D(int[] sd, boolean[][] im, boolean[][] imb, int nproc)
  {
		vol = im;
		bw = imb;

		nthr = nproc;
		anz = new int[nthr];

		int[][] oc = null;

		if(sxyz == null)
			    createNeighbours(neighbours);
		if(bw == null)
			bw = new boolean[mz][mx * my];
		stacks = new Vector[nthr];
		for(int i = 0; i < nthr; i++)
			stacks[i] = new Vector();

		vbuf = new Vector();

		r3dt = new Reg3DThread[nthr];

		// Only stack 0 gets the seed; the other workers receive voxels once the seed's neighbours
		// are routed to them.
		if(vol[sd[1]][sd[0]])
		{
			stacks[0].add(sd);
			vbuf.add(sd);
			for(int i = 0; i < nthr; i++)
				r3dt[i] = new Reg3DThread(this, i);
			for(int i = 0; i < nthr; i++)
				r3dt[i].start();
			try
			{
				for(int i = 0; i < nthr; i++)
					if(r3dt[i] != null)
						r3dt[i].join();
			}
			catch(InterruptedException e)
			{
			}
			oc = vec2arr(vbuf);
		}
		return(oc);
  }

  /**
   * Plain breadth-first grow on stacks[0]: it removes the head before expanding it and does not
   * update anz.
   */
  public void reggro3D()
  {
    int nx, ny, nz, nidx;
    int[] ns;

    for( ; stacks[0].size() > 0; )
    {
      ns = (int[])stacks[0].get(0);
      stacks[0].remove(0);
      for(int i = 0; i < sxyz.length; i++)
      {
        // The neighbour's x and y are checked rather than nidx alone because an index can wrap
        // across a row edge. With mx=256, index 255 plus sx=1 gives nidx 256, which is a valid
        // index, but nx=256 is rejected.
        nx = ns[0] % mx + sx[i];
        ny = ns[0] / mx + sy[i];
        nz = ns[1] + sz[i];
        nidx = ns[0] + sxyz[i][0];
        if((0 <= nx) && (nx < mx) && (0 <= ny) && (ny < my))
        {
          if((0 <= nz) && (nz < mz))
          {
            if(vol[nz][nidx])
            {
              if( ! bw[nz][nidx])
              {
                bw[nz][nidx] = true;
                stacks[0].add(new int[]{nidx, nz});
                vbuf.add(new int[]{nidx, nz});
              }
            }
          }
        }
      }
    }
  }

  /**
   * Builds offsets in z, y, x loop order. Offsets with one nonzero component are always taken,
   * those with two are taken for 18 and 26, and those with three only for 26, giving 6, 18 or 26
   * entries. For 6, the first entry is (0,0,-1).
   */
  private void createNeighbours(int neighbours)
  {
	/* check: neighbours == 1, 6, 18, or 26 */
	if(	(neighbours != 1) && (neighbours != 6) && (neighbours != 18) && (neighbours != 26))
		throw new IllegalArgumentException("Wrong value for 'neighbours' = " + neighbours);

	sx = new int[neighbours];
	sy = new int[neighbours];
	sz = new int[neighbours];
	sxyz = new int[neighbours][];

	// With one neighbour, the only offset is zero, so the grow revisits just the voxel itself.
	if(neighbours == 1)
	{
		sxyz[0] = new int[2];
		return;
	}

	int ii;
	int j, k, l;
	int m;

	k = 0;
	for(j = -1; j <= 1; j++)
	{
		for(l = -1; l <= 1; l++)
		{
			for(m = -1; m <= 1; m++)
			{
				ii = Math.abs(m) + Math.abs(l) + Math.abs(j);
				if((ii == 1) ||
					((ii == 2) && (neighbours >= 12)) ||
					((ii == 3) && (neighbours >= 26)))
				{
					sx[k] = m;
					sy[k] = l;
					sz[k] = j;
					k++;
				}
			}
		}
	}
	for(int i = 0; i < sxyz.length; i++)
	{
		sxyz[i] = new int[2];
			    // For example, with mx=256 the offset x=1, y=-1 gives an index change of -255.
			    sxyz[i][0] = sx[i] + sy[i] * mx;
		sxyz[i][1] = sz[i];
	}
  }

  /**
   * Worker that drains its own queue, id, of the shared grower.
   */
  private static class Reg3DThread extends Thread
  {
		private int id;

		private final xnn2RegGrow3Dtest4 outer;

		public Reg3DThread(xnn2RegGrow3Dtest4 top, int n)
		{
			    outer = top;

			id = n;
		}

		public void run()
		{
			reggro3D();
		}

		public void reggro3D()
		{
			int nx, ny, nz, nidx;
			int i;
			int[] ns;
			boolean c = false;

			for( ; ! c; )
			{
				for( ; outer.stacks[id].size() > 0; )
				{
					if(outer.anz != null)
						outer.anz[id]++;
					// The head is read without the lock and removed only after its neighbours are
					// queued, so other threads still see this queue as non-empty while it is being
					// expanded.
					ns = (int[])outer.stacks[id].get(0);
					for(i = 0; i < outer.sxyz.length; i++)
					{
						nx = ns[0] % outer.mx + outer.sx[i];
						ny = ns[0] / outer.mx + outer.sy[i];
						nz = ns[1] + outer.sz[i];
						nidx = ns[0] + outer.sxyz[i][0];
						if((0 <= nx) && (nx < outer.mx) && (0 <= ny) && (ny < outer.my))
						{
							if((0 <= nz) && (nz < outer.mz))
							{
								if(outer.vol[nz][nidx])
								{
									// The test and set of bw happen under one lock, so each voxel
									// is marked and queued once.
									synchronized(outer)
									{
										if( ! outer.bw[nz][nidx])
										{
											outer.bw[nz][nidx] = true;
											// Routes the voxel by in-slice index, e.g. with
											// nthr=8, nidx=1029 goes to stack 5.
											outer.stacks[nidx % outer.nthr].add(new int[]{nidx, nz});
											outer.vbuf.add(new int[]{nidx, nz});
										}
									}
								}
							}
						}
					}
					synchronized(outer)
					{
						outer.stacks[id].remove(0);
					}
				}

				// The short pause gives other workers time to push voxels into this queue before
				// the emptiness check.
				try
				{
					Thread.sleep(1);
				}
				catch(InterruptedException e)
				{
				}

				// Keeps looping while any queue has entries, but it only ever drains its own.
				synchronized(outer)
				{
					c = true;
					for(i = 0; i < outer.stacks.length; i++)
					{
						if(outer.stacks[i].size() > 0)
							c = false;
					}
				}
			}
		}
  }                            // end class Reg3DThread

  /**
   * Orders voxel pairs by slice first and then by in-slice index, and returns 0 only when both are
   * equal, which vec2arr uses to drop duplicates.
   */
  private static class xSort implements Comparable
  {
	private int[] ixyz;

	public xSort(int[] ixyz)
	{
		this.ixyz = ixyz;
	}

    public int compareTo(Object o)
	{
		xSort p = (xSort)o;
		if(ixyz[1] > p.ixyz[1])
			return(1);
		else if(ixyz[1] < p.ixyz[1])
			return(-1);
		else if(ixyz[0] > p.ixyz[0])
			return(1);
		else if(ixyz[0] < p.ixyz[0])
			return(-1);
		else
			return(0);
    }
  }
}                              //end class xnn2RegGrow3Dtest4
