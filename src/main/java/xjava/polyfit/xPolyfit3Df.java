package xjava.polyfit;

import java.util.Date;
import java.util.Random;

/**
 * <b>Java-class, implementing a 3-dimensional polynomial fit.</b>
 * <p><b>Usage:</b><br /><ul>
 *     <li>A 3-dimensional shape is fitted to an array of X*Y*Z correlation values.
 *         First an object of type <tt>xPolyfit3Df</tt> is constructed by calling <ul>
 *             <li><tt>xPolyfit3Df polyfit = new xPolyfit3Df(anzpnt, anzkoeff, maxgrad)</tt></li></ul>
 *         The parameters are the polynom size <tt>anzpnt</tt> (must be ungerade, e.g.<tt>3</tt>),
 *         the polynom degree <tt>anzkoeff</tt> (may not exceed the polynom size, e.g. <tt>2</tt>),
 *         and a boolean flag which is <tt>false</tt> for conventional polynoms and <tt>true</tt>
 *         for polynoms excluding the maximum gradient (e.g. <tt>false</tt>).<br>
 *         Found polynom coefficients can be obtained by calling <ul>
 *             <li><tt>float[] polyfit.polyfit3d(float[] data, int offset, int sizex, int sizey)</tt></li></ul>
 *         where data is a 3-dimensional array, containing the correlation values. The parameter
 *         <tt>offset</tt> determines the start position of the fitted area. <tt>sizex</tt> and <tt>sizey</tt>
 *         are the data dimensions in X and Y direction. By calling <ul>
 *             <li><tt>float f = polyfit.funcVal(x, y, z)</tt></li></ul>
 *         a function value can be obtained at a position (x,y,z), which is relative to the center
 *         of the previously fitted area.<br>
 *         In addition the three derivatives dX, dY and dZ may be determined using
 *         <tt>xPolyfit3D dx = polyfit.derivX()</tt> and <tt>dx.funcVal(x, y, z)</tt>.<br>
 *     </li>
 * </ul></p>
 */
public class xPolyfit3Df {
  /** Coefficients of the ortho-normal polynomials. */
  public static final double[][][]  CC = xCC.CC;

  /** Function coefficients. */
  public float[] aa = null;
  /** Convolution masks. */
  public float[][][][][][] faltungsmsk = (float[][][][][][])null;
  /** Size of polynomial. */
  public int anzpnt;
  /** Degree of polynomial. */
  public int anzkoeff;
  /** Neglect maximum gradient flag. */
  public boolean maxgrad;

  /** Test this class. */
  public static void main(String args[]) {
    // defaults
    int size=3;
    // Degree is the number of coefficients per axis; the fit uses degree^3 coefficients, so size 3
    // with degree 3 gives 27 coefficients for 27 points.
    int degree=3;
    boolean maxgrad=false;
    int max = 10;
    long seed = new Date().getTime();

    // get parameters
    if (args.length > 0) size=Integer.parseInt(args[0]);
    if (args.length > 1) degree=Integer.parseInt(args[1]);
    // Anything other than "true" (ignoring case) reads as false.
    if (args.length > 2) maxgrad=new Boolean(args[2]).booleanValue();
    if (args.length > 3) max=Integer.parseInt(args[3]);
    // The seed is parsed as an int, so a seed on the command line must fit in 32 bits.
    if (args.length > 4) seed=Integer.parseInt(args[4]);
    Random r = new Random(seed);

    // create correlation array
    float[] corr = new float[size*size*size];
    // Values are whole numbers in [0, max), stored x fastest, then y, then z.
    for (int i=0; i<size*size*size; i++) corr[i] = r.nextInt(max);

    // fit, calculate polynom values, and returned coefficients
    xPolyfit3Df polyfit = new xPolyfit3Df(size, degree, maxgrad);
    // Fits the whole cube from offset 0; funcVal(x,y,z) below is then relative to the cube center.
    polyfit.polyfit3d(corr,0,size,size);
    {
      double error = 0.;
      for (int z=-size/2; z<=size/2; z++) {
        for (int y=-size/2; y<=size/2; y++) {
          for (int x=-size/2; x<=size/2; x++) {
            float fval1 = polyfit.funcVal(x,y,z);
            // Shifts the centered coordinates back to array indices; with size 3, (-1,-1,-1) maps
            // to index 0.
            float val = corr[x+size/2+(y+size/2)*size+(z+size/2)*size*size];
            System.out.println("Point ("+x+", "+y+", "+z+") original, fit: "+val+", "+fval1);
            error += Math.pow(val-fval1, 2);
          }
        }
      }
      // The summed squared error is divided by size, not by the point count size^3, and then
      // squared.
      error = Math.pow(error/size, 2);
      System.out.println("square mean error: "+error);
    }

    System.out.println();
    {
      // fit again, this time around every point of the cube
      polyfit = new xPolyfit3Df(size, degree, maxgrad);
      double error = 0.;
      for (int z=0; z<size; z++) {
        for (int y=0; y<size; y++) {
          for (int x=0; x<size; x++) {
            // Each point is evaluated in the window closest to it, so edge points use an
            // off-center window.
            float fval1 = polyfit.funcVal(corr, size, size, x, y, z);
            float val = corr[x+y*size+z*size*size];
            System.out.println("Point ("+x+", "+y+", "+z+") original, fit: "+val+", "+fval1);
            error += Math.pow(val-fval1, 2);
          }
        }
      }
      error = Math.pow(error/size, 2);
      System.out.println("square mean error: "+error);
    }
  }

