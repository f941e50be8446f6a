/*
 * Copies each file accepted by xMatfileFilter from a source tree to a target tree, rebuilding
 * subdirectories and stripping comments. Paths are first made relative to the source root. Each
 * file is then read line by line while in_comment tracks block comments: 0 outside, 1 on the
 * opening line, 2 on later lines inside. Whole-line comments and block comment text are dropped,
 * and each run of blank lines shrinks to one.
 */
import java.io.File;

import xjava.file.xFile;
import xjava.printf.xParam;
import xjava.utilities.xUtil;

public class xDeCommenter {
    public static void main(String[] args) {
	// The first entry is the source root and the second the target; an empty source ends the run.
	String[] name = xUtil.getInputParam(args,new xParam().put("Original Java Directory: ").put("New Java Directory:      "));
        if (name[0].length() == 0)
            return;
        String filename = name[0];
        String filename_new = name[1];
        File f = new File(filename_new);
        // Overwrite is confirmed only when the target exists and fewer than two arguments were
        // given; otherwise mkdir is tried.
        if (f.exists() && args.length < 2) {
            String s = xUtil.getFromConsole("New Java Directory already exists, overwrite [y/n]? ").toLowerCase();
            if (!s.equals("y"))
                return;
        } else
            f.mkdir();

        String[] thefilenames = xUtil.listFiles(filename, new xMatfileFilter());

        while (filename.indexOf("\\") >= 0)
            filename = filename.substring(0, filename.indexOf("\\")) + "/" + filename.substring(filename.indexOf("\\") + 1);
        while (filename_new.indexOf("\\") >= 0)
            filename_new = filename_new.substring(0, filename_new.indexOf("\\")) + "/" + filename_new.substring(filename_new.indexOf("\\") + 1);

        for (int i = 0; i < thefilenames.length; i++) {
            while (thefilenames[i].indexOf("\\") >= 0)
                thefilenames[i] = thefilenames[i].substring(0, thefilenames[i].indexOf("\\")) + "/" + thefilenames[i].substring(thefilenames[i].indexOf("\\") + 1);
            // Cuts through the end of the source root, matched case-insensitively: with root
            // c:/src, C:/src/a/B.java gives /a/B.java, then a/B.java.
            int j = thefilenames[i].toLowerCase().indexOf(filename.toLowerCase()) + filename.length();
            thefilenames[i] = thefilenames[i].substring(j);
            if (thefilenames[i].indexOf("/") == 0)
                thefilenames[i] = thefilenames[i].substring(1);
        }

        xFile f1 = null;
        String stringin = null;
        for (int i = 0; i < thefilenames.length; i++) {
            String x1 = thefilenames[i];
            String x2 = filename_new;
            // Creates each missing directory of the relative path, so a/b/C.java makes target/a
            // and then target/a/b before the file is written.
            while (x1.indexOf("/") >= 0) {
                x2 = x2 + "/" + x1.substring(0, x1.indexOf("/"));
                x1 = x1.substring(x1.indexOf("/") + 1);
                f = new File(x2);
                if (!f.exists())
                    f.mkdir();
            }

            xFile f0 = new xFile();
            f1 = new xFile();
            f0.open("R", filename + "/" + thefilenames[i]);
            f1.open("W", filename_new + "/" + thefilenames[i]);

            // Starting true drops blank lines at the top of a file.
            boolean old_blank_line=true;
            int in_comment=0;
            while ((stringin = f0.read()) != null) {
                int i4=0;
                while (!stringin.trim().startsWith("//") && in_comment<2
                     && (i4=stringin.indexOf("/*",i4)+1)>0){
                     String ss=stringin;
                     boolean is_string=false;
                     int i5=0;
                     // An odd count of quotes before the opening marker means it lies inside a
                     // string literal, so the search moves past it.
                     while ((i5=stringin.indexOf("\"",i5)+1)>0 && i5<i4){
                         if (stringin.indexOf("\\",i5-2)==0)
                             continue;
                         is_string=!is_string;
                     }
                     if (is_string)
                         continue;
                     int start=stringin.indexOf("/*",i4-1);
                     // An opening marker behind a line-comment marker outside a string is part of
                     // that line comment and is left alone.
                     if (hasLineComment(stringin,start))
                         break;
                     int end=stringin.indexOf("*/",start+2);
                     if (end>=0){
                         // comment closes on the same line: cut it out and keep scanning
                         stringin=stringin.substring(0,start)+stringin.substring(end+2);
                         i4=start;
                         old_blank_line=true;
                         continue;
                     }
                     // The comment runs past this line, so only the code before it is kept.
                     String west=stringin.substring(0,start);
                     stringin=west;
                     in_comment=1;
                     old_blank_line=true;
                }
                i4=0;
                // Only a line that began inside a block comment searches for the closing marker,
                // keeping the text after it.
                while (!stringin.trim().startsWith("//") && in_comment==2
                     && (i4=stringin.indexOf("*/",i4)+1)>0){
                     String ss=stringin;
                     boolean is_string=false;
                     int i5=0;
                     while ((i5=stringin.indexOf("\"",i5)+1)>0 && i5<i4){
                         if (stringin.indexOf("\\",i5-2)==0)
                             continue;
                         is_string=!is_string;
                     }
                     if (is_string && in_comment!=2)
                         continue;
                     String west=stringin.substring(stringin.indexOf("*/",i4-1)+2);
                     stringin=west;
                     in_comment=0;
                     old_blank_line=true;
                }
                // Skipped lines are whole-line comments, a blank after a blank or skipped line,
                // and lines still inside a block comment.
                if (stringin.trim().startsWith("//")
		  || (stringin.trim().length()==0 && old_blank_line)
		  || (in_comment>=2)){
		     old_blank_line=true;
		} else {
		    f1.write(stringin);
		     old_blank_line=false;
		}

                // Moving to 2 only after the write keeps the code in front of an unclosed opening
                // marker.
                if (in_comment==1)
                    in_comment=2;

            }// while stringin
            if (stringin != null)
                System.out.println(stringin);
            f0.close();
            f1.close();
        }
    }

    // True when a line comment marker outside a string literal appears before position end.
    private static boolean hasLineComment(String s, int end) {
        int k = -1;
        while ((k = s.indexOf("//", k + 1)) >= 0 && k < end) {
            int q = 0, p = -1;
            // An even quote count before k puts the marker outside a string: in "a//b" followed by
            // a line comment, only the second marker counts.
            while ((p = s.indexOf("\"", p + 1)) >= 0 && p < k)
                q++;
            if (q % 2 == 0)
                return true;
        }
        return false;
    }

}
