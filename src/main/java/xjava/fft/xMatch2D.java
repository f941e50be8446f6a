package xjava.fft;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.matrix.xRemoveBackground;
import xjava.polyfit.xPolyfit1D;
import xjava.polyfit.xPolyfit2D;
import xjava.polyfit.xTransformFunc;
import xjava.utilities.xArgs;
import xjava.utilities.xList;

/**
 * Static methods for 1D and 2D cross correlation
 */

public class xMatch2D {

	/**
	* Run as Application
	*/
    public static void main (String args[]) {

        String impath=          "E:/Data/user/xjava/morph/xzPSD/xStar.tif"; // input image (or image folder)
        String impath2=         null; // input image (for crossMatchFile) or null if a single image out of a folder shall be read (for crossMatchFolder)
        String mskpath1=        null; // optional mask file to mask image 1
        String mskpath2=        null; // optional mask file to mask image 2
        String outpath=         null; // path where the correlated image should be written to
        int[]  outidx=          null; // range of indices of images to be correlated in crossMatchFolder
        String outpre=          "x"; // preamble for the output image names
        double[] txy=           null;  // initial translation of the second (third, ...) image
        int domatch=            1;   // 0-crop to common region, 1-keep original image size, 2-enlarge images, 3..5-same as 0..2, copy together with second image
        int downSmp=            1;
        char    bgmode=         'v'; // mode for background estimation, 0-zero, b-take border values, v-take mean volume value
        boolean[] mask1=        null; // optional mask for image 1
        boolean[] mask2=        null; // optional mask for image 2
        boolean harmonize=      false; // harmonize image values at image transitions?
        boolean refFirst=       false; // use always the first image as reference?
        boolean recursive=      false; // repeat matching until the shift gets below pixel resolution?
        boolean flagLog=        true;
        String  dodisp=         ""; // what shall be displayed "o"-original, "t"-translated, "d"-difference of each image

        // Without arguments the usage is requested, so the help text is printed.
        if (args.length==0) args = new String[]{"-u"};

        Object args2[] = xArgs.getArgs( args, "xjava.morph.xMatch2D",
            "Read image(s) and correlate."+
            "  If only one image is "+
            " selected, but together with a translation (tx, ty), it is"+
            " first translated by (tx, ty) and then correlated.  If an output"+
            " path is defined, the translated and correlated images are"+
            " written to image files.  If a folder is specified instead of the"+
            " first image, all image files in this folder are sequentially"+
            " matched with each other one by one.",
            new xArgs()
            .put ("-i < file>",'s',"Image file 1 (or folder).  (Default: '"+impath+"')")
            .put ("-j < file>",'s',"Image file 2.  (Default: '"+impath2+"')")
            .put ("-mi < file>",'s',"Mask file 1 (optional mask file for masking image 1).  (Default: '"+mskpath1+"')")
            .put ("-mj < file>",'s',"Mask file 2 (optional mask file for masking image 2).  (Default: '"+mskpath2+"')")
            .put ("-o  <path>",'s',"Output image name.  (Default: '"+outpath+"')")
            .put ("-e  <start [end]>",'i',"Starting and ending index of images to be matched (optional).  (Default: '"+outidx+"')", 0)
            .put ("-p  <preamble>",'s',"Preamble for the output image name.  (Default: '"+outpre+"')")
            .put ("-t  <tx ty [tx ty...]>",'d',"Initial translation (tx, ty, [tx, ty...]) of second (third, fouth...) image."+
            "  If no second image was defined, the first image is translated by this specified amount.  (Default: '"+txy+"')", 0)
            .put ("-c  <doCrop>",'i',"Crop images to common region (0: crop to common regions,"+
            " 1: keep original image size,"+
            " 2: enlarge images such that all image information will be kept,"+
            " 3: same as 0, copy together with second image,"+
            " 4: same as 1, copy together with second image,"+
            " 5: same as 2, copy together with second image).  (Default: '"+domatch+"')")
            .put ("-s  <downSmp>",'i',"Downsampling factor, integer > 1.  (Default: '"+downSmp+"')")
            .put ("-b <mode>",'s',"Mode for background value calculation: '0' for zero,"+
            " 'b' for mean value of border, 'v' for mean value of volume."+
            "  (Default: '"+bgmode+"')")
            .put ("-h" , 'b',"Harmonize image values at image transitions?"+
            "  (Default: '"+harmonize+"')")
            .put ("-f",'b',"Always take the first image as a reference for matching (for -c < 3)? ? "+
            " (Default: '"+refFirst+"')")
            .put ("-r",'b',"Recursive matching (i.e. matching is repeated until shift is geting below pixel resolution)?"+
            "  (Default: '"+recursive+"')")
            .put ("-l",'b',"Log additional information?"+
            "  (Default: '"+flagLog+"')")
            .put ("-d  <doDisp>",'s',"Display images (o: original, t: translated, d: difference)?  (Default: '"+dodisp+"')")
        );
        int _Idx=0;
        if (args2[_Idx++]!=null)    impath= ((String)args2[_Idx-1]).replace('\\','/');
        if (args2[_Idx++]!=null)    impath2=((String)args2[_Idx-1]).replace('\\','/');
        if (args2[_Idx++]!=null)    mskpath1=((String)args2[_Idx-1]).replace('\\','/');
        if (args2[_Idx++]!=null)    mskpath2=((String)args2[_Idx-1]).replace('\\','/');
        if (args2[_Idx++]!=null)    outpath=((String)args2[_Idx-1]).replace('\\','/');
        if (args2[_Idx++]!=null)    outidx=        (int[])args2[_Idx-1];
        if (outpath != null && !(new java.io.File (outpath)).exists()) xFile.mkdir (outpath);
        if (args2[_Idx++]!=null)    outpre=        (String)args2[_Idx-1];
        if (args2[_Idx++]!=null)    txy=           (double[])args2[_Idx-1];
        if (args2[_Idx++]!=null)    domatch=      (Integer)args2[_Idx-1];
        if (args2[_Idx++]!=null)    downSmp=       (Integer)args2[_Idx-1];
        // If txy is given when downsampling, its shifts are scaled to the reduced pixel grid;
        // e.g. tx=10 with factor 2 becomes 5.
        if (downSmp>1 && txy!=null) {
            for (int i=0; i<txy.length; i++) txy[i]/=downSmp;
        }
        if (args2[_Idx++]!=null)    bgmode=      ((String)args2[_Idx-1]).charAt(0);
        // Flag options toggle their default rather than setting it to true.
        if (args2[_Idx++]!=null)    harmonize=      !harmonize;
        if (args2[_Idx++]!=null)    refFirst=      !refFirst;
        if (args2[_Idx++]!=null)    recursive=      !recursive;
        if (args2[_Idx++]!=null)    flagLog=       !flagLog;
        if (args2[_Idx++]!=null)    dodisp=        (String)args2[_Idx-1];
        if (dodisp == null) dodisp="";

        String strcall= "java xjava.morph.xMatch2D";
        for (int i=0; i < args.length; i++) strcall+= " "+args[i];
        System.out.println("Call: "+strcall);

        // read mask files if available
        if (flagLog) System.out.println("read mask files if available");
        if (mskpath1 != null) {
            Object vals[] = xImageVolIO.readMsk(mskpath1);
            mask1= (boolean[])vals[0];
            if (dodisp.length() > 0) xDisplay.DispIma (((int[])vals[1])[0], ((int[])vals[1])[1], mask1, "mask 1", false);
        }
        if (mskpath2 != null) {
            Object vals[] = xImageVolIO.readMsk(mskpath2);
            mask2= (boolean[])vals[0];
            if (dodisp.length() > 0) xDisplay.DispIma (((int[])vals[1])[0], ((int[])vals[1])[1], mask2, "mask 2", false);
        }

        if (flagLog) System.out.println ("match images");
        if ((new File (impath)).exists()) {
            if ((new File (impath)).isFile()) {
                if (domatch==3 || domatch==4 || domatch==5) {
                    if (flagLog) System.out.println ("two single images, one output");
                    double shift[][]= crossMatchFile (impath, impath2, null, outpre, txy, domatch, downSmp, bgmode, mask1, mask2, recursive, true, flagLog, dodisp, "");
                    // txy must have been given for modes 3-5; the residual shift from matching is
                    // added to the initial translation.
                    txy[0]+= shift[1][0];
                    txy[1]+= shift[1][1];
                    int mx= (int)shift[2][0], my= (int)shift[2][1];
                    // The bounds start from the image size and are narrowed by the single shift,
                    // so the crop window spans 0 and the shift.
                    double txmin= mx, txmax=-mx, tymin= my, tymax=-my;
                    txmin= txy[0]<txmin ? txy[0] : txmin;
                    txmax= txy[0]>txmax ? txy[0] : txmax;
                    tymin= txy[1]<tymin ? txy[1] : tymin;
                    tymax= txy[1]>tymax ? txy[1] : tymax;
                    // copy second image over first one and crop
                    transCropStore (impath2, impath, outpath, outpre, txy, new int[]{(int)Math.floor(txmin), (int)Math.ceil(txmax), (int)Math.floor(tymin), (int)Math.ceil(tymax)}, domatch, downSmp, bgmode, flagLog, dodisp);
                }
                else {
                    if (flagLog) System.out.println ("two single images, two outputs");
                    crossMatchFile (impath, impath2, outpath, outpre, txy, domatch, downSmp, bgmode, mask1, mask2, recursive, true, flagLog, dodisp, "");
                }
            }
            else if ((new File (impath)).isDirectory()) {
                // Modes 0-2 write each translated image separately; modes 3-5 are reduced by %3
                // and build one mosaic.
                if (domatch<3) {
                    if (flagLog) System.out.println ("multiple images, multiple outputs");
                    crossMatchFolder (impath, outpath, outidx, outpre, domatch, downSmp, bgmode, mask1, refFirst, recursive, flagLog);
                }
                else {
                    if (flagLog) System.out.println ("multiple images, one output");
                    crossMatchFolder (impath, outpath, outidx, outpre, domatch%3, downSmp, txy, bgmode, mask1, harmonize, recursive, flagLog, dodisp);
                }
            }
        }
    }



    //**************************************************************** FOLDER CORRELATION

