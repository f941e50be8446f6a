package xjava.colorimetry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import xjava.environment.xEnv;
import xjava.geometry.xTetraeder;
import xjava.geometry.xVect;
import xjava.math.xMath;

/**
 * Conversion between Munsell colors and Lab colors.<br>
 * An egg-shape LUT with MunsellColors is organized and used for interpolation.
 *
 */
public class xMunsell {

   private final static double faktLL = 10;        // Gewichtung Helligkeit
   private final static double faktSat = 10;       // Gewichtung Saettigung
   private final static double faktAlf = Math.PI / 20; // Gewichtung Farbton

   private final static int NUMSTUTZ = 4;    // Anzahl der Stuetzstellen, damit ausm Tetraeder
   // 4:  Ecken, 3:  Dreiecke, 2:  Strecken

   private static xColorimetry[] zerolab;
   private static xColorimetry[] zeromlab;
   private static xColorimetry[] lab;
   private static xColorimetry[] mlab;
   private static xColorimetry[] pollab;    // zylindrisch
   private static xColorimetry[] polmlab;

   private static String illum;

    /**
    static initialiser. Loads by default Munsell tables with all existing data.
    @see #loadMunsellTables(String s)
    */
    static {
        loadMunsellTables("all");
    }

	/**
	Trial.<br>
	Converts one Lab color to Munsell and back.
	*/
	public static void main(String arg[]) {
		xColorimetry lcol = new xColorimetry(50., 20., -30., "Lab");

		System.out.println("Lab:     "+ lcol);
		xColorimetry mcol = Lab2Munsell(lcol);
		System.out.println("Munsell: " + mcol);
		lcol = Munsell2Lab(mcol);
		System.out.println("Lab:     "+ lcol);
    }

	/**
	Load Munsell tables.
	<p>
	@param s: <br>
		'', 'all' : all Munsell data.<br>
		'real', '1929' : the corresponding Munsell data sets.<br>
		'old' : data out of $XDATA/Colorimetry/xMunsellAll.txt.<br>
		any other value : Munsell spectra, Lab values calculated for illuminant s.
	*/
    public static void loadMunsellTables(String s) {
        if (s.toLowerCase().equals("")) {
            initializeMunsellTablesCxyY();
        } else if (s.toLowerCase().equals("all")) {
			initializeMunsellTablesCxyY();
        } else if (s.toLowerCase().equals("real")) {
			initializeMunsellTablesCxyY("real");
        } else if (s.toLowerCase().equals("1929")) {
			initializeMunsellTablesCxyY("1929");
		} else if (s.toLowerCase().equals("old")) {
			initializeMunsellTablesOLD();
		} else {
			// any other value is taken as illuminant for the spectral tables
			initializeMunsellTablesSpec(s);

		}

        // The polar and zero tables are derived from lab and mlab, so they must be rebuilt after
        // every table load or searches run against stale data.
        xColorimetry[][] dummy = calculateMunsellPolTabs();

        pollab = dummy[0];
        polmlab = dummy[1];
        zerolab = dummy[2];
        zeromlab = dummy[3];

    }

