package xjava.polyfit;
import xjava.math.xMath;

/**
 * Main class for transforming images and videos to other representations
 * (radial, circular, different resolution) with the help of different polynomial fitting kernels
 */
public class xTransformFuncF {
	
	/**
	 * Samples a diameter through (x, y) for each output row and returns a radius-angle image. The
	 * output is laid out row by row, with all depth frames of one row next to each other (index j
	 * + k*outWidth + i*outWidth*depth), not frame after frame like the input.
	 */
	public static float[] cart2cyl2(int width, int height, int depth, int outWidth, int outHeight, double x, double y, float[] data, xPolyfit2Df polyfit, boolean useBounds, boolean clamp) {
		// Twice the distance from the centre to the farthest corner, so a diameter of length
		// maxDim reaches every corner. For a 100x100 image centred at (50, 50) this is
		// 2*sqrt(2500+2500), about 141.4.
		double maxDim = 2*Math.sqrt(Math.pow(Math.max(x, width-x),2)+Math.pow(Math.max(y, height-y),2));
		float[] newFrames = new float[outWidth*depth*outHeight];
		float[] frame;
		int id;
		double[] cent;
		double u, alpha, xs, ys; 
		
		for (int k=0; k<depth; k++) {
			// The interpolator takes one 2-D frame, so each depth slice is copied out of the
			// frame-major input first.
			frame = new float[width*height];
			for (int i=0; i<width*height; i++)
				frame[i] = data[i+k*width*height];
			for (int i=0; i<outHeight; i++) {
				// Only a half-turn of angles is needed, because u is signed and each row already
				// covers both sides of the centre.
				alpha = Math.PI*i/outHeight;
				for (int j=0; j<outWidth; j++) {
					// Spreads the diameter evenly over the columns. With maxDim 141.4 and outWidth
					// 100, u runs from about -70.0 to +70.0 in steps of 1.414.
					u = (j-outWidth/2+0.5)*maxDim/outWidth;
					cent = xMath.pol2Cart(u, alpha);
					// The 0.5 shift turns a pixel-centre coordinate into the interpolator's sample
					// index.
					xs = cent[0]+x-0.5;
					ys = cent[1]+y-0.5;
					id=j+k*outWidth+i*outWidth*depth;
					newFrames[id] = polyfit.funcVal(frame, width, height, xs, ys, useBounds, clamp);
				}
			}
		}
		return newFrames;
	}

