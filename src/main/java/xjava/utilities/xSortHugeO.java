/*
 * Sorts a table of Comparable objects as one row-major sequence, with the same randomized
 * quicksort used for primitive tables. main builds xSortH objects whose three bytes encode
 * descending numbers, and times sort. It then decodes each cell's bytes and stops at the first one
 * that differs from its flat index. partition compares cells only through compareTo, so every
 * element must be a non-null Comparable that accepts the others. xSortH orders its bytes as an
 * unsigned little-endian number.
 */
package xjava.utilities;

import java.util.Calendar;

public class xSortHugeO
{
    public static void main(String[] args)
    {
        xSortH[][] arr = new xSortH[0x400][0x1000];
        for(int i = 0; i < arr.length; i++) {
            for(int k = 0; k < arr[i].length; k++) {
                // Flat index n gets total - 1 - n, and 1024 * 4096 = 4194304 cells fit in three
                // bytes.
                long val0 = arr.length * ((long) arr[i].length) - 1 - ( k + ((long) i) * arr[i].length );
                byte[] vals = new byte[3];
                // Splits the value into bytes, lowest first: 300 becomes {44, 1, 0}.
                for(int m = 0; m < vals.length; m++) {
                    vals[m] = (byte) (val0 % 256);
                    val0 = (val0>=0?val0>>8:(val0>>8)+(256<<55<<9));
                }
                // Each object also records the column and row it was created at.
                arr[i][k] = new xSortH(vals, k, i);
            }
        }

        for(int i = 0; i < arr.length; i++) {
            for(int k = 0; k < arr[i].length; k++) {
                long val0 = 0;
                int shift = 0;
                for(int m = 0; m < arr[i][k].vals.length; m++) {
                    byte val1 = arr[i][k].vals[m];
                    if (val1>=0)
                        val0 = val0 + ((long) (val1 << shift));
                    else
                        val0 = val0 + ((long) ((256 + val1) << shift));
                    shift+=8;
                }
                long expected = k + (long) i * arr[i].length;
            }
        }


        long millis = -System.currentTimeMillis();
        System.out.println("Array length: " + arr.length + " * " + arr[0].length);
        System.out.println("Start xSortHugeL at " + Calendar.getInstance().getTime());
        sort(arr);
        System.out.println("End at " + Calendar.getInstance().getTime());
        millis += System.currentTimeMillis();
        System.out.println("Processing time: " + xTimer.calcDHMS(millis));

        for(int i = 0; i < arr.length; i++) {
            for(int k = 0; k < arr[i].length; k++) {

                // Rebuilds the number from its bytes, lowest first, adding 256 to negative bytes
                // to read them unsigned: {44, 1, 0} gives 44 + 1 * 256 = 300.
                long val0 = 0;
                int shift = 0;
                for(int m = 0; m < arr[i][k].vals.length; m++) {
                    byte val1 = arr[i][k].vals[m];
                    if (val1>=0)
                        val0 = val0 + ((long) (val1 << shift));
                    else
                        val0 = val0 + ((long) ((256 + val1) << shift));
                    shift+=8;
                }

                // A sorted table holds each value at its own flat index.
                if (val0 != k + (long) i * arr[i].length) {
                    System.out.println("!!!!!!!! Error at " + k + ", " + i + ": " + val0 + ", " + (((long)i) * arr[i].length) + " !!!!!!!!");
                    System.exit(0);
                }
            }
        }
    }

    public static void sort(Object[][] arr) {
        // Flat indices are long, and the range ends at rows * rowLength - 1 inclusive.
        new xSortHugeO().quicksort(arr, 0, (long) arr.length * arr[0].length - 1);
    }

    private Object[][] quicksort(Object[][] arr, long left, long right) {
        if (right > left) {
            long pivotIdx = (long) (Math.random() * (right - left) + left);
            long newPivotIdx = partition(arr, left, right, pivotIdx);
            quicksort(arr, left, newPivotIdx-1);
            quicksort(arr, newPivotIdx+1, right);
        }
        return arr;
    }
    private long partition(Object[][] arr, long left, long right, long pivotIndex) {
        long k = arr[0].length;
        int li = (int) (left % k), lj = (int) (left / k), ri = (int) (right % k), rj = (int) (right / k), pivotIndexI = (int) (pivotIndex % k), pivotIndexJ = (int) (pivotIndex / k);
        // Holds the reference, which stays valid while swap moves the object to the right end.
        Object pivotValue = arr[pivotIndexJ][pivotIndexI];
        swap(arr, pivotIndexI, pivotIndexJ, ri, rj);
        int si = li, sj = lj, ei = li, ej = lj;
        for (long i = left; i < right; i++) {
            // A cell that is not Comparable raises ClassCastException, and a null cell raises
            // NullPointerException.
            int c = ((Comparable) arr[sj][si]).compareTo(pivotValue);
            // Ties move left only on even scan steps, so equal objects are spread over both sides.
            if (c < 0 || (c == 0 && (i & 1) == 0)) {
                swap(arr, si, sj, ei, ej);
                if (ei < k-1)
                    ei++;
                else {
                    ei = 0;
                    ej++;
                }
            }
            si++;
            if (si == k) {
                si = 0;
                sj++;
            }
        }
        // Places the pivot after all smaller objects and returns its flat index.
        swap(arr, ri, rj, ei, ej);
        return ei + ej * k;
    }

    private void swap(Object[][] arr, int i1, int j1, int i2, int j2) {
        Object tmp = arr[j1][i1];
        arr[j1][i1] = arr[j2][i2];
        arr[j2][i2] = tmp;
    }

    /**
     * Holds a number as bytes in vals, lowest first, plus the column (indxy) and row (indz) it was
     * created at.
     */
    public static class xSortH implements Comparable {
        public byte[] vals;
        public int indxy;
        public int indz;
        public xSortH(byte[] vals, int indxy, int indz) {
            this.vals = vals;
            this.indxy = indxy;
            this.indz = indz;
        }
        /**
         * Only vals decide the order; indxy and indz are ignored, and both objects must have at
         * least as many bytes as this one.
         */
        public int compareTo(Object o) {
            xSortH a2 = (xSortH) o;
            // Compares from the highest byte down, so the first differing byte decides the result.
            for(int k = vals.length-1; k >= 0; k--) {
                // Adding 256 reads a negative byte as unsigned, so byte -1 counts as 255 and sorts
                // above 127.
                int i1 = vals[k]; if (i1<0) i1+=256;
                int i2 = a2.vals[k]; if (i2 < 0) i2 += 256;
                if (i1 > i2) return 1;
                else if (i1 < i2) return -1;
            }
            return 0;
        }
    }
}
