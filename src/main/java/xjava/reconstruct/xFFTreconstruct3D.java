package xjava.reconstruct;

import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import xjava.display.xDisplay;
import xjava.fft.xFFT;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xNormArray;

public class xFFTreconstruct3D{
    public static void main(String[] args){
        String fileName = "xMskZem.tif";
	//general settings:  grab input file, store pixel intensities in memory
	xImageGrabber grab = new xImageGrabber(fileName);
	int nxIn = grab.getWidth();
	int nyIn = grab.getHeight();
	int[] pixels = grab.getInpPixelsCompact();
	double[] sourceIn = new double[nxIn*nyIn];
	for(int i=0; i<nxIn*nyIn; i++) sourceIn[i] = (double) pixels[i];
	double threshold = 0.5;

	//set parameters for reconstruction
	int nx = nxIn;
	int ny = nyIn;
	// Taken as the mean of width and height; it must be a power of two or recon3Dfrom2D throws.
	int nz = (nxIn+nyIn)/2;
	Object[] result = recon3Dfrom2D(nxIn,nyIn,sourceIn,threshold,nx,ny,nz,true,7,0.5);

	//get results
	nx = ((int[]) result[0])[0];
	boolean[] mask = (boolean[]) result[1];

	//write reconstructed volume file
	String dir = "./";
	// 47 is the '/' character, so the output goes to the directory of the input file.
	if(fileName.indexOf(47) >= 0) dir= fileName.substring(0,fileName.lastIndexOf(47));
	xImageVolIO.writeVol(dir,"xRec",mask,new int[] {nx,ny,nz},new double[] {1.0,1.0,1.0});
    }

    //reconstruct a 2D binary image from one plane via its autocorrelation
    public static boolean[] recon2Dfrom2D(int nx, int ny, double[] sourceIn, double threshold, int rad, double sigma, boolean display){

	//write input picture
	xDisplay.DispIma(nx,ny,xNormArray.norm(sourceIn,0.0,255.0),"Original 2D mask");

	//fft and autocorrelation input picture
	double[][] complex = xFFT.fft_2d(new double[][]{sourceIn,new double[nx*ny]},nx,ny);
	double[][] acofou = new  double[2][nx*ny];
	for(int i=0; i<nx*ny; i++) acofou[0][i] = (complex[0][i]*complex[0][i] + complex[1][i]*complex[1][i]);
	double[][] ifft = xFFT.ifft_2d(acofou,nx,ny);
	xDisplay.DispIma(nx,ny,xNormArray.norm(ifft[0],0.0,2048.0),"autocorrelation");

	//fft the autcorrelation function
	complex = xFFT.fft_2d(ifft,nx,ny);
	// The seed is the clock time, so two runs give different reconstructions.
	Random random= new Random((new Date()).getTime());

	//add a random phase to the autocorrelation^0.5 field
	for(int i=0; i<nx*ny; i++){
	    // Double square root: the spectrum of the autocorrelation is |F|^2, so this recovers
	    // |F|^0.5 rather than |F|.
	    double value = Math.sqrt(Math.sqrt(complex[0][i]*complex[0][i]+complex[1][i]*complex[1][i]));
	    double rphase = 2.0*Math.PI*(random.nextDouble());
	    double rreal = value*Math.cos(rphase);
	    double rimag = value*Math.sin(rphase);
	    complex[0][i] = rreal;
	    complex[1][i] = rimag;
	}

	//inverse fft field and do a gaussian convolution on the field, to be able to apply a shape constraint
	ifft = xFFT.ifft_2d(complex,nx,ny);
	double[] source = xGauss.gauss2D(ifft[0],nx,ny,sigma,sigma,rad,rad);

	//threshold to obtain a binary object with the same volume as the original mask
	boolean[] mask = thresholdVol(threshold,sourceIn,source);
 

	//display results
	double[] avg = new double[nx*ny];
	for(int i=0; i<nx*ny; i++) if(mask[i]) avg[i] = 255.0;
	xDisplay.DispIma(nx,ny,avg,"New 2D mask");	
	return mask;
    }
    
