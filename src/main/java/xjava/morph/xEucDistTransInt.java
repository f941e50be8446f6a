/*
 * Computes the same squared Euclidean distance transform of a 3-D boolean mask as the long
 * version, but in int arrays, with Integer.MAX_VALUE marking cells that have no false cell to
 * measure to. Cells sit x-fastest at i + j*mx + k*mx*my. phaseSaitoX produces 1-D distances along
 * x, phaseSaitoY squares them and keeps the lower envelope of parabolas down each y column, and
 * phaseSaitoZ repeats the envelope along z. calcDist, instance or static, runs the passes in that
 * order and leaves out z when mz is 1; main reads a chosen mask file, runs the transform and
 * prints it.
 */
package xjava.morph;

import java.util.Calendar;

import xjava.environment.xEnv;
import xjava.utilities.xConvertBase;
import xjava.utilities.xTimer;

// Exact Euclidean distance transform on int values.
public class xEucDistTransInt {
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
	     "xMskCa.txt", "xMskCb.txt", "xMskWa.txt", "xMskWb.txt",
	     "xMskSa.txt", "xMskSb.txt",
	     "xMskLa.txt", "xMskLb.txt", "xMskKa.txt",
	     "xMskFa.txt", "xMskRa.txt",
	     "xMskVa.txt", "xMskVb.txt", "xMskS1.txt", "xMskS2.txt", "xMskS3.txt"};
	String fName = pathStr.concat (mskList[0]);
	// the first argument selects a mask file from the list
	if (args.length > 0) {
	    int mskNo = Integer.parseInt (args[0]);
	    // An index not below the list length exits at once; without an argument the first mask is
	    // used.
	    if (mskNo < mskList.length) {
		fName = pathStr.concat (mskList[mskNo]);
	    } else {
		System.exit (0);
	    }
	}
	// readMask yields the three sizes followed by the flat boolean mask, unpacked below.
	Object obj [] = xPalagyi.readMask (fName);
	int mx = ((Integer)obj[0]).intValue ();
	int my = ((Integer)obj[1]).intValue ();
	int mz = ((Integer)obj[2]).intValue ();
	boolean [] origin = (boolean [])obj[3];

	xEucDistTransInt xEdti1 = new xEucDistTransInt (mx, my, mz, origin);
	xEdti1.calcDist ();
	xEdti1.printMsk ();

	System.out.println ("total processing time: " +
			    xTimer.calcDHMS (System.currentTimeMillis () - startMSec));
    }
    /**
     * Draws each z plane between rows of column digits (i mod 10), each line tagged with j mod 10
     * on both sides; '*' marks true cells while result is null, otherwise distances are shown.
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
			// Zero-distance cells print blank; other values are taken mod 62 and passed to
			// xConvertBaseN with bases 10 and 62, so squared distances 1 and 63 look alike.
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
     * Sizes of the grid; origin is expected to have mx*my*mz entries, and result gets the same
     * length.
     */
    public int mx;
    public int my;
    public int mz;
    public boolean [] origin;
    /**
     * Null until calcDist runs; printMsk tests this to decide what it prints.
     */
    public int [] result;
    public xEucDistTransInt (int xx, int yy, int zz, boolean [] bb) {
	mx = xx;
	my = yy;
	mz = zz;
	origin = bb;
	// A null mask is only reported here, not rejected.
	if (bb == null) {System.out.println ("error in xEucDistTransInt: 'origin' is null");}
    }
    /**
     * Each pass consumes only the previous pass's output, so the X, Y, Z order cannot change; with
     * mz equal to 1 the y pass already gives the squared 2-D result.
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
    public static int [] calcDist (int mx, int my, int mz, boolean [] data) {
	int [] dt = phaseSaitoY (mx, my, mz, phaseSaitoX (mx, my, mz, data));
	if (mz > 1) {
	    dt = phaseSaitoZ (mx, my, mz, dt);
	}
	return dt;
    }
    /**
     * Two scans per x row: forward, each true cell gets one more than its left neighbour and each
     * false cell 0; backward, a cell drops to one more than its right neighbour when that is
     * smaller. Example: F T T F T T becomes 0 1 2 0 1 2 forward and 0 1 1 0 1 2 after the backward
     * scan. True cells before any false cell start at Integer.MAX_VALUE, which sum never
     * increases.
     */
    public static int [] phaseSaitoX (int mx, int my, int mz, boolean [] img) {
	int [] dt = new int [img.length];
	for (int k = 0; k < mz; k++) {
	    for (int j = 0; j < my; j++) {
		//-- scanning x-positive x-negative
		if (img[0 + j * mx + k * mx * my] == false) {
		    dt[(0) + j * mx + k * mx * my] = 0;
		} else {
		    dt[(0) + j * mx + k * mx * my] = Integer.MAX_VALUE;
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
     * Works column by column: row w stands for the parabola (j - w)^2 + g(w)^2, with g the x
     * distance, and a stack holds the parabolas forming the lower envelope, w[s] being the site
     * and d[s] the first row where it is lowest. The final sweep reads each row's minimum off that
     * stack.
     */
    public static int [] phaseSaitoY (int mx, int my, int mz, int [] data) {
	int [] dt = new int [data.length];
	// lower envelope of parabolas along y:
	// w holds the sites, d the first row where each site is nearest
	int [] w = new int [my];
	int [] d = new int [my];
	// the x distances are squared here
	int distt;
	for (int k = 0; k < mz; k++) {
	    for (int i = 0; i < mx; i++) {
		// The stack is reset for every column with row 0 as its single site, starting at row 0.
		int s = 0;
		d[0] = 0;
		w[0] = 0;
		for (int j = 1; j < my; j++) {
		    int t;
		    // drop sites that the new parabola hides
		    while (s >= 0) {
			distt = ff (d[s], w[s], prod (data[i + w[s]*mx + k*(mx*my)], data[i + w[s]*mx + k*(mx*my)]));
			if (distt <= ff (d[s], j, prod (data[i + j*mx + k*(mx*my)], data[i + j*mx + k*(mx*my)]))) {
			    break;
			}
			s = s - 1;
		    }
		    // An emptied stack means the new row wins everywhere, from row 0 on.
		    if (s < 0) {
			s = 0;
			w[0] = j;
		    } else {
			// t is one past the last row still won by w[s]. Example: site 1 with g² = 9 against
			// row 4 with g² = 0 gives (16 - 1 + 0 - 9) / 6 = 1, so t = 2. An infinite new value
			// makes sep Integer.MAX_VALUE, which min caps at my, so the site is skipped.
			t = 1 + Math.min (my, sep (w[s], j, prod (data[i + w[s]*mx + k*(mx*my)], data[i + w[s]*mx + k*(mx*my)]),
				     prod (data[i + j*mx + k*(mx*my)], data[i + j*mx + k*(mx*my)])));
			if (t < my) {
			    s = s + 1;
			    w[s] = j;
			    d[s] = t;
			}
		    }
		}
		// From the last row upward, each row takes the top site's value, and that site is popped
		// on reaching its start row; because the bottom entry starts at 0, s goes negative only
		// after row 0.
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
     * Same envelope method as phaseSaitoY applied along z per (i, j) column, without squaring
     * because the y pass already returns x² + y²; adding the z term gives the full squared
     * distance.
     */
    public static int [] phaseSaitoZ (int mx, int my, int mz, int [] dt) {
	int [] result = new int [dt.length];
	// lower envelope of parabolas along z:
	// w holds the sites, d the first plane where each site is nearest
	int [] w = new int [mz];
	int [] d = new int [mz];
	// the input already holds squared distances
	int distt;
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
			t = 1 + Math.min (mz, sep (w[s],k,dt[i + j*mx + w[s]*(mx*my)],dt[i + j*mx + k*(mx*my)]));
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
    private static int ff (int j1, int w1, int j2) {
	return sum ((j1 - w1)*(j1 - w1), j2);
    }
    // separation point of the parabolas of sites i1 and i2
    private static int sep (int i1, int i2, int i3, int i4) {
	return intdivint (sum (sum (i2*i2 - i1*i1, i4), opp (i3)), 2 * (i2 - i1));
    }
    // Integer.MAX_VALUE stands for infinity in the following helpers
    private static int sum (int v1, int v2) {
	if ((v1 != Integer.MAX_VALUE) && (v2 != Integer.MAX_VALUE)) {
	    return (v1 + v2);
	} else {return (Integer.MAX_VALUE);}
    }
    /**
     * An infinite x distance therefore stays infinite when squared.
     */
    private static int prod (int v1, int v2) {
	if ((v1 != Integer.MAX_VALUE) && (v2 != Integer.MAX_VALUE)) {
	    return (v1 * v2);
	} else {return (Integer.MAX_VALUE);}
    }
    private static int opp (int v1) {
	if (v1 == Integer.MAX_VALUE) {return (Integer.MAX_VALUE);} else {return (-v1);}
    }
    /**
     * A zero divisor gives the infinity marker instead of throwing.
     */
    private static int intdivint (int v1, int v2) {
	if (v2 == 0) {return (Integer.MAX_VALUE);}
	else if (v1 == Integer.MAX_VALUE) {return (Integer.MAX_VALUE);}
	else                              {return (v1 / v2);}
    }
}
