package xjava.polyfit;

import java.awt.Color;

/**
 * Collection contains some methods for function analysis using Polyfit
 * interpolations functions
 */
public class xTransformFunc {
	
	// translate of two-dimensional integer data "data_in" of size "width x height"
	// with offset "( xVector_out, yVector_out )" and polyfitting func "func".
	//
	// if vector_out out of range, result is filled with "border_value"
	// whenever border_value==null, data_in border averages is used
	//
	// REMARK: "xVector_out" and "yVector_out" can be any real number
	public static int[] translate( int width,int height, int[] data_in,
	                               double xVector_out,double yVector_out,
								   int[] border_value, xPolyfit2D func ) {
		double[] data_double = new double[width*height];
		for( int k=0; k<width*height; k++ )
			data_double[k] = (double)data_in[k];
		double[] transformedDouble;
		// setup border_value
		if( border_value==null ) {
			// The border mean sums the first and last rows and the first and last columns, so each
			// of the four corner pixels is counted twice; the divisor 2*width+2*height matches
			// that count. For a 3x2 image, 3+3+2+2=10 samples are averaged.
			double[] border_double = new double[]{ 0. };
			// get border averages
			for( int k=0; k<width; k++ )
				border_double[0] += data_double[k];
			for( int k=0; k<width; k++ )
				border_double[0] += data_double[k+(height-1)*width];
			for( int k=0; k<height; k++ )
				border_double[0] += data_double[0+k*width];
			for( int k=0; k<height; k++ )
				border_double[0] += data_double[(width-1)+k*width];
			// An empty image (width or height 0) would make this divide by zero, and the index
			// loops above assume at least one row and column.
			border_double[0] /= (double)(2*width+2*height);
			// This calls the double[] 2D translate, which fills every out-of-range pixel with
			// border_double[0] because the array is never empty.
			transformedDouble = translate( width,height, data_double, xVector_out,
										   yVector_out, border_double, func );
		}
		// use border_value as double[]
		else transformedDouble = translate( width,height, data_double, xVector_out,
										    yVector_out, new double[]{(double)border_value[0]}, func );
		// convert double result to int
		int[] transformedInt = new int[width*height];
		for( int k=0; k<width*height; k++ )
			transformedInt[k] = (int)Math.round( transformedDouble[k] );
		return transformedInt;
	}



	public static int[] translateRGB( int width, int height, int[] data_in,
			double xVector_out, double yVector_out, int[] border_value, xPolyfit2D myFunc ){

		double[][] data_double = new double[3][width*height];

		for( int i = 0; i < width * height; i++ ){
			// get RBG
			data_double[0][i] = (new Color( data_in[i] ) ).getRed();
			data_double[1][i] = (new Color( data_in[i] ) ).getGreen();
			data_double[2][i] = (new Color( data_in[i] ) ).getBlue();
		}

		// set up border value
		int red_border = 0;
		int green_border = 0;
		int blue_border = 0;

		if( border_value == null ){
			// get border averages for red, green, blue
			for( int k2 = 0; k2 < width; k2++ ){
				// The same border pixels as in translate, corners counted twice, summed per
				// channel in int; each channel is at most 255 per sample, so the sums only
				// overflow for very large images.
				red_border += (new Color( data_in[k2] ) ).getRed()
				+ (new Color( data_in[k2 + (height-1)*width] ) ).getRed();
				green_border += (new Color( data_in[k2] ) ).getGreen()
				+ (new Color( data_in[k2 + (height-1)*width] ) ).getGreen();
				blue_border += (new Color( data_in[k2] ) ).getBlue()
				+ (new Color( data_in[k2 + (height-1)*width] ) ).getBlue();
			}
			for( int k2 = 0; k2 < height; k2++ ){
				red_border += (new Color( data_in[k2*width] ) ).getRed()
				+ (new Color( data_in[(width-1)+k2*width] ) ).getRed();
				green_border += (new Color( data_in[k2*width] ) ).getGreen()
				+ (new Color( data_in[(width-1)+k2*width] ) ).getGreen();
				blue_border += (new Color( data_in[k2*width] ) ).getBlue()
				+ (new Color( data_in[(width-1)+k2*width] ) ).getBlue();
			}

			// The channel mean is rounded before use, so the border of each channel is a whole
			// number from 0 to 255.
			red_border = (int)Math.round( (double)red_border / (double)(2.*(width+height)) );
			green_border = (int)Math.round( (double)green_border / (double)(2.*(width+height)) );
			blue_border = (int)Math.round( (double)blue_border / (double)(2.*(width+height)) );
		}

		// set red, green, blue transformation to each corresponding channel
		for( int k3 = 0; k3 < 3; k3++){
			double[] myBorder = null;
			if( border_value == null ){
				if( k3 == 0 ) myBorder = new double[]{ red_border };
				else if( k3 == 1 ) myBorder = new double[]{ green_border };
				else if( k3 == 2 ) myBorder = new double[]{ blue_border };
				data_double[k3] = translate( width, height, data_double[k3],
						xVector_out, yVector_out, myBorder, myFunc );
			}
			else{
				// A supplied border_value[0] is treated as a packed RGB int and split into
				// channels; its alpha is ignored.
				if( k3 == 0 ) myBorder = new double[]{ (new Color( border_value[0] ) ).getRed() };
				else if( k3 == 1 ) myBorder = new double[]{ (new Color( border_value[0] ) ).getGreen() };
				else if( k3 == 2 ) myBorder = new double[]{ (new Color( border_value[0] ) ).getBlue() };
				data_double[k3] = translate( width, height, data_double[k3],
						xVector_out, yVector_out, myBorder, myFunc );
			}
		}
		// convert back to RBG
		int[] data_out = new int[width*height];
		for( int k4 = 0; k4 < width * height; k4++ ){
			int red = (int)Math.round( data_double[0][k4] );
			int green = (int)Math.round( data_double[1][k4] );
			int blue = (int)Math.round( data_double[2][k4] );
			// Interpolation can overshoot past 0 or 255; clamping keeps Color from throwing on
			// out-of-range components. The output is always opaque, since the input alpha is
			// dropped.
			red = (red > 0) ? red : 0;
			red = (red < 255) ? red : 255;
			green = (green > 0) ? green : 0;
			green = (green < 255) ? green : 255;
			blue = (blue > 0) ? blue : 0;
			blue = (blue < 255) ? blue : 255;
			data_out[k4] = (new Color( red, green, blue ) ).getRGB();
		}
		return data_out;

	}

