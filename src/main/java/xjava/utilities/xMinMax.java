/*
 * Finds the smallest and largest value of primitive arrays, and clamps arrays to a given range.
 * Every result is a two-element array with the low value at index 0 and the high value at index 1.
 * Typed overloads cover one- and two-dimensional byte, short, int, long, float and double arrays.
 * The Object-taking methods choose a branch by instanceof, so one call site can take several
 * element types; minmaxS and minmaxU also read int arrays as packed RGB pixels and reduce each
 * color channel on its own, and minmaxU reads byte and short values as unsigned. The cminmax and
 * ciminmax overloads take a {low, high} pair in that same layout and clamp either a copy or the
 * array itself, so a range found in one array can be imposed on another.
 */
package xjava.utilities;

public class xMinMax {
  /**
   * Runs the int[] overload on a fixed sample and prints the result. For this data the scan yields
   * min 1 and max 64; the repeated 64s and 2s leave both bounds unchanged.
   */
  public static void main(String[] args) {
    int arr[] = {1, 32, 64, 64, 32, 4, 8, 2, 4, 2, 2, 8, 16, 64, 4, 4};
    int minmax[] = minmax(arr);
    System.out.println("min: " + minmax[0] + ", max: " + minmax[1]);
   }
   /**
    * Seeds both bounds with element 0, then compares every element against them, element 0
    * included. An empty array throws ArrayIndexOutOfBoundsException at the seed read. The same
    * scan is repeated in all six 1-D typed overloads, so a change to it has to be made in each of
    * them.
    */
   public static byte[] minmax(byte[] arr) {
    byte minmax[] = new byte[2];
    minmax[0] = arr[0];
    minmax[1] = arr[0];
    for(int j=0;j<arr.length;j++) {
     // Both tests are strict, so ties leave a bound as it is; for example {3, 9, 3, 9} gives {3,
     // 9} with no update after index 1.
     if(arr[j]<minmax[0]) {minmax[0]=arr[j];}
     if(arr[j]>minmax[1]) {minmax[1]=arr[j];}
    }
    return minmax;
   }
   public static short[] minmax(short[] arr) {
    short minmax[] = new short[2];
    minmax[0] = arr[0];
    minmax[1] = arr[0];
    for(int j=0;j<arr.length;j++) {
     if(arr[j]<minmax[0]) {minmax[0]=arr[j];}
     if(arr[j]>minmax[1]) {minmax[1]=arr[j];}
    }
    return minmax;
   }
   public static int[] minmax(int[] arr) {
    int minmax[] = new int[2];
    minmax[0] = arr[0];
    minmax[1] = arr[0];
    for(int j=0;j<arr.length;j++) {
     if(arr[j]<minmax[0]) {minmax[0]=arr[j];}
     if(arr[j]>minmax[1]) {minmax[1]=arr[j];}
    }
    return minmax;
   }
   /**
    * Long values are compared as longs with no conversion, so the returned pair is exact across
    * the whole long range.
    */
   public static long[] minmax(long[] arr) {
    long minmax[] = new long[2];
    minmax[0] = arr[0];
    minmax[1] = arr[0];
    for(int j=0;j<arr.length;j++) {
     if(arr[j]<minmax[0]) {minmax[0]=arr[j];}
     if(arr[j]>minmax[1]) {minmax[1]=arr[j];}
    }
    return minmax;
   }
   /**
    * For float and double, a NaN at index 0 is never replaced because every comparison with NaN is
    * false. A NaN anywhere else fails both tests and is passed over.
    */
   public static float[] minmax(float[] arr) {
    float minmax[] = new float[2];
    minmax[0] = arr[0];
    minmax[1] = arr[0];
    for(int j=0;j<arr.length;j++) {
     if(arr[j]<minmax[0]) {minmax[0]=arr[j];}
     if(arr[j]>minmax[1]) {minmax[1]=arr[j];}
    }
    return minmax;
   }
   public static double[] minmax(double[] arr) {
    double minmax[] = new double[2];
    minmax[0] = arr[0];
    minmax[1] = arr[0];
    for(int j=0;j<arr.length;j++) {
     if(arr[j]<minmax[0]) {minmax[0]=arr[j];}
     if(arr[j]>minmax[1]) {minmax[1]=arr[j];}
    }
    return minmax;
   }
  
