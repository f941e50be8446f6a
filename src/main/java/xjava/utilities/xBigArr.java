/*
 * Stores a large primitive array as rows of a 2D array and addresses each element by one long
 * index, so data past the int index limit of a single Java array can still be read and written
 * element by element or in runs. Each constructor sets at most one of the six value arrays and
 * records its letter in typ. Every accessor switches on typ and maps the long index to an outer
 * and an inner position by dividing by, and taking the remainder of, row 0's length. Writers
 * convert their argument to typ with Java casts, with nonzero tests for boolean targets and 1 or 0
 * for boolean sources, and readers convert stored values back the same way. Runs of values may
 * cross from one row into the next, and readVol and main wrap and exercise a loaded volume this
 * way.
 */
package xjava.utilities;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;

/**
* Implements 2D arrays > INTEGER.MAX_VALUE entries. This is a simple hack to allow storage of
* large datasets by splitting up the input array into entries of INTEGER.MAX_VALUE,
* while still allowing access/manipulation of elements via index. Indices are assumed
* to start from 0, and contiguously from there on.
*
* Multi-D arrays may be treated like 1D arrays - simply treat the index as global,
* but remember to divide by array size for correct array index. Any hyper-index arithmetic
* must be done explicitly.
*/

public class xBigArr {
	/**
  	* Supported data types:
  	* <ul>
	  * <li>1 = boolean</li>
	  * <li>b = byte</li>
	  * <li>d = double</li>
	  * <li>f = float</li>
	  * <li>i = int</li>
	  * <li>s = short</li>
  	* </ul>
  	*/
  public char typ;
  /** Total number of elements. */
  public long siz;
  /** Value array corresponding to typ: boolean. */
  public boolean val1[][];
  /** Value array corresponding to typ: double. */
  public double vald[][];
  /** Value array corresponding to typ: float. */
  public float valf[][];
  /** Value array corresponding to typ: int. */
  public int vali[][];
  /** Value array corresponding to typ: short. */
  public short vals[][];
  /** Value array corresponding to typ: byte. */
  public byte valb[][];
  
  /**
   * Wraps an existing 2D primitive array by storing the reference, not a copy, so later writes
   * through this object change the caller's array. The instanceof chain picks typ and the matching
   * field. siz becomes rows times row length in long arithmetic, e.g. 3 rows of 1,000,000,000 give
   * 3,000,000,000. A null argument or any other type matches no branch, leaving typ as '\0', siz 0
   * and every value array null, so later puts write nothing and gets return zeros or false.
   */
  public xBigArr (Object array2DToSplit) {
  	if (array2DToSplit instanceof double[][]) {
  		typ = 'd';
  		vald = (double [][]) array2DToSplit;
  		// siz stays 0 for an empty outer array, since there is no row 0 to measure, and the check
  		// loop below then runs zero times.
  		if ((vald != null) && (vald.length > 0) && (vald[0] != null))
  			siz = (long) vald.length * (long) vald[0].length;
  		// Every row is compared with row 0 because all index arithmetic divides by vald[0].length;
  		// one row of a different length rejects the whole input with IllegalArgumentException.
  		for (int i = 0; i < vald.length; i++)
  			if (vald[i].length != vald[0].length)
  				throw new IllegalArgumentException("xBigArr: all entries of the 2D input array must have the same length");
  	} else if (array2DToSplit instanceof float[][]) {
  		// Same wrap as the double branch, now for float[][]; main's display call later reads this
  		// valf field directly.
  		typ = 'f';
  		valf = (float [][]) array2DToSplit;
  		if ((valf != null) && (valf.length > 0) && (valf[0] != null))
  			siz = (long) valf.length * (long) valf[0].length;
  		for (int i = 0; i < valf.length; i++)
  			if (valf[i].length != valf[0].length)
  				throw new IllegalArgumentException("xBigArr: all entries of the 2D input array must have the same length");
  	} else if (array2DToSplit instanceof int[][]) {
  		// Int branch; siz and the equal-length check follow the double branch exactly.
  		typ = 'i';
  		vali = (int [][]) array2DToSplit;
  		if ((vali != null) && (vali.length > 0) && (vali[0] != null))
  			siz = (long) vali.length * (long) vali[0].length;
  		for (int i = 0; i < vali.length; i++)
  			if (vali[i].length != vali[0].length)
  				throw new IllegalArgumentException("xBigArr: all entries of the 2D input array must have the same length");
  	} else if (array2DToSplit instanceof short[][]) {
  		// Short branch, with the same size and row-length rules.
  		typ = 's';
  		vals = (short [][]) array2DToSplit;
  		if ((vals != null) && (vals.length > 0) && (vals[0] != null))
  			siz = (long) vals.length * (long) vals[0].length;
  		for (int i = 0; i < vals.length; i++)
  			if (vals[i].length != vals[0].length)
  				throw new IllegalArgumentException("xBigArr: all entries of the 2D input array must have the same length");
  	} else if (array2DToSplit instanceof byte[][]) {
  		// Byte branch, with the same size and row-length rules.
  		typ = 'b';
  		valb = (byte [][]) array2DToSplit;
  		if ((valb != null) && (valb.length > 0) && (valb[0] != null))
  			siz = (long) valb.length * (long) valb[0].length;
  		for (int i = 0; i < valb.length; i++)
  			if (valb[i].length != valb[0].length)
  				throw new IllegalArgumentException("xBigArr: all entries of the 2D input array must have the same length");
  	} else if (array2DToSplit instanceof boolean[][]) {
  		// typ '1' marks boolean storage, the letter every accessor's first case tests.
  		typ = '1';
  		val1 = (boolean [][]) array2DToSplit;
  		if ((val1 != null) && (val1.length > 0) && (val1[0] != null))
  			siz = (long) val1.length * (long) val1[0].length;
  		for (int i = 0; i < val1.length; i++)
  			if (val1[i].length != val1[0].length)
  				throw new IllegalArgumentException("xBigArr: all entries of the 2D input array must have the same length");
  	}
  }
  
