/*
 * Stores a two-dimensional float grid as one flat row-major array and provides element access,
 * elementwise arithmetic, cropping, decimation, zero insertion and full 2D convolution and
 * correlation, plus static converters between flat and nested arrays. Every instance method
 * reaches elements through the index x+y*mx, so mx, my and dat must stay consistent, with dat
 * holding at least mx*my elements. The arithmetic, crop, resize and filter methods each build and
 * return a new instance and leave the receiver unchanged, while put and arrcopy write in place.
 * main runs the filters and resizers on small grids and prints them with toString.
 */
package xjava.array;

import xjava.printf.xFormat;
import xjava.printf.xParam;


/**
 * 2D float array
 *
 */
public class xArr2Df{

    /**
     * Width (x extent) and height (y extent); they are public and never validated, so a caller
     * that changes them must keep mx*my within dat.length.
     */
    public int mx, my;

    public float[]   dat; // row vector: element (x, y) at x+y*mx

    /**
     * Allocates a zero-filled grid of mx*my elements; a negative product throws
     * NegativeArraySizeException.
     */
    public xArr2Df(int mx, int my){
        this.mx = mx;
        this.my = my;
        this.dat = new float[this.mx*this.my];
    }

    /**
     * Keeps the given array itself, not a copy, so later writes through either reference are seen
     * by both; its length is not checked against mx*my.
     */
    public xArr2Df(int mx, int my, float[] dat){
        this.mx = mx;
        this.my = my;
        this.dat = dat;
    }

    /**
     * Copies the first mx*my doubles into a new float array, narrowing each to float precision; a
     * shorter source throws ArrayIndexOutOfBoundsException.
     */
    public xArr2Df(int mx, int my, double[] dat){
        this.mx = mx;
        this.my = my;
        this.dat = new float[this.mx*this.my];
        for ( int i=0; i<this.mx*this.my; i++ ) this.dat[i] = (float)dat[i];
    }

    /**
     * Copies and converts ints to float; ints beyond 2^24 in magnitude can lose low bits, e.g.
     * 16777217 becomes 16777216.
     */
    public xArr2Df(int mx, int my, int[] dat){
        this.mx = mx;
        this.my = my;
        this.dat = new float[this.mx*this.my];
        for ( int i=0; i<this.mx*this.my; i++ ) this.dat[i] = (float)dat[i];
    }

    /**
     * Only the flat index is bounds-checked, so callers must keep 0 <= m < mx themselves: m = mx
     * on row 0 returns element (0, 1) instead of failing.
     */
    public float get(int m, int n){
        return dat[m+n*mx];
    }

    /**
     * Same lookup as get.
     */
    public float getFloat(int m, int n){
        return dat[m+n*mx];
    }

    public int[] getInts(){
        int[] re = new int[mx*my];
        // The cast truncates toward zero, so 2.7f gives 2 and -2.7f gives -2; NaN gives 0.
        for ( int i=0; i<mx*my; i++ ) re[i] = (int)dat[i]; 
        return re;
    }

    public float[] getFloats(){
        // Returns a fresh copy of the first mx*my elements, so callers may modify it without
        // affecting this grid.
        float[] re = new float[mx*my];
        for ( int i=0; i<mx*my; i++ ) re[i] = dat[i]; 
        return re;
    }



    public void put(int m, int n, float val){
        // Writes in place through the same flat index as get, with the same lack of per-axis
        // checks.
        dat[m+n*mx] = val;
    }

    /**
     * 2D float array to String.
     *
     * @param mx  width
     * @param my  height
     * @param dat the float array
     * @param fmt format of float elements for xFormat class
     *
     * @return String of 2D float array
     */
    public static String arr2DToString(int mx, int my, float[] dat, String fmt){
        // Reads dat with the class's x+y*mx layout, so it can print a raw array without an
        // instance; each element goes through fmt and each row ends with a formatted newline.
        String re = "";
        for ( int y=0;y<my; y++ ){
            for ( int x=0;x<mx;x++){
                re += xFormat.sprintf(fmt, new xParam().put(dat[x+y*mx]));
            }
            re += xFormat.sprintf("\n");
        }
        return re;
    }

