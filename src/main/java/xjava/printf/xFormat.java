package xjava.printf;

public class xFormat {
   //*******************************************************************************************
   //                                                                                          *
   //  printf(format, wp) - prints parameters in a given format;                               *
   //   -- format string includes %<sub> formatters: %c - char, %d - long, %f and %e - double, *
   //      %s - string;                                                                        *
   //   -- first subformatter corresponds to the first parameter of the list wp, etc.;         *
   //   -- a subformatter may hold a width, for instance %4d or %4s; %s output longer than     *
   //      the width is cut; doubles take <width>.<fraction>, for instance %8.2f;              *
   //   -- "%%" prints a single '%';                                                           *
   //                                                                                          *
   //*******************************************************************************************

   // -- function printf prints parameters in a given format;
   // -- it builds string with function sprintf;

   public static
   void printf(String format) {
      System.out.print(sprintf(format));

   }

   public static
   void printf(String format, xParam wp) {
      System.out.print(sprintf(format, wp));

   }

   //*******************************************************************************************
   //                                                                                          *
   //   -- function sprintf builds string with corresponding parameter printings according    *
   //      to the format;                                                                      *
   //   -- the corresponding parameters are taken in order from the list wp;                   *
   //   -- returns "" if the format is wrong;                                                  *
   //                                                                                          *
   //*******************************************************************************************

   private static final boolean 
      DEBUG = false;  

   public static
   String sprintf(String format) {
      return  sprintf(format, new xParam());

   }  

   public static
   String sprintf(String format, xParam wp) {
      int nprnt, isctr, iline;
      String str, fmt;
      xParam np;

      xStrQueue xfmt  = new xStrQueue();
      xStrQueue xsign = new xStrQueue();
      xStrQueue xp, xs;


      nprnt = 0;
      isctr = -1;
      xp = xfmt;
      xs = xsign;
      str = format;
      iline = 0;

      while ((isctr=str.indexOf('%',iline)) >= 0)
      {
         // The "%%" pair starts exactly at this '%', so it is literal text; scanning resumes past
         // both characters and leaves them in str to be collapsed later.
         if (isctr == str.indexOf("%%",isctr))  // it is double '%', pass this
         {
            iline = str.indexOf("%%",isctr)+2;
            continue;
         }

         fmt = str.substring(0,isctr);

         // Collapses each "%%" in the plain text to a single '%'; j is one past the found pair, so
         // "a%%b" becomes "a%b" and the search continues after the kept '%'.
         for (int j=0; (j=fmt.indexOf("%%",j)+1) > 0;
            fmt = fmt.substring(0,j-1)+fmt.substring(j));

         //-- fmt includes the plain text before the formatter;
         xp = xp.put(fmt);

         // From here str begins at the formatter, and whatever precedes it has already been
         // queued.
         str = str.substring(isctr);

         fmt = str.toLowerCase();

         isctr  = 0;

         // This looks for a conversion letter anywhere in the rest of the string, not only in this
         // formatter, so "%q" followed by later text holding 'd' passes and the formatter runs on
         // to that letter.
         if ((fmt.indexOf('c')  < 0) && (fmt.indexOf('s')  < 0) &&
               (fmt.indexOf('d')  < 0) && (fmt.indexOf('f')  < 0) &&
               (fmt.indexOf('e')  < 0) )
         {
            System.out.println("wrong format --> "+fmt);
            return("");
         }

         // Walks past the width and fraction characters to the first conversion letter, so "%8.2f"
         // stops at 'f'.
         while ((isctr < fmt.length()) && (fmt.charAt(isctr) != 'c') &&
               (fmt.charAt(isctr) != 's') && (fmt.charAt(isctr) != 'd') &&
               (fmt.charAt(isctr) != 'f') && (fmt.charAt(isctr) != 'e')  ) isctr++;

         if (isctr < fmt.length())
         {
            // The formatter keeps the leading '%' and the letter, and the text after the letter
            // stays in str for the next round.
            fmt = fmt.substring(0,isctr+1);
            str = str.substring(isctr+1);
         }
         else                        fmt = "";

         //-- fmt includes the lowercased formatter, for instance "%8.2f";
         xs = xs.put(fmt);
         isctr = 0;
         iline = 0;  // str now starts after this formatter
      }

      // The same "%%" to '%' collapse for the text after the last formatter.
      for (int j=0; (j=str.indexOf("%%",j)+1) > 0;
         str = str.substring(0,j-1)+str.substring(j));

      xp.put(str);  //-- string after formatting part

      //**  build print message with given parameters
      str = "";

      xp = xfmt.next;
      xs = xsign.next;
      np = wp.next.next;

      // One parameter is consumed for each formatter in order, so the parameter list must hold at
      // least as many entries as there are formatters.
      while (xs.key != 0)
      {
         // The conversion is chosen by the last character, which is always the lowercased letter
         // kept above.
         switch (xs.str.charAt(xs.str.length()-1))
         {
         case 'd':
            fmt = LongFormat(xs.str,np.lng);
            break;
         case 's':
            fmt = StringFormat(xs.str,np.str);
            break;
         case 'c':
            // %c ignores any width and prints the first character of the string parameter; an
            // empty string makes substring throw.
            fmt = StringFormat("%s",np.str.substring(0,1));
            break;
         case 'f':
            fmt = DoubleFormat(xs.str,np.dbl);
            break;
         case 'e':
            fmt = DoubleFormat(xs.str,np.dbl);
            break;
         default:
            System.out.println("wrong format "+xs.str.charAt(xs.str.length()-1));
            return("");
         }

         // Each piece of plain text is emitted before the value that followed it in the format.
         str = str + xp.str + fmt;

         if (DEBUG) {
            System.out.println(nprnt+" wrong format :> in <"+str+">");
         }
         xp = xp.next;
         xs = xs.next;
         np = np.next;
      }

      str = str + xp.str;
      np.next = np;

      return(str);
   }

