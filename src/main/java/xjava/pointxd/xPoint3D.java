package xjava.pointxd;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import xjava.matrix.xMatrix;
import xjava.matrix.xVector;

public class xPoint3D extends Point3d {
	/**
	 * maximaler Fehler
	 */
  private static final double MAXERR=1.e-7;

	public static void main(String[] args) {
		xPoint3D p0,p1,p2,p3;
		xPoint3D n0,n1,n2;
		xPoint3D[] pa;
		xPoint2D proj;
		double spat;
		double dist,dist1;
		int[] flags;

		// point on a line ?
		p0=new xPoint3D(1.5,3.0,4.5);
		p1=new xPoint3D(-1.,-2.,-3);
		p2=new xPoint3D(1.,2.,3.);

		// returns -1 not on line, 1 between p1 and p2, 0 on an end point, -2 outside p1_p2
    System.out.println("Point p0 on p1-p2: "+p0.onGerade(p1,p2));

		// point inside triangle
		p1=new xPoint3D(1.,0.,0.);
		p2=new xPoint3D(.5,.5,0.);
		p3=new xPoint3D(0.33333333,0.33333333,0.33333333);
		p0=new xPoint3D(-0.33333333,-0.33333333,1.66666666);
		p1=new xPoint3D(1.,0.,0.);
		p2=new xPoint3D(0.,1.,0.);
		p3=new xPoint3D(0.,0.,1.);
		// returns 1 inside triangle p1_p2_p3, 0 on an edge or corner, -1 outside
    System.out.println("Point p0 inside p1-p2-p3: "+p0.insideTriangle(p1,p2,p3));

    System.out.println();
		// point proj
		p0=new xPoint3D(7,1,1);
		p1=new xPoint3D(0,1,1);
    // returns projection of p0 onto the plane with normal p1
    proj=p0.proj(p1);
    System.out.println("Projection of point p1 to plane p2: "+proj);

    // Vector add p1+p2
		p0=new xPoint3D(1,6,1);
		p1=new xPoint3D(4,9,1);
    // returns sum p0+p1
    p0=p0.add(p1);
    System.out.println("p1 + p2: "+p0);

		// spat product and area distance
		p1=new xPoint3D(1.,0.,0.);
		p2=new xPoint3D(0.,1.,0.);
		p3=new xPoint3D(0.,0.,1.);
    // returns spat product
    spat=spatPr(p1,p2,p3);
    System.out.println("Spatprodukt: "+spat);

		// area distance
		p0=new xPoint3D(0.,0.,0.);
    // returns distance p0 to plane p1_p2_p3
		dist=p0.distArea(p1,p2,p3);
    System.out.println("Abstand Flaeche: "+dist);

		// area distance
		p0=new xPoint3D(1.,1.,1.);
    // returns distance p0 to plane p1_p2_p3
		dist1=p0.distArea(p1,p2,p3);
    System.out.println("Abstand Flaeche: "+dist1);
    System.out.println("Summe: Wurzel aus "+Math.pow(dist1-dist,2));

		// area test
		// test points
		pa=new xPoint3D[10];
		pa[0]=new xPoint3D(5.,1.,6.);
		pa[1]=new xPoint3D(6.,2.,6.);
		pa[2]=new xPoint3D(2.,2.,6.);
		pa[3]=new xPoint3D(3.,-1.,6.);
		pa[4]=new xPoint3D(4.,4.,6.);
		pa[5]=new xPoint3D(-2.,-1.,6.);
		pa[6]=new xPoint3D(9.,-2.,6.);
		pa[7]=new xPoint3D(4.,3.,6.);
		pa[8]=new xPoint3D(3.5,-.5,6.);
		pa[9]=new xPoint3D(10.5,-1.5,6.);
		// triangle
		p1=new xPoint3D(0.,0.,0.);
		p2=new xPoint3D(7.,-1.,0.);
		p3=new xPoint3D(4.,3.,0.);
		flags=new int[1];
		for (int i=0;i<pa.length;i++) {
      // returns distances for all points
      // and the position flags of the projected point
			dist=pa[i].distArea(p1,p2,p3,flags);
      System.out.println("\nPunkt"+i+": "+pa[i]);
      System.out.println("Abstand Flaeche: "+dist);
      System.out.println("Lage Projektion: "+flags[0]);
		}

    System.out.println();
		// right side or not ?
		p0=new xPoint3D(0.33333333,0.33333333,0.33333333);
    // returns 1 or -1 for the side, 0 in the plane, -2 undetermined
    int fl=p0.rechtsArea(p1,p2,p3);
    System.out.println("Lage Punkt: "+fl);

		// right side or not ?
		p1=new xPoint3D(1.,0.,0.);
		p2=new xPoint3D(0.,1.,0.);
		p3=new xPoint3D(0.,0.,0.);
		p0=new xPoint3D(.5,-1.e-16,0.);
    // returns 1 or -1 for the side, 0 in the plane, -2 undetermined
    fl=p0.rechtsArea(p1,p2,p3);
    System.out.println("Lage Punkt: "+fl);

		// line plane intersection test
		p0=new xPoint3D(.5,.5,0.);
		p1=new xPoint3D(0.,0.,2.);
		p2=new xPoint3D(0.,0.,1.);
		p3=new xPoint3D(1.,0.,0.);
		n2=new xPoint3D(0.,1.,0.);
		n1=new xPoint3D();
    // line p0+t*p1 meets plane p2+u*p3+v*n2, parameters u,v,t go to n1
    n0=xPoint3D.planeLine(p0,p1,p2,p3,n2,n1);
    System.out.println("Schnittpunkt: "+n0);
    System.out.println("u,v,t: "+n1);

		// distance to line
		p0=new xPoint3D(1.,1.,1.);
		n1=new xPoint3D(0.,0.,0.);
		n2=new xPoint3D(1.,1.,0.);
    // distance p0 to line n1_n2
    dist=p0.distGerade(n1,n2);
		System.out.println("Abstand Gerade Punkt: "+dist);

		// line triangle intersection test
		p0=new xPoint3D(1.,1.,-1.e-4);
		p1=new xPoint3D(0.,0.,0.);
		p2=new xPoint3D(0.,0.,1.);
		p3=new xPoint3D(1.,0.,0.);
		n2=new xPoint3D(0.,1.,0.);
    // returns 1, line passes through triangle; 0, line hits an edge; -1, line misses triangle
    fl=xPoint3D.lineTriangleHit(p0,p1,p2,p3,n2);
    System.out.println("Trifft Dreieck: "+fl);
	}

