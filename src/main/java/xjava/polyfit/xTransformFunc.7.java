package xjava.polyfit;
import xjava.math.xMath;

public class xTransformFunc
{

	public static double[] cyl2cart(int sw, int sh, int outw, int outh, int frames, double centxx, double centxy, double fX[], double fY, xPolyfit2D func2)
	{
		double corner;
		double in[];
		// The radius that reaches the farthest output corner from the centre. Normalising by it
		// maps that corner to the last source column.
		corner = Math.sqrt(Math.pow(Math.max(centxx, (double)outw - centxx), 2D) + Math.pow(Math.max(centxy, (double)outh - centxy), 2D));
		double out[] = new double[outw * outh * frames];
		for(int f = 0; f < frames; f++)
		{
			double tmp[] = new double[sw * sh];
			for(int l = 0; l < sw * sh; l++)
				tmp[l] = fX[l + f * sw * sh];

			for(int j = 0; j < outh; j++)
			{
				for(int i = 0; i < outw; i++)
				{
					in = xMath.cart2Pol((double)i - centxx + 0.5D, (double)j - centxy + 0.5D);
					// A radius of 0 gives s = -0.5. That is below 0, so the pixel nearest the
					// centre can fall back to the fill value.
					double s = in[0] / corner * (double)sw - 0.5D;
					// The angle in radians is scaled so one full turn covers the sh rows.
					double t = (double)sh / 6.2831853071795862D * in[1];
					if(0.0D <= s && s < (double)sw && 0.0D <= t && t < (double)sh)
						out[i + j * outw + f * outw * outh] = func2.funcVal(tmp, sw, s, t);
					else
						out[i + j * outw + f * outw * outh] = fY;
				}

			}

		}

		return out;
	}

	public static double[] cyl2cart(int sw, int sh, int outw, int outh, int sz, double centx, double centy, double in[], xPolyfit3D func3)
	{
		// Half the output diagonal. The centre is fixed at the middle of the output here, and
		// centx and centy are not read.
		double corner = Math.sqrt((double)(outw * outw + outh * outh)) / 2D;
		double out[] = new double[outw * outh * sz];
		for(int k = 0; k < sz; k++)
		{
			for(int j = 0; j < outh; j++)
			{
				for(int i = 0; i < outw; i++)
				{
					double polar[] = xMath.cart2Pol((double)i - (double)outw / 2D + 0.5D, (double)j - (double)outh / 2D + 0.5D);
					// No bounds test is made here, so coordinates outside the source grid are
					// passed on to func3 unchanged.
					out[i + j * outw + k * outw * outh] = func3.funcVal(in, sw, sh, polar[0] / corner * (double)sw - 0.5D, (double)sh / 6.2831853071795862D * polar[1], k);
				}

			}

		}

		return out;
	}

	public static double[] cyl2cart2(int sw, int sh, int outw, int outh, int frames, double centxx, double centxy, double fX[], double fXY[], xPolyfit2D func2, boolean lf, boolean lf2)
	{
		// A null fXY asks for a computed fill value. An empty array falls through to the overload
		// that applies no fill at all.
		if(fXY == null)
		{
			// default fill value: mean of the last column over all rows and frames
			double temp[] = new double[1];
			temp[0] = 0.0D;
			for(int i = 0; i < sh; i++)
			{
				for(int j = 0; j < frames; j++)
					temp[0] += fX[(sw - 1) + i * sw + j * sw * sh];

			}

			// The divisor is the number of samples summed, one per row per frame. sh * frames of 0
			// gives NaN or infinity.
			temp[0] /= sh * frames;
			fXY = temp;
		}
		// After the null branch, fXY can still be empty but not null. An empty array selects the
		// no-fill overload.
		if(fXY != null && fXY.length > 0)
			return cyl2cart2(sw, sh, outw, outh, frames, centxx, centxy, fX, fXY[0], func2, lf, lf2);
		else
			return cyl2cart2(sw, sh, outw, outh, frames, centxx, centxy, fX, func2, lf, lf2);
	}

