/*
 * Reads a text table of a label column, an x column and up to 1024 curve columns, then plots the
 * first eight curves as coefficients of variation against sample volume, with the y axis running
 * from 0 to their largest value.
 */
package xjava.morph;

import xjava.display.xPlot;
import xjava.file.xTextFileReader;

// "pore size distribution"
public class xPSDmeanStdDev
	{
	public static void main(String[] args) {
		String path = "E:/Data/Example/xjava/morph/xPSDmeanStdDev.txt" ;
		if (args.length > 0)
			path = args[0] ;
		String dir = path.replace('\\','/') ;
		if (! dir.endsWith("/"))
			dir = dir + "/" ;

// read vals ----------------------------------------------------------
		int n = 1024 ;
		String format = "%s %f" ; // start with a string and a double
		for (int i=0; i<n; i++)
			format = format + " %f" ; // followed by further double values
		Object[] os = xTextFileReader.readData(dir, format, "#") ;
		int anz = 0 ;
		// Counts curve columns by stepping past the first two entries until one is null or the
		// array ends.
		while (anz+2<os.length && ((double[])os[anz+2]) != null)
			anz++ ;
		n = n < anz ? n : anz ;
		System.out.println("number of curves: "+n) ;

		String pses[] = (String[])os[0] ;
		double psds[] = (double[])os[1] ;
		double data[][] = new double[n][] ;
		int maxanz = 0 ;
		for (int j=0; j<n; j++) {
			data[j] = ((double[])os[j+2]) ;
			boolean allok = true ;
			for (int i=0; i<data[j].length; i++)
				if (new Double(data[j][i]).isNaN())
					allok = false ;
			// maxanz ends as one past the last curve free of NaN values; it only feeds the
			// printout and n.
			if (allok)
				maxanz = j+1 ;
			}
		System.out.println("maxanz "+maxanz) ;

		double maxporeVarcoeff = 0. ;
		n = maxanz ;
		// Only the first eight curves set the scale and get plotted, whatever n holds.
		int n3 = 8 ;
		for (int j=0; j<n3; j++)
			for (int i=0; i<data[j].length; i++)
				if (data[j][i] > maxporeVarcoeff)
					maxporeVarcoeff = data[j][i] ;
		System.out.println("maxporeVarcoeff "+maxporeVarcoeff) ;


		xPlot plot = new xPlot("coefficients of variation") ;
		plot.unitX = "sample volume [um]" ;
		plot.unitY = "coefficient of variation [%]" ;
		plot.ylowhigh = new double[]{0,maxporeVarcoeff} ;
		plot.labPos = -1 ;
		plot.frame.setThick(1) ;
		for (int j=0; j<n3; j++)
			plot.plotVals(psds,data[j]) ;
		plot.frame.setSize(1600, 1000) ;
		plot.frame.exitOnClose = true ;
		plot.frame.setLocation(20, 20) ;
		}
	}
