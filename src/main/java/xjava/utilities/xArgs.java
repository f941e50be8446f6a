package xjava.utilities;

/**
 * This class is for getting program arguments with a specific format.<br>
 * In particular two properties differ fundamentally from the properties described in <code>xInputArgs</code>:<br>
 *  <ul>
 *  <li> parameters and values may contain any characters <b>except</b> '=' and ':'.
 *  <li> parameter values have to be preceeded by the parameter name and a space, e.g. 'a  2'. In consequence a
 *    parameter like 'c' cannot have the syntax 'c=3' but only 'c  3'.
 *  <li>all program arguments have to specified before creating them.
 *  </ul>
 * Useage example:<br>
 * <code>
 * Object params[] = xArgs.getArgs(args, "xjava.utilities.xArgs", "Demo call",
 *   new xArgs().put("-c < x,y > ", 'i', "Coordinates (2 integer values, separated by ',' or ':')", 2).put("-f", 'b', "Turn on this option").put("-c2 < x,y > ", 'd', "2nd coordinates (2 values of arbitrary separation)", 0) )
 * </code>
 */
public class xArgs {

  /** Number of characters per line */
  public static final int NUMCHAR = 80;
  /**
   * Each put gives its new node the key of the node it was called on plus one, so the first
   * parameter has key 1.
   */
  public int key; //Unique number
  public String code; //Code of the parameter (e.g. -f)
  public char type; //Type of the parameter ('s' for string, 'i' for integer, 'd' for double, 'b' for boolean). For 'i', 'd' and 'l', java arrays with the specified type will be returned if the number of parameters is > 1 or 0
  public String manStr; //Description
  public int numArgs; //Number of parameters
  public xArgs next; //Next parameter in the linked list

  /* Demo call */
  public static void main(String[] args) {
    //Init program params
    String file = "filename";
    boolean ll = false;
    int anz = 0;
    double dx = 1.0;
    int mm[] = new int[]{32,32,32};
    double pp[] = new double[0];
    // Calling the demo without arguments behaves like "-u" and prints the parameter list.
    if (args.length == 0) args = new String[]{"-u"}; //If program is called without params, just display the parameter definitions

    //Read the program arguments
    Object params[] = xArgs.getArgs(args, "xjava.utilities.xArgs", "Get input arguments via program call parameters",
      new xArgs().put("-f < file>", 's', "File name.  (Default: '" + file + "')").put("-l", 'b', "Lists all options.  (Default: '" + ll + "')").put("-i <anz>", 'i', "Number of options.  (Default: '" + anz + "')").put("-dx <dx>", 'd', "Voxel distance in x.  (Default: '" + dx + "')").put("-m <mx,my,mz>", 'i', "Mask size in xyz", 3).put("-pp <p1,p2,...>", 'd', "An optional number of parameters", 0));
    int index = 0;
    // index++ tests a slot and index-1 then reads the same slot. Each line consumes the next
    // result in put order.
    if (params[index++] != null) file = (String)params[index-1];
    // -l is a presence flag, so finding it turns the default false into true.
    if (params[index++] != null) ll = !ll;
    if (params[index++] != null) anz = ((Integer)params[index-1]).intValue();
    if (params[index++] != null) dx = ((Double)params[index-1]).doubleValue();
    if (params[index++] != null) mm = (int[])params[index-1];
    if (params[index++] != null) pp = (double[])params[index-1];

    //Print param values
    System.out.println("file: " + file);
    System.out.println("ll: " + ll);
    System.out.println("anz: " + anz);
    System.out.println("dx: " + dx);
    for (int i = 0; i < mm.length; i++) System.out.println("mm[" + i + "]: " + mm[i]);
    for (int i = 0; i < pp.length; i++) System.out.println("pp[" + i + "]: " + pp[i]);
  }

  /**
   * Constructor, may be used for the format-specific parameter specification
   */
  public xArgs() {
    // A new head is a one-node ring pointing at itself. getNumArgs walks the ring until it returns
    // to the starting node.
    key = 0;
    next = this;
  }

  /** Just for internal use */
  public xArgs(int key) {
    this.key = key;
    next = this;
  }

  /**
   * Convenient method for specifying a single parameter.
   * The class of the parameter will be '.xjava.utilities.xArgs', its type will be 'string' and it's number of arguments will be '1'.
   * For more information about the parameter syntax see the class comment. The parameter can be retrieved from the object array which is
   * returned by <code>xArgs.getArgs()</code> via a key.<br>
   * Example: The parameter '-f me.txt' will be retrieved via <code>(String)xArgs.getArgs()[key]</code>
   * @param code Code of the parameter (e.g. '-f')
   * @return An xArgs object which additionally can be used to specify more program arguments
   */
  public xArgs put(String code) {
    return put(code, 's', "");
  }

  /**
   * Convenient method for specifying a single parameter.
   * as method <code>put(String code)</code> but with the possibility to additionally provide the type
   * @param code Code of the parameter (e.g. '-f')
   * @param type Type of the parameter (e.g. 's', 'i', 'd', 'b')
   * @return An xArgs object which additionally can be used to specify more program arguments
   */
  public xArgs put(String code, char type) {
    return put(code, type, "");
  }

