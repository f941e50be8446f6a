package xjava.polyfit;

import java.awt.Color;
import xjava.matrix.xMatrix;

/**
 * Provides scale and rotation transform of images - 2D and 3D arrays
 */
public class xTransformFunc
{
    //--------------------------------------------------------------------
    /**
     * Rotation of array representing image; general case.
     * <p>
     * xPolyfit2D is used for interpolation
     */
    public static Object rotate(int w, int h,
				Object data,
				double alpha, double beta, double gamma,
				Object bkg,
				xPolyfit2D ipf
				)
    {
	// A null bkg matches every branch, so the data type alone picks the overload. A bkg of a
	// different array type falls through to the exception.
	if ( (data instanceof int[])
	     && ( (bkg==null) || (bkg instanceof int[]) ) ) {
	    return
		rotate(w,h,
		       (int[])data,
		       alpha, beta, gamma,
		       (int[])bkg,
		       ipf
		       );
	} else if ( (data instanceof double[])
		    && ( (bkg==null) || (bkg instanceof double[]) ) ) {
	    return
		rotate(w,h,
		       (double[])data,
		       alpha, beta, gamma,
		       (double[])bkg,
		       ipf
		       );
	} else if ( (data instanceof float[])
		    && ( (bkg==null) || (bkg instanceof float[]) ) ) {
	    // float input is widened to double, so the result comes back as double[], not float[].
	    double[] dob = new double[((float[])data).length];
	    for (int i = 0;i<((float[])data).length;i++)
		dob[i] = ((float[])data)[i];
	    double[] dbb = null;
	    if (bkg != null) {
		dbb = new double[((float[])bkg).length];
		for (int i = 0;i<((float[])bkg).length;i++)
		    dbb[i] = ((float[])bkg)[i];
	    }

	    return
		rotate(w,h,
		       (double[])dob,
		       alpha, beta, gamma,
		       (double[])dbb,
		       ipf
		       );
	} else {
	    // A null data reaches this branch and data.getClass() throws NullPointerException instead.
	    throw new IllegalArgumentException("invalid data type "
					       + data.getClass()
					       + " for \"rotate\""
					       );
	}	
    }
    //--------------------------------------------------------------------
    /**
     * Rotation of array representing image; general case.
     * <p>
     * Rotation angles are given in radians.
     * If bkg==null, background value is estimated as average over first
     * and last slices and frame of initial image.
     * Points mapped outside the initial image get the background value.
     * <p>
     * xPolyfit3D is used for interpolation
     */
    public static double[] rotate(int w, int h, int d,
				  double[] data,
				  double alpha, double beta, double gamma,
                                  double shiftX, double shiftY, double shiftZ,
				  double[] bkg,
				  xPolyfit3D ipf
				  )
    {
	// Background is the plain mean of the six outer faces of the volume: the first and last z
	// slices, the first and last y rows, and the first and last x columns.
	if (bkg == null) {
	    bkg = new double[1];
	    bkg[0] = 0.0d;
	    for (int x = 0; x < w; x++) {
		for (int y = 0; y < h; y++) {
		    bkg[0] += data[x + y*w];
		}
	    }
	    for (int x = 0; x < w; x++) {
		for (int y = 0; y < h; y++) {
		    bkg[0] += data[x + y*w + (d-1) * w*h];
		}
	    }
	    for (int x = 0; x < w; x++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[x + z*w*h];
		}
	    }
	    for (int x = 0; x < w; x++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[x + (h-1)*w+z*w*h];
		}
	    }
            for (int y = 0; y < h; y++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[y*w + z*w*h];
		}
	    }
            for (int y = 0; y < h; y++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[w-1 + y*w + z*w*h];
		}
	    }
	    // Divisor counts each face cell once, but edge cells are summed twice and corner cells
	    // three times. Example: w=h=d=2 sums 24 values and divides by 24, weighting all 8 corners
	    // equally.
	    bkg[0] /= (double)(2*w*h+2*w*d+2*h*d);
	}

	double[] data_rt = new double[w*h*d];

	// After the null branch above, bkg is never null here. Only an empty bkg array reaches the
	// else branch, which skips the bounds test and passes every mapped point to the interpolator.
	if ( (bkg != null) && (bkg.length > 0) ) { // -- checking "location"

	    int xyz = 0;
	    for (int z = 0; z < d; z++) {
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			// Shifts are rounded to whole pixels for the centre offset, but the unrounded shift is
			// added back after rotation. A fractional shift therefore moves the whole result by
			// the fractional part.
			int xt = x - (int)Math.round(shiftX);
			int yt = y - (int)Math.round(shiftY);
			int zt = z - (int)Math.round(shiftZ);
			// Inverse mapping: each output voxel looks up its source position in the input.
			// Example: with alpha=beta=0 and gamma=pi/2, a point one step along +x relative to the
			// centre reads from one step along +y.
			double xx = xt*Math.cos(gamma)*Math.cos(beta)
			    +yt*(-Math.sin(gamma)*Math.cos(alpha)
				 +Math.cos(gamma)*Math.sin(beta)*Math.sin(alpha))
			    +zt*(Math.sin(gamma)*Math.sin(alpha)
				 +Math.cos(gamma)*Math.sin(beta)*Math.cos(alpha))
                            + shiftX;
			double yy = xt*Math.sin(gamma)*Math.cos(beta)
			    +yt*(Math.cos(gamma)*Math.cos(alpha)
				 +Math.sin(gamma)*Math.sin(beta)*Math.sin(alpha))
			    +zt*(-Math.cos(gamma)*Math.sin(alpha)
				 +Math.sin(gamma)*Math.sin(beta)*Math.cos(alpha))
                            + shiftY;
			double zz = -xt*Math.sin(beta)
			    +yt*Math.cos(beta)*Math.sin(alpha)
			    +zt*Math.cos(beta)*Math.cos(alpha)
                            + shiftZ;
			// The upper bound is strict, so a point exactly on the last index w, h or d counts as
			// outside and gets the background.
			if ( (0 <= xx) && (xx < w) 
			     && (0 <= yy) && (yy < h)
			     && (0 <= zz) && (zz < d) ) {
			    // Output index xyz runs x fastest, then y, then z, matching the x + y*w + z*w*h
			    // layout of the input.
			    data_rt[xyz] = ipf.funcVal(data,w,h, xx,yy,zz);
			} else {
			    data_rt[xyz] = bkg[0];
			}
			xyz++;
		    }
		}
	    }

	} else { // -- not checking "location"
	    int xyz = 0;
	    for (int z = 0; z < d; z++) {
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			int xt = x - (int)Math.round(shiftX);
			int yt = y - (int)Math.round(shiftY);
			int zt = z - (int)Math.round(shiftZ);
			// Same coordinates as the checked branch, passed straight to the interpolator with no
			// bounds test.
			data_rt[xyz] = ipf.funcVal(data,w,h,
						   xt*Math.cos(gamma)*Math.cos(beta)
						   +yt
						   *(-Math.sin(gamma)*Math.cos(alpha)
                                                     +Math.cos(gamma)*Math.sin(beta)*Math.sin(alpha))
						   +zt
						   *(Math.sin(gamma)*Math.sin(alpha)
                                                     +Math.cos(gamma)*Math.sin(beta)*Math.cos(alpha))
                                                   + shiftX,
						   xt*Math.sin(gamma)*Math.cos(beta)
						   +yt
						   *(Math.cos(gamma)*Math.cos(alpha)
                                                     +Math.sin(gamma)*Math.sin(beta)*Math.sin(alpha))
						   +zt
						   *(-Math.cos(gamma)*Math.sin(alpha)
                                                     +Math.sin(gamma)*Math.sin(beta)*Math.cos(alpha))
                                                   + shiftY,
						   -xt*Math.sin(beta)
						   +yt*Math.cos(beta)*Math.sin(alpha)
						   +zt*Math.cos(beta)*Math.cos(alpha)
                                                   + shiftZ);
			xyz++;
		    }
		}
	    }
	}

	return data_rt;
    }
    //--------------------------------------------------------------------
    /**
     * Scale of array representing image; general case for int.
     * <p>
     * xPolyfit2D is used for interpolation
     */
    public static int[] scale(int w, int h,
			      int[] data,
			      double sx, double sy,
                              double shiftX, double shiftY, 
			      int[] bkg,
			      xPolyfit2D ipf)
    {
	// Works on a double copy so the double overload can interpolate. The result is rounded back to
	// int, with halves rounding up.
	double[] data1 = new double[w*h];
	for (int i = 0;i<w*h;i++) data1[i] = (double)data[i];
	double[] data_s;
	// Background is the mean of the four border lines. Corner pixels are counted twice. Example:
	// w=h=2 sums 8 values and divides by 8.
	if (bkg==null) {
	    double[] bkg1 = new double[1];
	    bkg1[0] = 0.0d;
	    for (int x = 0; x < w; x++) bkg1[0] += data1[x];
	    for (int x = 0; x < w; x++) bkg1[0] += data1[x + (h-1)*w];
	    for (int y = 0; y < h; y++) bkg1[0] += data1[y*w];
	    for (int y = 0; y < h; y++) bkg1[0] += data1[w-1 + y*w];
	    bkg1[0] /= (2*w+2*h);
	    data_s = scale(w,h,data1,sx,sy,shiftX, shiftY, 
                           bkg1,ipf);
	} else data_s = 
		   scale(w,h,data1,sx,sy,shiftX, shiftY, 
                         new double[]{(double)bkg[0]},ipf);

	int[] data_st = new int[w*h];
	// No clamping is applied, so interpolation overshoot can give values outside the input range.
	for (int i = 0;i<w*h;i++) data_st[i] = (int)Math.round(data_s[i]);

	return data_st;
    }
    //--------------------------------------------------------------------
    /**
     * Scale of array representing RGB image; general case for int.
     * <p>
     * xPolyfit2D is used for interpolation
     */
    public static int[] scaleRGB(int w,int h,
                                 int[] data,
				 double sx, double sy,
                                 double shiftX, double shiftY,int[] boundaryColor,
				 xPolyfit2D ipf)
    {

	// Alpha is dropped. Each channel is scaled on its own, and the rebuilt pixels are opaque.
	double[][] data3d = new double[3][w*h];
	for (int i = 0;i<w*h;i++) {
	    data3d[0][i] = (double)(new Color(data[i])).getRed();
	    data3d[1][i] = (double)(new Color(data[i])).getGreen();
	    data3d[2][i] = (double)(new Color(data[i])).getBlue();
	}

	int br = 0;
	int bg = 0;
	int bb = 0;


	// Channel sums stay in int. Each pixel adds at most 255, so overflow needs a border of
	// millions of pixels.
	if (boundaryColor == null) {
	    for (int y=0; y<h; y++) {
		br += (new Color(data[y*w])).getRed();
		br += (new Color(data[w-1 + y*w])).getRed();
		
		bg += (new Color(data[y*w])).getGreen();
		bg += (new Color(data[w-1 + y*w])).getGreen();
		
		bb += (new Color(data[y*w])).getBlue();
		bb += (new Color(data[w-1 + y*w])).getBlue();
	    }
	    for (int x=0; x<w; x++) {
		br += (new Color(data[x])).getRed()
		    + (new Color(data[x + (h-1)*w])).getRed();
		
		bg += (new Color(data[x])).getGreen()
		    + (new Color(data[x + (h-1)*w])).getGreen();
		
		bb += (new Color(data[x])).getBlue()
		    + (new Color(data[x + (h-1)*w])).getBlue();
	    }
	    
	    // Divisor 2*(w+h) equals the number of border reads, with corners counted twice.
	    br = (int)Math.round(br/(2.0d*(w+h)));
	    bg = (int)Math.round(bg/(2.0d*(w+h)));
	    bb = (int)Math.round(bb/(2.0d*(w+h)));
	}
	for (int i = 0;i<3;i++) {
	    double[] bkg3 = null;

	    if (boundaryColor == null) {
		if (i == 0) bkg3 = new double[]{br};
		else if (i == 1) bkg3 = new double[]{bg};
		else if (i == 2) bkg3 = new double[]{bb};
		data3d[i] = scale(w,h,
                                  data3d[i],sx,sy,shiftX, shiftY,
                                  bkg3,ipf);
	    } else {
		// Only boundaryColor[0] is read. Its alpha is ignored.
		if (i == 0) bkg3 = 
				new double[]{(new Color(boundaryColor[0])).getRed()};
		else if (i == 1) bkg3 = 
				     new double[]{(new Color(boundaryColor[0])).getGreen()};
		else if (i == 2) bkg3 = 
				     new double[]{(new Color(boundaryColor[0])).getBlue()};
		data3d[i] = scale(w,h,data3d[i],sx,sy,shiftX, shiftY,bkg3,ipf);
	    }
	}

	int[] data2d = new int[w*h];
	for (int i = 0; i < w*h; i++) {
	    int r = (int)Math.round(data3d[0][i]);
	    int g = (int)Math.round(data3d[1][i]);
	    int b = (int)Math.round(data3d[2][i]);
	    // Clamping to 0..255 is required because the Color constructor throws for out-of-range
	    // components, which interpolation overshoot can produce.
	    r = (r>0) ? r : 0;
	    r = (r<255) ? r : 255;
	    g = (g>0) ? g : 0;
	    g = (g<255) ? g : 255;
	    b = (b>0) ? b : 0;
	    b = (b<255) ? b : 255;
	    Color cPix = new Color(r,g,b);
	    data2d[i] = cPix.getRGB();
	}
	return data2d;
    }
    //--------------------------------------------------------------------
    /**
     * Scale of array representing image; general case for double.
     * <p>
     * xPolyfit2D is used for interpolation
     */
    public static double[] scale(int w, int h,
				 double[] data,
				 double sx, double sy, 
                                 double shiftX, double shiftY, 
				 double[] bkg,
				 xPolyfit2D ipf)
    {

	// Same border-mean background as the int overload. It runs only when the caller passes null.
	if (bkg == null) {
	    bkg = new double[1];
	    bkg[0] = 0.0d;
	    for (int x = 0; x < w; x++) bkg[0] += data[x];
	    for (int x = 0; x < w; x++) bkg[0] += data[x + (h-1)*w];
	    for (int y = 0; y < h; y++) bkg[0] += data[y*w];
	    for (int y = 0; y < h; y++) bkg[0] += data[w-1 + y*w];
	    bkg[0] /= (2*w+2*h);
	}

	double[] data_s = new double[w*h];

	// bkg is non-null here, so the unchecked branch runs only for an empty array.
	if ( (bkg != null) && (bkg.length > 0) ) { // -- checking "location"

	    for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
		    int xt = x - (int)Math.round(shiftX);
		    int yt = y - (int)Math.round(shiftY);
		    // Inverse scale about the rounded shift. Example: sx=2 and shiftX=0 make output x=10
		    // read source x=5, which magnifies the image.
		    double xx = xt/sx + shiftX;
		    double yy = yt/sy + shiftY;
		    // A source position outside [0,w) or [0,h) takes the background. The upper bound is
		    // strict.
		    if ( (0 <= xx) && (xx < w) 
			 && (0 <= yy) && (yy < h) ) {
			data_s[x+y*w] = ipf.funcVal(data,w,xx,yy);
		    } else {
			data_s[x+y*w] = bkg[0];
		    }
		}
	    }
	} else { // -- not checking "location"
	    for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
		    int xt = x - (int)Math.round(shiftX);
		    int yt = y - (int)Math.round(shiftY);
		    // sx or sy equal to 0 makes the coordinates infinite or NaN, and they are passed to
		    // the interpolator unchecked.
		    data_s[x+y*w] = ipf.funcVal(data,w,xt/sx + shiftX,yt/sy + shiftY);
		}
	    }	    
	}
	return data_s;
    }

    //--------------------------------------------------------------------
    /**
     * Scale of array representing image; general case.
     * <p>
     * xPolyfit2D is used for interpolation
     */
    public static Object scale(int w, int h, Object data,
			       double sx, double sy, 
                               double shiftX, double shiftY, Object bkg, xPolyfit2D ipf)
     {
	 // Dispatch mirrors rotate: int[] keeps int output, and float[] is widened to double[].
	 if ( (data instanceof int[])
	      && ( (bkg==null) || (bkg instanceof int[]) ) ) {
	     return
		 scale(w,h,
		       (int[])data,
		       sx, sy, 
                       shiftX, shiftY, (int[])bkg,ipf);
	 } else if ( (data instanceof double[])
		     && ( (bkg==null) || (bkg instanceof double[]) ) ) {
	     return
		 scale(w,h,
		       (double[])data,
		       sx,sy, 
                       shiftX, shiftY, (double[])bkg,ipf);
	 } else if ( (data instanceof float[])
		     && ( (bkg==null) || (bkg instanceof float[]) ) ) {
	     double[] dob = new double[((float[])data).length];
	     for (int i = 0;i<((float[])data).length;i++)
		 dob[i] = ((float[])data)[i];
	     double[] dbb = null;
	     if (bkg != null) {
		 dbb = new double[((float[])bkg).length];
		 for (int i = 0;i<((float[])bkg).length;i++)
		     dbb[i] = ((float[])bkg)[i];
	     }
	     
	     return
		 scale(w,h,
		       (double[])dob,
		       sx,sy, 
                       shiftX, shiftY, (double[])dbb,ipf);
	 } else {
	     throw new IllegalArgumentException("invalid data type "
						+ data.getClass()
						+ " for \"scale\""
						);
	 }
     }

    //--------------------------------------------------------------------
    /**
     * Scaling of array representing image; general case.
     * <p>
     * If bkg==null, background value is estimated as average over first
     * and last slices and frame of initial image.
     * Points mapped outside the initial image get the background value.
     * <p>
     * xPolyfit3D is used for interpolation
     */
    public static double[] scale(int w, int h, int d,
				 double[] data,
				 double sx, double sy, double sz,
                                 double shiftX, double shiftY, double shiftZ,
				 double[] bkg,
				 xPolyfit3D ipf
				 )
    {
	// Same six-face mean background as the 3D rotate. Edge and corner voxels count more than once.
	if (bkg == null) {
	    bkg = new double[1];
	    bkg[0] = 0.0d;
	    for (int x = 0; x < w; x++) {
		for (int y = 0; y < h; y++) {
		    bkg[0] += data[x + y*w];
		}
	    }
	    for (int x = 0; x < w; x++) {
		for (int y = 0; y < h; y++) {
		    bkg[0] += data[x + y*w + (d-1) * w*h];
		}
	    }
	    for (int x = 0; x < w; x++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[x + z*w*h];
		}
	    }
	    for (int x = 0; x < w; x++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[x + (h-1)*w+z*w*h];
		}
	    }
            for (int y = 0; y < h; y++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[y*w + z*w*h];
		}
	    }
            for (int y = 0; y < h; y++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[w-1 + y*w + z*w*h];
		}
	    }
	    bkg[0] /= (double)(2*w*h+2*w*d+2*h*d);
	}

	double[] data_s = new double[w*h*d];

	if ( (bkg != null) && (bkg.length > 0) ) { // -- checking "location"

	    int xyz = 0;
	    for (int z = 0; z < d; z++) {
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			int xt = x - (int)Math.round(shiftX);
			int yt = y - (int)Math.round(shiftY);
			int zt = z - (int)Math.round(shiftZ);
			// Per-axis inverse scale. Example: sz=0.5 makes output slice z read source slice 2*z
			// about the centre, which shrinks the volume along z.
			double xx = xt/sx + shiftX;
			double yy = yt/sy + shiftY;
			double zz = zt/sz + shiftZ;
			if ( (0 <= xx) && (xx < w) 
			     && (0 <= yy) && (yy < h)
			     && (0 <= zz) && (zz < d) ) {
			    data_s[xyz] = ipf.funcVal(data,w,h, xx,yy,zz);
			} else {
			    data_s[xyz] = bkg[0];
			}
			xyz++;
		    }
		}
	    }

	} else { // -- not checking "location"
	    int xyz = 0;
	    for (int z = 0; z < d; z++) {
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			int xt = x - (int)Math.round(shiftX);
			int yt = y - (int)Math.round(shiftY);
			int zt = z - (int)Math.round(shiftZ);
			data_s[xyz] = ipf.funcVal(data,w,h,
						  xt/sx + shiftX,
                                                  yt/sy + shiftY,
						  zt/sz + shiftZ);
			xyz++;
		    }
		}
	    }
	}

	return data_s;
    }
    //--------------------------------------------------------------------

    /**
     * Matrix transform of array representing image.
     * <p>
     * xPolyfit2D is used for interpolation
     */
    public static int[] matmul(int w, int h,
			       int[] data,
			       xMatrix mat_transform,
			       double sx,double sy,
			       int[] bkg,
			       xPolyfit2D ipf)
    {
	double[] data1 = new double[w*h];
	for (int i = 0;i<w*h;i++) data1[i] = (double)data[i];
	double[] data_s;
	// Same border-mean background and int rounding as the int scale. Only bkg[0] is used.
	if (bkg==null) {
	    double[] bkg1 = new double[1];
	    bkg1[0] = 0.0d;
	    for (int x = 0; x < w; x++) bkg1[0] += data1[x];
	    for (int x = 0; x < w; x++) bkg1[0] += data1[x + (h-1)*w];
	    for (int y = 0; y < h; y++) bkg1[0] += data1[y*w];
	    for (int y = 0; y < h; y++) bkg1[0] += data1[w-1 + y*w];
	    bkg1[0] /= (2*w+2*h);
	    data_s = matmul(w,h,data1,
			    mat_transform,
			    sx,sy,
			    bkg1,ipf);
	} else data_s = 
		   matmul(w,h,data1,
			  mat_transform,
			  sx,sy,
			  new double[]{(double)bkg[0]},ipf);

	int[] data_st = new int[w*h];
	for (int i = 0;i<w*h;i++) data_st[i] = (int)Math.round(data_s[i]);

	return data_st;
    }
    //--------------------------------------------------------------------
}
