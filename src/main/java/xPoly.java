/**
 * Ein xPoly-Element
 *
 */
class xPoly {


	// --------------------------------
	// ------ Attributes
	// --------------------------------
	public int key;
	public double LL;
	public double aa, bb;   // Koordinaten
	public double hh;       // Winkel atan(aa, bb)
	public xPoly next;


	// --------------------------------
	// ------ Constructors
	// --------------------------------


	/** Konstruktor(en)
	 * @param key Schlüssel
	 * @param L Laeange
	 * @param a a-Koordinate
	 * @param b b-Koordinate
	 */
	public xPoly(int key, double L, double a, double b) {
		this.key = key;
		this.LL = L;
		this.aa = a;
		this.bb = b;
		// A single element forms a ring of one by pointing to itself.
		next = this;
		hh = xMath.atan(a, b);
	}


	/** Konstruktor(en)
	 */
	public xPoly() {
		this.key = 0;
		this.LL = 0;
		this.aa = 0;
		this.bb = 0;
		this.hh = 0;
		next = this;
	}


	// --------------------------------
	// ------ Public Methods
	// --------------------------------


	/**
	 * Einfuegen Element direkt zur Liste
	 * @param key Schluessel
	 * @param L Laenge
	 * @param a a-Koordinate
	 * @param b b-Koordinate
	 */
	public xPoly insertAfter(int key, double L, double a, double b) {
		xPoly n = new xPoly();
		n.key = key;
		n.LL = L;
		n.aa = a;
		n.bb = b;
		n.hh = xMath.atan(a, b);
		// The new element takes over the old successor before being linked in, so the ring stays
		// closed.
		n.next = next;
		next = n;
		return n;
	}


	/**
	 * Loeschen Element in der Liste
	 */
	public void deleteAfter() {
		// On a ring of one this leaves next pointing to itself.
		next = next.next;
	}



	/**
	 * schneidet das Polygon (dessen dieses Element entstammt) mit einem
	 * Vektor pol (von dessen 0 abgehend), der nur den Winkel ww, aber
	 * keine Laenge besitzt, liefert als Ergebnis den Schnittpunkt
	 * @param pol Vektor in Polardarstellung
	 * @return der Schnittpunkt des Vektors mit dem Polygon (0/0, falls keiner)
	 */
	public xPntPol schnittPolyVektor(xPntPol pol) {

		xPoly s;
		xPntPol q;
		boolean found, zstrt;
		double h, w;
		double upPI = 6.28318530718;        // 360 Grad


		// 1. Schleife ueber alle Polynomelemente
		found = false;
		zstrt = false;
		q = new xPntPol();
		s = this;
		// The walk starts at this element and stops on finding a hit or on reaching an element
		// with key 0 again; zstrt lets the first element pass even if its own key is 0. If no
		// element in the ring has key 0 and no edge matches, the loop never ends.
		while (!found && (!zstrt || (s.key != 0))) {
			zstrt = true;
			// muss hh untereinander verglichen werden ?
			h = s.hh;
			w = s.next.hh;

			// jetzt muessen also a und b ein Intervall definieren
			if (h > w) h -= upPI;
			w = pol.ww;
			// The ray angle is shifted by one turn when above the edge end, so it can fall inside
			// a wrapped interval; e.g. an edge from 350 to 10 degrees becomes -10 to 10, and a ray
			// at 355 becomes -5.
			if (w > s.next.hh) w -= upPI;
			if ((h <= w) && (w <= s.next.hh)) {

				// Wenn ja, dann Schnittpunkt berechnen:
				// Verallgemeinerte Form:
				// Polynomsegment Nr.i: (a1i,b1i), (a2i,b2i); i-tes Element
				// Vektor: w-Winkel
				// Die Berechnung erfolgt fuer zwei Vektoren (a1i,b1i) und (a2i,b2i)
				// mittels einer 2x2-Matrix
				// formaler Vektor, der wirklich geradeaus geht

				// rr = [a1i*(b2i-b1i)-b1i*(a2i-a1i)] /
				//          [(b2i-b1i)*cos(ww)-(a2i-a1i)*sin(ww)]

				q.rr = (s.aa * (s.next.bb - s.bb) - s.bb * (s.next.aa - s.aa)) /
					   ((s.next.bb - s.bb) * Math.cos(pol.ww) -
						(s.next.aa - s.aa) * Math.sin(pol.ww));

				q.ww = pol.ww;
				found = true;
			}
			s = s.next;
		}
		if (!found) {
			System.out.println("Scheisse: kein Schnittpunkt mit Polygon!");
			// With no hit the result is the origin, radius 0 and angle 0.
			q.rr = 0;
			q.ww = 0;
		}

		return q;
	}



} // ============================== E O F ======================================
