package xjava.utilities;

/**
 * Long-indexed short array in chunks of CHUNK elements (see xBigArrs), e.g. a volume of more than
 * 2^31 voxels.
 */
public class xBigArrShort extends xBigArrs {

    public short[][] arr;

    public xBigArrShort(long length) {
        arr = (short[][]) chunks(short.class, length, CHUNK);
        this.length = length;
    }

    /**
     * i must lie in [0, length); the last chunk can be shorter than CHUNK.
     */
    public short get(long i) { return arr[(int) (i/CHUNK)][(int) (i%CHUNK)]; }
}
