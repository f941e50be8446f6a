package xjava.fft;

import java.io.File;
import java.util.Date;
import java.util.Random;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xMinMax;

public class xFFT {
    public static boolean DEBUG = false;

    public static void main(String[] argv) {
	// in DEBUG mode, time a forward and inverse 1-dim FFT and check the round trip
	if (DEBUG) {
	    // 131072 is 2^17, so the length passes the power-of-two check. The seed is the current
	    // time, so each run uses different data.
	    double[][] test = new double[2][131072];
	    Random r = new Random((new Date()).getTime());
	    for (int i=0; i<131072; i++) {
		test[0][i] = 32767*(2*r.nextDouble()-1);
		test[1][i] = 32767*(2*r.nextDouble()-1);
	    }
	    long time0 = System.currentTimeMillis();
	    // Because the transform is unitary, round-trip differences are only floating-point noise.
	    // Inputs of about ±32767 should stay well under this tolerance.
	    double error = 1e-6;
	    double[][] out = ifft_1d(fft_1d(test));
	    System.out.println("time in milliseconds: " + (System.currentTimeMillis()-time0));
	    for (int i=0; i<131072; i++) {
                if (Math.abs(test[0][i]-out[0][i]) > error)
		    System.out.println("error real ["+i+"]: "+test[0][i]+", "+out[0][i]);
                if (Math.abs(test[1][i]-out[1][i]) > error)
		    System.out.println("error imag ["+i+"]: "+test[1][i]+", "+out[1][i]);
	    }
	} else {
	    String inputImage = "./";
	    String outputPath = null;
	    String preamble = "x";
	    boolean display = false;
	    // With no arguments, "-u" is passed to xArgs.
	    if (argv.length == 0) argv = new String[]{"-u"};
	    Object[] flag = xArgs.getArgs(argv, 
					  "xjava.fft.xFFT",
					  "This program reads an image and performs a FFT on it.",
					  (new xArgs()).
					  put("-i  <inputImage>",'s',"Input image.  (Default: '"+inputImage+"')").
					  put("-o  <outPath>",'s',"Path for FFT output image.  (Default: '"+outputPath+"')").
					  put("-p  <preamble>",'s',"Preamble for the FFT output image name.  (Default: '"+preamble+"')").
					  put("-d",'b',"Display images.  (Default: '"+display+"')"));
	    int iflag = 0;
	    // Flags come back in the order they were put: -i, -o, -p, -d. iflag++ steps through them
	    // and iflag-1 reads the current one. -d toggles display instead of setting it.
	    if (flag[iflag++] != null) inputImage = ((String)flag[iflag-1]).replace('\\','/');
	    if (flag[iflag++] != null) outputPath = ((String)flag[iflag-1]).replace('\\','/');
	    if (flag[iflag++] != null) preamble = (String)flag[iflag-1];
	    if (flag[iflag++] != null) display = !display;
	    if (!(new File(inputImage)).exists())  {
		System.out.println("Error: file "+inputImage+" not found!");
		return;
	    }

	    // image
	    Object[] osa = xImageVolIO.readImaD(inputImage);
	    // osa[1] holds the dimensions {mx, my} and osa[0] the pixels as doubles. osa[2][0] is
	    // compared with 8 below to choose the 8-bit or 16-bit output range.
	    int mx = ((int[])osa[1])[0]; 
	    int my = ((int[])osa[1])[1];
	    double[] original = (double[])osa[0];
	    int max8 = ((int[])osa[2])[0];
	    if (display) xDisplay.DispIma(mx, my, original, "original image", true, 2);
	    System.out.println("original mx, my: "+mx+", "+my);

	    // make it a power of 2
	    double[][] resized = sizePower2(mx, my, original);
	    original = resized[0];
	    mx = (int)resized[1][0];
	    my = (int)resized[1][1];
	    System.out.println("power 2  mx, my: "+mx+", "+my);
	    if (display) xDisplay.DispIma(mx, my, original, "original, power 2 sized", true, 2);
	
	    // fft
	    double[][] fft = fft_2d(new double[][]{original, new double[mx*my]}, mx, my);

	    // For a 2-dim FFT, the spectrum corresponding with the four corners of the image now have the
	    // lowest frequencies, and the center of the image has the highest frequencies.  Rearrange
	    // it so that the center of the image holds the lowest frequencies.
	    fft = fftRearrange(mx, my, fft);
	
	    double maxValue = 65535d;
	    if (max8 == 8) maxValue = 255;
	    double[] image = fftImage(mx, my, fft, maxValue); //  fft -> image

	    // For visualization we take the complex modulus and log it to accentuate the lower values or the spectrum.
	    // We then rescale this to fill in the dynamic range of whatever image format we are going to use.

	    // output
	    if (outputPath != null && image != null) {
		String imageName = inputImage;
		// Only the file name after the last '/' is kept. Backslashes were already turned into '/'
		// when the flags were read.
		if (inputImage.indexOf('/') >= 0) imageName = inputImage.substring(inputImage.lastIndexOf('/')+1);
		String name = outputPath+"/"+preamble+imageName;
		// The output is clamped to the writer's range: 0..65535 for the 16-bit writer, 0..255 for
		// the 8-bit one. Input names ending in .dmp skip the clamp.
		if (max8 > 8) {
		    if (!inputImage.toLowerCase().endsWith(".dmp")) {
			for (int i=0; i<image.length; i++) {
			    if (image[i] < 0) image[i] = 0;
			    else if (image[i] > 65535) image[i] = 65535;
			}
		    }
		    xImageVolIO.writeIma16(name, image, mx, my);
		}
		else {
		    if (!inputImage.toLowerCase().endsWith(".dmp")) {
			for (int i=0; i<image.length; i++) {
			    if (image[i] < 0) image[i] = 0;
			    else if (image[i] > 255) image[i] = 255;
			}
		    }
		    xImageVolIO.writeIma(name, image, mx, my);
		}
	    }
	    if (display) 
		xDisplay.DispIma(mx, my, image, "fft image", true, 2);


	}
    }

