/*
 * Holds three public double coordinates, each zero until assigned.
 */
package xjava.xDiverse.Gamut;

class nxLab 
{
	public double LL;
	public double aa;
	public double bb;
}