  /**
   * Standardkonstruktor
   */
  public xPoint3D() {
    super();
  }



  /**
   * Konstruktor mit vorgegebenen Koordinaten
   * @param x double - X-Koordinate
   * @param y double - Y-Koordinate
   * @param z double - Z-Koordinate
   */
  public xPoint3D(double x,double y, double z) {
    super(x,y,z);
  }



  /**
   * Konstruktor mit vorgegebenen Koordinaten
   * @param c double[] - Punktkoordinaten
   */
  public xPoint3D(double[] c) {
    // The array must hold at least three values. Only the first three are used.
    super(c[0],c[1],c[2]);
  }



  /**
   * Konstruktor mit vorgegebenen Koordinaten
   * @param c Vector3f - Punktkoordinaten
   */
  public xPoint3D(Vector3f c) {
    super(c.x,c.y,c.z);
  }



  /**
   * Konstruktor mit vorgegebenen Koordinaten
   * @param c Point3d
   */
  public xPoint3D(Point3d c) {
    super(c.x,c.y,c.z);
  }



  /**
   * 
   * @param i int
   * @return double
   */
	public double get(int i) {
		// Any index other than 0, 1 or 2 yields 0 without an error.
		double a=0.;
		if(i==0) a=x;
		if(i==1) a=y;
		if(i==2) a=z;
		return a;
	}



  /**
   * 
   * @return double[]
   */
	public double[] getvect() {
		return new double[] {x,y,z};
	}