    /////////////////////////////////////     N-Dim  Input      /////////////////////////////////////

    public static double[][] fft_3d(double[][] x, int mx, int my, int mz) {
	// assumes x[1][] is the imaginary part - transforms a copy and returns it
	double[][] out = new double[x.length][x[0].length];
	for (int i=0; i<x.length; i++) 
	    for (int j=0; j<x[i].length; j++)
		out[i][j] = x[i][j];
	// Transforms along x for every (y,z) row, then along y (stride mx), then along z (stride
	// mx*my). Each pass uses the previous pass's output, and together they make the separable 3-D
	// transform. mx, my and mz must each be a power of two, and x[0] must hold mx*my*mz values.
	for (int i=0; i<mz; i++) 
	    for (int j=0; j<my; j++)
		fft_1d_in(out, mx, j*mx+i*mx*my, 1);
	for (int i=0; i<mz; i++) 
	    for (int j=0; j<mx; j++)
		fft_1d_in(out, my, j+i*mx*my, mx);
	for (int i=0; i<my; i++) 
	    for (int j=0; j<mx; j++)
		fft_1d_in(out, mz, j+i*mx, mx*my);
	return out;
    }

    public static double[][] ifft_3d(double[][] x, int mx, int my, int mz) {
	// assumes x[1][] is the imaginary part - transforms a copy and returns it
	double[][] out = new double[x.length][x[0].length];
	for (int i=0; i<x.length; i++) 
	    for (int j=0; j<x[i].length; j++)
		out[i][j] = x[i][j];
	for (int i=0; i<mz; i++) 
	    for (int j=0; j<my; j++)
		ifft_1d_in(out, mx, j*mx+i*mx*my, 1);
	for (int i=0; i<mz; i++) 
	    for (int j=0; j<mx; j++)
		ifft_1d_in(out, my, j+i*mx*my, mx);
	for (int i=0; i<my; i++) 
	    for (int j=0; j<mx; j++)
		ifft_1d_in(out, mz, j+i*mx, mx*my);
	return out;
    }

