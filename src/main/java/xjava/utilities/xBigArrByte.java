package xjava.utilities;

/**
 * Long-indexed byte array in chunks of CHUNK elements (see xBigArrs), e.g. a volume of more than
 * 2^31 voxels.
 */
public class xBigArrByte extends xBigArrs {

    public byte[][] arr;

    public xBigArrByte(long length) {
        arr = (byte[][]) chunks(byte.class, length, CHUNK);
        this.length = length;
    }

    /**
     * i must lie in [0, length). The last chunk holds only length % CHUNK elements.
     */
    public byte get(long i) { return arr[(int) (i/CHUNK)][(int) (i%CHUNK)]; }
}
