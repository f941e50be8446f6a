package xjava.cluster;

// this class should do a java implementation of the dbscan clusterin algorithm
public class xDbScan
{
public double			mindst;
	public int				minpnt;
	public double[][]		pointList;
	public boolean[]		visitList;
	public int[][]		resultList;
	public int[]			neighbours;

	static final int		ANZPNT	= 16;

	/**
	 * dbscan
	 * 
	 * @param pointList1
	 *           points to cluster; if null the current pointList is used
	 * @param addNoise
	 *           if true, noise points are added to the nearest cluster
	 * @return list of clusters, each a list of point indexes
	 */
	public int[][] doDbScan(double[][] pointList1, boolean addNoise)
	{
		if (pointList1 != null) pointList = pointList1;
		int anzcluster = 0;
		int anzNoise = 0;
		int noiseList[] = new int[0];
		resultList = new int[anzcluster][];
		visitList = new boolean[pointList.length];
		boolean[] inCluster = new boolean[pointList.length];

		for (int ii = 0; pointList.length > ii; ii++)
		{
			// do for each element of dataSet a breadth-first search against core points
			if (visitList[ii]==false)
			{
				visitList[ii]=true;
				neighbours=	getNeighbours(ii);
				// The neighbour list always contains the point itself, because its distance is 0,
				// so minpnt counts the point too. With minpnt 2 a point needs at least one other
				// point within mindst.
				if (neighbours.length>=minpnt)
				{ // merge with neighbours of core points
					// The loop bound is read again on each pass, so indexes appended by merge are
					// expanded in the same loop. This is what makes the search breadth-first.
					for (int jj=0;neighbours.length>jj;jj++)
					{	
						int l = neighbours[jj];
						if (visitList[l]==false)
						{
							visitList[l]=true;
							int[] neighbours2 = getNeighbours(l);
							// Only core neighbours pass on their neighbourhoods. Border points
							// join the cluster but do not grow it further.
							if (neighbours2.length>=minpnt)
							neighbours=merge(neighbours,neighbours2);	
						}
					}
					// keep only points not already taken by an earlier cluster
					int[] cluster = new int[0];
					int anzInCluster = 0;
					for (int jj=0;neighbours.length>jj;jj++)
						if (!inCluster[neighbours[jj]])
						{
							inCluster[neighbours[jj]]=true;
							cluster = addPointList(neighbours[jj], cluster, anzInCluster++, 1);
						}
					neighbours = cluster;
					// The cluster array grows by exactly one slot per new cluster. This keeps
					// resultList.length equal to anzcluster, so later loops can use length.
					int resultList2[][] = new int[anzcluster+1][];
					for (int ik2=0;ik2<anzcluster;ik2++) resultList2[ik2]=resultList[ik2];
					resultList = resultList2;
					resultList[anzcluster++]=neighbours;
				}
				else noiseList = addPointList(ii, noiseList, anzNoise++,ANZPNT); //add point to noiselist
			}

		}
		// distribute Noise
		if (addNoise)
			// distribute noise to cluster
			for (int ik=0;ik<anzNoise;ik++)
			{
				// for every noise point -> search cluster having min dst of this point to each point in cluster			
				double mindist = java.lang.Double.MAX_VALUE;
				// This stays -1 when there are no clusters, so the noise point is then dropped
				// from the result.
				int noiseClusterInd = -1;
				int noiseVal = noiseList[ik];
				if (inCluster[noiseVal]) continue;
				for (int ik1=0;ik1<resultList.length;ik1++)
				{
					double tmpdist = getMinDistance(noiseVal,resultList[ik1]);
					if (tmpdist<mindist)
					{
						mindist =tmpdist;
						noiseClusterInd = ik1;
					}
				}
				// add it to minimal cluster
				if (noiseClusterInd >= 0)
					resultList[noiseClusterInd] = addPointList(noiseVal, resultList[noiseClusterInd], resultList[noiseClusterInd].length,1);
			}
		return resultList;
	}

	// *********************************
	/**
	 * getMinDistance
	 * 
	 * returns the minimal distance of a point pind to a cluster
	 * 
	 * @param pind
	 *           point index
	 * @param resultListNodes
	 *           list of indexes of point in cluster
	 * @return minimal distance of pind to a cluster
	 */
	public double getMinDistance(int pind, int[] resultListNodes)
	{
		// An empty index list returns Double.MAX_VALUE.
		double tmpdist = java.lang.Double.MAX_VALUE;
		for (int i=0;i<resultListNodes.length;i++)
		{
			double tmpdist1 = 0;
			for (int j=0;j<pointList[pind].length;j++)
				tmpdist1 += (pointList[pind][j]-pointList[resultListNodes[i]][j])*(pointList[pind][j]-pointList[resultListNodes[i]][j]);
			tmpdist1 = Math.sqrt(tmpdist1);
			if (tmpdist1<tmpdist) tmpdist = tmpdist1;
		}
		return tmpdist;
	}

