/*
 * Detects edges in a 2D grey-value field with a Canny-style scheme: central differences in four
 * directions (0, 45, 90 and 135 degrees), the strongest direction chosen per pixel, optional
 * non-maximum suppression along that direction and optional gradient angles. Input comes as a flat
 * row-major array (index x+mx*y), a double[][] of rows, or an xArr2D; each form is flattened,
 * passed to the same static core, and the result is rebuilt in the caller's form. An instance
 * stores the input given to its constructor, canny2DEdge() fills one of dout, ddout or arrout, and
 * the getters convert that result on demand. The runCanny2D methods add Gaussian pre-smoothing and
 * a two-threshold step, and the RGB variants run them once per colour channel.
 */
package xjava.canny;

import java.awt.Color;
import java.awt.Frame;

import xjava.array.xArr2D;
import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.gauss.xGauss;
import xjava.imagegrabber.xImageGrabber;
import xjava.math.xMath;
import xjava.utilities.xInputArgs;

/** Canny Kantendetektionsalgorithmus in zwei Dimensionen.
 *  <BR>siehe Referenz: J.Canny: A computational approach to edge detection; IEEE Transactions on 
 *  Pattern Analysis and Machine Intelligence, PAMI-8,6,679/698 (1986).
 */
public class xCanny2D extends Frame {

 private boolean doCalcAng, doNonmax,              // Schalter f&uuml;r: Winkel berechnen, Nonmax MOM anwenden.
                 doConnect;                        // Schalter f&uuml;r: Threshold MOM und Verbinden (xConnectRegion) anwenden.
 private int mx, my;                               // Dimensionen des Datenfeldes.
 private double lowThresRel, highThresRel;         // relative Low/High Schwellwerte.
 private double[] din;                             // input 1D (flachgelegte) Array-Daten,
                                                   // mx-Index ist schnellst, und my-Index ist langsamst.
 private double[][] ddin;                          // input 2D Array-Daten.

 /**
  * Input when built from an xArr2D; canny2DEdge() checks din, then ddin, then arrin, so only the
  * one set by the constructor is used.
  */
 private xArr2D arrin;
 /**
  * Flat results: dout[0] holds the gradient magnitudes and dout[1] the angles, which exist only
  * when doCalcAng was set. Filled for din input, or for ddin input with doConnect on.
  */
 private double[][] dout;

 private double[][][] ddout;                       // ausgegeben werden die Gradienten und ggf. die Winkel:
 /**
  * Result for xArr2D input: arrout[0] gradients, arrout[1] angles only with doCalcAng; the connect
  * step writes its result into arrout[0].dat.
  */
 private xArr2D[] arrout;
                                                   // ddout[0][][] = Gradienten, ddout[1][][] = Winkel.
// Konstruktoren:
// ----------------------------------------------
 public xCanny2D() {super();}

/** @param boolean doCalcAng = Schalter f&uuml;r: Winkel berechnen.
 * @param boolean doNonmax  = Schalter f&uuml;r: Nonmax MOM anwenden. */
 public xCanny2D(xArr2D arrin, boolean doCalcAng, boolean doNonmax)
 { this.doCalcAng = doCalcAng; this.doNonmax = doNonmax;
   // Only the sizes are copied; arrin itself is kept by reference and its data is read when
   // canny2DEdge() runs, so changes made to it before then are seen.
   mx = arrin.mx; my = arrin.my; this.arrin = arrin;
 }

/** @param boolean doCalcAng = Schalter f&uuml;r: Winkel berechnen.
 * @param boolean doNonmax  = Schalter f&uuml;r: Nonmax MOM anwenden. */
 public xCanny2D(double[][] ddin, boolean doCalcAng, boolean doNonmax)
 { this.doCalcAng = doCalcAng; this.doNonmax = doNonmax;
   // mx comes from the first row, so every row must have that length and ddin needs at least one
   // row, otherwise ddin[0] throws.
   mx = ddin[0].length; my = ddin.length; this.ddin = ddin;
 }

/** @param boolean doCalcAng = Schalter f&uuml;r: Winkel berechnen.
 * @param boolean doNonmax  = Schalter f&uuml;r: Nonmax MOM anwenden. */
 public xCanny2D(double[] din, int mx, int my, boolean doCalcAng, boolean doNonmax)
 { this.doCalcAng = doCalcAng; this.doNonmax = doNonmax;
   // Nothing checks that din.length equals mx*my; the caller must keep the two consistent.
   this.mx = mx; this.my = my; this.din = din;
 }

/** @param double lowThresRel = minimaler relativer Schwellwert,
 * @param double highThresRel = maximaler relativer Schwellwert. */
 public xCanny2D(xArr2D arrin, double lowThresRel, double highThresRel)
 { this.doNonmax = true; this.doConnect = true;  // nonmax MOM und Threshold MOM anwenden.
   // The threshold constructors force non-maximum suppression and the connect step on; doCalcAng
   // stays false unless setCalcAng(true) is called before canny2DEdge().
   mx = arrin.mx; my = arrin.my; this.arrin = arrin; this.lowThresRel = lowThresRel; this.highThresRel = highThresRel;
 }

/** @param double lowThresRel = minimaler relativer Schwellwert,
 * @param double highThresRel = maximaler relativer Schwellwert. */
 public xCanny2D(double[][] ddin, double lowThresRel, double highThresRel)
 { this.doNonmax = true; this.doConnect = true;  // nonmax MOM und Threshold MOM anwenden.
   mx = ddin[0].length; my = ddin.length; this.ddin = ddin; this.lowThresRel = lowThresRel; this.highThresRel = highThresRel;
 }

/** @param double lowThresRel = minimaler relativer Schwellwert,
 * @param double highThresRel = maximaler relativer Schwellwert. */
 public xCanny2D(double[] din, int mx, int my, double lowThresRel, double highThresRel)
 { this.doNonmax = true; this.doConnect = true;  // nonmax MOM und Threshold MOM anwenden.
   this.mx = mx; this.my = my; this.din = din; this.lowThresRel = lowThresRel; this.highThresRel = highThresRel;
 }

// RETURN-Methoden:
// ----------------------------------------------
 public xArr2D getGradientArr() {
   // Each getter tests the result fields in its own order and converts from whichever is set; null
   // means canny2DEdge() has not run or no input was given. A stored xArr2D is returned as is, not
   // copied.
   if(arrout != null) return arrout[0];
   if(ddout != null) {
     double[] dg = new double[mx*my];
     for(int i=0; i<my; i++)
       System.arraycopy(ddout[0][i], 0, dg, i*mx, mx);
     // Width and height are read back from the result rows, which equal mx and my because the
     // result was built from them.
     return new xArr2D(ddout[0][0].length, ddout[0].length, dg);
   }
   if(dout != null) return new xArr2D(mx, my, dout[0]);
   return null;}

