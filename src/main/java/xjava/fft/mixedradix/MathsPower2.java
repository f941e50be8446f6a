package xjava.fft.mixedradix;

//
//
// Power of 2 utility functions.
public class MathsPower2 {
    // Return 2 to the power h
    public static int pow2(int h) {
	// Only valid for h between 0 and 30; larger shifts overflow or wrap.
	return 1 << h;
    }
    
    // Is 'n' a power of 2?
    public static boolean isPow2(int n) {
	// This compares with the nearest power, so it is true only for exact powers; n <= 0 makes log
	// undefined.
	if (n == (int) roundPow2(n)) return true;
	else return false;
    }
    
    // Round 'n' to the nearest power of 2
    public static float roundPow2(float n) {
	// Rounding is done in the log domain, so 3 gives 4 and 5 gives 4.
	return (float) pow2(Math.round((float) (Math.log(n) / Math.log(2.0))));
    }
    
    // Integer log2(n).
    // Return floor(log2(n))
    public static int integerLog2(float n) {
	int log2n;
	// Faster way of calculating this for low values of n.
	if (n < 2) log2n = 0;
	else if (n < 4) log2n = 1;
	else if (n < 8) log2n = 2;
	else if (n < 16) log2n = 3;
	else if (n < 32) log2n = 4;
	else if (n < 64) log2n = 5;
	else if (n < 128) log2n = 6;
	else if (n < 256) log2n = 7;
	else if (n < 512) log2n = 8;
	else if (n < 1024) log2n = 9;
	else if (n < 2048) log2n = 10;
	else if (n < 4096) log2n = 11;
	else if (n < 8192) log2n = 12;
	else {
	    // Exponent of the largest power of 2 not above n.
	    log2n = (int) Math.floor((float) (Math.log(n) / Math.log(2.0)));
	}
	return log2n;
    }
}
