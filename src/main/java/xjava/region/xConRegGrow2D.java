/*
 * Grows connected pixel regions from a seed in a single-channel image stored row-major, with pixel
 * (x, y) at index x + y*mx. Each grow routine builds a 4- or 8-neighbour offset table, pops pixels
 * from an explicit stack and keeps a visited array, so each neighbour is tested at most once. The
 * regreggro routines accept a neighbour by its own value. The conreggro routines accept it when a
 * large enough percentage of a circular mask around it fits, then add the fitting mask pixels
 * around every accepted pixel. Results are linear indices (names with 1) or {x, y} pairs (names
 * with 2); the instance methods pass the constructor's fields to the static routines and cache the
 * last result in mbuf1 or mbuf2, while the All routines seed repeated grows over the whole image
 * and merge them into one boolean mask.
 */
package xjava.region;

import xjava.canny.xzCanny2D;
import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.imagegrabber.xImageGrabber;
import xjava.morph.xMorphOps;


/**
 * Holds one grow configuration for the instance wrappers; the static routines take everything as
 * arguments and cannot read these fields.
 */
public class xConRegGrow2D
{
  /**
   * Image width and height, with mx as the row length in every index x + y*mx; px, py is the seed,
   * which is not range-checked and must lie inside the image.
   */
  public int mx, my, px, py;

  /**
   * Chooses the single-threshold test: true accepts values <= thres1, false accepts values >=
   * thres1; only the one-sided wrappers read it.
   */
  public boolean leThres = false;

  /**
   * thres1 is the single threshold, or the inclusive lower bound for the uo wrappers; thres2 is
   * the inclusive upper bound and stays 0 when the first constructor is used.
   */
  public double thres1, thres2;

  /**
   * Neighbourhood used to step between pixels, 4 or 8; any other value makes the grow routines
   * throw IllegalArgumentException.
   */
  public int neighbours;

  /**
   * A percentage, not a fraction: a candidate passes when the fitting share of its circular mask
   * is at least minok/100, so 60 means 60 percent.
   */
  public double minok;

  /**
   * Diameter of the circular mask built by createCircMask; only the conreggro wrappers use it.
   */
  public double dd;

  /**
   * Row-major pixel values, at least mx*my of them; the constructors keep the caller's array
   * reference, so changes to that array affect the next grow.
   */
  public int[] ima = null;

  /**
   * Linear indices from the last 1-style wrapper call, null before any such call.
   */
  public int[] mbuf1 = null;

  /**
   * {x, y} pairs from the last 2-style wrapper call, null before any such call.
   */
  public int[][] mbuf2 = null;


  /**
   * Demo: loads an image below the HOME directory, shows it, grows regions over the whole image
   * with the Canny-assisted routine and shows the result with region pixels set to 255 and all
   * others halved.
   */
  public static void main( String[] args)
  {
    String env= xEnv.getEnv( "HOME");
    String fileName= env+ "Bilder/ConcreteColors/05-01-07, SB-2 2d/16SB2.2_34_2d_poreGrayCutSmall.jpg";
    xImageGrabber grabber= new xImageGrabber( fileName);
    int mx= grabber.getWidth();
    int my= grabber.getHeight();
    System.out.println( "mx: "+ mx+ ", my: "+ my);
    int[] ima= grabber.getInpPixelsCompact();
    xDisplay.DispIma( mx, my, ima);
    // Arguments in order: 8 neighbours, range 0..120, Canny low and high 0.05 and 0.15, minok 1
    // percent, diameter 2, then the Canny settings 5, 5, 2.0, 2.0 and both display and progress
    // flags on; with dd = 2 the mask has 5 pixels, so one fitting pixel is enough, since 1/5 = 0.2
    // >= 0.01.
    boolean[] region= conreggro1uoAllCanny( mx, my, ima, 8, 0.0, 120.0, 0.05, 0.15, 1.0, 2.0, 5, 5,
                                            2.0, 2.0, true, true);
    // Region pixels become 255; the rest are halved with integer division, for example 121 becomes
    // 60.
    for( int ii=0; ii<ima.length; ++ii)
      {
        if( region[ ii]) ima[ ii]= 255;
        else ima[ ii]/= 2;
      }
    xDisplay disp= new xDisplay( "Region Growing");
    disp.trueColor= false;
    disp.keepRel= true;
    disp.exitOnWindow= true;
    disp.xdisp( mx, my, ima);
    disp.setDim( 1000, 1000);
  }


  /**
   * Configures a one-sided threshold grow: leThres chooses <= or >= thres1 and thres2 stays 0, so
   * this setup suits the wrappers that read leThres (regreggro1, regreggro2, conreggro1,
   * conreggro2).
   */
  public xConRegGrow2D( int mx, int my, int px, int py,
                        boolean leThres, double thres1, int neighbours,
                        double minok, double dd, int[] ima)
  {
    this.mx= mx;
    this.my= my;
    this.px= px;
    this.py= py;
    this.leThres= leThres;
    this.thres1= thres1;
    this.neighbours= neighbours;
    this.minok= minok;
    this.dd= dd;
    this.ima= ima;
  }

  /**
   * Configures a range grow with inclusive bounds thres1..thres2 for the uo wrappers; leThres
   * keeps its default false.
   */
  public xConRegGrow2D( int mx, int my, int px, int py,
                   double thres1, double thres2,
                   int neighbours,
                   double minok, double dd, int[] ima)
  {
    this.mx= mx;
    this.my= my;
    this.px= px;
    this.py= py;
    this.thres1= thres1;
    this.thres2= thres2;
    this.neighbours= neighbours;
    this.minok= minok;
    this.dd= dd;
    this.ima= ima;
  }

  /**
   * Both getters return the cached arrays themselves, so callers share them with this object until
   * the next wrapper call replaces the field.
   */
  public int[] getMbuf1(){ return mbuf1; }

  public int[][] getMbuf2(){ return mbuf2; }

  /**
   * Runs the one-sided neighbour-value grow from (px, py) with the stored fields, stores the index
   * list in mbuf1 and returns it; minok and dd play no part.
   */
  public int[] regreggro1()
  {
    mbuf1= regreggro1( mx, my, px, py, neighbours, leThres, thres1, ima);
    return mbuf1;
  }

  /**
   * Range form of the wrapper above: a neighbour is accepted when thres1 <= value <= thres2.
   */
  public int[] regreggro1uo()
  {
    mbuf1= regreggro1uo( mx, my, px, py, neighbours, thres1, thres2, ima);
    return mbuf1;
  }

  /**
   * Like regreggro1() but returns {x, y} pairs and caches them in mbuf2; the seed is only in the
   * result if growth reaches back to it and it passes the test.
   */
  public int[][] regreggro2()
  {
    mbuf2= regreggro2( mx, my, px, py, neighbours, leThres, thres1, ima);
    return mbuf2;
  }

  /**
   * Range counterpart of regreggro2(), cached in mbuf2.
   */
  public int[][] regreggro2uo()
  {
    mbuf2= regreggro2uo( mx, my, px, py, neighbours, thres1, thres2, ima);
    return mbuf2;
  }

  /**
   * Mask-based one-sided grow using minok and dd, with the index result cached in mbuf1.
   */
  public int[] conreggro1()
  {
    mbuf1= conreggro1( mx, my, px, py, neighbours, leThres, thres1, minok, dd, ima);
    return mbuf1;
  }

  /**
   * Mask-based range grow over thres1..thres2, with the index result cached in mbuf1.
   */
  public int[] conreggro1uo()
  {
    mbuf1= conreggro1uo( mx, my, px, py, neighbours, thres1, thres2, minok, dd, ima);
    return mbuf1;
  }

  /**
   * Mask-based one-sided grow returning {x, y} pairs, cached in mbuf2.
   */
  public int[][] conreggro2()
  {
    mbuf2= conreggro2( mx, my, px, py, neighbours, leThres, thres1, minok, dd, ima);
    return mbuf2;
  }

