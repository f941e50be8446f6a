/*
 * Hidden-node training step: weighted errors from output arcs are summed and scaled by
 * value*(1-value), and this error then sets each input arc's weight change.
 */
package xjava.learning;

import java.util.ArrayList;

public class xMiddleNode extends xOutputNode
{
  public xMiddleNode(double init_value, double init_learning_rate)
    {
      super(init_value, init_learning_rate);
    }

  private double computeError()
    {
      double total_error = 0;
      for( xArc arc : output_arcs)
        total_error +=  arc.getWeightedOutputError();
      // For example, value 0.5 with summed error 0.4 gives 0.5*0.5*0.4 = 0.1.
      return value * (1 - value) * total_error;
    }

  public void trainNode()
    {
      error = computeError();
      for( xArc arc : input_arcs)
        arc.updateWeight(learning_rate * error * arc.getInputValue());
    }

  public String toString()
    {
      return toString("MiddleNode:");
    }
}
