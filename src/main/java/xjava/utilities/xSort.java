package xjava.utilities;

import java.util.Arrays;

/**
 * data Sorting
 */
public class xSort {

    /**
     * sort nummerical Array of byte
     *
     * @param vs array of byte to be sorted
     * @return int-array with indicies in ascending order
     */
    public static int[] sort(byte[] vs){
        xSortByte[] vs_ = new xSortByte[vs.length];
        for (int i=0;i<vs.length;i++) vs_[i]=new xSortByte(vs[i], i);
        Arrays.sort(vs_);
        int[] ret = new int[vs.length];
        for (int i=0;i<vs.length;i++) ret[i]= vs_[i].ind;
        return ret;
    }
    private static class xSortByte implements Comparable{
        public byte val;
        public int ind;
        public xSortByte(byte v, int i){val=v; ind=i;}
        public int compareTo(Object obj){
            xSortByte FD = (xSortByte) obj;
            if (this.val>(FD).val) return 1;
            else if (this.val==(FD).val) return 0;
            else return -1;
        }
    }
    
    /**
     * sort nummerical Array of short
     *
     * @param vs array of short to be sorted
     * @return int-array with indicies in ascending order
     */
    public static int[] sort(short[] vs){
        xSortShort[] vs_ = new xSortShort[vs.length];
        for (int i=0;i<vs.length;i++) vs_[i]=new xSortShort(vs[i], i);
        Arrays.sort(vs_);
        int[] ret = new int[vs.length];
        for (int i=0;i<vs.length;i++) ret[i]= vs_[i].ind;
        return ret;
    }
    private static class xSortShort implements Comparable{
        public short val;
        public int ind;
        public xSortShort(short v, int i){val=v; ind=i;}
        public int compareTo(Object obj){
            xSortShort FD = (xSortShort) obj;
            if (this.val>(FD).val) return 1;
            else if (this.val==(FD).val) return 0;
            else return -1;
        }
    }

    /**
     * sort nummerical Array of int
     *
     * @param vs array of int to be sorted
     * @return int-array with indicies in ascending order
     */
    public static int[] sort(int[] vs){
        xSortInt[] vs_ = new xSortInt[vs.length];
        for (int i=0;i<vs.length;i++) vs_[i]=new xSortInt(vs[i], i);
        Arrays.sort(vs_);
        int[] ret = new int[vs.length];
        for (int i=0;i<vs.length;i++) ret[i]= vs_[i].ind;
        return ret;
    }
    private static class xSortInt implements Comparable{
        public int val;
        public int ind;
        public xSortInt(int v, int i){val=v; ind=i;}
        public int compareTo(Object obj){
            xSortInt FD = (xSortInt) obj;
            if (this.val>(FD).val) return 1;
            else if (this.val==(FD).val) return 0;
            else return -1;
        }
    }

    /**
     * sort nummerical Array of long
     *
     * @param vs array of long to be sorted
     * @return int-array with indicies in ascending order
     */
    public static int[] sort(long[] vs){
        xSortLong[] vs_ = new xSortLong[vs.length];
        for (int i=0;i<vs.length;i++) vs_[i]=new xSortLong(vs[i], i);
        Arrays.sort(vs_);
        int[] ret = new int[vs.length];
        for (int i=0;i<vs.length;i++) ret[i]= vs_[i].ind;
        return ret;
    }
    private static class xSortLong implements Comparable{
        public long val;
        public int ind;
        public xSortLong(long v, int i){val=v; ind=i;}
        public int compareTo(Object obj){
            xSortLong FD = (xSortLong) obj;
            if (this.val>(FD).val) return 1;
            else if (this.val==(FD).val) return 0;
            else return -1;
        }
    }

    /**
     * sort nummerical Array of float. as NaN can not be compared with other float values, array is preprocessed and NaN values removed
     *
     * @param vs array of float to be sorted
     * @return int-array with indicies in ascending order
     */
    public static int[] sort(float[] vs){
        xSortFloat[] vs_ = new xSortFloat[vs.length];
        int[] NaN=null;
        int NaN_=0;
        int c=0;
        for (int i=0;i<vs.length;i++)
            if (!Float.isNaN(vs[i])) vs_[c++]=new xSortFloat(vs[i], i);
            else{
                if (NaN==null) NaN= new int[vs.length];
                NaN[NaN_++]=i;
            }
        // vs_ is shortened to the c non-NaN entries because Arrays.sort on the longer array would
        // hit the unset null slots.
        if (NaN_>0){
            xSortFloat[] vs_1 = new xSortFloat[c];
            for (int i=0;i<c;i++)
                 vs_1[i]=vs_[i];
            vs_=vs_1;
        }
        Arrays.sort(vs_);
        // ret keeps the full input length; non-NaN indices fill the front and NaN indices the
        // tail.
        int[] ret = new int[vs.length];
        for (int i=0;i<vs_.length;i++) ret[i]= vs_[i].ind;
        if (NaN_>0){
            for (int i=0;i<NaN_;i++) ret[i+vs_.length]= NaN[i];
        }
        return ret;
    }
    private static class xSortFloat implements Comparable{
        public float val;
        public int ind;
        public xSortFloat(float v, int i){val=v; ind=i;}
        public int compareTo(Object obj){
            xSortFloat FD = (xSortFloat) obj;
            // Negative and positive zero compare equal here, so they keep their input order.
            if (this.val>(FD).val) return 1;
            else if (this.val==(FD).val) return 0;
            else return -1;
        }
    }

    /**
     * sort nummerical Array of double. as NaN can not be compared with other double values, array is preprocessed and NaN values removed
     *
     * @param vs array of double to be sorted
     * @return int-array with indicies in ascending order
     */
    public static int[] sort(double[] vs){
        xSortDouble[] vs_ = new xSortDouble[vs.length];
        int[] NaN=null;
        int NaN_=0;
        int c=0;
        for (int i=0;i<vs.length;i++)
            if (!Double.isNaN(vs[i])) vs_[c++]=new xSortDouble(vs[i], i);
            else{
                if (NaN==null) NaN= new int[vs.length];
                NaN[NaN_++]=i;
            }
        if (NaN_>0){
            xSortDouble[] vs_1 = new xSortDouble[c];
            for (int i=0;i<c;i++)
                vs_1[i]=vs_[i];
            vs_=vs_1;
        }
        Arrays.sort(vs_);
        int[] ret = new int[vs.length];
        for (int i=0;i<vs_.length;i++) ret[i]= vs_[i].ind;
        if (NaN_>0){
            for (int i=0;i<NaN_;i++) ret[i+vs_.length]= NaN[i];
        }
        return ret;
    }
    private static class xSortDouble implements Comparable{
        public double val;
        public int ind;
        public xSortDouble(double v, int i){val=v; ind=i;}
        public int compareTo(Object obj){
            xSortDouble FD = (xSortDouble) obj;
            if (this.val>(FD).val) return 1;
            else if (this.val==(FD).val) return 0;
            else return -1;
        }
    }
}
