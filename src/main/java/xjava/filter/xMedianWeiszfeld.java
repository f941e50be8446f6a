package xjava.filter;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Weiszfeld based algorithm to find the geometric median
 */
public class xMedianWeiszfeld {
    private xPoint outpoint;
    private xPoint[] inpoints;
    private double[] inweights;
    private int dimension;

    private double permissibleError;
    /**
     * maximum number of iteration of Weiszfeld algorithm.
     * Must be a positive integer or 0 (in which case, the maximum
     * number of iteration is considered as infinity)
     */
    private int maxIterations;
    /**
     * error obtained at the last iteration of Weiszfeld algorithm.
     */
    private double lastError;
    /**
     * number of iteration after the last call of process()
     */
    private int numberOfIterations;
    private xPoint operatorT(xPoint p, xPoint[] inpts, double[] weights) {
        xPoint retp = new xPoint(dimension);
        double z = 0.0;
        for (int i = 0; i < inpts.length; i++) {
            // Weights each input point by the inverse of its distance to p; a zero distance would
            // divide by zero, so this step is only taken when p is not one of the input points.
            double w = weights[i] / xPoint.substraction(p, inpts[i]).getNorm();
            xPoint temp = xPoint.multiply(inpts[i], w);
            z += w;
            retp.add(temp);
        }
        // Weighted mean of the inputs with weights w_i / |p - x_i|, the classic Weiszfeld step; z
        // is the sum of those weights.
        return retp.multiply(1.0 / z);
    }
    /**
     * Returns p + ((R.norm() - z) / l) * (1 / R.norm()) R,
     * where l is the result of operatorL for p.
     */
    private xPoint operatorS(xPoint p, double z, xPoint R, xPoint[] inpts, double[] weights) {
        double norm = R.getNorm();
        xPoint Res = new xPoint(dimension);
        Res.add(R);
        // Turns R into a unit vector pointing along the pull of the other points.
        Res.multiply(1.0 / norm);
        double l = operatorL(p, inpts, weights);
        // Step length (|R| - z) / L; only positive because the caller applies this only when |R|
        // exceeds the weight z at p.
        Res.multiply((norm - z) / l);
        Res.add(p);
        return Res;
    }
    /**
     * Sum of the unit vectors from p toward every other input point, each scaled by its weight;
     * the input equal to p is skipped to avoid a zero-length vector.
     */
    private xPoint operatorR(xPoint p, xPoint[] inpts, double[] weights) {
        xPoint res = new xPoint(dimension);
        for (int i = 0; i < inpts.length; i++)
            if (inpts[i].compareTo(p) != 0) {
                double w = weights[i];
                xPoint n = xPoint.substraction(inpts[i], p);
                n.multiply(w / n.getNorm());
                res.add(n);
            }
        return res;
    }
    /**
     * Sum of weight / distance over inputs other than p; used as the step scale in operatorS.
     */
    private double operatorL(xPoint p, xPoint[] inpts, double[] weights) {
        double res = 0.0;
        for (int i = 0; i < inpts.length; i++) {
            if (p.compareTo(inpts[i]) != 0) {
                xPoint n = xPoint.substraction(p, inpts[i]);
                res += weights[i] / n.getNorm();
            }
        }
        return res;
    }
    /**
     * Objective function: weighted sum of Euclidean distances from p to all inputs.
     */
    private double evaluateF(xPoint p, xPoint[] inpts, double[] weights) {
        double result = 0.0;
        for (int i = 0; i < inpts.length; i++) {
            result += weights[i] * xPoint.substraction(inpts[i], p).getNorm();
        }
        return result;
    }
    /**
     *
     * @param dimension the dimension of the problem
     * @param points input points
     * @param weights weight array of the input points; it is allocated if null
     * and every entry is set to 1.
     * @param permissibleError permissibleError
     */
    public xMedianWeiszfeld(int dimension, xPoint[] points, double[] weights, double permissibleError) {
        this.dimension = dimension;
        inpoints = points;
        if (weights == null) {
            // A null weights array is allocated with one entry per point, each set to 1.
            weights = new double[points.length];
            for (int i = 0; i < weights.length; i++) {
                weights[i] = 1.0;
            }
        }
        this.inweights = weights;
        this.permissibleError = permissibleError;
    }
    /**
     * get the result of median computation
     * @return the result of median computation
     */
    public xPoint getMedian() {
        return outpoint;
    }
    /**
     * get the error of the last iteration
     * @return lastError
     */
    public double getLastError() {
        return lastError;
    }
    /**
     * get numberOfIteration
     * @return numberOfIteration
     */
    public int getNumIter() {
        return numberOfIterations;
    }

