/*
 * Sorts a rectangular double[][] in place into ascending order as one flat sequence read row by
 * row. Flat index n maps to row n/len and column n%len, where len is the length of row 0. sort
 * starts a randomized quicksort over flat indices, partition converts them to row and column
 * positions, and swap exchanges two cells. main times the sort on a large reversed array and
 * checks that each cell then holds its own flat index.
 */
package xjava.utilities;

import java.util.Calendar;

public class xSortHugeD {
    public static void main(String args[]){
        double[][] vs= new double[1024][3145728];
        for (int j=0;j<vs.length;j++)
             for (int k=0;k<vs[j].length;k++)
                 vs[j][k]=((long)vs.length*vs[j].length)-1-(k+(long)j*vs[j].length);
        long time=-System.currentTimeMillis();
        System.out.println("Array length: "+vs.length+" * "+vs[0].length);
        System.out.println("Start xSortHugeL at "+ Calendar.getInstance().getTime());
        sort(vs);
        System.out.println("End at "+Calendar.getInstance().getTime());
        time = time+System.currentTimeMillis();
        System.out.println("Processing time: " + xTimer.calcDHMS(time));
        for (int i=0;i<vs.length;i++)
            for (int j=0;j<vs[i].length;j++)
                if (vs[i][j]!=(j+(long)i*vs[0].length)){
                    System.out.println("Error at "+j+", "+i+": "+vs[i][j]+", "+(long)j+((long)i*vs[0].length));
                    System.exit(0);
                }
 
    }

    public static void sort(double[][] a){
        // The upper bound is computed as a long because the element count can exceed the int
        // range.
        new xSortHugeD().quicksort(a, 0, (long)a.length*a[0].length-1);                
    }

    private double[][] quicksort(double[][] arr0, long low, long high) {
        long pivotIndex;
        if (high > low) {
            // Picks a random pivot in low..high-1; Math.random() is below 1, so high itself is
            // never chosen.
            pivotIndex = (long) ((Math.random() * (high - low)) + low);
            pivotIndex = partition(arr0, low, high, pivotIndex);
            quicksort(arr0, low, pivotIndex - 1);
            quicksort(arr0, pivotIndex + 1, high);
        }
        return arr0;
    }


    /**
     * Lomuto partition: the pivot is parked at high, smaller values and every second value equal
     * to it are swapped to the front, and the pivot is finally moved to the slot after them, whose
     * flat position is returned.
     */
    private long partition(double[][] arr0, long low, long high, long pivotIndex) {
        long storeIndex=0;
        boolean tie=false;
        long len1=arr0[0].length;
        int x0=(int)(low%len1);
        int y0=(int)(low/len1);
        int x=x0;
        int y=y0;
        int xn=(int)(high%len1);
        int yn=(int)(high/len1);
        int xp=(int)(pivotIndex%len1);
        int yp=(int)(pivotIndex/len1);
        double pivotValue = arr0[yp][xp];
        swap(arr0, xp, yp, xn, yn);
        storeIndex=x+y*len1;
        int xs=x;
        int ys=y;
        for (long i0=low;i0<high; i0++) {
            // Equal values go to the front on every second occurrence, because tie flips only when
            // the equality part is evaluated; this splits duplicates across both sides.
            if (arr0[y][x] < pivotValue || (arr0[y][x] == pivotValue && (tie = !tie))) {
                swap(arr0, x, y, xs, ys);
                // Advances the store position, wrapping to the start of the next row at the end of
                // a row.
                if (xs<len1-1) xs=xs+1;
                else{xs=0; ys=ys+1;}
                storeIndex=xs+ys*len1;
            }
            x=x+1;
            // step to the next row when the current one is full
            if (x==len1){
                x=0;
                y=y+1;
            }
        }
        // Moves the pivot from high into the first slot after the values placed in front, which is
        // the position storeIndex returns.
        swap(arr0, xn, yn, xs, ys);
        return storeIndex;
    }

    private void swap(double[][] arr0, int n1x, int n1y, int n2x, int n2y){
        double t;
        t=arr0[n1y][n1x];
        arr0[n1y][n1x]=arr0[n2y][n2x];
        arr0[n2y][n2x]=t;
    }

}
