package xjava.polyfit;

import java.awt.Color;
import xjava.matrix.xMatrix;

/**
* public class xTransformFuncF
*
* class to apply some geometric transformation/rearangement to data<br>
* (Image or similar) in 1D, 2D or 3D.<br>
* The transformation functions can use a fill value<br>
* for positions outside of the data.<p>
*
*/

public class xTransformFuncF

{

/**
* matmul multiply the image data with the xmatrix<br>
* the matrix fulfills: X' = M * X<br>
* where X and X' are vectors containing the cartesian coordinates<p>
* @param width width of input data
* @param height height of input data
* @param data input array holding the data
* @param matrix transformation matrix (2x2 or 3x3)
* @param fill fill value, if null the mean of the border values is used
* @return array holding the transformed data;
* the output array has the size: width * height
*/


  public static float [] matmul(
    int		width,
    int		height,
    float []	data, 
    xMatrix	matrix, 
    double	dx, 
    double	dy, 
    float []	fill,
    xPolyfit2Df funcx
  ) {

    // default fill value: mean of the border values
    if (fill == null) {
      // If fill is null, fill[0] becomes the mean of the four border lines. Corner pixels are
      // summed twice, and the divisor 2*width + 2*height counts them twice as well. Example: for a
      // 3x2 image, 3+3+2+2 = 10 values are summed and divided by 10.
      fill = new float [1];
      fill[0] = 0.0F;
      for(int x=0; x<width; x++) fill[0]  += data[x];
      for(int x=0; x<width; x++) fill[0]  += data[x + (height-1)*width];
      for(int y=0; y<height; y++) fill[0] += data[y*width];
      for(int y=0; y<height; y++) fill[0] += data[width-1 + y*width];
      fill[0] = fill[0] / (2*width + 2*height);
    }
        
    // Each output pixel is mapped back into the input (inverse mapping), so every output position
    // gets exactly one value and the result has no holes.
    float [] result = new float[width*height];
	  	
    // A fill array of length 0 skips the bounds test, so every source position is passed to funcx,
    // including ones outside the data.
    if (fill != null && fill.length > 0) {
       if ((matrix.getnh() == 2) && (matrix.getnv() == 2)) {
         for (int y=0; y<height; y++) {
           for (int x=0; x<width; x++) {
             // Output coordinates are shifted by the rounded centre, and the exact centre is added
             // back after the matrix is applied. The matrix therefore acts about (dx, dy). A pixel
             // at the centre maps onto itself when the matrix is the identity.
             int xt = x - (int) Math.round(dx);
             int yt = y - (int) Math.round(dy);
             // The first index of get is the input component (0 for xt, 1 for yt) and the second
             // is the output component. With the entries at (1,0) and (0,1) swapped, the transform
             // is transposed.
             double xs = (double)xt * matrix.get(0, 0) + 
                         (double)yt * matrix.get(1, 0) + dx;
             double ys = (double)xt * matrix.get(0, 1) + 
                         (double)yt * matrix.get(1, 1) + dy;
             // Only source positions inside [0, width) x [0, height) are interpolated. All others
             // receive fill[0], so funcx is never called outside the data.
             if ((0.0 <= xs) && (xs<(double)width) && 
                 (0.0 <= ys) && (ys<(double)height)) {
               result[x+y*width] = funcx.funcVal(data,width,xs,ys);
             }
             else result[x+y*width] = fill[0];
           }
         }
       } else {
          // Only 2x2 and 3x3 matrices are accepted here. Any other size throws before result is
          // written.
          if ((matrix.getnh() != 3) || (matrix.getnv() != 3)) {
             throw new IllegalArgumentException(
                          "mul: illegal matrix size " + 
                          matrix.getnh() + ", " +
                          matrix.getnv()
                        );
          } 
          for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
              int xt = x - (int) Math.round(dx);
              int yt = y - (int) Math.round(dy);
              // For a 3x3 matrix, the entries (2,0) and (2,1) act as an extra translation added to
              // xs and ys. The third output row is not used.
              double xs =  (double)xt * matrix.get(0, 0) + 
                           (double)yt * matrix.get(1, 0) + 
                                       matrix.get(2, 0) + dx;
              double ys =  (double)xt * matrix.get(0, 1) + 
                           (double)yt * matrix.get(1, 1) + 
                                       matrix.get(2, 1) + dy;
              if ((0.0 <= xs) && (xs<(double)width) && 
                  (0.0 <= ys) && (ys<(double)height)) {
                result[x+y*width] = funcx.funcVal(data, width, xs, ys);
	      }
	      else result[x+y*width] = fill[0];
	    }
	  }
       }
     }
     else {
     // This branch has no fill value. funcx receives coordinates that may lie outside the data,
     // and funcx alone decides how to treat them.
     if ((matrix.getnh() == 2) && (matrix.getnv() == 2)) {
       for (int y=0; y<height; y++) {
         for (int x=0; x<width; x++) {
           int xt = x - (int) Math.round(dx);
           int yt = y - (int) Math.round(dy);
           double xs = (double)xt * matrix.get(0, 0) + 
                       (double)yt * matrix.get(1, 0) + dx;
           double ys = (double)xt * matrix.get(0, 1) + 
                       (double)yt * matrix.get(1, 1) + dy;
           result[x+y*width] = funcx.funcVal(data, width, xs, ys);
         }
       }
     } else {
            if ((matrix.getnh() != 3) || (matrix.getnv() != 3)) {
               throw new IllegalArgumentException(
                  "mul: illegal matrix size " + 
                   matrix.getnh() + ", " +
                   matrix.getnv());
            }
            for (int y=0; y<height; y++) {
              for (int x=0; x<width; x++) {
                int xt = x - (int) Math.round(dx);
                int yt = y - (int) Math.round(dy);
                double xs = (double)xt * matrix.get(0, 0) + 
                            (double)yt * matrix.get(1, 0) +
                            matrix.get(2, 0) + dx;
                double ys = (double)xt * matrix.get(0, 1) + 
                            (double)yt * matrix.get(1, 1) + 
                            matrix.get(2, 1) + dy;
                result[x+y*width] = funcx.funcVal(data, width, xs, ys);
              }
            }
     }

     }

    return(result);
  }


	
  public static Object matmul(
    int width, 
    int height, 
    Object source,
    xMatrix muir, 
    double dx, 
    double dy, 
    Object fill,
    xPolyfit2Df funcx
  ) {

    Object result = null;

    // The fill array must have the same element type as source, or be null. A mismatch falls
    // through to the exception.
    if ((source instanceof int []) && 
        ((fill == null) || (fill instanceof int []))) 
		result = matmul(width, 
                                height, 
                                (int []) source, 
				muir, 
				dx, 
				dy, 
				(int []) fill,
			    	funcx
                             );
    else if ((source instanceof float []) && 
             ((fill == null) || (fill instanceof float []))) 
		result = matmul(width, 
                                height, 
                                (float []) source, 
				muir, 
				dx, 
				dy, 
				(float []) fill,
			    	funcx
                             );
    else if ((source instanceof double []) && 
             ((fill == null) || (fill instanceof double []))) {
		
      // double input is narrowed to float, so precision beyond float is lost. The result is a
      // float[], not a double[].
      float [] sf = new float[((double []) source).length];
      for(int x=0; x<((double []) source).length; x++)
        sf[x] = (float) ((double []) source)[x];	
      float [] seff = null;
      if (fill != null) {
        seff = new float[((double []) fill).length];
        for(int x=0; x<((double []) fill).length; x++)
          seff[x] = (float) ((double []) fill)[x];
      }	

      result = matmul(width, 
                                height, 
                                (float []) sf, 
				muir, 
				dx, 
				dy, 
				(float []) seff,
			    	funcx
                       	      );
    } else {
        // If source is null, source.getClass() throws a NullPointerException instead of this
        // exception.
        throw new IllegalArgumentException(
                                       "invalid data type " + 
                                        source.getClass() +
                                       " for \"matmul\""
                                      );
    }

    return(result);
  }


  public static float [] matmul(
    int			 width,
    int			 height,
    int			 depth,
    float []		 input, 
    xMatrix		 matrix,
    double		 dx, 
    double		 dy, 
    double		 dz, 
    float []	 	 fill, 
    xPolyfit3Df	 funcx
  ) {
      
    // default fill value: mean of the values on the six faces
      if (fill == null) {
    // The 3D default fill is the mean over all six faces. Edge and corner voxels are counted on
    // every face they lie in, and the divisor 2wh + 2wd + 2hd is the same count.
    fill = new float [1];
    fill[0] = 0.0F;
    for(int x=0; x<width; x++)
      for(int y=0; y<height; y++)
        fill[0] += input[x+y*width];
    for(int x=0; x<width; x++)
      for(int y=0; y<height; y++)
        fill[0] += input[x+y*width + ((depth-1)*width*height)];
    for(int x=0; x<width; x++)
      for(int z=0; z<depth; z++)
        fill[0] += input[x+z*width*height];
    for(int x=0; x<width; x++)
      for(int z=0; z<depth; z++)
        fill[0] += input[x+(height-1)*width+z*width*height];
    for(int y=0; y<height; y++)
      for(int z=0; z<depth; z++)
        fill[0] += input[y*width+z*width*height];
    for(int y=0; y<height; y++)
      for(int z=0; z<depth; z++)
        fill[0] += input[width-1+y*width+z*width*height];
    fill[0] = fill[0] / (2*width*height + 2*width*depth + 2*height*depth);
    }


    float [] result = new float[width*height*depth];
	// i runs with x fastest, then y, then z, so result[i] matches the layout x + y*width +
	// z*width*height.
	int i = 0;
    if (fill != null && fill.length > 0) {
       // A 3x3 matrix is a pure linear map about (dx, dy, dz). A 4x4 matrix adds the row-3 entries
       // (3,0), (3,1), (3,2) as a translation.
       if ( (matrix.getnh() == 3) && (matrix.getnv()) == 3) {
		 for (int z=0; z<depth; z++) {
			for (int y=0; y<height; y++) {
		      for (int x=0; x<width; x++) {
				int xt = x - (int) Math.round(dx);
			    int yt = y - (int) Math.round(dy);
				int zt = z - (int) Math.round(dz);
				double xs = (double)xt * matrix.get(0,0)
						  + (double)yt * matrix.get(1,0)
						  + (double)zt * matrix.get(2,0) + dx;
				double ys = (double)xt * matrix.get(0,1)
						  + (double)yt * matrix.get(1,1)
						  + (double)zt * matrix.get(2,1) + dy;
				double zs = (double)xt * matrix.get(0,2)
						  + (double)yt * matrix.get(1,2)
						  + (double)zt * matrix.get(2,2) + dz;
			      // Only xs and ys are range-checked here. Whatever zs comes to is passed to
			      // funcx.
			      if ((0.0<=xs)&&(xs<(double)width)&&
				      (0.0<=ys)&&(ys<(double)height)) {
					result[i] = funcx.funcVal(input,width,height,xs,ys,zs);
	      		  }
	      		  else result[i] = fill[0];
		 		i++;
	    	  }
	  		}
	 	  }
        } else {
            // Only 3x3 and 4x4 matrices are accepted in 3D. Any other size throws.
            if ((matrix.getnh() != 4) || (matrix.getnv() != 4)) {
        		throw new IllegalArgumentException(
                "mul: illegal matrix size " + matrix.getnh() + ", " +
                matrix.getnv()
                	);
            } 
	     	for (int z=0; z<depth; z++) {
				for (int y=0; y<height; y++) {
		  			for (int x=0; x<width; x++) {
		      			int xt = x - (int) Math.round(dx);
		      			int yt = y - (int) Math.round(dy);
		      			int zt = z - (int) Math.round(dz);
			 			double xs = (double)xt * matrix.get(0,0) 
								  + (double)yt * matrix.get(1,0) 
								  + (double)zt * matrix.get(2,0) + dx
								  + matrix.get(3,0);
			 			double ys = (double)xt * matrix.get(0,1) 
			        			  + (double)yt * matrix.get(1,1)  	    
								  + (double)zt * matrix.get(2,1) + dy
							      + matrix.get(3,1);
						double zs = (double)xt * matrix.get(0,2) 
							      + (double)yt * matrix.get(1,2)
							      + (double)zt * matrix.get(2,2) + dz
							      + matrix.get(3,2);
			      		if ((0.0<=xs) && (xs<(double)width) &&
				  			(0.0<=ys) && (ys<(double)height)) {
						  result[i] = funcx.funcVal(input,width,height,xs,ys,zs);
			      		}
			      		else result[i] = fill[0];
			      		i++;
			    	}
		   		}
	         }
        }
    }
    else {
     	 if ((matrix.getnh() == 3) && (matrix.getnv() == 3)) {
			 for (int z=0; z<depth; z++) {
				for (int y=0; y<height; y++) {
		  			for (int x=0; x<width; x++) {
		      			int xt = x - (int) Math.round(dx);
		      			int yt = y - (int) Math.round(dy);
		      			int zt = z - (int) Math.round(dz);
			 			double xs = (double)xt * matrix.get(0,0) 
								  + (double)yt * matrix.get(1,0)
							      + (double)zt * matrix.get(2,0) + dx;           
			 			double ys = (double)xt * matrix.get(0,1) 
								  + (double)yt * matrix.get(1,1)  
							      + (double)zt * matrix.get(2,1) + dy;
						double zs = (double)xt * matrix.get(0,2) 
								  + (double)yt * matrix.get(1,2) 
							      + (double)zt * matrix.get(2,2) + dz;
						result[i] = funcx.funcVal(input,width,height,xs,ys,zs);
	    					i++;
	        		}
				}
			}
		 } else {
            if ((matrix.getnh() != 4) || (matrix.getnv()) != 4) {
			   throw new IllegalArgumentException(
              		  "mul: illegal matrix size " + matrix.getnh() + ", " +
               		  matrix.getnv());
            }
		 	for (int z=0; z<depth; z++) {
			   for (int y=0; y<height; y++) {
		 		 for (int x=0; x<width; x++) {
		       		int xt = x - (int) Math.round(dx);
		       		int yt = y - (int) Math.round(dy);
		       		int zt = z - (int) Math.round(dz);
			   		double xs = (double)xt * matrix.get(0,0) 
							    + (double)yt * matrix.get(1,0) 
								+ (double)zt * matrix.get(2,0) 
								+ dx + matrix.get(3,0);
		       		double ys = (double)xt * matrix.get(0,1) 
								+ (double)yt * matrix.get(1,1) 
								+ (double)zt * matrix.get(2,1) 
							       	+ dy + matrix.get(3,1);
		       		double zs = (double)xt * matrix.get(0,2) 
									+ (double)yt * matrix.get(1,2) 
								    + (double)zt * matrix.get(2,2) 
									+ dz + matrix.get(3,2);
					result[i] = funcx.funcVal(input,width,height,xs,ys,zs);
					i++;
		 		}
			}
		 }
	  }
    }
	  return (result);
   }
   

  public static int[] resample(int w, int h, int []source,
    				      int rw, int rh, xPolyfit2Df  funcx) 
  {	

    // int data is widened to float for interpolation, and the values are rounded back to int
    // afterwards.
    float [] result = new float[w*h];

    for(int x=0; x<(w*h); x++)
      result[x]=(float)source[x];

    result = resample(w, h, (float[]) result, rw, rh, (xPolyfit2Df)funcx);

    int res[] = new int[rw*rh];

    // Math.round returns the nearest int, with halves rounded up.
    for(int x=0; x<rw*rh; x++)
      res[x] = Math.round(result[x]);

    return(res);

  }

  public static int[] resampleRGB(int w, int h, int []source,
				 int rw, int rh, xPolyfit2Df  funcx) 
  {			 
	// Each pixel is split into three channels, which are resampled independently. new Color(int)
	// ignores the alpha byte, so the output pixels are opaque.
	float result[][] = new float[3][w*h];

	for(int x=0; x<w*h; x++) {
      result[0][x]=(float)((new Color(source[x])).getRed());
      result[1][x]=(float)((new Color(source[x])).getGreen());
      result[2][x]=(float)((new Color(source[x])).getBlue());
	}
	
    for(int i=0; i<3; i++)
	{
      result[i] = resample(w, h, (float[]) result[i], rw, rh, (xPolyfit2Df)funcx);
	}

    int res[] = new int[rw*rh];

    for(int x=0; x<rw*rh; x++) {
      // Interpolated values can overshoot the 0..255 range. The clamps below keep them there,
      // because the Color(int,int,int) constructor throws IllegalArgumentException outside that
      // range.
      int r = Math.round(result[0][x]);
      int g = Math.round(result[1][x]);
      int b = Math.round(result[2][x]);
	  if (r <= 0) r = 0; if (r >= 255) r = 255;
	  if (g <= 0) g = 0; if (g >= 255) g = 255;
	  if (b <= 0) b = 0; if (b >= 255) b = 255;
      res[x] = (new Color(r,g,b)).getRGB();
    }
    return(res);
  }

  public static float [] resample(
    float[]	     pt, 
    int 	     rs, 
    xPolyfit1Df  funcx
  ) {

    // Null data and data with fewer than two samples are rejected before any interpolation.
    if (pt == null) throw new IllegalArgumentException("data is null");

    if (pt.length < 2) 
      throw new IllegalArgumentException(
	    "input vector dimension must be greater than 1");

    int ps = pt.length;
    float[] rt = new float[rs] ; //1d resampled array

    for(int x=0; x<rs; x++)
      rt[x] = funcx.funcVal(pt,(double)x*ps/(double)(rs)); 
	
    return(rt);

  }


  
  public static float [] resample(
    int      w,
    int      h,
    float []  pt, 
    int       rw, 
    int       rh, 
    xPolyfit2Df funcx
  ) {

    if (pt == null) throw new IllegalArgumentException("data is null");

    if (pt.length < 2) 
      throw new IllegalArgumentException(
             "input vector dimension must be greater than 1");

    float [] result = new float[rw*rh];

    for(int y=0; y<rh; y++) {
      // The sample position scales linearly from output to input. Example: h=4, rh=8 gives ys = 0,
      // 0.5, ..., 3.5. The last sample is at h - h/rh and never reaches h.
      double ys = (double)y * (double)h / ((double)rh); 

      for(int x=0; x<rw; x++) {
        double xs = (double)x * (double)w / ((double)rw); 
        float z1 = funcx.funcVal(pt, w, xs, ys);
        result[x + y*rw] = z1;
      }
    }

    return(result);

  }
  
  
