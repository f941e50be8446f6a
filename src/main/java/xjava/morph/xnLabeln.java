package xjava.morph;

import java.util.Arrays;

/**
 * Connected-component labelling in two raster scans with a union-find table (the successor of
 * xLabeln's region growing). Components are 8-connected in 2D (mz == 1) and 26-connected in 3D.
 * For a mask the true voxels are labelled; for int or float data every value other than the
 * background value, and two neighbours join only when their values are equal (a label image keeps
 * its regions apart). Labels run from 1 in the raster order of each component's first voxel, 0 is
 * background.
 */
public class xnLabeln {

  /** Voxel classes of the input at (slice, index): 0 background, equal non-zero classes join. */
  private interface Vox { int cls(int s, int i); }

  /** Label image of 2D data: 0 where data is bg, else the component label. */
  public static int[] labeln(int mx, int my, int data[], int bg, boolean verbose) {
    return labeln(mx, my, 1, data, bg, verbose);
  }

  /** Label image of 3D data: 0 where data is bg, else the component label. */
  public static int[] labeln(int mx, int my, int mz, int data[], int bg, boolean verbose) {
    // class 0 is background, so a value 0 that is not bg takes bg's place
    return label(mx, my, mz, true, (s, i) -> data[i] == bg ? 0 : (data[i] == 0 ? bg : data[i]), verbose)[0];
  }

  /** Components of a mask, each as the list of its voxel indices. */
  public static int[][] labelnBuf(int mx, int my, int mz, boolean mask[], boolean verbose) {
    return buffers(label(mx, my, mz, true, (s, i) -> mask[i] ? 1 : 0, verbose));
  }

  /** Components of a slice-wise mask, each as the list of its voxels {index in slice, slice}. */
  public static int[][][] labelnBuf(int mx, int my, int mz, boolean mask[][], boolean verbose) {
    int[][] lbl = label(mx, my, mz, false, (s, i) -> mask[s][i] ? 1 : 0, verbose);
    int[] cnt = count(lbl);
    // cnt[0] counts background, so there is one list per label 1 .. max; with no foreground cnt
    // has length 1 and the result is empty.
    int[][][] buf = new int[cnt.length - 1][][];
    for (int l = 1; l < cnt.length; l++) buf[l - 1] = new int[cnt[l]][];
    // The counts are reset and reused as fill positions within each list.
    Arrays.fill(cnt, 0);
    for (int z = 0; z < lbl.length; z++)
      for (int i = 0; i < lbl[z].length; i++)
        if (lbl[z][i] > 0) buf[lbl[z][i] - 1][cnt[lbl[z][i]]++] = new int[] {i, z};
    return buf;
  }

  /** Components of 2D data (equal values, other than bg), each as the list of its pixel indices. */
  public static int[][] labelnBuf(int mx, int my, int data[], int bg, boolean verbose) {
    return labelnBuf(mx, my, 1, data, bg, verbose);
  }

  /** Components of 3D data (equal values, other than bg), each as the list of its voxel indices. */
  public static int[][] labelnBuf(int mx, int my, int mz, int data[], int bg, boolean verbose) {
    // labeln returns the flat label array, wrapped as a single slice because buffers reads only
    // lbl[0].
    return buffers(new int[][] {labeln(mx, my, mz, data, bg, verbose)});
  }

  /** Components of 3D float data (equal values, other than bg), each as the list of its voxel indices. */
  public static int[][] labelnBuf(int mx, int my, int mz, float data[], int bg, boolean verbose) {
    // Classes are the float bit patterns, so only bitwise equal values join; 0.0f has bit pattern
    // 0, the background class, and takes bg's bits instead.
    int bgBits = Float.floatToIntBits(bg);
    return buffers(label(mx, my, mz, true, (s, i) -> data[i] == bg ? 0
        : (Float.floatToIntBits(data[i]) == 0 ? bgBits : Float.floatToIntBits(data[i])), verbose));
  }

  /**
   * Index lists of the values of a label image, in ascending order of the value; the values in
   * exclude get no list.
   */
  public static int[][] mask2buf(int labels[], int exclude[]) {
    // Sorted copy, deduplicated in place, so labels stays unchanged and every label value is found
    // by binarySearch below.
    int[] vals = labels.clone();
    Arrays.sort(vals);
    int n = 0;
    for (int i = 0; i < vals.length; i++)
      if (i == 0 || vals[i] != vals[i - 1]) vals[n++] = vals[i];
    vals = Arrays.copyOf(vals, n);
    int[] cnt = new int[n];
    for (int v : labels) cnt[Arrays.binarySearch(vals, v)]++;
    int[][] buf = new int[n][];
    for (int k = 0; k < n; k++) buf[k] = new int[cnt[k]];
    Arrays.fill(cnt, 0);
    for (int i = 0; i < labels.length; i++) {
      int k = Arrays.binarySearch(vals, labels[i]);
      buf[k][cnt[k]++] = i;
    }
    // Example: labels {3, 0, 3, 7} with exclude {0} give {{0, 2}, {3}}; a null exclude keeps every
    // list.
    int m = 0;
    for (int k = 0; k < n; k++) {
      boolean ex = false;
      if (exclude != null) for (int e : exclude) ex |= vals[k] == e;
      if (!ex) buf[m++] = buf[k];
    }
    return Arrays.copyOf(buf, m);
  }

