/*
 * Uses the same row-split layout and resize logic as xIntArr, but each slot holds an int[]
 * reference instead of an int. len0 here is an instance field with the same value as xIntArr.len0.
 * After a resize, unset slots are null.
 */
package xjava.utilities;

public class xIntArr2 {
	public int[][][] arr;
	public long length;
	public int len0=2147483639;


	/** @param args the command line arguments */
	public static void main (String[] args) {
		xIntArr2 a, b;
		long l= 50;

		a=new xIntArr2(l);
		// Each slot gets its own one-element array. Growing to 55 leaves the last five slots null,
		// and the print loop shows them as "null".
		for (long i=0;i<a.length;i++) a.set(l-1-i, new int[]{(int)i+1} );

		a.redim(l+5);
		b= (xIntArr2)a.clone();

		for (long i=0;i<b.length;i++) {
			if (b.get(i)!=null) System.out.println(i+", "+b.get(i)[0]);
			else System.out.println(i+", "+b.get(i));
		}
	}


	//		constructors

	public xIntArr2(long l) {
		int rows= (int) Math.ceil(l/(double)len0);
		arr=new int[rows][][];
		if (l%len0==0) {
			for (int i=0;i<rows;i++) arr[i]=new int[len0][];
		} else {
			for (int i=0;i<rows-1;i++) arr[i]=new int[len0][];
			arr[rows-1]=new int[(int)(l%len0)][];
		}
		length=l;
	}


	public void set(long ind, int[] in) {
		arr[(int) (ind/len0)][(int) (ind%len0)]=in;
	}


	public int[] get(long ind) {
		return arr[(int) (ind/len0)][(int) (ind%len0)];
	}


	/**
	 * Works like xIntArr.redim, except that slots are copied as references and new slots start as
	 * null.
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
		int[][][] a= new int[rows2][][];
		int j=row<row2 ? row:row2;
		for (int i=0;i<j;i++) {
			a[i]=arr[i];
		}
		if (rows2>rows) {
			for (int i=j;i<row2;i++) a[i]=new int[len0][];
			if (rowrest2>0) a[row2]=new int[rowrest2][];
			if (rowrest>0) {
				for (int i=0;i<rowrest;i++) a[rows-1][i]=arr[rows-1][i];
			}
		} else if (rows2==rows) {
			// same number of rows: only the last row changes its length
			if (rowrest2>0) a[row2]=new int[rowrest2][];
			else {
				a[rows2-1]=new int[len0][];
				rowrest2=len0;
			}
			if (rowrest==0) rowrest=len0;
			int k= (rowrest2<rowrest) ? rowrest2:rowrest;
			for (int i=0;i<k;i++) a[rows-1][i]=arr[rows-1][i];
		} else {
			if (rowrest2>0) {
				a[row2]=new int[rowrest2][];
				for (int i=0;i<rowrest2;i++) a[row2][i]=arr[row2][i];
			}
		}
		length=l;
		arr=a;
		System.gc();
	}



	public void redim0(long l) {
		if (l==length) return;
		int rows2=(int)Math.ceil(l/(double)len0);
		int[][][] a= new int[rows2][][];

		if (l%len0==0) {
			for (int i=0;i<rows2;i++) a[i]=new int[len0][];
		} else {
			for (int i=0;i<rows2-1;i++) a[i]=new int[len0][];
			a[rows2-1]=new int[(int)(l%len0)][];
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
	 * Compares elements by reference, so slots that hold separate arrays with equal contents count
	 * as different.
	 */
	public boolean isequal(xIntArr2 a) {
		if (length==a.length &&
				len0 ==a.len0 &&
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
	 * Copies slot references only, so the clone and the original share the inner int[] arrays.
	 */
	public Object clone() {
		xIntArr2 a= new xIntArr2(length);
		for (int i=0;i<arr.length;i++) {
			for (int j=0;j<arr[i].length;j++) a.arr[i][j]= arr[i][j];
		}
		return a;
	}

}
