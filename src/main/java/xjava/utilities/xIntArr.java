/*
 * Stores a long-indexed sequence of ints as rows of at most len0 ints each, with index ind kept in
 * row ind/len0 at column ind%len0. The constructor, redim and redim0 all build the same shape:
 * full rows first, then one shorter last row holding the remainder. set and get depend on that
 * shape. quicksort and partition treat the rows as one flat range and turn flat positions into
 * (column, row) pairs. main resizes a copy of the same data with redim and with redim0, compares
 * the two results, then sorts.
 */
package xjava.utilities;

public class xIntArr {
	public int[][] arr;
	public long length;
	public final static int len0= Integer.MAX_VALUE-8;

	/** @param args the command line arguments */
	public static void main (String[] args) {
		int[] delta= { -15,-14,-13,   -8,-7,-6,   -1,  0, 1,   6,7,8,   13,14,15};
		for (long l=0;l<60; l++) {
			for (int d=-22;d<22; d++) {
				if ( l+d<0) continue;

				xIntArr a=new xIntArr(l);
				// Puts values in descending order, with position l-1-i getting i+1, so the later
				// sort has real work to do.
				for (long i=0;i<a.length;i++) a.set(l-1-i,(int)i+1);

				// clone, then resize the original and the copy with the two methods and compare
				xIntArr b= (xIntArr) a.clone() ;
				a.redim(l+d);
				b.redim0(l+d);

				if (a.isequal(b))
					System.out.println("same array content");
				else {
					System.out.print("******** array content differ!!!!!!!!!!!!!!!!!!!!!!!!");
					System.out.println(" ********");
				}

				a.sort();
			}
		}
	}


	//		constructors

	public xIntArr(long l) {
		// The row count is ceil(l/len0). For l=0 there are no rows, and for an exact multiple of
		// len0 every row is full.
		int rows= (int) Math.ceil(l/(double)len0);
		arr=new int[rows][];
		if (l%len0==0) {
			for (int i=0;i<rows;i++) arr[i]=new int[len0];
		} else {
			for (int i=0;i<rows-1;i++) arr[i]=new int[len0];
			arr[rows-1]=new int[(int)(l%len0)];
		}
		length=l;
	}


	public void set(long ind, int in) {
		arr[(int) (ind/len0)][(int) (ind%len0)]=in;
	}


	public int get(long ind) {
		return arr[(int) (ind/len0)][(int) (ind%len0)];
	}


	/**
	 * Keeps the first min(old,new) values. Rows that lie inside both lengths are reused as they
	 * are, and only the boundary row is reallocated and copied. New positions read as 0. Example
	 * with length 10 and l=7 (one row): the same-rows branch allocates a 7-int row and copies 7
	 * values.
	 */
	public void redim(long l) {
		if (l==length) return;
		int row=(int)(length/len0);
		int rows=arr.length;
		int rowrest=(int)(length%len0);
		int row2=(int)(l/len0);
		int rows2=(int)Math.ceil(l/(double)len0);
		int rowrest2=(int)(l%len0);
		// dont redim if the arr-arrayboundaries dont change:
		if (rows==rows2 && rowrest==rowrest2) return ;
		int[][] a= new int[rows2][];
		// j counts the leading full rows that the old and new layouts have in common.
		int j=row<row2 ? row:row2;
		for (int i=0;i<j;i++) {
			a[i]=arr[i];
		}
		if (rows2>rows) {
			for (int i=j;i<row2;i++) a[i]=new int[len0];
			if (rowrest2>0) a[row2]=new int[rowrest2];
			if (rowrest>0) {
				for (int i=0;i<rowrest;i++) a[rows-1][i]=arr[rows-1][i];
			}
		} else if (rows2==rows) {
			// same number of rows: only the last row changes its length
			if (rowrest2>0) a[row2]=new int[rowrest2];
			else {
				a[rows2-1]=new int[len0];
				rowrest2=len0;
			}
			// An old remainder of 0 means the old last row was full, so len0 values can be copied
			// from it.
			if (rowrest==0) rowrest=len0;
			int k= (rowrest2<rowrest) ? rowrest2:rowrest;
			for (int i=0;i<k;i++) a[rows-1][i]=arr[rows-1][i];
		} else {
			if (rowrest2>0) {
				a[row2]=new int[rowrest2];
				for (int i=0;i<rowrest2;i++) a[row2][i]=arr[row2][i];
			}
		}
		length=l;
		arr=a;
		System.gc();
	}