  /**
   * Liefert Vektor (Punkt) plus Vektor (Punkt)
   * @param a xPoint3D
   * @return xPoint3D
   */
	public xPoint3D add(xPoint3D a) {
		return new xPoint3D(x+a.x,y+a.y,z+a.z);
	}



  /**
   * Liefert Vektor (Punkt) minus Vektor (Punkt)
   * @param a xPoint3D
   * @return xPoint3D
   */
	public xPoint3D sub(xPoint3D a) {
		return new xPoint3D(x-a.x,y-a.y,z-a.z);
	}



  /**
   * Liefert negativen Vektor (Punkt)
   * @return xPoint3D
   */
	public xPoint3D neg() {
		return new xPoint3D(-x,-y,-z);
	}



  /**
   * 
   * @return double
   */
	public double len() {
		return Math.sqrt(Math.pow(x,2)+Math.pow(y,2)+Math.pow(z,2));
	}



  /**
   * 
   * @return xPoint3D
   */
	public xPoint3D norm() {
		// A zero vector gives 1/0, so the coordinates become NaN or infinite. No exception is
		// thrown.
		return scal(1./len());
	}



  /**
   * 
   * @param c double
   * @return xPoint3D
   */
	public xPoint3D scal(double c) {
		return new xPoint3D(c*x,c*y,c*z);
	}



  /**
   * 
   * @param a xPoint3D
   * @return double
   */
	public double scalPr(xPoint3D a) {
		return x*a.x+y*a.y+z*a.z;
	}



  /**
   * 
   * @param a xPoint3D
   * @return xPoint3D
   */
	public xPoint3D vecPr(xPoint3D a) {
		return new xPoint3D(y*a.z-z*a.y,z*a.x-x*a.z,x*a.y-y*a.x);
	}



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @param c xPoint3D
   * @return double
   */
	public static double spatPr(xPoint3D a,xPoint3D b, xPoint3D c) {
		return a.vecPr(b).scalPr(c);
	}



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @param c xPoint3D
   * @param origin xPoint3D
   */
  public xPoint3D transform(xPoint3D a, xPoint3D b, xPoint3D c,xPoint3D origin) {
    xPoint3D p=null;
    double x0,y0,z0;
    double x=0;
    double y=0;
    double z=0;

    x0=get(0);
    y0=get(1);
    z0=get(2);
    if(origin!=null) {
      // transform
      x0-=origin.get(0);
      y0-=origin.get(1);
      z0-=origin.get(2);
      x=a.get(0)*x0+a.get(1)*y0+a.get(2)*z0;
      y=b.get(0)*x0+b.get(1)*y0+b.get(2)*z0;
      z=c.get(0)*x0+c.get(1)*y0+c.get(2)*z0;
    }
    else {
      // transform
      x=a.get(0)*x0+a.get(1)*y0+a.get(2)*z0;
      y=b.get(0)*x0+b.get(1)*y0+b.get(2)*z0;
      z=c.get(0)*x0+c.get(1)*y0+c.get(2)*z0;
    }
    p=new xPoint3D(x,y,z);
    return p;
  }



