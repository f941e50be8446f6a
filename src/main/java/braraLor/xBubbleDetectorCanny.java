package braraLor;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import xjava.canny.xzCanny2D;
import xjava.contour.xContour2D;
import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.filter.xFilter;
import xjava.gauss.xGauss;
import xjava.imagegrabber.xImageGrabber;
import xjava.morph.xMorphOps;
import xjava.region.xConRegGrow2D;

/**
 * Bubble Detector uses Canny Algorithm to find edges in image.
 * 
 */

public class xBubbleDetectorCanny extends xBubbleDetector {
  
  /** 
   * Command line start. Show some results with test data.
   * @param args command line arguments (not used)
   */

  public static void main(String args[]) throws InterruptedException {
    
    // path to test data
    String path=xEnv.getEnv("HOME")+"Bilder/ConcreteColors/05-01-07, SB-2 2d/"+
                "16SB2.2_34_2d_poreGrayCut2.tif";
    
    // get image
    xImageGrabber ig=new xImageGrabber(path);
    int mx=ig.getWidth();
    int my=ig.getHeight();
    int[] ima=ig.getInpPixelsCompact();
    xDisplay.DispIma(mx,my,ima,"Original image",true,1);
    
    // set parameters
    int normSizeXY=40;
    double normSigmaXY=40.0;
    double filterLargeDia=100.0;
    double toleranceDia=95.0;
    double thres1=0.0;
    double thres2=120.0;
    double lowThrRel=0.05;
    double highThrRel=0.15;
    double minok=10.0;
    double dd=3.0;
    int sizeXY=5;
    double sigmaXY=1.5;
    boolean doDisp=true;
    
    // run detection
    xBubbleDetectorCanny detector=new xBubbleDetectorCanny(mx,my,ima,normSizeXY,normSigmaXY,filterLargeDia,
                                  toleranceDia,thres1,thres2,lowThrRel,highThrRel,minok,dd,sizeXY,sigmaXY,
                                  doDisp,true,null,null);
    detector.start();
    detector.join();
    boolean[] mask=detector.getMask();
    
    // show result
    if (!doDisp) xBubbleDetectorCanny.displayBubbles(mx,my,ima,mask,true);
  
  }

  /** size of background filter in xy plane */
  private int normSizeXY;
  /** sigma of background filter in xy plane */
  private double normSigmaXY;
  /** large diameter value for stripes elimination filter */
  private double filterLargeDia;
  /** tolerance diameter value for stripes elimination filter */
  private double toleranceDia;
  /** lower threshold for constraint region growing */
  private double thres1;
  /** upper threshold for constraint region growing */
  private double thres2;
  /** lower threshold of Canny algorithm relative to scalation set for Canny algorithm */
  private double lowThrRel;
  /** upper threshold of Canny algorithm relative to scalation set for Canny algorithm */
  private double highThrRel;
  /** minimum difference for bubble boundary (minok) */
  private double minok;
  /** allowed absolute difference between a gray value and and average gray value */
  private double dd; 
  
  /** size of Canny filter in xy plane */
  private int sizeXY;
  /** sigma of Canny filter in xy plane */
  private double sigmaXY;
  
  /** display intermediate results */
  private boolean doDisp;
  
