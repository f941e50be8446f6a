/*
 * Stores a float array addressed by a long index, split into chunks of len0 elements with any
 * remainder in a shorter last chunk. Position pos lives in chunk pos/len0 at offset pos%len0.
 * redim resizes by sharing whole leading chunks and copying only the boundary chunk, while redim0
 * rebuilds every chunk and copies element by element. main fills arrays of many sizes, resizes a
 * clone each way and compares the two. sort runs a random-pivot quicksort that steps across chunk
 * boundaries.
 */
package xjava.utilities;

public class xFloatArr
{
	public float[][] arr;
	
	public long length;
	
	public static final int len0=Integer.MAX_VALUE-8;//maximale groesse eines teilarrays
	
	public static void main(String args[])
	{
		int n;
		int[] a={-15,-14,-13,-8,-7,-6,-1,0,1,6,7,8,13,14,15};
		boolean same;
		
		for(long arrdim=0;arrdim<60;arrdim++)
		for(n=-22;n<22;n++)
		{
			
			if(arrdim+n<0)
			{
				continue;
			}
	
			xFloatArr arr=new xFloatArr(arrdim);
			for(long i=0;i<arr.length;i++)
			{
				arr.set(arrdim-1-i,i+1);
			}
			xFloatArr arr2=(xFloatArr)arr.clone();

			arr.redim(arrdim+n);
			
			arr2.redim0(arrdim+n);
			
			same=arr.isequal(arr2);
			
			if(same)
			{
				System.out.println("same array content");
			}
			else
			{
				System.out.println("******** array content differ!!!!!!!!!!!!!!!!!!!!!!!! ********");
			}
			
			arr.sort();
			
		}
	}


	public xFloatArr(long length0)
	{
		int i;
		// For example, length0 = len0+5 gives cnt 2, with chunks of len0 and 5 elements, while
		// length0 0 gives no chunks at all.
		int cnt=(int)Math.ceil(length0/(double)len0);

		arr=new float[cnt][];

		if(length0%len0==0)
		{
			for(i=0;i<cnt;i++)
			{
				arr[i]=new float[len0];
			}
		}
		else
		{
			for(i=0;i<cnt-1;i++)
			{
				arr[i]=new float[len0];
			}
			arr[cnt-1]=new float[(int)(length0%len0)];
		}

		this.length=length0;
	}

	public void set(long pos, float val)
	{
		arr[(int)(pos/len0)][(int)(pos%len0)]=val;
	}
	
	public float get(long pos)
	{
		return arr[(int)(pos/len0)][(int)(pos%len0)];
	}

	public void redim(long length0)
	{
		if(length0==this.length)
		{
			return;
		}
		
		int i;
		int p0=(int)(this.length/len0);
		int cnt0=arr.length;
		int q0=(int)(this.length%len0);
		int p=(int)(length0/len0);
		int cnt=(int)Math.ceil(length0/(double)len0);
		int q=(int)(length0%len0);

		if((cnt0==cnt && q0==q))
		{//p0==p natürlich auch
			return;
		}
		
		float[][] arr0=new float[cnt][];

		// The first pmin full chunks are shared by reference, not copied.
		int pmin=p<p0?p:p0;
		for(i=0;i<pmin;i++)
		{
			arr0[i]=arr[i];
		}
		
		if(cnt>cnt0)
		{
			for(i=pmin;i<p;i++)
			{
				arr0[i]=new float[len0];
			}
			if(q>0)
			{
				arr0[p]=new float[q];
			}
			// Growing from a partial last chunk makes index cnt0-1 a fresh full chunk, so its q0
			// old values are copied in. Going from len0+5 to 2*len0+3 shares chunk 0, allocates
			// chunks of len0 and 3, and copies 5 values.
			if(q0>0)
			{//recopy
				for(i=0;i<q0;i++)
				{
					arr0[cnt0-1][i]=arr[cnt0-1][i];
				}
			}
		}
		else
		if(cnt==cnt0)
		{//recopy
			// With the same chunk count, only the last chunk changes size. A remainder of 0 stands
			// for a full chunk, and the smaller of the two sizes is copied.
			if(q>0)
			{
				arr0[p]=new float[q];
			}
			else
			{
				arr0[cnt-1]=new float[len0];
				q=len0;
			}
			if(q0==0)
			{
				q0=len0;
			}
			int qmin=q<q0?q:q0;
			for(i=0;i<qmin;i++)
			{
				arr0[cnt0-1][i]=arr[cnt0-1][i];
			}
		}
		else
		if(q>0)//cnt<cnt0, copy
		{//p alloc
			// When shrinking, chunks after p are dropped and the first q values of chunk p go into
			// a new chunk of size q.
			arr0[p]=new float[q];
			for(i=0;i<q;i++)
			{
				arr0[p][i]=arr[p][i];
			}
		}
		
		this.length=length0;
		this.arr=arr0;
		System.gc();
	}