	// 1D //
	//
	// translate of one-dimensional data "data_in" of length "n" on
	// "data_out" with offset "vector_out" and polyfitting func "func".
	//
	// if vector_out out of range, result is filled with "border_value"
	// whenever border_value is null or empty, func is evaluated everywhere
	//
	// REMARK: "vector_out" can be any real number
	public static double[] translate( int n,double[] data_in,
	                                  double vector_out,double[] border_value, xPolyfit1D func ) {
		double[] data_out = new double[n];
		if( border_value!=null && border_value.length>0 ) {
			for( int k=0; k<n; k++ ) {
				// The source position is k-vector_out, so a positive vector_out shifts content
				// toward higher indices; the range test rounds that position, so e.g.
				// vector_out=0.4 keeps k=0 inside (round(-0.4)=0) and funcVal is then asked for
				// position -0.4.
				if( 0<=Math.round(k-vector_out) && Math.round(k-vector_out)<n )
					data_out[k] = func.funcVal( data_in, k-vector_out );
				else data_out[k] = border_value[0];
			}
		}
		else {
			for( int k=0; k<n; k++ )
				data_out[k] = func.funcVal( data_in, k-vector_out );
		}
		return data_out;
	}
	
	// 1D //
	//
	// translate of one-dimensional data "data_in" of length "n" starting at
	// "first_index" on "data_out" with offset "vector_out" and polyfitting func "func".
	//
	// if vector_out out of range, result is filled with "border_value"
	// whenever border_value is null or empty, func is evaluated everywhere
	//
	// REMARK: "vector_out" can be any real number
	public static double[] translate( int n,int first_index,double[] data_in,
	                                  double vector_out,double[] border_value, xPolyfit1D func ) {
		double[] data_out = new double[n];
		if( border_value!=null && border_value.length>0 ) {
			for( int k=0; k<n; k++ ) {
				// The range test checks k-vector_out against 0..n-1 without first_index, while
				// funcVal is evaluated at first_index+k-vector_out, so the window is judged
				// relative to its own start.
				if( 0<=Math.round(k-vector_out) && Math.round(k-vector_out)<n )
					data_out[k] = func.funcVal( data_in,first_index+k-vector_out );
				else data_out[k] = border_value[0];
			}
		}
		else {
			for( int k=0; k<n; k++ )
				data_out[k] = func.funcVal( data_in,first_index+k-vector_out );
		}
		return data_out;
	}
	
