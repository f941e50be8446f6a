package xjava.learning;

import java.util.ArrayList;

/**
 * xOutputNode: a sigmoid node fed by weighted arcs; trained from the error set on it.
 */
public class xOutputNode extends xAbstractNode
{
  protected double learning_rate;
  protected double error;

  public xOutputNode(double init_value, double init_learning_rate)
    {
      value = init_value;
      learning_rate = init_learning_rate;
    }

  /**
   * Value becomes the sigmoid of the weighted sum of the input arcs.
   */
  public void runNode()
    {
      double total = 0;
      for( xArc arc : input_arcs)
        total += arc.getWeightedInputValue();
      // The value lies strictly between 0 and 1, so targets of 0 or 1 are only approached.
      value = 1.0 / (1.0 + Math.exp(-total));
    }

  /**
   * The error is the target minus the present value; trainNode turns it into the node's delta.
   */
  public void setError(double err)
    {
      error = err;
    }

  public double getError()
    {
      return error;
    }

  public void trainNode()
    {
      // The error is replaced by the delta, the error times the sigmoid slope; getError returns
      // the delta from here on. Example: value 0.5 and error 0.2 give 0.25 * 0.2 = 0.05.
      error = value * (1 - value) * error;
      for( xArc arc : input_arcs)
        arc.updateWeight(learning_rate * error * arc.getInputValue());
    }

  public String toString()
    {
      return toString("OutputNode:");
    }

  public String toString(String label)
    {
      return super.toString(label) + " error=" + error;
    }
}
