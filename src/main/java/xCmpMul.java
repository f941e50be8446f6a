/**
 *  An additional rule for operation of two complexes
 */
public class xCmpMul extends xComplex implements xCmpInterface {

  /**
   *  Calculation of a complex by inheritance from a complex
   *
   * @param   xc the complex to be calculated with the current complex
   * @result  the resulting complex
   */
  public xComplex calc(xComplex xc) {
    // Complex product: (1+2i)(3+4i) gives 3-8 = -5 real and 4+6 = 10 imaginary.
    return new xComplex(this.re() * xc.re() - this.im() * xc.im(),
                        this.re() * xc.im() + this.im() * xc.re());
  }
}