   /**
    * Each row is scanned with its own length, so ragged rows work. The seed reads arr[0][0],
    * however, so an empty outer array or an empty first row throws ArrayIndexOutOfBoundsException
    * even when later rows hold values.
    */
   public static byte[] minmax(byte[][] arr) {
    byte minmax[] = new byte[2];
    minmax[0] = arr[0][0];
    minmax[1] = arr[0][0];
    for(int j=0;j<arr.length;j++) {
     for(int k=0;k<arr[j].length;k++) {
      if(arr[j][k]<minmax[0]) {minmax[0]=arr[j][k];}
      if(arr[j][k]>minmax[1]) {minmax[1]=arr[j][k];}
     }
    }
    return minmax;
   }
   public static short[] minmax(short[][] arr) {
    short minmax[] = new short[2];
    minmax[0] = arr[0][0];
    minmax[1] = arr[0][0];
    for(int j=0;j<arr.length;j++) {
     for(int k=0;k<arr[j].length;k++) {
      if(arr[j][k]<minmax[0]) {minmax[0]=arr[j][k];}
      if(arr[j][k]>minmax[1]) {minmax[1]=arr[j][k];}
     }
    }
    return minmax;
   }
   public static int[] minmax(int[][] arr) {
    int minmax[] = new int[2];
    minmax[0] = arr[0][0];
    minmax[1] = arr[0][0];
    for(int j=0;j<arr.length;j++) {
     for(int k=0;k<arr[j].length;k++) {
      if(arr[j][k]<minmax[0]) {minmax[0]=arr[j][k];}
      if(arr[j][k]>minmax[1]) {minmax[1]=arr[j][k];}
     }
    }
    return minmax;
   }
   public static long[] minmax(long[][] arr) {
    long minmax[] = new long[2];
    minmax[0] = arr[0][0];
    minmax[1] = arr[0][0];
    for(int j=0;j<arr.length;j++) {
     for(int k=0;k<arr[j].length;k++) {
      if(arr[j][k]<minmax[0]) {minmax[0]=arr[j][k];}
      if(arr[j][k]>minmax[1]) {minmax[1]=arr[j][k];}
     }
    }
    return minmax;
   }
   public static float[] minmax(float[][] arr) {
    float minmax[] = new float[2];
    minmax[0] = arr[0][0];
    minmax[1] = arr[0][0];
    for(int j=0;j<arr.length;j++) {
     for(int k=0;k<arr[j].length;k++) {
      if(arr[j][k]<minmax[0]) {minmax[0]=arr[j][k];}
      if(arr[j][k]>minmax[1]) {minmax[1]=arr[j][k];}
     }
    }
    return minmax;
   }
   public static double[] minmax(double[][] arr) {
    double minmax[] = new double[2];
    minmax[0] = arr[0][0];
    minmax[1] = arr[0][0];
    for(int j=0;j<arr.length;j++) {
     for(int k=0;k<arr[j].length;k++) {
      if(arr[j][k]<minmax[0]) {minmax[0]=arr[j][k];}
      if(arr[j][k]>minmax[1]) {minmax[1]=arr[j][k];}
     }
    }
    return minmax;
   }
   
