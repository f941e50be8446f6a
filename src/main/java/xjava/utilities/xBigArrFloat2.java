package xjava.utilities;

/**
 * Long-indexed array of float[] rows: xFloatArr2 with rows of a given size made up front and
 * element access inside a row.
 */
public class xBigArrFloat2 extends xFloatArr2 {

    public xBigArrFloat2(long length) { super(length); }

    /** Every row gets dim elements. */
    public xBigArrFloat2(long length, int dim) {
        super(length);
        // The row element type is taken from arr's own class, so each row becomes a float[dim].
        xBigArrs.rows(arr, dim);
    }

    public float[][][] get() { return arr; }

    public float get(long i, int j) { return arr[(int) (i/len0)][(int) (i%len0)][j]; }

    public void set(long i, int j, float x) { arr[(int) (i/len0)][(int) (i%len0)][j] = x; }
}
