/*
 * Computes the mean of each variable and the sample covariance matrix of a data set whose rows are
 * variables and whose columns are observations, and returns both packed in a two-element Object
 * array.
 */
package xjava.math;

public class xCovarianceMatrix {

public static void main(String[] arg) {
}



// X[variable][observation]; returns {means, covariance matrix}
public static Object[] covar(double[][] X) {
	int nvars = X.length, nobs = X[0].length;
	
	double[] means = new double[nvars];
	for (int i = 0; i < nvars; i++) {
		double sum = 0.0;
		for (int j = 0; j < nobs; j++)
			sum += X[i][j];
		means[i] = sum / (double)nobs;
	}

	double[][] C = new double[nvars][nvars];
	for (int i = 0; i < nvars; i++)
		for (int j = 0; j < nvars; j++) {
			double sum = 0.0;
			for (int k = 0; k < nobs; k++)
				sum += (X[j][k] - means[j]) * (X[i][k] - means[i]);
			// Divides by nobs - 1. With a single observation every deviation is 0, so each entry
			// becomes 0.0 / 0.0, which is NaN.
			C[i][j] = sum / (double)(nobs - 1);
		}
			
	Object[] result = new Object[2];
	result[0] = means;
	result[1] = C;
	
	return result;
}


}