    /**
    Sets another reference illuminant and recalculates the polar tables.
    The lab and mlab tables themselves are not converted.
    */
    public static void convertMunsellIllumination(String neu_illum) {
        // Same illuminant: nothing to recalculate.
        if (illum.equals(neu_illum)) {
            return;
        }

        illum = neu_illum;

        xColorimetry[][] dummy = calculateMunsellPolTabs();

        pollab = dummy[0];
        polmlab = dummy[1];
        zerolab = dummy[2];
        zeromlab = dummy[3];
    }

/** trafo Munsell value to Lab value.
@return interpolated Lab value.
*/
    public static xColorimetry Munsell2Lab(xColorimetry w) {
        xColorimetry wlab = new xColorimetry();
        xColorimetry[] nearmcols = new xColorimetry[NUMSTUTZ];
        xColorimetry[] nearcols = new xColorimetry[NUMSTUTZ];    // Lab nahe dem MunsellLab
        int[] index;
        double l, a, b, ml, ma, mb;

        // Searching with true uses the Munsell polar table, so the neighbours are chosen around w
        // in Munsell space.
        index = xGetNearest(w, true, NUMSTUTZ);
        for (int ii=0 ; ii<NUMSTUTZ ; ii++) {
            l = getLab(index[ii]).get(0);
            a = getLab(index[ii]).get(1);
            b = getLab(index[ii]).get(2);
            nearcols[ii] = new xColorimetry(l, a, b, "Lab");
            ml = getMLab(index[ii]).get(0);
            ma = getMLab(index[ii]).get(1);
            mb = getMLab(index[ii]).get(2);
            nearmcols[ii] = new xColorimetry(ml, ma, mb, "MunsellLab");
        }

        // Weights come from the Munsell neighbours (the second group) and are applied to the Lab
        // neighbours, so the result is the Lab point with the same barycentric position.
        wlab = xff(w, nearcols[0], nearcols[1], nearcols[2], nearcols[3],
        nearmcols[0], nearmcols[1], nearmcols[2], nearmcols[3]);

        wlab.settyp("Lab");

		return wlab;
    }

    /**
    trafo Lab to Munsell.
    @param w Lab color to be transformed.
    @return corresponding Munsell color.
    */
    public static xColorimetry Lab2Munsell(xColorimetry w) {

        xColorimetry wmlab = new xColorimetry();    // this is to be calculated MunsellLab color

        xColorimetry[] mnearcols = new xColorimetry[NUMSTUTZ];    // MunsellLab's near w
        xColorimetry[] nearcols = new xColorimetry[NUMSTUTZ];    // Lab's near w
        int[] index;    // index in lab/mlab table
        double ml, ma, mb, l, a, b;

        // Searching with false uses the Lab polar table; the weights are then taken from the Lab
        // neighbours and applied to the Munsell neighbours.
        index = xGetNearest(w, false, NUMSTUTZ);
        for (int ii=0 ; ii<NUMSTUTZ ; ii++) {
            ml = getMLab(index[ii]).get(0);
            ma = getMLab(index[ii]).get(1);
            mb = getMLab(index[ii]).get(2);
            mnearcols[ii] = new xColorimetry(ml, ma, mb, "MunsellLab");
            l = getLab(index[ii]).get(0);
            a = getLab(index[ii]).get(1);
            b = getLab(index[ii]).get(2);
            nearcols[ii] = new xColorimetry(l, a, b, "Lab");
        }

        wmlab = xff(w, mnearcols[0], mnearcols[1], mnearcols[2], mnearcols[3],
        nearcols[0], nearcols[1], nearcols[2], nearcols[3]);

        wmlab.settyp("MunsellLab");

		return wmlab;
    }

    /**
    Returns the lab color array.
    */
    public static xColorimetry[] getLab() {
        return lab;
    }

    /**
    Returns the Munsell color array.
    */
    public static xColorimetry[] getMLab() {
        return mlab;
    }

    /**
    Returns the Lab color at index ii; indices beyond the lab table address zerolab.
    */
    private static xColorimetry getLab(int ii) {
        // Indices from xGetNearest run over the polar tables, which are longer than lab by the
        // number of zero-hue entries; those extra indices map into zerolab, so ii must stay below
        // lab.length plus zerolab.length.
        if (ii < lab.length) {
            return lab[ii];
        } else {
            return zerolab[ii-lab.length];
        }
    }

    /**
    Returns the Munsell color at index ii; indices beyond the mlab table address zeromlab.
    */
    private static xColorimetry getMLab(int ii) {
        // Same index mapping as getLab, into zeromlab.
        if (ii < mlab.length) {
            return mlab[ii];
        } else {
            return zeromlab[ii-mlab.length];
        }
    }

    /**
    Returns the length of Munsell color tables.
    */
    private static int getlength() {
        return mlab.length;
    }

