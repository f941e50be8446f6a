import java.io.File;

class xzKnackMatlab {

// run xParser on all matching files of the directory, except those starting with "w_"

  private final static boolean DEBUG = false;
  
  public static void main(String args[]) {

    // Exactly one argument, the directory, is accepted; anything else exits with status -1.
    if ((args.length != 1)) {
      System.out.println("Usage: java xzKnackMatlab directoryname");
      System.exit(-1);
    }
           
    xStringList firststrlist;
    xStringList strlist;
    
    
    // open directory dirname;
    // fill queue with filenames:
    strlist = xmakeFileList.xListFiles(args[0], 
                                       new xHullUtilities.xMatfileFilter(".m"));
    firststrlist = strlist;
      
    // The list is circular and the walk steps forward before reading, so the node held in
    // firststrlist is read last, when the list wraps back to it.
    do {
      strlist = strlist.next;
      String aFile = strlist.anotherString;
      // anotherString is field in xStringList
      int semicolomIndex = Math.max(aFile.lastIndexOf("\\"), aFile.lastIndexOf("/"));
      // lastIndexOf returns -1 when there is no separator, so the +1 gives 0 and the whole name is
      // kept; otherwise only the part after the last separator remains.
      aFile = aFile.substring(semicolomIndex+1);   // +1 !!
      // The check is case-insensitive, so names starting with "W_" are skipped as well.
      if(!aFile.toLowerCase().startsWith("w_")) { 
        xParser.xParseFile(new File(strlist.anotherString),
                           firststrlist);
      }
    } while (strlist.next != firststrlist);
    
  
  }
    
  
}