   //******************************************** StringFormat

   //*******************************************************************************************
   //                                                                                          *
   //   -- function StringFormat formats the string according the format: the string is       *
   //      aligned to the right edge of the format by adding blank characters;                 *
   //   -- format is a string like <%[width]s>;                                                *
   //   -- if string is bigger then the format length, then those chararcters are omitted (are *
   //      not printed) that make length of the string fitted to the format;                   *
   //                                                                                          *
   //   -- returns formatted string;                                                           *
   //                                                                                          *
   //*******************************************************************************************

   public static
   String StringFormat(String format, String w_param) {
      int par_int, integ_len, i;
      String str;

      String string_format = format, string_parameter;

      try
      {
         string_format = format.trim();
         string_parameter = w_param;
         
         if (string_format.charAt(0) == '%')
            string_format = string_format.substring(1);
         if (string_format.toLowerCase().charAt(string_format.length()-1) == 's')
            string_format = string_format.substring(0,string_format.length()-1);
         // With no width, such as "%s", the parameter is returned unchanged.
         if (string_format.length() == 0)   return(string_parameter);
         
         par_int = Integer.parseInt(string_format);   
      } catch (Exception ex)
      {
         // A width that is not an integer yields this message text instead of throwing.
         return("!!! invalid string format '"+string_format+"' !!!");
      }

      str = string_parameter;
      integ_len = str.length();
      // Right-aligns by padding with leading blanks, so "%5s" with "ab" gives "   ab".
      if (par_int > integ_len)
      {
         for (i=0;i<par_int-integ_len;i++)
         {
            str = " " + str;
         }
      } else if (par_int >= 0)
      {
         // A longer string is cut from the right, keeping its leading characters, so "%4s" with
         // "abcdef" gives "abcd".
         str = str.substring(0,par_int);
      }

      return(str);
   }

   //******************************************** LongFormat

