/*
 * Prints a grid of RGB colours, evenly spaced from 0 to 255 per channel, as CIE xyY or CIE Lab
 * values, one comma-separated line per colour led by its running index. main builds the grid and
 * hands each colour to printxyY or printLab. Those wrap the colour in an xColorimetry and pass it
 * to calcxyY or calcLab, which look up the named RGB colour space, convert to XYZ and then to the
 * target space.
 */
import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;

public class xRGBCols {


	// --------------------------------
    // ------ Public/Private Methods
	// --------------------------------


	public static void main(String[] args) {

        // Schalter: Lab- statt xyY-Ausgabe
        boolean lab = false;
        // Colour space name, matched case-insensitively in calcLab and calcxyY; a name not listed
        // there throws IllegalArgumentException when the first colour is converted.
        String colorSpace = "sRGB";
        // Number of grid values per channel, read as a double; 5 gives 5 x 5 x 5 = 125 lines.
        double steps = 5;

		if (args.length > 0)
			colorSpace = args[0];

		// args[1] must parse as a number, otherwise Double.parseDouble throws
		// NumberFormatException before any output.
		if (args.length > 1)
			steps = Double.parseDouble(args[1]);

		// lab is set to false above, so as written only the xyY branch runs; the Lab branch fixes
		// the illuminant to D50.
		if (lab) {
	    	// Grid step: with steps = 5, fact = 255/4 = 63.75, so the channel takes 0, 63.75,
	    	// 127.5, 191.25 and 255, and the bound r < 256 keeps 255 itself in the grid. With
	    	// steps = 1 the step is infinite and only 0 is visited.
	    	double fact = 255./(steps-1.);
	    	double i = 0;
			// Red is the outer loop here and green changes fastest, so the index i counts along
			// green first.
			for (double r=0; r<256; r+=fact)
				for (double b=0; b<256; b+=fact)
					for (double g=0; g<256; g+=fact)
						printLab(colorSpace, "D50", (int)(i++),r,g,b);
		} else {
			// Header line repeating steps four times before the xyY rows.
			System.out.println(steps + ", " + steps + ", " + steps + ", " + steps);
	    	double fact = 255./(steps-1.);
	    	double i = 0;
			// Here the order is reversed: blue is outermost and red changes fastest, so with steps
			// = 5 index 1 is red 63.75 with green and blue at 0.
			for (double b=0; b<256; b+=fact)
				for (double g=0; g<256; g+=fact)
					for (double r=0; r<256; r+=fact)
						printxyY(colorSpace, (int)(i++),r,g,b);
		}

	} // end of main()


	/**
	 * Prints n followed by the three components returned by calcLab; r, g and b arrive as doubles
	 * and may be fractional grid values.
	 */
	public static void printLab(String colorSpace, String illumCIE, int n, double r, double g, double b) {

		xColorimetry inp = new xColorimetry(r, g, b, "RGB");
		xColorimetry out = calcLab(colorSpace, illumCIE, inp);

		System.out.println(n + ", " + out.get(0) + ", " + out.get(1) + ", " + out.get(2) );

    } // end of printLab()


	/**
	 * Same line layout as printLab, but with the components returned by calcxyY.
	 */
	public static void printxyY(String colorSpace, int n, double r, double g, double b) {

		xColorimetry inp = new xColorimetry(r, g, b, "RGB");
		xColorimetry out = calcxyY(colorSpace, inp);

		System.out.println(n + ", " + out.get(0) + ", " + out.get(1) + ", " + out.get(2) );

    } // end of printxyY()



