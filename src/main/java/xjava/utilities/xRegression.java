/*
 * Fits least-squares lines to paired x and y samples and tests whether the samples follow a
 * straight line. The constructors store or copy the arrays and then run calculate, which fills the
 * public statistics fields that the other methods read. If xx or yy change later, calculate has to
 * run again. approachableByLine and approachableByLineReg pick two points defining a line and pass
 * them to the static closeToLine. That method rejects the data if any point lies farther than the
 * limit from the line, or, when requested, if the first and last samples lie on the same side of
 * it.
 */
package xjava.utilities;

import xjava.geometry.xGeom;

//===========================================================================
public class xRegression
{
	public double[] xx;
	public double[] yy;
	public double mittelx;
	public double mittely;
	public double sigmaqx;
	public double sigmaqy;
	public double kovarxy;
	public double korrelkoeff;
	public double regresskoeffyx;
	public double regresskoeffxy;
	public double maxerrx;
	public double maxerry;
	//---------------------------------------------------------------------------
	public static void main(String[] args)
	{
		// wenn aproachableByline nicht geht, ist der rand geknickt, ...
		double[] xx = {0  , 1 , 2 , 3 , 4 , 5 , 6 , 7 };
		// For these points the y-on-x slope is -9.5/42 ≈ -0.226, so approachableByLineReg uses the
		// x-based fit, whose residuals at the first and last points are about -0.67 and -0.08,
		// both below the line.
		double[] yy = {0  , 1 , 0 ,-1 , 2 , 0 ,-2 ,-1 };

		xRegression xxx = new xRegression(xx, yy);
		double[] erg = null;
		erg = new double[4];
		double maxdev = 3.0;
		boolean littlediff = true;

		System.out.println(xxx.approachableByLineReg(maxdev, littlediff, erg));
		System.out.println("" + erg[0] + ", " + erg[1] + ",      " + erg[2] + ", " + erg[3]);
	}
	//---------------------------------------------------------------------------
	public xRegression(double[] xx, double[] yy)
	{
		this.xx = xx;
		this.yy = yy;

		this.calculate();
	}
	//-----------------------------------------------------------------------
	public xRegression(double[] xx, double[] yy, int startindex, int endindex)
	{
		// Copies the inclusive index range, so start 2 and end 5 give four points; the caller's
		// arrays are not kept.
		this.xx = new double[(endindex - startindex) + 1];
		this.yy = new double[(endindex - startindex) + 1];

		System.arraycopy(xx, startindex, this.xx, 0, (endindex - startindex) + 1);
		System.arraycopy(yy, startindex, this.yy, 0, (endindex - startindex) + 1);
		
		this.calculate();
	}
	//---------------------------------------------------------------------------
	public void calculate()
	{
		int vbuffanzahl = this.xx.length;

		double xsumme = 0.0;
		double ysumme = 0.0;
		for(int i = 0; i < vbuffanzahl; i++)
		{
			xsumme = xsumme + this.xx[i];
			ysumme = ysumme + this.yy[i];
		}

		this.mittelx = xsumme / vbuffanzahl;
		this.mittely = ysumme / vbuffanzahl;

		double xsigmasumme = 0.0;
		double ysigmasumme = 0.0;
		for(int i = 0; i < vbuffanzahl; i++)
		{
			xsigmasumme = xsigmasumme + (this.xx[i] - this.mittelx) * (this.xx[i] - this.mittelx);
			ysigmasumme = ysigmasumme + (this.yy[i] - this.mittely) * (this.yy[i] - this.mittely);
		}

		// Sample variances and the covariance divide by n-1; for the main data the x deviations
		// square to 42, giving 6. A single point makes the divisor zero, and the results become
		// NaN.
		this.sigmaqx = xsigmasumme / (vbuffanzahl - 1);
		this.sigmaqy = ysigmasumme / (vbuffanzahl - 1);

		double xysumme = 0.0;
		for(int i = 0; i < vbuffanzahl; i++)
		{
			xysumme = xysumme + (this.xx[i] - this.mittelx) * (this.yy[i] - this.mittely);
		}

		this.kovarxy = xysumme / (vbuffanzahl - 1);

		this.korrelkoeff = this.kovarxy / Math.sqrt(this.sigmaqx * this.sigmaqy);

		// Slope of y on x (covariance over x variance) and of x on y (covariance over y variance);
		// the two lines coincide only for perfectly correlated data.
		this.regresskoeffyx = this.kovarxy / this.sigmaqx;
		this.regresskoeffxy = this.kovarxy / this.sigmaqy;

		this.maxerrx = 0.0;
		this.maxerry = 0.0;
		double lokalmax = 0.0;
		for(int i = 0; i < vbuffanzahl; i++)
		{
			// Relative error against each fitted line, |1 - actual/predicted|; a predicted value
			// of zero makes the ratio infinite or NaN, which then dominates the maximum.
			lokalmax = Math.abs(1.0 - this.xx[i] / this.xreggeradexvony(this.yy[i]));
			this.maxerrx = Math.max(this.maxerrx, lokalmax);

			lokalmax = Math.abs(1.0 - this.yy[i] / this.xreggeradeyvonx(this.xx[i]));
			this.maxerry = Math.max(this.maxerry, lokalmax);
		}
	}
	//---------------------------------------------------------------------------
	public double xreggeradeyvonx(double xpara)
	{
		return this.mittely + this.regresskoeffyx * (xpara - this.mittelx);
	}
	//---------------------------------------------------------------------------
	public double xreggeradexvony(double ypara)
	{
		return this.mittelx + this.regresskoeffxy * (ypara - this.mittely);
	}
	//---------------------------------------------------------------------------
	public boolean approachableByLine(double maxdeviation)
	{
		boolean littlediff = false;
		int i = this.xx.length;

		// Uses the raw first and last samples as the line and skips the side test.
		double[] p1 = {this.xx[0], this.yy[0]};
		double[] p2 = {this.xx[i - 1], this.yy[i - 1]};

		return this.closeToLine(p1, p2, this.xx, this.yy, maxdeviation, littlediff);
	}
	//---------------------------------------------------------------------------
	public boolean approachableByLineReg(double maxdeviation, boolean littlediff, double[] erg)
	{
		int i = this.xx.length;

		double[] p1 = null;
		double[] p2 = null;
		// A flat fit (|slope| ≤ 1) is evaluated at the first and last x values; a steeper one uses
		// the x-on-y line at the first and last y values.
		if(Math.abs(this.regresskoeffyx) <= 1.0)
		{
			double[] ppp1 = {this.xx[0], this.xreggeradeyvonx(this.xx[0])};
			double[] ppp2 = {this.xx[i - 1], this.xreggeradeyvonx(this.xx[i - 1])};

			p1 = ppp1;
			p2 = ppp2;
		}
		else
		{
			double[] ppp1 = {this.xreggeradexvony(this.yy[0]), this.yy[0]};
			double[] ppp2 = {this.xreggeradexvony(this.yy[i - 1]), this.yy[i - 1]};

			p1 = ppp1;
			p2 = ppp2;
		}

		// Anfang und Ende auf die Regressionsgerade projizieren
		double[] anfanginput = {this.xx[0], this.yy[0]};
		// Projecting the end samples onto that line gives the segment that is reported in
		// erg[0..3] and then tested. Because it lies on the regression line, the side test
		// compares the signs of the end residuals.
		double[] anfangproj = xGeom.projPoint(p1, p2, anfanginput);

		double[] endewieregr = {this.xx[i - 1], this.yy[i - 1]};
		double[] endeproj = xGeom.projPoint(p1, p2, endewieregr);

		if((erg != null) && (erg.length >= 4))
		{
			erg[0] = anfangproj[0];
			erg[1] = anfangproj[1];
			erg[2] = endeproj[0];
			erg[3] = endeproj[1];
		}

		return this.closeToLine(anfangproj, endeproj, this.xx, this.yy, maxdeviation, littlediff);
	}
	//---------------------------------------------------------------------------
	public boolean closeToLine(double[] p1xy, double[] p2xy, double geradenmaximalabstand, boolean knickZenken)
	{
		int i = this.xx.length;
		for(int i2 = 0; i2 < i; i2++)
		{
			double[] pppr = {this.xx[i2], this.yy[i2]};

			// Runs the distance test, then the static overload, which repeats it on the stored
			// arrays and adds the side test.
			double dist = Math.abs(xGeom.punger2D(p1xy, p2xy, pppr));
			if(dist > geradenmaximalabstand)
				return false;
		}

		return this.closeToLine(p1xy, p2xy, this.xx, this.yy, geradenmaximalabstand, knickZenken);
	}
	//---------------------------------------------------------------------------
	// false, wenn ein Punkt weiter als geradenmaximalabstand von der Geraden liegt
	// oder (bei knickZenken) Anfang und Ende auf derselben Seite liegen
	//---------------------------------------------------------------------------
	public static boolean closeToLine(double[] p1xy, double[] p2xy, double[] xx, double[] yy, double geradenmaximalabstand, boolean knickZenken)
	{
		int i = xx.length;
		for(int i2 = 0; i2 < i; i2++)
		{
			double[] pppr = {xx[i2], yy[i2]};

			double dist = Math.abs(xGeom.punger2D(p1xy, p2xy, pppr));
			if(dist > geradenmaximalabstand)
				return false;
		}

		int i3 = i - 1;
		double[] p1 = {xx[0], yy[0]};
		double[] p2 = {xx[i3], yy[i3]};

		double ndist1 = xGeom.punger2D(p1xy, p2xy, p1);
		double ndist2 = xGeom.punger2D(p1xy, p2xy, p2);

		boolean is1right = xGeom.isRight(p1xy, p2xy, p1);
		boolean is2right = xGeom.isRight(p1xy, p2xy, p2);

		if(knickZenken)
		{
			// End points within 1.0e-3 of the line count as lying on it and skip the side test;
			// otherwise, both on one side means the data bow away from the line.
			if(Math.abs(ndist1) > 1.0e-3 && Math.abs(ndist2) > 1.0e-3)
			{
				if((is1right && is2right) || (!is1right && !is2right))
				{
					return false;
				}
			}
		}

		return true;
	}
	//---------------------------------------------------------------------------
}
//===========================================================================