    /**
     * Same output as arr2DToString for this instance; it overloads rather than overrides
     * Object.toString, so printing the object without a format does not use it.
     */
    public String toString(String fmt){
        String re = "";
        for ( int y=0;y<my; y++ ){
            for ( int x=0;x<mx;x++){
                re += xFormat.sprintf(fmt, new xParam().put(this.get(x,y)));
            }
            re += xFormat.sprintf("\n");
        }
        return re;
    }

    /**
     * Overloads rather than overrides Object.equals, so collections and Object-typed calls do not
     * use it. Sizes are compared first, then every element with !=, so a grid holding NaN is
     * unequal even to itself while 0.0f and -0.0f count as equal.
     */
    public boolean equals(xArr2Df arr){
        if ( mx != arr.mx  ||  my != arr.my ) return false;
        for ( int i=0; i<mx*my; i++ ){
            if ( dat[i] != arr.dat[i] ) return false;
        }
        return true;
    }




    public float getMinVal(){
         // Linear scan over all of dat.length seeded with dat[0]; an empty array throws. NaN
         // elements never win the < test, so they are skipped, unless dat[0] is NaN, in which case
         // NaN is returned.
         float re = dat[0];
            for ( int i=0; i<dat.length; i++ ){
                    re = dat[i] < re ? dat[i] : re ;
            }
            return re;
    }

    public float getMaxVal(){
         // Mirror of getMinVal using >, with the same empty-array and NaN behaviour.
         float re = dat[0];
            for ( int i=0; i<dat.length; i++ ){
                    re = dat[i] > re ? dat[i] : re ;
            }
            return re;
    }


    /**
     * Largest absolute elementwise difference, e.g. {1,5} against {2,1} gives max(1,4) = 4;
     * mismatched sizes throw before any element is read.
     */
    public float maxDiff(xArr2Df bb){
            if ( mx != bb.mx  ||  my != bb.my ){
                throw new IllegalArgumentException(
                   "array bounds dont match: aa["+mx+", "+my+"], bb["+bb.mx+", "+bb.my+"]");
            }
            float re = Math.abs(dat[0]-bb.dat[0]);
            for ( int i=0; i<mx*my; i++ ){
                re = Math.abs(dat[i]-bb.dat[i]) > re ? Math.abs(dat[i]-bb.dat[i]) : re;
            }
            return re;
    }


    /**
     * Writes all of src into this grid with src's (0,0) at (ox,oy); the caller must keep ox+src.mx
     * <= mx and oy+src.my <= my, since an x overrun lands in the next row rather than failing.
     */
    public void arrcopy(int ox, int oy, xArr2Df src){
        for ( int y=0; y<src.my; y++ ){
            for ( int x=0; x<src.mx; x++ ){
                this.put(x+ox, y+oy, src.get(x,y));
            }
        }
    }

    /**
     * Copies an mx by my window starting at (ox, oy) into a new grid; the parameters shadow the
     * fields, so this.get still uses the receiver's width, and unlike the four-argument wkeep the
     * size is not clamped.
     */
    public xArr2Df extract(int ox, int oy, int mx, int my){
        xArr2Df re = new xArr2Df(mx, my);
        for ( int y=0; y<my;y++ ){
            for ( int x=0; x<mx;x++ ){
                re.put(x, y, this.get(x+ox, y+oy));
            }
        }
        return re;
    }

    /**
     * Clamps each element to [min, max], e.g. with min 0 and max 1, -2 gives 0 and 1.5 gives 1.
     * The upper bound is applied second, so min > max turns every element into max; NaN passes
     * through because both comparisons are false.
     */
    public xArr2Df restrict(float min, float max){
        xArr2Df re = new xArr2Df(mx, my);
        for ( int i=0; i<mx*my; i++ ){
                float ww = dat[i]<min  ? min : dat[i];
                ww = ww>max ? max : ww;
                re.dat[i] = ww;
        }
        return re;
    }

