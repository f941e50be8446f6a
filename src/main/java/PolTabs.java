import xjava.colorimetry.xLab;

/**
 * The Munsell table of MLabs in polar form, entry for entry: LL stays, aa holds the radius
 * (chroma) and bb the angle (hue, 0..2 pi) of the a, b plane (xCartPol.Cart2Pol).
 */
class PolTabs {

	/** Lab colours, polar. */
	public xLab[] lab;
	/** Munsell colours (MunsellLab), polar. */
	public xLab[] mlab;

	/**
	 * Every MLabs entry is converted once, here; the polar values are not recomputed later.
	 */
	public PolTabs() {
		int n = MLabs.getlength();
		lab = new xLab[n];
		mlab = new xLab[n];
		for (int i = 0; i < n; i++) {
			lab[i] = polar(MLabs.getlab(i));
			mlab[i] = polar(MLabs.getmlab(i));
		}
	}

	private static xLab polar(xLab c) {
		double[] p = xCartPol.Cart2Pol(c.aa, c.bb);
		return new xLab(c.LL, p[0], p[1]);
	}

	/**
	 * Matches MLabs.getlength() at the time of construction.
	 */
	public int getlength() {
		return lab.length;
	}

	public xLab getlab(int i) {
		return lab[i];
	}
}
