package xjava.geometry;

import xjava.matrix.xVector;

/**
 * Klasse xGeom mit Hilfsfunktionen fuer die Geometrie
 *
 */
public class xGeom {
  /**
   * Gibt die Projektion des Punktes r auf die Gerade durch p und q zurueck.
   */
  public static double[] projPoint(double[] p, double[] q, double[] r) {
    // u is the squared length of p->q. When p equals q it is 0 and s becomes NaN or infinite, so
    // the result has no meaning.
    double u = (Math.pow(q[0] - p[0], 2) + Math.pow(q[1] - p[1], 2));
    // s is the line parameter of the foot point, with 0 at p and 1 at q. Example: p=(0,0),
    // q=(2,0), r=(1,5) gives s=0.5, so the result is (1,0).
    double s = ((r[0] - p[0]) * (q[0] - p[0]) + (r[1] - p[1]) * (q[1] - p[1])) / u;
    return new double[] { p[0] + s * (q[0] - p[0]), p[1] + s * (q[1] - p[1]) };
  }

  /**
   * Gibt true zurueck, falls r rechts von p->q ist, bzw. false, wenn es links davon ist.
   */
  public static boolean isRight(double[] p, double[] q, double[] r) {
    double dx = q[0] - p[0];
    double dy = q[1] - p[1];
    // Sign of the 2D cross product. Example: p=(0,0), q=(1,0), r=(0,-1) gives 1*0-(-1)*1 = 1 > 0,
    // so true. A point exactly on the line gives false.
    if ((r[0] - p[0]) * (dy) - (r[1] - p[1]) * (dx) > 0) return true;
    return false;
  }

  /**
   * Punger fuer 2D: vorzeichenbehafteter Abstand des Punktes r von der Geraden durch p und q.
   */
  public static double punger2D(double[] p, double[] q, double[] r) {
    // z is the cross product, so its sign follows the same side rule as isRight. Dividing by |pq|
    // turns it into the signed perpendicular distance.
    double z = (r[0] - p[0]) * (q[1] - p[1]) + (r[1] - p[1]) * (p[0] - q[0]);
    // n is 0 when p equals q, and the division then returns NaN or an infinity.
    double n = Math.sqrt(Math.pow(q[0] - p[0], 2) + Math.pow(q[1] - p[1], 2));
    return z / n;
  }

  /**
   * Punger fuer 2D.
   */
  public static double punger2D(xVector p, xVector q, xVector r) {
    return punger2D(new double[] { p.get(0), p.get(1) }, new double[] { q.get(0), q.get(1) }, new double[] { r.get(0),
        r.get(1) });
  }

  /**
   * Berechnet die Entfernung des Punktes r von der durch p und q verlaufenden Geraden im 3D-Raum.
   */
  public static double punger3D(double[] p, double[] q, double[] r) {
    // Same projection as projPoint, but in 3D. The result is the length from r to its foot point,
    // so it is never negative.
    double u = (Math.pow(q[0] - p[0], 2) + Math.pow(q[1] - p[1], 2) + Math.pow(q[2] - p[2], 2));
    double s = ((r[0] - p[0]) * (q[0] - p[0]) + (r[1] - p[1]) * (q[1] - p[1]) + (r[2] - p[2]) * (q[2] - p[2])) / u;
    double[] p1 = new double[] { p[0] + s * (q[0] - p[0]), p[1] + s * (q[1] - p[1]), p[2] + s * (q[2] - p[2]) };
    return Math.sqrt(Math.pow(r[0] - p1[0], 2) + Math.pow(r[1] - p1[1], 2) + Math.pow(r[2] - p1[2], 2));
  }

  /**
   * Berechnet die Entfernung des Punktes r von der durch p und q verlaufenden Geraden im 3D-Raum.
   */
  public static double punger3D(xVector p, xVector q, xVector r) {
    double dist = punger3D(new double[] { p.get(0), p.get(1), p.get(2) }, new double[] { q.get(0), q.get(1), q.get(2) },
        new double[] { r.get(0), r.get(1), r.get(2) });
    return dist;
  }

