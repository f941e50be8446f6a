/*
 * Reads column-wise numbers into point rows, prints clusterings to the shared static stream ps,
 * and maps clustered coordinate vectors back to their indices in the point array. calcInds sorts
 * the points and the flattened cluster members in the same lexicographic order and walks both
 * lists together, marking each matched point so that it is not matched again. testInds then checks
 * those indices against the clusters.
 */
package xjava.cluster;

import java.io.PrintStream;
import java.util.Arrays;

import xjava.file.xTextFileReader;

public class xClusterPointsF {

  public static PrintStream ps = System.out;

	public static void main(String[] args) {
  }

  public static float[][] readTxtPoints(String filename) {
    // The result is used as an array of float columns, with one entry per conversion, and the
    // first null entry ends the columns that were read.
    Object[] readDoubles = xTextFileReader.readData(filename, "%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f%f");
    float[][] dims;
    int dimsNum = 0;
    for (dimsNum = 0; readDoubles[dimsNum] != null; dimsNum++);
    dims = new float[dimsNum][];
    for (int i = 0; i < dimsNum; i++) {
      dims[i] = (float[])readDoubles[i];
    }

    // Transposes columns into rows, so columns {1,2} and {3,4} become points {1,3} and {2,4};
    // every column is read up to the length of the first.
    float[][] points = new float[dims[0].length][dimsNum];

    for (int i = 0; i < dims[0].length; i++) {
      float[] ps = new float[dimsNum];
      for (int j = 0; j < dimsNum; j++) {
        ps[j] = dims[j][i];
      }
      points[i] = ps;
    }

    return points;
  }
  
	/**
	 * Prints each cluster's coordinates in brackets, then each cluster's size, then the cluster
	 * count.
	 */
	public static void printCluster(float[][][] cluster) {
    for (int i = 0; i < cluster.length; i++) {
      ps.print("cluster"+i+": ");
      for (int ii = 0; ii < cluster[i].length; ii++) {
        float[] pnt = cluster[i][ii];
        ps.print("[" + pnt[0]);
        for (int iii = 1; iii < pnt.length; iii++) {
          ps.print("," + pnt[iii]);
        }
        ps.print("]");
      }
      ps.println();
    }
    for (int i = 0; i < cluster.length; i++) {
      ps.println(cluster[i].length + " points in cluster " + i);
    }
    ps.println("total number of clusters: " + cluster.length);
  }

	/**
	 * Same output as above, but each cluster holds row indices into points.
	 */
	public static void printCluster(float[][] points, int[][] cluster) {
    for (int i = 0; i < cluster.length; i++) {
      ps.print("cluster"+i+": ");
      for (int ii = 0; ii < cluster[i].length; ii++) {
        float[] pnt = points[cluster[i][ii]];
        ps.print("[" + pnt[0]);
        for (int iii = 1; iii < pnt.length; iii++) {
          ps.print("," + pnt[iii]);
        }
        ps.print("]");
      }
      ps.println();
    }
    for (int i = 0; i < cluster.length; i++) {
      ps.println(cluster[i].length + " points in cluster " + i);
    }
    ps.println("total number of clusters: " + cluster.length);
  }

	public static int[][] calcInds(float[][] points, float[][][] cluster) {
    xSort[] xclst = new xSort[points.length];
    for (int i = 0; i < xclst.length; i++) {
      xclst[i] = new xSort(i, points[i]);
    }
    Arrays.sort(xclst);

    int countClst = 0;
    // Sized by points.length, so the total number of cluster members must not exceed the number of
    // points.
    xSort[] ppClst = new xSort[points.length];
    for (int ii = 0; ii < cluster.length; ii++) {
      for (int iii = 0; iii < cluster[ii].length; iii++) {
        ppClst[countClst] = new xSort(countClst, cluster[ii][iii]);
        countClst++;
      }
    }
    // Trims to the real member count; each entry's ind is its flat position across the clusters in
    // order.
    xSort[] ppClst2 = new xSort[countClst];
    for (int i = 0; i < countClst; i++) {
      ppClst2[i] = ppClst[i];
    }
    ppClst = ppClst2;
    Arrays.sort(ppClst);
    
    int[] tinds = new int[ppClst2.length];
    int findi = 0;
    for (int ii = 0; ii < ppClst.length; ii++) {
      // Both arrays are sorted ascending, so findi only moves forward. Nulled points are skipped,
      // which gives equal members distinct indices: points {5},{3},{5} sort as indices 1,0,2, and
      // members {5},{5} get 0 and then 2.
      for (; xclst[findi].vec == null || ppClst[ii].compareTo(xclst[findi]) > 0; findi++);// nach acktuellem Punkt suchen
      tinds[ppClst[ii].ind] = xclst[findi].ind;// in temporärem Array speichern (Acktueller Index merken)
      xclst[findi].vec = null;// Bereits acktuell aufgefundene indizes verhindern
    }

    // Flat positions follow cluster order, so reading tinds sequentially restores the cluster
    // shape.
    int orgCountClst = 0;
    int[][] inds = new int[cluster.length][];
    for (int ii = 0; ii < cluster.length; ii++) {
      float[][] clst = cluster[ii];
      inds[ii] = new int[clst.length];
      for (int iii = 0; iii < clst.length; iii++) {
        inds[ii][iii] = tinds[orgCountClst];
        orgCountClst++;
      }
    }
    return inds;
  }
  
  /**
   * Prints a line for each member whose indexed point differs in any of p1's coordinates.
   */
  public static void testInds(float[][] points, int[][] inds, float[][][] cluster) {
    for (int i = 0; i < inds.length; i++) {
      for (int ii = 0; ii < inds[i].length; ii++) {
        float[] p1 = points[inds[i][ii]];
        float[] p2 = cluster[i][ii];
        boolean bfehler = true;
        for(int iii = 0; iii < p1.length; iii++) {
          if(p2[iii] != p1[iii]) bfehler = false;
        }
        if(!bfehler) {
          ps.print("******** Fehler!!! ("+p1[0]);for(int iii = 1; iii < p1.length; iii++) ps.print(p1[iii]);
          ps.print(") != "+p2[0]);for(int iii = 1; iii < p2.length; iii++) ps.print(p2[iii]);
          ps.println(" ********");
        }
      }
    }
  }

  /**
   * Pairs an index with a vector; compareTo orders vectors lexicographically over this vector's
   * length.
   */
  private static class xSort implements Comparable {
    private int ind;
    private float[] vec;
    public xSort(int ind, float[] vec) {
      this.ind = ind;
      this.vec = vec;
    }
    @Override
    public String toString() {
      String ret = "ind"+ind+": vec ";
      for (int i = 0; i < vec.length-1; i++) {
        ret = ret+vec[i]+",";
      }
      return ret+vec[vec.length-1];
    }
    public int compareTo(Object other) {
      xSort xothr = (xSort)other;
      for (int i = 0; i < vec.length; i++) {
        if (vec[i] > xothr.vec[i]) return 1;
        if (vec[i] < xothr.vec[i]) return -1;
      }
      return 0;
    }
  }
}