  /**
   * Constructs a polynomial fit object.
   * @param anzpnt size of polynomial
   * @param anzkoeff degree of polynomial
   * @param maxgrad neglect maximum gradient flag
   */
  public xPolyfit3Df(int anzpnt, int anzkoeff, boolean maxgrad) {
    this.anzpnt = anzpnt;
    this.anzkoeff = anzkoeff;
    this.maxgrad = maxgrad;

    // check polynom size and degree
    if (this.anzpnt < 0)
      throw new IllegalArgumentException("number of points ("+this.anzpnt+") must be larger than zero");
    if (this.anzkoeff < 0)
      throw new IllegalArgumentException("number of coefficients ("+this.anzkoeff+") must be larger than zero");
    // Points per axis must be at least the coefficients per axis, or the fit is underdetermined.
    if (this.anzpnt < this.anzkoeff)
      throw new IllegalArgumentException("number of points ("+this.anzpnt+") must be at least as large as the "+
                                         "polynom degree ("+this.anzkoeff+")");
    // An odd size gives a window with a center point, so offsets run from -anzpnt/2 to +anzpnt/2.
    if (this.anzpnt%2 != 1)
      throw new IllegalArgumentException("number of points ("+this.anzpnt+") must be odd");
    // CC is indexed by coefficient number, so the degree is limited by the table size.
    if (this.anzkoeff > CC.length-1)
      throw new IllegalArgumentException("number of coefficients must not exceed "+(CC.length-1));

    // create convolution masks
    faltungsmsk = faltungsmsk3d(this.anzpnt, this.anzkoeff, this.maxgrad);
  }

  /**
   * Executes a polynomial fit and calculates a function value at the specified position.
   * @param data data array to be fitted (e.g. 1-dimensional, containing the correlation values)
   * @param size1 size of the data array in X direction (e.g. <tt>sqrt(data.length)</tt>)
   * @param size2 size of the data array in Y direction (e.g. <tt>sqrt(data.length)</tt>)
   * @param x X position of requested function value
   * @param y Y position of requested function value
   * @param z Z position of requested function value
   * @return requested function value
   */
  public float funcVal(float[] data, int size1, int size2, double x, double y, double z) {
    // Only anzpnt^2 values are required here, but a full fit reads anzpnt^3 values starting at the
    // computed offset.
    if (data.length < anzpnt*anzpnt) throw new IllegalArgumentException("array size ("+data.length+
                                                                        ") too small, must be at least as "+
                                                                        "large as polynom size ("+anzpnt+" * "+
                                                                        anzpnt+")");
    double ddx, ddy, ddz;
    int x0, y0, z0;

    // use fitted area, which is closest to (x,y,z)
    x0 = (int)Math.round(x)-anzpnt/2;
    if (x0 < 0) x0 = 0;
    if (x0+anzpnt > size1) x0 = size1-anzpnt;
    // Offset from the window center, so ddx can exceed anzpnt/2 at a clamped edge; in the example
    // above, ddx is 0.4-0-1 = -0.6.
    ddx = x-x0-anzpnt/2;
    y0 = (int)Math.round(y)-anzpnt/2;
    if (y0 < 0) y0 = 0;
    if (y0+anzpnt > size2) y0 = size2-anzpnt;
    ddy = y-y0-anzpnt/2;
    z0 = (int)Math.round(z)-anzpnt/2;
    if (z0 < 0) z0 = 0;
    // The Z extent is derived from the array length, since only the X and Y sizes are passed in.
    if (z0+anzpnt > data.length/(size1*size2)) z0=data.length/(size1*size2)-anzpnt;
    ddz = z-z0-anzpnt/2;

    // do fit
    polyfit3d(data,x0+y0*size1+z0*size1*size2,size1,size2);

    // get function value
    return funcVal(ddx, ddy, ddz);
  }

