/**
 *  An additional rule for operation of two complexes
 */
public class xCmpAdd extends xComplex implements xCmpInterface {

  /**
   *  Calculation of a complex by inheritance from a complex
   *
   * @param   xc the complex to be calculated with the current complex
   * @result  the resulting complex
   */
  public xComplex calc(xComplex xc) {
    // Component-wise sum: (1+2i)+(3+4i) gives 4+6i.
    return new xComplex(this.re() + xc.re(),this.im() + xc.im());
  }
}
