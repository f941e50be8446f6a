/*
 * Produces normally distributed random numbers with a given mean and standard deviation by the
 * Marsaglia polar method. Deviates are generated in pairs, and the second is cached for the next
 * call to getRandom.
 */
package xjava.reconstruct;

import java.util.Random;

public class xBoxMuller {

    public static void main(String[] args) {
        xBoxMuller boxmuller = new xBoxMuller(0, 1);

        for(int i = 0; i < 10; i++)
            System.out.println(boxmuller.getRandom());
    }

    public double getRandom() {
        // use the second deviate if you have it
        if (useLast) {
            useLast = false;
            // return the cached second deviate
            return mean + savedValue*stdDev;
        } else {
            // generate the polar coordinate
            double v1, v2, s;
            // Rejection keeps only points strictly inside the unit circle; v1 and v2 scaled by
            // norm then give two independent standard normals.
            do {
                v1 = 2.0 * generator.nextDouble() - 1;
                v2 = 2.0 * generator.nextDouble() - 1;
                s = v1 * v1 + v2 * v2;
            } while (s >= 1.0);
            double norm = Math.sqrt(-2.0 * Math.log(s)/s);
            savedValue = v2*norm;
            useLast = true;
            return mean + v1*norm*stdDev;
        }
    }

    public xBoxMuller(double mean, double stdDev) {
        this.mean = mean;
        this.stdDev = stdDev;
        this.generator = new Random();
    }

    /**
     * True while savedValue holds an unused deviate; it starts false.
     */
    private boolean useLast;
    private double savedValue;
    private double mean;
    private double stdDev;
    private Random generator;
}
