/*
 * Connects regions in a 3D volume held as a flat float array indexed x + y*mx + z*mx*my. The
 * threshold overloads split the input with xDoubleThresholdF.doubleThreshold into a low array and
 * a high array, then grow from voxels of the high array into connected voxels of the low array.
 * For 6 or 18 neighbours the growth uses step tables from createNeighbours and checks each step
 * against the volume edges. In the double-threshold overloads any other count goes to the
 * 26-neighbour routine, which keeps growth off the border instead of checking ranges. One overload
 * first drops small high regions found with xnn7RegGrow3D.
 */
package xjava.canny;

import java.io.PrintStream;

import xjava.region.xnn7RegGrow3D;


public class xConnectRegion3Df {

  /**
   * Receives the progress lines of the 26-neighbour routine; being public and static, assigning it
   * redirects them for every call.
   */
  public static PrintStream ps = System.out;

  public static void main(String[] args) {
  }

  /**
   * Returns a new array holding the voxels above high plus the low-band voxels connected to them.
   * out is allocated here because only the 26-neighbour routine fills an array passed in; the 6/18
   * path replaces out with the array it returns.
   */
  public static float[] connectRegion3D(int mx, int my, int mz,  int neighbours, double low, double high,
      float[] in) {
    float[][] tmp = xDoubleThresholdF.doubleThreshold(in, low, high);
    float[] in_low = tmp[0];
    float[] in_high = tmp[1];
    float[] out = new float[mx*my*mz];
    if (neighbours == 6 || neighbours == 18) out = connectRegion3Df(mx,my,mz,neighbours,in_high,in_low);
    else connectRegion3D(in_high,in_low,mx,my,mz,out);
    return out;
  }

  /**
   * When minSize is positive, first zeroes in in_high every region whose voxel list from reggro3D
   * has fewer than minSize entries, so such regions can no longer seed growth. The same visit and
   * stack arrays are passed to every reggro3D call.
   */
  public static float[] connectRegion3D(int mx, int my, int mz,  int neighbours, double low, double high,
      int minSize,float[] in) {
    float[][] tmp = xDoubleThresholdF.doubleThreshold(in, low, high);
    float[] in_low = tmp[0];
    float[] in_high = tmp[1]; boolean[] visit = new boolean[mx*my*mz]; int[][] stack = new int[1][mx*mz];
    float vmax = Float.MAX_VALUE;
    xnn7RegGrow3D tmp2 = new xnn7RegGrow3D(mx,my,mz,neighbours);
    
    if (minSize > 0) {
    boolean[] mask = new boolean[mx*my*mz];
    int i2 = 0;
    for (int k=0;k<mz;k++)
    for (int j=0;j<my;j++)
    for (int i=0;i<mx;i++) {
      // mask marks voxels already covered by a returned list, so each region is grown only once,
      // from its first voxel in scan order.
      if (!mask[i2] && in_high[i2] > 0)
      {
        int[] list = tmp2.reggro3D(i2,(float)low,vmax,in_high,visit,stack);
        for (int ii=0;ii<list.length;ii++) mask[list[ii]] = true;
        // Example: with minSize 5, a list of 3 indices is cleared and a list of 5 is kept. Only
        // in_high is cleared, so those voxels stay in in_low and can still be added if another
        // seed reaches them.
        if (list.length < minSize) for (int ii=0;ii<list.length;ii++) in_high[list[ii]] = 0;
      }
      i2++;
    }
    
    }
    
    
    float[] out = new float[mx*my*mz];
    if (neighbours == 6 || neighbours == 18) out = connectRegion3Df(mx,my,mz,neighbours,in_high,in_low);
    else connectRegion3D(in_high,in_low,mx,my,mz,out);
    return out;
  }
  
