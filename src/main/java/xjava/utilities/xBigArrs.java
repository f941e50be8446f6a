package xjava.utilities;

import java.lang.reflect.Array;

/**
 * Base of the long-indexed arrays xBigArrBoolean, xBigArrLong, xBigArrDouble2, ...: the elements
 * stand in chunks of CHUNK elements, every chunk full except possibly the last, so index i lives in
 * chunk i/CHUNK at offset i%CHUNK. Holds the length and the chunk walks the typed classes share.
 */
public abstract class xBigArrs {

    /**
     * For example, length = CHUNK + 5 gives two chunks of CHUNK and 5 elements.
     */
    public static final int CHUNK = 536870911;

    public long length;

    /**
     * Chunk array for length elements of type elem (int.class gives an int[][], double[].class a
     * double[][][] of null rows). Chunks of a that already have their new size are taken over by
     * reference; the others are made anew with the overlapping elements of a copied in, and
     * elements past a's content are 0, false or null.
     */
    static Object[] rechunk(Object[] a, Class<?> elem, long length, int chunk) {
        // D full chunks plus a last chunk of M elements. M == 0 means there is no partial chunk.
        int D = (int) (length/chunk);
        int M = (int) (length%chunk);
        Object[] b = (Object[]) Array.newInstance(elem.arrayType(), (M == 0)? D: D+1);

        for (int i=0; i<b.length; i++) {
            int size = (i<D)? chunk: M;
            int old = (i<a.length)? Array.getLength(a[i]): 0;
            // An unchanged chunk is shared, not copied, so the old and new arrays then see the
            // same elements.
            if (old == size) b[i] = a[i];
            else {
                b[i] = Array.newInstance(elem, size);
                // Math.min covers shrinking. Chunks of a past b.length are dropped.
                if (old>0) System.arraycopy(a[i], 0, b[i], 0, Math.min(old, size));
            }
        }
        return b;
    }

    static Object[] chunks(Class<?> elem, long length, int chunk) {
        return rechunk(new Object[0], elem, length, chunk);
    }

    /** Gives every row of a chunked array of rows (e.g. double[][][]) a new row of dim elements. */
    static void rows(Object[] a, int dim) {
        // For a double[][][] this goes chunk double[][], then row double[], then double.
        Class<?> rowElem = a.getClass().getComponentType().getComponentType().getComponentType();
        for (Object c: a)
            for (int j=0; j<Array.getLength(c); j++) Array.set(c, j, Array.newInstance(rowElem, dim));
    }

    /**
     * Copies n elements from src, starting at srcPos, to dst at dstPos; both are chunked by chunk.
     * Each run ends where a chunk of src or of dst ends.
     */
    static void copy(Object[] src, long srcPos, Object[] dst, long dstPos, long n, int chunk) {
        while (n>0) {
            int sy = (int) (srcPos%chunk);
            int dy = (int) (dstPos%chunk);
            // A run ends where the src or dst chunk ends. For example, sy = CHUNK-2 with dy = 0
            // gives a run of 2 before moving to the next src chunk.
            int run = (int) Math.min(n, Math.min(chunk-sy, chunk-dy));
            System.arraycopy(src[(int) (srcPos/chunk)], sy, dst[(int) (dstPos/chunk)], dy, run);
            srcPos += run;
            dstPos += run;
            n -= run;
        }
    }
}