    public static double[][] fft_3d_in(double[][] x, int mx, int my, int mz) {
	// assumes x[1][] is the imaginary part - fft in place, returns the input array
	for (int i=0; i<mz; i++) 
	    for (int j=0; j<my; j++)
		fft_1d_in(x, mx, j*mx+i*mx*my, 1);
	for (int i=0; i<mz; i++) 
	    for (int j=0; j<mx; j++)
		fft_1d_in(x, my, j+i*mx*my, mx);
	for (int i=0; i<my; i++) 
	    for (int j=0; j<mx; j++)
		fft_1d_in(x, mz, j+i*mx, mx*my);
	return x;
    }

    public static double[][] ifft_3d_in(double[][] x, int mx, int my, int mz) {
	// assumes x[1][] is the imaginary part - fft in place, returns the input array
	for (int i=0; i<mz; i++) 
	    for (int j=0; j<my; j++)
		ifft_1d_in(x, mx, j*mx+i*mx*my, 1);
	for (int i=0; i<mz; i++) 
	    for (int j=0; j<mx; j++)
		ifft_1d_in(x, my, j+i*mx*my, mx);
	for (int i=0; i<my; i++) 
	    for (int j=0; j<mx; j++)
		ifft_1d_in(x, mz, j+i*mx, mx*my);
	return x;
    }

    public static double[][] fft_2d(double[][] x, int mx, int my) {
	// assumes x[1][] is the imaginary part - transforms a copy and returns it
	double[][] out = new double[x.length][x[0].length];
	for (int i=0; i<x.length; i++) 
	    for (int j=0; j<x[i].length; j++)
		out[i][j] = x[i][j];
	// A row pass followed by a column pass gives the separable 2-D transform. x[0] must hold mx*my
	// values, stored row-major.
	for (int i=0; i<my; i++) 
	    fft_1d_in(out, mx, i*mx, 1);
	for (int i=0; i<mx; i++) 
	    fft_1d_in(out, my, i, mx);
	return out;
    }

    public static double[][] ifft_2d(double[][] x, int mx, int my) {
	// assumes x[1][] is the imaginary part - transforms a copy and returns it
	double[][] out = new double[x.length][x[0].length];
	for (int i=0; i<x.length; i++) 
	    for (int j=0; j<x[i].length; j++)
		out[i][j] = x[i][j];
	for (int i=0; i<my; i++) 
	    ifft_1d_in(out, mx, i*mx, 1);
	for (int i=0; i<mx; i++) 
	    ifft_1d_in(out, my, i, mx);
	return out;
    }

    public static void fft_2d_in(double[][] x, int mx, int my) {
	// assumes x[1][] is the imaginary part - fft in place
	for (int i=0; i<my; i++) 
	    fft_1d_in(x, mx, i*mx, 1);
	for (int i=0; i<mx; i++) 
	    fft_1d_in(x, my, i, mx);
    }

    public static void ifft_2d_in(double[][] x, int mx, int my) {
	// assumes x[1][] is the imaginary part - fft in place
	for (int i=0; i<my; i++) 
	    ifft_1d_in(x, mx, i*mx, 1);
	for (int i=0; i<mx; i++) 
	    ifft_1d_in(x, my, i, mx);
    }

    public static double[][] fft_1d(double[][] x)  {
	// assumes x[1][] is the imaginary part - transforms a copy and returns it
	double[][] out = new double[x.length][x[0].length];
	for (int i=0; i<x.length; i++) 
	  for (int j=0; j<x[i].length; j++)
	    out[i][j] = x[i][j];
	fft_1d_in(out);
	return out;
    }

    public static double[][] ifft_1d(double[][] x)  {
	// assumes x[1][] is the imaginary part - transforms a copy and returns it
	double[][] out = new double[x.length][x[0].length];
	for (int i=0; i<x.length; i++) 
	  for (int j=0; j<x[i].length; j++)
	    out[i][j] = x[i][j];
	ifft_1d_in(out);
	return out;
    }

