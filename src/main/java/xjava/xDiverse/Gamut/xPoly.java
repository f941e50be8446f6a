package xjava.xDiverse.Gamut;

import xjava.math.xMath;

//
//	implementation to represent
//	lineare spline as a crooked line
//	described by points (L,a,b)
//

public class xPoly
{
	public int key;
	public double LL, aa, bb;
	public double hh;

	public xPoly next;

	public xPoly()
	{
		key = 0;
		LL  = 0;
		aa  = 0;
		bb  = 0;
		hh  = 0;
		// A lone node points to itself, so the list is always a closed ring.
		next= this;
	}

	public xPoly(int key, double LL, double aa, double bb)
	{
		this.key= key;
		this.LL = LL;
		this.aa = aa;
		this.bb = bb;
		next = this;
		hh = xMath.atan(aa,bb);
	}

	public xPoly insertAfter(int key, double LL, double aa, double bb)	
	{	
		xPoly p = new xPoly();
		p.key = key;
		p.LL  = LL;
		p.aa  = aa;
		p.bb  = bb;
		p.hh = xMath.atan(aa,bb);
		p.next = this.next;
		this.next = p;
		return p;
	}

	/**
	 * Unlinks the following node; on a one-node ring this leaves the node pointing to itself.
	 */
	public void deleteAfter()	
	{	
		this.next = this.next.next;
	}

	//
	//	intersection of the crooked line with
	//	the ray in direction of the hue angle sP.ww
	//
	public xPntPol schnittPolyVektor(xPntPol sP)
	{
		xPntPol rE = new xPntPol();
		boolean started = false;

		xPoly cP = this;

		boolean hit=false;
		// Walks the ring once from this node until it comes back to the node with key 0.
		while (!hit && ((started == false) || (cP.key != 0)))
		{
			started = true;

			//
			//	get two following points and
			//	ev. change it
			//
			double	hh1 = cP.hh, 
				hh2 = cP.next.hh;

			// Shifts one hue by 2π when the pair crosses the wrap, so hh2 <= hh1 can bracket the
			// ray.
			if(hh1 - hh2 >  Math.PI) hh1 -= 6.28318530718;
			if(hh2 - hh1 >  Math.PI) hh2 -= 6.28318530718;
				
			// The second test catches ray hues that lie one turn above the shifted interval.
			if( (hh2 <= sP.ww && sP.ww <= hh1) ||
			    (hh2 <= sP.ww-6.28318530718 && sP.ww-6.28318530718 <= hh1) 
		   	)
			{
				// Radius at which the ray meets the segment from cP to cP.next, solved from the
				// line equation in (a,b).
				rE.rr = (
					(cP.aa * (cP.next.bb - cP.bb) -
				 	 cP.bb * (cP.next.aa - cP.aa)) /
				 	((cP.next.bb - cP.bb) * Math.cos(sP.ww) -
				 	 (cP.next.aa - cP.aa) * Math.sin(sP.ww))
					 );
				 rE.ww = sP.ww;
				 hit=true;
			}
			cP = cP.next;
		}
		// Zero radius means no segment brackets this hue.
		if(!hit) {rE.rr=0; rE.ww=0;}

		return rE;
	}
}
