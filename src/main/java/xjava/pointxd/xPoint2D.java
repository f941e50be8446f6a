/*
 * Extends the standard double-precision point with 2D vector arithmetic and line tests. add, sub,
 * scal, rot and the other vector operations each return a new point and leave this one unchanged.
 * distGerade projects this point onto the line through two points and can report where the foot
 * lies relative to the segment. rechtsGerade classifies the side of the line with a cross product,
 * and insideTriangle combines three such tests.
 */
package xjava.pointxd;

import java.awt.geom.Point2D;

public class xPoint2D extends Point2D.Double {

    /**
     * Default tolerance for the foot-at-endpoint test in distGerade and for the cross product in
     * rechtsGerade; the cross product grows with both vector lengths, so there it is not a
     * distance in coordinate units.
     */
    private static final double MAXERR = 0.0000001;

    //-----------------------------------------------------------------------
    // test program for class xPoint2D

    public static void main( String[] args ) {

        // One-element array that distGerade fills as an output with the foot position code.
        int[] locat = new int[1];

        xPoint2D P1 = new xPoint2D( 1.0, 6.0 );
        xPoint2D P2 = new xPoint2D( 4.0, 9.0 );
        xPoint2D P3 = P1.add( P2 );
        System.out.println( "Point p3:    " + P3 );

        System.out.println();

        xPoint2D P4 = new xPoint2D( 2.0,  9.0 );
        System.out.println( "Right, Dist: " + P4.rechtsGerade( P1, P2 ) + ", " + P4.distGerade( P1, P2 ) );
        xPoint2D P5 = new xPoint2D( 3.0,  8.0 );
        System.out.println( "Right, Dist: " + P5.rechtsGerade( P1, P2 ) + ", " + P5.distGerade( P1, P2 ) );
        xPoint2D P6 = new xPoint2D( 4.0,  7.0 );
        System.out.println( "Right, Dist: " + P6.rechtsGerade( P1, P2 ) + ", " + P6.distGerade( P1, P2 ) );

        System.out.println();

        xPoint2D P7  = new xPoint2D( 0.0,  7.0 );
        double dist7 = P7.distGerade( P1, P2, locat );
        System.out.println( "Dist, Locat: " + dist7 + ", " + locat[0] );

        xPoint2D P8  = new xPoint2D( 0.0,  6.9 );
        double dist8 = P8.distGerade( P1, P2, locat );
        System.out.println( "Dist, Locat: " + dist8 + ", " + locat[0] );

        xPoint2D P80  = new xPoint2D( 0.0,  7.1 );
        double dist80 = P80.distGerade( P1, P2, locat );
        System.out.println( "Dist, Locat: " + dist80 + ", " + locat[0] );

        System.out.println();

        xPoint2D P9  = new xPoint2D( 0.0, 13.0 );
        double dist9 = P9.distGerade( P1, P2, locat );
        System.out.println( "Dist, Locat: " + dist9 + ", " + locat[0] );

        xPoint2D PA  = new xPoint2D( 0.0, 13.1 );
        double distA = PA.distGerade( P1, P2, locat );
        System.out.println( "Dist, Locat: " + distA + ", " + locat[0] );

        xPoint2D PAA  = new xPoint2D( 0.0, 12.9 );
        double distAA = PAA.distGerade( P1, P2, locat );
        System.out.println( "Dist, Locat: " + distAA + ", " + locat[0] );

    }

    public xPoint2D() {
        super();
    }

    public xPoint2D( double x, double y ) {
        super( x, y );
    }

    public xPoint2D( double[] vect ) {
        super( vect[0], vect[1] );
    }

    /**
     * Index 0 gives x, 1 gives y, and any other index yields 0.0 instead of an error.
     */
    public double get( int index ) {
        if( index == 0 ) {
            return super.getX();
        } else if( index == 1 ) {
            return super.getY();
        }
        return 0.0;
    }

    public double[] getvect() {
        double[] back = { super.getX(), super.getY() };
        return back;
    }

    public xPoint2D add( xPoint2D po ) {
        return new xPoint2D( super.getX() + po.getX(), super.getY() + po.getY() );
    }

