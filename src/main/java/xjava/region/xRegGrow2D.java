package xjava.region;

/** Region growing in 2D
  */
public class xRegGrow2D {
  /**
   * Pixels already visited by any call of the instance reggro2D; kept between calls until
   * initTested resets it.
   */
  private boolean[] tested;
  private int mx, my;
  private int neighbours;
  /**
   * Neighbour offsets from createNeighbours: sxy is the flat pixel step, sx and sy the matching x
   * and y steps used to reject moves off the image edge.
   */
  private int[] sxy, sx, sy;

  public static void main(String[] args) {
  }

  /** Constructor */
  public xRegGrow2D(int mx, int my, int neighbours) {
    this.mx = mx;
    this.my = my;
    this.neighbours = neighbours;
    Object[] neigh = createNeighbours(mx,my,neighbours);
    sxy = (int[])neigh[0];
    sx = (int[])neigh[1];
    sy = (int[])neigh[2];
    // Starts with no pixel marked as tested, so the first call can reach every pixel.
    initTested();
  }

  /** Grow regions in all seeds */
  public static int[] reggro2D(int mx, int my, final int[] seeds,
                               int neighbours, boolean[] mask) {
    int[] res = new int[0];
    int np = 0;
    boolean[] tested = new boolean[mask.length];
    for (int i=0; i<seeds.length; i++) {
      if ((! tested[seeds[i]]) && mask[seeds[i]]) {
        int[] seedres = reggro2D(mx,my,seeds[i],neighbours,mask);
        // Marks the whole new region so later seeds that fall inside it are skipped.
        for (int j=0; j<seedres.length; j++) tested[seedres[j]] = true;
        np += seedres.length;
        // The result is reallocated and copied for every region that is added.
        int[] tmp = new int[np];
        System.arraycopy(res,0,tmp,0,res.length);
        System.arraycopy(seedres,0,tmp,res.length,seedres.length);
        res=tmp;
        System.gc();
      }
    }
    return res;
  }

  /** Grow regions in all seeds */
  public static int[] reggro2D(int mx, int my, final int[] seeds,
                               int neighbours, double min, double max, float[] val) {
    int[] res = new int[0];
    int np = 0;
    boolean[] tested = new boolean[val.length];
    for (int i=0; i<seeds.length; i++) {
      if ((! tested[seeds[i]]) && min<=val[seeds[i]] && val[seeds[i]]<=max) {
        int[] seedres = reggro2D(mx,my,seeds[i],neighbours,min,max,val);
        for (int j=0; j<seedres.length; j++) tested[seedres[j]] = true;
        np += seedres.length;
        int[] tmp = new int[np];
        System.arraycopy(res,0,tmp,0,res.length);
        System.arraycopy(seedres,0,tmp,res.length,seedres.length);
        res=tmp;
        System.gc();
      }
    }
    return res;
  }

  /** Perform 2D image region grow
   * @param mx  number of pixels in direction x
   * @param my  number of pixels in direction y
   * @param seed pixel number in the image to start the region grow
   * @param neighbours [4|8], pixel neighbourhood
   * @param mask logical image
   * @return  region as a list of pixel number
   */
  public static int[] reggro2D(int mx, int my, final int seed,
                               int neighbours, boolean[] mask) {
    if (!mask[seed]) return new int[0];
    Object[] neigh = createNeighbours(mx,my,neighbours);
    int[] sxy = (int[])neigh[0];
    int[] sx = (int[])neigh[1];
    int[] sy = (int[])neigh[2];

    int n = mask.length;
    // One slot per pixel is enough because tested lets each pixel be pushed at most once.
    int[] stack = new int[mx*my];
    stack[0] = seed;
    int top = 1;

    int[] res = new int[n];
    res[0] = seed;
    int nres = 1;
    boolean[] tested = new boolean[mask.length];
    tested[seed] = true;

    // Depth-first flood fill using an explicit stack, so large regions cannot overflow the call
    // stack.
    while (top>0) {
      int ind = stack[top-1];
      top--;
      for (int j=0; j<sxy.length; j++) {
        int indsi = ind + sxy[j];
        // The x and y of the neighbour are checked separately because the flat offset alone wraps
        // across rows: with mx=5, pixel 4 (x=4) plus offset 1 gives 5, which is x=0 on the next
        // row; here ix=5 and the move is rejected.
        int ix = ind%mx + sx[j];
        int iy = ind/mx + sy[j];
        if ((0<=ix) && (ix<mx) && (0<=iy) && (iy<my)) {
          if ((!tested[indsi]) && mask[indsi]) {
            stack[top++] = indsi;
            res[nres++] = indsi;
          }
          // Marked even when outside the mask, so each pixel is examined only once.
          tested[indsi]=true;
        }
      }
    }
    int[] resok = new int[nres];
    System.arraycopy(res,0,resok,0,nres);
    return resok;
  }