    /**
    Interpolate color point.
    @param w: color to be interpolated.<br>
    @param wi: colors of interpolation points.<br>
    @param wi_ml: Munsell colors of interpolation points.<br>
    @return interpolated color.
    */
    private static xColorimetry xff(xColorimetry w, xColorimetry wi0, xColorimetry wi1, xColorimetry wi2,
    xColorimetry wi3, xColorimetry wi_ml0, xColorimetry wi_ml1,
    xColorimetry wi_ml2, xColorimetry wi_ml3) {

        xColorimetry wnew;
        double[] rf;
        double x, y, z;

        // parameter der Interpolation bestimmen
        rf = xrf(w.get(0), w.get(1), w.get(2),
        wi_ml0.get(0), wi_ml1.get(0), wi_ml2.get(0), wi_ml3.get(0),
        wi_ml0.get(1), wi_ml1.get(1), wi_ml2.get(1), wi_ml3.get(1),
        wi_ml0.get(2), wi_ml1.get(2), wi_ml2.get(2), wi_ml3.get(2));

        // interpolieren
        x = rf[0] * wi0.get(0) + rf[1] * wi1.get(0)
        + rf[2] * wi2.get(0) + rf[3] * wi3.get(0);
        // Every output component is the same weighted sum over the four corner colors, so the
        // weights must sum to 1 to reproduce a corner exactly.
        y = rf[0] * wi0.get(1) + rf[1] * wi1.get(1)
        + rf[2] * wi2.get(1) + rf[3] * wi3.get(1);
        z = rf[0] * wi0.get(2) + rf[1] * wi1.get(2)
        + rf[2] * wi2.get(2) + rf[3] * wi3.get(2);

        // Type is left empty here; the callers set Lab or MunsellLab on the result.
        wnew = new xColorimetry(x, y, z, "");

        return wnew;
    }

    /**
    interpolate coordinate point.
    @param x, y, z: coordinates of point to be interpolated.<br>
    @param interpol0..interpol3 : 1-dim. values at the interpolation points.<br>
    @param wi0..wi11: coordinates of the 4 interpolation points, first, second and third coordinates in groups of 4.<br>
    @return interpolated point.
    */
    private static double xff(double x, double y, double z, double interpol0,
    double interpol1, double interpol2, double interpol3, double wi0, double wi1,
    double wi2, double wi3, double wi4, double wi5, double wi6, double wi7, double wi8,
    double wi9, double wi10, double wi11) {
        double[] rf;
        double erg;

        // parameter der Interpolation bestimmen
        rf = xrf(x, y, z, wi0, wi1, wi2, wi3, wi4, wi5, wi6, wi7,
        wi8, wi9, wi10, wi11);

        // interpolieren
        erg = rf[0] * interpol0 + rf[1] * interpol1 + rf[2] * interpol2 + rf[3] * interpol3;

        return erg;
    }