    public static void fft_1d_in(double[][] x)  {
	// assumes x[1][] is the imaginary part - do it in place

	// check that array size is a power of 2
	int n = x[0].length;
	while (n % 2 == 0) n /= 2;
	if (n != 1) throw new IllegalArgumentException("array size (" + 
						       x[0].length + 
						       ") must be a power of two");
	// put into bit-reversed order
	n = x[0].length;
	int liog = (int)Math.rint(Math.log(n)/Math.log(2.));
	int half = n/2;
	int k = 0;
  
	// Bit-reversal permutation: k runs through i with its log2(n) bits reversed. Swapping only
	// when i < k moves each pair once. For n=8, index 1 (001) swaps with 4 (100) and 3 (011) with
	// 6 (110).
	for (int i=0; i<n-1; i++) {
	    if (i < k) {
                double tmpr = x[0][i];
                double tmpi = x[1][i];
                x[0][i] = x[0][k];
                x[1][i] = x[1][k]; 
                x[0][k] = tmpr;
                x[1][k] = tmpi;
            }
	    // Adds 1 to k in reversed-bit order: high bits that are set are cleared from the top until
	    // a clear one is found and set.
	    int kk = half;
	    while (kk <= k) {
		k     -= kk;
		kk    /= 2;
	    }
	    k += kk;
        }
    
	// apply fft  recursion
	for (int ip=1; ip<=liog; ip++) {
	    // m is the butterfly span 2^ip (2, 4, ..., n). Math.rint rounds away the small floating
	    // error from exp/log, so m stays an exact power of two.
	    int m=(int)Math.rint(Math.exp(ip*Math.log(2.)));
	    int mh=m/2;
	    double w0 = 1;
	    double w1 = 0;
	    // (zns, zni) is the unit step e^{-i*pi/mh}. Multiplying w by it after each j walks the
	    // twiddle factor through e^{-i*2*pi*j/m}; for m=4, mh=2 and the step is -i.
	    double zns = Math.cos(Math.PI/mh);
	    double zni = -Math.sin(Math.PI/mh);
	    for (int j=0; j<mh; j++) {
		for (int i=j; i<n; i+=m) {
		    int i3=i+mh;
		    double tmp0 = x[0][i3]*w0 - w1*x[1][i3];
		    double tmp1 = x[1][i3]*w0 + w1*x[0][i3];
		    x[0][i3] = x[0][i] - tmp0;
		    x[1][i3] = x[1][i] - tmp1;
		    x[0][i] += tmp0;
		    x[1][i] += tmp1;
		}
		double wt = w0;
		w0=w0*zns-w1*zni;
		w1=wt*zni+w1*zns;
	    }
        }
	// Both directions divide by sqrt(n) instead of n on the inverse alone. This keeps the
	// transform unitary, so ifft(fft(x)) gives x back, as the DEBUG check in main expects.
	double ns = Math.sqrt((double)n);
	for (int i=0; i<n; i++) {
	    x[0][i] /= ns;
	    x[1][i] /= ns;
	}
    }

    public static void ifft_1d_in(double[][] x)  {
	// assumes x[1][] is the imaginary part - do it in place

	// check that array size is a power of 2
	int n = x[0].length;
	while (n % 2 == 0) n /= 2;
	if (n != 1) throw new IllegalArgumentException("array size (" + 
						       x[0].length + 
						       ") must be a power of two");
	// put into bit-reversed order
	n = x[0].length;
	int liog = (int)Math.rint(Math.log(n)/Math.log(2.));
	int half = n/2;
	int k = 0;
  
	for (int i=0; i<n-1; i++) {
	    if (i < k) {
                double tmpr = x[0][i];
                double tmpi = x[1][i];
                x[0][i] = x[0][k];
                x[1][i] = x[1][k]; 
                x[0][k] = tmpr;
                x[1][k] = tmpi;
            }
	    int kk = half;
	    while (kk <= k) {
		k     -= kk;
		kk    /= 2;
	    }
	    k += kk;
        }

	// apply fft  recursion
	for (int ip=1; ip<=liog; ip++) {
	    int m=(int)Math.rint(Math.exp(ip*Math.log(2.)));
	    int mh=m/2;
	    double w0 = 1;
	    double w1 = 0;
	    double zns = Math.cos(Math.PI/mh);
	    // The inverse differs from fft_1d_in only in the sign of the twiddle step: e^{+i*pi/mh}
	    // instead of e^{-i*pi/mh}.
	    double zni = Math.sin(Math.PI/mh);
	    for (int j=0; j<mh; j++) {
		for (int i=j; i<n; i+=m) {
		    int i3=i+mh;
		    double tmp0 = x[0][i3]*w0 - w1*x[1][i3];
		    double tmp1 = x[1][i3]*w0 + w1*x[0][i3];
		    x[0][i3] = x[0][i] - tmp0;
		    x[1][i3] = x[1][i] - tmp1;
		    x[0][i] += tmp0;
		    x[1][i] += tmp1;
		}
		double wt = w0;
		w0=w0*zns-w1*zni;
		w1=wt*zni+w1*zns;
	    }
        }
	double ns = Math.sqrt((double)n);
	for (int i=0; i<n; i++) {
	    x[0][i] /= ns;
	    x[1][i] /= ns;
	}
    }

