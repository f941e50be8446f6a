/*
 * Represents a point or vector of doubles with coordinate-wise arithmetic, lexicographic ordering,
 * and value-based equality and hashing, so points with equal coordinates collapse into one hash
 * map key. The instance methods add and multiply change the point in place and return it for
 * chaining, while the static substraction and multiply build new points and leave their arguments
 * unchanged.
 */
package xjava.filter;

import java.util.Arrays;

public class xPoint implements Comparable<xPoint>, Cloneable {
    private double[] values;

    /**
     * Keeps the given array itself rather than a copy, so later changes to the array show up in
     * the point and the reverse.
     */
    public xPoint(double[] values) {
        this.values = values;
    }

    public xPoint(int[] registr){
        double[] values =new double[registr.length];
        for(int i =0;i<registr.length;i++){
            values[i] =registr[i];
        }

        this.values = values;
    }

    public xPoint(float[] registr){
        double[] values =new double[registr.length];
        for(int i =0;i<registr.length;i++){
            values[i] =registr[i];
        }

        this.values = values;
    }
    public xPoint(int length){
        values =new double[length];
        Arrays.fill(values, 0.0);
    }

    public double[] getValues() {
        return values;
    }

    public xPoint add(xPoint q) {
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i] + q.values[i];
        }
        return this;
    }

    static public xPoint substraction(xPoint p, xPoint q) {
        xPoint r = new xPoint(p.values.length);
        for (int i = 0; i < p.values.length; i++) {
            r.values[i] = p.values[i] - q.values[i];
        }
        return r;
    }

    public xPoint multiply(double a) {
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i] * a;
        }
        return this;
    }

    public double getNorm() {
        double acc = 0.0;
        for (int i = 0; i < values.length; i++) {
            acc += values[i] * values[i];
        }
        return Math.sqrt(acc);
    }

    @Override
    public int compareTo(xPoint q) {
        // Orders by the first differing coordinate, so points compare equal only when every
        // coordinate matches; the loop runs over this point's length.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != q.values[i]) {
                if (values[i] - q.values[i] > 0.0) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof xPoint) {
            xPoint q = (xPoint) obj;
            return this.compareTo(q) == 0;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    static public xPoint multiply(xPoint p, double d) {
        xPoint res = new xPoint(p.values.length);
        res.add(p);
        res.multiply(d);
        return res;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone shares the coordinate array, so the array is copied to keep the clone
        // independent of the original.
        xPoint res = (xPoint) super.clone();
        res.values = res.values.clone();
        return res;
    }
    public String showValues(){
        String result ="";
        for (int i =0;i<values.length;i++){
            if (i!=0){
                result += ", ";
            }
          result += String.valueOf(values[i]);
        }
        return result;
    }
}
