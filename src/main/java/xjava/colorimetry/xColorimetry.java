package xjava.colorimetry;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.DoubleUnaryOperator;

import xjava.environment.xEnv;
import xjava.pointxd.xPoint3D;

/**
 * A colour value: three components and the name of the colour space they are given in
 * ("RGB", "sRGB", "esRGB", "XYZ", "Lab", "Lch", "Luv", "xyY", "uvY", "uvw", "xyz", "HSV",
 * "YCbCr", "YIQ", "YUV", "MunsellLab", "MunsellHVC", ...).<br>
 * Conversions return new objects and can be chained, e.g. <code>c.sRGB2XYZ().XYZ2Lab(white)</code>.
 * <p>
 * Scales: RGB, sRGB and any other RGB space 0..255, esRGB code values 0..2^n-1, XYZ 0..100
 * (Y = 100 for the white), Lab/Luv as CIE 1976, Lch and HSV hue in degrees.
 * Illuminants and white points are computed from the CIE 1931 2 degree colour matching
 * functions and the CIE spectral power distributions (A, B, C, E, daylight D series).
 */
public class xColorimetry {

	// RGB working spaces: chromaticities of white, red, green, blue and gamma
	public static final xChromRGB sRGB_IEC61966_2_1 = new xChromRGB(0.3127, 0.3290, 0.64, 0.33, 0.30, 0.60, 0.15, 0.06, 2.2);
	public static final xChromRGB RGB_Adobe1998 = new xChromRGB(0.3127, 0.3290, 0.64, 0.33, 0.21, 0.71, 0.15, 0.06, 2.2);
	public static final xChromRGB RGB_AdobeMonitor = new xChromRGB(0.3127, 0.3290, 0.625, 0.34, 0.28, 0.595, 0.155, 0.07, 2.2);
	public static final xChromRGB RGB_Apple = new xChromRGB(0.3127, 0.3290, 0.625, 0.34, 0.28, 0.595, 0.155, 0.07, 1.8);
	public static final xChromRGB RGB_BruceFraser = new xChromRGB(0.3127, 0.3290, 0.64, 0.33, 0.28, 0.65, 0.15, 0.06, 2.2);
	public static final xChromRGB RGB_CIE = new xChromRGB(1. / 3., 1. / 3., 0.735, 0.265, 0.274, 0.717, 0.167, 0.009, 2.2);
	public static final xChromRGB RGB_ColorMatch = new xChromRGB(0.3457, 0.3585, 0.63, 0.34, 0.295, 0.605, 0.15, 0.075, 1.8);
	public static final xChromRGB RGB_ECI = new xChromRGB(0.3457, 0.3585, 0.67, 0.33, 0.21, 0.71, 0.14, 0.08, 1.8);
	public static final xChromRGB RGB_GenericEBUMonitor = new xChromRGB(0.3457, 0.3585, 0.64, 0.33, 0.29, 0.60, 0.15, 0.06, 1.8);
	public static final xChromRGB RGB_GenericMonitor = new xChromRGB(0.3457, 0.3585, 0.625, 0.34, 0.28, 0.595, 0.155, 0.07, 1.8);
	// the three following device spaces carry ITU-R BT.709 / P22 phosphors with the D50 white of their profiles
	public static final xChromRGB RGB_KODAKOpenInterchange = new xChromRGB(0.3457, 0.3585, 0.64, 0.33, 0.30, 0.60, 0.15, 0.06, 2.2);
	public static final xChromRGB RGB_NECMultiSyncMonitor = new xChromRGB(0.3457, 0.3585, 0.625, 0.34, 0.285, 0.605, 0.15, 0.065, 1.8);
	public static final xChromRGB RGB_KODAK_DC = new xChromRGB(0.3457, 0.3585, 0.64, 0.33, 0.30, 0.60, 0.15, 0.06, 2.2);
	public static final xChromRGB RGB_NTSC1953 = new xChromRGB(0.3101, 0.3162, 0.67, 0.33, 0.21, 0.71, 0.14, 0.08, 2.2);
	public static final xChromRGB RGB_PAL_SECAM = new xChromRGB(0.3127, 0.3290, 0.64, 0.33, 0.29, 0.60, 0.15, 0.06, 2.2);
	public static final xChromRGB RGB_ROMM = new xChromRGB(0.3457, 0.3585, 0.7347, 0.2653, 0.1596, 0.8404, 0.0366, 0.0001, 1.8);
	public static final xChromRGB RGB_SMPTE_C = new xChromRGB(0.3127, 0.3290, 0.63, 0.34, 0.31, 0.595, 0.155, 0.07, 2.2);
	public static final xChromRGB RGB_WideGamut = new xChromRGB(0.3457, 0.3585, 0.735, 0.265, 0.115, 0.826, 0.157, 0.018, 2.2);
	/** XYZ itself as RGB space: primaries X, Y, Z, equal energy white, linear. */
	public static final xChromRGB RGB_XYZ = new xChromRGB(1. / 3., 1. / 3., 1., 0., 0., 1., 0., 0., 1.0);

	/** The 40 hues of the Munsell atlas; hue angle i*9 degrees belongs to entry i-1 (10RP at 0). */
	public static final String[] MUNSELLNOTATION = {
		"2.5R", "5R", "7.5R", "10R", "2.5YR", "5YR", "7.5YR", "10YR", "2.5Y", "5Y", "7.5Y", "10Y",
		"2.5GY", "5GY", "7.5GY", "10GY", "2.5G", "5G", "7.5G", "10G", "2.5BG", "5BG", "7.5BG", "10BG",
		"2.5B", "5B", "7.5B", "10B", "2.5PB", "5PB", "7.5PB", "10PB", "2.5P", "5P", "7.5P", "10P",
		"2.5RP", "5RP", "7.5RP", "10RP" };
	/**
	 * Family index f covers hue angles 36*f to 36*f + 36 degrees in munsellHue.
	 */
	private static final String[] MUNSELLFAMILY = { "R", "YR", "Y", "GY", "G", "BG", "B", "PB", "P", "RP" };

	/**
	 * With DEBUG on, any2any prints every stage it runs.
	 */
	private static final boolean DEBUG = true;
	/**
	 * Wavelength range in nm of the white point in any2any, which samples it every 1 nm.
	 */
	private static final int LLO = 340, LHI = 830;
	/**
	 * Default esRGB bit depth of the shorter any2any.
	 */
	private static final int NBITS = 10;
	/** scale of MunsellLab: a and b are this factor times the Munsell chroma, L ten times the value */
	private static final double MUNSELLCHROMA = 5.0;

	/**
	 * Shared by the toString of every instance.
	 */
	private static String format = null;
	/**
	 * Cache of illuminant whites keyed by the name exactly as passed, so "d65" and "D65" are
	 * computed and stored separately.
	 */
	private static final HashMap<String, xColorimetry> whites = new HashMap<String, xColorimetry>();

	private double c1, c2, c3;
	private String typ;

	public xColorimetry() {
		this(0., 0., 0., "");
	}

	public xColorimetry(double c1, double c2, double c3, String typ) {
		setVal(c1, c2, c3, typ);
	}

	public xColorimetry(int c1, int c2, int c3, String typ) {
		this((double) c1, (double) c2, (double) c3, typ);
	}

	/** RGB value 0..255 of a java.awt.Color. */
	public xColorimetry(Color col) {
		this(col.getRed(), col.getGreen(), col.getBlue(), "RGB");
	}

	public xColorimetry(xColorimetry col) {
		this(col.c1, col.c2, col.c3, col.typ);
	}

	// ---------------------------------------------------------------- access

	public double get(int i) {
		switch (i) {
		case 0:
			return c1;
		case 1:
			return c2;
		case 2:
			return c3;
		default:
			throw new IndexOutOfBoundsException("component " + i);
		}
	}

	public double get1() { return c1; }
	public double get2() { return c2; }
	public double get3() { return c3; }
	public void set2(double v) { c2 = v; }
	public void set3(double v) { c3 = v; }
	public String gettyp() { return typ; }
	public void settyp(String typ) { this.typ = typ; }

	public void setVal(double c1, double c2, double c3, String typ) {
		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
		this.typ = typ;
	}

	/** Format of the components in toString, e.g. "%8.4f"; null gives the plain numbers. */
	public static void setFormat(String fmt) {
		format = fmt;
	}

	public String toString() {
		return typ + "(" + fmt(c1) + ", " + fmt(c2) + ", " + fmt(c3) + ")";
	}

	private static String fmt(double v) {
		return format == null ? String.valueOf(v) : String.format(Locale.ROOT, format, v);
	}

	public xColorimetry mul(double f) {
		return new xColorimetry(f * c1, f * c2, f * c3, typ);
	}

	public xColorimetry add(xColorimetry c) {
		return new xColorimetry(c1 + c.c1, c2 + c.c2, c3 + c.c3, typ);
	}

	public xColorimetry neg() {
		return new xColorimetry(-c1, -c2, -c3, typ);
	}

	public static xPoint3D[] col2point3D(xColorimetry[] cols) {
		xPoint3D[] p = new xPoint3D[cols.length];
		for (int i = 0; i < cols.length; i++)
			p[i] = new xPoint3D(cols[i].c1, cols[i].c2, cols[i].c3);
		return p;
	}

	// ---------------------------------------------------------------- white points, spectra

