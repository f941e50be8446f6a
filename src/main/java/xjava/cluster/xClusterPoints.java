/*
 * Reads point data from a text file, prints clusters of points, and maps the points held in
 * clusters back to their positions in a source point array. calcInds wraps source points and
 * cluster points together with their positions and sorts both lists lexicographically. It then
 * walks the two lists together once, so each cluster point finds its equal source point without a
 * nested search. testInds checks such an index result against the cluster points, and all printing
 * goes through the shared stream ps.
 */
package xjava.cluster;

import java.io.PrintStream;
import java.util.Arrays;

import xjava.file.xTextFileReader;

public class xClusterPoints {
  public static void main(String[] args) {
  }
  
  public static double[][] readTxtPoints(String fileName) {
    // The format asks for 32 float fields, and the result is read as a list of double arrays
    // ending in a null entry.
    Object[] data = xTextFileReader.readData(fileName,"%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f");
    int len = 0;
    // Counts entries up to the first null, so the returned array must contain a null before its
    // end.
    while (data[len] != null) {
      len++;
    }
    double[][] vec = new double[len][];
    for (int i = 0; i < len; i++) {
      vec[i] = (double[])data[i];
    }
    // Transposes the arrays: entry i of read array j becomes ret[i][j], so two read arrays of
    // length 3 give 3 rows of 2 values. Every array is taken to be as long as the first.
    double[][] ret = new double[vec[0].length][vec.length];
    for (int i = 0; i < vec[0].length; i++) {
      double[] row = new double[vec.length];
      for (int j = 0; j < vec.length; j++) {
        row[j] = vec[j][i];
      }
      ret[i] = row;
    }
    return ret;
  }
  
  /**
   * Prints each cluster on its own line as bracketed, comma-separated points, then the size of
   * each cluster and the cluster count. Each point needs at least one coordinate.
   */
  public static void printCluster(double[][][] clst) {
    for (int j = 0; j < clst.length; j++) {
      ps.print("cluster"+j+": ");
      for (int i = 0; i < clst[j].length; i++) {
        double[] elements = clst[j][i];
        ps.print("["+elements[0]);
        for (int k = 1; k < elements.length; k++) {
          ps.print(","+elements[k]);
        }  
        ps.print("]");
      }
      ps.println();
    }
    for (int j = 0; j < clst.length; j++) {
      ps.println(clst[j].length + " points in cluster " + j);
    }
    ps.println("total number of clusters: " + clst.length);
  }
  
  /**
   * Gives the same output as the other form, but looks each point up in srcPnts through the
   * indices in clst.
   */
  public static void printCluster(double[][] srcPnts,int[][] clst) {
    for (int j = 0; j < clst.length; j++) {
      ps.print("cluster"+j+": ");
      for (int i = 0; i < clst[j].length; i++) {
        double[] elements = srcPnts[clst[j][i]];
        ps.print("["+elements[0]);
        for (int k = 1; k < elements.length; k++) {
          ps.print(","+elements[k]);
        }  
        ps.print("]");
      }
      ps.println();
    }
    for (int j = 0; j < clst.length; j++) {
      ps.println(clst[j].length + " points in cluster " + j);
    }
    ps.println("total number of clusters: " + clst.length);
  }
  
