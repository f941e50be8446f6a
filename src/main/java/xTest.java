/**
 * Negates -1 to 1, then ORs in the sign bit, giving the bit pattern 0x80000001, which prints as
 * -2147483647.
 */
public class xTest {

   public static void main (String[] args) {

      int num = -1;

      int j = num;
      int _32to31 = 0x80000000;

      if ( (j = num) < 0) {
         j = -num;
         j = j | _32to31;    /* "|" bitweises ODER (0 oder 0 -> 0 / 0 oder 1 -> 1)   */

         /* Ergebnis der Bitausrichtung ->  1000 0000 0000 0000 0000 0000 0000 0001     */
      }

      System.out.println(j);
   }
}