  /**
   * Resolves to the double-bounds overload of conreggro2uo because thres1 and thres2 are doubles
   * and ima is int[].
   */
  public int[][] conreggro2uo()
  {
    mbuf2= conreggro2uo( mx, my, px, py, neighbours, thres1, thres2, minok, dd, ima);
    return mbuf2;
  }


  /**
   * Prints the mask for the stored diameter dd as an x/o grid.
   */
  public void printCircMask()
  {
    int circ[][]= createCircMask( dd);
    printCircMask( dd, circ);
  }


  /**
   * Draws the mask on a square grid (2*floor(dd/2)+1) wide, x for offsets in circ and o elsewhere,
   * one row per printed line. Every offset from createCircMask has |dx| and |dy| <= dd/2, so it
   * fits the grid; for dd = 2 the rows print as o x o, x x x, o x o.
   */
  public static void printCircMask( double dd, int[][] circ)
  {
    int rr= (int) Math.floor( dd/2.0),
    nn= 2*rr+ 1;
    boolean[] help= new boolean[ nn*nn];
    for( int mm=0; mm<circ.length; ++mm)
      {
       // Offsets are shifted by rr so (-rr, -rr) lands at index 0 and rows are nn wide, which
       // matches the scan order of the printing loop.
       help[ (rr+ circ[mm][0]) + (rr+circ[mm][1])*nn]= true;
      }
    // ii walks help in row-major order because yy is the outer loop.
    int ii= 0;
    for( int yy=-rr; yy<=rr; ++yy)
    {
      for( int xx=-rr; xx<=rr; ++xx)
        {
         if( help[ii++])
           {
            System.out.print( "x ");
           }
          else System.out.print( "o ");
        }
      System.out.println();
    }
  }


  /**
   * Collects the integer offsets {dx, dy} with dx*dx + dy*dy <= (dd/2)^2, a filled disc centred on
   * (0, 0), in row-major order from the top-left. The scan covers -rr..rr with rr =
   * 2*ceil(dd/2)+1, wider than the radius, so no disc point is missed. For dd = 2 the result holds
   * five offsets (0,-1), (-1,0), (0,0), (1,0), (0,1); for dd = 0 only (0,0). For any dd >= 0 the
   * centre (0,0) is included.
   */
  public static int[][] createCircMask( double dd)
  {
    int rr= 2* (int) Math.ceil( dd/2.0)+1,
    circ[][]= new int[ rr*rr][2],
    nn= 0;
    for( int yy=-rr; yy<=rr; ++yy)
      for( int xx=-rr; xx<=rr; ++xx)
        {
          if( (Math.pow( xx,2)+Math.pow( yy,2))<= Math.pow( dd/ 2.0,2))
            {
              circ[ nn][0]= xx;
              circ[ nn++][1]= yy;
            }
        }

    // Trims to the nn offsets found; the rows themselves are reused, not copied.
    int[][] circm= new int[ nn][];
    System.arraycopy( circ, 0, circm, 0, nn);

    return circm;
  }


