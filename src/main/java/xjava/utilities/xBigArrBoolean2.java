/*
 * Stores a long-indexed sequence of boolean rows, split into chunks of CHUNK elements the same way
 * as the flat boolean version. Each element is a boolean[] reference that may be null. Element i
 * lives in chunk i/CHUNK at offset i%CHUNK, and single values inside a row are reached with an
 * extra column index j. Bulk get and set, redim and redim0 move row references only, so rows are
 * shared between this object, the caller's arrays and any clone. The main method fills, grows and
 * clones a small instance, then prints each row's first value or null.
 */
package xjava.utilities;

public class xBigArrBoolean2 extends xBigArrs {

    /**
     * Chunk table of row references; rows stay null unless the innerSize3 constructor or a set
     * call supplies them.
     */
    public boolean[][][] arr;

    public static void main(String[] args) {

        long n = 50;

        //test array methods
        xBigArrBoolean2 x = new xBigArrBoolean2(n);
        // Each position gets its own one-element row, written in reverse index order.
        for (long i=0; i<x.length; i++) x.set(n-1-i, new boolean[]{i%2 == 0});
        // The five added positions hold null rows, which the print loop below reports as null.
        x.redim(n+5);

        xBigArrBoolean2 y = (xBigArrBoolean2) x.clone();

        for (long i=0; i<y.length; i++) {
            if (y.get(i) != null) System.out.println(i+", "+y.get(i)[0]);
            else System.out.println(i+", "+y.get(i));
        }
    }

    /**
     * Allocates only the chunk table; every row starts as null.
     */
    public xBigArrBoolean2(long length) {

        int D = (int) (length/CHUNK);
        int M = (int) (length%CHUNK);

        if (M == 0) {
            arr = new boolean[D][][];
            for (int i=0; i<D; i++) arr[i] = new boolean[CHUNK][];
        }
        else {
            arr = new boolean[D+1][][];

            for (int i=0; i<D; i++) arr[i] = new boolean[CHUNK][];
            arr[D] = new boolean[M][];
        }
        this.length = length;
    }

    /**
     * Also allocates a zero-filled row of innerSize3 values for every element.
     */
    public xBigArrBoolean2(long length, int innerSize3) {

        int D = (int) (length/CHUNK);
        int M = (int) (length%CHUNK);

        if (M == 0) {
            arr = new boolean[D][][];
            for (int i=0; i<D; i++) arr[i] = new boolean[CHUNK][innerSize3];
        }
        else {
            arr = new boolean[D+1][][];

            for (int i=0; i<D; i++) arr[i] = new boolean[CHUNK][innerSize3];
            arr[D] = new boolean[M][innerSize3];
        }
        this.length = length;
    }

    /**
     * Stores the rows of C by reference, one per element.
     */
    public xBigArrBoolean2(boolean[][] C) {
        this((long) C.length);
        set(0, C, C.length);
    }

    public xBigArrBoolean2(boolean[][][] C) {
        set(C);
    }

    public boolean[][][] get() { return arr; }

    /**
     * Reads column j of row i; fails if that row is null.
     */
    public boolean get(long i, int j) { return arr[(int) (i/CHUNK)][(int) (i%CHUNK)][j]; }

    public boolean[] get(long i) { return arr[(int) (i/CHUNK)][(int) (i%CHUNK)]; }

    /**
     * Uses the same chunk walk as the flat get(long,int), returning the row references of elements
     * i..i+length-1 without copying the rows.
     */
    public boolean[][] getArr(long i, int length) {
        boolean[][] B = new boolean[length][];

        int x = (int) (i/CHUNK);
        int y = (int) (i%CHUNK);
        int k = 0;
        int l = (CHUNK-y<length)? CHUNK-y: length;

        while (length>=l-k) {

            for (int z=k; z<l; z++) B[z] = arr[x][y++];

            length -= (l-k);
            k = l;
            l += CHUNK;

            x++;
            y = 0;
        }

        for (int z=k; z<k+length; z++) B[z] = arr[x][y++];

        return B;
    }

    public void set(long i, int j, boolean x) { arr[(int) (i/CHUNK)][(int) (i%CHUNK)][j] = x; }

    /**
     * Stores B itself as row i, so later changes to B show through this object.
     */
    public void set(long i, final boolean[] B) { arr[(int) (i/CHUNK)][(int) (i%CHUNK)] = B; }

    /**
     * Writes B[0..length-1] as rows i onward. A run is copied per chunk while a whole destination
     * range k..l remains, then the shorter tail goes into the next chunk from offset 0.
     */
    public void set(long i, final boolean[][] B, int length) {

        int x = (int) (i/CHUNK);
        int y = (int) (i%CHUNK);
        int k = 0;
        int l = (CHUNK-y<length)? CHUNK-y: length;

        while (length>=l-k) {

            for (int z=k; z<l; z++) arr[x][y++] = B[z];

            length -= (l-k);
            k = l;
            l += CHUNK;

            x++;
            y = 0;
        }

        for (int z=k; z<k+length; z++) arr[x][y++] = B[z];
    }