  /**
   * Berechnet den Schnittpunkt der Geraden durch pa/pb und pc/pd (x,y).
   * Gibt null zurueck, wenn die Geraden (nahezu) parallel sind.
   */
  public static double[] schnittGerade(double pa[], double pb[], double pc[], double pd[]) {
    double x, y;
    double[] ret = new double[2];
    // denom is the 2D cross product of (pa-pb) and (pc-pd). It is zero exactly when the two lines
    // are parallel.
    double denom = (pa[1] * pc[0]) - (pb[1] * pc[0]) - (pa[0] * pc[1]) + (pb[0] * pc[1]) - (pa[1] * pd[0])
        + (pb[1] * pd[0]) + (pa[0] * pd[1]) - (pb[0] * pd[1]);

    // This absolute tolerance does not scale with the size of the coordinates. Very large or very
    // small inputs can therefore be wrongly taken as parallel, or wrongly taken as not parallel.
    if (Math.abs(denom) < 0.000000000001) return null;

    x = (pa[1] * pb[0] * pc[0] - pa[0] * pb[1] * pc[0] - pa[1] * pb[0] * pd[0] + pa[0] * pb[1] * pd[0] - pa[0]
        * pc[1] * pd[0] + pb[0] * pc[1] * pd[0] + pa[0] * pc[0] * pd[1] - pb[0] * pc[0] * pd[1]);
    x /= denom;
    y = (pa[1] * pb[0] * pc[1] - pa[0] * pb[1] * pc[1] - pa[1] * pc[1] * pd[0] + pb[1] * pc[1] * pd[0] - pa[1]
        * pb[0] * pd[1] + pa[0] * pb[1] * pd[1] + pa[1] * pc[0] * pd[1] - pb[1] * pc[0] * pd[1]);
    y /= denom;

    ret[0] = x;
    ret[1] = y;
    return ret; // das ergebnis
  }

  /**
   * Checkt, ob sich die zwei Kanten schneiden, durch p1xy/p2xy bzw p3xy/p4xy (x,y). Wenn out != null und angegeben,
   * wird der Schnittpunkt der Geraden geschrieben. x=out[0], y=out[1]. In Abhaengigkeit von eps werden 'Quasi-Schnitte'
   * erkannt, durch Festsetzen von Toleranzwerten. Zurueckgegeben wird ein Integer mit folgender Kodierung:
   * Bit 0: die Kanten schneiden sich, Bit 1: der errechnete Nenner ist 0 (parallele Kanten), Bit 1 und 2: die Kanten
   * sind kollinear, Bit 3 (zusammen mit Bit 0): die Kanten haben einen gemeinsamen Endpunkt, 25: die Kanten sind
   * identisch.
   */
  public static int schneidenZweiKanten(double[] p1xy, double[] p2xy, double[] p3xy, double[] p4xy, double eps,
      double[] out) {
    double p1x = p1xy[0];
    double p1y = p1xy[1];
    double p2x = p2xy[0];
    double p2y = p2xy[1];
    double p3x = p3xy[0];
    double p3y = p3xy[1];
    double p4x = p4xy[0];
    double p4y = p4xy[1];
    return schneidenZweiKanten(p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y, eps, out);
  }

  /**
   * Checkt, ob sich die zwei Kanten p1/p2 bzw p3/p4 (x,y) schneiden. Kodierung des Ergebnisses wie bei
   * {@link #schneidenZweiKanten(double, double, double, double, double, double, double, double, double, double[])}.
   */
  public static int schneidenZweiKanten(xVector p1, xVector p2, xVector p3, xVector p4, double eps, double[] out) {
    double p1x = p1.get(0);
    double p1y = p1.get(1);
    double p2x = p2.get(0);
    double p2y = p2.get(1);
    double p3x = p3.get(0);
    double p3y = p3.get(1);
    double p4x = p4.get(0);
    double p4y = p4.get(1);
    return schneidenZweiKanten(p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y, eps, out);
  }

