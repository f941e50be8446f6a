/*
 * Sorts a two-dimensional float array as one flat sequence in row-major order, where flat index n
 * is row n / rowLength and column n % rowLength. main fills a large table in descending order and
 * times sort. It then checks each cell against its flat index and exits at the first mismatch.
 * sort runs a randomized quicksort over the whole flat range. partition places one pivot using
 * row/column cursors and swap, and quicksort recurses on both sides of it. Every row is assumed to
 * have arr[0].length entries.
 */
package xjava.utilities;

import java.util.Calendar;

public class xSortHugeF
{
    public static void main(String[] args)
    {
        float[][] arr = new float[0x400][0x300000];
        for(int i = 0; i < arr.length; i++) {
            for(int k = 0; k < arr[i].length; k++) {
                // Flat index n gets total - 1 - n, so the largest value sits in the first cell;
                // the long casts keep 1024 * 3145728 from overflowing int.
                arr[i][k] = (long) arr.length * arr[i].length - 1 - ( k + (long) i * arr[i].length );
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
                if (arr[i][k] != k + ((long) i) * arr[0].length) {
                    System.out.println("Error at " + k + ", " + i + ": " + arr[i][k] + ", " + (long) k + (long) i * arr[0].length);
                    System.exit(0);
                }
            }
        }
    }

    public static void sort(float[][] arr) {
        // Bounds are inclusive, so the range ends at rows * rowLength - 1.
        new xSortHugeF().quicksort(arr, 0, (long) arr.length * arr[0].length - 1);
    }

    private float[][] quicksort(float[][] arr, long left, long right) {
        if (right > left) {
            // Math.random() is below 1, so the pivot index falls in [left, right - 1].
            long pivotIdx = (long) (Math.random() * (right - left) + left);
            long newPivotIdx = partition(arr, left, right, pivotIdx);
            // The pivot is already in its final slot, so both recursive ranges leave it out.
            quicksort(arr, left, newPivotIdx-1);
            quicksort(arr, newPivotIdx+1, right);
        }
        return arr;
    }
    private long partition(float[][] arr, long left, long right, long pivotIndex) {
        long k = arr[0].length;
        // Splits the flat indices into column (i) and row (j); with a row length of 4, flat index
        // 9 is row 2, column 1.
        int li = (int) (left % k), lj = (int) (left / k), ri = (int) (right % k), rj = (int) (right / k), pivotIndexI = (int) (pivotIndex % k), pivotIndexJ = (int) (pivotIndex / k);
        float pivotValue = arr[pivotIndexJ][pivotIndexI];
        // Parking the pivot at the right end keeps it out of the scan, which stops before right.
        swap(arr, pivotIndexI, pivotIndexJ, ri, rj);
        // s is the scan cursor and e is the next slot for a value put before the pivot; both step
        // through columns and wrap into the next row.
        int si = li, sj = lj, ei = li, ej = lj;
        for (long i = left; i < right; i++) {
            // Values equal to the pivot move left only on even scan steps, so a run of equal keys
            // is split across both sides.
            if (arr[sj][si] < pivotValue || (arr[sj][si] == pivotValue && (i & 1) == 0)) {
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
        // e is now the first slot not taken by a smaller value, so the pivot goes there, and its
        // flat index is returned.
        swap(arr, ri, rj, ei, ej);
        return ei + ej * k;
    }

    private void swap(float[][] arr, int i1, int j1, int i2, int j2) {
        float tmp = arr[j1][i1];
        arr[j1][i1] = arr[j2][i2];
        arr[j2][i2] = tmp;
    }
}
