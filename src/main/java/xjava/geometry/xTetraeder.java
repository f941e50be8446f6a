/*
 * Represents a tetrahedron by four vertex points and tests whether a point lies inside it by
 * checking the point against each face plane. xisInside first orients the vertices with
 * xliegtRechts so all faces are walked consistently. It then rejects the point as soon as it lies
 * on the positive side of any face. main prints sample results and times a million xCube tests.
 */
package xjava.geometry;

import java.util.Calendar;

public class xTetraeder {
  private xVect p1;
  private xVect p2;
  private xVect p3;
  private xVect p4;

  public static void main(String[] args) {
    // The query point equals the first vertex, and boundary points count as inside.
    boolean drinn = new xTetraeder(new xVect(80d, -9.07981d, 17.8201d), new xVect(85d, -6.18034d, 19.0211d),
        new xVect(85d, -11.7557d, 16.1803d), new xVect(85d, -13.6197d, 26.7302d)).xisInside(new xVect(80d,
            -9.07981d, 17.8201d));
    System.out.println("drinn = " + drinn);
    xTetraeder t = new xTetraeder(new xVect(0d, 0d, 0d), new xVect(1d, 0d, 0d), new xVect(0d, 1d, 0d), new xVect(0d,
        0d, 1d));
    drinn = t.xisInside(new xVect(0.1d, 0.1d, 0.1d));
    System.out.println("drinn = " + drinn);
    drinn = t.xisInside(new xVect(1d, 1d, 1d));
    System.out.println("drinn = " + drinn);
    drinn = t.xisInside(new xVect(-0.1d, 0.3d, 0.3d));
    System.out.println("drinn = " + drinn);
    drinn = t.xisInside(new xVect(0.3d, -0.1d, 0.3d));
    System.out.println("drinn = " + drinn);
    drinn = t.xisInside(new xVect(0.3d, 0.3d, -0.1d));
    System.out.println("drinn = " + drinn);
    xCube c = new xCube(new xVect(0d, 0d, 0d), new xVect(1d, 0d, 0d), new xVect(1d, 1d, 0d), new xVect(0d, 1d, 0d),
        new xVect(0d, 0d, 1d), new xVect(1d, 0d, 1d), new xVect(1d, 1d, 1d), new xVect(0d, 1d, 1d));
    drinn = c.xisInside(new xVect(0.5d, 0.5d, 0.5d));
    System.out.println("drinn = " + drinn);
    drinn = c.xisInside(new xVect(0.999d, 0.999d, 0.999d));
    System.out.println("drinn = " + drinn);
    drinn = c.xisInside(new xVect(1.001d, 1.001d, 1.001d));
    System.out.println("drinn = " + drinn);

    // Zeitmessung
    int anz = 1000000;
    long count = 0;
    // The printed times before and after the loop bracket anz cube tests.
    Calendar calfangC = Calendar.getInstance();
    System.out.println(calfangC.getTime());
    for (int a = 0; a < anz; a++) {
      // Each coordinate runs from 0.9 toward 1.1 in steps of 0.2/anz, so about the first half of
      // the points stay within the unit cube's coordinate range.
      xVect px = new xVect(0.9d + a / (5d * anz), 0.9d + a / (5d * anz), 0.9d + a / (5d * anz));
      drinn = c.xisInside(px);
      if (drinn == true) count++;
    }
    Calendar calfangC2 = Calendar.getInstance();
    System.out.println(calfangC2.getTime());
    System.out.println(count);
  }

  public xTetraeder(xVect p1, xVect p2, xVect p3, xVect p4) {
    xsetVertex(p1, p2, p3, p4);
  }

  public void xsetVertex(xVect p1, xVect p2, xVect p3, xVect p4) {
    this.p1 = p1;
    this.p2 = p2;
    this.p3 = p3;
    this.p4 = p4;
  }

  public xVect xgetVertex(int n) {
    switch (n) {
      case 1:
        return this.p1;
      case 2:
        return this.p2;
      case 3:
        return this.p3;
      case 4:
        return this.p4;
      default:
        return null;
    }
  }

  public boolean xisInside(xVect p) {
    xVect pa, pb, pc, pd;
    // If p4 lies on the normal side of face p1,p2,p3, p2 and p3 are swapped. For the unit
    // tetrahedron in main, p4=(0,0,1) gives +1 there, so after the swap that face's normal becomes
    // (0,0,-1).
    if (xliegtRechts(this.p1, this.p2, this.p3, this.p4)) {
      pa = this.p1;
      pb = this.p3;
      pc = this.p2;
      pd = this.p4;
    }
    else {
      pa = this.p1;
      pb = this.p2;
      pc = this.p3;
      pd = this.p4;
    }
    // All four faces are listed so that pd, and thus the interior, is never on their positive
    // side.
    if (xliegtRechts(pa, pb, pc, p)) return false;
    else if (xliegtRechts(pa, pd, pb, p)) return false;
    else if (xliegtRechts(pa, pc, pd, p)) return false;
    else if (xliegtRechts(pb, pd, pc, p)) return false;
    return true;
  }

  /**
   * n is (pa-pb)x(pa-pc), and the numerator and denominator expand n·(px-pa) and n·n. Example:
   * pa=(0,0,0), pb=(1,0,0), pc=(0,1,0) give n=(0,0,1) and n1=1, so the result is px's z.
   */
  private static boolean xliegtRechts(xVect pa, xVect pb, xVect pc, xVect px) {
    /** Normale */
    xVect n = pa.sub(pb).mul(pa.sub(pc));

    /** Punkt px */
    double ax = px.getX();
    double ay = px.getY();
    double az = px.getZ();

    /** Normalenkoordinaten */
    double a = n.getX();
    double b = n.getY();
    double c = n.getZ();

    /** die 3 Dreieckspunkte*/
    double x1 = pa.getX();
    double y1 = pa.getY();
    double z1 = pa.getZ();
    double x2 = pb.getX();
    double y2 = pb.getY();
    double z2 = pb.getZ();
    double x3 = pc.getX();
    double y3 = pc.getY();
    double z3 = pc.getZ();

    /** Zaehler */
    double z=   x1 * z2 * y3 - x1 * y2 * z3 - z2 * y3 * ax + y2 * z3 * ax - x1 * z2 * ay + z2 * x3 * ay
                 + x1 * z3 * ay - x2 * z3 * ay
                 + z1 * (-(x2 * y3) + y2 * (x3 - ax) + y3 * ax + x2 * ay - x3 * ay)
                 + x1 * y2 * az - y2 * x3 * az - x1 * y3 * az + x2 * y3 * az
                 + y1 * (-(z2 * x3) + x2 * z3 + z2 * ax - z3 * ax - x2 * az + x3 * az);
    
    /** Nenner */
    double n1= c*( x1*y2 - y2*x3 + y1*(-x2 + x3) - x1*y3 + x2*y3 ) +
              b*( z1*x2 - x1*z2 - z1*x3 + z2*x3 + x1*z3 - x2*z3 ) +
              a*( -(z1*y2) + y1*z2 + z1*y3 - z2*y3 - y1*z3 + y2*z3 );

    double result = z / n1;
    // Points within 1e-9 of the plane do not count as being on the positive side.
    if (result > 0.000000001) return true;
    return false;
  }

}