  /**
   * Convenient method for specifying a single parameter.
   * as method <code>put(String code, char type)</code> but with the possibility to additionally provide a manual string
   * @param code Code of the parameter (e.g. '-f')
   * @param type Type of the parameter (e.g. 's', 'i', 'd', 'b')
   * @param manStr Description of the parameter
   * @return An xArgs object which additionally can be used to specify more program arguments
   */
  public xArgs put(String code, char type, String manStr) {
    return put(code, type, manStr, 1);
  }

  /**
   * Specifies a parameter.
   * For more information about the parameter syntax see the class comment. A parameter can be retrieved from the object array which is
   * returned by <code>xArgs.getArgs()</code> via the key or the index inside the array. Example: If the parameter '-f me.txt' has key 3,
   * it will be retrieved via <code>(String)xArgs.getArgs()[3]</code> or if it is the fourth parameter at index 3, too.:<br>
   * The method can be called successively to add several parameters, e.g:<br>
   * <code>
   * Object clas = new xArgs().put("-c1 <int,int> ", 'i', "Coordinates (2 integer values, separated by ',' or ':')", 2).put("-c2 <double,double>", 'd', "2nd coordinates (2 values of arbitrary separation)", 2)
   * </code><br>
   *
   * @param code Code of the parameter (e.g. '-f')
   * @param type Type of the parameter (e.g. 's', 'i', 'd', 'b')
   * @param manStr Description of the parameter
   * @return An xArgs object which additionally can be used to specify more program arguments
   * @param numArgs Number of parameter arguments or 1 for a single value or 0 for an arbitrary number of arguments
   */
  public xArgs put(String code, char type, String manStr, int numArgs) {
    // The new node is linked in right after this one and returned. Chained calls therefore keep
    // definition order: head, first, second, ..., with the last node pointing back to the head.
    xArgs xArg = new xArgs(key+1);
    xArg.code = code.trim();
    xArg.type = type;
    xArg.manStr = manStr.trim();
    xArg.numArgs = numArgs;
    xArg.next = next;
    next = xArg;
    return xArg;
  }

  /**
   * @return the total number of attached program arguments
   */
  public int getNumArgs() {
    xArgs ele = this;
    int numArgs = 0;
    while ((ele = ele.next) != this) numArgs++;
    return numArgs;
  }

  /**
   * Same as <code>xArgs.getArgs(String[] args, String className, String desc, xArgs clas)</code> but without description of the program.
   */
  public static Object[] getArgs(String[] args, String className, xArgs clas) {
    return getArgs(args, className, "", clas);
  }