  /**
   * Returns previously calculated function value.
   * @param x X coordinate
   * @param y Y coordinate
   * @param z Z coordinate
   * @return previously calculated function value
   */
  public float funcVal(double x, double y, double z) {
    // Needs a prior polyfit3d; aa is null until then. Coordinates are relative to the window
    // center.
    float ret = 0.f;
    float ddx, ddy, ddz;

    // construct function value
    ddz = 1.f;
    // Sums aa[i,j,k]*x^i*y^j*z^k with the x index fastest, matching the layout polyfit3d writes.
    for (int k=0; k<anzkoeff; k++, ddz*=z) {
      ddy = 1.f;
      for (int j=0; j<anzkoeff; j++, ddy*=y) {
        ddx = 1.f;
        for (int i=0; i<anzkoeff; i++, ddx*=x)
          ret += aa[i+j*anzkoeff+k*anzkoeff*anzkoeff]*ddx*ddy*ddz;
      }
    }
    return ret;
  }

  /**
   * Does a polynomial fit.
   * @param kor data array to be fitted (e.g. 1-dimensional, containing the correlation values)
   * @param KorOff correlation data array offset, used as start position for the fit
   * @param KorSize1 size of the <tt>kor</tt> array in X direction (e.g. <tt>sqrt(data.length)</tt>)
   * @param KorSize2 size of the <tt>kor</tt> array in Y direction (e.g. <tt>sqrt(data.length)</tt>)
   * @return fitted shape's coefficients
   */
  public float[] polyfit3d(float[] kor, int KorOff, int KorSize1, int KorSize2) {
    // create return array
    aa = new float[anzkoeff*anzkoeff*anzkoeff];

    // fit
    for (int k=0; k<anzkoeff; k++)
      for (int j=0; j<anzkoeff; j++)
        for (int i=0; i<anzkoeff; i++)
          for (int z=0; z<anzpnt; z++)
            for (int y=0; y<anzpnt; y++)
              for (int x=0; x<anzpnt; x++)
                aa[i+j*anzkoeff+k*anzkoeff*anzkoeff] += kor[x+y*KorSize1+z*KorSize1*KorSize2+KorOff]*
                  faltungsmsk[k][j][i][z][y][x];
    // The convolution gives coefficients in the ortho-normal basis; this converts them to plain
    // powers for funcVal.
    aa = orthonat3d(anzpnt, anzkoeff, aa);
    // return calculated coefficients
    return aa;
  }

  /**
   * Converts coefficients of the ortho-normal polynomials into coefficients of natural powers.
   * @param n polynom size
   * @param k polynom degree
   * @param aa polynomial coefficients, usually calculated
   *    by convolution with the masks of <tt>faltungsmsk3d</tt>
   * @return converted polynomial coefficients
   */
  public static float[] orthonat3d(int n, int k, float[] aa) {
    // create return array
    float[] ret = new float[aa.length];

    // convert
    for (int l=0; l<k; l++)
      for (int m=0; m<k; m++)
        for (int i=0; i<k; i++) // new coefficient c(l,m,i)
          for (int s=0; s<k; s++)
            for (int p=0; p<k; p++)
              for (int q=0; q<k; q++) // correlation coefficient a(s,p,q)
                ret[i+m*k+l*k*k] += aa[q+p*k+s*k*k]*CC[n-1][q][i]*CC[n-1][p][m]*CC[n-1][s][l];
    return ret;
  }

  /**
   * Make correlation masks for 3-dimensional polynomial fit. There is one convolution
   * mask for every parameter of the polynomial of degree <tt>m</tt>.
   * @param n number of points for fit
   * @param m polynom degree
   * @param ohneMax true if the masks for the maximum gradient are to be excluded
   * @return convolution masks
   */
  public static float[][][][][][] faltungsmsk3d(int n, int m, boolean ohneMax) {
    int i, j, k, x, y, z;
    // With ohneMax set, masks where i+j+k >= m are never filled and stay all zero, so those
    // coefficients fit to 0.
    float[][][][][][] ret = new float[m][m][m][n][n][n];
    float sum;

    for (k=0; k<m; k++)
      for (j=0; j<m; j++)
        for (i=0; i<m; i++) // make mask for coefficient c(i,j,k)
          if (!ohneMax || (k+j+i < m)) { // exclude mask for maximum gradient, if requested
            sum = 0.f;
            // make fit function
            for (z=0; z<n; z++)
              for (y=0; y<n; y++)
                for (x=0; x<n; x++) {
                  // Grid indices are shifted so the window center is at 0.
                  ret[k][j][i][z][y][x] = fx3d(n, m, i, j, k, (float)(x-n/2), (float)(y-n/2), (float)(z-n/2));
                  // The divisor below is the sum of squares, not its root, so each mask is scaled
                  // by 1/||P||^2 (least-squares projection).
                  sum += Math.pow(ret[k][j][i][z][y][x],2);
                }
            // normalize
            for (z=0; z<n; z++)
              for (y=0; y<n; y++)
                for (x=0; x<n; x++)
                  ret[k][j][i][z][y][x] /= sum;
          }
    return ret;
  }