    public xPoint2D sub( xPoint2D po ) {
        return new xPoint2D( super.getX() - po.getX(), super.getY() - po.getY() );
    }

    /**
     * Rotates by -w in the usual counterclockwise convention: (1, 0) with w = pi/2 becomes (0,
     * -1).
     */
    public xPoint2D rot( double w ) {
        return new xPoint2D( super.getX()*Math.cos(w)+super.getY()*Math.sin(w),
                             super.getY()*Math.cos(w)-super.getX()*Math.sin(w) );
    }

    public xPoint2D neg() {
        return new xPoint2D( -(super.getX()), -(super.getY()) );
    }

    public double len() {
        return Math.sqrt( Math.pow(super.getX(),2.0) + Math.pow(super.getY(),2.0) );
    }

    /**
     * A zero-length point divides by zero, giving an infinite factor and NaN components.
     */
    public xPoint2D norm() {
        return this.scal( 1.0/this.len() );
    }

    public xPoint2D scal( double zahl ) {
        return new xPoint2D( zahl*(super.getX()), zahl*(super.getY()) );
    }

    public double scalPr( xPoint2D po ) {
        return super.getX()*po.getX() + super.getY()*po.getY();
    }

    /**
     * z component of the 3D cross product, positive when po lies counterclockwise of this: (1,0) x
     * (0,1) = 1.
     */
    public double vecPr( xPoint2D po ) {
        return super.getX()*po.getY() - super.getY()*po.getX();
    }

    /**
     * Projects this onto the infinite line p1p2: t = (p2-p1)·(this-p1)/|p2-p1|², foot = p1 +
     * t(p2-p1). For p1 (1,6), p2 (4,9), this (2,9): t = 12/18, foot (3,8), distance √2. If p1
     * equals p2 the division is 0/0 and the result is NaN.
     */
    public double distGerade( xPoint2D p1, xPoint2D p2 ){
        xPoint2D vAx = p1;
        xPoint2D vAd = p2.sub( p1 );
        xPoint2D vAe = vAd.scal( p2.sub(p1).scalPr( this.sub(p1) ) / p2.distanceSq(p1) );
        xPoint2D vBl = vAx.add( vAe );
        return vBl.distance( this );
    }

    /**
     * Same distance, plus a code in locat[0]: 4 if the foot is within MAXERR of p1, 8 if near p2,
     * 1 if before p1, 2 if beyond p2, 0 if strictly between. A null locat returns only the
     * distance. In main, (0,7) projects exactly onto p1, giving 4, while (0,6.9) gives t < 0, so
     * 1.
     */
    public double distGerade( xPoint2D p1, xPoint2D p2, int[] locat ){
        xPoint2D vAx = p1;
        xPoint2D vAd = p2.sub( p1 );
        xPoint2D vAe = vAd.scal( p2.sub(p1).scalPr( this.sub(p1) ) / p2.distanceSq(p1) );
        xPoint2D vBl = vAx.add( vAe );
        double dist = vBl.distance( this );
        if( null==locat )
            return dist;
        // Fusspunkt auf der Strecke?
        if( vBl.sub(p1).len() <= MAXERR ) {
            locat[0] = 4;
        } else if( vBl.sub(p2).len() <= MAXERR ) {
            locat[0] = 8;
        } else if( vBl.sub(p1).scalPr( p2.sub(p1) ) < 0.0 ) {
            locat[0] = 1;
        } else if( vBl.sub(p2).scalPr( p1.sub(p2) ) < 0.0 ) {
            locat[0] = 2;
        } else {
            locat[0] = 0;
        }
        return dist;
    }

