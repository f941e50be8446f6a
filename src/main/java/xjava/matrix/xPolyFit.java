/*
 * Fits polynomials in one, two or three variables to sampled data by least squares, and evaluates
 * fitted coefficients back on the samples. Each polyfit builds a design matrix with one row per
 * point and one column per monomial whose exponents sum to at most degree, then hands it to lsFit.
 * Two- and three-variable data lie on a grid flattened with x varying fastest, and poly reads
 * coefficients in the same term order that polyfit writes them. polyerrq chains poly to give the
 * mean squared residual, and the selection overloads fit only flagged points.
 */
package xjava.matrix;

public class xPolyFit{
    // debug level:
    static public int DEBUG = 2;
    
    /**
     * Runs the demo picked by DEBUG: 1 evaluates a two-variable cubic with ten unit coefficients
     * over a 4x4 grid, and 2 to 4 fit one-, two- and three-variable data and print the
     * coefficients and mean squared error.
     */
    static public void main(String[] args){
	if(DEBUG==1){
	    double[]   y = {1,2,3,4};
	    double[]   x = {1,2,3,4};
	    int degree = 3;
	    // Degree 3 in two variables has ten terms, matching this length.
	    double[] b = {1,1,1,1,1,1,1,1,1,1};

	    double[] c = poly(new xVector(x), new xVector(y), degree, new xVector(b)).getvect();
	    
	    for (int j=0; j<y.length; j++){
		for (int i=0; i<x.length; i++)
		    System.out.print(c[i+j*x.length]+"    ");
		System.out.println();
	    }
	    
	}else if(DEBUG==2){
	    double[]   x = {1,2,3,4};
	    int degree = 3;
	    // Four points and four cubic coefficients, so the fit can pass through every point.
	    double[] b = {
		1,
		2,
		3,
		1
	    };
	    
	    double[] c = polyfit(x, b, degree);

	    for(int i=0; i<c.length; i++){
		System.out.println(c[i]);
	    }

	    double quadraticError = polyerrq(x, b, degree, c);
	    System.out.println();
	    System.out.println("mean quadratic error: "+quadraticError);
	    
	}else if(DEBUG==3){
	    double[]   x = {1,2,3,4};
	    double[]   y = {1,2,3,4};
	    int degree = 3;
	    // Sixteen values on the 4x4 grid, one row of four per y value, with x varying fastest.
	    double[] b = {
		1,2,3,1,
		2,3,4,2,
		3,5,7,3,
		2,4,5,1
	    };
	    
	    double[] c = polyfit(x, y, b, degree);

	    for(int i=0; i<c.length; i++){
		System.out.println(c[i]);
	    }

	    double quadraticError = polyerrq(x, y, b, degree, c);
	    System.out.println();
	    System.out.println("mean quadratic error: "+quadraticError);

	}else if(DEBUG==4){
	    double[]   x = {1,2,3,4};
	    double[]   y = {1,2,3,4};
	    double[]   z = {1,2,3,4};
	    int degree = 3;
	    // Sixty-four values, sixteen per z slice, each slice laid out as in the two-variable demo.
	    double[] b = {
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
		2,4,5,1
	    };
	    
	    double[] c = polyfit(x, y, z, b, degree);

	    for(int i=0; i<c.length; i++){
		System.out.println(c[i]);
	    }

	    double quadraticError = polyerrq(x, y, z, b, degree, c);
	    System.out.println();
	    System.out.println("mean quadratic error: "+quadraticError);
	}
    }
    
    /**
     * Evaluates the fitted polynomial at each x and averages the squared residuals; fit must be
     * laid out as polyfit returns it, with c[i] on x^i.
     */
    static public double polyerrq(double[] x, double[] a, int degree, double[] fit){
	// mean squared error between the polynom
	// prediction and the data:
	double meanSquaredError = 0;
	double[] prediction = poly(x, degree, fit);
	for(int i=0, length=x.length; i<length; i++)
	    meanSquaredError += Math.pow((a[i]-prediction[i]),2.0d);
	return meanSquaredError/a.length;
    }

