/*
 * Finds the float pixels of a low image that are connected, through link bitmasks, to nonzero
 * pixels of a high image. It copies their low values into out and leaves 0 everywhere else. The
 * two images arrive directly or come from xDoubleThresholdF applied to one image with two
 * thresholds, and each constructor ends by calling conn. conn builds per-pixel neighbour links
 * over nonzero low pixels and then walks them from each high pixel not yet reached. Border rows
 * and columns are never scanned for runs or seeds.
 */
package xjava.canny;

import xjava.array.xArr2Df;
import xjava.region.xnRegGrow2D;

public class xConnectRegion2Df{

  public static void main(String[] args){

  }

  static public float[] connectRegion2D(int mx, int my, double high, double low, float dat[]){
    // Single-call form: thresholds dat with high and low, then returns getConn.
    return new xConnectRegion2Df(dat,mx,my,high,low).getConn();
  }

  private int width;
  private int height;
  private float inLow[];
  private float inHigh[];
  private float out[];

  /**
   * @param     dat, dat with all pixels higher than the dat threshold insertet
   * @param     datLow, dat with all pixels higher than the seed dat threshold insertet
   *
   */
  public xConnectRegion2Df(float dat[], float datLow[], int mx, int my){
    // Only arrays shorter than mx*my are rejected; any longer array is accepted, and only its
    // first mx*my pixels are scanned.
    if(dat.length<mx*my || datLow.length<mx*my) throw new IllegalArgumentException("corrupt high or low image");
    else{
      width=mx;
      height=my;
      inHigh=dat;
      inLow=datLow;
      if(inHigh!=null && inLow!=null) conn();
    }


  }

  public xConnectRegion2Df(float dat[], int mx, int my, double high, double low){
    if(dat.length<mx*my) throw new IllegalArgumentException("corrupt high or low image");
		else{
      width=mx;
      height=my;

      xDoubleThresholdF tdat=new xDoubleThresholdF(dat,high, low);

      inLow=tdat.getLow();
      inHigh=tdat.getHigh();

			if(inHigh!=null && inLow!=null) conn();

    }
  }

  public xConnectRegion2Df(float dat[], int mx, int my, double high, double low, int minReg ){

    if(dat.length<mx*my) throw new IllegalArgumentException("corrupt high or low image");
    else{
      width=mx;
      height=my;

      xDoubleThresholdF tdat=new xDoubleThresholdF(dat,high, low);

      inLow=tdat.getLow();
      inHigh=tdat.getHigh();

      // Drops small strong regions before linking. Each uncovered nonzero high pixel seeds
      // xnRegGrow2D.reggro2D on inHigh, and all returned indices are marked so that region is not
      // grown again. Regions with fewer than minReg pixels are set to 0 in inHigh and can no
      // longer seed a walk; a minReg of 0 or less disables the filter.
      if(minReg>0){
        //filter to small regions
        boolean bmask[]=new boolean[width*height];
        int ni=0;
        int seed=0;
        int reg[]=null;
        for(int y=0;y<height;y++){
          for(int x=0;x<width;x++){
            if(!bmask[ni] && inHigh[ni]>0){
              seed=ni;

              reg=xnRegGrow2D.reggro2D(width,height,seed,8,(float)high,Float.MAX_VALUE,inHigh);

              for(int n=0;n<reg.length;n++) bmask[reg[n]]=true;
							if(reg.length<minReg){
                //delete to small reg
                for(int n=0;n<reg.length;n++){
                  inHigh[reg[n]]=0;
                }
              }
            }
            ni++;
          }
        }

      }

			if(inHigh!=null && inLow!=null) conn();

    }
  }

  public xConnectRegion2Df(xArr2Df dat, xArr2Df datLow){
    if(dat.mx!=datLow.mx || dat.my!=datLow.my) throw new IllegalArgumentException("high and low images don't have the same size");
    else{
      width=dat.mx;
      height=dat.my;
      inHigh=dat.dat;
      inLow=datLow.dat;
			if(inHigh!=null && inLow!=null) conn();
    }
  }

  public xConnectRegion2Df(xArr2Df dat, double high, double low){

    // Unlike the array constructors, this one makes no size check; the dimensions come from dat.
    width=dat.mx;
    height=dat.my;

    xDoubleThresholdF tdat=new xDoubleThresholdF(dat,high, low);

    inLow=tdat.getLow();
    inHigh=tdat.getHigh();

    if(inHigh!=null && inLow!=null) conn();
  }

