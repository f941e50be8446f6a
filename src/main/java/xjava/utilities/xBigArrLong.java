package xjava.utilities;

/**
 * Long-indexed long array in chunks of CHUNK elements (see xBigArrs), e.g. lists of point indices.
 */
public class xBigArrLong extends xBigArrs {

    public long[][] arr;

    public xBigArrLong(long length) {
        arr = (long[][]) chunks(long.class, length, CHUNK);
        this.length = length;
    }

    public long get(long i) { return arr[(int) (i/CHUNK)][(int) (i%CHUNK)]; }

    public void set(long i, long x) { arr[(int) (i/CHUNK)][(int) (i%CHUNK)] = x; }

    /** Copies the first length elements of B to this array from index i on. */
    public void set(long i, final xBigArrLong B, long length) { copy(B.arr, 0, arr, i, length, CHUNK); }

    /** Resizes and keeps the leading content; new elements are 0. */
    public void redim(long length) {
        // Shrinking drops the trailing elements.
        if (length == this.length) return;
        arr = (long[][]) rechunk(arr, long.class, length, CHUNK);
        this.length = length;
    }
}
