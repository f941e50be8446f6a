package xjava.fft.mixedradix;

import java.io.File;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xMinMax;

//
//
// Main class for the FFT package of xjava.fft.mixedradix.
public class FFT {
    private static final float TWOPI = (float) (2 * Math.PI);
    
    // Main function.
    public static void main(String args[]) {
	// Default arguments
	String inFile	= "./", fftPath = null;
	String prefix	= "x";
	boolean display	= false;
	
	// With no arguments the program runs as if "-u" had been given.
	if (args.length == 0) args = new String[] { "-u" };
	Object o[] = xArgs.getArgs(args, "xjava.fft.mixedradix.FFT",
	    "This program reads an image and performs a FFT on it.",
	    new xArgs()
	    .put("-i  <inputImage>",	's', "Input image.  (Default: '" + inFile + "')")
	    .put("-o  <outPath>",	's', "Path for FFT output image.  (Default: '" + fftPath + "')")
	    .put("-p  <preamble>",	's', "Preamble for the FFT output image name.  (Default: '" +
		prefix + "')")
	    .put("-d",			'b', "Display images.  (Default: '" + display + "')"));
						    
	int i = 0;
	// Each o[i] lines up with the order of the put calls, so a new option must be added in the
	// same position.
	if (o[i++] != null) inFile	= ((String) o[i - 1]).replace('\\', '/');
	if (o[i++] != null) fftPath	= ((String) o[i - 1]).replace('\\', '/');
	if (o[i++] != null) prefix	= (String)  o[i - 1];
	// A present "-d" flips the default rather than setting it to true.
	if (o[i++] != null) display	= !display;
	
	// File name
	File file = new File(inFile);
	if (!file.exists()) {
	    System.out.println("Error: file " + inFile + " not found!");
	    return;
	}
	
	// Read the image specified by 'inFile'
	Object io[] = xImageVolIO.readImaF(inFile);
	int mx = ((int[]) io[1])[0], my = ((int[]) io[1])[1];
	float ima[] = (float[]) io[0];
	int bpp = ((int[]) io[2])[0];	// bits per pixel
	
	System.out.println("mx: " + mx + ", my: " + my);
	
	// Pad to a 1024x1024 FFT size, doubled in a direction until the image fits.
	int mx1024 = 1024, my1024 = 1024;
	while (mx1024 < mx) mx1024 *= 2;
	while (my1024 < my) my1024 *= 2;
	// Smaller images are zero-filled.
	float xpad[] = new float[mx1024 * my1024];
	for (int y = 0; y < my; y++) for (int x = 0; x < mx; x++)
	    xpad[x + y * mx1024] = ima[x + y * mx];
	ima = xpad;
	
	// Display using xDisplay.
	if (display) xDisplay.DispIma(mx1024, my1024, ima, "original image", true, 2);
	
	// FFT
	Complex c[] = new Complex[mx1024 * my1024];
	for (int k = 0; k < mx1024 * my1024; k++) c[k] = new Complex(ima[k]);
	fft2d(c, mx1024, my1024);
	
	// FFT image [0:65535] - LOG scaling
	float maxInt = (bpp == 8) ? 255.0f : 65535.0f;
	float xf[] = fftImage(mx1024, my1024, c, maxInt);
	
	// Save
	if (fftPath != null && xf != null) {
	    String outName = inFile;
	    if (inFile.indexOf('/') >= 0)
		outName = inFile.substring(inFile.lastIndexOf('/') + 1);
	    outName = fftPath + '/' + prefix + outName;
	    if (bpp > 8) {
		// ".dmp" input skips the clamping and is written unclamped.
		if (!inFile.toLowerCase().endsWith(".dmp"))
		for (int k = 0; k < xf.length; k++) {
		    if (xf[k] < 0.0f) xf[k] = 0.0f;
		    else if (xf[k] > 65535.0f) xf[k] = 65535.0f;
		}
		xImageVolIO.writeIma16(outName, xf, mx1024, my1024);
	    } else {
		if (!inFile.toLowerCase().endsWith(".dmp"))
		for (int k = 0; k < xf.length; k++) {
		    if (xf[k] < 0.0f) xf[k] = 0.0f;
		    else if (xf[k] > 255.0f) xf[k] = 255.0f;
		}
		xImageVolIO.writeIma(outName, xf, mx1024, my1024);
	    }
	}
	// Display using xDisplay.
	if (display) xDisplay.DispIma(mx1024, my1024, xf, "fft image", true, 2);
    }
    
    /* FFT
     */
    public static void fft2d(Complex x[], int mx, int my) {
	// The rows are transformed first (stride 1), then the columns with stride mx.
	for (int y = 0; y < my; y++) fft(1, x, mx, y * mx, 1);
	for (int i = 0; i < mx; i++) fft(1, x, my, i, mx);
    }
    
