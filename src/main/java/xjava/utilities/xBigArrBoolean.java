/*
 * Stores a boolean sequence whose length is a long by splitting it across an array of chunks.
 * Every chunk holds CHUNK values except a shorter last one when the length is not a multiple of
 * CHUNK. An index i maps to chunk i/CHUNK and offset i%CHUNK, which every get and set uses. Bulk
 * get and set walk the data chunk by chunk. redim and redim0 change the length while keeping the
 * leading values: the first reuses whole chunks, the second copies into fresh ones. The main
 * method checks that both resize paths give the same content.
 */
package xjava.utilities;

public class xBigArrBoolean extends xBigArrs {

    /**
     * Chunk table; as built by the constructors it has ceil(length/CHUNK) chunks, each full-size
     * except possibly the last.
     */
    public boolean[][] arr;

    public static void main(String[] args) {

        int[] sizes = new int[] {-15,-14,-13,-8,-7,-6,-1,0,1,6,7,8,13,14,15};

        for (long n=0; n<60; n++) {
            // Resizes each length n from 0 to 59 by k in -22..21, skipping negative targets, and
            // compares redim with redim0 on identical clones.
            for (int k=-22; k<22; k++) {
                if (n+k>=0) {

                    xBigArrBoolean x = new xBigArrBoolean(n);
                    // Writes an alternating pattern in reverse order, so a resize that drops or
                    // shifts values shows up in the comparison.
                    for (long i=0; i<x.length; i++) x.set(n-1-i, i%2 == 0);
                    xBigArrBoolean y = (xBigArrBoolean) x.clone();

                    x.redim(n+k);
                    y.redim0(n+k);

                    if (x.isequal(y)) System.out.println("same array content");
                    else System.out.println("******** array content differ!!!!!!!!!!!!!!!!!!!!!!!! ********");

                }
            }
        }

    }

    /**
     * Allocates zero-filled chunks: with CHUNK 4, length 10 gives D=2, M=2 and chunks of sizes 4,
     * 4, 2, while length 8 gives exactly two full chunks and no empty tail chunk.
     */
    public xBigArrBoolean(long length) {
        int D = (int) (length/CHUNK);
        int M = (int) (length%CHUNK);

        if (M == 0) {
            arr = new boolean[D][];
            for (int i=0; i<D; i++) arr[i] = new boolean[CHUNK];
        }
        else {
            arr = new boolean[D+1][];

            for (int i=0; i<D; i++) arr[i] = new boolean[CHUNK];
            arr[D] = new boolean[M];
        }
        this.length = length;
    }

    public xBigArrBoolean(boolean[] C) {
        this((long) C.length);
        set(0, C, C.length);
    }

    /**
     * Takes its length from the total size of the rows in C, not from C.length.
     */
    public xBigArrBoolean(boolean[][] C) {
        set(C);
    }

    public boolean[][] get() { return arr; }

    public boolean get(long i) { return arr[(int) (i/CHUNK)][(int) (i%CHUNK)]; }

    /**
     * Copies length values starting at i into a new flat array; k..l is the destination range
     * filled from the current chunk, and the loop runs while a whole such range remains. Example
     * with CHUNK 4, i=6, length=5: x=1, y=2, l=2, so B[0..1] come from arr[1][2..3]; then
     * length=3, k=2, l=6, and 3<4 ends the loop, leaving the tail to fill B[2..4] from
     * arr[2][0..2].
     */
    public boolean[] get(long i, int length) {
        boolean[] B = new boolean[length];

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

        // Copies the remainder, which is shorter than a full chunk, starting at offset 0 of the
        // next chunk.
        for (int z=k; z<k+length; z++) B[z] = arr[x][y++];

        return B;
    }

    public void set(long i, boolean x) { arr[(int) (i/CHUNK)][(int) (i%CHUNK)] = x; }

