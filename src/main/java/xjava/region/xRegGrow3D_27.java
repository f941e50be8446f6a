package xjava.region;

public class xRegGrow3D_27 {

    private int mx, my, mz;
    private int neighbours;
    private int sx[][], sy[][], sz[][], sxyz[][], sneigh[][][];


    public static void main(String[] args) {
	int ix = 0;
	double minValue = 1, maxValue = 1;
	float f[] = {
	    1.000000f, 1.000000f, 1.000000f,
	    1.000000f, 1.000000f, 1.000000f,
	    1.000000f, 1.000000f, 1.000000f,
	    
	    1.000000f, 1.000000f, 1.000000f,
	    1.000000f, 1.000000f, 1.000000f,
	    1.000000f, 1.000000f, 1.000000f,
	    
	    1.000000f, 1.000000f, 1.000000f,
	    1.000000f, 1.000000f, 1.000000f,
	    1.000000f, 1.000000f, 1.000000f
	};

        // Every value equals 1 and the range is [1,1], so all 27 points qualify and inds.length
        // should be 27.
        int inds[] = (new xRegGrow3D_27(3, 3, 3, 26)).reggro3D(ix, minValue, maxValue, f);
	
	System.out.println("inds.length: " + inds.length);
	boolean mask[] = new boolean[27];
	for(int i = 0; i < inds.length; i++)
	    mask[inds[i]] = true;
	for(int i = 0; i < f.length; i++) {
	    // Checks the result against a plain per-point range test. It agrees only while every
	    // in-range point is reachable from ix.
	    if(mask[i] && (minValue > f[i] || f[i] > maxValue))
		        System.out.println("mask wrongly set to true at " + i);
	    if(!mask[i] && minValue <= f[i] && f[i] <= maxValue)
		        System.out.println("mask wrongly left false at " + i);
	}
    }

    /**
     *
     * @param mx
     * @param my
     * @param mz
     *          dimension of the box in grid units
     * @param neighbours
     *          define the number of neighbours for the region grow algorithm
     */
    public xRegGrow3D_27(int mx, int my, int mz, int neighbours) {
        this.mx = mx;
        this.my = my;
        this.mz = mz;
        this.neighbours = neighbours;

        createNeighbours(this.neighbours);
    }


    /**
     * region grow starting at only index ix (start index)
     * 
     * @param ix
     * @param minValue
     * @param f
     * @return list of location indices that belong to the ix's region
     */
    public int[] reggro3Dmin(int ix, double minValue, float f[]) {
        // f must hold at least 27 values, and ix must lie in 0..26. Otherwise the array access
        // throws.
        if (minValue <= f[ix]) {
            int regBoxSize = 3 * 3 * 3;
            int indbox[] = new int[regBoxSize]; //return list
            boolean ib[] = new boolean[regBoxSize]; //determines if list s contains the given index ir
            int s[] = new int[regBoxSize]; //list s for region grow
            int je = 0, j0 = 0;
            int ir = 0, jr = 0;

            // Each index is marked in ib when it is enqueued, so a point reachable along several
            // paths is added once.
            ib[ix] = true;
            s[je++] = ix;
            indbox[jr++] = ix;
            while (je > j0) //propagation as long as there are entries in list s
            {
                ir = s[j0++];
                for (int k = 0; k < sxyz[ir].length; k++) {
                    int in = sxyz[ir][k]; //neighbour of current point ir

                    //add neighbour point to list s
                    if ((!ib[in]) 
			&& (minValue <= f[in])
		       ) {
                        ib[in] = true;
                        s[je++] = in;
                        indbox[jr++] = in;
                    }
                }
            }

            // return region list as return inds
            int inds[] = new int[jr];
            System.arraycopy(indbox, 0, inds, 0, jr);
            return inds;
        }
        return new int[0];
    }


    /**
     * region grow starting at only index ix (start index)
     * 
     * @param ix
     * @param maxValue
     * @param f
     * @return list of location indices that belong to the ix's region
     */
    public int[] reggro3Dmax(int ix, double maxValue, float f[]) {
	// Same breadth-first grow as reggro3Dmin, but only the upper bound is tested.
	if(f[ix] <= maxValue) {
	    int regBoxSize = 3 * 3 * 3;
	    int indbox[] = new int[regBoxSize]; //return list
	    boolean ib[] = new boolean[regBoxSize]; //determines if list s contains the given index ir
	    int s[] = new int[regBoxSize]; //list s for region grow
	    int je = 0, j0 = 0;
	    int ir = 0, jr = 0;

	    ib[ix] = true;
	    s[je++] = ix;
	    indbox[jr++] = ix;
	    while(je > j0) //propagation as long as there are entries in list s
	    {
		ir = s[j0++];
		for(int k = 0; k < sxyz[ir].length; k++) {
		    int in = sxyz[ir][k]; //neighbour of current point ir
		    
		    //add neighbour point to list s
		    if((!ib[in]) 
		       && (f[in] <= maxValue)
		       ) {
			ib[in] = true;
			s[je++] = in;
			indbox[jr++] = in;
		    }
		}
	    }
	    
	    // return region list as return inds
	    int inds[] = new int[jr];
	    System.arraycopy(indbox, 0, inds, 0, jr);
	    return inds;
	}
	return new int[0];
    }