	public static double[] cyl2cart2(int sw, int sh, int outw, int outh, int frames, double centxx, double centxy, double fX[], double fXY, xPolyfit2D func2)
	{
		return cyl2cart2(sw, sh, outw, outh, frames, centxx, centxy, fX, fXY, func2, false, false);
	}

	public static double[] cyl2cart2(int sw, int sh, int outw, int outh, int frames, double centxx, double centxy, double fX[], xPolyfit2D func2, boolean lf, boolean lf2)
	{
		double in[];
		double out2[] = new double[outw * outh * frames];
		int bor[] = new int[outw * outh * frames];
		// Twice the farthest-corner distance, so a full diameter spans the sw columns and the
		// centre lands on column sw / 2.
		double c = 2D * Math.sqrt(Math.pow(Math.max(centxx, (double)outw - centxx), 2D) + Math.pow(Math.max(centxy, (double)outh - centxy), 2D));
		for(int f = 0; f < frames; f++)
		{
			double tmp[] = new double[sw * sh];
			for(int j = 0; j < sh; j++)
			{
				for(int i = 0; i < sw; i++)
				{
					// The source is read interleaved, with frames inside each row (column + frame
					// * sw + row * sw * frames). The non-fill overloads of cyl2cart instead take
					// each frame as a contiguous block.
					tmp[i + j * sw] = fX[i + f * sw + j * sw * frames];
				}

			}

			for(int j = 0; j < outh; j++)
			{
				for(int i = 0; i < outw; i++)
				{
					in = xMath.cart2Pol((double)i - centxx + 0.5D, (double)j - centxy + 0.5D);
					double s = in[0] / c * (double)sw + (double)(sw / 2) - 0.5D;
					// Angles past pi are folded back into the upper half-plane and the radius is
					// mirrored about the row centre, so a full diameter maps onto one source row:
					// sw = 8 puts the centre at s = 3.5, and s = 5 becomes 3.
					if(in[1] > 3.1415926535897931D)
					{
						in[1] -= 3.1415926535897931D;
						s = (double)sw - s;
					}
					double t = (double)sh / 3.1415926535897931D * in[1];
					// Every pixel is sampled, even outside the source grid. Range handling is left
					// to func2 and the lf and lf2 flags.
					out2[i + j * outw + f * outw * outh] = func2.funcVal(tmp, sw, sh, s, t, lf, lf2);
				}

			}

		}

		return out2;
	}

	public static double[] cyl2cart2(int sw, int sh, int outw, int outh, int frames, double xc, double yc, double fX[], double fX2, xPolyfit2D func2, boolean lf, boolean lf2)
	{
		double in[];
		double fY[] = new double[outw * outh * frames];
		int bor[] = new int[outw * outh * frames];
		double c = 2D * Math.sqrt(Math.pow(Math.max(xc, (double)outw - xc), 2D) + Math.pow(Math.max(yc, (double)outh - yc), 2D));
		for(int f = 0; f < frames; f++)
		{
			double tmp[] = new double[sw * sh];
			for(int j = 0; j < sh; j++)
			{
				for(int i = 0; i < sw; i++)
					tmp[i + j * sw] = fX[i + f * sw + j * sw * frames];

			}

			for(int j = 0; j < outh; j++)
			{
				for(int i = 0; i < outw; i++)
				{
					in = xMath.cart2Pol((double)i - xc + 0.5D, (double)j - yc + 0.5D);
					double s = in[0] / c * (double)sw + (double)(sw / 2) - 0.5D;
					if(in[1] > 3.1415926535897931D)
					{
						in[1] -= 3.1415926535897931D;
						s = (double)sw - s;
					}
					double t = (double)sh / 3.1415926535897931D * in[1];
					// Pixels whose source position lies outside the grid, including the negative
					// radius near the centre, take the constant fX2.
					if(0.0D <= s && s < (double)sw && 0.0D <= t && t < (double)sh)
						fY[i + j * outw + f * outw * outh] = func2.funcVal(tmp, sw, sh, s, t, lf, lf2);
					else
						fY[i + j * outw + f * outw * outh] = fX2;
				}

			}

		}

		return fY;
	}