  /**
   * Clears the visited state shared by calls of the instance reggro2D; call it before growing
   * regions that may include pixels from earlier calls.
   */
  public void initTested() {
    tested = new boolean[mx*my];
  }

  /** Perform 2D image region grow, skipping pixels already tested
   * by previous calls (see initTested)
   * @param seed pixel number in the image to start the region grow
   * @param mask logical image
   * @return  region as a list of pixel number
   */
  public int[] reggro2D(final int seed, boolean[] mask) {
    if (!mask[seed]) return new int[0];

    // Starts small and doubles on demand instead of reserving one slot per pixel.
    int[] stack = new int[4];
    stack[0] = seed;
    int top = 1;

    int[] res = new int[4];
    res[0] = seed;
    int nres = 1;
    tested[seed] = true;

    while (top>0) {
      int ind = stack[top-1];
      top--;
      for (int j=0; j<sxy.length; j++) {
        int indsi = ind + sxy[j];
        int ix = ind%mx + sx[j];
        // y is taken modulo my so that the row number stays within one plane of mx*my pixels.
        int iy = (ind/mx)%my + sy[j];
        if ((0<=ix) && (ix<mx) && (0<=iy) && (iy<my)) {
          if ((!tested[indsi]) && mask[indsi]) {
            stack[top++] = indsi;
            // Grown right after a push, so the next push always has a free slot.
            if (top>=stack.length) {
              int[] tmp = new int[2*stack.length]; // enlarge the stack if necessary
              System.arraycopy(stack,0,tmp,0,top);
              stack = tmp;
            }
            res[nres++] = indsi;
            // Same rule as for the stack: there is always room for the next pixel.
            if (nres>=res.length) {
              int[] tmp = new int[2*res.length]; // enlarge the region if necessary
              System.arraycopy(res,0,tmp,0,nres);
              res = tmp;
            }
          }
          tested[indsi]=true;
        }
      }
    }
    int[] resok = new int[nres];
    System.arraycopy(res,0,resok,0,nres);
    return resok;
  }

  /** Perform 2D image region grow
   * @param mx  number of pixels in direction x
   * @param my  number of pixels in direction y
   * @param seed position of the pixel in the image to start the region grow
   * @param neighbours [4|8], pixel neighbourhood
   * @param min lower acceptance value
   * @param max upper acceptance value
   * @param val image double values
   * @return  region as a list of pixel number
   */
  public static int[] reggro2D(int mx, int my, final int seed,
                               int neighbours, double min, double max, double[] val) {
    if (min<=val[seed] && val[seed]<=max) {
      Object[] neigh = createNeighbours(mx,my,neighbours);
      int[] sxy = (int[])neigh[0];
      int[] sx = (int[])neigh[1];
      int[] sy = (int[])neigh[2];

      int[] stack = new int[mx*my];
      stack[0] = seed;
      int top = 1;

      int[] res = new int[val.length];
      res[0] = seed;
      int nres = 1;
      boolean[] tested = new boolean[val.length];
      tested[seed] = true;

      while (top>0) {
        int ind = stack[top-1];
        top--;
        for (int j=0; j<sxy.length; j++) {
          int indsi = ind + sxy[j];
          int ix = ind%mx + sx[j];
          int iy = ind/mx + sy[j];
          if ((0<=ix) && (ix<mx) && (0<=iy) && (iy<my)) {
            if ((!tested[indsi]) && min<=val[indsi] && val[indsi]<=max) {
              stack[top++] = indsi;
              res[nres++] = indsi;
            }
            tested[indsi]=true;
          }
        }
      }

      int[] resok = new int[nres];
      System.arraycopy(res,0,resok,0,nres);
      return resok;
    } else {
      return new int[0];
    }
  }