  /**
   * Grows from each voxel of mask_in above 1e-7 into neighbours whose dat value is above 1e-7,
   * writing dat values into a copy of mask_in. Its logic matches connectRegion3Df line for line.
   * neighbours must be 6, 18 or 26, else createNeighbours throws IllegalArgumentException.
   */
  public static float[] connectRegion3D(int mx, int my, int mz,  int neighbours, float[] mask_in, float[] dat) {
    int[] x_neigh, y_neigh, z_neigh, index_neigh;

    float[] mask = new float[mx*my*mz];
    // The copy is sized to the volume but takes only mask_in.length values, so mask_in must not be
    // longer than the volume; a shorter tail stays zero.
    System.arraycopy(mask_in,0,mask,0,mask_in.length);

    Object[] ret = createNeighbours(mx,my,mz,neighbours);
    index_neigh = (int[])ret[0];
    x_neigh = (int[])ret[1];
    y_neigh = (int[])ret[2];
    z_neigh = (int[])ret[3];

    int[] list = new int[mx*my*mz];
    int curr; int cc = 0;

    // Seeds are marked as well as pushed voxels, so each voxel enters list at most once and list,
    // sized to the volume, cannot overflow.
    boolean[] mask_r = new boolean[mx*my*mz];

    for (int i=0;i<mask_in.length;i++)

    if (mask_in[i] > 1e-7) {
      list[cc++] = i;
      mask_r[i] = true;
    }

    while (cc > 0) {
      cc--;
      curr = list[cc];

      for (int i=0;i<index_neigh.length;i++) {

        int i3,i2,i1;
        // The current voxel is split back into x, y and z and the step is added to range-check
        // the neighbour, so a step off any edge of the volume is rejected.
        int ni = curr + index_neigh[i];
        // Example: mx=4, my=3, curr=17 gives x=1, y=17/4%3=1, z=17/12=1; the step (-1,0,+1)
        // reaches (0,1,2), inside the volume, and ni=17-1+12=28.
        i3 = curr % mx + x_neigh[i];
        i2 = curr / mx % my + y_neigh[i];
        i1 = curr / (mx*my) + z_neigh[i];

        // The range test comes first and && short-circuits, so dat is never read for a step off
        // the volume. mask[ni] is rewritten with the same dat value even for voxels already
        // visited.
        if ((0 <= i3 && i3 < mx) && (0 <= i2 && i2 < my) && (0 <= i1 && i1 < mz)
            && (dat[ni] > 1e-7)) {
          mask[ni] = dat[ni];
          if (!mask_r[ni]) list[cc++] = ni;

           mask_r[ni] = true;
        }

      }

    }

   return mask;
  }

  
  /**
   * Thresholds like the double overloads but always grows through connectRegion3Df. A count of 26
   * therefore uses the step-table path, and any count other than 6, 18 or 26 throws.
   */
  public static float[] connectRegion3D(int mx, int my, int mz,  int neighbours, float low, float high, float[] in) {
    float[][] tmp = xDoubleThresholdF.doubleThreshold(in, low, high);
    float[] out_low = tmp[0];
    float[] out_high = tmp[1];
    return connectRegion3Df(mx,my,mz,neighbours,out_high,out_low);
  }

  /**
   * Called by the threshold overloads for 6 and 18 neighbours; the result does not depend on the
   * pop order, only the visiting order does.
   */
  public static float[] connectRegion3Df(int mx, int my, int mz,  int neighbours, float[] mask_in, float[] dat) {
    int[] x_neigh, y_neigh, z_neigh, index_neigh;

    float[] mask = new float[mx*my*mz];
    System.arraycopy(mask_in,0,mask,0,mask_in.length);

    Object[] ret = createNeighbours(mx,my,mz,neighbours);
    index_neigh = (int[])ret[0];
    x_neigh = (int[])ret[1];
    y_neigh = (int[])ret[2];
    z_neigh = (int[])ret[3];

    int[] list = new int[mx*my*mz];
    int curr; int cc = 0;

    boolean[] mask_r = new boolean[mx*my*mz];

    for (int i=0;i<mask_in.length;i++)

    if (mask_in[i] > 1e-7) {
      list[cc++] = i;
      mask_r[i] = true;
    }

    while (cc > 0) {
      cc--;
      curr = list[cc];

      for (int i=0;i<index_neigh.length;i++) {

        int i3,i2,i1;
        int ni = curr + index_neigh[i];
        i3 = curr % mx + x_neigh[i];
        i2 = curr / mx % my + y_neigh[i];
        i1 = curr / (mx*my) + z_neigh[i];

        if ((0 <= i3 && i3 < mx) && (0 <= i2 && i2 < my) && (0 <= i1 && i1 < mz)
            && (dat[ni] > 1e-7)) {
          mask[ni] = dat[ni];
          if (!mask_r[ni]) list[cc++] = ni;

           mask_r[ni] = true;
        }

      }

    }

   return mask;
  }