  /**
   * 
   * @param a xPoint3D
   * @return xPoint3D
   */
  public xPoint3D transform(xPoint3D a) {
    xPoint3D p=null;
    double x0,y0,z0;
    double x=0;
    double y=0;
    double z=0;
    xPoint3D b,c;

    x0=get(0);
    y0=get(1);
    z0=get(2);

    a=a.norm();
    // These lines build a unit vector b perpendicular to a. The component chosen as nonzero avoids
    // a zero vector. Then c = a x b completes a right-handed frame. The result has b, c and a as
    // its x, y and z rows. With a = (0,1,1), b is (1,0,0)/1 after norm, giving x = x0.
    if(a.get(2)!=0) b=new xPoint3D(a.get(2),0,-a.get(0)).norm();
    else if(a.get(1)!=0) b=new xPoint3D(a.get(1),-a.get(0),0).norm();
    else b=new xPoint3D(0,a.get(0),-a.get(1)).norm();
    c=a.vecPr(b).norm();
    // transform
    x=b.get(0)*x0+b.get(1)*y0+b.get(2)*z0;
    y=c.get(0)*x0+c.get(1)*y0+c.get(2)*z0;
    z=a.get(0)*x0+a.get(1)*y0+a.get(2)*z0;
    p=new xPoint3D(x,y,z);
    return p;
  }



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @return xPoint2D
   */
	public xPoint2D proj(xPoint3D a, xPoint3D b) {
		xPoint2D p=null;
		double x0,y0,z0;
		double x=0;
		double y=0;

		x0=get(0);
		y0=get(1);
		z0=get(2);
		// transform
		x=a.get(0)*x0+a.get(1)*y0+a.get(2)*z0;
		y=b.get(0)*x0+b.get(1)*y0+b.get(2)*z0;
		p=new xPoint2D(x,y);

		return p;
	}



