/**
 *  An additional rule for operation of two complexes
 */
public class xCmpSub extends xComplex implements xCmpInterface {

  /**
   *  Calculation of a complex by inheritance from a complex
   *
   * @param   xc the complex to be calculated with the current complex
   * @result  the resulting complex
   */
  public xComplex calc(xComplex xc) {
    // Component-wise difference: (1+2i)-(3+4i) gives -2-2i.
    return new xComplex(this.re() - xc.re(),this.im() - xc.im());
  }
}
