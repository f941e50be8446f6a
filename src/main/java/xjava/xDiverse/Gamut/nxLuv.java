package xjava.xDiverse.Gamut;

//
//	a simple point class for physiologic color quantities
//

class nxLuv 
{
	/**
	 * Fields keep the Lab names but hold L, u and v of a CIE L*u*v* color.
	 */
	public double LL;
	public double aa;
	public double bb;
}