  /**
   * 
   * @param a xPoint3D
   * @return xPoint2D
   */
  public xPoint2D proj(xPoint3D a) {
    xPoint2D p=null;
    double x0,y0,z0;
    double x=0;
    double y=0;
    xPoint3D b,c;

    x0=get(0);
    y0=get(1);
    z0=get(2);

    a=a.norm();
    // This uses the same frame as transform(a), but drops the component along a. The result is the
    // 2D coordinates of the point in the plane with normal a.
    if(a.get(2)!=0) b=new xPoint3D(a.get(2),0,-a.get(0)).norm();
    else if(a.get(1)!=0) b=new xPoint3D(a.get(1),-a.get(0),0).norm();
    else b=new xPoint3D(0,a.get(0),-a.get(1)).norm();
    c=a.vecPr(b).norm();
    // transform
    x=b.get(0)*x0+b.get(1)*y0+b.get(2)*z0;
    y=c.get(0)*x0+c.get(1)*y0+c.get(2)*z0;
    p=new xPoint2D(x,y);

    return p;
  }



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @return double
   */
	public double distGerade(xPoint3D a,xPoint3D b) {
    // foot
    xPoint3D c=b.sub(a);
    // This finds the foot of the perpendicular as a + ((this-a)·(b-a)/|b-a|²)(b-a). If a equals b,
    // the division is by zero.
    c=a.add(c.scal(c.scalPr(sub(a))/Math.pow(b.distance(a),2)));
    // return distance c p0
    return c.distance(this);
		}



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @param c xPoint3D
   * @return double
   */
	public double distAreaP(xPoint3D a,xPoint3D b,xPoint3D c) {
		// normal vektor
    xPoint3D p=b.vecPr(c);
    // return distance along normal
		return sub(a).scalPr(p.norm());
	}



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @param c xPoint3D
   * @return double
   */
	public double distArea(xPoint3D a,xPoint3D b,xPoint3D c) {
		// Normalenvektor
    xPoint3D p=(b.sub(a)).vecPr(c.sub(a));
    // liefere Abstand Punkt senkrecht zur Ebene
		return sub(a).scalPr(p.norm());
	}



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @param c xPoint3D
   * @param flags int[]
   * @return double
   */
	public double distArea(xPoint3D a,xPoint3D b,xPoint3D c,int[] flags) {
		double d;
		double l;
    // Normalenvektor
    xPoint3D n=(b.sub(a)).vecPr(c.sub(a)).norm();
    // liefere Abstand Punkt senkrecht zur Ebene
		d=sub(a).scalPr(n);
		// Passing null flags skips the classification and returns only the distance.
		if(flags==null)return d;
		// This is the foot of the perpendicular from this point into the plane. The code takes
		// this-a, removes d times the unit normal, then adds a back.
		xPoint3D pp=sub(a).sub(n.scal(d)).add(a);
		flags[0]=0;
		// Vertex hits are tested before edges, so a vertex yields exactly one bit and never an
		// edge bit. The order a, b, c decides the result when vertices lie within MAXERR of each
		// other.
		if((pp.sub(a)).len()<=MAXERR) {
			flags[0]|=64;
			return d;
			}
		if((pp.sub(b)).len()<=MAXERR) {
			flags[0]|=128;
			return d;
			}
		if((pp.sub(c)).len()<=MAXERR) {
			flags[0]|=256;
			return d;
			}
    xPoint3D v=pp.sub(b).vecPr(c.sub(b));
		l=v.len();
		if(l<=MAXERR)flags[0]|=8;
		else if((n.scalPr(v.scal(1./l)))>MAXERR)flags[0]|=1;
    v=pp.sub(c).vecPr(a.sub(c));
		l=v.len();
		if(l<=MAXERR)flags[0]|=16;
		else if((n.scalPr(v.scal(1./l)))>MAXERR)flags[0]|=2;
    v=pp.sub(a).vecPr(b.sub(a));
		l=v.len();
		if(l<=MAXERR)flags[0]|=32;
		else if((n.scalPr(v.scal(1./l)))>MAXERR)flags[0]|=4;
		// When the point lies on a vertex, the code returns early and sets only bit 64, 128 or
		// 256. Otherwise bits 8, 16 and 32 mark the point lying on the line through edge b-c, c-a
		// or a-b. Bits 1, 2 and 4 mark the point lying on the normal side of that edge. An edge
		// bit is kept only if no side bit is set, so a point inside the triangle but near an
		// extended edge reports 7, not 15.
		if(flags[0]>=8 && (flags[0]&7)>0)	flags[0]&=7;
		return d;
	}



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @param c xPoint3D
   * @param flags int[]
   * @param MAXERR double
   * @return double
   */
  public double distArea(xPoint3D a,xPoint3D b,xPoint3D c,int[] flags,double MAXERR) {
    double d;
    double l;
    // Normalenvektor
    xPoint3D n=(b.sub(a)).vecPr(c.sub(a)).norm();
    // liefere Abstand Punkt senkrecht zur Ebene
    d=sub(a).scalPr(n);
    if(flags==null)return d;
    xPoint3D pp=sub(a).sub(n.scal(d)).add(a);
    flags[0]=0;
    if((pp.sub(a)).len()<=MAXERR) {
      flags[0]|=64;
      return d;
    }
    if((pp.sub(b)).len()<=MAXERR) {
      flags[0]|=128;
      return d;
    }
    if((pp.sub(c)).len()<=MAXERR) {
      flags[0]|=256;
      return d;
    }
    xPoint3D v=pp.sub(b).vecPr(c.sub(b));
    l=v.len();
    if(l<=MAXERR)flags[0]|=8;
    else if((n.scalPr(v.scal(1./l)))>MAXERR)flags[0]|=1;
    v=pp.sub(c).vecPr(a.sub(c));
    l=v.len();
    if(l<=MAXERR)flags[0]|=16;
    else if((n.scalPr(v.scal(1./l)))>MAXERR)flags[0]|=2;
    v=pp.sub(a).vecPr(b.sub(a));
    l=v.len();
    if(l<=MAXERR)flags[0]|=32;
    else if((n.scalPr(v.scal(1./l)))>MAXERR)flags[0]|=4;
    if(flags[0]>=8 && (flags[0]&7)>0)	flags[0]&=7;
    return d;
  }



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @param c xPoint3D
   * @return int
   */
	public int rechtsAreaP(xPoint3D a,xPoint3D b,xPoint3D c) {
		double d=distAreaP(a,b,c);
		int fl=-2;
		// The sign of the distance within ±MAXERR decides the side. For a point in the plane, the
		// result is 0 only when the three normalised cross products agree. Otherwise it returns
		// -2, undetermined.
		if(d>MAXERR)fl=1;
		else if(d<-MAXERR)fl=-1;
		else	{
      xPoint3D ac=a.add(c);
      xPoint3D ab=a.add(b);
      xPoint3D v1=b.vecPr(sub(a)).norm();
      xPoint3D v2=c.sub(b).vecPr(sub(ab)).norm();
      xPoint3D v3=c.neg().vecPr(sub(ac)).norm();
      if(v1.sub(v2).len()<=MAXERR &&
				 v2.sub(v3).len()<=MAXERR &&
				 v3.sub(v1).len()<=MAXERR) fl=0;
      else fl=-2;
			}
		return fl;
	}



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @param c xPoint3D
   * @param MAXERR double
   * @return int
   */
  public int rechtsAreaP(xPoint3D a,xPoint3D b,xPoint3D c,double MAXERR) {
    double d=distAreaP(a,b,c);
    int fl=-2;
    if(d>MAXERR)fl=1;
    else if(d<-MAXERR)fl=-1;
    else	{
      xPoint3D ac=a.add(c);
      xPoint3D ab=a.add(b);
      xPoint3D v1=b.vecPr(sub(a)).norm();
      xPoint3D v2=c.sub(b).vecPr(sub(ab)).norm();
      xPoint3D v3=c.neg().vecPr(sub(ac)).norm();
      if(v1.sub(v2).len()<=MAXERR &&
         v2.sub(v3).len()<=MAXERR &&
         v3.sub(v1).len()<=MAXERR) fl=0;
      else fl=-2;
    }
    return fl;
  }



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @param c xPoint3D
   * @return int
   */
	public int rechtsArea(xPoint3D a,xPoint3D b,xPoint3D c) {
		double d=distArea(a,b,c);
		int fl=-2;
		if(d>MAXERR)fl=1;
		else if(d<-MAXERR)fl=-1;
		else	{
      // For a point in the plane these are each zero or ±n. All three are equal only when the
      // point lies on the same side of every edge, that is, inside the triangle with its winding.
      // Zero-length vectors become NaN, and NaN comparisons fail, which gives -2.
      xPoint3D v1=b.sub(a).vecPr(sub(a)).norm();
      xPoint3D v2=c.sub(b).vecPr(sub(b)).norm();
      xPoint3D v3=a.sub(c).vecPr(sub(c)).norm();
      if(v1.sub(v2).len()<=MAXERR &&
				 v2.sub(v3).len()<=MAXERR &&
				 v3.sub(v1).len()<=MAXERR) fl=0;
      else fl=-2;
			}
		return fl;
	}



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @param c xPoint3D
   * @param MAXERR double
   * @return int
   */
  public int rechtsArea(xPoint3D a,xPoint3D b,xPoint3D c,double MAXERR) {
    double d=distArea(a,b,c);
    int fl=-2;
    if(d>MAXERR)fl=1;
    else if(d<-MAXERR)fl=-1;
    else	{
      xPoint3D v1=b.sub(a).vecPr(sub(a)).norm();
      xPoint3D v2=c.sub(b).vecPr(sub(b)).norm();
      xPoint3D v3=a.sub(c).vecPr(sub(c)).norm();
      if(v1.sub(v2).len()<=MAXERR &&
         v2.sub(v3).len()<=MAXERR &&
         v3.sub(v1).len()<=MAXERR) fl=0;
      else fl=-2;
    }
    return fl;
  }



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @return int
   */
	public int onGerade(xPoint3D a,xPoint3D b) {
    int c=-1;
    xPoint3D p=sub(a).vecPr(b.sub(a));

		// A cross product of length MAXERR or less counts as collinear. The sign of
		// (this-a)·(this-b) then separates the cases. A negative value means between a and b.
		// Exactly zero means on an end point, and the comparison has no tolerance. A positive
		// value means beyond an end.
		if(Math.abs(p.len())>MAXERR) return c;
		if(sub(a).scalPr(sub(b))>0.) c=-2;
		else if(sub(a).scalPr(sub(b))==0.) c=0;
		else c=1;

    return c;
	}



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @param c xPoint3D
   * @return int
   */
	public int insideTriangle(xPoint3D a,xPoint3D b,xPoint3D c) {
		int c0=-1;
		int[] fl=new int[1];
		double d=distArea(a,b,c,fl);

		// The point must lie in the plane within MAXERR. Otherwise the flags would describe its
		// projection, not the point itself.
		if(Math.abs(d)>MAXERR) return c0;
		// on an edge or corner
		if(fl[0]>=8) {
			c0=0;
			return c0;
		}

		// The value 7 means all three side bits are set, which is strictly inside. The value 0
		// occurs when every cross product points against n. Any other mix of side bits leaves -1.
		if(fl[0]==0 || fl[0]==7) {
			c0=1;
		}

    return c0;
	}



