/*
 * Connects voxels of a 3D volume stored as [z][x + y*nx]. The volume is split by xDoubleThresholdF
 * into two arrays. Growth starts from the non-zero voxels of one array and spreads through
 * neighbouring non-zero voxels of the other, and each voxel reached takes its value in a new
 * output. Two identical stack-based growers use an offset table from createNeighbours with
 * explicit bounds checks for 6, 18 or 26 neighbours. A separate 26-neighbour grower uses linear
 * indices, never enters boundary voxels and prints its counts to ps. One overload first drops
 * small candidate components using xnn6RegGrow3D.
 */
package xjava.canny;

import java.io.PrintStream;

import xjava.region.xnn6RegGrow3D;

public class xnConnectRegion3Df {
	/**
	 * Receives the seed and growth counts printed by the 26-neighbour grower; it is public and
	 * static, so reassigning it redirects the output of every later call.
	 */
	public static PrintStream ps = System.out;

	public static void main(String[] args) {
	}

	/**
	 * In both branches temp[1] is handed in as the start set and temp[0] as the set grown through,
	 * because the two growers take their arrays in opposite order.
	 */
	public static float[/*z*/][/*xy*/] connectRegion3D(int nx, int ny, int nz, int neighbours,
	    double threshL, double threshH, 
	    float confRaw[/*z*/][/*xy*/]) {
		// The first overload takes double thresholds and fills a fresh [z][xy] result, so the
		// input array is never written.
		// doubleThreshold returns two arrays: index 0 is used as the confirmed seeds and index 1
		// as the candidates.
		float [][][]temp = xDoubleThresholdF.doubleThreshold(confRaw, threshL, threshH);
		float [][]conf = temp[0];
		float [][]cand = temp[1];
		// For 6 or 18 this array is replaced by the grower's result; any other neighbours value,
		// not only 26, takes the fixed 26-neighbour routine, which does not check the value.
		float [][]confAccD = new float[nz][nx*ny];
		// The 26-neighbour call fills confAccD in place; it starts as all zeros and is sized nz by nx*ny.
		if (neighbours==6 || neighbours==18) confAccD = connectRegion3D(nx, ny, nz, neighbours, cand, conf);
		else connectRegion3D(cand, conf, nx, ny, nz, confAccD);
		return confAccD;
	}

	/**
	 * Same as the double-threshold overload, but when requiredSize is positive, candidate
	 * components with fewer voxels than requiredSize are zeroed before growing.
	 */
	public static float[/*z*/][/*xy*/] connectRegion3D(int nx, int ny, int nz, int neighbours,
	    double threshL, double threshH, int requiredSize,
	    float confRaw[/*z*/][/*xy*/]) {
		float [][][]temp = xDoubleThresholdF.doubleThreshold(confRaw, threshL, threshH);
		float [][]conf = temp[0];
		float [][]cand = temp[1];
		boolean [][]done = new boolean[nz][nx*ny];
		xnn6RegGrow3D growGizmo = new xnn6RegGrow3D(nx, ny, nz, neighbours);
		// remove candidate regions smaller than the required size
		if (requiredSize>0)
		{
			// Every voxel returned by a growth is marked here, so a later voxel of an already
			// grown component does not start the same component again.
			boolean[][]coveredMask = new boolean[nz][nx*ny];
			for (int iz=0; iz<nz; iz++)
			{
				// ixy equals ix + iy*nx; ix and iy only drive the count.
				int ixy=0;
				for (int iy=0; iy<ny; iy++)
				{
					for (int ix=0; ix<nx; ix++)
					{
						if ( (!coveredMask[iz][ixy]) && (temp[1][iz][ixy]>0) )
						{
							// Each row of the returned array is {xy, z}, seeded at this voxel and
							// grown over temp[1] from threshL upward with no upper limit.
							int[][]reggro3D = growGizmo.reggro3D(new int[]{ixy, iz}, threshL, Double.MAX_VALUE, temp[1], done); 
							for(int cov=0; cov<reggro3D.length; cov++){
								coveredMask[reggro3D[cov][1]][reggro3D[cov][0]] = true;
							}
							// Example: with requiredSize 5, a component of 3 voxels is zeroed,
							// while one of 5 or more is kept unchanged.
							if (reggro3D.length<requiredSize)
							{
								for(int cov=0; cov<reggro3D.length; cov++){
									// temp[1] is the same array as cand, so voxels zeroed here are
									// no longer start points in the growth below.
									temp[1][reggro3D[cov][1]][reggro3D[cov][0]] = 0;
								}
							}
						}
						ixy++;
					}
				}
			}
		}
		float [][]confAccD = new float[nz][nx*ny];
		if (neighbours==6 || neighbours==18) confAccD = connectRegion3D(nx, ny, nz, neighbours, cand, conf);
		else connectRegion3D(cand, conf, nx, ny, nz, confAccD);
		return confAccD;
	}

