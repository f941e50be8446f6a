package xjava.utilities;

import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xPrintMask {

  public static void main(String[] args) {
  }

  /**
   * Prints each z slice of a flat boolean mask as a character grid, with '*' for true and a blank
   * for false. Columns and rows are labelled with their index modulo 10, so labels repeat every
   * ten cells.
   */
  public static void printMsk(int mx,int my,int mz,boolean[] mask) {
  //---------------------------------------------------------------
    
    System.out.println();
    System.out.println("mx = "+mx);
    System.out.println("my = "+my);
    System.out.println("mz = "+mz);
    System.out.println();
    for (int z=0; z<mz; z++) {
      System.out.println(z+":");
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print(x%10);
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print("-");
      System.out.println();
      int mxy = mx*my;
      for (int y=0; y<my; y++) {
        // Row labels use only the last digit, which keeps every row the same width whatever my is.
        System.out.print(y%10+"|");
        for (int x=0; x<mx; x++) {
          // Flat layout is x fastest, then y, then z: index = x + y*mx + z*mx*my. The array must
          // hold at least mx*my*mz entries.
          if(mask[x+y*mx+z*mxy]) System.out.print("*");
          else                   System.out.print(" ");
        }
        System.out.println("|"+y%10);
      }
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print("-");
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print(x%10);
      System.out.println();
    }
    System.out.println();
  }

  /**
   * Same grid as the flat version, but the mask is given as one array per z slice.
   */
  public static void printMsk(int mx,int my,int mz,boolean[][] mask) {
  //----------------------------------------------------------------
    
    System.out.println();
    System.out.println("mx = "+mx);
    System.out.println("my = "+my);
    System.out.println("mz = "+mz);
    System.out.println();
    for (int z=0; z<mz; z++) {
      System.out.println(z+":");
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print(x%10);
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print("-");
      System.out.println();
      int mxy = mx*my;
      for (int y=0; y<my; y++) {
        System.out.print(y%10+"|");
        for (int x=0; x<mx; x++) {
          // Each z holds its own mx*my slice here, so the z offset is not added to the index.
          if(mask[z][x+y*mx]) System.out.print("*");
          else                System.out.print(" ");
        }
        System.out.println("|"+y%10);
      }
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print("-");
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print(x%10);
      System.out.println();
    }
    System.out.println();
  }

  /**
   * Prints positive int values as one base-62 character each, which keeps every cell one column
   * wide.
   */
  public static void printMsk(int mx,int my,int mz,int[] values) {
  //------------------------------------------------------------
    
    System.out.println();
    System.out.println("mx = "+mx);
    System.out.println("my = "+my);
    System.out.println("mz = "+mz);
    System.out.println();
    for (int z=0; z<mz; z++) {
      System.out.println(z+":");
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print(x%10);
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print("-");
      System.out.println();
      int mxy = mx*my;
      final int decbase = 10;
      final int newbase = 62;
      for (int y=0; y<my; y++) {
        System.out.print(y%10+"|");
        for (int x=0; x<mx; x++) {
          // Zero and negative values print as a blank, so they cannot be told apart in the grid.
          if(values[x+y*mx+z*mxy]>0) {
            // each positive value is shown as a single base-62 digit
            long myval = values[x+y*mx+z*mxy]%newbase;
            String str = xConvertBase.xConvertBaseN(""+myval,decbase,newbase,null,null);
            System.out.print(str);
          } else System.out.print(" ");
        }
        System.out.println("|"+y%10);
      }
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print("-");
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print(x%10);
      System.out.println();
    }
    System.out.println();
  }

  /**
   * Per-slice version of the int grid, where values[z] holds the mx*my cells of slice z.
   */
  public static void printMsk(int mx,int my,int mz,int[][] values) {
  //----------------------------------------------------------------
    
    System.out.println();
    System.out.println("mx = "+mx);
    System.out.println("my = "+my);
    System.out.println("mz = "+mz);
    System.out.println();
    for (int z=0; z<mz; z++) {
      System.out.println(z+":");
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print(x%10);
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print("-");
      System.out.println();
      int mxy = mx*my;
      final int decbase = 10;
      final int newbase = 62;
      for (int y=0; y<my; y++) {
        System.out.print(y%10+"|");
        for (int x=0; x<mx; x++) {
          if(values[z][x+y*mx]>0) {
            // each positive value is shown as a single base-62 digit
            long myval = values[z][x+y*mx]%newbase;
            String str = xConvertBase.xConvertBaseN(""+myval,decbase,newbase,null,null);
            System.out.print(str);
          } else System.out.print(" ");
        }
        System.out.println("|"+y%10);
      }
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print("-");
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print(x%10);
      System.out.println();
    }
    System.out.println();
  }

  /**
   * Overlays two flat masks of the same layout. mask2 may be null, but mask1 must not be.
   */
  public static void printMsk(int mx,int my,int mz,boolean[] mask1,boolean[] mask2) {
  //----------------------------------------------------------------------------------
    
    System.out.println();
    System.out.println("mx = "+mx);
    System.out.println("my = "+my);
    System.out.println("mz = "+mz);
    System.out.println();
    for (int z=0; z<mz; z++) {
      System.out.println(z+":");
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print(x%10);
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print("-");
      System.out.println();
      int mxy = mx*my;
      for (int y=0; y<my; y++) {
        System.out.print(y%10+"|");
        for (int x=0; x<mx; x++) {
	  int ind = x+y*mx+z*mxy;
	  // With no second mask this prints the same grid as the single-mask version. With both masks,
	  // '@' means both are set, '*' only mask1 and '+' only mask2.
	  if(mask2==null) {
            if(mask1[ind]) System.out.print("*");
            else           System.out.print(" ");
	  } else {
            if(     mask1[ind] && mask2[ind]) System.out.print("@");
            else if(mask1[ind]              ) System.out.print("*");
            else if(mask2[ind]              ) System.out.print("+");
            else                              System.out.print(" ");
	  }
        }
        System.out.println("|"+y%10);
      }
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print("-");
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print(x%10);
      System.out.println();
    }
    System.out.println();
  }

  /**
   * Per-slice overlay of two masks. mask2 may be null, and then only mask1 is drawn.
   */
  public static void printMsk(int mx,int my,int mz,boolean[][] mask1,boolean[][] mask2) {
  //------------------------------------------------------------------------------------
    
    System.out.println();
    System.out.println("mx = "+mx);
    System.out.println("my = "+my);
    System.out.println("mz = "+mz);
    System.out.println();
    for (int z=0; z<mz; z++) {
      System.out.println(z+":");
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print(x%10);
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print("-");
      System.out.println();
      for (int y=0; y<my; y++) {
        System.out.print(y%10+"|");
        for (int x=0; x<mx; x++) {
	  int ind = x+y*mx;
	  if(mask2==null) {
            if(mask1[z][ind]) System.out.print("*");
            else              System.out.print(" ");
	  } else {
            if(     mask1[z][ind] && mask2[z][ind]) System.out.print("@");
            else if(mask1[z][ind]                 ) System.out.print("*");
            else if(mask2[z][ind]                 ) System.out.print("+");
            else                                    System.out.print(" ");
	  }
        }
        System.out.println("|"+y%10);
      }
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print("-");
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) 
        System.out.print(x%10);
      System.out.println();
    }
    System.out.println();
  }

  /**
   * Prints each z slice of a flat double volume. Every cell is cut to Nfrac characters and
   * followed by a space, so each column takes Nfrac+1 characters.
   */
  public static void printVol(
    int mx,int my,int mz,double[] vol,int Nfrac
  ) {
  //--------------------------------------------

    System.out.println();
    System.out.println("mx = "+mx);
    System.out.println("my = "+my);
    System.out.println("mz = "+mz);
    System.out.println();
    for (int z=0; z<mz; z++) {
      System.out.println(z+":");
      System.out.print("  ");
      for (int x=0; x<mx; x++) {
        String str = new Integer(x).toString().trim();
        // Pad before the cut so that substring never runs past the end. For example, with Nfrac=3,
        // x=7 gives "7   " and x=1234 gives "1234" after the cut.
        for (int i=0; i<(Nfrac+1); i++) str = str+" ";
        str = str.substring(0,Nfrac+1); 
        System.out.print(str); 
      }  
      System.out.println();
      System.out.print("  ");
      // The rule width matches the cell width, mx*(Nfrac+1) characters.
      for (int x=0; x<mx*(Nfrac+1); x++)
        System.out.print("-"); 
      System.out.println();
      int mxy = mx*my;
      for (int y=0; y<my; y++) {
        System.out.print(y%10+"|");
        for (int x=0; x<mx; x++) { 
            // The format width is Nfrac, and longer output is cut to Nfrac characters, so digits
            // on the right can be lost.
            String str = xFormat.sprintf("%"+Nfrac+"f",new xParam().put(vol[x+y*mx+z*mxy]));
            for (int i=0; i<Nfrac; i++) str = str+" ";
            str = str.substring(0,Nfrac);
            System.out.print(str+" ");
        }
        System.out.println("|"+y%10);
      }
      System.out.print("  ");
      for (int y=0; y<mx*(Nfrac+1); y++)
        System.out.print("-");
      System.out.println();
      System.out.print("  ");
      for (int y=0; y<mx; y++) {
        String str = new Integer(y).toString().trim();
        for (int x=0; x<(Nfrac+1); x++) str = str+" ";
        str = str.substring(0,Nfrac+1); 
        System.out.print(str); 
      }
      System.out.println();
    }
    System.out.println();
  }

} // xPrintMask