  /** construct a xBubbleDetector object storing the parameters for the bubble detection
   * @param mx image width
   * @param my image height
   * @param ima image (array of gray values)
   * @param normSizeXY filter size of background estimation filter in xy plane
   * @param normSigmaXY sigma value of background estimation filter in xy plane
   * @param filterLargeDia large circle diameter for large contiguous objects elimination filter
   * @param toleranceDia tolerance circle diameter for large contiguous objects elimination filter 
   * @param thres1 lower threshold for region growing
   * @param thres2 higher threshold for region growing
   * @param lowThrRel lower threshold of Canny algorithm relative to scalation set for Canny algorithm
   * @param highThrRel upper threshold of Canny algorithm relative to scalation set for Canny algorithm
   * @param minok minimum difference for bubble detection during region growing
   * @param dd allowed absolute difference between a gray value and and average gray value
   * @param sizeXY Canny filter size in xy plane
   * @param sigmaXY Canny filter sigma value in xy plane
   * @param doDisp display intermediate results
   * @param printLog print progress to log window
   * @param jTextAreaLogInfo text area where to show progress message 
   * @param jScrollPaneLogInfo scrollPane object of jtextAreaLogInfo
   */
  public xBubbleDetectorCanny(int mx,int my,int[] ima,int normSizeXY,double normSigmaXY,
                              double filterLargeDia,double toleranceDia,
                              double thres1,double thres2,double lowThrRel,double highThrRel,
                              double minok, double dd,int sizeXY,double sigmaXY,
                              boolean doDisp,boolean printLog,JTextArea jTextAreaLogInfo,
                              JScrollPane jScrollPaneLogInfo){

    this.mx=mx;
    this.my=my;
    this.ima=ima;
    
    this.normSizeXY=normSizeXY;
    this.normSigmaXY=normSigmaXY;
    
    this.filterLargeDia=filterLargeDia;
    this.toleranceDia=toleranceDia;
    
    this.thres1=thres1;
    this.thres2=thres2;
    
    this.lowThrRel=lowThrRel;
    this.highThrRel=highThrRel;
    
    this.minok=minok;
    this.dd=dd;
    
    this.sizeXY=sizeXY;
    this.sigmaXY=sigmaXY;
    
    this.doDisp=doDisp;
    
    this.printLog=printLog;
    this.jTextAreaLogInfo=jTextAreaLogInfo;
    this.jScrollPaneLogInfo=jScrollPaneLogInfo;
    
  }
  
  /** detect bubbles using Canny algorithm*/
  public void run(){
      // The mask is set to null when detection was cancelled.
      setMask(detectBubbles(mx, my, ima, normSizeXY, normSigmaXY, filterLargeDia, toleranceDia, thres1, thres2,
                            lowThrRel, highThrRel, minok, dd, sizeXY, sigmaXY, doDisp, printLog,
                            jTextAreaLogInfo, jScrollPaneLogInfo));
  }
  