	/** XYZ (Y = 100) of a CIE illuminant: "A", "B", "C", "E" or daylight "D50", "D65", "D75", ... */
	public static xColorimetry XYZillumCIE(String illum) {
		xColorimetry w = whites.get(illum);
		if (w == null) {
			// 360 to 830 nm in 5 nm steps, the 95 samples of the CMF tables. any2any samples 340
			// to 830 nm every 1 nm instead, so its whites can differ slightly from these.
			w = XYZillumCIE(lightIllumWeightsXYZ(360, 830, 5, illum));
			whites.put(illum, w);
		}
		// A copy is returned, so callers cannot alter the cached white.
		return new xColorimetry(w);
	}

	/** The white of a set of weights: the sum of each weight function. */
	public static xColorimetry XYZillumCIE(xSpectrum weights) {
		// The summed weights are the XYZ of a perfect reflector; weightsXYZ scaled the y column so
		// that Y = 100.
		double x = 0, y = 0, z = 0;
		for (int i = 0; i < weights.getlen(); i++) {
			x += weights.getss(i, 0);
			y += weights.getss(i, 1);
			z += weights.getss(i, 2);
		}
		return new xColorimetry(x, y, z, "XYZ");
	}

	/** Weights (illuminant times CIE 1931 colour matching functions) for spectral summation. */
	public static xSpectrum illumCIE(String illum) {
		return lightIllumWeightsXYZ(360, 830, 5, illum);
	}

	/**
	 * Weights S(l)*x(l), S(l)*y(l), S(l)*z(l) of illuminant illum from lo to hi nm in steps of step
	 * nm, as spectra 0, 1 and 2, scaled so that the y weights add up to 100.
	 */
	public static xSpectrum lightIllumWeightsXYZ(int lo, int hi, int step, String illum) {
		return weightsXYZ(lo, hi, step, illumSPD(illum));
	}

	/** Same for CIE daylight of correlated colour temperature cct (K). */
	public static xSpectrum daylightIllumWeightsXYZ(int lo, int hi, int step, double cct) {
		return weightsXYZ(lo, hi, step, daylightSPD(cct));
	}

	private static xSpectrum weightsXYZ(int lo, int hi, int step, DoubleUnaryOperator spd) {
		// Both ends are included, e.g. 360 to 830 in 5 nm steps gives 95 samples.
		int n = (hi - lo) / step + 1;
		double[] ww = new double[n];
		double[] ss = new double[3 * n];
		double sumY = 0;
		for (int i = 0; i < n; i++) {
			double l = lo + i * step;
			double s = spd.applyAsDouble(l);
			ww[i] = l;
			// tab returns 0 outside 360 to 830 nm, so samples there add nothing.
			ss[3 * i] = s * tab(CMF_X, 360, l);
			ss[3 * i + 1] = s * tab(CMF_Y, 360, l);
			ss[3 * i + 2] = s * tab(CMF_Z, 360, l);
			sumY += ss[3 * i + 1];
		}
		for (int i = 0; i < ss.length; i++)
			ss[i] *= 100. / sumY;
		return new xSpectrum(3, ww, ss);
	}

	/** XYZ of a reflectance spectrum under the weights (see illumCIE), linearly interpolated. */
	public static xColorimetry spec2XYZ(xSpectrum refl, xSpectrum weights) {
		double x = 0, y = 0, z = 0;
		for (int i = 0; i < weights.getlen(); i++) {
			// The reflectance is read at each weight wavelength; beyond its own range the end
			// values are held.
			double r = interpolate(refl, weights.getww(i));
			x += r * weights.getss(i, 0);
			y += r * weights.getss(i, 1);
			z += r * weights.getss(i, 2);
		}
		return new xColorimetry(x, y, z, "XYZ");
	}

	private static double interpolate(xSpectrum s, double l) {
		int n = s.getlen();
		// The wavelengths of s must ascend.
		if (l <= s.getww(0)) return s.getss(0);
		if (l >= s.getww(n - 1)) return s.getss(n - 1);
		int i = 1;
		while (s.getww(i) < l) i++;
		double f = (l - s.getww(i - 1)) / (s.getww(i) - s.getww(i - 1));
		return (1 - f) * s.getss(i - 1) + f * s.getss(i);
	}

	/** value of a table starting at l0 in 5 nm steps at wavelength l; 0 outside */
	private static double tab(double[] t, double l0, double l) {
		// Index in 5 nm steps, e.g. l = 362.5 with l0 = 360 gives p = 0.5, the mean of t[0] and
		// t[1].
		double p = (l - l0) / 5.;
		if (p < 0 || p > t.length - 1) return 0;
		int i = (int) p;
		// The last entry has no right neighbour to interpolate with.
		if (i == t.length - 1) return t[i];
		double f = p - i;
		return (1 - f) * t[i] + f * t[i + 1];
	}

	private static DoubleUnaryOperator illumSPD(String illum) {
		// Names are trimmed and case-insensitive here, but the cache in XYZillumCIE uses the raw
		// name.
		String s = illum.trim().toUpperCase(Locale.ROOT);
		if (s.equals("A")) {
			// CIE illuminant A: Planck radiator of 2856 K with c2 = 1.435e-2 m K
			final double c = Math.exp(1.435e7 / (2848 * 560)) - 1;
			// Normalized to 100 at 560 nm, where both factors are 1. The exponent 1.435e7 / 2848
			// (nm K) equals 1.4388e7 / about 2856.
			return l -> 100 * Math.pow(560 / l, 5) * c / (Math.exp(1.435e7 / (2848 * l)) - 1);
		}
		if (s.equals("B")) return l -> tab(ILL_B, 340, l);
		if (s.equals("C")) return l -> tab(ILL_C, 380, l);
		if (s.equals("E")) return l -> 100;
		if (s.startsWith("D") && s.length() > 1) {
			// D50, D65 ...: daylight at the nominal temperature times 1.4388/1.4380
			double t = Double.parseDouble(s.substring(1));
			// Short numbers count hundreds of kelvin: "D65" gives 6500 K, then about 6503.6 K
			// after the 1.4388/1.4380 factor.
			if (t < 1000) t *= 100;
			return daylightSPD(t * 1.4388 / 1.4380);
		}
		throw new IllegalArgumentException("unknown illuminant " + illum);
	}

	/** CIE daylight from S0, S1, S2 with M1, M2 rounded to three decimals as the CIE does. */
	private static DoubleUnaryOperator daylightSPD(double t) {
		// Chromaticity x on the daylight locus, with a separate fit above 7000 K.
		double xd = t <= 7000
			? -4.6070e9 / (t * t * t) + 2.9678e6 / (t * t) + 0.09911e3 / t + 0.244063
			: -2.0064e9 / (t * t * t) + 1.9018e6 / (t * t) + 0.24748e3 / t + 0.237040;
		double yd = -3.000 * xd * xd + 2.870 * xd - 0.275;
		double m = 0.0241 + 0.2562 * xd - 0.7341 * yd;
		final double m1 = Math.rint(1000 * (-1.3515 - 1.7703 * xd + 5.9114 * yd) / m) / 1000;
		final double m2 = Math.rint(1000 * (0.0300 - 31.4424 * xd + 30.0717 * yd) / m) / 1000;
		// S0, S1 and S2 start at 300 nm; their 107 entries reach 830 nm.
		return l -> tab(S0, 300, l) + m1 * tab(S1, 300, l) + m2 * tab(S2, 300, l);
	}

