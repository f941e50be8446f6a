package xjava.morph;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xTimer;

// Hoshen-Kopelman cluster labelling (4-connectivity) based on a union-find label table.
public class xHoshenKopelman
	{
	private static final boolean DEBUG = false ;

	private int[] parents ;
	int nlabels = 0 ;

	public static void main (String argv[]) {
		Object imao[] = xImageVolIO.readImaI("E:/Data/Images/Example/uCT/S4/8label2d/045.tif") ;
		int[] iras = (int[])imao[0] ;
		int mx = ((int[])imao[1])[0] ;
		int my = ((int[])imao[1])[1] ;
		int numbits  = ((int[])imao[2])[0] ;
		int numbands = ((int[])imao[2])[1] ;
		System.out.println("image: mx = " + mx
			+ ", my = " + my
			+ ", numbits = " + numbits
			+ ", numbands = " + numbands) ;
		xDisplay.DispRgbIma(mx,my,iras,"original image",true) ;

		// Pure opaque black becomes background 0; every other pixel becomes foreground 1 for
		// labelling.
		for (int i=0; i<mx*my; i++) {
			if (iras[i] != 0xff000000)
				iras[i] = 1 ;
			else
				iras[i] = 0 ;
			}

		// Time starts negative so that adding the end time leaves the elapsed milliseconds.
		long startTime = - System.currentTimeMillis() ;
		int counter = 0 ;

// java code -----------------------------------------------------------------
		int anz = new xHoshenKopelman().labeln(mx,my,iras) ;

		startTime = startTime + System.currentTimeMillis() ;
		System.out.println("total processing time: " + xTimer.calcDHMS(startTime)) ;
		System.out.println("Number of clusters: " + anz) ;
		xDisplay.dispLabelImage(mx,my,iras,"label image",true) ;

// reference code ---------------------------------------------
		startTime = - System.currentTimeMillis() ;

		int[] relabels = xnLabeln.labeln(mx,my,iras,0,false) ;
		startTime = startTime + System.currentTimeMillis() ;
		System.out.println("total processing time: "
				+ xTimer.calcDHMS(startTime)) ;
// find maximum int labelnumber:
		int totalnumlabels = 0;
		for (int i=0; i<iras.length; i++)
			if (relabels[i] > totalnumlabels)
				totalnumlabels = relabels[i] ;
		System.out.println("Number of clusters alt: " + totalnumlabels) ;
		xDisplay.dispLabelImage(mx,my,relabels,"label image alt",true) ;

// altalt code ---------------------------------------------
		startTime = - System.currentTimeMillis() ;
		int[][] relabelsarray = xLabeln.bwLabeln(mx,my,iras,8) ;
		startTime = startTime + System.currentTimeMillis() ;
		System.out.println("total processing time: "
				+ xTimer.calcDHMS(startTime)) ;
// find maximum int labelnumber:
		totalnumlabels = 0;
		for (int i=0; i<iras.length; i++)
			if (relabelsarray[0][i] > totalnumlabels)
				totalnumlabels = relabelsarray[0][i] ;
		System.out.println("Number of clusters altalt: " + totalnumlabels) ;
		xDisplay.dispLabelImage(mx,my,relabelsarray[0],"label image altalt",true) ;
		}

	public void assertx(boolean b)
		{
		if (! b)
			throw new IllegalArgumentException("Error in xHoshenKopelman") ;
		}

	/**
	 * Hands out the next unused label, counting up from 1; parents[0] is the counter, so slot 0 is
	 * never a label and 0 stays background.
	 */
	public int makeSet()
		{
		parents[0]++ ;
		// The table holds at most nlabels-1 labels; more new clusters than that throw instead of
		// growing the table.
		assertx(parents[0] < nlabels) ;	// otherwise enlarge actual (parents) vector
		parents[parents[0]] = parents[0] ;
		return parents[0] ;
		}

	public void initialize(int nlabels_)
		{
		nlabels = nlabels_ ;
		if (DEBUG) System.out.println("ini: nlabels = " + nlabels) ;
		// All slots start at 0, so only labels handed out by makeSet are their own roots.
		parents = new int[nlabels] ;
		parents[0] = 0 ;
		}

	/**
	 * Joins the two trees by putting i's root under j's root, and returns j's root as the label
	 * for the pixel.
	 */
	public int union(int i, int j)
		{
		return (parents[find(i)] = find(j)) ;
		}

	/**
	 * Returns the root of i and points every label on the way straight at that root, so later
	 * lookups stay short.
	 */
	public int find(int i)
		{
		int r = i ;
		while (parents[r] != r)
			r = parents[r] ;
		// path compression
		while (parents[i] != i)
			{
			int j = parents[i] ;
			parents[i] = r ;
			i = j ;
			}
		return r ;
		}

	/**
	 * Labels the positive pixels of iras in place by 4-connectivity and returns the number of
	 * clusters; zero or negative pixels count as background and stay unchanged.
	 */
	public int labeln(int mx, int my, int[] iras)
		{
		boolean untbo ;
		// Capacity of half the pixels, rounded up, fits a checkerboard, the most clusters
		// 4-connectivity allows; one more slot is added, since slot 0 is the counter, e.g. a
		// 4x4 image gets 9 slots for at most 8 clusters.
		initialize((mx*my+1)/2 + 1) ;
		for (int y=0; y<my; y++) {
			for (int x=0; x<mx; x++) {
				// West and north neighbours are already labelled here, because pixels are visited
				// row by row.
				if (iras[x + y*mx] > 0)
					{
					// On the domain boundary, a taxicab/nonzero neighbor
					// that isn't on the domain will be treated as a 0.

					int west  = (x == 0) ? 0 : iras[x-1 + y   *mx] ;
					int north = (y == 0) ? 0 : iras[x   + (y-1)*mx] ;

					if (DEBUG) System.out.println("values: "+west+", "+north) ;
					if (west > 0)
						if (north > 0)
							untbo = true ;
						else
							untbo = false ;
					else
						untbo = false ;

					if (untbo) {
						// only possibility is both nodes are nonzero.
						if (DEBUG) System.out.println("Anfang union") ;
						// The pixel joins both clusters and takes the merged root label.
						iras[x + y*mx] = union(west, north) ;
						if (DEBUG) System.out.println("Ende union") ;
						}

					else if (west > 0 ^ north > 0)
						iras[x + y*mx] = (west > north) ?
							west : north ;
					else {
						if (DEBUG) System.out.println("value x,y = "+x+","+y
								 +" Anfang makeset") ;
						iras[x + y*mx] = makeSet() ;
						if (DEBUG) System.out.println("value = neue makeset") ;
						}
					}
				}
			}	//for y-loop

		// renumber the root labels consecutively; newlabels[0] counts the clusters
		int[] newlabels = new int[nlabels] ;
		for (int y=0; y<my; y++) {
			for (int x=0; x<mx; x++) {
				if (iras[x + y*mx] > 0)
					{
					int r = find(iras[x + y*mx]) ;
					if(DEBUG) System.out.println("value in find: "+r+" "+x+","+y) ;
					// Roots get new numbers in the order they are first met in the scan, so labels
					// run 1..count with no gaps.
					if (newlabels[r] == 0) {
						newlabels[0]++ ;
						newlabels[r] = newlabels[0] ;
						}
					iras[x + y*mx] = newlabels[r] ;
					}
				}
			}

		return newlabels[0] ;
		}
	}