    /**
     * a and the prediction share the flattened index i+j*lx, so with lx=4 the point i=2, j=1 is
     * entry 6.
     */
    static public double polyerrq(double[] x, double[] y, double[] a, int degree, double[] fit){
	// mean squared error between the polynom
	// prediction and the data:
	double meanSquaredError = 0;
	double[] prediction = poly(x, y, degree, fit);
	
	int lx = x.length;
	int ly = y.length;
	for(int j=0; j<ly; j++)
	    for(int i=0; i<lx; i++)
		meanSquaredError += Math.pow((a[i+j*lx]-prediction[i+j*lx]),2.0d);
	return meanSquaredError/a.length;
    }

    /**
     * Adds a third index, i+j*lx+k*lx*ly, so with lx=ly=4 the point i=1, j=0, k=2 is entry 33.
     */
    static public double polyerrq(double[] x, double[] y, double[] z, double[] a, int degree, double[] fit){
	// mean squared error between the polynom
	// prediction and the data:
	double meanSquaredError = 0;
	double[] prediction = poly(x, y, z, degree, fit);
	
	int lx = x.length;
	int ly = y.length;
	int lz = z.length;
	for(int k=0; k<lz; k++)
	    for(int j=0; j<ly; j++)
		for(int i=0; i<lx; i++)
		    meanSquaredError += Math.pow((a[i+j*lx+k*lx*ly]-prediction[i+j*lx+k*lx*ly]),2.0d);
	return meanSquaredError/a.length;
    }

    /**
     * Each design row is [1, x, x^2, ..., x^degree], so the result c[i] is the coefficient of x^i.
     * Math.pow(0,0) is 1, so the constant column stays 1 even at x=0.
     */
    static public double[] polyfit(double[] x, double[] a, int degree){
	double[] c;
	
	int l = x.length;
	double[][] p = new double[l][degree+1];
	
	for(int j=0; j<l; j++){
	    for (int i=0; i<=degree; i++)
		p[j][i] = Math.pow(x[j], i);
	}

	xMatrix mat_p = new xMatrix(p);
	xVector vec_a = new xVector(a);
	c = (xLeastSquaresFit.lsFit(mat_p, vec_a)).getvect();
	return c;
    }

    /**
     * selection must be at least as long as x; unflagged points are left out of the fit.
     */
    static public double[] polyfit(double[] x, double[] a, boolean[] selection, int degree){
	// without a selection, fit all points:
	if(selection == null)
	    return polyfit(x, a, degree);
	
	double[] c;
	// get the selection count:
	int sl = 0;
	for(int i=0, l=x.length; i<l; i++)
	    if(selection[i]) sl++;
	
	double[][] p = new double[sl][degree+1];
	double[] b = new double[sl];
	
	// j counts packed rows, so selected points keep their order without gaps.
	for(int i=0, j=0, l=x.length; i<l; i++){
	    if(selection[i]){
		b[j] = a[i];
		for (int cd=0; cd<=degree; cd++)
		    p[j][cd] = Math.pow(x[i], cd);
		j++;
	    }
	}
	
	xMatrix mat_p = new xMatrix(p);
	xVector vec_b = new xVector(b);
	c = (xLeastSquaresFit.lsFit(mat_p, vec_b)).getvect();	
	return c;
    }
    
    /**
     * Counts the monomials x^cx*y^cy with cx+cy at most degree: degree 3 gives 10 and degree 1
     * gives 3. a must hold one value per grid point, with x varying fastest.
     */
    static public double[] polyfit(double[] x, double[] y, double[] a, int degree){
	double[] c;
	
	int terms=0;
	for(int cx=0; cx<=degree; cx++)
	    for(int cy=0; cy<=degree; cy++)
		if(cx+cy<=degree)
		    terms++;
	
	int lx=x.length;
	int ly=y.length;
	double[][] p = new double[lx*ly][terms];
	
	for(int j=0; j<ly; j++){
	    for(int i=0; i<lx; i++){
		// Terms run cy outer and cx inner, so degree 1 gives c0 + c1*x + c2*y; poly evaluates in
		// this same order, and any change here must keep them matched.
		for(int cnt=0, cy=0; cy<=degree; cy++)
		    for(int cx=0; cx<=degree; cx++)
			if(cx+cy<=degree)
			    p[i+j*lx][cnt++] = Math.pow(x[i], cx)*Math.pow(y[j], cy);
	    }
	}

	xMatrix mat_p = new xMatrix(p);
	xVector vec_a = new xVector(a);
	c = (xLeastSquaresFit.lsFit(mat_p, vec_a)).getvect();
	return c;
    }
    
