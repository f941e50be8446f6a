public class xTestClass implements Comparable {

   private double dd;
   private int    ii;

   //**********************************************************
   //* Default Konstuktor,                                    *
   //* der Variablen dd und ii auf 0 setzt.                   *
   //**********************************************************

   public xTestClass() {
      dd = 0.0;
      ii = 0;
   }


   //**********************************************************
   //* Konstruktor, der die Variablen auf die übergebenen     *
   //* Parameter setzt. Dieser Konstruktor bildet zusammen    *
   //* mit dem Default Konstruktor ein Konstruktor-Overloading*
   //**********************************************************

   public xTestClass(double d, int i) {
      this.set(d, i);
   }


   //**********************************************************
   //* Diese Methode setzt die Variablen dd und ii auf die    *
   //* übergebenen Parameter.                                 *
   //**********************************************************

   public void set(double d, int i) {
      dd = d;
      ii = i;
   }

   //**********************************************************
   //* Erzeugt eine Textrepräsentanz des Objekts.             *
   //* Im Falle von dd = 3.1415 und ii = 99,                  *
   //* liefert sie folgendes:                                 *
   //*     3.1415,    99                                      *
   //**********************************************************

   public String toString() {
      return "" + dd + ",\t" + ii;
   }

   /**
    * Ordering uses dd only, so objects that differ only in ii compare as equal; a non-xTestClass
    * argument throws ClassCastException.
    */
   public int compareTo(Object o) {
      xTestClass ltc = (xTestClass) o;
      if (this.dd > ltc.dd) return(1);
      if (this.dd < ltc.dd) return(-1);

      return( 0 );
   }
}
