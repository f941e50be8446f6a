/*
 * Holds a mutable complex number as two doubles, with arithmetic that returns new objects and
 * leaves the operands unchanged. phi gives the angle in [0, 2π), which fromPolar and nrt combine
 * to place the n roots evenly on a circle. div and divFrom divide by scaling with the ratio of the
 * divisor's smaller to larger component, which avoids squaring its parts. The demo prints the n-th
 * roots of a number taken from the arguments, by default 8i with n = 2.
 */
package xjava.complex;

/** Objects of xComplex describe complex numbers, providing also their
* major mathematical operations.
*/
public class xComplex {
    
    /**
    * Demo.
    */
    public static void main( String argv[] ) {
	/* parameters */
	double re=0, im=8;
	int n = 2;
	/* command line params */
	if( argv.length > 0 ) re = Double.parseDouble( argv[0] );
	if( argv.length > 1 ) im = Double.parseDouble( argv[1] );
	if( argv.length > 2 ) n = Integer.parseInt( argv[2] );
	
	/* define z */
	xComplex z = new xComplex( re, im );
	System.out.println("Original number:");
	System.out.println(z);
	
	/* calculate n-th roots */
	xComplex[] nrts = z.nrt( n );
	/* present roots */
	System.out.println();
	System.out.println(""+n+"'th roots:");
	for (int k = 0; k < n; k++)
	    System.out.println(nrts[k]);
    }

    private double re, im;

    public xComplex() {
	set( 0, 0 );
    }

    public xComplex(double re) {
	set( re, 0 );
    }

    public xComplex(double re, double im) {
	set( re, im );
    }

    public double re() {
	return re;
    }

    public double im() {
	return im;
    }

    public void set(double re, double im) {
	this.re = re;
	this.im = im;
    }

    public void setRe(double re) {
	this.re = re;
    }

    public void setIm(double im) {
	this.im = im;
    }
    
    public String toString() {
	// A NaN imaginary part fails all three comparisons and yields the empty string.
	if( im() == 0 )
	    return ""+re();
	else if( im() > 0 )
	    return ""+re()+" + i "+im();
	else if( im() < 0 )
	    return ""+re()+" - i "+-im();
	else
	    return"";
    }

    public static xComplex fromPolar(double radius, double phi) {
	return new xComplex(radius*Math.cos(phi), radius*Math.sin(phi));
    }

    public double[] toPolar() {
	return new double[]{abs(),phi()};
    }

    /** Absolute value. */
    public double abs() {
	return Math.sqrt( re()*re() + im()*im() );
    }

    /** Phase value in radiants. */
    public double phi() {
	double phi = 0, delta = 0;
	// On the imaginary axis atan cannot be used; 0+0i also gets π/2.
	if( re() == 0 ) {
	    if (im() >= 0 )
		phi = Math.PI / 2;
	    else
		phi = 3 * (Math.PI / 2);
	}
	else {
	    // atan gives (-π/2, π/2); adding π or 2π moves the result into [0, 2π): -1-i gives π/4+π =
	    // 5π/4 and 1-i gives -π/4+2π = 7π/4.
	    phi = Math.atan(im()/re());
	    if (re() < 0) phi += Math.PI;
	    if (re() > 0 && im() < 0) phi += 2*Math.PI;
	}
	return phi - delta;
    }

    /** Sums complex numbers. */
    public xComplex add(xComplex x) {
	return new xComplex( re() + x.re(), im() + x.im());
    }

    /** Subtracts complex numbers. */
    public xComplex sub(xComplex x) {
      return new xComplex( re() - x.re(), im() - x.im());
    }
    
    /** Subtracts complex numbers. */
    public xComplex subFrom(xComplex x) {
	return new xComplex( x.re() - re(), x.im() - im());
    }

    /** Multiplies complex numbers. */
    public xComplex mul(xComplex x) {
	return new xComplex( re()*x.re() - im()*x.im(), re()*x.im() + im()*x.re() );
    }

    /** Divides complex numbers. */
    public xComplex div(xComplex x) {
	xComplex z = new xComplex();
	// Example (1+2i)/(3+i): ratio 1/3, denom 10/3, re = (1+2/3)/(10/3) = 0.5, im = (2-1/3)/(10/3)
	// = 0.5. A zero divisor takes the else branch, where 0/0 gives NaN.
	if( Math.abs(x.re()) > Math.abs(x.im()) ) {
	    double ratio = x.im() / x.re();
	    double denom = x.re() + ratio * x.im();
	    z.re = (re + ratio * im) / denom;
	    z.im = (im - ratio * re) / denom;
	}
	else {
	    double ratio = x.re() / x.im();
	    double denom = x.im() + ratio * x.re();
	    z.re = (ratio * re + im) / denom;
	    z.im = (ratio * im - re) / denom;
	}
	return z;
    }
    
    /** Divides complex numbers. */
    public xComplex divFrom(xComplex x) {
	// Computes x / this by the same scaled scheme, with the roles of divisor and dividend swapped.
	xComplex z = new xComplex();
	if( Math.abs(re()) > Math.abs(im()) ) {
	    double ratio = im() / re();
	    double denom = re() + ratio * im();
	    z.re = (x.re + ratio * x.im) / denom;
	    z.im = (x.im - ratio * x.re) / denom;
	}
	else {
	    double ratio = re() / im();
	    double denom = im() + ratio * re();
	    z.re = (ratio * x.re + x.im) / denom;
	    z.im = (ratio * x.im - x.re) / denom;
	}
	return z;
    }

    /** Square roots: two-element array. */
    public xComplex[] sqrt() {
	return nrt(2);
    }

    /** n-th roots: n-element array. */
    public xComplex[] nrt(int n) {
	// Root k has radius |z|^(1/n) and angle (phi+2πk)/n; for 8i with n = 2 that is radius √8 at
	// π/4 and 5π/4, giving 2+2i and -2-2i. Negative n throws NegativeArraySizeException.
	double r = Math.pow(abs(), 1.0/n);
	xComplex[] nroot = new xComplex[n];
	for( int k = 0; k < n; k++ ) {
	    double phi = phi() + 2*k*Math.PI;
	    nroot[k] = fromPolar(r, phi/n);
	}
	xComplex[] root = new xComplex[n];
	// The roots are reordered as positive, then zero, then negative real parts; a NaN real part
	// matches none of the three tests and leaves a null slot at the end.
	int i = 0;
	// positive real parts
	for( int k = 0; k < n; k++ )
	  if( nroot[k].re() > 0 ) root[i++] = nroot[k];
	// zero real parts
	for( int k = 0; k < n; k++ )
	  if( nroot[k].re() == 0 ) root[i++] = nroot[k];
	// negative real parts
	for( int k = 0; k < n; k++ )
	  if( nroot[k].re() < 0 ) root[i++] = nroot[k];
	return root;
    }

}