    /**
     * region grow starting at only index ix (start index)
     * 
     * @param ix
     * @param minValue
     * @param maxValue
     * @param f
     * @return list of location indices that belong to the ix's region
     */
    public int[] reggro3D(int ix, double minValue, double maxValue, float f[]) {
	// If the start value is outside the range, the region is empty and no grow is done.
	if(minValue <= f[ix] && f[ix] <= maxValue) {
	    int regBoxSize = 3 * 3 * 3;
	    int indbox[] = new int[regBoxSize]; //return list

	    boolean ib[] = new boolean[regBoxSize]; //determines if list s contains the given index ir
	    int s[] = new int[regBoxSize]; //list s for region grow
	    int je = 0, j0 = 0;
	    int ir = 0, jr = 0;
	    
	    // Marking ib before enqueueing keeps each index in s at most once. That is why 27 slots
	    // suffice for s and indbox.
	    ib[ix] = true;
	    s[je++] = ix;
	    indbox[jr++] = ix;
	    // s works as a FIFO queue. j0 is the read position and je the write position, so the grow
	    // is breadth-first and the start index comes first in the result.
	    while(je > j0) //propagation as long as there are entries in list s
	    {
		ir = s[j0++];
		for(int k = 0; k < sxyz[ir].length; k++) {
		    int in = sxyz[ir][k]; //neighbour of current point ir
		    
		    //add neighbour point to list s
		    if((!ib[in]) 
		       && (minValue <= f[in]) && (f[in] <= maxValue)
		       ) {
			ib[in] = true;
			s[je++] = in;
			indbox[jr++] = in;
		    }
		}
	    }
	    
	    // return region list as return inds
	    int inds[] = new int[jr];
	    // The result is trimmed to the jr points actually reached, in the order they were visited.
	    System.arraycopy(indbox, 0, inds, 0, jr);
	    return inds;
	}
	return new int[0];
    }


    /**
     * Initialize the arrays for the region grow operation, ie.
     * <br> - sx, sy, sz(point num, neighbour num), the neighbour coordinates in the 3x3x3 box
     * <br> - sxyz(point num, neighbour num), like sx, sy, sz but with computed global index
     * 
     * @param neighbours
     *          number of the neighbour cells for a given grid point
     */
    private void createNeighbours(int neighbours) {
	// Only 1, 6, 18 and 26 are accepted; anything else fails here before any array is built.
	if(neighbours != 1 && neighbours != 6 && 
	   neighbours != 18 && neighbours != 26)
	    throw new IllegalArgumentException("Wrong value for 'neighbours' = " + neighbours);

	sx = new int[3*3*3][neighbours];
	sy = new int[3*3*3][neighbours];
	sz = new int[3*3*3][neighbours];
	sxyz = new int[3*3*3][neighbours];

	sneigh = new int [3][3][3];

	// For 1 the rows keep their default zero entries and no neighbour search is done.
	if(neighbours == 1) return;

	//fill sx, sy, sz
	int i = 0;
	// Points are numbered x fastest, then y, then z, so i runs 0..26 in the same order as the flat
	// index in sxyz.
	for (int iz = 0; iz < 3; iz++)
	    for (int iy = 0; iy < 3; iy++)
		for (int ix = 0; ix < 3; ix++) {
		    int ic = 0;
		    for (int jz = -1; jz <= 1; jz++)
			for (int jy = -1; jy <= 1; jy++)
			    for (int jx = -1; jx <= 1; jx++) {
				// neigDist is 1 for face, 2 for edge and 3 for corner neighbours. Example: offset
				// (1,-1,0) gives 2.
				int neigDist = Math.abs(jx) + Math.abs(jy) + Math.abs(jz);

				// Offsets leaving the 3x3x3 box are dropped, so edge points get fewer neighbours.
				// With 26, a corner keeps 7 and the centre keeps 26; with 6, a corner keeps 3.
				if ((0 <= ix + jx) && (ix + jx < 3) 
				    && (0 <= iy + jy) && (iy + jy < 3)
				    && (0 <= iz + jz) && (iz + jz < 3)
				    && ((neigDist == 1) 
					|| (neigDist == 2 && neighbours >= 12)
					|| (neigDist == 3 && neighbours >= 26)
				       )
				   ) {
				    sx[i][ic] = ix + jx;
				    sy[i][ic] = iy + jy;
				    sz[i][ic] = iz + jz;
				    ic = ic + 1;
				}
			}
		    
		    //Trim sx, sy, sz after neighbour computation according to their indices ic (size of 2nd dimension of sx, sy, sz)
		    int sxt[] = new int[ic];
		    System.arraycopy(sx[i], 0, sxt, 0, ic);
		    sx[i] = sxt;
		    int syt[] = new int[ic];
		    System.arraycopy(sy[i], 0, syt, 0, ic);
		    sy[i] = syt;
		    int szt[] = new int[ic];
		    System.arraycopy(sz[i], 0, szt, 0, ic);
		    sz[i] = szt;
		    
		    //sxyz ic size of neighbours for the given point
		    sxyz[i] = new int[ic];
		    
		    //relation "index of a grid-point" <--> "index of its neighbour"
		    sneigh[iz][iy][ix] = i;

		    i = i + 1;
		}
	
	//create sxyz[][]: index of neighbour for a given grid index
	for(int k = 0; k < sxyz.length; k++) 
	    for(int p = 0; p < sxyz[k].length; p++) 
		sxyz[k][p] = sx[k][p] + sy[k][p] * mx + sz[k][p] * mx*my;
    }
}
