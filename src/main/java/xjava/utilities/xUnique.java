package xjava.utilities;

import java.util.Arrays;

/**
Bestimmt die eindeutigen Werte eines Arrays.
*/
public class xUnique {
	
			
	public static void main(String[] args) {
				
		// only int
		int[] vals = {1, 32, 64, 64, 32, 4, 8, 2, 4, 2, 2, 8, 16, 64, 4, 4};
		int[] uni = getUnique(vals);
		for (int i = 0; i < uni.length; i++)
			System.out.println(uni[i]);
		System.out.println();
		
		float scale = 0.3f;
		float[] vals2 = {0.3f, 0.1f, 0.7f, 1.0f, 0.2f, 0.6f, 0.9f, 0};
		float[] uni2 = getUnique(vals2, scale);
		for (int i = 0; i < uni2.length; i++)
			System.out.println(uni2[i]);
		System.out.println();
        // The Anz result is an Object pair: a value array and a parallel int array of counts.
        Object[] tmp = getUniqueAnz(vals2, scale);
        float[] countsFloat1 = (float[]) tmp[0];
        int[] counts1 = (int[]) tmp[1];
        for (int i = 0; i < countsFloat1.length; i++)
			System.out.println(countsFloat1[i] + ", " + counts1[i]);
		System.out.println();
		
		// The two rows have offset values so that the row merge with scale 0.3 can be seen in the
		// output.
		float[][] vals3 = {{0, 0.1f, 0.2f, 0.3f, 0.6f, 0.7f, 0.9f, 1.0f},	{0.05f, 0.15f, 0.25f, 0.35f, 0.65f, 0.75f, 0.95f, 1.05f}};
		float[] uni3 = getUnique(vals3, scale);
		for (int i = 0; i < uni3.length; i++)
			System.out.println(uni3[i]);
		System.out.println();	
		Object[] tmp2 = getUniqueAnz(vals3, scale);
        float[] countsFloat2 = (float[]) tmp2[0];
        int[] counts2 = (int[]) tmp2[1];
        for (int i = 0; i < countsFloat2.length; i++)
			System.out.println(countsFloat2[i] + ", " + counts2[i]);
		System.out.println();	
					
	} //main
	
	
	//========================================================================================
	//=== Exact
	//========================================================================================
	
