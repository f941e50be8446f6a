/*
 * Parses a line of text against a printf-like format of %d, %e, %f and %s conversions mixed with
 * literal text, and returns the converted values as Integer, Double and String objects in an
 * Object array. parseFormat first splits the format into a Vector of tokens, each either one
 * conversion or one run of literal text. The scanf and scanfs overloads then walk those tokens in
 * order, cutting each match off the front of the remaining text. scanf throws
 * IllegalArgumentException on any mismatch or leftover text, while scanfs stops at the first
 * mismatch and keeps what it has read. main runs fixed examples selected by digits in a single
 * argument, or parses a format and a text given as two arguments.
 */
package xjava.printf;

import java.util.Vector;

/**
 *
 * <p>very simple version of scanf procedure.
 *
 */

public class xScanf {

  //======

  public static final int DEBUG = 0;

  //======

  public static void main(String[] args) {

    String opt = "";
    // Only a single argument selects debug cases, so with two or more arguments opt stays empty
    // and only the format-and-text branch at the end runs.
    if (args!=null && args.length==1) opt = args[0];

    if (opt.indexOf('1')>=0) {
        // %d reads "  0" and trims it to 0, each literal "," is cut off, and %e and %f skip the
        // blank that follows, so this prints |0|-2.29325|1.268232|.
        System.out.println("Debug 1");
        String format = "%d,%e,%f",
               S      = "  0, -2.293250,  1.268232";
        Object[] data = xScanf.scanf(format,S);
        System.out.println("|"+(Integer)data[0]+"|"+(Double)data[1]+"|"+(Double)data[2]+"|");
        System.out.println();
    }

    // scanf() and parseFormatInd()
    if (opt.indexOf('2')>=0) {
        System.out.println("Debug 2");
        String text = "@     1    +0.59744412 (0.06571760)    -0.26836547 (0.96824932)    +1.04509819 (0.05126369)    -0.03820110 (0.96834058)    Chirp/brst1";
        String format = "@%d%f (%f)%f (%f)%f (%f)%f (%f)%s";
        // The final %s is the last token, so it takes the whole rest, including the blanks before
        // "Chirp/brst1".
        Object[] data = xScanf.scanf(format,text);
        System.out.println("|"+(Integer)data[0]+"|"+(Double)data[1]+"("+(Double)data[2]+")|"+
                                                   (Double)data[3]+"("+(Double)data[4]+")|"+
                                                   (Double)data[5]+"("+(Double)data[6]+")|"+
                                                   (Double)data[7]+"("+(Double)data[8]+")|"+
                                                   (String)data[9]);
        System.out.println();

        // parseFormatInd pairs each token with its start offset in the format: "@" at 0, "%d" at
        // 1, "%f" at 3, " (" at 5, "%f" at 7.
        data = xScanf.parseFormatInd(format);
        Vector formats = (Vector)data[0],
               indices = (Vector)data[1];
        for(int i=0;i<formats.size();i++) System.out.println((String)formats.get(i)+", "+(Integer)indices.get(i));
        System.out.println();
    }

    if (opt.indexOf('3')>=0) {
        System.out.println("Debug 3");
        String fmt = "scale0=%e";
        // The token Vector and the count 1 are passed directly; the literal "scale0=" is cut off,
        // then %e reads "0.000000e+00" as 0.0.
        Object[] tmp = xScanf.scanfs( fmt, xScanf.parseFormat(fmt), 1, "scale0=0.000000e+00");
        System.out.println(tmp[0]);
        System.out.println();
    }

    if (opt.indexOf('4')>=0) {
        System.out.println("Debug 4");
        String fmt = "@%d %d %d %f (%f) %f (%f) %f (%f) %f (%f) %f (%f) %s",
               txt = "@   1    2    3    +0.49959139 (0.58565592)    +1.03164230 (1.42127077)    +5.25543554 (10.56912377)    -1.45161794 (0.29129029)    +0.51879883 (0.00000000)    Chirp/brst1";
        Object[] tmp = xScanf.scanfs(fmt,txt);
        for(int i=0;i<tmp.length;i++) System.out.println(tmp[i]);
        System.out.println();
    }

    if (opt.indexOf('5')>=0) {
        System.out.println("Debug 5");
        String fmt = "%s",
               txt = "";
        // %s as the last token on empty text fails the empty-rest check, so scanfs breaks with
        // nothing read and returns null, hence the null test.
        Object[] tmp = xScanf.scanfs(fmt,txt);
        if (tmp!=null) for(int i=0;i<tmp.length;i++) System.out.println(tmp[i]);
        System.out.println();
    }

    if (args.length>1) {
        String format = args[0],
               txt    = args[1];
        System.out.println("format: '"+format+"'");
        System.out.println("text:   '"+txt+"'");
        // scanfs is used here, so a text that stops matching prints the values read so far, with
        // null for the rest, instead of throwing.
        Object[] data = xScanf.scanfs(format,txt);
        if (data!=null) for(int i=0;i<data.length;i++) System.out.println(data[i]);
        System.out.println();
    }

  } // main //