  /**
   * Checkt, ob sich die zwei Kanten schneiden, durch p1/p2 bzw p3/p4 (x,y). Wenn out != null und angegeben,
   * wird der Schnittpunkt der Geraden geschrieben. x=out[0], y=out[1]. In Abhaengigkeit von eps werden 'Quasi-Schnitte'
   * erkannt, durch Festsetzen von Toleranzwerten. Zurueckgegeben wird ein Integer mit folgender Kodierung:
   * Bit 0: die Kanten schneiden sich, Bit 1: der errechnete Nenner ist 0 (parallele Kanten), Bit 1 und 2: die Kanten
   * sind kollinear, Bit 3 (zusammen mit Bit 0): die Kanten haben einen gemeinsamen Endpunkt, 25: die Kanten sind
   * identisch.
   */
  public static int schneidenZweiKanten(double p1x, double p1y, double p2x, double p2y, double p3x, double p3y,
      double p4x, double p4y, double eps, double[] out) {
    double xx, yy;
    double sk, st;
    int ret = 0;

    // Endpoint matches are checked first. Any shared endpoint sets 9 (bits 0 and 3). If the other
    // two endpoints also match, bit 4 is added for 25 and the method returns at once. Only the
    // first matching pair is recorded because the branches are else-if.
    if (Math.abs(p1x - p3x) < eps && Math.abs(p1y - p3y) < eps) {
      ret |= 9;
      if (Math.abs(p2x - p4x) < eps && Math.abs(p2y - p4y) < eps) {
        ret |= 16;
        return ret;
      }
    } else if (Math.abs(p1x - p4x) < eps && Math.abs(p1y - p4y) < eps) {
      ret |= 9;
      if (Math.abs(p2x - p3x) < eps && Math.abs(p2y - p3y) < eps) {
        ret |= 16;
        return ret;
      }
    } else if (Math.abs(p2x - p4x) < eps && Math.abs(p2y - p4y) < eps) {
      ret |= 9;
      if (Math.abs(p1x - p3x) < eps && Math.abs(p1y - p3y) < eps) {
        ret |= 16;
        return ret;
      }
    } else if (Math.abs(p2x - p3x) < eps && Math.abs(p2y - p3y) < eps) {
      ret |= 9;
      if (Math.abs(p1x - p4x) < eps && Math.abs(p1y - p4y) < eps) {
        ret |= 16;
        return ret;
      }
    }

    double[] p1 = new double[] { p1x, p1y };
    double[] p2 = new double[] { p2x, p2y };
    double[] p3 = new double[] { p3x, p3y };
    double[] p4 = new double[] { p4x, p4y };
    double dist1 = punger2D(p1, p2, p3);
    double dist2 = punger2D(p1, p2, p4);
    // Collinear is decided by perpendicular distance to the line p1-p2, not by overlap. Disjoint
    // collinear edges still return 6, plus 9 if an endpoint is shared. out is left untouched in
    // this case.
    if (Math.abs(dist1) < eps && Math.abs(dist2) < eps) {
      return ret | 6;
    }

    double denom = p1x * p3y - p1y * p3x - p3y * p2x + p3x * p2y + p1y * p4x - p2y * p4x - p1x * p4y + p2x * p4y;
    // Parallel but not collinear returns here with out unchanged. Callers must check bit 1 before
    // reading out.
    if (Math.abs(denom) < eps) return ret | 2;

    double numerk = p1y * p4x - p1y * p3x + p1x * p3y - p1x * p4y + p3x * p4y - p3y * p4x;
    // sk is the parameter along p1->p2, with 0 at p1 and 1 at p2.
    sk = numerk / denom;

    yy = p1y + sk * (p2y - p1y);
    // and the x intersection
    xx = p1x + sk * (p2x - p1x);

    // out receives the intersection of the infinite lines even when the edges themselves do not
    // touch.
    if (out != null && out.length >= 2) {
      out[0] = xx;
      out[1] = yy;
    }

    double numert = (p1y * (p2x - p3x) + p1x * (p3y - p2y) + p3x * p2y - p3y * p2x);
    st = numert / denom;

    // Unlike the endpoint and collinear tests, this bound uses no eps. An intersection that lies
    // just beyond an endpoint because of rounding is not counted here.
    if (0.0 <= sk && sk <= 1.0 && 0.0 <= st && st <= 1)
      ret |= 1;
    
    return ret;
  }
}