 public xArr2D getAngleArr() {
   // Same conversion order as getGradientArr, applied to the angle slot [1].
   if(arrout != null) return arrout[1];
   if(ddout != null) {
     double[] dg = new double[mx*my];
     for(int i=0; i<my; i++)
       System.arraycopy(ddout[1][i], 0, dg, i*mx, mx);
     return new xArr2D(ddout[1][0].length, ddout[1].length, dg);
   }
   if(dout != null) return new xArr2D(mx, my, dout[1]);
   return null;}

 public double[][] getGradientDD() {
   // A stored double[][] is returned directly, so writes to it change the object's result; the
   // other forms are unflattened row by row into a fresh my by mx array.
   if(ddout != null) return ddout[0];
   if(arrout != null) {
     double[][] dg = new double[my][mx];
     for(int i=0; i<my; i++)
       System.arraycopy(arrout[0].dat, i*mx, dg[i], 0, mx);
     return dg;
   }
   if(dout != null) {
     double[][] dg = new double[my][mx];
     for(int i=0; i<my; i++)
       System.arraycopy(dout[0], i*mx, dg[i], 0, mx);
     return dg;
   }
   return null;}

 public double[][] getAngleDD() {
   if(ddout != null) return ddout[1];
   if(arrout != null) {
     double[][] dg = new double[my][mx];
     for(int i=0; i<my; i++)
       System.arraycopy(arrout[1].dat, i*mx, dg[i], 0, mx);
     return dg;
   }
   if(dout != null) {
     double[][] dg = new double[my][mx];
     for(int i=0; i<my; i++)
       System.arraycopy(dout[1], i*mx, dg[i], 0, mx);
     return dg;
   }
   return null;}

 public double[] getGradientD() {
   // The flat result is returned as stored; a double[][] result is flattened row-major into a new
   // array, e.g. with mx=3 row 1 lands at indexes 3..5.
   if(dout != null) return dout[0];
   if(ddout != null) {
     double[] dg = new double[mx*my];
     for(int i=0; i<my; i++)
       System.arraycopy(ddout[0][i], 0, dg, i*mx, mx);
     return dg;
   }
   if(arrout != null) return arrout[0].dat;
   return null;}

 public double[] getAngleD() {
   // The length check covers a flat result computed without angles, where dout has only the
   // gradient slot; then the other forms are tried and null is returned if none is set.
   if(dout != null && dout.length > 1) return dout[1];
   if(ddout != null) {
     double[] dg = new double[mx*my];
     for(int i=0; i<my; i++)
       System.arraycopy(ddout[1][i], 0, dg, i*mx, mx);
     return dg;
   }
   if(arrout != null) return arrout[1].dat;
   return null;}

// SET-Methoden:
// ----------------------------------------------
 public void setCalcAng(boolean doCalcAng) {this.doCalcAng = doCalcAng;}
 /**
  * Only read by canny2DEdge(); with the boolean constructors the thresholds stay at 0.0, so
  * turning this on there uses zero thresholds.
  */
 public void setDoConnect(boolean doConnect) {this.doConnect = doConnect;}