  //======

  public static Object[] scanf(String format, String txt) {
    // Counts the conversion tokens (those starting with '%') to size the result, since literal
    // tokens yield no value, then delegates to the four-argument form.
    Vector formats = parseFormat(format);

    // number of vars in format
    int n = 0;
    for(int i=0;i<formats.size();i++) if (((String)formats.get(i)).startsWith("%")) n++;

    return scanf(format,formats,n,txt);
  } // scanf() //

  /**
   * formats is the token list of format, and n must be at least its number of conversions: a
   * smaller n makes a value store throw, which the catch turns into is_error and a null result.
   * Returns null when a number fails to parse or no conversion was read; throws
   * IllegalArgumentException tagged xerror 2 to 8 when the text does not match.
   */
  public static Object[] scanf(String format, Vector formats, int n, String txt) {
    // flag error
    boolean is_error = false;

    // text rest to parse
    String s = txt;
    // current index of variable
    int ind_var = 0;
    // current position in the text rest
    int ind = 0;
    // array of output data
    Object[] data = new Object[n];

    for(int i=0;i<formats.size();i++) {
        String str = (String)formats.get(i);
        // For a conversion, ind is reset and measures the prefix of s this conversion consumes; s
        // is then cut to s.substring(ind). Only the token's last letter picks the branch, so a
        // width or precision such as in "%8.3f" is ignored.
        if (str.startsWith("%")) {
            // check rest string
            if (s.length()==0 && !str.startsWith("%s")) {
                throw new IllegalArgumentException("xerror 2: line \""+txt+"\" does not match the "+
                                  "format \""+format+"\"");
            }
            ind = 0;
            // %f accepts blanks, then '-' and then '+', integer digits, one point and fraction
            // digits.
            if (str.endsWith("f")) {
                while (ind<s.length() && (s.charAt(ind)=='\t' || s.charAt(ind)==' ')) ind++;   // skip blanks
                if (ind<s.length() && s.charAt(ind)=='-') ind++; // negative number
                if (ind<s.length() && s.charAt(ind)=='+') ind++; // positive number
                while (ind<s.length() && Character.isDigit(s.charAt(ind))) ind++;       // digits before point
                if (ind<s.length() && s.charAt(ind)=='.') ind++;                        // point
                while (ind<s.length() && Character.isDigit(s.charAt(ind))) ind++;       // digits after point

                // ind stays 0 only when no blank, sign, digit or point was found, so text with no
                // numeric start and no NaN is rejected here.
                if (ind==0 && !s.startsWith("NaN")) {
                    throw new IllegalArgumentException("xerror 3: line \""+txt+"\" does not match the "+
                                                       "format \""+format+"\"");
                }
                // Blanks followed by anything unscannable leave num empty, so parseDouble fails
                // and sets is_error instead of throwing.
                String num = s.substring(0,ind).trim();

                // check for NaN
                if (s.substring(ind).startsWith("NaN")) { s = s.substring(ind); ind=3; num = s.substring(0,ind).trim(); }

                try { data[ind_var] = new Double(Double.parseDouble(num)); } catch (Exception ee) { is_error = true; }
            } else if (str.endsWith("e")) {
                while (ind<s.length() && (s.charAt(ind)=='\t' || s.charAt(ind)==' ')) ind++;   // skip blanks
                // %e scans the same mantissa as %f but does not recognise "NaN", so a rest
                // starting with "NaN" fails with xerror 4.
                if (ind<s.length() && s.charAt(ind)=='-') ind++;                        // negative number
                if (ind<s.length() && s.charAt(ind)=='+') ind++;                        // positive number
                while (ind<s.length() && Character.isDigit(s.charAt(ind))) ind++;       // digits before point
                if (ind<s.length() && s.charAt(ind)=='.') ind++;                        // point
                while (ind<s.length() && Character.isDigit(s.charAt(ind))) ind++;       // digits after point
                // power
                if (ind+1<s.length() && s.toLowerCase().charAt(ind)=='e' &&
                    (Character.isDigit(s.charAt(ind+1)) ||
                     ((s.charAt(ind+1)=='-' || s.charAt(ind+1)=='+') && ind+2<s.length() && Character.isDigit(s.charAt(ind+2)))
                    )) {
                    // An exponent is taken only when 'e' or 'E' is followed by a digit, or by a
                    // sign and a digit, and at most three exponent digits are consumed:
                    // "-2.293250e+01" stops at 'e' and then takes "e+01", while "1e1234" reads
                    // 1e123 and leaves "4" for the next token.
                    ind++; // skip 'e'
                    if (ind<s.length() && (s.charAt(ind)=='-' || s.charAt(ind)=='+')) ind++; // skip '+' or '-'
                    int ind0 = ind;
                    while (ind<ind0+3 && ind<s.length() && Character.isDigit(s.charAt(ind))) ind++;       // 3 power digits
                }

                if (ind==0) {
                    throw new IllegalArgumentException("xerror 4: line \""+txt+"\" does not match the "+
                                                       "format \""+format+"\"");
                }
                String num = s.substring(0,ind).trim();
                try { data[ind_var] = new Double(Double.parseDouble(num)); } catch (Exception ee) { is_error = true; }
            } else if (str.endsWith("d")) {
                while (ind<s.length() && (s.charAt(ind)=='\t' || s.charAt(ind)==' ')) ind++;   // skip blanks
                while (ind<s.length() && s.charAt(ind)=='-') ind++;                            // negative number
                while (ind<s.length() && s.charAt(ind)=='+') ind++;                            // positive number
                while (ind<s.length() && Character.isDigit(s.charAt(ind))) ind++;       // digits

                // Any run of '-' then any run of '+' is accepted, so "--5" passes this check but
                // fails parseInt and sets is_error, as do blanks alone and values beyond the int
                // range.
                if (ind==0) {
                    throw new IllegalArgumentException("xerror 5: line \""+txt+"\" does not match the "+
                                                       "format \""+format+"\"");
                }
                String num = s.substring(0,ind).trim();
                try { data[ind_var] = new Integer(Integer.parseInt(num)); } catch (Exception ee) { is_error = true; }
            } else if (str.endsWith("s")) {
                // %s does not skip blanks. As the last token it takes the whole rest; before a
                // conversion other than exactly "%s" it stops at the first digit or at a sign
                // directly followed by a digit, e.g. "abc-12" gives "abc"; otherwise it stops
                // where the next token's text first occurs in s.
                if (i==formats.size()-1) { // the last variable is a string, not matter how much variables follows
                    ind = s.length();
                } else if (((String)formats.get(i+1)).startsWith("%") && !((String)formats.get(i+1)).equals("%s")) {
                    while (ind<s.length() &&
                           (!(ind<s.length()-1 && (s.charAt(ind)=='-' || s.charAt(ind)=='+') && Character.isDigit(s.charAt(ind+1))) &&
                            !Character.isDigit(s.charAt(ind)))) ind++; // skip to a digit character
                } else {
                    ind = s.indexOf((String)formats.get(i+1));
                }
                // Fails when the next token's text is not found or nothing remains; a non-empty
                // rest that starts at the stop point still yields an empty string.
                if (ind<0 || s.length()==0) {
                    throw new IllegalArgumentException("xerror 6: line \""+txt+"\" does not match the "+
                                      "format \""+format+"\"");
                }
                String str0 = s.substring(0,ind);
                try { data[ind_var] = str0; } catch (Exception ee) { is_error = true; }
            }
            s = s.substring(ind);
            ind_var++;
        } else {
            // check rest string
            if (!xScanf.trimLeadingChars(s,' ').startsWith(str) && !xScanf.trimLeadingChars(s,'\t').startsWith(str)) {
                throw new IllegalArgumentException("xerror 7: line \""+txt+"\" does not match the "+
                                  "format \""+format+"\"");
            }
            // The literal was accepted when s with leading spaces, or with leading tabs, removed
            // starts with it. The cut strips leading newlines for a literal starting with a space
            // and leading spaces for any other, then removes the literal's length: "," on ",
            // -2.29" leaves " -2.29", and " (" on " (0.06)" leaves "0.06)".
            char char0 = ' ';
            if (str.charAt(0)=='\n') {
                char0 = 32;
            } else if (str.charAt(0)==' ') {
                char0 = 10;
            }
            s = xScanf.trimLeadingChars(s,char0).substring(str.length());
        }
    } // for(formats) //

    // Only whitespace may remain after the last token. A result is returned only when every number
    // parsed and at least one conversion was read, so a format of literals alone yields null.
    if (s!=null && s.trim().length()>0) { // xerror
        throw new IllegalArgumentException("xerror 8: line \""+txt+"\" does not match the "+
                          "format \""+format+"\"");
    } else if (is_error || ind_var<=0) {
        data = null;
    }

    return data;
  } // scanf() //

