/*
 * Static helpers for signs, polar and spherical coordinate conversion, binomial coefficients, and
 * the arc length of a sine curve via a complete elliptic integral. Both coordinate conversions get
 * their angle from the two-argument atan, which subtracts the shared static rangeMin, so a
 * setRangeMin call shifts every angle returned afterwards. main prints one sine length and the
 * first n rows of Pascal's triangle.
 */
package xjava.math;

public class xMath {

public xMath() {
	
}

public static void main(String[] arg) {
	double aa = 1.0;
	
	if (arg.length > 1)
		aa = Double.parseDouble(arg[1]);

	double sineLen = sineLen(aa);
	System.out.println("sine length at aa == " + aa + ": " + sineLen);
	
	int n = 16;
	if (arg.length > 0)
		n = Integer.parseInt(arg[0]);
	
	for (int i = 0; i < n; i++) {
		for (int j = 0; j <= i; j++) {
			System.out.print(binomial(i, j) + " ");
		}
		System.out.println();
	}
}

private static double rangeMin = 0.0;
public static final double PI = 3.14159265359;


public static void setRangeMin(double arg) {
	rangeMin = arg;
}


/**
 * Zero counts as positive and yields 1.
 */
public static int sign(int arg) {
	return arg >= 0 ? 1 : -1;
}


public static double sign(double arg) {
	return arg >= 0 ? 1 : -1;
}


// angle of (x, y) in [0, 2*PI), shifted by rangeMin
public static double atan(double x, double y) {
	double theta = 0;

	// The origin (0, 0) yields PI/2. For (-1, -1), atan(1) = PI/4 plus PI gives 5PI/4. For (1,
	// -1), -PI/4 plus 2PI gives 7PI/4.
	if (x == 0) {
		if (y >= 0)
			theta = PI/2.0;
		else
			theta = 3.0*PI/2.0;
	} else {
		theta = Math.atan(y/x);
		
		if (x < 0)
			theta += PI;

		if (x > 0 && y < 0)
			theta += 2*PI;
	}
	
	return theta - rangeMin;
}


public static double[] cart2Pol(double x, double y) {
	double r = Math.sqrt(x*x + y*y);
	double theta = atan(x, y);

	double[] res = {r, theta};
     	return res;
}


public static double[] pol2Cart(double r, double theta) {
	double x = r * Math.cos(theta);
	double y = r * Math.sin(theta);
	
	double[] res = {x, y};
     	return res;
}


public static double[] cart2Spher(double x, double y, double z) {
	double r = Math.sqrt(x*x + y*y + z*z);
	double theta = atan(x, y);
	double phi = Math.acos(z/r);

	double[] res = {r, theta, phi};
     	return res;
}


public static double[] spher2Cart(double r, double theta, double phi) {
	double x = r * Math.cos(theta) * Math.sin(phi);
	double y = r * Math.sin(theta) * Math.sin(phi);
	double z = r * Math.cos(phi);
	
	double[] res = {x, y, z};
     	return res;
}


/**
 * Uses C(n, k) = C(n, n-k) to keep k small. Each step multiplies before it divides, so the
 * division is exact: C(5, 2) starts at 4, then 4*5/2 = 10. Large results overflow int.
 */
public static int binomial(int n, int k) {
	if (k == 0) return 1;

	if (2*k > n)
		return binomial(n, n-k);

	int res = n-k+1;
	for (int i = 2; i <= k; i++)
		res = (res*(n-k+i))/i;

	return res;
}


// arc length of one period of aa * sin(x)
public static double sineLen(double aa) {
	return 4 * Math.sqrt(aa*aa + 1) * ellipec(aa*aa / (aa*aa + 1));
}


// complete elliptic integral of the second kind for parameter k, via AGM iteration
public static double ellipec(double k) {

	if (k == 1.0) return 1.0;
	
	double pio2 = 2*Math.atan(1);
	double a = 0.5 * (1 + Math.sqrt(1 - k));
	double b = 0.25 * k / a;
	double sum = a*a;
	double m = 1;

	do {
		a = 0.5 * (a + Math.sqrt((a-b) * (a+b)));
		b = 0.25 * b * b / a;
		m *= 2;
		// The loop stops once adding b no longer changes a, that is, once b has dropped below the
		// precision of a.
		sum -= m*b*b;
	} while (Math.abs(a) + Math.abs(b) != Math.abs(a));


	return pio2 * sum / a;
}


}
