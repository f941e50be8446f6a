/*
 * Keeps the two arrays it is given and returns those same arrays, so later changes by a caller
 * show up here; xBackProp reads both in every epoch.
 */
package xjava.learning;

import java.io.Serializable;

/**
 * xPattern: one training pair of input values and wanted output values.
 */
public class xPattern
implements Serializable
{
  private final double[] _input;
  private final double[] _output;

  /**
   * outputz_value needs at least as many entries as the network has outputs, because xBackProp
   * indexes it by output position.
   */
  public xPattern(double[] inputz_value, double[] outputz_value)
    {
      _input = inputz_value;
      _output = outputz_value;
    }

  public double[] getInput()
    {
      return _input;
    }

  public double[] getOutput()
    {
      return _output;
    }

  public String toString()
    {
      return "Pattern: in=" + java.util.Arrays.toString(_input) + " out=" + java.util.Arrays.toString(_output);
    }
}
