package xjava.polyfit;

import java.util.Date;
import java.util.Random;

/**
 * Least squares fit of one-dimensional polynomials of arbitrary degree
 * on an equidistant grid / mesh.<br>
 * The fitted polynomial can be sampled at any position, and the fit itself
 * is computed by applying convolution masks to the data.<br>
 * The support size of the polynomial is the number of points, and the
 * number of coefficients must be at most as large as the number of points.<br>
 * The implementation makes use of the existing <code>CC</code> arrays.
 *
 * @see xPolyfit1D
 */
public class xPolyfit1Df
{
    // ---------------------------------------------------------------------------------------------------------------------------------
    // INITIALIZATIONS
    // ---------------------------------------------------------------------------------------------------------------------------------

    // array for orthonormal 1d polynomials
    public static final double[][][] CC;

    static
    {
        // init static members
        CC = xCC.CC;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------
    // CLASS MEMBERS AND METHODS
    // ---------------------------------------------------------------------------------------------------------------------------------

    // number of points
    public int anzpnt;

    // number of coefficient for polynomial
    // that is, the degree per dim plus 1
    public int anzkoeff;

    // coefficients of the best fit polynomial
    public float aa[] = null;

    // convolution masks
    public float faltungsmsk[][] = null;

    // ---------------------------------------------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // ---------------------------------------------------------------------------------------------------------------------------------

    /**
     * Constructor for convolution functionality.<br>
     * <p>
     * @param anzpnt number of points
     * @param anzkoeff number of polynomial coefficients
     * @throws IllegalArgumentException if the parameters are invalid
     */
    public xPolyfit1Df(int anzpnt, int anzkoeff)
    {
        this.anzpnt = anzpnt;
        this.anzkoeff = anzkoeff;

        if (this.anzpnt < 0)
            throw new IllegalArgumentException("number of points ("+this.anzpnt+") must be larger than zero");

        if (this.anzkoeff < 0)
            throw new IllegalArgumentException("number of coefficients ("+this.anzkoeff+") must be larger than zero");

        // The fit needs at least as many points as coefficients; otherwise the system is
        // underdetermined.
        if (this.anzpnt < this.anzkoeff)
            throw new IllegalArgumentException("number of points ("+this.anzpnt+") must be at least as large as the "+
                                               "polynom degree ("+this.anzkoeff+")");

        // An odd count gives the window a middle point at index anzpnt/2, so the mask offsets
        // j-anzpnt/2 run symmetrically from -anzpnt/2 to +anzpnt/2.
        if (this.anzpnt%2 != 1)
            throw new IllegalArgumentException("number of points ("+this.anzpnt+") must be odd");

        // The number of coefficients is bounded by the size of the CC table.
        if (this.anzkoeff > CC.length-1)
            throw new IllegalArgumentException("number of coefficients must not exceed "+(CC.length-1));

        // The masks depend only on anzpnt and anzkoeff, so they are built once here and reused by
        // every fit.
        faltungsmsk = faltungsmsk1d(this.anzpnt, this.anzkoeff);
    }

    // ---------------------------------------------------------------------------------------------------------------------------------
    // PUBLIC METHODS
    // ---------------------------------------------------------------------------------------------------------------------------------

    /**
     * Returns the sampled function value at the passed x position.<br>
     * The position is an index into the passed array.
     * @param array array to use for interpolation
     * @param x x position
     * @throws IllegalArgumentException if the passed array is smaller than the polynomial
     */
    public float funcVal(float array[], double x)
    {
        if (array.length < anzpnt)
            throw new IllegalArgumentException("array size ("+array.length+") too small, must be at least as "+
                                               "large as polynom size ("+anzpnt+")");

        // Centre the window of anzpnt points on the rounded position. Near either edge it is
        // clamped so the window stays inside the array. For example, with anzpnt=5 and x=1.2,
        // start becomes 1-2=-1 and is clamped to 0.
        int start = (int)Math.round(x)-anzpnt/2;
        if (start < 0) start = 0;
        // The check at the top guarantees array.length>=anzpnt, so this clamp never makes start
        // negative.
        if (start+anzpnt > array.length) start = array.length-anzpnt;

        // first do the fit
        polyfit1d(array, start);

        // return the function value at the offset relative to the
        // start position
        return funcVal(x-start-anzpnt/2);
    }

    /**
     * Returns the function value of the last polynomial fit at position
     * <code>x</code>.
     * @param x x position
     */
    public float funcVal(double x)
    {
        float sum = 0;
        float mag = 1;

        // Evaluates sum aa[i]*x^i, with mag holding x^i in float. aa is null until polyfit1d has
        // run, so a fit must come first.
        for (int i=0; i<anzkoeff; ++i)
        {
            sum += aa[i]*mag;
            mag *= x;
        }

        return sum;
    }

    /**
     * Fits the polynomial to the given data.<p>
     * The passed array must have at least <code>start+anzpnt</code> elements,
     * <code>start</code> is the index of the first element being considered.<br>
     * The elements <code>start</code>..<code>start+anzpnt-1</code> will therefore be accessed.
     * @param array float array
     * @param start start index
     */
    public float[] polyfit1d(float array[], int start)
    {
        // A fresh zeroed array on every fit lets the sums below start from zero. An array returned
        // by an earlier fit is also left untouched.
        aa = new float[anzkoeff];

        // for each polynomial coefficient...
        for (int i=0; i<anzkoeff; ++i)
        {
            // ...calculate it's value by runnning through the convolution mask for this parameter
            for (int j=0; j<anzpnt; ++j)
            {
                aa[i] += faltungsmsk[i][j]*array[j+start];
            }
        }

        // adjust the coefficients since using the masks the data was orthonormized
        aa = orthonat1d(anzpnt, anzkoeff, aa);

        return aa;
    }

    // ------------------------------------------------------------------------
    // CLASS METHODS
    // ------------------------------------------------------------------------

    /**
     * Array conversion for orthonormal basis.<br>
     * <p>
     * @param anzpnt number of points
     * @param anzkoeff number of polynomial coefficients
     * @param aa1 input coefficients
     */
    public static float[] orthonat1d(int anzpnt, int anzkoeff, float aa1[])
    {
        float aa2[] = new float[aa1.length];

        for (int i0=0; i0<anzkoeff; ++i0)
        {
            for (int j0=0; j0<anzkoeff; ++j0)
            {
                // Each fitted value aa1[j0] weights orthonormal basis polynomial j0. Its monomial
                // coefficient CC[anzpnt-1][j0][i0] is summed into the x^i0 term, so aa2 holds
                // ordinary power-series coefficients.
                aa2[i0] += aa1[j0]*CC[anzpnt-1][j0][i0];
            }
        }

        return aa2;
    }

    /**
     * Calculation of the masks for 1d convolution.<p>
     * The function first fills the masks and then normalizes
     * them with the norm in the square sum.
     * With this normalization, the 1d array remains unchanged
     * when orthonormal discretized polynomials
     * be convolved discretely.
     * @param anzpnt number of points to use for fit
     * @param anzkoeff number of coefficients for fit
     */
    public static float[][] faltungsmsk1d(int anzpnt, int anzkoeff)
    {
        float faltungsmsk[][] = new float[anzkoeff][anzpnt];

        // for all coefficients...
        for (int i=0; i<anzkoeff; ++i)
        {
            float norm = 0;

            // ...fill the mask...
            for (int j=0; j<anzpnt; ++j)
            {
                // Positions are measured from the window centre: for anzpnt=5 the mask is sampled
                // at x=-2,-1,0,1,2. funcVal(double) therefore expects x in the same centred units.
                faltungsmsk[i][j] = fx1d(anzpnt, anzkoeff, i, j-anzpnt/2);
                norm += Math.pow(faltungsmsk[i][j], 2);
            }

            // ...and normalize
            for (int j=0; j<anzpnt; ++j)
                faltungsmsk[i][j] /= norm;
        }

        return faltungsmsk;
    }

    /**
     * Returns the function value of the specified orthonormal basis coefficient for the given <code>x</code> position.
     * @param anzpnt number of points
     * @param anzkoeff number of polynomial coefficients
     * @param r coefficient to return
     * @param x position
     */
    public static float fx1d(int anzpnt, int anzkoeff, int r, float x)
    {
        float f = 0;
        float x0 = 1;

        for (int i0=0; i0<anzkoeff; ++i0)
        {
            // The basis polynomials are taken from the CC table row anzpnt-1, so the table must
            // have at least anzpnt rows.
            f += CC[anzpnt-1][r][i0]*x0;
            x0 *= x;
        }

        return f;
    }

    public Object clone()
    {
        xPolyfit1D polyfit = new xPolyfit1D(anzpnt, anzkoeff);

        // Float coefficients are widened to double one element at a time.
        polyfit.aa = new double[this.aa.length];
        // element-wise copy, since float[] and double[] cannot be copied with System.arraycopy
        for (int i0=0; i0<this.aa.length; ++i0)
            polyfit.aa[i0] = this.aa[i0];

        return polyfit;
    }

    /**
     * Returns the derivative in x.
     */
    public xPolyfit1D derivX()
    {
        // create the new object and the new array
        xPolyfit1D polyfit = new xPolyfit1D(anzpnt, anzkoeff);
        polyfit.aa = new double[anzkoeff];

        // calculate the derivative...
        for (int i0=1; i0<anzkoeff; ++i0)
        {
            polyfit.aa[i0-1] = i0*aa[i0];
        }

        return polyfit;
    }

    // --------------------------------------------------------------------
    // TESTS
    // --------------------------------------------------------------------

    public static void main(String args[])
    {
        int nn = 3;
        int mm = 3;
        int zz = 10;
        long seed = new Date().getTime();

        if (args.length > 0) nn = Integer.parseInt(args[0]);
        if (args.length > 1) mm = Integer.parseInt(args[1]);
        if (args.length > 2) zz = Integer.parseInt(args[2]);
        // The seed is parsed as an int, so only values in int range can be given here.
        if (args.length > 3) seed = Integer.parseInt(args[3]);

        Random rand = new Random(seed);

        // fill an array with random data values
        float array[] = new float[nn];
        for (int i=0; i<array.length; ++i)
        {
            array[i] = rand.nextInt(zz);
        }

        // create the xPolyfit1Df instance
        xPolyfit1Df fit = new xPolyfit1Df(nn, mm);
        fit.polyfit1d(array, 0);

        /*
         * sample the polynomial
         */
        double error = 0;

        // sample the polynomial and compare values
        for (int i=-nn/2; i<=nn/2; ++i)
        {
            float sample = fit.funcVal(i);
            float orig = array[i+nn/2];

            System.out.println("Point "+i+" original, fit: "+orig+", "+sample);
            error += Math.pow(orig-sample, 2);
        }
        error = Math.pow((error/nn), 2);

        // print out results
        System.out.println("square mean error: "+error);
        System.out.println();

        /*
         * convolution method
         */
        xPolyfit1Df polyfit = new xPolyfit1Df(nn, mm);
        error = 0;

        // sample the polynomial and compare values
        for (int i=0; i<nn; ++i)
        {
            // Each call refits a window centred on i (clamped at the edges) and then evaluates it
            // at i.
            float sample = polyfit.funcVal(array, i);
            float orig = array[i];

            System.out.println("Point "+i+" original, fit: "+orig+", "+sample);
            error += Math.pow(orig-sample, 2);
        }

        error = Math.pow((error/nn), 2);

        // print out results
        System.out.println("square mean error: "+error);
    }
}