    /**
     * selection is indexed like a, over the lx*ly flattened points.
     */
    static public double[] polyfit(double[] x, double[] y, double[] a, boolean[] selection, int degree){
	// without a selection, fit all points:
	if(selection == null)
	    return polyfit(x, y, a, degree);
	
	double[] c;
	// get the selection count:
	int sl = 0;
	for(int i=0, l=x.length*y.length; i<l; i++)
	    if(selection[i]) sl++;
	
	int terms=0;
	for(int cx=0; cx<=degree; cx++)
	    for(int cy=0; cy<=degree; cy++)
		if(cx+cy<=degree)
		    terms++;
	
	int lx=x.length;
	int ly=y.length;
	double[][] p = new double[sl][terms];
	double[] b = new double[sl];
	
	// index advances with i and so equals i+j*lx, while k packs the selected rows.
	for(int i, j=0, k=0, index=0; j<ly; j++){
	    for(i=0; i<lx; i++, index++){
		if(selection[index]){
		    b[k] = a[index];
		    for(int cnt=0, cy=0; cy<=degree; cy++)
			for(int cx=0; cx<=degree; cx++)
			    if(cx+cy<=degree)
				p[k][cnt++] = Math.pow(x[i], cx)*Math.pow(y[j], cy);
		    k++;
		}
	    }
	}
	
	xMatrix mat_p = new xMatrix(p);
	xVector vec_b = new xVector(b);
	c = (xLeastSquaresFit.lsFit(mat_p, vec_b)).getvect();	
	return c;
    }
    
    /**
     * Adds a z factor to the two-variable fit: degree 3 yields 20 terms, and degree 1 yields 4,
     * ordered 1, x, y, z.
     */
    static public double[] polyfit(double[] x, double[] y, double[] z, double[] a, int degree){
	double[] c;
	
	int terms=0;
	for(int cx=0; cx<=degree; cx++)
	    for(int cy=0; cy<=degree; cy++)
		for(int cz=0; cz<=degree; cz++)
		    if(cx+cy+cz<=degree)
			terms++;
	
	int lx=x.length;
	int ly=y.length;
	int lz=z.length;
	double[][] p = new double[lx*ly*lz][terms];
	
	for(int k=0; k<lz; k++){
	    for(int j=0; j<ly; j++){
		for(int i=0; i<lx; i++){
		    for(int cnt=0, cz=0; cz<=degree; cz++)
			for(int cy=0; cy<=degree; cy++)
			    for(int cx=0; cx<=degree; cx++)
				if(cx+cy+cz<=degree)
				    p[i+j*lx+k*lx*ly][cnt++] = Math.pow(x[i], cx)*Math.pow(y[j], cy)*Math.pow(z[k], cz);
		}
	    }
	}
	
	xMatrix mat_p = new xMatrix(p);
	xVector vec_a = new xVector(a);

	c = (xLeastSquaresFit.lsFit(mat_p, vec_a)).getvect();
	return c;
    }
    
    /**
     * selection covers lx*ly*lz points in the same x-fastest order.
     */
    static public double[] polyfit(double[] x, double[] y, double[] z, double[] a, boolean[] selection, int degree){
	// without a selection, fit all points:
	if(selection == null)
	    return polyfit(x, y, z, a, degree);
	
	double[] c;
	// get the selection count:
	int sl = 0;
	for(int i=0, l=x.length*y.length*z.length; i<l; i++)
	    if(selection[i]) sl++;
	
	int terms=0;
	for(int cx=0; cx<=degree; cx++)
	    for(int cy=0; cy<=degree; cy++)
		for(int cz=0; cz<=degree; cz++)
		    if(cx+cy+cz<=degree)
			terms++;
	
	int lx=x.length;
	int ly=y.length;
	int lz=z.length;
	double[][] p = new double[sl][terms];
	double[] b = new double[sl];
	
	// index walks the full grid while l counts the selected rows packed into p and b.
	for(int i,j,k=0, index=0, l=0; k<lz; k++){
	    for(j=0; j<ly; j++){
		for(i=0; i<lx; i++, index++){
		    if(selection[index]){
			b[l] = a[index];
			for(int cnt=0, cz=0; cz<=degree; cz++)
			    for(int cy=0; cy<=degree; cy++)
				for(int cx=0; cx<=degree; cx++)
				    if(cx+cy+cz<=degree)
					p[l][cnt++] = Math.pow(x[i], cx)*Math.pow(y[j], cy)*Math.pow(z[k], cz);
			l++;
		    }
		}
	    }
	}
	
	xMatrix mat_p = new xMatrix(p);
	xVector vec_b = new xVector(b);
	c = (xLeastSquaresFit.lsFit(mat_p, vec_b)).getvect();	
	return c;
    }
    
