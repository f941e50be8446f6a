/*
 * Prints CIE Lab values under illuminant D50 for a grid of RGB colours evenly spaced from 0 to 255
 * per channel, one line per colour as an index and three components. main walks the grid, printLab
 * wraps each colour in an xColorimetry, and calcLab resolves the colour space name, converts to
 * XYZ and then to Lab.
 */
import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;

public class xRGBColsLab {


	// --------------------------------
    // ------ Public/Private Methods
	// --------------------------------


	public static void main(String[] args) {

        String colorSpace = "sRGB";
        // Grid values per channel, optionally taken from args[1]; the first argument names the
        // colour space, sRGB by default.
        double steps = 5;

		if (args.length > 0)
			colorSpace = args[0];

		if (args.length > 1)
			steps = Double.parseDouble(args[1]);

    	// Step between grid values: steps = 3 gives 127.5, so each channel takes 0, 127.5 and 255,
    	// 27 lines in all.
    	double fact = 255./(steps-1.);
    	double i = 0;
		// Red is outermost, then blue, with green changing fastest; the index i follows this
		// order.
		for (double r=0; r<256; r+=fact)
			for (double b=0; b<256; b+=fact)
				for (double g=0; g<256; g+=fact) {
					printLab(colorSpace, "D50", (int)(i++),r,g,b);
				}

	} // end of main()


	public static void printLab(String colorSpace, String illumCIE, int n, double r, double g, double b) {

		xColorimetry inp = new xColorimetry(r, g, b, "RGB");
		xColorimetry out = calcLab(colorSpace, illumCIE, inp);

		System.out.println(n + ", " + out.get(0) + ", " + out.get(1) + ", " + out.get(2) );

	}

	/**
	 * Throws IllegalArgumentException for a name not in the table; for sRGB the primaries are
	 * looked up but the conversion uses sRGB2XYZ instead.
	 */
	public static xColorimetry calcLab (String csp, String illumCIE, xColorimetry inp) {

		xColorimetry c;
		xChromRGB p;

		if      (csp.equalsIgnoreCase("AdobeMoni"))  p = xColorimetry.RGB_AdobeMonitor;
		else if (csp.equalsIgnoreCase("Adobe98"   )) p = xColorimetry.RGB_Adobe1998;
		else if (csp.equalsIgnoreCase("Apple"     )) p = xColorimetry.RGB_Apple;
		else if (csp.equalsIgnoreCase("ColorMatch")) p = xColorimetry.RGB_ColorMatch;
		else if (csp.equalsIgnoreCase("sRGB"      )) p = xColorimetry.sRGB_IEC61966_2_1;
		else if (csp.equalsIgnoreCase("CIE"       )) p = xColorimetry.RGB_CIE;
		else if (csp.equalsIgnoreCase("EBU"       )) p = xColorimetry.RGB_GenericEBUMonitor;
		else if (csp.equalsIgnoreCase("GenericMoni")) p = xColorimetry.RGB_GenericMonitor;
		else if (csp.equalsIgnoreCase("Kodak"     )) p = xColorimetry.RGB_KODAKOpenInterchange;
		else if (csp.equalsIgnoreCase("NEC"       )) p = xColorimetry.RGB_NECMultiSyncMonitor;
		else if (csp.equalsIgnoreCase("NTSC"      )) p = xColorimetry.RGB_NTSC1953;
		else if (csp.equalsIgnoreCase("PAL"       )) p = xColorimetry.RGB_PAL_SECAM;
		else if (csp.equalsIgnoreCase("SMPTE"     )) p = xColorimetry.RGB_SMPTE_C;
		else if (csp.equalsIgnoreCase("WideGamut" )) p = xColorimetry.RGB_WideGamut;
		else if (csp.equalsIgnoreCase("ROMM"      )) p = xColorimetry.RGB_ROMM;
			 else throw new IllegalArgumentException("invalid color space \"" + csp + "\"");

		// The XYZ result is converted to Lab against a reference computed from illumCIE with the
		// arguments 340, 830 and 1.
		if (csp.equalsIgnoreCase("sRGB"))
			c = inp.sRGB2XYZ();
		else
			c = inp.AnyRGB2XYZ(p);

		// Umwandlung in CIE Lab (anhand der Lichtart illumCIE)
		return c.XYZ2Lab(xColorimetry.XYZillumCIE(xColorimetry.lightIllumWeightsXYZ(340, 830, 1, illumCIE)));

    } //====================== end of calcLab() =============================


} // ====================== E O F =============================