    /**
     * Match each image with the subsequent one and paste all images side by side into one output image
     * @param domatch 0-crop to common region, 1-keep original image size, 2-enlarge such that all image information is kept
     * @param txy initial translations (tx, ty, [tx, ty...]) of the subsequent images
     * @param bg mode for background estimation, 0-zero, b-take border values, v-take mean value of volume
     * @param mask1 optional mask for all images
     * @param harmonize harmonize image values at image transitions?
     * @param recursive repeat matching until the shift gets below pixel resolution?
     * @param flagLog if true display progress on screen
     * @param dodisp what shall be displayed "o"-original, "t"-translated, "d"-difference
     * @return translation of each image relative to its predecessor
     */
    public static double[][] crossMatchFolder (String inpath, String outpath, final int[] outidx, final String outpre, int domatch, int downSmp, double[] txy, char bg, boolean mask1[], boolean harmonize, boolean recursive, boolean flagLog, String dodisp) {
        // get image file names
        String impath[]= xList.listFiles (inpath, new xImageFileFilter());
        for (int i=0; i<impath.length; i++) impath[i] = impath[i].replace('\\', '/');
        // One relative shift for each neighbouring pair, so n images give n-1 entries. An empty or
        // one-image folder gives a zero-length array, and txyAbs[0] below would fail.
        double shift[][]= new double[impath.length-1][2];
        int it=0; // index of the initial translation of the current image pair
        for (int i=0; i<impath.length-1; i++) {
            // Pairs outside the outidx range keep a zero shift, so the images that follow are
            // placed directly after them horizontally.
            if (outidx==null || (outidx[0]<=i && (outidx.length<2 || i<=outidx[1]))) {
                // txy must hold at least one (tx, ty) pair; the pairs are used in order and the
                // last one is reused for all remaining image pairs.
                double[] txyi= {txy[it], txy[it+1]};
                // Mode 4 keeps the original size and forces the translation. The returned shift is
                // the residual after the pre-crop by txyi, so the initial translation is added
                // back below.
                shift[i]= crossMatchFile (impath[i], impath[i+1], null, outpre, txyi, 4, downSmp, bg, mask1, mask1, recursive, false, flagLog, dodisp, i+"")[1];
                shift[i][0]+= txy[it];
                shift[i][1]+= txy[it+1];
            }
            // The pair index only moves forward while another full pair exists. Example: with txy
            // of length 4, it goes 0 then 2 and stays at 2.
            if (it+2<txy.length-1) it+= 2;
        }

        // sum up translation vectors to absolute translation vectors
        double txyAbs[][]= new double[shift.length][2];
        // The absolute offset of image i+1 relative to the first image is the running sum of the
        // pairwise shifts.
        txyAbs[0][0]= shift[0][0];
        txyAbs[0][1]= shift[0][1];
        for (int i=1; i<shift.length; i++) {
            txyAbs[i][0]= shift[i][0]+txyAbs[i-1][0];
            txyAbs[i][1]= shift[i][1]+txyAbs[i-1][1];
        }

        // vertical offset of the first image and vertical end of the output image
        double ty1=0.0, ty2=0.0;
        // Mode 0 keeps only rows present in every image: ty1 becomes the largest downward offset
        // and ty2 the largest upward one, both measured from the first image. The output height is
        // my-(ty1-ty2).
        if (domatch==0) {
            for (int i=0; i<shift.length; i++) {
                if (txyAbs[i][1]>ty1) ty1= txyAbs[i][1];
                if (txyAbs[i][1]<ty2) ty2= txyAbs[i][1];
            }
        }
        else if (domatch==2) {
            // Mode 2 keeps all rows: ty1 is the most negative offset and ty2 the most positive, so
            // the height becomes my+ty2-ty1.
            for (int i=0; i<shift.length; i++) {
                if (txyAbs[i][1]<ty1) ty1= txyAbs[i][1];
                if (txyAbs[i][1]>ty2) ty2= txyAbs[i][1];
            }
        }

        int[][] data= xImageVolIO.readIma (impath[0], downSmp);
        int[] pix1= data[0];
        int mx= data[1][0], my= data[1][1], depth= data[2][0], channels= data[2][1];
        // The mosaic width is the total horizontal offset of the last image plus one image width.
        // This assumes the images progress to the right; a negative total would shrink the output.
        int nmx= (int)Math.round (txyAbs[txyAbs.length-1][0])+mx;
        int nmy= (int)Math.round (ty2-ty1)+my;
        // Rows of the first image are shifted up by yoff so that row ty1 maps to mosaic row 0.
        // Rows that fall outside 0..nmy-1 are dropped.
        int yoff= (int)Math.round (ty1);
        int[] mosaic= new int[nmx*nmy];

        if (!harmonize) {
            // paste first image
            for (int y=0; y<my; y++) {
                for (int x=0; x<mx; x++) {
                    if (0<=y-yoff && y-yoff<nmy) mosaic[x+(y-yoff)*nmx]= pix1[x+y*mx];
                }
            }
            // paste the right part of each subsequent image
            for (int i=0; i<txyAbs.length; i++) {
                int[] pix= xImageVolIO.readIma (impath[i+1], downSmp)[0];
                // Each image is pasted from the middle of its overlap with the previous one, which
                // puts the seam at half the overlap. Example: mx=200 and a step shift of 150 give
                // x0=round(25), so columns 25..199 are pasted.
                int x0= (int)Math.round ((mx-shift[i][0])/2.0);
                int dx= (int)Math.round (txyAbs[i][0]);
                // The vertical placement is relative to the cropped or enlarged top ty1; rows that
                // fall outside the mosaic are skipped.
                int dy= (int)Math.round (txyAbs[i][1]-ty1);
                for (int y=0; y<my; y++) {
                    for (int x=x0; x<mx; x++) {
                        if (0<=y+dy && y+dy<nmy) mosaic[x+dx+(y+dy)*nmx]= pix[x+y*mx];
                    }
                }
            }
        }
        else {
            // 0-add mean background, 1-fit common background, 2-fit common background of gray values
            int hmode= 2;
            if (channels==1) {
                if (hmode==0) {
                    int[][] bg1= xRemoveBackground.background (mx, my, pix1, 1);
                    double bgsum=0.0;
                    int count=0;
                    for (int y=0; y<my; y++) {
                        for (int x=0; x<mx; x++) {
                            if (0<=y-yoff && y-yoff<nmy) {
                                int k= x+y*mx;
                                mosaic[x+(y-yoff)*nmx]= pix1[k]-bg1[1][k];
                                // The mean background is summed with index x rather than k, so
                                // only values from the first row of each background image enter
                                // bgsum.
                                bgsum+= bg1[1][x];
                                count++;
                            }
                        }
                    }
                    for (int i=0; i<txyAbs.length; i++) {
                        int[] pix= xImageVolIO.readIma (impath[i+1], downSmp)[0];
                        int[][] bgi= xRemoveBackground.background (mx, my, pix, 1);
                        int x0= (int)Math.round ((mx-shift[i][0])/2.0);
                        int dx= (int)Math.round (txyAbs[i][0]);
                        int dy= (int)Math.round (txyAbs[i][1]-ty1);
                        for (int y=0; y<my; y++) {
                            for (int x=x0; x<mx; x++) {
                                if (0<=y+dy && y+dy<nmy) {
                                    int k= x+y*mx;
                                    mosaic[x+dx+(y+dy)*nmx]= pix[k]-bgi[1][k];
                                    bgsum+= bgi[1][x];
                                    count++;
                                }
                            }
                        }
                    }
                    // In hmode 0 each image's own background is removed and one mean background is
                    // added back, so brightness jumps between tiles disappear.
                    int bgmean= (int)Math.round (bgsum/count);
                    for (int i=0; i<mosaic.length; i++) {
                        mosaic[i]+= bgmean;
                        if (depth==8) mosaic[i]= Math.min (Math.max (mosaic[i], 0), 255);
                    }
                }
                else if (hmode==1 || hmode==2) {
                    int[][] bg1= xRemoveBackground.background (mx, my, pix1, 1);
                    int[] bgall= new int[nmx*nmy];
                    for (int y=0; y<my; y++) {
                        for (int x=0; x<mx; x++) {
                            if (0<=y-yoff && y-yoff<nmy) {
                                int k= x+y*mx, k2= x+(y-yoff)*nmx;
                                mosaic[k2]= pix1[k]-bg1[1][k];
                                bgall[k2]= bg1[1][k];
                            }
                        }
                    }
                    for (int i=0; i<txyAbs.length; i++) {
                        int[] pix= xImageVolIO.readIma (impath[i+1], downSmp)[0];
                        int[][] bgi= xRemoveBackground.background (mx, my, pix, 1);
                        int x0= (int)Math.round ((mx-shift[i][0])/2.0);
                        int dx= (int)Math.round (txyAbs[i][0]);
                        int dy= (int)Math.round (txyAbs[i][1]-ty1);
                        for (int y=0; y<my; y++) {
                            for (int x=x0; x<mx; x++) {
                                if (0<=y+dy && y+dy<nmy) {
                                    int k= x+y*mx, k2= x+dx+(y+dy)*nmx;
                                    mosaic[k2]= pix[k]-bgi[1][k];
                                    bgall[k2]= bgi[1][k];
                                }
                            }
                        }
                    }
                    // hmode 1/2 fits one smooth background over the combined per-pixel backgrounds
                    // of the whole mosaic and adds it back instead of each tile's own background.
                    int[][] bgfit= xRemoveBackground.background (nmx, nmy, bgall, 1);
                    for (int i=0; i<mosaic.length; i++) {
                        mosaic[i]+= bgfit[1][i];
                        if (depth==8) mosaic[i]= Math.min (Math.max (mosaic[i], 0), 255);
                    }
                }
            }
            else if (hmode==0) {
                int[] r1= new int[pix1.length], g1= new int[pix1.length], b1= new int[pix1.length];
                for (int i=0; i<pix1.length; i++) {
                    Color col= new Color (pix1[i]);
                    r1[i]= col.getRed();
                    g1[i]= col.getGreen();
                    b1[i]= col.getBlue();
                }
                int[][] bgr1= xRemoveBackground.background (mx, my, r1, 1);
                int[][] bgg1= xRemoveBackground.background (mx, my, g1, 1);
                int[][] bgb1= xRemoveBackground.background (mx, my, b1, 1);
                double sumr=0.0, sumg=0.0, sumb=0.0;
                int count=0;
                int[] mr= new int[nmx*nmy], mg= new int[nmx*nmy], mb= new int[nmx*nmy];
                for (int y=0; y<my; y++) {
                    for (int x=0; x<mx; x++) {
                        if (0<=y-yoff && y-yoff<nmy) {
                            int k= x+y*mx, k2= x+(y-yoff)*nmx;
                            mr[k2]= r1[k]-bgr1[1][k];
                            mg[k2]= g1[k]-bgg1[1][k];
                            mb[k2]= b1[k]-bgb1[1][k];
                            sumr+= bgr1[1][x];
                            sumg+= bgg1[1][x];
                            sumb+= bgb1[1][x];
                            count++;
                        }
                    }
                }
                for (int i=0; i<txyAbs.length; i++) {
                    int[] pix= xImageVolIO.readIma (impath[i+1], downSmp)[0];
                    int[] r= new int[pix.length], g= new int[pix.length], b= new int[pix.length];
                    for (int j=0; j<pix.length; j++) {
                        Color col= new Color (pix[j]);
                        r[j]= col.getRed();
                        g[j]= col.getGreen();
                        b[j]= col.getBlue();
                    }
                    int[][] bgr= xRemoveBackground.background (mx, my, r, 1);
                    int[][] bgg= xRemoveBackground.background (mx, my, g, 1);
                    int[][] bgb= xRemoveBackground.background (mx, my, b, 1);
                    int x0= (int)Math.round ((mx-shift[i][0])/2.0);
                    int dx= (int)Math.round (txyAbs[i][0]);
                    int dy= (int)Math.round (txyAbs[i][1]-ty1);
                    for (int y=0; y<my; y++) {
                        for (int x=x0; x<mx; x++) {
                            if (0<=y+dy && y+dy<nmy) {
                                int k= x+y*mx, k2= x+dx+(y+dy)*nmx;
                                mr[k2]= r[k]-bgr[1][k];
                                mg[k2]= g[k]-bgg[1][k];
                                mb[k2]= b[k]-bgb[1][k];
                                sumr+= bgr[1][x];
                                sumg+= bgg[1][x];
                                sumb+= bgb[1][x];
                                count++;
                            }
                        }
                    }
                }
                int meanr= (int)Math.round (sumr/count);
                int meang= (int)Math.round (sumg/count);
                int meanb= (int)Math.round (sumb/count);
                for (int i=0; i<mosaic.length; i++) {
                    mr[i]+= meanr;
                    mg[i]+= meang;
                    mb[i]+= meanb;
                    mr[i]= Math.min (Math.max (mr[i], 0), 255);
                    mg[i]= Math.min (Math.max (mg[i], 0), 255);
                    mb[i]= Math.min (Math.max (mb[i], 0), 255);
                    mosaic[i]= new Color (mr[i], mg[i], mb[i]).getRGB();
                }
            }
            else if (hmode==1) {
                int[] r1= new int[pix1.length], g1= new int[pix1.length], b1= new int[pix1.length];
                for (int i=0; i<pix1.length; i++) {
                    Color col= new Color (pix1[i]);
                    r1[i]= col.getRed();
                    g1[i]= col.getGreen();
                    b1[i]= col.getBlue();
                }
                int[][] bgr1= xRemoveBackground.background (mx, my, r1, 1);
                int[][] bgg1= xRemoveBackground.background (mx, my, g1, 1);
                int[][] bgb1= xRemoveBackground.background (mx, my, b1, 1);
                int[] mr= new int[nmx*nmy], mg= new int[nmx*nmy], mb= new int[nmx*nmy];
                int[] bgallr= new int[nmx*nmy], bgallg= new int[nmx*nmy], bgallb= new int[nmx*nmy];
                for (int y=0; y<my; y++) {
                    for (int x=0; x<mx; x++) {
                        if (0<=y-yoff && y-yoff<nmy) {
                            int k= x+y*mx, k2= x+(y-yoff)*nmx;
                            mr[k2]= r1[k]-bgr1[1][k];
                            mg[k2]= g1[k]-bgg1[1][k];
                            mb[k2]= b1[k]-bgb1[1][k];
                            bgallr[k2]= bgr1[1][k];
                            bgallg[k2]= bgg1[1][k];
                            bgallb[k2]= bgb1[1][k];
                        }
                    }
                }
                for (int i=0; i<txyAbs.length; i++) {
                    int[] pix= xImageVolIO.readIma (impath[i+1], downSmp)[0];
                    int[] r= new int[pix.length], g= new int[pix.length], b= new int[pix.length];
                    for (int j=0; j<pix.length; j++) {
                        Color col= new Color (pix[j]);
                        r[j]= col.getRed();
                        g[j]= col.getGreen();
                        b[j]= col.getBlue();
                    }
                    int[][] bgr= xRemoveBackground.background (mx, my, r, 1);
                    int[][] bgg= xRemoveBackground.background (mx, my, g, 1);
                    int[][] bgb= xRemoveBackground.background (mx, my, b, 1);
                    int x0= (int)Math.round ((mx-shift[i][0])/2.0);
                    int dx= (int)Math.round (txyAbs[i][0]);
                    int dy= (int)Math.round (txyAbs[i][1]-ty1);
                    for (int y=0; y<my; y++) {
                        for (int x=x0; x<mx; x++) {
                            if (0<=y+dy && y+dy<nmy) {
                                int k= x+y*mx, k2= x+dx+(y+dy)*nmx;
                                mr[k2]= r[k]-bgr[1][k];
                                mg[k2]= g[k]-bgg[1][k];
                                mb[k2]= b[k]-bgb[1][k];
                                bgallr[k2]= bgr[1][k];
                                bgallg[k2]= bgg[1][k];
                                bgallb[k2]= bgb[1][k];
                            }
                        }
                    }
                }
                int[][] bgfitr= xRemoveBackground.background (nmx, nmy, bgallr, 1);
                int[][] bgfitg= xRemoveBackground.background (nmx, nmy, bgallg, 1);
                int[][] bgfitb= xRemoveBackground.background (nmx, nmy, bgallb, 1);
                for (int i=0; i<mosaic.length; i++) {
                    mr[i]+= bgfitr[1][i];
                    mg[i]+= bgfitg[1][i];
                    mb[i]+= bgfitb[1][i];
                    mr[i]= Math.min (Math.max (mr[i], 0), 255);
                    mg[i]= Math.min (Math.max (mg[i], 0), 255);
                    mb[i]= Math.min (Math.max (mb[i], 0), 255);
                    mosaic[i]= new Color (mr[i], mg[i], mb[i]).getRGB();
                }
            }
            else if (hmode==2) {
                int[] r1= new int[pix1.length], g1= new int[pix1.length], b1= new int[pix1.length];
                int[] gray= new int[pix1.length];
                for (int i=0; i<pix1.length; i++) {
                    Color col= new Color (pix1[i]);
                    r1[i]= col.getRed();
                    g1[i]= col.getGreen();
                    b1[i]= col.getBlue();
                    // The integer sum divided by 3 already truncates before Math.round, so gray is
                    // floor((r+g+b)/3).
                    gray[i]= Math.round ((col.getRed()+col.getGreen()+col.getBlue())/3);
                }
                int[][] bgGray1= xRemoveBackground.background (mx, my, gray, 1);
                int[] mr= new int[nmx*nmy], mg= new int[nmx*nmy], mb= new int[nmx*nmy];
                int[] bgall= new int[nmx*nmy];
                for (int y=0; y<my; y++) {
                    for (int x=0; x<mx; x++) {
                        if (0<=y-yoff && y-yoff<nmy) {
                            int k= x+y*mx, k2= x+(y-yoff)*nmx;
                            bgall[k2]= bgGray1[1][k];
                            mr[k2]= r1[k]-bgall[k2];
                            mg[k2]= g1[k]-bgall[k2];
                            mb[k2]= b1[k]-bgall[k2];
                        }
                    }
                }
                for (int i=0; i<txyAbs.length; i++) {
                    int[] pix= xImageVolIO.readIma (impath[i+1], downSmp)[0];
                    int[] r= new int[pix.length], g= new int[pix.length], b= new int[pix.length];
                    for (int j=0; j<pix.length; j++) {
                        Color col= new Color (pix[j]);
                        r[j]= col.getRed();
                        g[j]= col.getGreen();
                        b[j]= col.getBlue();
                        // The gray buffer is sized for the first image and reused, so every image
                        // must have as many pixels as the first.
                        gray[j]= Math.round ((col.getRed()+col.getGreen()+col.getBlue())/3);
                    }
                    int[][] bgGray= xRemoveBackground.background (mx, my, gray, 1);
                    int x0= (int)Math.round ((mx-shift[i][0])/2.0);
                    int dx= (int)Math.round (txyAbs[i][0]);
                    int dy= (int)Math.round (txyAbs[i][1]-ty1);
                    for (int y=0; y<my; y++) {
                        for (int x=x0; x<mx; x++) {
                            if (0<=y+dy && y+dy<nmy) {
                                int k= x+y*mx, k2= x+dx+(y+dy)*nmx;
                                // In hmode 2 one gray background is removed from all three colour
                                // channels, and the fitted mosaic background is added back equally
                                // to each, which keeps hue unchanged while levelling brightness.
                                bgall[k2]= bgGray[1][k];
                                mr[k2]= r[k]-bgall[k2];
                                mg[k2]= g[k]-bgall[k2];
                                mb[k2]= b[k]-bgall[k2];
                            }
                        }
                    }
                }
                int[][] bgfit= xRemoveBackground.background (nmx, nmy, bgall, 1);
                for (int i=0; i<mosaic.length; i++) {
                    mr[i]+= bgfit[1][i];
                    mg[i]+= bgfit[1][i];
                    mb[i]+= bgfit[1][i];
                    mr[i]= Math.min (Math.max (mr[i], 0), 255);
                    mg[i]= Math.min (Math.max (mg[i], 0), 255);
                    mb[i]= Math.min (Math.max (mb[i], 0), 255);
                    mosaic[i]= new Color (mr[i], mg[i], mb[i]).getRGB();
                }
            }
        }

        // display resulting image
        if (dodisp.length()>0) {
            if (channels==1) xDisplay.DispIma    (nmx, nmy, mosaic, "all images", true, 2);
            else             xDisplay.DispRgbIma (nmx, nmy, mosaic, "all images", true);
        }
        if (flagLog) {
            for (int i=0; i<txyAbs.length; i++) System.out.println ("Translation of image "+(i+1)+": "+txyAbs[i][0]+", "+txyAbs[i][1]);
        }

        // store resulting image, named after the first and the last image
        if (outpath != null) {
            if (flagLog) System.out.print ("write resulting image");
            String first= impath[0];
            if (first.indexOf('/')>=0) first= first.substring (first.lastIndexOf('/')+1);
            if (first.indexOf('.')>=0) first= first.substring (0, first.lastIndexOf('.'));
            String last= impath[impath.length-1];
            if (last.indexOf('/')>=0) last= last.substring (last.lastIndexOf('/')+1);
            if (last.indexOf('.')>=0) last= last.substring (0, last.lastIndexOf('.'));
            String outfile= outpath+"/"+outpre+first+"-"+last+".tif";
            // The name always ends in ".tif", so this check for ppm and pgn endings never matches.
            if (outfile.toLowerCase().endsWith (".ppm") || outfile.toLowerCase().endsWith (".pgn")) outfile= outfile.substring (0, outfile.length()-4)+".tif";
            if (flagLog) System.out.println (" to "+outfile);
            // Depth above 8 is written as 16-bit; otherwise gray or RGB is chosen from the first
            // image's channel count.
            if (depth > 8) {
                xImageVolIO.writeIma16 (outfile, mosaic, nmx, nmy);
            }
            else if (channels==1) {
                xImageVolIO.writeIma (outfile, mosaic, nmx, nmy);
            }
            else {
                xImageVolIO.writeRgbIma (outfile, mosaic, nmx, nmy);
            }
        }
        return shift;
    }

