package xjava.colorimetry;

/** Holds a CIE Lab color value.
 */
public class xLab {
	
	public double LL;
	public double aa;
	public double bb;
	
	public xLab (){}
	
	/**
	 * Stores L, a and b unchanged; no range is checked.
	 */
	public xLab (double Lin, double ain, double bin){
		LL=Lin;
		aa=ain;
		bb=bin;
	}
	
	
	/**
	 * Formats as "(L, a, b)".
	 */
	public String toStr(){
		return("("+LL+", "+aa+", "+bb+")");
	}

}