    /**
     * Strided transform of n complex values at x[*][offset + dn*i], i = 0..n-1, in place. Rows use
     * dn=1; columns of an mx-wide image use dn=mx. The caller must keep offset + dn*(n-1) inside
     * the arrays.
     */
    public static void fft_1d_in(double[][] x, int n, int offset, int dn)  {
	// assumes x[1][] is the imaginary part - do it in place

	// check that array size is a power of 2
	int n0 = n;
	while (n0 % 2 == 0) n0 /= 2;
	if (n0 != 1) throw new IllegalArgumentException("array size (" + 
						       n + 
						       ") must be a power of two");
	// put into bit-reversed order
	int liog = (int)Math.rint(Math.log(n)/Math.log(2.));
	int half = n/2;
	int k = 0;
	for (int i=0; i<n-1; i++) {
	    if (i < k) {
                double tmpr = x[0][offset+dn*i];
                double tmpi = x[1][offset+dn*i];
                x[0][offset+dn*i] = x[0][offset+dn*k];
                x[1][offset+dn*i] = x[1][offset+dn*k]; 
                x[0][offset+dn*k] = tmpr;
                x[1][offset+dn*k] = tmpi;
            }
	    int kk = half;
	    while (kk <= k) {
		k     -= kk;
		kk    /= 2;
	    }
	    k += kk;
        }
	
	// apply fft  recursion
	for (int ip=1; ip<=liog; ip++) {
	    int m=(int)Math.rint(Math.exp(ip*Math.log(2.)));
	    int mh=m/2;
	    double w0 = 1;
	    double w1 = 0;
	    double zns = Math.cos(Math.PI/mh);
	    double zni = -Math.sin(Math.PI/mh);
	    for (int j=0; j<mh; j++) {
		for (int i=j; i<n; i+=m) {
		    int i3=i+mh;
		    double tmp0 = x[0][offset+dn*i3]*w0 - w1*x[1][offset+dn*i3];
		    double tmp1 = x[1][offset+dn*i3]*w0 + w1*x[0][offset+dn*i3];
		    x[0][offset+dn*i3] = x[0][offset+dn*i] - tmp0;
		    x[1][offset+dn*i3] = x[1][offset+dn*i] - tmp1;
		    x[0][offset+dn*i] += tmp0;
		    x[1][offset+dn*i] += tmp1;
		}
		double wt = w0;
		w0=w0*zns-w1*zni;
		w1=wt*zni+w1*zns;
	    }
        }
	double ns = Math.sqrt((double)n);
	for (int i=0; i<n; i++) {
	    x[0][offset+dn*i] /= ns;
	    x[1][offset+dn*i] /= ns;
	}
    }