	// *********************************
	/**
	 * getDistance
	 * 
	 * returns the distance between two point defined by indexes
	 * 
	 * @param pind1
	 *           index of the first point
	 * @param pind2
	 *           index of the second point
	 * @return distance between two specified points
	 */
	public double getDistance(int pind1, int pind2)
	{
		double retval = 0;
		for (int i=0;i<pointList[pind1].length;i++)
			retval +=(pointList[pind1][i]-pointList[pind2][i])*(pointList[pind1][i]-pointList[pind2][i]);
		return Math.sqrt(retval);
	}

	
	

	// stores ind at position count, growing the list by REALLOK entries (filled with -1) if needed
	public int[] addPointList(int ind, int[] list, int count, int REALLOK)
	{
		if (count >= list.length)
		{
			int tmplist[] = new int[list.length + REALLOK];
			for (int l = 0; l < list.length; l++)
				tmplist[l] = list[l];
			for (int l1 = list.length; l1 < list.length + REALLOK; l1++)
				tmplist[l1] = -1;
			list = tmplist;
		}
		list[count] = ind;
		return list;
	}

	public int[] getNeighbours(int ii)
	{
		// The array grows by ANZPNT when full and is trimmed to cnt before it is returned, so the
		// result has no unused slots.
		int tmpnachbar[] = new int[ANZPNT];
		int cnt = 0;
		for (int jj = 0; jj < pointList.length; jj++)
		{
			if (getDistance(ii, jj) <= mindst)
			{
				// add to cluster
				if (cnt >= tmpnachbar.length)
				{
					int ktmp[] = new int[tmpnachbar.length + ANZPNT];
					for (int kk = 0; kk < tmpnachbar.length; kk++)
						ktmp[kk] = tmpnachbar[kk];
					tmpnachbar = ktmp;
				}
				tmpnachbar[cnt++] = jj;
			}
		}
		// remove unused
		int tmpnachbar2[] = new int[cnt];
		for (int jj = 0; jj < cnt; jj++)
			tmpnachbar2[jj] = tmpnachbar[jj];
		return tmpnachbar2;
	}

	/**
	 * Keeps the order of l1 and appends the values of l2 not already present. Duplicates are
	 * checked only against the ii filled entries, not against the padding. For example, [0,1]
	 * merged with [1,2] gives [0,1,2].
	 */
	public static int[] merge(int[] l1, int[] l2) {
		int[] l3 = l1;
		int ii = l1.length;
		int tmp;
		for (int i=0;i<l2.length;i++) {
			tmp = l2[i];
			boolean gefunden = false;
			for (int j=0;(!gefunden) && (j<ii);j++)
				if (l3[j]==tmp) gefunden = true;
			if (!gefunden) {
				if (ii >= l3.length) {
					int[] l1tmp = new int[l3.length+ANZPNT];
					for (int j=0;j<l3.length;j++) l1tmp[j] = l3[j];
					l3 = l1tmp;
				}
				l3[ii++] = tmp;
			}
		}
		// Trims to the filled length, so callers can rely on length as the element count.
		int[] l4 = new int[ii];
		for (int i=0;i<ii;i++) l4[i]=l3[i];
		return l4;
	}
	// prints all result sets, or all points if resultList is null
	public static void printPointsList(double[][] pointList, int[][] resultList, String msg)
	{
		if (resultList != null)
		{
			for (int i = 0; i < resultList.length; i++)
			{
				int[] tmp1 = resultList[i];
				if (tmp1 != null)
				{
					if (msg != null)
						System.out.println(msg + " " + i + ":");
					for (int j = 0; j < tmp1.length; j++)
					{
						int ind = tmp1[j];
						// Negative entries are skipped, so -1 padding left by addPointList is not
						// printed.
						if (ind >= 0) {
							for (int k = 0; k < (pointList[ind].length - 1); k++)
								System.out.print(pointList[ind][k] + ", ");
							System.out.println(pointList[ind][pointList[ind].length - 1]);
						}
					}
					System.out.println();
				}
			}
		} else
		{
			for (int i = 0; i < pointList.length; i++)
			{
				double[] tmp1 = pointList[i];
				if (tmp1 != null)
				{
					for (int j = 0; j < (tmp1.length - 1); j++)
						System.out.print(tmp1[j] + ", ");
					System.out.println(tmp1[(tmp1.length - 1)]);
				}
			}
			System.out.println();
		}
	}

	public static void main(String[] args)
	{
		xDbScan myobj = new xDbScan();
		double[][] pointList2 = {
				{ 0, 1 },
				{ 1, 1 },
				{ 1, 0 },
				{ 6, 6 },
				{ 6, 5 },
				{ 5, 6 },
				{ 5, 5 },
				{ 0, 4 },
				{1,5},
				{0,6},
				{1,5},
				{0,6},
				// add noise points
				{9,9}, 
				{11,11},
				};
		myobj.pointList = pointList2;

		// With mindst 2, the points {9,9} and {11,11} are sqrt(8) ≈ 2.83 apart. Each is its only
		// neighbour, so both become noise and are assigned to the nearest cluster.
		myobj.mindst = 2;
		myobj.minpnt = 2;
		printPointsList(myobj.pointList,null,null);
		System.out.println();
		myobj.resultList = myobj.doDbScan(myobj.pointList,true);
		System.out.println();
		printPointsList(myobj.pointList, myobj.resultList,"Cluster");
	}
}
