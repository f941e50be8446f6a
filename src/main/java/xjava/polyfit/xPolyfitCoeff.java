package xjava.polyfit;

import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 * <b>Java-class, making Mathematica code for the polynomial coefficients of ortho-normal
 * polynomials of an <tt>n</tt>x<tt>n</tt> matrix (degree <tt>n-1</tt>).</b>
 * <p><b>Usage:</b><br /><ul>
 *     <li>The polynom <tt>a<i>k</i>[r]</tt> of degree <tt>k</tt> contains the unknown coefficients
 *     <tt>c<i>k</i><i>j</i></tt>, where
 *     <ul>
 *       <li><tt>j=k-2,k-4...0</tt> if <tt>k</tt> is even.
 *       <li><tt>j=k-2,k-4...1</tt> if <tt>k</tt> is odd.
 *     </ul>
 *     The generated code solves the orthogonality equations for these coefficients and inserts
 *     them into the coefficient matrix <tt>cc</tt>.<br>
 *   </li>
 *   <li>Mathematica code can be made by calling <ul>
 *       <li><tt>xPolyfitCoeff.polyfitCoeff(n, null)</tt> for setting file-name to <tt>null</tt>.</li></ul></li>
 * </ul></p>
 */
public class xPolyfitCoeff {
  /** Test this class. */
  public static void main(String args[]) {
    // With no argument nothing is generated.
    int n = 0;

    if (args.length > 0) {
      n = Integer.parseInt(args[0]);
      System.out.println(polyfitCoeff(n, "E:/Data/Someone/xjava/polyfit/Develop/xortho.lis"));
    }
  }