    /**
     * Match each image with the subsequent one by internally calling @see crossMatchFile
     * @param flagLog if true display progress on screen
     */
    public static double[][] crossMatchFolder (String inpath, String outpath, final int[] outidx, final String outpre, int domatch, int downSmp, boolean flagLog) {
        return crossMatchFolder (inpath, outpath, outidx, outpre, domatch, downSmp, 'v', flagLog);
    }

    /**
     * Match each image with the subsequent one by internally calling @see crossMatchFile
     * @param mode for background estimation, 0-zero, b-take border values, v-take mean value
     * @param flagLog if true display progress on screen
     */
    public static double[][] crossMatchFolder (String inpath, String outpath, final int[] outidx, final String outpre, int domatch, int downSmp, char mode, boolean flagLog) {
       return crossMatchFolder (inpath, outpath, outidx, outpre, domatch, downSmp, mode, null, false, false, flagLog);
    }

    /**
     * Match each image with the subsequent one by internally calling @see crossMatchFile
     * @param domatch 0-crop to common region, 1-keep original image size, 2-enlarge such that all image information is kept
     * @param bg mode for background estimation, 0-zero, b-take border values, v-take mean value of volume
     * @param mask1 optional mask for all images
     * @param refFirst use always the first image as reference?
     * @param recursive repeat matching until the shift gets below pixel resolution?
     * @param flagLog if true display progress on screen
     */
    public static double[][] crossMatchFolder (String inpath, String outpath, final int[] outidx, final String outpre, int domatch, int downSmp, char bg, boolean mask1[], boolean refFirst, boolean recursive, boolean flagLog) {
        // get image file names
        String impath[]= xList.listFiles (inpath, new xImageFileFilter());
        for (int i=0; i<impath.length; i++) impath[i] = impath[i].replace('\\', '/');
        // Entry 0 stays at (0,0) so the first image is the origin; entry i+1 gets the shift of
        // image i+1.
        double txy[][]= new double[impath.length][2];
        int mx=0, my=0;
        // cross correlate images
        for (int i=0; i<impath.length-1; i++) {
            if (outidx==null || (outidx[0]<=i && (outidx.length<2 || i<=outidx[1]))) {
                double[][] res;
                if (refFirst==true) {
                    // With refFirst every shift is measured against the first image, so the
                    // summation below is skipped.
                    res= crossMatchFile (impath[0], impath[i+1], null, outpre, null, 1, downSmp, bg, mask1, mask1, recursive, true, flagLog, "", i+"");
                }
                else {
                    res= crossMatchFile (impath[i], impath[i+1], null, outpre, null, 1, downSmp, bg, mask1, mask1, recursive, true, flagLog, "", i+"");
                }
                txy[i+1]= res[1];
                // The image size comes from the last matched pair; all images are assumed to be
                // the same size.
                mx= (int)res[2][0];
                my= (int)res[2][1];
            }
        }
        txy[0][0]= 0;
        txy[0][1]= 0;
        for (int i=0; i<txy.length; i++) {
            // sum up translation vectors to absolut translation vectors
            if (i>0 && !refFirst) {
                // This turns relative shifts into absolute ones; e.g. relative shifts (3,0) and
                // (4,1) give absolute offsets (3,0) and (7,1).
                txy[i][0]+= txy[i-1][0];
                txy[i][1]+= txy[i-1][1];
            }
        }

        // by default, keep the size of the original image
        int[] domatchxy= null;

        // find maximum translation in both directions
        if (domatch!=1) {
            // The starting extremes (mx, -mx, my, -my) are never reached by in-range shifts, so
            // the bounds are effectively set by the real shifts. Example: shifts 0, 3 and 7 give
            // txmin=0 and txmax=7.
            double txmin= mx, txmax=-mx, tymin= my, tymax=-my;
            for (int i=0; i<txy.length; i++) {
                txmin= txy[i][0]<txmin ? txy[i][0] : txmin;
                txmax= txy[i][0]>txmax ? txy[i][0] : txmax;
                tymin= txy[i][1]<tymin ? txy[i][1] : tymin;
                tymax= txy[i][1]>tymax ? txy[i][1] : tymax;
            }
            domatchxy= new int[]{(int)Math.floor(txmin), (int)Math.ceil(txmax), (int)Math.floor(tymin), (int)Math.ceil(tymax)};
        }

        for (int i=0; i<txy.length; i++) {
            // translate and crop all images according to txy
            transCropStore (impath[i], null, outpath, outpre, txy[i], domatchxy, domatch, downSmp, bg, flagLog, "");
        }
        return txy;
    }


    //**************************************************************** FILE CORRELATION

    /**
     * Read two images, correlate, and store the translated and correlated images to outpath
     * @param domatch 0-crop to common region, 1-keep original image size, 2-enlarge such that all image information is kept
     * @param flagLog if true display progress on screen
     * @return out[0]=translated image 2, out[1][0]=x-translation in pix, out[1][1]=y-translation in pix, out[2]=image size
     */
    public static double[][] crossMatchFile (String impath1, String impath2, String outpath, String preamble, int domatch, int downSmp, boolean flagLog, String dodisp) {
        return crossMatchFile (impath1, impath2, outpath, preamble, null, domatch, downSmp, 'v', null, null, flagLog, dodisp);
    }