	/**
	 * Same sampling as the overload above, but samples that fall outside the source image get
	 * outOfRange instead of an interpolated value.
	 */
	public static float[] cart2cyl2(int width, int height, int depth, int outWidth, int outHeight, double x, double y, float[] data, float outOfRange, xPolyfit2Df polyfit, boolean useBounds, boolean clamp) {
		double maxDim = 2*Math.sqrt(Math.pow(Math.max(x, width-x),2)+Math.pow(Math.max(y, height-y),2));
		float[] newFrames = new float[outWidth*depth*outHeight];
		float[] frame;
		int id;
		double[] cent;
		double u, alpha, xs, ys; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<width*height; i++)
				frame[i] = data[i+k*width*height];
			for (int i=0; i<outHeight; i++) {
				alpha = Math.PI*i/outHeight;
				for (int j=0; j<outWidth; j++) {
					u = (j-outWidth/2+0.5)*maxDim/outWidth;
					cent = xMath.pol2Cart(u, alpha);
					xs = cent[0]+x-0.5;
					ys = cent[1]+y-0.5;
					id=j+k*outWidth+i*outWidth*depth; 
					// Half-open bounds: a coordinate equal to width or height counts as outside.
					if (0 <= xs && xs < width && 0 <= ys && ys < height)
						newFrames[id] = polyfit.funcVal(frame, width, height, xs, ys, useBounds, clamp);
					else
						newFrames[id] = outOfRange;
				}
			}
		}
		return newFrames;
	}
	
	/**
	 * If boundCond is null, the fill value becomes the mean of the last radial column over all
	 * rows and frames. Otherwise its first element is used.
	 */
	public static float[] cyl2cart(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, float[] boundCond, xPolyfit2Df polyfit) {
		// default boundary value: mean of the outermost radial column
		if (boundCond == null) {
			boundCond = new float[] {0.0f};
			for (int j=0; j<height; j++) {
				for (int k=0; k<depth; k++) 
					boundCond[0] += data[width-1+j*width+k*width*height];
			}
			boundCond[0] /= height*depth;
		}
		if (boundCond != null && boundCond.length > 0)
			return cyl2cart(width, height, outWidth, outHeight, depth, x, y, data, boundCond[0], polyfit);
		return cyl2cart(width, height, outWidth, outHeight, depth, x, y, data, polyfit);
	}

	/**
	 * Inverse of a radius-only cylinder image. Column index is proportional to the distance from
	 * (x, y), and the row index covers a full turn of angle.
	 */
	public static float[] cyl2cart(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, xPolyfit2Df polyfit) {
		// Distance from (x, y) to the farthest output corner, not doubled, because the columns
		// here hold a radius rather than a diameter.
		double maxDim = Math.sqrt(Math.pow(Math.max(x, outWidth-x),2)+Math.pow(Math.max(y, outHeight-y),2));
		float[] newFrames = new float[outWidth*outHeight*depth];
		float[] frame;
		int id;
		double[] pol;
		double dst, alpha; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<width*height; i++)
				frame[i] = data[i+k*width*height];
			for (int i=0; i<outHeight; i++) {
				for (int j=0; j<outWidth; j++) {
					pol = xMath.cart2Pol(j-x+0.5, i-y+0.5);
					dst = pol[0];
					alpha = pol[1];
					id=j+i*outWidth+k*outWidth*outHeight;
					// Maps distance 0..maxDim to columns -0.5..width-0.5, and angle 0..2π to rows
					// 0..height.
					newFrames[id] = polyfit.funcVal(frame, width, dst/maxDim*width-0.5, height/(2*Math.PI)*alpha);
				}
			}
		}
		return newFrames;
	}

	public static float[] cyl2cart(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, float outOfRange, xPolyfit2Df polyfit) {
		double maxDim = Math.sqrt(Math.pow(Math.max(x, outWidth-x),2)+Math.pow(Math.max(y, outHeight-y),2));
		float[] newFrames = new float[outWidth*outHeight*depth];
		float[] frame;
		int id;
		double[] pol;
		double dst, alpha, xs, ys; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<width*height; i++)
				frame[i] = data[i+k*width*height];
			for (int i=0; i<outHeight; i++) {
				for (int j=0; j<outWidth; j++) {
					pol = xMath.cart2Pol(j-x+0.5, i-y+0.5);
					dst = pol[0];
					alpha = pol[1];
					xs = dst/maxDim*width-0.5;
					ys = height/(2*Math.PI)*alpha;
					id=j+i*outWidth+k*outWidth*outHeight; 
					if (0 <= xs && xs < width && 0 <= ys && ys < height)
						newFrames[id] = (float)polyfit.funcVal(frame, width, xs, ys);
					else
						newFrames[id] = outOfRange;
				}
			}
		}
		return newFrames;
	}

	/**
	 * The centre is always the middle of the output image; the x and y arguments are not read.
	 * maxDistance is half the output diagonal.
	 */
	public static float[] cyl2cart(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, xPolyfit3Df polyfit) {
		double maxDistance = Math.sqrt(outWidth*outWidth + outHeight*outHeight)/2.0;
		float[] transformed = new float[outWidth*outHeight*depth];
		for (int d=0; d<depth; d++)
		{
			for (int j=0 ; j<outHeight ; j++)
			{
				for (int i=0 ; i<outWidth ; i++)
				{
					double[] polar = xMath.cart2Pol(i - outWidth / 2. + 0.5, j - outHeight / 2. + 0.5);
					double radius = polar[0]/maxDistance*width;
					double angle = height/(2*Math.PI)*polar[1];
					
					transformed[i+j*outWidth+d*outWidth*outHeight] = (float) polyfit.funcVal(data, width, height, radius-0.5, angle, d);
				}
			}
		}
		return transformed;
	}

	/**
	 * Inverse of cart2cyl2. If boundCond is null, the fill value defaults to the mean of the last
	 * column.
	 */
	public static float[] cyl2cart2(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, float[] boundCond, xPolyfit2Df polyfit, boolean useBounds, boolean clamp) {
		// default boundary value: mean of the outermost radial column
		if (boundCond == null) {
			boundCond = new float[] {0.0f};
			for (int j=0; j<height; j++) {
				for (int k=0; k<depth; k++) 
					boundCond[0] += data[width-1+j*width+k*width*height];
			}
			boundCond[0] /= height*depth;
		}
		if (boundCond != null && boundCond.length > 0)
			return cyl2cart2(width, height, outWidth, outHeight, depth, x, y, data, boundCond[0], polyfit, useBounds, clamp);
		return cyl2cart2(width, height, outWidth, outHeight, depth, x, y, data, polyfit, useBounds, clamp);
	}
	public static float[] cyl2cart2(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, float outOfRange, xPolyfit2Df polyfit) {
		return cyl2cart2(width, height, outWidth, outHeight, depth, x, y, data, outOfRange, polyfit, false, false);
	}
	/**
	 * Reads the row-interleaved layout that cart2cyl2 writes (index j + k*width + i*width*depth)
	 * and returns frames one after another.
	 */
	public static float[] cyl2cart2(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, xPolyfit2Df polyfit, boolean useBounds, boolean clamp) {
		// Uses the same doubled span as cart2cyl2, so the centre of the diameter lands at column
		// width/2.
		double maxDim = 2*Math.sqrt(Math.pow(Math.max(x, outWidth-x),2)+Math.pow(Math.max(y, outHeight-y),2));
		float[] newFrames = new float[outWidth*outHeight*depth];
		float[] frame;
		int[] ids = new int[outWidth*outHeight*depth];
		int id;
		double[] pol;
		double dst, alpha, xs, ys; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<height; i++)
				for (int j=0; j<width; j++)
					frame[j+i*width] = data[j+k*width+i*width*depth];
			for (int i=0; i<outHeight; i++) {
				for (int j=0; j<outWidth; j++) {
					pol = xMath.cart2Pol(j-x+0.5, i-y+0.5);
					dst = pol[0];
					alpha = pol[1];
					// Distance 0 maps to the middle column, and distance maxDim/2 maps to the
					// right edge.
					xs = dst/maxDim*width+width/2-0.5;
					// lower half-plane maps to the mirrored side of the diameter
					if (alpha>Math.PI) {
						alpha -= Math.PI;
						// Mirroring flips which half of the diameter is used, so points opposite
						// each other share a row but sit on opposite sides of the middle.
						xs = width - xs;
					}
					// After folding, the angle lies in 0..π, which spans rows 0..height.
					ys = height/Math.PI*alpha;
					id=j+i*outWidth+k*outWidth*outHeight;
					newFrames[id] = (float)polyfit.funcVal(frame, width, height, xs, ys, useBounds, clamp);
				}
			}
		}
		return newFrames;
	}

	/**
	 * Same mapping as the overload above, but points that fall outside the source image get
	 * outOfRange.
	 */
	public static float[] cyl2cart2(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, float outOfRange, xPolyfit2Df polyfit, boolean useBounds, boolean clamp) {
		double maxDim = 2*Math.sqrt(Math.pow(Math.max(x, outWidth-x),2)+Math.pow(Math.max(y, outHeight-y),2));
		float[] newFrames = new float[outWidth*outHeight*depth];
		float[] frame;
		int[] ids = new int[outWidth*outHeight*depth];
		int id;
		double[] pol;
		double dst, alpha, xs, ys; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<height; i++)
				for (int j=0; j<width; j++)
					frame[j+i*width] = data[j+k*width+i*width*depth];
			for (int i=0; i<outHeight; i++) {
				for (int j=0; j<outWidth; j++) {
					pol = xMath.cart2Pol(j-x+0.5, i-y+0.5);
					dst = pol[0];
					alpha = pol[1];
					xs = dst/maxDim*width+width/2-0.5;
					// lower half-plane maps to the mirrored side of the diameter
					if (alpha>Math.PI) {
						alpha -= Math.PI;
						xs = width - xs;
					}
					ys = height/Math.PI*alpha;
					id=j+i*outWidth+k*outWidth*outHeight;
					if (0 <= xs && xs < width && 0 <= ys && ys < height)
						newFrames[id] = (float)polyfit.funcVal(frame, width, height, xs, ys, useBounds, clamp);
					else
						newFrames[id] = outOfRange;
				}
			}
		}
		return newFrames;
	}

	/**
	 * Like cart2cyl2 with bounds, but the rows span 1.5π. The last third of the rows repeats the
	 * first half-turn with the diameter reversed, giving an overlap that xcyl2cart2 blends.
	 */
	public static float[] xcart2cyl2(int width, int height, int depth, int outWidth, int outHeight, double x, double y, float[] data, float outOfRange, xPolyfit2Df polyfit) {
		double maxDim = 2*Math.sqrt(Math.pow(Math.max(x, width-x),2)+Math.pow(Math.max(y, height-y),2));
		float[] newFrames = new float[outWidth*depth*outHeight];
		float[] frame;
		int id;
		double[] cent;
		double u, alpha, xs, ys; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<width*height; i++)
				frame[i] = data[i+k*width*height];
			for (int i=0; i<outHeight; i++) {
				// Row i has angle 1.5π*i/outHeight. With outHeight 90, row 60 is at angle π.
				alpha = 1.5*i*Math.PI/outHeight;
				for (int j=0; j<outWidth; j++) {
					u = (j-outWidth/2+0.5)*maxDim/outWidth;
					cent = xMath.pol2Cart(u, alpha);
					xs = cent[0]+x-0.5;
					ys = cent[1]+y-0.5;
					id=j+k*outWidth+i*outWidth*depth; 
					if (0 <= xs && xs < width && 0 <= ys && ys < height)
						newFrames[id] = (float)polyfit.funcVal(frame, width, xs, ys);
					else
						newFrames[id] = outOfRange;
				}
			}
		}
		return newFrames;
	}

	/**
	 * Inverse of xcart2cyl2. It first works on a copy of the input, so the caller's array is left
	 * unchanged.
	 */
	public static float[] xcyl2cart2(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, float outOfRange, xPolyfit2Df polyfit) {
		float[] data0 = new float[data.length];
		int u;
		for (int a=0; a< data.length; a++) data0[a] = data[a];
		// blend the first third of the rows with the mirrored last third
		for (int i=0; i < height/3; i++) {
			for (int j=0; j < depth; j++) {
				for (int k=0; k < width; k++) {
					data0[k+j*width+i*width*depth] *= i*3f/height;
					u = Math.round(i + 2f*height/3);
					// Reads from the original data, not data0, so rows that were already blended
					// do not feed back into the result.
					data0[k+j*width+i*width*depth] += (1 - i*3f/height) * data[width-1-k+j*width+u*width*depth];
				}
			}
		}
		data = data0;
		
		double maxDim = 2*Math.sqrt(Math.pow(Math.max(x, outWidth-x),2)+Math.pow(Math.max(y, outHeight-y),2));
		float[] newFrames = new float[outWidth*outHeight*depth];
		float[] frame;
		int[] ids = new int[outWidth*outHeight*depth];
		int id;
		double[] pol;
		double dst, alpha, xs, ys; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<height; i++)
				for (int j=0; j<width; j++)
					frame[j+i*width] = data[j+k*width+i*width*depth];
			for (int i=0; i<outHeight; i++) {
				for (int j=0; j<outWidth; j++) {
					pol = xMath.cart2Pol(j-x+0.5, i-y+0.5);
					dst = pol[0];
					alpha = pol[1];
					xs = dst/maxDim*width+width/2-0.5;
					if (alpha>Math.PI) {
						alpha -= Math.PI;
						xs = width - xs;
					}
					ys = height/Math.PI*alpha;
					// Rows span 1.5π rather than π, so angles 0..π use only the first two thirds
					// of the rows.
					ys /= 1.5;
					id=j+i*outWidth+k*outWidth*outHeight;
					if (0 <= xs && xs < width && 0 <= ys && ys < height)
						newFrames[id] = (float)polyfit.funcVal(frame, width, xs, ys);
					else
						newFrames[id] = outOfRange;
				}
			}
		}
		return newFrames;
	}


	/**
	 * Samples spherical shells around (x, y, z). Columns hold the radius, rows a full turn of
	 * alpha, and depth slices theta over 0..π.
	 */
	public static float[] cart2spher(int width, int height, int depth, int outWidth, int outHeight, int outDepth, double x, double y, double z, float[] data, float[] boundCond, xPolyfit3Df polyfit) {
		// default boundary value: mean over all six faces of the volume
		if (boundCond == null) {
			boundCond = new float[] {0.0f};
			for (int j=0; j<width; j++) {
				for (int k=0; k<height; k++) 
					boundCond[0] += data[j+k*width];
			}
			for (int j=0; j<width; j++) {
				for (int k=0; k<height; k++) 
					boundCond[0] += data[j+k*width+(depth-1)*width*height];
			}
			for (int j=0; j<width; j++) {
				for (int k=0; k<depth; k++) 
					boundCond[0] += data[j+k*width*height];
			}
			for (int j=0; j<width; j++) {
				for (int k=0; k<depth; k++) 
					boundCond[0] += data[j+(height-1)*width+k*width*height];
			}
			for (int j=0; j<height; j++) {
				for (int k=0; k<depth; k++) 
					boundCond[0] += data[j*width+k*width*height];
			}
			for (int j=0; j<height; j++) {
				for (int k=0; k<depth; k++) 
					boundCond[0] += data[width-1+j*width+k*width*height];
			}
			boundCond[0] /= 2*width*height+2*width*depth+2*height*depth;
		}
		if (boundCond != null && boundCond.length > 0)
			return cart2spher(width, height, depth, outWidth, outHeight, outDepth, x, y, z, data, boundCond[0], polyfit);
		return cart2spher(width, height, depth, outWidth, outHeight, outDepth, x, y, z, data, polyfit);
	}

	public static float[] cart2spher(int width, int height, int depth, int outWidth, int outHeight, int outDepth, double x, double y, double z, float[] data, xPolyfit3Df polyfit) {
		// Distance from the centre to the farthest corner of the volume, so the last shell reaches
		// every corner.
		double maxDim = Math.sqrt(Math.pow(Math.max(x, width-x),2)+Math.pow(Math.max(y, height-y),2)+Math.pow(Math.max(z, depth-z),2));
		float[] newFrames = new float[outWidth*outHeight*outDepth];
		int id;
		double[] cent;
		double radius, alpha, theta, xs, ys, zs; 
		
		for (int k=0; k<outDepth; k++) {
			theta = Math.PI*k/outDepth;
			for (int i=0; i < outHeight; i++) {
				alpha = 2*Math.PI*i/outHeight;
				for (int j=0; j<outWidth; j++) {
					// The radius starts half a step out, so the column width is never sampled at
					// radius 0.
					radius = (j+0.5)*maxDim/outWidth;
					cent = xMath.spher2Cart(radius, alpha, theta);
					xs = cent[0]+x-0.5;
					ys = cent[1]+y-0.5;
					zs = cent[2]+z-0.5;
					id=j+i*outWidth+k*outWidth*outHeight;
					newFrames[id] = polyfit.funcVal(data, width, height, xs, ys, zs);
				}
			}
		}
		return newFrames;
	}

	/**
	 * Same sampling as the overload above, but points outside the volume get boundCond.
	 */
	public static float[] cart2spher(int width, int height, int depth, int outWidth, int outHeight, int outDepth, double x, double y, double z, float[] data, float boundCond, xPolyfit3Df polyfit) {
		double maxDim = Math.sqrt(Math.pow(Math.max(x, width-x),2)+Math.pow(Math.max(y, height-y),2)+Math.pow(Math.max(z, depth-z),2));
		float[] newFrames = new float[outWidth*outHeight*outDepth];
		int id;
		double[] cent;
		double radius, alpha, theta, xs, ys, zs; 
		
		for (int k=0; k<outDepth; k++) {
			theta = Math.PI*k/outDepth;
			for (int i=0; i < outHeight; i++) {
				alpha = 2*Math.PI*i/outHeight;
				for (int j=0; j<outWidth; j++) {
					radius = (j+0.5)*maxDim/outWidth;
					cent = xMath.spher2Cart(radius, alpha, theta);
					xs = cent[0]+x-0.5;
					ys = cent[1]+y-0.5;
					zs = cent[2]+z-0.5;
					id=j+i*outWidth+k*outWidth*outHeight;
					if (0 <= xs && xs < width && 0 <= ys && ys < height && 0 <= zs && zs < depth)
						newFrames[id] = polyfit.funcVal(data, width, height, xs, ys, zs);
					else
						newFrames[id] = boundCond;
				}
			}
		}
		return newFrames;
	}

	/**
	 * If boundCond is null, the fill value defaults to the mean of the outermost radius column
	 * over all angles.
	 */
	public static float[] spher2cart(int width, int height, int depth, int outWidth, int outHeight, int outDepth, double x, double y, double z, float[] data, float[] boundCond, xPolyfit3Df polyfit) {
		// default boundary value: mean of the outermost radial shell
		if (boundCond == null) {
			boundCond = new float[] {0.0f};
			for (int j=0; j<depth; j++) {
				for (int k=0; k<height; k++) 
					boundCond[0] += data[width-1+k*width+j*width*height];
			}
			boundCond[0] /= depth*height;
		}
		if (boundCond != null && boundCond.length > 0)
			return spher2cart(width, height, depth, outWidth, outHeight, outDepth, x, y, z, data, boundCond[0], polyfit);
		return spher2cart(width, height, depth, outWidth, outHeight, outDepth, x, y, z, data, polyfit);
	}

	public static float[] spher2cart(int width, int height, int depth, int outWidth, int outHeight, int outDepth, double x, double y, double z, float[] data, xPolyfit3Df polyfit) {
		double maxDim = Math.sqrt(Math.pow(Math.max(x, outWidth-x),2)+Math.pow(Math.max(y, outHeight-y),2)+Math.pow(Math.max(z, outDepth-z),2));
		float[] newFrames = new float[outWidth*outHeight*outDepth];
		int id;
		double[] cent;
		double dst, alpha, theta; 
		
		for (int k=0; k<outDepth; k++) {
			for (int i=0; i< outHeight; i++) {
				for (int j=0; j<outWidth; j++) {
					cent = xMath.cart2Spher(j-x+0.5, i-y+0.5, k-z+0.5);
					dst = cent[0];
					alpha = cent[1];
					theta = cent[2];
					id=j+i*outWidth+k*outWidth*outHeight;
					// Maps distance to columns, alpha over 2π to rows, and theta over π to slices.
					// These are the inverse of the cart2spher scales.
					newFrames[id] = polyfit.funcVal(data, width, height, dst/maxDim*width-0.5, height/(2*Math.PI)*alpha, depth/Math.PI*theta);
				}
			}
		}
		return newFrames;
	}

	public static float[] spher2cart(int width, int height, int depth, int outWidth, int outHeight, int outDepth, double x, double y, double z, float[] data, float boundCond, xPolyfit3Df polyfit) {
		double maxDim = Math.sqrt(Math.pow(Math.max(x, outWidth-x),2)+Math.pow(Math.max(y, outHeight-y),2)+Math.pow(Math.max(z, outDepth-z),2));
		float[] newFrames = new float[outWidth*outHeight*outDepth];
		int id;
		double[] cent;
		double dst, alpha, theta, xs, ys, zs; 
		
		for (int k=0; k<outDepth; k++) {
			for (int i=0; i< outHeight; i++) {
				for (int j=0; j<outWidth; j++) {
					cent = xMath.cart2Spher(j-x+0.5, i-y+0.5, k-z+0.5);
					dst = cent[0];
					alpha = cent[1];
					theta = cent[2];
					xs = dst/maxDim*width-0.5;
					ys = height/(2*Math.PI)*alpha;
					zs = depth/Math.PI*theta;
					id=j+i*outWidth+k*outWidth*outHeight;
					// Points that map outside the spherical volume, including distances beyond the
					// last shell, get boundCond.
					if (0 <= xs && xs < width && 0 <= ys && ys < height && 0 <= zs && zs < depth)
						newFrames[id] = polyfit.funcVal(data, width, height, xs, ys, zs);
					else
						newFrames[id] = boundCond;
				}
			}
		}
		return newFrames;
	}

}
