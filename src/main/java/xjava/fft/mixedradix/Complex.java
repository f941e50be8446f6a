package xjava.fft.mixedradix;

//
//
// Complex number in single precision for the mixed radix FFT.
// The instance operations change this number in place; the static ones
// write their result into the third argument.
public class Complex {
    /**
     * Single precision, so sums and products round to float at each step.
     */
    private float re, im;

    public Complex() {
    }

    public Complex(float re) {
	this.re = re;
    }

    public Complex(float re, float im) {
	this.re = re;
	this.im = im;
    }

    public float getReal() {
	return re;
    }

    public float getImag() {
	return im;
    }

    public void setRealImag(float re, float im) {
	this.re = re;
	this.im = im;
    }

    // this += c
    public void add(Complex c) {
	re += c.re;
	im += c.im;
    }

    // this *= c
    public void multiply(Complex c) {
	// The new real part is kept in r, because the imaginary part still needs the old re.
	float r = re * c.re - im * c.im;
	im = re * c.im + im * c.re;
	re = r;
    }

    // this *= f
    public void multiply(float f) {
	re *= f;
	im *= f;
    }

    // this /= f
    public void divide(float f) {
	re /= f;
	im /= f;
    }

    // complex conjugate
    public void conjugate() {
	im = -im;
    }

    // z = a + b
    public static void add(Complex a, Complex b, Complex z) {
	// z may be a or b itself: both parts are computed from the old values before setRealImag
	// stores them.
	z.setRealImag(a.re + b.re, a.im + b.im);
    }

    // z = a - b
    public static void subtract(Complex a, Complex b, Complex z) {
	// As in add, z may be one of the operands.
	z.setRealImag(a.re - b.re, a.im - b.im);
    }

    // z = a * b
    public static void multiply(Complex a, Complex b, Complex z) {
	// As in add, z may be one of the operands, since both products are formed before the store.
	z.setRealImag(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
    }
}