    public xArr2Df add(float val){
        xArr2Df re = new xArr2Df(mx, my);
        for ( int i=0; i<mx*my; i++ ){
                re.dat[i] = val+dat[i];
        }
        return re;
    }

    public xArr2Df sub(float val){
        xArr2Df re = new xArr2Df(mx, my);
        for ( int i=0; i<mx*my; i++ ){
                re.dat[i] = val-dat[i];
        }
        return re;
    }

    public xArr2Df scale(float val){
        xArr2Df re = new xArr2Df(mx, my);
        for ( int i=0; i<mx*my; i++ ){
                re.dat[i] = val*dat[i];
        }
        return re;
    }

    public xArr2Df div(float val){
        xArr2Df re = new xArr2Df(mx, my);
        for ( int i=0; i<mx*my; i++ ){
                re.dat[i] = val/dat[i];
        }
        return re;
    }



    /**
     * Computes in double via Math.pow and narrows back to float; a negative element with a
     * non-integer exp gives NaN, and 0 with a negative exp gives Infinity.
     */
    public xArr2Df pow(float exp){
        xArr2Df re = new xArr2Df(mx, my);
        for ( int i=0; i<mx*my; i++ ){
                re.dat[i] = (float)Math.pow(dat[i], exp);
        }
        return re;
    }



    /**
     * Sizes must match exactly, otherwise IllegalArgumentException; the instance add(xArr2Df)
     * below does the same with this as the first operand.
     */
    public static xArr2Df add(xArr2Df aa, xArr2Df bb){
        xArr2Df re = null;
        if ( aa.mx == bb.mx  &&  aa.my == bb.my ){
            re = new xArr2Df(aa.mx, aa.my);
            for ( int i=0; i<aa.mx*aa.my; i++ ){
                re.dat[i] = aa.dat[i]+bb.dat[i];
            }
        }else{
            throw new IllegalArgumentException(
                   "array bounds dont match: aa["+aa.mx+", "+aa.my+"], bb["+bb.mx+", "+bb.my+"]");
        }
        return re;
    }



        public xArr2Df add(xArr2Df bb){
        xArr2Df re = null;
        if ( mx == bb.mx  &&  my == bb.my ){
            re = new xArr2Df(mx, my);
            for ( int i=0; i<mx*my; i++ ){
                re.dat[i] = dat[i]+bb.dat[i];
            }
        }else{
            throw new IllegalArgumentException(
                   "array bounds dont match: aa["+mx+", "+my+"], bb["+bb.mx+", "+bb.my+"]");
        }
        return re;
    }


    /**
     * keeps the centered part of a matrix and returns it.
     *
     * @param nmx kept area size in x-direction
     * @param nmy kept area size in y-direction
     *
     * @return the kept part
     */
    public xArr2Df wkeep(int nmx, int nmy){
        // Sizes larger than the grid are clamped to it, so the window never exceeds the array;
        // negative sizes are rejected after clamping.
        if ( nmx > mx ) nmx = mx;
        if ( nmy > my ) nmy = my;
        if ( nmx < 0  ||  nmy < 0 ){
            throw new IllegalArgumentException("illegal array bounds nmx = "+nmx+", nmy = "+nmy);
        }
        // The window starts at floor((mx-nmx)/2) and ends before mx-ceil((mx-nmx)/2), so it is
        // exactly nmx wide and an odd leftover goes to the right: mx 5, nmx 2 gives start 1 and
        // end 5-ceil(1.5) = 3, keeping columns 1..2 with one column dropped on the left and two on
        // the right. Rows follow the same rule.
        int mnx = (mx-nmx)/2,                        max = mx-(int)Math.ceil(((float)mx-(float)nmx)/(float)2);
        int mny = (my-nmy)/2,                        may = my-(int)Math.ceil(((float)my-(float)nmy)/(float)2);
        xArr2Df re = new xArr2Df(max-mnx, may-mny);
        // re is filled in the same row-major order the loops visit, so a running index replaces
        // put.
        int i = 0;
        for ( int y=mny;y<may; y++ ){
            for ( int x=mnx;x<max;x++){
                re.dat[i++] = this.get(x, y);
            }
        }
        return re;
    }




