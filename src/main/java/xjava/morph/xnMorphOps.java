package xjava.morph;

import java.util.Arrays;

import xjava.environment.xEnv;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xPrintMask;
import xjava.utilities.xTimer;

/**
* This class includes morphological operations (area opening, removal of
* small holes, erosion and dilation) of 2D and 3D masks.
*/
public class xnMorphOps {
  public boolean is2D=false, doOldAlg=false;
  public int mx, my, mz;
  public double dx, dy, dz;
  public boolean[][] msk;
  public int[][] strel;

  /**
  * Main: command line tool with a debug mode for testing.
  *
  * @param args     Command line arguments
  */
  public static void main(String[] args) throws Throwable {
    int                   i, j;
    String                str, param, dir;
    boolean               debug=false;

    param=xInputArgs.getParam(args, "-d");
    if(param!=null) debug=true;

    // Without arguments the usage text is requested.
    if(args.length==0) args=new String[] {"-u"};

    String[] msklist={"xMsk00.txt", "xMsk01.txt", "xMsk02.txt", "xMsk03.txt",
                      "xMsk04.txt", "xMsk05.txt", "xMsk06.txt", "xMsk07.txt",
                      "xMsk08.txt",
                      "xMskAA.txt", "xMskCa.txt", "xMskCb.txt",
                      "xMskWa.txt", "xMskWb.txt",
                      "xMskSa.txt", "xMskSb.txt",
                      "xMskLa.txt", "xMskLb.txt",
                      "xMskKa.txt", "xMskFa.txt", "xMskRa.txt",
                      "xMskVa.txt", "xMskVb.txt",
                      "xMskS1.txt", "xMskS2.txt", "xMskS3.txt"};

    if(debug==true) {
      String home=xEnv.getEnv("HOME");
      dir=home+"xjava/morph/Develop/";

      str=dir+msklist[0];
      param=xInputArgs.getParam(args, "-w");
      if(param!=null) {
        i=Integer.parseInt(param);
        // An index beyond the list ends the program without output.
        if(i<msklist.length) str=dir+msklist[i];
        else System.exit(0);
      }
      Object[]   obj=xTextFileReader.nreadMask(str);
      int        mx=(Integer)obj[0], my=(Integer)obj[1], mz=(Integer)obj[2];
      double     dx=1, dy=1, dz=1;
      boolean[][]msklcl=(boolean[][])obj[3], msklclCl=new boolean[msklcl.length][];
      xnMorphOps ms;
      int[][]    offsets;
      boolean[][]msk1=new boolean[msklcl.length][];

      for(i=0; i<msklcl.length; i++) msklclCl[i]=msklcl[i].clone();
      ms=new xnMorphOps(mx, my, mz, dx, dy, dz, msklcl);
      ms.doOldAlg=false;
      // Radius 1.5 with unit voxels gives the 19-voxel ball.
      ms.strelBa(1.5);
      offsets=ms.dilate();
for(j=0; j<msk1.length; j++) msk1[j]=new boolean[msklcl[0].length];
// msk1 marks the voxels added by the dilation; entries are {pixel index, slice index}.
for(j=0; j<offsets.length; j++) msk1[offsets[j][1]][offsets[j][0]]=true;
      xPrintMask.printMsk(mx, my, mz, msklclCl, ms.msk);

      return;
    }
/////End of debug
//variable initialisation
    String fname    =null;
    String destDir  =null;
    String preamble ="x";
    int[]  thres    ={0, 127};
    int hiThres     =127;
    int lothres     =0;
    int minObj     =0;
    int minHol     =0;
    int conn       =6;
    boolean verbose=false;
    boolean doOldAlg=false;
    long    t       =-System.currentTimeMillis();
///get arguments
    Object[]   pArgs=xArgs.getArgs(args, "xjava.morph.xnMorphOps",
      "Calculates morphological operations.",
      new xArgs()
        .put("-d",                           'b',  "Debug mode?"                                )
        .put("-w  <volumeNo>",               'i',  "Choose volume number in debug mode"         )
        .put("-f  < file>",                  's',  "Image file or image directory containing pore images for 3D evaluation" )
        .put("-o  < file>",                  's',  "Directory for output"                       )
        .put("-p  <preamble>",               's',  "Preamble for new image(s)."+"(Default: "+preamble+")")
        .put("-t  <lthres hthres>",          'i',  "Lower and upper threshold for pores",       0 )
        .put("-ao  <minObj>",                'i',  "Remove connected objects that have fewer than 'minObj' pixels")
        .put("-ah  <minHol>",                'i',  "Remove connected holes that have fewer than 'minHol' pixels")
        .put("-an  <neighbrs>",              'i',  "Connectivity (6, 18, 26).  Default: "+conn)
        .put("-q",                           'b',  "Run old algorithm for labeling (does not allow to determine the neighbourhood level)?  (Default: '"+doOldAlg+"')")
        .put("-v",                           'b',  "Verbose?.  (Default: '"+verbose+"')")
        );

    // pArgs entries 0 and 1 belong to -d and -w, so the remaining options are read in declaration
    // order from index 2.
    int count=2;
    if(pArgs[count++]!=null) {
      fname=((String)pArgs[count-1]).replace('\\', '/');
    }
    if(pArgs[count++]!=null) {
      destDir=((String)pArgs[count-1]).replace('\\', '/');
    }
    // Without -o the output goes into the input location.
    if(destDir==null) destDir=fname;

    if(pArgs[count++]!=null) {
      preamble=(String)pArgs[count-1];
    }
    if(pArgs[count++]!=null) {
      thres=(int[])pArgs[count-1];
      // With a single value it becomes the upper threshold and the lower one stays 0.
      if(thres.length>1) {
        lothres=thres[0];
        hiThres=thres[1];
      }
      else hiThres=thres[0];
    }
    if(pArgs[count++]!=null) {
      minObj=(Integer)pArgs[count-1];
    }
    if(pArgs[count++]!=null) {
      minHol=(Integer)pArgs[count-1];
    }
    if(pArgs[count++]!=null) {
      conn=(Integer)pArgs[count-1];
    }
    if(pArgs[count++]!=null) {
      // Flags invert their default, so giving them turns the option on.
      doOldAlg=!doOldAlg;
    }
    if(pArgs[count++]!=null) {
      verbose=!verbose;
    }
    String progName="java xjava.morph.xnMorphOps";
    for(int ii=0; ii<args.length; ii++) progName+=" "+args[ii];

    if(verbose) System.out.println("Call: "+progName);

/////////////////
    double dx=1, dy=1, dz=1;
    Object[]obj=xImageVolIO.nreadVol(fname, 'i', false);
    int mx=(Integer)obj[0],   my=(Integer)obj[1], mz=(Integer)obj[2];
    int[][] volume=(int[][])obj[3];

    // Only the longer result of the reader carries voxel sizes; otherwise they stay 1.
    if(obj.length>=10) {
      dx=(Double)obj[4];
      dy=(Double)obj[5];
      dz=(Double)obj[6];
    }

    if(verbose) System.out.println("mxyz: ("+mx+", "+my+", "+mz+")");

    boolean[][] msk=new boolean[mz][mx*my];
    for(int k=0; k<mz; k++) {
      for(int l=0, q=0; l<my; l++) {
        for(i=0; i<mx; i++, q++) {
          // Voxels within the closed range [lothres, hiThres] form the mask.
          if(lothres<=volume[k][q] && volume[k][q]<=hiThres) msk[k][q]=true;
        }
      }
    }

    if(thres!=null && (minObj>0 || minHol>0)) {
      int neighborhood=8;
      // The 2D passes on the end slices use 8-neighbourhood only when conn is 26 or more,
      // otherwise 4.
      if(conn<26) neighborhood=4;

      // The 2D sizes are the face areas of cubes of the given volumes, size^(2/3).
      int minObjSize=(int)Math.round(Math.pow(minObj, 2./3.));
      int minHolSize=(int)Math.round(Math.pow(minHol, 2./3.));

//first and last slice are filtered in 2D before the 3D filtering
      if(minObj>0) {
        if(verbose) System.out.println("remove small objects");
        // The 2D constructor sees only msk[0], so this pass works on the first slice.
        xnMorphOps ms=new xnMorphOps(mx, my, msk);
        ms.doOldAlg=doOldAlg;
        boolean[][] mskCurr=ms.bwareaopen(minObjSize, neighborhood);
        for(int q=0; q<(mx*my); q++) {
//first slice
          msk[0][q]=mskCurr[0][q];
        }
        // The last slice is copied into a one-slice mask so that the 2D pass handles it.
        boolean[][] mskSlice=new boolean[1][mx*my];
        for(int q=0; q<(mx*my); q++) {
//last slice
          if(msk[(mz-1)][q]) mskSlice[0][q]=true;
        }
        ms=new xnMorphOps(mx, my, mskSlice);
        ms.doOldAlg=doOldAlg;
        mskSlice=ms.bwareaopen(minObjSize, neighborhood);
        for(int q=0; q<(mx*my); q++) {
          msk[mz-1][q]=mskSlice[0][q];
        }
        ms=new xnMorphOps(mx, my, mz, msk);
        ms.doOldAlg=doOldAlg;
        // The 3D pass runs on the full volume after the end slices, with the requested
        // connectivity and the unscaled sizes.
        msk=ms.bwareaopen(minObj, conn);
      }
      if(minHol>0) {
        if(verbose) System.out.println("remove small holes");
        xnMorphOps ms=new xnMorphOps(mx, my, msk);
        ms.doOldAlg=doOldAlg;
        boolean[][] mskCurr=ms.bwinvareaopen(minHolSize, neighborhood);
        for(int q=0; q<(mx*my); q++) {
//first slice
          if(mskCurr[0][q]) msk[0][q]=true;
        }
        boolean[][] mskSlice=new boolean[1][mx*my];
        for(int q=0; q<(mx*my); q++) {
//last slice
          if(msk[(mz-1)][q]) mskSlice[0][q]=true;
        }
        ms=new xnMorphOps(mx, my, mskSlice);
        ms.doOldAlg=doOldAlg;
        mskSlice=ms.bwinvareaopen(minHolSize, neighborhood);
        for(int q=0; q<(mx*my); q++) {
          if(mskSlice[0][q]) msk[mz-1][q]=true;
        }
        ms=new xnMorphOps(mx, my, mz, msk);
        ms.doOldAlg=doOldAlg;
        msk=ms.bwinvareaopen(minHol, conn);
      }
    }
    int[][] cbuf=new int[mz][mx*my];
    for(int k=0; k<mz; k++) {
      for(int l=0, q=0; l<my; l++) {
        for(i=0; i<mx; i++, q++) {
          // Mask voxels are written as 255 and all others as 0.
          if(msk[k][q]) cbuf[k][q]=255;
        }
      }
    }
    xFile.mkdir(destDir);
    xImageVolIO.writeVol(destDir, preamble, cbuf, new int[] {mx, my, mz}, null);

    if(verbose) System.out.println("total processing time: "+xTimer.calcDHMS(t+System.currentTimeMillis()));
  }

/**
* Constructor: Initialise class with a two-dim mask.
*
* @param mx       Mask dimension x
* @param my       Mask dimension y
* @param msk      The two-dim mask
*/
  public xnMorphOps(int mx, int my, boolean[][] msk) {
    // The mask is held by reference, not copied; a 2D mask is a single row msk[0] of mx*my pixels
    // indexed i+j*mx.
    is2D=true;
    this.mx=mx; this.my=my; mz=1;
    this.dx=1;  dy=1; dz=1;
    this.msk=msk;
  }

/**
* Constructor: Initialise class with a two-dim mask and its pixel size.
*
* @param mx       Mask dimension x
* @param my       Mask dimension y
* @param dx       Pixel size x
* @param dy       Pixel size y
* @param msk      The two-dim mask
*/
  public xnMorphOps(int mx, int my, double dx, double dy, boolean[][] msk) {
    is2D=true;
    this.mx=mx; this.my=my; mz=1;
    this.dx=dx;  this.dy=dy; dz=1;
    this.msk=msk;
  }

/**
* Constructor: Initialise class with a three-dim mask.
*
* @param mx       Mask dimension x
* @param my       Mask dimension y
* @param mz       Mask dimension z
* @param msk      The three-dim mask
*/
  public xnMorphOps(int mx, int my, int mz, boolean[][] msk) {
    // A 3D mask has one row per slice, msk[k][i+j*mx].
    is2D=false;
    this.mx=mx; this.my=my; this.mz=mz;
    this.dx=1;  dy=1; dz=1;
    this.msk=msk;
  }

/**
* Constructor: Initialise class with a three-dim mask and its voxel size.
*
* @param mx       Mask dimension x
* @param my       Mask dimension y
* @param mz       Mask dimension z
* @param dx       Pixel size x
* @param dy       Pixel size y
* @param dz       Pixel size z
* @param msk      The three-dim mask
*/
  public xnMorphOps(int mx, int my, int mz, double dx, double dy, double dz,
    boolean[][] msk) {
    is2D=false;
    this.mx=mx; this.my=my; this.mz=mz;
    this.dx=dx; this.dy=dy; this.dz=dz;
    this.msk=msk;
  }

/**
* Remove from a binary image all connected components (objects) that have
* less than P pixels, producing a new binary image. This operation is
* known as an area opening.
*
* @param  minSize Minimum size of objects to preserve
* @param  conn0   Connectivity, used only by the old labeling algorithm
* @return A binary mask containing only the objects that have at least
*         'minSize' connected pixels.
*/
  public boolean[][] bwareaopen(int minSize, int conn0) {
    int                    k, l;
    boolean[][]            ret;

    if(is2D) {
      int[][]lbv; 
      // The new labeling always works without a connectivity argument; conn0 matters only for the
      // old one.
      if(doOldAlg) lbv=xLabeln.bwLabelnBuf(mx, my, msk[0], conn0);
      else         lbv=xnLabeln.labelnBuf(mx, my, 1, msk[0], false);
//remove pixels that are in small blobs
      ret=new boolean[1][msk[0].length];
      // Each lbv[k] lists the pixel indices of one component, so its length is the component size.
      for(k=0; k<lbv.length; k++) {
        if(lbv[k].length>=minSize) {
          for(l=0; l<lbv[k].length; l++) ret[0][lbv[k][l]]=true;
        }
      }
    }
    else {
      int[][][] lbv;
      if(doOldAlg) lbv=xLabeln.bwLabelnBuf(mx, my, mz, msk, conn0);
      else         lbv=xnLabeln.labelnBuf(mx, my, mz, msk, false);
//remove pixels that are in small blobs
      ret=new boolean[msk.length][msk[0].length];
      for(k=0; k<lbv.length; k++) {
        if(lbv[k].length>=minSize) {
          // In 3D each member is a pair {pixel index, slice index}.
          for(l=0; l<lbv[k].length; l++) ret[lbv[k][l][1]][lbv[k][l][0]]=true;
        }
      }
    }
    // A new mask is returned and msk is left as it was; when no component reaches minSize it is
    // all false.
    return ret;
  }

/**
* Fill in a binary image all connected hole components that have
* less than P pixels, producing a new binary image. This operation is
* known as an area opening on the inverted mask.
*
* @param  minSize Minimum size of holes to preserve
* @param  conn0   Connectivity
* @return A binary mask in which all holes with fewer than 'minSize'
*         connected pixels are filled.
*/
  public boolean[][] bwinvareaopen(int minSize, int conn0) {
    int                    k, l;
    // The holes are labeled as components of the inverted mask.
    boolean[][]            msk0=new boolean[msk.length][msk[0].length];
    boolean[][]            ret;

//invert the mask
    for(k=0; k<msk0.length; k++) {
      for(l=0; l<msk0[0].length; l++) msk0[k][l]=!msk[k][l];
    }
    if(is2D) {
      // Hole labeling always uses the old algorithm, whatever doOldAlg is set to.
      int[][] lbv=xLabeln.bwLabelnBuf(mx, my, msk0[0], conn0);
//keep only the large holes
      ret=new boolean[1][msk[0].length];
      // Everything starts as mask, so every hole smaller than minSize ends up filled.
      Arrays.fill(ret[0], true);
      for(k=0; k<lbv.length; k++) {
        if(lbv[k].length>=minSize) {
          // Large holes are cleared back to background.
          for(l=0; l<lbv[k].length; l++) ret[0][lbv[k][l]]=false;
        }
      }
    }
    else {
      int[][][] lbv=xLabeln.bwLabelnBuf(mx, my, mz, msk0, conn0);
//keep only the large holes
      ret=new boolean[msk.length][msk[0].length];
      for(k=0; k<ret.length; k++) Arrays.fill(ret[k], true);
      for(k=0; k<lbv.length; k++) {
        if(lbv[k].length>=minSize) {
          for(l=0; l<lbv[k].length; l++) ret[lbv[k][l][1]][lbv[k][l][0]]=false;
        }
      }
    }
    // As with bwareaopen, msk itself is not modified.
    return ret;
  }

/**
* Perform one morphological erosion step on a binary image, using the
* structuring element 'strel'.
*
* @return  For 2D a single row with the indices of the removed pixels,
*          for 3D one pair {pixel index, slice index} per removed pixel.
*/
  public int[][] erode() {
    if(is2D) {
      int                  i, j, k, l, p, ii, jj;
      int                  pNow;
      // The copy takes all the changes, so the neighbour tests below keep reading the mask as it
      // was before this step and removals do not spread within one call.
      boolean[]            msk0=msk[0].clone();
      int[]                erod=new int[mx*my];

      // k counts removed pixels and is the fill level of erod.
      k=0;
      for(j=0, p=0; j<my; j++) {
        for(i=0; i<mx; i++, p++) {
//skip pixels inside the mask
          if(msk[0][p]) continue;
          if((i>  0  && msk[0][p-1])||(i<(mx-1)&&msk[0][p+1])||
             (j>  0  && msk[0][p-mx])||(j<(my-1)&&msk[0][p+mx])) {
//remove appropriate neighborhood
            for(l=0; l<strel.length; l++) {
              // Only the first two strel components are used in 2D, so a ball element acts as its
              // z=0 disk.
              ii=i+strel[l][0];
              jj=j+strel[l][1];
              // pNow may fall outside the image here; it is used only after the bounds check
              // below.
              pNow=ii+jj*mx;
              if(0<=ii && ii<mx && 0<=jj && jj<my) {
                // Testing the copy rather than msk records each pixel once, even when several
                // background pixels reach it.
                if(msk0[pNow]) {
                  erod[k++]=pNow;
                  msk0[pNow]=false;
                }
              }
              // Checked after every offset, so erod always has room for the next entry; it doubles
              // when full.
              if(k>=erod.length) {
                int[] rem2=new int[2*erod.length];
                System.arraycopy(erod,0,rem2,0,k);
                erod=rem2;
              }
            }
          }
        }
      }
      // msk now refers to a new array; the array passed to the constructor keeps its old content.
      msk=new boolean[][] {msk0};
      int[] rem=new int[k];
      System.arraycopy(erod,0,rem,0,k);
      // Only the first k entries are returned, so the row is empty when nothing was removed.
      return new int[][] {rem};
    }
    else {
      int                  i, j, k, l, p, q, ii, jj, kk;
      int                  pNow;
      boolean[][]          msk0;
      int[][]              erod=new int[mx*my][2];

      msk0=new boolean[msk.length][];
      // Slices are copied one by one so that msk stays unchanged while it is scanned.
      for(k=0; k<msk.length; k++) msk0[k]=msk[k].clone();
      for(k=0, q=0; k<mz; k++) {
        for(j=0, p=0; j<my; j++) {
          for(i=0; i<mx; i++, p++) {
            // In 3D a background voxel starts a removal when one of its six face neighbours,
            // including those in the adjacent slices, is in the mask.
            if(msk[k][p]) continue;
//check if is next to the mask
            if((i>  0  && msk[k][p-1])||(i<(mx-1)&&msk[k][p+1])||
               (j>  0  && msk[k][p-mx])||(j<(my-1)&&msk[k][p+mx])||
               (k>  0  && msk[k-1][p])||(k<(mz-1)&&msk[k+1][p]))
//remove appropriate neighborhood
            for(l=0; l<strel.length; l++) {
              ii=i+strel[l][0];
              jj=j+strel[l][1];
              kk=k+strel[l][2];
              pNow=ii+jj*mx;
              if(0<=ii && ii<mx && 0<=jj && jj<my &&
                 0<=kk && kk<mz) {
                if(msk0[kk][pNow]) {
                  // Each entry is {pixel index i+j*mx, slice index}.
                  erod[q][0]=pNow; erod[q++][1]=kk;
                  msk0[kk][pNow]=false;
                }
              }
              if(q>=erod.length) {
                int[][] rem2=new int[2*erod.length][2];
                System.arraycopy(erod,0,rem2,0,q);
                erod=rem2;
              }
            }
          }
        }
      }
      msk=msk0;
      int[][] rem2=new int[q][];
      System.arraycopy(erod,0,rem2,0,q);
      return rem2;
    }
  }

/**
* Perform one morphological dilation step on a binary image, using the
* structuring element 'strel'.
*
* @return  For 2D a single row with the indices of the added pixels,
*          for 3D one pair {pixel index, slice index} per added pixel.
*/
  public int[][] dilate() {
    if(is2D) {
      int                  i, j, k, l, p, ii, jj;
      int                  pNow;
      // The copy takes all the changes, so pixels added in this step do not act as boundary pixels
      // within the same call.
      boolean[]            msk0=msk[0].clone();
      int[]                rem;
      int[]                erod=new int[mx*my];

      k=0;
      for(j=0, p=0; j<my; j++) {
        for(i=0; i<mx; i++, p++) {
//check if is boundary
          if(!msk[0][p]) continue;
          if((i>  0  && !msk[0][p-1])||(i<(mx-1)&&!msk[0][p+1])||
             (j>  0  && !msk[0][p-mx])||(j<(my-1)&&!msk[0][p+mx])) {
//add appropriate neighborhood
            for(l=0; l<strel.length; l++) {
              ii=i+strel[l][0];
              jj=j+strel[l][1];
              pNow=ii+jj*mx;
              if(0<=ii && ii<mx && 0<=jj && jj<my) {
                // Pixels already in the mask or already added are not listed twice.
                if(!msk0[pNow]) {
                  erod[k++]=pNow;
                  msk0[pNow]=true;
                }
              }
              if(k>=erod.length) {
                int[] rem2=new int[2*erod.length];
                System.arraycopy(erod,0,rem2,0,k);
                erod=rem2;
              }
            }
          }
        }
      }
      msk=new boolean[][] {msk0};
      rem=new int[k];
      System.arraycopy(erod,0,rem,0,k);
      return new int[][] {rem};
    }
    else {
      int                  i, j, k, l, p, q, ii, jj, kk;
      int                  pNow;
      boolean[][]          msk0;
      int[][]              erod=new int[mx*my][2];

      msk0=new boolean[msk.length][];
      for(k=0; k<msk.length; k++) msk0[k]=msk[k].clone();
      for(k=0, q=0; k<mz; k++) {
        for(j=0, p=0; j<my; j++) {
          for(i=0; i<mx; i++, p++) {
            // A mask voxel is a boundary voxel when one of its six face neighbours is background.
            if(!msk[k][p]) continue;
//check if is boundary
            if((i>  0  && !msk[k][p-1])||(i<(mx-1)&&!msk[k][p+1])||
               (j>  0  && !msk[k][p-mx])||(j<(my-1)&&!msk[k][p+mx])||
               (k>  0  && !msk[k-1][p])||(k<(mz-1)&&!msk[k+1][p]))
//add appropriate neighborhood
            for(l=0; l<strel.length; l++) {
              ii=i+strel[l][0];
              jj=j+strel[l][1];
              kk=k+strel[l][2];
              pNow=ii+jj*mx;
              if(0<=ii && ii<mx && 0<=jj && jj<my &&
                 0<=kk && kk<mz) {
                if(!msk0[kk][pNow]) {
                  erod[q][0]=pNow; erod[q++][1]=kk;
                  msk0[kk][pNow]=true;
                }
              }
              if(q>=erod.length) {
                int[][] rem2=new int[2*erod.length][2];
                System.arraycopy(erod,0,rem2,0,q);
                erod=rem2;
              }
            }
          }
        }
      }
      msk=msk0;
      int[][] rem2=new int[q][];
      System.arraycopy(erod,0,rem2,0,q);
      return rem2;
    }
  }

/**
* Define a disk-shaped structuring element.
*
* @param size     Radius of the disk, in the units of the pixel size
*/
  public void strelCi(double size) {
    int                  itmp1, itmp2;

    // The half width in pixels is rounded up so that the disk fits. For size 1.5 and dx=dy=1 it is
    // 2, giving 25 candidates, of which the 9 with i*i+j*j<=2.25 are kept.
    itmp1=(int)Math.ceil(size/dx);
    itmp2=(int)Math.ceil(size/dy);
    int i1=0;
    int[][] tmp=new int[(2*itmp1+1)*(2*itmp2+1)][];
    for(int j=-itmp2; j<=itmp2; j++) {
      for(int i=-itmp1; i<=itmp1; i++) {
        // The distance is measured in physical units, so unequal pixel sizes give an ellipse in
        // pixel indices.
        if(dx*dx*i*i+dy*dy*j*j<=size*size) {
          tmp[i1++]=new int[] {i,  j, 0};
        }
      }
    }
    // The element is trimmed to the offsets actually kept; the third component is always 0.
    strel=new int[i1][];
    System.arraycopy(tmp,0,strel,0,i1);
  }

/**
* Define a ball-shaped structuring element.
*
* @param size     Radius of the ball, in the units of the voxel size
*/
  public void strelBa(double size) {
    int itmp1=(int)Math.ceil(size/dx);
    int itmp2=(int)Math.ceil(size/dy);
    int itmp3=(int)Math.ceil(size/dz);
    int i1=0;
    // For size 1.5 and unit voxels this gives 5*5*5=125 candidates, of which the 19 with
    // i*i+j*j+k*k<=2.25 are kept: the 3x3x3 cube without its eight corners.
    int[][] tmp=new int[(2*itmp1+1)*(2*itmp2+1)*(2*itmp3+1)][];

    for(int k=-itmp3; k<=itmp3; k++) {
      for(int j=-itmp2; j<=itmp2; j++) {
        for(int i=-itmp1; i<=itmp1; i++) {
          if(dx*dx*i*i+dy*dy*j*j+dz*dz*k*k<=size*size) {
            tmp[i1++]=new int[] {i, j, k};
          }
        }
      }
    }
    strel=new int[i1][];
    System.arraycopy(tmp,0,strel,0,i1);
  }


}
