/*
 * Prints RGB colors spread evenly over a cube and converted to xyY for a chosen RGB color space.
 * main takes an optional space name, per-channel step count and gamma from the arguments, then
 * runs nested loops over the channels. Each color goes to printxyY, which prints its running index
 * and the three converted components. calcxyY does the lookup and conversion.
 */
import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;

public class xRGBColsxyY
{

	public static void main(String args[])
	{
		String colSpace = "sRGB";
		double sq = 5;
		double gamma = -1; // use chromaticity's gamma
	
		if (args.length > 0)
			colSpace = args[0];
		if (args.length > 1)
			sq = Double.parseDouble(args[1]);
		if (args.length > 2)
			gamma = Double.parseDouble(args[2]);
			
		// The header repeats the step count before it is reduced below.
		System.out.println(sq + ", " + sq + ", " + sq + ", " + sq);
		int i = 0;
		// Turning the count into intervals makes the step 255/sq land exactly on 255: with 5, the
		// step is 63.75, so each channel takes 0, 63.75, 127.5, 191.25 and 255, giving 125 colors.
		sq = sq - 1;
		for (double r = 0; r < 256; r += 255.0 / sq)
			for (double g = 0; g < 256; g += 255.0 / sq)
				for (double b = 0; b < 256; b += 255.0 / sq)
					printxyY(colSpace, i++, b, g, r, gamma);
	}

	public static void printxyY(String colSpace, int i, double r, double g, double b, double gamma)
	{
		xColorimetry c = calcxyY(colSpace, new xColorimetry(r, g, b, "RGB"), gamma);
		System.out.println(i + ", " + c.get(0) + ", " + c.get(1) + ", " + c.get(2));
	}

	public static xColorimetry calcxyY(String colSpace, xColorimetry c, double gamma)
	{
		xChromRGB RGBChrom;
		// Names are matched ignoring case, and an unknown name throws IllegalArgumentException.
		if (colSpace.equalsIgnoreCase("AdobeMoni"))
			RGBChrom = xColorimetry.RGB_AdobeMonitor;
		else if (colSpace.equalsIgnoreCase("Adobe98"))
			RGBChrom = xColorimetry.RGB_Adobe1998;
		else if (colSpace.equalsIgnoreCase("Apple"))
			RGBChrom = xColorimetry.RGB_Apple;
		else if (colSpace.equalsIgnoreCase("ColorMatch"))
			RGBChrom = xColorimetry.RGB_ColorMatch;
		else if (colSpace.equalsIgnoreCase("sRGB"))
			RGBChrom = xColorimetry.sRGB_IEC61966_2_1;
		else if (colSpace.equalsIgnoreCase("CIE"))
			RGBChrom = xColorimetry.RGB_CIE;
		else if (colSpace.equalsIgnoreCase("EBU"))
			RGBChrom = xColorimetry.RGB_GenericEBUMonitor;
		else if (colSpace.equalsIgnoreCase("GenericMoni"))
			RGBChrom = xColorimetry.RGB_GenericMonitor;
		else if (colSpace.equalsIgnoreCase("Kodak"))
			RGBChrom = xColorimetry.RGB_KODAKOpenInterchange;
		else if (colSpace.equalsIgnoreCase("NEC"))
			RGBChrom = xColorimetry.RGB_NECMultiSyncMonitor;
		else if (colSpace.equalsIgnoreCase("NTSC"))
			RGBChrom = xColorimetry.RGB_NTSC1953;
		else if (colSpace.equalsIgnoreCase("PAL"))
			RGBChrom = xColorimetry.RGB_PAL_SECAM;
		else if (colSpace.equalsIgnoreCase("SMPTE"))
			RGBChrom = xColorimetry.RGB_SMPTE_C;
		else if (colSpace.equalsIgnoreCase("WideGamut"))
			RGBChrom = xColorimetry.RGB_WideGamut;
		else if (colSpace.equalsIgnoreCase("ROMM"))
			RGBChrom = xColorimetry.RGB_ROMM;
		else
			throw new IllegalArgumentException("invalid color space \""+colSpace+"\"");

		// Only a positive gamma overrides. The assignment changes the object held by the
		// xColorimetry constant, so later calls see it too.
		if (gamma > 0)
			RGBChrom.gamma = gamma;

		return c.AnyRGB2XYZ(RGBChrom).XYZ2xyY();
	}
}
