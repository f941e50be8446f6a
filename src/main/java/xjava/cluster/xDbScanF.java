package xjava.cluster;

/**
 * Density based clustering. 
 *
 */
public class xDbScanF
{
    /**
     * Initial capacity and growth step for the growable index arrays; the noise list grows by this
     * many slots, so its tail holds -1 fillers.
     */
    static final int ANZPNT = 16;

    /** maximum distance between two points to count them as neighbours */
    public double mindst;
    /** minimum number of points in a point cluster */
    public int minpnt;
    /** list of all points to perform clustering on */
    public float[][] pointList;
    /** result list with all found clusters */
    public int[][] resultList;

    // runtime data
    /** neighbour points to the data points that are close to one point */
    public int[] neighbours;
    /** list of flags for all points if they were visited */
    public boolean[] visitList;

    /**
     * Test main method.
     * 
     * @param args  arguments
     */
    public static void main(String[] args)
    {
        // Fourteen 2-D points with mindst 2 and minpnt 2; the two points at (9,9) and (11,11) are
        // about 2.83 apart, so neither reaches two neighbours and both end up as noise.
        xDbScanF dbScan = new xDbScanF();
        float[][] test;

        test = new float[][]{{0,1},{1,1},{1,0},{6,6},{6,5},{5,6},{5,5},{0,4},{1,5},{0,6},{1,5},{0,6},{9,9},{11,11}};
        dbScan.pointList = test;
        dbScan.mindst = 2;
        dbScan.minpnt = 2;

        printPointsList(dbScan.pointList,null,(String)null);
        System.out.println();
        dbScan.resultList = dbScan.doDbScan(dbScan.pointList,true);
        System.out.println();
        printPointsList(dbScan.pointList,dbScan.resultList,"Cluster");
    }

