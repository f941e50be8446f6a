/*
 * Marks in an output mask every voxel covered by a placed filter whose in-volume offsets all land
 * on set voxels of the input mask. Each thread repeatedly claims the first unmarked entry of the
 * shared isCalc array, runs that filter over the whole volume and stops once every entry is
 * marked.
 */
package xjava.morph;

import xjava.utilities.xTimer;

class LblFibres3dThread
		extends Thread
	{
	private int mx ;
	private int my ;
	private int mz ;
	/**
	 * Input voxels, flattened as x + y*mx + z*mx*my; only read here.
	 */
	private boolean msk[] ;
	private boolean nmsk[] ;
	/**
	 * Per filter, a list of {dx, dy, dz} offsets relative to the scanned voxel.
	 */
	private int[][][] filts ;
	private boolean isCalc[] ;
	private long ctime ;
	private boolean doLog ;
	private final xMorphOps ops ;
	
	public LblFibres3dThread(xMorphOps ops, int mx, int my, int mz, boolean msk[],
			boolean nmsk[], int[][][] filts, boolean isCalc[],
			long ctime, boolean doLog)
		{
		this.ops = ops ;
		this.mx = mx ;
		this.my = my ;
		this.mz = mz ;
		this.msk = msk ;
		this.nmsk = nmsk ;
		this.filts = filts ;
		this.isCalc = isCalc ;
		this.ctime = ctime ;
		this.doLog = doLog ;
		}

	public void run() {
		boolean cont = true ;
		while (cont)
			{
			// take the next filter that has not been calculated yet
			int filtpos ;
			for (filtpos=0;  filtpos<isCalc.length && isCalc[filtpos];  filtpos++) ;
			if (filtpos >= isCalc.length)
				cont = false ;
			else
				isCalc[filtpos] = true ;

			int anzCalc = 0 ;
				for (int i=0; i<isCalc.length; i++)
					if (isCalc[i])
						anzCalc++ ;

			if (cont)
			{
			// Digits used to right-align the filter number, e.g. 250 filters give ceil(2.398) = 3,
			// so filter 7 prints as "  7".
			int anzstell = (int)(Math.ceil(Math.log(filts.length)/Math.log(10.))) ;
			String filtposs = "        "+filtpos ;
			filtposs = filtposs.substring(filtposs.length() - anzstell,filtposs.length()) ;
			// Remaining time scales ctime + now, taken as elapsed, by unclaimed over claimed
			// filters, e.g. 200 left after 50 claimed gives four times that sum.
			if (doLog)
				System.out.println("filtpos = " + filtposs + " of " + filts.length
					+ ", expected time left: " + xTimer.calcDHMS(
						((long)((double)(filts.length - anzCalc) * (ctime + System.currentTimeMillis()))) / anzCalc)) ;
			for (int z=0; z<mz; z++) {
				for (int y=0; y<my; y++) {
					for (int x=0; x<mx; x++) {
							boolean isMatch = true ;
							for (int i=0; isMatch && i<filts[filtpos].length; i++)
								{	// is a neighbor element not set
									int xnam = x + filts[filtpos][i][0] ;
									int ynam = y + filts[filtpos][i][1] ;
									int znam = z + filts[filtpos][i][2] ;
									// Offsets leaving the volume are skipped, so near the border
									// only the in-volume part of a filter must be set.
									if (0 <= xnam && xnam < mx && 0 <= ynam && ynam < my
											&& 0 <= znam && znam < mz)
										{
										if (! msk[xnam + ynam*mx + znam*mx*my])
											isMatch = false ;
										}
									}
								if (isMatch)
									for (int j=0; j<filts[filtpos].length; j++) {
										int xnam = x + filts[filtpos][j][0] ;
										int ynam = y + filts[filtpos][j][1] ;
										int znam = z + filts[filtpos][j][2] ;
										if (0 <= xnam && xnam < mx && 0 <= ynam && ynam < my
												&& 0 <= znam && znam < mz) {
											nmsk[xnam + ynam*mx + znam*mx*my] = true ;
											}
										}
							}
						}
					}
				}
			}
		}
	}