  /** Perform 2D image region grow
   * @param mx  number of pixels in direction x
   * @param my  number of pixels in direction y
   * @param val Image values
   * @param seed position of the pixel in the image to start the region grow
   * @param neighbours [4|8], pixel neighbourhood
   * @param min lower acceptance value
   * @param max upper acceptance value
   * @return  region as a list of pixel number
   */
  public static int[] reggro2D(int mx, int my, final int seed,
                               int neighbours, double min, double max, float[] val) {
    if (min<=val[seed] && val[seed]<=max) {
      Object[] neigh = createNeighbours(mx,my,neighbours);
      int[] sxy = (int[])neigh[0];
      int[] sx = (int[])neigh[1];
      int[] sy = (int[])neigh[2];

      int[] stack = new int[mx*my];
      stack[0] = seed;
      int top = 1;

      int[] res = new int[val.length];
      res[0] = seed;
      int nres = 1;
      boolean[] tested = new boolean[val.length];
      tested[seed] = true;

      while (top>0) {
        int ind = stack[top-1];
        top--;
        for (int j=0; j<sxy.length; j++) {
          int indsi = ind + sxy[j];
          int ix = ind%mx + sx[j];
          int iy = ind/mx + sy[j];
          if ((0<=ix) && (ix<mx) && (0<=iy) && (iy<my)) {
            if ((!tested[indsi]) && min<=val[indsi] && val[indsi]<=max) {
              stack[top++] = indsi;
              res[nres++] = indsi;
            }
            tested[indsi]=true;
          }
        }
      }

      int[] resok = new int[nres];
      System.arraycopy(res,0,resok,0,nres);
      return resok;
    } else {
      return new int[0];
    }
  }

  /** Perform 2D image region grow
   * @param mx  number of pixels in direction x
   * @param my  number of pixels in direction y
   * @param seed position of the pixel in the image to start the region grow
   * @param neighbours [4|8], pixel neighbourhood
   * @param min lower acceptance value
   * @param max upper acceptance value
   * @param mask image int values
   * @return  region as a list of pixel number
   */
  public static int[] reggro2D(int mx, int my, final int seed,
                               int neighbours, int min, int max, int[] mask) {
    if (min<=mask[seed] && mask[seed]<=max) {
      Object[] neigh = createNeighbours(mx,my,neighbours);
      int[] sxy = (int[])neigh[0];
      int[] sx = (int[])neigh[1];
      int[] sy = (int[])neigh[2];

      int[] stack = new int[mx*my];
      stack[0] = seed;
      int top = 1;

      int[] res = new int[mask.length];
      res[0] = seed;
      int nres = 1;
      boolean[] tested = new boolean[mask.length];
      tested[seed] = true;

      while (top>0) {
        int ind = stack[top-1];
        top--;
        for (int j=0; j<sxy.length; j++) {
          int indsi = ind + sxy[j];
          int ix = ind%mx + sx[j];
          int iy = ind/mx + sy[j];
          if ((0<=ix) && (ix<mx) && (0<=iy) && (iy<my)) {
            if ((!tested[indsi]) && min<=mask[indsi] && mask[indsi]<=max) {
              stack[top++] = indsi;
              res[nres++] = indsi;
            }
            tested[indsi]=true;
          }
        }
      }

      int[] resok = new int[nres];
      System.arraycopy(res,0,resok,0,nres);
      return resok;
    } else {
      return new int[0];
    }
  }

