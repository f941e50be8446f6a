package xjava.learndeep;

/**
 * One character of an M-NIST format data set: its pixels (0..255, row by row) and its label.
 */
public class xMnistItem
{
	public int[] data;
	/**
	 * The label is the decimal digit as a string, e.g. "7".
	 */
	public String label;

	public xMnistItem(int[] data, String label)
	{
		this.data = data;
		this.label = label;
	}
}
