package xjava.matrix;

/** <b> Polynomial fitting.</b>
  <p> Least squares fitting of 1D, 2D and 3D polynomials
  and evaluation of the fitted polynomials.
  <p> Synopsis:<pre>

  float x[]  = {1,2,3,4};
  float y[]  = {1,2,3,4};
  int   deg  = 3;
  <font color=darkgreen>// get 3rd degree polynome coeffs</font>
  float coeffs[]= polyfit(x,y,deg); 
           
  <font color=darkgreen>// vector version</font>
  xVector vp= poly(new xVector(x),deg,new xVector(coeffs));
              
  <font color=darkgreen>// array version  </font>
  float p[]= poly(x,deg,coeffs);
</pre>
*/
public class xPolyFitF {
	
  public static int DEBUG=2;

public static void main(String arg[]) {
  
    if(DEBUG==1) {
      float x[]={1,2,3,4};
      float y[]={1,2,3,4};
      
      int deg=3;
      
      // Ten coefficients, the count a 2D fit of degree 3 yields.
      float coeffs[]=new float[] {1,1,1,1,1,1,1,1,1,1};
      float p[] = poly(new xVector(x),new xVector(y),deg,new xVector(coeffs)).getvectF();

      for (int yi=0; yi<y.length; yi++) {
        for (int xi=0; xi<x.length; xi++) 
          System.out.print(p[yi*x.length+xi]+"    ");
       System.out.println();
      }
      
      
    } else if(DEBUG==2) {
      float x[]={1,2,3,4};
      int deg=3;
      float y[]={1,2,3,1};
      float coeffs[]= polyfit(x,y,deg);         
      for (int i=0; i<coeffs.length; i++) System.out.println(coeffs[i]);
      float err=polyerrq(x,y,deg,coeffs);
      System.out.println();
      System.out.println("mean quadratic error: "+err);
        
    } else  if(DEBUG==3) {
          float x[]={1,2,3,4};
          float y[]={1,2,3,4};
          int deg=3;
          // 4x4 grid values stored row by row, x fastest.
          float d[]= new float[] {
               1,2,3,1
               ,2,3,4,2,
               3,5,7,3,
               2,4,5,1
            };

          float coeffs[]= polyfit(x,y,d,deg);         
          for (int i=0; i<coeffs.length; i++) System.out.println(coeffs[i]);
          
          float err=polyerrq(x,y,d,deg,coeffs);
          System.out.println();
          System.out.println("mean quadratic error: "+err);
	} else if(DEBUG==4) {
		
		float x[]={1,2,3,4};
        float y[]={1,2,3,4};
        float z[]={1,2,3,4};
        int deg=3;
        // Four 4x4 layers, one per z value, x fastest.
        float d[]= new float[] {
                1,2,3,1,
                2,3,4,2,
                3,5,7,3,
                2,4,5,1,
                
                2,3,4,2,
                3,4,5,3,
                4,6,8,4,
                3,5,6,2,

                4,5,6,4,
                5,6,7,5,
                6,8,10,6,
                5,7,8,4,

                1,2,3,1,
                2,3,4,2,
                3,5,7,3,
                2,4,5,1} ;
        
         float coeffs[]= polyfit(x,y,z,d,deg);         
        for (int i=0; i<coeffs.length; i++) System.out.println(coeffs[i]);
        
        float err=polyerrq(x,y,z,d,deg,coeffs);
        System.out.println();
        System.out.println("mean quadratic error: "+err);
		
	}

}


/**
 * mean quadratic error
 * @param x vector
 * @param y vector to compare with poly(x) 
 * @param deg polynom degree
 * @param coeffs polynom coeffs
 * @return error
 */

public static float polyerrq(float x[], float y[], int deg, float coeffs[])
{
	 // Mean of squared residuals over all points; divides by y.length, so empty input gives NaN.
	 float z[]= poly(x,deg,coeffs);
     int x_size=x.length;
     
     float err=0;

     for (int x_i = 0; x_i < x_size; x_i++) {
	  err+=Math.pow(y[x_i]-z[x_i],2);
     }
	 return err/y.length;
}


/**
 * mean quadratic error
 * @param x vector
 * @param y vector
 * @param d parameter for x & y matrix 
 * @param coeffs polynom coeffs
 * @param deg polynom degree
 * @return error
 */

public static float polyerrq(float x[], float y[], float d[], int deg, float coeffs[])
{
	 float z[]= poly(x,y,deg,coeffs);
     int x_size=x.length;
     int y_size=y.length;
     
     float err=0;
     
           for (int y_i = 0; y_i < y_size; y_i++) {
                for (int x_i = 0; x_i < x_size; x_i++) {
                
                 // d and the evaluated surface share the x fastest layout, so equal indices are
                 // the same grid point.
                 err+=Math.pow(d[x_i+y_i*x_size]-z[x_i+y_i*x_size],2);
              
                 }  
     }
	 return err/d.length;
}


/**
 * mean quadratic error
 * @param x vector
 * @param y vector
 * @param z vector
 * @param d parameter for x,y & z matrix 
 * @param coeffs polynom coeffs
 * @param deg polynom degree
 * @return error
 */

public static float polyerrq(float x[], float y[], float z[], float d[], int deg, float coeffs[])
{
	 float c[]= poly(x,y,z,deg,coeffs);
	 int x_size=x.length;
     int y_size=y.length;
     int z_size=z.length;
      
     // Sum in double to limit rounding over large grids before the final cast.
     double err=0;
     
     for (int z_i = 0; z_i < z_size; z_i++) 
        for (int y_i = 0; y_i < y_size; y_i++) 
           for (int x_i = 0; x_i < x_size; x_i++) 
			err+=Math.pow(d[x_i+y_i*x_size+z_i*x_size*y_size]-c[x_i+y_i*x_size+z_i*x_size*y_size],2);
             
     
     return (float)(err/d.length);
}



/**
 * calcuate poly coefficients. y=P[x]
 * @param x vector
 * @param y vector
 * @param deg polynom degree 
 * @return poly coeffs
 */
public static float[] polyfit(float x[], float y[], int deg){

    // set up system of equations A*x=B, pseudo inverse
    int n= x.length;   // # of data points
    // Row i of the design matrix holds powers 0..deg of x[i]; e.g. x=2, deg=3 gives 1,2,4,8.
    double[][] l_A = new double[n][deg+1];
    for(int i=0; i<n; i++) for(int d=0; d<=deg; d++) l_A[i][d]=Math.pow(x[i], d);
    
    xVector l_y= new xVector(y);   // vector
    xMatrix l_ls= new xMatrix(l_A);
    
    xVector l_x= xLeastSquaresFit.lsFit(l_ls, l_y);
     
    return l_x.getvectF(); 
}

/**
 * calcuate poly coefficients. y=P[x]
 * @param x vector
 * @param y vector
 * @param b mask of data points to use
 * @param deg polynom degree 
 * @return poly coeffs
 */
public static float[] polyfit(float x[], float y[], boolean[] b, int deg){

	// Without a mask every point is used, same as the three argument fit.
	if(b==null) return polyfit(x,y,deg); //if no mask is given return polyfit without mask
	
    int s=0;
    // Counts the masked points first so the design matrix has exactly one row per used point; b
    // must be at least as long as x.
    for(int i=0; i<x.length; i++) if(b[i]) s++;     
	
    // set up system of equations A*x=B, pseudo inverse
    int n= x.length;   // # of data points
    double[][] l_A = new double[s][deg+1];
    float[] yc=new float[s];
    int z=0;
    for(int i=0; i<n; i++) 
    if(b[i]) {
      	yc[z]=y[i];
    	for(int d=0; d<=deg; d++) 
    		l_A[z][d]=Math.pow(x[i], d);    	
    	// z advances only for used points, so rows of l_A and yc stay packed and aligned.
    	z++;
    }

    
    xVector l_y= new xVector(yc);   // vector
    xMatrix l_ls= new xMatrix(l_A);
    
    xVector l_x= xLeastSquaresFit.lsFit(l_ls, l_y);
    
    return l_x.getvectF(); 
}


/**
 * calcuate poly coefficients. z=P[x,y]
 * @param x vector
 * @param y vector
 * @param d data matrix (y*x)
 * @param deg polynom degree 
 * @return poly coeffs
 */
public static float[] polyfit(float x[], float y[], float d[], int deg){
   
// set up system of equations A*x=B, pseudo inverse

   int nvect=0;
   // Counts the terms x^l_x*y^l_y with total degree <= deg, i.e. (deg+1)(deg+2)/2; deg=3 gives 10
   // coefficients.
   for(int l_y = 0; l_y<=deg; l_y++)
	   for(int l_x = 0; l_x<=deg; l_x++) {
	     if( l_x + l_y <= deg) nvect++;
	   }
   
    int x_size=x.length;
    int y_size=y.length;
    
    // One row per grid point; d is read x fastest, so d[x_i+y_i*x_size] matches this row.
    double[][] l_A = 
        new double[x_size*y_size][nvect];
    

    for (int y_i = 0; y_i < y_size; y_i++) {
       for (int x_i = 0; x_i < x_size; x_i++) {
		int i=0;
			// This loop order (l_y outer, l_x inner, skipping total degree > deg) fixes the
			// coefficient order; poly(x,y,...) must walk terms in the same order or coefficients
			// land on the wrong term.
			for(int l_y = 0; l_y<=deg; l_y++)
			for(int l_x = 0; l_x<=deg; l_x++) {
				if( l_x + l_y > deg) continue;
				
            	l_A[x_i+y_i*x_size][i++]=
                   Math.pow(x[x_i], l_x) *
                   Math.pow(y[y_i], l_y);

			}
		}
    }
    
    xVector vy= new xVector(d);   // vector
    xMatrix vm= new xMatrix(l_A);
    
 // matrix computation
    xVector l_x= xLeastSquaresFit.lsFit(vm, vy);
    
    return l_x.getvectF(); 
}


/**
 * calcuate poly coefficients. z=P[x,y]
 * @param x vector
 * @param y vector
 * @param d data matrix (y*x)
 * @param b mask of data points to use
 * @param deg polynom degree 
 * @return poly coeffs
 */
public static float[] polyfit(float x[], float y[], float d[], boolean[] b, int deg){
   
	if(b==null) return polyfit(x,y,d,deg); //if no mask is given return polyfit without mask
	
    int s=0;
    // b is indexed like d, x fastest, and must cover x.length*y.length entries.
    for(int i=0; i<x.length*y.length; i++) if(b[i]) s++;       

// set up system of equations A*x=B, pseudo inverse

   int nvect=0;
   for(int l_y = 0; l_y<=deg; l_y++)
	   for(int l_x = 0; l_x<=deg; l_x++) {
	     if( l_x + l_y <= deg) nvect++;
	   }
   
    int x_size=x.length;
    int y_size=y.length;
    
    double[][] l_A = 
        new double[s][nvect];
    float[] yc=new float[s];
    
    int z=0;
    for (int y_i = 0; y_i < y_size; y_i++) {
       for (int x_i = 0; x_i < x_size; x_i++) {
    	   // Only masked grid points become rows; yc keeps the matching data value in the same
    	   // packed position z.
    	   if (b[x_i+y_i*x_size]) {
    		   yc[z]=d[x_i+y_i*x_size];
		  	   int i=0;
			    for(int l_y = 0; l_y<=deg; l_y++)
			      for(int l_x = 0; l_x<=deg; l_x++) {
				     if( l_x + l_y > deg) continue;
				
            	     l_A[z][i++]=
                       Math.pow(x[x_i], l_x) *
                       Math.pow(y[y_i], l_y);
               
		          }
			
    		  z++;
    	  }
       }
    }
    
    xVector vy= new xVector(yc);   // vector
    xMatrix vm= new xMatrix(l_A);
    
    // matrix computation
    xVector l_x= xLeastSquaresFit.lsFit(vm, vy);
    
    return l_x.getvectF(); 
}


/**
 * calcuate poly coefficients. d=P[x,y,z]
 * @param x vector
 * @param y vector
 * @param z vector
 * @param d data matrix (z*y*x)
 * @param deg polynom degree 
 * @return poly coeffs
 */
public static float[] polyfit(float x[], float y[], float z[], float d[], int deg){
   
// set up system of equations A*x=B, pseudo inverse
   int nvect=0;
   // Counts terms with l_x+l_y+l_z <= deg, i.e. (deg+1)(deg+2)(deg+3)/6; deg=3 gives 20.
   for(int l_z = 0; l_z<=deg; l_z++)
     for(int l_y = 0; l_y<=deg; l_y++)
	   for(int l_x = 0; l_x<=deg; l_x++) {
	     if( l_x + l_y + l_z <= deg) nvect++;
	   }
   
    int x_size=x.length;
    int y_size=y.length;
    int z_size=z.length;
    
    double[][] l_A = 
        new double[x_size*y_size*z_size][nvect];
    
    for (int z_i = 0; z_i < z_size; z_i++) { 
	    for (int y_i = 0; y_i < y_size; y_i++) {
	       for (int x_i = 0; x_i < x_size; x_i++) {
			int i=0;
			// Term order l_z, then l_y, then l_x, skipping total degree > deg, must match the 3D
			// poly evaluators.
			for(int l_z = 0; l_z<=deg; l_z++)
			for(int l_y = 0; l_y<=deg; l_y++)
			for(int l_x = 0; l_x<=deg; l_x++) {
				if( l_x + l_y + l_z> deg) continue;
				
	            // Row index puts x fastest, then y, then z, the same layout as d.
	            l_A[x_i+y_i*x_size+z_i*x_size*y_size][i++]=
		           Math.pow(x[x_i], l_x) *
		           Math.pow(y[y_i], l_y) *
		           Math.pow(z[z_i], l_z);               	
			}
	       }
		}
	}
	   
    xVector vy= new xVector(d);   // vector
    xMatrix vm= new xMatrix(l_A);

	 // matrix computation
    xVector l_x= xLeastSquaresFit.lsFit(vm, vy);
	    
    
    return l_x.getvectF(); 
}


/**
 * calcuate poly coefficients. d=P[x,y,z]
 * @param x vector
 * @param y vector
 * @param z vector
 * @param d data matrix (z*y*x)
 * @param b mask of data points to use
 * @param deg polynom degree 
 * @return poly coeffs
 */
public static float[] polyfit(float x[], float y[], float z[], float d[], boolean[] b, int deg){
   
	if(b==null) return polyfit(x,y,z,d,deg); //if no mask is given, return poly without mask

	    int s=0;
	    // b is indexed like d and must cover x.length*y.length*z.length entries.
	    for(int i=0; i<x.length*y.length*z.length; i++) 	if(b[i]) s++;       

// set up system of equations A*x=B, pseudo inverse
   int nvect=0;
   for(int l_z = 0; l_z<=deg; l_z++)
     for(int l_y = 0; l_y<=deg; l_y++)
	   for(int l_x = 0; l_x<=deg; l_x++) {
	     if( l_x + l_y + l_z <= deg) nvect++;
	   }
   
    int x_size=x.length;
    int y_size=y.length;
    int z_size=z.length;
    
    double[][] l_A = 
        new double[s][nvect];
    float[] dm = new float[s];

    int cu=0;
    for (int z_i = 0; z_i < z_size; z_i++) {  
	    for (int y_i = 0; y_i < y_size; y_i++) {
	       for (int x_i = 0; x_i < x_size; x_i++) {
				// Unmasked points are skipped; cu counts used points and keeps dm and l_A rows
				// aligned.
				if(b[x_i+y_i*x_size+z_i*x_size*y_size]) {
					dm[cu]=d[x_i+y_i*x_size+z_i*x_size*y_size];
				
				int i=0;
			    for(int l_z = 0; l_z<=deg; l_z++)
				for(int l_y = 0; l_y<=deg; l_y++)
			      for(int l_x = 0; l_x<=deg; l_x++) {
					if( l_x + l_y + l_z> deg) continue;
				
				    l_A[cu][i++]=
		               Math.pow(x[x_i], l_x) *
		               Math.pow(y[y_i], l_y) *
		               Math.pow(z[z_i], l_z);               	
					}
					cu++;
				}
	        }
		}
	}
	   
    xVector vy= new xVector(dm);   // vector
    xMatrix vm= new xMatrix(l_A);

	 // matrix computation
    xVector l_x= xLeastSquaresFit.lsFit(vm, vy);
	    
    return l_x.getvectF(); 
}


/**
 * poly function. y=F[x]
 * @param xv xVector
 * @param deg polynom degree 
 * @param coefv polynom coeffs
 * @return polynom vector
 */
public static xVector poly(xVector xv, int deg, xVector coefv)
{
	 int n= xv.length();   // # of data points
	 xVector v= new xVector(n);
	
	 for (int i = 0; i < n; i++) {
	 // Horner is not used; term d adds coefv[d]*x^d, so coefv needs at least deg+1 entries.
	 for (int d=0; d <= deg; d++) 
	     v.set(i,v.get(i)+coefv.get(d)*Math.pow(xv.get(i), d));
	 }
	     
 	 return v; 
}


/**
 * poly function. y=F[x]
 * @param x array of x samples
 * @param deg polynom degree 
 * @param coef polynom coeffs
 * @return calculated polynom
 */
public static float[] poly(float x[], int deg, float coef[])
{
	 int n= x.length;   // # of data points
   float y[] = new float[n];
	
	 for (int i = 0; i < n; i++) {
	 for (int d=0; d <= deg; d++) 
		 y[i]+=coef[d]*Math.pow(x[i], d);
	 }
	     
 	 return y; 
}


/**
 * poly function. z=F[x,y]
 * @param xv x vector
 * @param yv y vector 
 * @param deg polynom degree 
 * @param v polynom coeffs
 * @return calculated surface matrix
 */
public static xVector poly(xVector xv, xVector yv, int deg, xVector v)
{
   int x_size=xv.length();
   int y_size=yv.length();
  
   xVector d = 
        new xVector(x_size*y_size);
    
    
    	for (int y_i = 0; y_i < y_size; y_i++) {
	       for (int x_i = 0; x_i < x_size; x_i++) {
			// i walks coefficients in the same term order as the 2D polyfit, restarting for every
			// grid point.
			int i=0;
			for(int l_y = 0; l_y<=deg; l_y++)
			for(int l_x = 0; l_x<=deg; l_x++) {
				if( l_x + l_y > deg) continue;
				
	            d.set(x_i+y_i*x_size,d.get(x_i+y_i*x_size)+
                   v.get(i++)*Math.pow(xv.get(x_i), l_x) *
                   Math.pow(yv.get(y_i), l_y));
			
			}
		}
	}
	 
 	 return d; 
}


/**
 * poly function. z=F[x,y]
 * @param x x array 
 * @param y y array
 * @param deg polynom degree 
 * @param coef polynom coeffs
 * @return calculated surface matrix
 */
public static float[] poly(float x[], float y[], int deg, float coef[])
{
   int x_size=x.length;
   int y_size=y.length;
   float z[]=new float[x_size*y_size];
   
    
    	for (int y_i = 0; y_i < y_size; y_i++) {
	       for (int x_i = 0; x_i < x_size; x_i++) {
			int i=0;
			for(int l_y = 0; l_y<=deg; l_y++)
			for(int l_x = 0; l_x<=deg; l_x++) {
				if( l_x + l_y > deg) continue;
				 
	           // Accumulates in double and rounds back to float after each term.
	           z[x_i+y_i*x_size]=(float) (z[x_i+y_i*x_size]+
                   coef[i++]*Math.pow(x[x_i], l_x) *
                   Math.pow(y[y_i], l_y));
			}
		}
	}
	 
 	 return z; 
}
	


/**
 * poly function. d=F[x,y,z]
 * @param xv x vector
 * @param yv y vector 
 * @param zv z vector
 * @param deg polynom degree 
 * @param v polynom coeffs
 * @return calculated 3D coordinate vector
 */
public static xVector poly(xVector xv, xVector yv, xVector zv, int deg, xVector v)
{
   int x_size=xv.length();
   int y_size=yv.length();
   int z_size=zv.length();
   xVector dat=new xVector(x_size*y_size*z_size);
  
   
    	for (int z_i = 0; z_i < z_size; z_i++) {
	   	for (int y_i = 0; y_i < y_size; y_i++) {
		       for (int x_i = 0; x_i < x_size; x_i++) {
				// i restarts per grid point and follows the l_z, l_y, l_x order of the 3D polyfit.
				int i=0;
				for(int l_z = 0; l_z<=deg; l_z++)
				for(int l_y = 0; l_y<=deg; l_y++)
				for(int l_x = 0; l_x<=deg; l_x++) {
					if( l_x + l_y+l_z > deg) continue;
				
	            dat.set(x_i+y_i*x_size+z_i*x_size*y_size,
                   dat.get(x_i+y_i*x_size+z_i*x_size*y_size)+ 
				   v.get(i++)*Math.pow(xv.get(x_i), l_x) *
                   Math.pow(yv.get(y_i), l_y)*
				   Math.pow(zv.get(z_i), l_z));
			
				}
			}
		}
	}
	 
 	 return dat; 
}


/**
 * poly function. d=F[x,y,z]
 * @param x x vector
 * @param y y vector 
 * @param z z vector
 * @param deg polynom degree 
 * @param coef polynom coeffs
 * @return calculated 3D coordinate vector
 */
public static float[] poly(float x[], float y[], float z[], int deg, float coef[])
{
   int x_size=x.length;
   int y_size=y.length;
   int z_size=z.length;
   float dat[]=new float[x_size*y_size*z_size];
   
    
    	for (int z_i = 0; z_i < z_size; z_i++) {
	   	for (int y_i = 0; y_i < y_size; y_i++) {
		       for (int x_i = 0; x_i < x_size; x_i++) {
				int i=0;
				for(int l_z = 0; l_z<=deg; l_z++)
				for(int l_y = 0; l_y<=deg; l_y++)
				for(int l_x = 0; l_x<=deg; l_x++) {
					if( l_x + l_y+l_z > deg) continue;
				
	             dat[x_i+y_i*x_size+z_i*x_size*y_size]=
                   (float) (dat[x_i+y_i*x_size+z_i*x_size*y_size]+ 
				   coef[i++]*Math.pow(x[x_i], l_x) *
                   Math.pow(y[y_i], l_y)*
				   Math.pow(z[z_i], l_z));
			    }
			}
		}
	}
	 
 	 return dat; 
}



}