	// 1D //
	//
	// translate of one-dimensional data "data_in" of length "n" on
	// "data_out" with offset "vector_out" and polyfitting func "func"
	// starting at "first_index_out" of "data_out".
	//
	// if vector_out out of range, result is filled with "border_value"
	// whenever border_value is null or empty, func is evaluated everywhere
	//
	// REMARK: "vector_out" can be any real number
	public static void translate( int n, int first_index_in,double[] data_in,double vector_out,
								  int first_index_out,double[] data_out,
								  double[] border_value, xPolyfit1D func ) {
		if( border_value!=null && border_value.length>0 ) {
			for( int k=0; k<n; k++ ) {
				// Inside or outside is decided on k-vector_out alone; first_index_in and
				// first_index_out only offset the read and write positions, and data_out must hold
				// first_index_out+n entries.
				if( 0<=Math.round(k-vector_out) && Math.round(k-vector_out)<n )
					data_out[first_index_out+k] = func.funcVal( data_in,first_index_in+k-vector_out );
				else data_out[first_index_out+k] = border_value[0];
			}
		}
		else {
			for( int k=0; k<n; k++ )
				data_out[first_index_out+k] = func.funcVal( data_in,first_index_in+k-vector_out );
		}
	}
	
	
	
	// 2D //
	//
	// translate of two-dimensional data "data_in" of size "n1 x n2" on
	// "data_out" with offset "( vector_out_0, vector_out_1 )" and
	// polyfitting func "func".
	//
	// if vector_out out of range, result is filled with "border_value"
	// whenever border_value is null or empty, func is evaluated everywhere
	//
	// REMARK: "vector_out_0" and "vector_out_1" can be any real number
	public static double[] translate( int n1,int n2,double[] data_in,
	                                  double vector_out_0,double vector_out_1,double[] border_value, xPolyfit2D func ) {
		double[] data_out = new double[n1*n2];
		if( border_value!=null && border_value.length>0 ) {
			for( int k2=0; k2<n2; k2++ ) {
				for( int k1=0; k1<n1; k1++ ) {
					// Both axes must round into range; if either falls outside, the whole sample
					// takes border_value[0]. Data is stored row-major, index k1+k2*n1, with k1 the
					// fast axis of length n1.
					if( 0<=Math.round(k1-vector_out_0) && Math.round(k1-vector_out_0)<n1 &&
					        0<=Math.round(k2-vector_out_1) && Math.round(k2-vector_out_1)<n2 )
						data_out[k1+k2*n1] = func.funcVal( data_in,n1,k1-vector_out_0,k2-vector_out_1 );
					else data_out[k1+k2*n1] = border_value[0];
				}
			}
		}
		else {
			for( int k2=0; k2<n2; k2++ ) {
				for( int k1=0; k1<n1; k1++ ) {
					data_out[k1+k2*n1] = func.funcVal( data_in,n1,k1-vector_out_0,k2-vector_out_1 );
				}
			}
		}
		return data_out;
	}
	
	// 2D //
	//
	// translate of two-dimensional data "data_in" (int[], double[] or float[])
	// of size "n1 x n2" on "data_out" with offset "( vector_out_0, vector_out_1 )"
	// and polyfitting func "func".
	//
	// if vector_out out of range, result is filled with "border_value"
	//
	// REMARK: "vector_out_0" and "vector_out_1" can be any real number
	public static Object translate( int n1,int n2,Object data_in,
	                                double vector_out_0,double vector_out_1,
	                                Object border_value,xPolyfit2D func ) throws IllegalArgumentException {
	                                	// integer //
		if( data_in instanceof int[] && (border_value==null||border_value instanceof int[]) ) {
			// A null border_value passes both the int[] and double[] tests, so a null border with
			// int[] data takes the border-average path here, while for double[] or float[] data it
			// evaluates func everywhere instead.
			return translate( n1,n2,(int[])data_in,vector_out_0,vector_out_1,(int[])border_value,func );
		}
		// double //
		else if( data_in instanceof double[] && (border_value==null||border_value instanceof double[]) ) {
			return translate( n1,n2,(double[])data_in,vector_out_0,vector_out_1,(double[])border_value,func );
		}
		// float //
		else if( data_in instanceof float[] && (border_value==null||border_value instanceof float[]) ) {
			// float data is widened to double and the result stays double[]; it is not converted
			// back to float.
			double[] data_in_double = new double[((float[])data_in).length];
			for( int c=0; c<((float[])data_in).length; c++ ) data_in_double[c] = (double)((float[])data_in)[c];
			double[] border_value_double = null;
			if( border_value!=null ) {
				border_value_double = new double[((float[])border_value).length];
				for( int c=0; c<((float[])border_value).length; c++ ) {
					border_value_double[c] = (double)((float[])border_value)[c];
				}
			}
			return translate(n1,n2,(double[])data_in_double,vector_out_0,vector_out_1,(double[])border_value_double,func);
		}
		// error //
		throw new IllegalArgumentException( "invalid data type "+data_in.getClass()+" for \"translate\"" );
	}
	
