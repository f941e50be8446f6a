/*
 * Rescales arrays linearly so the data's low end maps to min and its high end to max, taking the
 * range from xMinMax.minmax, whose first and second entries are used as low and high. Boolean
 * arrays skip the range and map true to max and false to min. Each call returns a new array of the
 * input's length.
 */
package xjava.utilities;

public class xNormArray{

	public static void main(String[] args){
        
    }
	
	public xNormArray(){
	}
	public static int[] norm(boolean[] data, int min, int max){
		int i;
		int[] result = new int[data.length];
		
		for (i = 0; i < data.length; i++){
			if (data[i])
				result[i] = max;
			else
				result[i] = min;
		}		
		return result;
	}
	public static int[] norm(int[] data, int min, int max){
		int i;
		int[] result = new int[data.length];
		int[] minMax = xMinMax.minmax(data);

		for (i = 0; i < data.length; i++){
			// For {2, 4, 6} mapped to 0..100 the range is 2..6, so 4 becomes 0 + (100 * 2) / 4 =
			// 50; the cast truncates toward zero. With all values equal, 0.0 / 0 is NaN, which
			// casts to 0, so every entry becomes min.
			result[i] = min + (int)(((double)(max - min) * (double)(data[i] - minMax[0]))/(minMax[1] - minMax[0]));
		}
		
		return result;
	}
	public static long[] norm(long[] data, long min, long max){
		int i;
		long[] result = new long[data.length];
		long[] minMax = xMinMax.minmax(data);

		for (i = 0; i < data.length; i++){
			// The math goes through double, so longs beyond 2^53 lose precision.
			result[i] = min + (long)(((double)(max - min) * (double)(data[i] - minMax[0]))/(minMax[1] - minMax[0]));
		}
		
		return result;
	}
	public static float[] norm(float[] data, float min, float max){
		int i;
		float[] result = new float[data.length];
		float[] minMax = xMinMax.minmax(data);

		for (i = 0; i < data.length; i++){
			// With all values equal the float result is NaN.
			result[i] = min + (float)(((double)(max - min) * (double)(data[i] - minMax[0]))/(minMax[1] - minMax[0]));
		}
		
		return result;
	}
	public static double[] norm(double[] data, double min, double max){
		int i;
		double[] result = new double[data.length];
		double[] minMax = xMinMax.minmax(data);

		for (i = 0; i < data.length; i++){
			result[i] = (min + (((max - min) * (data[i] - minMax[0])))/(minMax[1] - minMax[0]));
		}
		
		return result;
	}
}
