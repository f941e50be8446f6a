/**
 *  The interface for all operations for a complex is specified
 */
public interface xCmpInterface {

  /**
   *  The operation is the same for all methods and is declared in the interface
   *
   * @param   xc the complex to be calculated with the current complex
   * @result  the resulting complex
   */
  abstract public xComplex calc(xComplex xc);
}
