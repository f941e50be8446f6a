/*
 * Sorts an int table treated as one row-major sequence, with cell (row j, column i) at flat index
 * j * rowLength + i. main builds descending data that spans the whole int range, sorts it with
 * timing output, and verifies that the result rises by one per cell from Integer.MIN_VALUE. sort
 * hands the full inclusive flat range to quicksort. quicksort chooses a random pivot and calls
 * partition, which moves cells through swap, and then recurses on each side of the returned
 * position. Row lengths must all equal arr[0].length.
 */
package xjava.utilities;

import java.util.Calendar;

public class xSortHugeI
{
    public static void main(String[] args)
    {
        int[][] arr = new int[0x400][0x300000];
        // For the first cell this gives 3221225471 + Integer.MIN_VALUE = 1073741823, and the last
        // cell gets Integer.MIN_VALUE.
        for(int i = 0; i < arr.length; i++) {
            for(int k = 0; k < arr[i].length; k++) {
                // Fills values in descending order; the count exceeds the int range, so the values
                // are taken as longs and shifted down by Integer.MIN_VALUE to fit in an int.
                arr[i][k] = (int) ((long) arr.length * arr[i].length - 1 - ( k + (long) i * arr[i].length ) + Integer.MIN_VALUE);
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
                // Each cell must equal its flat index, shifted by Integer.MIN_VALUE, after sorting.
                if (arr[i][k] != Integer.MIN_VALUE + k + ((long) i) * arr[0].length) {
                    System.out.println("Error at " + k + ", " + i + ": " + arr[i][k] + ", " + (Integer.MIN_VALUE + k + (long) i * arr[0].length));
                    System.exit(0);
                }
            }
        }
    }

    public static void sort(int[][] arr) {
        // Flat indices are long because 1024 * 3145728 cells exceed the int range.
        new xSortHugeI().quicksort(arr, 0, (long) arr.length * arr[0].length - 1);
    }

    private int[][] quicksort(int[][] arr, long left, long right) {
        if (right > left) {
            // The pivot is drawn from [left, right - 1] because Math.random() never reaches 1.
            long pivotIdx = (long) (Math.random() * (right - left) + left);
            long newPivotIdx = partition(arr, left, right, pivotIdx);
            quicksort(arr, left, newPivotIdx-1);
            quicksort(arr, newPivotIdx+1, right);
        }
        return arr;
    }
    private long partition(int[][] arr, long left, long right, long pivotIndex) {
        long k = arr[0].length;
        // Row length 4 and flat index 9 give column 1, row 2.
        int li = (int) (left % k), lj = (int) (left / k), ri = (int) (right % k), rj = (int) (right / k), pivotIndexI = (int) (pivotIndex % k), pivotIndexJ = (int) (pivotIndex / k);
        int pivotValue = arr[pivotIndexJ][pivotIndexI];
        swap(arr, pivotIndexI, pivotIndexJ, ri, rj);
        int si = li, sj = lj, ei = li, ej = lj;
        for (long i = left; i < right; i++) {
            // Alternating ties on the parity of i stops runs of equal values from all landing on
            // one side.
            if (arr[sj][si] < pivotValue || (arr[sj][si] == pivotValue && (i & 1) == 0)) {
                swap(arr, si, sj, ei, ej);
                if (ei < k-1)
                    ei++;
                else {
                    ei = 0;
                    ej++;
                }
            }
            // The scan cursor wraps to column 0 of the next row after the last column.
            si++;
            if (si == k) {
                si = 0;
                sj++;
            }
        }
        // Moves the pivot, parked at right since the start, into the first slot not holding a
        // smaller value.
        swap(arr, ri, rj, ei, ej);
        // Converts back to a flat index: column 1, row 2, row length 4 gives 9.
        return ei + ej * k;
    }

    private void swap(int[][] arr, int i1, int j1, int i2, int j2) {
        int tmp = arr[j1][i1];
        arr[j1][i1] = arr[j2][i2];
        arr[j2][i2] = tmp;
    }
}