  /**
   * Gets the arguments of a program call just as specified with previous method calls of <code>xArgs().put(..)</code> and returns them
   * @param className Name of the class which should call this parameter evaluation (e.g. 'xjava.neuroimage.xGLM')
   * @param desc Description of the program in general
   * @param args program parameters
   * @param clas An xArgs object, containing the parameters as returned by previous method calls of <code>xArgs().put(..)</code>
   * @return An object array, containing the values for the program arguments which have been detected in the passed program arguments. Every element of this array will be <code>null</code>
   *         if the corresponding program argument has not been found; otherwise the element will be of the type which has been specified as parameter to <code>xArgs().put(..)</code> ,
   *         e.g. if the first argument has been specified as '-v 3' within the program call and if it has been specified as integer, the first element of this array will be '3'.
   *         The length of the array equals the number of parameters attached to <code>clas</code>.
   *         The order of the array elements depends on the order of the previous <code>put(..)</code> calls.
   */
  public static Object[] getArgs(String[] args, String className, String desc, xArgs clas) {
    //Check the command line parameters
    int numArgs = clas.getNumArgs();
    Object param[] = new Object[numArgs];
    // clas is normally the last node returned by put. Its next is the head (key 0), and the one
    // after that is the first defined parameter.
    xArgs ele = clas.next.next;

    //Print help text if -u is specified
    if (xInputArgs.getParam(args, "-u") != null) {
      System.out.println("Usage:");
      System.out.println(new StringBuffer().append("            java -Xmx512m ").append(className).append(" args...").toString());
      if (desc.length() > 0) {
        System.out.println();
        printTxt(new StringBuffer().append("        ").append(desc).toString(), NUMCHAR);
      }
      System.out.println();
      System.out.println("   -u");
      System.out.println("        Prints usage information. If specified, all other arguments are ignored");
      System.out.println();
      // Walks the parameters once in definition order, printing each code with its wrapped
      // description.
      for (int i = 0; i < numArgs; i++) {
        System.out.println(new StringBuffer().append("   ").append(ele.code).toString());
        printTxt(new StringBuffer().append("        ").append(ele.manStr).toString(), NUMCHAR);
        System.out.println();
        ele = ele.next;
      }
      System.exit(0);
    }
    //Loop over all defined parameters for the class
    else for (int i = 0; i < numArgs; i++) {
      String code = ele.code;
      // Only the option itself is matched, e.g. "-f < file>" becomes "-f". A code without a space
      // is used as is.
      if (code.indexOf(' ') > 0) code = code.substring(0, code.indexOf(' ')).trim(); //If the parameter code starts with '-f <string>', reduce it to "-f"
      switch (ele.type) {
        case 'd':
          if (xInputArgs.getParam(args, code) != null) {
            if (ele.numArgs == 1) {
              // A single value becomes a Double. A value that cannot be parsed raises
              // IllegalArgumentException naming the value and the option.
              try {param[i] = new Double(xInputArgs.getParam(args, code));}
              catch (Exception e) {throw new IllegalArgumentException(new StringBuffer().append("parameter '").append(xInputArgs.getParam(args, code)).append("' for option ").append(code).append(" not allowed").toString());}
            }
            else if (ele.numArgs > 1) {
              // For numArgs > 1, a fixed-size array of exactly numArgs elements is handed to
              // xInputArgs to fill.
              double params[] = new double[ele.numArgs];
              xInputArgs.getNDoubleParams(args, code, params);
              param[i] = params;
            }
            else {
              // numArgs 0 means any count. The one-element holder lets the callee supply an array
              // of its own length.
              double params[][] = new double[1][];
              String paramStr = xInputArgs.getParam(args, code);
              // Whether the value contains ',' or ':' selects which xInputArgs reader is used.
              if (paramStr.indexOf(',') < 0 && paramStr.indexOf(':') < 0) xInputArgs.getNDoubleParamsUdef(args, code, params);
              else xInputArgs.parseNDoubleParamsUdef(args, code, params);
              param[i] = params[0];
            }
          }
          break;
        case 'i':
          if (xInputArgs.getParam(args, code) != null) {
            if (ele.numArgs == 1) {
              try {param[i] = new Integer(xInputArgs.getParam(args, code));}
              catch (Exception e) {throw new IllegalArgumentException(new StringBuffer().append("parameter '").append(xInputArgs.getParam(args, code)).append("' for option ").append(code).append(" not allowed").toString());}
            }
            else if (ele.numArgs > 1) {
              int params[] = new int[ele.numArgs];
              xInputArgs.getNIntParams(args, code, params);
              param[i] = params;
            }
            else {
              int params[][] = new int[1][];
              xInputArgs.getNIntParamsUdef(args, code, params);
              param[i] = params[0];
            }
          }
          break;
        case 'l':
          if (xInputArgs.getParam(args, code) != null) {
            if (ele.numArgs == 1) {
              try {param[i] = new Long(xInputArgs.getParam(args, code));}
              catch (Exception e) {throw new IllegalArgumentException(new StringBuffer().append("parameter '").append(xInputArgs.getParam(args, code)).append("' for option ").append(code).append(" not allowed").toString());}
            }
            else if (ele.numArgs > 1) {
              long params[] = new long[ele.numArgs];
              xInputArgs.getNLongParams(args, code, params);
              param[i] = params;
            }
            else {
              long params[][] = new long[1][];
              xInputArgs.getNLongParamsUdef(args, code, params);
              param[i] = params[0];
            }
          }
          break;
        case 's':
          if (xInputArgs.getParam(args, code) != null) {
            if (ele.numArgs == 1) param[i] = xInputArgs.getParam(args, code);
            else if (ele.numArgs > 1) {
              String params[] = new String[ele.numArgs];
              xInputArgs.getNParams(args, code, params);
              param[i] = params;
            }
            else {
              String params[][] = new String[1][];
              xInputArgs.getNParamsUdef(args, code, params);
              param[i] = params[0];
            }
          }
          break;
        case 'b':
          // A boolean is only set when its option is present and numArgs is 1. The result is then
          // Boolean true, otherwise it stays null.
          if (xInputArgs.getParam(args, code) != null && ele.numArgs == 1) param[i] = new Boolean(true);
        default:
      }
      ele = ele.next;
    }

    return param;
  }

/**
   * Prints mutliline text, which is separated by '\n',  and takes care of "coulmns"
   */
  public static void printTxt(String str, int colW) {
    String txt = str.trim();
    String ld = str.substring(0, str.indexOf(txt)); //Leading whitespace, repeated before every printed line
    while (txt.length() > 0) {
      String line = txt;
      // When the first newline starts a "\n\n" pair, it is kept at the end of the line, so println
      // leaves one blank line for the paragraph break.
      if (line.indexOf("\n\n") >= 0 && line.indexOf('\n') == line.indexOf("\n\n")) line = line.substring(0, line.indexOf('\n')+1);
      else if (line.indexOf('\n') >= 0) line = line.substring(0, line.indexOf('\n'));
      // Long lines are cut to colW-1 characters and then back to the last space. Without a space,
      // the cut stays at colW-1. The indentation in ld is not counted.
      if (line.length() > colW) {
        line = line.substring(0, colW-1);
        if (line.lastIndexOf(' ') >= 0) line = line.substring(0, line.lastIndexOf(' '));
      }
      System.out.println(new StringBuffer().append(ld).append(line).toString());
      // trim drops the space at the break and any newlines left before the next line. The loop
      // ends once nothing remains.
      txt = txt.substring(line.length()).trim();
    }
  }
}
