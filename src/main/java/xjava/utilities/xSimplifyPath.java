/*
 * Marks points of a 3D polyline that can be dropped because they lie within a tolerance of a
 * straight chord between kept points. geraden walks the points greedily and asks
 * approachableByLine whether the run from the current anchor to a candidate end stays close. It
 * extends the run until that test fails. approachableByLine passes the run's first and last points
 * to closeToLine, which measures every point with xGeom.punger3D. Overloads taking vs and a second
 * tolerance also require a per-point value to follow linear interpolation along the path length.
 */
package xjava.utilities;

import xjava.geometry.xGeom;

/**
 * utility class for simplification of line
 */
public class xSimplifyPath {

    /**
     * Runs the eight-point sample with tolerance 2.57 and prints the points. It then prints
     * whether the whole path passes the close-to-line test, followed by the drop flags and the
     * count returned through a one-element array.
     */
    public static void main(String[] args) {
        double X[]={0, 1, 2, 3, 4, 5, 6, 7}, Y[]={0, 1, 0, -1, 2, 0, -2, -1}, Z[]={1, 3, 5, 6, 10, 10, 16, 20} ;
        double tol= 2.57;

        for (int i = 0; i < X.length; i++)
            System.out.println((X[i] + ", " + Y[i] + ", " + Z[i]));
        System.out.println(approachableByLine(X, Y, Z, tol));
        int points[] = new int[1];
        boolean gef[] = geraden(X, Y, Z, tol, points);
        System.out.println("points skipped: " + points[0]);
        for (int i = 0; i < gef.length; i++)
            System.out.println((X[i] + ", " + Y[i] + ", " + Z[i] + ", " + gef[i]));

    }

    /**
     * Returns one flag per point, true where the point lies strictly inside a run that passed the
     * test and may be dropped. The first and last points are never flagged. When hits is non-null,
     * hits[0] receives the number of flags set.
     */
    public static boolean[] geraden (double xs[], double ys[], double zs[], double tol1, int hits[]){
        if (xs.length!=ys.length&&xs.length!=zs.length) return null;
        int count=0;
        if (!(hits==null)) hits[0]=count;
        if (xs.length<=2) return new boolean[]{false, false};
        boolean ret[]= new boolean[xs.length];
        int i=0, j=0;
        j=i+1;
        ret[0]=false;
        while (j<xs.length) {
            boolean approachable=true;
            // Extends the run end j while every tested run i..j passes; a run of two neighbours is
            // accepted without a test. For example with i=0, if the runs ending at 2 and 3 pass
            // and the one ending at 4 fails, j leaves the loop as 5.
            while (approachable && j<xs.length) {
                if (j-i>1)
                    approachable=approachableByLine(xs, ys, zs, i, j, tol1);
                j=j+1;
            }
            // Steps back so j is the failing end, or the last index when the array ran out while
            // still passing; in the example j becomes 4.
            j=j-1;
            // On failure the usable run is i..j-1, so its interior i+1..j-2 is flagged; in the
            // example points 1 and 2 are flagged. When the run reached the end still passing, the
            // interior i+1..j-1 is flagged.
            if (j-i>2) {
                if (approachable) for (int k=i+1;k<j;k++){count++; ret[k]=true;}
                else for (int k=i+1;k<j-1;k++){count++; ret[k]=true;}
            }
            // The next run starts at the failing point j itself, so the last passing end j-1 stays
            // unflagged as a kept point.
            i=j;
            j=i+1;
        }
        if (!(hits==null)) hits[0]=count;
        return ret;
    }

    /**
     * Same walk as the first geraden, but each run must also pass the value test on vs with
     * tolerance tol2.
     */
    public static boolean[] geraden (double xs[], double ys[], double zs[], double tol1, double vs[], double tol2, int hits[]){
        if (xs.length!=ys.length&&xs.length!=zs.length) return null;
        int count=0;
        if (!(hits==null)) hits[0]=count;
        if (xs.length<=2) return new boolean[]{false, false};
        boolean ret[]= new boolean[xs.length];
        int i=0, j=0;
        j=i+1;
        ret[0]=false;
        while (j<xs.length) {
            boolean approachable=true;
            while (approachable && j<xs.length) {
                if (j-i>1)
                    approachable=approachableByLine(xs, ys, zs, i, j, tol1, vs, tol2);
                j=j+1;
            }
            j=j-1;
            if (j-i>2) {
                if (approachable) for (int k=i+1;k<j;k++){count++; ret[k]=true;}
                else for (int k=i+1;k<j-1;k++){count++; ret[k]=true;}
            }
            i=j;
            j=i+1;
        }
        if (!(hits==null)) hits[0]=count;
        return ret;
    }