  /** Voxel index lists of the labels 1, 2, ... of a label image. */
  private static int[][] buffers(int lbl[][]) {
    int[] cnt = count(lbl);
    int[][] buf = new int[cnt.length - 1][];
    for (int l = 1; l < cnt.length; l++) buf[l - 1] = new int[cnt[l]];
    Arrays.fill(cnt, 0);
    for (int i = 0; i < lbl[0].length; i++)
      if (lbl[0][i] > 0) buf[lbl[0][i] - 1][cnt[lbl[0][i]]++] = i;
    return buf;
  }

  /** Number of voxels of each label 0 .. max. */
  private static int[] count(int lbl[][]) {
    int max = 0;
    for (int[] sl : lbl) for (int l : sl) max = Math.max(max, l);
    int[] cnt = new int[max + 1];
    for (int[] sl : lbl) for (int l : sl) cnt[l]++;
    return cnt;
  }

  /**
   * Labels the voxels; flat: the volume is one array (index x + y*mx + z*mx*my), else one array
   * per slice (index [z][x + y*mx]). Returns the labels in the same layout.
   */
  private static int[][] label(int mx, int my, int mz, boolean flat, Vox vox, boolean verbose) {
    int mxy = mx * my;
    int[][] lbl = new int[flat ? 1 : mz][];
    for (int s = 0; s < lbl.length; s++) lbl[s] = new int[flat ? mxy * mz : mxy];
    // already scanned neighbours: the 13 of the 26-neighbourhood before the voxel, 4 in 2D
    int[][] nb = new int[13][];
    int nn = 0;
    // With mz == 1 the dz = -1 layer is skipped and nn ends at 4.
    for (int dz = (mz > 1 ? -1 : 0); dz <= 0; dz++)
      for (int dy = -1; dy <= 1; dy++)
        for (int dx = -1; dx <= 1; dx++)
          if (dz < 0 || dy < 0 || (dy == 0 && dx < 0)) nb[nn++] = new int[] {dx, dy, dz};
    // Provisional labels start at 1; entry 0 stays unused because 0 means background. The table
    // doubles when full.
    int[] parent = new int[1024];
    int next = 1;
    for (int z = 0; z < mz; z++)
      for (int y = 0; y < my; y++)
        for (int x = 0; x < mx; x++) {
          int s = flat ? 0 : z, i = x + y * mx + (flat ? z * mxy : 0);
          int c = vox.cls(s, i);
          if (c == 0) continue;
          int l = 0;
          for (int k = 0; k < nn; k++) {
            int qx = x + nb[k][0], qy = y + nb[k][1], qz = z + nb[k][2];
            // Offsets have dz <= 0, so only the lower z bound needs a check.
            if (qx < 0 || qx >= mx || qy < 0 || qy >= my || qz < 0) continue;
            int qs = flat ? 0 : qz, qi = qx + qy * mx + (flat ? qz * mxy : 0);
            int ql = lbl[qs][qi];
            // A label of 0 means background; a labelled neighbour of another class stays a
            // separate region.
            if (ql == 0 || vox.cls(qs, qi) != c) continue;
            ql = find(parent, ql);
            if (l == 0) l = ql;
            else if (ql != l) {
              // the younger root goes below the older one
              if (ql < l) { parent[l] = ql; l = ql; }
              else parent[ql] = l;
            }
          }
          if (l == 0) {
            if (next == parent.length) parent = Arrays.copyOf(parent, 2 * next);
            parent[next] = next;
            l = next++;
          }
          lbl[s][i] = l;
        }
    // consecutive final labels in the order of the first voxel of each component
    int[] fin = new int[next];
    int n = 0;
    for (int[] sl : lbl)
      for (int i = 0; i < sl.length; i++)
        if (sl[i] > 0) {
          int r = find(parent, sl[i]);
          if (fin[r] == 0) fin[r] = ++n;
          sl[i] = fin[r];
        }
    if (verbose) System.out.println("xnLabeln: " + n + " components");
    return lbl;
  }

  /**
   * Finds the root, then points every label on the path straight at it, so later lookups are
   * short.
   */
  private static int find(int parent[], int l) {
    int r = l;
    while (parent[r] != r) r = parent[r];
    while (parent[l] != r) { int p = parent[l]; parent[l] = r; l = p; }
    return r;
  }
}