	/**
	 * Returns a new array that starts as a copy of candidates; every voxel reachable through
	 * confidence values above 1e-7 from a candidate above 1e-7 is overwritten with its confidence
	 * value.
	 */
	public static float[/*z*/][/*xy*/] connectRegion3D(int nx, int ny, int nz, int neighbours,
	    float [][]candidates, 
	    float [][]confidence) 
	{
		float [][]confAccum = new float[nz][nx*ny];
		for (int iz=0; iz<candidates.length; iz++){
			for (int ixy=0; ixy<candidates[iz].length; ixy++){
				confAccum[iz][ixy] = candidates[iz][ixy];
			}
		}
		Object[] nb = createNeighbours(nx, ny, nz, neighbours);
		int[] d = (int[]) nb[0];
		int[] dx = (int[]) nb[1];
		int[] dy = (int[]) nb[2];
		int[] dz = (int[]) nb[3];
		int nxy = nx*ny;
		// stack of points {xy, z}, kept in a [z][xy]-shaped container
		int [][][]list = new int[nz][nxy][2];
		boolean [][]visited = new boolean[nz][nxy];
		long npt=0;
		// any candidate becomes a starting point
		for (int iz=0; iz<candidates.length; iz++){
			for (int ixy=0; ixy<candidates[iz].length; ixy++){
				// Candidates at or below 1e-7 are still copied into the output but do not start
				// any growth.
				if (candidates[iz][ixy]>1e-7){
					list[(int)(npt/nxy)][(int)(npt%nxy)][0] = ixy;
					list[(int)(npt/nxy)][(int)(npt%nxy)][1] = iz;
					npt++;
					visited[iz][ixy] = true;
				}
			}
		}
		while(npt>0)
		{
			npt--;
			// The clone is needed because the first push below writes to the same slot npt that
			// was just popped.
			int []pt = list[(int)(npt/nxy)][(int)(npt%nxy)].clone();
			for(int k=0; k<d.length; k++)
			{
				// This index is only meaningful once x and y are checked in range, since a step
				// across a row edge would otherwise wrap into the neighbouring row.
				int ixy = pt[0]+d[k];
				int x = pt[0]%nx+dx[k];
				int y = pt[0]/nx+dy[k];
				int z = pt[1]+dz[k];
				if(0<=x && x<nx && 0<=y && y<ny && 0<=z && z<nz && confidence[z][ixy]>1e-7)
				{
					// The value is written even for visited voxels, so a seed adjacent to a
					// reached voxel ends up with its confidence value rather than its candidate
					// value.
					confAccum[z][ixy] = confidence[z][ixy];
					if(!visited[z][ixy])
					{
						list[(int)(npt/nxy)][(int)(npt%nxy)][0] = ixy;
						list[(int)(npt/nxy)][(int)(npt%nxy)][1] = z;
						npt++;
					}
					visited[z][ixy] = true;
				}
			}
		}
		return confAccum;
	}

	/**
	 * Passes neighbours straight to createNeighbours, so 26 is handled by the table-driven grower
	 * and any value other than 6, 18 or 26 throws IllegalArgumentException.
	 */
	public static float[/*z*/][/*xy*/] connectRegion3D(int nx, int ny, int nz, int neighbours,
	    float threshL, float threshH,
	    float confRaw[/*z*/][/*xy*/]) {
		float [][][]temp = xDoubleThresholdF.doubleThreshold(confRaw, threshL, threshH);
		float [][]conf = temp[0];
		return connectRegion3Df(nx, ny, nz, neighbours, temp[1], conf);
	}

