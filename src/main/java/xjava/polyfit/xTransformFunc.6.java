package xjava.polyfit;
import xjava.math.xMath;

/**
 * Coordination transform func interface:
 * 1. pol2cart/pol2cart2: cylindrical symmetric transform
 * 2. cart2cyl/cart2cyl2/cyl2cart: 3D cartesian coordination to 2/3D cylindrical coodination and back
 */
public class xTransformFunc{
	
	/**
	 * 按输入数据类型分派<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param fill   fill value array, or null
	 * @param poly   polynomial fit object
	 *
	 * @see #pol2cart(int,int,int,int,double,double,int[],int[],xPolyfit2D)
	 * @see #pol2cart(int,int,int,int,double,double,double[],double[],xPolyfit2D)
	 * @see #pol2cart(int,int,int,int,double,double,double[],xPolyfit2D)
	 */
	public static Object pol2cart(int nx, int ny, int outW, int outH, double cx, double cy, Object data, Object fill, xPolyfit2D poly){
		// Dispatch is by runtime array type. A null fill is allowed with either element type, but
		// mixing an int[] data with a double[] fill falls through to the exception.
		if ((data instanceof int[]) && ((fill == null) || (fill instanceof int[]))){
			return pol2cart(nx, ny, outW, outH, cx, cy, (int[])data, (int[])fill, poly);
		} else if ((data instanceof double[]) && ((fill == null) || (fill instanceof double[]))){
			return pol2cart(nx, ny, outW, outH, cx, cy, (double[])data, (double[])fill, poly);
		} else if ((data instanceof double[]) && ((fill == null) || (fill instanceof double[]))){
			double[] dd = new double[((double[])data).length];
			for (int i = 0; i < ((double[])data).length; i++){
				dd[i] = ((double[])data)[i];
			}
			double[] fd = null;
			if (fill != null){
				fd = new double[((double[])fill).length];
				for (int i = 0; i < ((double[])fill).length; i++){
					fd[i] = ((double[])fill)[i];
				}
			}
			
			return pol2cart(nx, ny, outW, outH, cx, cy, (double[])dd, (double[])fd, poly);
		} else {
			// A null data reaches this branch and fails on getClass() with a NullPointerException
			// rather than this message.
			throw new IllegalArgumentException("invalid data type "+data.getClass()+" for \"cart2pol\"");
		}
	}
	
	/**
	 * fill为null时取输入数据最后一列的均值作为填充值<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param fill   fill value array, or null
	 * @param poly   polynomial fit object
	 *
	 * @see #pol2cart(int,int,int,int,double,double,double[],double,xPolyfit2D)
	 */
	public static double[] pol2cart(int nx, int ny, int outW, int outH, double cx, double cy, double[] data, double[] fill, xPolyfit2D poly){
		// With no fill given, the mean of the last column (x = nx-1) over all ny rows is used,
		// which is the outermost radius in this layout. This assumes ny > 0; ny = 0 divides by
		// zero and gives NaN.
		if (fill == null){
			fill = new double[]{ 0 };
			for (int j = 0; j < ny; j++){
				fill[0] += data[nx-1+j*nx];
			}
			fill[0] /= ny;
		}
		// A non-null fill always has at least one element after the step above unless an empty
		// array was passed, in which case the overload without fill is used and nothing is
		// clipped.
		if ((fill != null) && (fill.length > 0)){ return pol2cart(nx, ny, outW, outH, cx, cy, data, fill[0], poly); }
		else { return pol2cart(nx, ny, outW, outH, cx, cy, data, poly); }
	}
	