    /**
     * Read two images, correlate, and store the translated and correlated images to outpath
     * @param domatch 0-crop to common region, 1-keep original image size, 2-enlarge such that all image information is kept
     * @param bgMode mode for background estimation, 0-zero, b-take border values, v-take mean volume value
     * @param mask1 optional mask for image 1
     * @param mask2 optional mask for image 2
     * @param flagLog if true display progress on screen
     * @return out[0]=translated image 2, out[1][0]=x-translation in pix, out[1][1]=y-translation in pix, out[2]=image size
     */
    public static double[][] crossMatchFile (String impath1, String impath2, String outpath, String preamble, double[] txy, int domatch, int downSmp, char bgMode, boolean mask1[], boolean mask2[], boolean flagLog, String dodisp) {
        // read first image
        if (flagLog) System.out.println ("read image "+impath1);
        int[][] data; int mx1, my1, depth, channels, nmx, nmy;
        data=xImageVolIO.readIma (impath1, downSmp);
        int[] ima1=data[0]; mx1= data[1][0]; my1= data[1][1]; depth= data[2][0]; channels= data[2][1];
        if (flagLog) System.out.println ("mx: "+mx1+", my: "+my1);

        // convert first image to gray values
        double[] vala= new double[ima1.length];
        if (channels==1) {
            for (int i=0; i<mx1*my1; i++) vala[i]=(double)ima1[i];
        }
        else {
            for (int i=0; i<mx1*my1; i++) {
                Color col= new Color (ima1[i]);
                vala[i]= (int)Math.round ((col.getRed()+col.getGreen()+col.getBlue())/3.0);
            }
        }
        double biasa=0.0;
        if (bgMode=='b') {
            // The border mean counts each corner twice. Over 2*(mx1+my1) samples the total divisor
            // matches the number of terms added: two rows of mx1 plus two columns of my1.
            for (int i=0; i<mx1; i++) biasa+=vala[i]+vala[i+(my1-1)*mx1]; // top, bottom
            for (int i=0; i<my1; i++) biasa+=vala[i*mx1]+vala[(mx1-1)+i*mx1]; // left, right
            biasa/=2*(mx1+my1);
        }
        else if (bgMode=='v') {
            for (int i=0; i<mx1*my1; i++) biasa+=vala[i];
            // Mean background over the whole image; integer division cannot occur because biasa is
            // a double.
            biasa/=(mx1*my1);
        }

        // read and preprocess second image
        double[] valb= new double[ima1.length];
        double biasb=0.0;
        if (impath2 != null) {
            if (flagLog) System.out.println ("read image "+impath2);
            data= xImageVolIO.readIma (impath2, downSmp);
            int[] ima2= data[0]; int mx2, my2;
            mx2= data[1][0]; my2= data[1][1]; depth= data[2][0];
            // A height mismatch ends here with an exception, so the System.exit check further down
            // never runs.
            if (my2 != my1) throw new IllegalArgumentException ("Error xMatch2D: image heigth does not match");
            if (channels==1) {
                for (int i=0; i<my1; i++) {
                    for (int j=0; j<Math.min (mx1, mx2); j++) {
                        valb[j+i*mx1]=(double)ima2[j+i*mx2];
                    }
                }
            }
            else {
                for (int i=0; i<my1; i++) {
                    for (int j=0; j<Math.min (mx1, mx2); j++) {
                        Color col= new Color (ima2[j+i*mx2]);
                        valb[j+i*mx1]= (int)Math.round ((col.getRed()+col.getGreen()+col.getBlue())/3.0);
                    }
                }
            }
            if (my2 != my1) {
                if (flagLog) System.out.println ("xMatch2D: y-Dimensions of image 1 ("+mx1+", "+my1+") do not agree with dimensions "+
                  "of image 2 ("+data[1][0]+", "+data[1][1]+")");
                System.exit (0);
            }
            depth= data[2][0];
            if (bgMode=='b') {
                for (int i=0; i<mx1; i++) biasb+=valb[i]+valb[i+(my1-1)*mx1]; // top, bottom
                for (int i=0; i<my1; i++) biasb+=valb[i*mx1]+valb[(mx1-1)+i*mx1]; // left, right
                biasb/=2*(mx1+my1);
            }
            else if (bgMode=='v') {
                for (int i=0; i<mx1*my1; i++) biasb+=valb[i];
                biasb/=(mx1*my1);
            }
        }
        else biasb= biasa; // take background of first image if second image is not defined
        // display image 1
        if (dodisp.indexOf ('o')>=0) xDisplay.DispIma (mx1, my1, vala, "image 1", false, 2);
        // display image 2
        if (dodisp.indexOf ('o')>=0) xDisplay.DispIma (mx1, my1, valb, "image 2", false, 2);

        if (flagLog) System.out.println ("initialize polynom fit");
        int dimx= 5, dimy= 5; // polynomial degree for translating images
        boolean sym=false;
        xPolyfit2D pfxy= new xPolyfit2D (dimx, dimy, sym);
        boolean translated= false;

        // translate image 1 and use as image 2
        if (impath2==null && txy!=null) {
            if (flagLog) System.out.println ("translate image "+impath1+" by");
            if (flagLog) System.out.println ("txy: "+txy[0]+", "+txy[1]);
            valb=xTransformFunc.translate (mx1, my1, vala, txy[0], txy[1], new double[]{biasa}, pfxy);
            translated= true;
            // display image 2 translated
            if (dodisp.indexOf('t')>=0) xDisplay.DispIma (mx1, my1, valb, "image 2 translated", false, 2);
        }
        // crop both images to the region overlapping after translation by txy
        else if (txy != null) {
            if (flagLog) System.out.println ("translate image "+impath1+" by");
            if (flagLog) System.out.println ("txy: "+txy[0]+", "+txy[1]);
            int x1a=0, x2a=mx1-1, y1a=0, y2a=my1-1; // region of image 1
            int x1b=0, x2b=mx1-1, y1b=0, y2b=my1-1; // region of image 2
            if (txy[0]<0) {
                int x= (int)Math.ceil (txy[0]);
                x2a= mx1-1+x;
                x1b= -x;
            }
            else {
                int x= (int)Math.floor (txy[0]);
                x1a= x;
                x2b= mx1-1-x;
            }
            if (txy[1]<0) {
                int y= (int)Math.ceil (txy[1]);
                y2a= my1-1+y;
                y1b= -y;
            }
            else {
                int y= (int)Math.floor (txy[1]);
                y1a= y;
                y2b= my1-1-y;
            }
            nmx= x2a-x1a+1;
            nmy= y2a-y1a+1;
            double[] crop1= new double[nmx*nmy];
            for (int y=y1a; y<=y2a; y++) {
                for (int x=x1a; x<=x2a; x++) {
                    crop1[x-x1a+(y-y1a)*nmx]= vala[x+y*mx1];
                }
            }
            vala=  crop1;
            double[] crop2= new double[nmx*nmy];
            for (int y=y1b; y<=y2b; y++) {
                for (int x=x1b; x<=x2b; x++) {
                    crop2[x-x1b+(y-y1b)*nmx]= valb[x+y*mx1];
                }
            }
            valb= crop2;
            mx1= nmx;
            my1= nmy;
            // display image 1 translated
            if (dodisp.indexOf('t')>=0) xDisplay.DispIma (mx1, my1, vala, "image 1 translated", false, 2);
            // display image 2 translated
            if (dodisp.indexOf('t')>=0) xDisplay.DispIma (mx1, my1, valb, "image 2 translated", false, 2);
        }

        // match images
        if (flagLog) System.out.println ("match images");
        xPolyfit2D pfxy2= new xPolyfit2D (29, 19, false);
        double[] ntxy= null;
        ntxy= crossMatch (vala, valb, mx1, my1, pfxy2, bgMode, mask1, mask2);
        if (ntxy != null) {
            if (flagLog) System.out.println ("Optimal match at ("+ntxy[0]+", "+ntxy[1]+")");
            if (flagLog && translated==true) System.out.println ("Error            ("+(ntxy[0]+txy[0])+", "+(ntxy[1]+txy[1])+"), absolute: "+Math.sqrt(Math.pow(ntxy[0]+txy[0],2)+Math.pow(ntxy[1]+txy[1],2)));
        }

        // pad both images such that no image information is lost
        if (domatch==2) {
            int xp1=0, xp2=0, yp1=0, yp2=0;
            if (ntxy[0]>0) xp2= (int)Math.ceil (ntxy[0]);
            else xp1= (int)Math.floor (ntxy[0]);
            if (ntxy[1]>0) yp2= (int)Math.ceil (ntxy[1]);
            else yp1= (int)Math.floor (ntxy[1]);
            int nmx1= mx1+xp2-xp1, nmy1= my1+yp2-yp1;
            double[] pad1= new double[nmx1*nmy1];
            double[] pad2= new double[nmx1*nmy1];
            Arrays.fill (pad1, biasa);
            Arrays.fill (pad2, biasb);
            for (int y=0; y<my1; y++) {
                for (int x=0; x<mx1; x++) {
                    pad1[x-xp1+(y-yp1)*nmx1]= vala[x+y*mx1];
                    pad2[x-xp1+(y-yp1)*nmx1]= valb[x+y*mx1];
                }
            }
            mx1= nmx1; my1= nmy1;
            vala= pad1;
            valb= pad2;
        }

        // translate second image by ntxy
        double[] valb2=null;
        if (ntxy != null) {
            if (impath2==null) impath2= impath1; // use first image
            if (flagLog) System.out.println();
            if (flagLog) System.out.print ("translate second image by ");
            if (flagLog) System.out.println ("ntxy: "+ntxy[0]+", "+ntxy[1]);
            xPolyfit2D pf2= new xPolyfit2D (dimx, dimy, sym);
            valb2= xTransformFunc.translate (mx1, my1, valb, ntxy[0], ntxy[1], new double[]{biasb}, pf2);
        }

        // crop both images to common region (if applicable)
        if (domatch==0 && valb2 != null) {
            int xa1, xa2, ya1, ya2, xout, yout;
            xa1= 0; xa2= mx1-1; ya1= 0; ya2= my1-1;
            // Common-region crop of the padded or original images from the sign of ntxy; e.g. with
            // ntxy[0]=-1.2, floor gives -2 and the last two columns are cut.
            if (ntxy[0]>0) {
                int x=(int)Math.ceil (ntxy[0]);
                xa1= x;
            }
            else {
                int x=(int)Math.floor (ntxy[0]);
                xa2=mx1-1+x;
            }
            if (ntxy[1]>0) {
                int y=(int)Math.ceil (ntxy[1]);
                ya1= y;
            }
            else {
                int y=(int)Math.floor (ntxy[1]);
                ya2=my1-1+y;
            }
            xout= xa2-xa1+1; yout= ya2-ya1+1;
            double[] crop1= new double[xout*yout];
            double[] crop2= new double[xout*yout];
            for (int y=0; y<yout; y++) {
                for (int x=0; x<xout; x++) {
                    crop1[x+y*xout]= vala[x+xa1+(y+ya1)*mx1];
                    crop2[x+y*xout]= valb2[x+xa1+(y+ya1)*mx1];
                }
            }
            mx1= xout;
            my1= yout;
            vala= crop1;
            valb2= crop2;
        }

        // display resulting image
        if (dodisp.length()>0) xDisplay.DispIma (mx1, my1, vala, "output image 1", false, 2);
        // display resulting image
        if (dodisp.length()>0) xDisplay.DispIma (mx1, my1, valb2, "output image 2", false, 2);

        if (outpath != null && valb2 != null) {
            // store first image
            String outstr;
            int i= impath1.indexOf('/');
            if (i>=0) outstr= impath1.substring (impath1.lastIndexOf('/')+1); else outstr= impath1;
            if (flagLog) System.out.print ("copy first image");
            String outpath1= outpath+"/"+preamble+outstr;
            if (flagLog) System.out.println (" to "+outpath1);
            if (depth > 8) {
                xImageVolIO.writeIma16 (outpath1, vala, mx1, my1);
            }
            else {
                xImageVolIO.writeIma (outpath1, vala, mx1, my1, false);
            }
            // store translated and correlated image2
            if (flagLog) System.out.print ("write translated second image");
            i= impath2.indexOf('/');
            if (i>=0) outstr= impath2.substring (impath2.lastIndexOf('/')+1); else outstr= impath2;
            String outpath2= outpath+"/"+preamble+outstr;
            if (flagLog) System.out.println (" to "+outpath2);
            if (depth > 8) xImageVolIO.writeIma16 (outpath2, valb2, mx1, my1); else xImageVolIO.writeIma (outpath2, valb2, mx1, my1, false);
        }

        // Returns the translated image 2, the single-pass shift and the final size; the shift is
        // null if no match was found.
        return new double[][]{valb2, ntxy, {mx1, my1}};
    }

