/*
 * Callback contract: one doAction method receiving an arbitrary object.
 */
package xjava.jcomponents;

public interface xAction {
  
  public abstract void doAction( Object object);  
}
