package xjava.xDiverse.Gamut;

//
//	a simple point class for
//	polar coordinates
//

public class xPntPol 
{
	/**
	 * rr is the radius (chroma) and ww the angle in radians (hue).
	 */
	public double rr;
	public double ww;
}
