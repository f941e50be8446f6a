/*
 * Searches for a knight's tour on an n×n board (8 by default, or the first argument if it is
 * positive) by depth-first backtracking, starting from corner (0,0). main prints the board row by
 * row afterwards. The board and size are static and shared, so the constructor must run before
 * versuchen. If no tour exists, every square is reset and all zeros are printed.
 */
import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xSpringer{
   /**
    * Entry i of springerX and entry i of springerY together form one of the eight knight moves,
    * for example (2,1) or (-1,-2).
    */
   public static final int[] springerX = { 2, 1, -1, -2, -2, -1,  1, 2 };
   public static final int[] springerY = { 1, 2,  2,  1, -1, -2, -2, -1 };
   public static  int n = 8;
   public static int[][] schachbrett;

   public static void main(String[] args) {

      /* Zur Parameterversorgung über die Kommandozeile */
      int arg = 0;
      if ( args.length > 0) {
         arg = Integer.parseInt(args[0]);
      }

      xSpringer s = new xSpringer(arg);
      s.versuchen(0, 0, 1);

      for (int y = 0; y < n; y++) {
         for (int x = 0; x < n; x++) {
            xFormat.printf("%4d",  new xParam().put(schachbrett[y][x]));
         }
         xFormat.printf("\r\n");
      }
   }


   public xSpringer(int sp_n) {
      if (sp_n > 0) {
         // A missing argument or one of 0 or below keeps the default size of 8.
         n = sp_n;
      }
      schachbrett = new int[n][n];
   }


   public boolean versuchen(int x, int y, int sprungNummer) {

      int x2, y2;

      // Each square gets its step number, starting with 1 (0 means empty); a full tour ends at
      // number n*n.
      schachbrett[x][y] = sprungNummer;

      if( sprungNummer == n*n ) {
         return true;
      }

      for ( int i = 0; i < springerX.length; i++ ) {
         x2 = x + springerX[i];
         y2 = y + springerY[i];

         if ((0 <= x2 && x2 < n) && (0 <= y2 && y2 < n)) {
            if (schachbrett[x2][y2] == 0) {
               if (versuchen(x2, y2, sprungNummer+1)) {
                  return true;
               }
            }
         }
      }


      // On a dead end the square is cleared again, so other branches may pass through it.
      schachbrett[x][y] = 0;
      return false;
   }
}