    public static void ifft_1d_in(double[][] x, int n, int offset, int dn)  {
	// assumes x[1][] is the imaginary part - do it in place

	// check that array size is a power of 2
	int n0 = n;
	while (n0 % 2 == 0) n0 /= 2;
	if (n0 != 1) throw new IllegalArgumentException("array size (" + 
						       n + 
						       ") must be a power of two");
	// put into bit-reversed order
	int liog = (int)Math.rint(Math.log(n)/Math.log(2.));
	int half = n/2;
	int k = 0;
	for (int i=0; i<n-1; i++) {
	    if (i < k) {
                double tmpr = x[0][offset+dn*i];
                double tmpi = x[1][offset+dn*i];
                x[0][offset+dn*i] = x[0][offset+dn*k];
                x[1][offset+dn*i] = x[1][offset+dn*k]; 
                x[0][offset+dn*k] = tmpr;
                x[1][offset+dn*k] = tmpi;
            }
	    int kk = half;
	    while (kk <= k) {
		k     -= kk;
		kk    /= 2;
	    }
	    k += kk;
        }

	// apply fft  recursion
	for (int ip=1; ip<=liog; ip++) {
	    int m=(int)Math.rint(Math.exp(ip*Math.log(2.)));
	    int mh=m/2;
	    double w0 = 1;
	    double w1 = 0;
	    double zns = Math.cos(Math.PI/mh);
	    double zni = Math.sin(Math.PI/mh);
	    for (int j=0; j<mh; j++) {
		for (int i=j; i<n; i+=m) {
		    int i3=i+mh;
		    double tmp0 = x[0][offset+dn*i3]*w0 - w1*x[1][offset+dn*i3];
		    double tmp1 = x[1][offset+dn*i3]*w0 + w1*x[0][offset+dn*i3];
		    x[0][offset+dn*i3] = x[0][offset+dn*i] - tmp0;
		    x[1][offset+dn*i3] = x[1][offset+dn*i] - tmp1;
		    x[0][offset+dn*i] += tmp0;
		    x[1][offset+dn*i] += tmp1;
		}
		double wt = w0;
		w0=w0*zns-w1*zni;
		w1=wt*zni+w1*zns;
	    }
        }
	double ns = Math.sqrt((double)n);
	for (int i=0; i<n; i++) {
	    x[0][offset+dn*i] /= ns;
	    x[1][offset+dn*i] /= ns;
	}
    }

    public static double[][] fft1d(int n, int offset, int inc, boolean forward, 
				   boolean scramble, double[][] x) {
	// strided 1-dim FFT of n elements starting at offset with step inc; result in a new array

	double[] u = new double[2];
	double[] u1 = new double[2];
	double[] tmp = new double[2];
	double[][] out = new double[2][x[0].length];

	// Put into bit-reversed order
	int liog = (int)Math.rint(Math.log(n)/Math.log(2.));
	int half = n/2;
	int len1 = n-1;
	int k    = 0;
	if (scramble) {
	    for (int i=0; i<inc*n; i+=inc) {
		out[0][offset+i] = x[0][offset+i];
		out[1][offset+i] = x[1][offset+i];
	    }
	    // Here i and k are scaled by inc, so kk starts at half*inc. The swap reads x at offset+i
	    // and offset+k only, with no dn factor.
	    for (int i=0; i<inc*(len1); i+=inc) {
		if (i < k) {
		    tmp[0] = x[0][offset+k];
		    tmp[1] = x[1][offset+k];
		    out[0][offset+k] = x[0][offset+i];
		    out[1][offset+k] = x[1][offset+i];
		    out[0][offset+i] = tmp[0];
		    out[1][offset+i] = tmp[1];
		}
		int kk = half*inc;
		while (kk <= k) {
		    k     -= kk;
		    kk    /= 2;
		}
		k += kk;
	    }
	} else {
	    // copy the input into the output
	    for (int i=0; i<inc*n; i+=inc) {
		out[0][offset+i] = x[0][offset+i];
		out[1][offset+i] = x[1][offset+i];
	    }

	    // put into bit-reversed order
	    for (int i=0; i<inc*(len1); i+=inc) {
		if (i < k) {
		    out[0][offset+k] = x[0][offset+i];
		    out[1][offset+k] = x[1][offset+i];
		    out[0][offset+i] = x[0][offset+k];
		    out[1][offset+i] = x[1][offset+k];
		}
		int kk = half*inc;
		while (kk <= k) {
		    k     -= kk;
		    kk    /= 2;
		}
		k += kk;
	    }
	}

	// apply fft  recursion
	for (int ip=1; ip<=liog; ip++) {
	    int m=(int)Math.rint(Math.exp(ip*Math.log(2.)));
	    int mh=m/2;
	    u[0] = 1;
	    u[1] = 0;
	    double zns =  Math.cos(Math.PI/mh);
	    double zni = -Math.sin(Math.PI/mh);
	    for (int j=0; j<inc*(mh); j+=inc) {
		for (int i=j; i<inc*n; i+=inc*m) {
		    int i3=i+inc*mh;
		    tmp[0] = out[0][offset+i3]*u[0] - out[1][offset+i3]*u[1];
		    tmp[1] = out[0][offset+i3]*u[1] + out[1][offset+i3]*u[0];
		    out[0][offset+i3] = out[0][offset+i] - tmp[0];
		    out[1][offset+i3] = out[1][offset+i] - tmp[1];
		    out[0][offset+i] += tmp[0];
		    out[1][offset+i] += tmp[1];
		}
		tmp[0] = u[0]*zns - u[1]*zni;
		tmp[1] = u[0]*zni + u[1]*zns;
		u[0] = tmp[0];
		u[1] = tmp[1];
	    }
        }
	double ns = Math.sqrt((double)n);

	for (int i=0; i<inc*n; i+=inc) {
	    out[0][offset+i] = out[0][offset+i]/ns;
	    out[1][offset+i] = out[1][offset+i]/ns;
	}
	// For the inverse, the forward result is reversed at indices 1..n-1, with index 0 kept: X[n-i]
	// <-> X[i]. With the 1/sqrt(n) scaling this matches the inverse transform.
	if (!forward) {
	    // swap rest of the lower half by upper half
	    for (int i=inc; i<inc*n/2; i+=inc) {
		tmp[0] = out[0][offset+i];
		tmp[1] = out[1][offset+i];
		out[0][offset+i] = out[0][offset+inc*n-i];
		out[1][offset+i] = out[1][offset+inc*n-i];
		out[0][offset+inc*n-i] = tmp[0];
		out[1][offset+inc*n-i] = tmp[1];
	    }
	}
	return out;
    }

