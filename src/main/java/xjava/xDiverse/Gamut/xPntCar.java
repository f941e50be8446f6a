package xjava.xDiverse.Gamut;

//
//	a simple point class for
//	cartesian coordinates
//

class xPntCar  
{
	/**
	 * Fields are public and read directly; there are no accessors.
	 */
	public double xx;
	public double yy;
}
