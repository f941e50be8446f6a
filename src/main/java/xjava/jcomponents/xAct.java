/*
 * Abstract base leaving doAction(Object) to concrete xAction handlers.
 */
package xjava.jcomponents;

public abstract class xAct implements xAction {
  
  public abstract void doAction( Object object);  
}