 /**
  * Runs detection on whichever input the constructor stored and keeps the result in the matching
  * output field. Must be called before any getter returns data; calling it again recomputes from
  * the same input.
  */
 public void canny2DEdge() {
   if(din != null) {
     dout = canny2DEdge(din, mx, my, doCalcAng, doNonmax);  // double[][]
     if(doConnect) {
       // The connect step replaces only the gradient slot; angles in dout[1] are kept.
       xConnectRegion2D cr2 = new xConnectRegion2D(dout[0], mx, my, lowThresRel, highThresRel);
       dout[0] = cr2.getConn();
     }
   } else if(ddin != null) {
       if(doConnect) {
         // With the connect step a double[][] input is flattened and the result stays flat in
         // dout, so the double[][] getters rebuild rows from dout.
         double[] din1D = new double[mx*my];
         for(int i=0; i<my; i++)
           System.arraycopy(ddin[i], 0, din1D, i*mx, mx);
         dout = canny2DEdge(din1D, mx, my, doCalcAng, doNonmax);
         xConnectRegion2D cr2 = new xConnectRegion2D(dout[0], mx, my, lowThresRel, highThresRel);
         dout[0] = cr2.getConn();
       } else {
         // Without the connect step the rows form is kept and ddout is filled.
         ddout = canny2DEdge(ddin, doCalcAng, doNonmax);  // double[][][]
       }
   } else if(arrin != null) {
       arrout = canny2DEdge(arrin, doCalcAng, doNonmax);  // xArr2D[]
       if(doConnect) {
         // For xArr2D input the connect result is written into the gradient array's dat field
         // instead of creating a new xArr2D.
         xConnectRegion2D cr2 = new xConnectRegion2D(arrout[0], lowThresRel, highThresRel);
         arrout[0].dat = cr2.getConn();
       }
   }
 }

// AUSF&Uuml;HREN:
// ----------------------------------------------
//DATEN-Methode 2D:
 public static xArr2D[] canny2DEdge(xArr2D arrin, boolean doCalcAng, boolean doNonmax) {
   // Works on arrin.dat directly in the flat layout; the returned array has length 2 with angles,
   // else 1.
   double[][] gg2 = canny2DEdge(arrin.dat, arrin.mx, arrin.my, doCalcAng, doNonmax);
   xArr2D[] arr;
   if(doCalcAng) {
     arr = new xArr2D[2];
     arr[0] = new xArr2D(arrin.mx, arrin.my, gg2[0]);
     arr[1] = new xArr2D(arrin.mx, arrin.my, gg2[1]);
   } else {
     arr = new xArr2D[1];
     arr[0] = new xArr2D(arrin.mx, arrin.my, gg2[0]);
   }
   return arr;}

//DATEN-Methode 2D:
 public static double[][][] canny2DEdge(double[][] din, boolean doCalcAng, boolean doNonmax) {
   // The first row fixes mx; din is flattened so that row y starts at index y*mx, and the result
   // is split back into rows.
   int mx = din[0].length;            // als 2D-Spaltenl&auml;nge und 2D-Zeilenl&auml;nge :
   int my = din.length;
   double[] din1D = new double[mx*my];
   for(int i=0; i<my; i++)
     System.arraycopy(din[i], 0, din1D, i*mx, mx);
   double[][] g2 = canny2DEdge(din1D, mx, my, doCalcAng, doNonmax);
   double[][][] dd;
   if(doCalcAng) {
     dd = new double[2][my][mx];
     for(int idd=0; idd<2; idd++) {
       for(int i=0; i<my; i++)
         System.arraycopy(g2[idd], i*mx, dd[idd][i], 0, mx);
     }
   } else {
     dd = new double[1][my][mx];
     for(int i=0; i<my; i++)
       System.arraycopy(g2[0], i*mx, dd[0][i], 0, mx);
   }
   return dd;}