	// 3D //
	//
	// translate of three-dimensional data "data_in" of size "n1 x n2 x n3" on
	// "data_out" with offset "( vector_out_0, vector_out_1, vector_out_2 )"
	// using polyfitting func "func".
	//
	// if vector_out out of range, result is filled with "border_value"
	// whenever border_value==null, data_in border averages is used
	//
	// REMARK: "vector_out_0", "vector_out_1" and "vector_out_2" can be any real number
	public static double[] translate( int n1,int n2,int n3,double[] data_in,
	                                  double vector_out_0,double vector_out_1,double vector_out_2,
	                                  double[] border_value,xPolyfit3D func ) {
		// setup border_value if not specified
		if( border_value==null ) {
			// init border value
			border_value = new double[]{ 0 };
			// top
			for( int k2=0; k2<n1; k2++ )
				for( int k3=0; k3<n2; k3++ )
					border_value[0] += data_in[k2+k3*n1];
			// bottom
			for( int k2=0; k2<n1; k2++ )
				for( int k3=0; k3<n2; k3++ )
					border_value[0] += data_in[k2+k3*n1+(n3-1)*n1*n2];
			// left
			for( int k1=0; k1<n1; k1++ )
				for( int k3=0; k3<n3; k3++ )
					border_value[0] += data_in[k1+k3*n1*n2];
			// right
			for( int k1=0; k1<n1; k1++ )
				for( int k3=0; k3<n3; k3++ )
					border_value[0] += data_in[k1+(n2-1)*n1+k3*n1*n2];
			// front
			for( int k2=0; k2<n2; k2++ )
				for( int k3=0; k3<n3; k3++ )
					border_value[0] += data_in[k2*n1+k3*n1*n2];
			// back
			for( int k2=0; k2<n2; k2++ )
				for( int k3=0; k3<n3; k3++ )
					border_value[0] += data_in[(n1-1)+k2*n1+k3*n1*n2];
			// equalize
			border_value[0] /= (double)(2*n1*n2+2*n1*n3+2*n2*n3);
		}
		// translate data_in one by one to data_out
		double[] data_out = new double[n1*n2*n3];
		// border where border_value
		if( border_value!=null && border_value.length>0 ) {
			// Data is laid out with k1 fastest, then k2, then k3: index k1+k2*n1+k3*n1*n2.
			for( int k3=0; k3<n3; k3++ ) {
				for( int k2=0; k2<n2; k2++ ) {
					for( int k1=0; k1<n1; k1++ ) {
						if( 0<=Math.round(k1-vector_out_0) && Math.round(k1-vector_out_0)<n1 &&
						        0<=Math.round(k2-vector_out_1) && Math.round(k2-vector_out_1)<n2 &&
						        0<=Math.round(k3-vector_out_2) && Math.round(k3-vector_out_2)<n3 )
							data_out[k1+k2*n1+k3*n1*n2] = func.funcVal( data_in,n1,n2,k1-vector_out_0,k2-vector_out_1,k3-vector_out_2 );
						else data_out[k1+k2*n1+k3*n1*n2] = border_value[0];
					}
				}
			}
		}
		else {
			for( int k3=0; k3<n3; k3++ ) {
				for( int k2=0; k2<n2; k2++ ) {
					for( int k1=0; k1<n1; k1++ ) {
						data_out[k1+k2*n1+k3*n1*n2] = func.funcVal( data_in,n1,n2,k1-vector_out_0,k2-vector_out_1,k3-vector_out_2 );
					}
				}
			}
		}
		return data_out;
	}
	