    /**
     * Read two images, correlate, and store the translated and correlated images to outpath
     * @param domatch 0-crop to common region, 1-keep original image size, 2-enlarge such that all image information is kept
     * @param bgMode mode for background estimation, 0-zero, b-take border values, v-take mean volume value
     * @param mask1 optional mask for image 1
     * @param mask2 optional mask for image 2
     * @param recursive repeat matching until the shift gets below pixel resolution?
     * @param forceReturn translate image 2 even if the result is neither stored nor displayed
     * @param flagLog if true display progress on screen
     * @return out[0]=translated image 2, out[1][0]=x-translation in pix, out[1][1]=y-translation in pix, out[2]=image size
     */
    public static double[][] crossMatchFile (String impath1, String impath2, String outpath, String preamble, double[] txy, int domatch, int downSmp, char bgMode, boolean mask1[], boolean mask2[], boolean recursive, boolean forceReturn, boolean flagLog, String dodisp, String string_id) {
     // read first image
        if (flagLog) System.out.println ("read image "+impath1);
        int[][] data; int mx1, my1, depth, channels, nmx, nmy;
        data=xImageVolIO.readIma (impath1, downSmp);
        int[] ima1=data[0]; mx1= data[1][0]; my1= data[1][1]; depth= data[2][0]; channels= data[2][1];
        if (flagLog) System.out.println ("mx: "+mx1+", my: "+my1);

        // convert first image to gray values
        double[] vala= new double[ima1.length];
        if (channels==1) {
            for (int i=0; i<mx1*my1; i++) vala[i]=(double)ima1[i];
        }
        else {
            for (int i=0; i<mx1*my1; i++) {
                Color col= new Color (ima1[i]);
                vala[i]= (int)Math.round ((col.getRed()+col.getGreen()+col.getBlue())/3.0);
            }
        }
        double biasa=0.0;
        if (bgMode=='b') {
            for (int i=0; i<mx1; i++) biasa+=vala[i]+vala[i+(my1-1)*mx1]; // top, bottom
            for (int i=0; i<my1; i++) biasa+=vala[i*mx1]+vala[(mx1-1)+i*mx1]; // left, right
            biasa/=2*(mx1+my1);
        }
        else if (bgMode=='v') {
            for (int i=0; i<mx1*my1; i++) biasa+=vala[i];
            biasa/=(mx1*my1);
        }

        // read and preprocess second image
        double[] valb= new double[ima1.length];
        double biasb=0.0;
        if (impath2 != null) {
            if (flagLog) System.out.println ("read image "+impath2);
            data= xImageVolIO.readIma (impath2, downSmp);
            int[] ima2= data[0]; int mx2, my2;
            mx2= data[1][0]; my2= data[1][1]; depth= data[2][0];
            // The height check comes before the row copies, which index up to my1 rows of image 2.
            // This makes the later System.exit branch unreachable.
            if (my2 != my1) throw new IllegalArgumentException ("Error xMatch2D: image heigth does not match");
            if (channels==1) {
                for (int i=0; i<my1; i++) {
                    for (int j=0; j<Math.min (mx1, mx2); j++) {
                        valb[j+i*mx1]=(double)ima2[j+i*mx2];
                    }
                }
            }
            else {
                for (int i=0; i<my1; i++) {
                    for (int j=0; j<Math.min (mx1, mx2); j++) {
                        Color col= new Color (ima2[j+i*mx2]);
                        valb[j+i*mx1]= (int)Math.round ((col.getRed()+col.getGreen()+col.getBlue())/3.0);
                    }
                }
            }
            if (my2 != my1) {
                if (flagLog) System.out.println ("xMatch2D: y-Dimensions of image 1 ("+mx1+", "+my1+") do not agree with dimensions "+
                  "of image 2 ("+data[1][0]+", "+data[1][1]+")");
                System.exit (0);
            }
            depth= data[2][0];
            if (bgMode=='b') {
                for (int i=0; i<mx1; i++) biasb+=valb[i]+valb[i+(my1-1)*mx1]; // top, bottom
                for (int i=0; i<my1; i++) biasb+=valb[i*mx1]+valb[(mx1-1)+i*mx1]; // left, right
                biasb/=2*(mx1+my1);
            }
            else if (bgMode=='v') {
                for (int i=0; i<mx1*my1; i++) biasb+=valb[i];
                biasb/=(mx1*my1);
            }
            // crop first image to size of second image
            if (mx1 > mx2) {
                double[] crop1= new double[mx2*my1];
                for (int y=0; y<my1; y++) {
                    for (int x=0; x<mx2; x++) {
                        crop1[x+y*mx2]= vala[x+y*mx1];
                    }
                }
                vala= crop1;
                double[] crop2= new double[mx2*my1];
                for (int y=0; y<my1; y++) {
                    for (int x=0; x<mx2; x++) {
                        crop2[x+y*mx2]= valb[x+y*mx1];
                    }
                }
                valb= crop2;
                mx1= mx2;
            }
        }
        else biasb= biasa; // take background of first image if second image is not defined
        // display image 1
        if (dodisp.indexOf ('o')>=0) xDisplay.DispIma (mx1, my1, vala, "image 1    "+string_id, false, 2);
        // display image 2
        if (dodisp.indexOf ('o')>=0) xDisplay.DispIma (mx1, my1, valb, "image 2    "+string_id, false, 2);

        if (flagLog) System.out.println ("initialize polynom fit");
        int dimx= 5, dimy= 5; // polynomial degree for translating images
        boolean sym=false;
        xPolyfit2D pfxy= new xPolyfit2D (dimx, dimy, sym);
        boolean translated= false;

        // pre-translate image 1 and use as image 2
        if (impath2==null && txy!=null) {
            if (flagLog) System.out.println ("translate image "+impath1+" by");
            if (flagLog) System.out.println ("txy: "+txy[0]+", "+txy[1]);
            valb=xTransformFunc.translate (mx1, my1, vala, txy[0], txy[1], new double[]{biasa}, pfxy);
            translated= true;
            // display image 2 translated
            if (dodisp.indexOf('t')>=0) xDisplay.DispIma (mx1, my1, valb, "image 2 translated    "+string_id, false, 2);
        }
        // crop both images to the region overlapping after translation by txy
        else if (txy != null) {
            if (flagLog) System.out.println ("translate image "+impath1+" by");
            if (flagLog) System.out.println ("txy: "+txy[0]+", "+txy[1]);
            int x1a=0, x2a=mx1-1, y1a=0, y2a=my1-1; // region of image a
            int x1b=0, x2b=mx1-1, y1b=0, y2b=my1-1; // region of image b
            // The pre-crop uses the same rounding rule as the recursion: a negative shift trims
            // image a on the right and image b on the left. Example: txy[0]=-1.5 gives x=-1, so a
            // keeps 0..mx1-2 and b keeps 1..mx1-1.
            if (txy[0]<0) {
                int x= (int)Math.ceil (txy[0]);
                x2a= mx1-1+x;
                x1b= -x;
            }
            else {
                int x= (int)Math.floor (txy[0]);
                x1a= x;
                x2b= mx1-1-x;
            }
            if (txy[1]<0) {
                int y= (int)Math.ceil (txy[1]);
                y2a= my1-1+y;
                y1b= -y;
            }
            else {
                int y= (int)Math.floor (txy[1]);
                y1a= y;
                y2b= my1-1-y;
            }
            nmx= x2a-x1a+1;
            nmy= y2a-y1a+1;
            double[] crop1= new double[nmx*nmy];
            for (int y=y1a; y<=y2a; y++) {
                for (int x=x1a; x<=x2a; x++) {
                    crop1[x-x1a+(y-y1a)*nmx]= vala[x+y*mx1];
                }
            }
            vala=  crop1;
            double[] crop2= new double[nmx*nmy];
            for (int y=y1b; y<=y2b; y++) {
                for (int x=x1b; x<=x2b; x++) {
                    crop2[x-x1b+(y-y1b)*nmx]= valb[x+y*mx1];
                }
            }
            valb= crop2;
            mx1= nmx;
            my1= nmy;
            // display image 1 translated
            if (dodisp.indexOf('t')>=0) xDisplay.DispIma (mx1, my1, vala, "image 1 translated    "+string_id, false, 2);
            // display image 2 translated
            if (dodisp.indexOf('t')>=0) xDisplay.DispIma (mx1, my1, valb, "image 2 translated    "+string_id, false, 2);
        }

        // working copies, shrunk to the overlapping region during recursion
        double[] vala1= vala.clone(), valb1= valb.clone();
        int mx11= mx1, my11= my1;
        double[] txy_pre= {0, 0};
        boolean finished= false;
        int niter=0;
        // Without recursion this loop runs once. With recursion, each pass matches only the part
        // that overlaps under the cumulative shift txy_pre, and it stops once a single step is at
        // most 1 pixel in both axes.
        while (finished==false) {
            // match images
            if (flagLog) System.out.println ("match images");
            // A new 29x19 fit object is created in every iteration because crossMatch fills it in
            // place.
            xPolyfit2D pfxy2= new xPolyfit2D (29, 19, false);
            double[] ntxy= crossMatch (vala1, valb1, mx11, my11, pfxy2, bgMode, mask1, mask2);
            if (ntxy != null) {
                // txy_pre accumulates the shifts of all passes. If crossMatch returned null, the
                // shift would not change and the recursion could not converge; the check in the
                // recursion reads ntxy without a null check.
                txy_pre[0]+=ntxy[0]; txy_pre[1]+=ntxy[1]; // cumulative shift
                if (flagLog) System.out.println ("Optimal match at ("+ntxy[0]+", "+ntxy[1]+")");
                if (flagLog && translated==true) System.out.println ("Error            ("+(ntxy[0]+txy[0])+", "+(ntxy[1]+txy[1])+"), absolute: "+Math.sqrt(Math.pow(ntxy[0]+txy[0],2)+Math.pow(ntxy[1]+txy[1],2)));
            }
            if (recursive) {
                int xa1, xa2, ya1, ya2, xb1, xb2, yb1, yb2;
                // The overlap bounds are always computed against the full working images (mx1,
                // my1), never the shrunk copies, because txy_pre is cumulative relative to the
                // originals.
                xa1= 0; xa2= mx1-1; ya1= 0; ya2= my1-1; xb1= 0; xb2= mx1-1; yb1= 0; yb2= my1-1;
                // Example: with txy_pre[0]=-3.4 and mx1=100, x=ceil(-3.4)=-3, so image a keeps
                // columns 0..96 and image b keeps columns 3..99, which is 97 columns each.
                if (txy_pre[0]<0) { // left part of image a and right part of image b overlap
                    int x= (int)Math.ceil (txy_pre[0]);
                    xa2= mx1-1+x;
                    xb1= -x;
                }
                else { // right part of image a and left part of image b overlap
                    // Example: with txy_pre[0]=2.7 and mx1=100, x=floor(2.7)=2, so image a keeps
                    // columns 2..99 and image b keeps columns 0..97, 98 columns each. Rounding
                    // toward zero keeps the region as large as possible.
                    int x= (int)Math.floor (txy_pre[0]);
                    xa1= x;
                    xb2= mx1-1-x;
                }
                if (txy_pre[1]<0) {
                    int y= (int)Math.ceil (txy_pre[1]);
                    ya2= my1-1+y;
                    yb1= -y;
                }
                else {
                    int y= (int)Math.floor (txy_pre[1]);
                    ya1= y;
                    yb2= my1-1-y;
                }
                mx11= xa2-xa1+1; my11= ya2-ya1+1; // region of intersecting area
                // Convergence is judged on the last step only (at most 1 pixel per axis), not on
                // the total shift.
                if (Math.abs (ntxy[0])<=1 && Math.abs (ntxy[1])<=1) {
                    finished= true;
                }
                else {
                    // The shrunk copies are rebuilt from the originals vala/valb and not from the
                    // previous vala1/valb1, so the crops do not compound.
                    vala1= new double[mx11*my11];
                    for (int y=ya1, i=0; y<=ya2; y++) {
                        for (int x=xa1; x<=xa2; x++) {
                            vala1[i++]= vala[x+y*mx1];
                        }
                    }
                    valb1= new double[mx11*my11];
                    for (int y=yb1, i=0; y<=yb2; y++) {
                        for (int x=xb1; x<=xb2; x++) {
                            valb1[i++]= valb[x+y*mx1];
                        }
                    }
                }
            }
            else finished=true;
            niter++;
            if (flagLog) System.out.println ("ntxy: "+txy_pre[0]+", "+txy_pre[1]);
        }
        // pad both images (only if saved, displayed or forced) such that no image information is lost
        if ((outpath != null || dodisp.length()>0 || forceReturn) && domatch==2) {
            int xp1=0, xp2=0, yp1=0, yp2=0;
            // Padding follows the sign of the total shift: a positive shift adds ceil(shift)
            // columns on the right, and a non-positive one adds -floor(shift) on the left (xp1 <=
            // 0). Example: a shift of -2.3 gives xp1=-3, so the width grows by 3 and the old
            // pixels move right by 3.
            if (txy_pre[0]>0) xp2= (int)Math.ceil (txy_pre[0]);
            else xp1= (int)Math.floor (txy_pre[0]);
            if (txy_pre[1]>0) yp2= (int)Math.ceil (txy_pre[1]);
            else yp1= (int)Math.floor (txy_pre[1]);
            int nmx1= mx1+xp2-xp1, nmy1= my1+yp2-yp1;
            double[] pad1= new double[nmx1*nmy1];
            double[] pad2= new double[nmx1*nmy1];
            // The pad areas are filled with each image's own background estimate so the later
            // translation does not bring in a zero edge.
            Arrays.fill (pad1, biasa);
            Arrays.fill (pad2, biasb);
            for (int y=0; y<my1; y++) {
                for (int x=0; x<mx1; x++) {
                    pad1[x-xp1+(y-yp1)*nmx1]= vala[x+y*mx1];
                    pad2[x-xp1+(y-yp1)*nmx1]= valb[x+y*mx1];
                }
            }
            mx1= nmx1; my1= nmy1;
            vala= pad1;
            valb= pad2;
        }

        // translate second image by the total shift
        double[] valb2=null;
        // txy_pre is never null at this point, so the second image is translated whenever the
        // outer condition holds.
        if ((outpath != null || dodisp.length()>0 || forceReturn) && txy_pre != null) {
            if (impath2==null) impath2= impath1; // use first image
            if (flagLog) System.out.println ();
            if (flagLog) System.out.print ("translate second image by ");
            if (flagLog) System.out.println ("ntxy: "+txy_pre[0]+", "+txy_pre[1]);
            xPolyfit2D pf2= new xPolyfit2D (dimx, dimy, sym);
            valb2= xTransformFunc.translate (mx1, my1, valb, txy_pre[0], txy_pre[1], new double[]{biasb}, pf2);
        }

        // crop both images to common region (if applicable)
        if ((outpath != null || dodisp.length()>0 || forceReturn) && domatch==0 && valb2 != null) {
            int xa1, xa2, ya1, ya2, xout, yout;
            xa1= 0; xa2= mx1-1; ya1= 0; ya2= my1-1;
            // Common-region crop: a positive shift removes ceil(shift) columns on the left,
            // otherwise floor(shift) (which is <= 0) columns are removed on the right. Example:
            // mx1=100 and a shift of 2.2 keep columns 3..99.
            if (txy_pre[0]>0) {
                int x=(int)Math.ceil (txy_pre[0]);
                xa1= x;
            }
            else {
                int x=(int)Math.floor (txy_pre[0]);
                xa2=mx1-1+x;
            }
            if (txy_pre[1]>0) {
                int y=(int)Math.ceil (txy_pre[1]);
                ya1= y;
            }
            else {
                int y=(int)Math.floor (txy_pre[1]);
                ya2=my1-1+y;
            }
            xout= xa2-xa1+1; yout= ya2-ya1+1;
            double[] crop1= new double[xout*yout];
            double[] crop2= new double[xout*yout];
            for (int y=0; y<yout; y++) {
                for (int x=0; x<xout; x++) {
                    crop1[x+y*xout]= vala[x+xa1+(y+ya1)*mx1];
                    crop2[x+y*xout]= valb2[x+xa1+(y+ya1)*mx1];
                }
            }
            mx1= xout;
            my1= yout;
            vala= crop1;
            valb2= crop2;
        }

        // display difference of images
        if (dodisp.indexOf('d')>=0) {
            // valb2 is null here unless the output, display or force condition above held; because
            // the 'd' option implies dodisp is non-empty, the translation has run.
            double[] diff= new double[vala.length];
            for (int x=0; x<vala.length; x++) diff[x]= vala[x]-valb2[x];
            xDisplay.DispIma (mx1, my1, diff, "difference image 1 - 2    "+string_id, false, 2);
        }

        String outstr;
        // store first image
        if (outpath != null && valb2 != null) {
            int i= impath1.indexOf('/');
            if (i>=0) outstr= impath1.substring (impath1.lastIndexOf('/')+1); else outstr= impath1;
            if (flagLog) System.out.print ("copy first image");
            String outpath1= outpath+"/"+preamble+outstr;
            if (flagLog) System.out.println (" to "+outpath1);
            if (depth > 8) {
                xImageVolIO.writeIma16 (outpath1, vala, mx1, my1);
            }
            else {
                xImageVolIO.writeIma (outpath1, vala, mx1, my1, false);
            }
        }
        // store translated and correlated image2
        if (outpath != null && valb2 != null) {
            if (flagLog) System.out.print ("write translated second image");
            int i= impath2.indexOf('/');
            if (i>=0) outstr= impath2.substring (impath2.lastIndexOf('/')+1); else outstr= impath2;
            String outpath2= outpath+"/"+preamble+outstr;
            if (flagLog) System.out.println (" to "+outpath2);
            if (depth > 8) xImageVolIO.writeIma16 (outpath2, valb2, mx1, my1); else xImageVolIO.writeIma (outpath2, valb2, mx1, my1, false);
        }

        // Result layout: [0] is the translated second image, or null if it was not produced; [1]
        // is the cumulative shift; [2] is the final width and height after padding or cropping.
        return new double[][]{valb2, txy_pre, {mx1, my1}};
    }

