/*
 * Finds the outlines of the set regions in a row-major boolean pixel grid and gives each outline a
 * true or false flag. The scanning artzy2D picks start pixels and hands each one to the tracing
 * overload, which uses a shared state buffer. It collects the returned loops of (x, y,
 * orientation) states, and marks pixels visited in orientation 3 so they cannot start another
 * trace. posneg sums a table value over each cyclic pair of consecutive states and reports whether
 * the sum is non-negative. main runs this on an 8 by 8 test image and prints every loop.
 */
package xjava.artzy;

import java.util.Vector;

public class xArtzy2D {

  public final static int[][] neighPixel={{0,1},{1,0},{0,-1},{-1,0}};  
  
  /**
   * Fills one of three hard-coded 8 by 8 images, chosen by testCase, and traces all its outlines;
   * braw[i] is the flag of path[i].
   */
  static public void main(String []args){

    int width=8;
    int height=8;

    boolean pixels[]=new boolean[width*height];
    
    int testCase=3;
    int sx=0,sy=0,sd=0;
    switch(testCase){
    case 1:
      pixels[1+1*width]=true;  
      pixels[2+1*width]=true;  
      pixels[3+1*width]=true;  
      pixels[2+2*width]=true;  
      sx=2;
      sy=1;
      sd=2;
      break;
    case 2:
      pixels[0+0*width]=true;  
      pixels[1+0*width]=true;  
      pixels[2+0*width]=true;  
      pixels[1+1*width]=true;  
      sx=1;
      sy=0;
      sd=2;
      break;
    case 3:
      pixels[0+2*width]=true;
      pixels[0+3*width]=true;

      pixels[1+4*width]=true;

      pixels[2+5*width]=true;

      pixels[3+6*width]=true;

      pixels[4+7*width]=true;
      pixels[5+7*width]=true;
      pixels[6+7*width]=true;
      pixels[7+7*width]=true;

      pixels[7+6*width]=true;
      pixels[7+5*width]=true;
      pixels[7+4*width]=true;
      pixels[7+3*width]=true;

      pixels[6+2*width]=true;
      pixels[5+2*width]=true;
      pixels[4+2*width]=true;
      pixels[3+2*width]=true;

      pixels[2+1*width]=true;
      pixels[1+1*width]=true;

      pixels[7+0*width]=true;

      pixels[0+7*width]=true;

      pixels[5+6*width]=true;
      pixels[5+5*width]=true;
      pixels[6+5*width]=true;
      sx=0;
      sy=2;
      sd=3;
      break;
    default:
    }

    int path[][][]=artzy2D(width,height,pixels);
    boolean braw[]=posneg(path);

    for(int i=0;i<path.length;i++){
        System.out.println("rand "+i+", "+braw[i]+":");   
        for(int t=0;t<path[i].length;t++) System.out.println(""+path[i][t][0]+", "+path[i][t][1]+", "+path[i][t][2]);
        System.out.println();   
    }

  }
  
