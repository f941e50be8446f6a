/*
 * Holds a 2D grid of doubles in one flat array, with x varying fastest, and works on it. It offers
 * element access, type conversion, scalar and elementwise arithmetic, cropping, sampling down and
 * up by a factor of 2, and full-size 2D convolution and correlation. Static helpers convert
 * between flat arrays and nested Java arrays of short, int, float and double. Most operations
 * build and return a new xArr2D. put and arrcopy write into this array in place, and the double[]
 * constructor wraps the caller's array.
 */
package xjava.array;

import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xArr2D {
    /**
     * Width: the number of x (i) positions, which is also the row length inside dat.
     */
    public int mx;
    public int my;
    /**
     * Row-major storage, so element (i,j) sits at index i+j*mx; every method assumes dat holds at
     * least mx*my values.
     */
    public double []dat;

    /**
     * usage example for methods in class
     */
    public static void main( String []argv )
    {
        System.out.println( "convolution and correlation..." );
        // A 4x2 array convolved with a 2x3 kernel gives a 5x4 result, since each size becomes
        // m+k-1.
        xArr2D aa=new xArr2D(4,2,new double[]{0,1,2,3,1,2,3,4} );
        xArr2D bb=new xArr2D(2,3,new double[]{-1,1,1,2,2,3} );
        xArr2D cc=aa.conv2(bb);
        System.out.println( cc.toString( "%5.0f" ) );

        System.out.println( "downsizing..." );
        xArr2D ee=cc;
        System.out.println( ee.toString( "%5.0f" ) );
        // Downsizing cc (5x4) along y with odd indexes keeps rows 1 and 3, giving 5x2.
        xArr2D dd=cc.downsize(false,false);
        System.out.println( dd.toString( "%5.0f" ) );
        System.out.println( aa.toString( "%5.0f" ) );
        dd=aa.downsize( false, false);
        System.out.println( dd.toString( "%5.0f" ) );

        System.out.println( "upsizing..." );
        System.out.println( dd.toString( "%5.0f" ) );
        // dd is 4x1 here, so odd upsizing along y gives 4x3: a zero row, the data row, then a zero
        // row.
        ee=dd.upsize(false,false);
        System.out.println( ee.toString( "%5.0f" ) );
        System.out.println( aa.toString( "%5.0f" ) );
        dd=aa.upsize( false,false );
        System.out.println( dd.toString( "%5.0f" ) );
        // dd is now 4x5, and odd upsizing along x makes it 9x5.
        ee=dd.upsize( false, true );
        System.out.println( ee.toString( "%5.0f" ) );

        System.out.println( "keep part of a matrix..." );
        xArr2D ff=new xArr2D(8,5,new double[]{1,2,3,4,5,6,7,8,
                                                  2,3,4,5,6,7,8,9,
                                                  3,4,5,6,7,8,9,0,
                                                  4,5,6,7,8,9,0,1,
                                                  5,6,7,8,9,0,1,2} );
        // Centered 4x2 crop of the 8x5 array: columns 2 to 5 of rows 1 and 2, so the rows are 4 5
        // 6 7 and 5 6 7 8.
        ff=ff.wkeep(4,2);
        System.out.println( ff.toString( "%5.0f" ) );
    }

    /**
     * create a new 2D array with size (mmx,mmy)
     * with elements set to 0
     */
    public xArr2D( int mmx, int mmy )
    {
        // Java zero-fills the new array, so every element starts at 0.0.
        mx=mmx;
        my=mmy;
        dat=new double[mx*my];
    }

    /**
     * create a new 2D array with size (mx,my)
     * using data from 1D array dat
     */
    public xArr2D( int mmx, int mmy, double []dd )
    {
        mx=mmx;
        my=mmy;
        // Stores the given array itself without copying, so later writes through put or directly
        // to dd are seen on both sides; dd must hold mx*my values in row-major order.
        dat=dd;
    }

    /**
     * like above from float 1d array
     */
    public xArr2D( int mmx, int mmy, float[] dd )
    {
        mx=mmx;
        my=mmy;
        dat=new double[mx*my];
        // Copies with conversion; throws ArrayIndexOutOfBoundsException if dd is shorter than
        // mx*my, and ignores extra entries.
        for( int i=0; i<mx*my; i++ ) dat[i]=(double)dd[i];
    }

    /**
     * like above from int 1D array
     */
    public xArr2D( int mmx, int mmy, int[] dd )
    {
        mx=mmx;
        my=mmy;
        dat=new double[mx*my];
        for( int i=0; i<mx*my; i++ ) dat[i]=(double)dd[i];
    }

    /**
     * get element(i,j) of array
     */
    public double get( int i, int j )
    {
        // Only the flat index is bounds-checked, so with mx=4, get(5,0) reads the same element as
        // get(1,1).
        return( dat[i+j*mx] );
    }
    public double getDouble( int i, int j )
    {
        return( dat[i+j*mx] );
    }

    /**
     * convert data to an int or float array
     */
    public int[] getInts()
    {   int res[]=new int[mx*my];
        // The cast truncates toward zero, so 2.9 becomes 2, -1.7 becomes -1 and NaN becomes 0.
        for( int i=0; i<mx*my; i++ ) res[i]=(int)dat[i];
        return res;
    }
    public float[] getFloats()
    {   float res[]=new float[mx*my];
        for( int i=0; i<mx*my; i++ ) res[i]=(float)dat[i];
        return res;
    }

    /**
     * set ele(i,j) to d
     */
    public void put( int i, int j, double d )
    {
        dat[i+j*mx]=d;
    }


    /**
     * Static form of toString for any flat array with the same row-major layout, producing one
     * text line per row j.
     */
    public static String arr2DToString( int mx, int my, double []aa, String fmt )
    {
        String ss="";
        for (int j = 0; j < my; j++) {
            for (int i = 0; i < mx; i++) ss+=xFormat.sprintf(fmt,new xParam().put(aa[i + j * mx]));
            ss+=xFormat.sprintf( "\n" );
        }
        return(ss);
    }

    /**
     * string representation of data
     */
    public String toString( String fmt )
    {
        String ss="";
        for (int j = 0; j < my; j++) {
            // Each element is formatted on its own with fmt and appended, and each row ends with a
            // newline.
            for (int i = 0; i < mx; i++) ss+=xFormat.sprintf(fmt,new xParam().put(get( i, j )));
            ss+=xFormat.sprintf( "\n" );
        }
        return(ss);
    }

    /**
     * returns true if ones equals another
     */
    public boolean equals( xArr2D bb )
    {
        // Sizes must match first; elements are then compared with exact ==, so NaN never matches,
        // while 0.0 and -0.0 do.
        if( mx!=bb.mx || my!=bb.my ) return( false );
        for( int i=0; i<mx*my; i++ )
            if( dat[i]!=bb.dat[i] ) return( false );
        return( true );
    }

    /**
     * returns minimum value in ths
     */
    public double getMinVal( )
    {
        // Starts from dat[0], so an empty array throws; comparisons with NaN are false, so NaN
        // elements are skipped unless dat[0] is NaN.
        double res=dat[0];
        for( int i=0; i<dat.length; i++ )
            res=(dat[i]<res)?dat[i]:res;
        return res;
    }

    /**
     * similar to above but for max
     */
    public double getMaxVal( )
    {
        double res=dat[0];
        for( int i=0; i<dat.length; i++ )
            res=(dat[i]>res)?dat[i]:res;
        return res;
    }

    /**
     * computes maximum difference between ones elements of xArr2D's
     */
    public double maxDiff( xArr2D bb )
    {
        // Sizes must match, else IllegalArgumentException naming both sizes; the result is the
        // largest absolute elementwise difference, e.g. {1,5} against {2,2} gives 3.
        if( mx!=bb.mx || my!=bb.my )
            throw new IllegalArgumentException("array bounds dont match: aa["+mx+", "+my+"], bb["+bb.mx+", "+bb.my+"]");
        double res=Math.abs(dat[0]-bb.dat[0]);
        for( int i=0; i<mx*my; i++ )
            if( Math.abs(dat[i]-bb.dat[i])>res )
                res=Math.abs(dat[i]-bb.dat[i]);
        return( res );
    }

    /**
     * copy tt into array at location (x0,y0)
     */
    public void arrcopy( int x0, int y0, xArr2D tt )
    {
        int i, j;
        // Writes tt into this array in place with its corner at (x0,y0); x0+tt.mx must not exceed
        // mx, or writes spill into the next row or throw.
        for( j=0; j<tt.my; j++ )
            for( i=0; i<tt.mx; i++ )
                put( i+x0, j+y0, tt.get( i, j ) );
    }

    /**
     * create a new xArr2D of size (wx,wy) holding the part of this array
     * that starts at (x0,y0)
     */
    public xArr2D extract( int x0, int y0, int wx, int wy )
    {
        int i, j;
        // Reads a wx by wy block from this array with its corner at (x0,y0); the same reach rule
        // applies as in arrcopy.
        xArr2D tt=new xArr2D( wx, wy );
        for( j=0; j<wy; j++ )
            for( i=0; i<wx; i++ )
                tt.put( i, j, get( i+x0, j+y0 ) );
        return( tt );
    }

    /**
     * force all elements to interval [x1,x2]
     */
    public xArr2D restrict( double x1, double x2 )
    {
        xArr2D res=new xArr2D(mx,my);
        for( int i=0; i<mx*my; i++ ) {
            // The lower bound is applied before the upper, so if x1>x2 every element ends as x2;
            // with [0,1], 3 becomes 1 and -2 becomes 0.
            double dd=dat[i]<x1?x1:dat[i];
            dd=dd>x2?x2:dd;
            res.dat[i]=dd;
        }
        return res;
    }

    public xArr2D add( double bb )
    {
    	xArr2D attemp=new xArr2D(mx,my);
    	// Adds the scalar to each element in a new array and leaves this unchanged.
    	for( int i=0; i<mx*my; i++ )
    		attemp.dat[i]=bb+dat[i];
    	return attemp;
    }

    public xArr2D sub( double bb )
    {
    	xArr2D attemp=new xArr2D(mx,my);
    	for( int i=0; i<mx*my; i++ )
    		attemp.dat[i]=bb-dat[i];
    	return attemp;
    }

    public xArr2D scale( double bb )
    {
    	xArr2D attemp=new xArr2D(mx,my);
    	for( int i=0; i<mx*my; i++ )
    		attemp.dat[i]=bb*dat[i];
    	return attemp;
    }

    public xArr2D div( double bb )
    {
    	xArr2D attemp=new xArr2D(mx,my);
    	for( int i=0; i<mx*my; i++ )
    		attemp.dat[i]=bb/dat[i];
    	return attemp;
    }

    public xArr2D pow( double bb )
    {
    	xArr2D attemp=new xArr2D(mx,my);
    	// Each element is the base and bb the exponent, so pow(2) squares every element.
    	for( int i=0; i<mx*my; i++ )
    		attemp.dat[i]=Math.pow( dat[i],bb );
    	return attemp;
    }

    public static xArr2D add( xArr2D aa, xArr2D bb )
    {
    	// Static form: both sizes must match; returns a new array of elementwise sums.
    	if( aa.mx!=bb.mx || aa.my!=bb.my )
    		throw new IllegalArgumentException("array bounds dont match: aa["+aa.mx+", "+aa.my+"], bb["+bb.mx+", "+bb.my+"]");
    	xArr2D attemp=new xArr2D(aa.mx,aa.my);
    	for( int i=0; i<aa.mx*aa.my; i++ )
    		attemp.dat[i]=aa.dat[i]+bb.dat[i];
    	return attemp;
    }
            
    public xArr2D add( xArr2D bb )
    {
    	if( mx!=bb.mx || my!=bb.my )
    		throw new IllegalArgumentException("array bounds dont match: aa["+mx+", "+my+"], bb["+bb.mx+", "+bb.my+"]");
    	xArr2D attemp=new xArr2D(mx,my);
    	for( int i=0; i<mx*my; i++ )
    		attemp.dat[i]=dat[i]+bb.dat[i];
    	return attemp;
    }

    /**
     * keep the centered (nmx,nmy) part of the array;
     * sizes larger than the array are clamped to it
     */
    public xArr2D wkeep( int nmx, int nmy )
    {
    	xArr2D attemp = null;
    	// Sizes larger than the array are clamped to the full size; negative sizes are rejected
    	// after clamping.
    	if( nmx>mx ) nmx=mx;
    	if( nmy>my ) nmy=my;
    	if( nmx<0 || nmy<0 )
		    throw new IllegalArgumentException("illegal array bounds nmx = "+nmx+", nmy = "+nmy);
        // i1 rounds the leftover down and i2 removes it rounded up, so an odd leftover drops one
        // more column on the right. Example: mx=8, nmx=4 gives i1=2, i2=6; my=5, nmy=2 gives j1=1,
        // j2=3, i.e. rows 1 and 2.
        int i1=(mx-nmx)/2;
        int i2=mx-(int)Math.ceil((mx-nmx)/2.0);
        int j1=(my-nmy)/2;
        int j2=my-(int)Math.ceil((my-nmy)/2.0);
        attemp=new xArr2D(i2-i1,j2-j1);
        int i,j,k=0;
        // Fills attemp.dat sequentially, row by row, which matches its row-major layout.
        for (j = j1; j < j2; j++)
            for (i = i1; i < i2; i++)
	            attemp.dat[k++]=get(i,j);
        return attemp;
    }

    /**
     * Keeps an nmx by nmy block whose top-left corner is (i1,j1); only the sizes are clamped, so
     * i1+nmx and j1+nmy must stay within the array.
     */
    public xArr2D wkeep( int i1, int j1, int nmx, int nmy )
    {
    	xArr2D attemp = null;
    	if( nmx>mx ) nmx=mx;
    	if( nmy>my ) nmy=my;
    	if( nmx<0 || nmy<0 )
		    throw new IllegalArgumentException("illegal array bounds nmx = "+nmx+", nmy = "+nmy);
        int i2=i1+nmx;
        int j2=j1+nmy;
        attemp=new xArr2D(nmx,nmy);
        int i,j,k=0;
        for (j = j1; j < j2; j++)
            for (i = i1; i < i2; i++)
            	attemp.dat[k++]=get(i,j);
        return attemp;
    }

    /**
     * downsize a 2D array by a factor of 2
     * along x if alongX, else along y; even keeps the even indexes, else the odd ones
     */
    public xArr2D downsize( boolean even, boolean alongX )
    {
        int i, j, k;
        xArr2D tt=null;

        k=0;
        if( alongX ) {
            if (even) {
                // Keeping indexes 0,2,4… yields ceil(mx/2) columns: mx=5 gives 3 (0,2,4), while
                // odd keeps mx/2=2 (1,3).
                tt=new xArr2D((int)Math.ceil(mx/2.0), my);
                for (j = 0; j < my; j++)
                    for (i = 0; i < mx; i += 2 ) tt.dat[k++]=get(i,j);
            } else {
                tt=new xArr2D(mx/2, my);
                for (j = 0; j < my; j++)
                    for (i = 1; i < mx; i += 2 ) tt.dat[k++]=get(i,j);
            }
        } else {
            if (even) {
                tt=new xArr2D(mx, (int)Math.ceil(my/2.0));
                // Along y, whole rows are kept or skipped; k walks tt.dat in order, which matches
                // its layout.
                for (j = 0; j < my; j += 2)
                    for (i = 0; i < mx; i++ ) tt.dat[k++]=get(i,j);
            } else {
                tt=new xArr2D(mx, my/2);
                for (j = 1; j < my; j += 2)
                    for (i = 0; i < mx; i++ ) tt.dat[k++]=get(i,j);
            }
        }
        return( tt );
    }

    /**
     * upsize by a factor of 2 and put 0 in the empty places
     * along x if alongX, else along y
     */
    public xArr2D upsize( boolean even, boolean alongX )
    {
        int i, j, k;
        xArr2D tt=null;

        k=0;
        if( alongX ) {
            if (even) {
                // Even places the originals at even indexes with no trailing zero: a,b,c becomes
                // a,0,b,0,c (width 5), and downsize(true,true) gives a,b,c back.
                tt=new xArr2D(2*mx-1, my);
                for( j=0; j<my; j++ ) {
                    for( i=0; i<mx-1; i++ ) {
                        tt.dat[k++]=get( i, j );
                        tt.dat[k++]=0.0;
                    }
                    tt.dat[k++]=get( mx-1, j );
                }
            } else {
                // Odd places the originals at odd indexes with zeros at both ends: a,b,c becomes
                // 0,a,0,b,0,c,0 (width 7), and downsize(false,true) recovers them.
                tt=new xArr2D(2*mx+1, my);
                for( j=0; j<my; j++ ) {
                    tt.dat[k++]=0.0;
                    for( i=0; i<mx; i++ ) {
                        tt.dat[k++]=get( i, j );
                        tt.dat[k++]=0.0;
                    }
                }
            }
        } else {
            if (even) {
                // Same pattern along y, with whole zero rows between the original rows.
                tt=new xArr2D(mx, 2*my-1);
                for( j=0; j<my-1; j++ ) {
                    for( i=0; i<mx; i++ ) {
                        tt.dat[k++]=get( i, j );
                    }
                    for( i=0; i<mx; i++ ) tt.dat[k++]=0.0;
                }
                for( i=0; i<mx; i++ ) tt.dat[k++]=get( i, my-1 );
            } else {
                tt=new xArr2D(mx, 2*my+1);
                for( j=0; j<my; j++ ) {
                    for( i=0; i<mx; i++ ) tt.dat[k++]=0.0;
                    for( i=0; i<mx; i++ ) {
                        tt.dat[k++]=get( i, j );
                    }
                }
                for( i=0; i<mx; i++ ) tt.dat[k++]=0.0;
            }
        }
        return( tt );
    }

    /**
     * correlation             aux=corr2(a,b);
     */
    public xArr2D corr2( xArr2D ker )
    {
        int mx=this.mx;
        int my=this.my;
        int kx=ker.mx;
        int ky=ker.my;
        // The full correlation has size (mx+kx-1) by (my+ky-1). Output (x+kx-1,y+ky-1) sums
        // this(x+i,y+j)*ker(i,j), where x and y may be negative and elements outside this count as
        // zero.
        xArr2D res=new xArr2D( mx+kx-1, my+ky-1 );
        int x, y, j, i;
        double res2;
        // center
        for (y = 0; y < my-ky; y++)
            for (x = 0; x < mx-kx; x++) {
                // No bounds test is needed here: x<mx-kx keeps x+i at most mx-2. When the kernel
                // is no larger than this array, the five loops cover disjoint offset ranges, so
                // each output is written once.
                res2 = 0.0;
                for (j = 0; j < ky; j++)
                    for (i = 0; i < kx; i++)
                        res2 += get( x+i, y+j ) * ker.get( i, j );
                res.put( x+kx-1, y+ky-1, res2 );
            }
        // left part
        for (y = 0; y < my-ky; y++)
            for (x = -kx+1; x < 0; x++) {
                // Border loops test each term and skip positions outside this, which acts as zero
                // padding.
                res2 = 0.0;
                for (j = 0; j < ky; j++)
                    for (i = 0; i < kx; i++)
                        if( 0<=x+i && x+i<mx && 0<=y+j && y+j<my )
                            res2 += get( x+i, y+j ) * ker.get( i, j );
                res.put( x+kx-1, y+ky-1, res2 );
            }
        // right part
        for (y = 0; y < my-ky; y++)
            for (x = mx-kx; x < mx; x++) {
                res2 = 0.0;
                for (j = 0; j < ky; j++)
                    for (i = 0; i < kx; i++)
                        if( 0<=x+i && x+i<mx && 0<=y+j && y+j<my )
                            res2 += get( x+i, y+j ) * ker.get( i, j );
                res.put( x+kx-1, y+ky-1, res2 );
            }
        // upper part
        for (y = -ky+1; y < 0; y++)
            for (x = -kx+1; x < mx; x++) {
                res2 = 0.0;
                for (j = 0; j < ky; j++)
                    for (i = 0; i < kx; i++)
                        if( 0<=x+i && x+i<mx && 0<=y+j && y+j<my )
                            res2 += get( x+i, y+j ) * ker.get( i, j );
                res.put( x+kx-1, y+ky-1, res2 );
            }
        // lower part
        for (y = my-ky; y < my; y++)
            for (x = -kx+1; x < mx; x++) {
                res2 = 0.0;
                for (j = 0; j < ky; j++)
                    for (i = 0; i < kx; i++)
                        if( 0<=x+i && x+i<mx && 0<=y+j && y+j<my )
                            res2 += get( x+i, y+j ) * ker.get( i, j );
                res.put( x+kx-1, y+ky-1, res2 );
            }
        return( res );
    }

    /**
     * convolution
     */
    public xArr2D conv2( xArr2D ker )
    {
        // The full convolution has size (mx+kx-1) by (my+ky-1), with res(x,y) summing
        // this(x-i,y-j)*ker(i,j) and outside elements taken as zero. From main: res(0,0)=0*-1=0
        // and res(1,0)=1*-1+0*1=-1.
        int mx=this.mx;
        int my=this.my;
        int kx=ker.mx;
        int ky=ker.my;
        xArr2D res=new xArr2D( mx+kx-1, my+ky-1 );
        int x, y, j, i;
        double res2;
        // center
        for (y = ky-1; y < my; y++)
            for (x = kx-1; x < mx; x++) {
                // Here x≥kx-1 and x<mx, so x-i always stays in range. The loops below handle
                // x<kx-1 (left), x≥mx (right), and the whole width for y<ky-1 (upper) and y≥my
                // (lower).
                res2 = 0.0;
                for (j = 0; j < ky; j++)
                    for (i = 0; i < kx; i++)
                        res2 += get( x-i, y-j ) * ker.get( i, j );
                res.put( x, y, res2 );
            }
        // left part
        for (y = ky-1; y < my; y++)
            for (x = 0; x < kx-1; x++) {
                res2 = 0.0;
                for (j = 0; j < ky; j++)
                    for (i = 0; i < kx; i++)
                        if( 0<=x-i && x-i<mx && 0<=y-j && y-j<my )
                            res2 += get( x-i, y-j ) * ker.get( i, j );
                res.put( x, y, res2 );
            }
        // right part
        for (y = ky-1; y < my; y++)
            for (x = mx; x < mx+kx-1; x++) {
                res2 = 0.0;
                for (j = 0; j < ky; j++)
                    for (i = 0; i < kx; i++)
                        if( 0<=x-i && x-i<mx && 0<=y-j && y-j<my )
                            res2 += get( x-i, y-j ) * ker.get( i, j );
                res.put( x, y, res2 );
            }
        // upper part
        for (y = 0; y < ky-1; y++)
            for (x = 0; x < mx+kx-1; x++) {
                res2 = 0.0;
                for (j = 0; j < ky; j++)
                    for (i = 0; i < kx; i++)
                        if( 0<=x-i && x-i<mx && 0<=y-j && y-j<my )
                            res2 += get( x-i, y-j ) * ker.get( i, j );
                res.put( x, y, res2 );
            }
        // lower part
        for (y = my; y < my+ky-1; y++)
            for (x = 0; x < mx+kx-1; x++) {
                res2 = 0.0;
                for (j = 0; j < ky; j++)
                    for (i = 0; i < kx; i++)
                        if( 0<=x-i && x-i<mx && 0<=y-j && y-j<my )
                            res2 += get( x-i, y-j ) * ker.get( i, j );
                res.put( x, y, res2 );
            }
        return( res );
    }

    public static short[][] c1Dto2D(int width,int height, short[] aa)
    {
        int i,j,k;
        // The first index is the row j and the second the column i; aa is read in row-major order
        // and must hold width*height values.
        short[][]res=new short[height][width];
        k=0;
        for (j=0; j<height; j++)
            for (i=0; i<width; i++)
                res[j][i]=aa[k++];
        return(res);
    }
    public static short[] c2Dto1D(short[][]aa)
    {
        int i,j,k;
        // The length is the row count times the first row's length, and rows are copied in order;
        // an empty outer array throws on aa[0].
        short[] res=new short[aa.length*aa[0].length];
        k=0;
        for (j=0; j<aa.length; j++)
            for (i=0; i<aa[j].length; i++)
                res[k++]=aa[j][i];
        return(res);
    }
    public static int[][] c1Dto2D(int width,int height, int[] aa)
    {
        int i,j,k;
        // Same row-major unpacking as the short version, for int.
        int[][]res=new int[height][width];
        k=0;
        for (j=0; j<height; j++)
            for (i=0; i<width; i++)
                res[j][i]=aa[k++];
        return(res);
    }
    public static int[] c2Dto1D(int[][]aa)
    {
        int i,j,k;
        // Same packing as the short version, sized from the first row.
        int[] res=new int[aa.length*aa[0].length];
        k=0;
        for (j=0; j<aa.length; j++)
            for (i=0; i<aa[j].length; i++)
                res[k++]=aa[j][i];
        return(res);
    }
    public static float[][] c1Dto2D(int width,int height, float[] aa)
    {
        int i,j,k;
        // Same row-major unpacking, for float.
        float[][]res=new float[height][width];
        k=0;
        for (j=0; j<height; j++)
            for (i=0; i<width; i++)
                res[j][i]=aa[k++];
        return(res);
    }

    public static float[] c2Dto1D(float[][]aa)
    {
        int i,j,k;
        float[] res=new float[aa.length*aa[0].length];
        k=0;
        for (j=0; j<aa.length; j++)
            for (i=0; i<aa[j].length; i++)
                res[k++]=aa[j][i];
        return(res);
    }

    public static double[][] c1Dto2D(int width,int height, double[] aa)
    {
        int i,j,k;
        // Same row-major unpacking, for double; the result matches the layout of dat.
        double[][]res=new double[height][width];
        k=0;
        for (j=0; j<height; j++)
            for (i=0; i<width; i++)
                res[j][i]=aa[k++];
        return(res);
    }

    public static double[] c2Dto1D(double[][]aa)
    {
        int i,j,k;
        // Same packing, sized from the first row; the output is a flat array that the double[]
        // constructor accepts.
        double[] res=new double[aa.length*aa[0].length];
        k=0;
        for (j=0; j<aa.length; j++)
            for (i=0; i<aa[j].length; i++)
                res[k++]=aa[j][i];
        return(res);
    }

    public Object clone()
    {
        return( new xArr2D( mx, my, dat ) );
    }

};
