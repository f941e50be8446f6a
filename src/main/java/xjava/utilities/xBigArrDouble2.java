package xjava.utilities;

/**
 * Long-indexed array of double[] rows in chunks of CHUNK rows (see xBigArrs), like
 * xBigArrBoolean2. Rows are null unless a row size is given; set(long,double[]) stores the
 * reference.
 */
public class xBigArrDouble2 extends xBigArrs {

    public double[][][] arr;

    public xBigArrDouble2(long length) {
        arr = (double[][][]) chunks(double[].class, length, CHUNK);
        this.length = length;
    }

    /** Every row gets dim elements. */
    public xBigArrDouble2(long length, int dim) {
        this(length);
        rows(arr, dim);
    }

    public double[][][] get() { return arr; }

    public double[] get(long i) { return arr[(int) (i/CHUNK)][(int) (i%CHUNK)]; }

    /**
     * Row i must have been created, either by the dim constructor or by set.
     */
    public double get(long i, int j) { return arr[(int) (i/CHUNK)][(int) (i%CHUNK)][j]; }

    /**
     * B is stored by reference, so later changes to B show here, and the reverse.
     */
    public void set(long i, final double[] B) { arr[(int) (i/CHUNK)][(int) (i%CHUNK)] = B; }

    public void set(long i, int j, double x) { arr[(int) (i/CHUNK)][(int) (i%CHUNK)][j] = x; }

    /** Resizes and keeps the leading rows; new rows are null. */
    public void redim(long length) {
        // An equal length leaves the chunks untouched. Otherwise chunks of a new size are copied,
        // and others are shared.
        if (length == this.length) return;
        arr = (double[][][]) rechunk(arr, double[].class, length, CHUNK);
        this.length = length;
    }
}
