package xjava.utilities;

/**
 * Long-indexed float array: xFloatArr with in-place addition.
 */
public class xBigArrFloat extends xFloatArr {

    public xBigArrFloat(long length) { super(length); }

    /**
     * Adds x in place to element i, using xFloatArr's chunk layout.
     */
    public void plusgleich(long i, float x) { arr[(int) (i/len0)][(int) (i%len0)] += x; }
}