	/**
	 * 将极坐标数据映射到直角坐标系<br>
	 * 映射后图像为点坐标图，非格子图，但这样可能更适合查看<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param poly   polynomial fit object
	 *
	 * @see #pol2cart(int,int,int,int,double,double,double[],double,xPolyfit2D)
	 */
	public static double[] pol2cart(int nx, int ny, int outW, int outH, double cx, double cy, double[] data, xPolyfit2D poly){
		// The radius scale is the distance from the center to the farthest output corner, so the
		// whole output rectangle maps into the input radius range. For example, cx=3, cy=4 and
		// outW=outH=10 give fr = sqrt(7²+6²) ≈ 9.22.
		double fr = Math.sqrt(Math.pow(Math.max(cx,outW-cx),2)+Math.pow(Math.max(cy,outH-cy),2));
		
		double[] out = new double[outW*outH];
		for (int iy = 0; iy < outH; iy++){
			for (int ix = 0; ix < outW; ix++){
				// Pixel centers are taken relative to the output image middle (outW/2, outH/2),
				// not to cx/cy. Here cx/cy only enter through fr.
				double[] pol = xMath.cart2Pol(ix-outW/2.0+0.5,iy-outH/2.0+0.5);
				// The radius is scaled to [0, nx) with a half-pixel shift back to sample centers.
				// The angle is scaled so a full turn of 2π spans ny rows, and pol[1] is used as
				// returned by xMath.cart2Pol.
				double xx = pol[0]/fr*nx-0.5, yy = ny/(2*Math.PI)*pol[1];
				out[ix+iy*outW] = poly.funcVal(data, nx, xx, yy);
			}
		}
		
		return out;
	}

	/**
	 * 将极坐标数据映射到直角坐标系<br>
	 * 映射后图像为格子图，非点坐标图<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param fill   fill value
	 * @param poly   polynomial fit object
	 *
	 * @see #pol2cart(int,int,int,int,double,double,double[],double[],xPolyfit2D)
	 */
	public static double[] pol2cart(int nx, int ny, int outW, int outH, double cx, double cy, double[] data, double fill, xPolyfit2D poly){
		double fr = Math.sqrt(Math.pow(Math.max(cx,outW-cx),2)+Math.pow(Math.max(cy,outH-cy),2));
		
		double[] out = new double[outW*outH];
		for (int iy = 0; iy < outH; iy++){
			for (int ix = 0; ix < outW; ix++){
				// The +0.5 places each output sample at its pixel center, measured from (cx, cy).
				double xd = ix-cx+0.5, yd = iy-cy+0.5;
				
				// (R, θ) coordination
				double[] rt = xMath.cart2Pol(xd,yd); // 极径在转化团值原点的直角坐标图内才有数据值
				// This uses the same radius and angle scaling as the point version: radius over fr
				// maps to X, and the angle over 2π maps to ny rows.
				double xx = rt[0]/fr*nx-0.5, yy = ny/(2*Math.PI)*rt[1];
				// Samples whose fractional index falls outside the input grid get the fill value
				// instead of being evaluated by poly.
				if ((0 <= xx) && (xx < nx) && (0 <= yy) && (yy < ny)){
					out[ix+iy*outW] = poly.funcVal(data, nx, xx, yy);
				} else { out[ix+iy*outW] = fill; }
			}
		}
		
		return out;
	}

	/**
	 * 将极坐标数据映射到直角坐标系<br>
	 * 二次对称映射<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param poly   polynomial fit object
	 *
	 * @see #pol2cart2(int,int,int,int,double,double,double[],double,xPolyfit2D)
	 */
	public static double[] pol2cart2(int nx, int ny, int outW, int outH, double cx, double cy, double[] data, xPolyfit2D poly){
		// The doubled radius scale lets one input row span a full diameter. Radius 0 lands at
		// column nx/2, and the two halves of a diameter occupy the two sides of X.
		double fr = 2*Math.sqrt(Math.pow(Math.max(cx,outW-cx),2)+Math.pow(Math.max(cy,outH-cy),2));
		
		double[] out = new double[outW*outH];
		for (int iy = 0; iy < outH; iy++){
			for (int ix = 0; ix < outW; ix++){
				double[] pol = xMath.cart2Pol(ix-cx+0.5,iy-cy+0.5);
				// Integer nx/2 truncates, so for odd nx the center sits half a column left. For
				// example, nx=5 gives center column 2, minus 0.5 for the sample shift, so 1.5.
				double xx = pol[0]/fr*nx+nx/2-0.5;
				// Angles past π are folded onto [0, π] with X mirrored, so opposite directions
				// share a row and read from the opposite half of it. The mirror is nx-xx, not
				// nx-1-xx.
				if (pol[1] > Math.PI){
					pol[1] -= Math.PI;
					xx = nx-xx;
				}
				// The angle spans only π here, so ny rows cover half a turn.
				out[ix+iy*outW] = poly.funcVal(data, nx, xx, ny/Math.PI*pol[1]);
			}
		}
		
		return out;
	}	
	