	/** transformiert einen RGB-Vektor via XYZ in den CIE LAB Vektor
	 * @param inp der RGB-Farbvektor
	 * @return xColorimetry - CIE LAB Vektor
	 */
	public static xColorimetry calcLab (String colorSpace, String illumCIE, xColorimetry inp) {

		xColorimetry c;
		xChromRGB p;

		// Maps the name to the primaries of an RGB colour space; each name is distinct, so the
		// order of the checks does not change the result.
		if      (colorSpace.equalsIgnoreCase("AdobeMoni"))  p = xColorimetry.RGB_AdobeMonitor;
		else if (colorSpace.equalsIgnoreCase("Adobe98"   )) p = xColorimetry.RGB_Adobe1998;
		else if (colorSpace.equalsIgnoreCase("Apple"     )) p = xColorimetry.RGB_Apple;
		else if (colorSpace.equalsIgnoreCase("ColorMatch")) p = xColorimetry.RGB_ColorMatch;
		else if (colorSpace.equalsIgnoreCase("sRGB"      )) p = xColorimetry.sRGB_IEC61966_2_1;
		else if (colorSpace.equalsIgnoreCase("CIE"       )) p = xColorimetry.RGB_CIE;
		else if (colorSpace.equalsIgnoreCase("EBU"       )) p = xColorimetry.RGB_GenericEBUMonitor;
		else if (colorSpace.equalsIgnoreCase("GenericMoni")) p = xColorimetry.RGB_GenericMonitor;
		else if (colorSpace.equalsIgnoreCase("Kodak"     )) p = xColorimetry.RGB_KODAKOpenInterchange;
		else if (colorSpace.equalsIgnoreCase("NEC"       )) p = xColorimetry.RGB_NECMultiSyncMonitor;
		else if (colorSpace.equalsIgnoreCase("NTSC"      )) p = xColorimetry.RGB_NTSC1953;
		else if (colorSpace.equalsIgnoreCase("PAL"       )) p = xColorimetry.RGB_PAL_SECAM;
		else if (colorSpace.equalsIgnoreCase("SMPTE"     )) p = xColorimetry.RGB_SMPTE_C;
		else if (colorSpace.equalsIgnoreCase("WideGamut" )) p = xColorimetry.RGB_WideGamut;
		else if (colorSpace.equalsIgnoreCase("ROMM"      )) p = xColorimetry.RGB_ROMM;
		else throw new IllegalArgumentException("invalid color space \"" + colorSpace + "\"");

		// sRGB goes through sRGB2XYZ and leaves p unused; every other space converts with its
		// primaries via AnyRGB2XYZ. The XYZ result is then turned into Lab against a reference
		// built from illumCIE.
		if (colorSpace.equalsIgnoreCase("sRGB"))
			c = inp.sRGB2XYZ();
		else
			c = inp.AnyRGB2XYZ(p);

		// Umwandlung in CIE Lab (anhand der Lichtart illumCIE)
		return c.XYZ2Lab(xColorimetry.XYZillumCIE(xColorimetry.lightIllumWeightsXYZ(340, 830, 1, illumCIE)));

    } // end of calcLab()




	/** transformiert einen RGB-Vektor via XYZ in den CIE xyY Vektor
	 * @param inp der RGB-Farbvektor
	 * @return xColorimetry - CIE xyY Vektor
	 */
	public static xColorimetry calcxyY (String colorSpace, xColorimetry inp) {

		xColorimetry c;
		xChromRGB p;

		// Same name table as calcLab; the two must be kept in step when a colour space is added.
		if      (colorSpace.equalsIgnoreCase("AdobeMoni"))  p = xColorimetry.RGB_AdobeMonitor;
		else if (colorSpace.equalsIgnoreCase("Adobe98"   )) p = xColorimetry.RGB_Adobe1998;
		else if (colorSpace.equalsIgnoreCase("Apple"     )) p = xColorimetry.RGB_Apple;
		else if (colorSpace.equalsIgnoreCase("ColorMatch")) p = xColorimetry.RGB_ColorMatch;
		else if (colorSpace.equalsIgnoreCase("sRGB"      )) p = xColorimetry.sRGB_IEC61966_2_1;
		else if (colorSpace.equalsIgnoreCase("CIE"       )) p = xColorimetry.RGB_CIE;
		else if (colorSpace.equalsIgnoreCase("EBU"       )) p = xColorimetry.RGB_GenericEBUMonitor;
		else if (colorSpace.equalsIgnoreCase("GenericMoni")) p = xColorimetry.RGB_GenericMonitor;
		else if (colorSpace.equalsIgnoreCase("Kodak"     )) p = xColorimetry.RGB_KODAKOpenInterchange;
		else if (colorSpace.equalsIgnoreCase("NEC"       )) p = xColorimetry.RGB_NECMultiSyncMonitor;
		else if (colorSpace.equalsIgnoreCase("NTSC"      )) p = xColorimetry.RGB_NTSC1953;
		else if (colorSpace.equalsIgnoreCase("PAL"       )) p = xColorimetry.RGB_PAL_SECAM;
		else if (colorSpace.equalsIgnoreCase("SMPTE"     )) p = xColorimetry.RGB_SMPTE_C;
		else if (colorSpace.equalsIgnoreCase("WideGamut" )) p = xColorimetry.RGB_WideGamut;
		else if (colorSpace.equalsIgnoreCase("ROMM"      )) p = xColorimetry.RGB_ROMM;
		else throw new IllegalArgumentException("invalid color space \"" + colorSpace + "\"");

		// No illuminant is passed here: the XYZ result goes straight to XYZ2xyY.
		if (colorSpace.equalsIgnoreCase("sRGB"))
			c = inp.sRGB2XYZ();
		else
			c = inp.AnyRGB2XYZ(p);

		// Umwandlung in CIE xyY
		return c.XYZ2xyY();

    } // end of calcxyY()




} // ====================== E O F =============================