   //*******************************************************************************************
   //                                                                                          *
   //   -- analogous to StringFormat but for long parameter; the number is never cut;          *
   //                                                                                          *
   //*******************************************************************************************

   public static
   String LongFormat(String format, long w_param) {
      int par_int, integ_len;
      int i;
      String str;

      String string_format = format;
      long long_parameter;

      try
      {
         string_format = format.trim();
         long_parameter = w_param;
         
         if (string_format.charAt(0) == '%')
            string_format = string_format.substring(1);
         if (string_format.toLowerCase().charAt(string_format.length()-1) == 'd')
            string_format = string_format.substring(0,string_format.length()-1);
         if (string_format.length() == 0)   return( Long.toString(long_parameter) );
         
         par_int = Integer.parseInt(string_format);   
      } catch (Exception ex)
      {
         return("!!! invalid long format '"+string_format+"' !!!");
      }


      str = Long.toString(long_parameter);
      integ_len = str.length();
      // The number is only padded, never cut, so "%5d" with 42 gives "   42" and "%2d" with 12345
      // gives "12345"; a width starting with 0 pads with '0' after the sign, so "%05d" with -42
      // gives "-0042".
      if (par_int > integ_len)
      {
         for (i=0;i<par_int-integ_len;i++)
         {
            if (string_format.charAt(0) != '0')   str = " " + str;
            else if (long_parameter < 0)          str = "-0" + str.substring(1);
            else                                  str = "0" + str;
         }
      }

      return(str);
   }

   //******************************************** DoubleFormat

   //*******************************************************************************************
   //                                                                                          *
   //   -- format is a string like <%[width]f>, where after '%' goes total number of symbols   *
   //      for the parameter printing;                                                         *
   //   -- or <%[width].[fract]f>, where [fract] - number of fractional positions;             *
   //   -- with 'e' instead of 'f' the number is printed in exponent form;                     *
   //   -- a leading blank stands for the sign of a non-negative number;                       *
   //                                                                                          *
   //*******************************************************************************************