    /**
    determinate interpolation parameters.
    @param x,y,z: coordinates of point to be interpolated.<br>
    @param wi1..wi12: coordinates of the 4 interpolation points, first, second and third coordinates in groups of 4.<br>
    @return parameters rf0..rf3 in an array.
    */
    private static double[] xrf(double x, double y, double z,

        double wi1, double wi2, double wi3, double wi4,
        double wi5, double wi6, double wi7, double wi8,
        double wi9, double wi10, double wi11, double wi12
    ) {
        // barycentric coordinates of (x,y,z) in the tetrahedron of the 4 interpolation points

        double[] rf = new double[4];

        // n is the common denominator; it is zero when the four points lie in one plane, and then
        // every weight divides by zero. This is why xGetNearest skips flat tetraeders.
        double n = wi2 * wi7 * wi9 - wi2 * wi8 * wi9 - wi1 * wi7 * wi10 + wi1 * wi8
        * wi10 - wi2 * wi5 * wi11 + wi1 * wi6 * wi11 - wi1 * wi8 * wi11
        + wi2 * wi8 * wi11 + wi4 * (wi6 * wi9 - wi7 * wi9 - wi5 * wi10
        + wi7 * wi10 + wi5 * wi11 - wi6 * wi11)
        + wi2 * wi5 * wi12 - wi1 * wi6 * wi12 + wi1 * wi7 * wi12
        - wi2 * wi7 * wi12 + wi3 * (wi8 * wi9 + wi5 * wi10 - wi8 * wi10
        - wi5 * wi12 + wi6 * (-wi9 + wi12));
        double rf1 = wi4 * wi7 * wi10 - wi3 * wi8 * wi10 - wi4 * wi6 * wi11
        + wi2 * wi8 * wi11 + wi3 * wi6 * wi12 - wi2 * wi7 * wi12;
        double rf2 = wi8 * (wi10 - wi11) + wi6 * (wi11 - wi12)
        + wi7 * (-wi10 + wi12);
        double rf3 = wi4 * (-wi10 + wi11) + wi3 * (wi10 - wi12)
        + wi2 * (-wi11 + wi12);
        double rf4 = wi4 * (wi6 - wi7) + wi2 * (wi7 - wi8) + wi3 * (-wi6 + wi8);
        double rf5 = -wi4 * wi7 * wi9 + wi3 * wi8 * wi9 + wi4 * wi5 * wi11
        - wi1 * wi8 * wi11 - wi3 * wi5 * wi12 + wi1 * wi7 * wi12;
        double rf6 = wi8 * (-wi9 + wi11) + wi7 * (wi9 - wi12) + wi5
        * (-wi11 + wi12);
        double rf7 = wi4 * (wi9 - wi11) + wi1 * (wi11 - wi12) + wi3
        * (-wi9 + wi12);
        double rf8 = wi4 * (-wi5 + wi7) + wi3 * (wi5 - wi8) + wi1
        * (-wi7 + wi8);
        double rf9 = wi4 * wi6 * wi9 - wi2 * wi8 * wi9 - wi4 * wi5 * wi10
        + wi1 * wi8 * wi10 + wi2 * wi5 * wi12 - wi1 * wi6 * wi12;
        double rf10 = wi8 * wi9 + wi5 * wi10 - wi8 * wi10 - wi5 * wi12 + wi6
        * (-wi9 + wi12);
        double rf11 = wi4 * (-wi9 + wi10) + wi2 * (wi9 - wi12) + wi1
        * (-wi10 + wi12);
        double rf12 = wi4 * (wi5 - wi6) + wi1 * (wi6 - wi8) + wi2
        * (-wi5 + wi8);
        double rf13 = -wi3 * wi6 * wi9 + wi2 * wi7 * wi9 + wi3 * wi5 * wi10
        - wi1 * wi7 * wi10 - wi2 * wi5 * wi11 + wi1 * wi6 * wi11;
        double rf14 = wi6 * wi9 - wi7 * wi9 - wi5 * wi10 + wi7 * wi10 + wi5 * wi11
        - wi6 * wi11;
        double rf15 = wi3 * (wi9 - wi10) + wi1 * (wi10 - wi11) + wi2 * (-wi9 + wi11);
        double rf16 = wi3 * (-wi5 + wi6) + wi2 * (wi5 - wi7) + wi1 * (-wi6 + wi7);

        // Each weight is linear in x, y, z. At a corner point its own weight is 1 and the others
        // are 0; a point inside the tetraeder gets four weights between 0 and 1.
        rf[0] = (rf1 + rf2 * x + rf3 * y + rf4 * z) / n;
        rf[1] = (rf5 + rf6 * x + rf7 * y + rf8 * z) / n;
        rf[2] = (rf9 + rf10 * x + rf11 * y + rf12 * z) / n;
        rf[3] = (rf13 + rf14 * x + rf15 * y + rf16 * z) / n;

        return rf;
    }