    /**
     * Main entry point: calculates the geometric median
     */
    public void process() {
        // Merges duplicate points by summing their weights; this relies on xPoint equals/hashCode
        // comparing coordinates.
        Map<xPoint, Double> occurencies = new HashMap<xPoint, Double>();
        for (int i = 0; i < inpoints.length; i++) {
            xPoint p = inpoints[i];
            double w = inweights[i];
            if (occurencies.containsKey(p)) {
                occurencies.put(p, occurencies.get(p) + w);
            } else {
                occurencies.put(p, w);
            }
        }
        xPoint[] inpts = new xPoint[occurencies.size()];
        double[] wghts = new double[occurencies.size()];
        int i = 0;
        for (Map.Entry<xPoint, Double> entry : occurencies.entrySet()) {
            inpts[i] = entry.getKey();
            wghts[i++] = entry.getValue();
        }
        // A non-positive limit is read as "no limit", and the field itself is overwritten for
        // later calls.
        if (maxIterations <= 0) {
            maxIterations = Integer.MAX_VALUE;
        }
        if (permissibleError <= 0.0) {
            // A non-positive tolerance becomes the smallest positive double, so the loop only
            // stops on an exact repeat or the iteration limit.
            permissibleError = Double.MIN_VALUE;
        }
        //initial point: select the minimum among input points
        xPoint p = null;
        double minF = Double.POSITIVE_INFINITY;
        // Starts from the input point with the lowest objective; with no input points p stays null
        // and the clone below throws NullPointerException.
        for (int j = 0; j < inpts.length; j++) {
            double eval = evaluateF(inpts[j], inpts, wghts);
            if (eval < minF) {
                minF = eval;
                p = inpts[j];
            }
        }
        try {
            // Cloned so the iteration never changes the caller's point objects in place.
            outpoint = (xPoint) p.clone();
        } catch (CloneNotSupportedException ex) {
            Logger.getLogger(xMedianWeiszfeld.class.getName()).log(Level.SEVERE, null, ex);
        }
        //loop
        numberOfIterations = 0;
        do {
            xPoint previousPoint = outpoint;
            // When the estimate sits on an input point, the plain Weiszfeld step would divide by
            // zero, so the pull R of the other points is compared with that point's weight
            // instead.
            if (occurencies.containsKey(outpoint)) {
                //there is a supplementary curve, to be intercepted
                xPoint r = operatorR(outpoint, inpts, wghts);
                double w = occurencies.get(outpoint);
                // If |R| <= w, the input point itself is optimal and the estimate stays put, which
                // gives a zero error and ends the loop.
                if (r.getNorm() > w) {
                    //choose the point corresponding to the intercept
                    outpoint = operatorS(outpoint, w, r, inpts, wghts);
                }
            } else {
                outpoint = operatorT(outpoint, inpts, wghts);
            }

            // Convergence is measured as the distance moved in one step, not as a change in the
            // objective.
            xPoint diff = xPoint.substraction(outpoint, previousPoint);
            lastError = diff.getNorm();
            numberOfIterations++;
        } while (lastError > permissibleError && numberOfIterations < maxIterations);
    }

}