 /**
  * Core detector on a flat row-major field. The outermost row and column on each side are never
  * written, so they stay 0.0 in the gradient output, and a field narrower or lower than 3 pixels
  * gives all zeros. Returns {gradient} or {gradient, angle}.
  */
 public static double[][] canny2DEdge(double[] din1D, int mx, int my, boolean doCalcAng, boolean doNonmax) {
   // The diagonal differences span sqrt(2) times the distance of the axis differences, so they are
   // scaled by 1/sqrt(2) to be comparable.
   double isq2 = 1./Math.sqrt(2.);
   double[] g1Darg = null;
   double[] g1D = new double[mx*my];
   // One full-size array per direction; only inner pixels get values, border entries keep the Java
   // default 0.
   double[][] gxy = new double[4][];           // Winkel:0,45,90 und 135 Grad.
   for(int ig=0; ig<4; ig++) gxy[ig] = new double[mx*my];
// Gradientenberechnung: dx, (dx+dy)/sqrt(2), dy und (-dx+dy)/sqrt(2):
   for(int y=1; y<my-1; y++) {
     for(int x=1; x<mx-1; x++) {
       // Central differences without division by two. Example for a ramp din=x: gxy[0]=2,
       // gxy[1]=2*0.707=1.414, gxy[2]=0 and gxy[3]=-1.414.
       gxy[0][x+mx*y] = din1D[(x+1)+mx*y] - din1D[(x-1)+mx*y];
       gxy[1][x+mx*y] = (din1D[(x+1)+mx*(y+1)] - din1D[(x-1)+mx*(y-1)])*isq2;
       gxy[2][x+mx*y] = din1D[x+mx*(y+1)] - din1D[x+mx*(y-1)];
       // The 135 degree difference runs from (x+1,y-1) to (x-1,y+1).
       gxy[3][x+mx*y] = (din1D[(x-1)+mx*(y+1)] - din1D[(x+1)+mx*(y-1)])*isq2;
     }
   }
// Nonmax (MOM) Method:
   for(int y=1; y<my-1; y++) {
     for(int x=1; x<mx-1; x++) {
       // n is the direction with the largest absolute difference; for the ramp above it is 0 and
       // dm becomes 2.
       int n = maximum(gxy[0][x+mx*y], gxy[1][x+mx*y], gxy[2][x+mx*y], gxy[3][x+mx*y]);
       double dm = Math.abs(gxy[n][x+mx*y]);
       // dm is kept only if it is at least the absolute difference of the same direction at both
       // neighbours along that direction; equality passes, so two equal neighbouring maxima both
       // survive.
       if(doNonmax) {         // Stelle einen lokalen Maximum dar, sonst null.
         switch(n) {
           case 0:  // Richtung 0 Grad:
             // At the first or last inner column a neighbour lies on the border, where gxy is 0,
             // so that side of the test always passes.
             if( dm >= Math.abs(gxy[0][(x - 1)+mx*y]) && dm >= Math.abs(gxy[0][(x + 1)+mx*y]) )
               g1D[x+mx*y] = dm;
             else
               g1D[x+mx*y] = 0;
             break;
           case 1:  // Richtung 45 Grad:
             // The 45 degree test uses the diagonal neighbours (x-1,y-1) and (x+1,y+1).
             if( dm >= Math.abs(gxy[1][(x -1)+mx*(y -1)]) && dm >= Math.abs(gxy[1][(x + 1)+mx*(y + 1)]) )
               g1D[x+mx*y] = dm;
             else
               g1D[x+mx*y] = 0;
             break;
           case 2:  // Richtung 90 Grad:
             if( dm >= Math.abs(gxy[2][x+mx*(y - 1)]) && dm >= Math.abs(gxy[2][x+mx*(y + 1)]) )
               g1D[x+mx*y] = dm;
             else
               g1D[x+mx*y] = 0;
             break;
           case 3:  // Richtung 135 Grad:
             // The 135 degree test uses the neighbours (x+1,y-1) and (x-1,y+1).
             if( dm >= Math.abs(gxy[3][(x + 1)+mx*(y - 1)]) && dm >= Math.abs(gxy[3][(x - 1)+mx*(y + 1)]) )
               g1D[x+mx*y] = dm;
             else
               g1D[x+mx*y] = 0;
             break;
         }
       } else {
         // Without suppression every inner pixel keeps its strongest directional difference.
         g1D[x+mx*y] = dm;
       }
     }
   }
// Winkelberechnung:
   if(doCalcAng) {
     // Angles cover the whole field including borders; where both axis differences are 0, as on
     // every border pixel, the angle is set to 0 instead of calling xMath.atan.
     g1Darg = new double[mx*my];
     for(int y=0; y<my; y++) {
       for(int x=0; x<mx; x++) {
         // The angle uses only the 0 and 90 degree differences, dy passed first and dx second,
         // regardless of the direction chosen for the magnitude.
         if(gxy[0][x+mx*y] == 0. && gxy[2][x+mx*y] == 0.) g1Darg[x+mx*y] = 0.;
         else g1Darg[x+mx*y] = xMath.atan(gxy[2][x+mx*y], gxy[0][x+mx*y]);
       }
     }
   }
   double[][] gg;
   if(doCalcAng) {
     gg = new double[2][];
     gg[0] = g1D; gg[1] = g1Darg;
   } else {
     gg = new double[1][];
     gg[0] = g1D;
   }
   return gg;}