    /* Inverse FFT
     */
    public static void ifft2d(Complex x[], int mx, int my) {
	for (int y = 0; y < my; y++) fft(-1, x, mx, y * mx, 1);
	for (int i = 0; i < mx; i++) fft(-1, x, my, i, mx);
    }
    
    /* FFT
     */
    public static void fft(Complex x[], int n) {
	fft(1, x, n, 0, 1);
    }
    
    /* Inverse FFT
     */
    public static void inverseFFT(Complex x[], int n) {
	fft(-1, x, n, 0, 1);
    }
    
    //
    //
    // Mixed radix-2/radix-4 decimation-in-time fast Fourier transform (FFT).
    // The FFT is done directly on the incoming complex vector with no separate
    // vector allocations; a row or column (start, delta) is copied into one.
    //-----------------------------------------------------------------------------------
    // Size of the FFT must be a power of 2.
    // The variables 'start' and 'delta' are introduced in order to perform
    // transforms on the columns of matrices stored in row-major order.
    //-----------------------------------------------------------------------------------
    // Other support functions:
    // 'bitReverse'
    // 'radix4FFT'
    //
    private static void fft(int dir, Complex x[], int n, int start, int delta) {
	// A row or column of a matrix (start, delta) is transformed as a vector of its own.
	if (start != 0 || delta != 1) {
	    Complex v[] = new Complex[n];
	    for (int i = 0; i < n; i++) v[i] = x[start + i * delta];
	    fft(dir, v, n, 0, 1);
	    for (int i = 0; i < n; i++) x[start + i * delta] = v[i];
	    return;
	}
	// n is rounded to the nearest power of 2, so any n that is not a power of 2 transforms a
	// different length, e.g. 768 becomes 1024.
	int N1 = (int) MathsPower2.roundPow2(n);	// rounds n to a power of 2
	
	bitReverse(x, N1);
	
	if (N1 == 2)		// radix-2 FFT
	    radix2FFT(dir, x, N1, start, delta);
	else if ((float) Math.log(N1) % (float) Math.log(4.0) == 0)
				// radix-4 FFT
	    radix4FFT(dir, x, N1, start, delta);
	else {			// mixed radix-2/radix-4 FFT
	    // For odd powers, e.g. 32, two radix-4 halves of 16 are joined by one radix-2 stage with
	    // twiddles exp(-dir*2*pi*i/N1).
	    int powIndex = N1 / 2;
	    radix4FFT(dir, x, powIndex, start, delta);
	    radix4FFT(dir, x, powIndex, powIndex + start, delta);
	    Complex t[] = new Complex[2], W = new Complex();
	    float dPhi = -dir * TWOPI / N1, phi = 0.0f;
	    for (int i = 0, j = powIndex; i < powIndex; i++, j++) {
		W.setRealImag((float) Math.cos(phi), (float) Math.sin(phi));
		x[j].multiply(W);
		t[0] = x[i];
		t[1] = x[j];
		radix2FFT(dir, t, 2, start, delta);
		x[i] = t[0];
		x[j] = t[1];
		phi += dPhi;	// update phase
	    }
	    W = null;
	    t = null;
	}
	
	// Only the inverse divides by N1, so fft followed by inverseFFT returns the input.
	if (dir == -1)
	    for (int i = 0; i < N1; i++) x[i].divide(N1);
    }
    
    // Shuffle input data by bit-reversing the input index.
    public static void bitReverse(Complex x[], int n) {
	// j tracks the bit-reversed value of i by adding in reverse binary order.
	int powIndex = n / 2, j = 0;
	for (int i = 0; i < n; i++) {
	    // Because of j >= i, each pair is swapped only once; j == i swaps an element with itself.
	    if (j >= i) {
		Complex t = x[j];
		x[j] = x[i];
		x[i] = t;
	    }
	    for (int k = powIndex; k >= 1; k /= 2) {
		if (j >= k) j -= k;
		else { j += k; break; }
	    }
	}
	return;
    }
    
    // Decimation-in-time radix-4 FFT
    private static void radix4FFT(int dir, Complex x[], int n, int offset) {
	radix4FFT(dir, x, n, offset, 1);	// standard dft
    }
    
