package xjava.fft.mixedradix;

//
//
// Fast convolution.
// This class extends 'FFT' to use its FFT functions.
public class Convolution extends FFT {
    // Convolution
    public static void convolve(float x[], float y[], Complex z[], int n) {
	// The inputs are zero-padded to length 2n so the circular product gives a linear convolution
	// of length 2n.
	int N = 2 * n;
	Complex u[] = new Complex[N], v[] = new Complex[N];
	
	// Make complex
	for (int i = 0, j = n; i < n; i++, j++) {
	    u[i] = new Complex(x[i], 0.0f);
	    v[i] = new Complex(y[i], 0.0f);
	    u[j] = new Complex();	// zeros
	    v[j] = new Complex();
	}
	// Convolve
	fft(u, N);
	fft(v, N);
	// Multiplying the spectra pointwise is the same as convolving in time; z must hold at least 2n
	// entries.
	for (int i = 0; i < N; i++) u[i].multiply(v[i]);
	inverseFFT(u, N);
	
	// Complex result
	System.arraycopy(u, 0, z, 0, N);
	
	u = v = null;
	return;
    }
}