  /** Perform 2D image region grow
   @param mx  number of pixels in direction x
   @param my  number of pixels in direction y
   @param seed pixel position to start the region grow
   @param neighbours [4|8], pixel neighbourhood
   @param mask logical image */
  public static int[] nreggro2D(int mx, int my, final int seed,
                                int neighbours, boolean[] mask) {
    if (!mask[seed]) return new int[0];

    Object[] neigh = createNeighbours(mx,my,neighbours);
    int[] sxy = (int[])neigh[0];
    int[] sx = (int[])neigh[1];
    int[] sy = (int[])neigh[2];

    int[] stack = new int[32];
    stack[0] = seed;
    int top = 1;

    int[] res = new int[32];
    res[0] = seed;
    int nres = 1;
    boolean[] tested = new boolean[mask.length];
    tested[seed] = true;

    while (top>0) {
      int ind = stack[top-1];
      top--;
      for (int j=0; j<sxy.length; j++) {
        int indsi = ind + sxy[j];
        int ix = ind%mx + sx[j];
        int iy = ind/mx + sy[j];
        if ((0<=ix) && (ix<mx) && (0<=iy) && (iy<my)) {
          if ((!tested[indsi]) && mask[indsi]) {
            stack[top++] = indsi;
            // Doubling after each push keeps one free slot, so stack[top++] never runs past the
            // end.
            if (top>=stack.length) {
              int[] tmp = new int[2*stack.length]; // enlarge the stack if necessary
              System.arraycopy(stack,0,tmp,0,stack.length);
              stack = tmp;
            }
            res[nres++] = indsi;
            // Same doubling for the result; trimmed to nres before returning.
            if (nres>=res.length) {
              int[] tmp = new int[2*res.length]; // enlarge the res if necessary
              System.arraycopy(res,0,tmp,0,res.length);
              res = tmp;
            }
          }
          tested[indsi]=true;
        }
      }
    }
    int[] resok = new int[nres];
    System.arraycopy(res,0,resok,0,nres);
    return resok;
  }

  /** Perform 2D image region grow
   @param mx  number of pixels in direction x
   @param my  number of pixels in direction y
   @param seed position of the pixel in the image to start the region grow
   @param neighbours [4|8], pixel neighbourhood
   @param min lower acceptance value
   @param max upper acceptance value
   @param val image int values
  */
  public static int[] nreggro2D(int mx, int my, final int seed,
                                int neighbours, int min, int max, int[] val) {
    if (min<=val[seed] && val[seed]<=max) {
      Object[] neigh = createNeighbours(mx,my,neighbours);
      int[] sxy = (int[])neigh[0];
      int[] sx = (int[])neigh[1];
      int[] sy = (int[])neigh[2];

      int[] stack = new int[32];
      stack[0] = seed;
      int top = 1;

      int[] res = new int[32];
      res[0] = seed;
      int nres = 1;
      boolean[] tested = new boolean[val.length];
      tested[seed] = true;

      while (top>0) {
        int ind = stack[top-1];
        top--;
        for (int j=0; j<sxy.length; j++) {
          int indsi = ind + sxy[j];
          int ix = ind%mx + sx[j];
          int iy = ind/mx + sy[j];
          if ((0<=ix) && (ix<mx) && (0<=iy) && (iy<my)) {
            if ((!tested[indsi]) && min<=val[indsi] && val[indsi]<=max) {
              stack[top++] = indsi;
              if (top>=stack.length) {
                int[] tmp = new int[2*stack.length]; // enlarge the stack if necessary
                System.arraycopy(stack,0,tmp,0,stack.length);
                stack = tmp;
              }
              res[nres++] = indsi;
              if (nres>=res.length) {
                int[] tmp = new int[2*res.length]; // enlarge the res if necessary
                System.arraycopy(res,0,tmp,0,res.length);
                res = tmp;
              }
            }
            tested[indsi]=true;
          }
        }
      }

      int[] resok = new int[nres];
      System.arraycopy(res,0,resok,0,nres);
      return resok;
    } else {
      return new int[0];
    }
  }

  /** Perform 2D image region grow
   @param mx  number of pixels in direction x
   @param my  number of pixels in direction y
   @param val image float values
   @param seed position of the pixel in the image to start the region grow
   @param neighbours [4|8], pixel neighbourhood
   @param min lower acceptance value
   @param max upper acceptance value
  */
  public static int[] nreggro2D(int mx, int my, final int seed,
                                int neighbours, float min, float max, float[] val) {
    if (min<=val[seed] && val[seed]<=max) {
      Object[] neigh = createNeighbours(mx,my,neighbours);
      int[] sxy = (int[])neigh[0];
      int[] sx = (int[])neigh[1];
      int[] sy = (int[])neigh[2];

      int[] stack = new int[32];
      stack[0] = seed;
      int top = 1;

      int[] res = new int[32];
      res[0] = seed;
      int nres = 1;
      boolean[] tested = new boolean[val.length];
      tested[seed] = true;

      while (top>0) {
        int ind = stack[top-1];
        top--;
        for (int j=0; j<sxy.length; j++) {
          int indsi = ind + sxy[j];
          int ix = ind%mx + sx[j];
          int iy = ind/mx + sy[j];
          if ((0<=ix) && (ix<mx) && (0<=iy) && (iy<my)) {
            if ((!tested[indsi]) && min<=val[indsi] && val[indsi]<=max) {
              stack[top++] = indsi;
              if (top>=stack.length) {
                int[] tmp = new int[2*stack.length]; // enlarge the stack if necessary
                System.arraycopy(stack,0,tmp,0,stack.length);
                stack = tmp;
              }
              res[nres++] = indsi;
              if (nres>=res.length) {
                int[] tmp = new int[2*res.length]; // enlarge the res if necessary
                System.arraycopy(res,0,tmp,0,res.length);
                res = tmp;
              }
            }
            tested[indsi]=true;
          }
        }
      }

      int[] resok = new int[nres];
      System.arraycopy(res,0,resok,0,nres);
      return resok;
    } else {
      return new int[0];
    }
  }