  /**
   * Returns {linear offsets, x steps, y steps, z steps}, four arrays of equal length and in
   * matching order; any count other than 6, 18 or 26 throws IllegalArgumentException.
   */
  private static Object[] createNeighbours(int mx, int my, int mz, int neighbours) {
    int[] x_, y_, z_,i_;
    if (neighbours == 6)
      { x_ = new int[6]; y_ = new int[6]; z_ = new int[6]; }
    else if (neighbours == 18)
      { x_ = new int[18]; y_ = new int[18]; z_ = new int[18]; }
    else if (neighbours == 26)
      { x_ = new int[26]; y_ = new int[26]; z_ = new int[26]; }
    else
      throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
    int n = 0;
    for (int k=-1;k<2;k++)
    for (int j=-1;j<2;j++)
    for (int i=-1;i<2;i++) {
      // d counts the axes a step moves along: 1 for the 6 face neighbours, 2 for the 12 edge
      // neighbours and 3 for the 8 corners. So 6, 18 and 26 entries fill the arrays exactly, and
      // the centre (d=0) is skipped.
      int d = Math.abs(i) + Math.abs(j) + Math.abs(k);
      if (d == 1 || (d == 2 && neighbours > 6) || (d == 3 && neighbours == 26)) {
        x_[n] = i; y_[n] = j; z_[n] = k; n++;
      }
    }

    i_ = new int[x_.length];
    // Example: mx=4, my=3, step (1,0,-1) gives 1 - 12 = -11.
    for (int k=0;k<i_.length;k++) i_[k] = x_[k] + y_[k]*mx + z_[k]*mx*my;

    Object[] ret = new Object[4];
    ret[0] = i_; ret[1] = x_; ret[2] = y_; ret[3] = z_;
    return ret;

  }