  /**
   * Returns one closed state loop per start pixel found, so an image with no set pixel gives an
   * empty array. A start pixel is set, not yet marked, and either sits in column 0 or has an unset
   * left neighbour; every trace begins in orientation 3.
   */
  public static int [][][]artzy2D(int width, int height, boolean pixels[]){
  int _width=width,_height=height;
  // Shared buffer, reused by every trace. It holds one slot per pixel and orientation, plus the
  // closing state.
  int art[][]=new int[4*_width*_height+1][];
  boolean bchecked[]=new boolean[pixels.length];
    
  boolean bready=false;
  int b,x,y,dir=3;
  Vector vec=new Vector();


  // Each pass finds at most one new start, traces it and rescans from pixel 0. The loop ends once
  // a pass reaches the end without finding a start; b is incremented past a found start, so a
  // start on the very last pixel also ends it.
  while(!bready){
    // rescan from the start; traced edges are marked in bchecked
    b=0;
    x=-1;
    y=-1;
    while(x<0 && b<_width*_height){
      // search a point on this edge
      if(!(b%_width!=0 && pixels[b-1]) && pixels[b] && !bchecked[b]){
        x=b%_width;
        int ptsArt[][]=artzy2D(_width,_height,pixels,x,b/_width,dir,art);
        vec.add(ptsArt);
        for(int i=0;i<ptsArt.length;i++){
          // The first state of every trace is the start pixel in orientation 3, so the start is
          // always marked here and cannot be picked again, which lets the outer loop terminate.
          if(ptsArt[i][2]==3) bchecked[ptsArt[i][0]+ptsArt[i][1]*_width]=true;
        }
      }
      b++;
    }
    if(b==_width*_height) bready=true;
  }

  int pts[][][]=new int[vec.size()][][];
  for(int i=0;i<vec.size();i++) pts[i]=(int[][])vec.get(i);
    
  return pts; 
    
}

/**
 * Follows one outline from (curX, curY, orient) through the caller's buffer art, which needs
 * 4*width*height+1 rows. It returns copies of the states before the one that repeats the start.
 * The start pixel must be set: then the first candidate, the same pixel in a new orientation,
 * always matches, so art[i+1] is always written. Example: for an isolated pixel at (2,2) from
 * orientation 3, only that candidate matches, giving (2,2,2), (2,2,1), (2,2,0) and then (2,2,3).
 * That equals the start, so i is 4 and four states are returned.
 */
public static int[][] artzy2D(int width, int height, boolean pixels[], int curX, int curY, int orient, int[][] art){
    
    int x=curX,y=curY,dir=orient;
    int newdir=0;
    int i=0;
    // per orientation: x offset, y offset, new orientation; the last matching candidate wins
    int dirchanges[][][]={
      {{0,0,3},{-1,0,0},{-1,1,1},{0,1,2}},
      {{0,0,0},{0,1,1},{1,1,2},{1,0,3}},
      {{0,0,1},{1,0,2},{1,-1,3},{0,-1,0}},
      {{0,0,2},{0,-1,3},{-1,-1,0},{-1,0,1}}
    };
    
    art[0]=new int[]{x,y,dir};

    
    // i<=0 forces the first step, since art[0] trivially equals itself.
    for(;i<=0 || art[i][0]!=art[0][0] || art[i][1]!=art[0][1] || art[i][2]!=art[0][2];i++){
      for(int n=0;n<4;n++){
        x=art[i][0]+dirchanges[art[i][2]][n][0];
        y=art[i][1]+dirchanges[art[i][2]][n][1];
        if((0<=x && x<width && 0<=y && y<height)) if(pixels[x+y*width]){ 
          newdir=dirchanges[art[i][2]][n][2];
          art[i+1]=new int[]{x,y,newdir};
        }
      }
    }

      int[][] ar=new int[i][];
      // Copies the rows, so later traces that write into the shared buffer cannot alter a returned
      // loop.
      for(int n=0;n<i;n++) ar[n]=art[n].clone();
  return ar;
    
}

  /**
   * Same trace as the overload above, but it allocates its own buffer and returns the buffer's row
   * arrays without copying them.
   */
  public static int[][] artzy2D(int width, int height, boolean pixels[], int curX, int curY, int orient){
    
      int x=curX,y=curY,dir=orient;
      int newdir=0;
      int i=0;
      // per orientation: x offset, y offset, new orientation; the last matching candidate wins
      int dirchanges[][][]={
      {{0,0,3},{-1,0,0},{-1,1,1},{0,1,2}},
      {{0,0,0},{0,1,1},{1,1,2},{1,0,3}},
      {{0,0,1},{1,0,2},{1,-1,3},{0,-1,0}},
      {{0,0,2},{0,-1,3},{-1,-1,0},{-1,0,1}}
      };
      int art[][]=new int[4*width*height+1][];
    
      art[0]=new int[]{x,y,dir};

    
      for(;i<=0 || art[i][0]!=art[0][0] || art[i][1]!=art[0][1] || art[i][2]!=art[0][2];i++){
        for(int n=0;n<4;n++){
            x=art[i][0]+dirchanges[art[i][2]][n][0];
            y=art[i][1]+dirchanges[art[i][2]][n][1];
            if((0<=x && x<width && 0<=y && y<height)) if(pixels[x+y*width]){ 
                newdir=dirchanges[art[i][2]][n][2];
            art[i+1]=new int[]{x,y,newdir};
            }
          }
      }

      int[][] ar=new int[i][];
      for(int n=0;n<i;n++) ar[n]=art[n];
    return ar;
    
  }