	/**
	 * 将极坐标数据映射到直角坐标系<br>
	 * 二次对称，并填充空余<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param fill   fill value
	 * @param poly   polynomial fit object
	 *
	 * @see #pol2cart2(int,int,int,int,double,double,double[],xPolyfit2D)
	 */
	public static double[] pol2cart2(int nx, int ny, int outW, int outH, double cx, double cy, double[] data, double fill, xPolyfit2D poly){
		double fr = 2*Math.sqrt(Math.pow(Math.max(cx,outW-cx),2)+Math.pow(Math.max(cy,outH-cy),2));
		
		double[] out = new double[outW*outH];
		for (int iy = 0; iy < outH; iy++){
			for (int ix = 0; ix < outW; ix++){
				double xd = ix-cx+0.5, yd = iy-cy+0.5;
				
				// (R, θ) coordination
				double[] rt = xMath.cart2Pol(xd,yd); // 极径在转化团值原点的直角坐标图内才有数据值
				double xx = rt[0]/fr*nx+nx/2-0.5;
				// The same half-turn folding as pol2cart2 applies: the angle is reduced by π and
				// the radius index is mirrored across the row.
				if (rt[1] > Math.PI){
					rt[1] -= Math.PI;
					xx = nx-xx;
				}
				// Row index for the folded angle, with π spread over ny rows.
				double yy = ny/Math.PI*rt[1];
				// Anything outside the grid after folding takes the fill value.
				if ((0 <= xx) && (xx < nx) && (0 <= yy) && (yy < ny)){
					out[ix+iy*outW] = poly.funcVal(data, nx, xx, yy);
				} else { out[ix+iy*outW] = fill; }
			}
		}
		
		return out;
	}

