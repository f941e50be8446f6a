import java.io.PrintStream;

import xjava.colorimetry.xColorimetry;
import xjava.colorimetry.xSpectrum;

/** xJava: this class will produce a grid of Lab colors
 *  and print them out in xyY.
 */
public class xLabGrid {
	
	public static void main(String[] args) {
		
	 // illumination
	 xSpectrum wxyz = xColorimetry.lightIllumWeightsXYZ(340, 830, 1, "D50");
	 // The D50 weights from 340 to 830 in steps of 1 fix the white used below.
	 xColorimetry wxyzC = xColorimetry.XYZillumCIE(wxyz);
	
	 // print grid as (index, x, y, Y)
	 
	 
	 System.out.println("-10, 35, -35, 5");
	 double idx=0;
	 double LL=50;
	 // Fixed lightness 50; b steps -700 to 80 and a -200 to 680 by 20, giving 40 by 45 rows.
	 for(double bb=-700;bb<100;bb+=20){ 
	   for(double aa=-200;aa<700;aa+=20){ 
		xColorimetry L1 = new xColorimetry(LL, aa, bb, "Lab"); // L,a,b
		xColorimetry L2 = L1.Lab2XYZ(wxyzC).XYZ2xyY(); // transform to xyY
		PrintStream out = System.out;
		// Index counts up across the whole grid, row by row over a within each b.
		out.println(((int) idx++)+", "+L2.get(0)+", "+L2.get(1)+", "+L2.get(2));
	   }
	 }
	 
	}
}