	public static double[] xcart2cyl2(int ysize, int xsize, int frames, int outx, int outy, double xc, double yc, double fX[], double fX2, xPolyfit2D func2)
	{
		double in[];
		double out2[] = new double[outx * frames * outy];
		// ysize is paired with xc and xsize with yc, so the first dimension is treated as x.
		double c = 2D * Math.sqrt(Math.pow(Math.max(xc, (double)ysize - xc), 2D) + Math.pow(Math.max(yc, (double)xsize - yc), 2D));
		for(int f = 0; f < frames; f++)
		{
			double tmp[] = new double[ysize * xsize];
			for(int l = 0; l < ysize * xsize; l++)
				tmp[l] = fX[l + f * ysize * xsize];

			for(int i = 0; i < outy; i++)
			{
				for(int j = 0; j < outx; j++)
				{
					in = xMath.pol2Cart(((double)(j - outx / 2) + 0.5D) * c / (double)outx, 1.5D * (double)i * 3.1415926535897931D / (double)outy);
					double s = in[0] + xc - 0.5D;
					double t = in[1] + yc - 0.5D;
					// s is checked against ysize and t against xsize, matching the order of tmp.
					if(0.0D <= s && s < (double)ysize && 0.0D <= t && t < (double)xsize)
						out2[j + f * outx + i * outx * frames] = func2.funcVal(tmp, ysize, s, t);
					else
						out2[j + f * outx + i * outx * frames] = fX2;
				}

			}

		}

		return out2;
	}

	public static double[] xcyl2cart2(int sw, int sh, int outw, int outh, int frames, double centxx, double centxy, double fX[], double fX2, xPolyfit2D func2)
	{
		double in[];
		double tempFX[] = new double[fX.length];
		for(int i = 0; i < fX.length; i++)
			tempFX[i] = fX[i];

		// blend the first third of the rows with the mirrored rows from the last third
		for(int j = 0; j < sh / 3; j++)
		{
			for(int k = 0; k < frames; k++)
			{
				for(int l = 0; l < sw; l++)
				{
					tempFX[l + k * sw + j * sw * frames] *= (double)(3F * (float)j / (float)sh);
					// The weight of the mirrored copy falls linearly from 1 at row 0 to about 0 at
					// row sh / 3. With sh = 9, row 1 takes 2/3 of source row round(6 + 1) = 7,
					// with its columns reversed.
					tempFX[l + k * sw + j * sw * frames] += (double)(1.0F - 3F * (float)j / (float)sh) * fX[(sw - 1 - l) + k * sw + Math.round((2.0F * (float)sh) / 3F + (float)j) * sw * frames];
				}

			}

		}

		fX = tempFX;
		double out2[] = new double[outw * outh * frames];
		int bor[] = new int[outw * outh * frames];
		double c = 2D * Math.sqrt(Math.pow(Math.max(centxx, (double)outw - centxx), 2D) + Math.pow(Math.max(centxy, (double)outh - centxy), 2D));
		for(int f = 0; f < frames; f++)
		{
			double tmp[] = new double[sw * sh];
			for(int j = 0; j < sh; j++)
			{
				for(int i = 0; i < sw; i++)
					tmp[i + j * sw] = fX[i + f * sw + j * sw * frames];

			}

			for(int j = 0; j < outh; j++)
			{
				for(int i = 0; i < outw; i++)
				{
					in = xMath.cart2Pol((double)i - centxx + 0.5D, (double)j - centxy + 0.5D);
					double s = in[0] / c * (double)sw + (double)(sw / 2) - 0.5D;
					if(in[1] > 3.1415926535897931D)
					{
						in[1] -= 3.1415926535897931D;
						s = (double)sw - s;
					}
					// Dividing by 1.5 means only two thirds of the source rows are reached; these
					// pair with the 1.5 * pi angular span used by xcart2cyl2.
					double t = (double)sh / 3.1415926535897931D * in[1] / 1.5D;
					if(0.0D <= s && s < (double)sw && 0.0D <= t && t < (double)sh)
						out2[i + j * outw + f * outw * outh] = func2.funcVal(tmp, sw, s, t);
					else
						out2[i + j * outw + f * outw * outh] = fX2;
				}

			}

		}

		return out2;
	}