    /**
     * Same as the previous overload except the endpoint tolerance comes from the caller.
     */
    public double distGerade( xPoint2D p1, xPoint2D p2, int[] locat, double maxerr ){
        xPoint2D vAx = p1;
        xPoint2D vAd = p2.sub( p1 );
        xPoint2D vAe = vAd.scal( p2.sub(p1).scalPr( this.sub(p1) ) / p2.distanceSq(p1) );
        xPoint2D vBl = vAx.add( vAe );
        double dist = vBl.distance( this );
        if( null==locat )
            return dist;
        // Fusspunkt auf der Strecke?
        if( vBl.sub(p1).len() <= maxerr ) {
            locat[0] = 4;
        } else if( vBl.sub(p2).len() <= maxerr ) {
            locat[0] = 8;
        } else if( vBl.sub(p1).scalPr( p2.sub(p1) ) < 0.0 ) {
            locat[0] = 1;
        } else if( vBl.sub(p2).scalPr( p1.sub(p2) ) < 0.0 ) {
            locat[0] = 2;
        } else {
            locat[0] = 0;
        }
        return dist;
    }

    /**
       Rueckgabewert gibt die Seite von this bezueglich der Geraden p1p2 an
       (1 bzw. -1, je nach Seite).
       Liegt this auf der Strecke zwischen p1 und p2, wird 0 zurueckgegeben.
       Haben this und ein Streckenendpunkt (p1 oder p2) identische Koordinaten,
       wird -2 zurueckgegeben.
       Liegt this auf der Geraden ausserhalb der Strecke, wird -3 zurueckgegeben.
     */
    public int rechtsGerade( xPoint2D p1, xPoint2D p2 ){
        // tstC is (this-p1) x (p2-p1): for p1 (1,6), p2 (4,9), this (2,9) it is 1*3-3*3 = -6, so
        // -1; for (4,7) it is 6, so 1.
        int    back = -3;
        double tstC = this.sub(p1).vecPr(p2.sub(p1));
        if     ( tstC >  MAXERR ) back =  1;
        else if( tstC < -MAXERR ) back = -1;
        else {
            back = 0;
            // Collinear case: the dot product of the vectors to both endpoints is positive when
            // both endpoints lie on the same side of this, negative between them, and zero when
            // this coincides with an endpoint; (3,8) gives (2,2)·(-1,-1) = -4, so 0.
            if     ( this.sub(p1).scalPr(this.sub(p2)) > 0.0 ) back = -3;
            else if( this.sub(p1).scalPr(this.sub(p2)) == 0.0 ) back = -2;
        }
        return back;
    }

    /**
     * Same test with a caller-supplied tolerance on the cross product.
     */
    public int rechtsGerade( xPoint2D p1, xPoint2D p2, double maxerr ){
        int    back = -3;
        double tstC = this.sub(p1).vecPr(p2.sub(p1));
        if     ( tstC >  maxerr ) back =  1;
        else if( tstC < -maxerr ) back = -1;
        else {
            back = 0;
            if     ( this.sub(p1).scalPr(this.sub(p2)) > 0.0 ) back = -3;
            else if( this.sub(p1).scalPr(this.sub(p2)) == 0.0 ) back = -2;
        }
        return back;
    }

    /**
       Rueckgabe: -1 this liegt ausserhalb des Dreiecks
                  1 this liegt innerhalb des Dreiecks
                  0 this liegt auf einer Dreiecksseite
     */
    public int insideTriangle( xPoint2D p1, xPoint2D p2, xPoint2D p3 ) {
        // Edges run p1-p2-p3-p1, so the sign test works for either winding: inside means all three
        // side codes agree.
        int d1 = this.rechtsGerade( p1, p2 );
        int d2 = this.rechtsGerade( p2, p3 );
        int d3 = this.rechtsGerade( p3, p1 );
        // Boundary codes 0 and -2 are tested before -3, and -3 before the equal-sign check, so a
        // collinear point outside an edge never counts as inside.
        if( d1==0 || d2==0 || d3==0  ||  d1==-2 || d2==-2 || d3==-2 ) {
            return 0;
        } else if( d1==-3 || d2==-3 || d3==-3 ) {
            return -1;
        } else if( d1==d2 && d2==d3 ) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Formats as (x, y) with Java's default double text, e.g. (5.0, 15.0) for the sum printed by
     * main.
     */
    public String toString() {
        return( "(" + super.getX() + ", " + super.getY() + ")" );
    }

}
