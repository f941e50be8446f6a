//.................................................................
// Komplexe Zahl
//.................................................................

public class xComplex {
 /**
  * Real and imaginary parts, both zero after the no-argument constructor.
  */
 private double rr;
 private double ii;

 public xComplex() {set(0,0);}
 public xComplex(double r) {set(r,0);}
 public xComplex(double r, double i) {set(r,i);}

 public double re() {return rr;}
 public double im() {return ii;}
 public void set(double r, double i) {
   rr = r;
   ii = i;
 }

 /**
  * setRe and setIm reset the other part to zero, so setRe(2) on 1+3i yields 2+0i.
  */
 public void setRe(double rr) {set(rr,0);}
 public void setIm(double ii) {set(0,ii);}
 /**
  * Formats as real + imaginary * i, e.g. '1.0 + -2.0 * i' for a negative imaginary part.
  */
 public String toString() {return ""+rr+" + "+ii+" * i";}

}
