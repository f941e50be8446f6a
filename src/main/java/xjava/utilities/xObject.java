/*
 * Abstract type whose subclasses must implement compareTo against another xObject.
 */
package xjava.utilities;

public abstract class xObject implements Comparable{
	
	
	public abstract int compareTo(xObject o);

}
