package xjava.learning;

import java.util.Random;

public class xMathz
{
	private static final Random _random = new Random();
	
	/**
	 * Result lies in [lowerbound, upperbound), e.g. bounds 2 and 5 map 0.5 to 3.5.
	 */
	public static synchronized double getBoundedRandom(double lowerbound, double upperbound)
	{
		return ( _random.nextDouble() * (upperbound - lowerbound) ) + lowerbound;
	}
	
	public static synchronized double getRandomDouble()
	{
		return _random.nextDouble();
	}
	
	/**
	 * Return an array of the same size, with values 1, 0 or -1.
	 * <br/><br/>1 = value is more than 1.0 - threshold
	 * <br/>0 = value is less than threshold
	 * <br/>-1 = otherwise
	 */
	public static synchronized int[] thresholdArray(double newthreshold, double[] values)
	{
		// With threshold 0.1, values above 0.9 give 1 and below 0.1 give 0. A threshold above 0.5
		// makes upper < lower, so mid values take the first branch and -1 never occurs.
		double upper = 1.0 - newthreshold;
		double lower = newthreshold;
		int[] returnValue = new int[values.length];
		for(int i = 0; i < values.length; i++)
		{
			if(values[i] > upper)
				returnValue[i] = 1;
			else if(values[i] < lower)
				returnValue[i] = 0;
			else
				returnValue[i] = -1;
		}
		return returnValue;
	}
}