    /**
     * keeps part of a matrix and returns it.
     *
     * @param mnx kept area offset in x-direction
     * @param mny kept area offset in y-direction
     * @param nmx kept area size in x-direction
     * @param nmy kept area size in y-direction
     *
     * @return the kept part
     */
    public xArr2Df wkeep(int mnx, int mny, int nmx, int nmy){
        // Only the size is clamped; mnx and mny are not checked, so mnx+nmx must stay <= mx and
        // mny+nmy <= my, or reads wrap into the next row or throw.
        if ( nmx > mx ) nmx = mx;
        if ( nmy > my ) nmy = my;
        if ( nmx < 0  ||  nmy < 0 ){
            throw new IllegalArgumentException("illegal array bounds nmx = "+nmx+", nmy = "+nmy);
        }
        xArr2Df re = new xArr2Df(nmx, nmy);
        int i = 0;
        for ( int y=mny;y<nmy+mny; y++ ){
            for ( int x=mnx;x<nmx+mnx;x++){
                re.dat[i++] = this.get(x, y);
            }
        }
        return re;
    }


    /**
     * With startOdd true every other column is kept, otherwise every other row. downy true keeps
     * indices 0,2,4,… (ceiling of half the length), false keeps 1,3,5,… (floor of half): 5 columns
     * give {0,2,4} or {1,3}.
     */
    public xArr2Df downsize(boolean downy, boolean startOdd){
        xArr2Df re = null;
        // i walks the result in row-major order, matching the loop nesting.
        int i = 0;
        if ( startOdd ){
            if ( downy ){
                re = new xArr2Df((int)Math.ceil(mx/(float)2), my);
                for ( int y=0; y<my; y++ ){
                    for ( int x=0; x<mx;x+=2 ){ 
                        re.dat[i++] = this.get(x, y);
                    }
                }
            }else{
                re = new xArr2Df(mx/2, my);
                for ( int y=0; y<my; y++ ){
                    for ( int x=1; x<mx;x+=2 ){ 
                        re.dat[i++] = this.get(x, y);
                    }
                }
            }
        }else{
            if ( downy ){
                re = new xArr2Df(mx, (int)Math.ceil(my/(float)2));
                for ( int y=0; y<my; y+=2 ){
                    for ( int x=0; x<mx;x++ ){ 
                        re.dat[i++] = this.get(x, y);
                    }
                }
            }else{
                re = new xArr2Df(mx, my/2);
                for ( int y=1; y<my;y+=2 ){
                    for ( int x=0; x<mx;x++ ){ 
                        re.dat[i++] = this.get(x, y);
                    }
                }
            }
        }
        return re;
    }