	/**
	 * Same stack growth and output rule as the (candidates, confidence) overload above.
	 */
	public static float[/*z*/][/*xy*/] connectRegion3Df(int nx, int ny, int nz, int neighbours,
	    float [][]candidates, 
	    float [][]confidence) 
	{
		float [][]confAccum = new float[nz][nx*ny];
		for (int iz=0; iz<candidates.length; iz++){
			for (int ixy=0; ixy<candidates[iz].length; ixy++){
				confAccum[iz][ixy] = candidates[iz][ixy];
			}
		}
		Object[] nb = createNeighbours(nx, ny, nz, neighbours);
		int[] d = (int[]) nb[0];
		int[] dx = (int[]) nb[1];
		int[] dy = (int[]) nb[2];
		int[] dz = (int[]) nb[3];
		int nxy = nx*ny;
		// stack of points {xy, z}, kept in a [z][xy]-shaped container
		int [][][]list = new int[nz][nxy][2];
		boolean [][]visited = new boolean[nz][nxy];
		long npt=0;
		// any candidate becomes a starting point
		for (int iz=0; iz<candidates.length; iz++){
			for (int ixy=0; ixy<candidates[iz].length; ixy++){
				if (candidates[iz][ixy]>1e-7){
					list[(int)(npt/nxy)][(int)(npt%nxy)][0] = ixy;
					list[(int)(npt/nxy)][(int)(npt%nxy)][1] = iz;
					npt++;
					visited[iz][ixy] = true;
				}
			}
		}
		while(npt>0)
		{
			npt--;
			int []pt = list[(int)(npt/nxy)][(int)(npt%nxy)].clone();
			for(int k=0; k<d.length; k++)
			{
				int ixy = pt[0]+d[k];
				int x = pt[0]%nx+dx[k];
				int y = pt[0]/nx+dy[k];
				int z = pt[1]+dz[k];
				if(0<=x && x<nx && 0<=y && y<ny && 0<=z && z<nz && confidence[z][ixy]>1e-7)
				{
					confAccum[z][ixy] = confidence[z][ixy];
					if(!visited[z][ixy])
					{
						list[(int)(npt/nxy)][(int)(npt%nxy)][0] = ixy;
						list[(int)(npt/nxy)][(int)(npt%nxy)][1] = z;
						npt++;
					}
					visited[z][ixy] = true;
				}
			}
		}
		return confAccum;
	}

	/**
	 * Builds offset tables for the requested connectivity and returns {d, dx, dy, dz}; each array
	 * has exactly neighbours entries, filled in z, then y, then x order over the 3×3×3 cube.
	 */
	private static Object[] createNeighbours(int nx, int ny, int nz, int neighbours){
		if((neighbours!=6)
				&&(neighbours!=18)
				&&(neighbours!=26)) throw new IllegalArgumentException(
				"Wrong value for 'neighbours' = "+neighbours);
		int[]dx = new int[neighbours];
		int[]dy = new int[neighbours];
		int[]dz = new int[neighbours];
		int c=0;
		for(int z=-1; z<=1; z++)
			for(int y=-1; y<=1; y++)
				for(int x=-1; x<=1; x++)
				{
					// at is the L1 length of the offset: 1 for the 6 faces, 2 for the 12 edges, 3
					// for the 8 corners, giving 6, 6+12=18 or 6+12+8=26; the centre (at 0) is
					// never taken.
					int at = Math.abs(x)+ Math.abs(y)+Math.abs(z);
					if( (at==1) || 
							(at==2 && neighbours>6) || 
							(at==3 && neighbours==26)) {
						dx[c]=x;
						dy[c]=y;
						dz[c]=z;
						c++;
					}
				}
		// ... and from relative to absolute xy coordinates.
		int[]d = new int[dx.length];
		// Example: with nx 10 the offset (1,-1,0) gives d = 1 - 10 = -9; dz stays separate because
		// z selects the outer array.
		for(int i=0; i<d.length; i++)
			d[i]=dx[i]+dy[i]*nx;
		return new Object[]{d,dx,dy,dz};
	}

