package braraLor;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import xjava.contour.xContour2D;
import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.imagegrabber.xImageGrabber;

/**
 * Detects bubbles via grey value thresholds
 * <p>Title: xBubbleDetectorThres</p>
 * <p>Description: 
 * <ul>
 * <li>mark all pixels with thres1 <= x <= thres2 
 * </ul></p>
 */
public class xBubbleDetectorThres extends xBubbleDetector {
	private double thres1;
	private double thres2;

/**
 * main test method
 * @param args String[]
 */
public static void main(String[] args) throws InterruptedException {
	String HOME = xEnv.getEnv("HOME");
	String filnam=HOME+"Bilder/ConcreteColors/05-01-07, SB-2 2d/"+"16SB2.2_34_2d_poreGrayCut2.tif";
	xImageGrabber imgr = new xImageGrabber(filnam);
	int mx=imgr.getWidth();
	int my=imgr.getHeight();
	int[] ima=imgr.getInpPixelsCompact();
	xDisplay.DispIma(mx,my,ima,"Original image",true);
	// set input parameters
	double thres1=0.; // set low threshold
	double thres2=120.; // set high threshold
	// call the actual bubble detection method
	xBubbleDetectorThres bubbleDetector = new xBubbleDetectorThres(mx,my,ima,
			thres1,thres2,
			true,
			null,null); // use System.out as info output
	bubbleDetector.start();
	bubbleDetector.join();
	boolean[] msk=bubbleDetector.getMask();
	// display the result
	displayBubbles(mx,my,ima,msk,true);
}
/**
 * constructor 
 *
 */
public xBubbleDetectorThres(int mx,int my,int[] ima,	double thres1,double thres2,boolean printLog,
		JTextArea jTextAreaLogInfo,JScrollPane jScrollPaneLogInfo) {
	this.mx=mx;
	this.my=my;
	this.ima=ima;
	this.thres1=thres1;
	this.thres2=thres2;
	this.printLog=printLog;
	this.jTextAreaLogInfo=jTextAreaLogInfo;
	this.jScrollPaneLogInfo=jScrollPaneLogInfo;
}
/**
 * run the bubble detection in a separate thread
 */
@Override
public void run() {
	boolean[] msk=detectBubbles(mx,my,ima,thres1,thres2,printLog,jTextAreaLogInfo,jScrollPaneLogInfo);
	setMask(msk);
}
/**
 * detect bubbles in image
 * @param mx int
 * @param my int
 * @param ima int[]
 * @param thres1 double // grey value threshold 
 * @param thres2 double // grey value threshold 
 * @param printLog boolean // toggle logging
 * @return boolean[] bubble mask, null if canceled
 */
public boolean[] detectBubbles(int mx,int my,int[] ima,	double thres1,double thres2,boolean printLog,
		JTextArea jTextAreaLogInfo,JScrollPane jScrollPaneLogInfo) {
	// Reads ima[0..mx*my-1]; ima must hold at least mx*my values. Both bounds are inclusive.
	boolean[] msk=new boolean[mx*my];
	for (int ii=0; ii < msk.length; ii++) {
			if (thres1 <= ima[ii] && ima[ii] <= thres2) msk[ii] = true;
	}
	// Cancellation is checked only after the full pass, so a cancel during the loop still returns
	// null, just later.
	if (getCanceled()) return null;
	return msk;
} 
/**
 * display bubbles and delete image window ("exit on close" or no)
 * @param mx int
 * @param my int
 * @param ima int[] // grey image corresponding to binary mask 
 * @param msk boolean[] // binary mask
 * @param exitOnWindow boolean
 */
public static void displayBubbles(int mx, int my, int[] ima, boolean[] msk, boolean exitOnWindow) {
	xContour2D cont = new xContour2D(mx,my,msk);
	cont.toContour();
	int[][][] contour = cont.getCont(); 
	int ival;
	int[] colima = new int[ima.length];
	for (int ii=0; ii < ima.length; ii++) {
		ival=ima[ii];
		// Clamped to 0..255 because Color rejects components out of range.
		if (ival<0) ival=0;
		if (ival>255) ival=255;
		colima[ii] = 	new Color(ival,ival,ival).getRGB();
	}
	for (int kk=0; kk < contour.length; kk++) {
		for (int jj=0; jj < contour[kk].length; jj++) {
			// Contour pixels are drawn red over the grey image; the index uses row stride mx.
			colima[contour[kk][jj][0] + contour[kk][jj][1]*mx] =	new Color(255,0,0).getRGB();
		}
	}
	xDisplay ddd=null;
	ddd = new xDisplay("Bubble mask");
	ddd.keepRel=true;
	// With exitOnWindow true, closing this window ends the JVM, as main does here.
	ddd.exitOnWindow=exitOnWindow;
	ddd.trueColor=true;
	ddd.xdisp(mx,my,colima);
}
} // class