    /**
     * Mirror of get(long,int): writes B[0..length-1] into positions i onward, crossing chunk
     * borders the same way.
     */
    public void set(long i, final boolean[] B, int length) {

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
     * Reads the source from its index 0, not from i, so only the destination is offset.
     */
    public void set(long i, final xBigArrBoolean B, long length) {

        int x = (int) (i/CHUNK);
        int y = (int) (i%CHUNK);
        long k = 0;
        long l = (CHUNK-y<length)? CHUNK-y: length;

        while (length>=l-k) {

            for (long z=k; z<l; z++) arr[x][y++] = B.get(z);

            length -= (l-k);
            k = l;
            l += CHUNK;

            x++;
            y = 0;
        }

        for (long z=k; z<k+length; z++) arr[x][y++] = B.get(z);
    }

    /**
     * Concatenates the rows of C in order into a freshly allocated chunk table, replacing any
     * previous content.
     */
    public void set(final boolean[][] C) {

        //find length
        long t = 0L;
        for (int i=0; i<C.length; i++) t += C[i].length;

        //resize
        int D = (int) (t/CHUNK);
        int M = (int) (t%CHUNK);

        if (M == 0) {
            arr = new boolean[D][];
            for (int i=0; i<D; i++) arr[i] = new boolean[CHUNK];
        }
        else {
            arr = new boolean[D+1][];

            for (int i=0; i<D; i++) arr[i] = new boolean[CHUNK];
            arr[D] = new boolean[M];
        }
        length = t;

        //set arr content
        long i = 0;
        // Each row starts where the previous one ended; the running offset is a long so it can
        // pass the int range.
        for (int k=0; k<C.length; k++) {
            set(i, C[k], C[k].length);
            i = i+(long)C[k].length;
        }
    }

    /**
     * Resizes in place, keeping the first min(old,new) values. Chunks that stay full are carried
     * over by reference rather than copied, so only new chunks and the changed last chunk are
     * allocated.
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

        // Same chunk count and same remainder means the layout already fits, so nothing is
        // rebuilt.
        if ((aArrLen == nI) && (aM == M)) return;

        boolean[][] B = new boolean[nI][];

        int lim = (D<aD)? D: aD;

        for (int i=0; i<lim; i++) B[i] = arr[i];

        // Growing past the old chunk count: new chunks are zero-filled, and the old partial last
        // chunk, if any, has its aM values copied into the full-size chunk now at that index.
        if (nI > aArrLen) {

            for (int i=lim; i<D; i++) B[i] = new boolean[CHUNK];
            if (M>0) B[D] = new boolean[M];
            if (aM>0) {
                for (int i=0; i<aM; i++) B[aArrLen-1][i] = arr[aArrLen-1][i];
            }
        }
        else if (nI == aArrLen) {

            // Same chunk count: the last chunk is replaced by one of size M, or CHUNK when the new
            // length is a multiple, and the overlapping prefix of the old last chunk is copied
            // into it.
            if (M>0) B[D] = new boolean[M];
            else {
                M = CHUNK;
                B[nI-1] = new boolean[M];
            }

            // A zero remainder means the old last chunk was full.
            if (aM==0) aM = CHUNK;
            lim = (M<aM)? M: aM;

            for (int i=0; i<lim; i++) B[aArrLen-1][i] = arr[aArrLen-1][i];
        }
        else if (M>0) {

            // Shrinking into a partial chunk keeps only the first M values of old chunk D; when M
            // is 0, the leading full chunks already hold everything.
            B[D] = new boolean[M];
            for (int i=0; i<M; i++) B[D][i] = arr[D][i];
        }

        this.length = length;
        arr = B;
    }


    /**
     * Resizes by allocating a new zero-filled table and copying every overlapping value, so no
     * chunk is shared with the old table; main uses it as the reference result for redim.
     */
    public void redim0(long length) {

        if (length == this.length) return;

        int D = (int) (length/CHUNK);
        int M = (int) (length%CHUNK);

        boolean[][] B;

        if (M == 0) {
            B = new boolean[D][];
            for (int i=0; i<D; i++) B[i] = new boolean[CHUNK];
        }
        else {
            B = new boolean[D+1][];

            for (int i=0; i<D; i++) B[i] = new boolean[CHUNK];
            B[D] = new boolean[M];
        }

        // Growing copies every old value and shrinking copies every new position; positions past
        // the old length stay false.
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
     * Returns true only when lengths, chunk counts and every value match.
     */
    public boolean isequal(xBigArrBoolean comp) {

        if ((length != comp.length) || (CHUNK != CHUNK) || (arr.length != comp.arr.length)) return false;

        for (int i=0; i<arr.length; i++) {
            for (int j=0; j<arr[i].length; j++) {
                if (arr[i][j] != comp.arr[i][j]) return false;
            }
        }

        return true;
    }

    /**
     * Returns a copy with the same length and values held in newly allocated chunks.
     */
    public Object clone() {
        xBigArrBoolean B = new xBigArrBoolean(length);

        for (int i=0; i<arr.length; i++) {
            for (int j=0; j<arr[i].length; j++) {
                B.arr[i][j] = arr[i][j];
            }
        }

        return B;
    }

    /**
     * Overwrites every stored value and leaves the length unchanged.
     */
    public void fill(boolean x) {

        for (int i=0; i<arr.length; i++) {
            for (int j=0; j<arr[i].length; j++) {
               arr[i][j] = x;
            }
        }
    }
}