  public float[] getConn(){
    return out;
  }

  public xArr2Df getConnArr(){
    return new xArr2Df(width, height, out);
  }

  public void conn(){
		// Propagation follows only recorded links, so linking has to finish first. Every call
		// replaces out with a new array.
		out=new float[inHigh.length];
		char nbcI[]=new char[width*height];
    linkCompI(inLow,width,height, nbcI);
    propagMarksI(inHigh,inLow, nbcI,width,height,out);
	}

  /**
   * Direction bits 0 to 7 follow delta in propagMarksI, from east counter-clockwise with y
   * downward, so opposite directions sit four bits apart.
   */
  private static int nbc(int order){return 1<<order;}

  private static int EAST=0, WEST=4;

	private static void linkCompI(final float[] bg, int w, int h,  char[] nbc){ //Connected component determination
    for(int y=1; y<h-1; ++y) {
      // On odd rows (dx = +1) a run's right end probes the row above and its left end the row
      // below; on even rows it is the other way round.
      int dx= 2*(y%2) - 1;
      for (int x=1; x<w-1; ++x)
        if (bg[x        +w*y]!=0) {
          linkEndOfSpan(bg,nbc, x+w*y,w, dx, -1);
            if (x+1<w-1 && bg[x+1      +w*y]!=0) {
              // x moves inside this loop and stops on the run's last pixel. The outer ++x then
              // skips past the run, and a single-pixel run receives both end calls at one
              // position.
              for (x++; x+1<w-1 && bg[x+1     +w*y]!=0; ++x)
                nbc[x     +w*y] |= nbc(EAST) | nbc(WEST);
            }
          linkEndOfSpan(bg,nbc, x+w*y,w, dx, +1);
        }
    }
  }


  /* **************************************************************** */
	/* ************************ tag chains  *************************** */
	/* **************************************************************** */

  private static void linkEndOfSpan(final float[] bim, char[] nbc, int pos, int w, int dx, int d){
    // d = -1 marks a left end and d = +1 a right end. First the end is linked back into its run:
    // bit 0 for the left end, bit 4 for the right end. Then three pixels of one neighbouring row
    // are probed for k = +1, 0, -1, and only the first nonzero one is linked, both ways. Example:
    // at a right end on row 1, a hit at pos-w (k = 0) sets bit 2 at pos and bit 6 at pos-w.
    if (bim[pos-d]!=0) nbc[pos]|=nbc(2+2*d);
    for (int k=+1; k>=-1; --k)
      if (bim[pos+(k-w*dx)*d]!=0) {
        nbc[pos]                  |=nbc(WEST-dx*(k+2*d));
        nbc[pos+(k-w*dx)*d]|=nbc(WEST-dx*(k-2*d));
        return;
      }
  }
	private static void followLinks(final float[] bim, char[] nbc, float[] bmk, int pos, int d, int[] delta){
		// A visited pixel holds its copied bim value, so a nonzero bmk stops the walk.
		for (;bmk[pos]==0; pos+=delta[d]) {
			bmk[pos]=bim[pos];
			// Removes the link back in the arrival direction, found four bits away; the seed call
			// passes d = 0, which removes nothing.
			d= nbc[pos] & (~ (d<<4|d>>4));
			if (d==0) return;
			// A single remaining link just continues the walk.
			if ((d &(d-1))==0)	continue;
			// branch into all but the highest direction, then follow that one here
			for (int msk; (d &(d-1))!=0; d&=~msk) {
				// Lowest set bit of d; for example, 0b01000010 gives 0b00000010.
				msk	= d&~(d-1);
				followLinks(bim,nbc, bmk,pos+delta[msk],msk, delta);
			}
		}
	}

  private static void propagMarksI(final float[] bim, final float[] bg, char[] nbc, int w, int h,  float[] bmk){

		int delta[]=new int[256];
		// delta is indexed by single direction bits only.
		delta[1]= +1;  delta[2]=+1-w;  delta[4]=-w;         delta[8]=-1-w;
		delta[16]=-1;  delta[32]=-1+w; delta[64]=+w;        delta[128]=+1+w;

		// Seeds come from bim (the high image), but the walk marks values from bg (the low image).
		for (int y=1; y<h-1; ++y) for (int x=1; x<w-1; ++x) if (bim[x   +w*y]!=0 && bmk[x   +w*y]==0) followLinks(bg,nbc, bmk,x   +w*y,0, delta);

	}

}