/**
 * Dispatch on the array type. int input returns int[]; float and double input return float[].
 */
public static Object resample(int w, int h, Object source, int rw, int rh, xPolyfit2Df funcx) 
{
Object result = null;
if (source instanceof int [])
 	{result = resample(w,h,(int []) source,rw,rh,funcx);}
else if (source instanceof float [])
 	{result = resample(w,h,(float []) source,rw,rh,funcx);}
else if (source instanceof double [])
 	{float [] sf = new float[((double []) source).length];
     for(int x=0; x<((double []) source).length; x++)
       sf[x] = (float) ((double []) source)[x];
     result = resample(w,h,(float []) sf,rw,rh,funcx);
  }
else
	{throw new IllegalArgumentException(
     	"invalid data type " + source.getClass() + " for \"rotate\"");}

return(result);

}



  public static float [] resample(
    int			 pw,
    int			 ph,
    int			 pd,
    float [] 		 pt, 
    int                  rw,
    int                  rh,
    int                  rd, 
    xPolyfit3Df 	 funcx
  ) {

    if (pt == null) throw new IllegalArgumentException("data is null");
    if (pt.length < 2) 
      throw new IllegalArgumentException(
             "input vector dimension must be greater than 1");

    float [] result = new float[rw*rh*rd];

    for(int z=0; z<rd; z++) {
       // Each axis is scaled separately, so the aspect ratio can change when the ratios pw/rw,
       // ph/rh and pd/rd differ.
       double zs = (double)z*(double)pd/(double)(rd);
       for(int y=0; y<rh; y++) {
            double ys = (double)y*(double)ph/(double)(rh);
            for(int x=0; x<rw; x++) {
                double xs = (double)x*(double)pw/(double)(rw);
                result[x + y*rw + z*rw*rh] = funcx.funcVal(pt,pw,ph,xs,ys,zs);
	    }
     }
   }
   return(result);
}

  public static float [] resample(
    int			 pw,
    int			 ph,
    int			 pd,
    float [] 		 pt, 
    int                  rw,
    int                  rh,
    int                  rd, 
    xPolyfit3Df 	 funcx,
    boolean              verbose
  ) {

    if (pt == null) throw new IllegalArgumentException("data is null");
    if (pt.length < 2) 
      throw new IllegalArgumentException(
             "input vector dimension must be greater than 1");

    float [] result = new float[rw*rh*rd];

    for(int z=0; z<rd; z++) {
       if (verbose) 
        System.out.println("z: " + z + " of " + rd);
       double zs = (double)z*(double)pd/(double)(rd);
       for(int y=0; y<rh; y++) {
            double ys = (double)y*(double)ph/(double)(rh);
            for(int x=0; x<rw; x++) {
                double xs = (double)x*(double)pw/(double)(rw);
                result[x + y*rw + z*rw*rh] = funcx.funcVal(pt,pw,ph,xs,ys,zs);
	    }
     }
   }
   return(result);
}

  public static float [] interpolate(
    float [] yalt, 
    double [] xneu,
    float [] fill, 
    xPolyfit1Df funcx
  ) {

   // interpolate 1D vector using polynomial function
   
    if (yalt == null) throw new IllegalArgumentException("yalt is null");
    if (xneu == null) throw new IllegalArgumentException("xneu is null");
    if (yalt.length < 2) 
      throw new IllegalArgumentException(
             "input vector dimension must be greater than 2");
	       
    // The output has one value per requested position in xneu, whatever the length of yalt.
    float [] ynew = new float[(int)xneu.length];
	
    if (fill != null && fill.length > 0) {
       for(int x=0; x<xneu.length; x++) {
	 if ((0 <= Math.round(xneu[x])) && 
	     (Math.round(xneu[x]) < xneu.length)) {
	   ynew[x] = funcx.funcVal(yalt,xneu[x]);
	 } else 
	   ynew[x] = fill[0];
       }
    }
    else {
      for(int x=0; x<(int)xneu.length; x++)
        ynew[x] = funcx.funcVal(yalt,xneu[x]);	
    }

    return(ynew);
	   
  }
  
  