	// 2D //
	//
	// rotate with specified angle "phi" of two-dimensional data "data_in"
	// of size "n1 x n2" around point "( center_0, center_1 )"
	// and polyfitting function "func".
	//
	// if data point rotate out of range, result is filled with "border_value"
	// whenever border_value==null, data_in border averages is used
	//
	public static int[] rotate( int n1,int n2,int[] data_in,double phi,double center_0,double center_1,
							    int[] border_value,xPolyfit2D func ) {
		// convert data_in to double data_in_double
		double[] data_in_double = new double[n1*n2];
		for( int k=0; k<n1*n2; k++ )
			data_in_double[k] = (double)data_in[k];
		double[] data_out_double;
		// setup border_value
		if( border_value==null ) {
			double[] border_value_double = new double[]{ 0. };
			// get border_value_double by border averages of data_in_double
			for( int k=0; k<n1; k++ )
				border_value_double[0] += data_in_double[k];
			for( int k=0; k<n1; k++ )
				border_value_double[0] += data_in_double[k+(n2-1)*n1];
			for( int k=0; k<n2; k++ )
				border_value_double[0] += data_in_double[0+k*n1];
			for( int k=0; k<n2; k++ )
				border_value_double[0] += data_in_double[(n1-1)+k*n1];
			// The same edge mean as in translate: corners are counted twice and the divisor
			// 2*n1+2*n2 matches that count.
			border_value_double[0] /= (double)(2*n1+2*n2);
			// get data_out_double by rotation of data_in_double
			data_out_double = rotate( n1,n2,data_in_double,phi,center_0,center_1,border_value_double,func );
		}
		else {
			// use border_value as double[]
			data_out_double = rotate( n1,n2,data_in_double,phi,center_0,center_1,new double[]{(double)border_value[0]},func );
		}
		// convert double to int result
		int[] data_out = new int[n1*n2];
		for( int k=0; k<n1*n2; k++ )
			data_out[k] = (int)Math.round( data_out_double[k] );
		return data_out;
	}



	public static int[] rotateRGB( int width, int height, int[] data_in,
			double phi, double angleRot_0, double angleRot_1, int[] border_value, xPolyfit2D myFunc ){

		double[][] data_double = new double[3][width*height];

		for( int i = 0; i < width * height; i++ ){
			// get RBG
			data_double[0][i] = (new Color( data_in[i] ) ).getRed();
			data_double[1][i] = (new Color( data_in[i] ) ).getGreen();
			data_double[2][i] = (new Color( data_in[i] ) ).getBlue();
		}

		// set up border value
		int red_border = 0;
		int green_border = 0;
		int blue_border = 0;

		if( border_value == null ){
			// get border averages for red, green, blue
			for( int k2 = 0; k2 < width; k2++ ){
				red_border += (new Color( data_in[k2] ) ).getRed()
				+ (new Color( data_in[k2 + (height-1)*width] ) ).getRed();
				green_border += (new Color( data_in[k2] ) ).getGreen()
				+ (new Color( data_in[k2 + (height-1)*width] ) ).getGreen();
				blue_border += (new Color( data_in[k2] ) ).getBlue()
				+ (new Color( data_in[k2 + (height-1)*width] ) ).getBlue();
			}
			for( int k2 = 0; k2 < height; k2++ ){
				red_border += (new Color( data_in[k2*width] ) ).getRed()
				+ (new Color( data_in[(width-1)+k2*width] ) ).getRed();
				green_border += (new Color( data_in[k2*width] ) ).getGreen()
				+ (new Color( data_in[(width-1)+k2*width] ) ).getGreen();
				blue_border += (new Color( data_in[k2*width] ) ).getBlue()
				+ (new Color( data_in[(width-1)+k2*width] ) ).getBlue();
			}

			red_border = (int)Math.round( (double)red_border / (double)(2.*(width+height)) );
			green_border = (int)Math.round( (double)green_border / (double)(2.*(width+height)) );
			blue_border = (int)Math.round( (double)blue_border / (double)(2.*(width+height)) );
		}

		// set red, green, blue transformation to each corresponding channel
		for( int k3 = 0; k3 < 3; k3++){
			double[] myBorder = null;
			if( border_value == null ){
				if( k3 == 0 ) myBorder = new double[]{ red_border };
				else if( k3 == 1 ) myBorder = new double[]{ green_border };
				else if( k3 == 2 ) myBorder = new double[]{ blue_border };
				// Each channel is rotated on its own with the same angle and center, so the
				// channels stay aligned.
				data_double[k3] = rotate( width, height, data_double[k3],
						phi, angleRot_0, angleRot_1, myBorder, myFunc );
			}
			else{
				// The supplied border_value[0] is read as a packed RGB int, as in translateRGB.
				if( k3 == 0 ) myBorder = new double[]{ (new Color( border_value[0] ) ).getRed() };
				else if( k3 == 1 ) myBorder = new double[]{ (new Color( border_value[0] ) ).getGreen() };
				else if( k3 == 2 ) myBorder = new double[]{ (new Color( border_value[0] ) ).getBlue() };
				data_double[k3] = rotate( width, height, data_double[k3],
						phi, angleRot_0, angleRot_1, myBorder, myFunc );
			}
		}
		// convert back to RBG
		int[] data_out = new int[width*height];
		// Like translateRGB, the channels are clamped to 0..255 and repacked as opaque.
		for( int k4 = 0; k4 < width * height; k4++ ){
			int red = (int)Math.round( data_double[0][k4] );
			int green = (int)Math.round( data_double[1][k4] );
			int blue = (int)Math.round( data_double[2][k4] );
			red = (red > 0) ? red : 0;
			red = (red < 255) ? red : 255;
			green = (green > 0) ? green : 0;
			green = (green < 255) ? green : 255;
			blue = (blue > 0) ? blue : 0;
			blue = (blue < 255) ? blue : 255;
			data_out[k4] = (new Color( red, green, blue ) ).getRGB();
		}
		return data_out;

	}