    ///////////////////////////////////    N-Dim  Output     ////////////////////////////////////

    public static double[] sizePower2(int mx, double[] input) {
        // pad to a power of 2 by mirroring the input into the extra space
        int i = 2;
        while (i < mx) i*=2;
        double[] out = new double[i];
        for (int ix=0; ix<mx; ix++) {
            out[ix] = input[ix];
            if (ix+mx < i) out[ix+mx] = input[mx-1-ix];
        }
        return out;
    }

    public static double[][] sizePower2(int mx, int my, double[] input) {
        // pad to a power of 2 in each direction by mirroring the input into the extra space
        int xx = 2;
        while (xx < mx) xx*=2;
        int yy = 2;
        while (yy < my) yy*=2;
        // Each axis is rounded up to a power of two, minimum 2. The new width xx is the row stride
        // of out, and mx is the row stride of input. The padded border is a mirror image, so the
        // transform sees no hard edge at the image boundary.
        double[] out = new double[xx*yy];
        for (int iy=0; iy<my; iy++) {
            for (int ix=0; ix<mx; ix++) {
                // add top left
                out[ix+iy*xx] = input[ix+iy*mx];
                // add top right
                if (ix+mx < xx) {
                    out[ix+mx+iy*xx] = input[mx-1-ix+iy*mx];
                    // add bottom right
                    if (iy+my < yy) out[ix+mx+(iy+my)*xx] = input[mx-1-ix+(my-1-iy)*mx];
                }
                // add bottom left
                if (iy+my < yy) out[ix+(iy+my)*xx] = input[ix+(my-1-iy)*mx];
            }
        }
        // Returns {pixels, {xx, yy}}. The sizes are stored as doubles, and callers cast them back
        // to int.
        return new double[][]{out,{xx,yy}};
    }