  /**
   * 
   * @param a xPoint3D
   * @param b xPoint3D
   * @param c xPoint3D
   * @param d xPoint3D
   * @return int
   */
	public int insideTetraeder(xPoint3D a,xPoint3D b,xPoint3D c,xPoint3D d) {
    int a0,a1,a2,a3;
    int c0=0;

		a0=rechtsArea(a,b,c);
		a1=rechtsArea(a,d,b);
		a2=rechtsArea(c,d,a);
		a3=rechtsArea(c,b,d);

		// If any face reports 0, the point lies on the boundary, and the method returns 0. Any -2
		// gives -1. It returns 1 only when the point is on the same side of all four faces, so the
		// face orderings must keep a consistent winding.
		if(a0!=0 && a1!=0 && a2!=0 && a3!=0) {
      c0=-1;
			if(a0==-2 || a1==-2 || a2==-2 || a3==-2)return c0;
			if(a0==a1 && a1==a2 && a2==a3)c0=1;
		}

		return c0;
	}



  /**
   *
   * @return String
   */
  public String toString() {
  	return "("+x+", "+y+", "+z+")";
  }



  /* **********************************************************************************
   * Stuff For Straight Line And Plane Intersection And Point in Triangle
   *************************************************************************************/
	// intersection of line p0+t*p1 with plane v0+u*v1+v*v2, null if there is none
	public static xPoint3D planeLine(xPoint3D p0, xPoint3D p1,
																	 xPoint3D v0, xPoint3D v1, xPoint3D v2) {
		xMatrix m;
		xPoint3D p=null;

		// The columns are v1, v2 and -p1, so solving M·(u,v,t) = p0-v0 gives v0+u v1+v v2 = p0+t
		// p1.
		m=new xMatrix(new double[][] {
			v1.getvect(),
			v2.getvect(),
			p1.neg().getvect(),
			}).trn();

		try{
			m=m.inv();
			xVector x0=new xVector(p0.sub(v0).getvect());
			xVector uvt=new xVector(m.mul(x0.trn()));
			p=p1.scal(uvt.get(2)).add(p0);
		}catch(IllegalArgumentException e){}

		return p;
	}



