package xjava.learning;

import java.io.Serializable;

/**
 * xArc: weighted connection from an input node to an output node; its weight starts at random
 * in [-1, 1) and each update adds the momentum share of the previous update.
 */
public class xArc
implements Serializable
{
  private double        weight = xMathz.getBoundedRandom(-1.0, 1.0);
  private double        last_delta = 0;
  private double        momentum = 0;
  private xAbstractNode input_node;
  private xAbstractNode output_node;

  public void setInputNode(xAbstractNode node)
    {
      input_node = node;
    }

  public void setOutputNode(xAbstractNode node)
    {
      output_node = node;
    }

  public void setMomentum(double m)
    {
      momentum = m;
    }

  public double getWeight()
    {
      return weight;
    }

  public double getInputValue()
    {
      return input_node.getValue();
    }

  public double getWeightedInputValue()
    {
      return input_node.getValue() * weight;
    }

  /**
   * The delta of the downstream node times the weight, handed back to the upstream node.
   */
  public double getWeightedOutputError()
    {
      // The downstream node must be an xOutputNode, or the cast throws ClassCastException.
      return ((xOutputNode) output_node).getError() * weight;
    }

  public void updateWeight(double delta)
    {
      // The applied step includes the momentum share and is kept for the next call. Example:
      // momentum 0.9, last 0.1, new 0.05 gives 0.05 + 0.09 = 0.14. With the default momentum 0
      // this is a plain step.
      delta += momentum * last_delta;
      weight += delta;
      last_delta = delta;
    }

  public String toString()
    {
      return "Arc: weight=" + weight;
    }
}