    /**
     * Copies rows 0..length-1 of x, by reference, into positions i onward.
     */
    public void set(long i, final xBigArrBoolean2 x, long length) {

        int a = (int) (i/CHUNK);
        int b = (int) (i%CHUNK);
        long k = 0;
        long l = (CHUNK-b<length)? CHUNK-b: length;

        while (length>=l-k) {

            for (long z=k; z<l; z++) arr[a][b++] = x.get(z);

            length -= (l-k);
            k = l;
            l += CHUNK;

            a++;
            b = 0;
        }

        for (long z=k; z<k+length; z++) arr[a][b++] = x.get(z);
    }

    /**
     * Flattens the outer level of C: every row of every C[k] becomes one element, so the length is
     * the sum of the C[k].length values.
     */
    public void set(final boolean[][][] C) {

        //find length
        long t = 0L;
        for (int i=0; i<C.length; i++) t += C[i].length;

        //resize
        int D = (int) (t/CHUNK);
        int M = (int) (t%CHUNK);

        if (M == 0) {
            arr = new boolean[D][][];
            for (int i=0; i<D; i++) arr[i] = new boolean[CHUNK][];
        }
        else {
            arr = new boolean[D+1][][];
            for (int i=0; i<D; i++) arr[i] = new boolean[CHUNK][];
            arr[D] = new boolean[M][];
        }
        length = t;

        //set arr content
        long i = 0;
        for (int k=0; k<C.length; k++) {
            set(i, C[k], C[k].length);
            i = i+(long)C[k].length;
        }
    }

    /**
     * Keeps the first min(old,new) rows; whole chunks are reused by reference, only the last chunk
     * is rebuilt, and added positions hold null.
     */
    public void redim(long length) {

        if (length == this.length) return;

        int aD = (int) (this.length/CHUNK);
        int aArrLen = arr.length;
        int aM = (int) (this.length%CHUNK);
        int D = (int) (length/CHUNK);
        int nI = D;
        int M = (int) (length%CHUNK);
        if (M > 0) nI++;

        // Unchanged chunk count and remainder leave the layout as it is.
        if ((aArrLen == nI) && (aM == M)) return;

        boolean[][][] B = new boolean[nI][][];

        int lim = (D<aD)? D: aD;
        for (int i=0; i<lim; i++) B[i] = arr[i];

        // On growth, the old partial last chunk's aM rows move into the full-size chunk allocated
        // at that index.
        if (nI > aArrLen) {

            for (int i=lim; i<D; i++) B[i] = new boolean[CHUNK][];
            if (M>0) B[D] = new boolean[M][];
            if (aM>0) {
                for (int i=0; i<aM; i++) B[aArrLen-1][i] = arr[aArrLen-1][i];
            }
        }
        else if (nI == aArrLen) {

            // When the new length is a multiple of CHUNK, the last chunk is rebuilt at full size.
            // The copy covers the smaller of the old and new last-chunk sizes, counting a zero
            // remainder as a full chunk.
            if (M>0) B[D] = new boolean[M][];
            else {
                M = CHUNK;
                B[nI-1] = new boolean[M][];
            }

            if (aM==0) aM = CHUNK;
            lim = (M<aM)? M: aM;

            for (int i=0; i<lim; i++) B[aArrLen-1][i] = arr[aArrLen-1][i];
        }
        else if (M>0) {

            // Shrinking to a partial chunk keeps only the first M rows of chunk D.
            B[D] = new boolean[M][];
            for (int i=0; i<M; i++) B[D][i] = arr[D][i];
        }

        this.length = length;
        arr = B;
    }


    /**
     * Builds a fresh chunk table and copies the overlapping row references, leaving new positions
     * null.
     */
    public void redim0(long length) {

        if (length == this.length) return;

        int D = (int) (length/CHUNK);
        int M = (int) (length%CHUNK);
        boolean[][][] B;

        if (M == 0) {
            B = new boolean[D][][];
            for (int i=0; i<D; i++) B[i] = new boolean[CHUNK][];
        }
        else {
            B = new boolean[D+1][][];
            for (int i=0; i<D; i++) B[i] = new boolean[CHUNK][];
            B[D] = new boolean[M][];
        }

        if (length>this.length) {
            for (int i=0; i<arr.length; i++) {
                for (int j=0; j<arr[i].length; j++) {
                    B[i][j] = arr[i][j];
                }
            }
        }
        else if (length<this.length) {
            for (int i=0; i<B.length; i++) {
                for (int j=0; j<B[i].length; j++) {
                    B[i][j] = arr[i][j];
                }
            }
        }

        this.length = length;
        arr = B;
    }

    /**
     * Compares rows by reference with !=, so two distinct arrays with equal contents count as
     * different.
     */
    public boolean isequal(xBigArrBoolean2 comp) {

        if ((length != comp.length) || (CHUNK != CHUNK) || (arr.length != comp.arr.length)) return false;

        for (int i=0; i<arr.length; i++) {
            for (int j=0; j<arr[i].length; j++) {
                if (arr[i][j] != comp.arr[i][j]) return false;
            }
        }

        return true;
    }

    /**
     * Copies the chunk table but not the rows: the clone holds the same row arrays, so setting a
     * value through one object changes the other.
     */
    public Object clone() {
        xBigArrBoolean2 B = new xBigArrBoolean2(length);

        for (int i=0; i<arr.length; i++) {
            for (int j=0; j<arr[i].length; j++) {
                B.arr[i][j] = arr[i][j];
            }
        }

        return B;
    }
}
