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
 * Detects bubbles via local thresholds and canny filter
 * <p>Title: xBubbleDetectorCanny</p>
 * <p>Description: 
 * <ul>
 * <li>normalisation of the background with gaussian filter (neglegted if values <= 0)</li>
 * <li>suppression of vertical stripes via fourier filter (neglegted if values <= 0)</li>
 * <li>constrained region growing within the grey value thresholds, started at canny edge points</li>
 * <li>dilation of the mask by pixels within the grey value thresholds</li> 
 * </ul></p>
 */
public class xBubbleDetectorCanny extends xBubbleDetector {
	private int normSizeXY;
	private double normSigmaXY;
	private double filterLargeDia;
	private double toleranceDia;
	private double thres1;
	private double thres2;
	private double lowThrRel;
	private double highThrRel;
	private double minok;
	private double dd;
	private int sizeXY;
	private double sigmaXY;
	private boolean doDisp;

/**
 * main test method
 * @param args String[]
 */
public static void main(String[] args) {
	String HOME = xEnv.getEnv("HOME");
	String filnam=HOME+"Bilder/ConcreteColors/05-01-07, SB-2 2d/"+"16SB2.2_34_2d_poreGrayCut2.tif";
	xImageGrabber imgr = new xImageGrabber(filnam);
	int mx=imgr.getWidth();
	int my=imgr.getHeight();
	int[] ima=imgr.getInpPixelsCompact();
	xDisplay.DispIma(mx,my,ima,"Original image",true,1);
	// set input parameters
	int normSizeXY=40;
	double normSigmaXY=40.; // gauss filter size for normalisation
	double filterLargeDia=100.; // if <= 0 then no filter
	double toleranceDia=95.; // if <= 0 then no filter
	double thres1=0.; // set low threshold
	double thres2=120.; // set high threshold
	double lowThrRel=0.05;
	double highThrRel=0.15;
	double minok=10; // for 2nd region growing
	double dd=3.; // max difference 
	int sizeXY=5;
	double sigmaXY=1.5;
	boolean doDisp=true;
	boolean printLog=true;
	// call the actual bubble detection method
	xBubbleDetectorCanny bubbleDetector = new xBubbleDetectorCanny(mx,my,ima,normSizeXY,normSigmaXY,
			filterLargeDia,toleranceDia,
			thres1,thres2,lowThrRel,highThrRel,
			minok,dd,
			sizeXY,sigmaXY,doDisp,printLog,
			null,null); // use System.out as info output
	boolean[] msk=bubbleDetector.getMask();
	// display the result
	if (!doDisp) {
		displayBubbles(mx,my,ima,msk,true);
	}
}
/**
 * constructor 
 *
 */
public xBubbleDetectorCanny(int mx,int my,int[] ima,int normSizeXY,double normSigmaXY,double filterLargeDia,
		double toleranceDia,	double thres1,double thres2,double lowThrRel,double highThrRel,double minok,double dd,
		int sizeXY,double sigmaXY,boolean doDisp,boolean printLog,
		JTextArea jTextAreaLogInfo,JScrollPane jScrollPaneLogInfo) {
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
/**
 * run the bubble detection in a separate thread
 */
@Override
public void run() {
	boolean[] msk=detectBubbles(mx,my,ima,normSizeXY,normSigmaXY,filterLargeDia,
			toleranceDia,	thres1,thres2,lowThrRel,highThrRel,
			minok,dd,sizeXY,sigmaXY,doDisp,printLog,jTextAreaLogInfo,jScrollPaneLogInfo);
	setMask(msk);
}
/**
 * detect bubbles in image
 * @param mx int
 * @param my int
 * @param ima int[]
 * @param normSizeXY // total width/height for the gauss filter 
 * @param normSigmaXY // width/height of the gaussian distribution for filtering (if 0 then no normalisation) 
 * @param filterLargeDia // large diameter for FFT elimination of vertical stripes (if <= 0 then no filter)
 * @param toleranceDia  		// diameter tolerance for the FFT filter 
 * @param thres1 double // grey value threshold 
 * @param thres2 double // grey value threshold 
 * @param lowThrRel double // lower grey value difference threshold  (if >= 1 then no Canny image)
 * @param highThrRel double // higher grey value difference threshold 
 * @param printLog boolean // toggle logging
 * @return boolean[] bubble mask, null if canceled
 */
public boolean[] detectBubbles(int mx,int my,int[] ima,int normSizeXY, double normSigmaXY,double filterLargeDia, double toleranceDia,
				double thres1,double thres2,double lowThrRel,double highThrRel,
				double minok,double dd,
				int sizeXY,double sigmaXY,boolean doDisp,boolean printLog,
				JTextArea jTextAreaLogInfo,JScrollPane jScrollPaneLogInfo) {
	if (getCanceled()) return null;
	if (printLog) addPrintLog("set image size to power of two...");
	// Pads to a power of two with mirrored copies, presumably so the FFT stripe filter further
	// down gets sizes it can use; e.g. 300x200 becomes 512x256.
	Object[] obj = setPower2(mx,my,ima,1.0); // all sizes are power of 2
	int nmx=((Integer)obj[0]).intValue();
	int nmy=((Integer)obj[1]).intValue();
	int[] iima=(int[])obj[2];
	if (getCanceled()) return null;
	if (printLog) addPrintLog("image size old: "+mx+", "+my);
	if (printLog) addPrintLog("image size new: "+nmx+", "+nmy);
	if (doDisp) addDisplay(xDisplay.DispIma(nmx,nmy,iima,"Replicated image",false,1));
	// normalise background
	double[] gima=new double[iima.length];
	double meanval=0;
	for (int ii=0; ii < iima.length; ii++) {
		gima[ii]=iima[ii]; 
		meanval+=gima[ii];
	}
	// Mean of the padded image, mirrored copies included; it is added back after subtraction so
	// the grey level stays near its old range and thres1/thres2 still apply.
	meanval/=iima.length;
	// Both size and sigma must be positive; otherwise gima is just the unnormalised copy.
	if (normSizeXY > 0 && normSigmaXY > 0) {
		if (getCanceled()) return null;
		if (printLog) addPrintLog("normalize image...");
		if (getCanceled()) return null;
		if (printLog) addPrintLog("meanval: "+meanval);
		gima=xGauss.gauss2D(gima,nmx,nmy,normSigmaXY,normSigmaXY,normSizeXY,normSizeXY);
		if (doDisp) addDisplay(xDisplay.DispIma(nmx,nmy,gima,"background image",false,1));
		for (int ii=0; ii < iima.length; ii++) {
			// Original minus blurred background plus mean flattens slow illumination changes.
			gima[ii] = iima[ii] - gima[ii] + meanval; 
		}
		if (doDisp) addDisplay(xDisplay.DispIma(nmx,nmy,gima,"normalized image",false,1));
	}
	// fima is filled even when the FFT filter is skipped; iima is then taken from it unfiltered,
	// so normalisation reaches the later steps either way.
	float[] fima = new float[iima.length];
	for (int ii=0; ii < iima.length; ii++) fima[ii] = (float)gima[ii];
	// eliminate vertical stripes
	if (filterLargeDia > 0) {
		if (getCanceled()) return null;
		if (printLog) addPrintLog("eliminate vertical stripes...");
		double filterSmallDia=0.;
		int stripesHorVert=2;
		fima = xFilter.fftFilt(nmx,nmy,fima,filterLargeDia,filterSmallDia,stripesHorVert,toleranceDia);
		// Casting to int truncates toward zero, so negative or fractional filter output is cut,
		// not rounded.
		for (int ii=0; ii < iima.length; ii++) iima[ii] = (int)fima[ii];	
		if (doDisp) addDisplay(xDisplay.DispIma(nmx,nmy,iima,"Stripes elimination",false,1));
	} else {
		for (int ii=0; ii < iima.length; ii++) iima[ii] = (int)fima[ii];
	}
	// reduce image size to original 
	if (getCanceled()) return null;
	if (printLog) addPrintLog("reduce image size...");
	// Crops back to the top-left mx x my block, which holds the unmirrored data; the row stride
	// changes from nmx to mx.
	int[] niima = new int[ima.length]; // ima is unchanged
	for (int jj=0; jj < my; jj++) {
		for (int ii=0; ii < mx; ii++) {
			niima[ii+jj*mx] = iima[ii+jj*nmx];
		}
	}
	iima=niima;
	// find connected regions within the grey value thresholds
	if (getCanceled()) return null;
	if (printLog) addPrintLog("constrained region growing combined with canny image...");
	int neighbours=8;
	boolean[] msk=conreggro1uoAllCanny(mx,my,iima,neighbours, 
			thres1,thres2,lowThrRel,highThrRel,minok,dd,
			sizeXY,sizeXY,sigmaXY,sigmaXY,doDisp,printLog,jTextAreaLogInfo);
	if (getCanceled()) return null;
	if (doDisp) addDisplay(displayBubbles(mx,my,ima,msk,false));
	if (printLog) addPrintLog("bubble detection finished.");
	return msk;
} 
/**
 * set image to size that is a power of two, the added area is filled with mirrored copies
 * @param mx int
 * @param my int
 * @param ima int[]
 * @param fkt double
 * @return Object[] (new mx, new my, int[] new image)
 */
public static Object[] setPower2(int mx, int my,int[] ima, double fkt) {
	int ii,jj,kk;
	// get enlarged image size (power of 2)
	for (ii=2; ii < fkt*mx; ii*=2) ;
	int nmx=ii;
	for (ii=2; ii < fkt*my; ii*=2) ;
	int nmy=ii;
	// set image
	int[] nima = new int[nmx*nmy];
	// Each source pixel is written to up to four places: itself, its horizontal mirror, its
	// vertical mirror and the diagonal mirror. The bounds checks stop the mirrors at the padded
	// edge, so padding wider than the image is left at 0.
	for (kk=0; kk < my; kk++)	for (jj=0; jj < mx; jj++) {
		nima[jj+kk*nmx] = ima[jj+kk*mx];
		if (jj+mx<nmx) nima[mx+jj+kk*nmx] = ima[(mx-1)-jj+kk*mx];
		if (kk+my<nmy) nima[jj+(my+kk)*nmx] = ima[jj+(my-1-kk)*mx];
		if (jj+mx<nmx && kk+my<nmy)
			nima[mx+jj+(my+kk)*nmx] = ima[(mx-1)-jj+(my-1-kk)*mx];
	}
	// return new image and image size
	return new Object[] {new Integer(nmx),new Integer(nmy),nima};
}
/**
 * display bubbles and delete image window ("exit on close" or no)
 * @param mx int
 * @param my int
 * @param ima int[] // grey image corresponding to binary mask 
 * @param msk boolean[] // binary mask
 * @param exitOnWindow boolean
 * @return xDisplay
 */
public static xDisplay displayBubbles(int mx, int my, int[] ima, boolean[] msk, boolean exitOnWindow) {
	xContour2D cont = new xContour2D(mx,my,msk);
	cont.toContour();
	int[][][] contour = cont.getCont(); 
	int ival;
	int[] colima = new int[ima.length];
	for (int ii=0; ii < ima.length; ii++) {
		ival=ima[ii];
		if (ival<0) ival=0;
		if (ival>255) ival=255;
		// Grey values are clamped to 0..255 because Color throws on components out of that range.
		colima[ii] = 	new Color(ival,ival,ival).getRGB();
	}
	for (int kk=0; kk < contour.length; kk++) {
		for (int jj=0; jj < contour[kk].length; jj++) {
			// Contour points are x,y pairs and are turned into linear indices with row stride mx.
			colima[contour[kk][jj][0] + contour[kk][jj][1]*mx] =	new Color(255,0,0).getRGB();
		}
	}
	xDisplay ddd=null;
	ddd = new xDisplay("Bubble mask");
	ddd.keepRel=true;
	ddd.exitOnWindow=exitOnWindow;
	ddd.trueColor=true;
	ddd.xdisp(mx,my,colima);
	return ddd;
}
/**
 * All region growing from all possible points combined with a canny image
 * @param mx int
 * @param my int
 * @param ima int[]
 * @param neighbours int (4 or 8)
 * @param thres1 double
 * @param thres2 double
 * @param lowThrRel double (if >= 1 then no Canny image)
 * @param highThrRel double
 * @param minoka double
 * @param dd double
 * @return boolean[] //  len ==mx*my
 */
public boolean[] conreggro1uoAllCanny(int mx, int my,int[] ima,int neighbours, 
		double thres1,double thres2,double lowThrRel,double highThrRel,
		double minoka,double dd,
		int sizeX,int sizeY,double sigmaX,double sigmaY,boolean dispCanny,boolean printLog,
		JTextArea jTextAreaLogInfo) {
	double scalfakt=20.0;
	boolean onlyGauss=false;
	boolean connect=true;
	boolean dispHighLow=false;
	boolean calcAng=false;
	boolean nonMax=true;
	// canny[0] stays null when lowThrRel >= 1; conreggro1uoAll2 then treats every pixel as a seed
	// and ignores imab.
	int[][] canny=new int[2][];
	if (lowThrRel < 1) {
		canny=xzCanny2D.xRunCanny2D(mx,my,new int[][]{ima},onlyGauss,connect,dispHighLow,calcAng,nonMax,
				sizeX,sizeY,sigmaX,sigmaY,scalfakt,lowThrRel,highThrRel);
		if (dispCanny) addDisplay(xDisplay.DispIma(mx,my,canny[0],"Canny image",false,1));
	}
	// 2nd region growing with Canny (if not filtered out)
	lowThrRel*=scalfakt;
	highThrRel*=scalfakt;
	// thres1b=-1 and thres2b=0 accept only imab values that are 0 or -1, so growing spreads over
	// non-edge pixels and stops at Canny edges.
	double thres1b = -1;
	double thres2b = 0;
	boolean[] msk = conreggro1uoAll2(mx,my,neighbours,
			thres1,thres2,thres1b,thres2b,minoka,dd,
			ima,canny[0],
			printLog,jTextAreaLogInfo);
	if (getCanceled()) return null;
	// dilate the mask and add the dilated pixels within the thresholds
	xMorphOps app=new xMorphOps(mx,my,1,1.,1.,1.,msk);
	double rr=1;
	app.strelBa(rr);
	int[] dilvox = app.dilate(); // dilated voxels
	for (int ii=0; ii < dilvox.length; ii++) {
		if (thres1 < ima[dilvox[ii]] && ima[dilvox[ii]] < thres2) msk[dilvox[ii]] = true;
	}
	return msk;
}
/**
 * All region growing from all possible points with 2 images
 * @param mx int
 * @param my int
 * @param neighbours int (4 or 8)
 * @param thres1a double // for imaa
 * @param thres2a double // for imaa
 * @param thres1b double // for imab
 * @param thres2b double // for imab
 * @param minoka double
 * @param dd double
 * @param imaa int[]
 * @param imab int[] if ==null then only imaa is used
 * @param printLog boolean
 * @return boolean[] //  len ==mx*my
 */
public boolean[] conreggro1uoAll2(int mx, int my,int neighbours, double thres1a,double thres2a,
		double thres1b,double thres2b,double minoka,double dd,int[] imaa,int[] imab,boolean printLog,
		JTextArea jTextAreaLogInfo) {
	if (imaa == null) return null;
	if (imaa.length < mx*my) return null;
	if (imab != null && imab.length < mx*my) return null;
	int[][] off=new int[2][];
	// Eight neighbours counter-clockwise starting east. All eight are always scanned, even when
	// neighbours is 4; that value only goes to the region-growing call.
	int[] offX=new int[8]; off[0]=offX; offX[0]=1; offX[1]=1; offX[2]=0; offX[3]=-1; offX[4]=-1; offX[5]=-1; offX[6]=0; offX[7]=1; 
	int[] offY=new int[8]; off[1]=offY; offY[0]=0; offY[1]=1; offY[2]=1; offY[3]=1; offY[4]=0; offY[5]=-1;offY[6]=-1;offY[7]=-1; 
	// linear offsets of the neighbours
	int[] noff=new int[off[0].length];
	// Linear offset dx+dy*mx; e.g. offset (-1,1) with mx=100 gives 99.
	for (int kk=0; kk < noff.length; kk++) noff[kk] = off[0][kk]+off[1][kk]*mx;
	boolean[] res = new boolean[imaa.length];
	// start region growing
	int px,py; // position of point
	int[] grbuf; // growbuf
	int altproz=-1; // for printLog
	String infoLog=(jTextAreaLogInfo == null) ? "" : jTextAreaLogInfo.getText();
	for (int ii=0; ii < imaa.length; ii++) {
		if (getCanceled()) return null;
		// Progress is updated only when the whole percent changes; the backspaces overwrite the
		// previous number on the console.
		if (printLog && 100*ii/imaa.length != altproz) {
			altproz=100*ii/imaa.length;
			if (jTextAreaLogInfo == null) System.out.print("\b\b\b"+altproz+"%");
			else jTextAreaLogInfo.setText(infoLog+altproz+"%");
		}
		// Seeds are taken only at nonzero imab pixels, which are the edge points when a Canny
		// image is given.
		if ((imab == null || imab[ii] != 0) ) { // only at points of imab
			boolean gefunden=false;
			int jj=0; int val=0;
			// Picks the first neighbour in offset order that is not yet marked and lies within
			// both threshold ranges.
			while (!gefunden && jj < noff.length ) { // look into the image around the given position
				// The x test uses dx and the y test uses dy of the neighbour offset.
				if ((ii%mx+off[0][jj] >= 0) && (ii%mx+off[0][jj] < mx)
						&& ((ii/mx+off[1][jj] >= 0)) && (ii/mx+off[1][jj] < my)
						&& !res[ii+noff[jj]] // not already found
						&& (thres1a <= imaa[ii+noff[jj]] && imaa[ii+noff[jj]] <= thres2a) // thres ok
						&& (imab == null || thres1b <= imab[ii+noff[jj]] && imab[ii+noff[jj]] <= thres2b)
				) {
					gefunden=true;
					val=imaa[ii+noff[jj]]; // new "middle" gray value !
				} else jj++;
			}
			// check if no neighbour is smaller than the found value
			if (gefunden) { 
				// A seed is dropped if any neighbour is darker than the chosen value, so growing
				// starts only from a local grey minimum.
				for (int hh=0; hh < noff.length; hh++) {
					if ((ii%mx+off[0][hh] >= 0) && (ii%mx+off[0][hh] < mx)
							&& ((ii/mx+off[1][hh] >= 0)) && (ii/mx+off[1][hh] < my)
							&& (imaa[ii+noff[hh]] < val)
					) {
						gefunden = false;
					}
				}
			}
			if (gefunden) { // important pixel found  
				// jj still points at the neighbour found in the first scan; the seed is that
				// neighbour, not pixel ii.
				px=(ii+noff[jj])%mx;
				py=(ii+noff[jj])/mx;
				grbuf = null; 
				grbuf = xConRegGrow2D.conreggro1uo(mx,my,px,py,neighbours,thres1a,thres2a,thres1b,thres2b,minoka,dd,imaa,imab);
				if (grbuf != null && grbuf.length > 0) { /* found */
					// Regions are only OR-ed into res, and marked pixels are skipped as seeds, so
					// overlapping regions do no harm.
					for (int hh=0; hh < grbuf.length; hh++) res[grbuf[hh]] = true;
				}
			}
		}
	}
	if (getCanceled()) return null;
	if (printLog) {
		if (jTextAreaLogInfo == null) System.out.print("\b\b\b100%");
		else jTextAreaLogInfo.setText(infoLog+"100%");
	}
	// Ends the console progress line that was built with print.
	if (printLog && jTextAreaLogInfo == null) System.out.println();
	return res;
}
} // class
