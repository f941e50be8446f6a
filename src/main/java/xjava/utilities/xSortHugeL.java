/*
 * Sorts a long table in place as a single row-major sequence using randomized quicksort. main
 * writes the values in reverse order, times sort, and then requires every cell to hold its own
 * flat index. sort starts quicksort on the inclusive range 0 to rows * rowLength - 1. partition
 * maps each flat index to a row and column by dividing by arr[0].length. It moves smaller values
 * to the front with swap and returns the pivot's final flat index for the next recursion.
 */
package xjava.utilities;

import java.util.Calendar;

public class xSortHugeL
{
    public static void main(String[] args)
    {
        long[][] arr = new long[0x400][0x400000];
        for(int i = 0; i < arr.length; i++) {
            for(int k = 0; k < arr[i].length; k++) {
                // 1024 * 4194304 is 4294967296 cells, so values run from 4294967295 down to 0 and
                // need long arithmetic.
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
                // After sorting, cell (i, k) must equal its flat index k + i * rowLength.
                if (arr[i][k] != k + ((long) i) * arr[0].length) {
                    System.out.println("Error at " + k + ", " + i + ": " + arr[i][k] + ", " + (long) k + (long) i * arr[0].length);
                    System.exit(0);
                }
            }
        }
    }

    public static void sort(long[][] arr) {
        new xSortHugeL().quicksort(arr, 0, (long) arr.length * arr[0].length - 1);
    }

    private long[][] quicksort(long[][] arr, long left, long right) {
        if (right > left) {
            // Truncating Math.random() * (right - left) + left gives an index from left to right -
            // 1.
            long pivotIdx = (long) (Math.random() * (right - left) + left);
            long newPivotIdx = partition(arr, left, right, pivotIdx);
            quicksort(arr, left, newPivotIdx-1);
            quicksort(arr, newPivotIdx+1, right);
        }
        return arr;
    }
    private long partition(long[][] arr, long left, long right, long pivotIndex) {
        long k = arr[0].length;
        // Column is flat % rowLength and row is flat / rowLength, so with a row length of 4, index
        // 9 is (column 1, row 2).
        int li = (int) (left % k), lj = (int) (left / k), ri = (int) (right % k), rj = (int) (right / k), pivotIndexI = (int) (pivotIndex % k), pivotIndexJ = (int) (pivotIndex / k);
        long pivotValue = arr[pivotIndexJ][pivotIndexI];
        swap(arr, pivotIndexI, pivotIndexJ, ri, rj);
        int si = li, sj = lj, ei = li, ej = lj;
        for (long i = left; i < right; i++) {
            // Equal values go left only when i is even, which splits duplicates evenly between the
            // two recursive ranges.
            if (arr[sj][si] < pivotValue || (arr[sj][si] == pivotValue && (i & 1) == 0)) {
                swap(arr, si, sj, ei, ej);
                if (ei < k-1)
                    ei++;
                else {
                    ei = 0;
                    ej++;
                }
            }
            // Steps the scan cursor, wrapping to the next row after the last column.
            si++;
            if (si == k) {
                si = 0;
                sj++;
            }
        }
        // The pivot moves from the right end to the boundary slot, after every value placed before
        // it.
        swap(arr, ri, rj, ei, ej);
        return ei + ej * k;
    }

    private void swap(long[][] arr, int i1, int j1, int i2, int j2) {
        long tmp = arr[j1][i1];
        arr[j1][i1] = arr[j2][i2];
        arr[j2][i2] = tmp;
    }
}