  /**
   * Intersection of line p0+t*p1 with plane v0+u*v1+v*v2
   * @param p0 xPoint3D
   * @param p1 xPoint3D
   * @param v0 xPoint3D
   * @param v1 xPoint3D
   * @param v2 xPoint3D
   * @param uvt xPoint3D - receives u,v,t
   * @return xPoint3D
   */
  public static xPoint3D planeLine(xPoint3D p0, xPoint3D p1,
                                   xPoint3D v0, xPoint3D v1, xPoint3D v2,xPoint3D uvt) {
    xMatrix m;
    xPoint3D p=null;

    m=new xMatrix(new double[][] {
      v1.getvect(),
      v2.getvect(),
      p1.neg().getvect(),
      }).trn();

    try{
      m=m.inv();
      xVector x0=new xVector(p0.sub(v0).getvect());
      // uvt is overwritten with u, v and t, and its z coordinate holds t. It is not written when
      // no intersection exists.
      uvt.set(m.mul(x0.trn()).getmatrix());
      p=p1.scal(uvt.z);
      p=p.add(p0);
    }catch(IllegalArgumentException e){}

    return p;
  }



  /**
   * Triangle/line intersection test routine,
   * line through ori and dir, triangle v0_v1_v2
   * @param ori xPoint3D
   * @param dir xPoint3D
   * @param v0 xPoint3D
   * @param v1 xPoint3D
   * @param v2 xPoint3D
   * @return int
   */
	public static int lineTriangleHit(xPoint3D ori,xPoint3D dir,xPoint3D v0,xPoint3D v1,xPoint3D v2) {
	  return lineTriangleHit(ori,dir,v0,v1,v2,MAXERR);
	}