  /**
   * Flood fill over the true pixels of inRegion from the seed (px, py), returning linear indices
   * in discovery order with the seed first. The seed is added without a test, so it is returned
   * even when inRegion is false there. inRegion must have at least mx*my entries.
   */
  public static int[] regreggro1( int mx, int my, int px, int py, int neighbours, boolean[] inRegion)
  {
    int  labelnr= 0;

    int   inx[], iny[];
    // The 8-neighbour lists start at +x and go round the pixel; j_x and j_y are 0, so the entries
    // are plain offsets.
    if( neighbours==4)
      {
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);

    // indi turns each (dx, dy) into a linear step dx + dy*mx; for example (1, 1) with mx = 5 gives
    // 6.
    int indi[]= new int[ inx.length];
    for( int rr=0; rr<indi.length; ++rr) indi[ rr]= inx[ rr]+ iny[ rr]*mx;

    // An explicit stack replaces recursion; mx*my slots suffice because a pixel is pushed only
    // while its visited flag is false, and the flag is set straight after.
    int[] temp= new int[ mx*my];
    int stack_ptr= 0;
    temp[ stack_ptr++]= px + py*mx;

    int[] buf= new int[ inRegion.length];
    buf[ labelnr++]= px+ py*mx;
    // found_edge marks every pixel already tested, accepted or not; marking the seed up front
    // stops it being added a second time.
    boolean[] found_edge=new boolean[ inRegion.length];
    found_edge[ px+ py*mx]= true;

    // Popping from the top makes the walk depth-first; the set found does not depend on this
    // order, only the order of indices in the result does.
    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[ stack_ptr];

        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci= cur_ptr+ indi[rr];
           // x and y are recomputed from cur_ptr instead of trusting ci, because a linear step can
           // wrap across a row: with mx = 5, index 9 (x 4, y 1) plus 1 gives 10, which is (0, 2);
           // cx = 5 fails the check and that neighbour is skipped.
           int cx= cur_ptr%mx+ inx[rr];
           int cy= cur_ptr/mx+ iny[rr];
           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               if( !found_edge[ ci] && inRegion[ ci])
                 {
                   temp[ stack_ptr++]= ci;
                   buf[ labelnr++]= ci;
                 }
               // Set even on rejection; the test depends only on the pixel, not on which neighbour
               // reached it, so one test per pixel is enough.
               found_edge[ ci]= true;
             }
         }
      }

    // Copies the filled prefix out of the image-sized scratch buffer; a seed with no accepted
    // neighbours gives a result of length 1.
    int[] buffer= new int[ labelnr];
    System.arraycopy( buf, 0, buffer, 0, labelnr);
    return buffer;
  }


  /**
   * Same flood fill, but a neighbour joins when its ima value is <= thres1 (lesser) or >= thres1
   * (!lesser), both inclusive; the seed joins untested.
   */
  public static int[] regreggro1( int mx, int my, int px, int py, int neighbours,
                                  boolean lesser, double thres1, int[] ima)
  {
    int  labelnr= 0;
    int   inx[], iny[];
    if( neighbours==4)
      {
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);
    int indi[]= new int[ inx.length];

    for( int rr=0; rr<indi.length; ++rr) indi[ rr]= inx[ rr]+ iny[ rr]*mx;

    int[] temp= new int[ mx*my];
    int stack_ptr= 0;
    temp[ stack_ptr++]= px + py*mx;

    // buf and found_edge are sized by ima.length while the stack uses mx*my, so ima must hold at
    // least mx*my values.
    int[] buf= new int[ ima.length];
    buf[ labelnr++]= px+ py*mx;
    boolean[] found_edge=new boolean[ ima.length];
    found_edge[ px+ py*mx]= true;
    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[ stack_ptr];
        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci= cur_ptr+ indi[ rr];
           int cx= cur_ptr% mx+ inx[ rr];
           int cy= cur_ptr/ mx+ iny[ rr];
           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               // The int pixel is compared as a double, so a value of 100 passes thres1 = 100.0 in
               // either direction.
               if( !found_edge[ ci]
                   &&( lesser?(ima[ ci]<=thres1):(ima[ ci]>=thres1)))
                 {
                   temp[ stack_ptr++]= ci;
                   buf[ labelnr++]= ci;
                 }
               found_edge[ ci]= true;
             }
         }
      }
    int[] buffer= new int[ labelnr];

    System.arraycopy( buf, 0, buffer, 0, labelnr);
    return buffer;
  }



  /**
   * Range flood fill: a neighbour joins when lo <= value <= hi. If lo > hi no neighbour can pass,
   * and the result is the seed alone.
   */
  public static int[] regreggro1uo( int mx, int my, int px, int py, int neighbours,
                                  double lo, double hi, int[] ima)
  {
    int  labelnr= 0;
    int   inx[], iny[];
    if( neighbours==4)
      {
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);
    int indi[]= new int[ inx.length];

    for( int rr=0; rr<indi.length; ++rr) indi[ rr]= inx[ rr]+ iny[ rr]*mx;

    int[] temp= new int[ mx*my];
    int stack_ptr= 0;
    temp[ stack_ptr++]= px + py*mx;

    int[] buf= new int[ ima.length];
    buf[ labelnr++]= px+ py*mx;
    boolean[] found_edge=new boolean[ ima.length];
    found_edge[ px+ py*mx]= true;
    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[ stack_ptr];
        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci= cur_ptr+ indi[ rr];
           int cx= cur_ptr% mx+ inx[ rr];
           int cy= cur_ptr/ mx+ iny[ rr];
           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               if( !found_edge[ ci]
                   &&( lo<=ima[ ci] && ima[ ci]<=hi))
                 {
                   temp[ stack_ptr++]= ci;
                   buf[ labelnr++]= ci;
                 }
               found_edge[ ci]= true;
             }
         }
      }
    int[] buffer= new int[ labelnr];

    System.arraycopy( buf, 0, buffer, 0, labelnr);
    return buffer;
  }



  /**
   * One-sided flood fill that returns {x, y} pairs. Unlike regreggro1, the seed is neither
   * recorded nor marked visited at the start. It enters the result only if an accepted neighbour
   * reaches it again and it passes the threshold, and then it is listed where it was found, not
   * first.
   */
  public static int[][] regreggro2( int mx, int my, int px, int py, int neighbours,
                                    boolean lesser, double thres1, int[] ima)
    {
    int   inx[], iny[];
    if( neighbours==4)
      {
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);
    int indi[]= new int[ inx.length];

    for( int rr=0; rr<indi.length; ++rr) indi[ rr]= inx[ rr]+ iny[ rr]*mx;

    int[] temp= new int[ mx*my];
    int stack_ptr= 0;
    temp[ stack_ptr++]= px + py*mx;
    // This local mbuf2 shadows the field; the static routine leaves the instance cache alone.
    int[][] mbuf2= new int[ ima.length][2];
    boolean[] found_edge=new boolean[ ima.length];
    int  labelnr= 0;

    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[stack_ptr];
        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci= cur_ptr+ indi[ rr];
           int cx= cur_ptr% mx+ inx[ rr];
           int cy= cur_ptr/mx+ iny[rr];
           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               if( !found_edge[ ci]
                   &&( lesser?(ima[ ci]<=thres1):(ima[ ci]>=thres1)))
                 {
                   temp[stack_ptr++] = ci;
                   // cx and cy have already passed the bounds check, so they are stored directly.
                   mbuf2[ labelnr][0]= cx;
                   mbuf2[ labelnr++][1] = cy;
                 }
               found_edge[ ci]= true;
             }
         }
      }
    // The returned rows are the same int[2] arrays filled here.
    int[][] buffer= new int[ labelnr][];
    System.arraycopy( mbuf2, 0, buffer, 0, labelnr);
    return buffer;
  }


  /**
   * Range counterpart of regreggro2 with inclusive lo..hi and the same seed handling.
   */
  public static int[][] regreggro2uo( int mx, int my, int px, int py, int neighbours,
                                  double lo, double hi, int[] ima)
  {
    int inx[], iny[];
    if( neighbours== 4)
      {
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int    j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);
    int indi[]= new int[ inx.length];

    for( int rr=0; rr<indi.length; ++rr) indi[ rr]= inx[ rr]+ iny[ rr]*mx;

    int[] temp= new int[ mx*my];
    int stack_ptr= 0;
    temp[ stack_ptr++]= px + py*mx;
    int[][] mbuf2= new int[ ima.length][2];
    boolean[] found_edge= new boolean[ ima.length];
    int labelnr= 0;

    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[ stack_ptr];
        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci= cur_ptr+ indi[ rr];
           int cx= cur_ptr% mx+ inx[ rr];
           int cy= cur_ptr/ mx+ iny[rr];
           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               if( !found_edge[ ci]
                   &&( lo<=ima[ ci] && ima[ ci]<=hi))
                 {
                   temp[ stack_ptr++]= ci;
                   mbuf2[ labelnr][0]= cx;
                   mbuf2[ labelnr++][1]= cy;
                 }
               found_edge[ ci]= true;
             }
         }
      }
    int[][] buffer= new int[ labelnr][];
    System.arraycopy( mbuf2, 0, buffer, 0, labelnr);
    return buffer;
  }


  /**
   * Constrained one-sided growth: a neighbour joins when at least minok percent of the circular
   * mask of diameter dd centred on it has values <= thres1 (lesser) or >= thres1 (!lesser). The
   * candidate itself need not pass; only the share counts. A second pass then adds the
   * individually fitting mask pixels around each grown pixel, without growing from them. The seed
   * is the first index and is not tested.
   */
  public static int[] conreggro1( int mx, int my, int px, int py, int neighbours,
                                boolean lesser, double thres1, double minok, double dd, int[] ima)
  {
    int  labelnr= 0;

    int   inx[], iny[];

    if( neighbours==4)
      {
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);

    int indi[]= new int[ inx.length];

    for( int rr=0; rr<indi.length; ++rr) indi[ rr]= inx[ rr]+ iny[ rr]*mx;

    int[] temp= new int[ mx*my];
    int stack_ptr= 0;
    temp[ stack_ptr++]= px + py*mx;

    // circ holds the mask as {dx, dy}, and circi holds the same offsets as linear steps dx +
    // dy*mx; circi is only read after the (nx, ny) bounds check, so a wrapped step never adds a
    // pixel from the wrong row.
    int[][] circ= createCircMask( dd);
    int[] circi= new int[ circ.length];
    for( int mm=0; mm<circ.length; ++mm) circi[ mm]= circ[ mm][0]+ circ[ mm][1]*mx;

    int[] buf= new int[ ima.length];

    buf[ labelnr++]= px+ py*mx;
    boolean[] found_edge=new boolean[ ima.length];
    found_edge[ px+ py*mx]= true;

    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[ stack_ptr];

        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci= cur_ptr+ indi[ rr];
           int cx= cur_ptr% mx+ inx[ rr];
           int cy= cur_ptr/ mx+ iny[ rr];

           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               if( !found_edge[ ci])
                 {
                   // count fitting pixels inside the circular mask, pixels outside the image count as fitting
                   int nok= 0;
                   for( int mm=0; mm<circ.length; ++mm)
                     {
                       int nx= cx+ circ[ mm][0];
                       int ny= cy+ circ[ mm][1];
                       if( 0<=nx&&nx<mx && 0<=ny&&ny<my)
                         {
                           if( lesser && ima[ ci+ circi[ mm]]<=thres1) ++nok;
                           else if( !lesser && ima[ ci+ circi[ mm]]>=thres1) ++nok;
                         }
                       else ++nok;
                     }
                   // With dd = 2 the mask has 5 pixels; for minok = 60 a candidate needs nok >= 3,
                   // since 3/5 = 0.6 passes and 2/5 = 0.4 fails. At the image corner (0, 0) two of
                   // the five offsets fall outside and count, so one more fitting pixel is enough;
                   // with minok <= 0 every candidate passes.
                   if( (double) nok/ circ.length>= minok/ 100.0)
                     {
                       temp[ stack_ptr++]= ci;
                       buf[ labelnr++]= ci;
                     }
                 }
               found_edge[ ci]= true;
             }
         }
      }

    // add the fitting pixels inside the mask around each grown pixel
    int nfound= labelnr;
    // inRegion starts from the flood result, so the second pass adds each pixel at most once and
    // never repeats a flood pixel; buf therefore holds at most mx*my distinct indices.
    boolean[] inRegion= new boolean[ ima.length];
    for( int rr=0; rr<nfound; ++rr) inRegion[ buf[ rr]]= true;
    for( int rr=0; rr<nfound; ++rr)
      for( int mm=0; mm<circ.length; ++mm)
        {
          int ni= buf[ rr]+ circi[ mm];
          int nx= buf[ rr]% mx+ circ[ mm][0];
          int ny= buf[ rr]/ mx+ circ[ mm][1];
          if( 0<=nx&&nx<mx && 0<=ny&&ny<my && !inRegion[ ni]
              && ( lesser?(ima[ ni]<=thres1):(ima[ ni]>=thres1)))
            {
              buf[ labelnr++]= ni;
              inRegion[ ni]= true;
            }
        }

    int[] buffer= new int[ labelnr];
    System.arraycopy( buf, 0, buffer, 0, labelnr);
    return buffer;
  }


  /**
   * Range form of conreggro1: a mask pixel fits when lo <= value <= hi, and the second pass adds
   * in-range mask pixels around each flood pixel.
   */
  public static int[] conreggro1uo( int mx, int my, int px, int py, int neighbours, double lo, double hi,
                                double minok, double dd, int[] ima)
  {
    int  labelnr= 0;
    int   inx[], iny[];

    if( neighbours==4)
      {
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);

    int indi[]= new int[inx.length];

    for( int rr=0; rr<indi.length; ++rr) indi[rr]= inx[rr]+ iny[rr]*mx;

    int[] temp= new int[ mx*my];
    int stack_ptr= 0;

    temp[ stack_ptr++]= px + py*mx;

    int[][] circ= createCircMask( dd);
    int[] circi= new int[ circ.length];
    for( int mm=0; mm<circ.length; ++mm) circi[ mm]= circ[ mm][0]+ circ[ mm][1]*mx;

    int[] buf= new int[ ima.length];

    buf[ labelnr++]= px+ py*mx;
    boolean[] found_edge=new boolean[ ima.length];
    found_edge[ px+ py*mx]= true;

    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[ stack_ptr];
        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci= cur_ptr+ indi[ rr];
           int cx= cur_ptr% mx+ inx[ rr];
           int cy= cur_ptr/ mx+ iny[ rr];
           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               if( !found_edge[ ci])
                 {
                   // count fitting pixels inside the circular mask, pixels outside the image count as fitting
                   int nok= 0;
                   for( int mm=0; mm<circ.length; ++mm)
                     {
                       int nx= cx+ circ[ mm][0];
                       int ny= cy+ circ[ mm][1];
                       if( 0<=nx&&nx<mx && 0<=ny&&ny<my)
                         {
                           if( lo<=ima[ ci+ circi[ mm]] && ima[ ci+ circi[ mm]]<=hi) ++nok;
                         }
                       else ++nok;
                     }
                   if( (double) nok/ circ.length>= minok/ 100.0)
                     {
                       temp[ stack_ptr++]= ci;
                       buf[ labelnr++]= ci;
                     }
                 }
               found_edge[ ci]= true;
             }
         }
      }

    // add the fitting pixels inside the mask around each grown pixel
    int nfound= labelnr;
    boolean[] inRegion= new boolean[ ima.length];
    for( int rr=0; rr<nfound; ++rr) inRegion[ buf[ rr]]= true;
    for( int rr=0; rr<nfound; ++rr)
      for( int mm=0; mm<circ.length; ++mm)
        {
          int ni= buf[ rr]+ circi[ mm];
          int nx= buf[ rr]% mx+ circ[ mm][0];
          int ny= buf[ rr]/ mx+ circ[ mm][1];
          if( 0<=nx&&nx<mx && 0<=ny&&ny<my && !inRegion[ ni] && lo<=ima[ ni] && ima[ ni]<=hi)
            {
              buf[ labelnr++]= ni;
              inRegion[ ni]= true;
            }
        }

    int[] buffer= new int[ labelnr];

    System.arraycopy( buf, 0, buffer, 0, labelnr);
    return buffer;
  }


  /**
   * Two-image range form: the share test uses ima with lo..hi, and ima1, when not null, must lie
   * in lo1..hi1 at every in-image mask pixel or the candidate is rejected whatever the share. It
   * returns null when ima is null or shorter than mx*my, or when ima1 is given but shorter. With
   * ima1 = null it gives the same result as the single-image range form.
   */
  public static int[] conreggro1uo( int mx, int my, int px, int py, int neighbours,
                                  double lo, double hi, double lo1, double hi1,
                                  double minok, double dd, int[] ima, int[] ima1)
  {
    if( ima==null || ima.length<mx*my) return null;
    if( ima1!=null && ima1.length<mx*my) return null;
    int labelnr= 0;
    int   inx[], iny[];

    if( neighbours==4)
      {
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);

    int indi[]= new int[ inx.length];

    for( int rr=0; rr<indi.length; ++rr) indi[ rr]= inx[ rr]+ iny[ rr]*mx;

    int[] temp= new int[ mx*my];
    int stack_ptr= 0;

    temp[ stack_ptr++]= px + py*mx;

    int[][] circ= createCircMask( dd);
    int[] circi= new int[ circ.length];
    for( int mm=0; mm<circ.length; ++mm) circi[ mm]= circ[ mm][0]+ circ[ mm][1]*mx;

    int[] buf= new int[ ima.length];

    buf[ labelnr++]= px+ py*mx;
    boolean[] found_edge=new boolean[ ima.length];
    found_edge[ px+ py*mx]= true;

    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[ stack_ptr];
        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci= cur_ptr+ indi[ rr];
           int cx= cur_ptr% mx+ inx[ rr];
           int cy= cur_ptr/ mx+ iny[ rr];
           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               if( !found_edge[ ci])
                 {
                   // every mask pixel inside the image has to fit the second image's range
                   int     pok= 1;
                   int nok= 0;
                   for( int mm=0; mm<circ.length; ++mm)
                     {
                       int nx= cx+ circ[ mm][0];
                       int ny= cy+ circ[ mm][1];
                       int ni= ci+ circi[ mm];
                       if( 0<=nx&&nx<mx && 0<=ny&&ny<my)
                         {
                           if( lo<=ima[ ni] && ima[ ni]<=hi) ++nok;
                           if( ima1!=null && !( lo1<=ima1[ ni] && ima1[ ni]<=hi1)) pok= 0;
                         }
                       else ++nok;
                     }
                   if( pok!=0 && (double) nok/ circ.length>= minok/ 100.0)
                     {
                       temp[ stack_ptr++]= ci;
                       buf[ labelnr++]= ci;
                     }
                 }
               found_edge[ ci]= true;
             }
         }
      }

    // add the fitting pixels inside the mask around each grown pixel
    int nfound= labelnr;
    boolean[] inRegion= new boolean[ ima.length];
    for( int rr=0; rr<nfound; ++rr) inRegion[ buf[ rr]]= true;
    for( int rr=0; rr<nfound; ++rr)
      for( int mm=0; mm<circ.length; ++mm)
        {
          int ni= buf[ rr]+ circi[ mm];
          int nx= buf[ rr]% mx+ circ[ mm][0];
          int ny= buf[ rr]/ mx+ circ[ mm][1];
          // Both ranges apply to each pixel added here, so this pass cannot add a pixel that the
          // second image excludes.
          if( 0<=nx&&nx<mx && 0<=ny&&ny<my && !inRegion[ ni] && lo<=ima[ ni] && ima[ ni]<=hi
              && ( ima1==null || lo1<=ima1[ ni] && ima1[ ni]<=hi1))
            {
              buf[ labelnr++]= ni;
              inRegion[ ni]= true;
            }
        }

    int[] buffer= new int[ labelnr];
    System.arraycopy( buf, 0, buffer, 0, labelnr);
    return buffer;
  }


  /**
   * Covers the whole image with two-image grows: each pixel not yet found whose ima value is in
   * lo..hi and whose ima1 value is in lo1..hi1 seeds a grow, and every returned index is set in
   * the result mask. ima1 is required here; a null or short array on either side gives null. Each
   * grow returns its seed, so a seed is never used twice, and later seeds come only from pixels
   * earlier grows left unclaimed.
   */
  public static boolean[] conreggro1uoAll( int mx, int my, int neighbours,
                                         double lo, double hi, double lo1, double hi1,
                                         double minok, double dd, int[] ima, int[] ima1, boolean pull)
  {
    if( ima==null || ima.length<mx*my || ima1==null|| ima1.length<mx*my) return null;
    int[] buffer;

    boolean[] alreadyFound= new boolean[ ima.length];
    int  i1= -1, i2= 0,
    progress= -1;
    for( int i=0; i<ima.length; ++i)
      {
        // progress is an integer percentage from 0 to 99; it is printed only when it changes,
        // after three backspace characters, so a terminal that honours them shows one updating
        // number.
        if( pull && (100*i/ima.length != progress))
          {
            progress= 100*i/ima.length;
            if( pull) System.out.print( "\b\b\b"+ progress+ "%");
          }
        // Seeds must pass both ranges here, because the grow adds its seed without testing it.
        if( alreadyFound[i] || !(lo<=ima[i] && ima[i] <=hi) || !(lo1<=ima1[i] && ima1[i] <=hi1)) continue;
        i1= i%mx; i2= i/mx;

        buffer= null;

        buffer= conreggro1uo( mx, my, i1, i2, neighbours, lo, hi, lo1, hi1, minok, dd, ima, ima1);

        // Merging is a union; overlapping grows set the same flags again.
        if( buffer!=null && buffer.length>0)
          {
            for( int rr=0; rr<buffer.length; ++rr)
                {
                  alreadyFound[ buffer[ rr]]= true;
                }
          }
      }
     if( pull) System.out.println();
    return alreadyFound;
  }


  /**
   * Seeds grows beside pixels instead of at them. For each pixel i (skipped when ima1 is given and
   * ima1[i] is 0), it takes the first of its eight neighbours that is inside the image, not yet
   * found and fits both ranges. It keeps that neighbour only if no in-image neighbour of i has a
   * smaller ima value, then grows from it. ima1 may be null, which removes both the zero test and
   * the second range.
   */
  public static boolean[] conreggro1uoAll2( int mx, int my, int neighbours,
                                         double lo, double hi, double lo1, double hi1,
                                         double minok, double dd, int[] ima, int[] ima1, boolean pull)
  {
    if( ima==null || ima.length<mx*my || ( ima1!=null && ima1.length<mx*my)) return null;

    // Fixed 8-neighbour table, dx in row 0 and dy in row 1, in the same order the grow routines
    // use; the seed search always uses all eight, whatever neighbours says.
    int[][] inxy= { {  1,  1,  0, -1, -1, -1,  0,  1},
                    {  0,  1,  1,  1,  0, -1, -1, -1}};
    int indi[]= new int[ inxy[0].length];
    for( int rr=0; rr<indi.length; ++rr) indi[ rr]= inxy[0][ rr]+ inxy[1][ rr]*mx;

    boolean[] alreadyFound= new boolean[ ima.length];
    int   i1= -1, i2= 0, progress= -1;

    int[] buffer;
    for( int i=0; i<ima.length; ++i)
      {
        if( pull && (100*i/ima.length != progress))
          {
            progress= 100*i/ima.length;
            System.out.print( "\b\b\b"+ progress+ "%");
          }

        // With a non-null ima1, only pixels where ima1 is non-zero serve as centres of the seed
        // search; their neighbours supply the seeds.
        if( ima1!=null && ima1[ i]==0) continue;

        // take the first free fitting neighbour as seed
        boolean zm= false;
        int zch1= 0;
        int rr= 0;
        // rr grows only on a miss, so after a hit it still indexes the chosen neighbour and is
        // reused below for the seed position.
        while( !zm && rr<indi.length)
          {
            if( 0<=i%mx+ inxy[0][ rr] && i%mx+ inxy[0][ rr]<mx && 0<=i/mx+ inxy[1][ rr] && i/mx+ inxy[1][ rr]<my
                && !alreadyFound[ i+ indi[ rr]]
                && lo<=ima[ i+ indi[ rr]] && ima[ i+ indi[ rr]] <=hi
                && ( ima1==null || lo1<=ima1[ i+ indi[ rr]] && ima1[ i+ indi[ rr]] <=hi1))
              {
                zm= true;
                zch1= ima[ i+ indi[ rr]];
              }
            else ++rr;
          }
        // drop the seed if any neighbour is darker than it
        if( zm)
          {
            // The seed must therefore hold the minimum ima value among i's in-image neighbours,
            // ties allowed; a chosen neighbour of 40 is dropped when another neighbour holds 35,
            // even if that one failed the ranges.
            for( int r2=0; r2<indi.length; ++r2)
              {
                if( 0<=i%mx+ inxy[0][ r2] && i%mx+ inxy[0][ r2]<mx && 0<=i/mx+ inxy[1][ r2] && i/mx+ inxy[1][ r2]<my
                    && ima[ i+ indi[ r2]]<zch1) zm= false;
              }
          }
        if( zm)
          {
            // x and y of the chosen neighbour, not of i.
            i1= (i+ indi[ rr])%mx; i2= (i+ indi[ rr])/mx;

            buffer= null;

            buffer= conreggro1uo( mx, my, i1, i2, neighbours, lo, hi, lo1, hi1,  minok, dd, ima, ima1);

            if( buffer!=null && buffer.length>0)
              {
                for( int r2=0; r2<buffer.length; ++r2)
                  {
                      alreadyFound[ buffer[ r2]]= true;
                  }
              }
          }
      }

    if( pull) System.out.println();
    return alreadyFound;
  }



  /**
   * Runs xzCanny2D.xRunCanny2D on ima when loCanny < 1, then conreggro1uoAll2 with its first
   * output image as second channel and range -1..0, then adds pixels from a dilation of the
   * result. With loCanny >= 1 no Canny image is made, bufCanny[0] stays null, and conreggro1uoAll2
   * runs on ima alone with every pixel as a seed-search centre.
   */
  public static boolean[] conreggro1uoAllCanny( int mx, int my, int[] ima,
                                         int neighbours,
                                         double lo, double hi,
                                         double loCanny, double hiCanny,
                                         double minok, double dd,
                                         int fondSize, int byteValue,
                                         double lThresh, double uThresh,
                                         boolean pullCanny, boolean pull)
  {
    // Fixed Canny settings; only the parameters of this method change from call to call.
    double xscreenshift= 20;
    boolean quote= false,
    maximAble= true,
    opt3= false,
    opt4= false,
    opt5= true;
    int[][] bufCanny= new int[ 2][];
    if( loCanny<1)
    bufCanny= xzCanny2D.xRunCanny2D( mx, my, new int[][]{ ima}, quote, maximAble, opt3,
                                     opt4, opt5, fondSize, byteValue,
                                     lThresh, uThresh, xscreenshift, loCanny, hiCanny);
  if( pullCanny) xDisplay.DispIma( mx, my, bufCanny[0], "Canny image", false);

    double loScaled= loCanny*xscreenshift;
    double hiScaled= hiCanny*xscreenshift;

     // Bounds -1 and 0 on int values mean a mask pixel passes the second check only when its Canny
     // value is -1 or 0, while seed searches are centred on pixels whose Canny value is non-zero.
     boolean[] buf=
    conreggro1uoAll2( mx, my, neighbours, lo, hi,
                      -1, 0,
                      minok, dd, ima, bufCanny[0], pull);

    // The grown mask is handed to xMorphOps, and its structuring element is set with strelBa(1)
    // before dilate is called.
    xMorphOps mm= new xMorphOps( mx, my, 1, 1, 1, 1,
                               buf);
    mm.strelBa( 1);

    // The entries of nbuf are used as pixel indices into ima and buf.
    int[] nbuf= mm.dilate();

    for( int ii=0; ii<nbuf.length; ++ii)
      {
        // The bounds are strict here, lo < v < hi, unlike the inclusive tests of the growers; with
        // lo = 0 a dilated pixel of value 0 is not added, although growth accepts it.
        if( lo<ima[ nbuf[ ii]] && ima[ nbuf[ ii]]<hi) buf[ nbuf[ ii]]= true;
      }


    return buf;
  }



  /**
   * Coordinate form of conreggro1, with the same share test and second pass, returning {x, y}
   * pairs. The seed is not recorded or marked at the start, so it appears only if growth reaches
   * back to it and its mask passes.
   */
  public static int[][] conreggro2( int mx, int my, int px, int py, int neighbours,
                                boolean lesser, double thres1, double minok, double dd, int[] ima)
  {
    int   inx[], iny[];

    if( neighbours==4){
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);

    int indi[]= new int[inx.length];

    for( int rr=0; rr<indi.length; ++rr) indi[rr]= inx[rr]+ iny[rr]*mx;

    int[] temp= new int[ mx*my];
    int stack_ptr= 0;

    temp[ stack_ptr++]= px + py*mx;

    int[][] circ= createCircMask( dd);
    int[] circi= new int[ circ.length];
    for( int mm=0; mm<circ.length; ++mm) circi[ mm]= circ[ mm][0]+ circ[ mm][1]*mx;

    int[][] buf= new int[ ima.length][2];
    boolean[] found_edge=new boolean[ ima.length];
    int labelnr= 0;

    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[ stack_ptr];

        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci= cur_ptr+ indi[rr];
           int cx= cur_ptr% mx+ inx[rr];
           int cy= cur_ptr/ mx+ iny[rr];

           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               if( !found_edge[ ci])
                 {
                   // count fitting pixels inside the circular mask, pixels outside the image count as fitting
                   int nok= 0;
                   for( int mm=0; mm<circ.length; ++mm)
                     {
                       int nx= cx+ circ[ mm][0];
                       int ny= cy+ circ[ mm][1];
                       if( 0<=nx&&nx<mx && 0<=ny&&ny<my)
                         {
                           if( lesser && ima[ ci+ circi[ mm]]<=thres1) ++nok;
                           else if( !lesser && ima[ ci+ circi[ mm]]>=thres1) ++nok;
                         }
                       else ++nok;
                     }
                   if( (double) nok/ circ.length>= minok/ 100.0)
                     {
                       temp[ stack_ptr++]= ci;
                       buf[ labelnr][0]= cx;
                       buf[ labelnr++][1]= cy;
                     }
                 }
               found_edge[ ci]= true;
             }
         }
      }

    // add the fitting pixels inside the mask around each grown pixel
    int nfound= labelnr;
    boolean[] inRegion= new boolean[ ima.length];
    // Linear positions are rebuilt as x + y*mx from the stored pairs to fill inRegion.
    for( int rr=0; rr<nfound; ++rr) inRegion[ buf[ rr][0]+ buf[ rr][1]*mx]= true;
    for( int rr=0; rr<nfound; ++rr)
      for( int mm=0; mm<circ.length; ++mm)
        {
          int ni= buf[ rr][0]+ buf[ rr][1]*mx+ circi[ mm];
          // nx and ny come from the stored pair plus the mask offset, with no division; ni is read
          // only after nx and ny pass the bounds check.
          int nx= buf[ rr][0]+ circ[ mm][0];
          int ny= buf[ rr][1]+ circ[ mm][1];
          if( 0<=nx&&nx<mx && 0<=ny&&ny<my && !inRegion[ ni]
              && ( lesser?(ima[ ni]<=thres1):(ima[ ni]>=thres1)))
            {
              buf[ labelnr][0]= nx;
              buf[ labelnr++][1]= ny;
              inRegion[ ni]= true;
            }
        }

    int[][] buffer= new int[ labelnr][];

    System.arraycopy( buf, 0, buffer, 0, labelnr);
    return buffer;
  }


  /**
   * Constrained growth on a boolean image: the share counts true mask pixels, and the second pass
   * adds true mask pixels around each flood pixel. Arrays are sized by inMask.length, which must
   * be at least mx*my; the seed is handled as in conreggro2.
   */
  public static int[][] conreggro2uo( int mx, int my, int px, int py, int neighbours,
                                  double minok, double dd, boolean[] inMask)
  {
    int   inx[], iny[];

    if( neighbours==4)
      {
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);

    int indi[]= new int[ inx.length];

    for( int rr=0; rr<indi.length; ++rr) indi[ rr]= inx[ rr]+ iny[ rr]*mx;

    int[] temp= new int[ mx*my];
    int stack_ptr= 0;

    temp[ stack_ptr++]= px + py*mx;

    int[][] circ= createCircMask( dd);
    int[] circi= new int[ circ.length];
    for( int mm=0; mm<circ.length; ++mm) circi[ mm]= circ[ mm][0]+ circ[ mm][1]*mx;

    int[][] buf= new int[ inMask.length][2];
    boolean[] found_edge=new boolean[ inMask.length];
    int labelnr= 0;

    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[ stack_ptr];
        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci= cur_ptr+ indi[rr];
           int cx= cur_ptr% mx+ inx[rr];
           int cy= cur_ptr/ mx+ iny[rr];
           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               if( !found_edge[ ci])
                 {
                   // count set pixels inside the circular mask, pixels outside the image count as set
                   int nok= 0;
                   for( int mm=0; mm<circ.length; ++mm)
                     {
                       int nx= cx+ circ[ mm][0];
                       int ny= cy+ circ[ mm][1];
                       if( 0<=nx&&nx<mx && 0<=ny&&ny<my)
                         {
                           if( inMask[ ci+ circi[ mm]]) ++nok;
                         }
                       else ++nok;
                     }
                   if( (double) nok/ circ.length>= minok/ 100.0)
                     {
                       temp[ stack_ptr++]= ci;
                       buf[ labelnr][0]= cx;
                       buf[ labelnr++][1]= cy;
                     }
                 }
               found_edge[ ci]= true;
             }
         }
      }

    // add the set pixels inside the mask around each grown pixel
    int nfound= labelnr;
    boolean[] inRegion= new boolean[ inMask.length];
    for( int rr=0; rr<nfound; ++rr) inRegion[ buf[ rr][0]+ buf[ rr][1]*mx]= true;
    for( int rr=0; rr<nfound; ++rr)
      for( int mm=0; mm<circ.length; ++mm)
        {
          int ni= buf[ rr][0]+ buf[ rr][1]*mx+ circi[ mm];
          int nx= buf[ rr][0]+ circ[ mm][0];
          int ny= buf[ rr][1]+ circ[ mm][1];
          if( 0<=nx&&nx<mx && 0<=ny&&ny<my && !inRegion[ ni] && inMask[ ni])
            {
              buf[ labelnr][0]= nx;
              buf[ labelnr++][1]= ny;
              inRegion[ ni]= true;
            }
        }

    int buffer[][]= new int[ labelnr][];
    System.arraycopy( buf, 0, buffer, 0, labelnr);
    return buffer;
  }


  /**
   * Range form with double bounds on an int image; an int[] image with double bounds selects this
   * overload.
   */
  public static int[][] conreggro2uo( int mx, int my, int px, int py, int neighbours,
                                  double lo, double hi, double minok, double dd, int[] ima)
  {
    int   inx[], iny[];

    if( neighbours==4)
      {
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);

    int indi[]= new int[inx.length];

    for( int rr=0; rr<indi.length; ++rr) indi[rr]= inx[rr]+ iny[rr]*mx;

    int[] temp= new int[ mx*my];
    int stack_ptr= 0;

    temp[ stack_ptr++]= px + py*mx;

    int[][] circ= createCircMask( dd);
    int[] circi= new int[ circ.length];
    for( int mm=0; mm<circ.length; ++mm) circi[ mm]= circ[ mm][0]+ circ[ mm][1]*mx;

    int[][] buf= new int[ ima.length][2];
    boolean[] found_edge=new boolean[ ima.length];
    int labelnr= 0;

    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[ stack_ptr];
        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci= cur_ptr+ indi[rr];
           int cx= cur_ptr% mx+ inx[rr];
           int cy= cur_ptr/ mx+ iny[rr];
           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               if( !found_edge[ ci])
                 {
                   // count fitting pixels inside the circular mask, pixels outside the image count as fitting
                   int nok= 0;
                   for( int mm=0; mm<circ.length; ++mm)
                     {
                       int nx= cx+ circ[ mm][0];
                       int ny= cy+ circ[ mm][1];
                       if( 0<=nx&&nx<mx && 0<=ny&&ny<my)
                         {
                           if( lo<=ima[ ci+ circi[ mm]] && ima[ ci+ circi[ mm]]<=hi) ++nok;
                         }
                       else ++nok;
                     }
                   if( (double) nok/ circ.length>= minok/ 100.0)
                     {
                       temp[ stack_ptr++]= ci;
                       buf[ labelnr][0]= cx;
                       buf[ labelnr++][1]= cy;
                     }
                 }
               found_edge[ ci]= true;
             }
         }
      }

    // add the fitting pixels inside the mask around each grown pixel
    int nfound= labelnr;
    boolean[] inRegion= new boolean[ ima.length];
    for( int rr=0; rr<nfound; ++rr) inRegion[ buf[ rr][0]+ buf[ rr][1]*mx]= true;
    for( int rr=0; rr<nfound; ++rr)
      for( int mm=0; mm<circ.length; ++mm)
        {
          int ni= buf[ rr][0]+ buf[ rr][1]*mx+ circi[ mm];
          int nx= buf[ rr][0]+ circ[ mm][0];
          int ny= buf[ rr][1]+ circ[ mm][1];
          if( 0<=nx&&nx<mx && 0<=ny&&ny<my && !inRegion[ ni] && lo<=ima[ ni] && ima[ ni]<=hi)
            {
              buf[ labelnr][0]= nx;
              buf[ labelnr++][1]= ny;
              inRegion[ ni]= true;
            }
        }

    int buffer[][]= new int[ labelnr][];
    System.arraycopy( buf, 0, buffer, 0, labelnr);
    return buffer;
  }


  /**
   * Same algorithm with int bounds, so all comparisons stay in int; Java picks this overload over
   * the double one when both bounds are int expressions.
   */
  public static int[][] conreggro2uo( int mx, int my, int px, int py, int neighbours,
                                  int lo, int hi, double minok, double dd, int[] ima)
  {
    int   inx[], iny[];

    if( neighbours==4)
      {
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);

    int indi[]= new int[ inx.length];

    for( int rr=0; rr<indi.length; ++rr) indi[ rr]= inx[ rr]+ iny[ rr]*mx;

    int[] temp= new int[ mx*my];
    int stack_ptr= 0;

    temp[ stack_ptr++]= px + py*mx;

    int[][] circ= createCircMask( dd);
    int[] circi= new int[ circ.length];
    for( int mm=0; mm<circ.length; ++mm) circi[ mm]= circ[ mm][0]+ circ[ mm][1]*mx;

    int[][] buf= new int[ ima.length][2];
    boolean[] found_edge=new boolean[ ima.length];
    int labelnr= 0;

    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[ stack_ptr];
        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci= cur_ptr+ indi[ rr];
           int cx= cur_ptr% mx+ inx[ rr];
           int cy= cur_ptr/ mx+ iny[ rr];
           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               if( !found_edge[ ci])
                 {
                   // count fitting pixels inside the circular mask, pixels outside the image count as fitting
                   int nok= 0;
                   for( int mm=0; mm<circ.length; ++mm)
                     {
                       int nx= cx+ circ[ mm][0];
                       int ny= cy+ circ[ mm][1];
                       if( 0<=nx&&nx<mx && 0<=ny&&ny<my)
                         {
                           if( lo<=ima[ ci+ circi[ mm]] && ima[ ci+ circi[ mm]]<=hi) ++nok;
                         }
                       else ++nok;
                     }
                   if( (double) nok/ circ.length>= minok/ 100.0)
                     {
                       temp[ stack_ptr++]= ci;
                       buf[ labelnr][0]= cx;
                       buf[ labelnr++][1]= cy;
                     }
                 }
               found_edge[ ci]= true;
             }
         }
      }

    // add the fitting pixels inside the mask around each grown pixel
    int nfound= labelnr;
    boolean[] inRegion= new boolean[ ima.length];
    for( int rr=0; rr<nfound; ++rr) inRegion[ buf[ rr][0]+ buf[ rr][1]*mx]= true;
    for( int rr=0; rr<nfound; ++rr)
      for( int mm=0; mm<circ.length; ++mm)
        {
          int ni= buf[ rr][0]+ buf[ rr][1]*mx+ circi[ mm];
          int nx= buf[ rr][0]+ circ[ mm][0];
          int ny= buf[ rr][1]+ circ[ mm][1];
          if( 0<=nx&&nx<mx && 0<=ny&&ny<my && !inRegion[ ni] && lo<=ima[ ni] && ima[ ni]<=hi)
            {
              buf[ labelnr][0]= nx;
              buf[ labelnr++][1]= ny;
              inRegion[ ni]= true;
            }
        }

    int buffer[][]= new int[ labelnr][];
    System.arraycopy( buf, 0, buffer, 0, labelnr);
    return buffer;
  }


  /**
   * Same algorithm on a float image with float bounds; the comparisons are done in float.
   */
  public static int[][] conreggro2uo( int mx, int my, int px, int py, int neighbours,
                                  float lo, float hi, double minok, double dd, float[] ima)
  {
    int   inx[], iny[];

    if( neighbours==4)
      {
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);

    int indi[]= new int[ inx.length];

    for( int rr=0; rr<indi.length; ++rr) indi[ rr]= inx[ rr]+ iny[ rr]*mx;

    int[] temp=  new int[ mx*my];
    int stack_ptr= 0;

    temp[ stack_ptr++]= px + py*mx;

    int[][] circ= createCircMask( dd);
    int[] circi= new int[ circ.length];
    for( int mm=0; mm<circ.length; ++mm) circi[ mm]= circ[ mm][0]+ circ[ mm][1]*mx;

    int[][] buf= new int[ ima.length][2];
    boolean[] found_edge=new boolean[ ima.length];
    int labelnr= 0;

    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[ stack_ptr];
        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci=cur_ptr+indi[rr];
           int cx=cur_ptr% mx+inx[rr];
           int cy=cur_ptr/ mx+iny[rr];
           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               if( !found_edge[ ci])
                 {
                   // count fitting pixels inside the circular mask, pixels outside the image count as fitting
                   int nok= 0;
                   for( int mm=0; mm<circ.length; ++mm)
                     {
                       int nx= cx+ circ[ mm][0];
                       int ny= cy+ circ[ mm][1];
                       if( 0<=nx&&nx<mx && 0<=ny&&ny<my)
                         {
                           if( lo<=ima[ ci+ circi[ mm]] && ima[ ci+ circi[ mm]]<=hi) ++nok;
                         }
                       else ++nok;
                     }
                   if( (double) nok/ circ.length>= minok/ 100.0)
                     {
                       temp[ stack_ptr++]= ci;
                       buf[ labelnr][0]= cx;
                       buf[ labelnr++][1]= cy;
                     }
                 }
               found_edge[ci]= true;
             }
         }
      }

    // add the fitting pixels inside the mask around each grown pixel
    int nfound= labelnr;
    boolean[] inRegion= new boolean[ ima.length];
    for( int rr=0; rr<nfound; ++rr) inRegion[ buf[ rr][0]+ buf[ rr][1]*mx]= true;
    for( int rr=0; rr<nfound; ++rr)
      for( int mm=0; mm<circ.length; ++mm)
        {
          int ni= buf[ rr][0]+ buf[ rr][1]*mx+ circi[ mm];
          int nx= buf[ rr][0]+ circ[ mm][0];
          int ny= buf[ rr][1]+ circ[ mm][1];
          if( 0<=nx&&nx<mx && 0<=ny&&ny<my && !inRegion[ ni] && lo<=ima[ ni] && ima[ ni]<=hi)
            {
              buf[ labelnr][0]= nx;
              buf[ labelnr++][1]= ny;
              inRegion[ ni]= true;
            }
        }

    int buffer[][]= new int[ labelnr][];
    System.arraycopy( buf, 0, buffer, 0, labelnr);
    return buffer;
  }


  /**
   * Same algorithm on a double image with double bounds.
   */
  public static int[][] conreggro2uo( int mx, int my, int px, int py, int neighbours,
                                  double lo, double hi, double minok, double dd, double[] ima)
  {
    int   inx[], iny[];

    if( neighbours==4)
      {
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);

    int indi[]= new int[inx.length];

    for( int rr=0; rr<indi.length; ++rr) indi[rr]= inx[rr]+ iny[rr]*mx;

    int[] temp= new int[ mx*my];
    int stack_ptr= 0;

    temp[ stack_ptr++]= px + py*mx;

    int[][] circ= createCircMask( dd);
    int[] circi= new int[ circ.length];
    for( int mm=0; mm<circ.length; ++mm) circi[ mm]= circ[ mm][0]+ circ[ mm][1]*mx;

    int[][] buf= new int[ ima.length][2];
    boolean[] found_edge=new boolean[ ima.length];
    int labelnr= 0;

    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[ stack_ptr];
        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci=cur_ptr+indi[rr];
           int cx=cur_ptr% mx+inx[rr];
           int cy=cur_ptr/ mx+iny[rr];
           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               if( !found_edge[ ci])
                 {
                   // count fitting pixels inside the circular mask, pixels outside the image count as fitting
                   int nok= 0;
                   for( int mm=0; mm<circ.length; ++mm)
                     {
                       int nx= cx+ circ[ mm][0];
                       int ny= cy+ circ[ mm][1];
                       if( 0<=nx&&nx<mx && 0<=ny&&ny<my)
                         {
                           if( lo<=ima[ ci+ circi[ mm]] && ima[ ci+ circi[ mm]]<=hi) ++nok;
                         }
                       else ++nok;
                     }
                   if( (double) nok/ circ.length>= minok/ 100.0)
                     {
                       temp[ stack_ptr++]= ci;
                       buf[ labelnr][0]= cx;
                       buf[ labelnr++][1]= cy;
                     }
                 }
               found_edge[ci]= true;
             }
         }
      }

    // add the fitting pixels inside the mask around each grown pixel
    int nfound= labelnr;
    boolean[] inRegion= new boolean[ ima.length];
    for( int rr=0; rr<nfound; ++rr) inRegion[ buf[ rr][0]+ buf[ rr][1]*mx]= true;
    for( int rr=0; rr<nfound; ++rr)
      for( int mm=0; mm<circ.length; ++mm)
        {
          int ni= buf[ rr][0]+ buf[ rr][1]*mx+ circi[ mm];
          int nx= buf[ rr][0]+ circ[ mm][0];
          int ny= buf[ rr][1]+ circ[ mm][1];
          if( 0<=nx&&nx<mx && 0<=ny&&ny<my && !inRegion[ ni] && lo<=ima[ ni] && ima[ ni]<=hi)
            {
              buf[ labelnr][0]= nx;
              buf[ labelnr++][1]= ny;
              inRegion[ ni]= true;
            }
        }

    int buffer[][]= new int[ labelnr][];
    System.arraycopy( buf, 0, buffer, 0, labelnr);
    return buffer;
  }


  /**
   * Relative growth with no threshold: a candidate passes when enough of its mask holds values >=
   * its own (lesser) or <= its own (!lesser). There is no second pass, so the result holds only
   * the flood pixels as {x, y} pairs, with the seed handled as in conreggro2.
   */
  public static int[][] conreggro2uo( int mx, int my, int px, int py, int neighbours,
                                  boolean lesser, double minok, double dd, int[] ima)
  {
    int   inx[], iny[];

    if( neighbours==4)
      {
        inx= new int[]{  1,  0, -1,  0};
        iny= new int[]{  0,  1,  0, -1};
      }
    else if( neighbours==8)
      {
        int j_x=  0;
        int j_y=  0;
        inx= new int[]{  j_x+1, j_x+1, j_x  , j_x-1, j_x-1, j_x-1,  j_x ,  j_x+1};
        iny= new int[]{  j_y  , j_y+1, j_y+1, j_y+1, j_y  , j_y-1,  j_y-1, j_y-1};
      }
    else throw new IllegalArgumentException( "Wrong value for 'neighbours' = "+ neighbours);

    int indi[]= new int[ inx.length];

    for( int rr=0; rr<indi.length; ++rr) indi[ rr]= inx[ rr]+ iny[ rr]*mx;

    int[] temp= new int[ mx*my];
    int stack_ptr= 0;

    temp[ stack_ptr++]= px + py*mx;

    int[][] circ= createCircMask( dd);
    int[] circi= new int[ circ.length];
    for( int mm=0; mm<circ.length; ++mm) circi[ mm]= circ[ mm][0]+ circ[ mm][1]*mx;

    int[][] buf= new int[ ima.length][2];
    boolean[] found_edge=new boolean[ ima.length];
    int  labelnr= 0;

    while( stack_ptr>0)
      {
        --stack_ptr;
        int cur_ptr= temp[ stack_ptr];
        for( int rr=0; rr<indi.length; ++rr)
         {
           int ci= cur_ptr+ indi[rr];
           int cx= cur_ptr% mx+ inx[rr];
           int cy= cur_ptr/ mx+ iny[rr];
           if( 0<=cx&&cx<mx && 0<=cy&&cy<my)
             {
               if( !found_edge[ ci])
                 {
                   // count mask pixels not darker (lesser) or not brighter (!lesser) than the candidate,
                   // pixels outside the image count as fitting
                   int nok= 0;
                   for( int mm=0; mm<circ.length; ++mm)
                     {
                       int nx= cx+ circ[ mm][0];
                       int ny= cy+ circ[ mm][1];
                       if( 0<=nx&&nx<mx && 0<=ny&&ny<my)
                         {
                           // The centre offset (0, 0) is always in the mask for dd >= 0 and equals
                           // itself, so it always counts: with dd = 2 (5 pixels), any minok <= 20
                           // accepts every in-image candidate, since 1/5 = 0.2.
                           if( lesser?(ima[ ci+ circi[ mm]]>=ima[ ci]):(ima[ ci+ circi[ mm]]<=ima[ ci])) ++nok;
                         }
                       else ++nok;
                     }
                   if( (double) nok/ circ.length>= minok/ 100.0)
                     {
                       temp[ stack_ptr++]= ci;
                       buf[ labelnr][0]= cx;
                       buf[ labelnr++][1] = cy;
                     }
                 }
               found_edge[ ci]=true;
             }
         }
      }
    int buffer[][]= new int[ labelnr][];
    System.arraycopy( buf, 0, buffer, 0, labelnr);
    return buffer;
  }

}