    /**
     * Translate, crop, resize, enlarge and save image
     * @param mode 0-crop to common region, 1-keep original image size, 2-enlarge images such that all image information will be kept, 3..5-same as 0..2, copy together with second image
     * @param bgMode mode for background estimation, 0-zero, b-take border values, v-take mean volume value
     * @return result image
     */
    public static int[] transCropStore (String impath1, String impath2, String outpath, String preamble, double[] txy, int[] txyCrop, int mode, int downSmp, char bgMode, boolean flagLog, String dodisp) {
        if (flagLog) System.out.println ("read image "+impath1);
        int[][] data; int mx1, my1, mx2, my2, depth, channels;
        data=xImageVolIO.readIma (impath1, downSmp);
        int[] pix1=data[0]; mx1= data[1][0]; my1= data[1][1]; depth= data[2][0]; channels= data[2][1];
        int[] pix2=null;
        mx2=mx1; my2= my1;
        if (impath2!=null) {
            data= xImageVolIO.readIma (impath2, downSmp);
            pix2=data[0]; mx2= data[1][0]; my2= data[1][1];
        }

        // estimate bias value from image 1
        int bias=0;
        if (channels==1) {
            if (bgMode=='b') {
                for (int i=0; i<mx1; i++) bias+=pix1[i]+pix1[i+(my1-1)*mx1];
                for (int i=0; i<my1; i++) bias+=pix1[i*mx1]+pix1[(mx1-1)+i*mx1];
                bias= (int)Math.round (bias/(2.0*(mx1+my1)));
            }
            else if (bgMode=='v') {
                for (int i=0; i<mx1*my1; i++) bias+=pix1[i];
                // Integer division truncates before Math.round, so the volume bias is floored.
                bias= Math.round (bias/(mx1*my1));
            }
        }
        else {
            int biasr=0, biasg=0, biasb=0;
            if (bgMode=='b') {
                for (int i=0; i<mx1; i++) {
                    Color c1= new Color (pix1[i]), c2= new Color (pix1[i+(my1-1)*mx1]);
                    biasr+= c1.getRed()+c2.getRed();
                    biasg+= c1.getGreen()+c2.getGreen();
                    biasb+= c1.getBlue()+c2.getBlue();
                }
                for (int i=0; i<my1; i++) {
                    Color c1= new Color (pix1[i*mx1]), c2= new Color (pix1[(mx1-1)+i*mx1]);
                    biasr+= c1.getRed()+c2.getRed();
                    biasg+= c1.getGreen()+c2.getGreen();
                    biasb+= c1.getBlue()+c2.getBlue();
                }
                biasr= (int)Math.round (biasr/(2.0*(mx1+my1)));
                biasg= (int)Math.round (biasg/(2.0*(mx1+my1)));
                biasb= (int)Math.round (biasb/(2.0*(mx1+my1)));
            }
            else if (bgMode=='v') {
                for (int i=0; i<mx1*my1; i++) {
                    Color col= new Color (pix1[i]);
                    biasr+= col.getRed();
                    biasg+= col.getGreen();
                    biasb+= col.getBlue();
                }
                biasr= Math.round (biasr/(mx1*my1));
                biasg= Math.round (biasg/(mx1*my1));
                biasb= Math.round (biasb/(mx1*my1));
            }
            // For colour images the bias is packed as one RGB int so it can be used as a fill
            // value like a gray level.
            bias= new Color (biasr, biasg, biasb).getRGB();
        }
        // if image 2 broader than image 1, pad with bias of image 1 instead of zeros
        if (mx2>mx1) {
            int pix11[]= new int[mx2*my2];
            Arrays.fill (pix11, bias);
            for (int y=0; y<my2; y++) {
                for (int x=0; x<mx1; x++) {
                    pix11[x+y*mx2]= pix1[x+y*mx1];
                }
            }
            pix1= pix11;
            mx1= mx2;
        }

        // crop window including the origin
        int[] txyCropTotal=null;
        if (txyCrop != null) {
            txyCropTotal= new int[4];
            // The crop window is widened so it always contains offset 0, which keeps the
            // untranslated image 1 inside the enlarged frame.
            txyCropTotal[0]= 0<txyCrop[0] ? 0 : txyCrop[0];
            txyCropTotal[1]= 0>txyCrop[1] ? 0 : txyCrop[1];
            txyCropTotal[2]= 0<txyCrop[2] ? 0 : txyCrop[2];
            txyCropTotal[3]= 0>txyCrop[3] ? 0 : txyCrop[3];
        }

        if (mode==2 || mode==3 || mode==5) {
            // enlarge image 1 and init with bias
            if (txyCropTotal != null) {
                // Example: a 100-pixel width with the window [-4, 7] becomes 111 wide, and the old
                // pixels move right by 4.
                int nmx1= mx1+txyCropTotal[1]-txyCropTotal[0], nmy1= my1+txyCropTotal[3]-txyCropTotal[2];
                int[] crop1= new int[nmx1*nmy1];
                Arrays.fill (crop1, bias);
                for (int y=0; y<my1; y++) {
                    for (int x=0; x<mx1; x++) {
                        crop1[x-txyCropTotal[0]+(y-txyCropTotal[2])*nmx1]= pix1[x+y*mx1];
                    }
                }
                mx1= nmx1; my1= nmy1;
                pix1= crop1;
                // display image 1 enlarged
                if (dodisp.indexOf('o')>=0) {
                    if (channels==1) xDisplay.DispIma    (mx1, my1, pix1, "image 1 enlarged", false, 2);
                    else             xDisplay.DispRgbIma (mx1, my1, pix1, "image 1 enlarged", false);
                }
            }
        }
        else if (mode==4) {
            // enlarge image 1 horizontally and init with bias
            if (txyCropTotal != null) {
                int nmx1= mx1+txyCropTotal[1]-txyCropTotal[0], nmy1= my1;
                int[] crop1= new int[nmx1*nmy1];
                Arrays.fill (crop1, bias);
                for (int y=0; y<my1; y++) {
                    for (int x=0; x<mx1; x++) {
                        crop1[x-txyCropTotal[0]+y*nmx1]=pix1[x+y*mx1];
                    }
                }
                mx1= nmx1;
                pix1= crop1;
                // display image 1 enlarged
                if (dodisp.indexOf('o')>=0) {
                    if (channels==1) xDisplay.DispIma    (mx1, my1, pix1, "image 1 enlarged", false, 2);
                    else             xDisplay.DispRgbIma (mx1, my1, pix1, "image 1 enlarged", false);
                }
            }
        }

        if (flagLog) System.out.println ("initialize polynom fit");
        int dimx= 5, dimy= 5; // polynomial degree for translating images
        boolean sym= false;
        // This fit object is discarded; the translation creates its own pf2b.
        new xPolyfit2D (dimx, dimy, sym);
        int[] pix2tra= pix1;

        // translate image
        if (txy != null && outpath != null) {
            if (flagLog) System.out.println ();
            if (flagLog) System.out.print ("translate second image by ");
            if (flagLog) System.out.println ("txy: "+txy[0]+", "+txy[1]);
            // A zero shift skips the translation, so pix2tra stays the same array as pix1 and the
            // overlay below writes into it directly.
            if (txy[0] != 0 || txy[1] != 0) {
                xPolyfit2D pf2b= new xPolyfit2D (dimx, dimy, sym);
                if (channels==1) {
                    pix2tra= xTransformFunc.translate (mx1, my1, pix1, txy[0], txy[1], new int[]{bias}, pf2b);
                }
                else {
                    pix2tra= xTransformFunc.translateRGB (mx1, my1, pix1, txy[0], txy[1], new int[]{bias}, pf2b);
                }
            }
        }

        // display image 2 translated
        if (dodisp.indexOf('t')>=0) {
            if (channels==1) xDisplay.DispIma    (mx1, my1, pix2tra, "image 2 translated", false, 2);
            else             xDisplay.DispRgbIma (mx1, my1, pix2tra, "image 2 translated", false);
        }

        if ((mode==3 || mode==4 || mode==5) && txyCropTotal != null) {
            // add other image to translated image
            int y0= mode==4 ? 0 : txyCropTotal[2]; // mode 4 is not enlarged vertically
            for (int y=0; y<my2; y++) {
                for (int x=0; x<mx2; x++) {
                    // Image 2 is pasted unshifted at the origin of the enlarged frame, on top of
                    // the translated image 1.
                    pix2tra[x-txyCropTotal[0]+(y-y0)*mx1]= pix2[x+y*mx2];
                }
            }
            // display image 2 added
            if (dodisp.indexOf('t')>=0) {
                if (channels==1) xDisplay.DispIma    (mx1, my1, pix2tra, "image 2 added", false, 2);
                else             xDisplay.DispRgbIma (mx1, my1, pix2tra, "image 2 added", false);
            }
        }

        if ((mode==0 || mode==3) && txyCrop != null) {
            // cut to common region
            int nmx=mx1, nmy=my1;
            int[] crop3= null;
            if (mode==0) {
                // Mode 0 keeps the region shared by all offsets: the width shrinks by the spread
                // txyCrop[1]-txyCrop[0]; e.g. a width of 111 with the spread [-4, 7] leaves 100.
                nmx= (mx1-txyCrop[1]+txyCrop[0]);
                nmy= (my1-txyCrop[3]+txyCrop[2]);
                crop3= new int[nmx*nmy];
                for (int y=0; y<nmy; y++) {
                    for (int x=0; x<nmx; x++) {
                        crop3[x+y*nmx]= pix2tra[x+txyCrop[1]+(y+txyCrop[3])*mx1];
                    }
                }
            }
            else { // cut strips on top and bottom of image
                // Mode 3 keeps the full width and removes only |top+bottom| rows, reading from row
                // |txyCrop[2]|.
                nmy= my1-Math.abs (txyCrop[3]+txyCrop[2]);
                crop3= new int[nmx*nmy];
                for (int y=0; y<nmy; y++) {
                    for (int x=0; x<nmx; x++) {
                        crop3[x+y*nmx]= pix2tra[x+(y+Math.abs (txyCrop[2]))*mx1];
                    }
                }
            }
            mx1=nmx;
            my1=nmy;
            pix2tra=crop3;

            // display resulting image
            if (dodisp.indexOf('d')>=0) {
                if (channels==1) xDisplay.DispIma    (mx1, my1, pix2tra, "image 1 and 2 aligned", false, 2);
                else             xDisplay.DispRgbIma (mx1, my1, pix2tra, "image 1 and 2 aligned", false);
            }
        }

        // store resulting image
        if (outpath != null) {
            int i;
            String outstr;
            i= impath1.indexOf('/'); if (i>=0) outstr= impath1.substring (impath1.lastIndexOf('/')+1); else outstr= impath1;
            if (flagLog) System.out.print ("write resulting image");
            String outpath3;
            outpath3=outpath+"/"+preamble+outstr;
            if (flagLog) System.out.println (" to "+outpath3);
            // The ".ppm" and ".pgn" input names are renamed to ".tif" before writing.
            if (outpath3.toLowerCase().endsWith (".ppm") || outpath3.toLowerCase().endsWith (".pgn")) outpath3=outpath3.substring (0, outpath3.length()-4)+".tif";
            if (depth > 8) {
                xImageVolIO.writeIma16 (outpath3, pix2tra, mx1, my1);
            }
            else if (channels==1) {
                xImageVolIO.writeIma (outpath3, pix2tra, mx1, my1);
            }
            else {
                xImageVolIO.writeRgbIma (outpath3, pix2tra, mx1, my1);
            }
        }
        return pix2tra;
    }