  /**
   * Returns, for every cluster point, the index of an equal point in srcPnts, grouped like clst.
   * Points are compared for exact equality and must all have the same length.
   */
  public static int[][] calcInds(double[][] srcPnts,double[][][] clst) {
    // get index array with all elements of source points
    int i, j, k;
    xSort[] vec2 = new xSort[srcPnts.length];
    for (i = 0; i < srcPnts.length; i++) {
      vec2[i] = new xSort(i,srcPnts[i]);
    }
    // sort it that max search can be applicated
    Arrays.sort(vec2);
    // copy clusterpoints in array for sorting
    xSort[] buf1 = new xSort[srcPnts.length];
    // Flattens the clusters in order and stores the running flat position j as ind, so results can
    // be split back later. buf1 has srcPnts.length slots, so all clusters together may hold no
    // more points than srcPnts.
    for (j = i = 0; i < clst.length; i++) {
      for (k = 0; k < clst[i].length; k++, j++) {
        buf1[j] = new xSort(j,clst[i][k]);
      }
    }
    // j now holds the number of cluster points, which sets the size of the trimmed copy.
    i = j;
    // copy clusterpoints in array for sorting
    xSort[] buf1c = new xSort[i];
    for (i = 0; i < buf1c.length; i++) {
      buf1c[i] = buf1[i];
    }
    // sort it that max search can be applicated
    Arrays.sort(buf1c);
    // calculate indexes
    int[] buf2 = new int[buf1c.length];
    // jetzt muss sortiert werden, welche Position ich im ursprünglichen Pkt-Array hatte
    for (j = i = 0; i < buf1c.length; i++) {
      // Both lists are sorted, so j only moves forward and stops at the first unused source entry
      // that is not smaller than the cluster point. Example: source [2],[1],[2] sorts to
      // (1,[1]),(0,[2]),(2,[2]). The flat cluster points [2],[2],[1] sort to
      // (2,[1]),(0,[2]),(1,[2]). This gives buf2 = {0,2,1}.
      while (vec2[j].vec == null || buf1c[i].compareTo(vec2[j]) > 0) {
        j++;
      }
      buf2[buf1c[i].ind] = vec2[j].ind;
      // Nulling marks the source entry as used, so the next equal cluster point moves on to
      // another equal source point instead of taking the same index twice.
      vec2[j].vec = null;
    }
    // copy results to own clusters and return them
    int cntr = 0;
    int[][] ret = new int[clst.length][];
    // Splits buf2 back by cluster sizes in the same flat order that was used to fill buf1.
    for (j = 0; j < clst.length; j++) {
      double[][] clstn = clst[j];
      int[] row = new int[clstn.length];
      ret[j] = row;
      for (i = 0; i < clstn.length; i++) {
        row[i] = buf2[cntr++];
      }
    }
    return ret;
  }
  
  /**
   * Works like the double form for float source points. Cluster points stay double and are matched
   * against float source entries.
   */
  public static int[][] calcInds(float[][] srcPnts,double[][][] clst) {
    // get index array with all elements of source points
    int i, j, k;
    xSortF[] vec2 = new xSortF[srcPnts.length];
    for (i = 0; i < srcPnts.length; i++) {
      vec2[i] = new xSortF(i,srcPnts[i]);
    }
    // sort it that max search can be applicated
    Arrays.sort(vec2);
    // copy clusterpoints in array for sorting
    xSort[] buf1 = new xSort[srcPnts.length];
    for (j = i = 0; i < clst.length; i++) {
      for (k = 0; k < clst[i].length; k++, j++) {
        buf1[j] = new xSort(j,clst[i][k]);
      }
    }
    i = j;
    // copy clusterpoints in array for sorting
    xSort[] buf1c = new xSort[i];
    for (i = 0; i < buf1c.length; i++) {
      buf1c[i] = buf1[i];
    }
    // sort it that max search can be applicated
    Arrays.sort(buf1c);
    // calculate indexes
    int[] buf2 = new int[buf1c.length];
    // jetzt muss sortiert werden, welche Position ich im ursprünglichen Pkt-Array hatte
    for (j = i = 0; i < buf1c.length; i++) {
      // buf1c holds xSort and vec2 holds xSortF, so this compareTo takes its xSortF branch and
      // compares each double against the float widened to double.
      while (vec2[j].vec == null || buf1c[i].compareTo(vec2[j]) > 0) {
        j++;
      }
      buf2[buf1c[i].ind] = vec2[j].ind;
      vec2[j].vec = null;
    }
    // copy results to own clusters and return them
    int cntr = 0;
    int[][] ret = new int[clst.length][];
    for (j = 0; j < clst.length; j++) {
      double[][] clstn = clst[j];
      int[] row = new int[clstn.length];
      ret[j] = row;
      for (i = 0; i < clstn.length; i++) {
        row[i] = buf2[cntr++];
      }
    }
    return ret;
  }
  
