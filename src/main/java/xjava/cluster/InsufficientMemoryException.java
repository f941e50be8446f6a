package xjava.cluster;

/**
 * Exception signifying that there is insufficient memory to service an allocation request.
 */
public class InsufficientMemoryException extends Exception {
    
  /**
   * Constructor
   * @param  message  the message associated with the exception
   */ 
  public InsufficientMemoryException (String message) {
    super(message);
  }
  
  /**
   * Constructor
   */ 
  public InsufficientMemoryException () {
  }

}  // end InsufficientMemoryException
