package xjava.utilities;

/**
 * Long-indexed int array: xIntArr with in-place increments, as the clustering programs use it to
 * count votes per point.
 */
public class xBigArrInt extends xIntArr {

    public xBigArrInt(long length) { super(length); }

    /**
     * Adds one in place; it wraps past Integer.MAX_VALUE like any int.
     */
    public void plusplus(long i) { arr[(int) (i/len0)][(int) (i%len0)]++; }

    public void plusgleich(long i, int x) { arr[(int) (i/len0)][(int) (i%len0)] += x; }
}
