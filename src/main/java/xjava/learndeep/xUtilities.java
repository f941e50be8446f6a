package xjava.learndeep;

import java.util.Random;

public class xUtilities
{
	static Random staticRand = new Random();
	public static float mean(float[] array)
	{
		float val = 0.0f;
		for(int i = 0; i < array.length; i++)
			val = val + array[i];
		// An empty array divides 0 by 0 and returns NaN rather than throwing.
		return val/((float)array.length);
	}
	
	public static float stddev(float[] array, float mean)
	{
		double stddev = 0.0;
		for(int i = 0; i < array.length; i++)
		{
			stddev += Math.pow(array[i] - mean, 2.0);
		}
		// Sample deviation divides by n-1, so a one-element array gives 0/0 = NaN. Squares are
		// summed in double before narrowing.
		return (float)Math.sqrt(stddev / ((float)(array.length-1.0)));
	}
	
	public static float sigmoid(float x)
	{
		return (float) (1.0/( 1.0 + Math.exp(-x)));
	}
	
	public static float[] bernoulli(float[] array)
	{
		float[] dest = new float[array.length];
		// The copied values are all overwritten by the loop below; only the array length matters.
		System.arraycopy(array, 0, dest, 0, array.length);
		for(int i = 0; i < dest.length; i++)
		{
			float ran = staticRand.nextFloat();
			// Each entry is treated as a probability: 0.3 becomes 1 about 30% of the time; values
			// at or below 0 always give 0.
			dest[i] = (ran < array[i]) ? 1.0f : 0.0f;
		}
		return dest;
	}
	
	/**
	 * Returns a binary form of the array according to where i > {@code threshold}.
	 * If {@code threshold} is NaN, the values are instead scaled down by 255.
	 * @param array the array of values to convert to binary (as float) array
	 */
	public static float[] convertToBinary(float[] array, float threshold)
	{
		float[] binary = new float[array.length];
		if(!Float.isNaN(threshold))
		{
			for(int i = 0; i < array.length; i++)
				binary[i] = (array[i] > threshold) ? 1.0f : 0.0f;
		} else {
			for(int i = 0; i < array.length; i++)
				binary[i] = (array[i] / 255.0f);
		}
		return binary;
	}
	
	public static float[] fromBinary(float[] array, float highValue)
	{
		float[] converted = new float[array.length];
		for(int i = 0; i < converted.length; i++)
			converted[i] = array[i]*highValue;
		return converted;
	}	
}