    public static double[][] sizePower2(int mx, int my, int mz, double[] input) {
        int xx = 2;
        while (xx < mx) xx*=2;
        int yy = 2;
        while (yy < my) yy*=2;
        int zz = 2;
        while (zz < mz) zz*=2;

        // lmz is the input slice size and lmza is the padded slice size. They are the z strides
        // for input and out.
        int lmz = mx*my;
        int lmza = xx*yy;


        double[] out = new double[xx*yy*zz];
        for (int iz=0; iz<mz; iz++) {
            for (int iy=0; iy<my; iy++) {
                for (int ix=0; ix<mx; ix++) {
                    // add top left, front
                    out[ix+iy*xx+iz*lmza] = input[ix+iy*mx+iz*lmz];
                    // add top right, front
                    if (ix+mx < xx) {
                        out[ix+mx+iy*xx+iz*lmza] = input[mx-1-ix+iy*mx+iz*lmz];
                        // add bottom right, front
                        if (iy+my < yy) {
                            out[ix+mx+(iy+my)*xx+iz*lmza] = input[mx-1-ix+(my-1-iy)*mx+iz*lmz];
                            // add bottom right, back
                            if (iz+mz < zz) out[ix+mx+(iy+my)*xx+(iz+mz)*lmza] = input[mx-1-ix+(my-1-iy)*mx+(mz-1-iz)*lmz];
                        }
                        // add top right, back
                        if (iz+mz < zz) out[ix+mx+iy*xx+(iz+mz)*lmza] = input[mx-1-ix+iy*mx+(mz-1-iz)*lmz];
                    }
                    // add bottom left, front
                    if (iy+my < yy) {
                        out[ix+(iy+my)*xx+iz*lmza] = input[ix+(my-1-iy)*mx+iz*lmz];
                        // add bottom left, back
                        if (iz+mz < zz) out[ix+(iy+my)*xx+(iz+mz)*lmza] = input[ix+(my-1-iy)*mx+(mz-1-iz)*lmz];
                    }
                    // add top left, back
                    if (iz+mz < zz) out[ix+iy*xx+(iz+mz)*lmza] = input[ix+iy*mx+(mz-1-iz)*lmz];
                }
            }
        }
        return new double[][]{out,{xx,yy,zz}};
    }

    public static double[][] fftRearrange(int mx, int my, double[][] fft) {
	// For a 2-dim FFT, the spectrum corresponding with the four corners of the image now have the
	// lowest frequencies, and the center of the image has the highest frequencies.  Rearrange
	// it so that the center of the image holds the lowest frequencies.

	double[][] out = new double[2][mx*my];
	for (int iy=0; iy<my; iy++) {
	    for (int ix=0; ix<mx; ix++) {
		// Shifts by half a period on each axis, so the zero-frequency term at (0,0) moves to
		// (mx/2, my/2). For mx=4, out[0] takes fft[2] and out[2] takes fft[0]. For even sizes,
		// which sizePower2 produces, applying it twice gives the original back.
		int ix0 = (ix+mx/2) % mx;
		int iy0 = (iy+my/2) % my;
		out[0][ix+iy*mx] = fft[0][ix0+iy0*mx];
		out[1][ix+iy*mx] = fft[1][ix0+iy0*mx];
	    }
	}
	return out;
    }

    public static double[] fftImage(int mx, int my, double[][] fft, double maxValue) {
	// For visualization we take the complex modulus and log it to accentuate the lower values or the spectrum.  
	// We then rescale this to fill in the dynamic range given by maxValue.

	double[] out = new double[mx*my];
	// The modulus is sqrt(re^2 + im^2). Only the first mx*my entries are filled, so fft must hold
	// at least that many.
	double[] values = new double[fft[0].length];
	for (int i=0; i<mx*my; i++)
	    values[i] = Math.pow(fft[0][i]*fft[0][i]+fft[1][i]*fft[1][i],0.5);
	double[] mm = xMinMax.minmax(values);
	for (int iy=0; iy<my; iy++) {
	    for (int ix=0; ix<mx; ix++) {
		double value = values[ix+iy*mx];
		// The test !(value > 0) also catches NaN, setting it to 0 before the log.
		if (!(value > 0)) value = 0;
		// log(v+1)/log(max+1) maps 0 to 0 and the largest modulus to maxValue. The +1 keeps the
		// log of 0 at 0. If every modulus is 0 the ratio is 0/0 = NaN.
		out[ix+iy*mx] = (maxValue) * (Math.log(value+1))/(Math.log(mm[1]+1));
	    }
	}
	return out;
    }
}
