/*
 * Copies a source file line by line to a file with the same name prefixed by W_, in the same
 * directory. Along the way it rewrites each call-like mention of a listed routine name to W_ plus
 * that name. The names come from the circular xStringList passed in, whose entries are paths of .m
 * files. Every line is rewritten against each list entry in turn and then written out, and the
 * method returns the output path.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

class xParser {

  public static String xParseFile(File file, xStringList xsl) {
    String outFil = null;
    int iZeile = 0;
    String ts0;
    String ts1;
    BufferedReader br = null;
    PrintWriter bw = null;

    xStringList lPointer;
    int pos;

    String name = file.getAbsolutePath();
    // A backslash or slash separates the directory. If there is none, index is -1 and W_ goes in
    // front of the whole path.
    int index  = Math.max(name.lastIndexOf("\\"), name.lastIndexOf("/"));
    outFil = name.substring(0,index+1) + "W_" +
             name.substring(index+1);

    try {
      br = new BufferedReader(new FileReader(file));
      bw = new PrintWriter(new BufferedWriter(new FileWriter(outFil)));
      while ((ts0 = br.readLine()) != null) {
        iZeile++;
        // Change all calls of matlab-m-Files w_ to W_
        lPointer = xsl;
        // Walks the ring from xsl.next up to the node whose next is xsl, so xsl itself is
        // processed only when it is the sole node.
        do {
          lPointer = lPointer.next;
          String fileName = lPointer.anotherString;
          // Extract file name from path name
          index = Math.max(fileName.lastIndexOf("\\"), fileName.lastIndexOf("/"));
          fileName = fileName.substring(index+1);
          // A leading w_ in any case is dropped so the bare name is searched. An entry without
          // ".m" makes substring throw, and the catch below exits.
          if (fileName.toLowerCase().startsWith("w_"))
            fileName = fileName.substring(2);
          // delete .m
          fileName = fileName.substring(0,fileName.indexOf(".m"));
          // Change alle function calls in the sourceFile
          ts1 = "";
          // Each pass finds the next case-insensitive match and appends the text before it plus
          // the name to ts1. Only the text after the match stays in ts0 for the next search.
          do {
            pos = ts0.toLowerCase().indexOf(fileName.toLowerCase());
            if (pos >= 0) {
              String cToken0 = pos == 0 ? "" : ts0.substring(pos-1,pos);
              String cToken1 = pos+1+fileName.length() <= ts0.length()
                               ? ts0.substring(pos+fileName.length(),
                                               pos+1+fileName.length()) : "";
              // A match counts as a call only when the character before it is the line start or
              // one of these delimiters, and the one after is the line end, a quote, a blank or an
              // opening parenthesis. Example: entry w_foo.m turns "y = foo(x);" into "y =
              // W_foo(x);". An existing W_foo is left alone because '_' is not in this set.
              if (cToken0.compareTo("")  == 0 ||
                  cToken0.compareTo("'") == 0 ||
                  cToken0.compareTo(">") == 0 ||
                  cToken0.compareTo("<") == 0 ||
                  cToken0.compareTo("~") == 0 ||
                  cToken0.compareTo("|") == 0 ||
                  cToken0.compareTo("&") == 0 ||
                  cToken0.compareTo("(") == 0 ||
                  cToken0.compareTo("[") == 0 ||
                  cToken0.compareTo("{") == 0 ||
                  cToken0.compareTo(",") == 0 ||
                  cToken0.compareTo(";") == 0 ||
                  cToken0.compareTo("+") == 0 ||
                  cToken0.compareTo("-") == 0 ||
                  cToken0.compareTo("*") == 0 ||
                  cToken0.compareTo("/") == 0 ||
                  cToken0.compareTo(" ") == 0 ||
                  cToken0.compareTo("\t")== 0 ||
                  cToken0.compareTo("=") == 0 ) {
                if (cToken1.compareTo("") == 0 ||
                  cToken1.compareTo("'") == 0 ||
                  cToken1.compareTo(" ") == 0 ||
                  cToken1.compareTo("\t")== 0 ||
                  cToken1.compareTo("(")== 0 ) {
                    ts1 = ts1 + ts0.substring(0,pos) + "W_" +
                          fileName;
                } else {
                    // Occurrences that don't qualify keep their place, but their letters take the
                    // spelling of the list entry, not the line's.
                    ts1 = ts1 + ts0.substring(0,pos) + fileName;
                }
              } else {
                ts1 = ts1 + ts0.substring(0,pos) + fileName;
              }
              ts0 = ts0.substring(pos+fileName.length());
            }
          } while (pos>=0);
          // The tail after the last match is put back, so the next list entry scans the already
          // rewritten line.
          ts0 = ts1 + ts0;
        } while (lPointer.next != xsl);
        // Write to file
        bw.println(ts0);
      }
      br.close();
      bw.close();
    } catch (IOException e) {
      // A br that is still null means the input could not be opened. Any other IOException is
      // reported as an output failure, and outFil is returned either way.
      if (br == null) {
        System.out.println("File "+name+" not found");
      } else {
        System.out.println("Cant create file "+outFil);
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Crashed on file "+file.getAbsolutePath()+
                         " at line "+iZeile);
      System.exit(1);
    }
    return outFil;
  }

}