	// 2D //
	//
	// rotate with specified angle "phi" of two-dimensional data "data_in"
	// of size "n1 x n2" around point "( center_0, center_1 )"
	// and polyfitting function "func".
	//
	// if data point rotate out of range, result is filled with "border_value"
	// whenever border_value==null, data_in border averages is used
	//
	public static double[] rotate( int n1,int n2,double[] data_in,
	                               double phi,double center_0,double center_1,
								   double[] border_value, xPolyfit2D func ) {
		// setup border_value if not specified
		if( border_value==null ) {
			// init border value
			border_value = new double[]{ 0 };
			// top
			for( int k2=0; k2<n1; k2++ )
				border_value[0] += data_in[k2];
			// bottom
			for( int k2=0; k2<n1; k2++ )
				border_value[0] += data_in[k2+(n2-1)*n1];
			// left
			for( int k1=0; k1<n2; k1++ )
				border_value[0] += data_in[k1*n1];
			// right
			for( int k1=0; k1<n2; k1++ )
				border_value[0] += data_in[(n1-1)+k1*n1];
			// equalize
			border_value[0] /= (double)(2*n1+2*n2);
		}
		// rotate data_in one by one to data_out
		double[] data_out = new double[n1*n2];
		// border where border_value
		if( border_value!=null && border_value.length>0 ) {
			for( int k2=0, k1; k2<n2; k2++ ) {
				for( k1=0; k1<n1; k1++ ) {
					// The center is rounded for the offset from the pixel but added back
					// unrounded, so a fractional center shifts the result by its fractional part;
					// e.g. center_0=2.5 gives data_in_0=k1-3 (Math.round rounds half up) plus 2.5.
					int data_in_0 = k1-(int)Math.round(center_0);
					int data_in_1 = k2-(int)Math.round(center_1);
					// This is the inverse mapping: for each output pixel it finds the source
					// position by rotating its offset by phi about the center, so every output
					// pixel gets exactly one value and no holes appear.
					double data_out_0 = data_in_0*Math.cos(phi)-data_in_1*Math.sin(phi)+center_0;
					double data_out_1 = data_in_0*Math.sin(phi)+data_in_1*Math.cos(phi)+center_1;
					// Unlike translate, this test uses the unrounded source position, so a point
					// at -0.2 goes to the border while translate would keep it.
					if( 0<=data_out_0 && data_out_0<n1 && 0<=data_out_1 && data_out_1<n2 )
						data_out[k1+k2*n1] = func.funcVal( data_in,n1,data_out_0,data_out_1 );
					else data_out[k1+k2*n1] = border_value[0];
				}
			}
		}
		else {
			// With no border value, funcVal is also called for source positions outside the grid,
			// so its behaviour there decides the result.
			for( int k2=0, k1; k2<n2; k2++ ) {
				for( k1=0; k1<n1; k1++ ) {
					int data_in_0 = k1-(int)Math.round(center_0);
					int data_in_1 = k2-(int)Math.round(center_1);
					double data_out_0 = data_in_0*Math.cos(phi)-data_in_1*Math.sin(phi)+center_0;
					double data_out_1 = data_in_0*Math.sin(phi)+data_in_1*Math.cos(phi)+center_1;
					data_out[k1+k2*n1] = func.funcVal( data_in,n1,data_out_0,data_out_1 );
				}
			}
		}
		return data_out;
	}
	
	
}