  /**
   * Make Mathematica code with polynomial coefficients of ortho-normal polynomials of an
   * <tt>n</tt>x<tt>n</tt> matrix.
   * @param n matrix size
   * @param filename file the coefficient matrix is appended to, or <tt>null</tt>
   * @return Mathematica code with polynomial function
   */
  public static String polyfitCoeff(int n, String filename) {
    String ret;
    int i;
    int j;
    int k;
    int nf = 0;
    int nff;

    {
      // comment separator line
      ret  = "(*----------------------------------------------------------------------*)\n";
    }
    {
      // switch off spelling warnings
      ret += "Off[General::spell]\n";
    }

    // set output file name
    if (filename != null)
      ret += "filename = \""+filename+"\"\n\n";

    {
      // set comment for this polynomial and size of the ortho-normal matrix
      ret += "(* matrix "+n+"x"+n+", degree "+(n-1)+" *)"+"\n";
    }
    {
      // The sample points run from -a to a; an even size gives a half-integer a, such as 3/2 for n
      // 4.
      if ((n-1)%2 == 0)
        // set a = (n-1)/2 as an integer
        ret += "a = "+(n-1)/2+";\n\n";
      else
        // set a = (n-1)/2 as a fraction
        ret += "a = "+(n-1)+"/2;\n\n";
    }
    {
      // Digit count for zero-padded names; n 10 gives 1, which is too narrow to pad index 10.
      int d = (int)Math.ceil(Math.log(n)/Math.log(10.));
      // make 1st polynom: a0[r_] = 1;
      ret += xFormat.sprintf("a%0"+d+"d[r_] = 1;\n", new xParam().put(0));
    }
    {
      // make other ortho-normal components for n>0
      for (k=1; k<n; k++) {
        int k1 = (int)Math.ceil(Math.log(n)/Math.log(10.));

        // make function declaration: ak[r_] = 
        ret += xFormat.sprintf("a%0"+k1+"d[r_] = ", new xParam().put(k));

        // make leading term: r^k + 
        int cnt=0;
        // Degree 1 has no lower terms to follow, so no trailing "+" is added.
        if (k==1) ret += "r";
        else ret += xFormat.sprintf("r^%d + ", new xParam().put(k));
        // cnt starts at the length of all output so far, so the first coefficient usually wraps
        // the line early.
        cnt += ret.length();
  
        // make coefficients: ckj r^j ...
        if (k%2 == 0)
          for (j=k-2; j>=2; j-=2) {
            int k2 = (int)Math.ceil(Math.log(n)/Math.log(10.));
            String s = xFormat.sprintf("c%0"+k1+"d%0"+k2+"d r^%d + ", new xParam().put(k).put(j).put(j));
            ret += s;
            cnt += s.length();
            // For even k, j stays at 2 or more, so the j!=1 guard always holds in this loop.
            if (cnt>60 && j!=1) {
              ret += "\n          ";
              cnt = 0;
            }
          }
        else
          for (j=k-2; j>=1; j-=2) {
            int k2 = (int)Math.ceil(Math.log(n)/Math.log(10.));
            String s;
            if (j==1) s = xFormat.sprintf("c%0"+k1+"d%0"+k2+"d r", new xParam().put(k).put(j));
            else s = xFormat.sprintf("c%0"+k1+"d%0"+k2+"d r^%d + ", new xParam().put(k).put(j).put(j));
            ret += s;
            cnt += s.length();
            if (cnt>60 && j!=1) {
              ret += "\n          ";
              cnt = 0;
            }
          }
        // For even k, the constant term is c k0 and ends the sum, so there is no trailing "+".
        if (k%2 == 0) {
          int k2 = (int)Math.ceil(Math.log(n)/Math.log(10.));
          // add constant coefficient for even k
          ret += xFormat.sprintf("c%0"+k1+"d%0"+k2+"d", new xParam().put(k).put(0));
        }
        ret += ";\n";
      }
    }
    {
      // declare empty line
      ret += "\n";
    }
    {
      // make f functions
      for (i=0; i<n; i++)
        for (j=i; j<n; j+=2)
          if (j != i) // exclude diagonal
            nf++;
      // nf counts pairs (i,j) with j>i and j-i even; pairs of opposite parity are orthogonal by
      // symmetry.
      nff = (int)Math.ceil(Math.log(nf)/Math.log(10.));
      int nd = (int)Math.ceil(Math.log(n)/Math.log(10.));
      int nnf = 0;
      boolean lf = false;
      for (i=0; i<n; i++) {
        for (j=i; j<n; j+=2)
          if (j != i) { // exclude diagonal
            lf = false;
            // make f function declaration: f<nr>[r_] = ai[r] aj[r]
            ret += xFormat.sprintf("f%0"+nff+"d[r_] = a%0"+nd+"d[r] a%0"+nd+"d[r];\n", new xParam().put(nnf++).put(i).put(j));
          }
        // lf is reset for every pair, so a blank line follows each i that has at least one pair.
        if (!lf) {
          ret += "\n";
          lf = true;
        }
      }
    }
    {
      // make s functions
      for (k=0; k<nf; k++)
        // make function declaration: s<nr>[r_] = 
        ret += xFormat.sprintf("s%0"+nff+"d[r_] = Sum[f%0"+nff+"d[r], {r, -a, a}];\n", new xParam().put(k).put(k));
    }
    // Row j of cc holds the power coefficients of a_j; the diagonal is the leading 1.
    String[] cco = new String[nf];
    String[] cc = new String[n*n];
    {
      int nd = (int)Math.ceil(Math.log(n)/Math.log(10.));

      // make matrix, cc(i,j)
      for (i=0; i<cc.length; i++)
        if (i%n==i/n) // within main diagonal
          cc[i] = "1";
        else
          cc[i] = "0";
  
      // make unknown coefficients: cji
      k = 0;
      for (j=1; j<n; j++) {
        if (j%2 == 0) {
          // This mirrors the unknowns written into the a polynomials; the order must match cco for
          // Solve.
          for (i=0; i<j-1; i+=2) {
            cco[k] = xFormat.sprintf("c%0"+nd+"d%0"+nd+"d", new xParam().put(j).put(i));
            cc[i+j*n] = cco[k]+"/. aa";
            k++;
          }
        } else
          for (i=1; i<j-1; i+=2) {
            cco[k] = xFormat.sprintf("c%0"+nd+"d%0"+nd+"d", new xParam().put(j).put(i));
            cc[i+j*n] = cco[k]+"/. aa";
            k++;
          }
      }
    }
    {
      // declare empty line
      ret += "\n";
    }
    {
      // solve the orthogonality equations for the unknown coefficients
      ret += "aa = Solve[{ \n";
 
      // write equations
      for (i=0; i<nf; i++) {
        ret += xFormat.sprintf("    s%0"+nff+"d[r] == 0, ", new xParam().put(i));
        // Every fourth equation ends its line; the trailing space is dropped before the newline.
        if ((i+1)%4 == 0)
          ret = ret.substring(0,ret.length()-1)+"\n";
      }
      // Removes the final ", " after the last equation.
      ret = ret.substring(0, ret.length()-2)+" }, \n";
      // write unknown variables
      ret += "    { ";
      for (i=0,k=0; i<nf; i++) {
        ret += cco[i]+", ";
        if ((++k)%9 == 0 && i!=nf-1) ret += "\n      ";
      }
      ret = ret.substring(0, ret.length()-2)+" }];\n\n";
    }
    {
      // make list of coefficients
      ret += "cc = {{ ";
      for (j=0; j<n; j++) {
        for (i=0,k=0; i<n; i++) {
          String s = cc[i+j*n]+", ";
          ret += s;
          k += s.length();
          if (k > 60 && i!=n-1) {
            ret += "\n        ";
            k = 0;
          }
        }
        // Closes row j and opens the next one.
        ret = ret.substring(0, ret.length()-2)+" }, \n      { ";
      }
      // Removes the trailing " }, \n      { " left after the last row, 11 characters long.
      ret = ret.substring(0, ret.length()-11)+"}\n\n";
    }
    {
      // Only written when a file name is given, matching the filename variable set earlier.
      if (filename != null) {
        // append Expression: cc to file
        ret += "PutAppend[\"matrix "+n+"x"+n+", degree "+(n-1)+"\", filename]\n";
        ret += "PutAppend[cc, filename]\n";
      }
    }
    {
      // comment separator line
      ret += "(*----------------------------------------------------------------------*)\n";
    }
    return ret;
  }
}