  /**
   * Returns the product of ortho-normal polynom values P_i(x1)*P_j(y1)*P_k(z1).
   * @param n number of points for fit
   * @param m polynom degree
   * @param i i-th function of a polynom of degree <tt>m</tt>, i=[0..m-1]
   * @param j j-th function of a polynom of degree <tt>m</tt>, j=[0..m-1]
   * @param k k-th function of a polynom of degree <tt>m</tt>, k=[0..m-1]
   * @param x1 X position of requested point
   * @param y1 Y position of requested point
   * @param z1 Z position of requested point
   * @return requested function value
   */
  public static float fx3d(int n, int m, int i, int j, int k, float x1, float y1, float z1) {
    float ret, ddx, ddy, ddz;

    // get ortho-normal polynom value P_i(x1), P_j(y1) and P_k(z1)
    ddx = 0.f;
    ret = 1.f;
    // Evaluates the polynomial whose power coefficients are row i of CC[n-1], using the first m
    // powers of x1.
    for (int i1=0; i1<m; i1++, ret*=x1)
      ddx += CC[n-1][i][i1]*ret;
    ddy = 0.f;
    ret = 1.f;
    for (int j1=0; j1<m; j1++, ret*=y1)
      ddy += CC[n-1][j][j1]*ret;
    ddz = 0.f;
    ret = 1.f;
    for (int k1=0; k1<m; k1++, ret*=z1)
      ddz += CC[n-1][k][k1]*ret;

    // return ortho-normal polynom value P_i(x1)*P_j(y1)*P_k(z1)
    return ddx*ddy*ddz;
  }

  /**
   * Creates a copy of this class.
   * @return clone of <tt>this</tt> object
   */
  public Object clone() {
    xPolyfit3D ret = new xPolyfit3D(anzpnt, anzkoeff, maxgrad);
    // The copy is a different class that holds doubles, so values are widened one at a time.
    ret.aa = new double[aa.length];
    // copy element by element, as the float values go into a double array
    for (int i=0; i<aa.length; i++) ret.aa[i] = aa[i];
    return ret;
  }

  /**
   * Creates Dx polynom object.
   * @return Dx polynom object
   */
  public xPolyfit3D derivX() {
    xPolyfit3D ret = new xPolyfit3D(anzpnt, anzkoeff, maxgrad);

    // make ret polynom's coefficients
    ret.aa = new double[ret.anzkoeff*ret.anzkoeff*ret.anzkoeff];
    for (int k=0; k<anzkoeff; k++)
      for (int j=0; j<anzkoeff; j++)
        for (int i=1; i<anzkoeff; i++)
          ret.aa[i-1+j*ret.anzkoeff+k*ret.anzkoeff*ret.anzkoeff] =
            i*aa[i+j*anzkoeff+k*anzkoeff*anzkoeff];
    return ret;
  }

  /**
   * Creates Dy polynom object.
   * @return Dy polynom object
   */
  public xPolyfit3D derivY() {
    xPolyfit3D ret = new xPolyfit3D(anzpnt, anzkoeff, maxgrad);

    // make ret polynom's coefficients
    ret.aa = new double[ret.anzkoeff*ret.anzkoeff*ret.anzkoeff];
    for (int k=0; k<anzkoeff; k++)
      for (int j=1; j<anzkoeff; j++)
        for (int i=0; i<anzkoeff; i++)
          ret.aa[i+(j-1)*ret.anzkoeff+k*ret.anzkoeff*ret.anzkoeff] =
            j*aa[i+j*anzkoeff+k*anzkoeff*anzkoeff];
    return ret;
  }

  /**
   * Creates Dz polynom object.
   * @return Dz polynom object
   */
  public xPolyfit3D derivZ() {
    xPolyfit3D ret = new xPolyfit3D(anzpnt, anzkoeff, maxgrad);

    // make ret polynom's coefficients
    ret.aa = new double[ret.anzkoeff*ret.anzkoeff*ret.anzkoeff];
    for (int k=1; k<anzkoeff; k++)
      for (int j=0; j<anzkoeff; j++)
        for (int i=0; i<anzkoeff; i++)
          ret.aa[i+j*ret.anzkoeff+(k-1)*ret.anzkoeff*ret.anzkoeff] =
            k*aa[i+j*anzkoeff+k*anzkoeff*anzkoeff];
    return ret;
  }
}