    /**
     * Inserts zeros along columns when startOdd is true, otherwise along rows. downy true puts the
     * originals at even indices with zeros between, length 2m-1, so [a,b,c] becomes [a,0,b,0,c];
     * false puts them at odd indices with zeros at both ends too, length 2m+1, giving
     * [0,a,0,b,0,c,0]. downsize with the same flags recovers the input.
     */
    public xArr2Df upsize(boolean downy, boolean startOdd){
        xArr2Df re = null;
        int i = 0;
        if ( startOdd ){
            if ( downy ){
                re = new xArr2Df(2*mx-1, my);
                for ( int y=0; y<my; y++ ){
                    for ( int x=0; x<mx-1;x++ ){ 
                        re.dat[i++] = this.get(x, y);
                        re.dat[i++] = 0.0f ;
                    }
                    // The row's last element gets no trailing zero, which is what makes the width
                    // 2*mx-1.
                    re.dat[i++] = this.get(mx-1, y);
                }
            }else{
                re = new xArr2Df(2*mx+1, my);
                for ( int y=0; y<my; y++ ){ 
                    // Leading zero of each row; every element is then followed by a zero, giving
                    // 2*mx+1.
                    re.dat[i++] = 0.0f;
                    for ( int x=0; x<mx;x++){ 
                        re.dat[i++] = this.get(x, y);
                        re.dat[i++] = 0.0f;
                    }
                }
            }
        }else{
            if ( downy ){
                re = new xArr2Df(mx, 2*my-1);
                for ( int y=0; y<my-1; y++ ){
                    for ( int x=0; x<mx;x++){ 
                        re.dat[i++] = this.get(x, y);
                    }
                    for ( int x=0; x<mx;x++){ 
                        re.dat[i++] = 0.0f;
                    }
                }
                // Last source row, with no zero row after it.
                for ( int x=0; x<mx;x++){ re.dat[i++] = this.get(x, my-1); }
            }else{
                re = new xArr2Df(mx, 2*my+1);
                for ( int y=0; y<my; y++ ){
                    for ( int x=0; x<mx;x++){ 
                        re.dat[i++] = 0.0f;
                    }
                    for ( int x=0; x<mx;x++){ 
                        re.dat[i++] = this.get(x, y);
                    }
                }
                // Closing zero row after the last source row.
                for ( int x=0; x<mx;x++){ 
                    re.dat[i++] = 0.0f;
                }
            }
        }
        return re;
    }


    /**
     * Full 2D cross-correlation without flipping the mask: the (mx+mmx-1) by (my+mmy-1) output
     * holds at (x+mmx-1, y+mmy-1) the sum of this(x+j, y+i)*mask(j, i), for x from -mmx+1 to mx-1.
     * Output cell (0,0) is therefore this(0,0)*mask(mmx-1, mmy-1).
     */
    public xArr2Df corr2(xArr2Df mask){
        int mx = this.mx;
        int my = this.my;
        int mmx = mask.mx;
        int mmy = mask.my;
        xArr2Df re = new xArr2Df(mx+mmx-1, my+mmy-1);
        float temp= 0.0f;
        // interior: mask lies fully inside the array
        for ( int y=0; y<my-mmy; y++ ){
            // x and y stop before mx-mmx and my-mmy, so every index here is in range; the last
            // full-overlap column and row fall to the border loops, whose checks give the same
            // sum.
            for ( int x=0; x<mx-mmx; x++ ){

                temp = 0.0f;
                for ( int i=0; i<mmy; i++ ){
                    for ( int j=0; j<mmx; j++ ){
                        temp += this.get(x+j, y+i)*mask.get(j, i);
                    }
                }
                re.put(x+mmx-1, y+mmy-1,temp);
            }
        }

        // borders: only overlapping elements contribute
        for ( int j=-mmx+1; j<0; j++){
            // Left band (x offsets -mmx+1..-1) and then right band (x from mx-mmx) over the rows
            // the interior covered; the range tests drop mask cells outside the array, which
            // equals zero padding.
            for ( int i=0; i<my-mmy; i++ ){
                temp = 0.0f;
                for ( int l=0; l<mmy; l++ ){
                    for ( int k=0; k<mmx; k++ ){
                        if ( 0<=(j+k) && (j+k)<mx  &&  0<=(i+l) && (i+l)<my )
                            temp += this.get(j+k, i+l) * mask.get(k, l);
                    }
                }
                re.put(j+mmx-1, i+mmy-1,temp);
            }
        }
        for ( int j=mx-mmx; j<mx; j++){
            for ( int i=0; i<my-mmy; i++ ){
                temp = 0.0f;
                for ( int l=0; l<mmy; l++ ){
                    for ( int k=0; k<mmx; k++ ){
                        if ( 0<=(j+k) && (j+k)<mx  &&  0<=(i+l) && (i+l)<my )
                            temp += this.get(j+k, i+l) * mask.get(k, l);
                    }
                }
                re.put(j+mmx-1, i+mmy-1,temp);
            }
        }

        // Top and bottom bands span the full width, corners included, so with the interior and
        // side bands every output cell is written, each once when the mask is no larger than the
        // array.
        for ( int i=-mmy+1; i<0; i++){
            for ( int j=-mmx+1; j<mx; j++ ){
                temp = 0.0f;
                for ( int l=0; l<mmy; l++ ){
                    for ( int k=0; k<mmx; k++ ){
                        if ( 0<=(j+k) && (j+k)<mx  &&  0<=(i+l) && (i+l)<my )
                            temp += this.get(j+k, i+l) * mask.get(k, l);
                    }
                }
                re.put(j+mmx-1, i+mmy-1,temp);
            }
        }
        for ( int i=my-mmy; i<my; i++){
            for ( int j=-mmx+1; j<mx; j++ ){
                temp = 0.0f;
                for ( int l=0; l<mmy; l++ ){
                    for ( int k=0; k<mmx; k++ ){
                        if ( 0<=(j+k) && (j+k)<mx  &&  0<=(i+l) && (i+l)<my )
                            temp += this.get(j+k, i+l) * mask.get(k, l);
                    }
                }
                re.put(j+mmx-1, i+mmy-1,temp);
            }
        }

        return re;
    }


