import xjava.colorimetry.xColorimetry;
import xjava.colorimetry.xLab;

/**
 * The Munsell table as pairs of xLab values: for entry i, getmlab(i) is the Munsell colour as
 * MunsellLab (value and chroma/hue as cartesian coordinates) and getlab(i) its Lab colour. The
 * data are the tables of xjava.colorimetry.xMunsell; they are taken over on the first use or by
 * init().
 */
class MLabs {

	private static xLab[] lab = null;
	private static xLab[] mlab = null;

	/** Takes over the Munsell tables of xjava.colorimetry.xMunsell. */
	public static void init() {
		xColorimetry[] l = xjava.colorimetry.xMunsell.getLab();
		xColorimetry[] m = xjava.colorimetry.xMunsell.getMLab();
		// Only as many entries as the shorter table holds are paired; the extra entries of the
		// longer table are dropped.
		int n = Math.min(l.length, m.length);
		lab = new xLab[n];
		mlab = new xLab[n];
		for (int i = 0; i < n; i++) {
			lab[i] = new xLab(l[i].get(0), l[i].get(1), l[i].get(2));
			mlab[i] = new xLab(m[i].get(0), m[i].get(1), m[i].get(2));
		}
	}

	public static int getlength() {
		// Only lab is tested, which is enough because init fills lab and mlab together.
		if (lab == null) init();
		return lab.length;
	}

	public static xLab getlab(int i) {
		if (lab == null) init();
		return lab[i];
	}

	public static xLab getmlab(int i) {
		if (lab == null) init();
		return mlab[i];
	}
}
