package Gamut4;

/**
 * Base class for actions called with one untyped argument.
 */
abstract class xAct implements xAction {
  
  public abstract void doAction( Object object);  
}