    /**
    Return index of next numstuetz nearest values to input color w.
    @param w: input color.<br>
    @param z: if true, use Munsell color values.<br>
    here, lab[] and mlab[] are calculated spreaded along L axis and a,b axis
    @param numstuetz: number of indices to return.
    @return index array of points.
    */
    private static int[] xGetNearest(xColorimetry w, boolean z, int numstuetz) {
        // w: Lab oder MunsellLab an dieser Stelle
        double first_h = 0;    // h des 1. h im array, bei dem die Saettigung >1 ist
        int[] index = new int[numstuetz];
        boolean faerbe_aus;
        int count = 0;
        double wid;

        // The search works in polar form: lightness, then saturation and hue from cart2Pol of the
        // two color axes, matching the layout of the polar tables.
        double ww = w.get(0);

        double[] v = xMath.cart2Pol(w.get(1), w.get(2));
        double ws = v[0];
        double wh = v[1];

		xColorimetry[] tarr;
        if (z) {
            tarr = polmlab;
        } else {
            tarr = pollab;
        }

        xdoubleIndex[] xwerte = new xdoubleIndex[tarr.length];

        for (int ii=0 ; ii<tarr.length ; ii++) {
            double w0 = 0;

            // Wrap-around the circle : add the appropriate 2 Pi value
            if ((wh - tarr[ii].get(2)) > Math.PI) {
                w0 = -2 * Math.PI;
            } else if ((wh - tarr[ii].get(2)) < -Math.PI) {
                w0 = 2 * Math.PI;
            }

            // Weighted distance: a lightness step of 10, a saturation step of 10 and a hue step of
            // pi/20 (9 degrees) each count as 1.
            wid = (ww - tarr[ii].get(0)) / faktLL * (ww - tarr[ii].get(0)) / faktLL
            + (ws - tarr[ii].get(1)) / faktSat * (ws - tarr[ii].get(1)) / faktSat
            + (wh - tarr[ii].get(2) + w0) / faktAlf * (wh - tarr[ii].get(2) + w0) / faktAlf;
            
            wid=Math.sqrt(wid);

			xwerte[ii] = new xdoubleIndex(wid, ii);
        }

        // Equal distances compare as 0, so the stable sort keeps their table order.
        Arrays.sort(xwerte);

        // keep at most two near-achromatic points (saettigung < 1) of different lightness
        count = 0;
        int jj;
        faerbe_aus = true;

		// Near-achromatic points (saturation below 1) crowd together around the axis. Only the
		// first one and one more with a different lightness are kept; each further one is removed
		// by shifting the tail left by one. Removal stops once no chromatic point (saturation
		// above 1) remains behind it.
		for (int ii=0 ; (ii<xwerte.length) && faerbe_aus ; ii++) {
            if (tarr[xwerte[ii].index].get(1) < 1.0) {
                if (count == 0) {
					first_h = tarr[xwerte[ii].index].get(0);
					count++;
                } else if ((count == 1) && (tarr[xwerte[ii].index].get(0) != first_h)) {
                    // ok, second achromatic point with another lightness
                    count++;
                    continue;
                } else { // further achromatic point
                    // reduce field by one value and check again
                    // (this field contains already sorted distances)
                    faerbe_aus = false;
                    // The last slot is not cleared, so the list keeps its length and the final
                    // entry is duplicated.
                    for (jj=ii; jj<xwerte.length-1 ; jj++) {
                        xwerte[jj].wert = xwerte[jj+1].wert;
                        xwerte[jj].index = xwerte[jj+1].index;

                        if (tarr[xwerte[jj].index].get(1) > 1.0) {
                            faerbe_aus = true;
                        }
                    }

                    if (faerbe_aus) {
                        // The shifted-in successor now occupies position ii and has to be checked
                        // as well.
                        ii--;    // again check this indexed row ! (it's now occupied from the successor)
                    }
                }
            }
        }

        // xwerte[].index is sorted distance list, value at index 0 is smallest.

        // search the first combination of the nearest points whose tetraeder contains w
        int tia = 0, tib = 1, tic = 2, tid = 3;       // testset
        boolean found = false;
        double spat = 0;

		// Candidates are drawn only from the 16 nearest entries. The outer loop fixes the fourth
		// vertex at id, and the inner loop steps through combinations of the first three among the
		// nearer entries, nearest first.
		for (int id=3 ; !found && (id<16) ; id++) {           // test all sets from [0..3] up to lowest M,C' inside found
            tia = 0;
            tib = 1;
            tic = 2;
            tid = id;
            while (!found && (tia<=id-3) && (tia<tarr.length)) {

                xTetraeder xt = new xTetraeder(
					new xVect(tarr[xwerte[tia].index].get(0),
					          tarr[xwerte[tia].index].get(1),
					          tarr[xwerte[tia].index].get(2)),
                    new xVect(tarr[xwerte[tib].index].get(0),
                              tarr[xwerte[tib].index].get(1),
                              tarr[xwerte[tib].index].get(2)),
                    new xVect(tarr[xwerte[tic].index].get(0),
                              tarr[xwerte[tic].index].get(1),
                              tarr[xwerte[tic].index].get(2)),
					new xVect(tarr[xwerte[tid].index].get(0),
					          tarr[xwerte[tid].index].get(1),
					          tarr[xwerte[tid].index].get(2))
					);

                // The triple product is proportional to the tetraeder volume. A near-zero value
                // means the points lie almost in one plane, where xrf would divide by a near-zero
                // denominator.
                spat = xVect.spatProd(	xt.xgetVertex(1).sub(xt.xgetVertex(2)),
					xt.xgetVertex(1).sub(xt.xgetVertex(3)),
					xt.xgetVertex(1).sub(xt.xgetVertex(4))
					);

				// flat tetraeders are skipped
				if (Math.abs(spat) > 3.e-3) {
					// The point is tested in the same polar coordinates as the table entries.
					found = xt.xisInside(new xVect(ww, ws, wh));
				} else {
					found = false;
				}

				if (!found) {
					// Advance tic first, then tib, then tia, so combinations of closer points are
					// tried before farther ones.
					if (tic<id-1) tic++;
					else {
						if (tib<id-2) tib++;
						else tia++;
					}
				}
            }
        }


		// fallback : take the first tetraeder which is not flat, regardless of w being inside
		if (!found) {
			for (int id=3 ; !found && (id<tarr.length) ; id++) {           // test all sets from [0..3] up to lowest M,C' inside found
				tia = 0;
				tib = 1;
				tic = 2;
				tid = id;
				while (!found && (tia<=id-3) && (tia<tarr.length)) {
					xTetraeder xt = new xTetraeder(
						new xVect(tarr[xwerte[tia].index].get(0),
								  tarr[xwerte[tia].index].get(1),
								  tarr[xwerte[tia].index].get(2)),
						new xVect(tarr[xwerte[tib].index].get(0),
								  tarr[xwerte[tib].index].get(1),
								  tarr[xwerte[tib].index].get(2)),
						new xVect(tarr[xwerte[tic].index].get(0),
								  tarr[xwerte[tic].index].get(1),
								  tarr[xwerte[tic].index].get(2)),
						new xVect(tarr[xwerte[tid].index].get(0),
								  tarr[xwerte[tid].index].get(1),
								  tarr[xwerte[tid].index].get(2))
						);
					spat = xVect.spatProd(	xt.xgetVertex(1).sub(xt.xgetVertex(2)),
						xt.xgetVertex(1).sub(xt.xgetVertex(3)),
						xt.xgetVertex(1).sub(xt.xgetVertex(4))
						);

					if (Math.abs(spat) > 3.e-3) {
						found = true;
					} else {
						found = false;
					}
									
					if (!found) {
						if (tic<id-1) tic++;
						else {
							if (tib<id-2) tib++;
							else tia++;
						}
					}
				}
			}
		}

		// Table indices rather than positions in the sorted list are returned, so they can exceed
		// lab.length and address the zero tables.
		index[0] = xwerte[tia].index;
		index[1] = xwerte[tib].index;
		index[2] = xwerte[tic].index;
		index[3] = xwerte[tid].index;

		// [4,5,..] Eintraege zufuellen
		int ij=4;
		jj=0;

		// For numstuetz above 4, the remaining slots are filled with the nearest entries not
		// already used as vertices.
		while (ij < numstuetz) {
		    if (!((jj==tia) || (jj==tib) || (jj==tic) || (jj==tid))) {
			    index[ij] = xwerte[jj].index;
			    ij++;
			}

			jj++;
		}

		return index;
	}


