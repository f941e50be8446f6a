/*
 * Stores float[] rows by long index in chunks of len0 slots, with pos at chunk pos/len0 and offset
 * pos%len0; len0 is an instance field and unset slots are null. set, get, clone and both resize
 * methods move references only, so rows are shared rather than copied. main fills 50 one-element
 * rows in reverse order, grows to 55 and prints every slot, the five new ones as null.
 */
package xjava.utilities;

public class xFloatArr2
{
	public float[][][] arr;
	
	public long length;
	
	public int len0=Integer.MAX_VALUE-8;
	
	public static void main(String args[])
	{
		long n=50;
		xFloatArr2 arr=new xFloatArr2(n);
	 	for(long i=0;i<arr.length;i++)
		{
			arr.set(n-1-i,new float[]{i+1});
		}
		arr.redim(n+5);
		xFloatArr2 arb=(xFloatArr2)arr.clone();
		for(long i=0;i<arb.length;i++)
		{
			if(arb.get(i)!=null)
				System.out.println(""+i+", "+arb.get(i)[0]);
			else
				System.out.println(""+i+", "+arb.get(i));
		}
	}


	public xFloatArr2(long length0)
	{
		int i;
		// For length 50 this gives one chunk of 50 slots, each null until set.
		int cnt=(int)Math.ceil(length0/(double)this.len0);

		arr=new float[cnt][][];

		if(length0%this.len0==0)
		{
			for(i=0;i<cnt;i++)
			{
				arr[i]=new float[this.len0][];
			}
		}
		else
		{
			for(i=0;i<cnt-1;i++)
			{
				arr[i]=new float[this.len0][];
			}
			arr[cnt-1]=new float[(int)(length0%this.len0)][];
		}

		this.length=length0;
	}

	public void set(long pos, float[] val)
	{
		arr[(int)(pos/len0)][(int)(pos%len0)]=val;
	}
	
	public float[] get(long pos)
	{
		return arr[(int)(pos/len0)][(int)(pos%len0)];
	}

	/**
	 * The parameter shadows the field, so here and in redim0 the chunk size is always read as
	 * this.len0.
	 */
	public void redim(long len0)
	{
		if(len0==this.length)
		{
			return;
		}
		
		int i;
		int p0=(int)(this.length/this.len0);
		int cnt0=arr.length;
		int q0=(int)(this.length%this.len0);
		int p=(int)(len0/this.len0);
		int cnt=(int)Math.ceil(len0/(double)this.len0);
		int q=(int)(len0%this.len0);

		if((cnt0==cnt && q0==q))
		{//p0==p natürlich auch
			return;
		}
		
		float[][][] arr0=new float[cnt][][];

		int pmin=p<p0?p:p0;
		for(i=0;i<pmin;i++)
		{
			arr0[i]=arr[i];
		}
		
		if(cnt>cnt0)
		{
			for(i=pmin;i<p;i++)
			{
				arr0[i]=new float[this.len0][];
			}
			if(q>0)
			{
				arr0[p]=new float[q][];
			}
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
			// Equal chunk counts mean only the last chunk is resized: going from 50 to 55, it
			// becomes 55 slots, the first 50 references are copied and the rest stay null.
			if(q>0)
			{
				arr0[p]=new float[q][];
			}
			else
			{
				arr0[cnt-1]=new float[this.len0][];
				q=this.len0;
			}
			if(q0==0)
			{
				q0=this.len0;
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
			arr0[p]=new float[q][];
			for(i=0;i<q;i++)
			{
				arr0[p][i]=arr[p][i];
			}
		}
		
		this.length=len0;
		this.arr=arr0;
		System.gc();
	}

	public void redim0(long len0)
	{
		if(len0==this.length)
		{
			return;
		}
		
		int i,j;
		int cnt=(int)Math.ceil(len0/(double)this.len0);

		float[][][] arr0=new float[cnt][][];

		if(len0%this.len0==0)
		{
			for(i=0;i<cnt;i++)
			{
				arr0[i]=new float[this.len0][];
			}
		}
		else
		{
			for(i=0;i<cnt-1;i++)
			{
				arr0[i]=new float[this.len0][];
			}
			arr0[cnt-1]=new float[(int)(len0%this.len0)][];
		}
		
		// Chunk size is fixed, so the same (i, j) names the same position in both layouts, and the
		// loops run over the smaller one.
		if(len0>this.length)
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
		if(len0<this.length)
		{
			for(i=0;i<arr0.length;i++)
			{
				for(j=0;j<arr0[i].length;j++)
				{
					arr0[i][j]=arr[i][j];
				}
			}
		}
		
		this.length=len0;
		this.arr=arr0;
		System.gc();
	}

	public boolean isequal(xFloatArr2 arr0)
	{
		if(this.length==arr0.length && this.len0==arr0.len0 && this.arr.length==arr0.arr.length)
		{
			int i,j;
			for(i=0;i<this.arr.length;i++)
			{
				for(j=0;j<this.arr[i].length;j++)
				{
					// != on arrays tests identity, so two rows holding equal values in distinct
					// arrays count as different.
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
		xFloatArr2 arr2=new xFloatArr2(this.length);

		for(i=0;i<arr.length;i++)
		{
			for(j=0;j<arr[i].length;j++)
			{
				arr2.arr[i][j]=arr[i][j];
			}
		}
		 return arr2;
	}
}