    //reconstruct a 3D binary volume from a 2D image via its autocorrelation
    public static  Object[] recon3Dfrom2D(int nx, int ny, double[] sourceIn, double threshold, int nx3D, int ny3D, int nz3D, boolean filter, int rad, double sigma){

	//check output size correct
	final double diff = 1.0e-7;
	// Power-of-two test via log2 with a small tolerance, needed by the 3D FFT. Example: 96 gives
	// about 6.585 and is rejected, 128 gives 7 and passes.
	double check = Math.log(nx3D)/Math.log(2.0);
	if(Math.abs(check-Math.round(check))>diff)throw new IllegalArgumentException("nx = " + nx3D +" must be power of two");
	check = Math.log(ny3D)/Math.log(2.0);
	if(Math.abs(check-Math.round(check))>diff)throw new IllegalArgumentException("ny = " + ny3D +" must be power of two");
	check = Math.log(nz3D)/Math.log(2.0);
	if(Math.abs(check-Math.round(check))>diff)throw new IllegalArgumentException("nz = " + nz3D +" must be power of two");
	
	//check if input size correct
	int ntmpx = nx;
	check = Math.log(nx)/Math.log(2.0);
	// Rounds a non power of two up. Example: 100 becomes 2^ceil(6.64) = 128.
	if(Math.abs(check-Math.round(check))>diff)ntmpx = (int) (Math.pow(2.0,Math.ceil(check)));
	int ntmpy = ny;
	check = Math.log(ny)/Math.log(2.0);
	if(Math.abs(check-Math.round(check))>diff)ntmpy = (int) (Math.pow(2.0,Math.ceil(check)));
	//if to be resized, pad up to a power of two by mirroring
	if((ntmpx!=nx)||(ntmpy !=ny)){
	    // Mirrors the image into the padding so the edges join without a step. Each mirror copy
	    // only fills up to the padded size, so padding by more than the original width leaves
	    // zeros.
	    double[] sourceOut = new double[ntmpx*ntmpy];	    for(int iy =0; iy<ny; iy++) for(int ix=0; ix<nx; ix++){
		sourceOut[ix+iy*ntmpx] = sourceIn[ix+iy*nx];
		if(ix+nx<ntmpx) sourceOut[ix+nx+iy*ntmpx] = sourceIn[(nx-1-ix)+iy*nx];
		if(iy+ny<ntmpy) sourceOut[ix+(iy+ny)*ntmpx] = sourceIn[ix+(ny-1-iy)*nx];
		if((ix+nx<ntmpx)&&(iy+ny<ntmpy)) sourceOut[ix+nx+(iy+ny)*ntmpx] = sourceIn[(nx-1-ix)+(ny-1-iy)*nx];
	    }
	    nx = ntmpx;
	    ny = ntmpy;
	    sourceIn = sourceOut;
	}

	//filter input image by mirroring it into an image of double size
	double[] source;
	int nx2;
	int ny2;
	// Doubling by mirroring makes the image periodic, which keeps the FFT autocorrelation free of
	// wrap-around edge jumps. Both sizes stay powers of two.
	if(filter){	    
	    nx2 = nx*2;
	    ny2 = ny*2;
	    double[] sourceTmp = new double[nx2*ny2];
	    for(int iy =0; iy<ny; iy++) for(int ix=0; ix<nx; ix++){
		sourceTmp[ix+iy*nx2] = sourceIn[ix+iy*nx];
		sourceTmp[ix+nx+iy*nx2] = sourceIn[(nx-1-ix)+iy*nx];
		sourceTmp[ix+(iy+ny)*nx2] = sourceIn[ix+(ny-1-iy)*nx];
		sourceTmp[ix+nx+(iy+ny)*nx2] = sourceIn[(nx-1-ix)+(ny-1-iy)*nx];
	    }
	    // sourceIn is replaced here too, so the volume fraction used by thresholdVol is taken from
	    // the mirrored image.
	    sourceIn = sourceTmp;
	    source = sourceTmp;
	}
	else{
	    nx2 = nx;
	    ny2 = ny;
	    source = sourceIn;
	}

	//fft input image
	double[][] complex = xFFT.fft_2d(new double[][]{source,new double[nx2*ny2]},nx2,ny2);
	double[][] acofou = null;
	acofou = new double[2][nx2*ny2];
	//calculate autocorrelation function of input image
	for(int i=0; i<nx2*ny2; i++)acofou[0][i] = (complex[0][i]*complex[0][i]+complex[1][i]*complex[1][i]);
	complex = null;
	//fft autocorrelation input image
	acofou = xFFT.ifft_2d(acofou,nx2,ny2);
	source = (double[]) null;

	//display star of input autocorrelation
	xDisplay.DispIma(nx2,ny2,xNormArray.norm(acofou[0],0.0,2048.0),"1autocorrelation");

	//add 3D volume to the autocorrelation
	final double[] batA = auto3Dfrom2D(nx2,ny2,acofou[0],nx3D,ny3D,nz3D);
	acofou = (double[][]) null;
	//write intermediate results
	double[] avg = new double[nx3D*ny3D];
	for(int j=0; j<ny3D; j++) for(int i=0; i<nx3D; i++){
	    avg[i+nx3D*j] = batA[i+nx3D*j];
	}

	//display results
	xDisplay.DispIma(nx3D,ny3D,xNormArray.norm(avg,0.0,2048.0),"2autocorrelation");
	
	//fft the extended autocorrelation function
	complex = new double[][] {batA,new double[batA.length]};
	avg = null;
	complex = xFFT.fft_3d(complex,nx3D,ny3D,nz3D);

	//add random phase to fourier transform
	Random random= new Random((new Date()).getTime());
	acofou = new double[2][nx3D*ny3D*nz3D];
	for(int i=0; i<nx3D*ny3D*nz3D; i++){
	    //add random phase to the autocorrelation^0.5 field
	    double value = Math.sqrt(Math.sqrt(complex[0][i]*complex[0][i]+complex[1][i]*complex[1][i]));
	    double rphase = 2.0*Math.PI*(random.nextDouble());
	    double rreal = value*Math.cos(rphase);
	    double rimag = value*Math.sin(rphase);
	    acofou[0][i] = rreal;
	    acofou[1][i] = rimag;
	}

	//fft, convolute the field and apply constraints.
	acofou = xFFT.ifft_3d(acofou,nx3D,ny3D,nz3D);
	complex = (double[][]) null;
	// Gaussian smoothing imposes a compact shape before thresholding.
	source = xGauss.gauss3D(acofou[0],nx3D,ny3D,nz3D,sigma,sigma,sigma,rad,rad,rad);
	acofou = (double[][]) null;
	//apply threshold
	boolean[] mask = thresholdVol(threshold,sourceIn,source);
	source = (double[]) null;

	// Index 0 holds the sizes {nx3D, ny3D, nz3D}; index 1 holds the mask in x-fastest order.
	return new Object[] {new int[] {nx3D,ny3D,nz3D},mask};
    }