    /**
     * Copies the inclusive index range from..to, which is to-from+1 elements, so the test sees
     * only that slice. The chord runs from the point at from to the point at to.
     */
    public static boolean approachableByLine(double xs[], double ys[], double zs[], int from, int to, double tol){
        double xt[] = new double[to-from+1];
        double yt[] = new double[to-from+1];
        double zt[] = new double[to-from+1];
        System.arraycopy(xs, from, xt, 0, to - from + 1);
        System.arraycopy(ys, from, yt, 0, to - from + 1);
        System.arraycopy(zs, from, zt, 0, to - from + 1);
        xs=xt;
        ys=yt;
        zs=zt;
        int l=xs.length;
        return closeToLine(new double[]{xs[0], ys[0], zs[0]}, new double[]{xs[l-1], ys[l-1], zs[l-1]}, xs, ys, zs, tol);
    }

    /**
     * Same slicing as above, with each chord endpoint carrying its vs value as a fourth coordinate
     * for the interpolation check.
     */
    public static boolean approachableByLine(double xs[], double ys[], double zs[], int from, int to, double tol, double vs[], double tolsum){
        double xt[] = new double[to-from+1];
        double yt[] = new double[to-from+1];
        double zt[] = new double[to-from+1];
        double vt[] = new double[to-from+1];
        System.arraycopy(xs, from, xt, 0, to - from + 1);
        System.arraycopy(ys, from, yt, 0, to - from + 1);
        System.arraycopy(zs, from, zt, 0, to - from + 1);
        System.arraycopy(vs, from, vt, 0, to - from + 1);
        xs=xt;
        ys=yt;
        zs=zt;
        vs=vt;
        int l=xs.length;
        return closeToLine(new double[]{xs[0], ys[0], zs[0], vs[0]}, new double[]{xs[l-1], ys[l-1], zs[l-1], vs[l-1]}, xs, ys, zs, tol, vs, tolsum);
    }

    /**
     * Tests the whole arrays, using their first and last points as the chord.
     */
    public static boolean approachableByLine(double xs[], double ys[], double zs[], double tol){
        int l=xs.length;
        return closeToLine(new double[]{xs[0], ys[0], zs[0]}, new double[]{xs[l-1], ys[l-1], zs[l-1]}, xs, ys, zs, tol);
    }

    public static boolean approachableByLine(double xs[], double ys[], double zs[], double tol, double vs[], double tolsum){
        int l=xs.length;
        return closeToLine(new double[]{xs[0], ys[0], zs[0], vs[0]}, new double[]{xs[l-1], ys[l-1], zs[l-1], vs[l-1]}, xs, ys, zs, tol, vs, tolsum);
    }

    /**
     * Fails as soon as any point's absolute xGeom.punger3D value against p0 and p1 exceeds tol; an
     * empty xs passes.
     */
    private static boolean closeToLine(double p0[], double p1[], double xs[], double ys[], double zs[], double tol){
        for (int i=0;i<xs.length;i++){
            double d=xGeom.punger3D(p0, p1, new double[]{xs[i], ys[i], zs[i]});
            if (Math.abs(d)>tol) return false;
        }
        return true;
    }

    private static boolean closeToLine(double p0[], double p1[], double xs[], double ys[], double zs[], double tol, double vs[], double tolsum){
        // cumulative path length up to each point
        double d[] = new double[xs.length];
        // Starts at the distance from p0 to the first point, which is 0 when p0 is that point, as
        // the approachableByLine overloads arrange.
        d[0]=Math.sqrt(Math.pow(xs[0]-p0[0], 2)+Math.pow(ys[0]-p0[1], 2)+Math.pow(zs[0]-p0[2], 2));
        for (int i=0;i<xs.length;i++){
            double p[] = new double[]{xs[i], ys[i], zs[i]};
            if (i>0)
                d[i]=d[i-1]+Math.sqrt(Math.pow(xs[i]-xs[i-1], 2)+Math.pow(ys[i]-ys[i-1], 2)+Math.pow(zs[i]-zs[i-1], 2));
            double d1=xGeom.punger3D(p0, p1, p);
            // Returns before the value test if any point's xGeom.punger3D value exceeds tol.
            if (Math.abs(d1)>tol) return false;
        }
        // s is the total path length, including the gap from the last point to p1; that gap is
        // again 0 when called through approachableByLine.
        double s=d[xs.length-1]+Math.sqrt(Math.pow(p1[0]-xs[xs.length-1], 2)+Math.pow(p1[1]-ys[xs.length-1], 2)+Math.pow(p1[2]-zs[xs.length-1], 2));
        // values must stay close to a linear interpolation along the path
        for (int i=0;i<xs.length;i++){
            // The expected value is p0[3]+(p1[3]-p0[3])*d[i]/s. For example p0[3]=0, p1[3]=10,
            // d[i]=3 and s=6 give 5, so vs[i]=5.5 passes with tolsum 1. If all points coincide, s
            // is 0, the expression is NaN and the comparison is false, so the check passes.
            if (Math.abs(((p0[3]*s+(p1[3]-p0[3])*d[i])/s)-vs[i])>tolsum) return false;
        }
        return true;
    }
}