    /**
     * Perform the clustering algorithm.
     * 
     * @param pointList     list of points to be clustered (overwrites internal data)
     * @param rest2cluster  put the remaining points (containing no cluster) to the cluster
     *                      with the closest points
     * @return  list with the found clusters
     */
    public int[][] doDbScan(float[][] pointList,boolean rest2cluster)
    {
        int[] neighbours2;
        int clusterCount;
        int[] noList;
        int noCount;

        // A null argument keeps the previously assigned pointList, so pointList must be set on the
        // object before such a call.
        if (pointList != null)
        {
            this.pointList = pointList;
        }

        clusterCount = 0;
        resultList = new int[clusterCount][];
        // Visit flags are rebuilt on every call, so results never depend on an earlier run.
        visitList = new boolean[this.pointList.length];
        boolean[] inCluster = new boolean[this.pointList.length];
        noCount = 0;
        noList = new int[0];

        for (int countPnt = 0;this.pointList.length > countPnt;countPnt++)
        {
            if (visitList[countPnt] == false)
            {
                visitList[countPnt] = true;
                // The neighbour list includes the point itself, because its distance to itself is
                // 0, so minpnt counts the point too.
                this.neighbours = getNeighbours(countPnt);
                // Only a core point starts a cluster; a point seen here as noise can still be
                // absorbed later as a neighbour of another core point; it then stays in the noise
                // list but is skipped there.
                if (this.neighbours.length >= this.minpnt)
                {
                    // perform a cluster detection
                    for (int countNeigh = 0;this.neighbours.length > countNeigh;countNeigh++)
                    {
                        int pointIndex = this.neighbours[countNeigh];
                        // Points already visited, including those in earlier clusters, are kept in
                        // this list but are not expanded again; those of earlier clusters are
                        // dropped below.
                        if (visitList[pointIndex] == false)
                        {
                            visitList[pointIndex] = true;
                            neighbours2 = getNeighbours(pointIndex);
                            if (neighbours2.length >= this.minpnt)
                            {
                                // Only core points extend the frontier; border points join the
                                // cluster without adding their own neighbours.
                                this.neighbours = merge(this.neighbours,neighbours2);
                            }
                        }
                    }
                    // keep only points not already taken by an earlier cluster
                    int[] cluster = new int[0];
                    int pntCount = 0;
                    for (int countNeigh = 0;this.neighbours.length > countNeigh;countNeigh++)
                    {
                        if (inCluster[this.neighbours[countNeigh]] == false)
                        {
                            inCluster[this.neighbours[countNeigh]] = true;
                            cluster = addPointList(this.neighbours[countNeigh],cluster,pntCount++,1);
                        }
                    }
                    this.neighbours = cluster;
                    // add the new cluster to the cluster list
                    int[][] helpList = new int[clusterCount + 1][];
                    // The result array grows by exactly one slot per cluster, which is quadratic
                    // copying for many clusters.
                    for (int countCluster = 0;countCluster < clusterCount;countCluster++)
                    {
                        helpList[countCluster] = resultList[countCluster];
                    }
                    resultList = helpList;
                    resultList[clusterCount++] = this.neighbours;
                }
                else
                {
                    // too few points nearby, mark the point as noise point
                    noList = addPointList(countPnt,noList,noCount++,ANZPNT);
                }
            }
        }

        if (rest2cluster == true)
        {
            // Only the first noCount entries are real, which skips the -1 filler slots.
            for (int countNoPnt = 0;countNoPnt < noCount;countNoPnt++)
            {
                double dist = Double.MAX_VALUE,distHelp;
                int clustIndex = -1;
                int pntIndex = noList[countNoPnt];
                if (inCluster[pntIndex] == true) continue;
                for (int count = 0;count < resultList.length;count++)
                {
                    // Nearest single member decides the cluster, which is single-linkage distance;
                    // ties keep the earlier cluster because the test is strict.
                    distHelp = getMinDistance(pntIndex,resultList[count]);
                    if (distHelp < dist)
                    {
                        dist = distHelp;
                        clustIndex = count;
                    }
                }
                // no cluster found to add the point to
                if (clustIndex >= 0)
                {
                    // Index equals the current length, so the array grows by exactly one slot and
                    // the point lands at the end with no -1 filler.
                    resultList[clustIndex] = addPointList(pntIndex,resultList[clustIndex],resultList[clustIndex].length,1);
                }
            }
        }

        return resultList;
    }

    /**
     * Get the minimum distance between a point and a point cluster.
     * 
     * @param pnt1      index of the first point
     * @param pointList points belonging to the cluster
     * @return the minimum distance
     */
    public double getMinDistance(int pnt1,int[] pointList)
    {
        double dist,distHelp;

        dist = Double.MAX_VALUE;

        for (int count = 0;count < pointList.length;count++)
        {
            distHelp = 0;

            for (int dim = 0;dim < this.pointList[pnt1].length;dim++)
            {
                distHelp += ((this.pointList[pnt1][dim]-this.pointList[pointList[count]][dim])
                  *(this.pointList[pnt1][dim]-this.pointList[pointList[count]][dim]));
            }
            distHelp = Math.sqrt(distHelp);

            if (distHelp < dist) dist = distHelp;
        }

        return dist;
    }

    /**
     * Compute the distance between two points.
     * 
     * @param p1    index of the first point
     * @param p2    index of the second point
     * @return  the distance
     */
    public double getDistance(int p1,int p2)
    {
        double dist;

        dist = 0;

        for (int countDim = 0;countDim < this.pointList[p1].length;countDim++)
        {
            dist += ((this.pointList[p1][countDim]-this.pointList[p2][countDim])
              *(this.pointList[p1][countDim]-this.pointList[p2][countDim]));
        }

        return Math.sqrt(dist);
    }

    /**
     * Add a value to a given array at a specific position.
     * 
     * @param element   value to be added
     * @param array     list to insert the point into (number of elements must be at least index)
     * @param index     index at which to insert the new point
     * @param increment increment the array by some slots in case it is too small
     * @return  the array containing the new element
     */
    public int[] addPointList(int element,int[] array,int index,int increment)
    {
        int[] helpList;

        if (index >= array.length)
        {
            helpList = new int[array.length + increment];
            for (int count = 0;count < array.length;count++) helpList[count] = array[count];
            for (int count = array.length;count < array.length+increment;count++) helpList[count] = -1;
            array = helpList;
        }
        array[index] = element;

        return array;
    }

