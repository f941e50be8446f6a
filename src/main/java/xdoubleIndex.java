/**
 * Pairs a double with an index so values can be sorted while remembering their position. compareTo
 * returns 1 when this value is greater, -1 when it is smaller and 0 when the values are equal.
 */
class xdoubleIndex implements Comparable {
	double wert;
	int index;

	public xdoubleIndex(double number, int index) {
		this.wert = number;
		this.index = index;
	}

	public int compareTo(Object other) {
		xdoubleIndex ergebnis = (xdoubleIndex) other;
		if (this.wert > ergebnis.wert)
			return 1;
		else if (this.wert < ergebnis.wert)
			return -1;
		else
			return 0;
	}
}
