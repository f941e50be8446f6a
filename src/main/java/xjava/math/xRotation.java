/*
 * Converts rotations between Euler angle triples (psi, theta, phi, in radians), 3x3 matrices and
 * quaternions stored as (w, x, y, z), and provides basic quaternion arithmetic. euler2Matrix
 * defines the layout the other conversions read. matrix2Euler recovers the angles from its third
 * row and column and checks itself by rebuilding the matrix. quaternion2Euler reads the same
 * entries written in quaternion components. main round-trips 32 angle triples through matrix and
 * quaternion forms and back, printing ok lines or the old and new values.
 */
package xjava.math;

import xjava.matrix.xEigenvalues;
import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xRotation {
	


public static final boolean DEBUG = true;


public static void main(String[] arq) {
	
	double[][] kk = {
		{ 10.0,  20.0,  30.0}, {-10.0,  20.0,  30.0}, { 10.0,  20.0, -30.0}, {-10.0,  20.0, -30.0},
		{ 10.0, 160.0,  30.0}, {-10.0, 160.0,  30.0}, { 10.0, 160.0, -30.0}, {-10.0, 160.0, -30.0},
		{170.0,  20.0,  30.0}, {-170.0, 20.0,  30.0}, {170.0,  20.0, -30.0}, {-170.0, 20.0, -30.0},
		{170.0, 160.0,  30.0}, {-170.0,160.0,  30.0}, {170.0, 160.0, -30.0}, {-170.0, 160.0, -30.0},

		{ 10.0,  20.0, 150.0}, {-10.0,  20.0, 150.0}, { 10.0,  20.0,-150.0}, {-10.0,  20.0,-150.0},
		{ 10.0, 160.0, 150.0}, {-10.0, 160.0, 150.0}, { 10.0, 160.0,-150.0}, {-10.0, 160.0,-150.0},
		{170.0,  20.0, 150.0}, {-170.0, 20.0, 150.0}, {170.0,  20.0,-150.0}, {-170.0, 20.0,-150.0},
		{170.0, 160.0, 150.0}, {-170.0,160.0, 150.0}, {170.0, 160.0,-150.0}, {-170.0, 160.0,-150.0}
	};
	
	// Angles are listed in degrees and converted to radians in place. theta is always 20 or 160
	// degrees, inside (0, PI), while psi and phi cover all four quadrants.
	for (int i = 0; i < kk.length; i++)
		for (int j = 0; j < kk[i].length; j++)
			kk[i][j] = kk[i][j] / 180.0 * Math.PI;
	
	double[] euler;
	double[] angles;
	double[][] matrix;
	double[] quat;
	
	for (int i = 0; i < kk.length; i++) {
		euler = kk[i];
		angles = matrix2Euler(euler2Matrix(euler));
		
		// 1e-4 radians is the tolerance for an angle round trip through the matrix.
		if (Math.abs(euler[0] - angles[0]) < 1e-4 && Math.abs(euler[1] - angles[1]) < 1e-4 && Math.abs(euler[2] - angles[2]) < 1e-4) {
			xFormat.printf("ok1 psi: %6.1f, theta: %6.1f, phi: %6.1f\n", new xParam().put(euler[0]*180.0/Math.PI).put(euler[1]*180.0/Math.PI).put(euler[2]*180.0/Math.PI));
		} else {
			xFormat.printf("alt psi: %6.1f, theta: %6.1f, phi: %6.1f    wrong!!!\n", new xParam().put(euler[0]*180.0/Math.PI).put(euler[1]*180.0/Math.PI).put(euler[2]*180.0/Math.PI));
			xFormat.printf("neu psi: %6.1f, theta: %6.1f, phi: %6.1f\n", new xParam().put(angles[0]*180.0/Math.PI).put(angles[1]*180.0/Math.PI).put(angles[2]*180.0/Math.PI));
		}
			
		quat = euler2Quaternion(euler);
		
		// quaternion2Euler rescales quat to unit length in place, so the matrix test below uses
		// the normalised array.
		angles = quaternion2Euler(quat);
		
		if (Math.abs(euler[0] - angles[0]) < 1e-4 && Math.abs(euler[1] - angles[1]) < 1e-4 && Math.abs(euler[2] - angles[2]) < 1e-4) {
			xFormat.printf("ok2 psi: %6.1f, theta: %6.1f, phi: %6.1f\n", new xParam().put(euler[0]*180.0/Math.PI).put(euler[1]*180.0/Math.PI).put(euler[2]*180.0/Math.PI));
		} else {
			xFormat.printf("alt psi: %6.1f, theta: %6.1f, phi: %6.1f    wrong!!!\n", new xParam().put(euler[0]*180.0/Math.PI).put(euler[1]*180.0/Math.PI).put(euler[2]*180.0/Math.PI));
			xFormat.printf("neu psi: %6.1f, theta: %6.1f, phi: %6.1f\n", new xParam().put(angles[0]*180.0/Math.PI).put(angles[1]*180.0/Math.PI).put(angles[2]*180.0/Math.PI));
		}


		
		matrix = quaternion2Matrix(quat);

		// The matrix built from quat is fitted back to a quaternion and compared with quat at
		// 1e-7.
		angles = matrix2QuaternionFit(matrix);
		
		// a quaternion and its negation describe the same rotation
		if (Math.abs(quat[0] - angles[0]) < 1e-7 && Math.abs(quat[1] - angles[1]) < 1e-7 && Math.abs(quat[2] - angles[2]) < 1e-7 && Math.abs(quat[3] - angles[3]) < 1e-7 ||
		    Math.abs(quat[0] + angles[0]) < 1e-7 && Math.abs(quat[1] + angles[1]) < 1e-7 && Math.abs(quat[2] + angles[2]) < 1e-7 && Math.abs(quat[3] + angles[3]) < 1e-7) {
			xFormat.printf("ok3 w = %6.4f, v = (%6.4f, %6.4f, %6.4f)\n", new xParam().put(quat[0]).put(quat[1]).put(quat[2]).put(quat[3]));
		} else {
			xFormat.printf("alt w = %6.4f, v = (%6.4f, %6.4f, %6.4f)   wrong!!!\n", new xParam().put(quat[0]).put(quat[1]).put(quat[2]).put(quat[3]));
			xFormat.printf("neu w = %6.4f, v = (%6.4f, %6.4f, %6.4f)\n", new xParam().put(angles[0]).put(angles[1]).put(angles[2]).put(angles[3]));
		}
		
		System.out.println();
	}
	
}


/**
 * Row 2 depends only on theta and phi, column 2 only on psi and theta, and entry [2][2] is
 * cos(theta). matrix2Euler reads exactly these entries. All-zero angles give the identity.
 */
public static double[][] euler2Matrix(double[] euler) {
	double psi = euler[0], theta = euler[1], phi = euler[2];

	double[][] matrix360 = new double[][] {
		{Math.cos(psi) * Math.cos(phi) - Math.sin(psi) * Math.cos(theta) * Math.sin(phi),
		 -Math.cos(psi) * Math.sin(phi) - Math.sin(psi) * Math.cos(theta) * Math.cos(phi),
		 Math.sin(psi) * Math.sin(theta)
		},
	
		{Math.sin(psi) * Math.cos(phi) + Math.cos(psi) * Math.cos(theta) * Math.sin(phi), 
		 -Math.sin(psi) * Math.sin(phi) + Math.cos(psi) * Math.cos(theta) * Math.cos(phi),
		 -Math.cos(psi) * Math.sin(theta)
		},
		 
		{Math.sin(theta) * Math.sin(phi), 
		 Math.sin(theta) * Math.cos(phi),
		 Math.cos(theta)
		}
	};

	return matrix360;
}




/**
 * Dividing by the determinant leaves a rotation (det 1) unchanged. The acos calls give phi in [0,
 * PI] and psi in [-PI, 0], and the sign tests below move each angle into its proper quadrant.
 */
public static double[] matrix2Euler(double[][] R) {
	double det = R[0][0] * R[1][1] * R[2][2] + R[0][1] * R[1][2] * R[2][0] + R[0][2] * R[1][0] * R[2][1]
	            - R[0][2] * R[1][1] * R[2][0] - R[0][1] * R[1][0] * R[2][2] - R[0][0] * R[1][2] * R[2][1];

	double[][] rot = new double[3][3];
	for (int i = 0; i < 3; i++)
		for (int j = 0; j < 3; j++)
			rot[i][j] = R[i][j] / det;

	// Theta comes out in [0, PI]; at theta 0 or PI the sine is zero, so phi is set to 0 and psi
	// is read from the first column.
	double theta = Math.acos(rot[2][2]);
	double phi = Math.acos(rot[2][1] / Math.sin(theta));
	double psi = -Math.acos(rot[1][2] / Math.sin(theta));
	if (Math.sin(theta) < 1e-7) {
		phi = 0;
		psi = atan(rot[0][0], rot[1][0]);
	}

	// matrix entries implied by the candidate angles, used to pick the right quadrant
	double r02 = Math.sin(psi) * Math.sin(theta);
	double r12 = -Math.cos(psi) * Math.sin(theta);
	double r20 = Math.sin(theta) * Math.sin(phi);
	double r21 = Math.sin(theta) * Math.cos(phi);

	// For psi 10, theta 20 and phi 30 degrees, psi starts at -170 and both r02 and r12 disagree,
	// so psi becomes PI - 170 = 10 and the recomputed r12 then matches. For psi -10, r02 already
	// matches but r12 does not, so the next test gives PI + 170 = 350, which is normalised below
	// to -10.
	if (Math.abs(r02 - rot[0][2]) > 1e-4) {
		if (Math.abs(r12 - rot[1][2]) > 1e-4) {
			psi = Math.PI + psi;
			r12 = -Math.cos(psi) * Math.sin(theta);
		} else {
			psi = -psi;
		}
	}

	if (Math.abs(r12 - rot[1][2]) > 1e-4)
		psi = Math.PI - psi;

	// acos only yields phi in [0, PI]. When sin(phi) has the wrong sign but cos(phi) fits, the
	// angle is negated.
	if (Math.abs(r20 - rot[2][0]) > 1e-4 && !(Math.abs(r21 - rot[2][1]) > 1e-4))
		phi = -phi;

	// map the angles into (-PI, PI]
	double psiNorm = (psi + 2*Math.PI) % (2*Math.PI);
	if (psiNorm > Math.PI)
		psiNorm -= 2*Math.PI;

	double phiNorm = (phi + 2*Math.PI) % (2*Math.PI);
	if (phiNorm > Math.PI)
		phiNorm -= 2*Math.PI;

	double[] euler = {psiNorm, theta, phiNorm};

	// A difference above 1e-7 only prints a message, with the column index first; the angles are
	// returned anyway.
	double[][] check = euler2Matrix(euler);
	for (int i = 0; i < R.length; i++)
		for (int j = 0; j < R[i].length; j++)
			if (Math.abs(R[i][j] - check[i][j]) > 1e-7)
				System.out.println("******** mismatch at (" + j + ", " + i + ")!");

	return euler;
}




/**
 * The caller's array is divided by its norm in place, so it comes back at unit length. An all-zero
 * quaternion yields NaN entries.
 */
public static double[][] quaternion2Matrix(double[] quat) {

	double norm = Math.sqrt(Math.pow(quat[0], 2) + Math.pow(quat[1], 2) + Math.pow(quat[2], 2) + Math.pow(quat[3], 2));
	for (int i = 0; i < quat.length; i++)
		quat[i] /= norm;

	double w = quat[0];
	double x = quat[1];
	double y = quat[2];
	double z = quat[3];
	
	return new double[][] {
		{1 - 2*(y*y + z*z), -2*w*z + 2*x*y, 2*w*y + 2*x*z},
		{2*w*z + 2*x*y, 1 - 2*(x*x + z*z), -2*w*x + 2*y*z},
		{-2*w*y + 2*x*z, 2*w*x + 2*y*z, 1 - 2*(x*x + y*y)}
	};
}




public static double[] matrix2Quaternion(double[][] R) {
 	double[] q = null;
 	
 	double det = R[0][0] * R[1][1] * R[2][2] + R[0][1] * R[1][2] * R[2][0] + R[0][2] * R[1][0] * R[2][1]
 	            - R[0][2] * R[1][1] * R[2][0] - R[0][1] * R[1][0] * R[2][2] - R[0][0] * R[1][2] * R[2][1];
 	                
 	double[][] rot = new double[3][3];
 	for (int i = 0; i < 3; i++)
 		for (int j = 0; j < 3; j++)
 			rot[i][j] = R[i][j] / det;

	// The largest diagonal entry is the pivot, which makes r = sqrt(1 + r1 - r5 - r9) as large as
	// possible. The switch renames entries cyclically so the same formulas serve all three pivots.
	int maxi = 0;
	if (R[1][1] > R[maxi][maxi])
		maxi = 1;
	if (R[2][2] > R[maxi][maxi])
		maxi = 2;
		
	double r1 = 1, r2 = 0, r3 = 0, r4 = 0, r5 = 1, r6 = 0, r7 = 0, r8 = 0, r9 = 1;
	
	switch (maxi) {
	case 0:
		r1 = R[0][0];     
		r2 = R[1][0];
		r3 = R[2][0];
		r4 = R[0][1];
		r5 = R[1][1];     
		r6 = R[2][1];
		r7 = R[0][2];
		r8 = R[1][2];
		r9 = R[2][2];
		break;
	case 1:
		r1 = R[1][1];
		r2 = R[2][1];
		r3 = R[0][1];
		r4 = R[1][2];     
		r5 = R[2][2];
		r6 = R[0][2];
		r7 = R[1][0];     
		r8 = R[2][0];
		r9 = R[0][0];
		break;
	case 2:
		r1 = R[2][2];
		r2 = R[0][2];     
		r3 = R[1][2];
		r4 = R[2][0];
		r5 = R[0][0];     
		r6 = R[1][0];
		r7 = R[2][1];     
		r8 = R[0][1];
		r9 = R[1][1];
		break;
	}
		
	// For the identity all diagonal entries tie, pivot 0 is kept and r is 0, so the default (1, 0,
	// 0, 0) is returned. For a half turn with diagonal (1, -1, -1), r = 2, x = 1 and w = 0, giving
	// (0, 1, 0, 0).
	double r = Math.sqrt(1 + r1 - r5 - r9);


	double w = 1, x = 0, y = 0, z = 0;
	if (r != 0) {
		w = (r6 - r8) / (2*r);
		x = r / 2;
		y = (r4 + r2) / (2*r);
		z = (r3 + r7) / (2*r);
	}

	// The components were computed in the pivot's rotated frame, so this switch puts them back in
	// (w, x, y, z) order.
	switch (maxi) {
	case 0:
		q = new double[] {w, x, y, z};
		break;
	case 1:
		q = new double[] {w, z, x, y};
		break;
	case 2:
		q = new double[] {w, y, z, x};
		break;
	}
	
	return q;
}




/**
 * Builds a symmetric 4x4 matrix K from the nine entries of R, scaled by 1/3, and takes the
 * quaternion from the eigenvector matrix of K.
 */
public static double[] matrix2QuaternionFit(double[][] R) {
	double det = R[0][0] * R[1][1] * R[2][2] + R[0][1] * R[1][2] * R[2][0] + R[0][2] * R[1][0] * R[2][1]
	            - R[0][2] * R[1][1] * R[2][0] - R[0][1] * R[1][0] * R[2][2] - R[0][0] * R[1][2] * R[2][1];
	                
	double[][] rot = new double[3][3];
	for (int i = 0; i < 3; i++)
		for (int j = 0; j < 3; j++)
			rot[i][j] = R[i][j] / det;

	double q00 = R[0][0], q01 = R[0][1], q02 = R[0][2];
	double q10 = R[1][0], q11 = R[1][1], q12 = R[1][2];
	double q20 = R[2][0], q21 = R[2][1], q22 = R[2][2];
	
	double[][] K = new double[][] {
		{q00-q11-q22,  q01+q10,      q02+q20,      q21-q12},
		{q01+q10,      q11-q00-q22,  q12+q21,      q02-q20},
		{q02+q20,      q12+q21,      q22-q00-q11,  q10-q01},
		{q21-q12,      q02-q20,      q10-q01,      q00+q11+q22}
	};
	

	for (int i = 0; i < K.length; i++)
		for (int j = 0; j < K[i].length; j++)
			K[i][j] /= 3.0;
	
	xEigenvalues e0 = new xEigenvalues(K);
	e0.getRealEigenvalues();
	double[][] E = e0.getV();

	// quaternion (w, x, y, z) from the last eigenvector column
	return new double[]{E[3][3], E[0][3], E[1][3], E[2][3]};
}




/**
 * Works on half angles. All-zero angles give (1, 0, 0, 0).
 */
public static double[] euler2Quaternion(double[] euler) {
 	double psi = euler[0] / 2, theta = euler[1] / 2, phi = euler[2] / 2;
 	
	return new double[] {
		Math.cos(psi) * Math.cos(theta) * Math.cos(phi) - Math.sin(psi) * Math.cos(theta) * Math.sin(phi),
		Math.cos(psi) * Math.sin(theta) * Math.cos(phi) + Math.sin(psi) * Math.sin(theta) * Math.sin(phi),
		-Math.cos(psi) * Math.sin(theta) * Math.sin(phi) + Math.sin(psi) * Math.sin(theta) * Math.cos(phi),
		Math.sin(psi) * Math.cos(theta) * Math.cos(phi) + Math.cos(psi) * Math.cos(theta) * Math.sin(phi)
	};
}




/**
 * Normalises the caller's array in place. 1 - 2(x^2 + y^2) is entry [2][2] of quaternion2Matrix,
 * so theta lies in [0, PI].
 */
public static double[] quaternion2Euler(double[] quat) {

	double norm = Math.sqrt(Math.pow(quat[0], 2) + Math.pow(quat[1], 2) + Math.pow(quat[2], 2) + Math.pow(quat[3], 2));
	for (int i = 0; i < quat.length; i++)
		quat[i] /= norm;

	double w = quat[0];
	double x = quat[1];
	double y = quat[2];
	double z = quat[3];
	
	double psi   = atan(w * x - y * z, w * y + x * z);
	double theta = Math.acos(1 - 2 * (x * x + y * y));
	double up    = atan(w * x + y * z, x * z - w * y);
	
	// near the singular positions psi and phi cannot be separated; put everything into psi
	if (x*x + y*y > 0.9999) {
		// The two arguments are entries [0][0] and [1][0] of quaternion2Matrix, the same pair
		// matrix2Euler uses when sin(theta) is near zero. x^2 + y^2 above 0.9999 means theta is
		// near PI, and below 0.0001 means theta is near 0.
		psi = atan(1 - 2 * (y * y + z * z), 2 * (w * z + x * y));
		up  =  0;
	} else if (x*x + y*y < 0.0001) {
		psi = atan(1 - 2 * (y * y + z * z), 2 * (w * z + x * y));
		up = 0;
	}
	

	return new double[] {psi, theta, up};
}




public static double quatAbs(double[] arg) {
	return Math.sqrt(arg[0]*arg[0] + arg[1]*arg[1] + arg[2]*arg[2] + arg[3]*arg[3]);
}




/**
 * Returns a new array and leaves arg untouched. A zero quaternion gives NaN.
 */
public static double[] quatNorm(double[] arg) {
	double abs = quatAbs(arg);
	return new double[] {arg[0]/abs, arg[1]/abs, arg[2]/abs, arg[3]/abs};
}
	
	
	
	
public static double[] quatAdd(double[] a, double[] b) {
	return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2], a[3] + b[3]};
}