  /** detect bubbles in a picture
   * @param mx image width
   * @param my image height
   * @param ima image (array of gray values)
   * @param normSizeXY filter size of background estimation filter in xy plane
   * @param normSigmaXY sigma value of background estimation filter in xy plane
   * @param filterLargeDia large circle diameter for large contiguous objects elimination filter
   * @param toleranceDia tolerance circle diameter for large contiguous objects elimination filter 
   * @param thres1 lower threshold for region growing
   * @param thres2 higher threshold for region growing
   * @param lowThrRel lower threshold of Canny algorithm relative to scalation set for Canny algorithm
   * @param highThrRel upper threshold of Canny algorithm relative to scalation set for Canny algorithm
   * @param minok minimum difference for bubble detection during region growing
   * @param dd allowed absolute difference between a gray value and and average gray value
   * @param sizeXY Canny filter size in xy plane
   * @param sigmaXY Canny filter sigma value in xy plane
   * @param doDisp display intermediate results
   * @param printLog print progress to log window
   * @param jTextAreaLogInfo text area where to show progress message 
   * @param jScrollPaneLogInfo scrollPane object of jtextAreaLogInfo
   * @return mask of pixels where bubbles were found*/
  public boolean[] detectBubbles(int mx,int my,int[] ima,int normSizeXY,double normSigmaXY,
                                 double filterLargeDia,double toleranceDia,
                                 double thres1,double thres2,double lowThrRel,double highThrRel,
                                 double minok, double dd,int sizeXY,double sigmaXY,
                                 boolean doDisp,boolean printLog,JTextArea jTextAreaLogInfo,
                                 JScrollPane jScrollPaneLogInfo){
    
    // Cancelling returns null at every stage, never a partial mask.
    if (getCanceled()) return null;
    
    // change image size to power of 2
    if (printLog) addPrintLog("set image size to power of two...");
    // Factor 1.0 pads only up to the next power of two. Because of that, mx2 is below 2*mx and the
    // mirrored strip is wide enough to fill the padding.
    Object[] objects=setPower2(mx,my,ima,1.0);
    int mx2=((Integer)objects[0]).intValue(); // new image width
    int my2=((Integer)objects[1]).intValue(); // new image height
    int[] ima2=(int[])objects[2]; // contains the new image in array format (pixels)
    if (getCanceled()) return null;
    if (printLog) addPrintLog("image size old: "+mx+", "+my);
    if (printLog) addPrintLog("image size new: "+mx2+", "+my2);
    if (doDisp) addDisplay(xDisplay.DispIma(mx2,my2,ima2,"Replicated image",false,1));
    
    // convert gray value ima to double array
    double[] imad=new double[ima2.length]; // array containing the image as double
    double meanval=0.0; // mean gray value of the image
    for (int i=0;i<ima2.length;i++){
      imad[i]=(double)ima2[i];
      meanval+=imad[i];
    }
    // The mean is taken over the padded image, mirrored copies included.
    meanval/=(double)ima2.length;
    
    // normalize image
    if (normSizeXY>0 && normSigmaXY>0.0){
      if (getCanceled()) return null;
      if (printLog) addPrintLog("normalize image...");
      if (getCanceled()) return null;
      
      // The mean is logged before the background is removed.
      if (printLog) addPrintLog("meanval: "+meanval);
      
      // normalization using background filter
      imad=xGauss.gauss2D(imad,mx2,my2,normSigmaXY,normSigmaXY,normSizeXY,normSizeXY);
      if (doDisp) addDisplay(xDisplay.DispIma(mx2,my2,imad,"background image",false,1));
      // The smoothed background is subtracted and the mean added back, so the overall gray level
      // is kept. Example: pixel 80, background 100, mean 90 gives 70.
      for (int i=0;i<ima2.length;i++) imad[i]=(double)ima2[i]-imad[i]+meanval;
      if (doDisp) addDisplay(xDisplay.DispIma(mx2,my2,imad,"normalized image",false,1));
    }
    // convert gray value ima to float array
    float[] imaf=new float[ima2.length];
    // A float copy is needed because the frequency filter takes a float array.
    for (int i=0;i<ima2.length;i++) imaf[i]=(float)imad[i];
        
    // eliminate large contiguous objects (stripes)
    if (filterLargeDia>0.0){
      if (getCanceled()) return null;
      if (printLog) addPrintLog("eliminate vertical stripes...");
      // Filtering runs on the padded power-of-two image.
      imaf=xFilter.fftFilt(mx2,my2,imaf,filterLargeDia,0.0,2,toleranceDia);
      // The cast to int truncates toward zero; values are not rounded or clamped.
      for (int i=0;i<ima2.length;i++) ima2[i]=(int)imaf[i];
      if (doDisp) addDisplay(xDisplay.DispIma(mx2,my2,ima2,"Stripes elimination",false,1));
    } else {
      for (int i=0;i<ima2.length;i++) ima2[i]=(int)imaf[i];
    }
    
    // resize image (back to original size)
    if (getCanceled()) return null;
    if (printLog) addPrintLog("reduce image size...");
    // Only the top-left mx by my block is copied back. The source uses the padded stride mx2, and
    // the target uses mx.
    int ima3[]=new int[ima.length];
    for (int y=0;y<my;y++){
      for (int x=0;x<mx;x++){
        ima3[x+y*mx]=ima2[x+y*mx2];
      }
    }
    ima2=ima3;
    
    // detect bubbles using region growing and Canny algorithm
    if (getCanceled()) return null;
    if (printLog) addPrintLog("constrained region growing combined with canny image...");
    // An 8-neighbourhood is used, with the same Canny filter size and sigma in x and y.
    boolean[] mask=conreggro1uoAllCanny(mx,my,ima2,8,thres1,thres2,lowThrRel,highThrRel,minok,dd,sizeXY,sizeXY,
                                        sigmaXY,sigmaXY,doDisp,printLog,jTextAreaLogInfo);
    
    if (getCanceled()) return null;
    
    // display mask and return value
    if (doDisp) addDisplay(displayBubbles(mx,my,ima,mask,false));
 
    if (printLog) addPrintLog("bubble detection finished.");

    return mask;
    
  }

