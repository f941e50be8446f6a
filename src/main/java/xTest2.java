/**
 * Keeps a reference to a byte array. tester copies it into a buffer ten times its size and returns
 * a new array holding the first inp.length bytes. finalize reports the object's size when it is
 * collected.
 */
public class xTest2 {
   byte[] inp;

   public xTest2( byte[] inp )
   { this.inp = inp; }

   public byte[] tester() {
      // arrays
      byte[] x = new byte[ 10 * inp.length ];
      System.arraycopy( inp, 0, x, 0, inp.length );

      // work with x ...

      // chopp it down
      byte[] out = new byte[ inp.length ];
      System.arraycopy( x, 0, out, 0, inp.length );
      return out;
   }

   public String toString()
   { return "xTest2 object with size=" + inp.length; }

   protected void finalize()
   { System.out.println( "xTest2 finalized: " + this ); }
}