 /**
  * Same pipeline as the method above, but each difference is weighted by a factor from alfax and
  * alfay instead of the fixed 1 and 1/sqrt(2). The parameter order differs: the sizes come before
  * the data.
  */
 public static double[][] canny2DEdge(int mx, int my, double[] din1D, double alfax, double alfay, boolean doCalcAng, boolean doNonmax) {
   double[] g1Darg = null;
   double[] g1D = new double[mx*my];
   double[][] gxy = new double[4][];           // Winkel:0 (alfax),45 (alfaxy),90 (alfay) und 135 (alfaxy) Grad.
   double[] alfa = new double[3];              // alfa[0]=alfax, alfa[1]=alfay und alfa[2]=alfaxy.
   // alfa[0]=1/sqrt(2*alfax), alfa[1]=1/sqrt(2*alfay), alfa[2]=1/sqrt(2*sqrt(alfax^2+alfay^2)) for
   // both diagonals. Example alfax=alfay=1: 0.707, 0.707 and about 0.595. alfax and alfay must be
   // positive for finite weights.
   alfa[0] = 1./Math.sqrt(2.*alfax);
   alfa[1] = 1./Math.sqrt(2.*alfay);
   alfa[2] = 1./Math.sqrt(2*(Math.sqrt(alfax*alfax + alfay*alfay)));
   for(int ig=0; ig<4; ig++) gxy[ig] = new double[mx*my];
// Gradientenberechnung: dx, (dx+dy), dy und (-dx+dy), jeweils mit alfa gewichtet:
   for(int y=1; y<my-1; y++) {
     for(int x=1; x<mx-1; x++) {
       gxy[0][x+mx*y] = (din1D[(x+1)+mx*y] - din1D[(x-1)+mx*y])*alfa[0];
       gxy[1][x+mx*y] = (din1D[(x+1)+mx*(y+1)] - din1D[(x-1)+mx*(y-1)])*alfa[2];
       // The 90 degree difference uses alfa[1], the y weight, so array index and weight index
       // differ here.
       gxy[2][x+mx*y] = (din1D[x+mx*(y+1)] - din1D[x+mx*(y-1)])*alfa[1];
       gxy[3][x+mx*y] = (din1D[(x-1)+mx*(y+1)] - din1D[(x+1)+mx*(y-1)])*alfa[2];
     }
   }
// Nonmax (MOM) Method:
   for(int y=1; y<my-1; y++) {
     for(int x=1; x<mx-1; x++) {
       // Suppression and angles follow the same rules as in the other core method, applied to the
       // weighted differences.
       int n = maximum(gxy[0][x+mx*y], gxy[1][x+mx*y], gxy[2][x+mx*y], gxy[3][x+mx*y]);
       double dm = Math.abs(gxy[n][x+mx*y]);
       if(doNonmax) {         // Stelle einen lokalen Maximum dar, sonst null.
         switch(n) {
           case 0:  // Richtung 0 Grad:
             if( dm >= Math.abs(gxy[0][(x - 1)+mx*y]) && dm >= Math.abs(gxy[0][(x + 1)+mx*y]) )
               g1D[x+mx*y] = dm;
             else
               g1D[x+mx*y] = 0;
             break;
           case 1:  // Richtung 45 Grad:
             if( dm >= Math.abs(gxy[1][(x -1)+mx*(y -1)]) && dm >= Math.abs(gxy[1][(x + 1)+mx*(y + 1)]) )
               g1D[x+mx*y] = dm;
             else
               g1D[x+mx*y] = 0;
             break;
           case 2:  // Richtung 90 Grad:
             if( dm >= Math.abs(gxy[2][x+mx*(y - 1)]) && dm >= Math.abs(gxy[2][x+mx*(y + 1)]) )
               g1D[x+mx*y] = dm;
             else
               g1D[x+mx*y] = 0;
             break;
           case 3:  // Richtung 135 Grad:
             if( dm >= Math.abs(gxy[3][(x + 1)+mx*(y - 1)]) && dm >= Math.abs(gxy[3][(x - 1)+mx*(y + 1)]) )
               g1D[x+mx*y] = dm;
             else
               g1D[x+mx*y] = 0;
             break;
         }
       } else {
         g1D[x+mx*y] = dm;
       }
     }
   }
// Winkelberechnung:
   if(doCalcAng) {
     g1Darg = new double[mx*my];
     for(int y=0; y<my; y++) {
       for(int x=0; x<mx; x++) {
         if(gxy[0][x+mx*y] == 0. && gxy[2][x+mx*y] == 0.) g1Darg[x+mx*y] = 0.;
         else g1Darg[x+mx*y] = xMath.atan(gxy[2][x+mx*y], gxy[0][x+mx*y]);
       }
     }
   }
   double[][] gg;
   if(doCalcAng) {
     gg = new double[2][];
     gg[0] = g1D; gg[1] = g1Darg;
   } else {
     gg = new double[1][];
     gg[0] = g1D;
   }
   return gg;}

// Hilfs-Methoden:
// ----------------------------------------------
 private static int maximum(double x0, double x1, double x2, double x3) {
   // Starts from 0 with n=0 and tests x3 first with >=, so x3 wins that first step for any non-NaN
   // input; later values replace it only when strictly larger. On a tie the earlier tested value
   // stays (order 3, 0, 1, 2): all zeros give 3, and (2, -3, 1, 3) gives 3 because |-3| is not
   // above 3.
   double max = 0.; int n=0;
   if(Math.abs(x3) >= Math.abs(max))
     { max = x3; n = 3; };
   if(Math.abs(x0) > Math.abs(max))
     { max = x0; n = 0; };
   if(Math.abs(x1) > Math.abs(max))
     { max = x1; n = 1; };
   if(Math.abs(x2) > Math.abs(max))
     { max = x2; n = 2; };
   return n;}

// reicht die Ausnahme unver&auml;ndert weiter, auch wenn sie nicht deklariert ist.
 @SuppressWarnings("unchecked")
 private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
   // Rethrows any Throwable, checked ones included, without wrapping: the unchecked cast to T is
   // erased at runtime, and at the call site T is inferred as RuntimeException, so no throws
   // clause is needed. It never returns; callers write throw sneakyThrow(e) only to satisfy flow
   // analysis.
   throw (T)thrown;}

 /**
  * Full pipeline on one flat channel. Returns four slots: [0] gradient (or the smoothed input with
  * doRaw), [1] angles only with doCalcAng and not doRaw, [2] and [3] the low and high arrays only
  * with doHyst; unused slots are null.
  */
 public static double[][] runCanny2D(int mx, int my, double[] din, boolean doRaw, boolean doHyst, boolean doCalcAng, boolean doNonmax,
    double gaussSigmax, double gaussSigmay, double minth, double maxth) {
   try {
     // Mask size is ceil(2*sigma+1): sigma 1.5 gives 4, sigma 0 gives 1. Smoothing is skipped only
     // when a mask is 0 or less, i.e. for a sigma of -0.5 or below.
     int maskx = (int)Math.ceil(2.*gaussSigmax + 1.);
     int masky = (int)Math.ceil(2.*gaussSigmay + 1.);
     double[][] dd = new double[4][];  // [0] f&uuml;r Gradienten (oder Raw);
     // Cloning keeps the caller's array out of the result, so with doRaw and no smoothing the
     // caller still gets a separate copy.
     dd[0] = din.clone();    // [1] f&uuml;r Winkel;
     if(maskx > 0 && masky > 0) {      // [2] f&uuml;r lowTh und [3] f&uuml;r highTh.
       dd[0] = xGauss.gauss2D(dd[0], mx, my, gaussSigmax, gaussSigmay, maskx, masky);               // Vorglaettung.
     }
     if(!doRaw) {
       double[][] gg = canny2DEdge(dd[0], mx, my, doCalcAng, doNonmax);
       dd[0] = gg[0];
       if(doCalcAng)
         dd[1] = gg[1];
       if(doHyst) {
         // minth and maxth go to xDoubleThreshold unchanged; its low and high outputs feed
         // xConnectRegion2D, whose result replaces the gradient in dd[0].
         xDoubleThreshold dt = new xDoubleThreshold(dd[0], minth, maxth);
         double[] low = dt.getLow();
         double[] high = dt.getHigh();
         xConnectRegion2D cr2 = new xConnectRegion2D(high, low, mx, my);
         dd[0] = cr2.getConn();
         dd[2] = low;
         dd[3] = high;}}
   return dd;
   } catch(Throwable e) {throw sneakyThrow(e);}}

 /**
  * Same as the runCanny2D above but uses the alfa-weighted core, so alfax and alfay must be
  * positive.
  */
 public static double[][] runCanny2D(int mx, int my, double[] din1D, double alfax, double alfay, boolean doRaw, boolean doHyst, boolean doCalcAng, boolean doNonmax,
    double gaussSigmax, double gaussSigmay, double minth, double maxth) {
   try {
     int maskx = (int)Math.ceil(2.*gaussSigmax + 1.);
     int masky = (int)Math.ceil(2.*gaussSigmay + 1.);
     double[][] dd = new double[4][];  // [0] f&uuml;r Gradienten (oder Raw);
     dd[0] = din1D.clone();  // [1] f&uuml;r Winkel;
     if(maskx > 0 && masky > 0) {      // [2] f&uuml;r lowTh und [3] f&uuml;r highTh.
       dd[0] = xGauss.gauss2D(dd[0], mx, my, gaussSigmax, gaussSigmay, maskx, masky);
     }
     if(!doRaw) {
       double[][] edge2 = canny2DEdge(mx, my, dd[0], alfax, alfay, doCalcAng, doNonmax);
       dd[0] = edge2[0];
       if(doCalcAng)
         dd[1] = edge2[1];
       if(doHyst) {
         xDoubleThreshold dt = new xDoubleThreshold(dd[0], minth, maxth);
         double[] low = dt.getLow();
         double[] high = dt.getHigh();
         xConnectRegion2D cr2 = new xConnectRegion2D(high, low, mx, my);
         dd[0] = cr2.getConn();
         dd[2] = low;
         dd[3] = high;}}
   return dd;
   } catch(Throwable e) {throw sneakyThrow(e);}}

 /**
  * Splits each packed pixel into red, green and blue with java.awt.Color, runs runCanny2D per
  * channel and packs each slot back into RGB ints. All channels use the same flags, so the red
  * channel's null slots decide which output slots exist.
  */
 public static int[][] runCanny2DRGB(int mx, int my, int[] pix, boolean doRaw, boolean doHyst, boolean doCalcAng, boolean doNonmax,
   double gaussSigmax, double gaussSigmay, double minth, double maxth) {
   double[][] rgbpix = new double[3][pix.length];
   for(int i=0; i<pix.length; i++) {
     Color col = new Color(pix[i]);
     rgbpix[0][i] = col.getRed(); rgbpix[1][i] = col.getGreen(); rgbpix[2][i] = col.getBlue();
   }
   double[][][] bb = new double[3][][];
   for(int irgb=0; irgb<3; irgb++)
     bb[irgb] = runCanny2D(mx, my, rgbpix[irgb], doRaw, doHyst, doCalcAng, doNonmax, gaussSigmax, gaussSigmay, minth, maxth);
   // Angles are multiplied by this factor before rounding; an angle of pi maps to 127.5, rounded
   // to 128.
   double max = 40.58451048843331;        // 255/(2*Pi): Winkel auf Farbwerte skalieren.
   int[][] dd = new int[4][];             // 0 = Gradienten (oder Raw), 1 = Winkel, 2 = low th. und 3 = high th.
   for(int ii=0; ii<4; ii++) {
     if(bb[0][ii] != null) {                // bb[irgb][ii][idx].
       dd[ii] = new int[pix.length];
       if(ii != 1) {
         for(int i=0; i<pix.length; i++) {
           // new Color(r,g,b) throws IllegalArgumentException for any component outside 0..255
           // after rounding, so slot values must stay in that range.
           Color col = new Color((int)Math.round(bb[0][ii][i]), (int)Math.round(bb[1][ii][i]), (int)Math.round(bb[2][ii][i]));
           dd[ii][i] = col.getRGB();
         }
       } else if(ii == 1 && bb[0][ii] != null) {
          for(int i=0; i<pix.length; i++) {
            Color col = new Color((int)Math.round(bb[0][ii][i]*max), (int)Math.round(bb[1][ii][i]*max), (int)Math.round(bb[2][ii][i]*max));
            dd[ii][i] = col.getRGB();
          }
       }
     }
   }
   return dd;}

 /**
  * RGB pipeline as above, using the alfa-weighted runCanny2D for each channel.
  */
 public static int[][] runCanny2DRGB(int mx, int my, int[] pix, double alfax, double alfay, boolean doRaw, boolean doHyst, boolean doCalcAng, boolean doNonmax,
   double gaussSigmax, double gaussSigmay, double minth, double maxth) {
   double[][] rgbpix = new double[3][pix.length];
   for(int i=0; i<pix.length; i++) {
     Color col = new Color(pix[i]);
     rgbpix[0][i] = col.getRed(); rgbpix[1][i] = col.getGreen(); rgbpix[2][i] = col.getBlue();
   }
   double[][][] bb = new double[3][][];
   for(int irgb=0; irgb<3; irgb++)
     bb[irgb] = runCanny2D(mx, my, rgbpix[irgb], alfax, alfay, doRaw, doHyst, doCalcAng, doNonmax, gaussSigmax, gaussSigmay, minth, maxth);
   double max = 40.58451048843331;        // 255/(2*Pi): Winkel auf Farbwerte skalieren.
   int[][] dd = new int[4][];             // 0 = Gradienten (oder Raw), 1 = Winkel, 2 = low th. und 3 = high th.
   for(int ii=0; ii<4; ii++) {
     if(bb[0][ii] != null) {                // bb[irgb][ii][idx].
       dd[ii] = new int[pix.length];
       if(ii != 1) {
         for(int i=0; i<pix.length; i++) {
           Color col = new Color((int)Math.round(bb[0][ii][i]), (int)Math.round(bb[1][ii][i]), (int)Math.round(bb[2][ii][i]));
           dd[ii][i] = col.getRGB();
         }
       } else if(ii == 1 && bb[0][ii] != null) {
          for(int i=0; i<pix.length; i++) {
            Color col = new Color((int)Math.round(bb[0][ii][i]*max), (int)Math.round(bb[1][ii][i]*max), (int)Math.round(bb[2][ii][i]*max));
            dd[ii][i] = col.getRGB();
          }
       }
     }
   }
   return dd;}