  /** get picture power of two size from array
   * @param mx image width
   * @param my image height
   * @param ima image (aray of gray values)
   * @param factor increase size by this factor
   * @return Object array containing new image width and height and array containing the image*/
  public static Object[] setPower2(int mx,int my,int[] ima,double factor){

    // get power of two size
    int mx2=2;while (mx2<factor*(double)mx) mx2*=2;
    int my2=2;while (my2<factor*(double)my) my2*=2;

    int[] tmpima=new int[mx2*my2];

    // copy pixels from old image to bigger image
    // and add mirrored copies of the image over the edges of the new image
    for (int y=0;y<my;y++){
      for (int x=0;x<mx;x++){
        // The mirrored copies keep the padded border continuous with the image, so the frequency
        // filter sees fewer hard edges at the seams. Example with mx=5 and mx2=8: target column 5
        // takes source column 4, and column 7 takes source column 2.
        tmpima[x+y*mx2]=ima[x+y*mx];
        if (x+mx<mx2) tmpima[(x+mx)+y*mx2]=ima[(mx-1-x)+y*mx];
        if (y+my<my2) tmpima[x+(y+my)*mx2]=ima[x+(my-1-y)*mx];
        // The corner block is mirrored in both directions so it joins the right and bottom copies
        // without a step.
        if (x+mx<mx2 && y+my<my2) tmpima[(x+mx)+(y+my)*mx2]=ima[(mx-1-x)+(my-1-y)*mx];
      }
    }

    // fill memory with various objects (image width, image height, array)
    Object[] output=new Object[3];
    output[0]=new Integer(mx2);
    output[1]=new Integer(my2);
    output[2]=tmpima;
    return output;

  }
  
  /** display bubble mask as contour image
   * @param mx image width
   * @param my image height
   * @param ima gray values which bubble mask should be displayed in
   * @param mask contains the bubbles as pixels
   * @param exitOnWindow exit when the window is closed
   * @return xDisplay object of show window
   */
  public static xDisplay displayBubbles(int mx,int my,int[] ima,boolean[] mask,boolean exitOnWindow){

    // generate contour
    xContour2D cc=new xContour2D(mx,my,mask);
    cc.toContour();
    int[][][] cont=cc.getCont();

    // show data and contour
    int[] ima2=new int[ima.length];
    for (int i=0;i<ima.length;i++){
      int gval=ima[i];
      // Gray values are clamped to 0..255 because Color rejects components outside that range.
      if (gval<0) gval=0;
      if (gval>255) gval=255;
      ima2[i]=(new Color(gval,gval,gval)).getRGB();
    }
    for (int i=0;i<cont.length;i++){
      // Each contour point holds x at index 0 and y at index 1, drawn in red over the gray image.
      for (int j=0;j<cont[i].length;j++) ima2[cont[i][j][0]+cont[i][j][1]*mx]=(new Color(255,0,0)).getRGB();
    }
    
    xDisplay xdisp=null;
    xdisp=new xDisplay("Bubble mask");
    xdisp.keepRel=true;
    xdisp.exitOnWindow=exitOnWindow;
    xdisp.trueColor=true;
    xdisp.xdisp(mx,my,ima2);

    return xdisp;
    
  }
  