/**
 * Hamilton product with the scalar first, where order matters: (0,1,0,0) times (0,0,1,0) gives
 * (0,0,0,1), while the reverse gives (0,0,0,-1).
 */
public static double[] quatMul(double[] a, double[] b) {
	
	double a0 = a[0];
	double a1 = a[1];
	double a2 = a[2];
	double a3 = a[3];
	
	double b0 = b[0];
	double b1 = b[1];
	double b2 = b[2];
	double b3 = b[3];
	
	return new double[] {
		a0*b0 - a1*b1 - a2*b2 - a3*b3,
		a0*b1 + a1*b0 + a2*b3 - a3*b2,
		a0*b2 - a1*b3 + a2*b0 + a3*b1,
		a0*b3 + a1*b2 - a2*b1 + a3*b0
	};
}




// angle of (x, y) in (-PI, PI]; NaN for the origin
public static double atan(double x, double y) {
   	// matrix2Euler and quaternion2Euler call this method rather than the atan of xMath, so their
   	// angles ignore rangeMin. For x < 0 the half turn is added or subtracted by the sign of y, so
   	// (-1, -1) gives PI/4 - PI = -3PI/4.
   	double theta;

	if (x == 0.0) {
		if (y > 0.0)
			theta =  Math.PI/2.0;
		else if (y < 0.0)
			theta = -Math.PI/2.0;
		else
			theta = Double.NaN;
	} else {
		theta = Math.atan(y/x);
		
		if (x < 0.0) {
			if (y >= 0.0)
				theta += Math.PI;
		
			if (y < 0.0)
				theta -= Math.PI;
		}
	}

	return theta;
}
	


}