	/**
	 * fill为null时取输入数据四周边界的均值作为填充值<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param fill    fill value array, or null
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl(int,int,int,int,int,double,double,double[],double[],xPolyfit3D)
	 * @see #cart2cyl(int,int,int,int,int,double,double,double[],xPolyfit3D)
	 */
	public static double[] cart2cyl(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, double[] fill, xPolyfit2D poly){
		// With no fill given, the mean over the four side faces of the volume (y=0, y=ny-1, x=0,
		// x=nx-1, across all z) is used. Corner columns are counted twice, matching the divisor
		// 2*nx*nz+2*ny*nz.
		if (fill == null){
			fill = new double[]{ 0 };
			for (int ix = 0; ix < nx; ix++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[ix+iz*nx*ny];
				}
			}
			for (int ix = 0; ix < nx; ix++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[ix+(ny-1)*nx+iz*nx*ny];
				}
			}
			for (int iy = 0; iy < ny; iy++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[iy*nx+iz*nx*ny];
				}
			}
			for (int iy = 0; iy < ny; iy++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[nx-1+iy*nx+iz*nx*ny];
				}
			}
			// The divisor equals the number of terms added above. For example, nx=4, ny=3, nz=2
			// gives 16+12 = 28 samples.
			fill[0] /= (2*nx*nz+2*ny*nz);
		}
		if ((fill != null) && (fill.length > 0)){ return cart2cyl(nx, ny, nz, outR, outT, cx, cy, data, fill[0], poly); }
		else { return cart2cyl(nx, ny, nz, outR, outT, cx, cy, data, poly); }
	}
	
	/**
	 * 直角坐标映射到柱坐标数据<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl(int,int,int,int,int,double,double,double[],double[],xPolyfit2D)
	 */
	public static double[] cart2cyl(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, xPolyfit2D poly){
		// Here the radius scale is measured in the input grid, as the distance from (cx, cy) to
		// the farthest input corner, so outR radii cover the whole input slice.
		double fr = Math.sqrt(Math.pow(Math.max(cx,nx-cx),2)+Math.pow(Math.max(cy,ny-cy),2));
		
		double[] out = new double[outR*outT*nz];
		for (int iz = 0; iz < nz; iz++){
			// Each z-slice is copied out so poly.funcVal sees a single nx*ny plane.
			double[] d = new double[nx*ny];
			for (int i = 0; i < nx*ny; i++){ d[i] = data[i+iz*nx*ny]; }
			
			for (int it = 0; it < outT; it++){
				for (int ir = 0; ir < outR; ir++){
					// Radii are sampled at bin centers (ir+0.5). Angles start at 0 and step
					// 2π/outT without reaching 2π, so there is no duplicated seam row.
					double[] rt = xMath.pol2Cart((ir+0.5)*fr/outR, it*2*Math.PI/outT);
					
					// The -0.5 turns a continuous position back into a sample index with centers
					// at integers.
					double xx = rt[0]+cx-0.5, yy = rt[1]+cy-0.5;
					// The output layout is radius fastest, then theta, then z.
					out[ir+it*outR+iz*outR*outT] = poly.funcVal(d, nx, xx, yy);
				}
			}
		}
		
		return out;
	}
	
	/**
	 * 直角坐标映射到柱坐标数据<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param fill    fill value
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl(int,int,int,int,int,double,double,double[],double[],xPolyfit2D)
	 */
	public static double[] cart2cyl(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, double fill, xPolyfit2D poly){
		double fr = Math.sqrt(Math.pow(Math.max(cx,nx-cx),2)+Math.pow(Math.max(cy,ny-cy),2));
		
		double[] out = new double[outR*outT*nz];
		for (int iz = 0; iz < nz; iz++){
			double[] d = new double[nx*ny];
			for (int i = 0; i < nx*ny; i++){ d[i] = data[i+iz*nx*ny]; }

			for (int it = 0; it < outT; it++){
				for (int ir = 0; ir < outR; ir++){
					double[] rt = xMath.pol2Cart((ir+0.5)*fr/outR, it*2*Math.PI/outT);
					
					double xx = rt[0]+cx-0.5, yy = rt[1]+cy-0.5;
					// Positions outside the input slice get the fill value rather than an
					// extrapolated fit.
					if ((0 <= xx) && (xx < nx) && (0 <= yy) && (yy < ny)){
						out[ir+it*outR+iz*outR*outT] = poly.funcVal(d, nx, xx, yy);
					} else { out[ir+it*outR+iz*outR*outT] = fill; }
				}
			}
		}
		
		return out;
	}

	/**
	 * fill为null时取输入数据四周边界的均值作为填充值（三维插值）<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param fill    fill value array, or null
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl(int,int,int,int,int,double,double,double[],xPolyfit3D)
	 */
	public static double[] cart2cyl(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, double[] fill, xPolyfit3D poly){
		// This uses the same side-face mean as the 2D-fit overload, over y=0, y=ny-1, x=0 and
		// x=nx-1 across all z.
		if (fill == null){
			fill = new double[]{ 0 };
			for (int ix = 0; ix < nx; ix++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[ix+iz*nx*ny];
				}
			}
			for (int ix = 0; ix < nx; ix++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[ix+(ny-1)*nx+iz*nx*ny];
				}
			}
			for (int iy = 0; iy < ny; iy++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[iy*nx+iz*nx*ny];
				}
			}
			for (int iy = 0; iy < ny; iy++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[nx-1+iy*nx+iz*nx*ny];
				}
			}
			fill[0] /= (2*nx*nz+2*ny*nz);
		}
		if ((fill != null) && (fill.length > 0)){ return cart2cyl(nx, ny, nz, outR, outT, cx, cy, data, fill, poly); }
		else { return cart2cyl(nx, ny, nz, outR, outT, cx, cy, data, poly); }
	}
	
	/**
	 * 直角坐标映射到柱坐标数据（三维插值）<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl(int,int,int,int,int,double,double,double[],double[],xPolyfit3D)
	 */
	public static double[] cart2cyl(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, xPolyfit3D poly){
		double fr = Math.sqrt(Math.pow(Math.max(cx,nx-cx),2)+Math.pow(Math.max(cy,ny-cy),2));
		
		double[] out = new double[outR*outT*nz];
		for (int iz = 0; iz < nz; iz++){
			for (int it = 0; it < outT; it++){
				for (int ir = 0; ir < outR; ir++){
					double[] rt = xMath.pol2Cart((ir+0.5)*fr/outR, it*2*Math.PI/outT);
					
					double xx = rt[0]+cx-0.5, yy = rt[1]+cy-0.5;
					// The full volume and the slice index iz go to the 3D fit, so no per-slice
					// copy is made.
					out[ir+it*outR+iz*outR*outT] = poly.funcVal(data, nx, ny, xx, yy, iz);
				}
			}
		}
		
		return out;
	}

	/**
	 * 不做边界翻转的cart2cyl2<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param fill    fill value
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl2(int,int,int,int,int,double,double,double[],double,xPolyfit2D,boolean,boolean)
	 */
	public static double[] cart2cyl2(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, double fill, xPolyfit2D poly){
		// Both flags are false here, so this calls the full version without edge flipping.
		return cart2cyl2(nx, ny, nz, outR, outT, cx, cy, data, fill, poly, false, false);
	}

	/**
	 * fill为null时取输入数据四周边界的均值作为填充值<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param fill    fill value array, or null
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl2(int,int,int,int,int,double,double,double[],double,xPolyfit2D,boolean,boolean)
	 */
	public static double[] cart2cyl2(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, double[] fill, xPolyfit2D poly, boolean flagX, boolean flagY){			
		// This is the same side-face mean as in cart2cyl, with corners counted twice.
		if (fill == null){
			fill = new double[]{ 0 };
			for (int ix = 0; ix < nx; ix++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[ix+iz*nx*ny];
				}
			}
			for (int ix = 0; ix < nx; ix++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[ix+(ny-1)*nx+iz*nx*ny];
				}
			}
			for (int iy = 0; iy < ny; iy++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[iy*nx+iz*nx*ny];
				}
			}
			for (int iy = 0; iy < ny; iy++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[nx-1+iy*nx+iz*nx*ny];
				}
			}
			fill[0] /= (2*nx*nz+2*ny*nz);
		}
		if ((fill != null) && (fill.length > 0)){ return cart2cyl2(nx, ny, nz, outR, outT, cx, cy, data, fill[0], poly, flagX, flagY); }
		else { return cart2cyl2(nx, ny, nz, outR, outT, cx, cy, data, poly, flagX, flagY); }
	}
	
	/**
	 * 直角坐标映射到柱坐标<br>
	 * 关于半径对称映射<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl2(int,int,int,int,int,double,double,double[],double[],xPolyfit2D,boolean,boolean)
	 */
	public static double[] cart2cyl2(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, xPolyfit2D poly, boolean flagX, boolean flagY){
		// The doubled radius scale gives a full diameter along each output row. ir runs from about
		// -outR/2 to +outR/2, so negative radii cover the opposite side.
		double fr = 2*Math.sqrt(Math.pow(Math.max(cx,nx-cx),2)+Math.pow(Math.max(cy,ny-cy),2));
		
		double[] out = new double[outR*nz*outT];
		for (int iz = 0; iz < nz; iz++){
			double[] d = new double[nx*ny];
			for (int i = 0; i < nx*ny; i++){ d[i] = data[i+iz*nx*ny]; }
			
			for (int it = 0; it < outT; it++){
				for (int ir = 0; ir < outR; ir++){
					// outR/2 is integer division. The angle covers only [0, π), because negative
					// radii already reach the other half-plane.
					double[] rt = xMath.pol2Cart((ir-outR/2+0.5)*fr/outR,it*Math.PI/outT);
					
					double xx = rt[0]+cx-0.5, yy = rt[1]+cy-0.5;
					// The layout differs from cart2cyl: radius fastest, then z, then theta.
					// flagX/flagY are passed to poly.funcVal unchanged.
					out[ir+iz*outR+it*outR*nz] = poly.funcVal(d, nx, ny, xx, yy, flagX, flagY);
				}
			}
		}
		
		return out;
	}
	
	/**
	 * 图像指定矩形区域转化到2维极坐标系，并获得矩形区域内极坐标的数据<br>
	 * 根据2维极坐标系数据得到整幅图像在极坐标上的分布，根据polyfit切片的fit系数插值<br><br>
	 *
	 * @param nx        input data X-size
	 * @param ny        input data Y-size
	 * @param nz        input data Z-size
	 * @param outR      output axis Radius-size
	 * @param outT      output asis Theta-size
	 * @param cx        radius center X position
	 * @param cy        radius center Y position
	 * @param data      input data array
	 * @param fillValue fill value
	 * @param poly      polynomial function object
	 *
	 * @see #cart2cyl2(int,int,int,int,int,double,double,double[],xPolyfit2D,boolean,boolean)
	 */
	public static double[] cart2cyl2(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, double fillValue, xPolyfit2D poly, boolean flagX, boolean flagY){
		double fr = 2*Math.sqrt(Math.pow(Math.max(cx,nx-cx),2)+Math.pow(Math.max(cy,ny-cy),2));
		
		double[] out = new double[outR*nz*outT];
		for (int iz = 0; iz < nz; iz++){
			double[] d = new double[nx*ny];
			for (int i = 0; i < nx*ny; i++){ d[i] = data[i+iz*nx*ny]; }
			
			for (int it = 0; it < outT; it++){
				for (int ir = 0; ir < outR; ir++){
					// This uses the same signed-radius half-turn sampling as the unbounded
					// version.
					double[] rt = xMath.pol2Cart((ir-outR/2+0.5)*fr/outR,it*Math.PI/outT);
					
					double xx = rt[0]+cx-0.5, yy = rt[1]+cy-0.5;
					// Out-of-slice positions take fillValue, and poly is not called for them.
					if ((0 <= xx) && (xx < nx) && (0 <= yy) && (yy < ny)){
						// The index order is radius, z, theta, as in the version without fill.
						out[ir+iz*outR+it*outR*nz] = poly.funcVal(d, nx, ny, xx, yy, flagX, flagY);
					} else { out[ir+iz*outR+it*outR*nz] = fillValue; }
				}
			}
		}
		
		return out;
	}

	/**
	 * fill为null时取输入数据最后一列的均值作为填充值<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param nz     input data Z-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param fill   fill value array, or null
	 * @param poly   polynomial fit object
	 *
	 * @see #cyl2cart(int,int,int,int,int,double,double,double[],xPolyfit2D)
	 */
	public static double[] cyl2cart(int nx, int ny, int outW, int outH, int nz, double cx, double cy, double[] data, double[] fill, xPolyfit2D poly){
		// With no fill given, the mean of the last column over every y and z slice is used. ny*nz
		// must be non-zero.
		if (fill == null){
			fill = new double[]{ 0 };
			for (int iy = 0; iy < ny; iy++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[nx-1+iy*nx+iz*nx*ny];
				}
			}
			fill[0] /= (ny*nz);
		}
		if ((fill != null) && (fill.length > 0)){ return cyl2cart(nx, ny, outW, outH, nz, cx, cy, data, fill[0], poly); }
		else { return cyl2cart(nx, ny, outW, outH, nz, cx, cy, data, poly); }
	}
	
	/**
	 * 将柱坐标映射到直角坐标<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param nz     input data Z-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param poly   polynomial fit object
	 *
	 * @see #cyl2cart(int,int,int,int,int,double,double,double[],double,xPolyfit2D)
	 */
	public static double[] cyl2cart(int nx, int ny, int outW, int outH, int nz, double cx, double cy, double[] data, xPolyfit2D poly){
		// The radius scale uses the output rectangle and the center (cx, cy), while the pixel
		// offsets below use the output middle.
		double fr = Math.sqrt(Math.pow(Math.max(cx,outW-cx),2)+Math.pow(Math.max(cy,outH-cy),2));
		
		double[] out = new double[outW*outH*nz];
		for (int iz = 0; iz < nz; iz++){
			double[] d = new double[outW*outH];
			for (int i = 0; i < outW*outH; i++){ d[i] = data[i+iz*outW*outH]; }
			
			for (int iy = 0; iy < outH; iy++){
				for (int ix = 0; ix < outW; ix++){
					double[] pol = xMath.cart2Pol(ix-outW/2.0+0.5,iy-outH/2.0+0.5);
					
					// Radius maps to X and the full turn maps to ny rows, as in the 2D pol2cart.
					double xx = pol[0]/fr*nx-0.5, yy = ny/(2*Math.PI)*pol[1];
					// The output is stored slice by slice, with z slowest.
					out[ix+iy*outW+iz*outW*outH] = poly.funcVal(d, nx, xx, yy);
				}
			}
		}
		
		return out;
	}
	
}