	/** Inner class for sorting purpose.
	*/
    private static class xdoubleIndex implements Comparable {
        double wert;
        int index;

        public xdoubleIndex(double wert, int index) {
            this.wert = wert;
            this.index = index;
        }

        public int compareTo(Object o) {
            xdoubleIndex xi = (xdoubleIndex) o;

            // Only the order matters for Arrays.sort; ties return 0.
            return Double.compare(wert, xi.wert);
        }

    }

    /**
    Init Munsell tables from spec files.
	@param illum: illuminant to calculate Lab values.
    */
    private static void initializeMunsellTablesSpec(String illum) {
		xColorimetry[] col;
		xColorimetry[] munsellcols;

		munsellcols = xColorimetry.getMunsellCols(false);

		lab = new xColorimetry[munsellcols.length];
		mlab = new xColorimetry[munsellcols.length];

		xSpectrum xs = xColorimetry.readMunsellSpec(false);

        if (xs == null) {
            throw new IllegalArgumentException("Munsell table error");
        }
		col = new xColorimetry[xs.getanzspec()];

		for (int ii=0 ; ii<xs.getanzspec() ; ii++) {
			// Spectra and Munsell entries are paired by position, so both files must list the
			// colors in the same order.
			col[ii] = xColorimetry.spec2XYZ(xs.getsspec(ii), xColorimetry.illumCIE(illum));
			lab[ii] = col[ii].XYZ22Lab(illum);
			mlab[ii] = munsellcols[ii].MunsellHVC2MunsellLab();
	    }

		// The illuminant is recorded so that convertMunsellIllumination can compare against it.
		xMunsell.illum = illum;
	}

