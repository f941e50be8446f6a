package xjava.fft.mixedradix;

//
//
// Fast correlation.
// This class extends 'FFT' to use its FFT functions.
public class Correlation extends FFT {
    // Correlation
    public static void correlate(float x[], float y[], Complex z[], int n) {
	// Padding to 2n keeps the circular correlation from wrapping around.
	int N = 2 * n;
	Complex u[] = new Complex[N], v[] = new Complex[N];
	
	// Make complex
	for (int i = 0, j = n; i < n; i++, j++) {
	    // x goes in the upper half and y in the lower half, so lag zero lands at index n.
	    u[j] = new Complex(x[i], 0.0f);
	    v[i] = new Complex(y[i], 0.0f);
	    u[i] = new Complex();	// zeros
	    v[j] = new Complex();
	}
	// Correlate
	fft(u, N);
	fft(v, N);
	for (int i = 0; i < N; i++) {
	    // Conjugating one spectrum turns the product into a correlation rather than a convolution.
	    u[i].conjugate(); u[i].multiply(v[i]);
	}
	inverseFFT(u, N);
	
	// Complex result
	System.arraycopy(u, 0, z, 0, N);
	
	u = v = null;
	return;
    }
}
