/**
 * Four values for cyan, magenta, yellow and black: one row of a density filter or the four
 * densities of a spectrum (xzDichte).
 */
class CMYK {
 /**
  * Public fields with no checks; all four start at 0.0.
  */
 public double CC;
 public double MM;
 public double YY;
 public double KK;
}