    /**
     * Get all points nearby another point.
     * 
     * @param pnt   index of the point
     * @return  list of points that are nearby to the given point
     */
    public int[] getNeighbours(int pnt)
    {
        int[] helpList;
        int[] neighList = new int[ANZPNT];
        int anzNeigh = 0;

        for (int count = 0;count < this.pointList.length;count++)
        {
            if (getDistance(pnt,count) <= this.mindst)
            {
                if (anzNeigh >= neighList.length)
                {
                    helpList = new int[neighList.length + ANZPNT];
                    for (int count2 = 0;count2 < neighList.length;count2++)
                    {
                        helpList[count2] = neighList[count2];
                    }
                    neighList = helpList;
                }
                neighList[anzNeigh++] = count;
            }
        }

        helpList = new int[anzNeigh];
        for (int count = 0;count < anzNeigh;count++)
        {
            helpList[count] = neighList[count];
        }

        return helpList;
    }

    /**
     * Add the elements of one cluster list to another cluster list, but
     * only if it is not already included.
     * 
     * @param list1 first cluster list
     * @param list2 second cluster list
     * @return  the cluster list including all points from both cluster lists
     */
    public static int[] merge(int[] list1,int[] list2)
    {
        int[] helpList;
        boolean containFlag;
        int pnt;
        int currSize;

        currSize = list1.length;
        for (int count = 0;count < list2.length;count++)
        {
            pnt = list2[count];

            // check if the current point pnt is already contained in the first cluster
            containFlag = false;
            for (int count2 = 0;(containFlag == false)&&(count2 < list1.length);count2++)
            {
                if (list1[count2] == pnt) containFlag = true;
            }

            if (containFlag == false)
            {
                // Only the first growth can trigger here, since list1 is replaced by an array with
                // spare slots; the final copy trims the result to currSize.
                if (currSize >= list1.length)
                {
                    helpList = new int[list1.length + ANZPNT];
                    for (int count2 = 0;count2 < list1.length;count2++)
                    {
                        helpList[count2] = list1[count2];
                    }
                    list1 = helpList;
                }
                list1[currSize++] = pnt;
            }
        }

        helpList = new int[currSize];
        for (int count = 0;count < currSize;count++)
        {
            helpList[count] = list1[count];
        }

        return helpList;
    }

    /**
     * Print the results to the standard output.
     * 
     * @param pointList list of points
     * @param clusterList   list of computed clusters
     * @param text  headline for the clusters
     */
    static public void printPointsList(float[][] pointList,int[][] clusterList,String text)
    {
        if (clusterList != null)
        {
            for (int count = 0;count < clusterList.length;count++)
            {
                if (clusterList[count] != null)
                {
                    if (text != null) System.out.println(text+" "+count+":");
                    for (int count2 = 0;count2 < clusterList[count].length;count2++)
                    {
                        if (clusterList[count][count2] >= 0)
                        {
                            for (int count3 = 0;count3 < pointList[clusterList[count][count2]].length-1;count3++)
                            {
                                System.out.print(pointList[clusterList[count][count2]][count3]+", ");
                            }
                            System.out.println(pointList[clusterList[count][count2]][pointList[clusterList[count][count2]].length-1]);
                        }
                    }
                    System.out.println();
                }
            }
        }
        else
        {
            for (int count = 0;count < pointList.length;count++)
            {
                if (pointList[count] != null)
                {
                    for (int count2 = 0;count2 < pointList[count].length-1;count2++)
                    {
                        System.out.print(pointList[count][count2]+", ");
                    }
                    System.out.println(pointList[count][pointList[count].length-1]);
                }
            }
            System.out.println();
        }
    }
}
