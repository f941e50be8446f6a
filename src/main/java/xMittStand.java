/**
 * Prints the mean and sample standard deviation of six fixed values.
 */
public class xMittStand {
	public static void main(String[] args) {
		double[] x =  {6.7,  13.0,  5.9,  1.3,  43.1, 22.7};
		double mittx = 0;		
		for (int i = 0; i < x.length; i++)  mittx += x[i];
		mittx /= x.length;
		
		double stdx = 0;		
		for (int i = 0; i < x.length; i++)  stdx += Math.pow(x[i]-mittx, 2);
		// Divides by n - 1; the mean here is 92.7 / 6 = 15.45.
		stdx /= (x.length-1);
		stdx = Math.sqrt(stdx);
		
		System.out.println("mean: " + mittx + ",    " + stdx);
	}
}
