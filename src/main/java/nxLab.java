import xjava.colorimetry.xLab;

/**
 * A Lab colour (LL, aa, bb) of the gamut mapping programs, convertible to and from its Munsell
 * coordinates with xMunsell.
 */
class nxLab extends xLab {

	public nxLab() {
	}

	public nxLab(double LL, double aa, double bb) {
		super(LL, aa, bb);
	}

	/** This Lab colour in Munsell coordinates (xMunsell.xLab2Munsell). */
	public nxLab fromLab2Munsell() {
		// xMunsell returns a plain xLab; its three fields are copied into a new nxLab so the
		// result keeps this type.
		xLab m = xMunsell.xLab2Munsell(this);
		return new nxLab(m.LL, m.aa, m.bb);
	}

	/** This colour, in Munsell coordinates, back in Lab (xMunsell.xMunsell2Lab). */
	public nxLab fromMunsell2Lab() {
		xLab l = xMunsell.xMunsell2Lab(this);
		return new nxLab(l.LL, l.aa, l.bb);
	}
}