  /** Constrained region growing using Canny algorithm
   * @param mx picture size in x direction
   * @param my picture size in y direction
   * @param ima2 picture (aray of gray values)
   * @param n neighbourhood passed to region growing (4 or 8 points)
   * @param toleranceb lower gray value threshold for region growing
   * @param toleranced upper gray value threshold for region growing
   * @param lowThrRel lower threshold of Canny algorithm relative to scalation set for Canny algorithm
   * @param highThrRel upper threshold of Canny algorithm relative to scalation set for Canny algorithm
   * @param minok minimum difference for bubble detection during region growing
   * @param dd allowed absolute difference between a gray value and and average gray value
   * @param sizex filter size in x direction
   * @param sizey filter size in y direction
   * @param sigmax sigma value in x direction
   * @param sigmay sigma value in y direction
   * @param doDisp display results as ima mask
   * @param printLog print progress to log window
   * @param jTextAreaLogInfo text area where to show progress message 
   * @return boolean mask of found bubble pixels
   */
  public boolean[] conreggro1uoAllCanny(int mx,int my,int[] ima2,int n,
                                        double toleranceb,double toleranced,double lowThrRel,double highThrRel,
                                        double minok, double dd,
                                        int sizex,int sizey,double sigmax,double sigmay,
                                        boolean doDisp,boolean printLog,JTextArea jTextAreaLogInfo){

    // Both slots start as null. If lowThrRel is 1.0 or more, Canny is skipped, so cannyima[0]
    // stays null and every pixel becomes a possible seed.
    int[][] cannyima=new int[2][];
    if (lowThrRel<1.0){

      // This value is passed to the Canny run as a double.
      int canny_size_extra=20;

      cannyima=xzCanny2D.xRunCanny2D(mx,my,new int[][]{ima2},
                                     false,true,false,false,true,
                                     sizex,sizey,sigmax,sigmay,
                                     canny_size_extra*1.0,
                                     lowThrRel,highThrRel);
    
      if (doDisp) addDisplay(xDisplay.DispIma(mx,my,cannyima[0],"Canny image",false,1));
    
    }
    
    double canny_thres1=lowThrRel*20.0;
    double canny_thres2=highThrRel*20.0;

    // create result image for ALL bubbles
    boolean[] all=conreggro1uoAll2(mx,my,n,toleranceb,toleranced,-1.0,0.0,minok,dd,ima2,cannyima[0],
                                   printLog,jTextAreaLogInfo);

    // Cancelling returns null instead of a partial mask.
    if (getCanceled()) return null;

    // add dilated border pixels whose gray value lies between the thresholds
    xMorphOps mops=new xMorphOps(mx,my,1,1.0,1.0,1.0,all);
    // A disk of radius 1.0 adds a one-pixel ring around every found region.
    mops.strelBa(1.0); // create a disk shaped structuring element.
    int[] ref=mops.dilate();
    // ref holds pixel indices from the dilation. Ring pixels are added only if strictly between
    // the thresholds, whereas growing uses inclusive bounds.
    for (int i=0;i<ref.length;i++) if (toleranceb<ima2[ref[i]] && ima2[ref[i]]<toleranced) all[ref[i]]=true;

    return all;

  }
  