    private static void radix4FFT(int dir, Complex x[], int n, int start, int delta) {
	int end		= n + start;
	Complex a	= new Complex(),
	        b	= new Complex(),
	        c	= new Complex(),
	        d	= new Complex(),
	        W	= new Complex();
	float phi	= -(float) dir * TWOPI, dPhi, phi1, phi2, phi3;
	
	if (delta > 1)
	    System.out.println(n + ", " + start + ", " + delta);
	
	// Each stage widens the butterfly span fourfold: 1, 4, 16 and so on.
	for (int butterfly = 1, butterflyNext = 4 * butterfly; butterfly < n; butterflyNext *= 4) {
	    dPhi = phi / butterflyNext;
	    phi1 = phi2 = phi3 = 0.0f;
	    for (int j = 0; j < butterfly; j++) {
		int i0 = delta * (j + start);
		int i1 = i0 + delta * butterfly;
		int i2 = i1 + delta * butterfly;
		int i3 = i2 + delta * butterfly;
		// i0 steps by the scaled span until it reaches delta*end, so the column elements sit at
		// multiples of delta.
		while (i0 < delta * end) {
		    // Explicit calculation for exp(-i * 0) = 1 + i * 0.
		    W.setRealImag(1.0f, 0.0f);
		    x[i0].multiply(W);
		    // The middle inputs use twiddle angles 2*phi1 and phi1, matching the bit-reversed
		    // placement of the inputs.
		    W.setRealImag((float) Math.cos(phi2), (float) Math.sin(phi2));
		    x[i1].multiply(W);
		    W.setRealImag((float) Math.cos(phi1), (float) Math.sin(phi1));
		    x[i2].multiply(W);
		    W.setRealImag((float) Math.cos(phi3), (float) Math.sin(phi3));
		    if (i3 < 0 || i3 >= x.length)
			System.out.println("gaga " + butterflyNext + ", " + i3 + ", " + 1048576);
		    x[i3].multiply(W);
		    
		    Complex.add(x[i0], x[i1], a);
		    Complex.subtract(x[i0], x[i1], b);
		    Complex.add(x[i2], x[i3], c);
		    Complex.subtract(x[i2], x[i3], d);
		    
		    Complex.add(a, c, x[i0]);
		    // Scaling d by dir flips the sign of the ±i rotation for the inverse.
		    d.multiply(dir);
		    x[i1].setRealImag(b.getReal() + d.getImag(), b.getImag() - d.getReal());
		    Complex.subtract(a, c, x[i2]);
		    x[i3].setRealImag(b.getReal() - d.getImag(), b.getImag() + d.getReal());
		    
		    i0 += delta * butterflyNext;
		    i1 += delta * butterflyNext;
		    i2 += delta * butterflyNext;
		    i3 += delta * butterflyNext;
		}
		phi1 += dPhi;	// update phase
		phi2 = phi1 + phi1;
		phi3 = phi2 + phi1;
	    } // end for - butterflies within each stage
	    butterfly = butterflyNext;
	} // end for - stages
	
	a = b = c = d = W = null;
	
	return;
    }
    
    // Decimation-in-time radix-2 FFT
    private static void radix2FFT(int dir, Complex x[], int n, int offset) {
	radix2FFT(dir, x, n, offset, 1);	// standard dft
    }
    
    private static void radix2FFT(int dir, Complex x[], int n, int start, int delta) {
	int end		= n + start;
	Complex W	= new Complex();
	// The angle step per stage is -dir*pi/butterfly, e.g. -pi/2 when butterfly is 2.
	float phi	= -(float) (dir * Math.PI), dPhi, phi2;
	Complex a	= new Complex();
	
	// The span doubles each stage, 1, 2, 4 and so on, until it reaches n.
	for (int butterfly = 1, butterflyNext = butterfly + butterfly; butterfly < n; butterflyNext += butterflyNext) {
	    dPhi = phi / butterfly;
	    phi2 = 0.0f;
	    for (int j = 0; j < butterfly; j++) {
		W.setRealImag((float) Math.cos(phi2), (float) Math.sin(phi2));
		int i0 = delta * (j + start);
		int i1 = i0 + delta * butterfly;
		while (i0 < delta * end) {
		    Complex.multiply(x[i1], W, a);
		    Complex.subtract(x[i0], a, x[i1]);
		    x[i0].add(a);
		    i0 += delta * butterflyNext;
		    i1 += delta * butterflyNext;
		}
		phi2 += dPhi;
	    }
	    butterfly = butterflyNext;
	}
	
	W = a = null;
	
	return;
    }
    
    /* Fft image [0:maxInt]
     * maxInt = possible maximum int in the output
     */
    public static float[] fftImage(int mx, int my, Complex f[], float maxInt) {
	float xi[] = new float[mx * my];
	
	// Magnitude
	float m[] = new float[f.length];
	for (int i = 0; i < mx * my; i++)
	    m[i] = (float) Math.pow(f[i].getReal() * f[i].getReal() + f[i].getImag() * f[i].getImag(), 0.5);
	float minmax[] = xMinMax.minmax(m);
	
	// Int, scaling to log
	for (int y = 0; y < my; y++) for (int x = 0; x < mx; x++) {
	    float v = m[x + y * mx];
	    // NaN and negative magnitudes are set to 0; the !(v > 0) test also catches NaN.
	    if (!(v > 0.0f)) v = 0.0f;
	    // Log scaling maps the largest magnitude to maxInt; if every magnitude is 0 the division
	    // is 0/0 and gives NaN.
	    xi[x + y * mx] = (float) (maxInt * Math.log(v + 1.0f) / Math.log(minmax[1] + 1.0f));
	}
	
	return xi;
    }
}