  /**
   * 2D constructor: allocates an indx1 x indx2 array of type t.
   */
  public xBigArr (int indx1, int indx2, char t) {
  	// Product taken in long so that, e.g., 50,000 by 50,000 gives 2,500,000,000 instead of an
  	// overflowed int.
  	siz = (long) indx1 * (long) indx2;
  	typ = t;
  	// A t outside the six letters allocates nothing while typ and siz are still set; puts then
  	// write nothing and gets fall to their default return.
  	switch (t) { 
  		// indx1 is the number of rows and indx2 the row length, so the element at row r, position
  		// p has long index r * indx2 + p.
  		case '1': val1 = new boolean [indx1][indx2]; break;
    	case 'b': valb = new byte [indx1][indx2]; break;
      case 'd': vald = new double [indx1][indx2]; break;
      case 'f': valf = new float [indx1][indx2]; break;
      case 'i': vali = new int [indx1][indx2]; break;
      case 's': vals = new short [indx1][indx2]; break;
    }
  }
  
  /** Allocates indx elements of type t, split into rows of at most Integer.MAX_VALUE entries. */
  public xBigArr (long indx, char t) {
  	// siz keeps the requested count exactly; the row lengths allocated below always add up to
  	// indx.
  	siz = indx;
  	typ = t;
  	// Upper bound on the length of each row, the largest length an int can express.
  	final int MAXIMUM_APOOTEOSIS = Integer.MAX_VALUE;
  	// Row count is the number of full rows plus one for the remainder: indx 3,000,000,000 gives 1
  	// + 1 = 2 rows, indx 10 gives 0 + 1 = 1 row.
  	int secondI = (int) (indx/MAXIMUM_APOOTEOSIS) + 1;
  	switch (t) { 
  		case '1': 
  			val1 = new boolean [secondI][];
	  		for (int i = 0; i < secondI; i++) {
	  			// Elements still to place after i rows, in long because i times the row limit
	  			// passes the int range for i of 2 or more.
	  			long currentIndx = (indx - (long) i*MAXIMUM_APOOTEOSIS); 
	  			// Every row but the last takes the full limit and the last takes what remains,
	  			// e.g. 3,000,000,000 splits into 2,147,483,647 and 852,516,353; since only the
	  			// last row can be shorter, dividing by row 0's length still maps every index
	  			// correctly.
	  			if (currentIndx > MAXIMUM_APOOTEOSIS) val1[i] = new boolean [MAXIMUM_APOOTEOSIS];
	  			else val1[i] = new boolean [(int) currentIndx];
	  		}
  			break;
    	case 'b': 
    		// Byte rows, split the same way as the boolean case.
    		valb = new byte [secondI][];
	  		for (int i = 0; i < secondI; i++) {
	  			long currentIndx = (indx - (long) i*MAXIMUM_APOOTEOSIS); 
	  			if (currentIndx > MAXIMUM_APOOTEOSIS) valb[i] = new byte [MAXIMUM_APOOTEOSIS];
	  			else valb[i] = new byte [(int) currentIndx];
	  		}
    		break;
      case 'd': 
      	// Double rows, split the same way as the boolean case.
      	vald = new double [secondI][];
	  		for (int i = 0; i < secondI; i++) {
	  			long currentIndx = (indx - (long) i*MAXIMUM_APOOTEOSIS); 
	  			if (currentIndx > MAXIMUM_APOOTEOSIS) vald[i] = new double [MAXIMUM_APOOTEOSIS];
	  			else vald[i] = new double [(int) currentIndx];
	  		}
      	break;
      case 'f': 
      	// Float rows, split the same way as the boolean case.
      	valf = new float [secondI][];
	  		for (int i = 0; i < secondI; i++) {
	  			long currentIndx = (indx - (long) i*MAXIMUM_APOOTEOSIS); 
	  			if (currentIndx > MAXIMUM_APOOTEOSIS) valf[i] = new float [MAXIMUM_APOOTEOSIS];
	  			else valf[i] = new float [(int) currentIndx];
	  		}
      	break;
      case 'i': 
      	// Int rows, split the same way as the boolean case.
      	vali = new int [secondI][];
	  		for (int i = 0; i < secondI; i++) {
	  			long currentIndx = (indx - (long) i*MAXIMUM_APOOTEOSIS); 
	  			if (currentIndx > MAXIMUM_APOOTEOSIS) vali[i] = new int [MAXIMUM_APOOTEOSIS];
	  			else vali[i] = new int [(int) currentIndx];
	  		}
      	break;
      case 's': 
      	// Short rows; being the last case it needs no break, and an unknown t allocates nothing.
      	vals = new short [secondI][];
	  		for (int i = 0; i < secondI; i++) {
	  			long currentIndx = (indx - (long) i*MAXIMUM_APOOTEOSIS); 
	  			if (currentIndx > MAXIMUM_APOOTEOSIS) vals[i] = new short [MAXIMUM_APOOTEOSIS];
	  			else vals[i] = new short [(int) currentIndx];
	  		}
    }
  }
  
