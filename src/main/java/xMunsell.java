import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.util.Arrays;

import xjava.colorimetry.xLab;
import xjava.geometry.xTetraeder;
import xjava.geometry.xVect;

/**
 * Converts between Munsell values and Lab values by barycentric interpolation inside a tetrahedron
 * of nearby table support points, searched in polar coordinates (L, chroma radius, hue angle).
 */
public class xMunsell {

/************************************************************************************************/

/** Faktor zum Skalieren der Hellligkeit */
public static final double faktLL = 10;
/** Multiplikationsfaktor fuer die Sattigung */
public static final double faktSat = 10;
/** Multiplikationsfaktor fuer den Winkel */
public static final double faktAlf = Math.PI/20;

/************************************************************************************************/

/** Anzahl der Stuetzpunkte bei der Farbinterpolation */
private static final int NUMSTUTZ = 4;

/** Tabelle der Stuetzpunkte nach Polarkoordinaten */
private static PolTabs polTab;

/************************************************************************************************/

/**
 * Hauptroutine
 * 
 * @param argv Kommandozeilenparameter
 */
public static void main(String argv[])
{
	// Fixed sample colours for the test display; only laba1 is evaluated.
	xLab laba2 = new xLab(8.499371012120573, 2.6973344003836104, -76.40557911992522);
	xLab laba1 = new xLab(9.02, 35.68, -61.32);
	Frame af = new ApplicationFrame("MunsellTest")
	{
		public void paint(Graphics gr)
		{
			Graphics2D grt = (Graphics2D)gr;
			this.getSize();
			grt.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			grt.setPaint(Color.black);
			PolTabs pt = new PolTabs();
			// Plots only table entries inside a narrow Lab window around the sample colour, so the
			// picked support points stay visible.
			for (int i=0; i<MLabs.getlength(); ++i) if (MLabs.getlab(i).LL>6 && MLabs.getlab(i).LL<12 && MLabs.getlab(i).aa>20 && MLabs.getlab(i).aa<50 && MLabs.getlab(i).bb>-80 && MLabs.getlab(i).bb<-40)
			{
				// Munsell-Farben im Lab-Raum
				if (MLabs.getlab(i).LL <= 9) grt.setPaint(Color.black); else grt.setPaint(Color.blue);
				// Lab panel: x from lightness, y from b with the sign flipped so larger b is drawn
				// higher.
				double xx = 1000+3*MLabs.getlab(i).LL;
				double yy = 500-3*MLabs.getlab(i).bb;
				grt.draw(new Ellipse2D.Double(xx,yy,5,5));
			}
			// The loop bound comes from the polar table but the filter reads MLabs, so the two
			// tables must share order and length.
			for (int i=0; i<pt.getlength(); ++i) if (MLabs.getlab(i).LL>6 && MLabs.getlab(i).LL<12 && MLabs.getlab(i).aa>20 && MLabs.getlab(i).aa<50 && MLabs.getlab(i).bb>-80 && MLabs.getlab(i).bb<-40)
			{
				// Munsell-Farben in Polarkoordinaten
				if (MLabs.getlab(i).LL <= 9) grt.setPaint(Color.black); else grt.setPaint(Color.blue);
				double xx = 10+20*pt.getlab(i).LL/faktLL;
				// Polar panel: the bb field of the polar table holds the hue angle, scaled to
				// screen by faktAlf.
				double yy = 100+20*pt.getlab(i).bb/(faktAlf);
				grt.draw(new Ellipse2D.Double(xx,yy,5,5));
			}
			xLab laba = new xLab(laba1.LL, laba1.aa, laba1.bb);
			System.out.println(laba.toStr());
			int[] stuetz = xGetNearest(laba,false,NUMSTUTZ);
			// Ends the program if no support points come back.
			if (stuetz == null) System.exit(0);
			grt.setPaint(Color.green);
			for (int i=0; i<NUMSTUTZ; ++i)
			{
				System.out.println("raus: "+MLabs.getlab(stuetz[i]).LL+", "+MLabs.getlab(stuetz[i]).aa+", "+MLabs.getlab(stuetz[i]).bb);
				double xx = 1000+3*MLabs.getlab(stuetz[i]).LL;
				double yy = 500-3*MLabs.getlab(stuetz[i]).bb;
				grt.draw(new Ellipse2D.Double(xx,yy,5,5));
				xx = 10+20*pt.getlab(stuetz[i]).LL/faktLL;
				yy = 100+20*pt.getlab(stuetz[i]).bb/faktAlf;
				grt.draw(new Ellipse2D.Double(xx,yy,5,5));
			}
			double[] pole = xCartPol.Cart2Pol(laba.aa, laba.bb);
			System.out.println("laba(a,b): "+laba.aa+", "+laba.bb);
			System.out.println("lappi(r,phi): "+pole[0]+", "+pole[1]);
			grt.setPaint(Color.red);
			double xx = 1000+3*laba.LL;
			double yy = 500-3*laba.bb;
			grt.draw(new Ellipse2D.Double(xx,yy,5,5));
			xx = 10+20*laba.LL/faktLL;
			yy = 100+20*pole[1]/faktAlf;
			grt.draw(new Ellipse2D.Double(xx,yy,5,5));
		}
	};
	af.setLocation(0,0);
	af.setSize(1500,1100);
	af.setVisible(true);
}

/************************************************************************************************/

private static boolean initialized1 = false;
/**
 * Guards a second PolTabs build in xGetNearest, so polTab is rebuilt once even when initialized1
 * was already set elsewhere.
 */
private static boolean initialized2 = false;

/**
 * Wandelt Munsell-Farbe in a*b* Farbe um
 * 
 * @param laba MuensellFarbe in a*b*
 * @return a*b*-Farbe
 */
public static xLab xMunsell2Lab(xLab laba)
{
	// Lazy setup: MLabs must be filled before PolTabs is built from it.
	if (!initialized1) { MLabs.init(); polTab = new PolTabs(); initialized1 = true; }
	xLab hilf = new xLab();
	xLab[] laby = new xLab[NUMSTUTZ];
	xLab[] mlaby = new xLab[NUMSTUTZ];
	// With munsell true, the neighbours are searched among the Munsell entries and their Lab
	// partners serve as values to interpolate.
	int[] stuetz = xGetNearest(laba,true,NUMSTUTZ);
	for (int j=0; j<NUMSTUTZ; ++j)
	{
		laby[j] = new xLab();
		laby[j].LL = MLabs.getlab(stuetz[j]).LL;
		laby[j].aa = MLabs.getlab(stuetz[j]).aa;
		laby[j].bb = MLabs.getlab(stuetz[j]).bb;
		mlaby[j] = new xLab();
		mlaby[j].LL = MLabs.getmlab(stuetz[j]).LL;
		mlaby[j].aa = MLabs.getmlab(stuetz[j]).aa;
		mlaby[j].bb = MLabs.getmlab(stuetz[j]).bb;
	}
	// Only the first four support points are used, so NUMSTUTZ must be at least 4.
	hilf = xff(laba, laby[0], laby[1], laby[2], laby[3], mlaby[0], mlaby[1], mlaby[2], mlaby[3]);
	return hilf;
}

/**
 * Wandelt a*b*-Farbe in Munsell-Farbe um
 * 
 * @param laba a*b* Farbwert
 * @return Munsell-Farbe
 */
public static xLab xLab2Munsell(xLab laba)
{
	if (!initialized1) { MLabs.init(); polTab = new PolTabs(); initialized1 = true; }
	xLab hilf = new xLab();
	xLab[] mlaby = new xLab[NUMSTUTZ];
	xLab[] laby = new xLab[NUMSTUTZ];
	// Neighbours are searched among the Lab entries and their Munsell partners are interpolated.
	int[] stuetz = xGetNearest(laba,false,NUMSTUTZ);
	for (int j=0; j<NUMSTUTZ; ++j)
	{
		mlaby[j] = new xLab();
		mlaby[j].LL = MLabs.getmlab(stuetz[j]).LL;
		mlaby[j].aa = MLabs.getmlab(stuetz[j]).aa;
		mlaby[j].bb = MLabs.getmlab(stuetz[j]).bb;
		laby[j] = new xLab();
		laby[j].LL = MLabs.getlab(stuetz[j]).LL;
		laby[j].aa = MLabs.getlab(stuetz[j]).aa;
		laby[j].bb = MLabs.getlab(stuetz[j]).bb;
	}
	hilf = xff(laba,mlaby[0],mlaby[1],mlaby[2],mlaby[3], laby[0],laby[1],laby[2],laby[3]);
	return hilf;
}

/**
 * Interpoliert Farbwert der Punkte laba aus den naechsten Stuetzstellen
 * laba - eigenlicher Eingabepunkt
 * f1, f2, f3, f4 - naechste Stuetzstellen
 * 
 * @param laba Eingabepunkt
 * @param p1 Wert am Punkt Nr.1
 * @param p2 Wert am Punkt Nr.2
 * @param p3 Wert am Punkt Nr.3
 * @param p4 Wert am Punkt Nr.4
 * @param f1 lab-Raumpunkt Nr.1
 * @param f2 lab-Raumpunkt Nr.2
 * @param f3 lab-Raumpunkt Nr.3
 * @param f4 lab-Raumpunkt Nr.4
 * @return interpolierter Wert an der Stelle laba
 */
public static xLab xff(xLab laba, xLab p1, xLab p2, xLab p3, xLab p4, xLab f1, xLab f2, xLab f3, xLab f4)
{
	xLab hilf = new xLab();
	double[] grund = xrf(laba.LL, laba.aa, laba.bb, f1.LL, f2.LL, f3.LL, f4.LL,
						                                         f1.aa, f2.aa, f3.aa, f4.aa,
						                                         f1.bb, f2.bb, f3.bb, f4.bb);
	// The four weights sum to 1 for a non-degenerate tetrahedron, so the result reproduces p1..p4
	// at f1..f4 exactly.
	hilf.LL = grund[0]*p1.LL+grund[1]*p2.LL+grund[2]*p3.LL+grund[3]*p4.LL;
	hilf.aa = grund[0]*p1.aa+grund[1]*p2.aa+grund[2]*p3.aa+grund[3]*p4.aa;
	hilf.bb = grund[0]*p1.bb+grund[1]*p2.bb+grund[2]*p3.bb+grund[3]*p4.bb;
	return hilf;
}

/**
 * Interpoliert Farbwert der Punkte (L, a, b) aus den naechsten Stuetzstellen
 * (L, a, b) - eigenlicher Eingabepunkt
 * (xx, yy, zz) - naechste Stuetzstellen
 * 
 * @param L Parameter x Eingabepunkt
 * @param a Parameter y Eingabepunkt
 * @param b Parameter z Eingabepunkt
 * @param f1 Wert am Punkt Nr.1
 * @param f2 Wert am Punkt Nr.2
 * @param f3 Wert am Punkt Nr.3
 * @param f4 Wert am Punkt Nr.4
 * @param xx1 Parameter x Raumpunkt Nr.1
 * @param xx2 Parameter x Raumpunkt Nr.2
 * @param xx3 Parameter x Raumpunkt Nr.3
 * @param xx4 Parameter x Raumpunkt Nr.4
 * @param yy1 Parameter y Raumpunkt Nr.1
 * @param yy2 Parameter y Raumpunkt Nr.2
 * @param yy3 Parameter y Raumpunkt Nr.3
 * @param yy4 Parameter y Raumpunkt Nr.4
 * @param zz1 Parameter z Raumpunkt Nr.1
 * @param zz2 Parameter z Raumpunkt Nr.2
 * @param zz3 Parameter z Raumpunkt Nr.3
 * @param zz4 Parameter z Raumpunkt Nr.4
 * @return interpolierter Wert an der Stelle (L, a, b)
 */
public static double xff(double L, double a, double b, double f1, double f2, double f3, double f4,
						                                                      double xx1, double xx2, double xx3, double xx4,
						                                                      double yy1, double yy2, double yy3, double yy4,
						                                                      double zz1, double zz2, double zz3, double zz4)
{
	double hilf;
	double[] grund = xrf(L, a, b, xx1, xx2, xx3, xx4, yy1, yy2, yy3, yy4, zz1, zz2, zz3, zz4);
	hilf = grund[0]*f1+grund[1]*f2+grund[2]*f3+grund[3]*f4;
	return hilf;
}

/**
 * Interpoliert die Basisfunktionen der Raumpunkte der naechsten Stuetzstellen
 * (L, a, b) - eigenlicher Eingabepunkt
 * (xx, yy, zz) - naechste Stuetzstellen
 * 
 * @param L Parameter x Eingabepunkt
 * @param a Parameter y Eingabepunkt
 * @param b Parameter z Eingabepunkt
 * @param xx1 Parameter x Raumpunkt Nr.1
 * @param xx2 Parameter x Raumpunkt Nr.2
 * @param xx3 Parameter x Raumpunkt Nr.3
 * @param xx4 Parameter x Raumpunkt Nr.4
 * @param yy1 Parameter y Raumpunkt Nr.1
 * @param yy2 Parameter y Raumpunkt Nr.2
 * @param yy3 Parameter y Raumpunkt Nr.3
 * @param yy4 Parameter y Raumpunkt Nr.4
 * @param zz1 Parameter z Raumpunkt Nr.1
 * @param zz2 Parameter z Raumpunkt Nr.2
 * @param zz3 Parameter z Raumpunkt Nr.3
 * @param zz4 Parameter z Raumpunkt Nr.4
 * @return Basisfunktionswerte an der Stelle (L, a, b)
 */
public static double[] xrf(double L, double a, double b, double xx1, double xx2, double xx3, double xx4,
					                                                                      double yy1, double yy2, double yy3, double yy4,
					                                                                      double zz1, double zz2, double zz3, double zz4)
{
	// Baryzentrische Koordinaten des Eingabepunkts im Tetraeder der vier Raumpunkte
	double[] hilf = new double[4];
	double det,g0c,g0L,g0a,g0b,g1c,g1L,g1a,g1b,g2c,g2L,g2a,g2b,g3c,g3L,g3a,g3b;
	// Six times the signed tetrahedron volume; zero when the four points are coplanar, which makes
	// every weight infinite or NaN.
	det = xx2*yy3*zz1-xx2*yy4*zz1-xx1*yy3*zz2+xx1*yy4*zz2-xx2*yy1*zz3+xx1*yy2*zz3-xx1*yy4*
		zz3+xx2*yy4*zz3+xx4*(yy2*zz1-yy3*zz1-yy1*zz2+yy3*zz2+yy1*zz3-yy2*zz3)+xx2*yy1*zz4-
		xx1*yy2*zz4+xx1*yy3*zz4-xx2*yy3*zz4+xx3*(yy4*zz1+yy1*zz2-yy4*zz2-yy1*zz4+yy2*(-zz1+
		zz4));
	// Each gNc plus gNL*L + gNa*a + gNb*b is the signed volume with vertex N+1 replaced by the
	// input point; e.g. the input at vertex 1 gives weights 1, 0, 0, 0.
	g0c = xx4*yy3*zz2-xx3*yy4*zz2-xx4*yy2*zz3+xx2*yy4*zz3+xx3*yy2*zz4-xx2*yy3*zz4;
	g0L = yy4*(zz2-zz3)+yy2*(zz3-zz4)+yy3*(-zz2+zz4);
	g0a = xx4*(-zz2+zz3)+xx3*(zz2-zz4)+xx2*(-zz3+zz4);
	g0b = xx4*(yy2-yy3)+xx2*(yy3-yy4)+xx3*(-yy2+yy4);
	g1c = -xx4*yy3*zz1+xx3*yy4*zz1+xx4*yy1*zz3-xx1*yy4*zz3-xx3*yy1*zz4+xx1*yy3*zz4;
	g1L = yy4*(-zz1+zz3)+yy3*(zz1-zz4)+yy1*(-zz3+zz4);
	g1a = xx4*(zz1-zz3)+xx1*(zz3-zz4)+xx3*(-zz1+zz4);
	g1b = xx4*(-yy1+yy3)+xx3*(yy1-yy4)+xx1*(-yy3+yy4);
	g2c = xx4*yy2*zz1-xx2*yy4*zz1-xx4*yy1*zz2+xx1*yy4*zz2+xx2*yy1*zz4-xx1*yy2*zz4;
	g2L = yy4*zz1+yy1*zz2-yy4*zz2-yy1*zz4+yy2*(-zz1+zz4);
	g2a = xx4*(-zz1+zz2)+xx2*(zz1-zz4)+xx1*(-zz2+zz4);
	g2b = xx4*(yy1-yy2)+xx1*(yy2-yy4)+xx2*(-yy1+yy4);
	g3c = -xx3*yy2*zz1+xx2*yy3*zz1+xx3*yy1*zz2-xx1*yy3*zz2-xx2*yy1*zz3+xx1*yy2*zz3;
	g3L = yy2*zz1-yy3*zz1-yy1*zz2+yy3*zz2+yy1*zz3-yy2*zz3;
	g3a = xx3*(zz1-zz2)+xx1*(zz2-zz3)+xx2*(-zz1+zz3);
	g3b = xx3*(-yy1+yy2)+xx2*(yy1-yy3)+xx1*(-yy2+yy3);
	hilf[0] = (g0c+g0L*L+g0a*a+g0b*b)/det;
	hilf[1] = (g1c+g1L*L+g1a*a+g1b*b)/det;
	hilf[2] = (g2c+g2L*L+g2a*a+g2b*b)/det;
	hilf[3] = (g3c+g3L*L+g3a*a+g3b*b)/det;
	return hilf;
}

/**
 * Bestimmt die naechsten Stuetzstellen einer Farbe
 * 
 * @param laba Farbwert
 * @param munsell Ist der Farbwert in Munsell-Farben (<code>true</code>), oder in a*b*-Farben (<code>false</code>)
 * @param num Anzahl der benoetigten Stuetzstellen
 * @return Feld der (num) naechsten Stuetzstellen
 */
public static int[] xGetNearest(xLab laba, boolean munsell, int num)
{
	if (!initialized1) { MLabs.init(); polTab = new PolTabs(); initialized1 = true; }
	if (!initialized2) { polTab = new PolTabs(); initialized2 = true; }
	double refll = 0;
	int[] stuetz = new int[num];
	double LL = laba.LL;
	// Distances are measured in polar form: r and phi replace a and b.
	double[] pole = xCartPol.Cart2Pol(laba.aa, laba.bb);
	double r = pole[0];
	double phi = pole[1];
	xLab[] laby;
	if (munsell) laby = polTab.mlab; else laby = polTab.lab;
	xdoubleIndex[] dst = new xdoubleIndex[laby.length];
	
	double add = 0.0;
	for (int i=0; i<laby.length; ++i)
	{
		// Wraps the hue difference into -pi..pi so that hues just either side of the zero angle
		// count as close.
		if (phi-laby[i].bb>Math.PI) add = -2*Math.PI; else if (phi-laby[i].bb<-Math.PI) add = 2*Math.PI; else add = 0.0;
		// Example: dL = 10, dr = 0, dphi = pi/20 gives sqrt(1 + 0 + 1), about 1.41.
		double dist = Math.sqrt((LL-laby[i].LL)/faktLL*(LL-laby[i].LL)/faktLL+(r-laby[i].aa)/faktLL*(r-laby[i].aa)/faktLL+(phi-laby[i].bb+add)/faktAlf*(phi-laby[i].bb+add)/faktAlf);
		dst[i] = new xdoubleIndex(dist,i);
	}
	// Relies on xdoubleIndex ordering by distance, ascending.
	Arrays.sort(dst);
	// Von den Grauwerten nur die ersten zwei mit unterschiedlicher Helligkeit behalten
	int j = 0;
	boolean weiter = true;
	// Entries with radius below 1 count as grey. After two grey values of different lightness,
	// each further grey is removed by shifting the rest of the list down one slot, and the same
	// slot is checked again while chromatic entries remain behind it.
	for (int i=0; i<dst.length && weiter; ++i) if (laby[dst[i].index].aa < 1)
	{
		if (j==0) { refll = laby[dst[i].index].LL; ++j; }
		else if (j==1 && laby[dst[i].index].LL != refll) ++j;
		else { weiter = false; for (int k=i; k<dst.length-1; ++k) { dst[k].wert = dst[k+1].wert; dst[k].index = dst[k+1].index; if (laby[dst[k].index].aa > 1) weiter = true; } if (weiter) --i; }
	}
	int jj1=0, jj2=1, jj3=2, jj4=3;
	boolean flag = false;
	double zeichen = 0;
	// First pass: among the 16 nearest entries, try vertex sets in increasing reach whose fourth
	// vertex is index i and the other three are lower; accept the first non-flat tetrahedron
	// containing the input point.
	for (int i=3; flag==false && i<16; ++i)
	{
		jj1 = 0; jj2 = 1; jj3 = 2; jj4 = i;
		while (flag==false && jj1<=i-3 && jj1<laby.length)
		{
			xTetraeder tetra = new xTetraeder(new xVect(laby[dst[jj1].index].LL, laby[dst[jj1].index].aa, xwrapAlf(phi, laby[dst[jj1].index].bb)), new xVect(laby[dst[jj2].index].LL, laby[dst[jj2].index].aa, xwrapAlf(phi, laby[dst[jj2].index].bb)), new xVect(laby[dst[jj3].index].LL, laby[dst[jj3].index].aa, xwrapAlf(phi, laby[dst[jj3].index].bb)), new xVect(laby[dst[jj4].index].LL, laby[dst[jj4].index].aa, xwrapAlf(phi, laby[dst[jj4].index].bb)));
			// Rejects near-flat tetrahedra, since their zero determinant would break the weights
			// in xrf.
			if (Math.abs(xVect.spatProd(tetra.xgetVertex(1).sub(tetra.xgetVertex(2)), tetra.xgetVertex(1).sub(tetra.xgetVertex(3)), tetra.xgetVertex(1).sub(tetra.xgetVertex(4)))) > 3E-3) flag = tetra.xisInside(new xVect(LL, r, phi)); else flag = false;
			if (flag == false && jj3<i-1) ++jj3; else if (flag==false && jj2<i-2) ++jj2; else if (flag==false) ++jj1;
		}
	}
	// Fallback when no containing tetrahedron is found: accept the first non-flat one, so the
	// result is extrapolated.
	if (flag == false)
	for (int i=3; flag==false && i<laby.length; ++i)
	{
		jj1 = 0; jj2 = 1; jj3 = 2; jj4 = i;
		while (flag==false && jj1<=i-3 && jj1<laby.length)
		{
			xTetraeder tetra = new xTetraeder(new xVect(laby[dst[jj1].index].LL, laby[dst[jj1].index].aa, laby[dst[jj1].index].bb), new xVect(laby[dst[jj2].index].LL, laby[dst[jj2].index].aa, laby[dst[jj2].index].bb), new xVect(laby[dst[jj3].index].LL, laby[dst[jj3].index].aa, laby[dst[jj3].index].bb), new xVect(laby[dst[jj4].index].LL, laby[dst[jj4].index].aa, laby[dst[jj4].index].bb));
			if (Math.abs(xVect.spatProd(tetra.xgetVertex(1).sub(tetra.xgetVertex(2)), tetra.xgetVertex(1).sub(tetra.xgetVertex(3)), tetra.xgetVertex(1).sub(tetra.xgetVertex(4)))) > 3E-3) flag = true; else flag = false;
			if (flag == false && jj3<i-1) ++jj3; else if (flag==false && jj2<i-2) ++jj2; else if (flag==false) ++jj1;
		}
	}
	stuetz[0] = dst[jj1].index;
	stuetz[1] = dst[jj2].index;
	stuetz[2] = dst[jj3].index;
	stuetz[3] = dst[jj4].index;
	// Further points beyond four are taken in distance order, skipping the chosen vertices.
	for (int i=NUMSTUTZ, k=0; i<num; ++k) if (k!=jj1 && k!=jj2 && k!=jj3 && k!=jj4) { stuetz[i] = dst[k].index; ++i; }
	return stuetz;
}

/**
 * Verschiebt den Winkel alf um 2*pi, so dass er hoechstens pi von phi entfernt liegt
 */
private static double xwrapAlf(double phi, double alf)
{
	if (phi-alf>Math.PI) return alf+2*Math.PI;
	if (phi-alf<-Math.PI) return alf-2*Math.PI;
	return alf;
}

}
