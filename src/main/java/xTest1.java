public class xTest1 {
   public static byte[] tester( byte[] inp ) {
      // arrays
      byte[] x = new byte[ 10 * inp.length ];
      System.arraycopy( inp, 0, x, 0, inp.length );

      // work with x ...

      // chopp it down
      inp = new byte[ inp.length ];
      System.arraycopy( x, 0, inp, 0, inp.length );
      return inp;
   }
}
