/*
 * Stand-in for Michael Flanagan's flanagan.math.Minimisation (the library is not served by Maven
 * Central): Nelder-Mead simplex minimisation with only the members the project calls.
 */
package flanagan.math;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Minimisation {
	private int nMax = 3000;
	private int nIter = 0;
	private double minimum = Double.NaN;
	private double[] paramValues = null;
	private double[] start = null;
	private double[] step = null;
	private double fTol = 1e-13;

	public Minimisation() {
	}

	/** maximum number of iterations of the next nelderMead call */
	public void setNmax(int nMax) {
		this.nMax = nMax;
	}

	/**
	 * Minimises g by the Nelder-Mead simplex, starting from start with the initial simplex spread
	 * by step. Stops when the standard deviation of the function values at the simplex vertices
	 * falls below fTol or after nMax iterations.
	 */
	public void nelderMead(MinimisationFunction g, double[] start, double[] step, double fTol) {
		int n = start.length;
		this.start = start.clone();
		this.step = step.clone();
		this.fTol = fTol;
		double[][] p = new double[n + 1][];
		double[] y = new double[n + 1];
		for (int i = 0; i <= n; i++) {
			p[i] = start.clone();
			if (i > 0) p[i][i - 1] += step[i - 1];
			y[i] = g.function(p[i]);
		}
		nIter = 0;
		while (true) {
			// order: best (lowest) first, worst last
			for (int i = 1; i <= n; i++)
				for (int j = i; j > 0 && y[j] < y[j - 1]; j--) {
					double t = y[j]; y[j] = y[j - 1]; y[j - 1] = t;
					double[] q = p[j]; p[j] = p[j - 1]; p[j - 1] = q;
				}
			double mean = 0.;
			for (int i = 0; i <= n; i++) mean += y[i];
			mean /= n + 1;
			double sd = 0.;
			for (int i = 0; i <= n; i++) sd += (y[i] - mean) * (y[i] - mean);
			sd = Math.sqrt(sd / (n + 1));
			if (sd < fTol || nIter >= nMax) break;
			nIter++;
			// centroid of all but the worst
			double[] c = new double[n];
			for (int i = 0; i < n; i++)
				for (int j = 0; j < n; j++) c[j] += p[i][j] / n;
			double[] r = along(c, p[n], -1.);
			double yr = g.function(r);
			if (yr < y[0]) {
				double[] e = along(c, p[n], -2.);
				double ye = g.function(e);
				if (ye < yr) { p[n] = e; y[n] = ye; } else { p[n] = r; y[n] = yr; }
			}
			else if (yr < y[n - 1]) {
				p[n] = r; y[n] = yr;
			}
			else {
				double[] k = yr < y[n] ? along(c, p[n], -0.5) : along(c, p[n], 0.5);
				double yk = g.function(k);
				if (yk < Math.min(yr, y[n])) { p[n] = k; y[n] = yk; }
				else {
					// shrink towards the best vertex
					for (int i = 1; i <= n; i++) {
						p[i] = along(p[0], p[i], 0.5);
						y[i] = g.function(p[i]);
					}
				}
			}
		}
		minimum = y[0];
		paramValues = p[0].clone();
	}

	// c + f * (x - c)
	private static double[] along(double[] c, double[] x, double f) {
		double[] r = new double[c.length];
		for (int i = 0; i < c.length; i++) r[i] = c[i] + f * (x[i] - c[i]);
		return r;
	}

	/** function value at the minimum found */
	public double getMinimum() {
		return minimum;
	}

	/** parameter values at the minimum found */
	public double[] getParamValues() {
		return paramValues.clone();
	}

	/** writes the start values, steps, tolerance, iterations and the result to a text file */
	public void print(String filename) {
		try (PrintWriter w = new PrintWriter(new FileWriter(filename))) {
			w.println("Nelder-Mead simplex minimisation");
			w.println("tolerance: " + fTol + "   iterations: " + nIter + " (maximum " + nMax + ")");
			w.println("minimum: " + minimum);
			w.println("parameter\tstart\tstep\tvalue at minimum");
			for (int i = 0; i < paramValues.length; i++)
				w.println(i + "\t" + start[i] + "\t" + step[i] + "\t" + paramValues[i]);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