public static int[] cart2pol(int w, int h, int rw, int rh, 
double dx, double dy, int []source,
int fill[], xPolyfit2Df funcx) 
{	
float [] result = new float[w*h];

for(int x=0; x<(w*h); x++)
  result[x]=(float)source[x];

// With no fill given, the border mean is computed on the float copy and passed to the float
// overload as a single-element fill.
if ( fill == null )
    {
	// default fill value: mean of the border values
	float [] in = new float[1];

	in[0] = 0.0F;
	for(int x=0; x<w; x++)in[0] += result[x];
    for(int x=0; x<w; x++)in[0] += result[x+(h-1)*w];
    for(int y=0; y<h; y++)in[0] += result[y*w];
    for(int y=0; y<h; y++)in[0] += result[w-1+y*w];
    in[0] = in[0] / (2 * w + 2 * h);
	result = cart2pol(w, h, rw, rh, dx, dy, result, in, funcx);
	}
else
	result = cart2pol(w, h, rw, rh, dx, dy, result, 
	                  (float[])(new float[]{(float)fill[0]}), funcx);
int res[] = new int[rw*rh];

for(int x=0; x<rw*rh; x++)
  res[x] = Math.round(result[x]);
return(res);
}	 




public static int[] cart2polRGB(int w, int h, int rw, int rh, 
double dx, double dy, int source[], int fill[], xPolyfit2Df  funcx) 
{			 
float result[][] = new float[3][w*h];
for(int x=0; x<w*h; x++)
   {
    result[0][x]=(float)((new Color(source[x])).getRed());
	result[1][x]=(float)((new Color(source[x])).getGreen());
	result[2][x]=(float)((new Color(source[x])).getBlue());
   }

// Channel sums are accumulated in int. Each border pixel adds at most 255, and corners are counted
// twice, matching the divisor 2*(w + h).
int rSum = 0;
int gSum = 0;
int bSum = 0;

if(fill == null)
{
	for(int x=0; x<w; x++)
		{
			rSum += new Color(source[x]).getRed()+
					new Color(source[x + (h-1)*w]).getRed();
			gSum += new Color(source[x]).getGreen()+
					new Color(source[x + (h-1)*w]).getGreen();
			bSum += new Color(source[x]).getBlue()+
					new Color(source[x + (h-1)*w]).getBlue();
		}
	
	for(int y=0; y<h; y++)
		{
            rSum += new Color(source[y*w]).getRed()+
						new Color(source[w-1+y*w]).getRed();
			gSum += new Color(source[y*w]).getGreen()+
						new Color(source[w-1+y*w]).getGreen();
			bSum += new Color(source[y*w]).getBlue()+
						new Color(source[w-1+y*w]).getBlue();
		}

		// Each channel mean is rounded to the nearest whole value before being used as that
		// channel's fill.
		rSum = (int)Math.round(rSum/(2d * (w + h)));
		gSum = (int)Math.round(gSum/(2d * (w + h)));
		bSum = (int)Math.round(bSum/(2d * (w + h)));
}

for(int i=0; i<3; i++)
  {
	float[] fillTmp = null;
	if(fill == null)
	  {
		if(i==0) fillTmp = new float[]{rSum};	
		else if(i==1) fillTmp = new float[]{gSum};
		else if(i==2) fillTmp = new float[]{bSum};
		result[i] = cart2pol(w, h, rw, rh, dx, dy, result[i], fillTmp, funcx);
      } else {
		// A given fill is read as one packed RGB colour, and each channel takes its own component
		// from it.
		if(i==0) fillTmp = new float[]{new Color(fill[0]).getRed()};	
		else if(i==1) fillTmp = new float[]{new Color(fill[0]).getGreen()};
		else if(i==2) fillTmp = new float[]{new Color(fill[0]).getBlue()};
		result[i] = cart2pol(w, h, rw, rh, dx, dy, result[i], fillTmp, funcx);
      }
   }

int res[] = new int[rw*rh];

for(int x=0; x<rw*rh; x++)
{ int r = Math.round(result[0][x]);
  int g = Math.round(result[1][x]);
  int b = Math.round(result[2][x]);
  // The result is clamped to 0..255 so that new Color(r,g,b) does not throw on interpolation
  // overshoot.
  if ((r < 0)) r = 0; else if ((r > 255)) r = 255; 
  if ((g < 0)) g = 0; else if ((g > 255)) g = 255; 
  if ((b < 0)) b = 0; else if ((b > 255)) b = 255; 
  res[x] = (new Color(r,g,b)).getRGB();
}
return(res);
}

}