	/**
	Initialize Munsell tables. See loadMunsellTables().
    @see xjava.colorimetry.xMunsell#loadMunsellTables(String s)
    */
	private static void initializeMunsellTablesCxyY() {
        initializeMunsellTablesCxyY("all");
	}

    private static void initializeMunsellTablesCxyY(String s) {
        // [0]: MunsellLab, [1]: Lab
        xColorimetry[][] dummy = xColorimetry.readMunsellLabLabCols(s);
        // Per readMunsellLabLabCols, index 1 holds Lab and index 0 holds MunsellLab.
        lab = dummy[1];
        mlab = dummy[0];

        // These tables are given for illuminant C.
        illum = "C";
   }

    /**
    Init Munsell tables with old data out of $XDATA/Colorimetry/xMunsellAll.txt.
    */
    private static void initializeMunsellTablesOLD() {
        final String trennzeichen = " ";
		BufferedReader reader = null;
		double[] temp = new double[6];
        String xdata = xEnv.getEnv("XDATA");
        if (xdata == null)  xdata ="";
		String filepath = xdata + "/Colorimetry/xMunsellAll.txt";

        int linecount = 0;

        try {
            reader = new BufferedReader(new FileReader(filepath));
            // The mark limit is set past the file length, so reset still works after the first
            // pass has read the whole file to count lines.
            reader.mark((int) (new File(filepath)).length() + 1);
            String line;
			String sub;
			while((line = reader.readLine()) != null) {
                linecount++;
            }

            reader.reset();
            lab = new xColorimetry[linecount];
            mlab = new xColorimetry[linecount];

            linecount = 0;

            while((line = reader.readLine()) != null) {
                line = line.trim();
				int i = 0;
                int count = 0;

                // A line holds six numbers: up to five are split off at spaces, and the remainder
                // is the sixth. The first three are MunsellLab, the last three are Lab.
                while (((i = line.indexOf(trennzeichen.charAt(0))) > 0) && (count < 5)) {
                    count++;
                    sub = line.substring(0, i);

                    // Values may be separated by a comma plus a space; the comma is dropped before
                    // parsing.
                    if (sub.charAt(sub.length() - 1) == ',') { // strip trailing comma
                        sub = sub.substring(0, sub.length() - 1);
                    }

                    line = line.substring(i).trim();
                    temp[count - 1] = Double.parseDouble(sub);
                }

				count++;
                temp[count-1] = Double.parseDouble(line);

				mlab[linecount] = new xColorimetry(temp[0], temp[1], temp[2], "MunsellLab");
				lab[linecount++] = new xColorimetry(temp[3], temp[4], temp[5], "Lab");

            }

            reader.close();
        } catch (IOException ioe) {
            // On a read error the tables keep whatever was assigned before the failure, and
            // execution continues.
            System.out.println("******** File " + filepath + " not found ********");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        illum = "C";
	}

    /**
	Calculate the complete polarity tables for egg shape including mix with Lab values in order to assure
	interpolation in needed direction (0-values).

	@return array of 4 tables; content:<br> [0]: pollab; [1]: polmlab; [2]: zerolab; [3]: zeromlab.
	*/
	private static xColorimetry[][] calculateMunsellPolTabs() {
        // taumin becomes the smallest Munsell chroma in the table; 1000 is only a start value
        // above any real chroma.
        double taumin = 1000;

        for (int ii=0 ; ii<getlength() ; ii++) {
            double[] v = xMath.cart2Pol(getMLab(ii).get(1), getMLab(ii).get(2));
			if (v[0] < taumin) {
			    taumin = v[0];
			}
		}

        // Anz. naher 0-Farbtoene
        int zahl = 0;
        double epsilon = 1.e-5;

        for (int ii=0 ; ii<getlength() ; ii++) {
            double[] v = xMath.cart2Pol(getMLab(ii).get(1), getMLab(ii).get(2));
            // All points within 1e-5 of that minimum count as lying on the achromatic axis.
            if (v[0] < taumin + epsilon) {
                zahl++;
            }
		}
		
		// originale und 0-Farbtoene
        //
        xColorimetry[] labpol = new xColorimetry[getlength() + zahl];
        xColorimetry[] mlabpol = new xColorimetry[getlength() + zahl];

        // zahl can be 0 only if the table is empty, because the minimum itself always counts.
        xColorimetry[] zeromlabpol = new xColorimetry[zahl];
        xColorimetry[] zerolabpol = new xColorimetry[zahl];

        // first: only 0-hues

        int ii = getlength() ;
        int zz = 0;

        // Zero-hue copies are appended after position getlength(). They have saturation 0 but keep
        // the point's hue, so each has a hue-aware polar entry. zerolab and zeromlab hold the
        // matching cartesian points with both color axes at 0.
        for (int kk=0 ; kk<getlength() ; kk++) {
            double[] v = xMath.cart2Pol(getMLab(kk).get(1), getMLab(kk).get(2));

            if (v[0] < taumin + epsilon) {

                // MunsellLab
                mlabpol[ii] = new xColorimetry(getMLab(kk).get(0),0, v[1], "MunsellLab");

                // v is reused; the hue stored in labpol comes from the Lab point, not the Munsell
                // one.
                v = xMath.cart2Pol(getLab(kk).get(1), getLab(kk).get(2));
                labpol[ii] = new xColorimetry(getLab(kk).get(0),0, v[1], "Lab");

                zeromlabpol[zz] = new xColorimetry(getMLab(kk).get(0),0,0, "MunsellLab");
                zerolabpol[zz] = new xColorimetry(getLab(kk).get(0),0,0, "Lab");

                ii++;
                zz++;
            }
        }

        // now also chromatic points, regardless of dubious values in hue direction
		for (ii=0 ; ii<getlength() ; ii++) {
            double[] v = xMath.cart2Pol(getLab(ii).get(1), getLab(ii).get(2));
            labpol[ii] = new xColorimetry(getLab(ii).get(0), v[0], v[1], "Lab");
		}

        for (ii=0 ; ii<getlength() ; ii++) {
            double[] v = xMath.cart2Pol(getMLab(ii).get(1), getMLab(ii).get(2));
            mlabpol[ii] = new xColorimetry(getMLab(ii).get(0), v[0], v[1], "MunsellLab");
		}

		xColorimetry[][] ret = new xColorimetry[4][];
		ret[0] = labpol;
		ret[1] = mlabpol;
		ret[2] = zerolabpol;
		ret[3] = zeromlabpol;

		return ret;
	}

}