	public static double[] cart2spher(int sx, int sy, int sz, int outx, int outy, int outz, double centx, double centy, double centz, double fX[], double fX2[], xPolyfit3D func3)
	{
		if(fX2 == null)
		{
			// default fill value: mean over the six faces of the volume
			double temp[] = new double[1];
			temp[0] = 0.0D;
			for(int i = 0; i < sx; i++)
			{
				for(int j = 0; j < sy; j++)
					temp[0] += fX[i + j * sx];

			}

			for(int i = 0; i < sx; i++)
			{
				for(int j = 0; j < sy; j++)
					temp[0] += fX[i + j * sx + (sz - 1) * sx * sy];

			}

			for(int i = 0; i < sx; i++)
			{
				for(int j = 0; j < sz; j++)
					temp[0] += fX[i + j * sx * sy];

			}

			for(int i = 0; i < sx; i++)
			{
				for(int j = 0; j < sz; j++)
					temp[0] += fX[i + (sy - 1) * sx + j * sx * sy];

			}

			for(int i = 0; i < sy; i++)
			{
				for(int j = 0; j < sz; j++)
					temp[0] += fX[i * sx + j * sx * sy];

			}

			for(int i = 0; i < sy; i++)
			{
				for(int j = 0; j < sz; j++)
					temp[0] += fX[(sx - 1) + i * sx + j * sx * sy];

			}

			// Edges and corners are counted on more than one face. The divisor counts every face
			// sample once, so those samples carry extra weight.
			temp[0] /= 2 * sx * sy + 2 * sx * sz + 2 * sy * sz;
			fX2 = temp;
		}
		if(fX2 != null && fX2.length > 0)
			return cart2spher(sx, sy, sz, outx, outy, outz, centx, centy, centz, fX, fX2[0], func3);
		else
			return cart2spher(sx, sy, sz, outx, outy, outz, centx, centy, centz, fX, func3);
	}

	public static double[] cart2spher(int sx, int sy, int sz, int outx, int outy, int outz, double centx, double centy, double centz, double fX[], xPolyfit3D func3)
	{
		// Distance from the centre to the farthest corner of the source volume. It is mapped to
		// the last radial sample.
		double c = Math.sqrt(Math.pow(Math.max(centx, (double)sx - centx), 2D) + Math.pow(Math.max(centy, (double)sy - centy), 2D) + Math.pow(Math.max(centz, (double)sz - centz), 2D));
		double fY[] = new double[outx * outy * outz];
		for(int k = 0; k < outz; k++)
		{
			for(int j = 0; j < outy; j++)
			{
				for(int i = 0; i < outx; i++)
				{
					// Azimuth runs over 2 * pi across outy and the polar angle over pi across
					// outz. The radius is taken at bin centres, (i + 0.5) * c / outx.
					double cart[] = xMath.spher2Cart(((double)i + 0.5D) * c / (double)outx, ((double)j * 6.2831853071795862D) / (double)outy, ((double)k * 3.1415926535897931D) / (double)outz);
					// The 0.5 shift turns the geometric position into a sample index, since pixel
					// centres sit at index + 0.5.
					fY[i + j * outx + k * outx * outy] = func3.funcVal(fX, sx, sy, cart[0] + centx - 0.5D, cart[1] + centy - 0.5D, cart[2] + centz - 0.5D);
				}

			}

		}

		return fY;
	}

	public static double[] cart2spher(int sx, int sy, int sz, int outx, int outy, int outz, double centx, double centy, double centz, double in[], double fX, xPolyfit3D func3)
	{
		double c = Math.sqrt(Math.pow(Math.max(centx, (double)sx - centx), 2D) + Math.pow(Math.max(centy, (double)sy - centy), 2D) + Math.pow(Math.max(centz, (double)sz - centz), 2D));
		double fY[] = new double[outx * outy * outz];
		for(int k = 0; k < outz; k++)
		{
			for(int j = 0; j < outy; j++)
			{
				for(int i = 0; i < outx; i++)
				{
					double cart[] = xMath.spher2Cart(((double)i + 0.5D) * c / (double)outx, ((double)j * 6.2831853071795862D) / (double)outy, ((double)k * 3.1415926535897931D) / (double)outz);
					double s = cart[0] + centx - 0.5D;
					double t = cart[1] + centy - 0.5D;
					double u = cart[2] + centz - 0.5D;
					if(0.0D <= s && s < (double)sx && 0.0D <= t && t < (double)sy && 0.0D <= u && u < (double)sz)
						fY[i + j * outx + k * outx * outy] = func3.funcVal(in, sx, sy, s, t, u);
					else
						fY[i + j * outx + k * outx * outy] = fX;
				}

			}

		}

		return fY;
	}