    //*********************************************************** CROSS MATCHING



    /**
    * Calculate cross correlation of two images and return translation shift.
    * Fit a 2D polynomial to the surface around the maximum to find displacement
    * of the maximum of the correlogram.
    *@param image0 first image
    *@param image1 second image
    *@param mx width of image0 and image 1
    *@param my height of image0 and image 1
    *@param pf 2D polynom fit to obtain 2D maximum value of match signal
    *@return x- and y-translation
    */
    public static double[] crossMatch (float[] image0, float[] image1, int mx, int my, xPolyfit2D pf) {
        return crossMatch (image0, image1, mx, my, pf, 'v', null, null);
    }


    //**************************************************************** MATCHING PROCESS

    /**
    * Match two images
    * @param bgMode mode for background estimation, 0-zero, b-take border values, v-take mean volume value
    */
    public static double[] crossMatch (float[] image0, float[] image1, int mx, int my, xPolyfit2D pf, char bgMode, boolean[] mask0, boolean[] mask1) {

        // Masks are applied to clones, so the caller's images stay unchanged; a mask is ignored if
        // its length differs.
        float[]  valsa= image0.clone();
        if (mask0 != null && mask0.length==valsa.length) {
            for (int i=0; i<mx*my; i++) {
                if (mask0[i]==false) valsa[i]=0;
            }
        }
        float[]  valsb= image1.clone();
        if (mask1 != null && mask1.length==valsb.length) {
            for (int i=0; i<mx*my; i++) {
                if (mask1[i]==false) valsb[i]=0;
            }
        }

        // estimate bias of first image
        float biasa=0;
        if (bgMode=='b') {
            for (int i=0; i<mx; i++) biasa+=valsa[i]+valsa[i+(my-1)*mx]; // top, bottom
            for (int i=0; i<my; i++) biasa+=valsa[i*mx]+valsa[(mx-1)+i*mx]; // left, right
            biasa= (float)(biasa/(2.0*(mx+my)));
        }
        else if (bgMode=='v') { // mean value
            // With a mask, only unmasked pixels count toward the mean and only they are shifted.
            // Masked pixels stay at 0, which equals the new mean, so they add nothing to the
            // correlation.
            float count= (float)mx*my;
            if (mask0 != null) {
                count=0;
                for (int i=0; i<mx*my; i++) {
                    if (mask0[i]==true) {
                        biasa+= valsa[i];
                        count++;
                    }
                }
            }
            else {
                for (int i=0; i<mx*my; i++) {
                    biasa+= valsa[i];
                }
            }
            // subtract mean value
            biasa/= count;
            if (mask0 != null) {
                for (int i=0; i<mx*my; i++) {
                    if (mask0[i]==true) valsa[i]-= biasa;
                }
            }
            else {
                for (int i=0; i<mx*my; i++) valsa[i]-= biasa;
            }
            // After the mean is removed, the padding value is zero.
            biasa=0;
        }
        // estimate bias of second image
        float biasb=0;
        if (bgMode=='b') {
            for (int i=0; i<mx; i++) biasb+=valsb[i]+valsb[i+(my-1)*mx]; // top, bottom
            for (int i=0; i<my; i++) biasb+=valsb[i*mx]+valsb[(mx-1)+i*mx]; // left, right
            biasb= (float)(biasb/(2.0*(mx+my)));
        }
        else if (bgMode=='v') { // mean value
            float count= (float)mx*my;
            if (mask1 != null) {
                count=0;
                for (int i=0; i<mx*my; i++) {
                    if (mask1[i]==true) {
                        biasb+= valsb[i];
                        count++;
                    }
                }
            }
            else {
                for (int i=0; i<mx*my; i++) {
                    biasb+= valsb[i];
                }
            }
            // subtract mean value
            biasb/= count;
            if (mask1 != null) {
                for (int i=0; i<mx*my; i++) {
                    if (mask1[i]==true) valsb[i]-= biasb;
                }
            }
            else {
                for (int i=0; i<mx*my; i++) valsb[i]-= biasb;
            }
            biasb=0;
        }

        int[] mx2my2= new int[2];
        // Both images are padded to the same power-of-two size centred in the frame; e.g. 300x200
        // becomes 512x256.
        double[] realxA= copy2power2 (mx, my, valsa, biasa, mx2my2);
        double[] realxB= copy2power2 (mx, my, valsb, biasb, mx2my2);
        int mx1=mx2my2[0], my1=mx2my2[1];
        // correlation
        double[] realr= xCorrel.correl_2d (realxA, realxB, mx1, my1);
        double[] shreal = new double [realr.length];

        // shift zero displacement to the image center
        for (int iy=0; iy<my1; iy++) {
            // This is a quadrant swap: zero displacement sits at index 0 of the correlation and is
            // moved to the centre (mx1/2, my1/2). Because the padded sizes are powers of two, and
            // so even, the same mapping works in both directions.
            int iy2= iy-my1/2;
            iy2= iy2<0 ? iy+my1/2 : iy2;
            for (int ix=0; ix<mx1; ix++) {
                int ix2= ix-mx1/2;
                ix2= ix2<0 ? ix+mx1/2 : ix2;
                shreal[ix+iy*mx1]= realr[ix2+iy2*mx1];
            }
        }

        // find index of maximum and derive x,y-position
        int pos=0;
        double max=shreal[pos];
        for (int i=0; i<shreal.length; i++) {
            if (shreal[i] > max) {
                max=shreal[i];
                pos=i;
            }
        }
        // Ties keep the first maximum found in row-major order.
        int posx=pos%mx1;
        int posy=pos/mx1;

        // fit polynomial around maximum of correlation image
        pf.funcVal (shreal, mx1, posx, posy);

        // find optimum of fit by gradient steps of decreasing size
        xPolyfit2D pf2r= pf.derivX();
        xPolyfit2D pf2i= pf.derivY();
        double x=0, y=0;
        double oldvalue= pf.funcVal (x, y);
        // The step length halves from 0.5 down to 1e-10, which gives about 33 trials. A step is
        // kept only if the fitted value rises, so the refined offset stays within the sum of the
        // step lengths (below 1 pixel) of the integer peak. A zero gradient makes norm 0 and the
        // step NaN; that step is then rejected because NaN>oldvalue is false.
        for (double dx=0.5; dx>1.0e-10; dx/=2) {
            double gx= pf2r.funcVal (x, y);
            double gy= pf2i.funcVal (x, y);
            double norm = Math.sqrt (gx*gx+gy*gy);
            double dxx= dx*gx/norm;
            double dyy= dx*gy/norm;
            double newvalue= pf.funcVal (x+dxx, y+dyy);
            if (newvalue>oldvalue) {
                x+= dxx;
                y+= dyy;
                oldvalue=newvalue;
            }
        }

        // The gradient search works in coordinates relative to the correlation peak, so posx/posy
        // are shifted back by half the padded size to turn the index into a signed displacement;
        // e.g. with mx1=256 and the peak at posx=131, the integer shift is 131-128=3 plus the
        // sub-pixel refinement x.
        x= posx-mx1/2+x;
        y= posy-my1/2+y;

        return new double[]{x, y};
    }

    /**
    * Calculate cross correlation of two images and return translation shift.
    *@param image0 first image
    *@param image1 second image
    *@param mx width of image0 and image 1
    *@param my height of image0 and image 1
    *@param pf 2D polynom fit to obtain 2D maximum value of match signal
    *@return x- and y-translation
    */
    public static double[] crossMatch (double[] image0, double[] image1, int mx, int my, xPolyfit2D pf) {
        return crossMatch (image0, image1, mx, my, pf, 'v', null, null);
    }

    /**
    * Match two images
    * @param bgMode mode for background estimation, 0-zero, b-take border values, v-take mean volume value
    */
    public static double[] crossMatch (double[] image0, double[] image1, int mx, int my, xPolyfit2D pf, char bgMode, boolean[] mask0, boolean[] mask1) {
        if (mask0 != null && mask0.length != image0.length) mask0= null;
        if (mask1 != null && mask1.length != image1.length) mask1= null;

        double[]  valsa= image0.clone();
        if (mask0 != null && mask0.length==valsa.length) {
            for (int i=0; i<mx*my; i++) {
                if (mask0[i]==false) valsa[i]=0;
            }
        }
        double[]  valsb= image1.clone();
        if (mask1 != null && mask1.length==valsb.length) {
            for (int i=0; i<mx*my; i++) {
                if (mask1[i]==false) valsb[i]=0;
            }
        }

        // estimate bias of first image
        double biasa=0;
        if (bgMode=='b') {
            for (int i=0; i<mx; i++) biasa+=valsa[i]+valsa[i+(my-1)*mx]; // top, bottom
            for (int i=0; i<my; i++) biasa+=valsa[i*mx]+valsa[(mx-1)+i*mx]; // left, right
            biasa/= 2.0*(mx+my);
        }
        else if (bgMode=='v') { // mean value
            double count= (double)mx*my;
            if (mask0 != null) {
                count=0;
                for (int i=0; i<mx*my; i++) {
                    if (mask0[i]==true) {
                        biasa+= valsa[i];
                        count++;
                    }
                }
            }
            else {
                for (int i=0; i<mx*my; i++) {
                    biasa+= valsa[i];
                }
            }
            // subtract mean value
            double mean= biasa/count;
            if (mask0 != null) {
                for (int i=0; i<mx*my; i++) {
                    if (mask0[i]==true) valsa[i]-= mean;
                }
            }
            else {
                for (int i=0; i<mx*my; i++) valsa[i]-= mean;
            }
            biasa=0;
        }
        // estimate bias of second image
        double biasb=0;
        if (bgMode=='b') {
            for (int i=0; i<mx; i++) biasb+=valsb[i]+valsb[i+(my-1)*mx]; // top, bottom
            for (int i=0; i<my; i++) biasb+=valsb[i*mx]+valsb[(mx-1)+i*mx]; // left, right
            biasb/= 2.0*(mx+my);
        }
        else if (bgMode=='v') { // mean value
            double count= (double)mx*my;
            if (mask1 != null) {
                count=0;
                for (int i=0; i<mx*my; i++) {
                    if (mask1[i]==true) {
                        biasb+= valsb[i];
                        count++;
                    }
                }
            }
            else {
                for (int i=0; i<mx*my; i++) {
                    biasb+= valsb[i];
                }
            }
            // subtract mean value
            double mean= biasb/count;
            if (mask1 != null) {
                for (int i=0; i<mx*my; i++) {
                    if (mask1[i]==true) valsb[i]-= mean;
                }
            }
            else {
                for (int i=0; i<mx*my; i++) valsb[i]-= mean;
            }
            biasb=0;
        }

        int[] mx2my2= new int[2];
        double[] realxA= copy2power2 (mx, my, valsa, biasa, mx2my2);
        int mx1=mx2my2[0], my1=mx2my2[1];
        // correlation
        double[] realr= xCorrel.correl_2d (realxA, copy2power2 (mx, my, valsb, biasb, mx2my2), mx1, my1);
        double[] shreal = new double [realr.length];

        // shift zero displacement to the image center
        for (int iy=0; iy<my1; iy++) {
            // Quadrant swap as in the float variant: row iy of the shifted field reads row
            // iy-my1/2, wrapped by +my1/2 when negative; e.g. with my1=8, row 0 reads row 4 and
            // row 4 reads row 0.
            int iy2= iy-my1/2;
            iy2= iy2<0 ? iy+my1/2 : iy2;
            for (int ix=0; ix<mx1; ix++) {
                int ix2= ix-mx1/2;
                ix2= ix2<0 ? ix+mx1/2 : ix2;
                shreal[ix+iy*mx1]= realr[ix2+iy2*mx1];
            }
        }

        // find index of maximum and derive x,y-position
        int pos=0;
        double max=shreal[pos];
        for (int i=0; i<shreal.length; i++) {
            if (shreal[i] > max) {
                max=shreal[i];
                pos=i;
            }
        }
        int posx=pos%mx1;
        int posy=pos/mx1;

        // fit polynomial around maximum of correlation image
        pf.funcVal (shreal, mx1, posx, posy);

        // find optimum of fit by gradient steps of decreasing size
        xPolyfit2D pf2r= pf.derivX();
        xPolyfit2D pf2i= pf.derivY();
        double x=0, y=0;
        double oldvalue= pf.funcVal (x, y);
        // The step search is the same as in the float variant: each step is a unit gradient
        // direction scaled by dx and is accepted only if the fitted value grows, so the total move
        // stays below one pixel.
        for (double dx=0.5; dx>1.0e-10; dx/=2) {
            double gx= pf2r.funcVal (x, y);
            double gy= pf2i.funcVal (x, y);
            double norm = Math.sqrt (gx*gx+gy*gy);
            double dxx= dx*gx/norm;
            double dyy= dx*gy/norm;
            double newvalue= pf.funcVal (x+dxx, y+dyy);
            if (newvalue>oldvalue) {
                x+= dxx;
                y+= dyy;
                oldvalue=newvalue;
            }
        }

        // The peak index is converted to a signed shift around the centre of the padded field;
        // e.g. with my1=128 and the peak at posy=60, the shift is 60-64=-4 plus y.
        x= posx-mx1/2+x;
        y= posy-my1/2+y;

        return new double[]{x, y};
    }

