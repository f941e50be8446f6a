/**
 * Like a copy-and-trim holder: tester copies inp into a buffer ten times its size and stores the
 * first inp.length bytes in the public field outp. outp stays null until tester runs.
 */
public class xTest3 {
   public byte[] inp;
   public byte[] outp;

   public xTest3( byte[] inp )
   { this.inp = inp; }

   public void tester() {
      // arrays
      byte[] x = new byte[ 10 * inp.length ];
      System.arraycopy( inp, 0, x, 0, inp.length );

      // work with x ...

      // chopp it down
      outp = new byte[ inp.length ];
      System.arraycopy( x, 0, outp, 0, inp.length );
   }

   public String toString()
   { return "xTest3 object with size=" + inp.length; }

   protected void finalize()
   { System.out.println( "xTest3 finalized: " + this ); }
}
