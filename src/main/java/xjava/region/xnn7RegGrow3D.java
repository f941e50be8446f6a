package xjava.region;

/**
 * 3D region growing on a flat volume, index x + y*mx + z*mx*my. The growers of xnRegGrow3D
 * (reggro3D(seed, mask [, marked]), the value-range forms and the static
 * reggro3D(mx, my, mz, seed, neighbours, mask)) are taken over unchanged; this class adds the
 * value-range grow that works on a caller's stack buffer, for callers that grow many regions one
 * after the other in the same volume.
 */
public class xnn7RegGrow3D extends xnRegGrow3D {

	private int mx, my, mz;
	private int neighbours;
	// the neighbour steps in x, y, z and as flat offset
	private int[] nx, ny, nz, nxyz;

	/**
	 * @param x		size in x
	 * @param y		size in y
	 * @param z		size in z
	 * @param neighbours	1, 6, 18 or 26
	 */
	public xnn7RegGrow3D(int x, int y, int z, int neighbours){
		super(x, y, z, neighbours);
		mx=x; my=y; mz=z; this.neighbours=neighbours;
	}

	/**
	 * Grows from seed through the voxels with min <= in <= max.
	 * @param seed	the seed voxel
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	the volume
	 * @param marked	visited buffer of mx*my*mz entries, or null; the marks of the found
	 *			region are reset afterwards, so the buffer can be handed on to the next call
	 * @param stack	stack[0] is the stack buffer; a larger one is put there when it runs full, or
	 *			when stack[0] is null
	 * @return	the voxel indices of the region, seed first; empty if the seed is out of range
	 */
	public int[] reggro3D(int seed, double min, double max, double[] in, boolean[] marked, int[][] stack){
		return grow(seed, min, max, in, null, marked, stack);
	}

	/** Same as above for float volumes. */
	public int[] reggro3D(int seed, double min, double max, float[] in, boolean[] marked, int[][] stack){
		return grow(seed, min, max, null, in, marked, stack);
	}

	private int[] grow(int seed, double min, double max, double[] din, float[] fin, boolean[] marked, int[][] stack){
		// The steps are built at the first grow, so a neighbours value other than 1, 6, 18 or 26
		// throws here rather than when the object is made.
		if(nxyz == null)
			createSteps();
		if(marked == null)
			marked = new boolean[mx*my*mz];
		double v = din != null ? din[seed] : fin[seed];
		// The test is negated so that a NaN seed value also gives an empty region.
		if(!(min <= v && v <= max))
			return new int[0];
		int[] st = stack[0];
		// An empty buffer is replaced like a null one, because doubling a length of 0 would never
		// make room.
		if(st == null || st.length == 0)
			st = stack[0] = new int[1024];
		int top = 0;
		st[top++] = seed;
		// Voxels are marked when pushed, not when popped, so each voxel enters the stack and the
		// region at most once.
		marked[seed] = true;
		int[] reg = new int[16];
		int len = 0;
		reg[len++] = seed;
		while(top > 0){
			int p = st[--top];
			int px = p%mx, py = p/mx%my, pz = p/(mx*my);
			for(int d=0;d<nxyz.length;d++){
				int qx = px+nx[d], qy = py+ny[d], qz = pz+nz[d];
				// Bounds are checked on the coordinates, because at a border the flat offset would
				// wrap into the next row or slice.
				if(qx < 0 || qx >= mx || qy < 0 || qy >= my || qz < 0 || qz >= mz)
					continue;
				int q = p+nxyz[d];
				if(marked[q])
					continue;
				v = din != null ? din[q] : fin[q];
				if(min <= v && v <= max){
					marked[q] = true;
					if(top == st.length){
						int[] tmp = new int[2*st.length];
						System.arraycopy(st, 0, tmp, 0, top);
						// Stored back into stack[0] so that the next call starts with the larger
						// buffer.
						st = stack[0] = tmp;
					}
					st[top++] = q;
					if(len == reg.length){
						int[] tmp = new int[2*reg.length];
						System.arraycopy(reg, 0, tmp, 0, len);
						reg = tmp;
					}
					reg[len++] = q;
				}
			}
		}
		int[] result = new int[len];
		System.arraycopy(reg, 0, result, 0, len);
		// Only the region's own marks are cleared, so the cost follows the region size, not the
		// volume.
		for(int d=0;d<len;d++)
			marked[result[d]] = false;
		return result;
	}

	// the 6, 18 or 26 neighbour steps (none for 1), like xnRegGrow3D
	private void createSteps(){
		if(neighbours!=1 && neighbours!=6 && neighbours!=18 && neighbours!=26)
			throw(new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours));
		// With neighbours 1 there are no steps, and the region is the seed alone.
		int n = neighbours == 1 ? 0 : neighbours;
		nx = new int[n]; ny = new int[n]; nz = new int[n]; nxyz = new int[n];
		int count=0;
		for(int z=-1;z<=1 && n>0;z++)
			for(int y=-1;y<=1;y++)
				for(int x=-1;x<=1;x++){
					int d = Math.abs(x)+Math.abs(y)+Math.abs(z);
					// d counts the nonzero offsets: 6 face (d=1), 12 edge (d=2) and 8 corner (d=3)
					// steps give 6, 18 or 26.
					if(d == 1 || (d == 2 && n >= 18) || (d == 3 && n == 26)){
						nx[count] = x; ny[count] = y; nz[count] = z;
						// For example, with mx=100 and my=50 the step (1, 0, -1) is 1 - 5000 =
						// -4999.
						nxyz[count++] = x+y*mx+z*mx*my;
					}
				}
	}
}