   /**
    * Overload resolution picks the typed versions whenever the argument's static type is an array
    * type, so this one runs only for an Object-typed argument. Each value is widened to double,
    * which is exact for byte, short, int and float. Only the ten listed array types are matched:
    * long[], long[][], a non-array or null fails every instanceof test and gets null.
    */
   public static double[] minmax(Object arr) {
    // All branches share one result array, and each branch writes both slots before returning it.
    double minmax[] = new double[2];
    if(arr instanceof byte[]) {
     byte[] arr1 = (byte[])arr;
     minmax[0] = arr1[0];
     minmax[1] = arr1[0];
     for(int j=0;j<arr1.length;j++) {
      if(arr1[j]<minmax[0]) {minmax[0]=arr1[j];}
      if(arr1[j]>minmax[1]) {minmax[1]=arr1[j];}
     }
    return minmax;
    }
    if(arr instanceof short[]) {
     short[] arr1 = (short[])arr;
     minmax[0] = arr1[0];
     minmax[1] = arr1[0];
     for(int j=0;j<arr1.length;j++) {
      if(arr1[j]<minmax[0]) {minmax[0]=arr1[j];}
      if(arr1[j]>minmax[1]) {minmax[1]=arr1[j];}
     }
    return minmax;
    }
    if(arr instanceof int[]) {
     int[] arr1 = (int[])arr;
     minmax[0] = arr1[0];
     minmax[1] = arr1[0];
     for(int j=0;j<arr1.length;j++) {
      if(arr1[j]<minmax[0]) {minmax[0]=arr1[j];}
      if(arr1[j]>minmax[1]) {minmax[1]=arr1[j];}
     }
    return minmax;
    }
    if(arr instanceof float[]) {
     float[] arr1 = (float[])arr;
     minmax[0] = arr1[0];
     minmax[1] = arr1[0];
     for(int j=0;j<arr1.length;j++) {
      if(arr1[j]<minmax[0]) {minmax[0]=arr1[j];}
      if(arr1[j]>minmax[1]) {minmax[1]=arr1[j];}
     }
    return minmax;
    }
    if(arr instanceof double[]) {
     double[] arr1 = (double[])arr;
     minmax[0] = arr1[0];
     minmax[1] = arr1[0];
     for(int j=0;j<arr1.length;j++) {
      if(arr1[j]<minmax[0]) {minmax[0]=arr1[j];}
      if(arr1[j]>minmax[1]) {minmax[1]=arr1[j];}
     }
    return minmax;
    }
    // The 2-D branches repeat the 1-D scan row by row, with the same first-row seed rule as the
    // typed 2-D overloads.
    if(arr instanceof byte[][]) {
     byte[][] arr1 = (byte[][])arr;
     minmax[0] = arr1[0][0];
     minmax[1] = arr1[0][0];
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       if(arr1[j][k]<minmax[0]) {minmax[0]=arr1[j][k];}
       if(arr1[j][k]>minmax[1]) {minmax[1]=arr1[j][k];}
      }
     }
     return minmax;
    }
    if(arr instanceof short[][]) {
     short[][] arr1 = (short[][])arr;
     minmax[0] = arr1[0][0];
     minmax[1] = arr1[0][0];
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       if(arr1[j][k]<minmax[0]) {minmax[0]=arr1[j][k];}
       if(arr1[j][k]>minmax[1]) {minmax[1]=arr1[j][k];}
      }
     }
     return minmax;
    }
    if(arr instanceof int[][]) {
     int[][] arr1 = (int[][])arr;
     minmax[0] = arr1[0][0];
     minmax[1] = arr1[0][0];
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       if(arr1[j][k]<minmax[0]) {minmax[0]=arr1[j][k];}
       if(arr1[j][k]>minmax[1]) {minmax[1]=arr1[j][k];}
      }
     }
     return minmax;
    }
    if(arr instanceof float[][]) {
     float[][] arr1 = (float[][])arr;
     minmax[0] = arr1[0][0];
     minmax[1] = arr1[0][0];
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       if(arr1[j][k]<minmax[0]) {minmax[0]=arr1[j][k];}
       if(arr1[j][k]>minmax[1]) {minmax[1]=arr1[j][k];}
      }
     }
     return minmax;
    }
    if(arr instanceof double[][]) {
     double[][] arr1 = (double[][])arr;
     minmax[0] = arr1[0][0];
     minmax[1] = arr1[0][0];
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       if(arr1[j][k]<minmax[0]) {minmax[0]=arr1[j][k];}
       if(arr1[j][k]>minmax[1]) {minmax[1]=arr1[j][k];}
      }
     }
     return minmax;
    }
    return null;
   }
   /**
    * The return type depends on the input. An int[] or int[][] gives an int[] pair of packed
    * colors, every other matched type gives a double[] pair, and an unmatched type gives null.
    * Callers therefore have to test the returned object's type before casting.
    */
   public static Object minmaxS(Object arr) {//signed
     double minmax[] = new double[2];
    // The byte, short, float and double branches behave exactly like minmax(Object) and compare
    // values as signed.
    if(arr instanceof byte[]) {
     byte[] arr1 = (byte[])arr;
     minmax[0] = arr1[0];
     minmax[1] = arr1[0];
     for(int j=0;j<arr1.length;j++) {
      if(arr1[j]<minmax[0]) {minmax[0]=arr1[j];}
      if(arr1[j]>minmax[1]) {minmax[1]=arr1[j];}
     }
    return minmax;
    }
    if(arr instanceof short[]) {
     short[] arr1 = (short[])arr;
     minmax[0] = arr1[0];
     minmax[1] = arr1[0];
     for(int j=0;j<arr1.length;j++) {
      if(arr1[j]<minmax[0]) {minmax[0]=arr1[j];}
      if(arr1[j]>minmax[1]) {minmax[1]=arr1[j];}
     }
    return minmax;
    }
    // Each int is read as a packed RGB pixel: java.awt.Color(int) takes red from bits 16 to 23,
    // green from bits 8 to 15 and blue from bits 0 to 7, and ignores the top byte.
    if(arr instanceof int[]) {
     int[] arr1 = (int[])arr;
     // The channel bounds start from the int extremes rather than element 0, so the first pixel
     // sets all six of them. On an empty array they stay at those extremes, and the Color
     // constructor below then throws IllegalArgumentException because they lie outside 0 to 255.
     int minr = Integer.MAX_VALUE;
     int maxr = Integer.MIN_VALUE;
     int ming = Integer.MAX_VALUE;
     int maxg = Integer.MIN_VALUE;
     int minb = Integer.MAX_VALUE;
     int maxb = Integer.MIN_VALUE;
     for(int j=0;j<arr1.length;j++) {
      int r = new java.awt.Color(arr1[j]).getRed();
      int g = new java.awt.Color(arr1[j]).getGreen();
      int b = new java.awt.Color(arr1[j]).getBlue();
      // Each channel is tracked on its own, so the minimum and maximum colors are assembled from
      // per-channel extremes and need not be pixels present in the input.
      if(r<minr) {minr=r;}
      if(r>maxr) {maxr=r;}
      if(g<ming) {ming=g;}
      if(g>maxg) {maxg=g;}
      if(b<minb) {minb=b;}
      if(b>maxb) {maxb=b;}
     }
     int[] minmax1 = new int[2];
     // getRGB packs the channels back with alpha 255 in the top byte. For pixels 0x10FF00 and
     // 0x2000FF the pair is 0xFF100000 and 0xFF20FFFF.
     minmax1[0] = new java.awt.Color(minr,ming,minb).getRGB();
     minmax1[1] = new java.awt.Color(maxr,maxg,maxb).getRGB();
     return minmax1;
    }
    if(arr instanceof float[]) {
     float[] arr1 = (float[])arr;
     minmax[0] = arr1[0];
     minmax[1] = arr1[0];
     for(int j=0;j<arr1.length;j++) {
      if(arr1[j]<minmax[0]) {minmax[0]=arr1[j];}
      if(arr1[j]>minmax[1]) {minmax[1]=arr1[j];}
     }
    return minmax;
    }
    if(arr instanceof double[]) {
     double[] arr1 = (double[])arr;
     minmax[0] = arr1[0];
     minmax[1] = arr1[0];
     for(int j=0;j<arr1.length;j++) {
      if(arr1[j]<minmax[0]) {minmax[0]=arr1[j];}
      if(arr1[j]>minmax[1]) {minmax[1]=arr1[j];}
     }
    return minmax;
    }
    if(arr instanceof byte[][]) {
     byte[][] arr1 = (byte[][])arr;
     minmax[0] = arr1[0][0];
     minmax[1] = arr1[0][0];
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       if(arr1[j][k]<minmax[0]) {minmax[0]=arr1[j][k];}
       if(arr1[j][k]>minmax[1]) {minmax[1]=arr1[j][k];}
      }
     }
     return minmax;
    }
    if(arr instanceof short[][]) {
     short[][] arr1 = (short[][])arr;
     minmax[0] = arr1[0][0];
     minmax[1] = arr1[0][0];
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       if(arr1[j][k]<minmax[0]) {minmax[0]=arr1[j][k];}
       if(arr1[j][k]>minmax[1]) {minmax[1]=arr1[j][k];}
      }
     }
     return minmax;
    }
    // Applies the same per-channel reduction as the 1-D int branch to every pixel of every row. An
    // input with no pixels at all reaches the Color constructor with out-of-range channels and
    // throws IllegalArgumentException.
    if(arr instanceof int[][]) {
     int[][] arr1 = (int[][])arr;
     int minr = Integer.MAX_VALUE;
     int maxr = Integer.MIN_VALUE;
     int ming = Integer.MAX_VALUE;
     int maxg = Integer.MIN_VALUE;
     int minb = Integer.MAX_VALUE;
     int maxb = Integer.MIN_VALUE;
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       int r = new java.awt.Color(arr1[j][k]).getRed();
       int g = new java.awt.Color(arr1[j][k]).getGreen();
       int b = new java.awt.Color(arr1[j][k]).getBlue();
       if(r<minr) {minr=r;}
       if(r>maxr) {maxr=r;}
       if(g<ming) {ming=g;}
       if(g>maxg) {maxg=g;}
       if(b<minb) {minb=b;}
       if(b>maxb) {maxb=b;}
      }
     }
     int[] minmax1 = new int[2];
     minmax1[0] = new java.awt.Color(minr,ming,minb).getRGB();
     minmax1[1] = new java.awt.Color(maxr,maxg,maxb).getRGB();
     return minmax1;
    }
    if(arr instanceof float[][]) {
     float[][] arr1 = (float[][])arr;
     minmax[0] = arr1[0][0];
     minmax[1] = arr1[0][0];
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       if(arr1[j][k]<minmax[0]) {minmax[0]=arr1[j][k];}
       if(arr1[j][k]>minmax[1]) {minmax[1]=arr1[j][k];}
      }
     }
     return minmax;
    }
    if(arr instanceof double[][]) {
     double[][] arr1 = (double[][])arr;
     minmax[0] = arr1[0][0];
     minmax[1] = arr1[0][0];
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       if(arr1[j][k]<minmax[0]) {minmax[0]=arr1[j][k];}
       if(arr1[j][k]>minmax[1]) {minmax[1]=arr1[j][k];}
      }
     }
     return minmax;
    }
    return null;
   }
   /**
    * Uses the same dispatch and return types as minmaxS, but reads byte and short values as
    * unsigned, so a byte pair lies within 0 to 255 and a short pair within 0 to 65535. Int inputs
    * get the identical RGB channel reduction, and float and double values are compared as they
    * are.
    */
   public static Object minmaxU(Object arr) {//unsigned
     double minmax[] = new double[2];
    // The minimum seed is mapped to unsigned in the same way the loop maps each element.
    if(arr instanceof byte[]) {
     byte[] arr1 = (byte[])arr;
     minmax[0] = arr1[0] & 0xFF;
     // The maximum starts from the signed value, which for a negative first byte is below its
     // unsigned form. The loop revisits index 0 after conversion, so a seed of -1 is replaced by
     // 255 on the first pass.
     minmax[1] = arr1[0];
     for(int j=0;j<arr1.length;j++) {
      int val = arr1[j];
      // Adding 256 to a negative byte gives its unsigned value, the same result as val & 0xFF; for
      // example -1 becomes 255 and -128 becomes 128.
      if(val < 0) {val += 256;}
      if(val<minmax[0]) {minmax[0]=val;}
      if(val>minmax[1]) {minmax[1]=val;}
     }
    return minmax;
    }
    if(arr instanceof short[]) {
     short[] arr1 = (short[])arr;
     minmax[0] = arr1[0] & 0xFFFF;
     // As in the byte branch, a negative signed seed is overtaken once the loop reaches index 0 in
     // converted form.
     minmax[1] = arr1[0];
     for(int j=0;j<arr1.length;j++) {
      int val = arr1[j];
      // Adding 65536 maps a negative short to its unsigned value; for example -1 becomes 65535 and
      // -32768 becomes 32768.
      if(val < 0) {val += 65536;}
      if(val<minmax[0]) {minmax[0]=val;}
      if(val>minmax[1]) {minmax[1]=val;}
     }
    return minmax;
    }
    // Channel extraction drops the top byte of each int, so sign plays no part and this branch
    // gives the same pair as minmaxS.
    if(arr instanceof int[]) {
     int[] arr1 = (int[])arr;
     int minr = Integer.MAX_VALUE;
     int maxr = Integer.MIN_VALUE;
     int ming = Integer.MAX_VALUE;
     int maxg = Integer.MIN_VALUE;
     int minb = Integer.MAX_VALUE;
     int maxb = Integer.MIN_VALUE;
     for(int j=0;j<arr1.length;j++) {
      int r = new java.awt.Color(arr1[j]).getRed();
      int g = new java.awt.Color(arr1[j]).getGreen();
      int b = new java.awt.Color(arr1[j]).getBlue();
      if(r<minr) {minr=r;}
      if(r>maxr) {maxr=r;}
      if(g<ming) {ming=g;}
      if(g>maxg) {maxg=g;}
      if(b<minb) {minb=b;}
      if(b>maxb) {maxb=b;}
     }
     int[] minmax1 = new int[2];
     minmax1[0] = new java.awt.Color(minr,ming,minb).getRGB();
     minmax1[1] = new java.awt.Color(maxr,maxg,maxb).getRGB();
     return minmax1;
    }
    // Float and double have no unsigned form, so these branches are the plain scan; val only names
    // the element.
    if(arr instanceof float[]) {
     float[] arr1 = (float[])arr;
     minmax[0] = arr1[0];
     minmax[1] = arr1[0];
     for(int j=0;j<arr1.length;j++) {
      float val = arr1[j];
      if(val<minmax[0]) {minmax[0]=val;}
      if(val>minmax[1]) {minmax[1]=val;}
     }
    return minmax;
    }
    if(arr instanceof double[]) {
     double[] arr1 = (double[])arr;
     minmax[0] = arr1[0];
     minmax[1] = arr1[0];
     for(int j=0;j<arr1.length;j++) {
      double val = arr1[j];
      if(val<minmax[0]) {minmax[0]=val;}
      if(val>minmax[1]) {minmax[1]=val;}
     }
    return minmax;
    }
    // The minimum seed arr1[0][0] is mapped to unsigned, as the loop maps every element,
    // including that same first element.
    if(arr instanceof byte[][]) {
     byte[][] arr1 = (byte[][])arr;
     minmax[0] = arr1[0][0] & 0xFF;
     // The signed seed for the maximum is corrected when the loop reaches arr1[0][0] in converted
     // form.
     minmax[1] = arr1[0][0];
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       int val = arr1[j][k];
       if(val < 0) {val += 256;}
       if(val<minmax[0]) {minmax[0]=val;}
       if(val>minmax[1]) {minmax[1]=val;}
      }
     }
     return minmax;
    }
    if(arr instanceof short[][]) {
     short[][] arr1 = (short[][])arr;
     minmax[0] = arr1[0][0] & 0xFFFF;
     minmax[1] = arr1[0][0];
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       int val = arr1[j][k];
       // Applies the same 65536 offset as the 1-D short branch to every cell of every row.
       if(val < 0) {val += 65536;}
       if(val<minmax[0]) {minmax[0]=val;}
       if(val>minmax[1]) {minmax[1]=val;}
      }
     }
     return minmax;
    }
    // Runs the per-channel pixel reduction over all rows, identical to the matching branch of
    // minmaxS.
    if(arr instanceof int[][]) {
     int[][] arr1 = (int[][])arr;
     int minr = Integer.MAX_VALUE;
     int maxr = Integer.MIN_VALUE;
     int ming = Integer.MAX_VALUE;
     int maxg = Integer.MIN_VALUE;
     int minb = Integer.MAX_VALUE;
     int maxb = Integer.MIN_VALUE;
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       int r = new java.awt.Color(arr1[j][k]).getRed();
       int g = new java.awt.Color(arr1[j][k]).getGreen();
       int b = new java.awt.Color(arr1[j][k]).getBlue();
       if(r<minr) {minr=r;}
       if(r>maxr) {maxr=r;}
       if(g<ming) {ming=g;}
       if(g>maxg) {maxg=g;}
       if(b<minb) {minb=b;}
       if(b>maxb) {maxb=b;}
      }
     }
     int[] minmax1 = new int[2];
     minmax1[0] = new java.awt.Color(minr,ming,minb).getRGB();
     minmax1[1] = new java.awt.Color(maxr,maxg,maxb).getRGB();
     return minmax1;
    }
    if(arr instanceof float[][]) {
     float[][] arr1 = (float[][])arr;
     minmax[0] = arr1[0][0];
     minmax[1] = arr1[0][0];
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       float val = arr1[j][k];
       if(val<minmax[0]) {minmax[0]=val;}
       if(val>minmax[1]) {minmax[1]=val;}
      }
     }
     return minmax;
    }
    if(arr instanceof double[][]) {
     double[][] arr1 = (double[][])arr;
     minmax[0] = arr1[0][0];
     minmax[1] = arr1[0][0];
     for(int j=0;j<arr1.length;j++) {
      for(int k=0;k<arr1[j].length;k++) {
       double val = arr1[j][k];
       if(val<minmax[0]) {minmax[0]=val;}
       if(val>minmax[1]) {minmax[1]=val;}
      }
     }
     return minmax;
    }
    // Long[] and long[][] are not matched here either, so they return null like any other
    // unmatched argument.
    return null;
   }
   
   
   /**
    * Clamps a copy, with minmax[0] as the lower bound and minmax[1] as the upper, the layout the
    * minmax overloads return. Only the clone is written, so the caller's array is left unchanged.
    * With bounds {0, 255}, the input {-5, 100, 300} yields {0, 100, 255}.
    */
   public static int[] cminmax(int[] minmax, int[] arr) {
    int[] arr1 = arr.clone();
    for(int j=0;j<arr1.length;j++) {
     // The lower test runs first. So when minmax[0] exceeds minmax[1], every element ends at
     // minmax[1]: a value raised to the lower bound then also fails the upper one.
     if(arr1[j]<minmax[0]) {arr1[j]=minmax[0];}
     if(arr1[j]>minmax[1]) {arr1[j]=minmax[1];}
    }
    return arr1;
   }
   public static long[] cminmax(long[] minmax, long[] arr) {
    long[] arr1 = arr.clone();
    for(int j=0;j<arr1.length;j++) {
     if(arr1[j]<minmax[0]) {arr1[j]=minmax[0];}
     if(arr1[j]>minmax[1]) {arr1[j]=minmax[1];}
    }
    return arr1;
   }
   /**
    * A NaN element fails both tests and stays NaN in the result. A NaN bound makes its own test
    * always false, so that side is not clamped.
    */
   public static float[] cminmax(float[] minmax, float[] arr) {
    float[] arr1 = arr.clone();
    for(int j=0;j<arr1.length;j++) {
     if(arr1[j]<minmax[0]) {arr1[j]=minmax[0];}
     if(arr1[j]>minmax[1]) {arr1[j]=minmax[1];}
    }
    return arr1;
   }
   public static double[] cminmax(double[] minmax, double[] arr) {
    double[] arr1 = arr.clone();
    for(int j=0;j<arr1.length;j++) {
     if(arr1[j]<minmax[0]) {arr1[j]=minmax[0];}
     if(arr1[j]>minmax[1]) {arr1[j]=minmax[1];}
    }
    return arr1;
   }
   /**
    * Applies the same clamp as cminmax but writes into arr itself and returns nothing, so every
    * other reference to that array sees the clamped values.
    */
   public static void ciminmax(int[] minmax, int[] arr) {
    for(int j=0;j<arr.length;j++) {
     if(arr[j]<minmax[0]) {arr[j]=minmax[0];}
     if(arr[j]>minmax[1]) {arr[j]=minmax[1];}
    }
   }
   public static void ciminmax(long[] minmax, long[] arr) {
    for(int j=0;j<arr.length;j++) {
     if(arr[j]<minmax[0]) {arr[j]=minmax[0];}
     if(arr[j]>minmax[1]) {arr[j]=minmax[1];}
    }
   }
   public static void ciminmax(float[] minmax, float[] arr) {
    for(int j=0;j<arr.length;j++) {
     if(arr[j]<minmax[0]) {arr[j]=minmax[0];}
     if(arr[j]>minmax[1]) {arr[j]=minmax[1];}
    }
   }
   public static void ciminmax(double[] minmax, double[] arr) {
    for(int j=0;j<arr.length;j++) {
     if(arr[j]<minmax[0]) {arr[j]=minmax[0];}
     if(arr[j]>minmax[1]) {arr[j]=minmax[1];}
    }
   }
  
   /**
    * Builds a new outer array and clones each row, so neither the caller's outer array nor its
    * rows are written. A null row throws NullPointerException at clone.
    */
   public static int[][] cminmax(int[] minmax, int[][] arr) {
    int arr1[][] = new int[arr.length][];
    for(int j=0;j<arr.length;j++) {arr1[j] = arr[j].clone();}
    // Each row is clamped using its own length, so ragged input keeps its shape.
    for(int j=0;j<arr1.length;j++) {for(int k=0;k<arr1[j].length;k++)
     {if(arr1[j][k]<minmax[0]) {arr1[j][k]=minmax[0];} if(arr1[j][k]>minmax[1]) {arr1[j][k]=minmax[1];}}
    }
    return arr1;
   }
   public static long[][] cminmax(long[] minmax, long[][] arr) {
    long arr1[][] = new long[arr.length][];
    for(int j=0;j<arr.length;j++) {arr1[j] = arr[j].clone();}
    for(int j=0;j<arr1.length;j++) {for(int k=0;k<arr1[j].length;k++)
     {if(arr1[j][k]<minmax[0]) {arr1[j][k]=minmax[0];} if(arr1[j][k]>minmax[1]) {arr1[j][k]=minmax[1];}}
    }
    return arr1;
   }
   public static float[][] cminmax(float[] minmax, float[][] arr) {
    float arr1[][] = new float[arr.length][];
    for(int j=0;j<arr.length;j++) {arr1[j] = arr[j].clone();}
    for(int j=0;j<arr1.length;j++) {for(int k=0;k<arr1[j].length;k++)
     {if(arr1[j][k]<minmax[0]) {arr1[j][k]=minmax[0];} if(arr1[j][k]>minmax[1]) {arr1[j][k]=minmax[1];}}
    }
    return arr1;
   }
   public static double[][] cminmax(double[] minmax, double[][] arr) {
    double arr1[][] = new double[arr.length][];
    for(int j=0;j<arr.length;j++) {arr1[j] = arr[j].clone();}
    for(int j=0;j<arr1.length;j++) {for(int k=0;k<arr1[j].length;k++)
     {if(arr1[j][k]<minmax[0]) {arr1[j][k]=minmax[0];} if(arr1[j][k]>minmax[1]) {arr1[j][k]=minmax[1];}}
    }
    return arr1;
   }
   
   /**
    * Clamps in place: each row of the caller's array is written directly, so a row shared with
    * another array changes there too.
    */
   public static void ciminmax(int[] minmax, int[][] arr) {
    for(int j=0;j<arr.length;j++) {for(int k=0;k<arr[j].length;k++) {
     if(arr[j][k]<minmax[0]) {arr[j][k]=minmax[0];} if(arr[j][k]>minmax[1]) {arr[j][k]=minmax[1];}
    }
    }
   }
   public static void ciminmax(long[] minmax, long[][] arr) {
    for(int j=0;j<arr.length;j++) {for(int k=0;k<arr[j].length;k++) {
     if(arr[j][k]<minmax[0]) {arr[j][k]=minmax[0];} if(arr[j][k]>minmax[1]) {arr[j][k]=minmax[1];}
    }
    }
   }
   public static void ciminmax(float[] minmax, float[][] arr) {
    for(int j=0;j<arr.length;j++) {for(int k=0;k<arr[j].length;k++) {
     if(arr[j][k]<minmax[0]) {arr[j][k]=minmax[0];} if(arr[j][k]>minmax[1]) {arr[j][k]=minmax[1];}
    }
    }
   }
   public static void ciminmax(double[] minmax, double[][] arr) {
    for(int j=0;j<arr.length;j++) {for(int k=0;k<arr[j].length;k++) {
     if(arr[j][k]<minmax[0]) {arr[j][k]=minmax[0];} if(arr[j][k]>minmax[1]) {arr[j][k]=minmax[1];}
    }
    }
   }
}
