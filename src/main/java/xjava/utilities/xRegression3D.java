/*
 * Extends the paired-sample regression to three coordinates. calculate derives means, sample
 * variances, the three pairwise covariances and a slope for each ordered pair of axes, and the
 * regg methods evaluate the matching fitted lines. The constructors run calculate at once, so the
 * fields hold only for the arrays given then. The line tests repeat the two-dimensional logic of
 * xRegression on the x and y arrays alone; zz feeds only the statistics and the z-related regg
 * methods.
 */
package xjava.utilities;

import xjava.geometry.xGeom;

//===========================================================================
public class xRegression3D
{
	public double[] xx;
	public double[] yy;
	public double[] zz;
	public double mittelx;
	public double mittely;
	public double mittelz;
	public double sigmaqx;
	public double sigmaqy;
	public double sigmaqz;
	public double kovarxy;
	public double kovarxz;
	public double kovaryz;
	public double regresskoeffyx;
	public double regresskoeffxy;
	public double regresskoeffzx;
	public double regresskoeffxz;
	public double regresskoeffzy;
	public double regresskoeffyz;

	//--------------------------------------------------------------------------
	public static void main(String[] args)
	{
		// wenn aproachableByline nicht geht, ist der rand geknickt, ...
		double[] xx = {0  , 1 , 2 , 3 , 4 , 5 , 6 , 7 };
		double[] yy = {0  , 1 , 0 ,-1 , 2 , 0 ,-2 ,-1 };
		// For these points the x-z deviation product sum is 108.5, so the z-on-x slope is 108.5/42
		// ≈ 2.58, while the x-on-z slope divides by the z variance instead.
		double[] zz = {1  , 3 , 5 , 6 ,10 ,10 ,16 ,20 };

		xRegression3D xxx = new xRegression3D(xx, yy, zz);
		double[] erg = null;
		// approachableByLineReg writes only erg[0] to erg[3]; erg[4] and erg[5] keep the zero a
		// new array starts with.
		erg = new double[6];
		double maxdev = 3.0;
		boolean littlediff = true;

		System.out.println(xxx.approachableByLineReg(maxdev, littlediff, erg));
		System.out.println("" + erg[0] + ", " + erg[1] + ", " + erg[2]);
		System.out.println("" + erg[3] + ", " + erg[4] + ", " + erg[5]);
	}
	//--------------------------------------------------------------------------
	public xRegression3D(double[] xx, double[] yy, double[] zz)
	{
		this.xx = xx;
		this.yy = yy;
		this.zz = zz;

		this.calculate();
	}
	//-----------------------------------------------------------------------
	public xRegression3D(double[] xx, double[] yy, double[] zz, int startindex, int endindex)
	{
		// Inclusive range copy as in xRegression: start 0 and end 3 take four points from each
		// array.
		this.xx = new double[(endindex - startindex) + 1];
		this.yy = new double[(endindex - startindex) + 1];
		this.zz = new double[(endindex - startindex) + 1];

		System.arraycopy(xx, startindex, this.xx, 0, (endindex - startindex) + 1);
		System.arraycopy(yy, startindex, this.yy, 0, (endindex - startindex) + 1);
		System.arraycopy(zz, startindex, this.zz, 0, (endindex - startindex) + 1);
		
		this.calculate();
	}
	//--------------------------------------------------------------------------
	public void calculate()
	{
		int vbuffanzahl = this.xx.length;

		double xsumme = 0.0;
		double ysumme = 0.0;
		double zsumme = 0.0;
		for(int i = 0; i < vbuffanzahl; i++)
		{
			xsumme = xsumme + this.xx[i];
			ysumme = ysumme + this.yy[i];
			zsumme = zsumme + this.zz[i];
		}
		this.mittelx = xsumme / vbuffanzahl;
		this.mittely = ysumme / vbuffanzahl;
		this.mittelz = zsumme / vbuffanzahl;

		// summe collects the x squares; sigmasumme serves y and is reset before z, and xysumme is
		// likewise reset before each covariance, so the reset order matters if loops are moved.
		double summe = 0.0;
		double sigmasumme = 0.0;
		for(int i = 0; i < vbuffanzahl; i++)
		{
			summe = summe + (this.xx[i] - this.mittelx) * (this.xx[i] - this.mittelx);
		}
		// Dividing by n-1 gives sample variances; n = 1 makes every variance and covariance NaN.
		this.sigmaqx = summe / (vbuffanzahl - 1);

		for(int i = 0; i < vbuffanzahl; i++)
		{
			sigmasumme = sigmasumme + (this.yy[i] - this.mittely) * (this.yy[i] - this.mittely);
		}
		this.sigmaqy = sigmasumme / (vbuffanzahl - 1);

		sigmasumme = 0.0;
		for(int i = 0; i < vbuffanzahl; i++)
		{
			sigmasumme = sigmasumme + (this.zz[i] - this.mittelz) * (this.zz[i] - this.mittelz);
		}
		this.sigmaqz = sigmasumme / (vbuffanzahl - 1);

		double xysumme = 0.0;
		for(int i = 0; i < vbuffanzahl; i++)
		{
			xysumme = xysumme + (this.xx[i] - this.mittelx) * (this.yy[i] - this.mittely);
		}
		this.kovarxy = xysumme / (vbuffanzahl - 1);

		xysumme = 0.0;
		for(int i = 0; i < vbuffanzahl; i++)
		{
			xysumme = xysumme + (this.xx[i] - this.mittelx) * (this.zz[i] - this.mittelz);
		}
		this.kovarxz = xysumme / (vbuffanzahl - 1);

		xysumme = 0.0;
		for(int i = 0; i < vbuffanzahl; i++)
		{
			xysumme = xysumme + (this.yy[i] - this.mittely) * (this.zz[i] - this.mittelz);
		}
		this.kovaryz = xysumme / (vbuffanzahl - 1);

		// Each slope divides a covariance by the variance of the predicting axis: regresskoeffzx
		// is z over x, regresskoeffxz is x over z, and likewise for the other pairs.
		this.regresskoeffyx = this.kovarxy / this.sigmaqx;
		this.regresskoeffxy = this.kovarxy / this.sigmaqy;

		this.regresskoeffzx = this.kovarxz / this.sigmaqx;
		this.regresskoeffxz = this.kovarxz / this.sigmaqz;

		this.regresskoeffzy = this.kovaryz / this.sigmaqy;
		this.regresskoeffyz = this.kovaryz / this.sigmaqz;
	}
	//--------------------------------------------------------------------------
	public double reggyvonx(double xpara)
	{
		// Each regg method follows its fitted line through the two means: the result's mean plus
		// slope times the offset from the other mean.
		return this.mittely + this.regresskoeffyx * (xpara - this.mittelx);
	}
	//--------------------------------------------------------------------------
	public double reggxvony(double ypara)
	{
		return this.mittelx + this.regresskoeffxy * (ypara - this.mittely);
	}
	//--------------------------------------------------------------------------
	public double reggzvonx(double xpara)
	{
		return this.mittelz + this.regresskoeffzx * (xpara - this.mittelx);
	}
	//--------------------------------------------------------------------------
	public double reggxvonz(double zpara)
	{
		return this.mittelx + this.regresskoeffxz * (zpara - this.mittelz);
	}
	//--------------------------------------------------------------------------
	public double reggzvony(double ypara)
	{
		return this.mittelz + this.regresskoeffzy * (ypara - this.mittely);
	}
	//--------------------------------------------------------------------------
	public double reggyvonz(double zpara)
	{
		return this.mittely + this.regresskoeffyz * (zpara - this.mittelz);
	}
	//--------------------------------------------------------------------------
	public boolean approachableByLine(double maxdeviation)
	{
		boolean littlediff = false;
		int i = this.xx.length;

		// The z components are included, but the test below reads only xx and yy.
		double[] p1 = {this.xx[0], this.yy[0], this.zz[0]};
		double[] p2 = {this.xx[i - 1], this.yy[i - 1], this.zz[i - 1]};

		return this.closeToLine(p1, p2, this.xx, this.yy, maxdeviation, littlediff);
	}
	//--------------------------------------------------------------------------
	public boolean approachableByLineReg(double maxdeviation, boolean littlediff, double[] erg)
	{
		int i = this.xx.length;

		double[] p1 = null;
		double[] p2 = null;
		// Same slope choice as the two-dimensional version, on x and y only.
		if(Math.abs(this.regresskoeffyx) <= 1.0)
		{
			double[] ppp1 = {this.xx[0], this.reggyvonx(this.xx[0])};
			double[] ppp2 = {this.xx[i - 1], this.reggyvonx(this.xx[i - 1])};

			p1 = ppp1;
			p2 = ppp2;
		}
		else
		{
			double[] ppp1 = {this.reggxvony(this.yy[0]), this.yy[0]};
			double[] ppp2 = {this.reggxvony(this.yy[i - 1]), this.yy[i - 1]};

			p1 = ppp1;
			p2 = ppp2;
		}

		// Anfang und Ende auf die Regressionsgerade projizieren
		double[] anfanginput = {this.xx[0], this.yy[0]};
		// The projected end samples define the reported and tested segment; no z-related line
		// takes part here.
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
	//--------------------------------------------------------------------------
	public boolean closeToLine(double[] p1, double[] p2, double maxdist, boolean littlediff)
	{
		int i = this.xx.length;
		for(int i2 = 0; i2 < i; i2++)
		{
			double[] p3 = {this.xx[i2], this.yy[i2]};

			// Distance test on x and y only, then the static overload, which repeats it and adds
			// the side test.
			double dist = Math.abs(xGeom.punger2D(p1, p2, p3));
			if(dist > maxdist)
				return false;
		}

		return this.closeToLine(p1, p2, this.xx, this.yy, maxdist, littlediff);
	}
	//--------------------------------------------------------------------------
	public static boolean closeToLine(double[] p1, double[] p2, double[] xx, double[] yy, double maxdist, boolean littlediff)
	{
		int i = xx.length;
		for(int i2 = 0; i2 < i; i2++)
		{
			double[] p3 = {xx[i2], yy[i2]};

			double dist = Math.abs(xGeom.punger2D(p1, p2, p3));
			if(dist > maxdist)
				return false;
		}

		int i3 = i - 1;
		double[] p3st = {xx[0], yy[0]};
		double[] p3end = {xx[i3], yy[i3]};

		double ndist1 = xGeom.punger2D(p1, p2, p3st);
		double ndist2 = xGeom.punger2D(p1, p2, p3end);

		boolean is1right = xGeom.isRight(p1, p2, p3st);
		boolean is2right = xGeom.isRight(p1, p2, p3end);

		if(littlediff)
		{
			// Rejects data whose first and last samples both lie more than 1.0e-3 from the line
			// and on the same side of it, which indicates bowed data; the test runs only when
			// littlediff is set.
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
	//--------------------------------------------------------------------------
}
//===========================================================================