  //====================

  public static Object[] scanfs(String format, String txt) {
    // Counts the conversions the same way as scanf, but delegates to the lenient four-argument
    // scanfs.
    Vector formats = parseFormat(format);

    // number of vars in format
    int n = 0;
    for(int i=0;i<formats.size();i++) if (((String)formats.get(i)).startsWith("%")) n++;

    return scanfs(format,formats,n,txt);
  } // scanfs() //

  /**
   * Same scanning rules as scanf, but every mismatch that scanf reports with an exception ends the
   * loop instead, leaving later slots null and skipping the leftover-text check; the result is
   * still null when a number failed to parse or nothing was read. E.g. "%d %d" on "5 x" gives {5,
   * null}.
   */
  public static Object[] scanfs(String format, Vector formats, int n, String txt) {
    boolean is_error = false;
    String s = txt;
    // current index of variable
    int ind_var = 0;
    int ind = 0;
    Object[] data = new Object[n];

    for(int i=0;i<formats.size();i++) {
        String str = (String)formats.get(i);
        if (str.startsWith("%")) {
            // check rest string
            if (s.length()==0 && !str.startsWith("%s")) break;
            ind = 0;
            if (str.endsWith("f")) {
                while (ind<s.length() && (s.charAt(ind)=='\t' || s.charAt(ind)==' ')) ind++;   // skip blanks
                if (ind<s.length() && s.charAt(ind)=='-') ind++; // negative number
                if (ind<s.length() && s.charAt(ind)=='+') ind++; // positive number
                while (ind<s.length() && Character.isDigit(s.charAt(ind))) ind++;       // digits before point
                if (ind<s.length() && s.charAt(ind)=='.') ind++;                        // point
                while (ind<s.length() && Character.isDigit(s.charAt(ind))) ind++;       // digits after point

                if (ind==0 && !s.startsWith("NaN")) break;
                String num = s.substring(0,ind).trim();

                // check for NaN
                if (s.substring(ind).startsWith("NaN")) { s = s.substring(ind); ind=3; num = s.substring(0,ind).trim(); }

                try { data[ind_var] = new Double(Double.parseDouble(num)); } catch (Exception ee) { is_error = true; }
            } else if (str.endsWith("e")) {
                while (ind<s.length() && (s.charAt(ind)=='\t' || s.charAt(ind)==' ')) ind++;   // skip blanks
                if (ind<s.length() && s.charAt(ind)=='-') ind++;                        // negative number
                if (ind<s.length() && s.charAt(ind)=='+') ind++;                        // positive number
                while (ind<s.length() && Character.isDigit(s.charAt(ind))) ind++;       // digits before point
                if (ind<s.length() && s.charAt(ind)=='.') ind++;                        // point
                while (ind<s.length() && Character.isDigit(s.charAt(ind))) ind++;       // digits after point
                // power
                if (ind+1<s.length() && s.toLowerCase().charAt(ind)=='e' &&
                    (Character.isDigit(s.charAt(ind+1)) ||
                     ((s.charAt(ind+1)=='-' || s.charAt(ind+1)=='+') && ind+2<s.length() && Character.isDigit(s.charAt(ind+2)))
                    )) {
                    ind++; // skip 'e'
                    if (ind<s.length() && (s.charAt(ind)=='-' || s.charAt(ind)=='+')) ind++; // skip '+' or '-'
                    int ind0 = ind;
                    while (ind<ind0+3 && ind<s.length() && Character.isDigit(s.charAt(ind))) ind++;       // 3 power digits
                }

                if (ind==0) break;
                String num = s.substring(0,ind).trim();
                try { data[ind_var] = new Double(Double.parseDouble(num)); } catch (Exception ee) { is_error = true; }
            } else if (str.endsWith("d")) {
                while (ind<s.length() && (s.charAt(ind)=='\t' || s.charAt(ind)==' ')) ind++;   // skip blanks
                while (ind<s.length() && s.charAt(ind)=='-') ind++;                            // negative number
                while (ind<s.length() && s.charAt(ind)=='+') ind++;                            // positive number
                while (ind<s.length() && Character.isDigit(s.charAt(ind))) ind++;       // digits

                if (ind==0) break;
                String num = s.substring(0,ind).trim();
                try { data[ind_var] = new Integer(Integer.parseInt(num)); } catch (Exception ee) { is_error = true; }
            } else if (str.endsWith("s")) {
                if (i==formats.size()-1) { // the last variable is a string, not matter how much variables follows
                    ind = s.length();
                } else if (((String)formats.get(i+1)).startsWith("%") && !((String)formats.get(i+1)).equals("%s")) {
                    while (ind<s.length() &&
                           (!(ind<s.length()-1 && (s.charAt(ind)=='-' || s.charAt(ind)=='+') && Character.isDigit(s.charAt(ind+1))) &&
                            !Character.isDigit(s.charAt(ind)))) ind++; // skip to a digit character
                } else {
                    ind = s.indexOf((String)formats.get(i+1));
                }
                if (ind<0 || s.length()==0) break;
                String str0 = s.substring(0,ind);
                try { data[ind_var] = str0; } catch (Exception ee) { is_error = true; }
            }
            s = s.substring(ind);
            ind_var++;
        } else {
            // check rest string
            if (!xScanf.trimLeadingChars(s,' ').startsWith(str) && !xScanf.trimLeadingChars(s,'\t').startsWith(str)) break;
            char char0 = ' ';
            if (str.charAt(0)=='\n') {
                char0 = 32;
            } else if (str.charAt(0)==' ') {
                char0 = 10;
            }
            s = xScanf.trimLeadingChars(s,char0).substring(str.length());
        }
    }

    if (is_error || ind_var<=0) {
        data = null;
    }

    return data;
  } // scanfs() //

