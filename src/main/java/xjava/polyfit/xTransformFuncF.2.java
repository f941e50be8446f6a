package xjava.polyfit;

import java.awt.Color;

/** a class implementing transform of a function
  * by shift and rotation.
  * The functions are given by "xPolyfit1Df", "xPolyfit2Df" classes.
  */	
public class xTransformFuncF{

// translation functions
// 2D function translation
public static int[] translate(int NX, int NY, int[] pix, double Xshift, double Yshift, int[] fill, xPolyfit2Df F){
	float[] pix2D = new float[NX * NY];
	for(int pi = 0; pi < NX * NY; pi++) pix2D[pi] = (float) pix[pi];// convert to call function "transform"
	// determine the fill:
	float[] fill2D = null;	
	if(fill == null){
		// define average boundary pixel value:			
		fill2D = new float[]{0F};
		for(int xi = 0; xi < NX; xi++) fill2D[0] += pix2D[xi];
		for(int xi = 0; xi < NX; xi++) fill2D[0] += pix2D[xi +(NY - 1) * NX];
		for(int yi = 0; yi < NY; yi++) fill2D[0] += pix2D[yi * NX];
		for(int yi = 0; yi < NY; yi++) fill2D[0] += pix2D[(NX - 1) + yi * NX];
		// The four border lines are summed, so corner pixels count twice. The divisor matches that
		// count: NX = 4, NY = 3 sums 14 samples.
		fill2D[0] /= (float) (2 * NX + 2 * NY);
	}
	else fill2D = new float[]{(float) fill[0]};
	// translate:
	pix2D = translate(NX, NY, pix2D, Xshift, Yshift, fill2D, F);// operation is the same return to integer pixel array
	int[] newPix = new int[NX * NY];
	for(int pi = 0; pi < NX * NY; pi++) newPix[pi] = Math.round(pix2D[pi]);// convert to int array
	return newPix;
}	
/**
 * Splits each pixel into R, G, B planes and shifts them separately with the same F. Alpha is not
 * carried over: the result is opaque.
 */
public static int[] translateRGB(int NX, int NY, int[] pix, double Xshift, double Yshift, int[] fill, xPolyfit2Df F){
	// make R, G, B arrays:
	float[][] pix2D = new float[3][NX * NY];
	for(int pi = 0; pi < NX * NY; pi++){
		pix2D[0][pi] = (float) new Color(pix[pi]).getRed();
		pix2D[1][pi] = (float) new Color(pix[pi]).getGreen();
		pix2D[2][pi] = (float) new Color(pix[pi]).getBlue();
	}
	// determine the fill:
	int fillRed = 0, fillGreen = 0, fillBlue = 0;// local fill sets to transform separate r,g,b
	if(fill == null){
		//  Average red in the boundary area:
		for(int xi = 0; xi < NX; xi++) fillRed += new Color(pix[xi]).getRed() + new Color(pix[xi + (NY - 1) * NX]).getRed();
		for(int yi = 0; yi < NY; yi++) fillRed += new Color(pix[yi * NX]).getRed() + new Color(pix[(NX - 1) + yi * NX]).getRed();
		// The integer channel sum is divided as a double, then rounded to the nearest channel
		// value.
		fillRed = (int) Math.round(fillRed / (2. * (NX + NY)) );
		// Average green in the boundary area:
		for(int xi = 0; xi < NX; xi++) fillGreen += new Color(pix[xi]).getGreen() + new Color(pix[xi + (NY - 1) * NX]).getGreen();
		for(int yi = 0; yi < NY; yi++) fillGreen += new Color(pix[yi * NX]).getGreen() + new Color(pix[(NX - 1) + yi * NX]).getGreen();
		fillGreen = (int) Math.round(fillGreen / (2. * (NX + NY)) );
		// Average blue in the boundary area:
		for(int xi = 0; xi < NX; xi++) fillBlue += new Color(pix[xi]).getBlue() + new Color(pix[xi + (NY - 1) * NX]).getBlue();
		for(int yi = 0; yi < NY; yi++) fillBlue += new Color(pix[yi * NX]).getBlue() + new Color(pix[(NX - 1) + yi * NX]).getBlue();
		fillBlue = (int) Math.round(fillBlue / (2. * (NX + NY)) );
	}
		// translate R,G,B:
	float[] fillRGB = null;
	for(int ci = 0; ci < 3; ci++){
		if(fill == null){
			if(ci == 0) fillRGB = new float[]{(float) fillRed};
			else if(ci == 1) fillRGB = new float[]{(float) fillGreen};
			else if(ci == 2) fillRGB = new float[]{(float) fillBlue};
			pix2D[ci] = 	translate(NX, NY, pix2D[ci], Xshift, Yshift, fillRGB, F);
		} else{
			// A supplied fill is one packed RGB value, fill[0], split into its channels.
			if(ci == 0) fillRGB = new float[]{(float) new Color(fill[0]).getRed()};
			else if(ci == 1) fillRGB = new float[]{(float) new Color(fill[0]).getGreen()};
			else if(ci == 2) fillRGB = new float[]{(float) new Color(fill[0]).getBlue()};
			pix2D[ci] = 	translate(NX, NY, pix2D[ci], Xshift, Yshift, fillRGB, F);
		}
	}
	// convert to integer pixels:
	int[] newPix = new int[NX * NY];
	for(int pi = 0; pi < NX * NY; pi++){
		// Interpolation can overshoot 0..255. Color(int, int, int) throws IllegalArgumentException
		// outside that range, so each channel is clamped first.
		int newRed = Math.round(pix2D[0][pi]);
		newRed =  newRed  > 0 ? newRed  : 0; newRed =  newRed  < 255 ? newRed  : 255;
		int newGreen = Math.round(pix2D[1][pi]);
		newGreen =  newGreen  > 0 ? newGreen  : 0; newGreen =  newGreen  < 255 ? newGreen  : 255;
		int newBlue = Math.round(pix2D[2][pi]);
		newBlue =  newBlue  > 0 ? newBlue  : 0; newBlue =  newBlue  < 255 ? newBlue  : 255;
		newPix[pi] = (new Color(newRed, newGreen, newBlue)).getRGB();
	}
	return newPix;
}
// 1D function translation
public static float[] translate(int N, float[] F, double shift, float[] fill, xPolyfit1Df f){
	float[] newF = new float[N];
	if(fill == null || fill.length <= 0){// no fill outside N range
		for(int xi = 0; xi < N; xi++){
			newF[xi] = f.funcVal(F, xi -	shift);
		}
	} else{// crop on the fill
			for(int xi = 0; xi < N; xi++){
			if(0 <= Math.round(xi - shift) && Math.round(xi - shift) < N){// in the computed N range
				newF[xi] = f.funcVal(F, xi -	shift);
			}else newF[xi] = fill[0];// over the range - write fill	value
		}
	}
	return newF;
}
/**
 * Same as above, but F is sampled at offsetX + xi - shift. The crop test ignores offsetX and
 * checks xi - shift against 0..NX-1 only.
 */
public static float[] translate(int NX, int offsetX, float[] F, double shift, float[] fill, xPolyfit1Df f){
	float[] newF = new float[NX];
	if(fill == null || fill.length <= 0){// no fill outside N range
		for(int xi = 0; xi < NX; xi++){
			newF[xi] = f.funcVal(F, offsetX + xi -	shift);
		}
	} else{// crop on the fill
			for(int xi = 0; xi < NX; xi++){
			if(0 <= Math.round(xi - shift) && Math.round(xi - shift) < NX){// in the computed N range
				newF[xi] = f.funcVal(F, offsetX + xi -	shift);
			}else newF[xi] = fill[0];// over the range - write fill	value
		}
	}
	return newF;
}
/**
 * Writes NX values into Fout starting at offsetXout. The caller supplies Fout with room for
 * offsetXout + NX entries. The crop test uses xi - shift, not the input offset.
 */
public static void translate(int NX, int offsetXin, float[] Fin, double shift, int offsetXout, float[] Fout, float[] fill, xPolyfit1Df f){
	if(fill == null || fill.length <= 0){// no fill outside N range
		for(int xi = 0; xi < NX; xi++){
			Fout[offsetXout + xi] = f.funcVal(Fin, offsetXin + xi -	shift);
		}
	} else{// crop on the fill
			for(int xi = 0; xi < NX; xi++){
			if(0 <= Math.round(xi - shift) && Math.round(xi - shift) < NX){// in the computed N range
				Fout[offsetXout + xi] = f.funcVal(Fin, offsetXin + xi -	shift);
			}else Fout[offsetXout + xi] = fill[0];// over the range - write fill	value
		}
	}
}
// 2D function translation
public static float[] translate(int NX, int NY, float[] F, double Xshift, double Yshift, float[] fill, xPolyfit2Df f){
	float[] newF = new float[NX * NY];
	// check fill:
	if(fill == null){
		// define average boundary pixel value:			
		fill = new float[]{0F};
		for(int xi = 0; xi < NX; xi++) fill[0] += F[xi];
		for(int xi = 0; xi < NX; xi++) fill[0] += F[xi +(NY - 1) * NX];
		for(int yi = 0; yi < NY; yi++) fill[0] += F[yi * NX];
		for(int yi = 0; yi < NY; yi++) fill[0] += F[(NX - 1) + yi * NX];
		// The divisor 2*NX + 2*NY equals the number of summed border samples, with corners
		// included twice.
		fill[0] /= (float) (2 * NX + 2 * NY);
	}
	if((fill != null) && (fill.length > 0)){
		for(int yi = 0; yi < NY; yi++){
			for(int xi = 0; xi < NX; xi++){
				// Inside means the rounded source index lies in the grid. For example, Xshift =
				// 0.4 at xi = 0 rounds -0.4 to 0 and is kept, while Xshift = 0.6 rounds -0.6 to -1
				// and gets the fill.
				if(0 <= Math.round(xi - Xshift) && Math.round(xi - Xshift) < NX && 0 <= Math.round(yi - Yshift) && Math.round(yi - Yshift) < NY){// in the computed NX, NY range
					newF[xi + yi * NX] = f.funcVal(F, NX, xi - Xshift, yi - Yshift);
				} else newF[xi + yi * NX] = fill[0];// over the range - write the "fill" value
			}
		}
	} else{
		for(int yi = 0; yi < NY; yi++){// compute all values
			for(int xi = 0; xi < NX; xi++){
				newF[xi + yi * NX] = f.funcVal(F, NX, xi - Xshift, yi - Yshift);
			}
		}
	}
	return newF;
}
/**
 * Dispatches on the runtime array type. The fill must be null or of the same array type. double[]
 * input is narrowed to float[] and returns float[]. A null image fails at image.getClass() with
 * NullPointerException.
 */
public static Object translate(int NX, int NY, Object image, double Xshift, double Yshift, Object fill, xPolyfit2Df f){
	if((image instanceof int[]) && ((fill == null) || (fill instanceof int[]))) return translate(NX, NY, (int[]) image, Xshift, Yshift, (int[]) fill, f);
	if((image instanceof float[]) && ((fill == null) || (fill instanceof float[]))) return translate(NX, NY, (float[]) image, Xshift, Yshift, (float[]) fill, f);
	// convert (double[]) to (float[]):
	if((image instanceof double[]) && ((fill == null) || (fill instanceof double[]))){
		float[] fImage = new float[((double[]) image).length];
		for(int pi = 0; pi < ((double[]) image).length; pi++) fImage[pi] = (float) ((double[]) image)[pi];
		float[] ffill = null;
		if(fill != null){
			ffill = new float[((double[]) fill).length];
			for(int pi = 0; pi < ((double[]) fill).length; pi++) ffill[pi] = (float) ((double[]) fill)[pi];
		}
		return translate(NX, NY, fImage, Xshift, Yshift, ffill, f);
	}
	throw new IllegalArgumentException("invalid data type " + image.getClass() + " for \"translate\"");
}
// 3D function translation
public static float[] translate(int NX, int NY, int NZ, float[] F, double Xshift, double Yshift, double Zshift, float[] fill, xPolyfit3Df f){
	float[] newF = new float[NX * NY * NZ];
	// check fill:
	if(fill == null){
		// define average boundary nodes value:			
		fill = new float[]{0F};
		for(int zi = 0; zi < NX; zi 	++) for(int yi = 0; yi < NY; yi	++) fill[0] += F[zi +	yi * NX];
		for(int zi = 0; zi < NX; zi	++) for(int yi = 0; yi < NY; yi	++) fill[0] += F[zi +	yi * NX + (NZ - 1) * NX * NY];
		for(int zi = 0; zi < NX; zi	++) for(int yi = 0; yi < NZ; yi	++) fill[0] += F[zi + 	yi * NX * NY];
		for(int zi = 0; zi < NX; zi	++) for(int yi = 0; yi < NZ; yi	++) fill[0] += F[zi + (NY - 1) * NX + yi * NX * NY];
		for(int zi = 0; zi < NY; zi	++) for(int yi = 0; yi < NZ; yi	++) fill[0] += F[zi * NX + yi * NX * NY];
		for(int zi = 0; zi < NY; zi	++) for(int yi = 0; yi < NZ; yi	++) fill[0] += F[(NX - 1) + zi * NX + yi * NX * NY];
		fill[0] /= (float) (2 * NX * NY + 2 * NX * NZ + 2 * NY * NZ);
	}
	if((fill != null) && (fill.length > 0)){
		for(int	zi =	0; zi < NZ;	zi++){
			for(int yi =	0; yi < NY; yi++){
				for(int xi	=	0; xi < NX; xi++){
					// A node is kept only if all three rounded source indices lie in the grid.
					// Otherwise it gets fill[0].
					if((0 <= Math.round(xi - Xshift)) && (Math.round(xi - Xshift) < NX) && ((0 <= Math.round(yi - Yshift)) && (Math.round(yi - Yshift) < NY)) && ((0 <= Math.round(zi - Zshift)) && (Math.round(zi - Zshift) < NZ))){// in the computed NX, NY, NZ range
						newF[xi + yi * NX + zi * NX * NY] = f.funcVal(F, NX, NY, xi - Xshift, yi - Yshift, zi - Zshift);
					} else newF[xi + yi * NX + zi * NX * NY] = fill[0];// over the range - write the "fill"	value
				}
			}
		}
	} else{
		for(int zi = 0; zi < NZ; zi++){// compute all values in the used range
			for(int yi = 0; yi < NY; yi++){
				for(int xi = 0; xi < NX; xi++){
					newF[xi + yi * NX + zi * NX * NY] = f.funcVal(F, NX, NY, xi - Xshift, yi - Yshift, zi - Zshift);
				}
			}
		}
	}
	return newF;
}
// rotation funtions 
// 2D function rotation
public static int[] rotate(int NX, int NY, int[] pix, double deg, double Xc, double Yc, int[] fill, xPolyfit2Df F){
	float[] pix2D = new float[NX * NY];
	for(int pi = 0; pi < NX * NY; pi++) pix2D[pi] = (float) pix[pi];// convert to call function "transform"
	// determine the fill:
	float[] fill2D = null;	
	if(fill == null){
		// define average boundary pixel value:			
		fill2D = new float[]{0F};
		for(int xi = 0; xi < NX; xi++) fill2D[0] += pix2D[xi];
		for(int xi = 0; xi < NX; xi++) fill2D[0] += pix2D[xi +(NY - 1) * NX];
		for(int yi = 0; yi < NY; yi++) fill2D[0] += pix2D[yi * NX];
		for(int yi = 0; yi < NY; yi++) fill2D[0] += pix2D[(NX - 1) + yi * NX];
		fill2D[0] /= (float) (2 * NX + 2 * NY);
	}
	else fill2D = new float[]{(float) fill[0]};
	// rotate:
	pix2D = rotate(NX, NY, pix2D, deg, Xc, Yc, fill2D, F);// operation is the same return to integer pixel array
	int[] newPix = new int[NX * NY];
	for(int pi = 0; pi < NX * NY; pi++) newPix[pi] = Math.round(pix2D[pi]);// convert to int array
	return newPix;
}
/**
 * Same channel split and clamp as translateRGB, with rotation about (Xc, Yc).
 */
public static int[] rotateRGB(int NX, int NY, int[] pix, double deg, double Xc, double Yc, int[] fill, xPolyfit2Df F){
	// make R, G, B arrays:
	float[][] pix2D = new float[3][NX * NY];
	for(int pi = 0; pi < NX * NY; pi++){
		pix2D[0][pi] = (float) new Color(pix[pi]).getRed();
		pix2D[1][pi] = (float) new Color(pix[pi]).getGreen();
		pix2D[2][pi] = (float) new Color(pix[pi]).getBlue();
	}
	// determine the fill:
	int fillRed = 0, fillGreen = 0, fillBlue = 0;// local fill sets to transform separate r,g,b
	if(fill == null){
		//  Average red in the boundary area:
		for(int xi = 0; xi < NX; xi++) fillRed += new Color(pix[xi]).getRed() + new Color(pix[xi + (NY - 1) * NX]).getRed();
		for(int yi = 0; yi < NY; yi++) fillRed += new Color(pix[yi * NX]).getRed() + new Color(pix[(NX - 1) + yi * NX]).getRed();
		fillRed = (int) Math.round(fillRed / (2. * (NX + NY)) );
		// Average green in the boundary area:
		for(int xi = 0; xi < NX; xi++) fillGreen += new Color(pix[xi]).getGreen() + new Color(pix[xi + (NY - 1) * NX]).getGreen();
		for(int yi = 0; yi < NY; yi++) fillGreen += new Color(pix[yi * NX]).getGreen() + new Color(pix[(NX - 1) + yi * NX]).getGreen();
		fillGreen = (int) Math.round(fillGreen / (2. * (NX + NY)) );
		// Average blue in the boundary area:
		for(int xi = 0; xi < NX; xi++) fillBlue += new Color(pix[xi]).getBlue() + new Color(pix[xi + (NY - 1) * NX]).getBlue();
		for(int yi = 0; yi < NY; yi++) fillBlue += new Color(pix[yi * NX]).getBlue() + new Color(pix[(NX - 1) + yi * NX]).getBlue();
		fillBlue = (int) Math.round(fillBlue / (2. * (NX + NY)) );
	}
		// rotate R,G,B:
	float[] fillRGB = null;
	for(int ci = 0; ci < 3; ci++){
		if(fill == null){
			if(ci == 0) fillRGB = new float[]{(float) fillRed};
			else if(ci == 1) fillRGB = new float[]{(float) fillGreen};
			else if(ci == 2) fillRGB = new float[]{(float) fillBlue};
			pix2D[ci] = 	rotate(NX, NY, pix2D[ci], deg, Xc, Yc, fillRGB, F);
		} else{
			if(ci == 0) fillRGB = new float[]{(float) new Color(fill[0]).getRed()};
			else if(ci == 1) fillRGB = new float[]{(float) new Color(fill[0]).getGreen()};
			else if(ci == 2) fillRGB = new float[]{(float) new Color(fill[0]).getBlue()};
			pix2D[ci] = 	rotate(NX, NY, pix2D[ci], deg, Xc, Yc, fillRGB, F);
		}
	}
	// convert to integer pixels:
	int[] newPix = new int[NX * NY];
	for(int pi = 0; pi < NX * NY; pi++){
		int newRed = Math.round(pix2D[0][pi]);
		newRed =  newRed  > 0 ? newRed  : 0; newRed =  newRed  < 255 ? newRed  : 255;
		int newGreen = Math.round(pix2D[1][pi]);
		newGreen =  newGreen  > 0 ? newGreen  : 0; newGreen =  newGreen  < 255 ? newGreen  : 255;
		int newBlue = Math.round(pix2D[2][pi]);
		newBlue =  newBlue  > 0 ? newBlue  : 0; newBlue =  newBlue  < 255 ? newBlue  : 255;
		newPix[pi] = (new Color(newRed, newGreen, newBlue)).getRGB();
	}
	return newPix;
}
// using formulae[with Xc, Yc] Xold=(Xnew-Xc)*cos(deg) - (Ynew-Yc)*sin(deg) +Xc Yold=(Xnew-Xc)*sin(deg) + (Ynew-Yc)*cos(deg) +Yc
public static float[] rotate(int NX, int NY, float[] F, double deg, double Xc, double Yc, float[] fill, xPolyfit2Df f){// rotated anticlockwise X->Y
	float[] newF = new float[NX * NY];
	// check fill:
	if(fill == null){
		// define average boundary pixel value:			
		fill = new float[]{0F};
		for(int xi = 0; xi < NX; xi++) fill[0] += F[xi];
		for(int xi = 0; xi < NX; xi++) fill[0] += F[xi +(NY - 1) * NX];
		for(int yi = 0; yi < NY; yi++) fill[0] += F[yi * NX];
		for(int yi = 0; yi < NY; yi++) fill[0] += F[(NX - 1) + yi * NX];
		fill[0] /= (float) (2 * NX + 2 * NY);
	}
	if((fill != null) && (fill.length > 0)){
		for(int yi = 0; yi < NY; yi++){
			for(int xi = 0; xi < NX; xi++){
					// The offsets use the rounded centre but the unrounded Xc, Yc are added back.
					// For example, Xc = 2.5 gives deltaX = xi - 3 while 2.5 is added.
					int deltaX = xi - (int) Math.round(Xc);
					int deltaY = yi - (int) Math.round(Yc);
					double xNew = deltaX * Math.cos(deg) - deltaY * Math.sin(deg) + Xc;
					double yNew = deltaX * Math.sin(deg) + deltaY * Math.cos(deg) + Yc;
					// Unlike translate, this bound uses the unrounded source coordinate, so xNew =
					// -0.2 already takes the fill.
					if((0 <= xNew) && (xNew < NX) && (0 <= yNew) && (yNew < NY)){// in the computed NX, NY range
						newF[xi + yi * NX] = f.funcVal(F, NX, xNew, yNew);
					} else newF[xi + yi * NX] = fill[0];// over the range - write the "fill" value
			}
		}
	} else{
		for(int yi = 0; yi < NY; yi++){// compute all values
			for(int xi = 0; xi < NX; xi++){
				int deltaX = xi - (int) Math.round(Xc);
				int deltaY = yi - (int) Math.round(Yc);
				double xNew = deltaX * Math.cos(deg) - deltaY * Math.sin(deg) + Xc;
				double yNew = deltaX * Math.sin(deg) + deltaY * Math.cos(deg) + Yc;
				newF[xi + yi * NX] = f.funcVal(F, NX, xNew, yNew);
			}
		}
	}
	return newF;
}
/**
 * Same type dispatch as translate. An int[] image returns int[], while float[] and double[] images
 * return float[].
 */
public static Object rotate(int NX, int NY, Object image, double deg, double Xc, double Yc, Object fill, xPolyfit2Df f){
	if((image instanceof int[]) && ((fill == null) || (fill instanceof int[]))) return rotate(NX, NY, (int[]) image, deg, Xc, Yc, (int[]) fill, f);
	if((image instanceof float[]) && ((fill == null) || (fill instanceof float[]))) return rotate(NX, NY, (float[]) image, deg, Xc, Yc, (float[]) fill, f);
	// convert (double[]) to (float[]):
	if((image instanceof double[]) && ((fill == null) || (fill instanceof double[]))){
		float[] fImage = new float[((double[]) image).length];
		for(int pi = 0; pi < ((double[]) image).length; pi++) fImage[pi] = (float) ((double[]) image)[pi];
		float[] ffill = null;
		if(fill != null){
			ffill = new float[((double[]) fill).length];
			for(int pi = 0; pi < ((double[]) fill).length; pi++) ffill[pi] = (float) ((double[]) fill)[pi];
		}
		return rotate(NX, NY, fImage, deg, Xc, Yc, ffill, f);
	}
	throw new IllegalArgumentException("invalid data type " + image.getClass() + " for \"rotate\"");
}
} // end class xTransformFuncF