    /**
     * Sums c[cd]*x^cd at each x; c needs at least degree+1 entries.
     */
    static public xVector poly(xVector x, int degree, xVector c){
	int len = x.length();
	xVector y = new xVector(len);
	
	for(int i=0; i<len; i++)
	    for (int cd=0; cd<=degree; cd++)
		y.set(i, y.get(i) + c.get(cd) * Math.pow(x.get(i), cd));
	return y;
    }
    
    static public double[] poly(double[] x, int degree, double[] c){
	int len = x.length;
	// Java zero-fills the new array, so each sum starts at 0.
	double[] y = new double[len];
	
	for(int i=0; i<len; i++)
	    for (int cd=0; cd<=degree; cd++)
		y[i] += c[cd] * Math.pow(x[i], cd);
	return y;
    }

    /**
     * cnt restarts for each grid point, so c is read in the cy-outer, cx-inner order polyfit uses.
     */
    static public xVector poly(xVector x, xVector y, int degree, xVector c){
	int lx=x.length();
	int ly=y.length();
	xVector a=new xVector(lx*ly);

	for(int j=0; j<ly; j++){
	    for(int i=0; i<lx; i++){
		for(int cnt=0, cy=0; cy<=degree; cy++)
		    for(int cx=0; cx<=degree; cx++)
			if(cx+cy<=degree)
			    a.set(i+j*lx, a.get(i+j*lx)+c.get(cnt++) * Math.pow(x.get(i), cx)*Math.pow(y.get(j), cy));
	    }
	}
	
	return a;
    }
    
    static public double[] poly(double[] x, double[] y, int degree, double[] c){
	int lx=x.length;
	int ly=y.length;
	double[] a=new double[lx*ly];

	for(int j=0; j<ly; j++){
	    for(int i=0; i<lx; i++){
		for(int cnt=0, cy=0; cy<=degree; cy++)
		    for(int cx=0; cx<=degree; cx++)
			if(cx+cy<=degree)
			    a[i+j*lx] += c[cnt++] * Math.pow(x[i], cx)*Math.pow(y[j], cy);
	    }
	}
	
	return a;
    }
    
    /**
     * Fills the lx*ly*lz grid, consuming c in the cz, cy, cx order polyfit writes.
     */
    static public xVector poly(xVector x, xVector y, xVector z, int degree, xVector c){
	int lx=x.length();
	int ly=y.length();
	int lz=z.length();
	xVector a=new xVector(lx*ly*lz);

	for(int k=0; k<lz; k++){
	    for(int j=0; j<ly; j++){
		for(int i=0; i<lx; i++){
		    for(int cnt=0, cz=0; cz<=degree; cz++)
			for(int cy=0; cy<=degree; cy++)
			    for(int cx=0; cx<=degree; cx++)
				if(cx+cy+cz<=degree)
				    a.set(i+j*lx+k*lx*ly, a.get(i+j*lx+k*lx*ly)+c.get(cnt++)*Math.pow(x.get(i), cx)*Math.pow(y.get(j), cy)*Math.pow(z.get(k), cz));
		}
	    }
	}
	
	return a;
    }
    
    /**
     * One value per grid point at index i+j*lx+k*lx*ly, the layout polyerrq compares against.
     */
    static public double[] poly(double[] x, double[] y, double[] z, int degree, double[] c){
	int lx=x.length;
	int ly=y.length;
	int lz=z.length;
	double[] a=new double[lx*ly*lz];

	for(int k=0; k<lz; k++){
	    for(int j=0; j<ly; j++){
		for(int i=0; i<lx; i++){
		    for(int cnt=0, cz=0; cz<=degree; cz++)
			for(int cy=0; cy<=degree; cy++)
			    for(int cx=0; cx<=degree; cx++)
				if(cx+cy+cz<=degree)
				    a[i+j*lx+k*lx*ly] += c[cnt++]*Math.pow(x[i], cx)*Math.pow(y[j], cy)*Math.pow(z[k], cz);
		}
	    }
	}
	
	return a;
    }
}