	/**
	 * Fills confirmed in place with conf, then grows from interior voxels of conf above 1e-6
	 * through 26-connected voxels of cand above 1e-6, copying each reached cand value into
	 * confirmed. confirmed must already be allocated nz by nx*ny.
	 */
	public static void connectRegion3D(float [][]conf, float [][]cand,// input
	    int nx, int ny, int nz, 
	    float [][]confirmed)        // cumulated output, init by conf 
	{
		/* Region growing:
  	1.  Select a set of seed points.
  	2.  Choose a suitable neighborhood and the growing criterion.
  	3.  Start with regions of size one and merge regions as follows:
  	4.  Consider the neighborhood of each region and calculate the growing criterion.
  	5.  If the growing criterion is satisfied merge the region.
  	6.  Repeat steps 4-5 until no more regions can be merged.
		 */
		// working copy of the candidates; boundaries are cleared below
		float [][]cand2=new float[nz][nx*ny];
		for(int z=0; z<cand.length; z++)
		{
			for(int ixy=0; ixy<cand[z].length; ixy++)
			{
				cand2[z][ixy]=cand[z][ixy];
			}
		}
		for(int z=0; z<conf.length; z++)
		{
			for(int ixy=0; ixy<conf[z].length; ixy++)
			{
				confirmed[z][ixy]=conf[z][ixy];
			}
		}
		// Every push zeroes its voxel in cand2, so each voxel is pushed at most once and nz*nxy
		// stack slots suffice.
		int nxy = nx*ny;
		// stack of linear voxel indices, kept in a [z][xy]-shaped container
		long [][]list = new long[nz][nxy];

		// linear index of the current voxel over the whole volume
		long idx=0;
		// recently discovered but not yet included points
		long npt=0;	
		// idx is z*nxy + y*nx + x; for example with nx 4 and ny 3 (nxy 12), voxel (1,1,1) has idx
		// 12+4+1 = 17.
		for(int z=0; z<nz; z++)
		{
			int ixy=0;
			for(int y=0; y<ny; y++)
			{
				for(int x=0; x<nx; x++)
				{
					// Seeds on the boundary are skipped and boundary voxels of cand2 are zeroed,
					// so every pushed point is interior and all 26 unchecked index offsets below
					// stay inside the volume.
					if((z!=0)&&(y!=0)&&(x!=0)
							&&(z!=nz-1)&&(y!=ny-1)&&(x!=nx-1))
					{
						// any interior seed becomes a starting point
						if(conf[z][ixy]>1e-6)
						{
							list[(int)(npt/nxy)][(int)(npt%nxy)]=idx; cand2[z][ixy]=0;
							npt++;
						}
					}
					else
					{
						// special behavior at boundaries
						cand2[z][ixy]=0;
					}
					ixy++;
					idx++;
				}  
			}  
		}
		// Reports the number of interior seeds before growth starts.
		ps.println("connect regions 3D\n");
		ps.println("seeds: "+npt);

		long ncon=0;               // the number of confirmed candidates
		long seed=npt;             // the pointer to the list

		// list all neighbors of the points 
		while(seed>0)
		{
			// select the latest point, decrement the number
			seed--;
			// pt is a primitive copy, so later pushes into this same slot do not disturb it.
			long pt = list[(int)(seed/nxy)][(int)(seed%nxy)];
			// 13 offsets and their negatives cover the 26-neighbourhood
			long add = 1-nx*ny;
			// The 13 offsets below and their negatives cover the 26 neighbours. For example, with
			// idx 17, nx 4 and nxy 12, adding 1-12 gives 6, which splits into xy 6 and z1 0, the
			// voxel (2,1,0).
			long idx1 = pt+add;
			int xy = (int)(idx1%nxy);
			int z1 = (int)(idx1/nxy);
			// A neighbour grows only while its cand2 value is above 1e-6; zeroing it on push keeps
			// it from being pushed again through another neighbour.
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				// add points to the queue
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				// ncon counts grown voxels only; the seeds are not included.
				ncon++;
			}
			idx1 = pt-add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			add = 1;
			idx1 = pt+add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			idx1 = pt-add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			add = 1+nx*ny;
			idx1 = pt+add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			idx1 = pt-add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			add = nx*ny;
			idx1 = pt+add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			idx1 = pt-add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			add = 1+nx-nx*ny;
			idx1 = pt+add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			idx1 = pt-add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			add = 1+nx;
			idx1 = pt+add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			idx1 = pt-add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			add = 1+nx+nx*ny;
			idx1 = pt+add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			idx1 = pt-add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			add = nx-nx*ny;
			idx1 = pt+add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			idx1 = pt-add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			add = nx;
			idx1 = pt+add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			idx1 = pt-add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			add = nx+nx*ny;
			idx1 = pt+add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			idx1 = pt-add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			add = -1+nx-nx*ny;
			idx1 = pt+add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			idx1 = pt-add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			add = -1+nx;
			idx1 = pt+add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			idx1 = pt-add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			add = -1+nx+nx*ny;
			idx1 = pt+add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			idx1 = pt-add;
			xy = (int)(idx1%nxy);
			z1 = (int)(idx1/nxy);
			if(cand2[z1][xy]>1e-6)
			{
				confirmed[z1][xy]=cand2[z1][xy];
				list[(int)(seed/nxy)][(int)(seed%nxy)]=idx1; cand2[z1][xy]=0;
				seed++;
				ncon++;
			}
			// the processed point is no longer a candidate
			cand2[(int)(pt/nxy)][(int)(pt%nxy)]=0;
		}

		// print the number of confirmed candidates
		ps.println("connected candidates: "+ncon);
		return;
	}
}//connectRegion3Df
