package xjava.utilities;

/**
 * Long-indexed double array in chunks of CHUNK elements (see xBigArrs).
 */
public class xBigArrDouble extends xBigArrs {

    public double[][] arr;

    public xBigArrDouble(long length) {
        arr = (double[][]) chunks(double.class, length, CHUNK);
        this.length = length;
    }

    /**
     * Element i lives in chunk i/CHUNK at offset i%CHUNK, so i must be below length.
     */
    public double get(long i) { return arr[(int) (i/CHUNK)][(int) (i%CHUNK)]; }

    public void plusgleich(long i, double x) { arr[(int) (i/CHUNK)][(int) (i%CHUNK)] += x; }
}