//-----------------------------------------------------------------------------------------
 /** Interne Testf&auml;lle.
  * @param String args[]: Argument-Parameter der main-Methode.*/
  public static void main(String args[]) {

// Initialisierung:
  boolean doSave = false;                                                    // -s: Ergebnis als TIFF ausschreiben.
  // -s turns on writing the result as a TIFF; -i with a non-empty value replaces the default input
  // path built from xEnv.getEnv("HOME").
  if(xInputArgs.getParam(args, "-s") != null) doSave = true;
  String inpfile = xEnv.getEnv("HOME")+"Bilder/tif/xx0000.tif";
  if(xInputArgs.getParam(args, "-i") != null && xInputArgs.getParam(args, "-i").length() > 0)
    inpfile = xInputArgs.getParam(args, "-i");

  int[] inpColor = null, inpColorRed = null, inpColorGreen = null, inpColorBlue = null;
  int[] outs = null, outsRed = null, outsGreen = null, outsBlue = null;
  xArr2D arrTif = null, arrTifRed = null, arrTifGreen = null, arrTifBlue = null;
  xArr2D arrOut = null, arrOutRed = null;
//Lesen des Bildes:
  xImageGrabber x = new xImageGrabber(inpfile);
  int xdim = x.getWidth();
  int ydim = x.getHeight();
  System.out.println("xdim = "+xdim+", ydim = "+ydim);
  // Colour type 5 is read as three separate channels, anything else as one compact channel; the
  // same test later selects the detection and display path.
  if(x.getColorType() == 5) {             // Farbtyp 5: RGB.
    inpColorRed = x.getInpPixelsRed();
    inpColorGreen = x.getInpPixelsGreen();
    inpColorBlue = x.getInpPixelsBlue();
  } else {
    inpColor = x.getInpPixelsCompact();
  }
  if(x.getColorType() == 5) {
    arrTifRed = new xArr2D(xdim, ydim, inpColorRed);
    arrTifGreen = new xArr2D(xdim, ydim, inpColorGreen);
    arrTifBlue = new xArr2D(xdim, ydim, inpColorBlue);
  } else {
    arrTif = new xArr2D(xdim, ydim, inpColor);
  }

// Kanten-Ermittlung (Gradienten mit Faktor 5 skaliert, auf [0,255] begrenzt):
  System.out.println("start canny...");
  // t1 starts as minus the start time, and adding the end time leaves the elapsed milliseconds.
  long t1 = -System.currentTimeMillis();
  if(x.getColorType() == 5) {
    // Only the gradient slot [0] is used; it is multiplied by 5 and limited to 0..255 for display,
    // e.g. a gradient of 30 becomes 150 and 60 becomes 255.
    arrOutRed = canny2DEdge(arrTifRed, true, true)[0].scale(5.).restrict(0., 255.);
    outsRed = arrOutRed.getInts();
    outsGreen = canny2DEdge(arrTifGreen, true, true)[0].scale(5.).restrict(0., 255.).getInts();
    outsBlue = canny2DEdge(arrTifBlue, true, true)[0].scale(5.).restrict(0., 255.).getInts();
  } else {
    arrOut = canny2DEdge(arrTif, true, true)[0].scale(5.).restrict(0., 255.);
    outs = arrOut.getInts();
  }
  t1 += System.currentTimeMillis();
  System.out.println("...end canny, calculation time [msec]: "+t1);

// Darstellen der Bilder:
  xDisplay orig  = new xDisplay("original");
  xDisplay canny = new xDisplay("canny");
  orig.keepRel = true;
  canny.keepRel = true;
  orig.exitOnWindow = true;
  canny.exitOnWindow = true;

  if(x.getColorType() == 5) {
    orig.trueColor = true;
    orig.xdisp(xdim, ydim, inpColorRed, inpColorGreen, inpColorBlue);
    if(arrOutRed != null) {
      canny.trueColor = true;
      canny.xdisp(xdim, ydim, outsRed, outsGreen, outsBlue);
      if(doSave) {
        double minOut = -512., maxOut = 512.;
        xImageGrabber x2 = new xImageGrabber();   // Ausschreiben des Ergebnisses als TIFF-RGB-File.
        int[] aouts = new int[3*xdim*ydim];
        // The three channels are written interleaved per pixel, index 3*i for red, then green and
        // blue, matching the 3-channel, 8-bit size set below.
        for(int i=0; i<aouts.length/3; i++) {
          aouts[3*i + 0] = (int)Math.max(Math.min(outsRed[i], maxOut), minOut);
          aouts[3*i + 1] = (int)Math.max(Math.min(outsGreen[i], maxOut), minOut);
          aouts[3*i + 2] = (int)Math.max(Math.min(outsBlue[i], maxOut), minOut);
        }
        x2.setSize(xdim, ydim, 3, 8);         // 3 Farben, je 8Bits (RGB).
        x2.setOutPixels(aouts);
        x2.setImgType("tiff");
        x2.writeOutImage("gaga.tif");
      }
    }
  } else {
    orig.xdisp(xdim, ydim, inpColor);
    // Grey output is shown with the result's own dimensions.
    if(arrOut != null)
      canny.xdisp(arrOut.mx, arrOut.my, outs);
  }
}

}