  /**
   * For each index in clInds, compares srcPnts at that index with the matching point in clPnts,
   * and prints a marked line with both vectors when any coordinate differs.
   */
  public static void testInds(double[][] srcPnts,int[][] clInds,double[][][] clPnts) {
    for (int j = 0; j < clInds.length; j++) {
      double[] vec1;
      double[] vec2;
      for (int i = 0; i < clInds[j].length; i++) {
        vec1 = srcPnts[clInds[j][i]];
        vec2 = clPnts[j][i];
        boolean bl1 = true;
        for (int k = 0; k < vec1.length; k++) {
          if (vec2[k] != vec1[k]) bl1 = false;
        }
        if (!bl1) {
          ps.print("******** Fehler!!! ("+vec1[0]);
          for (int k = 1; k < vec1.length; k++) {
            ps.print(""+vec1[k]);
          }  
          ps.print(") != "+vec2[0]);
          for (int k = 1; k < vec2.length; k++) {
            ps.print(""+vec2[k]);
          }  
          ps.println(" ********");
        }
      }
    }
  }
    

  /**
   * Pairs a point with an index, ordered lexicographically by its coordinates. calcInds sets vec
   * to null once the entry has been matched.
   */
  private static class xSort implements Comparable {
    private int ind;
    private double[] vec;

    public xSort(int ind,double[] vec) {
      this.ind = ind;
      this.vec = vec;
    }

    public String toString() {
      String s = "ind"+ind+": vec ";       
      for (int i = 0; i < (vec.length - 1); i++) {
        s += vec[i]+",";
      }
      return s+vec[vec.length-1];
    }

    /**
     * Compares coordinate by coordinate over this vector's length and returns 0 when all are
     * equal. Any argument that is not an xSort is cast to xSortF.
     */
    public int compareTo(Object obj) {
      if (obj instanceof xSort) {
        xSort fdp = (xSort)obj;
        for (int i = 0; i < vec.length; i++) {
          if (vec[i] > fdp.vec[i]) {
            return 1;
          }
          if (vec[i] < fdp.vec[i]) {
            return -1;
          }
        }
      }  
      else {
        xSortF fdp = (xSortF)obj;
        for (int i = 0; i < vec.length; i++) {
          if (vec[i] > fdp.vec[i]) {
            return 1;
          }
          if (vec[i] < fdp.vec[i]) {
            return -1;
          }
        }
      }  
      return 0;
    }
  }
  
  /**
   * Float counterpart of xSort, and it can be compared against an xSort.
   */
  private static class xSortF implements Comparable {
    private int ind;
    private float[] vec;

    public xSortF(int ind,float[] vec) {
      this.ind = ind;
      this.vec = vec;
    }

    public String toString() {
      String s = "ind"+ind+": vec ";       
      for (int i = 0; i < (vec.length - 1); i++) {
        s += vec[i]+",";
      }
      return s+vec[vec.length-1];
    }

    public int compareTo(Object obj) {
      if (obj instanceof xSortF) {
        xSortF fdp = (xSortF)obj;
        for (int i = 0; i < vec.length; i++) {
          if (vec[i] > fdp.vec[i]) {
            return 1;
          }
          if (vec[i] < fdp.vec[i]) {
            return -1;
          }
        }
      }  
      else {
        xSort fdp = (xSort)obj;
        for (int i = 0; i < vec.length; i++) {
          if (vec[i] > fdp.vec[i]) {
            return 1;
          }
          if (vec[i] < fdp.vec[i]) {
            return -1;
          }
        }
      }  
      return 0;
    }
  }

  /**
   * Shared output stream for every print method. Reassigning it redirects all of their output.
   */
  public static PrintStream ps = System.out;
}