  /**
   * Writes one value at a long index, narrowing it to typ with a Java cast; boolean storage
   * records whether the value is nonzero. column is indx divided by row 0's length and row the
   * remainder, e.g. rows of length 10 and indx 23 give column 2, row 3. An index at or past siz
   * lands outside the arrays and Java throws ArrayIndexOutOfBoundsException; an unrecognized typ
   * writes nothing.
   */
  public void put (long indx, double value) {
		int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		// NaN compares unequal to 0, so it stores true; -0.0 equals 0 and stores false.
    		val1[column][row] = (value != 0 ? true : false);
    		return;
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		// A cast from double to byte goes through int, so 300.0 stores 44 and 2.9 stores 2.
    		valb[column][row] = (byte) value;
  			return;
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	vald[column][row] = value; 
      	return;
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	valf[column][row] = (float) value; 
      	return;
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	// The cast truncates toward zero, so -2.7 stores -2; values past the int range saturate at
      	// the int limits.
      	vali[column][row] = (int) value; 
      	return;
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	vals[column][row] = (short) value; 
      	return;
    }
  }
  
  /**
   * Float overload with the same index mapping as the double one; a double target widens the float
   * exactly, and integer targets truncate toward zero.
   */
  public void put (long indx, float value) { 
		int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		val1[column][row] = (value != 0 ? true : false);
    		return;
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		valb[column][row] = (byte) value;
  			return;
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	// Widening float to double is exact, so reading the slot back with getf returns the float
      	// that was written.
      	vald[column][row] = value; 
      	return;
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	valf[column][row] = value; 
      	return;
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	vali[column][row] = (int) value; 
      	return;
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	vals[column][row] = (short) value; 
      	return;
    }
  }
  
  /**
   * Int overload, also the one Java picks for an integer literal such as the 512 in main.
   */
  public void put (long indx, int value) { 
 		int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		val1[column][row] = (value != 0 ? true : false);
    		return;
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		// The cast keeps the low 8 bits, so 200 stores -56.
    		valb[column][row] = (byte) value;
  			return;
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	vald[column][row] = value; 
      	return;
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	// Float storage can round large ints: 16,777,217 stores as 16,777,216.
      	valf[column][row] = value; 
      	return;
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	vali[column][row] = value; 
      	return;
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	vals[column][row] = (short) value; 
      	return;
    }
  }
  
  /**
   * Short overload: int, float and double targets hold the value exactly, while a byte target
   * keeps the low 8 bits.
   */
  public void put (long indx, short value) { 
		int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		val1[column][row] = (value != 0 ? true : false);
    		return;
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		valb[column][row] = (byte) value;
  			return;
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	vald[column][row] = value; 
      	return;
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	valf[column][row] = value; 
      	return;
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	vali[column][row] = value; 
      	return;
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	vals[column][row] = value; 
      	return;
    }
  }
  
  /**
   * Byte overload: every numeric target holds the byte value exactly, and boolean storage tests it
   * against 0.
   */
  public void put (long indx, byte value) { 
		int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		val1[column][row] = (value != 0 ? true : false);
    		return;
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		valb[column][row] = value;
  			return;
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	vald[column][row] = value; 
      	return;
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	valf[column][row] = value; 
      	return;
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	vali[column][row] = value; 
      	return;
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	vals[column][row] = (short) value; 
      	return;
    }
  }
  
  /**
   * Boolean overload: numeric storage gets 1 for true and 0 for false, the encoding the getters
   * reverse with a nonzero test.
   */
  public void put (long indx, boolean value) { 
  	int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		val1[column][row] = value;
    		return;
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		valb[column][row] = (value ? (byte) 1 : (byte) 0);
  			return;
      case 'd': 
      	column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	vald[column][row] = (value ? 1.0d : 0.0d); 
      	return;
      case 'f': 
      	column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	valf[column][row] = (value ? 1.0f : 0.0f); 
      	return;
      case 'i': 
      	column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	vali[column][row] = (value ? 1 : 0); 
      	return;
      case 's': 
      	column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	vals[column][row] = (value ? (short) 1 : (short) 0); 
      	return;
    }
  }
  
  /** Writes an array of values starting at indx, converted to typ; a run may continue into the next row. */
  public void put (long indx, Object value) {
	  // Each case first brings value into a temporary array of typ's element type: an array of
	  // that same type is used as it is, and any other primitive array is converted element by
	  // element with the same rules as the single-value put overloads. A null or unrecognized
	  // value leaves the temporary null, and reading its length throws NullPointerException.
	  switch (typ) {
      case '1':
				boolean val1_b[] = null;
	  		if (value instanceof boolean[])
	  			val1_b = (boolean []) value;
	  		else if (value instanceof double[]) {
					val1_b = new boolean[((double[]) value).length];
					for (int i = 0; i < val1_b.length; i++)
						val1_b[i] = (((double[]) value)[i] != 0);
	  		} else if (value instanceof float[]) {
					val1_b = new boolean[((float[]) value).length];
					for (int i = 0; i < val1_b.length; i++)
						val1_b[i] = (((float[]) value)[i] != 0);
	  		} else if (value instanceof int[]) {
					val1_b = new boolean[((int[]) value).length];
					for (int i = 0; i < val1_b.length; i++)
						val1_b[i] = (((int[]) value)[i] != 0);
	  		} else if (value instanceof short[]) {
					val1_b = new boolean[((short[]) value).length];
					for (int i = 0; i < val1_b.length; i++)
						val1_b[i] = (((short[]) value)[i] != 0);
	  		} else if (value instanceof byte[]) {
					val1_b = new boolean[((byte[]) value).length];
					for (int i = 0; i < val1_b.length; i++)
						val1_b[i] = (((byte[]) value)[i] != 0);
	  		}
				// column, row, copyLength and offset are declared in this case and reused by the
				// later cases, because a switch body is one scope; each case assigns them before
				// use.
				int column = (int) (indx / (long) val1[0].length);
				int row = (int) (indx % (long) val1[0].length);
				int copyLength = val1_b.length, offset = 0;
				// The run crosses into the next row when its end passes the row length; the sum is
				// in long so it cannot wrap. Example: row length 10, indx 27, five values give
				// column 2, row 7, copyLength 3 and offset 2, so values 3 and 4 land at positions
				// 0 and 1 of row 3 and values 0 to 2 at positions 7 to 9 of row 2.
				if (((long) row + val1_b.length) > val1[0].length) {
					copyLength = val1[0].length - row;
					offset = val1_b.length - copyLength;
					// The spilled tail goes first, taken from source position copyLength; offset
					// is the count of spilled values, not a position. Only the one following row
					// receives values, so a run must fit in the rest of its row plus the next row,
					// or arraycopy throws IndexOutOfBoundsException.
					System.arraycopy(val1_b, copyLength, val1[column + 1], 0, offset);
				}
				// Head of the run, written into the starting row; when nothing spills, copyLength
				// is the whole run.
				System.arraycopy(val1_b, 0, val1[column], row, copyLength);
				return;
      case 'b':
      	// Byte storage: numeric sources are cast and keep their low 8 bits after any conversion to
      	// int, and boolean sources become 1 or 0.
      	byte valb_b[] = null;
	  		if (value instanceof byte[])
	  			valb_b = (byte []) value;
	  		else if (value instanceof boolean[]) {
					valb_b = new byte[((boolean[]) value).length];
					for (int i = 0; i < valb_b.length; i++)
						valb_b[i] = (((boolean[]) value)[i] ? (byte) 1 : (byte) 0);
	  		} else if (value instanceof double[]) {
					valb_b = new byte[((double[]) value).length];
					for (int i = 0; i < valb_b.length; i++)
						valb_b[i] = (byte) (((double[]) value)[i]);
	  		} else if (value instanceof float[]) {
					valb_b = new byte[((float[]) value).length];
					for (int i = 0; i < valb_b.length; i++)
						valb_b[i] = (byte) (((float[]) value)[i]);
	  		} else if (value instanceof int[]) {
					valb_b = new byte[((int[]) value).length];
					for (int i = 0; i < valb_b.length; i++)
						valb_b[i] = (byte) (((int[]) value)[i]);
	  		} else if (value instanceof short[]) {
					valb_b = new byte[((short[]) value).length];
					for (int i = 0; i < valb_b.length; i++)
						valb_b[i] = (byte) (((short[]) value)[i]);
	  		}
				// Same split and spill as the boolean case, measured on valb's row length.
				column = (int) (indx / (long) valb[0].length);
				row = (int) (indx % (long) valb[0].length);
				copyLength = valb_b.length; offset = 0;
				if (((long) row + valb_b.length) > valb[0].length) {
					copyLength = valb[0].length - row;
					offset = valb_b.length - copyLength;
					System.arraycopy(valb_b, copyLength, valb[column + 1], 0, offset);
				}
				System.arraycopy(valb_b, 0, valb[column], row, copyLength);
				return;
      case 'd': 
      	// Double storage widens every numeric source exactly and maps booleans to 1.0 or 0.0.
      	double vald_d[] = null;
	  		if (value instanceof double[])
	  			vald_d = (double []) value;
	  		else if (value instanceof float[]) {
					vald_d = new double[((float[]) value).length];
					for (int i = 0; i < vald_d.length; i++)
						vald_d[i] = (double) ((float[]) value)[i];
	  		} else if (value instanceof int[]) {
					vald_d = new double[((int[]) value).length];
					for (int i = 0; i < vald_d.length; i++)
						vald_d[i] = ((int[]) value)[i];
	  		} else if (value instanceof short[]) {
					vald_d = new double[((short[]) value).length];
					for (int i = 0; i < vald_d.length; i++)
						vald_d[i] = ((short[]) value)[i];
	  		} else if (value instanceof byte[]) {
					vald_d = new double[((byte[]) value).length];
					for (int i = 0; i < vald_d.length; i++)
						vald_d[i] = ((byte[]) value)[i];
	  		} else if (value instanceof boolean[]) {
					vald_d = new double[((boolean[]) value).length];
					for (int i = 0; i < vald_d.length; i++)
						vald_d[i] = (((boolean[]) value)[i] ? 1.0d : 0.0d);
	  		}
				// Same split and spill, measured on vald's row length.
				column = (int) (indx / (long) vald[0].length);
				row = (int) (indx % (long) vald[0].length);
				copyLength = vald_d.length; offset = 0;
				if (((long) row + vald_d.length) > vald[0].length) {
					copyLength = vald[0].length - row;
					offset = vald_d.length - copyLength;
					System.arraycopy(vald_d, copyLength, vald[column + 1], 0, offset);
				}
				System.arraycopy(vald_d, 0, vald[column], row, copyLength);
    	  return;
      case 'f':
      	// Float storage: double sources are rounded by the cast and int sources can round above
      	// 16,777,216.
      	float valf_f[] = null;
	  		if (value instanceof float[])
	  			valf_f = (float []) value;
	  		else if (value instanceof double[]) {
					valf_f = new float[((double[]) value).length];
					for (int i = 0; i < valf_f.length; i++)
						valf_f[i] = (float) ((double[]) value)[i];
	  		} else if (value instanceof int[]) {
					valf_f = new float[((int[]) value).length];
					for (int i = 0; i < valf_f.length; i++)
						valf_f[i] = ((int[]) value)[i];
	  		} else if (value instanceof short[]) {
					valf_f = new float[((short[]) value).length];
					for (int i = 0; i < valf_f.length; i++)
						valf_f[i] = ((short[]) value)[i];
	  		} else if (value instanceof byte[]) {
					valf_f = new float[((byte[]) value).length];
					for (int i = 0; i < valf_f.length; i++)
						valf_f[i] = ((byte[]) value)[i];
	  		} else if (value instanceof boolean[]) {
					valf_f = new float[((boolean[]) value).length];
					for (int i = 0; i < valf_f.length; i++)
						valf_f[i] = (((boolean[]) value)[i] ? 1.0f : 0.0f);
	  		}
				// Same split and spill, measured on valf's row length.
				column = (int) (indx / (long) valf[0].length);
				row = (int) (indx % (long) valf[0].length);
				copyLength = valf_f.length; offset = 0;
				if (((long) row + valf_f.length) > valf[0].length) {
					copyLength = valf[0].length - row;
					offset = valf_f.length - copyLength;
					System.arraycopy(valf_f, copyLength, valf[column + 1], 0, offset);
				}
				System.arraycopy(valf_f, 0, valf[column], row, copyLength);
      	return;
      case 'i': 
      	// Int storage: double and float sources truncate toward zero.
      	int vali_i[] = null;
	  		if (value instanceof int[])
	  			vali_i = (int []) value;
	  		else if (value instanceof double[]) {
					vali_i = new int[((double[]) value).length];
					for (int i = 0; i < vali_i.length; i++)
						vali_i[i] = (int) ((double[]) value)[i];
	  		} else if (value instanceof float[]) {
					vali_i = new int[((float[]) value).length];
					for (int i = 0; i < vali_i.length; i++)
						vali_i[i] = (int) ((float[]) value)[i];
	  		} else if (value instanceof short[]) {
					vali_i = new int[((short[]) value).length];
					for (int i = 0; i < vali_i.length; i++)
						vali_i[i] = ((short[]) value)[i];
	  		} else if (value instanceof byte[]) {
					vali_i = new int[((byte[]) value).length];
					for (int i = 0; i < vali_i.length; i++)
						vali_i[i] = ((byte[]) value)[i];
	  		} else if (value instanceof boolean[]) {
					vali_i = new int[((boolean[]) value).length];
					for (int i = 0; i < vali_i.length; i++)
						vali_i[i] = (((boolean[]) value)[i] ? 1 : 0);
	  		}
				// Same split and spill, measured on vali's row length.
				column = (int) (indx / (long) vali[0].length);
				row = (int) (indx % (long) vali[0].length);
				copyLength = vali_i.length; offset = 0;
				if (((long) row + vali_i.length) > vali[0].length) {
					copyLength = vali[0].length - row;
					offset = vali_i.length - copyLength;
					System.arraycopy(vali_i, copyLength, vali[column + 1], 0, offset);
				}
				System.arraycopy(vali_i, 0, vali[column], row, copyLength);
      	return;
      case 's': 
      	// Short storage: int sources keep their low 16 bits, and double and float sources go
      	// through int before that narrowing.
      	short vals_s[] = null;
	  		if (value instanceof short[])
	  			vals_s = (short []) value;
	  		else if (value instanceof double[]) {
					vals_s = new short[((double[]) value).length];
					for (int i = 0; i < vals_s.length; i++)
						vals_s[i] = (short) ((double[]) value)[i];
	  		} else if (value instanceof float[]) {
					vals_s = new short[((float[]) value).length];
					for (int i = 0; i < vals_s.length; i++)
						vals_s[i] = (short) ((float[]) value)[i];
	  		} else if (value instanceof int[]) {
					vals_s = new short[((int[]) value).length];
					for (int i = 0; i < vals_s.length; i++)
						vals_s[i] = (short) ((int[]) value)[i];
	  		} else if (value instanceof byte[]) {
					vals_s = new short[((byte[]) value).length];
					for (int i = 0; i < vals_s.length; i++)
						vals_s[i] = (short) ((byte[]) value)[i];
	  		} else if (value instanceof boolean[]) {
					vals_s = new short[((boolean[]) value).length];
					for (int i = 0; i < vals_s.length; i++)
						vals_s[i] = (((boolean[]) value)[i] ? (short) 1 : (short) 0);
	  		}
				// Same split and spill, measured on vals's row length; an unrecognized typ skips
				// every case and writes nothing.
				column = (int) (indx / (long) vals[0].length);
				row = (int) (indx % (long) vals[0].length);
				copyLength = vals_s.length; offset = 0;
				if (((long) row + vals_s.length) > vals[0].length) {
					copyLength = vals[0].length - row;
					offset = vals_s.length - copyLength;
					System.arraycopy(vals_s, copyLength, vals[column + 1], 0, offset);
				}
				System.arraycopy(vals_s, 0, vals[column], row, copyLength);
    	  return;
    }
  }
  
  /**
   * Returns num consecutive values from indx as doubles. The run is read with the same split as
   * put(long, Object): up to the end of the starting row, then any remainder from the start of the
   * next row. Double storage copies straight into the result; other types fill a buffer of their
   * own element type first, then convert, with booleans giving 1.0 or 0.0. An unrecognized typ
   * returns num zeros, and num 0 returns an empty array.
   */
  public double [] getd (long indx, int num) {
  	double[] value = new double[num];
  	int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		// A buffer of the stored type is needed because arraycopy cannot convert between
    		// primitive element types.
    		boolean[] val1_d = new boolean[num];
    		// Declared in this case and reused by every later case of the switch.
    		int copyLength = num, offset = 0;
				// Example: row length 10, indx 8, num 4 give copyLength 2 and offset 2, so
				// positions 8 and 9 of the starting row fill entries 0 and 1, and positions 0 and
				// 1 of the next row fill entries 2 and 3.
				if (((long) row + num) > val1[0].length) {
					copyLength = val1[0].length - row;
					offset = num - copyLength;
					// The offset entries from the next row go after the first copyLength entries
					// of the buffer.
					System.arraycopy(val1[column + 1], 0, val1_d, copyLength, offset);
				}
				System.arraycopy(val1[column], row, val1_d, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (val1_d[i] ? 1.0d : 0.0d);
    		break;
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		byte[] valb_d = new byte[num];
    		copyLength = num; offset = 0;
				if (((long) row + num) > valb[0].length) {
					copyLength = valb[0].length - row;
					offset = num - copyLength;
					System.arraycopy(valb[column + 1], 0, valb_d, copyLength, offset);
				}
    		System.arraycopy(valb[column], row, valb_d, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (double) valb_d[i];
    		break;
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	copyLength = num; offset = 0;
				if (((long) row + num) > vald[0].length) {
					copyLength = vald[0].length - row;
					offset = num - copyLength;
					// Same element type as the result, so the next-row part goes straight into
					// value.
					System.arraycopy(vald[column + 1], 0, value, copyLength, offset);
				}
      	System.arraycopy(vald[column], row, value, 0, copyLength);
      	// Returns early because no conversion pass is needed.
      	return value;
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	float valf_d[] = new float[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > valf[0].length) {
					copyLength = valf[0].length - row;
					offset = num - copyLength;
					System.arraycopy(valf[column + 1], 0, valf_d, copyLength, offset);
				}
      	System.arraycopy(valf[column], row, valf_d, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (double) valf_d[i];
    		break;
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	int vali_d[] = new int[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > vali[0].length) {
					copyLength = vali[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vali[column + 1], 0, vali_d, copyLength, offset);
				}
      	System.arraycopy(vali[column], row, vali_d, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (double) vali_d[i];
      	break;
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	short vals_d[] = new short[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > vals[0].length) {
					copyLength = vals[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vals[column + 1], 0, vals_d, copyLength, offset);
				}
      	System.arraycopy(vals[column], row, vals_d, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (double) vals_d[i];
      	break;
    }
    // Reached by every converting case and by an unrecognized typ, which leaves all zeros.
    return value;
  }
  
  /**
   * Float counterpart of getd(long, int): float storage copies straight into the result, and other
   * types fill a buffer of their own type, then are cast, so doubles round to float and ints above
   * 16,777,216 may round.
   */
  public float[] getf (long indx, int num) {
  	float[] value = new float[num];
  	int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		boolean[] val1_f = new boolean[num];
    		int copyLength = num, offset = 0;
				if (((long) row + num) > val1[0].length) {
					copyLength = val1[0].length - row;
					offset = num - copyLength;
					System.arraycopy(val1[column + 1], 0, val1_f, copyLength, offset);
				}
				System.arraycopy(val1[column], row, val1_f, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (val1_f[i] ? 1.0f : 0.0f);
    		break;
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		byte[] valb_f = new byte[num];
    		copyLength = num; offset = 0;
				if (((long) row + num) > valb[0].length) {
					copyLength = valb[0].length - row;
					offset = num - copyLength;
					System.arraycopy(valb[column + 1], 0, valb_f, copyLength, offset);
				}
    		System.arraycopy(valb[column], row, valb_f, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (float) valb_f[i];
    		break;
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
    		double vald_f[] = new double[num];
    		copyLength = num; offset = 0;
				if (((long) row + num) > vald[0].length) {
					copyLength = vald[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vald[column + 1], 0, vald_f, copyLength, offset);
				}
      	System.arraycopy(vald[column], row, vald_f, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (float) vald_f[i];
    		break;
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	copyLength = num; offset = 0;
				if (((long) row + num) > valf[0].length) {
					copyLength = valf[0].length - row;
					offset = num - copyLength;
					// Same element type as the result, so no buffer is used.
					System.arraycopy(valf[column + 1], 0, value, copyLength, offset);
				}
      	System.arraycopy(valf[column], row, value, 0, copyLength);
      	return value;
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	int vali_f[] = new int[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > vali[0].length) {
					copyLength = vali[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vali[column + 1], 0, vali_f, copyLength, offset);
				}
      	System.arraycopy(vali[column], row, vali_f, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (float) vali_f[i];
      	break;
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	short vals_f[] = new short[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > vals[0].length) {
					copyLength = vals[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vals[column + 1], 0, vals_f, copyLength, offset);
				}
      	System.arraycopy(vals[column], row, vals_f, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (float) vals_f[i];
      	break;
    }
    // An unrecognized typ leaves num zeros.
    return value;
  }
   
  /**
   * Int counterpart: int storage copies straight into the result, floating storage truncates
   * toward zero, and boolean storage gives 1 or 0.
   */
  public int[] geti (long indx, int num) {
  	int[] value = new int[num];
  	int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		boolean[] val1_i = new boolean[num];
    		int copyLength = num, offset = 0;
				if (((long) row + num) > val1[0].length) {
					copyLength = val1[0].length - row;
					offset = num - copyLength;
					System.arraycopy(val1[column + 1], 0, val1_i, copyLength, offset);
				}
				System.arraycopy(val1[column], row, val1_i, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (val1_i[i] ? 1 : 0);
    		break;
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		byte[] valb_i = new byte[num];
    		copyLength = num; offset = 0;
				if (((long) row + num) > valb[0].length) {
					copyLength = valb[0].length - row;
					offset = num - copyLength;
					System.arraycopy(valb[column + 1], 0, valb_i, copyLength, offset);
				}
    		System.arraycopy(valb[column], row, valb_i, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (int) valb_i[i];
    		break;
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	double vald_i[] = new double[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > vald[0].length) {
					copyLength = vald[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vald[column + 1], 0, vald_i, copyLength, offset);
				}
      	System.arraycopy(vald[column], row, vald_i, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (int) vald_i[i];
    		break;
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	float valf_i[] = new float[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > valf[0].length) {
					copyLength = valf[0].length - row;
					offset = num - copyLength;
					System.arraycopy(valf[column + 1], 0, valf_i, copyLength, offset);
				}
      	System.arraycopy(valf[column], row, valf_i, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (int) valf_i[i];
      	break;
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	copyLength = num; offset = 0;
				if (((long) row + num) > vali[0].length) {
					copyLength = vali[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vali[column + 1], 0, value, copyLength, offset);
				}
      	// Ends with break rather than return, so it reaches the shared return with value already
      	// filled.
      	System.arraycopy(vali[column], row, value, 0, copyLength);
      	break;
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	short vals_i[] = new short[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > vals[0].length) {
					copyLength = vals[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vals[column + 1], 0, vals_i, copyLength, offset);
				}
      	System.arraycopy(vals[column], row, vals_i, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (int) vals_i[i];
      	break;
    }
    // An unrecognized typ leaves num zeros.
    return value;
  }
   
  /**
   * Short counterpart: short storage copies straight through, int values keep their low 16 bits,
   * and double or float values go through int before that narrowing.
   */
  public short[] gets(long indx, int num) {
  	short[] value = new short[num];
  	int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		boolean[] val1_s = new boolean[num];
    		int copyLength = num, offset = 0;
				if (((long) row + num) > val1[0].length) {
					copyLength = val1[0].length - row;
					offset = num - copyLength;
					System.arraycopy(val1[column + 1], 0, val1_s, copyLength, offset);
				}
				System.arraycopy(val1[column], row, val1_s, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (val1_s[i] ? (short) 1 : (short) 0);
    		break;
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		byte[] valb_s = new byte[num];
    		copyLength = num; offset = 0;
				if (((long) row + num) > valb[0].length) {
					copyLength = valb[0].length - row;
					offset = num - copyLength;
					System.arraycopy(valb[column + 1], 0, valb_s, copyLength, offset);
				}
    		System.arraycopy(valb[column], row, valb_s, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (short) valb_s[i];
    		break;
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	double vald_s[] = new double[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > vald[0].length) {
					copyLength = vald[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vald[column + 1], 0, vald_s, copyLength, offset);
				}
      	System.arraycopy(vald[column], row, vald_s, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (short) vald_s[i];
    		break;
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	float valf_s[] = new float[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > valf[0].length) {
					copyLength = valf[0].length - row;
					offset = num - copyLength;
					System.arraycopy(valf[column + 1], 0, valf_s, copyLength, offset);
				}
      	System.arraycopy(valf[column], row, valf_s, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (short) valf_s[i];
      	break;
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	int vali_s[] = new int[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > vali[0].length) {
					copyLength = vali[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vali[column + 1], 0, vali_s, copyLength, offset);
				}
      	System.arraycopy(vali[column], row, vali_s, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (short) vali_s[i];
      	break;
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	copyLength = num; offset = 0;
				if (((long) row + num) > vals[0].length) {
					copyLength = vals[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vals[column + 1], 0, value, copyLength, offset);
				}
      	System.arraycopy(vals[column], row, value, 0, copyLength);
      	break;
    }
    // An unrecognized typ leaves num zeros.
    return value;
  }
   
  /**
   * Byte counterpart: byte storage copies straight through, and every wider type keeps the low 8
   * bits of its integer value.
   */
  public byte[] getb(long indx, int num) {
  	byte[] value = new byte[num];
  	int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		boolean[] val1_b = new boolean[num];
    		int copyLength = num, offset = 0;
				if (((long) row + num) > val1[0].length) {
					copyLength = val1[0].length - row;
					offset = num - copyLength;
					System.arraycopy(val1[column + 1], 0, val1_b, copyLength, offset);
				}
				System.arraycopy(val1[column], row, val1_b, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (val1_b[i] ? (byte) 1 : (byte) 0);
    		break;
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
      	copyLength = num; offset = 0;
				if (((long) row + num) > valb[0].length) {
					copyLength = valb[0].length - row;
					offset = num - copyLength;
					System.arraycopy(valb[column + 1], 0, value, copyLength, offset);
				}
    		System.arraycopy(valb[column], row, value, 0, copyLength);
    		break;
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	double vald_b[] = new double[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > vald[0].length) {
					copyLength = vald[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vald[column + 1], 0, vald_b, copyLength, offset);
				}
      	System.arraycopy(vald[column], row, vald_b, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (byte) vald_b[i];
    		break;
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	float valf_b[] = new float[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > valf[0].length) {
					copyLength = valf[0].length - row;
					offset = num - copyLength;
					System.arraycopy(valf[column + 1], 0, valf_b, copyLength, offset);
				}
      	System.arraycopy(valf[column], row, valf_b, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (byte) valf_b[i];
      	break;
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	int vali_b[] = new int[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > vali[0].length) {
					copyLength = vali[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vali[column + 1], 0, vali_b, copyLength, offset);
				}
      	System.arraycopy(vali[column], row, vali_b, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (byte) vali_b[i];
      	break;
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	short vals_b[] = new short[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > vals[0].length) {
					copyLength = vals[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vals[column + 1], 0, vals_b, copyLength, offset);
				}
      	System.arraycopy(vals[column], row, vals_b, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (byte) vals_b[i];
      	break;
    }
    // An unrecognized typ leaves num zeros.
    return value;
  }
   
  /**
   * Boolean counterpart: boolean storage copies straight through, and each numeric type maps
   * nonzero to true, reversing the 1 or 0 the writers store for booleans.
   */
  public boolean[] get1 (long indx, int num) {
  	boolean[] value = new boolean[num];
  	int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		int copyLength = num, offset = 0;
				if (((long) row + num) > val1[0].length) {
					copyLength = val1[0].length - row;
					offset = num - copyLength;
					System.arraycopy(val1[column + 1], 0, value, copyLength, offset);
				}
    		System.arraycopy(val1[column], row, value, 0, copyLength);
    		break;
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		byte[] valb_b = new byte[num];
    		copyLength = num; offset = 0;
				if (((long) row + num) > valb[0].length) {
					copyLength = valb[0].length - row;
					offset = num - copyLength;
					System.arraycopy(valb[column + 1], 0, valb_b, copyLength, offset);
				}
    		System.arraycopy(valb[column], row, valb_b, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (valb_b[i] != 0);
    		break;
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	double vald_b[] = new double[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > vald[0].length) {
					copyLength = vald[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vald[column + 1], 0, vald_b, copyLength, offset);
				}
      	System.arraycopy(vald[column], row, vald_b, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (vald_b[i] != 0);
    		break;
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	float valf_b[] = new float[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > valf[0].length) {
					copyLength = valf[0].length - row;
					offset = num - copyLength;
					System.arraycopy(valf[column + 1], 0, valf_b, copyLength, offset);
				}
      	System.arraycopy(valf[column], row, valf_b, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (valf_b[i] != 0);
      	break;
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	int vali_b[] = new int[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > vali[0].length) {
					copyLength = vali[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vali[column + 1], 0, vali_b, copyLength, offset);
				}
      	System.arraycopy(vali[column], row, vali_b, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (vali_b[i] != 0);
      	break;
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	short vals_b[] = new short[num];
      	copyLength = num; offset = 0;
				if (((long) row + num) > vals[0].length) {
					copyLength = vals[0].length - row;
					offset = num - copyLength;
					System.arraycopy(vals[column + 1], 0, vals_b, copyLength, offset);
				}
      	System.arraycopy(vals[column], row, vals_b, 0, copyLength);
    		for (int i = 0; i < num; i++)
    			value[i] = (vals_b[i] != 0);
      	break;
    }
    // An unrecognized typ leaves num entries of false.
    return value;
  }
  
  /**
   * Reads one element with the same outer and inner split as put and converts it to double;
   * boolean storage gives 1.0 or 0.0. An index at or past siz makes Java throw
   * ArrayIndexOutOfBoundsException.
   */
  public double getd (long indx) {
		int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		return (val1[column][row] ? 1.0d : 0.0d);
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		return (double) valb[column][row];
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	return vald[column][row];
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	return (double) valf[column][row];
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	return (double) vali[column][row];
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	return (double) vals[column][row];
    }
    // Only reached when typ matches none of the six cases.
    return 0.0d;
  }
  
  /**
   * Single float read; double storage rounds to the nearest float.
   */
  public float getf (long indx) {
		int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		return (val1[column][row] ? 1.0f : 0.0f);
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		return (float) valb[column][row];
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	return (float) vald[column][row];
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	return valf[column][row];
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	return (float) vali[column][row];
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	return (float) vals[column][row];
    }
    // Only reached when typ matches none of the six cases.
    return 0.0f;
  }
  
  /**
   * Single int read; floating storage truncates toward zero.
   */
  public int geti (long indx) {
		int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		return (val1[column][row] ? 1 : 0);
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		return (int) valb[column][row];
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	// A stored 3.99 returns 3 and -3.99 returns -3.
      	return (int) vald[column][row];
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	return (int) valf[column][row];
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	return vali[column][row];
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	return (int) vals[column][row];
    }
    // Only reached when typ matches none of the six cases.
    return 0;
  }
  
  /**
   * Single short read; int storage keeps its low 16 bits.
   */
  public short gets (long indx) {
		int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		return (val1[column][row] ? (short) 1 : (short) 0);
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		return (short) valb[column][row];
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	return (short) vald[column][row];
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	return (short) valf[column][row];
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	return (short) vali[column][row];
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	return vals[column][row];
    }
    // The int constant 0 is narrowed to short at compile time, the result for an unrecognized typ.
    return 0;
  }
  
  /**
   * Single byte read; wider types keep the low 8 bits of their integer value.
   */
  public byte getb (long indx) {
		int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		return (val1[column][row] ? (byte) 1 : (byte) 0);
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		return valb[column][row];
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	return (byte) vald[column][row];
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	return (byte) valf[column][row];
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	return (byte) vali[column][row];
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	return (byte) vals[column][row];
    }
    // Only reached when typ matches none of the six cases.
    return 0;
  }
  
  /**
   * Single boolean read; numeric storage is true when nonzero, so a byte of 2 or a float of 0.5
   * both read true.
   */
  public boolean get1 (long indx) {
		int column, row;
  	switch (typ) {
    	case '1': 
    		column = (int) (indx / (long) val1[0].length);
    		row = (int) (indx % (long) val1[0].length);
    		return val1[column][row];
    	case 'b': 
    		column = (int) (indx / (long) valb[0].length);
    		row = (int) (indx % (long) valb[0].length);
    		return (valb[column][row] != 0);
      case 'd': 
    		column = (int) (indx / (long) vald[0].length);
    		row = (int) (indx % (long) vald[0].length);
      	return (vald[column][row] != 0);
      case 'f': 
    		column = (int) (indx / (long) valf[0].length);
    		row = (int) (indx % (long) valf[0].length);
      	return (valf[column][row] != 0);
      case 'i': 
    		column = (int) (indx / (long) vali[0].length);
    		row = (int) (indx % (long) vali[0].length);
      	return (vali[column][row] != 0);
      case 's': 
    		column = (int) (indx / (long) vals[0].length);
    		row = (int) (indx % (long) vals[0].length);
      	return (vals[column][row] != 0);
    }
  	// false when typ matches none of the six cases.
  	return false;
  }
  
  /** Sorts the values; only double, float and int arrays are supported. */
  public void sort() {
  	// The boolean, byte and short cases throw before touching storage; an unrecognized typ does
  	// nothing.
  	switch (typ) {
    	case '1': 
  			throw new IllegalArgumentException("xBigArr: sort of type boolean not supported"); 
    	case 'b': 
  			throw new IllegalArgumentException("xBigArr: sort of type byte not supported"); 
      // Hands the whole row array vald, not a copy, to xSortHugeD.sort; the float and int cases
      // below do the same with their own sorters.
      case 'd': xSortHugeD.sort(vald); return;
      case 'f': xSortHugeF.sort(valf); return;
      case 'i': xSortHugeI.sort(vali); return;
      case 's': 
        throw new IllegalArgumentException("xBigArr: sort of type short not supported");
    }
  }
  
  /** Reads a volume via xImageVolIO; entry 3 of the result is wrapped in an xBigArr. */
	public static Object[] readVol (String dirQualiImPaths, char dataType) {		
		// The returned array is used as it is, and entry 3 is replaced in place; main reads
		// entries 0 to 2 as Integer dimensions.
		Object[] xArr = xImageVolIO.nreadVol(dirQualiImPaths, dataType, false);
		// Entry 3 must be a 2D primitive array for the wrap to set a type; anything else gives an
		// xBigArr with typ unset and every value array null.
		xArr[3] = new xBigArr(xArr[3]);
		return xArr;
	}
	
	/**
	 * Loads a float test volume from a fixed directory, writes 512 at the voxel nearest the
	 * centre, shows the volume and prints the value read back.
	 */
	public static void main (String[] args) {
		Object[] xArr = readVol("E:/Data/Images/Test/3cropped64^3/", 'f');
		// The unboxing casts need entries 0 to 2 to be Integer objects; a null entry throws
		// NullPointerException.
		int mx = (Integer) xArr[0];
		int my = (Integer) xArr[1];
		int mz = (Integer) xArr[2];
		xBigArr arr = (xBigArr) xArr[3];
		System.out.println("mx = " + mx + ", my = " + my + ", mz = " + mz);
		// global index of the voxel at the centre of the volume
		long centre = mx / 2 - 1 + (my / 2 - 1) * mx + (mz / 2 - 1) * mx * my;
		// The int literal selects put(long, int), which stores 512.0f when typ is 'f'.
		arr.put(centre, 512);
		// Passes the raw float rows, which are set only when the loaded volume was a float[][];
		// for any other type valf is null.
		xDisplay.DispVol(mx, my, 1024, 1024, 2, arr.valf, "vol", true, 2);
		// Reads the same index back, so for float storage this prints 512.0.
		System.out.println("value: " + arr.getf(centre));
	}
}