    /**
    * Calculate cross correlation of two slices and return translation shift.
    *@param image0 first slice
    *@param image1 second slice
    *@param mx length of image0 and image 1
    *@param pf 1D polynom fit to obtain maximum value of match signal
    *@return translation
    */
    public static double crossMatch (double[] image0, double[] image1, int mx, xPolyfit1D pf) {
        return crossMatch (image0, image1, mx, pf, 'v', null, null);
    }

    /**
    * Match two slices
    * @param bgMode mode for background estimation, 0-zero, b-take border values, v-take mean value
    */
    public static double crossMatch (double[] image0, double[] image1, int mx, xPolyfit1D pf, char bgMode, boolean[] mask0, boolean[] mask1) {

        double[]  valsa= image0.clone();
        if (mask0 != null && mask0.length==valsa.length) {
            for (int i=0; i<mx; i++) {
                if (mask0[i]==false) valsa[i]=0;
            }
        }
        double[]  valsb= image1.clone();
        if (mask1 != null && mask1.length==valsb.length) {
            for (int i=0; i<mx; i++) {
                if (mask1[i]==false) valsb[i]=0;
            }
        }

        // estimate bias of first slice
        double biasa=0;
        if (bgMode=='b') {
            // The 1D border bias is the mean of the two end samples.
            biasa= (valsa[0]+valsa[mx-1])/2.0;
        }
        else if (bgMode=='v') { // mean value
            double count= mx;
            if (mask0 != null) {
                count=0;
                for (int i=0; i<mx; i++) {
                    if (mask0[i]==true) {
                        biasa+= valsa[i];
                        count++;
                    }
                }
            }
            else {
                for (int i=0; i<mx; i++) biasa+= valsa[i];
            }
            // subtract mean value
            double mean= biasa/count;
            if (mask0 != null) {
                for (int i=0; i<mx; i++) {
                    if (mask0[i]==true) valsa[i]-= mean;
                }
            }
            else {
                for (int i=0; i<mx; i++) valsa[i]-= mean;
            }
            biasa=0;
        }
        // estimate bias of second slice
        double biasb=0;
        if (bgMode=='b') {
            biasb= (valsb[0]+valsb[mx-1])/2.0;
        }
        else if (bgMode=='v') { // mean value
            double count= mx;
            if (mask1 != null) {
                count=0;
                for (int i=0; i<mx; i++) {
                    if (mask1[i]==true) {
                        biasb+= valsb[i];
                        count++;
                    }
                }
            }
            else {
                for (int i=0; i<mx; i++) biasb+= valsb[i];
            }
            // subtract mean value
            double mean= biasb/count;
            if (mask1 != null) {
                for (int i=0; i<mx; i++) {
                    if (mask1[i]==true) valsb[i]-= mean;
                }
            }
            else {
                for (int i=0; i<mx; i++) valsb[i]-= mean;
            }
            biasb=0;
        }

        int[] mx2= new int[2];
        double[] realxA= copy2power2 (mx, valsa, biasa, mx2);
        int mx1= mx2[0];
        // correlation
        double[] realr= xCorrel.correl_1d (realxA, copy2power2 (mx, valsb, biasb, mx2));
        double[] shreal= new double[realr.length];

        // shift zero displacement to the center
        for (int ix=0; ix<mx1; ix++) {
            // In 1D the correlation is rotated by half its length so that a zero shift lands at
            // index mx1/2; e.g. with mx1=16, index 8 reads index 0.
            int ix2= ix-mx1/2;
            ix2= ix2<0 ? ix+mx1/2 : ix2;
            shreal[ix]= realr[ix2];
        }

        // find index of maximum
        int pos=0;
        double max=shreal[pos];
        for (int i=0; i<shreal.length; i++) {
            if (shreal[i] > max) {
                max=shreal[i];
                pos=i;
            }
        }
        int posx=pos%mx1;

        // fit polynomial around maximum and search optimum in positive direction
        pf.funcVal (shreal, posx);
        // The result of derivX() is discarded, so the 1D search uses only function values and no
        // gradient.
        pf.derivX();
        double x=0;
        double oldvalue= pf.funcVal (x);
        // In 1D the search only tries positive steps, so a maximum to the left of posx is never
        // reached and the offset x stays in [0, 1).
        for (double dx=0.5; dx>1.0e-10; dx/=2) {
            double newvalue= pf.funcVal (x+dx);
            if (newvalue>oldvalue) {
                x+= dx;
                oldvalue= newvalue;
            }
        }
        return posx-mx1/2+x;
    }

    /**
    * Former matching of two images: mask 1 is applied to image 1 in place, mask 0 is ignored
    * @param bgMode mode for background estimation, 0-zero, b-take border values, v-take mean volume value
    */
    public static double[] crossMatchOLD (double[] image0, double[] image1, int mx, int my, xPolyfit2D pf, char bgMode, boolean[] mask0, boolean[] mask1) {
        // mask1 must be non-null here; it zeroes the caller's image1 in place.
        for (int i=0; i<mx*my; i++) {
            if (mask1[i]==false) image1[i]=0;
        }

        // estimate bias of first image
        double biasa=0;
        if (bgMode=='b') {
            for (int i=0; i<mx; i++) biasa+=image0[i]+image0[i+(my-1)*mx]; // top, bottom
            for (int i=0; i<my; i++) biasa+=image0[i*mx]+image0[(mx-1)+i*mx]; // left, right
            biasa/= 2.0*(mx+my);
        }
        else if (bgMode=='v') {
            double count= (double)mx*my;
            // Unlike crossMatch, the mean is only used as the padding value and is not subtracted
            // from the pixels.
            for (int i=0; i<mx*my; i++) biasa+= image0[i];
            biasa/= count;
        }
        // estimate bias of second image
        double biasb=0;
        if (bgMode=='b') {
            for (int i=0; i<mx; i++) biasb+=image1[i]+image1[i+(my-1)*mx]; // top, bottom
            for (int i=0; i<my; i++) biasb+=image1[i*mx]+image1[(mx-1)+i*mx]; // left, right
            biasb/= 2.0*(mx+my);
        }
        else if (bgMode=='v') {
            double count= (double)mx*my;
            for (int i=0; i<mx*my; i++) biasb+= image1[i];
            biasb/= count;
        }

        int[] mx2my2= new int[2];
        double[] realxA= copy2power2 (mx, my, image0, biasa, mx2my2);
        int mx1=mx2my2[0], my1=mx2my2[1];
        // correlation
        double[] realr= xCorrel.correl_2d (realxA, copy2power2 (mx, my, image1, biasb, mx2my2), mx1, my1);
        double[] shreal = new double [realr.length];

        // shift zero displacement to the image center
        for (int iy=0; iy<my1; iy++) {
            int iy2= iy-my1/2;
            iy2= iy2<0 ? iy+my1/2 : iy2;
            for (int ix=0; ix<mx1; ix++) {
                int ix2= ix-mx1/2;
                ix2= ix2<0 ? ix+mx1/2 : ix2;
                shreal[ix+iy*mx1]= realr[ix2+iy2*mx1];
            }
        }

        // find index of maximum and derive x,y-position
        int pos=0;
        double max=shreal[pos];
        for (int i=0; i<shreal.length; i++) {
            if (shreal[i] > max) {
                max=shreal[i];
                pos=i;
            }
        }
        int posx=pos%mx1;
        int posy=pos/mx1;

        // fit polynomial around maximum of correlation image
        pf.funcVal (shreal, mx1, posx, posy);

        // find optimum of fit by gradient steps of decreasing size
        xPolyfit2D pf2r= pf.derivX();
        xPolyfit2D pf2i= pf.derivY();
        double x=0, y=0;
        double oldvalue= pf.funcVal (x, y);
        // The step search is the same as in crossMatch, with halving steps kept only when the
        // fitted value rises.
        for (double dx=0.5; dx>1.0e-10; dx/=2) {
            double gx= pf2r.funcVal (x, y);
            double gy= pf2i.funcVal (x, y);
            double norm = Math.sqrt (gx*gx+gy*gy);
            double dxx= dx*gx/norm;
            double dyy= dx*gy/norm;
            double newvalue= pf.funcVal (x+dxx, y+dyy);
            if (newvalue>oldvalue) {
                x+= dxx;
                y+= dyy;
                oldvalue=newvalue;
            }
        }

        x= posx-mx1/2+x;
        y= posy-my1/2+y;

        return new double[]{x, y};
    }


    //****************************************************** SUBFUNCTIONS

    /**
    * Copy image and pad with bias such that width and height is a power of 2, required for fft.
    */
    public static double[] copy2power2 (int mx, int my, float[] val, float bias, int[] mx2my2) {
        // Rounds up to the next power of two: mx=300 gives log2≈8.23, so 512; an exact power such
        // as 256 stays 256.
        int mx1 = (int)Math.rint (Math.pow (2,Math.ceil (Math.log (mx)/Math.log (2))));
        int my1 = (int)Math.rint (Math.pow (2,Math.ceil (Math.log (my)/Math.log (2))));
        if (mx2my2 != null) {
            mx2my2[0]= mx1;
            mx2my2[1]= my1;
        }
        return resize (mx, my, mx1, my1, val, bias);
    }

    /**
    * Copy image and pad with bias such that width and height is a power of 2, required for fft.
    */
    public static double[] copy2power2 (int mx, int my, double[] val, double bias, int[] mx2my2) {
        int mx1 = (int)Math.rint (Math.pow (2,Math.ceil (Math.log (mx)/Math.log (2))));
        int my1 = (int)Math.rint (Math.pow (2,Math.ceil (Math.log (my)/Math.log (2))));
        if (mx2my2 != null) {
            mx2my2[0]= mx1;
            mx2my2[1]= my1;
        }
        return resize (mx, my, mx1, my1, val, bias);
    }

    /**
    * Copy slice and pad with bias such that its length is a power of 2, required for fft.
    */
    public static double[] copy2power2 (int mx, double[] val, double bias, int[] mx1a) {
        int mx1 = (int)Math.rint (Math.pow (2,Math.ceil (Math.log (mx)/Math.log (2))));
        if (mx1a != null) {
            mx1a[0]= mx1;
        }
        double[] outa= new double[mx1];
        Arrays.fill (outa,bias);
        // The slice is centred in the padded array; e.g. mx=10 in 16 starts at offset 3. A
        // negative offset would crop symmetrically instead.
        int xa= (mx1-mx)/2;
        if (xa>=0) for (int x=0; x<mx; x++) outa[x+xa]= val[x];
        else for (int x=0; x<mx; x++) outa[x]= val[x-xa];
        return outa;
    }

    /** Resize 2D float[]. */
    public static double[] resize (int mx, int my, int mx1, int my1, float[] val, double bias) {
        double[] out = new double[mx1*my1];
        Arrays.fill (out,bias);
        // The image is centred with floor offsets: 300 in 512 starts at column 106. Negative
        // offsets (target smaller) take the centre part of the source.
        int xa= (mx1-mx)/2;
        int ya= (my1-my)/2;
        if (ya>=0) {
            if (xa>=0) for (int y=0; y<my; y++) for (int x=0; x<mx; x++) out[x+xa+(y+ya)*mx1]= val[x+y*mx];
            else       for (int y=0; y<my; y++) for (int x=0; x<mx; x++) out[x+(y+ya)*mx1]= val[x-xa+y*mx];
        }
        else {
            if (xa>=0) for (int y=0; y<my; y++) for (int x=0; x<mx; x++) out[x+xa+y*mx1]= val[x+(y-ya)*mx];
            else       for (int y=0; y<my; y++) for (int x=0; x<mx; x++) out[x+y*mx1]= val[x-xa+(y-ya)*mx];
        }
        return out;
    }

    /** Resize 2D double[]. */
    public static double[] resize (int mx, int my, int mx1, int my1, double[] val, double bias) {
        double[] out = new double[mx1*my1];
        Arrays.fill (out,bias);
        // Same centring as the float version; the offsets are never negative when called from
        // copy2power2.
        int xa= (mx1-mx)/2;
        int ya= (my1-my)/2;
        if (ya>=0) {
            if (xa>=0) for (int y=0; y<my; y++) for (int x=0; x<mx; x++) out[x+xa+(y+ya)*mx1]= val[x+y*mx];
            else       for (int y=0; y<my; y++) for (int x=0; x<mx; x++) out[x+(y+ya)*mx1]= val[x-xa+y*mx];
        }
        else {
            if (xa>=0) for (int y=0; y<my; y++) for (int x=0; x<mx; x++) out[x+xa+y*mx1]= val[x+(y-ya)*mx];
            else       for (int y=0; y<my; y++) for (int x=0; x<mx; x++) out[x+y*mx1]= val[x-xa+(y-ya)*mx];
        }
        return out;
    }
}
