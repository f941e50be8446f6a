/*
 * Batch-renames the entries of one folder, using command-line options read through xArgs. The
 * entries are filtered by a name prefix and extension, sorted, and then handled one at a time in a
 * single loop. For each entry, the name first has a tag replaced or a string inserted. The result
 * is then split into a base and an extension and expanded through the name ID template. Last, the
 * letter case is changed and the entry is renamed, unless only a simulation was asked for. The
 * loop index ifi is the file number shared by the '?' substitution and the [C] counters.
 */
package xjava.utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xzRenameFiles {

  /**
   * Accepts names that start with header and end with "." plus extension. A null value for either
   * one drops that test. Subdirectories are offered to the filter like files, so matching
   * directories get renamed too.
   */
  private static class xFilenameFilter implements FilenameFilter {

    public xFilenameFilter (String header, String extension) {
      this.header = header;
      this.extens = extension;
    }

    public boolean accept (File dir, String name) { 
      if (header != null && !name.startsWith(header)) return false;
      if (extens != null && !name.endsWith("."+extens)) return false;
      return true;
    }

    private String header, extens;
  }

  public static void main (String[] argv) {

    //Default parameters.

    String folder = "./";
    String header = null, extension = null, replaceTag = null, replaceToStr = "";
    int digits = 0, insertIndex = 0;  
    String nameId = "[N].[E]";
    char letterCase = 'n';
    boolean simulate = false, verbose = false;
    if (argv.length == 0) argv = new String[] {"-u"};
    // xArgs.getArgs returns one slot per registered option, in registration order. A null slot
    // means the option was absent, so the default above is kept.
    Object[] argos = xArgs.getArgs(argv, "xjava.utilities.xzRenameFiles", 
      "This program renames multiple files in a directory by inserting or replacing diferent fields.  First, string tags in the original file name are replaced by replacement strings (options -t, -d, -i, -r, -a, -o).  Subsequently, a new file name is being built according to the name ID (option -n).  Finally, changes to lowercase or uppercase are eventually being performed according to option -l.\n\nexamples:\n---------\n\n[%] java xjava.utilities.xzRenameFiles -f E:/Data/Images/Zement/Ball/3normBg/ -" + "s" + " -t Ball -r Tom\n\n==> simulates renaming of files like \"Ball072.tif\" to \"Tom072.tif\"\n\n[%] java xjava.utilities.xzRenameFiles -f E:/Data/Images/Zement/Ball/3normBg/ -n a[N]bb[C4:1:2]ccc.[E]_[Y]-[D]-[M]_[hms] -" + "s" + "\n\n==> simulates renaming of files like \"Ball072.tif\" to \"aBall072bb0105ccc.tif_2007-31-05_094251\"\n\n[%] java xjava.utilities.xzRenameFiles -f E:/Data/Images/Zement/Ball/3normBg/ -" + "s" + " -t Ball -r Tom -n a[N]bb[C4:1:2]ccc.[E]_[Y]-[D]-[M]_[hms] -l l\n\n==> simulates renaming of files like \"Ball072.tif\" to \"atom072bb0105ccc.tif_2007-31-05_094251\".",
      new xArgs()
      .put("-f  <folder>", 's', "File path.  (Default: '"+folder+"')")
      .put("-a", 's', "Filename filter: header.  (Default: '"+header+"')")
      .put("-o", 's', "Filename filter: extension name.  (Default: '"+extension+"')")
      .put("-t  <replaceStr>", 's', "Replace this tag substring.  (Default: '"+replaceTag+"')")
      .put("-r  <replaceToStr>", 's', "Exchange tag with this replace string.  If no tag was defined, this replace string will be inserted at index '"+"i"+"' (zero based) of the file name.  Any ? in the exchange string is exchanged by the number of the current file.  (Default: '"+replaceToStr+"')")
      .put("-d", 'i', "Number of digits if the current file number is inserted to the files (if < 0, just replace by file current number, if == 0, take required number of digits).  (Default: '"+digits+"')")
      .put("-i", 'i', "String index for inserting the replace string, if no tag string was defined.  (Default: '"+insertIndex+"')")
      .put("-n  <name ID>", 's', "New name ID ( [N] for original name; [N#] for entire or part of original name (# are numbers in Matlab format, e.g. 0,3:2:10,2:3); [C] for counter; [C#] for counter of a specified number of digits; [C#:#] for counter of a specified number of digits : first number; [C#:#:#] for counter of a specified number of digits : first number : increment; [YMD] year month day; [hms] hour minute second; [E] for original extension.  (Default: '"+nameId+"')")
      .put("-l", 's', "Lowercase or uppercase characters: unchanged ('n'), all lowercase ('l'), all uppercase ('u').  (Default: '"+letterCase+"')")
      .put("-" + "s", 'b', "Simulate renaming procedure only (i.e. don't really execute it).  (Default: '"+simulate+"')")
      .put("-v", 'b', "Verbose.  (Default: '"+verbose+"')")
    );

    int argi = 0;
    // Backslashes become forward slashes to match the "/" used when folderPath is built for each
    // entry.
    if ((argos[argi++]) != null) folder = ((String)argos[argi-1]).replace('\\','/');
    if ((argos[argi++]) != null) header = (String)argos[argi-1];
    if ((argos[argi++]) != null) extension = (String)argos[argi-1];
    if ((argos[argi++]) != null) replaceTag = (String)argos[argi-1];
    if ((argos[argi++]) != null) replaceToStr = (String)argos[argi-1];
    if ((argos[argi++]) != null) digits = ((Integer)argos[argi-1]).intValue();
    if ((argos[argi++]) != null) insertIndex = ((Integer)argos[argi-1]).intValue();
    if ((argos[argi++]) != null) nameId = (String)argos[argi-1];
    if ((argos[argi++]) != null) letterCase = ((String)argos[argi-1]).charAt(0);
    // Flag options carry no value, so a non-null slot simply flips the false default to true.
    if ((argos[argi++]) != null) simulate = !simulate; 
    if ((argos[argi++]) != null) verbose = !verbose; 

    // listFiles returns null when the folder does not exist or is not a directory; that case is
    // caught on the next line.
    File[] files = new File(folder).listFiles(new xFilenameFilter(header, extension));
    if (files == null) { System.out.println("Non-existing folder \"" + folder + "\""); System.exit(0); }
    // Sorting by pathname fixes the file numbers, so counters follow lexical order: "Ball10" gets
    // a lower number than "Ball9".
    Arrays.sort(files);
    // Digits needed for the highest count: 72 files gives floor(log10 72)+1 = 1+1 = 2. With no
    // files, log(0) is negative infinity, which casts to Integer.MIN_VALUE, so digits ends up
    // negative, but the loop below does not run.
    if (digits == 0) digits = (int)(Math.log(files.length) /* number of digits*/ / Math.log(10))+1;
    if (verbose || simulate) System.out.println("rename in " + folder + ":");

    for (int ifi = 0; ifi < files.length; ifi += 1) {

      // File number.

      String ifiStr = (new Integer(ifi)).toString();
      // Left-pads with digits zeros and keeps the last digits characters. With ifi=7 and digits=3,
      // "0007" becomes "007". A number longer than digits loses its leading digits: ifi=1234 with
      // digits=2 gives "34". A negative digits value leaves the number unpadded.
      if (digits > 0) {
        for (int i = 0; i < digits; i += 1) ifiStr = "0"+ifiStr;
        ifiStr = ifiStr.substring(ifiStr.length()-digits);
      }
      String replaceStr;
      // Replaces each '?' with the file number. The loop ends because ifiStr holds only digits and
      // so adds no new '?'.
      for (replaceStr = replaceToStr; replaceStr.indexOf('?') >= 0; )
        replaceStr = replaceStr.substring(0,replaceStr.indexOf('?'))+ifiStr+replaceStr.substring(replaceStr.indexOf('?')+1);

      // Split filename into folder path, name and extension
      // and replace a tag string by a replace string.

      String folderPath = files[ifi].getParent()+"/";
      String origFilename = files[ifi].getName();

      // Clamps the insert position to the name length, so an index past the end appends
      // replaceStr.
      int insertIndexAdjust = insertIndex < origFilename.length() ? insertIndex : origFilename.length();
      // replaceAll reads replaceTag as a regular expression and treats '$' and '\' in replaceStr
      // as replacement syntax. Without a tag, the default empty replaceStr leaves the name as it
      // was.
      String nameStr = replaceTag != null ?
        origFilename.replaceAll(replaceTag, replaceStr) : 
        origFilename.substring(0, insertIndexAdjust) + replaceStr + origFilename.substring(insertIndexAdjust);

      String nameStrBase = nameStr;
      String extenStrBase = "";
      // Splits at the last dot, so "a.b.tif" gives base "a.b" and extension "tif". A name without
      // a dot keeps an empty extension.
      if (nameStrBase.indexOf('.') >= 0) {
        extenStrBase = nameStrBase.substring(nameStrBase.lastIndexOf('.')+1);
        nameStrBase = nameStrBase.substring(0,nameStrBase.lastIndexOf('.'));
      }

      // Obtain information about file.

      Calendar t = new GregorianCalendar(); t.setTimeInMillis(files[ifi].lastModified());
      int year = t.get(Calendar.YEAR);
      int month = t.get(Calendar.MONTH) + 1;
      int day = t.get(Calendar.DATE);
      int hour = t.get(Calendar.HOUR_OF_DAY);
      int minute = t.get(Calendar.MINUTE);
      int second = t.get(Calendar.SECOND);

      // Build new filename from the Name ID.

      String toFilename = "";
      String nameId_;
      // Each pass appends the literal text before the next '[' and expands one bracketed token.
      // Each '[' needs a later ']', or the substring call throws. Text after the last token is
      // appended after the loop.
      for (nameId_ = nameId; nameId_.indexOf('[') >= 0; ) {

        String nameId_a = null, nameId_b = null;
        if (nameId_.indexOf('[') > 0) { nameId_a = nameId_.substring(0,nameId_.indexOf('[')); nameId_ = nameId_.substring(nameId_.indexOf('[')); }
        String nameId_inBrackets = nameId_.substring(1,nameId_.indexOf(']'));
        nameId_ = nameId_.substring(nameId_.indexOf(']')+1);
        if (nameId_a != null) toFilename += nameId_a;

        // [N] appends the whole base name. [N...] appends the base characters at the indices
        // parsed by xInputArgs.parseNvariablesInt, and indices outside the base are skipped.
        if (nameId_inBrackets.startsWith("N")) {
          nameId_inBrackets = nameId_inBrackets.substring(1);
          if (nameId_inBrackets.length() > 0) {
            int[] indices = xInputArgs.parseNvariablesInt(nameId_inBrackets);
            for (int i = 0; i < indices.length; i += 1)
              if (0 <= indices[i] && indices[i] < nameStrBase.length())
                toFilename += nameStrBase.charAt(indices[i]);
          }
          else toFilename += nameStrBase;

        // Insert counter to names.

        } else if (nameId_inBrackets.startsWith("C")) {
          nameId_inBrackets = nameId_inBrackets.substring(1);
          // Fields are digits:first:increment, and an empty field keeps its default. The width
          // defaults to the global digits value. Fields after the third are read but ignored.
          int digits_ = digits, first = 0, increment = 1;
          int inj = 0;
          // do-while so that a bare [C] also passes once. For [C4:1:2] the passes set digits_=4,
          // first=1 and increment=2.
          do {
            String nameId_inBrackets_ = nameId_inBrackets;
            if (nameId_inBrackets_.indexOf(':') >= 0) {
              nameId_inBrackets_ = nameId_inBrackets.substring(0,nameId_inBrackets.indexOf(':'));
              nameId_inBrackets = nameId_inBrackets.substring(nameId_inBrackets.indexOf(':')+1);
            } else nameId_inBrackets = "";
            if (nameId_inBrackets_.length() > 0) {
              if (inj == 0) digits_ = Integer.parseInt(nameId_inBrackets_);
              else if (inj == 1) first = Integer.parseInt(nameId_inBrackets_);
              else if (inj == 2) increment = Integer.parseInt(nameId_inBrackets_);
            }
            inj++;
          } while (nameId_inBrackets.length() > 0);
          String printfStr = "%";
          // A width above zero gives a zero-padded format. For ifi=3 with [C4:1:2], the value
          // 1+3*2=7 is printed with "%04d" as "0007". Otherwise plain "%d" is used.
          if (digits_ > 0) printfStr += "0"+digits_;
          printfStr += "d";
          toFilename += xFormat.sprintf(printfStr, (new xParam()).put(first + ifi*increment));

        // Insert original extension to names.

        } else if (nameId_inBrackets.startsWith("E")) {
          // Same index handling as [N], applied to the extension taken from the replaced name.
          nameId_inBrackets = nameId_inBrackets.substring(1);
          if (nameId_inBrackets.length() > 0) {
            int[] indices = xInputArgs.parseNvariablesInt(nameId_inBrackets);
            for (int i = 0; i < indices.length; i += 1)
              if (0 <= indices[i] && indices[i] < extenStrBase.length())
                toFilename += extenStrBase.charAt(indices[i]);
          }
          else toFilename += extenStrBase;
        } else

        // Insert date and time to names.

        if (nameId_inBrackets.indexOf('Y') >= 0 || nameId_inBrackets.indexOf('M') >= 0 || nameId_inBrackets.indexOf('D') >= 0) {
          while (nameId_inBrackets.length() > 0) {
            if (nameId_inBrackets.charAt(0) == 'Y') toFilename += xFormat.sprintf("%04d", (new xParam().put(year)));
            else if (nameId_inBrackets.charAt(0) == 'M') toFilename += xFormat.sprintf("%02d", (new xParam().put(month)));
            else if (nameId_inBrackets.charAt(0) == 'D') toFilename += xFormat.sprintf("%02d", (new xParam().put(day)));
            nameId_inBrackets = nameId_inBrackets.substring(1);
          }
        } else if (nameId_inBrackets.indexOf('h') >= 0 || nameId_inBrackets.indexOf('m') >= 0 || nameId_inBrackets.indexOf('s') >= 0) {
          while (nameId_inBrackets.length() > 0) {
            if (nameId_inBrackets.charAt(0) == 'h') toFilename += xFormat.sprintf("%02d", (new xParam().put(hour)));
            else if (nameId_inBrackets.charAt(0) == 'm') toFilename += xFormat.sprintf("%02d", (new xParam().put(minute)));
            else if (nameId_inBrackets.charAt(0) == 's') toFilename += xFormat.sprintf("%02d", (new xParam().put(second)));
            nameId_inBrackets = nameId_inBrackets.substring(1);
          }
        }
      }
      // Appends whatever literal text follows the last bracketed token.
      toFilename += nameId_;

      // Eventually, exchange letter cases and rename file.

      if (letterCase == 'l') toFilename = toFilename.toLowerCase();
      if (letterCase == 'u') toFilename = toFilename.toUpperCase();
      if (verbose || simulate) System.out.println(files[ifi].getName() + " --> " + toFilename);
      // Renaming is skipped when the name is unchanged, or when another file in the folder already
      // has the new name (a change of letter case only finds the file itself where case is
      // ignored), so that file is not overwritten. The result of renameTo is not checked, so a
      // failed rename goes unreported.
      if (!simulate && !files[ifi].getName().equals(toFilename))
        if (new File(folderPath+toFilename).exists() && Arrays.asList(new File(folderPath).list()).contains(toFilename))
          System.out.println("\"" + toFilename + "\" exists already, \"" + files[ifi].getName() + "\" is not renamed");
        else files[ifi].renameTo(new File(folderPath+toFilename));
    }
  }
}
