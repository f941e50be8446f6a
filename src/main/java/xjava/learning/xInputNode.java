/*
 * Input node whose value must lie between 0 and 1; anything outside throws
 * IllegalArgumentException.
 */
package xjava.learning;

public class xInputNode extends xAbstractNode
{
  public void setValue(double val)
    {
      if(val < 0 || val > 1)
        {
          throw new IllegalArgumentException("bad input value");
        }

      this.value = val;
    }
  
  public String toString()
    {
      return  "InputNode:" + super.toString();
    }
}