   public static
   String DoubleFormat(String format, double w_param) {
      int i;
      int iblank;
      String str;
      String coef_str, ord_str;
      int mode;

      String string_format = format;
      double double_parameter;

      final int FIXED = 0, EXPONENT = 1;
      String pre = "";
      String res = "";

      int order, posfrm, decfrm;

      try
      {
         posfrm = -1;
         decfrm = -1;
         string_format = format.trim();
         double_parameter = w_param;
         mode = FIXED;
         
         if (string_format.charAt(0) == '%')
            string_format = string_format.substring(1);
         if (string_format.toLowerCase().charAt(string_format.length()-1) == 'f')
         {
            mode   = FIXED;
            string_format = string_format.substring(0,string_format.length()-1);
         } else if (string_format.toLowerCase().charAt(string_format.length()-1) == 'e')
         {
            mode   = EXPONENT;
            string_format = string_format.substring(0,string_format.length()-1);
         }
         
         // With a '.', the part before it is the total width and the part after it is the fraction
         // count; ".2" leaves the width at -1, meaning no width.
         if (string_format.indexOf('.') >= 0)
         {
            if (string_format.indexOf('.') > 0)
            {
               posfrm = Integer.parseInt(string_format.substring(0,string_format.indexOf('.')));
            } else
            {
               posfrm = -1;
            }
            decfrm = Integer.parseInt(string_format.substring(string_format.indexOf('.')+1));
         } else
         {
            if (string_format.length() == 0)   return( Double.toString(double_parameter) );
            posfrm = Integer.parseInt(string_format);   
         }
      } catch (Exception ex)
      {
         return("!!! invalid double format '"+string_format+"' !!!");
      }

      //-- convert double into the string; NaN and Infinity have no digits and are printed as they are
      str = Double.toString(double_parameter);
      if (Double.isNaN(double_parameter) || Double.isInfinite(double_parameter))   return(str);
      coef_str = "";
      ord_str  = "";
      order = 0;
      // The sign is taken from the value because the '-' is stripped from the digits below.
      if (double_parameter >= 0)
      {
         iblank = 1; 
      } else
      {
         iblank = -1; 
      }

      // Double.toString switches to the "1.5E-5" form for very small or very large values, so the
      // exponent is split off and added to the decimal point position.
      if ((str.toLowerCase().indexOf('e')) >= 0)  
      {
         ord_str  = str.substring(str.toLowerCase().indexOf('e')+1,str.length());
         str = str.substring(0,str.toLowerCase().indexOf('e'));
         order = Integer.parseInt(ord_str);
      }

      coef_str = str.substring(str.toLowerCase().indexOf('.')+1,str.length());
      str = str.substring(0,str.toLowerCase().indexOf('.'));
      if ((str.indexOf('-')) == 0)  str = str.substring(1);

      // order is the count of digits before the point and coef_str holds all the digits without a
      // point. For 1234.5 this gives order 4 and "12345"; for 1.5E-5 it gives order -4 and "15".
      order = order + str.length();
      coef_str = str + coef_str;

      switch (mode)
      {
         case EXPONENT:
            while ((double_parameter != 0) && (coef_str.charAt(0) == '0'))
            {
               coef_str = coef_str.substring(1);
               order--;
            }
            // Exponent form places the point after the first digit; as an example, " 1.2345".
            if (iblank < 0)   pre = "-"+coef_str.substring(0,1)+"."+coef_str.substring(1); 
            else              pre = " "+coef_str.substring(0,1)+"."+coef_str.substring(1);
            // Zeros are appended so the mantissa can fill the width, and then surplus digits are
            // cut from the right, which truncates rather than rounds.
            for (i=0;i<posfrm;i++)   pre=pre+"0";
            order = order -1;
            ord_str = "E"+Integer.toString(order);
            // The width is raised so that the sign, one digit, the point and the exponent always
            // fit.
            if (posfrm < ord_str.length()+3)   posfrm = ord_str.length()+3;
            // For 1234.5 with "%10e" this gives " 1.23450E3".
            while ((pre.length() + ord_str.length()) > posfrm)   
               pre = pre.substring(0,pre.length()-1);
            return(pre+ord_str); 
         case FIXED:
            // Zero padding guarantees that substring(0,order) is in range and that enough fraction
            // digits exist for decfrm.
            for (i=0;i<(order > posfrm ? order : posfrm);i++)   coef_str=coef_str+"0";
            if (order > 0)
            {
               if (iblank < 0)   
                  res = "-"+coef_str.substring(0,order)+"."+coef_str.substring(order);   
               else
                  res = " "+coef_str.substring(0,order)+"."+coef_str.substring(order);   
            } else
            {
               // For order 0 or below, leading zeros are inserted after "0.", so 1.5E-5 becomes
               // "0.000015".
               for (i=0;i<-order;i++)   coef_str = "0"+coef_str;
               if (iblank < 0)
                  res = "-0."+coef_str;
               else
                  res = " 0."+coef_str;
            }

            if (decfrm >= 0)
            {
               // Fraction digits are cut down to decfrm by truncation, not rounding; 3.14159 with
               // ".2" gives "3.14".
               while (res.length()-res.indexOf('.')-1-decfrm > 0)   
                  res = res.substring(0,res.length()-1); 
            }

            //-- make up space: find 'nn.nn' part: if nn.nn > posfrm then cut symbols until 
            //   this part fit format, fill in by blanks;
            if (posfrm > 0)   
            {
               // Cutting stops at the '.', so the integer digits are never removed and the result
               // can be wider than posfrm.
               while ((res.length() > posfrm) && (res.charAt(res.length()-1) != '.'))   
                  res = res.substring(0,res.length()-1);
               // The result is then right-aligned, so "%8.2f" with 3.14159 gives "    3.14".
               while (res.length() < posfrm)   
                  res = " "+res;
            }
         // FIXED falls through into this empty default, so it reaches the return with res set.
         default:
      }

      return(res);
   }
}