  /**
   * Triangle/line intersection test routine,
   * line through ori and dir, triangle v0_v1_v2
   * @param ori xPoint3D
   * @param dir xPoint3D
   * @param v0 xPoint3D
   * @param v1 xPoint3D
   * @param v2 xPoint3D
   * @param MAXERR double
   * @return int
   */
	public static int lineTriangleHit(xPoint3D ori,xPoint3D dir,xPoint3D v0,xPoint3D v1,xPoint3D v2,double MAXERR) {
		// Here dir is a second point on the line, not a direction, so the direction is dir-ori.
		// The plane is given by the triangle vertices.
		xPoint3D p=planeLine(ori,dir.sub(ori),v0,v1.sub(v0),v2.sub(v0));
		xPoint3D p0,p1,p2;
		xPoint3D e0,e1,e2;
		int fl=1;

		if(p==null) return -1;
		p0=v0.sub(p);
		p1=v1.sub(p);
		p2=v2.sub(p);
		// Each cross product of vertex offsets from the hit point is normal to the plane. If all
		// of them point the same way as e0, the hit is inside. A length within MAXERR means p lies
		// on that edge's line, giving 0, even beyond the edge. An opposing one gives -1, but later
		// edges are still checked for 0.
		e0=p0.vecPr(p1);
		if(e0.len()<=MAXERR) return 0;
		fl=1;
		e1=p1.vecPr(p2);
		if(e1.len()<=MAXERR) return 0;
		if(e0.scalPr(e1)<0.) fl=-1;
		e2=p2.vecPr(p0);
		if(e2.len()<=MAXERR) return 0;
		if(e0.scalPr(e2)<0.) fl=-1;

		return fl;
	}

  /**
   * Triangle/line intersection test routine,
   * line through ori and dir, triangle v0_v1_v2
   * @param ori xPoint3D
   * @param dir xPoint3D
   * @param v0 xPoint3D
   * @param v1 xPoint3D
   * @param v2 xPoint3D
   * @param MAXERR double
   * @return Object[] - intersection point and result code
   */
  public static Object[] nlineTriangleHit(xPoint3D ori,xPoint3D dir,xPoint3D v0,xPoint3D v1,xPoint3D v2,double MAXERR) {
    // This works like lineTriangleHit, but also returns the intersection point. It holds null when
    // the line is parallel to the plane.
    xPoint3D p=planeLine(ori,dir.sub(ori),v0,v1.sub(v0),v2.sub(v0));
    xPoint3D p0,p1,p2;
    xPoint3D e0,e1,e2;
    int fl=1;
    Object[] retVal = new Object[2];

    if(p==null) {
      retVal[0] = null;
      retVal[1] = new Integer(-1);
      return retVal;
    }
    p0=v0.sub(p);
    p1=v1.sub(p);
    p2=v2.sub(p);
    e0=p0.vecPr(p1);
    if(e0.len()<=MAXERR) {
      retVal[0] = p;
      retVal[1] = new Integer(0);
      return retVal;
    }
    fl=1;
    e1=p1.vecPr(p2);
    if(e1.len()<=MAXERR) {
      retVal[0] = p;
      retVal[1] = new Integer(0);
      return retVal;
    }
    if(e0.scalPr(e1)<0.) fl=-1;
    e2=p2.vecPr(p0);
    if(e2.len()<=MAXERR) {
      retVal[0] = p;
      retVal[1] = new Integer(0);
      return retVal;
    }
    if(e0.scalPr(e2)<0.) fl=-1;

    retVal[0] = p;
    retVal[1] = new Integer(fl);
    return retVal;
  }
}