    /**
     * Full 2D convolution: output cell (x, y) is the sum of this(x-j, y-i)*mask(j, i), with
     * out-of-range cells treated as zero, over a (mx+mmx-1) by (my+mmy-1) result. With main's 4x2
     * array, first row 0,1,2,3, and 2x3 mask, first row -1,1: out(1,0) = 1*(-1) + 0*1 = -1.
     */
    public xArr2Df conv2(xArr2Df mask){
        int mx = this.mx;
        int my = this.my;
        int mmx = mask.mx;
        int mmy = mask.my;
        xArr2Df re = new xArr2Df(mx+mmx-1, my+mmy-1);
        float temp= 0.0f;
        // interior: mask lies fully inside the array
        for ( int y=mmy-1; y<my; y++ ){
            // Starting at mmx-1 and mmy-1 keeps x-j and y-i non-negative, so no checks are needed;
            // a mask wider or taller than the array makes these loops run zero times and the bands
            // below compute everything.
            for ( int x=mmx-1; x<mx; x++ ){

                temp = 0.0f;
                for ( int i=0; i<mmy; i++ ){
                    for ( int j=0; j<mmx; j++ ){
                        temp += this.get(x-j, y-i)*mask.get(j, i);
                    }
                }
                re.put(x, y,temp);
            }
        }

        // borders: only overlapping elements contribute
        for ( int j=0; j<mmx-1; j++){
            // Left columns j < mmx-1 and right columns j >= mx, over the interior rows only.
            for ( int i=mmy-1; i<my; i++ ){
                temp = 0.0f;
                for ( int l=0; l<mmy; l++ ){
                    for ( int k=0; k<mmx; k++ ){
                        if ( 0<=(j-k) && (j-k)<mx  &&  0<=(i-l) && (i-l)<my )
                            temp += this.get(j-k, i-l) * mask.get(k, l);
                    }
                }
                re.put(j, i,temp);
            }
        }
        for ( int j=mx; j<mx+mmx-1; j++){
            for ( int i=mmy-1; i<my; i++ ){
                temp = 0.0f;
                for ( int l=0; l<mmy; l++ ){
                    for ( int k=0; k<mmx; k++ ){
                        if ( 0<=(j-k) && (j-k)<mx  &&  0<=(i-l) && (i-l)<my )
                            temp += this.get(j-k, i-l) * mask.get(k, l);
                    }
                }
                re.put(j, i,temp);
            }
        }

        // Top rows i < mmy-1 and bottom rows i >= my span the whole output width, corners
        // included, so every output cell gets a value.
        for ( int i=0; i<mmy-1; i++){
            for ( int j=0; j<mx+mmx-1; j++ ){
                temp = 0.0f;
                for ( int l=0; l<mmy; l++ ){
                    for ( int k=0; k<mmx; k++ ){
                        if ( 0<=(j-k) && (j-k)<mx  &&  0<=(i-l) && (i-l)<my )
                            temp += this.get(j-k, i-l) * mask.get(k, l);
                    }
                }
                re.put(j, i,temp);
            }
        }
        for ( int i=my; i<my+mmy-1; i++){
            for ( int j=0; j<mx+mmx-1; j++ ){
                temp = 0.0f;
                for ( int l=0; l<mmy; l++ ){
                    for ( int k=0; k<mmx; k++ ){
                        if ( 0<=(j-k) && (j-k)<mx  &&  0<=(i-l) && (i-l)<my )
                            temp += this.get(j-k, i-l) * mask.get(k, l);
                    }
                }
                re.put(j, i,temp);
            }
        }

        return re;
    }



