/*
 * Prints a fixed 3×3 matrix and then the block-diagonal eigenvalue matrix D that JAMA's
 * EigenvalueDecomposition computes for it, both 8 wide with 4 decimals.
 */
package xjava.xDiverse.Viggiano;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

public class xEig {

   public static void main(String[] argv) {
      double[][] ata = {{ -7, -21, -35},
                        {  1,  0,  0},
                        {  0,  1,  0}};
      Matrix ata1 = new Matrix(ata);
      ata1.print(8, 4);
      EigenvalueDecomposition eig = new EigenvalueDecomposition(ata1);
      eig.getD().print(8, 4);
   }
}