	/**
	Bestimmt die eindeutigen Werte eines Arrays.
	@param	vals	Array bestehend aus Werten vom Typ 'byte'
	@return	Antwortet mit einem sortierten Array (aufsteigend) bestehend aus den eindeutigen Werten 'vals'.
	*/
	public static byte[] getUnique (byte[] vals) {
		
		// An empty input returns a new empty array, and a single element returns a copy. The
		// caller's array is never sorted in place.
		if (vals.length == 0) return new byte[0];
		if (vals.length == 1) return vals.clone();
		
		// The sort runs on a copy so that vals keeps its order for the caller.
		byte[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);
			
		int i, j = 1;
		for (i = 1; i < sorted.length; i++) {
			// Comparing against the last kept value at j - 1, instead of sorted[i - 1], is what
			// lets the front of the array double as the output while the loop reads further ahead.
			if (sorted[i] != sorted[j - 1]) { //unterschiedlich
				sorted[j] = sorted[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			}
		}
		
		byte[] ret = new byte[j]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		return ret;
	} //getUnique
	
	
	/**
	Bestimmt die eindeutigen Werte eines Arrays.
	@param	vals	Array bestehend aus Werten vom Typ 'short'
	@return	Antwortet mit einem sortierten Array (aufsteigend) bestehend aus den eindeutigen Werten 'vals'.
	*/
	public static short[] getUnique (short[] vals) {
		
		if (vals.length == 0) return new short[0];
		if (vals.length == 1) return vals.clone();
		
		short[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);
			
		int i, j = 1;
		for (i = 1; i < sorted.length; i++) {
			if (sorted[i] != sorted[j - 1]) { //unterschiedlich
				sorted[j] = sorted[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			}
		}
		
		short[] ret = new short[j]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		return ret;
	} //getUnique
	
	    
	/**
	Bestimmt die eindeutigen Werte eines Arrays.
	@param	vals	Array bestehend aus Werten vom Typ 'int'
	@return	Antwortet mit einem sortierten Array (aufsteigend) bestehend aus den eindeutigen Werten 'vals'.
	*/
	public static int[] getUnique (int[] vals) {
		
		if (vals.length == 0) return new int[0];
		if (vals.length == 1) return vals.clone();
		
		int[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);
			
		int i, j = 1;
		for (i = 1; i < sorted.length; i++) {
			if (sorted[i] != sorted[j - 1]) { //unterschiedlich
				sorted[j] = sorted[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			}
		}
		
		int[] ret = new int[j]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		return ret;
	} //getUnique
		
	
	/**
	Bestimmt die eindeutigen Werte eines Arrays.
	@param	vals	Array bestehend aus Werten vom Typ 'long'
	@return	Antwortet mit einem sortierten Array (aufsteigend) bestehend aus den eindeutigen Werten 'vals'.
	*/
	public static long[] getUnique (long[] vals) {
		
		if (vals.length == 0) return new long[0];
		if (vals.length == 1) return vals.clone();
		
		long[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);
			
		int i, j = 1;
		for (i = 1; i < sorted.length; i++) {
			if (sorted[i] != sorted[j - 1]) { //unterschiedlich
				sorted[j] = sorted[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			}
		}
		
		long[] ret = new long[j]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		return ret;
	} //getUnique
		

	/**
	Bestimmt die eindeutigen Werte eines Arrays.
	@param	vals	Array bestehend aus Werten vom Typ 'float'. Falls werte identisch ( == ), wird nur ein Eintrag im Ergebnis erzeugt.
	@return	Antwortet mit einem sortierten Array (aufsteigend) bestehend aus den eindeutigen Werten 'vals'.
	*/
	public static float[] getUnique (float[] vals) {
	
		if (vals.length == 0) return new float[0];
		if (vals.length == 1) return vals.clone();
		
		float[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);
			
		int i, j = 1;
		for (i = 1; i < sorted.length; i++) {
			// == on floats treats 0.0f and -0.0f as equal. Arrays.sort places -0.0f first, so that
			// one is kept. NaN never equals itself, so every NaN stays in the result.
			if (sorted[i] != sorted[j - 1]) { //unterschiedlich
				sorted[j] = sorted[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			}
		}
		
		float[] ret = new float[j]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		return ret;
	} //getUnique
	
	
	/**
	Bestimmt die eindeutigen Werte eines Arrays.
	@param	vals	Array bestehend aus Werten vom Typ 'double'. Falls werte identisch ( == ), wird nur ein Eintrag im Ergebnis erzeugt.
	@return	Antwortet mit einem sortierten Array (aufsteigend) bestehend aus den eindeutigen Werten 'vals'.
	*/
	public static double[] getUnique (double[] vals) {
	
		if (vals.length == 0) return new double[0];
		if (vals.length == 1) return vals.clone();
		
		double[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);
			
		int i, j = 1;
		for (i = 1; i < sorted.length; i++) {
			if (sorted[i] != sorted[j - 1]) { //unterschiedlich
				sorted[j] = sorted[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			}
		}
		
		double[] ret = new double[j]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		return ret;
	} //getUnique
	
	
	
	
	
	/**
	Bestimmt die eindeutigen Werte bei einer zweidimensionalen Struktur.
	@param	vals	Array bestehend aus Werten vom Typ 'byte[][]'
	@return	Antwortet mit einem sortierten eindimensionalen Array (aufsteigend) bestehend aus 
			max allen eindeutigen Werten. Eindeutigkeit bezieht sich dabei auf die Bildung neuer Klassen.
	*/
	public static byte[] getUnique (byte[][] vals) {		
				
		int sum = 0;
		// Each row is reduced first, so the concatenation holds at most one copy per value per row
		// before the final merge.
		byte[][] unique = new byte[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique(vals[i]);
			sum += unique[i].length;
		}
		
		byte[] sorted = new byte[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		// The final call sorts the concatenated row results and removes repeats between rows. An
		// empty vals or all-empty rows give an empty array.
		return getUnique(sorted);
	} //getUnique

	
	/**
	Bestimmt die eindeutigen Werte bei einer zweidimensionalen Struktur.
	@param	vals	Array bestehend aus Werten vom Typ 'short[][]'
	@return	Antwortet mit einem sortierten eindimensionalen Array (aufsteigend) bestehend aus 
			max allen eindeutigen Werten. Eindeutigkeit bezieht sich dabei auf die Bildung neuer Klassen.
	*/
	public static short[] getUnique (short[][] vals) {		
				
		int sum = 0;
		short[][] unique = new short[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique(vals[i]);
			sum += unique[i].length;
		}
		
		short[] sorted = new short[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique(sorted);
	} //getUnique
	
	
	/**
	Bestimmt die eindeutigen Werte bei einer zweidimensionalen Struktur.
	@param	vals	Array bestehend aus Werten vom Typ 'int[][]'
	@return	Antwortet mit einem sortierten eindimensionalen Array (aufsteigend) bestehend aus 
			max allen eindeutigen Werten. Eindeutigkeit bezieht sich dabei auf die Bildung neuer Klassen.
	*/
	public static int[] getUnique (int[][] vals) {		
				
		int sum = 0;
		int[][] unique = new int[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique(vals[i]);
			sum += unique[i].length;
		}
		
		int[] sorted = new int[sum];		
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique(sorted);
	} //getUnique
	
	
	/**
	Bestimmt die eindeutigen Werte bei einer zweidimensionalen Struktur.
	@param	vals	Array bestehend aus Werten vom Typ 'long[][]'
	@return	Antwortet mit einem sortierten eindimensionalen Array (aufsteigend) bestehend aus 
			max allen eindeutigen Werten. Eindeutigkeit bezieht sich dabei auf die Bildung neuer Klassen.
	*/
	public static long[] getUnique (long[][] vals) {		
				
		int sum = 0;
		long[][] unique = new long[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique(vals[i]);
			sum += unique[i].length;
		}
		
		long[] sorted = new long[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique(sorted);
	} //getUnique


	/**
	Bestimmt die eindeutigen Werte bei einer zweidimensionalen Struktur.
	@param	vals	Array bestehend aus Werten vom Typ 'float[][]'
	@return	Antwortet mit einem sortierten eindimensionalen Array (aufsteigend) bestehend aus 
			max allen eindeutigen Werten. Eindeutigkeit bezieht sich dabei auf die Bildung neuer Klassen.
	*/
	public static float[] getUnique (float[][] vals) {
				
		int sum = 0;
		float[][] unique = new float[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique(vals[i]);
			sum += unique[i].length;
		}
		
		float[] sorted = new float[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique(sorted);
	} //getUnique
	
	
	/**
	Bestimmt die eindeutigen Werte bei einer zweidimensionalen Struktur.
	@param	vals	Array bestehend aus Werten vom Typ 'double[][]'
	@return	Antwortet mit einem sortierten eindimensionalen Array (aufsteigend) bestehend aus 
			max allen eindeutigen Werten. Eindeutigkeit bezieht sich dabei auf die Bildung neuer Klassen.
	*/
	public static double[] getUnique (double[][] vals) {
				
		int sum = 0;
		double[][] unique = new double[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique(vals[i]);
			sum += unique[i].length;
		}
		
		double[] sorted = new double[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique(sorted);
	} //getUnique
	
	
	//=====================================================================================
	//=====================================================================================
	//=====================================================================================
	//=====================================================================================
	
	private static class xSortB implements Comparable { 
	   public byte val; 
	   public int ind; 	 
	   public xSortB (byte val, int ind) {  
	      this.val = val;
	      this.ind = ind;
	   } 
		
	   /**
	    * This compares only by val, so equal values compare as 0. Arrays.sort on objects is
	    * stable, so equal values keep their original index order.
	    */
	   public int compareTo(Object xSort) { 
	       byte val2 = ((xSortB) xSort).val;
	       if (val > val2) return 1;
		   else if (val == val2) return 0;
		   else return -1;
	   } 
	   
	} //xSortB	
	
	
	/**
	Liefert zu einem Array die eindeutigen Klassen (Werte). Die Indices geben an, welche Klasse welchen Ursprungswert
	enthält.
	@param	vals	Datenfeld von dem die Klassen bestimmt werden.
	@return	Object-Array mit folgender Struktur:<br>
			1. Array ist ein Array vom Typ <code>getUnique(vals[])</code><br>
			2. Array <code>res[1]</code> erhält die Indizes, um über das Array der <code>unique</code>-Klassen auf die Originalwerte zugreifen zu können.
	*/
	public static Object[] getUniqueInd (byte[] vals) {
		if (vals.length == 0) return new Object[] {new byte[0], new int[0]};
		
		xSortB[] sorted = new xSortB[vals.length];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = new xSortB(vals[i], i);
		}
		Arrays.sort(sorted);
		
		int[] ind = new int[vals.length]; 
		int i, j = 1;
		
		// sorted[0] always opens class 0. An empty vals has already returned above, so sorted[0]
		// exists here.
		ind[sorted[0].ind] = 0;
		for (i = 1; i < sorted.length; i++) {
			if (sorted[i].val != sorted[j - 1].val) { //unterschiedlich
				ind[sorted[i].ind] = j;
				// The kept representatives are compacted into the front of sorted. The comparison
				// with j - 1 therefore always checks against the previous class value, not the
				// previous raw element.
				sorted[j] = sorted[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			} else {
				// A duplicate maps its original index to the class most recently opened. Example:
				// for {5, 3, 5}, ind is {1, 0, 1} and val is {3, 5}.
				ind[sorted[i].ind] = j - 1;
			} 
		}
		
		byte[] val = new byte[j]; //equals size of valid array element
		for (i = 0; i < j; i++) {
			val[i] = sorted[i].val;
		}
		
		return new Object[] {val, ind};
	} //getUniqueInd

	
	//=====================================================================================
	
	private static class xSortS implements Comparable { 
	   public short val; 
	   public int ind; 	 
	   public xSortS (short val, int ind) {  
	      this.val = val;
	      this.ind = ind;
	   } 
		
	   public int compareTo(Object xSort) { 
	       short val2 = ((xSortS) xSort).val;
	       if (val > val2) return 1;
		   else if (val == val2) return 0;
		   else return -1;
	   } 
	   
	} //xSortS	
	
	
	/**
	Liefert zu einem Array die eindeutigen Klassen (Werte). Die Indices geben an, welche Klasse welchen Ursprungswert
	enthält.
	@param	vals	Datenfeld von dem die Klassen bestimmt werden.
	@return	Object-Array mit folgender Struktur:<br>
			1. Array ist ein Array vom Typ <code>getUnique(vals[])</code><br>
			2. Array <code>res[1]</code> erhält die Indizes, um über das Array der <code>unique</code>-Klassen auf die Originalwerte zugreifen zu können.
	*/
	public static Object[] getUniqueInd (short[] vals) {
		if (vals.length == 0) return new Object[] {new short[0], new int[0]};
		
		xSortS[] sorted = new xSortS[vals.length];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = new xSortS(vals[i], i);
		}
		Arrays.sort(sorted);
		
		int[] ind = new int[vals.length]; 
		int i, j = 1;
		
		ind[sorted[0].ind] = 0;
		for (i = 1; i < sorted.length; i++) {
			if (sorted[i].val != sorted[j - 1].val) { //unterschiedlich
				ind[sorted[i].ind] = j;
				sorted[j] = sorted[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			} else {
				ind[sorted[i].ind] = j - 1;
			} 
		}
		
		short[] val = new short[j]; //equals size of valid array element
		for (i = 0; i < j; i++) {
			val[i] = sorted[i].val;
		}
		
		return new Object[] {val, ind};
	} //getUniqueInd

	
	//=====================================================================================
	
	private static class xSortI implements Comparable { 
	   public int val; 
	   public int ind; 	 
	   public xSortI (int val, int ind) {  
	      this.val = val;
	      this.ind = ind;
	   } 
		
	   public int compareTo(Object xSort) { 
	       int val2 = ((xSortI) xSort).val;
	       if (val > val2) return 1;
		   else if (val == val2) return 0;
		   else return -1;
	   } 
	   
	} //xSortI	
	
	
	/**
	Liefert zu einem Array die eindeutigen Klassen (Werte). Die Indices geben an, welche Klasse welchen Ursprungswert
	enthält.
	@param	vals	Datenfeld von dem die Klassen bestimmt werden.
	@return	Object-Array mit folgender Struktur:<br>
			1. Array ist ein Array vom Typ <code>getUnique(vals[])</code><br>
			2. Array <code>res[1]</code> erhält die Indizes, um über das Array der <code>unique</code>-Klassen auf die Originalwerte zugreifen zu können.
	*/
	public static Object[] getUniqueInd (int[] vals) {
		if (vals.length == 0) return new Object[] {new int[0], new int[0]};
		
		xSortI[] sorted = new xSortI[vals.length];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = new xSortI(vals[i], i);
		}
		Arrays.sort(sorted);
		
		int[] ind = new int[vals.length]; 
		int i, j = 1;
		
		ind[sorted[0].ind] = 0;
		for (i = 1; i < sorted.length; i++) {
			if (sorted[i].val != sorted[j - 1].val) { //unterschiedlich
				ind[sorted[i].ind] = j;
				sorted[j] = sorted[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			} else {
				ind[sorted[i].ind] = j - 1;
			} 
		}
		
		int[] val = new int[j]; //equals size of valid array element
		for (i = 0; i < j; i++) {
			val[i] = sorted[i].val;
		}
		
		return new Object[] {val, ind};
	} //getUniqueInd

	
	//=====================================================================================
	
	private static class xSortL implements Comparable { 
	   public long val; 
	   public int ind; 	 
	   public xSortL (long val, int ind) {  
	      this.val = val;
	      this.ind = ind;
	   } 
		
	   public int compareTo(Object xSort) { 
	       long val2 = ((xSortL) xSort).val;
	       if (val > val2) return 1;
		   else if (val == val2) return 0;
		   else return -1;
	   } 
	   
	} //xSortL	
	
	
	/**
	Liefert zu einem Array die eindeutigen Klassen (Werte). Die Indices geben an, welche Klasse welchen Ursprungswert
	enthält.
	@param	vals	Datenfeld von dem die Klassen bestimmt werden.
	@return	Object-Array mit folgender Struktur:<br>
			1. Array ist ein Array vom Typ <code>getUnique(vals[])</code><br>
			2. Array <code>res[1]</code> erhält die Indizes, um über das Array der <code>unique</code>-Klassen auf die Originalwerte zugreifen zu können.
	*/
	public static Object[] getUniqueInd (long[] vals) {
		if (vals.length == 0) return new Object[] {new long[0], new int[0]};
		
		xSortL[] sorted = new xSortL[vals.length];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = new xSortL(vals[i], i);
		}
		Arrays.sort(sorted);
		
		int[] ind = new int[vals.length]; 
		int i, j = 1;
		
		ind[sorted[0].ind] = 0;
		for (i = 1; i < sorted.length; i++) {
			if (sorted[i].val != sorted[j - 1].val) { //unterschiedlich
				ind[sorted[i].ind] = j;
				sorted[j] = sorted[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			} else {
				ind[sorted[i].ind] = j - 1;
			} 
		}
		
		long[] val = new long[j]; //equals size of valid array element
		for (i = 0; i < j; i++) {
			val[i] = sorted[i].val;
		}
		
		return new Object[] {val, ind};
	} //getUniqueInd
	

	//=====================================================================================
	
	private static class xSortF implements Comparable { 
	   public float val; 
	   public int ind; 	 
	   public xSortF (float val, int ind) {  
	      this.val = val;
	      this.ind = ind;
	   } 
		
	   public int compareTo(Object xSort) { 
	       float val2 = ((xSortF) xSort).val;
	       // A NaN compares as neither greater nor equal, so it ranks below everything. That
	       // breaks the contract of a consistent ordering.
	       if (val > val2) return 1;
		   else if (val == val2) return 0;
		   else return -1;
	   } 
	   
	} //xSortF	
	
	
	/**
	Liefert zu einem Array die eindeutigen Klassen (Werte). Die Indices geben an, welche Klasse welchen Ursprungswert
	enthält.
	@param	vals	Datenfeld von dem die Klassen bestimmt werden.
	@return	Object-Array mit folgender Struktur:<br>
			1. Array ist ein Array vom Typ <code>getUnique(vals[])</code><br>
			2. Array <code>res[1]</code> erhält die Indizes, um über das Array der <code>unique</code>-Klassen auf die Originalwerte zugreifen zu können.
	*/
	public static Object[] getUniqueInd (float[] vals) {
		if (vals.length == 0) return new Object[] {new float[0], new int[0]};
		
		xSortF[] sorted = new xSortF[vals.length];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = new xSortF(vals[i], i);
		}
		Arrays.sort(sorted);
		
		int[] ind = new int[vals.length]; 
		int i, j = 1;
		
		ind[sorted[0].ind] = 0;
		for (i = 1; i < sorted.length; i++) {
			if (sorted[i].val != sorted[j - 1].val) { //unterschiedlich
				ind[sorted[i].ind] = j;
				sorted[j] = sorted[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			} else {
				ind[sorted[i].ind] = j - 1;
			} 
		}
		
		float[] val = new float[j]; //equals size of valid array element
		for (i = 0; i < j; i++) {
			val[i] = sorted[i].val;
		}
		
		return new Object[] {val, ind};
	} //getUniqueInd
	
	
	//=====================================================================================
	
	private static class xSortD implements Comparable { 
	   public double val; 
	   public int ind; 	 
	   public xSortD (double val, int ind) {  
	      this.val = val;
	      this.ind = ind;
	   } 
		
	   public int compareTo(Object xSort) { 
	       double val2 = ((xSortD) xSort).val;
	       if (val > val2) return 1;
		   else if (val == val2) return 0;
		   else return -1;
	   } 
	   
	} //xSortD	
	
	
	/**
	Liefert zu einem Array die eindeutigen Klassen (Werte). Die Indices geben an, welche Klasse welchen Ursprungswert
	enthält.
	@param	vals	Datenfeld von dem die Klassen bestimmt werden.
	@return	Object-Array mit folgender Struktur:<br>
			1. Array ist ein Array vom Typ <code>getUnique(vals[])</code><br>
			2. Array <code>res[1]</code> erhält die Indizes, um über das Array der <code>unique</code>-Klassen auf die Originalwerte zugreifen zu können.
	*/
	public static Object[] getUniqueInd (double[] vals) {
		if (vals.length == 0) return new Object[] {new double[0], new int[0]};
		
		xSortD[] sorted = new xSortD[vals.length];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = new xSortD(vals[i], i);
		}
		Arrays.sort(sorted);
		
		int[] ind = new int[vals.length]; 
		int i, j = 1;
		
		ind[sorted[0].ind] = 0;
		for (i = 1; i < sorted.length; i++) {
			if (sorted[i].val != sorted[j - 1].val) { //unterschiedlich
				ind[sorted[i].ind] = j;
				sorted[j] = sorted[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			} else {
				ind[sorted[i].ind] = j - 1;
			} 
		}
		
		double[] val = new double[j]; //equals size of valid array element
		for (i = 0; i < j; i++) {
			val[i] = sorted[i].val;
		}
		
		return new Object[] {val, ind};
	} //getUniqueInd
	
	
	//=====================================================================================
	
	/**
	Wie <code>getUniqueInd(byte[])</code>, für eine zweidimensionale Struktur.
	@return	Object-Array: 1. die eindeutigen Werte aller Zeilen, 2. je Zeile die Indizes auf diese Werte.
	*/
	public static Object[] getUniqueInd (byte[][] vals) {
		
		byte[][] unique = new byte[vals.length][];
		int[][] ind = new int[vals.length][];
		int[] offset = new int[vals.length];
		int sum = 0;
		for (int i = 0; i < vals.length; i++) {
			// The per-row result gives row-local class indices. offset[i] shifts them into the
			// concatenated array of all row classes.
			Object[] tmp = getUniqueInd(vals[i]);
			unique[i] = (byte[]) tmp[0];
			ind[i] = (int[]) tmp[1];
			offset[i] = sum;
			sum += unique[i].length;
		}
		
		byte[] sorted = new byte[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			for (int k = 0; k < unique[i].length; k++) {
				sorted[k + start] = unique[i][k];
			}
			start += unique[i].length;
		}
		
		// The concatenation of per-row classes can contain repeats between rows. This second pass
		// merges them into the global classes.
		Object[] tmp = getUniqueInd(sorted);
		byte[] val = (byte[]) tmp[0];
		int[] indAll = (int[]) tmp[1];
		int[][] indRet = new int[vals.length][];
		for (int i = 0; i < vals.length; i++) {
			indRet[i] = new int[vals[i].length];
			for (int k = 0; k < vals[i].length; k++) {
				// Two-step lookup: the original element gives its row class, offset[i] turns that
				// into a position in the concatenated list, and indAll turns that position into
				// the global class. Example: row 1 with offset 3 and local class 2 reads
				// indAll[5].
				indRet[i][k] = indAll[ind[i][k] + offset[i]]; //Zeilenindex -> Gesamtindex
			}
		}
		
		return new Object[] {val, indRet};
	} //getUniqueInd
	
	
	/**
	Wie <code>getUniqueInd(short[])</code>, für eine zweidimensionale Struktur.
	@return	Object-Array: 1. die eindeutigen Werte aller Zeilen, 2. je Zeile die Indizes auf diese Werte.
	*/
	public static Object[] getUniqueInd (short[][] vals) {
		
		short[][] unique = new short[vals.length][];
		int[][] ind = new int[vals.length][];
		int[] offset = new int[vals.length];
		int sum = 0;
		for (int i = 0; i < vals.length; i++) {
			Object[] tmp = getUniqueInd(vals[i]);
			unique[i] = (short[]) tmp[0];
			ind[i] = (int[]) tmp[1];
			offset[i] = sum;
			sum += unique[i].length;
		}
		
		short[] sorted = new short[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			for (int k = 0; k < unique[i].length; k++) {
				sorted[k + start] = unique[i][k];
			}
			start += unique[i].length;
		}
		
		Object[] tmp = getUniqueInd(sorted);
		short[] val = (short[]) tmp[0];
		int[] indAll = (int[]) tmp[1];
		int[][] indRet = new int[vals.length][];
		for (int i = 0; i < vals.length; i++) {
			indRet[i] = new int[vals[i].length];
			for (int k = 0; k < vals[i].length; k++) {
				indRet[i][k] = indAll[ind[i][k] + offset[i]]; //Zeilenindex -> Gesamtindex
			}
		}
		
		return new Object[] {val, indRet};
	} //getUniqueInd
	
	
	/**
	Wie <code>getUniqueInd(int[])</code>, für eine zweidimensionale Struktur.
	@return	Object-Array: 1. die eindeutigen Werte aller Zeilen, 2. je Zeile die Indizes auf diese Werte.
	*/
	public static Object[] getUniqueInd (int[][] vals) {
		
		int[][] unique = new int[vals.length][];
		int[][] ind = new int[vals.length][];
		int[] offset = new int[vals.length];
		int sum = 0;
		for (int i = 0; i < vals.length; i++) {
			Object[] tmp = getUniqueInd(vals[i]);
			unique[i] = (int[]) tmp[0];
			ind[i] = (int[]) tmp[1];
			offset[i] = sum;
			sum += unique[i].length;
		}
		
		int[] sorted = new int[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			for (int k = 0; k < unique[i].length; k++) {
				sorted[k + start] = unique[i][k];
			}
			start += unique[i].length;
		}
		
		Object[] tmp = getUniqueInd(sorted);
		int[] val = (int[]) tmp[0];
		int[] indAll = (int[]) tmp[1];
		int[][] indRet = new int[vals.length][];
		for (int i = 0; i < vals.length; i++) {
			indRet[i] = new int[vals[i].length];
			for (int k = 0; k < vals[i].length; k++) {
				indRet[i][k] = indAll[ind[i][k] + offset[i]]; //Zeilenindex -> Gesamtindex
			}
		}
		
		return new Object[] {val, indRet};
	} //getUniqueInd
	
	
	/**
	Wie <code>getUniqueInd(long[])</code>, für eine zweidimensionale Struktur.
	@return	Object-Array: 1. die eindeutigen Werte aller Zeilen, 2. je Zeile die Indizes auf diese Werte.
	*/
	public static Object[] getUniqueInd (long[][] vals) {
		
		long[][] unique = new long[vals.length][];
		int[][] ind = new int[vals.length][];
		int[] offset = new int[vals.length];
		int sum = 0;
		for (int i = 0; i < vals.length; i++) {
			Object[] tmp = getUniqueInd(vals[i]);
			unique[i] = (long[]) tmp[0];
			ind[i] = (int[]) tmp[1];
			offset[i] = sum;
			sum += unique[i].length;
		}
		
		long[] sorted = new long[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			for (int k = 0; k < unique[i].length; k++) {
				sorted[k + start] = unique[i][k];
			}
			start += unique[i].length;
		}
		
		Object[] tmp = getUniqueInd(sorted);
		long[] val = (long[]) tmp[0];
		int[] indAll = (int[]) tmp[1];
		int[][] indRet = new int[vals.length][];
		for (int i = 0; i < vals.length; i++) {
			indRet[i] = new int[vals[i].length];
			for (int k = 0; k < vals[i].length; k++) {
				indRet[i][k] = indAll[ind[i][k] + offset[i]]; //Zeilenindex -> Gesamtindex
			}
		}
		
		return new Object[] {val, indRet};
	} //getUniqueInd
	
	
	/**
	Wie <code>getUniqueInd(float[])</code>, für eine zweidimensionale Struktur.
	@return	Object-Array: 1. die eindeutigen Werte aller Zeilen, 2. je Zeile die Indizes auf diese Werte.
	*/
	public static Object[] getUniqueInd (float[][] vals) {
		
		float[][] unique = new float[vals.length][];
		int[][] ind = new int[vals.length][];
		int[] offset = new int[vals.length];
		int sum = 0;
		for (int i = 0; i < vals.length; i++) {
			Object[] tmp = getUniqueInd(vals[i]);
			unique[i] = (float[]) tmp[0];
			ind[i] = (int[]) tmp[1];
			offset[i] = sum;
			sum += unique[i].length;
		}
		
		float[] sorted = new float[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			for (int k = 0; k < unique[i].length; k++) {
				sorted[k + start] = unique[i][k];
			}
			start += unique[i].length;
		}
		
		Object[] tmp = getUniqueInd(sorted);
		float[] val = (float[]) tmp[0];
		int[] indAll = (int[]) tmp[1];
		int[][] indRet = new int[vals.length][];
		for (int i = 0; i < vals.length; i++) {
			indRet[i] = new int[vals[i].length];
			for (int k = 0; k < vals[i].length; k++) {
				indRet[i][k] = indAll[ind[i][k] + offset[i]]; //Zeilenindex -> Gesamtindex
			}
		}
		
		return new Object[] {val, indRet};
	} //getUniqueInd
	
	
	/**
	Wie <code>getUniqueInd(double[])</code>, für eine zweidimensionale Struktur.
	@return	Object-Array: 1. die eindeutigen Werte aller Zeilen, 2. je Zeile die Indizes auf diese Werte.
	*/
	public static Object[] getUniqueInd (double[][] vals) {
		
		double[][] unique = new double[vals.length][];
		int[][] ind = new int[vals.length][];
		int[] offset = new int[vals.length];
		int sum = 0;
		for (int i = 0; i < vals.length; i++) {
			Object[] tmp = getUniqueInd(vals[i]);
			unique[i] = (double[]) tmp[0];
			ind[i] = (int[]) tmp[1];
			offset[i] = sum;
			sum += unique[i].length;
		}
		
		double[] sorted = new double[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			for (int k = 0; k < unique[i].length; k++) {
				sorted[k + start] = unique[i][k];
			}
			start += unique[i].length;
		}
		
		Object[] tmp = getUniqueInd(sorted);
		double[] val = (double[]) tmp[0];
		int[] indAll = (int[]) tmp[1];
		int[][] indRet = new int[vals.length][];
		for (int i = 0; i < vals.length; i++) {
			indRet[i] = new int[vals[i].length];
			for (int k = 0; k < vals[i].length; k++) {
				indRet[i][k] = indAll[ind[i][k] + offset[i]]; //Zeilenindex -> Gesamtindex
			}
		}
		
		return new Object[] {val, indRet};
	} //getUniqueInd
		

	//=====================================================================================
	//=====================================================================================
	//=====================================================================================
	//=====================================================================================
	
	
	/**
	Klasseneinteilung: sortierte Werte, deren Abstand zum Vorgänger höchstens 'delta' beträgt,
	werden zu ihrem Mittelwert zusammengefasst.
	*/
	public static byte[] getUnique0 (byte[] vals, byte delta) {
		
		if (vals.length == 0) return new byte[0];
		if (vals.length == 1) return vals.clone();
		
		byte[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);
			
		int i, j = -1, anz = 1;
		int sortCalc = sorted[0]; 
		for (i = 1; i < sorted.length; i++) {
			if (Math.abs(sorted[i] - sorted[i - 1]) > delta) { //neu
				// sortCalc is an int, so the += below holds the class sum without wrapping.
				sorted[++j] = (byte) Math.round(sortCalc / anz);
				anz = 1;
				sortCalc = sorted[i];				
			} else { //innerhalb toleranz
				anz++;
				// The running sum uses the sorted raw values. Writing class means into sorted[++j]
				// never overwrites an index ≥ i still needed, because j < i always holds.
				sortCalc += sorted[i];
			}
		}
		// The last open class is written after the loop, since the loop only writes a class once
		// the next one starts.
		sorted[++j] = (byte) Math.round(sortCalc / anz);
				
		byte[] ret = new byte[j + 1]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		return ret;
	} //getUnique0
	
	
	/**
	Klasseneinteilung: sortierte Werte, deren Abstand zum Vorgänger höchstens 'delta' beträgt,
	werden zu ihrem Mittelwert zusammengefasst.
	*/
	public static short[] getUnique0 (short[] vals, short delta) {
		
		if (vals.length == 0) return new short[0];
		if (vals.length == 1) return vals.clone();
		
		short[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);
			
		int i, j = -1, anz = 1;
		int sortCalc = sorted[0]; 
		for (i = 1; i < sorted.length; i++) {
			if (Math.abs(sorted[i] - sorted[i - 1]) > delta) { //neu
				sorted[++j] = (short) Math.round(sortCalc / anz);
				anz = 1;
				sortCalc = sorted[i];				
			} else { //innerhalb toleranz
				anz++;
				sortCalc += sorted[i];
			}
		}
		sorted[++j] = (short) Math.round(sortCalc / anz);
				
		short[] ret = new short[j + 1]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		return ret;
	} //getUnique0
	
	
	/**
	Klasseneinteilung: sortierte Werte, deren Abstand zum Vorgänger höchstens 'delta' beträgt,
	werden zu ihrem Mittelwert zusammengefasst.
	*/
	public static int[] getUnique0 (int[] vals, int delta) {
		
		if (vals.length == 0) return new int[0];
		if (vals.length == 1) return vals.clone();
		
		int[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);
			
		int i, j = -1, anz = 1;
		long sortCalc = sorted[0]; 
		for (i = 1; i < sorted.length; i++) {
			if (Math.abs(sorted[i] - sorted[i - 1]) > delta) { //neu
				// The sum is a long, and its long division truncates the mean toward zero, not
				// rounding it. For example, (1 + 2) / 2 gives 1.
				sorted[++j] = (int) (sortCalc / anz);
				anz = 1;
				sortCalc = sorted[i];				
			} else { //innerhalb toleranz
				anz++;
				sortCalc += sorted[i];
			}
		}
		sorted[++j] = (int) (sortCalc / anz);
				
		int[] ret = new int[j + 1]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		return ret;
	} //getUnique0
		
	
	/**
	Klasseneinteilung: sortierte Werte, deren Abstand zum Vorgänger höchstens 'delta' beträgt,
	werden zu ihrem Mittelwert zusammengefasst.
	*/
	public static long[] getUnique0 (long[] vals, long delta) {
		
		if (vals.length == 0) return new long[0];
		if (vals.length == 1) return vals.clone();
		
		long[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);
			
		int i, j = -1, anz = 1;
		long sortCalc = sorted[0]; 
		for (i = 1; i < sorted.length; i++) {
			if (Math.abs(sorted[i] - sorted[i - 1]) > delta) { //neu
				// The mean is taken with long division, which truncates toward zero, and stays a
				// long.
				sorted[++j] = sortCalc / anz;
				anz = 1;
				sortCalc = sorted[i];				
			} else { //innerhalb toleranz
				anz++;
				sortCalc += sorted[i];
			}
		}
		sorted[++j] = sortCalc / anz;
				
		long[] ret = new long[j + 1]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		return ret;
	} //getUnique0
	

	/**
	Klasseneinteilung: sortierte Werte, deren Abstand zum Vorgänger höchstens 'delta' beträgt,
	werden zu ihrem Mittelwert zusammengefasst.
	*/
	public static float[] getUnique0 (float[] vals, float delta) {
		
		if (vals.length == 0) return new float[0];
		if (vals.length == 1) return vals.clone();
		
		float[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);
			
		int i, j = -1, anz = 1;
		float sortCalc = sorted[0]; 
		for (i = 1; i < sorted.length; i++) {
			if (Math.abs(sorted[i] - sorted[i - 1]) > delta) { //neu
				sorted[++j] = sortCalc / anz;
				anz = 1;
				sortCalc = sorted[i];				
			} else { //innerhalb toleranz
				anz++;
				sortCalc += sorted[i];
			}
		}
		sorted[++j] = sortCalc / anz;
				
		float[] ret = new float[j + 1]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		return ret;
	} //getUnique0
	
	
	/**
	Klasseneinteilung: sortierte Werte, deren Abstand zum Vorgänger höchstens 'delta' beträgt,
	werden zu ihrem Mittelwert zusammengefasst.
	*/
	public static double[] getUnique0 (double[] vals, double delta) {
		
		if (vals.length == 0) return new double[0];
		if (vals.length == 1) return vals.clone();
		
		double[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);
			
		int i, j = -1, anz = 1;
		double sortCalc = sorted[0]; 
		for (i = 1; i < sorted.length; i++) {
			if (Math.abs(sorted[i] - sorted[i - 1]) > delta) { //neu
				sorted[++j] = sortCalc / anz;
				anz = 1;
				sortCalc = sorted[i];				
			} else { //innerhalb toleranz
				anz++;
				sortCalc += sorted[i];
			}
		}
		sorted[++j] = sortCalc / anz;
				
		double[] ret = new double[j + 1]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		return ret;
	} //getUnique0
	

	/**
	Wie <code>getUnique0 (byte[] vals, byte delta)</code>, liefert zusätzlich die Anzahl der Werte je Klasse.
	*/
	public static Object[] getUniqueAnz0 (byte[] vals, byte delta) {
		
		// Edge cases return the same shape as the normal path: values first, int counts second.
		if (vals.length == 0) return new Object[] {new byte[0], new int[0]};
		if (vals.length == 1) return new Object[] {vals.clone(), new int[] {1}};
		
		byte[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);

		int[] anzPerClass = new int[vals.length];
			
		int i, j = -1, anz = 1;
		int sortCalc = sorted[0]; 
		for (i = 1; i < sorted.length; i++) {
			if (Math.abs(sorted[i] - sorted[i - 1]) > delta) { //neu
				sorted[++j] = (byte) Math.round(sortCalc / anz);
				// anzPerClass is sized to vals.length, which is the maximum number of classes. It
				// is trimmed to j + 1 below.
				anzPerClass[j] = anz;
				anz = 1;
				sortCalc = sorted[i];				
			} else { //innerhalb toleranz
				anz++;
				sortCalc += sorted[i];
			}
		}
		sorted[++j] = (byte) Math.round(sortCalc / anz);
		anzPerClass[j] = anz;
				
		byte[] ret = new byte[j + 1]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);		
		
		int[] anzPerClassTmp = new int[j + 1]; //equals size of valid array element
		System.arraycopy(anzPerClass, 0, anzPerClassTmp, 0, anzPerClassTmp.length);
		
		return new Object[] {ret, anzPerClassTmp};
	} //getUniqueAnz0
	

	/**
	Wie <code>getUnique0 (short[] vals, short delta)</code>, liefert zusätzlich die Anzahl der Werte je Klasse.
	*/
	public static Object[] getUniqueAnz0 (short[] vals, short delta) {
		
		if (vals.length == 0) return new Object[] {new short[0], new int[0]};
		if (vals.length == 1) return new Object[] {vals.clone(), new int[] {1}};
		
		short[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);

		int[] anzPerClass = new int[vals.length];
			
		int i, j = -1, anz = 1;
		int sortCalc = sorted[0]; 
		for (i = 1; i < sorted.length; i++) {
			if (Math.abs(sorted[i] - sorted[i - 1]) > delta) { //neu
				sorted[++j] = (short) Math.round(sortCalc / anz);
				anzPerClass[j] = anz;
				anz = 1;
				sortCalc = sorted[i];				
			} else { //innerhalb toleranz
				anz++;
				sortCalc += sorted[i];
			}
		}
		sorted[++j] = (short) Math.round(sortCalc / anz);
		anzPerClass[j] = anz;
				
		short[] ret = new short[j + 1]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		int[] anzPerClassTmp = new int[j + 1]; //equals size of valid array element
		System.arraycopy(anzPerClass, 0, anzPerClassTmp, 0, anzPerClassTmp.length);
		
		return new Object[] {ret, anzPerClassTmp};
	} //getUniqueAnz0
	
	
	/**
	Wie <code>getUnique0 (int[] vals, int delta)</code>, liefert zusätzlich die Anzahl der Werte je Klasse.
	*/
	public static Object[] getUniqueAnz0 (int[] vals, int delta) {
		
		if (vals.length == 0) return new Object[] {new int[0], new int[0]};
		if (vals.length == 1) return new Object[] {vals.clone(), new int[] {1}};
		
		int[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);

		int[] anzPerClass = new int[vals.length];
			
		int i, j = -1, anz = 1;
		long sortCalc = sorted[0]; 
		for (i = 1; i < sorted.length; i++) {
			if (Math.abs(sorted[i] - sorted[i - 1]) > delta) { //neu
				sorted[++j] = (int) (sortCalc / anz);
				anzPerClass[j] = anz;
				anz = 1;
				sortCalc = sorted[i];				
			} else { //innerhalb toleranz
				anz++;
				sortCalc += sorted[i];
			}
		}
		sorted[++j] = (int) (sortCalc / anz);
		anzPerClass[j] = anz;
				
		int[] ret = new int[j + 1]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		int[] anzPerClassTmp = new int[j + 1]; //equals size of valid array element
		System.arraycopy(anzPerClass, 0, anzPerClassTmp, 0, anzPerClassTmp.length);
		
		return new Object[] {ret, anzPerClassTmp};
	} //getUniqueAnz0
	
	
	/**
	Wie <code>getUnique0 (long[] vals, long delta)</code>, liefert zusätzlich die Anzahl der Werte je Klasse.
	*/
	public static Object[] getUniqueAnz0 (long[] vals, long delta) {
		
		if (vals.length == 0) return new Object[] {new long[0], new int[0]};
		if (vals.length == 1) return new Object[] {vals.clone(), new int[] {1}};
		
		long[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);

		int[] anzPerClass = new int[vals.length];
			
		int i, j = -1, anz = 1;
		long sortCalc = sorted[0]; 
		for (i = 1; i < sorted.length; i++) {
			if (Math.abs(sorted[i] - sorted[i - 1]) > delta) { //neu
				sorted[++j] = sortCalc / anz;
				anzPerClass[j] = anz;
				anz = 1;
				sortCalc = sorted[i];				
			} else { //innerhalb toleranz
				anz++;
				sortCalc += sorted[i];
			}
		}
		sorted[++j] = sortCalc / anz;
		anzPerClass[j] = anz;
				
		long[] ret = new long[j + 1]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		int[] anzPerClassTmp = new int[j + 1]; //equals size of valid array element
		System.arraycopy(anzPerClass, 0, anzPerClassTmp, 0, anzPerClassTmp.length);
		
		return new Object[] {ret, anzPerClassTmp};
	} //getUniqueAnz0
	
	
	/**
	Wie <code>getUnique0 (float[] vals, float delta)</code>, liefert zusätzlich die Anzahl der Werte je Klasse.
	*/
	public static Object[] getUniqueAnz0 (float[] vals, float delta) {
		
		if (vals.length == 0) return new Object[] {new float[0], new int[0]};
		if (vals.length == 1) return new Object[] {vals.clone(), new int[] {1}};
		
		float[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);

		int[] anzPerClass = new int[vals.length];
			
		int i, j = -1, anz = 1;
		float sortCalc = sorted[0]; 
		for (i = 1; i < sorted.length; i++) {
			// The gap is measured to the direct predecessor, not to the first value of the class.
			// Chains such as 0, 0.3, 0.6 with delta 0.3 can therefore form one class wider than
			// delta.
			if (Math.abs(sorted[i] - sorted[i - 1]) > delta) { //neu
				// This is a plain float mean of the class. The running sum in float can lose
				// precision when there are many large values.
				sorted[++j] = sortCalc / anz;
				anzPerClass[j] = anz;
				anz = 1;
				sortCalc = sorted[i];				
			} else { //innerhalb toleranz
				anz++;
				sortCalc += sorted[i];
			}
		}
		sorted[++j] = sortCalc / anz;
		anzPerClass[j] = anz;
				
		float[] ret = new float[j + 1]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		int[] anzPerClassTmp = new int[j + 1]; //equals size of valid array element
		System.arraycopy(anzPerClass, 0, anzPerClassTmp, 0, anzPerClassTmp.length);
		
		return new Object[] {ret, anzPerClassTmp};
	} //getUniqueAnz0
	
	
	/**
	Wie <code>getUnique0 (double[] vals, double delta)</code>, liefert zusätzlich die Anzahl der Werte je Klasse.
	*/
	public static Object[] getUniqueAnz0 (double[] vals, double delta) {
		
		if (vals.length == 0) return new Object[] {new double[0], new int[0]};
		if (vals.length == 1) return new Object[] {vals.clone(), new int[] {1}};
		
		double[] sorted = vals.clone(); //Kopie erzeugen
		Arrays.sort(sorted);

		int[] anzPerClass = new int[vals.length];
			
		int i, j = -1, anz = 1;
		double sortCalc = sorted[0]; 
		for (i = 1; i < sorted.length; i++) {
			if (Math.abs(sorted[i] - sorted[i - 1]) > delta) { //neu
				sorted[++j] = sortCalc / anz;
				anzPerClass[j] = anz;
				anz = 1;
				sortCalc = sorted[i];				
			} else { //innerhalb toleranz
				anz++;
				sortCalc += sorted[i];
			}
		}
		sorted[++j] = sortCalc / anz;
		anzPerClass[j] = anz;
				
		double[] ret = new double[j + 1]; //equals size of valid array element
		System.arraycopy(sorted, 0, ret, 0, ret.length);
		
		int[] anzPerClassTmp = new int[j + 1]; //equals size of valid array element
		System.arraycopy(anzPerClass, 0, anzPerClassTmp, 0, anzPerClassTmp.length);
		
		return new Object[] {ret, anzPerClassTmp};
	} //getUniqueAnz0
	

	//=====================================================================================
	//=====================================================================================
	//=====================================================================================
	//=====================================================================================
	
	
	/**
	Bildet auf Basis von unique<code>(byte[])</code> eindeutige Klassen.
	*/
	public static byte[] getUnique (byte[] vals, byte delta) {
		
		if (vals.length == 0) return new byte[0];
		if (vals.length == 1) return vals.clone();
		
		byte[] unique = vals.clone(); //Kopie erzeugen
		// When delta ≤ 0, no scaling happens. For integer types, the loop below then merges only
		// identical values, and this also avoids a division by zero.
		if (delta > 0) {
			// The byte /= delta is evaluated in int and narrowed back, and *= delta below can
			// overflow a byte when it is multiplied back.
			for (int i = 0; i < unique.length; i++) unique[i] /= delta;
		}
		
		Arrays.sort(unique);
			
		int i, j = 1;
		for (i = 1; i < unique.length; i++) {
			// For integer types, Math.round on an already truncated integer changes nothing. Only
			// the bucket from the truncating division decides what counts as equal.
			if ((byte) Math.round(unique[i]) != (byte) Math.round(unique[j - 1])) { //unterschiedlich
				unique[j] = unique[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			}			
		}
		
		byte[] ret = new byte[j]; //equals size of valid array element
		System.arraycopy(unique, 0, ret, 0, ret.length);
		
		if (delta > 0) {
			// The output is bucket × delta, the lower edge of the bucket, for non-negative values.
			// With delta 10, the input {23, 27, 41} gives {20, 40}.
			for (i = 0; i < ret.length; i++) ret[i] *= delta;
		}

		return ret;
	} //getUnique
		
	
	/**
	Bildet auf Basis von unique<code>(short[])</code> eindeutige Klassen.
	*/
	public static short[] getUnique (short[] vals, short delta) {
		
		if (vals.length == 0) return new short[0];
		if (vals.length == 1) return vals.clone();
		
		short[] unique = vals.clone(); //Kopie erzeugen
		if (delta > 0) {
			for (int i = 0; i < unique.length; i++) unique[i] /= delta;
		}
		
		Arrays.sort(unique);
			
		int i, j = 1;
		for (i = 1; i < unique.length; i++) {
			if ((short) Math.round(unique[i]) != (short) Math.round(unique[j - 1])) { //unterschiedlich
				unique[j] = unique[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			}			
		}
		
		short[] ret = new short[j]; //equals size of valid array element
		System.arraycopy(unique, 0, ret, 0, ret.length);
		
		if (delta > 0) {
			for (i = 0; i < ret.length; i++) ret[i] *= delta;
		}
		
		return ret;
	} //getUnique
	
	
	/**
	Bildet auf Basis von unique<code>(int[])</code> eindeutige Klassen.
	*/
	public static int[] getUnique (int[] vals, int delta) {
		
		if (vals.length == 0) return new int[0];
		if (vals.length == 1) return vals.clone();
		
		int[] unique = vals.clone(); //Kopie erzeugen
		if (delta > 0) {
			for (int i = 0; i < unique.length; i++) unique[i] /= delta;
		}
		
		Arrays.sort(unique);
			
		int i, j = 1;
		for (i = 1; i < unique.length; i++) {
			if (unique[i] != unique[j - 1]) { //unterschiedlich
				unique[j] = unique[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			}			
		}
		
		int[] ret = new int[j]; //equals size of valid array element  
		System.arraycopy(unique, 0, ret, 0, ret.length);
		
		if (delta > 0) {
			for (i = 0; i < ret.length; i++) ret[i] *= delta;
		}
		
		return ret;
	} //getUnique
			
	
	/**
	Bildet auf Basis von unique<code>(long[])</code> eindeutige Klassen.
	*/
	public static long[] getUnique (long[] vals, long delta) {
		
		if (vals.length == 0) return new long[0];
		if (vals.length == 1) return vals.clone();
		
		long[] unique = vals.clone(); //Kopie erzeugen
		if (delta > 0) {
			for (int i = 0; i < unique.length; i++) unique[i] /= delta;
		}
		
		Arrays.sort(unique);
			
		int i, j = 1;
		for (i = 1; i < unique.length; i++) {
			// Integer division by delta runs before the sort, so values that fall into the same
			// delta bucket end up adjacent and collapse into one class. With delta 10, the values
			// 23 and 27 both become 2 and are reported as 20. Integer division truncates toward
			// zero, so -9 and 9 both fall into bucket 0.
			if (unique[i] != unique[j - 1]) { //unterschiedlich
				unique[j] = unique[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			}			
		}
		
		long[] ret = new long[j]; //equals size of valid array element
		System.arraycopy(unique, 0, ret, 0, ret.length);
		
		if (delta > 0) {
			for (i = 0; i < ret.length; i++) ret[i] *= delta;
		}
		
		return ret;
	} //getUnique
	

	/**
	Bildet auf Basis von unique<code>(float[])</code> eindeutige Klassen.
	*/
	public static float[] getUnique (float[] vals, float delta) {
		
		if (vals.length == 0) return new float[0];
		if (vals.length == 1) return vals.clone();
		
		float[] unique = vals.clone(); //Kopie erzeugen
		if (delta > 0) {
			for (int i = 0; i < unique.length; i++) unique[i] /= delta;
		}
		
		Arrays.sort(unique);
			
		int i, j = 1;
		for (i = 1; i < unique.length; i++) {
			// The float array was divided by delta, so Math.round here rounds to the nearest
			// bucket instead of truncating. With delta 0.3, the value 0.7 becomes about 2.33 and
			// rounds to 2, and 0.9 becomes 3 and rounds to 3. Equality is checked on the rounded
			// value of the element kept at j - 1, not on the previous raw element.
			if ((float) Math.round(unique[i]) != Math.round(unique[j - 1])) { //unterschiedlich
				// The stored representative is the first unrounded quotient of its class, not the
				// rounded bucket. After multiplying by delta below, the result is that first
				// original value, give or take float rounding, and not a multiple of delta.
				unique[j] = unique[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			}			
		}
		
		float[] ret = new float[j]; //equals size of valid array element
		System.arraycopy(unique, 0, ret, 0, ret.length);
		
		// The rescale runs only when delta > 0. With delta 0 or negative, nothing was divided, and
		// the loop above only merges values that share the same Math.round result.
		if (delta > 0) {
			for (i = 0; i < ret.length; i++) ret[i] *= delta;
		}
		
		return ret;
	} //getUnique
	
	
	/**
	Bildet auf Basis von unique<code>(double[])</code> eindeutige Klassen.
	*/
	public static double[] getUnique (double[] vals, double delta) {
		
		if (vals.length == 0) return new double[0];
		if (vals.length == 1) return vals.clone();
		
		double[] unique = vals.clone(); //Kopie erzeugen
		if (delta > 0) {
			for (int i = 0; i < unique.length; i++) unique[i] /= delta;
		}
		
		Arrays.sort(unique);
			
		int i, j = 1;
		for (i = 1; i < unique.length; i++) {
			if ((double) Math.round(unique[i]) != Math.round(unique[j - 1])) { //unterschiedlich
				unique[j] = unique[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			}			
		}
		
		double[] ret = new double[j]; //equals size of valid array element
		System.arraycopy(unique, 0, ret, 0, ret.length);
		
		if (delta > 0) {
			for (i = 0; i < ret.length; i++) ret[i] *= delta;
		}
		
		return ret;
	} //getUnique
	
	
	/**
	Wie <code>getUniqueAnz(vals, 0)</code>.
	*/
	public static Object[] getUniqueAnz (byte[] vals) {
		return getUniqueAnz(vals, (byte) 0);
	}
	
	
	public static Object[] getUniqueAnz (short[] vals) {
		return getUniqueAnz(vals, (short) 0);
	}
	
	
	public static Object[] getUniqueAnz (int[] vals) {
		return getUniqueAnz(vals, 0);
	}
	
	
	public static Object[] getUniqueAnz (long[] vals) {
		return getUniqueAnz(vals, 0L);
	}
	
	
	public static Object[] getUniqueAnz (float[] vals) {
		return getUniqueAnz(vals, 0f);
	}
	
	
	public static Object[] getUniqueAnz (double[] vals) {
		return getUniqueAnz(vals, 0.0);
	}
	
	
	/**
	delta:
	die Zahl 'delta' wird gesetzt, mit der ein Wert dividiert wird, bei dem ein VERGLEICH stattfindet, ob schon existent.
	Verglichen werden die gerundeten Werte; das Ergebnis enthält die Klassen und die Anzahl der Werte je Klasse.
	*/
	public static Object[] getUniqueAnz (byte[] vals, byte delta) {
		
		if (vals.length == 0) return new Object[] {new byte[0], new int[0]};
		if (vals.length == 1) return new Object[] {vals.clone(), new int[] {1}};
		
		byte[] unique = vals.clone(); //Kopie erzeugen
		if (delta > 0) {
			for (int i = 0; i < unique.length; i++) unique[i] /= delta;
		}
		Arrays.sort(unique);
			
		int i, j = 1;
		int[] anzPerClass = new int[vals.length];
		Arrays.fill(anzPerClass, 1); //jede Klasse existiert mindestens 1x
		for (i = 1; i < unique.length; i++) {
			if ((byte) Math.round(unique[i]) != (byte) Math.round(unique[j - 1])) { //unterschiedlich
				unique[j] = unique[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			} else { //identisch
				anzPerClass[j-1]++;
			}			
		}
		
		byte[] ret = new byte[j]; //equals size of valid array element
		System.arraycopy(unique, 0, ret, 0, ret.length);
		if (delta > 0) { //anpassen
			for (i = 0; i < ret.length; i++) {
				ret[i] *= delta;
			}
		}
		
		int[] anzPerClassTmp = new int[j];
		System.arraycopy(anzPerClass, 0, anzPerClassTmp, 0, anzPerClassTmp.length);
		
		return new Object[] {ret, anzPerClassTmp};
	} //getUniqueAnz
	

	public static Object[] getUniqueAnz (short[] vals, short delta) {
		
		if (vals.length == 0) return new Object[] {new short[0], new int[0]};
		if (vals.length == 1) return new Object[] {vals.clone(), new int[] {1}};
		
		short[] unique = vals.clone(); //Kopie erzeugen
		if (delta > 0) {
			for (int i = 0; i < unique.length; i++) unique[i] /= delta;
		}
		Arrays.sort(unique);
			
		int i, j = 1;
		int[] anzPerClass = new int[vals.length];
		Arrays.fill(anzPerClass, 1); //jede Klasse existiert mindestens 1x
		for (i = 1; i < unique.length; i++) {
			if ((short) Math.round(unique[i]) != (short) Math.round(unique[j - 1])) { //unterschiedlich
				unique[j] = unique[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			} else { //identisch
				anzPerClass[j-1]++;
			}			
		}
		
		short[] ret = new short[j]; //equals size of valid array element
		System.arraycopy(unique, 0, ret, 0, ret.length);
		if (delta > 0) { //anpassen
			for (i = 0; i < ret.length; i++) {
				ret[i] *= delta;
			}
		}
		
		int[] anzPerClassTmp = new int[j];
		System.arraycopy(anzPerClass, 0, anzPerClassTmp, 0, anzPerClassTmp.length);
		
		return new Object[] {ret, anzPerClassTmp};
	} //getUniqueAnz
	

	public static Object[] getUniqueAnz (int[] vals, int delta) {
		
		if (vals.length == 0) return new Object[] {new int[0], new int[0]};
		if (vals.length == 1) return new Object[] {vals.clone(), new int[] {1}};
		
		int[] unique = vals.clone(); //Kopie erzeugen
		if (delta > 0) {
			for (int i = 0; i < unique.length; i++) unique[i] /= delta;
		}
		Arrays.sort(unique);
			
		int i, j = 1;
		int[] anzPerClass = new int[vals.length];
		Arrays.fill(anzPerClass, 1); //jede Klasse existiert mindestens 1x
		for (i = 1; i < unique.length; i++) {
			if (unique[i] != unique[j - 1]) { //unterschiedlich
				unique[j] = unique[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			} else { //identisch
				anzPerClass[j-1]++;
			}			
		}
		
		int[] ret = new int[j]; //equals size of valid array element
		System.arraycopy(unique, 0, ret, 0, ret.length);
		if (delta > 0) { //anpassen
			for (i = 0; i < ret.length; i++) {
				ret[i] *= delta;
			}
		}
		
		int[] anzPerClassTmp = new int[j];
		System.arraycopy(anzPerClass, 0, anzPerClassTmp, 0, anzPerClassTmp.length);
		
		return new Object[] {ret, anzPerClassTmp};
	} //getUniqueAnz
	
	
	public static Object[] getUniqueAnz (long[] vals, long delta) {
		
		if (vals.length == 0) return new Object[] {new long[0], new int[0]};
		if (vals.length == 1) return new Object[] {vals.clone(), new int[] {1}};
		
		long[] unique = vals.clone(); //Kopie erzeugen
		if (delta > 0) {
			for (int i = 0; i < unique.length; i++) unique[i] /= delta;
		}
		Arrays.sort(unique);
			
		int i, j = 1;
		int[] anzPerClass = new int[vals.length];
		Arrays.fill(anzPerClass, 1); //jede Klasse existiert mindestens 1x
		for (i = 1; i < unique.length; i++) {
			if (unique[i] != unique[j - 1]) { //unterschiedlich
				unique[j] = unique[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			} else { //identisch
				anzPerClass[j-1]++;
			}			
		}
		
		long[] ret = new long[j]; //equals size of valid array element
		System.arraycopy(unique, 0, ret, 0, ret.length);
		if (delta > 0) { //anpassen
			for (i = 0; i < ret.length; i++) {
				ret[i] *= delta;
			}
		}
		
		int[] anzPerClassTmp = new int[j];
		System.arraycopy(anzPerClass, 0, anzPerClassTmp, 0, anzPerClassTmp.length);
		
		return new Object[] {ret, anzPerClassTmp};
	} //getUniqueAnz
	
	
	public static Object[] getUniqueAnz (float[] vals, float delta) {
		
		if (vals.length == 0) return new Object[] {new float[0], new int[0]};
		if (vals.length == 1) return new Object[] {vals.clone(), new int[] {1}};
		
		float[] unique = vals.clone(); //Kopie erzeugen
		if (delta > 0) {
			for (int i = 0; i < unique.length; i++) unique[i] /= delta;
		}
		Arrays.sort(unique);
			
		int i, j = 1;
		int[] anzPerClass = new int[vals.length];
		// Every slot starts with a count of 1 because each new class j begins with one element.
		// Only repeats add to it, at index j - 1, the class currently being filled.
		Arrays.fill(anzPerClass, 1); //jede Klasse existiert mindestens 1x
		for (i = 1; i < unique.length; i++) {
			if ((float) Math.round(unique[i]) != Math.round(unique[j - 1])) { //unterschiedlich
				unique[j] = unique[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			} else { //identisch
				// j - 1 is always the last class opened so far, because j only grows when a new
				// bucket starts.
				anzPerClass[j-1]++;
			}			
		}
		
		float[] ret = new float[j]; //equals size of valid array element
		System.arraycopy(unique, 0, ret, 0, ret.length);
		if (delta > 0) { //anpassen
			for (i = 0; i < ret.length; i++) {
				ret[i] *= delta;
			}
		}
		
		int[] anzPerClassTmp = new int[j];
		System.arraycopy(anzPerClass, 0, anzPerClassTmp, 0, anzPerClassTmp.length);
		
		return new Object[] {ret, anzPerClassTmp};
	} //getUniqueAnz
	
	
	public static Object[] getUniqueAnz (double[] vals, double delta) {
		
		if (vals.length == 0) return new Object[] {new double[0], new int[0]};
		if (vals.length == 1) return new Object[] {vals.clone(), new int[] {1}};
		
		double[] unique = vals.clone(); //Kopie erzeugen
		if (delta > 0) {
			for (int i = 0; i < unique.length; i++) unique[i] /= delta;
		}
		Arrays.sort(unique);
			
		int i, j = 1;
		int[] anzPerClass = new int[vals.length];
		Arrays.fill(anzPerClass, 1); //jede Klasse existiert mindestens 1x
		for (i = 1; i < unique.length; i++) {
			if ((double) Math.round(unique[i]) != Math.round(unique[j - 1])) { //unterschiedlich
				unique[j] = unique[i]; //wenn sortiert, so ist garantiert, dass ein niedrigeres Element vorher kommt
				j++;
			} else { //identisch
				anzPerClass[j-1]++;
			}			
		}
		
		double[] ret = new double[j]; //equals size of valid array element
		System.arraycopy(unique, 0, ret, 0, ret.length);
		if (delta > 0) { //anpassen
			for (i = 0; i < ret.length; i++) {
				ret[i] *= delta;
			}
		}
		
		int[] anzPerClassTmp = new int[j];
		System.arraycopy(anzPerClass, 0, anzPerClassTmp, 0, anzPerClassTmp.length);
		
		return new Object[] {ret, anzPerClassTmp};
	} //getUniqueAnz
	
	
	/**
	Bildet auf Basis von unique<code>(byte[][])</code> eindeutige Klassen.
	*/
	public static byte[] getUnique0 (byte[][] vals, byte delta) {
		
		int sum = 0;
		byte[][] unique = new byte[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique0(vals[i], delta);
			sum += unique[i].length;
		}
		
		byte[] sorted = new byte[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique0(sorted, delta);
	} //getUnique0
	
	
	/**
	Bildet auf Basis von unique<code>(short[][])</code> eindeutige Klassen.
	*/
	public static short[] getUnique0 (short[][] vals, short delta) {
		
		int sum = 0;
		short[][] unique = new short[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique0(vals[i], delta);
			sum += unique[i].length;
		}
		
		short[] sorted = new short[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique0(sorted, delta);
	} //getUnique0
	
	
	/**
	Bildet auf Basis von unique<code>(int[][])</code> eindeutige Klassen.
	*/
	public static int[] getUnique0 (int[][] vals, int delta) {
		
		int sum = 0;
		int[][] unique = new int[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique0(vals[i], delta);
			sum += unique[i].length;
		}
		
		int[] sorted = new int[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique0(sorted, delta);
	} //getUnique0
	
	
	/**
	Bildet auf Basis von unique<code>(long[][])</code> eindeutige Klassen.
	*/
	public static long[] getUnique0 (long[][] vals, long delta) {
		
		int sum = 0;
		long[][] unique = new long[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique0(vals[i], delta);
			sum += unique[i].length;
		}
		
		long[] sorted = new long[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique0(sorted, delta);
	} //getUnique0
	

	/**
	Bildet auf Basis von unique<code>(float[][])</code> eindeutige Klassen.
	*/
	public static float[] getUnique0 (float[][] vals, float delta) {
		
		int sum = 0;
		float[][] unique = new float[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique0(vals[i], delta);
			sum += unique[i].length;
		}
		
		float[] sorted = new float[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique0(sorted, delta);
	} //getUnique0

	
	/**
	Bildet auf Basis von unique<code>(double[][])</code> eindeutige Klassen.
	*/
	public static double[] getUnique0 (double[][] vals, double delta) {
		
		int sum = 0;
		double[][] unique = new double[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique0(vals[i], delta);
			sum += unique[i].length;
		}
		
		double[] sorted = new double[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique0(sorted, delta);
	} //getUnique0
	

	//=====================================================================================
	//=====================================================================================
	//=====================================================================================
	//=====================================================================================
	
	/**
	Bildet auf Basis von unique<code>(byte[][])</code> eindeutige Klassen.
	*/
	public static byte[] getUnique (byte[][] vals, byte delta) {
		
		int sum = 0;
		byte[][] unique = new byte[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique(vals[i], delta);
			sum += unique[i].length;
		}
		
		byte[] sorted = new byte[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique(sorted, delta);
	} //getUnique
	
	
	
	/**
	Bildet auf Basis von unique<code>(short[][])</code> eindeutige Klassen.
	*/
	public static short[] getUnique (short[][] vals, short delta) {
		
		int sum = 0;
		short[][] unique = new short[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique(vals[i], delta);
			sum += unique[i].length;
		}
		
		short[] sorted = new short[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique(sorted, delta);
	} //getUnique
	
	
	
	/**
	Bildet auf Basis von unique<code>(int[][])</code> eindeutige Klassen.
	*/
	public static int[] getUnique (int[][] vals, int delta) {
		
		int sum = 0;
		int[][] unique = new int[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique(vals[i], delta);
			sum += unique[i].length;
		}
		
		int[] sorted = new int[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique(sorted, delta);
	} //getUnique
	
	
	
	/**
	Bildet auf Basis von unique<code>(long[][])</code> eindeutige Klassen.
	*/
	public static long[] getUnique (long[][] vals, long delta) {
		
		int sum = 0;
		long[][] unique = new long[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique(vals[i], delta);
			sum += unique[i].length;
		}
		
		long[] sorted = new long[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique(sorted, delta);
	} //getUnique
	
	
	
	/**
	Bildet auf Basis von unique<code>(float[][])</code> eindeutige Klassen.
	*/
	public static float[] getUnique (float[][] vals, float delta) {
		
		int sum = 0;
		float[][] unique = new float[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique(vals[i], delta);
			sum += unique[i].length;
		}
		
		float[] sorted = new float[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique(sorted, delta);
	} //getUnique
	
	
	
	/**
	Bildet auf Basis von unique<code>(double[][])</code> eindeutige Klassen.
	*/
	public static double[] getUnique (double[][] vals, double delta) {
		
		int sum = 0;
		double[][] unique = new double[vals.length][];		
		for (int i = 0; i < vals.length; i++) {
			unique[i] = getUnique(vals[i], delta);
			sum += unique[i].length;
		}
		
		double[] sorted = new double[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, sorted, start, unique[i].length);
			start += unique[i].length;
		}
		
		return getUnique(sorted, delta);
	} //getUnique
	
	
	//=====================================================================================
	//=====================================================================================
	//=====================================================================================
	//=====================================================================================
	
	/**
	Wie <code>getUniqueAnz(vals, 0)</code>.
	*/
	public static Object[] getUniqueAnz (byte[][] vals) {
		return getUniqueAnz(vals, (byte) 0);
	}
	
	
	public static Object[] getUniqueAnz (short[][] vals) {
		return getUniqueAnz(vals, (short) 0);
	}
	
					
	public static Object[] getUniqueAnz (int[][] vals) {
		return getUniqueAnz(vals, 0);
	}
	

	public static Object[] getUniqueAnz (long[][] vals) {
		return getUniqueAnz(vals, 0L);
	}
	
	
	public static Object[] getUniqueAnz (float[][] vals) {
		return getUniqueAnz(vals, 0f);
	}
	
	
	public static Object[] getUniqueAnz (double[][] vals) {
		return getUniqueAnz(vals, 0);
	}
	
	
	//=====================================================================================
		
	/**
	Bildet die Klassen je Zeile, fasst sie über alle Zeilen zusammen und summiert die Anzahl je Klasse.
	@return	Object-Array: 1. die Klassen, 2. die Anzahl der Werte je Klasse.
	*/
	public static Object[] getUniqueAnz (byte[][] vals, byte delta) {
		
		byte[][] unique = new byte[vals.length][];
		int[][] anz = new int[vals.length][];
		int sum = 0;
		for (int i = 0; i < vals.length; i++) {
			Object[] tmp = getUniqueAnz(vals[i], delta);
			unique[i] = (byte[]) tmp[0];
			anz[i] = (int[]) tmp[1];
			sum += unique[i].length;
		}
		
		byte[] uniqueSorted = new byte[sum];
		int[] anzSorted = new int[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, uniqueSorted, start, unique[i].length);
			System.arraycopy(anz[i], 0, anzSorted, start, anz[i].length);
			start += unique[i].length;
		}
		if (uniqueSorted.length == 1) {
			return new Object[] {uniqueSorted, anzSorted};
		}
	
		if (delta > 0) {
			// A byte division by delta truncates. The multiply below restores the bucket's lower
			// edge and can overflow a byte.
			for (int i = 0; i < uniqueSorted.length; i++) uniqueSorted[i] /= delta;
		}
		
		if (uniqueSorted.length == 0) return new Object[] {uniqueSorted, anzSorted};
		xSortB[] sorted = new xSortB[uniqueSorted.length];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = new xSortB(uniqueSorted[i], i);
		}
		Arrays.sort(sorted);
		int[] anzPerClassTmp = new int[sorted.length];
		for (int i = 0; i < sorted.length; i++) {
			uniqueSorted[i] = sorted[i].val; //update sorted array
			// anzSorted is indexed by the pre-sort position stored in ind, which keeps each count
			// aligned with its value after sorting.
			anzPerClassTmp[i] = anzSorted[sorted[i].ind]; //koppelung 
		}

		int i, j = 1;
		for (i = 1; i < uniqueSorted.length; i++) {
			if ((byte) Math.round(uniqueSorted[i]) != (byte) Math.round(uniqueSorted[j - 1])) {
				uniqueSorted[j] = uniqueSorted[i];
				anzPerClassTmp[j] = anzPerClassTmp[i];
				j++;
			} else {
				// Counts of rows that fall into the same class are summed.
				anzPerClassTmp[j-1] += anzPerClassTmp[i];
			}			
		}
		
		byte[] ret = new byte[j]; //equals size of valid array element  
		System.arraycopy(uniqueSorted, 0, ret, 0, ret.length);
		if (delta > 0) { //anpassen
			for (i = 0; i < ret.length; i++) {
				ret[i] *= delta;
			}
		}
		
		int[] anzPerClass = new int[j];
		System.arraycopy(anzPerClassTmp, 0, anzPerClass, 0, anzPerClass.length);
		
		return new Object[] {ret, anzPerClass};
	} //getUniqueAnz
	

	public static Object[] getUniqueAnz (short[][] vals, short delta) {
		
		short[][] unique = new short[vals.length][];
		int[][] anz = new int[vals.length][];
		int sum = 0;
		for (int i = 0; i < vals.length; i++) {
			Object[] tmp = getUniqueAnz(vals[i], delta);
			unique[i] = (short[]) tmp[0];
			anz[i] = (int[]) tmp[1];
			sum += unique[i].length;
		}
		
		short[] uniqueSorted = new short[sum];
		int[] anzSorted = new int[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, uniqueSorted, start, unique[i].length);
			System.arraycopy(anz[i], 0, anzSorted, start, anz[i].length);
			start += unique[i].length;
		}
		if (uniqueSorted.length == 1) {
			return new Object[] {uniqueSorted, anzSorted};
		}
		
		if (delta > 0) {
			for (int i = 0; i < uniqueSorted.length; i++) uniqueSorted[i] /= delta;
		}
		
		if (uniqueSorted.length == 0) return new Object[] {uniqueSorted, anzSorted};
		xSortS[] sorted = new xSortS[uniqueSorted.length];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = new xSortS(uniqueSorted[i], i);
		}
		Arrays.sort(sorted);
		int[] anzPerClassTmp = new int[sorted.length];
		for (int i = 0; i < sorted.length; i++) {
			uniqueSorted[i] = sorted[i].val; //update sorted array
			anzPerClassTmp[i] = anzSorted[sorted[i].ind]; //koppelung 
		}

		int i, j = 1;
		for (i = 1; i < uniqueSorted.length; i++) {
			if ((short) Math.round(uniqueSorted[i]) != (short) Math.round(uniqueSorted[j - 1])) {
				uniqueSorted[j] = uniqueSorted[i];
				anzPerClassTmp[j] = anzPerClassTmp[i];
				j++;
			} else {
				anzPerClassTmp[j-1] += anzPerClassTmp[i];
			}			
		}
		
		short[] ret = new short[j]; //equals size of valid array element  
		System.arraycopy(uniqueSorted, 0, ret, 0, ret.length);
		if (delta > 0) { //anpassen
			for (i = 0; i < ret.length; i++) {
				ret[i] *= delta;
			}
		}
		
		int[] anzPerClass = new int[j];
		System.arraycopy(anzPerClassTmp, 0, anzPerClass, 0, anzPerClass.length);
		
		return new Object[] {ret, anzPerClass};
	} //getUniqueAnz
	
	
	public static Object[] getUniqueAnz (int[][] vals, int delta) {
		
		int[][] unique = new int[vals.length][];
		int[][] anz = new int[vals.length][];
		int sum = 0;
		for (int i = 0; i < vals.length; i++) {
			Object[] tmp = getUniqueAnz(vals[i], delta);
			unique[i] = (int[]) tmp[0];
			anz[i] = (int[]) tmp[1];
			sum += unique[i].length;
		}
		
		int[] uniqueSorted = new int[sum];
		int[] anzSorted = new int[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, uniqueSorted, start, unique[i].length);
			System.arraycopy(anz[i], 0, anzSorted, start, anz[i].length);
			start += unique[i].length;
		}
		if (uniqueSorted.length == 1) {
			return new Object[] {uniqueSorted, anzSorted};
		}
		
		if (delta > 0) {
			for (int i = 0; i < uniqueSorted.length; i++) uniqueSorted[i] /= delta;
		}
		
		if (uniqueSorted.length == 0) return new Object[] {uniqueSorted, anzSorted};
		xSortI[] sorted = new xSortI[uniqueSorted.length];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = new xSortI(uniqueSorted[i], i);
		}
		Arrays.sort(sorted);
		int[] anzPerClassTmp = new int[sorted.length];
		for (int i = 0; i < sorted.length; i++) {
			uniqueSorted[i] = sorted[i].val; //update sorted array
			anzPerClassTmp[i] = anzSorted[sorted[i].ind]; //koppelung 
		}

		int i, j = 1;
		for (i = 1; i < uniqueSorted.length; i++) {
			if (uniqueSorted[i] != uniqueSorted[j - 1]) {
				uniqueSorted[j] = uniqueSorted[i];
				anzPerClassTmp[j] = anzPerClassTmp[i];
				j++;
			} else {
				anzPerClassTmp[j-1] += anzPerClassTmp[i];
			}			
		}
		
		int[] ret = new int[j]; //equals size of valid array element  
		System.arraycopy(uniqueSorted, 0, ret, 0, ret.length);
		if (delta > 0) { //anpassen
			for (i = 0; i < ret.length; i++) {
				ret[i] *= delta;
			}
		}
		
		int[] anzPerClass = new int[j];
		System.arraycopy(anzPerClassTmp, 0, anzPerClass, 0, anzPerClass.length);
		
		return new Object[] {ret, anzPerClass};
	} //getUniqueAnz
	

	public static Object[] getUniqueAnz (long[][] vals, long delta) {
		
		long[][] unique = new long[vals.length][];
		int[][] anz = new int[vals.length][];
		int sum = 0;
		for (int i = 0; i < vals.length; i++) {
			Object[] tmp = getUniqueAnz(vals[i], delta);
			unique[i] = (long[]) tmp[0];
			anz[i] = (int[]) tmp[1];
			sum += unique[i].length;
		}
		
		long[] uniqueSorted = new long[sum];
		int[] anzSorted = new int[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, uniqueSorted, start, unique[i].length);
			System.arraycopy(anz[i], 0, anzSorted, start, anz[i].length);
			start += unique[i].length;
		}
		if (uniqueSorted.length == 1) {
			return new Object[] {uniqueSorted, anzSorted};
		}
		
		if (delta > 0) {
			for (int i = 0; i < uniqueSorted.length; i++) uniqueSorted[i] /= delta;
		}
		
		if (uniqueSorted.length == 0) return new Object[] {uniqueSorted, anzSorted};
		xSortL[] sorted = new xSortL[uniqueSorted.length];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = new xSortL(uniqueSorted[i], i);
		}
		Arrays.sort(sorted);
		int[] anzPerClassTmp = new int[sorted.length];
		for (int i = 0; i < sorted.length; i++) {
			uniqueSorted[i] = sorted[i].val; //update sorted array
			anzPerClassTmp[i] = anzSorted[sorted[i].ind]; //koppelung 
		}

		int i, j = 1;
		for (i = 1; i < uniqueSorted.length; i++) {
			if (uniqueSorted[i] != uniqueSorted[j - 1]) {
				uniqueSorted[j] = uniqueSorted[i];
				anzPerClassTmp[j] = anzPerClassTmp[i];
				j++;
			} else {
				anzPerClassTmp[j-1] += anzPerClassTmp[i];
			}			
		}
		
		long[] ret = new long[j]; //equals size of valid array element  
		System.arraycopy(uniqueSorted, 0, ret, 0, ret.length);
		if (delta > 0) { //anpassen
			for (i = 0; i < ret.length; i++) {
				ret[i] *= delta;
			}
		}
		
		int[] anzPerClass = new int[j];
		System.arraycopy(anzPerClassTmp, 0, anzPerClass, 0, anzPerClass.length);
		
		return new Object[] {ret, anzPerClass};
	} //getUniqueAnz
	
	
	public static Object[] getUniqueAnz (float[][] vals, float delta) {
				
		float[][] unique = new float[vals.length][];
		int[][] anz = new int[vals.length][];
		int sum = 0;
		for (int i = 0; i < vals.length; i++) {
			Object[] tmp = getUniqueAnz(vals[i], delta);
			unique[i] = (float[]) tmp[0];
			anz[i] = (int[]) tmp[1];
			sum += unique[i].length;
		}
		
		// If every row is empty, sum is 0, and two empty arrays are returned before the sort.
		float[] uniqueSorted = new float[sum];
		int[] anzSorted = new int[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, uniqueSorted, start, unique[i].length);
			System.arraycopy(anz[i], 0, anzSorted, start, anz[i].length);
			start += unique[i].length;
		}
		// If exactly one class exists across all rows, it is returned without rescaling or
		// sorting. That avoids a division by delta that would not be undone for a single element.
		if (uniqueSorted.length == 1) {
			return new Object[] {uniqueSorted, anzSorted};
		}
		
		if (delta > 0) {
			for (int i = 0; i < uniqueSorted.length; i++) uniqueSorted[i] /= delta;
		}
		
		if (uniqueSorted.length == 0) return new Object[] {uniqueSorted, anzSorted};
		xSortF[] sorted = new xSortF[uniqueSorted.length];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = new xSortF(uniqueSorted[i], i);
		}
		Arrays.sort(sorted);
		int[] anzPerClassTmp = new int[sorted.length];
		for (int i = 0; i < sorted.length; i++) {
			uniqueSorted[i] = sorted[i].val; //update sorted array
			// The index carried by xSortF ties each row count to its value after the sort. Without
			// it, the counts would stay in row-concatenation order while the values are reordered.
			anzPerClassTmp[i] = anzSorted[sorted[i].ind]; //koppelung 
		}

		int i, j = 1;
		for (i = 1; i < uniqueSorted.length; i++) {
			// The per-row classes were already rescaled by delta in getUniqueAnz(float[], float),
			// and here they are divided by delta again. Each per-row representative is the first
			// original value of its bucket, so dividing and rounding puts it back into the same
			// bucket it came from.
			if ((float) Math.round(uniqueSorted[i]) != Math.round(uniqueSorted[j - 1])) {
				uniqueSorted[j] = uniqueSorted[i];
				anzPerClassTmp[j] = anzPerClassTmp[i];
				j++;
			} else {
				// Classes from different rows that land in the same rounded bucket are merged by
				// adding their counts. The total of all counts therefore equals the total number
				// of input elements.
				anzPerClassTmp[j-1] += anzPerClassTmp[i];
			}			
		}
		
		float[] ret = new float[j]; //equals size of valid array element  
		System.arraycopy(uniqueSorted, 0, ret, 0, ret.length);
		if (delta > 0) { //anpassen
			for (i = 0; i < ret.length; i++) {
				ret[i] *= delta;
			}
		}

		int[] anzPerClass = new int[j];
		System.arraycopy(anzPerClassTmp, 0, anzPerClass, 0, anzPerClass.length);
		
		return new Object[] {ret, anzPerClass};
	} //getUniqueAnz
	
	
	public static Object[] getUniqueAnz (double[][] vals, double delta) {
		
		double[][] unique = new double[vals.length][];
		int[][] anz = new int[vals.length][];
		int sum = 0;
		for (int i = 0; i < vals.length; i++) {
			Object[] tmp = getUniqueAnz(vals[i], delta);
			unique[i] = (double[]) tmp[0];
			anz[i] = (int[]) tmp[1];
			sum += unique[i].length;
		}
		
		double[] uniqueSorted = new double[sum];
		int[] anzSorted = new int[sum];
		for (int i = 0, start = 0; i < vals.length; i++) {
			System.arraycopy(unique[i], 0, uniqueSorted, start, unique[i].length);
			System.arraycopy(anz[i], 0, anzSorted, start, anz[i].length);
			start += unique[i].length;
		}
		if (uniqueSorted.length == 1) {
			return new Object[] {uniqueSorted, anzSorted};
		}
		
		if (delta > 0) {
			for (int i = 0; i < uniqueSorted.length; i++) uniqueSorted[i] /= delta;
		}
		
		if (uniqueSorted.length == 0) return new Object[] {uniqueSorted, anzSorted};
		xSortD[] sorted = new xSortD[uniqueSorted.length];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = new xSortD(uniqueSorted[i], i);
		}
		Arrays.sort(sorted);
		int[] anzPerClassTmp = new int[sorted.length];
		for (int i = 0; i < sorted.length; i++) {
			uniqueSorted[i] = sorted[i].val; //update sorted array
			anzPerClassTmp[i] = anzSorted[sorted[i].ind]; //koppelung 
		}

		int i, j = 1;
		for (i = 1; i < uniqueSorted.length; i++) {
			if ((double) Math.round(uniqueSorted[i]) != Math.round(uniqueSorted[j - 1])) {
				uniqueSorted[j] = uniqueSorted[i];
				anzPerClassTmp[j] = anzPerClassTmp[i];
				j++;
			} else {
				anzPerClassTmp[j-1] += anzPerClassTmp[i];
			}			
		}
		
		double[] ret = new double[j]; //equals size of valid array element  
		System.arraycopy(uniqueSorted, 0, ret, 0, ret.length);
		if (delta > 0) { //anpassen
			for (i = 0; i < ret.length; i++) {
				ret[i] *= delta;
			}
		}
		
		int[] anzPerClass = new int[j];
		System.arraycopy(anzPerClassTmp, 0, anzPerClass, 0, anzPerClass.length);
		
		return new Object[] {ret, anzPerClass};
	} //getUniqueAnz
	
	
} //class