    /**
     * @return 1D short array split into ny rows of nx elements
     */
    public static short[][] c1Dto2D(int nx, int ny, short[] arr1D){
        // arr1D needs at least nx*ny elements; extra ones are ignored.
        short[][] re = new short[ny][nx];
        int ii = 0;
        for ( int y=0; y<ny; y++ ){
            for ( int x=0; x<nx; x++ ){
                re[y][x] = arr1D[ii++];
            }
        }
        return re;
    }

    /**
     * @return 2D short array flattened row by row to a 1D array
     */
    public static short[] c2Dto1D(short[][] arr2D){
        // The length comes from the first row, so the input must be rectangular and non-empty: an
        // empty outer array throws, a longer later row overflows and a shorter one leaves trailing
        // zeros.
        short[] re = new short[arr2D.length*arr2D[0].length];
        int ii = 0;
        for ( int y=0; y<arr2D.length; y++ ){
            for ( int x=0; x<arr2D[y].length; x++ ){
                re[ii++] = arr2D[y][x];
            }
        }
        return re;
    }


    /**
     * @return 1D int array split into ny rows of nx elements
     */
    public static int[][] c1Dto2D(int nx, int ny, int[] arr1D){
        // Same copy rule as the short overload.
        int[][] re = new int[ny][nx];
        int ii = 0;
        for ( int y=0; y<ny; y++ ){
            for ( int x=0; x<nx; x++ ){
                re[y][x] = arr1D[ii++];
            }
        }
        return re;
    }

    /**
     * @return 2D int array flattened row by row to a 1D array
     */
    public static int[] c2Dto1D(int[][] arr2D){
        // Same rectangular, non-empty precondition as the short overload.
        int[] re = new int[arr2D.length*arr2D[0].length];
        int ii = 0;
        for ( int y=0; y<arr2D.length; y++ ){
            for ( int x=0; x<arr2D[y].length; x++ ){
                re[ii++] = arr2D[y][x];
            }
        }
        return re;
    }


    /**
     * @return 1D float array split into ny rows of nx elements
     */
    public static float[][] c1Dto2D(int nx, int ny, float[] arr1D){
        float[][] re = new float[ny][nx];
        int ii = 0;
        for ( int y=0; y<ny; y++ ){
            for ( int x=0; x<nx; x++ ){
                re[y][x] = arr1D[ii++];
            }
        }
        return re;
    }

    /**
     * @return 2D float array flattened row by row to a 1D array
     */
    public static float[] c2Dto1D(float[][] arr2D){
        float[] re = new float[arr2D.length*arr2D[0].length];
        int ii = 0;
        for ( int y=0; y<arr2D.length; y++ ){
            for ( int x=0; x<arr2D[y].length; x++ ){
                re[ii++] = arr2D[y][x];
            }
        }
        return re;
    }