	public void redim0(long length0)
	{
		if(length0==this.length)
		{
			return;
		}
		
		int i,j;
		int cnt=(int)Math.ceil(length0/(double)len0);

		float[][] arr0=new float[cnt][];

		if(length0%len0==0)
		{
			for(i=0;i<cnt;i++)
			{
				arr0[i]=new float[len0];
			}
		}
		else
		{
			for(i=0;i<cnt-1;i++)
			{
				arr0[i]=new float[len0];
			}
			arr0[cnt-1]=new float[(int)(length0%len0)];
		}
		
		// Chunk size is the same in both layouts, so (i, j) names the same position in each, and
		// the loops run over the smaller layout.
		if(length0>this.length)
		{
			for(i=0;i<arr.length;i++)
			{
				for(j=0;j<arr[i].length;j++)
				{
					arr0[i][j]=arr[i][j];
				}
			}
		}
		else
		if(length0<this.length)
		{
			for(i=0;i<arr0.length;i++)
			{
				for(j=0;j<arr0[i].length;j++)
				{
					arr0[i][j]=arr[i][j];
				}
			}
		}
		
		this.length=length0;
		this.arr=arr0;
		System.gc();
	}

	public boolean isequal(xFloatArr arr0)
	{
		if(this.length==arr0.length && this.len0==arr0.len0 && this.arr.length==arr0.arr.length)
		{
			int i,j;
			for(i=0;i<this.arr.length;i++)
			{
				for(j=0;j<this.arr[i].length;j++)
				{
					if(this.arr[i][j]!=arr0.arr[i][j])
					{
						return false;
					}
				}
			}
			return true;
		}

		return false;
	}

	public Object clone()
	{
		int i,j;
		xFloatArr arr2=new xFloatArr(this.length);

		for(i=0;i<arr.length;i++)
		{
			for(j=0;j<arr[i].length;j++)
			{
				arr2.arr[i][j]=arr[i][j];
			}
		}
		 return arr2;
	}
	
	public float[] minmax()
	{
	    // For an empty array the result stays {Float.MAX_VALUE, -Float.MAX_VALUE}, and NaN values
	    // never win either comparison.
	    float min=Float.MAX_VALUE;//maximale float definition
		float max=-Float.MAX_VALUE;
		for(int i=0;i<arr.length;i++)
		{
			for(int j=0;j<arr[i].length;j++)
			{
				max=arr[i][j]>max?arr[i][j]:max;
				min=arr[i][j]<min?arr[i][j]:min;
			}
		}
		float[] r={min,max};
		return r;
	}
	
	public static xFloatArr sort(xFloatArr arr)
	{
		xFloatArr arr0=(xFloatArr)arr.clone();
		arr0.arr=arr0.quicksort(arr0.arr, 0, arr0.length-1);
		return arr0;
	}
	
	public void sort()
	{
		this.arr=quicksort(this.arr,0,this.length-1);
	}
	
	private float[][] quicksort(
		float[][] arr,
		long left,
		long right)
	{
		if(right>left)
		{
			// Math.random() is below 1, so n falls in [left, right-1].
			long n=(long)(Math.random() * (right - left) + left);//erzeuge rand variable [links<=x<rechts]
			n=partition(arr,left,right,n);//partitioniere arr
			quicksort(arr,left,n-1);//unterer bereich
			quicksort(arr,n+1,right);//oberer bereich
		}
		return arr;
	}

	private long partition(
		float[][] arr,
		long left,
		long right,
		long n)
	{
		// The chunk size is read from chunk 0, which equals len0 whenever there is more than one
		// chunk. Each index becomes an (offset, chunk) pair, the order swap expects.
		long x1=arr[0].length;
		int left0=(int)(left%x1);
		int left1=(int)(left/x1);
		int right0=(int)(right%x1);
		int right1=(int)(right/x1);
		int i0=(int)(n%x1);
		int i1=(int)(n/x1);
		
		float pivot=arr[i1][i0];
		swap(arr,i0,i1,right0,right1);
		
		int store0=left0;
		int store1=left1;
		i0=left0;
		i1=left1;
		
		for(long i=left;i<right;i++)
		{
			// Values equal to the pivot move left only at even positions, so runs of duplicates
			// split between both sides. For [3,1,2] with n=0, the pivot is swapped to the end
			// giving [2,1,3], both smaller values stay put, and index 2 is returned.
			if(arr[i1][i0]<pivot || (arr[i1][i0]==pivot && (i&1)==0))
			{
				swap(arr,i0,i1,store0,store1);
				
				if(store0<x1-1)
				{
					store0++;
				}
				else
				{
					store0=0;
					store1++;
				}
			}
			
			if(i0<x1-1)
			{
				i0++;
			}
			else
			{
				i0=0;
				i1++;
			}
		}

		swap(arr,right0,right1,store0,store1);

		return store0+store1*x1;
	}

	private void swap(
		float[][] arr,
		int i0,
		int i1,
		int i2,
		int i3)
	{
		float j=arr[i1][i0];
		arr[i1][i0]=arr[i3][i2];
		arr[i3][i2]=j;
	}
}
