/*
 * Computes, for every cell of a 3-D boolean mask stored x-fastest at index i + j*mx + k*mx*my, the
 * squared Euclidean distance to the nearest false cell, as long values with Long.MAX_VALUE meaning
 * no false cell is reachable. The work runs in three separable passes: phaseSaitoX gives plain 1-D
 * distances along each x row, phaseSaitoY squares them and takes the lower envelope of parabolas
 * along y, and phaseSaitoZ repeats that envelope along z on the already squared values. Both
 * calcDist forms chain the passes in that order and skip z for a single plane, while main loads a
 * mask, runs the passes and prints the planes with printMsk.
 */
package xjava.morph;

import java.util.Calendar;

import xjava.environment.xEnv;
import xjava.utilities.xConvertBase;
import xjava.utilities.xTimer;

// Morphology by 3-D exact Euclidean distance transform,
// following the phase algorithm of Saito and Toriwaki.
public class xEucDistTrans {
    public static void main (String args[]) {
	long startMSec;  // system clock for measuring time
	startMSec = System.currentTimeMillis ();
	Calendar rightNow = Calendar.getInstance ();
	// Get the current date and time
	System.out.println ("Start at "+rightNow.getTime());
	String homeStr = xEnv.getEnv ("HOME");
	String pathStr = homeStr + "xjava/morph/Develop/";
	String [] mskList =
	    {"xMsk00.txt", "xMsk01.txt", "xMsk02.txt", "xMsk03.txt", "xMsk04.txt",
	     "xMsk05.txt", "xMsk06.txt", "xMsk07.txt", "xMsk08.txt", "xMskAA.txt",
	     "xMskCa.txt", "xMskCb.txt", "xMskWa.txt", "xMskWb.txt", "xMskSa.txt", "xMskSb.txt",
	     "xMskLa.txt", "xMskLb.txt", "xMskKa.txt",
	     "xMskFa.txt", "xMskRa.txt",
	     "xMskVa.txt", "xMskVb.txt", "xMskS1.txt", "xMskS2.txt", "xMskS3.txt"};
	String fName = pathStr.concat (mskList[0]);
	// the first argument selects a mask file from the list
	if (args.length > 0) {
	    int mskNo = Integer.parseInt (args[0]);
	    // An index at or past the end of the list ends the program with nothing computed; with no
	    // argument mask 0 is used.
	    if (mskNo < mskList.length) {
		fName = pathStr.concat (mskList[mskNo]);
	    } else {
		System.exit (0);
	    }
	}
	// readMask returns four slots, read below as the x, y and z sizes and then the flat mask.
	Object obj [] = xPalagyi.readMask (fName);
	int mx = ((Integer)obj[0]).intValue ();
	int my = ((Integer)obj[1]).intValue ();
	int mz = ((Integer)obj[2]).intValue ();
	boolean [] origin = (boolean [])obj[3];
	xEucDistTrans xEdt1 = new xEucDistTrans (mx, my, mz, origin);
	xEdt1.calcDist ();
	xEdt1.printMsk ();
	System.out.println ("total processing time: " +
			    xTimer.calcDHMS (System.currentTimeMillis () - startMSec));
    }
    /**
     * Prints each z plane as a grid framed by column digits (i mod 10) and row digits (j mod 10);
     * before calcDist has run it marks true cells with '*', and afterwards it shows the distances.
     */
    public void printMsk () {
	System.out.println ();
	System.out.println ("mx = "+Integer.toString(mx));
	System.out.println ("my = "+Integer.toString(my));
	System.out.println ("mz = "+Integer.toString(mz));
	System.out.println ();
	for (int k = 0; k < mz; k++) { // mask image for a single plane
	    System.out.println (k+":");
	    System.out.print ("  ");
    	    for (int i = 0; i < mx; i++) {
    		System.out.print (i%10+"");
    	    }
	    System.out.println ();
	    System.out.print ("  ");
    	    for (int i = 0; i < mx; i++) {
    		System.out.print ("-");
    	    }
	    System.out.println ();
	    for (int j = 0; j < my; j++) {
		System.out.print (j%10+"|");
		for (int i = 0; i < mx; i++) {
		    if (result == null) {
			if (origin[i + j*mx + k*(mx*my)]) {
			    System.out.print ("*");
			} else {
			    System.out.print (" ");
			}
		    } else {
			// False cells have distance 0 and print blank; a positive value is reduced mod 62 and
			// handed to xConvertBaseN with bases 10 and 62, so a squared distance of 65 prints the
			// same as 3.
			if (result[i + j*mx + k*(mx*my)] > 0) {
			    String hexStr = xConvertBase.xConvertBaseN
				((result[i + j*mx + k*(mx*my)] % 62) + "",
				 10, 62, null, null);
			    System.out.print (hexStr);
			} else {
			    System.out.print (" ");
			}
		    }
		}
		System.out.println ("|" + j%10);
	    }
	    System.out.print ("  ");
	    for (int i = 0; i < mx; i++) {
		System.out.print ("-");
	    }
	    System.out.println ();
	    System.out.print ("  ");
	    for (int i = 0; i < mx; i++) {
		System.out.print (i%10);
	    }
	    System.out.println ();
	}
	System.out.println ();
    }
    /**
     * Grid sizes along x, y and z; origin must hold mx*my*mz cells, and result gets the same
     * length once calcDist runs.
     */
    public int mx;
    public int my;
    public int mz;
    public boolean [] origin;
    /**
     * Stays null until calcDist runs, and printMsk relies on that to choose between the mask and
     * the distances.
     */
    public long [] result;
    public xEucDistTrans (int xx, int yy, int zz, boolean [] bb) {
	mx = xx;
	my = yy;
	mz = zz;
	origin = bb;
	// A null mask is only reported here, not rejected.
	if (bb == null) {System.out.println ("error in xEucDistTrans: 'origin' is null");}
    }
    /**
     * Each pass reads only the array returned by the one before, so the X, Y, Z order is required;
     * with a single plane the y pass already yields the final squared 2-D distances.
     */
    public void calcDist () {
        //- Phase 1
	result = phaseSaitoX  (mx, my, mz, origin);
        //- Phase 2
	result = phaseSaitoY  (mx, my, mz, result);
        //- Phase 3
	if (mz > 1) {
	    result = phaseSaitoZ   (mx, my, mz, result);
	}
    }