  //======

  public static Vector parseFormat(String format) {
    // Each '%' starts a conversion running through the first f, e, d or s in either case, with
    // only '-', '+', '.' and digits between, stored lowercased; any other run up to the next '%'
    // is a literal token kept as is. E.g. "@%d%f (%f)" gives "@", "%d", "%f", " (", "%f", ")"; an
    // empty format gives an empty Vector.
    Vector data = new Vector();
    String s = format;

    int ind = 0;
    while (s.length()>0) {
        if (s.substring(0,1).equals("%") && (s.length()<=1 || !s.substring(0,2).equals("\\%"))) {
            // parse format
            ind = 1;
            while ( ind<s.length() && (s.toLowerCase().charAt(ind)!='f' &&
                                       s.toLowerCase().charAt(ind)!='e' &&
                                       s.toLowerCase().charAt(ind)!='d' &&
                                       s.toLowerCase().charAt(ind)!='s' )) {
                // Any other character inside a conversion, such as the 'x' of "%x", is rejected
                // with xerror 0.
                if (s.charAt(ind)!='-' && s.charAt(ind)!='+' && s.charAt(ind)!='.' && !Character.isDigit(s.charAt(ind)))
                    throw new IllegalArgumentException("xerror 0: illegal format \""+format+"\"");
                ind++;
            }
            // check for errors
            if (ind==s.length()) throw new IllegalArgumentException("xerror 1: illegal format \""+format+"\"");
            // Steps past the conversion letter so the token includes it, e.g. "%8.3F" stored as
            // "%8.3f"; a format ending before any letter, such as "%5", was rejected just above
            // with xerror 1.
            ind++;

            data.add(s.substring(0,ind).toLowerCase());
        } else {
            // text between formats
            ind = 0;
            while (ind<s.length() && !s.substring(ind,ind+1).equals("%")) ind++;

            data.add(s.substring(0,ind));
        }
        s = s.substring(ind);
    }

    return data;
  } // parseFormat() //