  /** Perform 2D image region grow
   @param mx  number of pixels in direction x
   @param my  number of pixels in direction y
   @param val image double values
   @param seed position of the pixel in the image to start the region grow
   @param neighbours [4|8], pixel neighbourhood
   @param min lower acceptance value
   @param max upper acceptance value
  */
  public static int[] nreggro2D(int mx, int my, final int seed,
                                int neighbours, double min, double max, double[] val){
    if (min<=val[seed] && val[seed]<=max) {
      Object[] neigh = createNeighbours(mx,my,neighbours);
      int[] sxy = (int[])neigh[0];
      int[] sx = (int[])neigh[1];
      int[] sy = (int[])neigh[2];

      int[] stack = new int[32];
      stack[0] = seed;
      int top = 1;

      int[] res = new int[32];
      res[0] = seed;
      int nres = 1;
      boolean[] tested = new boolean[val.length];
      tested[seed] = true;

      while (top>0) {
        int ind = stack[top-1];
        top--;
        for (int j=0; j<sxy.length; j++) {
          int indsi = ind + sxy[j];
          int ix = ind%mx + sx[j];
          int iy = ind/mx + sy[j];
          if ((0<=ix) && (ix<mx) && (0<=iy) && (iy<my)) {
            if ((!tested[indsi]) && min<=val[indsi] && val[indsi]<=max) {
              stack[top++] = indsi;
              if (top>=stack.length) {
                int[] tmp = new int[2*stack.length]; // enlarge the stack if necessary
                System.arraycopy(stack,0,tmp,0,stack.length);
                stack = tmp;
              }
              res[nres++] = indsi;
              if (nres>=res.length) {
                int[] tmp = new int[2*res.length]; // enlarge the res if necessary
                System.arraycopy(res,0,tmp,0,res.length);
                res = tmp;
              }
            }
            tested[indsi]=true;
          }
        }
      }

      int[] resok = new int[nres];
      System.arraycopy(res,0,resok,0,nres);
      return resok;
    } else {
      return new int[0];
    }
  }

  /** Create neighbours list: pixel offsets, x offsets and y offsets
    */
  private static Object[] createNeighbours(int mx, int my, int neighbours) {
    // Any other count would not match the array sizes below.
    if (neighbours!=4 && neighbours!=8) {
      throw new IllegalArgumentException("Wrong value for 'neighbours' = " + neighbours);
    }
    int[] sxtmp = new int[neighbours];
    int[] sytmp = new int[neighbours];
    int nsi=0;
    // Scanning rows from -1 to 1 fixes the order: for 4 neighbours it is (0,-1), (-1,0), (1,0),
    // (0,1).
    for (int iy=-1; iy<=1; iy++) {
      for (int ix=-1; ix<=1; ix++) {
        int nx = Math.abs(ix) + Math.abs(iy);
        if ((nx==1) || (nx==2 && neighbours==8)) {
          sxtmp[nsi] = ix;
          sytmp[nsi] = iy;
          nsi++;
        }
      }
    }
    int[] sxy = new int[sxtmp.length];
    for (int i=0; i<sxy.length; i++) {
      // Flat offset = dx + dy*mx; with mx=10 the 4-neighbour offsets are -10, -1, 1, 10.
      sxy[i] = sxtmp[i] + sytmp[i]*mx;
    }
    return new Object[] {sxy,sxtmp,sytmp};
  }
}