    //add 3D to the autocorrelation function of 2D, utility function of "recon3Dfrom2D"
    public static  double[] auto3Dfrom2D(int nx, int ny, double[] source, int nx3D, int ny3D, int nz3D){
	//setup values, rearrange initial plane of autocorrelation, to get star in centre and correct edges
	double[] corr = new double[source.length];
	// Swaps quadrants so the zero shift sits at the centre (nx/2, ny/2). This needs even nx and
	// ny.
	for(int j=0; j<ny/2; j++) for(int i=0; i<nx/2; i++){
	    corr[i+nx*j] = source[i+nx/2+(j+ny/2)*nx];
	}

	for(int j=0; j<ny/2; j++) for(int i=nx/2; i<nx; i++){
	    corr[i+nx*j] = source[i-nx/2+(j+ny/2)*nx];
	}

	for(int j=ny/2; j<ny; j++) for(int i=0; i<nx/2; i++){
	    corr[i+nx*j] = source[i+nx/2+(j-ny/2)*nx];
	}

	for(int j=ny/2; j<ny; j++) for(int i=nx/2; i<nx; i++){
	    corr[i+nx*j] = source[i-nx/2+(j-ny/2)*nx];
	}

	source = (double[]) null;
	source = corr;

	//further setup values
	double[] source3D = new double[nx3D*ny3D*nz3D];
	int ix = 0;
	for(int iz=0; iz<nz3D; iz++) for(int iy=0; iy<ny3D; iy++)for(int i=0; i<nx3D; i++){
	    //define circle
	    double radius = Math.sqrt((ny3D/2-iy)*(ny3D/2-iy)+(nz3D/2-iz)*(nz3D/2-iz));

	    //rearrange y values
	    int iyy = 0;
	    // Above the centre the radius is added, below it is subtracted; the clamps below keep the
	    // index inside the plane.
	    if(iy>=ny3D/2) iyy = (int) Math.floor(ny/2+radius);
	    else iyy = (int) Math.round(ny/2-radius);
	    if(iyy<0)iyy=0;
	    if(iyy>=ny)iyy=ny-1;
	    // The offset (nx-nx3D)/2 centres the 3D window in the plane. If nx3D is larger than nx the
	    // offset is negative, and small i can read out of bounds.
	    double val1 = source[i+(nx-nx3D)/2+iyy*nx];

	    //rearrange x values
	    radius = Math.sqrt((nx3D/2-i)*(nx3D/2-i)+(nz3D/2-iz)*(nz3D/2-iz));
	    int ixx = 0;
	    if(i>=nx3D/2) ixx = (int) Math.floor(nx/2+radius);
	    else ixx = (int) Math.round(nx/2-radius);
	    if(ixx<0)ixx=0;
	    if(ixx>=nx)ixx=nx-1;
	    double val2 = source[ixx+(iy+(ny-ny3D)/2)*nx];

	    //store average of both X and Y plane
	    source3D[ix++] = ((val1+val2)/2.0);
	}
	source = null;

	//rearrange 3D array
	double[] avg1 = new double[nx3D*ny3D*nz3D];
	// These eight blocks move the octants back so the zero shift is at index 0, as the FFT
	// expects.
	for(int iz=0; iz<nz3D/2; iz++) for(int j=0; j<ny3D/2; j++) for(int i=0; i<nx3D/2; i++){
	    avg1[i+nx3D/2+(j+ny3D/2)*nx3D+(iz+nz3D/2)*nx3D*ny3D] = source3D[i+j*nx3D+iz*nx3D*ny3D];
	}
	for(int iz=0; iz<nz3D/2; iz++) for(int j=0; j<ny3D/2; j++) for(int i=nx3D/2; i<nx3D; i++){
	    avg1[i-nx3D/2+(j+ny3D/2)*nx3D+(iz+nz3D/2)*nx3D*ny3D] = source3D[i+j*nx3D+iz*nx3D*ny3D];
	}
	for(int iz=0; iz<nz3D/2; iz++) for(int j=ny3D/2; j<ny3D; j++) for(int i=0; i<nx3D/2; i++){
	    avg1[i+nx3D/2+(j-ny3D/2)*nx3D+(iz+nz3D/2)*nx3D*ny3D] = source3D[i+j*nx3D+iz*nx3D*ny3D];
	}
	for(int iz=0; iz<nz3D/2; iz++) for(int j=ny3D/2; j<ny3D; j++) for(int i=nx3D/2; i<nx3D; i++){
	    avg1[i-nx3D/2+(j-ny3D/2)*nx3D+(iz+nz3D/2)*nx3D*ny3D] = source3D[i+j*nx3D+iz*nx3D*ny3D];
	}
	for(int iz=nz3D/2; iz<nz3D; iz++) for(int j=0; j<ny3D/2; j++) for(int i=0; i<nx3D/2; i++){
	    avg1[i+nx3D/2+(j+ny3D/2)*nx3D+(iz-nz3D/2)*nx3D*ny3D] = source3D[i+j*nx3D+iz*nx3D*ny3D];
	}
	for(int iz=nz3D/2; iz<nz3D; iz++) for(int j=0; j<ny3D/2; j++) for(int i=nx3D/2; i<nx3D; i++){
	    avg1[i-nx3D/2+(j+ny3D/2)*nx3D+(iz-nz3D/2)*nx3D*ny3D] = source3D[i+j*nx3D+iz*nx3D*ny3D];
	}
	for(int iz=nz3D/2; iz<nz3D; iz++) for(int j=ny3D/2; j<ny3D; j++) for(int i=0; i<nx3D/2; i++){
	    avg1[i+nx3D/2+(j-ny3D/2)*nx3D+(iz-nz3D/2)*nx3D*ny3D] = source3D[i+j*nx3D+iz*nx3D*ny3D];
	}
	for(int iz=nz3D/2; iz<nz3D; iz++) for(int j=ny3D/2; j<ny3D; j++) for(int i=nx3D/2; i<nx3D; i++){
	    avg1[i-nx3D/2+(j-ny3D/2)*nx3D+(iz-nz3D/2)*nx3D*ny3D] = source3D[i+j*nx3D+iz*nx3D*ny3D];
	}
	source3D = avg1;
	avg1 = null;
	return source3D;
    }

    //create a mask from source3D that keeps the same fraction of values above the cutoff as source has above threshold
    public static boolean[] thresholdVol(double threshold, double[] source, double[] source3D){
	boolean[] mask = null;
	int count = 0;
	// Counts values at or below the threshold, not above it; an empty source divides by zero
	// below.
	for(int i=0; i<source.length; i++) if(source[i]<=threshold) count++;
	double[] sorted = source3D.clone();
	Arrays.sort(sorted);
	// Cutoff is the value at rank round(len3D*count/len), where count is the number of inputs at
	// or below threshold, so the mask keeps about the same fraction above cutoff. Example: 100
	// inputs with 30 at or below threshold and 1000 outputs give index 300. If every input is at
	// or below threshold the index equals the array length and this throws.
	double cutoff = sorted[(int) Math.round(((double) source3D.length*count)/(double)source.length)];
	sorted = null;
	mask = new boolean[source3D.length];
	// Strict comparison, so ties with the cutoff stay false and duplicate values can shrink the
	// kept fraction.
	for(int i=0; i<source3D.length; i++) if(source3D[i]>cutoff) mask[i] = true;
	return mask;
    }
}