  /**
   * Constrained region growing for all bubbles in a picture.
   * Region growing is started next to each Canny edge pixel (or each pixel if no Canny image is given)
   * at the first neighbour within the thresholds, provided no neighbour has a lower gray value.
   * @param mx picture size in x direction
   * @param my picture size in y direction
   * @param n neighbourhood passed to region growing (4 or 8 points)
   * @param tolerance1 lower gray value threshold for region growing
   * @param tolerance2 upper gray value threshold for region growing
   * @param cannyMin lower threshold for canny values of grown pixels
   * @param cannyMax upper threshold for canny values of grown pixels
   * @param minok minimum difference for bubble detection during region growing
   * @param dd allowed absolute difference between a gray value and and average gray value
   * @param ima2 picture as int array (usually gray values)
   * @param canny Canny transform of image
   * @param showProgress show progress in percent
   * @param textArea text area where to show progress message 
   * @return boolean array of pixels where bubbles have been found (width x height)
   */
  public boolean[] conreggro1uoAll2(int mx,int my,int n,double tolerance1,double tolerance2,
                                    double cannyMin,double cannyMax,
                                    double minok,double dd,int[] ima2,int[] canny,
                                    boolean showProgress,JTextArea textArea){

    // If the image or Canny array is shorter than mx*my, the method returns null instead of
    // indexing out of range.
    if (ima2==null || ima2.length<mx*my || (canny!=null && canny.length<mx*my)) return null;

    int nelements=ima2.length;
    
    // NEXT contains the offsets of the 8 nearest neighbours
    int[][] next8=new int[][]{{1,1,0,-1,-1,-1,0,1},{0,1,1,1,0,-1,-1,-1}};
    int[] next=new int[next8[0].length];
    // Each neighbour offset is flattened to one index step. Example with mx=100: (-1,-1) becomes
    // -101 and (1,1) becomes 101.
    for (int i=0;i<next.length;i++) next[i]=next8[0][i]+next8[1][i]*mx;

    boolean[] unfound=new boolean[nelements];

    int oldval=-1;
    // The existing log text is kept, so the percentage is appended to it instead of replacing it.
    String oldstring=(textArea!=null)?textArea.getText():"";
    for (int i=0;i<nelements;i++){

      if (getCanceled()) return null;
      
      if (showProgress){
        // Integer percent, so the output changes at most 101 times, not once per pixel.
        int val=100*i/nelements;
        if (val!=oldval){
          oldval=val;
          if (textArea==null){
            // Three backspaces overwrite the previous percentage on the console.
            System.out.print("\b\b\b"+val+"%");
          } else {
            textArea.setText(oldstring+val+"%");
          }
        }
      }

      // start only next to edge pixels
      if (canny!=null && canny[i]==0) continue;

      boolean ok=false;
      int seedval1=0;

      // search the first neighbour that is not yet found and lies within the thresholds
      int j=0;
      // j stops at the first neighbour that qualifies. That same j is used below to locate the
      // seed.
      while (!ok && j<next.length){
        if (0<=i%mx+next8[0][j] && i%mx+next8[0][j]<mx &&
            0<=i/mx+next8[1][j] && i/mx+next8[1][j]<my &&
            (!unfound[i+next[j]]) &&
            tolerance1<=ima2[i+next[j]] && ima2[i+next[j]]<=tolerance2 &&
            (canny==null || (cannyMin<=canny[i+next[j]] && canny[i+next[j]]<=cannyMax))
           ){
          // Pixels already marked true in unfound are skipped, so no region is grown twice from
          // the same pixel.
          ok=true; seedval1=ima2[i+next[j]];
        } else {
          j++;
        }
      }

      // reject the seed if a neighbour has a lower gray value
      if (ok==true){
        // A seed is dropped if any in-image neighbour of pixel i is strictly darker than it, so
        // growing starts at a local low.
        for (int k=0;k<next.length;k++){
          if (0<=i%mx+next8[0][k] && i%mx+next8[0][k]<mx &&
              0<=i/mx+next8[1][k] && i/mx+next8[1][k]<my){
            if (ima2[i+next[k]]<seedval1) ok=false;
          }
        }
      }

      if (ok==true){

        // Seed coordinates are recovered from the flat index using row width mx.
        int seedx2=(i+next[j])%mx;
        int seedy2=(i+next[j])/mx;

        // now region growing for pixel i+next[j]
        int[] region=xConRegGrow2D.conreggro1uo(mx,my,seedx2,seedy2,n,tolerance1,tolerance2,cannyMin,cannyMax,
                                                minok,dd,ima2,canny);

        // OR operation with results of each growing segment
        if (region!=null && region.length>0){
          // Each grown region is ORed into the result. Later start points then skip these pixels.
          for (int k=0;k<region.length;k++) unfound[region[k]]=true;
        }

      }

    }

    // Cancelling after the loop also returns null, so callers must check for null.
    if (getCanceled()) return null;

    // The final 100% is written even when the last integer percent shown was 99.
    if (showProgress){
      if (textArea==null){
        System.out.print("\b\b\b100%");
      } else {
        textArea.setText(oldstring+"100%");
      }
    }

    // The newline ends the console progress line only when no text area is used.
    if (showProgress && textArea==null) System.out.println();

    return unfound;

  }

}