    public static long [] calcDist (int mx, int my, int mz, boolean [] data) {
	long [] dt = phaseSaitoY (mx, my, mz, phaseSaitoX (mx, my, mz, data));
	if (mz > 1) {
	    dt = phaseSaitoZ (mx, my, mz, dt);
	}
	return dt;
    }
    /**
     * Forward scan counts steps since the last false cell, then the backward scan lowers a cell to
     * one more than its right neighbour when that neighbour is smaller. Example: row F T T T F
     * gives 0 1 2 3 0 forward and 0 1 2 1 0 after the backward scan. Cells before the first false
     * cell start from Long.MAX_VALUE and sum keeps them there until the backward scan, so a row
     * without any false cell stays infinite.
     */
    public static long [] phaseSaitoX (int mx, int my, int mz, boolean [] img) {
	long [] dt = new long [img.length];
	for (int k = 0; k < mz; k++) {
	    for (int j = 0; j < my; j++) {
		//-- scanning x-positive x-negative
		if (img[0 + j * mx + k * mx * my] == false) {
		    dt[(0) + j * mx + k * mx * my] = 0L;
		} else {
		    dt[(0) + j * mx + k * mx * my] = Long.MAX_VALUE;
		}
		for (int i = 1; i < mx; i++) {
		    if (img[i + j * mx + k * mx * my] == false) {
			dt[i + j * mx + k * mx * my] = 0;
		    } else {
			dt[i + j * mx + k * mx * my] =
			    sum (1, dt[(i - 1) + j * mx + k * mx * my]);
		    }
		}
		for (int i = mx - 2; i >= 0; i--) {
		    if (dt[i + 1 + j * mx + k * mx * my] < dt[i + j * mx + k * mx * my]) {
			dt[i + j * mx + k * mx * my] =
			    sum (1, dt[i + 1 + j * mx + k * mx * my]);
		    }
		}
	    }
	}
	return dt;
    }
    /**
     * For each x column of each plane, row w is treated as the parabola (j - w)^2 + g(w)^2, where
     * g is the x distance from phaseSaitoX. A stack keeps the parabolas forming the lower
     * envelope, with w[s] the site and d[s] the first row it wins, and a backward sweep reads the
     * minimum for every row off that stack.
     */
    public static long [] phaseSaitoY (int mx, int my, int mz, long [] data) {
	long [] dt = new long [data.length];
	// lower envelope of parabolas along y:
	// w holds the sites, d the first row where each site is nearest
	int [] w = new int [my];
	int [] d = new int [my];
	// the x distances are squared here
	long distt;
	long s0, s1, t1;
	for (int k = 0; k < mz; k++) {
	    for (int i = 0; i < mx; i++) {
		// Each column starts afresh with row 0 as the only site, owning every row from 0.
		int s = 0;
		d[0] = 0;
		w[0] = 0;
		for (int j = 1; j < my; j++) {
		    int t;
		    t1 = prod (data[i + j*mx + k*(mx*my)], data[i + j*mx + k*(mx*my)]);
		    // drop sites that the new parabola hides
		    while (s >= 0) {
			s1 = prod (data[i + w[s]*mx + k*(mx*my)], data[i + w[s]*mx + k*(mx*my)]);
			distt = ff (d[s], w[s], s1);
			s0 = ff (d[s], j, t1);
			if (distt <= s0) {
			    break;
			}
			s = s - 1;
		    }
		    // When everything was popped, the new row owns the whole column from row 0.
		    if (s < 0) {
			s = 0;
			w[0] = j;
		    } else {
			// sep returns the last row where site w[s] is not beaten, so t is the first row for
			// site j. Example: w[s] = 0 with g² = 4 and j = 3 with g² = 1 gives (9 + 1 - 4) / 6 =
			// 1 and t = 2; at row 1 both give 5. An infinite new value makes sep Long.MAX_VALUE,
			// min caps it at my, and the site is not pushed.
			t = 1 + ((int)Math.min (my, sep (w[s], j,
					   prod (data[i + w[s]*mx + k*(mx*my)], data[i + w[s]*mx + k*(mx*my)]),
					   t1)));
			if (t < my) {
			    s = s + 1;
			    w[s] = j;
			    d[s] = t;
			}
		    }
		}
		// Sweeps rows from the end, writing the top site's value and popping it once its start row
		// is reached; the bottom entry starts at row 0, so s only drops to -1 after row 0 is
		// written.
		for (int j = my - 1; j >= 0; j--) {
		    dt[i + j*mx + k*(mx*my)] = ff (j, w[s], prod (data[i + w[s]*mx + k*(mx*my)], data[i + w[s]*mx + k*(mx*my)]));
		    if (j == d[s]) {
			s = s - 1;
		    }
		}
	    }
	}
	return dt;
    }
    /**
     * Same envelope construction as phaseSaitoY, run along z for each (i, j) column, but without
     * squaring since its input already holds x² + y²; the output is x² + y² + z² to the nearest
     * false cell.
     */
    public static long [] phaseSaitoZ (int mx, int my, int mz, long [] dt) {
	long [] result = new long [dt.length];
	// lower envelope of parabolas along z:
	// w holds the sites, d the first plane where each site is nearest
	int [] w = new int [mz];
	int [] d = new int [mz];
	// the input already holds squared distances
	long distt;
	for (int j = 0; j < my; j++) {
	    for (int i = 0; i < mx; i++) {
		int s = 0;
		d[0] = 0;
		w[0] = 0;
		for (int k = 1; k < mz; k++) {
		    int t;
		    // drop sites that the new parabola hides
		    while (s >= 0) {
			distt = ff (d[s], w[s], dt[i + j*mx + w[s]*(mx*my)]);
			if (distt <= ff (d[s], k, dt[i + j*mx + k*(mx*my)])) {
			    break;
			}
			s = s - 1;
		    }
		    if (s < 0) {
			s = 0;
			w[0] = k;
		    } else {
			t = 1 + ((int)Math.min (mz, sep (w[s],k,dt[i + j*mx + w[s]*(mx*my)],dt[i + j*mx + k*(mx*my)])));
			if (t < mz) {
			    s = s + 1;
			    w[s] = k;
			    d[s] = t;
			}
		    }
		}
		for (int k = mz - 1; k >= 0; k--) {
		    result[i + j*mx + k*(mx*my)] = ff (k,w[s],dt[i + j*mx + w[s]*(mx*my)]);
		    if (k == d[s]) {
			s = s - 1;
		    }
		}
	    }
	}
	return result;
    }
    // parabola of site w1 evaluated at j1
    private static long ff (int j1, int w1, long j2) {
	return sum ((j1 - w1)*(j1 - w1), j2);
    }
    // separation point of the parabolas of sites i1 and i2
	private static long sep (int i1, int i2, long i3, long i4) {
	    return intdivint (sum (sum (i2*i2 - i1*i1, i4), opp (i3)), 2 * (i2 - i1));
	}
    // Long.MAX_VALUE stands for infinity in the following helpers
    private static long sum (long v1, long v2) {
	if ((v1 != Long.MAX_VALUE) && (v2 != Long.MAX_VALUE)) {
	    return (v1 + v2);
	} else {return (Long.MAX_VALUE);}
    }
    /**
     * Squaring an infinite x distance in phaseSaitoY therefore stays infinite.
     */
    private static long prod (long v1, long v2) {
	if ((v1 != Long.MAX_VALUE) && (v2 != Long.MAX_VALUE)) {
	    return (v1 * v2);
	} else {return (Long.MAX_VALUE);}
    }
    private static long opp (long v1) {
	if (v1 == Long.MAX_VALUE) {return (Long.MAX_VALUE);} else {return (-v1);}
    }
    /**
     * A zero divisor yields the infinity marker instead of an ArithmeticException.
     */
    private static long intdivint (long v1, long v2) {
	if (v2 == 0) {return (Long.MAX_VALUE);}
	else if (v1 == Long.MAX_VALUE) {return (Long.MAX_VALUE);}
	else                           {return (v1 / v2);}
    }
}
