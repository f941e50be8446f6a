/*
 * Fits a polynomial to a sliding window of anzpnt samples at integer positions and evaluates it at
 * a real position. The constructor checks the sizes and builds faltungsmsk once from the
 * polynomials that fx1d evaluates from CC. funcVal(y, x) picks the window around x, and polyfit1d
 * projects the window onto each mask row. orthonat1d then turns the result into power coefficients
 * in aa, which funcVal(x) evaluates in window-centred coordinates. aa is shared state between
 * these calls, so funcVal(x), clone and derivX need a prior fit.
 */
package xjava.polyfit;

import java.awt.Color;

import xjava.display.xGeomView;

public class xPolyfit1D {
  //#######################################################################
  public static final int DEBUG=1;
  public static final double [][][] CC = xCC.CC;

  /**
   * anzpnt is the window length and anzkoeff the number of coefficients, covering powers
   * 0..anzkoeff−1.
   */
  public int anzpnt, anzkoeff;
  /**
   * Power coefficients of the latest fit, in x measured from the window centre; null until
   * polyfit1d runs.
   */
  public double []aa=null;
  public double [][] faltungsmsk=(double [][])null;

  private xGeomView frame = null;
  public boolean initSized=false;
  //#############################################################################
  public static void main(String [] p){
    double x[] = new double[]{0, 1, 2, 3, 4, 5, 6};
    double y[] = new double[]{2, 2.5, 2.5, 3.4, 3.8, 6.7, 3.0};

    int degree=3;
    int npoints=3;
    if(p.length > 0) degree = Integer.parseInt(p[0]);
    if(p.length > 1) npoints = Integer.parseInt(p[1]);
    xPolyfit1D poly = new xPolyfit1D( npoints, degree );
    double yout[] = new double[x.length];
    for(int i=0; i<yout.length; i++){
      // Evaluates at each integer position 0..6, giving one smoothed value per input sample.
      yout[i] = poly.funcVal(y,x[x.length-1] * (double)i/(double)(x.length-1));
    }
    //-------------------------------------------------------------------------
    if( poly.frame == null ){
      poly.frame = new xGeomView("");
      poly.frame.setLocation( 0,0);
    }
    if( !poly.initSized ){
      poly.frame.setSize( 700,700 );
      poly.initSized=true;
    }
    poly.frame.setBorder( 0.00, 0.00 );
    poly.frame.setPaintOrder( "pgls" );
    poly.frame.setRel( false );
    poly.frame.setNumXY(1,1);
    poly.frame.setPosXY(0,0);
    poly.frame.setMouseAct( true,true );

    poly.frame.clearAll();
    poly.frame.setColor( Color.blue );
    poly.frame.setThick(1);
    poly.frame.addLines( x, yout);

    poly.frame.setColor( Color.red );
    poly.frame.setThick( 7 );
    poly.frame.addPoints( x,y);
  }
  //###############################################################
  public xPolyfit1D(int anzpnt, int anzkoeff) {
    this.anzpnt = anzpnt;
    this.anzkoeff = anzkoeff;

    if( this.anzpnt < 0){ String s = "number of points ("+this.anzpnt;
      s += ") must be larger than zero";
      throw new IllegalArgumentException(s);
    }
    if( this.anzkoeff < 0){ String s = "number of coefficients ("+this.anzkoeff;
      s += ") must be larger than zero";
      throw new IllegalArgumentException(s);
    }
    if( this.anzpnt < this.anzkoeff){
      String s = "number of points ("+this.anzpnt;
      s += ") must be at least as large as the ";
      s += "polynom degree ("+this.anzkoeff+")";
      throw new IllegalArgumentException(s);
    }
    // Requiring an odd count also excludes zero points and gives the window a centre sample at
    // offset anzpnt/2.
    if( this.anzpnt % 2 != 1){
      String s = "number of points ("+this.anzpnt;
      s += ") must be odd";
      throw new IllegalArgumentException(s);
    }
    if( this.anzkoeff > CC.length-1){
      String s = "number of coefficients must not exceed ";
      s += (CC.length-1);
      throw new IllegalArgumentException(s);
    }
    faltungsmsk = faltungsmsk1d( this.anzpnt, this.anzkoeff);
  }
  //###############################################################
  public double funcVal(double y[], double x) {
    if( y.length<anzpnt){
      String s = "array size ("+y.length;
      s += ") too small, must be at least as ";
      s += "large as polynom size ("+anzpnt+")";
      throw new IllegalArgumentException(s);
    }
    // The window starts anzpnt/2 before the nearest sample and is clamped inside y. For example,
    // anzpnt = 3, y.length = 7 and x = 6 give 5, clamped to 4, and the local coordinate 6 − 4 − 1
    // = 1 is the window's right end.
    int suboff = (int)Math.round(x);
    suboff = suboff - anzpnt/2;
    if( suboff < 0)suboff = 0;
    if((double)suboff+(double)anzpnt > (double)y.length)suboff = y.length-anzpnt;
    polyfit1d(y,suboff);

    double xx = x - suboff - (double)(anzpnt/2);
    return funcVal( xx );
  }
  //###############################################################
  public double funcVal( double x){
    double sx = 0;
    double xhoch = 1;
    for(int i=0; i <anzkoeff; i++) {
      sx = sx + aa[i]*xhoch;
      xhoch = xhoch*x;
    }
    return sx;
  }
  //###############################################################
  public double[] polyfit1d( double [] y, int suboff) {
    // aa[i] is mask row i dotted with the window, that is ΣP_i·y / ΣP_i² over the window, where
    // P_i is the polynomial fx1d evaluates.
    aa = new double[anzkoeff];

    for(int i=0; i<anzkoeff; i++) {
      for(int j=0; j<anzpnt; j++) {
        aa[i] = aa[i] + faltungsmsk[i][j] * y[j+suboff];
      }
    }
    aa = orthonat1d( anzpnt, anzkoeff, aa );
    return aa;
  }
  //###############################################################
  public static double[] orthonat1d(int n, int k, double a[]){
    double ao[] = new double[a.length];

    // Summing a[xx]·CC[n−1][xx][x] collects the coefficient of power x across the combination
    // Σa_i·P_i, giving plain power coefficients.
    for(int x=0; x<k; x++){
      for(int xx=0; xx<k; xx++) {
        ao[x] += a[xx]*CC[n-1][xx][x];
      }
    }
    return ao;
  }

