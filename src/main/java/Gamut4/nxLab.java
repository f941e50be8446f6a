package Gamut4;

class nxLab {

  /**
   * The fields are L, a and b.
   */
  public double LL, aa, bb;   // Komponenten eines Lab-Vektors

  public nxLab () {
    
  }
}