	public static double[] spher2cart(int sx, int sy, int sz, int outx, int outy, int outz, double centx, double centy, double centz, double fX[], double fX2[], xPolyfit3D func3)
	{
		if(fX2 == null)
		{
			// default fill value: mean of the outermost radial samples
			double temp[] = new double[1];
			temp[0] = 0.0D;
			// x is the radial axis in the spherical input, so the last x slice holds the outermost
			// shell, summed over sy * sz samples.
			for(int i = 0; i < sz; i++)
			{
				for(int j = 0; j < sy; j++)
					temp[0] += fX[(sx - 1) + j * sx + i * sx * sy];

			}

			temp[0] /= sy * sz;
			fX2 = temp;
		}
		if(fX2 != null && fX2.length > 0)
			return spher2cart(sx, sy, sz, outx, outy, outz, centx, centy, centz, fX, fX2[0], func3);
		else
			return spher2cart(sx, sy, sz, outx, outy, outz, centx, centy, centz, fX, func3);
	}

	public static double[] spher2cart(int sx, int sy, int sz, int outx, int outy, int outz, double centx, double centy, double centz, double fX[], xPolyfit3D func3)
	{
		// Here c is the farthest corner of the output volume, because the output is Cartesian and
		// the input is spherical.
		double c = Math.sqrt(Math.pow(Math.max(centx, (double)outx - centx), 2D) + Math.pow(Math.max(centy, (double)outy - centy), 2D) + Math.pow(Math.max(centz, (double)outz - centz), 2D));
		double fY[] = new double[outx * outy * outz];
		for(int k = 0; k < outz; k++)
		{
			for(int j = 0; j < outy; j++)
			{
				for(int i = 0; i < outx; i++)
				{
					double cart[] = xMath.cart2Spher((double)i - centx + 0.5D, (double)j - centy + 0.5D, (double)k - centz + 0.5D);
					fY[i + j * outx + k * outx * outy] = func3.funcVal(fX, sx, sy, (cart[0] / c) * (double)sx - 0.5D, ((double)sy / 6.2831853071795862D) * cart[1], ((double)sz / 3.1415926535897931D) * cart[2]);
				}

			}

		}

		return fY;
	}

	public static double[] spher2cart(int sx, int sy, int sz, int outx, int outy, int outz, double centx, double centy, double centz, double fX[], double fX2, xPolyfit3D func3)
	{
		double c = Math.sqrt(Math.pow(Math.max(centx, (double)outx - centx), 2D) + Math.pow(Math.max(centy, (double)outy - centy), 2D) + Math.pow(Math.max(centz, (double)outz - centz), 2D));
		double fY[] = new double[outx * outy * outz];
		for(int k = 0; k < outz; k++)
		{
			for(int j = 0; j < outy; j++)
			{
				for(int i = 0; i < outx; i++)
				{
					double cart[] = xMath.cart2Spher((double)i - centx + 0.5D, (double)j - centy + 0.5D, (double)k - centz + 0.5D);
					double s = (cart[0] / c) * (double)sx - 0.5D;
					double t = ((double)sy / 6.2831853071795862D) * cart[1];
					double u = ((double)sz / 3.1415926535897931D) * cart[2];
					// All three spherical coordinates must fall inside the source; otherwise the
					// constant fX2 is written.
					if(0.0D <= s && s < (double)sx && 0.0D <= t && t < (double)sy && 0.0D <= u && u < (double)sz)
						fY[i + j * outx + k * outx * outy] = func3.funcVal(fX, sx, sy, s, t, u);
					else
						fY[i + j * outx + k * outx * outy] = fX2;
				}

			}

		}

		return fY;
	}
}
