/*
 * Stand-in for Michael Flanagan's flanagan.math.MinimisationFunction (the library is not served
 * by Maven Central): the function of several parameters that Minimisation minimises.
 */
package flanagan.math;

public interface MinimisationFunction {
	/** value to be minimised at the given parameters */
	double function(double[] param);
}