    /**
     * @return 1D double array split into ny rows of nx float elements
     */
    public static float[][] c1Dto2D(int nx, int ny, double[] arr1D){
        // Narrows each double to float as it is copied.
        float[][] re = new float[ny][nx];
        int ii = 0;
        for ( int y=0; y<ny; y++ ){
            for ( int x=0; x<nx; x++ ){
                re[y][x] = (float)arr1D[ii++];
            }
        }
        return re;
    }

    /**
     * @return 2D double array flattened row by row to a 1D float array
     */
    public static float[] c2Dto1D(double[][] arr2D){
        // Same rectangular precondition as the other c2Dto1D overloads; each value is narrowed to
        // float.
        float[] re = new float[arr2D.length*arr2D[0].length];
        int ii = 0;
        for ( int y=0; y<arr2D.length; y++ ){
            for ( int x=0; x<arr2D[y].length; x++ ){
                re[ii++] = (float)arr2D[y][x];
            }
        }
        return re;
    }



    /**
     * Prints a convolution, row decimation and zero-row insertion on a 4x2 grid, then a centered
     * crop; it checks no results.
     */
    public static void main(String[] dollars){
        System.out.println("convolution and correlation...");
        float[]   aa1 = { 0f,1f,2f,3f, 1f,2f,3f,4f  };
        xArr2Df aa  = new xArr2Df(4,2,aa1);

        float[] ff1 = { -1f,1f,1f, 2f,2f,3f   };
        xArr2Df ff  = new xArr2Df(2,3, ff1);
        // A 4x2 array convolved with a 2x3 mask gives a 5x4 result.
        xArr2Df conv2 = aa.conv2(ff);
        System.out.println(conv2.toString("%5.0f"));

        System.out.println("downsizing...");
        System.out.println(conv2.toString("%5.0f"));
        // Keeps rows 1 and 3 of the 5x4 result, giving 5x2.
        xArr2Df down = conv2.downsize(false, false);
        System.out.println(down.toString("%5.0f"));

        aa1 = new float[]{ 0f,1f,2f,3f, 1f,2f,3f,4f  };
        aa  = new xArr2Df(4,2,aa1);
        System.out.println(aa.toString("%5.0f"));
        // Keeps only row 1, giving the 4x1 grid 1 2 3 4.
        down = aa.downsize(false, false);
        System.out.println(down.toString("%5.0f"));
        System.out.println("upsizing...");

        System.out.println(down.toString("%5.0f"));
        // Adds a zero row above and below: 4x3.
        xArr2Df up = down.upsize(false, false);
        System.out.println(up.toString("%5.0f"));

        System.out.println(aa.toString("%5.0f"));
        // 4x5, with zero rows around and between the two source rows; the next call inserts zero
        // columns the same way, giving 9x5.
        up = aa.upsize(false, false);
        System.out.println(up.toString("%5.0f"));
        up = up.upsize(false, true);
        System.out.println(up.toString("%5.0f"));

        System.out.println("keep part of a matrix...");


        float[]   ww1 =  {
            1f,2f,3f,4f,5f,6f,7f,8f, 
            2f,3f,4f,5f,6f,7f,8f,9f, 
            3f,4f,5f,6f,7f,8f,9f,0f, 
            4f,5f,6f,7f,8f,9f,0f,1f,
            5f,6f,7f,8f,9f,0f,1f,2f };
        xArr2Df ww =  new xArr2Df(8,5,ww1);
        // Centered 4x2 crop of the 8x5 grid: columns 2..5 of rows 1..2, i.e. 4 5 6 7 and 5 6 7 8.
        xArr2Df www = ww.wkeep(4,2);
        System.out.println(www.toString("%5.0f"));



    }




        /**
         * Wraps the same dat array rather than a copy, so writes through the clone change this
         * grid too.
         */
        public Object clone(){ return new xArr2Df(mx, my, dat); }

}