  /**
   * Copies in_high into out, then adds every low-threshold voxel 26-connected to an interior
   * high seed. All arrays must hold at least mx*my*mz values, and out is overwritten.
   */
  public static void connectRegion3D(float[] in_high, float[] in_low, int mx, int my, int mz, float[] out) {
    // Each voxel is pushed at most once, as a seed or when it is zeroed in in_lows, so this stack
    // sized to the volume cannot overflow.
    int[] list = new int[mx*my*mz];
    float[] in_lows = new float[mx*my*mz];
    int curr; int cc = 0;
    System.arraycopy(in_high,0,out,0,mx*my*mz);
    // Claimed voxels are zeroed in this copy, so the caller's in_low is left as it was.
    System.arraycopy(in_low,0,in_lows,0,mx*my*mz);
    int pos = 0;
    for (int k=0;k<mz;k++)
    for (int j=0;j<my;j++)
    for (int i=0;i<mx;i++) {
      // Border voxels are cleared here and never seeded, so every pushed voxel is interior and all
      // 26 neighbour indices of a popped voxel lie inside the arrays. High voxels on the border
      // still reach out through the copy above.
      if (k==0 || j == 0 || i == 0 || k == mz-1 || j == my-1 || i == mx-1) in_lows[pos] = 0;
      else {

        if (in_high[pos] > 1e-6) {
          list[cc++] = pos; in_lows[pos] = 0;
        }

      }

      pos++;
    }
    ps.println("connect regions 3D\n");
    ps.println("seeds: "+cc);

    // Counts low-band voxels added to out, seeds not included.
    int cnt = 0;

    // Each popped voxel pushes its 26 neighbours that are still above 1e-6 in the low copy.
    // A voxel is zeroed there when it is pushed, so it is pushed only once.
    while (cc > 0) {
      cc--;
      curr = list[cc];
      int off = 0;
      // The 13 offsets, each tried as +off and -off, cover all 26 neighbours; e.g. off=1-mx*my is
      // (x+1, z-1) and -off is (x-1, z+1).
      off = 1 - mx*my;
      if (in_lows[curr+off] > 1e-6) { out[curr + off] = in_lows[curr + off]; list[cc++] = curr + off; in_lows[curr + off] = 0; cnt++; }
      if (in_lows[curr-off] > 1e-6) { out[curr - off] = in_lows[curr - off]; list[cc++] = curr - off; in_lows[curr - off] = 0; cnt++; }
      off = 1;
      if (in_lows[curr+off] > 1e-6) { out[curr + off] = in_lows[curr + off]; list[cc++] = curr + off; in_lows[curr + off] = 0; cnt++; }
      if (in_lows[curr-off] > 1e-6) { out[curr - off] = in_lows[curr - off]; list[cc++] = curr - off; in_lows[curr - off] = 0; cnt++; }
      off = 1 + mx*my;
      if (in_lows[curr+off] > 1e-6) { out[curr + off] = in_lows[curr + off]; list[cc++] = curr + off; in_lows[curr + off] = 0; cnt++; }
      if (in_lows[curr-off] > 1e-6) { out[curr - off] = in_lows[curr - off]; list[cc++] = curr - off; in_lows[curr - off] = 0; cnt++; }

      off = mx*my;
      if (in_lows[curr+off] > 1e-6) { out[curr + off] = in_lows[curr + off]; list[cc++] = curr + off; in_lows[curr + off] = 0; cnt++; }
      if (in_lows[curr-off] > 1e-6) { out[curr - off] = in_lows[curr - off]; list[cc++] = curr - off; in_lows[curr - off] = 0; cnt++; }

      off = 1 + mx - mx*my;
      if (in_lows[curr+off] > 1e-6) { out[curr + off] = in_lows[curr + off]; list[cc++] = curr + off; in_lows[curr + off] = 0; cnt++; }
      if (in_lows[curr-off] > 1e-6) { out[curr - off] = in_lows[curr - off]; list[cc++] = curr - off; in_lows[curr - off] = 0; cnt++; }
      off = 1 + mx;
      if (in_lows[curr+off] > 1e-6) { out[curr + off] = in_lows[curr + off]; list[cc++] = curr + off; in_lows[curr + off] = 0; cnt++; }
      if (in_lows[curr-off] > 1e-6) { out[curr - off] = in_lows[curr - off]; list[cc++] = curr - off; in_lows[curr - off] = 0; cnt++; }
      off = 1 + mx + mx*my;
      if (in_lows[curr+off] > 1e-6) { out[curr + off] = in_lows[curr + off]; list[cc++] = curr + off; in_lows[curr + off] = 0; cnt++; }
      if (in_lows[curr-off] > 1e-6) { out[curr - off] = in_lows[curr - off]; list[cc++] = curr - off; in_lows[curr - off] = 0; cnt++; }

      off = mx - mx*my;
      if (in_lows[curr+off] > 1e-6) { out[curr + off] = in_lows[curr + off]; list[cc++] = curr + off; in_lows[curr + off] = 0; cnt++; }
      if (in_lows[curr-off] > 1e-6) { out[curr - off] = in_lows[curr - off]; list[cc++] = curr - off; in_lows[curr - off] = 0; cnt++; }
      off = mx;
      if (in_lows[curr+off] > 1e-6) { out[curr + off] = in_lows[curr + off]; list[cc++] = curr + off; in_lows[curr + off] = 0; cnt++; }
      if (in_lows[curr-off] > 1e-6) { out[curr - off] = in_lows[curr - off]; list[cc++] = curr - off; in_lows[curr - off] = 0; cnt++; }
      off = mx + mx*my;
      if (in_lows[curr+off] > 1e-6) { out[curr + off] = in_lows[curr + off]; list[cc++] = curr + off; in_lows[curr + off] = 0; cnt++; }
      if (in_lows[curr-off] > 1e-6) { out[curr - off] = in_lows[curr - off]; list[cc++] = curr - off; in_lows[curr - off] = 0; cnt++; }

      off = -1 + mx - mx*my;
      if (in_lows[curr+off] > 1e-6) { out[curr + off] = in_lows[curr + off]; list[cc++] = curr + off; in_lows[curr + off] = 0; cnt++; }
      if (in_lows[curr-off] > 1e-6) { out[curr - off] = in_lows[curr - off]; list[cc++] = curr - off; in_lows[curr - off] = 0; cnt++; }
      off = -1 + mx;
      if (in_lows[curr+off] > 1e-6) { out[curr + off] = in_lows[curr + off]; list[cc++] = curr + off; in_lows[curr + off] = 0; cnt++; }
      if (in_lows[curr-off] > 1e-6) { out[curr - off] = in_lows[curr - off]; list[cc++] = curr - off; in_lows[curr - off] = 0; cnt++; }
      off = -1 + mx + mx*my;
      if (in_lows[curr+off] > 1e-6) { out[curr + off] = in_lows[curr + off]; list[cc++] = curr + off; in_lows[curr + off] = 0; cnt++; }
      if (in_lows[curr-off] > 1e-6) { out[curr - off] = in_lows[curr - off]; list[cc++] = curr - off; in_lows[curr - off] = 0; cnt++; }
      in_lows[curr] = 0;
    }

    ps.println("connected candidates: "+cnt);

    return;
  }

}