  //============

  /**
   * same as parseFormat(), but also returns indices in text
   * @return [0] => vector of input format items, [1] => vector of indices of format items in text
   */
  public static Object[] parseFormatInd(String format) {
    // Tokenizes exactly as parseFormat, with the same errors, while ind adds up the lengths k of
    // the tokens taken so far, giving each token's start offset in format.
    Vector data  = new Vector(),
           ind_v = new Vector();
    String s = format;

    int ind = 0,
        k = 0;
    while (s.length()>0) {
        if (s.substring(0,1).equals("%") && (s.length()<=1 || !s.substring(0,2).equals("\\%"))) {
            // parse format
            k = 1;
            while ( k<s.length() && (s.toLowerCase().charAt(k)!='f' &&
                                     s.toLowerCase().charAt(k)!='e' &&
                                     s.toLowerCase().charAt(k)!='d' &&
                                     s.toLowerCase().charAt(k)!='s' )) {
                if (s.charAt(k)!='-' && s.charAt(k)!='+' && s.charAt(k)!='.' && !Character.isDigit(s.charAt(k)))
                    throw new IllegalArgumentException("xerror 0: illegal format \""+format+"\"");
                k++;
            }
            // check for errors
            if (k==s.length()) throw new IllegalArgumentException("xerror 1: illegal format \""+format+"\"");
            k++;

            data.add(s.substring(0,k).toLowerCase());
            ind_v.add( new Integer(ind) );
        } else {
            // text between formats
            k = 0;
            while (k<s.length() && !s.substring(k,k+1).equals("%")) k++;

            data.add(s.substring(0,k));
            ind_v.add( new Integer(ind) );
        }
        ind += k;
        s = s.substring(k);
    }

    return new Object[]{data,ind_v};
  } // parseFormatInd() //

  //======

  /**
   * chops set of @key chars from beginning of the string
   */
  public static String trimLeadingChars(String str, char key) {
    // An empty string is returned unchanged, which also keeps charAt below in range.
    if (str.length()==0) return str;

    // The loop stops before the last character, so a string made only of key keeps one: "   " with
    // ' ' gives " ", while "  x" gives "x".
    int ind = 0;
    while( str.charAt(ind)==key && ind<str.length()-1) ind++;
    return str.substring(ind);
  } // trimLeadingChars() //

  //======

} // class xScanf //