  /**
   * Prints one state per line as "(x, y), orientation".
   */
  private static void printArtzy(int[][] art){
    for(int n=0;n<art.length;n++) System.out.println("("+art[n][0]+", "+art[n][1]+"), "+art[n][2]);
  }

  //analyse edge and return value depending on the direction of the change
  public static boolean posneg(int[][] pts){
    // States are paired cyclically, the last with the first. Each pair's step (ix, iy), which lies
    // in -1..1 for loops from the tracer, and the two orientations index the table.
    double sum=0;
    int table[][][][]={
        {
          {{-8,-8,-8,-8},{-8,-8,-8,-8},{-8,-1,-8,-8},{-1,-8,-8,-8}},
          {{-8,-8,-8,-8},{-8,0,-8,-8},{-8,-8,-8,-8},{-8,-8,-8,0}},
          {{-8,-8,-8,-8},{-1,-8,-8,-8},{-8,-8,-8,-1},{-8,-8,-8,-8}}
        },
        {
          {{0,-8,-8,-8},{-8,-8,-8,-8},{-8,-8,0,-8},{-8,-8,-8,-8}},
          {{-8,1,-8,1},{1,-8,1,-8},{-8,1,-8,1},{1,-8,1,-8}},
          {{0,-8,-8,-8},{-8,-8,-8,-8},{-8,-8,0,-8},{-8,-8,-8,-8}}
        },
        {
          {{-8,-1,-8,-8},{-8,-8,-8,-8},{-8,-8,-8,-8},{-8,-8,-1,-8}},
          {{-8,-8,-8,-8},{-8,0,-8,-8},{-8,-8,-8,-8},{-8,-8,-8,0}},
          {{-8,-8,-8,-1},{-8,-8,-1,-8},{-8,-8,-8,-8},{-8,-8,-8,-8}}
        }
    };
    for(int i=0;i<pts.length;i++){
        int i2=(i+1)%pts.length;
        int ix=pts[i2][0]-pts[i][0];
        int iy=pts[i2][1]-pts[i][1];
        // -8 marks a pair the table does not score; the pair is reported on standard output and
        // left out of the sum instead of throwing.
        if(table[iy+1][ix+1][pts[i][2]][pts[i2][2]]==-8){
            System.out.println("Error in xArtzy2D.posneg: p0:"+pts[i][0]+", "+pts[i][1]+", pp:"+pts[i2][0]+", "+pts[i2][1]+", ix="+ix+", iy="+iy+", o0="+pts[i][2]+", op="+pts[i2][2]);
        }
        else sum+=(double)table[iy+1][ix+1][pts[i][2]][pts[i2][2]];
    }
    // A sum of exactly zero counts as true. Example: the isolated-pixel loop (2,2,3), (2,2,2),
    // (2,2,1), (2,2,0) has zero steps, and table[1][1] gives 1 for each pair 3→2, 2→1, 1→0 and
    // 0→3, so the sum is 4 and the result is true.
    if(sum>=0) return true;
    else return false;
  }

  /**
   * Applies the single-loop posneg to each loop, keeping the order of pts.
   */
  public static boolean[] posneg(int[][][] pts){
      boolean[] braw=new boolean[pts.length];
      for(int i=0;i<pts.length;i++) braw[i]=posneg(pts[i]);
      return braw;
  }
  
}