	/**
	 * Optimal colours of the weights: the XYZ of every block spectrum (reflectance 1 on a run of
	 * adjacent wavelengths, also running over the end of the spectrum to its start, 0 elsewhere),
	 * plus black and white. A colour is only kept if it is at least minRelDist times the white's Y
	 * away from the colour kept before it; minRelDist <= 0 keeps all.
	 */
	public static xColorimetry[] makeOptCols(xSpectrum weights, double minRelDist) {
		int n = weights.getlen();
		double[][] w = new double[n][3];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < 3; j++)
				w[i][j] = weights.getss(i, j);
		return makeOptCols(w, minRelDist);
	}

	public static xColorimetry[] makeOptCols(xSpectrum weights) {
		return makeOptCols(weights, 0.);
	}

	private static xColorimetry[] makeOptCols(double[][] w, double minRelDist) {
		int n = w.length;
		double whiteY = 0;
		for (int i = 0; i < n; i++) whiteY += w[i][1];
		// With weights from weightsXYZ, whiteY is 100, so minRelDist 0.01 means a distance of 1 in
		// XYZ.
		double minDist = minRelDist * whiteY;
		ArrayList<xColorimetry> cols = new ArrayList<xColorimetry>();
		cols.add(new xColorimetry(0., 0., 0., "XYZ"));
		xColorimetry last = cols.get(0);
		// Block lengths run from 1 to n-1, with n blocks each, so there are n*(n-1) candidates
		// plus black and white, e.g. up to 8 colours for n = 3.
		for (int len = 1; len < n; len++) {
			// block of len wavelengths starting at 0, then moved along by one wavelength each step
			double x = 0, y = 0, z = 0;
			for (int i = 0; i < len; i++) {
				x += w[i][0];
				y += w[i][1];
				z += w[i][2];
			}
			for (int start = 0; start < n; start++) {
				if (start > 0) {
					// The sample leaving is start-1 and the one entering wraps with % n; len < n
					// keeps the two distinct.
					int out = start - 1, in = (start + len - 1) % n;
					x += w[in][0] - w[out][0];
					y += w[in][1] - w[out][1];
					z += w[in][2] - w[out][2];
				}
				// The distance is measured only to the colour kept last, not to all kept colours.
				if (minDist <= 0 || Math.sqrt((x - last.c1) * (x - last.c1) + (y - last.c2) * (y - last.c2)
						+ (z - last.c3) * (z - last.c3)) >= minDist) {
					last = new xColorimetry(x, y, z, "XYZ");
					cols.add(last);
				}
			}
		}
		double x = 0, y = 0, z = 0;
		for (int i = 0; i < n; i++) {
			x += w[i][0];
			y += w[i][1];
			z += w[i][2];
		}
		// The full spectrum, i.e. white, is always added, even when it is close to the last kept
		// colour.
		cols.add(new xColorimetry(x, y, z, "XYZ"));
		return cols.toArray(new xColorimetry[cols.size()]);
	}

	// ---------------------------------------------------------------- CIE spaces

	private static xColorimetry white(xColorimetry w) {
		// A null white means D65 from the 5 nm CIE tables.
		return w != null ? w : XYZillumCIE("D65");
	}

	private static double labF(double t) {
		// 216/24389 is about 0.008856 and 24389/27 about 903.3; the linear part joins the cube
		// root at that threshold.
		return t > 216. / 24389. ? Math.cbrt(t) : (24389. / 27. * t + 16.) / 116.;
	}

	private static double labFinv(double f) {
		return f * f * f > 216. / 24389. ? f * f * f : (116. * f - 16.) * 27. / 24389.;
	}

	/** CIE 1976 L*a*b* relative to the white XYZ (null: D65). */
	public xColorimetry XYZ2Lab(xColorimetry white) {
		xColorimetry w = white(white);
		double fx = labF(c1 / w.c1), fy = labF(c2 / w.c2), fz = labF(c3 / w.c3);
		return new xColorimetry(116. * fy - 16., 500. * (fx - fy), 200. * (fy - fz), "Lab");
	}

	public xColorimetry Lab2XYZ(xColorimetry white) {
		xColorimetry w = white(white);
		double fy = (c1 + 16.) / 116.;
		double fx = fy + c2 / 500.;
		double fz = fy - c3 / 200.;
		// L = 8 is where the two branches meet (903.3 * 0.008856).
		double y = c1 > 8. ? fy * fy * fy : c1 * 27. / 24389.;
		return new xColorimetry(w.c1 * labFinv(fx), w.c2 * y, w.c3 * labFinv(fz), "XYZ");
	}

	public xColorimetry XYZ22Lab(String illum) {
		return XYZ2Lab(XYZillumCIE(illum));
	}

	public xColorimetry Lab22XYZ(String illum) {
		return Lab2XYZ(XYZillumCIE(illum));
	}

	/** L, C, h with h in degrees 0..360. */
	public xColorimetry Lab2Lch() {
		// atan2(b, a), moved from -180..180 to 0..360.
		double h = Math.toDegrees(Math.atan2(c3, c2));
		if (h < 0) h += 360.;
		return new xColorimetry(c1, Math.hypot(c2, c3), h, "Lch");
	}

	public xColorimetry Lch2Lab() {
		double h = Math.toRadians(c3);
		return new xColorimetry(c1, c2 * Math.cos(h), c2 * Math.sin(h), "Lab");
	}

	/** CIE 1976 L*u*v* relative to the white XYZ (null: D65). */
	public xColorimetry XYZ2Luv(xColorimetry white) {
		xColorimetry w = white(white);
		double[] uv = uv(c1, c2, c3), uvn = uv(w.c1, w.c2, w.c3);
		double l = 116. * labF(c2 / w.c2) - 16.;
		// When X + 15Y + 3Z is 0, the chroma terms are 0.
		if (c1 + 15. * c2 + 3. * c3 == 0) return new xColorimetry(l, 0., 0., "Luv");
		return new xColorimetry(l, 13. * l * (uv[0] - uvn[0]), 13. * l * (uv[1] - uvn[1]), "Luv");
	}

	public xColorimetry Luv2XYZ(xColorimetry white) {
		xColorimetry w = white(white);
		// L <= 0 gives black and keeps 13 * L out of the denominators.
		if (c1 <= 0) return new xColorimetry(0., 0., 0., "XYZ");
		double[] uvn = uv(w.c1, w.c2, w.c3);
		double u = c2 / (13. * c1) + uvn[0];
		double v = c3 / (13. * c1) + uvn[1];
		double y = w.c2 * (c1 > 8. ? Math.pow((c1 + 16.) / 116., 3) : c1 * 27. / 24389.);
		// Needs v' != 0.
		return new xColorimetry(y * 9. * u / (4. * v), y, y * (12. - 3. * u - 20. * v) / (4. * v), "XYZ");
	}

	/** CIE 1976 u', v' */
	private static double[] uv(double x, double y, double z) {
		double d = x + 15. * y + 3. * z;
		return d == 0 ? new double[] { 0., 0. } : new double[] { 4. * x / d, 9. * y / d };
	}

	public xColorimetry XYZ2xyY() {
		double s = c1 + c2 + c3;
		if (s == 0) return new xColorimetry(0., 0., 0., "xyY");
		// Unlike XYZ2xyz, the third component is Y, not z; a sum of 0 gives all zeros.
		return new xColorimetry(c1 / s, c2 / s, c2, "xyY");
	}

	public xColorimetry xyY2XYZ() {
		if (c2 == 0) return new xColorimetry(0., 0., 0., "XYZ");
		// The components are x, y and Y; y = 0 gives black.
		return new xColorimetry(c1 * c3 / c2, c3, (1. - c1 - c2) * c3 / c2, "XYZ");
	}

	/** chromaticities x, y, z */
	public xColorimetry XYZ2xyz() {
		double s = c1 + c2 + c3;
		if (s == 0) return new xColorimetry(0., 0., 0., "xyz");
		return new xColorimetry(c1 / s, c2 / s, c3 / s, "xyz");
	}

	/** XYZ of chromaticities x, y, z with luminance Y */
	public xColorimetry xyz2XYZ(double Y) {
		if (c2 == 0) return new xColorimetry(0., 0., 0., "XYZ");
		// Only x and z are rescaled; y is replaced by Y.
		return new xColorimetry(c1 / c2 * Y, Y, c3 / c2 * Y, "XYZ");
	}

	/** CIE 1976 u', v' and Y */
	public xColorimetry XYZ2uvY() {
		double[] uv = uv(c1, c2, c3);
		return new xColorimetry(uv[0], uv[1], c2, "uvY");
	}

	public xColorimetry uvY2XYZ() {
		if (c2 == 0) return new xColorimetry(0., 0., 0., "XYZ");
		// The components are u', v' and Y; v' = 0 gives black.
		return new xColorimetry(c3 * 9. * c1 / (4. * c2), c3, c3 * (12. - 3. * c1 - 20. * c2) / (4. * c2), "XYZ");
	}

	/** CIE 1960 UCS chromaticities u, v, w = 1 - u - v */
	public xColorimetry XYZ2uvw() {
		double d = c1 + 15. * c2 + 3. * c3;
		if (d == 0) return new xColorimetry(0., 0., 0., "uvw");
		// CIE 1960 v uses 6Y where v' in uv() uses 9Y; u is the same in both.
		double u = 4. * c1 / d, v = 6. * c2 / d;
		return new xColorimetry(u, v, 1. - u - v, "uvw");
	}

	// ---------------------------------------------------------------- RGB spaces

	private static final xChromRGB SRGB = sRGB_IEC61966_2_1;

	private static double[] toXYZ(xChromRGB p, double r, double g, double b) {
		// Linear RGB 0..1 times the space's matrix gives XYZ 0..1, scaled here to 0..100.
		return new double[] {
			100. * (p.a11() * r + p.a12() * g + p.a13() * b),
			100. * (p.a21() * r + p.a22() * g + p.a23() * b),
			100. * (p.a31() * r + p.a32() * g + p.a33() * b) };
	}

	private static double[] toRGB(xChromRGB p, double x, double y, double z) {
		// Back to 0..1 before the inverse matrix.
		x /= 100.;
		y /= 100.;
		z /= 100.;
		return new double[] {
			p.ia11() * x + p.ia12() * y + p.ia13() * z,
			p.ia21() * x + p.ia22() * y + p.ia23() * z,
			p.ia31() * x + p.ia32() * y + p.ia33() * z };
	}

	/** sRGB transfer function (IEC 61966-2-1), odd-symmetric for negative values */
	private static double sRGBlin(double v) {
		double a = Math.abs(v);
		// Applied to |v| with the sign restored, so the negative values of out-of-gamut colours do
		// not make pow return NaN.
		double l = a <= 0.04045 ? a / 12.92 : Math.pow((a + 0.055) / 1.055, 2.4);
		return Math.copySign(l, v);
	}

	private static double sRGBenc(double l) {
		double a = Math.abs(l);
		double v = a <= 0.0031308 ? 12.92 * a : 1.055 * Math.pow(a, 1. / 2.4) - 0.055;
		return Math.copySign(v, l);
	}

	private static double clip(double v, double max, boolean clip) {
		return clip ? Math.max(0., Math.min(max, v)) : v;
	}

	/** sRGB 0..255 (IEC 61966-2-1, D65) to XYZ */
	public xColorimetry sRGB2XYZ() {
		double[] x = toXYZ(SRGB, sRGBlin(c1 / 255.), sRGBlin(c2 / 255.), sRGBlin(c3 / 255.));
		return new xColorimetry(x[0], x[1], x[2], "XYZ");
	}

	/** XYZ to sRGB 0..255, clipped to the RGB cube */
	public xColorimetry XYZ2sRGB() {
		return XYZ2sRGB(true);
	}

	/** XYZ to sRGB 0..255; with clip the values are limited to 0..255 */
	public xColorimetry XYZ2sRGB(boolean clip) {
		double[] l = toRGB(SRGB, c1, c2, c3);
		return new xColorimetry(clip(255. * sRGBenc(l[0]), 255., clip), clip(255. * sRGBenc(l[1]), 255., clip),
			clip(255. * sRGBenc(l[2]), 255., clip), "sRGB");
	}

	/** java.awt.Color of the clipped sRGB value */
	public Color XYZ2RGBCol() {
		xColorimetry s = XYZ2sRGB(true);
		return new Color((int) Math.round(s.c1), (int) Math.round(s.c2), (int) Math.round(s.c3));
	}

	/** RGB 0..100 (monitor RGB with sRGB encoding) to XYZ */
	public xColorimetry RGB2XYZ() {
		// RGB 0..100 goes to sRGB code 0..255, e.g. 100 gives 255.
		return new xColorimetry(2.55 * c1, 2.55 * c2, 2.55 * c3, "sRGB").sRGB2XYZ();
	}

	/** XYZ to RGB 0..100 (monitor RGB with sRGB encoding), not clipped */
	public xColorimetry XYZ2RGB() {
		xColorimetry s = XYZ2sRGB(false);
		return new xColorimetry(s.c1 / 2.55, s.c2 / 2.55, s.c3 / 2.55, "RGB");
	}

	/** extended sRGB (e-sRGB) code values of nbits bits to XYZ */
	public xColorimetry esRGB2XYZ(int nbits) {
		// For 10 bits, eps = 510 and ome = 384: code 384 is 0, code 894 is 1.0, and codes below
		// 384 hold negative values.
		double eps = 255. * Math.pow(2., nbits - 9);
		double ome = Math.pow(2., nbits - 2) + Math.pow(2., nbits - 3);
		double[] x = toXYZ(SRGB, sRGBlin((c1 - ome) / eps), sRGBlin((c2 - ome) / eps), sRGBlin((c3 - ome) / eps));
		return new xColorimetry(x[0], x[1], x[2], "XYZ");
	}

	public xColorimetry XYZ2esRGB(int nbits) {
		double eps = 255. * Math.pow(2., nbits - 9);
		double ome = Math.pow(2., nbits - 2) + Math.pow(2., nbits - 3);
		double[] l = toRGB(SRGB, c1, c2, c3);
		return new xColorimetry(sRGBenc(l[0]) * eps + ome, sRGBenc(l[1]) * eps + ome, sRGBenc(l[2]) * eps + ome,
			"esRGB");
	}

	/** RGB 0..255 of the space p (gamma p.gamma, relative to the space's white) to XYZ */
	public xColorimetry AnyRGB2XYZ(xChromRGB p) {
		double g = p.getGamma();
		// A plain power law with no linear segment; pow keeps the sign.
		double[] x = toXYZ(p, pow(c1 / 255., g), pow(c2 / 255., g), pow(c3 / 255., g));
		return new xColorimetry(x[0], x[1], x[2], "XYZ");
	}

	/** XYZ to RGB 0..255 of the space p; with clip the values are limited to 0..255 */
	public xColorimetry XYZ2AnyRGB(xChromRGB p, boolean clip) {
		double g = 1. / p.getGamma();
		double[] l = toRGB(p, c1, c2, c3);
		return new xColorimetry(clip(255. * pow(l[0], g), 255., clip), clip(255. * pow(l[1], g), 255., clip),
			clip(255. * pow(l[2], g), 255., clip), "RGB");
	}

	private static double pow(double v, double g) {
		return Math.copySign(Math.pow(Math.abs(v), g), v);
	}

	private static xColorimetry mat(double[][] m, double a, double b, double c, String typ) {
		return new xColorimetry(m[0][0] * a + m[0][1] * b + m[0][2] * c, m[1][0] * a + m[1][1] * b + m[1][2] * c,
			m[2][0] * a + m[2][1] * b + m[2][2] * c, typ);
	}

	private static double[][] inv(double[][] m) {
		// Determinant; a singular matrix gives infinite or NaN entries. inv is evaluated anew on
		// each call.
		double d = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
			+ m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
		return new double[][] {
			{ (m[1][1] * m[2][2] - m[1][2] * m[2][1]) / d, (m[0][2] * m[2][1] - m[0][1] * m[2][2]) / d,
				(m[0][1] * m[1][2] - m[0][2] * m[1][1]) / d },
			{ (m[1][2] * m[2][0] - m[1][0] * m[2][2]) / d, (m[0][0] * m[2][2] - m[0][2] * m[2][0]) / d,
				(m[0][2] * m[1][0] - m[0][0] * m[1][2]) / d },
			{ (m[1][0] * m[2][1] - m[1][1] * m[2][0]) / d, (m[0][1] * m[2][0] - m[0][0] * m[2][1]) / d,
				(m[0][0] * m[1][1] - m[0][1] * m[1][0]) / d } };
	}

	/** CIE 1931 RGB (primaries 700, 546.1, 435.8 nm, equal energy white) */
	private static final double[][] RGB2DEG = { { 0.49, 0.31, 0.20 }, { 0.17697, 0.81240, 0.01063 }, { 0., 0.01, 0.99 } };
	/** CIE 1964 10 degree RGB (Stiles-Burch primaries 645.16, 526.32, 444.44 nm) */
	private static final double[][] RGB10DEG = { { 0.341080, 0.189145, 0.387529 }, { 0.139058, 0.837460, 0.073316 },
		{ 0., 0.039553, 2.026200 } };
	private static final double[][] BRADFORD = { { 0.8951, 0.2664, -0.1614 }, { -0.7502, 1.7135, 0.0367 },
		{ 0.0389, -0.0685, 1.0296 } };
	private static final double[][] YCBCR = { { 0.299, 0.587, 0.114 }, { -0.168736, -0.331264, 0.5 },
		{ 0.5, -0.418688, -0.081312 } };
	private static final double[][] YIQ = { { 0.299, 0.587, 0.114 }, { 0.595716, -0.274453, -0.321263 },
		{ 0.211456, -0.522591, 0.311135 } };
	private static final double[][] YUV = { { 0.299, 0.587, 0.114 }, { -0.14713, -0.28886, 0.436 },
		{ 0.615, -0.51499, -0.10001 } };

	public xColorimetry RGB2deg2XYZ() { return mat(RGB2DEG, c1, c2, c3, "XYZ"); }
	public xColorimetry XYZ2RGB2deg() { return mat(inv(RGB2DEG), c1, c2, c3, "RGB2"); }
	public xColorimetry RGB10deg2XYZ() { return mat(RGB10DEG, c1, c2, c3, "XYZ"); }
	public xColorimetry XYZ2RGB10deg() { return mat(inv(RGB10DEG), c1, c2, c3, "RGB10"); }

	/** JPEG YCbCr (ITU-R BT.601, full range) of RGB 0..255; Cb and Cr centred on 128 */
	public xColorimetry RGB2YCbCr() {
		xColorimetry y = mat(YCBCR, c1, c2, c3, "YCbCr");
		// The Cb and Cr rows each sum to 0, so a grey has Cb = Cr = 0 before the offset; white
		// 255, 255, 255 gives 255, 128, 128.
		return new xColorimetry(y.c1, y.c2 + 128., y.c3 + 128., "YCbCr");
	}

	public xColorimetry YCbCr2RGB() { return mat(inv(YCBCR), c1, c2 - 128., c3 - 128., "RGB"); }
	public xColorimetry RGB2YIQ() { return mat(YIQ, c1, c2, c3, "YIQ"); }
	public xColorimetry YIQ2RGB() { return mat(inv(YIQ), c1, c2, c3, "RGB"); }
	public xColorimetry RGB2YUV() { return mat(YUV, c1, c2, c3, "YUV"); }
	public xColorimetry YUV2RGB() { return mat(inv(YUV), c1, c2, c3, "RGB"); }

	/** hue in degrees, saturation 0..1, value in the scale of the RGB values */
	public xColorimetry RGB2HSV() {
		double max = Math.max(c1, Math.max(c2, c3)), min = Math.min(c1, Math.min(c2, c3));
		double d = max - min, h = 0;
		if (d > 0) {
			// Among equal maxima the first wins, red before green before blue.
			if (max == c1) h = 60. * ((c2 - c3) / d);
			else if (max == c2) h = 60. * ((c3 - c1) / d + 2.);
			else h = 60. * ((c1 - c2) / d + 4.);
			if (h < 0) h += 360.;
		}
		// Saturation is 0 for black, which avoids 0/0.
		return new xColorimetry(h, max > 0 ? d / max : 0., max, "HSV");
	}

	public xColorimetry HSV2RGB() {
		// The hue is wrapped into 0..360 before the sector is taken, e.g. -30 gives 330 and sector
		// 5.
		double h = ((c1 % 360.) + 360.) % 360. / 60.;
		int i = (int) h;
		double f = h - i, v = c3;
		double p = v * (1 - c2), q = v * (1 - c2 * f), t = v * (1 - c2 * (1 - f));
		switch (i) {
		case 0: return new xColorimetry(v, t, p, "RGB");
		case 1: return new xColorimetry(q, v, p, "RGB");
		case 2: return new xColorimetry(p, v, t, "RGB");
		case 3: return new xColorimetry(p, q, v, "RGB");
		case 4: return new xColorimetry(t, p, v, "RGB");
		default: return new xColorimetry(v, p, q, "RGB");
		}
	}

	// ---------------------------------------------------------------- chromatic adaptation

	/** Bradford adaptation of this XYZ from the white whiteFrom to the white whiteTo (XYZ). */
	public xColorimetry bradford(xColorimetry whiteFrom, xColorimetry whiteTo) {
		// Cone responses of both whites; each response of this colour is scaled by the ratio of
		// the target white's to the source white's.
		xColorimetry s = mat(BRADFORD, whiteFrom.c1, whiteFrom.c2, whiteFrom.c3, "");
		xColorimetry d = mat(BRADFORD, whiteTo.c1, whiteTo.c2, whiteTo.c3, "");
		xColorimetry c = mat(BRADFORD, c1, c2, c3, "");
		return mat(inv(BRADFORD), c.c1 * d.c1 / s.c1, c.c2 * d.c2 / s.c2, c.c3 * d.c3 / s.c3, "XYZ");
	}

	/** Bradford adaptation between the named CIE illuminants, e.g. "D65" to "D50". */
	public xColorimetry bradford(String illumFrom, String illumTo) {
		// For the same name this is a copy relabelled XYZ, and no white is computed.
		if (illumFrom.equals(illumTo)) return new xColorimetry(c1, c2, c3, "XYZ");
		return bradford(XYZillumCIE(illumFrom), XYZillumCIE(illumTo));
	}

	// ---------------------------------------------------------------- colour differences (Lab)

	public double deltaE1976(xColorimetry c) {
		return Math.sqrt((c1 - c.c1) * (c1 - c.c1) + (c2 - c.c2) * (c2 - c.c2) + (c3 - c.c3) * (c3 - c.c3));
	}

	/** magnitude of the hue difference Delta H* */
	public double deltaH(xColorimetry c) {
		double dC = Math.hypot(c2, c3) - Math.hypot(c.c2, c.c3);
		double dE = deltaE1976(c), dL = c1 - c.c1;
		// Clamped at 0 because rounding can make the difference slightly negative.
		return Math.sqrt(Math.max(0., dE * dE - dL * dL - dC * dC));
	}

	/** CIE 1994 (graphic arts weights), this colour being the reference */
	public double deltaE1994(xColorimetry c) {
		double C1 = Math.hypot(c2, c3);
		// dH is a magnitude only; its sign is lost, but it is squared anyway.
		double dL = c1 - c.c1, dC = C1 - Math.hypot(c.c2, c.c3), dH = deltaH(c);
		double sc = 1. + 0.045 * C1, sh = 1. + 0.015 * C1;
		return Math.sqrt(dL * dL + (dC / sc) * (dC / sc) + (dH / sh) * (dH / sh));
	}

	/** CMC l:c, this colour being the reference */
	public double deltaECMC(xColorimetry c, double l, double cc) {
		double C1 = Math.hypot(c2, c3);
		double dL = c1 - c.c1, dC = C1 - Math.hypot(c.c2, c.c3), dH = deltaH(c);
		// Below L 16, SL is fixed at 0.511.
		double sl = c1 < 16. ? 0.511 : 0.040975 * c1 / (1. + 0.01765 * c1);
		double sc = 0.0638 * C1 / (1. + 0.0131 * C1) + 0.638;
		double h = Math.toDegrees(Math.atan2(c3, c2));
		if (h < 0) h += 360.;
		// The hue term T has one formula for 164 to 345 degrees and another outside that range.
		double t = h >= 164. && h <= 345. ? 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(h + 168.)))
			: 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(h + 35.)));
		double f = Math.sqrt(Math.pow(C1, 4) / (Math.pow(C1, 4) + 1900.));
		double sh = sc * (f * t + 1. - f);
		return Math.sqrt(Math.pow(dL / (l * sl), 2) + Math.pow(dC / (cc * sc), 2) + Math.pow(dH / sh, 2));
	}

	/** CIEDE2000 with kL = kC = kH = 1 */
	public static double deltaE2000(xColorimetry lab1, xColorimetry lab2) {
		double Cb = (Math.hypot(lab1.c2, lab1.c3) + Math.hypot(lab2.c2, lab2.c3)) / 2.;
		double Cb7 = Math.pow(Cb, 7);
		// G stretches a* by at most a factor 1.5 (at Cb = 0); Cb = 25 makes the chroma fraction
		// 1/2.
		double G = 0.5 * (1. - Math.sqrt(Cb7 / (Cb7 + Math.pow(25., 7))));
		double a1 = (1. + G) * lab1.c2, a2 = (1. + G) * lab2.c2;
		double C1 = Math.hypot(a1, lab1.c3), C2 = Math.hypot(a2, lab2.c3);
		// The hue is 0 for zero chroma.
		double h1 = C1 == 0 ? 0 : (Math.toDegrees(Math.atan2(lab1.c3, a1)) + 360.) % 360.;
		double h2 = C2 == 0 ? 0 : (Math.toDegrees(Math.atan2(lab2.c3, a2)) + 360.) % 360.;
		double dL = lab2.c1 - lab1.c1, dC = C2 - C1, dh = 0;
		if (C1 * C2 != 0) {
			dh = h2 - h1;
			// dh is wrapped into -180..180.
			if (dh > 180.) dh -= 360.;
			else if (dh < -180.) dh += 360.;
		}
		double dH = 2. * Math.sqrt(C1 * C2) * Math.sin(Math.toRadians(dh / 2.));
		// hb starts as h1 + h2 and keeps that value when a chroma is 0.
		double Lb = (lab1.c1 + lab2.c1) / 2., Cbp = (C1 + C2) / 2., hb = h1 + h2;
		if (C1 * C2 != 0) {
			// Mean on the circle, e.g. h1 = 350, h2 = 10: the sum 360 is not below 360, so hb = 0.
			if (Math.abs(h1 - h2) <= 180.) hb = (h1 + h2) / 2.;
			else if (h1 + h2 < 360.) hb = (h1 + h2 + 360.) / 2.;
			else hb = (h1 + h2 - 360.) / 2.;
		}
		double T = 1. - 0.17 * Math.cos(Math.toRadians(hb - 30.)) + 0.24 * Math.cos(Math.toRadians(2. * hb))
			+ 0.32 * Math.cos(Math.toRadians(3. * hb + 6.)) - 0.20 * Math.cos(Math.toRadians(4. * hb - 63.));
		// A rotation that peaks at 30 degrees for hb = 275.
		double dTheta = 30. * Math.exp(-Math.pow((hb - 275.) / 25., 2));
		double Cbp7 = Math.pow(Cbp, 7);
		double RC = 2. * Math.sqrt(Cbp7 / (Cbp7 + Math.pow(25., 7)));
		double SL = 1. + 0.015 * (Lb - 50.) * (Lb - 50.) / Math.sqrt(20. + (Lb - 50.) * (Lb - 50.));
		double SC = 1. + 0.045 * Cbp, SH = 1. + 0.015 * Cbp * T;
		double RT = -Math.sin(Math.toRadians(2. * dTheta)) * RC;
		return Math.sqrt(Math.pow(dL / SL, 2) + Math.pow(dC / SC, 2) + Math.pow(dH / SH, 2)
			+ RT * (dC / SC) * (dH / SH));
	}

	// ---------------------------------------------------------------- Munsell

	/** Munsell hue (degrees, 10RP = 0), value, chroma to the cartesian MunsellLab. */
	public xColorimetry MunsellHVC2MunsellLab() {
		double h = Math.toRadians(c1);
		// L is ten times the value, and a, b are MUNSELLCHROMA times the chroma: value 5 and
		// chroma 4 give L 50 and radius 20.
		return new xColorimetry(10. * c2, MUNSELLCHROMA * c3 * Math.cos(h), MUNSELLCHROMA * c3 * Math.sin(h),
			"MunsellLab");
	}

	public xColorimetry MunsellLab2MunsellHVC() {
		double h = Math.toDegrees(Math.atan2(c3, c2));
		if (h < 0) h += 360.;
		return new xColorimetry(h, c1 / 10., Math.hypot(c2, c3) / MUNSELLCHROMA, "MunsellHVC");
	}

	/** hue angle in degrees of a Munsell hue like "2.5R" or "10RP" ("N": 0) */
	private static double munsellHue(String hue) {
		int i = 0;
		while (i < hue.length() && (Character.isDigit(hue.charAt(i)) || hue.charAt(i) == '.')) i++;
		String fam = hue.substring(i);
		for (int f = 0; f < MUNSELLFAMILY.length; f++)
			if (MUNSELLFAMILY[f].equals(fam))
				return (3.6 * (10. * f + Double.parseDouble(hue.substring(0, i)))) % 360.;
		// "N" gets here only because no family matched.
		if (fam.equals("N")) return 0.;
		throw new IllegalArgumentException("unknown Munsell hue " + hue);
	}

	private static String xdata() {
		String xdata = xEnv.getEnv("XDATA");
		// Without XDATA the path starts at "/Colorimetry/".
		return (xdata == null ? "" : xdata) + "/Colorimetry/";
	}

	/**
	 * Munsell renotation data $XDATA/Colorimetry/&lt;set&gt;.dat ("all", "real", "1929"; "" is
	 * "all"): a header line, then lines "H V C x y Y" (illuminant C). Returns {HVC, xyY}; HVC holds
	 * the hue in degrees (see MUNSELLNOTATION), the value and the chroma.
	 */
	public static xColorimetry[][] readMunsellHVCxyYCols(String set) {
		String filnam = xdata() + (set.equals("") ? "all" : set) + ".dat";
		ArrayList<xColorimetry> hvc = new ArrayList<xColorimetry>(), xyY = new ArrayList<xColorimetry>();
		try (BufferedReader reader = new BufferedReader(new FileReader(filnam))) {
			// The first line is the header and is skipped.
			String line = reader.readLine();
			while ((line = reader.readLine()) != null) {
				String[] t = line.trim().split("[\\s,]+");
				// Lines with fewer than six fields are skipped.
				if (t.length < 6) continue;
				hvc.add(new xColorimetry(munsellHue(t[0]), Double.parseDouble(t[1]), Double.parseDouble(t[2]),
					"MunsellHVC"));
				xyY.add(new xColorimetry(Double.parseDouble(t[3]), Double.parseDouble(t[4]), Double.parseDouble(t[5]),
					"xyY"));
			}
		} catch (IOException e) {
			// Any read error prints this message and returns the colours read so far, possibly
			// none.
			System.out.println("******** File " + filnam + " not found ********");
		}
		return new xColorimetry[][] { hvc.toArray(new xColorimetry[0]), xyY.toArray(new xColorimetry[0]) };
	}

	/** The renotation set as {MunsellLab, Lab (illuminant C)}. */
	public static xColorimetry[][] readMunsellLabLabCols(String set) {
		xColorimetry[][] c = readMunsellHVCxyYCols(set);
		xColorimetry[][] r = new xColorimetry[2][c[0].length];
		for (int i = 0; i < c[0].length; i++) {
			r[0][i] = c[0][i].MunsellHVC2MunsellLab();
			r[1][i] = c[1][i].xyY2XYZ().XYZ22Lab("C");
		}
		return r;
	}

	/**
	 * Munsell spectra $XDATA/Colorimetry/MunsellSpec.txt: first line the wavelengths, then one
	 * colour a line, its notation "H V/C" followed by its reflectances. verbose prints them.
	 */
	public static xSpectrum readMunsellSpec(boolean verbose) {
		String[][] t = readMunsellSpecFile();
		if (t == null) return null;
		// n wavelengths from the first line and m colour lines.
		int n = t[0].length, m = t.length - 1;
		double[] ww = new double[n], ss = new double[n * m];
		for (int i = 0; i < n; i++) ww[i] = Double.parseDouble(t[0][i]);
		for (int j = 0; j < m; j++)
			for (int i = 0; i < n; i++)
				ss[j + i * m] = Double.parseDouble(t[j + 1][i + 2]);
		xSpectrum s = new xSpectrum(m, ww, ss);
		if (verbose)
			for (int i = 0; i < n; i++) System.out.println(s.toString(i));
		return s;
	}

	/** The Munsell notations of the spectra file as MunsellHVC colours. */
	public static xColorimetry[] getMunsellCols(boolean verbose) {
		String[][] t = readMunsellSpecFile();
		if (t == null) return new xColorimetry[0];
		xColorimetry[] c = new xColorimetry[t.length - 1];
		for (int j = 1; j < t.length; j++) {
			// "/0" is appended, so "5" gives chroma 0, "5/" gives an empty chroma that is also
			// read as 0, and "5/10" keeps 10.
			String[] vc = (t[j][1] + "/0").split("/");
			c[j - 1] = new xColorimetry(munsellHue(t[j][0]), Double.parseDouble(vc[0]),
				vc[1].equals("") ? 0. : Double.parseDouble(vc[1]), "MunsellHVC");
			if (verbose) System.out.println(t[j][0] + " " + t[j][1] + ": " + c[j - 1]);
		}
		return c;
	}

	private static String[][] readMunsellSpecFile() {
		String filnam = xdata() + "MunsellSpec.txt";
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader reader = new BufferedReader(new FileReader(filnam))) {
			String line;
			while ((line = reader.readLine()) != null)
				if (line.trim().length() > 0) rows.add(line.trim().split("[\\s,]+"));
		} catch (IOException e) {
			System.out.println("******** File " + filnam + " not found ********");
			return null;
		}
		return rows.toArray(new String[0][]);
	}

	// ---------------------------------------------------------------- any to any

	private static xChromRGB chromOf(String name) {
		// Matched by suffix, so any name ending in one of these picks that constant; no match
		// gives null. The constant itself is returned, not a copy.
		if (name.endsWith("Adobe1998")) return RGB_Adobe1998;
		if (name.endsWith("AdobeMonitor")) return RGB_AdobeMonitor;
		if (name.endsWith("Apple")) return RGB_Apple;
		if (name.endsWith("CIE")) return RGB_CIE;
		if (name.endsWith("ColorMatch")) return RGB_ColorMatch;
		if (name.endsWith("IEC61966_2_1")) return sRGB_IEC61966_2_1;
		if (name.endsWith("GenericEBUMonitor")) return RGB_GenericEBUMonitor;
		if (name.endsWith("GenericMonitor")) return RGB_GenericMonitor;
		if (name.endsWith("KODAKOpenInterchange")) return RGB_KODAKOpenInterchange;
		if (name.endsWith("NECMultiSyncMonitor")) return RGB_NECMultiSyncMonitor;
		if (name.endsWith("NTSC1953")) return RGB_NTSC1953;
		if (name.endsWith("PAL_SECAM")) return RGB_PAL_SECAM;
		if (name.endsWith("ROMM")) return RGB_ROMM;
		if (name.endsWith("SMPTE_C")) return RGB_SMPTE_C;
		if (name.endsWith("WideGamut")) return RGB_WideGamut;
		if (name.endsWith("ECI")) return RGB_ECI;
		if (name.endsWith("KodakDC")) return RGB_KODAK_DC;
		return null;
	}

	public static xColorimetry[] any2any(xColorimetry[] cols, String farbSpec, String anyk, String anyi, double rgb,
			double togamma) {
		return any2any(cols, farbSpec, anyk, anyi, rgb, togamma, NBITS);
	}

	/**
	 * Converts all colours from space anyk to space anyi under illuminant farbSpec. The conversion
	 * runs in up to four stages: the source is first turned into a hub space (Lab, RGB or XYZ),
	 * then from the hub into the target. Each stage renames anyk so that the next stage sees the
	 * space the colours are now in. A positive rgb (togamma) sets the gamma of the source (target)
	 * RGB space. esRgbI_Lutc is the bit depth of esRGB. The results are written into cols, which
	 * is returned; null entries stay null. When anyk equals anyi and rgb equals togamma, cols is
	 * returned untouched.
	 */
	public static xColorimetry[] any2any(xColorimetry[] cols, String farbSpec, String anyk, String anyi, double rgb,
			double togamma, int esRgbI_Lutc) {
		// The same array is returned, not a copy.
		if (anyk.equals(anyi) && rgb == togamma)
			return cols;

		xColorimetry FWhite = null;
		// point1 is the caller's array, so every stage writes its results into cols in place.
		xColorimetry[] point1 = cols;
		String anyFrom = anyk;

		// The white point is built only when Lab, Lch or Luv is involved at either end, when
		// exactly one end contains "Lab", or when either end is a Munsell space. Lab2XYZ, Luv2XYZ,
		// XYZ2Lab and XYZ2Luv below read FWhite, so any new Lab-like space must also be added to
		// this test.
		if (anyk.equals("Lab") || anyk.equals("Lch") || anyk.equals("Luv") || anyi.equals("Lab") || anyi.equals("Lch")
				|| anyi.equals("Luv") || anyk.indexOf("Lab") < 0 && anyi.indexOf("Lab") >= 0 || anyi.indexOf("Lab") < 0 && anyk.indexOf("Lab") >= 0
				|| anyk.startsWith("Munsell") || anyi.startsWith("Munsell")) {
			if (DEBUG) System.out.println("any2any: calculate light source");
			// Sampled every 1 nm from 340 to 830, interpolated from the 5 nm tables, and not
			// cached.
			FWhite = XYZillumCIE(lightIllumWeightsXYZ(LLO, LHI, 1, farbSpec));
		}

		// MunsellHVC is first turned into MunsellLab, so that the MunsellLab branch below
		// can carry it on to Lab within the same call.
		if (anyk.equals("MunsellHVC")) {
			if (DEBUG) System.out.println("any2any: MunsellHVC2MunsellLab");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].MunsellHVC2MunsellLab();
			anyk = "MunsellLab";
			cols = point1;
		}

		// Lch becomes Lab here, so the chain below can take it on to XYZ.
		if (anyk.equals("Lch")) {
			if (DEBUG) System.out.println("any2any: Lch2Lab");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].Lch2Lab();
			anyk = "Lab";
			cols = point1;
		} else if (anyk.equals("MunsellLab") && !anyi.equals("MunsellLab")) {
			if (DEBUG) System.out.println("any2any: Munsell2Lab");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = xMunsell.Munsell2Lab(cols[k]);
			anyk = "Lab";
			cols = point1;
		}

		if (anyk.equals("HSV")) {
			if (DEBUG) System.out.println("any2any: HSV2RGB");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].HSV2RGB();
			anyk = "RGB";
			cols = point1;
		} else if (anyk.equals("YCbCr")) {
			if (DEBUG) System.out.println("any2any: YCbCr2RGB");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].YCbCr2RGB();
			anyk = "RGB";
			cols = point1;
		} else if (anyk.equals("YIQ")) {
			if (DEBUG) System.out.println("any2any: YIQ2RGB");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].YIQ2RGB();
			anyk = "RGB";
			cols = point1;
		} else if (anyk.equals("YUV")) {
			if (DEBUG) System.out.println("any2any: YUV2RGB");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].YUV2RGB();
			anyk = "RGB";
			cols = point1;
		}

		// The RGB-to-XYZ branches are skipped when the target is an RGB-derived space
		// (HSV, YCbCr, YIQ, YUV). Those colours must stay in RGB so the RGB-family stage
		// further down can convert them directly.
		boolean rgbTarget = anyi.equals("HSV") || anyi.equals("YCbCr") || anyi.equals("YIQ") || anyi.equals("YUV");
		if (anyk.equals("RGB2deg") && !rgbTarget) {
			if (DEBUG) System.out.println("any2any: RGB2deg2XYZ");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].RGB2deg2XYZ();
			anyk = "XYZ";
			cols = point1;
		} else if (anyk.equals("RGB10deg") && !rgbTarget) {
			if (DEBUG) System.out.println("any2any: RGB10deg2XYZ");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].RGB10deg2XYZ();
			anyk = "XYZ";
			cols = point1;
		} else if (anyk.equals("sRGB") && !rgbTarget) {
			if (DEBUG) System.out.println("any2any: sRGB2XYZ");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].sRGB2XYZ();
			anyk = "XYZ";
			cols = point1;
		} else if (anyk.equals("esRGB") && !rgbTarget) {
			if (DEBUG) System.out.println("any2any: esRGB2XYZ");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].esRGB2XYZ(esRgbI_Lutc);
			anyk = "XYZ";
			cols = point1;
		} else if (anyk.startsWith("RGB") && !anyi.equals("RGB") && !rgbTarget) {
			if (DEBUG) System.out.println("any2any: AnyRGB2XYZ " + anyFrom);
			// The chromaticity is chosen from the suffix of the original source name
			// (anyFrom), not from the renamed anyk. If no suffix matches, the colours are left
			// in the source space.
			xChromRGB mychrom = chromOf(anyFrom);
			if (mychrom != null) {
				// A positive rgb overrides the gamma of the chosen chromaticity object. Zero
				// or a negative value keeps its own gamma.
				if (rgb > 0) mychrom.setGamma(rgb);
				// mychrom is the public constant returned by chromOf, so the gamma set above is
				// set on that constant.
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].AnyRGB2XYZ(mychrom);
				anyk = "XYZ";
				cols = point1;
			}
		} else if (anyk.equals("Lab") && !anyi.equals("Lab") && !anyi.startsWith("Munsell") && !anyi.equals("Lch")) {
			if (DEBUG) System.out.println("any2any: Lab2XYZ");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].Lab2XYZ(FWhite);
			anyk = "XYZ";
			cols = point1;
		} else if (anyk.equals("Luv")) {
			if (DEBUG) System.out.println("any2any: Luv2XYZ");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].Luv2XYZ(FWhite);
			anyk = "XYZ";
			cols = point1;
		} else if (anyk.equals("uvY")) {
			if (DEBUG) System.out.println("any2any: uvY2XYZ");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].uvY2XYZ();
			anyk = "XYZ";
			cols = point1;
		} else if (anyk.equals("xyY")) {
			if (DEBUG) System.out.println("any2any: xyY2XYZ");
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].xyY2XYZ();
			anyk = "XYZ";
			cols = point1;
		} else if (anyk.equals("xyz")) {
			if (DEBUG) System.out.println("any2any: xyz2XYZ");
			// xyz is scaled back to XYZ with a fixed luminance argument of 50.0, whatever
			// the source data held.
			for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].xyz2XYZ(50.0);
			anyk = "XYZ";
			cols = point1;
		}

		// Second stage: XYZ to the target. When the target has no branch here, point1
		// becomes null and the call ends in IllegalArgumentException.
		if (anyk.equals("XYZ") && !anyi.equals("XYZ")) {
			if (anyi.equals("RGB10deg")) {
				if (DEBUG) System.out.println("any2any: XYZ2RGB10deg");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].XYZ2RGB10deg();
			} else if (anyi.equals("RGB2deg")) {
				if (DEBUG) System.out.println("any2any: XYZ2RGB2deg");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].XYZ2RGB2deg();
			} else if (anyi.equals("sRGB")) {
				if (DEBUG) System.out.println("any2any: XYZ2sRGB");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].XYZ2sRGB();
			} else if (anyi.equals("esRGB")) {
				if (DEBUG) System.out.println("any2any: XYZ2esRGB");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].XYZ2esRGB(esRgbI_Lutc);
			} else if (anyi.startsWith("RGB")) {
				if (DEBUG) System.out.println("any2any: XYZ2AnyRGB " + anyi);
				xChromRGB mychrom = chromOf(anyi);
				if (mychrom != null) {
					// A positive togamma overrides the gamma of the target chromaticity before
					// converting.
					if (togamma > 0) mychrom.setGamma(togamma);
					for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].XYZ2AnyRGB(mychrom, false);
				}
			} else if (anyi.equals("uvY")) {
				if (DEBUG) System.out.println("any2any: XYZ2uvY");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].XYZ2uvY();
			} else if (anyi.equals("uvw")) {
				if (DEBUG) System.out.println("any2any: XYZ2uvw");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].XYZ2uvw();
			} else if (anyi.equals("xyY")) {
				if (DEBUG) System.out.println("any2any: XYZ2xyY");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].XYZ2xyY();
			} else if (anyi.equals("xyz")) {
				if (DEBUG) System.out.println("any2any: XYZ2xyz");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].XYZ2xyz();
			} else if (anyi.equals("Lab")) {
				if (DEBUG) System.out.println("any2any: XYZ2Lab");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].XYZ2Lab(FWhite);
			} else if (anyi.equals("Luv")) {
				if (DEBUG) System.out.println("any2any: XYZ2Luv");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].XYZ2Luv(FWhite);
			} else if (anyi.equals("Lch")) {
				if (DEBUG) System.out.println("any2any: XYZ2Lab, Lab2Lch");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].XYZ2Lab(FWhite).Lab2Lch();
			} else if (anyi.startsWith("Munsell")) {
				if (DEBUG) System.out.println("any2any: XYZ2Lab, Lab2Munsell");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = xMunsell.Lab2Munsell(cols[k].XYZ2Lab(FWhite));
			} else {
				point1 = null;
			}
			// Munsell targets are tracked as MunsellLab, so the last stage can go on to
			// MunsellHVC.
			anyk = anyi.startsWith("Munsell") ? "MunsellLab" : anyi;
		} else if (anyk.startsWith("RGB") && !anyi.startsWith("RGB") || anyk.startsWith("sRGB") && !anyi.startsWith("sRGB")
				|| anyk.startsWith("esRGB") && !anyi.startsWith("esRGB")) {
			if (anyi.equals("HSV")) {
				if (DEBUG) System.out.println("any2any: RGB2HSV");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].RGB2HSV();
			} else if (anyi.equals("YCbCr")) {
				if (DEBUG) System.out.println("any2any: RGB2YCbCr");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].RGB2YCbCr();
			} else if (anyi.equals("YIQ")) {
				if (DEBUG) System.out.println("any2any: RGB2YIQ");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].RGB2YIQ();
			} else if (anyi.equals("YUV")) {
				if (DEBUG) System.out.println("any2any: RGB2YUV");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].RGB2YUV();
			} else {
				point1 = null;
			}
			anyk = anyi;
		} else if (anyk.equals("Lab") && !anyi.equals("Lab")) {
			if (anyi.equals("Lch")) {
				if (DEBUG) System.out.println("any2any: Lab2Lch");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].Lab2Lch();
				anyk = "Lch";
			} else if (anyi.startsWith("Munsell")) {
				if (DEBUG) System.out.println("any2any: Lab2Munsell");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = xMunsell.Lab2Munsell(cols[k]);
				anyk = "MunsellLab";
			} else {
				point1 = null;
			}
		}

		// Last stage: MunsellLab can only go on to MunsellHVC. Any other target here sets
		// point1 to null.
		if (point1 != null && anyk.equals("MunsellLab") && !anyi.equals("MunsellLab")) {
			if (anyi.equals("MunsellHVC")) {
				if (DEBUG) System.out.println("any2any: MunsellLab2MunsellHVC");
				for (int k = 0; k < cols.length; k++) if (cols[k] != null) point1[k] = cols[k].MunsellLab2MunsellHVC();
			} else {
				point1 = null;
			}
		}

		// Only the branches that clear point1 raise this error. A pair of spaces that
		// matches no branch at all returns the colours as they were after the last stage
		// that applied.
		if (point1 == null)
			throw new IllegalArgumentException("cannot convert from " + anyFrom + " to " + anyi);

		return point1;
	}

	// ---------------------------------------------------------------- CIE tables (5 nm steps)

	/** CIE 1931 2 degree colour matching functions, 360 to 830 nm */
	private static final double[] CMF_X = {
		0.0001299, 0.0002321, 0.0004149, 0.0007416, 0.001368, 0.002236, 0.004243, 0.00765, 0.01431, 0.02319,
		0.04351, 0.07763, 0.13438, 0.21477, 0.2839, 0.3285, 0.34828, 0.34806, 0.3362, 0.3187,
		0.2908, 0.2511, 0.19536, 0.1421, 0.09564, 0.05795001, 0.03201, 0.0147, 0.0049, 0.0024,
		0.0093, 0.0291, 0.06327, 0.1096, 0.1655, 0.2257499, 0.2904, 0.3597, 0.4334499, 0.5120501,
		0.5945, 0.6784, 0.7621, 0.8425, 0.9163, 0.9786, 1.0263, 1.0567, 1.0622, 1.0456,
		1.0026, 0.9384, 0.8544499, 0.7514, 0.6424, 0.5419, 0.4479, 0.3608, 0.2835, 0.2187,
		0.1649, 0.1212, 0.0874, 0.0636, 0.04677, 0.0329, 0.0227, 0.01584, 0.01135916, 0.008110916,
		0.005790346, 0.004109457, 0.002899327, 0.00204919, 0.001439971, 0.0009999493, 0.0006900786, 0.0004760213, 0.0003323011, 0.0002348261,
		0.0001661505, 0.000117413, 8.307527e-05, 5.870652e-05, 4.150994e-05, 2.935326e-05, 2.067383e-05, 1.455977e-05, 1.025398e-05, 7.221456e-06,
		5.085868e-06, 3.581652e-06, 2.522525e-06, 1.776509e-06, 1.251141e-06 };
	private static final double[] CMF_Y = {
		3.917e-06, 6.965e-06, 1.239e-05, 2.202e-05, 3.9e-05, 6.4e-05, 0.00012, 0.000217, 0.000396, 0.00064,
		0.00121, 0.00218, 0.004, 0.0073, 0.0116, 0.01684, 0.023, 0.0298, 0.038, 0.048,
		0.06, 0.0739, 0.09098, 0.1126, 0.13902, 0.1693, 0.20802, 0.2586, 0.323, 0.4073,
		0.503, 0.6082, 0.71, 0.7932, 0.862, 0.9148501, 0.954, 0.9803, 0.9949501, 1.0,
		0.995, 0.9786, 0.952, 0.9154, 0.87, 0.8163, 0.757, 0.6949, 0.631, 0.5668,
		0.503, 0.4412, 0.381, 0.321, 0.265, 0.217, 0.175, 0.1382, 0.107, 0.0816,
		0.061, 0.04458, 0.032, 0.0232, 0.017, 0.01192, 0.00821, 0.005723, 0.004102, 0.002929,
		0.002091, 0.001484, 0.001047, 0.00074, 0.00052, 0.0003611, 0.0002492, 0.0001719, 0.00012, 8.48e-05,
		6e-05, 4.24e-05, 3e-05, 2.12e-05, 1.499e-05, 1.06e-05, 7.4657e-06, 5.2578e-06, 3.7029e-06, 2.6078e-06,
		1.8366e-06, 1.2934e-06, 9.1093e-07, 6.4153e-07, 4.5181e-07 };
	private static final double[] CMF_Z = {
		0.0006061, 0.001086, 0.001946, 0.003486, 0.006450001, 0.01054999, 0.02005001, 0.03621, 0.06785001, 0.1102,
		0.2074, 0.3713, 0.6456, 1.0390501, 1.3856, 1.62296, 1.74706, 1.7826, 1.77211, 1.7441,
		1.6692, 1.5281, 1.28764, 1.0419, 0.8129501, 0.6162, 0.46518, 0.3533, 0.272, 0.2123,
		0.1582, 0.1117, 0.07824999, 0.05725001, 0.04216, 0.02984, 0.0203, 0.0134, 0.008749999, 0.005749999,
		0.0039, 0.002749999, 0.0021, 0.0018, 0.001650001, 0.0014, 0.0011, 0.001, 0.0008, 0.0006,
		0.00034, 0.00024, 0.00019, 0.0001, 4.999999e-05, 3e-05, 2e-05, 1e-05, 0.0, 0.0,
		0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
		0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
		0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
		0.0, 0.0, 0.0, 0.0, 0.0 };
	/** CIE daylight components S0, S1, S2, 300 to 830 nm */
	private static final double[] S0 = {
		0.04, 3.02, 6.0, 17.8, 29.6, 42.45, 55.3, 56.3, 57.3, 59.55,
		61.8, 61.65, 61.5, 65.15, 68.8, 66.1, 63.4, 64.6, 65.8, 80.3,
		94.8, 99.8, 104.8, 105.35, 105.9, 101.35, 96.8, 105.35, 113.9, 119.75,
		125.6, 125.55, 125.5, 123.4, 121.3, 121.3, 121.3, 117.4, 113.5, 113.3,
		113.1, 111.95, 110.8, 108.65, 106.5, 107.65, 108.8, 107.05, 105.3, 104.85,
		104.4, 102.2, 100.0, 98.0, 96.0, 95.55, 95.1, 92.1, 89.1, 89.8,
		90.5, 90.4, 90.3, 89.35, 88.4, 86.2, 84.0, 84.55, 85.1, 83.5,
		81.9, 82.25, 82.6, 83.75, 84.9, 83.1, 81.3, 76.6, 71.9, 73.1,
		74.3, 75.35, 76.4, 69.85, 63.3, 67.5, 71.7, 74.35, 77.0, 71.1,
		65.2, 56.45, 47.7, 58.15, 68.6, 66.8, 65.0, 65.5, 66.0, 63.5,
		61.0, 57.15, 53.3, 56.1, 58.9, 60.4, 61.9 };
	private static final double[] S1 = {
		0.02, 2.26, 4.5, 13.45, 22.4, 32.2, 42.0, 41.3, 40.6, 41.1,
		41.6, 39.8, 38.0, 40.2, 42.4, 40.45, 38.5, 36.75, 35.0, 39.2,
		43.4, 44.85, 46.3, 45.1, 43.9, 40.5, 37.1, 36.9, 36.7, 36.3,
		35.9, 34.25, 32.6, 30.25, 27.9, 26.1, 24.3, 22.2, 20.1, 18.15,
		16.2, 14.7, 13.2, 10.9, 8.6, 7.35, 6.1, 5.15, 4.2, 3.05,
		1.9, 0.95, 0.0, -0.8, -1.6, -2.55, -3.5, -3.5, -3.5, -4.65,
		-5.8, -6.5, -7.2, -7.9, -8.6, -9.05, -9.5, -10.2, -10.9, -10.8,
		-10.7, -11.35, -12.0, -13.0, -14.0, -13.8, -13.6, -12.8, -12.0, -12.65,
		-13.3, -13.1, -12.9, -11.75, -10.6, -11.1, -11.6, -11.9, -12.2, -11.2,
		-10.2, -9.0, -7.8, -9.5, -11.2, -10.8, -10.4, -10.5, -10.6, -10.15,
		-9.7, -9.0, -8.3, -8.8, -9.3, -9.55, -9.8 };
	private static final double[] S2 = {
		0.0, 1.0, 2.0, 3.0, 4.0, 6.25, 8.5, 8.15, 7.8, 7.25,
		6.7, 6.0, 5.3, 5.7, 6.1, 4.55, 3.0, 2.1, 1.2, 0.05,
		-1.1, -0.8, -0.5, -0.6, -0.7, -0.95, -1.2, -1.9, -2.6, -2.75,
		-2.9, -2.85, -2.8, -2.7, -2.6, -2.6, -2.6, -2.2, -1.8, -1.65,
		-1.5, -1.4, -1.3, -1.25, -1.2, -1.1, -1.0, -0.75, -0.5, -0.4,
		-0.3, -0.15, 0.0, 0.1, 0.2, 0.35, 0.5, 1.3, 2.1, 2.65,
		3.2, 3.65, 4.1, 4.4, 4.7, 4.9, 5.1, 5.9, 6.7, 7.0,
		7.3, 7.95, 8.6, 9.2, 9.8, 10.0, 10.2, 9.25, 8.3, 8.95,
		9.6, 9.05, 8.5, 7.75, 7.0, 7.3, 7.6, 7.8, 8.0, 7.35,
		6.7, 5.95, 5.2, 6.3, 7.4, 7.1, 6.8, 6.9, 7.0, 6.7,
		6.4, 5.95, 5.5, 5.8, 6.1, 6.3, 6.5 };
	/** CIE illuminant B, 340 to 770 nm */
	private static final double[] ILL_B = {
		0.024, 0.04, 0.056, 0.076, 0.096, 0.124, 0.152, 0.188, 0.224, 0.2685,
		0.313, 0.3618, 0.413, 0.4662, 0.521, 0.577, 0.632, 0.6837, 0.731, 0.7731,
		0.808, 0.8344, 0.854, 0.8688, 0.883, 0.9008, 0.92, 0.9375, 0.952, 0.9623,
		0.965, 0.9571, 0.942, 0.9237, 0.907, 0.8965, 0.895, 0.9043, 0.922, 0.9446,
		0.969, 0.9916, 1.01, 1.022, 1.028, 1.0292, 1.026, 1.019, 1.01, 1.0007,
		0.992, 0.9844, 0.98, 0.9808, 0.985, 0.9906, 0.997, 1.0036, 1.01, 1.0156,
		1.022, 1.0305, 1.039, 1.0459, 1.05, 1.0508, 1.049, 1.0455, 1.039, 1.0284,
		1.016, 1.0038, 0.991, 0.977, 0.962, 0.946, 0.929, 0.911, 0.894, 0.88,
		0.869, 0.859, 0.852, 0.848, 0.847, 0.849, 0.854 };
	/** CIE illuminant C, 380 to 780 nm */
	private static final double[] ILL_C = {
		0.33, 0.3992, 0.474, 0.5517, 0.633, 0.7181, 0.806, 0.8953, 0.981, 1.058,
		1.124, 1.1775, 1.215, 1.2345, 1.24, 1.236, 1.231, 1.233, 1.238, 1.2409,
		1.239, 1.2292, 1.207, 1.169, 1.121, 1.0698, 1.023, 0.9881, 0.969, 0.9678,
		0.98, 0.9994, 1.021, 1.0395, 1.052, 1.0567, 1.053, 1.0411, 1.023, 1.0015,
		0.978, 0.9543, 0.932, 0.9122, 0.897, 0.8883, 0.884, 0.8819, 0.881, 0.8806,
		0.88, 0.8786, 0.878, 0.8799, 0.882, 0.882, 0.879, 0.8722, 0.863, 0.853,
		0.84, 0.8221, 0.802, 0.7824, 0.763, 0.7436, 0.724, 0.704, 0.683, 0.663,
		0.644, 0.628, 0.615, 0.602, 0.592, 0.585, 0.581, 0.58, 0.582, 0.585,
		0.591 };
}