  //###############################################################
  public static double[][] faltungsmsk1d(int n, int k) {
    double aFk[][] = new double[k][n];

    // Row x samples P_x at offsets −n/2..n/2 (−1, 0, 1 for n = 3) and divides by the sum of
    // squares rather than its root, so a dot product with the data gives the projection
    // coefficient directly.
    for(int x=0; x<k; x++) {
      double s = 0;
      for(int xx=0; xx<n; xx++){
        aFk[x][xx] = fx1d( n, k, x, xx-n/2);
        s += Math.pow(aFk[x][xx],2);
      }
      for(int xx=0; xx<n; xx++){
        aFk[x][xx] = aFk[x][xx]/s;
      }
    }
    return aFk;
  }

  //###############################################################
  public static double fx1d(int n, int k, int i, double x) {
    //
    //  berechnet Funktionswerte an Stelle x
    //
    double y=0;

    // Evaluates Σ_j CC[n−1][i][j]·x^j for j < k, building each power by repeated multiplication.
    double xhoch=1;
    for(int j=0; j<k; j++) {
      y = y + CC[n-1][i][j] * xhoch;
      xhoch = xhoch * x;
    }
    return y;
  }
  //###############################################################
  public Object clone() {
    // The new instance recomputes its own mask, and aa is then copied into it; aa must already be
    // set.
    xPolyfit1D A = new xPolyfit1D( anzpnt, anzkoeff);
    A.aa = new double[aa.length];
    System.arraycopy(aa, 0, A.aa, 0, aa.length);
    return A;
  }
  //###############################################################
  public xPolyfit1D derivX(){
    xPolyfit1D D = new xPolyfit1D( anzpnt, anzkoeff);
    D.aa = new double[anzkoeff];
    // Differentiates the power series term by term, leaving the top coefficient of D.aa at 0 in
    // the same window-centred coordinate. Evaluate it with D.funcVal(x), because funcVal(y, x)
    // would refit and replace aa.
    for(int i=1; i<anzkoeff; i++) D.aa[i-1] = i * aa[i];
    return D;
  }
  //###############################################################
  //###############################################################
}
