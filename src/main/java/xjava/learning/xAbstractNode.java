package xjava.learning;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * xAbstractNode: a node of the back-propagation network with its value and the arcs leading in
 * and out of it.
 */
public abstract class xAbstractNode
implements Serializable
{
  /**
   * The id is set once when the node is built and is used only in toString.
   */
  protected final int   id = xSequenceGenerator.createId();
  protected double      value;
  protected ArrayList<xArc> input_arcs  = new ArrayList<xArc>();
  protected ArrayList<xArc> output_arcs = new ArrayList<xArc>();

  /**
   * Joins this node to the given downstream node by the arc; the arc becomes an output arc of
   * this node and an input arc of the other.
   */
  public void connect(xAbstractNode destination, xArc arc)
    {
      // Both ends are set on the arc and the arc is listed at both nodes. The arc can then read
      // the upstream value and the downstream error.
      arc.setInputNode(this);
      arc.setOutputNode(destination);
      output_arcs.add(arc);
      destination.input_arcs.add(arc);
    }

  public double getValue()
    {
      return value;
    }

  public ArrayList<xArc> getInputArcs()
    {
      // Returns the node's own list, not a copy; changes by the caller change the node.
      return input_arcs;
    }

  public ArrayList<xArc> getOutputArcs()
    {
      return output_arcs;
    }

  public String toString()
    {
      return " id=" + id + " value=" + value;
    }

  public String toString(String label)
    {
      return label + " id=" + id + " value=" + value;
    }
}
