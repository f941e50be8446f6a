package xjava.learning;

import java.io.PrintStream;

/**
 * xBackProp: trains an xNetWork by back-propagation with learning rate and momentum.
 */
public class xBackProp
{
  /**
   * This stream is static, so it is shared by all trainers.
   */
  public static PrintStream ps = System.out;

  private final xNetWork _network;
  private int            _printInterval = 1000;

  /**
   * A middle count of zero or less gives a two-layer net (a perceptron).
   */
  public xBackProp(
    int                        anz_inputz,
    int                        anz_middlez,
    int                        anz_outputz,
    double                     learning_rate,
    double                     momentum
  )
  {
    // Every node starts with the value 0.0.
    _network = new xNetWork(anz_inputz, anz_middlez, anz_outputz, 0.0, learning_rate);
    // Momentum is set only on the arcs that exist now.
    for (xArc arc : _network.getArcs()) {
      arc.setMomentum(momentum);
    }
  }

  public void setPrintInterval(int interval)
  {
    _printInterval = interval;
  }

  public xNetWork getNetwork()
  {
    return _network;
  }

  public double[] runNetwork(double[] inputz_value)
  {
    return _network.runNetWork(inputz_value);
  }

  /**
   * Trains epoch by epoch over all patterns of the list.  A pattern counts as fitted when every
   * output lies within acceptable_error of its wanted value; training ends as soon as at least
   * anz_fitted patterns are fitted, or, if iterations is positive, after that many epochs.
   *
   * @return the number of epochs run
   */
  public int trainNetwork(
    xPatternList               patterns,
    int                        anz_fitted,
    int                        iterations,
    double                     acceptable_error,
    boolean                    doLog
  )
  {
    int epoch = 0;
    while (true) {
      double sumSq = 0;
      // Weights are updated after each pattern, so later patterns in the same epoch see the new
      // weights.
      for (int p = 0 ; patterns.size() > p ; p++) {
        xPattern pattern = patterns.get(p);
        double[] out = _network.runNetWork(pattern.getInput());
        double[] wanted = pattern.getOutput();
        double[] err = new double[out.length];
        for (int z = 0 ; out.length > z ; z++) {
          // The error is wanted minus got. wanted needs at least as many entries as the net has
          // outputs.
          err[z] = wanted[z] - out[z];
          sumSq += err[z] * err[z];
        }
        _network.trainNetWork(err);
      }
      epoch++;

      // Fitness is measured by a fresh run after the epoch. sumSq holds the errors from before
      // each update.
      int fitted = countFitted(patterns, acceptable_error);
      // An interval of 0 or less turns off the per-epoch lines; the final line still prints when
      // doLog is set.
      if (doLog && _printInterval > 0 && epoch % _printInterval == 0) {
        ps.println("epoch " + epoch + ": squared error " + sumSq + ", fitted patterns " + fitted + " of " + patterns.size());
      }
      // With iterations 0 or less, the loop ends only when anz_fitted patterns fit.
      if (fitted >= anz_fitted || (iterations > 0 && epoch >= iterations)) {
        if (doLog) {
          ps.println("training ended after " + epoch + " epochs, fitted patterns " + fitted + " of " + patterns.size());
        }
        return epoch;
      }
    }
  }

  private int countFitted(xPatternList patterns, double acceptable_error)
  {
    int fitted = 0;
    for (int p = 0 ; patterns.size() > p ; p++) {
      xPattern pattern = patterns.get(p);
      double[] out = _network.runNetWork(pattern.getInput());
      double[] wanted = pattern.getOutput();
      boolean fit = true;
      for (int z = 0 ; out.length > z ; z++) {
        // An error exactly equal to acceptable_error still counts as fitted.
        if (Math.abs(wanted[z] - out[z]) > acceptable_error) fit = false;
      }
      if (fit) fitted++;
    }
    return fitted;
  }
}
