package xjava.polyfit;

import flanagan.math.Minimisation;
import flanagan.math.MinimisationFunction;

import java.awt.Color;

import xjava.display.xPlot;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.utilities.xArgs;
import xjava.utilities.xUnique;

/**
 * Computes a Weibull fit of data read from a text file (assumes two columns with x and y values).
 */
public class xWeibullFit {
/**
 * read data file, compute Weibull fit, display data and Weibull fit function
 * @param args  command line arguments, type '-u' for usage information
 */
	public static void main(String[] args) {
		String  path = null;
		String  format = "%e\t%e";
		boolean doCumu = false;
		boolean scrn = false;
		int     verbo = 0;
	// get commandlineargs
		if (args.length == 0) args = new String[] { "-u" };
		Object[] pars = xArgs.getArgs(args, "xjava.polyfit.xWeibullFit",
			"Calculates Weibull fit from the data given in a text file.",
			new xArgs()
			.put("-i  < file>",  's', "Text file containing the input data that is being used for fitting the Weibull function.  (Default: '"+path+"')")
			.put("-f  <format>", 's', "Format of data in text file.  (Default: '"+format+"')")
			.put("-c",           'b', "Cumulate values at ordinate?  (Default: '"+doCumu+"')")
			.put("-d",           'b', "Display images?  (Default: '"+scrn+"')")
			.put("-v",           'i', "Verbose (0: no log, 1: short log, 2: extensive log)?.  (Default: '"+verbo+"')", 0));
		int c = 0;
		if (pars[c++] != null) path   = ((String)pars[c-1]).replace('\\', '/');
		if (pars[c++] != null) format = (String)pars[c-1];
		if (pars[c++] != null) doCumu = !doCumu;
		if (pars[c++] != null) scrn = !scrn;
		// -v without a number means level 1.
		if (pars[c++] != null) { int[] v = (int[])pars[c-1]; if (v.length > 0) verbo = v[0]; else verbo = 1; }
		// variables
		double[] xvls = null;
		double[] yvls = null;
		String   title = path;
		String   labx = "X";
		String   laby = "Y";
		// Image inputs are turned into a crack-width distribution; any other path is read as two
		// text columns.
		if (path.toLowerCase().endsWith(".tif")  ||
		    path.toLowerCase().endsWith(".tiff") ||
		    path.toLowerCase().endsWith(".jpg")  ||
		    path.toLowerCase().endsWith(".bmp")  ||
		    path.toLowerCase().endsWith(".fits") ||
		    path.toLowerCase().endsWith(".gif")  ||
		    path.toLowerCase().endsWith(".jp2")  ||
		    path.toLowerCase().endsWith(".pgm")  ||
		    path.toLowerCase().endsWith(".png")  ||
		    path.toLowerCase().endsWith(".pnm")  ||
		    path.toLowerCase().endsWith(".ppm")  ||
		    path.toLowerCase().endsWith(".ps")   ||
		    path.toLowerCase().endsWith(".pdf")) {
			Object[] ret = xImageVolIO.readImaX(path);
			int[]    iimg = null;
			float[]  dimg = null;
			if (ret[0] instanceof int[]) iimg = (int[])ret[0]; else if (ret[0] instanceof float[]) dimg = (float[])ret[0];
			int sx = ((int[])ret[1])[0];
			int sy = ((int[])ret[1])[1];
			int sb = ((int[])ret[2])[0];
			int sd = ((int[])ret[2])[1];
			// For three-band images only the green channel is used as intensity.
			if (sd == 3) {
				// we only use the green channel !
				if (iimg == null) System.out.println("******** warning: image has 3 bands but is not int[] ********");
				else {
					int[] timg = new int[iimg.length];
					for (int i=0; i<iimg.length; i++) timg[i] = new Color(iimg[i]).getGreen();
					iimg = timg;
				}
			}
			if (iimg != null) {
				dimg = new float[iimg.length];
				for (int i=0; i<iimg.length; i++) dimg[i] = iimg[i];
			}
		// calculate average CDCW
			double[] cw = new double[sx];
			for (int x=0; x  <sx; x++) {
				int anz = 0;
				for (int y=0; y  <sy; y++) if (dimg[x+y*sx] > 0) anz++;
				// Column width is the share of rows with positive pixels times 137.9, e.g. 50 of
				// 100 rows gives 68.95 when sx is 100.
				cw[x] = (anz * 137.9/sx);
			}
			// Unique widths with tolerance 1e-7; the first unique value is dropped from x and
			// counts alike.
			Object[] ret3 = xUnique.getUniqueAnz(cw, 1e-7);
			double[] uvals = (double[])ret3[0];
			int[]    anzus = (int[])ret3[1];
			xvls = new double[uvals.length-1];
			System.arraycopy(uvals, 1, xvls, 0, uvals.length-1);
			yvls = new double[anzus.length  -1];
		// calculate cumulative distribution of crack widths
			double val = 0;
			// Summing counts from the widest value downward makes yvls[i] the number of columns at
			// or above xvls[i].
			for (int i=yvls.length-1; i  >=0; i--) {
				val += anzus[i+1];
				yvls[i] = val;
			}
			// Counts become percent of all columns, e.g. 25 of 200 columns gives 12.5.
			for (int i=0; i  <yvls.length; i++) yvls[i] *= (100 / (double)sx);
			if (verbo > 1) {
				System.out.println();
				for (int i=0; i<yvls.length; i++) System.out.println(yvls[i]+" "+xvls[i]);
				System.out.println();
			}
			title = "cumulative crack widh distribution of "+path;
			labx = "Crack width [mm]";
			laby = "CDCW [%]";
		} else {
			Object[] ret = xTextFileReader.readData(path, format);
			xvls = (double[])ret[0];
			yvls = (double[])ret[1];
			// calculate cumulative distribution (optionally)
			if (doCumu) {
				double[] yh = yvls.clone();
				// Accumulation runs from the end, so each entry becomes the sum of itself and all
				// later entries.
				for (int i=yvls.length-1; i>0; i--) yh[i-1] += yh[i];
				yvls = yh;
			}
		}

		// calculate fit
		xWeibullFit wei = new xWeibullFit();
		double[] ret = wei.calculateFit(xvls, yvls, null);
		double   cc = ret[1];
		double   alfa = ret[2];
		double   beta = ret[3];
		if (verbo > 0) {
			System.out.println("Minimum square error: "+ret[0]);
			System.out.println("cc: "+cc);
			System.out.println("alfa: "+alfa);
			System.out.println("beta: "+beta);
		}
		double[]  v1 = xvls;
		double[]  v2 = yvls;
		// interpolate between measured data
		double xp[] = new double[10 * (v1.length - 1) + 1];
		for (int i=0; i<xp.length-1; i++) {
			// i/10 is the segment and i/10.0 minus it the fraction within it, giving linear
			// interpolation between neighbouring x values.
			xp[i] = v1[i / 10] + ((double)i / (double)10 - (double)(i / 10)) * (v1[i / 10+1] - v1[i / 10]);
		}
		xp[xp.length - 1] = v1[v1.length - 1];
		double  xpv[] = weibull(cc, alfa, beta, xp);

		if (scrn) {
			xPlot plot = new xPlot(title);
			plot.unitX = labx;
			plot.unitY = laby;
			plot.labPos = 1;
			plot.frame.setSize(1000, 500);
			plot.frame.setLocation(0,0);
			plot.frame.exitOnClose = true;
			plot.frame.setThick(3);
			plot.doGrid = true;
			plot.doAxisZero = true;
			plot.maxlen = 30;
		// display functions
			plot.cols = new Color[] { Color.blue };
			plot.labels = new String[] { "measured data" };
			plot.plotVals(v1, v2);
			plot.cols = new Color[] { Color.red };
			plot.labels = new String[] { "fit to Weibull function" };
			plot.plotVals(xp, xpv, false);
		// display text
			plot.frame.setColor(Color.black);
			String dispname = path;
			dispname = dispname.replace('\\', '/');
			if (dispname.indexOf('/') >= 0) dispname = dispname.substring(dispname.lastIndexOf('/') + 1);
			plot.frame.addText(dispname,                new double[] { 0.6, 0.76 });
			plot.frame.addText("optimal Weibull fit at",new double[] { 0.6, 0.70 });
			plot.frame.addText("cc:   " + cc,           new double[] { 0.6, 0.66 });
			plot.frame.addText("alfa: " + alfa,         new double[] { 0.6, 0.62 });
			plot.frame.addText("beta: " + beta,         new double[] { 0.6, 0.58 });
			plot.frame.setSize(700, 700);
		}
	} // end main()

/**
 * calculate weibull function for single value
 * @param cc coefficient
 * @param alfa exponent
 * @param beta scale
 * @param xe x value
 * @return y-value
 */
	public static double weibull(double cc, double alfa, double beta, double xe) {
		// The constant is Euler's number, so this is cc*exp(-(x/beta)^alfa).
		return cc * (Math.pow(2.7182818284590455, -Math.pow(xe / beta, alfa)));
	}

/**
 * calculate weibull function for array of values
 * @param cc coefficient
 * @param alfa exponent
 * @param beta scale
 * @param x x values
 * @return y values
 */
	public static double[] weibull(double cc, double alfa, double beta, double x[]) {
		double d[] = new double[x.length];
		for (int i = 0; i < x.length; i++) d[i] = cc * (Math.pow(2.7182818284590455, -Math.pow(x[i] / beta, alfa)));
		return d;
	}

/**
 * calculate fit to Weibull distribution
 * @param xvls x-values
 * @param yvls y-values
 * @param path name of the output file used by the Minimisation object to store calculation results
 * @return array [ minimum square error, cc, alfa, beta ]
 */
	public double[] calculateFit(double[] xvls, double[] yvls, String path) {
		double Eps = 1.0e-14;
		Minimisation minim = new Minimisation();
		MinimFunct func = new MinimFunct(xvls, yvls);
		// Start values cc 70, alfa 1, beta 1 with initial steps 14, 0.2, 0.2; the search stops at
		// tolerance 1e-14.
		minim.nelderMead(func, new double[] { 70.0, 1.0, 1.0 }, new double[] { 14.0, 0.2, 0.2 }, Eps);
		double yminPar = minim.getMinimum();
		// This limit is set after nelderMead has already run, so it does not apply to that fit.
		minim.setNmax(65536); // set maximum number of iterations
		double[] param = minim.getParamValues();
		if (path != null) minim.print(path);

		double[] ret = new double[param.length+1];
		ret[0] = yminPar;
		ret[1] = param[0];
		ret[2] = param[1];
		// Beta is reported as its absolute value, the same as the error function uses, since the
		// sign of beta never changes the error.
		ret[3] = Math.abs(param[2]);
		return ret;
	}

/**
 * Function to calculate the sum of the squares of the errors between the data
 * values and the Weibull function that is to be fitted to the data.
 */
	private class MinimFunct implements MinimisationFunction {
		private double xData[] = null;
		private double yData[] = null;
		private int cnt;

		public MinimFunct(double[] xData, double[] yData) {
			this.xData = xData;
			this.yData = yData;
			this.cnt = 0;
		}

		/**
		 * Weibull function, returns the sum of squared errors between the data points and the function
		 * @param param  array of parameters: param[0] = cc, param[1] = alfa, param[2] = beta
		 * @return sum of squared errors
		 */
		public double function(double param[]) {
			double cc   = param[0];
			double alfa = param[1];
			// The minimiser may step into negative beta; taking the magnitude keeps the model
			// identical for ±beta.
			double beta = Math.abs(param[2]);
			double zi[] = new double[xData.length];
			for (int i = 0; i < zi.length; i++) zi[i] = weibull(cc, alfa, beta, xData[i]);
			double sum = 0;
			// Plain least squares with all points weighted equally, so xData and yData must be the
			// same length.
			for (int i = 0; i < zi.length; i++) sum += (yData[i] - zi[i]) * (yData[i] - zi[i]);
			return sum;
		}
	} // end of inner class
} // end of class