	/**
	 * Allocates every row anew and copies each element. When growing it walks the old shape, and
	 * when shrinking the new one, so every index is valid in both arrays.
	 */
	public void redim0(long l) {
		if (l==length) return;
		int rows2=(int)Math.ceil(l/(double)len0);
		int[][] a= new int[rows2][];

		if (l%len0==0) {
			for (int i=0;i<rows2;i++) a[i]=new int[len0];
		} else {
			for (int i=0;i<rows2-1;i++) a[i]=new int[len0];
			a[rows2-1]=new int[(int)(l%len0)];
		}

		if (l>length) {
			for (int i=0;i<arr.length;i++)
				for (int j=0;j<arr[i].length;j++) a[i][j]=arr[i][j];
		} else if (l<length) {
			for (int i=0;i<a.length;i++)
				for (int j=0;j<a[i].length;j++) a[i][j]=arr[i][j];
		}

		length=l;
		arr=a;
		System.gc();
	}

	/**
	 * Equal only when both the lengths and the row counts match and every element is the same.
	 */
	public boolean isequal(xIntArr a) {
		if (length==a.length &&
				len0 ==len0 &&
				arr.length==a.arr.length
				) {
			for (int i=0;i<arr.length;i++) {
				for (int j=0;j<arr[i].length;j++) {
					if (arr[i][j]!=a.arr[i][j]) return false;
				}
			}
		} else return false;
		return true;
	}

	/**
	 * Builds a fresh layout of the same length and copies every value, so changes to the copy
	 * leave this array untouched.
	 */
	public Object clone() {
		xIntArr a= new xIntArr(length);
		for (int i=0;i<arr.length;i++) {
			for (int j=0;j<arr[i].length;j++) a.arr[i][j]= arr[i][j];
		}
		return a;
	}

	/**
	 * An empty array returns {Integer.MAX_VALUE, Integer.MIN_VALUE}.
	 */
	public int[] minmax() {
		int min=java.lang.Integer.MAX_VALUE;
		int max=java.lang.Integer.MIN_VALUE;
		for (int i=0;i<arr.length;i++) {
			for (int j=0;j<arr[i].length;j++) {
				max= (arr[i][j]>max) ? arr[i][j]:max;
				min= (arr[i][j]<min) ? arr[i][j]:min;
			}
		}
		return new int[]{min,max};
	}


	/**
	 * Sorts a copy and leaves a unchanged.
	 */
	public static xIntArr sort(xIntArr a) {
		xIntArr b= (xIntArr) a.clone();
		b.arr=b.quicksort(b.arr, 0, a.length-1);
		return b;
	}

	public void sort() {
		// Sorts in place, because quicksort rearranges the given rows and returns the same object.
		// Length 0 gives r=-1, so nothing happens.
		arr=quicksort(arr, 0, length-1);
	}

	//sort  the xIntArr. Uses quicksort
	private int[][] quicksort(int[][] a, long p, long r) {
		if (r>p){
			// The pivot position is drawn from p..r-1, because Math.random() is below 1.
			long j=partition(a, p, r, (long)(Math.random()*(r-p)+p));
			quicksort(a, p, j-1);
			quicksort(a, j+1, r);
		}
		return a;
	}

	private long partition(int[][] a, long p, long r, long pivotposition){
		// Row width used to split flat positions. With a single row this is the whole length, so
		// every position maps into row 0.
		long pivot0=a[0].length;
		int i=(int)(p % pivot0);
		int j=(int)(p / pivot0);
		int k=(int)(r % pivot0);
		int l=(int)(r / pivot0);
		int m=(int)(pivotposition % pivot0);
		int n=(int)(pivotposition / pivot0);

		int pivot=a[n][m];
		int mm=i; int nn=j;
		// Moves the pivot to position r, so the scan over p..r-1 never touches it.
		swap(a,m,n,k,l);
		for (long q=p;q<r;q++){
			// Every second element equal to the pivot also goes left, so runs of equal values split evenly.
			if (a[j][i]<pivot || (a[j][i]==pivot && (q&1)==0)){
				// swap segment start and i
				swap(a,i,j,mm,nn);
				// mm,nn is the next slot for a smaller or equal element, advanced as a two-dimensional
				// index.
				if (mm<pivot0-1) mm++;
				else {mm=0; nn++;}
			}

			if (++i==pivot0) {i=0 ; j++;}
		}
		//swap segment start and r
		swap(a,k,l,mm,nn);
		// Swaps the pivot into the first slot after the smaller/equal block and returns that slot
		// as a flat position. Example [3,1,2] with the pivot at 0: the swap gives [2,1,3], both 2
		// and 1 move left, mm ends at 2, and 2 is returned.
		return mm+nn*pivot0;
	}

	private void swap(int[][] a, int i1, int j1, int i2, int j2) {
		int tmp=a[j1][i1];
		a[j1][i1]=a[j2][i2];
		a[j2][i2]=tmp;
	}
}
