/**
 * Console program that prints one fixed line followed by a blank line.
 */
class xHallo 
{ 
  public static void main (String[] args)
    {
    // Konsolenausgabe
    System.out.println("gaga!\n" );
    }
}
